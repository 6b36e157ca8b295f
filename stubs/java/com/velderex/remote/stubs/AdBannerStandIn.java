package com.velderex.remote.stubs;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad service: a plain placeholder banner that says it is an ad.
 */
public class AdBannerStandIn
{
	public static TextView create(Context context)
	{
		TextView banner = new TextView(context);
		banner.setText("Advertisement (ad service stand-in)");
		banner.setGravity(Gravity.CENTER);
		banner.setPadding(0, 24, 0, 24);
		banner.setBackgroundColor(Color.rgb(255, 224, 130));
		banner.setTextColor(Color.BLACK);
		return banner;
	}
}
