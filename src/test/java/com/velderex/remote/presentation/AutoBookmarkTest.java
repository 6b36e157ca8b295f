/*
 * Drives the auto bookmarks tab of HomeActivity under Robolectric. login opens the tab, presses
 * the login button and confirms the password dialog. The tests then poll the main looper with
 * TestSupport.waitFor until the roster or a toast appears. The three tests check the two roster
 * rows and logout, the failure toast for a wrong password, and the session intent that tapping an
 * entry produces.
 */
package com.velderex.remote.presentation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velderex.remote.R;
import com.velderex.remote.TestSupport;
import com.velderex.remote.protocol.ProtocolSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Auto bookmarks: login to the jingle stand-in, the roster list, connecting to an entry. */
@RunWith(RobolectricTestRunner.class)
public class AutoBookmarkTest
{
	/**
	 * Set by login and read by list, so login must run before list or rowText is used.
	 */
	private HomeActivity home;

	/** Starts the app, taps the auto bookmarks tab, taps Login and signs in with the password. */
	private Button login(String password) throws InterruptedException
	{
		home = TestSupport.startHome();
		ArrayList<View> tabs = new ArrayList<>();
		// The tab is found by its visible text, and the click goes to the label's parent view,
		// which carries the tab's click handling.
		home.getWindow().getDecorView().findViewsWithText(tabs, "Auto bookmarks", View.FIND_VIEWS_WITH_TEXT);
		((View) tabs.get(0).getParent()).performClick();
		// The tab content appears after the click, so the button is polled for rather than read at
		// once.
		TestSupport.waitFor("auto bookmarks", 5000, () -> home.findViewById(R.id.btnLogin) != null);
		Button button = home.findViewById(R.id.btnLogin);
		button.performClick();
		// The password prompt is taken as whichever alert dialog was shown last.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextPassword)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return button;
	}

	private ListView list()
	{
		return home.findViewById(R.id.autoListViewBookmarks);
	}

	private String rowText(int position, int id)
	{
		// No recycled view is passed, so each call inflates a fresh row just to read one text
		// view.
		return ((TextView) list().getAdapter().getView(position, null, list()).findViewById(id)).getText().toString();
	}

	@Test
	public void loginShowsRosterAndLogoutEmptiesIt() throws Exception
	{
		Button button = login("secret12");
		// The null check covers the time before the list gets an adapter; the count of 2 waits for
		// the whole roster.
		TestSupport.waitFor("roster", 5000, () -> list().getAdapter() != null && list().getAdapter().getCount() == 2);
		assertEquals("This machine", rowText(0, R.id.bookmark_text1));
		assertEquals("localhost", rowText(0, R.id.bookmark_text2));
		assertEquals("office@mail.example", rowText(1, R.id.bookmark_text2));
		assertEquals("Logout", button.getText().toString());
		button.performClick();
		// Logout removes the adapter entirely rather than leaving an empty one.
		assertNull(list().getAdapter());
		assertEquals("Login", button.getText().toString());
	}

	@Test
	public void wrongPasswordShowsLoginFailed() throws Exception
	{
		Button button = login("wrong");
		// The toast text has to match exactly, exclamation marks included.
		TestSupport.waitFor("toast", 5000, () -> "login failed!!!!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Login", button.getText().toString());
	}

	@Test
	public void rosterEntryStartsVncSession() throws Exception
	{
		login("secret12");
		TestSupport.waitFor("roster", 5000, () -> list().getAdapter() != null && list().getAdapter().getCount() == 2);
		list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(SessionActivity.class.getName(), intent.getComponent().getClassName());
		ProtocolSettings bookmark = intent.getExtras().getParcelable("conRef");
		// Type 2 is the same value the VNC bookmarks in BookmarkTest report, so a roster entry
		// opens a VNC session on the default port 5900.
		assertEquals(2, bookmark.getType());
		assertEquals("localhost", bookmark.getHostname());
		assertEquals(5900, bookmark.getPort());
	}
}
