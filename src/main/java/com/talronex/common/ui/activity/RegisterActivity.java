/*
 * Collects a user name and password from the register layout and, when both are non-empty, stores
 * the password's MD5 digest in PreferenceStore under the user name, then closes the screen.
 * onCreate binds the four views and wires btnBack to finish and btnRegister to register, which
 * reads the fields only at click time.
 */
package com.talronex.common.ui.activity;

import androidx.annotation.Nullable;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.talronex.common.config.PreferenceStore;
import com.talronex.common.utils.Md5Utils;
import com.talronex.common.utils.MessageUtils;
import com.talronex.emsmaster.R;

/**
 * Saves a local account: the MD5 of the password under the user name, the entry
 * LoginActivity.login reads.
 */
public class RegisterActivity extends AppCompatActivity {

    EditText edtUserName;
    EditText edtPassword;
    Button btnRegister;
    ImageButton btnBack;

    private void register() {
        String userName = edtUserName.getText().toString();
        String password = edtPassword.getText().toString();

        // An empty name or password leaves the store untouched and keeps the screen open, so the
        // user can correct the input and tap again.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            MessageUtils.showShortToastRes(this, R.string.toast_register_empty);
            return;
        }

        // The raw user name is the key, and no check for an already registered name is made here
        // before the write.
        new PreferenceStore(this).putString(userName, Md5Utils.md5(password));
        MessageUtils.showShortToastRes(this, R.string.toast_register_success);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_register);

        edtUserName = findViewById(R.id.edtUserName);
        edtPassword = findViewById(R.id.edtPassword);
        btnRegister = findViewById(R.id.btnRegister);
        btnBack = findViewById(R.id.btnBack);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }
}
