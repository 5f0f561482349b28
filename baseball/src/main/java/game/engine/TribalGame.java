/*
 * Runs the menu layer of a baseball game on top of ScreenManager. It builds every menu, panel and
 * text screen, routes key presses and item activations between them, paints the background,
 * selection bands, lock icons and bottom hint row, and picks the screen that follows each finished
 * game. Progress is static state: unlockedLevels holds the highest unlocked opponent, world and
 * difficulty, recordUnlock raises those values and queues each raise, and resultScreen announces
 * the queued raises one by one. Mode 1 walks the worlds of one difficulty in tierSequence order,
 * and mode 2 steps through opponents by index through advanceMatch. loadScreens must run before
 * any screen is shown, and save and load persist only unlockedLevels and savedFlag.
 */
package game.engine;

import unnamed.Rect;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor publishes the live object in the static instance field, so static helpers such
 * as advanceMatch can call back into it; nearly all other state is static and outlives any one
 * instance.
 */
public final class TribalGame extends ScreenManager {
    public static TribalGame instance;
    public static int menuState = 0;
    /**
     * Game mode chosen in modeMenu, 0, 1 or 2; getCurrentIndex, navigate, update, startLevel and
     * wrapMatch all branch on it.
     */
    public static int mode = 0;
    /**
     * Difficulty index 0 to 2; tier picks a row of matchTable and tier << 2 picks that
     * difficulty's four-slot block in tierSequence.
     */
    public static int tier = 0;
    private static boolean startupFlag = true;
    /**
     * Set once a difficulty is picked in teamMenu; it decides whether an opponent or world unlock
     * continues to levelScreen or returns to the menu.
     */
    public static boolean tierChosen = false;
    private static boolean savedFlag = false;
    private boolean paused;
    public static Menu mainMenu = new Menu();
    private static Menu leftMenu = new Menu();
    private static Menu rightMenu = new Menu();
    private static Menu modeMenu = new Menu();
    private static Menu teamMenu = new Menu();
    private static Menu worldMenu = new Menu();
    private static TextBlock levelScreen = new TextBlock();
    private static TextBlock statsScreen = new TextBlock();
    private static ClippedWidget titleButton = new ClippedWidget(false);
    private static ClippedWidget[] worldButtons = new ClippedWidget[4];
    private static Panel tierPanel = new Panel();
    private static Panel gamePanel = new Panel();
    private static TextBlock resultScreen = new TextBlock();
    public static Panel statsMenu = new Panel();
    private static Menu teamSelectMenu = new Menu();
    private static ClippedWidget teamBackButton = new ClippedWidget(teamSelectMenu);
    private static ClippedWidget teamSelectTitleButton = new ClippedWidget(false);
    private static ClippedWidget[] teamButtons;
    private static Panel helpPanel = new Panel();
    private static Panel creditsPanel = new Panel();
    private static Panel aboutPanel = new Panel();
    private static TextBlock rankScreen = new TextBlock();
    private static TextBlock rankScreenAlt = new TextBlock();
    private static SpriteSheet stickSprite;
    private static SpriteSheet titleSprite;
    private static SpriteSheet lockSprite;
    private static ClippedWidget playButton;
    public static ClippedWidget optionsMenu;
    private static ClippedWidget nameField;
    private static ClippedWidget soloButton;
    private static ClippedWidget tierButton;
    private static ClippedWidget tournamentButton;
    private static ClippedWidget teamNameField;
    private static ClippedWidget[] tierButtons;
    private static ClippedWidget continueButton;
    private static ClippedWidget quitButton;
    private static ClippedWidget infoButton;
    private static ClippedWidget confirmYes;
    private static ClippedWidget confirmNo;
    private static ClippedWidget helpButton;
    private static ClippedWidget creditsButton;
    private static ClippedWidget backButton;
    private static ClippedWidget exitButton;
    public static AnimationFile spriteSheet;
    /**
     * Top of the bottom hint row, computed in loadScreens; the stick sprite is centred in this row
     * and panel heights end at it.
     */
    private static short hintRowTop;
    private static short menuTop;
    private static short menuHeight;
    /**
     * Running total for a mode-2 run; navigate zeroes it and each entry to statsMenu adds to it.
     */
    private int score;
    /**
     * While set, statsMenu credits an extra matchIndex * 5 points and select moves on to the next
     * opponent; it is cleared after opponent 11.
     */
    public boolean bonusRound;
    /**
     * showStatus picks one of three messages by whether this is below 1, exactly 1, or more.
     */
    private int wins;
    /**
     * Screen that resultScreen moves on to once its queue is empty, or null to go back to the
     * menu.
     */
    private Screen pendingScreen;
    /**
     * Highest unlocked value per category: index 0 opponent, index 1 world, index 2 difficulty. It
     * starts as {1, 0, 0}, and save and load persist it.
     */
    private static int[] unlockedLevels;
    /**
     * Categories raised by recordUnlock. resultScreen consumes them from the end, so the latest
     * raise is announced first.
     */
    private static int[] unlockQueue;
    private static int pendingUnlocks;
    /**
     * Advanced by GameMidlet.frameDelta and pulled back by 1000 once it passes 1000; paint shows
     * the prompt only above 500, so the prompt blinks.
     */
    private static int elapsedTicks;
    /**
     * 16.16 horizontal offset advanced in paintItems and wrapped into the range 0 to screenWidth
     * << 16.
     */
    private static int scrollOffset;
    /**
     * Pixel height of a selection band and of the hint row.
     */
    public static int rowHeight;
    /**
     * Colours for drawBand: index 1 for the selected row, 0 for a locked row and 2 for any other
     * row; index 3 colours the title text.
     */
    private static final int[] palette;
    public static int level;
    /**
     * One row per difficulty listing the world played at each level. getCurrentIndex reads a row
     * directly in mode 1, and in mode 2 it reads all rows as one list of 12.
     */
    private static int[][] matchTable;
    /**
     * Current opponent, an index into teamStats and getOpponentName; wrapMatch keeps it between 0
     * and the lower of 11 and unlockedLevels[0].
     */
    public static int matchIndex;
    /**
     * Four slots per difficulty. setLevel, getNextIndex, getNextTierIndex and wrapMatch skip a
     * slot holding 0; for tier 1, slot 7 is 0, so that difficulty ends at level 2.
     */
    public static final int[] tierSequence;
    public static final int[][] teamStats;
    private static int lastSelection;

    static {
        new ClippedWidget(false);
        playButton = new ClippedWidget(true);
        optionsMenu = new ClippedWidget(true);
        nameField = new ClippedWidget(false);
        teamNameField = new ClippedWidget(false);
        tierButtons = new ClippedWidget[]{new ClippedWidget(true), new ClippedWidget(true), new ClippedWidget(true)};
        continueButton = new ClippedWidget(leftMenu);
        quitButton = new ClippedWidget(rightMenu);
        infoButton = new ClippedWidget(true);
        confirmYes = new ClippedWidget(false);
        confirmNo = new ClippedWidget(false);
        helpButton = new ClippedWidget(helpPanel);
        new ClippedWidget(false);
        creditsButton = new ClippedWidget(creditsPanel);
        backButton = new ClippedWidget(rankScreen);
        exitButton = new ClippedWidget(aboutPanel);
        unlockedLevels = new int[]{1, 0, 0};
        unlockQueue = new int[3];
        pendingUnlocks = 0;
        elapsedTicks = 0;
        scrollOffset = 0;
        rowHeight = 13;
        palette = new int[]{8092539, 15855373, 2712464, 4037685};
        level = 0;
        matchTable = new int[][]{{0, 1, 2, 3}, {3, 0, 2, 1}, {0, 1, 3, 2}};
        matchIndex = 0;
        tierSequence = new int[]{0, 1, 2, 3, 2, 3, 1, 0, 1, 2, 0, 3};
        // One row per opponent index 0..11, matching the 12 names in getOpponentName. showStats
        // reads columns 3 to 8, and advanceMatch hands the whole row to VehicleController.difficultyTable.
        teamStats = new int[][]{{100, 0, 0, 30, 45, 45, 20, 40, 0}, {90, 10, 0, 40, 50, 20, 30, 55, 10}, {70, 30, 0, 55, 55, 55, 35, 50, 5}, {50, 30, 20, 70, 60, 60, 40, 55, 15}, {55, 30, 15, 75, 75, 65, 55, 60, 10}, {40, 50, 10, 80, 85, 70, 60, 65, 30}, {10, 70, 20, 85, 85, 75, 70, 70, 35}, {15, 75, 10, 95, 90, 80, 75, 75, 20}, {40, 20, 40, 90, 90, 35, 80, 70, 30}, {30, 40, 30, 85, 90, 75, 85, 80, 45}, {20, 60, 20, 90, 95, 95, 90, 90, 65}, {20, 50, 30, 98, 100, 100, 95, 95, 75}};
        lastSelection = 0;
    }

    /**
     * Registers itself in instance, which navigate and advanceMatch use to reach this object from
     * static code.
     */
    public TribalGame() {
        paused = false;

        score = 0;
        bonusRound = false;
        wins = -1;
        instance = this;

    }


    /**
     * Runs after a game through selection 13. In mode 1, a win or a tie (player runs at least the
     * opponent's) moves along the difficulty and a loss shows the status menu; other modes go
     * straight back to the menu.
     */
    public final void update() {
        if (mode == 1) {
            if (BaseballScreen.gameState.scores[0] >= BaseballScreen.gameState.scores[1]) {
                boolean secondaryWorldShowdown;
                // The difficulty is finished on level 3, or on level 2 when its fourth
                // tierSequence slot is 0. For example, tier 1 reads tierSequence[7] = 0, so
                // winning level 2 ends it.
                if (level == 3) {
                    secondaryWorldShowdown = true;
                } else if (level == 2) {
                    secondaryWorldShowdown = getTierValue(3) == 0;
                } else {
                    secondaryWorldShowdown = false;
                }
                if (secondaryWorldShowdown) {
                    level = 3;
                    tierChosen = false;
                    // Only difficulties 0 and 1 unlock a harder one. Each recordUnlock queues an
                    // entry only if it raises the stored value.
                    if (tier < 2) {
                        recordUnlock(2, tier + 1);
                        recordUnlock(1, getNextIndex());
                        recordUnlock(0, getNextTierIndex());
                    }
                    // tierPanel shows the completion text. Its select key then shows queued
                    // unlocks, the rank roll for tier 2, or the menu.
                    nextScreen = tierPanel;
                    pushScreen();
                } else {
                    // A win before the end raises the world and opponent reached. If anything was
                    // raised, resultScreen comes first and its keys call setLevel later; otherwise
                    // setLevel advances here and levelScreen follows.
                    recordUnlock(1, getNextIndex());
                    recordUnlock(0, getNextTierIndex());
                    if (hasPendingUnlock()) {
                        nextScreen = resultScreen;
                        pushScreen();
                    } else {
                        setLevel(level + 1);
                        nextScreen = levelScreen;
                        pushScreen();
                    }
                }
            } else {
                showStatus();
            }
        } else {
            GameApp.showMenu();
        }
    }

    /**
     * Codes 11 and 12 are handled in onMenuSelect: 11 restarts from BaseballScreen.stage, 12
     * returns to the mode menu. The height is set after showMenu so the text fills the screen
     * above one label row.
     */
    private void showStatus() {
        showMenu(Strings.get(91), 11, 12, true);
        menu.bounds.height = (short)(GameState.screenHeight - lineHeight);
        menu.clear();
        // In mode 2 the message depends on wins: below 1, exactly 1, or a count followed by the
        // total score.
        if (mode == 2) {
            if (wins < 1) {
                menu.addLine(textFont, Strings.get(92));
            } else if (wins == 1) {
                menu.addLine(textFont, Strings.get(93));
            } else {
                menu.addLine(textFont, Strings.get(94) + wins + Strings.get(95) + " " + score + " " + Strings.get(96));
            }
        } else {
            menu.addLine(textFont, Strings.get(91));
        }

        menu.finish();
    }

    /**
     * Loads the font and menu sprites, sizes every screen from the screen height and title sprite,
     * creates the widgets the static block leaves unset, labels them and fills the menus. Items
     * are added in display order, and item 0 of teamMenu and worldMenu is a heading, which the
     * lock checks in paint and paintItems rely on.
     */
    public final void loadScreens() {
        Font font = new Font(new AnimationFile("/display-small.is.anim", true, true), "display-small");
        // A single font object serves as both textFont and titleFont, so its spacing settings
        // apply to both.
        textFont = font;
        titleFont = font;
        font.letterSpacing = 0;
        textFont.letterSpacing = 0;
        textFont.spacingY = 1;
        textFont.baseline = -1;
        AnimationFile.cache = null;
        spriteSheet = new AnimationFile("/menu.is.anim", true, false);
        titleSprite = spriteSheet.getSheet("menu-title");
        labelSprites = spriteSheet.getSheet("button");
        iconSprites = spriteSheet.getSheet("button-icon");
        stickSprite = spriteSheet.getSheet("stick");
        spriteSheet.getSheet("left-tri");
        spriteSheet.getSheet("right-tri");
        lockSprite = spriteSheet.getSheet("lock");
        // playButton is enabled only while a game is in progress.
        playButton.disabled = !BaseballScreen.isInPlay();
        lineHeight = labelSprites.getFrameHeight(0);
        // Menus start 2 pixels below the title sprite, or at 18 when the sheet has no title
        // sprite; their height reaches the bottom, less one button row, plus 4.
        if (titleSprite != null) {
            mainMenu.bounds.y = (short)(titleSprite.getFrameHeight(0) + 2);
        } else {
            mainMenu.bounds.y = 18;
        }

        mainMenu.bounds.height = (short)(GameState.screenHeight - mainMenu.bounds.y - lineHeight + 4);
        menuTop = mainMenu.bounds.y;
        menuHeight = mainMenu.bounds.height;
        // All secondary menus and panels share mainMenu's top and height.
        Rect rect1 = creditsPanel.bounds;
        Rect rect2 = helpPanel.bounds;
        Rect rect3 = aboutPanel.bounds;
        Rect rect4 = teamMenu.bounds;
        Rect rect5 = modeMenu.bounds;
        Rect rect6 = leftMenu.bounds;
        Rect rect7 = rightMenu.bounds;
        rect7.y = menuTop;
        rect6.y = menuTop;
        rect5.y = menuTop;
        rect4.y = menuTop;
        rect3.y = menuTop;
        rect2.y = menuTop;
        rect1.y = menuTop;
        rect1 = creditsPanel.bounds;
        rect2 = helpPanel.bounds;
        rect3 = aboutPanel.bounds;
        rect4 = teamMenu.bounds;
        rect5 = modeMenu.bounds;
        rect6 = leftMenu.bounds;
        rect7 = rightMenu.bounds;
        rect7.height = menuHeight;
        rect6.height = menuHeight;
        rect5.height = menuHeight;
        rect4.height = menuHeight;
        rect3.height = menuHeight;
        rect2.height = menuHeight;
        rect1.height = menuHeight;
        worldMenu.bounds.y = menuTop;
        worldMenu.bounds.height = menuHeight;
        statsScreen.style = 3;
        levelScreen.style = 3;
        teamSelectMenu.bounds.y = menuTop;
        teamSelectMenu.bounds.height = menuHeight;
        // Centres a rowHeight strip in the bottom button row. For a 17-pixel button frame and
        // rowHeight 13, the row starts 17 - 2 = 15 pixels above the bottom edge.
        hintRowTop = (short)(GameState.screenHeight - labelSprites.getFrameHeight(0) + (labelSprites.getFrameHeight(0) - rowHeight) / 2);
        // Panels and text screens end at the hint row, so their text never runs under it.
        short availableHeight = hintRowTop;
        tierPanel.bounds.height = availableHeight;
        gamePanel.bounds.height = availableHeight;
        resultScreen.bounds.height = availableHeight;
        statsMenu.bounds.height = availableHeight;
        levelScreen.bounds.height = statsScreen.bounds.height = hintRowTop;

        int e;
        for(e = 0; e < 4; ++e) {
            worldButtons[e] = new ClippedWidget(true);
        }

        soloButton = new ClippedWidget(true);
        tierButton = new ClippedWidget(teamMenu);
        tournamentButton = new ClippedWidget(true);
        // One language button per entry counted by Strings.count, all listed in teamSelectMenu.
        teamButtons = new ClippedWidget[Strings.count];

        for(e = 0; e < Strings.count; ++e) {
            teamButtons[e] = new ClippedWidget(true);
        }

        // loadLabels must come after the widget creation above, because it sets the child of each
        // of those widgets.
        loadLabels();
        mainMenu.addItem(playButton);
        mainMenu.addItem(optionsMenu);
        mainMenu.addItem(continueButton);
        mainMenu.addItem(quitButton);
        mainMenu.addItem(exitButton);
        mainMenu.addItem(infoButton);
        modeMenu.addItem(nameField);
        modeMenu.addItem(soloButton);
        modeMenu.addItem(tierButton);
        modeMenu.addItem(tournamentButton);
        // teamNameField is item 0, so difficulty i is item i + 1.
        teamMenu.addItem(teamNameField);
        teamMenu.addItem(tierButtons[0]);
        teamMenu.addItem(tierButtons[1]);
        teamMenu.addItem(tierButtons[2]);
        // titleButton is item 0, so world i is item i + 1.
        worldMenu.addItem(titleButton);

        for(e = 0; e < 4; ++e) {
            worldMenu.addItem(worldButtons[e]);
        }

        leftMenu.addItem(confirmYes);
        leftMenu.addItem(teamBackButton);
        teamSelectMenu.addItem(teamSelectTitleButton);

        for(e = 0; e < Strings.count; ++e) {
            teamSelectMenu.addItem(teamButtons[e]);
        }

        rightMenu.addItem(confirmNo);
        rightMenu.addItem(helpButton);
        rightMenu.addItem(creditsButton);
    }

    /**
     * Sets every widget's text from Strings. onScreenEnterWith calls it again after a language
     * change so that every label follows the new strings; the widgets made in loadScreens must
     * already exist.
     */
    private static void loadLabels() {
        playButton.child = new TextLabel(textFont, Strings.get(19));
        optionsMenu.child = new TextLabel(textFont, Strings.get(17));
        continueButton.child = new TextLabel(textFont, Strings.get(21));
        quitButton.child = new TextLabel(textFont, Strings.get(22));
        exitButton.child = new TextLabel(textFont, Strings.get(43));
        infoButton.child = new TextLabel(textFont, Strings.get(23));
        nameField.child = new TextBox(1, titleFont, Strings.get(24));
        soloButton.child = new TextLabel(textFont, Strings.get(25));
        tierButton.child = new TextLabel(textFont, Strings.get(26));
        tournamentButton.child = new TextLabel(textFont, Strings.get(27));
        teamNameField.child = new TextBox(1, titleFont, Strings.get(35));

        int o;
        for(o = 0; o < 3; ++o) {
            tierButtons[o].child = new TextLabel(textFont, getDifficultyName(o));
        }

        for(o = 0; o < 4; ++o) {
            worldButtons[o].child = new TextLabel(titleFont, getWorldName(o));
        }

        titleButton.child = new TextLabel(titleFont, Strings.get(117));

        for(o = 0; o < Strings.count; ++o) {
            teamButtons[o].child = new TextLabel(textFont, Strings.labels[o]);
        }

        teamSelectTitleButton.child = new TextLabel(titleFont, Strings.get(6));
        teamBackButton.child = new TextLabel(textFont, Strings.get(6));
        confirmYes.child = new TextLabel(titleFont, Strings.get(21));
        confirmNo.child = new TextLabel(titleFont, Strings.get(22));
        helpButton.child = new TextLabel(textFont, Strings.get(39));
        creditsButton.child = new TextLabel(textFont, Strings.get(40));
        helpPanel.body.style = 1;
        creditsPanel.body.style = 1;
        backButton.child = new TextLabel(textFont, Strings.get(42));
        rankScreen.style = 1;
        rankScreenAlt.style = 1;
        aboutPanel.body.style = 1;
    }

    /**
     * Difficulties 0 to 2 map to strings 105 to 107; any other value gives an empty name.
     */
    private static String getDifficultyName(int i) {
        switch(i) {
            case 0:
                return Strings.get(105);
            case 1:
                return Strings.get(106);
            case 2:
                return Strings.get(107);
            default:
                return "";
        }
    }

    /**
     * True while resultScreen still has queued unlocks to announce.
     */
    private static boolean hasPendingUnlock() {
        return pendingUnlocks > 0;
    }

    /**
     * Reads slot idx of the current difficulty's block. For example, tier 2 and idx 1 read
     * tierSequence[9] = 2.
     */
    private static int getTierValue(int idx) {
        return tierSequence[idx + (tier << 2)];
    }

    /**
     * Runs when the screen stack empties and for selections 17 and 18: it returns to mainMenu,
     * clears the pause and resets GameState.
     */
    public final void onEmptyStack() {
        Screen newMenu = mainMenu;
        paused = false;
        super.setScreen(newMenu);
        backgroundColor = 4673145;
        GameState.reset();
    }

    /**
     * Raises a category only when newValue is higher, and then queues that category for
     * announcement. Equal or lower values change nothing, so replaying cleared content queues no
     * message.
     */
    private static void recordUnlock(int category, int newValue) {
        if (unlockedLevels[category] < newValue) {
            unlockQueue[pendingUnlocks++] = category;
            unlockedLevels[category] = newValue;
        }

    }


    /**
     * With forward false, mode 1 restarts the difficulty and shows levelScreen, and mode 0 opens
     * worldMenu. With forward true, modes 0 and 1 only set nextScreen without pushing it. Mode 2
     * starts a run with score and level zeroed.
     */
    private void navigate(boolean forward) {
        if (mode < 2) {
            if (!forward) {
                if (mode == 1) {
                    // setLevel(0) skips a 0 slot. For tier 0, tierSequence[0] is 0, so play starts
                    // at level 1; tiers 1 and 2 start at level 0.
                    setLevel(0);
                    nextScreen = levelScreen;
                    instance.pushScreen();
                } else {
                    nextScreen = worldMenu;
                    instance.pushScreen();
                }
            } else {
                nextScreen = levelScreen;
            }

        } else {
            if (mode == 2) {
                score = 0;
                level = 0;
                // Opponent 0 is passed over: advanceMatch loads opponent 1's stats row and starts
                // the game.
                matchIndex = 1;
                advanceMatch();
            }

        }
    }

    /**
     * Builds the card for opponent matchIndex, and every stat of an opponent above
     * unlockedLevels[0] reads 0. For row 0: (20 + 40) / 2 = 30, (30 + 45) / 2 = 37, then 45, and
     * 100 * (0 + 10) / 85 = 11 by integer division.
     */
    private void showStats() {
        String lineBreak = "\n";
        statsScreen.clear();
        statsScreen.addLine(titleFont, Strings.get(148) + lineBreak + Strings.get(156) + lineBreak + getOpponentName(matchIndex) + "\n\n" + Strings.get(157) + ": " + (matchIndex > unlockedLevels[0] ? 0 : (teamStats[matchIndex][6] + teamStats[matchIndex][7]) / 2) + "%\n" + Strings.get(158) + ": " + (matchIndex > unlockedLevels[0] ? 0 : (teamStats[matchIndex][3] + teamStats[matchIndex][4]) / 2) + "%\n" + Strings.get(159) + ": " + (matchIndex > unlockedLevels[0] ? 0 : teamStats[matchIndex][5]) + "%\n" + Strings.get(160) + ": " + (matchIndex > unlockedLevels[0] ? 0 : 100 * (teamStats[matchIndex][8] + 10) / 85) + "%");
        statsScreen.finish();
    }

    /**
     * Prepares a screen each time it becomes current by rebuilding its text and setting keyMask.
     * The values 1 and 2 choose which hints paint draws, and 4 makes keyPressed pop on any key.
     * Later checks overwrite earlier ones, so worldMenu, which is also a Menu, ends with 3.
     */
    public final void onScreenEnter(Screen screen) {
        if (screen == mainMenu) {
            playButton.disabled = !BaseballScreen.isInPlay();
            TextLabel optionsLabel = (TextLabel)optionsMenu.child;
            // The options item shows string 18 during a game and string 17 otherwise.
            optionsLabel.setText(BaseballScreen.isInPlay() ? Strings.get(18) : Strings.get(17));
            mainMenu.bounds.width = (short)GameState.screenWidth;
            mainMenu.refresh();
        }

        Menu activeMenu;
        if (screen instanceof Menu) {
            activeMenu = (Menu)screen;
            // Entering a menu clears its selection before it is laid out again.
            activeMenu.selected = -1;
            activeMenu.layout();
            keyMask = activeMenu == mainMenu ? 2 : 3;
        }

        if (screen instanceof Panel || screen instanceof TextBlock) {
            // keyMask is 2 while pendingPush is set and 1 otherwise.
            keyMask = pendingPush ? 2 : 1;
        }

        if (screen == worldMenu) {
            keyMask = 3;
        }

        if (screen == levelScreen) {
            // A level outside 0 to 4 is reset to 0 before getCurrentIndex looks up the world name.
            if (level < 0 || level > 4) {
                level = 0;
            }

            levelScreen.clear();
            levelScreen.addLine(titleFont, Strings.get(26) + "\n\n" + getDifficultyName(tier) + "\n\n" + Strings.get(118) + ":\n\n" + getWorldName(getCurrentIndex()));
            levelScreen.finish();
            keyMask = 2;
        }

        if (screen == statsScreen) {
            showStats();
            keyMask = 2;
        }

        if (screen == helpPanel) {
            helpPanel.body.clear();
            helpPanel.body.addLine(titleFont, Strings.get(44));
            helpPanel.body.addLine(textFont, Strings.get(45));
            keyMask = 1;
        }

        if (screen == aboutPanel) {
            aboutPanel.body.clear();
            aboutPanel.body.addLine(titleFont, Strings.get(51));
            // The version text comes from the MIDlet-Version application property.
            aboutPanel.body.addLine(textFont, Strings.get(52) + "V" + ((MIDlet)GameMidlet.instance).getAppProperty("MIDlet-Version") + "\n\n\n");
            aboutPanel.body.addLine(textFont, Strings.get(53));
            aboutPanel.body.addLine(textFont, Strings.get(54));
            keyMask = 1;
        }

        if (screen == creditsPanel || screen == rankScreen) {
            // creditsPanel and rankScreen receive the same text; only the target block differs.
            TextBlock credits = screen == rankScreen ? rankScreen : creditsPanel.body;
            credits.clear();
            credits.addLine(titleFont, Strings.get(46));
            for (int i = 47; i <= 50; ++i) {
                credits.addLine(textFont, "\n\n" + Strings.get(i));
            }
        }

        if (screen == creditsPanel) {
            keyMask = 1;
        }

        if (screen == menu) {
            // The message menu always gets value 2, and also value 1 when menuDefault is not -1;
            // paint draws one or two hints to match.
            keyMask = 2 | (menuDefault == -1 ? 0 : 1);
        }

        if (screen == tierPanel) {
            tierPanel.body.style = 3;
            tierPanel.body.clear();
            tierPanel.body.addLine(titleFont, Strings.get(108));
            tierPanel.body.addLine(titleFont, "\n" + getDifficultyName(tier) + "\n\n");
            switch(tier) {
                case 0:
                    tierPanel.body.addLine(textFont, Strings.get(109));
                    break;
                case 1:
                    tierPanel.body.addLine(textFont, Strings.get(110));
                    break;
                case 2:
                    tierPanel.body.addLine(textFont, Strings.get(111));
                    break;
                default:
                    break;
            }

            keyMask = 2;
        }

        if (screen == gamePanel) {
            keyMask = 3;
        }

        if (screen == statsMenu) {
            statsMenu.body.style = 3;
            statsMenu.body.clear();
            statsMenu.body.addLine(titleFont, Strings.get(161));
            statsMenu.body.addLine(textFont, Strings.get(162) + " " + matchIndex);
            if (bonusRound) {
                // A bonus match adds the player's runs plus 5 per opponent index; for example, 4
                // runs against opponent 3 adds 19. The addition happens on every entry to this
                // screen, and the bonus stops after opponent 11.
                score += BaseballScreen.gameState.scores[0] + matchIndex * 5;
                statsMenu.body.addLine(textFont, Strings.get(163) + " " + getOpponentName(matchIndex) + "!\n\n" + Strings.get(165) + " " + BaseballScreen.gameState.scores[0] + "\n" + Strings.get(166) + " +" + matchIndex * 5 + "\n");
                statsMenu.body.addLine(titleFont, Strings.get(168) + " " + score);
                if (matchIndex >= 11) {
                    bonusRound = false;
                    statsMenu.body.addLine(textFont, Strings.get(169));
                }
            } else {
                score += BaseballScreen.gameState.scores[0];
                statsMenu.body.addLine(textFont, Strings.get(164) + " " + getOpponentName(matchIndex) + "!\n\n" + Strings.get(165) + " " + BaseballScreen.gameState.scores[0] + "\n" + Strings.get(167) + "\n");
                statsMenu.body.addLine(titleFont, Strings.get(168) + " " + score);
                statsMenu.body.addLine(titleFont, Strings.get(170));
            }

            statsMenu.body.finish();
            keyMask = 2;
        }

        if (screen == resultScreen) {
            // Each entry announces one queued unlock, the latest first; keyPressed re-enters this
            // screen until the queue is empty.
            if (pendingUnlocks != 0) {
                resultScreen.style = 3;
                resultScreen.clear();
                resultScreen.addLine(titleFont, Strings.get(82));
                --pendingUnlocks;
                switch(unlockQueue[pendingUnlocks]) {
                    case 0:
                        resultScreen.addLine(textFont, Strings.get(83));
                        resultScreen.addLine(textFont, "\n" + getOpponentName(unlockedLevels[0]));
                        // An opponent or world unlock continues to levelScreen only inside a
                        // chosen difficulty; a difficulty unlock always leads back to the menu.
                        if (tierChosen) {
                            pendingScreen = levelScreen;
                        } else {
                            pendingScreen = null;
                        }
                        break;
                    case 1:
                        resultScreen.addLine(textFont, Strings.get(84));
                        resultScreen.addLine(textFont, "\n" + getWorldName(unlockedLevels[1]));
                        if (tierChosen) {
                            pendingScreen = levelScreen;
                        } else {
                            pendingScreen = null;
                        }
                        break;
                    case 2:
                        resultScreen.addLine(textFont, Strings.get(85));
                        resultScreen.addLine(textFont, "\n" + getDifficultyName(unlockedLevels[2]));
                        pendingScreen = null;
                        break;
                    default:
                        break;
                }

                resultScreen.finish();
            }
            keyMask = 2;
        }

    }

    /**
     * Keys are ignored until the MIDlet has started, while inactive, and while a repaint is
     * pending. Any exception inside is caught and the key is dropped.
     */
    public final void keyPressed(int key) {
        try {
            if (!GameMidlet.started || !active || GameApp.repaintPending) {
                return;
            }
            if (GameApp.repaintPending) {
                return;
            }
            super.keyPressed(key);
            // In GameApp mode 0, any key clears the overlay and opens the menu.
            if (GameApp.mode == 0 && GameState.keysPressed != 0) {
                overlay = null;
                GameApp.showMenu();
                return;
            }
            if (GameApp.mode == 1) {
                // With keyMask value 4, any key pops the screen, except on statsScreen, where the
                // arrow keys cycle opponents.
                if ((keyMask & 4) != 0 && GameState.keysPressed != 0 && currentScreen != statsScreen) {
                    popScreen();
                }
                // 0x210: the select/fire keys
                if (currentScreen == tierPanel && (GameState.keysPressed & 0x210) != 0) {
                    // Queued unlocks are shown first. Otherwise difficulty 2 shows rankScreen, and
                    // with no difficulty chosen the menu returns.
                    if (hasPendingUnlock()) {
                        replaceScreen(resultScreen);
                    } else if (tier == 2) {
                        requestScreen(rankScreen);
                    } else if (!tierChosen) {
                        GameApp.showMenu();
                    }
                }
                if (currentScreen == gamePanel && (GameState.keysPressed & 0x210) != 0) {
                    popScreen();
                    navigate(false);
                }
                if (currentScreen == statsMenu && (GameState.keysPressed & 0x210) != 0) {
                    // In a mode-2 bonus run, select moves to the next level and opponent; without
                    // the bonus, the status menu appears.
                    if (bonusRound) {
                        if (mode == 2) {
                            level++;
                            matchIndex++;
                            advanceMatch();
                        }
                    } else {
                        showStatus();
                    }
                }
                if (currentScreen == resultScreen && (GameState.keysPressed & 0x210) != 0) {
                    // While unlocks remain, resultScreen is re-entered to show the next one. After
                    // the last, a pending levelScreen first advances the level through setLevel.
                    if (hasPendingUnlock()) {
                        replaceScreen(resultScreen);
                    } else if (pendingScreen != null) {
                        setLevel(level + 1);
                        replaceScreen(pendingScreen);
                    } else {
                        GameApp.showMenu();
                    }
                }
                if (currentScreen == levelScreen && (GameState.keysPressed & 0x210) != 0) {
                    startLevel();
                }
                if (currentScreen == statsScreen) {
                    if ((GameState.keysPressed & 0x210) != 0) {
                        advanceMatch();
                        return;
                    }
                    // Outside mode 1, keys 2 and 4 step to the previous or next opponent;
                    // wrapMatch uses the step's direction when it skips a 0 slot.
                    if (mode != 1) {
                        if ((GameState.keysPressed & 2) != 0) {
                            wrapMatch(matchIndex - 1);
                            showStats();
                            return;
                        }
                        if ((GameState.keysPressed & 4) != 0) {
                            wrapMatch(matchIndex + 1);
                            showStats();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles the activation of an item on the given screen; only the block for the matching
     * screen acts.
     */
    public final void onScreenEnterWith(Screen screen, ClippedWidget clippedWidget) {

        if (screen == mainMenu) {
            // Play works only during a game: during the intro it opens worldMenu, and otherwise it
            // switches GameApp to mode 2.
            if (clippedWidget == playButton && BaseballScreen.isInPlay()) {
                if (BaseballScreen.intro) {
                    replaceScreen(worldMenu);
                } else {
                    GameApp.switchMode(2);
                }
            }

            if (clippedWidget == optionsMenu) {
                // During a game this asks a question whose answers carry codes 4 and 5, handled in
                // onMenuSelect; otherwise it opens modeMenu.
                if (BaseballScreen.isInPlay()) {
                    showMenu(Strings.get(62), 4, 5, true);
                } else {
                    replaceScreen(modeMenu);
                }
            }

            if (clippedWidget == infoButton) {
                showMenu(Strings.get(63), 2, 3, false);
            }
        }

        if (screen == worldMenu) {
            for(int i = 0; i < 4; ++i) {
                if (clippedWidget == worldButtons[i]) {
                    // World i is playable when i is at most unlockedLevels[1]. A locked world
                    // shows a message with code 3, for which onMenuSelect does nothing further.
                    if (i <= unlockedLevels[1]) {
                        level = i;
                        replaceScreen(statsScreen);
                    } else {
                        showMenu(getWorldName(i) + " IS LOCKED.\n\nYOU MUST PLAY WORLD TOUR TO UNLOCK IT.", 3, -1, false);
                    }
                }
            }
        }

        if (screen == modeMenu) {
            if (clippedWidget == soloButton) {
                mode = 0;
                navigate(false);
            }

            if (clippedWidget == tierButton) {
                mode = 1;

            }

            if (clippedWidget == tournamentButton) {
                mode = 2;
                navigate(false);
            }
        }

        if (screen == teamMenu) {
            for(int i = 0; i < 3; ++i) {
                if (clippedWidget == tierButtons[i]) {
                    // Picking an unlocked difficulty starts it at level 0; a locked one shows a
                    // message naming the difficulty before it.
                    if (i <= unlockedLevels[2]) {
                        tier = i;
                        tierChosen = true;
                        level = 0;
                        navigate(false);
                    } else {
                        showMenu(getDifficultyName(i) + " " + Strings.get(66) + " " + getDifficultyName(i - 1) + " " + Strings.get(67), 3, -1, false);
                    }
                }
            }
        }

        if (screen == teamSelectMenu) {
            for(int i = 0; i < Strings.count; ++i) {
                if (clippedWidget == teamButtons[i]) {
                    // Selecting entry i sets the string locale, reloads the strings and relabels
                    // every widget before closing the list.
                    Strings.locale = i;
                    Strings.load(Strings.language);
                    loadLabels();
                    popScreen();
                }
            }
        }
    }

    /**
     * Per-frame effects after the base class. It advances the blink counter, scrolls an
     * overflowing Panel while key 1 or key 8 is held, and scrolls the two rank screens on their
     * own.
     */
    public final void tickEffects() {

        super.tickEffects();
        if ((elapsedTicks += GameMidlet.frameDelta) > 1000) {
            elapsedTicks -= 1000;
        }

        int scrollDelta;
        if (currentScreen instanceof Panel) {
            Panel statsPanel = (Panel)currentScreen;
            if (statsPanel.body.content.height > statsPanel.bounds.height) {
                // elapsed * 8388608 >> 16 equals elapsed * 128. The test on bit 27 of the XOR with
                // 0x800000 decides whether the product is formed from the negated value and then
                // negated back.
                scrollDelta = ((GameMidlet.elapsed ^ 0x800000) & 0x8000000) != 0 ? -(int)(-GameMidlet.elapsed * 8388608L >> 16) : (int)(GameMidlet.elapsed * 8388608L >> 16);
                if ((GameState.keysPressed & 1) != 0) {
                    statsPanel.body.scrollBy(scrollDelta);
                } else if ((GameState.keysPressed & 8) != 0) {
                    statsPanel.body.scrollBy(-scrollDelta);
                }

                statsPanel.scroll.scrollBy(-statsPanel.body.height);
            }
        }

        if (currentScreen == rankScreen || currentScreen == rankScreenAlt) {
            TextBlock cycleMenu = (TextBlock)currentScreen;
            // rankScreenAlt moves at 24 and rankScreen at 32 in 16.16 units (1572864 = 24 << 16,
            // 2097152 = 32 << 16). The speed is scaled by scaleY, then by elapsed, and negated
            // before scrolling.
            int gameEndDelay = currentScreen == rankScreenAlt ? 1572864 : 2097152;

            scrollDelta = ((gameEndDelay ^ GameState.scaleY) & 0x8000000) != 0 ? -(int)((long)-gameEndDelay * GameState.scaleY >> 16) : (int)((long)gameEndDelay * GameState.scaleY >> 16);
            scrollDelta = -(((GameMidlet.elapsed ^ scrollDelta) & 0x8000000) != 0 ? -(int)((long)-GameMidlet.elapsed * scrollDelta >> 16) : (int)((long)GameMidlet.elapsed * scrollDelta >> 16));
            // When scrollBy returns false, the menu opens if pendingPush is set; otherwise the
            // screen is popped.
            if (!cycleMenu.scrollBy(scrollDelta)) {
                if (pendingPush) {
                    GameApp.showMenu();
                } else {
                    popScreen();
                }
            }
        }

    }

    /**
     * Acts on the code of the choice picked from showMenu, after the base class. 2 exits, 3 does
     * nothing more, 4 goes back to modeMenu with the intro flag set, 7 starts the level, 10 pops,
     * 11 replays from BaseballScreen.stage, 12 returns to modeMenu, 13 runs update, 14 starts the
     * current world, and 17 and 18 reset to mainMenu.
     */
    public final void onMenuSelect(int selection) {
        super.onMenuSelect(selection);
        switch(selection) {
            case 2:
                GameMidlet.exitGame();
                return;
            case 3:
                return;
            case 4:
                BaseballScreen.intro = true;
                tierChosen = false;
                nextScreen = modeMenu;
                pushScreen();
                return;
            case 5:
                // Code 5 resumes play only when BaseballScreen.bonusRound is set outside the
                // intro.
                if (BaseballScreen.bonusRound && !BaseballScreen.intro) {
                    GameApp.switchMode(2);
                    return;
                }
                break;
            case 7:
                startLevel();
                return;
            case 10:
                popScreen();
                return;
            case 11:
                navigate(true);
                BaseballScreen.startInning(BaseballScreen.stage);
                GameApp.switchMode(2);
                return;
            case 12:
                tierChosen = false;
                GameApp.showMenu();
                nextScreen = modeMenu;
                pushScreen();
                return;
            case 13:
                update();
                return;
            case 14:
                // Starts the game in the world given by getCurrentIndex; advanceMatch also arrives
                // here.
                BaseballScreen.startInning(getCurrentIndex());
                GameApp.switchMode(2);
                paused = false;
                return;
            case 17:
                onEmptyStack();
                return;
            case 18:
                onEmptyStack();
                break;
            default:
                break;
        }
    }

    /**
     * Draws only while active and with no repaint pending. In GameApp mode 1 it paints the menu
     * layer: background, title and bands, then the base screens, then locks and the hint row. In
     * mode 0 it paints the base screen and a blinking prompt.
     */
    public final void paint(Graphics g) {

        if (active && !GameApp.repaintPending) {
            if (GameApp.mode == 1) {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                if (currentScreen != null && currentScreen instanceof Menu || currentScreen == aboutPanel || currentScreen == helpPanel || currentScreen == creditsPanel || currentScreen == rankScreen) {
                    // Resets a clip left active by SpriteSheet to twice the screen size, so
                    // nothing drawn afterwards is cut off.
                    if (SpriteSheet.clipActive) {
                        g.setClip(0, 0, GameState.screenWidth << 1, GameState.screenHeight << 1);
                        SpriteSheet.clipActive = false;
                    }

                    g.setColor(palette[3]);
                    BaseballScreen.drawCentered(g, titleFont, "TRIBAL BASEBALL", 2);
                    if (currentScreen instanceof Menu) {
                        // Bands are painted before super.paint, so the item labels draw over them.
                        paintItems(g, (Menu)currentScreen);
                    }
                }

                super.paint(g);
                if (currentScreen == teamMenu) {
                    Menu lockMenu = (Menu)currentScreen;
                    Vector items = lockMenu.items;

                    for(int k = 0; k < items.size(); ++k) {
                        Widget item = (ClippedWidget)items.elementAt(k);
                        // Item k is difficulty k - 1 because item 0 is the heading, and every item
                        // above unlockedLevels[2] gets a lock. For example, with 0 unlocked, items
                        // 2 and 3 are locked.
                        if (k - 1 > unlockedLevels[2]) {
                            // The lock is centred horizontally on the screen and vertically on the
                            // item.
                            lockSprite.draw(g, 0, GameState.screenWidth - lockSprite.getFrameWidth(0) >> 1, item.bounds.y + (item.bounds.height >> 1) - (lockSprite.getFrameHeight(0) >> 1));
                        }
                    }
                }

                if (currentScreen == worldMenu) {
                    Menu lockMenu = (Menu)currentScreen;
                    Vector items = lockMenu.items;

                    for(int k = 0; k < items.size(); ++k) {
                        Widget item = (ClippedWidget)items.elementAt(k);
                        if (k - 1 > unlockedLevels[1]) {
                            lockSprite.draw(g, 0, GameState.screenWidth - lockSprite.getFrameWidth(0) >> 1, item.bounds.y + (item.bounds.height >> 1) - (lockSprite.getFrameHeight(0) >> 1));
                        }
                    }
                }

                if (currentScreen != rankScreenAlt) {
                    int arrowSprite = -1;
                    // Hint labels sit one frame of button sprite 1 above the bottom edge.
                    int hintY = GameState.screenHeight - labelSprites.getFrameHeight(1);
                    if (currentScreen != null && currentScreen instanceof Menu) {
                        Menu bodyMenu = (Menu)currentScreen;
                        if (bodyMenu != leftMenu) {
                            // Stick frame 2 appears for every menu except leftMenu; frame 3
                            // appears instead for a panel whose text overflows.
                            arrowSprite = 2;
                        }
                    }

                    if (currentScreen != null && currentScreen instanceof Panel) {
                        Panel bodyPanel = (Panel)currentScreen;
                        if (bodyPanel.body.content.height > bodyPanel.bounds.height) {
                            arrowSprite = 3;
                        }
                    }

                    if (arrowSprite != -1 && stickSprite != null) {
                        int spriteX = (GameState.screenWidth - stickSprite.getFrameWidth(arrowSprite)) / 2;
                        int spriteY = hintRowTop + (rowHeight - stickSprite.getFrameHeight(arrowSprite)) / 2;
                        stickSprite.draw(g, arrowSprite, spriteX, spriteY);
                    }

                    // The hint text depends on the screen, and drawTitle's second argument selects
                    // slot 0 or slot 1.
                    if (currentScreen == menu) {
                        if (menuDefault == -1) {
                            drawTitle(g, 0, Strings.get(68), hintY, 0, 0);
                        } else {
                            drawTitle(g, 0, Strings.get(72), hintY, 0, 0);
                            drawTitle(g, 1, Strings.get(73), hintY, 0, 1);
                        }
                    } else if (currentScreen == resultScreen || currentScreen == tierPanel) {
                        drawTitle(g, 0, Strings.get(68), hintY, 0, 0);
                    } else if (currentScreen == statsScreen) {
                        drawTitle(g, 0, Strings.get(74), hintY, 0, 0);
                    } else if (currentScreen == rankScreen) {
                        if ((keyMask & 1) != 0) {
                            drawTitle(g, 1, Strings.get(70), hintY, 0, 2);
                        }
                    } else if (currentScreen == gamePanel) {
                        drawTitle(g, 0, Strings.get(68), hintY, 0, 0);
                        drawTitle(g, 1, Strings.get(70), hintY, 0, 2);
                    } else {
                        if ((keyMask & 1) != 0) {
                            drawTitle(g, 1, Strings.get(70), hintY, 0, 2);
                        }

                        // Slot 0 is drawn only when the scroll arrow (frame 3) is not showing.
                        if ((keyMask & 2) != 0 && (arrowSprite == -1 || arrowSprite == 2)) {
                            if (pendingPush) {
                                drawTitle(g, 0, Strings.get(68), hintY, 0, 0);
                            } else {
                                drawTitle(g, 0, Strings.get(71), hintY, 0, 0);
                            }
                        }
                    }
                }
            } else if (GameApp.mode == 0) {
                super.paint(g);
                // The prompt appears while elapsedTicks is in its upper half, so it blinks once
                // per wrap of the counter.
                if (elapsedTicks > 500) {
                    short w = textFont.measure(Strings.get(4));
                    // scaleY times 200 << 16, shifted right by 16, gives 200 scaled in 16.16; the
                    // final shift below turns it into a whole-pixel y position.
                    int scrollOffsetX = ((GameState.scaleY ^ 200 << 16) & 0x8000000) != 0 ? -(int)((long)-GameState.scaleY * (200 << 16) >> 16) : (int)((long)GameState.scaleY * (200 << 16) >> 16);

                    textFont.drawText(g, Strings.get(4), (GameState.screenWidth - w) / 2, scrollOffsetX < 0 ? -(-scrollOffsetX >> 16) : scrollOffsetX >> 16, GameState.viewport);
                }
            }
        }

    }

    /**
     * Paints a full-width band behind each enabled item: palette 1 for the selected item, 0 for a
     * locked difficulty or world, and 2 otherwise. In GameApp mode 2 it first fills
     * BaseballScreen.menu's bounds and draws a line just above and just below them.
     */
    public static void paintItems(Graphics g, Menu menu) {
        Vector items = menu.items;
        Rect barBounds;
        if (GameApp.mode == 2) {
            if (SpriteSheet.clipActive) {
                g.setClip(0, 0, GameState.screenWidth << 1, GameState.screenHeight << 1);
                SpriteSheet.clipActive = false;
            }

            barBounds = BaseballScreen.menu.bounds;
            g.setColor(4940);
            g.fillRect(0, barBounds.y, GameState.screenWidth, barBounds.height);
            g.setColor(12219);
            g.drawLine(0, barBounds.y - 1, GameState.screenWidth, barBounds.y - 1);
            g.drawLine(0, barBounds.y + barBounds.height, GameState.screenWidth, barBounds.y + barBounds.height);
        }

        for(int k = 0; k < items.size(); ++k) {
            ClippedWidget item = (ClippedWidget)items.elementAt(k);
            Widget widget = item;
            if (!item.disabled) {
                // scrollOffset grows by elapsed * 40 scaled by scaleX for each enabled item, and
                // the loops wrap it into the range 0 to screenWidth << 16 in steps of that span
                // plus one.
                scrollOffset += (int)((long)(GameMidlet.elapsed * 40) * GameState.scaleX >> 16);

                while (scrollOffset < 0) {
                    scrollOffset += (GameState.screenWidth < 0 ? -(-GameState.screenWidth << 16) : GameState.screenWidth << 16) + 1;
                }

                while(scrollOffset > (GameState.screenWidth < 0 ? -(-GameState.screenWidth << 16) : GameState.screenWidth << 16)) {
                    scrollOffset -= (GameState.screenWidth < 0 ? -(-GameState.screenWidth << 16) : GameState.screenWidth << 16) + 1;
                }

                if (k == menu.selected) {
                    // Each band is centred on its widget: its top is the widget's y minus half the
                    // difference between rowHeight and the widget's height.
                    drawBand(g, 1, widget.bounds.y - (rowHeight - widget.bounds.height) / 2);
                } else if (currentScreen == teamMenu && k - 1 > unlockedLevels[2]) {
                    drawBand(g, 0, widget.bounds.y - (rowHeight - widget.bounds.height) / 2);
                } else if (currentScreen == worldMenu && k - 1 > unlockedLevels[1]) {
                    drawBand(g, 0, widget.bounds.y - (rowHeight - widget.bounds.height) / 2);
                } else {
                    drawBand(g, 2, widget.bounds.y - (rowHeight - widget.bounds.height) / 2);
                }
            }
        }

    }

    /**
     * Fills a rowHeight band across the screen in the chosen palette colour, with black lines on
     * its top and bottom edges.
     */
    private static void drawBand(Graphics g, int colorIndex, int yPos) {
        if (SpriteSheet.clipActive) {
            g.setClip(0, 0, GameState.screenWidth << 1, GameState.screenHeight << 1);
            SpriteSheet.clipActive = false;
        }

        g.setColor(palette[colorIndex]);
        g.fillRect(0, yPos, GameState.screenWidth, rowHeight);
        g.setColor(0);
        g.drawLine(0, yPos, GameState.screenWidth, yPos);
        g.drawLine(0, yPos + rowHeight, GameState.screenWidth, yPos + rowHeight);
    }

    /**
     * Writes the three unlock values and then savedFlag; load must read them back in the same
     * order. An exception silently stops the writing.
     */
    public static void save(DataOutputStream out) {

        try {
            for(int i = 0; i < unlockedLevels.length; ++i) {
                out.writeInt(unlockedLevels[i]);
            }

            out.writeBoolean(savedFlag);
        } catch (Exception e) {}
    }

    /**
     * Reads back what save wrote, in the same order; if a read fails, the values not yet read keep
     * their current contents.
     */
    public static void load(DataInputStream in) throws IOException {
        try {
            for(int i = 0; i < unlockedLevels.length; ++i) {
                unlockedLevels[i] = in.readInt();
            }

            savedFlag = in.readBoolean();
        } catch (Exception e) {}

    }

    /**
     * Gives the world index for the current level: mode 1 reads the difficulty's row, mode 2 reads
     * the rows as one list of 12, and mode 0 uses level itself.
     */
    private static int getCurrentIndex() {
        if (mode == 1) {
            return matchTable[tier][level];
        } else {
            if (mode == 2) {
                int skip = level;
                int offset = 0;

                // Moves through the rows until skip fits: level 5 subtracts 4 once and reads
                // matchTable[1][1] = 0.
                for (; skip >= matchTable[offset].length; skip -= matchTable[offset].length, offset++) {
                }

                return matchTable[offset][skip];
            } else {
                return level;
            }
        }
    }

    /**
     * Gives the world after the current level. In mode 1 it skips a 0 slot and wraps to the start
     * of the next difficulty, from 2 back to 0. For example, tier 1 level 2 meets slot 7 = 0, so
     * level 4 wraps to matchTable[2][0] = 0; other modes give level + 1.
     */
    private static int getNextIndex() {
        int indexMatch;
        if (mode == 1) {
            int nextLevel = level + 1;
            int nextTier = tier;
            if (getTierValue(nextLevel) == 0) {
                ++nextLevel;
            }

            if (nextLevel >= matchTable[tier].length) {
                nextLevel = 0;
                ++nextTier;
                if (nextTier > 2) {
                    nextTier = 0;
                }
            }

            indexMatch = matchTable[nextTier][nextLevel];
        } else {
            indexMatch = level + 1;
        }

        return indexMatch;
    }

    /**
     * Gives the next level's opponent as a flat tierSequence slot. For example, tier 1 level 1
     * reads slot 6 = 1, which is not 0, so it returns 2 + 4 = 6.
     */
    private static int getNextTierIndex() {
        int nextLevel = level + 1;
        if (getTierValue(nextLevel) == 0) {
            ++nextLevel;
        }

        return nextLevel + (tier << 2);
    }

    /**
     * Worlds 0 to 3 map to strings 120 to 123; any other value gives an empty name.
     */
    private static String getWorldName(int i) {
        switch(i) {
            case 0:
                return Strings.get(120);
            case 1:
                return Strings.get(121);
            case 2:
                return Strings.get(122);
            case 3:
                return Strings.get(123);
            default:
                return "";
        }
    }

    /**
     * Moves to level value and records the world and opponent it reaches. In mode 1 a 0 slot is
     * skipped, and if that goes past level 3 nothing changes; for example, tier 1 and value 3 read
     * slot 7 = 0, and since 4 > 3 it returns with level unchanged.
     */
    private static void setLevel(int value) {
        int nextLevel = value;
        if (mode == 1 && getTierValue(value) == 0) {
            ++nextLevel;
            if (nextLevel > 3) {
                return;
            }
        }

        recordUnlock(1, nextLevel);
        recordUnlock(0, nextLevel + (tier << 2));
        level = nextLevel;
    }

    /**
     * Starts only a world already reached, except in mode 1, which always starts and first points
     * matchIndex at this level's slot for the difficulty. statsScreen then shows the opponent
     * card.
     */
    private void startLevel() {
        if (getCurrentIndex() <= unlockedLevels[1] || mode == 1) {
            if (mode == 1) {
                wrapMatch(level + (tier << 2));
            }

            GameApp.gameCanvas.replaceScreen(statsScreen);
        }
    }

    /**
     * Twelve opponents, four per difficulty: indexes 0 to 3 use difficulty string 105, 4 to 7 use
     * 106 and 8 to 11 use 107, each joined to one of four names. Any other index gives an empty
     * name.
     */
    private static String getOpponentName(int opponentIndex) {
        switch (opponentIndex) {
            case 0:
                return Strings.get(105) + " " + Strings.get(148);
            case 1:
                return Strings.get(105) + " " + Strings.get(150);
            case 2:
                return Strings.get(105) + " " + Strings.get(152);
            case 3:
                return Strings.get(105) + " " + Strings.get(154);
            case 4:
                return Strings.get(106) + " " + Strings.get(152);
            case 5:
                return Strings.get(106) + " " + Strings.get(154);
            case 6:
                return Strings.get(106) + " " + Strings.get(150);
            case 7:
                return Strings.get(106) + " " + Strings.get(148);
            case 8:
                return Strings.get(107) + " " + Strings.get(150);
            case 9:
                return Strings.get(107) + " " + Strings.get(152);
            case 10:
                return Strings.get(107) + " " + Strings.get(148);
            case 11:
                return Strings.get(107) + " " + Strings.get(154);
            default:
                return "";
        }
    }

    /**
     * Opponent 0 keeps the previous VehicleController.difficultyTable; any other index loads its teamStats
     * row. A fresh game then starts through selection 14.
     */
    private static void advanceMatch() {
        if (matchIndex > 0) {
            VehicleController.difficultyTable = teamStats[matchIndex];
        }
        // BaseballScreen.reset runs before selection 14 starts the new game.
        BaseballScreen.reset();
        instance.onMenuSelect(14);
    }


    /**
     * Sets matchIndex to nextIndex wrapped into 0 to maxIndex, the lower of 11 and
     * unlockedLevels[0], steps once past a 0 slot, then wraps again. For example, with maxIndex 5,
     * nextIndex -1 gives 5, and nextIndex 0 lands on slot 0 = 0 and steps to 1, or to 5 when
     * moving back.
     */
    private static void wrapMatch(int nextIndex) {
        int maxIndex = 11;
        if (unlockedLevels[0] < 11) {
            maxIndex = unlockedLevels[0];
        }

        int direction = 1;
        // The direction is -1 only in mode 0 and only when the target is not above the current
        // index.
        if (nextIndex <= matchIndex && mode == 0) {
            direction = -1;
        }

        for(matchIndex = nextIndex; matchIndex < 0; matchIndex += maxIndex + 1) {}

        while(matchIndex > maxIndex) {
            matchIndex -= maxIndex + 1;
        }

        // skip entries marked 0 in the sequence table
        if (tierSequence[matchIndex] == 0) {
            matchIndex += direction;
        }

        while(matchIndex < 0) {
            matchIndex += maxIndex + 1;
        }

        while(matchIndex > maxIndex) {
            matchIndex -= maxIndex + 1;
        }

    }
}
