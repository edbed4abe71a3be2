package org.lorrelia.client;

import org.lorrelia.client.android.AndroidSupport;
import org.lorrelia.client.entityhandling.EntityHandler;
import org.lorrelia.client.entityhandling.defs.ItemDef;
import org.lorrelia.client.entityhandling.defs.NPCDef;
import org.lorrelia.client.entityhandling.defs.extras.AnimationDef;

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
 * entity that the server reports through {@link GameImageMiddleMan#method245}, whose id ranges
 * reach {@link #method52} (players), {@link #method45} (ground items), {@link #method68} (NPCs)
 * and {@link #method71} (objects).
 */
public class mudclient extends GameWindow implements Runnable {
    private static final int FRAME_MS = 20;
    private static final int GROUND = 0x2E5A1E;
    private static final int PLAYER_SPRITE = 1;

    private final String host;
    private final int port;
    private final GameFrame frame;
    final GameImageMiddleMan surface;
    private final ConcurrentLinkedQueue<String[]> incoming = new ConcurrentLinkedQueue<>();
    private PrintWriter out;
    private volatile boolean loggedIn;
    private String loginName = "";
    String loginMessage = "Tap here and type your name, then press Enter";
    String inputText = "";
    final List<String> messages = new ArrayList<>();
    int playerX;
    int playerY;
    /** The entities near the player by kind: players, ground items, NPCs, objects. */
    final List<Entity>[] entities = newEntityLists();
    final WorldMapGui worldMap = new WorldMapGui();
    final NpcDatabaseGui npcDatabase = new NpcDatabaseGui();
    private boolean searchWasFocused;

    /** One entity that the server reports: its kind's id (or a player's name) and position. */
    static final class Entity {
        final int id;
        final int x;
        final int y;
        final String label;

        Entity(int id, int x, int y, String label) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.label = label;
        }
    }

    private static final String[] KINDS = {"player", "item", "npc", "object"};
    private static final int[] KIND_BASE = {5000, 20000, 40000, 50000};
    private static final int[][] KIND_SIZE = {{24, 36}, {24, 18}, {28, 36}, {30, 40}};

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
        new Thread(client, "Old client").start();
        return client;
    }

    public boolean isLoggedInWorld() {
        return loggedIn;
    }

    @Override
    public void run() {
        File root = new File(AndroidSupport.cacheRoot, "conf/client");
        loading(10, "Loading fonts");
        GameImage.loadFont(new File(root, "fonts/h11p.jf"));
        try {
            loading(30, "Loading definitions");
            EntityHandler.load(root);
            loading(60, "Loading sprites");
            loadSprites(new File(root, "Sprites.rscd"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load the cache: " + e.getMessage(), e);
        }
        loading(90, "Connecting to " + host + ":" + port);
        connect();
        while (true) {
            pollInput();
            if (mouseWheel != 0) {
                if (worldMap.visible) {
                    worldMap.onMouseWheel(mouseWheel, mouseX, mouseY);
                } else {
                    npcDatabase.onMouseWheel(mouseWheel, mouseX, mouseY);
                }
            }
            for (int key = nextKey(); key >= 0; key = nextKey()) {
                handleKey(key);
            }
            for (String[] m = incoming.poll(); m != null; m = incoming.poll()) {
                handleMessage(m);
            }
            draw();
            AndroidSupport.Presenter p = AndroidSupport.presenter;
            if (p != null) {
                p.present(surface.imagePixelArray, surface.menuDefaultWidth, surface.menuDefaultHeight);
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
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
        int max = 0;
        for (String[] r : rows) {
            max = Math.max(max, Integer.parseInt(r[0]));
        }
        Sprite[] sprites = new Sprite[max + 1];
        for (String[] r : rows) {
            int[] f = new int[8];
            for (int i = 0; i < 8; i++) {
                f[i] = i == 3 ? Integer.parseInt(r[i], 16) : Integer.parseInt(r[i]);
            }
            int[] pixels = new int[f[1] * f[2]];
            for (int y = 0; y < f[2]; y++) {
                for (int x = 0; x < f[1]; x++) {
                    float dx = (x + 0.5f - f[4] - f[6] / 2f) / (f[6] / 2f);
                    float dy = (y + 0.5f - f[5] - f[7] / 2f) / (f[7] / 2f);
                    if (dx * dx + dy * dy <= 1f) {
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
            Thread reader = new Thread(() -> {
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        incoming.add(line.split("\t", -1));
                    }
                } catch (IOException ignored) {
                    // The socket closed; reported below.
                }
                incoming.add(new String[] {"message", "@red@Connection lost"});
            }, "Old client reader");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot connect to " + host + ":" + port + ": " + e.getMessage(), e);
        }
    }

    /** Sends one message: the fields joined by tabs; tabs inside a field become spaces. */
    void send(String... fields) {
        StringBuilder line = new StringBuilder();
        for (String f : fields) {
            if (line.length() > 0) {
                line.append('\t');
            }
            line.append(f.replace('\t', ' '));
        }
        out.println(line);
    }

    /** Sends "::name args" (the colons optional) as a command. */
    public void sendCommandString(String command) {
        send("command", command.startsWith("::") ? command.substring(2) : command);
    }

    private void handleMessage(String[] m) {
        switch (m[0]) {
            case "welcome":
                loggedIn = true;
                playerX = Integer.parseInt(m[2]);
                playerY = Integer.parseInt(m[3]);
                showMessage("Welcome to the Old World, " + m[1]);
                break;
            case "entities":
                for (List<Entity> list : entities) {
                    list.clear();
                }
                for (int i = 0, f = 2; i < Integer.parseInt(m[1]); i++, f += 5) {
                    entities[java.util.Arrays.asList(KINDS).indexOf(m[f])].add(new Entity(Integer.parseInt(m[f + 1]),
                            Integer.parseInt(m[f + 2]), Integer.parseInt(m[f + 3]), m[f + 4]));
                }
                break;
            case "worldmap":
                worldMap.open(playerX, playerY);
                break;
            case "npcdb":
                npcDatabase.open();
                break;
            case "message":
                showMessage(m[1]);
                break;
            default:
                break;
        }
    }

    void showMessage(String text) {
        messages.add(text);
        if (messages.size() > 50) {
            messages.remove(0);
        }
    }

    private void handleKey(int key) {
        if (!loggedIn) {
            if (key == 10) {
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
        if (npcDatabase.typeKey(key)) {
            return;
        }
        if (key == 10) {
            String line = inputText.trim();
            inputText = "";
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
        g.setDimensions(0, 0, g.menuDefaultWidth, g.menuDefaultHeight);
        if (!loggedIn) {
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
        for (int kind : new int[] {3, 1, 2, 0}) {
            for (int i = 0; i < entities[kind].size(); i++) {
                Entity e = entities[kind].get(i);
                if (WorldMapImage.planeOf(e.y) == WorldMapImage.planeOf(playerY)) {
                    int w = KIND_SIZE[kind][0];
                    int h = KIND_SIZE[kind][1];
                    int sx = 256 - (e.x - playerX) * 24 - w / 2;
                    int sy = 170 + (e.y - playerY) * 24 - h;
                    surface.method245(sx, sy, w, h, KIND_BASE[kind] + i, 0, 0);
                }
            }
        }
        boolean used = worldMap.draw(g, mouseX, mouseY, mouseButtonClick, mouseButtonDown, playerX, playerY);
        used |= npcDatabase.draw(g, mouseX, mouseY, mouseButtonClick, mouseButtonDown);
        if (used) {
            mouseButtonClick = 0;
        }
        if (npcDatabase.searchFocus && !searchWasFocused) {
            offerKeyboard();
        }
        searchWasFocused = npcDatabase.searchFocus;
        g.setDimensions(0, 0, g.menuDefaultWidth, g.menuDefaultHeight);
        g.drawBox(0, 334, 512, 12, 0);
        int y = 332;
        for (int i = messages.size() - 1; i >= 0 && y > 300; i--, y -= 11) {
            g.drawString(messages.get(i), 4, y, 0, 0xFFFF00);
        }
        g.drawString(inputText + "*", 4, 344, 0, 0xFFFFFF);
    }

    private static void offerKeyboard() {
        Runnable offer = AndroidSupport.keyboardOffer;
        if (offer != null) {
            offer.run();
        }
    }

    /** A player: the figure sprite, yellow for this player, with the name above. */
    void method52(int x, int y, int width, int height, int index, int colour, int skew) {
        Entity e = entities[0].get(index);
        boolean self = e.x == playerX && e.y == playerY;
        surface.spriteClip4(x, y, width, height, PLAYER_SPRITE, self ? 0xFFFF40 : 0xFFFFFF, 0, 0, false);
        surface.drawText(e.label, x + width / 2, y - 2, 0, 0xFFFFFF);
    }

    /** A ground item: its icon. */
    void method45(int x, int y, int width, int height, int index, int colour, int skew) {
        ItemDef def = EntityHandler.getItemDef(entities[1].get(index).id);
        if (def != null) {
            surface.spriteClip4(x, y, width, height, def.getSprite() + 3998, def.getPictureMask(), 0, 0, false);
        }
    }

    /** An NPC: each of its sprite layers, tinted by its colours, and its name above. */
    void method68(int x, int y, int width, int height, int index, int colour, int skew) {
        NPCDef def = EntityHandler.getNpcDef(entities[2].get(index).id);
        if (def == null) {
            return;
        }
        for (int layer = 0; layer < def.sprites.length; layer++) {
            AnimationDef anim = EntityHandler.getAnimationDef(def.getSprite(layer));
            if (anim != null) {
                int[] masks = {anim.getCharColour(), 0};
                if (masks[0] >= 1 && masks[0] <= 3) {
                    masks[0] = new int[] {def.getHairColour(), def.getTopColour(), def.getBottomColour()}[masks[0] - 1];
                    masks[1] = def.getSkinColour();
                }
                surface.spriteClip4(x, y, width, height, anim.getNumber(), masks[0], masks[1], 0, false);
            }
        }
        surface.drawText(def.getName(), x + width / 2, y - 2, 0, 0xFFFF00);
    }

    /** An object: its sprite. */
    void method71(int x, int y, int width, int height, int index, int colour, int skew) {
        surface.spriteClip1(x, y, width, height, EntityHandler.getObjectSprite(entities[3].get(index).id));
    }
}
