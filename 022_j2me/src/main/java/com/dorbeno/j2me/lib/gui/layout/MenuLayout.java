/*
 * Arranges a vertical list of controls inside the layout's clip rectangle and lets key presses
 * move a selection through them and run the selected one. Controls are appended with addControl,
 * and open must run before use: it moves the selection onto a usable control, initialises every
 * control, then calls layout to position the visible ones. After that, process turns key presses
 * into up, down or execute, and paint draws the visible controls.
 */
package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gui.control.GuiControl;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuLayout extends ScreenLayout
{
	/**
	 * List order is both the top-to-bottom stacking order and the order that up and down step
	 * through.
	 */
	public Vector	controlList;
	
	/**
	 * Index into controlList; the navigation methods wrap it into the range 0 to size minus one.
	 */
	public int iSelected;

	// Bit 0x1 centres each control, bit 0x200 right-aligns it, otherwise the widest control is centred
	public int iLayoutFlags = 1;

	public MenuLayout()
	{
		iSelected = 0;
		
		controlList = new Vector();
	}
	
	public void addControl(GuiControl item)
	{
		controlList.addElement(item);
		item.parentLayout = this;
	}
	
	public GuiControl getSelected() {
		// Vector.elementAt throws if the list is empty or the index is out of range.
		return (GuiControl) controlList.elementAt(iSelected);
	}
	
	public void up() {
		// Allows two passes over the list, so the loop still ends when every control is disabled
		// or hidden, leaving the selection wherever it stopped.
		int sanity = controlList.size() * 2;
		
		do {
			// With three controls, moving up from index 0 gives -1, which the wrap below lifts to
			// 2.
			iSelected--;
			if (0 > controlList.size() - 1)
			{
				System.out.println("Assertion Failure: 0 <= controlList.size()-1\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/lib\\gui\\layout/MenuLayout.java[67]");
				try {
					throw new Exception();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			{
				while(iSelected < 0) iSelected += controlList.size()-1-0+1;
			}
			{
				while(iSelected > controlList.size() - 1) iSelected -= controlList.size()-1-0+1;
			}
			
			GuiControl item = (GuiControl) controlList.elementAt(iSelected);
			if ( --sanity > 0 && (item.enabled==false || item.hidden==true) ) continue;
			break;
		} while (true);
	}
	
	public void down() {
		int sanity = controlList.size() * 2;
		
		do {
			// With three controls, moving down from index 2 gives 3, which the wrap below brings
			// back to 0.
			iSelected++;
			if (0 > controlList.size() - 1)
			{
				System.out.println("Assertion Failure: 0 <= controlList.size()-1\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/lib\\gui\\layout/MenuLayout.java[80]");
				try {
					throw new Exception();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			{
				while(iSelected < 0) iSelected += controlList.size()-1-0+1;
			}
			{
				while(iSelected > controlList.size() - 1) iSelected -= controlList.size()-1-0+1;
			}

			GuiControl item = (GuiControl) controlList.elementAt(iSelected);
			if ( --sanity > 0 && (item.enabled==false || item.hidden==true) ) continue;
			break;
		} while (true);
	}
	
	/**
	 * Runs the selected control's action; only process calls it.
	 */
	private void execute() {
		((GuiControl) controlList.elementAt(iSelected)).execute();
	}
	
	public void open()
	{
		// Make sure that the current choice is valid.
		{
			// Stepping back first lets the increment test the current choice itself, so a usable
			// selection stays put and an unusable one moves forward to the next usable control.
			iSelected--;
			int sanity = controlList.size() * 2;
			
			do {
				iSelected++;
				if (0 > controlList.size() - 1)
				{
					System.out.println("Assertion Failure: 0 <= controlList.size()-1\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/lib\\gui\\layout/MenuLayout.java[125]");
					try {
						throw new Exception();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				{
					while(iSelected < 0) iSelected += controlList.size()-1-0+1;
				}
				{
					while(iSelected > controlList.size() - 1) iSelected -= controlList.size()-1-0+1;
				}

				GuiControl item = (GuiControl) controlList.elementAt(iSelected);
				if ( --sanity > 0 && (item.enabled==false || item.hidden==true) ) continue;
				break;
			} while (true);
		}

		// Let controls do their funky loading
		{
			for(int i=0; i<controlList.size(); i++)
			{
				GuiControl control = (GuiControl) controlList.elementAt(i);
				if (control == null)
				{
					System.out.println("Assertion Failure: control != null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/lib\\gui\\layout/MenuLayout.java[132]");
					try {
						throw new Exception();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				control.initialise();
			}
		}
		
		// Layout
		layout();
	}

	public void close()
	{
	}

	public void layout()
	{
		int iControls = controlList.size();
		
		// Derive total height required
		int h = clipRect.h;
		int controls_h = 0;
		int controls_shown = 0;
		int controls_w_max = 0;
		for(int i=0; i<iControls; i++)
		{
			GuiControl control = (GuiControl) controlList.elementAt(i);

			// Only visible controls count towards the total height and the widest width, and only
			// they are repositioned below.
			if (control.hidden == true) continue;

			controls_h += control.clipRect.h;
			if (control.clipRect.w > controls_w_max) controls_w_max = control.clipRect.w;
			
			controls_shown++;
		}
		
		// Find spacing
		int spacing_h = (BaseScreen.getScaledY(20) < (h - controls_h)/(controls_shown+1)) ? (BaseScreen.getScaledY(20)) : ((h - controls_h)/(controls_shown+1));
		// From here controls_h holds the running y offset, starting one gap below the top.
		controls_h = spacing_h;
		
		// Set control positions
		for (int i = 0; i < iControls; i++) {
			GuiControl control = (GuiControl) controlList.elementAt(i);

			if (control.hidden == true) continue;
			
			ClipRect itemRect = control.clipRect;
			
			// Align to layout
			if ((iLayoutFlags & 1) != 0)
			{
				itemRect.x0 = (short) (clipRect.x0 + ((clipRect.w - itemRect.w) / 2));
			}
			else if ((iLayoutFlags & 0x200) != 0)
			{
				itemRect.x0 = (short) (clipRect.x0 + (clipRect.w - itemRect.w));
			}
			else
			{
				// Every control gets the left edge that centres the widest one, so they all line
				// up on the left.
				itemRect.x0 = (short) (clipRect.x0 + ((clipRect.w - controls_w_max) / 2));
			}

			// Update
			itemRect.y0 = (short) (clipRect.y0 + controls_h);
			// With a gap of 20 and three controls 40 high, the offsets come out as 20, 80 and 140.
			controls_h += itemRect.h + spacing_h;
		}
	}
	
	/**
	 * Controls are drawn in list order, so where two overlap, the later one paints over the
	 * earlier.
	 */
	public void paint(Graphics g) {
		// Paint controls
		{
			int iControls = controlList.size();
			for (int i = 0; i < iControls; i++) {
				GuiControl control = (GuiControl) controlList.elementAt(i);

				if (control.hidden == true) continue;
				
				// Paint item
				control.paint(g);
			}
		}
	}

	/**
	 * Handles at most one action per call, in priority order: up, then down, then execute, which
	 * either of two key bits can trigger.
	 */
	public void process() {
		if (keysPressed(1))
			up();
		else if (keysPressed(8))
			down();
		else if (keysPressed(32768) || keysPressed(16))
			execute();
	}
}
