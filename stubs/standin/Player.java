package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run, used by the launcher and the tests: lays out a client's files, starts
 * its activity under Robolectric and plays a player's actions through the real view (touch, keys,
 * the input connection, the wheel), idling the main looper meanwhile. Coordinates are game pixels,
 * mapped through the view's letterbox.
 */
public final class Player {
    public final Activity activity;
    /** Drives the activity's life cycle, to stop it. */
    public ActivityController<? extends Activity> controller;
    public final View view;
    private final int gameWidth;
    private final int gameHeight;

    /** A game size of 0 means the game takes the view's size. */
    private Player(Activity activity, int gameWidth, int gameHeight) {
        this.activity = activity;
        ViewGroup content = activity.findViewById(android.R.id.content);
        view = content.getChildAt(0);
        this.gameWidth = gameWidth > 0 ? gameWidth : view.getWidth();
        this.gameHeight = gameHeight > 0 ? gameHeight : view.getHeight();
    }

    /** Copies stubs/old-cache into filesDir/old with a settings.ini that points at the port. */
    public static File layOutOldCache(int port) throws IOException {
        File root = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "old");
        Path from = Paths.get("stubs/old-cache");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = root.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Files.writeString(new File(root, "settings.ini").toPath(), "host=127.0.0.1\nport=" + port + "\n");
        return root;
    }

    /** Starts the Old World client's activity on whatever cache is laid out. */
    public static Player startOld() {
        Activity a = Robolectric.buildActivity(com.zenvivel.android.old.OldGameActivity.class).setup().get();
        Player p = new Player(a, 512, 346);
        p.idle(50);
        return p;
    }

    /** Writes filesDir/orsc/settings.ini, which points the orsc client at the port. */
    public static File layOutOrsc(int port) throws IOException {
        File root = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "orsc");
        root.mkdirs();
        Files.writeString(new File(root, "settings.ini").toPath(), "host=127.0.0.1\nport=" + port + "\n");
        return root;
    }

    /** Starts the orsc client's activity. */
    public static Player startOrsc() {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(com.zenvivel.android.GameActivity.class).setup();
        Player p = new Player(c.get(), 0, 0);
        p.controller = c;
        p.idle(50);
        return p;
    }

    /** Reads a private field of the activity, such as its client. */
    @SuppressWarnings("unchecked")
    public <T> T field(String name) {
        try {
            Field f = activity.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private float scale() {
        return Math.min(view.getWidth() / (float) gameWidth, view.getHeight() / (float) gameHeight);
    }

    private float viewX(int gx) {
        return (view.getWidth() - gameWidth * scale()) / 2f + (gx + 0.5f) * scale();
    }

    private float viewY(int gy) {
        return (view.getHeight() - gameHeight * scale()) / 2f + (gy + 0.5f) * scale();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, viewX(x), viewY(y));
        idle(60);
        touch(MotionEvent.ACTION_UP, viewX(x), viewY(y));
        idle(60);
    }

    public void longPress(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, viewX(x), viewY(y));
        idle(900);
        touch(MotionEvent.ACTION_UP, viewX(x), viewY(y));
        idle(60);
    }

    public void drag(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, viewX(x1), viewY(y1));
        idle(60);
        for (int i = 1; i <= 8; i++) {
            touch(MotionEvent.ACTION_MOVE, viewX(x1 + (x2 - x1) * i / 8), viewY(y1 + (y2 - y1) * i / 8));
            idle(30);
        }
        touch(MotionEvent.ACTION_UP, viewX(x2), viewY(y2));
        idle(60);
    }

    /** Mouse wheel steps at (x, y): positive scrolls down, as a wheel turned towards the player. */
    public void wheel(int x, int y, int steps) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = viewX(x);
        coords[0].y = viewY(y);
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, -Math.signum(steps));
        for (int i = 0; i < Math.abs(steps); i++) {
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, props, coords, 0, 0, 1f, 1f, 0, 0,
                    InputDevice.SOURCE_MOUSE, 0);
            view.dispatchGenericMotionEvent(e);
            e.recycle();
            idle(40);
        }
    }

    /** Taps the Send button, which sits in the view's bottom-right corner. */
    public void tapSend() {
        touch(MotionEvent.ACTION_DOWN, view.getWidth() - 20, view.getHeight() - 20);
        touch(MotionEvent.ACTION_UP, view.getWidth() - 20, view.getHeight() - 20);
        idle(60);
    }

    /** Types text through the soft keyboard's input connection. */
    public void type(String text) {
        view.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        idle(60);
    }

    /** A hardware key: first to the view's pre-IME handling, then to the activity. */
    public void key(int keyCode) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent e = new KeyEvent(action, keyCode);
            if (!view.dispatchKeyEventPreIme(e)) {
                activity.dispatchKeyEvent(e);
            }
        }
        idle(60);
    }

    /** Lets the main looper's clock run on by ms, in step with real time. */
    public void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds; fails after ten seconds. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(20);
        }
        idle(80);
    }

    /** The view as the player sees it. */
    public Bitmap screen() {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    public void shot(File png) throws IOException {
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Plays one script line: tap x y, longpress x y, drag x1 y1 x2 y2, wheel x y steps, type text,
     * key NAME, send, wait ms, shot file.
     */
    public void perform(String line, File shots) throws IOException {
        String[] w = line.trim().split(" +", 2);
        String[] n = w.length > 1 ? w[1].split(" +") : new String[0];
        switch (w[0]) {
            case "tap": tap(Integer.parseInt(n[0]), Integer.parseInt(n[1])); break;
            case "longpress": longPress(Integer.parseInt(n[0]), Integer.parseInt(n[1])); break;
            case "wheel": wheel(Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2])); break;
            case "drag": drag(Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]), Integer.parseInt(n[3])); break;
            case "type": type(w[1]); break;
            case "key": key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1].trim())); break;
            case "send": tapSend(); break;
            case "wait": idle(Long.parseLong(w[1].trim())); break;
            case "shot": shot(new File(shots, w[1].trim())); break;
            default: throw new IllegalArgumentException("unknown script line: " + line);
        }
    }
}
