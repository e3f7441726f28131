/*
 * Shows a whole-second countdown number over a circular progress bar. setCountdown updates the
 * number and, only when the mode changes, recolors the text and the bar. startCountdown sets the
 * bar's max and current progress in milliseconds, then animates the progress linearly to zero. The
 * view holds at most one animator at a time: starting a new countdown cancels the previous one
 * first.
 */
package com.talronex.k23.ui.widget;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.talronex.emsmaster.R;

import java.util.Locale;

public class CountdownView extends FrameLayout {
    @BindView(R.id.tvwCountdown)
    TextView tvwCountdown;
    @BindView(R.id.pbrCountdown)
    CircleProgressBar pbrCountdown;

    /**
     * Starts at a value no caller is expected to pass, so the first setCountdown always applies a
     * color.
     */
    private int mode = Integer.MIN_VALUE;

    public CountdownView(@NonNull Context context) {
        this(context, null);
    }

    public CountdownView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.widget_k23_countdown_view, this, true);
        ButterKnife.bind(this);
        setBackgroundResource(R.drawable.k23_countdown_background);
    }

    private ObjectAnimator animator;

    public void setCountdown(int mode, int second) {
        if (this.mode != mode) {
            this.mode = mode;
            int color;
            // Mode 0 selects the pulse color; every other mode, including negative ones, gets the
            // pause color.
            switch (mode) {
                case 0:
                    color = ContextCompat.getColor(getContext(), R.color.colorPulse);
                    break;
                default:
                    color = ContextCompat.getColor(getContext(), R.color.colorPause);
                    break;
            }
            pbrCountdown.setProgressStartColor(color);
            pbrCountdown.setProgressEndColor(color);
            tvwCountdown.setTextColor(color);
        }

        // Locale.ENGLISH keeps ASCII digits whatever the device locale is.
        tvwCountdown.setText(String.format(Locale.ENGLISH, "%d", second));
    }

    public void startCountdown(int secondTotal, int secondCountdown) {
        cancelAnimation();
        // Progress is kept in milliseconds. For example, secondTotal 30 and secondCountdown 12
        // give max 30000 and progress 12000, and the animator then runs 12000 ms from 12000 down
        // to 0.
        pbrCountdown.setMax(secondTotal * 1000);
        pbrCountdown.setProgress(secondCountdown * 1000);

        // With a single target value, ObjectAnimator reads the start value from the current
        // progress set just above.
        animator = ObjectAnimator.ofInt(pbrCountdown, "progress", 0);
        animator.setInterpolator(new LinearInterpolator());
        // If either count is zero, the animator is created but never started, so the bar stays at
        // the progress set above.
        if (secondTotal != 0 && secondCountdown != 0) {
            animator.setDuration(secondCountdown * 1000);
            animator.start();
        }
    }

    /**
     * cancel stops the bar where it is rather than jumping to zero; clearing the field makes
     * repeated calls harmless.
     */
    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
