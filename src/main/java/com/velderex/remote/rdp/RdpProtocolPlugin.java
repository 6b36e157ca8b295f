/*
 * Binds one native RDP instance to the ProtocolPlugin interface. The constructor asks LibFreeRDP
 * for a handle and records this object under it in a static synchronized map. Every other instance
 * method forwards to LibFreeRDP with that handle. getSession and freeSession let code that holds
 * only a handle reach or drop the plugin. setProtocolSettings has to come before connect so the
 * native side has the bookmark.
 */
package com.velderex.remote.rdp;

import android.content.Context;
import android.graphics.Bitmap;

import com.velderex.remote.protocol.ProtocolPlugin;
import com.velderex.remote.protocol.ProtocolSettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RdpProtocolPlugin extends ProtocolPlugin
{
	/**
	 * Maps each native handle to its plugin so the static callbacks can find it. LibFreeRDP
	 * removes entries after failure or disconnect.
	 */
	private static Map<Integer, RdpProtocolPlugin> sessionMap = Collections.synchronizedMap(new HashMap<Integer, RdpProtocolPlugin>());
	/**
	 * Handle returned by LibFreeRDP.newInstance. It is passed as the first argument to every
	 * forwarded native call.
	 */
	private int inst;
	/**
	 * Last settings handed to setProtocolSettings, returned as-is by getProtoclSettings. It is
	 * null until that call.
	 */
	private ProtocolSettings bookmark;

	public static RdpProtocolPlugin getSession(int inst)
	{
		return sessionMap.get(inst);
	}

	public static void freeSession(int inst)
	{
		sessionMap.remove(inst);
	}

	public RdpProtocolPlugin(Context ctx)
	{
		super(ctx);
		inst = LibFreeRDP.newInstance();
		// The plugin is registered as soon as it is built, so it stays reachable by handle even if
		// connect is never called, until freeSession removes it.
		sessionMap.put(inst, this);
	}

	@Override
	public String getPluginVersion()
	{
		return LibFreeRDP.getVersion();
	}

	@Override
	public void setProtocolSettings(ProtocolSettings settings)
	{
		bookmark = settings;
		// The native side needs the RDP subclass, so a settings object of any other
		// ProtocolSettings type fails here with ClassCastException.
		LibFreeRDP.setConnectionInfo(inst, (RdpProtocolSettings) bookmark);
	}

	@Override
	public ProtocolSettings getProtoclSettings()
	{
		return bookmark;
	}

	@Override
	public void connect()
	{
		LibFreeRDP.connect(inst);
	}

	@Override
	public void disconnect()
	{
		LibFreeRDP.disconnect(inst);
	}

	@Override
	public void cancelConnection()
	{
		LibFreeRDP.cancelConnection(inst);
	}

	@Override
	public boolean updateGraphics(Bitmap bitmap, int x, int y, int width, int height)
	{
		return LibFreeRDP.updateGraphics(inst, bitmap, x, y, width, height);
	}

	@Override
	public void sendCursorEvent(int x, int y, int flags)
	{
		LibFreeRDP.sendCursorEvent(inst, x, y, flags);
	}

	@Override
	public void sendKeyEvent(int keycode, boolean down)
	{
		LibFreeRDP.sendKeyEvent(inst, keycode, down);
	}

	@Override
	public void sendUnicodeKeyEvent(int keycode)
	{
		LibFreeRDP.sendUnicodeKeyEvent(inst, keycode);
	}

	@Override
	public void sendClipboardData(String data)
	{
		LibFreeRDP.sendClipboardData(inst, data);
	}
}
