package org.lorrelia.client;

import org.lorrelia.client.android.AndroidSupport;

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
 */
public class mudclient extends GameWindow implements Runnable {
    private static final int FRAME_MS = 20;
    private static final int GROUND = 0x2E5A1E;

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
        loading(90, "Connecting to " + host + ":" + port);
        connect();
        while (true) {
            pollInput();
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
                showMessage("Welcome to the Old World, " + m[1]);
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
        g.drawBox(0, 334, 512, 12, 0);
        int y = 332;
        for (int i = messages.size() - 1; i >= 0 && y > 300; i--, y -= 11) {
            g.drawString(messages.get(i), 4, y, 0, 0xFFFF00);
        }
        g.drawString(inputText + "*", 4, 344, 0, 0xFFFFFF);
    }

    void method52(int x, int y, int width, int height, int index, int colour, int skew) {
    }

    void method45(int x, int y, int width, int height, int index, int colour, int skew) {
    }

    void method68(int x, int y, int width, int height, int index, int colour, int skew) {
    }

    void method71(int x, int y, int width, int height, int index, int colour, int skew) {
    }
}
