/*
 * Holds the connection fields all bookmarks share and moves them between a Parcel, for passing a
 * bookmark in an intent, and the bookmark.* keys of a preference file that the settings screens
 * edit. Strings start empty and id starts at zero.
 */
package com.velderex.remote.protocol;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fields that every bookmark has, whatever its protocol. The Parcel and SharedPreferences forms
 * carry the same fields in the same order as the subclasses' forms.
 */
public abstract class ProtocolSettings implements Parcelable, Cloneable
{
	/**
	 * Zero until stored; RdpSettingActivity takes an id above zero to mean the bookmark already
	 * exists.
	 */
	protected long id;
	protected int type;
	protected String label = "";
	protected String hostname = "";
	protected int port;
	protected String username = "";
	protected String password = "";
	protected String domain = "";
	protected boolean enableClipboard;

	public ProtocolSettings()
	{
	}

	/**
	 * Reads in exactly the order writeToParcel writes: id, type, label, hostname, port, username,
	 * password, domain, then the clipboard flag as an int; any change to one must be made to the
	 * other.
	 */
	public ProtocolSettings(Parcel parcel)
	{
		id = parcel.readLong();
		type = parcel.readInt();
		label = parcel.readString();
		hostname = parcel.readString();
		port = parcel.readInt();
		username = parcel.readString();
		password = parcel.readString();
		domain = parcel.readString();
		// Only 1 reads as true; writeToParcel writes 1 or 0.
		enableClipboard = (parcel.readInt() == 1);
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public int getType()
	{
		return type;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public boolean getEnableClipboard()
	{
		return enableClipboard;
	}

	public void setEnableClipboard(boolean enableClipboard)
	{
		this.enableClipboard = enableClipboard;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeLong(id);
		out.writeInt(type);
		out.writeString(label);
		out.writeString(hostname);
		out.writeInt(port);
		out.writeString(username);
		out.writeString(password);
		out.writeString(domain);
		out.writeInt(enableClipboard ? 1 : 0);
	}

	public void writeToSharedPreferences(SharedPreferences sharedPrefs)
	{
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putString("bookmark.label", label);
		editor.putString("bookmark.hostname", hostname);
		editor.putInt("bookmark.port", port);
		editor.putString("bookmark.username", username);
		editor.putString("bookmark.password", password);
		editor.putString("bookmark.domain", domain);
		editor.putBoolean("bookmark.enable_clipboard", enableClipboard);

		// commit writes synchronously, so the values are in the file before the caller builds a
		// preference screen on it.
		editor.commit();
	}

	public void readFromSharedPreferences(SharedPreferences sharedPrefs)
	{
		label = sharedPrefs.getString("bookmark.label", "");
		hostname = sharedPrefs.getString("bookmark.hostname", "");
		// A missing port key keeps the current port rather than resetting it; missing strings
		// become empty and a missing clipboard flag becomes false.
		port = sharedPrefs.getInt("bookmark.port", port);
		username = sharedPrefs.getString("bookmark.username", "");
		password = sharedPrefs.getString("bookmark.password", "");
		domain = sharedPrefs.getString("bookmark.domain", "");
		enableClipboard = sharedPrefs.getBoolean("bookmark.enable_clipboard", false);
	}
}
