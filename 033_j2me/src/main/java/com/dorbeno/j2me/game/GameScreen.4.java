/*
 * Runs one game screen that is driven frame by frame through update2. Each frame it starts or
 * stops looping music, spends a shot from ammo[0] on the 4096 key, runs handleTouch2 and the
 * inherited update while menuState is 0, advances the aimer, and then either advances a capped
 * timer (arcade) or moves each free actor by scaled frame time. After that it branches on
 * aimer.state: level choice, timed play with a wall-clock countdown, a result screen, a menu with
 * pause and purchase, and a 31-key name-entry keypad. Touches are turned into key codes:
 * handleTouch2 stores a code in dragStartX, dispatches it as a key press, and dispatches the same
 * code as a release when the pointer lifts. showResults and showRecords fill hudLayout and
 * menuLayouts from TextTable, build them, and then place them in hudLayoutTop through layoutMain
 * or layoutRecords.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.AppCanvas;
import com.dorbeno.j2me.lib.gfx.Background;
import com.dorbeno.j2me.lib.gfx.RenderFlags;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gui.control.Button;
import com.dorbeno.j2me.lib.gui.control.ButtonListener;
import com.dorbeno.j2me.lib.gui.layout.Layout;
import com.dorbeno.j2me.lib.gui.layout.MainFont;
import com.dorbeno.j2me.lib.gui.layout.Region;
import com.dorbeno.j2me.lib.gui.layout.Screen;
import com.dorbeno.j2me.lib.gui.layout.TopLayout;
import com.dorbeno.j2me.lib.gui.SmallFont;
import com.dorbeno.j2me.lib.snd.SoundPlayer;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.TextTable;

public class GameScreen extends Screen implements ButtonListener {
    public static Aimer aimer;
    Actor[] actors = null;
    /**
     * Per-actor speed factors in 16.16 fixed point that scale Application.frameDelta before
     * actors[i].move; indexed up to aimer.actorCount, so that count must stay at or below 15.
     */
    public int[] animalStates = new int[15];
    /**
     * Holds the value returned by actors[i].move for each actor that moved this frame.
     */
    public int[] animalTimers = new int[15];
    public String[] labels = new String[15];
    public int[] animalTypes = new int[15];
    /**
     * Computed once at class initialisation, so a later change to AppCanvas.screenHeight does not
     * update it.
     */
    public static int bottomMargin = AppCanvas.screenHeight + toScreenY(80);
    public static final String[] helpLines;
    public static final String[] ammoLabels;
    static String levelName;
    static String midWolfKey;
    static String farCougarKey;
    private static String emptyStringA;
    private static String bottomLine;
    public static final String[][] textTable;
    public static final int[][] actorFrames;
    public static final int[] coefficients;
    private static final int[][][] animFrames;
    private static final int[][][] anchorTable;
    public static short[] animalPrices;
    public static int hasNewRecord;
    public static int rankSlot;
    public static int coinTotal;
    public static int frame;
    public static int extraIconIndex;
    public static Rect[] hitAreas;
    public static int[] animalSpeeds;
    public static Background backdrop;
    public static SmallFont activeMenu;
    public static SmallFont bodyText;
    public static RenderFlags animalIcon;
    public static RenderFlags bonusSprite;
    public static RenderFlags[] iconImages;
    public static TopLayout hudLayoutTop;
    public static Layout hudLayout;
    public static Layout[] buttonBoxes;
    public static Layout[] menuLayouts;
    public static Region backRegion;
    public static Button buttonBack;
    public static int gameMode;
    /**
     * Sum of frameDelta in arcade mode, clamped to 16384 by update2.
     */
    private static int levelTimer;
    /**
     * When true, state 4 only reacts to the held 0x8000 and 0x10000 keys and skips the normal menu
     * handling.
     */
    private static boolean closeOnPress;
    public static int bonusPoints2;
    /**
     * Accumulator for advanceTimer; displayHeight is the period and blinkOn flips each time the
     * period is crossed.
     */
    static int displayWidth;
    static int displayHeight;
    static boolean blinkOn;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Remaining play time in milliseconds; it is reset to 120000, counted down in state 2, and
     * shown in whole seconds by showResults.
     */
    public static int currentTimestamp;
    /**
     * lastCount is the remaining time and lastIndex the truncated wall-clock milliseconds, both
     * captured when the countdown starts or resumes.
     */
    public static int lastCount;
    public static int lastIndex;
    /**
     * Set once the countdown snapshot has been taken, so later frames subtract elapsed time
     * instead of taking a new snapshot.
     */
    public static boolean paused;
    /**
     * Score key that isCurrentRecord and showRecords look up in table 0 of the record store.
     */
    public static int bonusCount;
    public static int animTime;
    private static boolean clearScreen;
    boolean isFirstFrame = true;
    private boolean isDragging = false;
    /**
     * Key code dispatched on pointer press and dispatched again on release.
     */
    int dragStartX;
    boolean backPressed;
    public int frameCount = 0;
    public static int bestScore;
    public static int bestTime;
    public static int bestKills;
    public static int hitKind;
    public static int comboCount;
    static int[] animalFrames;
    /**
     * Keypad rows for name entry: cursor 0-9 uses keyRow1, 10-19 digitSet, 20 and above keyRow3;
     * cursor 28 and 29 move the edit position and 30 finishes.
     */
    static final char[] keyRow1;
    static final char[] digitSet;
    static final char[] keyRow3;
    static int cursorIndex;
    public static String enteredText;
    public static int charPos;
    /**
     * Column within the keypad row, set to cursorIndex % 10 when a key area is touched.
     */
    public static int charSlot;
    boolean editing = false;
    boolean isHovered = false;
    /**
     * One touch area per keypad cursor index 0 to 30.
     */
    Rect[] keyAreas = new Rect[31];
    public static Rect[] buttonRects;
    public static short[] ammo;
    public static int menuItemCount;
    public static int menuSelected;
    /**
     * Reset to AppCanvas.screenWidth whenever the pause flag is toggled in the state 4 menu.
     */
    private int buttonSpacingX = AppCanvas.screenWidth;
    private boolean confirmPending = false;
    /**
     * handleTouch2 and update only run while this is 0.
     */
    private int menuState = 0;

    /**
     * Rebuilds hudLayout: a title, then the name, best score and best time of
     * GameApp.selectedLevel (0, 1, and any other value uses the slot-2 bests), then the remaining
     * time in seconds. For example, currentTimestamp 45678 prints 45. hudLayout is built before
     * layoutMain places it.
     */
    private void showResults() {
        hudLayout.clear();
        hudLayout.addText(activeMenu, new StringBuffer().append(TextTable.textOf(160)).append("\n\n").toString());
        if (GameApp.selectedLevel == 0) {
            hudLayout.addText(bodyText, new StringBuffer().append(TextTable.textOf(128)).append("\n").toString());
            hudLayout.addText(bodyText, new StringBuffer().append(TextTable.textOf(310)).append(" ").append(GameApp.bestScore0).append("\n").toString());
            hudLayout.addText(bodyText, new StringBuffer().append(TextTable.textOf(311)).append(" ").append(GameApp.bestTime0).append("\n\n").toString());
        } else if (GameApp.selectedLevel == 1) {
            hudLayout.addText(bodyText, new StringBuffer().append(TextTable.textOf(129)).append("\n").toString());
            hudLayout.addText(bodyText, new StringBuffer().append(TextTable.textOf(310)).append(" ").append(GameApp.bestScore1).append("\n").toString());
            hudLayout.addText(bodyText, new StringBuffer().append(TextTable.textOf(311)).append(" ").append(GameApp.bestTime1).append("\n\n").toString());
        } else {
            hudLayout.addText(bodyText, new StringBuffer().append(TextTable.textOf(130)).append("\n").toString());
            hudLayout.addText(bodyText, new StringBuffer().append(TextTable.textOf(310)).append(" ").append(GameApp.bestScore2).append("\n").toString());
            hudLayout.addText(bodyText, new StringBuffer().append(TextTable.textOf(311)).append(" ").append(GameApp.bestTime2).append("\n\n").toString());
        }
        hudLayout.addText(bodyText, new StringBuffer().append(TextTable.textOf(165)).append(" ").append(currentTimestamp / 1000).append(" ").append(TextTable.textOf(166)).append("\n").toString());
        hudLayout.build();
        layoutMain();
    }

    /**
     * Returns true when bonusCount is found in table 0, that is, when findRecord returns an index
     * of 0 or more. It requires GameApp.recordStore to be non-null.
     */
    private boolean isCurrentRecord() {
        RecordStore records = GameApp.recordStore;
        int idx = records.findRecord(0, bonusCount);
        if (idx > -1) {
            return true;
        }
        return false;
    }

    /**
     * Shows the record table: a title in hudLayout, scores in menuLayouts[0] and names in
     * menuLayouts[1], with the row of the current score wrapped in markers.
     */
    private void showRecords() {
        hudLayout.clear();
        hudLayout.addText(MainFont.titleFont,
                          (new StringBuffer().append(TextTable.textOf(153)).append("\n").toString()));
        menuLayouts[0].clear();
        menuLayouts[1].clear();
        menuLayouts[2].clear();
        RecordStore records = GameApp.recordStore;
        if (records != null) {
            int idx = records.findRecord(0, bonusCount);
            int totalRecords = records.size(0);
            // Row to highlight with markers; stays -1 when the score is not in the table
            int foundIdx = -1;
            // When the score is in the table, the entered name is written to its entry and the
            // store is saved. The scan then looks for a row whose key and name both match, so the
            // markers land on this player's row even when other rows share the same score.
            if (idx != -1) {
                records.setName(0, bonusCount, new StringBuffer().append("").append(enteredText).toString());
                for (int i = 0; i < totalRecords; i++) {
                    if (bonusCount == records.getKey(0, i) && records.getName(0, i).compareTo(new StringBuffer().append("").append(enteredText).toString()) == 0) {
                        foundIdx = i;
                        break;
                    }
                }
                GameApp.saveGame();
            }
            // Blank lines push the title above the table rows that layoutRecords places beside it.
            hudLayout.addText(bodyText, "\n\n\n");
            // Both columns get one line per record so that scores and names stay aligned row for
            // row; menuLayouts[2] is cleared and built but receives no text here.
            for (int i = 0; i < totalRecords; i++) {
                if (i == foundIdx) {
                    menuLayouts[1].addText(bodyText, "> ");
                }
                menuLayouts[0].addText(bodyText, new StringBuffer().append("").append(records.getKey(0, i)).append("\n").toString());
                menuLayouts[1].addText(bodyText, records.getName(0, i));
                if (i == foundIdx) {
                    menuLayouts[1].addText(bodyText, " <\n");
                } else {
                    menuLayouts[1].addText(bodyText, "\n");
                }
            }
        }
        hudLayout.build();
        // All three menu layouts and both button boxes are built before layoutRecords adds them to
        // hudLayoutTop.
        for (int i = 0; i < 3; i++) {
            menuLayouts[i].build();
        }
        for (int i = 0; i < 2; i++) {
            buttonBoxes[i].build();
        }
        layoutRecords();
    }

    /**
     * Sets cells 0 to 4 of hudLayoutTop to 0, 0.
     */
    private void resetLayout() {
        for (int i = 0; i < 5; i++) {
            hudLayoutTop.setCell(i, 0, 0);
        }
    }

    /**
     * Only cell 1 gets non-zero values, and hudLayout alone is placed at (1, 0), so the results
     * text is the only content.
     */
    private static void layoutMain() {
        hudLayoutTop.setCell(0, 0, 0);
        hudLayoutTop.setCell(1, 1, 1);
        hudLayoutTop.setCell(2, 0, 0);
        hudLayoutTop.setCell(3, 0, 0);
        hudLayoutTop.setCell(4, 0, 0);
        hudLayoutTop.addLayout(1, 0, hudLayout, 0x1, 0x1);
        hudLayoutTop.build();
    }

    /**
     * Same hudLayout placement as layoutMain, plus names (menuLayouts[1]) at (2, 0) and scores
     * (menuLayouts[0]) at (2, 1), with extra values on cells 0, 2 and 4.
     */
    private void layoutRecords() {
        hudLayoutTop.setCell(0, 0, 2);
        hudLayoutTop.setCell(1, 1, 1);
        hudLayoutTop.setCell(2, 2, 3);
        hudLayoutTop.setCell(3, 0, 0);
        hudLayoutTop.setCell(4, 0, 2);
        hudLayoutTop.addLayout(1, 0, hudLayout, 0x1, 0x1);
        hudLayoutTop.addLayout(2, 0, menuLayouts[1], 0x4, 0x1 | 0x200);
        hudLayoutTop.addLayout(2, 1, menuLayouts[0], 0x1, 0x1);
        hudLayoutTop.build();
    }

    /**
     * Adds Application.tickStep each call. When the sum passes displayHeight, blinkOn flips and
     * one period is subtracted, which keeps the remainder. Example: period 500, sum 480, step 40
     * gives 520, so blinkOn flips and the sum becomes 20.
     */
    public static final void advanceTimer() {
        displayWidth += Application.tickStep;
        if (displayWidth > displayHeight) {
            blinkOn = !blinkOn;
            displayWidth -= displayHeight;
        }
    }

    /**
     * Edges count as inside. For x 10 and width 20, pointerX from 10 to 30 hits. A null rect
     * returns false.
     */
    public final boolean isAreaTouched(Rect rect) {
        if (rect != null && AppCanvas.pointerX >= rect.x && AppCanvas.pointerX <= rect.x + rect.width && AppCanvas.pointerY >= rect.y && AppCanvas.pointerY <= rect.y + rect.height) {
            return true;
        }
        return false;
    }

    /**
     * Per-frame update. Music and firing are handled before the suspend check, so they still run
     * while the application is suspended; everything after that check does not.
     */
    public final void update2() {
        // During state 2 any playing sound is stopped; in other states looping track 0 starts if
        // music is enabled, no dialog is shown and nothing is playing.
        if (aimer.state == 2 && SoundPlayer.currentSound > -1) {
            stopMusic();
        } else if (aimer.state != 2 && GameManager.musicEnabled && !AppCanvas.dialogActive && SoundPlayer.currentSound < 0) {
            SoundPlayer.play(0, 1, true, 0);
        }
        if (aimer.state == 4 && GameManager.musicEnabled && !AppCanvas.dialogActive && SoundPlayer.currentSound < 0) {
            SoundPlayer.play(0, 1, true, 0);
        }
        // Runs only while extraLevels is above 0, and it sets it to 0, so it applies once until
        // extraLevels changes again.
        if (AppCanvas.cheatEnabled && GameApp.extraLevels > 0) {
            GameApp.extraLevels = 0;
            GameApp.levelCoins[0] = 0;
            GameApp.levelCoins[1] = 0;
            GameApp.levelCoins[2] = 0;
            GameApp.unlockedCount = 100;
        }
        // A shot needs state 2, no menu, level start, pause or dialog flag, and ammo[0] above 0,
        // so ammo[0] never drops below 0 here.
        if (aimer.state == 2 && !GameApp.inMenu && !GameApp.levelStarted && !GameApp.paused && !GameApp.dialogOpen && Screen.wasPressed(4096) && ammo[0] > 0) {
            aimer.fire();
            ammo[0]--;
            clearScreen = true;
        }
        if (Application.suspended) {
            return;
        }
        if (menuState == 0) {
            handleTouch2();
        }
        if (menuState == 0) {
            update();
        }
        aimer.update();
        if (isArcadeMode()) {
            // Equivalent to min(levelTimer + frameDelta, 16384).
            levelTimer = (levelTimer + Application.frameDelta < 16384 ? levelTimer + Application.frameDelta : 16384);
            if (gameMode == 3) {
                advanceTimer();
            }
        } else {
            advanceTimer();
            updateMessage();
            // Caught and locked actors keep their position; every other actor moves by frame time
            // scaled by its speed factor.
            for (int i = 0; i < aimer.actorCount; i++) {
                if (!aimer.isCaught(i) && !aimer.isLocked(i)) {
                    // Scale the frame time by the actor's 16.16 fixed-point speed
                    int j = animalStates[i];
                    // The product is formed in long so it cannot overflow before the shift.
                    // Example: frameDelta 40 and factor 0x18000 (1.5) give 40 * 98304 >> 16 = 60.
                    int k = Application.frameDelta;
                    if (((k ^ j) & 0x8000000) != 0) {
                        k = -(int) ((long) (-k) * (long) j >> 16);
                    } else {
                        k = (int) ((long) k * (long) j >> 16);
                    }
                    animalTimers[i] = actors[i].move(k);
                }
            }
        }
        // State input is only handled while Aimer.transitionTimer is 0 and gameMode is 0 or 3.
        if (Aimer.transitionTimer == 0 && (gameMode == 3 || gameMode == 0)) {
            switch (aimer.state) {
                case 1:
                    // Confirm from the menu enters the selected level; otherwise play resumes in
                    // state 2. showResults refreshes the level text in both cases.
                    if (Screen.wasPressed(16)) {
                        if (GameApp.inMenu) {
                            GameApp.inMenu = false;
                            enterLevel(GameApp.selectedLevel);
                            showResults();
                            AppCanvas.clearKeys();
                            Application.resumeApp();
                        } else {
                            Application.resumeApp();
                            showResults();
                            aimer.setState(2);
                        }
                    }
                    // The break after key 1 means key 8 is not checked in the same frame.
                    if (Screen.wasPressed(1)) {
                        if (GameApp.selectedLevel > 0) {
                            GameApp.selectedLevel--;
                            showResults();
                        }
                        break;
                    }
                    // The highest reachable level is 2 minus extraLevels; with extraLevels 1 the
                    // level stops at 1.
                    if (Screen.wasPressed(8) && GameApp.selectedLevel < 2 && GameApp.selectedLevel < 2 - GameApp.extraLevels) {
                        GameApp.selectedLevel++;
                        showResults();
                    }
                    break;
                case 2:
                    // Releasing key 16 with ammo left releases the aimer, handles the shot and
                    // reapplies the selected level.
                    if (Screen.wasReleased(16) && aimer.ammoCount > 0) {
                        aimer.release();
                        handleTouch();
                        aimer.setLevel(GameApp.selectedLevel);
                    }
                    if (!GameApp.inMenu) {
                        // The countdown uses wall-clock time, not frame time. Example: lastCount
                        // 120000 and 3500 ms since the snapshot give 116500. int subtraction gives
                        // the right difference even if the truncated millisecond value wraps.
                        if (currentTimestamp > 0) {
                            // While any menu, start, pause or dialog flag is set, the time is
                            // reset to 120000 and paused is cleared, so the next running frame
                            // takes a fresh snapshot.
                            if (GameApp.inMenu || GameApp.levelStarted || GameApp.paused || GameApp.dialogOpen) {
                                currentTimestamp = 120000;
                                paused = false;
                            } else {
                                // Count the remaining time down from the moment the countdown started
                                if (!paused) {
                                    lastIndex = (int) System.currentTimeMillis();
                                    lastCount = currentTimestamp;
                                    paused = true;
                                } else {
                                    int k;
                                    k = (int) System.currentTimeMillis();
                                    int currentTime = k - lastIndex;
                                    int newCount = lastCount - currentTime;
                                    currentTimestamp = newCount;
                                    // The count is clamped so it never goes below 0.
                                    currentTimestamp = 0 > currentTimestamp ? 0 : currentTimestamp;
                                }
                            }
                        } else if (currentTimestamp <= 0 && !isFinished()) {
                            bonusPoints2 = 1;
                            if (isCurrentRecord()) {
                                aimer.goToState(5);
                            } else {
                                aimer.goToState(3);
                            }
                        }
                        // isDragging makes this sound play only once, because nothing in this
                        // method clears it.
                        if (!isDragging && aimer.isAtEnd() && SoundPlayer.currentSound == -1) {
                            SoundPlayer.play(1, 8, false, 5);
                            isDragging = true;
                        }
                        updateMotion();
                        // Holding key 16 fires whenever the aimer allows; keys are cleared once
                        // ammo for the level runs out or the aimer is at its end.
                        if (currentTimestamp > 0 && Screen.isHeld(16) && aimer.canFire()) {
                            aimer.release();
                            handleTouch();
                            if (GameManager.vibrateEnabled) {
                                Application.vibrator.vibrate(100);
                            }
                            if (!aimer.hasAmmo(GameApp.selectedLevel) || aimer.isAtEnd()) {
                                AppCanvas.clearKeys();
                            }
                        }
                    }
                    // bestScore is used as a per-frame countdown; once it reaches 0, difficulty is
                    // reset for levels above 0 and the tutorial flag is cleared.
                    if (GameManager.screenState == 0) {
                        if (bestScore > 0) {
                            bestScore--;
                        } else {
                            if (GameApp.selectedLevel > 0) {
                                resetDifficulty();
                            }
                            if (GameApp.tutorialShown) {
                                GameApp.tutorialShown = false;
                            }
                        }
                    }
                    break;
                case 3:
                    // Key 16 leaves the result screen: to the main panel when screenState is 0,
                    // otherwise by hiding the records panel.
                    if (Screen.wasPressed(16)) {
                        AppCanvas.clearKeys();
                        if (GameManager.screenState == 0) {
                            ((MainFont) GameApp.menuScreen).show((Screen) GameManager.mainPanel, (Screen) null);
                        } else {
                            ((MainFont) GameManager.recordsPanel).setVisible(false);
                        }
                    }
                    break;
                case 4:
                    // Both choices restamp lastIndex and lastCount so the countdown restarts from
                    // the current moment. Key 0x8000 saves when selectedIndex is set and returns
                    // to the menu; key 0x10000 resumes play with 120000 ms.
                    if (closeOnPress) {
                        if (Screen.isHeld(0x8000)) {
                            if (GameManager.selectedIndex != -1) {
                                GameApp.saveGame();
                            }
                            aimer.state = 2;
                            gameMode = 0;
                            lastIndex = (int) System.currentTimeMillis();
                            lastCount = currentTimestamp;
                            ((MainFont) GameApp.menuScreen).show(GameManager.mainPanel, true);
                            isFirstFrame = true;
                            break;
                        } else if (Screen.isHeld(0x10000)) {
                            AppCanvas.clearKeys();
                            gameMode = 0;
                            lastIndex = (int) System.currentTimeMillis();
                            lastCount = currentTimestamp;
                            if (currentTimestamp != 120000) {
                                currentTimestamp = 120000;
                            }
                            aimer.setState(2);
                            isFirstFrame = true;
                        }
                        break;
                    }
                    // Outside the menu, key 16 starts play, but only when the level has not
                    // started and screenState is 0.
                    if (!GameApp.inMenu) {
                        if (!GameApp.levelStarted && Screen.wasPressed(16) && GameManager.screenState == 0) {
                            GameApp.restartPending = false;
                            AppCanvas.clearKeys();
                            gameMode = 0;
                            lastIndex = (int) System.currentTimeMillis();
                            lastCount = currentTimestamp;
                            aimer.setState(2);
                        }
                    } else {
                        if (menuState == 0) {
                            // levelEntered makes entry happen once, and saveGame records the
                            // entered level.
                            if (Screen.wasPressed(16) && !GameApp.levelEntered) {
                                GameApp.inMenu = false;
                                GameApp.levelEntered = true;
                                GameApp.savedLevel = GameApp.selectedLevel;
                                enterLevel(GameApp.selectedLevel);
                                GameApp.levelStarted = true;
                                GameApp.saveGame();
                            }
                            // When paused, 0x8000 buys menu item menuSelected and unpauses;
                            // otherwise it toggles pause. Pause is forced off while unlockedCount
                            // is below 3.
                            if (Screen.wasPressed(0x8000) && GameApp.levelEntered) {
                                if (GameApp.paused) {
                                    GameApp.paused = false;
                                    confirmPending = false;
                                    purchaseUpgrade(menuSelected);
                                } else {
                                    GameApp.paused = !GameApp.paused;
                                    if (GameApp.unlockedCount < 3) {
                                        GameApp.paused = false;
                                    }
                                    buttonSpacingX = AppCanvas.screenWidth;
                                }
                            }
                            // When paused, 0x10000 only leaves pause; otherwise it enters the
                            // level the same way key 16 does.
                            if (Screen.wasPressed(0x10000) && GameApp.levelEntered) {
                                if (GameApp.paused) {
                                    GameApp.paused = !GameApp.paused;
                                    if (GameApp.unlockedCount < 3) {
                                        GameApp.paused = false;
                                    }
                                    buttonSpacingX = AppCanvas.screenWidth;
                                } else {
                                    GameApp.inMenu = false;
                                    GameApp.levelEntered = true;
                                    GameApp.savedLevel = GameApp.selectedLevel;
                                    enterLevel(GameApp.selectedLevel);
                                    GameApp.levelStarted = true;
                                    GameApp.saveGame();
                                }
                            }
                            // Moving up needs the pause flag, but moving down does not;
                            // menuSelected stays between 0 and menuItemCount - 1.
                            if (Screen.wasPressed(2) && GameApp.paused && menuSelected > 0) {
                                menuSelected--;
                            }
                            if (Screen.wasPressed(4) && menuSelected < menuItemCount - 1) {
                                menuSelected++;
                            }
                            // Level changes with keys 1 and 8 are blocked once a level has been
                            // entered.
                            if (Screen.wasPressed(1)) {
                                if (GameApp.selectedLevel > 0 && !GameApp.levelEntered) {
                                    GameApp.selectedLevel--;
                                }
                                break;
                            }
                            if (Screen.wasPressed(8) && GameApp.selectedLevel < 2 && GameApp.selectedLevel < 2 - GameApp.extraLevels && !(GameApp.levelEntered)) {
                                GameApp.selectedLevel++;
                            }
                        }
                    }
                    break;
                case 5:
                    // editing is only true in a frame where handleTouch2 matched a keypad area,
                    // because that method clears it at the start of each call.
                    if (editing) {
                        if (cursorIndex == 30) {
                            aimer.goToState(3);
                            break;
                        }
                        if (cursorIndex == 29) {
                            if (charPos < enteredText.length() - 1) {
                                charPos++;
                            }
                            break;
                        }
                        if (cursorIndex == 28) {
                            if (charPos > 0) {
                                charPos--;
                            }
                            break;
                        }
                        // Overwrites the character at charPos with the key from the touched row
                        // and column, then moves right. Example: cursor 23 uses keyRow3 with
                        // charSlot 3. Once charPos reaches the end, the cursor jumps to 30, the
                        // finish key.
                        if (charPos < enteredText.length()) {
                            String text = new StringBuffer().append("").append(enteredText).toString();
                            char[] keyRow = keyRow1;
                            if (cursorIndex > 9) {
                                keyRow = digitSet;
                            }
                            if (cursorIndex > 19) {
                                keyRow = keyRow3;
                            }
                            char newChar = keyRow[charSlot];
                            char[] tempArray = null;
                            (tempArray = text.toCharArray())[charPos] = newChar;
                            String updatedText = String.valueOf(tempArray);
                            enteredText = new StringBuffer().append("").append(updatedText).toString();
                            charPos++;
                        } else {
                            cursorIndex = 30;
                        }
                        break;
                    }
                    // With keys, 2 and 4 move the cursor by one within 0 to 29, key 1 moves up a
                    // row (30 goes to 25), and key 8 moves down a row, or to 30 from index 20 and
                    // above.
                    if (Screen.wasPressed(2)) {
                        if (cursorIndex > 0) {
                            cursorIndex--;
                        }
                        break;
                    }
                    if (Screen.wasPressed(4)) {
                        if (cursorIndex < 29) {
                            cursorIndex++;
                        }
                        break;
                    }
                    if (Screen.wasPressed(1)) {
                        if (cursorIndex > 9) {
                            if (cursorIndex == 30) {
                                cursorIndex = 25;
                            } else {
                                cursorIndex -= 10;
                            }
                        }
                        break;
                    }
                    if (Screen.wasPressed(8)) {
                        if (cursorIndex < 20) {
                            cursorIndex += 10;
                        } else {
                            cursorIndex = 30;
                        }
                    }
                    break;
            }
        }
        // Non-arcade modes end the aimer's turn each frame; arcade mode 3 instead adds frame time
        // to aimer.elapsedTime.
        if (!isArcadeMode()) {
            aimer.endTurn();
            return;
        }
        if (gameMode == 3) {
            Aimer a = aimer;
            a.elapsedTime += Application.frameDelta;
        }
    }

    /**
     * Turns a pointer press into a key press. The code comes from the first matching hit area,
     * from forced confirm cases, or from the level buttons; keypad taps in state 5 set the cursor
     * directly.
     */
    public final void handleTouch2() {
        editing = false;
        backPressed = false;
        // In arcade play a tap goes only to backRegion and returns before any key code is chosen.
        if (isArcadeMode() && aimer.state == 2 && Screen.wasPressed(0x800)) {
            backRegion.handleTap(AppCanvas.pointerX, AppCanvas.pointerY);
            return;
        }
        if (!isArcadeMode() && aimer.state == 2) {
            backPressed = true;
        }
        if (Screen.wasPressed(0x800)) {
            boolean touched = false;
            // hitAreas and animalSpeeds are parallel arrays; the first area that contains the
            // pointer supplies the code.
            for (int j = 0; j < hitAreas.length; j++) {
                if (isAreaTouched(hitAreas[j])) {
                    touched = true;
                    dragStartX = animalSpeeds[j];
                    break;
                }
            }
            // 53 is the key code of the '5' key
            if (aimer.state == 3) {
                touched = true;
                dragStartX = 53;
            }
            // Parsed as (state 4 and not closeOnPress) or state 1.
            if (aimer.state == 4 && !closeOnPress || aimer.state == 1) {
                if (GameApp.inMenu) {
                    if (!GameApp.paused && (aimer.state == 1 || !(GameApp.levelEntered))) {
                        // Tapping another level's button only selects it; tapping the button of
                        // the level already selected confirms it.
                        for (int j = 0; j < buttonRects.length; j++) {
                            if (isAreaTouched(buttonRects[j])) {
                                if (GameApp.selectedLevel == j) {
                                    touched = true;
                                    dragStartX = 53;
                                } else {
                                    GameApp.selectedLevel = j;
                                }
                            }
                        }
                    }
                } else {
                    touched = true;
                    dragStartX = 53;
                }
            }
            // isHovered lets the keypad react once per press until the release clears it.
            if (!isHovered) {
                isHovered = true;
                if (aimer.state == 5) {
                    // Every area is tested and the last match wins; charSlot is the column, so
                    // index 23 gives 3.
                    for (int j = 0; j < 31; j++) {
                        if (isAreaTouched(keyAreas[j])) {
                            cursorIndex = j;
                            charSlot = cursorIndex % 10;
                            editing = true;
                        }
                    }
                }
            }
            if (touched) {
                AppCanvas.dispatchKeyPressed(dragStartX);
            }
        }
        // The release is sent for whatever code dragStartX last held, whether or not a press was
        // dispatched.
        if (Screen.wasReleased(0x800)) {
            AppCanvas.dispatchKeyReleased(dragStartX);
            isHovered = false;
        }
    }
}
