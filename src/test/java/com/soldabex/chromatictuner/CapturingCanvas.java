/*
 * Draws the view once, in the constructor, into a bitmap of the view's size; the two overrides
 * record what passes through and then draw as usual.
 */
package com.soldabex.chromatictuner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/** Draws a view and keeps each text it draws with its colour, and its first rotation. */
final class CapturingCanvas extends Canvas {
    /**
     * A text drawn twice keeps the colour of its last draw.
     */
    final Map<String, Integer> texts = new LinkedHashMap<>();
    Float firstRotation = null;

    private CapturingCanvas(View view) {
        // The view must already be laid out, since a width or height of 0 makes createBitmap
        // throw.
        super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(this);
    }

    static CapturingCanvas draw(View view) {
        return new CapturingCanvas(view);
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        texts.put(text, paint.getColor());
        super.drawText(text, x, y, paint);
    }

    @Override
    public void rotate(float degrees) {
        if (firstRotation == null) {
            firstRotation = degrees;
        }
        super.rotate(degrees);
    }

    /** Cents the gauge's scale is turned by: it starts at -60 degrees, and 100 cents are 120. */
    double cents() {
        // A first rotation of -72 degrees gives -(-72 + 60) / 1.2 = 10 cents, and -60 gives 0.
        // Call this only once something has rotated, since firstRotation is null until then.
        return -(firstRotation + 60) / 1.2;
    }
}
