/*
 * Shows the contacts of the shared Jingle session as connectable entries, with a button that logs
 * in or out. Login goes through a credentials dialog, then doLogin, which starts the native login
 * and shows a progress dialog. Native callbacks reach the inner EventListener, which posts
 * messages to UIHandler. UIHandler updates the button, closes the progress dialog and rebuilds the
 * list from GlobalApp.findAllRosters. Choosing an entry turns its jid into the hostname of a new
 * VncProtocolSettings and starts SessionActivity with it. The listener is installed in onCreate
 * and cleared in onDestroy.
 */
package com.velderex.remote.presentation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.velderex.remote.R;
import com.velderex.remote.application.GlobalApp;
import com.velderex.remote.jingle.LibAndroidJingle;
import com.velderex.remote.utils.AutoBookmarkArrayAdapter;
import com.velderex.remote.vnc.VncProtocolSettings;

public class AutoBookmarkFragment extends Fragment {
	private static final String TAG = "AutoBookmarkFragment";

	private LibAndroidJingle libAndroidJingle;
	private EventListener eventListener;
	private AutoBookmarkArrayAdapter autoBookmarkAdapter;
	private ProgressDialog progressDialog;
	private UIHandler uiHandler;
	private Button btnLogin;
	private ListView listViewBookmarks;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The session object is shared through GlobalApp. setEventListener replaces any listener
		// set earlier, so this fragment becomes the only receiver.
		libAndroidJingle = GlobalApp.getLibAndroidJingle();
		eventListener = new EventListener();
		// A Handler built with no arguments binds to the Looper of the calling thread. onCreate
		// runs on the main thread, so handleMessage can touch views.
		uiHandler = new UIHandler();
		
		libAndroidJingle.setEventListener(eventListener);
		return;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.auto_bookmark, null);
		listViewBookmarks = (ListView) v.findViewById(R.id.autoListViewBookmarks);
		btnLogin = (Button) v.findViewById(R.id.btnLogin);

		// The label reflects the login state at the moment the view is created.
		btnLogin.setText((libAndroidJingle.isLogin()) ? R.string.logout : R.string.login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action is chosen from the live session state, not from the button text.
				if (libAndroidJingle.isLogin()) {
					logout();
				} else {
					login();
				}
			}
		});

		listViewBookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				LibAndroidJingle.Roster roster = autoBookmarkAdapter.getItem(position);
				VncProtocolSettings bookmark = new VncProtocolSettings();
				
				// Only the hostname is filled in, and it is set to the contact's jid.
				bookmark.setHostname(roster.mJid);

				Bundle bundle = new Bundle();
				// The settings travel as a Parcelable under "conRef", the same key the manual
				// bookmark list uses for SessionActivity.
				bundle.putParcelable("conRef", bookmark);
				
				final Intent sessionIntent = new Intent(view.getContext(), SessionActivity.class);
				sessionIntent.putExtras(bundle);
				AutoBookmarkFragment.this.startActivity(sessionIntent);
			}
		});
		listViewBookmarks.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				AutoBookmarkFragment.this.getActivity().getMenuInflater().inflate(R.menu.bookmark_context_menu,
						menu);
				menu.setHeaderTitle(AutoBookmarkFragment.this.getResources().getString(
						R.string.menu_title_bookmark));
			}
		});
		return v;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean succeeded = true;
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		
		// menuInfo.position indexes the long-pressed row in the current adapter.
		LibAndroidJingle.Roster roster = autoBookmarkAdapter.getItem(menuInfo.position);
		
		switch (item.getItemId()) {
		case R.id.bookmark_connect:
			VncProtocolSettings bookmark = new VncProtocolSettings();
			bookmark.setHostname(roster.mJid);
			Bundle bundle = new Bundle();
			bundle.putParcelable("conRef", bookmark);

			final Intent sessionIntent = new Intent(getActivity(), SessionActivity.class);
			sessionIntent.putExtras(bundle);
			startActivity(sessionIntent);
			break;
		default:
			// Returning false tells the framework that this item was not consumed here.
			succeeded = false;
			break;
		}

		return succeeded;
	}

	public void onResume() {
		super.onResume();
		Log.v(TAG, "AutoManualBookmarkFragment.onResume");

		btnLogin.setText((libAndroidJingle.isLogin()) ? R.string.logout : R.string.login);
		// The adapter is rebuilt on every resume from the current roster and replaces whatever was
		// shown before.
		autoBookmarkAdapter = new AutoBookmarkArrayAdapter(getActivity(), R.layout.bookmark_list_item,
				GlobalApp.findAllRosters());
		listViewBookmarks.setAdapter(autoBookmarkAdapter);
		return;
	}

	public void onPause() {
		super.onPause();
		Log.v(TAG, "AutoManualBookmarkFragment.onPause");
		// The adapter is detached while paused; onResume builds a new one.
		listViewBookmarks.setAdapter(null);
		autoBookmarkAdapter = null;
		return;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// With the listener cleared, later native callbacks fail the listener null check in
		// LibAndroidJingle and are dropped.
		libAndroidJingle.setEventListener(null);
		return;
	}

	/**
	 * The login result arrives asynchronously as LOGIN_COMPLETE, and that handler closes this
	 * dialog. Its Cancel button logs out and nulls progressDialog, so a late result then skips
	 * both the toast and the dismiss.
	 */
	private void doLogin(String user, String pass) {
		libAndroidJingle.login(user, pass);

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(R.string.login);
		progressDialog.setMessage(getResources().getText(R.string.dlg_msg_connecting));
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						libAndroidJingle.logout();
						progressDialog.dismiss();
						progressDialog = null;
					}
				});
		// The dialog cannot be closed with Back; only Cancel or a login result closes it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void login() {
		// Inflates the credentials form with a preset username and an empty password, and disables
		// the domain field.
		final View userCredView = getActivity().getLayoutInflater().inflate(R.layout.credentials,
				null, true);
		((EditText) userCredView.findViewById(R.id.editTextUsername))
				.setText("user@mail.example");
		((EditText) userCredView.findViewById(R.id.editTextPassword))
				.setText("");
		((EditText) userCredView.findViewById(R.id.editTextDomain)).setEnabled(false);

		AlertDialog dlgUserCredentials = new AlertDialog.Builder(getActivity())
				.setView(userCredView)
				.setTitle(R.string.dlg_title_credentials)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								// do authentication
								final String user = ((EditText) userCredView
										.findViewById(R.id.editTextUsername))
										.getText().toString();
								final String pass = ((EditText) userCredView
										.findViewById(R.id.editTextPassword))
										.getText().toString();

								// Reads the field values at the moment OK is pressed, so any edits
								// the user made are used.
								doLogin(user, pass);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setCancelable(false).create();
		dlgUserCredentials.show();
	}
	
	private void logout() {
		// The local state is cleared at once, without waiting for any callback from the session.
		libAndroidJingle.logout();
		btnLogin.setText(R.string.login);
		listViewBookmarks.setAdapter(null);
		autoBookmarkAdapter = null;
	}
	
	private class EventListener implements LibAndroidJingle.EventListener {
		@Override
		public void onLoginComplete(LibAndroidJingle instance, boolean connected) {
			// arg1 carries the login result as 1 for connected and 0 otherwise. Posting to
			// uiHandler moves the view work onto the handler's thread.
			Message msg = Message.obtain(uiHandler, UIHandler.LOGIN_COMPLETE,
					(connected? 1: 0), 0);
			uiHandler.sendMessage(msg);
		}

		@Override
		public void onStatusUpdate(LibAndroidJingle instance,
				boolean avaiable, String jid, String nick) {
			// The jid, nick and availability are ignored; the whole list is fetched again.
			uiHandler.sendEmptyMessage(UIHandler.STATUS_UPDATE);
		}
	}
	
	private class UIHandler extends Handler {
		public static final int LOGIN_COMPLETE 	= 1;
		public static final int STATUS_UPDATE	= 2;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case LOGIN_COMPLETE: {
					boolean connected = (msg.arg1 == 1);

					// The label follows isLogin() rather than the connected flag in the message.
					btnLogin.setText((libAndroidJingle.isLogin())? 
							R.string.logout: R.string.login);
					// progressDialog is null when Cancel was already pressed or no login was
					// started here. In that case no failure toast is shown.
					if (progressDialog != null) {
						if (!connected) {
							Toast.makeText(getActivity(), "login failed!!!!", Toast.LENGTH_LONG).show();
						}

						progressDialog.dismiss();
						progressDialog = null;
					}
				}
				// falls through to refresh the roster list
				case STATUS_UPDATE: {
					// This step runs for status updates and after every login result, showing
					// whatever GlobalApp.findAllRosters returns at that moment.
					autoBookmarkAdapter = new AutoBookmarkArrayAdapter(getActivity(), R.layout.bookmark_list_item,
							GlobalApp.findAllRosters());
					listViewBookmarks.setAdapter(autoBookmarkAdapter);
					break;
				}
			}
		}
	}
}
