/*
 * Timer task that drives one game tick from the shared static state in GameMidlet and GameState.
 * It resumes the midlet once the stage is above zero and pauses it when the stage is zero.
 * Otherwise it measures a smoothed and clamped frame time, then drains the queued key events to
 * the key handler. Last, it calls the midlet's update and discards any exception.
 */
package game.engine;

import java.util.TimerTask;

final class GameTicker extends TimerTask {
    private final GameMidlet owner;

    GameTicker(GameMidlet owner) {
        this.owner = owner;
    }

    public final void run() {
        GameMidlet midlet = this.owner;
        if (GameState.stage > 0 && GameMidlet.paused) {
            midlet.resume();
        }

        if (GameMidlet.paused) {
            GameMidlet.lastTime = System.currentTimeMillis();
        } else if (GameState.stage == 0) {
            midlet.pause();
        } else {
            long now;
            GameMidlet.frameDelta = (int)((now = System.currentTimeMillis()) - GameMidlet.lastTime);
            GameMidlet.lastTime = now;
            int i;
            if (GameMidlet.frameIndex == -1) {
                for(i = 0; i < 5; ++i) {
                    // Seeds the ring with times 32 ms apart, from lastTime-160 to lastTime-32, so
                    // the first average is 160/5 = 32.
                    GameMidlet.frameTimes[i] = GameMidlet.lastTime - (long)((5 - i) << 5);
                }

                GameMidlet.frameIndex = 0;
            }

            // Average frame time over the last five ticks
            GameMidlet.frameDelta = (int)(GameMidlet.lastTime - GameMidlet.frameTimes[GameMidlet.frameIndex]) / 5;
            // The oldest slot is overwritten with the newest time, making the ring span the last
            // five ticks.
            GameMidlet.frameTimes[GameMidlet.frameIndex++] = GameMidlet.lastTime;
            if (GameMidlet.frameIndex >= 5) {
                GameMidlet.frameIndex = 0;
            }

            // Clamps to 10..100 ms, so a 32 ms average gives elapsed = 32*66 = 2112.
            GameMidlet.frameDelta = GameMidlet.frameDelta < 10 ? 10 : (GameMidlet.frameDelta > 100 ? 100 : GameMidlet.frameDelta);
            GameMidlet.elapsed = GameMidlet.frameDelta * 66;
            if (GameState.inputBlocked) {
                GameMidlet.frameDelta = 0;
                GameMidlet.elapsed = 0;
            }

            for(i = 0; i < GameState.eventCount; ++i) {
                if (GameState.inputBlocked) {
                    // While input is blocked, only a type 2 event with key 53 clears the block.
                    // Every other event is dropped.
                    if (GameState.eventTypes[i] == 2 && GameState.eventKeys[i] == 53) {
                        GameState.inputBlocked = false;
                    }
                } else {
                    switch(GameState.eventTypes[i]) {
                        case 1:
                            GameState.keyHandler.keyPressed(GameState.eventKeys[i]);
                            break;
                        case 2:
                            GameState.keyHandler.keyReleased(GameState.eventKeys[i]);
                    }
                }
            }

            // The queue is emptied even when events were dropped while blocked.
            GameState.eventCount = 0;

            try {
                midlet.update();
            } catch (Exception e) {
            }
        }
    }
}
