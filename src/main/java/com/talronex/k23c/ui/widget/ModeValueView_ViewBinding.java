/*
 * Fills ModeValueView's label text, value text, circular bar and both repeat buttons from views
 * found by id, and nulls them again on unbind. The one-argument constructor treats the target as
 * its own source, and the two-argument one accepts any root. unbind may be called only once; a
 * class that overrides it must call it too, as @CallSuper marks.
 */
package com.talronex.k23c.ui.widget;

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
    this(target, target);
  }

  @UiThread
  public ModeValueView_ViewBinding(ModeValueView target, View source) {
    this.target = target;

    // Each lookup is required and typed, so a missing id or a view of the wrong class stops
    // binding here.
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
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvwLabel = null;
    target.tvwValue = null;
    target.pbrValue = null;
    target.btnInc = null;
    target.btnDec = null;
  }
}
