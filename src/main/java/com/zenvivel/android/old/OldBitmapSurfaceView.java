/*
 * Shows the client's frames and loading screens in one fixed 512x346 bitmap and makes the view the
 * target for soft-keyboard text. It registers itself as AndroidSupport's presenter. present()
 * copies each frame under a lock into a scratch buffer, then writes it into the bitmap on the UI
 * thread. presentLoading() paints a title, progress bar and wrapped message into that same bitmap.
 * onDraw scales the bitmap to fit the view, keeping its aspect ratio and centring it, and adds the
 * send button while the keyboard flag is set. Typed keys go through GameInputConnection to
 * AndroidSupport.typedChar, and Back is caught before the IME sees it.
 */
package com.zenvivel.android.old;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenvivel.android.render.AndroidSendButton;
import com.zenvivel.android.render.GameInputConnection;

import java.util.ArrayList;
import java.util.List;

import org.lorrelia.client.android.AndroidSupport;

/** Blits one 512x346 frame per post() from the legacy client’s present(). */
public class OldBitmapSurfaceView extends SurfaceView implements SurfaceHolder.Callback, AndroidSupport.Presenter {
    /**
     * RGB_565 has no alpha channel. A frame larger than 512x346 is cut to this size, and only the
     * top-left region is kept.
     */
    private final Bitmap frame = Bitmap.createBitmap(512, 346, Bitmap.Config.RGB_565);
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint uiPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One full frame's worth of pixels. It is shared between the thread calling present() and the
     * UI thread, and every access to it locks the array itself.
     */
    private final int[] scratch = new int[512 * 346];

    public OldBitmapSurfaceView(Context c) {
        super(c);
        getHolder().addCallback(this);
        setWillNotDraw(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);
        // Registration happens in the constructor, so the presenter always points to the most
        // recently built view. The first loading screen is posted at once, so something shows
        // before the client presents anything.
        AndroidSupport.presenter = this;
        presentLoading(0, "Starting ClassicKBD...");
    }

    @Override
    public void present(final int[] pixels, final int w, final int h) {
        if (pixels == null || w <= 0 || h <= 0) return;
        // The copy length is capped by the array length, by w*h and by scratch's size. Example: an
        // 800x600 frame of 480000 pixels copies only 177152.
        final int count = Math.min(pixels.length, w * h);
        final int copy = Math.min(count, scratch.length);
        synchronized (scratch) { System.arraycopy(pixels, 0, scratch, 0, copy); }
        // These limit the region written into the bitmap to at most 512x346.
        final int rw = Math.min(w, 512);
        final int rh = Math.min(h, 346);
        // setPixels runs on the UI thread, so frame is not changed while onDraw is drawing it; it
        // holds scratch's lock, so the next copy can't change scratch while it is read.
        post(() -> {
            synchronized (scratch) { frame.setPixels(scratch, 0, rw, 0, 0, rw, rh); }
            invalidate();
        });
    }

    @Override
    public void presentLoading(final int percent, final String message) {
        // A null message becomes a default text.
        final String msg = message == null ? "Loading..." : message;
        post(() -> {
            // Draws straight into frame, so the loading screen replaces the last game frame until
            // the next present(). It runs on the UI thread, as setPixels does, so the two never
            // overlap.
            Canvas c = new Canvas(frame);
            c.drawColor(Color.BLACK);
            uiPaint.setStyle(Paint.Style.FILL);
            uiPaint.setColor(Color.rgb(0xC6, 0xC6, 0xC6));
            uiPaint.setTextAlign(Paint.Align.CENTER);
            uiPaint.setTextSize(22f);
            c.drawText("ClassicKBD", 256, 100, uiPaint);
            uiPaint.setTextSize(14f);
            uiPaint.setColor(Color.rgb(0xA0, 0xA0, 0xA0));
            c.drawText("Old World", 256, 122, uiPaint);

            int barX = 117;
            int barY = 160;
            // The bar is 277 wide, from x=117 to 394, which centres it near the text's x=256. The
            // outline is drawn 2 to 3 pixels outside it.
            int barW = 280 - 3;
            int barH = 20;
            uiPaint.setStyle(Paint.Style.STROKE);
            uiPaint.setColor(Color.rgb(0x84, 0x84, 0x84));
            c.drawRect(barX - 2, barY - 2, barX + barW + 3, barY + barH + 3, uiPaint);
            // A negative percent draws only the outline; the activity uses this for error
            // messages. Other values are clamped to 0..100. Example: 50 gives fillW = 50*277/100 =
            // 138.
            if (percent >= 0) {
                int fillW = (Math.max(0, Math.min(100, percent)) * barW) / 100;
                uiPaint.setStyle(Paint.Style.FILL);
                uiPaint.setColor(Color.rgb(0x84, 0x84, 0x84));
                c.drawRect(barX, barY, barX + fillW, barY + barH, uiPaint);
            }

            uiPaint.setStyle(Paint.Style.FILL);
            uiPaint.setColor(Color.WHITE);
            uiPaint.setTextSize(12f);
            uiPaint.setTextAlign(Paint.Align.CENTER);
            // Lines start at y=200 and step by 16. Drawing stops after y=328, so at most 9 lines
            // appear.
            List<String> lines = wrapText(msg, uiPaint, 460);
            float ly = barY + 40;
            for (String line : lines) {
                if (ly > 330) break;
                c.drawText(line, 256, ly, uiPaint);
                ly += 16;
            }
            invalidate();
        });
    }

    /**
     * Newlines become spaces before the split. Empty tokens from repeated spaces are skipped. A
     * single word wider than maxWidth gets its own line without being broken. The result always
     * has at least one entry, and text made only of spaces comes back as itself.
     */
    private static List<String> wrapText(String text, Paint p, float maxWidth) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            out.add("");
            return out;
        }
        String[] words = text.replace('\n', ' ').split(" ");
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            if (w.isEmpty()) continue;
            String test = line.length() == 0 ? w : line + " " + w;
            if (p.measureText(test) <= maxWidth) {
                line.setLength(0);
                line.append(test);
            } else {
                if (line.length() > 0) out.add(line.toString());
                line.setLength(0);
                line.append(w);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        if (out.isEmpty()) out.add(text);
        return out;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null) {
            return;
        }
        // Letterboxing. On a 1920x1080 canvas the scale is min(3.75, 3.121) = 3.121, which gives
        // dw≈1598, left≈161 and top=0. OldInputImpl.mapX/mapY invert this same mapping.
        float scale = Math.min(canvas.getWidth() / 512f, canvas.getHeight() / 346f);
        float dw = 512f * scale;
        float dh = 346f * scale;
        float left = (canvas.getWidth() - dw) / 2f;
        float top = (canvas.getHeight() - dh) / 2f;
        canvas.drawBitmap(frame, null, new RectF(left, top, left + dw, top + dh), paint);
        // The flag is set and cleared by OldInputImpl; the button's hit test lives there too.
        if (AndroidSupport.keyboardVisible) {
            AndroidSendButton.draw(canvas, this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Drawing goes through onDraw rather than locking the surface's canvas, so a new surface
        // only needs a redraw.
        setWillNotDraw(false);
        invalidate();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true tells the input method that this view accepts text, which
        // onCreateInputConnection then supplies.
        return true;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back toggles the keyboard on key-down. Both down and up return true, so the IME does not
        // handle Back itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Runnable toggle = AndroidSupport.keyboardToggle;
                if (toggle != null) {
                    post(toggle);
                }
            }
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /** Accepts soft-keyboard text. See {@link GameInputConnection}. */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        GameInputConnection.applyEditorInfo(outAttrs);
        // Each key is forwarded to whatever typedChar holds when it arrives, normally
        // OldInputImpl.applyTypedChar. Keys are dropped while it is null.
        return new GameInputConnection(this, key -> {
            AndroidSupport.TypedChar tc = AndroidSupport.typedChar;
            if (tc != null) tc.onTyped(key);
        });
    }
}
