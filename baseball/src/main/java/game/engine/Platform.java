package game.engine;

import unnamed.FixedMath;

/**
 * Device set-up: full-screen canvas, screen size and the fixed-point tables. The game reads the
 * soft keys as -21 (left) and -22 (right); the emulator's -6 and -7 are handed over as those.
 */
public final class Platform {
    public static void init() {
        GameState.canvas.setFullScreenMode(true);
        GameState.screenWidth = GameState.canvas.getWidth();
        GameState.screenHeight = GameState.canvas.getHeight();
        GameState.viewport.width = (short) GameState.screenWidth;
        GameState.viewport.height = (short) GameState.screenHeight;
        if (FixedMath.curveTable == null) {
            FixedMath.load();
        }
    }

    static int translateKey(int key) {
        if (key == -6) {
            return -21;
        }
        if (key == -7) {
            return -22;
        }
        return key;
    }
}
