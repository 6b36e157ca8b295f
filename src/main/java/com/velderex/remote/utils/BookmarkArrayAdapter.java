/*
 * Adapts a list of bookmark settings to list rows, each showing the bookmark's label and host with
 * a protocol icon chosen by its type. Tapping the icon opens the matching RDP or VNC settings
 * screen and passes the bookmark as a Parcelable. addItems and replaceItems let callers load lists
 * of RDP bookmarks into the adapter.
 */
package com.velderex.remote.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.remote.R;
import com.velderex.remote.presentation.RdpSettingActivity;
import com.velderex.remote.presentation.VncSettingActivity;
import com.velderex.remote.protocol.ProtocolSettings;
import com.velderex.remote.rdp.RdpProtocolSettings;

import java.util.List;

public class BookmarkArrayAdapter extends ArrayAdapter<ProtocolSettings>
{
	public BookmarkArrayAdapter(Context context, int textViewResourceId, List<ProtocolSettings> objects)
	{
		super(context, textViewResourceId, objects);
	}
	
	@Override
	public View getView(int position, final View convertView, ViewGroup parent)
	{
		// Reuses the row view the list recycles when it offers one, and inflates a new one only
		// when convertView is null. The new view is inflated with a null parent, so no layout
		// params from the list are applied to it.
		View curView = convertView;
		
		if (curView == null)
		{
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			curView = vi.inflate(R.layout.bookmark_list_item, null);
		}
		
		final ProtocolSettings bookmark = getItem(position);
		
		TextView label = (TextView) curView.findViewById(R.id.bookmark_text1);
		TextView hostname = (TextView) curView.findViewById(R.id.bookmark_text2);
		ImageView star_icon = (ImageView) curView.findViewById(R.id.bookmark_icon2);
		
		assert label != null;
		assert hostname != null;
		
		label.setText(bookmark.getLabel());
		star_icon.setVisibility(View.VISIBLE);
		
		// Type 1 is RDP, type 2 is VNC
		if (bookmark.getType() == 1)
		{
			hostname.setText(bookmark.getHostname());
			star_icon.setImageResource(R.drawable.icon_rdp);
		}
		else if (bookmark.getType() == 2)
		{
			hostname.setText(bookmark.getHostname());
			star_icon.setImageResource(R.drawable.icon_vnc);
		}
		
		// A new listener is attached on every getView call and replaces the one from the row's
		// previous binding. This way a click on a recycled row acts on the bookmark now at this
		// position, not the one it showed before.
		star_icon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (bookmark.getType() == 1)
				{
					Bundle bundle = new Bundle();
					// The bookmark travels under the key "conRef", so the settings activity has to
					// read it back with that same key.
					bundle.putParcelable("conRef", bookmark);
					
					Intent bookmarkIntent = new Intent(getContext(), RdpSettingActivity.class);
					bookmarkIntent.putExtras(bundle);
					getContext().startActivity(bookmarkIntent);
				}
				else if (bookmark.getType() == 2)
				{
					Bundle bundle = new Bundle();
					bundle.putParcelable("conRef", bookmark);
					
					Intent bookmarkIntent = new Intent(getContext(), VncSettingActivity.class);
					bookmarkIntent.putExtras(bundle);
					getContext().startActivity(bookmarkIntent);
				}
			}
		});
		
		return curView;
	}
	
	/**
	 * Appends items one at a time. By default ArrayAdapter.add notifies observers after each
	 * addition.
	 */
	public void addItems(List<RdpProtocolSettings> newItems)
	{
		for (ProtocolSettings item : newItems)
			add(item);
	}

	public void replaceItems(List<RdpProtocolSettings> newItems)
	{
		// Empties the adapter before refilling it, so an empty newItems list leaves the adapter
		// empty.
		clear();
		for (ProtocolSettings item : newItems)
			add(item);
	}
}
