/*
 * Binds the countdown TextView of a CCountdownView by id and clears it on unbind. A second unbind
 * throws because the target reference is already null.
 */
package com.talronex.k16.ui.widget;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;

public class CCountdownView_ViewBinding implements Unbinder {
    private CCountdownView target;

    @UiThread
    public CCountdownView_ViewBinding(CCountdownView target) {
        // The view acts as its own search root for the id.
        this(target, target);
    }

    @UiThread
    public CCountdownView_ViewBinding(CCountdownView target, View source) {
        this.target = target;

        // Throws if tvwCountdown is missing from the inflated layout or is not a TextView.
        target.tvwCountdown = Utils.findRequiredViewAsType(source, R.id.tvwCountdown, "field 'tvwCountdown'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        CCountdownView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvwCountdown = null;
    }
}
