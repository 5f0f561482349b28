package com.cyreria;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A canvas the core creates by class name and shows the current module on.
 */
public abstract class GameScreen extends Canvas {
    public void attach(Display display) {
        display.setCurrent(this);
    }

    public Displayable getDisplayable() {
        return this;
    }

    public void update() {
    }

    public void dispose() {
    }
}
