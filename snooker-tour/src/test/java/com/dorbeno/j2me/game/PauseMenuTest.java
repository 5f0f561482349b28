package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.util.MultiLingual;

import org.junit.Test;

/** The pause menu (right soft key while aiming): the help toggle, sound in its options, resume;
 * quit concedes the frame once confirmed. */
public class PauseMenuTest {

    private static MenuLayout open() throws Exception {
        assertTrue("pause menu", Play.press(Play.BACK, () -> PoolGameScreen.menuOpen));
        return (MenuLayout) Play.field(PoolGameScreen.class, "currentMenu");
    }

    private static MenuLayout current() {
        try {
            return (MenuLayout) Play.field(PoolGameScreen.class, "currentMenu");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves to the item and fires it, each key pressed again while the menu drops it (see Play.press) until taken holds. */
    private static void pick(MenuLayout menu, int index, java.util.function.BooleanSupplier taken) {
        for (int i = 0; i < 12 && menu.iSelected != index; i++) {
            int selected = menu.iSelected;
            Play.press(Play.DOWN, () -> menu.iSelected != selected);
        }
        assertEquals(index, menu.iSelected);
        Play.press(Play.FIRE, taken);
    }

    @Test
    public void helpToggleSoundAndResume() throws Exception {
        Play.toTwoPlayerFrame();
        MenuLayout menu = open();
        assertTrue(menu == PoolGameScreen.mainMenu);
        // the controls help (the front end's saved flag, on until the first shot) is on in the first
        // frame: the toggle reads "help off"
        assertEquals("help on", MultiLingual.get(148), ((TextImage) ((GuiControl) menu.controlList.elementAt(1)).controlImage).text);
        boolean help = MainMenuScreen.showControls;
        pick(menu, 1, () -> MainMenuScreen.showControls != help);
        assertEquals("help switched", !help, MainMenuScreen.showControls);
        assertFalse("back to the table", PoolGameScreen.menuOpen);
        menu = open();
        int state = PoolGameScreen.gameLogic.state; // aiming, or placing the cue ball in the D
        MenuLayout options = (MenuLayout) Play.field(PoolGameScreen.class, "pauseMenu");
        pick(menu, 4, () -> current() == options);
        assertTrue("options", Play.emu.waitFor(3000, () -> current() == options));
        boolean sound = MainMenuScreen.soundOn;
        pick(options, 1, () -> MainMenuScreen.soundOn != sound);
        assertTrue("sound switched", Play.emu.waitFor(3000, () -> MainMenuScreen.soundOn != sound));
        assertTrue("resumed", Play.press(Play.BACK, () -> !PoolGameScreen.menuOpen));
        assertEquals("back at the table", state, PoolGameScreen.gameLogic.state);
        pick(open(), 2, () -> GameApp.state != 2); // quit: asked to confirm, the frame is conceded
        assertTrue("confirm", Play.atConfirm(30000));
        Play.press(Play.FIRE, () -> ScreenStack.currentContainer != ScreenStack.confirmDialog);
        assertTrue("conceded", Play.emu.waitFor(3000, () -> GameApp.state == 2 && PoolTable.gameOver
                && PoolTable.result == 1 && PoolGameScreen.gameLogic.state == 12));
    }
}
