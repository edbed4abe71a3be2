/*
 * Draws a floating dragon-pet panel whose content depends on `mode`: an egg picker with an accept
 * page, egg task progress, grown-dragon stats, or attribute spending. Each onRender call sizes the
 * frame, draws the title bar and close button, then hands off to one per-mode draw method that
 * both paints and reacts to the current click. Choices go to the server through mc's sendPetDragon
 * methods. Handled clicks clear mc.mouseButtonClick so nothing else reacts to them. Static tables
 * keyed by type id (0 to 11) and age index (0 to 4) give names, camera sizes, animation names and
 * call-out item ids, which are also used to restyle pet NPCs and item definitions.
 */
package com.zenvivel.interfaces.misc;

import com.zenvivel.client.entityhandling.EntityHandler;
import com.zenvivel.client.entityhandling.defs.ItemDef;
import com.zenvivel.client.model.Sprite;
import com.zenvivel.interfaces.FloatingFrame;

import java.util.Map;

import orsc.ORSCharacter;
import orsc.graphics.two.GraphicsController;
import orsc.graphics.two.SpriteArchive.Entry;
import orsc.mudclient;

/**
 * Client-side dragon interface: egg picker, egg progress, and grown dragon stats
 * and attributes. Choices are sent to the server through {@link mudclient}.
 */
public final class PetDragonGui {
	/**
	 * Index is the type id 0 to 11. EGG_SPRITE, PICK_LABELS, TYPE_DESC and the npc id offset in
	 * applyInstanceLook use the same order.
	 */
	private static final String[] TYPE_NAMES = {
		"Fire Dragon", "Ice Dragon", "Water Dragon", "Golden Dragon",
		"Nature Dragon", "Obsidian Dragon", "Lava Rock Dragon",
		"Nomadic Dragon", "Necromancer Dragon", "Fairy Dragon",
		"Mystic Dragon", "Earth Dragon"
	};
	/**
	 * Base names in the "items" sprite bank. eggSprite appends "_lg" to ask for the large picker
	 * art.
	 */
	private static final String[] EGG_SPRITE = {
		"petegg_red", "petegg_lightblue", "petegg_darkblue", "petegg_gold",
		"petegg_green", "petegg_black", "petegg_grey", "petegg_cyanwhite",
		"petegg_cyanblack", "petegg_pink", "petegg_purple", "petegg_brown"
	};
	/** Short picker labels, in egg order — only used by the egg-select screen. */
	private static final String[] PICK_LABELS = {
		"Fire", "Ice", "Water", "Golden", "Nature", "Obsidian",
		"Lava Rock", "Nomadic", "Necromancer", "Fairy", "Mystic", "Earth"
	};
	/** Picker egg boxes: scroll for 12 entries. */
	private static final int PICK_COLS = 3;
	/**
	 * Four rows of three cells hold all 12 eggs. With two rows visible, the grid's listScroll runs
	 * from 0 to PICK_ROWS - PICK_VISIBLE_ROWS = 2.
	 */
	private static final int PICK_VISIBLE_ROWS = 2;
	private static final int PICK_ROWS = 4;
	private static final int PICK_EGG_W = 96;
	private static final int PICK_EGG_H = 128;
	/** Room under the scroll grid for the fixed bottom hint (one free line). */
	private static final int PICK_CONFIRM_H = 46;
	/** Confirm popup: fallback preview box sizes and panel size. */
	private static final int HATCH_BOX_W = 132;
	/**
	 * Used by boxW and boxH only when no preview sprite could be loaded for that age.
	 */
	private static final int HATCH_BOX_H = 92;
	private static final int KING_BOX_W = 252;
	private static final int KING_BOX_H = 176;
	private static final int CONFIRM_W = 440;
	private static final int CONFIRM_H = 318;
	/** Confirm popup descriptions, in egg order. */
	private static final String[] TYPE_DESC = {
		"Magma-red hide with orange lava veins, charcoal-black belly plates, black horns and claws, and red bat wings that glow along the cracks.",
		"Pale frost-blue scales with a white belly, icy horns, and frost-laced bat wings. A cold-weather dragon, not a sea serpent.",
		"A teal-sea leviathan, not a western dragon. Warm slate belly plates, sail-crest, webbed feet, gill plates, and a fluke tail.",
		"Hammered gold scales over a matte charcoal-black underside. Gems grow with age. The king wears a jewelled crown.",
		"Moss-green leafy hide, cream-white belly, white claws, tan branch antlers, and leaf wings with white wing bones.",
		"Polished charcoal-black scales with bone-white belly, horns, claws, and wing bones. Violet moonlight ghosts in the membranes.",
		"Granite and slate plates cracked with orange lava. Charcoal-black belly and stone wings split by glowing fissures.",
		"Sky-cyan silk scales, white feathered wings, a white mane, and gold-tipped horns. Soft cloud wisps around the feet.",
		"Metallic cyan laced armour over a charcoal-black body. Cute and clean as a hatchling; chipped and battle-worn as a king.",
		"Rose-pink scales, white belly and horns, and petal fairy wings with pink veins. No bat wings, sparkles, or flowers.",
		"Vivid purple scales speckled with stars, a charcoal-black belly, black horns, and bat wings full of galaxy nebula.",
		"Warm brown hide with a white belly, white horns, claws, and wing bones. The king wears a white-gold crown."
	};
	/**
	 * Caps the task arrays. drawEgg never reads past this index even if taskCount is larger.
	 */
	private static final int MAX_TASKS = 4;
	/**
	 * Size of every per-skill array below. skillCount says how many leading entries are valid.
	 */
	private static final int MAX_SKILLS = 24;

	/**
	 * Colours are 0xRRGGBB values passed straight to the GraphicsController draw calls.
	 */
	private static final int COL_TITLE = 0x1A1610;
	private static final int COL_EDGE = 0x8A7340;
	private static final int COL_BODY = 0x141210;
	private static final int COL_PANEL = 0x221E18;
	private static final int COL_BTN = 0x2A2418;
	private static final int COL_BTN_HI = 0x3A3224;
	private static final int COL_GOLD = 0xE0C060;
	private static final int COL_GOLD_DIM = 0xA89040;
	private static final int COL_MUTED = 0x9A9080;
	/**
	 * Height of the title bar. Every body layout offset starts from y + TITLE_H.
	 */
	private static final int TITLE_H = 14;

	// Per-age minimum levels, camera sizes, names, call-out token items and animations.
	private static final int[] AGE_MIN = { 1, 25, 50, 130, 140 };
	/**
	 * Indexed by age and read through camera1At and camera2At, which clamp out-of-range ages to
	 * the first or last entry.
	 */
	private static final int[] AGE_CAM1 = { 72, 110, 144, 300, 384 };
	private static final int[] AGE_CAM2 = { 88, 132, 148, 220, 288 };
	private static final String[] AGE_NAMES = { "Hatchling", "Baby", "Young", "Elder", "King" };
	/**
	 * Each token array holds five item ids, one per age. tokensForTypeId picks an array by type
	 * id, and this one serves type 11 and any id outside 0 to 10.
	 */
	private static final int[] AGE_TOKEN = { 2046, 2047, 2048, 2053, 2054 }; // default
	private static final int[] AGE_TOKEN_ICE = { 2055, 2056, 2057, 2058, 2059 };
	private static final int[] AGE_TOKEN_WATER = { 2060, 2061, 2062, 2063, 2064 };
	private static final int[] AGE_TOKEN_GOLD = { 2065, 2066, 2067, 2068, 2069 };
	private static final int[] AGE_TOKEN_NATURE = { 2070, 2071, 2072, 2073, 2074 };
	private static final int[] AGE_TOKEN_ONYX = { 2075, 2076, 2077, 2078, 2079 };
	private static final int[] AGE_TOKEN_ROCK = { 2080, 2081, 2082, 2083, 2084 };
	private static final int[] AGE_TOKEN_SKY = { 2085, 2086, 2087, 2088, 2089 };
	private static final int[] AGE_TOKEN_METAL = { 2090, 2091, 2092, 2093, 2094 };
	private static final int[] AGE_TOKEN_FAIRY = { 2095, 2096, 2097, 2098, 2099 };
	private static final int[] AGE_TOKEN_MYSTIC = { 2100, 2101, 2102, 2103, 2104 };
	private static final int[] AGE_TOKEN_FIRE = { 2105, 2106, 2107, 2108, 2109 };
	/**
	 * Fallback set for type 11 and unknown ids. These names are looked up in the "npc" sprite bank
	 * and through EntityHandler.findNpcAnim.
	 */
	private static final String[] AGE_ANIM = {
		"pethatch_brown", "petwyrm_brown", "petbaby_brown", "petelder_brown", "petking_brown"
	};
	private static final String[] AGE_ANIM_ICE = {
		"pethatch_ice", "petwyrm_ice", "petbaby_ice", "petelder_ice", "petking_ice"
	};
	private static final String[] AGE_ANIM_WATER = {
		"pethatch_water", "petwyrm_water", "petbaby_water", "petelder_water", "petking_water"
	};
	private static final String[] AGE_ANIM_GOLD = {
		"pethatch_gold", "petwyrm_gold", "petbaby_gold", "petelder_gold", "petking_gold"
	};
	private static final String[] AGE_ANIM_NATURE = {
		"pethatch_nature", "petwyrm_nature", "petbaby_nature", "petelder_nature", "petking_nature"
	};
	private static final String[] AGE_ANIM_ONYX = {
		"pethatch_onyx", "petwyrm_onyx", "petbaby_onyx", "petelder_onyx", "petking_onyx"
	};
	private static final String[] AGE_ANIM_ROCK = {
		"pethatch_rock", "petwyrm_rock", "petbaby_rock", "petelder_rock", "petking_rock"
	};
	private static final String[] AGE_ANIM_SKY = {
		"pethatch_sky", "petwyrm_sky", "petbaby_sky", "petelder_sky", "petking_sky"
	};
	private static final String[] AGE_ANIM_METAL = {
		"pethatch_metal", "petwyrm_metal", "petbaby_metal", "petelder_metal", "petking_metal"
	};
	private static final String[] AGE_ANIM_FAIRY = {
		"pethatch_fairy", "petwyrm_fairy", "petbaby_fairy", "petelder_fairy", "petking_fairy"
	};
	private static final String[] AGE_ANIM_MYSTIC = {
		"pethatch_mystic", "petwyrm_mystic", "petbaby_mystic", "petelder_mystic", "petking_mystic"
	};
	private static final String[] AGE_ANIM_FIRE = {
		"pethatch_fire", "petwyrm_fire", "petbaby_fire", "petelder_fire", "petking_fire"
	};

	private final mudclient mc;

	/**
	 * No method shown in this class reads or writes this flag.
	 */
	public boolean expectOpen;
	/**
	 * Gates onRender and onMouseWheel. hide reads its old value to decide whether to notify the
	 * server.
	 */
	private boolean visible;
	public int mode; // 1 select, 2 egg, 3 grown stats, 4 first/spend attribute gate
	public int confirmType = -1; // egg-select: which type is awaiting Accept/Cancel (-1 = grid)
	public int typeId;
	/**
	 * Zero-based. drawEgg shows eggStage + 1, capped at stageCount, until the egg is ready.
	 */
	public int eggStage;
	public int stageCount;
	public String stageName = "";
	public String flavor = "";
	/**
	 * Number of valid leading entries in the four task arrays.
	 */
	public int taskCount;
	public final boolean[] taskDone = new boolean[MAX_TASKS];
	public final int[] taskProgress = new int[MAX_TASKS];
	public final int[] taskRequired = new int[MAX_TASKS];
	public final String[] taskTitles = new String[MAX_TASKS];
	public int dragonLevel;
	public int attrPoints;
	/**
	 * Number of valid leading entries in the skill arrays. It is also the upper bound for list
	 * scrolling in modes 3 and 4.
	 */
	public int skillCount;
	public final int[] skillIds = new int[MAX_SKILLS];
	public final int[] skillLevels = new int[MAX_SKILLS];
	public final int[] skillXp = new int[MAX_SKILLS];
	/**
	 * Parallel to skillIds and skillNames by list index: current attribute level, percent bonus,
	 * points invested so far, cost of the next level, and bonus at the next level.
	 */
	public final int[] attrLevels = new int[MAX_SKILLS];
	public final int[] attrBonus = new int[MAX_SKILLS];
	public final int[] attrInvested = new int[MAX_SKILLS];
	/**
	 * A cost of zero or less shows "Max" in drawAttr and makes the row unselectable.
	 */
	public final int[] nextCost = new int[MAX_SKILLS];
	public final int[] nextBonus = new int[MAX_SKILLS];
	public final String[] skillNames = new String[MAX_SKILLS];
	/**
	 * When true, drawEgg counts every task as done, shows the item id offset from 2022 instead of
	 * 2010, and shows the hatch hint.
	 */
	public boolean ready;
	/**
	 * Only changes the mode-4 title and one hint line.
	 */
	public boolean firstPick;
	/**
	 * List index of the skill waiting for Confirm or Cancel in drawAttr, or -1 when none is
	 * waiting.
	 */
	public int confirmSpend = -1;
	/**
	 * Set by the Evolve button. While true, drawStats shows one fewer skill row and draws the
	 * confirm strip at the bottom.
	 */
	public boolean confirmEvolve;
	/**
	 * Current age index into the AGE_ tables. The next age is evolvedAge + 1, and from King there
	 * is none.
	 */
	public int evolvedAge;
	/**
	 * Shared by the egg grid, where it counts rows, and by the skill lists, where it counts
	 * entries. hide does not reset it, so each draw method clamps it to its own range before use.
	 */
	public int listScroll;
	/**
	 * onRender overwrites w and h before every tick. The size given here only stands until the
	 * first render.
	 */
	private final FloatingFrame frame = new FloatingFrame(420, 280);
	/**
	 * Cache indexed [type][age], filled lazily by previewSprite. Slots stay null and are retried
	 * while no sprite is found.
	 */
	private final Sprite[][] previewCrop = new Sprite[12][5];

	public PetDragonGui(mudclient mc) {
		this.mc = mc;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Clears all three pending-confirmation states, so reopening shows the grid or the plain list.
	 * Action 0 is sent only on a visible-to-hidden transition, so repeated hide calls send it
	 * once.
	 */
	public void hide() {
		boolean was = visible;
		visible = false;
		confirmType = -1;
		confirmSpend = -1;
		confirmEvolve = false;
		// Tell the server only when an open panel is closed.
		if (was && mc != null && mc.packetHandler != null) {
			mc.sendPetDragonAction(0);
		}
	}

	/** Mouse wheel: scroll the egg grid or the skill list. */
	public void onMouseWheel(int rotation) {
		if (!visible) {
			return;
		}
		if (mode == 1) { // egg-select grid: 3 cols × 2 visible rows, scroll to see all 12
			if (confirmType >= 0) {
				return; // confirm popup owns input while open
			}
			// 4 - 2 gives at most 2 rows of scroll, which shows rows 2 and 3 (eggs 6 to 11).
			int rowsMax = Math.max(0, PICK_ROWS - PICK_VISIBLE_ROWS);
			if (rotation > 0) {
				listScroll = Math.min(rowsMax, listScroll + 1);
			} else if (rotation < 0) {
				listScroll = Math.max(0, listScroll - 1);
			}
			return;
		}
		if (mode != 3 && mode != 4) {
			return;
		}
		// The same visible counts as drawStats (11, or 10 while the evolve strip shows) and
		// drawAttr (9). For example, 15 skills in mode 3 give max = 4.
		int visibleRows = mode == 3 ? (confirmEvolve ? 10 : 11) : 9;
		int max = Math.max(0, skillCount - visibleRows);
		if (rotation > 0) {
			listScroll = Math.min(max, listScroll + 1);
		} else if (rotation < 0) {
			listScroll = Math.max(0, listScroll - 1);
		}
	}

	/**
	 * onRender reads mode and the data fields as they stand on its next call, so these should be
	 * set before or along with this call.
	 */
	public void show() {
		visible = true;
		frame.resetPlace();
	}

	/**
	 * The order matters: size the frame, let tick update it, then read its position, draw the
	 * chrome, handle close, and finally dispatch by mode.
	 */
	public void onRender(GraphicsController g) {
		if (!visible || g == null) {
			return;
		}
		// Egg-select confirm sizes to the two age previews; other
		// panels use fixed panel sizes.
		if (mode == 1 && confirmType >= 0) {
			// The accept page is sized from the two cropped preview sprites, so its size changes
			// with the selected type.
			int[] s = confirmPanelSize(g, confirmType);
			frame.w = s[0];
			frame.h = s[1];
		} else if (mode == 1) {
			// Egg grid fills the screen with a small margin.
			frame.w = Math.max(420, mc.getGameWidth() - 8);
			frame.h = Math.max(280, mc.getGameHeight() - 8);
		} else if (mode == 2) {
			frame.w = 400;
			frame.h = 250;
		} else {
			frame.w = 440;
			frame.h = 320;
		}
		// The sizes above are set first so tick works with this call's w and h. The position is
		// read only afterwards.
		frame.tick(mc, TITLE_H, 28);
		int x = frame.x;
		int y = frame.y;
		int w = frame.w;
		int h = frame.h;
		int mx = mc.mouseX;
		int my = mc.mouseY;
		// A local snapshot of the click. Handlers clear mc.mouseButtonClick, but this copy stays
		// true for the rest of the call, which is why several handlers return right after acting.
		boolean click = mc.mouseButtonClick == 1;

		g.drawBox(x, y, w, TITLE_H, COL_TITLE);
		g.drawBoxAlpha(x, y + TITLE_H, w, h - TITLE_H, COL_BODY, 230);
		g.drawBoxBorder(x, w, y, h, COL_EDGE);
		g.drawBoxAlpha(x + 1, y + TITLE_H + 1, w - 2, 2, COL_GOLD_DIM, 90);
		g.drawString(titleForMode(), x + 8, y + 11, COL_GOLD, 1);
		// The close hit area is the rightmost 28 px of the title bar.
		boolean xHover = hit(mx, my, x + w - 28, y, 28, TITLE_H);
		g.drawString("X", x + w - 14, y + 11, xHover ? 0xFF4040 : 0xFFFFFF, 1);
		// Closing takes priority over the body. The early return skips drawing the mode content on
		// this call.
		if (click && hit(mx, my, x + w - 28, y, 28, TITLE_H)) {
			hide();
			mc.mouseButtonClick = 0;
			return;
		}

		if (mode == 1) {
			drawSelect(g, x, y, w, h, mx, my, click);
		} else if (mode == 2) {
			drawEgg(g, x, y, w, h, mx, my, click);
		} else if (mode == 3) {
			drawStats(g, x, y, w, h, mx, my, click);
		} else if (mode == 4) {
			drawAttr(g, x, y, w, h, mx, my, click);
		}
	}

	/**
	 * Mode 3 and any other unlisted value get "Dragon Stats".
	 */
	private String titleForMode() {
		if (mode == 1) {
			return confirmType >= 0 ? "Confirm Your Egg" : "Choose Your Dragon Egg";
		}
		if (mode == 2) {
			return "Dragon Egg";
		}
		if (mode == 4) {
			return firstPick ? "Choose First Attribute" : "Dragon Attributes";
		}
		return "Dragon Stats";
	}

	private void drawSelect(GraphicsController g, int x, int y, int w, int h, int mx, int my, boolean click) {
		// Picking an egg swaps this same panel into an accept/cancel page — no modal.
		if (confirmType >= 0 && confirmType < 12) {
			drawEggConfirm(g, x, y, w, h, mx, my, click);
			return;
		}
		g.drawString("Select exactly one egg. This choice cannot be changed.", x + 10, y + TITLE_H + 16, COL_MUTED, 0);
		int grid = y + TITLE_H + 22;
		int gx = x + 10;
		int gw = w - 28;
		// Body height minus the 22 px header line, the pinned bottom hint area and an 8 px margin.
		// For example, h = 600 gives gh = 600 - 14 - 22 - 46 - 8 = 510.
		int gh = h - TITLE_H - 22 - PICK_CONFIRM_H - 8;
		int rowsMax = Math.max(0, PICK_ROWS - PICK_VISIBLE_ROWS);
		// Clamps a listScroll left over from the skill lists into 0 to 2.
		if (listScroll < 0) {
			listScroll = 0;
		}
		if (listScroll > rowsMax) {
			listScroll = rowsMax;
		}
		// For example, w = 800 gives gw = 772 and cw = (772 - 12) / 3 = 253. Cells never get
		// narrower than 96 px, even on small frames.
		int cw = Math.max(96, (gw - 12) / PICK_COLS);
		int ch = Math.max(96, (gh - 12) / PICK_VISIBLE_ROWS);
		// Enlarged-egg painter wants max dims only; keep it big but in-cell.
		int eggMaxW = Math.max(48, cw - 16);
		int eggMaxH = Math.max(64, ch - 24);
		int barX = x + w - 16;
		g.drawBoxAlpha(gx, grid, gw, gh, 0x0A0A08, 160);
		g.drawBoxBorder(gx, gw, grid, gh, COL_GOLD_DIM);
		for (int r = 0; r < PICK_VISIBLE_ROWS; r++) {
			int row = listScroll + r;
			for (int col = 0; col < PICK_COLS; col++) {
				// Turns the scrolled row and column into an egg index. With listScroll = 1, the
				// visible rows are 1 and 2, showing eggs 3 to 8. The i >= 12 check skips cells
				// past the last egg.
				int i = row * PICK_COLS + col;
				if (i >= 12) {
					continue;
				}
				int cx = gx + 6 + col * cw;
				int cy = grid + 6 + r * ch;
				int cwc = cw - 6;
				int chc = ch - 6;
				boolean hover = hit(mx, my, cx, cy, cwc, chc);
				g.drawBoxAlpha(cx, cy, cwc, chc, hover ? COL_BTN_HI : COL_BTN, 210);
				g.drawBoxBorder(cx, cwc, cy, chc,
					hover || confirmType == i ? COL_GOLD : COL_GOLD_DIM);
				int egxPad = 5;
				drawLargeEgg(g, i, cx + egxPad, cy + 4, eggMaxW, eggMaxH);
				g.drawString(PICK_LABELS[i], cx + 8, cy + chc - 8, 0xFFFFFF, 0);
				// Picking only sets confirmType. The accept page replaces the grid on the next
				// render.
				if (click && hover) {
					confirmType = i;
					mc.mouseButtonClick = 0;
				}
			}
		}
		// The scrollbar sits 16 px in from the right edge, beside the grid box.
		drawPickScrollbar(g, barX, grid + 2, gh - 4, mx, my, click);
		// Pinned instructions always visible; only the grid scrolls.
		int by = y + h - PICK_CONFIRM_H;
		g.drawString("Scroll to see every egg.", x + 10, by + 16, COL_MUTED, 0);
	}

	/** Two age previews (hatchling + king) with tight sprite-sized cells, accept/cancel. */
	private void drawEggConfirm(GraphicsController g, int x, int y, int w, int h, int mx, int my, boolean click) {
		int t = confirmType;
		g.drawString("Are you sure you want the " + TYPE_NAMES[t] + " Egg?", x + 10, y + TITLE_H + 16, 0xFFFFFF, 1);
		g.drawString("This choice cannot be changed.", x + 10, y + TITLE_H + 30, COL_MUTED, 0);
		Sprite spHatch = previewSprite(g, t, 0);
		Sprite spKing = previewSprite(g, t, 4);
		int hatchBw = boxW(spHatch, HATCH_BOX_W);
		int hatchBh = boxH(spHatch, HATCH_BOX_H);
		int kingBw = boxW(spKing, KING_BOX_W);
		int kingBh = boxH(spKing, KING_BOX_H);
		int gap = 8;
		int totalW = hatchBw + gap + kingBw;
		int rowH = Math.max(hatchBh, kingBh);
		// confirmPanelSize made the panel at least totalW + 24 wide, unless the game width capped
		// it.
		int innerLeft = x + (w - totalW) / 2;
		int rowY = y + TITLE_H + 36;
		// Adding rowH - hatchBh lowers the shorter box so both boxes end on the same line.
		drawAgePreviewBox(g, spHatch, 0, innerLeft, rowY + (rowH - hatchBh), hatchBw, hatchBh);
		drawAgePreviewBox(g, spKing, 4, innerLeft + hatchBw + gap, rowY + (rowH - kingBh), kingBw, kingBh);
		int descY = rowY + rowH + 16;
		int descBottom = y + h - 36;
		drawWrapped(g, typeDesc(t), x + 12, descY, w - 24, descBottom, COL_MUTED);
		int bw = 84;
		int by = y + h - 30;
		int acceptX = x + w / 2 - bw - 8;
		int cancelX = x + w / 2 + 8;
		drawBtn(g, acceptX, by, bw, 22, "Accept", mx, my);
		drawBtn(g, cancelX, by, bw, 22, "Cancel", mx, my);
		// Accept sends the claim but leaves confirmType set, so this page stays up until other
		// code changes mode or hides the panel.
		if (click && hit(mx, my, acceptX, by, bw, 22)) {
			mc.sendPetDragonClaim(t);
			mc.mouseButtonClick = 0;
		} else if (click && hit(mx, my, cancelX, by, bw, 22)) {
			confirmType = -1;
			mc.mouseButtonClick = 0;
		} else if (click) {
			mc.mouseButtonClick = 0;
		}
	}

	/**
	 * Mirrors the drawEggConfirm layout: header, preview row, 52 px for the description and 36 px
	 * for the buttons. For example, a 100x80 hatchling and a 240x200 king give boxes of 112x102
	 * and 252x222, so w = max(400, 372 + 24) = 400 and h = 14 + 36 + 222 + 52 + 36 = 360, before
	 * the screen cap.
	 */
	private int[] confirmPanelSize(GraphicsController g, int type) {
		Sprite spHatch = previewSprite(g, type, 0);
		Sprite spKing = previewSprite(g, type, 4);
		int pairW = boxW(spHatch, HATCH_BOX_W) + 8 + boxW(spKing, KING_BOX_W);
		int pairH = Math.max(boxH(spHatch, HATCH_BOX_H), boxH(spKing, KING_BOX_H));
		int w = Math.max(400, pairW + 24);
		int h = TITLE_H + 36 + pairH + 52 + 36;
		int maxW = Math.max(400, mc.getGameWidth() - 8);
		int maxH = Math.max(240, mc.getGameHeight() - 8);
		if (w > maxW) {
			w = maxW;
		}
		if (h > maxH) {
			h = maxH;
		}
		return new int[] { w, h };
	}

	/**
	 * Adds 12 px of width and 22 px of height around the sprite. drawAgePreviewBox uses 8 and 20
	 * of that for side padding and the label row.
	 */
	private static int boxW(Sprite s, int fallback) {
		return s == null ? fallback : s.getWidth() + 12;
	}

	private static int boxH(Sprite s, int fallback) {
		return s == null ? fallback : s.getHeight() + 22;
	}

	/** Labelled box around one age preview sprite, scaled down by whole steps to fit. */
	private void drawAgePreviewBox(
		GraphicsController g, Sprite sp, int age, int bx, int by, int bw, int bh
	) {
		g.drawBoxAlpha(bx, by, bw, bh, COL_PANEL, 210);
		g.drawBoxBorder(bx, bw, by, bh, COL_GOLD_DIM);
		String label = ageNameAt(age);
		int labW = g.stringWidth(0, label);
		g.drawString(label, bx + Math.max(6, (bw - labW) / 2), by + 12, COL_GOLD, 0);
		if (sp == null) {
			return;
		}
		int sw = sp.getWidth();
		int sh = sp.getHeight();
		// Only scale down if it would not fit the tight box.
		int maxW = Math.max(1, bw - 8);
		int maxH = Math.max(1, bh - 20);
		int dw = sw;
		int dh = sh;
		if (dw > maxW || dh > maxH) {
			int f = 2;
			while (sw / f > maxW || sh / f > maxH) {
				f++;
			}
			dw = Math.max(1, sw / f);
			dh = Math.max(1, sh / f);
		}
		int ox = bx + Math.max(0, (bw - dw) / 2);
		// Skips 16 px for the age label, then centres the sprite vertically in the remaining
		// space.
		int oy = by + 16 + Math.max(0, (bh - 20 - dh) / 2);
		g.drawSpriteClipping(sp, ox, oy, dw, dh, 0, 0, 0, false, 0, 1);
	}

	/** Side-view age art cropped to its opaque pixels (no empty padding in the box). */
	private Sprite previewSprite(GraphicsController g, int type, int age) {
		if (type < 0 || type >= 12 || age < 0 || age >= 5) {
			return null;
		}
		if (previewCrop[type][age] != null) {
			return previewCrop[type][age];
		}
		Sprite raw = ageSideSprite(g, type, age);
		if (raw == null) {
			return null;
		}
		Sprite cropped = cropOpaque(raw);
		previewCrop[type][age] = cropped;
		return cropped;
	}

	/** Copy of the sprite cropped to its non-black pixels, with a 1px margin. */
	private static Sprite cropOpaque(Sprite src) {
		int[] p = src.getPixels();
		int w = src.getWidth();
		int h = src.getHeight();
		if (p == null || w < 1 || h < 1) {
			return src;
		}
		int minX = w;
		int minY = h;
		int maxX = -1;
		int maxY = -1;
		int total = Math.min(p.length, w * h);
		for (int i = 0; i < total; i++) {
			if ((p[i] & 0xFFFFFF) == 0) {
				continue;
			}
			int px = i % w;
			int py = i / w;
			if (px < minX) {
				minX = px;
			}
			if (py < minY) {
				minY = py;
			}
			if (px > maxX) {
				maxX = px;
			}
			if (py > maxY) {
				maxY = py;
			}
		}
		if (maxX < minX) {
			return src; // fully transparent frame; keep original
		}
		// 1px breathing room so edge paint is not clipped in the cell.
		minX = Math.max(0, minX - 1);
		minY = Math.max(0, minY - 1);
		maxX = Math.min(w - 1, maxX + 1);
		maxY = Math.min(h - 1, maxY + 1);
		int cw = maxX - minX + 1;
		int ch = maxY - minY + 1;
		// When the box plus margin covers the whole sprite, a full-size Sprite is built from p
		// with requiresShift turned off instead of copying rows.
		if (cw == w && ch == h) {
			Sprite copy = new Sprite(p, w, h);
			copy.setRequiresShift(false);
			return copy;
		}
		// Copies one row at a time. For example, w = 10 with pixels in x 3 to 6 and y 2 to 5
		// becomes x 2 to 7 and y 1 to 6 after the margin, so cw = ch = 6 and output row y comes
		// from offset (1 + y) * 10 + 2.
		int[] out = new int[cw * ch];
		for (int y = 0; y < ch; y++) {
			System.arraycopy(p, (minY + y) * w + minX, out, y * cw, cw);
		}
		return new Sprite(out, cw, ch);
	}

	/**
	 * Greedy word wrap on single spaces with a 13 px line step. It stops once the next baseline
	 * would pass maxY. A single word wider than maxW still gets its own line, because wrapping
	 * needs a non-empty line first.
	 */
	private void drawWrapped(
		GraphicsController g, String text, int x, int y, int maxW, int maxY, int col
	) {
		if (text == null || text.isEmpty()) {
			return;
		}
		String[] words = text.split(" ");
		int yy = y;
		String line = "";
		for (int i = 0; i < words.length; i++) {
			String next = line.isEmpty() ? words[i] : line + " " + words[i];
			if (!line.isEmpty() && g.stringWidth(0, next) > maxW) {
				g.drawString(line, x, yy, col, 0);
				yy += 13;
				if (yy > maxY) {
					return;
				}
				line = words[i];
			} else {
				line = next;
			}
		}
		if (!line.isEmpty() && yy <= maxY) {
			g.drawString(line, x, yy, col, 0);
		}
	}

	private static String typeDesc(int type) {
		return type >= 0 && type < TYPE_DESC.length ? TYPE_DESC[type] : "";
	}

	/** Age sprite from the npc sprite bank. */
	private Sprite ageSideSprite(GraphicsController g, int type, int age) {
		if (g == null || g.spriteTree == null) {
			return null;
		}
		String[] anims = animsForTypeId(type);
		if (age < 0 || age >= anims.length) {
			return null;
		}
		try {
			Map<String, Entry> bank = g.spriteTree.get("npc");
			if (bank == null) {
				return null;
			}
			Entry e = bank.get(anims[age]);
			if (e == null || e.getFrames() == null || e.getFrames().length < 1) {
				return null;
			}
			// Prefer frame 6 (side view) when the entry has more than six frames.
			int idx = e.getFrames().length <= 6 ? 0 : 6;
			if (e.getFrames()[idx] == null) {
				idx = 0;
			}
			if (e.getFrames()[idx] == null) {
				return null;
			}
			return e.getFrames()[idx].getSprite();
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * The knob is half the track tall (2 of 4 rows), with a 16 px minimum, and moves linearly over
	 * listScroll 0 to rowsMax.
	 */
	private void drawPickScrollbar(GraphicsController g, int bx, int by, int bh, int mx, int my, boolean click) {
		int rowsMax = Math.max(0, PICK_ROWS - PICK_VISIBLE_ROWS);
		int sw = 10;
		g.drawBoxAlpha(bx, by, sw, bh, 0x0A0A08, 220);
		g.drawBoxBorder(bx, sw, by, bh, COL_GOLD_DIM);
		int knobH = Math.max(16, bh * PICK_VISIBLE_ROWS / PICK_ROWS);
		int knobY = by + (bh - knobH) * listScroll / Math.max(1, rowsMax);
		boolean hover = hit(mx, my, bx, by, sw, bh);
		g.drawBoxAlpha(bx + 1, knobY, sw - 2, knobH, hover ? COL_GOLD : COL_GOLD_DIM, 220);
		if (click && hover) {
			int rel = my - by;
			// A click maps its height into rowsMax + 1 equal bands. With bh = 400 and rel = 250,
			// the result is 3 * 250 / 400 = 1.
			listScroll = Math.max(0, Math.min(rowsMax, (rowsMax + 1) * rel / Math.max(1, bh)));
			mc.mouseButtonClick = 0;
		}
	}

	/**
	 * Draws the large egg sprite, shrunk to fit the cell while keeping its aspect.
	 * Falls back to the 48x32 item icon only if the sprite cannot be found.
	 */
	private void drawLargeEgg(
		GraphicsController g,
		int type,
		int ex,
		int ey,
		int maxW,
		int maxH
	) {
		// Asks for the "_lg" variant first.
		Sprite sp = eggSprite(g, type, true);
		if (sp == null) {
			// Last resort: classic item icon.
			drawItem(g, 2010 + type, ex + Math.max(0, (maxW - 48) / 2), ey + Math.max(0, (maxH - 32) / 2));
			return;
		}
		int sw = Math.max(1, sp.getWidth());
		int sh = Math.max(1, sp.getHeight());
		int dw = sw;
		int dh = sh;
		if (dw > maxW || dh > maxH) {
			// Shrink to fit while keeping aspect.
			if (dw * maxH > dh * maxW) {
				dw = maxW;
				dh = Math.max(1, sh * maxW / sw);
			} else {
				dh = maxH;
				dw = Math.max(1, sw * maxH / sh);
			}
		}
		int ox = ex + Math.max(0, (maxW - dw) / 2);
		int oy = ey + Math.max(0, (maxH - dh) / 2);
		g.drawSpriteClipping(sp, ox, oy, dw, dh, 0, 0, 0, false, 0, 1);
	}

	/**
	 * Reads only frame 0 of the entry. Any exception while reading the bank gives null, which
	 * makes drawLargeEgg fall back to the item icon.
	 */
	private Sprite eggSprite(GraphicsController g, int type, boolean preferLarge) {
		if (type < 0 || type >= EGG_SPRITE.length || g.spriteTree == null) {
			return null;
		}
		try {
			Map<String, Entry> bank = g.spriteTree.get("items");
			if (bank == null) {
				return null;
			}
			String name = preferLarge
				? EGG_SPRITE[type] + "_lg"
				: EGG_SPRITE[type];
			Entry e = bank.get(name);
			if (e == null || e.getFrames() == null || e.getFrames().length < 1 || e.getFrames()[0] == null) {
				return null;
			}
			return e.getFrames()[0].getSprite();
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Draws a header with the egg icon and stage, a flavour line, up to four task rows and a
	 * bottom progress bar. This mode has no click handling.
	 */
	private void drawEgg(GraphicsController g, int x, int y, int w, int h, int mx, int my, boolean click) {
		g.drawBoxAlpha(x + 8, y + TITLE_H + 8, w - 16, 58, COL_PANEL, 200);
		g.drawBoxBorder(x + 8, w - 16, y + TITLE_H + 8, 58, COL_GOLD_DIM);
		drawItem(g, ready ? 2022 + typeId : 2010 + typeId, x + 14, y + TITLE_H + 14);
		g.drawString(typeName(typeId) + " Egg", x + 70, y + TITLE_H + 24, 0xFFFFFF, 1);
		// For example, eggStage 2 with stageCount 5 shows "Stage 3 / 5". A ready egg shows "5 /
		// 5". The denominator is at least 1.
		g.drawString("Stage " + (ready ? stageCount : Math.min(eggStage + 1, stageCount)) + " / " + Math.max(1, stageCount), x + 70, y + TITLE_H + 38, COL_GOLD, 0);
		g.drawString(stageName == null ? "" : stageName, x + 70, y + TITLE_H + 52, COL_MUTED, 0);
		g.drawString(flavor == null ? "" : flavor, x + 12, y + TITLE_H + 80, 0xE8E0C8, 0);
		int completed = 0;
		int ty = y + TITLE_H + 96;
		for (int i = 0; i < taskCount && i < MAX_TASKS; i++) {
			// Rows count as done when the server flagged the task or the whole egg is ready.
			boolean done = taskDone[i] || ready;
			if (done) {
				completed++;
			}
			String mark = done ? "@gre@" : "@yel@";
			String text = mark + (done ? "\u2611 " : "\u2610 ") + (taskTitles[i] == null ? "" : taskTitles[i]);
			g.drawString(text, x + 14, ty, done ? 0x80C070 : 0xFFFFFF, 0);
			g.drawString(taskProgress[i] + " / " + taskRequired[i], x + w - 110, ty, COL_GOLD, 0);
			ty += 16;
		}
		int barY = y + h - 28;
		int barW = w - 20;
		g.drawBoxAlpha(x + 10, barY, barW, 10, 0x0A0A08, 220);
		// The fill is proportional to completed tasks. Two of four on a 380 px bar fills 190 px.
		// taskCount of zero or less leaves the bar empty.
		int fill = taskCount <= 0 ? 0 : barW * completed / taskCount;
		g.drawBoxAlpha(x + 10, barY, Math.max(0, fill), 10, 0x6A8A30, 220);
		g.drawBoxBorder(x + 10, barW, barY, 10, COL_GOLD_DIM);
		if (ready) {
			g.drawString("The egg is ready to hatch! Use it on a fire.", x + 12, y + h - 40, 0x80C070, 1);
		}
	}

	/**
	 * Draws the name, level and points header, Evolve and Attributes buttons, a next-age hint, a
	 * scrollable skill list of 18 px rows and, while confirming, an evolve strip along the bottom.
	 */
	private void drawStats(GraphicsController g, int x, int y, int w, int h, int mx, int my, boolean click) {
		// Evolution needs a second confirmation click before it is sent.
		String ownerName = mc != null && mc.localPlayer != null && mc.localPlayer.displayName != null
			? mc.localPlayer.displayName
			: "";
		// An empty owner name turns into "Someone" through ownerLabel.
		g.drawString(ownedNpcName(ownerName, evolvedAge), x + 12, y + TITLE_H + 18, 0xFFFFFF, 1);
		g.drawString("Level " + dragonLevel, x + 12, y + TITLE_H + 32, COL_GOLD, 0);
		g.drawString("Attribute Points: " + attrPoints, x + 140, y + TITLE_H + 32, COL_MUTED, 0);
		if (canEvolve()) {
			drawBtn(g, x + w - 188, y + TITLE_H + 16, 84, 18, "Evolve", mx, my);
			// The first click only opens the confirm strip. Returning stops the rest of this call
			// from also reacting to the click.
			if (click && hit(mx, my, x + w - 188, y + TITLE_H + 16, 84, 18)) {
				confirmEvolve = true;
				mc.mouseButtonClick = 0;
				return;
			}
		}
		drawBtn(g, x + w - 96, y + TITLE_H + 16, 84, 18, "Attributes", mx, my);
		if (click && hit(mx, my, x + w - 96, y + TITLE_H + 16, 84, 18)) {
			// Only sends the request. This method does not change mode itself.
			mc.sendPetDragonAction(4); // show attributes
			mc.mouseButtonClick = 0;
			return;
		}
		if (!canEvolve() && nextAgeName() != null) {
			g.drawString("Next: " + nextAgeName() + " at level " + nextAgeMin(), x + 12, y + TITLE_H + 46, COL_MUTED, 0);
		} else if (!canEvolve()) {
			g.drawString("Fully evolved.", x + 12, y + TITLE_H + 46, COL_MUTED, 0);
		}
		int confirmH = confirmEvolve ? 46 : 0;
		int list = y + TITLE_H + 58;
		// One fewer row while the evolve strip is shown, matching onMouseWheel.
		int visible = Math.min(skillCount, confirmEvolve ? 10 : 11);
		int max = Math.max(0, skillCount - visible);
		int start = Math.max(0, Math.min(listScroll, max));
		for (int i = 0; i < visible && start + i < skillCount; i++) {
			int idx = start + i;
			int yy = list + i * 18;
			String name = skillNames[idx] == null ? "Skill " + idx : skillNames[idx];
			g.drawString(name, x + 14, yy, 0xFFFFFF, 0);
			g.drawString("Lvl " + skillLevels[idx], x + 150, yy, COL_GOLD, 0);
			g.drawString("XP " + skillXp[idx], x + 210, yy, COL_MUTED, 0);
			if (attrLevels[idx] > 0) {
				g.drawString("+" + attrBonus[idx] + "%", x + 320, yy, 0x80C070, 0);
			}
		}
		if (skillCount > visible) {
			// Clicks above the list scroll up. Clicks below the last row scroll down, but not
			// while the evolve strip is shown, so Confirm and Cancel clicks do not also scroll.
			if (click && my < list) {
				listScroll = Math.max(0, listScroll - 1);
				mc.mouseButtonClick = 0;
			} else if (click && my > list + visible * 18 - 8 && !confirmEvolve) {
				listScroll = Math.min(skillCount - visible, listScroll + 1);
				mc.mouseButtonClick = 0;
			}
		}
		// canEvolve is checked again, so the strip stays hidden if the level no longer qualifies,
		// though confirmEvolve itself is left set.
		if (confirmEvolve && canEvolve()) {
			int by = y + h - confirmH;
			g.drawString("Evolve into a " + nextAgeName() + "?", x + 10, by + 12, 0xFFFFFF, 0);
			g.drawString("Your dragon keeps this form until you evolve again.", x + 10, by + 26, COL_MUTED, 0);
			drawBtn(g, x + w - 168, by + 10, 72, 20, "Confirm", mx, my);
			drawBtn(g, x + w - 88, by + 10, 72, 20, "Cancel", mx, my);
			if (click && hit(mx, my, x + w - 168, by + 10, 72, 20)) {
				mc.sendPetDragonAction(6); // evolve
				confirmEvolve = false;
				mc.mouseButtonClick = 0;
			}
			if (click && hit(mx, my, x + w - 88, by + 10, 72, 20)) {
				confirmEvolve = false;
				mc.mouseButtonClick = 0;
			}
		}
	}

	/**
	 * Draws nine 22 px rows. Clicking an affordable row selects it, and the bottom strip asks for
	 * confirmation before anything is sent.
	 */
	private void drawAttr(GraphicsController g, int x, int y, int w, int h, int mx, int my, boolean click) {
		g.drawString("Available: " + attrPoints, x + 12, y + TITLE_H + 18, COL_GOLD, 1);
		if (firstPick) {
			g.drawString("Choose your dragon's first attribute.", x + 140, y + TITLE_H + 18, COL_MUTED, 0);
		}
		int list = y + TITLE_H + 36;
		int confirmH = 46;
		int visible = 9;
		int max = Math.max(0, skillCount - visible);
		int start = Math.max(0, Math.min(listScroll, max));
		for (int i = 0; i < visible && start + i < skillCount; i++) {
			int idx = start + i;
			int yy = list + i * 22;
			boolean hover = hit(mx, my, x + 8, yy - 12, w - 16, 20);
			g.drawBoxAlpha(x + 8, yy - 12, w - 16, 20, confirmSpend == idx || hover ? COL_BTN_HI : COL_BTN, 180);
			if (confirmSpend == idx) {
				g.drawBoxBorder(x + 8, w - 16, yy - 12, 20, COL_GOLD);
			}
			String name = skillNames[idx] == null ? "Skill " + idx : skillNames[idx];
			g.drawString(name, x + 14, yy, 0xFFFFFF, 0);
			g.drawString("Lv " + attrLevels[idx], x + 150, yy, COL_GOLD, 0);
			g.drawString("+" + attrBonus[idx] + "%", x + 200, yy, 0x80C070, 0);
			int cost = nextCost[idx];
			if (cost > 0) {
				g.drawString(attrInvested[idx] + " invested, next " + cost, x + 250, yy, COL_MUTED, 0);
			} else {
				g.drawString("Max", x + 250, yy, COL_GOLD_DIM, 0);
			}
			// A row can be selected only when it has a next level and the available points cover
			// its cost.
			if (click && hover && cost > 0 && attrPoints >= cost) {
				confirmSpend = idx;
				mc.mouseButtonClick = 0;
				return;
			}
		}
		if (skillCount > visible) {
			if (click && my < list) {
				listScroll = Math.max(0, listScroll - 1);
				mc.mouseButtonClick = 0;
			} else if (click && my > y + h - confirmH - 20 && (confirmSpend < 0 || my < y + h - confirmH)) {
				listScroll = Math.min(Math.max(0, skillCount - visible), listScroll + 1);
				mc.mouseButtonClick = 0;
			}
		}
		int by = y + h - confirmH;
		// Also covers a stale index after skillCount shrank.
		if (confirmSpend < 0 || confirmSpend >= skillCount) {
			g.drawString("Click a skill, then confirm to spend a point.", x + 10, by + 16, COL_MUTED, 0);
			return;
		}
		String skill = skillNames[confirmSpend] == null ? "this skill" : skillNames[confirmSpend];
		int cost = nextCost[confirmSpend];
		g.drawString("Spend " + cost + " point" + (cost == 1 ? "" : "s") + " on " + skill + "?", x + 10, by + 12, 0xFFFFFF, 0);
		g.drawString("This cannot be undone.", x + 10, by + 26, COL_MUTED, 0);
		drawBtn(g, x + w - 168, by + 10, 72, 20, "Confirm", mx, my);
		drawBtn(g, x + w - 88, by + 10, 72, 20, "Cancel", mx, my);
		if (click && hit(mx, my, x + w - 168, by + 10, 72, 20)) {
			// Sends the skill id from skillIds, not the list index.
			mc.sendPetDragonSpend(skillIds[confirmSpend]);
			confirmSpend = -1;
			mc.mouseButtonClick = 0;
		}
		if (click && hit(mx, my, x + w - 88, by + 10, 72, 20)) {
			confirmSpend = -1;
			mc.mouseButtonClick = 0;
		}
	}

	/**
	 * Draws a 48x32 item icon using the item's masks. A missing definition or any exception while
	 * drawing is ignored.
	 */
	private void drawItem(GraphicsController g, int itemId, int x, int y) {
		try {
			ItemDef def = EntityHandler.getItemDef(itemId);
			if (def != null) {
				g.drawSpriteClipping(mc.spriteSelect(def), x, y, 48, 32, def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
			}
		} catch (Throwable ignored) {
		}
	}

	private void drawBtn(GraphicsController g, int x, int y, int w, int h, String text, int mx, int my) {
		boolean hover = hit(mx, my, x, y, w, h);
		g.drawBoxAlpha(x, y, w, h, hover ? COL_BTN_HI : COL_BTN, 220);
		g.drawBoxBorder(x, w, y, h, hover ? COL_GOLD : COL_GOLD_DIM);
		g.drawString(text, x + 8, y + 13, COL_GOLD, 0);
	}

	/**
	 * A half-open rectangle: the left and top edges count as inside, the right and bottom edges do
	 * not.
	 */
	private static boolean hit(int mx, int my, int x, int y, int w, int h) {
		return mx >= x && my >= y && mx < x + w && my < y + h;
	}

	/**
	 * Display label for a pet NPC: owner name + current form.
	 * Hatchlings read as "{Name}'s Dragon Hatchling"; later forms use
	 * "{Name}'s {Age} Dragon".
	 */
	public static String ownedNpcName(String ownerName, int evolvedAge) {
		String owner = ownerLabel(ownerName);
		if (evolvedAge <= 0) {
			return owner + "'s Dragon Hatchling";
		}
		return owner + "'s " + ageNameAt(evolvedAge) + " Dragon";
	}

	/**
	 * Capitalises only the first character, and only when no character is uppercase. "bob smith"
	 * becomes "Bob smith", while "BoB" and "b" stay as they are.
	 */
	private static String ownerLabel(String ownerName) {
		if (ownerName == null || ownerName.isEmpty()) {
			return "Someone";
		}
		// Capitalise an all-lowercase name; leave mixed case alone.
		boolean hasUpper = false;
		for (int i = 0; i < ownerName.length(); i++) {
			if (Character.isUpperCase(ownerName.charAt(i))) {
				hasUpper = true;
				break;
			}
		}
		if (hasUpper || ownerName.length() == 1) {
			return ownerName;
		}
		return Character.toUpperCase(ownerName.charAt(0)) + ownerName.substring(1);
	}

	/** Give call-out tokens readable age tags. */
	public void applyAgeLabels() {
		String age = ageNameAt(evolvedAge);
		// Only types with their own age art get their call-out items relabelled.
		if (!hasCustomAgeArt(typeId)) {
			return;
		}
		setCallCommand(tokenAt(0), "Hatchling");
		setCallCommand(tokenAt(1), "Baby");
		setCallCommand(tokenAt(2), "Young");
		setCallCommand(tokenAt(3), "Elder");
		setCallCommand(tokenAt(4), "King");
		ItemDef current = EntityHandler.getItemDef(tokenAt(evolvedAge));
		if (current != null) {
			current.name = age + " " + typeName(typeId);
			current.description = "A " + age.toLowerCase() + " " + typeName(typeId).toLowerCase() + ".";
		}
	}

	/**
	 * Match a morphed NPC back to its dragon age from its title.
	 * Unknown means Hatchling.
	 */
	public static int ageFromTitle(String title) {
		if (title == null) {
			return 0;
		}
		// lastIndexOf + 1 starts at the "s" after the apostrophe. "Kingsley's Baby Dragon" becomes
		// "s baby dragon" and yields 1. Without "'s ", -1 + 1 = 0 and the whole title is searched.
		String t = title.substring(title.lastIndexOf("'s ") + 1).toLowerCase();
		// The checks run in the order king, elder, young, baby, and the first match wins. The
		// match is a substring search over the title after the owner's "'s ", so the owner's name
		// is not searched.
		if (t.indexOf("king") >= 0) {
			return 4;
		}
		if (t.indexOf("elder") >= 0) {
			return 3;
		}
		if (t.indexOf("young") >= 0) {
			return 2;
		}
		if (t.indexOf("baby") >= 0) {
			return 1;
		}
		return 0;
	}

	/** Apply the age's camera sizes and body animation to a pet NPC. */
	public static void applyInstanceLook(ORSCharacter live, int age) {
		if (live == null || !isPetNpc(live.npcId)) {
			return;
		}
		// Maps npc ids 1140 to 1151, as accepted by isPetNpc, onto type ids 0 to 11.
		int typeId = live.npcId - 1140;
		live.camera1 = camera1At(age);
		live.camera2 = camera2At(age);
		if (!hasCustomAgeArt(typeId)) {
			return; // keep the NPC's own animation
		}
		String[] anims = animsForTypeId(typeId);
		String anim = anims[0];
		if (age >= 0 && age < anims.length) {
			anim = anims[age];
		} else if (age >= anims.length) {
			anim = anims[anims.length - 1];
		}
		int idx = EntityHandler.findNpcAnim(anim);
		if (idx >= 0) {
			live.layerAnimation[0] = idx + 1;
		}
	}

	/** True for the twelve contiguous pet dragon NPC ids. */
	public static boolean isPetNpc(int npcId) {
		return npcId >= 1140 && npcId <= 1151;
	}

	public void applyToNpc(ORSCharacter live) {
	}

	/**
	 * Clamps the age into the table's range instead of failing. camera2At does the same.
	 */
	private static int camera1At(int age) {
		if (age < 0) {
			return AGE_CAM1[0];
		}
		if (age >= AGE_CAM1.length) {
			return AGE_CAM1[AGE_CAM1.length - 1];
		}
		return AGE_CAM1[age];
	}

	private static int camera2At(int age) {
		if (age < 0) {
			return AGE_CAM2[0];
		}
		if (age >= AGE_CAM2.length) {
			return AGE_CAM2[AGE_CAM2.length - 1];
		}
		return AGE_CAM2[age];
	}

	/**
	 * False at King, because nextAgeName is null there. For example, a Baby (evolvedAge 1) can
	 * evolve once dragonLevel reaches 50.
	 */
	private boolean canEvolve() {
		return nextAgeName() != null && dragonLevel >= nextAgeMin();
	}

	private String nextAgeName() {
		int next = evolvedAge + 1;
		return next >= 0 && next < AGE_NAMES.length ? AGE_NAMES[next] : null;
	}

	private int nextAgeMin() {
		int next = evolvedAge + 1;
		// Integer.MAX_VALUE makes the level check fail when there is no next age.
		return next >= 0 && next < AGE_MIN.length ? AGE_MIN[next] : Integer.MAX_VALUE;
	}

	private static String ageNameAt(int age) {
		if (age < 0) {
			return AGE_NAMES[0];
		}
		if (age >= AGE_NAMES.length) {
			return AGE_NAMES[AGE_NAMES.length - 1];
		}
		return AGE_NAMES[age];
	}

	/**
	 * Clamps the age like the other At helpers, using this panel's typeId.
	 */
	private String animAt(int age) {
		String[] anims = animsForTypeId(typeId);
		if (age < 0) {
			return anims[0];
		}
		if (age >= anims.length) {
			return anims[anims.length - 1];
		}
		return anims[age];
	}

	/** Families with dedicated 5-age recolored art and call-out items. */
	private static boolean hasCustomAgeArt(int typeId) {
		// True only for type ids 0 to 11.
		return typeId == 11
			|| typeId == 0
			|| typeId == 1
			|| typeId == 2
			|| typeId == 3
			|| typeId == 4
			|| typeId == 5
			|| typeId == 6
			|| typeId == 7
			|| typeId == 8
			|| typeId == 9
			|| typeId == 10;
	}

	/** Family-specific recolored animation names; falls back to brown art. */
	private static String[] animsForTypeId(int typeId) {
		// Type 11 and any id outside 0 to 10 fall through to AGE_ANIM.
		if (typeId == 0) {
			return AGE_ANIM_FIRE;
		}
		if (typeId == 10) {
			return AGE_ANIM_MYSTIC;
		}
		if (typeId == 9) {
			return AGE_ANIM_FAIRY;
		}
		if (typeId == 8) {
			return AGE_ANIM_METAL;
		}
		if (typeId == 7) {
			return AGE_ANIM_SKY;
		}
		if (typeId == 6) {
			return AGE_ANIM_ROCK;
		}
		if (typeId == 5) {
			return AGE_ANIM_ONYX;
		}
		if (typeId == 4) {
			return AGE_ANIM_NATURE;
		}
		if (typeId == 3) {
			return AGE_ANIM_GOLD;
		}
		if (typeId == 2) {
			return AGE_ANIM_WATER;
		}
		if (typeId == 1) {
			return AGE_ANIM_ICE;
		}
		return AGE_ANIM;
	}

	private int[] tokensForType() {
		return tokensForTypeId(typeId);
	}

	/**
	 * Same branch order as animsForTypeId. Type 11 and any id outside 0 to 10 get AGE_TOKEN.
	 */
	private static int[] tokensForTypeId(int typeId) {
		if (typeId == 0) {
			return AGE_TOKEN_FIRE;
		}
		if (typeId == 10) {
			return AGE_TOKEN_MYSTIC;
		}
		if (typeId == 9) {
			return AGE_TOKEN_FAIRY;
		}
		if (typeId == 8) {
			return AGE_TOKEN_METAL;
		}
		if (typeId == 7) {
			return AGE_TOKEN_SKY;
		}
		if (typeId == 6) {
			return AGE_TOKEN_ROCK;
		}
		if (typeId == 5) {
			return AGE_TOKEN_ONYX;
		}
		if (typeId == 4) {
			return AGE_TOKEN_NATURE;
		}
		if (typeId == 3) {
			return AGE_TOKEN_GOLD;
		}
		if (typeId == 2) {
			return AGE_TOKEN_WATER;
		}
		if (typeId == 1) {
			return AGE_TOKEN_ICE;
		}
		return AGE_TOKEN;
	}

	/**
	 * Clamps the age to 0 to 4 for the given type.
	 */
	private static int tokenForTypeAge(int typeId, int age) {
		int[] tok = tokensForTypeId(typeId);
		if (age < 0) {
			return tok[0];
		}
		if (age >= tok.length) {
			return tok[tok.length - 1];
		}
		return tok[age];
	}

	/**
	 * Same clamping as tokenForTypeAge, but for this panel's typeId.
	 */
	private int tokenAt(int age) {
		int[] tok = tokensForType();
		if (age < 0) {
			return tok[0];
		}
		if (age >= tok.length) {
			return tok[tok.length - 1];
		}
		return tok[age];
	}

	/**
	 * Replaces the whole command array with three entries. An item id with no definition is
	 * skipped.
	 */
	private static void setCallCommand(int itemId, String age) {
		ItemDef def = EntityHandler.getItemDef(itemId);
		if (def != null) {
			def.command = new String[] { "Call Out " + age, "View stats", "View attributes" };
		}
	}

	/**
	 * Ids outside 0 to 11 read as plain "Dragon".
	 */
	private static String typeName(int id) {
		return id >= 0 && id < TYPE_NAMES.length ? TYPE_NAMES[id] : "Dragon";
	}

	/**
	 * Returns the first word of the type name, so "Lava Rock Dragon" gives "Lava". Out-of-range
	 * ids give "Egg".
	 */
	private static String shortName(int id) {
		if (id < 0 || id >= TYPE_NAMES.length) {
			return "Egg";
		}
		String n = TYPE_NAMES[id];
		int sp = n.indexOf(' ');
		return sp > 0 ? n.substring(0, sp) : n;
	}
}
