package com.cyreria;

import javax.microedition.lcdui.Graphics;

/**
 * A part of the pack that the core MIDlet loads by class name and runs on one of its screens.
 */
public abstract class GameModule {
    public abstract boolean usesHelpScreen();

    public abstract boolean usesMainScreen();

    /** The screen the module runs on: "com.cyreria.g" (main) or "com.cyreria.f" (help). */
    public abstract String getScreenName();

    public abstract void start(Object[] args);

    public abstract boolean isFirstLaunchModule();

    public abstract void destroy();

    /** Called when a countdown that names this module ends. */
    public abstract void activate();

    public abstract Object getValue(byte key);

    public abstract String getAttribute(String key);

    public abstract void paint(Graphics g);

    public abstract void keyPressed(int keyCode);
}
