/*
 * Shows a movable panel for the summoned familiar with its name, level and time left. It has
 * buttons that send command and dismiss requests, and, when the familiar has carry slots, a grid
 * of pack cells with item icons and a hover tooltip. The caller fills the public fields, then
 * calls show to size the window and onRender each frame. Every action goes out through
 * mc.sendCommandString as a famgui command; apart from that, the panel only changes its own
 * visibility.
 */
package com.zenvivel.interfaces.misc;

import com.zenvivel.client.entityhandling.EntityHandler;
import com.zenvivel.client.entityhandling.defs.ItemDef;
import com.zenvivel.client.model.Sprite;
import com.zenvivel.interfaces.FloatingFrame;

import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

/**
 * Familiar panel: summon info, command/dismiss buttons and, for familiars with
 * carry slots, a pack inventory. Click an item to take it; use an item on the
 * familiar to store it.
 */
public final class FamiliarGui {

    /**
     * The pack grid never draws more than this many cells, which matches the length of the item
     * arrays.
     */
    private static final int MAX_SLOTS = 18;
    private static final int COLS = 6;
    private static final int CELL_W = 50;
    private static final int CELL_H = 36;
    private static final int TITLE_H = 14;

    private final mudclient mc;
    private final FloatingFrame frame = new FloatingFrame(340, 220, 280, 140);

    private boolean visible;

    public String familiarName = "";
    public String commandLabel = "Command";
    public int level, levelCap, minutesLeft;
    /**
     * carrySlots sets how many cells are drawn; itemCount says how many of the leading cells may
     * hold items.
     */
    public int carrySlots, itemCount;
    /**
     * Parallel arrays indexed by pack slot, meaningful for slots below itemCount.
     */
    public final int[] itemIds = new int[MAX_SLOTS];
    public final int[] itemAmts = new int[MAX_SLOTS];
    public final boolean[] itemNoted = new boolean[MAX_SLOTS];

    private static final int COL_TITLE = 0x1A1610;
    private static final int COL_PANEL = 0x221E18;
    private static final int COL_BODY = 0x141210;
    private static final int COL_EDGE = 0x8A7340;
    private static final int COL_GOLD = 0xE0C060;
    private static final int COL_GOLD_DIM = 0xA89040;
    private static final int COL_MUTED = 0x9A9080;
    private static final int COL_BTN = 0x2A2418;
    private static final int COL_BTN_HI = 0x3A3224;

    public FamiliarGui(mudclient mc) {
        this.mc = mc;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Sizes the window to fit the pack, with one row per 6 slots rounded up. With 7 slots that is
     * 2 rows, so the height is 14+8+46+32+(72+22+8)+2 = 204; with no slots it is 110. The width is
     * max(320, 316) = 320. The size is set both before and after resetPlace so that placement uses
     * it and it still holds afterwards, whatever resetPlace leaves in w and h.
     */
    public void show() {
        int rows = 0;
        if (carrySlots > 0) {
            rows = Math.max(1, (carrySlots + COLS - 1) / COLS);
        }
        int innerW = Math.max(COLS * CELL_W + 20, 316);
        frame.w = innerW;
        frame.h = TITLE_H + 8 + 46 + 32 + (rows > 0 ? rows * CELL_H + 22 + 8 : 8) + 2;
        frame.resetPlace();
        frame.w = innerW;
        frame.h = TITLE_H + 8 + 46 + 32 + (rows > 0 ? rows * CELL_H + 22 + 8 : 8) + 2;
        visible = true;
    }

    public void hide() {
        visible = false;
    }

    public void onRender(GraphicsController g) {
        if (!visible || g == null) {
            return;
        }

        frame.tick(mc, TITLE_H, 28);
        int W = frame.w;
        int H = frame.h;
        int x = frame.x;
        int y = frame.y;

        int mx = mc.mouseX;
        int my = mc.mouseY;
        boolean clicked = mc.mouseButtonClick == 1;

        g.drawBox(x, y, W, TITLE_H, COL_TITLE);
        g.drawBoxAlpha(x, y + TITLE_H, W, H - TITLE_H, COL_BODY, 230);
        g.drawBoxBorder(x, W, y, H, COL_EDGE);
        g.drawBoxAlpha(x + 1, y + TITLE_H + 1, W - 2, 2, COL_GOLD_DIM, 90);
        g.drawString("Familiar", x + 8, y + 11, COL_GOLD, 1);
        g.drawString("X", x + W - 14, y + 11, hit(mx, my, x + W - 28, y, 28, TITLE_H)
            ? 0xFF4040 : 0xFFFFFF, 1);
        // Each action below consumes the click and returns, so the rest of the panel is not drawn
        // for that frame.
        if (clicked && hit(mx, my, x + W - 28, y, 28, TITLE_H)) {
            hide();
            mc.mouseButtonClick = 0;
            return;
        }

        int ty = y + TITLE_H + 8;
        int infoH = 46;
        g.drawBoxAlpha(x + 8, ty, W - 16, infoH, COL_PANEL, 200);
        g.drawBoxBorder(x + 8, W - 16, ty, infoH, COL_GOLD_DIM);
        String name = familiarName != null && !familiarName.isEmpty() ? familiarName : "Familiar";
        g.drawString(name, x + 14, ty + 14, 0xFFFFFF, 1);
        g.drawString("Level " + level + " / " + Math.max(levelCap, 1), x + 14, ty + 28, COL_GOLD, 0);
        g.drawString(minutesLeft + " min left", x + 140, ty + 28, COL_MUTED, 0);
        if (carrySlots > 0) {
            g.drawString("Pack " + itemCount + " / " + carrySlots, x + 14, ty + 42, 0x80C0FF, 0);
        } else {
            g.drawString("Utility familiar", x + 14, ty + 42, COL_MUTED, 0);
        }

        int btnY = ty + infoH + 6;
        String cmdLbl = commandLabel != null && !commandLabel.isEmpty() ? commandLabel : "Command";
        // The command button grows with its label, to at least 80 px, and Dismiss sits 8 px to its
        // right; the hit boxes below use the same widths.
        int cmdW = Math.max(80, g.stringWidth(1, cmdLbl) + 16);
        drawBtn(g, x + 8, btnY, cmdW, 20, cmdLbl, mx, my);
        drawBtn(g, x + 16 + cmdW, btnY, 72, 20, "Dismiss", mx, my);
        if (clicked && hit(mx, my, x + 8, btnY, cmdW, 20)) {
            mc.sendCommandString("famgui cmd");
            mc.mouseButtonClick = 0;
            return;
        }
        // Dismiss also hides the panel; the command button leaves it open.
        if (clicked && hit(mx, my, x + 16 + cmdW, btnY, 72, 20)) {
            mc.sendCommandString("famgui dismiss");
            hide();
            mc.mouseButtonClick = 0;
            return;
        }

        if (carrySlots > 0) {
            String bl = "Click an item to take it. Use an item on your familiar to store it.";
            int usedCols = COLS;
            int gridW = usedCols * CELL_W;
            int gridX = x + (W - gridW) / 2;
            int gridY = btnY + 28;
            g.drawString(bl, x + 10, gridY - 4, COL_MUTED, 0);
            String tipName = null;
            int shown = 0;
            // shown counts the cells drawn and caps the grid at MAX_SLOTS even when carrySlots is
            // larger. Cell i sits at column i % 6 and row i / 6, so slot 8 is at column 2, row 1.
            for (int i = 0; i < carrySlots && shown < MAX_SLOTS; i++) {
                int c = i % usedCols;
                int r = i / usedCols;
                int cx = gridX + c * CELL_W;
                int cy = gridY + r * CELL_H;
                boolean hover = hit(mx, my, cx, cy, CELL_W, CELL_H);
                g.drawBoxAlpha(cx + 1, cy + 1, CELL_W - 2, CELL_H - 2,
                    hover ? COL_BTN_HI : COL_BTN, 200);
                g.drawBoxBorder(cx, CELL_W, cy, CELL_H, hover ? COL_GOLD : COL_GOLD_DIM);
                // Cells past itemCount, or holding an id of 0 or below, are drawn empty and cannot
                // be clicked.
                if (i < itemCount && itemIds[i] > 0) {
                    // Any failure while looking up or drawing the item is swallowed, so the cell
                    // shows no icon but its click is still handled below.
                    try {
                        ItemDef def = EntityHandler.getItemDef(itemIds[i]);
                        if (def != null) {
                            Sprite spr = mc.spriteSelect(def);
                            int pic = def.getPictureMask();
                            int blue = def.getBlueMask();
                            int imgW = 48;
                            int imgH = 32;
                            int ox = cx + 1;
                            int oy = cy + 2;
                            g.drawSpriteClipping(spr, ox, oy, imgW, imgH, pic, 0, blue, false, 0, 1);
                            if (itemAmts[i] > 1) {
                                g.drawString(String.valueOf(itemAmts[i]), cx + 4, cy + CELL_H - 4, 0xFFFF80, 0);
                            }
                            if (hover) {
                                tipName = def.getName() + (itemNoted[i] ? " (noted)" : "")
                                    + (itemAmts[i] > 1 ? " x" + itemAmts[i] : "");
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    if (clicked && hover) {
                        // The request names the pack slot index, not the item id.
                        mc.sendCommandString("famgui take " + i);
                        mc.mouseButtonClick = 0;
                        return;
                    }
                }
                shown++;
            }
            // The tooltip is drawn after the grid so it lies on top of the cells. Its x is pulled
            // left when it would pass 4 px inside the window's right edge.
            if (tipName != null) {
                int tw = g.stringWidth(0, tipName) + 8;
                int tx = Math.min(mx + 12, x + W - tw - 4);
                int tipY = my - 16;
                g.drawBoxAlpha(tx, tipY, tw, 14, 0x101010, 220);
                g.drawBoxBorder(tx, tw, tipY, 14, COL_GOLD);
                g.drawString(tipName, tx + 4, tipY + 11, 0xFFFFFF, 0);
            }
        }

        // Swallows any other click inside the window so it does not fall through to whatever lies
        // underneath.
        if (clicked && hit(mx, my, x, y, W, H)) {
            mc.mouseButtonClick = 0;
        }
        frame.drawResizeGrip(g);
    }

    /**
     * Draws a button whose fill and border brighten under the mouse, with the label centred
     * horizontally and its baseline 14 px down.
     */
    private static void drawBtn(GraphicsController g, int x, int y, int w, int h, String label,
                                 int mx, int my) {
        boolean hover = hit(mx, my, x, y, w, h);
        g.drawBoxAlpha(x, y, w, h, hover ? COL_BTN_HI : COL_BTN, 220);
        g.drawBoxBorder(x, w, y, h, hover ? COL_GOLD : COL_GOLD_DIM);
        g.drawString(label, x + (w - g.stringWidth(1, label)) / 2, y + 14, 0xFFFFFF, 1);
    }

    /**
     * Half-open rectangle test: the left and top edges count as inside, the right and bottom edges
     * do not.
     */
    private static boolean hit(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }
}
