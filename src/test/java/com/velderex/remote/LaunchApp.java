/*
 * Starts whatever activity the package's launcher intent names, running under Robolectric, and
 * prints what its home screen shows. It prints each action bar tab with the selected one marked,
 * the welcome page's URL when that page is visible, and both text lines of each visible bookmark
 * row. It then draws the window into a PNG under target through TestSupport.screenshot.
 */
package com.velderex.remote;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (not a test: surefire's name patterns skip it): `mvn -q test -Dtest=LaunchApp`
 * starts the launcher activity, prints what its screen shows and saves target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp
{
	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The activity class is looked up by name from the launcher intent, so this follows the
		// manifest rather than naming a fixed activity.
		Class<? extends android.app.Activity> home = Class.forName(launcher.getComponent().getClassName())
				.asSubclass(android.app.Activity.class);
		android.app.Activity activity = Robolectric.buildActivity(home, launcher).setup().get();

		ActionBar bar = activity.getActionBar();
		for (int i = 0; i < bar.getTabCount(); i++)
			System.out.println("tab: " + bar.getTabAt(i).getText() + (bar.getSelectedTab() == bar.getTabAt(i) ? " (shown)" : ""));
		ListView list = activity.findViewById(R.id.manualListViewBookmarks);
		WebView welcome = activity.findViewById(R.id.webViewWelcome);
		if (welcome.getVisibility() == View.VISIBLE)
			System.out.println("welcome page: " + shadowOf(welcome).getLastLoadedUrl());
		Adapter rows = list.getAdapter();
		// Because the visibility test sits in the loop condition, no rows print when the list is
		// hidden. getView gets no recycled view, so each row is inflated fresh.
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < rows.getCount(); i++)
		{
			View row = rows.getView(i, null, list);
			System.out.println("bookmark: " + ((TextView) row.findViewById(R.id.bookmark_text1)).getText()
					+ " - " + ((TextView) row.findViewById(R.id.bookmark_text2)).getText());
		}
		Bitmap shot = TestSupport.screenshot(activity);
		// try-with-resources closes the stream even if compress throws. The target directory has
		// to exist already.
		try (FileOutputStream out = new FileOutputStream("target/home.png"))
		{
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/home.png");
	}
}
