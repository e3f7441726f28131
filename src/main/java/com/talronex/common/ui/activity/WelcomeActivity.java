/*
 * Splash screen that shows a seconds label, counts it down from a background timer and then opens
 * LoginActivity, unless a tap on the layout opens it first. The timer thread only posts work to
 * the UI thread, where countdownTimer is also read and cleared, so the field is only touched from
 * one thread. onDestroy cancels whatever timer is still running.
 */
package com.talronex.common.ui.activity;

import androidx.annotation.Nullable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.emsmaster.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends AppCompatActivity {
    @BindView(R.id.imgLogo)
    ImageView imgLogo;
    @BindView(R.id.layWelcome)
    RelativeLayout layWelcome;
    @BindView(R.id.tvwTime)
    TextView tvwTime;

    private Timer countdownTimer;
    private static final int TICK_STEP = 1;

    private void navigateToLogin() {
        // A tap and the last tick may both arrive before onDestroy; only the first opens login.
        if (isFinishing()) return;
        startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
        finish();
    }

    private void startCountdown() {
        if (countdownTimer == null) {
            // A daemon timer, so its thread does not keep the process alive; the null check above
            // keeps a second call from starting another one.
            countdownTimer = new Timer(true);
            // The first tick fires after 2000 ms and then every 1000 ms: from "03" the label shows
            // "02" at 2 s and "01" at 3 s, and the 4 s tick reaches 0 and opens login.
            countdownTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The label itself holds the remaining seconds, so it must always
                            // contain a parseable integer such as "03".
                            // A tick posted before the cancel below or in onDestroy does nothing.
                            if (countdownTimer == null)
                                return;
                            int secondsLeft = Integer.valueOf(tvwTime.getText().toString()) - TICK_STEP;
                            if (secondsLeft <= 0) {
                                // Cancelled and cleared before navigating, so later queued ticks
                                // hit the null check and onDestroy finds nothing left to cancel.
                                countdownTimer.cancel();
                                countdownTimer = null;
                                navigateToLogin();
                            } else {
                                tvwTime.setText(String.format(Locale.ENGLISH, "%02d", secondsLeft));
                            }
                        }
                    });
                }
            }, 2000, 1000);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_welcome);
        ButterKnife.bind(this);
        tvwTime.setText("03");
        layWelcome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToLogin();
            }
        });
        startCountdown();
    }

    @Override
    protected void onDestroy() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        super.onDestroy();
    }
}
