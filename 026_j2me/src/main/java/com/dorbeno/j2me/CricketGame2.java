/*
 * Drives the menu front end of a cricket game: it builds every menu, hiscore table and info page
 * once in init, then routes key presses, menu selections and dialog results into screen changes
 * and game-state changes through GameApp. Progress lives in shared static state. opponentScores
 * holds three unlock levels (opponent, location, cup), which gate the menus and are written by
 * save and read by load. setCup pushes raised levels onto unlockQueue, and showNewUnlock pops them
 * one page at a time. Match results come back through onMatchEnded, beginMatch and
 * showSurvivalResult, which choose the next dialog or screen. Each frame, update advances
 * scrolling and sliding, and paint draws the background, highlight bars, lock icons, confetti and
 * soft-key strip around the active layer. loadMenu and unloadMenu load and free the menu's image
 * banks, guarded by the ready flag.
 */
package com.dorbeno.j2me;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class CricketGame2 extends GameScene {
    /**
     * Set by the constructor. The static showOpponentLocked reaches the dialog methods through
     * this field, so the screen must be constructed before that call.
     */
    public static CricketGame2 instance;

    // Game-mode flags
    public static int outcome = 0;
    public static int gameMode = 0;   // 0=quick match, 1=world tour, 2=practice, 3=survival
    /**
     * Set by the practice menu: 0 when BATTING is chosen, 1 when BOWLING is chosen.
     */
    public static int playerRole = 0;
    /**
     * Selected cup, 0 to 2. It indexes cupNames and cupFrames, sets the offset used by
     * opponentIndexFor, and decides when a tour is complete (tourStage == cupIndex + 2).
     */
    public static int cupIndex = 0;
    /**
     * Sound toggle. Flipped by the settings item and forced by dialog results 17 and 18, it is
     * passed to SoundManager.setEnabled and picks soundIcon frame 0 when on and 1 when off.
     */
    public static boolean optionFlag = false;
    /**
     * Saved and loaded with progress. When CONTINUE resumes a round, it decides between queuing
     * the location's music and stopping channel 0.
     */
    public static boolean soundEnabled = true;
    /**
     * Set true when a cup is started from cup select. It is cleared on cup win, abandon and
     * declined retry, and the cup-won page only advances the game state on confirm while it is
     * false.
     */
    public static boolean inGameMenu = false;
    /**
     * Only carried through save and load in this class.
     */
    public static boolean controlsFlag = true;
    public static boolean pausedFlag = false;
    /**
     * While true, a dialog shows OK and MORE soft keys, and key -22 sends result 16 straight to
     * onDialogResult instead of the normal key handling. showMainMenu resets it.
     */
    private boolean closeRequested = false;

    // ======= menu instances =======
    public static MenuList mainMenu = new MenuList();
    /**
     * Holds the OPTIONS title item. onItemSelected checks this list for the sound toggle.
     */
    private static MenuList settingsMenu = new MenuList();
    /**
     * Hiscores list: title, QUICK MATCH, SURVIVAL MODE, then the three cup rows at positions 3 to
     * 5, which drawMenuBars relies on.
     */
    private static MenuList modeMenu = new MenuList();
    /**
     * Help list (title, controls, credits, about), opened through helpItem.
     */
    public static MenuList optionsMenu = new MenuList();
    private static MenuItem worldHiscoresItem = new MenuItem(false);
    private static MenuItem hiscoresItem = new MenuItem(false);
    /**
     * The three cup rows of the hiscores list. Choosing one shows that cup's tour best margins, if
     * the cup is unlocked.
     */
    private static MenuItem[] quickMatchItems = {
        new MenuItem(true),
        new MenuItem(true),
        new MenuItem(true)
    };
    /**
     * Rows 2 and 1 of the hiscores list, which open the survival and quick-match tables.
     */
    private static MenuItem modeSurvival = new MenuItem(true);
    private static MenuItem modeQuick = new MenuItem(true);
    /**
     * Hiscore page container: hiscoreList header on top, tourList table below (see init).
     */
    public static Layout cupList = new Layout(2);
    /**
     * Three-column table filled in order: hiscorePortraits, hiscoreLabels, hiscoreScoreText.
     * prepareHiscoreLayout and showSurvivalHiscores resize the columns for each table.
     */
    public static Layout tourList = new Layout(1);
    /**
     * Header row: hiscoreTitle next to cupTile. When cupFrames exist the tile column is collapsed
     * to 0 before a table is shown.
     */
    public static Layout hiscoreList = new Layout(1);
    /**
     * Cells reused by all three hiscore pages. Each page clears and refills them before
     * cupList.layout().
     */
    private static Menu hiscoreTitle = new Menu();
    private static Menu hiscorePortraits = new Menu();
    private static Menu hiscoreLabels = new Menu();
    private static Menu hiscoreScoreText = new Menu();
    public static MenuList gameSelectMenu = new MenuList();
    public static MenuList practiceMenu = new MenuList();
    public static MenuList cupSelectMenu = new MenuList();
    /**
     * Built in init inside try blocks, so they stay null if their constructors throw.
     */
    public static WorldMapScreen tourScreen;
    public static LevelData opponentScreen;
    public static MatchSetup matchSetupScreen;
    /**
     * Cup-won page. Showing it runs showCupWon, and paint draws confetti over it.
     */
    public static Menu featureScreen = new Menu();
    public static Menu lostScreen = new Menu();
    public static Menu unlockScreen = new Menu();
    public static Menu survivalScreen = new Menu();
    private static ScorePanel controlsPanel = new ScorePanel();
    private static ScorePanel aboutPanel = new ScorePanel();
    public static Menu creditsScreen = new Menu();
    /**
     * Created on the first key press at the title screen. It is animated in and painted only while
     * mainMenu is active.
     */
    private static Sprite overlaySprite;
    public static Sprite2 menuBar;
    public static Sprite2 stickSprite;
    public static Sprite2 menuTitle;
    public static Sprite2 leftTri;
    public static Sprite2 rightTri;
    public static Sprite2 btSprite;
    public static Sprite2 lockSprite;
    public static Sprite2 rosetSprite;
    /**
     * Null when the cups bank lacks a "cup" sprite. Every use here checks it, and the hiscore
     * header then falls back to text only.
     */
    public static Sprite2 cupFrames;
    public static Sprite2 freddieSprite;
    public static Sprite2 overlayImage;
    /**
     * Four confetti looks. Spark i draws sprite i & 3, so the 30 sparks cycle through them.
     */
    public static Sprite2[] confettiSprites = new Sprite2[4];
    public static MenuItem continueItem;
    public static MenuItem startItem;
    private static MenuItem hiscoresMenuItem;
    private static MenuItem gameSelectItem;
    private static MenuItem startQuick;
    private static MenuItem startTour;
    private static MenuItem startPractice;
    private static MenuItem startSurvival;
    private static MenuItem practiceItem;
    private static MenuItem battingItem;
    private static MenuItem bowlingItem;
    private static MenuItem cupSelectItem;
    /**
     * Cup rows 1 to 3 of cupSelectMenu. Row 0 is the title, which is why paint and drawMenuBars
     * test i - 1 against the cup unlock level.
     */
    private static MenuItem[] cupItems;
    private static MenuItem optionsItem;
    private static MenuItem helpItem;
    private static MenuItem quitItem;
    private static MenuItem optionsCupItem;
    private static MenuItem volumeItem;
    private static MenuItem musicToggleItem;
    private static MenuItem soundToggleItem;
    private static Sprite soundIcon;
    private static MenuItem helpCupItem;
    private static MenuItem controlsItem;
    private static MenuItem tutorialItem;
    private static MenuItem creditsItem;
    private static MenuItem aboutItem;
    public static AnimBank menuBank;
    public static AnimBank menubarBank;
    public static AnimBank cupsBank;
    public static AnimBank posesBank;
    /**
     * Frame is set to the shown cup index in showCupHiscores, and cupTile.reset() refreshes the
     * tile.
     */
    public static Sprite cupSprite;
    public static MenuItem cupTile;
    /**
     * Y of the soft-key bar, centred in the strip at the bottom of the screen (computed in init).
     */
    public static int buttonY;
    /**
     * Holds the menu content top y (mainMenu.bounds.y), copied to every list and panel in init.
     */
    public static int contentX;
    /**
     * Holds the menu content height, shared by all lists and panels like the value above.
     */
    public static int contentY;
    /**
     * Width of the first location sprite frame, or 0 without location sprites; the portrait column
     * is this plus 8.
     */
    public static int portraitWidth;

    // Survival state
    public int survivalScore = 0;
    /**
     * True after a survival win that is not the final opponent. The next confirm on the survival
     * page then loads the next opponent instead of the lost dialog.
     */
    public boolean survivalAlive = false;
    /**
     * Rank from the survival table, -1 before any game. showLostDialog treats values below 1 as no
     * hiscore.
     */
    private int hiscoreRank = -1;

    /**
     * Indexed by cup number 0 to 2; the same order is used for cupItems, quickMatchItems and
     * cupFrames frames.
     */
    public static final String[] cupNames;
    /**
     * Screen to show once the unlock pages run out. It is null after a cup unlock, in which case
     * the game state advances instead.
     */
    private Callback pendingScreen;
    /**
     * Three unlock levels rather than scores: [0] highest opponent, [1] highest location, [2]
     * highest cup. They only grow through setCup and are persisted by save and load.
     */
    public static int[] opponentScores;
    /**
     * Stack of opponentScores indices raised by setCup. It is drained from the top by
     * showNewUnlock, one page per entry.
     */
    private static int[] unlockQueue;
    private static int unlockCount;

    /**
     * Direction of the hiscore column slide; it flips when hiscoreLabels can scroll no further.
     */
    private boolean sliderRight = true;
    /**
     * Millisecond clock wrapped to 0..1000, shared by update, updateTitle and the blinking title
     * prompt in paint.
     */
    private static int animTimer;
    /**
     * 16.16 fixed-point x of the selected item's highlight bar, kept between 0 and screenWidth <<
     * 16 by drawMenuBars.
     */
    public static int scrollOffset;
    /**
     * Cycles 0..500 ms; above 250 the confetti draw frame 1, otherwise frame 0.
     */
    private int sparkTimer = 0;
    /**
     * 30 confetti sparks, each {x, y} in 16.16 fixed point; sparkVel holds matching per-frame
     * velocities.
     */
    private int[][] sparkPos = new int[30][2];
    private int[][] sparkVel = new int[30][2];

    static {
        // Static initializers run in textual order, so modeMenu, settingsMenu, optionsMenu,
        // controlsPanel, creditsScreen and aboutPanel are already built when passed to MenuItem
        // here; moving this block above those fields would pass null.
        new MenuItem(false);
        continueItem = new MenuItem(true);
        startItem = new MenuItem(true);
        hiscoresMenuItem = new MenuItem(modeMenu);
        gameSelectItem = new MenuItem(false);
        practiceItem = new MenuItem(false);
        battingItem = new MenuItem(true);
        bowlingItem = new MenuItem(true);
        cupSelectItem = new MenuItem(false);
        cupItems = new MenuItem[] { new MenuItem(true), new MenuItem(true), new MenuItem(true) };
        optionsItem = new MenuItem(settingsMenu);
        helpItem = new MenuItem(optionsMenu);
        quitItem = new MenuItem(true);
        optionsCupItem = new MenuItem(false);
        volumeItem = new MenuItem(true);
        musicToggleItem = new MenuItem(true);
        soundToggleItem = new MenuItem(true);
        helpCupItem = new MenuItem(false);
        controlsItem = new MenuItem(controlsPanel);
        new MenuItem(false);
        tutorialItem = new MenuItem(true);
        creditsItem = new MenuItem(creditsScreen);
        aboutItem = new MenuItem(aboutPanel);
        cupTile = new MenuItem(false);
        cupNames = new String[] { "THE TRIALS", "CRICKET MASTERS", "THE CINDERS" };
        // Start with opponent 1, location 0 and cup 0 open; load replaces these with saved values.
        opponentScores = new int[] { 1, 0, 0 };
        // One slot per opponentScores index. setCup only pushes when a level rises.
        unlockQueue = new int[3];
        unlockCount = 0;
        animTimer = 0;
        scrollOffset = 0;
    }

    public CricketGame2() {
        CricketGame2.instance = this;
    }

    // ======= Game outcome handlers =======

    public final void onMatchEnded() {
        // For quick-match and tour games with outcome 0, the per-mode best-margin table is checked
        // first, and a new best interrupts the normal flow.
        if ((gameMode == 1 || gameMode == 0) && outcome == 0) {
            // Player runs minus opponent runs, e.g. 120 against 95 gives 25, shown as "+25 RUNS".
            int margin = CricketGame.currentMatch.scores[0] - CricketGame.currentMatch.scores[1];
            HiScoreTable table = gameMode == 1 ? GameApp.tourScores : GameApp.quickScores;
            if (table.qualifies(LevelData.opponentIndex, margin)) {
                // The dialog uses result 13, whose handler calls onMatchEnded again, so the tour,
                // lost or next-state handling below runs once the player dismisses the new-best
                // page.
                table.record(LevelData.opponentIndex, margin, CricketGame.locationIndex);
                openMenu("", 13, -1, true);
                // Leaves the soft-key strip (keyMask tall) free at the bottom.
                menu.bounds.height = GameView.screenHeight - keyMask;
                menu.addSprite(rosetSprite, 0);
                menu.addText(smallFont, "\n\nNEW PERSONAL BEST!\nAGAINST\n\n");
                menu.addSpriteRow(LevelData.vsSprite, 1);
                menu.addText(smallFont, "\n" + LevelData.opponentNames[LevelData.opponentIndex]
                        + "\n\n" + "WINNING MARGIN:");
                menu.addText(titleFont, "\n+" + margin + " RUNS");
                menu.layout();
                SoundManager.queueTrack(0, 4, false);
                return;
            }
        }
        // World tour: a draw counts as a win because the test is >=.
        if (gameMode == 1) {
            if (CricketGame.currentMatch.scores[0] >= CricketGame.currentMatch.scores[1]) {
                // The cup ends at stage cupIndex + 2, e.g. stage 2 for cup 0 and stage 4 for cup
                // 2.
                if (WorldMapScreen.tourStage == cupIndex + 2) {
                    if (cupIndex < 2) {
                        // Pushed in order cup, location, opponent, so showNewUnlock pops and shows
                        // the opponent first, then the location, then the cup. No new cup is
                        // unlocked after the last one.
                        setCup(2, cupIndex + 1);
                        setCup(1, WorldMapScreen.unlockedLocation());
                        setCup(0, opponentIndexFor(WorldMapScreen.tourStage + 1));
                    }
                    // Showing featureScreen runs showCupWon through onLayerShown; its confirm key
                    // then drains the unlock queue.
                    nextLayer = featureScreen;
                    inGameMenu = false;
                    applyNextLayer();
                } else {
                    // A mid-tour win unlocks the next location and opponent. If either level rose,
                    // the unlock pages come first; otherwise the map moves on one stage.
                    setCup(1, WorldMapScreen.unlockedLocation());
                    setCup(0, opponentIndexFor(WorldMapScreen.tourStage + 1));
                    if (showNewUnlock()) {
                        nextLayer = unlockScreen;
                        applyNextLayer();
                    } else {
                        tourScreen.setStage(WorldMapScreen.tourStage + 1);
                        nextLayer = tourScreen;
                        applyNextLayer();
                    }
                }
            } else {
                showLostDialog();
            }
        } else if (outcome != 0) {
            showLostDialog();
        } else {
            // Practice, survival and non-qualifying quick matches just advance the game state.
            GameApp.nextState();
        }
    }

    /**
     * Builds the retry dialog, where result 11 retries and result 12 goes back to game select.
     * Survival text depends on hiscoreRank, and elsewhere outcome 0 gives "YOU LOST" and any other
     * outcome gives "REMATCH".
     */
    private void showLostDialog() {
        openMenu("YOU LOST.\nRETRY?", 11, 12, true);
        menu.bounds.height = GameView.screenHeight - keyMask;
        menu.clear();
        if (gameMode == 3) {
            // rankFor gave no place (0 or the initial -1), so no hiscore message.
            if (hiscoreRank < 1) {
                menu.addSprite(freddieSprite, 0);
                menu.addText(smallFont, "\n\nNO HISCORE THIS TIME.\n\nRETRY?");
            } else {
                menu.addSprite(freddieSprite, 1);
                if (hiscoreRank == 1) {
                    menu.addText(smallFont, "\n\nYOU ARE @1\n\nPLAY AGAIN?");
                } else {
                    menu.addText(smallFont, "\n\nWELL DONE, YOU GOT HISCORE @"
                            + hiscoreRank + "!\nTHINK YOU CAN IMPROVE ON "
                            + survivalScore + " POINTS?\nHAVE ANOTHER GO?");
                }
            }
        } else if (outcome == 0) {
            menu.addSprite(freddieSprite, 0);
            menu.addText(titleFont, "\n\nYOU LOST. RETRY?");
        } else {
            menu.addSprite(btSprite, 0);
            menu.addText(titleFont, "\n\nREMATCH?");
        }
        menu.layout();
        // Restarts track 0 so the dialog has the menu music.
        SoundManager.queueTrack(0, 0, true);
    }

    /**
     * Called before a match starts. Quick-match and tour games with outcome 0 first show the
     * stored best margin against the chosen opponent; result 14 then starts the match.
     */
    public final void beginMatch() {
        HiScoreTable table;
        int margin;
        if (gameMode < 2 && outcome == 0) {
            table = gameMode == 1 ? GameApp.tourScores : GameApp.quickScores;
            margin = table.scoreOf(LevelData.opponentIndex);
            // Rank 0 is the case where the table has a stored margin to show; any other rank gets
            // the "NO HISCORE SET" text with the margin needed.
            if (table.rankOf(LevelData.opponentIndex) == 0) {
                openMenu("", 14, -1, true);
                menu.bounds.height = GameView.screenHeight - keyMask;
                menu.addSprite(rosetSprite, 0);
                menu.addText(smallFont, "\n\nYOUR PERSONAL BEST\nAGAINST\n\n");
                menu.addSpriteRow(LevelData.vsSprite, 1);
                menu.addText(smallFont, "\n" + LevelData.opponentNames[LevelData.opponentIndex]
                        + "\n\n" + "WINNING MARGIN:");
                menu.addText(titleFont, "\n+" + margin + " RUNS");
                menu.layout();
            } else {
                openMenu("", 14, -1, true);
                menu.bounds.height = GameView.screenHeight - keyMask;
                menu.addSprite(rosetSprite, 0);
                menu.addText(smallFont, "\n\nNO HISCORE SET\nAGAINST\n\n");
                menu.addSpriteRow(LevelData.vsSprite, 1);
                menu.addText(smallFont, "\n" + LevelData.opponentNames[LevelData.opponentIndex]
                        + "\n\n" + "WINNING MARGIN FOR HISCORE: +"
                        + margin + " RUNS");
                menu.layout();
            }
        } else {
            // Other modes skip the info page and start at once on the selected map location.
            GameApp.gameScreen.setSelection(WorldMapScreen.selectedLocation());
            GameApp.setState(2);
        }
    }

    // ======= initialization =======

    public final void init() {
        // Loads fonts and sprite banks, sizes every screen from the screen and sprite sizes,
        // builds the hiscore layouts, then fills the menus. Item labels need the fonts, so the
        // order of these steps matters.
        AnimBank bank;
        smallFont = new Font(bank = new AnimBank("/display-small.is.anim", true, true), "display-small");
        // The big font is optional: if its sprite is missing, titles reuse smallFont.
        titleFont = (bank = new AnimBank("/display-big.is.anim", true, true)).sprite("display-big") != null ? new Font(bank, "display-big") : smallFont;
        titleFont.spacing = 0;
        smallFont.spacing = 0;
        smallFont.anchor = 1;
        smallFont.direction = -1;

        menubarBank = new AnimBank("/menubars.is.anim", true, false);
        menuBar = menubarBank.sprite("bar");
        menuBank = new AnimBank("/menu.is.anim", true, false);
        menuTitle = menuBank.sprite("menu-title");
        frameSet = menuBank.sprite("button");
        digitSet = menuBank.sprite("button-icon");
        stickSprite = menuBank.sprite("stick");
        leftTri = menuBank.sprite("left-tri");
        rightTri = menuBank.sprite("right-tri");
        lockSprite = menuBank.sprite("lock");
        menuBank.sprite("tip");
        rosetSprite = menuBank.sprite("roset");
        btSprite = menuBank.sprite("bt");
        confettiSprites[0] = menuBank.sprite("confetti-1");
        confettiSprites[1] = menuBank.sprite("confetti-2");
        confettiSprites[2] = menuBank.sprite("confetti-3");
        confettiSprites[3] = menuBank.sprite("confetti-4");
        new Sprite(leftTri, 0);
        new Sprite(rightTri, 0);
        cupsBank = new AnimBank("/cups.is.anim", false, false);
        cupFrames = cupsBank.sprite("cup");
        posesBank = new AnimBank("/poses.is.anim", true, false);
        freddieSprite = posesBank.sprite("freddie");
        setBackground("/slglogo.png");
        // CONTINUE is visible only while a round is active; onLayerShown refreshes this each time
        // the main menu opens.
        continueItem.hidden = !CricketGame.isRoundActive();

        // Height of a soft-key button frame, used as the reserved strip at the screen bottom.
        keyMask = frameSet.frames[0].height;
        // Example: screen 320, title 40 and key strip 30 give y = 42 and height 320 - 42 - 30 + 4
        // = 252.
        mainMenu.bounds.y = menuTitle.frames[0].height + 2;
        mainMenu.bounds.height = GameView.screenHeight - mainMenu.bounds.y - keyMask + 4;
        contentX = mainMenu.bounds.y;
        contentY = mainMenu.bounds.height;

        // Every list and info panel shares the main menu's content area below the title graphic.
        optionsMenu.bounds.y = settingsMenu.bounds.y = modeMenu.bounds.y = practiceMenu.bounds.y
                = gameSelectMenu.bounds.y = cupSelectMenu.bounds.y = aboutPanel.bounds.y
                = controlsPanel.bounds.y = contentX;
        optionsMenu.bounds.height = settingsMenu.bounds.height = modeMenu.bounds.height = practiceMenu.bounds.height
                = gameSelectMenu.bounds.height = cupSelectMenu.bounds.height = aboutPanel.bounds.height
                = controlsPanel.bounds.height = contentY;

        creditsScreen.bounds.y = contentX;
        creditsScreen.bounds.height = contentY;
        // Full-screen pages start at the top and only leave the soft-key strip.
        featureScreen.bounds.height = lostScreen.bounds.height = unlockScreen.bounds.height
                = cupList.bounds.height = survivalScreen.bounds.height = GameView.screenHeight - keyMask + 4;

        // Centres the bar inside the key strip. Example: screen 320, button 30, bar 20 gives 290 +
        // 5 = 295.
        buttonY = GameView.screenHeight - frameSet.frames[0].height + (frameSet.frames[0].height - menuBar.frames[0].height) / 2;
        // Each screen is built separately, so one failing constructor leaves only that screen
        // null.
        try {
            tourScreen = new WorldMapScreen();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            opponentScreen = new LevelData();
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
        try {
            matchSetupScreen = new MatchSetup();
        } catch (Exception ex3) {
            ex3.printStackTrace();
        }

        // Created here rather than in the static block; loadMenuAssets, called below, gives them
        // labels, so it must run after these lines.
        startQuick = new MenuItem(true);
        startTour = new MenuItem(cupSelectMenu);
        startPractice = new MenuItem(practiceMenu);
        startSurvival = new MenuItem(true);
        if (cupFrames != null) {
            cupSprite = new Sprite(cupFrames, 0);
            cupTile.content = cupSprite;
        }

        hiscoreTitle.rows = 3;
        hiscoreTitle.addText(titleFont, "HISCORES\nTHE CINDERS");
        hiscoreTitle.layout();
        // With cup art, the header row is as tall as a cup frame. The table gets three opponent
        // rows, capped by what is left: for 30 px sprites and 150 px free, min(90, 150) = 90.
        if (cupFrames != null) {
            hiscoreList.add(hiscoreTitle, GameView.screenWidth - cupFrames.frames[1].width);
            hiscoreList.add(cupTile, cupFrames.frames[1].width);
            cupList.add(hiscoreList, cupFrames.frames[1].height);
            cupList.add(tourList, LevelData.opponentSprites.frames[0].height * 3
                    < GameView.screenHeight - keyMask + 4 - cupFrames.frames[1].height
                    ? LevelData.opponentSprites.frames[0].height * 3
                    : GameView.screenHeight - keyMask + 4 - cupFrames.frames[1].height);
        } else {
            // Without cup art, the title takes the full width and the header is two title lines
            // tall.
            hiscoreList.add(hiscoreTitle, GameView.screenWidth);
            cupList.add(hiscoreList, titleFont.lineHeight() * 2);
            if (LevelData.opponentSprites != null) {
                cupList.add(tourList, LevelData.opponentSprites.frames[0].height * 3
                        < GameView.screenHeight - keyMask + 4 - titleFont.lineHeight() * 2
                        ? LevelData.opponentSprites.frames[0].height * 3
                        : GameView.screenHeight - keyMask + 4 - titleFont.lineHeight() * 2);
            } else {
                cupList.add(tourList, GameView.screenHeight - keyMask + 4
                        - titleFont.lineHeight() * 2);
            }
        }

        // Single-row text blocks for the three table columns.
        hiscoreScoreText.rows = hiscoreLabels.rows = hiscorePortraits.rows = 1;
        portraitWidth = WorldMapScreen.locationSprites != null ? WorldMapScreen.locationSprites.frames[0].width : 0;
        tourList.add(hiscorePortraits, portraitWidth + 8);
        // Label column falls back to 64 px when there are no opponent sprites.
        int barWidth = LevelData.opponentSprites != null ? LevelData.opponentSprites.frames[0].width : 64;
        tourList.add(hiscoreLabels, barWidth);
        tourList.add(hiscoreScoreText, titleFont.measure("ABC").width);
        // Must follow the creation of startQuick and the other game-select items, since it sets
        // their content.
        loadMenuAssets();

        // Selection is matched by item identity. Paint and drawMenuBars rely on row positions (cup
        // rows at 1 to 3 in cup select and 3 to 5 in hiscores), so the order of these adds must
        // stay.
        mainMenu.addItem(continueItem);
        mainMenu.addItem(startItem);
        mainMenu.addItem(hiscoresMenuItem);
        mainMenu.addItem(helpItem);
        mainMenu.addItem(quitItem);
        gameSelectMenu.addItem(gameSelectItem);
        gameSelectMenu.addItem(startQuick);
        gameSelectMenu.addItem(startTour);
        gameSelectMenu.addItem(startSurvival);
        gameSelectMenu.addItem(startPractice);
        modeMenu.addItem(hiscoresItem);
        modeMenu.addItem(modeQuick);
        modeMenu.addItem(modeSurvival);
        modeMenu.addItem(quickMatchItems[0]);
        modeMenu.addItem(quickMatchItems[1]);
        modeMenu.addItem(quickMatchItems[2]);
        cupSelectMenu.addItem(cupSelectItem);
        cupSelectMenu.addItem(cupItems[0]);
        cupSelectMenu.addItem(cupItems[1]);
        cupSelectMenu.addItem(cupItems[2]);
        practiceMenu.addItem(practiceItem);
        practiceMenu.addItem(battingItem);
        practiceMenu.addItem(bowlingItem);
        settingsMenu.addItem(optionsCupItem);
        optionsMenu.addItem(helpCupItem);
        optionsMenu.addItem(controlsItem);
        optionsMenu.addItem(creditsItem);
        optionsMenu.addItem(aboutItem);
    }

    private void loadMenuAssets() {
        // Titles use titleFont and entries use smallFont, so the font order in init matters.
        continueItem.content = new Label(smallFont, "CONTINUE");
        startItem.content = new Label(smallFont, "START");
        hiscoresMenuItem.content = new Label(smallFont, "HISCORES");
        optionsItem.content = new Label(smallFont, "OPTIONS");
        helpItem.content = new Label(smallFont, "HELP");
        quitItem.content = new Label(smallFont, "QUIT");
        gameSelectItem.content = new Label(titleFont, "GAME SELECT");
        startQuick.content = new Label(smallFont, "QUICK MATCH");
        startTour.content = new Label(smallFont, "WORLD TOUR");
        startPractice.content = new Label(smallFont, "PRACTICE");
        startSurvival.content = new Label(smallFont, "SURVIVAL MODE");
        cupSelectItem.content = new Label(titleFont, "CUP SELECT");

        // Cup labels come from cupNames, so rows i and cup index i stay in step.
        for (int i = 0; i < 3; i++) {
            cupItems[i].content = new Label(smallFont, cupNames[i]);
        }
        practiceItem.content = new Label(titleFont, "PRACTICE");
        battingItem.content = new Label(smallFont, "BATTING");
        bowlingItem.content = new Label(smallFont, "BOWLING");
        worldHiscoresItem.content = new Label(titleFont, "HISCORES");
        hiscoresItem.content = new Label(titleFont, "HISCORES");
        for (int i = 0; i < 3; i++) {
            quickMatchItems[i].content = new Label(smallFont, cupNames[i]);
        }
        modeSurvival.content = new Label(smallFont, "SURVIVAL MODE");
        modeQuick.content = new Label(smallFont, "QUICK MATCH");
        optionsCupItem.content = new Label(titleFont, "OPTIONS");
        helpCupItem.content = new Label(titleFont, "HELP");
        controlsItem.content = new Label(smallFont, "CONTROLS");
        tutorialItem.content = new Label(smallFont, "TUTORIAL");
        aboutItem.content = new Label(smallFont, "ABOUT");

        // rows is set and the body cleared before adding, so rebuilding does not append a second
        // copy.
        controlsPanel.body.rows = 1;
        controlsPanel.body.clear();
        controlsPanel.body.addText(titleFont, "\nCONTROLS\n");
        controlsPanel.body.addText(smallFont,
                "\n\nMOVE BATTER:\nJOYSTICK OR 2468\n\nHIT BALL:\nFIRE OR 5\n\nAIM BAT:\nJOYSTICK OR 246\n\nBOWL:\nFIRE OR 5"
                        + "\n\nBOWL AIM:\nJOYSTICK OR 2468\n\nCATCH:\n5 OR FIRE\n\n");
        creditsItem.content = new Label(smallFont, "CREDITS");
        creditsScreen.rows = 1;
        buildCredits();
        aboutPanel.body.rows = 1;
        aboutPanel.body.clear();
        aboutPanel.body.addText(titleFont, "\nABOUT\n\n");
        // Version text is read from the MIDlet-Version application property at build time.
        aboutPanel.body.addText(smallFont,
                "\nFREDDIE FLINTOFF ALLROUND CRICKET\nV"
                        + ((MIDlet) FrameTimer.midlet).getAppProperty("MIDlet-Version")
                        + "\n\n\n");
        aboutPanel.body.addText(smallFont,
                "PUBLISHED BY NORTHWIND INTERACTIVE.\n\nCOPYRIGHT (C) 2006 NORTHWIND INTERACTIVE.\n\nDEVELOPED BY BLUEHILL STUDIO.\n\n\n");
        aboutPanel.body.addText(smallFont,
                "WWW.BLUEHILL-STUDIO.EXAMPLE\n\nWWW.NORTHWIND.EXAMPLE\n");
    }

    /**
     * Rebuilt on every showing by onLayerShown. clear() stops text piling up, and the completion
     * line reflects gameCompleted at that moment.
     */
    private static void buildCredits() {
        creditsScreen.clear();
        creditsScreen.addText(titleFont, "\n\n\n\n\n\n\n\n\n\n\n");
        creditsScreen.addText(titleFont, "FREDDIE FLINTOFF\n\n");
        creditsScreen.addText(smallFont, "ALLROUND CRICKET\n\n\n***\n\n\n\n");
        creditsScreen.addText(titleFont, "DEVELOPED BY BLUEHILL STUDIO");
        creditsScreen.addText(smallFont, "\n\n\n***\n\n\n\n");
        if (gameCompleted) {
            creditsScreen.addText(smallFont, "NICE WORK: YOU HAVE COMPLETED FREDDIE FLINTOFF ALL ROUND CRICKET!\n\n\n\n\n");
        }
        creditsScreen.addText(titleFont, "CREDITS\n\n\n\n");
        creditsScreen.addText(smallFont, "CODING\n\n");
        creditsScreen.addText(titleFont, "SAM CARTER\n\n\n\n");
        creditsScreen.addText(smallFont, "ART\n\n");
        creditsScreen.addText(titleFont, "JO BAKER\n\n\n\n");
        creditsScreen.addText(smallFont, "ANIMATION\n\n");
        creditsScreen.addText(titleFont, "LEE PARKER\n\n\n\n");
        creditsScreen.addText(smallFont, "SOUND\n\n");
        creditsScreen.addText(titleFont, "KIM HOLLAND\n\n\n\n");
        creditsScreen.addText(smallFont, "PRODUCER\n\n");
        creditsScreen.addText(titleFont, "PAT QUINN\n\n\n\n");
        creditsScreen.addText(smallFont, "QUALITY ASSURANCE\n\n");
        creditsScreen.addText(titleFont, "ROBIN HALE\nDANA WEST\nCASEY NORTH\nJESSE DRAKE\n\n\n\n\n\n\n\n\n\n\n\n");
    }

    private void startCareer() {
        // Passes false, so quick match and tour open the map (tour from stage 0) and survival
        // resets its run.
        resetState(false);
    }

    // ======= Screen methods =======

    public final void showSurvivalResult(boolean won) {
        // Stores the result first. A win over the final opponent clears it again below, which ends
        // the run.
        survivalAlive = won;
        survivalScreen.rows = 3;
        survivalScreen.clear();
        survivalScreen.addText(titleFont, "SURVIVAL MODE\n");
        survivalScreen.addText(smallFont, "OPPONENT " + LevelData.opponentIndex);
        if (won) {
            // Runs plus five per opponent index, e.g. 40 runs against opponent 3 adds 40 + 15 =
            // 55.
            survivalScore += CricketGame.currentMatch.scores[0] + LevelData.opponentIndex * 5;
            survivalScreen.addText(smallFont, "\n\nYOU BEAT " + LevelData.opponentNames[LevelData.opponentIndex]
                    + "!\n\n" + "SCORE: " + CricketGame.currentMatch.scores[0] + "\n"
                    + "SURVIVAL BONUS: +" + LevelData.opponentIndex * 5 + "\n\n");
            survivalScreen.addText(titleFont, "\nTOTAL SCORE: "
                    + survivalScore);
            // Beating the last name in opponentNames completes survival and records the total.
            if (LevelData.opponentIndex >= LevelData.opponentNames.length - 1) {
                survivalAlive = false;
                recordSurvivalScore();
                survivalScreen.addText(smallFont, "\n\nGAME COMPLETE!");
            }
        } else {
            // A loss keeps the runs but earns no bonus, and the run ends.
            survivalScore += CricketGame.currentMatch.scores[0];
            survivalScreen.addText(smallFont, "\n\nYOU WERE BEATEN BY "
                    + LevelData.opponentNames[LevelData.opponentIndex] + "!\n\n" + "SCORE: "
                    + CricketGame.currentMatch.scores[0]
                    + "\n" + "SURVIVAL BONUS: ZERO\n\n");
            survivalScreen.addText(titleFont, "\nTOTAL SCORE: "
                    + survivalScore);
            recordSurvivalScore();
            survivalScreen.addText(titleFont, "\n\nGAMEOVER");
        }
        survivalScreen.layout();
        // Confirming this page later either loads the next opponent or opens the lost dialog,
        // depending on survivalAlive.
        showLayer(survivalScreen);
    }

    /**
     * Asks the survival table where the total would rank and inserts it only for a rank above 0.
     * The rank is kept for showLostDialog's message.
     */
    private void recordSurvivalScore() {
        ScoreEntry entry = new ScoreEntry(survivalScore);
        entry.name = "YOU";
        int rank = GameApp.survivalScores.rankFor(entry);
        if (rank > 0) {
            GameApp.survivalScores.insert(entry);
        }
        this.hiscoreRank = rank;
    }

    private void showCupWon() {
        // Runs each time featureScreen is shown, so confetti restarts from above the screen.
        resetSparks();
        // Cup art lives in cupsBank, which unloadMenu frees, so it is reloaded before use.
        cupsBank.load();
        featureScreen.rows = 3;
        featureScreen.clear();
        featureScreen.addText(titleFont, "NICE ONE!\n\n");
        featureScreen.addSprite(freddieSprite, 1);
        if (cupFrames != null) {
            // Cup frames are indexed by cup number, like cupNames.
            featureScreen.addSprite(cupFrames, cupIndex);
        }
        featureScreen.addText(titleFont, "\n" + cupNames[cupIndex] + "\n\n");
        switch (cupIndex) {
            case 0:
                featureScreen.addText(smallFont, "THE TRIALS CUP IS YOURS. THIS HOWEVER, IS ONLY THE BEGINNING.");
                break;
            case 1:
                featureScreen.addText(smallFont, "YOU ARE THE CRICKET MASTER! BUT TO BE CHAMP YOU MUST STILL WIN THE CINDERS!");
                break;
            case 2:
                featureScreen.addText(smallFont, "YOU DID IT! FREDDIE IS UNDISPUTED CHAMPION!");
                break;
            default:
                break;
        }
        SoundManager.queueTrack(0, 1, true);
    }

    /**
     * Names the previous opponent as the one to beat, so opponentIdx must be at least 1.
     */
    public static void showOpponentLocked(int opponentIdx) {
        instance.openMenu(LevelData.opponentNames[opponentIdx] + " IS LOCKED.\n\nYOU MUST BEAT\n\n"
                + LevelData.opponentNames[opponentIdx - 1] + "\n\nIN THE WORLD TOUR TO UNLOCK HIM.", 3, -1, true);
    }

    /**
     * Pops one entry from unlockQueue and builds its page. It returns false only when the queue is
     * empty, so callers loop: each confirm shows the next page until this fails.
     */
    private boolean showNewUnlock() {
        if (unlockCount == 0) return false;
        unlockScreen.rows = 1;
        unlockScreen.clear();
        unlockScreen.addText(titleFont, "\n\n\nNEW FEATURE UNLOCKED!\n\n");
        // Decremented before reading, so the last pushed entry is shown first.
        unlockCount--;
        switch (unlockQueue[unlockCount]) {
            // Opponent unlock: its portrait and name come from the new level in opponentScores[0].
            // The map is shown after the queue empties.
            case 0:
                LevelData.opponentBank.load();
                unlockScreen.addText(smallFont, "\nOPPONENT\n\n");
                unlockScreen.addSpriteRow(LevelData.opponentSprites, opponentScores[0]);
                unlockScreen.addText(smallFont, "\n" + LevelData.opponentNames[opponentScores[0]]);
                this.pendingScreen = tourScreen;
                break;
            case 1:
                WorldMapScreen.locationBank.load();
                unlockScreen.addText(smallFont, "\nLOCATION\n\n");
                unlockScreen.addSpriteRow(WorldMapScreen.locationSprites, opponentScores[1]);
                unlockScreen.addText(smallFont, "\n" + WorldMapScreen.locationNames[opponentScores[1]]);
                this.pendingScreen = tourScreen;
                break;
            case 2:
                // Cup unlock: pendingScreen becomes null, so after the queue the game state
                // advances instead of reopening the map.
                unlockScreen.addText(smallFont, "\nCUP\n\n");
                if (cupFrames != null) {
                    unlockScreen.addSprite(cupFrames, opponentScores[2]);
                }
                unlockScreen.addText(smallFont, "\n" + cupNames[opponentScores[2]]);
                this.pendingScreen = null;
                break;
            default:
                break;
        }
        unlockScreen.layout();
        // Cup unlocks queue track 4. Others queue track 3 unless it is already current, so
        // back-to-back unlock pages do not restart it.
        if (unlockQueue[unlockCount] == 2) {
            SoundManager.queueTrack(0, 4, false);
        } else {
            if (SoundManager.currentTrack == 3) {
                return true;
            }
            SoundManager.queueTrack(0, 3, false);
        }
        return true;
    }

    private void showCupHiscores(int index) {
        // Row heights and column widths are set before any cells are filled.
        prepareHiscoreLayout();
        // Rows come from the cup's location list, one per stage.
        int count = WorldMapScreen.cupLocations[index].length;
        hiscorePortraits.clear();
        hiscoreLabels.clear();
        hiscoreScoreText.clear();
        // Set before the loop because opponentIndexFor reads cupIndex.
        cupIndex = index;
        String text = "";
        if (cupFrames != null) {
            cupSprite.frame = index;
            cupTile.reset();
        }
        hiscoreTitle.clear();
        hiscoreTitle.addText(titleFont, cupNames[index] + "\nHISCORES");
        hiscoreTitle.layout();
        hiscoreList.layout();
        // Each row pairs a location (sprite, or label text) with the opponent met there and their
        // best margin.
        for (int i = 0; i < count; i++) {
            int location = WorldMapScreen.cupLocations[index][i];
            if (WorldMapScreen.locationSprites != null) {
                hiscorePortraits.addSpriteRow(WorldMapScreen.locationSprites, location);
            } else {
                hiscorePortraits.addText(smallFont, WorldMapScreen.locationLabels[location] + "\n\n\n");
            }
            int oppIdx = opponentIndexFor(i);
            int rank = GameApp.tourScores.rankOf(oppIdx);
            int score = GameApp.tourScores.scoreOf(opponentIndexFor(i));
            // A margin is shown only for opponents already unlocked whose rank is 0; all others
            // show "??". Locked opponents also swap to the last sprite frame.
            if (oppIdx <= opponentScores[0] && rank == 0) {
                text = text + "+" + score;
            } else {
                // locked opponents show the last portrait frame
                if (oppIdx > opponentScores[0] && LevelData.opponentSprites != null) {
                    oppIdx = LevelData.opponentSprites.frameCount - 1;
                }
                text = text + "??";
            }
            if (LevelData.opponentSprites != null) {
                hiscoreLabels.addSpriteRow(LevelData.opponentSprites, oppIdx);
            } else {
                hiscoreLabels.addText(smallFont, LevelData.opponentNames[oppIdx] + "\n\n\n");
                text = text + "\n\n";
            }
        }
        hiscoreScoreText.addText(CricketGame.digitFont, text);
        hiscorePortraits.layout();
        hiscoreLabels.layout();
        hiscoreScoreText.layout();
        cupList.layout();
    }

    /**
     * Shared sizing for the cup and quick-match tables: rows are the opponent sprite height plus 4
     * (or one text line), and column widths follow sprites or measured text.
     */
    private static void prepareHiscoreLayout() {
        if (LevelData.opponentSprites != null) {
            hiscoreScoreText.height = hiscoreLabels.height = hiscorePortraits.height
                    = LevelData.opponentSprites.frames[0].height + 4;
        } else {
            hiscoreScoreText.height = hiscoreLabels.height = hiscorePortraits.height = smallFont.lineHeight();
        }
        if (LevelData.opponentSprites != null) {
            tourList.setColumn(0, portraitWidth + 8);
            tourList.setColumn(1, LevelData.opponentSprites.frames[0].width);
        } else {
            tourList.setColumn(0, smallFont.measure("AB").width);
            tourList.setColumn(1, smallFont.measure("ABCDEFGHIJ").width);
        }
        tourList.setColumn(2, titleFont.measure("ABC").width);
        if (cupFrames != null) {
            // With cup art, the title takes the full width and the cup tile column is collapsed to
            // 0.
            hiscoreList.setColumn(0, GameView.screenWidth);
            hiscoreList.setColumn(1, 0);
        }
    }

    private void showQuickMatchHiscores() {
        prepareHiscoreLayout();
        // Lists every unlocked opponent, at most 12: level 3 gives count 4.
        int count = opponentScores[0] + 1 < 12 ? opponentScores[0] + 1 : 12;
        hiscorePortraits.clear();
        hiscoreLabels.clear();
        hiscoreScoreText.clear();
        hiscoreTitle.clear();
        hiscoreTitle.addText(titleFont, "QUICK MATCH\nHISCORES");
        hiscoreTitle.layout();
        hiscoreList.layout();
        String text = "";
        for (int i = 0; i < count; i++) {
            // Counts down from count to 1, e.g. 4, 3, 2, 1. Index 0 is never listed.
            int oppIdx = count - i;
            int location = GameApp.quickScores.locationOf(oppIdx);
            if (WorldMapScreen.locationSprites != null) {
                hiscorePortraits.addSpriteRow(WorldMapScreen.locationSprites, location);
            } else {
                hiscorePortraits.addText(smallFont, WorldMapScreen.locationLabels[location] + "\n\n\n");
            }
            int score = GameApp.quickScores.scoreOf(oppIdx);
            int rank = GameApp.quickScores.rankOf(oppIdx);
            if (oppIdx <= opponentScores[0] && rank == 0) {
                text = text + "+" + score;
            } else {
                if (oppIdx > opponentScores[0] && LevelData.opponentSprites != null) {
                    oppIdx = LevelData.opponentSprites.frameCount - 1;
                }
                text = text + "??";
            }
            if (LevelData.opponentSprites != null) {
                hiscoreLabels.addSpriteRow(LevelData.opponentSprites, oppIdx);
            } else {
                hiscoreLabels.addText(smallFont, LevelData.opponentNames[oppIdx] + "\n\n\n");
                text = text + "\n\n";
            }
        }
        hiscoreScoreText.addText(CricketGame.digitFont, text);
        hiscorePortraits.layout();
        hiscoreLabels.layout();
        hiscoreScoreText.layout();
        cupList.layout();
    }

    private static void showSurvivalHiscores() {
        // Plain text table: rank column wide enough for "88", score column for "888", name column
        // for "ABCDE".
        hiscoreScoreText.height = hiscoreLabels.height = hiscorePortraits.height = CricketGame.digitFont.lineHeight();
        tourList.setColumn(0, CricketGame.digitFont.measure("88").width);
        tourList.setColumn(1, CricketGame.digitFont.measure("888").width);
        tourList.setColumn(2, titleFont.measure("ABCDE").width);
        if (cupFrames != null) {
            hiscoreList.setColumn(0, GameView.screenWidth);
            hiscoreList.setColumn(1, 0);
        }
        hiscorePortraits.clear();
        hiscoreLabels.clear();
        hiscoreScoreText.clear();
        hiscoreTitle.clear();
        hiscoreTitle.addText(titleFont, "SURVIVAL MODE\nHISCORES");
        hiscoreTitle.layout();
        hiscoreList.layout();
        // Fixed ranks 1 to 10 in the first column. hiscoreLabels takes the score text and
        // hiscoreScoreText the names, matching the widths set above.
        hiscorePortraits.addText(CricketGame.digitFont, "1\n2\n3\n4\n5\n6\n7\n8\n9\n10");
        hiscoreScoreText.addText(titleFont, GameApp.survivalScores.namesText());
        hiscoreLabels.addText(CricketGame.digitFont, GameApp.survivalScores.scoresText());
        hiscorePortraits.layout();
        hiscoreLabels.layout();
        hiscoreScoreText.layout();
        cupList.layout();
    }

    /**
     * Maps a stage within the current cup to an opponent index. Stage 0 gives 1 for cup 0, 4 for
     * cup 1 and 8 for cup 2.
     */
    public static int opponentIndexFor(int i) {
        i++;
        if (cupIndex == 0) return i;
        if (cupIndex == 1) return i + 3;
        return i + 3 + 4;
    }

    // ======= menu lifecycle =======

    public final void showTitle() {
        // Marks loading while the title image replaces the background; ready then lets keys and
        // paint through.
        GameApp.loading = true;
        background = null;
        FrameTimer.resetClock();
        setBackground("/title.png");
        // Bit 4 makes any key go back in the menu state; the title state itself is handled at the
        // top of keyPressed.
        inputFlags = 4;
        ready = true;
    }

    /**
     * Frees the menu's banks and images before gameplay. The ready flag makes a second call a
     * no-op, and loadMenu reverses it.
     */
    public final void unloadMenu() {
        if (ready) {
            ready = false;
            GameApp.loading = true;
            FrameTimer.sync();
            if (activeLayer != null) {
                activeLayer.unload();
            }
            cupsBank.unload();
            menuBank.unload();
            if (menuBar != null) {
                menuBar.setCacheMode(0, 2);
            }
            if (overlayImage != null) {
                overlayImage.unload();
            }
            WorldMapScreen.locationBank.unload();
            LevelData.opponentBank.unload();
            // When retainMenuBackground is set the background image stays loaded, and loadMenu
            // then skips reloading it.
            if (!CricketGame.retainMenuBackground) {
                background = null;
            }
            FrameTimer.sync();
        }
    }

    /**
     * Reloads what unloadMenu freed and sets ready only at the end, so keys and paint stay blocked
     * while loading.
     */
    public final void loadMenu() {
        if (!ready) {
            GameApp.loading = true;
            FrameTimer.sync();
            if (background == null) {
                setBackground("/menu_bg.png");
            }
            if (overlayImage != null) {
                overlayImage.load();
            }
            menuBank.load();
            if (menuBar != null) {
                menuBar.setCacheMode(0, 4);
            }
            FrameTimer.sync();
            ready = true;
        }
    }

    public final void showMainMenu() {
        // Clears the OK/MORE dialog mode so later dialogs use YES/NO or OK keys.
        closeRequested = false;
        super.switchLayer(mainMenu);
        // Fill colour paint uses when no background image is loaded.
        backColor = 4673145;
        // restart the menu track when sound is on and another track is playing
        if (optionFlag && SoundManager.currentTrack != 0) {
            SoundManager.queueTrack(0, 0, true);
        }
    }

    /**
     * Raises one unlock level and queues its page. A value that is equal or lower changes nothing,
     * so repeat wins queue no duplicate pages.
     */
    private static void setCup(int idx, int value) {
        if (opponentScores[idx] < value) {
            unlockQueue[unlockCount++] = idx;
            opponentScores[idx] = value;
        }
    }

    /**
     * wasOver true means a retry: quick match and tour keep their place, and survival restarts
     * from opponent 1 with score 0.
     */
    private void resetState(boolean wasOver) {
        if (gameMode == 1 && !wasOver) {
            tourScreen.setStage(0);
        }
        if (gameMode < 3 && !wasOver) {
            nextLayer = tourScreen;
            applyNextLayer();
        } else if (gameMode == 3) {
            survivalScore = 0;
            WorldMapScreen.tourStage = 0;
            LevelData.opponentIndex = 1;
            LevelData.loadOpponent();
        }
    }

    /**
     * Sets up a layer as it appears, mainly its inputFlags: bit 1 shows BACK, bit 2 shows SELECT
     * or OK, and bit 4 makes any key go back. The checks run in order, so later matches override
     * earlier ones; for example aboutPanel first gets the ScorePanel value, then 1.
     */
    public final void onLayerShown(Callback target) {
        if (target == mainMenu) {
            // The START label switches to RESTART while a round is active, and the list is rebuilt
            // to pick up the hidden CONTINUE item.
            continueItem.hidden = !CricketGame.isRoundActive();
            ((Label) startItem.content).setText(CricketGame.isRoundActive() ? "RESTART" : "START");
            mainMenu.rebuild();
        }
        if (target instanceof MenuList) {
            MenuList list = (MenuList) target;
            // No row is highlighted until the player moves.
            list.selectedIndex = -1;
            list.activate();
            inputFlags = list == mainMenu ? 2 : 3;
        }
        if (target instanceof ScorePanel || target instanceof Menu) {
            inputFlags = gameCompleted ? 2 : 1;
        }
        if (target == matchSetupScreen) inputFlags = 4;
        if (target == aboutPanel || target == controlsPanel) inputFlags = 1;
        if (target == creditsScreen) {
            inputFlags = gameCompleted ? 2 : 1;
            buildCredits();
        }
        if (target == cupList) inputFlags = 1;
        if (target == menu) {
            // Dialogs always allow OK; BACK only when a cancel result exists (cancelAction not
            // -1).
            inputFlags = 2 | (cancelAction == -1 ? 0 : 1);
        }
        if (target == tourScreen) {
            // The tour map handles its own keys and shows no soft keys; other modes get BACK and
            // SELECT.
            inputFlags = (gameMode == 1) ? 0 : 3;
        }
        if (target == opponentScreen) {
            inputFlags = 4;
        }
        if (target == featureScreen) {
            showCupWon();
            inputFlags = 2;
        }
        if (target == survivalScreen) {
            inputFlags = 2;
        }
        if (target == unlockScreen) {
            inputFlags = 2;
        }
    }

    /**
     * Ignores keys until the timer runs, assets are ready and nothing is loading. Exceptions are
     * caught and printed, so one bad key cannot stop the loop.
     */
    public final void keyPressed(int key) {
        try {
            if (!FrameTimer.active || !ready || GameApp.loading) {
                return;
            }
            // In OK/MORE dialog mode this key sends result 16 and bypasses the base handler.
            if (activeLayer == menu && closeRequested && key == -22) {
                onDialogResult(16);
                return;
            }
            super.keyPressed(key);
            // The first key at the title swaps in the menu background and overlay, then advances
            // to the menu state.
            if (GameApp.state == 0 && GameView.keyState != 0) {
                background = null;
                setBackground("/menu_bg.png");
                overlayImage = Sprite2.fromImage("/menu_overlay.png");
                overlaySprite = new Sprite(overlayImage, 0);
                GameApp.nextState();
                return;
            }
            if (GameApp.state == 1) {
                // Screens with bit 4 set go back on any key; match setup and opponent screens are
                // excluded because they handle their own keys.
                if ((inputFlags & 4) != 0 && GameView.keyState != 0 && activeLayer != matchSetupScreen
                        && activeLayer != opponentScreen) {
                    goBack();
                }
                // On cup-won confirm: show any queued unlock first; after the last cup, roll the
                // credits; otherwise advance the game state when inGameMenu is false.
                if (activeLayer == featureScreen && (GameView.keyState & 0x210) != 0) {
                    if (showNewUnlock()) {
                        transitionTo(unlockScreen);
                    } else if (cupIndex == 2) {
                        showLayer(creditsScreen);
                    } else if (!inGameMenu) {
                        GameApp.nextState();
                    }
                }
                if (activeLayer == lostScreen && (GameView.keyState & 0x210) != 0) {
                    // Closing the lost page restarts the current mode from its map.
                    popLayer();
                    resetState(false);
                }
                if (activeLayer == survivalScreen && (GameView.keyState & 0x210) != 0) {
                    // A live survival run moves to the next stage and opponent; a finished run
                    // gets the retry dialog.
                    if (survivalAlive) {
                        if (gameMode == 3) {
                            WorldMapScreen.tourStage++;
                            LevelData.opponentIndex++;
                            LevelData.loadOpponent();
                        }
                    } else {
                        showLostDialog();
                    }
                }
                // Each confirm pops the next unlock page. When the queue is empty, the map
                // advances one stage if a pending screen is set, otherwise the game state moves
                // on.
                if (activeLayer == unlockScreen && (GameView.keyState & 0x210) != 0) {
                    if (showNewUnlock()) {
                        transitionTo(unlockScreen);
                        return;
                    }
                    if (pendingScreen != null) {
                        tourScreen.setStage(WorldMapScreen.tourStage + 1);
                        transitionTo(pendingScreen);
                        return;
                    }
                    GameApp.nextState();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ignores selections while the menu is in its transition state and transitionState is not 1,
     * so taps during an animation do nothing.
     */
    public final void onItemSelected(Callback layer, MenuItem item) {
        if (transitionState != 1 && GameApp.state == 1) {
            return;
        }
        if (layer == mainMenu) {
            if (item == continueItem && CricketGame.isRoundActive()) {
                // An abandoned match returns to the tour map and schedules event 6 after 2500 ms.
                // Otherwise the round resumes with the location's music, or with silence when
                // sound is off.
                if (CricketGame.matchAbandoned) {
                    transitionTo(tourScreen);
                    scheduleEvent(6, 2500);
                } else {
                    if (soundEnabled) {
                        SoundManager.queueTrack(0, 5 + CricketGame.locationIndex, true);
                    } else {
                        SoundManager.stop(0);
                    }
                    GameApp.setState(2);
                }
            }
            if (item == startItem) {
                if (CricketGame.isRoundActive()) {
                    // Restarting over an active round asks first: result 4 abandons it and result
                    // 5 keeps it.
                    openMenu("STARTING A NEW GAME WILL END PREVIOUS GAME, ARE YOU SURE?", 4, 5, true);
                } else {
                    transitionTo(gameSelectMenu);
                }
            }
            if (item == quitItem) {
                // Result 2 exits and result 3 does nothing.
                openMenu("ARE YOU SURE YOU WANT TO QUIT?", 2, 3, false);
            }
        }
        if (layer == modeMenu) {
            // The hiscore pages draw cup, opponent and location sprites, so the banks are loaded
            // before building them.
            cupsBank.load();
            LevelData.opponentBank.load();
            WorldMapScreen.locationBank.load();
            for (int i = 0; i < 3; i++) {
                if (item == quickMatchItems[i]) {
                    // Cup i is open when i is at or below the cup level. The locked message names
                    // cup i - 1, which is only reached for i of 1 or more while the level is not
                    // negative.
                    if (i <= opponentScores[2]) {
                        showCupHiscores(i);
                        transitionTo(cupList);
                    } else {
                        openMenu(cupNames[i] + " IS LOCKED.\n\nYOU MUST COMPLETE "
                                + cupNames[i - 1] + " TO UNLOCK IT.", 3, -1, false);
                    }
                }
            }
            if (item == modeSurvival) {
                showSurvivalHiscores();
                transitionTo(cupList);
            }
            if (item == modeQuick) {
                showQuickMatchHiscores();
                transitionTo(cupList);
            }
        }
        if (layer == gameSelectMenu) {
            if (item == startQuick) {
                gameMode = 0;
                startCareer();
            }
            // Tour and practice only record the mode here; startCareer runs later from
            // cupSelectMenu or practiceMenu.
            if (item == startTour) {
                gameMode = 1;
            }
            if (item == startPractice) {
                gameMode = 2;
            }
            if (item == startSurvival) {
                gameMode = 3;
                startCareer();
            }
        }
        if (layer == cupSelectMenu) {
            for (int i = 0; i < 3; i++) {
                if (item == cupItems[i]) {
                    // Starting a cup resets its stage and marks inGameMenu before opening the map.
                    if (i <= opponentScores[2]) {
                        cupIndex = i;
                        inGameMenu = true;
                        WorldMapScreen.tourStage = 0;
                        startCareer();
                    } else {
                        openMenu(cupNames[i] + " IS LOCKED.\n\nYOU MUST COMPLETE "
                                + cupNames[i - 1] + " TO UNLOCK IT.", 3, -1, false);
                    }
                }
            }
        }
        if (layer == practiceMenu) {
            if (item == battingItem) {
                playerRole = 0;
            }
            if (item == bowlingItem) {
                playerRole = 1;
            }
            // Any practice row, including the title row, starts the career with the current
            // playerRole.
            startCareer();
        }
        if (layer == settingsMenu && item == soundToggleItem) {
            // Toggles sound, updates the icon, and restarts track 0 so the change is heard at
            // once.
            optionFlag = !optionFlag;
            soundIcon.frame = optionFlag ? 0 : 1;
            SoundManager.setEnabled(optionFlag);
            SoundManager.queueTrack(0, 0, true);
        }
    }

    public final void update() {
        super.update();
        // Wraps the clock to 0..1000 ms so the blink and repaint tests in updateTitle and paint
        // keep cycling.
        animTimer += FrameTimer.frameMillis;
        if (animTimer > 1000) {
            animTimer -= 1000;
        }
        if (activeLayer instanceof ScorePanel) {
            ScorePanel panel = (ScorePanel) activeLayer;
            // frameDelta * 8388608 >> 16 is frameDelta * 128. The sign branch keeps the shift
            // symmetric for negative values.
            int step = ((FrameTimer.frameDelta ^ 0x800000) & 0x8000000) != 0
                    ? -(int) (-FrameTimer.frameDelta * 8388608L >> 16)
                    : (int) (FrameTimer.frameDelta * 8388608L >> 16);
            // Keys in bit 1 scroll the body one way and keys in bit 8 the other; the scroll bar
            // then mirrors the body's position.
            if ((GameView.keyState & 1) != 0) {
                panel.body.scroll(step);
            } else if ((GameView.keyState & 8) != 0) {
                panel.body.scroll(-step);
            }
            panel.scrollBar.setOffset(-panel.body.scrollPos);
        }
        // credits scroll up by themselves and close when they reach the end
        if (activeLayer == creditsScreen && !((Menu) activeLayer)
                .scroll(-(((FrameTimer.frameDelta ^ 0x200000) & 0x8000000) != 0
                        ? -(int) (-FrameTimer.frameDelta * 2097152L >> 16)
                        : (int) (FrameTimer.frameDelta * 2097152L >> 16)))) {
            goBack();
        }
        // hiscore columns slide back and forth when they don't fit
        if (activeLayer == cupList && cupList.bounds.height < hiscorePortraits.contentBounds.height + 32) {
            // frameDelta * 1048576 >> 16 is frameDelta * 16 per frame.
            int step = ((FrameTimer.frameDelta ^ 0x100000) & 0x8000000) != 0
                    ? -(int) (-FrameTimer.frameDelta * 1048576L >> 16)
                    : (int) (FrameTimer.frameDelta * 1048576L >> 16);
            if (sliderRight) {
                step = -step;
            }
            hiscorePortraits.scroll(step);
            // When the labels column reaches an end, the direction flips for the next frame. All
            // three columns move by the same step so rows stay aligned.
            if (!hiscoreLabels.scroll(step)) {
                sliderRight = !sliderRight;
            }
            hiscoreScoreText.scroll(step);
        }
        GameView.repaint();
    }

    public final void onDialogResult(int action) {
        // The base handler runs first, so the dialog is closed before the result is acted on.
        super.onDialogResult(action);
        switch (action) {
            case 2:
                FrameTimer.exit();
                return;
            case 3:
                return;
            case 4:
                CricketGame.matchAbandoned = true;
                inGameMenu = false;
                nextLayer = gameSelectMenu;
                applyNextLayer();
                startTransition(0);
                return;
            case 5:
                if (CricketGame.resumable && !CricketGame.matchAbandoned) {
                    GameApp.setState(2);
                    return;
                }
                return;
            case 6:
                tourScreen.continueTour();
                return;
            case 7:
                tourScreen.advanceTour();
                return;
            case 10:
                goBack();
                return;
            case 11:
                // Retry keeps the mode's place (wasOver true) and replays at the same location.
                resetState(true);
                GameApp.gameScreen.setSelection(CricketGame.locationIndex);
                GameApp.setState(2);
                return;
            case 12:
                inGameMenu = false;
                GameApp.nextState();
                nextLayer = gameSelectMenu;
                applyNextLayer();
                return;
            case 13:
                // Dismissing the new-best page re-runs onMatchEnded for the tour, lost or
                // next-state handling.
                onMatchEnded();
                return;
            case 14:
                GameApp.gameScreen.setSelection(WorldMapScreen.selectedLocation());
                GameApp.setState(2);
                return;
            case 17:
                // Results 17 and 18 force sound on or off and then fall through to showMainMenu;
                // every other case returns without changing the layer.
                optionFlag = true;
                soundIcon.frame = optionFlag ? 0 : 1;
                SoundManager.setEnabled(optionFlag);
                SoundManager.queueTrack(0, 0, true);
                break;
            case 18:
                optionFlag = false;
                soundIcon.frame = optionFlag ? 0 : 1;
                SoundManager.setEnabled(optionFlag);
                break;
            default:
                return;
        }
        showMainMenu();
    }

    /**
     * Schedules event 1 when the animation for a transition phase ends. Phase 0 brings list items
     * in, phase 2 sends them out around the selected row, and phase 3 sends them out in reverse
     * order.
     */
    public final void startTransition(int phase) {
        super.startTransition(phase);
        int event;
        int delay;
        switch (phase) {
            case 0:
                if (activeLayer instanceof MenuList) {
                    MenuList list = (MenuList) activeLayer;
                    list.rebuild();
                    int index;
                    for (index = 0; index < list.items.size(); index++) {
                        MenuItem item = (MenuItem) list.items.elementAt(index);
                        // Items start 75 ms apart and each takes 250 ms. The main menu uses a
                        // different animation type (17) from the other lists (16).
                        animate(item, list == mainMenu ? 17 : 16, index * 75, 250);
                    }
                    // Fires when the last item finishes: five items give 4 * 75 + 250 = 550 ms.
                    scheduleEvent(1, (index - 1) * 75 + 250);
                    if (list == mainMenu && overlaySprite != null) {
                        // The main-menu overlay sits 8 scaled pixels from the left, centred in the
                        // content area, and fades in over 500 ms.
                        overlaySprite.bounds.x = GameView.scaleX(8);
                        overlaySprite.bounds.y = contentX + (contentY - overlayImage.frames[0].height) / 2;
                        animate(overlaySprite, 16, 0, 500);
                        return;
                    }
                    return;
                }
                if (activeLayer == cupList) {
                    event = 1;
                    delay = 0;
                    break;
                }
                if (activeLayer == tourScreen) {
                    // The map runs its own intro, given 750 ms before event 1.
                    tourScreen.startIntro();
                    event = 1;
                    delay = 750;
                    break;
                }
                event = 1;
                delay = 0;
                break;
            case 1:
                return;
            case 2:
                if (activeLayer instanceof MenuList) {
                    MenuList list = (MenuList) activeLayer;
                    list.rebuild();
                    // span is the larger distance to either end. With 5 items and row 1 selected,
                    // span is 4, so row 4 starts at 75 ms and row 0 at 225 ms: far rows leave
                    // first.
                    int span = list.selectedIndex > list.items.size() - list.selectedIndex
                            ? list.selectedIndex : list.items.size() - list.selectedIndex;
                    for (int i = 0; i < list.items.size(); i++) {
                        MenuItem item = (MenuItem) list.items.elementAt(i);
                        if (list.selectedIndex != i) {
                            animate(item, 33, (span - (list.selectedIndex - i < 0
                                    ? -(list.selectedIndex - i) : list.selectedIndex - i)) * 75, 250);
                        }
                    }
                    event = 1;
                    // Waits for the latest item: span * 75 + 250 ms.
                    delay = span * 75 + 250;
                    break;
                }
                if (activeLayer == tourScreen) {
                    tourScreen.startOutro();
                    event = 1;
                    delay = 750;
                    break;
                }
                event = 1;
                delay = 0;
                break;
            case 3:
                if (activeLayer instanceof MenuList) {
                    MenuList list = (MenuList) activeLayer;
                    list.rebuild();
                    int index;
                    for (index = 0; index < list.items.size(); index++) {
                        MenuItem item = (MenuItem) list.items.elementAt(index);
                        // Delays run from the bottom: the last row starts at once and the first
                        // row starts last.
                        animate(item, 32, (list.items.size() - index - 1) * 75, 250);
                    }
                    event = 1;
                    delay = (index - 1) * 75 + 250;
                    break;
                }
                // Only the tour map needs outro time; every other non-list layer fires event 1 at
                // once.
                if (activeLayer == cupList || activeLayer != tourScreen) {
                    event = 1;
                    delay = 0;
                    break;
                }
                tourScreen.startOutro();
                event = 1;
                delay = 750;
                break;
            default:
                return;
        }
        scheduleEvent(event, delay);
    }

    /**
     * Triggers a repaint when the clock crosses 500 ms and again when it wraps at 1000 ms, which
     * toggles the blinking prompt that paint shows above 500. With no background it moves straight
     * to the next state.
     */
    public final void updateTitle() {
        if (background != null) {
            if (animTimer < 500 && animTimer + FrameTimer.frameMillis > 500) {
                GameView.repaint();
            }
            animTimer += FrameTimer.frameMillis;
            if (animTimer > 1000) {
                animTimer -= 1000;
                GameView.repaint();
            }
        } else {
            GameApp.nextState();
        }
    }

    /**
     * Draws only when ready and not loading. In the menu state the layers are drawn back to front:
     * background, title and bars, confetti, layer content, overlay, locks, then soft keys.
     */
    public final void paint(Graphics graphics) {
        if (ready && !GameApp.loading) {
            if (GameApp.state == 1 && menuBar != null) {
                if (background != null) {
                    graphics.drawImage(background, 0, 0, 20);
                } else {
                    graphics.setColor(backColor);
                    graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                }
                // Lists and the about, controls and credits pages share the title graphic; only
                // lists get highlight bars.
                if (activeLayer != null && activeLayer instanceof MenuList || activeLayer == aboutPanel
                        || activeLayer == controlsPanel || activeLayer == creditsScreen) {
                    menuTitle.draw(graphics, 0, 0, 2);
                    if (activeLayer instanceof MenuList) {
                        drawMenuBars(graphics, (MenuList) activeLayer);
                    }
                }
                if (activeLayer == featureScreen) {
                    drawConfetti(graphics);
                }
                super.paint(graphics);
                if (overlaySprite != null && activeLayer == mainMenu) {
                    overlaySprite.paint(graphics);
                }
                // Lock icons are drawn only while transitionState is 1.
                if (transitionState == 1) {
                    if (activeLayer == cupSelectMenu) {
                        Vector items = ((MenuList) activeLayer).items;
                        for (int i = 0; i < items.size(); i++) {
                            // Cup row i is locked when i - 1 is above the cup level, because row 0
                            // is the title.
                            if (i - 1 > opponentScores[2]) {
                                MenuItem item = (MenuItem) items.elementAt(i);
                                lockSprite.draw(graphics, 0, GameView.screenWidth - lockSprite.frames[0].width >> 1,
                                        item.bounds.y + (item.bounds.height - lockSprite.frames[0].height >> 1));
                            }
                        }
                    }
                    // Locks the map's third button when the selected location is above the
                    // unlocked location level.
                    if (activeLayer == tourScreen && WorldMapScreen.selectedLocation() > opponentScores[1]) {
                        Widget button = tourScreen.buttons[2];
                        lockSprite.draw(graphics, 0, GameView.screenWidth - lockSprite.frames[0].width >> 1,
                                button.bounds.y + (button.bounds.height - lockSprite.frames[0].height >> 1));
                    }
                }
                drawSoftKeys(graphics);
                return;
            }
            // The title screen shows the prompt only in the second half of each second, centred at
            // a scaled y of 200.
            if (GameApp.state == 0) {
                super.paint(graphics);
                if (animTimer > 500) {
                    int width = smallFont.measure("PRESS ANY KEY").width;
                    smallFont.drawString(graphics, "PRESS ANY KEY", (GameView.screenWidth - width) / 2,
                            GameView.scaleY(200), GameView.defaultAnchor);
                }
            }
        }
    }

    /**
     * Draws a bar behind every visible item. The selected row gets a scrolling bar, locked cup
     * rows get frame 2, and all others get frame 0; bars are centred vertically on their items.
     */
    public static void drawMenuBars(Graphics graphics, MenuList list) {
        Vector items = list.items;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if (!item.hidden) {
                // scroll the highlight bar and wrap it around the screen width (16.16 fixed point)
                scrollOffset += FrameTimer.frameDelta * 10;
                // The two loops wrap the offset into 0..screenWidth << 16, e.g. a screen 240 wide
                // keeps x between 0 and 240 px.
                while (scrollOffset < 0) {
                    scrollOffset += (GameView.screenWidth < 0 ? -(-GameView.screenWidth << 16) : GameView.screenWidth << 16) + 1;
                }
                while (scrollOffset > (GameView.screenWidth < 0 ? -(-GameView.screenWidth << 16) : GameView.screenWidth << 16)) {
                    scrollOffset -= (GameView.screenWidth < 0 ? -(-GameView.screenWidth << 16) : GameView.screenWidth << 16) + 1;
                }
                // Two copies, the second one screenWidth to the left, so the wrapping bar always
                // covers the row; x 100 on a 240 screen draws at 100 and -140.
                if (i == list.selectedIndex) {
                    menuBar.draw(graphics, 1, scrollOffset < 0 ? -(-scrollOffset >> 16) : scrollOffset >> 16,
                            item.bounds.y - (menuBar.frames[0].height - item.bounds.height) / 2);
                    menuBar.draw(graphics, 1, (scrollOffset < 0 ? -(-scrollOffset >> 16) : scrollOffset >> 16) - GameView.screenWidth,
                            item.bounds.y - (menuBar.frames[0].height - item.bounds.height) / 2);
                } else if (activeLayer == cupSelectMenu && i - 1 > opponentScores[2]) {
                    menuBar.draw(graphics, 2, 0, item.bounds.y - (menuBar.frames[0].height - item.bounds.height) / 2);
                } else if (activeLayer == modeMenu && i - 3 > opponentScores[2]) {
                    menuBar.draw(graphics, 2, 0, item.bounds.y - (menuBar.frames[0].height - item.bounds.height) / 2);
                } else {
                    menuBar.draw(graphics, 0, 0, item.bounds.y - (menuBar.frames[0].height - item.bounds.height) / 2);
                }
            }
        }
    }

    /**
     * Chooses the key labels from the active layer. The stick hint is frame 0 or 1 for settings
     * rows, 2 for other lists and 3 for scrolling pages, and SELECT is only drawn with frames 2 or
     * none.
     */
    private void drawSoftKeys(Graphics graphics) {
        int stickFrame = -1;
        // Key labels sit at the top of the bottom strip.
        int keyY = GameView.screenHeight - frameSet.frames[1].height;
        if (activeLayer != null && activeLayer instanceof MenuList) {
            MenuList list = (MenuList) activeLayer;
            if (list == settingsMenu) {
                if (list.selectedItem() == musicToggleItem) {
                    stickFrame = 0;
                }
                if (list.selectedItem() == soundToggleItem || list.selectedItem() == volumeItem) {
                    stickFrame = 1;
                }
            } else {
                stickFrame = 2;
            }
        }
        // Scrolling panels, and the opponent screen when it scrolls, show stick frame 3; SELECT is
        // then hidden.
        if (activeLayer != null && activeLayer instanceof ScorePanel || activeLayer == opponentScreen && LevelData.showsScroll) {
            stickFrame = 3;
        }
        // Dialog keys: OK/MORE in close mode, YES/NO when a cancel result exists, otherwise OK
        // alone.
        if (activeLayer == menu) {
            menuBar.draw(graphics, 3, 0, buttonY);
            if (closeRequested) {
                drawSoftKey(graphics, 0, "OK", keyY, 0);
                drawSoftKey(graphics, 1, "MORE", keyY, 3);
            } else if (cancelAction != -1) {
                drawSoftKey(graphics, 0, "YES", keyY, 0);
                drawSoftKey(graphics, 1, "NO", keyY, 1);
            } else {
                drawSoftKey(graphics, 0, "OK", keyY, 0);
            }
        } else if (activeLayer == tourScreen && gameMode == 1) {
            menuBar.draw(graphics, 3, 0, buttonY);
        } else if (activeLayer != unlockScreen && activeLayer != featureScreen) {
            if (activeLayer == matchSetupScreen || activeLayer == opponentScreen) {
                menuBar.draw(graphics, 3, 0, buttonY);
                drawSoftKey(graphics, 0, "DONE", keyY, 0);
                if (activeLayer == matchSetupScreen) {
                    drawSoftKey(graphics, 1, "MORE", keyY, 3);
                }
            } else {
                // Other layers follow inputFlags: the bar if either key is shown, BACK for bit 1,
                // and SELECT (OK after completion) for bit 2.
                if ((inputFlags & 3) != 0) {
                    menuBar.draw(graphics, 3, 0, buttonY);
                }
                if ((inputFlags & 1) != 0) {
                    drawSoftKey(graphics, 1, "BACK", keyY, 2);
                }
                if ((inputFlags & 2) != 0 && (stickFrame == -1 || stickFrame == 2)) {
                    drawSoftKey(graphics, 0, gameCompleted ? "OK" : "SELECT", keyY, 0);
                }
            }
        } else {
            menuBar.draw(graphics, 3, 0, buttonY);
            drawSoftKey(graphics, 0, "OK", keyY, 0);
        }
        // The stick hint is centred horizontally on the bar.
        if (stickFrame != -1 && stickSprite != null) {
            stickSprite.draw(graphics, stickFrame, (GameView.screenWidth - stickSprite.frames[stickFrame].width) / 2,
                    buttonY + (menuBar.frames[0].height - stickSprite.frames[stickFrame].height) / 2);
        }
    }

    // positions and velocities are 16.16 fixed point
    private void resetSpark(int i) {
        // New sparks start at a random x across the screen and 16 px to one screen height above
        // the top, so they fall in at staggered times.
        sparkPos[i][0] = RandomUtil.range(0, GameView.screenWidth < 0 ? -(-GameView.screenWidth << 16) : GameView.screenWidth << 16);
        sparkPos[i][1] = -RandomUtil.range(1048576, GameView.screenHeight < 0 ? -(-GameView.screenHeight << 16) : GameView.screenHeight << 16);
        // x drift of -16 to 16 and fall speed of 24 to 40, both in 16.16 units scaled by
        // frameDelta each frame.
        sparkVel[i][0] = RandomUtil.range(-1048576, 1048576);
        sparkVel[i][1] = RandomUtil.range(1572864, 2621440);
    }

    /**
     * Resets all 30 sparks and the frame clock.
     */
    private void resetSparks() {
        for (int i = 0; i < 30; i++) {
            resetSpark(i);
        }
        sparkTimer = 0;
    }

    /**
     * Moves, recycles and draws the 30 sparks each paint. Each velocity is scaled by frameDelta,
     * so movement follows frame time.
     */
    private void drawConfetti(Graphics graphics) {
        sparkTimer += FrameTimer.frameMillis;
        // Wraps at 500 ms; frames switch at 250, giving two confetti frames per half second.
        if (sparkTimer > 500) {
            sparkTimer = 0;
        }
        for (int i = 0; i < 30; i++) {
            sparkPos[i][0] = sparkPos[i][0] + (((sparkVel[i][0] ^ FrameTimer.frameDelta) & 0x8000000) != 0
                    ? -(int) ((long) -sparkVel[i][0] * FrameTimer.frameDelta >> 16)
                    : (int) ((long) sparkVel[i][0] * FrameTimer.frameDelta >> 16));
            sparkPos[i][1] = sparkPos[i][1] + (((sparkVel[i][1] ^ FrameTimer.frameDelta) & 0x8000000) != 0
                    ? -(int) ((long) -sparkVel[i][1] * FrameTimer.frameDelta >> 16)
                    : (int) ((long) sparkVel[i][1] * FrameTimer.frameDelta >> 16));
            // Sparks more than 8 px off the left, right or bottom are respawned above the screen;
            // going off the top is allowed, since that is where they start.
            if (sparkPos[i][0] < -524288
                    || sparkPos[i][0] > (GameView.screenWidth + 8 < 0 ? -(-(GameView.screenWidth + 8) << 16) : GameView.screenWidth + 8 << 16)
                    || sparkPos[i][1] > (GameView.screenHeight + 8 < 0 ? -(-(GameView.screenHeight + 8) << 16) : GameView.screenHeight + 8 << 16)) {
                resetSpark(i);
            }
            // Converts 16.16 to pixels, rounding toward zero for negative values, before drawing.
            confettiSprites[i & 3].draw(graphics, sparkTimer > 250 ? 1 : 0,
                    sparkPos[i][0] < 0 ? -(-sparkPos[i][0] >> 16) : sparkPos[i][0] >> 16,
                    sparkPos[i][1] < 0 ? -(-sparkPos[i][1] >> 16) : sparkPos[i][1] >> 16);
        }
    }

    /**
     * Writes the three unlock levels, the controls flag, the volume and the sound flag. load must
     * read them in exactly this order.
     */
    public static void save(DataOutputStream stream) {
        try {
            for (int i = 0; i < opponentScores.length; i++) {
                stream.writeInt(opponentScores[i]);
            }
            stream.writeBoolean(controlsFlag);
            stream.writeInt(SoundManager.volume);
            stream.writeBoolean(soundEnabled);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads fields in the order save writes them; a short stream ends in the catch with some
     * fields already replaced. The volume goes to channel 0.
     */
    public static void load(DataInputStream stream) throws IOException {
        try {
            for (int i = 0; i < opponentScores.length; i++) {
                opponentScores[i] = stream.readInt();
            }
            controlsFlag = stream.readBoolean();
            int volume = stream.readInt();
            soundEnabled = stream.readBoolean();
            if (soundIcon != null) {
                soundIcon.frame = optionFlag ? 0 : 1;
            }
            SoundManager.setVolume(0, volume);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
