/*
 * Draws a full-screen world map panel each frame and turns that frame's mouse state into panning,
 * zooming, icon selection and filter changes. open sets the view on the player and loads the map
 * image and icon sprites. Each draw call then works out the layout, eases zoom, draws the map
 * pixels, labels, icons, player marker and details box, and reports whether the panel used the
 * input. The view centre and zoom are in world units, and the layout rectangles are rewritten on
 * every draw call. onMouseWheel and the click handling read those rectangles, so they use the
 * positions from the most recent frame.
 */
package org.lorrelia.client;

/**
 * Full-screen world map: scrollable, zoomable map image with icons and a filter key.
 */
public final class WorldMapGui {

    /**
     * While false, draw and onMouseWheel return false at once and draw nothing.
     */
    public boolean visible;
    /**
     * Floor being shown; labels, icons and the player marker on other floors are skipped.
     */
    public int plane;
    public boolean showKey = true;
    public boolean showIcons = true;
    /**
     * World coordinates at the middle of the view; centerY is the per-floor Y produced by
     * WorldMapImage.localY, not the raw player Y.
     */
    public float centerX = 220f;
    public float centerY = 450f;
    /**
     * Screen pixels per world unit, moved toward targetZoom on each draw call; targetZoom only
     * changes through open and nudgeZoom.
     */
    public float zoom = 3f;
    public float targetZoom = 3f;

    /**
     * Layout rectangles are recomputed by every draw call; before the first draw they are all
     * zero, so the key-panel test in onMouseWheel fails and the wheel always zooms.
     */
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    private int keyPanelX;
    private int keyPanelY;
    private int keyPanelW;
    private int keyPanelH;
    private int detailX;
    private int detailY;
    private int detailW;
    private int detailH;
    /**
     * Index of the first key row shown; drawFilter clamps it to 0..rows minus visible rows.
     */
    private int keyScroll;
    /**
     * Cleared when its type is filtered out, icons are switched off, its close mark is clicked, an
     * empty part of the view is clicked, or the window closes.
     */
    private MapIconData.Icon selectedIcon;

    /**
     * Ascending, so moving one index up or down is one zoom step in or out.
     */
    private static final float[] ZOOM_STEPS = {1f, 2f, 3f, 4f, 6f};

    /** Type filters: an icon with an iconId in range is only shown when its entry is true. */
    private final boolean[] typeEnabled = new boolean[91];

    /**
     * Each row is {icon id as a decimal string, label}, listed in key display order rather than id
     * order; the ids are parsed again on each use, and categoryForIcon returns the first matching
     * label.
     */
    private static final String[][] FILTER_ROWS = {
            {"0", "Altar"},
            {"1", "Bank"},
            {"2", "Bed"},
            {"3", "Dungeon"},
            {"4", "Quest start"},
            {"46", "Transportation"},
            {"48", "Makeover Mage"},
            {"42", "Auction house"},
            {"34", "Combat training"},
            {"17", "General store"},
            {"7", "Ranged shop"},
            {"8", "Armour shop"},
            {"9", "Axe shop"},
            {"10", "Chainmail shop"},
            {"11", "Clothes shop"},
            {"13", "Crafting shop"},
            {"14", "Fishing shop"},
            {"15", "Food shop"},
            {"16", "Gem shop"},
            {"18", "Helmet shop"},
            {"19", "Herblaw shop"},
            {"20", "Jewellery shop"},
            {"22", "Legs shop"},
            {"23", "Mace shop"},
            {"24", "Magic shop"},
            {"25", "Pub"},
            {"26", "Scimitar shop"},
            {"27", "Shield shop"},
            {"29", "Skirt shop"},
            {"30", "Staff shop"},
            {"31", "Sword shop"},
            {"41", "Custom shop"},
            {"53", "Mining shop"},
            {"61", "Candle shop"},
            {"63", "Silver shop"},
            {"64", "Spice shop"},
            {"65", "PK vendor"},
            {"35", "Fishing spot"},
            {"38", "Mining site"},
            {"39", "Trees"},
            {"36", "Furnace"},
            {"33", "Anvil"},
            {"50", "Cooking range"},
            {"40", "Spinning wheel"},
            {"52", "Pottery wheel"},
            {"47", "Water source"},
            {"37", "Thieving"},
            {"56", "Sandpit"},
            {"49", "Agility training"},
            {"62", "Minigame"},
            {"90", "Slayer Master"},
            {"58", "Wilderness pool"},
    };

    /**
     * Enables all 91 ids, including ids that have no key row.
     */
    public WorldMapGui() {
        setAllTypes(true);
    }

    /**
     * The showIcons master switch wins over everything; ids outside 0..90 have no filter slot, so
     * while icons are on, id 95 or -1 returns true.
     */
    public boolean isIconVisible(int iconId) {
        if (!showIcons) {
            return false;
        }
        if (iconId < 0 || iconId >= typeEnabled.length) {
            return true;
        }
        return typeEnabled[iconId];
    }

    private void setAllTypes(boolean v) {
        for (int i = 0; i < typeEnabled.length; i++) {
            typeEnabled[i] = v;
        }
    }

    /**
     * Only ids listed in FILTER_ROWS change, so an id with no row keeps the value set by the
     * constructor.
     */
    private void setFilterRows(boolean v) {
        for (int i = 0; i < FILTER_ROWS.length; i++) {
            int id = Integer.parseInt(FILTER_ROWS[i][0]);
            if (id >= 0 && id < typeEnabled.length) {
                typeEnabled[id] = v;
            }
        }
    }

    /**
     * Sets zoom and targetZoom to the same value, so the map opens with no easing; it clears drag,
     * hover and selection left over from an earlier session.
     */
    public void open(int playerX, int playerY) {
        visible = true;
        plane = WorldMapImage.planeOf(playerY);
        centerX = playerX;
        centerY = WorldMapImage.localY(playerY);
        // Start zoomed in; closer still away from the surface
        float z = plane == 0 ? 3f : 4f;
        targetZoom = z;
        zoom = z;
        dragging = false;
        hoverName = "";
        selectedIcon = null;
        WorldMapImage.ensureLoaded();
        MapIcons.ensureLoaded();
    }

    /**
     * Keeps centre, zoom and filters, but open recentres and resets zoom anyway.
     */
    public void close() {
        visible = false;
        dragging = false;
        selectedIcon = null;
    }

    /**
     * Returns false only while hidden. Over the key panel, each notch scrolls by three rows, and
     * drawFilter applies the upper clamp on the next frame. Elsewhere, a rotation of -1 calls
     * nudgeZoom(1), one step in.
     */
    public boolean onMouseWheel(int rotation, int mouseX, int mouseY) {
        if (!visible) {
            return false;
        }
        if (showKey
                && mouseX >= keyPanelX
                && mouseY >= keyPanelY
                && mouseX < keyPanelX + keyPanelW
                && mouseY < keyPanelY + keyPanelH) {
            keyScroll += rotation > 0 ? 3 : -3;
            if (keyScroll < 0) keyScroll = 0;
            return true;
        }
        // Wheel up = zoom in, wheel down = zoom out
        nudgeZoom(rotation < 0 ? 1 : -1);
        return true;
    }

    /**
     * Mouse position and view centre when the current drag began; panning is measured from this
     * anchor, so it is not built up frame by frame.
     */
    private boolean dragging;
    private int dragMouseX;
    private int dragMouseY;
    private float dragCenterX;
    private float dragCenterY;
    /**
     * Name of the icon under the cursor in the current frame, reset by drawIcons.
     */
    private String hoverName = "";

    /**
     * mouseButtonClick is 1 for a left click in this frame, and mouseDownButton is non-zero while
     * a button is held. The layout is computed before any hit test, and the map is drawn before
     * the buttons and hover name so these stay on top.
     */
    public boolean draw(GameImage g, int mouseX, int mouseY, int mouseButtonClick, int mouseDownButton,
                        int playerX, int playerY) {
        if (!visible) {
            return false;
        }

        boolean consumed = false;
        // Sync floor to player
        int pl = WorldMapImage.planeOf(playerY);
        if (pl != plane) {
            plane = pl;
            centerY = WorldMapImage.localY(playerY);
        }

        // Smooth zoom
        if (zoom < targetZoom) {
            zoom = Math.min(targetZoom, zoom + zoom / 20f);
        } else if (zoom > targetZoom) {
            zoom = Math.max(targetZoom, zoom - zoom / 20f);
        }

        // A 500x300 panel centred on screen; with the key shown, the view is 500-8-128 = 364 px
        // wide instead of 492, and it is always 260 px tall.
        int panelW = 500;
        int panelH = 300;
        int panelX = Math.max(4, (g.width - panelW) / 2);
        int panelY = Math.max(8, (g.height - panelH) / 2 - 8);
        int keyW = showKey ? 128 : 0;
        viewX = panelX + 4 + keyW;
        viewY = panelY + 16;
        viewW = panelW - 8 - keyW;
        viewH = panelH - 40;
        keyPanelX = panelX + 4;
        keyPanelY = viewY;
        keyPanelW = keyW - 4;
        keyPanelH = viewH;

        // The details box sits in the top-right corner of the view, inset by 4 px.
        detailW = 168;
        detailH = 72;
        detailX = viewX + viewW - detailW - 4;
        detailY = viewY + 4;

        // Removes a selection whose type has since been filtered out.
        if (selectedIcon != null && !isIconVisible(selectedIcon.iconId)) {
            selectedIcon = null;
        }

        String floorName = floorLabel(plane);

        // UI chrome
        g.drawBox(panelX, panelY, panelW, 12, 192);
        g.drawBoxAlpha(panelX, panelY + 12, panelW, panelH - 12, 0x202020, 220);
        g.drawString("World Map - " + floorName, panelX + 4, panelY + 10, 1, 0xFFFF00);
        // The close hit area is the rightmost 28 px of the 12 px title bar.
        int cc = mouseX > panelX + panelW - 28 && mouseY >= panelY
                && mouseX < panelX + panelW && mouseY < panelY + 12 ? 0xFF0000 : 0xFFFFFF;
        g.drawBoxTextRight("X", panelX + panelW - 4, panelY + 10, 1, cc);
        // Returns at once, so nothing else is drawn or handled in the frame that closes the
        // window.
        if (clicked(mouseX, mouseY, mouseButtonClick, panelX + panelW - 28, panelY, 28, 12)) {
            close();
            return true;
        }

        if (showKey) {
            consumed |= drawFilter(g, keyPanelX, keyPanelY, keyPanelW, keyPanelH, mouseX, mouseY, mouseButtonClick);
        }

        // Clip map drawing with setDimensions (safe bounds)
        g.drawBox(viewX, viewY, viewW, viewH, 0);
        // The clip limits labels, icons and the player marker to the view, and is reset to the
        // whole image once they are drawn.
        g.setDimensions(viewX, viewY, viewX + viewW, viewY + viewH);
        blitMap(g, viewX, viewY, viewW, viewH);
        drawLocationLabels(g, viewX, viewY, viewW, viewH);
        MapIconData.Icon hoveredIcon = null;
        if (showIcons) {
            hoveredIcon = drawIcons(g, viewX, viewY, viewW, viewH, mouseX, mouseY);
        } else {
            hoverName = "";
        }
        drawPlayer(g, viewX, viewY, viewW, viewH, playerX, playerY);
        g.setDimensions(0, 0, g.width, g.height);

        // Read before drawDetails, whose close mark clears the selection, so that click stays in
        // the box.
        boolean detailShown = selectedIcon != null;
        if (selectedIcon != null) {
            consumed |= drawDetails(g, mouseX, mouseY, mouseButtonClick);
        }

        // Controls + toggles
        int btnY = panelY + panelH - 20;
        if (drawBtn(g, panelX + 4, btnY, 28, 16, "-", mouseX, mouseY) && mouseButtonClick == 1) {
            nudgeZoom(-1);
            consumed = true;
        }
        if (drawBtn(g, panelX + 36, btnY, 28, 16, "+", mouseX, mouseY) && mouseButtonClick == 1) {
            nudgeZoom(1);
            consumed = true;
        }
        if (drawBtn(g, panelX + 70, btnY, 36, 16, "Key", mouseX, mouseY) && mouseButtonClick == 1) {
            showKey = !showKey;
            consumed = true;
        }
        // The button base turns red while icons are off.
        if (drawBtn(g, panelX + 110, btnY, 32, 16, showIcons ? "Icn" : "Off", mouseX, mouseY,
                showIcons ? 0x404040 : 0x602020) && mouseButtonClick == 1) {
            showIcons = !showIcons;
            if (!showIcons) {
                selectedIcon = null;
            }
            consumed = true;
        }
        // Also switches to the player's floor, unlike panning.
        if (drawBtn(g, panelX + 146, btnY, 48, 16, "Center", mouseX, mouseY)) {
            if (mouseButtonClick == 1) {
                centerX = playerX;
                centerY = WorldMapImage.localY(playerY);
                plane = WorldMapImage.planeOf(playerY);
                consumed = true;
            }
        }
        g.drawString("click Key row = filter", panelX + 200, btnY + 12, 0, 0xC0C0C0);

        // Shown only with no selection, because the details box then covers this corner.
        if (hoverName != null && hoverName.length() > 0 && selectedIcon == null) {
            g.drawString(hoverName, viewX + 4, viewY + 12, 1, 0xFFFF00);
        }

        boolean inView = mouseX >= viewX && mouseY >= viewY
                && mouseX < viewX + viewW && mouseY < viewY + viewH;
        // Uses detailShown, so a click that just closed the box still counts as inside it and does
        // not select or clear an icon beneath.
        boolean inDetail = detailShown && mouseX >= detailX && mouseY >= detailY
                && mouseX < detailX + detailW && mouseY < detailY + detailH;
        boolean inKey = showKey && mouseX >= keyPanelX && mouseY >= keyPanelY
                && mouseX < keyPanelX + keyPanelW && mouseY < keyPanelY + keyPanelH;

        // A left click in the view selects the hovered icon, or clears the selection on empty map;
        // the clear case is consumed by the panel check further down.
        if (inView && mouseButtonClick == 1 && !inDetail) {
            if (hoveredIcon != null) {
                selectedIcon = hoveredIcon;
                consumed = true;
            } else {
                selectedIcon = null;
            }
        }

        // Drag pan (avoid drag while interacting with key list)
        if (inView && !inDetail && !inKey) {
            if (mouseDownButton != 0) {
                if (!dragging) {
                    dragging = true;
                    dragMouseX = mouseX;
                    dragMouseY = mouseY;
                    dragCenterX = centerX;
                    dragCenterY = centerY;
                } else {
                    int dx = mouseX - dragMouseX;
                    int dy = mouseY - dragMouseY;
                    if (dx * dx + dy * dy > 9) {
                        centerX = dragCenterX + dx / zoom;
                        centerY = dragCenterY - dy / zoom;
                    }
                }
                consumed = true;
            } else {
                dragging = false;
            }
            if (mouseButtonClick != 0) {
                consumed = true;
            }
        } else if (mouseDownButton == 0) {
            dragging = false;
        }

        // Any left click inside the panel is reported as consumed, even on blank chrome.
        if (mouseButtonClick == 1 && mouseX >= panelX && mouseY >= panelY
                && mouseX < panelX + panelW && mouseY < panelY + panelH) {
            consumed = true;
        }
        return consumed;
    }

    /**
     * Returns true when the close mark is clicked or on any left click inside the box. Titles
     * longer than 26 characters become their first 24 plus "..", 26 in total.
     */
    private boolean drawDetails(GameImage g, int mouseX, int mouseY, int mouseButtonClick) {
        if (selectedIcon == null) {
            return false;
        }
        int x = detailX;
        int y = detailY;
        int w = detailW;
        int h = detailH;
        g.drawBoxAlpha(x, y, w, h, 0x101018, 230);
        g.drawBoxEdge(x, y, w, h, 0xFFFF00);
        String title = selectedIcon.name;
        if (title.length() > 26) {
            title = title.substring(0, 24) + "..";
        }
        g.drawString(title, x + 4, y + 12, 1, 0xFFFF00);
        int xc = mouseX >= x + w - 16 && mouseY >= y && mouseX < x + w && mouseY < y + 14
                ? 0xFF0000 : 0xFFFFFF;
        g.drawBoxTextRight("X", x + w - 4, y + 12, 1, xc);
        if (clicked(mouseX, mouseY, mouseButtonClick, x + w - 16, y, 16, 14)) {
            selectedIcon = null;
            return true;
        }
        // Uses the key label for that id, or "Map icon #" and the id when no row lists it.
        String cat = categoryForIcon(selectedIcon.iconId);
        g.drawString(cat, x + 4, y + 26, 0, 0xC0E0FF);
        g.drawString("Coords: " + selectedIcon.worldX + ", " + selectedIcon.worldY,
                x + 4, y + 40, 0, 0xE0E0E0);
        g.drawString(floorLabel(selectedIcon.plane()), x + 4, y + 54, 0, 0xA0A0A0);
        if (MapIcons.has(selectedIcon.iconId)) {
            MapIcons.drawCentered(g, selectedIcon.iconId, x + w - 14, y + h - 14);
        }
        return mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h
                && mouseButtonClick == 1;
    }

    /**
     * Linear scan that parses each row id; an id listed twice would give the first row's label.
     */
    private static String categoryForIcon(int iconId) {
        for (int i = 0; i < FILTER_ROWS.length; i++) {
            if (Integer.parseInt(FILTER_ROWS[i][0]) == iconId) {
                return FILTER_ROWS[i][1];
            }
        }
        return "Map icon #" + iconId;
    }

    /**
     * Floors 0 to 3 have names; any other value is shown as "Floor" and the number.
     */
    private static String floorLabel(int plane) {
        switch (plane) {
            case 0:
                return "Surface";
            case 1:
                return "1st Floor";
            case 2:
                return "2nd Floor";
            case 3:
                return "Underground";
            default:
                return "Floor " + plane;
        }
    }

    /**
     * Snaps targetZoom to the nearest step before moving, and ties go to the lower step because of
     * the strict comparison. From targetZoom 3 with dir 1: index 2, then 3, giving 4. The result
     * is clamped, so stepping in at 6 stays at 6.
     */
    private void nudgeZoom(int dir) {
        int best = 0;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < ZOOM_STEPS.length; i++) {
            float d = Math.abs(ZOOM_STEPS[i] - targetZoom);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        best += dir;
        if (best < 0) {
            best = 0;
        }
        if (best >= ZOOM_STEPS.length) {
            best = ZOOM_STEPS.length - 1;
        }
        targetZoom = ZOOM_STEPS[best];
    }

    /**
     * Screen X runs opposite to world X: with a 364 px view (cx 182) at zoom 2, wx = centerX - 10
     * lands at zx + 20 + 182.
     */
    private int worldToScreenX(int zx, float cx, float wx) {
        return zx + Math.round((centerX - wx) * zoom + cx);
    }

    /**
     * Screen Y runs the same way as local world Y, and centerY maps to the middle of the view.
     */
    private int worldToScreenY(int zy, float cy, float wy) {
        return zy + Math.round((wy - centerY) * zoom + cy);
    }

    /**
     * Pixels go straight into imagePixelArray with a stride of width, so setDimensions
     * does not limit them. The view rectangle must lie inside the image. Each pixel uses the
     * inverse of worldToScreenX and worldToScreenY, so the map stays aligned with icons and
     * labels.
     */
    private void blitMap(GameImage g, int zx, int zy, int zw, int zh) {
        // mapY is worked out once per row, and each pixel then samples once; a 364x260 view fills
        // 94,640 pixels on every frame.
        if (!WorldMapImage.ensureLoaded()) {
            g.drawText("Map image missing", zx + zw / 2, zy + zh / 2, 1, 0xFFFFFF);
            return;
        }
        int[] dst = g.imagePixelArray;
        int stride = g.width;
        float cx = zw / 2f;
        float cy = zh / 2f;
        for (int py = 0; py < zh; py++) {
            float wy = centerY + (py - cy) / zoom;
            int mapY = WorldMapImage.mapPixelYLocal(plane, wy);
            int rowOff = (zy + py) * stride + zx;
            for (int px = 0; px < zw; px++) {
                float wx = centerX - (px - cx) / zoom;
                int mapX = WorldMapImage.mapPixelX(wx);
                dst[rowOff + px] = WorldMapImage.sampleRgb(mapX, mapY);
            }
        }
    }

    /**
     * Kind 0 (cities) is shown at zoom 4 or below, and 4.01 still lets exactly 4 through. Kind 1
     * (structures) is shown at zoom 2 or above, and other kinds always. The 40 px and 20 px
     * margins keep labels whose centres sit just outside the view partly visible.
     */
    private void drawLocationLabels(GameImage g, int zx, int zy, int zw, int zh) {
        float cx = zw / 2f;
        float cy = zh / 2f;
        float z = zoom;
        boolean showCities = z <= 4.01f;
        boolean showStructures = z >= 2f;
        for (int i = 0; i < MapLocationLabels.LABELS.length; i++) {
            MapLocationLabels.Label lab = MapLocationLabels.LABELS[i];
            if (lab.plane() != plane) {
                continue;
            }
            if (lab.kind == 0 && !showCities) {
                continue;
            }
            if (lab.kind == 1 && !showStructures) {
                continue;
            }
            int sx = worldToScreenX(zx, cx, lab.worldX);
            int sy = worldToScreenY(zy, cy, lab.localY());
            if (sx < zx - 40 || sy < zy - 20 || sx > zx + zw + 40 || sy > zy + zh + 20) {
                continue;
            }
            int font = lab.kind == 0 ? 1 : 0;
            int color = lab.kind == 0 ? 0xFFFF80 : 0xD0D0D0;
            drawCenteredLabel(g, lab.name, sx, sy, font, color);
        }
    }

    /**
     * '%' splits the name into lines, and the block is centred on cy. For "A%B" in font 1: 2 lines
     * of 14 px, startY = cy - 7, second line at cy + 7. Empty parts still take up a line. Each
     * line is drawn in black offset by 1 px first, as a shadow.
     */
    private void drawCenteredLabel(GameImage g, String name, int cx, int cy, int font, int color) {
        int lines = 1;
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == '%') {
                lines++;
            }
        }
        int lineH = font == 0 ? 12 : 14;
        int startY = cy - ((lines - 1) * lineH) / 2;
        int lineIdx = 0;
        int start = 0;
        for (int i = 0; i <= name.length(); i++) {
            if (i == name.length() || name.charAt(i) == '%') {
                String part = name.substring(start, i).trim();
                if (part.length() > 0) {
                    g.drawText(part, cx + 1, startY + lineIdx * lineH + 1, font, 0x000000);
                    g.drawText(part, cx, startY + lineIdx * lineH, font, color);
                }
                lineIdx++;
                start = i + 1;
            }
        }
    }

    /**
     * Draws base icons, then quest icons; when icons overlap, the one checked last that is under
     * the cursor becomes the hit and hover name.
     */
    private MapIconData.Icon drawIcons(GameImage g, int zx, int zy, int zw, int zh, int mouseX, int mouseY) {
        hoverName = "";
        MapIconData.Icon hit = null;
        float cx = zw / 2f;
        float cy = zh / 2f;
        hit = drawIconArray(MapIconData.ICONS, g, zx, zy, zw, zh, cx, cy, mouseX, mouseY, hit);
        hit = drawIconArray(QuestMapIcons.ICONS, g, zx, zy, zw, zh, cx, cy, mouseX, mouseY, hit);
        return hit;
    }

    private MapIconData.Icon drawIconArray(MapIconData.Icon[] icons, GameImage g, int zx, int zy, int zw, int zh,
                                           float cx, float cy, int mouseX, int mouseY, MapIconData.Icon hit) {
        for (int i = 0; i < icons.length; i++) {
            MapIconData.Icon ic = icons[i];
            if (ic.plane() != plane) {
                continue;
            }
            if (!isIconVisible(ic.iconId)) {
                continue;
            }
            float ly = ic.localY();
            int sx = worldToScreenX(zx, cx, ic.worldX);
            int sy = worldToScreenY(zy, cy, ly);
            // An 8 px margin lets icons centred just outside the view draw their visible half.
            if (sx < zx - 8 || sy < zy - 8 || sx > zx + zw + 8 || sy > zy + zh + 8) {
                continue;
            }
            MapIcons.drawCentered(g, ic.iconId, sx, sy);
            if (selectedIcon == ic) {
                g.drawBoxEdge(sx - 8, sy - 8, 16, 16, 0xFFFF00);
            }
            // The hit box is 15x15 px around the icon centre, with both ends included.
            if (mouseX >= sx - 7 && mouseX <= sx + 7 && mouseY >= sy - 7 && mouseY <= sy + 7) {
                hoverName = ic.name;
                hit = ic;
            }
        }
        return hit;
    }

    /**
     * The marker is drawn only when its centre is inside the view and the player is on the floor
     * shown.
     */
    private void drawPlayer(GameImage g, int zx, int zy, int zw, int zh, int playerX, int playerY) {
        int pp = WorldMapImage.planeOf(playerY);
        if (pp != plane) {
            return;
        }
        float ly = WorldMapImage.localY(playerY);
        float cx = zw / 2f;
        float cy = zh / 2f;
        int sx = worldToScreenX(zx, cx, playerX);
        int sy = worldToScreenY(zy, cy, ly);
        if (sx < zx || sy < zy || sx >= zx + zw || sy >= zy + zh) {
            return;
        }
        g.drawCircle(sx, sy, 3, 0xFFFF00, 255);
        g.drawString("You", sx + 6, sy + 4, 0, 0xFFFF00);
    }

    /**
     * All re-enables the listed types and turns icons back on; None disables them but leaves
     * showIcons as it was. Returns true when any control in the key used the click.
     */
    private boolean drawFilter(GameImage g, int kx, int ky, int kw, int kh, int mouseX, int mouseY, int mouseButtonClick) {
        g.drawBoxAlpha(kx, ky, kw, kh, 0x101010, 200);
        g.drawString("Filter", kx + 4, ky + 12, 1, 0xFFFF00);
        boolean consumed = false;

        if (drawBtn(g, kx + kw - 54, ky + 2, 24, 12, "All", mouseX, mouseY) && mouseButtonClick == 1) {
            setFilterRows(true);
            showIcons = true;
            consumed = true;
        }
        if (drawBtn(g, kx + kw - 28, ky + 2, 26, 12, "None", mouseX, mouseY) && mouseButtonClick == 1) {
            setFilterRows(false);
            selectedIcon = null;
            consumed = true;
        }

        int rowY = ky + 18;
        int rowH = 15;
        // Count of rows that fit, not the window flag: (260-22)/15 = 15 rows, so the 52 rows give
        // a maxScroll of 37.
        int visible = (kh - 22) / rowH;
        if (keyScroll < 0) {
            keyScroll = 0;
        }
        int maxScroll = Math.max(0, FILTER_ROWS.length - visible);
        if (keyScroll > maxScroll) {
            keyScroll = maxScroll;
        }

        // The up and down arrows are 12x12 hit areas in the right column, and each moves three
        // rows within 0..maxScroll.
        if (clicked(mouseX, mouseY, mouseButtonClick, kx + kw - 14, rowY - 2, 12, 12)) {
            keyScroll = Math.max(0, keyScroll - 3);
            consumed = true;
        }
        if (clicked(mouseX, mouseY, mouseButtonClick, kx + kw - 14, ky + kh - 14, 12, 12)) {
            keyScroll = Math.min(maxScroll, keyScroll + 3);
            consumed = true;
        }
        g.drawString("^", kx + kw - 11, rowY + 8, 0, 0xFFFFFF);
        g.drawString("v", kx + kw - 11, ky + kh - 4, 0, 0xFFFFFF);

        for (int i = 0; i < visible; i++) {
            int idx = keyScroll + i;
            if (idx >= FILTER_ROWS.length) {
                break;
            }
            int iconId = Integer.parseInt(FILTER_ROWS[idx][0]);
            int ry = rowY + i * rowH;
            boolean on = iconId >= 0 && iconId < typeEnabled.length && typeEnabled[iconId];
            // The row hover excludes the 14 px arrow column, so arrow clicks do not toggle rows.
            boolean hover = mouseX >= kx && mouseY >= ry && mouseX < kx + kw - 14 && mouseY < ry + rowH;

            if (hover) {
                g.drawBoxAlpha(kx + 1, ry, kw - 16, rowH - 1, 0x303040, 180);
            }
            if (MapIcons.has(iconId)) {
                MapIcons.drawCentered(g, iconId, kx + 9, ry + 7);
            }
            g.drawString(on ? "+" : "-", kx + 18, ry + 11, 0, on ? 0x80FF80 : 0xFF8080);
            String label = FILTER_ROWS[idx][1];
            // Long labels are cut to 11 characters plus ".", so "Transportation" becomes
            // "Transportat.".
            if (label.length() > 12) {
                label = label.substring(0, 11) + ".";
            }
            g.drawString(label, kx + 28, ry + 11, 0, on ? 0xE0E0E0 : 0x707070);

            // Turning a type on also turns the master icon switch on; turning it off drops a
            // selection of that type.
            if (hover && mouseButtonClick == 1) {
                if (iconId >= 0 && iconId < typeEnabled.length) {
                    typeEnabled[iconId] = !typeEnabled[iconId];
                    if (!typeEnabled[iconId] && selectedIcon != null && selectedIcon.iconId == iconId) {
                        selectedIcon = null;
                    }
                    if (typeEnabled[iconId]) {
                        showIcons = true;
                    }
                }
                consumed = true;
            }
        }
        return consumed;
    }

    private boolean drawBtn(GameImage g, int x, int y, int w, int h, String label, int mx, int my) {
        return drawBtn(g, x, y, w, h, label, mx, my, 0x404040);
    }

    /**
     * The label is centred horizontally, and 4 px below the middle vertically; returns hover state
     * only.
     */
    private boolean drawBtn(GameImage g, int x, int y, int w, int h, String label, int mx, int my, int base) {
        boolean hover = mx >= x && my >= y && mx < x + w && my < y + h;
        g.drawBoxAlpha(x, y, w, h, hover ? 0x606060 : base, 210);
        g.drawBoxEdge(x, y, w, h, hover ? 0xFFFF00 : 0x807050);
        g.drawText(label, x + w / 2, y + h / 2 + 4, 1, hover ? 0xFFFF00 : 0xFFFFFF);
        return hover;
    }

    /**
     * Left click only, tested against a rectangle that includes its left and top edges but not its
     * right and bottom.
     */
    private static boolean clicked(int mx, int my, int mouseButtonClick, int x, int y, int w, int h) {
        return mouseButtonClick == 1 && mx >= x && my >= y && mx < x + w && my < y + h;
    }
}
