/*
 * Collects name, username, email, phone and password into one "register" post through postForm. On
 * a success reply it passes the same username and password on to the login screen and closes
 * itself.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;

import com.blespay.w38s.R;

import java.util.Map;

/**
 * Registration form. An accepted registration hands the username and password to LoginActivity,
 * which logs in at once.
 */
public class RegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);
        findViewById(R.id.button).setOnClickListener(v -> {
            String username = fieldText(R.id.username);
            String password = fieldText(R.id.password);
            Map<String, String> params = appSettings.getDefaultParams();
            params.put("name", fieldText(R.id.name));
            params.put("username", username);
            params.put("email", fieldText(R.id.email));
            params.put("phone", fieldText(R.id.phone));
            params.put("password", password);
            // username and password are read once when the button is tapped, so the extras match
            // what was sent. finish keeps back from returning to the filled form.
            postForm("register", params, () -> {
                startActivity(new Intent(this, LoginActivity.class)
                        .putExtra("username", username).putExtra("password", password));
                finish();
            });
        });
    }
}
