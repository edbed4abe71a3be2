package com.zenvivel.android.render;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

/**
 * Turns soft-keyboard input into the game's key codes: each committed character as itself,
 * Backspace as 8 and Enter (or the keyboard's action button) as 10. Nothing is kept in an editor.
 */
public class GameInputConnection extends BaseInputConnection {
    /** Receives one key code per typed character. */
    public interface KeyCallback {
        void onKey(int key);
    }

    private final KeyCallback callback;

    public GameInputConnection(View view, KeyCallback callback) {
        super(view, false);
        this.callback = callback;
    }

    /** Plain text with no suggestions, no full-screen editor, and a Send action. */
    public static void applyEditorInfo(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            callback.onKey(c == '\n' ? 10 : c);
        }
        return true;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        for (int i = 0; i < beforeLength; i++) {
            callback.onKey(8);
        }
        return true;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_DEL) {
            callback.onKey(8);
        } else if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            callback.onKey(10);
        } else if (event.getUnicodeChar() != 0) {
            callback.onKey(event.getUnicodeChar());
        }
        return true;
    }

    @Override
    public boolean performEditorAction(int actionCode) {
        callback.onKey(10);
        return true;
    }
}
