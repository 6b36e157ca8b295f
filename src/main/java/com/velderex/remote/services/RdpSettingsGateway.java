/*
 * Saves, updates, deletes and lists RDP bookmarks in one SQLite table. The shared columns go
 * through VncSettingsGateway's package-level helpers, and colors is the only column added here.
 * insert writes the new row id back into the bookmark, and update and delete then match rows by
 * SettingsDB.ID.
 */
package com.velderex.remote.services;

import android.content.ContentValues;
import android.database.Cursor;

import com.velderex.remote.rdp.RdpProtocolSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores RDP bookmarks in settings.db's tbl_rdp_bookmarks, in VncSettingsGateway's way.
 */
public class RdpSettingsGateway
{
	private static final String TABLE = "tbl_rdp_bookmarks";
	private final SettingsDB settingsDB;

	public RdpSettingsGateway(SettingsDB settingsDB)
	{
		this.settingsDB = settingsDB;
	}

	private ContentValues values(RdpProtocolSettings bookmark)
	{
		ContentValues values = VncSettingsGateway.baseValues(bookmark);
		values.put("colors", bookmark.getColors());
		return values;
	}

	public void insert(RdpProtocolSettings bookmark)
	{
		// insertOrThrow raises SQLException on failure instead of returning -1, so the id is set
		// only for a row that was stored.
		bookmark.setId(settingsDB.getWritableDatabase().insertOrThrow(TABLE, null, values(bookmark)));
	}

	public void update(RdpProtocolSettings bookmark)
	{
		settingsDB.getWritableDatabase().update(TABLE, values(bookmark), SettingsDB.ID + " = ?",
				new String[] { String.valueOf(bookmark.getId()) });
	}

	public void delete(long id)
	{
		settingsDB.getWritableDatabase().delete(TABLE, SettingsDB.ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	public List<RdpProtocolSettings> findAll()
	{
		List<RdpProtocolSettings> bookmarks = new ArrayList<RdpProtocolSettings>();
		// Rows are ordered by id, which lists bookmarks in the order they were inserted.
		Cursor cursor = settingsDB.getReadableDatabase().query(TABLE, null, null, null, null, null, SettingsDB.ID);
		while (cursor.moveToNext())
		{
			RdpProtocolSettings bookmark = new RdpProtocolSettings();
			// readBase fills the id and the shared fields from the current row, and colors is then
			// read separately.
			VncSettingsGateway.readBase(cursor, bookmark);
			bookmark.setColors(cursor.getInt(cursor.getColumnIndexOrThrow("colors")));
			bookmarks.add(bookmark);
		}
		cursor.close();
		return bookmarks;
	}
}
