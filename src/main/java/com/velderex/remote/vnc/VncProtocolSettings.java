/*
 * Holds the VNC-specific bookmark fields on top of the shared ProtocolSettings fields. It moves
 * them between memory, Parcels and SharedPreferences. Each conversion first lets the superclass
 * handle its own fields and then handles the VNC fields. In the parcel form, booleans are stored
 * as 1 or 0 ints, and the read order in the Parcel constructor must match the write order in
 * writeToParcel.
 */
package com.velderex.remote.vnc;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.velderex.remote.protocol.ProtocolSettings;

public class VncProtocolSettings extends ProtocolSettings
{
	private int colors;
	private boolean enableListener;
	private int listenerPort;
	private boolean enableRepeater;
	private String repeaterHostname;
	private int repeaterPort;
	
	public VncProtocolSettings()
	{
		super();
		
		// Type 2 is VNC
		type = 2;
		// These defaults match the column defaults of tbl_vnc_bookmarks in SettingsDB.
		port = 5900;
		colors = 16;
        enableListener = false;
        listenerPort = 5500;
        enableRepeater = false;
        repeaterHostname = "";
        repeaterPort = 5901;
	}
	
	public VncProtocolSettings(Parcel parcel)
	{
		super(parcel);
		
		// Restore VNC protocol settings
		assert type == 2;
		// The read order must match writeToParcel: colors, listener flag, listener port, repeater
		// flag, repeater hostname, repeater port. Any mismatch shifts every later value.
		colors = parcel.readInt();
		// Any stored value other than 1 reads as false.
		enableListener = (parcel.readInt() == 1) ? true : false;
		listenerPort = parcel.readInt();
		enableRepeater = (parcel.readInt() == 1) ? true : false;
		repeaterHostname = parcel.readString();
		repeaterPort = parcel.readInt();
	}
	
	public void setColors(int colors)
	{
		this.colors = colors;
	}

	public int getColors()
	{
		return colors;
	}
	
	public void setEnableListener(boolean enableListener)
	{
		this.enableListener = enableListener;
	}
	
	public boolean getEnableListener()
	{
		return enableListener;
	}
	
	public void setListenerPort(int listenerPort)
	{
		this.listenerPort = listenerPort;
	}
	
	public int getListenerPort()
	{
		return listenerPort;
	}
	
	public void setEnableRepeater(boolean enableRepeater)
	{
		this.enableRepeater = enableRepeater;
	}
	
	public boolean getEnableRepeater()
	{
		return enableRepeater;
	}
	
	public void setRepeaterHostname(String repeaterHostname)
	{
		this.repeaterHostname = repeaterHostname;
	}
	
	public String getRepeaterHostname()
	{
		return repeaterHostname;
	}
	
	public void setRepeaterPort(int repeaterPort)
	{
		this.repeaterPort = repeaterPort;
	}
	
	public int getRepeaterPort()
	{
		return repeaterPort;
	}

	@Override
	public int describeContents()
	{
		// Returns 0 because the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		
		// Save VNC protocol settings
		out.writeInt(colors);
		out.writeInt((enableListener) ? 1 : 0);
		out.writeInt(listenerPort);
		out.writeInt((enableRepeater) ? 1 : 0);
		out.writeString(repeaterHostname);
		out.writeInt(repeaterPort);
	}
	
	@Override
	public void writeToSharedPreferences(SharedPreferences sharedPrefs)
	{
		super.writeToSharedPreferences(sharedPrefs);
		
		// This uses an editor separate from the superclass's own. commit() writes synchronously on
		// the calling thread, and its boolean result is ignored.
		SharedPreferences.Editor editor = sharedPrefs.edit();
		
		editor.putInt("bookmark.colors", colors);
		editor.putBoolean("bookmark.enable_listener", enableListener);
		editor.putInt("bookmark.listener_port", listenerPort);
		editor.putBoolean("bookmark.enable_repeater", enableRepeater);
		editor.putString("bookmark.repeater_hostname", repeaterHostname);
		editor.putInt("bookmark.repeater_port", repeaterPort);
		
		editor.commit();
	}
	
	@Override
	public void readFromSharedPreferences(SharedPreferences sharedPrefs)
	{
		super.readFromSharedPreferences(sharedPrefs);
		
		// Port is read again after the superclass has read its fields. A missing "bookmark.port"
		// key therefore yields the VNC default of 5900.
		port = sharedPrefs.getInt("bookmark.port", 5900);
        colors = sharedPrefs.getInt("bookmark.colors", 16);
        enableListener = sharedPrefs.getBoolean("bookmark.enable_listener", false);
        listenerPort = sharedPrefs.getInt("bookmark.listener_port", 5500);
        enableRepeater = sharedPrefs.getBoolean("bookmark.enable_repeater", false);
        repeaterHostname = sharedPrefs.getString("bookmark.repeater_hostname", "");
        repeaterPort = sharedPrefs.getInt("bookmark.repeater_port", 5901);
	}
	
	/**
	 * Make class cloneable
	 */
	@Override
	public Object clone()
	{
		Object obj = null;
		
		try
		{
			// super.clone() makes a shallow field copy. If it throws CloneNotSupportedException,
			// the exception is swallowed and null is returned.
			obj = super.clone(); 
		}
		catch(CloneNotSupportedException e) {}
		
		return obj;
	}
	
	/**
	 * This field needs to be added to the class for calls to
	 * Parcel.readParcelable()
	 */
	public static final Parcelable.Creator<VncProtocolSettings> CREATOR
	= new Parcelable.Creator<VncProtocolSettings>()
	{
		@Override
		public VncProtocolSettings createFromParcel(Parcel in)
		{
			return new VncProtocolSettings(in);
		}
		
		@Override
		public VncProtocolSettings[] newArray(int size)
		{
			return new VncProtocolSettings[size];
		}
	};
}
