/*
 * Login screen that checks a user name and password, then stores the user id in MeridaApplication
 * and opens EntryScanActivity. A password saved in PreferenceStore under the user name is checked
 * first, and both agreement boxes must be ticked. Without a saved password, MD5 hashes of the name
 * and password are compared with built-in pairs. The policy links open PolicyActivity for a
 * result, and agreeing ticks the matching box. Bluetooth permissions are requested when a saved
 * user name is restored or when the privacy policy is accepted. A version line joins the app
 * version and the stored hardware version.
 */
package com.talronex.common.ui.activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.common.app.MeridaApplication;
import com.talronex.common.config.PreferenceStore;
import com.talronex.common.utils.Md5Utils;
import com.talronex.common.utils.MessageUtils;
import com.talronex.emsmaster.R;
import com.sun.awesome.widget.alpha.AlphaButton;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends AppCompatActivity {

    /**
     * Name of the private preferences file. Its "USERNAME" key holds the last user name that
     * logged in through a saved account.
     */
    public static final String loginPrefsName = "LOGIN_PREF";

    /**
     * Passed with the permission request. onRequestPermissionsResult only calls super, so this
     * code is never checked.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    @BindView(R.id.edtUserName)
    EditText edtUserName;
    @BindView(R.id.edtPassword)
    EditText edtPassword;
    @BindView(R.id.btnLogin)
    AlphaButton btnLogin;
    @BindView(R.id.tvwRegisterLnk)
    TextView tvwRegisterLnk;
    @BindView(R.id.chkPrivacyPolicy)
    CheckBox chkPrivacyPolicy;
    @BindView(R.id.chkServiceAgreement)
    CheckBox chkServiceAgreement;
    @BindView(R.id.tvwPrivacyPolicy)
    TextView tvwPrivacyPolicy;
    @BindView(R.id.tvwServiceAgreement)
    TextView tvwServiceAgreement;
    @BindView(R.id.tvwVersion)
    TextView tvwVersion;
    /**
     * The user id comes from the text field, not from preferences. Finishing keeps Back on the
     * scan screen from returning to login.
     */
    private void openEntryScan() {
        MeridaApplication.userId = edtUserName.getText().toString();
        startActivity(new Intent(this, EntryScanActivity.class));
        finish();
    }

    /**
     * The policy id serves both as the "resId" extra and as the request code, so onActivityResult
     * can tell which document was answered.
     */
    private void openPolicy(int policyId) {
        Intent intent = new Intent(this, PolicyActivity.class);
        intent.putExtra("resId", policyId);
        startActivityForResult(intent, policyId);
    }

    private void openRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    /**
     * A restored user name is treated as earlier consent: both boxes are ticked, focus moves to
     * the password field and permissions are requested at once.
     */
    private void initViews() {
        SharedPreferences prefs = getSharedPreferences(loginPrefsName, MODE_PRIVATE);
        edtUserName.setText(prefs.getString("USERNAME", ""));

        if (edtUserName.getText().length() > 0) {
            chkServiceAgreement.setChecked(true);
            chkPrivacyPolicy.setChecked(true);

            edtPassword.requestFocus();

            requestBluetoothPermissions();
        }

        // Any editor action, whatever its actionId, fires a login. Returning false leaves the
        // event to the default handling as well.
        edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                btnLogin.callOnClick();
                return false;
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // login runs synchronously on the UI thread. The button is off only for that call
                // and is enabled again even after a thrown exception, whose message is shown as a
                // toast.
                btnLogin.setEnabled(false);

                try {
                    login();
                } catch (Exception e) {
                    MessageUtils.showShortToast(LoginActivity.this, e.getMessage());
                }
                btnLogin.setEnabled(true);
            }
        });

        tvwRegisterLnk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvwRegisterLnk.setEnabled(false);
                openRegister();
                tvwRegisterLnk.setEnabled(true);
            }
        });

        tvwPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPolicy(PolicyActivity.REQUEST_PRIVACY_POLICY);
            }
        });

        tvwServiceAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPolicy(PolicyActivity.REQUEST_SERVICE_AGREEMENT);
            }
        });

        // Examples: app version A and hardware version B give "A B". Only B gives " B" with a
        // leading space. With neither, the text view is hidden.
        String appVersion = MeridaApplication.versionName;
        String hwVersion = (new PreferenceStore(this)).getHwVersion();
        String version = "";

        if (!TextUtils.isEmpty(appVersion))
            version += appVersion;

        if (!TextUtils.isEmpty(hwVersion))
            version += " " + hwVersion;

        if (TextUtils.isEmpty(version))
            tvwVersion.setVisibility(View.GONE);
        else
            tvwVersion.setText(version);
    }

    /**
     * Only permissions not yet granted are asked for. If all are already granted, no dialog
     * appears.
     */
    private void requestBluetoothPermissions() {
        String[] permissions = new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.INTERNET,
                Manifest.permission.BLUETOOTH_ADMIN,
        };

        List<String> toApplyList = new ArrayList<>();

        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                toApplyList.add(perm);
            }
        }

        if (!toApplyList.isEmpty()) {
            String[] tmpList = new String[toApplyList.size()];
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), REQUEST_PERMISSIONS);
        }
    }

    /**
     * Declared final and only calls super, so a grant or a denial changes nothing on this screen.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 @NonNull String[] permissions,
                                                 @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The saved value is looked up by the raw user name. An empty or missing value sends control
     * to the built-in branch. Only the saved-account branch checks the two boxes, and it accepts
     * the saved value if it equals either the MD5 of the password or the password as typed. Only
     * that branch writes the user name to preferences.
     */
    public void login() {
        PreferenceStore preferenceStore = new PreferenceStore(this);
        String userName = edtUserName.getText().toString();
        String password = edtPassword.getText().toString();
        String storedPassword = preferenceStore.getString(userName);
        String userHashed = Md5Utils.md5(userName);
        String pwdHashed = Md5Utils.md5(password);

        if (!TextUtils.isEmpty(storedPassword)) {
            if (!chkServiceAgreement.isChecked()) {
                MessageUtils.showShortToastRes(this, R.string.service_agreement_tips);
                return;
            }

            if (!chkPrivacyPolicy.isChecked()) {
                MessageUtils.showShortToastRes(this, R.string.privacy_policy_tips);
                return;
            }

            if (storedPassword.equals(pwdHashed) || storedPassword.equals(password)) {
                SharedPreferences prefs = getSharedPreferences(loginPrefsName, MODE_PRIVATE);
                prefs.edit().putString("USERNAME", userName).apply();

                openEntryScan();
            } else {
                MessageUtils.showShortToastRes(this, R.string.toast_password_error);
            }
        } else { // built-in accounts, compared by hash
            // The first pair also sets the static `isTestBuild` flag before opening the scan
            // screen. Neither pair checks the agreement boxes or saves the user name.
            if ("a26043e7b7d942264a2df9369e9048a2".equals(userHashed)
                    && "c111e2209dcd275ff9ac418118155647".equals(pwdHashed)) {
                MeridaApplication.isTestBuild = true;
                openEntryScan();
            } else if ("1ae9d8f52ac76c27d72ba897db0a81aa".equals(userHashed) && "e10adc3949ba59abbe56e057f20f883e".equals(pwdHashed)) {
                openEntryScan();

            } else {
                MessageUtils.showShortToastRes(this, R.string.toast_user_not_exists);
            }
        }
    }

    /**
     * Result code 1 is PolicyActivity's agree result. Any other result, such as 2 from its back
     * button, leaves the boxes unchanged; a box already ticked is never cleared here. Only
     * accepting the privacy policy also triggers the permission request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 1) {
            if (requestCode == PolicyActivity.REQUEST_PRIVACY_POLICY) {
                chkPrivacyPolicy.setChecked(true);
                requestBluetoothPermissions();
            }

            if (requestCode == PolicyActivity.REQUEST_SERVICE_AGREEMENT) {
                chkServiceAgreement.setChecked(true);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * As in the other screens, the layout is set before binding, and views are bound before
     * initViews, which reads them.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_login);

        ButterKnife.bind(this);

        initViews();
    }
}
