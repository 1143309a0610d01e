/*
 * Hosts the settings fragment and reloads AppSettings from the default shared preferences when
 * they change. A change to externalStorageLocation reloads at once, while any other key only sets
 * settingsChanged, and onStop then reloads once for the whole batch. onStart clears the flag so
 * each visit starts fresh.
 */
package uk.org.galrivio.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import xmds.AppSettings;

import app.diagnostics.SettingsFragment;

public class SettingsActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public boolean settingsChanged = false;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Listens on the default preferences, the same store that AppSettings.load reads.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		Xibo.setActive(true);
	}

	@Override
	public final void onPause() {
		Xibo.setActive(false);
		super.onPause();
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Instantly Update the externalStorageLocation
		if ("externalStorageLocation".equals(key)) {
			AppSettings.load(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext(), true);
		} else {
			this.settingsChanged = true;
		}
	}

	@Override
	public final void onStart() {
		this.settingsChanged = false;
		super.onStart();
	}

	@Override
	public final void onStop() {
		if (this.settingsChanged) {
			AppSettings.load(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext(), true);
			// The flag is cleared after the reload, so a later stop with no edits skips reloading.
			this.settingsChanged = false;
		}
		super.onStop();
	}
}
