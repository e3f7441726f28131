/*
 * Looks up each view the main screen needs by its resource ID under a root view and stores it in
 * the matching field of a K23MainActivity instance, then nulls all those fields again on unbind.
 * Construction must happen once the activity's layout is in place, because every lookup is
 * required and fails otherwise. Unbind is the one step that releases the references, and it may
 * run only once per binding.
 */
package com.talronex.k23.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;
import com.talronex.k23.ui.widget.BodyBackView;
import com.talronex.k23.ui.widget.BodyFrontView;
import com.talronex.k23.ui.widget.CountdownView;
import com.talronex.k23.ui.widget.StrengthView;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

public class K23MainActivity_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and unbind; a null value marks a binding already released.
   */
  private K23MainActivity target;

  /**
   * Passes the decor view as the root, so views anywhere in the window's content are found.
   */
  @UiThread
  public K23MainActivity_ViewBinding(K23MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each findRequiredViewAsType call throws instead of returning null when the ID is absent under
   * source or the view is not of the given class, and the quoted field name appears in that error;
   * so the constructor either fills every field or stops at the first failure with only the
   * earlier fields set.
   */
  @UiThread
  public K23MainActivity_ViewBinding(K23MainActivity target, View source) {
    this.target = target;

    target.tvwBle = Utils.findRequiredViewAsType(source, R.id.tvwBle, "field 'tvwBle'", TextView.class);
    target.imgBle = Utils.findRequiredViewAsType(source, R.id.imgBle, "field 'imgBle'", ImageView.class);
    target.imgBattery = Utils.findRequiredViewAsType(source, R.id.imgBattery, "field 'imgBattery'", ImageView.class);
    target.tvwClock = Utils.findRequiredViewAsType(source, R.id.tvwClock, "field 'tvwClock'", TextView.class);
    // The time buttons are bound as RepeatClickImageButton, so the layout must declare that class
    // or a subclass for these two IDs.
    target.btnTimeInc = Utils.findRequiredViewAsType(source, R.id.btnTimeInc, "field 'btnTimeInc'", RepeatClickImageButton.class);
    target.btnTimeDec = Utils.findRequiredViewAsType(source, R.id.btnTimeDec, "field 'btnTimeDec'", RepeatClickImageButton.class);
    target.btnReturn = Utils.findRequiredViewAsType(source, R.id.btnReturn, "field 'btnReturn'", Button.class);
    target.btnActive = Utils.findRequiredViewAsType(source, R.id.btnActive, "field 'btnActive'", Button.class);
    target.btnDeviceMode = Utils.findRequiredViewAsType(source, R.id.btnDeviceMode, "field 'btnDeviceMode'", Button.class);
    target.btnReset = Utils.findRequiredViewAsType(source, R.id.btnReset, "field 'btnReset'", Button.class);
    target.layStrengthL = Utils.findRequiredViewAsType(source, R.id.layStrengthL, "field 'layStrengthL'", LinearLayout.class);
    target.layStrengthR = Utils.findRequiredViewAsType(source, R.id.layStrengthR, "field 'layStrengthR'", LinearLayout.class);
    // The body diagrams, the countdown and the six strength views use the app's own widget
    // classes; a layout that declares some other view class for any of these IDs fails at this
    // point.
    target.bdyFront = Utils.findRequiredViewAsType(source, R.id.bdyFront, "field 'bdyFront'", BodyFrontView.class);
    target.bdyBack = Utils.findRequiredViewAsType(source, R.id.bdyBack, "field 'bdyBack'", BodyBackView.class);
    target.cvwCountdown = Utils.findRequiredViewAsType(source, R.id.cvwCountdown, "field 'cvwCountdown'", CountdownView.class);
    target.svwAbdomen = Utils.findRequiredViewAsType(source, R.id.svwAbdomen, "field 'svwAbdomen'", StrengthView.class);
    target.svwFrontThing = Utils.findRequiredViewAsType(source, R.id.svwFrontThing, "field 'svwFrontThing'", StrengthView.class);
    target.svwWaist = Utils.findRequiredViewAsType(source, R.id.svwWaist, "field 'svwWaist'", StrengthView.class);
    target.svwHip = Utils.findRequiredViewAsType(source, R.id.svwHip, "field 'svwHip'", StrengthView.class);
    target.svwBackThing = Utils.findRequiredViewAsType(source, R.id.svwBackThing, "field 'svwBackThing'", StrengthView.class);
    target.svwAll = Utils.findRequiredViewAsType(source, R.id.svwAll, "field 'svwAll'", StrengthView.class);
    target.imgLogo = Utils.findRequiredViewAsType(source, R.id.imgLogo, "field 'imgLogo'", ImageView.class);
    target.imgLock = Utils.findRequiredViewAsType(source, R.id.imgLock, "field 'imgLock'", ImageView.class);
    target.tvwId = Utils.findRequiredViewAsType(source, R.id.tvwId, "field 'tvwId'", TextView.class);
    target.tvwRuntime = Utils.findRequiredViewAsType(source, R.id.tvwRuntime, "field 'tvwRuntime'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is read into a local and its field nulled before the views are cleared, so a
    // second call throws IllegalStateException instead of clearing an already released activity
    // again.
    K23MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is nulled here, so after unbind the activity keeps no
    // view references and any read of these fields yields null.
    target.tvwBle = null;
    target.imgBle = null;
    target.imgBattery = null;
    target.tvwClock = null;
    target.btnTimeInc = null;
    target.btnTimeDec = null;
    target.btnReturn = null;
    target.btnActive = null;
    target.btnDeviceMode = null;
    target.btnReset = null;
    target.layStrengthL = null;
    target.layStrengthR = null;
    target.bdyFront = null;
    target.bdyBack = null;
    target.cvwCountdown = null;
    target.svwAbdomen = null;
    target.svwFrontThing = null;
    target.svwWaist = null;
    target.svwHip = null;
    target.svwBackThing = null;
    target.svwAll = null;
    target.imgLogo = null;
    target.imgLock = null;
    target.tvwId = null;
    target.tvwRuntime = null;
  }
}
