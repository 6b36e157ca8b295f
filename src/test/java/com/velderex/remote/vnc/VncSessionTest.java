/*
 * Exercises VNC sessions against local X servers: each test opens a session from a bookmark, waits
 * for the red remote root, and then checks one feature from both sides. Touch, wheel and key
 * events are dispatched on the session view, while X tools on display :11 such as xev, xterm,
 * xdotool, xclip and vncconfig drive or observe the server. Timing relies on waitFor polling and
 * on idling the Robolectric main looper so queued and delayed handlers run. Every test that
 * connects ends with TestSupport.close except the wrong-password case, which only waits for the
 * activity to finish.
 */
package com.velderex.remote.vnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.velderex.remote.R;
import com.velderex.remote.TestSupport;
import com.velderex.remote.presentation.SessionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** VNC sessions against Xvnc :11 (127.0.0.1:5911, red root) and the repeater on 5901; see servers.sh. */
@RunWith(RobolectricTestRunner.class)
public class VncSessionTest
{
	private static VncProtocolSettings bookmark(String password)
	{
		VncProtocolSettings b = new VncProtocolSettings();
		b.setLabel("xvnc");
		b.setHostname("127.0.0.1");
		b.setPort(5911);
		b.setPassword(password);
		return b;
	}

	/** Waits until the remote screen's top left shows the red root. */
	private static void waitRed(SessionActivity a) throws Exception
	{
		// The view's window offset and a fresh screenshot are taken on every poll, so a later
		// layout change is picked up; pixel (5, 5) inside the view must be opaque red.
		TestSupport.waitFor("red remote screen", 15000, () -> {
			int[] at = new int[2];
			TestSupport.screen(a).getLocationInWindow(at);
			Bitmap shot = TestSupport.screenshot(a);
			return shot.getPixel(at[0] + 5, at[1] + 5) == 0xFFFF0000;
		});
	}

	private static Process x(String... cmd) throws Exception
	{
		// Merging stderr into stdout lets out capture both streams through a single pipe.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("DISPLAY", ":11");
		return pb.start();
	}

	private static String out(String... cmd) throws Exception
	{
		Process p = x(cmd);
		// All output is read before waitFor so the child cannot block on a full pipe; the text is
		// returned whatever the exit status.
		String s = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return s;
	}

	/** A touch on the session view at remote pixel (rx, ry). */
	private static void touch(SessionActivity a, int action, long down, int rx, int ry)
	{
		View v = TestSupport.screen(a);
		// Inverse of the fit scaling, assuming an 800x600 remote screen: remote pixel rx maps to
		// the centre of that pixel, (rx + 0.5) * scale, so rounding cannot land on a neighbour;
		// with a 400x300 view, scale is 0.5 and pixel 100 becomes 50.25.
		float scale = Math.min(v.getWidth() / 800f, v.getHeight() / 600f);
		// The down time is the gesture's start and the event time is now, so a down and its
		// matching up share one down time.
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
				(rx + 0.5f) * scale, (ry + 0.5f) * scale, 0));
	}

	private static void idle(long millis)
	{
		// Advances the paused main looper's clock by millis, running handlers posted with delays
		// up to then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void tap(SessionActivity a, int rx, int ry)
	{
		long t = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, t, rx, ry);
		touch(a, MotionEvent.ACTION_UP, t, rx, ry);
		idle(1000);
	}

	private static void swap(SessionActivity a, boolean on)
	{
		// commit writes synchronously, so the new setting is stored before the next tap is
		// dispatched.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("settings.swap_mouse_buttons", on).commit();
	}

	@Test
	public void connectShowsRemoteScreen() throws Exception
	{
		SessionActivity a = TestSupport.openSession(bookmark("secret12"));
		waitRed(a);
		TestSupport.close(a);
	}

	@Test
	public void wrongPasswordFails() throws Exception
	{
		SessionActivity a = TestSupport.openSession(bookmark("wrong999"));
		TestSupport.waitFor("failure", 10000, a::isFinishing);
		assertEquals(a.getString(R.string.error_connection_failure), ShadowToast.getTextOfLatestToast());
	}

	/** Tap, long press, drag, wheel, and a tap with swapped buttons, as xev on :11 sees them. */
	@Test
	public void mouseReachesServer() throws Exception
	{
		VncProtocolSettings b = bookmark("secret12");
		b.setColors(32);
		SessionActivity a = TestSupport.openSession(b);
		waitRed(a);
		// xev opens an 800x600 window at the origin, matching the remote size assumed by touch,
		// and prints button and structure events that a background thread appends to log.
		Process xev = x("xev", "-geometry", "800x600+0+0", "-event", "button", "-event", "structure");
		// StringBuffer is synchronized, so the reader thread can append while the test thread
		// searches it.
		StringBuffer log = new StringBuffer();
		new Thread(() -> {
			try
			{
				byte[] buf = new byte[4096];
				// read returns -1 once xev is destroyed; any read error ends the thread silently.
				for (int n; (n = xev.getInputStream().read(buf)) > 0;)
					log.append(new String(buf, 0, n));
			}
			catch (Exception e)
			{
			}
		}).start();
		try
		{
			// MapNotify shows the window is mapped, so the clicks that follow land in it.
			TestSupport.waitFor("xev window", 5000, () -> log.indexOf("MapNotify") >= 0);
			tap(a, 100, 100);
			long t = SystemClock.uptimeMillis();
			touch(a, MotionEvent.ACTION_DOWN, t, 200, 150);
			// Holding the touch for a second of looper time is the long press, expected below as
			// button 3.
			idle(1000);
			touch(a, MotionEvent.ACTION_UP, t, 200, 150);
			t = SystemClock.uptimeMillis();
			touch(a, MotionEvent.ACTION_DOWN, t, 300, 200);
			// The moves are not checked; buttons keeps only presses and releases, so the drag must
			// give P1 at its start and R1 at its end.
			touch(a, MotionEvent.ACTION_MOVE, t, 350, 220);
			touch(a, MotionEvent.ACTION_MOVE, t, 400, 250);
			touch(a, MotionEvent.ACTION_UP, t, 400, 250);
			idle(1000);
			MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
			pp.toolType = MotionEvent.TOOL_TYPE_MOUSE;
			MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
			// A negative vertical scroll must arrive as button 5 pressed and released; no
			// coordinates are set, so xev reports it at 0,0.
			pc.setAxisValue(MotionEvent.AXIS_VSCROLL, -1);
			TestSupport.screen(a).dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, 1,
					new MotionEvent.PointerProperties[] { pp }, new MotionEvent.PointerCoords[] { pc },
					0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
			// With buttons swapped, a plain tap must come out as button 3.
			swap(a, true);
			tap(a, 120, 80);
			swap(a, false);
			String want = "P1 100,100 R1 100,100 P3 200,150 R3 200,150 P1 300,200 R1 400,250 P5 0,0 R5 0,0 P3 120,80 R3 120,80 ";
			// Waiting for length first and then comparing exactly makes extra or reordered events
			// fail the test.
			TestSupport.waitFor("button events", 5000, () -> buttons(log).length() >= want.length());
			assertEquals(want, buttons(log));
			assertTrue(out("xdotool", "getmouselocation").startsWith("x:120 y:80 "));
		}
		finally
		{
			xev.destroy();
		}
		TestSupport.close(a);
	}

	private static String buttons(CharSequence log)
	{
		// DOTALL lets each lazy .*? cross the several lines xev prints per event, from the
		// ButtonPress or ButtonRelease header through root:(x,y) to the button number.
		Matcher m = Pattern.compile("Button(P|R)\\w+ event.*?root:\\((\\d+),(\\d+)\\).*?button (\\d)", Pattern.DOTALL).matcher(log);
		StringBuilder s = new StringBuilder();
		while (m.find())
			s.append(m.group(1)).append(m.group(4)).append(' ').append(m.group(2)).append(',').append(m.group(3)).append(' ');
		return s.toString();
	}

	/** No stored password: the credentials dialog asks; then typed text and Enter reach an xterm. */
	@Test
	public void passwordQuestionThenKeys() throws Exception
	{
		SessionActivity a = TestSupport.openSession(bookmark(null));
		// The first latest dialog that is no longer the progress dialog is taken to be the
		// credentials dialog.
		TestSupport.waitFor("credentials dialog", 10000, () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextPassword)).setText("secret12");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitRed(a);
		File file = File.createTempFile("typed", ".txt");
		Process xterm = x("xterm", "-T", "typed", "-geometry", "40x10+0+0", "-e", "sh", "-c", "cat > " + file);
		try
		{
			// --sync makes xdotool wait until the window titled typed is visible; the pointer is
			// then moved to 30,30, inside that window at the origin.
			out("xdotool", "search", "--sync", "--onlyvisible", "--name", "typed");
			out("xdotool", "mousemove", "--sync", "30", "30");
			// KEYCODE_DEL is backspace, so the x is erased and the file must end up holding
			// exactly hi and a newline.
			for (int code : new int[] { KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_X,
					KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER })
			{
				a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			}
			TestSupport.waitFor("typed line", 10000, () -> {
				try
				{
					return new String(Files.readAllBytes(file.toPath())).equals("hi\n");
				}
				catch (Exception e)
				{
					// Read errors count as not typed yet, and polling continues.
					return false;
				}
			});
		}
		finally
		{
			xterm.destroy();
			file.delete();
		}
		TestSupport.close(a);
	}

	@Test
	public void clipboardBothWays() throws Exception
	{
		VncProtocolSettings b = bookmark("secret12");
		b.setEnableClipboard(true);
		SessionActivity a = TestSupport.openSession(b);
		waitRed(a);
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		// xclip -quiet stays running to serve the clipboard with the text from its stdin; closing
		// stdin hands it the text.
		Process xclip = x("xclip", "-selection", "clipboard", "-quiet");
		try
		{
			// The accented character checks that non-ASCII text arrives intact from the server.
			xclip.getOutputStream().write("from server \u00e9".getBytes("UTF-8"));
			xclip.getOutputStream().close();
			TestSupport.waitFor("remote clipboard", 5000, () -> cm.getPrimaryClip() != null
					&& "from server \u00e9".equals(cm.getPrimaryClip().getItemAt(0).getText().toString()));
		}
		finally
		{
			xclip.destroy();
		}
		// The opposite direction: a clip set in the app must become the server's clipboard text.
		cm.setPrimaryClip(ClipData.newPlainText("t", "from app"));
		TestSupport.waitFor("server clipboard", 5000, () -> {
			try
			{
				return out("xclip", "-selection", "clipboard", "-o").equals("from app");
			}
			catch (Exception e)
			{
				return false;
			}
		});
		TestSupport.close(a);
	}

	/** The server calls in; a first listening session is cancelled. */
	@Test
	public void listenerModeAndCancel() throws Exception
	{
		VncProtocolSettings b = bookmark("secret12");
		b.setEnableListener(true);
		b.setListenerPort(5500);
		SessionActivity a = TestSupport.openSession(b);
		// The first listening session is cancelled with its dialog's negative button, and the
		// activity must then finish.
		TestSupport.waitFor("listening", 5000, () -> listening());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor("cancel", 5000, a::isFinishing);
		a = TestSupport.openSession(b);
		TestSupport.waitFor("listening", 5000, () -> listening());
		// vncconfig makes the Xvnc server on :11 connect out to the second session's listener on
		// 5500.
		out("vncconfig", "-display", ":11", "-connect", "127.0.0.1:5500");
		waitRed(a);
		TestSupport.close(a);
	}

	private static boolean listening()
	{
		try
		{
			// The trailing space stops a longer port such as 55001 from matching.
			return out("ss", "-ltn").contains("127.0.0.1:5500 ");
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Test
	public void repeater() throws Exception
	{
		VncProtocolSettings b = bookmark("secret12");
		// The bookmark keeps the server address and adds the repeater at 5901; success is the same
		// red screen as a direct connection.
		b.setEnableRepeater(true);
		b.setRepeaterHostname("127.0.0.1");
		b.setRepeaterPort(5901);
		SessionActivity a = TestSupport.openSession(b);
		waitRed(a);
		TestSupport.close(a);
	}
}
