package com.velderex.remote.presentation;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.velderex.remote.R;

/**
 * The app settings that GlobalSettings reads: swap mouse buttons and invert scrolling.
 */
public class AppSettingsActivity extends PreferenceActivity
{
	/**
	 * The resource-based preference API of PreferenceActivity is deprecated; only the warning is
	 * silenced.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.app_settings);
	}
}
