package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game server (not rebuilt): serves both clients on 127.0.0.1, keeps plain
 * per-player state in memory and answers every request from that state. One message a line,
 * UTF-8, fields split by tabs.
 *
 * <p>Client to server:
 * <pre>
 * login    name [orsc]          log in; any non-empty name is accepted; "orsc" marks that
 *                               client, whose item and NPC ids differ from the Old World's
 * chat     text                 said to every player as "name: text"
 * command  name args            a :: command (see {@link #command})
 * bank     withdraw id amount note | deposit id amount note | depositinv | depositequip
 *          | rearrange 2(swap)/3(insert) from to | equip bankIndex | unequip slot
 *          | savepreset n | loadpreset n | close
 * dungeon  catalog groupMode | queue dungeonId difficulty groupMode | cancel | party
 * rewards  take lootIndex | claim
 * slayer   start tierId
 * highscores tab skill search   (orsc) a highscores table; skill 255 is overall
 * profile  name                 (orsc) a player's profile
 * journalclaim journalId taskId (orsc) collect a finished task's reward; 255 = all, none left
 * streakclaim day               (orsc) claim a login streak day (1-based)
 * streak   4                    (orsc) the login streak closed
 * showcase action track pos     (orsc) 0 close, 1 lock in the item at pos; for the chicken
 *                               coop: 10 summon into slot pos, 11 unlock slot pos, 12 collect,
 *                               13 harvest
 * construction 0 0 | 1 objectId | 3 objectId | 2 itemId amount   (orsc) close, build, upgrade, buy
 * dungeon  (orsc also) leave | rewards chapterBit
 * petdragon 0 | 4 | 6           (orsc) close, show attributes, evolve
 * petclaim typeId               (orsc) take a new egg of that type
 * petspend skillId              (orsc) spend attribute points on a skill
 * </pre>
 * Server to client:
 * <pre>
 * welcome  name x y             the login is accepted; the client is in the world at x, y
 *                               (y packs the floor: plane * 944 + y)
 * message  text                 a line for the message list
 * entities n (kind id x y label)*   what stands near the player; kind player, item, npc or
 *                               object; the label is a player's name, else empty
 * worldmap                      opens the world map at the player's position
 * npcdb                         opens the NPC database
 * bank     n (id count)* n (id count noted)* n id*    opens or redraws the bank: bank,
 *                               inventory, equipment
 * dungeonfinder                 opens the dungeon finder
 * dungeoncatalog n (id name completions n (npcId name level boss drops)*)*   boss 1 a boss,
 *                               2 a mini-boss
 * dungeonqueue mode posOrSecs label   0 not queued, 1 queued at a position, 2 starting in secs
 * dungeonrewards difficulty completionsBefore godTokens n skill* n earned* n bonus* n item* n amount*
 * closerewards                  closes the rewards
 * slayer   level combat xp active npcId kills goal missions totalKills n threshold*
 * slayertask tierId goal npcId  a new mission
 * slayerdone goal npcId         the mission is finished
 * stats    n level*             (orsc) the player's skill levels
 * inventory n (id count)*       (orsc) the player's inventory
 * npcs     n (npcId x y owner age)*   (orsc) NPCs near the player; a pet dragon has its
 *                               owner's name and age, others an empty owner and 0
 * highscores                    (orsc) opens the highscores
 * hsdata   skill tab yourRank n (rank name level xp)*
 * profile  name rank totalLevel totalXp n level* n xp* n rank*   (orsc) opens or fills a profile
 * profilenotfound name
 * journal  id n (taskId progress claimed reward)* open   a journal's state; open 1 shows it
 * streak   availableDay nextDay claimable n (itemId amount state)*   (state 0 locked,
 *                               1 claimable, 2 claimed) opens or redraws the login streak
 * npcdb                         (also) opens the orsc NPC database
 * showcase name level n (trackName skill progress n itemId*)*   opens or redraws the showcase
 * bestiary name n (npcId kills)*
 * construction kind n (objectId name level xp available previewItem needBench extraSkill
 *          extraLevel n (itemId need have cost bought limit)*)* coins coinNeed   (orsc) opens or
 *                               redraws the build (kind 0) or upgrade (1) list; upgrades list
 *                               what the player has built and cost coinNeed coins
 * dungeoncatalog (orsc) n (id name completions n (npcId name level att str hits def boss mini
 *          drops n (itemId amount weight noted)*)*)*
 * dungeonrun mode secs title chapterMask pendingRewardMask miniBossKills   (orsc) the run;
 *                               mode 3 in a run, 0 none; secs left of its ten minutes; a
 *                               chapter's reward stays pending until all its loot is taken
 * familiar name commandLabel level cap minutes carrySlots n (itemId amount)*   opens or redraws;
 *                               minutes left of the hour since the familiar came
 * famcolour                     opens the familiar colour picker
 * spirit   title body           a forest spirit message
 * petdragon mode typeId age eggStage stageCount stageName flavor ready n (title progress
 *          required)* level attrPoints n (skillId name level xp attrLevel attrBonus invested
 *          nextCost nextBonus)*   opens or redraws the pet dragon (mode 1 eggs, 2 egg,
 *          3 stats, 4 attributes); eggStage counts from 0
 * coop     manage|collect name unlocked occupiedMask chickens secondsLeft cycleFeathers
 *          cycleEggs readyFeathers readyEggs chickenItemId nextUnlockSlot upgradeXp
 *          upgradeName n (itemId need have)*          opens or redraws the chicken coop; a
 *                               batch (a feather and an egg a chicken) comes every five
 *                               minutes after the last collect, six at most
 * </pre>
 */
public final class GameServer implements Closeable {
    private final ServerSocket socket;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** Milliseconds added to the clock: a test moves time on with it. */
    public volatile long later;
    /** Where players start. */
    static final int SPAWN_X = 220;
    static final int SPAWN_Y = 450;
    /** What stands in the world: kind, id, x, y. */
    private static final Object[][] WORLD = {
            {"npc", 0, 223, 448}, {"npc", 1, 217, 452}, {"npc", 6, 221, 446},
            {"item", 2, 219, 449}, {"item", 0, 222, 452},
            {"object", 0, 215, 447}, {"object", 2, 221, 445},
            {"npc", 2, 400, 700},
    };

    /** One connected player and its state. */
    final class Session {
        final PrintWriter out;
        String name;
        int x = SPAWN_X;
        int y = SPAWN_Y;
        /** Item stacks {id, count, noted}; the inventory holds at most 30. */
        final List<int[]> inventory = stacks(new int[][] {{0, 100, 0}, {2, 1, 0}, {1, 1, 0}, {1, 1, 0}, {7, 1, 0}});
        final List<int[]> bank = stacks(new int[][] {{0, 5000, 0}, {3, 1, 0}, {4, 1, 0}, {6, 200, 0}, {5, 25, 0},
                {8, 2, 0}, {9, 1, 0}, {11, 1, 0}, {10, 50, 0}});
        final List<Integer> equipment = new ArrayList<>();
        final List<List<Integer>> presets = new ArrayList<>(List.of(new ArrayList<>(), new ArrayList<>()));
        int slayerXp = 1200;
        int missions;
        int totalKills;
        /** The Slayer mission: NPC id, kills, goal; goal 0 when there is none. */
        int[] mission = {0, 0, 0};
        /** Completed runs by dungeon id. */
        final java.util.Map<Integer, Integer> completions = new java.util.HashMap<>();
        int godTokens;
        /** The queued dungeon: id, difficulty; null when not queued. */
        int[] queued;
        /** The finished run's loot {id, amount} that is not yet taken. */
        final List<int[]> loot = new ArrayList<>();
        /** The finished run: dungeon id, difficulty, completions before it. */
        int[] lastRun;
        boolean orsc;
        final int[] stats = new int[22];
        /** Journal id to task id to {progress, claimed}. */
        final java.util.Map<Integer, java.util.Map<Integer, int[]>> journals = new java.util.HashMap<>();
        int streakDays;
        boolean streakOpen;
        /** Showcase building level and the progress of each track. */
        int showcaseLevel = 2;
        final int[] showcaseProgress = {1, 0};
        /** Kills by NPC id. */
        final java.util.Map<Integer, Integer> kills = new java.util.TreeMap<>();
        /**
         * The chicken coop: unlocked slots, occupied mask, the feathers and eggs stored besides the
         * batches laid since coopSince (the batch clock, moved on by the whole batches that a collect
         * takes); the view shown.
         */
        int coopSlots = 2;
        int coopMask = 1;
        int readyFeathers = 3;
        int readyEggs = 2;
        long coopSince = now();
        String coopView = "manage";
        /** The pet dragon's type (0..11) and age (0 hatchling .. 4 king). */
        int petType = 1;
        int petAge;
        /** 1 while an egg hatches, 2 with a dragon; its level, attribute points and invested points. */
        int petStage = 2;
        int petLevel = 30;
        int petPoints = 3;
        final int[] petInvested = new int[3];
        int eggKills;
        /** Materials bought at the construction market, by item id. */
        final java.util.Map<Integer, Integer> bought = new java.util.HashMap<>();
        /** The objects the player has built. */
        final java.util.Set<Integer> built = new java.util.HashSet<>();
        int buildKind;
        boolean familiar = true;
        /** When the familiar came; it stays an hour. */
        long familiarSince = now();
        final List<int[]> pack = stacks(new int[][] {{6, 5, 0}});
        int familiarHue;
        /**
         * The dungeon run: dungeon id, difficulty, chapter mask, pending reward mask, mini-boss kills,
         * the chapter bit whose rewards are held in loot; null outside.
         */
        int[] run;
        long runStarted;

        long now() {
            return System.currentTimeMillis() + later;
        }

        Session(Socket s) throws IOException {
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        synchronized void send(Object... fields) {
            StringBuilder line = new StringBuilder();
            for (Object f : fields) {
                if (line.length() > 0) {
                    line.append('\t');
                }
                line.append(f);
            }
            out.println(line);
        }
    }

    /** Listens on 127.0.0.1 at the port, 0 for any free one. */
    public GameServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "stand-in server");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "stand-in session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket closing = s;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            Session session = new Session(s);
            sessions.add(session);
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    handle(session, line.split("\t", -1));
                }
            } finally {
                sessions.remove(session);
                sendWorld();
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    private void handle(Session p, String[] m) {
        switch (m[0]) {
            case "login":
                if (m.length > 1 && !m[1].trim().isEmpty()) {
                    p.name = m[1].trim();
                    p.send("welcome", p.name, p.x, p.y);
                    if (m.length > 2 && m[2].equals("orsc")) {
                        startOrsc(p);
                    }
                    sendWorld();
                }
                break;
            case "chat":
                for (Session other : sessions) {
                    if (other.name != null) {
                        other.send("message", p.name + ": " + m[1]);
                    }
                }
                break;
            case "bank":
                bank(p, m);
                break;
            case "dungeon":
                dungeon(p, m);
                break;
            case "rewards":
                rewards(p, m);
                break;
            case "slayer": {
                int tier = Integer.parseInt(m[2]);
                if (p.mission[2] > 0) {
                    p.send("message", "Finish your current mission first");
                } else if (!org.lorrelia.client.SlayerTaskTier.fromId(tier).isUnlocked(levelOf(p.slayerXp))) {
                    p.send("message", "You need Slayer " + org.lorrelia.client.SlayerTaskTier.fromId(tier).getRequiredSlayer()
                            + " for that tier");
                } else {
                    p.mission = new int[] {TIER_NPCS[tier], 0, 5 + 5 * tier};
                    p.send("slayertask", tier, p.mission[2], p.mission[0]);
                    sendSlayer(p);
                }
                break;
            }
            case "highscores":
                highscores(p, Integer.parseInt(m[1]), Integer.parseInt(m[2]), m.length > 3 ? m[3] : "");
                break;
            case "construction":
                construction(p, Integer.parseInt(m[1]), Integer.parseInt(m[2]), m.length > 3 ? Integer.parseInt(m[3]) : 0);
                break;
            case "petdragon":
                petAction(p, Integer.parseInt(m[1]));
                break;
            case "petclaim":
                if (p.petStage == 2) {
                    take(p, petToken(p.petType, p.petAge), 1);
                    sendInventory(p);
                }
                p.petType = Integer.parseInt(m[1]);
                p.petStage = 1;
                p.petAge = 0;
                p.petLevel = 1;
                p.petPoints = 0;
                java.util.Arrays.fill(p.petInvested, 0);
                p.eggKills = p.kills.getOrDefault(0, 0);
                sendPet(p, 2);
                sendNpcsNear(p);
                break;
            case "petspend": {
                int skill = Integer.parseInt(m[1]);
                if (skill >= 0 && skill < p.petInvested.length && p.petPoints >= p.petInvested[skill] + 1) {
                    p.petPoints -= ++p.petInvested[skill];
                }
                sendPet(p, 4);
                break;
            }
            case "profile":
                profile(p, m[1]);
                break;
            case "journalclaim": {
                int j = Integer.parseInt(m[1]);
                int[] task = journal(p, j).get(Integer.parseInt(m[2]));
                if (task == null) {
                    p.send("message", "Nothing to collect");
                } else if (task[0] >= maxOf(j, Integer.parseInt(m[2])) && task[1] == 0) {
                    task[1] = 1;
                    sendJournal(p, j, 0);
                }
                break;
            }
            case "streakclaim":
                if (Integer.parseInt(m[1]) == p.streakDays + 1 && p.streakDays < 30) {
                    int[] reward = streakReward(++p.streakDays);
                    give(p, reward[0], reward[1], false);
                    sendStreak(p);
                    sendInventory(p);
                }
                break;
            case "streak":
                p.streakOpen = false;
                break;
            case "showcase":
                showcase(p, Integer.parseInt(m[1]), Integer.parseInt(m[2]), Integer.parseInt(m[3]));
                break;
            case "command":
                String[] words = m[1].trim().split(" +");
                try {
                    command(p, words[0].toLowerCase(), words);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    p.send("message", "::" + words[0].toLowerCase() + " expects a number");
                }
                break;
            default:
                p.send("message", "Unknown request: " + m[0]);
        }
    }

    private static List<int[]> stacks(int[][] rows) {
        List<int[]> list = new ArrayList<>();
        for (int[] r : rows) {
            list.add(r.clone());
        }
        return list;
    }

    /** The stackable items of each client, from its item table. */
    private static final java.util.Set<Integer> STACKABLE = stackable("stubs/old-cache/conf/client/Items.rscd", 4);
    private static final java.util.Set<Integer> ORSC_STACKABLE = stackable("src/main/resources/res/orsc/items.txt", 6);

    private static java.util.Set<Integer> stackable(String table, int column) {
        java.util.Set<Integer> ids = new java.util.HashSet<>();
        try {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(table))) {
                String[] f = line.split("\t");
                if (!line.startsWith("#") && f.length > column && f[column].equals("1")) {
                    ids.add(Integer.parseInt(f[0]));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }

    /** Adds items to the inventory: one stack if stackable or noted, else one slot each, up to 30 slots. Returns how many went in. */
    private static int give(Session p, int id, int amount, boolean noted) {
        if (noted || (p.orsc ? ORSC_STACKABLE : STACKABLE).contains(id)) {
            for (int[] s : p.inventory) {
                if (s[0] == id && (s[2] == 1) == noted) {
                    s[1] += amount;
                    return amount;
                }
            }
            if (p.inventory.size() >= 30) {
                return 0;
            }
            p.inventory.add(new int[] {id, amount, noted ? 1 : 0});
            return amount;
        }
        int given = 0;
        while (given < amount && p.inventory.size() < 30) {
            p.inventory.add(new int[] {id, 1, 0});
            given++;
        }
        return given;
    }

    /** Takes up to amount of an item (noted or not) from the inventory; returns how many. */
    private static int take(Session p, int id, int amount) {
        int taken = 0;
        for (java.util.Iterator<int[]> it = p.inventory.iterator(); it.hasNext() && taken < amount; ) {
            int[] s = it.next();
            if (s[0] == id) {
                int n = Math.min(s[1], amount - taken);
                s[1] -= n;
                taken += n;
                if (s[1] == 0) {
                    it.remove();
                }
            }
        }
        return taken;
    }

    private static void store(Session p, int id, int amount) {
        for (int[] s : p.bank) {
            if (s[0] == id) {
                s[1] += amount;
                return;
            }
        }
        p.bank.add(new int[] {id, amount, 0});
    }

    private static int[] banked(Session p, int id) {
        for (int[] s : p.bank) {
            if (s[0] == id) {
                return s;
            }
        }
        return null;
    }

    private static void unbank(Session p, int[] stack, int amount) {
        stack[1] -= amount;
        if (stack[1] <= 0) {
            p.bank.remove(stack);
        }
    }

    private void bank(Session p, String[] m) {
        int[] a = new int[4];
        for (int i = 2; i < m.length && i < 6; i++) {
            a[i - 2] = Integer.parseInt(m[i]);
        }
        switch (m[1]) {
            case "withdraw": {
                int[] stack = banked(p, a[0]);
                if (stack != null) {
                    unbank(p, stack, give(p, a[0], Math.min(a[1], stack[1]), a[2] == 1));
                }
                break;
            }
            case "deposit":
                store(p, a[0], take(p, a[0], a[1]));
                break;
            case "depositinv":
                for (int[] s : new ArrayList<>(p.inventory)) {
                    store(p, s[0], take(p, s[0], s[1]));
                }
                break;
            case "depositequip":
                for (int id : p.equipment) {
                    store(p, id, 1);
                }
                p.equipment.clear();
                break;
            case "rearrange":
                if (a[1] >= 0 && a[2] >= 0 && a[1] < p.bank.size() && a[2] < p.bank.size()) {
                    if (a[0] == 2) {
                        java.util.Collections.swap(p.bank, a[1], a[2]);
                    } else {
                        p.bank.add(a[2], p.bank.remove(a[1]));
                    }
                }
                break;
            case "equip":
                if (a[0] >= 0 && a[0] < p.bank.size() && p.equipment.size() < 11) {
                    int[] stack = p.bank.get(a[0]);
                    p.equipment.add(stack[0]);
                    unbank(p, stack, 1);
                }
                break;
            case "unequip":
                if (a[0] >= 0 && a[0] < p.equipment.size()) {
                    store(p, p.equipment.remove(a[0]), 1);
                }
                break;
            case "savepreset":
                p.presets.set(a[0], new ArrayList<>(p.equipment));
                p.send("message", "Preset " + (a[0] + 1) + " saved");
                break;
            case "loadpreset":
                for (int id : p.equipment) {
                    store(p, id, 1);
                }
                p.equipment.clear();
                for (int id : p.presets.get(a[0])) {
                    int[] stack = banked(p, id);
                    if (stack != null) {
                        p.equipment.add(id);
                        unbank(p, stack, 1);
                    }
                }
                p.send("message", "Preset " + (a[0] + 1) + " loaded");
                break;
            case "close":
                return;
            default:
                break;
        }
        sendBank(p);
    }

    private static void sendBank(Session p) {
        List<Object> f = new ArrayList<>(List.of("bank", p.bank.size()));
        for (int[] s : p.bank) {
            f.addAll(List.of(s[0], s[1]));
        }
        f.add(p.inventory.size());
        for (int[] s : p.inventory) {
            f.addAll(List.of(s[0], s[1], s[2]));
        }
        f.add(p.equipment.size());
        f.addAll(p.equipment);
        p.send(f.toArray());
    }

    /** The dungeons: id, name, then NPCs {npcId, name, level, boss (1 boss, 2 mini-boss), drops}, then loot {id, amount}. */
    private static final Object[][] DUNGEONS = {
            {1, "Goblin Warrens", new Object[][] {{1, "Goblin", 8, 0, "Bones, Coins, Bronze sword"},
                    {1, "Goblin chief", 20, 1, "Coins, Bronze sword"}, {3, "Warren rat", 12, 2, "Bones"}},
                    new int[][] {{0, 150}, {2, 1}}},
            {2, "Wizard Tower", new Object[][] {{5, "Dark wizard", 22, 0, "Bones, Rune stone"},
                    {5, "Archmage", 45, 1, "Rune stone, Silver ring"}, {2, "Tower guard", 30, 2, "Coins, Bones"}},
                    new int[][] {{10, 20}, {11, 1}}},
    };
    private static final String[] DIFFICULTIES = {"Normal", "Hard", "Elite", "Legendary"};
    private final java.util.concurrent.ScheduledExecutorService timer =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "stand-in timer");
                t.setDaemon(true);
                return t;
            });

    private void dungeon(Session p, String[] m) {
        switch (m[1]) {
            case "catalog": {
                if (p.orsc) {
                    orscCatalog(p);
                    break;
                }
                List<Object> f = new ArrayList<>(List.of("dungeoncatalog", DUNGEONS.length));
                for (Object[] d : DUNGEONS) {
                    Object[][] npcs = (Object[][]) d[2];
                    f.addAll(List.of(d[0], d[1], p.completions.getOrDefault(d[0], 0), npcs.length));
                    for (Object[] n : npcs) {
                        f.addAll(List.of(n));
                    }
                }
                p.send(f.toArray());
                break;
            }
            case "queue": {
                int[] run = {Integer.parseInt(m[2]), Integer.parseInt(m[3])};
                Object[] d = dungeon(run[0]);
                if (d == null) {
                    p.send("message", "No such dungeon");
                    break;
                }
                p.queued = run;
                String label = d[1] + " (" + DIFFICULTIES[run[1]] + ")";
                p.send("dungeonqueue", 1, 1, label);
                timer.schedule(() -> {
                    if (p.queued == run) {
                        p.send("dungeonqueue", 2, 1, label);
                    }
                }, 700, java.util.concurrent.TimeUnit.MILLISECONDS);
                timer.schedule(() -> finishRun(p, run), 1700, java.util.concurrent.TimeUnit.MILLISECONDS);
                break;
            }
            case "cancel":
                p.queued = null;
                p.send("dungeonqueue", 0, 0, "");
                break;
            case "party":
                p.send("message", "You lead a party of 1: " + p.name);
                break;
            case "rewards": {
                int bit = Integer.parseInt(m[2]);
                if (p.run != null && (p.run[3] & bit) != 0) {
                    if (p.run[5] != bit) {
                        p.run[5] = bit;
                        p.loot.clear();
                        for (int[] l : (int[][]) dungeon(p.run[0])[3]) {
                            p.loot.add(new int[] {l[0], l[1] * (p.run[1] + 1)});
                        }
                        p.lastRun = new int[] {p.run[0], p.run[1], p.completions.getOrDefault(p.run[0], 0)};
                    }
                    sendRewards(p);
                }
                break;
            }
            case "leave":
                if (p.run != null) {
                    p.completions.merge(p.run[0], 1, Integer::sum);
                    p.run = null;
                    sendRun(p);
                }
                break;
            default:
                break;
        }
    }

    private static Object[] dungeon(int id) {
        for (Object[] d : DUNGEONS) {
            if ((int) d[0] == id) {
                return d;
            }
        }
        return null;
    }

    /**
     * Starts the queued dungeon. An orsc player enters it with its first chapter cleared and its
     * reward waiting; the Old World run ends at once and opens the rewards, loot and XP growing
     * with the difficulty.
     */
    private synchronized void finishRun(Session p, int[] run) {
        if (p.queued != run) {
            return;
        }
        p.queued = null;
        p.send("dungeonqueue", 0, 0, "");
        if (p.orsc) {
            p.run = new int[] {run[0], run[1], 1, 1, 0, 0};
            p.runStarted = p.now();
            sendRun(p);
            return;
        }
        int scale = run[1] + 1;
        p.loot.clear();
        for (int[] l : (int[][]) dungeon(run[0])[3]) {
            p.loot.add(new int[] {l[0], l[1] * scale});
        }
        p.godTokens += 10 * scale;
        p.lastRun = new int[] {run[0], run[1], p.completions.merge(run[0], 1, Integer::sum) - 1};
        sendRewards(p);
    }

    private static void sendRewards(Session p) {
        int scale = p.lastRun[1] + 1;
        int before = p.lastRun[2];
        List<Object> f = new ArrayList<>(List.of("dungeonrewards", DIFFICULTIES[p.lastRun[1]], before, p.godTokens,
                3, 0, 1, 2, 3, 500 * scale, 400 * scale, 300 * scale, 3, 50 * before, 40 * before, 30 * before,
                p.loot.size()));
        for (int[] l : p.loot) {
            f.add(l[0]);
        }
        f.add(p.loot.size());
        for (int[] l : p.loot) {
            f.add(l[1]);
        }
        p.send(f.toArray());
    }

    private synchronized void rewards(Session p, String[] m) {
        if (m[1].equals("take")) {
            int i = Integer.parseInt(m[2]);
            if (i >= 0 && i < p.loot.size()) {
                claim(p, p.loot.get(i));
                sendRewards(p);
            }
        } else if (m[1].equals("claim")) {
            int claimed = 0;
            for (int[] l : new ArrayList<>(p.loot)) {
                claimed += claim(p, l) ? 1 : 0;
            }
            p.send("message", "You claim " + claimed + " rewards");
            if (p.loot.isEmpty()) {
                p.send("closerewards");
            } else {
                sendRewards(p);
            }
        }
        if (p.run != null && p.loot.isEmpty()) {
            p.run[3] &= ~p.run[5];
            sendRun(p);
        }
        if (p.orsc) {
            sendInventory(p);
        }
    }

    /** Moves a loot entry into the inventory; what does not fit stays. True when any of it went in. */
    private static boolean claim(Session p, int[] loot) {
        int given = give(p, loot[0], loot[1], false);
        loot[1] -= given;
        if (loot[1] == 0) {
            p.loot.remove(loot);
        }
        return given > 0;
    }

    /** The XP needed for each level from 2 on. */
    private static final int[] EXPERIENCE = new int[99];

    static {
        int points = 0;
        for (int level = 1; level < EXPERIENCE.length; level++) {
            points += (int) (level + 300 * Math.pow(2, level / 7.0));
            EXPERIENCE[level - 1] = points / 4;
        }
    }

    /** The NPCs that each Slayer tier assigns. */
    private static final int[] TIER_NPCS = {3, 1, 2, 5, 5, 5};

    private void sendSlayer(Session p) {
        List<Object> f = new ArrayList<>(List.of("slayer", levelOf(p.slayerXp), 30, p.slayerXp, p.mission[2] > 0 ? 1 : 0,
                p.mission[0], p.mission[1], p.mission[2], p.missions, p.totalKills, EXPERIENCE.length));
        for (int xp : EXPERIENCE) {
            f.add(xp);
        }
        p.send(f.toArray());
    }

    /** Players the stand-in knows besides those online, and the seed of their XP. */
    private static final String[] KNOWN = {"Zed", "Yara", "Xeno", "Wil", "Vic", "Uma", "Tor", "Sal", "Rex", "Quin",
            "Pia", "Oto", "Nell", "Mo", "Lux", "Kai"};

    /** A player's XP in each skill: from an online player's levels, or from a known name. */
    private int[] xpOf(String name) {
        for (Session s : sessions) {
            if (s.orsc && s.name.equalsIgnoreCase(name)) {
                int[] xp = new int[s.stats.length];
                for (int i = 0; i < xp.length; i++) {
                    xp[i] = s.stats[i] <= 1 ? 0 : EXPERIENCE[s.stats[i] - 2];
                }
                return xp;
            }
        }
        for (String known : KNOWN) {
            if (known.equalsIgnoreCase(name)) {
                int[] xp = new int[22];
                for (int i = 0; i < xp.length; i++) {
                    xp[i] = (known.hashCode() & 0xFFFF) * (i + 3) % 60000;
                }
                return xp;
            }
        }
        return null;
    }

    private List<String> allPlayers() {
        List<String> names = new ArrayList<>(List.of(KNOWN));
        for (Session s : sessions) {
            if (s.orsc) {
                names.add(s.name);
            }
        }
        return names;
    }

    private static int levelOf(int xp) {
        int level = 1;
        while (level <= EXPERIENCE.length && xp >= EXPERIENCE[level - 1]) {
            level++;
        }
        return level;
    }

    /** A skill's XP, or the total for skill 255. */
    private static int skillXp(int[] xp, int skill) {
        return skill == 255 ? java.util.stream.IntStream.of(xp).sum() : xp[skill];
    }

    private static int skillLevel(int[] xp, int skill) {
        return skill == 255 ? java.util.stream.IntStream.of(xp).map(GameServer::levelOf).sum() : levelOf(xp[skill]);
    }

    /** Players ranked by a skill's XP, highest first. */
    private List<String> ranked(int skill) {
        List<String> names = allPlayers();
        names.sort((a, b) -> Integer.compare(skillXp(xpOf(b), skill), skillXp(xpOf(a), skill)));
        return names;
    }

    private void highscores(Session p, int tab, int skill, String search) {
        List<String> ranked = ranked(skill);
        List<Object> rows = new ArrayList<>();
        int n = 0;
        for (int i = 0; i < ranked.size() && n < 50; i++) {
            String name = ranked.get(i);
            if (name.toLowerCase().contains(search.trim().toLowerCase())) {
                int[] xp = xpOf(name);
                rows.addAll(List.of(i + 1, name, skillLevel(xp, skill), skillXp(xp, skill)));
                n++;
            }
        }
        List<Object> f = new ArrayList<>(List.of("hsdata", skill, tab, ranked.indexOf(p.name) + 1, n));
        f.addAll(rows);
        p.send(f.toArray());
    }

    private void profile(Session p, String name) {
        int[] xp = xpOf(name);
        if (xp == null) {
            p.send("profilenotfound", name);
            return;
        }
        String shown = allPlayers().stream().filter(name::equalsIgnoreCase).findFirst().orElse(name);
        List<Object> f = new ArrayList<>(List.of("profile", shown, ranked(255).indexOf(shown) + 1,
                skillLevel(xp, 255), skillXp(xp, 255), xp.length));
        for (int x : xp) {
            f.add(levelOf(x));
        }
        f.add(xp.length);
        for (int x : xp) {
            f.add(x);
        }
        f.add(xp.length);
        for (int i = 0; i < xp.length; i++) {
            f.add(ranked(i).indexOf(shown) + 1);
        }
        p.send(f.toArray());
    }

    /** A journal's task states, first made with every third task done and every third half done. */
    private static java.util.Map<Integer, int[]> journal(Session p, int id) {
        return p.journals.computeIfAbsent(id, j -> {
            java.util.Map<Integer, int[]> tasks = new java.util.LinkedHashMap<>();
            com.zenvivel.interfaces.misc.LocationJournalDef.Task[] defs =
                    com.zenvivel.interfaces.misc.LocationJournalDef.byId(j).tasks;
            for (int i = 0; i < defs.length; i++) {
                int max = defs[i].progressMax;
                tasks.put(defs[i].id, new int[] {i % 3 == 0 ? max : i % 3 == 1 ? max / 2 : 0, 0});
            }
            return tasks;
        });
    }

    private static int maxOf(int journal, int task) {
        for (com.zenvivel.interfaces.misc.LocationJournalDef.Task t
                : com.zenvivel.interfaces.misc.LocationJournalDef.byId(journal).tasks) {
            if (t.id == task) {
                return t.progressMax;
            }
        }
        return Integer.MAX_VALUE;
    }

    private static void sendJournal(Session p, int id, int open) {
        java.util.Map<Integer, int[]> tasks = journal(p, id);
        List<Object> f = new ArrayList<>(List.of("journal", id, tasks.size()));
        tasks.forEach((task, state) -> f.addAll(List.of(task, state[0], state[1], (task % 5 + 1) * 10 + " coins")));
        f.add(open);
        p.send(f.toArray());
    }

    /** The reward of a streak day: chests on every 7th day and the 30th, else coins, feathers or seeds. */
    private static int[] streakReward(int day) {
        if (day == 30) {
            return new int[] {1780, 1};
        }
        if (day % 7 == 0) {
            return new int[] {1779, 1};
        }
        int[][] cycle = {{10, day}, {6, 10}, {13, 5}};
        return cycle[day % 3];
    }

    private static void sendStreak(Session p) {
        int available = p.streakDays < 30 ? p.streakDays + 1 : 0;
        List<Object> f = new ArrayList<>(List.of("streak", available, p.streakDays + 1, available > 0 ? 1 : 0, 30));
        for (int day = 1; day <= 30; day++) {
            int[] r = streakReward(day);
            f.addAll(List.of(r[0], r[1], day <= p.streakDays ? 2 : day == available ? 1 : 0));
        }
        p.send(f.toArray());
    }

    /** The showcase tracks: name, skill, items. */
    private static final Object[][] TRACKS = {
            {"Crafts", "Crafting", new int[] {11, 3, 2, 12, 10, 1, 6, 7}},
            {"Harvest", "Harvesting", new int[] {13, 4, 8, 5}},
    };
    private static final int[] BESTIARY = {0, 3, 4, 1};

    private static void sendShowcase(Session p) {
        List<Object> f = new ArrayList<>(List.of("showcase", "Island Showcase", p.showcaseLevel, TRACKS.length));
        for (int t = 0; t < TRACKS.length; t++) {
            int[] items = (int[]) TRACKS[t][2];
            f.addAll(List.of(TRACKS[t][0], TRACKS[t][1], p.showcaseProgress[t], items.length));
            for (int id : items) {
                f.add(id);
            }
        }
        p.send(f.toArray());
    }

    private static int held(Session p, int id) {
        return p.inventory.stream().filter(s -> s[0] == id).mapToInt(s -> s[1]).sum();
    }

    /** Materials to unlock a coop slot: planks and nails. */
    private static final int[][] COOP_MATERIALS = {{8, 2}, {9, 10}};

    /** A batch is a feather and an egg a chicken every five minutes; six batches are kept at most. */
    private static final long COOP_BATCH_MS = 300_000;

    /** The feathers and eggs ready to collect, and the seconds to the next batch. */
    private static int[] coopReady(Session p) {
        long since = p.now() - p.coopSince;
        int laid = (int) Math.min(6, since / COOP_BATCH_MS) * Integer.bitCount(p.coopMask);
        return new int[] {p.readyFeathers + laid, p.readyEggs + laid, (int) ((COOP_BATCH_MS - since % COOP_BATCH_MS + 999) / 1000)};
    }

    private static void sendCoop(Session p) {
        int next = p.coopSlots < 6 ? p.coopSlots : 0;
        int chickens = Integer.bitCount(p.coopMask);
        int[] ready = coopReady(p);
        List<Object> f = new ArrayList<>(List.of("coop", p.coopView, "Chicken Coop", p.coopSlots, p.coopMask, chickens,
                ready[2], chickens, chickens, ready[0], ready[1], 5, next, 50 * next, "", COOP_MATERIALS.length));
        for (int[] m : COOP_MATERIALS) {
            f.addAll(List.of(m[0], m[1], held(p, m[0])));
        }
        p.send(f.toArray());
    }

    private void showcase(Session p, int action, int track, int pos) {
        switch (action) {
            case 1:
                if (track >= 0 && track < TRACKS.length && pos == p.showcaseProgress[track]
                        && pos < ((int[]) TRACKS[track][2]).length && pos / 4 < p.showcaseLevel) {
                    p.showcaseProgress[track]++;
                    p.send("message", "You lock in item " + (pos + 1) + " of " + TRACKS[track][0]);
                }
                sendShowcase(p);
                return;
            case 10:
                if (pos < p.coopSlots) {
                    p.coopMask |= 1 << pos;
                }
                break;
            case 11:
                if (pos == p.coopSlots && pos < 6
                        && java.util.Arrays.stream(COOP_MATERIALS).allMatch(m -> held(p, m[0]) >= m[1])) {
                    for (int[] m : COOP_MATERIALS) {
                        take(p, m[0], m[1]);
                    }
                    p.coopSlots++;
                }
                break;
            case 12: {
                int[] ready = coopReady(p);
                give(p, 6, ready[0], false);
                give(p, 7, ready[1], false);
                p.readyFeathers = 0;
                p.readyEggs = 0;
                long batches = (p.now() - p.coopSince) / COOP_BATCH_MS;
                p.coopSince = batches >= 6 ? p.now() : p.coopSince + batches * COOP_BATCH_MS;
                break;
            }
            case 13:
                give(p, 5, Integer.bitCount(p.coopMask), false);
                p.coopMask = 0;
                break;
            default:
                return;
        }
        sendCoop(p);
        sendInventory(p);
    }

    /**
     * Buildable objects: id, name, Construction level, XP, preview item, materials {item id, need},
     * whether the Construction bench must be built first, and another skill's name, index and level
     * that it needs (level 0 for none).
     */
    private static final Object[][] BUILDS = {
            {10, "Wooden chair", 1, 30, 8, new int[][] {{8, 2}, {9, 5}}, 0, "", 0, 0},
            {11, "Bookcase", 10, 60, 8, new int[][] {{8, 4}, {9, 10}}, 0, "", 0, 0},
            {12, "Oak table", 20, 120, 4, new int[][] {{4, 3}, {9, 8}}, 1, "", 0, 0},
            {13, "Chicken coop", 5, 80, 5, new int[][] {{8, 3}, {9, 10}, {13, 2}}, 0, "Harvesting", 19, 5},
            {14, "Construction bench", 1, 40, 8, new int[][] {{8, 2}, {9, 10}}, 0, "", 0, 0},
    };
    private static final int BENCH = 14;
    /** An upgrade's fee in coins. */
    private static final int UPGRADE_COINS = 100;
    /** Market prices in coins and how many of each one player may buy: item id, price, limit. */
    private static final int[][] PRICES = {{8, 20, 10}, {9, 2, 50}, {4, 15, 6}, {13, 5, 10}};

    /** The market's price and limit of an item; 0, 0 when it is not sold. */
    private static int[] price(int item) {
        for (int[] pr : PRICES) {
            if (pr[0] == item) {
                return new int[] {pr[1], pr[2]};
            }
        }
        return new int[2];
    }

    private static boolean canBuild(Session p, Object[] b) {
        return p.stats[21] >= (int) b[2] && java.util.Arrays.stream((int[][]) b[5]).allMatch(m -> held(p, m[0]) >= m[1])
                && !needsBench(p, b) && p.stats[(int) b[8]] >= (int) b[9]
                && (p.buildKind == 0 || held(p, 0) >= UPGRADE_COINS);
    }

    /** Whether the row needs the Construction bench and the player has not built it yet. */
    private static boolean needsBench(Session p, Object[] b) {
        return (int) b[6] == 1 && !p.built.contains(BENCH);
    }

    private static void sendBuilds(Session p) {
        List<Object> f = new ArrayList<>(List.of("construction", p.buildKind));
        int n = 0;
        for (Object[] b : BUILDS) {
            if (p.buildKind == 1 && !p.built.contains((int) b[0])) {
                continue;
            }
            int[][] mats = (int[][]) b[5];
            f.addAll(List.of(b[0], b[1], b[2], b[3], canBuild(p, b) ? 1 : 0, b[4], needsBench(p, b) ? 1 : 0, b[7], b[9],
                    mats.length));
            for (int[] m : mats) {
                int[] price = price(m[0]);
                f.addAll(List.of(m[0], m[1], held(p, m[0]), price[0], p.bought.getOrDefault(m[0], 0), price[1]));
            }
            n++;
        }
        f.add(2, n);
        f.addAll(List.of(held(p, 0), p.buildKind == 1 ? UPGRADE_COINS : 0));
        p.send(f.toArray());
    }

    private void construction(Session p, int action, int id, int amount) {
        if (action == 0) {
            return;
        }
        if (action == 2) {
            int cost = price(id)[0] * amount;
            if (cost > 0 && held(p, 0) >= cost && p.bought.getOrDefault(id, 0) + amount <= price(id)[1]) {
                take(p, 0, cost);
                give(p, id, amount, false);
                p.bought.merge(id, amount, Integer::sum);
            }
        }
        for (Object[] b : BUILDS) {
            if ((action == 1 || action == 3 && p.built.contains(id)) && (int) b[0] == id && canBuild(p, b)) {
                for (int[] m : (int[][]) b[5]) {
                    take(p, m[0], m[1]);
                }
                take(p, 0, action == 3 ? UPGRADE_COINS : 0);
                p.built.add(id);
                p.send("message", "You " + (action == 1 ? "build" : "upgrade") + " a " + b[1] + " (+" + b[3] + " XP)");
            }
        }
        sendBuilds(p);
        sendInventory(p);
    }

    private void orscCatalog(Session p) {
        List<Object> f = new ArrayList<>(List.of("dungeoncatalog", DUNGEONS.length));
        for (Object[] d : DUNGEONS) {
            Object[][] npcs = (Object[][]) d[2];
            int[][] loot = (int[][]) d[3];
            f.addAll(List.of(d[0], d[1], p.completions.getOrDefault(d[0], 0), npcs.length));
            for (Object[] n : npcs) {
                int level = (int) n[2];
                f.addAll(List.of(n[0], n[1], level, level, level, level + 5, level, (int) n[3] == 1 ? 1 : 0,
                        (int) n[3] == 2 ? 1 : 0, n[4], loot.length));
                for (int[] l : loot) {
                    f.addAll(List.of(l[0], l[1], 10, 0));
                }
            }
        }
        p.send(f.toArray());
    }

    private static void sendRun(Session p) {
        if (p.run == null) {
            p.send("dungeonrun", 0, 0, "", 0, 0, 0);
        } else {
            p.send("dungeonrun", 3, Math.max(0, 600 - (p.now() - p.runStarted) / 1000), dungeon(p.run[0])[1], p.run[2], p.run[3],
                    p.run[4]);
        }
    }

    private static void sendFamiliar(Session p) {
        List<Object> f = new ArrayList<>(List.of("familiar", "Forest wolf", "Forage", 12, 20,
                Math.max(0, 60 - (p.now() - p.familiarSince) / 60_000), 8, p.pack.size()));
        for (int[] s : p.pack) {
            f.addAll(List.of(s[0], s[1]));
        }
        p.send(f.toArray());
    }

    private static void famgui(Session p, String[] words) {
        if (!p.familiar) {
            p.send("message", "You have no familiar");
            return;
        }
        switch (words.length > 1 ? words[1] : "") {
            case "cmd":
                if (p.pack.size() < 8) {
                    p.pack.add(new int[] {13, 1, 0});
                    p.send("message", "Your familiar forages some seeds");
                }
                break;
            case "take": {
                int i = Integer.parseInt(words[2]);
                if (i >= 0 && i < p.pack.size()) {
                    int[] s = p.pack.remove(i);
                    give(p, s[0], s[1], false);
                    sendInventory(p);
                }
                break;
            }
            case "dismiss":
                p.familiar = false;
                p.send("message", "You dismiss your familiar");
                return;
            default:
                return;
        }
        sendFamiliar(p);
    }

    private static final int[] AGE_MIN = {1, 25, 50, 130, 140};
    private static final String[] PET_SKILLS = {"Attack", "Defense", "Strength"};

    private static boolean eggReady(Session p) {
        return p.kills.getOrDefault(0, 0) - p.eggKills >= 3;
    }

    private static void sendPet(Session p, int mode) {
        int kills = Math.min(3, p.kills.getOrDefault(0, 0) - p.eggKills);
        boolean ready = eggReady(p);
        List<Object> f = new ArrayList<>(List.of("petdragon", mode, p.petType, p.petAge, ready ? 1 : 0, 2,
                ready ? "Ready" : "Incubating", "It feels warm.", ready ? 1 : 0, 2, "Keep the egg warm", 1, 1,
                "Slay chickens", kills, 3, p.petLevel, p.petPoints, PET_SKILLS.length));
        for (int i = 0; i < PET_SKILLS.length; i++) {
            int inv = p.petInvested[i];
            f.addAll(List.of(i, PET_SKILLS[i], p.petLevel, p.petLevel * 100, inv, inv * 2, inv, inv + 1, 2));
        }
        p.send(f.toArray());
    }

    private void petAction(Session p, int action) {
        if (action == 4) {
            sendPet(p, 4);
        } else if (action == 6) {
            if (p.petStage == 2 && p.petAge < 4 && p.petLevel >= AGE_MIN[p.petAge + 1]) {
                take(p, petToken(p.petType, p.petAge), 1);
                give(p, petToken(p.petType, ++p.petAge), 1, false);
                sendInventory(p);
                sendNpcsNear(p);
            }
            sendPet(p, 3);
        }
    }

    /** The item that calls out a dragon of the type (0..11) at the age (0..4). */
    private static int petToken(int type, int age) {
        return type == 0 ? 2105 + age : type == 11 ? new int[] {2046, 2047, 2048, 2053, 2054}[age] : 2050 + 5 * type + age;
    }

    /** Sends the NPCs again to every orsc player near p, so that p's pet shows as it is now. */
    private void sendNpcsNear(Session p) {
        for (Session other : sessions) {
            if (other.orsc && Math.abs(other.x - p.x) <= 8 && Math.abs(other.y - p.y) <= 8) {
                sendNpcs(other);
            }
        }
    }

    /** NPCs of the orsc world: id, x, y. */
    private static final int[][] ORSC_WORLD = {{1, 217, 452}, {0, 223, 448}, {6, 221, 446}, {2, 400, 700}};

    private static void startOrsc(Session p) {
        p.orsc = true;
        p.inventory.clear();
        p.inventory.addAll(stacks(new int[][] {{0, 250, 0}, {2, 1, 0}, {1, 1, 0}, {8, 1, 0}, {8, 1, 0}, {9, 40, 0},
                {petToken(p.petType, p.petAge), 1, 0}}));
        java.util.Arrays.fill(p.stats, 1);
        p.stats[3] = 10;
        p.stats[21] = 15;
        List<Object> f = new ArrayList<>(List.of("stats", p.stats.length));
        for (int level : p.stats) {
            f.add(level);
        }
        p.send(f.toArray());
        sendInventory(p);
    }

    private static void sendInventory(Session p) {
        List<Object> f = new ArrayList<>(List.of("inventory", p.inventory.size()));
        for (int[] s : p.inventory) {
            f.addAll(List.of(s[0], s[1]));
        }
        p.send(f.toArray());
    }

    /** Sends an orsc player the NPCs within 8 tiles, the pets of players near included. */
    private void sendNpcs(Session p) {
        List<Object> f = new ArrayList<>();
        for (int[] n : ORSC_WORLD) {
            if (Math.abs(n[1] - p.x) <= 8 && Math.abs(n[2] - p.y) <= 8) {
                f.addAll(List.of(n[0], n[1], n[2], "", 0));
            }
        }
        for (Session other : sessions) {
            if (other.orsc && other.petStage == 2 && Math.abs(other.x - p.x) <= 8 && Math.abs(other.y - p.y) <= 8) {
                f.addAll(List.of(1140 + other.petType, other.x + 1, other.y + 1, other.name, other.petAge));
            }
        }
        f.add(0, f.size() / 5);
        f.add(0, "npcs");
        p.send(f.toArray());
    }

    /** Sends every player what stands near it again, as when a player comes or goes. */
    private void sendWorld() {
        for (Session other : sessions) {
            if (other.orsc) {
                sendNpcs(other);
            } else if (other.name != null) {
                sendEntities(other);
            }
        }
    }

    /** Sends what stands within 8 tiles of the player on its floor, other players included. */
    private void sendEntities(Session p) {
        List<Object> fields = new ArrayList<>();
        for (Session other : sessions) {
            if (other.name != null) {
                near(p, fields, "player", 0, other.x, other.y, other.name);
            }
        }
        for (Object[] e : WORLD) {
            near(p, fields, (String) e[0], (int) e[1], (int) e[2], (int) e[3], "");
        }
        fields.add(0, fields.size() / 5);
        fields.add(0, "entities");
        p.send(fields.toArray());
    }

    private static void near(Session p, List<Object> fields, String kind, int id, int x, int y, String label) {
        if (Math.abs(x - p.x) <= 8 && Math.abs(y - p.y) <= 8) {
            fields.addAll(List.of(kind, id, x, y, label));
        }
    }

    /** Answers a :: command; words[0] is its name. */
    private void command(Session p, String name, String[] words) {
        switch (name) {
            case "map":
                p.send("worldmap");
                break;
            case "npcdb":
                p.send("npcdb");
                break;
            case "bank":
                sendBank(p);
                break;
            case "dungeon":
                p.send("dungeonfinder");
                break;
            case "slayer":
                sendSlayer(p);
                break;
            case "highscores":
                p.send("highscores");
                break;
            case "build":
            case "upgrade":
                p.buildKind = name.equals("build") ? 0 : 1;
                sendBuilds(p);
                break;
            case "familiar":
                if (p.familiar) {
                    sendFamiliar(p);
                } else {
                    p.send("message", "You have no familiar");
                }
                break;
            case "famgui":
                famgui(p, words);
                break;
            case "famcolour":
                if (!p.familiar) {
                    p.send("message", "You have no familiar");
                } else if (words.length > 1) {
                    p.familiarHue = Integer.parseInt(words[1]);
                    p.send("message", "Your familiar's colour is now hue " + p.familiarHue);
                } else {
                    p.send("famcolour");
                }
                break;
            case "spirit": {
                String[] types = {"fire", "ice", "water", "gold", "nature", "onyx", "rock", "sky", "metal", "fairy",
                        "mystic", "brown"};
                p.send("spirit", "Forest Spirit", "Welcome to the woods, " + p.name + ".");
                p.send("spirit", "Forest Spirit", "You carry " + p.inventory.size() + " stacks of items.");
                p.send("spirit", "Forest Spirit", p.petStage == 2 ? "Your " + types[p.petType] + " dragon is "
                        + new String[] {"a hatchling", "a baby", "young", "an elder", "a king"}[p.petAge] + "."
                        : "Your egg waits to hatch.");
                break;
            }
            case "pet":
                if (words.length > 1 && words[1].equals("eggs")) {
                    sendPet(p, 1);
                } else if (words.length > 1 && words[1].equals("hatch")) {
                    if (p.petStage == 1 && eggReady(p)) {
                        p.petStage = 2;
                        give(p, petToken(p.petType, 0), 1, false);
                        sendInventory(p);
                        sendPet(p, 3);
                        sendNpcsNear(p);
                    } else {
                        p.send("message", "You have no egg that is ready to hatch");
                    }
                } else {
                    sendPet(p, p.petStage == 1 ? 2 : 3);
                }
                break;
            case "profile":
                profile(p, words.length > 1 ? words[1] : p.name);
                break;
            case "journal": {
                int id = Integer.parseInt(words[1]);
                if (id < 0 || id >= com.zenvivel.interfaces.misc.LocationJournalDef.ALL.length) {
                    p.send("message", "::journal expects an id from 0 to "
                            + (com.zenvivel.interfaces.misc.LocationJournalDef.ALL.length - 1));
                } else {
                    sendJournal(p, id, 1);
                }
                break;
            }
            case "streak":
                p.streakOpen = true;
                sendStreak(p);
                break;
            case "showcase":
                sendShowcase(p);
                break;
            case "bestiary": {
                List<Object> f = new ArrayList<>(List.of("bestiary", "Bestiary", BESTIARY.length));
                for (int id : BESTIARY) {
                    f.addAll(List.of(id, p.kills.getOrDefault(id, 0)));
                }
                p.send(f.toArray());
                break;
            }
            case "coop":
                p.coopView = words.length > 1 && words[1].equals("collect") ? "collect" : "manage";
                sendCoop(p);
                break;
            case "kill":
                if (words.length > 1) {
                    int npc = Integer.parseInt(words[1]);
                    p.kills.merge(npc, 1, Integer::sum);
                    p.send("message", "You kill a " + words[1]);
                    if (p.run != null && java.util.Arrays.stream((Object[][]) dungeon(p.run[0])[2])
                            .anyMatch(n -> (int) n[0] == npc && (int) n[3] == 2)) {
                        p.run[4]++;
                        sendRun(p);
                    }
                    break;
                }
                if (p.mission[2] == 0) {
                    p.send("message", "You have no Slayer mission");
                    break;
                }
                p.mission[1]++;
                p.totalKills++;
                p.slayerXp += 40;
                if (p.mission[1] >= p.mission[2]) {
                    p.missions++;
                    p.send("slayerdone", p.mission[2], p.mission[0]);
                    p.mission = new int[] {0, 0, 0};
                }
                sendSlayer(p);
                break;
            default:
                p.send("message", "Unknown command: ::" + name);
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
        for (Session s : sessions) {
            s.out.close();
        }
    }
}
