/*
 * Adds a colour depth to the shared bookmark and sets the RDP defaults: type 1, port 3389 and 16
 * colours. The extra field travels after the base fields in a Parcel and under bookmark.colors in
 * SharedPreferences. CREATOR rebuilds it through the Parcel constructor, so the write order and
 * the read order must match.
 */
package com.velderex.remote.rdp;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.velderex.remote.protocol.ProtocolSettings;

/**
 * RDP fields added on top of the base bookmark, in VncProtocolSettings' way.
 */
public class RdpProtocolSettings extends ProtocolSettings
{
	private int colors;

	public RdpProtocolSettings()
	{
		super();

		// Type 1 is RDP
		type = 1;
		port = 3389;
		colors = 16;
	}

	public RdpProtocolSettings(Parcel parcel)
	{
		super(parcel);
		// Read after super(parcel) because writeToParcel writes colors after the base fields;
		// reading it earlier would shift every value.
		colors = parcel.readInt();
	}

	public void setColors(int colors)
	{
		this.colors = colors;
	}

	public int getColors()
	{
		return colors;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		out.writeInt(colors);
	}

	@Override
	public void writeToSharedPreferences(SharedPreferences sharedPrefs)
	{
		super.writeToSharedPreferences(sharedPrefs);
		// commit writes this key at once in its own edit, after whatever the base class stored.
		sharedPrefs.edit().putInt("bookmark.colors", colors).commit();
	}

	@Override
	public void readFromSharedPreferences(SharedPreferences sharedPrefs)
	{
		super.readFromSharedPreferences(sharedPrefs);
		// The port is read again with 3389 as the default, so a missing key gives the RDP port
		// whatever the base read left there.
		port = sharedPrefs.getInt("bookmark.port", 3389);
		colors = sharedPrefs.getInt("bookmark.colors", 16);
	}

	@Override
	public Object clone()
	{
		Object obj = null;

		try
		{
			// If the superclass refuses to clone, the exception is dropped and null is returned.
			obj = super.clone();
		}
		catch(CloneNotSupportedException e) {}

		return obj;
	}

	public static final Parcelable.Creator<RdpProtocolSettings> CREATOR
	= new Parcelable.Creator<RdpProtocolSettings>()
	{
		@Override
		public RdpProtocolSettings createFromParcel(Parcel in)
		{
			return new RdpProtocolSettings(in);
		}

		@Override
		public RdpProtocolSettings[] newArray(int size)
		{
			return new RdpProtocolSettings[size];
		}
	};
}
