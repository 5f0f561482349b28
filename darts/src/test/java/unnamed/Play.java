package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import java.util.concurrent.atomic.AtomicReference;

/** Starts the game to its main menu (sound off) and walks its menus with the keys. */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 128, 160);

    Play() {
        assertTrue("loaded", emulator.waitFor(30000, () -> GameApp.running));
        until(() -> ScreenManager.currentScreen instanceof Dialog, '5');
        until(() -> ScreenManager.currentScreen == FrontEnd.mainMenu, SOFT_RIGHT);
        assertTrue("main menu", ScreenManager.currentScreen == FrontEnd.mainMenu);
    }

    /** Presses the key until done (a press can be missed on a busy machine). */
    void until(java.util.function.BooleanSupplier done, int key) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // no press while a menu screen slides: the screens read keys then too (one could be
            // taken by the next screen and skip it)
            emulator.waitFor(2000, () -> GameApp.state != 1 || ScreenManager.screenState == ScreenManager.STATE_MENU);
            if (!done.getAsBoolean()) press(key);
        }
    }

    void press(int key) {
        emulator.press(key, 700);
    }

    /** Start, the player count (1-4), then the mode at that place of the mode list. */
    void chooseMode(int players, int downs) {
        until(() -> FrontEnd.mainMenu.selected == 0, LEFT);
        until(() -> ScreenManager.currentScreen == FrontEnd.opponentMenu, FIRE);
        until(() -> FrontEnd.opponentMenu.selected == players - 1, DOWN);
        until(() -> ScreenManager.currentScreen == FrontEnd.practiceMenu, FIRE);
        for (int i = 0; i < downs; i++) {
            int at = FrontEnd.practiceMenu.selected;
            until(() -> FrontEnd.practiceMenu.selected != at, DOWN);
        }
        until(() -> ScreenManager.currentScreen != FrontEnd.practiceMenu, FIRE);
    }

    /** Each player takes the first character, then the choice is confirmed: the match starts. */
    void pickCharacters(int players) {
        until(() -> GameApp.state == 2, FIRE);
        assertTrue("match", emulator.waitFor(10000, () -> GameApp.state == 2 && ScreenManager.currentScreen == GameApp.progress));
    }

    /** Lets the match run, throwing each human dart (fire starts the ring, fire throws) and going on
     *  after each result, until done. */
    boolean playUntil(int millis, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 3L * millis; // as waitFor: a busy machine plays slowly
        while (System.currentTimeMillis() < end) {
            if (done.getAsBoolean()) return true;
            if (DartboardPlayer.phase == 5 || DartboardPlayer.phase == 1 && !DartboardPlayer.isHuman()) press(FIRE);
            else Emulator.sleep(200);
        }
        return done.getAsBoolean();
    }

    /** Runs code between two frames of the game loop. */
    void inFrame(Runnable code) {
        AtomicReference<Object> done = new AtomicReference<>();
        Application.display.callSerially(() -> {
            try {
                code.run();
                done.set("");
            } catch (Throwable t) {
                done.set(t);
            }
        });
        assertTrue(emulator.waitFor(5000, () -> done.get() != null));
        assertEquals("", done.get());
    }
}
