/*
 * Binds the countdown text and the circular progress bar from a source view into the target's
 * fields. Unbind clears both fields and throws if it is called a second time.
 */
package com.talronex.k23.ui.widget;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.talronex.emsmaster.R;

public class CountdownView_ViewBinding implements Unbinder {
  private CountdownView target;

  @UiThread
  public CountdownView_ViewBinding(CountdownView target) {
    // The single-argument form searches the target view itself for both ids.
    this(target, target);
  }

  @UiThread
  public CountdownView_ViewBinding(CountdownView target, View source) {
    this.target = target;

    target.tvwCountdown = Utils.findRequiredViewAsType(source, R.id.tvwCountdown, "field 'tvwCountdown'", TextView.class);
    // The bar is fetched as the library's progress-bar type, so a layout that uses a different
    // view class for this id fails here.
    target.pbrCountdown = Utils.findRequiredViewAsType(source, R.id.pbrCountdown, "field 'pbrCountdown'", CircleProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CountdownView target = this.target;
    // The target is nulled right after this check, so any later unbind call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvwCountdown = null;
    target.pbrCountdown = null;
  }
}
