/*
 * Runs the game's front-end menus, from building the screens to handing control to gameplay. The
 * static initializer creates every menu, panel, text block and item. loadAssets then loads fonts
 * and images, sizes every screen to the band between the title image and the bottom bar, and fills
 * the menus, with setItemTexts putting localized strings on them. Screen changes arrive in
 * onScreenEnter, item picks in onItemSelected and dialog or soft-key results in handleCommand;
 * these share the static mode and selection values and start play through GameApp and GameCamera.
 * Each frame onUpdate, updatePhysics and paintScreen handle input, scrolling, soft keys and the
 * chalk marker, and saveSettings and loadSettings persist a small settings record in a fixed field
 * order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import ex.Button;
import ex.Dial;
import ex.Displayable;
import ex.Font;
import ex.Group;
import ex.ImageBank;
import ex.Item;
import ex.Menu;
import ex.Panel;
import ex.Rect;
import ex.Row;
import ex.Screen;
import ex.Session;
import ex.Sound;
import ex.TextBlock;
import ex.TextItem;
import ex.Texts;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainMenu extends ex.StringTable {
	
	/**
	 * Set by the constructor, so it refers to the most recently created MainMenu.
	 */
	public static MainMenu instance;
    public static int tickCount = 0;
    /**
     * Values set in this class: 0 after picking arcade or challenge, 1 for the stage/scenario
     * path, 3 after loading a saved slot through loadStage; startGame and handleCommand branch on
     * 1.
     */
    public static int mode;
    /**
     * Indexes the progress slot and the result-screen title: 0 is the stage path, 1 arcade, 2
     * challenge, and -1 while the root menu is showing; syncSelection rebuilds it from mode and
     * Obstacles.gameType.
     */
    public static int selection;
    public static boolean soundOn;
    /**
     * Only written and read by saveSettings and loadSettings, which carry it through the settings
     * record.
     */
    private static boolean persistedFlag;
    /**
     * Cleared by nothing in this class; handleCommand case 4 sets it when the stage path is quit,
     * and it is saved and restored with the settings.
     */
    public static boolean resetOnEnter;
    public static PlayerSelectScreen gameScreen;
    public static ScenarioMenu playScreen;
    public static Menu rootScreen;
    private static Menu optionsScreen;
    private static Menu settingsScreen;
    private static Menu infoScreen;
    private static Menu resultScreen;
    private static Menu modeScreen;
    private static Menu levelScreen;
    public static Menu hiScoreScreen;
    private static Menu replayScreen;
    private static Menu scratchScreen;
    private static Row headerPanel;
    private static Row softKeyBar;
    private static Row tempPanel;
    private static TextBlock hiScoreHeader;
    private static TextBlock rankText;
    private static TextBlock nameText;
    private static TextBlock scoreText;
    private static Menu stageScreen;
    private static Session gameTitleItem;
    private static Session versionItem;
    private static Session[] languageItems;
    private static Panel instructionsSprite;
    private static Panel creditsSprite;
    private static Panel storySprite;
    private static Panel aboutSprite;
    private static Panel pauseSprite;
    public static TextBlock creditsText;
    public static Dial menuBar;
    private static Dial stickImage;
    private static Dial titleImage;
    private static Dial chalkImage;
    public static Dial leftArrowImage;
    public static Dial rightArrowImage;
    private static Session startGameItem;
    private static Session settingsItem;
    private static Session hiScoresItem;
    private static Session exitItem;
    private static Session normalModeItem;
    private static Session arcadeModeItem;
    private static Session stageModeItem;
    private static Session challengeModeItem;
    private static Session levelHeaderItem;
    private static Session levelEasyItem;
    private static Session levelMediumItem;
    private static Session levelHardItem;
    private static Session resultHeaderItem;
    private static Session continueItem;
    private static Session quitItem;
    private static Session optionsItem;
    private static Session tipsItem;
    private static Session scoresItem;
    private static Session resetItem;
    private static Session controlsItem;
    private static Session hiScoreTitleItem;
    private static Session hiScoreFooterItem;
    /**
     * Five rows each, created in loadAssets; hi-score rows map to save slots 0-4 and replay rows
     * to slots 5-9 in loadStage.
     */
    private static Session[] hiScoreEntries;
    private static Session[] replayEntries;
    private static Session replayHeaderItem;
    private static Session[] nameItems;
    private static Session settingsBackItem;
    private static Session volumeItem;
    private static TextItem soundLabel;
    private static Button soundIcon;
    private static Session infoTitleItem;
    private static Session infoLine1Item;
    private static Session infoLine2Item;
    private static Session infoLine3Item;
    private static Session infoLine4Item;
    private static Session aboutCreditsItem;
    private static Button leftArrowButton;
    private static Button rightArrowButton;
    private static ImageBank menuAtlas;
    private static ImageBank menuBarAtlas;
    /**
     * Top edge of the bottom menu bar, used to centre the stick hint vertically inside the bar.
     */
    public static short bottomBarY;
    /**
     * Despite the names, contentX holds the top y of the content band and contentY holds its
     * height; loadAssets copies both onto every screen.
     */
    private static short contentX;
    private static short contentY;
    /**
     * chalkTimer accumulates Application.speed and advances chalkFrame each time it passes 6553,
     * cycling through the chalk animation frames.
     */
    private static int chalkTimer;
    private static int chalkFrame;
    /**
     * Three values starting as {2, 1, 0}; tryRecordScore only raises an entry, isUnlocked compares
     * against index 2, and saveSettings writes all three in index order.
     */
    public static int[] levelScores;
    /**
     * Hi-score row the player picked while in game; showEntryPrompt saves into that slot.
     */
    private static int selectedEntry;
    /**
     * Millisecond counter wrapped into 0..1000; the title prompt is drawn only while it is above
     * 500, so it blinks once per second.
     */
    private static int blinkTimer;
    
    public MainMenu() {
        // Registers this object as the shared instance so static code can reach the menu.
        MainMenu.instance = this;
    }
    
    /**
     * Outside the stage path (mode not 1) it restores scenario state and clears the camera's dirty
     * and recording flags. It then clears the world, starts a match with the 0, 1 or 2 that the
     * level menu stored in GameCamera.score, and switches GameApp to state 2.
     */
    public final void startGame() {
        if (MainMenu.mode != 1) {
            ScenarioMenu.resumeState();
            GameCamera.dirty = false;
        }
        if (MainMenu.mode != 1) {
            GameCamera.recording = false;
        }
        GameApp.world.clear();
        GameCamera.startMatch(GameCamera.score);
        GameApp.enterState(2);
    }
    
    /**
     * Must run after the static initializer, because it resizes and fills the screens created
     * there. Fonts come first, because setItemTexts measures text with them and the volume and
     * sound groups are sized from those measurements.
     */
    public final void loadAssets() {
    	
    	ImageBank displayBank = new ImageBank("/display-small.is.anim", true, true);
        ex.StringTable.displayFont = new Font(displayBank, "display-small");
        
        ImageBank gameFontBank = new ImageBank("/gamefont.is.anim", true, true);
        // When the atlas has no "gamefont" entry the game font becomes the same object as the
        // display font, so the later gap settings then act on a single shared font.
        if (gameFontBank.get("gamefont") != null) {
            ex.StringTable.gameFont = new Font(gameFontBank, "gamefont");
            ex.StringTable.gameFont.kerning = 0;
            ex.StringTable.gameFont.outline = 0;
        }
        else {
            ex.StringTable.gameFont = ex.StringTable.displayFont;
        }
        ex.StringTable.gameFont.gap = 0;
        ex.StringTable.displayFont.gap = 0;
        (ex.StringTable.smallFont = new Font(ex.StringTable.displayFont)).gap = -2;
        
        menuBarAtlas = new ImageBank("/menubars.is.anim", true, false);
        menuBar = menuBarAtlas.get("bar");
        titleImage = Dial.fromFile("/menu-title_00.png");
        menuAtlas = new ImageBank("/menu.is.anim", true, false);
        ex.StringTable.buttonIcons = menuAtlas.get("button-icon");
        stickImage = menuAtlas.get("stick");
        leftArrowImage = menuAtlas.get("left-tri");
        rightArrowImage = menuAtlas.get("right-tri");
        chalkImage = menuAtlas.get("chalk");
        leftArrowButton = new Button(leftArrowImage, 0);
        rightArrowButton = new Button(rightArrowImage, 0);
        // Gives the platform a frame between the heavy image loads.
        Application.delayFrame();
        loadImage("/slglogo.png");
        // The root menu starts 2 px below the title image and ends 4 px inside the bottom bar.
        // Example: screen 320 high, title 60, bar 30 gives y 62 and height 320 - 62 - 30 + 4 =
        // 232.
        headerHeight = MainMenu.menuBar.height(0);
        MainMenu.rootScreen.bounds.y = (short)(MainMenu.titleImage.height(0) + 2);
        MainMenu.rootScreen.bounds.height = (short)(Screen.height - MainMenu.rootScreen.bounds.y - headerHeight + 4);
        // The band found for the root menu is copied into the two content fields, and the blocks
        // below give every other screen the same top and height so that all screens line up with
        // the root menu.
        MainMenu.contentX = MainMenu.rootScreen.bounds.y;
        MainMenu.contentY = MainMenu.rootScreen.bounds.height;
        final Rect bounds1 = MainMenu.storySprite.bounds;
        final Rect bounds2 = MainMenu.creditsSprite.bounds;
        final Rect bounds3 = MainMenu.instructionsSprite.bounds;
        final Rect bounds4 = MainMenu.aboutSprite.bounds;
        final Rect bounds5 = MainMenu.settingsScreen.bounds;
        final Rect bounds6 = MainMenu.infoScreen.bounds;
        final short contentX2 = MainMenu.contentX;
        bounds6.y = contentX2;
        bounds5.y = contentX2;
        bounds4.y = contentX2;
        bounds3.y = contentX2;
        bounds2.y = contentX2;
        bounds1.y = contentX2;
        final Rect bounds7 = MainMenu.storySprite.bounds;
        final Rect bounds8 = MainMenu.creditsSprite.bounds;
        final Rect bounds9 = MainMenu.instructionsSprite.bounds;
        final Rect bounds10 = MainMenu.aboutSprite.bounds;
        final Rect bounds11 = MainMenu.settingsScreen.bounds;
        final Rect bounds12 = MainMenu.infoScreen.bounds;
        final short cy2 = MainMenu.contentY;
        bounds12.height = cy2;
        bounds11.height = cy2;
        bounds10.height = cy2;
        bounds9.height = cy2;
        bounds8.height = cy2;
        bounds7.height = cy2;
        final Rect bounds13 = MainMenu.levelScreen.bounds;
        final Rect bounds14 = MainMenu.modeScreen.bounds;
        final Rect bounds15 = MainMenu.resultScreen.bounds;
        final short contentX3 = MainMenu.contentX;
        bounds15.y = contentX3;
        bounds14.y = contentX3;
        bounds13.y = contentX3;
        final Rect bounds16 = MainMenu.levelScreen.bounds;
        final Rect bounds17 = MainMenu.modeScreen.bounds;
        final Rect bounds18 = MainMenu.resultScreen.bounds;
        final short cy3 = MainMenu.contentY;
        bounds18.height = cy3;
        bounds17.height = cy3;
        bounds16.height = cy3;
        final Rect bounds19 = MainMenu.optionsScreen.bounds;
        final Rect bounds20 = MainMenu.hiScoreScreen.bounds;
        final Rect bounds21 = MainMenu.replayScreen.bounds;
        final short contentX4 = MainMenu.contentX;
        bounds21.y = contentX4;
        bounds20.y = contentX4;
        bounds19.y = contentX4;
        final Rect bounds22 = MainMenu.optionsScreen.bounds;
        final Rect bounds23 = MainMenu.hiScoreScreen.bounds;
        final Rect bounds24 = MainMenu.replayScreen.bounds;
        final short cy4 = MainMenu.contentY;
        bounds24.height = cy4;
        bounds23.height = cy4;
        bounds22.height = cy4;
        MainMenu.pauseSprite.bounds.y = MainMenu.contentX;
        MainMenu.pauseSprite.bounds.height = MainMenu.contentY;
        MainMenu.headerPanel.bounds.y = MainMenu.scratchScreen.bounds.y = MainMenu.contentX;
        MainMenu.headerPanel.bounds.height = MainMenu.scratchScreen.bounds.height = MainMenu.contentY;
        MainMenu.stageScreen.bounds.y = MainMenu.contentX;
        MainMenu.stageScreen.bounds.height = MainMenu.contentY;
        MainMenu.creditsText.bounds.y = MainMenu.contentX;
        MainMenu.creditsText.bounds.height = MainMenu.contentY;
        // Same bar height as headerHeight, measured again here to place the stick hint at the
        // bottom.
        MainMenu.bottomBarY = (short)(Screen.height - MainMenu.menuBar.height(0));
        MainMenu.gameScreen = new PlayerSelectScreen();
        // If ScenarioMenu fails to construct, the exception is only printed and playScreen stays
        // null.
        try {
        	MainMenu.playScreen = new ScenarioMenu();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The arrays were allocated empty by the static initializer; the items are created here,
        // before setItemTexts gives them content.
        for (int i = 0; i < 5; ++i) {
            MainMenu.hiScoreEntries[i] = new Session(true);
            MainMenu.replayEntries[i] = new Session(true);
        }
        // One item per available language, so the language list grows with Texts.count.
        MainMenu.languageItems = new Session[Texts.count];
        for (int i = 0; i < Texts.count; ++i) {
            MainMenu.languageItems[i] = new Session(true);
        }
        for (int i = 0; i < 1; ++i) {
            MainMenu.nameItems[i] = new Session(true);
        }
        // Placeholder text is laid out once so the header block has a height before
        // buildHiScoreTable puts in the real lines.
        MainMenu.hiScoreHeader.columns = 3;
        MainMenu.hiScoreHeader.lineHeight = ex.StringTable.gameFont.height();
        MainMenu.hiScoreHeader.setText(ex.StringTable.gameFont, "HISCORES\nDUMMY");
        MainMenu.hiScoreHeader.layout();
        // The header gets four game-font lines and the three-column table takes the rest of the
        // screen height. Example: font 12, screen 320, bar 30 gives 48 and 320 - 30 + 4 - 48 =
        // 246.
        MainMenu.headerPanel.add(MainMenu.hiScoreHeader, ex.StringTable.gameFont.height() << 2);
        MainMenu.headerPanel.add(MainMenu.softKeyBar, Screen.height - headerHeight + 4 - (ex.StringTable.gameFont.height() << 2));
        final TextBlock hiScoreHeader = MainMenu.hiScoreHeader;
        final TextBlock rankText = MainMenu.rankText;
        final TextBlock nameText = MainMenu.nameText;
        MainMenu.scoreText.columns = 3;
        nameText.columns = 3;
        rankText.columns = 3;
        hiScoreHeader.columns = 3;
        // Columns in order are rank, score and name, with starting widths of half, a quarter and a
        // quarter of the screen; buildHiScoreTable later sets measured widths per column.
        MainMenu.softKeyBar.add(MainMenu.rankText, Screen.width / 2);
        MainMenu.softKeyBar.add(MainMenu.scoreText, Screen.width / 4);
        MainMenu.softKeyBar.add(MainMenu.nameText, Screen.width / 4);
        // Content has to exist before the items go into menus so that menu layout sees measured
        // text.
        setItemTexts();
        // Insertion order is the on-screen order, and animateEntrance staggers item animations by
        // this index.
        MainMenu.rootScreen.add(MainMenu.startGameItem);
        MainMenu.rootScreen.add(MainMenu.optionsItem);
        MainMenu.rootScreen.add(MainMenu.settingsItem);
        MainMenu.rootScreen.add(MainMenu.hiScoresItem);
        MainMenu.rootScreen.add(MainMenu.aboutCreditsItem);
        MainMenu.rootScreen.add(MainMenu.exitItem);
        MainMenu.modeScreen.add(MainMenu.normalModeItem);
        MainMenu.modeScreen.add(MainMenu.arcadeModeItem);
        MainMenu.modeScreen.add(MainMenu.stageModeItem);
        MainMenu.modeScreen.add(MainMenu.challengeModeItem);
        MainMenu.resultScreen.add(MainMenu.resultHeaderItem);
        MainMenu.resultScreen.add(MainMenu.continueItem);
        MainMenu.resultScreen.add(MainMenu.quitItem);
        MainMenu.levelScreen.add(MainMenu.levelHeaderItem);
        MainMenu.levelScreen.add(MainMenu.levelEasyItem);
        MainMenu.levelScreen.add(MainMenu.levelMediumItem);
        MainMenu.levelScreen.add(MainMenu.levelHardItem);
        MainMenu.optionsScreen.add(MainMenu.tipsItem);
        MainMenu.optionsScreen.add(MainMenu.controlsItem);
        MainMenu.optionsScreen.add(MainMenu.resetItem);
        MainMenu.hiScoreScreen.add(MainMenu.hiScoreTitleItem);
        MainMenu.replayScreen.add(MainMenu.hiScoreFooterItem);
        // Each list gets its fixed first item followed by its five rows, so row i sits at menu
        // index i + 1.
        for (int i = 0; i < 5; ++i) {
            MainMenu.hiScoreScreen.add(MainMenu.hiScoreEntries[i]);
            MainMenu.replayScreen.add(MainMenu.replayEntries[i]);
        }
        MainMenu.settingsScreen.add(MainMenu.settingsBackItem);
        MainMenu.settingsScreen.add(MainMenu.gameTitleItem);
        MainMenu.stageScreen.add(MainMenu.versionItem);
        for (int i = 0; i < Texts.count; ++i) {
            MainMenu.stageScreen.add(MainMenu.languageItems[i]);
        }
        MainMenu.infoScreen.add(MainMenu.infoTitleItem);
        MainMenu.infoScreen.add(MainMenu.infoLine1Item);
        MainMenu.infoScreen.add(MainMenu.infoLine2Item);
        MainMenu.infoScreen.add(MainMenu.infoLine3Item);
        MainMenu.infoScreen.add(MainMenu.infoLine4Item);
    }
    
    /**
     * Builds new TextItem and Group objects for every item rather than editing the old ones. It
     * runs once from loadAssets and again whenever a language is picked, so any content reference
     * held elsewhere goes stale after a language change.
     */
    private static void setItemTexts() {
        MainMenu.resultHeaderItem.content = new TextItem(ex.StringTable.displayFont, Texts.text(7));
        MainMenu.continueItem.content = new TextItem(ex.StringTable.displayFont, Texts.text(7));
        MainMenu.quitItem.content = new TextItem(ex.StringTable.displayFont, Texts.text(6));
        MainMenu.startGameItem.content = new TextItem(ex.StringTable.displayFont, Texts.text(5));
        MainMenu.optionsItem.content = new TextItem(ex.StringTable.displayFont, Texts.text(8));
        MainMenu.settingsItem.content = new TextItem(ex.StringTable.displayFont, Texts.text(9));
        MainMenu.hiScoresItem.content = new TextItem(ex.StringTable.displayFont, Texts.text(10));
        MainMenu.exitItem.content = new TextItem(ex.StringTable.displayFont, Texts.text(11));
        MainMenu.normalModeItem.content = new TextItem(ex.StringTable.gameFont, Texts.text(12));
        MainMenu.arcadeModeItem.content = new TextItem(ex.StringTable.displayFont, Texts.text(13));
        MainMenu.stageModeItem.content = new TextItem(ex.StringTable.displayFont, Texts.text(14));
        MainMenu.challengeModeItem.content = new TextItem(ex.StringTable.displayFont, Texts.text(15));
        MainMenu.levelHeaderItem.content = new TextItem(ex.StringTable.gameFont, Texts.text(17));
        MainMenu.levelEasyItem.content = new TextItem(ex.StringTable.displayFont, Texts.text(18));
        MainMenu.levelMediumItem.content = new TextItem(ex.StringTable.displayFont, Texts.text(19));
        MainMenu.levelHardItem.content = new TextItem(ex.StringTable.displayFont, Texts.text(20));
        final Font f0 = ex.StringTable.displayFont;
        MainMenu.scoresItem.content = new TextItem(f0, Texts.text(27));
        MainMenu.tipsItem.content = new TextItem(ex.StringTable.gameFont, Texts.text(24));
        MainMenu.resetItem.content = new TextItem(f0, Texts.text(25));
        MainMenu.controlsItem.content = new TextItem(f0, Texts.text(26));
        MainMenu.hiScoreTitleItem.content = new TextItem(f0, Texts.text(28));
        MainMenu.hiScoreFooterItem.content = new TextItem(f0, Texts.text(26));
        for (int i = 0; i < 5; ++i) {
            MainMenu.hiScoreEntries[i].content = new TextItem(f0, Texts.text(30));
            // Placeholder replay labels are the index followed by ".REPLAY"; refreshReplays
            // replaces them when the replay screen is entered.
            MainMenu.replayEntries[i].content = new TextItem(f0, i + "." + "REPLAY");
        }
        MainMenu.replayHeaderItem.content = new TextItem(ex.StringTable.gameFont, Texts.text(33));
        // There is only one name item, so index 0 is written directly.
        for (int i = 0; i < 1; ++i) {
            MainMenu.nameItems[0].content = new TextItem(ex.StringTable.displayFont, getNameLabel());
        }
        for (int i = 0; i < Texts.count; ++i) {
            MainMenu.languageItems[i].content = new TextItem(ex.StringTable.displayFont, Texts.texts[i]);
        }
        MainMenu.versionItem.content = new TextItem(ex.StringTable.gameFont, Texts.text(36));
        MainMenu.gameTitleItem.content = new TextItem(ex.StringTable.displayFont, Texts.text(36));
        MainMenu.settingsBackItem.content = new TextItem(ex.StringTable.gameFont, Texts.text(9));
        // Group.add takes each child's centre x, so the arrows frame the padded label. Example:
        // arrows 10 wide and a label 60 wide give centres 5, 40 and 75 and a group width of 80.
        final TextItem volumeText = new TextItem(ex.StringTable.displayFont, " " + Texts.text(34) + " ");
        final Group volumeGroup = new Group(1, false);
        volumeGroup.add(MainMenu.leftArrowButton, MainMenu.leftArrowButton.bounds.width / 2);
        volumeGroup.add(volumeText, MainMenu.leftArrowButton.bounds.width + volumeText.bounds.width / 2);
        volumeGroup.add(MainMenu.rightArrowButton, MainMenu.leftArrowButton.bounds.width + volumeText.bounds.width + MainMenu.rightArrowButton.bounds.width / 2);
        volumeGroup.bounds.width = (short)(MainMenu.leftArrowButton.bounds.width + volumeText.bounds.width + MainMenu.rightArrowButton.bounds.width);
        volumeGroup.bounds.height = volumeText.bounds.height;
        volumeGroup.layout();
        MainMenu.volumeItem.content = volumeGroup;
        MainMenu.soundLabel = new TextItem(ex.StringTable.displayFont, Texts.text(35) + " ");
        // Frame 0 shows sound on and frame 1 sound off; handleCommand cases 17 and 18 and
        // loadSettings use the same mapping.
        MainMenu.soundIcon = new Button(ex.StringTable.buttonIcons, MainMenu.soundOn ? 0 : 1);
        final Group defSoundGroup = new Group(1, false);
        defSoundGroup.add(MainMenu.soundLabel, MainMenu.soundLabel.bounds.width / 2);
        defSoundGroup.add(MainMenu.soundIcon, MainMenu.soundLabel.bounds.width + MainMenu.soundIcon.bounds.width / 2);
        defSoundGroup.bounds.width = (short)(MainMenu.soundLabel.bounds.width + MainMenu.soundIcon.bounds.width);
        // Group height is the taller of the label and the icon.
        defSoundGroup.bounds.height = ((MainMenu.soundLabel.bounds.height > MainMenu.soundIcon.bounds.height) ? MainMenu.soundLabel.bounds.height : MainMenu.soundIcon.bounds.height);
        defSoundGroup.layout();
        MainMenu.infoTitleItem.content = new TextItem(ex.StringTable.gameFont, Texts.text(10));
        MainMenu.infoLine1Item.content = new TextItem(ex.StringTable.displayFont, Texts.text(42));
        MainMenu.aboutCreditsItem.content = new TextItem(ex.StringTable.displayFont, Texts.text(46));
        // Single-column layout for the scrolling text panels; onScreenEnter fills their text each
        // time they open.
        MainMenu.instructionsSprite.text.columns = 1;
        MainMenu.pauseSprite.text.columns = 1;
        MainMenu.creditsSprite.text.columns = 1;
        MainMenu.storySprite.text.columns = 1;
        MainMenu.infoLine2Item.content = new TextItem(ex.StringTable.displayFont, Texts.text(43));
        MainMenu.infoLine3Item.content = new TextItem(ex.StringTable.displayFont, Texts.text(44));
        MainMenu.infoLine4Item.content = new TextItem(ex.StringTable.displayFont, Texts.text(45));
        MainMenu.creditsText.columns = 1;
        MainMenu.aboutSprite.text.columns = 1;
    }
    
	/**
	 * While in game on the hi-score screen, back runs command 20, which clears inGame and
	 * re-enters play state 2; everywhere else it falls back to the default back handling.
	 */
	public final boolean onBackKey() {
        if (ex.StringTable.inGame && ex.StringTable.currentScreen == MainMenu.hiScoreScreen) {
            this.handleCommand(20);
            return true;
        }
        return super.onBackKey();
    }
    
    /**
     * A row shows the slot name unless the name list is null, too short, or starts with "EMPTY" in
     * any case; such rows get the empty label Texts.text(30). onItemSelected tests a row for that
     * same label to decide whether the slot is free. The title text differs in game and out of
     * game.
     */
    private static void refreshHiScores() {
        final String[] scores = GameApp.getSlotNames();
        for (int i = 0; i < 5; ++i) {
            final TextItem text = (TextItem)MainMenu.hiScoreEntries[i].content;
            if (scores != null && i < scores.length && !scores[i].regionMatches(true, 0, "EMPTY", 0, "EMPTY".length())) {
                text.setText(scores[i]);
            }
            else {
                text.setText(Texts.text(30));
            }
        }
        final TextItem headerText = (TextItem)MainMenu.hiScoreTitleItem.content;
        if (ex.StringTable.inGame) {
            headerText.setText(Texts.text(29));
            return;
        }
        headerText.setText(Texts.text(28));
    }
    
    /**
     * Reads records table 1; a positive score shows the name and score, and zero or less shows the
     * empty label, which onItemSelected then treats as not loadable.
     */
    private static void refreshReplays() {
        for (int i = 0; i < GameApp.records.count(1); ++i) {
            final TextItem text = (TextItem)MainMenu.replayEntries[i].content;
            final int score = GameApp.records.score(1, i);
            if (score > 0) {
                text.setText(Texts.text(31) + " " + GameApp.records.name(1, i) + " : " + score);
            }
            else {
                text.setText(Texts.text(30));
            }
        }
    }
    
    private static String getNameLabel() {
        return Texts.text(32);
    }
    
    /**
     * Fills the rank, score and name columns from records table 0 as newline-separated lines, so
     * line k of each column belongs to record k. Lines are 1.5 display-font heights, for example a
     * font of 12 gives 18. Column widths are the widths of sample strings sized for two-digit
     * ranks, six-character scores and eleven-character names.
     */
    private static void buildHiScoreTable(final int n) {
        final TextBlock rankText = MainMenu.rankText;
        final TextBlock nameText = MainMenu.nameText;
        final TextBlock scoreText = MainMenu.scoreText;
        final int n2 = ex.StringTable.displayFont.height() * 3 / 2;
        scoreText.lineHeight = n2;
        nameText.lineHeight = n2;
        rankText.lineHeight = n2;
        MainMenu.softKeyBar.setColumnWidth(0, ex.StringTable.displayFont.width("88"));
        MainMenu.softKeyBar.setColumnWidth(1, ex.StringTable.displayFont.width("888888"));
        MainMenu.softKeyBar.setColumnWidth(2, ex.StringTable.displayFont.width("ABCDEFGHIJK"));
        MainMenu.rankText.clear();
        MainMenu.nameText.clear();
        MainMenu.scoreText.clear();
        MainMenu.hiScoreHeader.clear();
        MainMenu.hiScoreHeader.setText(ex.StringTable.gameFont, "\n" + getNameLabel() + "\n" + Texts.text(33));
        MainMenu.hiScoreHeader.layout();
        MainMenu.tempPanel.layout();
        // Names collect in s and scores in s2, one line per record, each score led by the pound
        // sign.
        String s = "";
        String s2 = "";
        for (int i = 0; i < GameApp.records.count(0); ++i) {
            s = s + GameApp.records.name(0, i) + "\n";
            final String string = s2 + "\u00a3";
            final int a = GameApp.records.score(0, i);
            // n4 is whole millions and n3 the thousands digits. Example: 2,345,678 gives n4 2 and
            // n3 345, so "2.3M "; 456,789 gives "456K "; 98,765 is printed in full.
            final int n3 = a / 1000 % 1000;
            final int n4 = a / 1000000;
            String s3;
            // large amounts are abbreviated as M or K
            if (n4 > 0) {
                s3 = n4 + ((n3 > 99) ? ("." + n3 / 100) : "") + "M ";
            }
            else if (n3 > 100) {
                s3 = n3 + "K ";
            }
            else {
                // Only values below one million reach this branch, since anything larger takes the
                // M form. So millions is 0 here and thousands appears unpadded; 100,500 becomes
                // "100,500" because only n3 above 100 uses K.
                final int units = a % 1000;
                final int thousands = a / 1000 % 1000;
                final int millions = a / 1000000;
                String s4 = (thousands + millions > 0) ? Application.padInt(units, 3, '0') : ("" + units);
                if (thousands + millions > 0) {
                    s4 = ((millions > 0) ? Application.padInt(thousands, 3, '0') : ("" + thousands)) + "," + s4;
                }
                if (millions > 0) {
                    s4 = millions + "," + s4;
                }
                s3 = s4;
            }
            s2 = string + s3 + "\n";
        }
        // Rank numbers are always 1 to 5, however many records exist.
        MainMenu.rankText.setText(ex.StringTable.displayFont, "1\n2\n3\n4\n5");
        MainMenu.scoreText.setText(ex.StringTable.displayFont, s2);
        MainMenu.nameText.setText(ex.StringTable.displayFont, s);
        MainMenu.rankText.layout();
        MainMenu.nameText.layout();
        MainMenu.scoreText.layout();
        MainMenu.headerPanel.layout();
    }
    
    /**
     * Drops the background and forces a collection before loading the title image, to free memory
     * first. menuFlags 4 makes any key press in state 1 trigger a relayout, and on the scenario
     * screen it selects the two-key soft-key layout.
     */
    public final void showTitle() {
        Application.delayFrame();
        Application.pauseGame();
        background = null;
        Application.forceGc();
        loadImage("/title.png");
        this.setDisplayState(-1);
        this.menuFlags = 4;
        this.active = true;
    }
    
    /**
     * Only acts while active, so repeated calls are harmless. It tells the current screen it is
     * hiding, then releases the title image and background, collecting garbage before and after.
     */
    public final void hideScreen() {
        if (this.active) {
            this.active = false;
            Application.collectGarbage();
            if (ex.StringTable.currentScreen != null) {
                ex.StringTable.currentScreen.onHide();
            }
            MainMenu.titleImage.release();
            background = null;
            Application.collectGarbage();
        }
    }
    
    /**
     * Reloads what hideScreen released, but loads the background only when it is missing, then
     * resets the view and marks the menu active again.
     */
    public final void resumeScreen() {
        Application.collectGarbage();
        if (background == null) {
            loadImage("/menu_bg.png");
        }
        MainMenu.menuAtlas.load();
        if (MainMenu.menuBar != null) {
            MainMenu.menuBar.load();
        }
        if (MainMenu.titleImage != null) {
            MainMenu.titleImage.load();
        }
        if (MainMenu.chalkImage != null) {
            MainMenu.chalkImage.load();
        }
        Application.collectGarbage();
        Screen.resetView();
        this.active = true;
    }
    
    /**
     * Leaves in-game mode, shows the root menu and restarts the menu music when sound is enabled.
     */
    public final void returnToRoot() {
        ex.StringTable.inGame = false;
        super.pushScreen(MainMenu.rootScreen);
        this.setDisplayState(0);
        if (MainMenu.soundOn && Sound.activeSound != 0) {
            Sound.play(0, 0, true);
        }
    }
    
    /**
     * Keeps the highest value per index and returns true only on a strict rise. Example:
     * levelScores[1] = 1 and n = 3 stores 3 and returns true; n = 1 returns false.
     */
    public static boolean tryRecordScore(final int index, final int n) {
        if (MainMenu.levelScores[index] < n) {
            MainMenu.levelScores[index] = n;
            return true;
        }
        return false;
    }
    
    /**
     * Only the second argument is read; it is unlocked when it does not exceed levelScores[2].
     */
    public static boolean isUnlocked(final int n, final int n2) {
    	return n2 <= MainMenu.levelScores[2];
    }
    
    /**
     * Runs on every screen change to refresh dynamic text and menuFlags. paintScreen reads bit 1
     * of menuFlags as "draw right soft key" and bit 2 as "draw left soft key".
     */
    public final void onScreenEnter(final ex.Displayable displayable) {
        if (displayable == MainMenu.resultScreen) {
            final TextItem title = (TextItem)MainMenu.resultHeaderItem.content;
            String text = null;
            // The title reuses the labels of the stage, arcade and challenge mode items, matching
            // the selection set on the mode screen.
            switch (MainMenu.selection) {
                case 0: {
                    text = Texts.text(14);
                    break;
                }
                case 1: {
                    text = Texts.text(13);
                    break;
                }
                case 2: {
                    text = Texts.text(15);
                    break;
                }
                default: {
                    text = "UNKNOWN";
                    break;
                }
            }
            title.setText(text);
        }
        // Menus reopen with nothing selected. The root menu shows only the left soft key, and
        // submenus show both.
        if (displayable instanceof Menu) {
            final Menu s = (Menu)displayable;
            s.selected = -1;
            s.reset();
            if (s == MainMenu.rootScreen) {
                this.menuFlags = 2;
            }
            else {
                this.menuFlags = 3;
            }
        }
        if (displayable instanceof Panel || displayable instanceof TextBlock) {
            this.menuFlags = (ex.StringTable.inGame ? 2 : 1);
        }
        // These panels always end with only the right soft key, overriding the generic panel rule
        // above.
        if (displayable == MainMenu.aboutSprite || displayable == MainMenu.instructionsSprite || displayable == MainMenu.storySprite || displayable == MainMenu.creditsSprite) {
            this.menuFlags = 1;
        }
        // Rebuilt on every entry. The leading and trailing blank lines let the roll start below
        // the view and scroll fully out. One extra line appears only in game, and updatePhysics
        // relayouts once scrolling can go no further.
        if (displayable == MainMenu.creditsText) {
            this.menuFlags = (ex.StringTable.inGame ? 0 : 1);
            MainMenu.creditsText.clear();
            MainMenu.creditsText.setText(ex.StringTable.gameFont, "\n\n\n\n\n\n\n\n\n\n\n");
            MainMenu.creditsText.setText(ex.StringTable.displayFont, "***\n\n");
            MainMenu.creditsText.setText(ex.StringTable.gameFont, Texts.text(65));
            MainMenu.creditsText.setText(ex.StringTable.displayFont, "\n\n***\n\n\n");
            MainMenu.creditsText.setText(ex.StringTable.displayFont, Texts.text(66));
            MainMenu.creditsText.setText(ex.StringTable.displayFont, "\n\n\n***\n\n\n\n");
            if (ex.StringTable.inGame) {
                MainMenu.creditsText.setText(ex.StringTable.displayFont, Texts.text(72) + "\n\n");
            }
            MainMenu.creditsText.setText(ex.StringTable.gameFont, Texts.text(45) + "\n\n\n\n");
            MainMenu.creditsText.setText(ex.StringTable.displayFont, Texts.text(67) + "\n\n");
            MainMenu.creditsText.setText(ex.StringTable.gameFont, "ALEX GREEN\nSAM WHITE\n\n\n\n");
            MainMenu.creditsText.setText(ex.StringTable.displayFont, Texts.text(68) + "\n\n");
            MainMenu.creditsText.setText(ex.StringTable.gameFont, "JO BLACK\nROB 'ROBBO' STONE\n\n\n");
            MainMenu.creditsText.setText(ex.StringTable.displayFont, Texts.text(69) + "\n\n");
            MainMenu.creditsText.setText(ex.StringTable.gameFont, "LEE BROWN\n\n\n\n");
            MainMenu.creditsText.setText(ex.StringTable.displayFont, Texts.text(71) + "\n\n");
            MainMenu.creditsText.setText(ex.StringTable.gameFont, "KIM GRAY\n");
            MainMenu.creditsText.setText(ex.StringTable.displayFont, "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
        }
        if (displayable == MainMenu.aboutSprite) {
            MainMenu.aboutSprite.text.clear();
            MainMenu.aboutSprite.text.setText(ex.StringTable.gameFont, Texts.text(58));
            // The version comes from the MIDlet-Version application property of the running
            // MIDlet.
            MainMenu.aboutSprite.text.setText(ex.StringTable.displayFont, Texts.text(59) + "V" + ((MIDlet)Application.instance).getAppProperty("MIDlet-Version") + "\n\n\n");
            MainMenu.aboutSprite.text.setText(ex.StringTable.displayFont, Texts.text(60) + "\n\n");
            MainMenu.aboutSprite.text.setText(ex.StringTable.displayFont, Texts.text(61) + "\n\n");
            MainMenu.aboutSprite.text.setText(ex.StringTable.displayFont, Texts.text(62) + "\n\n");
            MainMenu.aboutSprite.text.setText(ex.StringTable.displayFont, Texts.text(63) + " ");
            MainMenu.aboutSprite.text.setText(ex.StringTable.displayFont, Texts.text(64) + "\n\n\n");
        }
        if (displayable == MainMenu.instructionsSprite) {
            MainMenu.instructionsSprite.text.clear();
            MainMenu.instructionsSprite.text.setText(ex.StringTable.gameFont, Texts.text(48));
            MainMenu.instructionsSprite.text.setText(ex.StringTable.displayFont, Texts.text(49) + " \n\n");
            MainMenu.instructionsSprite.text.setText(ex.StringTable.displayFont, Texts.text(51) + " \n\n");
        }
        if (displayable == MainMenu.creditsSprite) {
            MainMenu.creditsSprite.text.clear();
            MainMenu.creditsSprite.text.setText(ex.StringTable.gameFont, Texts.text(54));
            MainMenu.creditsSprite.text.setText(ex.StringTable.displayFont, Texts.text(55));
            MainMenu.creditsSprite.text.setText(ex.StringTable.displayFont, Texts.text(56));
            MainMenu.creditsSprite.text.setText(ex.StringTable.displayFont, Texts.text(57));
        }
        if (displayable == MainMenu.storySprite) {
            MainMenu.storySprite.text.clear();
            MainMenu.storySprite.text.setText(ex.StringTable.gameFont, Texts.text(44));
            MainMenu.storySprite.text.setText(ex.StringTable.displayFont, Texts.text(47));
        }
        if (displayable == MainMenu.headerPanel) {
            this.menuFlags = 1;
        }
        if (displayable == ex.StringTable.overlayScreen) {
            // The right soft key is enabled only when overlayState is not -1, matching
            // paintScreen, which then draws two soft keys.
            this.menuFlags = 2 | ((ex.StringTable.overlayState == -1) ? 0 : 1);
        }
        if (displayable == MainMenu.playScreen) {
            MainMenu.selection = 0;
            this.menuFlags = 3;
        }
        if (displayable == MainMenu.gameScreen) {
            // The right soft key is offered on player select only outside the stage path.
            this.menuFlags = 2 | ((MainMenu.mode != 1) ? 1 : 0);
        }
        if (displayable == MainMenu.hiScoreScreen) {
            refreshHiScores();
        }
        if (displayable == MainMenu.replayScreen) {
            refreshReplays();
        }
        if (displayable == MainMenu.rootScreen) {
            MainMenu.selection = -1;
        }
        // Each screen entry restarts the menu music when sound is on and Sound.activeSound is
        // nonzero.
        if (MainMenu.soundOn && Sound.activeSound != 0) {
            Sound.play(0, 0, true);
        }
    }
    
	/**
	 * Ignored until the application has started, the menu is active and no timer reset is pending.
	 * The first state-0 frame skips super.onUpdate, loads the menu background, refreshes and moves
	 * to state 1.
	 */
	public final void onUpdate(int deltaTime) {
        try {
            if (!Application.started || !this.active || Application.timerReset) {
                return;
            }
            if (GameApp.state != 0) {
                super.onUpdate(deltaTime);
            }
            if (GameApp.state == 0) {
                background = null;
                loadImage("/menu_bg.png");
                GameApp.refresh();
                Screen.resetView();
                GameApp.state = 1;
                return;
            }
            if (GameApp.state == 1) {
                // After showTitle set flag 4, any key press relayouts, except on the scenario
                // screen.
                if ((this.menuFlags & 0x4) != 0x0 && ex.StringTable.currentScreen != MainMenu.playScreen && Screen.keys != 0) {
                    this.relayout();
                }
                // On the pause panel, key bits 0x210 clear its text and move GameApp to state 3.
                if (ex.StringTable.currentScreen == MainMenu.pauseSprite && (Screen.keys & 0x210) != 0x0) {
                    MainMenu.pauseSprite.text.clear();
                    GameApp.enterState(3);
                }
                // With the volume row focused, key bit 0x2 lowers and 0x4 raises the volume in
                // steps of 10, clamped to 0..100; deltaTime is reused as scratch. Example: volume
                // 5 lowered gives -5, clamped to 0.
                if (ex.StringTable.currentScreen == MainMenu.settingsScreen && MainMenu.settingsScreen.current() == MainMenu.volumeItem) {
                    if ((Screen.keys & 0x2) != 0x0) {
                        deltaTime = Sound.volume - 10;
                        int val = (deltaTime < 0) ? 0 : ((deltaTime > 100) ? 100 : deltaTime);
                        Sound.setVolume(0, val);
                    }
                    if ((Screen.keys & 0x4) != 0x0) {
                        deltaTime = Sound.volume + 10;
                        int val2 = (deltaTime < 0) ? 0 : ((deltaTime > 100) ? 100 : deltaTime);
                        Sound.setVolume(0, val2);
                    }
                }
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }
    
    /**
     * Loads save slot n (0-4 from hi-scores, 5-9 from replays) into a fresh match in mode 3, and
     * enters play only if loading succeeds. The label is the row text up to the first ':', minus a
     * three-character prefix when it starts with "VS". Example: "VS P1 : 120" gives "P1 ".
     */
    private static void loadStage(final int n, String s) {
        MainMenu.mode = 3;
        Obstacles.progress = 0;
        GameApp.world.clear();
        GameCamera.startMatch(0);
        final boolean b = GameApp.loadSlot(n);
        int index = 0;
        if ((index = s.indexOf(":")) == -1) {
            index = s.length();
        }
        int n2 = 0;
        if (s.startsWith("VS")) {
            n2 = 3;
        }
        s = s.substring(n2, index);
        GameCamera.setLabels(s);
        if (b) {
            GameApp.enterState(2);
            GameCamera.resetReplay();
        }
    }
    
    /**
     * Saves the match into the chosen slot under "label : points", with the Texts.text(31) prefix
     * added for match type 0 once round 5 is reached. A nonzero return from saveSlot shows the
     * first message, otherwise the confirmation with the label. Both dialogs pass 20, which
     * handleCommand handles by clearing inGame and entering state 2.
     */
    private void showEntryPrompt() {
        final int selectedEntry = MainMenu.selectedEntry;
        String s = GameCamera.labels[1] + " : " + Obstacles.points;
        if (Obstacles.matchType == 0 && GameCamera.state.round >= 5) {
            s = Texts.text(31) + " " + s;
        }
        if (GameApp.saveSlot(s, selectedEntry) != 0) {
            this.showMessage(Texts.text(76), 20, -1, true);
            return;
        }
        this.showMessage(Texts.text(77) + s + Texts.text(78), 20, -1, true);
    }
    
	/**
	 * In state 1, picks are ignored unless transitionState is 1, so clicks during a transition do
	 * nothing. Several screens are tested in turn, but each reacts only to its own items.
	 */
	public final void onItemSelected(final ex.Displayable displayable, final Session selectedItem) {
        if (ex.StringTable.transitionState != 1 && GameApp.state == 1) {
            return;
        }
        if (displayable == MainMenu.rootScreen) {
            if (selectedItem == MainMenu.startGameItem) {
                this.setScreen(MainMenu.modeScreen);
            }
            if (selectedItem == MainMenu.exitItem) {
                // Exit asks for confirmation; handleCommand treats 2 as quit and 3 as no-op.
                this.showMessage(Texts.text(74), 2, 3, false);
            }
        }
        // Each mode sets gameType, mode and selection, then goes to the result screen (continue or
        // quit) when GameApp has progress for that selection. Otherwise it goes to the level menu,
        // or for the stage path it resets scenario progress and opens the scenario screen.
        if (displayable == MainMenu.modeScreen) {
            if (selectedItem == MainMenu.arcadeModeItem) {
                Obstacles.gameType = 1;
                MainMenu.mode = 0;
                MainMenu.selection = 1;
                if (GameApp.hasProgress(1)) {
                    this.setScreen(MainMenu.resultScreen);
                }
                else {
                    this.setScreen(MainMenu.levelScreen);
                }
            }
            if (selectedItem == MainMenu.challengeModeItem) {
                Obstacles.gameType = 0;
                MainMenu.mode = 0;
                MainMenu.selection = 2;
                Obstacles.level = 0;
                if (GameApp.hasProgress(MainMenu.selection)) {
                    this.setScreen(MainMenu.resultScreen);
                }
                else {
                    this.setScreen(MainMenu.levelScreen);
                }
            }
            if (selectedItem == MainMenu.stageModeItem) {
                MainMenu.mode = 1;
                MainMenu.selection = 0;
                if (GameApp.hasProgress(0)) {
                    this.setScreen(MainMenu.resultScreen);
                }
                else {
                    ScenarioMenu.resetProgress();
                    this.setScreen(MainMenu.playScreen);
                }
            }
        }
        // GameCamera.score gets 0, 1 or 2 from the row picked, and a header pick keeps the
        // previous value. Arcade (selection 1) goes on to player select; the others force gameType
        // 0 and start at once.
        if (displayable == MainMenu.levelScreen) {
            if (selectedItem == MainMenu.levelEasyItem) {
                Obstacles.progress = 0;
                GameCamera.score = 0;
            }
            else if (selectedItem == MainMenu.levelMediumItem) {
                Obstacles.progress = 0;
                GameCamera.score = 1;
            }
            else if (selectedItem == MainMenu.levelHardItem) {
                Obstacles.progress = 0;
                GameCamera.score = 2;
            }
            if (MainMenu.selection == 1) {
                PlayerSelectScreen.paused = false;
                PlayerSelectScreen.confirmed = true;
                this.setScreen(MainMenu.gameScreen);
            }
            else {
                Obstacles.gameType = 0;
                this.startGame();
            }
        }
        // Continue resumes the saved progress for this selection. On the stage path it moves on
        // only while ScenarioMenu is loading, to the scenario screen if Obstacles.pending or else
        // straight into play; other modes play only if GameCamera allows continuing.
        if (displayable == MainMenu.resultScreen) {
            if (selectedItem == MainMenu.continueItem) {
                final MainMenu s = this;
                if (MainMenu.mode == 1) {
                    ScenarioMenu.resetProgress();
                }
                GameApp.resumeProgress(MainMenu.selection);
                if (MainMenu.mode == 1) {
                    if (ScenarioMenu.loading) {
                        if (Obstacles.pending) {
                            s.setScreen(MainMenu.playScreen);
                        }
                        else {
                            GameApp.enterState(2);
                        }
                    }
                }
                else if (GameCamera.canContinue()) {
                    GameApp.enterState(2);
                }
            }
            else if (selectedItem == MainMenu.quitItem) {
                // Quit asks for confirmation with command 4, which clears this selection's
                // progress in handleCommand.
                this.showMessage(Texts.text(73), 4, 3, true);
            }
        }
        // A row counts as free when its text starts with the empty label. In game, a free row
        // saves at once and a used row asks to overwrite, with command 21 saving. Out of game only
        // used rows load their slot.
        if (displayable == MainMenu.hiScoreScreen) {
            for (int i = 0; i < 5; ++i) {
                if (selectedItem == MainMenu.hiScoreEntries[i]) {
                    final TextItem item = (TextItem)MainMenu.hiScoreEntries[i].content;
                    final boolean regionMatches = item.text.regionMatches(true, 0, Texts.text(30), 0, Texts.text(30).length());
                    if (ex.StringTable.inGame) {
                        MainMenu.selectedEntry = i;
                        if (regionMatches) {
                            this.showEntryPrompt();
                        }
                        else {
                            this.showMessage(Texts.text(79) + item.text + Texts.text(80), 21, 22, true);
                        }
                    }
                    else if (!regionMatches) {
                        loadStage(i, item.text);
                    }
                }
            }
        }
        // Replay row i loads save slot i + 5, so replays never collide with hi-score slots 0-4.
        if (displayable == MainMenu.replayScreen) {
            for (int i = 0; i < 5; ++i) {
                if (selectedItem == MainMenu.replayEntries[i]) {
                    final TextItem item = (TextItem)MainMenu.replayEntries[i].content;
                    if (!item.text.regionMatches(true, 0, Texts.text(30), 0, Texts.text(30).length())) {
                        loadStage(i + 5, item.text);
                    }
                }
            }
        }
        if (displayable == MainMenu.optionsScreen && selectedItem == MainMenu.scoresItem) {
            buildHiScoreTable(0);
            this.setScreen(MainMenu.headerPanel);
        }
        // Switching language rebuilds all item texts and relayouts, because text widths change.
        if (displayable == MainMenu.stageScreen) {
            for (int i = 0; i < Texts.count; ++i) {
                if (selectedItem == MainMenu.languageItems[i]) {
                    Texts.select(i);
                    setItemTexts();
                    this.relayout();
                }
            }
        }
    }
    
    /**
     * Scrolls only when the text is taller than the panel. The step is tilt times 128, then scaled
     * by Application.speed as a 16.16 fraction, computed in long to avoid int overflow. Example:
     * tilt 100 and speed 65536 give 12800. Key bit 0x1 scrolls one way and 0x8 the other, and the
     * scroller mirrors the negated text offset.
     */
    private static void scrollSprite(final Panel sprite) {
        if (sprite.text.extent.height > sprite.bounds.height) {
            int n = ((0x800000 ^ Screen.tilt) & 0x8000000) != 0x0 ? -(int)(-8388608L * Screen.tilt >> 16) : (int)(8388608L * Screen.tilt >> 16);
            n = (((Application.speed ^ n) & 0x8000000) != 0x0 ? -(int)((long)-Application.speed * n >> 16) : (int)((long)Application.speed * n >> 16));
            if ((Screen.keys & 0x1) != 0x0) {
                sprite.text.scrollBy(n);
            }
            else if ((Screen.keys & 0x8) != 0x0) {
                sprite.text.scrollBy(-n);
            }
            sprite.scroller.scroll(-sprite.text.offset);
        }
    }
    
	/**
	 * Runs after the base physics each frame: wraps the blink counter, scrolls whichever panel is
	 * showing (the scenario screen's dialog panel counts), and drives the credits roll.
	 */
	public final void updatePhysics() {
        super.updatePhysics();
        if ((MainMenu.blinkTimer += Application.deltaTime) > 1000) {
            MainMenu.blinkTimer -= 1000;
        }
        if (ex.StringTable.currentScreen instanceof Panel) {
            scrollSprite((Panel)ex.StringTable.currentScreen);
        }
        if (ex.StringTable.currentScreen == MainMenu.playScreen) {
            scrollSprite(ScenarioMenu.dialogPanel);
        }
        if (ex.StringTable.currentScreen == MainMenu.creditsText) {
            final TextBlock block = (TextBlock)ex.StringTable.currentScreen;
            // Credits scroll on their own at tilt times 32, scaled by speed. When scrollBy reports
            // no further movement the layout is redone and inGame is cleared.
            int n = ((0x200000 ^ Screen.tilt) & 0x8000000) != 0x0 ? -(int)(-2097152L * Screen.tilt >> 16) : (int)(2097152L * Screen.tilt >> 16);
            n = (((Application.speed ^ n) & 0x8000000) != 0x0 ? -(int)((long)-Application.speed * n >> 16) : (int)((long)Application.speed * n >> 16));
            if (!block.scrollBy(-n)) {
                this.relayout();
                ex.StringTable.inGame = false;
            }
        }
    }
    
    /**
     * Rebuilds selection with the same mapping the mode menu uses: mode 0 gives 1 for gameType 1
     * and 2 otherwise, and mode 1 gives 0. Other modes, such as 3 after loadStage, leave it
     * unchanged.
     */
    private static void syncSelection() {
        if (MainMenu.mode == 0) {
            if (Obstacles.gameType == 1) {
                MainMenu.selection = 1;
            }
            else {
                MainMenu.selection = 2;
            }
        }
        else if (MainMenu.mode == 1) {
            MainMenu.selection = 0;
        }
    }
    
    /**
     * Base handling runs first, then codes passed to showMessage and soft keys are mapped to
     * actions. Codes not listed, and 3, do nothing here.
     */
    public final void handleCommand(final int n) {
        super.handleCommand(n);
        switch (n) {
            case 2: {
                Application.quit();
                return;
            }
            case 3: {
                return;
            }
            // Abandons the current progress. Leaving the stage path also resets levelScores to
            // their initial {2, 1, 0} and returns to the scenario screen, while arcade and
            // challenge return to the level menu. With selection -1 the next screen stays null.
            case 4: {
                ex.Displayable zeroScreen = null;
                switch (MainMenu.selection) {
                    case 0: {
                        zeroScreen = MainMenu.playScreen;
                        MainMenu.levelScores[0] = 2;
                        MainMenu.levelScores[1] = 1;
                        MainMenu.levelScores[2] = 0;
                        MainMenu.resetOnEnter = true;
                        break;
                    }
                    case 1: {
                        zeroScreen = MainMenu.levelScreen;
                        break;
                    }
                    case 2: {
                        zeroScreen = MainMenu.levelScreen;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                GameCamera.handleRoundEnd(1);
                ScenarioMenu.resumeState();
                ScenarioMenu.resetProgress();
                GameApp.clearProgress(MainMenu.selection);
                this.onBackKey();
                ex.StringTable.nextScreen = zeroScreen;
                this.showNext();
                return;
            }
            case 5: {
                this.returnToRoot();
                return;
            }
            case 10: {
                this.relayout();
                return;
            }
            case 11: {
                this.startGame();
                return;
            }
            case 12: {
                GameApp.refresh();
                return;
            }
            // Sound on: the icon frame follows soundOn, and music restarts at the stored volume
            // before returning to the root menu.
            case 17: {
                MainMenu.soundOn = true;
                Application.pauseGame();
                MainMenu.soundIcon.frame = (MainMenu.soundOn ? 0 : 1);
                Sound.setEnabled(MainMenu.soundOn);
                Sound.play(0, 0, true);
                Sound.setVolume(0, Sound.volume);
                this.returnToRoot();
                return;
            }
            case 18: {
                MainMenu.soundOn = false;
                MainMenu.soundIcon.frame = (MainMenu.soundOn ? 0 : 1);
                Sound.setEnabled(MainMenu.soundOn);
                this.returnToRoot();
                return;
            }
            // Goes to player select already confirmed and unpaused.
            case 19: {
                PlayerSelectScreen.confirmed = true;
                PlayerSelectScreen.paused = false;
                GameApp.openScreen(MainMenu.gameScreen);
                return;
            }
            case 20: {
                ex.StringTable.inGame = false;
                GameApp.enterState(2);
                return;
            }
            case 21: {
                this.showEntryPrompt();
                break;
            }
            // Codes 23, 24 and 26 all return to play state 2, with 23 also halting the world and
            // stopping balls. Each realigns selection with the mode in use.
            case 23: {
                GameApp.enterState(2);
                GameApp.world.halt();
                GameCamera.ballsMoving = false;
                syncSelection();
                return;
            }
            case 24: {
                GameApp.enterState(2);
                syncSelection();
                return;
            }
            // Ends the round, moves the scenario to stage 1, clears stage-path progress (slot 0)
            // and reopens the scenario screen.
            case 25: {
                GameCamera.handleRoundEnd(1);
                ScenarioMenu.setStage(1);
                GameApp.clearProgress(0);
                GameApp.openScreen(MainMenu.playScreen);
                syncSelection();
                return;
            }
            case 26: {
                GameApp.enterState(2);
                syncSelection();
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Staggers item animations 75 ms apart, each 250 ms long, and sets scroll range 1 to when the
     * last one ends. Example: six root items give 5 * 75 + 250 = 625. Other screens get range 0;
     * cases 1 and unknown values return without touching it.
     */
    public final void animateEntrance(final int n) {
        super.animateEntrance(n);
        switch (n) {
            case 0: {
                if (ex.StringTable.currentScreen instanceof Menu) {
                    final Menu s = (Menu)ex.StringTable.currentScreen;
                    s.layout();
                    int i = 0;
                    while (i < s.items.size()) {
                        final Session e = (Session)s.items.elementAt(i);
                        if (s == MainMenu.rootScreen) {
                            ex.StringTable.animateItem(e, 17, i * 75, 250);
                        }
                        else {
                            ex.StringTable.animateItem(e, 16, i * 75, 250);
                        }
                        ++i;
                    }
                    setScrollRange(1, (i - 1) * 75 + 250);
                    return;
                }
                if (ex.StringTable.currentScreen != MainMenu.headerPanel) {
                    this.setScrollRange(1, 0);
                    return;
                }
                break;
            }
            case 1: {
                return;
            }
            case 2: {
                if (ex.StringTable.currentScreen instanceof Menu) {
                    final Menu s = (Menu)ex.StringTable.currentScreen;
                    s.layout();
                    // Only unselected items animate, and the delay grows as they get closer to the
                    // selection, so outer items leave first. Example: six items with 2 selected
                    // give n2 = 4, delays 150, 225, 225, 150, 75 for items 0, 1, 3, 4, 5, and
                    // range 550.
                    final int n2 = (s.selected > s.items.size() - s.selected) ? s.selected : (s.items.size() - s.selected);
                    for (int j = 0; j < s.items.size(); ++j) {
                        final Session element = (Session)s.items.elementAt(j);
                        if (s.selected != j) {
                            ex.StringTable.animateItem(element, 33, (n2 - ((s.selected - j < 0) ? (-(s.selected - j)) : (s.selected - j))) * 75, 250);
                        }
                    }
                    this.setScrollRange(1, n2 * 75 + 250);
                    return;
                }
                this.setScrollRange(1, 0);
                return;
            }
            case 3: {
                if (ex.StringTable.currentScreen instanceof Menu) {
                    final Menu s = (Menu)ex.StringTable.currentScreen;
                    s.layout();
                    int k = 0;
                    while (k < s.items.size()) {
                        final Session e2 = (Session)s.items.elementAt(k);
                        // Reverse stagger: the last item starts first and item 0 starts after
                        // (size - 1) * 75 ms.
                        ex.StringTable.animateItem(e2, 32, (s.items.size() - k - 1) * 75, 250);
                        ++k;
                    }
                    this.setScrollRange(1, (k - 1) * 75 + 250);
                    return;
                }
                final Displayable currentScreen = ex.StringTable.currentScreen;
                final Row headerPanel = MainMenu.headerPanel;
                break;
            }
            default: {
                return;
            }
        }
        this.setScrollRange(1, 0);
    }
    
    /**
     * Refreshes when no background is loaded, otherwise advances the blink counter, wrapping it at
     * 1000 ms.
     */
    public final void updateTimer() {
        if (background == null) {
            GameApp.refresh();
        }
        else if ((MainMenu.blinkTimer += Application.deltaTime) > 1000) {
            MainMenu.blinkTimer -= 1000;
        }
    }
    
    /**
     * Draws only while active with no timer reset. State 1 paints the menu chrome around the base
     * paint, and state 0 paints the base screen plus the blinking prompt.
     */
    public final void paintScreen(final Graphics graphics) {
        if (this.active && !Application.timerReset) {
            if (GameApp.state == 1 && MainMenu.menuBar != null) {
                if (background != null) {
                    graphics.drawImage(background, 0, 0, 20);
                }
                else {
                    graphics.setColor(backColor);
                    graphics.fillRect(0, 0, Screen.width, Screen.height);
                }
                // The title image and the chalk marks are drawn only for menus and the listed text
                // screens, under whatever the base paint draws.
                if ((ex.StringTable.currentScreen != null && ex.StringTable.currentScreen instanceof Menu) || ex.StringTable.currentScreen == MainMenu.aboutSprite || ex.StringTable.currentScreen == MainMenu.instructionsSprite || ex.StringTable.currentScreen == MainMenu.headerPanel || ex.StringTable.currentScreen == MainMenu.pauseSprite || ex.StringTable.currentScreen == MainMenu.creditsSprite || ex.StringTable.currentScreen == MainMenu.storySprite || ex.StringTable.currentScreen == MainMenu.creditsText) {
                    MainMenu.titleImage.draw(graphics, 0, 0, 0);
                    if (ex.StringTable.currentScreen instanceof Menu) {
                        drawSelectionMarks(graphics, (Menu)ex.StringTable.currentScreen);
                    }
                }
                super.paintScreen(graphics);
                // n picks the stick hint frame: 0 on settings only while the volume row is
                // focused, 2 on any other menu, 3 when a panel's text can scroll, and -1 for none.
                int n = -1;
                final int i = Screen.height - MainMenu.menuBar.height(0);
                if (ex.StringTable.currentScreen != null && ex.StringTable.currentScreen instanceof Menu) {
                    final Menu s = (Menu)ex.StringTable.currentScreen;
                    if (s == MainMenu.settingsScreen) {
                        if (s.current() == MainMenu.volumeItem) {
                            n = 0;
                        }
                    }
                    else {
                        n = 2;
                    }
                }
                if (ex.StringTable.currentScreen != null && (ex.StringTable.currentScreen instanceof Panel || ex.StringTable.currentScreen == MainMenu.playScreen)) {
                    Panel s2;
                    if (ex.StringTable.currentScreen == MainMenu.playScreen) {
                        s2 = ScenarioMenu.dialogPanel;
                    }
                    else {
                        s2 = (Panel)ex.StringTable.currentScreen;
                    }
                    if (s2.text.extent.height > s2.bounds.height) {
                        n = 3;
                    }
                }
                // The overlay shows one soft key when overlayState is -1 and two otherwise,
                // matching the flag set in onScreenEnter.
                if (ex.StringTable.currentScreen == ex.StringTable.overlayScreen) {
                    if (ex.StringTable.overlayState == -1) {
                        ex.StringTable.drawSoftKey(graphics, 0, Texts.text(81), i, 0, 0);
                    }
                    else {
                        ex.StringTable.drawSoftKey(graphics, 0, Texts.text(84), i, 0, 0);
                        ex.StringTable.drawSoftKey(graphics, 1, Texts.text(85), i, 0, 1);
                    }
                }
                else if (ex.StringTable.currentScreen == MainMenu.playScreen) {
                    // Right after showTitle (flag value 4) both scenario soft keys show; after
                    // that the flag bits decide.
                    if (this.menuFlags == 4) {
                        ex.StringTable.drawSoftKey(graphics, 0, Texts.text(81), i, 0, 0);
                        ex.StringTable.drawSoftKey(graphics, 1, Texts.text(82), i, 0, 2);
                    }
                    else {
                        if ((this.menuFlags & 0x2) != 0x0) {
                            ex.StringTable.drawSoftKey(graphics, 0, Texts.text(81), i, 0, 0);
                        }
                        if ((this.menuFlags & 0x1) != 0x0) {
                            ex.StringTable.drawSoftKey(graphics, 1, Texts.text(82), i, 0, 2);
                        }
                    }
                }
                else if (ex.StringTable.currentScreen == MainMenu.pauseSprite) {
                    ex.StringTable.drawSoftKey(graphics, 0, Texts.text(81), i, 0, 0);
                }
                else if (ex.StringTable.inGame && ex.StringTable.currentScreen == MainMenu.hiScoreScreen) {
                    ex.StringTable.drawSoftKey(graphics, 0, Texts.text(81), i, 0, 0);
                    ex.StringTable.drawSoftKey(graphics, 1, Texts.text(86), i, 0, 2);
                }
                else {
                    // The left key is hidden while the stick hint shows volume or scroll frames (0
                    // or 3), and its label depends on inGame.
                    if ((this.menuFlags & 0x1) != 0x0) {
                        ex.StringTable.drawSoftKey(graphics, 1, Texts.text(82), i, 0, 2);
                    }
                    if ((this.menuFlags & 0x2) != 0x0) {
                        if (n == -1 || n == 2) {
                            if (ex.StringTable.inGame) {
                                ex.StringTable.drawSoftKey(graphics, 0, Texts.text(81), i, 0, 0);
                            }
                            else {
                                ex.StringTable.drawSoftKey(graphics, 0, Texts.text(83), i, 0, 0);
                            }
                        }
                    }
                }
                // The stick is centred in the bar. Example: screen 240 wide with a stick 40 wide
                // gives x 100; a bar 30 tall with a stick 20 tall gives y = bottomBarY + 5.
                if (n != -1 && MainMenu.stickImage != null) {
                    MainMenu.stickImage.draw(graphics, n, (Screen.width - MainMenu.stickImage.width(n)) / 2, MainMenu.bottomBarY + (MainMenu.menuBar.height(0) - MainMenu.stickImage.height(n)) / 2);
                }
            }
            else if (GameApp.state == 0) {
                super.paintScreen(graphics);
                // The prompt shows only in the second half of each blink second, centred
                // horizontally at a scaled y of 290.
                if (MainMenu.blinkTimer > 500) {
                    final int width = ex.StringTable.smallFont.width(Texts.text(2));
                    ex.StringTable.smallFont.draw(graphics, Texts.text(2), (Screen.width - width) / 2, Screen.scaledY(290), Screen.anchor);
                }
            }
        }
    }
    
    /**
     * Advances the chalk animation by Application.speed. It then draws a short two-tone separator
     * between each visible selectable item and the next visible selectable item, and finally draws
     * the chalk beside the selected item.
     */
    public static void drawSelectionMarks(final Graphics graphics, final Menu menu) {
        final Vector items = menu.items;
        if ((MainMenu.chalkTimer += Application.speed) > 6553) {
            MainMenu.chalkTimer = 0;
            MainMenu.chalkFrame = (MainMenu.chalkFrame + 1) % MainMenu.chalkImage.frameCount;
        }
        for (int n = Screen.scaled(16), i = 0; i < items.size(); ++i) {
            final Session e = (Session)items.elementAt(i);
            if (!e.hidden) {
                if (e.selectable) {
                	if (i < items.size() - 1) {
						int n2;
				        Session e2;
						// Walks forward past hidden or unselectable items. If it runs off the end
						// it stops on the last item, which the following check then rejects, so no
						// separator follows the last usable item.
						for (n2 = i + 1, e2 = (Session)items.elementAt(n2); !e2.selectable || e2.hidden; e2 = (Session)items.elementAt(n2)) {
				            if (++n2 >= items.size()) {
				                break;
				            }
				        }
						if (e2.selectable && !e2.hidden) {
							// Separator y is the midpoint between this item's bottom and the next
							// item's top. Example: item at 40, height 20, next at 70 gives (60 +
							// 70) >> 1 = 65; it spans 16 scaled px either side of the item's
							// centre.
							final int n3 = e.bounds.y + e.bounds.height + e2.bounds.y >> 1;
				            // When Dial flags a clip reset, the clip is widened to twice the
				            // screen so the lines are not cut off, and the flag is cleared.
				            if (Dial.clipReset) {
				                graphics.setClip(0, 0, Screen.width << 1, Screen.height << 1);
				                Dial.clipReset = false;
				            }
				            final int n4 = e.bounds.x + (e.bounds.width >> 1) - n;
				            final int n5 = e.bounds.x + (e.bounds.width >> 1) + n;
				            // A white line with a black line one pixel below.
				            graphics.setColor(16777215);
				            graphics.drawLine(n4, n3, n5, n3);
				            graphics.setColor(0);
				            graphics.drawLine(n4, n3 + 1, n5, n3 + 1);
				        }
				    }
				}
			}
        }
        for (int j = 0; j < items.size(); ++j) {
            final Item selected = (Session)items.elementAt(menu.selected);
            // The chalk sits 5 scaled px right of the selected item and is centred vertically on
            // it.
            final int n6 = selected.bounds.x + selected.bounds.width + Screen.scaled(5);
            MainMenu.chalkImage.draw(graphics, MainMenu.chalkFrame, n6, selected.bounds.y - (MainMenu.chalkImage.height(0) - selected.bounds.height) / 2);
        }
    }
    
    /**
     * Outside play state 2 with sound on, stops channel 0 and restarts it with a variant picked by
     * context: 2 on the stage path away from the mode menu, 1 on player select, else 0.
     */
    public static void updateSoundState() {
        if (MainMenu.soundOn && GameApp.state != 2) {
            Sound.stop(0);
            if (MainMenu.selection == 0 && ex.StringTable.currentScreen != MainMenu.modeScreen) {
                Sound.play(0, 2, true);
            }
            else if (ex.StringTable.currentScreen instanceof PlayerSelectScreen) {
                Sound.play(0, 1, true);
            }
            else {
                Sound.play(0, 0, true);
            }
        }
    }
    
    /**
     * Writes the three levelScores, resetOnEnter, volume and persistedFlag in that order;
     * loadSettings reads the same order, so the two must change together. Write errors are printed
     * only.
     */
    public static void saveSettings(final DataOutputStream dataOutputStream) {
        try {
            for (int i = 0; i < MainMenu.levelScores.length; ++i) {
                dataOutputStream.writeInt(MainMenu.levelScores[i]);
            }
            dataOutputStream.writeBoolean(MainMenu.resetOnEnter);
            dataOutputStream.writeInt(Sound.volume);
            dataOutputStream.writeBoolean(MainMenu.persistedFlag);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads fields in saveSettings order. The sound icon is updated only once it exists, and
     * volume is applied last; if a read fails, the earlier fields keep their new values.
     */
    public static void loadSettings(final DataInputStream dataInputStream) {
        try {
            for (int i = 0; i < MainMenu.levelScores.length; ++i) {
                MainMenu.levelScores[i] = dataInputStream.readInt();
            }
            MainMenu.resetOnEnter = dataInputStream.readBoolean();
            final int int1 = dataInputStream.readInt();
            MainMenu.persistedFlag = dataInputStream.readBoolean();
            if (MainMenu.soundIcon != null) {
                MainMenu.soundIcon.frame = (MainMenu.soundOn ? 0 : 1);
            }
            Sound.setVolume(0, int1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    static {
        // Runs at class load, before loadAssets, which sizes and fills these objects. The root
        // items lead to screens as constructed here rather than as named: settingsItem gets
        // settingsScreen, hiScoresItem infoScreen, optionsItem optionsScreen, resetItem
        // hiScoreScreen, controlsItem replayScreen.
        String[] unusedLabels = { Texts.text(39), Texts.text(40), Texts.text(41) };
        MainMenu.mode = 0;
        MainMenu.selection = -1;
        MainMenu.soundOn = false;
        MainMenu.persistedFlag = true;
        MainMenu.resetOnEnter = true;
        MainMenu.rootScreen = new Menu();
        MainMenu.optionsScreen = new Menu();
        MainMenu.settingsScreen = new Menu();
        MainMenu.infoScreen = new Menu();
        MainMenu.resultScreen = new Menu();
        MainMenu.modeScreen = new Menu();
        MainMenu.levelScreen = new Menu();
        MainMenu.hiScoreScreen = new Menu();
        MainMenu.replayScreen = new Menu();
        MainMenu.scratchScreen = new Menu();
        // The header panel holds two rows (header and table); the table row and the spare row each
        // hold one.
        MainMenu.headerPanel = new Row(2);
        MainMenu.softKeyBar = new Row(1);
        MainMenu.tempPanel = new Row(1);
        MainMenu.hiScoreHeader = new TextBlock();
        MainMenu.rankText = new TextBlock();
        MainMenu.nameText = new TextBlock();
        MainMenu.scoreText = new TextBlock();
        MainMenu.stageScreen = new Menu();
        // The stage screen of language choices is reached through gameTitleItem, which
        // settingsScreen lists.
        MainMenu.gameTitleItem = new Session(MainMenu.stageScreen);
        MainMenu.versionItem = new Session(false);
        MainMenu.instructionsSprite = new Panel();
        MainMenu.creditsSprite = new Panel();
        MainMenu.storySprite = new Panel();
        MainMenu.aboutSprite = new Panel();
        MainMenu.pauseSprite = new Panel();
        MainMenu.creditsText = new TextBlock();
        new Session(false);
        MainMenu.startGameItem = new Session(true);
        MainMenu.settingsItem = new Session(MainMenu.settingsScreen);
        MainMenu.hiScoresItem = new Session(MainMenu.infoScreen);
        MainMenu.exitItem = new Session(true);
        MainMenu.normalModeItem = new Session(false);
        MainMenu.arcadeModeItem = new Session(true);
        MainMenu.stageModeItem = new Session(true);
        MainMenu.challengeModeItem = new Session(true);
        MainMenu.levelHeaderItem = new Session(false);
        MainMenu.levelEasyItem = new Session(true);
        MainMenu.levelMediumItem = new Session(true);
        MainMenu.levelHardItem = new Session(true);
        MainMenu.resultHeaderItem = new Session(false);
        MainMenu.continueItem = new Session(true);
        MainMenu.quitItem = new Session(true);
        MainMenu.optionsItem = new Session(MainMenu.optionsScreen);
        MainMenu.tipsItem = new Session(false);
        MainMenu.scoresItem = new Session(true);
        MainMenu.resetItem = new Session(MainMenu.hiScoreScreen);
        MainMenu.controlsItem = new Session(MainMenu.replayScreen);
        MainMenu.hiScoreTitleItem = new Session(false);
        MainMenu.hiScoreFooterItem = new Session(false);
        MainMenu.hiScoreEntries = new Session[5];
        MainMenu.replayEntries = new Session[5];
        new Session(true);
        MainMenu.replayHeaderItem = new Session(false);
        MainMenu.nameItems = new Session[1];
        MainMenu.settingsBackItem = new Session(false);
        MainMenu.volumeItem = new Session(true);
        MainMenu.infoTitleItem = new Session(false);
        // Each info line item is built with the panel it belongs to: instructions, credits, story
        // and the scrolling credits block.
        MainMenu.infoLine1Item = new Session(MainMenu.instructionsSprite);
        MainMenu.infoLine2Item = new Session(MainMenu.creditsSprite);
        MainMenu.infoLine3Item = new Session(MainMenu.storySprite);
        MainMenu.infoLine4Item = new Session(MainMenu.creditsText);
        MainMenu.aboutCreditsItem = new Session(MainMenu.aboutSprite);
        MainMenu.chalkTimer = 0;
        MainMenu.chalkFrame = 0;
        // The same starting values that handleCommand case 4 restores when the stage path is
        // abandoned.
        MainMenu.levelScores = new int[] { 2, 1, 0 };
        MainMenu.selectedEntry = -1;
        MainMenu.blinkTimer = 0;
    }
}
