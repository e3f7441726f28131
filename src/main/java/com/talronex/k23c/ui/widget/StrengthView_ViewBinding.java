/*
 * Fills StrengthView's strength text, unit-name text, circular bar and both repeat buttons from
 * views found by id, and clears them all on unbind. The one-argument constructor searches the
 * target view itself, and the two-argument one searches any given root. unbind clears its own
 * target reference before the fields, so it may run once, and a second call throws
 * IllegalStateException.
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

public class StrengthView_ViewBinding implements Unbinder {
  private StrengthView target;

  @UiThread
  public StrengthView_ViewBinding(StrengthView target) {
    this(target, target);
  }

  @UiThread
  public StrengthView_ViewBinding(StrengthView target, View source) {
    this.target = target;

    // These lookups are required: a missing id or a view of another class fails here, and the
    // message names the field.
    target.tvwStrength = Utils.findRequiredViewAsType(source, R.id.tvwStrength, "field 'tvwStrength'", TextView.class);
    target.btnInc = Utils.findRequiredViewAsType(source, R.id.btnInc, "field 'btnInc'", RepeatClickImageButton.class);
    target.btnDec = Utils.findRequiredViewAsType(source, R.id.btnDec, "field 'btnDec'", RepeatClickImageButton.class);
    target.tvwUnitName = Utils.findRequiredViewAsType(source, R.id.tvwUnitName, "field 'tvwUnitName'", TextView.class);
    target.pbrStrength = Utils.findRequiredViewAsType(source, R.id.pbrStrength, "field 'pbrStrength'", CircleProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StrengthView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvwStrength = null;
    target.btnInc = null;
    target.btnDec = null;
    target.tvwUnitName = null;
    target.pbrStrength = null;
  }
}
