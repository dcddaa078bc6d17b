/*
 * When the button is tapped, reads the username field and posts it with the session credentials to
 * "reset-password". postForm gets no onAccepted, so it shows the reply's message whether or not
 * the reset succeeded.
 */
package com.w38s;

import android.os.Bundle;

import com.blespay.w38s.R;

import java.util.Map;

/**
 * Password reset: posts the username or email and shows the server's reply.
 */
public class PasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_activity);
        findViewById(R.id.button).setOnClickListener(v -> {
            Map<String, String> params = appSettings.getDefaultParams();
            params.put("username", fieldText(R.id.username));
            postForm("reset-password", params, null);
        });
    }
}
