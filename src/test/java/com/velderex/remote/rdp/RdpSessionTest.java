/*
 * Drives the session screen against a local RDP shadow server under Robolectric, using shell
 * commands on the server's X display to change and inspect the remote side. Each test builds a
 * bookmark and opens a session through open, which answers the certificate alert and waits for the
 * progress dialog to close. Failure tests then expect the activity to finish with the
 * connection-failure toast. Success tests check a repainted pixel, or the pointer position and
 * keystrokes seen on the server, and then close the session.
 */
package com.velderex.remote.rdp;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.velderex.remote.R;
import com.velderex.remote.TestSupport;
import com.velderex.remote.presentation.SessionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** RDP sessions against freerdp-shadow-cli on 127.0.0.1:3390 (Xvfb :21), started by servers.sh. */
@RunWith(RobolectricTestRunner.class)
public class RdpSessionTest
{
	private static String sh(String command)
	{
		try
		{
			// Runs the command through sh with DISPLAY set to :21 and returns its standard output,
			// read to end of stream; an IOException becomes an AssertionError so callers need not
			// declare it.
			return new String(new ProcessBuilder("sh", "-c", "DISPLAY=:21 " + command).start().getInputStream().readAllBytes());
		}
		catch (java.io.IOException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Opens a session to the shadow server and answers the certificate question. */
	private static SessionActivity open(String password, int answer) throws Exception
	{
		RdpProtocolSettings bookmark = new RdpProtocolSettings();
		bookmark.setLabel("shadow");
		bookmark.setHostname("127.0.0.1");
		bookmark.setPort(3390);
		bookmark.setUsername("tester");
		bookmark.setPassword(password);
		SessionActivity session = TestSupport.openSession(bookmark);
		// The progress dialog is captured first so a newer alert can be told apart from it: the
		// question counts as shown once the latest alert is no longer this dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		TestSupport.waitFor("certificate question", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != progress);
		// answer is a DialogInterface button constant; BUTTON_NEGATIVE refuses the certificate.
		ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
		// Failure tests also pass through this wait before checking for finish, so the progress
		// dialog must close whether or not the connection succeeds.
		TestSupport.waitFor("connection", 20000, () -> !progress.isShowing());
		return session;
	}

	private static void assertFailure(SessionActivity session) throws Exception
	{
		TestSupport.waitFor("finish", 20000, session::isFinishing);
		// A refused certificate and a wrong password must both show this same connection-failure
		// message.
		assertEquals(session.getString(R.string.error_connection_failure), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void connectShowsRemoteScreen() throws Exception
	{
		SessionActivity session = open("secret12", DialogInterface.BUTTON_POSITIVE);
		View view = TestSupport.screen(session);
		int[] at = new int[2];
		// at holds the view's offset in the window, so adding 20 samples a point 20 pixels inside
		// the remote screen's top left, in screenshot coordinates.
		view.getLocationInWindow(at);
		// the shadow server sends only what changed since it last looked: repaint the blue root
		sh("xsetroot -solid blue");
		TestSupport.waitFor("blue screen", 20000,
				() -> TestSupport.screenshot(session).getPixel(at[0] + 20, at[1] + 20) == Color.BLUE);
		TestSupport.close(session);
	}

	@Test
	public void refusedCertificateFails() throws Exception
	{
		assertFailure(open("secret12", DialogInterface.BUTTON_NEGATIVE));
	}

	@Test
	public void wrongPasswordFails() throws Exception
	{
		assertFailure(open("wrong", DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void mouseAndKeysReachServer() throws Exception
	{
		SessionActivity session = open("secret12", DialogInterface.BUTTON_POSITIVE);
		View view = TestSupport.screen(session);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 80, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, 80, 0));
		// The view fits the remote desktop by the smaller ratio, assumed here for a 1024x768
		// remote screen, so dividing a view position by it gives the remote pixel; for example a
		// 512x600 view gives scale 0.5 and the release at (60, 80) becomes x:120 y:160.
		float scale = Math.min(view.getWidth() / 1024f, view.getHeight() / 768f);
		// The trailing space keeps startsWith from matching a longer number such as y:1600.
		String where = "x:" + (int) (60 / scale) + " y:" + (int) (80 / scale) + " ";
		TestSupport.waitFor("pointer " + where, 20000, () -> sh("xdotool getmouselocation").startsWith(where));

		File typed = File.createTempFile("keys", ".txt");
		// Deleting the file makes its reappearance, created by the shell redirection, the sign
		// that the xterm's shell is running.
		typed.delete();
		Process xterm = new ProcessBuilder("sh", "-c", "DISPLAY=:21 exec xterm -geometry 200x70+0+0 -e sh -c 'cat > "
				+ typed + "'").start();
		try
		{
			TestSupport.waitFor("xterm", 20000, () -> typed.exists() && !sh("xdotool search --onlyvisible --class xterm").isEmpty());
			// Only key-down events are sent, and Tab then Enter must arrive as exactly the two
			// bytes tab and newline.
			for (int key : new int[] { KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_ENTER })
				session.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			TestSupport.waitFor("typed keys", 20000, () -> typed.length() == 2);
			assertEquals("\t\n", new String(Files.readAllBytes(typed.toPath())));
		}
		finally
		{
			xterm.destroy();
			typed.delete();
		}
		TestSupport.close(session);
	}
}
