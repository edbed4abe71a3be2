/*
 * Robolectric tests that start the ORSC client against a local GameServer and drive it through a
 * Player: login and chat, a pet drawn in the world view, and the panel docking layout (wells,
 * rails, floating panels, tab bar, tools panel, saving the layout). The setup method lays out the
 * client's files for each fresh server port. The started field tracks the running client so the
 * teardown method can take it through pause, stop and destroy before the server closes. The
 * docking tests first switch docking on through docked, then drag and tap at offsets taken from
 * UiDock's live geometry.
 */
package orsc;

import android.view.KeyEvent;

import com.zenvivel.android.render.GameView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import orsc.ui.UiDock;
import standin.GameServer;
import standin.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class OrscClientTest {
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        server = new GameServer(0);
        Player.layOutOrsc(server.port());
    }

    @After
    public void stopServer() throws Exception {
        // A restart test destroys its first client itself and stores the second here, so each
        // client is torn down only once.
        if (started != null) {
            started.controller.pause().stop().destroy();
        }
        server.close();
    }

    private static mudclient client(Player p) {
        return p.field("client");
    }

    private Player started;

    private Player loggedIn(String name) {
        // The client is stored before login so teardown still runs if the login wait fails.
        Player p = started = Player.startOrsc();
        p.type(name);
        p.key(KeyEvent.KEYCODE_ENTER);
        p.waitFor("login", client(p)::isLoggedInWorld);
        return p;
    }

    /** Turns docking on from the tools panel: its tab, its icon, then Docked. */
    private static UiDock docked(Player p) {
        UiDock dock = client(p).dock;
        // Each tap waits for the panel geometry it needs before tapping on it. The tools panel
        // rows used in these tests sit 10, 23 and 36 px below its top: docked, freeform and
        // classic.
        p.tap(956, 31);
        p.waitFor("tools icon", () -> dock.open[UiDock.TOOLS] && dock.x[UiDock.TOOLS] > 0);
        p.tap(dock.x[UiDock.TOOLS] + 13, dock.y[UiDock.TOOLS] + 13);
        p.waitFor("tools panel", () -> !dock.toolsMin);
        p.tap(dock.x[UiDock.TOOLS] + 20, dock.y[UiDock.TOOLS] + 10);
        p.waitFor("docking", () -> dock.enabled && dock.slot[UiDock.OPTIONS] == 0);
        return dock;
    }

    private static void dragBar(Player p, UiDock dock, int id, int toX, int toY) {
        // Picks up the title bar 7 px above the panel's top edge, at its horizontal middle, and
        // drops it at the target point.
        p.drag(dock.x[id] + dock.w[id] / 2, dock.y[id] - 7, toX, toY);
    }

    @Test
    public void theClientStartsRefusesAnEmptyNameLogsInAndChats() {
        Player p = started = Player.startOrsc();
        mudclient c = client(p);
        p.tap(512, 300);
        // The keyboard flag is read from the GameView itself.
        p.waitFor("keyboard", ((GameView) p.view)::isKeyboardVisible);
        p.key(KeyEvent.KEYCODE_ENTER);
        p.waitFor("refusal", () -> c.loginMessage.contains("enter your name"));
        p.type("Ann");
        p.tapSend();
        p.waitFor("login", c::isLoggedInWorld);
        p.type("hi all");
        p.key(KeyEvent.KEYCODE_ENTER);
        p.type("::nosuch");
        p.key(KeyEvent.KEYCODE_ENTER);
        p.waitFor("answers", () -> c.messages.contains("Ann: hi all") && c.messages.contains("Unknown command: ::nosuch"));
    }

    @Test
    public void theWorldViewShowsThePetDragonSizedByItsAgeWithItsOwnersName() {
        Player p = loggedIn("bo");
        mudclient c = client(p);
        p.waitFor("npcs", () -> c.npcs.size() == 4);
        ORSCharacter pet = c.npcs.get(3);
        assertEquals(1141, pet.npcId);
        // The expected value is 72 for this pet.
        assertEquals(72, pet.camera1);
        // The label is built from the owner's name "bo" with its first letter capitalised.
        assertEquals("Bo's Dragon Hatchling", c.npcLabels.get(3));
        // The hatchling's 18 x 22 box one tile right and down of the player at 512, 276.
        assertEquals(0xA0E0FF, c.surface.pixels[488 + 289 * c.surface.width]);
    }

    @Test
    public void panelsDockFloatAndGoHomeByPinOrTabBar() {
        Player p = loggedIn("Cy");
        UiDock dock = docked(p);
        // The pin sits 8 px in from the left of the title bar, and tapping it sends the panel
        // home: slot -1 and DEFAULT mode.
        p.tap(dock.x[UiDock.STATS] + 8, dock.y[UiDock.STATS] - 7);
        p.waitFor("stats home by its pin", () -> dock.slot[UiDock.STATS] == -1 && dock.mode[UiDock.STATS] == UiDock.DEFAULT);
        dragBar(p, dock, UiDock.OPTIONS, 500, 300);
        p.waitFor("options floating", () -> dock.mode[UiDock.OPTIONS] == UiDock.FLOAT && dock.slot[UiDock.OPTIONS] == -1);
        // Dropping the bar 60, 40 px inside well 1 docks the panel there.
        dragBar(p, dock, UiDock.OPTIONS, dock.getWellX(1) + 60, dock.getWellY(1) + 40);
        p.waitFor("options docked in well 1", () -> dock.slot[UiDock.OPTIONS] == 1);
        // Dropping a panel on the tab bar also sends it home.
        dragBar(p, dock, UiDock.FRIENDS, dock.tabX + 50, dock.tabY + 10);
        p.waitFor("friends home by the tab bar", () -> dock.slot[UiDock.FRIENDS] == -1 && dock.mode[UiDock.FRIENDS] == UiDock.DEFAULT);
    }

    @Test
    public void panelsRailsAndBoundariesResize() {
        Player p = loggedIn("Di");
        UiDock dock = docked(p);
        dragBar(p, dock, UiDock.STATS, 500, 300);
        p.waitFor("stats floating", () -> dock.mode[UiDock.STATS] == UiDock.FLOAT);
        int w = dock.w[UiDock.STATS];
        int h = dock.h[UiDock.STATS];
        int gx = dock.x[UiDock.STATS] + w;
        int gy = dock.y[UiDock.STATS] + h;
        // The grip sits at the bottom-right corner, and the size grows by exactly the drag: 40
        // wider and 30 taller.
        p.drag(gx, gy, gx + 40, gy + 30);
        p.waitFor("stats resized", () -> dock.w[UiDock.STATS] == w + 40 && dock.h[UiDock.STATS] == h + 30);
        int leftW = dock.leftW;
        // The left rail's edge is at leftInset(), and a 30 px drag widens leftW by the same 30.
        p.drag(dock.leftInset(), 150, dock.leftInset() + 30, 150);
        p.waitFor("rail wider", () -> dock.leftW == leftW + 30);
        p.drag(60, dock.getWellY(1) - 1, 60, 200);
        // Wells may round the boundary, so it only has to be within 4 px of the pointer.
        p.waitFor("boundary under the pointer", () -> Math.abs(dock.getWellY(1) - 200) <= 4);
        int px = dock.x[UiDock.PRAYER] + dock.w[UiDock.PRAYER] - 7;
        int py = dock.y[UiDock.PRAYER] + dock.h[UiDock.PRAYER] - 5;
        p.drag(px, py, 300, py);
        // The prayer grip sits 7, 5 px in from the panel's corner, and the bottom band's boundary
        // has to land within 10 px of 300.
        p.waitFor("the bottom band's boundary follows the prayer grip", () -> Math.abs(dock.getWellX(25) - 300) <= 10);
    }

    @Test
    public void panelsCollapseWellsComeAndGoPresetsApplyAndToolsMinimise() {
        Player p = loggedIn("Ed");
        UiDock dock = docked(p);
        int bx = dock.x[UiDock.STATS] + dock.w[UiDock.STATS] - 8;
        int by = dock.y[UiDock.STATS] - 7;
        p.tap(bx, by);
        p.waitFor("collapsed", () -> dock.isCollapsed(UiDock.STATS));
        // The y is read again because collapsing may move the bar.
        p.tap(bx, dock.y[UiDock.STATS] - 7);
        p.waitFor("expanded", () -> !dock.isCollapsed(UiDock.STATS));
        p.tap(dock.x[UiDock.MAGIC] + dock.w[UiDock.MAGIC] - 5, dock.y[UiDock.MAGIC] + dock.h[UiDock.MAGIC] + 5);
        // The well controls sit on the row 14 + bottomH px above the 600 px screen bottom; x 20
        // adds a left well and x 8 removes one.
        p.tap(20, 600 - 14 - dock.bottomH + 5);
        p.waitFor("a fourth left well", () -> dock.leftN == 4);
        p.tap(8, 600 - 14 - dock.bottomH + 5);
        p.waitFor("three again", () -> dock.leftN == 3);
        // A long press on the rail opens the picker. pickerX is negative while it is closed, and
        // it stays open after an item is chosen.
        p.longPress(100, 30);
        TabPanels panels = client(p).panels;
        p.waitFor("rail picker", () -> panels.pickerX >= 0);
        p.tap(panels.pickerX + 40, panels.pickerY + 8);
        p.waitFor("top band on", () -> dock.useTop && panels.pickerX >= 0);
        p.tap(700, 300);
        p.waitFor("picker closed", () -> panels.pickerX < 0);
        // Sets the tools tab open directly rather than through the UI before the next tap.
        client(p).panels.tabOpen[UiDock.TOOLS] = true;
        p.tap(dock.x[UiDock.TOOLS] + 13, dock.y[UiDock.TOOLS] + 13);
        p.waitFor("tools restored", () -> !dock.toolsMin);
        // The minimise button is 8 px in from the right of the tools title bar.
        p.tap(dock.x[UiDock.TOOLS] + dock.w[UiDock.TOOLS] - 8, dock.y[UiDock.TOOLS] - 9);
        p.waitFor("tools minimised", () -> dock.toolsMin);
        p.tap(dock.x[UiDock.TOOLS] + 13, dock.y[UiDock.TOOLS] + 13);
        p.waitFor("tools restored again", () -> !dock.toolsMin);
        p.tap(dock.x[UiDock.TOOLS] + 20, dock.y[UiDock.TOOLS] + 23);
        p.waitFor("freeform", () -> !dock.useRight && dock.slot[UiDock.MAP] == -1 && dock.mode[UiDock.MAP] == UiDock.FLOAT);
        p.tap(dock.x[UiDock.TOOLS] + 20, dock.y[UiDock.TOOLS] + 36);
        p.waitFor("classic", () -> !dock.enabled && dock.mode[UiDock.MAP] == UiDock.DEFAULT);
    }

    @Test
    public void theTabBarMovesAndResizesAndAPanelScrolls() {
        Player p = loggedIn("Flo");
        UiDock dock = docked(p);
        int tw = dock.tabW();
        // The drag starts 4 px inside the tab bar's corner and ends 40 px past its old right edge,
        // and the width grows by exactly 40 without the bar counting as moved.
        p.drag(dock.tabX + tw - 4, dock.tabY + dock.tabH() - 4, dock.tabX + tw + 40, dock.tabY + dock.tabH() + 6);
        p.waitFor("tab bar wider at its starting spot", () -> dock.tabW() == tw + 40 && !dock.tabMoved);
        int tx = dock.tabX;
        // Grabbing 5 px left of the bar and dragging 200 px left moves tabX by the same 200.
        p.drag(tx - 5, dock.tabY + 10, tx - 205, dock.tabY + 60);
        p.waitFor("tab bar moved", () -> dock.tabMoved && dock.tabX == tx - 200);
        int barX = dock.x[UiDock.STATS] + dock.w[UiDock.STATS] - 4;
        // The tap near the bottom of the panel's scrollbar, 4 px in from its right edge, scrolls
        // the panel down.
        p.tap(barX, dock.y[UiDock.STATS] + dock.h[UiDock.STATS] - 20);
        p.waitFor("stats scrolled", () -> dock.scrollY[UiDock.STATS] > 0);
    }

    @Test
    public void theLayoutSurvivesARestart() {
        Player p = loggedIn("Gil");
        UiDock dock = docked(p);
        dragBar(p, dock, UiDock.STATS, 500, 300);
        p.waitFor("stats floating", () -> dock.mode[UiDock.STATS] == UiDock.FLOAT);
        int x = dock.x[UiDock.STATS];
        // Gives the client 200 ms to run before it is destroyed.
        p.idle(200);
        p.controller.pause().stop().destroy();
        // The second client on the same files must restore docking, the floating STATS panel at
        // its x, and OPTIONS in slot 0.
        Player again = started = Player.startOrsc();
        UiDock restored = client(again).dock;
        again.waitFor("restored", () -> restored.enabled && restored.mode[UiDock.STATS] == UiDock.FLOAT
                && restored.x[UiDock.STATS] == x && restored.slot[UiDock.OPTIONS] == 0);
    }
}
