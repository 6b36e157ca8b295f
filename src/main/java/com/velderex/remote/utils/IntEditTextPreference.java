package com.velderex.remote.utils;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * A text preference persisted as an int, for the values read with getInt. Empty text is -1.
 */
public class IntEditTextPreference extends EditTextPreference
{
	public IntEditTextPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue)
	{
		// The value is stored as an int and shown as its text. With nothing stored this gives
		// "-1".
		return String.valueOf(getPersistedInt(-1));
	}

	@Override
	protected boolean persistString(String value)
	{
		// Empty text stores -1. Text that is not a decimal int throws NumberFormatException.
		return persistInt(value.length() == 0 ? -1 : Integer.parseInt(value));
	}
}
