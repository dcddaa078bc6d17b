/*
 * Robolectric tests for how SettingsFragment builds its screen from the account and the server's
 * settings list, plus static helpers shared with SettingsBuiltInsTest. openSettings logs in and
 * opens settings from the home drawer. settingsOf holds until the fragment has an account and at
 * least one preference. enterPin and toastText drive and read the PIN sheets and toasts these
 * flows show. Rows defined by the server use keys prefixed custom_set_, and saving them leaves
 * lines in the server log that the tests inspect.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

import com.blespay.w38s.R;
import com.google.android.material.navigation.NavigationView;
import com.w38s.HomeActivity;
import com.w38s.ServerTest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import data.Account;
import data.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends ServerTest {

    static SettingsFragment openSettings(String username, String password) {
        HomeActivity home = logIn(username, password);
        ((NavigationView) home.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        SettingsActivity activity = next(home, SettingsActivity.class);
        return settingsOf(activity);
    }

    static SettingsFragment settingsOf(SettingsActivity activity) {
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // Both conditions are required, so callers never get a fragment whose account is set but
        // whose screen is still empty.
        waitFor(() -> fragment.account != null && fragment.getPreferenceScreen().getPreferenceCount() > 0);
        return fragment;
    }

    /**
     * Collects the titles of the group's direct children in order. String.valueOf turns a null
     * title into "null" instead of throwing.
     */
    static List<String> titles(PreferenceGroup group) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            titles.add(String.valueOf(group.getPreference(i).getTitle()));
        }
        return titles;
    }

    /**
     * Types the PIN into the PIN sheet shown last, one digit at a time as a keyboard does.
     */
    static void enterPin(String pin) {
        // The condition holds only once the latest dialog is showing and its otp_view has a
        // layout, so the digits go into a field that is already laid out on a visible sheet.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.otp_view)).getLayout() != null);
        TextView field = ShadowDialog.getLatestDialog().findViewById(R.id.otp_view);
        for (char digit : pin.toCharArray()) {
            field.getEditableText().append(digit);
        }
    }

    /**
     * Returns "" when no toast has been shown, so waitFor conditions can call equals on the result
     * without a null check.
     */
    static String toastText() {
        return ShadowToast.getLatestToast() == null ? "" : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void buildsServerCategoriesThenBuiltIns() {
        SettingsFragment fragment = openSettings("budi", "secret1");
        // With this account's data, the server's two categories come first, followed by the three
        // built-in sections in this order.
        assertEquals(Arrays.asList("General", "Other", "Print receipt", "PIN and fingerprint", "Security"),
                titles(fragment.getPreferenceScreen()));
        assertEquals(Arrays.asList("Hide balance", "Promo e-mails", "Theme", "Language"),
                titles((PreferenceGroup) fragment.getPreferenceScreen().getPreference(0)));
        assertEquals(Arrays.asList("Notification channels", "Note on receipts", "Terms of service"),
                titles((PreferenceGroup) fragment.getPreferenceScreen().getPreference(1)));
    }

    @Test
    public void listedSectionsKeepTheirPlaceAndUnderscoreHides() throws JSONException {
        SettingsFragment fragment = openSettings("budi", "secret1");
        JSONObject emptyList = new JSONObject().put("type", "list").put("key", "k").put("items", new JSONArray());
        // A settings list may hold plain strings as well as category objects. "print" places the
        // print section at that point, "_pin" with its leading underscore leaves the PIN section
        // out, and the object becomes its own category. Security is not named but still appears
        // last. The "list" row with an empty items array produces no preference, so "Mine" has
        // zero children.
        fragment.settingsJson = new JSONArray().put("print").put("_pin")
                .put(new JSONObject().put("title", "Mine").put("enable", true).put("items", new JSONArray().put(emptyList)));
        fragment.refreshScreen();
        assertEquals(Arrays.asList("Print receipt", "Mine", "Security"), titles(fragment.getPreferenceScreen()));
        assertEquals(0, ((PreferenceGroup) fragment.getPreferenceScreen().getPreference(1)).getPreferenceCount());
    }

    @Test
    public void changeWithoutPinIsSentAndSticks() {
        SettingsFragment fragment = openSettings("budi", "secret1");
        CheckBoxPreference promo = fragment.findPreference("custom_set_promo_emails");
        // Promo e-mails needs no PIN. The click disables the checkbox while the request runs and
        // the server log records false. The box is then re-enabled, unchecked, and "Setting saved"
        // is toasted.
        promo.performClick();
        assertFalse(promo.isEnabled());
        waitFor(() -> server.log().contains("Setting promo_emails = false for budi"));
        waitFor(promo::isEnabled);
        assertFalse(promo.isChecked());
        assertEquals("Setting saved", toastText());
    }

    @Test
    public void pinCancelAndRejectionRollBack() {
        SettingsFragment fragment = openSettings("budi", "secret1");
        SwitchPreference hide = fragment.findPreference("custom_set_hide_balance");
        // Hide balance needs the PIN, and the switch shows checked as soon as it is clicked.
        // Cancelling the sheet reverts it and closes the sheet. A wrong PIN reverts it after the
        // "Wrong PIN" toast. The right PIN (123456 here) sends true and leaves it checked.
        hide.performClick();
        assertTrue(hide.isChecked());
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.cancel).performClick();
        assertFalse(hide.isChecked());
        assertFalse(sheet.isShowing());

        hide.performClick();
        enterPin("000000");
        waitFor(() -> toastText().equals("Wrong PIN"));
        assertFalse(hide.isChecked());

        hide.performClick();
        enterPin("123456");
        waitFor(() -> server.log().contains("Setting hide_balance = true for budi"));
        waitFor(hide::isEnabled);
        assertTrue(hide.isChecked());
    }

    @Test
    public void refreshOnChangeRebuildsFromTheServer() {
        SettingsFragment fragment = openSettings("budi", "secret1");
        DropDownPreference language = fragment.findPreference("custom_set_language");
        // A language change shows a dialog and rebuilds the whole screen from the server. The row
        // found afterwards is therefore a new object holding "en", and the dialog is no longer
        // showing.
        language.callChangeListener("en");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> fragment.findPreference("custom_set_language") != language);
        DropDownPreference rebuilt = fragment.findPreference("custom_set_language");
        assertNotSame(language, rebuilt);
        assertEquals("en", rebuilt.getValue());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void urlRowOpensItsLink() {
        SettingsFragment fragment = openSettings("budi", "secret1");
        PreferenceGroup other = (PreferenceGroup) fragment.getPreferenceScreen().getPreference(1);
        // The third row of "Other" starts an activity whose data is the server page /pages/terms,
        // built through buildUrl.
        other.getPreference(2).performClick();
        assertEquals(fragment.appSettings.buildUrl("/pages/terms"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedAccountFetchStillShowsTheBuiltIns() {
        // With an expired token the account fetch fails, yet the built-in sections are still
        // shown, ordered PIN and fingerprint, Print receipt, Security. Security then holds only
        // the Password row.
        AppSettings appSettings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        appSettings.setUsername("budi");
        appSettings.setToken("expired");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        waitFor(() -> fragment.getPreferenceScreen().getPreferenceCount() > 0);
        assertEquals(Arrays.asList("PIN and fingerprint", "Print receipt", "Security"), titles(fragment.getPreferenceScreen()));
        assertEquals(Arrays.asList("Password"), titles((PreferenceGroup) fragment.getPreferenceScreen().getPreference(2)));
    }

    @Test
    public void malformedListShowsTheParserMessageAndCloses() throws JSONException {
        // The fragment is built directly with a settings list whose only entry lacks "title". It
        // shows the JSON parser's message as a toast and finishes its host activity.
        Account account = Account.fromJson(new JSONObject("{\"security\":{\"otp\":\"none\",\"login_notify\":true,\"order_verify\":false}}"));
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new SettingsFragment(host, account, "[{\"enable\":true}]")).commitNow();
        assertEquals("No value for title", toastText());
        assertTrue(host.isFinishing());
    }
}
