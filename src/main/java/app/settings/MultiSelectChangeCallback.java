/*
 * Completes a PIN-gated change to a server-described multi-select. The handler passes the
 * selection already joined with commas, so value.toString() posts a string such as a,b. Cancelling
 * resets the entries and checked values from the item's JSON, splitting its defaultValue on
 * commas, because the handler set the new selection before the prompt appeared.
 */
package app.settings;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

import dialogs.VerifyDialog;

class MultiSelectChangeCallback implements VerifyDialog.VerifyListener {
    final SettingsFragment fragment;
    final MultiSelectListPreference multiSelectPreference;
    final String key;
    final JSONObject settings;
    final Object value;
    final boolean refresh;
    final Preference changedPreference;

    MultiSelectChangeCallback(SettingsFragment fragment, MultiSelectListPreference multiSelectPreference, String key, JSONObject settings, Object value, boolean refresh, Preference changedPreference) {
        this.fragment = fragment;
        this.multiSelectPreference = multiSelectPreference;
        this.key = key;
        this.settings = settings;
        this.value = value;
        this.refresh = refresh;
        this.changedPreference = changedPreference;
    }

    @Override
    public void onVerified(VerifyDialog dialog, String pin) {
        dialog.dismiss();
        // The pin is whatever the prompt returns; sendSettingUpdate posts it unchanged beside the
        // joined value.
        fragment.sendSettingUpdate(multiSelectPreference, key, settings, value.toString(), pin, refresh, null);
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
