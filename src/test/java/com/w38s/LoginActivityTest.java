/*
 * Robolectric tests for LoginActivity and the screens reached from it, all against the ServerTest
 * server. They cover credential login, field-length validation, OTP sheets for accounts that need
 * a second step, the help page, password reset and registration. ServerTest helpers open the login
 * screen, submit credentials and read an account's OTP code. The tests then follow each started
 * activity with next until HomeActivity shows the account's name.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.blespay.w38s.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import data.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTest {

    private static TextInputLayout layoutOf(LoginActivity login, int inputId) {
        // The id names the input's text field. Going two parents up from it reaches the
        // TextInputLayout whose error state the tests check.
        return (TextInputLayout) login.findViewById(inputId).getParent().getParent();
    }

    @Test
    public void loginStoresTokenAndLandsOnHome() {
        // pref_use_pin_app is set before logging in and is absent afterwards, so a successful
        // login clears it. The stored token must also be non-empty.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putBoolean("pref_use_pin_app", true).commit();
        HomeActivity home = logIn("budi", "secret1");
        assertEquals("Budi Santoso", home.nameText.getText().toString());
        assertEquals("budi", home.appSettings.getUsername());
        assertFalse(home.appSettings.getToken().isEmpty());
        assertFalse(home.appSettings.getPreferences().contains("pref_use_pin_app"));
    }

    @Test
    public void validationBoundsSendNothingAndFailureShowsServerMessage() {
        LoginActivity login = openLogin();
        int requests = server.log().size();
        // A 3-character or 17-character username and a 4-character password put the fields in
        // error and send nothing, since the log size stays unchanged. A 4-character username with
        // a 5-character password passes validation, so the request goes out and the server's
        // failure message is shown.
        submitLogin(login, "abc", "1234");
        assertTrue(layoutOf(login, R.id.username).isErrorEnabled());
        assertTrue(layoutOf(login, R.id.password).isErrorEnabled());
        submitLogin(login, "abcdefghijklmnopq", "12345");
        assertTrue(layoutOf(login, R.id.username).isErrorEnabled());
        assertEquals(requests, server.log().size());

        submitLogin(login, "abcd", "12345");
        assertFalse(layoutOf(login, R.id.username).isErrorEnabled());
        assertEquals("Wrong username or password", dialogMessage());
    }

    @Test
    public void otpSheetTakesTheEmailedCode() {
        LoginActivity login = openLogin();
        submitLogin(login, "sari", "secret2");
        // This account gets an OTP sheet naming where the code was e-mailed. Setting the right
        // code on otpView, with no button press, completes the login through StartupActivity to
        // HomeActivity.
        waitFor(() -> login.otpView != null);
        TextView message = login.otpDialog.findViewById(R.id.message);
        assertEquals("Enter the code we emailed to sari@example.com", message.getText().toString());
        login.otpView.setText(otpCode("sari"));
        HomeActivity home = next(next(login, StartupActivity.class), HomeActivity.class);
        waitFor(() -> home.nameText.getText().toString().equals("Sari Dewi"));
    }

    @Test
    public void wrongCodeWhileSheetIsOpenShowsTheErrorAndClears() {
        LoginActivity login = openLogin();
        submitLogin(login, "sari", "secret2");
        waitFor(() -> login.otpView != null);
        // Chooses a wrong code that cannot match the real one: 11111, or 22222 if 11111 happens to
        // be the real code.
        String wrong = otpCode("sari").equals("11111") ? "22222" : "11111";
        login.otpView.setText(wrong);
        // A wrong code shows the wrong_otp_code chip and turns the field red. The field is then
        // emptied while the sheet stays open for another try.
        waitFor(() -> login.errorChip.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.wrong_otp_code), login.errorChip.getText().toString());
        assertEquals(login.getColor(android.R.color.holo_red_dark), login.otpView.getCurrentTextColor());
        waitFor(() -> login.otpView.getText().length() == 0);
        assertTrue(login.otpDialog.isShowing());
    }

    @Test
    public void maskToggleAndCancelEndTheSheet() {
        LoginActivity login = openLogin();
        submitLogin(login, "rina", "secret3");
        waitFor(() -> login.otpView != null);
        TextView message = login.otpDialog.findViewById(R.id.message);
        // This account's code goes to a phone number. The mask button clears the transformation
        // method and toggles its label between hide and show. The mid-text insert runs only after
        // layout. Drawing the window into a bitmap one pixel larger than the decor view runs the
        // sheet's drawing code. Cancel closes the sheet and sets otpView to null.
        assertEquals("Enter the OTP code that was sent to 081355512345.", message.getText().toString());
        TextView mask = login.otpDialog.findViewById(R.id.maskButton);
        login.otpView.setText("42");
        mask.performClick();
        assertNull(login.otpView.getTransformationMethod());
        assertEquals(login.getString(R.string.hide), mask.getText().toString());
        mask.performClick();
        assertEquals(login.getString(R.string.show), mask.getText().toString());
        waitFor(() -> login.otpView.getLayout() != null);
        login.otpView.getText().insert(2, "7");
        assertEquals("427", login.otpView.getText().toString());
        View screen = login.otpDialog.getWindow().getDecorView();
        screen.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                screen.getWidth() + 1, screen.getHeight() + 1, android.graphics.Bitmap.Config.ARGB_8888)));
        android.app.Dialog sheet = login.otpDialog;
        sheet.findViewById(R.id.cancel).performClick();
        assertFalse(sheet.isShowing());
        assertNull(login.otpView);
    }

    @Test
    public void otpFailureWithSheetClosedOpensTheGenericSheet() {
        LoginActivity login = openLogin();
        submitLogin(login, "sari", "secret2");
        waitFor(() -> login.otpView != null);
        // Once the sheet has been cancelled, a failed second login for this account opens a sheet
        // with the generic otp_message_1 text instead of the account-specific one.
        login.otpDialog.findViewById(R.id.cancel).performClick();
        submitLogin(login, "sari", "wrongpass");
        waitFor(() -> login.otpView != null);
        TextView message = login.otpDialog.findViewById(R.id.message);
        assertEquals(login.getString(R.string.otp_message_1), message.getText().toString());
    }

    @Test
    public void helpResetAndRegister() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.helpBtn).performClick();
        // Help shows a dialog whose custom area holds, as its first child, a WebView that loads
        // /help/login.
        WebView help = (WebView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(login.appSettings.buildUrl("/help/login"), shadowOf(help).getLastLoadedUrl());

        // The reset button finishes the login screen and opens PasswordActivity. Submitting only a
        // username yields the server's reply saying where the new password was sent.
        login.findViewById(R.id.pwdButton).performClick();
        assertTrue(login.isFinishing());
        PasswordActivity reset = next(login, PasswordActivity.class);
        ((TextView) reset.findViewById(R.id.username)).setText("budi");
        reset.findViewById(R.id.button).performClick();
        assertEquals("A new password was sent to budi@example.com", dialogMessage());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.findViewById(R.id.btn_register).performClick();
        RegisterActivity register = next(again, RegisterActivity.class);
        // Field ids are kept as strings in the table and parsed back with Integer.parseInt when
        // filling the form.
        String[][] fields = {{"" + R.id.name, "Tono"}, {"" + R.id.username, "tono1"}, {"" + R.id.email, "tono@example.com"},
                {"" + R.id.phone, "081200000001"}, {"" + R.id.password, "tonopass"}};
        for (String[] field : fields) {
            ((TextView) register.findViewById(Integer.parseInt(field[0]))).setText(field[1]);
        }
        register.findViewById(R.id.button).performClick();
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
        // The intent back to LoginActivity carries the new username. Following it through
        // StartupActivity to HomeActivity shows the new name, with no credentials typed again.
        Intent toLogin = shadowOf(register).peekNextStartedActivity();
        assertEquals("tono1", toLogin.getStringExtra("username"));
        HomeActivity home = next(next(next(register, LoginActivity.class), StartupActivity.class), HomeActivity.class);
        waitFor(() -> home.nameText.getText().toString().equals("Tono"));
    }
}
