package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The cheat "always win", the end of a quick game, name entry and the high-score table. */
public class HighScoreTest {

    @Test
    public void winNameAndScore() {
        Play play = new Play().toMainMenu();
        assertTrue(play.startQuickGame());
        // the cheats' flags (their key sequence is blank in this build): cheats on, always win;
        // with cheats off the table clears always win on its next frame
        PokerGame.cheatsEnabled = true;
        Game.alwaysWin = true;
        // the game ends after a number of hands that depends on the deal: press until it does
        for (int i = 0; i < 240 && !(PokerGame.currentState == 8 && PokerGame.subState == 17); i++) {
            play.emu.press(Play.FIRE, 100);
            play.emu.waitFor(500, () -> PokerGame.currentState == 8 && PokerGame.subState == 17);
        }
        assertTrue("name entry", PokerGame.currentState == 8 && PokerGame.subState == 17);
        assertTrue("the human won", Game.houseRake > 0);
        int score = (int) Game.houseRake * (Game.handPlays + PokerGame.level); // winnings x (hands won + lives)
        int tie = 0; // a row of the same score keeps its name
        while (tie < 8 && Device.highScores[tie] > score) {
            tie++;
        }
        Device.highScores[tie] = score;
        String tied = Device.highScoreNames[tie];
        play.emu.press(Play.UP, 400); // first letter
        play.emu.press(Play.UP, 400);
        for (int i = 0; i < 6 && PokerGame.currentState != 7; i++) {
            play.emu.press(Play.FIRE, 800);
        }
        assertTrue("back at the menu", play.reach(7));
        String[] defaults = {"OTTO", "IVAN", "KARL", "NINA", "PAUL", "RUTH", "TINA", "VERA", "WANDA", "YURI"};
        boolean entered = false;
        for (int i = 0; i < Device.highScoreNames.length; i++) {
            entered |= !Arrays.asList(defaults).contains(Device.highScoreNames[i]);
        }
        assertTrue("the name is in the table: " + Arrays.toString(Device.highScoreNames), entered);
        assertTrue("its score: " + score, Arrays.stream(Device.highScores).anyMatch(s -> s == score));
        assertTrue("the tied row's name: " + Arrays.toString(Device.highScoreNames), Arrays.asList(Device.highScoreNames).contains(tied));
    }
}
