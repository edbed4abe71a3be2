package org.lorrelia.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;

/**
 * The Old World client's raster: RGB pixels in {@link #imagePixelArray}, {@link #width}
 * wide, drawn into by boxes, sprites and text and handed whole to the presenter. Every draw keeps
 * inside the clip set by {@link #setDimensions}. Text uses the platform's text rendering with the
 * typeface of fonts/h11p.jf; fonts 0, 1 and 3 are 10, 11 and 13 px (the last bold), and
 * codes such as {@code @yel@} change the colour from there on.
 */
public class GameImage {
    private static final int[] FONT_SIZES = {10, 11, 12, 13, 15, 17};
    private static Typeface typeface = Typeface.SANS_SERIF;

    public int width;
    public int height;
    public int[] imagePixelArray;
    public Sprite[] sprites = new Sprite[0];

    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;
    private final Bitmap textBitmap;
    private final Canvas textCanvas;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] textPixels;

    public GameImage(int width, int height, int type, Object canvas) {
        this.width = width;
        this.height = height;
        imagePixelArray = new int[width * height];
        setDimensions(0, 0, width, height);
        textBitmap = Bitmap.createBitmap(width, 24, Bitmap.Config.ARGB_8888);
        textCanvas = new Canvas(textBitmap);
        textPixels = new int[width * 24];
    }

    /** Loads the typeface that all text is drawn with. */
    public static void loadFont(File file) {
        typeface = Typeface.createFromFile(file);
    }

    public void setDimensions(int x1, int y1, int x2, int y2) {
        clipLeft = Math.max(0, x1);
        clipTop = Math.max(0, y1);
        clipRight = Math.min(width, x2);
        clipBottom = Math.min(height, y2);
    }

    private void blend(int x, int y, int rgb, int alpha) {
        if (x < clipLeft || x >= clipRight || y < clipTop || y >= clipBottom || alpha <= 0) {
            return;
        }
        int i = x + y * width;
        if (alpha >= 255) {
            imagePixelArray[i] = rgb & 0xFFFFFF;
            return;
        }
        int old = imagePixelArray[i];
        int inv = 255 - alpha;
        int r = (((rgb >> 16) & 0xFF) * alpha + ((old >> 16) & 0xFF) * inv) / 255;
        int g = (((rgb >> 8) & 0xFF) * alpha + ((old >> 8) & 0xFF) * inv) / 255;
        int b = ((rgb & 0xFF) * alpha + (old & 0xFF) * inv) / 255;
        imagePixelArray[i] = (r << 16) | (g << 8) | b;
    }

    /** One opaque pixel, if inside the clip. */
    public void setPixel(int x, int y, int rgb) {
        blend(x, y, rgb, 255);
    }

    public void drawBoxAlpha(int x, int y, int w, int h, int rgb, int alpha) {
        for (int yy = Math.max(y, clipTop); yy < Math.min(y + h, clipBottom); yy++) {
            for (int xx = Math.max(x, clipLeft); xx < Math.min(x + w, clipRight); xx++) {
                blend(xx, yy, rgb, alpha);
            }
        }
    }

    public void drawBox(int x, int y, int w, int h, int rgb) {
        drawBoxAlpha(x, y, w, h, rgb, 255);
    }

    public void drawBoxEdge(int x, int y, int w, int h, int rgb) {
        drawBox(x, y, w, 1, rgb);
        drawBox(x, y + h - 1, w, 1, rgb);
        drawBox(x, y, 1, h, rgb);
        drawBox(x + w - 1, y, 1, h, rgb);
    }

    public void drawLineY(int x, int y, int length, int rgb) {
        drawBox(x, y, 1, length, rgb);
    }

    /** A filled circle of radius r centred on (x, y). */
    public void drawCircle(int x, int y, int r, int rgb, int alpha) {
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                if (dx * dx + dy * dy <= r * r) {
                    blend(x + dx, y + dy, rgb, alpha);
                }
            }
        }
    }

    /** Scales sprite id into the w x h box; transparent where the sprite is 0. */
    public void spriteClip(int x, int y, int w, int h, int spriteId) {
        spriteClip(x, y, w, h, spriteId, 0, 0, 0, false);
    }

    /**
     * Scales sprite id into the w x h box. Grey pixels are tinted by mask1 and pixels of full red
     * with equal green and blue by mask2, where the mask is not 0.
     */
    public void spriteClip(int x, int y, int w, int h, int spriteId, int mask1, int mask2, int unused, boolean flip) {
        if (spriteId < 0 || sprites == null || spriteId >= sprites.length || sprites[spriteId] == null
                || w <= 0 || h <= 0) {
            return;
        }
        Sprite s = sprites[spriteId];
        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                int p = s.pixels[(xx * s.width / w) + (yy * s.height / h) * s.width];
                if (p == 0) {
                    continue;
                }
                int r = (p >> 16) & 0xFF;
                int g = (p >> 8) & 0xFF;
                int b = p & 0xFF;
                if (mask1 != 0 && r == g && g == b) {
                    p = tint(mask1, r);
                } else if (mask2 != 0 && r == 255 && g == b) {
                    p = tint(mask2, 255 - g);
                }
                blend(x + xx, y + yy, p, 255);
            }
        }
    }

    private static int tint(int mask, int level) {
        return ((((mask >> 16) & 0xFF) * level / 255) << 16) | ((((mask >> 8) & 0xFF) * level / 255) << 8)
                | ((mask & 0xFF) * level / 255);
    }

    /** Draws a sprite id or, in a subclass, an entity that the id stands for. */
    public void drawEntitySprite(int x, int y, int width, int height, int spriteID, int colour, int skew) {
        spriteClip(x, y, width, height, spriteID);
    }

    private void setFont(int font) {
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(FONT_SIZES[Math.max(0, Math.min(font, FONT_SIZES.length - 1))]);
        textPaint.setFakeBoldText(font > 1);
    }

    /** The width of the text without its colour codes. */
    public int textWidth(String s, int font) {
        setFont(font);
        return (int) Math.ceil(textPaint.measureText(stripCodes(s)));
    }

    private static String stripCodes(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (colourCodeAt(s, i) >= 0) {
                i += 4;
            } else {
                out.append(s.charAt(i));
            }
        }
        return out.toString();
    }

    /** The colour of an {@code @abc@} code at i, or -1 when there is none. */
    private static int colourCodeAt(String s, int i) {
        if (i + 4 >= s.length() || s.charAt(i) != '@' || s.charAt(i + 4) != '@') {
            return -1;
        }
        switch (s.substring(i + 1, i + 4)) {
            case "red": return 0xFF0000;
            case "lre": return 0xFF9040;
            case "yel": return 0xFFFF00;
            case "gre": return 0x00FF00;
            case "whi": return 0xFFFFFF;
            case "cya": return 0x00FFFF;
            case "or1": return 0xFFB000;
            case "bla": return 0x000000;
            default: return -1;
        }
    }

    /** Left-aligned text with its baseline at y. */
    public void drawString(String s, int x, int y, int font, int rgb) {
        if (s == null) {
            return;
        }
        setFont(font);
        StringBuilder run = new StringBuilder();
        for (int i = 0; i <= s.length(); i++) {
            int code = i < s.length() ? colourCodeAt(s, i) : -1;
            if (i == s.length() || code >= 0) {
                x += drawRun(run.toString(), x, y, rgb);
                run.setLength(0);
                if (code >= 0) {
                    rgb = code;
                    i += 4;
                }
            } else {
                run.append(s.charAt(i));
            }
        }
    }

    private int drawRun(String text, int x, int y, int rgb) {
        if (text.isEmpty()) {
            return 0;
        }
        int w = Math.min(width, (int) Math.ceil(textPaint.measureText(text)) + 2);
        textBitmap.eraseColor(Color.TRANSPARENT);
        textPaint.setColor(Color.WHITE);
        textCanvas.drawText(text, 0, 18, textPaint);
        textBitmap.getPixels(textPixels, 0, width, 0, 0, w, 24);
        for (int yy = 0; yy < 24; yy++) {
            for (int xx = 0; xx < w; xx++) {
                blend(x + xx, y - 18 + yy, rgb, textPixels[xx + yy * width] >>> 24);
            }
        }
        return (int) textPaint.measureText(text);
    }

    /** Text centred on x, baseline at y. */
    public void drawText(String s, int x, int y, int font, int rgb) {
        drawString(s, x - textWidth(s, font) / 2, y, font, rgb);
    }

    /** Text that ends at x, baseline at y. */
    public void drawBoxTextRight(String s, int x, int y, int font, int rgb) {
        drawString(s, x - textWidth(s, font), y, font, rgb);
    }
}
