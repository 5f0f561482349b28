package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import java.io.DataInputStream;

import org.junit.Test;

/** Career tour: a tour match won (the cheat FORCE WIN, frame by frame) goes back to the tour, pays its prize, and the next fixture is saved and continued. */
public class TourTest {

    @Test
    public void aWonMatchPaysAndTheTourGoesOn() throws Exception {
        Play.toTourMatch(Play.STAR);
        assertEquals("a tour match has 15 reds", 22, PoolTable.ballCount);
        int frame = (Integer) Play.field(ChallengeScreen.class, "frameIndex");
        for (int frames = 0; frames < 3 && GameApp.state == 2; frames++) {
            Play.forceWin();
        }
        assertTrue("back on tour", Play.at(MainMenuScreen.levelSelectScreen));
        assertEquals("prize money", 1000, Play.field(ChallengeScreen.class, "totalWinnings"));
        for (int i = 0; i < 20 && !Integer.valueOf(3).equals(Play.field(ChallengeScreen.class, "currentState")); i++) {
            Play.emu.press(Play.FIRE, 300);
        }
        assertEquals("the next fixture", frame + 1, Play.field(ChallengeScreen.class, "frameIndex"));
        DataInputStream saved = new DataInputStream(new java.io.ByteArrayInputStream(Emulator.records("career")[0]));
        assertEquals("career mode", 1, saved.readInt());
        assertTrue(saved.readBoolean());
        assertEquals("stage", 0, saved.readInt());
        assertEquals("round", 0, saved.readInt());
        assertEquals("saved fixture", frame + 1, saved.readInt());
        assertEquals("saved prize", 1000, saved.readInt());
        // continued after a new start (the tour and the table as a new start has them): the tour, at that fixture
        ChallengeScreen.resetChallenge();
        ChallengeScreen.challengeStarted = false;
        PoolTable.gameOver = true;
        GameApp.loadSaveSlot(0);
        assertEquals(3, Play.field(ChallengeScreen.class, "currentState"));
        assertEquals(frame + 1, Play.field(ChallengeScreen.class, "frameIndex"));
        assertEquals(1000, Play.field(ChallengeScreen.class, "totalWinnings"));
        assertTrue("continue opens the tour, not a frame", ChallengeScreen.challengeStarted && PoolTable.gameOver);
    }
}
