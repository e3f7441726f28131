/*
 * Fills and clears the thirty view fields of TurntableView from a source view: ten plain buttons,
 * ten buttons with the Sv suffix and ten Sv text views. ButterKnife.bind on the view reaches the
 * one-argument constructor, which passes the view as both target and source. unbind clears the
 * fields and may run only once.
 */
package com.talronex.k16.ui.widget;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;

public class TurntableView_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, which also makes it the flag that stops a second unbind.
   */
  private TurntableView target;

  @UiThread
  public TurntableView_ViewBinding(TurntableView target) {
    // The view is its own source, since its children were inflated into it before binding.
    this(target, target);
  }

  @UiThread
  public TurntableView_ViewBinding(TurntableView target, View source) {
    // Stored before the lookups so that unbind can later clear this same target.
    this.target = target;

    // Lookups run in field-declaration order, which differs from the index order of
    // TurntableView's arrays; only the ids tie each field to its view.
    target.btnBiceps = Utils.findRequiredViewAsType(source, R.id.btnBiceps, "field 'btnBiceps'", ImageButton.class);
    target.btnTriceps = Utils.findRequiredViewAsType(source, R.id.btnTriceps, "field 'btnTriceps'", ImageButton.class);
    target.btnAbdomen = Utils.findRequiredViewAsType(source, R.id.btnAbdomen, "field 'btnAbdomen'", ImageButton.class);
    target.btnHip = Utils.findRequiredViewAsType(source, R.id.btnHip, "field 'btnHip'", ImageButton.class);
    target.btnLowerBack = Utils.findRequiredViewAsType(source, R.id.btnLowerBack, "field 'btnLowerBack'", ImageButton.class);
    target.btnBackThing = Utils.findRequiredViewAsType(source, R.id.btnBackThing, "field 'btnBackThing'", ImageButton.class);
    target.btnFrontThing = Utils.findRequiredViewAsType(source, R.id.btnFrontThing, "field 'btnFrontThing'", ImageButton.class);
    target.btnUpperBack = Utils.findRequiredViewAsType(source, R.id.btnUpperBack, "field 'btnUpperBack'", ImageButton.class);
    target.btnShoulder = Utils.findRequiredViewAsType(source, R.id.btnShoulder, "field 'btnShoulder'", ImageButton.class);
    target.btnBreast = Utils.findRequiredViewAsType(source, R.id.btnBreast, "field 'btnBreast'", ImageButton.class);
    // Each lookup throws if its id is missing or not of the given type, using the quoted field
    // name in the message. A layout lacking any of these thirty views therefore fails at bind
    // time.
    target.btnBicepsSv = Utils.findRequiredViewAsType(source, R.id.btnBicepsSv, "field 'btnBicepsSv'", ImageButton.class);
    target.btnTricepsSv = Utils.findRequiredViewAsType(source, R.id.btnTricepsSv, "field 'btnTricepsSv'", ImageButton.class);
    target.btnAbdomenSv = Utils.findRequiredViewAsType(source, R.id.btnAbdomenSv, "field 'btnAbdomenSv'", ImageButton.class);
    target.btnHipSv = Utils.findRequiredViewAsType(source, R.id.btnHipSv, "field 'btnHipSv'", ImageButton.class);
    target.btnLowerBackSv = Utils.findRequiredViewAsType(source, R.id.btnLowerBackSv, "field 'btnLowerBackSv'", ImageButton.class);
    target.btnBackThingSv = Utils.findRequiredViewAsType(source, R.id.btnBackThingSv, "field 'btnBackThingSv'", ImageButton.class);
    target.btnFrontThingSv = Utils.findRequiredViewAsType(source, R.id.btnFrontThingSv, "field 'btnFrontThingSv'", ImageButton.class);
    target.btnUpperBackSv = Utils.findRequiredViewAsType(source, R.id.btnUpperBackSv, "field 'btnUpperBackSv'", ImageButton.class);
    target.btnShoulderSv = Utils.findRequiredViewAsType(source, R.id.btnShoulderSv, "field 'btnShoulderSv'", ImageButton.class);
    target.btnBreastSv = Utils.findRequiredViewAsType(source, R.id.btnBreastSv, "field 'btnBreastSv'", ImageButton.class);
    // The text views are bound last. TurntableView's constructor reads all thirty fields right
    // after binding, so each must be filled by then.
    target.tvwBicepsSv = Utils.findRequiredViewAsType(source, R.id.tvwBicepsSv, "field 'tvwBicepsSv'", TextView.class);
    target.tvwTricepsSv = Utils.findRequiredViewAsType(source, R.id.tvwTricepsSv, "field 'tvwTricepsSv'", TextView.class);
    target.tvwAbdomenSv = Utils.findRequiredViewAsType(source, R.id.tvwAbdomenSv, "field 'tvwAbdomenSv'", TextView.class);
    target.tvwHipSv = Utils.findRequiredViewAsType(source, R.id.tvwHipSv, "field 'tvwHipSv'", TextView.class);
    target.tvwLowerBackSv = Utils.findRequiredViewAsType(source, R.id.tvwLowerBackSv, "field 'tvwLowerBackSv'", TextView.class);
    target.tvwBackThingSv = Utils.findRequiredViewAsType(source, R.id.tvwBackThingSv, "field 'tvwBackThingSv'", TextView.class);
    target.tvwFrontThingSv = Utils.findRequiredViewAsType(source, R.id.tvwFrontThingSv, "field 'tvwFrontThingSv'", TextView.class);
    target.tvwUpperBackSv = Utils.findRequiredViewAsType(source, R.id.tvwUpperBackSv, "field 'tvwUpperBackSv'", TextView.class);
    target.tvwShoulderSv = Utils.findRequiredViewAsType(source, R.id.tvwShoulderSv, "field 'tvwShoulderSv'", TextView.class);
    target.tvwBreastSv = Utils.findRequiredViewAsType(source, R.id.tvwBreastSv, "field 'tvwBreastSv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TurntableView target = this.target;
    // A second unbind throws, because the first sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every bound field in the same order as the lookups. TurntableView's arrays still hold
    // the views afterwards, since only these fields are cleared.
    target.btnBiceps = null;
    target.btnTriceps = null;
    target.btnAbdomen = null;
    target.btnHip = null;
    target.btnLowerBack = null;
    target.btnBackThing = null;
    target.btnFrontThing = null;
    target.btnUpperBack = null;
    target.btnShoulder = null;
    target.btnBreast = null;
    // The Sv buttons are cleared after the ten plain buttons, matching the bind order above.
    target.btnBicepsSv = null;
    target.btnTricepsSv = null;
    target.btnAbdomenSv = null;
    target.btnHipSv = null;
    target.btnLowerBackSv = null;
    target.btnBackThingSv = null;
    target.btnFrontThingSv = null;
    target.btnUpperBackSv = null;
    target.btnShoulderSv = null;
    target.btnBreastSv = null;
    // The ten text views come last; after this, any read of these fields through the view yields
    // null.
    target.tvwBicepsSv = null;
    target.tvwTricepsSv = null;
    target.tvwAbdomenSv = null;
    target.tvwHipSv = null;
    target.tvwLowerBackSv = null;
    target.tvwBackThingSv = null;
    target.tvwFrontThingSv = null;
    target.tvwUpperBackSv = null;
    target.tvwShoulderSv = null;
    target.tvwBreastSv = null;
  }
}
