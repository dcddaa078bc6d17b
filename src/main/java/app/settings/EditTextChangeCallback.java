/*
 * Resolves the PIN prompt for a server-described text field. The change handler wrote the typed
 * text into the field first. On verification the text and PIN go to the server through
 * sendSettingUpdate, and on cancel applyDefaultValue resets the field to the item's defaultValue.
 * Every field is final and set once, so each prompt gets its own instance.
 */
package app.settings;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

import dialogs.VerifyDialog;

class EditTextChangeCallback implements VerifyDialog.VerifyListener {
    final SettingsFragment fragment;
    final EditTextPreference editTextPreference;
    final String key;
    final JSONObject settings;
    final Object value;
    final boolean refresh;
    final Preference changedPreference;

    EditTextChangeCallback(SettingsFragment fragment, EditTextPreference editTextPreference, String key, JSONObject settings, Object value, boolean refresh, Preference changedPreference) {
        this.fragment = fragment;
        this.editTextPreference = editTextPreference;
        this.key = key;
        this.settings = settings;
        this.value = value;
        this.refresh = refresh;
        this.changedPreference = changedPreference;
    }

    @Override
    public void onVerified(VerifyDialog dialog, String pin) {
        dialog.dismiss();
        fragment.sendSettingUpdate(editTextPreference, key, settings, value.toString(), pin, refresh, null);
    }

    @Override
    public void onCancelled(VerifyDialog dialog) {
        try {
            // A malformed item JSON is only logged, and the field keeps the typed text.
            fragment.applyDefaultValue(changedPreference, settings);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }
}
