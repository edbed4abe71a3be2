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
 * welcome  name                 the login is accepted; the client is in the world
 * message  text                 a line for the message list
 * </pre>
 */
public final class GameServer implements Closeable {
    private final ServerSocket socket;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();

    /** One connected player and its state. */
    final class Session {
        final PrintWriter out;
        String name;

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
                    p.send("welcome", p.name);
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

    /** Answers a :: command; words[0] is its name. */
    private void command(Session p, String name, String[] words) {
        switch (name) {
            default:
                p.send("message", "Unknown command: ::" + name);
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
