/*
 * Sets up trick-shot replays and draws the game's status popup and scrolling clip band, all
 * through static state shared with GameBase and Game. reloadTrickShot reloads the replay file,
 * switches a live session into replay mode, and restores the first saved snapshot. It then fills
 * the outcome fields from per-shot tables, queues the trick description dialog and moves the state
 * manager on. drawStatusMessage picks a text for the current state and shows it in a popup.
 * scrollToTarget projects a point and eases baseY toward it, with drawCenteredBar setting the clip
 * at each end.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import unnamed.Listener;
import unnamed.Popup;
import unnamed.Renderer;
import unnamed.Text;

public final class GameScreen
extends GameBase
implements Listener {

    /**
     * The outcome tables and snapshots are read only in session states 3 and 4, while the dialog
     * and the move to state 11 also happen in state 2.
     */
    public static void reloadTrickShot(int displayMode) {
        GameBase.displayMode = displayMode;

        // If we're doing a replay...
        if (Game.sessionState == 3
                || Game.sessionState == 4
                || Game.sessionState == 2) {
            System.out.println("RELOADING REPLAY FOR TRICKSHOT!" + "   YES");
            // The replay file is chosen only for session states 2, 3 and 4; other states keep
            // whatever file is already set.
            GameApp.setFile(TrickShots.currentReplayPath());
        }
        else {
            System.out.println("DIDNT RELOAD REPLAY FOR TRICKSHOT!!!!!!!" + "   NO");
        }

        // A live session is switched over to replay mode.
        if (Game.sessionState == 0) {
            Game.enterMode(GameBase.displayMode, 2);

            // The state manager is reset before state 19 is chosen, so a live session with a
            // completed count of 2 or less keeps the reset state; a count of 3 qualifies.
            GameBase.stateManager.reset();

            if (Game.pendingFlag == 0 && Game.completedCount(GameBase.displayMode) > 2) {
                GameBase.stateManager.setState(19);
            }
        }

        // If we're ready to do a trick shot...
        if (Game.sessionState == 3
                || Game.sessionState == 4) {
            System.out.println("Setting up the trick?");

            // Restore the first saved snapshot.
            GameBase.savedState = (byte[]) GameBase.snapshots.elementAt(0);
            // The snapshot vector must hold at least one element, otherwise elementAt throws
            // ArrayIndexOutOfBoundsException.
            GameBase.stateManager.load(GameBase.savedState);

            System.out.println("game.showTrickDemo == " + Game.showTrickDemo);
            if (!Game.showTrickDemo) {
                // Set the outcome's display mode.
                Game.trickOutcomeMode = 0;

                // TrickShots.shotIndex must be a valid index into all three per-shot tables.
                Game.outcomeBalls = GameBase.ballPoints[TrickShots.shotIndex];
                Game.outcomeSteps = GameBase.ballStepValues[TrickShots.shotIndex];
                Game.outcomeGroups = GameBase.ballGroups[TrickShots.shotIndex];

                System.out.println("game.trickShotOutcomeBalls = "
                        + Game.outcomeBalls);
            }
            else {
                // Outcome for the ideal shot.
                Game.trickOutcomeMode = 1;
                Game.outcomeBalls = 0;
                Game.outcomeSteps = 0;

                // Both branches fill the same outcome values and differ only in trickOutcomeMode.
                Game.outcomeBalls = GameBase.ballPoints[TrickShots.shotIndex];
                Game.outcomeSteps = GameBase.ballStepValues[TrickShots.shotIndex];
                Game.outcomeGroups = GameBase.ballGroups[TrickShots.shotIndex];
            }

            // Decide which side to show the outcome on.
            Game.trickSide = Game.showTrickDemo == true ? 0 : 1;

            // Session state 4 always sets play phase 5; state 3 does so only when Options.gameMode
            // is not 1.
            if (Game.sessionState == 4
                    || Options.gameMode != 1) {
                Game.playPhase = 5;
            }

            GameBase.displayMode = displayMode;
        }

        // The layout is cleared before the dialog is built so earlier popup text does not carry
        // over.
        GameBase.screenLayout.clear();

        // Schedule the display of the dialog w/ the trick description.
        if (Game.sessionState == 3
                || Game.sessionState == 4
                || Game.sessionState == 2) {
            String trickDescription = TrickShots
                    .trickDescription();

            showDialog(trickDescription, 0, 0);

            // Do the intro animation.
            System.out.println("Starting game intro");
            GameBase.stateManager.setState(11);
        }
        else {
            System.out.println("Not doing anything!!!");
        }
    }

    /**
     * @return whether the current state has a status message
     */
    private static boolean isPlayingState() {
        // These seven states are exactly the cases of the switch in drawStatusMessage, so a state
        // that passes here always gets a non-empty message.
        return GameBase.stateManager.state == 2
                || GameBase.stateManager.state == 3
                || GameBase.stateManager.state == 4 || GameBase.stateManager.state == 8
                || GameBase.stateManager.state == 13
                || GameBase.stateManager.state == 14
                || GameBase.stateManager.state == 10;
    }

    /*
    * Show the status message for the current game state.
    */
    private static void drawStatusMessage() {
        GameBase.screenLayout.clear();

        if (isPlayingState()) {
            String message = "";
            switch (GameBase.stateManager.state) {
                case 2: {
                    message = "" + Text.get(195) + "";
                    break;
                }
                case 3: {
                    message = "" + Text.get(196) + "";
                    break;
                }
                case 4: {
                    // State 4 uses text 197 for the local player and text 198 otherwise.
                    if (!GameBase.stateManager.isLocalPlayer()) {
                        message = "" + Text.get(198) + "";
                    }
                    else {
                        message = "" + Text.get(197) + "";
                    }
                    break;
                }
                case 8: {
                    // With no shots taken, two texts are joined into one message.
                    if (GameBase.shotCount == 0) {
                        message = "" + Text.get(199) + ""
                                + Text.get(200) + "";
                    }
                    else {
                        message = "" + Text.get(201) + "";
                    }
                    break;
                }
                case 10: {
                    message = "" + Text.get(202) + "";
                    break;
                }
                case 13:
                case 14: {
                    message = "" + Text.get(203) + "";
                    break;
                }
            }

            GameBase.screenLayout.setText(Popup.font, message);
            GameBase.screenLayout.layout();
            Popup.open();

            // The popup top is twice the music level, for example level 10 gives 20, truncated to
            // a short.
            GameBase.screenLayout.bounds.top = (short) (GameBase.bgMusic.level() << 1);
            Popup.show(GameBase.screenLayout, 24,
                    0, 500);
        }
    }

    private static String[] labels;
    /**
     * Remaining delay time.
     */
    private static int delayTimer = 0;

    /**
     * Whether a delay is going on.
     */
    private static boolean paused = false;

    private static int[][] grid ;
    private static int scaleDivisor;
    private static int baseY;
    private static int labelY;
    private static int halfHeight;

    private static int[] cameraIndices;
    private static int[] bounds2;
    private static int[] pointBuffer;

    private static int[][] drawPoints;
    public static boolean needsRedraw;

    /**
     * Start a delay.
     */
    static void armDelay() {
        // While paused is true, delayTimer holds the remaining delay.
        delayTimer = 2000;
        paused = true;
    }

    /**
     * With erase set, the clip height is timerTicks divided by scaleDivisor in 16.16 fixed point,
     * centred in the menuSelection band. For example, timerTicks 240 and scaleDivisor 4<<16 give a
     * height of 60, and a band of 100 puts the top at menuTop+20. A zero scaleDivisor throws
     * ArithmeticException.
     */
    private static void drawCenteredBar(int menuTop, boolean erase) {
    	if (erase) {
            // Height is the width divided by scaleDivisor, in 16.16 fixed point.
            int widthFixed = GameBase.timerTicks < 0 ? -(-GameBase.timerTicks << 16) : GameBase.timerTicks << 16;
            int scaled = (int) (((long) widthFixed << 16) / scaleDivisor);
	    	// The sign test makes the shift round toward zero for negative values too.
	    	int height = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
	        Renderer.setClip(0, menuTop + ((GameBase.menuSelection - height) >> 1), GameBase.timerTicks, height);
        } else
        	Renderer.setClip(0, menuTop, GameBase.timerTicks, GameBase.menuSelection);
    }

    /**
     * Projects the target point and moves baseY step by step towards
     * the position derived from its projected y.
     */
    private void scrollToTarget(int[] target) {
        // pointBuffer needs at least three elements: x, y and the camera depth.
        pointBuffer[0] = target[0];
        pointBuffer[1] = target[1];
        pointBuffer[2] = Camera.depth;
        // The clip is set at top 0 before projecting, then set again at the new baseY at the end.
        drawCenteredBar(0, true);
        Renderer.project(drawPoints[0], pointBuffer);
        // Projected y, converted from 16.16 fixed point.
        int extentY = drawPoints[0][1] < 0
                ? -(-drawPoints[0][1] >> 16)
                : drawPoints[0][1] >> 16;
        // The target is the projected y offset from halfHeight/2, scaled and clamped to ±labelY.
        // For example, halfHeight 160, labelY 20 and y 120 give 40, then -20. A band of 200 then
        // subtracts 20, giving -40.
        extentY -= halfHeight / 2;
        extentY = -4 * labelY * extentY / halfHeight;
        extentY = extentY < -labelY
                ? -labelY : extentY > labelY
                ? labelY : extentY;
        extentY -= (GameBase.menuSelection - halfHeight) / 2;
        if (extentY != baseY) {
            // Step count grows with the distance and is scaled by the frame time.
            int gradient = (baseY - extentY < 0 ? -(baseY - extentY) : baseY - extentY) * 3;
            int smin = 75 > gradient ? 75 : gradient;
            int sminFixed = smin < 0 ? -(-smin << 16) : smin << 16;
            gradient = ((sminFixed ^ Application.frameTime) & 0x8000000) != 0
                    ? -(int) ((long) -sminFixed * Application.frameTime >> 16)
                    : (int) ((long) sminFixed * Application.frameTime >> 16);
            gradient = gradient < 0 ? -(-gradient >> 16) : gradient >> 16;
            // Each step moves baseY by one toward extentY and stops once they are equal, so baseY
            // never overshoots.
            for (int i = 0; i < gradient; i++) {
                if (extentY < baseY) {
                    baseY--;
                } else if (extentY > baseY) {
                    baseY++;
                }
            }
        }
        drawCenteredBar(baseY, true);
        needsRedraw = true;
    }
}
