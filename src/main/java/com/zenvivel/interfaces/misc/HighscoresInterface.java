package com.zenvivel.interfaces.misc;

import com.zenvivel.interfaces.FloatingFrame;

import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

/**
 * Highscores window: search box, Highscore / Clan Rankings tabs,
 * skill-tile row (filter), top-50 listing, clickable names that
 * request the player's profile.
 *
 * UI actions set a dirty flag (consumeDirtyRequest) so the caller can send
 * a fresh request; replies are stored via applyPacket.
 *
 * Skill tiles use SkillIcons sprites when available and fall back to
 * coloured boxes with abbreviations otherwise.
 *
 * Click-to-profile: clicking on a name row stores a pending username
 * (consumeProfileOpen).
 */
public final class HighscoresInterface {

	private static final int DEF_W   = 470;
	private static final int DEF_H   = 288;
	private static final int MAX_ROWS = 50;           // top-N highscores

	private final mudclient mc;

	/** Visible flag / tab / filter. */
	private boolean visible;
	public int tab;            // 0=Highscore, 1=Clan Rankings
	public int filter;

	// Frame size owned by the shared FloatingFrame (drives drag + resize).
	private int W = DEF_W, H = DEF_H;
	private final FloatingFrame frame =
			new FloatingFrame(DEF_W, DEF_H);

	/** Selected skill to filter the listing. 0..21 = skill, 255 = overall. */
	public static final int SKILL_OVERALL = 255;
	public int skillIndex = SKILL_OVERALL;

	/** Current search term (free-form). */
	public String search = "";
	private boolean searchFocus;

	/** Last data packet from server. */
	private boolean loading = true;
	private int rowCount;
	private final int[]    ranks     = new int[MAX_ROWS];
	private final String[] names     = new String[MAX_ROWS];
	private final int[]    levels    = new int[MAX_ROWS];
	private final long[]   xp        = new long[MAX_ROWS];
	public int  yourRank;
	private int scroll;

	/**
	 * Pending "open profile for X" request. Populated when the user
	 * clicks on a name row; read and cleared via consumeProfileOpen.
	 */
	private String pendingProfileOpen;

	/**
	 * Pending "please send a fresh highscore request" flag. Set by
	 * UI actions (tab / filter / search / open) so the caller
	 * can send a request.
	 */
	private boolean dirtyRequest;

	public HighscoresInterface(mudclient mc) {
		this.mc = mc;
	}

	public boolean isVisible()          { return visible; }
	public boolean isSearchFocused()    { return visible && searchFocus; }

	/**
	 * Opening resets tab, filter, search and scroll and flags a request, so every open fetches
	 * fresh data for Overall.
	 */
	public void open() {
		frame.resetPlace();
		visible    = true;
		tab        = 0;
		filter     = 0;
		skillIndex = SKILL_OVERALL;
		search     = "";
		searchFocus= false;
		scroll     = 0;
		loading    = true;
		dirtyRequest = true;
		rowCount   = 0;
		// Ensure skill icons are loaded.
		com.zenvivel.interfaces.misc.SkillIcons.ensureLoaded();
	}
	/**
	 * The pending request flag is cleared so nothing is sent for a closed window.
	 */
	public void close()                 { visible = false; searchFocus = false; dirtyRequest = false; }

	/** Returns and clears the pending request flag. */
	public boolean consumeDirtyRequest() {
		boolean v = dirtyRequest; dirtyRequest = false; return v;
	}

	/**
	 * Stores the rows of a server reply and clears the loading flag.
	 * Ignored while the window is closed.
	 */
	public void applyPacket(int skillId, int tabId, int yourRank,
			int rowCount, int[] ranks, String[] names, int[] levels,
			long[] xp) {
		// Replies that arrive after close are dropped, and open() sets loading again anyway.
		if (!visible) return;
		// The reply's skill and tab overwrite the current selection, so the view follows whatever
		// the reply was for.
		this.skillIndex = skillId;
		this.tab        = tabId;
		this.yourRank   = yourRank;
		// Rows beyond MAX_ROWS are ignored. The given arrays must each hold at least min(rowCount,
		// 50) entries.
		this.rowCount   = Math.min(rowCount, MAX_ROWS);
		for (int i = 0; i < this.rowCount; i++) {
			this.ranks [i] = ranks[i];
			this.names [i] = names[i];
			this.levels[i] = levels[i];
			this.xp    [i] = xp[i];
		}
		this.loading = false;
		this.scroll  = 0;
	}

	/** Returns and clears the pending profile name. */
	public String consumeProfileOpen() {
		String v = pendingProfileOpen;
		pendingProfileOpen = null;
		return v;
	}

	// ------------------------------------------------------------------
	//  Input
	// ------------------------------------------------------------------

	/** Basic keyboard input while the search box is focused. */
	public void keyDown(int keyCode) {
		if (!visible || !searchFocus) return;
		if (keyCode == 27) { // Escape
			searchFocus = false;
			return;
		}
		if (keyCode == 10 || keyCode == 13) { // Enter submits
			loading = true;
			dirtyRequest = true;
			return;
		}
		if (keyCode == 8) { // Backspace
			if (search.length() > 0) search = search.substring(0, search.length() - 1);
			return;
		}
		// Only codes 32..122 reach the cast. Of those, only letters, digits, space, '_' and '-'
		// are kept, up to 12 characters.
		if (keyCode >= 32 && keyCode <= 122) {
			char c = (char) keyCode;
			if (search.length() < 12
					&& (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-')) {
				search += c;
			}
		}
	}

	public void onMouseWheel(int rotation) {
		if (!visible) return;
		// Each wheel notch moves 3 rows. Only the lower bound is known here; the upper bound
		// depends on window height and is applied during render.
		scroll += rotation > 0 ? 3 : -3;
		if (scroll < 0) scroll = 0;
	}

	// ------------------------------------------------------------------
	//  Render
	// ------------------------------------------------------------------

	public boolean onRender(GraphicsController g) {
		if (!visible) return false;

		// Drag + resize via the shared frame.
		frame.tick(mc, 12, 90);
		this.W = frame.w;
		this.H = frame.h;
		int x  = frame.x;
		int y  = frame.y;

		final boolean clicked = mc.mouseButtonClick == 1;
		final int mx = mc.mouseX;
		final int my = mc.mouseY;

		// Chrome + title.
		g.drawBox           (x, y,         W, 12, 0x000000C0);
		g.drawBoxAlpha      (x, y + 12, W, H - 12, 0x2A3A2A, 190);
		g.drawBoxBorder   (x, W,      y, H,       0xFFFFFF);
		g.drawString        ("Highscores - TOP " + MAX_ROWS + " - " + skillTitle(),
			x + 4, y + 10, 0xFFFFFF, 1);

		// Close link.
		String closeLbl = "Click to close";
		int closeCol = hit(mx, my, x + W - 90, y, 88, 12) ? 0xFF4040 : 0xFFFFFF;
		g.drawString(closeLbl, x + W - 4 - g.stringWidth(1, closeLbl), y + 10,
			closeCol, 1);
		// Close is tested before the other controls. Each handled click returns at once, so the
		// rest of the window is not drawn that frame.
		if (clicked && hit(mx, my, x + W - 90, y, 88, 12)) {
			close();
			mc.mouseButtonClick = 0;
			return true;
		}

		// ----- Search box ------------------------------------------------
		int sbX = x + W - 8 - 110;
		int sbY = y + 16;
		g.drawBoxAlpha      (sbX, sbY, 110, 14, 0x101010, 200);
		g.drawBoxBorder   (sbX, 110, sbY, 14, searchFocus ? 0xFFFF00 : 0x808080);
		String searchDisplay = search.length() == 0 && !searchFocus
			? "Search player" : search;
		int searchCol = (search.length() == 0 && !searchFocus) ? 0x808080 : 0xFFFFFF;
		g.drawString(searchDisplay, sbX + 3, sbY + 11, searchCol, 0);
		if (clicked && hit(mx, my, sbX, sbY, 110, 14)) {
			searchFocus = true;
			mc.mouseButtonClick = 0;
			return true;
		}
		// A click elsewhere drops focus but is not consumed here, so the control under it still
		// gets it.
		if (clicked && !hit(mx, my, sbX, sbY, 110, 14)) {
			searchFocus = false;
		}

		// ----- Tab row ---------------------------------------------------
		int tabY = y + 34;
		int tab0X = x + 8;
		int tab0W = 150;
		drawTabBtn(g, tab0X, tabY, tab0W, 18, "Highscore - TOP " + MAX_ROWS, tab == 0, mx, my);
		int tab1X = x + 8 + tab0W + 6;
		int tab1W = 160;
		drawTabBtn(g, tab1X, tabY, tab1W, 18, "Clan Rankings - TOP 12", tab == 1, mx, my);
		if (clicked && hit(mx, my, tab0X, tabY, tab0W, 18)) {
			// Clicking the tab already selected consumes the click without asking for new data.
			if (tab != 0) { tab = 0; loading = true; dirtyRequest = true; }
			mc.mouseButtonClick = 0;
			return true;
		}
		if (clicked && hit(mx, my, tab1X, tabY, tab1W, 18)) {
			if (tab != 1) { tab = 1; loading = true; dirtyRequest = true; }
			mc.mouseButtonClick = 0;
			return true;
		}

		// ----- Skill tile row --------------------------------------------
		int tileY = tabY + 22;
		int tileX = x + 10;
		int tileStep = 20;
		// Overall tile
		drawIconSlot(g, tileX, tileY, -1, skillIndex == SKILL_OVERALL, mx, my);
		if (clicked && hit(mx, my, tileX - 1, tileY - 1, 18, 18)) {
			skillIndex = SKILL_OVERALL;
			loading = true;
			dirtyRequest = true;
			mc.mouseButtonClick = 0;
			return true;
		}
		// Per-skill tiles
		for (int i = 0; i < SKILL_COUNT; i++) {
			// The overall tile takes slot 0 and skill i takes slot i+1. The last hit box ends at
			// x+10+22*20+17 = x+467, inside the default width of 470.
			int tx = tileX + (i + 1) * tileStep;
			boolean on = (skillIndex == i);
			drawIconSlot(g, tx, tileY, i, on, mx, my);
			if (clicked && hit(mx, my, tx - 1, tileY - 1, 18, 18)) {
				skillIndex = i;
				loading = true;
				dirtyRequest = true;
				mc.mouseButtonClick = 0;
				return true;
			}
		}

		// ----- Column headers --------------------------------------------
		int colHdrY = tileY + 22;
		g.drawBoxAlpha      (x + 8, colHdrY, W - 16, 14, 0x101820, 220);
		String c1 = "Player";
		String c2 = skillIndex == SKILL_OVERALL ? "Skill Total" : "Level";
		String c3 = skillIndex == SKILL_OVERALL ? "Total Experience" : "Experience";
		g.drawString(c1, x + 12,        colHdrY + 11, 0xFFFFFF, 1);
		g.drawString(c2, x + 200,       colHdrY + 11, 0xFFFFFF, 1);
		g.drawString(c3, x + 300,       colHdrY + 11, 0xFFFFFF, 1);

		// ----- Rows ------------------------------------------------------
		int rowY = colHdrY + 16;
		int rowH = 13;
		// At the default height, rows start 94 px below the top, giving (288-94-22)/13 = 13
		// visible rows and a maxScroll of 50-13 = 37.
		int visibleRows = (H - (rowY - y) - 22) / rowH;
		if (visibleRows < 1) visibleRows = 1;
		int maxScroll = rowCount - visibleRows;
		if (maxScroll < 0) maxScroll = 0;
		if (scroll < 0) scroll = 0;
		// The scroll is clamped here because wheel and drag input do not know maxScroll.
		if (scroll > maxScroll) scroll = maxScroll;

		g.drawBoxAlpha      (x + 8, rowY, W - 16, H - (rowY - y) - 22,
			0x182818, 150);

		// The clan tab never lists rows, whatever data has been stored.
		if (tab == 1) {
			drawCentered(g, "Clan rankings coming soon",
				x + W / 2, rowY + (H - (rowY - y) - 22) / 2, 0xC0C0C0, 1);
		} else if (loading) {
			drawCentered(g, "Loading highscores...",
				x + W / 2, rowY + (H - (rowY - y) - 22) / 2, 0xFFFF00, 1);
		} else if (rowCount == 0) {
			drawCentered(g, "No players found",
				x + W / 2, rowY + (H - (rowY - y) - 22) / 2, 0xC0C0C0, 1);
		} else {
			for (int i = 0; i < visibleRows; i++) {
				int idx = scroll + i;
				if (idx >= rowCount) break;
				int ry = rowY + 11 + i * rowH;
				// Name column (clickable).
				int nameX = x + 12;
				int nameW = 180;
				boolean nameHover = hit(mx, my, nameX, ry - 11, nameW, rowH);
				int nameCol = nameHover ? 0xFFFF00 : 0xFFFFFF;
				String rank = ranks[idx] + ". " + names[idx];
				g.drawString(rank,      nameX, ry, nameCol, 1);
				g.drawString(formatNum(levels[idx]), x + 200, ry, 0xFFFFFF, 1);
				g.drawString(formatNum(xp[idx]),      x + 300, ry, 0xFFFFFF, 1);

				// Rows with a null or empty name are not clickable. A click on a name only records
				// it for consumeProfileOpen.
				if (clicked && nameHover && names[idx] != null && names[idx].length() > 0) {
					pendingProfileOpen = names[idx];
					mc.mouseButtonClick = 0;
					return true;
				}
			}
			// Scrollbar (only when more rows than fit).
			if (maxScroll > 0) {
				int trackX = x + W - 14;
				int trackY = rowY + 2;
				int trackH = (H - (rowY - y) - 22) - 4;
				g.drawBoxAlpha  (trackX, trackY, 4, trackH, 0x404040, 200);
				// For example, a 168 px track with 13 of 50 rows visible gives a 43 px thumb. The
				// 12 px minimum keeps the thumb grabbable on long lists.
				int thumbH = Math.max(12, trackH * visibleRows / rowCount);
				int travel = trackH - thumbH;
				int thumbY = trackY + travel * scroll / maxScroll;
				g.drawBox (trackX, thumbY, 4, thumbH, 0x6060C0);
				if (mc.currentMouseButtonDown == 1
						&& hit(mx, my, trackX - 2, trackY - 2, 10, trackH + 4)) {
					int rel = my - trackY;
					// This uses the held button rather than the click, so dragging along the track
					// keeps updating scroll. The track position maps linearly onto 0..maxScroll.
					scroll = rel * maxScroll / Math.max(1, trackH);
					if (scroll < 0) scroll = 0;
					if (scroll > maxScroll) scroll = maxScroll;
				}
			}
		}

		// ----- Bottom info row ------------------------------------------
		int infoY = y + H - 6;
		String mine = yourRank > 0
			? "Your rank: " + yourRank
			: "Your rank: unranked";
		g.drawString(mine, x + 10, infoY, 0xC0C0C0, 0);
		String hint = "Click name for profile";
		g.drawString(hint, x + W - 4 - g.stringWidth(0, hint), infoY, 0x808080, 0);

		// Any click left over inside the window is swallowed so widgets underneath do not fire.
		if (clicked && hit(mx, my, x, y, W, H)) {
			mc.mouseButtonClick = 0;
		}

		// Resize grip, drawn last so it stays on top.
		frame.drawResizeGrip(g);
		return true;
	}

	private void drawTabBtn(GraphicsController g, int x, int y, int w, int h,
			String label, boolean on, int mx, int my) {
		boolean hover = hit(mx, my, x, y, w, h);
		g.drawBoxAlpha      (x, y, w, h,
			on ? 0x204080 : hover ? 0x404040 : 0x303030, 210);
		g.drawBoxBorder   (x, w, y, h,
			on || hover ? 0x80A0FF : 0x707070);
		drawCentered(g, label, x + w / 2, y + h / 2 + 4, 0xFFFFFF, 1);
	}

	private void drawIconSlot(GraphicsController g, int x, int y, int skillId,
			boolean on, int mx, int my) {
		boolean hover = hit(mx, my, x - 1, y - 1, 18, 18);
		// Prefer the skill sprite when it's available.
		// Skill ids 0..21; the overall tile (skillId -1) uses icon 22.
		int spriteId = skillId < 0 ? 22 : skillId;
		if (com.zenvivel.interfaces.misc.SkillIcons.has(spriteId)) {
			// Active/hover ring.
			if (on || hover) {
				g.drawBoxBorder(x - 1, 18, y - 1, 18,
					on ? 0xFFFF00 : 0xAAAAAA);
			}
			com.zenvivel.interfaces.misc.SkillIcons.drawCentered(g, spriteId,
				x + 8, y + 8);
			return;
		}
		// Fallback: vector tile.
		int iconCol = 0x404040;
		// The overall tile and out-of-range ids keep the grey fallback colour.
		if (skillId >= 0 && skillId < SKILL_COLOR.length) {
			iconCol = SKILL_COLOR[skillId];
		}
		g.drawBoxAlpha      (x - 1, y - 1, 18, 18, iconCol, 210);
		if (on || hover) {
			g.drawBoxBorder (x - 1, 18, y - 1, 18,
				on ? 0xFFFF00 : 0xAAAAAA);
		}
		String abbr = (skillId < 0) ? "OVR"
			: (skillId < SKILL_ABBR.length ? SKILL_ABBR[skillId] : "OVR");
		drawCentered(g, abbr, x + 8, y + 12, 0xFFFFFF, 0);
	}

	private String skillTitle() {
		if (tab == 1) return "Clans";
		if (skillIndex == SKILL_OVERALL) return "Overall";
		// An index outside the name table falls back to "Overall" in the title.
		if (skillIndex >= 0 && skillIndex < SKILL_NAMES.length) {
			return SKILL_NAMES[skillIndex];
		}
		return "Overall";
	}

	private static void drawCentered(GraphicsController g, String str, int x,
			int y, int col, int font) {
		g.drawString(str, x - g.stringWidth(font, str) / 2, y, col, font);
	}

	private static boolean hit(int mx, int my, int rx, int ry, int rw, int rh) {
		return mx >= rx && my >= ry && mx < rx + rw && my < ry + rh;
	}

	private static String formatNum(long v) {
		// Add thousand separators for readability.
		String neg = v < 0 ? "-" : "";
		String n = String.valueOf(Math.abs(v));
		StringBuilder sb = new StringBuilder();
		int len = n.length();
		for (int i = 0; i < len; i++) {
			// A comma goes before each digit whose remaining count is a multiple of 3, so 1234567
			// becomes "1,234,567".
			if (i > 0 && (len - i) % 3 == 0) sb.append(',');
			sb.append(n.charAt(i));
		}
		return neg + sb.toString();
	}

	// ------------------------------------------------------------------
	//  Constants
	// ------------------------------------------------------------------

	private static final int SKILL_COUNT = 22;

	private static final String[] SKILL_NAMES = {
		"Attack", "Defense", "Strength", "Hits", "Ranged", "Prayer",
		"Magic", "Cooking", "Woodcut", "Fletching", "Fishing", "Firemaking",
		"Crafting", "Smithing", "Mining", "Herblaw", "Agility", "Thieving",
		"Runecraft", "Harvesting", "Summoning", "Construction"
	};
	private static final String[] SKILL_ABBR = {
		"ATT", "DEF", "STR", "HIT", "RNG", "PRY",
		"MAG", "COK", "WC", "FLE", "FSH", "FM",
		"CRA", "SMI", "MIN", "HRB", "AGI", "THI",
		"RC", "HRV", "SUM", "CON"
	};
	private static final int[] SKILL_COLOR = {
		0xC04040, 0x8080C0, 0xC04040, 0xC02020, 0x80A040, 0x4080FF,
		0xC040FF, 0xA0703C, 0x2E8B57, 0x2E8B57, 0x4080C0, 0xC08040,
		0xA0703C, 0x909090, 0x808080, 0x40A040, 0xD0B040, 0x603060,
		0x40C0C0, 0x60A030, 0xC08040, 0xC0A060
	};
}
