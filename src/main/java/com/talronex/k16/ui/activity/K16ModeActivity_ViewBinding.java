/*
 * Connects the activity's annotated view fields to views in its layout and clears them again on
 * unbind. Each field is looked up by id in the source view and cast to its declared type. If the
 * view is missing, it fails with an exception naming the field.
 */
package com.talronex.k16.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;

public class K16ModeActivity_ViewBinding implements Unbinder {
  private K16ModeActivity target;

  @UiThread
  public K16ModeActivity_ViewBinding(K16ModeActivity target) {
    // Searches the window's decor view, so the activity's content view must be set before this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public K16ModeActivity_ViewBinding(K16ModeActivity target, View source) {
    this.target = target;

    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btnBack, "field 'btnBack'", ImageButton.class);
    target.imgBattery = Utils.findRequiredViewAsType(source, R.id.imgBattery, "field 'imgBattery'", ImageView.class);
    target.btnBle = Utils.findRequiredViewAsType(source, R.id.btnBle, "field 'btnBle'", ImageButton.class);
    target.btnMode1 = Utils.findRequiredViewAsType(source, R.id.btnMode1, "field 'btnMode1'", Button.class);
    target.btnMode2 = Utils.findRequiredViewAsType(source, R.id.btnMode2, "field 'btnMode2'", Button.class);
    target.btnMode3 = Utils.findRequiredViewAsType(source, R.id.btnMode3, "field 'btnMode3'", Button.class);
    target.btnMode4 = Utils.findRequiredViewAsType(source, R.id.btnMode4, "field 'btnMode4'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    K16ModeActivity target = this.target;
    // A second unbind throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnBack = null;
    target.imgBattery = null;
    target.btnBle = null;
    target.btnMode1 = null;
    target.btnMode2 = null;
    target.btnMode3 = null;
    target.btnMode4 = null;
  }
}
