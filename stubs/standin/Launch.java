package standin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * The launcher (the host's part, not a test): starts the server stand-in, lays out the client's
 * files, starts the client's activity (-Dclient=orsc for the orsc client, else the Old World
 * client) and plays the script named by -Dscript, writing each shot to -Dshots (target/shots by
 * default). Lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class Launch {
    @Test
    public void run() throws Exception {
        File shots = new File(System.getProperty("shots", "target/shots"));
        try (GameServer server = new GameServer(0)) {
            Player player;
            if ("orsc".equals(System.getProperty("client"))) {
                Player.layOutOrsc(server.port());
                player = Player.startOrsc();
            } else {
                Player.layOutOldCache(server.port());
                player = Player.startOld();
            }
            for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath())) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    System.out.println("> " + line);
                    player.perform(line, shots);
                }
            }
        }
    }
}
