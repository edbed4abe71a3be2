package org.lorrelia.client;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Input side of the Old World client. The host calls the mouse and key methods from its UI
 * thread; the game loop takes the collected input once per frame with {@link #pollInput()}.
 * A touch clicks when it is let go; one held still for {@link #LONG_PRESS_MS} is a right click
 * instead, and one that moves is a drag, with no click.
 */
public abstract class GameWindow {
    static final int LONG_PRESS_MS = 600;

    public int mouseX;
    public int mouseY;
    /** 1 while the left button (or a touch) is held, 0 otherwise. */
    public int mouseButtonDown;
    /** The click of this frame: 1 left, 2 right, 0 none. Interfaces read and clear it. */
    public int mouseButtonClick;
    public int mouseWheel;

    private int pendingClick;
    private int pendingWheel;
    private int downX;
    private int downY;
    private long downAt;
    private boolean longPressDone;
    private final ConcurrentLinkedQueue<Integer> keys = new ConcurrentLinkedQueue<>();

    public synchronized void mouseDown(int x, int y, boolean rightButton) {
        mouseX = x;
        mouseY = y;
        downX = x;
        downY = y;
        downAt = System.currentTimeMillis();
        longPressDone = rightButton;
        mouseButtonDown = rightButton ? 2 : 1;
        if (rightButton) {
            pendingClick = 2;
        }
    }

    public synchronized void mouseUp(int x, int y) {
        mouseX = x;
        mouseY = y;
        if (mouseButtonDown == 1 && !longPressDone) {
            pendingClick = 1;
        }
        mouseButtonDown = 0;
    }

    public synchronized void mouseDrag(int x, int y, boolean rightButton) {
        mouseX = x;
        mouseY = y;
        if (Math.abs(x - downX) > 4 || Math.abs(y - downY) > 4) {
            longPressDone = true;
        }
    }

    /** Wheel steps at (x, y): positive scrolls down. */
    public synchronized void mouseWheel(int x, int y, int rotation) {
        mouseX = x;
        mouseY = y;
        pendingWheel += rotation;
    }

    /** A typed character: 8 Backspace, 10 Enter, else the character itself. */
    public void keyDown(int key) {
        keys.add(key);
    }

    /** Called by the game loop at the start of each frame. */
    protected synchronized void pollInput() {
        if (mouseButtonDown == 1 && !longPressDone
                && System.currentTimeMillis() - downAt >= LONG_PRESS_MS) {
            longPressDone = true;
            pendingClick = 2;
        }
        mouseButtonClick = pendingClick;
        pendingClick = 0;
        mouseWheel = pendingWheel;
        pendingWheel = 0;
    }

    /** The next typed key, or -1 when none is waiting. */
    protected int nextKey() {
        Integer k = keys.poll();
        return k == null ? -1 : k;
    }
}
