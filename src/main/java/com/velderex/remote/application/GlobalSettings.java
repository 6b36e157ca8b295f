package com.velderex.remote.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app settings of the app settings screen (xml/app_settings), from the default preferences.
 */
public class GlobalSettings
{
	/**
	 * Null until init runs from GlobalApp.onCreate. The keys below must match those in
	 * xml/app_settings.
	 */
	private static SharedPreferences settings;

	public static void init(Context context)
	{
		settings = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getSwapMouseButtons()
	{
		return settings.getBoolean("settings.swap_mouse_buttons", false);
	}

	public static boolean getInvertScrolling()
	{
		return settings.getBoolean("settings.invert_scrolling", false);
	}
}
