/*
 * Binds the label, value text, both repeat buttons and the lock icon from a source view into the
 * target's fields. These must exist before the target's constructor wires listeners and repeat
 * intervals. Unbind nulls all five fields and throws when repeated.
 */
package com.talronex.k23.ui.widget;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

public class ModeValueView_ViewBinding implements Unbinder {
  private ModeValueView target;

  @UiThread
  public ModeValueView_ViewBinding(ModeValueView target) {
    // The target is its own source, so all five ids must be among the children it inflated.
    this(target, target);
  }

  @UiThread
  public ModeValueView_ViewBinding(ModeValueView target, View source) {
    this.target = target;

    target.tvwLabel = Utils.findRequiredViewAsType(source, R.id.tvwLabel, "field 'tvwLabel'", TextView.class);
    target.tvwValue = Utils.findRequiredViewAsType(source, R.id.tvwValue, "field 'tvwValue'", TextView.class);
    // Both buttons are fetched as the repeat-click button type, which the target needs for
    // startRepeat.
    target.btnInc = Utils.findRequiredViewAsType(source, R.id.btnInc, "field 'btnInc'", RepeatClickImageButton.class);
    target.btnDec = Utils.findRequiredViewAsType(source, R.id.btnDec, "field 'btnDec'", RepeatClickImageButton.class);
    target.imgLock = Utils.findRequiredViewAsType(source, R.id.imgLock, "field 'imgLock'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ModeValueView target = this.target;
    // Guards against a second unbind, since the stored target is cleared immediately after.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvwLabel = null;
    target.tvwValue = null;
    target.btnInc = null;
    target.btnDec = null;
    target.imgLock = null;
  }
}
