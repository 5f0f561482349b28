package unnamed;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.Canvas2;
import com.dorbeno.j2me.MenuScreen;
import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

/** Starts the game as a player does and walks its menus (keys: '5' fire, -1/-2 up/down, -3/-4 left/right, -6/-7 soft keys). */
final class Play {

    static final int FIRE = '5', UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final Emulator emulator;

    Play() {
        emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 176, 220);
        assertTrue("loaded", emulator.waitFor(15000, () -> GameApp.running && GameApp.game != null));
        Emulator.sleep(600);
    }

    void keys(int... codes) {
        for (int code : codes) {
            emulator.press(code, 350);
        }
    }

    /** Presses the key until the condition holds: a single press can be missed on a slow machine. */
    void until(java.util.function.BooleanSupplier done, int key) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            emulator.press(key, 0);
            emulator.waitFor(600, done);
        }
        assertTrue("state reached", done.getAsBoolean());
    }

    /** Presses the key until the screen is left (a press made as it became ready can be missed). */
    void leave(Object screen, int key) {
        for (int i = 0; i < 10 && Canvas2.activeScreen == screen; i++) {
            emulator.press(key, 0);
            emulator.waitFor(3000, () -> Canvas2.activeScreen != screen);
        }
    }

    /** The words of a text block (its images left out), joined as they were added. */
    static String text(com.dorbeno.j2me.TextBlock block) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < block.items.size(); i++) {
            Object item = ((com.dorbeno.j2me.Button) block.items.elementAt(i)).target;
            if (item instanceof com.dorbeno.j2me.TextLabel) {
                text.append(((com.dorbeno.j2me.TextLabel) item).text);
            }
        }
        return text.toString();
    }

    /** Waits for the screen, then for its entry animation to end (menus take input only then). */
    void on(Object screen) {
        assertTrue("screen " + screen + ", on " + Canvas2.activeScreen + " " + Canvas2.transitionState, emulator.waitFor(15000, () -> Canvas2.activeScreen == screen && Canvas2.transitionState == 1));
    }

    /** Title, no to the sound question, the main menu. */
    Play mainMenu() {
        leave(Canvas2.activeScreen, FIRE);
        on(Canvas2.menuScreen);
        leave(Canvas2.menuScreen, RIGHT_SOFT);
        on(GameData.mainMenu);
        return this;
    }

    /** From the main menu: START runs the first-time tutorial; skipping it opens game select. */
    Play gameSelect() {
        mainMenu();
        keys(FIRE);
        assertTrue("tutorial", emulator.waitFor(10000, () -> GameApp.state == GameApp.STATE_IN_GAME && CricketGame2.isDemoMode));
        keys(RIGHT_SOFT, DOWN, DOWN, FIRE);
        on(GameData.gameSelectMenu);
        return this;
    }

    /** Moves the active menu's selection down to entry n, then fires. */
    void pick(int n) {
        MenuScreen menu = (MenuScreen) Canvas2.activeScreen;
        for (int guard = 0; menu.selected != n && guard < 10; guard++) {
            keys(DOWN);
        }
        keys(FIRE);
    }

    /** The chosen mode's screen, the first location, the first opponent, the two popups. */
    private void startChosen() {
        on(GameData.modeInfoScreen);
        leave(GameData.modeInfoScreen, FIRE);
        on(GameData.matchScreen);
        leave(GameData.matchScreen, FIRE);
        on(GameData.worldScreen);
        leave(GameData.worldScreen, FIRE);
        on(Canvas2.menuScreen);
        keys(FIRE, FIRE);
    }

    /** Game select: quick match (entry 1), its mode screen, the first location, the first opponent, its two popups. */
    Play quickMatch() {
        gameSelect();
        pick(1);
        startChosen();
        assertTrue("match", emulator.waitFor(10000, () -> GameApp.state == GameApp.STATE_IN_GAME && !CricketGame2.isDemoMode));
        return this;
    }

    /** Game select: world tour (entry 2), the first cup, its mode screen, location and opponent, the two popups: its first round. */
    Play firstCupRound() {
        gameSelect();
        pick(2);
        on(GameData.cupSelectMenu);
        pick(1);
        startChosen();
        assertTrue("the cup's round", emulator.waitFor(10000, () -> GameApp.state == GameApp.STATE_IN_GAME));
        return this;
    }
}
