/*
 * When the button is tapped, sends the old and new password fields with the session credentials to
 * "update-password". postForm gets no onAccepted, so the server's message shows either way and the
 * screen stays open.
 */
package com.w38s.settings;

import android.os.Bundle;

import com.blespay.w38s.R;
import com.w38s.BaseActivity;

import java.util.Map;

/**
 * Password change: posts the current and the new password and shows the server's reply.
 */
public class PasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_change_activity);
        findViewById(R.id.button).setOnClickListener(v -> {
            Map<String, String> params = appSettings.getDefaultParams();
            params.put("old_password", fieldText(R.id.old_password));
            params.put("new_password", fieldText(R.id.new_password));
            postForm("update-password", params, null);
        });
    }
}
