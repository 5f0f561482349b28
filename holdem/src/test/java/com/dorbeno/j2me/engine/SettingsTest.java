/*
 * Drives the main menu with simulated key presses through settings to the volume list, picks its
 * second entry, and checks the sound fields and the first SETTINGS record. current reads the menu
 * field by reflection, menu turns it into a type id or -1 when none is shown, and pressUntil
 * repeats one key until a condition holds.
 */
package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

import com.dorbeno.j2me.test.Emulator;

/** Settings from the main menu: the sound volume chosen is applied and kept in SETTINGS. */
public class SettingsTest {

    /** The menu on screen, or null. */
    static ListMenu current() {
        try {
            Field f = PokerGame.class.getDeclaredField("currentMenu");
            // setAccessible lets the static read succeed whatever the field's access modifier.
            f.setAccessible(true);
            return (ListMenu) f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int menu() {
        ListMenu m = current();
        return m == null ? -1 : m.typeId;
    }

    static boolean pressUntil(Play play, int key, java.util.function.BooleanSupplier done) {
        // At most ten presses; each waits up to 400 ms, and the final check still counts a
        // condition met during the last wait.
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            play.emu.press(key, 100);
            play.emu.waitFor(400, done);
        }
        return done.getAsBoolean();
    }

    @Test
    public void volume() throws Exception {
        Play play = new Play().toMainMenu();
        assertEquals("the sound question's first entry", 0, SoundFx.volumeSetting);
        assertTrue(pressUntil(play, Play.DOWN, () -> PokerGame.currentState == 7 && current().getSelectedIndex() == 2));
        assertTrue("settings", pressUntil(play, Play.FIRE, () -> menu() == 29));
        assertTrue("volume", pressUntil(play, Play.FIRE, () -> menu() == 2));
        assertTrue(pressUntil(play, Play.DOWN, () -> current().getSelectedIndex() == 1)); // low
        assertTrue("chosen", pressUntil(play, Play.FIRE, () -> menu() == 29));
        assertEquals(1, ListMenu.itemStates[2]);
        assertEquals(1, SoundFx.volumeSetting);
        assertEquals(30, SoundFx.masterVolume);

        // The record is read in order: a nonzero flag byte means a profile name follows, then two
        // booleans and two ints are skipped, and the next int holds the volume setting.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emulator.records("SETTINGS")[0]));
        if (in.readByte() != 0) {
            in.readUTF(); // the profile name
        }
        in.readBoolean();
        in.readBoolean();
        in.readInt();
        in.readInt();
        assertEquals("saved", 1, in.readInt());
    }
}
