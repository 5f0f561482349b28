package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import org.junit.Test;

public class ExploreTest {
    @Test
    public void explore() throws Exception {
        Driver d = new Driver();
        d.choose(Driver.menu("startItem"));
        d.choose(Driver.menu("restartItem"));
        for (int i = 0; i < 40; i++) {
            System.out.println("T" + i + " cur=" + ScreenStack.currentContainer + " chase.state=" + ChaseScreen.state + " mode=" + MainMenuScreen.gameMode
                + " gs=" + (GameScreen.gameState == null ? -9 : GameScreen.gameState.state) + " gm=" + GameScreen.gameMode + " t=" + GameScreen.elapsedMillis + " seq=" + GameSequence.running + " cpu=" + FishSimulation.opponentTotal + " me=" + FishSimulation.playerTotal);
            d.e.press(i < 12 ? Driver.LEFT_SOFT : Driver.DOWN, 1500);
        }
    }
}
