package com.dorbeno.j2me.game;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.ui.DualPanel;
import com.dorbeno.j2me.lib.ui.FocusGroup;
import com.dorbeno.j2me.lib.ui.SceneCanvas;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Help: the controls page opens with its text and BACK returns to the help menu. */
public class HelpTest {
    @Test
    public void controlsPageOpensAndCloses() {
        Emulator emu = Play.toMainMenu();
        Play.pick(emu, 2);          // HELP (OPTIONS, index 1, is hidden)
        FocusGroup help = (FocusGroup) SceneCanvas.currentScreen;
        Play.pick(emu, 1);          // CONTROLS
        assertTrue("page", emu.waitFor(3000, () -> SceneCanvas.currentScreen instanceof DualPanel));
        DualPanel page = (DualPanel) SceneCanvas.currentScreen;
        assertTrue("text laid out", page.header.contentBounds.height > page.bounds.height / 2);
        emu.waitFor(3000, () -> SceneCanvas.state == 1);
        emu.press(-7, 100);         // BACK
        assertTrue("back", emu.waitFor(3000, () -> SceneCanvas.currentScreen == help));
        assertSame(help, SceneCanvas.currentScreen);
    }
}
