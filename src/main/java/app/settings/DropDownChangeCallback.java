/*
 * Links the PIN prompt for a server-described drop-down to SettingsFragment. The handler has
 * already selected the new value before the prompt opens. This listener either sends that value
 * through sendSettingUpdate, with the entered PIN and the item's refresh flag, or on cancel
 * rebuilds the entries and selection from the item's JSON, putting its defaultValue back.
 */
package app.settings;

import androidx.preference.DropDownPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

import dialogs.VerifyDialog;

class DropDownChangeCallback implements VerifyDialog.VerifyListener {
    final SettingsFragment fragment;
    final DropDownPreference dropDownPreference;
    final String key;
    final JSONObject settings;
    final Object value;
    final boolean refresh;
    final Preference changedPreference;

    DropDownChangeCallback(SettingsFragment fragment, DropDownPreference dropDownPreference, String key, JSONObject settings, Object value, boolean refresh, Preference changedPreference) {
        this.fragment = fragment;
        this.dropDownPreference = dropDownPreference;
        this.key = key;
        this.settings = settings;
        this.value = value;
        this.refresh = refresh;
        this.changedPreference = changedPreference;
    }

    @Override
    public void onVerified(VerifyDialog dialog, String pin) {
        dialog.dismiss();
        // value.toString() is the selected entry value exactly as the change handler received it.
        fragment.sendSettingUpdate(dropDownPreference, key, settings, value.toString(), pin, refresh, null);
    }

    @Override
    public void onCancelled(VerifyDialog dialog) {
        try {
            fragment.applyDefaultValue(changedPreference, settings);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }
}
