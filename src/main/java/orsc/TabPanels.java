/*
 * Runs the client's side panels and tab bar each frame on top of UiDock. It syncs default places
 * first, then lets the dock and its scrollbars take the frame's click before the world does. It
 * then draws the world view, rails, panels and tab bar, and saves the layout once the dock marks
 * it changed. Panel ids index NAMES, TABS, tabOpen and the dock's per-panel arrays alike. A panel
 * is shown when it is detached or its tab is open, and opening a docked tab closes the other
 * docked ones.
 */
package orsc;

import com.zenvivel.client.entityhandling.EntityHandler;
import com.zenvivel.client.entityhandling.defs.ItemDef;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import orsc.graphics.two.GraphicsController;
import orsc.ui.UiDock;

/**
 * The client's ten panels and its tab bar, joined to {@link UiDock} in the order that the dock
 * asks for each frame: default places, the dock's input, scrollbars, the world view between the
 * rails, then rails, panels with their bars, the tab bar and the rail picker, and the layout
 * saved when it changed. Each panel draws plainly: its name and what the client knows for it.
 */
final class TabPanels {
    /**
     * Indexed by panel id; drawn on each panel's bar and, while docking is off, just above the
     * panel.
     */
    static final String[] NAMES = {"Inventory", "Stats", "Minimap", "Magic", "Friends", "Options", "Prayer", "Map",
            "Tools", "Quests"};
    /**
     * Labels for the tab bar's 5 x 2 grid, in the same panel order as NAMES.
     */
    private static final String[] TABS = {"Inv", "Stat", "Mini", "Mag", "Frnd", "Opt", "Pray", "Map", "Tool", "Qst"};
    private static final String[] PRESETS = {"Docked", "Freeform", "Classic"};

    private final mudclient mc;
    private final UiDock dock;
    /**
     * Whether each panel's tab is open; a detached panel is shown whatever this holds.
     */
    final boolean[] tabOpen = new boolean[UiDock.COUNT];
    /** Where the rail picker is shown; -1 when it is closed. */
    int pickerX = -1;
    int pickerY;

    TabPanels(mudclient mc) {
        this.mc = mc;
        this.dock = mc.dock;
    }

    /** Restores the saved layout; docking is turned on first when it was on, so the layout stays. */
    void loadLayout(File file) throws IOException {
        if (file.isFile()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            dock.enabled = text.contains("enabled=1");
            dock.deserialize(text);
            // Clearing the dirty flag keeps the next frame from saving the layout that was just
            // read.
            dock.consumeLayoutDirty();
        }
    }

    private int defaultW(int id) {
        // Inventory is 248 x 228, tools 78 x 60, and every other panel 196 x 160.
        return id == UiDock.INV ? 248 : id == UiDock.TOOLS ? 78 : 196;
    }

    private int defaultH(int id) {
        return id == UiDock.INV ? 228 : id == UiDock.TOOLS ? 60 : 160;
    }

    private int tabX(GraphicsController g) {
        // While dock.tabX is negative, the bar sits against the right of the play area, 4 pixels
        // in from the right inset.
        return dock.tabX >= 0 ? dock.tabX : g.width - dock.rightInset() - dock.tabW() - 4;
    }

    private int tabY() {
        return dock.tabY >= 0 ? dock.tabY : dock.topInset() + 4;
    }

    /** Default places hang below the tab bar at the right of the play area. */
    private int defaultX(GraphicsController g, int id) {
        return g.width - dock.rightInset() - defaultW(id) - 4;
    }

    private int defaultY() {
        // 20 pixels below the bottom edge of the tab bar.
        return tabY() + dock.tabH() + 20;
    }

    private boolean shown(int id) {
        return dock.isDetached(id) || tabOpen[id];
    }

    /** The lines a panel shows. */
    private List<String> lines(int id) {
        List<String> out = new ArrayList<>();
        switch (id) {
            case UiDock.INV:
                for (int[] item : mc.inventory) {
                    ItemDef def = EntityHandler.getItemDef(item[0]);
                    // An item without a definition shows its id, and a count appears only above 1:
                    // {4, 3} with no definition reads "Item 4 x 3".
                    out.add((def == null ? "Item " + item[0] : def.getName()) + (item[1] > 1 ? " x " + item[1] : ""));
                }
                break;
            case UiDock.STATS:
                for (int i = 0; i < mc.getSkillNamesLong().length; i++) {
                    out.add(mc.getSkillNamesLong()[i] + ": " + mc.getPlayerStatBase(i));
                }
                break;
            case UiDock.PRAYER:
                // Skill 5 is Prayer in mudclient's skill names.
                out.add("Prayer level " + mc.getPlayerStatBase(5));
                break;
            case UiDock.MINIMAP:
            case UiDock.MAP:
                // Reads localPlayer, which is set by the welcome message; frame is only reached
                // once logged in.
                out.add("You are at " + mc.localPlayer.x + ", " + mc.localPlayer.y);
                break;
            case UiDock.OPTIONS:
                out.add("Text size: " + dock.textSizeLabel());
                out.add("Classic build list: " + (Config.C_CLASSIC_CONSTRUCT_GUI ? "On" : "Off"));
                break;
            case UiDock.TOOLS:
                for (String p : PRESETS) {
                    // The yel code colours the preset chosen last.
                    out.add((p.equals(dock.lastPreset) ? "@yel@" : "") + p);
                }
                out.add("Text: " + dock.textSizeLabel());
                break;
            default:
                out.add("Nothing here yet");
                break;
        }
        return out;
    }

    void frame(GraphicsController g) {
        int mx = mc.mouseX;
        int my = mc.mouseY;
        int w = g.width;
        int h = g.height;
        // An open picker takes the click first. A side toggles a rail, a corner toggles a corner
        // (the hit is one-based, hence minus 1), and anything else closes the picker. The click is
        // then cleared so nothing below reacts to it.
        if (pickerX >= 0 && mc.mouseButtonClick != 0) {
            int side = dock.hitRailPicker(pickerX, pickerY, mx, my);
            int corner = dock.hitCornerPicker(pickerX, pickerY, mx, my);
            if (side != 0) {
                dock.toggleRail(side);
            } else if (corner != 0) {
                dock.toggleCorner(corner - 1);
            } else {
                pickerX = -1;
            }
            mc.mouseButtonClick = 0;
        }
        // Defaults are synced before dock.handle, so this frame's hit tests use places that follow
        // the current view width.
        dock.markClosedDefaults();
        for (int id = 0; id < UiDock.COUNT; id++) {
            if (tabOpen[id] && id == UiDock.TOOLS) {
                dock.prepareTools(defaultX(g, id), defaultY(), defaultW(id), defaultH(id));
            } else if (tabOpen[id] && !dock.isDetached(id)) {
                dock.syncDefault(id, defaultX(g, id), defaultY(), defaultW(id), defaultH(id));
            }
        }
        // While the dock reports busy, the tab bar's default place is left as it was.
        if (!dock.isBusy()) {
            dock.syncTabBarDefault(w - dock.rightInset() - dock.tabW() - 4, dock.topInset() + 4);
        }
        // Captured before any clearing: drawPanel gets this value, so clicks on panel lines still
        // act after the click was taken from the world.
        int click = mc.mouseButtonClick;
        // The last bound keeps the play area above the 48-pixel strip of messages and the typed
        // line.
        boolean used = dock.handle(mx, my, click, mc.currentMouseButtonDown, w, h, dock.leftInset(),
                w - dock.rightInset(), h - dock.bottomInset() - 48);
        // A long press on a rail menu opens the picker at the pointer, kept at least 92 pixels
        // from the right edge and 80 from the bottom.
        if (click == 2 && dock.hitRailMenu(mx, my) != 0) {
            pickerX = Math.min(mx, w - 92);
            pickerY = Math.min(my, h - 80);
            used = true;
        }
        List<List<String>> content = new ArrayList<>();
        for (int id = 0; id < UiDock.COUNT; id++) {
            // Every panel's lines are built, shown or not, so content stays indexed by panel id.
            content.add(lines(id));
            if (shown(id) && !dock.isCollapsed(id)) {
                int[] box = box(g, id);
                // Content height is lines times line height plus 6: 10 lines at a height of 13
                // give 136.
                used |= dock.handleScrollBar(id, mx, my, click, mc.currentMouseButtonDown, box[0], box[1], box[2], box[3],
                        content.get(id).size() * dock.lineH(13) + 6);
            }
        }
        // Clearing the shared click here keeps the world and the chat line from reacting to a
        // click the dock took.
        if (used || dock.hitsInteractive(mx, my)) {
            mc.mouseButtonClick = 0;
        }
        mc.drawWorld(dock.leftInset(), dock.topInset(), w - dock.rightInset(), h - dock.bottomInset() - 48);
        dock.drawRails(g, mx, my);
        for (int id = 0; id < UiDock.COUNT; id++) {
            if (shown(id)) {
                drawPanel(g, id, content.get(id), click);
                dock.drawBar(g, id, NAMES[id], mx, my);
            }
        }
        drawTabBar(g, mx, my);
        if (pickerX >= 0) {
            dock.drawRailPicker(g, pickerX, pickerY, mx, my);
        }
        // consumeLayoutDirty resets the flag, so each change is written once. The enabled line
        // appended here is what loadLayout looks for.
        if (dock.consumeLayoutDirty()) {
            mc.saveLayout(dock.serialize() + "enabled=" + (dock.enabled ? 1 : 0) + "\n");
        }
    }

    /** The panel's view: x, y, width, height. */
    private int[] box(GraphicsController g, int id) {
        // A detached panel uses its own size only once the dock holds a positive width for it;
        // until then the default size applies.
        boolean own = dock.isDetached(id) && dock.w[id] > 0;
        return new int[] {dock.contentX(id, defaultX(g, id)), dock.contentY(id, defaultY()),
                own ? dock.w[id] : defaultW(id), own ? dock.h[id] : defaultH(id)};
    }

    private void drawPanel(GraphicsController g, int id, List<String> lines, int click) {
        // The tools panel has its own minimised state besides collapse.
        if (dock.isCollapsed(id) || (id == UiDock.TOOLS && dock.toolsMin)) {
            return;
        }
        int[] b = box(g, id);
        g.drawBoxAlpha(b[0], b[1], b[2], b[3], 0x1C1712, 220);
        // With docking off, the panel name is written just above the box; the tools panel never
        // gets one.
        if (!dock.enabled && id != UiDock.TOOLS) {
            g.drawString(NAMES[id], b[0] + 4, b[1] - 4, 0xFFB000, 1);
        }
        int font = dock.textFont(id, 0, b[2], b[3]);
        int lh = dock.lineH(13);
        for (int i = 0; i < lines.size(); i++) {
            // Baselines start 12 pixels down, step by the line height and move up by the scroll
            // offset. Lines outside the box are not drawn but are still hit-tested.
            int y = b[1] + 12 + i * lh - dock.scrollY[id];
            if (y > b[1] + 4 && y <= b[1] + b[3]) {
                g.drawString(lines.get(i), b[0] + 4, y, 0xFFFFFF, font);
            }
            // The hit band runs from lh - 2 above the baseline to 2 below it, and leaves out the
            // box's right 8 pixels.
            boolean hit = mc.mouseX >= b[0] && mc.mouseX < b[0] + b[2] - 8 && mc.mouseY > y - lh + 2 && mc.mouseY <= y + 2;
            if (id == UiDock.TOOLS && click == 1 && hit) {
                tool(i);
            } else if (id == UiDock.OPTIONS && i == 1 && click == 1 && hit) {
                Config.C_CLASSIC_CONSTRUCT_GUI = !Config.C_CLASSIC_CONSTRUCT_GUI;
            }
        }
        dock.drawScrollBar(g, b[0], b[1], b[2], b[3], lines.size() * lh + 6, id);
    }

    /** A line of the tools panel: a preset, or the text size. */
    private void tool(int line) {
        if (line == 0) {
            if (dock.enabled) {
                dock.applyDefaultView();
            }
            dock.enable();
        } else if (line == 1) {
            dock.enable();
            dock.applyFreeform();
        } else if (line == 2) {
            dock.reset();
        } else {
            dock.cycleTextSize();
        }
        if (line < PRESETS.length) {
            dock.lastPreset = PRESETS[line];
        }
        // Makes frame write the layout at its end.
        dock.layoutDirty = true;
    }

    private void drawTabBar(GraphicsController g, int mx, int my) {
        int x = tabX(g);
        int y = tabY();
        int tw = dock.tabW();
        int th = dock.tabH();
        g.drawBox(x, y, tw, th, 0x2A2218);
        g.drawBoxBorder(x, tw, y, th, 0xA57C2D);
        // The bar is a 5 x 2 grid: tab 7 sits in column 2 of row 1, at x + 2 * cw, y + ch.
        int cw = tw / 5;
        int ch = th / 2;
        for (int i = 0; i < TABS.length; i++) {
            int cx = x + (i % 5) * cw;
            int cy = y + (i / 5) * ch;
            boolean on = shown(i);
            g.drawBox(cx + 1, cy + 1, cw - 2, ch - 2, on ? 0x6A5020 : 0x3A3020);
            g.drawColoredStringCentered(cx + cw / 2, TABS[i], on ? 0xFFFF00 : 0xE0E0E0, 0, 0, cy + ch / 2 + 4);
            // Reads the shared click, which earlier steps of frame may already have cleared to 0.
            if (mc.mouseButtonClick == 1 && mx >= cx && mx < cx + cw && my >= cy && my < cy + ch) {
                boolean open = !tabOpen[i];
                // Toggling a docked tab first closes every tab that is not detached. For a
                // detached tab the loop does not run, so the other tabs keep their state.
                for (int other = 0; other < UiDock.COUNT && !dock.isDetached(i); other++) {
                    tabOpen[other] &= dock.isDetached(other);
                }
                tabOpen[i] = open;
                // Clears the click so later tabs in this loop and later code don't act on it
                // again.
                mc.mouseButtonClick = 0;
            }
        }
        dock.drawTabGrip(g, mx, my);
    }
}
