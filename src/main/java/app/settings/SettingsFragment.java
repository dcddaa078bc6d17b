/*
 * Builds a settings screen from a JSON layout that mixes built-in sections (PIN and fingerprint,
 * receipt printing, account security) with server-described categories of switches, checkboxes,
 * lists, drop-downs, multi-selects, text fields and links. Layout and account come from the
 * constructor or from loadAccountDetails, and refreshScreen rebuilds everything from the shared
 * settingsJson. Server-described changes show on the widget at once, may pass a PIN prompt through
 * the callback classes, and are posted by sendSettingUpdate, which reverts to JSON defaults on
 * rejection. Security changes use updateSecuritySettings, PIN switches use verifyAndToggle, and
 * the receipt logo is scaled and stored locally.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.blespay.w38s.R;
import com.google.android.material.navigation.NavigationView;
import com.w38s.settings.PasswordActivity;
import com.w38s.utils.ImagePreference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import widget.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import dialogs.PinSetupDialog;
import dialogs.VerifyDialog;

import org.apache.commons.lang3.StringUtils;

import data.AppSettings;
import data.Account;

import util.ApiClient;
import helpers.ToastUtils;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Supplies the initial states of the security section; while it is null, that section shows
     * only the password row.
     */
    Account account;
    Activity activity;
    /**
     * Registered in onCreatePreferences and launched from the logo menu; the picked content Uri is
     * delivered to applyLogo.
     */
    ActivityResultLauncher imagePicker;
    AppSettings appSettings;
    ApiClient apiClient;
    /**
     * Reassigned each time addPrintSection runs. The logo menu handlers and applyLogo update this
     * instance, and they are reached only through that section's menu.
     */
    ImagePreference logoPreference;
    /**
     * Screen layout in which each entry is either a section name string or a category object with
     * an items array. It is replaced by server results after a successful fetch or setting update,
     * and refreshScreen fills it with a default list while it is still null.
     */
    JSONArray settingsJson;

    /**
     * Parses the layout eagerly. A null or malformed string leaves settingsJson null, which makes
     * onCreatePreferences fetch both layout and account from the server.
     */
    public SettingsFragment(Activity activity, Account account, String settingsString){
        this.activity = activity;
        this.appSettings = AppSettings.getInstance(activity);
        this.apiClient = new ApiClient(activity);
        this.account = account;
        if(settingsString != null){
            try {
                settingsJson = new JSONArray(settingsString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used only by the print header and footer fields. It refreshes the summary and accepts every
     * value, so the framework stores the text under the field's key.
     */
    Preference.OnPreferenceChangeListener preferenceChangeListener = (preference, value) -> {
        return updatePreferenceSummary(preference, value);
    };

    /**
     * Receives the raw response body. When one is passed to sendSettingUpdate, that method still
     * clears the busy state but skips its own parsing, toasts and revert, so the callback must
     * handle success and failure itself.
     */
    interface SettingsCallback{
        void onResult(String response);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // registerForActivityResult has to be called before the fragment reaches STARTED;
        // onCreatePreferences runs during creation, and the launcher is only used later from the
        // logo menu.
        imagePicker = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                this::applyLogo
        );
        // The XML contents are what shows until refreshScreen runs, because refreshScreen clears
        // the whole screen before building.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // Both the layout and the account must be present to skip the network fetch. With either
        // one missing, loadAccountDetails fetches both and builds the screen when the reply
        // arrives.
        if(settingsJson == null || account == null){
            loadAccountDetails();
        }
        else{
            try {
                refreshScreen();
            } catch (JSONException e) {
                // A layout that fails to build shows the parse error and closes the screen.
                ToastUtils.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
                activity.onBackPressed();
            }
        }
    }

    /**
     * Clears the screen and rebuilds it in layout order. Example: ["security", {category}] shows
     * security, then the category, then appends pin and print, while ["_print"] shows pin and then
     * security. A section name listed twice is built twice. A parse error stops the rebuild part
     * way and leaves the sections built so far.
     */
    public void refreshScreen() throws JSONException {
        if(settingsJson == null){
            // The default list names every built-in section; "display" is recorded but has no case
            // below, so it builds nothing.
            settingsJson = new JSONArray()
                    .put("display")
                    .put("pin")
                    .put("print")
                    .put("security");
        }
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Without removeAll, a rebuild after a setting change would append a second copy of every
        // section.
        preferenceScreen.removeAll();
        // String entries name built-in sections; object entries describe server-defined categories
        ArrayList<String> defaultGroup = new ArrayList<>();
        for (int i = 0; i < settingsJson.length(); i++) {
            if(settingsJson.get(i) instanceof String){
                defaultGroup.add(settingsJson.getString(i));
                // Any other name, including underscore-prefixed ones, is only recorded, so the
                // appending step after the loop skips that section.
                switch (settingsJson.getString(i)){
                    case "pin":
                        addPinSection(preferenceScreen);
                        break;
                    case "print":
                        addPrintSection(preferenceScreen);
                        break;
                    case "security":
                        addSecuritySection(preferenceScreen);
                        break;
                }
            }
            else if(settingsJson.get(i) instanceof JSONObject){
                // A category object needs title, enable and items. getString, getBoolean and
                // getJSONArray throw JSONException when any of them is missing, and that aborts
                // the rebuild.
                JSONObject jsonObject = settingsJson.getJSONObject(i);
                PreferenceCategory category = new PreferenceCategory(this.activity);
                category.setTitle(jsonObject.getString("title"));
                // A disabled category also disables all of its items, whatever each item's own
                // enable flag says.
                category.setEnabled(jsonObject.getBoolean("enable"));
                category.setIconSpaceReserved(false);
                preferenceScreen.addPreference(category);

                JSONArray items = jsonObject.getJSONArray("items");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    // Each item's type picks its widget, and an item with an unknown type is
                    // skipped without notice.
                    switch (item.getString("type")){
                        case "switch":
                            addSwitchPreference(category, item);
                            break;
                        case "checkbox":
                            addCheckBoxPreference(category, item);
                            break;
                        case "list":
                            addListPreference(category, item);
                            break;
                        case "dropDown":
                            addDropDownPreference(category, item);
                            break;
                        case "multiSelectList":
                            addMultiSelectPreference(category, item);
                            break;
                        case "editText":
                            addEditTextPreference(category, item);
                            break;
                        case "url":
                            addUrlPreference(category, item);
                            break;
                        default:

                    }
                }
            }
        }

        // Built-in sections are always shown unless listed (or hidden with a leading underscore)
        if(!defaultGroup.contains("pin") && !defaultGroup.contains("_pin")){
            addPinSection(preferenceScreen);
        }
        if(!defaultGroup.contains("print") && !defaultGroup.contains("_print")){
            addPrintSection(preferenceScreen);
        }
        if(!defaultGroup.contains("security") && !defaultGroup.contains("_security")){
            addSecuritySection(preferenceScreen);
        }
        
    }

    /**
     * Each item builder expects key, title, enable and summary, and an empty summary leaves the
     * widget without one. The widget key is the server key prefixed with custom_set_, while the
     * unprefixed key is what sendSettingUpdate posts. The optional pinVerification and
     * refreshOnChange flags default to false.
     */
    private void addSwitchPreference(PreferenceCategory category, JSONObject json) throws JSONException {
        SwitchPreference switchPreference = new SwitchPreference(this.activity);
        String key = json.getString("key");
        switchPreference.setKey("custom_set_" + key);
        switchPreference.setTitle(json.getString("title"));
        switchPreference.setEnabled(json.getBoolean("enable"));
        if(!json.getString("summary").isEmpty()) {
            switchPreference.setSummary(json
                    .getString("summary"));
        }
        // Sets the checked state from defaultValue. The same call later restores it when a change
        // is rejected or its PIN prompt is cancelled.
        applyDefaultValue(switchPreference, json);
        switchPreference.setIconSpaceReserved(false);
        // A click clears whatever app preferences hold under the prefixed key; returning false
        // leaves the click unconsumed.
        switchPreference.setOnPreferenceClickListener((preference) -> {
            return resetSwitchPreference(switchPreference, preference);
        });
        // Both flags are read once here and captured by the change listener, together with the
        // item JSON that supplies the defaults for a revert.
        boolean requirePin = json.has("pinVerification") && json.getBoolean("pinVerification");
        boolean refresh = json.has("refreshOnChange") && json.getBoolean("refreshOnChange");
        switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            return handleSwitchChange(
                    switchPreference,
                    requirePin,
                    key,
                    json,
                    refresh,
                    preference,
                    newValue
            );
        });
        category.addPreference(switchPreference);

    }
    /**
     * Built the same way as the switch item, with the same keys, flags, click reset and revert,
     * but using a checkbox widget.
     */
    private void addCheckBoxPreference(PreferenceCategory category, JSONObject json) throws JSONException {
        CheckBoxPreference checkBoxPreference = new CheckBoxPreference(activity);
        String key = json.getString("key");
        checkBoxPreference.setKey("custom_set_" + key);
        checkBoxPreference.setTitle(json.getString("title"));
        checkBoxPreference.setEnabled(json.getBoolean("enable"));
        if(!json.getString("summary").isEmpty()) {
            checkBoxPreference.setSummary(json
                    .getString("summary"));
        }
        applyDefaultValue(checkBoxPreference, json);
        checkBoxPreference.setIconSpaceReserved(false);
        checkBoxPreference.setOnPreferenceClickListener((preference) -> {
            return resetCheckBoxPreference(checkBoxPreference, preference);
        });
        boolean requirePin = json.has("pinVerification") && json.getBoolean("pinVerification");
        boolean refresh = json.has("refreshOnChange") && json.getBoolean("refreshOnChange");
        checkBoxPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            return handleCheckBoxChange(
                    checkBoxPreference,
                    requirePin,
                    key,
                    json,
                    refresh, preference,
                    newValue
            );
        });
        category.addPreference(checkBoxPreference);

    }
    private void addListPreference(PreferenceCategory category, JSONObject json) throws JSONException {

        JSONArray items = json.getJSONArray("items");
        // An item with an empty items array is never added to the category.
        if(items.length() == 0) return;

        ListPreference listPreference = new ListPreference(this.activity);
        String key = json.getString("key");
        listPreference.setKey("custom_set_" + key);
        listPreference.setTitle(json.getString("title"));
        // The picker dialog reuses the row title set just above.
        listPreference.setDialogTitle(listPreference.getTitle());
        if(!json.getString("summary").isEmpty()) {
            listPreference.setSummary(json
                    .getString("summary"));
        }
        listPreference.setEnabled(json.getBoolean("enable"));
        // Fills the entries from items[].label and the entry values from items[].value, then
        // selects defaultValue.
        applyDefaultValue(listPreference, json);
        listPreference.setIconSpaceReserved(false);
        listPreference.setOnPreferenceClickListener((preference) -> {
            return resetListPreference(listPreference, preference);
        });

        boolean requirePin = json.has("pinVerification") && json.getBoolean("pinVerification");
        boolean refresh = json.has("refreshOnChange") && json.getBoolean("refreshOnChange");
        listPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            return handleListChange(
                    listPreference,
                    requirePin,
                    key,
                    json,
                    refresh, preference,
                    newValue
            );
        });
        category.addPreference(listPreference);

    }
    private void addDropDownPreference(PreferenceCategory category, JSONObject json) throws JSONException {

        JSONArray items = json.getJSONArray("items");
        // Like the list item, an empty items array leaves the drop-down out of the category.
        if(items.length() == 0) return;

        DropDownPreference dropDownPreference = new DropDownPreference(this.activity);
        String key = json.getString("key");
        dropDownPreference.setKey("custom_set_" + key);
        dropDownPreference.setTitle(json.getString("title"));
        dropDownPreference.setDialogTitle(dropDownPreference.getTitle());
        if(!json.getString("summary").isEmpty()) {
            dropDownPreference.setSummary(json
                    .getString("summary"));
        }
        dropDownPreference.setEnabled(json.getBoolean("enable"));
        applyDefaultValue(dropDownPreference, json);
        dropDownPreference.setIconSpaceReserved(false);
        dropDownPreference.setOnPreferenceClickListener((preference) -> {
            return resetDropDownPreference(dropDownPreference, preference);
        });

        boolean requirePin = json.has("pinVerification") && json.getBoolean("pinVerification");
        boolean refresh = json.has("refreshOnChange") && json.getBoolean("refreshOnChange");
        dropDownPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            return handleDropDownChange(
                    dropDownPreference,
                    requirePin,
                    key,
                    json,
                    refresh, preference,
                    newValue
            );
        });
        category.addPreference(dropDownPreference);

    }

    /**
     * Unlike the list and drop-down builders, this one adds the widget even when items is empty.
     */
    private void addMultiSelectPreference(PreferenceCategory category, JSONObject json) throws JSONException {

        MultiSelectListPreference multiSelectListPreference = new MultiSelectListPreference(this.activity);
        String key = json.getString("key");
        multiSelectListPreference.setKey("custom_set_" + key);
        multiSelectListPreference.setTitle(json.getString("title"));
        multiSelectListPreference.setDialogTitle(multiSelectListPreference.getTitle());
        if(!json.getString("summary").isEmpty()) {
            multiSelectListPreference.setSummary(json
                    .getString("summary"));
        }
        multiSelectListPreference.setEnabled(json.getBoolean("enable"));
        // Here defaultValue is a comma-separated list of the values that start checked.
        applyDefaultValue(multiSelectListPreference, json);
        multiSelectListPreference.setIconSpaceReserved(false);
        multiSelectListPreference.setOnPreferenceClickListener((preference) -> {
            return resetMultiSelectPreference(multiSelectListPreference, preference);
        });

        boolean requirePin = json.has("pinVerification") && json.getBoolean("pinVerification");
        boolean refresh = json.has("refreshOnChange") && json.getBoolean("refreshOnChange");
        multiSelectListPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            return handleMultiSelectChange(
                    multiSelectListPreference,
                    requirePin,
                    key,
                    json,
                    refresh, preference,
                    newValue
            );
        });
        category.addPreference(multiSelectListPreference);

    }
    private void addEditTextPreference(PreferenceCategory category, JSONObject json) throws JSONException {

        EditTextPreference editTextPreference = new EditTextPreference(this.activity);
        String key = json.getString("key");
        editTextPreference.setKey("custom_set_" + key);
        editTextPreference.setTitle(json.getString("title"));
        editTextPreference.setDialogTitle(json.getString("title"));
        editTextPreference.setEnabled(json.getBoolean("enable"));
        if(!json.getString("summary").isEmpty()) {
            editTextPreference.setSummary(json
                    .getString("summary"));
        }
        // The field starts with defaultValue as its text; the summary is still taken only from the
        // summary field.
        applyDefaultValue(editTextPreference, json);
        editTextPreference.setIconSpaceReserved(false);
        editTextPreference.setOnPreferenceClickListener((preference) -> {
            return resetEditTextPreference(editTextPreference, preference);
        });

        boolean requirePin = json.has("pinVerification") && json.getBoolean("pinVerification");
        boolean refresh = json.has("refreshOnChange") && json.getBoolean("refreshOnChange");
        editTextPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            return handleEditTextChange(
                    editTextPreference,
                    requirePin,
                    key,
                    json,
                    refresh, preference,
                    newValue
            );
        });
        category.addPreference(editTextPreference);

    }
    /**
     * Builds a link row with no key and no change listener; the item's defaultValue is the URL
     * opened on click.
     */
    private void addUrlPreference(PreferenceCategory category, JSONObject json) throws JSONException {
        Preference preference = new Preference(this.activity);
        preference.setTitle(json.getString("title"));
        preference.setEnabled(json.getBoolean("enable"));
        if(!json.getString("summary").isEmpty()) {
            preference.setSummary(json
                    .getString("summary"));
        }
        preference.setIconSpaceReserved(false);
        String urlValue = json.getString("defaultValue");
        preference.setOnPreferenceClickListener((pref) -> {
            return openUrl(urlValue, pref);
        });
        category.addPreference(preference);
    }

    /**
     * Attaches the summary listener, then runs it once with the currently stored string (empty
     * when nothing is stored), so the summary shows saved text before any edit.
     */
    private void bindPreferenceValue(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        preferenceChangeListener.onPreferenceChange(
                preference,
                PreferenceManager.getDefaultSharedPreferences(this.activity)
                        .getString(preference.getKey(), "")
        );
    }

    /**
     * Builds the receipt section from values held in app preferences: paper size, logo, header,
     * footer and a switch for showing print settings. The logo row is wired to a four-item menu
     * dialog.
     */
    private void addPrintSection(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(this.activity);
        category.setTitle(R.string.print_receipt);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        ListPreference paperSize = new ListPreference(this.activity);
        paperSize.setKey("print_size");
        paperSize.setTitle(R.string.paper_size);
        // The stored paper size, or 58mm when none is stored, is also used as the summary.
        String defaultValue = this.appSettings.getPreferences().getString("print_size", "58mm");
        paperSize.setSummary(defaultValue);
        paperSize.setEntries(this.appSettings.getPaperSizes());
        paperSize.setEntryValues(this.appSettings.getPaperSizes());
        paperSize.setDialogTitle(R.string.paper_size);
        // Index 0 is chosen for 58mm and index 1 for any other stored value, so the paper-size
        // list must hold 58mm first and the other size second.
        paperSize.setValueIndex(defaultValue.equals("58mm") ? 0 : 1);
        paperSize.setIconSpaceReserved(false);
        category.addPreference(paperSize);

        logoPreference = new ImagePreference(this.activity);
        logoPreference.setTitle(
                getString(R.string.logo)
        );
        logoPreference.setIconSpaceReserved(false);
        Bitmap logo = this.appSettings.getLogo(1);
        // The row reads used only when a logo exists and print_use_logo is true; without a logo it
        // reads not used even if the flag is still set.
        if(logo != null){
            logoPreference.setImage(logo, false);
            if(this.appSettings.getPreferences().getBoolean("print_use_logo", false)){
                logoPreference.setSummary(getString(R.string.used));
            }
            else{
                logoPreference.setSummary(getString(R.string.not_used));
            }
        }
        else{
            logoPreference.setImage(null, false);
            logoPreference.setSummary(getString(R.string.not_used));
        }


        // The menu and its dialog are built once per section build and reused on every click of
        // the logo row. menu1 to menu4 map to pick, remove, use and stop using.
        NavigationView menu = (NavigationView) View.inflate(this.activity, R.layout.preference_logo_menu, null);
        Menu m = menu.getMenu();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity);
        builder.setCancelable(true);
        builder.setView(menu);
        AlertDialog dialog = builder.create();
        m.findItem(R.id.menu1).setOnMenuItemClickListener((menuItem) -> {
            return pickLogoFromGallery(dialog, menuItem);
        });
        m.findItem(R.id.menu2).setOnMenuItemClickListener((menuItem) -> {
            return removeLogo(dialog, menuItem);
        });
        m.findItem(R.id.menu3).setOnMenuItemClickListener((menuItem) -> {
            return useLogo(dialog, menuItem);
        });
        m.findItem(R.id.menu4).setOnMenuItemClickListener((menuItem) -> {
            return unuseLogo(dialog, menuItem);
        });
        logoPreference.setOnPreferenceClickListener((preference) -> {
            return showLogoMenu(m, dialog, preference);
        });
        category.addPreference(logoPreference);

        // The header and footer are plain keyed text fields. The framework stores their values,
        // and bindPreferenceValue only keeps their summaries in step.
        EditTextPreference printHeader = new EditTextPreference(this.activity);
        printHeader.setKey("print_header");
        printHeader.setTitle(R.string.header);
        printHeader.setDialogTitle(R.string.header);
        printHeader.setSummary(this.appSettings.getPreferences().getString("print_header", ""));
        printHeader.setIconSpaceReserved(false);
        bindPreferenceValue(printHeader);
        category.addPreference(printHeader);

        EditTextPreference printFooter = new EditTextPreference(this.activity);
        printFooter.setKey("print_footer");
        printFooter.setDialogTitle(
                getString(R.string.footer)
        );
        printFooter.setTitle(
                getString(R.string.footer)
        );
        printFooter.setSummary(this.appSettings.getPreferences().getString("print_footer", ""));
        printFooter.setIconSpaceReserved(false);
        bindPreferenceValue(printFooter);
        category.addPreference(printFooter);

        // A keyed switch with no listener, so the framework stores its state directly.
        SwitchPreferenceCompat printShowPrintForm = new SwitchPreferenceCompat(this.activity);
        printShowPrintForm.setKey("print_show_form");
        printShowPrintForm.setTitle(
                getString(R.string.show_settings)
        );
        printShowPrintForm.setSummary(
                getString(R.string.help_print_message)
        );
        printShowPrintForm.setIconSpaceReserved(false);
        category.addPreference(printShowPrintForm);


    }

    private void addPinSection(PreferenceScreen screen) {
        buildPinPreferences(screen);
    }

    /**
     * Security options live on the server, and their initial states come from this.account. Without
     * an account (its fetch failed) only the password row is shown. Each change posts all three
     * settings together.
     */
    private void addSecuritySection(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(this.activity);
        category.setTitle(R.string.security);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        Preference changePassword = new Preference(this.activity);
        changePassword.setTitle(R.string.password);
        changePassword.setSummary(R.string.change_password);
        changePassword.setIconSpaceReserved(false);
        changePassword.setOnPreferenceClickListener((preference) -> {
            return openPasswordActivity(preference);
        });
        category.addPreference(changePassword);
        if (this.account == null) return;

        // For one specific domain the SMS option label is reworded to name a different channel;
        // the value sent stays sms.
        String smsLabel = getString(R.string.otp_to_sms);
        if(this.appSettings.getDomain().equals("partner-shop.example")){
            smsLabel = smsLabel.replace("SMS", "WhatsApp");
        }
        String[] otpLabels = new String[]{getString(R.string.otp_to_email), smsLabel, getString(R.string.otp_disabled)};
        // Parallel to otpLabels: index 0 is email, 1 is sms and 2 is none.
        String[] otpValues = new String[]{"email", "sms", "none"};
        ListPreference changeOtp = new ListPreference(this.activity);
        changeOtp.setKey("pref_otp");
        changeOtp.setTitle(R.string.otp_label);
        changeOtp.setDialogTitle(R.string.otp_label);
        // A null or empty OTP type from the account is shown as none. Example: otp sms is found at
        // index 1, so the summary is the SMS label.
        changeOtp.setValue(this.account.getSecurity().getOtp() != null && !this.account.getSecurity().getOtp().isEmpty() ? this.account.getSecurity().getOtp() : "none");
        changeOtp.setSummary(otpLabels[Arrays.asList(otpValues).indexOf(changeOtp.getValue())]);
        changeOtp.setIconSpaceReserved(false);
        changeOtp.setEntries(otpLabels);
        changeOtp.setEntryValues(otpValues);
        category.addPreference(changeOtp);
        SwitchPreference switchLoginNotify = new SwitchPreference(this.activity);
        switchLoginNotify.setKey("pref_login_notify");
        switchLoginNotify.setTitle(R.string.login_notify);
        switchLoginNotify.setIconSpaceReserved(false);
        switchLoginNotify.setSummary(R.string.login_notify_label);
        // The initial states of both switches come from the account's security settings.
        switchLoginNotify.setDefaultValue(this.account.getSecurity().isLoginNotify());
        switchLoginNotify.setChecked(switchLoginNotify.isChecked());
        category.addPreference(switchLoginNotify);
        SwitchPreference switchOrderVerify = new SwitchPreference(this.activity);
        switchOrderVerify.setKey("pref_order_verify");
        switchOrderVerify.setTitle(R.string.order_verify_title);
        switchOrderVerify.setIconSpaceReserved(false);
        switchOrderVerify.setSummary(R.string.order_verify_label);
        switchOrderVerify.setDefaultValue(this.account.getSecurity().isOrderVerify());
        switchOrderVerify.setChecked(switchOrderVerify.isChecked());
        category.addPreference(switchOrderVerify);

        // Each listener reads the other two widgets at the moment of the change, so the posted
        // trio is whatever the screen shows then.
        changeOtp.setOnPreferenceChangeListener((preference, newValue) -> {
            return handleOtpChange(
                    changeOtp,
                    otpLabels,
                    otpValues,
                    switchLoginNotify,
                    switchOrderVerify,
                    preference,
                    newValue
            );
        });
        switchLoginNotify.setOnPreferenceChangeListener((preference, newValue) -> {
            return handleLoginNotifyChange(
                    switchLoginNotify,
                    changeOtp,
                    switchOrderVerify,
                    preference,
                    newValue
            );
        });
        switchOrderVerify.setOnPreferenceChangeListener((preference, newValue) -> {
            return handleOrderVerifyChange(
                    switchOrderVerify,
                    changeOtp,
                    switchLoginNotify,
                    preference,
                    newValue
            );
        });
    }

    /**
     * Builds the PIN and fingerprint section. The two PIN switches never flip on a tap: a change
     * opens a PIN prompt, and the switch flips only after the server accepts. The fingerprint
     * switch flips only after a successful biometric prompt.
     */
    private void buildPinPreferences(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(this.activity);
        category.setTitle(R.string.pin_and_finger_print);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        Preference preference = new Preference(this.activity);
        preference.setTitle(R.string.change_pin);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener((pref) -> {
            return openPinChange(pref);
        });

        category.addPreference(preference);
        // The PIN setup dialog opens whenever this section is built while the launching intent
        // carries action edit-pin.
        if(this.activity.getIntent().hasExtra("action") && this.activity.getIntent().getStringExtra("action").equals("edit-pin")){
            PinSetupDialog pinSetupDialog = new PinSetupDialog(this.activity);
            pinSetupDialog.show();
        }

        SwitchPreferenceCompat usePinTrx = new SwitchPreferenceCompat(this.activity);
        usePinTrx.setKey("pref_use_pin_trx");
        usePinTrx.setTitle(R.string.pin_trx);
        usePinTrx.setIconSpaceReserved(false);
        usePinTrx.setSummary(getString(R.string.pin_trx_summary));
        usePinTrx.setOnPreferenceChangeListener((pref, newValue) -> {
            return handlePinTrxChange(usePinTrx, pref, newValue);
        });
        category.addPreference(usePinTrx);

        SwitchPreferenceCompat usePinApp = new SwitchPreferenceCompat(this.activity);
        usePinApp.setKey("pref_use_pin_app");
        usePinApp.setTitle(R.string.pin_app);
        usePinApp.setIconSpaceReserved(false);
        usePinApp.setSummary(getString(R.string.pin_app_summary));
        usePinApp.setOnPreferenceChangeListener((pref, newValue) -> {
            return handlePinAppChange(usePinApp, pref, newValue);
        });
        category.addPreference(usePinApp);

        SwitchPreferenceCompat useFingerPrint = new SwitchPreferenceCompat(this.activity);
        useFingerPrint.setKey("pref_fingerprint");
        useFingerPrint.setTitle(R.string.finger_print);
        useFingerPrint.setIconSpaceReserved(false);
        // Starts disabled and is enabled below only when strong biometrics are available.
        useFingerPrint.setEnabled(false);
        useFingerPrint.setSummary(getString(R.string.finger_print_summary));
        category.addPreference(useFingerPrint);
        // Strong biometrics, the same as the prompt asks for
        if (BiometricManager.from(this.activity)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
            useFingerPrint.setEnabled(true);
        }
        else {
            // Without usable biometrics the stored flag is forced to false, so a flag saved
            // earlier cannot stay on.
            useFingerPrint.setChecked(false);
            this.appSettings.getPreferences().edit().putBoolean(useFingerPrint.getKey(), false).apply();
        }
        useFingerPrint.setOnPreferenceChangeListener((pref, newValue) -> {
            return handleFingerPrintChange(useFingerPrint, pref, newValue);
        });
    }

    private boolean openPasswordActivity(Preference preference) {
        this.activity.startActivity(new Intent(this.activity, PasswordActivity.class));
        return false;
    }

    

    private boolean openUrl(String url, Preference preference) {
        this.appSettings.openUrl(url);
        return false;
    }

    /**
     * The custom change handlers share one pattern. The widget shows the new value at once, and
     * the value then goes to the server directly with an empty PIN, or after a PIN prompt whose
     * callback sends it or reverts on cancel. Returning false stops the framework from applying
     * and storing the value itself. A server rejection reverts to the JSON defaults, while a
     * network error leaves the new value shown.
     */
    private boolean handleEditTextChange(EditTextPreference editTextPreference, boolean requirePin, String key, JSONObject in, boolean refresh, Preference preference, Object newValue) {
        editTextPreference.setText(newValue.toString());
        if(requirePin){
            new VerifyDialog(this.activity)
                    .setListener(
                            new EditTextChangeCallback(this, editTextPreference, key, in, newValue, refresh, preference)
                    )
                    .show();
        }
        else{
            sendSettingUpdate(editTextPreference, key, in, newValue.toString(), "", refresh, null);
        }
        return false;
    }

    private boolean handleMultiSelectChange(MultiSelectListPreference multiSelectListPreference, boolean requirePin, String key, JSONObject in, boolean refresh, Preference preference, Object newValue) {
        // Copies the selected set into an array and joins it with commas in the set's iteration
        // order, so {a, b} is sent as a,b or b,a depending on that order.
        Set<String> valueSet = (Set<String>) newValue;
        multiSelectListPreference.setValues(valueSet);
        String[] values = new String[valueSet.size()];
        int i = 0;
        for (String s : valueSet) {
            values[i] = s;
            i++;
        }
        if(requirePin){
            new VerifyDialog(this.activity)
                    .setListener(
                            new MultiSelectChangeCallback(this, multiSelectListPreference, key, in, StringUtils.join(values, ","), refresh, preference)
                    )
                    .show();
        }
        else{
            sendSettingUpdate(multiSelectListPreference, key, in, StringUtils.join(values, ","), "", refresh, null);
        }
        return false;
    }

    private boolean handleDropDownChange(DropDownPreference dropDownPreference, boolean requirePin, String key, JSONObject in, boolean refresh, Preference preference, Object newValue) {
        // The drop-down is updated before the prompt, so a cancel has to reapply the JSON
        // defaults.
        dropDownPreference.setValue(newValue.toString());
        if(requirePin){
            new VerifyDialog(this.activity)
                    .setListener(
                            new DropDownChangeCallback(this, dropDownPreference, key, in, newValue, refresh, preference)
                    )
                    .show();
        }
        else{
            sendSettingUpdate(dropDownPreference, key, in, newValue.toString(), "", refresh, null);
        }
        return false;
    }
    private boolean handleCheckBoxChange(CheckBoxPreference checkBoxPreference, boolean requirePin, String key, JSONObject in, boolean refresh, Preference preference, Object newValue) {
        // newValue is a Boolean here, so its toString sends true or false to the server.
        checkBoxPreference.setChecked((Boolean) newValue);
        if(requirePin){
            new VerifyDialog(this.activity)
                    .setListener(
                            new CheckBoxChangeCallback(this, checkBoxPreference, key, in, newValue, refresh, preference)
                    )
                    .show();
        }
        else{
            sendSettingUpdate(checkBoxPreference, key, in, newValue.toString(), "", refresh, null);
        }
        return false;
    }

    private boolean handleListChange(ListPreference listPreference, boolean requirePin, String key, JSONObject in, boolean refresh, Preference preference, Object newValue) {
        listPreference.setValue(newValue.toString());
        if(requirePin){
            new VerifyDialog(this.activity)
                    .setListener(
                            new ListChangeCallback(this, listPreference, key, in, newValue, refresh, preference)
                    )
                    .show();
        }
        else{
            sendSettingUpdate(listPreference, key, in, newValue.toString(), "", refresh, null);
        }
        return false;
    }

    private boolean handleSwitchChange(SwitchPreference switchPreference, boolean requirePin, String key, JSONObject in, boolean refresh, Preference preference, Object newValue) {
        // As with the checkbox, the posted value is the text true or false.
        switchPreference.setChecked((Boolean) newValue);
        if(requirePin){
            new VerifyDialog(this.activity)
                    .setListener(
                            new SwitchChangeCallback(this, switchPreference, key, in, newValue, refresh, preference)
                    )
                    .show();
        }
        else{
            sendSettingUpdate(switchPreference, key, in, newValue.toString(), "", refresh, null);
        }
        return false;
    }
    /**
     * Ignores newValue: the switch flips only in the biometric success callback, and returning
     * false keeps the framework from flipping it now.
     */
    private boolean handleFingerPrintChange(SwitchPreferenceCompat fingerPrint, Preference preference, Object newValue) {
        authenticateFingerprint(fingerPrint);
        return false;
    }

    /**
     * The switch keeps its state while the PIN prompt is open; PinAppVerifyCallback triggers the
     * flip request after verification.
     */
    private boolean handlePinAppChange(SwitchPreferenceCompat usePinApp, Preference preference, Object newValue) {
        new VerifyDialog(this.activity)
                .setListener(
                        new PinAppVerifyCallback(this, usePinApp)
                )
                .show();
        return false;
    }
    /**
     * Same flow as the other PIN switch, but through PinTrxVerifyCallback.
     */
    private boolean handlePinTrxChange(SwitchPreferenceCompat usePinTrx, Preference preference, Object newValue) {
        new VerifyDialog(this.activity)
                .setListener(
                        new PinTrxVerifyCallback(this, usePinTrx)
                )
                .show();
        return false;
    }

    /**
     * The reset handlers drop any value held under the prefixed key in app preferences. Returning
     * false leaves the click unconsumed.
     */
    private boolean resetListPreference(ListPreference listPreference, Preference preference) {
        this.appSettings.getPreferences().edit().remove(listPreference.getKey()).apply();
        return false;
    }
    private boolean resetMultiSelectPreference(MultiSelectListPreference multiSelectListPreference, Preference preference) {
        this.appSettings.getPreferences().edit().remove(multiSelectListPreference.getKey()).apply();
        return false;
    }
    private boolean resetDropDownPreference(DropDownPreference dropDownPreference, Preference preference) {
        this.appSettings.getPreferences().edit().remove(dropDownPreference.getKey()).apply();
        return false;
    }
    private boolean resetEditTextPreference(EditTextPreference editTextPreference, Preference preference) {
        this.appSettings.getPreferences().edit().remove(editTextPreference.getKey()).apply();
        return false;
    }
    private boolean resetCheckBoxPreference(CheckBoxPreference checkBoxPreference, Preference preference) {
        this.appSettings.getPreferences().edit().remove(checkBoxPreference.getKey()).apply();
        return false;
    }

    private boolean resetSwitchPreference(SwitchPreference switchPreference, Preference preference) {
        this.appSettings.getPreferences().edit().remove(switchPreference.getKey()).apply();
        return false;
    }

    private boolean openPinChange(Preference preference) {
        PinSetupDialog pinSetupDialog = new PinSetupDialog(this.activity);
        pinSetupDialog.show();
        return false;
    }

    /**
     * List values show their entry label, text fields show their raw text, and other types keep
     * their summary. Example: entries [Small, Large] with values [s, l] and value l give index 1
     * and the summary Large, while an unknown value gives an empty summary. It always returns
     * true, so the change is accepted.
     */
    private boolean updatePreferenceSummary(Preference preference, Object value){
        String stringValue = value.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            stringValue = (index >= 0)
                    ? listPreference.getEntries()[index].toString()
                    : "";
        } else if (!(preference instanceof EditTextPreference)) {
            return true;
        }
        preference.setSummary(stringValue);
        return true;
    }

    private boolean showLogoMenu(Menu m, AlertDialog dialog, Preference preference) {
        // Remove, use and stop using appear only when a logo image is set.
        boolean visible = logoPreference.getImage() != null;
        m.findItem(R.id.menu2).setVisible(visible);
        m.findItem(R.id.menu3).setVisible(visible);
        m.findItem(R.id.menu4).setVisible(visible);

        // Of use and stop using, the summary text decides which one shows. Example: with an image
        // and the summary used, the menu shows pick, remove and stop using. This only works while
        // the summary matches print_use_logo, which each menu handler keeps in step.
        if(logoPreference.getSummary() != null && logoPreference.getSummary().toString().equals(getString(R.string.used))){
            m.findItem(R.id.menu3).setVisible(false);
            m.findItem(R.id.menu4).setVisible(visible);
        }
        else {
            m.findItem(R.id.menu3).setVisible(visible);
            m.findItem(R.id.menu4).setVisible(false);
        }

        dialog.show();
        return false;
    }

    /**
     * The menu handlers close the dialog and return true to consume the item click; the picked
     * image arrives later in applyLogo.
     */
    private boolean pickLogoFromGallery(AlertDialog dialog, MenuItem item) {
        dialog.dismiss();
        imagePicker.launch("image/*");
        return true;
    }
    private boolean removeLogo(AlertDialog dialog, MenuItem item) {
        // Clears both the stored image and the use flag, then resets the row's summary and
        // preview.
        this.appSettings.getPreferences().edit().remove("logo").remove("print_use_logo").apply();
        dialog.dismiss();
        logoPreference.setSummaryText(SpannableString.valueOf(getString(R.string.not_used)), true);
        logoPreference.setImage(null, true);
        return true;
    }
    private boolean useLogo(AlertDialog dialog, MenuItem item) {
        // Only the flag changes; the stored image stays as it is.
        this.appSettings.getPreferences().edit().putBoolean("print_use_logo", true).apply();
        dialog.dismiss();
        logoPreference.setSummaryText(SpannableString.valueOf(getString(R.string.used)),true);
        return true;
    }

    private boolean unuseLogo(AlertDialog dialog, MenuItem item) {
        // Removing the flag is read as not used, because every read of it defaults to false.
        this.appSettings.getPreferences().edit().remove("print_use_logo").apply();
        dialog.dismiss();
        logoPreference.setSummaryText(SpannableString.valueOf(getString(R.string.not_used)), true);
        return true;
    }

    /**
     * The security handlers set the widget, remove the copy stored under its key in app
     * preferences, and post all three values. The widget keeps the new state even when the post
     * fails.
     */
    private boolean handleLoginNotifyChange(SwitchPreference switchLoginNotify, ListPreference changeOtp, SwitchPreference switchOrderVerify, Preference preference, Object newValue) {
        switchLoginNotify.setChecked((Boolean) newValue);
        appSettings.getPreferences().edit().remove(switchLoginNotify.getKey()).apply();
        updateSecuritySettings(switchLoginNotify, changeOtp.getValue(), switchLoginNotify.isChecked(), switchOrderVerify.isChecked());
        return false;
    }

    private boolean handleOrderVerifyChange(SwitchPreference switchOrderVerify, ListPreference changeOtp, SwitchPreference switchLoginNotify, Preference preference, Object newValue) {
        switchOrderVerify.setChecked((Boolean) newValue);
        appSettings.getPreferences().edit().remove(switchOrderVerify.getKey()).apply();
        updateSecuritySettings(switchOrderVerify, changeOtp.getValue(), switchLoginNotify.isChecked(), switchOrderVerify.isChecked());
        return false;
    }

    private boolean handleOtpChange(ListPreference changeOtp, String[] otpLabels, String[] otpValues, SwitchPreference switchLoginNotify, SwitchPreference switchOrderVerify, Preference preference, Object newValue) {
        changeOtp.setValue(newValue.toString());
        // The summary follows the chosen value's label. Example: none is found at index 2 and
        // shows the disabled label.
        changeOtp.setSummary(otpLabels[Arrays.asList(otpValues).indexOf(newValue.toString())]);
        appSettings.getPreferences().edit().remove(changeOtp.getKey()).apply();
        updateSecuritySettings(changeOtp, changeOtp.getValue(), switchLoginNotify.isChecked(), switchOrderVerify.isChecked());
        return false;
    }

    /**
     * Disables the changed row for the length of the request and re-enables it on either outcome.
     * Example: email OTP, login notify on and order verify off post otp=email, login_notify=1 and
     * password_verify=no. A reply with success false or an unparsable body only produces a toast.
     */
    private void updateSecuritySettings(Preference target, String otpType, boolean loginNotify, boolean orderVerify) {
        target.setEnabled(false);
        Map<String, String> params = appSettings.getDefaultParams();
        params.put("otp", otpType);
        params.put("login_notify", loginNotify ? "1" : "0");
        params.put("password_verify", orderVerify ? "yes" : "no");
        apiClient.post(appSettings.getUrl("update-security"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                target.setEnabled(true);
                try{
                    JSONObject json = new JSONObject(response);
                    if(!json.getBoolean("success")){
                        ToastUtils.makeText(getContext(), json.getString("message"), Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
                    }
                }
                catch (JSONException e){
                    ToastUtils.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
                }
            }

            @Override
            public void onError(String error) {
                target.setEnabled(true);
                ToastUtils.makeText(getContext(), error, Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
            }
        });
    }

    /**
     * Scales the picked image to width 252 for the preview and width 320 for printing, keeping the
     * aspect ratio. Example: a 1000x500 image has ratio 2.0 and gives 252x126 and 320x160. Only
     * the print-size bitmap is stored, and storing it also sets the use flag. A null Uri from a
     * cancelled pick does nothing, and a read failure is only logged, leaving the stored values
     * unchanged.
     */
    private void applyLogo(Uri imageUri) {
        if (imageUri != null) {
            try {
                Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(
                        this.activity.getContentResolver(), imageUri);

                float aspectRatio = (float) originalBitmap.getWidth() / originalBitmap.getHeight();
                int smallSize = 252;
                int smallHeight = Math.round(smallSize / aspectRatio);
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                        originalBitmap, smallSize, smallHeight, false);
                int printSize = 320;
                int printHeight = Math.round(printSize / aspectRatio);
                Bitmap printBitmap = Bitmap.createScaledBitmap(
                        originalBitmap, printSize, printHeight, false);
                appSettings.getPreferences().edit()
                        .putBoolean("print_use_logo", true)
                        .putString("logo", encodeBitmap(printBitmap))
                        .apply();

                logoPreference.setSummaryText(
                        SpannableString.valueOf(getString(R.string.used)),
                        true
                );
                logoPreference.setImage(resizedBitmap, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * PNG is lossless, so the quality argument has no effect, and Base64.DEFAULT inserts line
     * breaks into the returned text.
     */
    private String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Requests the opposite of the switch's current state: checked sends 0 and unchecked sends 1,
     * under the switch's own key. The null JSON gives no defaults to revert to, and the callback
     * takes over all response handling, so a failed request leaves the switch as it was.
     */
    final void verifyAndToggle(SwitchPreferenceCompat switchPreference, String pin){
        String key = switchPreference.getKey();
        String value = switchPreference.isChecked() ? "0" : "1";

        sendSettingUpdate(switchPreference, key, null, value, pin, false, (response -> {
            handleToggleResponse(switchPreference, response);
        }));
    }

    /**
     * Flips the switch only when both the top-level and the nested settings success flags are
     * true. The new state is stored before the widget flips, and both are computed from the
     * pre-flip state so they agree. Any other reply leaves the switch untouched, with a toast only
     * when settings carries a non-empty message; a malformed body is only logged.
     */
    private void handleToggleResponse(SwitchPreferenceCompat switchPreference, String response) {
        try {
            JSONObject responseJson = new JSONObject(response);
            if (responseJson.getBoolean("success") && responseJson.has("settings")) {
                if (responseJson.getJSONObject("settings").getBoolean("success")) {
                    this.appSettings.getPreferences().edit()
                            .putBoolean(switchPreference.getKey(), !switchPreference.isChecked())
                            .apply();
                    switchPreference.setChecked(!switchPreference.isChecked());
                    if (responseJson.getJSONObject("settings").has("message") &&
                            !responseJson.getJSONObject("settings").getString("message").isEmpty()) {
                        ToastUtils.makeText(
                                getContext(),
                                responseJson.getJSONObject("settings").getString("message"),
                                Toast.LENGTH_SHORT,
                                ToastUtils.SUCCESS
                        ).show();
                    }
                } else {
                    if (responseJson.getJSONObject("settings").has("message") &&
                            !responseJson.getJSONObject("settings").getString("message").isEmpty()) {
                        ToastUtils.makeText(
                                getContext(),
                                responseJson.getJSONObject("settings").getString("message"),
                                Toast.LENGTH_SHORT,
                                ToastUtils.ERROR
                        ).show();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors and failed attempts change nothing. On success the stored flag is written as the
     * negation of the current state, and then the switch is flipped, so the stored value and the
     * widget end up equal.
     */
    private void authenticateFingerprint(SwitchPreferenceCompat preference) {
        BiometricPrompt biometricPrompt = new BiometricPrompt(this,
                ContextCompat.getMainExecutor(activity), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                appSettings.getPreferences().edit().putBoolean(preference.getKey(), !preference.isChecked()).apply();
                preference.setChecked(!preference.isChecked());
            }
        });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.finger_print))
                .setDescription(getString(R.string.finger_print_description).replace("{APP_NAME}", getString(R.string.app_name)))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText(getString(R.string.cancel))
                .build();
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Restores a widget from its item JSON, and a null JSON does nothing. DropDownPreference
     * extends ListPreference, so its branch must come before the list branch. Example: items
     * [{label Small, value s}, {label Large, value l}] with defaultValue l give entries [Small,
     * Large], values [s, l] and the selection l. An empty items array leaves drop-down and list
     * widgets as they are, and SwitchPreferenceCompat matches no branch.
     */
    final void applyDefaultValue(Preference pref, JSONObject json) throws JSONException {
        if (json == null) return;
        if (pref instanceof DropDownPreference) {
            DropDownPreference dropDownPreference = (DropDownPreference) pref;
            JSONArray items = json.getJSONArray("items");
            if(items.length() == 0) return;
            String[] entries = new String[items.length()];
            String[] entryValues = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                entries[i] = item.getString("label");
                entryValues[i] = item.getString("value");
            }
            dropDownPreference.setEntries(entries);
            dropDownPreference.setEntryValues(entryValues);
            dropDownPreference.setValue(json.getString("defaultValue"));
        }
        else if (pref instanceof SwitchPreference) {
            SwitchPreference switchPref = (SwitchPreference) pref;
            // Both the default and the current state are set, so a reverted switch shows the JSON
            // value at once.
            switchPref.setDefaultValue(json.getBoolean("defaultValue"));
            switchPref.setChecked(json.getBoolean("defaultValue"));
        }
        else if (pref instanceof CheckBoxPreference) {
            CheckBoxPreference checkBoxPref = (CheckBoxPreference) pref;
            checkBoxPref.setDefaultValue(json.getBoolean("defaultValue"));
            checkBoxPref.setChecked(json.getBoolean("defaultValue"));
        }

        else if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            JSONArray items = json.getJSONArray("items");
            if(items.length() <= 0) return;

            String[] entries = new String[items.length()];
            String[] entryValues = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                entries[i] = item.getString("label");
                entryValues[i] = item.getString("value");
            }
            listPref.setEntries(entries);
            listPref.setEntryValues(entryValues);
            listPref.setValue(json.getString("defaultValue"));
        }
        else if (pref instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) pref;
            JSONArray items = json.getJSONArray("items");
            // Splits the selection on commas: a,b gives {a, b}, while an empty defaultValue gives
            // a set holding one empty string.
            Set<String> defaultValue = new HashSet<>(Arrays.asList(json.getString("defaultValue").split(",")));

            String[] entries = new String[items.length()];
            String[] entryValues = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                entries[i] = item.getString("label");
                entryValues[i] = item.getString("value");
            }
            multiSelectListPreference.setEntries(entries);
            multiSelectListPreference.setEntryValues(entryValues);
            multiSelectListPreference.setValues(defaultValue);
        }
        else if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) pref;
            editTextPreference.setText(json.getString("defaultValue"));
        }

    }

    /**
     * Posts one setting change as requests[settings] fields with action set; the pin is empty when
     * no PIN was asked for. While the request runs, refresh shows a blocking loading dialog, and
     * otherwise the target row is disabled. Both outcomes remove the prefixed key from app
     * preferences and undo that busy state before doing anything else.
     */
    final void sendSettingUpdate(Preference target, String key, JSONObject in, String value, String pin, boolean refresh, SettingsCallback callback){
        // The dialog is created on every call but shown only for refresh requests.
        LoadingDialog dialog = new LoadingDialog.Builder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .create();
        if(refresh){
            dialog.show();
        }
        else{
            if(target != null){
                target.setEnabled(false);
            }
        }
        // The setting fields are added on top of the common default parameters from app settings.
        Map<String, String> params = this.appSettings.getDefaultParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", key);
        params.put("requests[settings][value]", value);
        params.put("requests[settings][pin]", pin);
        params.put("requests[settings][refresh]", refresh ? "1" : "0");
        this.apiClient.post(this.appSettings.getUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                appSettings.getPreferences().edit().remove("custom_set_" + key).apply();
                if(refresh){
                    dialog.dismiss();
                }
                else{
                    if(target != null){
                        target.setEnabled(true);
                    }
                }

                // A callback receives the raw body and replaces all of the parsing below,
                // including the revert and the toasts.
                if (callback != null) {
                    callback.onResult(response);
                }
                else{
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        // A top-level failure only shows its message, and the widget keeps the new
                        // value.
                        if(responseJson.getBoolean("success")){
                            if (responseJson.has("settings")) {
                                if (responseJson.getJSONObject("settings").getBoolean("success")) {
                                    if(responseJson.getJSONObject("settings").has("results")){
                                        // The new layout is stored here so that the refresh below
                                        // rebuilds from it.
                                        settingsJson = responseJson.getJSONObject("settings").getJSONArray("results");
                                    }
                                    if (responseJson.getJSONObject("settings").has("message") &&
                                            !responseJson.getJSONObject("settings").getString("message").isEmpty()) {
                                        ToastUtils.makeText(
                                                getContext(),
                                                responseJson.getJSONObject("settings").getString("message"),
                                                Toast.LENGTH_SHORT,
                                                ToastUtils.SUCCESS
                                        ).show();
                                    }
                                }
                                else{
                                    // Server rejected the change: restore the preference's original values
                                    if(target != null){
                                        // The revert uses the same item JSON the widget was built
                                        // from, so it returns to the defaultValue, not to the
                                        // value shown before the change.
                                        applyDefaultValue(target, in);
                                    }
                                    if (responseJson.getJSONObject("settings").has("message") &&
                                            !responseJson.getJSONObject("settings").getString("message").isEmpty()) {
                                        ToastUtils.makeText(
                                                getContext(),
                                                responseJson.getJSONObject("settings").getString("message"),
                                                Toast.LENGTH_SHORT,
                                                ToastUtils.ERROR
                                        ).show();
                                    }
                                }
                            }
                            // The rebuild runs whenever refresh is set and the top-level success
                            // holds, even when the setting itself was rejected.
                            if(refresh){
                                refreshScreen();
                            }
                        }
                        else{
                            ToastUtils.makeText(
                                    getContext(),
                                    responseJson.getString("message"),
                                    Toast.LENGTH_SHORT,
                                    ToastUtils.ERROR
                            ).show();
                        }
                    }
                    catch (JSONException e){
                        // A malformed body only shows the parse error, and the widget keeps the
                        // new value.
                        ToastUtils.makeText(
                                getContext(),
                                e.getMessage(),
                                Toast.LENGTH_SHORT,
                                ToastUtils.ERROR
                        ).show();
                    }
                }
            }

            @Override
            public void onError(String error) {
                // A network failure re-enables the UI and shows the error, but the widget keeps
                // the value the handler set.
                appSettings.getPreferences().edit().remove("custom_set_" + key).apply();
                if(refresh){
                    dialog.dismiss();
                }
                else{
                    if(target != null){
                        target.setEnabled(true);
                    }
                }
                ToastUtils.makeText(
                        getContext(),
                        error,
                        Toast.LENGTH_SHORT,
                        ToastUtils.ERROR
                ).show();
            }
        });
    }

    /**
     * Fetches the account details and the settings layout in one request. Success, a failed reply,
     * a parse error and a network error all end in refreshScreen. Without a fresh layout, the
     * screen falls back to the current or default list; without an account, the security section
     * shows only the password row.
     */
    private void loadAccountDetails(){
        LoadingDialog dialog = new LoadingDialog.Builder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .create();
        dialog.show();
        Map<String, String> params = this.appSettings.getDefaultParams();
        params.put("requests[0]", "account_details");
        params.put("requests[settings][action]", "get");
        apiClient.post(this.appSettings.getUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if(responseJson.getBoolean("success")){
                        // The account is replaced only after account_details.results parses; a
                        // parse error leaves the previous account in place.
                        account = Account.fromJson(responseJson.getJSONObject("account_details").getJSONObject("results"));
                        // The layout is taken only when its own success flag holds; otherwise the
                        // earlier layout or the default list is used.
                        if (responseJson.has("settings") && responseJson.getJSONObject("settings").getBoolean("success")) {
                            settingsJson = responseJson.getJSONObject("settings").getJSONArray("results");
                        }
                        refreshScreen();
                    }
                    else{
                        try {
                            refreshScreen();
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                catch (JSONException e){
                    // A parse error from the reply or from the first rebuild leads to another
                    // rebuild, whose own error is only logged.
                    try {
                        refreshScreen();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String error) {
                dialog.dismiss();
                try {
                    refreshScreen();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    
}
