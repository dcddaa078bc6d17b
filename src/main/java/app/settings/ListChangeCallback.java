/*
 * Finishes a PIN-gated change to a server-described list. With a verified PIN, the chosen entry
 * value is posted together with the PIN. With a cancel, the list's entries and selection are
 * rebuilt from the item's items and defaultValue, which undoes the selection the handler made
 * before the prompt opened.
 */
package app.settings;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

import dialogs.VerifyDialog;

class ListChangeCallback implements VerifyDialog.VerifyListener {
    final SettingsFragment fragment;
    final ListPreference listPreference;
    final String key;
    final JSONObject settings;
    final Object value;
    final boolean refresh;
    final Preference changedPreference;

    ListChangeCallback(SettingsFragment fragment, ListPreference listPreference, String key, JSONObject settings, Object value, boolean refresh, Preference changedPreference) {
        this.fragment = fragment;
        this.listPreference = listPreference;
        this.key = key;
        this.settings = settings;
        this.value = value;
        this.refresh = refresh;
        this.changedPreference = changedPreference;
    }

    @Override
    public void onVerified(VerifyDialog dialog, String pin) {
        dialog.dismiss();
        fragment.sendSettingUpdate(listPreference, key, settings, value.toString(), pin, refresh, null);
    }

    @Override
    public void onCancelled(VerifyDialog dialog) {
        try {
            // An empty items array makes applyDefaultValue return early, leaving the new selection
            // in place.
            fragment.applyDefaultValue(changedPreference, settings);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }
}
