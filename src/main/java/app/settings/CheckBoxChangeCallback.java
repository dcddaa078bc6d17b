/*
 * Connects the PIN prompt for a server-described checkbox back to SettingsFragment. It keeps what
 * the change handler knew when the prompt opened: the checkbox, the unprefixed server key, the
 * item's JSON and the chosen value. A verified PIN sends that value with the PIN through
 * sendSettingUpdate. Cancelling restores the checkbox from the item's JSON defaults, because the
 * handler had already shown the new state.
 */
package app.settings;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

import dialogs.VerifyDialog;

class CheckBoxChangeCallback implements VerifyDialog.VerifyListener {
    final SettingsFragment fragment;
    final CheckBoxPreference checkBoxPreference;
    final String key;
    final JSONObject settings;
    final Object value;
    final boolean refresh;
    final Preference changedPreference;

    CheckBoxChangeCallback(SettingsFragment fragment, CheckBoxPreference checkBoxPreference, String key, JSONObject settings, Object value, boolean refresh, Preference changedPreference) {
        this.fragment = fragment;
        this.checkBoxPreference = checkBoxPreference;
        this.key = key;
        this.settings = settings;
        this.value = value;
        this.refresh = refresh;
        this.changedPreference = changedPreference;
    }

    @Override
    public void onVerified(VerifyDialog dialog, String pin) {
        dialog.dismiss();
        fragment.sendSettingUpdate(checkBoxPreference, key, settings, value.toString(), pin, refresh, null);
    }

    @Override
    public void onCancelled(VerifyDialog dialog) {
        try {
            // Any JSON error here is only logged, and the dialog closes either way.
            fragment.applyDefaultValue(changedPreference, settings);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }
}
