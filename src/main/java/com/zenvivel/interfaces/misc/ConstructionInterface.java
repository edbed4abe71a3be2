/*
 * Draws a centred construction or upgrade menu and handles its mouse clicks in the same render
 * call, turning them into sendConstructionAction requests on the client. Row data sits in parallel
 * arrays used for indexes 0 to count-1, and each row has material tables up to MAX_MATS columns
 * wide; the renderers, filters and selection helpers all read the same count. The modern view
 * rebuilds a filtered list of row indexes each frame, scrolls through that list and keeps selected
 * on a row that passes the filters. The classic view lists every row and sends on a single click.
 * Selection is remembered by object id, so show() and filter toggles can restore it after the rows
 * change.
 */
package com.zenvivel.interfaces.misc;

import com.zenvivel.client.entityhandling.EntityHandler;
import com.zenvivel.client.entityhandling.defs.ItemDef;
import com.zenvivel.client.model.Sprite;

import java.lang.reflect.Array;

import orsc.Config;
import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

/**
 * Construction / upgrade menu. Modern UI by default; set
 * Config.C_CLASSIC_CONSTRUCT_GUI = true for the classic choice list.
 * Holds up to 48 rows with up to 8 materials each.
 */
public final class ConstructionInterface {

    /**
     * MAX sizes every per-row array, and MAX_MATS is the second dimension of the material tables.
     */
    private static final int MAX = 48;
    private static final int MAX_MATS = 8;

    /**
     * Besides the title and button label, this picks the action code sent on build (3 when it is
     * 1, otherwise 1), and a value of 1 makes passesFilters let every row through.
     */
    public int menuKind;   // 0 = build, 1 = upgrade
    public final int[] objectIds = new int[MAX];
    public final String[] names = new String[MAX];
    public final int[] levels = new int[MAX];
    public final int[] xp = new int[MAX];
    public final boolean[] available = new boolean[MAX];
    public final boolean[] needBench = new boolean[MAX];
    public final String[] extraSkill = new String[MAX];
    public final int[] extraLevel = new int[MAX];
    /**
     * Fallback preview item, used only when no item definition matches the row's name (see
     * previewItemFor).
     */
    public final int[] previewItemIds = new int[MAX];

    /**
     * matCounts[i] is how many leading columns of row i's material tables are read; later columns
     * are ignored.
     */
    public final int[] matCounts = new int[MAX];
    /**
     * Array.newInstance with two lengths builds a rectangular 48 by 8 int array, zero-filled.
     */
    public final int[][] matItemIds = (int[][]) Array.newInstance(int.class, MAX, MAX_MATS);
    public final int[][] matNeed = (int[][]) Array.newInstance(int.class, MAX, MAX_MATS);
    public final int[][] matHave = (int[][]) Array.newInstance(int.class, MAX, MAX_MATS);
    public final int[][] matCost = (int[][]) Array.newInstance(int.class, MAX, MAX_MATS);
    /**
     * matBought and matLimit bound how many of a material can still be bought; a limit of 0 or
     * less is read as 10.
     */
    public final int[][] matBought = (int[][]) Array.newInstance(int.class, MAX, MAX_MATS);
    public final int[][] matLimit = (int[][]) Array.newInstance(int.class, MAX, MAX_MATS);

    /**
     * When positive, an extra coins line is drawn under the materials; hide() clears it.
     */
    public int coinNeed;
    public int coins;

    /**
     * Number of rows in use; every loop and bounds check uses it rather than MAX.
     */
    public int count;
    public boolean marketEnabled;
    /**
     * In the modern view this is a position in the filtered index list, in the classic view a raw
     * row index.
     */
    private int scroll;
    /**
     * A row index, not a list position; -1 means no row is selected.
     */
    private int selected = -1;
    private boolean visible;

    /**
     * Kept as an object id rather than a row index so it can be found again after the rows are
     * replaced; -1 never matches because indexOfObject rejects ids of 0 or less.
     */
    private int lastSelectedObjectId = -1;
    private boolean filterMaterials = true;
    private boolean filterUnlocked = true;

    /**
     * Widths of the buy button and the bought/limit column, both placed from the panel's right
     * edge.
     */
    private static final int MARKET_BTN_W = 48;
    private static final int MARKET_LIM_W = 26;

    private final mudclient mc;

    public ConstructionInterface(mudclient mc) {
        this.mc = mc;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Re-picks the selected row on opening, since rows and filter results may differ from the last
     * time.
     */
    public void show() {
        visible = true;
        restoreSelection();
    }

    /**
     * Row data is left in place; only the coin requirement is cleared.
     */
    public void hide() {
        visible = false;
        coinNeed = 0;
    }

    /**
     * Unlike show(), this does not restore the selection or scroll.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The config flag is read on every call, so switching it takes effect on the next frame.
     */
    public boolean onRender(GraphicsController g) {
        if (Config.C_CLASSIC_CONSTRUCT_GUI) {
            return renderClassic(g);
        }
        return renderModern(g);
    }

    /**
     * Handles a pending click first, then draws. listH is 292 - 48 - 28 = 216, giving 12 rows of
     * 18 pixels, the same 12 that scrollToSelected assumes.
     */
    private boolean renderModern(GraphicsController g) {
        int w = marketEnabled ? 500 : 460;
        int h = 292;
        int x = (mc.getGameWidth() - w) / 2;
        int y = (mc.getGameHeight() - h) / 2;
        int listW = marketEnabled ? 148 : 168;
        int rowH = 18;
        int listTop = 48;
        int listH = h - listTop - 28;
        int visibleRows = listH / rowH;

        // Rebuilt every frame, so changed material counts or levels change the list at once.
        // Example: 20 rows shown with 12 visible gives maxScroll 8.
        int[] shown = visibleIndexes();
        int maxScroll = shown.length - visibleRows;
        if (maxScroll < 0) {
            maxScroll = 0;
        }
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }
        if (scroll < 0) {
            scroll = 0;
        }
        // If the filters now hide the selected row, the first row still shown becomes selected, or
        // -1 when none pass.
        if (selected < 0 || !passesFilters(selected)) {
            selected = firstVisibleIndex();
        }

        // Clearing mouseButtonClick consumes the click, and every matching branch returns, so one
        // click triggers at most one action. They are tested in order: outside or close, filters,
        // list, market buy, build button, paging.
        if (mc.mouseButtonClick != 0) {
            int mx = mc.mouseX - x;
            int my = mc.mouseY - y;
            mc.mouseButtonClick = 0;
            // A click anywhere outside the panel, or in the right 50 pixels of the title bar,
            // sends action 0 with object 0 and hides the menu.
            if (mx < 0 || my < 0 || mx >= w || my >= h || (my <= 12 && mx >= w - 50)) {
                mc.sendConstructionAction(0, 0);
                hide();
                return true;
            }
            if (my >= 28 && my <= 42 && mx >= 8 && mx <= 128) {
                filterMaterials = !filterMaterials;
                restoreSelection();
                return true;
            }
            if (my >= 28 && my <= 42 && mx >= 140 && mx <= 230) {
                filterUnlocked = !filterUnlocked;
                restoreSelection();
                return true;
            }
            if (mx >= 6 && mx < listW && my >= listTop && my < listTop + listH) {
                // Example: my = 84 with scroll 3 gives row (84 - 48) / 18 = 2 and list position 5,
                // so shown[5] is selected.
                int row = (my - listTop) / rowH;
                int idx = scroll + row;
                if (idx >= 0 && idx < shown.length) {
                    selected = shown[idx];
                    rememberSelected();
                }
                // Returns even when the row is empty, so a list click never reaches the buttons
                // below.
                return true;
            }
            // Hit boxes come from firstMaterialY, which must follow the same vertical layout as
            // the drawing code further down.
            if (marketEnabled && selected >= 0 && selected < count
                && clickMarketBuy(x, w, firstMaterialY(y, listTop, selected))) {
                return true;
            }
            if (selected >= 0 && selected < count && available[selected]) {
                // Same spot the button is drawn at: dx + 8 = x + listW + 16 + 8.
                int bx = x + listW + 24;
                int by = y + h - 36;
                // Compared with absolute mouse coordinates because bx and by already include the
                // panel offset.
                if (mc.mouseX >= bx && mc.mouseX <= bx + 80
                    && mc.mouseY >= by && mc.mouseY <= by + 18) {
                    rememberSelected();
                    // Sends the row's object id, not its index.
                    mc.sendConstructionAction(menuKind == 1 ? 3 : 1, objectIds[selected]);
                    return true;
                }
            }
            // Paging bar along the bottom 22 pixels; each click moves one row and is ignored at
            // either end.
            if (my >= h - 22 && mx >= 8 && mx <= 70 && scroll > 0) {
                scroll--;
                return true;
            }
            if (my >= h - 22 && mx >= 76 && mx <= 140 && scroll < maxScroll) {
                scroll++;
                return true;
            }
        }

        g.drawBox(x, y, w, 12, 0xC0);
        g.drawBoxAlpha(x, y + 12, w, h - 12, 0x2a2a2a, 180);
        g.drawBoxBorder(x - 1, w + 2, y - 1, h + 2, 0);

        String title = menuKind == 1 ? "Upgrade" : "Construct";
        g.drawString(title, x + 4, y + 10, 0xFFFFFF, 1);
        int closeCol = 0xFFFFFF;
        if (mc.mouseX > x + w - 40 && mc.mouseY >= y && mc.mouseX < x + w && mc.mouseY < y + 12) {
            closeCol = 0xFF0000;
        }
        g.drawString("Close", x + w - 4 - g.stringWidth(1, "Close"), y + 10, closeCol, 1);

        drawFilterBox(g, x + 8, y + 28, filterMaterials);
        g.drawString("Have Materials", x + 26, y + 39, 0xFFFF80, 0);
        drawFilterBox(g, x + 140, y + 28, filterUnlocked);
        g.drawString("Unlocked", x + 158, y + 39, 0xFFFF80, 0);

        g.drawBoxAlpha(x + 4, y + listTop - 2, listW, listH + 4, 0x1A1A1A, 160);
        for (int i = 0; i < visibleRows; i++) {
            int vis = i + scroll;
            int ry = y + listTop + i * rowH;
            if (vis >= shown.length) {
                break;
            }
            int idx = shown[vis];
            // Stripes alternate by screen row, not by row index, so they stay even while
            // scrolling.
            int rowBg = idx == selected ? 0x3A4A20 : (i % 2 == 0 ? 0x383838 : 0x303030);
            g.drawBoxAlpha(x + 6, ry, listW - 4, rowH - 1, rowBg, 180);
            int nameCol = available[idx] ? 0xFFFFFF : 0xA0A0A0;
            g.drawString(names[idx], x + 10, ry + 13, nameCol, 0);
        }

        int dx = x + listW + 16;
        int dy = y + listTop;
        if (selected >= 0 && selected < count) {
            drawPreview(g, dx, dy, selected);
            g.drawString(names[selected], dx + 56, dy + 16, 0xFFFF00, 1);
            // The level line turns red while the player's base Construction level is below the
            // requirement.
            int levelCol = constructionLevel() >= levels[selected] ? 0xFFFFFF : 0xFF4040;
            g.drawString("Construction " + levels[selected] + "   XP " + xp[selected],
                dx + 56, dy + 30, levelCol, 0);

            // Offsets 52, +14 for the bench note, +14 for the skill line and +16 for the header
            // must stay in step with firstMaterialY.
            int line = dy + 52;
            if (needBench[selected]) {
                g.drawString("Need a Construction Bench first", dx, line, 0xFF4040, 0);
                line += 14;
            }
            // With a positive level the requirement is coloured by the player's level in that
            // skill; without one the text is shown as a plain note, coloured by the row's
            // available flag.
            if (extraSkill[selected] != null && extraSkill[selected].length() > 0 && extraLevel[selected] > 0) {
                int cur = skillLevelByName(extraSkill[selected]);
                int col = cur >= extraLevel[selected] ? 0xFFFFFF : 0xFF4040;
                g.drawString("Also needs " + extraSkill[selected] + " " + extraLevel[selected],
                    dx, line, col, 0);
                line += 14;
            } else if (extraSkill[selected] != null && extraSkill[selected].length() > 0) {
                g.drawString(extraSkill[selected], dx, line,
                    available[selected] ? 0x80FF80 : 0xFFA0A0, 0);
                line += 14;
            }

            if (matCounts[selected] == 0) {
                g.drawString("No materials required", dx, line, 0xC0C0C0, 0);
                line += 16;
            } else {
                g.drawString("Materials", dx, line, 0xFFFF80, 1);
                if (marketEnabled) {
                    int buyX = marketBuyX(x, w);
                    g.drawString("Buy", buyX + 10, line, 0x80FF80, 0);
                    g.drawString("#", marketLimitX(x, w) + 6, line, 0xFFFF80, 0);
                }
                line += 16;
                for (int j = 0; j < matCounts[selected]; j++) {
                    int iid = matItemIds[selected][j];
                    int need = matNeed[selected][j];
                    int have = matHave[selected][j];
                    // A failed or missing item lookup leaves that line without icon or text, but
                    // the 18-pixel step still applies, so the buy buttons stay aligned.
                    try {
                        ItemDef def = EntityHandler.getItemDef(iid);
                        if (def != null) {
                            Sprite spr = mc.spriteSelect(def);
                            g.drawSpriteClipping(spr, dx, line - 12, 32, 24, 0, 0, 0, false, 0, 1);
                            int col = have >= need ? 0x80FF80 : 0xFF6060;
                            String iname = def.getName();
                            g.drawString(need + " " + iname + " (" + have + ")", dx + 36, line + 2, col, 0);
                        }
                    } catch (Exception ignored) {
                    }
                    if (marketEnabled) {
                        int cost = matCost[selected][j];
                        int bought = matBought[selected][j];
                        // Example: need 5, limit 10, bought 7 gives cap min(5, 3) = 3.
                        int limit = matLimit[selected][j] > 0 ? matLimit[selected][j] : 10;
                        int cap = Math.min(need, Math.max(0, limit - bought));
                        // Grey when nothing can be bought, coins are short or the cost is not
                        // positive; clickMarketBuy applies the same test before sending.
                        boolean can = cap > 0 && coins >= cost && cost > 0;
                        int buyX = marketBuyX(x, w);
                        int buyY = line - 11;
                        g.drawBoxAlpha(buyX, buyY, MARKET_BTN_W, 14, can ? 0x208020 : 0x505050, 200);
                        g.drawBoxBorder(buyX - 1, MARKET_BTN_W + 2, buyY - 1, 16, 0);
                        g.drawColoredStringCentered(buyX + MARKET_BTN_W / 2, compactGp(cost),
                            0xFFFFFF, 0, 0, buyY + 11);
                        int lx = marketLimitX(x, w);
                        int lcol = bought >= limit ? 0xFF4040 : 0xC0C0C0;
                        g.drawString(bought + "/" + limit, lx, line + 1, lcol, 0);
                    }
                    line += 18;
                }
            }
            if (coinNeed > 0) {
                int col = coins >= coinNeed ? 0x80FF80 : 0xFF6060;
                g.drawString(formatCount(coinNeed) + " Coins (" + formatCount(coins) + ")",
                    dx, line + 2, col, 0);
                line += 18;
            }

            // Same position the click test uses for the build button.
            int bx = dx + 8;
            int by = y + h - 36;
            int btnCol = available[selected] ? 0x208020 : 0x505050;
            g.drawBoxAlpha(bx, by, 80, 18, btnCol, 200);
            g.drawBoxBorder(bx - 1, 82, by - 1, 20, 0);
            String btn = available[selected] ? (menuKind == 1 ? "Upgrade" : "Build") : "Locked";
            g.drawColoredStringCentered(bx + 40, btn, 0xFFFFFF, 0, 0, by + 13);
        } else {
            g.drawString("Nothing available to build.", dx, dy + 20, 0xC0C0C0, 1);
        }

        // Paging labels turn grey when there is nothing further in that direction.
        g.drawString("< Prev", x + 10, y + h - 8, scroll > 0 ? 0xFFFFFF : 0x808080, 1);
        g.drawString("Next >", x + 78, y + h - 8, scroll < maxScroll ? 0xFFFFFF : 0x808080, 1);
        return true;
    }

    /**
     * Fixed 12 rows of 16 pixels give h = 40 + 192 + 20 = 252. Scroll is bounded by count, because
     * this view ignores the filters.
     */
    private boolean renderClassic(GraphicsController g) {
        int w = 420;
        int rowH = 16;
        int visibleRows = 12;
        int h = 40 + visibleRows * rowH + 20;
        int x = (mc.getGameWidth() - w) / 2;
        int y = (mc.getGameHeight() - h) / 2;

        int maxScroll = count - visibleRows;
        if (maxScroll < 0) {
            maxScroll = 0;
        }
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }

        if (mc.mouseButtonClick != 0) {
            int mx = mc.mouseX - x;
            int my = mc.mouseY - y;
            mc.mouseButtonClick = 0;
            if (mx < 0 || my < 0 || mx >= w || my >= h || (my <= 12 && mx >= w - 50)) {
                mc.sendConstructionAction(0, 0);
                hide();
                return true;
            }
            // Row from (my - 12) / 16; a single click both selects and sends the build or upgrade
            // action for that row.
            if (my >= 12 && my < 12 + visibleRows * rowH) {
                int idx = scroll + (my - 12) / rowH;
                if (idx >= 0 && idx < count) {
                    selected = idx;
                    rememberSelected();
                    mc.sendConstructionAction(menuKind == 1 ? 3 : 1, objectIds[idx]);
                }
                return true;
            }
        }

        g.drawBox(x, y, w, 12, 0xC0);
        g.drawBoxAlpha(x, y + 12, w, h - 12, 0x404040, 170);
        g.drawBoxBorder(x - 1, w + 2, y - 1, h + 2, 0);
        g.drawString("Choose an object to construct", x + 4, y + 10, 0xFFFFFF, 1);
        g.drawString("Close", x + w - 4 - g.stringWidth(1, "Close"), y + 10, 0xFFFFFF, 1);

        for (int i = 0; i < visibleRows; i++) {
            int idx = scroll + i;
            if (idx >= count) {
                break;
            }
            // ry is the text baseline, and hover spans from 10 pixels above it to 4 below.
            int ry = y + 22 + i * rowH;
            boolean hover = mc.mouseX >= x + 6 && mc.mouseX <= x + w - 6
                && mc.mouseY >= ry - 10 && mc.mouseY <= ry + 4;
            int col = hover ? 0xFFFF00 : (available[idx] ? 0xFFFFFF : 0xA0A0A0);
            g.drawString(classicLine(idx), x + 8, ry, col, 0);
        }
        return true;
    }

    /**
     * Builds text such as "Name (Lvl 5) - *3 A, 1 B", where an asterisk marks a material the
     * player has too few of and a failed lookup prints "item".
     */
    private String classicLine(int idx) {
        StringBuilder sb = new StringBuilder();
        sb.append(names[idx]);
        sb.append(" (Lvl ").append(levels[idx]).append(")");
        if (matCounts[idx] > 0) {
            sb.append(" - ");
            for (int j = 0; j < matCounts[idx]; j++) {
                if (j > 0) {
                    sb.append(", ");
                }
                if (matHave[idx][j] < matNeed[idx][j]) {
                    sb.append("*");
                }
                sb.append(matNeed[idx][j]).append(" ");
                try {
                    ItemDef d = EntityHandler.getItemDef(matItemIds[idx][j]);
                    sb.append(d != null ? d.getName() : "item");
                } catch (Exception ignored) {
                    sb.append("item");
                }
            }
        }
        return sb.toString();
    }

    /**
     * With no preview id a dark empty box is drawn; if the definition is null or throws, nothing
     * is drawn.
     */
    private void drawPreview(GraphicsController g, int dx, int dy, int idx) {
        int iid = previewItemFor(idx);
        if (iid <= 0) {
            g.drawBoxAlpha(dx, dy, 48, 36, 0x101010, 180);
            return;
        }
        try {
            ItemDef def = EntityHandler.getItemDef(iid);
            if (def != null) {
                g.drawBoxAlpha(dx, dy, 48, 36, 0x101010, 180);
                g.drawSpriteClipping(mc.spriteSelect(def), dx + 8, dy + 6, 32, 24, 0, 0, 0, false, 0, 1);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A match on the row's name takes precedence over previewItemIds.
     */
    private int previewItemFor(int idx) {
        int byName = findItemIdByName(names[idx]);
        if (byName > 0) {
            return byName;
        }
        return previewItemIds[idx];
    }

    /**
     * Scans item ids 0 to 2499 for the first case-insensitive name match and stops at the first
     * lookup that throws. A result of 0 means no match, including a match on id 0. Runs every
     * frame for the selected row through drawPreview.
     */
    private static int findItemIdByName(String name) {
        if (name == null) {
            return 0;
        }
        for (int i = 0; i < 2500; i++) {
            try {
                ItemDef def = EntityHandler.getItemDef(i);
                if (def != null && name.equalsIgnoreCase(def.getName())) {
                    return i;
                }
            } catch (Exception ignored) {
                break;
            }
        }
        return 0;
    }

    /**
     * Returns the baseline of the first material line: panel top + listTop + 52, plus 14 for each
     * optional note line, plus 16 for the header.
     */
    private int firstMaterialY(int panelY, int listTop, int idx) {
        int line = panelY + listTop + 52;
        if (idx >= 0 && idx < count && needBench[idx]) {
            line += 14;
        }
        if (idx >= 0 && idx < count && extraSkill[idx] != null && extraSkill[idx].length() > 0) {
            line += 14;
        }
        return line + 16;
    }

    /**
     * Example: with w = 500 the button starts at x + 500 - 8 - 26 - 3 - 48 = x + 415, and the
     * limit column at x + 466.
     */
    private static int marketBuyX(int panelX, int panelW) {
        return panelX + panelW - 8 - MARKET_LIM_W - 3 - MARKET_BTN_W;
    }

    private static int marketLimitX(int panelX, int panelW) {
        return panelX + panelW - 8 - MARKET_LIM_W;
    }

    /**
     * Example: 1234567 has lead 7 % 3 = 1, giving "1", ",234", ",567"; 123456 has lead 0, so the
     * first group gets no comma, giving "123,456".
     */
    private static String formatCount(int n) {
        String s = String.valueOf(n);
        if (s.length() <= 3) {
            return s;
        }
        StringBuilder out = new StringBuilder();
        int lead = s.length() % 3;
        if (lead > 0) {
            out.append(s.substring(0, lead));
        }
        for (int i = lead; i < s.length(); i += 3) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(s.substring(i, i + 3));
        }
        return out.toString();
    }

    /**
     * Integer division truncates: 2500000 gives "2m", 15500 gives "15k", and 9999 stays "9999gp".
     */
    private static String compactGp(int cost) {
        if (cost >= 1_000_000) {
            return (cost / 1_000_000) + "m";
        }
        if (cost >= 10_000) {
            return (cost / 1_000) + "k";
        }
        return cost + "gp";
    }

    /**
     * firstLineY is the baseline of the first material line; a successful buy requests the full
     * remaining cap in one action.
     */
    private boolean clickMarketBuy(int panelX, int panelW, int firstLineY) {
        int line = firstLineY;
        int buyX = marketBuyX(panelX, panelW);
        // Button rows use the same 18-pixel step and line - 11 top as the drawing loop. A click on
        // a button returns true even when it is greyed out, so the click is consumed without
        // sending.
        for (int j = 0; j < matCounts[selected]; j++) {
            int buyY = line - 11;
            if (mc.mouseX >= buyX && mc.mouseX <= buyX + MARKET_BTN_W
                && mc.mouseY >= buyY && mc.mouseY <= buyY + 14) {
                int need = matNeed[selected][j];
                int bought = matBought[selected][j];
                int limit = matLimit[selected][j] > 0 ? matLimit[selected][j] : 10;
                int cap = Math.min(need, Math.max(0, limit - bought));
                if (cap > 0 && coins >= matCost[selected][j] && matCost[selected][j] > 0) {
                    mc.sendConstructionAction(2, matItemIds[selected][j], cap);
                }
                return true;
            }
            line += 18;
        }
        return false;
    }

    private void drawFilterBox(GraphicsController g, int x, int y, boolean on) {
        g.drawBoxAlpha(x, y, 12, 12, on ? 0x20A020 : 0x606060, 200);
        g.drawBoxBorder(x - 1, 14, y - 1, 14, 0);
    }

    /**
     * A row with no materials counts as having them all.
     */
    private boolean hasMaterials(int idx) {
        if (idx < 0 || idx >= count) {
            return false;
        }
        for (int j = 0; j < matCounts[idx]; j++) {
            if (matHave[idx][j] < matNeed[idx][j]) {
                return false;
            }
        }
        return true;
    }

    private boolean isUnlocked(int idx) {
        return idx >= 0 && idx < count && constructionLevel() >= levels[idx];
    }

    private int constructionLevel() {
        return skillLevelByName("Construction");
    }

    /**
     * Looks the skill up by long name, ignoring case, and returns its base stat; it returns 1 for
     * an empty name, a null list or an unknown skill.
     */
    private int skillLevelByName(String name) {
        if (name == null || name.length() == 0) {
            return 1;
        }
        String[] names = mc.getSkillNamesLong();
        if (names == null) {
            return 1;
        }
        for (int i = 0; i < names.length; i++) {
            if (name.equalsIgnoreCase(names[i])) {
                return mc.getPlayerStatBase(i);
            }
        }
        return 1;
    }

    /**
     * In upgrade mode every valid row passes, whatever the checkboxes show.
     */
    private boolean passesFilters(int idx) {
        if (idx < 0 || idx >= count) {
            return false;
        }
        if (menuKind == 1) {
            return true;
        }
        if (filterMaterials && !hasMaterials(idx)) {
            return false;
        }
        if (filterUnlocked && !isUnlocked(idx)) {
            return false;
        }
        return true;
    }

    /**
     * Collects matching indexes into a count-sized buffer, then copies the first n into an
     * exact-length array, keeping row order.
     */
    private int[] visibleIndexes() {
        int[] tmp = new int[count];
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (passesFilters(i)) {
                tmp[n++] = i;
            }
        }
        int[] out = new int[n];
        System.arraycopy(tmp, 0, out, 0, n);
        return out;
    }

    private int firstVisibleIndex() {
        int[] shown = visibleIndexes();
        return shown.length > 0 ? shown[0] : -1;
    }

    /**
     * Ids of 0 or less never match; the first row holding the id wins.
     */
    private int indexOfObject(int objectId) {
        if (objectId <= 0) {
            return -1;
        }
        for (int i = 0; i < count; i++) {
            if (objectIds[i] == objectId) {
                return i;
            }
        }
        return -1;
    }

    private void rememberSelected() {
        if (selected >= 0 && selected < count) {
            lastSelectedObjectId = objectIds[selected];
        }
    }

    /**
     * Prefers the remembered object if it still passes the filters, otherwise keeps the current
     * row if it passes, otherwise takes the first visible one; then scrolls it into view.
     */
    private void restoreSelection() {
        int idx = indexOfObject(lastSelectedObjectId);
        if (idx >= 0 && passesFilters(idx)) {
            selected = idx;
        } else if (selected < 0 || !passesFilters(selected)) {
            selected = firstVisibleIndex();
        }
        scrollToSelected();
    }

    private void scrollToSelected() {
        if (selected < 0) {
            scroll = 0;
            return;
        }
        int[] shown = visibleIndexes();
        int vis = -1;
        for (int i = 0; i < shown.length; i++) {
            if (shown[i] == selected) {
                vis = i;
                break;
            }
        }
        // The classic list is unfiltered, so its scroll position is the row index itself.
        if (Config.C_CLASSIC_CONSTRUCT_GUI) {
            vis = selected; // the classic list shows every row, filtered or not
        }
        if (vis < 0) {
            scroll = 0;
            return;
        }
        // Matches the 12 visible rows of both views.
        final int visibleRows = 12;
        // Example: with scroll 0, a selection at position 15 sets scroll to 15 - 12 + 1 = 4,
        // making it the bottom row.
        if (vis < scroll) {
            scroll = vis;
        } else if (vis >= scroll + visibleRows) {
            scroll = vis - visibleRows + 1;
        }
    }
}
