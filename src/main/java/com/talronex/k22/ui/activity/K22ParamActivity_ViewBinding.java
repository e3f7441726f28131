/*
 * Binds the parameter screen's seven views by id into its activity fields and nulls them again on
 * unbind. Lookups start at the given root, or at the window's decor view for the one-argument
 * constructor, so the layout must already be set. A missing view or a wrong type throws during
 * construction. unbind is single-use: it clears its own reference first and throws if called
 * again.
 */
package com.talronex.k22.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;
import com.talronex.k22.ui.widget.ModeValueView;

public class K22ParamActivity_ViewBinding implements Unbinder {
    /**
     * Null after unbind, which is what makes a second unbind throw.
     */
    private K22ParamActivity target;

    @UiThread
    public K22ParamActivity_ViewBinding(K22ParamActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public K22ParamActivity_ViewBinding(K22ParamActivity target, View source) {
        this.target = target;

        target.btnBack = Utils.findRequiredViewAsType(source, R.id.btnBack, "field 'btnBack'", ImageButton.class);
        target.imgBody = Utils.findRequiredViewAsType(source, R.id.imgBody, "field 'imgBody'", ImageView.class);
        target.tvwMode = Utils.findRequiredViewAsType(source, R.id.tvwMode, "field 'tvwMode'", TextView.class);
        // Four value views are bound; the activity uses the first for frequency and the other
        // three for per-unit pulse widths.
        target.mvwValue1 = Utils.findRequiredViewAsType(source, R.id.mvwValue1, "field 'mvwValue1'", ModeValueView.class);
        target.mvwValue2 = Utils.findRequiredViewAsType(source, R.id.mvwValue2, "field 'mvwValue2'", ModeValueView.class);
        target.mvwValue3 = Utils.findRequiredViewAsType(source, R.id.mvwValue3, "field 'mvwValue3'", ModeValueView.class);
        target.mvwValue4 = Utils.findRequiredViewAsType(source, R.id.mvwValue4, "field 'mvwValue4'", ModeValueView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        K22ParamActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.btnBack = null;
        target.imgBody = null;
        target.tvwMode = null;
        target.mvwValue1 = null;
        target.mvwValue2 = null;
        target.mvwValue3 = null;
        target.mvwValue4 = null;
    }
}
