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
}
