/*
 * Runs the match screen of a pool game. All match state is static: labels, cue settings, shot
 * history and camera scroll, and the rest of the game calls these methods as phases change.
 * setPhase is the hub. It resets the shared timers, runs the setup for the given phase code, then
 * refreshes the info panel, status text and hint text from the table state's ball type. Each shot
 * is a byte array from state.saveGame, kept in order in historyA. serializeHistory and loadHistory
 * convert that list to and from a length-prefixed byte form, and playNextReplay feeds the shots
 * back into state one at a time. resetMatch, startMatch and restoreMatch set a match up, and
 * isMatchOver judges it from frames won or scenario progress.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.sys.VectorMath;
import ex.Dial;
import ex.Font;
import ex.Fonts;
import ex.Geometry;
import ex.ImageBank;
import ex.Paintable;
import ex.Screen;
import ex.SoundPlayer;
import ex.TextPanel;
import ex.Texts;

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances share one match; the Obstacles object in state is used
 * without null checks and must be assigned before any method here runs.
 */
public final class GameCamera extends Screen implements Paintable {
    public static Obstacles state;
    public static boolean dirty = false;
    /**
     * setScore passes this to Obstacles.configure in match kind 0; startMatch sets it to 2 when a
     * replay file is loaded.
     */
    public static int score = 0;
    private static int bestScore = 0;
    public static boolean hasSavedGame2 = false;
    public static int[] bestTimes = null;
    /**
     * Frames won by side 0 and side 1; setFramesToWin zeroes both and isMatchOver reads them.
     */
    public static int[] framesWon = new int[2];
    /**
     * Match length in frames; isMatchOver needs more than half of it, so 3 needs 2.
     */
    private static int framesToWin = 1;
    /**
     * resetMatch reseeds this with Obstacles.randomInRange(60, 68).
     */
    private static int gridCellLimit = 64;
    public static int cueOffsetY = 0;
    public static int cueOffsetX = 0;
    /**
     * Stored in 16.16 fixed point, so 32768 is 0.5; playNextReplay picks view mode 5 above this
     * value and 4 at or below it.
     */
    public static int cueSpin = 32768;
    private static int aimX = 0;
    private static int aimY = 0;
    private static ImageBank camera;
    private static ImageBank ballAnim;
    private static ImageBank ballPosB;
    private static Image backImage;
    private static Image frontImage;
    private static boolean roundEnded = false;
    private static Dial[] ballSprites = new Dial[8];
    private static Dial cueBall;
    private static Font fontNormal;
    private static String pendingText;
    private static int minLevel;
    public static boolean ballsMoving;
    private static boolean aimed;
    private static TextPanel infoPanel;
    private static TextPanel matchPanel;
    private static int gearOffset;
    /**
     * 15 after a reset or an ended round, 0 when the automatic player takes the shot, otherwise a
     * value from addToScore on the first ball position.
     */
    private static int aiMode;
    public static boolean autoPlay;
    private static int ballSpeed;
    private static int aimMode;
    private static int gearState;
    /**
     * setPhase sets this to 1; setPendingTarget sets it to 2 while the target held in gearState is
     * pending.
     */
    public static int camCount;
    private static int elapsedTimer;
    private static int fadeTimer;
    private static int aimOffsetX;
    private static int aimOffsetY;
    /**
     * Scratch vector reused by every isInPocketCone call, so that method must not run on two
     * threads at once.
     */
    private static int[] tempVector;
    /**
     * Snapshot taken in phase 10; startReplay returns to it after a replay in match kind 3.
     */
    public static byte[] savedShot;
    /**
     * Highest index given to updateBestHistory; historyB holds the copy of historyA taken when
     * this last rose.
     */
    private static int historyIndex;
    public static byte[] lastShot;
    private static byte[] replayStart;
    /**
     * Ordered list of byte[] shot snapshots, restarted by recordShot at replay index 0 and read by
     * playNextReplay.
     */
    private static Vector historyA;
    private static Vector historyB;
    private static int countdown;
    private static boolean forceAiUpdate;
    /**
     * Current vertical offset of the view rectangle; updateCamera moves it one pixel per step
     * toward a target.
     */
    private static int camBaseY;
    private static int maxCameraY;
    private static int bottomHeight;
    // per pocket: [2] is its facing direction, [3] its position
    private static int[][][] pockets;
    private static int activeTile;
    private static String hintText;
    private static String pendingText2;
    private static String foulText;
    private static int cueStartX;
    private static int cueDrawY;
    private static int cueAngle;
    private static int cueBallId;
    /**
     * Display names of side 0 and side 1, set in resetMatch; helpCounts holds their pixel widths
     * in Fonts.labelFont.
     */
    public static String[] labels;
    private static int[] helpCounts;
    private static boolean aiPaused;
    /**
     * Passed with the cue settings to state.applyCue on each replayed shot.
     */
    public static int[] cameraOffset;
    private static int[] cueBallPos;
    /**
     * Row 0 receives the screen projection of cueBallPos in updateCamera; its element 1 is the
     * 16.16 screen y.
     */
    private static int[][] pairQuads;
    /**
     * One random unit vector per ball, rebuilt by resetMatch.
     */
    private static int[][] ballPositions;
    /**
     * Raised after resetMatch and after each camera update to mark the view for redrawing.
     */
    public static boolean dirty2;

    /**
     * Zeroes both frame counts, so any saved counts must be set after this call, as restoreMatch
     * does.
     */
    public static void setFramesToWin(int n) {
        framesWon[0] = 0;
        framesWon[1] = 0;
        framesToWin = n;
    }

    /**
     * Puts the screen back to a fresh frame. It clears the motion and aim flags, the shot history,
     * the cue settings and the resume data, empties the table, then rebuilds the per-ball vectors
     * and both side labels.
     */
    public final void resetMatch() {
        ballsMoving = false;
        aimed = false;
        dirty2 = true;
        historyA.removeAllElements();
        historyIndex = 0;
        gridCellLimit = Obstacles.randomInRange(60, 68);
        cueOffsetY = 0;
        cueOffsetX = 0;
        cueSpin = 32768;
        activeTile = -1;
        aiMode = 15;
        ballSpeed = 1;
        aimMode = 0;
        bestTimes = null;
        hasSavedGame2 = false;
        state.clearBalls();
        // Each ball gets three random integers from 0 to 10 scaled to 16.16, then normalized in
        // place into a direction; for example (3, 4, 0) becomes (0.6, 0.8, 0).
        for (int i = 0; i < Obstacles.ballCount; i++) {
            ballPositions[i][0] = 65536 * Obstacles.randomInRange(0, 10);
            ballPositions[i][1] = 65536 * Obstacles.randomInRange(0, 10);
            ballPositions[i][2] = 65536 * Obstacles.randomInRange(0, 10);
            VectorMath.normalize(ballPositions[i], ballPositions[i]);
        }

        // gameType 0 names side 0 through playerLabel of the toss winner; any other type uses the
        // human player's code.
        if (Obstacles.gameType == 0) {
            labels[0] = playerLabel(Obstacles.tossWinner);
        } else {
            labels[0] = Players.codes[Obstacles.humanIndex];
        }
        // For a gameType other than 0 or 1, labels[1] keeps whatever it held before.
        if (Obstacles.gameType == 1) {
            if (MainMenu.mode == 3)
                labels[1] = new StringBuffer().append("").append(Texts.getText(158)).append("").toString();
            else if (MainMenu.mode == 1)
                labels[1] = new StringBuffer().append("").append(Texts.getText(155)).append("").toString();
            else
                labels[1] = Players.codes[Obstacles.opponentIndex];
        } else if (Obstacles.gameType == 0) {
            // In game type 0, match kind 1 shows the literal PRACTICE as the second label.
            if (Obstacles.matchKind == 1)
                labels[1] = "PRACTICE";
            else
                labels[1] = playerLabel(1);
        }
        // Widths are measured only after both labels are final, so helpCounts always matches the
        // current labels.
        helpCounts[0] = Fonts.labelFont.stringWidth(labels[0]);
        helpCounts[1] = Fonts.labelFont.stringWidth(labels[1]);
        // Requests a garbage collection after the strings and vectors allocated above.
        Application.forceGc();
    }

    public static void stopAudio() {
        SoundPlayer.stop(0);
    }

    /**
     * True until Obstacles.gameOver is set.
     */
    public static boolean canContinue() {
        if (!Obstacles.gameOver)
            return true;
        return false;
    }

    /**
     * Ignores a request equal to what is already pending (camCount 2) or, when nothing is pending,
     * equal to the table's ball type. Otherwise it records the target and marks it pending. With
     * camCount 1 and ballType 8, asking for 8 does nothing, while asking for 9 sets gearState to 9
     * and camCount to 2.
     */
    public static void setPendingTarget(int target) {
        if (camCount == 2 && gearState == target) {
            return;
        }
        if (camCount != 2 && state.ballType == target) {
            return;
        }
        gearState = target;
        camCount = 2;
    }

    /**
     * On device type 2 this first clears bit 4 (0x10) of Screen.flags. Each phase resets the
     * elapsed and fade timers and the pending marker. Phase codes without a case get only these
     * shared steps and the text refresh at the end.
     */
    public static void setPhase(int phase) {
        if (GameApp.deviceType == 2)
            Screen.flags &= 0xffffffef;
        elapsedTimer = 0;
        camCount = 1;
        fadeTimer = 0;

        switch (phase) {
            case 1: // '\001'
                cueDrawY = 0;
                // cueStartX converted to 16.16 with its sign kept; for example -3 gives -196608.
                cueAngle = cueStartX >= 0 ? cueStartX << 16 : -(-cueStartX << 16);
                cueBallId = -1;
                cueOffsetY = 0;
                cueOffsetX = 0;
                cueSpin = 32768;
                gearOffset = 3;
                aiPaused = false;
                aimOffsetX = 0;
                aimOffsetY = 0;
                updateTexts();
                // The automatic player takes the shot only outside practice; otherwise the human
                // aims, with aimMode 1.
                if (autoPlay && !Obstacles.practice) {
                    aiMode = 0;
                    aimMode = 0;
                } else {
                    aiMode = addToScore(Obstacles.positions[0], 1, 14);
                    aimMode = 1;
                }
                break;

            case 2: // '\002'
                // Only shot stage 1 re-decides who shoots; other stages keep the current aiMode.
                if (state.shotStage == 1) {
                    if (autoPlay && !Obstacles.practice) {
                        aiMode = 0;
                    } else {
                        aiMode = addToScore(Obstacles.positions[0], 1, 14);
                    }
                }
                aiPaused = false;
                break;

            case 5: // '\005'
                // Outside practice, autoPlay records whether this shot was automatic; clearing
                // resetOnEnter also skips the info panel refresh at the end of this call.
                if (!Obstacles.practice)
                    autoPlay = aiMode == 0;
                MainMenu.resetOnEnter = false;
                break;

            case 6: // '\006'
                foulText = "";
                // foulText starts empty and gains at most one message. Result codes -3 to 0 give
                // the toss winner's label with Obstacles.remaining, or a fixed text when nothing
                // remains. Unlisted codes leave the empty string, which showReference still
                // receives.
                switch (Obstacles.resultCode) {
                    default:
                        break;

                    case -8: // '\uFFF8'
                        foulText = (new StringBuffer()).append(foulText)
                                .append("").append(Texts.getText(194))
                                .append("").toString();
                        break;

                    case -5: // '\uFFFB'
                        foulText = (new StringBuffer()).append(foulText)
                                .append("").append(Texts.getText(192))
                                .append("").toString();
                        break;

                    case -3: // '\uFFFD'
                    case -2: // '\uFFFE'
                    case -1: // '\uFFFF'
                    case 0: // '\0'
                        if (Obstacles.remaining > 0)
                            foulText = (new StringBuffer()).append(foulText)
                                    .append(labels[Obstacles.tossWinner])
                                    .append(": ").append(Obstacles.remaining)
                                    .toString();
                        else
                            foulText = (new StringBuffer())
                                    .append(foulText)
                                    .append(labels[Obstacles.tossWinner])
                                    .append(": ")
                                    .append("")
                                    .append(Texts.getText(191))
                                    .append("").toString();
                        break;
                }
                showReference(foulText);

                // The sound plays only when more than 10 remain.
                if (Obstacles.remaining > 10)
                    SoundPlayer.play(1, 7, false);
                break;

            case 10: // '\n'
                // Dropping the old snapshot first lets it be collected while saveGame allocates
                // the new one.
                savedShot = null;
                savedShot = state.saveGame();
                break;

            // Ends the round. The sound plays for end reasons 0 and 5 or in game type 0. The info
            // panel is rebuilt by MainMenu.mode: mode 0 reports the end reason, mode 1 reports
            // scenario progress, and any other mode leaves the panel empty.
            case 12: // '\f'
                if (Obstacles.endReason == 0 || Obstacles.endReason == 5
                        || Obstacles.gameType == 0) {
                    SoundPlayer.play(1, 7, false);
                }
                aiMode = 15;
                infoPanel.clear();
                if (MainMenu.mode == 0) {
                    boolean flag = Obstacles.gameType == 0;
                    String endText;
                    // gameType 0 selects a different text for reasons 0 and 1; reasons 4 and 5
                    // show labels[0] or labels[1] plus an extra line, and any other reason shows
                    // ERROR!.
                    switch (Obstacles.endReason) {
                        case 0: // '\0'
                            endText = flag
                                    ? (new StringBuffer()).append("").append(Texts.getText(201)).append("").toString()
                                    : (new StringBuffer()).append("").append(Texts.getText(196)).append("").toString();
                            break;

                        case 1: // '\001'
                            endText = flag
                                    ? (new StringBuffer()).append("").append(Texts.getText(202)).append("").toString()
                                    : (new StringBuffer()).append("").append(Texts.getText(197)).append("").toString();
                            break;

                        case 4: // '\004'
                            endText = labels[0];
                            break;

                        case 5: // '\005'
                            endText = labels[1];
                            break;

                        default:
                            endText = "ERROR!";
                            break;
                    }
                    infoPanel.addText(fontNormal, (new StringBuffer())
                            .append(endText).append("\n").toString());
                    if (Obstacles.endReason == 4 || Obstacles.endReason == 5) {
                        infoPanel.addText(fontNormal, (new StringBuffer())
                                .append("").append(Texts.getText(200))
                                .append("\n").toString());
                    }
                } else if (MainMenu.mode == 1) {
                    // matchKind 2, the timed replay set up by startMatch, shows a single heading
                    // instead of the scenario counter.
                    boolean flag = Obstacles.matchKind == 2;
                    String s2 = "\n\n";

                    if (Obstacles.endReason == 0) {
                        if (flag) {
                            infoPanel.addText(fontNormal, (new StringBuffer())
                                    .append("").append(Texts.getText(203)).append("").append(s2).toString());
                        } else {
                            infoPanel.addText(fontNormal, (new StringBuffer())
                                    .append("").append(Texts.getText(204)).append("").append(s2).toString());
                            // The scenario number is shown 1-based, so subIndex 0 displays as 1,
                            // followed by the total from ScenarioMenu.replayCount().
                            infoPanel.addText(fontNormal, (new StringBuffer())
                                    .append(ScenarioMenu.subIndex + 1)
                                    .append(" ")
                                    .append(Texts.getText(205))
                                    .append(" ")
                                    .append(ScenarioMenu.replayCount())
                                    .append(s2).toString());
                        }
                        infoPanel.addText(fontNormal,
                                (new StringBuffer()).append("")
                                .append(Texts.getText(206))
                                .append("\n\n").toString());
                        if (Obstacles.showSummary) {
                            infoPanel.addText(Fonts.smallFont,
                                    (new StringBuffer()).append(labels[1])
                                    .append(" ")
                                    .append(Texts.getText(200))
                                    .append("\n").toString());
                        }
                    } else {
                        if (flag) {
                            infoPanel.addText(fontNormal, (new StringBuffer())
                                    .append("").append(Texts.getText(203)).append("").append(s2).toString());
                        } else {
                            infoPanel.addText(fontNormal, (new StringBuffer())
                                    .append("").append(Texts.getText(204)).append("").append(s2).toString());
                            infoPanel.addText(fontNormal, (new StringBuffer()).append(ScenarioMenu.subIndex + 1).append(" ").
                                    append(Texts.getText(205)).append(" ").append(ScenarioMenu.replayCount()).append(s2).toString());
                        }
                        infoPanel.addText(fontNormal, (new StringBuffer())
                                .append("")
                                .append(Texts.getText(207))
                                .append("").append(s2).toString());
                        // Failure detail is picked in this order, and only the first case that
                        // matches is shown. First a time limit of 0. Then a total of remaining
                        // plus the shot's score below scoreLimit. Then a timed round with a foul
                        // or a zero result. Then any positive score limit. Otherwise a generic
                        // text. startMatch stores -1, not 0, when there is no time limit.
                        if (Obstacles.timeLimit == 0) {
                            infoPanel.addText(Fonts.smallFont, (new StringBuffer())
                                    .append("")
                                    .append(Texts.getText(209))
                                    .append("").toString());
                        } else if (Obstacles.remaining
                                + Obstacles.scoreOf(Obstacles.shotIndex) < Obstacles.scoreLimit) {
                            // For example, a shot score of 15 with 20 remaining against a limit of
                            // 50 lists both 15 and 50.
                            infoPanel.addText(Fonts.smallFont, (new StringBuffer())
                                    .append("")
                                    .append(Texts.getText(210))
                                    .append(": ")
                                    .append(Obstacles.scoreOf(Obstacles.shotIndex))
                                    .append("\n").toString());
                            infoPanel.addText(Fonts.smallFont, (new StringBuffer())
                                    .append("")
                                    .append(Texts.getText(211))
                                    .append(": ").append(Obstacles.scoreLimit)
                                    .append("\n").toString());
                        } else if (Obstacles.timeLimit > 0
                                && (Obstacles.foulCode != 0 || Obstacles.resultCode == 0)) {
                            infoPanel.addText(Fonts.smallFont, (new StringBuffer())
                                    .append("")
                                    .append(Texts.getText(212))
                                    .append("\n").toString());
                        } else if (Obstacles.scoreLimit > 0) {
                            infoPanel.addText(Fonts.smallFont, (new StringBuffer())
                                    .append("")
                                    .append(Texts.getText(213))
                                    .append("\n").toString());
                        } else {
                            infoPanel.addText(Fonts.smallFont, (new StringBuffer())
                                    .append("")
                                    .append(Texts.getText(214))
                                    .append("\n").toString());
                        }
                        infoPanel.addText(Fonts.smallFont, (new StringBuffer())
                                .append("\n").append(Texts.getText(208))
                                .append("\n").toString());
                    }
                }
                infoPanel.refresh();
                break;

            // Uses the opponent's index when minLevel is 1 and a fixed player code otherwise, then
            // rotates and loads pendingText with it.
            case 15: // '\017'
                {
                    int i = minLevel == 1 ? Obstacles.opponentIndex : Players.indexOf("FREDDIE");
                    rotate(minLevel, i, 0, 0);
                    load(pendingText, minLevel, i);
                    break;
                }

            // Builds a foul message from a common first line. foulCodes 1 and 9 replace that line,
            // while 2, 3, 4 and 8 append to it. It then adds a line giving the bonus to the side
            // opposite the toss winner, or a fixed text in match kind 2.
            case 17: // '\021'
                pendingText2 = (new StringBuffer()).append("")
                        .append(Texts.getText(183)).append("")
                        .append("!\n").toString();
                switch (Obstacles.foulCode) {
                    default:
                        break;

                    case 1: // '\001'
                        pendingText2 = (new StringBuffer()).append("")
                                .append(Texts.getText(185))
                                .append("").toString();
                        break;

                    case 2: // '\002'
                        pendingText2 = (new StringBuffer())
                                .append(pendingText2).append("")
                                .append(Texts.getText(186))
                                .append("").toString();
                        break;

                    case 3: // '\003'
                        pendingText2 = (new StringBuffer())
                                .append(pendingText2).append("")
                                .append(Texts.getText(189))
                                .append("").toString();
                        break;

                    case 4: // '\004'
                        pendingText2 = (new StringBuffer())
                                .append(pendingText2).append("")
                                .append(Texts.getText(188))
                                .append("").toString();
                        break;

                    case 8: // '\b'
                        pendingText2 = (new StringBuffer())
                                .append(pendingText2).append("")
                                .append(Texts.getText(190))
                                .append("").toString();
                        break;

                    case 9: // '\t'
                        pendingText2 = (new StringBuffer()).append("")
                                .append(Texts.getText(187))
                                .append("").toString();
                        break;
                }
                pendingText2 = (new StringBuffer()).append(pendingText2)
                        .append("\n").toString();
                if (Obstacles.matchKind == 2) {
                    pendingText2 = (new StringBuffer()).append(pendingText2).append("").
                            append(Texts.getText(193)).append("").toString();
                } else {
                    // 1 - tossWinner names the other side; tossWinner 0 credits labels[1] with the
                    // bonus.
                    pendingText2 = (new StringBuffer()).append(pendingText2)
                            .append(labels[1 - Obstacles.tossWinner])
                            .append(" +").append(Obstacles.bonus).toString();
                }
                showReference(pendingText2);
                break;

            // Tosses for the break: a random value above 50 gives side 0, anything else side 1,
            // and mode 1 always gives side 0. It then resets the turn, sets state phase 6 and
            // places the balls before announcing the result.
            case 18: // '\022'
                {
                    Obstacles.tossWinner = Obstacles.randomInRange(0, 100) > 50 ? 0 : 1;
                    if (MainMenu.mode == 1) {
                        Obstacles.tossWinner = 0;
                    }
                    Obstacles.resetTurn();
                    Obstacles.replayReady = true;
                    Obstacles.resultShown = false;
                    state.setPhase(6);
                    state.physics.placeBalls(Obstacles.positions,
                            Obstacles.playerIndex, Obstacles.playerIndex);

                    // The toss winner is labels[0] when tossWinner is 1, while the first player is
                    // labels[0] when it is 0, so the message always names two different sides.
                    String tossWinnerName = Obstacles.tossWinner == 1 ? labels[0] : labels[1];
                    String firstPlayerName = Obstacles.tossWinner == 0 ? labels[0] : labels[1];
                    showReference((new StringBuffer()).append(tossWinnerName)
                            .append(" won the toss leaving ").append(firstPlayerName)
                            .append(" to play first.").toString());
                    break;
                }

            default:
                break;
        }

        if (MainMenu.resetOnEnter) {
            showInfoPanel();
        }
        // Update status text and hint text
        updateStatusText(phase);
        // The hint follows the table's ball type; the two nominate cases store raw keys in $...$
        // form, and every other type clears the hint to null.
        switch (state.ballType) {
            case 2:
                hintText = (new StringBuffer()).append("")
                        .append(Texts.getText(164)).append("").toString();
                break;

            case 3:
                hintText = (new StringBuffer()).append("")
                        .append(Texts.getText(165)).append("").toString();
                break;

            case 4:
                hintText = (new StringBuffer()).append("")
                        .append(Texts.getText(166)).append("").toString();
                break;

            case 8:
                hintText = (new StringBuffer()).append("")
                        .append(Texts.getText(169)).append("").toString();
                break;

            case 9:
                hintText = (new StringBuffer()).append("")
                        .append(Texts.getText(170)).append("").toString();
                break;

            case 10:
                hintText = (new StringBuffer()).append("")
                        .append(Texts.getText(171)).append("").toString();
                break;

            case 13:
                hintText = "$game.nominateball$";
                break;

            case 14:
                hintText = "$game.nominatepocket$";
                break;

            default:
                hintText = null;
                break;
        }
    }

    // True when the ball lies within the pocket's opening cone.
    private static boolean isInPocketCone(int pocket, int ball) {
        // Vector from the pocket's position to the ball, then normalized in place to a 16.16 unit
        // vector.
        tempVector[0] = Obstacles.positions[ball][0] - pockets[pocket][3][0];
        tempVector[1] = Obstacles.positions[ball][1] - pockets[pocket][3][1];
        tempVector[2] = Obstacles.positions[ball][2] - pockets[pocket][3][2];
        VectorMath.normalize(tempVector, tempVector);
        // Dot product with the pocket's facing vector. Each term is a 64-bit 16.16 product shifted
        // right by 16. When the tested bits of the two operands differ, one operand is negated
        // before the multiply and the result negated after.
        int dot = (((tempVector[0] ^ pockets[pocket][2][0]) & 0x8000000) != 0
                ? -(int) ((long) -tempVector[0] * pockets[pocket][2][0] >> 16)
                : (int) ((long) tempVector[0] * pockets[pocket][2][0] >> 16))
                + (((tempVector[1] ^ pockets[pocket][2][1]) & 0x8000000) != 0
                ? -(int) ((long) -tempVector[1] * pockets[pocket][2][1] >> 16)
                : (int) ((long) tempVector[1] * pockets[pocket][2][1] >> 16))
                + (((tempVector[2] ^ pockets[pocket][2][2]) & 0x8000000) != 0
                ? -(int) ((long) -tempVector[2] * pockets[pocket][2][2] >> 16)
                : (int) ((long) tempVector[2] * pockets[pocket][2][2] >> 16));
        // 4194304 and 1572864 are 64.0 and 24.0 in 16.16, so the check passes when FixedMath.acos
        // returns more than 40.0 (2621440).
        if (4194304 - FixedMath.acos(dot) < 1572864) {
            return true;
        }
        return false;
    }

    /**
     * Replaces target's contents with source's elements in order; the arrays themselves are
     * shared, not copied, and a null on either side does nothing.
     */
    private static void copyHistory(Vector source, Vector target) {
        if (source != null && target != null) {
            target.removeAllElements();
            for (int i = 0; i < source.size(); i++) {
                target.addElement(source.elementAt(i));
            }
        }
    }

    /**
     * Only a strictly higher index copies historyA into historyB, so repeated or lower values keep
     * the earlier copy.
     */
    public static void updateBestHistory(int index) {
        if (index > historyIndex) {
            historyIndex = index;
            copyHistory(historyA, historyB);
        }
    }

    /**
     * Replay index 0 marks the first shot of a sequence, so the list restarts there; every call
     * appends one snapshot and keeps it in lastShot.
     */
    public static void recordShot() {
        if (Obstacles.replayIndex == 0) {
            historyA.removeAllElements();
        }
        lastShot = state.saveGame();
        historyA.addElement(lastShot);
    }

    // Layout: shot count, then each shot as a length byte followed by its data.
    public static byte[] serializeHistory() {
        // Total size is one count byte plus, per shot, one length byte and its data; shots of 10
        // and 20 bytes give 33.
        int size = 0;
        for (int i = 0; i < historyA.size(); i++) {
            size += ((byte[]) historyA.elementAt(i)).length + 1;
        }
        size++;
        byte[] data = new byte[size];
        // The count and each length are cast to byte, so only values up to 255 read back as
        // written.
        data[0] = (byte) historyA.size();
        int pos = 1;
        for (int i = 0; i < historyA.size(); i++) {
            byte[] shot = (byte[]) historyA.elementAt(i);
            data[pos] = (byte) shot.length;
            pos++;
            System.arraycopy(shot, 0, data, pos, shot.length);
            pos += shot.length;
        }
        return data;
    }

    public static void loadHistory(DataInputStream stream) {
        historyA.removeAllElements();
        try {
            // Masking with 0xff reads the count and lengths back as 0 to 255, matching what
            // serializeHistory wrote.
            int count = stream.readByte() & 0xff;
            for (int i = 0; i < count; i++) {
                int length = stream.readByte() & 0xff;
                byte[] shot = new byte[length];
                stream.readFully(shot, 0, length);
                historyA.addElement(shot);
            }
        } catch (Exception e) {
            // keeps the shots read so far
        }
    }

    /**
     * Chooses the position to return to after the replay: none when resuming a saved game, the
     * phase 10 snapshot in match kind 3, otherwise a fresh snapshot. Then it plays from shot 0.
     */
    private static void startReplay() {
        if (hasSavedGame2) {
            replayStart = null;
        } else if (Obstacles.matchKind == 3) {
            replayStart = savedShot;
        } else {
            replayStart = state.saveGame();
        }
        Obstacles.replayIndex = 0;
        playNextReplay();
    }

    /**
     * Loads the next stored shot into state, sets stage 7 and applies the current cue settings. It
     * returns false once every shot has played, leaving replayIndex at historyA.size().
     */
    public static boolean playNextReplay() {
        if (Obstacles.replayIndex < historyA.size()) {
            state.loadGame((byte[]) historyA.elementAt(Obstacles.replayIndex));
            state.setStage(7);
            Obstacles.viewMode = cueSpin > 32768 ? 5 : 4;
            // The first shot of a replay in menu mode 3 starts with remaining set to 0.
            if (Obstacles.replayIndex == 0 && MainMenu.mode == 3) {
                Obstacles.remaining = 0;
            }
            state.applyCue(cameraOffset, cueSpin, cueOffsetY, cueOffsetX);
            Obstacles.replayIndex++;
            return true;
        }
        return false;
    }

    /**
     * Clears remaining, motion and the active tile, then plays from the first stored shot again.
     */
    public static void restartReplay() {
        Obstacles.remaining = 0;
        int shots = 0;
        ballsMoving = false;
        activeTile = -1;
        Obstacles.replayIndex = 0;
        playNextReplay();
    }

    /**
     * Only match kind 0 reconfigures and re-racks the table; every kind rebuilds the match panel
     * heading.
     */
    public static void setScore(int score) {
        GameCamera.score = score;
        if (Obstacles.matchKind == 0) {
            Obstacles.configure(GameCamera.score, 2);
            state.newRack();
        }
        matchPanel.clear();
        matchPanel.addText(Fonts.headingFont, (new StringBuffer()).append("").append(Texts.getText(159)).append("").toString());
        matchPanel.refresh();
    }

    /**
     * In mode 1, ScenarioMenu.restart takes over and the local reset is skipped.
     */
    public final void restartMatch() {
        if (MainMenu.mode == 1) {
            ScenarioMenu.restart();
            return;
        }
        resetMatch();
        setScore(score);
    }

    /**
     * Layout of saved: [0] frames to win, [1] and [3] frames won, [2] and [4] frame scores, [5]
     * remaining. setFramesToWin runs first because it zeroes framesWon.
     */
    public static void restoreMatch(int[] saved) {
        setFramesToWin(saved[0]);
        framesWon[0] = saved[1];
        framesWon[1] = saved[3];
        Obstacles.frameScores[0] = saved[2];
        Obstacles.frameScores[1] = saved[4];
        Obstacles.remaining = saved[5];
    }

    public static void startMatch(String fileName, int timeLimitSeconds, int[] matchState, int targetScore,
            boolean resume, boolean strictRules) {
        Obstacles.matchKind = 0;
        // With a file name, a replay is loaded from the resource root and its first shot put on
        // the table. A name containing time makes the match timed (kind 2). Without a name, the
        // table is racked normally.
        if (fileName != null) {
            GameApp.loadReplay((new StringBuffer()).append("/").append(fileName).toString());
            int loaded = 0;
            // historyA must hold at least one shot after loadReplay, since element 0 is read
            // unconditionally.
            state.loadGame((byte[]) historyA.elementAt(0));
            if (fileName.indexOf("time") != -1) {
                Obstacles.matchKind = 2;
                Obstacles.startTimer();
            }
            score = 2;
            Obstacles.showIntro = false;
        } else {
            Obstacles.configure(2, 2);
            state.newRack();
            // An even sum of scenario indices gives side 0 the break; for example 2 + 1 gives side
            // 1.
            Obstacles.tossWinner = (ScenarioMenu.selected + ScenarioMenu.subIndex) % 2 == 0 ? 0 : 1;
        }
        Obstacles.strictRules = strictRules;
        // No time limit is stored as -1; otherwise seconds become milliseconds, so 90 gives 90000.
        if (timeLimitSeconds == 0) {
            Obstacles.timeLimit = -1;
        } else {
            Obstacles.timeLimit = timeLimitSeconds * 1000;
        }
        Obstacles.scoreLimit = targetScore;
        String scenarioFile = ScenarioMenu.fileName(ScenarioMenu.selected, ScenarioMenu.subIndex);
        rotate(0, 0, 0, 0);
        load(scenarioFile, 0, 0);
        String prefix = "";
        matchPanel.clear();
        matchPanel.addText(fontNormal, (new StringBuffer()).append("").append(Texts.getText(160)).append("\n").toString());
        String goalText;
        // A score target takes precedence over a time limit, and with neither a fixed text is
        // shown.
        if (targetScore > 0) {
            goalText = (new StringBuffer()).append(prefix).append("").append(Texts.getText(161)).append(": ")
                    .append(targetScore).append("\n").toString();
        } else if (timeLimitSeconds > 0) {
            // For example, 90000 ms gives 1 minute and 30 seconds, shown as 1:30 with the seconds
            // padded to two digits.
            int seconds = Obstacles.timeLimit / 1000 % 60;
            int minutes = Obstacles.timeLimit / 60000;
            goalText = (new StringBuffer()).append(prefix).append("").append(Texts.getText(162)).append(": ")
                    .append(minutes).append(":").append(Application.padLeft(seconds, 2, '0')).append("\n").toString();
        } else {
            goalText = (new StringBuffer()).append(prefix).append("").append(Texts.getText(163)).append("").toString();
        }
        matchPanel.addText(ScenarioMenu.detailFont, goalText);
        matchPanel.refresh();
        // Frame counts from matchState are applied after the panel is built, and matchState is
        // kept in bestTimes only when resuming.
        restoreMatch(matchState);
        GameCamera.hasSavedGame2 = resume;
        if (resume) {
            bestTimes = matchState;
        } else {
            bestTimes = null;
        }
        updateTexts();
    }

    /**
     * True for ball types 2, 3, 4, 8 and 10, the types showInfoPanel has text for; type 9 has a
     * hint but no panel.
     */
    private static boolean hasInfoPanel() {
        if (state.ballType != 2
                && state.ballType != 3
                && state.ballType != 4
                && state.ballType != 8
                && state.ballType != 10) {
            return false;
        } else {
            return true;
        }
    }

    private static void showInfoPanel() {
        if (!hasInfoPanel()) {
            return;
        }
        infoPanel.clear();
        switch (state.ballType) {
            default:
                break;

            case 2: // '\002'
                infoPanel.addText(Fonts.smallFont, (new StringBuffer()).append("")
                        .append(Texts.getText(139)).append("").toString());
                break;

            case 3: // '\003'
                infoPanel.addText(Fonts.smallFont, (new StringBuffer()).append("")
                        .append(Texts.getText(140)).append("").toString());
                break;

            case 4: // '\004'
                infoPanel.addText(Fonts.smallFont, (new StringBuffer()).append("")
                        .append(Texts.getText(141)).append("").toString());
                break;

            case 8: // '\b'
                // When the automatic player shoots (aiMode 0), two texts are joined; otherwise a
                // single different text is used.
                if (aiMode == 0) {
                    infoPanel.addText(Fonts.smallFont, (new StringBuffer())
                            .append("")
                            .append(Texts.getText(142))
                            .append("")
                            .append(Texts.getText(143))
                            .append("").toString());
                } else {
                    infoPanel.addText(Fonts.smallFont, (new StringBuffer()).append("")
                            .append(Texts.getText(144)).append("").toString());
                }
                break;

            case 10: // '\n'
                infoPanel.addText(Fonts.smallFont, (new StringBuffer()).append("")
                        .append(Texts.getText(145)).append("").toString());
                break;
        }
        infoPanel.refresh();
    }

    /**
     * Sets countdown to 2000 and forceAiUpdate together.
     */
    static void setCountdown() {
        countdown = 2000;
        forceAiUpdate = true;
    }

    // Scrolls the view vertically towards the projected cue ball position.
    private static void updateCamera(int[] ballPos) {
        // Projects the cue ball's table x and y at height Vectors.ballHeight, using the
        // full-screen rectangle so the result does not depend on the current scroll.
        cueBallPos[0] = ballPos[0];
        cueBallPos[1] = ballPos[1];
        cueBallPos[2] = Vectors.ballHeight;
        Geometry.setRect(0, 0, Screen.width, Screen.height);
        Geometry.transform(pairQuads[0], cueBallPos);
        // Screen y in whole pixels, with the 16.16 value truncated toward zero, measured from the
        // middle of the bottomHeight band.
        int offset = (pairQuads[0][1] < 0 ? -(-pairQuads[0][1] >> 16) : pairQuads[0][1] >> 16) - bottomHeight / 2;
        // Target scroll is -4 * maxCameraY * offset / bottomHeight, clamped to plus or minus
        // maxCameraY; bottomHeight 200, maxCameraY 20 and a ball 25 px below centre give -10.
        int target = -4 * maxCameraY * offset / bottomHeight;
        if (target < -maxCameraY) {
            target = -maxCameraY;
        } else if (target > maxCameraY) {
            target = maxCameraY;
        }
        // Then shifted by half the space above the band; a screen 320 high with a band of 200
        // subtracts 60.
        target -= (Screen.height - bottomHeight) / 2;
        if (target != camBaseY) {
            // The step count is three times the distance, at least 75, scaled by Application.speed
            // as 16.16 and truncated. A distance of 10 gives 75, and a speed of 6554 (about 0.1)
            // turns that into 7 steps.
            int distance = (camBaseY - target < 0 ? -(camBaseY - target) : camBaseY - target) * 3;
            int speed = 75 > distance ? 75 : distance;
            int speedFixed = speed < 0 ? -(-speed << 16) : speed << 16;
            int scaled = ((speedFixed ^ Application.speed) & 0x8000000) != 0
                    ? -(int) ((long) -speedFixed * Application.speed >> 16)
                    : (int) ((long) speedFixed * Application.speed >> 16);
            int steps = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
            // One pixel per step, with no change once the target is reached, so a large step count
            // cannot overshoot.
            for (int step = 0; step < steps; step++) {
                if (target < camBaseY) {
                    camBaseY--;
                } else if (target > camBaseY) {
                    camBaseY++;
                }
            }
        }
        Geometry.setRect(0, camBaseY, Screen.width, Screen.height);
        dirty2 = true;
    }

    private static boolean isMatchOver() {
        // In a scenario, the match ends only when the current one ends with reason 0 and it is the
        // last of replayCount; a count of 3 needs subIndex 2.
        if (ScenarioMenu.selected != -1) {
            int replayCount = ScenarioMenu.replayCount();
            if (Obstacles.endReason == 0 && ScenarioMenu.subIndex >= replayCount - 1) {
                return true;
            }
            return false;
        }

        // Otherwise a side needs a majority of framesToWin (5 needs 3), or every frame must have
        // been played; with an even length such as 4, a 2-2 result ends the match through the
        // second test.
        int needed = framesToWin / 2 + 1;
        if (framesWon[0] >= needed || framesWon[1] >= needed) {
            return true;
        }

        if (framesWon[0] + framesWon[1] == framesToWin) {
            return true;
        }

        return false;
    }
}
