package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.QuickMatchTest.touchUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** A leg saved with a 180 pending resumes into one new visit (ResumeTest's leg; one MIDlet a JVM, so a class of its own). */
public class Resume180Test {

    @Test
    public void legSavedAfterA180ResumesAimedAtTheCentre() throws Exception {
        Emulator emulator = ResumeTest.toLeg(leg -> leg.dartCount > 0);
        GameScreen game = GameApp.gameScreen;
        assertTrue("paused", touchUntil(emulator, () -> game.paused));
        BaseDarts leg = game.playerTwo;
        // a visit of 180 just thrown: its three darts gone, the aim off the centre
        leg.pendingAction = 180;
        leg.remainingThrows = 0;
        leg.cursorX = 5000;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        leg.saveState(new DataOutputStream(bytes));
        leg.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // the next visit starts once, with three darts, aimed at the centre
        assertEquals(0, leg.state);
        assertEquals(3, leg.remainingThrows);
        assertEquals(0, leg.targetX);
    }
}
