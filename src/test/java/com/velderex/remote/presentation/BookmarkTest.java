/*
 * Exercises bookmark handling end to end under Robolectric. It covers the welcome page against the
 * stored list, creating bookmarks through the new button and the welcome link, editing through the
 * row icon and the context menu, rejecting an incomplete bookmark, and deleting the last one. It
 * also round-trips every field through Parcel, SharedPreferences and settings.db, and checks the
 * mouse-swap app setting. The helpers mimic the system: next builds the activity the last intent
 * asked for, and the dialog helpers idle the main looper after each press so posted work runs. In
 * these tests both the home list and findAllBookmarks put RDP rows before VNC rows, and the
 * index-based assertions depend on that.
 */
package com.velderex.remote.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.velderex.remote.R;
import com.velderex.remote.TestSupport;
import com.velderex.remote.application.GlobalApp;
import com.velderex.remote.protocol.ProtocolSettings;
import com.velderex.remote.rdp.RdpProtocolSettings;
import com.velderex.remote.services.SettingsDB;
import com.velderex.remote.vnc.VncMouseMapper;
import com.velderex.remote.vnc.VncProtocolSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Each test assumes settings.db starts with no bookmarks, as the welcome-page and emptiness
 * assertions show.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest
{
	private static VncProtocolSettings vnc(String label)
	{
		// Minimal VNC bookmark with a label and a hostname; every other field keeps the
		// VncProtocolSettings defaults.
		VncProtocolSettings bookmark = new VncProtocolSettings();
		bookmark.setLabel(label);
		bookmark.setHostname("vnc.example");
		return bookmark;
	}

	/** Starts the activity that the last one started, as the system would. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from)
	{
		// The intent is taken off the shadow's queue, so each started activity can be fetched only
		// once. The class to build comes from the intent's component name.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try
		{
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		}
		catch (ClassNotFoundException e)
		{
			// A missing class becomes a test failure instead of a checked exception the callers
			// would have to declare.
			throw new AssertionError(e);
		}
	}

	/**
	 * setText persists the value to the preference's SharedPreferences, as typing it into the
	 * dialog would.
	 */
	@SuppressWarnings("deprecation")
	private static void edit(PreferenceActivity editor, String key, String value)
	{
		((EditTextPreference) editor.findPreference(key)).setText(value);
	}

	/** Chooses RDP (0) or VNC (1) in the connection-type dialog and starts the editor it opens. */
	private static <T extends Activity> T chooseType(HomeActivity home, int which)
	{
		// The type dialog is the latest alert dialog. The item is clicked, the neutral button
		// confirms, and idling the looper runs whatever the click posted before next looks for the
		// started editor.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return next(home);
	}

	private static void answer(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the list's row and picks the context menu item. */
	private static void contextMenu(HomeActivity home, int row, int item)
	{
		ListView list = home.findViewById(R.id.manualListViewBookmarks);
		// getChildAt counts only laid-out children, so the row must be on screen. The long press
		// opens the context menu as a dialog, whose item is picked by position.
		list.getChildAt(row).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsWelcomePageThenStoredRows()
	{
		HomeActivity home = TestSupport.startHome();
		// With nothing stored, the welcome page shows and the list is gone.
		assertEquals(View.VISIBLE, home.findViewById(R.id.webViewWelcome).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.manualListViewBookmarks).getVisibility());

		GlobalApp.getVncBookmarkGateway().insert(vnc("Office"));
		// A new home activity is built so the row inserted above is read into the list.
		home = TestSupport.startHome();
		ListView list = home.findViewById(R.id.manualListViewBookmarks);
		assertEquals(View.VISIBLE, list.getVisibility());
		View row = list.getChildAt(0);
		assertEquals("Office", ((TextView) row.findViewById(R.id.bookmark_text1)).getText().toString());
		assertEquals("vnc.example", ((TextView) row.findViewById(R.id.bookmark_text2)).getText().toString());
		// The icon is identified by the drawable resource it was created from.
		assertEquals(R.drawable.icon_vnc, shadowOf(((android.widget.ImageView) row.findViewById(R.id.bookmark_icon2)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void newVncBookmarkThroughNewButtonWithCredentialsScreen()
	{
		HomeActivity home = TestSupport.startHome();
		home.findViewById(R.id.btnNewBookmark).performClick();
		// Item 1 of the type dialog opens the VNC editor.
		VncSettingActivity editor = chooseType(home, 1);
		edit(editor, "bookmark.label", "Office");
		edit(editor, "bookmark.hostname", "127.0.0.1");
		edit(editor, "bookmark.port", "5911");

		// The credentials screen is another VncSettingActivity started from the preference's own
		// intent. After back closes it, the editor shows the entered username as that preference's
		// summary.
		editor.startActivity(editor.findPreference("bookmark.credentials").getIntent());
		VncSettingActivity credentials = next(editor);
		edit(credentials, "bookmark.username", "alice");
		credentials.onBackPressed();
		assertTrue(credentials.isFinishing());
		assertEquals("alice", editor.findPreference("bookmark.credentials").getSummary());

		editor.onBackPressed();
		// Back on the editor asks whether to save; the positive answer stores the bookmark and
		// finishes the editor.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		List<ProtocolSettings> all = GlobalApp.findAllBookmarks();
		assertEquals(1, all.size());
		assertEquals(5911, all.get(0).getPort());
		assertEquals("alice", all.get(0).getUsername());
		// Type 2 marks a VNC bookmark, against type 1 for RDP.
		assertEquals(2, all.get(0).getType());
	}

	@Test
	public void newRdpBookmarkThroughWelcomeLink()
	{
		HomeActivity home = TestSupport.startHome();
		WebView welcome = home.findViewById(R.id.webViewWelcome);
		// A true result means the page handles the new_connection link itself, opening the same
		// type dialog as the new button.
		assertTrue(shadowOf(welcome).getWebViewClient().shouldOverrideUrlLoading(welcome,
				"file:///android_asset/welcome_page/new_connection"));
		RdpSettingActivity editor = chooseType(home, 0);
		// The second child beside the preference list is expected to be a text view whose text
		// starts with Advertisement.
		View ad = ((ViewGroup) editor.findViewById(android.R.id.list).getParent()).getChildAt(1);
		assertTrue(((TextView) ad).getText().toString().startsWith("Advertisement"));
		edit(editor, "bookmark.label", "Server");
		edit(editor, "bookmark.hostname", "rdp.example");
		edit(editor, "bookmark.username", "bob");
		editor.onBackPressed();
		answer(DialogInterface.BUTTON_POSITIVE);

		home = TestSupport.startHome();
		View row = ((ListView) home.findViewById(R.id.manualListViewBookmarks)).getChildAt(0);
		assertEquals("rdp.example", ((TextView) row.findViewById(R.id.bookmark_text2)).getText().toString());
		// No port was entered, so the RDP default of 3389 is what gets stored.
		assertEquals(3389, GlobalApp.findAllBookmarks().get(0).getPort());
	}

	@Test
	public void editThroughIconAndContextMenu()
	{
		VncProtocolSettings vnc = vnc("Office");
		vnc.setUsername("alice");
		GlobalApp.getVncBookmarkGateway().insert(vnc);
		RdpProtocolSettings rdp = new RdpProtocolSettings();
		rdp.setLabel("Server");
		rdp.setHostname("rdp.example");
		GlobalApp.getRdpBookmarkGateway().insert(rdp);
		HomeActivity home = TestSupport.startHome();
		ListView list = home.findViewById(R.id.manualListViewBookmarks);

		// Row 1 is the VNC bookmark because RDP rows are listed first; tapping its icon opens the
		// editor directly.
		list.getChildAt(1).findViewById(R.id.bookmark_icon2).performClick();
		VncSettingActivity vncEditor = next(home);
		assertEquals("alice", vncEditor.findPreference("bookmark.credentials").getSummary());
		edit(vncEditor, "bookmark.label", "Office 2");
		vncEditor.onBackPressed();
		answer(DialogInterface.BUTTON_POSITIVE);

		// Context menu item 1 on row 0 opens the editor for the RDP bookmark.
		contextMenu(home, 0, 1);
		RdpSettingActivity rdpEditor = next(home);
		assertEquals("rdp.example", rdpEditor.findPreference("bookmark.hostname").getSummary());
		edit(rdpEditor, "bookmark.domain", "LAB");
		rdpEditor.onBackPressed();
		answer(DialogInterface.BUTTON_POSITIVE);

		List<ProtocolSettings> all = GlobalApp.findAllBookmarks();
		assertEquals(2, all.size());
		// Index 0 is the RDP bookmark and index 1 the VNC one, matching the list order.
		assertEquals("LAB", all.get(0).getDomain());
		assertEquals("Office 2", all.get(1).getLabel());
	}

	@Test
	public void incompleteBookmarkIsNotStored()
	{
		HomeActivity home = TestSupport.startHome();
		home.findViewById(R.id.btnNewBookmark).performClick();
		VncSettingActivity editor = chooseType(home, 1);
		edit(editor, "bookmark.label", "No host");
		editor.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Back with no hostname shows the incomplete-bookmark dialog instead of the save question.
		// Confirming it finishes the editor without storing anything.
		assertEquals(home.getString(R.string.error_bookmark_incomplete_title), shadowOf(dialog).getTitle());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		assertTrue(GlobalApp.findAllBookmarks().isEmpty());
	}

	@Test
	public void deletingTheLastBookmarkShowsTheWelcomePage()
	{
		GlobalApp.getVncBookmarkGateway().insert(vnc("Office"));
		HomeActivity home = TestSupport.startHome();
		// Context menu item 2 deletes the row, and the home screen falls back to the welcome page
		// without a restart.
		contextMenu(home, 0, 2);
		assertTrue(GlobalApp.findAllBookmarks().isEmpty());
		assertEquals(View.VISIBLE, home.findViewById(R.id.webViewWelcome).getVisibility());
	}

	/**
	 * Raw bytes of a bookmark's fields, used to compare two bookmarks field by field without
	 * relying on equals.
	 */
	private static byte[] marshall(ProtocolSettings bookmark)
	{
		Parcel parcel = Parcel.obtain();
		bookmark.writeToParcel(parcel, 0);
		return parcel.marshall();
	}

	/** Every field comes back whole through a Parcel, the editor's preferences and settings.db. */
	@Test
	public void bookmarksComeBackWhole()
	{
		VncProtocolSettings vnc = vnc("Office");
		vnc.setPort(5911);
		vnc.setUsername("alice");
		vnc.setPassword("secret");
		vnc.setDomain("LAB");
		vnc.setEnableClipboard(true);
		vnc.setColors(24);
		vnc.setEnableListener(true);
		vnc.setListenerPort(5555);
		vnc.setEnableRepeater(true);
		vnc.setRepeaterHostname("repeater.example");
		vnc.setRepeaterPort(5999);
		RdpProtocolSettings rdp = new RdpProtocolSettings();
		rdp.setLabel("Server");
		rdp.setHostname("rdp.example");
		rdp.setPort(3390);
		rdp.setUsername("bob");
		rdp.setPassword("pw");
		rdp.setDomain("LAB");
		rdp.setColors(32);
		rdp.setEnableClipboard(true);
		GlobalApp.getVncBookmarkGateway().insert(vnc);
		GlobalApp.getRdpBookmarkGateway().insert(rdp);
		List<ProtocolSettings> stored = GlobalApp.findAllBookmarks();

		// Each case holds the original, an empty bookmark of the same class to fill from
		// preferences, and the copy read back from settings.db. RDP rows come first, so the VNC
		// copy is at index 1.
		ProtocolSettings[][] cases = { { vnc, new VncProtocolSettings(), stored.get(1) },
				{ rdp, new RdpProtocolSettings(), stored.get(0) } };
		for (ProtocolSettings[] c : cases)
		{
			Parcel parcel = Parcel.obtain();
			// writeParcelable writes the class name first, so readParcelable goes through that
			// class's CREATOR, and the class check catches a wrong one.
			parcel.writeParcelable(c[0], 0);
			parcel.setDataPosition(0);
			ProtocolSettings unparcelled = parcel.readParcelable(c[0].getClass().getClassLoader());
			assertEquals(c[0].getClass(), unparcelled.getClass());
			assertTrue(java.util.Arrays.equals(marshall(c[0]), marshall(unparcelled)));

			// A scratch preferences file named TEMP, opened with a freshly started home activity
			// as context.
			android.content.SharedPreferences prefs = TestSupport.startHome().getSharedPreferences("TEMP", 0);
			c[0].writeToSharedPreferences(prefs);
			c[1].readFromSharedPreferences(prefs);
			// The id is copied over so that only the preference fields decide the comparison.
			c[1].setId(c[0].getId());
			assertTrue(java.util.Arrays.equals(marshall(c[0]), marshall(c[1])));
			assertTrue(java.util.Arrays.equals(marshall(c[0]), marshall(c[2])));
		}

		// An RDP row stored without a port gets the standard RDP port from the schema.
		new SettingsDB(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
				"INSERT INTO tbl_rdp_bookmarks (label, hostname, username) VALUES (?, ?, ?)",
				new Object[] { "Plain", "rdp.example", "bob" });
		// The hand-written row gets the next id, so it sits at index 1 after the RDP bookmark
		// stored earlier.
		assertEquals(3389, GlobalApp.getRdpBookmarkGateway().findAll().get(1).getPort());
	}

	@Test
	public void appSettingsFromTheMenuSwapMouseButtons()
	{
		HomeActivity home = TestSupport.startHome();
		// Menu item 0 opens the app settings screen, which next then builds.
		shadowOf(home).clickMenuItem(0);
		AppSettingsActivity settings = next(home);
		// A fresh mapper reports 1 before the box is checked and 4 after, which shows the checkbox
		// writes the setting the mappers read on each call.
		assertEquals(1, new VncMouseMapper().getLeftButtonEvent(true));
		((CheckBoxPreference) settings.findPreference("settings.swap_mouse_buttons")).setChecked(true);
		assertEquals(4, new VncMouseMapper().getLeftButtonEvent(true));
	}
}
