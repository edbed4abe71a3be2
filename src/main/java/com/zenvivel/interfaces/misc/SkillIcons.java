package com.zenvivel.interfaces.misc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import orsc.graphics.two.GraphicsController;

/**
 * Pixel-art skill icons, loaded from the {@code /res/skillicons/}
 * resources.
 *
 * <p>Decoding runs once, the first time an icon is requested; if a
 * resource is missing the slot stays null and {@link #drawCentered}
 * quietly draws nothing.</p>
 */
public final class SkillIcons {

  public static final int SKILL_COUNT = 22;
  public static final int OVERALL     = 22;
  /**
   * Slots 0-21 hold skills and slot 22 holds the overall icon. All arrays are sized TOTAL.
   */
  public static final int TOTAL       = 23;

  private static final int[][] PIXELS = new int[TOTAL][];
  private static final int[] WIDTHS = new int[TOTAL];
  private static final int[] HEIGHTS = new int[TOTAL];
  private static boolean loaded;

  private SkillIcons() { }

  /** Decode every icon on first use. Idempotent. */
  public static synchronized void ensureLoaded() {
    if (loaded) return;
    // Set before loading, so a failed decode is not retried on later calls.
    loaded = true;

    loadOne(OVERALL, "overall.png");
    for (int i = 0; i < SKILL_COUNT; i++) {
      // Skill files use two-digit names, 00.png to 21.png.
      loadOne(i, String.format("%02d.png", i));
    }
  }

  private static void loadOne(int slot, String file) {
    Bitmap img = loadImage(file);
    if (img == null) {
      WIDTHS[slot] = 0;
      HEIGHTS[slot] = 0;
      PIXELS[slot] = null;
      return;
    }
    int w = img.getWidth();
    int h = img.getHeight();
    WIDTHS[slot] = w;
    HEIGHTS[slot] = h;
    // Pixels are stored as ARGB ints, row by row with stride w. The bitmap is recycled once
    // copied.
    int[] px = new int[w * h];
    img.getPixels(px, 0, w, 0, 0, w, h);
    PIXELS[slot] = px;
    img.recycle();
  }

  /**
   * Resolve /res/skillicons/&lt;file&gt; first, then /skillicons/&lt;file&gt;,
   * each via the class and then the class loader.
   */
  private static Bitmap loadImage(String file) {
    String[] paths = new String[] {
      "/res/skillicons/" + file,
      "/skillicons/" + file
    };
    for (int i = 0; i < paths.length; i++) {
      try {
        InputStream in = SkillIcons.class.getResourceAsStream(paths[i]);
        if (in == null) {
          in = SkillIcons.class.getClassLoader().getResourceAsStream(paths[i].substring(1));
        }
        if (in != null) {
          try {
            return BitmapFactory.decodeStream(in);
          } finally {
            in.close();
          }
        }
      } catch (Exception ignored) { }
    }
    return null;
  }

  /** True if the given icon id decoded successfully (and drawCentered will draw). */
  public static boolean has(int icon) {
    ensureLoaded();
    return icon >= 0 && icon < TOTAL && PIXELS[icon] != null;
  }

  /**
   * Draw icon {@code icon} centered on (cx, cy) at its native size,
   * skipping pixels with alpha below 16. No-op if the icon failed to load.
   */
  public static void drawCentered(GraphicsController g, int icon, int cx, int cy) {
    ensureLoaded();
    if (!has(icon)) return;
    int[] px = PIXELS[icon];
    int w = WIDTHS[icon];
    int h = HEIGHTS[icon];
    // Example: a 15-pixel-wide icon centred at x 100 starts at x 93.
    int x0 = cx - w / 2;
    int y0 = cy - h / 2;
    for (int y = 0; y < h; y++) {
      int dy = y0 + y;
      int row = y * w;
      for (int x = 0; x < w; x++) {
        int dx = x0 + x;
        int a = (px[row + x] >>> 24) & 0xff;
        // No blending: alpha is only a cut-off, and the colour is written opaque.
        if (a < 16) continue;
        g.setPixel(dx, dy, 0x00FFFFFF & px[row + x]);
      }
    }
  }
}
