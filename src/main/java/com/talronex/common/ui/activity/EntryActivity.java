/*
 * Product picker screen. Each of five buttons starts one product family's fitness service, gives
 * it a protocol number from resources, opens that family's main screen and then closes the picker.
 * onCreate inflates the layout, binds the buttons through ButterKnife and registers this activity
 * as their only click listener. onClick routes by view id to one of the open methods. In each open
 * method the family's mode store is initialized before its service starts, and the service is
 * configured only after `start()`.
 */
package com.talronex.common.ui.activity;

import androidx.annotation.Nullable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.common.app.MeridaApplication;
import com.talronex.emsmaster.R;
import com.talronex.k16.config.DeviceModes;
import com.talronex.k16.fitness.service.FitnessService;
import com.talronex.k16.ui.activity.K16MainActivity;
import com.talronex.k21.ui.activity.K21MainActivity;
import com.talronex.k22.ui.activity.K22MainActivity;
import com.talronex.k23.ui.activity.K23MainActivity;
import com.talronex.k23c.ui.activity.K23CMainActivity;
import com.talronex.k23.config.DeviceModeFactory;

public class EntryActivity extends AppCompatActivity implements View.OnClickListener {


    @BindView(R.id.btnProduct1)
    Button btnProduct1;
    @BindView(R.id.btnProduct2)
    Button btnProduct2;
    @BindView(R.id.btnProduct3)
    Button btnProduct3;
    @BindView(R.id.btnProduct4)
    Button btnProduct4;
    @BindView(R.id.btnProduct5)
    Button btnProduct5;


    /**
     * `DeviceModes.init` runs first, so the mode passed to the config comes from the store after
     * init has run with this context. The limit pair is 10 * 60 = 600 and 60. Only this family
     * gets a mode, a limit flag and a limit pair; the other families get just a protocol.
     */
    private void openK16Main() {
        DeviceModes.init(this);
        FitnessService.getInstance().start();
        FitnessService.getInstance().getK13Config().setMode(DeviceModes.getCurrentMode());
        FitnessService.getInstance().getK13Config().setLimitEnabled(getResources().getBoolean(R.bool.limited));
        FitnessService.getInstance().getK13Config().setProtocol(getResources().getInteger(R.integer.k16_protocol));
        FitnessService.getInstance().getK13Config().setLimitTime(10 * 60, 60);
        startActivity(new Intent(this, K16MainActivity.class));
        // Finishing right after starting the product screen takes the picker off the back stack,
        // so Back from that screen does not return here.
        finish();
    }

    private void openK21Main() {
        com.talronex.k21.config.DeviceModeManager.init(this);
        com.talronex.k21.fitness.service.FitnessService.getInstance().start();
        com.talronex.k21.fitness.service.FitnessService.getInstance().getK21Config().setProtocol(
                getResources().getInteger(R.integer.k21_protocol)
        );
        startActivity(new Intent(this, K21MainActivity.class));
        finish();
    }

    private void openK22Main() {
        com.talronex.k22.config.DeviceModeManager.init(this);
        com.talronex.k22.fitness.service.FitnessService.getInstance().start();
        com.talronex.k22.fitness.service.FitnessService.getInstance().getK22Config().setProtocol(
                getResources().getInteger(R.integer.k22_protocol)
        );
        startActivity(new Intent(this, K22MainActivity.class));
        finish();
    }

    /**
     * The static `useK23Classic` flag picks between two separate mode and service stacks. The same
     * flag is read again to pick the activity class, so the configured service and the opened
     * screen belong to the same stack as long as the flag does not change in between.
     */
    private void openK23Main() {
        if (MeridaApplication.useK23Classic) {
            com.talronex.k23c.config.K23ModeManager.init(this);
            com.talronex.k23c.fitness.service.FitnessService.getInstance().start();
            com.talronex.k23c.fitness.service.FitnessService.getInstance().getK23Config().setProtocol(
                    getResources().getInteger(R.integer.k23_protocol)
            );
        } else {
            DeviceModeFactory.init(this);
            com.talronex.k23.fitness.service.FitnessService.getInstance().start();
            com.talronex.k23.fitness.service.FitnessService.getInstance().getK23Config().setProtocol(
                    getResources().getInteger(R.integer.k23_protocol)
            );
        }
        startActivity(new Intent(this, MeridaApplication.useK23Classic ? K23CMainActivity.class : K23MainActivity.class));
        finish();
    }

    private void setClickListeners() {
        btnProduct1.setOnClickListener(this);
        btnProduct2.setOnClickListener(this);
        btnProduct3.setOnClickListener(this);
        btnProduct4.setOnClickListener(this);
        btnProduct5.setOnClickListener(this);
    }

    /**
     * The tapped button is marked selected, and the activity finishes right after, so the mark is
     * never cleared. Buttons 3 and 4 both open K21. Button 1 opens K22, button 2 opens K23 and
     * button 5 opens K16. An id that matches no case does nothing.
     */
    @Override
    public void onClick(View view) {
        view.setSelected(true);

        switch (view.getId()) {
            case R.id.btnProduct1: {
                openK22Main();
                break;
            }
            case R.id.btnProduct2: {
                openK23Main();
                break;
            }
            case R.id.btnProduct3: {
                openK21Main();
                break;
            }
            case R.id.btnProduct4: {
                openK21Main();
                break;
            }
            case R.id.btnProduct5: {
                openK16Main();
                break;
            }
        }
    }

    /**
     * The order matters: the layout must exist before binding, and binding must happen before
     * `setClickListeners`. Otherwise the button fields are still null and registering the
     * listeners throws NullPointerException.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_entry);

        ButterKnife.bind(this);

        setClickListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
