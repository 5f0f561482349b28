package unnamed;

import static org.junit.Assert.assertEquals;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;

import org.junit.Test;

/** Operator mode 3 with no logo image and no URL: the message shows after the sound question, then the main menu. */
public class MoreGamesMessageTest {
    @Test
    public void messageWithoutUrlIsShown() {
        new FishingDriver("--propertiesjad", "src/test/resources/moregames-message.jad"); // its yes led to the main menu
        assertEquals(3, GameSettings.operatorMode);
        assertEquals("the last dialog was the message (yes: main menu), not the sound question", 26, ScreenStack.confirmYesEvent);
    }
}
