/*
 * Saves, updates, deletes and lists VNC bookmarks in a SQLite table reached through SettingsDB.
 * The package-level helpers baseValues and readBase map the columns that both bookmark tables
 * share, and RdpSettingsGateway uses them too, so a change to a shared column must suit both
 * tables. insert sets the bookmark's id from the new row, and update and delete use that id in
 * their where clause.
 */
package com.velderex.remote.services;

import android.content.ContentValues;
import android.database.Cursor;

import com.velderex.remote.protocol.ProtocolSettings;
import com.velderex.remote.vnc.VncProtocolSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores VNC bookmarks in settings.db's tbl_vnc_bookmarks.
 */
public class VncSettingsGateway
{
	private static final String TABLE = "tbl_vnc_bookmarks";
	/**
	 * Open helper supplied by the caller; each operation asks it for a readable or writable
	 * database.
	 */
	private final SettingsDB settingsDB;

	public VncSettingsGateway(SettingsDB settingsDB)
	{
		this.settingsDB = settingsDB;
	}

	/** The columns that both bookmark tables have. */
	static ContentValues baseValues(ProtocolSettings bookmark)
	{
		ContentValues values = new ContentValues();
		values.put("label", bookmark.getLabel());
		values.put("hostname", bookmark.getHostname());
		values.put("port", bookmark.getPort());
		values.put("username", bookmark.getUsername());
		values.put("password", bookmark.getPassword());
		values.put("domain", bookmark.getDomain());
		// Booleans are stored as 1 or 0, and readBase turns only 1 back into true.
		values.put("enable_clipboard", bookmark.getEnableClipboard() ? 1 : 0);
		return values;
	}

	/**
	 * Fills the id and shared fields of an existing bookmark from the cursor's current row. The
	 * caller positions the cursor and reads its own extra columns. getColumnIndexOrThrow raises
	 * IllegalArgumentException when a column is absent.
	 */
	static void readBase(Cursor cursor, ProtocolSettings bookmark)
	{
		bookmark.setId(cursor.getLong(cursor.getColumnIndexOrThrow(SettingsDB.ID)));
		bookmark.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("label")));
		bookmark.setHostname(cursor.getString(cursor.getColumnIndexOrThrow("hostname")));
		bookmark.setPort(cursor.getInt(cursor.getColumnIndexOrThrow("port")));
		bookmark.setUsername(cursor.getString(cursor.getColumnIndexOrThrow("username")));
		bookmark.setPassword(cursor.getString(cursor.getColumnIndexOrThrow("password")));
		bookmark.setDomain(cursor.getString(cursor.getColumnIndexOrThrow("domain")));
		// Any stored value other than 1, including null read as 0, comes back as false.
		bookmark.setEnableClipboard(cursor.getInt(cursor.getColumnIndexOrThrow("enable_clipboard")) == 1);
	}

	private ContentValues values(VncProtocolSettings bookmark)
	{
		// Starts from the shared columns and adds the six VNC-only ones. The listener and repeater
		// flags use the same 1 or 0 form.
		ContentValues values = baseValues(bookmark);
		values.put("colors", bookmark.getColors());
		values.put("enable_listener", bookmark.getEnableListener() ? 1 : 0);
		values.put("listener_port", bookmark.getListenerPort());
		values.put("enable_repeater", bookmark.getEnableRepeater() ? 1 : 0);
		values.put("repeater_hostname", bookmark.getRepeaterHostname());
		values.put("repeater_port", bookmark.getRepeaterPort());
		return values;
	}

	public void insert(VncProtocolSettings bookmark)
	{
		// A failed insert throws SQLException and leaves the bookmark's id untouched.
		bookmark.setId(settingsDB.getWritableDatabase().insertOrThrow(TABLE, null, values(bookmark)));
	}

	public void update(VncProtocolSettings bookmark)
	{
		// Rewrites every column of the row whose id equals the bookmark's; if no such row exists,
		// nothing changes.
		settingsDB.getWritableDatabase().update(TABLE, values(bookmark), SettingsDB.ID + " = ?",
				new String[] { String.valueOf(bookmark.getId()) });
	}

	public void delete(long id)
	{
		// Deleting an id that has no row changes nothing and raises no error.
		settingsDB.getWritableDatabase().delete(TABLE, SettingsDB.ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	public List<VncProtocolSettings> findAll()
	{
		List<VncProtocolSettings> bookmarks = new ArrayList<VncProtocolSettings>();
		// Sorted by id so the list keeps insertion order. The cursor is closed once the loop ends.
		Cursor cursor = settingsDB.getReadableDatabase().query(TABLE, null, null, null, null, null, SettingsDB.ID);
		while (cursor.moveToNext())
		{
			VncProtocolSettings bookmark = new VncProtocolSettings();
			readBase(cursor, bookmark);
			bookmark.setColors(cursor.getInt(cursor.getColumnIndexOrThrow("colors")));
			bookmark.setEnableListener(cursor.getInt(cursor.getColumnIndexOrThrow("enable_listener")) == 1);
			bookmark.setListenerPort(cursor.getInt(cursor.getColumnIndexOrThrow("listener_port")));
			bookmark.setEnableRepeater(cursor.getInt(cursor.getColumnIndexOrThrow("enable_repeater")) == 1);
			bookmark.setRepeaterHostname(cursor.getString(cursor.getColumnIndexOrThrow("repeater_hostname")));
			bookmark.setRepeaterPort(cursor.getInt(cursor.getColumnIndexOrThrow("repeater_port")));
			bookmarks.add(bookmark);
		}
		cursor.close();
		return bookmarks;
	}
}
