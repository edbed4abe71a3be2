package orsc;

import android.view.KeyEvent;

import com.zenvivel.android.render.GameView;
import com.zenvivel.interfaces.misc.LocationJournalDef;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import standin.GameServer;
import standin.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class OrscInterfacesTest {
    private GameServer server;
    private Player p;
    private mudclient mc;
    private Interfaces ui;

    @Before
    public void start() throws Exception {
        server = new GameServer(0);
        Player.layOutOrsc(server.port());
        p = Player.startOrsc();
        mc = p.field("client");
        ui = mc.interfaces;
        p.type("Ann");
        p.key(KeyEvent.KEYCODE_ENTER);
        p.waitFor("login", mc::isLoggedInWorld);
    }

    @After
    public void stop() throws Exception {
        p.controller.pause().stop().destroy();
        server.close();
    }

    /** A private field of an interface. */
    @SuppressWarnings("unchecked")
    private static <T> T read(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void command(String line) {
        p.type(line);
        p.key(KeyEvent.KEYCODE_ENTER);
    }

    private int held(int id) {
        return mc.inventory.stream().filter(s -> s[0] == id).mapToInt(s -> s[1]).sum();
    }

    private static boolean descending(long[] xp, int n) {
        for (int i = 1; i < n; i++) {
            if (xp[i] > xp[i - 1]) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void highscoresSortBySkillSearchScrollAndOpenAProfile() {
        command("::highscores");
        p.waitFor("overall table", () -> (int) read(ui.highscores, "rowCount") == 17);
        assertTrue(descending(read(ui.highscores, "xp"), 17));
        p.tap(316, 220);
        p.waitFor("attack table", () -> ui.highscores.skillIndex == 0 && !(boolean) read(ui.highscores, "loading"));
        assertTrue(descending(read(ui.highscores, "xp"), 17));
        p.wheel(500, 300, 1);
        p.waitFor("scrolled", () -> (int) read(ui.highscores, "scroll") == 3);
        p.tap(680, 179);
        p.waitFor("search focus", () -> ui.highscores.isSearchFocused() && ((GameView) p.view).isKeyboardVisible());
        p.type("ya");
        p.key(KeyEvent.KEYCODE_ENTER);
        p.waitFor("one player", () -> (int) read(ui.highscores, "rowCount") == 1);
        assertTrue(mc.inputText.isEmpty());
        p.tap(300, 252);
        p.waitFor("profile", () -> ui.profile.isVisible() && "Yara".equals(read(ui.profile, "username"))
                && !(boolean) read(ui.profile, "loading"));
    }

    @Test
    public void profilesShowAKnownPlayerOrNotFoundAndScroll() {
        command("::profile zed");
        p.waitFor("zed", () -> ui.profile.isVisible() && (int) read(ui.profile, "totalLevel") > 22);
        p.wheel(500, 300, 1);
        p.waitFor("scrolled", () -> (int) read(ui.profile, "scroll") > 0);
        command("::profile nobody");
        p.waitFor("not found", () -> (boolean) read(ui.profile, "notFound"));
    }

    @Test
    public void everyJournalOpensAndCollectedRewardsAreMarked() {
        for (int id = 0; id < 25; id++) {
            int want = id;
            command("::journal " + id);
            p.waitFor("journal " + id, () -> ((LocationJournalDef.Journal) read(ui.journal, "journal")).id == want);
        }
        p.idle(200);
        boolean[] claimed = read(ui.journal, "claimed");
        assertFalse(claimed[0]);
        p.tap(490, 376);
        p.waitFor("first task collected", () -> ((boolean[]) read(ui.journal, "claimed"))[0]);
        p.tap(640, 153);
        int tasks = LocationJournalDef.byId(24).tasks.length;
        p.waitFor("all finished tasks collected", () -> {
            boolean[] c = read(ui.journal, "claimed");
            for (int i = 0; i < tasks; i++) {
                if (c[i] != (i % 3 == 0)) {
                    return false;
                }
            }
            return true;
        });
        p.tap(720, 153);
        p.waitFor("closed", () -> !ui.journal.isVisible());
    }

    @Test
    public void theLoginStreakClaimsTheAvailableDayAndShowsChestOdds() {
        command("::streak");
        p.waitFor("streak", () -> ui.streak.isVisible() && ui.streak.availableDay == 1);
        int feathers = held(6);
        p.tap(636, 402);
        p.waitFor("day 1 claimed", () -> ui.streak.states[0] == 2 && ui.streak.availableDay == 2 && held(6) == feathers + 10);
        p.tap(380, 245);
        p.waitFor("chest odds", () -> (int) read(ui.streak, "oddsChestId") == 1779);
        p.tap(100, 100);
        p.waitFor("back", () -> (int) read(ui.streak, "oddsChestId") == 0 && ui.streak.isVisible());
        p.tap(100, 100);
        p.waitFor("closed", () -> !ui.streak.isVisible());
    }

    @Test
    public void theNpcDatabaseSearchesByDropSelectsScrollsAndCloses() {
        command("::npcdb");
        p.waitFor("npc database", ui.npcDatabase::isVisible);
        p.wheel(350, 300, 1);
        p.waitFor("list scrolled", () -> (int) read(ui.npcDatabase, "listScroll") == 2);
        p.tap(600, 185);
        p.waitFor("search focus", ui.npcDatabase::isSearchFocused);
        p.type("rune");
        p.waitFor("by drop", () -> ((int[]) read(ui.npcDatabase, "matchIds")).length == 1);
        p.tap(350, 195);
        p.waitFor("dark wizard", () -> (int) read(ui.npcDatabase, "selectedNpc") == 5);
        p.tap(700, 156);
        p.waitFor("closed", () -> !ui.npcDatabase.isVisible());
    }

    @Test
    public void theShowcaseLocksInTheNextItemAndTheBestiaryShowsKills() {
        command("::showcase");
        p.waitFor("showcase", () -> ui.showcase.isVisible() && ui.showcase.progress[0] == 1);
        p.tap(330, 281);
        p.idle(300);
        assertEquals(1, ui.showcase.progress[0]);
        p.tap(440, 281);
        p.waitFor("locked in", () -> ui.showcase.progress[0] == 2);
        p.tap(329, 250);
        p.waitFor("harvest track", () -> (int) read(ui.showcase, "selectedTrack") == 1);
        p.tap(736, 234);
        p.waitFor("closed", () -> !ui.showcase.isVisible());
        command("::kill 3");
        command("::bestiary");
        p.waitFor("bestiary", () -> ui.showcase.isVisible() && ui.showcase.bestiary && ui.showcase.npcKills[1] == 1);
    }

    @Test
    public void theChickenCoopSummonsUnlocksHarvestsAndCollects() {
        command("::coop");
        p.waitFor("coop", () -> ui.coop.isVisible() && ui.coop.occupiedMask == 1);
        p.tap(500, 218);
        p.waitFor("summoned", () -> ui.coop.occupiedMask == 3);
        p.tap(678, 307);
        p.waitFor("unlocked", () -> ui.coop.unlockedSlots == 3 && held(8) == 0);
        p.tap(510, 379);
        p.waitFor("harvested", () -> ui.coop.occupiedMask == 0 && held(5) == 2);
        p.tap(700, 184);
        p.waitFor("closed", () -> !ui.coop.isVisible());
        command("::coop collect");
        p.waitFor("collect view", () -> ui.coop.isVisible() && ui.coop.readyFeathers == 3);
        p.tap(512, 348);
        p.waitFor("collected", () -> ui.coop.readyFeathers == 0 && held(6) == 3 && held(7) == 2);
    }
}
