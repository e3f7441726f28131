/*
 * Butter Knife binding for the main activity: it fills the activity's package-visible view fields
 * from layout ids and later clears them. The one-argument constructor uses the window's decor view
 * as the search root and hands off to the two-argument constructor. That constructor assigns each
 * field through Utils.findRequiredViewAsType, which fails with an exception naming the field if a
 * view is absent. unbind() works only once: it drops its target reference, then nulls every field
 * it assigned.
 */
package com.talronex.k23c.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;
import com.talronex.k23c.ui.widget.BodyBackView;
import com.talronex.k23c.ui.widget.BodyFrontView;
import com.talronex.k23c.ui.widget.CountdownView;
import com.talronex.k23c.ui.widget.StrengthView;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

public class K23CMainActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are written; it becomes null in unbind(), and that null is how a
   * repeated unbind is detected.
   */
  private K23CMainActivity target;

  @UiThread
  public K23CMainActivity_ViewBinding(K23CMainActivity target) {
    // The decor view covers the whole window, so setContentView must already have run or every
    // lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Looks up 24 ids one after another; the first missing or mistyped view aborts the constructor,
   * and fields assigned before it stay set.
   */
  @UiThread
  public K23CMainActivity_ViewBinding(K23CMainActivity target, View source) {
    this.target = target;

    // The quoted description only appears in the error text, and the class argument sets the cast
    // type, so each field's declared type has to accept it.
    target.imgTitle = Utils.findRequiredViewAsType(source, R.id.imgTitle, "field 'imgTitle'", ImageView.class);
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btnBack, "field 'btnBack'", ImageButton.class);
    target.imgBattery = Utils.findRequiredViewAsType(source, R.id.imgBattery, "field 'imgBattery'", ImageView.class);
    target.btnBle = Utils.findRequiredViewAsType(source, R.id.btnBle, "field 'btnBle'", ImageButton.class);
    target.tvwMode = Utils.findRequiredViewAsType(source, R.id.tvwMode, "field 'tvwMode'", TextView.class);
    target.tvwClock = Utils.findRequiredViewAsType(source, R.id.tvwClock, "field 'tvwClock'", TextView.class);
    // The time and mode-setup buttons are requested as RepeatClickImageButton, so the layout must
    // declare that widget type at these ids.
    target.btnTimeInc = Utils.findRequiredViewAsType(source, R.id.btnTimeInc, "field 'btnTimeInc'", RepeatClickImageButton.class);
    target.btnTimeDec = Utils.findRequiredViewAsType(source, R.id.btnTimeDec, "field 'btnTimeDec'", RepeatClickImageButton.class);
    target.btnActive = Utils.findRequiredViewAsType(source, R.id.btnActive, "field 'btnActive'", Button.class);
    target.btnModeSetup = Utils.findRequiredViewAsType(source, R.id.btnModeSetup, "field 'btnModeSetup'", RepeatClickImageButton.class);
    target.btnReset = Utils.findRequiredViewAsType(source, R.id.btnReset, "field 'btnReset'", Button.class);
    target.tvwModeSetup = Utils.findRequiredViewAsType(source, R.id.tvwModeSetup, "field 'tvwModeSetup'", TextView.class);
    target.bdyFront = Utils.findRequiredViewAsType(source, R.id.bdyFront, "field 'bdyFront'", BodyFrontView.class);
    target.bdyBack = Utils.findRequiredViewAsType(source, R.id.bdyBack, "field 'bdyBack'", BodyBackView.class);
    target.cvwCountdown = Utils.findRequiredViewAsType(source, R.id.cvwCountdown, "field 'cvwCountdown'", CountdownView.class);
    // Six StrengthView fields are bound from separate ids, one per body area plus svwAll.
    target.svwAbdomen = Utils.findRequiredViewAsType(source, R.id.svwAbdomen, "field 'svwAbdomen'", StrengthView.class);
    target.svwFrontThing = Utils.findRequiredViewAsType(source, R.id.svwFrontThing, "field 'svwFrontThing'", StrengthView.class);
    target.svwWaist = Utils.findRequiredViewAsType(source, R.id.svwWaist, "field 'svwWaist'", StrengthView.class);
    target.svwHip = Utils.findRequiredViewAsType(source, R.id.svwHip, "field 'svwHip'", StrengthView.class);
    target.svwBackThing = Utils.findRequiredViewAsType(source, R.id.svwBackThing, "field 'svwBackThing'", StrengthView.class);
    target.svwAll = Utils.findRequiredViewAsType(source, R.id.svwAll, "field 'svwAll'", StrengthView.class);
    target.tvwId = Utils.findRequiredViewAsType(source, R.id.tvwId, "field 'tvwId'", TextView.class);
    target.imgLock = Utils.findRequiredViewAsType(source, R.id.imgLock, "field 'imgLock'", ImageView.class);
    target.tvwRuntime = Utils.findRequiredViewAsType(source, R.id.tvwRuntime, "field 'tvwRuntime'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    K23CMainActivity target = this.target;
    // A second call finds the target already null and throws, so each binder must be unbound
    // exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference before the fields makes this binder spent, which is what the check
    // above relies on.
    this.target = null;

    // Nulling each field lets the views be released while the activity object lives on; code
    // reading these fields afterwards sees null.
    target.imgTitle = null;
    target.btnBack = null;
    target.imgBattery = null;
    target.btnBle = null;
    target.tvwMode = null;
    target.tvwClock = null;
    target.btnTimeInc = null;
    target.btnTimeDec = null;
    target.btnActive = null;
    target.btnModeSetup = null;
    target.btnReset = null;
    target.tvwModeSetup = null;
    target.bdyFront = null;
    target.bdyBack = null;
    target.cvwCountdown = null;
    target.svwAbdomen = null;
    target.svwFrontThing = null;
    target.svwWaist = null;
    target.svwHip = null;
    target.svwBackThing = null;
    target.svwAll = null;
    target.tvwId = null;
    target.imgLock = null;
    target.tvwRuntime = null;
  }
}
