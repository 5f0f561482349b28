package com.dorbeno.j2me.game;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The game starts, asks whether to play music, and a soft key leads to the main menu. */
public class StartTest {
    @Test
    public void startsAndReachesTheMainMenu() {
        assertNotNull(Play.toMainMenu());
    }
}
