/*
 * Posts one "config" request with the stored credentials. When both the outer and the config
 * success flags are true, it saves the config's results through setConfig. It then always routes
 * onward, so the launcher never waits longer than one reply or one failure.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import util.ApiClient;

/**
 * Launcher. It loads the app config from the API and stores it, then opens the home screen when a
 * token is stored, or the intro (which leads to login) when not.
 */
public class StartupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, String> params = appSettings.getDefaultParams();
        params.put("requests[0]", "config");
        new ApiClient(this).post(appSettings.getUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // After any failure the previously stored config is kept, since setConfig only
                    // runs here.
                    if (json.getBoolean("success") && json.getJSONObject("config").getBoolean("success")) {
                        appSettings.setConfig(json.getJSONObject("config").getJSONObject("results"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called outside the try, so a malformed reply still moves on to the next screen.
                route();
            }

            @Override
            public void onError(String error) {
                route();
            }
        });
    }

    private void route() {
        // Both username and token must be non-empty; either one on its own counts as logged out.
        boolean loggedIn = !appSettings.getUsername().isEmpty() && !appSettings.getToken().isEmpty();
        startActivity(new Intent(this, loggedIn ? HomeActivity.class : IntroActivity.class));
        finish();
    }
}
