/*
 * Runs one remote desktop session on screen. onCreate picks the RDP or VNC plugin and mouse mapper
 * from the bookmark's type, registers this activity for the plugin's events and starts connecting
 * behind a progress dialog. Plugin callbacks arrive on a native thread: state changes are posted
 * to the main thread, the remote screen lives in a volatile bitmap that SessionView scales to fit,
 * and certificate or credential questions block the native thread until answered. Touches, keys
 * and clipboard changes flow the other way and are sent only while connected.
 */
package com.velderex.remote.presentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.velderex.remote.R;
import com.velderex.remote.protocol.MouseMapper;
import com.velderex.remote.protocol.ProtocolPlugin;
import com.velderex.remote.protocol.ProtocolSettings;
import com.velderex.remote.rdp.RdpMouseMapper;
import com.velderex.remote.rdp.RdpProtocolPlugin;
import com.velderex.remote.vnc.VncMouseMapper;
import com.velderex.remote.vnc.VncProtocolPlugin;

import java.util.concurrent.CountDownLatch;

/**
 * One remote session: connects the plugin of the bookmark's protocol, shows the remote screen and
 * sends mouse, keys and clipboard. The plugin calls back on a native thread, so views change on
 * the main thread only.
 */
public class SessionActivity extends Activity implements ProtocolPlugin.EventListener,
		ProtocolPlugin.UIEventListener, ClipboardManager.OnPrimaryClipChangedListener
{
	/** Android key codes without a character, and the Windows virtual-key codes sent for them. */
	private static final int[] KEY_CODES = { KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL,
			KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_DPAD_LEFT,
			KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
			KeyEvent.KEYCODE_FORWARD_DEL, KeyEvent.KEYCODE_MOVE_HOME, KeyEvent.KEYCODE_MOVE_END,
			KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_DOWN };
	/**
	 * Read in parallel with KEY_CODES: the key code at index i sends the virtual key at the same
	 * index, so both arrays must keep the same length and order.
	 */
	private static final int[] VIRTUAL_KEYS = { 0x0D, 0x08, 0x09, 0x1B, 0x25, 0x26, 0x27, 0x28,
			0x2E, 0x24, 0x23, 0x21, 0x22 };

	private ProtocolPlugin plugin;
	private MouseMapper mouseMapper;
	/**
	 * Volatile because the native thread replaces it on resize while the main thread draws and
	 * maps touches with it; null until the first size is known.
	 */
	private volatile Bitmap bitmap;
	private SessionView sessionView;
	private ProgressDialog progressDialog;
	private ClipboardManager clipboard;
	private String remoteClipboardText;
	private boolean connected;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Reads the key that RdpSettingActivity names PARAM_CONNECTION_REFERENCE; the intent must
		// carry a bookmark under it. Type 1 then selects RDP, any other type VNC.
		ProtocolSettings bookmark = getIntent().getExtras().getParcelable("conRef");
		if (bookmark.getType() == 1)
		{
			plugin = new RdpProtocolPlugin(this);
			mouseMapper = new RdpMouseMapper();
		}
		else
		{
			plugin = new VncProtocolPlugin(this);
			mouseMapper = new VncMouseMapper();
		}
		plugin.setEventListener(this);
		plugin.setUIEventListener(this);
		plugin.setProtocolSettings(bookmark);

		sessionView = new SessionView(this);
		setContentView(sessionView);
		sessionView.requestFocus();

		if (bookmark.getEnableClipboard())
		{
			clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.addPrimaryClipChangedListener(this);
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getText(R.string.dlg_msg_connecting));
		// Back and outside touches cannot close it, so while connecting the only way out is the
		// Cancel button, which asks the plugin to abort.
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						plugin.cancelConnection();
					}
				});
		progressDialog.show();
		// Called last, after both listeners and the settings are in place, so the first callbacks
		// find them.
		plugin.connect();
	}

	@Override
	protected void onDestroy()
	{
		if (clipboard != null)
			clipboard.removePrimaryClipChangedListener(this);
		if (connected)
			plugin.disconnect();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// While connected, back only asks for a disconnect; the activity finishes later, when
		// onDisconnected arrives.
		if (connected)
			plugin.disconnect();
		else
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(R.string.keyboard);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(sessionView, 0);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (connected)
		{
			// Keys in KEY_CODES go out as a press and release of the matching virtual key, for
			// example Enter at index 0 sends VIRTUAL_KEYS[0] down then up.
			for (int i = 0; i < KEY_CODES.length; i++)
			{
				if (KEY_CODES[i] == keyCode)
				{
					plugin.sendKeyEvent(VIRTUAL_KEYS[i], true);
					plugin.sendKeyEvent(VIRTUAL_KEYS[i], false);
					return true;
				}
			}
			// Other keys that yield a character are sent as that Unicode character; keys with
			// neither, and all keys before the session connects, fall through to the default
			// handling.
			if (event.getUnicodeChar() != 0)
			{
				plugin.sendUnicodeKeyEvent(event.getUnicodeChar());
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/*********************************************************************
	PLUGIN EVENTS (native thread)
	*********************************************************************/
	@Override
	public void onConnectionSuccess(ProtocolPlugin plugin)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				connected = true;
				progressDialog.dismiss();
			}
		});
	}

	@Override
	public void onConnectionFailure(ProtocolPlugin plugin)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressDialog.dismiss();
				Toast.makeText(SessionActivity.this, R.string.error_connection_failure, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	@Override
	public void onDisconnecting(ProtocolPlugin plugin)
	{
	}

	@Override
	public void onDisconnected(ProtocolPlugin plugin)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				connected = false;
				finish();
			}
		});
	}

	/** LibVNCClient hands this the remote screen's width, height and depth. */
	@Override
	public void onSettingsChanged(ProtocolPlugin plugin, int width, int height, int bpp)
	{
		onGraphicsResize(plugin, width, height);
	}

	@Override
	public void onGraphicsResize(ProtocolPlugin plugin, int width, int height)
	{
		// Runs on the native thread, hence postInvalidate; updates arriving before the first
		// bitmap exists are dropped in onGraphicsUpdate.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		sessionView.postInvalidate();
	}

	@Override
	public void onGraphicsUpdate(ProtocolPlugin plugin, int left, int top, int width, int height)
	{
		// The plugin writes the changed rectangle into the bitmap, and the view is redrawn only
		// when it reports success.
		if (bitmap != null && plugin.updateGraphics(bitmap, left, top, width, height))
			sessionView.postInvalidate();
	}

	@Override
	public void onComputerClipboardChanged(ProtocolPlugin plugin, final String text)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Remembered so the local clipboard change that the next line causes is recognised
				// in onPrimaryClipChanged and not sent back.
				remoteClipboardText = text;
				if (clipboard != null)
					clipboard.setPrimaryClip(ClipData.newPlainText("remote", text));
			}
		});
	}

	@Override
	public void onPrimaryClipChanged()
	{
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0)
			return;
		String text = clip.getItemAt(0).coerceToText(this).toString();
		// Text equal to the last remote clipboard is the echo of onComputerClipboardChanged and is
		// skipped; anything else goes to the remote side while connected.
		if (connected && !text.equals(remoteClipboardText))
			plugin.sendClipboardData(text);
	}

	@Override
	public boolean onVerifyCertificate(ProtocolPlugin plugin, String commonName, String subject,
			String fingerprint)
	{
		// Blocks the native thread until the user answers; yes accepts the certificate, no rejects
		// it.
		return ask(new AlertDialog.Builder(this).setTitle(R.string.dlg_title_verify_certificate)
				.setMessage(commonName + "\n" + subject + "\n" + fingerprint), R.string.yes, R.string.no, null);
	}

	@Override
	public boolean onAuthenticate(ProtocolPlugin plugin, int authenticationFlags,
			final StringBuilder domainName, final StringBuilder userName, final StringBuilder password)
	{
		final View view = getLayoutInflater().inflate(R.layout.credentials, null);
		((EditText) view.findViewById(R.id.editTextUsername)).setText(userName);
		((EditText) view.findViewById(R.id.editTextDomain)).setText(domainName);
		return ask(new AlertDialog.Builder(this).setTitle(R.string.dlg_title_credentials).setView(view),
				android.R.string.ok, android.R.string.cancel, new Runnable()
				{
					@Override
					public void run()
					{
						// Runs on the main thread before ask returns, so the native thread reads
						// the edited builders once it resumes; the password is not prefilled.
						fill(userName, view, R.id.editTextUsername);
						fill(domainName, view, R.id.editTextDomain);
						fill(password, view, R.id.editTextPassword);
					}
				});
	}

	private static void fill(StringBuilder builder, View view, int id)
	{
		// Clears the builder first so the entered text replaces, rather than extends, what the
		// caller passed in.
		builder.setLength(0);
		builder.append(((EditText) view.findViewById(id)).getText());
	}

	/**
	 * Shows the question on the main thread and waits on the calling thread for the answer; onYes
	 * runs on the main thread before the answer is handed back.
	 */
	private boolean ask(final AlertDialog.Builder question, int yes, int no, final Runnable onYes)
	{
		// A one-element array lets the inner listener store the answer that the waiting thread
		// reads after the latch opens.
		final boolean[] answer = new boolean[1];
		final CountDownLatch answered = new CountDownLatch(1);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				answer[0] = (which == DialogInterface.BUTTON_POSITIVE);
				if (answer[0] && onYes != null)
					onYes.run();
				answered.countDown();
			}
		};
		// Both buttons share one listener and the dialog cannot be dismissed otherwise, so only a
		// button click releases the latch.
		question.setCancelable(false).setPositiveButton(yes, listener).setNegativeButton(no, listener);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				question.show();
			}
		});
		try
		{
			// Must run off the main thread: the dialog is shown there, and waiting on it would
			// keep the question from ever being answered. An interrupt counts as no.
			answered.await();
		}
		catch (InterruptedException e)
		{
			return false;
		}
		return answer[0];
	}

	/*********************************************************************
	REMOTE SCREEN: the bitmap scaled to fit, touches mapped back to remote pixels
	*********************************************************************/
	private class SessionView extends View
	{
		private final GestureDetector gestures;
		private boolean dragging;

		SessionView(Context context)
		{
			super(context);
			setFocusableInTouchMode(true);
			gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public boolean onDown(MotionEvent e)
				{
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e)
				{
					send(e, mouseMapper.getLeftButtonEvent(true));
					send(e, mouseMapper.getLeftButtonEvent(false));
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e)
				{
					send(e, mouseMapper.getRightButtonEvent(true));
					send(e, mouseMapper.getRightButtonEvent(false));
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
				{
					if (e2.getPointerCount() > 1)
					{
						// Two or more fingers scroll; distanceY is the previous minus the current
						// position, so fingers moving up give a positive value and scroll down.
						scroll(e2, distanceY > 0);
					}
					else
					{
						// One finger drags: the first scroll event presses the left button at the
						// start point e1, later ones move with it held, and onTouchEvent releases
						// it on ACTION_UP.
						if (!dragging)
							send(e1, mouseMapper.getLeftButtonEvent(true));
						dragging = true;
						send(e2, mouseMapper.getLeftButtonEvent(true) | mouseMapper.getMoveEvent());
					}
					return true;
				}
			});
		}

		private float scale()
		{
			// Fits both sides and keeps the aspect ratio: a 1080x1920 view showing a 1920x1080
			// screen takes min(0.5625, 1.78) = 0.5625.
			return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		}

		private void send(MotionEvent e, int flags)
		{
			// Divides by the same scale used for drawing to get remote pixels; at 0.5625 a touch
			// at x = 540 is sent as x = 960.
			if (connected && bitmap != null)
				plugin.sendCursorEvent((int) (e.getX() / scale()), (int) (e.getY() / scale()), flags);
		}

		/** The scroll event, then a release. */
		private void scroll(MotionEvent e, boolean down)
		{
			send(e, mouseMapper.getScrollEvent(down));
			send(e, mouseMapper.getMoveEvent());
		}

		@Override
		public boolean onTouchEvent(MotionEvent e)
		{
			gestures.onTouchEvent(e);
			if (e.getActionMasked() == MotionEvent.ACTION_UP && dragging)
			{
				dragging = false;
				send(e, mouseMapper.getLeftButtonEvent(false));
			}
			return true;
		}

		@Override
		public boolean onGenericMotionEvent(MotionEvent e)
		{
			if (e.getActionMasked() != MotionEvent.ACTION_SCROLL)
				return super.onGenericMotionEvent(e);
			// A negative vertical axis value, the wheel turned toward the user, scrolls down.
			scroll(e, e.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0);
			return true;
		}

		@Override
		public boolean onCheckIsTextEditor()
		{
			return true;
		}

		/** The soft keyboard's text arrives as key events. */
		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs)
		{
			// TYPE_NULL with a non-editor BaseInputConnection makes the soft keyboard deliver key
			// events, which reach onKeyDown.
			outAttrs.inputType = InputType.TYPE_NULL;
			return new BaseInputConnection(this, false);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			if (bitmap == null)
				return;
			canvas.scale(scale(), scale());
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
	}
}
