package com.zenvivel.android.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The on-screen Send button shown while the soft keyboard is up: a box in the view's bottom-right
 * corner that acts as Enter. draw and hit use the same rectangle, in view coordinates.
 */
public final class AndroidSendButton {
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    private AndroidSendButton() {
    }

    private static RectF bounds(View view) {
        float w = Math.max(96f, view.getWidth() / 8f);
        float h = Math.max(48f, view.getHeight() / 10f);
        float right = view.getWidth() - 8f;
        float bottom = view.getHeight() - 8f;
        return new RectF(right - w, bottom - h, right, bottom);
    }

    public static void draw(Canvas canvas, View view) {
        RectF r = bounds(view);
        PAINT.setStyle(Paint.Style.FILL);
        PAINT.setColor(Color.rgb(0x1E, 0x6E, 0x2E));
        canvas.drawRoundRect(r, 8f, 8f, PAINT);
        PAINT.setStyle(Paint.Style.STROKE);
        PAINT.setColor(Color.WHITE);
        canvas.drawRoundRect(r, 8f, 8f, PAINT);
        PAINT.setStyle(Paint.Style.FILL);
        PAINT.setTextAlign(Paint.Align.CENTER);
        PAINT.setTextSize(r.height() * 0.45f);
        canvas.drawText("Send", r.centerX(), r.centerY() + r.height() * 0.16f, PAINT);
    }

    public static boolean hit(View view, float x, float y) {
        return bounds(view).contains(x, y);
    }
}
