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
 * login    name                 log in; any non-empty name is accepted
 * chat     text                 said to every player as "name: text"
 * command  name args            a :: command (see {@link #command})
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
 * </pre>
 */
public final class GameServer implements Closeable {
    private final ServerSocket socket;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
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
                    for (Session other : sessions) {
                        if (other.name != null) {
                            sendEntities(other);
                        }
                    }
                }
                break;
            case "chat":
                for (Session other : sessions) {
                    if (other.name != null) {
                        other.send("message", p.name + ": " + m[1]);
                    }
                }
                break;
            case "command":
                String[] words = m[1].trim().split(" +");
                command(p, words[0].toLowerCase(), words);
                break;
            default:
                p.send("message", "Unknown request: " + m[0]);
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
            default:
                p.send("message", "Unknown command: ::" + name);
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
