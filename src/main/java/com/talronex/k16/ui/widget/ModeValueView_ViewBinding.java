/*
 * Fills and clears the four view fields of ModeValueView from a source view. ButterKnife.bind on
 * the view reaches this class with the view as both target and source, and unbind nulls the fields
 * once.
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

public class ModeValueView_ViewBinding implements Unbinder {
  private ModeValueView target;

  @UiThread
  public ModeValueView_ViewBinding(ModeValueView target) {
    this(target, target);
  }

  @UiThread
  public ModeValueView_ViewBinding(ModeValueView target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or of the wrong type, naming the field from the
    // string given.
    target.tvwLabel = Utils.findRequiredViewAsType(source, R.id.tvwLabel, "field 'tvwLabel'", TextView.class);
    target.tvwValue = Utils.findRequiredViewAsType(source, R.id.tvwValue, "field 'tvwValue'", TextView.class);
    target.btnInc = Utils.findRequiredViewAsType(source, R.id.btnInc, "field 'btnInc'", RepeatClickImageButton.class);
    target.btnDec = Utils.findRequiredViewAsType(source, R.id.btnDec, "field 'btnDec'", RepeatClickImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ModeValueView target = this.target;
    // A second unbind throws, because the first sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvwLabel = null;
    target.tvwValue = null;
    target.btnInc = null;
    target.btnDec = null;
  }
}
