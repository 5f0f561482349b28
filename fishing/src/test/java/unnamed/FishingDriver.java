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
    FishingDriver() {
        emu = Emulator.start(GameApp.class.getName(), 360, 640);
        assertTrue("loaded", emu.waitFor(15000, () -> Application.loaded));
        emu.press(FIRE, 600);
        emu.press(FIRE, 800);
        assertTrue("main menu", emu.waitFor(3000, () -> ScreenStack.currentContainer == GameSettings.mainMenu && ScreenStack.screenState == 1));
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

    void keys(int... codes) {
        for (int code : codes) {
            emu.press(code, 400);
        }
    }

    /** Moves the current menu's selection to item and fires it. */
    void choose(Object item) {
        emu.waitFor(3000, () -> ScreenStack.screenState == 1);
        MenuLayout menu = (MenuLayout) ScreenStack.currentContainer;
        for (int i = 0; i < 12 && menu.getSelected() != item; i++) {
            keys(DOWN);
        }
        assertTrue("item found", menu.getSelected() == item);
        emu.press(FIRE, 900);
    }

    void hold(int code, int millis) {
        emu.display().keyPressed(code);
        Emulator.sleep(millis);
        emu.display().keyReleased(code);
        Emulator.sleep(100);
    }

    boolean at(Object screen) {
        return emu.waitFor(4000, () -> ScreenStack.currentContainer == screen && ScreenStack.screenState == 1);
    }
}
