package org.lorrelia.client;

/** One sprite of {@link GameImage#sprites}: ARGB pixels, 0 being transparent. */
public class Sprite {
    public final int width;
    public final int height;
    public final int[] pixels;

    public Sprite(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /** The sprite's width, which the interfaces scale by. */
    public int getWidth() {
        return width;
    }
}
