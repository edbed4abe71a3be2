/*
 * Draws a client-side login-reward panel and handles its clicks: 30 daily rewards in a 6 by 5
 * grid, plus a details strip for the selected day, built from three parallel arrays that other
 * code fills. onRender is called each frame. It shows an odds sub-panel while oddsChestId is
 * nonzero and the main grid otherwise. Each draw method first reads and clears the pending mouse
 * click on mc, then draws. Claims and the close action go out through mc's send methods with a
 * 1-based day or an action code. show, hide and setVisible reset the odds view and choose which
 * slot is selected.
 */
package com.zenvivel.interfaces.misc;

import com.zenvivel.client.entityhandling.EntityHandler;
import com.zenvivel.client.entityhandling.defs.ItemDef;

import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

public final class LoginStreakInterface {
    /**
     * itemIds, amounts and states are indexed by day minus one, so slot 0 is day 1. An item id of
     * 0 or less draws no sprite.
     */
    public final int[] itemIds = new int[30];
    public final int[] amounts = new int[30];
    // 0 = locked, 1 = claimable, 2 = already claimed
    public final int[] states = new int[30];
    /**
     * 1-based day. show and drawMain select slot availableDay - 1 only when the value is in 1..30.
     */
    public int availableDay;
    public int nextDay;
    /**
     * Only picks which status line is drawn; Claim buttons depend on states instead.
     */
    public boolean claimable;
    /**
     * -1 means nothing is selected yet; drawMain replaces any value outside 0..29 before drawing.
     */
    public int selected = -1;
    private boolean visible;
    /**
     * 0 shows the main grid; a chest item id shows that chest's odds panel.
     */
    private int oddsChestId;
    private final mudclient mc;

    /**
     * The two item ids that get an odds view; oddsRows has tables only for these.
     */
    private static final int ONLINE_CHEST = 1779;
    private static final int ONLINE_CHEST_30 = 1780;

    public LoginStreakInterface(final mudclient mudclient) {
        this.mc = mudclient;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * For example, availableDay 7 selects slot 6. Outside 1..30, an earlier selection is kept
     * unless it is negative. The odds view always closes.
     */
    public void show() {
        this.visible = true;
        this.oddsChestId = 0;
        if (this.availableDay >= 1 && this.availableDay <= 30) {
            this.selected = this.availableDay - 1;
        } else if (this.selected < 0) {
            this.selected = 0;
        }
    }

    public void hide() {
        this.visible = false;
        this.oddsChestId = 0;
    }

    /**
     * Passing true goes through show so the selection is set too; false only clears the odds view,
     * with the same effect as hide.
     */
    public void setVisible(final boolean vis) {
        this.visible = vis;
        if (vis) {
            this.show();
        } else {
            this.oddsChestId = 0;
        }
    }

    private static boolean isChest(final int id) {
        return id == ONLINE_CHEST || id == ONLINE_CHEST_30;
    }

    /**
     * Builds a new table on every call. Column 0 holds the odds and column 1 the reward text.
     */
    private static String[][] oddsRows(final int chestId) {
        if (chestId == ONLINE_CHEST) {
            return new String[][] {
                {"—", "One reward rolled:"},
                {"10%", "100× Magic bones  → bank"},
                {"10%", "100× Muddy Kwuarm  → bank"},
                {"10%", "800× Feathers  → bank"},
                {"10%", "50× Yew logs  → bank"},
                {"10%", "500× Coal  → bank"},
                {"10%", "750× Iron ore  → bank"},
                {"10%", "400× Gold  → bank"},
                {"10%", "60× Uncut diamonds  → bank"},
                {"15%", "2× Online Chest  → inventory"},
                {"5%", "1× 30-Day Online Chest  → inventory"},
            };
        }
        if (chestId == ONLINE_CHEST_30) {
            return new String[][] {
                {"—", "One reward rolled:"},
                {"20%", "10× Online Chest  → inventory"},
                {"20%", "3× 30-Day Online Chest  → inventory"},
                {"20%", "1000× Dragon arrows  → bank"},
                {"15%", "1× Online Eye Patch  → bank"},
                {"11%", "1× Online Pumpkin  → bank"},
                {"5%", "1× Online Halloween mask  → bank"},
                {"5%", "1× Online Santa hat  → bank"},
                {"3%", "Online Wizard robes set  → bank"},
                {"1%", "1× Online Party hat  → bank"},
                {"1%", "Lucky forum title (extra roll)"},
            };
        }
        // null tells drawOdds that the id has no table.
        return null;
    }

    private boolean drawOdds(final GraphicsController gc) {
        final String[][] rows = oddsRows(this.oddsChestId);
        // Unknown chest id: clear it and draw the main grid this frame so the panel is not blank.
        if (rows == null) {
            this.oddsChestId = 0;
            return this.drawMain(gc);
        }
        final int bw = 360;
        final int lineH = 14;
        // 40 px header, one line per row and a 36 px footer; with 11 rows that is 40 + 154 + 36 =
        // 230.
        final int bh = 40 + rows.length * lineH + 36;
        final int bx = (this.mc.getGameWidth() - bw) / 2;
        final int by = (this.mc.getGameHeight() - bh) / 2;

        // Consumes the click and converts it to panel-relative coordinates before anything is
        // drawn.
        if (this.mc.mouseButtonClick != 0) {
            this.mc.mouseButtonClick = 0;
            final int mx = this.mc.mouseX - bx;
            final int my = this.mc.mouseY - by;
            // A click outside the panel, or in the right 50 px of the title bar, returns to the
            // main grid, not out of the interface.
            if (mx < 0 || my < 0 || mx >= bw || my >= bh || (my <= 12 && mx >= bw - 50)) {
                this.oddsChestId = 0;
                return true;
            }
            // Same box as the Claim button drawn below: width 70, height 20, at bh - 28. Acts only
            // when the selected day is claimable and sends the 1-based day.
            if (this.selected >= 0 && this.selected < 30 && this.states[this.selected] == 1
                && mx >= bw - 78 && mx <= bw - 8 && my >= bh - 28 && my <= bh - 8) {
                this.mc.sendLoginStreakClaim(this.selected + 1);
                this.oddsChestId = 0;
                return true;
            }
            // Back button box. Any other click inside the panel is consumed with no effect.
            if (mx >= 8 && mx <= 70 && my >= bh - 28 && my <= bh - 8) {
                this.oddsChestId = 0;
                return true;
            }
        }

        final String title = this.oddsChestId == ONLINE_CHEST_30 ? "30-Day Online Chest Odds" : "Online Chest Odds";
        gc.drawBox(bx, by, bw, 12, 192);
        gc.drawBoxAlpha(bx, by + 12, bw, bh - 12, 0x303030, 200);
        gc.drawBoxBorder(bx, bw, by, bh, 0);
        gc.drawString(title, bx + 4, by + 10, 0xFFFFFF, 1);
        // Red while hovering the right 40 px of the title bar.
        final int closeCol = this.mc.mouseX > bx + bw - 40 && this.mc.mouseY >= by && this.mc.mouseX < bx + bw && this.mc.mouseY < by + 12 ? 0xFF0000 : 0xFFFFFF;
        final String close = "Back";
        gc.drawString(close, bx + bw - 4 - gc.stringWidth(1, close), by + 10, closeCol, 1);

        int yy = by + 28;
        gc.drawString("Odds", bx + 12, yy, 0xFFD040, 0);
        gc.drawString("Reward", bx + 70, yy, 0xFFD040, 0);
        yy += 14;
        for (int i = 0; i < rows.length; i++) {
            // A row whose odds cell is "—" is a heading and is drawn in blue.
            final boolean hdr = "—".equals(rows[i][0]);
            gc.drawString(rows[i][0], bx + 12, yy + i * lineH, hdr ? 0x80C0FF : 0x7CFC00, 0);
            gc.drawString(rows[i][1], bx + 70, yy + i * lineH, hdr ? 0x80C0FF : 0xFFFFFF, 0);
        }
        gc.drawString("Chests→inv · other→bank", bx + 12, by + bh - 14, 0xC0C0C0, 0);

        drawBtn(gc, bx + 8, by + bh - 28, 62, "Back");
        if (this.selected >= 0 && this.selected < 30 && this.states[this.selected] == 1) {
            drawBtn(gc, bx + bw - 78, by + bh - 28, 70, "Claim");
        }
        return true;
    }

    /**
     * Buttons are always 20 px high. The label is centred using font 1's width; for example, width
     * 70 and label width 30 give a 20 px offset.
     */
    private void drawBtn(final GraphicsController gc, final int bx, final int by, final int bw, final String label) {
        gc.drawBoxAlpha(bx, by, bw, 20, 0x2E7D32, 200);
        gc.drawBoxBorder(bx, bw, by, 20, 0xFFD040);
        gc.drawString(label, bx + (bw - gc.stringWidth(1, label)) / 2, by + 14, 0xFFFFFF, 1);
    }

    /**
     * Returns true on both paths.
     */
    public boolean onRender(final GraphicsController gc) {
        if (this.oddsChestId != 0) {
            return this.drawOdds(gc);
        }
        return this.drawMain(gc);
    }

    private boolean drawMain(final GraphicsController gc) {
        // Repairs a bad selection, preferring the available day.
        if (this.selected < 0 || this.selected > 29) {
            this.selected = this.availableDay >= 1 && this.availableDay <= 30 ? this.availableDay - 1 : 0;
        }
        // Grid is 6 × 52 = 312 px wide inside 336. detailY is by + 216, so the 52 px details box
        // ends at by + 268, within the 278 px height.
        final int bw = 336, bh = 278;
        final int bx = (this.mc.getGameWidth() - bw) / 2, by = (this.mc.getGameHeight() - bh) / 2;
        final int cellW = 52, cellH = 36, gridX = bx + 12, gridY = by + 30;
        final int detailY = gridY + 5 * cellH + 6;

        if (this.mc.mouseButtonClick != 0) {
            this.mc.mouseButtonClick = 0;
            final int mx = this.mc.mouseX - bx, my = this.mc.mouseY - by;
            // Outside click or title-bar close: sends action 4, then hides the panel.
            if (mx < 0 || my < 0 || mx >= bw || my >= bh || (my <= 12 && mx >= bw - 50)) {
                this.mc.sendLoginRewardsAction(4);
                this.hide();
                return true;
            }
            // Claim zone is 232..252 px below the top. It swallows the click even when the day is
            // not claimable.
            if (mx >= bw - 78 && mx <= bw - 8 && my >= detailY - by + 16 && my <= detailY - by + 36) {
                if (this.selected >= 0 && this.selected < 30 && this.states[this.selected] == 1) {
                    this.mc.sendLoginStreakClaim(this.selected + 1);
                }
                return true;
            }
            // Odds zone, left of Claim. It opens the odds view only when the selected reward is a
            // chest.
            if (mx >= bw - 158 && mx <= bw - 88 && my >= detailY - by + 16 && my <= detailY - by + 36) {
                if (this.selected >= 0 && this.selected < 30 && isChest(this.itemIds[this.selected])) {
                    this.oddsChestId = this.itemIds[this.selected];
                }
                return true;
            }
            // Uses absolute mouse coordinates. For example, gridX + 110, gridY + 40 gives col 2,
            // row 1, slot 8, which is day 9. Clicking a chest cell both selects it and opens its
            // odds.
            if (this.mc.mouseX >= gridX && this.mc.mouseY >= gridY && this.mc.mouseX < gridX + 6 * cellW
                && this.mc.mouseY < gridY + 5 * cellH) {
                final int col = (this.mc.mouseX - gridX) / cellW, row = (this.mc.mouseY - gridY) / cellH;
                if (col >= 0 && col < 6 && row >= 0 && row < 5) {
                    final int idx = row * 6 + col;
                    if (idx >= 0 && idx < 30) {
                        this.selected = idx;
                        if (isChest(this.itemIds[idx])) {
                            this.oddsChestId = this.itemIds[idx];
                        }
                    }
                }
                return true;
            }
        }

        gc.drawBox(bx, by, bw, 12, 192);
        gc.drawBoxAlpha(bx, by + 12, bw, bh - 12, 0x404040, 180);
        gc.drawBoxBorder(bx, bw, by, bh, 0);
        gc.drawString("Login Rewards", bx + 4, by + 10, 0xFFFFFF, 1);
        final int closeCol = this.mc.mouseX > bx + bw - 40 && this.mc.mouseY >= by && this.mc.mouseX < bx + bw && this.mc.mouseY < by + 12 ? 0xFF0000 : 0xFFFFFF;
        final String ct = "Close";
        gc.drawString(ct, bx + bw - 4 - gc.stringWidth(1, ct), by + 10, closeCol, 1);
        // Day numbers here come straight from the fields, not from the selection.
        final String status = this.claimable ? ("Streak day " + this.nextDay + " — claim Day " + this.availableDay + " (unclaimed stay available)") : ("All caught up. Streak day " + this.nextDay);
        gc.drawString(status, bx + 6, by + 24, 0xFFFF80, 0);

        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                final int slot = row * 6 + col, x = gridX + col * cellW, y = gridY + row * cellH;
                // The base fill shows the state. After the sprite, claimed cells get a darker
                // overlay (alpha 90) than locked ones (70), and claimable cells none.
                final int st = this.states[slot];
                int fill = 0x555555;
                if (st == 1) {
                    fill = 0x1F6B2E;
                } else if (st == 2) {
                    fill = 0x3A3A3A;
                }
                gc.drawBoxAlpha(x + 1, y + 1, cellW - 2, cellH - 2, fill, 170);
                gc.drawBoxBorder(x, cellW, y, cellH, slot == this.selected ? 0xFFD040 : 0);
                gc.drawString(String.valueOf(slot + 1), x + 3, y + 11, 0xFFFFFF, 0);
                final int id = this.itemIds[slot];
                if (id > 0) {
                    // Exceptions from the lookup or the sprite draw are swallowed, so that cell
                    // just lacks a sprite and the rest of the grid still draws.
                    try {
                        final ItemDef def = EntityHandler.getItemDef(id);
                        if (def != null) {
                            gc.drawSpriteClipping(this.mc.spriteSelect(def), x + 2, y + 3, 48, 32, def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
                        }
                    } catch (final Exception ex) {
                    }
                    // Amounts of 1 get no label.
                    if (this.amounts[slot] > 1) {
                        gc.drawString(String.valueOf(this.amounts[slot]), x + 3, y + cellH - 4, 0x00FF00, 0);
                    }
                }
                if (st == 2) {
                    gc.drawBoxAlpha(x + 1, y + 1, cellW - 2, cellH - 2, 0, 90);
                } else if (st == 0) {
                    gc.drawBoxAlpha(x + 1, y + 1, cellW - 2, cellH - 2, 0, 70);
                }
            }
        }
        gc.drawBoxAlpha(bx + 6, detailY, bw - 12, 52, 0x2A2A2A, 180);
        if (this.selected >= 0 && this.selected < 30) {
            final int day = this.selected + 1, st = this.states[this.selected];
            final int id = this.itemIds[this.selected];
            // Falls back to "Reward" when the id is 0 or less, the definition is null or the
            // lookup throws.
            String nm = "Reward";
            try {
                final ItemDef d = id > 0 ? EntityHandler.getItemDef(id) : null;
                if (d != null) {
                    nm = d.getName();
                }
            } catch (final Exception ex) {
            }
            String dst = "Locked — keep your streak";
            if (st == 1) {
                dst = "Available to claim";
            } else if (st == 2) {
                dst = "Already claimed";
            }
            gc.drawString("Day " + day + ": " + this.amounts[this.selected] + " x " + nm, bx + 12, detailY + 14, 0xFFFFFF, 1);
            gc.drawString(dst, bx + 12, detailY + 30, st == 1 ? 0x00FF00 : (st == 2 ? 0xFFFF00 : 0xC0C0C0), 0);
            // Chests skip the preview sprite, because x = bw - 130 falls inside the Odds button
            // span of bw - 158..bw - 88.
            if (id > 0 && !isChest(id)) {
                try {
                    final ItemDef def = EntityHandler.getItemDef(id);
                    if (def != null) {
                        gc.drawSpriteClipping(this.mc.spriteSelect(def), bx + bw - 130, detailY + 8, 48, 32, def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
                    }
                } catch (final Exception ex) {
                }
            }
            if (isChest(id)) {
                drawBtn(gc, bx + bw - 158, detailY + 16, 70, "Odds");
            }
            // Where Claim would go, non-claimable days show grey text instead: "Done" when
            // claimed, "View" when locked.
            if (st == 1) {
                drawBtn(gc, bx + bw - 78, detailY + 16, 70, "Claim");
            } else {
                gc.drawString(st == 2 ? "Done" : "View", bx + bw - 70, detailY + 30, 0xA0A0A0, 1);
            }
        }
        return true;
    }
}
