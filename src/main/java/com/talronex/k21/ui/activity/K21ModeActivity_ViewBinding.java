/*
 * Fills the seven view fields of K21ModeActivity by resource id when ButterKnife.bind(this) runs
 * in onCreate, and clears them again on unbind. Each lookup goes through findRequiredViewAsType,
 * which throws an exception naming the field if the layout lacks that id or the view has another
 * type.
 */
package com.talronex.k21.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;

public class K21ModeActivity_ViewBinding implements Unbinder {
    private K21ModeActivity target;

    @UiThread
    public K21ModeActivity_ViewBinding(K21ModeActivity target) {
        // The one-argument form searches the activity's whole window through its decor view, so
        // setContentView must already have run.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public K21ModeActivity_ViewBinding(K21ModeActivity target, View source) {
        this.target = target;

        target.btnBack = Utils.findRequiredViewAsType(source, R.id.btnBack, "field 'btnBack'", ImageButton.class);
        target.imgBattery = Utils.findRequiredViewAsType(source, R.id.imgBattery, "field 'imgBattery'", ImageView.class);
        target.btnBle = Utils.findRequiredViewAsType(source, R.id.btnBle, "field 'btnBle'", ImageButton.class);
        target.btnMode1 = Utils.findRequiredViewAsType(source, R.id.btnMode1, "field 'btnMode1'", Button.class);
        target.btnMode2 = Utils.findRequiredViewAsType(source, R.id.btnMode2, "field 'btnMode2'", Button.class);
        target.btnMode3 = Utils.findRequiredViewAsType(source, R.id.btnMode3, "field 'btnMode3'", Button.class);
        target.btnMode4 = Utils.findRequiredViewAsType(source, R.id.btnMode4, "field 'btnMode4'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        K21ModeActivity target = this.target;
        // A second unbind throws, because the first call nulls target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.btnBack = null;
        target.imgBattery = null;
        target.btnBle = null;
        target.btnMode1 = null;
        target.btnMode2 = null;
        target.btnMode3 = null;
        target.btnMode4 = null;
    }
}
