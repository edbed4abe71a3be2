package orsc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The orsc client's connection: UTF-8 text lines, fields split by tabs. A background thread
 * reads; the game loop handles what was read in {@link #handleIncoming}, the one place where the
 * server's messages are read.
 */
public class PacketHandler {
    private final mudclient mc;
    private final Socket socket;
    private final PrintWriter out;
    private final ConcurrentLinkedQueue<String[]> incoming = new ConcurrentLinkedQueue<>();

    public PacketHandler(mudclient mc, String host, int port) throws IOException {
        this.mc = mc;
        socket = new Socket(host, port);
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
        }, "orsc reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends one message: the fields joined by tabs; tabs inside a field become spaces. */
    public void send(Object... fields) {
        StringBuilder line = new StringBuilder();
        for (Object f : fields) {
            if (line.length() > 0) {
                line.append('\t');
            }
            line.append(String.valueOf(f).replace('\t', ' '));
        }
        out.println(line);
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    /** Reads a message's fields in order, after its name. */
    static final class Fields {
        private final String[] m;
        private int i = 1;

        Fields(String[] m) {
            this.m = m;
        }

        int num() {
            return Integer.parseInt(m[i++]);
        }

        String text() {
            return m[i++];
        }

        /** A list of numbers: its count, then the numbers. */
        int[] nums() {
            int[] out = new int[num()];
            for (int k = 0; k < out.length; k++) {
                out[k] = num();
            }
            return out;
        }
    }

    /** Handles every message read since the last frame. */
    void handleIncoming() {
        for (String[] m = incoming.poll(); m != null; m = incoming.poll()) {
            Fields f = new Fields(m);
            switch (m[0]) {
                case "welcome":
                    mc.localPlayer = new ORSCharacter();
                    mc.localPlayer.displayName = f.text();
                    mc.localPlayer.x = f.num();
                    mc.localPlayer.y = f.num();
                    mc.loggedIn = true;
                    mc.showMessage("Welcome, " + mc.localPlayer.displayName);
                    break;
                case "message":
                    mc.showMessage(f.text());
                    break;
                case "stats":
                    for (int i = 0, n = f.num(); i < n; i++) {
                        mc.statBase[i] = f.num();
                    }
                    break;
                case "inventory":
                    mc.inventory.clear();
                    for (int i = 0, n = f.num(); i < n; i++) {
                        mc.inventory.add(new int[] {f.num(), f.num()});
                    }
                    break;
                case "npcs":
                    mc.npcs.clear();
                    mc.npcLabels.clear();
                    for (int i = 0, n = f.num(); i < n; i++) {
                        mc.addNpc(f.num(), f.num(), f.num(), f.text(), f.num());
                    }
                    break;
                default:
                    mc.interfaces.open(m[0], f);
                    break;
            }
        }
    }
}
