package streetball;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.Screen2;

/** In the match a tap on the screen presses fire ('5'); the next touch lets it go, so each tap is a new press. */
public class TouchTest {
    @Test
    public void aTapIsLetGoByTheNextTouch() {
        Emulator e = Play.toMainMenu();
        Play.toMatch(e);
        e.touch(110, 80, 300);
        assertTrue("the tap presses fire", e.waitFor(500, () -> Screen2.isHeld(16)));
        e.display().pointerPressed(110, 80);
        Emulator.sleep(300);
        assertFalse("the next touch lets it go", Screen2.isHeld(16));
        e.display().pointerReleased(110, 80);
    }
}
