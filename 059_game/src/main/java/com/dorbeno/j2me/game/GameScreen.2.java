/*
 * Builds and runs the in-game screen for a cue-ball table game. It loads ball, bar and
 * camera-border sprites and lays out the pause menu, the options menu and the info panels. It then
 * handles the selections those menus send back to it. Nearly all state is static and shared:
 * `game` holds the match, while bestTime, score, activeSprites and bestHistory carry tallies
 * between finishTurn, navigateAfterGame and the high-score update. A menu choice is first stored
 * by setPendingAction and is only acted on by processControlExecuted once GameData.controlPending
 * has been cleared. Phase changes are queued through setPhase rather than applied at once.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScreenInfo;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.Bits;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.control.Control;
import com.dorbeno.j2me.lib.ui.control.ControlListener;
import com.dorbeno.j2me.lib.ui.screen.Dialog;
import com.dorbeno.j2me.lib.ui.screen.Menu;
import com.dorbeno.j2me.lib.ui.screen.Panel;
import com.dorbeno.j2me.lib.ui.screen.Screen;
import com.dorbeno.j2me.lib.ui.screen.TableLayout;
import com.dorbeno.j2me.lib.ui.widget.Label;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Acts as the listener of its own menus, since the constructor sets mainMenu.listener and
 * optionsMenu.listener to this instance.
 */
public class GameScreen extends Screen implements ControlListener {

    // --- Camera border images ---
    private static Image barImage;
    private static Image frameImage;
    private static Image iconImage;
    private static Image borderRight;

    // --- Static instances ---
    public static GameState game;
    public static boolean controlsLocked = false;

    private static boolean initialized = false; // Graphics resources ready flag

    public static boolean debugMode = false;

    // --- Game state / rules ---
    public static int[] savedShot = null;

    /**
     * Frame tally per side: index 0 counts frames won by winner 0 and index 1 counts all other
     * wins. navigateAfterGame passes their sum to showResult as the number of frames played;
     * setPlayerCount resets both.
     */
    private static int[] bestTime = new int[2];
    /**
     * Set by setPlayerCount; the force-win-all cheat gives player 0 difficulty / 2 frames, for
     * example 3 when difficulty is 7.
     */
    public static int difficulty = 1;

    /**
     * Starts at 64, and initGame redraws it on every new game from GameState.random(60, 68).
     */
    private static int cellSize = 64;
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * initGame puts this back to the same starting value on every new game.
     */
    public static int cursorX2 = 32768;

    private static int ballSpacing = 0;
    private static int frameCounter = 0;

    // --- Graphics / sprites ---
    private static SpriteSheet fontBuffer;         // Main sprite sheet
    private static Image overlayImage;

    private static Sprite[] spriteSheets = new Sprite[8]; // Top-down ball sprites, one per colour
    private static Sprite currentSprite;
    /**
     * Filled from spriteSheets only where an entry is still null, so an entry already set keeps
     * its sprite when the screen is built again.
     */
    private static Sprite[] spriteCache = new Sprite[8];

    private static Sprite cursorSprite;
    private static Sprite ballSpinButton;
    private static Sprite focusSprite;
    private static Sprite cellSprite;
    private static Sprite[] barImages = new Sprite[2]; // top and bottom bars
    private static Sprite barSprite;

    // Fonts
    private static BitmapFont textFont;
    private static BitmapFont defaultFont = null;
    private static BitmapFont menuFont;

    // Ball colours used in game
    private static String[] colourNames = {"white", "yellow", "green", "brown", "blue", "pink", "black", "red"};

    // --- UI / menu ---
    private static TableLayout infoPanel;
    private static Panel menuItem;
    private static Panel bottomPanel;
    private static boolean paused;

    private static Menu currentMenu;
    public static Menu mainMenu;
    private static Control newGameButton;
    private static Control soundToggle;
    private static Control helpButton;
    private static Control exitButton;
    private static Control demoButton;
    // Force win cheats
    private static Control forceWinItem;
    private static Control forceWinAllItem;
    private static Control forceBlackItem;
    public static boolean dialogOpen;
    private static boolean finished;
    private static Panel infoPanel2;

    private static Panel actionPanel;

    private static Menu optionsMenu;
    private static Control playOption;
    private static Control loadOption;
    private static Control activeScreen;
    private static Control bufferSurface;

    private static int dealIndex;
    private static int returnCode;
    private static int auxValue;

    // --- Screen dimensions ---
    private static int screenWidth;
    private static int screenHeight;
    private static Rect textStyle;

    private static int barHeight;
    private static int bottomBarHeight;
    private static short rowGap;
    private static short playAreaHeight;

    /**
     * Screen and control saved by setPendingAction, consumed and cleared by
     * processControlExecuted.
     */
    private Screen pendingScreen = null;
    private Control pendingItem = null;

    // --- View / camera / viewport settings ---
    private int cameraIndex = -1;

    private static int cameraHeight;

    // --- Game state tracking ---
    private static int nextLevel;
    public static int phase;
    private static int[] tempVector;
    public static byte[] saveBuffer;
    private static int score;

    // --- Replay / shot management ---
    private static byte[] replayData;

    private static Vector activeSprites;
    private static Vector bestHistory;

    private static int bonus;
    private static int cameraOffsetY;
    private static int cameraRange;
    private static int cameraOffsetX;
    private static int lastPlayer;

    private static int currentIndex;

    private static Rect barRect;
    private static String statusKey;
    private static int messageY;

    public static String[] playerNames;

    /**
     * One three-component vector per ball, filled by initGame in 16.16 fixed point.
     */
    private static int[][] ballPositions;

    private int[] cueX = new int[3];
    private int[] cueY = new int[3];
    private int[] cueZ = new int[3];

    public static boolean hasError;
    private static Panel ballIndicator;
    private static Panel cueIndicator;

    /**
     * The order of steps matters: the screen size is read first, the sprite sheet is loaded before
     * any getSprite call, and both bar heights are set before playAreaHeight, which all the menu
     * and panel layout below depends on.
     */
    public GameScreen() {
        screenWidth = ScreenInfo.width;
        screenHeight = ScreenInfo.height;
        textStyle = ScreenInfo.bounds;
        Application.updateProgress();
        game = new GameState();
        Application.updateProgress();
        fontBuffer = new SpriteSheet("/game.is", false);
        cursorSprite = fontBuffer.getSprite("replay");
        ballSpinButton = fontBuffer.getSprite("ballspin");
        cellSprite = fontBuffer.getSprite("cuetip");
        barImages[0] = fontBuffer.getSprite("topbar");
        barImages[1] = fontBuffer.getSprite("bottombar");
        currentSprite = fontBuffer.getSprite("topshadow");
        focusSprite = fontBuffer.getSprite("playerturn");
        barSprite = fontBuffer.getSprite("clock");
        textFont = Dialog.titleFont;
        defaultFont = Dialog.smallFont;
        barHeight = GameData.topBarSprites.getFrameHeight(0);
        // Bottom bar height is the larger of the item font height and softkey frame 2, e.g. font
        // 14 and frame 18 give 18.
        bottomBarHeight = Dialog.itemFont.getHeight() > Dialog.softkeySprites.getFrameHeight(2)
                ? (int) Dialog.itemFont.getHeight()
                : (int) Dialog.softkeySprites.getFrameHeight(2);
        // Play area is the screen minus both bars, e.g. 320 - 40 - 18 = 262 pixels.
        playAreaHeight = (short) (screenHeight - barHeight - bottomBarHeight);
        // Walks all eight colour names, loading sprites named "topdown-white", "topdown-yellow"
        // and so on into the matching index.
        for (int i = 0; i < colourNames.length; i++) {
            spriteSheets[i] = fontBuffer.getSprite("topdown-" + colourNames[i]);
            if (spriteCache[i] == null) {
                spriteCache[i] = spriteSheets[i];
            }
        }
        initFrames(0, "/cam_", "/cameras.bin");
        setCamera(0);
        initCirclePoints();
        TableSetup.init();

        // --- Main menu ---
        setMenuLabels();
        // These three labels are fixed text rather than Strings entries.
        forceWinItem.label = new Label(Dialog.smallFont, "CHEAT: FORCE WIN");
        forceWinAllItem.label = new Label(Dialog.smallFont, "CHEAT: FORCE WIN ALL");
        forceBlackItem.label = new Label(Dialog.smallFont, "CHEAT: FORCE BLACK");
        mainMenu.add(newGameButton);
        mainMenu.add(soundToggle);
        mainMenu.add(helpButton);
        mainMenu.add(forceWinItem);
        mainMenu.add(forceWinAllItem);
        mainMenu.add(forceBlackItem);
        mainMenu.add(exitButton);
        // The menu spans the full screen width; layoutMenu then sets its height and centres it
        // vertically.
        mainMenu.bounds.width = (short) screenWidth;
        mainMenu.bounds.x = 0;
        layoutMenu(mainMenu);
        mainMenu.bounds.y = (short) ((playAreaHeight - mainMenu.bounds.height) / 2);
        mainMenu.listener = this;
        mainMenu.layout();

        // --- Options menu ---
        setOptionLabels();
        optionsMenu.bounds.width = (short) screenWidth;
        optionsMenu.bounds.x = 0;
        // Provisional height of a title plus three rows; the layoutMenu call below replaces it
        // with a height counted from the visible items.
        optionsMenu.bounds.height = (short) (Dialog.titleFont.getHeight() + 3 * (GameData.rowSprites.getFrameHeight(0) + rowGap));
        optionsMenu.bounds.y = (short) ((playAreaHeight - optionsMenu.bounds.height) / 2);
        optionsMenu.add(playOption);
        optionsMenu.add(loadOption);
        optionsMenu.add(activeScreen);
        optionsMenu.add(bufferSurface);
        optionsMenu.listener = this;
        layoutMenu(optionsMenu);
        optionsMenu.layout();

        // --- Panels ---
        menuFont = Dialog.smallFont;
        // Y position of a single small-font line at the bottom of the play area; the info and
        // action panels stop at this line.
        messageY = playAreaHeight - menuFont.getHeight();
        infoPanel2 = new Panel();
        infoPanel2.flags = 3;
        // The shift doubles the title font height, so the panel starts two title lines down, e.g.
        // 16 gives y = 32.
        infoPanel2.bounds.y = (short) (textFont.getHeight() << 1);
        infoPanel2.bounds.height = (short) (messageY - infoPanel2.bounds.y);
        // A 1/16 left margin and 7/8 width leave equal margins on both sides, e.g. a 240-pixel
        // screen gives x = 15 and width = 210.
        infoPanel2.bounds.x = (short) (screenWidth / 16);
        infoPanel2.bounds.width = (short) (screenWidth * 7 / 8);
        actionPanel.bounds.x = infoPanel2.bounds.x;
        actionPanel.bounds.width = infoPanel2.bounds.width;
        // Action panel covers the lower half of the screen, from the middle down to messageY, with
        // the same horizontal extent as infoPanel2.
        actionPanel.bounds.y = (short) (screenHeight / 2);
        actionPanel.bounds.height = (short) (messageY - actionPanel.bounds.y);
        actionPanel.flags = 3;
        frameCounter = ScreenInfo.scaleY(8);
        // Small font height plus twice the scaled 8-pixel margin, e.g. 12 + 2 * 8 = 28.
        ballSpacing = Dialog.smallFont.getHeight() + (frameCounter << 1);
        ballIndicator = new Panel();
        ballIndicator.flags = 3;
        ballIndicator.bounds.width = (short) ScreenInfo.scaleX(160);
        cueIndicator = new Panel();
        cueIndicator.flags = 1;
        cueIndicator.bounds.width = ballIndicator.bounds.width;
        // Both indicator panels share the vertical extent of infoPanel2.
        cueIndicator.bounds.y = ballIndicator.bounds.y = infoPanel2.bounds.y;
        cueIndicator.bounds.height = ballIndicator.bounds.height = infoPanel2.bounds.height;
        menuItem.flags = 768;
        bottomPanel.flags = 256;
        infoPanel.setGrid(0, 3, 1, 0);
        infoPanel.setCell(0, 0, menuItem, 4, 2);
        infoPanel.setCell(0, 1, null, 1, 2);
        infoPanel.setCell(0, 2, bottomPanel, 2, 2);
        // Set last, so prepareCamera does nothing until the construction steps above have run.
        initialized = true;
    }

    public static void setMenuLabels() {
        BitmapFont buttonFont = Dialog.itemFont;
        // Main-menu labels are built from Strings entries; the new-game entry uses the title font
        // and the rest use the item font.
        newGameButton.label = new Label(Dialog.titleFont, "" + Strings.get(172) + "");
        soundToggle.label = new Label(buttonFont, "" + Strings.get(173) + "");
        helpButton.label = new Label(buttonFont, "" + Strings.get(175) + "");
        // The demo label is a literal key rather than a Strings lookup.
        demoButton.label = new Label(buttonFont, "$menu.showdemo$");
        exitButton.label = new Label(buttonFont, "" + Strings.get(177) + "");
    }

    public static void setOptionLabels() {
        BitmapFont actionFont = Dialog.itemFont;
        // Same pattern as setMenuLabels, for the four options-menu entries.
        playOption.label = new Label(Dialog.titleFont, "" + Strings.get(181) + "");
        loadOption.label = new Label(actionFont, "" + Strings.get(182) + "");
        activeScreen.label = new Label(actionFont, "" + Strings.get(183) + "");
        bufferSurface.label = new Label(actionFont, "" + Strings.get(184) + "");
    }

    // Sizes the menu to its visible items and centres it vertically in the play area
    private static void layoutMenu(Menu menu) {
        short spacing = rowGap;
        // The title-font height stands in for the first item, which is why the loop starts at
        // index 1 and never checks that item's hidden flag.
        menu.bounds.height = Dialog.titleFont.getHeight();
        for (int i = 1; i < menu.items.size(); i++) {
            Control item = (Control) menu.items.elementAt(i);
            if (!item.hidden) {
                // Each further visible item adds one row frame plus rowGap, e.g. title 20, row 24,
                // gap 4 and three visible items give 20 + 3 * 28 = 104.
                menu.bounds.height += (short) (GameData.rowSprites.getFrameHeight(0) + spacing);
            }
        }
        // Centres the menu in the play area, e.g. (262 - 104) / 2 = 79.
        menu.bounds.y = (short) ((playAreaHeight - menu.bounds.height) / 2);
    }

    /**
     * The force flag is not read. The screen is cast to Menu, resized for its current hidden
     * items, reset, then laid out.
     */
    public final void showScreen(Screen menu, boolean force) {
        currentMenu = (Menu) menu;
        layoutMenu(currentMenu);
        currentMenu.reset();
        currentMenu.layout();
    }

    /**
     * Recomputes every conditional item's visibility before the pause menu is shown. This must
     * happen before showScreen, because layoutMenu sizes the menu only from items that are not
     * hidden.
     */
    private void updateMenuStates() {
        updateTitles(-1);

        if (isPromptState()) {
            Label labelItem = (Label) soundToggle.label;
            // The toggle label names the action it will take: entry 174 while toggleState is on
            // and 173 while it is off. It shows only in the prompt state.
            if (GameData.toggleState) {
                labelItem.setText("" + Strings.get(174) + "");
            } else {
                labelItem.setText("" + Strings.get(173) + "");
            }
            soundToggle.hidden = false;
        } else {
            soundToggle.hidden = true;
        }

        // Cheat entries appear only when ScreenInfo.cheatsEnabled is set.
        forceWinItem.hidden = !ScreenInfo.cheatsEnabled;
        forceWinAllItem.hidden = !ScreenInfo.cheatsEnabled;
        forceBlackItem.hidden = !ScreenInfo.cheatsEnabled;

        // Help is hidden while gameStatus is 3 or 4. Demo needs game mode 3 and a stored replay,
        // and stays hidden while game.state is 5.
        helpButton.hidden = (GameData.gameStatus == 4) || (GameData.gameStatus == 3);
        demoButton.hidden = (GameState.gameMode != 3) || (!GameState.hasReplay) || (game.state == 5);

        showScreen(mainMenu, true);
        // Marks the dialog as open; processControlExecuted restores the in-game titles only once a
        // branch clears this again.
        dialogOpen = true;
    }

    private void showOptionsMenu() {
        dialogOpen = true;
        updateTitles(-1);
        showScreen(optionsMenu, true);
    }

    /**
     * Ends the current frame with the given winner; winner 0 also sets paused. It returns at once
     * when gameStatus is 3, and it skips all tallies and high scores when game.state is 7. It
     * always finishes by queuing phase 12.
     */
    public static void finishTurn(int winner) {
        if (GameData.gameStatus == 3) return;

        GameState.gameOver = true;
        GameState.winner = winner;
        paused = winner == 0;

        if (game.state != 7) {
            // Only player 0's break goes into stats and bestHistory; a score of at least 100 also
            // adds to stat 3.
            if (GameState.currentPlayer == 0) {
                recordStat(0, 6, GameState.currentBreak);
                updateBest(GameState.currentBreak);
                if (score >= 100) addStat(0, 3, 1);
            }
            mergeStats(1, 0);
            addStat(1, 4, 1);
            // Winner 0 adds to bestTime[0] and stat 5; any other winner adds to bestTime[1].
            if (winner == 0) {
                bestTime[0]++;
                addStat(1, 5, 1);
            } else {
                bestTime[1]++;
            }
        }

        // High-score break histories are updated only for game type 1 in mode 0.
        if (game.state != 7 && GameState.gameType == 1 && GameState.gameMode == 0) {
            GameApp.highScores.load(0);
            int bestCount = GameApp.highScores.getEntryScore(0);
            // A new entry needs a score above the value getEntryScore(0) returns and of at least
            // 2.
            if (score > bestCount && score >= 2) {
                // Shift the stored break histories down from the new entry's rank
                Vector backup = new Vector();
                // The loop below overwrites activeSprites while reading and writing records, so
                // its current contents are kept here and copied back at the end.
                copyVector(activeSprites, backup);

                Vector[] histories = new Vector[GameApp.highScores.getSize(0)];
                String category = "BestBreak";
                int idx;

                // Snapshots the history of every occupied table slot; record ids are offset by 5
                // from the slot index.
                for (int i = 0; i < histories.length; i++) {
                    if (GameApp.highScores.getScore(0, i) <= 0) continue;
                    histories[i] = new Vector();
                    if (GameApp.loadRecord(i + 5)) {
                        copyVector(activeSprites, histories[i]);
                    }
                }

                // The rank is taken before the insert so it gives the slot the new score will
                // occupy.
                idx = GameApp.highScores.getRank(0, score);
                GameApp.highScores.insert(0, score, playerNames[1]);

                // Rewrites the histories to follow the insert: slots above idx keep theirs, slot
                // idx gets bestHistory, and later slots take the one from the slot before. For
                // example, with idx 1, slot 0 is unchanged, slot 1 is new, and slot 2 gets the old
                // slot 1.
                for (int i = 0; i < histories.length; i++) {
                    if (GameApp.highScores.getScore(0, i) > 0) {
                        if (i < idx) {
                            copyVector(histories[i], activeSprites);
                        } else if (i == idx) {
                            copyVector(bestHistory, activeSprites);
                        } else if (i > idx) {
                            copyVector(histories[i - 1], activeSprites);
                        }
                        GameApp.saveRecord(category, i + 5);
                    }
                }

                copyVector(backup, activeSprites);
            }
        }

        setPhase(12);
    }

    /**
     * Defers a menu choice; setting controlPending stops processControlExecuted from acting until
     * that flag is cleared.
     */
    public final void setPendingAction(Screen menu, Control item) {
        GameData.controlPending = true;
        pendingScreen = menu;
        pendingItem = item;
    }

    /**
     * Runs the stored choice once. Branches are tested one after another against both the menu and
     * the control, and the stored pair is cleared at the end so it cannot fire twice.
     */
    public void processControlExecuted() {
        if (!GameData.controlPending && pendingScreen != null && pendingItem != null) {
            Screen screen = pendingScreen;
            Control control = pendingItem;

            if (screen == mainMenu) {
                if (control == exitButton) {
                    GameApp.suspend();
                    GameApp.returnToMenu();
                    Dialog dialog = (Dialog) GameData.ui;
                    dialog.showMessage(
                        "" + Strings.get(116) + "",
                        31,
                        32,
                        true
                    );
                }

                if (control == helpButton) {
                    GameApp.returnToMenu();

                    Dialog dialog = (Dialog) GameData.ui;
                    dialog.showMessage(
                        "" + Strings.get(178) + "",
                        23,
                        24,
                        true
                    );

                }

                if (control == soundToggle) {
                    // Flips toggleState; switching it on also shows the prompt and restarts its
                    // tick count.
                    boolean toggleOn = !GameData.toggleState;
                    GameData.toggleState = toggleOn;
                    if (GameData.toggleState) {
                        showPrompt();
                        game.promptTicks = 0;
                    }
                    dialogOpen = false;
                }

                // Records player 0's open break, then ends the frame as a win for player 0 with
                // endReason 2. Force-win-all first sets bestTime[0] to difficulty / 2, so with
                // difficulty 7 finishTurn raises it from 3 to 4.
                if (control == forceWinItem || control == forceWinAllItem) {
                    if (GameState.currentPlayer == 0) updateBest(GameState.currentBreak);
                    if (GameState.currentPlayer == 0) recordStat(0, 6, GameState.currentBreak);
                    mergeStats(1, 0);
                    GameState.endReason = 2;
                    bestTime[0] = (control == forceWinAllItem) ? (difficulty / 2) : (bestTime[0]);
                    finishTurn(0);
                    dialogOpen = false;
                }

                if (control == forceBlackItem) {
                    // Overwrites the ball mask and the next-colour list directly.
                    GameState.ballMask = 65;
                    GameState.nextColours[0] = 7;
                    GameState.nextColours[1] = 0;
                }
            }

            if (screen == optionsMenu) {
                if (control == loadOption) {
                    // Replays come from saveBuffer in mode 3 and from the live game otherwise.
                    // This entry starts at the last index of activeSprites, which is -1 when that
                    // list is empty; the next entry starts at 0.
                    replayData = GameState.gameMode == 3 ? saveBuffer : game.getReplayData();
                    GameState.replayIndex = activeSprites.size() - 1;

                    replayNextFrame();

                    dialogOpen = false;
                }
                if (control == activeScreen) {
                    replayData = GameState.gameMode == 3 ? saveBuffer : game.getReplayData();
                    GameState.replayIndex = 0;

                    replayNextFrame();

                    dialogOpen = false;
                }
                if (control == bufferSurface) {
                    // Flags the exit request and leaves for the menu screen.
                    GameData.exitRequested = true;
                    GameApp.showScreen(GameData.menuScreen);
                    dialogOpen = false;
                }
            }

            // close dialog
            if (!dialogOpen) {
                int activeView = game.state;
                updateTitles(activeView);
            }
            pendingScreen = null;
            pendingItem = null;
        }
    }

    /**
     * Routes the player onward after a match, and only while GameApp.state is 2. Status 3 abandons
     * the match: it pushes the background screen, then the menu or start screen depending on
     * fromMenu, and returns.
     */
    private static void navigateAfterGame() {
        if (GameApp.state != 2) return;

        if (GameData.gameStatus == 3) {
            GameState.gameOver = true;
            GameApp.setMode(1);

            ((Dialog) GameData.ui).setActive(false);
            ((Dialog) GameData.ui).push(GameData.backgroundScreen, false);
            if (GameData.fromMenu) ((Dialog) GameData.ui).push(GameData.menuScreen, false);
            else ((Dialog) GameData.ui).push(GameData.startScreen, false);
            GameData.ui.setTransition(Dialog.defaultTransition);
            return;
        }

        // Stats 1 are merged into 2 only for status 0 or 1.
        if (GameData.gameStatus == 0 || GameData.gameStatus == 1) {
            mergeStats(2, 1);
        }

        // For game type 0, the result shows the total frames played, bestTime[0] + bestTime[1],
        // and the frames player 0 won.
        if (GameState.gameType == 0) {
            GameData.ui.showResult(playerNames[1],
                (bestTime[0] + bestTime[1]),
                bestTime[0]
            );
        }

        // Status 0 picks the screen by game mode: mode 0 goes to results, modes 2 and 3 to the
        // return screen, and any other mode back to the menu.
        if (GameData.gameStatus == 0) {
            GameApp.playTrack(GameData.menuTrack);
            if (GameState.gameMode == 0) {
                if (GameState.gameType == 0) {
                    GameApp.showScreen(GameData.resultScreen);
                } else {
                    GameApp.showScreen(GameData.resultScreen);
                }
            } else if (GameState.gameMode == 2 || GameState.gameMode == 3) {
                GameApp.showScreen(GameData.returnScreen);
            } else {
                GameApp.returnToMenu();
            }
        } else if (GameData.gameStatus == 2) {
            GameApp.showScreen(GameData.resultScreen);
        } else if (GameData.gameStatus == 4) {
            GameApp.playTrack(GameData.menuTrack);
            GameApp.showScreen(GameData.returnScreen);
        } else {
            GameApp.returnToMenu();
        }
    }

    // --- Memory management ---
    public final void releaseResources() {
        actionPanel.release();
        // Any exception is printed and swallowed, so the steps before the failing one stay done.
        try {
            // Setting cameraIndex to -1 makes the next prepareCamera(0) run again instead of being
            // skipped as unchanged.
            cameraIndex = -1;
            overlayImage = null;

            barImage = null;
            frameImage = null;
            iconImage = null;
            borderRight = null;

            fontBuffer.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // --- View / camera / viewport management ---
    private void resetView() {
        // Returns to the default view: last player 0, camera 0, and a main menu re-sized for its
        // current items.
        try {
            lastPlayer = 0;
            prepareCamera(0);
            layoutMenu(mainMenu);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works only when the requested camera differs from cameraIndex and the constructor has
     * finished. The four border images are loaded only if any of them is missing, so a repeat call
     * reuses them.
     */
    private void prepareCamera(int cameraId) {
        if (cameraIndex != cameraId && initialized) {
            hasError = true;
            if (cameraId == 0) {
                if (barImage == null || frameImage == null || iconImage == null || borderRight == null) {
                    barImage = SpriteSheet.loadImage("/cam_0_top.png");
                    frameImage = SpriteSheet.loadImage("/cam_0_bottom.png");
                    iconImage = SpriteSheet.loadImage("/cam_0_left.png");
                    borderRight = SpriteSheet.loadImage("/cam_0_right.png");
                }
                // The camera height is taken from the left border image.
                cameraHeight = iconImage.getHeight();
            }

            if (cameraId == 0) {
                // The visible range is the screen below the top bar, and the offset centres it on
                // the camera image, e.g. image 400, screen 320, bar 40 gives a range of 280 and an
                // offset of 60.
                cameraRange = screenHeight - barHeight;
                cameraOffsetY = (cameraHeight - cameraRange) / 2;

                // This offset is also derived from screenHeight, e.g. (320 - 280) / 2 = 20.
                cameraOffsetX = (screenHeight - cameraRange) / 2;
            }
            cameraIndex = cameraId;
            bonus = 1;
        }
    }

    // --- Game lifecycle ---
    public static void setPlayerCount(int count) {
        // Clears the frame tally and paused state for a new match, and keeps count in difficulty.
        bestTime[0] = 0;
        bestTime[1] = 0;
        paused = false;
        difficulty = count;
    }

    /**
     * Resets per-game state before a new game. game.reset runs before the ball vectors are drawn,
     * and the timer is restarted last.
     */
    public static void initGame() {
        dialogOpen = false;
        finished = false;

        hasError = true;

        activeSprites.removeAllElements();
        score = 0;
        cellSize = GameState.random(60, 68);
        cursorX = 0;
        cursorY = 0;
        cursorX2 = 32768;
        currentIndex = -1;
        dealIndex = 0;
        savedShot = null;

        debugMode = false;

        updateLabels();
        game.reset();
        // Random unit vector per ball, components in 16.16 fixed point
        for (int i = 0; i < GameState.ballCount; i++) {
            // Each component is an integer from GameState.random(0, 10) scaled by 65536 into
            // 16.16, and Rect.normalize then writes the result back into the same array.
            ballPositions[i][0] = 65536 * GameState.random(0, 10);
            ballPositions[i][1] = 65536 * GameState.random(0, 10);
            ballPositions[i][2] = 65536 * GameState.random(0, 10);
            Rect.normalize(ballPositions[i], ballPositions[i]);
        }

        Application.resetTimer();
    }

    // --- Input / gameplay state checks ---
    public static boolean canAct() {
        // True until finishTurn or navigateAfterGame sets gameOver.
        return !GameState.gameOver;
    }

    // --- State / phase management ---
    public static void setPhase(int newPhase) {
        // Phase 2 marks a pending switch whose target is held in nextLevel. A second request for
        // the same target is ignored; for example, two setPhase(12) calls queue it only once.
        if (phase == 2 && nextLevel == newPhase) { // already switching to this phase
            return;
        }
        // When no switch is pending, a request for the state the game is already in is also
        // ignored.
        if ((phase != 2) && game.state == newPhase) {
            return;
        }
        nextLevel = newPhase;
        phase = 2;
    }

    // --- Cueing logic for AI ---
    // Nearest ball that a straight shot from the cue ball reaches first, or -1
    private static int findBestTarget() {
        // Starts with no target (-1) and a best distance of Integer.MAX_VALUE, so the first
        // reachable candidate always wins; an empty target mask returns -1.
        int targetIndex = -1;
        int targetMask = game.getTargetMask();
        int id = 0;
        int bestDist = Integer.MAX_VALUE;
        int[] origin = GameState.balls[0];
        while ((id = Bits.nextSetBit(targetMask, id)) != -1) {
            int[] target = GameState.balls[id];
            // Squared distance in 16.16 fixed point; each product is taken as a long and shifted
            // back by 16 so it does not overflow. For example, dx = 3.0 and dy = 4.0 give 25.0,
            // stored as 1638400.
            int distSq = (int) ((long) (target[0] - origin[0]) * (target[0] - origin[0]) >> 16)
                    + (int) ((long) (target[1] - origin[1]) * (target[1] - origin[1]) >> 16);
            // Only a candidate closer than the current best is ray-tested, which keeps castRay
            // calls to balls that could replace the result.
            if (distSq < bestDist) {
                int savedId = id;
                int sx = origin[0];
                int sy = origin[1];
                int ex = target[0];
                int ey = target[1];
                tempVector[0] = ex - sx;
                tempVector[1] = ey - sy;
                Rect.normalize2d(tempVector, tempVector);

                // The direction from the cue ball is normalised before casting; the candidate is
                // accepted only if the first ball hit under ballMask is that same ball.
                int hitId = GameState.castRay(GameState.balls, origin, tempVector, null, GameState.ballMask);
                if ((hitId == savedId) ? true : false) {
                    targetIndex = id;
                    bestDist = distSq;
                }
            }
        }
        return targetIndex;
    }

}
