/*
 * Carries a PIN-gated change of a server-described switch from the verify dialog back to
 * SettingsFragment. The switch already shows the new state when the prompt opens. Verification
 * posts that state as true or false together with the PIN. Cancellation reapplies the item's JSON
 * defaultValue to both the default and the checked state.
 */
package app.settings;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import org.json.JSONException;
import org.json.JSONObject;

import dialogs.VerifyDialog;

class SwitchChangeCallback implements VerifyDialog.VerifyListener {
    final SettingsFragment fragment;
    final SwitchPreference switchPreference;
    final String key;
    final JSONObject settings;
    final Object value;
    final boolean refresh;
    final Preference changedPreference;

    SwitchChangeCallback(SettingsFragment fragment, SwitchPreference switchPreference, String key, JSONObject settings, Object value, boolean refresh, Preference changedPreference) {
        this.fragment = fragment;
        this.switchPreference = switchPreference;
        this.key = key;
        this.settings = settings;
        this.value = value;
        this.refresh = refresh;
        this.changedPreference = changedPreference;
    }

    @Override
    public void onVerified(VerifyDialog dialog, String pin) {
        dialog.dismiss();
        fragment.sendSettingUpdate(switchPreference, key, settings, value.toString(), pin, refresh, null);
    }

    @Override
    public void onCancelled(VerifyDialog dialog) {
        try {
            // Errors while reapplying are only logged, and the dialog is dismissed after the
            // attempt.
            fragment.applyDefaultValue(changedPreference, settings);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }
}
