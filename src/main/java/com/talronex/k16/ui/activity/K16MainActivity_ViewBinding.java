/*
 * Connects each view field of K16MainActivity to the layout view with the matching id, and unbind
 * clears them again. Every field is filled through findRequiredViewAsType, which fails when a view
 * is missing or has the wrong type. unbind may be called only once per binding.
 */
package com.talronex.k16.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;
import com.talronex.k16.ui.widget.BodyBackView;
import com.talronex.k16.ui.widget.BodyFrontView;
import com.talronex.k16.ui.widget.CountdownView;
import com.talronex.k16.ui.widget.TurntableView;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

public class K16MainActivity_ViewBinding implements Unbinder {
    private K16MainActivity target;

    /**
     * Without an explicit root, the activity's window decor view is searched, so the content view
     * must already be set.
     */
    @UiThread
    public K16MainActivity_ViewBinding(K16MainActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public K16MainActivity_ViewBinding(K16MainActivity target, View source) {
        // The target is kept only so unbind can clear it; the field name passed with each lookup
        // labels the error when a view is missing.
        this.target = target;

        target.btnBle = Utils.findRequiredViewAsType(source, R.id.btnBle, "field 'btnBle'", ImageButton.class);
        target.imgBattery = Utils.findRequiredViewAsType(source, R.id.imgBattery, "field 'imgBattery'", ImageView.class);
        target.tvwMode = Utils.findRequiredViewAsType(source, R.id.tvwMode, "field 'tvwMode'", TextView.class);
        target.tvwClock = Utils.findRequiredViewAsType(source, R.id.tvwClock, "field 'tvwClock'", TextView.class);
        target.cvwCountdown = Utils.findRequiredViewAsType(source, R.id.cvwCountdown, "field 'cvwCountdown'", CountdownView.class);
        target.bdyFront = Utils.findRequiredViewAsType(source, R.id.bdyFront, "field 'bdyFront'", BodyFrontView.class);
        target.bdyBack = Utils.findRequiredViewAsType(source, R.id.bdyBack, "field 'bdyBack'", BodyBackView.class);
        target.ttbUnits = Utils.findRequiredViewAsType(source, R.id.ttbUnits, "field 'ttbUnits'", TurntableView.class);
        target.btnMenu = Utils.findRequiredViewAsType(source, R.id.btnMenu, "field 'btnMenu'", ImageButton.class);
        target.btnDec = Utils.findRequiredViewAsType(source, R.id.btnDec, "field 'btnDec'", RepeatClickImageButton.class);
        target.btnInc = Utils.findRequiredViewAsType(source, R.id.btnInc, "field 'btnInc'", RepeatClickImageButton.class);
        target.btnReset = Utils.findRequiredViewAsType(source, R.id.btnReset, "field 'btnReset'", ImageButton.class);
        target.btnAll = Utils.findRequiredViewAsType(source, R.id.btnAll, "field 'btnAll'", ImageButton.class);
        target.btnReturn = Utils.findRequiredViewAsType(source, R.id.btnReturn, "field 'btnReturn'", ImageButton.class);
        target.btnActive = Utils.findRequiredViewAsType(source, R.id.btnActive, "field 'btnActive'", ImageButton.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // A second call finds target null and throws; the reference is dropped before the fields
        // are cleared, so this binding no longer holds the activity.
        K16MainActivity target = this.target;

        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.btnBle = null;
        target.imgBattery = null;
        target.tvwMode = null;
        target.tvwClock = null;
        target.cvwCountdown = null;
        target.bdyFront = null;
        target.bdyBack = null;
        target.ttbUnits = null;
        target.btnMenu = null;
        target.btnDec = null;
        target.btnInc = null;
        target.btnReset = null;
        target.btnAll = null;
        target.btnReturn = null;
        target.btnActive = null;
    }
}
