package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * Hints: while aiming, the in-game menu's hints row ("hide hints" / "show hints") toggles the
 * hints, and the row, opened again, offers the other; turned on, the aiming hints show.
 */
public class HintsTest {
    @Test
    public void theHintsRowToggles() {
        Emulator emu = Play.toMultiplayer();
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 2 && Match.phase == 1);
        Object row = ConcedeTest.field("menuRules");
        String before = open(emu, row);
        boolean hints = GameMainScreen.introDone;
        Play.until(emu, Play.FIRE, () -> !(Boolean) ConcedeTest.field("dialogOpen"));
        assertEquals("the hints toggled", !hints, GameMainScreen.introDone);
        assertNotEquals("the row offers the other", before, open(emu, row));
        // on again: the aiming hints are shown
        Play.until(emu, Play.FIRE, () -> !(Boolean) ConcedeTest.field("dialogOpen"));
        assertEquals(hints, GameMainScreen.introDone);
        if (hints) {
            assertTrue("the aiming hints", banner().indexOf("\u8fdb\u884c\u7784\u51c6") >= 0);
        }
    }

    /** The banner's text. */
    private static String banner() {
        try {
            Object banner = ConcedeTest.field("banner");
            java.lang.reflect.Field f = unnamed.Banner.class.getDeclaredField("parts");
            f.setAccessible(true);
            StringBuffer text = new StringBuffer();
            java.util.Vector parts = (java.util.Vector) f.get(banner);
            for (int i = 0; i < parts.size(); i++) {
                if (parts.elementAt(i) instanceof Object[]) {
                    text.append(((Object[]) parts.elementAt(i))[1]);
                }
            }
            return text.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the in-game menu at the hints row; returns the row's text. */
    private static String open(Emulator emu, Object row) {
        Play.until(emu, -7, () -> (Boolean) ConcedeTest.field("dialogOpen"));
        Play.until(emu, -2, () -> GameScreen.mainMenu.getSelected() == row);
        return ((unnamed.Label) ((unnamed.Button) row).label).text;
    }
}
