package com.velderex.remote.utils;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference persisted as an int, for the values read with getInt.
 */
public class IntListPreference extends ListPreference
{
	public IntListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue)
	{
		// Shows the stored int as text; with nothing stored this gives "-1".
		return String.valueOf(getPersistedInt(-1));
	}

	@Override
	protected boolean persistString(String value)
	{
		// Every entry value must parse as a decimal int, or NumberFormatException is thrown.
		return persistInt(Integer.parseInt(value));
	}
}
