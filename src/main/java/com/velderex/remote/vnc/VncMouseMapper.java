/*
 * Turns pointer actions into VNC button-mask flags, where each button is one bit and 0 means no
 * button is held. Left and right are swapped when the global swap setting is on. Scroll direction
 * flips when inverted scrolling is on. A release (down=false) returns 0, because the mask reports
 * the buttons currently held, not button transitions.
 */
package com.velderex.remote.vnc;

import com.velderex.remote.application.GlobalSettings;
import com.velderex.remote.protocol.MouseMapper;

/**
 * VNC mouse event mapper
 */
public class VncMouseMapper implements MouseMapper
{
	/**
	 * Bits 1, 2 and 4 are the left, middle and right buttons. Bits 8 and 16 are the wheel-up and
	 * wheel-down buttons of the RFB pointer mask.
	 */
	private static final int MOUSE_BUTTON_NONE = 0;
	private static final int MOUSE_BUTTON_LEFT = 1;
	private static final int MOUSE_BUTTON_MIDDLE = 2;
	private static final int MOUSE_BUTTON_RIGHT = 4;
	private static final int MOUSE_BUTTON_SCROLL_UP = 8;
	private static final int MOUSE_BUTTON_SCROLL_DOWN = 16;
	
	@Override
	public int getLeftButtonEvent(boolean down)
	{
		int flags = MOUSE_BUTTON_NONE;
		
		if (GlobalSettings.getSwapMouseButtons())
		{
			if (down)
				flags = MOUSE_BUTTON_RIGHT;
		}
		else
		{
			if (down)
				flags = MOUSE_BUTTON_LEFT;
		}
		
		return flags;
	}

	@Override
	public int getRightButtonEvent(boolean down)
	{
		int flags = MOUSE_BUTTON_NONE;
		
		if (GlobalSettings.getSwapMouseButtons())
		{
			if (down)
				flags = MOUSE_BUTTON_LEFT;
		}
		else
		{
			if (down)
				flags = MOUSE_BUTTON_RIGHT;
		}
		
		return flags;
	}
	
	@Override
	public int getMoveEvent()
	{
		return MOUSE_BUTTON_NONE;
	}

	@Override
	public int getScrollEvent(boolean down)
	{
		int flags;
		
		// With inverted scrolling on, down=true is flipped to false and yields
		// MOUSE_BUTTON_SCROLL_UP (8). down=false yields MOUSE_BUTTON_SCROLL_DOWN (16).
		if (GlobalSettings.getInvertScrolling())
			down = !down;
		
		if (down)
			flags = MOUSE_BUTTON_SCROLL_DOWN;
		else
			flags = MOUSE_BUTTON_SCROLL_UP;
		
		return flags;
	}
}
