/*
 * The abstract base for screen layouts, defining the open, close, layout, paint and process calls.
 * initialise runs layout, so a layout placed inside another layout is laid out again when its
 * parent measures it. The key helpers pass straight through to BaseScreen's static key state.
 */
package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;

import javax.microedition.lcdui.Graphics;

public abstract class ScreenLayout extends GuiContainer
{
/**
 * GuiControl.execute reaches this through parentLayout, so it must be set before any control runs.
 */
public ControlHandler controlHandler;

public void initialise() {	layout(); }

public abstract void open();

public abstract void close();

public abstract void layout();

public abstract void paint(Graphics g);

public abstract void process();

public static final boolean keysDown(int keys)					
	{ return BaseScreen.keysDown(keys); }
	
public static final boolean keysPressed(int keys)					
	{ return BaseScreen.keysPressed(keys); }
	
public static final boolean keysReleased(int keys)					
	{ return BaseScreen.keysReleased(keys); }
	
}
