/*
 * Butter Knife binding for the mode screen: it assigns the back, battery, BLE and four mode-button
 * fields from their ids and nulls them again in unbind(). The one-argument constructor searches
 * the window's decor view. A missing or mistyped view stops binding with an exception naming the
 * field.
 */
package com.talronex.k23c.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;

public class K23CModeActivity_ViewBinding implements Unbinder {
  /**
   * Becomes null after unbind(), which makes any repeat call throw.
   */
  private K23CModeActivity target;

  @UiThread
  public K23CModeActivity_ViewBinding(K23CModeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public K23CModeActivity_ViewBinding(K23CModeActivity target, View source) {
    this.target = target;

    // The back button is bound even though the activity hides it, because its click handler
    // returns the result.
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btnBack, "field 'btnBack'", ImageButton.class);
    target.imgBattery = Utils.findRequiredViewAsType(source, R.id.imgBattery, "field 'imgBattery'", ImageView.class);
    target.btnBle = Utils.findRequiredViewAsType(source, R.id.btnBle, "field 'btnBle'", ImageButton.class);
    target.btnMode1 = Utils.findRequiredViewAsType(source, R.id.btnMode1, "field 'btnMode1'", Button.class);
    target.btnMode3 = Utils.findRequiredViewAsType(source, R.id.btnMode3, "field 'btnMode3'", Button.class);
    target.btnMode4 = Utils.findRequiredViewAsType(source, R.id.btnMode4, "field 'btnMode4'", Button.class);
    target.btnMode5 = Utils.findRequiredViewAsType(source, R.id.btnMode5, "field 'btnMode5'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    K23CModeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are nulled, so the guard above rejects any later
    // unbind.
    this.target = null;

    target.btnBack = null;
    target.imgBattery = null;
    target.btnBle = null;
    target.btnMode1 = null;
    target.btnMode3 = null;
    target.btnMode4 = null;
    target.btnMode5 = null;
  }
}
