/*
 * Looks up the four image views of a BodyFrontView by id, assigns them to its fields, and releases
 * them on unbind. unbind runs once: it nulls the stored target before clearing the fields, so a
 * repeat call throws.
 */
package com.talronex.k16.ui.widget;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;

public class BodyFrontView_ViewBinding implements Unbinder {
    private BodyFrontView target;

    @UiThread
    public BodyFrontView_ViewBinding(BodyFrontView target) {
        // The view serves as both the target and the root under which ids are searched.
        this(target, target);
    }

    @UiThread
    public BodyFrontView_ViewBinding(BodyFrontView target, View source) {
        this.target = target;

        // Throws if the id is absent or the view is not an ImageView, and names the field in the
        // message.
        target.imgBiceps = Utils.findRequiredViewAsType(source, R.id.imgBiceps, "field 'imgBiceps'", ImageView.class);
        target.imgBreast = Utils.findRequiredViewAsType(source, R.id.imgBreast, "field 'imgBreast'", ImageView.class);
        target.imgAbdomen = Utils.findRequiredViewAsType(source, R.id.imgAbdomen, "field 'imgAbdomen'", ImageView.class);
        target.imgFrontThing = Utils.findRequiredViewAsType(source, R.id.imgFrontThing, "field 'imgFrontThing'", ImageView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        BodyFrontView target = this.target;
        // Guards against a second unbind after the target has been cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imgBiceps = null;
        target.imgBreast = null;
        target.imgAbdomen = null;
        target.imgFrontThing = null;
    }
}
