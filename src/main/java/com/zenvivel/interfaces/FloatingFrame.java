package com.zenvivel.interfaces;

import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

/**
 * Draggable and resizable floating frame. {@link #handleMouse} drags from the caller-supplied
 * titleH title band and resizes from the bottom-right grip, clamped to
 * [minW,minH] and inside the canvas. The live size is kept in w/h so callers can
 * derive their own draw/hit geometry from it.
 */
public final class FloatingFrame {
    /** Smallest live size (a floor; layout can only grow above it). */
    public final int minW, minH;

    public static final int TITLE_H = 14;
    public static final int GRIP = 10;

    private final int defW, defH;
    public int x, y;
    public int w, h;				// live size, read by the owning window
    private boolean placed, dragging, resizing;
    private int grabMx, grabMy, grabX, grabY, grabW, grabH;

    public FloatingFrame(int defW, int defH) {
        // The default minimum is half the default size, but never below 200x140. For example,
        // 400x280 gives max(200,200)=200 and max(140,140)=140.
        this(defW, defH, Math.max(200, defW / 2), Math.max(140, defH / 2));
    }

    public FloatingFrame(int defW, int defH, int minW, int minH) {
        this.defW = defW;
        this.defH = defH;
        this.minW = minW;
        this.minH = minH;
        this.w = defW;
        this.h = defH;
    }

    /** Forget position AND size (next layout() recenters at the defaults). */
    public void resetPlace() {
        placed = false;
        this.w = defW;
        this.h = defH;
        dragging = false;
        resizing = false;
    }

    /** Center on first use; always clamp into the canvas. Call before handleMouse. */
    public void layout(int gw, int gh) {
        if (!placed) {
            x = (gw - w) / 2;
            y = (gh - h) / 2;
            // The first placement never puts the top edge above y=8, even when the frame is taller
            // than the canvas.
            if (y < 8) {
                y = 8;
            }
            // Once placed, later layout calls only clamp, so a position the user dragged to is
            // kept.
            placed = true;
        }
        clamp(gw, gh);
    }

    /** True while a drag/resize is in progress -> caller should swallow
     * mc.mouseButtonClick so the mouse release can't fire co-located buttons. */
    public boolean isBusy() {
        return dragging || resizing;
    }

    /** Inside the frame box (for "click outside closes" tests, pass-through decisions). */
    public boolean hits(int mx, int my) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /** Inside the grabbable title band. titleH is the frame's header height
     *  (0 or less -> TITLE_H) and rightExclude is the width to reserve on the right
     *  of the band for close/header buttons, so a drag can't start on them. */
    public boolean hitsTitle(int mx, int my, int titleH, int rightExclude) {
        int th = titleH > 0 ? titleH : TITLE_H;
        // A negative exclusion counts as 0. The draggable band runs from x to x+w-rx.
        int rx = rightExclude < 0 ? 0 : rightExclude;
        return mx >= x && my >= y && mx < x + w - rx && my < y + th;
    }

    /** Inside the bottom-right resize grip. */
    public boolean hitsGrip(int mx, int my) {
        return mx >= x + w - GRIP && my >= y + h - GRIP && mx < x + w && my < y + h;
    }

    /**
     * Drive drag-move AND drag-resize from the given mouse position. Resize (grip)
     * takes precedence over title-drag, which takes precedence over doing nothing.
     *
     * @param titleH       the calling frame's header height (see {@link #hitsTitle}); 0 -> TITLE_H default.
     * @param rightExclude right-edge width of the band reserved for close/buttons (0 = whole band draggable).
     * @return true if the frame consumed the event (dragging/resizing this frame).
     */
    public boolean handleMouse(int mx, int my, int mouseDown, int gw, int gh, int titleH, int rightExclude) {
        boolean down = mouseDown != 0;
        // resize grip first (so a corner drag never moves the window)
        if (down && (hitsGrip(mx, my) || resizing)) {
            if (!resizing) {
                resizing = true;
                dragging = false;
                grabMx = mx;
                grabMy = my;
                grabW = w;
                grabH = h;
            }
            // The size comes from the grab-time size plus the total mouse offset, not from
            // per-call steps. For example, grabW 400 with the mouse moved -250 gives max(minW,
            // 150).
            w = Math.max(minW, grabW + (mx - grabMx));
            h = Math.max(minH, grabH + (my - grabMy));
            clamp(gw, gh);
            return true;
        }
        if (resizing && !down) {
            resizing = false;
        }
        // drag-move from the parametric title band
        if (down && (hitsTitle(mx, my, titleH, rightExclude) || dragging) && !resizing) {
            if (!dragging) {
                dragging = true;
                grabMx = mx;
                grabMy = my;
                grabX = x;
                grabY = y;
            }
            // Offsetting from the grab origin keeps the cursor at the same point within the title
            // band while dragging.
            x = grabX + (mx - grabMx);
            y = grabY + (my - grabMy);
            clamp(gw, gh);
            return true;
        }
        if (dragging && !down) {
            dragging = false;
        }
        return dragging || resizing;
    }

    /** layout + handleMouse + swallow the click while dragging/resizing.
     * Returns true if the frame consumed the mouse. */
    public boolean tick(mudclient mc, int titleH, int closeW) {
        // With no client, the frame is neither laid out nor moved and reports the mouse as not
        // consumed.
        if (mc == null) {
            return false;
        }
        layout(mc.getGameWidth(), mc.getGameHeight());
        boolean busy = handleMouse(mc.mouseX, mc.mouseY, mc.currentMouseButtonDown,
                mc.getGameWidth(), mc.getGameHeight(), titleH, closeW);
        if (busy) {
            mc.mouseButtonClick = 0;   // keep the press from reaching whatever lies under the dragged window
        }
        return busy;
    }

    /** Bottom-right resize grip (3 staggered lines). Call last in your draw. */
    public void drawResizeGrip(GraphicsController g) {
        if (g == null) {
            return;
        }
        int gx = x + w - GRIP, gy = y + h - GRIP;
        int col = 0xA09060;
        for (int i = 0; i < 3; i++) {
            // With GRIP 10, the three lines start at gx+1, gx+3 and gx+5 with lengths 7, 5 and 3.
            // All end at gx+8, one under another at gy+3, gy+6 and gy+9.
            g.drawLineHoriz(gx + 1 + i * 2, gy + 3 + i * 3, GRIP - 3 - i * 2, col);
        }
    }

    private void clamp(int gw, int gh) {
        // The size is capped at 8 px less than the canvas but never below the minimum. So on a
        // canvas smaller than minW+8 the frame stays wider than the canvas.
        if (w > gw - 8) {
            w = Math.max(minW, gw - 8);
        }
        if (h > gh - 8) {
            h = Math.max(minH, gh - 8);
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        // The right and bottom edges are fixed after the left and top ones. Math.max(0, ...) makes
        // the left and top edges win when the frame is larger than the canvas.
        if (x + w > gw) {
            x = Math.max(0, gw - w);
        }
        if (y + h > gh) {
            y = Math.max(0, gh - h);
        }
    }
}
