/*
 * Passes the entered PIN to verifyAndToggle for the switch it was created with, and that switch
 * flips only once the server accepts. A cancel just dismisses the prompt and leaves the switch
 * untouched.
 */
package app.settings;

import androidx.preference.SwitchPreferenceCompat;

import dialogs.VerifyDialog;

class PinTrxVerifyCallback implements VerifyDialog.VerifyListener {
    final SettingsFragment fragment;
    final SwitchPreferenceCompat switchPreference;

    PinTrxVerifyCallback(SettingsFragment fragment, SwitchPreferenceCompat switchPreference) {
        this.fragment = fragment;
        this.switchPreference = switchPreference;
    }

    @Override
    public void onVerified(VerifyDialog dialog, String pin) {
        dialog.dismiss();
        fragment.verifyAndToggle(switchPreference, pin);
    }

    @Override
    public void onCancelled(VerifyDialog dialog) {
        dialog.dismiss();
    }
}
