/*
 * Turns touches and mouse-wheel events into client coordinates by inverting the view's letterbox
 * mapping, and passes them to a GameWindow. Hardware keys and soft-keyboard characters become
 * keyDown codes. The constructor registers show, toggle and typed-character callbacks in
 * AndroidSupport, so the client and the surface view can reach this object. Keyboard visibility
 * lives in a local field and is mirrored to AndroidSupport.keyboardVisible, which makes the view
 * draw the send button.
 */
package com.zenvivel.android.old;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zenvivel.android.render.AndroidSendButton;

import org.lorrelia.client.GameWindow;
import org.lorrelia.client.android.AndroidSupport;
import org.lorrelia.client.mudclient;

/** Touch → {@link GameWindow}; keyboard via {@link AndroidSupport}. */
public class OldInputImpl implements View.OnTouchListener, View.OnKeyListener, View.OnGenericMotionListener {
    private final GameWindow window;
    private final View view;
    private boolean keyboardVisible;

    public OldInputImpl(GameWindow window, View view) {
        this.window = window;
        this.view = view;
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnTouchListener(this);
        view.setOnKeyListener(this);
        view.setOnGenericMotionListener(this);
        view.requestFocus();
        AndroidSupport.keyboardOffer = this::showKeyboard;
        AndroidSupport.keyboardToggle = this::toggleKeyboard;
        AndroidSupport.typedChar = this::applyTypedChar;
    }

    /**
     * Reverses the letterbox in OldBitmapSurfaceView.onDraw. Example: a 1920x1080 view gives a
     * scale of 3.121 and left≈161, so a touch at x=961 maps to (961-161)/3.121 ≈ 256. Taps in the
     * margins give values outside 0..511 and are not clamped.
     */
    private int mapX(float px) {
        float scale = Math.min(view.getWidth() / 512f, view.getHeight() / 346f);
        float left = (view.getWidth() - 512f * scale) / 2f;
        return (int) ((px - left) / scale);
    }

    private int mapY(float py) {
        float scale = Math.min(view.getWidth() / 512f, view.getHeight() / 346f);
        float top = (view.getHeight() - 346f * scale) / 2f;
        return (int) ((py - top) / scale);
    }

    /**
     * Needs an active {@link android.view.inputmethod.InputConnection}
     * ({@link OldBitmapSurfaceView#onCreateInputConnection}).
     */
    public void showKeyboard() {
        // Posted to the UI thread. The visibility flags change only when imm is present, and only
        // once this runnable has run.
        view.post(() -> {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                keyboardVisible = true;
                AndroidSupport.keyboardVisible = true;
                view.invalidate();
            }
        });
    }

    public void hideKeyboard() {
        view.post(() -> {
            InputMethodManager imm = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Uses the view's window token, so it closes whichever input method is shown for
                // this window.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                keyboardVisible = false;
                AndroidSupport.keyboardVisible = false;
                view.invalidate();
            }
        });
    }

    public void toggleKeyboard() {
        // Reads the local flag, which is updated only when a posted show or hide runs. Two toggles
        // in quick succession therefore see the same value.
        if (keyboardVisible) {
            hideKeyboard();
        } else {
            showKeyboard();
        }
    }

    private boolean shouldOfferKeyboard(int gameY) {
        // Before login, or with any window that is not a mudclient, every tap offers the keyboard.
        // In the world, only taps at game y ≥ 300 offer it.
        if (!(window instanceof mudclient)) return true;
        mudclient mc = (mudclient) window;
        if (!mc.isLoggedInWorld()) return true;
        return gameY >= 300;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (window == null) return false;
        // A hit on the send button sends Enter (10) and consumes the touch, so the client gets no
        // mouse press for it.
        if (keyboardVisible && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && AndroidSendButton.hit(view, event.getX(), event.getY())) {
            applyTypedChar(10);
            return true;
        }
        int x = mapX(event.getX());
        int y = mapY(event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                window.mouseDown(x, y, false);
                if (shouldOfferKeyboard(y)) {
                    showKeyboard();
                }
                return true;
            case MotionEvent.ACTION_UP:
            // Cancel is treated as a release, so the client is not left with a held press.
            case MotionEvent.ACTION_CANCEL:
                window.mouseUp(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                window.mouseDrag(x, y, false);
                return true;
            default:
                return false;
        }
    }

    /** The mouse wheel: scrolling up (a positive axis value) is a negative rotation. */
    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {
        if (window == null || event.getActionMasked() != MotionEvent.ACTION_SCROLL) return false;
        float scroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
        // Only the sign of the axis value is used; zero is ignored.
        if (scroll == 0) return false;
        window.mouseWheel(mapX(event.getX()), mapY(event.getY()), scroll > 0 ? -1 : 1);
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (window == null) return false;
        // Back is consumed on both actions here. Toggling happens in onKeyPreIme and in the
        // activity's onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

        /*
         * Enter / Backspace are mapped before the unicode check, since these keys
         * may report unicodeChar == 0.
         */
        int k = event.getUnicodeChar();
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            k = 8;
        } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            k = 10;
        }
        // Keys with no character, such as arrows or modifiers, are left unconsumed for the system.
        if (k == 0 && keyCode != KeyEvent.KEYCODE_DEL) {
            return false;
        }
        applyTypedChar(k);
        return true;
    }

    /**
     * Forwards a typed character straight to the client.
     */
    public void applyTypedChar(int key) {
        // This is the single path into keyDown for hardware keys, soft-keyboard characters and the
        // send button. A code of 0 is dropped.
        if (window == null || key == 0) {
            return;
        }
        window.keyDown(key);
    }
}
