package com.velderex.remote.protocol;

/**
 *
 * Interface Class for all actions that can be made on mouse.
 *
 */
public interface MouseMapper {

	/**
	 * Mouse movement event code
	 * @return event code
	 */
	int getMoveEvent();

	/**
	 * Left mouse button event
	 * @param bPressed - true if action is PRESSED, false for RELEASE
	 */
	int getLeftButtonEvent(boolean bPressed);

	/**
	 * right-mouse button event
	 * @param bPressed - true if action is PRESSED, false for RELEASE
	 */
	int getRightButtonEvent(boolean bPressed);

	/**
	 * Mouse wheel event
	 * @param bUp - scrolling up
	 */
	int getScrollEvent(boolean bUp);

}
