/*
 * Looks up the three back-view images by id in a source view and stores them in the target's
 * package-visible fields, so they are filled at construction. unbind nulls those fields, and it
 * can run only once per binding.
 */
package com.talronex.k23.ui.widget;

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
    // With a single argument the target view is its own source, so the ids are searched among its
    // inflated children.
    this(target, target);
  }

  @UiThread
  public BodyBackView_ViewBinding(BodyBackView target, View source) {
    this.target = target;

    // The required lookup throws when the id is missing or the view is not an ImageView; the
    // quoted field text is what appears in that error.
    target.imgWaist = Utils.findRequiredViewAsType(source, R.id.imgWaist, "field 'imgWaist'", ImageView.class);
    target.imgHip = Utils.findRequiredViewAsType(source, R.id.imgHip, "field 'imgHip'", ImageView.class);
    target.imgBackThing = Utils.findRequiredViewAsType(source, R.id.imgBackThing, "field 'imgBackThing'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BodyBackView target = this.target;
    // this.target is nulled right after this check, so a second unbind fails here instead of
    // silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgWaist = null;
    target.imgHip = null;
    target.imgBackThing = null;
  }
}
