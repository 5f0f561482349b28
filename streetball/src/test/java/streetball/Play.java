package streetball;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import unnamed.FrontEnd;
import unnamed.GameScreen;
import unnamed.LocationScreen;
import unnamed.VersusMenu;
import unnamed.ScreenManager;

/** Starts the game as a player does and brings it to its main menu (sound off). */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Emulator toMainMenu() {
        Emulator e = Emulator.start(GameApp.class.getName(), 220, 176);
        assertTrue(e.waitFor(10000, () -> Application.loaded && ScreenManager.currentScreen2 == ScreenManager.dialog));
        until(e, RIGHT_SOFT, () -> ScreenManager.currentScreen2 != ScreenManager.dialog); // no sound
        assertTrue(e.waitFor(90000, () -> GameApp.frontEnd.introStage == 4 && FrontEnd.titleBlankImage != null));
        until(e, FIRE, () -> GameApp.applicationState == 1 && ScreenManager.currentScreen2 == FrontEnd.mainMenu);
        return e;
    }

    /** From the main menu: quick play with the first rapper in the first city, past the intro. */
    static GameScreen toMatch(Emulator e) {
        until(e, FIRE, () -> ScreenManager.currentScreen2 instanceof VersusMenu);
        until(e, FIRE, () -> ScreenManager.currentScreen2 instanceof LocationScreen);
        until(e, FIRE, () -> GameApp.applicationState == 2 && ScreenManager.currentScreen2 == GameApp.gameScreen);
        GameScreen game = GameApp.gameScreen;
        until(e, FIRE, () -> !game.isIntro && GameScreen.activeIndex == 1);
        return game;
    }

    /** Presses key until the condition holds (a key can be missed while a screen loads). */
    static void until(Emulator e, int key, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 8 && !condition.getAsBoolean(); i++) {
            e.press(key, 200);
            e.waitFor(1500, condition);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static final java.util.concurrent.Semaphore permits = new java.util.concurrent.Semaphore(0);
    private static volatile int frames;
    private static final long[] frameTimes = (long[]) field(Application.class, "frameTimes");

    static Object field(Class<?> type, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** From now on the game runs only the frames a test steps; stepped at once, each counts 10 ms. */
    static void stepFrames() {
        final javax.microedition.lcdui.Display display = Application.display;
        display.callSerially(new Runnable() {
            public void run() {
                frames++; // the frame before has run; the next waits for a permit
                permits.acquireUninterruptibly();
                display.callSerially(this);
            }
        });
    }

    /** Runs frames until the condition holds (true) or max frames have run (false). */
    static boolean step(int max, java.util.function.BooleanSupplier condition) {
        return step(max, 0, condition);
    }

    /** The same, a frame every millis (a device's pace; stepped at once a frame counts 10 ms). */
    static boolean step(int max, int millis, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            Emulator.sleep(millis);
            if (millis == 0) { // the game times a frame by the last two: as if they ran 10 ms apart, on a busy machine too
                java.util.Arrays.fill(frameTimes, System.currentTimeMillis() - 20);
                Application.timeLastFrame = System.currentTimeMillis() - 20; // and the loop's 20 ms pace already kept: no wait
            }
            int next = frames + 1;
            permits.release();
            while (frames < next) {
                Thread.yield();
            }
        }
        return condition.getAsBoolean();
    }

    static void step(int count) {
        step(count, () -> false);
    }

    static void keys(Emulator e, int... codes) {
        for (int code : codes) {
            e.press(code, 250);
        }
    }
}
