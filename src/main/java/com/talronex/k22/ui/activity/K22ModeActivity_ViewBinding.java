/*
 * Binds the mode picker's twelve views by id to the matching fields of its activity and clears
 * them again on unbind. The constructor must run after the activity's layout is set, because
 * lookups start at the root view. A missing or mistyped view throws during construction rather
 * than later. unbind works once: it drops its activity reference, then nulls every bound field,
 * and a repeat call throws.
 */
package com.talronex.k22.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

public class K22ModeActivity_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind; null here marks the binding as spent.
     */
    private K22ModeActivity target;

    @UiThread
    public K22ModeActivity_ViewBinding(K22ModeActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public K22ModeActivity_ViewBinding(K22ModeActivity target, View source) {
        this.target = target;

        target.btnBack = Utils.findRequiredViewAsType(source, R.id.btnBack, "field 'btnBack'", ImageButton.class);
        target.imgBattery = Utils.findRequiredViewAsType(source, R.id.imgBattery, "field 'imgBattery'", ImageView.class);
        target.btnBle = Utils.findRequiredViewAsType(source, R.id.btnBle, "field 'btnBle'", ImageButton.class);
        target.tvwClock = Utils.findRequiredViewAsType(source, R.id.tvwClock, "field 'tvwClock'", TextView.class);
        // The time buttons are bound as RepeatClickImageButton, so the layout must use that class
        // for these ids or the lookup throws.
        target.btnTimeInc = Utils.findRequiredViewAsType(source, R.id.btnTimeInc, "field 'btnTimeInc'", RepeatClickImageButton.class);
        target.btnTimeDec = Utils.findRequiredViewAsType(source, R.id.btnTimeDec, "field 'btnTimeDec'", RepeatClickImageButton.class);
        target.imgBody = Utils.findRequiredViewAsType(source, R.id.imgBody, "field 'imgBody'", ImageView.class);
        target.tvwMode = Utils.findRequiredViewAsType(source, R.id.tvwMode, "field 'tvwMode'", TextView.class);
        // All four mode buttons are required, since the activity tags each with its index and
        // selects one by that index.
        target.btnModeA = Utils.findRequiredViewAsType(source, R.id.btnModeA, "field 'btnModeA'", Button.class);
        target.btnModeB = Utils.findRequiredViewAsType(source, R.id.btnModeB, "field 'btnModeB'", Button.class);
        target.btnModeC = Utils.findRequiredViewAsType(source, R.id.btnModeC, "field 'btnModeC'", Button.class);
        target.btnModeD = Utils.findRequiredViewAsType(source, R.id.btnModeD, "field 'btnModeD'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        K22ModeActivity target = this.target;
        // Clearing twice is an error, so callers must keep to one unbind per binding.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.btnBack = null;
        target.imgBattery = null;
        target.btnBle = null;
        target.tvwClock = null;
        target.btnTimeInc = null;
        target.btnTimeDec = null;
        target.imgBody = null;
        target.tvwMode = null;
        target.btnModeA = null;
        target.btnModeB = null;
        target.btnModeC = null;
        target.btnModeD = null;
    }
}
