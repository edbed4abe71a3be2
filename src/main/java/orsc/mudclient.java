package orsc;

import android.graphics.Typeface;

import com.zenvivel.client.entityhandling.EntityHandler;
import com.zenvivel.client.entityhandling.defs.ItemDef;
import com.zenvivel.client.entityhandling.defs.NPCDef;
import com.zenvivel.client.entityhandling.defs.extras.AnimationDef;
import com.zenvivel.client.model.Sprite;
import com.zenvivel.interfaces.misc.PetDragonGui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

import orsc.graphics.two.GraphicsController;
import orsc.graphics.two.SpriteArchive;
import orsc.ui.UiDock;

/**
 * The orsc client: loads its definitions and sprites, connects to the server named in its
 * settings, shows the login screen, then the world, the docking panels, the message list and the
 * typed line, presenting one frame per loop. The game is as large as the view that shows it.
 *
 * <p>Sent: {@code login name}, {@code chat text}, {@code command name args}, and one message per
 * interface request ({@code send...}). Received in {@link PacketHandler#handleIncoming}.
 */
public class mudclient implements Runnable {
    /** Receives each finished frame. */
    public interface Presenter {
        void present(int[] pixels, int width, int height);
    }

    private static final String[] SKILL_NAMES = {
            "Attack", "Defense", "Strength", "Hits", "Ranged", "Prayer", "Magic", "Cooking", "Woodcut",
            "Fletching", "Fishing", "Firemaking", "Crafting", "Smithing", "Mining", "Herblaw", "Agility",
            "Thieving", "Runecraft", "Harvesting", "Summoning", "Construction"};
    private static final int LONG_PRESS_MS = 600;
    private static final int GROUND = 0x35602A;

    public int mouseX;
    public int mouseY;
    /** The click of this frame: 1 left, 2 right (a long press); interfaces read and clear it. */
    public int mouseButtonClick;
    /** 1 while a touch is held. */
    public int currentMouseButtonDown;
    public PacketHandler packetHandler;
    public ORSCharacter localPlayer;
    public int dungeonOverlayMode;
    public int dungeonOverlaySecs;
    public long dungeonOverlayDeadlineMs;
    public String dungeonOverlayTitle;
    public int dungeonChapterMask;
    public int dungeonPendingRewardMask;
    public int dungeonMiniBossKills;

    public volatile Presenter presenter;
    public volatile Runnable keyboardOffer;

    private final String host;
    private final int port;
    private final File dockFile;
    private volatile boolean running = true;
    private volatile int viewWidth = 512;
    private volatile int viewHeight = 346;
    GraphicsController surface;
    volatile boolean loggedIn;
    String loginName = "";
    String loginMessage = "Tap here and type your name, then press Enter";
    String inputText = "";
    final List<String> messages = new ArrayList<>();
    final int[] statBase = new int[SKILL_NAMES.length];
    /** The inventory: {item id, count} each. */
    final List<int[]> inventory = new ArrayList<>();
    /** The NPCs near the player. */
    final List<ORSCharacter> npcs = new ArrayList<>();
    final List<String> npcLabels = new ArrayList<>();
    final UiDock dock = new UiDock();
    final TabPanels panels = new TabPanels(this);
    final Interfaces interfaces = new Interfaces(this);

    private int pendingClick;
    private int pendingWheel;
    int mouseWheel;
    private long downAt;
    private int downX;
    private int downY;
    private boolean longPressDone;
    private final ConcurrentLinkedQueue<Integer> keys = new ConcurrentLinkedQueue<>();

    private mudclient(String host, int port, File dockFile) {
        this.host = host;
        this.port = port;
        this.dockFile = dockFile;
    }

    /**
     * Reads the settings (host and port of the server) and starts the client's thread. The dock
     * layout is kept in dockFile. Throws when the settings can't be read.
     */
    public static mudclient start(File settingsFile, File dockFile) throws IOException {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(settingsFile)) {
            settings.load(in);
        }
        String port = settings.getProperty("port");
        if (port == null) {
            throw new IOException("settings.ini has no port");
        }
        mudclient mc = new mudclient(settings.getProperty("host", "127.0.0.1"), Integer.parseInt(port.trim()), dockFile);
        new Thread(mc, "orsc client").start();
        return mc;
    }

    /** Ends the game loop and the connection. */
    public void stop() {
        running = false;
        if (packetHandler != null) {
            packetHandler.close();
        }
    }

    /** The view's new size, which the game takes on at its next frame. */
    public void resize(int width, int height) {
        viewWidth = Math.max(1, width);
        viewHeight = Math.max(1, height);
    }

    public int getGameWidth() {
        return surface == null ? viewWidth : surface.width;
    }

    public int getGameHeight() {
        return surface == null ? viewHeight : surface.height;
    }

    public boolean isLoggedInWorld() {
        return loggedIn;
    }

    public int getMouseButtonDown() {
        return currentMouseButtonDown;
    }

    public String[] getSkillNamesLong() {
        return SKILL_NAMES;
    }

    public int getPlayerStatBase(int skill) {
        return skill >= 0 && skill < statBase.length ? statBase[skill] : 1;
    }

    // Input, from the view's thread.

    public synchronized void mouseDown(int x, int y) {
        mouseX = x;
        mouseY = y;
        downX = x;
        downY = y;
        downAt = System.currentTimeMillis();
        longPressDone = false;
        currentMouseButtonDown = 1;
        pendingClick = 1;
    }

    public synchronized void mouseDrag(int x, int y) {
        mouseX = x;
        mouseY = y;
        if (Math.abs(x - downX) > 4 || Math.abs(y - downY) > 4) {
            longPressDone = true;
        }
    }

    public synchronized void mouseUp(int x, int y) {
        mouseX = x;
        mouseY = y;
        currentMouseButtonDown = 0;
    }

    /** Wheel steps at (x, y): positive scrolls down. */
    public synchronized void mouseWheel(int x, int y, int rotation) {
        mouseX = x;
        mouseY = y;
        pendingWheel += rotation;
    }

    /** A typed character: 8 Backspace, 10 Enter, else the character itself. */
    public void keyTyped(int key) {
        keys.add(key);
    }

    /** Takes this frame's input: a press clicks at once; one held still for a while right-clicks. */
    private synchronized void pollInput() {
        if (currentMouseButtonDown == 1 && !longPressDone && System.currentTimeMillis() - downAt >= LONG_PRESS_MS) {
            longPressDone = true;
            pendingClick = 2;
        }
        mouseButtonClick = pendingClick;
        pendingClick = 0;
        mouseWheel = pendingWheel;
        pendingWheel = 0;
    }

    @Override
    public void run() {
        try {
            surface = new GraphicsController(viewWidth, viewHeight, Typeface.DEFAULT);
            EntityHandler.load();
            loadSprites();
            try (InputStream in = mudclient.class.getResourceAsStream("/res/orsc/archive.txt")) {
                surface.spriteTree = SpriteArchive.load(in);
            }
            panels.loadLayout(dockFile);
            packetHandler = new PacketHandler(this, host, port);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start: " + e.getMessage(), e);
        }
        while (running) {
            if (surface.width != viewWidth || surface.height != viewHeight) {
                surface.resize(viewWidth, viewHeight);
            }
            pollInput();
            for (int i = 0; i < Math.abs(mouseWheel); i++) {
                interfaces.wheel(Integer.signum(mouseWheel));
            }
            for (Integer key = keys.poll(); key != null; key = keys.poll()) {
                handleKey(key);
            }
            packetHandler.handleIncoming();
            draw();
            Presenter p = presenter;
            if (p != null) {
                p.present(surface.pixels, surface.width, surface.height);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Reads the indexed sprites from {@code /res/orsc/sprites.txt}: {@code id width height rgb x y
     * w h}, a solid ellipse of the hexadecimal colour in the box x, y, w, h, transparent elsewhere.
     */
    private void loadSprites() throws IOException {
        List<String[]> rows = EntityHandler.table("sprites.txt");
        int max = 0;
        for (String[] r : rows) {
            max = Math.max(max, Integer.parseInt(r[0]));
        }
        Sprite[] sprites = new Sprite[max + 1];
        for (String[] r : rows) {
            int[] f = new int[8];
            for (int i = 0; i < 8; i++) {
                f[i] = Integer.parseInt(r[i], i == 3 ? 16 : 10);
            }
            int[] px = new int[f[1] * f[2]];
            for (int y = f[5]; y < f[5] + f[7]; y++) {
                for (int x = f[4]; x < f[4] + f[6]; x++) {
                    float dx = (x + 0.5f - f[4]) / f[6] * 2 - 1;
                    float dy = (y + 0.5f - f[5]) / f[7] * 2 - 1;
                    if (dx * dx + dy * dy <= 1f) {
                        px[x + y * f[1]] = Math.max(1, f[3]);
                    }
                }
            }
            sprites[f[0]] = new Sprite(px, f[1], f[2]);
        }
        surface.sprites = sprites;
    }

    void showMessage(String text) {
        messages.add(text);
        if (messages.size() > 50) {
            messages.remove(0);
        }
    }

    /** Adds an NPC that the server reports; a pet dragon takes its owner's age and label. */
    void addNpc(int npcId, int x, int y, String owner, int age) {
        NPCDef def = EntityHandler.getNpcDef(npcId);
        ORSCharacter c = new ORSCharacter();
        c.npcId = npcId;
        c.x = x;
        c.y = y;
        if (def != null) {
            c.camera1 = def.getCamera1();
            c.camera2 = def.getCamera2();
            for (int i = 0; i < def.sprites.length && i < c.layerAnimation.length; i++) {
                c.layerAnimation[i] = def.sprites[i] + 1;
            }
        }
        String label = def == null ? "" : def.getName();
        if (PetDragonGui.isPetNpc(npcId)) {
            PetDragonGui.applyInstanceLook(c, age);
            label = PetDragonGui.ownedNpcName(owner, age);
        }
        npcs.add(c);
        npcLabels.add(label);
    }

    private void handleKey(int key) {
        if (!loggedIn) {
            if (key == 10) {
                if (loginName.trim().isEmpty()) {
                    loginMessage = "@red@Please enter your name first";
                } else {
                    loginMessage = "Logging in...";
                    packetHandler.send("login", loginName.trim(), "orsc");
                }
            } else {
                loginName = edit(loginName, key, 12);
            }
            return;
        }
        if (interfaces.key(key)) {
            return;
        }
        if (key == 10) {
            String line = inputText.trim();
            inputText = "";
            if (line.startsWith("::")) {
                sendCommandString(line);
            } else if (!line.isEmpty()) {
                packetHandler.send("chat", line);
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

    void offerKeyboard() {
        Runnable offer = keyboardOffer;
        if (offer != null) {
            offer.run();
        }
    }

    private void draw() {
        GraphicsController g = surface;
        int w = g.width;
        int h = g.height;
        if (!loggedIn) {
            g.drawBox(0, 0, w, h, 0);
            g.drawColoredStringCentered(w / 2, "Welcome", 0xFFFF00, 3, 0, h / 2 - 60);
            g.drawColoredStringCentered(w / 2, "Name:", 0xFFFFFF, 1, 0, h / 2 - 14);
            g.drawBox(w / 2 - 100, h / 2 - 6, 200, 20, 0x303030);
            g.drawBoxBorder(w / 2 - 100, 200, h / 2 - 6, 20, 0xA0A0A0);
            g.drawColoredStringCentered(w / 2, loginName + "*", 0xFFFFFF, 1, 0, h / 2 + 9);
            g.drawColoredStringCentered(w / 2, loginMessage, 0xFFFFFF, 0, 0, h / 2 + 40);
            if (mouseButtonClick != 0) {
                offerKeyboard();
            }
            return;
        }
        g.drawBox(0, 0, w, h, GROUND);
        // Open interfaces take the frame's click first, then the dock, the tab bar and the chat
        // line; the interfaces are drawn again, with no click, over the world and the panels.
        interfaces.render(g);
        panels.frame(g);
        boolean chatTapped = mouseButtonClick != 0 && mouseY >= h - 46;
        mouseButtonClick = 0;
        interfaces.redraw(g);
        int y = h - 16;
        for (int i = messages.size() - 1; i >= 0 && y > h - 48; i--, y -= 12) {
            g.drawString(messages.get(i), 4 + dock.leftInset(), y, 0xFFFF00, 0);
        }
        g.drawBox(0, h - 12, w, 12, 0);
        g.drawString(inputText + "*", 4, h - 2, 0xFFFFFF, 0);
        if (chatTapped) {
            offerKeyboard();
        }
    }

    /** Draws the NPCs near the player in the world view, x0..x1 by y0..y1, the player in the middle. */
    void drawWorld(int x0, int y0, int x1, int y1) {
        GraphicsController g = surface;
        int cx = (x0 + x1) / 2;
        int cy = (y0 + y1) / 2;
        g.drawBox(cx - 6, cy - 20, 12, 20, 0xFFFF40);
        g.drawColoredStringCentered(cx, localPlayer.displayName, 0xFFFFFF, 0, 0, cy - 24);
        for (int i = 0; i < npcs.size(); i++) {
            ORSCharacter c = npcs.get(i);
            NPCDef def = EntityHandler.getNpcDef(c.npcId);
            if (def == null) {
                continue;
            }
            int w = c.camera1 / 4;
            int h = c.camera2 / 4;
            int sx = cx - (c.x - localPlayer.x) * 24 - w / 2;
            int sy = cy + (c.y - localPlayer.y) * 24 - h;
            drawNPCDef(def, c.layerAnimation, sx, sy, w, h);
            g.drawColoredStringCentered(sx + w / 2, npcLabels.get(i), 0xFFFF00, 0, 0, sy - 3);
        }
    }

    /** Draws an NPC's layers into the box. */
    public void drawNPCDef(NPCDef def, int x, int y, int w, int h) {
        int[] layers = new int[def.sprites.length];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = def.sprites[i] + 1;
        }
        drawNPCDef(def, layers, x, y, w, h);
    }

    /** Draws the given layers (each an animation + 1, 0 for none) in the NPC's colours. */
    void drawNPCDef(NPCDef def, int[] layers, int x, int y, int w, int h) {
        for (int layer : layers) {
            AnimationDef anim = EntityHandler.getAnimationDef(layer - 1);
            if (anim == null) {
                continue;
            }
            int mask1 = anim.getCharColour();
            int mask2 = 0;
            if (mask1 >= 1 && mask1 <= 3) {
                mask1 = new int[] {def.getHairColour(), def.getTopColour(), def.getBottomColour()}[mask1 - 1];
                mask2 = def.getSkinColour();
            }
            surface.drawSpriteClipping(spriteSelect(anim, 0), x, y, w, h, mask1, 0, mask2, false, 0, 1);
        }
    }

    /** The icon of an item. */
    public Sprite spriteSelect(ItemDef def) {
        return surface.spriteSelect(def);
    }

    /** The sprite index of an animation's frame. */
    public int spriteSelect(AnimationDef anim, int frame) {
        return anim.getNumber() + frame;
    }

    /** Sends "::name args" (the colons optional) as a command. */
    public void sendCommandString(String command) {
        packetHandler.send("command", command.startsWith("::") ? command.substring(2) : command);
    }

    public void sendShowcaseAction(int action, int a, int b) {
        packetHandler.send("showcase", action, a, b);
    }

    public void sendConstructionAction(int action, int id) {
        packetHandler.send("construction", action, id);
    }

    public void sendConstructionAction(int action, int id, int amount) {
        packetHandler.send("construction", action, id, amount);
    }

    public void sendPetDragonAction(int action) {
        packetHandler.send("petdragon", action);
    }

    public void sendPetDragonClaim(int typeId) {
        packetHandler.send("petclaim", typeId);
    }

    public void sendPetDragonSpend(int skillId) {
        packetHandler.send("petspend", skillId);
    }

    public void sendLocationJournalClaim(int journalId, int taskId) {
        packetHandler.send("journalclaim", journalId, taskId);
    }

    public void sendLoginStreakClaim(int day) {
        packetHandler.send("streakclaim", day);
    }

    public void sendLoginRewardsAction(int action) {
        packetHandler.send("streak", action);
    }

    /** Writes the dock's layout, and whether docking is on, to the dock file. */
    void saveLayout(String text) {
        try {
            dockFile.getParentFile().mkdirs();
            Files.write(dockFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            showMessage("@red@Cannot save the layout: " + e.getMessage());
        }
    }
}
