/*
 * Draws a modal coop panel over the game view in one of two modes: a manage view with a
 * two-by-three grid of nesting slots, an unlock box and a harvest button, or a collect view
 * summarising stored produce. showManage and showCollect pick the mode and set visible, and
 * onRender draws the chosen mode each time it is called. The public coop state fields are only
 * read here. Each render pass draws first and then handles a pending click: it clears
 * mc.mouseButtonClick and sends a numbered showcase action, with a slot argument where one
 * applies.
 */
package com.zenvivel.interfaces.misc;

import com.zenvivel.client.entityhandling.EntityHandler;
import com.zenvivel.client.entityhandling.defs.ItemDef;
import com.zenvivel.client.model.Sprite;

import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

public final class ChickenCoopInterface {

	/**
	 * Bounds the hen-count loop and the slot click check, and matches the grid size of rows times
	 * cols, 2 * 3.
	 */
	private static final int SLOTS = 6;

	/**
	 * Sizes the three upgrade arrays; the material loop stops at whichever is smaller,
	 * upgradeMatCount or this, so any extra materials are not drawn.
	 */
	private static final int MAX_MATS = 8;

	/**
	 * Size of the icon box, used both for sprites and for the grey placeholder.
	 */
	private static final int SPRITE_W = 32;

	private static final int SPRITE_H = 21;

	private final mudclient mc;

	public int objectId;

	public String name = "Chicken Coop";

	/**
	 * Slot i counts as unlocked when i < unlockedSlots, so slots unlock in order from slot 0.
	 */
	public int unlockedSlots = 1;

	/**
	 * Bit i set means slot i holds a chicken; the grid only tests bits of unlocked slots, but the
	 * hen count for harvest tests all six.
	 */
	public int occupiedMask;

	public int chickens;

	public int secondsLeft;

	public int cycleFeathers;

	public int cycleEggs;

	public int readyFeathers;

	public int readyEggs;

	public int chickenItemId = 133;

	/**
	 * A value of zero or less hides the unlock box and shrinks that section to 18 pixels; a
	 * positive value is sent with action 11, and the default title shows it plus one.
	 */
	public int nextUnlockSlot;

	public int upgradeXp;

	public int upgradeMatCount;

	public String upgradeName = "";

	/**
	 * Parallel arrays indexed by material; entry i is drawn green when upgradeHave[i] >=
	 * upgradeNeed[i], otherwise red.
	 */
	public final int[] upgradeItemIds = new int[MAX_MATS];

	public final int[] upgradeNeed = new int[MAX_MATS];

	public final int[] upgradeHave = new int[MAX_MATS];

	private boolean visible;

	/**
	 * Chooses which renderer onRender calls; hide leaves it unchanged.
	 */
	private boolean collectMode;

	public ChickenCoopInterface(mudclient mc) {
		this.mc = mc;
	}

	public boolean isVisible() {
		return visible;
	}

	public void showManage() {
		collectMode = false;
		visible = true;
	}

	public void showCollect() {
		collectMode = true;
		visible = true;
	}

	public void hide() {
		visible = false;
	}

	/**
	 * Does not check visible itself and always returns true.
	 */
	public boolean onRender(GraphicsController graphics) {
		if (collectMode) {
			return renderCollect(graphics);
		}
		return renderManage(graphics);
	}

	private boolean renderManage(GraphicsController graphics) {
		final int gw = mc.getGameWidth();
		final int gh = mc.getGameHeight();
		// Prefers 430 pixels capped to the view; below 300 it widens to max(260, gw - 4), e.g. gw
		// 280 gives min 272, then 276.
		int w = Math.min(430, gw - 8);
		if (w < 300) {
			w = Math.max(260, gw - 4);
		}
		final int slotH = 46;
		final int rows = 2;
		final int cols = 3;
		final int titleH = 14;
		final int hintH = 24;
		final int harvestH = 22;
		final int upgradeH = (nextUnlockSlot > 0) ? 78 : 18;
		// With an unlock box this is 14+8+92+78+22+24+8 = 246; without one it is 186; it is then
		// capped to the view height minus 4.
		int h = titleH + 8 + (rows * slotH) + upgradeH + harvestH + hintH + 8;
		if (h > gh - 4) {
			h = gh - 4;
		}
		int x = (gw - w) / 2;
		int y = (gh - h) / 2;
		// Keeps the panel corner on screen when the panel is as wide as the view or wider.
		if (x < 2) {
			x = 2;
		}
		if (y < 2) {
			y = 2;
		}

		graphics.drawBoxAlpha(x, y, w, h, 0x2A2418, 220);
		graphics.drawBoxBorder(x, w, y, h, 0xC8B070);

		graphics.drawBox(x, y, w, titleH, 0x3D3424);
		final String name = this.name != null && this.name.length() > 0 ? this.name : "Chicken Coop";
		graphics.drawString(name, x + 6, y + 11, 0xF0E0B0, 0);
		graphics.drawString("Close", x + w - 42, y + 11, 0xFF8080, 0);

		final int gridTop = y + titleH + 6;
		// Three equal columns inside 6-pixel margins, e.g. w 430 gives 418 / 3 = 139.
		final int colW = (w - 12) / cols;
		int clickedSlot = -1;
		boolean clickUpgrade = false;
		boolean clickHarvest = false;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// Slots are numbered row-major, so the top row is 0 to 2 and the bottom row 3 to
				// 5, which matches bit positions in occupiedMask.
				int slot = r * cols + c;
				int bx = x + 6 + (c * colW);
				int by = gridTop + r * slotH;
				boolean unlocked = slot < unlockedSlots;
				boolean occupied = unlocked && (occupiedMask & (1 << slot)) != 0;
				final int borderColor;
				final int nameColor;
				if (occupied) {
					borderColor = 0x2A8040;
					nameColor = 0x55CC66;
				} else if (unlocked) {
					borderColor = 0xE8C860;
					nameColor = 0xFFE060;
				} else {
					borderColor = 0x504830;
					nameColor = 0xA0A090;
				}
				graphics.drawBoxAlpha(bx, by, colW - 3, slotH - 3, 0x1A1814, 200);
				graphics.drawBoxBorder(bx, colW - 3, by, slotH - 3, borderColor);
				if (occupied) {
					drawItemIcon(graphics, chickenItemId, bx + 4, by + 12, false);
					graphics.drawString("Chicken", bx + 40, by + 18, nameColor, 0);
					graphics.drawString("Nesting", bx + 40, by + 30, 0xA89870, 0);
				} else if (unlocked) {
					drawItemIcon(graphics, chickenItemId, bx + 4, by + 12, true);
					graphics.drawString("Empty", bx + 40, by + 18, nameColor, 0);
					graphics.drawString("Summon", bx + 40, by + 30, 0xE8C860, 0);
				} else {
					graphics.drawString("Locked", bx + 8, by + 20, nameColor, 0);
					graphics.drawString("Slot " + (slot + 1), bx + 8, by + 32, 0x706850, 0);
				}
			}
		}

		int upgradeTop = gridTop + (rows * slotH) + 2;
		if (nextUnlockSlot > 0) {
			graphics.drawBoxAlpha(x + 6, upgradeTop, w - 12, upgradeH - 6, 0x1A1814, 200);
			graphics.drawBoxBorder(x + 6, w - 12, upgradeTop, upgradeH - 6, 0xC8B070);
			final String upgradeName = this.upgradeName != null && this.upgradeName.length() > 0 ? this.upgradeName
				: "Unlock slot " + (nextUnlockSlot + 1);
			graphics.drawString(upgradeName, x + 12, upgradeTop + 12, 0xF0E0B0, 0);
			graphics.drawString("+" + upgradeXp + " Construction XP", x + 12, upgradeTop + 24, 0xE8C860, 0);

			int mx = x + 12;
			int my = upgradeTop + 38;
			for (int i = 0; i < upgradeMatCount && i < MAX_MATS; i++) {
				String label = matLabel(upgradeItemIds[i], upgradeNeed[i], upgradeHave[i]);
				int tw = graphics.stringWidth(0, label) + 8;
				if (mx + tw > x + w - 90) {
					mx = x + 12;
					my += 12;
				}
				int col = upgradeHave[i] >= upgradeNeed[i] ? 0x55CC66 : 0xFF8080;
				graphics.drawString(label, mx, my, col, 0);
				mx += tw;
			}

			int btnW = 70;
			int btnH = 16;
			int bx = x + w - btnW - 14;
			int by = upgradeTop + 8;
			graphics.drawBox(bx, by, btnW, btnH, 0x3D3424);
			graphics.drawBoxBorder(bx, btnW, by, btnH, 0xE8C860);
			graphics.drawString("Unlock", bx + 14, by + 12, 0xFFE060, 0);
			// The button hit test runs while drawing, so it uses the same rectangle that was
			// drawn; the click is only consumed further down.
			if (mc.mouseButtonClick != 0 && mc.mouseX >= bx && mc.mouseX < bx + btnW
				&& mc.mouseY >= by && mc.mouseY < by + btnH) {
				clickUpgrade = true;
			}
		} else {
			graphics.drawString("Every nesting box is ready.", x + 8, upgradeTop + 12, 0x55CC66, 0);
		}

		// Counts set bits in all six slots whatever unlockedSlots says, and harvest is offered
		// only when at least one is set.
		int hens = 0;
		for (int i = 0; i < SLOTS; i++) {
			if ((occupiedMask & (1 << i)) != 0) {
				hens++;
			}
		}
		int harvestTop = upgradeTop + upgradeH;
		int harvestW = 150;
		int harvestHBtn = 16;
		int hbx = x + (w - harvestW) / 2;
		int hby = harvestTop + 2;
		boolean canHarvest = hens > 0;
		graphics.drawBox(hbx, hby, harvestW, harvestHBtn, 0x3D3424);
		graphics.drawBoxBorder(hbx, harvestW, hby, harvestHBtn, canHarvest ? 0xC07050 : 0x504830);
		String harvestLabel = canHarvest
			? "Harvest for meat (" + hens + ")"
			: "Harvest for meat";
		graphics.drawString(harvestLabel, hbx + 10, hby + 12, canHarvest ? 0xE8A070 : 0x706850, 0);
		if (mc.mouseButtonClick != 0 && canHarvest
			&& mc.mouseX >= hbx && mc.mouseX < hbx + harvestW
			&& mc.mouseY >= hby && mc.mouseY < hby + harvestHBtn) {
			clickHarvest = true;
		}

		graphics.drawString("Slot 1 is free. Summon a chicken for Construction and Summoning XP.",
			x + 6, y + h - 12, 0xC0B090, 0);
		graphics.drawString("15 Feathers, 10 Life-Runes, 1 Egg each. Harvest clears the coop for Raw Chicken.",
			x + 6, y + h - 2, 0xA89870, 0);

		// A click is checked in this order: harvest, unlock, close, then the slot grid. It is set
		// to zero first so the same click is not handled twice.
		if (mc.mouseButtonClick != 0) {
			int mx = mc.mouseX - x;
			int my = mc.mouseY - y;
			mc.mouseButtonClick = 0;
			if (clickHarvest) {
				mc.sendShowcaseAction(13, 0, 0);
				return true;
			}
			if (clickUpgrade) {
				mc.sendShowcaseAction(11, 0, nextUnlockSlot);
				return true;
			}
			// Clicking outside the panel, or on the right end of the title bar where Close is
			// drawn at w - 42, closes it.
			if (mx < 0 || my < 0 || mx >= w || my >= h || (my <= titleH && mx >= w - 46)) {
				mc.sendShowcaseAction(0, 0, 0);
				hide();
				return true;
			}
			if (my >= titleH + 6 && my < titleH + 6 + rows * slotH) {
				// floorDiv makes clicks in the left margin give a negative column: mx 3 with colW
				// 139 gives floorDiv(-3, 139) = -1, which is rejected, while plain division would
				// give column 0.
				int col = Math.floorDiv(mx - 6, colW);
				int row = (my - (titleH + 6)) / slotH;
				int slot = row * cols + col;
				// Only unlocked, empty slots send action 10; clicks on locked or occupied slots or
				// on gaps do nothing and leave the panel open.
				if (col >= 0 && col < cols && row >= 0 && row < rows && slot >= 0 && slot < SLOTS
					&& slot < unlockedSlots
					&& (occupiedMask & (1 << slot)) == 0) {
					clickedSlot = slot;
				}
			}
			if (clickedSlot >= 0) {
				mc.sendShowcaseAction(10, 0, clickedSlot);
			}
			return true;
		}
		return true;
	}

	private boolean renderCollect(GraphicsController graphics) {
		final int gw = mc.getGameWidth();
		final int gh = mc.getGameHeight();
		int w = Math.min(360, gw - 8);
		if (w < 260) {
			w = Math.max(240, gw - 4);
		}
		// Fixed height, unlike the manage view, and centred the same way.
		int h = 150;
		int x = (gw - w) / 2;
		int y = (gh - h) / 2;
		if (x < 2) {
			x = 2;
		}
		if (y < 2) {
			y = 2;
		}
		graphics.drawBoxAlpha(x, y, w, h, 0x2A2418, 220);
		graphics.drawBoxBorder(x, w, y, h, 0xC8B070);
		graphics.drawBox(x, y, w, 14, 0x3D3424);
		graphics.drawString("Collect", x + 6, y + 11, 0xF0E0B0, 0);
		graphics.drawString("Close", x + w - 42, y + 11, 0xFF8080, 0);

		graphics.drawString("Chickens in the coop: " + chickens, x + 10, y + 32, 0xE8C860, 0);
		if (chickens <= 0) {
			graphics.drawString("Summon a chicken before you can collect.", x + 10, y + 48, 0xA89870, 0);
		} else if (readyFeathers > 0 || readyEggs > 0) {
			graphics.drawString("Ready now: " + readyFeathers + " Feathers, " + readyEggs + " Eggs",
				x + 10, y + 48, 0x55CC66, 0);
		} else {
			graphics.drawString("Next batch in " + formatTime(secondsLeft), x + 10, y + 48, 0xFFE060, 0);
		}
		graphics.drawString("Every 5 minutes: " + cycleFeathers + " Feathers, " + cycleEggs + " Eggs",
			x + 10, y + 64, 0xC0B090, 0);
		graphics.drawString("Stores up to 30 minutes of produce.", x + 10, y + 78, 0xA89870, 0);

		int btnW = 80;
		int btnH = 18;
		int bx = x + (w - btnW) / 2;
		int by = y + h - 36;
		boolean ready = readyFeathers > 0 || readyEggs > 0;
		graphics.drawBox(bx, by, btnW, btnH, 0x3D3424);
		graphics.drawBoxBorder(bx, btnW, by, btnH, ready ? 0x2A8040 : 0x504830);
		graphics.drawString("Collect", bx + 16, by + 13, ready ? 0x55CC66 : 0xA0A090, 0);

		if (mc.mouseButtonClick != 0) {
			int mx = mc.mouseX - x;
			int my = mc.mouseY - y;
			mc.mouseButtonClick = 0;
			// Same close rule as the manage view, with 14 as the title bar height.
			if (mx < 0 || my < 0 || mx >= w || my >= h || (my <= 14 && mx >= w - 46)) {
				mc.sendShowcaseAction(0, 0, 0);
				hide();
				return true;
			}
			// Tested in screen coordinates and sends action 12 even when nothing is ready; a
			// button with nothing ready is only drawn dimmed.
			if (mc.mouseX >= bx && mc.mouseX < bx + btnW && mc.mouseY >= by && mc.mouseY < by + btnH) {
				mc.sendShowcaseAction(12, 0, 0);
			}
		}
		return true;
	}

	/**
	 * Negative input shows as 0:00; seconds are padded to two digits and minutes are not, so 125
	 * gives "2:05" and 3600 gives "60:00".
	 */
	private static String formatTime(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		int m = seconds / 60;
		int s = seconds % 60;
		if (s < 10) {
			return m + ":0" + s;
		}
		return m + ":" + s;
	}

	/**
	 * Uses the item name, or "#" plus the id when there is no definition or name; names over 12
	 * characters are cut to 11 plus a dot, so have 3 and need 10 give "3/10 " and then the name.
	 */
	private static String matLabel(int itemId, int need, int have) {
		ItemDef def = EntityHandler.getItemDef(itemId);
		String n = def != null && def.getName() != null ? def.getName() : "#" + itemId;
		if (n.length() > 12) {
			n = n.substring(0, 11) + ".";
		}
		return have + "/" + need + " " + n;
	}

	/**
	 * Draws a grey placeholder when the definition or sprite is missing or anything throws; dim
	 * lays translucent black over the sprite for empty slots.
	 */
	private void drawItemIcon(GraphicsController graphics, int itemId, int x, int y, boolean dim) {
		try {
			ItemDef def = EntityHandler.getItemDef(itemId);
			if (def == null) {
				graphics.drawBoxAlpha(x, y, SPRITE_W, SPRITE_H, 0x303030, 180);
				return;
			}
			Sprite spr = graphics.spriteSelect(def);
			if (spr == null) {
				graphics.drawBoxAlpha(x, y, SPRITE_W, SPRITE_H, 0x303030, 180);
				return;
			}
			graphics.drawSpriteClipping(spr, x, y, SPRITE_W, SPRITE_H,
				def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
			if (dim) {
				graphics.drawBoxAlpha(x, y, SPRITE_W, SPRITE_H, 0x000000, 110);
			}
		} catch (Throwable e) {
			graphics.drawBoxAlpha(x, y, SPRITE_W, SPRITE_H, 0x303030, 180);
		}
	}
}
