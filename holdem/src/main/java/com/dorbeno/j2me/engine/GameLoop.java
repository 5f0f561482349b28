package com.dorbeno.j2me.engine;

/**
 * The second thread Device starts: it repaints the canvas while a long step (a deal run from
 * GameController, a load) holds the game thread. Written from Device's calls; 008's RepaintTask
 * is the other build's look-alike.
 */
public final class GameLoop implements Runnable {

    private final Device device;

    public GameLoop(Device device) {
        this.device = device;
    }

    public final void run() {
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            if (!Device.paused && (Game.fastForward || PokerGame.loading)) {
                device.repaint();
            }
        }
    }
}
