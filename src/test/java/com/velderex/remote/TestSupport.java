package com.velderex.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velderex.remote.application.GlobalApp;
import com.velderex.remote.presentation.HomeActivity;
import com.velderex.remote.presentation.SessionActivity;
import com.velderex.remote.protocol.ProtocolSettings;
import com.velderex.remote.rdp.RdpProtocolSettings;
import com.velderex.remote.vnc.VncProtocolSettings;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Shared steps of the tests: the app's start, opening a session from the list, waiting. */
public final class TestSupport
{
	/** Runs the main looper until the condition holds; native callbacks are posted to it. */
	public static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException
	{
		// Wall-clock deadline. A condition that already holds returns at once, without idling the
		// looper.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			// Runs the tasks posted so far; the sleep gives other threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The launcher activity, started and shown. */
	public static HomeActivity startHome()
	{
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Stores the bookmark, taps its row in the home screen's list and starts the session that opens. */
	public static SessionActivity openSession(ProtocolSettings bookmark)
	{
		// Anything that is not RDP must be a VncProtocolSettings, or the cast throws.
		if (bookmark instanceof RdpProtocolSettings)
			GlobalApp.getRdpBookmarkGateway().insert((RdpProtocolSettings) bookmark);
		else
			GlobalApp.getVncBookmarkGateway().insert((VncProtocolSettings) bookmark);
		HomeActivity home = startHome();
		ListView list = home.findViewById(R.id.manualListViewBookmarks);
		// Taps position 0, so the stored bookmark must be the list's first row.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The tap only records the intent; it is started here by hand.
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(SessionActivity.class, intent).setup().get();
	}

	/** What the activity's window shows, drawn as the screen would. */
	public static Bitmap screenshot(Activity activity)
	{
		View root = activity.getWindow().getDecorView();
		// Needs a laid-out window. A zero width or height makes createBitmap throw
		// IllegalArgumentException.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		return shot;
	}

	/** The session's remote screen view. */
	public static View screen(SessionActivity session)
	{
		// The first child of the content frame is taken as the remote screen.
		return ((ViewGroup) session.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Back, as a person leaves the session; waits until it has disconnected and finished. */
	public static void close(SessionActivity session) throws InterruptedException
	{
		session.onBackPressed();
		// Polls isFinishing while idling the looper, because the disconnect callbacks are posted
		// there.
		waitFor("disconnect", 20000, session::isFinishing);
	}
}
