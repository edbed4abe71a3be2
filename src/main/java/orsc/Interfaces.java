package orsc;

import com.zenvivel.interfaces.misc.CharacterProfileInterface;
import com.zenvivel.interfaces.misc.ChickenCoopInterface;
import com.zenvivel.interfaces.misc.HighscoresInterface;
import com.zenvivel.interfaces.misc.LocationJournalDef;
import com.zenvivel.interfaces.misc.LocationJournalGui;
import com.zenvivel.interfaces.misc.LoginStreakInterface;
import com.zenvivel.interfaces.misc.NpcDatabaseGui;
import com.zenvivel.interfaces.misc.ShowcaseInterface;

import orsc.PacketHandler.Fields;
import orsc.graphics.two.GraphicsController;

/**
 * The client's interfaces, each made once: opened by the server's messages ({@link #open}), drawn
 * every frame while open, given the wheel and typed keys, and their requests sent to the server.
 */
final class Interfaces {
    private final mudclient mc;
    final HighscoresInterface highscores;
    final CharacterProfileInterface profile;
    final LocationJournalGui journal;
    final LoginStreakInterface streak;
    final NpcDatabaseGui npcDatabase;
    final ShowcaseInterface showcase;
    final ChickenCoopInterface coop;
    private boolean searchWasFocused;

    Interfaces(mudclient mc) {
        this.mc = mc;
        highscores = new HighscoresInterface(mc);
        profile = new CharacterProfileInterface(mc);
        journal = new LocationJournalGui(mc);
        streak = new LoginStreakInterface(mc);
        npcDatabase = new NpcDatabaseGui(mc);
        showcase = new ShowcaseInterface(mc);
        coop = new ChickenCoopInterface(mc);
    }

    /** Draws the open interfaces, each taking the click it uses, and sends what they ask for. */
    void render(GraphicsController g) {
        highscores.onRender(g);
        if (highscores.consumeDirtyRequest()) {
            mc.packetHandler.send("highscores", highscores.tab, highscores.skillIndex, highscores.search);
        }
        String name = highscores.consumeProfileOpen();
        if (name != null) {
            openProfile(name);
        }
        profile.onRender(g);
        journal.onRender(g);
        npcDatabase.onRender(g);
        if (streak.isVisible()) {
            streak.onRender(g);
        }
        if (showcase.isVisible()) {
            showcase.onRender(g);
        }
        if (coop.isVisible()) {
            coop.onRender(g);
        }
        boolean focused = highscores.isSearchFocused() || npcDatabase.isSearchFocused();
        if (focused && !searchWasFocused) {
            mc.offerKeyboard();
        }
        searchWasFocused = focused;
    }

    /** Shows a player's profile, which the server then fills. */
    void openProfile(String name) {
        profile.open(name);
        mc.packetHandler.send("profile", name);
    }

    void wheel(int rotation) {
        highscores.onMouseWheel(rotation);
        if (profile.isVisible()) {
            profile.onMouseWheel(rotation);
        }
        journal.onMouseWheel(rotation);
        npcDatabase.onMouseWheel(rotation);
        if (showcase.isVisible()) {
            showcase.onMouseWheel(rotation);
        }
    }

    /** A typed key for a focused search box; false when none takes it. */
    boolean key(int key) {
        if (highscores.isSearchFocused()) {
            highscores.keyDown(key);
            return true;
        }
        return npcDatabase.isSearchFocused() && npcDatabase.typeKey(key);
    }

    private static int[] nums(Fields f) {
        int[] out = new int[f.num()];
        for (int i = 0; i < out.length; i++) {
            out[i] = f.num();
        }
        return out;
    }

    private static long[] longs(int[] values) {
        long[] out = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i];
        }
        return out;
    }

    /** Opens or fills an interface from a server message; false when the message is not one of theirs. */
    boolean open(String name, Fields f) {
        switch (name) {
            case "highscores":
                highscores.open();
                return true;
            case "hsdata": {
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
                String player = f.text();
                if (!profile.isVisible()) {
                    profile.open(player);
                }
                int rank = f.num();
                int total = f.num();
                int totalXp = f.num();
                profile.apply(player, rank, total, totalXp, nums(f), longs(nums(f)), nums(f));
                return true;
            }
            case "profilenotfound":
                if (!profile.isVisible()) {
                    profile.open(f.text());
                }
                profile.applyNotFound();
                return true;
            case "journal": {
                int id = f.num();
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
                for (int t = 0; t < showcase.trackCount; t++) {
                    showcase.trackNames[t] = f.text();
                    showcase.trackSkills[t] = f.text();
                    showcase.progress[t] = f.num();
                    int[] items = nums(f);
                    showcase.itemCounts[t] = items.length;
                    System.arraycopy(items, 0, showcase.itemIds[t], 0, items.length);
                }
                if (!showcase.isVisible()) {
                    showcase.show();
                }
                return true;
            case "bestiary":
                showcase.name = f.text();
                showcase.npcCount = f.num();
                for (int i = 0; i < showcase.npcCount; i++) {
                    showcase.npcIds[i] = f.num();
                    showcase.npcKills[i] = f.num();
                }
                showcase.showBestiary();
                return true;
            case "coop": {
                boolean manage = f.text().equals("manage");
                coop.name = f.text();
                coop.unlockedSlots = f.num();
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
                if (!coop.isVisible()) {
                    if (manage) {
                        coop.showManage();
                    } else {
                        coop.showCollect();
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }
}
