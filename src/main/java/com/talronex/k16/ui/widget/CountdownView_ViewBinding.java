/*
 * Binds the single countdown TextView of a CountdownView by id and releases it on unbind. The
 * binding can be cleared only once; a repeat unbind throws IllegalStateException.
 */
package com.talronex.k16.ui.widget;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;

public class CountdownView_ViewBinding implements Unbinder {
    private CountdownView target;

    @UiThread
    public CountdownView_ViewBinding(CountdownView target) {
        // The view itself is searched for the id.
        this(target, target);
    }

    @UiThread
    public CountdownView_ViewBinding(CountdownView target, View source) {
        this.target = target;

        // Throws if the inflated layout has no tvwCountdown or that view is not a TextView.
        target.tvwCountdown = Utils.findRequiredViewAsType(source, R.id.tvwCountdown, "field 'tvwCountdown'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        CountdownView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvwCountdown = null;
    }
}
