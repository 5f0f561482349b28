package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import static org.junit.Assert.assertTrue;

/** Starts the fishing MIDlet and plays it with keys (MicroEmulator key codes). */
final class FishingDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    final Emulator emu;

    /** Title, the sound question answered yes, then the main menu. */
    FishingDriver(String... options) {
        emu = Emulator.start(GameApp.class.getName(), 360, 640, options);
        assertTrue("loaded", emu.waitFor(15000, () -> Application.loaded));
        for (int i = 0; i < 8; i++) { // the title, the sound question (yes), then the main menu
            emu.waitFor(1000, () -> ScreenStack.screenState == 1);
            if (ScreenStack.currentContainer == GameSettings.mainMenu && ScreenStack.screenState == 1) break;
            Object shown = ScreenStack.currentContainer;
            emu.press(FIRE, 0);
            emu.waitFor(1000, () -> ScreenStack.currentContainer != shown);
        }
        assertTrue("main menu", emu.waitFor(8000, () -> ScreenStack.currentContainer == GameSettings.mainMenu && ScreenStack.screenState == 1));
    }

    /** A static field of the front end (GameSettings), private or not. */
    static Object menu(String name) {
        try {
            java.lang.reflect.Field f = GameSettings.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A field of obj (a Class for a static one), private or not. */
    static Object field(Object obj, String name) {
        try {
            Class c = obj instanceof Class ? (Class) obj : obj.getClass();
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(obj instanceof Class ? null : obj);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void setField(Object obj, String name, Object value) {
        try {
            java.lang.reflect.Field f = obj.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(obj, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Play, then new game or continue, and wait for the screen that opens. */
    void play(String item, Object screen) {
        choose(menu("playItem"));
        choose(menu(item));
        assertTrue("screen opened", at(screen));
    }

    /** On the lake map: the boat is put on fishing spot k (a test shortcut), fire starts fishing. */
    void fishAtSpot(int k) {
        PlayScreen map = GameSettings.instance.playScreen;
        int[][] spot = (int[][]) field(map, "boatPosition");
        setField(map, "boatX", spot[k][0] << 16);
        setField(map, "boatY", spot[k][1] << 16);
        Emulator.sleep(300);
        keys(FIRE);
        assertTrue("fishing", at(GameApp.gameScreen));
    }

    /** Career: confirms the sequence screens (left soft key) until screen is on top. */
    void confirmUntil(Object screen) {
        for (int i = 0; i < 12 && ScreenStack.currentContainer != screen; i++) {
            Object shop = ScreenStack.currentContainer;
            if (shop instanceof ShopScreen && screen != shop && ((Integer) field(shop, "state")).intValue() == 2) {
                press(SOFT_RIGHT, 600); // leave the shop: yes
            }
            press(SOFT_LEFT, 1200);
        }
        assertTrue(at(screen));
    }

    /** Ends the day or session now: the timer is run down (a test shortcut for minutes of play). */
    void timeUp() {
        GameLogic.timeLeft = 200;
        Emulator.sleep(1200); // the day's result takes no key at once
        emu.waitFor(1200, () -> GameLogic.timeLeft == 0 && (GameSettings.gameMode == 0
                || ScreenStack.currentContainer == GameSettings.instance.courseScreen && ScreenStack.screenState == 1));
    }

    void keys(int... codes) {
        for (int code : codes) {
            press(code, 400);
        }
    }

    /** Presses the key once the screen on top has opened (keys are not read while one opens). */
    void press(int code, int thenMillis) {
        emu.waitFor(3000, () -> ScreenStack.screenState == 1);
        emu.press(code, thenMillis);
    }

    /** Moves the current menu's selection to item and fires it. */
    void choose(Object item) {
        emu.waitFor(3000, () -> ScreenStack.screenState == 1);
        MenuLayout menu = (MenuLayout) ScreenStack.currentContainer;
        for (int i = 0; i < 12 && menu.getSelected() != item; i++) {
            keys(DOWN);
        }
        assertTrue("item found", menu.getSelected() == item);
        press(FIRE, 900);
    }

    void hold(int code, int millis) {
        emu.display().keyPressed(code);
        Emulator.sleep(millis);
        emu.display().keyReleased(code);
        Emulator.sleep(100);
    }

    boolean at(Object screen) {
        return emu.waitFor(8000, () -> ScreenStack.currentContainer == screen && ScreenStack.screenState == 1);
    }
}
