/*
 * Robolectric tests that start the old Android client against a local GameServer and play it
 * through a Player that types, taps, drags and waits on the client's fields. Each test gets a
 * fresh server from the setup method, lays out the client's cache files pointing at that server's
 * port, then drives the login screen and the in-game screens (chat, commands, world view, map, NPC
 * database, bank, dungeon finder, slayer). The checks read state from the client object, from the
 * drawing surface and from the last toast. Waits go through p.waitFor with a condition, so a check
 * passes as soon as the client reaches that state.
 */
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
        // Port 0 is passed in, and every later use reads the port back with server.port(), so no
        // test relies on a fixed port number.
        server = new GameServer(0);
        // The keyboard flag is static and carries over between tests, so it is reset here before
        // the next client starts.
        AndroidSupport.keyboardVisible = false;
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /**
     * Lays out the cache for this server, starts the client, enters the name and returns only once
     * the client reports it is in the world. Tests that need a logged-in player start here.
     */
    private Player loggedIn(String name) throws Exception {
        Player.layOutOldCache(server.port());
        Player p = Player.startOld();
        mudclient c = p.field("client");
        // Keys are typed only after the login prompt is up, so the name reaches the login field.
        p.waitFor("login screen", () -> c.loginMessage.startsWith("Tap"));
        p.type(name);
        p.key(KeyEvent.KEYCODE_ENTER);
        p.waitFor("login", c::isLoggedInWorld);
        return p;
    }

    @Test
    public void cacheCheckNamesTheFirstMissingOrShortFileAndCloses() throws Exception {
        // No cache is laid out at this point, so the first file the check looks for is named in
        // the toast.
        Player p = Player.startOld();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(settings.ini)"));
        // The activity must still be open 100 ms after the toast and be finishing by 3600 ms, so
        // the client closes on a delay rather than at once.
        p.idle(100);
        assertFalse(p.activity.isFinishing());
        p.idle(3500);
        assertTrue(p.activity.isFinishing());

        File root = Player.layOutOldCache(server.port());
        // A file that exists but holds too few bytes is reported the same way as a missing one.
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
        // The tap on the name field must bring up the soft keyboard before anything is typed.
        p.tap(256, 178);
        assertTrue(AndroidSupport.keyboardVisible);
        // Enter with nothing typed must leave the player on the login screen with a prompt for a
        // name.
        p.key(KeyEvent.KEYCODE_ENTER);
        p.waitFor("refusal", () -> c.loginMessage.contains("enter your name"));
        assertFalse(c.isLoggedInWorld());
        p.type("Bob");
        // The on-screen send button does the same job as Enter.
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
        // A word where a number is expected gives the error checked below.
        command(p, "::kill dragon");
        // The journal accepts ids 0 to 24, so 25 is the first value past the end and is refused.
        command(p, "::journal 25");
        p.type("::nosuchx");
        // Delete removes the trailing x, so the answer quotes "::nosuch", which shows the edit
        // reached the line before it was sent.
        p.key(KeyEvent.KEYCODE_DEL);
        p.key(KeyEvent.KEYCODE_ENTER);
        p.waitFor("command answer", () -> c.messages.contains("Unknown command: ::nosuch"));
        assertTrue(c.messages.contains("::kill expects a number"));
        assertTrue(c.messages.contains("::journal expects an id from 0 to 24"));
    }

    @Test
    public void onlyTapsOnTheChatRowsOfferTheKeyboardAndBackTogglesIt() throws Exception {
        Player p = loggedIn("Dave");
        mudclient c = p.field("client");
        // A tap in the world area, higher up the screen, must not bring up the keyboard.
        p.tap(200, 100);
        assertFalse(AndroidSupport.keyboardVisible);
        p.tap(200, 310);
        assertTrue(AndroidSupport.keyboardVisible);
        p.key(KeyEvent.KEYCODE_BACK);
        assertFalse(AndroidSupport.keyboardVisible);
        // Back toggles the keyboard: the first press hides it and the second shows it again.
        p.key(KeyEvent.KEYCODE_BACK);
        assertTrue(AndroidSupport.keyboardVisible);
        // A tap left of the game area gives a negative mouseX, so such coordinates reach the
        // client without being clamped to zero.
        p.tap(-20, 100);
        assertTrue(c.mouseX < 0);
    }

    @Test
    public void aFailedStartOrAClientCrashIsShownToThePlayer() throws Exception {
        File root = Player.layOutOldCache(server.port());
        // The file has a host line but no port line, so startup fails and the toast below gives
        // the reason.
        Files.writeString(new File(root, "settings.ini").toPath(), "host=127.0.0.1\n# no port here\n");
        Player p = Player.startOld();
        assertEquals("Failed to start Old client: settings.ini has no port", ShadowToast.getTextOfLatestToast());
        // As in the cache test, the activity is finishing by 3600 ms.
        p.idle(3600);
        assertTrue(p.activity.isFinishing());

        // The test replaces the process-wide default handler with one that records what it
        // receives, and the finally block puts the saved handler back.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn[0] = throwable);
        try {
            int closedPort = server.port();
            // The server is closed before the cache is laid out with its old port, so the client's
            // connection is refused on its own thread.
            server.close();
            Player.layOutOldCache(closedPort);
            Player crashed = Player.startOld();
            crashed.waitFor("crash toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Old client crashed: Cannot connect"));
            // Nothing reaching the recorder means the client handled its own thread's crash and
            // showed it as a toast instead.
            assertEquals("the client thread's crash is shown in the app", null, passedOn[0]);
            RuntimeException onMain = new RuntimeException("on the main thread");
            // The handler now in place must pass main-thread exceptions on to the one that was set
            // before the client started, which here is the recorder.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(android.os.Looper.getMainLooper().getThread(), onMain);
            assertEquals("the main thread's goes on to the platform's handler", onMain, passedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }

    /** A pixel of the frame last shown to the player, in game coordinates. */
    private static int shown(Player p, int x, int y) {
        try {
            // The view keeps its last frame in a private Bitmap field, so the field is read by
            // reflection.
            java.lang.reflect.Field f = p.view.getClass().getDeclaredField("frame");
            f.setAccessible(true);
            // Masking with 0xFFFFFF drops the alpha byte, leaving the RGB value for comparison.
            return ((android.graphics.Bitmap) f.get(p.view)).getPixel(x, y) & 0xFFFFFF;
        } catch (ReflectiveOperationException e) {
            // A missing or changed field fails the test at once rather than returning a made-up
            // pixel.
            throw new IllegalStateException(e);
        }
    }

    /** True when the surface's box holds any pixel that isn't the ground. */
    private static boolean drawnIn(mudclient c, int x, int y, int w, int h) {
        // Scans the box row by row and stops at the first pixel that is not the ground colour. An
        // empty box (w or h of zero) gives false.
        for (int yy = y; yy < y + h; yy++) {
            for (int xx = x; xx < x + w; xx++) {
                // The surface is indexed as xx + yy * 512, so rows are 512 pixels wide and the box
                // must lie inside the surface.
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
        // The client fills the four entity lists from the server; waiting on the last one is taken
        // to mean the others are filled too.
        p.waitFor("entities", () -> c.entities[2].size() == 3);
        assertEquals(1, c.entities[0].size());
        assertEquals(2, c.entities[1].size());
        assertEquals(2, c.entities[3].size());
        // Boxes at 256 - dx * 24 - w / 2, 170 + dy * 24 - h from the player at 220, 450.
        assertTrue("player", drawnIn(c, 244, 134, 24, 36));
        // Here 256 - dx * 24 - 14 = 314 gives dx = -3, and 170 + dy * 24 - 36 = 182 gives dy = 2.
        assertTrue("goblin", drawnIn(c, 314, 182, 28, 36));
        assertTrue("sword", drawnIn(c, 268, 128, 24, 18));
        assertTrue("tree", drawnIn(c, 361, 58, 30, 40));
        assertFalse("nothing where nothing stands", drawnIn(c, 100, 250, 30, 30));
        // The player's figure is tinted yellow (little blue) for you, white for others.
        p.waitFor("Erin drawn as you", () -> (shown(p, 256, 152) & 0xFF) < 0x80);
        try (java.net.Socket other = new java.net.Socket("127.0.0.1", server.port())) {
            // A second connection logs in Zed with a tab-separated line, and Zed should appear in
            // entities[0] and be drawn over Erin's spot.
            other.getOutputStream().write("login\tZed\n".getBytes());
            p.waitFor("Zed drawn over Erin as another", () -> c.entities[0].size() == 2 && (shown(p, 256, 152) & 0xFF) > 0x80);
        }
        // Leaving the try block closes Zed's socket, which should drop him from the list and bring
        // back Erin's tint.
        p.waitFor("Zed gone", () -> c.entities[0].size() == 1 && (shown(p, 256, 152) & 0xFF) < 0x80);
    }

    @Test
    public void theWorldMapOpensAtThePlayerAndZoomsPansAndCloses() throws Exception {
        Player p = loggedIn("Fay");
        mudclient c = p.field("client");
        WorldMapGui map = c.worldMap;
        p.type("::map");
        p.key(KeyEvent.KEYCODE_ENTER);
        // The map opens at once, but the checks also need its image loaded, so both are part of
        // the wait.
        p.waitFor("map and its raster", () -> map.visible && WorldMapImage.ensureLoaded());
        // The map opens centred on the player's tile, 220 by 450, with no offset.
        assertEquals(220f, map.centerX, 0f);
        assertEquals(450f, map.centerY, 0f);
        // The map image has a non-zero colour at the player's spot, so the opening view is not
        // blank.
        assertTrue(WorldMapImage.sampleRgb(WorldMapImage.mapPixelX(220), WorldMapImage.mapPixelYLocal(0, 450)) != 0);
        // The on-screen control at 60, 302 sets the target zoom to 4, then two wheel steps bring
        // it to 2.
        p.tap(60, 302);
        assertEquals(4f, map.targetZoom, 0f);
        p.wheel(300, 150, 2);
        assertEquals(2f, map.targetZoom, 0f);
        // Dragging 40 px to the right must increase centerX.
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
        // One wheel step already reaches the end of the list, so the end of the scroll range is 1.
        p.wheel(100, 200, 1);
        p.waitFor("list scrolled to its end", () -> db.listScroll == 1);
        // Dragging the scrollbar at x 181 up past its track moves to the top, and dragging it far
        // down moves to the end.
        p.drag(181, 100, 181, 50);
        p.waitFor("dragged to the top", () -> db.listScroll == 0);
        p.drag(181, 100, 181, 317);
        p.waitFor("dragged to the end", () -> db.listScroll == 1);
        // The flag is cleared first so the wait below proves the tap on the search box brought up
        // the keyboard.
        AndroidSupport.keyboardVisible = false;
        p.tap(300, 58);
        p.waitFor("focus", () -> db.searchFocus && AndroidSupport.keyboardVisible);
        p.type("rune");
        p.waitFor("search", () -> db.search.equals("rune"));
        // Enter while the search box has focus must neither fill the chat input nor send "!" as
        // chat. Four deletes later empty the search, so it must still be the four letters of
        // "rune" then.
        p.type("!");
        p.key(KeyEvent.KEYCODE_ENTER);
        p.idle(300);
        assertTrue(c.inputText.isEmpty());
        assertFalse(c.messages.contains("Gus: !"));
        // The tap picks a row in the filtered list, and the wait names which NPC id it should
        // give.
        p.tap(100, 70);
        p.waitFor("the dark wizard", () -> db.selectedNpc == 5);
        for (int i = 0; i < 4; i++) {
            p.key(KeyEvent.KEYCODE_DEL);
        }
        p.waitFor("cleared", () -> db.search.isEmpty());
        // The tap at 450, 22 closes the database.
        p.tap(450, 22);
        p.waitFor("closed", () -> !db.visible);
    }

    /**
     * Adds up the counts of every slot that holds this id in the given noted state. The id, noted
     * and count arrays are read in step by index, and the result is 0 when no slot matches.
     */
    private static int held(mudclient c, int id, boolean noted) {
        int n = 0;
        for (int i = 0; i < c.invIds.length; i++) {
            n += c.invIds[i] == id && c.invNoted[i] == noted ? c.invCounts[i] : 0;
        }
        return n;
    }

    /**
     * Types a line and presses Enter. It returns the same Player so it can wrap loggedIn.
     */
    private static Player command(Player p, String line) {
        p.type(line);
        p.key(KeyEvent.KEYCODE_ENTER);
        return p;
    }

    @Test
    public void theBankWithdrawsThroughItsMenuAndAmountPromptAndDepositsAll() throws Exception {
        Player p = command(loggedIn("Hal"), "::bank");
        mudclient c = p.field("client");
        p.waitFor("bank", () -> c.bankOpen && c.bankIds.length == 9);
        // A long press on the first bank slot opens its menu, and the option at 70, 121 asks for
        // an amount.
        p.longPress(54, 66);
        p.tap(70, 121);
        p.waitFor("amount prompt", () -> c.amountRequest != null && AndroidSupport.keyboardVisible);
        p.type("250");
        p.key(KeyEvent.KEYCODE_ENTER);
        // Withdrawing 250 moves it from 5000 in the bank to 350 held, so 100 were held before.
        p.waitFor("withdrawal", () -> held(c, 0, false) == 350 && c.bankCounts[0] == 4750);
        p.longPress(198, 66);
        p.tap(214, 121);
        // An amount of 0 closes the prompt without adding anything for that slot's item.
        p.type("0");
        p.key(KeyEvent.KEYCODE_ENTER);
        p.idle(300);
        assertEquals(null, c.amountRequest);
        assertFalse("no 0 feathers", java.util.stream.IntStream.of(c.invIds).anyMatch(id -> id == 6));
        // After the tap at 176, 36, the menu withdrawal at 294 gives 2 cowhide in noted form.
        p.tap(176, 36);
        p.longPress(294, 66);
        p.tap(310, 98);
        p.waitFor("noted cowhide", () -> held(c, 8, true) == 2);
        p.tap(344, 36);
        // Deposit-all brings the first bank count from 4750 back to 4750 + 350 = 5100 and empties
        // the inventory.
        p.waitFor("all deposited", () -> c.invIds.length == 0 && c.bankCounts[0] == 5100);
        p.tap(478, 16);
        p.waitFor("closed", () -> !c.bankOpen);
    }

    @Test
    public void theBankEquipsLoadsPresetsRearrangesAndSearches() throws Exception {
        Player p = command(loggedIn("Ida"), "::bank");
        mudclient c = p.field("client");
        p.waitFor("bank", () -> c.bankOpen);
        // The tap at 232, 36 puts the bank in a mode where tapping a slot equips its item, and a
        // second tap on it leaves that mode.
        p.tap(232, 36);
        p.tap(102, 66);
        p.waitFor("helmet worn", () -> c.equipIds.length == 1 && c.equipIds[0] == 3);
        // A long press on the preset button saves what is worn, and a plain tap later puts that
        // preset back on.
        p.longPress(430, 36);
        p.waitFor("saved", () -> c.messages.contains("Preset 1 saved"));
        p.tap(381, 36);
        p.waitFor("unequipped", () -> c.equipIds.length == 0);
        p.tap(430, 36);
        p.waitFor("preset worn", () -> c.equipIds.length == 1 && c.equipIds[0] == 3);
        p.tap(232, 36);
        // The button at 293, 36 starts a swap: the next two slot taps trade the items in those
        // slots.
        p.tap(293, 36);
        p.tap(54, 66);
        p.tap(102, 66);
        p.waitFor("swapped", () -> c.bankIds[0] == 4 && c.bankIds[1] == 0);
        p.tap(80, 36);
        p.waitFor("search focus", () -> c.bankSearchFocus && AndroidSupport.keyboardVisible);
        p.type("feath");
        // Enter ends the search focus, keeps the typed text as the search and leaves the chat
        // input empty, so nothing is sent as chat.
        p.key(KeyEvent.KEYCODE_ENTER);
        p.waitFor("search", () -> !c.bankSearchFocus && c.bankSearch.equals("feath") && c.inputText.isEmpty());
    }

    @Test
    public void aQueuedDungeonRunEndsInRewardsThatCanBeTakenAndClaimed() throws Exception {
        Player p = command(loggedIn("Jo"), "::bank");
        mudclient c = p.field("client");
        p.waitFor("bank", () -> c.bankOpen);
        p.longPress(246, 66);
        p.tap(262, 110);
        p.type("24");
        p.key(KeyEvent.KEYCODE_ENTER);
        // The withdrawal of 24 must leave 29 inventory slots in use.
        p.waitFor("29 slots used", () -> c.invIds.length == 29);
        command(p, "::dungeon");
        DungeonFinderGui d = c.dungeonFinder;
        p.waitFor("finder", () -> d.visible);
        p.tap(336, 155);
        // The catalog must hold 2 dungeons before a row is picked.
        p.waitFor("catalog", () -> d.catalogLoaded && d.dungeonCount == 2);
        p.tap(200, 69);
        p.waitFor("party", () -> c.messages.contains("You lead a party of 1: Jo"));
        p.tap(80, 86);
        p.tap(146, 297);
        p.tap(443, 297);
        p.waitFor("queued", () -> d.queueMode == 1 && d.queueLabel.equals("Wizard Tower (Hard)"));
        // Cancelling returns the finder to mode 0. The 1800 ms idle that follows checks that a
        // cancelled queue gives no rewards.
        p.tap(377, 297);
        p.waitFor("cancelled", () -> d.queueMode == 0);
        p.idle(1800);
        assertFalse(c.dungeonRewards.visible);
        p.tap(443, 297);
        p.waitFor("rewards", () -> c.dungeonRewards.visible);
        assertEquals("Hard", c.dungeonRewards.difficultyName);
        assertEquals(40, c.dungeonRewards.lootAmts[0]);
        // Taking the rune stones leaves one loot entry, which holds id 11.
        p.tap(312, 122);
        p.waitFor("rune stones taken", () -> c.dungeonRewards.lootCount == 1 && c.dungeonRewards.lootIds[0] == 11);
        p.tap(256, 313);
        // Claiming gives 0 rewards because that item does not fit, and the window stays open with
        // its amount still 2.
        p.waitFor("the rings do not fit", () -> c.messages.contains("You claim 0 rewards"));
        assertTrue(c.dungeonRewards.visible);
        assertEquals(2, c.dungeonRewards.lootAmts[0]);
        command(p, "::dungeon");
        p.tap(336, 155);
        // Only the second dungeon records a completion, which matches the Wizard Tower run.
        p.waitFor("completions", () -> d.catalogLoaded && d.dungeonCompletions[1] == 1);
        assertEquals(0, d.dungeonCompletions[0]);
        command(p, "::bank");
        // The 40 stones taken earlier are held as item 10 once the bank refreshes the inventory.
        p.waitFor("the rune stones in the inventory", () -> held(c, 10, false) == 40);
    }

    @Test
    public void slayerAssignsOnlyUnlockedTiersCountsKillsAndCelebrates() throws Exception {
        Player p = command(loggedIn("Kit"), "::slayer");
        mudclient c = p.field("client");
        SlayerGui s = c.slayer;
        p.waitFor("slayer", () -> s.visible && c.slayerState[0] > 1);
        String line = "Kit: " + "W".repeat(60);
        // The command is sent without the 5-character "Kit: " prefix, and the echo is expected
        // with the name added back.
        command(p, line.substring(5));
        p.waitFor("a long chat line", () -> c.messages.contains(line));
        p.idle(100);
        // Checks a band of rows 322 to 333, x 46 to 465, for the colour the assertion rejects, so
        // the long message is not drawn over the slayer window.
        for (int y = 322; y < 334; y++) {
            for (int x = 46; x < 466; x++) {
                assertTrue("the message list is under the window", shown(p, x, y) != 0xFFFF00);
            }
        }
        p.tap(431, 149);
        assertEquals(SlayerTaskTier.EASY, s.getSelectedTier());
        // Easy is refused until Slayer 20, and choosing the tier at 81, 149 then gives a Beginner
        // task of 5 kills.
        p.tap(256, 245);
        p.waitFor("refusal", () -> c.messages.contains("You need Slayer 20 for that tier"));
        p.tap(81, 149);
        p.tap(256, 245);
        p.waitFor("mission", () -> c.slayerState[3] == 1 && c.messages.contains("New Beginner assignment: kill 5 Giant rat"));
        for (int i = 0; i < 5; i++) {
            // The fifth kill should drop slot 3 of the slayer state to 0, set slot 7 to 1 and
            // start the celebration, which the tap at 413, 245 dismisses.
            command(p, "::kill");
        }
        p.waitFor("celebration", () -> s.celebrate && c.slayerState[7] == 1 && c.slayerState[3] == 0);
        p.tap(413, 245);
        p.waitFor("dismissed", () -> !s.celebrate);
    }
}
