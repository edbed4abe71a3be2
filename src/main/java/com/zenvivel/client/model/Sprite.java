package com.zenvivel.client.model;

/** A sprite of the orsc client: pixels row by row, an RGB of 0 being transparent. */
public class Sprite {
    private final int[] pixels;
    private final int width;
    private final int height;
    private boolean requiresShift;

    public Sprite(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public int[] getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Whether the sprite is drawn shifted by its offset; these sprites have none. */
    public void setRequiresShift(boolean requiresShift) {
        this.requiresShift = requiresShift;
    }
}
