package game.engine;

/**
 * A page of the menu flow: ScreenManager keeps a stack of them and hands the top one its keys.
 */
public abstract class Screen extends Widget {
    /** The state showing this screen; set while it is on a stack. */
    public GameState owner = null;

    public void init() {
    }

    public void enter() {
    }

    public void exit() {
    }

    public void hide() {
    }

    public void handleKeys(int keys, int held) {
    }
}
