/*
 * Draws a bank window and handles its input in the same pass, once per frame, using the mouse
 * position and click stored in mx, my and mc. Clicks never change the bank directly. Each click
 * records one pending action code with up to three int arguments, and the caller collects it
 * through consumeAction. draw filters bank slots by the search text and pages them 40 at a time.
 * Below the grid it shows either an inventory strip for withdraw and deposit or an equipment list,
 * plus a right-click amount menu. Page, view, note mode, rearrange pick, selected item and menu
 * state persist between frames.
 */
package org.lorrelia.client.interfaces;

import org.lorrelia.client.GameImage;
import org.lorrelia.client.entityhandling.EntityHandler;
import org.lorrelia.client.entityhandling.defs.ItemDef;

/**
 * Bank interface - 40 slots per page (8x5 grid) with a lower inventory strip
 * for depositing held items.
 */
public final class BankInterface {
    /**
     * Argument layout consumeAction returns. WITHDRAW and DEPOSIT: item id, amount, then 1 for a
     * noted withdraw. WITHDRAW_X and DEPOSIT_X: item id and the note flag. REARRANGE: 2 for swap
     * or 3 for insert, then the from and to bank indices. EQUIP: bank index. UNEQUIP: equipment
     * list position. SAVE_PRESET and LOAD_PRESET: preset slot 0 or 1. Slots an action does not set
     * keep earlier values.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_WITHDRAW = 1;
    public static final int ACTION_DEPOSIT = 2;
    public static final int ACTION_WITHDRAW_X = 3;
    public static final int ACTION_DEPOSIT_X = 4;
    public static final int ACTION_DEPOSIT_ALL_INV = 5;
    public static final int ACTION_DEPOSIT_ALL_EQUIP = 6;
    public static final int ACTION_CLOSE = 7;
    public static final int ACTION_REARRANGE = 8;
    public static final int ACTION_EQUIP = 9;
    public static final int ACTION_UNEQUIP = 10;
    public static final int ACTION_SAVE_PRESET = 11;
    public static final int ACTION_LOAD_PRESET = 12;
    public static final int ACTION_SEARCH_FOCUS = 13;
    public static final int ACTION_SEARCH_CLEAR = 14;

    /**
     * Used only when this index holds a loaded sprite; otherwise drawNotedSprite paints a plain
     * box behind the item.
     */
    public static final int NOTE_SPRITE_ID = 4933;

    /**
     * The window is centred in a 512-wide canvas: ox = (512 - 468) / 2 = 22. CANVAS_H only clamps
     * the context menu vertically.
     */
    private static final int W = 468;
    private static final int H = 316;
    private static final int CANVAS_H = 334;

    private static final int COL_PANEL = 0x16120E;
    private static final int COL_PANEL2 = 0x1C1712;
    private static final int COL_BG_DEEP = 0x070605;
    private static final int COL_BORDER = 0x4F3A20;
    private static final int COL_BORDER_BRIGHT = 0xA57C2D;
    private static final int COL_GOLD = 0xC5A059;
    private static final int COL_GOLD_BRIGHT = 0xE0C078;
    private static final int COL_SUCCESS = 0x3D9B5F;
    private static final int COL_FIRE = 0xFF8C00;
    private static final int COL_DANGER = 0xC23B3B;
    private static final int COL_CYAN = 0x40FFFF;
    private static final int COL_TEXT = 0xE8E4DC;
    private static final int COL_MUTED = 0xB0A898;
    private static final int COL_SLOT = 0x4A4034;
    private static final int COL_SEL = 0xCC4400;
    private static final int COL_FROM = 0x2A5A7A;

    /**
     * The full grid measures 8 × 48 = 384 wide by 5 × 32 = 160 tall.
     */
    private static final int COLS = 8;
    private static final int ROWS = 5;
    private static final int PER_PAGE = COLS * ROWS; // 40
    private static final int CELL_W = 48;
    private static final int CELL_H = 32;

    /**
     * Indexed by rearrangeMode, which the toolbar chip cycles 0 → 1 → 2 → 0.
     */
    private static final String[] REARRANGE_LABELS = {"Off", "Swap", "Insert"};
    private static final int REARRANGE_NONE = 0;
    private static final int REARRANGE_SWAP = 1;
    private static final int REARRANGE_INSERT = 2;

    /**
     * Kept across frames and clamped in draw once the filtered page count is known.
     */
    private int page;
    /** 0 = bank items, 1 = equipment overlay */
    private int viewMode;
    /**
     * Affects only withdrawals, where it sets the note flag argument. Deposits always send 0.
     */
    private boolean noteMode;
    private int rearrangeMode = REARRANGE_NONE;
    /**
     * Raw bank index of the first rearrange pick, not a grid position, so the pick stays valid
     * when the filter or page changes; -1 means none.
     */
    private int rearrangeFrom = -1;

    /**
     * An item id, not an index; findBankIndex looks it up again each frame and clears it when the
     * bank no longer holds that id.
     */
    private int selectedItemId = -1;

    /**
     * mc is 1 for a left click, 2 for a right click and 0 for none; hit and every helper read
     * these rather than taking parameters.
     */
    private int mx, my, mc;
    private int pendingAction = ACTION_NONE;
    /**
     * Reused for every action and never cleared.
     */
    private final int[] pendingArgs = new int[3];

    private boolean ctxOpen;
    private int ctxItemId = -1;
    private int ctxMax;
    private int ctxBoxX, ctxBoxY;
    private int ctxBoxW, ctxBoxH;
    private boolean ctxWithdraw;
    /**
     * Parallel to CTX_LABELS. Positive amounts appear only when ctxMax reaches them, -1 opens the
     * X prompt, and -2 means all (ctxMax).
     */
    private static final int[] CTX_AMOUNTS = {1, 5, 10, 50, -1, -2};
    private static final String[] CTX_LABELS = {"One", "Five", "10", "50", "X", "All"};
    private static final int CTX_ROW_H = 12;
    private static final int CTX_W = 64;

    public boolean isNoteMode() {
        return noteMode;
    }

    /**
     * noteMode, viewMode and rearrangeMode survive a reset; any action not yet consumed is
     * dropped.
     */
    public void reset() {
        page = 0;
        selectedItemId = -1;
        rearrangeFrom = -1;
        ctxOpen = false;
        pendingAction = ACTION_NONE;
    }

    /**
     * Returns true when this frame's click was used. Most controls return as soon as they fire, so
     * the rest of the window is not drawn on that frame. Bank slots at or beyond realBankItemCount
     * are still painted but count as empty for clicks and rearranging.
     */
    public boolean draw(GameImage g, int mouseX, int mouseY, int mouseButtonClick,
                        int[] bankItemIds, int[] bankItemCounts,
                        int bankItemCount, int realBankItemCount, int bankItemsMax,
                        int[] invItems, int[] invCounts, boolean[] invNoted, int invCount,
                        int[] equipItems, int equipCount, String searchText, boolean searchFocus) {
        this.mx = mouseX;
        this.my = mouseY;
        this.mc = mouseButtonClick;
        boolean lclick = mouseButtonClick == 1;
        boolean rclick = mouseButtonClick == 2;

        // An open menu takes the whole next click: any button resolves or dismisses it, and
        // nothing else sees that click.
        if (ctxOpen && mouseButtonClick != 0) {
            resolveContextMenuClick();
            return true;
        }

        int ox = (512 - W) / 2;
        int oy = 8;
        int y = oy;
        // Bottom edge of the window: 8 + 316 = 324.
        int ny = y + H;

        // visible maps a filtered position to its original bank index. Matching is a
        // case-insensitive substring test on the item name, and an item with no definition matches
        // only an empty filter.
        int[] visible = new int[Math.max(0, bankItemCount)];
        int shown = 0;
        String filter = searchText == null ? "" : searchText.trim().toLowerCase();
        for (int i = 0; i < bankItemCount; i++) {
            if (filter.length() > 0) {
                ItemDef d = EntityHandler.getItemDef(bankItemIds[i]);
                String nm = d == null ? "" : String.valueOf(d.getName()).toLowerCase();
                if (!nm.contains(filter)) continue;
            }
            visible[shown++] = i;
        }
        // Ceiling division, at least one page: 81 shown items give (81 + 39) / 40 = 3 pages, 0
        // items give 1.
        int pages = Math.max(1, (shown + PER_PAGE - 1) / PER_PAGE);
        if (page >= pages) page = pages - 1;
        if (page < 0) page = 0;

        g.drawBox(ox, y, W, H, COL_BG_DEEP);
        g.drawBoxEdge(ox, y, W, H, COL_BORDER_BRIGHT);
        g.drawBoxEdge(ox + 1, y + 1, W - 2, H - 2, COL_BORDER);
        g.drawBoxAlpha(ox + 2, y + 2, W - 4, H - 4, COL_PANEL, 230);
        g.drawBoxAlpha(ox + 2, y + 2, W - 4, 14, COL_PANEL2, 240);
        g.drawString("Bank", ox + 8, y + 12, 1, COL_GOLD_BRIGHT);
        g.drawBoxTextRight(bankItemCount + "/" + bankItemsMax, ox + W - 28, y + 12, 0, COL_MUTED);

        boolean closeHover = hit(ox + W - 20, y + 2, 16, 12);
        g.drawBoxAlpha(ox + W - 20, y + 2, 16, 12, closeHover ? COL_DANGER : COL_PANEL2, 220);
        g.drawBoxEdge(ox + W - 20, y + 2, 16, 12, closeHover ? COL_FIRE : COL_BORDER);
        g.drawString("X", ox + W - 15, y + 12, 1, COL_TEXT);
        // reset clears pendingAction, so it must run before the close action is set.
        if (lclick && closeHover) {
            reset();
            pendingAction = ACTION_CLOSE;
            return true;
        }

        boolean consumed = false;
        int tbX = ox + 6;
        int tbY = y + 18;
        int rowY = tbY;
        g.drawBoxAlpha(ox + 4, rowY, W - 8, 20, COL_PANEL2, 200);
        g.drawBoxEdge(ox + 4, rowY, W - 8, 20, COL_BORDER);
        int chipH = 14;
        int chipY = rowY + 3;
        {
            int tx = tbX;
            // drawSearchBox reads mc itself and reports a left click on the box.
            if (drawSearchBox(g, tx, chipY, 118, searchText, searchFocus)) {
                pendingAction = ACTION_SEARCH_FOCUS;
                return true;
            }
            tx += 118 + 4;
            if (drawToggle(g, tx, chipY, 52, noteMode ? "Note" : "Item", noteMode, lclick)) {
                noteMode = !noteMode;
                return true;
            }
            tx += 52 + 4;
            if (drawToggle(g, tx, chipY, 52,
                    viewMode == 0 ? "Inv" : "Equip", viewMode == 1, lclick)) {
                // A grid click means something else in each view, so the selection and rearrange
                // pick are dropped.
                viewMode = viewMode == 0 ? 1 : 0;
                selectedItemId = -1;
                rearrangeFrom = -1;
                return true;
            }
            tx += 52 + 4;
            if (drawChip(g, tx, chipY, 62,
                    "Arr:" + REARRANGE_LABELS[rearrangeMode], lclick)) {
                // Changing mode discards any half-made rearrange pick.
                rearrangeMode = (rearrangeMode + 1) % 3;
                rearrangeFrom = -1;
                return true;
            }
            tx += 62 + 4;
            // The deposit-all chips appear only when there is something to deposit, but tx still
            // advances, so later chips keep their positions.
            if (invCount > 0 && drawChip(g, tx, chipY, 34, "DepI", lclick)) {
                pendingAction = ACTION_DEPOSIT_ALL_INV;
                return true;
            }
            tx += 34 + 2;
            if (equipCount > 0 && drawChip(g, tx, chipY, 34, "DepE", lclick)) {
                pendingAction = ACTION_DEPOSIT_ALL_EQUIP;
                return true;
            }
            tx += 34 + 8;
            g.drawString("P", tx, chipY + 10, 0, COL_MUTED);
            tx += 10;
            // Preset chips are hit-tested before they are drawn because both buttons count: left
            // loads and right saves. drawChip is passed false only to paint.
            if (hit(tx, chipY, 28, chipH) && (lclick || rclick)) {
                pendingAction = lclick ? ACTION_LOAD_PRESET : ACTION_SAVE_PRESET;
                pendingArgs[0] = 0;
                return true;
            }
            drawChip(g, tx, chipY, 28, "P1", false);
            tx += 28 + 2;
            if (hit(tx, chipY, 28, chipH) && (lclick || rclick)) {
                pendingAction = lclick ? ACTION_LOAD_PRESET : ACTION_SAVE_PRESET;
                pendingArgs[0] = 1;
                return true;
            }
            drawChip(g, tx, chipY, 28, "P2", false);
        }
        // The toolbar row starts 18 below the top, is 20 tall and has a 2-pixel gap, so content
        // starts at oy + 40 = 48.
        y += 18 + 20 + 2;

        boolean showPageStrip = pages > 1;
        int stripH = showPageStrip ? 12 : 0;
        if (showPageStrip) {
            int px = ox + 6;
            int py = y;
            // Only the first eight pages get a tab.
            for (int p = 0; p < pages && p < 8; p++) {
                boolean active = p == page;
                boolean hov = hit(px, py, 26, 11);
                g.drawBoxAlpha(px, py, 26, 11, active ? 0x3A2A14 : COL_PANEL2, 220);
                g.drawBoxEdge(px, py, 26, 11, active ? COL_GOLD : (hov ? COL_GOLD : COL_BORDER));
                g.drawString(String.valueOf(p + 1), px + 9, py + 9, 0, active ? COL_GOLD_BRIGHT : COL_TEXT);
                if (lclick && hov) {
                    page = p;
                    return true;
                }
                px += 28;
            }
            g.drawString("L-click load / R-click save presets", ox + 240, py + 9, 0, COL_MUTED);
        }
        y += stripH;

        int gridX = ox + 8;
        int gridY = y + 2;
        int gridW = COLS * CELL_W;
        int invH = 30;
        int actionH = viewMode == 1 ? 52 : 40;
        // Reserves the footer from the bottom up. With ny 324, invH 30 and actionH 40 it starts at
        // 247; in equipment view, with actionH 52, it starts at 235. The grid is cut down only if
        // it would reach that line.
        int inventorySectionY = ny - 4 - invH - 3 - actionH;
        int gridH = ROWS * CELL_H;
        if (gridY + gridH > inventorySectionY - 2) {
            gridH = Math.max(CELL_H, inventorySectionY - 2 - gridY);
        }
        g.drawBoxAlpha(gridX - 2, gridY - 2, gridW + 4, gridH + 4, COL_BG_DEEP, 200);
        g.drawBoxEdge(gridX - 2, gridY - 2, gridW + 4, gridH + 4, COL_BORDER);

        // base indexes the visible list, not the bank.
        int base = page * PER_PAGE;
        int rowsVisible = Math.max(1, gridH / CELL_H);
        for (int r = 0; r < rowsVisible && r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                int slot = base + r * COLS + c;
                int sx = gridX + c * CELL_W;
                int sy = gridY + r * CELL_H;
                // Rows that would overflow a shortened grid are skipped rather than clipped.
                if (sy + CELL_H > gridY + gridH) continue;

                int orig = slot < shown ? visible[slot] : -1;
                boolean hasItem = orig >= 0 && orig < realBankItemCount && bankItemCounts[orig] > 0;
                // Selection is by item id, so every slot holding that id is highlighted.
                boolean isSelected = orig >= 0 && bankItemIds[orig] == selectedItemId;
                boolean isFrom = orig >= 0 && orig == rearrangeFrom;

                int slotBg = isFrom ? COL_FROM : (isSelected ? COL_SEL : COL_SLOT);
                g.drawBoxAlpha(sx, sy, CELL_W - 1, CELL_H - 1, slotBg, 200);
                g.drawBoxEdge(sx, sy, CELL_W, CELL_H, isSelected ? COL_GOLD_BRIGHT : COL_BORDER);

                if (orig >= 0 && orig < bankItemCount) {
                    int itemId = bankItemIds[orig];
                    ItemDef def = EntityHandler.getItemDef(itemId);
                    if (def != null) {
                        boolean equippable = def.isWieldable();
                        // item sprites start at index 3998
                        int spriteIdx = def.getSprite() + 3998;
                        g.spriteClip(sx, sy + 1, CELL_W, CELL_H - 2, spriteIdx, def.getPictureMask(), 0, 0, false);
                        // In equipment view, items that cannot be wielded are dimmed.
                        if (viewMode == 1 && !equippable) {
                            g.drawBoxAlpha(sx, sy, CELL_W - 1, CELL_H - 1, 0x000000, 140);
                        }
                        g.drawString(String.valueOf(bankItemCounts[orig]), sx + 2, sy + 10,
                                1, COL_SUCCESS);
                        // The lower-right number is how many of this item the inventory holds,
                        // counted by countHeld.
                        int held = countHeld(invItems, invCounts, invCount, itemId);
                        g.drawBoxTextRight(String.valueOf(held), sx + CELL_W - 2, sy + CELL_H - 3,
                                1, COL_CYAN);
                    }

                    // A left click reaches onGridClick even on an empty slot, and that method
                    // decides. A right click opens the withdraw menu, capped at the bank count,
                    // only when the slot has an item.
                    if (lclick && hit(sx, sy, CELL_W, CELL_H)) {
                        consumed = onGridClick(orig, bankItemIds, bankItemCounts, realBankItemCount);
                    } else if (rclick && hit(sx, sy, CELL_W, CELL_H) && hasItem) {
                        openContextMenu(itemId, bankItemCounts[orig], true);
                        consumed = true;
                    }
                }
            }
        }
        // Returning here skips the footer and menu for this frame; the whole grid has already been
        // drawn, because the loop keeps going after a hit.
        if (consumed) return true;

        int detY = inventorySectionY;
        if (viewMode == 1) {
            consumed = drawEquipmentFooter(g, ox, detY, actionH, equipItems, equipCount) || consumed;
        } else {
            consumed = drawInventoryFooter(g, ox, detY, actionH, invH, ny,
                    bankItemIds, bankItemCounts, bankItemCount,
                    invItems, invCounts, invNoted, invCount) || consumed;
        }

        // Drawn last so the menu sits over everything else.
        if (ctxOpen) {
            renderContextMenu(g);
            consumed = true;
        }
        return consumed;
    }

    /**
     * Always reports the click as used. With rearranging on, the first click on an item picks it,
     * a second click on the same item cancels, and a click on another item emits the move:
     * swapping index 4 with 9 gives arguments 2, 4, 9. In equipment view only wieldable items emit
     * EQUIP; otherwise the click selects the item id.
     */
    private boolean onGridClick(int bankIdx, int[] bankIds, int[] bankCounts, int realCount) {
        int itemId = bankIds[bankIdx];
        boolean hasItem = bankIdx < realCount && bankCounts[bankIdx] > 0;

        if (rearrangeMode != REARRANGE_NONE) {
            if (!hasItem) return true;
            if (rearrangeFrom < 0) {
                rearrangeFrom = bankIdx;
                return true;
            }
            if (rearrangeFrom == bankIdx) {
                rearrangeFrom = -1;
                return true;
            }
            pendingAction = ACTION_REARRANGE;
            pendingArgs[0] = rearrangeMode == REARRANGE_SWAP ? 2 : 3;
            pendingArgs[1] = rearrangeFrom;
            pendingArgs[2] = bankIdx;
            rearrangeFrom = -1;
            return true;
        }

        if (viewMode == 1) {
            if (hasItem) {
                ItemDef def = EntityHandler.getItemDef(itemId);
                if (def != null && def.isWieldable()) {
                    pendingAction = ACTION_EQUIP;
                    pendingArgs[0] = bankIdx;
                }
            }
            return true;
        }

        selectedItemId = itemId;
        return true;
    }

    private boolean drawInventoryFooter(GameImage g, int ox, int detY, int actionH, int invH, int ny,
                                        int[] bankIds, int[] bankCounts, int bankCount,
                                        int[] invItems, int[] invCounts, boolean[] invNoted, int invCount) {
        boolean consumed = false;
        // Runs first because it may clear selectedItemId.
        int selectedBankIndex = findBankIndex(bankIds, bankCount);

        g.drawBoxAlpha(ox + 4, detY, W - 8, actionH, COL_PANEL2, 210);
        g.drawBoxEdge(ox + 4, detY, W - 8, actionH, COL_BORDER);

        if (selectedItemId != -1 && selectedBankIndex != -1) {
            int bankCountNow = bankCounts[selectedBankIndex];
            int heldCount = countHeld(invItems, invCounts, invCount, selectedItemId);
            ItemDef def = EntityHandler.getItemDef(selectedItemId);
            String name = def == null ? "item" : def.getName();
            // Names over 22 characters keep 21 of them plus "..".
            if (name.length() > 22) name = name.substring(0, 21) + "..";

            // The divider sits at the centre of the 468-wide window; withdraw is on the left and
            // deposit on the right, and each side appears only when there is a count to move.
            int midX = ox + 234;
            if (bankCountNow > 0) {
                g.drawString("Withdraw  " + name, ox + 10, detY + 12, 1, COL_GOLD_BRIGHT);
                consumed = drawQuantityRow(g, ox + 10, detY + 28, bankCountNow, selectedItemId, true) || consumed;
            } else {
                g.drawString("Not in bank", ox + 10, detY + 20, 0, COL_MUTED);
            }

            g.drawLineY(midX, detY + 3, actionH - 6, COL_BORDER);

            if (heldCount > 0) {
                g.drawString("Deposit  " + name, midX + 8, detY + 12, 1, COL_GOLD);
                consumed = drawQuantityRow(g, midX + 8, detY + 28, heldCount, selectedItemId, false) || consumed;
            } else {
                g.drawString("None in inventory", midX + 8, detY + 20, 0, COL_MUTED);
            }
        } else {
            g.drawString("Select a bank item. Click inventory icons below to deposit.",
                    ox + 10, detY + 14, 0, COL_GOLD);
            g.drawString("Note mode: withdraw as notes. Right-click for amounts.",
                    ox + 10, detY + 28, 0, COL_MUTED);
        }

        // The strip sits under the action area and is clipped to the window's bottom: invY = 247 +
        // 40 + 2 = 289, and min(30, 324 - 3 - 289) = 30. Below 12 pixels it is not drawn.
        int invY = detY + actionH + 2;
        int effectiveInvH = Math.min(invH, ny - 3 - invY);
        if (effectiveInvH < 12) return consumed;
        g.drawBoxAlpha(ox + 4, invY, W - 8, effectiveInvH, COL_BG_DEEP, 200);
        g.drawBoxEdge(ox + 4, invY, W - 8, effectiveInvH, COL_BORDER);
        g.drawString("Inv", ox + 8, invY + 11, 0, COL_MUTED);

        int slotW = 26;
        int slotH = Math.min(22, effectiveInvH - 4);
        int startX = ox + 28;
        // Despite its name, rows holds icons per line: (468 - 40) / 26 = 16. With slotH 22 a
        // second line would end at 335, past the strip's bottom at 319, so only the first 16 items
        // show.
        int rows = Math.max(1, (W - 40) / slotW);
        for (int i = 0; i < invCount; i++) {
            int ix = startX + (i % rows) * slotW;
            int iy = invY + 2 + (i / rows) * slotH;
            if (iy + slotH > invY + effectiveInvH) break;
            int itemId = invItems[i];
            boolean noted = invNoted != null && i < invNoted.length && invNoted[i];
            boolean sel = itemId == selectedItemId;
            g.drawBoxAlpha(ix, iy, slotW - 1, slotH - 1, sel ? COL_SEL : COL_SLOT, 160);
            g.drawBoxEdge(ix, iy, slotW, slotH, sel ? COL_GOLD : COL_BORDER);
            drawItemIcon(g, ix, iy, slotW - 2, slotH - 2, itemId, noted);
            // Selecting an id the bank does not hold is undone by findBankIndex on the next frame,
            // so the deposit row appears only for items already in the bank. The right-click menu
            // below deposits without that condition.
            if (mc == 1 && hit(ix, iy, slotW, slotH)) {
                selectedItemId = itemId;
                consumed = true;
            } else if (mc == 2 && hit(ix, iy, slotW, slotH)) {
                openContextMenu(itemId, countHeld(invItems, invCounts, invCount, itemId), false);
                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * Lists equipped items 11 pixels apart from detY + 14 and stops once a line passes detY +
     * actionH - 2; with actionH 52 that allows four lines, at offsets 14, 25, 36 and 47. Unequip
     * sends the item's position in equipItems.
     */
    private boolean drawEquipmentFooter(GameImage g, int ox, int detY, int actionH,
                                        int[] equipItems, int equipCount) {
        g.drawBoxAlpha(ox + 4, detY, W - 8, actionH, COL_PANEL2, 210);
        g.drawBoxEdge(ox + 4, detY, W - 8, actionH, COL_BORDER);
        g.drawString("Equipment - click bank item to equip. Unequip:", ox + 10, detY + 11, 0, COL_GOLD);
        boolean consumed = false;
        for (int i = 0; i < equipCount; i++) {
            int itemId = equipItems[i];
            ItemDef def = EntityHandler.getItemDef(itemId);
            String name = def == null ? ("item " + itemId) : def.getName();
            if (name.length() > 24) name = name.substring(0, 23) + "..";
            int ey = detY + 14 + i * 11;
            if (ey > detY + actionH - 2) break;
            g.drawString(name, ox + 10, ey, 0, COL_TEXT);
            boolean hov = hit(ox + 320, ey - 9, 70, 11);
            g.drawString("[Unequip]", ox + 320, ey, 0, hov ? COL_FIRE : COL_CYAN);
            if (mc == 1 && hov) {
                pendingAction = ACTION_UNEQUIP;
                pendingArgs[0] = i;
                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * Fixed-amount buttons appear only if available reaches them, and skipped ones take no space.
     * With 7 available, the row is 1, 5, X and All, where All sends 7. X puts the note flag in the
     * second argument, not the third.
     */
    private boolean drawQuantityRow(GameImage g, int x, int y, int available, int itemId, boolean withdraw) {
        int[] amounts = {1, 5, 10, 50};
        String[] labels = {"1", "5", "10", "50"};
        int cx = x;
        boolean consumed = false;

        for (int i = 0; i < amounts.length; i++) {
            if (available < amounts[i]) continue;
            int bw = 26;
            boolean hov = hit(cx, y - 10, bw, 12);
            g.drawBoxAlpha(cx, y - 10, bw, 12, hov ? 0x3A2A14 : COL_SLOT, 220);
            g.drawBoxEdge(cx, y - 10, bw, 12, hov ? COL_GOLD_BRIGHT : COL_BORDER);
            g.drawString(labels[i], cx + (labels[i].length() == 1 ? 9 : 5), y, 1,
                    hov ? COL_FIRE : COL_TEXT);
            if (mc == 1 && hov) {
                pendingAction = withdraw ? ACTION_WITHDRAW : ACTION_DEPOSIT;
                pendingArgs[0] = itemId;
                pendingArgs[1] = amounts[i];
                pendingArgs[2] = withdraw && noteMode ? 1 : 0;
                consumed = true;
            }
            cx += bw + 2;
        }

        boolean hx = hit(cx, y - 10, 22, 12);
        g.drawBoxAlpha(cx, y - 10, 22, 12, hx ? 0x3A2A14 : COL_SLOT, 220);
        g.drawBoxEdge(cx, y - 10, 22, 12, hx ? COL_GOLD_BRIGHT : COL_BORDER);
        g.drawString("X", cx + 7, y, 1, hx ? COL_FIRE : COL_TEXT);
        if (mc == 1 && hx) {
            pendingAction = withdraw ? ACTION_WITHDRAW_X : ACTION_DEPOSIT_X;
            pendingArgs[0] = itemId;
            pendingArgs[1] = withdraw && noteMode ? 1 : 0;
            consumed = true;
        }
        cx += 24;

        boolean ha = hit(cx, y - 10, 28, 12);
        g.drawBoxAlpha(cx, y - 10, 28, 12, ha ? 0x3A2A14 : COL_SLOT, 220);
        g.drawBoxEdge(cx, y - 10, 28, 12, ha ? COL_GOLD_BRIGHT : COL_BORDER);
        g.drawString("All", cx + 4, y, 1, ha ? COL_FIRE : COL_TEXT);
        if (mc == 1 && ha) {
            pendingAction = withdraw ? ACTION_WITHDRAW : ACTION_DEPOSIT;
            pendingArgs[0] = itemId;
            pendingArgs[1] = available;
            pendingArgs[2] = withdraw && noteMode ? 1 : 0;
            consumed = true;
        }
        return consumed;
    }

    /**
     * Negative entries are always listed. With max 7 there are four rows (One, Five, X, All), so
     * the box is 4 × 12 + 4 = 52 tall. The box opens at the cursor, moves left or up to stay
     * inside the 512 × 334 canvas, and never above 0.
     */
    private void openContextMenu(int itemId, int max, boolean withdraw) {
        ctxOpen = true;
        ctxItemId = itemId;
        ctxMax = max;
        ctxWithdraw = withdraw;
        int options = 0;
        for (int a : CTX_AMOUNTS) {
            if (a <= 0 || max >= a) options++;
        }
        ctxBoxW = CTX_W;
        ctxBoxH = options * CTX_ROW_H + 4;
        int px = mx;
        int py = my;
        if (px + ctxBoxW > 512) px = 512 - ctxBoxW;
        if (py + ctxBoxH > CANVAS_H) py = CANVAS_H - ctxBoxH;
        if (py < 0) py = 0;
        ctxBoxX = px;
        ctxBoxY = py;
    }

    /**
     * Uses the same skip rule as renderContextMenu so the rows line up. Only a left click on a row
     * records an action; any click closes the menu.
     */
    private void resolveContextMenuClick() {
        if (mc == 1) {
            int oy = ctxBoxY + 2;
            for (int amt : CTX_AMOUNTS) {
                if (amt > 0 && ctxMax < amt) continue;
                boolean hovered = mx >= ctxBoxX && my >= oy
                        && mx < ctxBoxX + ctxBoxW && my < oy + CTX_ROW_H;
                if (hovered) {
                    if (amt == -1) {
                        pendingAction = ctxWithdraw ? ACTION_WITHDRAW_X : ACTION_DEPOSIT_X;
                        pendingArgs[0] = ctxItemId;
                        pendingArgs[1] = ctxWithdraw && noteMode ? 1 : 0;
                    } else {
                        pendingAction = ctxWithdraw ? ACTION_WITHDRAW : ACTION_DEPOSIT;
                        pendingArgs[0] = ctxItemId;
                        pendingArgs[1] = amt == -2 ? ctxMax : amt;
                        pendingArgs[2] = ctxWithdraw && noteMode ? 1 : 0;
                    }
                    break;
                }
                oy += CTX_ROW_H;
            }
        }
        ctxOpen = false;
    }

    /**
     * Must list rows exactly as resolveContextMenuClick walks them, or clicks will land on the
     * wrong amount.
     */
    private void renderContextMenu(GameImage g) {
        g.drawBoxAlpha(ctxBoxX, ctxBoxY, ctxBoxW, ctxBoxH, COL_PANEL2, 240);
        g.drawBoxEdge(ctxBoxX, ctxBoxY, ctxBoxW, ctxBoxH, COL_BORDER_BRIGHT);
        int oy = ctxBoxY + 2;
        for (int i = 0; i < CTX_AMOUNTS.length; i++) {
            int amt = CTX_AMOUNTS[i];
            if (amt > 0 && ctxMax < amt) continue;
            boolean hov = mx >= ctxBoxX && my >= oy
                    && mx < ctxBoxX + ctxBoxW && my < oy + CTX_ROW_H;
            if (hov)
                g.drawBoxAlpha(ctxBoxX + 1, oy, ctxBoxW - 2, CTX_ROW_H, 0x3A2A14, 220);
            g.drawString(CTX_LABELS[i], ctxBoxX + 6, oy + 10, 1, hov ? COL_FIRE : COL_TEXT);
            oy += CTX_ROW_H;
        }
    }

    /**
     * Empty and unfocused, it shows a muted placeholder; when focused, a trailing "*" follows the
     * text.
     */
    private boolean drawSearchBox(GameImage g, int x, int y, int w, String searchText, boolean focused) {
        int h = 14;
        boolean hov = hit(x, y, w, h);
        g.drawBoxAlpha(x, y, w, h, COL_BG_DEEP, 230);
        g.drawBoxEdge(x, y, w, h, focused || hov ? COL_GOLD : COL_BORDER);
        String label = searchText == null ? "" : searchText;
        String show = label.length() == 0 && !focused ? "Search.." : (focused ? label + "*" : label);
        g.drawString(show, x + 4, y + 11, 1, label.length() == 0 && !focused ? COL_MUTED : COL_TEXT);
        return mc == 1 && hov;
    }

    /**
     * Active toggles stay gold whether or not the mouse is over them.
     */
    private boolean drawToggle(GameImage g, int x, int y, int w, String label, boolean active, boolean lclick) {
        boolean hov = hit(x, y, w, 14);
        g.drawBoxAlpha(x, y, w, 14, active ? 0x3A2A14 : COL_SLOT, 220);
        g.drawBoxEdge(x, y, w, 14, active || hov ? COL_GOLD_BRIGHT : COL_BORDER);
        g.drawString(label, x + 6, y + 11, 1, active ? COL_GOLD_BRIGHT : (hov ? COL_FIRE : COL_TEXT));
        return lclick && hov;
    }

    /**
     * Returns true only if lclick is true and the mouse is over it; callers pass false to paint
     * without a click.
     */
    private boolean drawChip(GameImage g, int x, int y, int w, String label, boolean lclick) {
        boolean hov = hit(x, y, w, 14);
        g.drawBoxAlpha(x, y, w, 14, hov ? 0x3A2A14 : COL_SLOT, 220);
        g.drawBoxEdge(x, y, w, 14, hov ? COL_GOLD : COL_BORDER);
        g.drawString(label, x + 4, y + 11, 0, hov ? COL_FIRE : COL_TEXT);
        return lclick && hov;
    }

    /** Resolve bank index for currently selected item id. */
    private int findBankIndex(int[] bankIds, int bankCount) {
        // Returns the first match. When none is found it also clears selectedItemId, which ends
        // the selection.
        if (selectedItemId == -1) return -1;
        for (int i = 0; i < bankCount; i++) {
            if (bankIds[i] == selectedItemId) return i;
        }
        selectedItemId = -1;
        return -1;
    }

    /**
     * Each matching inventory slot adds its full count if the item stacks or the count is above 1,
     * otherwise 1. Three unstacked swords give 3; one stack of 200 gives 200.
     */
    private int countHeld(int[] ids, int[] counts, int count, int itemId) {
        int held = 0;
        for (int i = 0; i < count; i++) {
            if (ids[i] == itemId) {
                ItemDef d = EntityHandler.getItemDef(itemId);
                held += (d != null && d.isStackable()) || counts[i] > 1 ? counts[i] : 1;
            }
        }
        return held;
    }

    /**
     * Draws nothing for an item with no definition.
     */
    private void drawItemIcon(GameImage g, int x, int y, int w, int h, int itemId, boolean noted) {
        ItemDef def = EntityHandler.getItemDef(itemId);
        if (def == null) return;
        if (noted) drawNotedSprite(g, x, y, w, h, def);
        else g.spriteClip(x, y, w, h, def.getSprite() + 3998,
                def.getPictureMask(), 0, 0, false);
    }

    /**
     * Layers the item sprite at 68 percent size, at least 4 pixels, centred one pixel low on the
     * note sprite, or on a plain box when that sprite is not loaded. A 24 × 20 cell gives a 16 ×
     * 13 item.
     */
    public static void drawNotedSprite(GameImage g, int x, int y, int w, int h, ItemDef def) {
        if (def == null) return;
        if (g.sprites != null && NOTE_SPRITE_ID < g.sprites.length
                && g.sprites[NOTE_SPRITE_ID] != null) {
            g.spriteClip(x, y, w, h, NOTE_SPRITE_ID, 0, 0, 0, false);
        } else {
            g.drawBoxAlpha(x, y, w, h, 0xC8B070, 220);
            g.drawBoxEdge(x, y, w, h, 0x8A7040);
        }
        int iw = Math.max(4, w * 68 / 100);
        int ih = Math.max(4, h * 68 / 100);
        g.spriteClip(x + (w - iw) / 2, y + (h - ih) / 2 + 1, iw, ih,
                def.getSprite() + 3998, def.getPictureMask(), 0, 0, false);
    }

    /**
     * Half-open test: the right and bottom edges do not count.
     */
    private boolean hit(int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /**
     * Copies all three arguments whatever the action, so out needs at least three slots; with
     * nothing pending, out is left untouched. Each action is returned once.
     */
    public int consumeAction(int[] out) {
        int a = pendingAction;
        if (a == ACTION_NONE) return ACTION_NONE;
        out[0] = pendingArgs[0];
        out[1] = pendingArgs[1];
        out[2] = pendingArgs[2];
        pendingAction = ACTION_NONE;
        return a;
    }
}
