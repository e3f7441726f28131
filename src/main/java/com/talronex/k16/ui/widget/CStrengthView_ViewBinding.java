/*
 * Fills a CStrengthView's unit image, unit name and strength text fields from views found by id,
 * and nulls them on unbind. unbind can run only once because it clears the target reference first.
 */
package com.talronex.k16.ui.widget;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;

public class CStrengthView_ViewBinding implements Unbinder {
    private CStrengthView target;

    @UiThread
    public CStrengthView_ViewBinding(CStrengthView target) {
        // The view is both the target and the search root.
        this(target, target);
    }

    @UiThread
    public CStrengthView_ViewBinding(CStrengthView target, View source) {
        this.target = target;

        target.imgUnitName = Utils.findRequiredViewAsType(source, R.id.imgUnitName, "field 'imgUnitName'", ImageView.class);
        target.tvwUnitName = Utils.findRequiredViewAsType(source, R.id.tvwUnitName, "field 'tvwUnitName'", TextView.class);
        // The field tvwStrength comes from the id tvwValue; the quoted field name appears in the
        // exception if that view is missing or is not a TextView.
        target.tvwStrength = Utils.findRequiredViewAsType(source, R.id.tvwValue, "field 'tvwStrength'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        CStrengthView target = this.target;
        // Throws on a second unbind, since target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imgUnitName = null;
        target.tvwUnitName = null;
        target.tvwStrength = null;
    }
}
