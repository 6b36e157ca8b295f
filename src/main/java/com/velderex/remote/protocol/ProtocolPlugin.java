/*
 * Abstract base for a remote-desktop protocol. Subclasses implement connecting, disconnecting,
 * copying screen updates into a Bitmap, and sending key, Unicode, pointer and clipboard input.
 * Callers register two listeners that subclasses call through the protected fields:
 * UIEventListener for graphics, settings, clipboard, certificate and credential callbacks, and
 * EventListener for the connection lifecycle. Both fields stay null until their setters are
 * called.
 */
package com.velderex.remote.protocol;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 
 * Base class for all protocols. Other Classes
 * communicate via methods of this Class.
 * 
 */
public abstract class ProtocolPlugin {

	public interface UIEventListener {
		void onGraphicsUpdate(ProtocolPlugin plugin, int left, int top, int width, int height);

		void onGraphicsResize(ProtocolPlugin plugin, int width, int height);

		void onSettingsChanged(ProtocolPlugin plugin, int bpp, int encoding, int compresslevel);

		void onComputerClipboardChanged(ProtocolPlugin plugin, String text);

		boolean onVerifyCertificate(ProtocolPlugin plugin, String algorithm, String subject,
				String issuer);

		/**
		 * The StringBuilder arguments let the listener fill in domain, user name and password in
		 * place for the plugin to read back.
		 */
		boolean onAuthenticate(ProtocolPlugin plugin, int authenticationFlags,
				final StringBuilder domainName, final StringBuilder userName,
				final StringBuilder password);
	}

	public interface EventListener {
		void onConnectionSuccess(ProtocolPlugin plugin);

		void onConnectionFailure(ProtocolPlugin plugin);

		void onDisconnecting(ProtocolPlugin plugin);

		void onDisconnected(ProtocolPlugin plugin);
	}

	/** Instance of UIEventListener interface */
	protected UIEventListener mUIEventListener;

	/** Instance of eventListener interface */
	protected EventListener mEventListener;

	/** Context provided by application */
	protected Context mContext;

	/**
	 * Replaces any earlier listener, and null is accepted.
	 */
	public void setEventListener(EventListener listener) {
		mEventListener = listener;
	}

	public void setUIEventListener(UIEventListener listener) {
		mUIEventListener = listener;
	}

	public EventListener getEventListener() {
		return mEventListener;
	}

	public UIEventListener getUIEventListener() {
		return mUIEventListener;
	}

	public ProtocolPlugin(Context context) {
		// Keeping the application context rather than the given one avoids holding an Activity
		// alive for as long as the plugin lives; a null context fails here.
		mContext = context.getApplicationContext();
	}

	public abstract ProtocolSettings getProtoclSettings();

	/**
	 * Set protocol settings.
	 */
	public abstract void setProtocolSettings(ProtocolSettings settings);

	public abstract void connect();

	public abstract boolean updateGraphics(Bitmap bitmap, int bmpLeft, int bmpTop, int width, int height);

	public abstract void disconnect();

	public abstract void cancelConnection();

	public abstract String getPluginVersion();

	/**
	 * Process keyboard event
	 * 
	 * @param keyEvent
	 *            key code to send
	 * @param down
	 *            true if 'key down' false for 'key up'
	 */
	public abstract void sendKeyEvent(int keyEvent, boolean down);

	public abstract void sendUnicodeKeyEvent(int unicode);

	public abstract void sendCursorEvent(int xPos, int yPos, int buttons);

	public abstract void sendClipboardData(String data);
}
