/*
 * Builds the settings screen by inflating the app's preferences XML resource into this fragment
 * once the fragment is created.
 */
package app.diagnostics;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.signage.player.R;

/**
 * The settings screen's preferences.
 */
public final class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
