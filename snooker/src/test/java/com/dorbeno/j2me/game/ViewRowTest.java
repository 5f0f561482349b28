/*
 * Drives a two-player match turn by turn until a turn starts on camera 5 without ball in hand,
 * then checks that turn's camera menu: a nonzero camera, and RIGHT stepping to the one before,
 * wrapping from 1 to 8. Each earlier turn moves the cue ball if it is in hand, picks a camera in
 * the camera menu and shoots from it. camera reads lineCount through CameraTest.field, and state
 * reads the game's current state.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * A turn after a shot played from a camera starts on camera 5 (aiming: the camera nearest the cue
 * ball), and the camera menu is on its cameras' row: left/right turn to the next camera. Before it, the cue ball placed in hand is the cue ball.
 */
public class ViewRowTest {

    /**
     * The Integer cast unboxes, so a null result throws NullPointerException rather than reading
     * as 0.
     */
    static int camera() {
        return (Integer) CameraTest.field("lineCount");
    }

    static int state() {
        return GameScreen.game.currentState;
    }

    @Test
    public void aTurnStartsOnTheCamerasRow() {
        Emulator emu = Play.toMainMenu();
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuGameMode));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuGameMode.getSelected() == FrontEnd.controlGameMultiPlayer));
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.editProfile));
        assertTrue(Play.until(emu, Play.YES, () -> EditProfile.playerEditing == 1));
        assertTrue("frame on", Play.until(emu, Play.YES, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        for (int turn = 0; turn < 6; turn++) {
            assertTrue("a turn starts", Play.until(emu, Play.FIRE, () -> state() == GameLogic.stateStartShot
                    || state() == GameLogic.stateAim || state() == GameLogic.stateView
                    || state() == GameLogic.stateMoveBall));
            // The camera check below runs only once transitionState is back to 0.
            assertTrue(emu.waitFor(20000, () -> GameScreen.transitionState == 0));
            // A ball-in-hand turn is left to the branch below, which goes through stateMoveBall
            // first.
            if (!GameLogic.moveCueBall && camera() == 5) {
                // The turn after a shot from a camera (the camera menu opens by itself, or fire
                // aims and the left soft key opens it).
                assertTrue("aiming", Play.until(emu, Play.FIRE, () -> state() == GameLogic.stateAim
                        || state() == GameLogic.stateView));
                assertTrue("camera menu", Play.until(emu, Play.YES, () -> state() == GameLogic.stateView));
                int camera = camera();
                assertTrue("a camera, not the overview", camera != 0);
                // For example, from camera 3 RIGHT must reach 2, and from camera 1 it must reach
                // 8.
                assertTrue("right: the camera before", Play.until(emu, CameraTest.RIGHT,
                        () -> camera() == (camera == 1 ? 8 : camera - 1)));
                assertEquals("still in the camera menu", GameLogic.stateView, state());
                return;
            }
            // Both values are captured before FIRE. cue is an array so the lambda below can read
            // it as an effectively final local.
            boolean inHand = GameLogic.moveCueBall;
            int[] cue = {GameLogic.ballPos[0][0], GameLogic.ballPos[0][1]};
            assertTrue("aiming", Play.until(emu, Play.FIRE, () -> state() == GameLogic.stateMoveBall
                    || state() == GameLogic.stateAim));
            if (state() == GameLogic.stateMoveBall) {
                // inHand is tested first, so reaching stateMoveBall without ball in hand fails
                // without pressing LEFT.
                assertTrue("ball in hand moves the cue ball", inHand && Play.until(emu, CameraTest.LEFT,
                        () -> GameLogic.ballPos[0][0] != cue[0] || GameLogic.ballPos[0][1] != cue[1]));
                assertTrue("aiming", Play.until(emu, Play.FIRE, () -> state() == GameLogic.stateAim));
            }
            assertTrue("camera menu", Play.until(emu, Play.YES, () -> state() == GameLogic.stateView));
            // On camera 0, the overview, DOWN moves to a camera, so the shot is played from one.
            if (camera() == 0) {
                assertTrue("down: a camera", Play.until(emu, Play.DOWN, () -> camera() != 0));
            }
            assertTrue("back to aiming", Play.until(emu, Play.FIRE, () -> state() == GameLogic.stateAim));
            Play.shoot(emu);
            assertEquals("shot played", GameLogic.statePlayShot, state());
            assertTrue("the shot ends", emu.waitFor(60000, () -> state() != GameLogic.statePlayShot));
        }
        // Reached only when none of the six turns started on camera 5 without ball in hand.
        throw new AssertionError("no turn after a shot from a camera");
    }
}
