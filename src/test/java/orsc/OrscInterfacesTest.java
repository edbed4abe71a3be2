/*
 * Drives the orsc client's interface windows end to end against a local GameServer. Each test
 * starts from a fresh server and a logged-in client named Ann, issues :: commands, taps and wheel
 * turns at fixed screen points, and waits until the interface objects reach the state the server's
 * replies should produce. Those objects are read through their private fields by reflection.
 * Server time is moved forward through GameServer.later to drive coop batches, the dungeon clock
 * and the familiar's hour. receive injects hand-built server messages to reach row counts beyond
 * the server's own tables.
 */
package orsc;

import android.view.KeyEvent;

import com.zenvivel.android.render.GameView;
import com.zenvivel.client.entityhandling.EntityHandler;
import com.zenvivel.interfaces.FloatingFrame;
import com.zenvivel.interfaces.misc.LocationJournalDef;
import com.zenvivel.interfaces.misc.SkillIcons;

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

/**
 * Tap coordinates throughout are pixels on this 1024 by 600 landscape mdpi screen, so changing the
 * qualifiers moves every target.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class OrscInterfacesTest {
    private GameServer server;
    private Player p;
    private mudclient mc;
    private Interfaces ui;

    @Before
    public void start() throws Exception {
        // This static flag is reset first because the construction test turns it on, and a later
        // test would otherwise open the classic list.
        orsc.Config.C_CLASSIC_CONSTRUCT_GUI = false;
        // Port 0 lets the socket pick any free port, which is then handed to the client layout.
        server = new GameServer(0);
        Player.layOutOrsc(server.port());
        p = Player.startOrsc();
        mc = p.field("client");
        ui = mc.interfaces;
        // The server accepts any non-empty name, and the highscores and dragon label assertions
        // expect this one.
        p.type("Ann");
        p.key(KeyEvent.KEYCODE_ENTER);
        // The orsc stats and inventory the tests count on arrive with the login, so nothing may
        // run before it.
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
            // getDeclaredField looks only at the runtime class, not its superclasses, so an
            // inherited field is not found and surfaces as IllegalStateException.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Tests take tap points from the frame's x, y, w and h, so the taps follow the window wherever
     * it is laid out.
     */
    private static FloatingFrame frame(Object gui) {
        return read(gui, "frame");
    }

    private void command(String line) {
        p.type(line);
        p.key(KeyEvent.KEYCODE_ENTER);
    }

    /** A message as the server sends it, read by the client's own packet handler. */
    private void receive(Object... fields) {
        String[] m = new String[fields.length];
        for (int i = 0; i < m.length; i++) {
            // Each field goes through String.valueOf, giving the same String[] a tab-split server
            // line would, for example 14 becomes "14".
            m[i] = String.valueOf(fields[i]);
        }
        ((java.util.Queue<String[]>) read(mc.packetHandler, "incoming")).add(m);
    }

    /**
     * Sums the counts of every stack with the id, so items one per slot and a single stack count
     * alike, giving 0 when none is held.
     */
    private int held(int id) {
        return mc.inventory.stream().filter(s -> s[0] == id).mapToInt(s -> s[1]).sum();
    }

    /**
     * Returns true when the first n values never rise; equal neighbours pass, and n must not
     * exceed the array's length.
     */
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
        // The 17 rows are the server's 16 known names plus Ann, the one orsc session.
        p.waitFor("overall table", () -> (int) read(ui.highscores, "rowCount") == 17);
        assertTrue(descending(read(ui.highscores, "xp"), 17));
        for (int icon = 0; icon < SkillIcons.TOTAL; icon++) {
            assertTrue("skill icon " + icon, SkillIcons.has(icon));
        }
        p.tap(316, 220);
        p.waitFor("attack table", () -> ui.highscores.skillIndex == 0 && !(boolean) read(ui.highscores, "loading"));
        assertTrue(descending(read(ui.highscores, "xp"), 17));
        p.wheel(500, 300, 1);
        // One wheel notch is expected to move the table three rows.
        p.waitFor("scrolled", () -> (int) read(ui.highscores, "scroll") == 3);
        p.tap(680, 179);
        p.waitFor("search focus", () -> ui.highscores.isSearchFocused() && ((GameView) p.view).isKeyboardVisible());
        // "ya" matches only Yara among the seventeen names, because the server filters by
        // case-insensitive substring.
        p.type("ya");
        p.key(KeyEvent.KEYCODE_ENTER);
        p.waitFor("one player", () -> (int) read(ui.highscores, "rowCount") == 1);
        // The search text must not leak into the chat input.
        assertTrue(mc.inputText.isEmpty());
        p.tap(300, 252);
        p.waitFor("profile", () -> ui.profile.isVisible() && "Yara".equals(read(ui.profile, "username"))
                && !(boolean) read(ui.profile, "loading"));
    }

    @Test
    public void profilesShowAKnownPlayerOrNotFoundAndScroll() {
        command("::highscores");
        p.waitFor("overall table", () -> (int) read(ui.highscores, "rowCount") == 17);
        command("::profile zed");
        // Each of the 22 skills is at least level 1, so a total above 22 shows that levels from
        // Zed's XP arrived.
        p.waitFor("zed", () -> ui.profile.isVisible() && (int) read(ui.profile, "totalLevel") > 22);
        for (int i = 0; i < 3; i++) {
            // Goes straight to the mudclient wheel handler; each notch is expected to move the
            // profile two rows, giving 6.
            mc.mouseWheel(500, 300, 1);
        }
        p.waitFor("scrolled a notch at a time", () -> (int) read(ui.profile, "scroll") == 6);
        // The highscores window beneath must not take these wheel turns.
        assertEquals(0, (int) read(ui.highscores, "scroll"));
        // "nobody" is neither a known name nor online, so the server answers profilenotfound.
        command("::profile nobody");
        p.waitFor("not found", () -> (boolean) read(ui.profile, "notFound"));
    }

    @Test
    public void everyJournalOpensAndCollectedRewardsAreMarked() {
        for (int id = 0; id < 25; id++) {
            // The id is copied so the lambda captures an effectively final value.
            int want = id;
            command("::journal " + id);
            p.waitFor("journal " + id, () -> ((LocationJournalDef.Journal) read(ui.journal, "journal")).id == want);
        }
        p.idle(200);
        // The server builds each new journal with every third task (index 0, 3, ...) finished and
        // unclaimed, so task 0 starts collectable.
        boolean[] claimed = read(ui.journal, "claimed");
        assertFalse(claimed[0]);
        p.tap(490, 376);
        p.waitFor("first task collected", () -> ((boolean[]) read(ui.journal, "claimed"))[0]);
        // After collect-all, only journal 24's finished tasks (index i with i % 3 == 0) may be
        // claimed; the half-done and untouched ones must stay unclaimed.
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
        // Day 1's reward is cycle[1 % 3], which is 10 of item 6, so the count must rise by exactly
        // 10.
        int feathers = held(6);
        p.tap(636, 402);
        p.waitFor("day 1 claimed", () -> ui.streak.states[0] == 2 && ui.streak.availableDay == 2 && held(6) == feathers + 10);
        p.tap(380, 245);
        // Day 7 (day % 7 == 0) rewards chest 1779, and this tap opens its odds.
        p.waitFor("chest odds", () -> (int) read(ui.streak, "oddsChestId") == 1779);
        // The first outside tap only leaves the odds view; the second one closes the window.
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
        // One wheel notch is expected to move the NPC list two rows.
        p.waitFor("list scrolled", () -> (int) read(ui.npcDatabase, "listScroll") == 2);
        p.tap(600, 185);
        p.waitFor("search focus", ui.npcDatabase::isSearchFocused);
        p.type("rune");
        p.waitFor("by drop", () -> ((int[]) read(ui.npcDatabase, "matchIds")).length == 1);
        // The "." and Enter must stay in the search field; the server would broadcast any chat as
        // "Ann: .".
        p.type(".");
        p.key(KeyEvent.KEYCODE_ENTER);
        p.idle(300);
        assertFalse(mc.messages.contains("Ann: ."));
        p.tap(350, 195);
        p.waitFor("dark wizard", () -> (int) read(ui.npcDatabase, "selectedNpc") == 5);
        p.tap(700, 156);
        p.waitFor("closed", () -> !ui.npcDatabase.isVisible());
    }

    @Test
    public void theShowcaseLocksInTheNextItemAndTheBestiaryShowsKills() {
        command("::showcase");
        // showcaseProgress starts at {1, 0}, so the first track's item 0 is already locked.
        p.waitFor("showcase", () -> ui.showcase.isVisible() && ui.showcase.progress[0] == 1);
        // The server locks only the position equal to the current progress, so this tap leaves
        // progress at 1.
        p.tap(330, 281);
        p.idle(300);
        assertEquals(1, ui.showcase.progress[0]);
        p.tap(440, 281);
        // Position 1 passes pos / 4 < showcaseLevel (0 < 2), so progress becomes 2.
        p.waitFor("locked in", () -> ui.showcase.progress[0] == 2);
        p.tap(329, 250);
        p.waitFor("harvest track", () -> (int) read(ui.showcase, "selectedTrack") == 1);
        p.tap(736, 234);
        p.waitFor("closed", () -> !ui.showcase.isVisible());
        // BESTIARY lists NPC ids {0, 3, 4, 1}, so this kill of NPC 3 shows at index 1.
        command("::kill 3");
        command("::bestiary");
        p.waitFor("bestiary", () -> ui.showcase.isVisible() && ui.showcase.bestiary && ui.showcase.npcKills[1] == 1);
        command("::showcase");
        p.waitFor("the showcase again", () -> ui.showcase.isVisible() && !ui.showcase.bestiary);
    }

    @Test
    public void theChickenCoopSummonsUnlocksHarvestsAndCollects() {
        command("::coop");
        // The coop starts with two slots, slot 0 occupied (mask 1), and three feathers and two
        // eggs stored.
        p.waitFor("coop", () -> ui.coop.isVisible() && ui.coop.occupiedMask == 1);
        p.tap(500, 218);
        // Summoning into slot 1 sets bit 1, so 1 | 2 = 3.
        p.waitFor("summoned", () -> ui.coop.occupiedMask == 3);
        p.tap(678, 307);
        // Unlocking slot 2 costs 2 planks (item 8) and 10 nails; the orsc start holds exactly two
        // planks, leaving none.
        p.waitFor("unlocked", () -> ui.coop.unlockedSlots == 3 && held(8) == 0);
        p.tap(510, 379);
        // Harvest gives one item 5 per occupied bit, bitCount(3) = 2, then empties the coop.
        p.waitFor("harvested", () -> ui.coop.occupiedMask == 0 && held(5) == 2);
        p.tap(700, 184);
        p.waitFor("closed", () -> !ui.coop.isVisible());
        command("::coop collect");
        // With no chickens no batch adds anything, so only the three stored feathers are ready.
        p.waitFor("collect view", () -> ui.coop.isVisible() && ui.coop.readyFeathers == 3);
        p.tap(512, 348);
        // Collect gives 3 feathers and 2 eggs; less than one batch period has passed, so the batch
        // clock stays put.
        p.waitFor("collected", () -> ui.coop.readyFeathers == 0 && held(6) == 3 && held(7) == 2);
        command("::coop");
        p.waitFor("the manage view again", () -> !(boolean) read(ui.coop, "collectMode"));
        p.tap(500, 218);
        p.waitFor("a chicken", () -> ui.coop.occupiedMask == 2);
        // 200 s is still under one 300 s batch, so nothing is laid and at most 100 s remain.
        server.later += 200_000;
        command("::coop collect");
        p.waitFor("the countdown runs", () -> ui.coop.secondsLeft <= 100 && ui.coop.readyFeathers == 0);
        // Past 300 s, one batch times one chicken adds a feather and an egg.
        server.later += 100_000;
        command("::coop collect");
        p.waitFor("a batch comes in", () -> ui.coop.readyFeathers == 1 && ui.coop.readyEggs == 1);
        // At about 420 s the collect takes one batch and moves coopSince on by 300 s. The
        // remaining 120 s count toward the next batch, leaving at most 180 s, and feathers reach 3
        // + 1 = 4.
        server.later += 120_000;
        p.tap(512, 348);
        p.waitFor("a collect keeps the time laid towards the next batch", () -> held(6) == 4 && ui.coop.secondsLeft <= 180);
    }

    @Test
    public void constructionBuysBuildsAndTheClassicListBuildsTheRowClicked() {
        command("::build");
        p.waitFor("build list", () -> ui.construction.isVisible() && ui.construction.count == 5);
        assertTrue(ui.construction.needBench[2]);
        assertEquals("Harvesting", ui.construction.extraSkill[3]);
        assertEquals(5, ui.construction.extraLevel[3]);
        // The chair's first material is planks, whose market limit is 10.
        assertEquals(10, ui.construction.matLimit[0][0]);
        // The two purchases together cost 80 coins at 20 a plank: coins go from 250 to 170 and
        // planks from 2 to 6.
        p.tap(700, 266);
        p.tap(700, 266);
        p.waitFor("planks bought", () -> held(8) == 6 && held(0) == 170);
        p.tap(474, 419);
        // The chair takes 2 planks and 5 nails, leaving 6 - 2 = 4 planks and 40 - 5 = 35 nails.
        p.waitFor("chair built", () -> held(8) == 4 && held(9) == 35 && mc.messages.contains("You build a Wooden chair (+30 XP)"));
        // Selects the Construction bench row, then builds it.
        p.tap(300, 247);
        p.tap(474, 419);
        p.waitFor("the bench built, the oak table needs it no more", () -> !ui.construction.needBench[2]
                && mc.messages.contains("You build a Construction bench (+40 XP)"));
        // The bench used 2 planks; this buy restores 4, and 8 bought in all stays within the limit
        // of 10.
        p.tap(700, 266);
        p.waitFor("planks for the bookcase", () -> held(8) == 4);
        // The upgrade view lists only built objects in BUILDS order (chair 10, then bench 14) and
        // asks UPGRADE_COINS.
        command("::upgrade");
        p.waitFor("what was built", () -> ui.construction.menuKind == 1 && ui.construction.count == 2
                && ui.construction.objectIds[0] == 10 && ui.construction.coinNeed == 100);
        p.tap(745, 159);
        p.waitFor("closed", () -> !ui.construction.isVisible());
        // These two taps switch on the classic construction list in the options.
        p.tap(840, 31);
        p.tap(880, 82);
        p.waitFor("classic list on", () -> orsc.Config.C_CLASSIC_CONSTRUCT_GUI);
        command("::build");
        p.waitFor("classic list", ui.construction::isVisible);
        p.tap(400, 174 + 30);
        // The bookcase needs Construction 10, which startOrsc set to 15, and uses all 4 planks.
        p.waitFor("bookcase built", () -> mc.messages.contains("You build a Bookcase (+60 XP)") && held(8) == 0);
        p.tap(100, 100);
        p.waitFor("closed again", () -> !ui.construction.isVisible());
        // Fourteen rows carry the ten fields sendBuilds writes and no materials. The first
        // thirteen need level 99, above the player's 15, and only the last needs level 1; coins
        // and coin need end the message.
        java.util.List<Object> rows = new java.util.ArrayList<>(java.util.List.of("construction", 0, 14));
        for (int i = 0; i < 14; i++) {
            rows.addAll(java.util.List.of(100 + i, "Row " + i, i < 13 ? 99 : 1, 10, 1, 0, 0, "", 0, 0));
        }
        rows.addAll(java.util.List.of(0, 0));
        receive(rows.toArray());
        p.waitFor("the only unlocked row, the fourteenth, in view", () -> ui.construction.isVisible()
                && (int) read(ui.construction, "selected") == 13 && (int) read(ui.construction, "scroll") == 2);
    }

    @Test
    public void theDungeonFinderQueuesARunWhoseChapterRewardsOpenAndAreClaimed() {
        command("::dungeon");
        p.waitFor("finder", ui.dungeonFinder::isVisible);
        p.tap(397, 288);
        p.tap(397, 288);
        // orscCatalog writes both loot rows under each NPC, and the third Goblin Warrens NPC has
        // boss kind 2, a mini-boss.
        p.waitFor("catalog", () -> ui.dungeonFinder.catalogLoaded && ui.dungeonFinder.npcLootCounts[0][0] == 2
                && ui.dungeonFinder.npcMiniBoss[0][2]);
        p.tap(391, 437);
        p.tap(719, 437);
        // Difficulty index 1 is "Hard" in DIFFICULTIES.
        p.waitFor("queued", () -> ui.dungeonFinder.queueMode == 1 && ui.dungeonFinder.queueLabel.equals("Goblin Warrens (Hard)"));
        p.tap(653, 437);
        // Cancelling clears the queued run; its pending timers compare runs by identity and then
        // do nothing.
        p.waitFor("cancelled", () -> ui.dungeonFinder.queueMode == 0);
        p.tap(719, 437);
        // About 1.7 s after queueing, finishRun sets run = {1, 1, 1, 1, 0, 0}: chapter 1 cleared,
        // its reward pending.
        p.waitFor("in the run", () -> mc.dungeonOverlayMode == 3 && mc.dungeonPendingRewardMask == 1
                && "Goblin Warrens".equals(mc.dungeonOverlayTitle) && mc.dungeonMiniBossKills == 0);
        server.later += 100_000;
        // NPC 3, the Warren rat, is this dungeon's mini-boss, and moving 100 s on leaves at most
        // 600 - 100 = 500 s.
        command("::kill 3");
        p.waitFor("a mini-boss slain, the clock running", () -> mc.dungeonMiniBossKills == 1 && mc.dungeonOverlaySecs <= 500);
        p.tap(638, 265);
        // Loot scales with difficulty + 1 = 2, so 150 coins become 300 and one item 2 becomes two,
        // giving two rows.
        p.waitFor("chapter rewards", () -> ui.dungeonRewards.isVisible() && ui.dungeonRewards.lootCount == 2);
        assertEquals("pending until claimed", 1, mc.dungeonPendingRewardMask);
        FloatingFrame f = frame(ui.dungeonRewards);
        int panelY = f.y + 14 + 24;
        // Takes the coins row, so coins reach 250 + 300.
        p.tap(f.x + 8 + 210 + 8 + 20, panelY + 28 - 4);
        p.waitFor("coins taken", () -> ui.dungeonRewards.lootCount == 1 && held(0) == 250 + 300);
        p.wheel(f.x + 60, panelY + 60, 1);
        // The two item 2 join the one from the start to make 3, and emptied loot clears the
        // pending bit and closes the window.
        p.tap(f.x + 60, f.y + f.h - 20);
        p.waitFor("claimed", () -> !ui.dungeonRewards.isVisible() && held(2) == 3 && mc.dungeonPendingRewardMask == 0);
        p.tap(512, 422);
        p.waitFor("left", () -> mc.dungeonOverlayMode == 0);
        // Fields are difficulty, completions and god tokens, then empty skill, earned and bonus
        // lists, then fourteen item ids and fourteen amounts.
        java.util.List<Object> loot = new java.util.ArrayList<>(java.util.List.of("dungeonrewards", "Normal", 0, 0, 0, 0, 0, 14));
        loot.addAll(java.util.Collections.nCopies(14, 0));
        loot.add(14);
        loot.addAll(java.util.Collections.nCopies(14, 1));
        receive(loot.toArray());
        p.waitFor("fourteen loot rows", () -> ui.dungeonRewards.isVisible() && ui.dungeonRewards.lootCount == 14);
        f = frame(ui.dungeonRewards);
        // Rows sit 14 px apart, so 8 * 14 reaches the ninth row, beside the frame's right edge.
        p.tap(f.x + f.w - 15, f.y + 14 + 24 + 28 + 8 * 14 - 3);
        p.waitFor("the scrollbar beside the ninth row scrolls", () -> (int) read(ui.dungeonRewards, "lootScroll") == 1);
    }

    @Test
    public void theFamiliarForagesGivesItsPackAndIsDismissedAndItsColourIsKept() {
        command("::familiar");
        // The familiar starts with a pack of five feathers and 60 minutes left.
        p.waitFor("familiar", () -> ui.familiar.isVisible() && ui.familiar.itemCount == 1 && ui.familiar.minutesLeft == 60);
        FloatingFrame f = frame(ui.familiar);
        p.tap(f.x + 30, f.y + 84);
        p.waitFor("foraged", () -> ui.familiar.itemCount == 2 && ui.familiar.itemIds[1] == 13);
        // After five minutes the next redraw shows 60 - 5 = 55 minutes.
        server.later += 5 * 60_000;
        // Centres six 50 px cells in the frame; the tap hits the first cell.
        int gridX = f.x + (f.w - 6 * 50) / 2;
        p.tap(gridX + 25, f.y + 102 + 18);
        p.waitFor("feathers taken", () -> ui.familiar.itemCount == 1 && held(6) == 5 && ui.familiar.minutesLeft == 55);
        command("::famcolour");
        p.waitFor("colour picker", ui.familiarColour::isVisible);
        FloatingFrame c = frame(ui.familiarColour);
        p.tap(c.x + 50, c.y + 80);
        p.tap(c.x + 50, c.y + 80);
        p.tap(c.x + 100, c.y + 80);
        p.waitFor("colour kept", () -> mc.messages.contains("Your familiar's colour is now hue 30"));
        // A tap outside the open picker must still reach the dock and open the options tab.
        p.tap(840, 31);
        p.waitFor("a click outside the picker opens a tab", () -> mc.panels.tabOpen[orsc.ui.UiDock.OPTIONS]);
        p.tap(c.x + c.w - 5, c.y + 80);
        p.waitFor("picker closed", () -> !ui.familiarColour.isVisible());
        p.tap(f.x + 116, f.y + 84);
        p.waitFor("dismissed", () -> !ui.familiar.isVisible() && mc.messages.contains("You dismiss your familiar"));
        command("::famcolour");
        // The server refuses the picker once the familiar is dismissed, so it must stay closed.
        p.waitFor("no familiar to colour", () -> mc.messages.contains("You have no familiar"));
        p.idle(200);
        assertFalse(ui.familiarColour.isVisible());
    }

    @Test
    public void forestSpiritMessagesQueueAndShowOneByOne() {
        command("::spirit");
        // The first of three spirit messages shows at once while the other two wait in the queue.
        p.waitFor("three messages", () -> ui.forestSpirit.isVisible() && ((java.util.List<?>) read(ui.forestSpirit, "queue")).size() == 2);
        assertTrue(((String[]) read(ui.forestSpirit, "lines"))[0].startsWith("Welcome to the woods"));
        FloatingFrame f = frame(ui.forestSpirit);
        p.tap(f.x + f.w / 2, f.y + f.h - 17);
        p.waitFor("second", () -> ((String[]) read(ui.forestSpirit, "lines"))[0].startsWith("You carry"));
        p.tap(f.x + f.w / 2, f.y + f.h - 17);
        p.tap(f.x + f.w / 2, f.y + f.h - 17);
        p.waitFor("closed", () -> !ui.forestSpirit.isVisible());
    }

    @Test
    public void aGrownDragonEvolvesAndSpendsAttributePoints() {
        command("::pet");
        // The starting pet is a type 1 dragon of age 0 at level 30.
        p.waitFor("stats", () -> ui.petDragon.isVisible() && ui.petDragon.mode == 3 && ui.petDragon.dragonLevel == 30);
        FloatingFrame f = frame(ui.petDragon);
        p.tap(f.x + f.w - 188 + 40, f.y + 14 + 16 + 9);
        p.waitFor("confirm", () -> ui.petDragon.confirmEvolve);
        p.tap(f.x + f.w - 168 + 36, f.y + f.h - 46 + 20);
        // Level 30 meets AGE_MIN[1] = 25, so token petToken(1, 0) = 2055 becomes petToken(1, 1) =
        // 2056. The pet is index 3 because only three world NPCs stand within 8 tiles of the
        // spawn.
        p.waitFor("a baby", () -> ui.petDragon.evolvedAge == 1 && mc.npcs.get(3).camera1 == 110 && held(2056) == 1);
        assertEquals("the hatchling's token is replaced", 0, held(2055));
        assertEquals("Ann's Baby Dragon", mc.npcLabels.get(3));
        assertTrue(EntityHandler.getItemDef(2056).name.startsWith("Baby"));
        p.tap(f.x + f.w - 96 + 40, f.y + 14 + 16 + 9);
        p.waitFor("attributes", () -> ui.petDragon.mode == 4);
        f = frame(ui.petDragon);
        p.tap(f.x + 40, f.y + 14 + 36);
        p.waitFor("chosen", () -> ui.petDragon.confirmSpend == 0);
        p.tap(f.x + f.w - 168 + 36, f.y + f.h - 46 + 20);
        // The first point costs invested + 1 = 1, leaving 3 - 1 = 2.
        p.waitFor("spent", () -> ui.petDragon.attrInvested[0] == 1 && ui.petDragon.attrPoints == 2);
        p.tap(f.x + f.w - 14, f.y + 7);
        p.waitFor("closed", () -> !ui.petDragon.isVisible());
    }

    @Test
    public void aNewEggIsChosenWatchedAndHatches() {
        command("::pet eggs");
        p.waitFor("eggs", () -> ui.petDragon.isVisible() && ui.petDragon.mode == 1);
        p.wheel(500, 300, 1);
        p.waitFor("scrolled", () -> ui.petDragon.listScroll == 1);
        p.wheel(500, 300, -1);
        p.waitFor("back", () -> ui.petDragon.listScroll == 0);
        p.tap(180, 170);
        p.waitFor("confirm page", () -> ui.petDragon.confirmType == 0);
        FloatingFrame f = frame(ui.petDragon);
        p.tap(f.x + f.w / 2 + 8 + 42, f.y + f.h - 30 + 11);
        p.waitFor("cancelled", () -> ui.petDragon.confirmType == -1);
        p.tap(180, 170);
        p.waitFor("confirm page again", () -> ui.petDragon.confirmType == 0);
        f = frame(ui.petDragon);
        p.tap(f.x + f.w / 2 - 92 + 42, f.y + f.h - 30 + 11);
        // petclaim takes token 2055 and starts a type 0 egg at level 1; an egg is no NPC, so three
        // remain.
        p.waitFor("an egg", () -> ui.petDragon.mode == 2 && ui.petDragon.typeId == 0 && !ui.petDragon.ready
                && mc.npcs.size() == 3 && held(2055) == 0);
        assertEquals("the first stage", 0, ui.petDragon.eggStage);
        assertEquals("a new dragon", 1, ui.petDragon.dragonLevel);
        // The egg is ready after three kills of NPC 0 counted from the claim.
        for (int i = 0; i < 3; i++) {
            command("::kill 0");
        }
        command("::pet");
        p.waitFor("a ready egg", () -> ui.petDragon.mode == 2 && ui.petDragon.ready && ui.petDragon.eggStage == 1);
        command("::pet hatch");
        // Hatching gives petToken(0, 0) = 2105 and shows NPC 1140 + type 0 at index 3.
        p.waitFor("hatched", () -> ui.petDragon.mode == 3 && mc.npcs.size() == 4 && mc.npcs.get(3).npcId == 1140
                && held(2105) == 1);
        assertEquals("Ann's Dragon Hatchling", mc.npcLabels.get(3));
    }
}
