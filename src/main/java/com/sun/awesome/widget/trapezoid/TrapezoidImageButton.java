/*
 * Image button that takes a touch only where its drawn image is not transparent, so just the
 * visible shape, such as a trapezoid, responds. onTouchEvent asks hitTestPixel about the touch
 * point; a down event on a transparent pixel returns false, so the view does not take the gesture.
 * Every other event goes to the parent class.
 */
package com.sun.awesome.widget.trapezoid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sun.awesome.widget.alpha.AlphaImageButton;

/**
 * 梯形按钮
 */

public class TrapezoidImageButton extends AlphaImageButton {
    public TrapezoidImageButton(Context context) {
        super(context);
    }

    public TrapezoidImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrapezoidImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected boolean hitTestPixel(float x, float y) {
//         get the Bitmap
        Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // Renders the whole view into a fresh bitmap on each call, so the test sees exactly what
        // is drawn now.
        Canvas canvas = new Canvas(bm);
        draw(canvas);

        int px = (int) x;
        int py = (int) y;
        // points outside the view never hit
        if (px < 0 || px >= getWidth() || py < 0 || py >= getHeight()) {
            return false;
        }

//         get the color value of pixel
        int color = bm.getPixel(px, py);

        // Only the alpha byte counts: 0x00FFFFFF misses, while any nonzero alpha such as
        // 0x01000000 hits.
        if ((color & 0xff000000) == 0) {
            return false;
        }

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

//         check if the touching coordinate is transparent
        if (!hitTestPixel(event.getX(), event.getY())) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return false;
            }
        }

        return super.onTouchEvent(event);
    }

}
