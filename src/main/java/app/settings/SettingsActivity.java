/*
 * Shows the settings screen: after the base setup it loads the settings layout and fills its
 * container with a new SettingsFragment built from this activity.
 */
package app.settings;

import android.os.Bundle;

import com.blespay.w38s.R;
import com.w38s.BaseActivity;

/**
 * Hosts SettingsFragment, which reads this activity's intent (action "edit-pin" opens PIN setup).
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Uses replace rather than add, so a fragment the system restores when the activity is
        // recreated is swapped out instead of having a second one stacked on it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, new SettingsFragment(this, null, null))
                .commit();
    }
}
