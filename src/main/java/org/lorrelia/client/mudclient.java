/*
 * Runs the client on its own thread. That thread loads fonts, definitions and sprites, opens the
 * socket, and then loops every 20 ms: it applies wheel, key and server input, draws a frame and
 * hands it to the host's presenter. A daemon reader thread turns each received line into a field
 * array on a concurrent queue, and only the client thread drains it, so game state is read and
 * written by that thread alone. Windows report clicks back as requests that the draw pass consumes
 * and turns into outgoing messages. Server messages that open a window usually hide the others
 * first through closeWindows.
 */
package org.lorrelia.client;

import org.lorrelia.client.android.AndroidSupport;
import org.lorrelia.client.entityhandling.EntityHandler;
import org.lorrelia.client.entityhandling.defs.ItemDef;
import org.lorrelia.client.entityhandling.defs.NPCDef;
import org.lorrelia.client.entityhandling.defs.extras.AnimationDef;
import org.lorrelia.client.interfaces.BankInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The Old World client: loads its cache, connects to the server named in settings.ini, shows the
 * login screen, then the world with the message list and the typed line, and presents one frame
 * per loop to {@link AndroidSupport#presenter}.
 *
 * <p>Messages are UTF-8 text lines, fields split by tabs. Sent: {@code login name},
 * {@code chat text}, {@code command name args}. Received in {@link #handleMessage}.
 *
 * <p>The 3D world is not rebuilt: its stand-in fills the view with the ground and draws each
 * entity that the server reports through {@link GameImageMiddleMan#drawEntitySprite}, whose id ranges
 * reach {@link #drawPlayer} (players), {@link #drawGroundItem} (ground items), {@link #drawNpc} (NPCs)
 * and {@link #drawObject} (objects).
 */
public class mudclient extends GameWindow implements Runnable {
    /**
     * The sleep of one loop, so with no other work a frame is drawn at most about fifty times a
     * second.
     */
    private static final int FRAME_MS = 20;
    /**
     * The RGB colour that fills the world view behind the entities.
     */
    private static final int GROUND = 0x2E5A1E;
    /**
     * Sprite id drawn for every player; drawPlayer only changes its tint.
     */
    private static final int PLAYER_SPRITE = 1;

    private final String host;
    private final int port;
    private final GameFrame frame;
    final GameImageMiddleMan surface;
    /**
     * Filled by the reader thread and drained by run on the client thread; it is the only state
     * the two threads share.
     */
    private final ConcurrentLinkedQueue<String[]> incoming = new ConcurrentLinkedQueue<>();
    /**
     * Null until connect succeeds; autoflush makes each send go out at once.
     */
    private PrintWriter out;
    /**
     * Set by the welcome message; volatile so that isLoggedInWorld sees a current value from any
     * thread.
     */
    private volatile boolean loggedIn;
    /** False once the server has gone: the last frame stays on screen. */
    private boolean running = true;
    /**
     * Typed on the login screen (at most 12 characters), then replaced by the name the welcome
     * message gives; drawPlayer compares player labels with it.
     */
    private String loginName = "";
    String loginMessage = "Tap here and type your name, then press Enter";
    String inputText = "";
    /**
     * Oldest first, newest last; showMessage keeps at most 50.
     */
    final List<String> messages = new ArrayList<>();
    /**
     * The player's tile from the welcome message; entities are placed on screen relative to it and
     * to playerY.
     */
    int playerX;
    int playerY;
    /** The entities near the player by kind: players, ground items, NPCs, objects. */
    final List<Entity>[] entities = newEntityLists();
    final WorldMapGui worldMap = new WorldMapGui();
    final NpcDatabaseGui npcDatabase = new NpcDatabaseGui();
    /**
     * The NPC database's search focus as of the last frame, so the keyboard is offered only when
     * focus newly starts.
     */
    private boolean searchWasFocused;
    final BankInterface bank = new BankInterface();
    boolean bankOpen;
    /**
     * Parallel arrays from the bank message: index i of bankIds matches index i of bankCounts, and
     * likewise for invIds, invCounts and invNoted.
     */
    int[] bankIds = new int[0];
    int[] bankCounts = new int[0];
    int[] invIds = new int[0];
    int[] invCounts = new int[0];
    boolean[] invNoted = new boolean[0];
    int[] equipIds = new int[0];
    String bankSearch = "";
    /**
     * While true, typed keys edit bankSearch instead of the chat line.
     */
    boolean bankSearchFocus;
    /** The bank request that waits for the amount prompt, as sent: verb, item id, note flag. */
    Object[] amountRequest;
    String amountText = "";
    final DungeonFinderGui dungeonFinder = new DungeonFinderGui();
    final DungeonRewardsGui dungeonRewards = new DungeonRewardsGui();
    final SlayerGui slayer = new SlayerGui();
    /** Slayer level, combat level, Slayer XP, active (0/1), NPC id, kills, goal, missions, total kills. */
    int[] slayerState = new int[9];
    /**
     * Received as the last field of the slayer message and passed to the Slayer window unchanged.
     */
    int[] experienceTable;

    /** One entity that the server reports: its kind's id (or a player's name) and position. */
    static final class Entity {
        final int id;
        final int x;
        final int y;
        /**
         * The last text field of the entity's record, which drawPlayer shows as the name.
         */
        final String label;

        Entity(int id, int x, int y, String label) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.label = label;
        }
    }

    /** Reads a message's fields in order, after its name. */
    private static final class Fields {
        private final String[] m;
        /**
         * Starts at 1 because m[0] is the message name that handleMessage switches on.
         */
        private int i = 1;

        Fields(String[] m) {
            this.m = m;
        }

        int num() {
            // A missing or non-numeric field throws out of handleMessage.
            return Integer.parseInt(m[i++]);
        }

        String text() {
            return m[i++];
        }

        /** A list of numbers: its count, then the numbers. */
        int[] nums() {
            // The count is read first, e.g. fields 3 7 8 9 give {7, 8, 9}; a count of 0 gives an
            // empty array and uses up one field.
            int[] out = new int[num()];
            for (int k = 0; k < out.length; k++) {
                out[k] = num();
            }
            return out;
        }
    }

    /**
     * Read together by index: a kind's position here is its index in entities, its id base for
     * drawEntitySprite and its on-screen box as width and height; e.g. the third NPC (kind 2,
     * index 2) gets id 40002 and a 28 by 36 box.
     */
    private static final String[] KINDS = {"player", "item", "npc", "object"};
    private static final int[] KIND_BASE = {5000, 20000, 40000, 50000};
    private static final int[][] KIND_SIZE = {{24, 36}, {24, 18}, {28, 36}, {30, 40}};

    /**
     * A generic array can't be created directly, so a raw List array is made and filled, hence the
     * suppressed warning.
     */
    @SuppressWarnings("unchecked")
    private static List<Entity>[] newEntityLists() {
        List<Entity>[] lists = new List[KINDS.length];
        for (int i = 0; i < lists.length; i++) {
            lists[i] = new ArrayList<>();
        }
        return lists;
    }

    private mudclient(String host, int port) {
        this.host = host;
        this.port = port;
        // 512 by 346 is also the size that draw lays the screens out in.
        frame = new GameFrame(this, 512, 346, "Old World", false, false);
        surface = new GameImageMiddleMan(frame.getContentWidth(), frame.getContentHeight(), 2, this);
        surface._mudclient = this;
    }

    /**
     * Reads the settings (host and port of the server) and starts the client's thread, which loads
     * the cache and connects. Throws when the settings can't be read.
     */
    public static mudclient startAndroid(String settingsPath) throws IOException {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(settingsPath)) {
            settings.load(in);
        }
        String port = settings.getProperty("port");
        if (port == null) {
            throw new IOException("settings.ini has no port");
        }
        mudclient client = new mudclient(settings.getProperty("host", "127.0.0.1"), Integer.parseInt(port.trim()));
        // Everything else happens on that thread, so this returns before the cache is loaded or
        // the socket opened.
        new Thread(client, "Old client").start();
        return client;
    }

    public boolean isLoggedInWorld() {
        return loggedIn;
    }

    @Override
    public void run() {
        // Read from conf/client under the host's cacheRoot, which has to be set before this thread
        // starts.
        File root = new File(AndroidSupport.cacheRoot, "conf/client");
        // Progress goes through 10, 30, 60 and 90 percent, each shown only if a presenter is
        // already set.
        loading(10, "Loading fonts");
        GameImage.loadFont(new File(root, "fonts/h11p.jf"));
        try {
            loading(30, "Loading definitions");
            EntityHandler.load(root);
            loading(60, "Loading sprites");
            loadSprites(new File(root, "Sprites.rscd"));
        } catch (IOException e) {
            // A missing or malformed table ends the client thread through this unchecked exception
            // before any connection is tried.
            throw new IllegalStateException("Cannot load the cache: " + e.getMessage(), e);
        }
        loading(90, "Connecting to " + host + ":" + port);
        // A failed connection also throws, so the loop below only runs once the socket and reader
        // thread exist.
        connect();
        while (running) {
            pollInput();
            // The wheel goes to the world map while it is open, otherwise to the NPC database.
            if (mouseWheel != 0) {
                if (worldMap.visible) {
                    worldMap.onMouseWheel(mouseWheel, mouseX, mouseY);
                } else {
                    npcDatabase.onMouseWheel(mouseWheel, mouseX, mouseY);
                }
            }
            // Keys and messages are applied before drawing, so each frame shows this loop's typing
            // and replies.
            for (int key = nextKey(); key >= 0; key = nextKey()) {
                handleKey(key);
            }
            // Drains everything queued since the last loop, in arrival order, on this thread.
            for (String[] m = incoming.poll(); m != null; m = incoming.poll()) {
                handleMessage(m);
            }
            draw();
            // Read once into a local because the host may replace the volatile field at any
            // moment.
            AndroidSupport.Presenter p = AndroidSupport.presenter;
            if (p != null) {
                p.present(surface.imagePixelArray, surface.width, surface.height);
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                // Interrupting the thread ends the client without presenting another frame.
                return;
            }
        }
    }

    /**
     * Reads Sprites.rscd into the surface: one sprite a line, {@code id width height rgb x y w h},
     * a solid ellipse of the hexadecimal colour rgb in the box x, y, w, h, transparent elsewhere.
     */
    private void loadSprites(File file) throws IOException {
        List<String[]> rows = EntityHandler.read(file);
        // The first pass finds the largest id so the array has a slot for it; ids that aren't
        // listed stay null.
        int max = 0;
        for (String[] r : rows) {
            max = Math.max(max, Integer.parseInt(r[0]));
        }
        Sprite[] sprites = new Sprite[max + 1];
        for (String[] r : rows) {
            int[] f = new int[8];
            for (int i = 0; i < 8; i++) {
                // Field 3 is the colour in hexadecimal and the others are decimal; fields past the
                // eighth are ignored.
                f[i] = i == 3 ? Integer.parseInt(r[i], 16) : Integer.parseInt(r[i]);
            }
            int[] pixels = new int[f[1] * f[2]];
            for (int y = 0; y < f[2]; y++) {
                for (int x = 0; x < f[1]; x++) {
                    // dx and dy give the pixel centre's offset from the ellipse centre in
                    // half-widths and half-heights. In a box 0, 0, 10, 10, pixel (5, 5) gives 0.1
                    // and 0.1 and is filled, while the corner pixel (0, 0) gives -0.9 and -0.9,
                    // sum 1.62, and stays transparent.
                    float dx = (x + 0.5f - f[4] - f[6] / 2f) / (f[6] / 2f);
                    float dy = (y + 0.5f - f[5] - f[7] / 2f) / (f[7] / 2f);
                    if (dx * dx + dy * dy <= 1f) {
                        // Colour 0 would read as transparent, so black is stored as 1.
                        pixels[x + y * f[1]] = Math.max(1, f[3]);
                    }
                }
            }
            sprites[f[0]] = new Sprite(f[1], f[2], pixels);
        }
        surface.sprites = sprites;
    }

    private static void loading(int percent, String message) {
        AndroidSupport.Presenter p = AndroidSupport.presenter;
        if (p != null) {
            p.presentLoading(percent, message);
        }
    }

    private void connect() {
        try {
            Socket socket = new Socket(host, port);
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Only this thread reads the socket. Each line is split with limit -1 so that empty
            // trailing fields are kept and Fields finds every field where the server put it.
            Thread reader = new Thread(() -> {
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        incoming.add(line.split("\t", -1));
                    }
                } catch (IOException ignored) {
                    // The socket closed; reported below.
                }
                // Queued once at end of stream or on a read error, so the client thread handles a
                // lost connection as an ordinary message.
                incoming.add(new String[] {"closed"});
            }, "Old client reader");
            // Daemon, so a blocked read doesn't keep the process alive.
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot connect to " + host + ":" + port + ": " + e.getMessage(), e);
        }
    }

    /** Sends one message: the fields joined by tabs; tabs inside a field become spaces. */
    void send(Object... fields) {
        // For example, send with chat and hi, a tab, there writes chat, one tab, then hi there.
        StringBuilder line = new StringBuilder();
        for (Object f : fields) {
            if (line.length() > 0) {
                line.append('\t');
            }
            line.append(String.valueOf(f).replace('\t', ' '));
        }
        // out has to be set by connect first; run only starts calling handlers after connect
        // returns.
        out.println(line);
    }

    /** Sends "::name args" (the colons optional) as a command. */
    public void sendCommandString(String command) {
        // Both ::bank open and bank open send command, a tab, then bank open; the space between
        // the name and its arguments stays a space.
        send("command", command.startsWith("::") ? command.substring(2) : command);
    }

    private void handleMessage(String[] m) {
        Fields f = new Fields(m);
        // Each case reads its fields in the order the server writes them; reading one too many or
        // too few shifts every later field.
        switch (m[0]) {
            case "welcome":
                // Fields: name, x, y.
                loggedIn = true;
                loginName = f.text();
                showMessage("Welcome to the Old World, " + loginName);
                playerX = f.num();
                playerY = f.num();
                break;
            case "message":
                showMessage(f.text());
                break;
            case "closed":
                showMessage("@red@Connection lost");
                // run's loop ends after this pass, so the message still appears in one last
                // presented frame.
                running = false;
                break;
            case "entities":
                // Each entities message is a full snapshot: the lists are cleared, then count
                // records of kind, id, x, y and label are read. The Entity constructor's arguments
                // are evaluated left to right, which matches that order.
                for (List<Entity> list : entities) {
                    list.clear();
                }
                for (int i = f.num(); i > 0; i--) {
                    entities[java.util.Arrays.asList(KINDS).indexOf(f.text())].add(new Entity(f.num(), f.num(), f.num(), f.text()));
                }
                break;
            case "worldmap":
                closeWindows();
                worldMap.open(playerX, playerY);
                break;
            case "npcdb":
                closeWindows();
                npcDatabase.open();
                break;
            // Fields: bank count, then id and count pairs; inventory count, then id, count and
            // noted flag (1 means noted) triples; then the equipped ids as a counted list.
            case "bank":
                int n = f.num();
                bankIds = new int[n];
                bankCounts = new int[n];
                for (int i = 0; i < n; i++) {
                    bankIds[i] = f.num();
                    bankCounts[i] = f.num();
                }
                n = f.num();
                invIds = new int[n];
                invCounts = new int[n];
                invNoted = new boolean[n];
                for (int i = 0; i < n; i++) {
                    invIds[i] = f.num();
                    invCounts[i] = f.num();
                    invNoted[i] = f.num() == 1;
                }
                equipIds = f.nums();
                // Only a bank message that finds the window closed resets it and hides the others;
                // while it is open, later messages just replace the arrays it draws.
                if (!bankOpen) {
                    closeWindows();
                    bank.reset();
                    bankOpen = true;
                }
                break;
            case "dungeonfinder":
                closeWindows();
                dungeonFinder.open();
                break;
            case "dungeoncatalog":
                // Per dungeon: id, name, completions and NPC count, then per NPC its id, name,
                // level, boss flag (1) and drops text, written into the finder's own arrays in
                // place.
                dungeonFinder.dungeonCount = f.num();
                for (int d = 0; d < dungeonFinder.dungeonCount; d++) {
                    dungeonFinder.dungeonIds[d] = f.num();
                    dungeonFinder.dungeonNames[d] = f.text();
                    dungeonFinder.dungeonCompletions[d] = f.num();
                    dungeonFinder.npcCounts[d] = f.num();
                    for (int i = 0; i < dungeonFinder.npcCounts[d]; i++) {
                        dungeonFinder.npcIds[d][i] = f.num();
                        dungeonFinder.npcNames[d][i] = f.text();
                        dungeonFinder.npcLevels[d][i] = f.num();
                        dungeonFinder.npcBoss[d][i] = f.num() == 1;
                        dungeonFinder.npcDrops[d][i] = f.text();
                    }
                }
                dungeonFinder.catalogLoaded = true;
                break;
            case "dungeonqueue":
                // Arguments are evaluated left to right: two numbers, then a text.
                dungeonFinder.setQueueStatus(f.num(), f.num(), f.text());
                break;
            case "dungeonrewards":
                // Fields: difficulty, completions, tokens, then five counted lists; the fifth is
                // read inside the open call, after loot.
                String difficulty = f.text();
                int completions = f.num();
                int tokens = f.num();
                int[] skills = f.nums();
                int[] earned = f.nums();
                int[] bonus = f.nums();
                int[] loot = f.nums();
                // Other windows are hidden only when the rewards window isn't already showing.
                if (!dungeonRewards.visible) {
                    closeWindows();
                }
                dungeonRewards.open(difficulty, completions, tokens, skills.length, skills, earned, bonus,
                        loot.length, loot, f.nums());
                break;
            case "closerewards":
                dungeonRewards.close();
                break;
            case "slayer":
                // Nine numbers in slayerState's order, then the experience table as a counted
                // list.
                for (int i = 0; i < slayerState.length; i++) {
                    slayerState[i] = f.num();
                }
                experienceTable = f.nums();
                if (!slayer.visible) {
                    closeWindows();
                    slayer.open();
                }
                break;
            case "slayertask":
                // Fields: tier id, kill count, NPC id; an NPC id without a definition reads as
                // monsters.
                SlayerTaskTier tier = SlayerTaskTier.fromId(f.num());
                showMessage("New " + tier.getDisplayName() + " assignment: kill " + f.num() + " " + npcName(f.num()));
                break;
            case "slayerdone":
                if (!slayer.visible) {
                    closeWindows();
                }
                slayer.openCelebrate(f.num(), f.num());
                break;
            // Messages with other names are ignored and their fields are never read.
            default:
                break;
        }
    }

    /** Closes every window, so that the one the server opens next is the only one. */
    private void closeWindows() {
        worldMap.close();
        npcDatabase.close();
        bankOpen = false;
        bankSearchFocus = false;
        // Clearing it also cancels a waiting amount prompt, so keys go back to the other inputs.
        amountRequest = null;
        dungeonFinder.close();
        dungeonRewards.close();
        slayer.close();
    }

    private static String npcName(int id) {
        NPCDef def = EntityHandler.getNpcDef(id);
        return def == null ? "monsters" : def.getName();
    }

    void showMessage(String text) {
        messages.add(text);
        // Each add past 50 lines drops the oldest.
        if (messages.size() > 50) {
            messages.remove(0);
        }
    }

    private void handleKey(int key) {
        // A key goes to the first of these that applies: the login name, the amount prompt, the
        // bank search, the NPC database, and last the chat line. Each branch returns, so no later
        // one sees the key.
        if (!loggedIn) {
            if (key == 10) {
                // Enter sends the trimmed name; a name that is blank after trimming only changes
                // the prompt.
                if (loginName.trim().isEmpty()) {
                    loginMessage = "@red@Please enter your name first";
                } else {
                    loginMessage = "Logging in...";
                    send("login", loginName.trim());
                }
            } else {
                loginName = edit(loginName, key, 12);
            }
            return;
        }
        if (amountRequest != null) {
            if (key == 10) {
                // Only digits and Backspace reach amountText, and it holds at most 9 digits, so
                // parseInt cannot overflow (999999999 fits an int). An empty or zero amount is
                // dropped without sending, and Enter closes the prompt either way.
                if (!amountText.isEmpty() && Integer.parseInt(amountText) > 0) {
                    // Sent as bank, verb, item id, typed amount, note flag, e.g. bank withdraw 12
                    // 500 1.
                    send("bank", amountRequest[0], amountRequest[1], amountText, amountRequest[2]);
                }
                amountRequest = null;
            } else if (key == 8 || (key >= '0' && key <= '9')) {
                amountText = edit(amountText, key, 9);
            }
            return;
        }
        if (bankSearchFocus) {
            if (key == 10) {
                bankSearchFocus = false;
            } else {
                bankSearch = edit(bankSearch, key, 20);
            }
            return;
        }
        // typeKey is offered the key first; while the database's search field has focus, a key it
        // doesn't take is swallowed too.
        if (npcDatabase.typeKey(key) || npcDatabase.visible && npcDatabase.searchFocus) {
            return;
        }
        if (key == 10) {
            String line = inputText.trim();
            inputText = "";
            // A line starting with :: goes out as a command and any other non-empty line as chat;
            // Enter always empties the line.
            if (line.startsWith("::")) {
                sendCommandString(line);
            } else if (!line.isEmpty()) {
                send("chat", line);
            }
        } else {
            inputText = edit(inputText, key, 80);
        }
    }

    /** Applies a typed key to a text: 8 deletes the last character, printable ones append. */
    static String edit(String text, int key, int max) {
        // For example, edit of ab with 8 gives a; edit of ab with c and max 2 gives ab because the
        // text is full; control keys such as 10 leave the text as it was.
        if (key == 8) {
            return text.isEmpty() ? text : text.substring(0, text.length() - 1);
        }
        if (key >= 32 && key != 127 && text.length() < max) {
            return text + (char) key;
        }
        return text;
    }

    private void draw() {
        GameImage g = surface;
        // Resets the drawing area to the whole surface at the start of every frame.
        g.setDimensions(0, 0, g.width, g.height);
        if (!loggedIn) {
            // Until the welcome message arrives, only the login screen is drawn, with * as the
            // cursor after the name.
            g.drawBox(0, 0, 512, 346, 0);
            g.drawText("Welcome to the Old World", 256, 110, 3, 0xFFFF00);
            g.drawText("Name:", 256, 160, 1, 0xFFFFFF);
            g.drawBox(156, 168, 200, 20, 0x303030);
            g.drawBoxEdge(156, 168, 200, 20, 0xA0A0A0);
            g.drawText(loginName + "*", 256, 183, 1, 0xFFFFFF);
            g.drawText(loginMessage, 256, 220, 0, 0xFFFFFF);
            return;
        }
        g.drawBox(0, 0, 512, 334, GROUND);
        // Objects first, then ground items, NPCs and players, so later kinds are drawn over
        // earlier ones.
        for (int kind : new int[] {3, 1, 2, 0}) {
            for (int i = 0; i < entities[kind].size(); i++) {
                Entity e = entities[kind].get(i);
                // Entities on a plane other than the player's are skipped.
                if (WorldMapImage.planeOf(e.y) == WorldMapImage.planeOf(playerY)) {
                    int w = KIND_SIZE[kind][0];
                    int h = KIND_SIZE[kind][1];
                    // Each tile is 24 pixels, with the player's tile at (256, 170). Screen x falls
                    // as the entity's x grows, and the box's bottom centre sits on the tile. For
                    // example, an NPC at playerX + 1 on the player's row gets sx = 256 - 24 - 14 =
                    // 218 and sy = 170 - 36 = 134.
                    int sx = 256 - (e.x - playerX) * 24 - w / 2;
                    int sy = 170 + (e.y - playerY) * 24 - h;
                    // The id is the kind's base plus the list index, e.g. the third NPC is 40002;
                    // the draw methods below get the entity back through that index.
                    surface.drawEntitySprite(sx, sy, w, h, KIND_BASE[kind] + i, 0, 0);
                }
            }
        }
        // Newest messages first, bottom up in steps of 11 pixels while y stays above 300: lines at
        // 332, 321 and 310, so only the three newest show.
        int y = 332;
        for (int i = messages.size() - 1; i >= 0 && y > 300; i--, y -= 11) {
            g.drawString(messages.get(i), 4, y, 0, 0xFFFF00);
        }
        // Windows are offered the click in this order; once one reports using it, use clears it
        // for every window drawn after.
        use(worldMap.draw(g, mouseX, mouseY, mouseButtonClick, mouseButtonDown, playerX, playerY));
        use(npcDatabase.draw(g, mouseX, mouseY, mouseButtonClick, mouseButtonDown));
        if (bankOpen) {
            use(drawBank(g));
        }
        use(dungeonFinder.draw(g, mouseX, mouseY, mouseButtonClick));
        handleDungeonRequests();
        use(dungeonRewards.draw(g, mouseX, mouseY, mouseButtonClick));
        // A negative value means no loot was picked this frame; otherwise the value is sent as the
        // loot to take.
        int take = dungeonRewards.consumeTakeLootRequest();
        if (take >= 0) {
            send("rewards", "take", take);
        }
        if (dungeonRewards.consumeClaimRequest()) {
            send("rewards", "claim");
        }
        // slayerState is passed in its field order: Slayer level, combat level, Slayer XP, active
        // flag, NPC id, kills, goal, missions, total kills.
        int[] st = slayerState;
        use(slayer.draw(g, mouseX, mouseY, mouseButtonClick, st[0], st[1], st[2], experienceTable, st[3] == 1,
                st[4], st[5], st[6], st[7], st[8]));
        if (slayer.consumeStartRequest()) {
            send("slayer", "start", slayer.getSelectedTierId());
        }
        // The amount prompt is drawn after every window, so it sits on top of them.
        if (amountRequest != null) {
            g.drawBoxAlpha(156, 140, 200, 50, 0x202020, 230);
            g.drawBoxEdge(156, 140, 200, 50, 0xFFFFFF);
            g.drawText("Enter amount:", 256, 158, 1, 0xFFFF00);
            g.drawText(amountText + "*", 256, 178, 1, 0xFFFFFF);
        }
        // Offers the soft keyboard only on the frame the search field gains focus, not on every
        // frame that it keeps it.
        if (npcDatabase.searchFocus && !searchWasFocused) {
            offerKeyboard();
        }
        searchWasFocused = npcDatabase.searchFocus;
        // Back to the whole surface for the typed line, whatever drawing area the windows drawn
        // above left set.
        g.setDimensions(0, 0, g.width, g.height);
        // The bottom 12 rows hold the typed line with * as the cursor; the world view above ends
        // at row 334.
        g.drawBox(0, 334, 512, 12, 0);
        g.drawString(inputText + "*", 4, 344, 0, 0xFFFFFF);
    }

    /** An interface that used this frame's click takes it from those drawn after it. */
    private void use(boolean used) {
        if (used) {
            mouseButtonClick = 0;
        }
    }

    /**
     * Draws the bank with the inventory's items that the bank lacks appended (count 0), so that
     * they can be selected and deposited, and turns its action into a request.
     */
    private boolean drawBank(GameImage g) {
        // Worked example: bankIds {5, 9} and invIds {9, 12} give ids {5, 9, 12, 0} with count 0
        // for 12 and shown = 3. Only the first shown entries are drawn, and the first
        // bankIds.length of them are real bank slots.
        int[] ids = java.util.Arrays.copyOf(bankIds, bankIds.length + invIds.length);
        int[] counts = java.util.Arrays.copyOf(bankCounts, ids.length);
        int shown = bankIds.length;
        for (int id : invIds) {
            // Checks only the entries filled so far, so an item held in two inventory slots is
            // appended once.
            if (java.util.stream.IntStream.of(ids).limit(shown).noneMatch(b -> b == id)) {
                ids[shown++] = id;
            }
        }
        boolean used = bank.draw(g, mouseX, mouseY, mouseButtonClick, ids, counts, shown, bankIds.length, 200,
                invIds, invCounts, invNoted, invIds.length, equipIds, equipIds.length, bankSearch, bankSearchFocus);
        // consumeAction fills up to three arguments, whose meaning depends on the action it
        // returns.
        int[] args = new int[3];
        int action = bank.consumeAction(args);
        switch (action) {
            case BankInterface.ACTION_WITHDRAW:
                send("bank", "withdraw", args[0], args[1], args[2]);
                break;
            case BankInterface.ACTION_DEPOSIT:
                // The third field goes out as 0 for a plain deposit.
                send("bank", "deposit", args[0], args[1], 0);
                break;
            case BankInterface.ACTION_WITHDRAW_X:
            case BankInterface.ACTION_DEPOSIT_X:
                // The amount variants send nothing yet: verb, id and flag wait in amountRequest
                // until handleKey reads an amount and Enter.
                amountRequest = new Object[] {action == BankInterface.ACTION_WITHDRAW_X ? "withdraw" : "deposit", args[0], args[1]};
                amountText = "";
                offerKeyboard();
                break;
            case BankInterface.ACTION_DEPOSIT_ALL_INV:
                send("bank", "depositinv");
                break;
            case BankInterface.ACTION_DEPOSIT_ALL_EQUIP:
                send("bank", "depositequip");
                break;
            case BankInterface.ACTION_CLOSE:
                // Closed locally at once, then reported to the server.
                bankOpen = false;
                bankSearchFocus = false;
                send("bank", "close");
                break;
            case BankInterface.ACTION_REARRANGE:
                send("bank", "rearrange", args[0], args[1], args[2]);
                break;
            case BankInterface.ACTION_EQUIP:
                send("bank", "equip", args[0]);
                break;
            case BankInterface.ACTION_UNEQUIP:
                send("bank", "unequip", args[0]);
                break;
            case BankInterface.ACTION_SAVE_PRESET:
                send("bank", "savepreset", args[0]);
                break;
            case BankInterface.ACTION_LOAD_PRESET:
                send("bank", "loadpreset", args[0]);
                break;
            case BankInterface.ACTION_SEARCH_FOCUS:
                // Typed keys now edit bankSearch, as handleKey checks this flag, until Enter
                // clears it.
                bankSearchFocus = true;
                offerKeyboard();
                break;
            default:
                break;
        }
        return used;
    }

    private void handleDungeonRequests() {
        DungeonFinderGui d = dungeonFinder;
        // Each pending request becomes one dungeon message, in the order catalog, queue, cancel,
        // party; the group mode goes with catalog and queue.
        if (d.consumeCatalogRequest()) {
            send("dungeon", "catalog", d.getGroupMode());
        }
        if (d.consumeQueueRequest()) {
            send("dungeon", "queue", d.getSelectedDungeonId(), d.getSelectedDifficulty(),
                    d.getGroupMode());
        }
        if (d.consumeCancelRequest()) {
            send("dungeon", "cancel");
        }
        if (d.consumeOpenParty()) {
            send("dungeon", "party");
        }
    }

    private static void offerKeyboard() {
        // Does nothing until the host has set the hook.
        Runnable offer = AndroidSupport.keyboardOffer;
        if (offer != null) {
            offer.run();
        }
    }

    /** A player: the figure sprite, yellow for this player, with the name above. */
    void drawPlayer(int x, int y, int width, int height, int index, int colour, int skew) {
        Entity e = entities[0].get(index);
        // The label is compared with the name from the welcome message to choose the yellow tint
        // for this client's own player.
        boolean self = e.label.equals(loginName);
        surface.spriteClip(x, y, width, height, PLAYER_SPRITE, self ? 0xFFFF40 : 0xFFFFFF, 0, 0, false);
        surface.drawText(e.label, x + width / 2, y - 2, 0, 0xFFFFFF);
    }

    /** A ground item: its icon. */
    void drawGroundItem(int x, int y, int width, int height, int index, int colour, int skew) {
        ItemDef def = EntityHandler.getItemDef(entities[1].get(index).id);
        if (def != null) {
            // Items without a definition draw nothing.
            surface.spriteClip(x, y, width, height, def.getSprite() + 3998, def.getPictureMask(), 0, 0, false);
        }
    }

    /** An NPC: each of its sprite layers, tinted by its colours, and its name above. */
    void drawNpc(int x, int y, int width, int height, int index, int colour, int skew) {
        NPCDef def = EntityHandler.getNpcDef(entities[2].get(index).id);
        if (def == null) {
            return;
        }
        // Layers are drawn in array order, so later layers cover earlier ones.
        for (int layer = 0; layer < def.sprites.length; layer++) {
            AnimationDef anim = EntityHandler.getAnimationDef(def.getSprite(layer));
            if (anim != null) {
                int[] masks = {anim.getCharColour(), 0};
                // A charColour of 1, 2 or 3 picks the hair, top or bottom colour, with skin as the
                // second mask; e.g. 2 gives the top colour and skin. Any other value is used as
                // the colour itself, with 0 as the second mask.
                if (masks[0] >= 1 && masks[0] <= 3) {
                    masks[0] = new int[] {def.getHairColour(), def.getTopColour(), def.getBottomColour()}[masks[0] - 1];
                    masks[1] = def.getSkinColour();
                }
                surface.spriteClip(x, y, width, height, anim.getNumber(), masks[0], masks[1], 0, false);
            }
        }
        surface.drawText(def.getName(), x + width / 2, y - 2, 0, 0xFFFF00);
    }

    /** An object: its sprite. */
    void drawObject(int x, int y, int width, int height, int index, int colour, int skew) {
        surface.spriteClip(x, y, width, height, EntityHandler.getObjectSprite(entities[3].get(index).id));
    }
}
