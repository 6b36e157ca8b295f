/*
 * Turns button, move and wheel actions into RDP pointer flag words. When GlobalSettings asks for
 * swapped buttons, the left and right button methods trade flags. When scrolling is inverted, the
 * wheel method flips its direction. A press ORs in the down flag, and a release returns the button
 * flag alone.
 */
package com.velderex.remote.rdp;

import com.velderex.remote.application.GlobalSettings;
import com.velderex.remote.protocol.MouseMapper;

/**
 * RDP pointer flags, honouring the swap and invert settings as VncMouseMapper does.
 */
public class RdpMouseMapper implements MouseMapper
{
	private static final int PTRFLAGS_WHEEL = 0x0200;
	private static final int PTRFLAGS_MOVE = 0x0800;
	private static final int PTRFLAGS_DOWN = 0x8000;
	private static final int PTRFLAGS_LBUTTON = 0x1000;
	private static final int PTRFLAGS_RBUTTON = 0x2000;

	@Override
	public int getLeftButtonEvent(boolean down)
	{
		int button = GlobalSettings.getSwapMouseButtons() ? PTRFLAGS_RBUTTON : PTRFLAGS_LBUTTON;
		// For example, an unswapped left press gives 0x1000 | 0x8000 = 0x9000, and its release
		// gives 0x1000.
		return down ? (button | PTRFLAGS_DOWN) : button;
	}

	@Override
	public int getRightButtonEvent(boolean down)
	{
		int button = GlobalSettings.getSwapMouseButtons() ? PTRFLAGS_LBUTTON : PTRFLAGS_RBUTTON;
		return down ? (button | PTRFLAGS_DOWN) : button;
	}

	@Override
	public int getMoveEvent()
	{
		return PTRFLAGS_MOVE;
	}

	@Override
	public int getScrollEvent(boolean down)
	{
		// Inversion is applied before the direction is chosen, so with inversion on, a down
		// request yields the up notch value.
		if (GlobalSettings.getInvertScrolling())
			down = !down;

		// 0x0078 is one notch up; 0x0188 is the negative notch, down.
		return down ? (PTRFLAGS_WHEEL | 0x0188) : (PTRFLAGS_WHEEL | 0x0078);
	}
}
