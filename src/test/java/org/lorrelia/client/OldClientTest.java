package org.lorrelia.client;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrelia.client.android.AndroidSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.GameServer;
import standin.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class OldClientTest {
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        server = new GameServer(0);
        AndroidSupport.keyboardVisible = false;
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private Player loggedIn(String name) throws Exception {
        Player.layOutOldCache(server.port());
        Player p = Player.startOld();
        mudclient c = p.field("client");
        p.waitFor("login screen", () -> c.loginMessage.startsWith("Tap"));
        p.type(name);
        p.key(KeyEvent.KEYCODE_ENTER);
        p.waitFor("login", c::isLoggedInWorld);
        return p;
    }

    @Test
    public void cacheCheckNamesTheFirstMissingOrShortFileAndCloses() throws Exception {
        Player p = Player.startOld();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(settings.ini)"));
        p.idle(100);
        assertFalse(p.activity.isFinishing());
        p.idle(3500);
        assertTrue(p.activity.isFinishing());

        File root = Player.layOutOldCache(server.port());
        Files.writeString(new File(root, "conf/client/NPCs.rscd").toPath(), "short");
        Player.startOld();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(conf/client/NPCs.rscd)"));
    }

    @Test
    public void loginRefusesAnEmptyNameAndAcceptsOneSentWithTheSendButton() throws Exception {
        Player.layOutOldCache(server.port());
        Player p = Player.startOld();
        mudclient c = p.field("client");
        p.waitFor("login screen", () -> c.loginMessage.startsWith("Tap"));
        p.tap(256, 178);
        assertTrue(AndroidSupport.keyboardVisible);
        p.key(KeyEvent.KEYCODE_ENTER);
        p.waitFor("refusal", () -> c.loginMessage.contains("enter your name"));
        assertFalse(c.isLoggedInWorld());
        p.type("Bob");
        p.tapSend();
        p.waitFor("login", c::isLoggedInWorld);
    }

    @Test
    public void chatAndCommandsGoToTheServerAndTheirAnswersShow() throws Exception {
        Player p = loggedIn("Carol");
        mudclient c = p.field("client");
        p.type("hello there");
        p.key(KeyEvent.KEYCODE_ENTER);
        p.waitFor("chat echo", () -> c.messages.contains("Carol: hello there"));
        p.type("::nosuchx");
        p.key(KeyEvent.KEYCODE_DEL);
        p.key(KeyEvent.KEYCODE_ENTER);
        p.waitFor("command answer", () -> c.messages.contains("Unknown command: ::nosuch"));
    }

    @Test
    public void onlyTapsOnTheChatRowsOfferTheKeyboardAndBackTogglesIt() throws Exception {
        Player p = loggedIn("Dave");
        mudclient c = p.field("client");
        p.tap(200, 100);
        assertFalse(AndroidSupport.keyboardVisible);
        p.tap(200, 310);
        assertTrue(AndroidSupport.keyboardVisible);
        p.key(KeyEvent.KEYCODE_BACK);
        assertFalse(AndroidSupport.keyboardVisible);
        p.key(KeyEvent.KEYCODE_BACK);
        assertTrue(AndroidSupport.keyboardVisible);
        p.tap(-20, 100);
        assertTrue(c.mouseX < 0);
    }

    @Test
    public void aFailedStartOrAClientCrashIsShownToThePlayer() throws Exception {
        File root = Player.layOutOldCache(server.port());
        Files.writeString(new File(root, "settings.ini").toPath(), "host=127.0.0.1\n# no port here\n");
        Player p = Player.startOld();
        assertEquals("Failed to start Old client: settings.ini has no port", ShadowToast.getTextOfLatestToast());
        p.idle(3600);
        assertTrue(p.activity.isFinishing());

        int closedPort = server.port();
        server.close();
        Player.layOutOldCache(closedPort);
        Player crashed = Player.startOld();
        crashed.waitFor("crash toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Old client crashed: Cannot connect"));
    }

    /** True when the surface's box holds any pixel that isn't the ground. */
    private static boolean drawnIn(mudclient c, int x, int y, int w, int h) {
        for (int yy = y; yy < y + h; yy++) {
            for (int xx = x; xx < x + w; xx++) {
                if (c.surface.imagePixelArray[xx + yy * 512] != 0x2E5A1E) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theWorldViewDrawsEachReportedEntityThroughItsHandler() throws Exception {
        Player p = loggedIn("Erin");
        mudclient c = p.field("client");
        p.waitFor("entities", () -> c.entities[2].size() == 3);
        assertEquals(1, c.entities[0].size());
        assertEquals(2, c.entities[1].size());
        assertEquals(2, c.entities[3].size());
        // Boxes at 256 - dx * 24 - w / 2, 170 + dy * 24 - h from the player at 220, 450.
        assertTrue("player", drawnIn(c, 244, 134, 24, 36));
        assertTrue("goblin", drawnIn(c, 314, 182, 28, 36));
        assertTrue("sword", drawnIn(c, 268, 128, 24, 18));
        assertTrue("tree", drawnIn(c, 361, 58, 30, 40));
        assertFalse("nothing where nothing stands", drawnIn(c, 100, 250, 30, 30));
    }

    @Test
    public void theWorldMapOpensAtThePlayerAndZoomsPansAndCloses() throws Exception {
        Player p = loggedIn("Fay");
        mudclient c = p.field("client");
        WorldMapGui map = c.worldMap;
        p.type("::map");
        p.key(KeyEvent.KEYCODE_ENTER);
        p.waitFor("map", () -> map.visible);
        assertEquals(220f, map.centerX, 0f);
        assertEquals(450f, map.centerY, 0f);
        assertTrue(WorldMapImage.sampleRgb(WorldMapImage.mapPixelX(220), WorldMapImage.mapPixelYLocal(0, 450)) != 0);
        p.tap(60, 302);
        assertEquals(4f, map.targetZoom, 0f);
        p.wheel(300, 150, 2);
        assertEquals(2f, map.targetZoom, 0f);
        p.drag(300, 150, 340, 150);
        assertTrue(map.centerX > 220f);
        p.tap(498, 20);
        p.waitFor("closed", () -> !map.visible);
    }

    @Test
    public void theNpcDatabaseSearchesByDroppedItemAndScrollsAndCloses() throws Exception {
        Player p = loggedIn("Gus");
        mudclient c = p.field("client");
        NpcDatabaseGui db = c.npcDatabase;
        p.type("::npcdb");
        p.key(KeyEvent.KEYCODE_ENTER);
        p.waitFor("npc database", () -> db.visible);
        p.wheel(100, 200, 1);
        p.waitFor("list scrolled to its end", () -> db.listScroll == 1);
        AndroidSupport.keyboardVisible = false;
        p.tap(300, 58);
        p.waitFor("focus", () -> db.searchFocus && AndroidSupport.keyboardVisible);
        p.type("rune");
        p.waitFor("search", () -> db.search.equals("rune"));
        assertTrue(c.inputText.isEmpty());
        p.tap(100, 70);
        p.waitFor("the dark wizard", () -> db.selectedNpc == 5);
        for (int i = 0; i < 4; i++) {
            p.key(KeyEvent.KEYCODE_DEL);
        }
        p.waitFor("cleared", () -> db.search.isEmpty());
        p.tap(450, 22);
        p.waitFor("closed", () -> !db.visible);
    }
}
