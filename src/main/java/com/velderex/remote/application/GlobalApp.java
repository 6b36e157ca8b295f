/*
 * Sets up process-wide state once, when the process starts: the native library, two bookmark
 * gateways over one shared SettingsDB, the app settings and one LibAndroidJingle built with the
 * device model. Screens reach all of it through static getters, which return null until onCreate
 * has run. findAllBookmarks and findAllRosters gather stored and jingle entries into fresh lists
 * for display.
 */
package com.velderex.remote.application;

import android.app.Application;
import android.os.Build;

import com.velderex.remote.jingle.LibAndroidJingle;
import com.velderex.remote.protocol.ProtocolSettings;
import com.velderex.remote.services.RdpSettingsGateway;
import com.velderex.remote.services.SettingsDB;
import com.velderex.remote.services.VncSettingsGateway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The application: loads the native library and holds the bookmark storage and the one jingle
 * instance for every screen.
 */
public class GlobalApp extends Application
{
	private static VncSettingsGateway vncBookmarkGateway;
	private static RdpSettingsGateway rdpBookmarkGateway;
	private static LibAndroidJingle libAndroidJingle;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Loaded before any object below is built, so that native methods declared elsewhere are
		// bound before anything can call them.
		System.loadLibrary("remote");

		SettingsDB settingsDB = new SettingsDB(this);
		vncBookmarkGateway = new VncSettingsGateway(settingsDB);
		rdpBookmarkGateway = new RdpSettingsGateway(settingsDB);
		GlobalSettings.init(this);
		libAndroidJingle = new LibAndroidJingle(Build.MODEL);
	}

	public static LibAndroidJingle getLibAndroidJingle()
	{
		return libAndroidJingle;
	}

	public static VncSettingsGateway getVncBookmarkGateway()
	{
		return vncBookmarkGateway;
	}

	public static RdpSettingsGateway getRdpBookmarkGateway()
	{
		return rdpBookmarkGateway;
	}

	/** The RDP then the VNC bookmarks, as one list. */
	public static List<ProtocolSettings> findAllBookmarks()
	{
		// Copies the RDP list into a new ArrayList, so the VNC entries can be appended and each
		// caller gets its own list to change.
		List<ProtocolSettings> bookmarks = new ArrayList<ProtocolSettings>(rdpBookmarkGateway.findAll());
		bookmarks.addAll(vncBookmarkGateway.findAll());
		return bookmarks;
	}

	/** The jingle roster; empty when there is none. */
	public static List<LibAndroidJingle.Roster> findAllRosters()
	{
		LibAndroidJingle.Roster[] rosters = libAndroidJingle.getRosters();
		List<LibAndroidJingle.Roster> list = new ArrayList<LibAndroidJingle.Roster>();
		if (rosters != null)
			list.addAll(Arrays.asList(rosters));
		return list;
	}
}
