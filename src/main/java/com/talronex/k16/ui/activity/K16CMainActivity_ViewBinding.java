/*
 * Binds the activity's @BindView fields to the views in its layout and clears them again; this is
 * the binding that ButterKnife.bind uses in K16CMainActivity.onCreate. Construction looks up each
 * of the 22 required views by id and assigns it to the target field. unbind nulls those fields and
 * detaches the target, and a second unbind throws.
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
import com.talronex.k16.ui.widget.CCountdownView;
import com.talronex.k16.ui.widget.CStrengthView;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

public class K16CMainActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; unbind uses null as its already-unbound marker.
     */
    private K16CMainActivity target;

    @UiThread
    public K16CMainActivity_ViewBinding(K16CMainActivity target) {
        // The activity form searches the window's decor view, so the content view must already be
        // set, as onCreate does before calling ButterKnife.bind.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public K16CMainActivity_ViewBinding(K16CMainActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent from source or the view has another type, and the
        // quoted field name appears in that error.
        target.tvwClock = Utils.findRequiredViewAsType(source, R.id.tvwClock, "field 'tvwClock'", TextView.class);
        target.tvwBle = Utils.findRequiredViewAsType(source, R.id.tvwBle, "field 'tvwBle'", TextView.class);
        target.imgBle = Utils.findRequiredViewAsType(source, R.id.imgBle, "field 'imgBle'", ImageView.class);
        target.imgBattery = Utils.findRequiredViewAsType(source, R.id.imgBattery, "field 'imgBattery'", ImageView.class);
        target.cvwCountdown = Utils.findRequiredViewAsType(source, R.id.cvwCountdown, "field 'cvwCountdown'", CCountdownView.class);
        target.btnDec = Utils.findRequiredViewAsType(source, R.id.btnDec, "field 'btnDec'", RepeatClickImageButton.class);
        target.btnInc = Utils.findRequiredViewAsType(source, R.id.btnInc, "field 'btnInc'", RepeatClickImageButton.class);
        target.btnReset = Utils.findRequiredViewAsType(source, R.id.btnReset, "field 'btnReset'", ImageButton.class);
        target.btnActive = Utils.findRequiredViewAsType(source, R.id.btnActive, "field 'btnActive'", ImageButton.class);
        target.btnReturn = Utils.findRequiredViewAsType(source, R.id.btnReturn, "field 'btnReturn'", ImageButton.class);
        target.btnAll = Utils.findRequiredViewAsType(source, R.id.btnAll, "field 'btnAll'", ImageButton.class);
        target.btnMenu = Utils.findRequiredViewAsType(source, R.id.btnMenu, "field 'btnMenu'", ImageButton.class);
        target.svwUnit1 = Utils.findRequiredViewAsType(source, R.id.svwUnit1, "field 'svwUnit1'", CStrengthView.class);
        target.svwUnit2 = Utils.findRequiredViewAsType(source, R.id.svwUnit2, "field 'svwUnit2'", CStrengthView.class);
        target.svwUnit3 = Utils.findRequiredViewAsType(source, R.id.svwUnit3, "field 'svwUnit3'", CStrengthView.class);
        target.svwUnit4 = Utils.findRequiredViewAsType(source, R.id.svwUnit4, "field 'svwUnit4'", CStrengthView.class);
        target.svwUnit5 = Utils.findRequiredViewAsType(source, R.id.svwUnit5, "field 'svwUnit5'", CStrengthView.class);
        target.svwUnit6 = Utils.findRequiredViewAsType(source, R.id.svwUnit6, "field 'svwUnit6'", CStrengthView.class);
        target.svwUnit7 = Utils.findRequiredViewAsType(source, R.id.svwUnit7, "field 'svwUnit7'", CStrengthView.class);
        target.svwUnit8 = Utils.findRequiredViewAsType(source, R.id.svwUnit8, "field 'svwUnit8'", CStrengthView.class);
        target.svwUnit9 = Utils.findRequiredViewAsType(source, R.id.svwUnit9, "field 'svwUnit9'", CStrengthView.class);
        target.svwUnit10 = Utils.findRequiredViewAsType(source, R.id.svwUnit10, "field 'svwUnit10'", CStrengthView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // Reads and clears target first, so a repeated call fails with IllegalStateException
        // instead of touching released views.
        K16CMainActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Nulling the fields drops the activity's references to its views; any later use of them
        // in the activity sees null.
        target.tvwClock = null;
        target.tvwBle = null;
        target.imgBle = null;
        target.imgBattery = null;
        target.cvwCountdown = null;
        target.btnDec = null;
        target.btnInc = null;
        target.btnReset = null;
        target.btnActive = null;
        target.btnReturn = null;
        target.btnAll = null;
        target.btnMenu = null;
        target.svwUnit1 = null;
        target.svwUnit2 = null;
        target.svwUnit3 = null;
        target.svwUnit4 = null;
        target.svwUnit5 = null;
        target.svwUnit6 = null;
        target.svwUnit7 = null;
        target.svwUnit8 = null;
        target.svwUnit9 = null;
        target.svwUnit10 = null;
    }
}
