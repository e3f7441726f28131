/*
 * Shows a countdown number whose text colour follows a mode value. setCountdown sets the colour
 * only when the mode changes from the last one stored, and it rewrites the digits on every call.
 */
package com.talronex.k16.ui.widget;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.emsmaster.R;

import java.util.Locale;

public class CountdownView extends FrameLayout {
    @BindView(R.id.tvwCountdown) TextView tvwCountdown;

    /**
     * Integer.MIN_VALUE stands for no mode applied yet, so any first mode, including 0, triggers
     * the colour switch.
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

        LayoutInflater.from(context).inflate(R.layout.widget_k16_countdown_view, this, true);

        ButterKnife.bind(this);
    }

    public void setCountdown(int mode, int countdownValue) {
        if (this.mode != mode) {
            this.mode = mode;

            // Only modes 0 and 1 set a colour. Other modes are remembered, but the text keeps its
            // previous colour.
            switch (mode) {
                case 0:
                    tvwCountdown.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPulse));
                    break;

                case 1:
                    tvwCountdown.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPause));
                    break;
            }
        }

        // Pads to two digits with a leading zero: 5 shows as "05" and 100 as "100". Locale.ENGLISH
        // keeps ASCII digits on any device locale.
        tvwCountdown.setText(String.format(Locale.ENGLISH, "%02d", countdownValue));
    }
}
