/*
 * Holds a rewards screen's data and turns mouse clicks into pending requests that the caller
 * collects later. open copies the difficulty, completions, token count, skill XP and loot into
 * fixed-size arrays, and resets scrolling and any pending requests. draw is then called each
 * frame: it paints the window and handles at most one click, either scrolling a panel or recording
 * a claim or take request. The caller then polls consumeClaimRequest and consumeTakeLootRequest,
 * and each request is cleared once it has been read.
 */
package org.lorrelia.client;

import com.zenvivel.interfaces.misc.DungeonDifficultyColors;

import org.lorrelia.client.entityhandling.EntityHandler;
import org.lorrelia.client.entityhandling.defs.ItemDef;

/**
 * End-of-run rewards window.
 *
 *   +-------------------------------------------+
 *   | Dungeon Rewards                           |
 *   | Normal      Completions: 3 -> 4           |
 *   | God Tokens: 1,000                         |
 *   |                                           |
 *   |  XP (scrollable)          | Loot grid     |
 *   |  skill : earned + bonus   | with scroll   |
 *   |                                           |
 *   |            [ Claim All ]                  |
 *   +-------------------------------------------+
 *
 * Left panel scrolls if the party gained XP in many skills. Right panel is a
 * loot grid that scrolls if there are more items than fit; clicking a cell
 * requests taking that item. The Claim All button requests claiming everything.
 */
public final class DungeonRewardsGui {

    /**
     * Window size in pixels; the panel layout in drawSafe is derived from these values, so
     * changing them resizes both panels and moves the button.
     */
    private static final int W = 440;
    private static final int H = 300;
    private static final int TITLE_H = 14;

    // Theme
    private static final int COL_PANEL  = 0x2A2620;
    private static final int COL_EDGE   = 0x8A7340;
    private static final int COL_TITLE  = 0x2C2416;
    private static final int COL_BODY   = 0x1E1C18;
    private static final int COL_GOLD   = 0xE0C060;
    private static final int COL_MUTED  = 0xA8A090;

    /** Stat names indexed by skill id. */
    private static final String[] STAT_NAMES = new String[] {
        "Attack", "Defense", "Strength", "Hits", "Ranged", "Prayer",
        "Magic",  "Cooking", "Woodcut",  "Fletching", "Fishing", "Firemaking",
        "Crafting", "Smithing", "Mining", "Herblaw", "Runecraft", "Thieving",
        "Slayer", "Agility"
    };

    /**
     * Gates draw. It is set by open and cleared by close, or when drawing throws.
     */
    public boolean visible;

    public String difficultyName = "Normal";
    public int completionsBefore;
    public int godTokens;

    /**
     * Number of valid entries in the three parallel skill arrays; open clamps it to 0..20, the
     * arrays' capacity.
     */
    public int skillCount;
    public int[] skillIds    = new int[20];
    public int[] earnedXp    = new int[20];
    public int[] bonusXp     = new int[20];

    /**
     * Number of valid entries in lootIds and lootAmts; open clamps it to 0..40.
     */
    public int lootCount;
    public int[] lootIds     = new int[40];
    public int[] lootAmts    = new int[40];

    /**
     * One-shot requests written by drawSafe and cleared by the consume methods; a requestTakeLoot
     * of -1 means no request.
     */
    private boolean requestClaim;
    private int     requestTakeLoot = -1;
    /**
     * Scroll offsets in rows: xpScroll counts skill rows, lootScroll counts whole grid rows.
     */
    private int     xpScroll;
    private int     lootScroll;

    /**
     * The source arrays must hold at least the clamped counts, or the copy loops throw. Entries
     * past the new counts keep stale values but are never read.
     */
    public void open(String difficultyName, int completionsBefore, int godTokens,
                      int skillCount, int[] skillIds, int[] earnedXp, int[] bonusXp,
                      int lootCount, int[] lootIds, int[] lootAmts) {
        this.visible = true;
        this.requestClaim = false;
        this.requestTakeLoot = -1;
        this.xpScroll = 0;
        this.lootScroll = 0;
        this.difficultyName = ascii(difficultyName == null ? "Normal" : difficultyName);
        this.completionsBefore = completionsBefore;
        this.godTokens = godTokens;
        // A skillCount of 25 becomes 20, and -3 becomes 0.
        this.skillCount = Math.min(20, Math.max(0, skillCount));
        for (int i = 0; i < this.skillCount; i++) {
            this.skillIds[i] = skillIds[i];
            this.earnedXp[i] = earnedXp[i];
            this.bonusXp[i]  = bonusXp[i];
        }
        this.lootCount = Math.min(40, Math.max(0, lootCount));
        for (int i = 0; i < this.lootCount; i++) {
            this.lootIds[i]  = lootIds[i];
            this.lootAmts[i] = lootAmts[i];
        }
    }

    /**
     * Scroll offsets are left as they are here; the next open resets them.
     */
    public void close() {
        visible = false;
        requestClaim = false;
        requestTakeLoot = -1;
    }

    /**
     * Returns true at most once per recorded click.
     */
    public boolean consumeClaimRequest() {
        if (!requestClaim) return false;
        requestClaim = false;
        return true;
    }

    /** Returns the loot-grid slot index the player asked to take, or -1. */
    public int consumeTakeLootRequest() {
        int idx = requestTakeLoot;
        requestTakeLoot = -1;
        return idx;
    }

    /**
     * Returns true when a click was used this frame. Any exception while drawing hides the window
     * instead of propagating.
     */
    public boolean draw(GameImage gfx, int mouseX, int mouseY, int clickType) {
        if (!visible) return false;
        try {
            return drawSafe(gfx, mouseX, mouseY, clickType);
        } catch (Throwable t) {
            visible = false;
            return false;
        }
    }

    private static final int CELL_W = 50;
    private static final int CELL_H = 42;

    /**
     * The window is placed at a fixed origin of (36, 30), and only a clickType of 1 counts as a
     * click.
     */
    private boolean drawSafe(GameImage gfx, int mouseX, int mouseY, int clickType) {
        int px = 36;
        int py = 30;
        boolean clicked = (clickType == 1);

        // Frame
        gfx.drawBox(px, py, W, TITLE_H, COL_TITLE);
        gfx.drawBoxAlpha(px, py + TITLE_H, W, H - TITLE_H, COL_BODY, 230);
        gfx.drawBoxEdge(px, py, W, H, COL_EDGE);

        gfx.drawString("Dungeon Rewards", px + 6, py + 11, 1, COL_GOLD);

        int line = py + TITLE_H + 14;
        gfx.drawString(difficultyName, px + 8, line, 1, DungeonDifficultyColors.colorForLabel(difficultyName));
        gfx.drawString("Completions: " + completionsBefore + " -> " + (completionsBefore + 1),
            px + 100, line, 0, COL_MUTED);
        gfx.drawString("God Tokens: " + formatNum(godTokens),
            px + 8, line + 14, 1, COL_GOLD);

        // ---- XP panel (left) ----
        int xpX = px + 8;
        int xpY = py + TITLE_H + 40;
        int xpW = 230;
        // With H=300 this gives 300-14-40-60 = 186 pixels; the loot panel reuses this height.
        int xpH = H - TITLE_H - 40 - 60;
        gfx.drawBoxAlpha(xpX, xpY, xpW, xpH, COL_PANEL, 190);
        gfx.drawBoxEdge (xpX, xpY, xpW, xpH, COL_EDGE);
        gfx.drawString("Experience", xpX + 6, xpY + 12, 1, COL_GOLD);
        gfx.drawString("Skill", xpX + 6, xpY + 26, 0, COL_MUTED);
        gfx.drawString("Earned", xpX + 80, xpY + 26, 0, COL_MUTED);
        gfx.drawString("Bonus",  xpX + 135, xpY + 26, 0, COL_MUTED);
        gfx.drawString("Total",  xpX + 180, xpY + 26, 0, COL_MUTED);

        int skillRowH = 13;
        // 34 pixels are reserved for the headers, so (186-34)/13 = 11 rows fit. The scroll value
        // is clamped again here in case skillCount shrank since the last frame.
        int visibleSkillRows = Math.max(1, (xpH - 34) / skillRowH);
        if (xpScroll > Math.max(0, skillCount - visibleSkillRows))
            xpScroll = Math.max(0, skillCount - visibleSkillRows);
        int skY = xpY + 38;
        if (skillCount == 0) {
            gfx.drawString("No skill XP this run.", xpX + 6, xpY + 42, 0, 0xFFFFFF);
        } else {
            for (int i = 0; i < visibleSkillRows; i++) {
                int idx = xpScroll + i;
                if (idx >= skillCount) break;
                // Ids outside the name table are shown as "Skill" followed by the raw id, rather
                // than throwing.
                String name = (skillIds[idx] >= 0 && skillIds[idx] < STAT_NAMES.length)
                    ? STAT_NAMES[skillIds[idx]] : "Skill " + skillIds[idx];
                int row = skY + i * skillRowH;
                // Plain int addition; if the sum is negative, formatNum shows it as 0.
                int total = earnedXp[idx] + bonusXp[idx];
                gfx.drawString(name, xpX + 6, row, 0, 0xFFFFFF);
                gfx.drawString(formatNum(earnedXp[idx]), xpX + 80, row, 0, 0xC0C0C0);
                gfx.drawString("+" + formatNum(bonusXp[idx]), xpX + 135, row, 0, 0x80FF80);
                gfx.drawString(formatNum(total), xpX + 180, row, 0, COL_GOLD);
            }
        }
        // A click anywhere in the XP panel is used up even when no scroll is possible, so the loot
        // and button checks below do not run for it.
        if (clicked && mouseX >= xpX && mouseX < xpX + xpW &&
            mouseY >= xpY && mouseY < xpY + xpH) {
            // Top half scrolls up, bottom half scrolls down.
            if (mouseY < xpY + xpH / 2) { if (xpScroll > 0) xpScroll--; }
            else { if (xpScroll < Math.max(0, skillCount - visibleSkillRows)) xpScroll++; }
            return true;
        }

        // ---- Loot panel (right hugging right edge) ----
        int lootX = xpX + xpW + 8;
        int lootY = xpY;
        // 440-230-24 = 186 wide. That gives (186-10)/50 = 3 columns and (186-22)/42 = 3 rows, so 9
        // cells are visible.
        int lootW = W - xpW - 24;
        int lootH = xpH;
        gfx.drawBoxAlpha(lootX, lootY, lootW, lootH, COL_PANEL, 190);
        gfx.drawBoxEdge (lootX, lootY, lootW, lootH, COL_EDGE);
        gfx.drawString("Loot (click take)", lootX + 6, lootY + 12, 1, COL_GOLD);

        int gridX = lootX + 6;
        int gridY = lootY + 18;
        int gridCols = Math.max(1, (lootW - 10) / CELL_W);
        int gridRows = Math.max(1, (lootH - 22) / CELL_H);
        int visibleLootSlots = gridCols * gridRows;
        // This is the number of rows needed (rounded up) minus the visible rows. For example, 20
        // items need 7 rows, and 7-3 = 4 scroll steps.
        int maxLootScrollRows = Math.max(0, (lootCount + gridCols - 1) / gridCols - gridRows);
        if (lootScroll > maxLootScrollRows) lootScroll = maxLootScrollRows;

        if (lootCount == 0) {
            gfx.drawString("No loot.", lootX + 6, lootY + 40, 0, 0xFFFFFF);
        } else {
            int firstSlot = lootScroll * gridCols;
            for (int slot = 0; slot < visibleLootSlots; slot++) {
                int idx = firstSlot + slot;
                if (idx >= lootCount) break;
                int col = slot % gridCols;
                int row = slot / gridCols;
                int cx = gridX + col * CELL_W;
                int cy = gridY + row * CELL_H;
                // The last 2 pixels of each cell are a gutter that does not count as hover.
                boolean hover = mouseX >= cx && mouseX < cx + CELL_W - 2 &&
                    mouseY >= cy && mouseY < cy + CELL_H - 2;
                if (hover) gfx.drawBoxAlpha(cx, cy, CELL_W - 2, CELL_H - 2, 0x3A3428, 200);
                int iconX = cx + 1;
                int iconY = cy + 1;
                drawLootSprite(gfx, iconX, iconY, lootIds[idx]);
                String amt = formatNum(lootAmts[idx]);
                gfx.drawString(amt, cx + 2, cy + CELL_H - 4, 0,
                    hover ? 0xFFFF00 : COL_GOLD);
                // Returning here stops the loop, so later cells are not drawn on the frame in
                // which an item is taken.
                if (clicked && hover) {
                    requestTakeLoot = idx;
                    return true;
                }
            }
        }
        // A click in the loot area when nothing can scroll falls through to the button check; the
        // 18-pixel title strip never scrolls.
        if (clicked && mouseX >= lootX && mouseX < lootX + lootW &&
            mouseY >= lootY + 18 && mouseY < lootY + lootH) {
            // Top half scrolls up, bottom half scrolls down.
            if (maxLootScrollRows > 0) {
                if (mouseY < lootY + lootH / 2) { if (lootScroll > 0) lootScroll--; }
                else { if (lootScroll < maxLootScrollRows) lootScroll++; }
                return true;
            }
        }

        // ---- Claim button ----
        int btnW = 100, btnH = 18;
        // The button is centred: 36+220-50 = 206, and 30+300-18-8 = 304.
        int btnX = px + W / 2 - btnW / 2;
        int btnY = py + H - btnH - 8;
        boolean hover = mouseX >= btnX && mouseX < btnX + btnW &&
                        mouseY >= btnY && mouseY < btnY + btnH;
        gfx.drawBoxAlpha(btnX, btnY, btnW, btnH, hover ? 0x406040 : 0x304030, 220);
        gfx.drawBoxEdge (btnX, btnY, btnW, btnH, hover ? 0xFFFF00 : 0x60A060);
        gfx.drawText("Claim All", btnX + btnW / 2, btnY + 13, 1, 0xFFFFFF);
        if (clicked && hover) {
            requestClaim = true;
            return true;
        }
        return false;
    }

    /**
     * Draws a grey placeholder box when there is no item definition or when any lookup or draw
     * call throws.
     */
    private static void drawLootSprite(GameImage gfx, int x, int y, int itemId) {
        try {
            ItemDef def = EntityHandler.getItemDef(itemId);
            if (def == null) {
                gfx.drawBox(x, y, 32, 24, 0x404040);
                return;
            }
            // Item sprite ids are offset by 3998; drawn at 48x32.
            gfx.spriteClip(x, y, 48, 32, def.getSprite() + 3998, def.getPictureMask(), 0, 0, false);
        } catch (Throwable t) {
            gfx.drawBox(x, y, 32, 24, 0x404040);
        }
    }

    /**
     * Replaces control and non-ASCII characters with spaces, then trims, so "Hard\n" becomes
     * "Hard"; null gives "".
     */
    private static String ascii(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 32 || c >= 127) c = ' ';
            sb.append(c);
        }
        return sb.toString().trim();
    }

    /**
     * Negative values show as 0. A comma goes before each digit that starts a group of three
     * counted from the right: with 1234567, len is 7, so commas fall before indices 1 and 4,
     * giving "1,234,567".
     */
    private static String formatNum(int n) {
        if (n < 0) n = 0;
        if (n < 1000) return String.valueOf(n);
        String s = String.valueOf(n);
        StringBuilder sb = new StringBuilder();
        int len = s.length();
        for (int i = 0; i < len; i++) {
            if (i > 0 && (len - i) % 3 == 0) sb.append(',');
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }
}
