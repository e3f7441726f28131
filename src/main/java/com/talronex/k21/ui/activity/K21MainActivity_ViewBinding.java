/*
 * Connects K21MainActivity's view fields to its layout in the form ButterKnife uses for an
 * activity binding. The constructor looks up each view by id in the given root and assigns it with
 * a type check, and unbind clears every field again so the activity no longer holds the views. A
 * second unbind throws, because the target reference is cleared on the first call.
 */
package com.talronex.k21.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;
import com.talronex.k21.ui.widget.StrengthView;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

public class K21MainActivity_ViewBinding implements Unbinder {
  private K21MainActivity target;

  @UiThread
  public K21MainActivity_ViewBinding(K21MainActivity target) {
    // Without an explicit root, the window's decor view is searched, which covers the whole
    // activity layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public K21MainActivity_ViewBinding(K21MainActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, and the
    // quoted field name goes into that error message.
    target.imgTitle = Utils.findRequiredViewAsType(source, R.id.imgTitle, "field 'imgTitle'", ImageView.class);
    target.tvwTitle = Utils.findRequiredViewAsType(source, R.id.tvwTitle, "field 'tvwTitle'", TextView.class);
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btnBack, "field 'btnBack'", ImageButton.class);
    target.imgBattery = Utils.findRequiredViewAsType(source, R.id.imgBattery, "field 'imgBattery'", ImageView.class);
    target.btnBle = Utils.findRequiredViewAsType(source, R.id.btnBle, "field 'btnBle'", ImageButton.class);
    target.btnInc = Utils.findRequiredViewAsType(source, R.id.btnInc, "field 'btnInc'", RepeatClickImageButton.class);
    target.btnDec = Utils.findRequiredViewAsType(source, R.id.btnDec, "field 'btnDec'", RepeatClickImageButton.class);
    target.btnActive = Utils.findRequiredViewAsType(source, R.id.btnActive, "field 'btnActive'", ImageButton.class);
    target.svwStrength = Utils.findRequiredViewAsType(source, R.id.svwStrength, "field 'svwStrength'", StrengthView.class);
    target.tvwClock = Utils.findRequiredViewAsType(source, R.id.tvwClock, "field 'tvwClock'", TextView.class);
    target.tvwRuntime = Utils.findRequiredViewAsType(source, R.id.tvwRuntime, "field 'tvwRuntime'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    K21MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that a repeated call hits the check above.
    this.target = null;

    target.imgTitle = null;
    target.tvwTitle = null;
    target.btnBack = null;
    target.imgBattery = null;
    target.btnBle = null;
    target.btnInc = null;
    target.btnDec = null;
    target.btnActive = null;
    target.svwStrength = null;
    target.tvwClock = null;
    target.tvwRuntime = null;
  }
}
