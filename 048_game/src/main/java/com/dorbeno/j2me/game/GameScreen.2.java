/*
 * Runs the in-match screen of a cue-sports game. It builds and shows the pause menu, acts on its
 * buttons, keeps frame scores and per-player stats, and moves the match between numbered states
 * through a timed fade. A state change starts with requestState, which stores the target in mode
 * and sets phase 2. updateFade then advances elapsed each frame, and once the fade-out completes
 * it calls battle.setState. enterState sets phase 1 to fade back in and does the setup for the new
 * state. Nearly all state is static and shared with Match, GameMenu and GameApp.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Engine;
import com.dorbeno.j2me.lib.gfx.Renderer;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.Button;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.image.LabelImage;
import com.dorbeno.j2me.lib.gui.layout.Desktop;
import com.dorbeno.j2me.lib.gui.layout.Layout;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.PanelLayout;
import com.dorbeno.j2me.lib.gui.layout.TextPanel;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.sys.VectorOps;
import com.dorbeno.j2me.lib.util.Text;
import javax.microedition.lcdui.Image;

/**
 * Holds the pause menu and the fade and camera state for one match. It also receives menu
 * callbacks as the listener of currentPanel2.
 */
public class GameScreen extends Layout
        implements ControlListener {
    private static Image ballImage1;
    private static Image ballImage2;
    private static Image ballImage3;
    private static Image ballImage4;
    public static Match battle;
    public static boolean paused = false;
    public static boolean inGame = false;
    public static boolean animating = false;
    public static int selectedIndex = 0;
    public static boolean canReturnToMenu = false;
    public static int[] savedPath = null;
    /**
     * Frames won so far: index 0 counts rounds won by player 0, index 1 counts all other outcomes.
     */
    public static int[] clockParts = new int[2];
    /**
     * Frame count passed to startMatch; the force-win-all item derives player 0's score from half
     * of it.
     */
    public static int clockIndex = 1;
    /**
     * Cue aim angle, reset by resetCue and re-aimed at the nearest reachable ball when state 1
     * begins.
     */
    public static int angle = 64;
    public static int cueX = 0;
    public static int cueY = 0;
    public static int zoom = 32768;
    public static int centerX = 0;
    public static Renderer renderer;
    public static Image backBuffer;
    private static Sprite[] sprites = new Sprite[8];
    private static Sprite[] animFrames = new Sprite[8];
    private static Sprite ballSpinImage;
    private static Sprite background;
    public static BitmapFont hudFont;
    public static PanelLayout rootLayout;
    private static TextPanel labelsPanel;
    private static TextPanel bottomPanel;
    public static int[][] statTable;
    public static String introText;
    public static boolean menuOpen;
    public static MenuLayout currentMenu;
    public static MenuLayout currentPanel2;
    public static Button firstButton;
    public static Button soundToggle;
    public static Button infoButton;
    public static Button exitButton;
    public static Button demoButton;
    public static Button extraButton;
    public static Button cheatWinButton;
    public static Button cheatWinAllButton;
    public static Button centerButton;
    public static boolean paused2;
    public static boolean menuPending;
    public static TextPanel hud;
    public static TextPanel scorePanel;
    public static int moveLimit;
    public static int tickCounter;
    public static boolean idleTurn;
    public static int viewX;
    public static int viewY;
    public static int viewSize;
    public static int screenWidth;
    public static int screenHeight;
    private static int bottomMargin;
    private static short itemSpacing;
    private static short menuAreaHeight;
    /**
     * The selection recorded by onControlSelected and consumed, then cleared, by
     * processControlExecuted.
     */
    private Layout callerScreen;
    private Button callerButton;
    /**
     * Camera mode whose images are loaded; -1 means none, so the next setCameraMode call cannot be
     * skipped.
     */
    private int cameraMode;
    private static int imageHeight;
    /**
     * Target state waiting to be applied when the fade-out that phase 2 marks ends.
     */
    public static int mode;
    /**
     * Fade phase: 0 none, 1 fading in, 2 fading out before a state switch.
     */
    public static int phase;
    /**
     * Time accumulated in the current fade, clamped to 0..16384.
     */
    public static int elapsed;
    /**
     * Fade level; 65536 when no fade runs, and 0..65536 while one does.
     */
    public static int fadeOffset;
    private static int focusIndex;
    private static int focusOffset;
    private static boolean flagDirty;
    /**
     * Scratch direction for hasClearShot, allocated on first use with the length of the first
     * target vector.
     */
    private static int[] shotDirection;
    private static int[] tmpVecB;
    public static int bestTurn;
    public static int displayState;
    private static int[] cameraTable;
    public static final int TABLE_SIZE;
    public static int viewMode;
    public static int cameraPadY;
    public static int cameraOffsetX;
    public static int cameraOffset;
    public static int currentSheet;
    private static int hoverIndex;
    private static int[] scoreBuffer;
    private static String lastMessage;
    private static String scoreMessage;
    public static String[] playerNames;
    private static int[] pocketCounts;
    private static int turnCount;
    public static boolean dragActive;
    public static final int[] POCKET_X;
    public static final int[] POCKET_Y;
    public static boolean needsRedraw;
    public static TextPanel messagePanel;

    /**
     * Rebuilds the button captions from the text table, so it must run again whenever the text
     * language changes. The first entry uses the title font because layoutMenu treats entry 0 as
     * the title.
     */
    public final void updateMenuLabels() {
        BitmapFont font = Desktop.menuFont;

        firstButton.content = new LabelImage(Desktop.titleFont, "" + Text.get(46) + "");
        soundToggle.content = new LabelImage(font, "" + Text.get(44) + "");
        infoButton.content = new LabelImage(font, "" + Text.get(39) + "");
        demoButton.content = new LabelImage(font, "$menu.showdemo$");
        exitButton.content = new LabelImage(font, "" + Text.get(42) + "");
    }

    /**
     * Order matters here: firstButton must be added first, because layoutMenu counts only entries
     * after index 0 as rows. Every item after it must be a Button, or the cast in layoutMenu
     * fails. The three debug items are always added but stay hidden unless openPauseMenu finds
     * Engine.debugMode set.
     */
    private void buildMenu() {
        updateMenuLabels();

        cheatWinButton.content = new LabelImage(Desktop.menuFont, "CHEAT: FORCE WIN");
        cheatWinAllButton.content = new LabelImage(Desktop.menuFont, "CHEAT: FORCE WIN ALL");
        centerButton.content = new LabelImage(Desktop.menuFont, "CHEAT: FORCE BLACK");

        currentPanel2.add(firstButton);
        currentPanel2.add(soundToggle);
        currentPanel2.add(infoButton);

        currentPanel2.add(cheatWinButton);
        currentPanel2.add(cheatWinAllButton);
        currentPanel2.add(centerButton);

        currentPanel2.add(exitButton);

        currentPanel2.bounds.width = (short) screenWidth;
        currentPanel2.bounds.x = (short) 0;
        layoutMenu(currentPanel2);
        currentPanel2.bounds.y = (short) ((menuAreaHeight - currentPanel2.bounds.height) / 2);
        // Makes this screen receive the menu's selections through onControlSelected.
        currentPanel2.listener = this;
        currentPanel2.activate();
    }

    /**
     * The height starts at one title-font line and grows by one spacing plus one chalk-image frame
     * height for each visible entry after the title. The menu is then centred vertically in
     * menuAreaHeight. Example: title 20, spacing 4, chalk 16, three visible items gives 20 + 3 *
     * 20 = 80, and with a 200-high area y becomes 60. A menu taller than the area gets a negative
     * y.
     */
    public final void layoutMenu(MenuLayout menu) {
        short spacing = itemSpacing;
        menu.bounds.height = Desktop.titleFont.getHeight();
        // Entry 0 is the title; every visible entry below it adds one row
        for (int i = 1; i < menu.controls.size(); i++) {

            Button button = (Button) menu.controls.elementAt(i);

            if (!button.hidden) {
                menu.bounds.height = (short) (menu.bounds.height + (spacing + GameMenu.chalkImage.getHeight(0)));
            }
        }
        menu.bounds.y = (short) ((menuAreaHeight - menu.bounds.height) / 2);
    }

    /**
     * Recomputes the height before doLayout so that hidden flags set just before the call change
     * the layout.
     */
    public final void showMenu(Layout _ui, boolean _animated) {

        currentMenu = (MenuLayout) _ui;
        layoutMenu(currentMenu);
        currentMenu.doLayout();
        currentMenu.activate();
    }

    /**
     * Sets every visibility flag before showMenu, since layoutMenu only counts visible buttons.
     * The sound item appears only in active mode, and its caption depends on the current
     * cupsAvailable value. paused2 marks the menu as open, and processControlExecuted keeps the
     * menu texts while it stays set.
     */
    public final void openPauseMenu() {
        setMenuTexts(-1);

        if (isActiveMode()) {
            LabelImage label = (LabelImage) soundToggle.content;

            if (GameMenu.cupsAvailable) {
                label.setText("" + Text.get(41) + "");
            } else {
                label.setText("" + Text.get(44) + "");
            }
            soundToggle.hidden = false;
        } else {
            soundToggle.hidden = true;
        }

        cheatWinButton.hidden = !Engine.debugMode;
        cheatWinAllButton.hidden = !Engine.debugMode;
        centerButton.hidden = !Engine.debugMode;

        // The info item is hidden in menu states 3 and 4.
        infoButton.hidden = (GameMenu.menuState == 4 || GameMenu.menuState == 3);
        // The demo item needs game mode 3, an available demo and a battle state other than 5.
        demoButton.hidden = (Match.gameMode != 3 || !Match.demoAvailable || battle.state == 5);
        showMenu(currentPanel2, true);
        paused2 = true;
    }

    /**
     * Records a finished round and fades to result state 12; nothing happens at all in menu state
     * 3. menuOpen ends up true only when player 0 won.
     */
    public static final void endRound(int winner) {
        if (GameMenu.menuState != 3) {
            Match.roundOver = true;
            Match.winner = winner;

            menuOpen = (winner == 0);
            // In battle state 7 the round still ends, but no stats or frame scores are recorded.
            if (battle.state != 7) {
                // Break stats are only recorded when player 0 is at the table. Stat 3 is added
                // once the best break this game reaches 100.
                if (Match.currentPlayer == 0) {
                    raiseStat(0, 6, Match.currentBreak);
                    updateBestTurn(Match.currentBreak);
                    if (bestTurn >= 100) {
                        addStat(0, 3, 1);
                    }
                }
                mergeStats(1, 0);
                addStat(1, 4, 1);
                // Winner 0 scores for player 0; any other winner value, including 4 and 5, scores
                // for player 1.
                if (winner == 0) {
                    clockParts[0]++;
                    addStat(1, 5, 1);
                } else {
                    clockParts[1]++;
                }
            }
            requestState(12);
        }
    }

    /**
     * Only records the selection. Setting GameMenu.creditsScrolling makes processControlExecuted
     * wait until that flag is cleared elsewhere before acting.
     */
    public final void onControlSelected(Layout _caller_ui, Button caller) {
        GameMenu.creditsScrolling = true;
        callerScreen = _caller_ui;
        callerButton = caller;
    }

    /**
     * Acts on the selection recorded by onControlSelected. It returns early while the selection is
     * still pending, or when nothing was selected.
     */
    public void processControlExecuted() {
        if (GameMenu.creditsScrolling) {
            return;
        }
        if (callerScreen == null || callerButton == null) {
            return;
        }

        Layout uiName = callerScreen;
        Button controlName = callerButton;
        if (uiName == currentPanel2) {
            // The exit and info items pause or clear the screen first, then open a confirmation
            // dialog on the current Desktop with the given text and result ids.
            if (controlName == exitButton) {
                GameApp.pause();
                GameApp.clearScreen();
                ((Desktop) GameMenu.current).showDialog("" + Text.get(110) + "", 31, 32, true);
            }

            if (controlName == infoButton) {
                GameApp.clearScreen();
                ((Desktop) GameMenu.current).showDialog("" + Text.get(40) + "", 23, 24, true);
            }
            // Toggles cupsAvailable. When it turns on, the HUD is refreshed and its timer
            // restarted. Clearing paused2 lets the normal menu texts return below.
            if (controlName == soundToggle) {
                GameMenu.cupsAvailable = !GameMenu.cupsAvailable;
                if (GameMenu.cupsAvailable) {
                    updateHud();
                    battle.hudTimer = 0;
                }
                paused2 = false;
            }


            // Debug force-win: records player 0's break as endRound would, sets winReason 2, and
            // ends the round as won by player 0.
            if (controlName == cheatWinButton || controlName == cheatWinAllButton) {
                if (Match.currentPlayer == 0) {
                    updateBestTurn(Match.currentBreak);
                }
                if (Match.currentPlayer == 0) {
                    raiseStat(0, 6, Match.currentBreak);
                }
                mergeStats(1, 0);
                Match.winReason = 2;
                // Example: with clockIndex 5, clockParts[0] becomes 2, and endRound's increment
                // then makes it 3.
                if (controlName == cheatWinAllButton) {
                    clockParts[0] = clockIndex / 2;
                }
                endRound(0);
                paused2 = false;
            }
            if (controlName == centerButton) {
                Match.activeBalls = 65;
                Match.targetBalls[0] = 7;
                Match.targetBalls[1] = 0;
            }
        }

        // Restores the texts of the current battle state only when the menu is no longer open.
        if (!paused2) {
            setMenuTexts(battle.state);
        }
        // Clears the selection so that a repeated call does nothing.
        callerScreen = null;
        callerButton = null;
    }

    /**
     * Only acts when GameApp.appState is 2. It merges stats in menu states 0 and 1, and when
     * opponentType is 0 it submits total frames played and frames won by player 0.
     */
    public static final void leaveGame() {
        if (GameApp.appState != 2) {
            return;
        }
        if (GameMenu.menuState == 0 || GameMenu.menuState == 1) {
            mergeStats(2, 1);
        }
        if (Match.opponentType == 0) {
            GameMenu.current.submitScore(playerNames[1], clockParts[0] + clockParts[1], clockParts[0]);
        }
        // In menu state 0 the next screen depends on the game mode: modes 2 and 3 go to the extra
        // menu, mode 0 goes to the main screen, and every other mode just clears the screen.
        if (GameMenu.menuState == 0) {
            GameApp.setReturnScreen(GameMenu.nextScreen);
            switch (Match.gameMode) {
                case 2:
                case 3:
                    GameApp.setScreen(GameMenu.extraMenu);
                    break;
                case 0:
                    if (Match.opponentType == 0) {
                        GameApp.setScreen(GameMenu.mainScreen);
                        break;
                    }
                    GameApp.setScreen(GameMenu.mainScreen);

                    break;
                case 1:
                default:

                    GameApp.clearScreen();
                    break;
            }
            return;
        }

        // In the other menu states, 2 goes to the main screen, 4 returns to the extra menu, and
        // the rest clear the screen.
        if (GameMenu.menuState == 2) {
            GameApp.setScreen(GameMenu.mainScreen);
        } else if (GameMenu.menuState == 4) {
            GameApp.setReturnScreen(GameMenu.nextScreen);
            GameApp.setScreen(GameMenu.extraMenu);
        } else {
            GameApp.clearScreen();
        }
    }

    /**
     * Resetting cameraMode to -1 makes sure resetView's setCameraMode(0) is not skipped. Load
     * errors are printed rather than rethrown, so the screen still opens.
     */
    public final void onShow() {
        hoverIndex = -1;
        cameraMode = -1;
        scorePanel.doLayout();
        try {
            resetView();
            renderer.load();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the camera images and sets cameraMode to -1, so the next onShow loads them again.
     */
    public final void onHide() {
        scorePanel.deactivate();
        try {
            releaseImages();
            renderer.unload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void resetView() {
        try {
            currentSheet = 0;
            setCameraMode(0);
            layoutMenu(currentPanel2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless animating is set. cameraMode then stays unchanged, so a later call with
     * the same mode tries again.
     */
    public final void setCameraMode(int mode) {
        if (cameraMode == mode) {
            return;
        }

        if (animating) {
            needsRedraw = true;
            if (mode == 0) {
                // The four images are loaded only if any one is missing. imageHeight always comes
                // from the left image.
                if (ballImage1 == null || ballImage2 == null || ballImage3 == null || ballImage4 == null) {
                    ballImage1 = Renderer.loadImage("/cam_0_top.png");
                    ballImage2 = Renderer.loadImage("/cam_0_bottom.png");
                    ballImage3 = Renderer.loadImage("/cam_0_left.png");
                    ballImage4 = Renderer.loadImage("/cam_0_right.png");
                    imageHeight = ballImage3.getHeight();
                } else {
                    imageHeight = ballImage3.getHeight();
                }
            }


            // Example: screenHeight 320, bottomMargin 40, imageHeight 300 gives cameraOffsetX 280,
            // cameraPadY (300 - 280) / 2 = 10 and cameraOffset (320 - 280) / 2 = 20.
            if (mode == 0) {
                cameraOffsetX = screenHeight - bottomMargin;
                cameraPadY = (imageHeight - cameraOffsetX) / 2;
                cameraOffset = (screenHeight - cameraOffsetX) / 2;
            }

            cameraMode = mode;
            displayState = 1;
        }
    }

    public final void releaseImages() {
        cameraMode = -1;
        backBuffer = null;
        ballImage1 = null;
        ballImage2 = null;
        ballImage3 = null;
        ballImage4 = null;
    }

    /**
     * Clears both frame scores and menuOpen, then stores the number of frames for the match.
     */
    public static final void startMatch(int frames) {
        resetScores();
        clockIndex = frames;
    }

    public static final void resetScores() {
        clockParts[0] = 0;
        clockParts[1] = 0;
        menuOpen = false;
    }

    /**
     * Gives the cue a random angle from Match.random(60, 68) and resets cue offset and zoom.
     */
    public static final void resetCue() {
        angle = Match.random(60, 68);
        cueX = 0;
        cueY = 0;
        zoom = 32768;
    }

    /**
     * Resets per-game counters, the cue, balls, match and camera, and restarts application timing
     * last.
     */
    public static final void resetGame() {
        paused2 = false;
        menuPending = false;
        needsRedraw = true;
        bestTurn = 0;
        resetCue();
        hoverIndex = -1;
        tickCounter = 0;
        savedPath = null;
        canReturnToMenu = false;
        resetBalls();
        battle.reset();
        resetCamera();
        Application.resetTiming();
    }

    public static final boolean isRoundRunning() {
        if (!Match.roundOver) {
            return true;
        }
        return false;
    }

    /**
     * Ignores a request that changes nothing: the same target during a fade-out, or the state
     * already active otherwise. A different target during a fade-out only replaces mode, and the
     * running fade continues.
     */
    public static final void requestState(int state) {
        if (phase == 2 && mode == state) {
            return;
        }
        if (phase != 2 && battle.state == state) {
            return;
        }
        mode = state;
        phase = 2;
    }

    // Phase 1 fades in, phase 2 fades out and then switches to the requested state
    public final void updateFade() {
        if (phase != 0) {
            // The factor 262144 scales elapsed's 0..16384 range onto 0..65536. For example,
            // elapsed 8192 gives fadeOffset 32768 in both directions.
            elapsed = FixedMath.clamp(elapsed + Application.frameTime, 0, 16384);
            if (phase == 1) {
                fadeOffset = FixedMath.mul(elapsed, 262144);
            } else {
                fadeOffset = 65536 - FixedMath.mul(elapsed, 262144);
            }
            if (elapsed >= 16384) {
                elapsed = 0;
                // The return leaves phase at 2. enterState, which sets phase 1, starts the fade-in
                // of the new state.
                if (phase == 2) {
                    battle.setState(mode);
                    return;
                }
                phase = 0;
            }
        } else {
            fadeOffset = 65536;
        }
    }

    // True when a shot from the given position along the line to the target first reaches that ball
    public static final boolean hasClearShot(int[] target, int[] from, int index) {
        // hasClearShot compares the index that traceShot returns against the expected index.
        if (shotDirection == null) {
            shotDirection = new int[target.length];
        }
        VectorOps.subtract(shotDirection, target, from);
        VectorOps.normalize(shotDirection, shotDirection);
        return Match.traceShot(Match.ballPositions, from, shotDirection, null, Match.activeBalls) == index;
    }

    /**
     * Walks the set bits of the remaining-ball mask and keeps the closest ball to the cue ball
     * that hasClearShot confirms. It returns -1 when none qualifies. The ray trace only runs for
     * balls closer than the best found so far.
     */
    public static final int findNearestBall() {
        int nearest = -1;
        int remaining = battle.remainingMask();
        int index = 0;
        int bestDistance = Integer.MAX_VALUE;
        int[] cueBall = Match.ballPositions[0];
        while ((index = FixedMath.nextBit(remaining, index)) != -1) {
            int[] ball = Match.ballPositions[index];
            int distance = VectorOps.distance(ball, cueBall);
            if (distance < bestDistance && hasClearShot(ball, cueBall, index)) {
                nearest = index;
                bestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Starts the fade-in for the new state and then runs that state's setup. Input is only reset
     * while GameApp.appState is 2.
     */
    public static final void enterState(int mode) {
        if (GameApp.appState == 2) {
            Engine.resetInput();
        }
        elapsed = 0;
        phase = 1;
        fadeOffset = 0;
        switch (mode) {
            // Break selection: in menu state 1 before the tutorial ends, player 0 always breaks.
            // The first frame picks at random, and later frames go to the player who did not break
            // last.
            case 21:
                if (GameMenu.menuState == 1 && !Match.tutorialDone) {
                    Match.currentPlayer = 0;
                    showHint("" + playerNames[0] + " to play");
                } else if (clockParts[0] == 0 && clockParts[1] == 0) {

                    Match.currentPlayer = Match.random(0, 1);

                    showHint("" + playerNames[Match.currentPlayer] + " " + Text.get(9) + "");
                } else {

                    Match.currentPlayer = 1 - battle.lastBreaker;
                    showHint("" + playerNames[Match.currentPlayer] + " " + Text.get(8) + "");
                }
                battle.startTurn();
                break;
            case 2:
                // The turn timer restarts only when the turn phase is 1.
                if (battle.turnPhase == 1) {
                    tickCounter = 0;
                }
                dragActive = false;
                break;
            case 18:
                // A roll above 50 on Match.random(0, 100) gives player 0; menu state 1 forces
                // player 0. The hint names the other player first, then the current one.
                Match.currentPlayer = (Match.random(0, 100) > 50) ? 0 : 1;
                if (GameMenu.menuState == 1) {
                    Match.currentPlayer = 0;
                }
                battle.resetRack();
                Match.rackReady = true;
                Match.shotTaken = false;
                battle.setPhase(6);
                battle.physics.setup(Match.ballPositions, Match.activeBalls, Match.activeBalls);

                String a = "";
                String b = "";
                a = (Match.currentPlayer == 1) ? playerNames[0] : playerNames[1];
                b = (Match.currentPlayer == 0) ? playerNames[0] : playerNames[1];
                showHint(a + " " + Text.get(59) + " " + b + " " + Text.get(60) + ".");
                break;
            case 16:
                labelsPanel.clear();
                bottomPanel.clear();
                // Stats 4 and 5 are not listed. Stat 1 is shown as a percentage of stat 0, for
                // example 30 of 120 gives 25%. Stat 2 is shown as a whole-number average per stat
                // 0.
                for (int i = 0; i < 7; i++) {
                    if (i == 4 || i == 5) {
                        continue;
                    }
                    int value = getStat(1, i);
                    boolean percent = false;
                    if (i == 1) {
                        value = (value > 0) ? (value * 100) / getStat(1, 0) : 0;
                        percent = true;
                    } else if (i == 2) {

                        value = (value > 0) ? value / getStat(1, 0) : 0;
                    }
                    labelsPanel.append(Desktop.menuFont, "" + getModeName(i) + "\n");
                    bottomPanel.append(Desktop.menuFont, "" + value + ((percent) ? "%" : ""));
                    if (i == 2) {
                        bottomPanel.append(Desktop.menuFont, " " + Text.get(99) + "");
                    }
                    bottomPanel.append(Desktop.menuFont, "\n");

                }
                // Centres the stats layout with equal margins above and below.
                rootLayout.bounds.y = (short) scaleByMetric(100);
                rootLayout.bounds.height = (short) (screenHeight - 2 * rootLayout.bounds.y);
                rootLayout.doLayout();
                break;
            case 1:
                resetFillAnimation();
                cueX = 0;
                cueY = 0;
                zoom = 32768;
                moveLimit = 3;
                dragActive = false;
                focusIndex = 0;
                focusOffset = 0;
                resetShotState();
                tickCounter = 0;
                int nearest = -1;

                // Aim the cue at the nearest ball that can be hit directly
                if (!battle.isBusy() && (nearest = findNearestBall()) != -1) {
                    int[] vector = Match.ballPositions[nearest];
                    VectorOps.subtract(tmpVecB, vector, Match.ballPositions[0]);
                    angle = 65536 - FixedMath.div(Trig.angleOf(tmpVecB), 16777216);
                }
                break;
            case 5:
                // idleTurn is set only when no foul was committed. It is true when no ticks were
                // counted during the turn.
                if (!Match.foulCommitted) {
                    idleTurn = tickCounter == 0;
                }
                GameMenu.cupsAvailable = false;
                break;
            case 6:
                // Game mode 1 uses narration and every other mode uses a hint. The text is kept in
                // scoreMessage or lastMessage.
                if (Match.gameMode == 1) {
                    scoreMessage = buildScoreText();
                    showNarration(scoreMessage);
                } else {
                    scoreMessage = buildPlayerInfo();
                    showHint(scoreMessage);
                }
                if (Match.currentBreak > 10) {}
                break;
            case 10:
                tickCounter = 0;
                break;
            case 17:
                if (Match.gameMode == 1) {
                    lastMessage = buildStatusText();
                    showNarration(lastMessage);
                } else {
                    lastMessage = buildOutcomeText();
                    showHint(lastMessage);
                }
                break;
            case 15:
                int color = 0;
                int styleId = 0;

                setSpeaker(null, PlayerSelectScreen.portraitBuffer, 1, 0, 0, 0);
                showMessage(introText, 1, 0);
                break;
            case 0:
                // flagDirty ends up true in every menu state except 1, where it is true only if a
                // frame has already been won.
                flagDirty = (clockParts[0] > 0 || clockParts[1] > 0);

                if (GameMenu.menuState == 1) {
                    break;
                }
                if (GameMenu.menuState == 2) {
                    flagDirty = true;
                    showNarration("" + Text.get(69) + "");
                    break;
                }
                if (GameMenu.menuState == 4) {
                    flagDirty = true;
                    break;
                }
                flagDirty = true;
                break;
            case 12:
                hud.clear();

                // Result popup: winner codes 0 and 1 show a versus or single-player text, codes 4
                // and 5 show the player's name plus an extra line, and any other code shows an
                // error label.
                if (GameMenu.menuState == 0) {
                    boolean versus = (Match.opponentType == 0);
                    String a2;
                    switch (Match.winner) {
                        case 0:
                            a2 = (versus) ? "" + Text.get(36) + " " + playerNames[0] : "" + Text.get(38) + "";
                            break;
                        case 1:
                            a2 = (versus) ? "" + Text.get(36) + " " + playerNames[1] : "" + Text.get(37) + "";
                            break;
                        case 4:
                            a2 = playerNames[0];
                            break;
                        case 5:
                            a2 = playerNames[1];
                            break;
                        default:
                            a2 = "ERROR!";
                            break;
                    }
                    hud.append(hudFont, a2 + "\n");
                    if (Match.winner == 4 || Match.winner == 5) {
                        hud.append(hudFont, "" + Text.get(35) + "\n");
                    }
                } else if (GameMenu.menuState == 4 && Match.gameMode == 2) {
                    if (Match.winner == 0) {
                        hud.append(hudFont, "" + Text.get(34) + "");
                    } else {
                        hud.append(hudFont, "" + Text.get(37) + "");
                    }
                }
                hud.doLayout();
                Desktop.hidePopup();

                // Any popup already showing is hidden first. The result popup is then placed two
                // title-font lines from the top.
                hud.bounds.y = (short) (Desktop.titleFont.getHeight() * 2);
                Desktop.showPopup(hud, 17, 500, 500);
                break;
            default:
                break;
        }
        // After the state-specific setup, the HUD is refreshed if enabled, and the menu texts and
        // hint key are switched to the new state.
        if (GameMenu.cupsAvailable) {
            updateHud();
        }
        setMenuTexts(mode);
        selectHintKey();
    }

    /**
     * Keeps the highest break seen since resetGame cleared it.
     */
    public static final void updateBestTurn(int turn) {
        if (turn > bestTurn) {
            bestTurn = turn;
        }
    }

    public static final boolean isRestricted() {
        return false;
    }

    /**
     * In game mode 0 the choice is applied, and in versus play a count above 2 jumps straight to
     * state 19. Modes 3 and 4 go to state 11. Both use battle.setState directly, so no fade runs.
     */
    public static final void selectOption(int index) {
        selectedIndex = index;
        if (Match.gameMode == 0) {
            battle.choose(selectedIndex, 2);
            battle.applyChoice();
            if (Match.opponentType == 0 && battle.countFor(selectedIndex) > 2) {
                battle.setState(19);
            }
        }
        if (Match.gameMode == 3 || Match.gameMode == 4) {
            battle.setState(11);
        }
    }
}
