/*
 * Keeps one instance of each client window, all built against the same client, and sends the frame
 * passes, wheel notches, typed keys and server messages to them. Each window has a fixed index
 * from 0 to 13 that sets its stacking order. render calls the windows from the highest index down,
 * then sends the requests they report through their consume methods. redraw paints them from the
 * lowest index up, so higher indexes appear on top. open reads each message's Fields in a fixed
 * order, so the order of reads in each case must match the layout of that message.
 */
package orsc;

import com.zenvivel.interfaces.misc.CharacterProfileInterface;
import com.zenvivel.interfaces.misc.ChickenCoopInterface;
import com.zenvivel.interfaces.misc.ConstructionInterface;
import com.zenvivel.interfaces.misc.DungeonFinderGui;
import com.zenvivel.interfaces.misc.DungeonRewardsGui;
import com.zenvivel.interfaces.misc.FamiliarColourGui;
import com.zenvivel.interfaces.misc.FamiliarGui;
import com.zenvivel.interfaces.misc.ForestSpiritGui;
import com.zenvivel.interfaces.misc.HighscoresInterface;
import com.zenvivel.interfaces.misc.LocationJournalDef;
import com.zenvivel.interfaces.misc.LocationJournalGui;
import com.zenvivel.interfaces.misc.LoginStreakInterface;
import com.zenvivel.interfaces.misc.NpcDatabaseGui;
import com.zenvivel.interfaces.misc.PetDragonGui;
import com.zenvivel.interfaces.misc.ShowcaseInterface;

import orsc.PacketHandler.Fields;
import orsc.graphics.two.GraphicsController;

/**
 * The client's interfaces, each made once: opened by the server's messages ({@link #open}), drawn
 * every frame while open, given the wheel and typed keys, and their requests sent to the server.
 */
final class Interfaces {
    /**
     * The shared client: it supplies the packet handler and the keyboard offer, and it stores the
     * dungeon overlay state that the "dungeonrun" message writes.
     */
    private final mudclient mc;
    final HighscoresInterface highscores;
    final CharacterProfileInterface profile;
    final LocationJournalGui journal;
    final LoginStreakInterface streak;
    final NpcDatabaseGui npcDatabase;
    final ShowcaseInterface showcase;
    final ChickenCoopInterface coop;
    final ConstructionInterface construction;
    final DungeonFinderGui dungeonFinder;
    final DungeonRewardsGui dungeonRewards;
    final FamiliarGui familiar;
    final FamiliarColourGui familiarColour;
    final ForestSpiritGui forestSpirit;
    final PetDragonGui petDragon;
    /**
     * The search focus seen at the end of the previous render, so the keyboard is offered once
     * when focus is gained rather than on every frame.
     */
    private boolean searchWasFocused;

    Interfaces(mudclient mc) {
        this.mc = mc;
        // Construction order does not affect stacking; only the index used in visible, draw and
        // wheel does.
        highscores = new HighscoresInterface(mc);
        profile = new CharacterProfileInterface(mc);
        journal = new LocationJournalGui(mc);
        streak = new LoginStreakInterface(mc);
        npcDatabase = new NpcDatabaseGui(mc);
        showcase = new ShowcaseInterface(mc);
        coop = new ChickenCoopInterface(mc);
        construction = new ConstructionInterface(mc);
        dungeonFinder = new DungeonFinderGui(mc);
        dungeonRewards = new DungeonRewardsGui(mc);
        familiar = new FamiliarGui(mc);
        familiarColour = new FamiliarColourGui(mc);
        forestSpirit = new ForestSpiritGui(mc);
        petDragon = new PetDragonGui(mc);
    }

    /**
     * The count of window indexes used by the loops in render and redraw. visible and draw map 0
     * to 12 explicitly and send every other index to the pet dragon, so adding a window means
     * changing this count and every switch together.
     */
    private static final int WINDOWS = 14;

    /** Whether interface i is open; i is its place in the drawing order, the last on top. */
    private boolean visible(int i) {
        switch (i) {
            case 0: return highscores.isVisible();
            case 1: return profile.isVisible();
            case 2: return journal.isVisible();
            case 3: return npcDatabase.isVisible();
            case 4: return streak.isVisible();
            case 5: return showcase.isVisible();
            case 6: return coop.isVisible();
            case 7: return construction.isVisible();
            case 8: return dungeonFinder.isVisible();
            case 9: return dungeonRewards.isVisible();
            case 10: return familiar.isVisible();
            case 11: return familiarColour.isVisible();
            case 12: return forestSpirit.isVisible();
            // The default covers index 13, so the pet dragon is the topmost window, and any
            // out-of-range index also lands here.
            default: return petDragon.isVisible();
        }
    }

    /** Draws interface i if it is open. */
    private void draw(GraphicsController g, int i) {
        // Closed windows are skipped here, so callers can loop over every index without checking
        // first.
        if (!visible(i)) {
            return;
        }
        switch (i) {
            case 0: highscores.onRender(g); break;
            case 1: profile.onRender(g); break;
            case 2: journal.onRender(g); break;
            case 3: npcDatabase.onRender(g); break;
            case 4: streak.onRender(g); break;
            case 5: showcase.onRender(g); break;
            case 6: coop.onRender(g); break;
            case 7: construction.onRender(g); break;
            case 8: dungeonFinder.onRender(g); break;
            case 9: dungeonRewards.onRender(g); break;
            case 10: familiar.onRender(g); break;
            case 11: familiarColour.onRender(g); break;
            case 12: forestSpirit.onRender(g); break;
            default: petDragon.onRender(g); break;
        }
    }

    /** The input pass: the open interfaces from the top down, each taking the click it uses; then their requests go out. */
    void render(GraphicsController g) {
        // Counts down from 13 to 0, so the topmost window is handled first in this pass.
        for (int i = WINDOWS - 1; i >= 0; i--) {
            draw(g, i);
        }
        // Requests are checked only after every open window has had its call, so each check sees
        // what this frame's calls left behind.
        PacketHandler out = mc.packetHandler;
        if (highscores.consumeDirtyRequest()) {
            out.send("highscores", highscores.tab, highscores.skillIndex, highscores.search);
        }
        // A null name means no profile was asked for; a name both opens the profile window and
        // asks the server for that player.
        String name = highscores.consumeProfileOpen();
        if (name != null) {
            openProfile(name);
        }
        if (dungeonFinder.consumeCatalogRequest()) {
            out.send("dungeon", "catalog", dungeonFinder.getEnterMode());
        }
        if (dungeonFinder.consumeQueueRequest()) {
            out.send("dungeon", "queue", dungeonFinder.getSelectedDungeonId(), dungeonFinder.getSelectedDifficulty(),
                    dungeonFinder.getEnterMode());
        }
        if (dungeonFinder.consumeCancelRequest()) {
            out.send("dungeon", "cancel");
        }
        if (dungeonFinder.consumeLeaveRequest()) {
            out.send("dungeon", "leave");
        }
        // Zero means no chapter was chosen; any other value is sent as the chapter number.
        int chapter = dungeonFinder.consumeOpenRewardChapter();
        if (chapter != 0) {
            out.send("dungeon", "rewards", chapter);
        }
        // A negative value means nothing to take. Zero is a real slot, which is why the test is >=
        // 0: a take of 0 sends "rewards", "take", 0.
        int take = dungeonRewards.consumeTakeLootRequest();
        if (take >= 0) {
            out.send("rewards", "take", take);
        }
        if (dungeonRewards.consumeClaimRequest()) {
            out.send("rewards", "claim");
        }
        // Either search box counts as focus, and the keyboard is offered only on a change from
        // false to true. Example: frame one false, frame two true offers the keyboard; frame three
        // true does not, because searchWasFocused is already true.
        boolean focused = highscores.isSearchFocused() || npcDatabase.isSearchFocused();
        if (focused && !searchWasFocused) {
            mc.offerKeyboard();
        }
        searchWasFocused = focused;
    }

    /** The drawing pass: the open interfaces again, bottom first, over the world and the panels. */
    void redraw(GraphicsController g) {
        // Runs from 0 up to 13, so each later index paints over the earlier ones and the pet
        // dragon ends up on top.
        for (int i = 0; i < WINDOWS; i++) {
            draw(g, i);
        }
    }

    /** Shows a player's profile, which the server then fills. */
    void openProfile(String name) {
        // The window opens before the request goes out, so it is already showing while the reply
        // is awaited.
        profile.open(name);
        mc.packetHandler.send("profile", name);
    }

    /** One wheel notch, for the topmost open interface. */
    void wheel(int rotation) {
        // Walks down to the highest open index. With no window open, top ends at -1 and falls to
        // the default case, so the notch is dropped.
        int top = WINDOWS - 1;
        while (top >= 0 && !visible(top)) {
            top--;
        }
        // Only these indexes accept the wheel. If the top window is one that does not, such as
        // construction at 7 open over highscores at 0, the notch is dropped rather than passed
        // down to a lower window.
        switch (top) {
            case 0: highscores.onMouseWheel(rotation); break;
            case 1: profile.onMouseWheel(rotation); break;
            case 2: journal.onMouseWheel(rotation); break;
            case 3: npcDatabase.onMouseWheel(rotation); break;
            case 5: showcase.onMouseWheel(rotation); break;
            case 8: dungeonFinder.onMouseWheel(rotation); break;
            case 9: dungeonRewards.onMouseWheel(rotation); break;
            case 13: petDragon.onMouseWheel(rotation); break;
            default: break;
        }
    }

    /** A typed key for a focused search box, which keeps even the keys it refuses; false when none has the focus. */
    boolean key(int key) {
        // Highscores is checked first, so if both search boxes report focus, the NPC database gets
        // no keys.
        if (highscores.isSearchFocused()) {
            highscores.keyDown(key);
            return true;
        }
        if (npcDatabase.isSearchFocused()) {
            npcDatabase.typeKey(key);
            return true;
        }
        return false;
    }

    /**
     * Widens each int to a long for the profile's experience values, keeping the length and order
     * of the input.
     */
    private static long[] longs(int[] values) {
        long[] out = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i];
        }
        return out;
    }

    /** Opens or fills an interface from a server message; false when the message is not one of theirs. */
    boolean open(String name, Fields f) {
        // Every handled name returns true; only the default returns false, which leaves unknown
        // messages to the caller.
        switch (name) {
            case "highscores":
                highscores.open();
                return true;
            case "hsdata": {
                // Layout: skill, tab, rank, a row count n, then n rows of rank, name, level and
                // experience. A negative n makes the array allocation throw
                // NegativeArraySizeException.
                int skill = f.num();
                int tab = f.num();
                int rank = f.num();
                int n = f.num();
                int[] ranks = new int[n];
                String[] names = new String[n];
                int[] levels = new int[n];
                long[] xp = new long[n];
                for (int i = 0; i < n; i++) {
                    ranks[i] = f.num();
                    names[i] = f.text();
                    levels[i] = f.num();
                    xp[i] = f.num();
                }
                highscores.applyPacket(skill, tab, rank, n, ranks, names, levels, xp);
                return true;
            }
            case "profile": {
                // The window is opened only when closed, so an open window is refilled in place.
                // Java evaluates the arguments of apply left to right, so the three nums arrays
                // are read in the order written, and the second is widened by longs.
                String player = f.text();
                if (!profile.isVisible()) {
                    profile.open(player);
                }
                int rank = f.num();
                int total = f.num();
                int totalXp = f.num();
                profile.apply(player, rank, total, totalXp, f.nums(), longs(f.nums()), f.nums());
                return true;
            }
            case "profilenotfound":
                // The player name is read only when the window must be opened; when it is already
                // open, the window is just marked as not found.
                if (!profile.isVisible()) {
                    profile.open(f.text());
                }
                profile.applyNotFound();
                return true;
            case "journal": {
                int id = f.num();
                // Clearing first means tasks missing from this message do not keep old values.
                // Each task then reads an id, progress, a claimed flag where 1 means claimed, and
                // reward text; a final 1 opens the journal.
                journal.clearJournal(id);
                for (int i = f.num(); i > 0; i--) {
                    int task = f.num();
                    journal.setProgressByTaskId(id, task, f.num());
                    journal.setClaimedByTaskId(id, task, f.num() == 1);
                    journal.setRewardByTaskId(id, task, f.text());
                }
                if (f.num() == 1) {
                    journal.show(LocationJournalDef.byId(id));
                }
                return true;
            }
            case "streak":
                streak.availableDay = f.num();
                streak.nextDay = f.num();
                streak.claimable = f.num() == 1;
                // Rows are written into the window's existing arrays, so a count above their
                // length throws ArrayIndexOutOfBoundsException.
                for (int i = 0, n = f.num(); i < n; i++) {
                    streak.itemIds[i] = f.num();
                    streak.amounts[i] = f.num();
                    streak.states[i] = f.num();
                }
                if (!streak.isVisible()) {
                    streak.show();
                }
                return true;
            case "npcdb":
                npcDatabase.show();
                return true;
            case "showcase":
                showcase.name = f.text();
                showcase.buildingLevel = f.num();
                showcase.trackCount = f.num();
                // Each track's item ids are copied into that track's existing row, so the row must
                // hold at least items.length entries.
                for (int t = 0; t < showcase.trackCount; t++) {
                    showcase.trackNames[t] = f.text();
                    showcase.trackSkills[t] = f.text();
                    showcase.progress[t] = f.num();
                    int[] items = f.nums();
                    showcase.itemCounts[t] = items.length;
                    System.arraycopy(items, 0, showcase.itemIds[t], 0, items.length);
                }
                // The window is shown again when it is closed or when it is in bestiary mode,
                // which switches an open bestiary back to the track view.
                if (!showcase.isVisible() || showcase.bestiary) {
                    showcase.show();
                }
                return true;
            case "bestiary":
                // Reads the name, an NPC count and one id and kill-count pair per NPC, then
                // switches the shared showcase window to its bestiary view.
                showcase.name = f.text();
                showcase.npcCount = f.num();
                for (int i = 0; i < showcase.npcCount; i++) {
                    showcase.npcIds[i] = f.num();
                    showcase.npcKills[i] = f.num();
                }
                showcase.showBestiary();
                return true;
            case "coop": {
                // The first text selects the view: "manage" shows the manage view, and any other
                // value shows the collect view.
                boolean manage = f.text().equals("manage");
                coop.name = f.text();
                coop.unlockedSlots = f.num();
                // The collect and upgrade fields are read in this fixed order, followed by
                // upgradeMatCount rows of item id, needed amount and held amount.
                coop.occupiedMask = f.num();
                coop.chickens = f.num();
                coop.secondsLeft = f.num();
                coop.cycleFeathers = f.num();
                coop.cycleEggs = f.num();
                coop.readyFeathers = f.num();
                coop.readyEggs = f.num();
                coop.chickenItemId = f.num();
                coop.nextUnlockSlot = f.num();
                coop.upgradeXp = f.num();
                coop.upgradeName = f.text();
                coop.upgradeMatCount = f.num();
                for (int i = 0; i < coop.upgradeMatCount; i++) {
                    coop.upgradeItemIds[i] = f.num();
                    coop.upgradeNeed[i] = f.num();
                    coop.upgradeHave[i] = f.num();
                }
                if (manage) {
                    coop.showManage();
                } else {
                    coop.showCollect();
                }
                return true;
            }
            case "construction": {
                // Each entry reads ten fields ending in matCounts, then that many material rows of
                // six values each; coins and coinNeed follow after all entries. marketEnabled is
                // set to true on every construction message.
                construction.menuKind = f.num();
                construction.count = f.num();
                for (int i = 0; i < construction.count; i++) {
                    construction.objectIds[i] = f.num();
                    construction.names[i] = f.text();
                    construction.levels[i] = f.num();
                    construction.xp[i] = f.num();
                    construction.available[i] = f.num() == 1;
                    construction.previewItemIds[i] = f.num();
                    construction.needBench[i] = f.num() == 1;
                    construction.extraSkill[i] = f.text();
                    construction.extraLevel[i] = f.num();
                    construction.matCounts[i] = f.num();
                    for (int j = 0; j < construction.matCounts[i]; j++) {
                        construction.matItemIds[i][j] = f.num();
                        construction.matNeed[i][j] = f.num();
                        construction.matHave[i][j] = f.num();
                        construction.matCost[i][j] = f.num();
                        construction.matBought[i][j] = f.num();
                        construction.matLimit[i][j] = f.num();
                    }
                }
                construction.coins = f.num();
                construction.coinNeed = f.num();
                construction.marketEnabled = true;
                if (!construction.isVisible()) {
                    construction.show();
                }
                return true;
            }
            case "dungeonfinder":
                dungeonFinder.open();
                return true;
            case "dungeoncatalog": {
                // The catalog nests three levels: dungeons, then the NPCs of each dungeon, then
                // the loot of each NPC. catalogLoaded is set only once all of it has been read.
                DungeonFinderGui d = dungeonFinder;
                d.dungeonCount = f.num();
                for (int i = 0; i < d.dungeonCount; i++) {
                    d.dungeonIds[i] = f.num();
                    d.dungeonNames[i] = f.text();
                    d.dungeonCompletions[i] = f.num();
                    d.npcCounts[i] = f.num();
                    for (int n = 0; n < d.npcCounts[i]; n++) {
                        d.npcIds[i][n] = f.num();
                        d.npcNames[i][n] = f.text();
                        d.npcLevels[i][n] = f.num();
                        d.npcAtt[i][n] = f.num();
                        d.npcStr[i][n] = f.num();
                        d.npcHits[i][n] = f.num();
                        d.npcDef[i][n] = f.num();
                        d.npcBoss[i][n] = f.num() == 1;
                        d.npcMiniBoss[i][n] = f.num() == 1;
                        d.npcDrops[i][n] = f.text();
                        d.npcLootCounts[i][n] = f.num();
                        for (int l = 0; l < d.npcLootCounts[i][n]; l++) {
                            d.npcLootIds[i][n][l] = f.num();
                            d.npcLootAmts[i][n][l] = f.num();
                            d.npcLootWeights[i][n][l] = f.num();
                            d.npcLootNoted[i][n][l] = f.num() == 1;
                        }
                    }
                }
                d.catalogLoaded = true;
                return true;
            }
            case "dungeonqueue":
                // Arguments are evaluated left to right, so the two numbers are read before the
                // text.
                dungeonFinder.setQueueStatus(f.num(), f.num(), f.text());
                return true;
            case "dungeonrun":
                mc.dungeonOverlayMode = f.num();
                mc.dungeonOverlaySecs = f.num();
                // Seconds become an absolute deadline with long arithmetic, so large values do not
                // overflow an int. Example: 90 seconds gives now plus 90000 ms.
                mc.dungeonOverlayDeadlineMs = System.currentTimeMillis() + mc.dungeonOverlaySecs * 1000L;
                mc.dungeonOverlayTitle = f.text();
                mc.dungeonChapterMask = f.num();
                mc.dungeonPendingRewardMask = f.num();
                mc.dungeonMiniBossKills = f.num();
                return true;
            case "dungeonrewards": {
                // Four arrays are read in order; the lengths of skills and loot are passed as
                // counts, and the last nums array is read inline after loot.
                String difficulty = f.text();
                int completions = f.num();
                int tokens = f.num();
                int[] skills = f.nums();
                int[] earned = f.nums();
                int[] bonus = f.nums();
                int[] loot = f.nums();
                dungeonRewards.open(difficulty, completions, tokens, skills.length, skills, earned, bonus,
                        loot.length, loot, f.nums());
                return true;
            }
            case "closerewards":
                dungeonRewards.close();
                return true;
            case "familiar":
                // The name, command label, level, cap, minutes left and carry slots come first,
                // then itemCount id and amount pairs. Each item is marked as not noted whatever
                // the message holds.
                familiar.familiarName = f.text();
                familiar.commandLabel = f.text();
                familiar.level = f.num();
                familiar.levelCap = f.num();
                familiar.minutesLeft = f.num();
                familiar.carrySlots = f.num();
                familiar.itemCount = f.num();
                for (int i = 0; i < familiar.itemCount; i++) {
                    familiar.itemIds[i] = f.num();
                    familiar.itemAmts[i] = f.num();
                    familiar.itemNoted[i] = false;
                }
                if (!familiar.isVisible()) {
                    familiar.show();
                }
                return true;
            case "famcolour":
                familiarColour.show();
                return true;
            case "spirit":
                // Both texts are read left to right and queued together as one entry.
                forestSpirit.enqueue(f.text(), f.text());
                return true;
            case "petdragon":
                readPetDragon(f);
                return true;
            default:
                return false;
        }
    }

    /** Fills the pet dragon window from the server's state and opens it. */
    private void readPetDragon(Fields f) {
        PetDragonGui d = petDragon;
        // The header fields come first, then taskCount task rows, then the dragon level and
        // points, then skillCount rows of nine values each.
        d.mode = f.num();
        d.typeId = f.num();
        d.evolvedAge = f.num();
        d.eggStage = f.num();
        d.stageCount = f.num();
        d.stageName = f.text();
        d.flavor = f.text();
        d.ready = f.num() == 1;
        d.taskCount = f.num();
        for (int i = 0; i < d.taskCount; i++) {
            d.taskTitles[i] = f.text();
            d.taskProgress[i] = f.num();
            d.taskRequired[i] = f.num();
            // Completion is worked out here rather than read from the message: progress 5 with
            // required 5 counts as done, and 4 with 5 does not.
            d.taskDone[i] = d.taskProgress[i] >= d.taskRequired[i];
        }
        d.dragonLevel = f.num();
        d.attrPoints = f.num();
        d.skillCount = f.num();
        for (int i = 0; i < d.skillCount; i++) {
            d.skillIds[i] = f.num();
            d.skillNames[i] = f.text();
            d.skillLevels[i] = f.num();
            d.skillXp[i] = f.num();
            d.attrLevels[i] = f.num();
            d.attrBonus[i] = f.num();
            d.attrInvested[i] = f.num();
            d.nextCost[i] = f.num();
            d.nextBonus[i] = f.num();
        }
        // Any pending confirmation is cleared on each update, so a choice made against the old
        // state is not kept once fresh state arrives.
        d.confirmType = -1;
        d.confirmSpend = -1;
        d.confirmEvolve = false;
        // Runs after every field above is filled, and before the window is shown.
        d.applyAgeLabels();
        if (!d.isVisible()) {
            d.show();
        }
    }
}
