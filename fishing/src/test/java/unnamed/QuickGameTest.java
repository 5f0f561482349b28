package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Quick game: a five-minute session on the lake, fishing at a spot, scored into the arcade table. */
public class QuickGameTest {
    @Test
    public void timedSessionScoredWithHighScore() throws Exception {
        FishingDriver d = new FishingDriver();
        PlayScreen map = GameSettings.instance.playScreen;
        d.play("newGameItem", map);
        assertEquals(0, GameSettings.gameMode);
        int left = GameLogic.timeLeft;
        assertTrue("five minutes", left > 290000 && left <= 300000);
        assertTrue("the clock runs", d.emu.waitFor(600, () -> GameLogic.timeLeft < left));

        d.fishAtSpot(0);
        int hudY = GameLogic.hudPanel.clipRect.y0;
        assertTrue(d.emu.waitFor(3000, () -> GameLogic.stateMachine.state == 0)); // intro
        d.keys(FishingDriver.FIRE, FishingDriver.FIRE);
        assertEquals(1, GameLogic.stateMachine.state); // aiming
        d.hold(FishingDriver.DOWN, 900); // wind up and cast
        assertTrue("lure in the water", d.emu.waitFor(4000, () -> GameLogic.stateMachine.state == 5));
        for (int i = 0; i < 12 && GameLogic.stateMachine.state == 5 && GameLogic.stateMachine.hookedIndex == -1; i++) {
            d.hold(FishingDriver.FIRE, 1000); // reel the lure home
        }
        assertTrue(GameLogic.stateMachine.state == 9 || GameLogic.stateMachine.hookedIndex != -1);

        GameLogic.roundCatch = 9000; // the session's catch (a test shortcut for landing fish)
        d.timeUp();
        assertTrue("session over", d.emu.waitFor(3000, () -> GameLogic.stateMachine.state == 10));
        d.keys(FishingDriver.FIRE); // the arcade score table
        assertEquals(9000 + GameLogic.currentLevel + 1, GameApp.hiScoreTable.getScore(2, 0)); // the level rides in the low digit
        assertTrue(Emulator.records("hiscore") != null);
        d.keys(FishingDriver.FIRE); // leaving the table
        assertEquals("the HUD panel back in place for the next game", hudY, GameLogic.hudPanel.clipRect.y0);
    }
}
