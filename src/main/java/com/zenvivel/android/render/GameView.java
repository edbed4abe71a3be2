/*
 * Shows the orsc client's frames and forwards input to it. Frames reach present on the client's
 * calling thread, are copied into a one-slot pending buffer guarded by the view's lock, and are
 * turned into a bitmap on the UI thread. Touches, wheel, hardware keys and soft-keyboard text go
 * to the client's mouse and keyTyped methods. The client's keyboardOffer opens the soft keyboard,
 * Back toggles it, and while it is up a Send button acts as Enter.
 */
package com.zenvivel.android.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import orsc.mudclient;

/**
 * Shows the orsc client's frames one game pixel to one view pixel, and hands the player's
 * touches, wheel, keys and typed text to the client. The game takes the view's size.
 */
public class GameView extends View {
    private final mudclient client;
    private Bitmap frame;
    /**
     * The newest frame not yet shown, guarded by this; non-null means a showPending is already
     * posted and will pick it up.
     */
    private int[] pending;
    private int pendingW;
    private int pendingH;
    private boolean keyboardVisible;

    public GameView(Context context, mudclient client) {
        super(context);
        this.client = client;
        setFocusable(true);
        setFocusableInTouchMode(true);
        client.presenter = this::present;
        // Posting runs showKeyboard on the UI thread, whatever thread the client calls
        // keyboardOffer from.
        client.keyboardOffer = () -> post(this::showKeyboard);
    }

    /** Keeps the newest frame; the UI thread shows it, skipping frames it had no time for. */
    private void present(int[] pixels, int w, int h) {
        // Copied because showPending later sets alpha bits in this array in place.
        int[] copy = pixels.clone();
        boolean posted;
        synchronized (this) {
            posted = pending != null;
            pending = copy;
            pendingW = w;
            pendingH = h;
        }
        // Posts only when nothing was pending: three presents before the UI thread runs give one
        // post, and it draws the third frame.
        if (!posted) {
            post(this::showPending);
        }
    }

    private void showPending() {
        int[] px;
        int w;
        int h;
        synchronized (this) {
            px = pending;
            w = pendingW;
            h = pendingH;
            pending = null;
        }
        // The bitmap is reused until the frame size changes.
        if (frame == null || frame.getWidth() != w || frame.getHeight() != h) {
            frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        // Game pixels have no alpha byte; 0x00336699 becomes 0xFF336699, otherwise ARGB_8888 would
        // show it fully transparent.
        for (int i = 0; i < px.length; i++) {
            px[i] |= 0xFF000000;
        }
        frame.setPixels(px, 0, w, 0, 0, w, h);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        client.resize(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame != null) {
            canvas.drawBitmap(frame, 0, 0, null);
        }
        if (keyboardVisible) {
            AndroidSendButton.draw(canvas, this);
        }
    }

    private void showKeyboard() {
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
        keyboardVisible = true;
        invalidate();
    }

    private void toggleKeyboard() {
        if (keyboardVisible) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            keyboardVisible = false;
            invalidate();
        } else {
            showKeyboard();
        }
    }

    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the press is tested against the Send box; a press there types Enter instead
                // of a mouse down.
                if (keyboardVisible && AndroidSendButton.hit(this, e.getX(), e.getY())) {
                    client.keyTyped(10);
                } else {
                    client.mouseDown(x, y);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                client.mouseDrag(x, y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                client.mouseUp(x, y);
                return true;
            default:
                return false;
        }
    }

    /** The mouse wheel: scrolling up (a positive axis value) is a negative rotation. */
    @Override
    public boolean onGenericMotionEvent(MotionEvent e) {
        float scroll = e.getAxisValue(MotionEvent.AXIS_VSCROLL);
        // Non-scroll events and zero vertical scroll, such as horizontal-only scrolling, are left
        // to other handlers.
        if (e.getActionMasked() != MotionEvent.ACTION_SCROLL || scroll == 0) {
            return false;
        }
        client.mouseWheel((int) e.getX(), (int) e.getY(), scroll > 0 ? -1 : 1);
        return true;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is consumed before the input method or activity sees it, and only its down toggles,
        // so one press toggles once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                toggleKeyboard();
            }
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware keys use the same codes as GameInputConnection: 8 Backspace, 10 Enter, else the
        // Unicode character; keys with none go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            client.keyTyped(8);
        } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            client.keyTyped(10);
        } else if (event.getUnicodeChar() != 0) {
            client.keyTyped(event.getUnicodeChar());
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Reporting a text editor lets the input method attach to this view through
        // onCreateInputConnection.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        GameInputConnection.applyEditorInfo(outAttrs);
        // Each character, Backspace or Enter from the soft keyboard becomes one client.keyTyped
        // call.
        return new GameInputConnection(this, client::keyTyped);
    }
}
