/*
 * Fills the sixteen view fields of K23ModeActivity, which ButterKnife.bind(this) in its onCreate
 * triggers, by finding each required view under a root view by resource ID, and nulls them again
 * on unbind.
 */
package com.talronex.k23.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;
import com.talronex.k23.ui.widget.ModeValueView;

public class K23ModeActivity_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and unbind.
   */
  private K23ModeActivity target;

  /**
   * Uses the decor view so lookups cover the whole window; in K23ModeActivity the binding runs
   * after setContentView, which these lookups need.
   */
  @UiThread
  public K23ModeActivity_ViewBinding(K23ModeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * A missing ID or a view of the wrong class makes findRequiredViewAsType throw with the quoted
   * field name, so the activity's later setTag and listener calls can rely on every field being
   * set.
   */
  @UiThread
  public K23ModeActivity_ViewBinding(K23ModeActivity target, View source) {
    this.target = target;

    target.layMode1 = Utils.findRequiredViewAsType(source, R.id.layMode1, "field 'layMode1'", RelativeLayout.class);
    target.layMode2 = Utils.findRequiredViewAsType(source, R.id.layMode2, "field 'layMode2'", RelativeLayout.class);
    target.layMode3 = Utils.findRequiredViewAsType(source, R.id.layMode3, "field 'layMode3'", RelativeLayout.class);
    target.layMode4 = Utils.findRequiredViewAsType(source, R.id.layMode4, "field 'layMode4'", RelativeLayout.class);
    target.layMode5 = Utils.findRequiredViewAsType(source, R.id.layMode5, "field 'layMode5'", RelativeLayout.class);
    target.tvwMode1 = Utils.findRequiredViewAsType(source, R.id.tvwMode1, "field 'tvwMode1'", TextView.class);
    target.tvwMode2 = Utils.findRequiredViewAsType(source, R.id.tvwMode2, "field 'tvwMode2'", TextView.class);
    target.tvwMode3 = Utils.findRequiredViewAsType(source, R.id.tvwMode3, "field 'tvwMode3'", TextView.class);
    target.tvwMode4 = Utils.findRequiredViewAsType(source, R.id.tvwMode4, "field 'tvwMode4'", TextView.class);
    target.tvwMode5 = Utils.findRequiredViewAsType(source, R.id.tvwMode5, "field 'tvwMode5'", TextView.class);
    // The five value editors must be ModeValueView instances, since K23ModeActivity configures
    // them through that class's setters.
    target.mvwFrequency = Utils.findRequiredViewAsType(source, R.id.mvwFrequency, "field 'mvwFrequency'", ModeValueView.class);
    target.mvwPulseWidth = Utils.findRequiredViewAsType(source, R.id.mvwPulseWidth, "field 'mvwPulseWidth'", ModeValueView.class);
    target.mvwPulseTime = Utils.findRequiredViewAsType(source, R.id.mvwPulseTime, "field 'mvwPulseTime'", ModeValueView.class);
    target.mvwPauseTime = Utils.findRequiredViewAsType(source, R.id.mvwPauseTime, "field 'mvwPauseTime'", ModeValueView.class);
    target.mvwTrainTime = Utils.findRequiredViewAsType(source, R.id.mvwTrainTime, "field 'mvwTrainTime'", ModeValueView.class);
    target.btnClose = Utils.findRequiredViewAsType(source, R.id.btnClose, "field 'btnClose'", ImageButton.class);
  }

  /**
   * A second call throws IllegalStateException because the target is cleared before the fields;
   * the fields are then nulled so the activity holds no views once unbound.
   */
  @Override
  @CallSuper
  public void unbind() {
    K23ModeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layMode1 = null;
    target.layMode2 = null;
    target.layMode3 = null;
    target.layMode4 = null;
    target.layMode5 = null;
    target.tvwMode1 = null;
    target.tvwMode2 = null;
    target.tvwMode3 = null;
    target.tvwMode4 = null;
    target.tvwMode5 = null;
    target.mvwFrequency = null;
    target.mvwPulseWidth = null;
    target.mvwPulseTime = null;
    target.mvwPauseTime = null;
    target.mvwTrainTime = null;
    target.btnClose = null;
  }
}
