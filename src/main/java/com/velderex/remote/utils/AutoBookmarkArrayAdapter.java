/*
 * Shows LibAndroidJingle roster entries in the same row layout as stored bookmarks: the nick on
 * the first line, the jid on the second, and the VNC icon for every entry. A row view handed back
 * by the list is reused, and a new one is inflated only when none is given.
 */
package com.velderex.remote.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.remote.R;
import com.velderex.remote.jingle.LibAndroidJingle;

import java.util.List;

/**
 * Roster entries of the jingle account in bookmark rows: nick, jid and the VNC icon.
 */
public class AutoBookmarkArrayAdapter extends ArrayAdapter<LibAndroidJingle.Roster>
{
	public AutoBookmarkArrayAdapter(Context context, int textViewResourceId, List<LibAndroidJingle.Roster> objects)
	{
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View curView = convertView;
		// Inflated with no parent, so layout attributes on the row's root element are not applied
		// from the XML.
		if (curView == null)
			curView = LayoutInflater.from(getContext()).inflate(R.layout.bookmark_list_item, null);

		LibAndroidJingle.Roster roster = getItem(position);
		((TextView) curView.findViewById(R.id.bookmark_text1)).setText(roster.mNick);
		((TextView) curView.findViewById(R.id.bookmark_text2)).setText(roster.mJid);
		((ImageView) curView.findViewById(R.id.bookmark_icon2)).setImageResource(R.drawable.icon_vnc);
		return curView;
	}
}
