/*
 * Gives every screen the shared AppSettings and a Context field once super.onCreate has run, plus
 * helpers to read a text field and to post a form. postForm sends the params through ApiClient
 * behind a loading dialog that cannot be cancelled. The reply comes back on the main thread. There
 * it either runs the caller's onAccepted or shows one of three things in a MessageDialog: the
 * server's message, the JSON error, or the network error.
 */
package com.w38s;

import android.content.Context;
import android.os.Bundle;

import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.blespay.w38s.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import data.AppSettings;
import dialog.MessageDialog;
import util.ApiClient;
import widget.LoadingDialog;

/**
 * Base of the app's screens: the settings, the activity's own context, and the posting of the
 * plain forms.
 */
public class BaseActivity extends AppCompatActivity {
    protected AppSettings appSettings;
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The anonymous callbacks below use this field. Both it and appSettings stay null until a
        // subclass has called super.onCreate.
        this.context = this;
        this.appSettings = AppSettings.getInstance(this);
    }

    protected String fieldText(int id) {
        // The view with this id must be an EditText in the current layout, or the cast fails.
        return ((EditText) findViewById(id)).getText().toString();
    }

    /**
     * Posts a form behind a loading dialog and shows the server's message; an accepted form runs
     * onAccepted instead when one is given.
     */
    protected void postForm(String endpoint, Map<String, String> params, Runnable onAccepted) {
        // The dialog cannot be cancelled, so the screen stays blocked until onSuccess or onError
        // dismisses it.
        LoadingDialog progress = new LoadingDialog.Builder(this).setMessage(getString(R.string.processing))
                .setCancelable(false).create();
        progress.show();
        new ApiClient(this).post(appSettings.getUrl(endpoint), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                progress.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    // A success reply with no onAccepted still shows the server's message. A reply
                    // that lacks "success" or "message" ends in the catch and shows the exception
                    // text instead.
                    if (json.getBoolean("success") && onAccepted != null) {
                        onAccepted.run();
                    } else {
                        MessageDialog.show(context, json.getString("message"), true);
                    }
                } catch (JSONException e) {
                    MessageDialog.show(context, e.getMessage(), true);
                }
            }

            @Override
            public void onError(String error) {
                progress.dismiss();
                MessageDialog.show(context, error, true);
            }
        });
    }
}
