package com.cyreria;

import javax.microedition.lcdui.Displayable;

/**
 * A game that takes over the MIDlet (switchPage); the core forwards the MIDlet's life cycle to it.
 */
public abstract class GamePage {
    /** The displayable the page shows, so the core can show it again. */
    public Displayable displayable;

    public abstract void start();

    public abstract void pause();

    public abstract void resume();

    public abstract void hide();

    public abstract void stop(boolean unconditional);
}
