/*
 * Connects a BodyBackView's six image fields to the views with matching ids and later releases
 * them. The constructor looks up each id under the source view and stores the result in the
 * target's field. unbind drops the target reference first, then clears every field, and may run
 * only once.
 */
package com.talronex.k16.ui.widget;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;

public class BodyBackView_ViewBinding implements Unbinder {
    private BodyBackView target;

    @UiThread
    public BodyBackView_ViewBinding(BodyBackView target) {
        // With one argument, the view itself is the root searched for the ids, which matches the
        // ButterKnife.bind(this) call in the view's constructor.
        this(target, target);
    }

    @UiThread
    public BodyBackView_ViewBinding(BodyBackView target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if an id is missing or the view is not an ImageView, and
        // the quoted field name goes into that error message.
        target.imgShoulder = Utils.findRequiredViewAsType(source, R.id.imgShoulder, "field 'imgShoulder'", ImageView.class);
        target.imgTriceps = Utils.findRequiredViewAsType(source, R.id.imgTriceps, "field 'imgTriceps'", ImageView.class);
        // The field UpperBack is filled from the id imgUpperBack.
        target.UpperBack = Utils.findRequiredViewAsType(source, R.id.imgUpperBack, "field 'UpperBack'", ImageView.class);
        target.imgLowerBack = Utils.findRequiredViewAsType(source, R.id.imgLowerBack, "field 'imgLowerBack'", ImageView.class);
        target.imgHip = Utils.findRequiredViewAsType(source, R.id.imgHip, "field 'imgHip'", ImageView.class);
        target.imgBackThing = Utils.findRequiredViewAsType(source, R.id.imgBackThing, "field 'imgBackThing'", ImageView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        BodyBackView target = this.target;
        // A second unbind call fails here, because the first call already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imgShoulder = null;
        target.imgTriceps = null;
        target.UpperBack = null;
        target.imgLowerBack = null;
        target.imgHip = null;
        target.imgBackThing = null;
    }
}
