/*
 * Represents one VNC session. Constructing it allocates a native instance and registers the object
 * in a static map keyed by the native handle. Each instance method forwards to LibVNCClient with
 * that handle. The native callbacks find the plugin through getSession, and the map entry is
 * dropped through freeSession when the connection fails or ends.
 */
package com.velderex.remote.vnc;

import android.content.Context;
import android.graphics.Bitmap;

import com.velderex.remote.protocol.ProtocolPlugin;
import com.velderex.remote.protocol.ProtocolSettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VncProtocolPlugin extends ProtocolPlugin
{
	/**
	 * Shared between callers of this class and the callbacks in LibVNCClient. The synchronizedMap
	 * wrapper makes single get, put and remove calls atomic, but any iteration must hold the map's
	 * lock.
	 */
	private static Map<Integer, VncProtocolPlugin> sessionMap = Collections.synchronizedMap(new HashMap<Integer, VncProtocolPlugin>());
	private int inst;
	private ProtocolSettings bookmark;
	
	public static VncProtocolPlugin getSession(int inst)
	{
		return sessionMap.get(inst);
	}
	
	public static void freeSession(int inst)
	{
		sessionMap.remove(inst);
	}
	
	public static void disconnectAllSession()
	{
		// Only requests disconnection. Entries leave the map later through the disconnect
		// callbacks, so it walks a copy of the keys taken under the map's lock.
		for (int inst : sessionMap.keySet().toArray(new Integer[0]))
			LibVNCClient.disconnect(inst);
	}
	
	public VncProtocolPlugin(Context ctx)
	{
		super(ctx);
		// The map entry is made in the constructor, so getSession can find the plugin before any
		// settings are applied or a connection is started.
		inst = LibVNCClient.newInstance();
		sessionMap.put(inst, this);
	}

	@Override
	public String getPluginVersion()
	{
		return LibVNCClient.getVersion();
	}

	@Override
	public void setProtocolSettings(ProtocolSettings settings)
	{
		bookmark = settings;
		// The cast requires a VncProtocolSettings, and any other subclass throws
		// ClassCastException. The settings are handed to the native instance right away.
		LibVNCClient.setConnectionInfo(inst, (VncProtocolSettings) bookmark);
	}
	
	@Override
	public ProtocolSettings getProtoclSettings()
	{
		return bookmark;
	}
	
	@Override
	public void connect()
	{
		LibVNCClient.connect(inst);
	}
	
	@Override
	public void disconnect()
	{
		LibVNCClient.disconnect(inst);
	}
	
	@Override
	public void cancelConnection()
	{
		LibVNCClient.cancelConnection(inst);
	}

	@Override
	public boolean updateGraphics(Bitmap bitmap, int x, int y, int width,
			int height)
	{
		return LibVNCClient.updateGraphics(inst, bitmap, x, y, width, height);
	}

	@Override
	public void sendCursorEvent(int x, int y, int flags)
	{
		LibVNCClient.sendCursorEvent(inst, x, y, flags);
	}
	
	@Override
	public void sendKeyEvent(int keycode, boolean down)
	{
		LibVNCClient.sendKeyEvent(inst, keycode, down);
	}
	
	@Override
	public void sendUnicodeKeyEvent(int keycode)
	{
		LibVNCClient.sendUnicodeKeyEvent(inst, keycode);
	}
	
	@Override
	public void sendClipboardData(String data)
	{
		LibVNCClient.sendClipboardData(inst, data);
	}
}
