/*
 * Displays a countdown number whose text colour depends on a mode value. setCountdown recolours
 * the text only when the mode differs from the last one applied, then always rewrites the number.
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

public class CCountdownView extends FrameLayout {
    @BindView(R.id.tvwCountdown) TextView tvwCountdown;

    /**
     * Integer.MIN_VALUE means no mode has been applied yet, so the first setCountdown call always
     * runs the colour switch.
     */
    private int mode = Integer.MIN_VALUE;

    public CCountdownView(@NonNull Context context) {
        this(context, null);
    }

    public CCountdownView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CCountdownView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.widget_k16c_countdown_view, this, true);

        ButterKnife.bind(this);
    }

    public void setCountdown(int mode, int countdownValue) {
        if (this.mode != mode) {
            this.mode = mode;

            // Only modes 0 and 1 have colours. Any other mode is still stored, but the previous
            // colour stays in place.
            switch (mode) {
                case 0:
                    tvwCountdown.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPulse));
                    break;

                case 1:
                    tvwCountdown.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPause));
                    break;
            }
        }

        // %02d pads to at least two digits: 7 becomes "07", 120 stays "120", and -3 stays "-3".
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        tvwCountdown.setText(String.format(Locale.ENGLISH, "%02d", countdownValue));
    }
}
