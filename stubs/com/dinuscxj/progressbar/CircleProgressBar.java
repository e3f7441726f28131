/*
 * Draws a ProgressBar's value as a stroked ring: a faint full circle, then an arc swept clockwise
 * from the top over 360 × progress / max degrees, shaded from the start colour to the end colour
 * across the arc alone (progress 25 of 100 gives 90 degrees).
 */
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A small stand-in for the CircleProgressBar library, which can't be had, written from its
 * callers: a ProgressBar that draws its progress as a ring from 12 o'clock, between a start and an
 * end colour. The horizontal style measures wrap_content 20dp high, so layouts give it an exact
 * size.
 */
public class CircleProgressBar extends ProgressBar {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progressStartColor = 0xFF33B5E5;
    private int progressEndColor = 0xFF33B5E5;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        float strokeWidth = 4 * getResources().getDisplayMetrics().density;
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(0x33FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    public void setProgressStartColor(int color) {
        progressStartColor = color;
        invalidate();
    }

    public void setProgressEndColor(int color) {
        progressEndColor = color;
        invalidate();
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        invalidate();
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float inset = progressPaint.getStrokeWidth() / 2;
        rect.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(rect, backgroundPaint);

        int max = getMax();
        float sweep = max > 0 ? 360f * getProgress() / max : 0;
        if (sweep <= 0) {
            return;
        }
        SweepGradient gradient = new SweepGradient(rect.centerX(), rect.centerY(),
                new int[]{progressStartColor, progressEndColor}, new float[]{0, sweep / 360f});
        Matrix matrix = new Matrix();
        matrix.setRotate(-90, rect.centerX(), rect.centerY());
        gradient.setLocalMatrix(matrix);
        progressPaint.setShader(gradient);
        canvas.drawArc(rect, -90, sweep, false, progressPaint);
    }
}
