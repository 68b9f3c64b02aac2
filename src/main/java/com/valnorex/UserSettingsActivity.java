package com.valnorex;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits prefsSourceSelection, the source ViewVideoActivity plays: sdurl, hdurl or videourl.
 */
public class UserSettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.user_settings);
	}
}
