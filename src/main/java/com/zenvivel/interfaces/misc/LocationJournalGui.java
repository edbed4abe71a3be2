/*
 * Draws and drives a movable, resizable panel for one location journal, with a scrollable task
 * list on the left (tier header rows mixed with task rows) and the selected task's details on the
 * right. Progress, claimed flags and reward text arrive through the setters keyed by journal id
 * and stable task id. They are stored in per-journal arrays indexed by each task's position in the
 * journal definition. show and resetAll also point three fields at the open journal's arrays.
 * onRender is called each frame: it ticks the frame, draws both panes and turns clicks into
 * selection changes or claim requests sent through the client.
 */
package com.zenvivel.interfaces.misc;

import com.zenvivel.interfaces.FloatingFrame;

import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

/**
 * Location Journal: a single journal's tasks grouped by tier, with a detail pane.
 */
public final class LocationJournalGui {
    private static final int DEF_W = 520;
    private static final int DEF_H = 308;
    private static final int LIST_W = 188;
    /**
     * Pixel height of one list row; VISIBLE_ROWS such rows are drawn at once, and that count also
     * sets how far the list may scroll.
     */
    private static final int ROW = 13;
    private static final int VISIBLE_ROWS = 16;

    private final mudclient mc;
    private final FloatingFrame frame = new FloatingFrame(DEF_W, DEF_H);
    /**
     * Mirrors the frame's current size, refreshed at the start of each onRender because the frame
     * can be resized by the user.
     */
    private int W = DEF_W;
    private int H = DEF_H;
    private boolean visible;

    private LocationJournalDef.Journal journal;
    private int[] progress; // points to the active journal's per-journal array
    private boolean[] claimed; // points to the active journal's per-journal array
    private String[] rewards; // points to the active journal's per-journal array
    // Per-journal state, indexed by journal id.
    private final int[][] progressByJournal = new int[32][];
    private final boolean[][] claimedByJournal = new boolean[32][];
    private final String[][] rewardByJournal = new String[32][];
    /**
     * Index into journal.tasks, not into list rows; it is only ever set to 0 or to a real task
     * index, so the detail pane's intro branch shows only for a journal with no tasks.
     */
    private int selected = 0;
    /**
     * Number of list rows, headers included, scrolled off above the top of the list pane.
     */
    private int listScroll;

    public LocationJournalGui(mudclient mc) { this.mc = mc; }

    public boolean isVisible() { return visible; }

    /** Show the journal. */
    public void show(LocationJournalDef.Journal def) {
        frame.resetPlace();
        this.journal = def;
        this.visible = true;
        // Selection and scroll are reset so indexes from a previously shown, possibly larger
        // journal cannot carry over.
        this.selected = 0;
        this.listScroll = 0;
        // The active fields alias the stored per-journal arrays, so later by-task-id updates for
        // this journal appear in the open view without rebinding.
        this.progress = progressArray(def);
        this.claimed = claimedArray(def);
        this.rewards = rewardArray(def);
    }

    /** Reset all local journal caches. */
    public void resetAll() {
        // Drops every journal's arrays; they are reallocated, zeroed, on next access.
        for (int i = 0; i < progressByJournal.length; i++) {
            progressByJournal[i] = null;
            claimedByJournal[i] = null;
            rewardByJournal[i] = null;
        }
        progress = null;
        claimed = null;
        rewards = null;
        // Rebinds the open journal to fresh arrays, so the active fields and the by-task-id
        // setters keep writing and reading the same storage.
        if (journal != null) {
            progress = progressArray(journal);
            claimed = claimedArray(journal);
            rewards = rewardArray(journal);
        }
    }

    /**
     * Clear one journal's local progress, claimed state and rewards.
     */
    public void clearJournal(int journalId) {
        // Ids unknown to LocationJournalDef are ignored.
        LocationJournalDef.Journal def = LocationJournalDef.byId(journalId);
        if (def == null) return;
        int[] store = progressArray(def);
        boolean[] claimedStore = claimedArray(def);
        String[] rewardStore = rewardArray(def);
        // Arrays are cleared in place rather than replaced, so an open view aliasing them shows
        // the cleared state at once; for a journal never seen before this allocates its arrays
        // first.
        for (int i = 0; i < store.length; i++) store[i] = 0;
        for (int i = 0; i < claimedStore.length; i++) claimedStore[i] = false;
        for (int i = 0; i < rewardStore.length; i++) rewardStore[i] = null;
    }

    /** Store server progress by stable task id for the requested journal. */
    public void setProgressByTaskId(int journalId, int taskId, int value) {
        // Looks up the task's position by linear search on its stable id; an unknown task id is
        // ignored and on duplicate ids only the first match is written.
        LocationJournalDef.Journal def = LocationJournalDef.byId(journalId);
        if (def == null) return;
        int[] store = progressArray(def);
        for (int i = 0; i < def.tasks.length; i++) {
            if (def.tasks[i].id == taskId) {
                // Negative server values are stored as 0, e.g. -3 becomes 0.
                store[i] = Math.max(0, value);
                return;
            }
        }
    }

    /** Store server claimed state by stable task id for the requested journal. */
    public void setClaimedByTaskId(int journalId, int taskId, boolean value) {
        // Same lookup rules as setProgressByTaskId: unknown journal or task ids are ignored, first
        // match wins.
        LocationJournalDef.Journal def = LocationJournalDef.byId(journalId);
        if (def == null) return;
        boolean[] store = claimedArray(def);
        for (int i = 0; i < def.tasks.length; i++) {
            if (def.tasks[i].id == taskId) {
                store[i] = value;
                return;
            }
        }
    }

    /** Store server reward text by stable task id. */
    public void setRewardByTaskId(int journalId, int taskId, String reward) {
        LocationJournalDef.Journal def = LocationJournalDef.byId(journalId);
        if (def == null) return;
        String[] store = rewardArray(def);
        for (int i = 0; i < def.tasks.length; i++) {
            if (def.tasks[i].id == taskId) {
                // A null or empty reward is stored as given; rewardText then falls back to the
                // task's default reward.
                store[i] = reward;
                return;
            }
        }
    }

    /** Return the per-journal progress array, allocating on first access. */
    private int[] progressArray(LocationJournalDef.Journal def) {
        // A null definition falls back to LUMBRIDGE. If the stored array's length no longer
        // matches the task count it is replaced by a zeroed one and old values are lost, e.g. a
        // stored length of 10 against a definition with 12 tasks gives a new 12-slot array of
        // zeros.
        if (def == null) def = LocationJournalDef.LUMBRIDGE;
        int id = def.id;
        if (id < 0 || id >= progressByJournal.length) id = 0;
        if (progressByJournal[id] == null || progressByJournal[id].length != def.tasks.length) {
            progressByJournal[id] = new int[def.tasks.length];
        }
        return progressByJournal[id];
    }

    /**
     * Same null, id-range and length rules as progressArray, for the claimed flags.
     */
    private boolean[] claimedArray(LocationJournalDef.Journal def) {
        if (def == null) def = LocationJournalDef.LUMBRIDGE;
        int id = def.id;
        if (id < 0 || id >= claimedByJournal.length) id = 0;
        if (claimedByJournal[id] == null || claimedByJournal[id].length != def.tasks.length) {
            claimedByJournal[id] = new boolean[def.tasks.length];
        }
        return claimedByJournal[id];
    }

    /**
     * Same null, id-range and length rules as progressArray, for the reward strings.
     */
    private String[] rewardArray(LocationJournalDef.Journal def) {
        if (def == null) def = LocationJournalDef.LUMBRIDGE;
        int id = def.id;
        if (id < 0 || id >= rewardByJournal.length) id = 0;
        if (rewardByJournal[id] == null || rewardByJournal[id].length != def.tasks.length) {
            rewardByJournal[id] = new String[def.tasks.length];
        }
        return rewardByJournal[id];
    }

    /**
     * Tries the active rewards field first, then the stored array of the open journal (or
     * LUMBRIDGE), and finally the task's built-in reward; an empty string counts as absent, so a
     * server-sent "" shows the default.
     */
    private String rewardText(LocationJournalDef.Task task, int index) {
        if (rewards != null && index >= 0 && index < rewards.length && rewards[index] != null && rewards[index].length() > 0) {
            return rewards[index];
        }
        LocationJournalDef.Journal def = journal;
        if (def == null) def = LocationJournalDef.LUMBRIDGE;
        String[] store = rewardArray(def);
        if (index >= 0 && index < store.length && store[index] != null && store[index].length() > 0) {
            return store[index];
        }
        return task.reward;
    }

    public void hide() { this.visible = false; }

    /**
     * Writes by task position into the open journal only; ignored when nothing is bound or the
     * index is out of range, and negative values are clamped to 0.
     */
    public void setProgress(int taskIndex, int value) {
        if (progress != null && taskIndex >= 0 && taskIndex < progress.length)
            progress[taskIndex] = Math.max(0, value);
    }

    /**
     * Reads only the active field, so with nothing bound every task reads as 0 progress.
     */
    public int getProgress(int taskIndex) {
        if (progress != null && taskIndex >= 0 && taskIndex < progress.length)
            return progress[taskIndex];
        return 0;
    }

    /** Draws panel. Returns true while visible. */
    public boolean onRender(GraphicsController g) {
        // Returning false tells the caller nothing was drawn this frame.
        if (!visible || journal == null) return false;
        frame.tick(mc, 14, 168);
        // Size is read after tick so a resize made this frame is already used for layout.
        W = frame.w; H = frame.h;
        int x = frame.x, y = frame.y;
        int mx = mc.mouseX, my = mc.mouseY;
        // A left click is seen only while mouseButtonClick is 1; each handler zeroes it once used
        // so later UI code in the same frame does not act on it again.
        boolean click = (mc.mouseButtonClick == 1);

        // Frame
        int titleCol = 0x2C2416;
        int paper = 0x4A3C28;
        g.drawBox(x, y, W, 14, titleCol);
        g.drawBoxAlpha(x, y + 14, W, H - 14, paper, 220);
        g.drawBoxBorder(x, W, y, H, 0);
        g.drawString(journal.title, x + 6, y + 11, 0xE0C078, 1);
        // Claimable count + Collect-all
        int claimable = unclaimedCount();
        String countStr = doneCount() + " / " + journal.tasks.length + " points";
        if (claimable > 0) countStr = countStr + "  ·  " + claimable + " to collect";
        g.drawString(countStr, x + 200, y + 11, 0xE0C078, 1);
        if (claimable > 0) {
            // The link's hit box is 90 by 14 pixels in the title bar, starting 168 pixels left of
            // the right edge.
            int cx = x + W - 168;
            boolean cOver = hit(mx, my, cx, y, 90, 14);
            g.drawString(cOver ? "@yel@Collect all" : "@lre@Collect all", cx + 4, y + 11, 0xFFFFFF, 1);
            if (click && cOver) { collectAll(); mc.mouseButtonClick = 0; }
        }
        // Close button
        boolean overClose = hit(mx, my, x + W - 70, y, 68, 14);
        g.drawString(overClose ? "@yel@Close" : "Close", x + W - 52, y + 11, 0xFFFFFF, 1);
        // Returning straight away skips drawing the panes on the frame the panel closes.
        if (click && overClose) { hide(); mc.mouseButtonClick = 0; return true; }

        // Task list pane and detail pane
        int listX = x + 4, listY = y + 20, listH = H - 28;
        g.drawBoxAlpha(listX, listY, LIST_W, listH, 0x2A2218, 200);
        g.drawBoxBorder(listX, LIST_W, listY, listH, 0x1A140C);
        // The detail pane starts 6 px right of the list; with the default W of 520, detW is 316,
        // so it spans x+198 to x+514, leaving 6 px on the right.
        int detX = listX + LIST_W + 6;
        int detW = W - LIST_W - 16;
        g.drawBoxAlpha(detX, listY, detW, listH, 0x3A2E1C, 200);
        g.drawBoxBorder(detX, detW, listY, listH, 0x1A140C);

        // Both panes get the same click flag; selecting a row in the list redraws the detail pane
        // for the new task in the same frame.
        drawTaskList(g, listX, listY, listH, mx, my, click);
        drawTaskDetail(g, detX, listY, detW, listH, mx, my, click);

        if (click) mc.mouseButtonClick = 0;
        frame.drawResizeGrip(g);
        return true;
    }

    // ─────────────────────────────── wheel scroll ───────────────────────────────
    /** Scrolls the task list by 2 rows per wheel tick; positive scrolls down. */
    public void onMouseWheel(int sign) {
        // Only the sign matters: any positive value moves down two rows and any negative value up
        // two.
        if (!visible || journal == null) return;
        if (sign == 0) return;
        int total = listRowCount();
        // Example: 40 rows gives maxScroll 24, so a scroll of 23 plus 2 is clamped to 24.
        int maxScroll = Math.max(0, total - VISIBLE_ROWS);
        int step = sign > 0 ? 2 : -2;
        listScroll += step;
        if (listScroll < 0) listScroll = 0;
        if (listScroll > maxScroll) listScroll = maxScroll;
    }

    private int listRowCount() {
        // One header row per tier change; tasks are not strictly grouped by tier.
        int rows = journal.tasks.length;
        for (int t = 0; t < journal.tasks.length; t++) {
            if (t == 0 || journal.tasks[t].tier != journal.tasks[t - 1].tier) rows++;
        }
        return rows;
    }

    // ─────────────────────────────── task list (scrollable) ───────────────────────────────
    private void drawTaskList(GraphicsController g, int lx, int ly, int lh, int mx, int my, boolean click) {
        // Build a flat row list: either task rows or tier headers.
        int total = listRowCount();
        // Sized to one row per task and one per tier change; the loops below bound themselves by
        // rIdx.
        int[] rowType = new int[total];   // 0 = header, otherwise task index + 1
        String[] rowText = new String[total];
        int rIdx = 0;
        // Starting at -1 forces a header before the first task; the header rule matches
        // listRowCount, so rIdx never passes total.
        int lastTier = -1;
        for (int t = 0; t < journal.tasks.length; t++) {
            LocationJournalDef.Task tk = journal.tasks[t];
            if (tk.tier != lastTier) {
                rowType[rIdx] = 0;
                // The task's tier is used directly as an index into TIER_NAMES.
                rowText[rIdx] = "@lre@" + LocationJournalDef.TIER_NAMES[tk.tier];
                rIdx++;
                lastTier = tk.tier;
            }
            // Task rows store index + 1 so that 0 stays free to mark a header.
            rowType[rIdx] = t + 1;
            // A task with progressMax 0 never counts as done, whatever its progress.
            boolean done = getProgress(t) >= tk.progressMax && tk.progressMax > 0;
            boolean progress = getProgress(t) > 0;
            boolean claimed = isClaimed(t);
            String color;
            // Done and collected is green, done but uncollected is orange with a trailing " *",
            // partial progress is yellow and untouched is red.
            if (done) color = claimed ? "@gre@" : "@or1@";
            else if (progress) color = "@yel@";
            else color = "@red@";
            String marker = done && !claimed ? " *" : "";
            rowText[rIdx] = color + tk.title + marker;
            rIdx++;
        }
        int maxScroll = Math.max(0, rIdx - VISIBLE_ROWS);
        // Re-clamping here against rIdx keeps the list from scrolling past its rows.
        if (listScroll > maxScroll) listScroll = maxScroll;

        for (int i = 0; i < VISIBLE_ROWS; i++) {
            int idx = i + listScroll;
            if (idx >= rIdx) break;
            // The highlight and hit box start 10 px above the text's y coordinate and are one ROW
            // tall.
            int rowY = ly + 4 + i * ROW;
            int type = rowType[idx];
            int taskIdx = type - 1;
            boolean isHeader = type == 0;
            boolean selected = !isHeader && taskIdx == this.selected;
            if (selected) g.drawBoxAlpha(lx + 1, rowY - 10, LIST_W - 2, ROW, 0x6B5428, 180);
            boolean over = hit(mx, my, lx, rowY - 10, LIST_W, ROW);
            g.drawString(rowText[idx], lx + 4, rowY, isHeader ? 0xE0C078 : 0xFFFFFF, 0);
            if (click && over) {
                if (isHeader) {
                    // Snap selection to first uncollected task in this tier.
                    int tier = headerTier(rowText[idx]);
                    int target = firstUnclaimedInTier(tier);
                    if (target < 0) target = firstTaskInTier(tier);
                    if (target >= 0) this.selected = target;
                } else this.selected = taskIdx;
            }
        }
        // Footer: done count
        g.drawBoxAlpha(lx + 1, ly + lh - 16, LIST_W - 2, 15, 0x2C2416, 220);
        g.drawString(doneCount() + " / " + journal.tasks.length + " points", lx + 4, ly + lh - 4, 0xE0C078, 0);
    }

    public int doneCount() {
        // With no journal open this counts LUMBRIDGE, so callers can read totals while the panel
        // is closed.
        return doneCount(journal == null ? LocationJournalDef.LUMBRIDGE : journal);
    }

    public int doneCount(LocationJournalDef.Journal def) {
        if (def == null) return 0;
        // Reads stored arrays rather than the active field, so any journal can be counted, not
        // just the open one.
        int[] store = progressArray(def);
        int n = 0;
        for (int i = 0; i < def.tasks.length; i++) {
            if (store[i] >= def.tasks[i].progressMax && def.tasks[i].progressMax > 0) n++;
        }
        return n;
    }

    public int taskCount() { return taskCount(journal == null ? LocationJournalDef.LUMBRIDGE : journal); }

    public int taskCount(LocationJournalDef.Journal def) {
        return def == null ? 0 : def.tasks.length;
    }

    /**
     * Prefers the active field and falls back to the stored array of the open journal, or
     * LUMBRIDGE when none is open.
     */
    private boolean isClaimed(int taskIndex) {
        if (claimed != null && taskIndex >= 0 && taskIndex < claimed.length)
            return claimed[taskIndex];
        LocationJournalDef.Journal def = journal == null ? LocationJournalDef.LUMBRIDGE : journal;
        boolean[] store = claimedArray(def);
        return taskIndex >= 0 && taskIndex < store.length && store[taskIndex];
    }

    /** Count of tasks that are complete + not yet collected. Drives the Collect button. */
    private int unclaimedCount() {
        return unclaimedCount(journal == null ? LocationJournalDef.LUMBRIDGE : journal);
    }

    private int unclaimedCount(LocationJournalDef.Journal def) {
        if (def == null) return 0;
        int[] store = progressArray(def);
        boolean[] cl = claimedArray(def);
        int n = 0;
        for (int i = 0; i < def.tasks.length; i++) {
            // Counts tasks that meet the same done test as the list colours and whose claimed flag
            // is still false.
            if (store[i] >= def.tasks[i].progressMax && def.tasks[i].progressMax > 0 && !cl[i]) n++;
        }
        return n;
    }

    // ─────────────────────────────── task detail ───────────────────────────────
    private void drawTaskDetail(GraphicsController g, int dx, int dy, int dw, int dh, int mx, int my, boolean click) {
        if (selected < 0 || selected >= journal.tasks.length) {
            // No task picked — show journal intro.
            wrap(g, journal.intro, dx + 6, dy + 16, dw - 12, 0xE8DCC0);
            return;
        }
        LocationJournalDef.Task t = journal.tasks[selected];
        // yy tracks the y of the next line and moves down after each section.
        int yy = dy + 14;
        g.drawString(t.title, dx + 6, yy, 0xE0C078, 1); yy += 16;
        // Tier label
        g.drawString(LocationJournalDef.TIER_NAMES[t.tier] + "  ·  " + progressLabel(t, selected),
                dx + 6, yy, 0xC8B890, 0);
        yy += 16;
        g.drawLineHoriz(dx + 4, yy - 6, dw - 8, 0x1A140C);
        yy += 2;

        // Objective
        g.drawString("Objective", dx + 6, yy, 0xE0C078, 1); yy += 13;
        // wrap returns the y just below its last line; 8 more pixels separate sections.
        yy = wrap(g, t.objective, dx + 6, yy, dw - 12, 0xFFFFFF) + 8;
        // Reqs
        g.drawString("Requirements", dx + 6, yy, 0xE0C078, 1); yy += 13;
        for (String r : t.requirements) {
            g.drawString("- " + r, dx + 6, yy, 0xE8DCC0, 0); yy += 12;
        }
        yy += 4;
        g.drawString("Information", dx + 6, yy, 0xE0C078, 1); yy += 13;
        yy = wrap(g, t.information, dx + 6, yy, dw - 12, 0xE8DCC0) + 8;
        g.drawString("Progress", dx + 6, yy, 0xE0C078, 1); yy += 13;
        g.drawString(progressLabel(t, selected), dx + 6, yy, progressColor(t, selected), 0); yy += 16;
        g.drawString("Reward", dx + 6, yy, 0xE0C078, 1); yy += 13;
        yy = wrap(g, rewardText(t, selected), dx + 6, yy, dw - 12, 0xE8DCC0) + 6;

        boolean done = getProgress(selected) >= t.progressMax && t.progressMax > 0;
        boolean claimed = isClaimed(selected);
        // The Collect button shows only for a complete, uncollected task; a collected one shows a
        // label instead.
        if (done && !claimed) {
            int btnW = 90, btnH = 16;
            int bx = dx + 6;
            // The button's top is capped at 22 px above the pane's bottom, so long text cannot
            // push it out of the pane; it may then overlap the text.
            int by = Math.min(yy, dy + dh - 22);
            boolean over = hit(mx, my, bx, by, btnW, btnH);
            g.drawBoxAlpha(bx, by, btnW, btnH, over ? 0x6B5428 : 0x3A2E1C, 220);
            g.drawBoxBorder(bx, btnW, by, btnH, 0xE0C078);
            g.drawString(over ? "@yel@Collect" : "@lre@Collect", bx + 18, by + 12, 0xFFFFFF, 0);
            if (click && over) {
                // Only a request is sent; nothing here sets the claimed flag, so the button stays
                // until the server's state arrives through setClaimedByTaskId.
                mc.sendLocationJournalClaim(journal.id, t.id);
                mc.mouseButtonClick = 0;
            }
        } else if (done && claimed) {
            g.drawString("@gre@Collected", dx + 6, yy + 12, 0x55DD55, 0);
        }
    }

    private String progressLabel(LocationJournalDef.Task t, int idx) {
        int progress = getProgress(idx);
        // A progressMax of 1 or less is treated as a single step with no count shown.
        if (t.progressMax <= 1) {
            return progress >= 1 ? "Complete" : "Not started";
        }
        // Overshoot is capped in the text: with progressMax 5, progress 7 reads "Complete (5/5)"
        // and progress 2 reads "In progress (2/5)".
        if (progress >= t.progressMax) {
            return "Complete (" + t.progressMax + "/" + t.progressMax + ")";
        }
        if (progress <= 0) {
            return "Not started (0/" + t.progressMax + ")";
        }
        return "In progress (" + progress + "/" + t.progressMax + ")";
    }

    /**
     * Send a claim for every task in this journal that is complete + not yet collected;
     * if there are none, send a single claim with taskId 255.
     */
    private void collectAll() {
        if (journal == null) return;
        int[] store = progressArray(journal);
        boolean[] cl = claimedArray(journal);
        int claims = 0;
        // Claims go out in task-index order, one per complete, uncollected task, using the same
        // test as unclaimedCount.
        for (int t = 0; t < journal.tasks.length; t++) {
            LocationJournalDef.Task tk = journal.tasks[t];
            if (store[t] >= tk.progressMax && tk.progressMax > 0 && !cl[t]) {
                mc.sendLocationJournalClaim(journal.id, tk.id);
                claims++;
            }
        }
        if (claims <= 0) {
            mc.sendLocationJournalClaim(journal.id, 255);
        }
    }

    /** Convert a tier-header row label back to its tier index. */
    private int headerTier(String label) {
        // Labels carry a colour prefix, so names are matched with contains rather than equals; the
        // first tier name found in the label wins.
        if (label == null) return -1;
        for (int i = 0; i < LocationJournalDef.TIER_NAMES.length; i++) {
            if (label.contains(LocationJournalDef.TIER_NAMES[i])) return i;
        }
        return -1;
    }

    private int firstUnclaimedInTier(int tier) {
        if (journal == null || tier < 0) return -1;
        // Scans the whole journal in index order, so a tier split across several headers can
        // select a task under a different header of the same tier.
        for (int t = 0; t < journal.tasks.length; t++) {
            LocationJournalDef.Task tk = journal.tasks[t];
            if (tk.tier != tier) continue;
            if (getProgress(t) >= tk.progressMax && tk.progressMax > 0 && !isClaimed(t)) return t;
        }
        return -1;
    }

    private int firstTaskInTier(int tier) {
        if (journal == null || tier < 0) return -1;
        for (int t = 0; t < journal.tasks.length; t++) {
            if (journal.tasks[t].tier == tier) return t;
        }
        return -1;
    }

    /**
     * Uses the same done test as the list colours but ignores the claimed flag.
     */
    private int progressColor(LocationJournalDef.Task t, int idx) {
        int progress = getProgress(idx);
        if (progress >= t.progressMax && t.progressMax > 0) return 0x55DD55;   // green
        if (progress > 0) return 0xE0C078;                        // gold (partial)
        return 0xCC6666;                                          // red (not started)
    }

    // Word-wraps text into the panel width; returns next y.
    private int wrap(GraphicsController g, String text, int x, int y, int max, int col) {
        // Greedy wrap on single spaces: words are added while the font-0 width stays within max,
        // and a word wider than max is still drawn alone on its own line; each line takes 12 px.
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        int yy = y;
        for (int w = 0; w < words.length; w++) {
            String next = line.length() == 0 ? words[w] : line + " " + words[w];
            if (g.stringWidth(0, next) > max && line.length() > 0) {
                g.drawString(line.toString(), x, yy, col, 0);
                yy += 12;
                line = new StringBuilder(words[w]);
            } else {
                line = new StringBuilder(next);
            }
        }
        // Empty text leaves the line empty, so nothing is drawn and y is returned unchanged.
        if (line.length() > 0) {
            g.drawString(line.toString(), x, yy, col, 0);
            yy += 12;
        }
        return yy;
    }

    /**
     * The rectangle is half-open: the left and top edges count as hits, the right and bottom edges
     * do not.
     */
    private static boolean hit(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }
}
