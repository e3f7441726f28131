/*
 * Binding class reached by ButterKnife.bind(this) in ModeValueView. Its constructor looks up the
 * five child views by id in the source view and assigns them to the widget's package-private
 * fields, and unbind clears those fields again.
 */
package com.talronex.k22.ui.widget;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.talronex.emsmaster.R;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

public class ModeValueView_ViewBinding implements Unbinder {
  private ModeValueView target;

  @UiThread
  public ModeValueView_ViewBinding(ModeValueView target) {
    // With no separate source, the widget itself is searched; this works because ModeValueView
    // inflates its layout into itself.
    this(target, target);
  }

  @UiThread
  public ModeValueView_ViewBinding(ModeValueView target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing from the layout or has a different view
    // type, so the layout ids and these fields must change together.
    target.tvwLabel = Utils.findRequiredViewAsType(source, R.id.tvwLabel, "field 'tvwLabel'", TextView.class);
    target.tvwValue = Utils.findRequiredViewAsType(source, R.id.tvwValue, "field 'tvwValue'", TextView.class);
    target.pbrValue = Utils.findRequiredViewAsType(source, R.id.pbrValue, "field 'pbrValue'", CircleProgressBar.class);
    target.btnInc = Utils.findRequiredViewAsType(source, R.id.btnInc, "field 'btnInc'", RepeatClickImageButton.class);
    target.btnDec = Utils.findRequiredViewAsType(source, R.id.btnDec, "field 'btnDec'", RepeatClickImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ModeValueView target = this.target;
    // target is nulled on the first call, so a second unbind fails at once instead of clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvwLabel = null;
    target.tvwValue = null;
    target.pbrValue = null;
    target.btnInc = null;
    target.btnDec = null;
  }
}
