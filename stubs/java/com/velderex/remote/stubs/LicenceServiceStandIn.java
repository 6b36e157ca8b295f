package com.velderex.remote.stubs;

import android.content.Context;

/**
 * Stand-in for the licence service, which cannot be reached here: it always refuses.
 */
public class LicenceServiceStandIn
{
	public static boolean isLicensed(Context context)
	{
		return false;
	}
}
