package com.velderex.remote.application;

import android.app.Activity;
import android.view.ViewGroup;

import com.velderex.remote.stubs.AdBannerStandIn;
import com.velderex.remote.stubs.LicenceServiceStandIn;

public class Utils
{
	/**
	 * Asks the licence service; without a licence an ad banner shows under the screen's list
	 * (android.R.id.list of the activity's layout).
	 */
	public static void initializeCheckLicenseOrAd(Activity activity)
	{
		if (!LicenceServiceStandIn.isLicensed(activity))
		{
			// The layout must hold a view with id android.R.id.list. The banner is added last in
			// that view's parent.
			ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.list).getParent();
			parent.addView(AdBannerStandIn.create(activity));
		}
	}
}
