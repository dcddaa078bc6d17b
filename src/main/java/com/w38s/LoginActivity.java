/*
 * Handles sign-in with username and password, followed by an optional one-time-code step. The
 * login button validates the fields and posts them, with the stored auth params removed, to the
 * login endpoint. A reply with an empty otp saves the token, resets the PIN and fingerprint
 * preferences and moves to StartupActivity. A non-empty otp, or an error mentioning OTP, opens a
 * bottom sheet for a five-digit code. Completing the code stores it in pendingPassword and clicks
 * the login button again, so the code is sent in place of the password. otpView and errorChip are
 * set by showOtpDialog and cleared by cancelOtp, and the reply handlers check them to choose
 * between a dialog and an inline error.
 */
package com.w38s;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.core.content.ContextCompat;

import com.blespay.w38s.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mukesh.OtpView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import dialog.MessageDialog;
import dialog.WebViewDialog;
import util.ApiClient;
import widget.LoadingDialog;

public class LoginActivity extends BaseActivity {

    private TextInputEditText usernameInput;
    private TextInputLayout usernameLayout;
    private TextInputEditText passwordInput;
    private TextInputLayout passwordLayout;

    /**
     * The code bottom sheet; a new one is built on each showOtpDialog call.
     */
    BottomSheetDialog otpDialog;
    /**
     * Non-null from showOtpDialog until cancelOtp; login replies test it to tell whether the code
     * sheet is active.
     */
    OtpView otpView;
    /**
     * Inline error label inside the code sheet, set and cleared together with otpView.
     */
    Chip errorChip;
    /**
     * Created on the first login attempt and reused afterwards; it cannot be cancelled by the
     * user.
     */
    LoadingDialog progressDialog;

    /**
     * Holds the entered code until the next validateAndSubmit, which sends it as the password and
     * clears it. While it is set, the password field is not checked.
     */
    private String pendingPassword;
    /**
     * Registered in onCreate.
     */
    ActivityResultLauncher<Intent> resultLauncher;

    private void handleResult(ActivityResult result) {
        result.getResultCode();
    }

    /**
     * Hides the keyboard, then checks that the username is 4 to 16 characters and, unless a code
     * is pending, that the password is 5 to 32. Both errors can show at once; for example, "abc"
     * fails with 3 characters and "abcd" passes.
     */
    private void validateAndSubmit() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }

        Editable usernameText = usernameInput.getText();
        Editable passwordText = passwordInput.getText();
        boolean hasError = false;

        // Validate Username
        if (usernameText == null || usernameText.length() < 4 || usernameText.length() > 16) {
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getString(R.string.error_username_length));
            hasError = true;
        }

        // Validate Password (only if not retrying with OTP)
        if (pendingPassword == null && (passwordText == null || passwordText.length() < 5 || passwordText.length() > 32)) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.password_length_helper));
            hasError = true;
        }

        if (!hasError) {
            usernameLayout.setErrorEnabled(false);
            passwordLayout.setErrorEnabled(false);

            // The pending code is used up here, so a later submit without a new code falls back to
            // the typed password.
            String finalPassword;
            if (pendingPassword != null) {
                finalPassword = pendingPassword;
                pendingPassword = null;
            } else {
                finalPassword = passwordText.toString();
            }

            login(usernameText.toString(), finalPassword);
        }
    }

    /**
     * Moves to StartupActivity only when username, token and web_last_reg are all non-empty. It
     * first removes the PIN, fingerprint, privacy-policy and web_last_reg keys, so a later resume
     * does not redirect again until web_last_reg is stored again.
     */
    private void redirectIfLoggedIn() {
        if (!appSettings.getUsername().isEmpty() && !appSettings.getToken().isEmpty() && !appSettings.getPreferences().getString("web_last_reg", "").isEmpty()) {
            appSettings.getPreferences().edit().remove("pref_use_pin_app").remove("pref_fingerprint").remove("show_privacy_policy").remove("web_last_reg").apply();
            finish();
            startActivity(new Intent(context, StartupActivity.class));
        }
    }

    private void onHelpClicked(View v) {
        WebViewDialog dialog = new WebViewDialog(this);
        // One hard-coded domain gets the /customer-service page; every other domain gets
        // /help/login.
        String url = appSettings.buildUrl(appSettings.getDomain().equals("shop.example") ? "/customer-service" : "/help/login");
        dialog.show(getString(R.string.help), url);
    }

    /**
     * Any focus change, gained or lost, clears the username error.
     */
    private void onUsernameFocusChanged(View v, boolean hasFocus) {
        usernameLayout.setErrorEnabled(false);
    }

    /**
     * Any focus change, gained or lost, clears the password error.
     */
    private void onPasswordFocusChanged(View v, boolean hasFocus) {
        passwordLayout.setErrorEnabled(false);
    }
    private void onLoginClicked(View v) {
        validateAndSubmit();
    }

    /**
     * Finishes login, so Back from the reset screen does not return here.
     */
    private void onPasswordResetClicked(View v) {
        startActivity(new Intent(context, PasswordActivity.class));
        finish();
    }

    /**
     * Finishes login, so Back from registration does not return here.
     */
    private void onRegisterClicked(View v) {
        startActivity(new Intent(context, RegisterActivity.class));
        finish();
    }

    /**
     * Runs from a delayed post, so the guard covers a sheet cancelled in the meantime. It clears
     * the code and restores the normal color and background after an error.
     */
    private void clearOtpInput() {
        if (otpView == null) return;
        otpView.setText("");
        otpView.requestFocus();
        otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
        otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view));
    }

    /**
     * Also runs delayed and can find errorChip already cleared by cancelOtp.
     */
    private void hideErrorChip() {
        if (errorChip == null) return;
        errorChip.clearAnimation();
        errorChip.setVisibility(View.GONE);
    }

    /**
     * Goes through the button's click listener, so the code passes validateAndSubmit like a manual
     * tap.
     */
    private void triggerLoginButton() {
        findViewById(R.id.button).performClick();
    }

    /**
     * The code becomes the password for the next submit, which fires 200 ms later through the
     * login button.
     */
    private void onOtpComplete(String otp) {
        pendingPassword = otp;
        new Handler().postDelayed(
                () -> triggerLoginButton(),
                200L
        );
    }

    /**
     * The button label holds the state. While it reads "show" (any case), masking is removed and
     * the label flips; otherwise masking returns.
     */
    private void toggleMask(MaterialButton btn, View v) {
        if (btn.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
            otpView.setMaskingChar(null);
            btn.setText(R.string.hide);
        } else {
            otpView.setMaskingChar("\u25cf"); // ●
            btn.setText(R.string.show);
        }
    }

    /**
     * Clearing both views before dismissing makes later replies and delayed posts treat the sheet
     * as gone.
     */
    private void cancelOtp(View v) {
        otpView = null;
        errorChip = null;
        otpDialog.dismiss();
    }

    /**
     * Setting the peek height to the content view's height shows the whole sheet at once. It also
     * removes the dim and keeps the keyboard open, with the window resizing to fit it.
     */
    private static void configureOtpSheet(View dialogView, DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if(bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(dialogView.getHeight());
        }
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Shows the shared progress dialog and posts the typed credentials to the login URL. The
     * callback closes over username, so the name that is saved is the one sent.
     */
    private void login(String username, String password) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.Builder(this.context).setMessage(
                    getString(R.string.processing)
            ).setCancelable(false).create();
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        Map<String, String> payload = appSettings.getDefaultParams();
        // The stored auth credentials are removed, so the request carries only the credentials
        // being tried.
        payload.remove("auth_username");
        payload.remove("auth_token");

        payload.put("username", username);
        payload.put("password", password);

        new ApiClient(this).post(appSettings.getUrl("login"), payload, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // The username is saved on every successful reply, before it is known
                        // whether a code is still needed.
                        appSettings.setUsername(username);

                        JSONObject results = json.getJSONObject("results");
                        String otp = results.getString("otp");
                        String otpValue = results.has("otp_value") ? results.getString("otp_value") : null;
                        // An empty otp means no code step: the PIN, fingerprint and privacy-policy
                        // keys are removed, the token is saved and the PIN is cleared before
                        // moving on.
                        if (otp.isEmpty()) {
                            appSettings.getPreferences().edit()
                                    .remove("pref_use_pin_app")
                                    .remove("pref_fingerprint")
                                    .remove("show_privacy_policy")
                                    .apply();
                            appSettings.setToken(results.getString("token"));
                            appSettings.setPin("");
                            if (otpDialog != null && otpDialog.isShowing()) {
                                otpDialog.dismiss();
                            }

                            startActivity(new Intent(context, StartupActivity.class));
                            finish();
                        } else {
                            // With no sheet open this is the first reply needing a code; with the
                            // sheet open, a reply still asking for one means the entered code was
                            // rejected.
                            if (otpView == null) {
                                showOtpDialog(otp, otpValue);
                            } else {
                                showOtpError(getString(R.string.wrong_otp_code));
                            }
                        }
                    } else {
                        // On failure, a message without "OTP" opens a dialog when no sheet is
                        // open, and one containing "OTP" opens the sheet with the generic prompt.
                        // An open sheet shows the wrong-code error in either case.
                        String message = json.getString("message");
                        if (!message.contains("OTP")) {
                            if (otpView == null) {
                                showError(message);
                            } else {
                                showOtpError(getString(R.string.wrong_otp_code));
                            }
                        } else {
                            if (otpView == null) {
                                showOtpDialog(null, null);
                            } else {
                                showOtpError(getString(R.string.wrong_otp_code));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing key shows its message in the error dialog; the
                    // progress dialog is already closed.
                    showError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                showError(error);
            }
        });
    }

    /**
     * Turns the code red and clears it after 500 ms. It also shows a shaking error chip that hides
     * after 1500 ms; both delayed steps recheck for a cancelled sheet.
     */
    private void showOtpError(String text) {
        if (errorChip == null) return;
        if (otpView == null) return;
        otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view_error));
        new Handler().postDelayed(
                () -> clearOtpInput(),
                500L
        );
        errorChip.setText(text);
        errorChip.setVisibility(View.VISIBLE);
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
        errorChip.startAnimation(shake);
        new Handler().postDelayed(
                () -> hideErrorChip(),
                1500L
        );
    }

    private void showError(String msg) {
        MessageDialog.show(context, msg, false);
    }

    /**
     * Chooses the prompt. A null source gives message 1. A source with a value gives message 2
     * with the value in {SOURCE}, unless config custom_messages.otp has a key equal to the source;
     * that text is then used with the value put into both {EMAIL} and {PHONE_NUMBER}. A source
     * without a value gives message 3 with the source in {SOURCE}.
     */
    private void showOtpDialog(String otpSource, String otpValue) {
        String customMsg;
        if (otpSource == null) {
            customMsg = getString(R.string.otp_message_1);
        } else if (otpValue != null) {
            customMsg = getString(R.string.otp_message_2)
                    .replace("{SOURCE}", otpValue);
            JSONObject customMsgObj = (JSONObject) appSettings.getConfig("custom_messages", new JSONObject());
            if (customMsgObj.has("otp")) {
                try {
                    JSONObject otpCustomMsgObj = customMsgObj.getJSONObject("otp");
                    if (otpCustomMsgObj.has(otpSource)) {
                        customMsg = otpCustomMsgObj.getString(otpSource)
                                .replace("{EMAIL}", otpValue)
                                .replace("{PHONE_NUMBER}", otpValue);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            customMsg = getString(R.string.otp_message_3).replace("{SOURCE}", otpSource);
        }
        // Each call builds a new sheet and replaces otpView and errorChip, so replies always act
        // on the newest sheet.
        otpDialog = new BottomSheetDialog(context);
        View pinView = View.inflate(context, R.layout.pin_view, null);
        pinView.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        pinView.findViewById(R.id.footer).setVisibility(View.GONE);

        TextView title = pinView.findViewById(R.id.title);
        title.setText(R.string.otp_code);

        TextView message = pinView.findViewById(R.id.message);
        message.setText(customMsg);
        message.setVisibility(View.VISIBLE);

        errorChip = pinView.findViewById(R.id.error);
        otpView = pinView.findViewById(R.id.otp_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        // Five digits; filling them calls onOtpComplete.
        otpView.setItemCount(5);
        otpView.requestFocus();
        otpView.setOtpCompletionListener(otp -> onOtpComplete(otp));

        MaterialButton maskButton = pinView.findViewById(R.id.maskButton);
        maskButton.setOnClickListener((View v) -> toggleMask(maskButton, v));

        TextView cancelBtn = pinView.findViewById(R.id.cancel);
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener((View v) -> cancelOtp(v));

        // Not cancelable, so the sheet is left only through the cancel button or a successful
        // login.
        otpDialog.setCancelable(false);
        otpDialog.setContentView(pinView);
        // configureOtpSheet reads pinView's height when the sheet is shown, not at inflation.
        otpDialog.setOnShowListener((DialogInterface dialogInterface) -> configureOtpSheet(pinView, dialogInterface));
        otpDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set; after finish() the rest of onCreate still executes.
        redirectIfLoggedIn();
        setContentView(R.layout.login_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Result launchers have to be registered before the activity is started, which is why this
        // happens in onCreate.
        resultLauncher = registerForActivityResult(
                new StartActivityForResult(),
                this::handleResult
        );
        findViewById(R.id.googleSignInLayout).setVisibility(View.GONE);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        usernameInput = findViewById(R.id.username);
        // The TextInputLayout is taken as the field's grandparent, so the layout XML must keep
        // that nesting.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        passwordInput = findViewById(R.id.password);
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();
        // The last saved username is prefilled and focus moves to the password.
        if (!appSettings.getUsername().isEmpty()) {
            usernameInput.setText(appSettings.getUsername());
            passwordInput.requestFocus();
        }
        usernameInput.setOnFocusChangeListener(this::onUsernameFocusChanged);
        passwordInput.setOnFocusChangeListener(this::onPasswordFocusChanged);
        findViewById(R.id.button).setOnClickListener(this::onLoginClicked);
        findViewById(R.id.pwdButton).setOnClickListener(this::onPasswordResetClicked);
        findViewById(R.id.btn_register).setOnClickListener(this::onRegisterClicked);
        // When both extras are present, login starts at once and skips field validation.
        String extraUsername = getIntent().getStringExtra("username");
        String extraPassword = getIntent().getStringExtra("password");
        if (extraUsername != null && extraPassword != null) {
            usernameInput.setText(extraUsername);
            passwordInput.setText(extraPassword);
            login(extraUsername, extraPassword);
        }
        MaterialButton helpButton = findViewById(R.id.helpBtn);
        helpButton.setVisibility(View.VISIBLE);
        helpButton.setOnClickListener((View v) -> onHelpClicked(v));
    }

    @Override
    protected void onResume() {
        // Checked again on resume, so credentials stored while another screen was in front send
        // the user on to StartupActivity.
        super.onResume();
        redirectIfLoggedIn();
    }
}
