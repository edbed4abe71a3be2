/*
 * Starts the orsc client with its settings and dock files under the app's private files directory,
 * shows it in a GameView, and stops it when the activity is destroyed.
 */
package com.zenvivel.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.zenvivel.android.render.GameView;

import java.io.File;

import orsc.mudclient;

/** Starts the orsc client with filesDir/orsc/settings.ini; its dock layout is kept beside it. */
public class GameActivity extends Activity {
    private mudclient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File root = new File(getFilesDir(), "orsc");
        try {
            client = mudclient.start(new File(root, "settings.ini"), new File(root, "dock.txt"));
        } catch (Exception e) {
            // If start throws, the message is shown and the activity finishes before any view
            // exists, leaving client null.
            Toast.makeText(this, "Failed to start: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        GameView view = new GameView(this, client);
        setContentView(view);
        view.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // client is still null when start failed in onCreate.
        if (client != null) {
            client.stop();
        }
        super.onDestroy();
    }
}
