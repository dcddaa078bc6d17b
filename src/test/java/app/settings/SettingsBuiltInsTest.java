/*
 * Robolectric tests for the fixed sections of the settings screen, run against the ServerTest
 * server. They cover PIN change and the switches it guards, fingerprint, print options, the
 * receipt logo, security options saved remotely, and the password row. Each test opens the screen
 * through the shared helpers in SettingsFragmentTest. It finds preferences by key or by their
 * position, drives them with clicks or change-listener calls, and checks both the widgets and the
 * stored AppSettings preferences. With this account's data, positions 3 and 4 of the screen are
 * the "PIN and fingerprint" and "Security" categories.
 */
package app.settings;

import static app.settings.SettingsFragmentTest.enterPin;
import static app.settings.SettingsFragmentTest.openSettings;
import static app.settings.SettingsFragmentTest.settingsOf;
import static app.settings.SettingsFragmentTest.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.Menu;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.blespay.w38s.R;
import com.google.android.material.navigation.NavigationView;
import com.w38s.ServerTest;
import com.w38s.settings.PasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import data.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsBuiltInsTest extends ServerTest {

    /**
     * Looks up AppSettings for the test application so stored values can be checked after the UI
     * changes them.
     */
    private static AppSettings appSettings() {
        return AppSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void changedPinIsWhatTheSwitchesNeed() {
        SettingsFragment fragment = openSettings("budi", "secret1");
        ((PreferenceGroup) fragment.getPreferenceScreen().getPreference(3)).getPreference(0).performClick();
        enterPin("246810");
        assertEquals(fragment.getString(R.string.confirm_pin),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        enterPin("246810");
        waitFor(() -> appSettings().getPin().equals("246810"));

        // With 246810 stored, toggling pref_use_pin_trx asks for the PIN first, and the switch
        // stays off while the sheet is up. A wrong entry (123456) gives the "Wrong PIN" toast and
        // leaves it off. The right PIN turns it on and persists true.
        SwitchPreferenceCompat trx = fragment.findPreference("pref_use_pin_trx");
        trx.performClick();
        assertFalse(trx.isChecked());
        enterPin("123456");
        waitFor(() -> toastText().equals("Wrong PIN"));
        assertFalse(trx.isChecked());

        trx.performClick();
        enterPin("246810");
        waitFor(trx::isChecked);
        assertTrue(appSettings().getPreferences().getBoolean("pref_use_pin_trx", false));
    }

    @Test
    public void editPinActionOpensPinSetup() {
        logIn("budi", "secret1");
        // Starting SettingsActivity with the extra action "edit-pin" shows the new-PIN sheet
        // straight away, without clicking any row.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("action", "edit-pin")).setup().get();
        SettingsFragment fragment = settingsOf(activity);
        assertEquals(fragment.getString(R.string.new_pin),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }

    /**
     * Sets the Robolectric shadow of the system BiometricManager so that canAuthenticate reports
     * success or failure. That result decides whether the fingerprint switch can be used.
     */
    private static void deviceHasBiometrics(boolean has) {
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(has);
    }

    @Test
    public void fingerprintWithoutBiometricsIsOffAndDisabled() {
        deviceHasBiometrics(false);
        // True is stored before the screen opens, so the test shows the value is reset to false
        // rather than merely displayed unchecked. Reading it back with default true makes an
        // absent key fail the assertion as well.
        appSettings().getPreferences().edit().putBoolean("pref_fingerprint", true).commit();
        SettingsFragment fragment = openSettings("budi", "secret1");
        SwitchPreferenceCompat fingerprint = fragment.findPreference("pref_fingerprint");
        assertFalse(fingerprint.isEnabled());
        assertFalse(appSettings().getPreferences().getBoolean("pref_fingerprint", true));
    }

    @Test
    public void fingerprintTogglesOnASuccessfulPrompt() {
        deviceHasBiometrics(true);
        SettingsFragment fragment = openSettings("budi", "secret1");
        SwitchPreferenceCompat fingerprint = fragment.findPreference("pref_fingerprint");
        assertTrue(fingerprint.isEnabled());
        // The click does not flip the switch itself. It stays unchecked until the shadow biometric
        // prompt reports a successful authentication; after that it is checked and stored.
        fingerprint.performClick();
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertFalse(fingerprint.isChecked());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(fingerprint::isChecked);
        assertTrue(appSettings().getPreferences().getBoolean("pref_fingerprint", false));
    }

    @Test
    public void printSettingsStayOnTheDevice() {
        // The header is stored before opening, so its summary has to come from local preferences.
        // Paper size defaults to 58mm, which is also the first entry.
        appSettings().getPreferences().edit().putString("print_header", "My Shop").commit();
        SettingsFragment fragment = openSettings("budi", "secret1");
        ListPreference paper = fragment.findPreference("print_size");
        assertEquals("58mm", paper.getValue());
        assertEquals("58mm", paper.getEntries()[0].toString());
        assertEquals("My Shop", fragment.findPreference("print_header").getSummary().toString());
        EditTextPreference footer = fragment.findPreference("print_footer");
        // callChangeListener only runs the listener and does not set the value itself. The
        // "Thanks" summary therefore has to come from the listener's own handling.
        footer.callChangeListener("Thanks");
        assertEquals("Thanks", footer.getSummary().toString());
        fragment.findPreference("print_show_form").performClick();
        assertTrue(appSettings().getPreferences().getBoolean("print_show_form", false));
    }

    @Test
    public void logoMenuPicksUsesAndRemoves() throws IOException {
        SettingsFragment fragment = openSettings("budi", "secret1");
        fragment.logoPreference.performClick();
        // The logo preference opens a dialog whose NavigationView is the parent of the
        // design_navigation_view child. With no logo stored, only menu1 is visible.
        Menu menu = ((NavigationView) ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.design_navigation_view).getParent()).getMenu();
        assertTrue(menu.findItem(R.id.menu1).isVisible());
        assertFalse(menu.findItem(R.id.menu2).isVisible() || menu.findItem(R.id.menu3).isVisible() || menu.findItem(R.id.menu4).isVisible());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 640x320 PNG is registered under a content URI in the shadow content resolver, so the
        // picker result can be read back as real image bytes.
        ImageIO.write(new BufferedImage(640, 320, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri image = Uri.parse("content://media/external/images/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        // menu1 starts an ACTION_GET_CONTENT picker for a result. Feeding the URI back marks the
        // logo as used and sets print_use_logo. The stored logo is 320 px wide, not the picked
        // 640.
        menu.performIdentifierAction(R.id.menu1, 0);
        Activity activity = fragment.requireActivity();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(fragment.getString(R.string.used), fragment.logoPreference.getSummary().toString());
        assertEquals(320, appSettings().getLogo(1).getWidth());
        assertTrue(appSettings().getPreferences().getBoolean("print_use_logo", false));

        fragment.logoPreference.performClick();
        // Once a logo is in use, menu2 and menu4 are visible and menu3 is not. menu4 removes the
        // print_use_logo key entirely, after which menu3 replaces menu4. menu2 then deletes the
        // image, so both the preference image and getLogo(1) become null.
        assertTrue(menu.findItem(R.id.menu2).isVisible() && menu.findItem(R.id.menu4).isVisible());
        assertFalse(menu.findItem(R.id.menu3).isVisible());
        menu.performIdentifierAction(R.id.menu4, 0);
        assertFalse(appSettings().getPreferences().contains("print_use_logo"));
        fragment.logoPreference.performClick();
        assertTrue(menu.findItem(R.id.menu3).isVisible());
        assertFalse(menu.findItem(R.id.menu4).isVisible());
        menu.performIdentifierAction(R.id.menu2, 0);
        assertNull(fragment.logoPreference.getImage());
        assertNull(appSettings().getLogo(1));
    }

    @Test
    public void securityChangesAreSavedOnTheServer() {
        SettingsFragment fragment = openSettings("budi", "secret1");
        ListPreference otp = fragment.findPreference("pref_otp");
        // Each security change disables its row until the reply arrives and then re-enables it.
        // The absence of any toast means no error was shown. Login notify starts on and order
        // verify starts off, so one click each reverses them.
        otp.callChangeListener("sms");
        assertFalse(otp.isEnabled());
        waitFor(otp::isEnabled);
        assertEquals(fragment.getString(R.string.otp_to_sms), otp.getSummary().toString());
        SwitchPreference loginNotify = fragment.findPreference("pref_login_notify");
        loginNotify.performClick();
        waitFor(loginNotify::isEnabled);
        SwitchPreference orderVerify = fragment.findPreference("pref_order_verify");
        orderVerify.performClick();
        waitFor(orderVerify::isEnabled);
        assertNull(ShadowToast.getLatestToast());

        // A newly built SettingsActivity reloads the screen, so these values must carry over
        // beyond the fragment that made the changes.
        SettingsFragment reopened = settingsOf(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        assertEquals("sms", ((ListPreference) reopened.findPreference("pref_otp")).getValue());
        assertFalse(((SwitchPreference) reopened.findPreference("pref_login_notify")).isChecked());
        assertTrue(((SwitchPreference) reopened.findPreference("pref_order_verify")).isChecked());
    }

    @Test
    public void passwordRowOpensTheChangeScreen() {
        SettingsFragment fragment = openSettings("budi", "secret1");
        // Index 4 is the Security category, and its first row starts PasswordActivity. That intent
        // builds the activity, which submits the old and new passwords and expects the server's
        // "Password changed" dialog.
        PreferenceGroup security = (PreferenceGroup) fragment.getPreferenceScreen().getPreference(4);
        security.getPreference(0).performClick();
        Intent intent = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertNotNull(intent);
        PasswordActivity change = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        ((TextView) change.findViewById(R.id.old_password)).setText("secret1");
        ((TextView) change.findViewById(R.id.new_password)).setText("newpass1");
        change.findViewById(R.id.button).performClick();
        assertEquals("Password changed", dialogMessage());
    }
}
