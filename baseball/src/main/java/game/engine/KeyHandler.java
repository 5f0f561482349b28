package game.engine;

/**
 * Receives the key events GameTicker takes from the queue GameState fills.
 */
public interface KeyHandler {
    void keyPressed(int key);

    void keyReleased(int key);
}
