package orsc.graphics.two;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;

import com.zenvivel.client.entityhandling.defs.ItemDef;
import com.zenvivel.client.model.Sprite;

import java.util.Map;

/**
 * The orsc client's raster, {@link #width} x {@link #height} RGB pixels, which follows the
 * size of the view. Every draw clips to the raster. Text uses the platform's text rendering;
 * fonts 0, 1 and 3 are 11, 12 and 14 px (1 and 3 bold), and codes such as {@code @yel@} switch
 * the colour from there on.
 */
public class GraphicsController {
    private static final int[] FONT_PX = {11, 12, 13, 14, 16, 18};

    public int width;
    public int height;
    public int[] pixels;
    /** The named sprite archive by bank ("npc", "items"). */
    public Map<String, Map<String, SpriteArchive.Entry>> spriteTree;
    /** Sprites by index: item icons at their definition's sprite, animation frames at their number. */
    public Sprite[] sprites = new Sprite[0];

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap glyphs;
    private Canvas glyphCanvas;
    private int[] glyphPixels;

    public GraphicsController(int width, int height, Typeface typeface) {
        paint.setTypeface(typeface);
        resize(width, height);
    }

    /** Makes the raster width x height, cleared. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        glyphs = Bitmap.createBitmap(width, 24, Bitmap.Config.ARGB_8888);
        glyphCanvas = new Canvas(glyphs);
        glyphPixels = new int[width * 24];
    }

    /** Mixes rgb over the pixel at alpha 0..256; nothing outside the raster. */
    private void mix(int x, int y, int rgb, int alpha) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        int i = x + y * width;
        int old = pixels[i];
        int r = ((rgb >> 16 & 0xFF) * alpha + (old >> 16 & 0xFF) * (256 - alpha)) >> 8;
        int g = ((rgb >> 8 & 0xFF) * alpha + (old >> 8 & 0xFF) * (256 - alpha)) >> 8;
        int b = ((rgb & 0xFF) * alpha + (old & 0xFF) * (256 - alpha)) >> 8;
        pixels[i] = r << 16 | g << 8 | b;
    }

    public void setPixel(int x, int y, int rgb) {
        if (x >= 0 && y >= 0 && x < width && y < height) {
            pixels[x + y * width] = rgb & 0xFFFFFF;
        }
    }

    public void drawBox(int x, int y, int w, int h, int rgb) {
        for (int yy = Math.max(0, y); yy < Math.min(height, y + h); yy++) {
            for (int xx = Math.max(0, x); xx < Math.min(width, x + w); xx++) {
                pixels[xx + yy * width] = rgb & 0xFFFFFF;
            }
        }
    }

    /** A translucent box; alpha 0..255. */
    public void drawBoxAlpha(int x, int y, int w, int h, int rgb, int alpha) {
        for (int yy = Math.max(0, y); yy < Math.min(height, y + h); yy++) {
            for (int xx = Math.max(0, x); xx < Math.min(width, x + w); xx++) {
                mix(xx, yy, rgb, alpha + (alpha >> 7));
            }
        }
    }

    /** A one-pixel outline; note the order x, width, y, height. */
    public void drawBoxBorder(int x, int w, int y, int h, int rgb) {
        drawLineHoriz(x, y, w, rgb);
        drawLineHoriz(x, y + h - 1, w, rgb);
        drawLineVert(x, y, rgb, h);
        drawLineVert(x + w - 1, y, rgb, h);
    }

    public void drawLineHoriz(int x, int y, int length, int rgb) {
        drawBox(x, y, length, 1, rgb);
    }

    /** A vertical line; note the colour comes before the length. */
    public void drawLineVert(int x, int y, int rgb, int length) {
        drawBox(x, y, 1, length, rgb);
    }

    private void font(int font) {
        paint.setTextSize(FONT_PX[Math.max(0, Math.min(font, FONT_PX.length - 1))]);
        paint.setFakeBoldText(font == 1 || font >= 3);
    }

    private static int codeColour(String s, int i) {
        if (i + 4 >= s.length() || s.charAt(i) != '@' || s.charAt(i + 4) != '@') {
            return -1;
        }
        String code = s.substring(i + 1, i + 4);
        String[] names = {"red", "lre", "yel", "gre", "whi", "cya", "or1", "ora", "bla", "blu", "mag"};
        int[] colours = {0xFF0000, 0xFF9040, 0xFFFF00, 0x00FF00, 0xFFFFFF, 0x00FFFF, 0xFFB000, 0xFF9040, 0, 0x0000FF, 0xFF00FF};
        for (int k = 0; k < names.length; k++) {
            if (names[k].equals(code)) {
                return colours[k];
            }
        }
        return -1;
    }

    /** The width of text in a font, colour codes left out. */
    public int stringWidth(int font, String text) {
        font(font);
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (codeColour(text, i) >= 0) {
                i += 4;
            } else {
                plain.append(text.charAt(i));
            }
        }
        return Math.round(paint.measureText(plain.toString()));
    }

    /** Left-aligned text, y its baseline. */
    public void drawString(String text, int x, int y, int rgb, int font) {
        if (text == null) {
            return;
        }
        font(font);
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            int code = i < text.length() ? codeColour(text, i) : -1;
            if (code >= 0 || i == text.length()) {
                x += blitText(text.substring(start, i), x, y, rgb);
                if (code >= 0) {
                    rgb = code;
                    i += 4;
                    start = i + 1;
                }
            }
        }
    }

    /** Draws text with no codes through the glyph bitmap; returns its advance. */
    private int blitText(String text, int x, int y, int rgb) {
        if (text.isEmpty()) {
            return 0;
        }
        float advance = paint.measureText(text);
        int w = Math.min(width, (int) advance + 3);
        glyphCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        paint.setColor(0xFFFFFFFF);
        glyphCanvas.drawText(text, 0, 18, paint);
        glyphs.getPixels(glyphPixels, 0, width, 0, 0, w, 24);
        for (int row = 0; row < 24; row++) {
            for (int col = 0; col < w; col++) {
                int a = glyphPixels[col + row * width] >>> 24;
                if (a > 0) {
                    mix(x + col, y - 18 + row, rgb, a + (a >> 7));
                }
            }
        }
        return Math.round(advance);
    }

    /** Text centred on centreX, baseline y; font is the first of the two middle numbers. */
    public void drawColoredStringCentered(int centreX, String text, int rgb, int font, int unused, int y) {
        drawString(text, centreX - stringWidth(font, text) / 2, y, rgb, font);
    }

    /** The icon of an item, or null when it has none. */
    public Sprite spriteSelect(ItemDef def) {
        int id = def == null ? -1 : def.getSprite();
        return id >= 0 && id < sprites.length ? sprites[id] : null;
    }

    public void drawSpriteClipping(int spriteId, int x, int y, int w, int h, int mask1, int unused1, int mask2,
                                   boolean flip, int unused2, int unused3) {
        if (spriteId >= 0 && spriteId < sprites.length) {
            drawSpriteClipping(sprites[spriteId], x, y, w, h, mask1, unused1, mask2, flip, unused2, unused3);
        }
    }

    /**
     * Scales the sprite into w x h. Grey pixels take mask1, pixels of full red with equal green
     * and blue take mask2 (where the mask is not 0); RGB 0 is transparent.
     */
    public void drawSpriteClipping(Sprite s, int x, int y, int w, int h, int mask1, int unused1, int mask2,
                                   boolean flip, int unused2, int unused3) {
        if (s == null || w <= 0 || h <= 0) {
            return;
        }
        int[] px = s.getPixels();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int sx = col * s.getWidth() / w;
                int p = px[(flip ? s.getWidth() - 1 - sx : sx) + row * s.getHeight() / h * s.getWidth()] & 0xFFFFFF;
                if (p == 0) {
                    continue;
                }
                int r = p >> 16;
                int g = p >> 8 & 0xFF;
                int b = p & 0xFF;
                if (mask1 != 0 && r == g && g == b) {
                    p = shade(mask1, r);
                } else if (mask2 != 0 && r == 255 && g == b) {
                    p = shade(mask2, 255 - g);
                }
                setPixel(x + col, y + row, p);
            }
        }
    }

    private static int shade(int mask, int level) {
        return (mask >> 16 & 0xFF) * level / 255 << 16 | (mask >> 8 & 0xFF) * level / 255 << 8 | (mask & 0xFF) * level / 255;
    }
}
