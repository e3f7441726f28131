/*
 * Shows a zero-padded seconds countdown whose text colour follows a phase code. display is the
 * only update path: it caches the last phase so that the colour is set only when the phase
 * changes, and it writes the number on every call.
 */
package com.talronex.k23c.ui.widget;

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
    @BindView(R.id.tvwCountdown)
    TextView tvwCountdown;

    /**
     * Starts at Integer.MIN_VALUE, so the first call with phase 0 or 1 always sets a colour.
     */
    private int state = Integer.MIN_VALUE;

    public CountdownView(@NonNull Context context) {
        this(context, null);
    }

    public void display(int state, int secondsLeft) {
        // A phase other than 0 or 1 is still cached, but it leaves the current colour as it was.
        if (this.state != state) {
            this.state = state;
            // 0 = pulse phase, 1 = pause phase
            switch (state) {
                case 0:
                    tvwCountdown.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPulse));
                    break;
                case 1:
                    tvwCountdown.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPause));
                    break;
            }
        }
        // Pads to width two, so 5 gives "05" and 120 stays "120"; Locale.ENGLISH keeps the digits
        // ASCII.
        tvwCountdown.setText(String.format(Locale.ENGLISH, "%02d", secondsLeft));
    }

    public CountdownView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.widget_k23c_countdown_view, this, true);
        ButterKnife.bind(this);
    }
}
