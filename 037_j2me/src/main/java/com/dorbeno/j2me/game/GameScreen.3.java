/*
 * Handles the game screen's level start, result text, choice of aim target and vertical view
 * scrolling, all through static state shared with ScreenBase and Game. startLevel reloads the
 * trick-shot replay and outcome tables for the trick modes and sets up a normal level for mode 0;
 * for modes 2 to 4 it also shows the title banner and moves the flow to state 11. chooseTarget
 * scores the targets of the zone that holds a ball by calling isFacing against that ball and
 * against ball 0. updateView projects a point at table height with no offset, derives a goal
 * offset from it, eases viewOffset towards that goal and leaves the viewport set to the new
 * offset.
 */
package com.dorbeno.j2me.game;
import com.dorbeno.j2me.lib.sys.Application;

public class GameScreen extends ScreenBase implements com.dorbeno.j2me.lib.ui.event.EventListener {
    private static byte[][] tableData;
    /**
     * Scratch vector reused by every isFacing call, so its contents hold only from the three
     * component writes to the dot product of one call.
     */
    private static int[] tmpVector = new int[3];
    private static int messageTimer = 0;
    private static boolean messageActive = false;
    private static int[][] pointTable;
    /**
     * For each zone, the indices into aimTargets that chooseTarget scores; the zone index comes
     * from Game.findZone.
     */
    private static int[][] zoneTargets;
    /**
     * Current vertical viewport offset, which updateView moves by whole units towards its goal.
     */
    private static int viewOffset;
    private static int maxViewOffset;
    private static int viewHeight;
    /**
     * For each target, entry 3 is the origin point and entry 2 is the direction vector that
     * isFacing dots with, both read as 16.16 fixed point.
     */
    private static int[][][] aimTargets;
    private static int[] intBuffer;
    private static int[] coordBuffer;
    /**
     * Scratch input and output for the projection in updateView.
     */
    private static int[] worldPoint;
    private static int[][] screenPoints;
    public static boolean viewChanged;

    // True when the ball lies within the target's viewing cone (fixed-point 16.16 dot product).
    private static boolean isFacing(int target, int ball) {
        tmpVector[0] = Game.ballPositions[ball][0] - aimTargets[target][3][0];
        tmpVector[1] = Game.ballPositions[ball][1] - aimTargets[target][3][1];
        tmpVector[2] = Game.ballPositions[ball][2] - aimTargets[target][3][2];
        // Normalizing makes the test depend only on the direction to the ball, not on its distance
        // from the target.
        com.dorbeno.j2me.lib.math.Vector3.normalize(tmpVector, tmpVector);
        int angle;
        // Each term multiplies two 16.16 components as a long and shifts back by 16, negating
        // around the multiply when the masked bits differ; the summed dot product goes through
        // FixedMath.asin and is subtracted from 4194304, and the ball counts as facing when the
        // remainder is below 1572864.
        if ((angle = 4194304 - com.dorbeno.j2me.lib.sys.FixedMath.asin((((tmpVector[0] ^ aimTargets[target][2][0]) & 0x8000000) != 0
                ? -(int) ((long) -tmpVector[0] * aimTargets[target][2][0] >> 16) : (int) ((long) tmpVector[0] * aimTargets[target][2][0] >> 16))
                + (((tmpVector[1] ^ aimTargets[target][2][1]) & 0x8000000) != 0 ? -(int) ((long) -tmpVector[1] * aimTargets[target][2][1] >> 16)
                : (int) ((long) tmpVector[1] * aimTargets[target][2][1] >> 16)) + (((tmpVector[2] ^ aimTargets[target][2][2]) & 0x8000000) != 0
                ? -(int) ((long) -tmpVector[2] * aimTargets[target][2][2] >> 16) : (int) ((long) tmpVector[2] * aimTargets[target][2][2] >> 16))))
                < 1572864) {
            return true;
        }
        return false;
    }

    private int chooseTarget(int ball) {
        int zone;
        // When the ball is in no zone, findZone returns -1 and target 8 is returned without any
        // scoring.
        if ((zone = Game.findZone(ball, 327680)) != -1) {
            int zoneIndex = zone;
            int ballIndex = ball;
            GameScreen screen = this;
            int length = GameScreen.zoneTargets[zoneIndex].length;
            int bestScore = 0;
            int best = -1;
            // Each score is 0 to 2, one point for facing this ball and one for facing ball 0. Only
            // a strictly higher score replaces best, so ties keep the earlier target; e.g. targets
            // {3,5} scoring 1 and 2 give 5.
            for (int k = 0; k < length; k++) {
                int target = GameScreen.zoneTargets[zoneIndex][k];
                int partial;
                int score;
                if ((score = (partial = 0 + (isFacing(target, ballIndex) ? 1 : 0)) + (isFacing(target, 0) ? 1 : 0)) > bestScore) {
                    best = target;
                    bestScore = score;
                }
            }
            int result;
            // A zone where every target scores 0 falls back to target 0.
            return result = best == -1 ? 0 : best;
        }
        return 8;
    }

    public static void startLevel(int level) {
        ScreenBase.level = level;
        // Modes 2, 3 and 4 reload the current trick-shot replay; other modes only print.
        if (Game.mode != 3 && Game.mode != 4 && Game.mode != 2) {
            System.out.println("DIDNT RELOAD REPLAY FOR TRICKSHOT!!!!!!!   NO");
        } else {
            System.out.println("RELOADING REPLAY FOR TRICKSHOT!   YES");
            GameApp.loadReplay(TrickShots.currentReplay());
        }
        // Mode 0 sets up the level and resets the flow, and sets state 19 only for player 0 once
        // levelProgress for this level exceeds 2.
        if (Game.mode == 0) {
            Game.setupLevel(ScreenBase.level, 2);
            ScreenBase.flow.reset();
            if (Game.currentPlayer == 0 && Game.levelProgress(ScreenBase.level) > 2) {
                ScreenBase.flow.setState(19);
            }
        }
        if (Game.mode == 3 || Game.mode == 4) {
            System.out.println("Setting up the trick?");
            // Modes 3 and 4 load the flow from the first stored replay, then copy the balls,
            // cushions and bonus for TrickShots.currentIndex.
            ScreenBase.replayData = (byte[]) ScreenBase.replays.elementAt(0);
            ScreenBase.flow.load(ScreenBase.replayData);
            System.out.println(new StringBuffer().append("game.showTrickDemo == ").append(Game.showTrickDemo).toString());
            // Both branches end with the same outcome values and differ only in trickDemoActive.
            if (!Game.showTrickDemo) {
                Game.trickDemoActive = 0;
                Game.trickShotOutcomeBalls = ScreenBase.trickBalls[TrickShots.currentIndex];
                Game.trickShotOutcomeCushions = ScreenBase.trickCushions[TrickShots.currentIndex];
                Game.trickShotOutcomeBonus = ScreenBase.trickBonus[TrickShots.currentIndex];
                System.out.println(new StringBuffer().append("game.trickShotOutcomeBalls = ").append(Game.trickShotOutcomeBalls).toString());
            } else {
                Game.trickDemoActive = 1;
                Game.trickShotOutcomeBalls = 0;
                Game.trickShotOutcomeCushions = 0;
                Game.trickShotOutcomeBalls = ScreenBase.trickBalls[TrickShots.currentIndex];
                Game.trickShotOutcomeCushions = ScreenBase.trickCushions[TrickShots.currentIndex];
                Game.trickShotOutcomeBonus = ScreenBase.trickBonus[TrickShots.currentIndex];
            }
            Game.trickPlayerControlled = Game.showTrickDemo ? 0 : 1;
            // Attempts reset to 5 in mode 4 or whenever Options.shotMode is not 1; otherwise the
            // earlier count stays.
            if (Game.mode == 4 || Options.shotMode != 1) {
                Game.trickAttempts = 5;
            }
            ScreenBase.level = level;
        }
        // The box is cleared before the early return, so mode 0 and other non-trick modes leave it
        // empty.
        ScreenBase.textBox.clear();
        if (Game.mode != 3 && Game.mode != 4 && Game.mode != 2) {
            System.out.println("Not doing anything!!!");
            return;
        }
        String title;
        showBanner(title = TrickShots.title(), 0, 0);
        System.out.println("Starting game intro");
        ScreenBase.flow.setState(11);
    }

    private static boolean isResultState() {
        // States 2, 3, 4, 8 and 10 are the ones that showResultText has text for.
        if (ScreenBase.flow.state != 2 && ScreenBase.flow.state != 3 && ScreenBase.flow.state != 4
                && ScreenBase.flow.state != 8 && ScreenBase.flow.state != 10) {
            return false;
        }
        return true;
    }

    private static void showResultText() {
        // Clearing first means that a state outside the result set leaves the box empty and opens
        // no panel.
        ScreenBase.textBox.clear();
        if (isResultState()) {
            switch (ScreenBase.flow.state) {
                case 2:
                    ScreenBase.textBox.add(com.dorbeno.j2me.lib.ui.widgets.TextPanel.defaultStyle,
                            new StringBuffer().append("").append(com.dorbeno.j2me.lib.text.Strings.get(195)).append("").toString());
                    break;
                case 3:
                    ScreenBase.textBox.add(com.dorbeno.j2me.lib.ui.widgets.TextPanel.defaultStyle,
                            new StringBuffer().append("").append(com.dorbeno.j2me.lib.text.Strings.get(196)).append("").toString());
                    break;
                case 4:
                    // State 4 shows string 198 while the flow is incomplete and 197 once it is
                    // complete.
                    if (!ScreenBase.flow.isComplete()) {
                        ScreenBase.textBox.add(com.dorbeno.j2me.lib.ui.widgets.TextPanel.defaultStyle,
                                new StringBuffer().append("").append(com.dorbeno.j2me.lib.text.Strings.get(198)).append("")
                                .toString());
                        break;
                    }
                    ScreenBase.textBox.add(com.dorbeno.j2me.lib.ui.widgets.TextPanel.defaultStyle,
                            new StringBuffer().append("").append(com.dorbeno.j2me.lib.text.Strings.get(197)).append("").toString());
                    break;
                case 8:
                    // State 8 joins strings 199 and 200 when resultType is 0, and shows 201
                    // otherwise.
                    if (ScreenBase.resultType == 0) {
                        ScreenBase.textBox.add(com.dorbeno.j2me.lib.ui.widgets.TextPanel.defaultStyle,
                                new StringBuffer().append("").append(com.dorbeno.j2me.lib.text.Strings.get(199)).append("")
                                .append(com.dorbeno.j2me.lib.text.Strings.get(200)).append("").toString());
                        break;
                    }
                    ScreenBase.textBox.add(com.dorbeno.j2me.lib.ui.widgets.TextPanel.defaultStyle,
                            new StringBuffer().append("").append(com.dorbeno.j2me.lib.text.Strings.get(201)).append("").toString());
                    break;
                case 10:
                    ScreenBase.textBox.add(com.dorbeno.j2me.lib.ui.widgets.TextPanel.defaultStyle,
                            new StringBuffer().append("").append(com.dorbeno.j2me.lib.text.Strings.get(202)).append("").toString());
                    break;
                default:
                    break;
            }
            // Layout runs after all text is added and before the panel opens; the padding is twice
            // the font height.
            ScreenBase.textBox.layout();
            com.dorbeno.j2me.lib.ui.widgets.TextPanel.resetAll();
            ScreenBase.textBox.frame.padding = (short) (ScreenBase.font.getHeight() << 1);
            com.dorbeno.j2me.lib.ui.widgets.TextPanel.open(ScreenBase.textBox, 24, 0, 500);
        }
    }

    static void startMessageTimer() {
        messageTimer = 2000;
        messageActive = true;
    }

    private static void setViewOffset(int offset) {
        // Only the viewport's y origin moves; width and height stay the full screen, so offset 0
        // gives the unshifted view.
        com.dorbeno.j2me.lib.math.Projection.setViewport(0, offset, ScreenBase.screenWidth, ScreenBase.screenHeight);
    }

    // Moves the view offset step by step towards the offset that keeps the target point in view.
    private void updateView(int[] target) {
        worldPoint[0] = target[0];
        worldPoint[1] = target[1];
        worldPoint[2] = Table.surfaceZ;
        // Projecting at offset 0 keeps the goal independent of the current scroll; the viewport is
        // set back to viewOffset at the end.
        setViewOffset(0);
        com.dorbeno.j2me.lib.math.Projection.project(screenPoints[0], worldPoint);
        // Whole part of the projected y, rounded toward zero and measured from the middle of
        // viewHeight.
        int screenY = (screenPoints[0][1] < 0 ? -(-screenPoints[0][1] >> 16) : screenPoints[0][1] >> 16) - viewHeight / 2;
        int scaled;
        int clamped;
        int goal;
        // E.g. maxViewOffset 40, viewHeight 200, screenHeight 220 and screenY 50 give scaled -40,
        // which is within ±40, so goal = -40 - 10 = -50.
        if ((goal = (clamped = (scaled = -4 * maxViewOffset * screenY / viewHeight) < -maxViewOffset ? -maxViewOffset
                : scaled > maxViewOffset ? maxViewOffset : scaled) - (ScreenBase.screenHeight - viewHeight) / 2) != viewOffset) {
            // Speed is at least 75 and grows with three times the remaining distance, so a far
            // goal closes faster.
            int distance = (viewOffset - goal < 0 ? -(viewOffset - goal) : viewOffset - goal) * 3;
            int speed;
            int scaledSteps;
            // steps is the whole part of speed times Application.frameTime, both taken as 16.16;
            // e.g. speed 150 and frameTime 6553 give 150*6553>>16 = 14 steps.
            int steps = (scaledSteps = ((((speed = 75 > distance ? 75 : distance) < 0 ? -(-speed << 16) : speed << 16) ^ Application.frameTime) & 0x8000000)
                    != 0 ? -(int) ((long) -(speed < 0 ? -(-speed << 16) : speed << 16) * Application.frameTime >> 16)
                    : (int) ((long) (speed < 0 ? -(-speed << 16) : speed << 16) * Application.frameTime >> 16)) < 0 ? -(-scaledSteps >> 16)
                    : scaledSteps >> 16;
            // Moving one unit per step and checking the goal on each step stops viewOffset at the
            // goal even when steps exceeds the distance.
            for (int step = 0; step < steps; step++) {
                if (goal < viewOffset) {
                    viewOffset--;
                } else if (goal > viewOffset) {
                    viewOffset++;
                }
            }
        }
        setViewOffset(viewOffset);
        // Raised on every call, even when the offset did not move.
        viewChanged = true;
    }
}
