/*
 * Assigns the label, the value text and the two repeat-click buttons of a CModeValueView from
 * views found by id, and clears those fields on unbind. unbind runs once: it drops the target
 * reference before nulling the fields, so a second call throws IllegalStateException.
 */
package com.talronex.k16.ui.widget;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

public class CModeValueView_ViewBinding implements Unbinder {
    private CModeValueView target;

    @UiThread
    public CModeValueView_ViewBinding(CModeValueView target) {
        // Uses the view as its own search root for all four ids.
        this(target, target);
    }

    @UiThread
    public CModeValueView_ViewBinding(CModeValueView target, View source) {
        this.target = target;

        target.tvwLabel = Utils.findRequiredViewAsType(source, R.id.tvwLabel, "field 'tvwLabel'", TextView.class);
        target.tvwValue = Utils.findRequiredViewAsType(source, R.id.tvwValue, "field 'tvwValue'", TextView.class);
        // Both buttons must be RepeatClickImageButton instances in the layout, or the type check
        // inside findRequiredViewAsType throws.
        target.btnInc = Utils.findRequiredViewAsType(source, R.id.btnInc, "field 'btnInc'", RepeatClickImageButton.class);
        target.btnDec = Utils.findRequiredViewAsType(source, R.id.btnDec, "field 'btnDec'", RepeatClickImageButton.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        CModeValueView target = this.target;
        // Fails on a repeat call, because target was set to null the first time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvwLabel = null;
        target.tvwValue = null;
        target.btnInc = null;
        target.btnDec = null;
    }
}
