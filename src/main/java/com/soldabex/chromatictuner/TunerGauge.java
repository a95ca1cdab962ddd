/*
 * Draws a circular tuning dial whose scale turns under a fixed marker at the top, so the cents
 * deviation of the measured frequency from the target note is read at that marker. The owner calls
 * setBounds to fix the geometry, update to set the target note, its scale width and labels, and
 * setFrequency with each measurement, where 0 means no signal; draw then paints the background and
 * the scale. calcNeedleAngle runs once per drawn frame and moves needlePosition a limited step
 * toward the measured deviation, so the dial glides instead of jumping. update shares
 * needlePosition with it, shifting it by a whole 100 when the note moves to a neighbour so the
 * motion stays continuous.
 */
package com.soldabex.chromatictuner;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

public class TunerGauge {

    protected TunerGauge() {
        paint.setColor(0xEEDEDEDE);
    }

    /**
     * Index of the current note; modulo 12 it gives the note within an octave.
     */
    private int noteIndex = 0;

    private double targetFrequency = 0.0;

    private double centsRange = 0;

    private double frequency = 0;

    /**
     * Displayed deviation in cents, kept between frames; calcNeedleAngle eases it and update
     * shifts it.
     */
    private double needlePosition = 0;

    protected double getFrequency() {
        return frequency;
    }

    public void setFrequency(double value) {
        frequency = value;
    }

    private String centerLabel = "";

    private String leftLabel = "";

    private String rightLabel = "";

    /**
     * A change of exactly one note is the only case that moves the needle: a different pitch class
     * with an index gap below 2 means a gap of 1. Example: needle at +45 on note 9, update to note
     * 10 gives -55, the same pitch now measured from the higher note, so the dial keeps turning
     * instead of snapping back. Gaps of 2 or more, or of 12 (same pitch class), leave the needle
     * where it is.
     */
    protected void update(double targetFrequency, double centsRange, String centerLabel, int newNoteIndex, String leftTextLabel, String rightTextLabel) {
        double newTargetPosition = needlePosition;

        final int newNotePrintIdx = newNoteIndex % 12;
        final int oldNotePrintIdx = noteIndex % 12;

        final int idxDiff = noteIndex - newNoteIndex;
        final int absIdxDiff = idxDiff < 0 ? -idxDiff : idxDiff;
        if (newNotePrintIdx != oldNotePrintIdx && absIdxDiff < 2){
            if(newNoteIndex > noteIndex) {
                newTargetPosition = newTargetPosition - 100.0;
            } else if(newNoteIndex < noteIndex) {
                newTargetPosition = newTargetPosition + 100.0;
            }
        }

        noteIndex = newNoteIndex;
        needlePosition = newTargetPosition;
        this.targetFrequency = targetFrequency;
        this.centsRange = centsRange;
        this.centerLabel = centerLabel;
        this.leftLabel = leftTextLabel;
        this.rightLabel = rightTextLabel;
    }

    /**
     * Saving and restoring the canvas keeps the gauge's transforms away from later drawing; an
     * exception ends the frame with whatever was already painted.
     */
    public void draw(Canvas canvas) {
        try {
            int saveCount = canvas.save();

            drawBackground(canvas);
            drawScale(canvas);
            canvas.restoreToCount(saveCount);

        } catch (Throwable tr) {
        }
    }

    private Rect gaugeBounds = new Rect();

    private RectF fBounds = new RectF();

    private Rect textBounds = new Rect();

    private float centerX = 0, centerY = 0, radius = 0;

    /**
     * Example: bounds 0 to 600 wide with bottom 400 give radius 300 × 1.4142 ≈ 424.3, centerX 300
     * and centerY ≈ 450.9. The width is halved in int arithmetic, and the centre sits below the
     * bottom edge so only the upper arc falls inside the bounds.
     */
    protected void setBounds(Rect outerRect) {
        gaugeBounds.set(outerRect);
        radius = gaugeBounds.width() / 2;
        radius *= 1.4142f;
        centerX = (gaugeBounds.left + gaugeBounds.right) / 2;
        centerY = (gaugeBounds.bottom + 0.12f * radius);
    }

    /**
     * centsRange is the frequency width that maps to 100 on the scale: target 440, measured 443
     * and centsRange 26 give 100 × 3 / 26 ≈ 11.5, shown as +11.5. No signal keeps the last
     * position; centsRange ≤ 0 returns -50 without touching needlePosition, which also keeps the
     * division below from dividing by zero.
     */
    protected double calcNeedleAngle() {
        final double freq = getFrequency();
        if(freq == 0.0) {
            return needlePosition;
        }

        double diff = freq - targetFrequency;
        diff = diff < 0 ? -diff : diff;
        if(centsRange <= 0) {
            return -50;
        }
        double angle = 100.0 * diff / centsRange; // in cents
        // 50 cents is the limit
        angle = angle > 50 ? 50 : angle;
        // Direction
        if(freq < targetFrequency) {
            angle = -angle;
        }
        // Needle jumps straight to this position
        if(needlePosition == 0.0) {
            // Only an exact 0.0 stored position triggers the jump: before the first reading, or
            // whenever easing lands exactly on 0.
            needlePosition = angle;
            return angle;
        }

        // Calc inc value
        double diffPosition = angle - needlePosition;
        diffPosition = diffPosition < 0 ? -diffPosition : diffPosition;
        // The step grows with distance: needle at +20 and target -30 are 50 apart, so the step is
        // 0.2 + 1.6 = 1.8 per frame; inside ±10 it is halved to 0.9.
        double increment = 0.2 + 3.2 * diffPosition / 100.0;
        // Slow down small changes around target position
        if(needlePosition > -10 && needlePosition < 10) {
            increment = increment / 2;
        }
        // Move Needle position
        if(angle > needlePosition) {
            needlePosition = needlePosition + increment;
            // Clamped so the step never overshoots the target.
            if(needlePosition > angle) {
                needlePosition = angle;
            }
        } else if(angle < needlePosition) {
            needlePosition = needlePosition - increment;
            if(needlePosition < angle) {
                needlePosition = angle;
            }
        }

        return needlePosition;
    }

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    protected void drawBackground(Canvas canvas) {
        paint.setColor(0xff101010);
        paint.setStyle(Paint.Style.FILL_AND_STROKE); // Fill
        canvas.drawRect(gaugeBounds, paint);
    }

    protected float getScaleStrokeWidth() {
        // Example: a 350-pixel-high gauge draws its major ticks 5 pixels wide.
        return gaugeBounds.height() / 70.0f;
    }

    /**
     * Rotating the canvas lets every tick be drawn as the same vertical line at the top of the
     * circle, from tickStartY down to tickEndY.
     */
    protected void drawScale(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL_AND_STROKE); // Fill
        paint.setColor(0xff38353e);
        canvas.drawCircle(centerX, centerY, radius, paint);

        final int scaleTextColor = 0xff909090;
        final int scaleColor = 0xffdedede;
        final int scaleCenterColor = 0xff7cd7ff;
        final int lineColor = 0xffe86f3e;

        textPaint.setColor(scaleTextColor);

        paint.setColor(scaleColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getScaleStrokeWidth());
        final float tickStartX = centerX, tickStartY = centerY - radius,
            tickEndY = centerY - 0.85f * radius;
        final float centOffset = radius * 0.01f;
        final float thickOffset = radius * 0.15f;

        // Draw middle marker above the scale
        paint.setColor(lineColor);
        canvas.drawLine(tickStartX, tickStartY - centOffset, tickStartX, tickStartY - thickOffset - centOffset, paint);
        paint.setColor(scaleColor);

        final float needleAngle = (float)calcNeedleAngle();
        // 12° spans 10 cents, so each cent is 1.2°. The minus turns the scale against the
        // deviation, and the -60 puts the -50 tick five steps left of the marker. Example: needle
        // +20 gives a start of -84°, and the +20 tick, the eighth, lands at 0° under the marker.
        final float rotateAngle = -needleAngle * 120.0f / 100.0f;
        final float rotateStartAngle = -60.0f + rotateAngle;

        int saveCount = canvas.save();
        // Clipping keeps ticks and labels that rotate past the sides or bottom out of the area
        // around the gauge.
        canvas.clipRect(gaugeBounds);
        canvas.rotate(rotateStartAngle, centerX, centerY);

        final float textY = tickEndY + 1.1f * textPaint.getFontSpacing();
        final float textSize = (float)(radius * 0.06);
        final float textSizeCenter = (float)(radius * 0.15);
        textPaint.setTextSize(textSize);
        int val = -50;
        // Eleven ticks from -50 to +50, 12° apart; the zero tick carries the note name and takes
        // the highlight colour once a frequency is present.
        for(int i = 0; i <= 10; i++) {
            if(val == 0) {
                final int notePrintColor, wordPrintColor;
                if(0.0 == frequency) {
                    notePrintColor = scaleColor;
                    wordPrintColor = scaleTextColor;
                } else {
                    notePrintColor = scaleCenterColor;
                    wordPrintColor = scaleCenterColor;
                }

                paint.setColor(notePrintColor);
                canvas.drawLine(tickStartX, tickStartY, tickStartX, tickEndY, paint);
                paint.setColor(scaleColor);
                if(centerLabel != null) {
                    textPaint.setColor(wordPrintColor);
                    textPaint.setTextSize(textSizeCenter);
                    textPaint.getTextBounds(centerLabel, 0, centerLabel.length(), textBounds);
                    final float centerTextY = tickEndY + 1.1f * textPaint.getFontSpacing();
                    final float centerTxtX = centerX - textBounds.width() / 2;
                    canvas.drawText(centerLabel, centerTxtX, centerTextY, textPaint);
                    textPaint.setColor(scaleTextColor);
                    textPaint.setTextSize(textSize);
                }
            } else {
                canvas.drawLine(tickStartX, tickStartY, tickStartX, tickEndY, paint);
                final String valStr = "" + val;
                textPaint.getTextBounds(valStr, 0, valStr.length(), textBounds);
                final float tckTxtX = centerX - textBounds.width() / 2;
                canvas.drawText(valStr, tckTxtX, textY, textPaint);
            }

            val += 10;
            canvas.rotate(12.0f, centerX, centerY);
        }

        val = -40;
        // Continues from the first pass. This pass's 0 lands 120° clockwise from the centre, at
        // +100 cents, and carries rightLabel.
        for(int i = 0; i < 10; i++) {
            // Values here count from the next note up, so the tick 60 cents above the centre note
            // reads -40.
            canvas.drawLine(tickStartX, tickStartY, tickStartX, tickEndY, paint);
            // Print value near the tick
            if (val == 0) {
                paint.setColor(scaleColor);
                canvas.drawLine(tickStartX, tickStartY, tickStartX, tickEndY, paint);
                paint.setColor(scaleColor);
                if(rightLabel != null) {
                    textPaint.setColor(scaleTextColor);
                    textPaint.setTextSize(textSizeCenter);
                    textPaint.getTextBounds(rightLabel, 0, rightLabel.length(), textBounds);
                    final float centerTextY = tickEndY + 1.1f * textPaint.getFontSpacing();
                    final float centerTxtX = centerX - textBounds.width() / 2;
                    canvas.drawText(rightLabel, centerTxtX, centerTextY, textPaint);
                    textPaint.setColor(scaleTextColor);
                    textPaint.setTextSize(textSize);
                }
            } else {
                final String valStr = "" + val;
                textPaint.getTextBounds(valStr, 0, valStr.length(), textBounds);
                final float tckTxtX = centerX - textBounds.width() / 2;
                canvas.drawText(valStr, tckTxtX, textY, textPaint);
            }

            val += 10;
            canvas.rotate(12.0f, centerX, centerY);
        }

        val = -40;
        // This pass's 0 lands at -100 cents and carries leftLabel. The three passes total 30 ×
        // 12° = 360°.
        for(int i = 0; i < 9; i++) {
            canvas.drawLine(tickStartX, tickStartY, tickStartX, tickEndY, paint);
            // Print value near the tick
            if (val == 0) {
                paint.setColor(scaleColor);
                canvas.drawLine(tickStartX, tickStartY, tickStartX, tickEndY, paint);
                paint.setColor(scaleColor);
                if(leftLabel != null) {
                    textPaint.setColor(scaleTextColor);
                    textPaint.setTextSize(textSizeCenter);
                    textPaint.getTextBounds(leftLabel, 0, leftLabel.length(), textBounds);
                    final float centerTextY = tickEndY + 1.1f * textPaint.getFontSpacing();
                    final float centerTxtX = centerX - textBounds.width() / 2;
                    canvas.drawText(leftLabel, centerTxtX, centerTextY, textPaint);
                    textPaint.setColor(scaleTextColor);
                    textPaint.setTextSize(textSize);
                }
            } else {
                final String valStr = "" + val;
                textPaint.getTextBounds(valStr, 0, valStr.length(), textBounds);
                final float tckTxtX = centerX - textBounds.width() / 2;
                canvas.drawText(valStr, tckTxtX, textY, textPaint);
            }
            // Continue
            val += 10;
            canvas.rotate(12.0f, centerX, centerY);
        }
        canvas.restoreToCount(saveCount);

        // Minor ticks
        final float tickEndYMinor = centerY - radius * 0.95f;
        paint.setStrokeWidth(1.0f);
        saveCount = canvas.save();
        canvas.rotate(rotateStartAngle, centerX, centerY);
        // 150 steps of 2.4° cover the full turn, one step per 2 cents; rotating before each tick
        // puts the first minor tick 2 cents past the -50 mark.
        for(int i = 1; i <= 150; i++) {
            boolean drawThisTick = true;
            canvas.rotate(2.4f, centerX, centerY);
            final int mod = i % 5;
            // Every fifth position is covered by a major tick
            if(mod == 0) {
                drawThisTick = false;
            }
            if(drawThisTick) {
                canvas.drawLine(tickStartX, tickStartY, tickStartX, tickEndYMinor, paint);
            }
        }
        canvas.restoreToCount(saveCount);

        // Border
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setStyle(Paint.Style.FILL_AND_STROKE); // Fill
        paint.setColor(0xff101010);
        canvas.drawCircle(centerX, centerY, radius * 0.35f, paint);
    }
}
