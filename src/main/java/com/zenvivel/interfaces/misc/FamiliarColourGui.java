/*
 * Shows a small movable window for picking a hue in 15-degree steps, previews it as a colour
 * swatch, and sends it as a famcolour command when Apply is clicked. onRender draws the window
 * each frame and passes a left click to onClick, then consumes the click if it landed inside the
 * frame.
 */
package com.zenvivel.interfaces.misc;

import com.zenvivel.interfaces.FloatingFrame;

import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

/**
 * Minimal colour picker for familiar tint.
 * Sends the {@code famcolour <hue>} command.
 */
public final class FamiliarColourGui {

    private final mudclient mc;
    private final FloatingFrame frame = new FloatingFrame(260, 140, 200, 110);

    private boolean visible;
    /**
     * Hue in degrees, always within 0..359.
     */
    private int hue = 0;

    public FamiliarColourGui(mudclient mc) {
        this.mc = mc;
    }

    public boolean isVisible() { return visible; }

    public void show() {
        frame.resetPlace();
        visible = true;
    }

    public void hide() { visible = false; }

    public void onRender(GraphicsController g) {
        if (!visible) {
            return;
        }

        frame.tick(mc, 20, 0);
        int w = frame.w;
        int h = frame.h;
        int x = frame.x;
        int y = frame.y;

        g.drawBoxAlpha(x, y, w, h, 0x202020, 220);
        g.drawBoxBorder(x, w, y, h, 0xC0A040);
        g.drawString("Familiar colour", x + 10, y + 18, 0xFFFF80, 1);
        g.drawString("Hue: " + hue, x + 10, y + 40, 0xFFFFFF, 0);
        g.drawBox(x + 10, y + 50, 200, 16, hsv(hue));
        g.drawString("<", x + 10, y + 84, 0xFFFFFF, 1);
        g.drawString(">", x + 40, y + 84, 0xFFFFFF, 1);
        g.drawString("Apply", x + 80, y + 84, 0x80FF80, 1);
        g.drawString("Close", x + 140, y + 84, 0xFF8080, 1);
        g.drawString("Applies to your currently summoned familiar.",
            x + 10, y + 110, 0xC0C0C0, 0);

        if (mc.mouseButtonClick == 1 && onClick(mc.mouseX, mc.mouseY)) {
            mc.mouseButtonClick = 0;
        }

        frame.drawResizeGrip(g);
    }

    /**
     * Returns true for any click inside the frame, so the caller swallows the click even when it
     * misses every button. Only the band from y+71 to y+89 acts on a click. Split at x+30, x+70
     * and x+130, it gives previous, next, Apply and Close.
     */
    public boolean onClick(int mx, int my) {
        if (!visible) {
            return false;
        }
        int w = frame.w;
        int h = frame.h;
        int x = frame.x;
        int y = frame.y;

        if (mx < x || my < y || mx > x + w || my > y + h) {
            return false;
        }

        int py = y + 70;
        if (my > py && my < py + 20) {
            if (mx < x + 30) {
                // Adds 360 first so that stepping down from 0 gives 345 instead of a negative
                // value.
                hue = (hue + 360 - 15) % 360;
            } else if (mx < x + 70) {
                hue = (hue + 15) % 360;
            } else if (mx < x + 130) {
                mc.sendCommandString("famcolour " + hue);
            } else {
                hide();
            }
        }
        return true;
    }

    /**
     * Converts a hue to RGB at a fixed saturation of 0.7 and value of 0.9, using the six-sector
     * HSV formula. For hue 0, the sector is 0 and f is 0, so red is 229 and green and blue are
     * both 68, giving 0xE54444.
     */
    private static int hsv(int h) {
        float s = 0.7f;
        float v = 0.9f;
        int hi = (h / 60) % 6;
        float f = (h / 60f) - hi;
        int p = (int) ((1 - s) * v * 255f);
        int q = (int) ((1 - f * s) * v * 255f);
        int t = (int) ((1 - (1 - f) * s) * v * 255f);
        int r;
        int gg;
        int b;
        switch (hi) {
            case 0: r = (int) (255 * v); gg = t; b = p; break;
            case 1: r = q; gg = (int) (255 * v); b = p; break;
            case 2: r = p; gg = (int) (255 * v); b = t; break;
            case 3: r = p; gg = q; b = (int) (255 * v); break;
            case 4: r = t; gg = p; b = (int) (255 * v); break;
            default: r = (int) (255 * v); gg = p; b = q; break;
        }
        return (r << 16) | (gg << 8) | b;
    }
}
