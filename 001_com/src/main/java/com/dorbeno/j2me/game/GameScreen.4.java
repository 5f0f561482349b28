package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.core.Geometry;
import com.dorbeno.j2me.lib.core.Input;
import com.dorbeno.j2me.lib.fx.Effects;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.text.Res;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.ui.screen.BaseScreen;
import com.dorbeno.j2me.lib.ui.screen.LayoutPanel;
import com.dorbeno.j2me.lib.ui.screen.ScreenManager;
import com.dorbeno.j2me.lib.ui.screen.View;
import com.dorbeno.j2me.lib.ui.widget.Renderable;
import com.dorbeno.j2me.lib.ui.widget.Widget;

import java.io.DataInputStream;
import java.util.Vector;

public class GameScreen extends BaseScreen implements Renderable
{
    public static GameSection gameState;
    public static boolean paused = false;
    public static boolean aimingEnabled = false;
    private static boolean loaded = false;
    public static int activeIndex = 0;
    public static int[] targetList = null;
    public static int[] ballsPotted = new int[2];
    private static int cueAngle = 64;
    public static int aimX = 0;
    public static int selectedIndex = 0;
    public static int angle = 32768;
    private static Font titleFont;
    public static int[][] playerStats;
    private static LayoutPanel layoutManager;
    private static View pagePanel;
    private static View bottomBarLayout;
    private static String statusText;
    private static Widget cameraB;
    private static View messageBox;
    private static Widget downButton;
    private static Widget exitButton;
    private static int levelIndex;
    private static int lineCount;
    public static boolean isBreakShot;
    private static int modeIndex;
    private static int screenHeight;
    private Widget ballView;
    private static int frameCounter;
    public static int stateTick;
    private static int elapsedMs;
    private static int animFrame;
    private static int fadeLevel;
    private static int cursorY;
    private static boolean hasBallsLeft;
    private static int[] aimVector;
    private static int[] tempVector3;
    public static byte[] boardSnapshot;
    private static int ballCount;
    public static byte[] lastSnapshot;
    private static Vector currentBreak;
    private static Vector bestBreak;
    private static int currentLevel;
    private static int[][][][] ballPaths;
    private static String hintText;
    private static String messageText;
    private static String errorMessage;
    private static int initialOffset;
    private static int holdTime;
    private static int offsetFixed;
    private static int lastHitPocket;
    public static String[] labels;
    private static boolean cursorActive;
    public static int[] cameraCoords;

    public static void onStateChange(int newState)
    {
        // Held keys are cleared on every transition while the app is in state 2, so a key press
        // cannot carry over into the new state.
        if(GameApp.gameState == 2)
        {
            Input.resetKeys();
        }

        // These timers restart on every state change, before the per-state setup runs.
        elapsedMs = 0;
        stateTick = 1;
        animFrame = 0;

        switch (newState)
        {
            case 0:
                // This value is computed first, but every branch below sets it to true except menu
                // mode 1.
                hasBallsLeft = ballsPotted[0] > 0 || ballsPotted[1] > 0;
                if(MenuState.menuMode == 1)
                {
                    loadPending();
                    break;
                }
                if(MenuState.menuMode == 2)
                {
                    hasBallsLeft = true;
                    showStatus("" + Res.getString(57) + "");
                    break;
                }
                if(MenuState.menuMode == 4)
                {
                    hasBallsLeft = true;
                    break;
                }
                hasBallsLeft = true;
                break;

            case 1:
            {
                holdTime = 0;
                // initial offset converted to 16.16 fixed point
                offsetFixed = initialOffset < 0?-(-initialOffset << 16):initialOffset << 16;
                lastHitPocket = -1;
                aimX = 0;
                selectedIndex = 0;
                angle = 32768;
                levelIndex = 3;
                cursorActive = false;
                fadeLevel = 0;
                cursorY = 0;
                initLimits();

                // Five guide lines and mode 1 are used only before the game has started, and then
                // only on a non-break shot or against a human opponent.
                if(!GameSection.started && (!isBreakShot || GameSection.humanOpponent))
                {
                    lineCount = 5;
                    modeIndex = 1;
                }
                else
                {
                    lineCount = 0;
                    modeIndex = 0;
                }

                int targetIndex;
                if(!gameState.isLocked() && (targetIndex = findClosestNeighbor()) != -1)
                {
                    int[] target = GameSection.positions[targetIndex];

                    // The aim vector runs from ball 0 to the closest neighbour, and it is only set
                    // when the state is not locked and a neighbour exists; otherwise cueAngle
                    // keeps its previous value.
                    aimVector[0] = target[0] - GameSection.positions[0][0];
                    aimVector[1] = target[1] - GameSection.positions[0][1];

                    // The angle of the aim vector is scaled down by 2^24 after shifting up by 16,
                    // then subtracted from 65536, so the stored cue angle is in 0..65536 units and
                    // runs the opposite way to Trig.angleOf.
                    cueAngle = 65536 - (int) (((long) Trig.angleOf(aimVector) << 16) / 16777216L);
                }
                break;
            }

            case 2:
                if(gameState.phase == 1)
                {
                    if(isBreakShot && !GameSection.humanOpponent)
                        lineCount = 0;
                    else
                        lineCount = findNearestKeyframe(GameSection.positions[0], 1, 8);
                }
                cursorActive = false;
                break;

            case 5:
                if(!GameSection.humanOpponent)
                {
                    isBreakShot = lineCount == 0;
                }
                MenuState.levelsLocked = false;
                break;

            case 6:
                if(GameSection.opponentType == 1)
                {
                    errorMessage = "";
                    switch(GameSection.shotResult)
                    {
                        case -5:
                        case -3:
                        case -2:
                        case -1:
                        case 0:
                            if(GameSection.points < 20)
                                errorMessage = "" + Res.getString(259) + "";
                            else if(GameSection.points < 40)
                                errorMessage = "" + Res.getString(260) + "";
                            else if(GameSection.points < 80)
                                errorMessage = "" + Res.getString(261) + "";
                            else if(GameSection.points < 100)
                                errorMessage = "" + Res.getString(262) + "";
                            else if(GameSection.points >= 100 && GameSection.points < 140)
                                errorMessage = "" + Res.getString(263) + "";
                            else if(GameSection.points < 147)
                                errorMessage = "" + Res.getString(264) + "";
                            else
                                errorMessage = "" + Res.getString(265) + "";
                            // The score line is added after whichever rating message the points
                            // fall into.
                            errorMessage += "\n" + Res.getString(269) + ": " + GameSection.points;
                            break;
                        default:
                            break;
                    }
                    showStatus(errorMessage);
                }
                else
                {
                    errorMessage = "";
                    switch(GameSection.shotResult)
                    {
                        case -8:
                            errorMessage = "" + Res.getString(277) + "";
                            break;
                        case -5:
                            // This appends to an empty string here, so the effect is the same as
                            // plain assignment.
                            errorMessage += "" + Res.getString(276) + "";
                            break;
                        case -3:
                        case -2:
                        case -1:
                        case 0:
                            if(GameSection.points == 0)
                                errorMessage = labels[GameSection.currentPlayer] + ": " + Res.getString(275) + "";
                            else
                                errorMessage = labels[GameSection.currentPlayer] + ": " + GameSection.points;
                            break;
                        default:
                            break;
                    }
                    showReferee(errorMessage);
                }
                if(GameSection.points > 10)
                {
                    Effects.trigger(1, 7, false, 5, 70);
                }
                break;

            case 10:
                lineCount = 0;
                modeIndex = 0;
                boardSnapshot = null;
                // The snapshot is taken at this point so the board can be restored from this state
                // later.
                boardSnapshot = gameState.snapshot();
                break;

            case 12:
                if(GameSection.shotKind == 0 || GameSection.shotKind == 5 || GameSection.humanTurn == 0)
                {
                    Effects.trigger(1, 7, false, 8, 100);
                }

                prepareResults();
                // The box is cleared first because each result below is appended to it.
                messageBox.clear();

                if(MenuState.menuMode == 0)
                {
                    boolean humanTurn = GameSection.humanTurn == 0;
                    String bannerText;

                    switch(GameSection.shotKind)
                    {
                        case 0:
                            bannerText = humanTurn?"" + Res.getString(295) + " " + labels[0]:"" + Res.getString(287) + "";
                            break;
                        case 1:
                            bannerText = humanTurn?"" + Res.getString(295) + " " + labels[1]:"" + Res.getString(288) + "";
                            break;
                        case 4:
                            bannerText = labels[0];
                            break;
                        case 5:
                            bannerText = labels[1];
                            break;
                        default:
                            bannerText = "ERROR!";
                            break;
                    }

                    messageBox.append(titleFont, bannerText + "\n");

                    if(GameSection.shotKind == 4 || GameSection.shotKind == 5)
                    {
                        messageBox.append(titleFont, "" + Res.getString(292) + "" + "\n");
                    }
                }
                else if(MenuState.menuMode == 1)
                {
                    boolean isBot = GameSection.opponentType == 2;
                    String space = "\n\n";
                    if(GameSection.shotKind == 0)
                    {
                        if(isBot)
                        {
                            messageBox.append(titleFont, "" + Res.getString(297) + "" + space);
                        }
                        else
                        {
                            showCommentator(Commentary.buildMatchSummary(true));
                        }
                        if(GameSection.showHint)
                        {
                            messageBox.append(ScreenManager.defaultFont, labels[1] + " " + Res.getString(292) + "\n");
                        }
                    }
                    else
                    {
                        if(isBot)
                        {
                            messageBox.append(titleFont, "" + Res.getString(297) + "" + space);
                            messageBox.append(titleFont, "" + Res.getString(301) + "" + space);
                        }
                        else
                        {
                            showCommentator(Commentary.buildMatchSummary(false));
                        }
                        if(isBot)
                        {
                            messageBox.append(ScreenManager.defaultFont, "\n" + Res.getString(302) + "\n");
                        }
                    }
                }
                else if(MenuState.menuMode == 4 && GameSection.opponentType == 2)
                {
                    if(GameSection.shotKind == 0)
                    {
                        messageBox.append(titleFont, "" + Res.getString(300) + "");
                    }
                    else
                    {
                        messageBox.append(titleFont, "" + Res.getString(288) + "");
                    }
                }

                messageBox.layout();
                ScreenManager.resetStack();
                // The dialog sits two main-font line heights below the top.
                messageBox.bounds.y = (short)(ScreenManager.mainFont.getHeight() << 1);
                ScreenManager.showDialog(messageBox, 17, 500, 500);
                break;

            case 15:
                showPortrait(PlayerInfoScreen.portraits, 1, 0, 0, 0);
                drawMessage(statusText, 1, 0);
                break;

            case 16:
            {
                pagePanel.clear();
                bottomBarLayout.clear();

                for(int i = 0;i < 7;i++)
                {
                    // stats 4 and 5 are not listed
                    if(i != 4 && i != 5)
                    {
                        int statistic = playerStats[1][i];
                        boolean isPercent = false;
                        if(i == 1)
                        {
                            // The stat in slot 1 is shown as a percentage of slot 0, for example 3
                            // of 12 gives 25%. The guard on a positive value keeps zero from
                            // dividing, but slot 0 must still be non-zero whenever slot 1 is
                            // positive.
                            statistic = statistic > 0?statistic * 100 / playerStats[1][0]:0;
                            isPercent = true;
                        }
                        else if(i == 2)
                        {
                            // The stat in slot 2 is shown as an average per slot 0 count, using
                            // integer division, so 7 over 2 gives 3.
                            statistic = statistic > 0?statistic / playerStats[1][0]:0;
                        }

                        pagePanel.append(ScreenManager.defaultFont, getColourName(i) + "\n");
                        bottomBarLayout.append(ScreenManager.defaultFont, "" + statistic + (isPercent?"%":""));

                        if(i == 2)
                        {
                            bottomBarLayout.append(ScreenManager.defaultFont, " " + Res.getString(250) + "");
                        }

                        bottomBarLayout.append(ScreenManager.defaultFont, "\n");
                    }
                }

                Geometry bounds = layoutManager.bounds;
                int fullPercent = 100;
                bounds.y = (short)Input.scale(100);
                // The panel is centred vertically with equal top and bottom margins, each the
                // scaled offset.
                layoutManager.bounds.height = (short)(screenHeight - (layoutManager.bounds.y << 1));
                layoutManager.layout();
                break;
            }

            case 17:
                if(GameSection.opponentType == 1)
                {
                    messageText = "" + Res.getString(254) + "" + "\n";
                    switch(GameSection.outcome)
                    {
                        case 1:
                            // Outcome 1 replaces the heading instead of appending to it.
                            messageText = "" + Res.getString(255) + "";
                            break;
                        case 2:
                            messageText += "" + Res.getString(256) + "";
                            break;
                        case 3:
                            messageText += "" + Res.getString(258) + "";
                            break;
                        case 4:
                            messageText += "" + Res.getString(257) + "";
                            break;
                        default:
                            break;
                    }

                    showStatus(messageText);
                    break;
                }

                messageText = "" + Res.getString(238) + "" + "\n";
                switch(GameSection.outcome)
                {
                    case 1:
                        // Outcomes 1 and 9 replace the heading rather than appending to it.
                        messageText = "" + Res.getString(270) + "";
                        break;
                    case 2:
                        messageText += "" + Res.getString(271) + "";
                        break;
                    case 3:
                        messageText += "" + Res.getString(274) + "";
                        break;
                    case 4:
                        messageText += "" + Res.getString(273) + "";
                        break;
                    case 8:
                        messageText += "$game.outcome.notnominated$";
                        break;
                    case 9:
                        messageText = "" + Res.getString(272) + "";
                        break;
                    default:
                        break;
                }
                messageText += "\n\n";

                if(GameSection.opponentType == 2)
                {
                    messageText += "" + Res.getString(246) + ": +" + 10 + "" + Res.getString(250) + "";
                }
                else if(GameSection.opponentType != 1)
                {
                    messageText += labels[GameSection.opponentIndex()] + " +" + GameSection.lastBonus;
                }
                else
                {
                    messageText += "" + Res.getString(253) + "";
                }
                showReferee(messageText);
                break;

            case 18:
            {
                // The first player is random, but in menu mode 1 player 0 always starts.
                GameSection.currentPlayer = GameSection.randomInt(0, 100) > 50?0:1;
                if(MenuState.menuMode == 1)
                    GameSection.currentPlayer = 0;

                GameSection.resetTurn();

                GameSection.started = true;
                GameSection.turnEnded = false;
                gameState.setState(6);
                gameState.renderer.setCamera(GameSection.positions, GameSection.tableSize, GameSection.tableSize);

                // The two labels are ordered by currentPlayer, so the referee line names each
                // player in turn.
                String firstLabel = GameSection.currentPlayer == 1?labels[0]:labels[1];
                String secondLabel = GameSection.currentPlayer == 0?labels[0]:labels[1];
                showReferee(firstLabel + " " + Res.getString(278) + " " + secondLabel + " " + Res.getString(279) + ".");
                break;
            }

            case 21:
                if(MenuState.menuMode == 1 && !GameSection.hasCue)
                {
                    GameSection.currentPlayer = 0;
                    showReferee(labels[0] + " to play");
                }
                else if(ballsPotted[0] == 0 && ballsPotted[1] == 0)
                {
                    GameSection.currentPlayer = GameSection.randomInt(0, 1);
                    showReferee(labels[GameSection.currentPlayer] + " " + Res.getString(228) + "");
                }
                else
                {
                    // The player who did not play last goes next; this assumes lastPlayer is 0 or
                    // 1.
                    GameSection.currentPlayer = 1 - gameState.lastPlayer;
                    showReferee(labels[GameSection.currentPlayer] + " " + Res.getString(229) + "");
                }

                GameSection.nextTurn();
                break;

            default:
                break;
        }

        // The message is refreshed after the state work, since state 5 clears levelsLocked and so
        // skips this refresh.
        if(MenuState.levelsLocked)
        {
            updateMessage();
        }

        updateTitles(newState);

        switch(gameState.messageType)
        {
            case 2:
                hintText = "" + Res.getString(211) + "";
                break;
            case 3:
                hintText = "" + Res.getString(212) + "";
                break;
            case 4:
                hintText = "" + Res.getString(213) + "";
                break;
            case 8:
                hintText = "" + Res.getString(216) + "";
                break;
            case 9:
                hintText = "" + Res.getString(217) + "";
                break;
            case 10:
                hintText = "" + Res.getString(218) + "";
                break;
            case 11:
                // otherwise the previous hint stays
                if(GameSection.opponentType == 2)
                {
                    hintText = "" + Res.getString(17) + "";
                }
                break;
            case 13:
                hintText = "$game.nominateball$";
                break;
            case 14:
                hintText = "$game.nominatepocket$";
                break;
            case 16:
                hintText = "" + Res.getString(220) + "";
                break;
            case 19:
                hintText = "$menu.game.select.killer$";
                break;
            case 20:
                hintText = "$game.killer.livesleft$";
                break;
            default:
                // Message types without a case clear the hint.
                hintText = null;
                break;
        }
    }

    // Compares the direction from the path point to the ball with the path direction (16.16 fixed point).
    private static boolean isBallNear(int ballIndex, int posIndex)
    {
        // Offset from the path point (entry 3 of the path) to the ball, normalized in place so
        // that only its direction is compared.
        tempVector3[0] = GameSection.positions[posIndex][0] - ballPaths[currentLevel][ballIndex][3][0];
        tempVector3[1] = GameSection.positions[posIndex][1] - ballPaths[currentLevel][ballIndex][3][1];
        tempVector3[2] = GameSection.positions[posIndex][2] - ballPaths[currentLevel][ballIndex][3][2];
        Geometry.normalize(tempVector3, tempVector3);

        int distance;
        // The expression is the dot product of the normalized offset with the path direction, each
        // term done in 16.16 fixed point with a 64-bit multiply; the sign is split off so the
        // shift truncates toward zero on the magnitude. The result is true when 4194304 minus the
        // arc cosine falls below 1572864.
        if((distance = 4194304 - MathUtil.arcCos((((tempVector3[0] ^ ballPaths[currentLevel][ballIndex][2][0]) & 0x8000000) != 0
                ? -(int) ((long) -tempVector3[0] * ballPaths[currentLevel][ballIndex][2][0] >> 16) : (int) ((long) tempVector3[0] * ballPaths[currentLevel][ballIndex][2][0] >> 16))
                + (((tempVector3[1] ^ ballPaths[currentLevel][ballIndex][2][1]) & 0x8000000) != 0 ? -(int) ((long) -tempVector3[1] * ballPaths[currentLevel][ballIndex][2][1] >> 16)
                : (int) ((long) tempVector3[1] * ballPaths[currentLevel][ballIndex][2][1] >> 16)) + (((tempVector3[2] ^ ballPaths[currentLevel][ballIndex][2][2]) & 0x8000000) != 0
                ? -(int) ((long) -tempVector3[2] * ballPaths[currentLevel][ballIndex][2][2] >> 16) : (int) ((long) tempVector3[2] * ballPaths[currentLevel][ballIndex][2][2] >> 16))))
                < 1572864)
        {
            return true;
        }
        return false;
    }

    private static void copyVector(Vector source, Vector target)
    {
        // If either vector is null the call does nothing, and the target is left unchanged.
        if(source == null || target == null)
        {
            return;
        }

        target.removeAllElements();

        for(int i = 0;i < source.size();i++)
        {
            target.addElement(source.elementAt(i));
        }
    }

    public static void updateMaxTurn(int breakCount)
    {
        // The best break is replaced only when strictly longer, so on a tie the earlier break is
        // kept. The elements are shared with currentBreak, not deep copied.
        if(breakCount > ballCount)
        {
            ballCount = breakCount;
            copyVector(currentBreak, bestBreak);
        }
    }

    public static void pushUndoState()
    {
        // A new break starts with an empty history, either at the first step or while no points
        // have been scored.
        if(GameSection.breakIndex == 0 || GameSection.points == 0)
        {
            currentBreak.removeAllElements();
        }

        // The snapshot is kept in lastSnapshot and is also appended, so both refer to the same
        // array.
        lastSnapshot = gameState.snapshot();
        currentBreak.addElement(lastSnapshot);
    }

    // Layout: entry count byte, then per entry a length byte followed by its bytes.
    public static byte[] serializeHistory()
    {
        // The first pass sizes the buffer at one length byte plus the data for each snapshot, and
        // one extra count byte. Each snapshot and the count must stay at or below 255, because
        // both are written as a single byte.
        int i;
        int totalSize = 0;

        i = 0;
        while(i < currentBreak.size())
        {
            totalSize = totalSize + (((byte []) currentBreak.elementAt(i)).length + 1);
            i++;
        }

        totalSize++;
        byte[] buffer = new byte[totalSize];
        // The count is written as an unsigned byte, so more than 255 snapshots would wrap and no
        // longer match what loadHistory reads back.
        buffer[0] = (byte)currentBreak.size();

        int p = 1;
        i = 0;

        while(i < currentBreak.size())
        {
            byte[] value = (byte [])currentBreak.elementAt(i);
            buffer[p] = (byte)value.length;
            p++;

            System.arraycopy(value, 0, buffer, p, value.length);
            p = p + value.length;
            i++;
        }
        return buffer;
    }

    public static void loadHistory(DataInputStream in)
    {
        currentBreak.removeAllElements();

        try
        {
        // Counts and lengths are masked to 0..255, mirroring serializeHistory. A truncated stream
        // raises an exception that is swallowed, so the history keeps the snapshots read before
        // the failure.
        int count = in.readByte() & 255;

        for(int i = 0;i < count;i++)
        {
            int length;
            byte[] value = new byte[length = in.readByte() & 255];
            in.readFully(value, 0, length);
            currentBreak.addElement(value);
        }
        }
        catch(Exception ex)
        {

        }
    }

    public static boolean replayNextStep()
    {
        // Each call restores and replays one stored snapshot, then advances breakIndex; it returns
        // false once the history is exhausted.
        if(GameSection.breakIndex < currentBreak.size())
        {
            gameState.loadSnapshot((byte[])currentBreak.elementAt(GameSection.breakIndex));
            gameState.setMode(7);
            // The animation mode depends on which half of the 0..65536 range the angle lies in;
            // 32768 itself gives mode 4.
            GameSection.animMode = angle > 32768?5:4;

            if(GameSection.breakIndex == 0 && MenuState.menuMode == 3)
            {
                // In menu mode 3 the score is reset when replay starts from the first snapshot.
                GameSection.points = 0;
            }

            gameState.playShot(cameraCoords, angle, aimX, selectedIndex);
            GameSection.breakIndex++;
            return true;
        }
        return false;
    }
}
