/*
 * Fills and clears the nine view fields of LoginActivity. The one-argument constructor searches
 * the window's decor view, and the other searches a given root. Each id must resolve to a view of
 * the field's type, or the quoted field name appears in the thrown error. unbind forgets the
 * target before clearing, so a second call throws.
 */
package com.talronex.common.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talronex.emsmaster.R;
import com.sun.awesome.widget.alpha.AlphaButton;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    target.edtUserName = Utils.findRequiredViewAsType(source, R.id.edtUserName, "field 'edtUserName'", EditText.class);
    target.edtPassword = Utils.findRequiredViewAsType(source, R.id.edtPassword, "field 'edtPassword'", EditText.class);
    // The login button is looked up as the library's AlphaButton type, so the layout view with
    // this id must be an AlphaButton or a subclass.
    target.btnLogin = Utils.findRequiredViewAsType(source, R.id.btnLogin, "field 'btnLogin'", AlphaButton.class);
    target.tvwRegisterLnk = Utils.findRequiredViewAsType(source, R.id.tvwRegisterLnk, "field 'tvwRegisterLnk'", TextView.class);
    target.chkPrivacyPolicy = Utils.findRequiredViewAsType(source, R.id.chkPrivacyPolicy, "field 'chkPrivacyPolicy'", CheckBox.class);
    target.chkServiceAgreement = Utils.findRequiredViewAsType(source, R.id.chkServiceAgreement, "field 'chkServiceAgreement'", CheckBox.class);
    target.tvwPrivacyPolicy = Utils.findRequiredViewAsType(source, R.id.tvwPrivacyPolicy, "field 'tvwPrivacyPolicy'", TextView.class);
    target.tvwServiceAgreement = Utils.findRequiredViewAsType(source, R.id.tvwServiceAgreement, "field 'tvwServiceAgreement'", TextView.class);
    // The version view is bound like the others even though initViews may hide it; hiding does not
    // remove it from the layout.
    target.tvwVersion = Utils.findRequiredViewAsType(source, R.id.tvwVersion, "field 'tvwVersion'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // The target is cleared on the first call, so calling unbind twice throws
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edtUserName = null;
    target.edtPassword = null;
    target.btnLogin = null;
    target.tvwRegisterLnk = null;
    target.chkPrivacyPolicy = null;
    target.chkServiceAgreement = null;
    target.tvwPrivacyPolicy = null;
    target.tvwServiceAgreement = null;
    target.tvwVersion = null;
  }
}
