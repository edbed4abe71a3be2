package orsc.graphics.two;

import com.zenvivel.client.model.Sprite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The named sprite archive, read from the {@code /res/orsc/archive.txt} resource: one entry a
 * line, {@code bank name frames width height rgb}, each frame a solid ellipse of the hexadecimal
 * colour filling width x height, a darker shade each frame. Banks are such as "npc" and "items".
 */
public final class SpriteArchive {
    /** One frame of an entry. */
    public static final class Frame {
        private final Sprite sprite;

        Frame(Sprite sprite) {
            this.sprite = sprite;
        }

        public Sprite getSprite() {
            return sprite;
        }
    }

    /** A named animation or image: its frames. */
    public static final class Entry {
        private final Frame[] frames;

        Entry(Frame[] frames) {
            this.frames = frames;
        }

        public Frame[] getFrames() {
            return frames;
        }
    }

    private SpriteArchive() {
    }

    public static Map<String, Map<String, Entry>> load(InputStream in) throws IOException {
        Map<String, Map<String, Entry>> tree = new HashMap<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            int w = Integer.parseInt(f[3]);
            int h = Integer.parseInt(f[4]);
            int rgb = Integer.parseInt(f[5], 16);
            List<Frame> frames = new ArrayList<>();
            for (int i = 0; i < Integer.parseInt(f[2]); i++) {
                int shade = 100 - 4 * i;
                int c = ((rgb >> 16 & 0xFF) * shade / 100) << 16 | ((rgb >> 8 & 0xFF) * shade / 100) << 8 | (rgb & 0xFF) * shade / 100;
                frames.add(new Frame(ellipse(w, h, Math.max(1, c))));
            }
            tree.computeIfAbsent(f[0], k -> new HashMap<>()).put(f[1], new Entry(frames.toArray(new Frame[0])));
        }
        return tree;
    }

    /** A w x h sprite holding a solid ellipse that fills it. */
    static Sprite ellipse(int w, int h, int rgb) {
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = (x + 0.5f) / w * 2 - 1;
                float dy = (y + 0.5f) / h * 2 - 1;
                if (dx * dx + dy * dy <= 1f) {
                    px[x + y * w] = rgb;
                }
            }
        }
        return new Sprite(px, w, h);
    }
}
