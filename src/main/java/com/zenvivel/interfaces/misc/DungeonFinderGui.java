/*
 * Draws a floating dungeon-finder window inside the client and turns clicks into one-shot request
 * flags that the client polls through the consume methods. Each frame, onRender calls drawInner,
 * which draws the title bar and then picks one view: an in-run timer view while the client's
 * overlay mode is 3 or 4, otherwise a public/private picker, then a solo/party picker, then the
 * finder itself. The finder has a dungeon list, an accordion detail panel, a queue banner,
 * difficulty buttons and queue/cancel buttons. This class never writes the public catalog arrays;
 * they are indexed by dungeon slot, then NPC slot, then loot slot. A draw method that acts on a
 * click returns true, and drawInner then zeroes mc.mouseButtonClick so the game underneath does
 * not also receive that click. Scroll state is shared by drawFinder, drawScrollbar and
 * onMouseWheel, and the wheel only acts inside the view rectangle recorded by the last finder
 * draw.
 */
package com.zenvivel.interfaces.misc;

import com.zenvivel.client.entityhandling.EntityHandler;
import com.zenvivel.client.entityhandling.defs.ItemDef;
import com.zenvivel.client.model.Sprite;
import com.zenvivel.interfaces.FloatingFrame;

import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

/**
 * Dungeon Finder — accordion detail panel:
 *   – Expandable dungeon header (always shows clears)
 *   – One section NPCs header (n) — per NPC rows with [+]/[-] stat panels
 *   – One section Dungeon Bosses header (n) — same layout
 *   – Loot shown collapsed under each NPC
 * Entry: Public/Private → Solo/Party → Finder.
 */
public final class DungeonFinderGui {

    /**
     * Height of the title strip: the X and Back hit boxes use it as their height, and frame.tick
     * is given it and twice its value.
     */
    private static final int TITLE_H         = 14;
    /**
     * These size the inner array dimensions; npcCounts and npcLootCounts are used as loop bounds
     * without checks, so they must stay within these limits.
     */
    private static final int MAX_NPC         = 32;
    private static final int MAX_LOOT        = 20;
    /**
     * Starting size of the frame and of W/H before the first frame.tick copies the real size.
     */
    private static final int DEF_W           = 500;
    private static final int DEF_H           = 320;

    /**
     * Palette colours as 0xRRGGBB values, passed straight to the graphics calls.
     */
    private static final int COL_PANEL       = 0x221e18;
    private static final int COL_PANEL_HI    = 0x2e2820;
    private static final int COL_EDGE        = 0x8a7340;
    private static final int COL_EDGE_SOFT   = 0x5a4a28;
    private static final int COL_TITLE       = 0x1a1610;
    private static final int COL_BODY        = 0x141210;
    private static final int COL_ROW         = 0x1c1a16;
    private static final int COL_ROW_HOVER   = 0x322c22;
    private static final int COL_GOLD        = 0xe0c060;
    private static final int COL_GOLD_DIM    = 0xa89040;
    private static final int COL_MUTED       = 0x9a9080;
    private static final int COL_LVL         = 0x70d0ff;
    private static final int COL_BOSS        = 0xff8060;
    private static final int COL_MINI        = 0xc0a0ff;

    /**
     * An index into this array is a difficulty id: it is passed to
     * DungeonDifficultyColors.colorForId and difficultyBreakdown, and getSelectedDifficulty
     * returns it.
     */
    private static final String[] DIFFS = { "Normal", "Hard", "Elite", "Legendary" };

    private final mudclient mc;
    private final FloatingFrame frame = new FloatingFrame(DEF_W, DEF_H);

    /**
     * Copied from the frame on each draw, so all layout below follows the user's resize.
     */
    private int W = DEF_W;
    private int H = DEF_H;

    /**
     * onRender draws nothing and returns false while this is false.
     */
    public boolean visible;

    /** -1 unset, 0 public, 1 private */
    private int instanceMode = -1;
    /** -1 unset, 0 solo, 1 party */
    private int groupMode = -1;

    /**
     * Eight dungeon slots; only the first dungeonCount are read, so dungeonCount must not exceed
     * 8.
     */
    public int[] dungeonIds = new int[8];
    public String[] dungeonNames = new String[8];
    public int dungeonCount;
    /**
     * Number of NPC slots in use for each dungeon; both accordion sections loop up to this count.
     */
    public int[] npcCounts = new int[8];
    public int[][] npcIds = new int[8][MAX_NPC];
    public String[][] npcNames = new String[8][MAX_NPC];
    public int[][] npcLevels = new int[8][MAX_NPC];
    public int[][] npcAtt  = new int[8][MAX_NPC];
    public int[][] npcStr  = new int[8][MAX_NPC];
    public int[][] npcHits = new int[8][MAX_NPC];
    public int[][] npcDef  = new int[8][MAX_NPC];
    /**
     * Either flag puts an NPC in the Bosses section; when both are set, the BOSS tag takes
     * priority over MINI.
     */
    public boolean[][] npcBoss  = new boolean[8][MAX_NPC];
    public boolean[][] npcMiniBoss = new boolean[8][MAX_NPC];
    /**
     * Free-text drop line, shown only when that NPC's loot count is zero or less.
     */
    public String[][]  npcDrops = new String[8][MAX_NPC];
    /**
     * Number of loot entries in use for each NPC; it also sets the height of the loot body row.
     */
    public int[][] npcLootCounts = new int[8][MAX_NPC];
    public int[][][] npcLootIds = new int[8][MAX_NPC][MAX_LOOT];
    public int[][][] npcLootAmts = new int[8][MAX_NPC][MAX_LOOT];
    /**
     * Relative weights; rarityColor colours each entry by its share of the NPC's total weight.
     */
    public int[][][] npcLootWeights = new int[8][MAX_NPC][MAX_LOOT];
    public boolean[][][] npcLootNoted = new boolean[8][MAX_NPC][MAX_LOOT];

    /**
     * Shown as "Clears" in the breakdown row.
     */
    public int[] dungeonCompletions = new int[8];

    /**
     * Until this is true, the list shows "Loading..." and the detail panel stays empty.
     */
    public boolean catalogLoaded;
    /**
     * queueMode 1 means queued (queuePosOrSecs is the position), 2 means starting (queuePosOrSecs
     * is seconds), and 0 means idle; any other value shows neither banner and the Queue button.
     */
    public int queueMode, queuePosOrSecs;
    public String queueLabel = "";

    /**
     * selectedDungeon is a slot index, not a dungeon id, and selectedDifficulty indexes DIFFS;
     * both start at 0.
     */
    private int selectedDungeon, selectedDifficulty;

    // ── Accordion state ───────────────────────────────────────────────
    private boolean dungeonExpanded;
    /** Only one NPC panel open at a time (-1 = none). */
    private int expandedNpc = -1;

    /**
     * These only matter while dungeonExpanded is set; collapsing the dungeon header clears both.
     */
    private boolean sectionNpcsExpanded;
    private boolean sectionBossesExpanded;

    /**
     * scroll is a pixel offset into the row list; drawFinder records scrollMax and the view
     * rectangle so that onMouseWheel can clamp and hit-test outside a draw.
     */
    private int scroll, scrollMax;
    private int scrollViewX, scrollViewY, scrollViewW, scrollViewH;

    // Requests to client
    private boolean requestCatalog, requestQueue, requestCancel, requestLeave;
    private boolean requestOpenParty;
    private int requestOpenRewardChapter; // 0 or chapter bit to open

    /**
     * Returns the combined code from getEnterMode, not the raw groupMode value.
     */
    public int getGroupMode() {
        return getEnterMode();
    }

    /**
     * Packs the two choices into bits: private adds 1 and party adds 2, so private party gives 3
     * and public party gives 2. Public solo gives 0, which is the same as the unset result, so use
     * isModeReady to tell the two apart.
     */
    public int getEnterMode() {
        if (instanceMode < 0 || groupMode < 0) return 0;
        return (instanceMode == 1 ? 1 : 0) + (groupMode == 1 ? 2 : 0);
    }

    /**
     * True only once both steps have been chosen, which is also when drawInner shows the finder.
     */
    public boolean isModeReady() {
        return instanceMode >= 0 && groupMode >= 0;
    }

    public DungeonFinderGui(mudclient mc) { this.mc = mc; }

    public boolean isVisible() { return visible; }

    // ---- lifecycle --------------------------------------------------------

    public void open() {
        // Re-centres the frame and clears both mode choices so the window always starts at the
        // public/private step; requestCatalog is cleared because the solo/party step sets it
        // again.
        frame.resetPlace();
        visible = true;
        // Start with the type picker each time.
        instanceMode = -1;
        groupMode = -1;
        requestCatalog = false;
        requestLeave = false;
        scroll = 0;
        resetCatalogExpand();
    }

    /** Mid-run resume: partial outer finder (enter already done). */
    public void openInProgress() {
        // Fills any unset mode with 0 (public, solo) so drawInner skips both pickers, and raises
        // requestCatalog so the client reloads the catalog. Accordion state and scroll are kept.
        frame.resetPlace();
        visible = true;
        if (instanceMode < 0) instanceMode = 0;
        if (groupMode < 0) groupMode = 0;
        requestCatalog = true;
        requestLeave = false;
    }

    /**
     * Drops pending outgoing requests so that a click made before closing is not acted on later;
     * requestCatalog is left as it is.
     */
    public void close() {
        visible = false;
        requestQueue = requestCancel = requestLeave = false;
        requestOpenParty = false;
        requestOpenRewardChapter = 0;
    }

    /**
     * Collapses every accordion level and scrolls to the top; it is called on open, on choosing
     * solo/party and on picking a dungeon.
     */
    public void resetCatalogExpand() {
        dungeonExpanded = false;
        sectionNpcsExpanded = false;
        sectionBossesExpanded = false;
        expandedNpc = -1;
        scroll = 0;
    }

    /**
     * A null label becomes an empty string, and mode 0 always clears the label, whatever was
     * passed.
     */
    public void setQueueStatus(int mode, int posOrSecs, String label) {
        queueMode = mode;
        queuePosOrSecs = posOrSecs;
        queueLabel = label == null ? "" : label;
        if (mode == 0) queueLabel = "";
    }

    /**
     * Maps the selected slot to its id; a slot outside the loaded count, for example before any
     * catalog arrives with dungeonCount 0, gives 0.
     */
    public int getSelectedDungeonId() {
        if (selectedDungeon >= 0 && selectedDungeon < dungeonCount) return dungeonIds[selectedDungeon];
        return 0;
    }

    public int getSelectedDifficulty() { return selectedDifficulty; }

    /**
     * Each consume method returns true once per raised flag and clears it, so a request polled
     * every tick is sent only once.
     */
    public boolean consumeCatalogRequest() {
        if (!requestCatalog) return false;
        requestCatalog = false;
        return true;
    }

    public boolean consumeQueueRequest() { if (!requestQueue) return false; requestQueue = false; return true; }
    public boolean consumeCancelRequest() { if (!requestCancel) return false; requestCancel = false; return true; }
    public boolean consumeLeaveRequest() { if (!requestLeave) return false; requestLeave = false; return true; }
    public boolean consumeOpenParty() { if (!requestOpenParty) return false; requestOpenParty = false; return true; }

    /** Returns the chapter bit (1, 2, 4 or 8) to open from the mid-run UI, or 0. */
    public int consumeOpenRewardChapter() {
        // Read then clear, so each chapter bit is handed out a single time.
        int ch = requestOpenRewardChapter;
        requestOpenRewardChapter = 0;
        return ch;
    }

    /** Renders the window for the current mode. */
    public boolean onRender(orsc.graphics.two.GraphicsController g) {
        // Any Throwable from drawing is printed and swallowed, and false is returned, so a broken
        // draw does not reach the client loop; otherwise drawInner's result is returned.
        if (!visible || g == null) return false;
        try { return drawInner(g, mc.mouseX, mc.mouseY, mc.mouseButtonClick); }
        catch (Throwable t) { System.out.println("DungeonFinderGui.draw: " + t); }
        return false;
    }

    private boolean drawInner(orsc.graphics.two.GraphicsController g, int mx, int my, int clickBtn) {
        // Drag and resize are handled by FloatingFrame.
        frame.tick(mc, TITLE_H, TITLE_H * 2);

        boolean consumed = false;

        // frame.tick runs first so that this frame's layout uses the position and size after any
        // drag or resize.
        W = frame.w; H = frame.h;
        int x = frame.x, y = frame.y;
        // Only a click code of 1 counts as a press; other codes still get hover highlights but
        // trigger nothing.
        boolean pressed = clickBtn == 1;

        g.drawBox(x, y, W, TITLE_H, COL_TITLE);
        g.drawBoxAlpha(x, y + TITLE_H, W, H - TITLE_H, COL_BODY, 220);
        g.drawBoxBorder(x, W, y, H, COL_EDGE);
        g.drawBoxAlpha(x + 1, y + TITLE_H + 1, W - 2, 2, COL_GOLD_DIM, 90);
        g.drawString("Dungeon Finder", x + 8, y + 11, COL_GOLD, 1);
        g.drawString("X", x + W - 14, y + 11,
                hit(mx, my, x + W - 28, y, 28, TITLE_H) ? 0xff4040 : 0xffffff, 1);
        // The close box is the right-most 28 px of the title strip; clicking it closes the window,
        // eats the click and skips the rest of this frame's drawing.
        if (pressed && hit(mx, my, x + W - 28, y, 28, TITLE_H)) { close(); mc.mouseButtonClick = 0; return true; }

        // ----- server in-run view: timer + leave button (NOT the finder UI) -----
        if (mc.dungeonOverlayMode == 3 || mc.dungeonOverlayMode == 4) {
            // The run view replaces the finder entirely while the client reports overlay mode 3 or
            // 4.
            consumed = drawInRun(g, x, y, mx, my, pressed);
            // Here and in the finder, any press inside the window is eaten even when it hits no
            // button, so it cannot fall through to the game; the two pickers eat only presses that
            // hit a button.
            if (consumed || pressed && hit(mx, my, x, y, W, H)) mc.mouseButtonClick = 0;
            frame.drawResizeGrip(g);
            return true;
        }

        // Steps run in order: instance type first, then group type, and the finder only after both
        // are chosen.
        if (instanceMode < 0) {
            consumed = drawInstanceSelect(g, x, y, mx, my, pressed);
            if (consumed) mc.mouseButtonClick = 0;
            frame.drawResizeGrip(g);
            return true;
        }
        if (groupMode < 0) {
            consumed = drawGroupSelect(g, x, y, mx, my, pressed);
            if (consumed) mc.mouseButtonClick = 0;
            frame.drawResizeGrip(g);
            return true;
        }
        consumed = drawFinder(g, x, y, mx, my, pressed);
        if (consumed || pressed && hit(mx, my, x, y, W, H)) mc.mouseButtonClick = 0;
        frame.drawResizeGrip(g);
        return true;
    }

    /** Mid-run timer view (replaces the selection/finder UI while mode 3/4). */
    private boolean drawInRun(orsc.graphics.two.GraphicsController g, int x, int y, int mx, int my, boolean pressed) {
        // With a deadline set, the remaining time is taken from the wall clock and rounded up:
        // 1500 ms left gives (1500+999)/1000 = 2 s, and a past deadline clamps to 0. Without one,
        // the server-sent seconds are used as they are.
        int secs = mc.dungeonOverlaySecs;
        if (mc.dungeonOverlayDeadlineMs > 0) {
            secs = (int) Math.max(0, (mc.dungeonOverlayDeadlineMs - System.currentTimeMillis() + 999) / 1000);
        }
        // Formats mm:ss with zero padding, so 125 s becomes 02:05; minutes are not capped, so 3600
        // s shows 60:00.
        int m = secs / 60, s = secs % 60;
        String time = (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
        // A fallback title is used when the client has none.
        String title = mc.dungeonOverlayTitle != null ? mc.dungeonOverlayTitle : "Deepwood Forest";
        boolean exiting = (mc.dungeonOverlayMode == 4);
        // A case-insensitive substring check; a stranded title swaps the status line and hides the
        // timer.
        boolean stranded = title.toLowerCase().indexOf("stranded") >= 0;

        g.drawString(stranded ? "No active instance" : (exiting ? "Exiting dungeon..." : "Instance in progress"),
                x + 20, y + 48, COL_GOLD, 1);
        g.drawString(title, x + 20, y + 68, 0xffffff, 1);
        // When stranded, the whole line is the hint; otherwise it is the mode's prefix followed by
        // the mm:ss time.
        g.drawString(stranded ? "Press Leave Dungeon to return to the surface."
                : (exiting ? "Exit in " : "Time left  ") + (stranded ? "" : time), x + 20, y + 86, COL_MUTED, 1);
        g.drawString("This run", x + 20, y + 110, COL_GOLD, 1);
        // Bits 0x1, 0x2, 0x4 and 0x8 mark chapters 1 to 4 as complete; each chapter line may add
        // its own Rewards button.
        int mask = mc.dungeonChapterMask;
        // Because |= always evaluates its right side, every chapter line is drawn even after an
        // earlier one reports a click.
        boolean click = false;
        click |= drawChapterLine(g, x + 20, y + 128, 1, 0x1, "Greatwood", (mask & 0x1) != 0, mx, my, pressed);
        click |= drawChapterLine(g, x + 20, y + 146, 2, 0x2, "Nature Giant King", (mask & 0x2) != 0, mx, my, pressed);
        click |= drawChapterLine(g, x + 20, y + 164, 3, 0x4, "Forest Goblin Chief", (mask & 0x4) != 0, mx, my, pressed);
        // Chapter 4 gets a full line, and so a possible Rewards button, only when its bit is set
        // or the run is exiting; otherwise a locked notice is drawn in its place.
        if ((mask & 0x8) != 0 || exiting) {
            click |= drawChapterLine(g, x + 20, y + 182, 4, 0x8, "Guthix", (mask & 0x8) != 0, mx, my, pressed);
        } else {
            g.drawString("Chapter 4: Guthix - locked until 1-3 complete",
                x + 20, y + 182, COL_MUTED, 0);
        }
        // A reward click ends this frame early, so the mini-boss line and the Leave button are
        // skipped until the next frame.
        if (click) return true;
        if (mc.dungeonMiniBossKills > 0) {
            g.drawString("Mini-bosses slain: " + mc.dungeonMiniBossKills, x + 20, y + 200, COL_GOLD, 0);
        }
        if (!exiting) {
            // A 160x36 button, centred horizontally, 56 px above the window bottom; while exiting,
            // a text hint replaces it.
            int bx = x + (W - 160) / 2, by = y + H - 56, bw = 160, bh = 36;
            boolean hv = hit(mx, my, bx, by, bw, bh);
            g.drawBoxAlpha(bx, by, bw, bh, hv ? 0x804040 : 0x503030, 220);
            g.drawBoxBorder(bx, bw, by, bh, hv ? 0xffff00 : 0xa06060);
            drawCentered(g, "Leave Dungeon", bx + bw / 2, by + 23, 0xffffff, 1);
            // Only raises the flag; drawInner eats the click because this method returns true.
            if (pressed && hv) { requestLeave = true; return true; }
        } else {
            g.drawString("Talk to Freed Guthix to leave now, or wait for the exit timer.",
                x + 20, y + H - 40, COL_MUTED, 0);
        }
        return false;
    }

    private boolean drawChapterLine(orsc.graphics.two.GraphicsController g, int lx, int ly,
                                    int chapterNum, int chapterBit, String chapterName, boolean done,
                                    int mx, int my, boolean pressed) {
        // The Rewards button appears only while the chapter's bit is in the client's
        // pending-reward mask; it sits 320 px right of the line's x, and its box starts 12 px
        // above the text baseline.
        String line = "Chapter " + chapterNum + ": " + chapterName + " - " + (done ? "Complete" : "Incomplete");
        g.drawString(line, lx, ly, done ? 0x80ff80 : 0xc0a060, 0);
        boolean unclaimed = (mc.dungeonPendingRewardMask & chapterBit) != 0;
        if (!unclaimed) return false;
        int bx = lx + 320, by = ly - 12, bw = 72, bh = 18;
        boolean hv = hit(mx, my, bx, by, bw, bh);
        g.drawBoxAlpha(bx, by, bw, bh, hv ? 0x806020 : 0x504010, 220);
        g.drawBoxBorder(bx, bw, by, bh, hv ? 0xffff00 : COL_GOLD);
        drawCentered(g, "Rewards", bx + bw / 2, by + 13, 0xffffff, 0);
        if (pressed && hv) {
            requestOpenRewardChapter = chapterBit;
            // The click is cleared here as well as by drawInner, because the caller keeps drawing
            // after a reward click is found.
            mc.mouseButtonClick = 0;
            return true;
        }
        return false;
    }

    // ---- step 1: Public vs Private -----------------------------------------

    private boolean drawInstanceSelect(orsc.graphics.two.GraphicsController g, int x, int y, int mx, int my, boolean pressed) {
        // Two 170x56 buttons 36 px apart; picking one also clears groupMode so the solo/party step
        // follows.
        g.drawString("Choose instance type", x + 24, y + 52, COL_GOLD, 1);
        g.drawString("Public = shared world. Private = your own Z layer (1-5).", x + 24, y + 70, COL_MUTED, 0);

        int bx = x + 50, by = y + 120, bw = 170, bh = 56;
        boolean hPub = hit(mx, my, bx, by, bw, bh);
        boolean hPri = hit(mx, my, bx + bw + 36, by, bw, bh);
        drawFancyButton(g, bx, by, bw, bh, hPub, "Public", "Shared Deepwood");
        drawFancyButton(g, bx + bw + 36, by, bw, bh, hPri, "Private", "Own Z layer (1-5)");
        if (pressed && hPub) { instanceMode = 0; groupMode = -1; return true; }
        if (pressed && hPri) { instanceMode = 1; groupMode = -1; return true; }
        return false;
    }

    private boolean drawGroupSelect(orsc.graphics.two.GraphicsController g, int x, int y, int mx, int my, boolean pressed) {
        String inst = instanceMode == 1 ? "Private" : "Public";
        g.drawString("Choose group type (" + inst + ")", x + 24, y + 52, COL_GOLD, 1);
        g.drawString("Solo = just you. Party = bring your online party.", x + 24, y + 70, COL_MUTED, 0);

        // The Back link sits in the title strip, left of the close box, and returns to the
        // instance-type step.
        boolean hBack = hit(mx, my, x + W - 120, y, 50, TITLE_H);
        g.drawString("Back", x + W - 110, y + 11, hBack ? 0xffff00 : COL_MUTED, 0);
        if (pressed && hBack) { instanceMode = -1; groupMode = -1; return true; }

        int bx = x + 50, by = y + 120, bw = 170, bh = 56;
        boolean hSolo = hit(mx, my, bx, by, bw, bh);
        boolean hParty = hit(mx, my, bx + bw + 36, by, bw, bh);
        drawFancyButton(g, bx, by, bw, bh, hSolo, "Solo", "Enter alone");
        drawFancyButton(g, bx + bw + 36, by, bw, bh, hParty, "Party", "Enter with party");
        // Choosing a group completes entry: requestCatalog asks the client for the catalog, and
        // the accordion starts collapsed.
        if (pressed && hSolo) { groupMode = 0; requestCatalog = true; resetCatalogExpand(); return true; }
        if (pressed && hParty) { groupMode = 1; requestCatalog = true; resetCatalogExpand(); return true; }
        return false;
    }

    /**
     * Shared card button: a hover changes the fill and border and brightens the top accent strip;
     * the title and subtitle are centred.
     */
    private void drawFancyButton(orsc.graphics.two.GraphicsController g, int x, int y, int w, int h,
                                 boolean hover, String title, String sub) {
        g.drawBoxAlpha(x, y, w, h, hover ? COL_PANEL_HI : COL_PANEL, 230);
        g.drawBoxBorder(x, w, y, h, hover ? 0xffff00 : COL_EDGE);
        g.drawBoxAlpha(x + 2, y + 2, w - 4, 3, COL_GOLD_DIM, hover ? 140 : 70);
        drawCentered(g, title, x + w / 2, y + 28, 0xffffff, 1);
        drawCentered(g, sub, x + w / 2, y + 44, COL_MUTED, 0);
    }

    // ---- step 3: finder w/ accordion --------------------------------------

    private boolean drawFinder(orsc.graphics.two.GraphicsController g, int x, int y, int mx, int my, boolean pressed) {
        boolean consumed = false;

        // The current mode combination is shown in the title strip; Back here resets only
        // groupMode, so the instance choice is kept.
        String modeLabel = (instanceMode == 1 ? "Private" : "Public") + " " + (groupMode == 1 ? "Party" : "Solo");
        g.drawString(modeLabel, x + W - 100, y + 11, COL_MUTED, 0);
        boolean hBack = hit(mx, my, x + W - 150, y, 40, TITLE_H);
        g.drawString("Back", x + W - 140, y + 11, hBack ? 0xffff00 : COL_MUTED, 0);
        if (pressed && hBack) { groupMode = -1; return true; }

        // listH leaves 52 px at the bottom for the queue banner at H-50 and the button row at
        // H-32.
        int listX = x + 8, listY = y + TITLE_H + 6, listW = 118, listH = H - TITLE_H - 52;
        g.drawBoxAlpha(listX, listY, listW, listH, COL_PANEL, 200);
        g.drawBoxBorder(listX, listW, listY, listH, COL_EDGE);
        g.drawString("Dungeons", listX + 8, listY + 14, COL_GOLD, 1);
        g.drawBoxAlpha(listX + 6, listY + 18, listW - 12, 1, COL_EDGE_SOFT, 180);

        if (!catalogLoaded) {
            g.drawString("Loading...", listX + 8, listY + 40, COL_MUTED, 1);
        } else {
            // Dungeon rows are 22 px apart, starting 28 px below the list top; the list itself
            // does not scroll.
            for (int i = 0; i < dungeonCount; i++) {
                int ry = listY + 28 + i * 22;
                boolean sel = (i == selectedDungeon);
                boolean hv = hit(mx, my, listX + 4, ry, listW - 8, 20);
                if (sel || hv) {
                    g.drawBoxAlpha(listX + 4, ry, listW - 8, 20, sel ? 0x3a3428 : COL_ROW_HOVER, 210);
                    g.drawBoxBorder(listX + 4, listW - 8, ry, 20, sel ? COL_GOLD : COL_EDGE_SOFT);
                }
                g.drawString(dungeonNames[i] != null ? dungeonNames[i] : "?", listX + 10, ry + 14,
                        sel || hv ? 0xffff00 : 0xffffff, 1);
                // Picking a dungeon collapses the accordion and scrolls to the top, so no NPC
                // index from another dungeon stays open.
                if (pressed && hv) { selectedDungeon = i; resetCatalogExpand(); return true; }
            }
        }

        // The detail panel fills the width left after the 118 px list and three 8 px margins.
        int detailX = listX + listW + 8, detailW = W - listW - 24;
        g.drawBoxAlpha(detailX, listY, detailW, listH, COL_PANEL, 200);
        g.drawBoxBorder(detailX, detailW, listY, listH, COL_EDGE);

        int contentTop = listY + 4;
        // The scope line pushes the content down 18 px; it is shown for both private modes and for
        // public party, and not for public solo.
        if (instanceMode == 1) {
            String scope = groupMode == 1
                ? "Private party Z layer (1-5)"
                : "Private Z layer (1-5)";
            g.drawString(scope, detailX + 8, contentTop + 12, COL_GOLD_DIM, 0);
            contentTop += 18;
        } else if (groupMode == 1) {
            g.drawString("Public shared zone with party", detailX + 8, contentTop + 12, COL_GOLD_DIM, 0);
            contentTop += 18;
        }

        int dungeonCount = this.dungeonCount;
        if (catalogLoaded && dungeonCount > 0) {
            int di = selectedDungeon;
            // An out-of-range selection is displayed as slot 0, although getSelectedDungeonId
            // reports 0 for it.
            if (di < 0 || di >= dungeonCount) di = 0;
            int viewTop = contentTop;
            int viewH = listY + listH - viewTop - 4;
            int clipBottom = viewTop + viewH;

            // Flattens the visible accordion into rows: kind 1 is the dungeon header, 2 the
            // clears/difficulty breakdown, 3 and 4 the NPC and Boss section headers, 5 an NPC
            // header and 6 the expanded loot body. rowNpc holds the NPC slot for kinds 5 and 6 and
            // -1 otherwise. At most 4 fixed rows, 32 NPC rows and one loot body give 37 rows, well
            // within 128.
            int[] rowKinds = new int[128];
            int[] rowNpc = new int[128];
            int rowCount = 0;

            rowKinds[rowCount] = 1; rowNpc[rowCount++] = -1; // dungeon header
            if (dungeonExpanded) {
                rowKinds[rowCount] = 2; rowNpc[rowCount++] = -1; // breakdown
                rowKinds[rowCount] = 3; rowNpc[rowCount++] = -1; // NPCs section
                // Each NPC falls in exactly one section by isBossCategory, and expandedNpc is a
                // single slot, so at most one loot body row exists.
                if (sectionNpcsExpanded) {
                    for (int ni = 0; ni < npcCounts[di]; ni++) {
                        if (isBossCategory(di, ni)) continue;
                        rowKinds[rowCount] = 5; rowNpc[rowCount++] = ni;
                        if (expandedNpc == ni) {
                            rowKinds[rowCount] = 6; rowNpc[rowCount++] = ni; // loot body
                        }
                    }
                }
                rowKinds[rowCount] = 4; rowNpc[rowCount++] = -1; // Bosses section
                if (sectionBossesExpanded) {
                    for (int ni = 0; ni < npcCounts[di]; ni++) {
                        if (!isBossCategory(di, ni)) continue;
                        rowKinds[rowCount] = 5; rowNpc[rowCount++] = ni;
                        if (expandedNpc == ni) {
                            rowKinds[rowCount] = 6; rowNpc[rowCount++] = ni;
                        }
                    }
                }
            }

            // For example, an expanded dungeon with both sections closed totals 28 + 34 + 24 + 24
            // = 110 px.
            int totalH = 0;
            for (int i = 0; i < rowCount; i++) totalH += rowHeight(rowKinds[i], di, rowNpc[i]);

            // scroll is re-clamped on every frame because rows may have collapsed, or the window
            // shrunk, since the last frame.
            int maxScroll = Math.max(0, totalH - viewH);
            if (scroll > maxScroll) scroll = maxScroll;
            if (scroll < 0) scroll = 0;
            scrollMax = maxScroll;
            // Saved for onMouseWheel, which runs outside drawing.
            scrollViewX = detailX; scrollViewY = viewTop; scrollViewW = detailW; scrollViewH = viewH;

            // Up and down arrows are 12 px boxes on the right edge of the view; each click moves
            // 28 px.
            int barX = detailX + detailW - 14;
            boolean hUp = hit(mx, my, barX, viewTop, 12, 12);
            boolean hDn = hit(mx, my, barX, clipBottom - 14, 12, 12);
            g.drawBoxAlpha(barX, viewTop, 12, 12, hUp ? 0x504830 : 0x302818, 220);
            g.drawBoxBorder(barX, 12, viewTop, 12, hUp ? COL_GOLD : COL_EDGE_SOFT);
            drawCentered(g, "^", barX + 6, viewTop + 10, COL_GOLD, 0);
            g.drawBoxAlpha(barX, clipBottom - 14, 12, 12, hDn ? 0x504830 : 0x302818, 220);
            g.drawBoxBorder(barX, 12, clipBottom - 14, 12, hDn ? COL_GOLD : COL_EDGE_SOFT);
            drawCentered(g, "v", barX + 6, clipBottom - 4, COL_GOLD, 0);
            if (pressed && hUp) { scroll = Math.max(0, scroll - 28); return true; }
            if (pressed && hDn) { scroll = Math.min(maxScroll, scroll + 28); return true; }
            // The track fills the space between the arrows, with a minimum of 8 px. drawScrollbar
            // may move scroll itself on a track click, and the rows below are then placed with the
            // new value in the same frame.
            int trackY = viewTop + 14, trackH = Math.max(8, viewH - 28);
            drawScrollbar(g, barX + 3, trackY, trackH, scroll, maxScroll, viewH, Math.max(viewH + 1, totalH),
                    mx, my, pressed ? 1 : 0);

            // cursor is the top y of the next row in screen space, shifted up by the scroll
            // offset.
            int cursor = viewTop - scroll;
            int innerW = detailW - 22;
            boolean rowClick = false;
            for (int i = 0; i < rowCount; i++) {
                int kind = rowKinds[i];
                int ni = rowNpc[i];
                int rh = rowHeight(kind, di, ni);
                int ry = cursor;
                cursor += rh;
                // Rows are not clipped when drawn, so any row that starts more than 2 px above the
                // view or within 8 px of its bottom is skipped whole, and so is a loot body that
                // would run past the bottom, unless it is taller than the view. A partly scrolled
                // row therefore disappears instead of drawing over the frame.
                if (ry + rh < viewTop || ry > clipBottom) continue;
                if (ry < viewTop - 2 || ry > clipBottom - 8) continue;
                if (kind == 6 && rh <= viewH && ry + rh > clipBottom) continue;

                // Records a press that lands on any drawn row, even one that does nothing, so the
                // page-scroll fallback below does not also fire.
                if (pressed && hit(mx, my, detailX + 4, ry, innerW, rh)) rowClick = true;
                // A row that toggles ends this frame at once; the rebuilt row list is drawn on the
                // next frame.
                if (drawAccordionRow(g, detailX + 4, ry, innerW, kind, di, ni, mx, my, pressed)) {
                    return true;
                }
            }
            // A press on empty view space, away from the scrollbar column, pages 36 px toward the
            // clicked half: with viewTop 40 and viewH 200, a press above y 140 scrolls up.
            if (pressed && !rowClick && hit(mx, my, detailX, viewTop, detailW - 16, viewH)
                    && !hit(mx, my, barX - 2, viewTop, 16, viewH)) {
                if (my < viewTop + viewH / 2) scroll = Math.max(0, scroll - 36);
                else scroll = Math.min(maxScroll, scroll + 36);
                return true;
            }
        } else {
            // Clearing scrollMax disables the mouse wheel while there is no catalog.
            scrollMax = 0;
        }

        int bannerY = y + H - 50;
        // The banner sits between the detail panel and the buttons and appears only for queue
        // modes 1 and 2.
        if (queueMode == 1) {
            g.drawBoxAlpha(x + 8, bannerY, W - 16, 14, 0x403010, 220);
            g.drawString("QUEUED #" + queuePosOrSecs + " - " + safe(queueLabel), x + 12, bannerY + 11, 0xffe080, 1);
        } else if (queueMode == 2) {
            g.drawBoxAlpha(x + 8, bannerY, W - 16, 14, 0x104010, 220);
            g.drawString("STARTING in " + queuePosOrSecs + "s - " + safe(queueLabel), x + 12, bannerY + 11, 0x80ff80, 1);
        }

        // Four 78 px buttons with 4 px gaps span 8 to 332 px from the left. The difficulty can
        // change only when queueMode is 0, so it stays fixed while queued or starting.
        int btnY = y + H - 32, bw = 78, gap = 4;
        for (int i = 0; i < DIFFS.length; i++) {
            int bx = x + 8 + i * (bw + gap);
            boolean sel = (selectedDifficulty == i);
            boolean hv = hit(mx, my, bx, btnY, bw, 18);
            // Each button's text and border colour come from the difficulty id.
            int dc = DungeonDifficultyColors.colorForId(i);
            g.drawBoxAlpha(bx, btnY, bw, 18, sel ? 0x505040 : hv ? 0x606060 : 0x404040, 210);
            g.drawBoxBorder(bx, bw, btnY, 18, sel ? dc : hv ? dc : COL_EDGE);
            drawCentered(g, DIFFS[i], bx + bw / 2, btnY + 13, dc, 0);
            if (pressed && hv && queueMode == 0) { selectedDifficulty = i; return true; }
        }

        // The button is right-aligned; while queued or starting it becomes "Leave Q" instead of
        // "Queue".
        int qw = 70, qx = x + W - qw - 8;
        boolean inQueue = queueMode == 1 || queueMode == 2;
        boolean hq = hit(mx, my, qx, btnY, qw, 18);
        if (inQueue) {
            g.drawBoxAlpha(qx, btnY, qw, 18, hq ? 0x604040 : 0x403030, 210);
            g.drawBoxBorder(qx, qw, btnY, 18, hq ? 0xffff00 : 0xa06060);
            drawCentered(g, "Leave Q", qx + qw / 2, btnY + 13, 0xffffff, 1);
            // Leave Q raises the same requestCancel flag as the Cancel button.
            if (pressed && hq) { requestCancel = true; return true; }
        } else {
            g.drawBoxAlpha(qx, btnY, qw, 18, hq ? 0x406040 : 0x304030, 210);
            g.drawBoxBorder(qx, qw, btnY, 18, hq ? 0xffff00 : 0x60a060);
            drawCentered(g, "Queue", qx + qw / 2, btnY + 13, 0xffffff, 1);
            if (pressed && hq) { requestQueue = true; return true; }
        }

        // Cancel sits left of the queue button and raises requestCancel whatever the queue state.
        int cw = 54, cx = qx - cw - 4;
        boolean hc = hit(mx, my, cx, btnY, cw, 18);
        g.drawBoxAlpha(cx, btnY, cw, 18, hc ? 0x604040 : 0x403030, 210);
        g.drawBoxBorder(cx, cw, btnY, 18, hc ? 0xffff00 : 0xa06060);
        drawCentered(g, "Cancel", cx + cw / 2, btnY + 13, 0xffffff, 0);
        if (pressed && hc) { requestCancel = true; return true; }

        return consumed;
    }

    /**
     * Mini-bosses count as bosses for section membership and counts.
     */
    private boolean isBossCategory(int di, int ni) {
        return npcBoss[di][ni] || npcMiniBoss[di][ni];
    }

    /**
     * Counts NPCs whose boss category equals the flag; it gives the "(n)" shown on each section
     * header.
     */
    private int countCategory(int di, boolean bosses) {
        int n = 0;
        for (int ni = 0; ni < npcCounts[di]; ni++) {
            if (isBossCategory(di, ni) == bosses) n++;
        }
        return n;
    }

    /**
     * Heights must match what drawAccordionRow draws, because scrolling and culling use these
     * values. A loot body has ceil(max(1, lc) / 3) rows of 36 px plus 24: lc 0 gives 60 and lc 7
     * gives (7+2)/3 = 3 rows, so 132.
     */
    private int rowHeight(int kind, int di, int ni) {
        if (kind == 1) return 28; // dungeon header
        if (kind == 2) return 34;
        if (kind == 3 || kind == 4) return 24; // section
        if (kind == 5) return 22; // NPC header
        if (kind == 6) {
            int lc = npcLootCounts[di][ni];
            int lootRows = (Math.max(1, lc) + 2) / 3;
            return lootRows * 36 + 24;
        }
        return 20;
    }

    /** Draw one accordion row; returns true if consumed click. */
    private boolean drawAccordionRow(orsc.graphics.two.GraphicsController g, int x, int y, int w,
                                     int kind, int di, int ni, int mx, int my, boolean pressed) {
        // Collapsing the dungeon header also closes both sections and any NPC, so reopening it
        // starts fully collapsed.
        if (kind == 1) {
            boolean hv = hit(mx, my, x, y, w, 26);
            g.drawBoxAlpha(x, y, w, 26, hv ? 0x3a3224 : 0x2a2418, 230);
            g.drawBoxBorder(x, w, y, 26, hv ? COL_GOLD : COL_EDGE);
            g.drawBoxAlpha(x + 1, y + 1, w - 2, 2, COL_GOLD_DIM, 120);
            String chev = dungeonExpanded ? "[-]" : "[+]";
            String nm = dungeonNames[di] != null ? dungeonNames[di] : "Dungeon";
            g.drawString(chev + " " + nm, x + 8, y + 17, COL_GOLD, 1);
            if (pressed && hv) {
                dungeonExpanded = !dungeonExpanded;
                if (!dungeonExpanded) {
                    sectionNpcsExpanded = false;
                    sectionBossesExpanded = false;
                    expandedNpc = -1;
                }
                return true;
            }
            return false;
        }
        // The breakdown follows the selected difficulty button and shows only the first line
        // returned.
        if (kind == 2) {
            g.drawString("Clears: " + dungeonCompletions[di], x + 10, y + 12, COL_MUTED, 0);
            String[] lines = difficultyBreakdown(selectedDifficulty);
            int dc = DungeonDifficultyColors.colorForId(selectedDifficulty);
            g.drawString(lines[0], x + 10, y + 24, dc, 0);
            return false;
        }
        // Toggling either section closes any open NPC panel, even one in the other section.
        if (kind == 3 || kind == 4) {
            boolean bossSec = (kind == 4);
            boolean open = bossSec ? sectionBossesExpanded : sectionNpcsExpanded;
            int count = countCategory(di, bossSec);
            boolean hv = hit(mx, my, x + 6, y, w - 6, 22);
            g.drawBoxAlpha(x + 6, y, w - 6, 22, hv ? COL_ROW_HOVER : COL_ROW, 220);
            g.drawBoxBorder(x + 6, w - 6, y, 22, hv ? COL_GOLD_DIM : COL_EDGE_SOFT);
            String title = bossSec ? "Dungeon Bosses" : "Dungeon NPCs";
            String chev = open ? "[-]" : "[+]";
            g.drawString(chev + " " + title, x + 14, y + 15,
                bossSec ? COL_BOSS : COL_GOLD, 1);
            g.drawString("(" + count + ")", x + w - 36, y + 15, COL_MUTED, 0);
            if (pressed && hv) {
                if (bossSec) sectionBossesExpanded = !sectionBossesExpanded;
                else sectionNpcsExpanded = !sectionNpcsExpanded;
                expandedNpc = -1;
                return true;
            }
            return false;
        }
        // Opening one NPC closes any other, since only one index is stored; clicking the open NPC
        // closes it.
        if (kind == 5) {
            boolean hv = hit(mx, my, x + 14, y, w - 14, 20);
            boolean open = (expandedNpc == ni);
            g.drawBoxAlpha(x + 14, y, w - 14, 20, hv || open ? COL_ROW_HOVER : 0x181610, 210);
            if (hv || open) g.drawBoxBorder(x + 14, w - 14, y, 20, open ? COL_GOLD : COL_EDGE_SOFT);
            String chev = open ? "[-]" : "[+]";
            String nm = npcNames[di][ni] != null ? npcNames[di][ni] : "NPC";
            int nc = 0xffffff;
            String tag = "";
            if (npcBoss[di][ni]) { tag = "BOSS"; nc = COL_BOSS; }
            else if (npcMiniBoss[di][ni]) { tag = "MINI"; nc = COL_MINI; }
            g.drawString(chev + " " + nm, x + 20, y + 14, hv ? 0xffff00 : nc, 1);
            String lvl = "lvl " + npcLevels[di][ni];
            g.drawString(lvl, x + w - 52, y + 14, COL_LVL, 0);
            // The tag is drawn 100 px from the right edge and the level 52 px from it, with the
            // tag placed to the left of the level.
            if (tag.length() > 0) g.drawString(tag, x + w - 100, y + 14, nc, 0);
            if (pressed && hv) {
                expandedNpc = open ? -1 : ni;
                return true;
            }
            return false;
        }
        if (kind == 6) {
            // The loot body is indented 18 px and handles no clicks.
            drawLootPanel(g, x + 18, y, w - 18, di, ni);
            return false;
        }
        return false;
    }

    /**
     * The panel is 2 px shorter than its row height in rowHeight, which leaves a gap before the
     * next row. A stats line sits on top, then a three-column grid of 36 px loot cells.
     */
    private void drawLootPanel(orsc.graphics.two.GraphicsController g, int x, int y, int w, int di, int ni) {
        int lc = npcLootCounts[di][ni];
        int lootRows = (Math.max(1, lc) + 2) / 3;
        int h = lootRows * 36 + 22;
        g.drawBoxAlpha(x, y, w, h, 0x12100e, 230);
        g.drawBoxBorder(x, w, y, h, COL_EDGE_SOFT);
        g.drawBoxAlpha(x + 1, y + 1, w - 2, 1, COL_GOLD_DIM, 60);

        String stats = "Atk " + npcAtt[di][ni] + "  Str " + npcStr[di][ni]
            + "  Def " + npcDef[di][ni] + "  Hits " + npcHits[di][ni];
        g.drawString(stats, x + 8, y + 14, COL_LVL, 0);

        int lootTop = y + 18;
        // With no structured loot, the free-text drop line is shown instead, or a fallback when it
        // is empty.
        if (lc <= 0) {
            String drops = npcDrops[di][ni];
            if (drops == null || drops.length() == 0) drops = "No listed drops";
            g.drawString(drops, x + 8, lootTop + 14, COL_MUTED, 0);
            return;
        }

        // Columns are a third of the inner width but never narrower than 90 px; for example, w 300
        // gives 288/3 = 96.
        int colW = Math.max(90, (w - 12) / 3);
        for (int i = 0; i < lc; i++) {
            // Fills left to right, three per row: entry 4 lands at column 1, row 1.
            int col = i % 3, row = i / 3;
            int ix = x + 6 + col * colW;
            int iy = lootTop + 2 + row * 36;
            int itemId = npcLootIds[di][ni][i];
            int amt = npcLootAmts[di][ni][i];
            int weight = npcLootWeights[di][ni][i];
            boolean noted = npcLootNoted[di][ni][i];
            int rc = rarityColor(weight, lc, di, ni);

            g.drawBoxAlpha(ix, iy, colW - 4, 32, 0x1a1814, 220);
            g.drawBoxBorder(ix, colW - 4, iy, 32, rc);
            drawItemIcon(g, itemId, noted, ix + 2, iy + 4, 28, 20);

            // A missing definition falls back to "Item <id>"; names over 12 characters are cut to
            // 11 followed by a dot.
            ItemDef def = EntityHandler.getItemDef(itemId, noted);
            String name = def != null ? def.getName() : "Item " + itemId;
            if (name.length() > 12) name = name.substring(0, 11) + ".";
            g.drawString(name, ix + 34, iy + 12, 0xffffff, 0);
            g.drawString("x" + amt + (noted ? " noted" : ""), ix + 34, iy + 24, rc, 0);
        }
    }

    /**
     * Each weight counts at least 1 toward the total, so the total is zero only when count is
     * zero. Weights 50, 30, 15 and 5 give a total of 100, so weight 5 is 5% and shows orange. The
     * bands are up to 1% dark red, up to 4% red, up to 10% orange, up to 19% yellow, and green
     * above that; a weight of 0 rounds to 0% and shows dark red.
     */
    private int rarityColor(int weight, int count, int di, int ni) {
        int total = 0;
        for (int i = 0; i < count; i++) total += Math.max(1, npcLootWeights[di][ni][i]);
        if (total <= 0) return COL_MUTED;
        int pct = (int) Math.round(weight * 100.0 / total);
        if (pct <= 1) return 0x8b0000;
        if (pct <= 4) return 0xe02020;
        if (pct <= 10) return 0xff8c00;
        if (pct <= 19) return 0xf0d040;
        return 0x40c060;
    }

    /**
     * A grey placeholder box is drawn when there is no definition, no sprite, or any exception
     * while drawing. Otherwise the sprite goes into the given box with the item's picture and blue
     * masks.
     */
    private void drawItemIcon(orsc.graphics.two.GraphicsController g, int itemId, boolean noted,
                              int x, int y, int w, int h) {
        try {
            ItemDef def = EntityHandler.getItemDef(itemId, noted);
            if (def == null) {
                g.drawBoxAlpha(x, y, w, h, 0x303030, 180);
                return;
            }
            Sprite spr = g.spriteSelect(def);
            if (spr == null) {
                g.drawBoxAlpha(x, y, w, h, 0x303030, 180);
                return;
            }
            g.drawSpriteClipping(spr, x, y, w, h, def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
        } catch (Throwable t) {
            g.drawBoxAlpha(x, y, w, h, 0x303030, 180);
        }
    }

    // ---- mouse wheel ------------------------------------------------------

    public void onMouseWheel(int rot) {
        // The wheel is ignored while hidden, before a group is chosen, during the run view, when
        // nothing scrolls, or when the cursor is outside the last finder view.
        if (!visible || groupMode < 0) return;
        if (mc.dungeonOverlayMode == 3 || mc.dungeonOverlayMode == 4) return;
        if (scrollViewW <= 0 || scrollMax <= 0) return;
        if (!hit(mc.mouseX, mc.mouseY, scrollViewX, scrollViewY, scrollViewW, scrollViewH)) return;
        // The step is 36 px per notch in the sign's direction, doubled for larger rotations: rot 3
        // gives 72. The result is clamped to 0..scrollMax.
        int step = rot > 0 ? 36 : -36;
        if (rot > 1 || rot < -1) step *= 2;
        scroll += step;
        if (scroll < 0) scroll = 0;
        if (scroll > scrollMax) scroll = scrollMax;
    }

    /**
     * The scroll parameter shadows the field, so a track click writes this.scroll. When nothing
     * scrolls, the whole track is filled solid.
     */
    private void drawScrollbar(orsc.graphics.two.GraphicsController g, int x, int y, int h,
                               int scroll, int maxScroll, int visibleH, int totalH,
                               int mx, int my, int mouseDown) {
        g.drawBoxAlpha(x, y, 6, h, 0x302818, 220);
        g.drawBoxBorder(x, 6, y, h, COL_EDGE_SOFT);
        if (maxScroll <= 0 || totalH <= visibleH) {
            g.drawBox(x, y, 6, h, 0x706040);
            return;
        }
        // The thumb height is proportional to visible/total, at least 14 px and at most the track:
        // h 150, visibleH 180 and totalH 360 give 75. At half of maxScroll, thumbY is y + 75 * 1/2
        // = y + 37.
        int thumbH = Math.max(14, h * visibleH / Math.max(1, totalH));
        if (thumbH > h) thumbH = h;
        int thumbY = y + (h - thumbH) * scroll / Math.max(1, maxScroll);
        g.drawBox(x, thumbY, 6, thumbH, COL_GOLD);
        // A press anywhere in the track, with 2 px of slack on each side, jumps scroll to the
        // matching fraction: a press 50 px into a 150 px track with maxScroll 300 gives 100.
        if (mouseDown == 1 && hit(mx, my, x - 2, y, 10, h)) {
            int rel = my - y;
            int ns = rel * maxScroll / Math.max(1, h);
            if (ns < 0) ns = 0;
            if (ns > maxScroll) ns = maxScroll;
            this.scroll = ns;
        }
    }

    // ---- helpers ----------------------------------------------------------

    private static String safe(String s) { return s == null ? "" : s; }

    /**
     * These are fixed values in code, not from the catalog; any id other than 1 to 3 shows Normal.
     * Elite renders as "Guthix Elite · party 2+ · HP 10000 Def 163 · x3 XP · 8 Loot Rolls", and
     * the party part appears only when more than one player is needed.
     */
    private static String[] difficultyBreakdown(int diff) {
        int hp = 5000, def = 140, minParty = 1, lootRolls = 4;
        double xpM = 1.0;
        String name = "Normal";
        if (diff == 1) { name = "Hard"; hp = 8000; def = 149; xpM = 2.0; lootRolls = 6; }
        else if (diff == 2) { name = "Elite"; hp = 10000; def = 163; xpM = 3.0; minParty = 2; lootRolls = 8; }
        else if (diff == 3) { name = "Legendary"; hp = 12000; def = 177; xpM = 5.0; minParty = 3; lootRolls = 12; }
        String line = "Guthix " + name
            + (minParty > 1 ? " \u00b7 party " + minParty + "+" : "")
            + " \u00b7 HP " + hp + " Def " + def
            + " \u00b7 x" + trimMult(xpM) + " XP"
            + " \u00b7 " + lootRolls + " Loot Rolls";
        return new String[]{ line };
    }

    /**
     * Values within 0.01 of a whole number print as integers, so 2.0 gives "2" while 1.5 stays
     * "1.5".
     */
    private static String trimMult(double m) {
        if (Math.abs(m - Math.rint(m)) < 0.01) return String.valueOf((int) Math.rint(m));
        return String.valueOf(m);
    }

    /**
     * Shifts the start left by half the string width in the given font; y is the text baseline.
     */
    private static void drawCentered(orsc.graphics.two.GraphicsController g, String str, int cx, int y, int color, int font) {
        g.drawString(str, cx - g.stringWidth(font, str) / 2, y, color, font);
    }

    /**
     * Half-open bounds: the right and bottom edges are outside, so boxes that touch never both
     * report a hit.
     */
    private static boolean hit(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }
}
