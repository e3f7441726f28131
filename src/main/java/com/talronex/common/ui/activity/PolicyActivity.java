/*
 * Shows either the privacy policy or the service agreement in a WebView, loaded from a URL in
 * resources, and reports the user's choice. The "resId" extra picks the page. Agree finishes with
 * result code 1 and the back button with 2, which LoginActivity reads in onActivityResult.
 */
package com.talronex.common.ui.activity;

import androidx.annotation.Nullable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.emsmaster.R;

public class PolicyActivity extends AppCompatActivity {

    /**
     * LoginActivity also uses these two values as request codes, so onActivityResult can match a
     * result to its document.
     */
    public static final int REQUEST_PRIVACY_POLICY = 2001;
    public static final int REQUEST_SERVICE_AGREEMENT = 2002;

    @BindView(R.id.btnBack)
    ImageButton btnBack;
    @BindView(R.id.webView)
    WebView webView;
    @BindView(R.id.btnAgree)
    Button btnAgree;

    /**
     * Only the on-screen back button sends 2. The system Back key finishes with Android's default
     * RESULT_CANCELED instead.
     */
    private void onDecline(View v) {
        setResult(2, new Intent());
        finish();
    }

    private void onAgree(View v) {
        setResult(1, new Intent());
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_policy);

        ButterKnife.bind(this);

        Intent intent = getIntent();
        // A missing extra defaults to the privacy policy. Any id other than 2001, not only 2002,
        // loads the service agreement URL.
        int policyId = intent.getIntExtra("resId", REQUEST_PRIVACY_POLICY);

        String url = "";
        if (policyId == REQUEST_PRIVACY_POLICY)
            url = getResources().getString(R.string.privacy_policy_url);
        else
            url = getResources().getString(R.string.service_agreement_url);

        webView.loadUrl(url);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDecline(v);
            }
        });

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAgree(v);
            }
        });
    }
}
