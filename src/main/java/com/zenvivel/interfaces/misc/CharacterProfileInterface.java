/*
 * Shows one player's overall rank, total level, total XP and per-skill rank, level and XP in a
 * window the user can drag and resize. open() puts it in a loading state and recenters it, then
 * apply() or applyNotFound() replaces that state with the server's answer. onRender, called each
 * frame, first ticks the FloatingFrame so drag and resize run, then draws and consumes clicks
 * inside the box. The scroll offset is shared: onMouseWheel only keeps it non-negative, and
 * onRender caps it by how many rows fit at the current height.
 */
package com.zenvivel.interfaces.misc;

import com.zenvivel.interfaces.FloatingFrame;

import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

/**
 * Movable character profile window built on the draggable FloatingFrame.
 * It only renders the stats handed to it via {@link #apply}.
 */
public final class CharacterProfileInterface {

    /**
     * Row index for SKILL_NAMES, SKILL_COLOR, levels, xp and ranks; each holds 22 entries in the
     * same skill order.
     */
    private static final int SKILL_COUNT = 22;
    private static final String[] SKILL_NAMES = new String[]{
            "Attack", "Defense", "Strength", "Hits", "Ranged", "Prayer",
            "Magic", "Cooking", "Woodcut", "Fletching", "Fishing",
            "Firemaking", "Crafting", "Smithing", "Mining", "Herblaw",
            "Agility", "Thieving", "Runecraft", "Harvesting", "Summoning", "Construction"};
    private static final int[] SKILL_COLOR = new int[]{
            0xC04040, 0x8080C0, 0xC04040, 0xC02020, 0x80A040,
            0x4080FF, 0xC040FF, 0xA0703C, 0x2E8B57, 0x2E8B57,
            0x4080C0, 0xC08040, 0xA0703C, 0x909090, 0x808080,
            0x40A040, 0xD0B040, 0x603060, 0x40C0C0, 0x60A030,
            0xC08040, 0xC0A060};

    /** Default startup size. */
    private static final int DEF_W = 400, DEF_H = 280;
    /**
     * Copied from frame.w and frame.h after each tick, so all layout below follows the live size.
     */
    private int W = DEF_W, H = DEF_H;	// written from the live frame each render

    /**
     * The two-argument constructor gives a minimum size of 200x140.
     */
    private final FloatingFrame frame = new FloatingFrame(DEF_W, DEF_H);

    private final mudclient mc;
    private boolean visible, loading, notFound;

    private String username = "";
    private int overallRank, totalLevel, scroll;
    private long totalXp;
    private final int[] levels = new int[SKILL_COUNT];
    private final long[] xp = new long[SKILL_COUNT];
    private final int[] ranks = new int[SKILL_COUNT];

    public CharacterProfileInterface(mudclient mc) {
        this.mc = mc;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Open (or re-open for another player) in a loading state, recentered at the default size. */
    public void open(String name) {
        // resetPlace also restores 400x280, so every reopen starts centered at the default size on
        // the next tick.
        frame.resetPlace();
        visible = true;
        loading = true;
        notFound = false;
        username = name == null ? "" : name;
        scroll = 0;
        overallRank = totalLevel = 0;
        totalXp = 0;
        SkillIcons.ensureLoaded();   // load skill icons once
    }

    public void close() {
        visible = false;
        loading = false;
    }

    /** Server payload arrived. */
    public void apply(String name, int overallRank, int totalLevel, long totalXp, int[] levels, long[] xp, int[] ranks) {
        this.username = name;
        this.overallRank = overallRank;
        this.totalLevel = totalLevel;
        this.totalXp = totalXp;
        // Only the first n skills are overwritten; xp and ranks are read with the same index, so
        // they must be at least as long as n.
        int n = levels == null ? 0 : Math.min(SKILL_COUNT, levels.length);
        for (int i = 0; i < n; i++) {
            this.levels[i] = levels[i];
            this.xp[i] = xp[i];
            this.ranks[i] = ranks[i];
        }
        this.loading = false;
        this.notFound = false;
        this.visible = true;
        this.scroll = 0;
    }

    public void applyNotFound() {
        loading = false;
        notFound = true;
        visible = true;
    }

    /** Mouse wheel scrolls the skill list. */
    public void onMouseWheel(int rot) {
        if (!visible) {
            return;
        }
        // Each wheel notch moves two rows; the upper bound depends on window height and is applied
        // in onRender.
        scroll += (rot > 0 ? 2 : -2);
        if (scroll < 0) {
            scroll = 0;
        }
    }

    /** Render + full mouse policy. Returns whether the window is open. */
    public boolean onRender(GraphicsController g) {
        if (!visible) {
            return false;
        }
        // Drag-move + bottom-right resize (drives mc.mouseButtonClick swallow while dragging).
        frame.tick(mc, 12, 90);
        W = frame.w;
        H = frame.h;

        int x = frame.x, y = frame.y;
        // Read after tick, which zeroes mouseButtonClick while dragging or resizing, so releasing
        // a drag never counts as a click here.
        boolean clicked = mc.mouseButtonClick == 1;
        int mx = mc.mouseX, my = mc.mouseY;

        // Frame + title bar.
        g.drawBox(x, y, W, 12, 0xC0);
        g.drawBoxAlpha(x, y + 12, W, H - 12, 0x2A3A2A, 200);
        g.drawBoxBorder(x, W, y, H, 0xffffff);
        g.drawString("Character", x + 4, y + 10, 0xffffff, 1);
        int cClose = hit(mx, my, x + W - 90, y, 88, 12) ? 0xFF4040 : 0xffffff;
        g.drawString("Click to close", x + W - 4 - g.stringWidth(1, "Click to close"), y + 10, cClose, 1);
        if (clicked && hit(mx, my, x + W - 90, y, 88, 12)) {
            close();
            mc.mouseButtonClick = 0;
            return true;
        }

        if (loading) {
            drawCentered(g, "Loading " + username + "...", x + W / 2, y + H / 2, 0xFFFF00, 1);
            // Swallow clicks while waiting.
            if (clicked && hit(mx, my, x, y, W, H)) {
                mc.mouseButtonClick = 0;
            }
            // Drawn last so the grip sits on top of the loading message.
            frame.drawResizeGrip(g);
            return true;
        }
        if (notFound) {
            drawCentered(g, "Player not found", x + W / 2, y + H / 2, 0xFF8080, 1);
            if (clicked && hit(mx, my, x, y, W, H)) {
                mc.mouseButtonClick = 0;
            }
            frame.drawResizeGrip(g);
            return true;
        }

        int cy = y + 28;
        g.drawString(username, x + 10, cy, 0xFFFF00, 3);
        cy += 14;
        g.drawString("Overall rank: " + formatNum(overallRank), x + 10, cy, 0xffffff, 1);
        cy += 13;
        g.drawString("Total level: " + formatNum(totalLevel) + "   Total XP: " + formatNum(totalXp),
                x + 10, cy, 0xffffff, 1);
        cy += 16;

        // Column header.
        g.drawBoxAlpha(x + 8, cy - 2, W - 16, 14, 0x101820, 220);
        g.drawString("Skill", x + 12, cy + 9, 0xffffff, 1);
        g.drawString("Rank", x + 140, cy + 9, 0xffffff, 1);
        g.drawString("Level", x + 220, cy + 9, 0xffffff, 1);
        g.drawString("XP", x + 290, cy + 9, 0xffffff, 1);
        cy += 16;

        int listTop = cy;
        // The 14 px gap below the list keeps rows clear of the resize grip. At the default 280
        // height the list starts at y+87, so listH is 179, visRows is 12 and maxScroll is 10.
        int listH = y + H - 14 - listTop;
        int rowH = 14;
        int visRows = listH / rowH;
        int maxScroll = SKILL_COUNT - visRows;
        if (maxScroll < 0) {
            maxScroll = 0;
        }
        if (scroll < 0) {
            scroll = 0;
        }
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }

        g.drawBoxAlpha(x + 8, listTop, W - 16, listH, 0x182818, 150);
        for (int r = 0; r < visRows; r++) {
            int i = scroll + r;
            if (i >= SKILL_COUNT) {
                break;
            }
            // Baseline for text in row r; icons and colour boxes are placed relative to it.
            int ry = listTop + 11 + r * rowH;
            if (SkillIcons.has(i)) {
                SkillIcons.drawCentered(g, i, x + 18, ry - 4);
            } else {
                g.drawBoxAlpha(x + 12, ry - 9, 12, 12, SKILL_COLOR[i], 220);
            }
            g.drawString(SKILL_NAMES[i], x + 30, ry, 0xffffff, 1);
            // A rank of zero or less is shown as "-".
            g.drawString(ranks[i] > 0 ? formatNum(ranks[i]) : "-", x + 140, ry, 0xFFFF00, 1);
            g.drawString(formatNum(levels[i]), x + 220, ry, 0xFFFF00, 1);
            g.drawString(formatNum(xp[i]), x + 290, ry, 0xffffff, 1);
        }
        // Plain proportional scrollbar (only when it overflows).
        if (maxScroll > 0) {
            int barX = x + W - 14, barH = listH - 4;
            g.drawBoxAlpha(barX, listTop + 2, 4, barH, 0x404040, 200);
            // The thumb scales with the share of rows visible but never gets shorter than 12. With
            // barH 175 and 12 of 22 rows it is 95 tall; at scroll 5 of 10 it sits 40 px down.
            int thumbH = Math.max(12, barH * visRows / SKILL_COUNT);
            int thumbY = listTop + 2 + (barH - thumbH) * scroll / maxScroll;
            g.drawBox(barX, thumbY, 4, thumbH, 0x6060C0);
            // Drag the thumb with the left button (simple).
            if (mc.currentMouseButtonDown == 1 && hit(mx, my, barX - 2, listTop, 10, listH)) {
                // Maps the cursor's offset within the bar linearly onto 0..maxScroll. The hit area
                // reaches past the bar's ends, so the result is clamped afterwards.
                scroll = (my - (listTop + 2)) * maxScroll / Math.max(1, barH);
                if (scroll < 0) {
                    scroll = 0;
                }
                if (scroll > maxScroll) {
                    scroll = maxScroll;
                }
            }
        }

        // Swallow clicks over our box so clicks underneath never fire through it.
        if (clicked && hit(mx, my, x, y, W, H)) {
            mc.mouseButtonClick = 0;
        }
        // Drawn after the list and scrollbar so nothing covers the grip.
        frame.drawResizeGrip(g);
        return true;
    }

    private static void drawCentered(GraphicsController g, String s, int cx, int y, int color, int font) {
        g.drawString(s, cx - g.stringWidth(font, s) / 2, y, color, font);
    }

    private static boolean hit(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /** 21500000 -> "21,500,000". */
    private static String formatNum(long n) {
        // Digits come from the absolute value, and the sign is added back at the end.
        String s = String.valueOf(Math.abs(n)), out = "";
        for (int i = 0, len = s.length(); i < len; i++) {
            // A comma goes before each digit whose count of remaining digits is a multiple of
            // three. For 21500000 (length 8) that happens at i=2 and i=5.
            if (i > 0 && (len - i) % 3 == 0) {
                out += ",";
            }
            out += s.charAt(i);
        }
        return n < 0 ? "-" + out : out;
    }
}
