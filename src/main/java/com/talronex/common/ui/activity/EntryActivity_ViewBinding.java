/*
 * Fills and clears the five button fields of EntryActivity. The one-argument constructor searches
 * the window's decor view, and the two-argument one searches any given root. Each id is looked up
 * as a Button, and the quoted field name is used in the error if the view is missing or has
 * another type. unbind forgets the target before nulling the fields, so a second call throws.
 */
package com.talronex.common.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;

public class EntryActivity_ViewBinding implements Unbinder {
  private EntryActivity target;

  @UiThread
  public EntryActivity_ViewBinding(EntryActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EntryActivity_ViewBinding(EntryActivity target, View source) {
    this.target = target;

    // ButterKnife's `findRequiredViewAsType` throws instead of returning null, so a layout without
    // one of these ids fails at bind time rather than later in `setClickListeners`.
    target.btnProduct1 = Utils.findRequiredViewAsType(source, R.id.btnProduct1, "field 'btnProduct1'", Button.class);
    target.btnProduct2 = Utils.findRequiredViewAsType(source, R.id.btnProduct2, "field 'btnProduct2'", Button.class);
    target.btnProduct3 = Utils.findRequiredViewAsType(source, R.id.btnProduct3, "field 'btnProduct3'", Button.class);
    target.btnProduct4 = Utils.findRequiredViewAsType(source, R.id.btnProduct4, "field 'btnProduct4'", Button.class);
    target.btnProduct5 = Utils.findRequiredViewAsType(source, R.id.btnProduct5, "field 'btnProduct5'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EntryActivity target = this.target;
    // The target is cleared on the first call, so calling unbind twice throws
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnProduct1 = null;
    target.btnProduct2 = null;
    target.btnProduct3 = null;
    target.btnProduct4 = null;
    target.btnProduct5 = null;
  }
}
