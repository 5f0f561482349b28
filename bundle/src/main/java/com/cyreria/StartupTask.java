package com.cyreria;

/**
 * Runs off the MIDlet constructor's thread: starts the first module of the load order.
 */
public class StartupTask implements Runnable {
    private final GameMidlet midlet;

    public StartupTask(GameMidlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        this.midlet.startModule(null, null, false);
    }
}
