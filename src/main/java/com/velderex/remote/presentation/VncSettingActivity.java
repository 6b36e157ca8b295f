/*
 * An Android settings screen that edits one VNC connection bookmark through a scratch
 * SharedPreferences file named "TEMP". On the first onCreate, while the static bookmark is null,
 * it takes the bookmark from the intent extra or builds a new one, copies it into the scratch
 * preferences and clears the change flag. A data URI naming credentials or repeater settings picks
 * that screen instead, and the static bookmark is not reloaded. Every preference change sets
 * settings_changed and refreshes the summaries of the active screen. Pressing back on the main
 * screen checks label, hostname and port, asks whether to save, writes the bookmark through the
 * gateway and clears the static bookmark.
 */
package com.velderex.remote.presentation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.velderex.remote.R;
import com.velderex.remote.application.GlobalApp;
import com.velderex.remote.application.Utils;
import com.velderex.remote.services.VncSettingsGateway;
import com.velderex.remote.vnc.VncProtocolSettings;

public class VncSettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Intent extra key whose Parcelable value is the VncProtocolSettings to edit; without it a new
	 * bookmark is created.
	 */
	public static final String PARAM_CONNECTION_REFERENCE = "conRef";

	/**
	 * Screen ids kept in current_preferences; they choose the init and change handlers, and only
	 * PREFERENCES_BOOKMARK checks and saves on back.
	 */
	private static final int PREFERENCES_BOOKMARK = 1;
	private static final int PREFERENCES_CREDENTIALS = 2;
	private static final int PREFERENCES_REPEATER = 3;

	// Bookmark is kept static so it survives across the settings sub-screens
	private static VncProtocolSettings bookmark = null;
	/**
	 * Static, so a change made on the credentials or repeater screen also counts when the main
	 * screen asks whether to save.
	 */
	private static boolean settings_changed = false;
	/**
	 * A new bookmark always triggers the save prompt, even with no edits.
	 */
	private static boolean new_bookmark = false;

	// Remember current preferences
	private int current_preferences;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		Utils.initializeCheckLicenseOrAd(this);

		// All instances share this one scratch file; the stored bookmark is only written when the
		// user agrees to save on back.
		getPreferenceManager().setSharedPreferencesName("TEMP");
		getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);

		// Read settings
		if (bookmark == null) {
			Bundle b = this.getIntent().getExtras();
			if (b != null && b.containsKey(PARAM_CONNECTION_REFERENCE)) {
				// Call to open existing bookmark
				bookmark = (VncProtocolSettings) b.getParcelable(PARAM_CONNECTION_REFERENCE);
				new_bookmark = false;
			}
			// Also covers an extra that is present but holds null.
			if (bookmark == null) {
				// Create new connection bookmark
				bookmark = new VncProtocolSettings();
				new_bookmark = true;
			}
			// Seeds the scratch preferences before the XML is inflated, so the widgets show the
			// bookmark's values.
			bookmark.writeToSharedPreferences(getPreferenceManager().getSharedPreferences());
			settings_changed = false;
		}

		if (getIntent() != null && getIntent().getData() != null) {
			if (getIntent().getData().toString().equals("preferences://credentials_settings")) {
				addPreferencesFromResource(R.xml.credentials_vnc_settings);
				current_preferences = PREFERENCES_CREDENTIALS;
			} else if (getIntent().getData().toString().equals("preferences://repeater_settings")) {
				addPreferencesFromResource(R.xml.repeater_settings);
				current_preferences = PREFERENCES_REPEATER;
			} else {
				addPreferencesFromResource(R.xml.bookmark_vnc_settings);
				current_preferences = PREFERENCES_BOOKMARK;
			}
		} else {
			addPreferencesFromResource(R.xml.bookmark_vnc_settings);
			current_preferences = PREFERENCES_BOOKMARK;
		}

		// initSettings calls the per-screen handlers directly, not through the listener, so
		// filling the summaries leaves settings_changed false.
		initSettings(getPreferenceManager().getSharedPreferences());
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so a destroyed screen stops receiving changes.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pSharedPreferences, String Key) {
		// Set for any key, including keys that have no summary to refresh.
		settings_changed = true;

		switch (current_preferences) {
		case PREFERENCES_BOOKMARK:
			bookmarkSettingsChanged(pSharedPreferences, Key);
			break;
		case PREFERENCES_CREDENTIALS:
			credentialsSettingsChanged(pSharedPreferences, Key);
			break;
		case PREFERENCES_REPEATER:
			repeaterSettingsChanged(pSharedPreferences, Key);
			break;
		}
	}

	private void initSettings(SharedPreferences pSharedPreferences) {

		switch (current_preferences) {
		case PREFERENCES_BOOKMARK:
			initBookmarkSettings(pSharedPreferences);
			break;
		case PREFERENCES_CREDENTIALS:
			initCredentialsSettings(pSharedPreferences);
			break;
		case PREFERENCES_REPEATER:
			initRepeaterSettings(pSharedPreferences);
			break;
		}
	}

	// BOOKMARK SETTINGS
	private void initBookmarkSettings(SharedPreferences pSharedPreferences) {
		// Running each key through the change handler sets the first summaries and the enabled
		// state of the listener port and repeater entries.
		bookmarkSettingsChanged(pSharedPreferences, "bookmark.label");
		bookmarkSettingsChanged(pSharedPreferences, "bookmark.hostname");
		bookmarkSettingsChanged(pSharedPreferences, "bookmark.port");
		bookmarkSettingsChanged(pSharedPreferences, "bookmark.credentials");
		bookmarkSettingsChanged(pSharedPreferences, "bookmark.colors");
		bookmarkSettingsChanged(pSharedPreferences, "bookmark.enable_clipboard");
		bookmarkSettingsChanged(pSharedPreferences, "bookmark.enable_listener");
		bookmarkSettingsChanged(pSharedPreferences, "bookmark.listener_port");
		bookmarkSettingsChanged(pSharedPreferences, "bookmark.enable_repeater");
	}

	private void bookmarkSettingsChanged(SharedPreferences pSharedPreferences, String Key) {
		if (Key.equals("bookmark.label") && (findPreference(Key) != null)) {
			findPreference(Key).setSummary(pSharedPreferences.getString(Key, ""));
		} else if (Key.equals("bookmark.hostname") && (findPreference(Key) != null)) {
			findPreference(Key).setSummary(pSharedPreferences.getString(Key, ""));
		} else if (Key.equals("bookmark.port") && (findPreference(Key) != null)) {
			// Shows -1 when no port int is stored.
			findPreference(Key).setSummary(String.valueOf(pSharedPreferences.getInt(Key, -1)));
		} else if (Key.equals("bookmark.credentials")
				|| Key.equals("bookmark.username")) {
			String credentials = pSharedPreferences.getString("bookmark.username", "<none>");
			if (credentials.length() == 0) {
				credentials = "<none>";
			}
			findPreference("bookmark.credentials").setSummary(credentials);
		} else if (Key.equals("bookmark.colors")) {
			String res = "";
			// String concatenation turns the colour int into text; 16 is used when none is stored.
			res += pSharedPreferences.getInt("bookmark.colors", 16);
			findPreference("bookmark.colors").setSummary(res);
		} else if (Key.equals("bookmark.enable_listener")) {
			boolean enable = pSharedPreferences.getBoolean(Key, false);
			// The listener port entry is enabled only while the listener switch is on.
			findPreference("bookmark.listener_port").setEnabled(enable);
		} else if (Key.equals("bookmark.listener_port")) {
			findPreference(Key).setSummary(String.valueOf(pSharedPreferences.getInt(Key, -1)));
		} else if (Key.equals("bookmark.enable_repeater")) {
			boolean enable = pSharedPreferences.getBoolean(Key, false);
			// The bookmark.repeater_settings entry is enabled only while the repeater switch is
			// on.
			findPreference("bookmark.repeater_settings").setEnabled(enable);
		}
	}

	private void initRepeaterSettings(SharedPreferences pSharedPreferences) {
		repeaterSettingsChanged(pSharedPreferences, "bookmark.repeater_hostname");
		repeaterSettingsChanged(pSharedPreferences, "bookmark.repeater_port");
	}

	private void repeaterSettingsChanged(SharedPreferences pSharedPreferences, String Key) {
		if (Key.equals("bookmark.repeater_hostname")) {
			findPreference(Key).setSummary(pSharedPreferences.getString(Key, ""));
		} else if (Key.equals("bookmark.repeater_port")) {
			findPreference(Key).setSummary(String.valueOf(pSharedPreferences.getInt(Key, -1)));
		}
	}

	// CREDENTIALS SETTINGS
	private void initCredentialsSettings(SharedPreferences pSharedPreferences) {
		credentialsSettingsChanged(pSharedPreferences, "bookmark.username");
		credentialsSettingsChanged(pSharedPreferences, "bookmark.password");
	}

	private void credentialsSettingsChanged(SharedPreferences pSharedPreferences, String Key) {
		if (Key.equals("bookmark.username")) {
			findPreference(Key).setSummary(pSharedPreferences.getString(Key, ""));
		} else if (Key.equals("bookmark.password")) {
			// The password itself is never shown; the summary only says whether one is set.
			if (pSharedPreferences.getString(Key, "").length() == 0) {
				findPreference(Key).setSummary(getResources().getString(R.string.settings_password_empty));
			} else {
				findPreference(Key).setSummary(getResources().getString(R.string.settings_password_present));
			}
		}
	}

	/**
	 * Returns true only if label and hostname are non-empty and port is positive; once res is set,
	 * the later checks are skipped. Example: label "Office", hostname "" and port 5900 set res at
	 * the hostname check, so it returns false.
	 */
	private boolean verifySettings(SharedPreferences pSharedPreferences) {
		boolean res = false;
		if (pSharedPreferences.getString("bookmark.label", "").length() == 0) {
			res = true;
		}
		if (!res) {
			if (pSharedPreferences.getString("bookmark.hostname", "").length() == 0) {
				res = true;
			}
		}
		if (!res) {
			if (pSharedPreferences.getInt("bookmark.port", -1) <= 0) {
				res = true;
			}
		}
		return !res;
	}

	/**
	 * Clearing the static bookmark makes the next onCreate load from the intent again instead of
	 * reusing this edit.
	 */
	private void finishAndResetBookmark() {
		bookmark = null;
		finish();
	}

	@Override
	public void onBackPressed() {

		// Sub-screens just go back and leave their edits in the scratch preferences for the main
		// screen to save.
		switch (current_preferences) {
		case PREFERENCES_BOOKMARK:
			// Check if bookmark is filled properly
			final SharedPreferences sp_bookmark = getPreferenceManager().getSharedPreferences();

			// For an incomplete bookmark, the positive button throws the edits away and leaves,
			// and the negative button closes the dialog and stays.
			if (!verifySettings(sp_bookmark)) {
				// ask before leaving
				new AlertDialog.Builder(this).setTitle(R.string.error_bookmark_incomplete_title)
						.setMessage(R.string.error_bookmark_incomplete)
						.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finishAndResetBookmark();
							}
						}).setNegativeButton(R.string.cont, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).show();

			} else {
				// ask only if something changed
				if (new_bookmark || settings_changed) {
					// ask before saving
					new AlertDialog.Builder(this).setTitle(R.string.dlg_title_save_bookmark)
							.setMessage(R.string.dlg_save_bookmark)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Save bookmark
									bookmark.readFromSharedPreferences(getPreferenceManager()
											.getSharedPreferences());
									VncSettingsGateway gateway = GlobalApp
											.getVncBookmarkGateway();
									// An id above zero means the bookmark is already stored, so it
									// is updated; otherwise it is inserted.
									if (bookmark.getId() > 0)
										gateway.update(bookmark);
									else
										gateway.insert(bookmark);

									finishAndResetBookmark();
								}
							}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								// Leaves without storing anything.
								public void onClick(DialogInterface dialog, int id) {
									finishAndResetBookmark();
								}
							}).show();
				} else {
					// no need to save bookmark
					finishAndResetBookmark();
				}
			}
			break;
		default:
			super.onBackPressed();
			break;
		}
	}
}
