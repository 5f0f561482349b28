package com.dorbeno.j2me.lib.gui.control;

import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;

/**
 * Receives the controls a layout executes and the screens they open.
 */
public interface ControlHandler
{
	public void controlExecuted(ScreenLayout container, GuiControl control);

	public void pushScreen(ScreenLayout screen, boolean do_transition);
}
