package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import game.BitmapFont;
import game.ClipState;
import game.Dialog;
import game.Drawable;
import game.FontHolder;
import game.GameCanvas2;
import game.GameMenu;
import game.Scoreboard;
import game.SoundManager;
import game.TextFont;
import game.Viewport;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

public final class CricketEffects extends  GameCanvas2 implements Drawable{

    private static final String[] DIRECTION_NAMES ={"up","left","down","right"};

    private static final String[] FIELDER_PREFIXES ={"fielder-medium-","topdown-fielder-"};

    private static final String[] keeperAnimNames ={"keeper-diveleft","keeper-diveright","keeper-hold"};
    private static final String[] RESULT_TEXTS ={"LBW!","OUT!","OUT - LBW!","WIDE!","FOUR!","SIX!"};

    // Display
    private static ClipState batterFrames;
    private static ClipState bowlerSprite;
    private static ClipState ballFrames;
    private static ClipState coinFont;
    private static ClipState fielderSprite;
    private static ClipState batsmanSprite;
    private static int[][] batOffsets;
    private static int[][] bowlOffsets;
    // Background image of the current camera.
    private static Image pitchImage;
    private static ClipState[] batterAnims;
    // Frame offsets keyed by animation name.
    private static Hashtable batterBin;
    private static ClipState[] batterSprites;
    private static ClipState[][][] animationFrames;
    private static ClipState[] ballSprites;
    private static Hashtable spriteCache;
    private static ClipState bannerSprite;

    private static ClipState bowlingArrowSprite;
    private static ClipState headerBarSprite;
    private static ClipState infoBarSprite;
    private static ClipState crowdSprite2;
    private static ClipState runoutLightsSprite;
    private static BitmapFont menuFont;
    public static GameMenu inputMenu;

    private static TextFont cachedRectA;
    private static TextFont cachedRectB;
    private static TextFont menuShowTrue;
    private static TextFont bannerFont;
    private static TextFont gameModeItem;
    private static TextFont bowlerSlot;
    private static TextFont ballTypeIndex;
    private static TextFont commentaryIndex;
    private static TextFont ballFrameRect;
    private static TextFont deliveryLabelB;

    public static CricketMatch matchState;

    private static boolean autoPlay;

    private static String caption;
    // Screen ids.
    public static int SCREEN_MATCH;
    private static int SCREEN_TEAMS;
    private static int SCREEN_STATS;
    private static int SCREEN_SCORECARD;
    private static int SCREEN_HELP;
    private static int activeMenu;
    private Scoreboard hSpriteFile;

    private Scoreboard crowdAnimFile;

    private static int batterRuns;
    private static int batterBalls;
    private static int batFrame;
    private static int actionPhase;
    private static int ballFrame;
    private static int ballPhase;
    private static int bowlFrame;
    private static int bowlSpriteIndex;
    private static int ballSpriteIndex;
    private static int byeCount;
    private static int bowlerReady;

    private static int animTick;
    private static int[][] fielderOffsets;
    private static int[][] pitchTargets;
    private static int[] batterPos;
    private static int[] bowlerPos;
    public static int[] ballDirection;
    private static Scoreboard batterSpriteFile;
    private static Scoreboard ballSpriteFile;
    private static Scoreboard bottomPanel;
    // Panel images that are reloaded together.
    private static Scoreboard[] panels;
    private static String[] batterHeaders;
    private static String[] bowlerHeaders;
    private static String[] fieldHeaders;
    // Option labels for the delivery configuration screen.
    private static String[] optionHeaders;
    // Table colours: the default ones for the first team, the others for the second team.
    private int defaultTopColour = 34816;
    private int groundColor = 34816;
    private int defaultBottomColour = 5601109;
    private int crowdColor = 5601109;
    private int defaultAccentColour = 13387305;
    private int accentColor = 6389943;

    private static boolean gameOver;
    private static int cameraIndex;
    private static boolean ballInFlight;
    private static Dialog captionRenderer;
    public static int battingSide;
    private static boolean locked;
    public static boolean ballInFlight2;
    private static long lastTickTime;

    // Table header and cell texts.
    private String[] headerRow = null;
    private String[] cellTexts = null;
    // Flags used by input when selecting rows.
    private boolean[] fielderLocked = null;
    // Row count of the table.
    private int rowCount = 1;

    // Colours of the table on screen.
    private int activeTopColour = 34816;
    private int activeAccentColour = 13387305;
    private int activeBottomColour = 5601109;

    private static boolean isMatchScreen() {
        if (activeMenu == SCREEN_MATCH) return true;
        return false;
    }

    public final void paintFrame(Viewport viewport) {
    }

    public final void onCommand(Viewport handler, TextFont item) {
        if (item == cachedRectB) {
            this.showScreen(0);
        }

        // Restarting resets the match and then jumps to screen 0; gameOver is cleared after
        // startMatch so the new match does not start ended.
        if (item == deliveryLabelB) {
            Application.showProgress("");
            startMatch(matchState.matchMode);
            this.showScreen(0);
            gameOver = false;
        } else if (item == ballFrameRect) {
            gameOver = false;
        } else if (item == menuShowTrue) {
            gameOver = true;
        }

        if (item == bowlerSlot) {
            if (matchState.matchMode == 5)
                autoPlay = true;
            GameApp.returnToMenu();
        }
        if (item == gameModeItem) {
            GameApp.returnToMenu();
            FontHolder.mode = 1;
            MainMenuScreen.instance.onItemSelected(MainMenuScreen.mainMenu, MainMenuScreen.startItem);
        }
        if (item == bannerFont) {
            this.showScreen(SCREEN_STATS);
            inputMenu.mode = 1;
        }

        if (item == ballTypeIndex) {
            this.showScreen(SCREEN_HELP);
            inputMenu.mode = 1;
        }

        if (item == commentaryIndex) {
            // Set before showScreen so the next call leaves the help screen and does not re-run
            // the save of the delivery table.
            activeMenu = SCREEN_HELP;
            this.showScreen(CricketMatch.screenIds[MenuState.selectedIndex]);
        }

        GameCanvas2.refresh();
    }

    public final void showScreen(int screen) {
        // Re-showing the active screen does nothing, so the table is not rebuilt and the
        // leave-screen save above does not run twice.
        if (screen == activeMenu)
            return;

        if (activeMenu == SCREEN_TEAMS) {
            CricketEffects.setView(0);
        } else if (activeMenu == SCREEN_SCORECARD) {
            // Leaving the delivery table writes back the enabled rows into deliveryPool in row
            // order before the new screen is set up; this relies on cellTexts still holding that
            // table.
            int count = 0;
            for (int i = 0; i < rowCount; i++) {
                String v;
                // Compares by reference, so only cells holding the same "ON" literal that
                // fillOptionRows stores count as enabled; an equal string built elsewhere would
                // not match.
                if ((v = getCell(1, i)) == "ON") {
                    matchState.deliveryPool[count] = i;
                    count++;
                }
            }

            // If nothing is enabled, fall back to the first delivery.
            if (count == 0) {

                matchState.deliveryPool[count] = 0;
                count = 1;
            }

            // Save selected delivery count.
            matchState.deliveryCount = count;
        }

        if (screen == SCREEN_MATCH) {
            // The stats entry is hidden only in the middle phases 2 to 12 of a normal match; in
            // mode 5 it stays visible.
            if (matchState.phase > 1 && matchState.phase < 13 && matchState.matchMode != 5)
                bannerFont.visible = false;
            else
                bannerFont.visible = true;

            if (matchState.matchMode == 1) commentaryIndex.visible = false;
            else commentaryIndex.visible = true;

            if (matchState.matchMode == 5) gameModeItem.visible = true;
            else gameModeItem.visible = false;

            inputMenu.refresh();

            SoundManager.requestStop(0);
            SoundManager.requestStop(1);
        } else if (screen == SCREEN_TEAMS) {
            CricketEffects.setView(2);
        } else if (screen == SCREEN_STATS) {
            // Match summary table.
            headerRow = new String[]{
                    "Stats",
                    CricketMatch.teamCodes[matchState.teamIndexA],
                    CricketMatch.teamCodes[matchState.teamIndexB]};
            rowCount = 7;

            cellTexts = new String[headerRow.length * rowCount];

            activeTopColour = defaultTopColour;
            activeBottomColour = defaultBottomColour;
            activeAccentColour = defaultAccentColour;

            // Rows.
            cellTexts[0] = "Runs";
            cellTexts[1] = "Fours";
            cellTexts[2] = "Sixes";
            cellTexts[3] = "Run Rate";
            cellTexts[4] = "Wickets";
            cellTexts[5] = "Overs";
            cellTexts[6] = "Extras";

            // Column one.
            cellTexts[7] = "" + matchState.runs[0];
            cellTexts[8] = "" + matchState.maidens[0];
            cellTexts[9] = "" + matchState.wickets[0];
            int rr;
            // Runs per over in 16.16 fixed point.
            if (matchState.balls[0] > 0) {
                // Run rate in 16.16 fixed point: the divisor is balls*65536/6 (393216 is 6<<16),
                // so runs<<16 divided by overs gives runs per over. Example: 30 runs off 36 balls
                // gives 30*65536 / (6*65536) = 65536, shown as 5.0 only if format divides back; 36
                // balls is 6 overs so 5 runs per over. The int shifts happen before the long cast,
                // so runs or balls of 32768 or more overflow.
                rr = (int) (((long) (matchState.runs[0] << 16) << 16) / (int) (((long) (matchState.balls[0] << 16) << 16) / 393216L));
            } else
                rr = 0;
            cellTexts[10] = "" + com.dorbeno.j2me.lib.sys.FixedMath.format(rr, 1);
            cellTexts[11] = "" + matchState.overCounter[0];
            // Overs shown as completed overs dot balls, e.g. 45 balls gives "7.3", not a decimal
            // fraction.
            cellTexts[12] = "" + (matchState.balls[0] / 6) + "." + (matchState.balls[0] % 6);

            // Extras are team runs minus the sum of all eleven batters' runs, so anything not
            // credited to a batter shows up here.
            int extras = matchState.runs[0];
            for (int i = 0; i < 11; i++)
                extras -= matchState.runsByBatter[0][i];

            cellTexts[13] = "" + extras;

            // Column two.
            cellTexts[14] = "" + matchState.runs[1];
            cellTexts[15] = "" + matchState.maidens[1];
            cellTexts[16] = "" + matchState.wickets[1];
            int trr;
            // Same fixed-point run rate as the first column; zero balls is caught here to avoid
            // dividing by zero.
            if (matchState.balls[1] > 0) {
                trr = (int) (((long) (matchState.runs[1] << 16) << 16) / (int) (((long) (matchState.balls[1] << 16) << 16) / 393216L));
            } else
                trr = 0;
            cellTexts[17] = "" + com.dorbeno.j2me.lib.sys.FixedMath.format(trr, 1);
            cellTexts[18] = "" + matchState.overCounter[1];
            cellTexts[19] = "" + (matchState.balls[1] / 6) + "." + (matchState.balls[1] % 6);
            int extras2 = matchState.runs[1];
            for (int i = 0; i < 11; i++) {
                extras2 -= matchState.runsByBatter[1][i];
            }
            cellTexts[20] = "" + extras2;

            // Update dimensions.
            layout();
            // Unlock cells.
            for (int i = 0; i < 6; i++)
                fielderLocked[i] = false;
        } else if (screen == SCREEN_SCORECARD) {
            // Delivery selection table.
            this.fillOptionRows();
        } else if (screen == SCREEN_HELP) {
            // Long instructions message.
            if (matchState.battingSide == 0) {
                showMessage(
                        "\n\nBatting before ball is released\n" +
                                "Move batsman left: LEFT\n" +
                                "Move batsman right: RIGHT\n" +
                                "Move batsman up: UP\n" +
                                "Move batsman down: DOWN\n\n" +
                                "Batting after ball is bowled\n" +
                                "Forward defence: UP\n" +
                                "Crouch: FIRE UP\n" +
                                "Pull shot: RIGHT\n" +
                                "Hook Shot: FIRE RIGHT\n" +
                                "Straight Drive: DOWN\n" +
                                "Loft: FIRE DOWN\n" +
                                "Cover drive: LEFT\n" +
                                "Square cut: FIRE LEFT\n" +
                                "Start a single: FIRE or 5 KEY\n" +
                                "Cancel a single: FIRE or 5 KEY\n\n");
            } else {
                showMessage(
                        "Bowling before running\n" +
                                "Select left or right side for run-up\n" +
                                "LEFT/RIGHT\n\n" +
                                "Set side FIRE or 5 KEY\n\n" +
                                "Scroll through the balls available\n" +
                                "LEFT/RIGHT\n\n" +
                                "Move bounce cursor\n" +
                                "UP/DOWN/LEFT/RIGHT\n\n" +
                                "Set bounce position / start run\n" +
                                "FIRE or 5 KEY\n\n");
            }
        }

        // Recorded last, so the leave-screen branch above sees the screen being left, not the new
        // one.
        activeMenu = screen;
    }

    // Reloads the panel images while the application is in state 2.
    public static void loadPanels() {
        if (GameApp.state == 2) {
            Application.showProgress("");

            // The release order matches the load order below; all five panels are reloaded
            // together, and nothing happens outside state 2.
            panels[0].release();
            panels[2].release();
            panels[1].release();
            panels[3].release();
            panels[4].release();
            panels[0].load();
            panels[2].load();
            panels[1].load();
            panels[3].load();
            panels[4].load();
        }
    }

    // Selects the batter animation.
    public static void setBatter(int balls, int runs) {
        batterBalls = balls;
        batterRuns = runs;
        batterFrames = batterSprites[batterBalls];
    }

    public static void setBowler(int action, int ball) {
        actionPhase = action;
        batFrame = ball;
        bowlerSprite = batterAnims[actionPhase];
        // batOffsets comes from batterBin by the animation name for this action, so every name in
        // that list must have an entry or the cast result is null.
        batOffsets = (int[][]) batterBin.get(batterAnimNames[actionPhase]);
    }

    // Selects the keeper animation and its frame offsets.
    private static void setKeeper(int swing, int ball) {
        bowlSpriteIndex = swing;
        bowlFrame = ball;
        coinFont = ballSprites[bowlSpriteIndex];
        // The keeper index must be 0 to 2 to match keeperAnimNames and ballSprites.
        bowlOffsets = (int[][]) spriteCache.get(keeperAnimNames[bowlSpriteIndex]);
    }

    public static void setFielder(int index, int variant) {
        byeCount = index;
        // Restart the animation.
        ballSpriteIndex = 0;

        batsmanSprite = batterAnims[byeCount];
    }

    public static void setShot(int index, int variant) {
        // Reset the animation when the shot changes.
        if (ballPhase != index)
            ballFrame = 0;
        ballPhase = index;
        int w = 0;
        // Side 2 uses the second set of animations; any other side uses the first.
        if (battingSide == 2) w = 1;
        ballFrames = animationFrames[w][ballPhase][variant];
        fielderSprite = animationFrames[w][0][2];
    }

    // Loads the camera image and the panel images.
    public final void startPanels() {
        Application.showProgress("");

        try {
            // Mode 5 always uses camera 3; otherwise the camera follows the batting side.
            loadCamera(matchState.matchMode == 5 ? 3 : battingSide);

            batterSpriteFile.load();

            bottomPanel.load();

            ballSpriteFile.load();

            hSpriteFile.load();

            crowdAnimFile.load();

            CricketEffects.loadPanels();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Release graphics/resource state.
    public final void stopPanels() {
        Application.showProgress("");
        try {
            pitchImage = null;
            cameraIndex = -1;

            batterSpriteFile.release();

            bottomPanel.release();

            ballSpriteFile.release();

            hSpriteFile.release();

            crowdAnimFile.release();

            for (int i = 0; i < panels.length; i++) {
                if (panels[i] != null) {
                    panels[i].release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // -1 marks that no tick has been timed since the resources were released.
        lastTickTime = -1L;
    }

    // Loads the background image of a camera, falling back to camera 0 for camera 3.
    private static void loadCamera(int cam) {
        // The cached camera is kept; stopPanels sets cameraIndex to -1 so the next call always
        // reloads.
        if (cameraIndex == cam) return;
        if (GameApp.state == 2) {
            Application.showProgress("");

            pitchImage = null;
            // If a camera image fails to load only camera 3 falls back to camera 0; others leave
            // pitchImage null while cameraIndex is still updated, so no retry happens.
            if ((pitchImage = Scoreboard.loadImage("/cam_" + cam + ".png")) == null) {
                if (cam == 3)
                    pitchImage = Scoreboard.loadImage("/cam_" + 0 + ".png");
            }
            cameraIndex = cam;
        }
    }

    // Starts a match in the given mode and resets the animation state.
    public static void startMatch(int mode) {
        Application.showProgress("10%");

        MainMenuScreen.instance.close();

        autoPlay = false;
        activeMenu = 0;

        if (mode == 5) {
            Application.showProgress("30%");
            CricketEffects.setView(0);
            // Mode 5 locks input and preloads camera 3 before the match state is set; other modes
            // unlock and use view 2.
            locked = true;
            loadCamera(3);
        } else {
            Application.showProgress("40%");
            locked = false;

            CricketEffects.setView(2);
        }

        Application.showProgress("50%");

        matchState.setMode(mode);

        Application.showProgress("100%");

        // Animation counters are zeroed so the new match does not continue a previous delivery.
        bowlerReady = 0;
        batterRuns = 0;
        batFrame = 0;

        Application.endLoading();
    }

    public static void resetInput() {
        SoundManager.setChannelEnabled(0, false);

        SoundManager.setChannelEnabled(1, true);
    }

    // True while no dialog is shown.
    public static boolean isDialogClosed() {
        if (!autoPlay) return true;
        else return false;
    }

    public static void noticeIfNotReady() {
        if (matchState.inningsOver) {
        } else {
            ballInFlight = true;
        }
    }

    public static void showDialog(String msg) {
        autoPlay = true;

        caption = msg;

        // Gives the dialog 3000 ms before the idle timer runs out, and clears any earlier exit
        // request.
        matchState.idleTimer = 3000;
        matchState.exitRequested = false;

        (captionRenderer = new Dialog()).kind = 1;
        captionRenderer.lineHeight = menuFont.getHeight();

        captionRenderer.bounds.width =(short)(GameCanvas2.screenWidth - 8);
        captionRenderer.bounds.top =(short)(GameCanvas2.screenHeight >> 1);
        // The dialog sits at mid-screen, 8 pixels narrower than the screen and four lines tall.
        captionRenderer.bounds.height =(short)(captionRenderer.lineHeight << 2);

        captionRenderer.prepare();
        // Set the font and the text.
        captionRenderer.open(menuFont, caption);
        captionRenderer.show();
    }

    // Places the two objects either side of the crease and stops them.
    private static void resetBalls() {
        bowlerReady = 0;
        // The two objects start 8192 (0.125 in 16.16) either side of the crease x, at height 65536
        // (1.0), with zero velocity; bowlerReady 0 keeps updateBalls idle until something sets it.
        fielderOffsets[0][0] = CricketMatch.battingCrease[0] - 8192;
        fielderOffsets[0][1] = CricketMatch.battingCrease[1];
        fielderOffsets[0][2] = 65536;
        fielderOffsets[1][0] = CricketMatch.battingCrease[0] + 8192;
        fielderOffsets[1][1] = CricketMatch.battingCrease[1];
        fielderOffsets[1][2] = 65536;
        for (int w = 0; w < 3; w++) {
            pitchTargets[0][w] = 0;
            pitchTargets[1][w] = 0;
        }
    }

    // Moves the two objects in 16.16 fixed point while either still moves fast enough vertically.
    private static void updateBalls() {
        // Simulation runs only while bowlerReady is positive and at least one object still has
        // vertical speed above 8192 (0.125 in 16.16); once both settle below that, motion stops
        // for good until resetBalls.
        if (bowlerReady > 0
                && ((pitchTargets[0][2] < 0 ? -pitchTargets[0][2] : pitchTargets[0][2]) > 8192
                || (pitchTargets[1][2] < 0 ? -pitchTargets[1][2] : pitchTargets[1][2]) > 8192)) {
            animTick += Application.frameMillis;
            for (int w = 0; w < 2; w++) {
                int fall;
                // Signed 16.16 multiply of gravity by the frame scale: when the signs differ the
                // magnitude is multiplied and negated so the shift rounds toward zero rather than
                // toward minus infinity. The sign test masks bit 27 (0x8000000), not bit 31, so it
                // only matches the true sign for values that keep those bits equal.
                fall = ((CricketMatch.gravity ^ Application.frameScale) & 0x8000000) != 0 ? -(int) ((long) (-CricketMatch.gravity) * (long) Application.frameScale >> 16) : (int) ((long) (CricketMatch.gravity) * (long) Application.frameScale >> 16);
                pitchTargets[w][2] += fall;
                final int stepX;
                stepX = (((pitchTargets[w][0] ^ Application.frameScale) & 0x8000000) != 0 ? -(int) ((long) (-pitchTargets[w][0]) * (long) Application.frameScale >> 16) : (int) ((long) (pitchTargets[w][0]) * (long) Application.frameScale >> 16));
                fielderOffsets[w][0] += stepX;
                final int stepY;
                stepY = (((pitchTargets[w][1] ^ Application.frameScale) & 0x8000000) != 0 ? -(int) ((long) (-pitchTargets[w][1]) * (long) Application.frameScale >> 16) : (int) ((long) (pitchTargets[w][1]) * (long) Application.frameScale >> 16));
                fielderOffsets[w][1] += stepY;
                final int stepZ;
                stepZ = (((pitchTargets[w][2] ^ Application.frameScale) & 0x8000000) != 0 ? -(int) ((long) (-pitchTargets[w][2]) * (long) Application.frameScale >> 16) : (int) ((long) (pitchTargets[w][2]) * (long) Application.frameScale >> 16));
                fielderOffsets[w][2] += stepZ;
                // Bounce off the ground, losing speed.
                if (fielderOffsets[w][2] < 0) {
                    fielderOffsets[w][2] = 0;
                    pitchTargets[w][0] = pitchTargets[w][0] / 3;
                    pitchTargets[w][1] = pitchTargets[w][1] / 3;
                    pitchTargets[w][2] = (pitchTargets[w][2] < 0 ? -pitchTargets[w][2] : pitchTargets[w][2]) / 3;
                    bowlerPos[w] = -bowlerPos[w] / 2;
                }

                if (bowlerReady > 0) {
                    final int spin;
                    spin = (((bowlerPos[w] ^ Application.frameScale) & 0x8000000) != 0 ? -(int) ((long) (-bowlerPos[w]) * (long) Application.frameScale >> 16) : (int) ((long) (bowlerPos[w]) * (long) Application.frameScale >> 16));
                    batterPos[w] += spin;
                }
            }
        }
    }

    // Fills the table with the batting side's players.
    private void fillBowlerRows() {
        headerRow = CricketEffects.batterHeaders;
        cellTexts = new String[headerRow.length * 11];

        int c;

        // Side 0 shows team 0 with the default colours; any other side shows team 1 with the
        // second team colours.
        if (matchState.battingSide == 0) {
            c = 0;
        } else c = 1;

        this.activeTopColour = c == 0 ? this.defaultTopColour : this.groundColor;
        this.activeBottomColour = c == 0 ? this.defaultBottomColour : this.crowdColor;
        this.activeAccentColour = c == 0 ? this.defaultAccentColour : this.accentColor;

        String[] name = CricketMatch.playerNames[c];
        byte[] swg = CricketMatch.battingHanded[c];
        int[] runs = matchState.runsByBatter[c];

        // Names in batting order.
        for (int i = 0; i < 11; i++)
            cellTexts[i] = name[matchState.playerOrder[c][i]];

        // Then the batting hands.
        for (int i = 0; i < 11; i++)
            if (swg[matchState.playerOrder[c][i]] == 0)
                cellTexts[11 + i] = "L";
            else
                cellTexts[11 + i] = "R";
        // Then the runs.
        for (int i = 0; i < 11; i++)
            cellTexts[22 + i] = "" + runs[matchState.playerOrder[c][i]];

        // Set rows count.
        rowCount = 11;

        // Build screen.
        this.layout();

        // Only available players can be selected.
        for (int i = 0; i < 11; i++) {
            // A row can be selected only when that player is still available; selectNextRow skips
            // the others.
            fielderLocked[i] = matchState.isPlayerAvailable(matchState.playerOrder[c][i]);
        }

        // Select first available row.
        this.selectNextRow();
    }

    // Fills the table with the bowling side's players.
    private void fillBatterRows() {
        headerRow = bowlerHeaders;
        cellTexts = new String[headerRow.length * 11];

        int c;

        // The opposite team to fillBowlerRows: side 1 shows team 0.
        if (matchState.battingSide == 1)
            c = 0;
        else c = 1;

        this.activeTopColour = c == 0 ? this.defaultTopColour : this.groundColor;

        this.activeBottomColour = c == 0 ? this.defaultBottomColour : this.crowdColor;
        this.activeAccentColour = c == 0 ? this.defaultAccentColour : this.accentColor;

        String[] name = CricketMatch.playerNames[c];
        // Then the bowling styles.
        byte[] style = CricketMatch.bowlingStyle[c];

        for (int i = 0; i < 11; i++)
            cellTexts[i] = name[matchState.playerOrder[c][i + 0]];

        for (int i = 0; i < 11; i++)
            cellTexts[11 + i] = CricketMatch.bowlerStyles[style[matchState.playerOrder[c][i + 0]]];

        // Set rows count.
        rowCount = 11;

        // Build screen.
        this.layout();

        // Players without a bowling style and the last bowler cannot be selected.
        for (int i = 0; i < 11; i++) {
            // Non-bowlers (style 0) and the player who bowled the last delivery are locked so the
            // same bowler cannot bowl twice in a row.
            if (style[matchState.playerOrder[c][i + 0]] == 0)
                fielderLocked[i] = false;
            else if (matchState.playerOrder[c][i + 0] == matchState.lastDelivery)
                fielderLocked[i] = false;
            else
                fielderLocked[i] = true;
        }

        // Select first available row.
        this.selectNextRow();
    }

    // Fills the table with the first team's batting order.
    private void fillFieldRows(int n) {
        headerRow = CricketEffects.fieldHeaders;
        cellTexts = new String[headerRow.length * 11];

        this.activeTopColour = this.defaultTopColour;
        this.activeBottomColour = this.defaultBottomColour;
        this.activeAccentColour = this.defaultAccentColour;

        String[] name = CricketMatch.playerNames[0];
        byte[] swg = CricketMatch.battingHanded[0];

        // Positions.
        for (int i = 0; i < 11; i++)
            cellTexts[0 + i] = "" + (i + 1);

        // Then the names.
        for (int i = 0; i < 11; i++)
            cellTexts[11 + i] = name[matchState.playerOrder[0][i]];

        // Then the batting hands.
        for (int i = 0; i < 11; i++)
            if (swg[matchState.playerOrder[0][i]] == 0)
                cellTexts[22 + i] = "L";
            else
                cellTexts[22 + i] = "R";
        // Set rows count.
        rowCount = 11;

        // Build screen.
        this.layout();

        // All entries can be selected.
        for (int i = 0; i < 11; i++) {
            fielderLocked[i] = true;
        }

        // Select first available row.
        this.selectNextRow();
    }

    // Fills the table of deliveries with their ON/OFF state.
    private void fillOptionRows() {
        headerRow = CricketEffects.optionHeaders;
        // Ten delivery rows; the two column blocks are labels at 0 to 9 and ON/OFF at 10 to 19.
        cellTexts = new String[headerRow.length * 10];

        this.activeTopColour = this.defaultTopColour;
        this.activeBottomColour = this.defaultBottomColour;
        this.activeAccentColour = this.defaultAccentColour;

        // Delivery labels.
        for (int i = 0; i < 10; i++) cellTexts[0 + i] = CricketMatch.deliveryNames[i];
        // Untick the option cells and mark enabled deliveries.

        for (int i = 0; i < 10; i++) cellTexts[10 + i] = "OFF";

        // Entries of deliveryPool index rows 0 to 9; every entry below deliveryCount must stay in
        // that range.
        for (int i = 0; i < matchState.deliveryCount; i++)
            cellTexts[10 + matchState.deliveryPool[i]] = "ON";

        // Set rows count.
        rowCount = 10;

        // Build screen.
        this.layout();

        // All entries can be selected.
        for (int i = 0; i < 10; i++) {
            fielderLocked[i] = true;
        }

        // Select first available row.
        this.selectNextRow();
    }

    // Fills the batting statistics table of a team.
    private void fillBattingStats(int n) {
        headerRow = new String[]{"Batter", "Runs", "Balls", "4s", "6s"};

        this.activeTopColour = n == 0 ? this.defaultTopColour : this.groundColor;
        this.activeBottomColour = n == 0 ? this.defaultBottomColour : this.crowdColor;
        this.activeAccentColour = n == 0 ? this.defaultAccentColour : this.accentColor;

        // Set rows count.
        rowCount = 11;

        cellTexts = new String[headerRow.length * rowCount];

        String[] name = CricketMatch.playerNames[n];

        // Names.
        for (int i = 0; i < 11; i++)
            cellTexts[0 + i] = name[i];

        // Runs.
        for (int i = 0; i < 11; i++)
            cellTexts[11 + i] = "" + matchState.runsByBatter[n][i];

        // Balls.
        for (int i = 0; i < 11; i++)
            cellTexts[22 + i] = "" + matchState.ballsByBatter[n][i];

        // Fours.
        for (int i = 0; i < 11; i++)
            cellTexts[33 + i] = "" + matchState.foursByBatter[n][i];

        // Sixes.
        for (int i = 0; i < 11; i++)
            cellTexts[44 + i] = "" + matchState.sixesByBatter[n][i];

        // Build screen.
        this.layout();

        // No entry can be selected.
        for (int i = 0; i < 11; i++)
            fielderLocked[i] = false;
    }

    // Fills the bowling statistics table of a team.
    private void fillBowlingStats(int n) {
        headerRow = new String[]{"Bowler", "O", "M", "R", "W"};

        // Set rows count.
        rowCount = 11;

        cellTexts = new String[headerRow.length * rowCount];

        this.activeTopColour = n == 0 ? this.defaultTopColour : this.groundColor;

        this.activeBottomColour = n == 0 ? this.defaultBottomColour : this.crowdColor;
        this.activeAccentColour = n == 0 ? this.defaultAccentColour : this.accentColor;

        String[] name = CricketMatch.playerNames[n];

        // Names.
        for (int i = 0; i < 11; i++)
            cellTexts[0 + i] = name[i];

        // Overs.
        for (int i = 0; i < 11; i++) {
            // Balls bowled shown as overs dot balls, e.g. 14 gives "2.2".
            cellTexts[11 + i] = "" + (matchState.ballsFaced[n][i] / 6) + "." + (matchState.ballsFaced[n][i] % 6);
        }

        // Maidens.
        for (int i = 0; i < 11; i++)
            cellTexts[22 + i] = "" + matchState.dotBalls[n][i];

        // Runs.
        for (int i = 0; i < 11; i++)
            cellTexts[33 + i] = "" + matchState.runsConceded[n][i];

        // Wickets.
        for (int i = 0; i < 11; i++)
            cellTexts[44 + i] = "" + matchState.wicketsTaken[n][i];

        // Build screen.
        this.layout();

        // No entry can be selected.
        for (int i = 0; i < 11; i++)
            fielderLocked[i] = false;
    }

}
