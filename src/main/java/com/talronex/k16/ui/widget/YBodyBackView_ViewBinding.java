/*
 * Connects a YBodyBackView to the six ImageViews in its view tree and later releases them. The
 * constructor looks up each view by id under the source view and stores it straight into the
 * target's package-visible fields. unbind nulls those same fields and can succeed only once per
 * binding.
 */
package com.talronex.k16.ui.widget;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;

public class YBodyBackView_ViewBinding implements Unbinder {
  private YBodyBackView target;

  @UiThread
  public YBodyBackView_ViewBinding(YBodyBackView target) {
    // The one-argument form searches the target's own hierarchy, so the view must already hold its
    // inflated children when this runs.
    this(target, target);
  }

  @UiThread
  public YBodyBackView_ViewBinding(YBodyBackView target, View source) {
    this.target = target;

    // Each lookup fails at once with an exception naming the field if the id is absent or the
    // found view is not an ImageView.
    target.imgTriceps = Utils.findRequiredViewAsType(source, R.id.imgTriceps, "field 'imgTriceps'", ImageView.class);
    target.imgBack = Utils.findRequiredViewAsType(source, R.id.imgBack, "field 'imgBack'", ImageView.class);
    target.imgLowerBack = Utils.findRequiredViewAsType(source, R.id.imgLowerBack, "field 'imgLowerBack'", ImageView.class);
    target.imgHip = Utils.findRequiredViewAsType(source, R.id.imgHip, "field 'imgHip'", ImageView.class);
    target.imgOuterThing = Utils.findRequiredViewAsType(source, R.id.imgOuterThing, "field 'imgOuterThing'", ImageView.class);
    target.imgBackThing = Utils.findRequiredViewAsType(source, R.id.imgBackThing, "field 'imgBackThing'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    YBodyBackView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgTriceps = null;
    target.imgBack = null;
    target.imgLowerBack = null;
    target.imgHip = null;
    target.imgOuterThing = null;
    target.imgBackThing = null;
  }
}
