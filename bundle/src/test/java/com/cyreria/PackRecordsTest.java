package com.cyreria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;
import org.junit.Test;

/**
 * With the JAD forcing the language menu, the chosen language is kept in the pack's SRS record
 * store; the JAD names the games and turns on the "more games" entry, which follows its link.
 */
public class PackRecordsTest {
    @Test
    public void languageChoiceIsRecordedAndMoreGamesFollowsTheLink() throws Exception {
        Emulator emu = Emulator.start("com.cyreria.GameMidlet", 240, 320, "--propertiesjad", "src/test/resources/pack.jad");
        assertTrue(emu.waitFor(8000, () -> GameMidlet.instance.getCurrentModule() instanceof j
                && ((j) GameMidlet.instance.getCurrentModule()).labels != null));
        j menu = (j) GameMidlet.instance.getCurrentModule();
        assertEquals(j.LANGUAGE_NAMES, menu.labels);
        emu.press(-2, 100);
        emu.press(-2, 100);
        emu.press(-5, 300);
        assertEquals("2", GameMidlet.instance.readRecord(j.LANGUAGE_RECORD));
        assertEquals("2", new String(Emulator.records("SRS41742.Language")[0]));
        assertArrayEquals(new String[]{"Cricket", "Bass Fishing", "Plus de jeux", "Quitter"}, menu.labels);

        // game 1's classes are in no part: the menu says so and stays
        emu.press(-5, 300);
        assertEquals("Non disponible", menu.message);
        assertTrue(GameMidlet.instance.getCurrentModule() == menu);

        emu.press(-2, 100);
        emu.press(-2, 100);
        // the emulator logs the platform request on System.out
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(log, true));
        emu.press(-5, 0);
        assertTrue(emu.waitFor(6000, () -> log.toString().contains("http://games.example/more")));
        System.setOut(out);
    }
}
