/*
 * Shows a movable window summarising a finished dungeon run: a header coloured by difficulty, a
 * scrollable list of XP per skill with its bonus, a scrollable and clickable loot list, and Claim
 * All and Close buttons. The caller fills the window through open, then calls onRender each frame
 * and onMouseWheel on wheel events. Clicks do not act directly. Instead they set a claim flag or a
 * loot index, which the caller polls with consumeClaimRequest and consumeTakeLootRequest; each of
 * these clears what it returns. The scroll offsets are shared by rendering, the wheel handler and
 * the scrollbars, and each is clamped to its list's range.
 */
package com.zenvivel.interfaces.misc;

import com.zenvivel.client.entityhandling.EntityHandler;
import com.zenvivel.client.entityhandling.defs.ItemDef;
import com.zenvivel.interfaces.FloatingFrame;

import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

/**
 * Post-dungeon summary: per-skill XP totals and retrievable loot.
 */
public final class DungeonRewardsGui {

    private static final int DEF_W = 440;
    private static final int DEF_H = 300;

    /**
     * Indexed by skill id; an id outside 0..20 is shown as "Skill n" instead of being looked up
     * here.
     */
    private static final String[] STAT_NAMES = {
        "Attack", "Defense", "Strength", "Hits", "Ranged", "Prayer", "Magic",
        "Cooking", "Woodcut", "Fletching", "Fishing", "Firemaking", "Crafting",
        "Smithing", "Mining", "Herblaw", "Agility", "Thieving", "Runecraft",
        "Harvesting", "Summoning"
    };

    private static final int TITLE_H = 14;
    /**
     * Current window size, refreshed from the frame on every render; onMouseWheel uses W from the
     * last render to locate the loot panel.
     */
    private int W = DEF_W;
    private int H = DEF_H;

    private final FloatingFrame frame = new FloatingFrame(DEF_W, DEF_H);
    private final mudclient mc;

    public boolean visible;
    public String difficultyName = "Normal";
    public int completionsBefore;
    public int godTokens;

    public int skillCount;
    /**
     * Parallel arrays: entry i of skillIds, earnedXp and bonusXp describe the same row, and only
     * entries with i < skillCount are meaningful.
     */
    public int[] skillIds = new int[21];
    public int[] earnedXp = new int[21];
    public int[] bonusXp = new int[21];

    public int lootCount;
    /**
     * Parallel arrays, meaningful for i < lootCount; an index into them is what a loot click
     * reports.
     */
    public int[] lootIds = new int[40];
    public int[] lootAmts = new int[40];

    /**
     * Pending user choices, set by onRender and cleared by the consume methods or close; -1 means
     * no loot row was clicked.
     */
    private boolean requestClaim;
    private int requestTakeLoot = -1;
    /**
     * First visible row of each list, kept within 0..max(0, count - visibleRows).
     */
    private int xpScroll;
    private int lootScroll;

    private static final int COL_TITLE = 0x2C2416;
    private static final int COL_PANEL = 0x2A2620;
    private static final int COL_BODY = 0x1E1C18;
    private static final int COL_EDGE = 0x8A7340;
    private static final int COL_GOLD = 0xE0C060;
    private static final int COL_MUTED = 0xA8A090;

    public DungeonRewardsGui(mudclient mc) {
        this.mc = mc;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Copies the run data into this window's arrays and resets placement, pending requests and
     * both scroll offsets. Each passed array must hold at least the clamped count of entries. For
     * example, a skillCount of 25 copies 20 rows, a negative count copies none, and a null name is
     * shown as Normal.
     */
    public void open(String difficultyName, int completionsBefore, int godTokens, int skillCount,
            int[] skillIds, int[] earnedXp, int[] bonusXp, int lootCount, int[] lootIds, int[] lootAmts) {
        frame.resetPlace();
        this.visible = true;
        this.requestClaim = false;
        this.requestTakeLoot = -1;
        this.xpScroll = 0;
        this.lootScroll = 0;
        this.difficultyName = difficultyName != null ? difficultyName : "Normal";
        this.completionsBefore = completionsBefore;
        this.godTokens = godTokens;
        this.skillCount = Math.min(20, Math.max(0, skillCount));
        for (int i = 0; i < this.skillCount; i++) {
            this.skillIds[i] = skillIds[i];
            this.earnedXp[i] = earnedXp[i];
            this.bonusXp[i] = bonusXp[i];
        }
        this.lootCount = Math.min(40, Math.max(0, lootCount));
        for (int i = 0; i < this.lootCount; i++) {
            this.lootIds[i] = lootIds[i];
            this.lootAmts[i] = lootAmts[i];
        }
    }

    /**
     * Hides the window and drops any claim or loot request that has not been consumed.
     */
    public void close() {
        visible = false;
        requestClaim = false;
        requestTakeLoot = -1;
    }

    /**
     * Returns true once per Claim All click, then false until the next one.
     */
    public boolean consumeClaimRequest() {
        if (!requestClaim) {
            return false;
        }
        requestClaim = false;
        return true;
    }

    /**
     * Returns the clicked loot index, or -1 if there is none, and resets it so each click is
     * reported only once.
     */
    public int consumeTakeLootRequest() {
        int idx = requestTakeLoot;
        requestTakeLoot = -1;
        return idx;
    }

    /**
     * Draws the window and handles at most one left click per frame; returns false only when
     * hidden or when g is null. A click that triggers an action resets mc.mouseButtonClick and
     * returns at once, so the rest of that frame is not drawn.
     */
    public boolean onRender(GraphicsController g) {
        if (!visible || g == null) {
            return false;
        }

        // Geometry is read back after tick so this frame's layout follows the frame's current
        // position and size.
        frame.tick(mc, TITLE_H, 28);
        W = frame.w;
        H = frame.h;
        final int x = frame.x;
        final int y = frame.y;

        boolean clicked = mc.mouseButtonClick == 1;
        int mx = mc.mouseX;
        int my = mc.mouseY;

        g.drawBox(x, y, W, TITLE_H, COL_TITLE);
        g.drawBoxAlpha(x, y + TITLE_H, W, H - TITLE_H, COL_BODY, 210);
        g.drawBoxBorder(x, W, y, H, COL_EDGE);
        g.drawString("Dungeon Rewards", x + 6, y + 11, COL_GOLD, 1);

        boolean closeH = hit(mx, my, x + W - 28, y, 28, TITLE_H);
        g.drawString("X", x + W - 16, y + 11, closeH ? 0xFF4040 : 0xFFFFFF, 1);
        if (clicked && closeH) {
            close();
            mc.mouseButtonClick = 0;
            return true;
        }

        // Colours the summary by matching the difficulty name: "Elite" gives the elite colour, and
        // a name that matches nothing gives pale yellow.
        int theme = DungeonDifficultyColors.colorForLabel(difficultyName);
        String summary = difficultyName + "  |  Clears: " + completionsBefore
            + "  |  Tokens: " + godTokens;
        g.drawString(summary, x + 8, y + TITLE_H + 14, theme, 0);

        int panelY = y + TITLE_H + 24;
        int leftW = 210;
        g.drawBoxAlpha(x + 8, panelY, leftW, 200, COL_PANEL, 180);
        g.drawBoxBorder(x + 8, leftW, panelY, 200, COL_EDGE);
        g.drawString("XP earned", x + 14, panelY + 12, COL_GOLD, 1);

        int rows = 14;
        int rowH = 12;
        // With 20 skills and 14 visible rows the list can scroll by 6; the clamp also corrects an
        // offset left over from earlier, longer data.
        int xpMaxScroll = Math.max(0, skillCount - rows);
        if (xpScroll > xpMaxScroll) {
            xpScroll = xpMaxScroll;
        }
        for (int i = 0; i < rows; i++) {
            int si = i + xpScroll;
            if (si >= skillCount) {
                break;
            }
            int sk = skillIds[si];
            String skName = (sk >= 0 && sk < STAT_NAMES.length) ? STAT_NAMES[sk] : ("Skill " + sk);
            int ry = panelY + 28 + i * rowH;
            String line = skName + ": " + earnedXp[si] + " +" + bonusXp[si] + " bonus";
            g.drawString(line, x + 14, ry, 0xFFFFFF, 0);
        }
        if (xpMaxScroll > 0) {
            // The bar sits 10 px inside the panel's right edge and spans 170 of the panel's 200
            // px, starting below the heading.
            drawScrollbar(g, x + 8 + leftW - 10, panelY + 20, 170, xpScroll, xpMaxScroll,
                rows, skillCount, mx, my, clicked ? 1 : 0, true);
        }

        int rightX = x + 8 + leftW + 8;
        // The right panel takes the width left after the 8 px margins and the 210 px left panel:
        // 206 px at the default width of 440.
        int rightW = W - leftW - 24;
        g.drawBoxAlpha(rightX, panelY, rightW, 200, COL_PANEL, 180);
        g.drawBoxBorder(rightX, rightW, panelY, 200, COL_EDGE);
        g.drawString("Loot (click / Claim All)", rightX + 6, panelY + 12, COL_GOLD, 1);

        int lootRows = 12;
        int lootRowH = 14;
        int lootMaxScroll = Math.max(0, lootCount - lootRows);
        if (lootScroll > lootMaxScroll) {
            lootScroll = lootMaxScroll;
        }
        for (int i = 0; i < lootRows; i++) {
            int li = i + lootScroll;
            if (li >= lootCount) {
                break;
            }
            int ry = panelY + 28 + i * lootRowH;
            // The hit box starts 10 px above ry because ry is the text baseline and the text sits
            // above it. It stops short of the scrollbar's hit strip when there is one.
            boolean hovL = hit(mx, my, rightX + 4, ry - 10, rightW - (lootMaxScroll > 0 ? 16 : 8),
                lootRowH);
            ItemDef def = EntityHandler.getItemDef(lootIds[li]);
            String name = def != null ? def.getName() : ("Item " + lootIds[li]);
            g.drawString(name + " x" + lootAmts[li], rightX + 8, ry, hovL ? 0xFFFF00 : 0xFFFFFF, 0);
            // Taking loot records the row's absolute index, scroll included, and leaves the window
            // open.
            if (clicked && hovL) {
                requestTakeLoot = li;
                mc.mouseButtonClick = 0;
                return true;
            }
        }
        if (lootMaxScroll > 0) {
            drawScrollbar(g, rightX + rightW - 10, panelY + 20, 170, lootScroll, lootMaxScroll,
                lootRows, lootCount, mx, my, clicked ? 1 : 0, false);
        }

        int btnY = y + H - 28;
        boolean claimHover = hit(mx, my, x + 40, btnY, 100, 18);
        boolean closeHover = hit(mx, my, x + W - 140, btnY, 100, 18);

        g.drawBoxAlpha(x + 40, btnY, 100, 18, claimHover ? 0x406040 : 0x304030, 220);
        g.drawBoxBorder(x + 40, 100, btnY, 18, claimHover ? 0xFFFF00 : COL_EDGE);
        String claimText = "Claim All";
        g.drawString(claimText, x + 40 + 50 - g.stringWidth(1, claimText) / 2, btnY + 13, 0xFFFFFF, 1);

        g.drawBoxAlpha(x + W - 140, btnY, 100, 18, closeHover ? 0x604040 : 0x403030, 220);
        g.drawBoxBorder(x + W - 140, 100, btnY, 18, closeHover ? 0xFFFF00 : COL_EDGE);
        String closeText = "Close";
        g.drawString(closeText, x + W - 140 + 50 - g.stringWidth(1, closeText) / 2, btnY + 13, 0xFFFFFF, 1);

        // Claim hides the window directly instead of calling close, because close would clear the
        // request that was just set.
        if (clicked && claimHover) {
            requestClaim = true;
            visible = false;
            mc.mouseButtonClick = 0;
            return true;
        }
        if (clicked && closeHover) {
            close();
            mc.mouseButtonClick = 0;
            return true;
        }

        // Any other click inside the window is swallowed so it does not reach whatever lies
        // underneath.
        if (clicked && hit(mx, my, x, y, W, H)) {
            mc.mouseButtonClick = 0;
        }

        frame.drawResizeGrip(g);
        return true;
    }

    /**
     * Scrolls the list under the mouse by two rows per wheel event: up for a negative rot, down
     * for a positive one. The panel bounds here repeat the constants used in onRender and must be
     * kept in step with them; 12 is the loot list's visible row count.
     */
    public void onMouseWheel(int rot) {
        if (!visible) {
            return;
        }
        int x = frame.x;
        int y = frame.y;
        int panelY = y + TITLE_H + 24;
        int rows = 14;
        int leftW = 210;
        int rightX = x + 8 + leftW + 8;
        int rightW = W - leftW - 24;
        int step = rot > 0 ? 2 : -2;
        if (hit(mc.mouseX, mc.mouseY, x + 8, panelY, leftW, 200)) {
            int maxScroll = Math.max(0, skillCount - rows);
            xpScroll += step;
            if (xpScroll < 0) {
                xpScroll = 0;
            }
            if (xpScroll > maxScroll) {
                xpScroll = maxScroll;
            }
        } else if (hit(mc.mouseX, mc.mouseY, rightX, panelY, rightW, 200)) {
            int maxScroll = Math.max(0, lootCount - 12);
            lootScroll += step;
            if (lootScroll < 0) {
                lootScroll = 0;
            }
            if (lootScroll > maxScroll) {
                lootScroll = maxScroll;
            }
        }
    }

    /**
     * Draws a 6 px track with a gold thumb sized by the visible fraction of the list. A click in a
     * strip 2 px wider on each side jumps the list to the clicked position. For h 170, 14 of 20
     * rows and a maxScroll of 6, the thumb is max(14, 119) = 119 px tall and at scroll 3 sits
     * 51*3/6 = 25 px down. Clicking 85 px down sets the scroll to 85*6/170 = 3. isXp picks which
     * offset is written.
     */
    private void drawScrollbar(GraphicsController g, int x, int y, int h, int scroll, int maxScroll,
            int pageRows, int totalRows, int mx, int my, int mouseDown, boolean isXp) {
        g.drawBoxAlpha(x, y, 6, h, 0x302818, 220);
        int thumbH = Math.max(14, h * pageRows / Math.max(1, totalRows));
        int thumbY = y + (h - thumbH) * scroll / Math.max(1, maxScroll);
        g.drawBox(x, thumbY, 6, thumbH, COL_GOLD);
        if (mouseDown == 1 && hit(mx, my, x - 2, y, 10, h)) {
            int rel = my - y;
            int target = rel * maxScroll / Math.max(1, h);
            if (target < 0) {
                target = 0;
            }
            if (target > maxScroll) {
                target = maxScroll;
            }
            if (isXp) {
                xpScroll = target;
            } else {
                lootScroll = target;
            }
        }
    }

    /**
     * Half-open rectangle test: the left and top edges count as inside, the right and bottom edges
     * do not.
     */
    private static boolean hit(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }
}
