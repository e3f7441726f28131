/*
 * Connects the main screen's activity fields to the views in its layout and releases them again.
 * The constructor looks up twenty-two views by resource id under one root view. It stores each
 * one, checked against the field's type, in a field of the target activity. unbind drops its
 * activity reference first and then nulls every one of those fields. The constructor must run
 * after the layout is inflated, and unbind may run only once per binding.
 */
package com.talronex.k22.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.talronex.emsmaster.R;
import com.talronex.k22.ui.widget.ModeValueView;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

public class K22MainActivity_ViewBinding implements Unbinder {
    /**
     * Activity whose fields were filled; unbind sets this to null, and a null here is how a second
     * unbind is detected.
     */
    private K22MainActivity target;

    @UiThread
    public K22MainActivity_ViewBinding(K22MainActivity target) {
        // Uses the window's decor view as the search root, so the activity's content view must
        // already be set or every required lookup below fails.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public K22MainActivity_ViewBinding(K22MainActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent under source or the view is not of the given
        // class, and the quoted field text only names the field in that error. The fields are
        // assigned directly from this class, so they cannot be private in the activity.
        target.imgTitle = Utils.findRequiredViewAsType(source, R.id.imgTitle, "field 'imgTitle'", ImageView.class);
        target.btnBack = Utils.findRequiredViewAsType(source, R.id.btnBack, "field 'btnBack'", ImageButton.class);
        target.imgBattery = Utils.findRequiredViewAsType(source, R.id.imgBattery, "field 'imgBattery'", ImageView.class);
        target.btnBle = Utils.findRequiredViewAsType(source, R.id.btnBle, "field 'btnBle'", ImageButton.class);
        target.tvwClock = Utils.findRequiredViewAsType(source, R.id.tvwClock, "field 'tvwClock'", TextView.class);
        target.btnInc = Utils.findRequiredViewAsType(source, R.id.btnInc, "field 'btnInc'", RepeatClickImageButton.class);
        target.btnDec = Utils.findRequiredViewAsType(source, R.id.btnDec, "field 'btnDec'", RepeatClickImageButton.class);
        target.btnActive = Utils.findRequiredViewAsType(source, R.id.btnActive, "field 'btnActive'", ImageButton.class);
        target.pbrStrength = Utils.findRequiredViewAsType(source, R.id.pbrStrength, "field 'pbrStrength'", CircleProgressBar.class);
        target.tvwStrength = Utils.findRequiredViewAsType(source, R.id.tvwStrength, "field 'tvwStrength'", TextView.class);
        target.imgBody = Utils.findRequiredViewAsType(source, R.id.imgBody, "field 'imgBody'", ImageView.class);
        target.tvwMode = Utils.findRequiredViewAsType(source, R.id.tvwMode, "field 'tvwMode'", TextView.class);
        // mvwValue1 to mvwValue6 share one class but each has its own id, so all six must exist in
        // the layout.
        target.mvwValue1 = Utils.findRequiredViewAsType(source, R.id.mvwValue1, "field 'mvwValue1'", ModeValueView.class);
        target.mvwValue2 = Utils.findRequiredViewAsType(source, R.id.mvwValue2, "field 'mvwValue2'", ModeValueView.class);
        target.mvwValue3 = Utils.findRequiredViewAsType(source, R.id.mvwValue3, "field 'mvwValue3'", ModeValueView.class);
        target.mvwValue4 = Utils.findRequiredViewAsType(source, R.id.mvwValue4, "field 'mvwValue4'", ModeValueView.class);
        target.mvwValue5 = Utils.findRequiredViewAsType(source, R.id.mvwValue5, "field 'mvwValue5'", ModeValueView.class);
        target.mvwValue6 = Utils.findRequiredViewAsType(source, R.id.mvwValue6, "field 'mvwValue6'", ModeValueView.class);
        target.layParam3 = Utils.findRequiredViewAsType(source, R.id.layParam3, "field 'layParam3'", LinearLayout.class);
        target.tvwRuntime = Utils.findRequiredViewAsType(source, R.id.tvwRuntime, "field 'tvwRuntime'", TextView.class);
        target.tvwId = Utils.findRequiredViewAsType(source, R.id.tvwId, "field 'tvwId'", TextView.class);
        target.imgLock = Utils.findRequiredViewAsType(source, R.id.imgLock, "field 'imgLock'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // Copies the reference into a local before clearing it, so the nulling below still reaches
        // the activity.
        K22MainActivity target = this.target;
        // A second call finds null here and throws instead of doing nothing.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // After this the activity holds none of the bound views, and any code in it that reads
        // these fields sees null.
        target.imgTitle = null;
        target.btnBack = null;
        target.imgBattery = null;
        target.btnBle = null;
        target.tvwClock = null;
        target.btnInc = null;
        target.btnDec = null;
        target.btnActive = null;
        target.pbrStrength = null;
        target.tvwStrength = null;
        target.imgBody = null;
        target.tvwMode = null;
        target.mvwValue1 = null;
        target.mvwValue2 = null;
        target.mvwValue3 = null;
        target.mvwValue4 = null;
        target.mvwValue5 = null;
        target.mvwValue6 = null;
        target.layParam3 = null;
        target.tvwRuntime = null;
        target.tvwId = null;
        target.imgLock = null;
    }
}
