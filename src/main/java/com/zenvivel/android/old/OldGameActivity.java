/*
 * Starts the client on Android. It creates the surface view, points AndroidSupport's cache root at
 * files/old and routes fatal errors to toasts on the main thread. It then checks that the required
 * asset files exist. When they do, it starts mudclient with the path of settings.ini and attaches
 * OldInputImpl to it. A missing file or a failed start shows the reason in the view and in a
 * toast, then finishes the activity after 3.5 seconds.
 */
package com.zenvivel.android.old;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;

import org.lorrelia.client.android.AndroidSupport;
import org.lorrelia.client.mudclient;

/** Checks the Old World assets, then hands off to {@link mudclient}. */
public class OldGameActivity extends Activity {
    /**
     * Paths are relative to files/old. Each must be a regular file of at least 16 bytes, checked
     * in this order, and the first failure is the one reported.
     */
    private static final String[] REQUIRED = new String[] {
            "settings.ini",
            "conf/client/Animations.rscd",
            "conf/client/Sprites.rscd",
            "conf/client/NPCs.rscd",
            "conf/client/Items.rscd",
            "conf/client/Objects.rscd",
            "conf/client/fonts/h11p.jf",
            "conf/client/data/media58.jag",
            "conf/client/data/jagex.jag",
            "conf/client/data/models36.jag",
            "conf/client/data/config85.jag"
    };

    /**
     * Bound to the main looper, so toasts and the delayed finish run on the UI thread whichever
     * thread posts them.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private mudclient client;
    private OldInputImpl input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OldBitmapSurfaceView view = new OldBitmapSurfaceView(this);
        setContentView(view);

        File oldRoot = new File(getFilesDir(), "old");
        // This is set before the check and the start, so the client resolves its files under the
        // same root.
        AndroidSupport.cacheRoot = oldRoot;
        AndroidSupport.fatalHandler = (message, throwable) -> ui.post(() ->
                Toast.makeText(OldGameActivity.this, message, Toast.LENGTH_LONG).show());

        String missing = findMissing(oldRoot);
        if (missing != null) {
            // The -1 leaves the progress bar empty.
            view.presentLoading(-1, "Missing: " + missing);
            Toast.makeText(this, "Old cache incomplete (" + missing + "). Return and tap Play Old.", Toast.LENGTH_LONG).show();
            ui.postDelayed(this::finish, 3500);
            return;
        }

        try {
            client = mudclient.startAndroid(new File(oldRoot, "settings.ini").getAbsolutePath());
            // The mudclient is passed as the GameWindow. The constructor wires the touch and key
            // listeners and the keyboard callbacks in AndroidSupport.
            input = new OldInputImpl(client, view);
            // Installed only after a successful start; uncaught exceptions on any thread are
            // reported through fatal. The main thread's then go to the handler that was there
            // before, which ends the process: with that thread gone no toast can show.
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                AndroidSupport.fatal("Old client crashed: " + throwable.getMessage(), throwable);
                if (thread == Looper.getMainLooper().getThread() && previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            });
        } catch (Exception e) {
            // Catches only Exception, from the start or from the input setup. The view shows the
            // message in place of the loading text.
            e.printStackTrace();
            view.presentLoading(-1, "Start failed: " + e.getMessage());
            Toast.makeText(this, "Failed to start Old client: " + e.getMessage(), Toast.LENGTH_LONG).show();
            ui.postDelayed(this::finish, 3500);
        }
    }

    @Override
    public void onBackPressed() {
        // This replaces the default finish, so Back opens or closes the keyboard. When start
        // failed or files were missing, input is null and Back does nothing.
        if (input != null) {
            input.toggleKeyboard();
        }
    }

    /**
     * Returns the first required path that is absent or shorter than 16 bytes, or null when all
     * pass.
     */
    private static String findMissing(File root) {
        for (String rel : REQUIRED) {
            File f = new File(root, rel);
            if (!f.isFile() || f.length() < 16) {
                return rel;
            }
        }
        return null;
    }
}
