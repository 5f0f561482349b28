package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.ClockTurboTest.land;
import static com.dorbeno.j2me.game.KillerTest.toLeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

public class CricketTest {

    @Test
    public void cricketMarksCloseNumbersAndExtraMarksScoreWhileTheOpponentIsOpen() {
        Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 360, 480);
        GameScreen game = toLeg(emulator, 4, 4);
        assertTrue(game.playerTwo instanceof CricketGame);
        // the rules, on a leg of its own: a treble is three marks and closes the number
        CricketGame cricket = new CricketGame();
        cricket.beginPlayerTurn(1, 0);
        land(cricket, 20, 3);
        assertEquals(3, cricket.marks[0][0]);
        assertEquals(0, cricket.playerScores[0]);
        // marks past three score the number while the opponent has it open
        land(cricket, 20, 2);
        assertEquals(40, cricket.playerScores[0]);
        assertEquals(3, cricket.marks[0][0]);
        // numbers below 15 count nothing
        land(cricket, 14, 3);
        assertEquals(40, cricket.playerScores[0]);
        // once the opponent has closed it, the number scores no more
        cricket.dartCount = 0;
        cricket.currentPlayer = 1;
        land(cricket, 20, 3);
        land(cricket, 20, 3);
        assertEquals(0, cricket.playerScores[1]);
        cricket.currentPlayer = 0;
        land(cricket, 20, 1);
        assertEquals(40, cricket.playerScores[0]);
        // the bull: two marks for the inner, one for the outer
        cricket.dartCount = 0;
        land(cricket, 50, 1);
        assertEquals(2, cricket.marks[0][6]);
        land(cricket, 25, 1);
        assertEquals(3, cricket.marks[0][6]);
        // every number closed and ahead on points: the leg is won
        for (int i = 1; i < 6; i++) {
            cricket.marks[0][i] = 3;
        }
        land(cricket, 0, 0);
        assertEquals(0, cricket.getWinner());
    }
}
