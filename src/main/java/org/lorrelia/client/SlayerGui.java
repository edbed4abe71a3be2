/*
 * Draws a fixed-position Slayer panel each frame and handles its clicks in the same call. draw
 * renders the title bar and two tabs, then passes control to drawMission or drawGuide, and returns
 * true when it handled a click. Between frames the panel keeps its open state, tab, guide scroll,
 * selected tier and a pending start flag. A caller reads the start flag through
 * consumeStartRequest, which clears it, so one click yields one request. openCelebrate reuses
 * open, then records the finished goal and NPC so the mission tab shows a completion message until
 * Dismiss or Start is clicked.
 */
package org.lorrelia.client;

import org.lorrelia.client.entityhandling.EntityHandler;

/** Slayer mission panel (assignment tiers, mission status, and a short how-to section). */
public final class SlayerGui {

	/**
	 * Panel size in pixels. draw places its top-left corner at (46, 36), and the final hit tests
	 * treat this whole box as belonging to the panel.
	 */
	private static final int W = 420;
	private static final int H = 300;
	private static final int TITLE_H = 14;
	private static final int COL_TITLE = 0x2C2416;
	private static final int COL_EDGE = 0x8A7340;
	private static final int COL_PANEL = 0x2A2620;
	private static final int COL_BODY = 0x1E1C18;
	private static final int COL_GOLD = 0xE0C060;
	private static final int COL_MUTED = 0xA8A090;
	private static final int COL_BAR_BG = 0x141210;
	private static final int COL_BAR_FILL = 0x3A8A4A;
	private static final int COL_BAR_XP = 0x4A6AAA;
	private static final int COL_OK = 0x60C060;
	private static final int COL_WARN = 0xE08040;
	private static final int COL_ARROW = 0xC8B060;

	/**
	 * drawGuide renders these one per 13-pixel row, and an empty string leaves a blank row.
	 * Indexes 0, 6, 14 and 19 are drawn as gold headings, so adding or removing lines shifts which
	 * rows appear bold.
	 */
	private static final String[] GUIDE_LINES = {
		"How to train Slayer",
		"Choose an Assignment Tier, then Start Assignment.",
		"Defeat the assigned NPC with melee or magic.",
		"Ranged kills do not count toward your mission.",
		"Finish the kill count to earn Slayer XP.",
		"",
		"Assignment tiers (Slayer requirement)",
		"Beginner      - Slayer 1   (combat 1-19)",
		"Easy          - Slayer 20  (combat 20-49)",
		"Intermediate  - Slayer 50  (combat 50-99)",
		"Advanced      - Slayer 80  (combat 100-149)",
		"Elite         - Slayer 110 (combat 150-249)",
		"Boss          - Slayer 130 (combat 250+)",
		"",
		"Slayer dungeons",
		"Level 80  - first dungeon access",
		"Level 115 - deeper dungeon access",
		"Level 130 - deepest dungeon access",
		"",
		"Tips",
		"You can browse locked tiers; Start requires the level.",
		"Prepare food, prayer, and teleports before hard tasks.",
		"Use the World Map to find spawn areas.",
		"Missions can be started anytime you have none active.",
	};

	/**
	 * While false, draw renders nothing and returns false.
	 */
	public boolean visible;
	/**
	 * Set by openCelebrate and cleared by close, Start or Dismiss. While it is set and no mission
	 * shows, the card adds completion text and a Dismiss button, and the tier selector moves down
	 * 28 px.
	 */
	public boolean celebrate;
	/** Last completed task kill count (for celebrate text). */
	public int lastGoal;
	/**
	 * Passed to safeNpcName, so 0 or a negative id shows as "target".
	 */
	public int lastNpcId;
	/**
	 * 0 selects the Mission tab; any other value shows the Guide.
	 */
	private int tab;
	/**
	 * Index of the first guide line shown; drawGuide clamps it to 0..maxScroll on every frame.
	 */
	private int guideScroll;
	private boolean requestStart;
	/**
	 * open does not reset this, so the last chosen tier survives closing and reopening the panel.
	 */
	private SlayerTaskTier selectedTier = SlayerTaskTier.BEGINNER;

	/**
	 * Resets the tab to Mission, returns the guide to its top and drops any unconsumed start
	 * request, but leaves celebrate and the selected tier unchanged.
	 */
	public void open() {
		visible = true;
		tab = 0;
		guideScroll = 0;
		requestStart = false;
	}

	public void openCelebrate(int goal, int npcId) {
		open();
		celebrate = true;
		lastGoal = goal;
		lastNpcId = npcId;
	}

	public void close() {
		visible = false;
		celebrate = false;
		requestStart = false;
	}

	/**
	 * One-shot read: it returns true once per Start click, then false until Start is clicked
	 * again.
	 */
	public boolean consumeStartRequest() {
		if (!requestStart) {
			return false;
		}
		requestStart = false;
		return true;
	}

	public int getSelectedTierId() {
		return selectedTier.getId();
	}

	public SlayerTaskTier getSelectedTier() {
		return selectedTier;
	}

	/**
	 * Only mouseButtonClick == 1 counts as a click. Each handled click returns at once, so the
	 * rest of the panel is not drawn on that frame.
	 */
	public boolean draw(GameImage g, int mouseX, int mouseY, int mouseButtonClick, int slayerLevel, int combatLevel,
			int slayerXp, int[] experienceArray, boolean active, int npcId, int kills, int goal, int missions,
			int totalKills) {
		if (!visible) {
			return false;
		}

		int x = 46;
		int y = 36;
		boolean clicked = mouseButtonClick == 1;

		g.drawBox(x, y, W, TITLE_H, COL_TITLE);
		g.drawBoxAlpha(x, y + TITLE_H, W, H - TITLE_H, COL_BODY, 210);
		g.drawBoxEdge(x, y, W, H, COL_EDGE);

		g.drawString("Slayer", x + 6, y + 11, 1, COL_GOLD);
		int closeCol = 0xFFFFFF;
		// The close target is the rightmost 28 px of the title bar. Hovering over it turns the X
		// red, and the click test below uses the same bounds.
		if (mouseX > x + W - 28 && mouseY >= y && mouseX < x + W && mouseY < y + TITLE_H) {
			closeCol = 0xFF4040;
		}
		g.drawBoxTextRight("X", x + W - 4, y + 11, 1, closeCol);
		if (clicked && mouseX > x + W - 28 && mouseY >= y && mouseX < x + W && mouseY < y + TITLE_H) {
			close();
			return true;
		}

		int tabY = y + TITLE_H + 4;
		int tabW = 90;
		int tabH = 16;
		drawTab(g, x + 8, tabY, tabW, tabH, "Mission", tab == 0, mouseX, mouseY);
		drawTab(g, x + 8 + tabW + 4, tabY, tabW, tabH, "Guide", tab == 1, mouseX, mouseY);
		if (clicked && hit(mouseX, mouseY, x + 8, tabY, tabW, tabH)) {
			tab = 0;
			return true;
		}
		if (clicked && hit(mouseX, mouseY, x + 8 + tabW + 4, tabY, tabW, tabH)) {
			tab = 1;
			return true;
		}

		int contentY = tabY + tabH + 6;
		if (tab == 0) {
			return drawMission(g, x, y, contentY, mouseX, mouseY, clicked, slayerLevel, combatLevel, slayerXp,
				experienceArray, active, npcId, kills, goal, missions, totalKills);
		}
		return drawGuide(g, x, y, contentY, mouseX, mouseY, clicked);
	}

	private boolean drawMission(GameImage g, int x, int panelY, int contentY, int mouseX, int mouseY, boolean clicked,
			int slayerLevel, int combatLevel, int slayerXp, int[] experienceArray, boolean active, int npcId,
			int kills, int goal, int missions, int totalKills) {
		int innerX = x + 10;
		int innerW = W - 20;

		// Player stats strip
		g.drawBoxAlpha(innerX, contentY, innerW, 34, COL_PANEL, 180);
		g.drawBoxEdge(innerX, contentY, innerW, 34, COL_EDGE);
		g.drawString("Level @yel@" + slayerLevel + "@whi@  |  Combat @yel@" + combatLevel, innerX + 6, contentY + 11, 1, 0xFFFFFF);
		// Finds the XP band that holds slayerXp. The loop raises floor and ceil while xpNow
		// reaches each entry and stops at the first larger entry, checking at most index 147. For
		// example, with {100, 250, 450} and 300 xp, the band is 250..450, so the bar shows 50 of
		// 200 and the text reads 150 to next.
		int xpNow = Math.max(0, slayerXp);
		int xpFloor = 0;
		// Without a table, the first band runs from 0 to 83. With a table, XP below its first
		// entry gives the band 0..experienceArray[0].
		int xpCeil = experienceArray != null && experienceArray.length > 0 ? experienceArray[0] : 83;
		if (experienceArray != null) {
			for (int i = 0; i < experienceArray.length - 1 && i < 148; i++) {
				if (xpNow >= experienceArray[i]) {
					xpFloor = experienceArray[i];
					xpCeil = experienceArray[i + 1];
				}
				if (xpNow < experienceArray[i]) {
					break;
				}
			}
		}
		// need stays at least 1 so drawBar never divides by zero, and have is clamped into
		// 0..need.
		int need = Math.max(1, xpCeil - xpFloor);
		int have = Math.max(0, Math.min(need, xpNow - xpFloor));
		drawBar(g, innerX + 6, contentY + 16, innerW - 12, 10, have, need, COL_BAR_XP);
		g.drawString(xpNow + " xp  (" + (xpCeil - xpNow) + " to next)", innerX + 8, contentY + 25, 0, COL_MUTED);

		// Mission card
		int cardY = contentY + 40;
		int cardH = 148;
		g.drawBoxAlpha(innerX, cardY, innerW, cardH, COL_PANEL, 190);
		g.drawBoxEdge(innerX, cardY, innerW, cardH, COL_EDGE);

		// The mission view shows only when goal is positive. An active flag with goal 0 falls
		// through to the tier picker.
		if (active && goal > 0) {
			String npcName = safeNpcName(npcId);
			g.drawString("Current mission", innerX + 6, cardY + 14, 1, COL_GOLD);
			g.drawString("@yel@" + npcName, innerX + 6, cardY + 32, 3, 0xFFFFFF);
			g.drawString(kills + " / " + goal + " kills", innerX + 6, cardY + 50, 1, 0xFFFFFF);
			drawBar(g, innerX + 6, cardY + 58, innerW - 12, 12, kills, goal, COL_BAR_FILL);
			// Integer percent, for example 7 of 20 kills gives 35. Kills above the goal are capped
			// at 100.
			int pct = goal <= 0 ? 0 : (kills * 100 / goal);
			if (pct > 100) {
				pct = 100;
			}
			g.drawString(pct + "% complete  —  melee or magic only", innerX + 6, cardY + 86, 1, COL_MUTED);
			g.drawString("Finish this task before starting another.", innerX + 6, cardY + 108, 1, COL_MUTED);
		} else {
			if (celebrate) {
				String npcName = safeNpcName(lastNpcId);
				g.drawString("@gre@Mission complete!", innerX + 6, cardY + 12, 1, COL_OK);
				g.drawString("Finished " + lastGoal + " " + npcName + "(s). Pick a tier for your next task.", innerX + 6,
					cardY + 26, 0, COL_MUTED);
			}
			int tierTop = celebrate ? cardY + 36 : cardY + 8;
			// An arrow click returns at once, so the Start button is not drawn or tested on that
			// frame.
			boolean tierClicked = drawTierSelector(g, innerX + 6, tierTop, innerW - 12, mouseX, mouseY, clicked, slayerLevel);
			if (tierClicked) {
				return true;
			}
			int btnY = cardY + cardH - 30;
			// drawActionButton returns hover, so a click counts only over the button. The code
			// here checks no level; it only raises requestStart, and the caller reads the tier
			// through getSelectedTier or getSelectedTierId.
			if (drawActionButton(g, innerX + (innerW - 160) / 2, btnY, 160, 22, "Start Assignment", true, mouseX, mouseY)) {
				if (clicked) {
					requestStart = true;
					celebrate = false;
					return true;
				}
			}
			if (celebrate) {
				if (drawActionButton(g, innerX + innerW - 78, btnY, 70, 22, "Dismiss", true, mouseX, mouseY)) {
					if (clicked) {
						celebrate = false;
						return true;
					}
				}
			}
		}

		// Stats footer
		int statsY = cardY + cardH + 6;
		g.drawBoxAlpha(innerX, statsY, innerW, 34, COL_PANEL, 170);
		g.drawBoxEdge(innerX, statsY, innerW, 34, COL_EDGE);
		g.drawString("Completed missions: @yel@" + missions, innerX + 6, statsY + 13, 1, 0xFFFFFF);
		g.drawString("Total Slayer kills: @yel@" + totalKills, innerX + 6, statsY + 26, 1, 0xFFFFFF);

		// Any other click inside the panel box is reported as consumed, even when no widget was
		// hit.
		return clicked && hit(mouseX, mouseY, x, panelY, W, H);
	}

	/**
	 * Returns true only when an arrow changed the tier. previous and next wrap, so left from
	 * Beginner selects Boss. Locked tiers can still be selected and are drawn in the warning
	 * colour.
	 */
	private boolean drawTierSelector(GameImage g, int x, int y, int w, int mouseX, int mouseY, boolean clicked,
			int slayerLevel) {
		SlayerTaskTier tier = selectedTier;
		boolean unlocked = tier.isUnlocked(slayerLevel);

		g.drawString("Assignment Tier", x + w / 2 - 50, y + 10, 1, COL_GOLD);
		int nameY = y + 28;
		int arrowW = 22;
		int leftX = x + 8;
		int rightX = x + w - arrowW - 8;
		boolean leftHover = hit(mouseX, mouseY, leftX, nameY - 12, arrowW, 18);
		boolean rightHover = hit(mouseX, mouseY, rightX, nameY - 12, arrowW, 18);
		g.drawBoxAlpha(leftX, nameY - 12, arrowW, 18, leftHover ? 0x4A4030 : 0x342E24, 220);
		g.drawBoxEdge(leftX, nameY - 12, arrowW, 18, leftHover ? COL_GOLD : COL_EDGE);
		g.drawText("<", leftX + arrowW / 2, nameY + 1, 1, leftHover ? COL_GOLD : COL_ARROW);
		g.drawBoxAlpha(rightX, nameY - 12, arrowW, 18, rightHover ? 0x4A4030 : 0x342E24, 220);
		g.drawBoxEdge(rightX, nameY - 12, arrowW, 18, rightHover ? COL_GOLD : COL_EDGE);
		g.drawText(">", rightX + arrowW / 2, nameY + 1, 1, rightHover ? COL_GOLD : COL_ARROW);
		g.drawText(tier.getDisplayName(), x + w / 2, nameY + 1, 3, unlocked ? COL_GOLD : COL_WARN);

		if (clicked && leftHover) {
			selectedTier = tier.previous();
			return true;
		}
		if (clicked && rightHover) {
			selectedTier = tier.next();
			return true;
		}

		int infoY = nameY + 16;
		g.drawString("Combat Level", x + 8, infoY, 0, COL_MUTED);
		g.drawString(tier.getCombatRangeLabel(), x + 8, infoY + 12, 1, 0xFFFFFF);
		if (unlocked) {
			g.drawString("@gre@Unlocked", x + 120, infoY + 12, 1, COL_OK);
		} else {
			g.drawString("Requires Slayer " + tier.getRequiredSlayer(), x + 120, infoY + 12, 1, COL_WARN);
		}
		g.drawString(tier.getDescription(), x + 8, infoY + 28, 1, COL_MUTED);
		return false;
	}

	private boolean drawGuide(GameImage g, int x, int panelY, int contentY, int mouseX, int mouseY, boolean clicked) {
		int innerX = x + 10;
		int innerW = W - 20;
		// Height left after the 40 px header (title 14 + gap 4 + tabs 16 + gap 6) and a 28 px
		// navigation row: 300 - 40 - 28 = 232, which gives 17 visible rows.
		int listH = H - (contentY - panelY) - 28;
		g.drawBoxAlpha(innerX, contentY, innerW, listH, COL_PANEL, 180);
		g.drawBoxEdge(innerX, contentY, innerW, listH, COL_EDGE);

		int rowsVisible = listH / 13;
		// With 24 lines and 17 rows, maxScroll is 7.
		int maxScroll = GUIDE_LINES.length - rowsVisible;
		if (maxScroll < 0) {
			maxScroll = 0;
		}
		if (guideScroll < 0) {
			guideScroll = 0;
		}
		if (guideScroll > maxScroll) {
			guideScroll = maxScroll;
		}

		int ly = contentY + 12;
		for (int i = 0; i < rowsVisible; i++) {
			int idx = guideScroll + i;
			if (idx >= GUIDE_LINES.length) {
				break;
			}
			String line = GUIDE_LINES[idx];
			// Blank entries still use a row, so the page length in lines stays fixed.
			if (line.length() == 0) {
				ly += 13;
				continue;
			}
			boolean bold = idx == 0 || idx == 6 || idx == 14 || idx == 19;
			g.drawString(line, innerX + 6, ly, bold ? 1 : 0, bold ? COL_GOLD : 0xFFFFFF);
			ly += 13;
		}

		int navY = contentY + listH + 4;
		int prevCol = 0xFFFFFF;
		int nextCol = 0xFFFFFF;
		// The Prev and Next targets are 50x14 boxes that start 10 px above the text baseline. They
		// highlight only when scrolling that way is possible.
		if (guideScroll > 0 && hit(mouseX, mouseY, innerX, navY - 10, 50, 14)) {
			prevCol = COL_GOLD;
		}
		if (guideScroll < maxScroll && hit(mouseX, mouseY, innerX + 60, navY - 10, 50, 14)) {
			nextCol = COL_GOLD;
		}
		g.drawString("< Prev", innerX, navY, 1, prevCol);
		g.drawString("Next >", innerX + 60, navY, 1, nextCol);

		if (clicked && guideScroll > 0 && hit(mouseX, mouseY, innerX, navY - 10, 50, 14)) {
			// Scrolls by a full page and clamps. For example, Next from 0 jumps to 17, which is
			// clamped to 7.
			guideScroll -= rowsVisible;
			if (guideScroll < 0) {
				guideScroll = 0;
			}
			return true;
		}
		if (clicked && guideScroll < maxScroll && hit(mouseX, mouseY, innerX + 60, navY - 10, 50, 14)) {
			guideScroll += rowsVisible;
			if (guideScroll > maxScroll) {
				guideScroll = maxScroll;
			}
			return true;
		}
		if (clicked && hit(mouseX, mouseY, x, panelY, W, H)) {
			return true;
		}
		return false;
	}

	private void drawTab(GameImage g, int x, int y, int w, int h, String label, boolean on, int mx, int my) {
		boolean hover = hit(mx, my, x, y, w, h);
		// The selected-tab fill takes precedence over the hover fill.
		int fill = on ? 0x3A3428 : (hover ? 0x322C22 : 0x262218);
		g.drawBoxAlpha(x, y, w, h, fill, 220);
		g.drawBoxEdge(x, y, w, h, on || hover ? COL_GOLD : COL_EDGE);
		g.drawText(label, x + w / 2, y + h / 2 + 4, 1, on || hover ? COL_GOLD : 0xFFFFFF);
	}

	private boolean drawActionButton(GameImage g, int x, int y, int w, int h, String label, boolean enabled, int mx,
			int my) {
		boolean hover = enabled && hit(mx, my, x, y, w, h);
		g.drawBoxAlpha(x, y, w, h, hover ? 0x4A4030 : 0x342E24, 220);
		g.drawBoxEdge(x, y, w, h, hover ? COL_GOLD : COL_EDGE);
		g.drawText(label, x + w / 2, y + h / 2 + 4, 1, enabled ? (hover ? COL_GOLD : 0xFFFFFF) : 0x808080);
		return hover;
	}

	private void drawBar(GameImage g, int x, int y, int w, int h, int cur, int max, int fillColor) {
		g.drawBox(x, y, w, h, COL_BAR_BG);
		g.drawBoxEdge(x, y, w, h, COL_EDGE);
		if (max <= 0) {
			return;
		}
		// Uses long so that w * cur cannot overflow int. For example, w 388 with 7 of 20 gives
		// 135. The fill is clamped to w - 2 so it stays inside the 1-pixel edge.
		int fill = (int) ((long) w * cur / max);
		if (fill < 0) {
			fill = 0;
		}
		if (fill > w - 2) {
			fill = w - 2;
		}
		if (fill > 0) {
			g.drawBox(x + 1, y + 1, fill, h - 2, fillColor);
		}
	}

	/**
	 * Half-open rectangle: the left and top edges are inside, the right and bottom edges outside.
	 */
	private static boolean hit(int mx, int my, int x, int y, int w, int h) {
		return mx >= x && my >= y && mx < x + w && my < y + h;
	}

	/**
	 * Any exception from the definition lookup falls back to "target", as does a non-positive id.
	 */
	private static String safeNpcName(int npcId) {
		if (npcId <= 0) {
			return "target";
		}
		try {
			return EntityHandler.getNpcDef(npcId).getName();
		} catch (Exception ignored) {
			return "target";
		}
	}
}
