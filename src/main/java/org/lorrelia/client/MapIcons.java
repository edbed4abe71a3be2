package org.lorrelia.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * World map icons, loaded once from the {@code /res/mapicons/<id>.png} resources. An id whose
 * image is missing stays empty and {@link #drawCentered} draws nothing for it.
 */
public final class MapIcons {
    private static final int COUNT = 91;
    private static final int[][] PIXELS = new int[COUNT][];
    private static final int[] WIDTHS = new int[COUNT];
    private static final int[] HEIGHTS = new int[COUNT];
    private static boolean loaded;

    private MapIcons() {
    }

    /** Decodes every icon on first use. */
    public static synchronized boolean ensureLoaded() {
        if (loaded) {
            return true;
        }
        loaded = true;
        for (int id = 0; id < COUNT; id++) {
            try (InputStream in = MapIcons.class.getResourceAsStream("/res/mapicons/" + id + ".png")) {
                Bitmap img = in == null ? null : BitmapFactory.decodeStream(in);
                if (img != null) {
                    WIDTHS[id] = img.getWidth();
                    HEIGHTS[id] = img.getHeight();
                    PIXELS[id] = new int[WIDTHS[id] * HEIGHTS[id]];
                    img.getPixels(PIXELS[id], 0, WIDTHS[id], 0, 0, WIDTHS[id], HEIGHTS[id]);
                }
            } catch (Exception ignored) {
                // The icon stays empty.
            }
        }
        return true;
    }

    public static boolean has(int iconId) {
        ensureLoaded();
        return iconId >= 0 && iconId < COUNT && PIXELS[iconId] != null;
    }

    /** Draws the icon centred on (cx, cy) at its own size; pixels of alpha below 16 are skipped. */
    public static void drawCentered(GameImage g, int iconId, int cx, int cy) {
        if (!has(iconId)) {
            return;
        }
        int w = WIDTHS[iconId];
        int h = HEIGHTS[iconId];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = PIXELS[iconId][x + y * w];
                if ((p >>> 24) >= 16) {
                    g.setPixel(cx - w / 2 + x, cy - h / 2 + y, p & 0xFFFFFF);
                }
            }
        }
    }
}
