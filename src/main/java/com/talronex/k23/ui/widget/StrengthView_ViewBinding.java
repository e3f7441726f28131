/*
 * Binds the strength text, both repeat buttons, the select button and the unit label from a source
 * view into the target's fields. Unbind clears all five fields and throws if it runs twice.
 */
package com.talronex.k23.ui.widget;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

public class StrengthView_ViewBinding implements Unbinder {
  private StrengthView target;

  @UiThread
  public StrengthView_ViewBinding(StrengthView target) {
    // The target serves as its own source, so the ids must be among its inflated children.
    this(target, target);
  }

  @UiThread
  public StrengthView_ViewBinding(StrengthView target, View source) {
    this.target = target;

    // The strength text is found under the value id and stored in the field named for strength, so
    // the layout must use that id for the number.
    target.tvwStrength = Utils.findRequiredViewAsType(source, R.id.tvwValue, "field 'tvwStrength'", TextView.class);
    // Both step buttons must be the repeat-click type, which the target needs for startRepeat.
    target.btnInc = Utils.findRequiredViewAsType(source, R.id.btnInc, "field 'btnInc'", RepeatClickImageButton.class);
    target.btnDec = Utils.findRequiredViewAsType(source, R.id.btnDec, "field 'btnDec'", RepeatClickImageButton.class);
    target.btnSelect = Utils.findRequiredViewAsType(source, R.id.btnSelect, "field 'btnSelect'", Button.class);
    target.tvwUnitName = Utils.findRequiredViewAsType(source, R.id.tvwUnitName, "field 'tvwUnitName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StrengthView target = this.target;
    // The stored target is nulled just below, so a repeated unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvwStrength = null;
    target.btnInc = null;
    target.btnDec = null;
    target.btnSelect = null;
    target.tvwUnitName = null;
  }
}
