/*
 * Starts a two-player frame, then sets the game's static outcome fields by hand and calls
 * transitionToNextState. message reads the private scoreView layout by reflection and is polled
 * until the text of the foul appears. The second part levels the scores with only the cue ball in
 * play and presses fire until the black is back.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.test.Emulator;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * In a two-player frame, what doOutcome leaves is put on the table: a foul, whose referee message
 * names its kind; then the black potted with the scores level: the black is respotted and play goes on.
 */
public class RefereeRulesTest {

    /**
     * Joins the text of each control of the static scoreView, read with get(null); every control
     * is cast to TextImage.
     */
    private static String message() throws ReflectiveOperationException {
        Field f = GameScreen.class.getDeclaredField("scoreView");
        f.setAccessible(true);
        StringBuilder text = new StringBuilder();
        for (Object line : ((TextLayout) f.get(null)).controlList) {
            text.append(((TextImage) line).text).append(' ');
        }
        return text.toString();
    }

    @Test
    public void foulNamesItsKindAndALevelFrameRespotsTheBlack() throws Exception {
        Emulator emu = Play.toMainMenu();
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuGameMode));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuGameMode.getSelected() == FrontEnd.controlGameMultiPlayer));
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.editProfile));
        assertTrue(Play.until(emu, Play.YES, () -> EditProfile.playerEditing == 1));
        assertTrue("frame on", Play.until(emu, Play.YES, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        // The first visit may open with aiming or with the cue ball in hand.
        assertTrue("at the table", Play.until(emu, Play.FIRE, () -> GameScreen.game.currentState == GameLogic.stateAim
                || GameScreen.game.currentState == GameLogic.stateMoveBall));

        // foul and outcome are set before the transition so the foul state finds them when it
        // runs.
        GameLogic.foul = GameLogic.cFoulScratch;  // the cue ball potted
        GameLogic.outcome = GameLogic.cOutcomeFoul;
        GameScreen.transitionToNextState(GameLogic.stateFoul);
        assertTrue(emu.waitFor(5000, () -> GameScreen.game.currentState == GameLogic.stateFoul));
        String scratch = MultiLingual.get(271);
        // An empty text is contained in any message and would make the check below pass trivially.
        assertFalse(scratch.isEmpty());
        assertTrue("the foul's kind: " + message(), emu.waitFor(3000, () -> {
            // A reflection failure counts as not yet shown, so waitFor keeps polling.
            try { return message().contains(scratch); } catch (ReflectiveOperationException e) { return false; }
        }));

        GameLogic.foul = GameLogic.cFoulNone;
        GameLogic.playerScore[0] = GameLogic.playerScore[1] = 40;
        // Only the cue-ball mask is left in play, so the black bit is clear and must be set again
        // by the respot.
        GameLogic.inplay = GameLogic.cCueMask;  // the black went down last
        GameLogic.outcome = GameLogic.cOutcomeRespotBlack;
        GameLogic.respotBlack = true;
        GameScreen.transitionToNextState(GameLogic.stateOutcome);
        assertTrue(emu.waitFor(5000, () -> GameScreen.game.currentState == GameLogic.stateOutcome));
        int black = 1 << GameLogic.cBlackBall;
        assertTrue("black respotted, next visit", Play.until(emu, Play.FIRE, () -> !GameLogic.respotBlack
                && (GameLogic.inplay & black) != 0 && GameScreen.game.currentState != GameLogic.stateOutcome
                && GameScreen.game.currentState != GameLogic.stateRespotBlack));
        assertFalse("not over", GameLogic.gameOver);
    }
}
