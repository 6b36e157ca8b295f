/*
 * Wraps a native Jingle session that native code identifies by an integer handle. The constructor
 * creates the native session and records the handle in a static map. Every instance method
 * forwards that handle to a native function. The private static callbacks use the map to turn a
 * handle back into its Java object and pass the event to that object's listener. dispose frees the
 * native session once; freeSession removes the map entry.
 */
package com.velderex.remote.jingle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LibAndroidJingle {
	/**
	 * Maps each native handle to its Java instance. It is a synchronized wrapper, so concurrent
	 * put, get and remove calls stay consistent.
	 */
	static private Map<Integer, LibAndroidJingle> sessionMap = 
			Collections.synchronizedMap(new HashMap<Integer, LibAndroidJingle>());
	
	public static class Roster {
		public String mJid;
		public String mNick;
	}
	
	public interface EventListener {
		public void onLoginComplete(LibAndroidJingle instance, boolean connected);
		public void onStatusUpdate(LibAndroidJingle instance, boolean avaiable, String jid, String nick);
	}
	
	/**
	 * Holds the handle from android_jingle_new. It is reset to 0 by dispose, which uses 0 to skip
	 * a second free.
	 */
	private int inst = 0;
	private EventListener mListener;
	
	/**
	 * Drops the event silently when the handle has no registered instance or that instance has no
	 * listener.
	 */
	private static void OnLoginComplete(int inst, boolean connected) {
		LibAndroidJingle jinst = getSession(inst);
		
		if (jinst != null && jinst.mListener != null) {
			jinst.mListener.onLoginComplete(jinst, connected);
		}
	}

	private static void OnStatusUpdate(int inst, boolean available, String jid, String nick) {
		LibAndroidJingle jinst = getSession(inst);
		
		if (jinst != null && jinst.mListener != null) {
			jinst.mListener.onStatusUpdate(jinst, available, jid, nick);
		}
	}

	/**
	 * Returns null for a handle that was never registered or was already removed by freeSession.
	 */
	private static LibAndroidJingle getSession(int inst) {
		return sessionMap.get(inst);
	}
	
	@SuppressWarnings("unused") // <-- native code shall use this function
	private static void freeSession(int inst) {
		sessionMap.remove(inst);
	}
	
	/**
	 * LibAndroidJingle.
	 * 
	 * @param nick nickname issued to login jingle server.
	 */
	public LibAndroidJingle(String nick) {
		inst = android_jingle_new(nick);
		// Registration happens only after the native session exists, so a callback for this handle
		// that arrives before this put finds nothing and is dropped.
		sessionMap.put(inst, this);
	}
	
	public void setEventListener(EventListener listener) {
		mListener = listener;
	}
	
	/**
	 * Perform login action.
	 */
	public void login(String user, String pass) {
		android_jingle_login(inst, user, pass);
	}
	
	/**
	 * Return login status.
	 */
	public boolean isLogin() {
		return android_jingle_isLogin(inst);
	}
	
	/**
	 * Logout jingle server.
	 */
	public void logout() {
		android_jingle_logout(inst);
	}
	
	/**
	 * Reads each inner array as index 0 = jid and index 1 = nick. When the native call returns
	 * null, this returns null rather than an empty array.
	 */
	public Roster[] getRosters() {
		String[][] _rosters = android_jingle_getRosters(inst);
		Roster[] rosters = null;
		if (_rosters != null) {
			rosters = new Roster[_rosters.length];
			for (int i = 0; i < rosters.length; i++) {
				rosters[i] = new Roster();
				rosters[i].mJid = _rosters[i][0];
				rosters[i].mNick = _rosters[i][1];
			}
		}
		return rosters;
	}
	
	public void dispose() {
		// Guards against freeing twice, for example an explicit dispose followed by finalize.
		if (inst != 0) {
			android_jingle_free(inst);
			inst = 0;
		}
	}
	
	@Override
	protected void finalize() {
		// Releases the native session when a collected instance was never disposed.
		dispose();
	}
	
	private static native int android_jingle_new(String nick);
	private static native void android_jingle_login(int inst, String user, String pass);
	private static native boolean android_jingle_isLogin(int inst);
	private static native void android_jingle_logout(int inst);
	private static native void android_jingle_free(int inst);
	private static native String[][] android_jingle_getRosters(int inst);
}
