/*
 * Binds YBodyFrontView's four ImageView fields to the views with matching ids under a source view,
 * and clears them again on unbind. YBodyFrontView's constructor calls ButterKnife.bind(this) right
 * after inflating its layout, which ends up here with the view itself as both target and source.
 */
package com.talronex.k16.ui.widget;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;

public class YBodyFrontView_ViewBinding implements Unbinder {
  private YBodyFrontView target;

  @UiThread
  public YBodyFrontView_ViewBinding(YBodyFrontView target) {
    this(target, target);
  }

  @UiThread
  public YBodyFrontView_ViewBinding(YBodyFrontView target, View source) {
    this.target = target;

    target.imgUpperAbdomen = Utils.findRequiredViewAsType(source, R.id.imgUpperAbdomen, "field 'imgUpperAbdomen'", ImageView.class);
    target.imgLowerAbdomen = Utils.findRequiredViewAsType(source, R.id.imgLowerAbdomen, "field 'imgLowerAbdomen'", ImageView.class);
    target.imgWaistOutside = Utils.findRequiredViewAsType(source, R.id.imgWaistOutside, "field 'imgWaistOutside'", ImageView.class);
    target.imgFrontThing = Utils.findRequiredViewAsType(source, R.id.imgFrontThing, "field 'imgFrontThing'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    YBodyFrontView target = this.target;
    // target is cleared on the first call, so a second unbind throws instead of quietly doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgUpperAbdomen = null;
    target.imgLowerAbdomen = null;
    target.imgWaistOutside = null;
    target.imgFrontThing = null;
  }
}
