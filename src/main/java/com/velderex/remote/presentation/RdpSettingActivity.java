/*
 * Lets the user create or change one RDP bookmark on a preference screen backed by a private
 * "TEMP" preference file. onCreate copies the bookmark into that file once, the change listener
 * keeps summaries current and marks edits, and onBackPressed checks the file and, when the user
 * agrees, reads it back into the bookmark and stores it through the RDP gateway. The bookmark and
 * both flags are static, so they outlive a recreated activity; finishAndResetBookmark clears the
 * bookmark so the next opening loads from its intent again.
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
import com.velderex.remote.rdp.RdpProtocolSettings;
import com.velderex.remote.services.RdpSettingsGateway;

/**
 * Edits one RDP bookmark on one preference screen, in VncSettingActivity's way: the static
 * bookmark, the "TEMP" preference file, the incomplete-bookmark dialog and the save question.
 */
public class RdpSettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String PARAM_CONNECTION_REFERENCE = "conRef";

	/**
	 * Null means no edit is in progress; a non-null value makes onCreate keep the preference file
	 * as it stands instead of reloading it.
	 */
	private static RdpProtocolSettings bookmark = null;
	private static boolean settings_changed = false;
	private static boolean new_bookmark = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		Utils.initializeCheckLicenseOrAd(this);

		// Points the screen at the TEMP file before any preference is read, so the bookmark is
		// edited there and not in the default preferences that GlobalSettings reads.
		getPreferenceManager().setSharedPreferencesName("TEMP");
		getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);

		if (bookmark == null) {
			Bundle b = this.getIntent().getExtras();
			if (b != null && b.containsKey(PARAM_CONNECTION_REFERENCE)) {
				bookmark = (RdpProtocolSettings) b.getParcelable(PARAM_CONNECTION_REFERENCE);
				new_bookmark = false;
			}
			if (bookmark == null) {
				bookmark = new RdpProtocolSettings();
				new_bookmark = true;
			}
			// Written before the listener is registered and followed by clearing settings_changed,
			// so loading the bookmark is not taken as a user edit.
			bookmark.writeToSharedPreferences(getPreferenceManager().getSharedPreferences());
			settings_changed = false;
		}

		addPreferencesFromResource(R.xml.bookmark_rdp_settings);
		SharedPreferences sp = getPreferenceManager().getSharedPreferences();
		for (String key : new String[] { "bookmark.label", "bookmark.hostname", "bookmark.port",
				"bookmark.username", "bookmark.password", "bookmark.domain", "bookmark.colors" })
			updateSummary(sp, key);
		sp.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pSharedPreferences, String Key) {
		settings_changed = true;
		updateSummary(pSharedPreferences, Key);
	}

	@SuppressWarnings("deprecation")
	private void updateSummary(SharedPreferences pSharedPreferences, String Key) {
		// Port and colors are stored as ints and shown as numbers; a missing key shows -1.
		if (Key.equals("bookmark.port") || Key.equals("bookmark.colors")) {
			findPreference(Key).setSummary(String.valueOf(pSharedPreferences.getInt(Key, -1)));
		} else if (Key.equals("bookmark.password")) {
			findPreference(Key).setSummary(getResources().getString(
					pSharedPreferences.getString(Key, "").length() == 0 ? R.string.settings_password_empty
							: R.string.settings_password_present));
		} else if (findPreference(Key) != null && !Key.equals("bookmark.enable_clipboard")) {
			findPreference(Key).setSummary(pSharedPreferences.getString(Key, ""));
		}
	}

	private boolean verifySettings(SharedPreferences pSharedPreferences) {
		// Complete only with a non-empty label and hostname and a port above zero; a missing port
		// reads as -1 and fails.
		return pSharedPreferences.getString("bookmark.label", "").length() > 0
				&& pSharedPreferences.getString("bookmark.hostname", "").length() > 0
				&& pSharedPreferences.getInt("bookmark.port", -1) > 0;
	}

	private void finishAndResetBookmark() {
		bookmark = null;
		finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		final SharedPreferences sp_bookmark = getPreferenceManager().getSharedPreferences();

		if (!verifySettings(sp_bookmark)) {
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
		} else if (new_bookmark || settings_changed) {
			new AlertDialog.Builder(this).setTitle(R.string.dlg_title_save_bookmark)
					.setMessage(R.string.dlg_save_bookmark)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							bookmark.readFromSharedPreferences(sp_bookmark);
							RdpSettingsGateway gateway = GlobalApp.getRdpBookmarkGateway();
							// An id above zero means the bookmark is already stored, so it is
							// updated; otherwise it is inserted.
							if (bookmark.getId() > 0)
								gateway.update(bookmark);
							else
								gateway.insert(bookmark);

							finishAndResetBookmark();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finishAndResetBookmark();
						}
					}).show();
		} else {
			finishAndResetBookmark();
		}
	}
}
