package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The start prints no exception from the game's paint (it drew the paused box before the texts were loaded). */
public class StartErrTest {

    @Test
    public void startPrintsNoPaintException() {
        PrintStream err = System.err;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setErr(new PrintStream(seen, true));
        try {
            Play play = new Play();
            assertTrue("language question", play.reach(4));
        } finally {
            System.setErr(err);
        }
        assertFalse("exception from the paint", seen.toString().contains("PokerGame.paint"));
    }
}
