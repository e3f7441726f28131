/*
 * Shows three buttons that each start the K16, K16C or K16Y main screen and then finish this one.
 * The back key is the other way out: it disconnects and stops the FitnessService singleton before
 * the normal back handling runs.
 */
package com.talronex.k16.ui.activity;

import androidx.annotation.Nullable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.talronex.emsmaster.R;
import com.talronex.k16.fitness.service.FitnessService;

/**
 * Picks the K16, K16C or K16Y screen; the K16 service is already started by the caller.
 */
public class K16EntryActivity extends AppCompatActivity implements View.OnClickListener {

    Button btnK16;
    Button btnK16C;
    Button btnK16Y;

    private void setClickListeners() {
        btnK16.setOnClickListener(this);
        btnK16C.setOnClickListener(this);
        btnK16Y.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // An id other than the three buttons falls through with no action.
        switch (view.getId()) {
            case R.id.btnK16: {
                startActivity(new Intent(this, K16MainActivity.class));
                // Finishing removes this picker from the back stack, so leaving the chosen screen
                // does not return here.
                finish();
                break;
            }
            case R.id.btnK16C: {
                startActivity(new Intent(this, K16CMainActivity.class));
                finish();
                break;
            }
            case R.id.btnK16Y: {
                startActivity(new Intent(this, K16YMainActivity.class));
                finish();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Left without a screen: the K16 session started for it ends, as K16C's Return ends it.
        FitnessService.getInstance().disconnect();
        // The disconnect call comes before the stop; the picker buttons never reach this path,
        // since they finish the activity instead of going back.
        FitnessService.getInstance().stop();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_k16_entry);

        btnK16 = findViewById(R.id.btnK16);
        btnK16C = findViewById(R.id.btnK16C);
        btnK16Y = findViewById(R.id.btnK16Y);

        setClickListeners();
    }
}
