/*
 * Binds StrengthView's progress bar and value text. Both are looked up inside the view itself,
 * because its layout is inflated into it. unbind nulls them and throws if called twice.
 */
package com.talronex.k21.ui.widget;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.talronex.emsmaster.R;

public class StrengthView_ViewBinding implements Unbinder {
    private StrengthView target;

    @UiThread
    public StrengthView_ViewBinding(StrengthView target) {
        // Passing target as source limits the search to this view's own children, which the
        // constructor's inflate call creates before bind runs.
        this(target, target);
    }

    @UiThread
    public StrengthView_ViewBinding(StrengthView target, View source) {
        this.target = target;

        target.pbrStrength = Utils.findRequiredViewAsType(source, R.id.pbrStrength, "field 'pbrStrength'", CircleProgressBar.class);
        target.tvwStrength = Utils.findRequiredViewAsType(source, R.id.tvwValue, "field 'tvwStrength'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        StrengthView target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.pbrStrength = null;
        target.tvwStrength = null;
    }
}
