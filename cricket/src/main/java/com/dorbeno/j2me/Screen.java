package com.dorbeno.j2me;

/**
 * What a widget is shown on: told when an attached item of the widget is chosen. Written from its
 * callers (Widget.screen, Button.attach); Canvas2 is the one screen.
 */
public interface Screen
{
	public void onEnter(Widget container, Button item);
}
