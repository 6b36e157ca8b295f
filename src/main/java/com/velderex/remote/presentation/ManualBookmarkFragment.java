/*
 * Lists the saved RDP and VNC bookmarks, or shows a bundled welcome page chosen by screen size
 * when there are none. Both the New button and a welcome-page link ending in "new_connection" open
 * a type chooser, which starts RdpSettingActivity or VncSettingActivity. Tapping a bookmark, or
 * choosing connect from its context menu, passes it to SessionActivity under "conRef". Edit opens
 * the settings screen for its type, and delete removes it through the matching GlobalApp gateway.
 * The adapter exists only between onResume and onPause, and the list-or-welcome switch reads its
 * count.
 */
package com.velderex.remote.presentation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.velderex.remote.R;
import com.velderex.remote.application.GlobalApp;
import com.velderex.remote.protocol.ProtocolSettings;
import com.velderex.remote.utils.BookmarkArrayAdapter;

public class ManualBookmarkFragment extends Fragment
{
    private static final String TAG = "ManualBookmarkFragment";
    private BookmarkArrayAdapter manualBookmarkAdapter;
    private ListView listViewBookmarks;
    private WebView webViewGetStarted;
    private Button btnNewBookmark;
    /**
     * The dialog is built on first use and then reused, so selectedType keeps the last choice
     * between shows.
     */
    private AlertDialog dlgTypeChoice;
    /**
     * Holds the chooser index, 0 for RDP and 1 for VNC. It starts at 0, which matches the item
     * checked initially in setSingleChoiceItems.
     */
    private int selectedType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.manual_bookmark, null);

        listViewBookmarks = (ListView) v.findViewById(R.id.manualListViewBookmarks);

        webViewGetStarted = (WebView) v.findViewById(R.id.webViewWelcome);
        btnNewBookmark = (Button) v.findViewById(R.id.btnNewBookmark);

        // two web pages, one for phone and one for tablet.
        final String welcomePage;
        // Keeps only the size bits of screenLayout. Large and xlarge screens get the tablet page;
        // for example, SCREENLAYOUT_SIZE_NORMAL (2) is below SCREENLAYOUT_SIZE_LARGE (3), so it
        // loads welcome_phone.html.
        final int size = (getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK);
        if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            welcomePage = "welcome.html";
        }
        else
        {
            welcomePage = "welcome_phone.html";
        }
        webViewGetStarted.loadUrl("file:///android_asset/welcome_page/" + welcomePage);

        btnNewBookmark.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                createNewConnection();
            }
        });

        listViewBookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, final long id)
            {
                // getType() returns 1 for RDP and 2 for VNC, as the delete branches below use.
                ProtocolSettings bookmark = manualBookmarkAdapter.getItem(position);

                // only RDP (1) and VNC (2) bookmarks can be opened
                if ((bookmark.getType() != 1) &&
                        (bookmark.getType() != 2))
                {
                    // Bookmarks of any other type are ignored without feedback.
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putParcelable("conRef", bookmark);

                final Intent sessionIntent = new Intent(view.getContext(), SessionActivity.class);
                sessionIntent.putExtras(bundle);
                startActivity(sessionIntent);
            }
        });
        
        listViewBookmarks.setOnCreateContextMenuListener(
        		new View.OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu menu, View v,
	                		ContextMenu.ContextMenuInfo menuInfo) {
	                	getActivity().getMenuInflater().inflate(R.menu.bookmark_context_menu, 
	                			menu);
	                	menu.setHeaderTitle(getResources().getString(R.string.menu_title_bookmark));
					}
                }
        );

        webViewGetStarted.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading( WebView view, String url){
                // Matching by suffix lets a page link trigger the chooser. Returning true stops
                // the WebView from navigating; every other URL loads normally.
                if ( url.endsWith("new_connection") )
                {
                    createNewConnection();

                    return true;
                }

                return false;
            }
        });

        return v;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean succeeded = true;
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Takes the bookmark of the long-pressed row.
        final ProtocolSettings bookmark = manualBookmarkAdapter.getItem(menuInfo.position);
        
        switch (item.getItemId()) {
        case R.id.bookmark_connect: {
        	Bundle bundle = new Bundle();
        	bundle.putParcelable("conRef", bookmark);
        	
        	final Intent sessionIntent = new Intent(getActivity(), SessionActivity.class);
        	sessionIntent.putExtras(bundle);
        	startActivity(sessionIntent);
            break;
        }
        case R.id.bookmark_edit: {
        	Bundle bundle;
        	Intent bookmarkIntent;
        	// Type 1 opens the RDP settings screen and every other type opens the VNC one, each
        	// receiving the bookmark under "conRef".
        	if (bookmark.getType() == 1) {
        		bundle = new Bundle();
            	bundle.putParcelable("conRef", bookmark);
            	bookmarkIntent = new Intent(getActivity(), RdpSettingActivity.class);
            	bookmarkIntent.putExtras(bundle);
            	startActivity(bookmarkIntent);
        	} else {
        		bundle = new Bundle();
            	bundle.putParcelable("conRef", bookmark);
            	bookmarkIntent = new Intent(getActivity(), VncSettingActivity.class);
            	bookmarkIntent.putExtras(bundle);
            	startActivity(bookmarkIntent);
        	}
        	break;
        }
        case R.id.bookmark_delete: {
        	if (bookmark.getType() == 1)
            {
                // Removes the bookmark from storage first, then from the adapter.
                // notifyDataSetChanged redraws the list without the row.
                GlobalApp.getRdpBookmarkGateway().delete(bookmark.getId());
                manualBookmarkAdapter.remove(bookmark);
                manualBookmarkAdapter.notifyDataSetChanged();
            }
            else if (bookmark.getType() == 2)
            {
                GlobalApp.getVncBookmarkGateway().delete(bookmark.getId());

                manualBookmarkAdapter.remove(bookmark);
                manualBookmarkAdapter.notifyDataSetChanged();
            }
            else
            {
                // For an unknown type nothing is deleted. The assert only fires when assertions
                // are enabled.
                assert false;
            }

            // When the deleted bookmark was the last one, the view switches to the welcome page.
            showWelcomeScreenOrBookmarkList();
            break;
        }
        default: {
        	succeeded = false;
        	break;
        }
        }
        
        return succeeded;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.v(TAG, "ManualBookmarkFragment.onResume");

        // A fresh adapter on each resume picks up bookmarks added or edited in the settings
        // screens.
        manualBookmarkAdapter = new BookmarkArrayAdapter(getActivity(), R.layout.bookmark_list_item,
                GlobalApp.findAllBookmarks());
        listViewBookmarks.setAdapter(manualBookmarkAdapter);

        // Must run after the adapter is set, because it reads the adapter's count.
        showWelcomeScreenOrBookmarkList();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.v(TAG, "ManualBookmarkFragment.onPause");
        listViewBookmarks.setAdapter(null);
        manualBookmarkAdapter = null;
    }

    void createNewConnection()
    {
        if (dlgTypeChoice == null)
        {
            dlgTypeChoice = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dlg_title_connection_type)
                    .setSingleChoiceItems(new String[]{"RDP", "VNC"}, 0,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Only records the choice; nothing opens until OK is pressed.
                                    selectedType = which;
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // OK is the neutral button. It starts the settings screen with no extras,
                        // unlike edit, which passes "conRef".
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // create a new RDP instance.
                            if (selectedType == 0)
                            {
                                final Intent bookmarkIntent = new Intent(getActivity(),
                                        RdpSettingActivity.class);
                                startActivity(bookmarkIntent);
                            }
                            else if (selectedType == 1)
                            {
                                final Intent bookmarkIntent = new Intent(getActivity(),
                                        VncSettingActivity.class);
                                startActivity(bookmarkIntent);
                            }
                        }
                    }).create();
        }

        dlgTypeChoice.show();
    }

    /**
     * Requires manualBookmarkAdapter to be non-null. It is called only from onResume and after a
     * delete, and both run while the adapter is set.
     */
    private void showWelcomeScreenOrBookmarkList()
    {
        // show get started page if there is no connections defined. Otherwise
        // we simply show the bookmarks list.
        if (manualBookmarkAdapter.getCount() > 0)
        {
            listViewBookmarks.setVisibility(View.VISIBLE);
            webViewGetStarted.setVisibility(View.GONE);
        }
        else
        {
            listViewBookmarks.setVisibility(View.GONE);
            webViewGetStarted.setVisibility(View.VISIBLE);
        }
    }
}
