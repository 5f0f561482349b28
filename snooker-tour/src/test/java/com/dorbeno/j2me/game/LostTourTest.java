package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** A lost tour: the league's last fixture lost (both frames conceded), the player is out of the tour, its save is gone. */
public class LostTourTest {

    private static int tourState() {
        try {
            return (Integer) Play.field(ChallengeScreen.class, "currentState");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Concedes the frame on the player's turn (the pause menu's quit, hidden on the computer's), then leaves the frame's end. */
    private static void concede() throws Exception {
        GuiControl quit = (GuiControl) Play.field(PoolGameScreen.class, "quitItem");
        // each key is read by the game before the next is chosen from what it shows
        for (long end = System.currentTimeMillis() + 300000; System.currentTimeMillis() < end && !(PoolGameScreen.menuOpen && !quit.hidden); ) {
            int state = PoolGameScreen.gameLogic.state;
            Play.read(PoolGameScreen.menuOpen || !PoolTable.autoPlay && (state >= 2 && state <= 5 || state == 10) ? Play.BACK : Play.FIRE);
        }
        MenuLayout menu = (MenuLayout) Play.field(PoolGameScreen.class, "currentMenu");
        // down to quit and fire on it, each key pressed again while the pause menu drops it
        for (int i = 0; i < 12 && menu.controlList.elementAt(menu.iSelected) != quit; i++) {
            int selected = menu.iSelected;
            Play.press(Play.DOWN, () -> menu.iSelected != selected);
        }
        assertTrue("quit", menu.controlList.elementAt(menu.iSelected) == quit);
        Play.press(Play.FIRE, () -> GameApp.state != 2);
        assertTrue("confirm", Play.atConfirm(30000));
        Play.press(Play.FIRE, () -> ScreenStack.currentContainer != ScreenStack.confirmDialog);
        assertTrue("conceded", Play.emu.waitFor(3000, () -> PoolTable.gameOver && PoolTable.result == 1));
        for (int i = 0; i < 10 && GameApp.state == 2 && PoolTable.gameOver; i++) {
            Play.keys(Play.FIRE);
        }
    }

    @Test
    public void aLostTourEndsTheCareer() throws Exception {
        Play.toTourMatch(Play.FIRE);
        // the league's last fixture (playing nine fixtures first would take too long)
        java.lang.reflect.Field fixture = ChallengeScreen.class.getDeclaredField("frameIndex");
        fixture.setAccessible(true);
        fixture.setInt(null, 9);
        for (int frames = 0; frames < 2 && GameApp.state == 2; frames++) {
            concede();
        }
        assertTrue("back on tour", Play.at(MainMenuScreen.levelSelectScreen));
        assertEquals("the match lost 0:2", 2, PoolGameScreen.scores[1] - PoolGameScreen.scores[0]);
        // results, league table, then the round's summary
        for (int i = 0; i < 20 && tourState() != 7; i++) {
            Play.emu.press(Play.FIRE, 300);
        }
        assertEquals("round summary", 7, tourState());
        int[] order = (int[]) Play.field(ChallengeScreen.class, "pairOrder");
        Object player = Play.field(ChallengeScreen.class, "selectedPlayer");
        int place = 0;
        while (!player.equals(order[place])) {
            place++;
        }
        // the first four go on; after a 0:2 loss the player ranks below them but for a rare run of simulated results
        assumeTrue("below the four who go on", place >= 4);
        for (int i = 0; i < 3 && tourState() == 7; i++) {
            Play.emu.press(Play.FIRE, 300);
            Play.emu.waitFor(3000, () -> tourState() != 7);
        }
        assertEquals("out of the tour", 9, tourState());
        assertTrue(ChallengeScreen.challengeStarted);
        for (int i = 0; i < 3 && ChallengeScreen.challengeStarted; i++) {
            Play.emu.press(Play.FIRE, 300);
            Play.emu.waitFor(3000, () -> !ChallengeScreen.challengeStarted);
        }
        assertTrue("main menu", Play.emu.waitFor(15000, () -> ScreenStack.currentContainer == MainMenuScreen.mainMenu));
        assertNull("the career is over, its save gone", Emulator.records("career"));
    }
}
