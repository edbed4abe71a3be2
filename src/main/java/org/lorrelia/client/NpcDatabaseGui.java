package org.lorrelia.client;

import org.lorrelia.client.entityhandling.EntityHandler;
import org.lorrelia.client.entityhandling.defs.NPCDef;
import org.lorrelia.client.entityhandling.defs.extras.AnimationDef;
import org.lorrelia.client.entityhandling.defs.extras.ItemDropDef;

/**
 * ClassicKBD NPC database overlay: search every NPCDef by name (and by item in
 * its drop table). Each result cell shows a 34x34 sprite preview (south
 * direction); the details panel shows a 56x56 preview, the combat stats and
 * the drop table of the selected NPC.
 */
public final class NpcDatabaseGui {
	// walking-sprite layer indices, in draw order, for a single frame facing south
	private static final int[] SOUTH_LAYERS = {11, 2, 9, 7, 1, 6, 10, 0, 5, 8, 3, 4};

	private static final int W = 480;
	private static final int H = 300;
	private static final int LIST_W = 170; // left NPC results box width

	public boolean visible;
	public String search = "";
	public boolean searchFocus;
	public int selectedNpc = -1;
	public int listScroll;
	public int dropScroll;

	private int matchItemCount; // search hits where the term matched an item
	private int matchNpcCount;  // search hits where the term matched the NPC name

	// matching NPC ids for the current search (built once, not per-frame)
	private int[] matchIds = new int[0];
	private String lastQuery = "\u0000";

	public void open() {
		visible = true;
		search = "";
		searchFocus = false;
		selectedNpc = -1;
		listScroll = 0;
		dropScroll = 0;
		lastQuery = "\u0000";
		rebuildMatches();
	}

	public void close() {
		visible = false;
		searchFocus = false;
	}

	/**
	 * Draw the overlay. Returns true if it consumed the mouse click.
	 */
	public boolean draw(GameImage g, int mouseX, int mouseY, int mouseButtonClick, int mouseDownButton) {
		if (!visible)
			return false;

		// rebuild matches when the search text changed
		if (!search.equals(lastQuery)) {
			rebuildMatches();
		}

		int x = 16;
		int y = 22; // near the top (not centered)
		boolean clicked = (mouseButtonClick == 1);

		// panel
		g.drawBox(x, y, W, 12, 0xC0); // title bar
		g.drawBoxAlpha(x, y + 12, W, H - 12, 0x3A4A2A, 210);
		g.drawBoxEdge(x, y, W, H, 0x000000);
		g.drawString("NPC Data", x + 4, y + 10, 1, 0xffffff);
		// close button
		boolean closeHover = hit(mouseX, mouseY, x + W - 90, y, 88, 12);
		g.drawBox(x + W - 92, y, 90, 12, 0xA01010);
		g.drawBoxTextRight("Click to close", x + W - 4, y + 10, 1, closeHover ? 0xff2020 : 0xffffff);
		if (clicked && hit(mouseX, mouseY, x + W - 92, y, 90, 12)) {
			close();
			return true;
		}

		// top "Total search results" header with live match counts
		int topY = y + 12;
		g.drawBoxAlpha(x, topY, W, 14, 0x1E2E1E, 220);
		String q = search.trim();
		if (q.length() == 0) {
			g.drawString("Total search results: (@gre@" + matchIds.length + "@whi@)", x + 6, topY + 11, 1, 0xffffff);
		} else {
			g.drawString(
					"Total search results: (@gre@" + matchIds.length + "@whi@)"
							+ ", by npc name: (@red@" + matchNpcCount + "@whi@)"
							+ ", by item: (@cya@" + matchItemCount + "@whi@)",
					x + 6, topY + 11, 1, 0xffffff);
		}

		// body area under the header
		int bodyY = topY + 14;
		int bodyH = H - (bodyY - y) - 2;
		int leftW = LIST_W;
		int listX = x + 2;
		int rightX = listX + leftW + 4;
		int rightW = W - leftW - 10; // right = NPC details panel (search box + per-NPC details)

		// ---- left: NPC results list ----
		g.drawBoxAlpha(listX, bodyY, leftW, bodyH, 0x4A5A30, 200);
		g.drawBoxEdge(listX, bodyY, leftW, bodyH, 0x000000);

		int rowH = 42;
		int visibleRows = bodyH / rowH;
		int maxScroll = matchIds.length - visibleRows;
		if (maxScroll < 0)
			maxScroll = 0;
		if (listScroll < 0)
			listScroll = 0;
		if (listScroll > maxScroll)
			listScroll = maxScroll;

		for (int i = 0; i < visibleRows; i++) {
			int idx = listScroll + i;
			if (idx >= matchIds.length)
				break;
			int npcId = matchIds[idx];
			NPCDef def = EntityHandler.getNpcDef(npcId);
			if (def == null)
				continue;
			int ry = bodyY + i * rowH;
			boolean sel = (npcId == selectedNpc);
			boolean hover = hit(mouseX, mouseY, listX, ry, leftW - 10, rowH);
			g.drawBoxAlpha(listX + 1, ry + 1, leftW - 11, rowH - 2, sel ? 0x6A2020 : (hover ? 0x5A6A38 : 0x4A5A30), 220);

			// 34x34 sprite preview (south direction)
			drawNpcPreview(g, npcId, listX + 4, ry + 4, 34, 34);

			// name (yellow), then a short descriptor line, then combat level
			String name = def.name != null ? def.name : ("NPC " + npcId);
			String desc = def.description != null ? def.description : "";
			if (desc.length() > 22)
				desc = desc.substring(0, 20) + "...";
			g.drawString(name, listX + 42, ry + 14, 1, 0xffff00); // yellow name
			g.drawString(desc, listX + 42, ry + 26, 0, 0xffffff);
			int lvl = combatLevel(def);
			g.drawString(def.isAttackable() ? ("Level: " + lvl) : "Level: -", listX + 42, ry + 38, 0, 0xffffff);

			if (clicked && hover) {
				selectedNpc = npcId;
				dropScroll = 0;
				return true;
			}
		}
		if (maxScroll > 0) {
			drawScrollbar(g, listX + leftW - 9, bodyY + 2, bodyH - 4, listScroll, maxScroll, visibleRows,
					matchIds.length, mouseX, mouseY, mouseDownButton, true);
		}

		// ---- right: NPC details panel (no title header, just search box) ----
		g.drawBoxAlpha(rightX, bodyY, rightW, bodyH, 0x3A4A28, 200);
		g.drawBoxEdge(rightX, bodyY, rightW, bodyH, 0x000000);

		// search box (small, at top of the panel)
		g.drawString("Search:", rightX + 6, bodyY + 14, 1, 0xffffff);
		int sx = rightX + 55, sy = bodyY + 2, sw = rightW - 62;
		g.drawBoxAlpha(sx, sy, sw, 16, 0x101010, 220);
		g.drawBoxEdge(sx, sy, sw, 16, searchFocus ? 0xffff00 : 0x606060);
		String sdraw = (search.length() == 0 && !searchFocus) ? "" : search;
		g.drawString(sdraw, sx + 3, sy + 12, 1, 0xffffff);
		if (clicked && hit(mouseX, mouseY, sx, sy, sw, 16)) {
			searchFocus = true;
			return true;
		} else if (clicked && !hit(mouseX, mouseY, sx, sy, sw, 16)) {
			searchFocus = false;
		}

		NPCDef sel = (selectedNpc >= 0) ? EntityHandler.getNpcDef(selectedNpc) : null;
		if (selectedNpc < 0) {
			g.drawText("ClassicKBD NPC Database", rightX + rightW / 2, bodyY + 70, 3, 0xffff00);
			g.drawText("Click on a monster in the left side menu to see", rightX + rightW / 2, bodyY + 95, 1,
					0xffffff);
			g.drawText("more information such as stat attributes and full drop table.", rightX + rightW / 2,
					bodyY + 110, 1, 0xffffff);
			g.drawText("The Search Feature accepts both Monster names and Item names.", rightX + rightW / 2, bodyY + 140,
					1, 0xffffff);
			return clicked && hit(mouseX, mouseY, x, y, W, H);
		}
		if (sel == null)
			return clicked && hit(mouseX, mouseY, x, y, W, H);

		// header: 56x56 preview + name title in yellow,
		// with combat level appended for attackable creatures
		int infoY = bodyY + 24;
		drawNpcPreview(g, selectedNpc, rightX + 8, infoY, 56, 56);
		String title = sel.name
				+ (sel.isAttackable() ? (" (Level-" + combatLevel(sel) + ")") : "");
		g.drawString(title, rightX + 72, infoY + 16, 3, 0xffff00);
		String fullDesc = sel.description != null ? sel.description : "";
		g.drawString(fullDesc, rightX + 72, infoY + 32, 1, 0xffffff);

		int statsY = infoY + 62;
		// stats block (left column label/value, right column label/value)
		g.drawString("Attack: @yel@" + sel.getAtt(), rightX + 10, statsY, 1, 0xffffff);
		g.drawString("Defense: @yel@" + sel.getDef(), rightX + 140, statsY, 1, 0xffffff);
		statsY += 13;
		g.drawString("Strength: @yel@" + sel.getStr(), rightX + 10, statsY, 1, 0xffffff);
		g.drawString("Hits: @yel@" + sel.getHits(), rightX + 140, statsY, 1, 0xffffff);
		statsY += 13;
		g.drawString("Respawn: @yel@" + sel.respawnTime() + "s", rightX + 10, statsY, 1, 0xffffff);
		g.drawString("Aggro: @yel@" + (sel.isAggressive() ? "Yes" : "No"), rightX + 140, statsY, 1, 0xffffff);

		// drop table section
		int dropTop = statsY + 16;
		int dropH = bodyY + bodyH - dropTop - 2;
		g.drawBox(rightX + 4, dropTop, rightW - 8, 14, 0x4A5A30);
		g.drawString("Drop Table", rightX + 8, dropTop + 11, 1, 0x000000);

		int dropListY = dropTop + 14;
		int dropListH = dropH - 14;
		g.drawBoxAlpha(rightX + 4, dropListY, rightW - 8, dropListH, 0x3A4A28, 180);

		ItemDropDef[] drops = (sel.drops != null) ? sel.drops : new ItemDropDef[0];
		int dRowH = 28;
		int dVisible = dropListH / dRowH;
		int dMax = drops.length - dVisible;
		if (dMax < 0)
			dMax = 0;
		if (dropScroll < 0)
			dropScroll = 0;
		if (dropScroll > dMax)
			dropScroll = dMax;

		for (int i = 0; i < dVisible; i++) {
			int di = dropScroll + i;
			if (di >= drops.length)
				break;
			ItemDropDef drop = drops[di];
			int dy = dropListY + i * dRowH;
			g.drawBoxAlpha(rightX + 6, dy + 1, rightW - 22, dRowH - 2, 0x5A6A38, 200);
			// item sprite
			int itemX = rightX + 10, itemY = dy + 2;
			try {
				g.spriteClip(itemX, itemY, 32, 24,
						EntityHandler.getItemDef(drop.getID()).getSprite() + 3998,
						EntityHandler.getItemDef(drop.getID()).getPictureMask(), 0, 0, false);
			} catch (Exception e) {
			}
			String iname = "Unknown";
			try {
				iname = EntityHandler.getItemDef(drop.getID()).getName();
			} catch (Exception e) {
			}
			g.drawString(iname, rightX + 46, dy + 12, 1, 0xffffff);
			String amt = drop.getAmount() > 0 ? ("Amount: " + drop.getAmount()) : "Amount: ?";
			if (drop.getWeight() == 0)
				amt += " (always)";
			g.drawString(amt, rightX + 46, dy + 24, 0, 0xffff00);
		}
		if (dMax > 0) {
			drawScrollbar(g, rightX + rightW - 14, dropListY + 2, dropListH - 4, dropScroll, dMax, dVisible,
					drops.length, mouseX, mouseY, mouseDownButton, false);
		} else if (drops.length == 0) {
			g.drawText("No drops listed", rightX + rightW / 2, dropListY + dropListH / 2, 1, 0xc0c0c0);
		}

		return clicked && hit(mouseX, mouseY, x, y, W, H);
	}

	public void onMouseWheel(int rot, int mouseX, int mouseY) {
		if (!visible)
			return;
		int x = 16, y = 22;
		int bodyY = y + 26;
		int bodyH = H - 28;
		int leftW = LIST_W;
		if (hit(mouseX, mouseY, x + 2, bodyY, leftW, bodyH)) {
			listScroll += (rot > 0 ? 2 : -2);
			if (listScroll < 0)
				listScroll = 0;
		} else {
			dropScroll += (rot > 0 ? 2 : -2);
			if (dropScroll < 0)
				dropScroll = 0;
		}
	}

	/**
	 * Feed a typed key into the search field while it's focused. Returns true if
	 * the key was consumed.
	 */
	public boolean typeKey(int key) {
		if (!visible || !searchFocus)
			return false;
		if (key == 27) { // escape
			searchFocus = false;
			return true;
		}
		if (key == 8) { // backspace
			if (search.length() > 0)
				search = search.substring(0, search.length() - 1);
			return true;
		}
		if (key >= 32 && key <= 122 && search.length() < 24) {
			char ch = (char) key;
			if (Character.isLetterOrDigit(ch) || ch == ' ' || ch == '*' || ch == '-' || ch == '\'') {
				search = search + ch;
				return true;
			}
		}
		return false;
	}

	private void rebuildMatches() {
		lastQuery = search;
		String q = normalizeQuery(lastQuery);
		int total = EntityHandler.npcCount();
		int[] tmp = new int[total];
		int c = 0;
		int npcHits = 0;
		int itemHits = 0;
		for (int i = 0; i < total; i++) {
			NPCDef def = EntityHandler.getNpcDef(i);
			if (def == null || def.name == null)
				continue;
			boolean byNpc = (q.length() == 0) || nameMatches(def.name, q);
			boolean byItem = false;
			if (q.length() > 0 && !byNpc && def.drops != null) {
				for (int d = 0; d < def.drops.length; d++) {
					try {
						String in = EntityHandler.getItemDef(def.drops[d].getID()).getName();
						if (nameMatches(in, q)) {
							byItem = true;
							break;
						}
					} catch (Exception e) {
					}
				}
			}
			if (byNpc || byItem || q.length() == 0) {
				tmp[c++] = i;
				if (q.length() > 0) {
					if (byNpc)
						npcHits++;
					else if (byItem)
						itemHits++;
				}
			}
		}
		matchIds = new int[c];
		System.arraycopy(tmp, 0, matchIds, 0, c);
		matchNpcCount = (q.length() == 0) ? c : npcHits;
		matchItemCount = itemHits;
		listScroll = 0;
		// keep selection valid for the new list
		if (selectedNpc >= 0) {
			boolean still = false;
			for (int i = 0; i < c; i++)
				if (matchIds[i] == selectedNpc) {
					still = true;
					break;
				}
			if (!still)
				selectedNpc = -1;
		}
	}

	private static String normalizeQuery(String raw) {
		if (raw == null) return "";
		String q = raw.trim().toLowerCase();
		// strip leading/trailing wildcards (*) so e.g. "*bronze*" matches anywhere
		while (q.startsWith("*")) q = q.substring(1);
		while (q.endsWith("*")) q = q.substring(0, q.length() - 1);
		return q.trim();
	}

	private static boolean nameMatches(String name, String q) {
		if (name == null) return false;
		return name.toLowerCase().indexOf(q) >= 0;
	}

	/** Combat level for attackable creatures (average of the four combat stats);
	 *  0 for non-attackable NPCs. */
	private static int combatLevel(NPCDef def) {
		if (!def.isAttackable())
			return 0;
		return (def.getAtt() + def.getDef() + def.getStr() + def.getHits()) / 4;
	}

	private void drawScrollbar(GameImage g, int x, int y, int h, int scroll, int maxScroll, int visible, int total,
							   int mx, int my, int mouseDown, boolean listBar) {
		g.drawBoxAlpha(x, y, 6, h, 0x204080, 220);
		int thumbH = Math.max(14, h * visible / Math.max(1, total));
		int thumbY = y + (h - thumbH) * scroll / Math.max(1, maxScroll);
		g.drawBox(x, thumbY, 6, thumbH, 0x60A0FF);
		if (mouseDown == 1 && hit(mx, my, x - 2, y, 10, h)) {
			int rel = my - y;
			int ns = rel * maxScroll / Math.max(1, h - 1);
			if (ns < 0)
				ns = 0;
			if (ns > maxScroll)
				ns = maxScroll;
			if (listBar)
				listScroll = ns;
			else
				dropScroll = ns;
		}
	}

	/**
	 * Draw the NPC front-facing sprite (south direction) into a wxh cell at
	 * (x,y) using the NPC layer stack. Falls back to a plain box if the
	 * definition or the sprite table is missing.
	 */
	private static void drawNpcPreview(GameImage g, int npcId, int x, int y, int w, int h) {
		NPCDef def = EntityHandler.getNpcDef(npcId);
		if (def == null || def.sprites == null || g.sprites == null) {
			g.drawBoxAlpha(x, y, w, h, 0x202020, 180);
			return;
		}

		int spriteCount = 0; // frame offset within the animation (first frame)
		for (int i = 0; i < SOUTH_LAYERS.length; i++) {
			int layer = SOUTH_LAYERS[i];
			if (layer < 0 || layer >= def.sprites.length)
				continue;
			int animId = def.getSprite(layer);
			if (animId < 0)
				continue;
			AnimationDef anim = EntityHandler.getAnimationDef(animId);
			if (anim == null)
				continue;

			int spriteId = spriteCount + anim.getNumber();
			if (spriteId < 0 || spriteId >= g.sprites.length || g.sprites[spriteId] == null)
				continue;
			if (anim.getNumber() < 0 || anim.getNumber() >= g.sprites.length
					|| g.sprites[anim.getNumber()] == null)
				continue;

			// recolouring from the animation's colour type
			int charColour = anim.getCharColour();
			int skinColour = 0;
			if (charColour == 1) { // hair
				charColour = def.getHairColour();
				skinColour = def.getSkinColour();
			} else if (charColour == 2) { // top
				charColour = def.getTopColour();
				skinColour = def.getSkinColour();
			} else if (charColour == 3) { // bottom
				charColour = def.getBottomColour();
				skinColour = def.getSkinColour();
			}

			try {
				int baseW = g.sprites[anim.getNumber()].getWidth();
				int dstW = g.sprites[spriteId].getWidth() * w / Math.max(1, baseW);
				int ox = x - (dstW - w) / 2;
				g.spriteClip(ox, y, dstW, h, spriteId, charColour, skinColour, 0, false);
			} catch (Exception e) {
				// ignore a single bad layer
			}
		}
	}

	private static boolean hit(int mx, int my, int x, int y, int w, int h) {
		return mx >= x && my >= y && mx < x + w && my < y + h;
	}
}
