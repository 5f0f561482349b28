/*
 * Starts the emulator with an English phone locale and a JAD that forces the language. It waits up
 * to 8 seconds for a j module with labels, then expects language 5 and "Konec" as the last label.
 */
package com.cyreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;
import org.junit.Test;

/** A locale forced by the JAD wins over the phone's; its "cs" is the pack's "cz". */
public class ForcedLocaleTest {
    @Test
    public void forcedCzechOverTheEnglishPhone() {
        System.setProperty("microedition.locale", "en-GB");
        Emulator emu = Emulator.start("com.cyreria.GameMidlet", 240, 320, "--propertiesjad", "src/test/resources/czech.jad");
        assertTrue(emu.waitFor(8000, () -> GameMidlet.instance.getCurrentModule() instanceof j
                && ((j) GameMidlet.instance.getCurrentModule()).labels != null));
        j menu = (j) GameMidlet.instance.getCurrentModule();
        assertEquals(5, menu.language);
        assertEquals("Konec", menu.labels[menu.labels.length - 1]);
    }
}
