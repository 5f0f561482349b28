package com.cyreria;

/**
 * A game of the pack that runs as the MIDlet's page with its own timer (Application2). Leaving
 * it (exit) hands the phone back to the pack's menu.
 */
public abstract class AppBase extends GamePage {
    public abstract void stopTimer(boolean run);

    public void start() {
        if (this.displayable != null) {
            GameMidlet.instance.getDisplay().setCurrent(this.displayable);
        }
    }

    public void pause() {
    }

    public void resume() {
        this.start();
    }

    public void hide() {
    }

    public void stop(boolean unconditional) {
        this.stopTimer(unconditional);
    }

    /** Runs off the game's timer thread: the page is stopped and the pack's menu comes back. */
    public void exit() {
        new Thread(new Runnable() {
            public void run() {
                GameMidlet.instance.suspendGame();
                GameMidlet.instance.startModule("com.cyreria.j", null, false);
            }
        }).start();
    }
}
