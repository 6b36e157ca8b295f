/*
 * Bridges Java and the native VNC library. Every native method takes an int instance handle, and
 * the public static wrappers forward to them unchanged. The handle returned by newInstance is also
 * the key VncProtocolPlugin uses in its session map. The private On... callbacks have no Java
 * caller, so they are reached through JNI. They look up the plugin by handle and pass events to
 * its connection listener or UI listener. After a connection failure or a disconnection, the
 * callbacks themselves remove the session and free the native instance.
 */
package com.velderex.remote.vnc;

import android.graphics.Bitmap;

import com.velderex.remote.protocol.ProtocolPlugin;

public class LibVNCClient
{
	/*********************************************************************
	CONSTANTS
	*********************************************************************/
	private static final String TAG = "LibVNCClient";
	
	/*********************************************************************
	JNI INTERFACES
	*********************************************************************/
	private native static int vnc_client_new();
	/**
	 * Once freed, the handle must not be passed to any other call. OnConnectionFailure and
	 * OnDisconnected already free the instance they are given.
	 */
	private native static void vnc_client_free(int inst);
	private native static boolean vnc_client_connect(int inst);
	private native static boolean vnc_client_disconnect(int inst);
	private native static void vnc_client_cancel_connection(int inst);
	private native static void vnc_client_set_connection_info(int inst,
			String hostname, int port, String username, String password,
			int depth, boolean enableListener, int listenerPort);
	private native static void vnc_client_set_clipboard_redirect(int inst,
			boolean clipboard_redirect);
	private native static void vnc_client_set_repeater_info(int inst,
			String repeaterHostname, int repeaterPort);
	private native static boolean vnc_client_update_graphics(int inst,
			Bitmap bitmap, int x, int y, int width, int height);
	private native static void vnc_client_send_cursor_event(int inst, int x,
			int y, int flags);
	private native static void vnc_client_send_key_event(int inst, int keycode,
			boolean down);
	private native static void vnc_client_send_unicodekey_event(int inst, int unicode);
	private native static void vnc_client_send_clipboard_data(int inst,
			String data);
	private native static String vnc_client_get_version();
	
	/*********************************************************************
	LIBRARY INTERFACES
	*********************************************************************/
	public static int newInstance()
	{
		return vnc_client_new();
	}
	
	public static void freeInstance(int inst)
	{
		vnc_client_free(inst);
	}
	
	public static boolean connect(int inst)
	{
		return vnc_client_connect(inst);
	}
	
	public static boolean disconnect(int inst)
	{
		return vnc_client_disconnect(inst);
	}
	
	public static void cancelConnection(int inst)
	{
		vnc_client_cancel_connection(inst);
	}
	
	/**
	 * The color count is passed as the native depth argument. Clipboard redirection is sent only
	 * when it is enabled, so otherwise the native default stays in effect. Repeater info is sent
	 * only when the repeater is on and the listener is off. For example, enableRepeater=true with
	 * enableListener=true sends no repeater settings at all. The method always returns true.
	 */
	public static boolean setConnectionInfo(int inst, VncProtocolSettings bookmark)
	{
		vnc_client_set_connection_info(inst,
				bookmark.getHostname(), bookmark.getPort(), bookmark.getUsername(),
		        bookmark.getPassword(), bookmark.getColors(), bookmark.getEnableListener(),
		        bookmark.getListenerPort());
		
		if (bookmark.getEnableClipboard())
			vnc_client_set_clipboard_redirect(inst, true);
		
		if (bookmark.getEnableRepeater() && !bookmark.getEnableListener())
			vnc_client_set_repeater_info(inst, bookmark.getRepeaterHostname(), bookmark.getRepeaterPort());
		
		return true;
	}
	
	public static boolean updateGraphics(int inst, Bitmap bitmap, int x, int y,
			int width, int height)
	{
		return vnc_client_update_graphics(inst, bitmap, x, y, width, height);
	}
	
	public static void sendCursorEvent(int inst, int x, int y, int flags)
	{
		vnc_client_send_cursor_event(inst, x, y, flags);
	}
	
	public static void sendKeyEvent(int inst, int keycode, boolean down)
	{
		vnc_client_send_key_event(inst, keycode, down);
	}
	
	public static void sendUnicodeKeyEvent(int inst, int keycode)
	{
		vnc_client_send_unicodekey_event(inst, keycode);
	}
	
	public static void sendClipboardData(int inst, String data)
	{
		vnc_client_send_clipboard_data(inst, data);
	}
    
    public static String getVersion()
    {
    	return vnc_client_get_version();
    }
	
	/*********************************************************************
	CALLBACK METHODS
	*********************************************************************/
    private static void OnConnectionSuccess(int inst)
    {
    	// The lookup returns null once freeSession has run for this handle. The null checks then
    	// turn a late callback into a no-op instead of a NullPointerException.
    	VncProtocolPlugin vncPlugin = VncProtocolPlugin.getSession(inst);
    	ProtocolPlugin.EventListener evl = (vncPlugin == null) ? null : vncPlugin.getEventListener();
    	
    	if (evl != null)
			evl.onConnectionSuccess(vncPlugin);
    }
    
    private static void OnConnectionFailure(int inst)
    {
    	VncProtocolPlugin vncPlugin = VncProtocolPlugin.getSession(inst);
    	ProtocolPlugin.EventListener evl = (vncPlugin == null) ? null : vncPlugin.getEventListener();
    	
    	if (evl != null)
			evl.onConnectionFailure(vncPlugin);
    	
		// The listener is told first, while the session is still registered. Only after that is
		// the map entry removed and the native instance freed, so the handle is dead once this
		// callback returns.
		VncProtocolPlugin.freeSession(inst);
		vnc_client_free(inst);
    }
    
    private static void OnDisconnecting(int inst)
    {
    	VncProtocolPlugin vncPlugin = VncProtocolPlugin.getSession(inst);
    	ProtocolPlugin.EventListener evl = (vncPlugin == null) ? null : vncPlugin.getEventListener();
    	
    	if (evl != null)
			evl.onDisconnecting(vncPlugin);
    }
    
    private static void OnDisconnected(int inst)
    {
    	VncProtocolPlugin vncPlugin = VncProtocolPlugin.getSession(inst);
    	ProtocolPlugin.EventListener evl = (vncPlugin == null) ? null : vncPlugin.getEventListener();
    	
    	if (evl != null)
			evl.onDisconnected(vncPlugin);
    	
		// Same teardown order as the failure path: notify, unregister, then free the native
		// instance.
		VncProtocolPlugin.freeSession(inst);
		vnc_client_free(inst);
    }
    
    private static void OnSettingsChanged(int inst, int width, int height, int bpp)
    {
    	VncProtocolPlugin vncPlugin = VncProtocolPlugin.getSession(inst);
    	ProtocolPlugin.UIEventListener uiEvl = (vncPlugin == null) ? null : vncPlugin.getUIEventListener();
    	
    	if (uiEvl != null)
			uiEvl.onSettingsChanged(vncPlugin, width, height, bpp);
    }
    
	private static boolean OnAuthenticate(int inst, int retrycount, StringBuilder sbuser,
			StringBuilder sbdomain, StringBuilder sbpass)
    {
    	VncProtocolPlugin vncPlugin = VncProtocolPlugin.getSession(inst);
    	ProtocolPlugin.UIEventListener uiEvl = (vncPlugin == null) ? null : vncPlugin.getUIEventListener();
    	// The StringBuilders carry credentials both ways, so the listener can fill them in for the
    	// native side to read. The listener receives them in the order domain, user, password.
    	// With no UI listener the result is false.
    	return (uiEvl == null) ? false : uiEvl.onAuthenticate(vncPlugin, retrycount, sbdomain, sbuser, sbpass);
    }
    
    private static boolean OnVerifyCertificate(int inst, String commonName,
    		String subject, String fingerprint)
    {
    	VncProtocolPlugin vncPlugin = VncProtocolPlugin.getSession(inst);
    	ProtocolPlugin.UIEventListener uiEvl = (vncPlugin == null) ? null : vncPlugin.getUIEventListener();
    	// With no session or no UI listener the certificate is reported as not accepted (false).
    	return (uiEvl == null) ? false : uiEvl.onVerifyCertificate(vncPlugin, commonName, subject, fingerprint);
    }
    
    private static void OnGraphicsUpdate(int inst, int x, int y, int width, int height)
    {
    	VncProtocolPlugin vncPlugin = VncProtocolPlugin.getSession(inst);
    	ProtocolPlugin.UIEventListener uiEvl = (vncPlugin == null) ? null : vncPlugin.getUIEventListener();
    	
    	if (uiEvl != null)
			uiEvl.onGraphicsUpdate(vncPlugin, x, y, width, height);
    }
    
    private static void OnGraphicsResize(int inst, int width, int height)
    {
    	VncProtocolPlugin vncPlugin = VncProtocolPlugin.getSession(inst);
    	ProtocolPlugin.UIEventListener uiEvl = (vncPlugin == null) ? null : vncPlugin.getUIEventListener();
    	
    	if (uiEvl != null)
			uiEvl.onGraphicsResize(vncPlugin, width, height);
    }
    
    private static void OnComputerClipboardChanged(int inst, String text)
	{
		VncProtocolPlugin vncPlugin = VncProtocolPlugin.getSession(inst);
    	ProtocolPlugin.UIEventListener uiEvl = (vncPlugin == null) ? null : vncPlugin.getUIEventListener();
    	
    	if (uiEvl != null)
			uiEvl.onComputerClipboardChanged(vncPlugin, text);
	}
}
