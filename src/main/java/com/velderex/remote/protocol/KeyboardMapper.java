package com.velderex.remote.protocol;

import android.content.Context;
import android.view.KeyEvent;

/**
 *
 *	Parse key events and translate them to action code or
 *	shift to another keyboard.
 *
 */
public interface KeyboardMapper
{
	/* keyboard types */
	int KEYBOARD_TYPE_FUNCTIONKEYS		= 1;
	/**
	 * Keyboard types are the values passed to KeyProcessingListener.switchKeyboard.
	 */
	int KEYBOARD_TYPE_NUMPAD			= 2;
	int KEYBOARD_TYPE_CURSOR			= 3;

	/* Extended key codes */
	int EXTKEY_KBFUNCTIONKEYS			= 0x1100;
	/**
	 * The extended codes match the keyboard types above by name and order: function keys, numpad,
	 * cursor.
	 */
	int EXTKEY_KBNUMPAD				= 0x1101;
	int EXTKEY_KBCURSOR				= 0x1102;

	/* Key state */
	int	KEYSTATE_ON				= 1;
	/**
	 * getModifierState returns one of these values; 0 is not a key state.
	 */
	int	KEYSTATE_LOCKED			= 2;
	int	KEYSTATE_OFF			= 3;

	/* processKey return flags */
	/*!* Key codes with this flag set have to be interpreted as long Unicode character */
	int	KEY_FLAG_UNICODE		= 0x80000000;
	/*!* Character & modifier states were changed after processing */
	int	KEY_FLAG_TOGGLE			= 0x40000000;

	/*!
	 *	Interface for listener class that will receive
	 *	processed key events
	 */
	public static interface KeyProcessingListener
	{
		/*!
		 *	Called when a virtual key was processed
		 * 
		 *	@param keycode	key code that identifies key
		 *	@param down		true if keyDown false if keyUp
		 */
		void processVirtualKey(int keycode, boolean down);
		
		/*!
		 *	Called when a Unicode key was processed
		 * 
		 *	@param unicode	Unicode character
		 */
		void processUnicodeKey(int unicode);
		
		/*!
		 * Called when Key function WANTS (not has to) to switch keyboard
		 * @param keyboard	keyboard that has to be switched to
		 */
		void switchKeyboard(int keyboard);
		
		/*!
		 * Notification that modifier states has changed 
		 */
		void modifiersChanged();
	}

	/*!
	 *	Initialize the mapper
	 */
	void init(final Context context);

	/**
	 * Replaces the listener that receives processed keys; reset also takes a listener to use
	 * afterwards.
	 */
	void setKeyProcessingListener(KeyProcessingListener listener);

	/*!
	 *	Reset key mapper into initial state.
	 *
	 *	@param proc listener to use after reset
	 */
	void reset(final KeyProcessingListener proc);

	/*!
	 *	Process Android key
	 *
	 *	@param event	fully original format of Android key event
	 *	@returns		true if key was processed
	 * 					false otherwise
	 */
	boolean processAndroidKeyEvent(final KeyEvent event);

	/*!
	 *	Process key that was gathered from input field
	 *
	 *	@param keyEvent	key that was gathered & it has to be processed
	 */
	public abstract void processCustomKeyEvent(final int keyEvent);

	/*!
	 *	Return current state of given modifier
	 *	@param keycode	modifier to test if is ON/OFF/LOCKED
	 *	@return	KEYSTATE
	 */
	int getModifierState(final int keycode);
	
	void sendAltF4();
	
	/*!
	 *	Delete toggle modifiers
	 */
	void clearlAllModifiers();

}
