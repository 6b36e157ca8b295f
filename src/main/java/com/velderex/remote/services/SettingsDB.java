/*
 * Creates and versions the SQLite database that stores saved connection bookmarks, with one table
 * for RDP and one for VNC. Android's SQLiteOpenHelper calls onCreate the first time the database
 * file is opened. It calls onUpgrade when the stored version is lower than DB_VERSION. That
 * upgrade drops both tables and rebuilds them, so raising the version discards every saved
 * bookmark.
 */
package com.velderex.remote.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

public class SettingsDB extends SQLiteOpenHelper {
	/**
	 * Primary key column name shared by both tables; "_id" is the column name Android's cursor
	 * adapters look for.
	 */
	public static final String ID = "_id";
	private final static String DB_NAME = "settings.db";
	/**
	 * Raising this number makes existing installs run onUpgrade, which wipes both bookmark tables.
	 */
	private final static int DB_VERSION = 2;
	
	public SettingsDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        // The drive_redirect_path default is read from the external storage path when the table is
        // created, so it is fixed into the schema and not re-evaluated later. The width and height
        // columns, and their _3g twins, declare no type, so SQLite applies no type affinity to
        // them. The _3g columns repeat the display and performance settings as a second set,
        // switched by enable_3g_settings.
        String sql_rdp_bookmarks = "CREATE TABLE tbl_rdp_bookmarks (" +
		    ID + " INTEGER PRIMARY KEY, " +
		    "label TEXT NOT NULL, " +
		    "hostname TEXT NOT NULL, " +
		    "port INTEGER DEFAULT 3389, " +
		    "username TEXT NOT NULL, " +
		    "password TEXT, " +
		    "domain TEXT, " +
		    "enable_clipboard INTEGER DEFAULT 0, " +
		    "enable_ssh INTEGER DEFAULT 0, " +
		    "audio_redirect INTEGER DEFAULT 2, " +
		    "enable_drive_redirect INTEGER DEFAULT 0, " +
		    "drive_redirect_path TEXT DEFAULT \"" + Environment.getExternalStorageDirectory().getAbsolutePath() + "\", " +
		    "colors INTEGER DEFAULT 16, " +
		    "resolution INTEGER DEFAULT 0, " +
		    "width, " +
		    "height, " +
		    "perf_remotefx INTEGER, " +
		    "perf_wallpaper INTEGER, " +
		    "perf_theming INTEGER, " +
		    "perf_full_window_drag INTEGER, " +
		    "perf_menu_animations INTEGER, " +
		    "perf_font_smoothing INTEGER, " +
		    "perf_desktop_composition INTEGER, " +
		    "enable_3g_settings INTEGER DEFAULT 0, " +
		    "colors_3g INTEGER DEFAULT 16, " +
		    "resolution_3g INTEGER DEFAULT 0, " +
		    "width_3g, " +
		    "height_3g, " +
		    "perf_remotefx_3g INTEGER, " +
		    "perf_wallpaper_3g INTEGER, " +
		    "perf_theming_3g INTEGER, " +
		    "perf_full_window_drag_3g INTEGER, " +
		    "perf_menu_animations_3g INTEGER, " +
		    "perf_font_smoothing_3g INTEGER, " +
		    "perf_desktop_composition_3g INTEGER, " +
		    "enable_gateway_settings INTEGER DEFAULT 0, " +
		    "gateway_hostname TEXT, " +
		    "gateway_port INTEGER DEFAULT 80, " +
		    "gateway_username TEXT, " +
		    "gateway_password TEXT, " +
		    "gateway_domain TEXT, " +
		    "security INTEGER, " +
		    "remote_program TEXT, " +
		    "work_dir TEXT, " +
		    "console_mode INTEGER " +
		    ");";
        db.execSQL(sql_rdp_bookmarks);
        
        // The defaults here (port 5900, colors 16, listener port 5500, repeater port 5901) match
        // those set in the VncProtocolSettings constructor.
        String sql_vnc_bookmarks = "CREATE TABLE tbl_vnc_bookmarks (" +
            ID + " INTEGER PRIMARY KEY, " +
            "label TEXT NOT NULL, " +
            "hostname TEXT NOT NULL, " +
            "port INTEGER DEFAULT 5900, " +
            "username TEXT NOT NULL, " +
            "password TEXT, " +
            "domain TEXT, " +
            "enable_clipboard INTEGER DEFAULT 0, " +
            "enable_ssh INTEGER DEFAULT 0, " +
        	"colors INTEGER DEFAULT 16, " +
        	"enable_listener INTEGER DEFAULT 0, " +
        	"listener_port INTEGER DEFAULT 5500, " +
        	"enable_repeater INTEGER DEFAULT 0, " +
        	"repeater_hostname TEXT, " +
        	"repeater_port INTEGER DEFAULT 5901 " +
            ");";
        db.execSQL(sql_vnc_bookmarks);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every upgrade, whatever oldVersion is, discards both tables and all their rows and then
		// recreates the current schema through onCreate.
		db.execSQL("DROP TABLE tbl_rdp_bookmarks");
		db.execSQL("DROP TABLE tbl_vnc_bookmarks");
		onCreate(db);
	}
}
