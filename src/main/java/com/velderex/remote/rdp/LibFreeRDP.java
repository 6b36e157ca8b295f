/*
 * Wraps the native RDP client's static methods and routes its callbacks back to Java listeners. A
 * caller gets an int handle from newInstance, hands over the bookmark with setConnectionInfo and
 * calls connect; input, clipboard and graphics calls then name that handle. Each private On*
 * method looks up the RdpProtocolPlugin for its handle and forwards to its event or UI listener,
 * skipping the call when either is missing. After a connection failure or a disconnect both the
 * session entry and the native instance are freed.
 */
package com.velderex.remote.rdp;

import android.graphics.Bitmap;

import com.velderex.remote.protocol.ProtocolPlugin;

/**
 * Static JNI bridge to the native RDP client, in LibVNCClient's shape: each connection is an int
 * handle from rdp_client_new that keys RdpProtocolPlugin's session map, and the private On*
 * methods are entered from native code by name and signature.
 */
public class LibFreeRDP
{
	private native static int rdp_client_new();
	private native static void rdp_client_free(int inst);
	private native static boolean rdp_client_connect(int inst);
	private native static boolean rdp_client_disconnect(int inst);
	private native static void rdp_client_cancel_connection(int inst);
	private native static void rdp_client_set_connection_info(int inst,
			String hostname, int port, String username, String password,
			String domain, int colors, boolean enableClipboard);
	private native static boolean rdp_client_update_graphics(int inst,
			Bitmap bitmap, int x, int y, int width, int height);
	private native static void rdp_client_send_cursor_event(int inst, int x,
			int y, int flags);
	private native static void rdp_client_send_key_event(int inst, int keycode,
			boolean down);
	private native static void rdp_client_send_unicodekey_event(int inst, int unicode);
	private native static void rdp_client_send_clipboard_data(int inst,
			String data);
	private native static String rdp_client_get_version();

	/**
	 * Each call makes a separate native instance; its handle stays usable until
	 * OnConnectionFailure, OnDisconnected or freeInstance frees it.
	 */
	public static int newInstance()
	{
		return rdp_client_new();
	}

	public static void freeInstance(int inst)
	{
		rdp_client_free(inst);
	}

	public static boolean connect(int inst)
	{
		return rdp_client_connect(inst);
	}

	public static boolean disconnect(int inst)
	{
		return rdp_client_disconnect(inst);
	}

	public static void cancelConnection(int inst)
	{
		rdp_client_cancel_connection(inst);
	}

	public static boolean setConnectionInfo(int inst, RdpProtocolSettings bookmark)
	{
		// Copies the bookmark's fields into the native instance, with colors taken from the RDP
		// subclass; the result is always true.
		rdp_client_set_connection_info(inst, bookmark.getHostname(), bookmark.getPort(),
				bookmark.getUsername(), bookmark.getPassword(), bookmark.getDomain(),
				bookmark.getColors(), bookmark.getEnableClipboard());
		return true;
	}

	public static boolean updateGraphics(int inst, Bitmap bitmap, int x, int y,
			int width, int height)
	{
		return rdp_client_update_graphics(inst, bitmap, x, y, width, height);
	}

	public static void sendCursorEvent(int inst, int x, int y, int flags)
	{
		rdp_client_send_cursor_event(inst, x, y, flags);
	}

	public static void sendKeyEvent(int inst, int keycode, boolean down)
	{
		rdp_client_send_key_event(inst, keycode, down);
	}

	public static void sendUnicodeKeyEvent(int inst, int keycode)
	{
		rdp_client_send_unicodekey_event(inst, keycode);
	}

	public static void sendClipboardData(int inst, String data)
	{
		rdp_client_send_clipboard_data(inst, data);
	}

	public static String getVersion()
	{
		return rdp_client_get_version();
	}

	/*********************************************************************
	CALLBACK METHODS: a freed handle finds no plugin, and its events are dropped.
	*********************************************************************/
	private static ProtocolPlugin.EventListener events(RdpProtocolPlugin plugin)
	{
		// The lookup may give null, so both helpers turn a missing plugin into a missing listener,
		// and every caller tests the result before use.
		return (plugin == null) ? null : plugin.getEventListener();
	}

	private static ProtocolPlugin.UIEventListener ui(RdpProtocolPlugin plugin)
	{
		return (plugin == null) ? null : plugin.getUIEventListener();
	}

	private static void OnConnectionSuccess(int inst)
	{
		RdpProtocolPlugin plugin = RdpProtocolPlugin.getSession(inst);
		if (events(plugin) != null)
			events(plugin).onConnectionSuccess(plugin);
	}

	private static void OnConnectionFailure(int inst)
	{
		RdpProtocolPlugin plugin = RdpProtocolPlugin.getSession(inst);
		if (events(plugin) != null)
			events(plugin).onConnectionFailure(plugin);
		// Freed only after the listener has been told, with the map entry dropped before the
		// native instance; the handle must not be used once this returns.
		RdpProtocolPlugin.freeSession(inst);
		rdp_client_free(inst);
	}

	private static void OnDisconnecting(int inst)
	{
		RdpProtocolPlugin plugin = RdpProtocolPlugin.getSession(inst);
		if (events(plugin) != null)
			events(plugin).onDisconnecting(plugin);
	}

	private static void OnDisconnected(int inst)
	{
		RdpProtocolPlugin plugin = RdpProtocolPlugin.getSession(inst);
		if (events(plugin) != null)
			events(plugin).onDisconnected(plugin);
		// Same order as on failure: listener first, then the map entry, then the native instance.
		RdpProtocolPlugin.freeSession(inst);
		rdp_client_free(inst);
	}

	private static void OnSettingsChanged(int inst, int width, int height, int bpp)
	{
		RdpProtocolPlugin plugin = RdpProtocolPlugin.getSession(inst);
		if (ui(plugin) != null)
			ui(plugin).onSettingsChanged(plugin, width, height, bpp);
	}

	private static boolean OnAuthenticate(int inst, int retrycount, StringBuilder sbuser,
			StringBuilder sbdomain, StringBuilder sbpass)
	{
		RdpProtocolPlugin plugin = RdpProtocolPlugin.getSession(inst);
		// Without a UI listener the credentials are refused. Native code passes user, domain,
		// password, while the listener takes domain, user, password, and the retry count goes in
		// as the flags.
		return (ui(plugin) != null) && ui(plugin).onAuthenticate(plugin, retrycount, sbdomain, sbuser, sbpass);
	}

	private static boolean OnVerifyCertificate(int inst, String commonName,
			String subject, String fingerprint)
	{
		RdpProtocolPlugin plugin = RdpProtocolPlugin.getSession(inst);
		// With no UI listener the certificate is rejected.
		return (ui(plugin) != null) && ui(plugin).onVerifyCertificate(plugin, commonName, subject, fingerprint);
	}

	private static void OnGraphicsUpdate(int inst, int x, int y, int width, int height)
	{
		RdpProtocolPlugin plugin = RdpProtocolPlugin.getSession(inst);
		// Graphics callbacks are simply dropped when no UI listener is set.
		if (ui(plugin) != null)
			ui(plugin).onGraphicsUpdate(plugin, x, y, width, height);
	}

	private static void OnGraphicsResize(int inst, int width, int height)
	{
		RdpProtocolPlugin plugin = RdpProtocolPlugin.getSession(inst);
		if (ui(plugin) != null)
			ui(plugin).onGraphicsResize(plugin, width, height);
	}

	private static void OnComputerClipboardChanged(int inst, String text)
	{
		RdpProtocolPlugin plugin = RdpProtocolPlugin.getSession(inst);
		if (ui(plugin) != null)
			ui(plugin).onComputerClipboardChanged(plugin, text);
	}
}
