package com.dorbeno.j2me;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for click targets that are used in panels presented by views.
 * Rectangular and positioning attributes are stored in the base class.
 *
 */
public abstract class Widget extends MapWidget {

    /**
     * view to which the target is linked
     */
    public Screen screen;

    public abstract void refresh();

    public abstract void release();

    public abstract void layout2();

    public abstract void paint(Graphics g);

    /**
     * Returns true when the widget has used the event.
     */
    public abstract boolean handleEvent(int keyCode, int value);
}
