/*
 * Copies the two front-view images from a source view into the target's fields when constructed,
 * and clears them again on unbind. A cleared binding refuses a second unbind.
 */
package com.talronex.k23.ui.widget;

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
    // The target acts as its own source view, so the ids must exist among its inflated children.
    this(target, target);
  }

  @UiThread
  public BodyFrontView_ViewBinding(BodyFrontView target, View source) {
    this.target = target;

    // Throws if the id is absent or has the wrong view type, so a layout change surfaces at bind
    // time.
    target.imgAbdomen = Utils.findRequiredViewAsType(source, R.id.imgAbdomen, "field 'imgAbdomen'", ImageView.class);
    target.imgFrontThing = Utils.findRequiredViewAsType(source, R.id.imgFrontThing, "field 'imgFrontThing'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BodyFrontView target = this.target;
    // The null check guards against double unbinding, because the target reference is dropped
    // right below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgAbdomen = null;
    target.imgFrontThing = null;
  }
}
