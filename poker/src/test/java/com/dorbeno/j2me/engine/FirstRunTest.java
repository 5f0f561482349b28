package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorbeno.j2me.test.Emulator;

/** First run: language, then (on the first game) the player's name and gender; all saved; the talk in that language. */
public class FirstRunTest {

    @Test
    public void languageNameAndGender() throws Exception {
        Play play = new Play().toMainMenu(1);
        assertEquals("second language (ES) chosen", 1, GameController.languageIndex);
        assertTrue(GameController.text.getString(1).startsWith("TEXT ES"));

        play.choose(0); // quick game: the first game asks the name
        assertTrue("name entry", play.reach(14));
        play.choose(0); // edit the name
        play.emu.press(50, 600); // key 2: the multi-tap gives A
        play.emu.press(Play.FIRE, 600);
        assertTrue(GameController.playerName, GameController.playerName.indexOf('A') >= 0);

        play.choose(1); // gender: the second line
        int before = MenuEntry.itemState[22];
        play.emu.press(Play.DOWN, 300);
        play.emu.press(Play.FIRE, 600);
        assertTrue("gender changed", MenuEntry.itemState[22] != before);

        play.choose(2); // done: the game starts
        assertTrue(play.emu.waitFor(15000, () -> Hud.state == 1));
        byte[][] settings = Emulator.records("SETTINGS");
        assertNotNull(settings);
        assertTrue(new String(settings[0], "UTF-8").indexOf(GameController.playerName) >= 0);

        // the computer players talk in the chosen language (the human calls until one has spoken)
        for (int i = 0; i < 10 && said() == null; i++) {
            if (play.emu.waitFor(15000, () -> said() != null || TableRulesTest.toAct()) && said() == null) {
                play.emu.press(Play.FIRE, 600);
            }
        }
        assertNotNull("a computer player spoke", said());
        assertTrue(new String(said()), new String(said()).startsWith("SAY ES"));
    }

    /** What a computer player says, or null while none speaks. */
    static char[] said() {
        for (int i = 1; i < GameState.players.length; i++) {
            if (GameState.players[i].messageChars != null) {
                return GameState.players[i].messageChars;
            }
        }
        return null;
    }

}
