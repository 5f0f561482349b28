/*
 * Runs the game's front end on one canvas: it builds every menu and text panel, reacts to menu
 * choices and dialog answers, and hands control to play through enterGame or GameApp.switchMode.
 * The static block must create the buttons, menus and slot arrays before setup() labels them,
 * sizes every scene to one content band and fills the menus. Each time a scene is shown,
 * onSceneChanged refreshes its text and the soft-key flags that paint reads. onItemEvent and
 * onAction store the choice in shared static fields (gameMode, subMode, Match and GameScreen
 * settings) that enterGame and applyDifficulty read later. saveSettings and loadSettings write and
 * read bestValues, introDone, volume and saveFlag in one fixed order.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.AtlasLoader;
import unnamed.Banner;
import unnamed.BaseCanvas;
import unnamed.Button;
import unnamed.Cache;
import unnamed.Component;
import unnamed.Container;
import unnamed.Label;
import unnamed.Scene;
import unnamed.Menu;
import unnamed.ScrollPanel;
import unnamed.Scene;
import unnamed.SceneCanvas;
import unnamed.Sound;
import unnamed.SpriteItem;
import unnamed.SpriteSheet;
import unnamed.TextRenderer;

/**
 * All menus, panels and mode fields are static, so they are shared by every instance and reachable
 * from other classes without a reference to the canvas.
 */
public final class GameMainScreen extends SceneCanvas {

    /**
     * Progress object created once in setup(); the mode logic here works through Difficulty's
     * static members instead.
     */
    public static Difficulty		gameProgress = null;
    /**
     * Set by the constructor, so it refers to the most recently constructed screen.
     */
    public static GameMainScreen	instance;
    public static int				pendingSelection = 0;
    /**
     * Front-end mode that enterGame and applyDifficulty branch on: onItemEvent sets 0 for quick
     * match and multiplayer, 1 for career and masters, and 2 for knockout challenges, and
     * loadReplay sets 4 for replay playback.
     */
    public static int				gameMode = 0;
    /**
     * Entry the player came through: 0 masters, 1 career, 2 quick match, 3 multiplayer, 4
     * knockout, and -1 while on the main menu. It doubles as the GameApp save-slot index and picks
     * the pause-menu heading and the menu that a confirmed restart returns to.
     */
    public static int				subMode = -1;
    /**
     * Height of frame 0 of the button sheet, read in setup(); it sets the size of the bottom
     * soft-key strip that menus must leave free.
     */
    public static int				buttonHeight;
    /**
     * Sound switch toggled by the options entry and set by the first-start dialog (actions 17 and
     * 18); the sound icon shows tile 0 when on and tile 1 when off.
     */
    public static boolean			soundOn = false;
    /**
     * Only written and read by saveSettings and loadSettings.
     */
    private static boolean	saveFlag = true;
    /**
     * Persisted by saveSettings and loadSettings; the cheat path in paint clears it.
     */
    public static boolean			introDone = true;
    /**
     * Both match-flow scenes are created in setup(); matchScreen stays null if its constructor
     * throws.
     */
    public static TournamentScreen	levelScreen;
    public static TournamentScene	matchScreen;
    public static Menu mainMenu = new Menu();
    private static Menu recordMenu = new Menu();
    private static Menu settingsMenu = new Menu();
    private static Menu helpMenu = new Menu();
    static Menu pauseMenu = new Menu();
    static Menu gameModeMenu = new Menu();
    private static Menu ballTypeMenu = new Menu();
    public static Menu challengeMenu = new Menu();
    public static Menu replayMenu = new Menu();
    private static Menu bestScoreMenu = new Menu();
    private static Menu scoreMenu = new Menu();
    /**
     * Holds the high-score heading above columnLayout; buildHighScores refills both before the
     * panel is shown.
     */
    private static Scene scorePanel = new Scene(2);
    /**
     * Holds the rank, score and name banners side by side.
     */
    private static Scene columnLayout = new Scene(1);
    private static Scene footerLayout = new Scene(1);
    private static Banner scoreTitle = new Banner();
    private static Banner rankColumn = new Banner();
    private static Banner nameColumn = new Banner();
    private static Banner scoreColumn = new Banner();
    /**
     * Help and info panels whose text onSceneChanged rebuilds on every visit.
     */
    private static ScrollPanel controlsHelpScreen = new ScrollPanel();
    private static ScrollPanel gameIntroScreen = new ScrollPanel();
    private static ScrollPanel rulesScreen = new ScrollPanel();
    private static ScrollPanel aboutScreen = new ScrollPanel();
    /**
     * Career story panel; onSceneChanged fills it from the current career level.
     */
    public static ScrollPanel careerStoryScreen = new ScrollPanel();
    /**
     * Self-scrolling info banner; updateTimers scrolls it and backs out when the scroll ends.
     */
    public static Banner gameInfoPanel = new Banner();
    /**
     * Sheets taken from the two atlases in setup(); menuBarImage frames 0, 1 and 3 are used as
     * item bar, selection highlight and heading or soft-key bar.
     */
    public static SpriteSheet menuBarImage;
    private static SpriteSheet cueStickImage;
    private static SpriteSheet menuTitleImage;
    public static SpriteSheet leftArrowImage;
    public static SpriteSheet rightArrowImage;
    private static Button startButton;
    private static Button optionsButton;
    private static Button helpButton;
    private static Button exitButton;
    private static Button gameModeButton;
    private static Button quickMatchButton;
    private static Button careerButton;
    private static Button mastersButton;
    private static Button knockoutButton;
    private static Button multiplayerButton;
    private static Button gameTypeLabel;
    private static Button englishPoolButton;
    private static Button americanPoolButton;
    private static Button nineBallButton;
    private static Button straightPoolButton;
    private static Button killerButton;
    private static Button knockoutLabel;
    private static Button timeChallengeButton;
    private static Button trickShotButton;
    public static Menu careerMenu;
    private static Button careerLabel;
    private static Button[] careerLevelButtons;
    public static Menu mastersMenu;
    private static Button mastersLabel;
    private static Button[] mastersButtons;
    private static Button continueButton;
    private static Button resumeButton;
    private static Button restartButton;
    private static Button recordButton;
    private static Button recordLabel;
    private static Button highScoreButton;
    private static Button savedReplayButton;
    private static Button bestScoreButton;
    private static Button replayLabel;
    private static Button bestScoreLabel;
    /**
     * Slot and level arrays are sized in the static block and filled with buttons in setup(), so
     * their lengths and setup's loop counts must agree.
     */
    private static Button[] saveSlots;
    private static Button[] replaySlots;
    private static Button highScoreLabel;
    private static Button[] scoreButtons;
    private static Button optionsLabel;
    private static Button volumeDownButton;
    private static Button soundToggleButton;
    private static Label soundText;
    private static SpriteItem soundIcon;
    private static Button helpLabel;
    private static Button controlsButton;
    private static Button gameIntroButton;
    private static Button rulesButton;
    private static Button gameDescriptionButton;
    private static Button aboutButton;
    private static AtlasLoader menuAnim;
    private static AtlasLoader barAnim;
    /**
     * y of the soft-key bar image, computed in setup() so the bar is centred in the bottom strip.
     */
    public static short barY;
    /**
     * topY is the y where every front-end scene starts, and bottomY holds the height those scenes
     * share, not a bottom coordinate.
     */
    private static short topY;
    private static short bottomY;
    /**
     * Index 1 is the career progress that unlocks career levels (level i needs a value of at least
     * i) and masters events (masters needs at least 7). Index 0 is only raised, persisted and set
     * by the cheat path. updateBestValue only ever raises an entry.
     */
    public static int[] bestValues = {1, 0};
    /**
     * One-shot guard so the cheat path in paint applies only once.
     */
    private static boolean initialized = false;
    /**
     * Slot chosen on the replay menu in save mode; saveReplay reads it, directly or after the
     * overwrite dialog returns action 21.
     */
    private static int saveSlot = -1;
    /**
     * Millisecond counter that updateTimers and updateIdle advance by Cache.timeStep and pull back
     * by 1000 once it passes 1000; paint shows the start hint while it is above 500.
     */
    private static int animTimer = 0;
    /**
     * Starts true so keyPressed ignores keys until paint, in boot stage 0, first shows the start
     * hint and clears it.
     */
    private static boolean pressKeyHintShown = true;

    public GameMainScreen()
    {
        // Records the new canvas so static code can reach it.
        GameMainScreen.instance = this;
    }

    /**
     * Starts play from the current front-end mode. Career mode (gameMode 1) resumes at
     * Difficulty.getIndex(). Every other mode resets Difficulty and starts at level 0.
     */
    public final void enterGame()
    {
        // Stays 0 for every mode except career, which resumes at the stored career index.
        int level = 0;
        // Non-career modes start clean: difficulty is reset and GameScreen.hasStarted is cleared
        // before round 0 is started.
        if(GameMainScreen.gameMode != 1) {
            Difficulty.reset();
            GameScreen.hasStarted = false;
            GameApp.gameScreen.startRound(0);
        } else {
            level = Difficulty.getIndex();
        }

        // Career (1) and knockout (2) keep GameScreen.paused as it is; all other modes clear it.
        if(GameMainScreen.gameMode != 1 && GameMainScreen.gameMode != 2)
            GameScreen.paused = false;

        // The AI level and target are applied first, then the level index is set and
        // GameScreen.gameMode, the table rule chosen on the ball-type or challenge menu, selects
        // the level before play mode starts.
        applyDifficulty();
        GameScreen.state.setLevel(level);
        GameScreen.selectLevel(GameScreen.gameMode);
        GameApp.switchMode(GameApp.MODE_LEVELS);
    }

    /**
     * Turns the front-end mode into AI settings. Mode 0 sets a 20-point target; multiplayer
     * (Match.mode 0) fixes level 2, while a quick match maps the opponent's rank from
     * TournamentScreen.indexOfTeam as 0-2 to level 0, 3-6 to 1, 7-10 to 2 and 11 or more to 3
     * (rank 8 gives level 2). Mode 3 forces GameScreen.gameMode to 1. Mode 2 uses level 3 for
     * matchType 2 and level 0 otherwise. Modes 1 and 4 leave Difficulty.level unchanged.
     */
    private static void applyDifficulty()
    {
        if(GameMainScreen.gameMode == 0) {
            Match.targetPoints = 20;
            if(Match.mode == 0) {
                Difficulty.level = 2;
            } else {
                int rank;
                // The assignment inside the condition stores the rank once so the later branches
                // compare the same value.
                if((rank = TournamentScreen.indexOfTeam(Match.opponentIndex)) < 3)
                    Difficulty.level = 0;
                else if(rank < 7)
                    Difficulty.level = 1;
                else if(rank < 11)
                    Difficulty.level = 2;
                else
                    Difficulty.level = 3;
            }
        }

        if(GameMainScreen.gameMode == 3)
            GameScreen.gameMode = 1;

        // The early return keeps matchType 2 at level 3; every other knockout type falls through
        // to level 0.
        if(GameMainScreen.gameMode == 2) {
            if(Match.matchType == 2) {
                Difficulty.level = 3;
                return;
            }
            Difficulty.level = 0;
        }
    }

    /**
     * One-time build of the front end; it depends on the static block having created every button,
     * menu and array. Fonts come first because every Label below measures text with them. The
     * atlases follow because the button and title heights set all scene bounds. Buttons are then
     * labelled and added to menus in display order. Each menu's first item is a Button(false)
     * heading labelled in textFont; selectable entries use titleFont.
     */
    public final void setup()
    {
        // Four renderers shared through SceneCanvas; measureFont is derived from titleFont and is
        // later used to measure and draw the start hint.
        SceneCanvas.titleFont = new TextRenderer(0);
        SceneCanvas.hintFont = new TextRenderer(1);
        SceneCanvas.textFont = new TextRenderer(2);
        SceneCanvas.measureFont = new TextRenderer(SceneCanvas.titleFont);
        // The bar atlas supplies the menu bar frames, and the menu atlas supplies the title,
        // button, icon, cue stick and arrow sheets.
        GameMainScreen.menuBarImage = (GameMainScreen.barAnim = new AtlasLoader("/menubars.is.anim", true, false)).getSheet("bar");
        GameMainScreen.menuTitleImage = (GameMainScreen.menuAnim = new AtlasLoader("/menu.is.anim", true, false)).getSheet("menu-title");
        // The same button sheet is stored under two SceneCanvas fields, and the same icon sheet
        // under two more.
        SceneCanvas.buttonImage = SceneCanvas.iconRenderer = GameMainScreen.menuAnim.getSheet("button");
        SceneCanvas.buttonIconImage = SceneCanvas.badgeRenderer = GameMainScreen.menuAnim.getSheet("button-icon");
        GameMainScreen.cueStickImage = GameMainScreen.menuAnim.getSheet("stick");
        GameMainScreen.leftArrowImage = GameMainScreen.menuAnim.getSheet("left-tri");
        GameMainScreen.rightArrowImage = GameMainScreen.menuAnim.getSheet("right-tri");
        new SpriteItem(GameMainScreen.leftArrowImage, 0);
        new SpriteItem(GameMainScreen.rightArrowImage, 0);
        Cache.initialize();
        this.setBackgroundImage("/plr1logo.png");
        // The main menu begins 2 px below the title image and ends 4 px into the bottom button
        // strip. With a 320 px screen, a 40 px title and a 30 px button, y is 42 and the height is
        // 320 - 42 - 30 + 4 = 252.
        buttonHeight = SceneCanvas.buttonImage.getHeight2(0);
        ((Component)GameMainScreen.mainMenu).bounds.y = (short)(GameMainScreen.menuTitleImage.getHeight2(0) + 2);
        ((Component)GameMainScreen.mainMenu).bounds.height = (short)(BaseCanvas.screenHeight - ((Component)GameMainScreen.mainMenu).bounds.y - buttonHeight + 4);
        // Every other menu and panel below gets this same y and height, so all front-end scenes
        // occupy one band between the title and the soft-key bar.
        GameMainScreen.topY = ((Component)GameMainScreen.mainMenu).bounds.y;
        GameMainScreen.bottomY = ((Component)GameMainScreen.mainMenu).bounds.height;
        ((Component)GameMainScreen.rulesScreen).bounds.y = ((Component)GameMainScreen.gameIntroScreen).bounds.y = ((Component)GameMainScreen.controlsHelpScreen).bounds.y = ((Component)GameMainScreen.aboutScreen).bounds.y = ((Component)GameMainScreen.settingsMenu).bounds.y = ((Component)GameMainScreen.helpMenu).bounds.y = GameMainScreen.topY;
        ((Component)GameMainScreen.rulesScreen).bounds.height = ((Component)GameMainScreen.gameIntroScreen).bounds.height = ((Component)GameMainScreen.controlsHelpScreen).bounds.height = ((Component)GameMainScreen.aboutScreen).bounds.height = ((Component)GameMainScreen.settingsMenu).bounds.height = ((Component)GameMainScreen.helpMenu).bounds.height = GameMainScreen.bottomY;
        ((Component)GameMainScreen.ballTypeMenu).bounds.y = ((Component)GameMainScreen.gameModeMenu).bounds.y = ((Component)GameMainScreen.pauseMenu).bounds.y = GameMainScreen.topY;
        ((Component)GameMainScreen.ballTypeMenu).bounds.height = ((Component)GameMainScreen.gameModeMenu).bounds.height = ((Component)GameMainScreen.pauseMenu).bounds.height = GameMainScreen.bottomY;
        ((Component)GameMainScreen.recordMenu).bounds.y = ((Component)GameMainScreen.replayMenu).bounds.y = ((Component)GameMainScreen.bestScoreMenu).bounds.y = GameMainScreen.topY;
        ((Component)GameMainScreen.recordMenu).bounds.height = ((Component)GameMainScreen.replayMenu).bounds.height = ((Component)GameMainScreen.bestScoreMenu).bounds.height = GameMainScreen.bottomY;
        ((Component)GameMainScreen.careerStoryScreen).bounds.y = GameMainScreen.topY;
        ((Component)GameMainScreen.careerStoryScreen).bounds.height = GameMainScreen.bottomY;
        ((Component)GameMainScreen.scorePanel).bounds.y = ((Component)GameMainScreen.scoreMenu).bounds.y = GameMainScreen.topY;
        ((Component)GameMainScreen.scorePanel).bounds.height = ((Component)GameMainScreen.scoreMenu).bounds.height = GameMainScreen.bottomY;
        ((Component)GameMainScreen.challengeMenu).bounds.y = GameMainScreen.topY;
        ((Component)GameMainScreen.challengeMenu).bounds.height = GameMainScreen.bottomY;
        ((Component)GameMainScreen.careerMenu).bounds.y = GameMainScreen.topY;
        ((Component)GameMainScreen.careerMenu).bounds.height = GameMainScreen.bottomY;
        ((Component)GameMainScreen.mastersMenu).bounds.y = GameMainScreen.topY;
        ((Component)GameMainScreen.mastersMenu).bounds.height = GameMainScreen.bottomY;
        ((Component)GameMainScreen.gameInfoPanel).bounds.y = GameMainScreen.topY;
        ((Component)GameMainScreen.gameInfoPanel).bounds.height = GameMainScreen.bottomY;
        // Centres the bar image vertically in the bottom button strip: with a 320 px screen, a 30
        // px button and a 20 px bar, barY = 320 - 30 + (30 - 20) / 2 = 295.
        GameMainScreen.barY = (short)(BaseCanvas.screenHeight - SceneCanvas.buttonImage.getHeight2(0) + (SceneCanvas.buttonImage.getHeight2(0) - GameMainScreen.menuBarImage.getHeight2(0)) / 2);
        GameMainScreen.gameProgress = new Difficulty();
        GameMainScreen.levelScreen = new TournamentScreen();
        // A failing TournamentScene constructor is only printed, which leaves matchScreen null.
        try {
            GameMainScreen.matchScreen = new TournamentScene();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Five save slots and five replay slots, two high-score categories, seven career levels
        // and four masters events; these counts match the array sizes in the static block.
        for(int i = 0; i < 5; ++i) {
            GameMainScreen.saveSlots[i] = new Button(true);
            GameMainScreen.replaySlots[i] = new Button(true);
        }

        for(int i = 0; i < 2; ++i) {
            GameMainScreen.scoreButtons[i] = new Button(true);
        }

        for(int i = 0; i < 7; ++i) {
            GameMainScreen.careerLevelButtons[i] = new Button(true);
        }

        for(int i = 0; i < 4; ++i) {
            GameMainScreen.mastersButtons[i] = new Button(true);
        }

        // Placeholder heading; buildHighScores clears it and writes the chosen category's heading
        // before the panel is shown.
        GameMainScreen.scoreTitle.align = 3;
        GameMainScreen.scoreTitle.lineHeight = SceneCanvas.hintFont.getLineHeight();
        GameMainScreen.scoreTitle.addLine(SceneCanvas.hintFont, "HISCORES|DUMMY");
        GameMainScreen.scoreTitle.layout();
        // The heading gets four hint-font line heights, and the columns get the rest of the band
        // down to 4 px into the button strip.
        GameMainScreen.scorePanel.add(GameMainScreen.scoreTitle, SceneCanvas.hintFont.getLineHeight() << 2);
        GameMainScreen.scorePanel.add(GameMainScreen.columnLayout, BaseCanvas.screenHeight - buttonHeight + 4 - (SceneCanvas.hintFont.getLineHeight() << 2));
        GameMainScreen.scoreColumn.align = 3;
        GameMainScreen.nameColumn.align = 3;
        GameMainScreen.rankColumn.align = 3;
        GameMainScreen.scoreTitle.align = 3;
        GameMainScreen.columnLayout.add(GameMainScreen.rankColumn, BaseCanvas.screenWidth / 2);
        GameMainScreen.columnLayout.add(GameMainScreen.scoreColumn, BaseCanvas.screenWidth / 4);
        GameMainScreen.columnLayout.add(GameMainScreen.nameColumn, BaseCanvas.screenWidth / 4);
        // The pause menu's heading (continueButton) starts with this text, but onSceneChanged
        // replaces it with the current mode's name each time the pause menu opens.
        GameMainScreen.continueButton.label = new Label(SceneCanvas.textFont, "\u7ee7\u7eed");
        GameMainScreen.resumeButton.label = new Label(SceneCanvas.titleFont, "\u7ee7\u7eed");
        GameMainScreen.restartButton.label = new Label(SceneCanvas.titleFont, "\u91cd\u65b0\u5f00\u59cb");
        GameMainScreen.startButton.label = new Label(SceneCanvas.titleFont, "\u5f00\u59cb\u6e38\u620f");
        GameMainScreen.recordButton.label = new Label(SceneCanvas.titleFont, "\u8bb0\u5f55");
        GameMainScreen.optionsButton.label = new Label(SceneCanvas.titleFont, "\u9009\u9879");
        GameMainScreen.helpButton.label = new Label(SceneCanvas.titleFont, "\u5e2e\u52a9");
        GameMainScreen.exitButton.label = new Label(SceneCanvas.titleFont, "\u9000\u51fa");
        GameMainScreen.gameModeButton.label = new Label(SceneCanvas.textFont, "\u6e38\u620f\u6a21\u5f0f");
        GameMainScreen.quickMatchButton.label = new Label(SceneCanvas.titleFont, "\u5feb\u901f\u6bd4\u8d5b");
        GameMainScreen.careerButton.label = new Label(SceneCanvas.titleFont, "\u804c\u4e1a\u6a21\u5f0f");
        GameMainScreen.mastersButton.label = new Label(SceneCanvas.titleFont, "\u5927\u5e08\u5de1\u56de\u8d5b");
        GameMainScreen.knockoutButton.label = new Label(SceneCanvas.titleFont, "\u6dd8\u6c70\u8d5b");
        GameMainScreen.multiplayerButton.label = new Label(SceneCanvas.titleFont, "\u591a\u4eba\u6e38\u620f");
        GameMainScreen.gameTypeLabel.label = new Label(SceneCanvas.textFont, "\u6e38\u620f\u7c7b\u578b");
        GameMainScreen.englishPoolButton.label = new Label(SceneCanvas.titleFont, "\u82f1\u5f0f\u843d\u888b");
        GameMainScreen.americanPoolButton.label = new Label(SceneCanvas.titleFont, "\u7f8e\u5f0f\u843d\u888b");
        GameMainScreen.nineBallButton.label = new Label(SceneCanvas.titleFont, "\uff19\u7403");
        GameMainScreen.straightPoolButton.label = new Label(SceneCanvas.titleFont, "\u76f4\u7403");
        GameMainScreen.killerButton.label = new Label(SceneCanvas.titleFont, "\u6740\u624b\u6a21\u5f0f");
        GameMainScreen.knockoutLabel.label = new Label(SceneCanvas.textFont, "\u6dd8\u6c70\u8d5b");
        GameMainScreen.timeChallengeButton.label = new Label(SceneCanvas.titleFont, "\u65f6\u95f4\u6311\u6218");
        GameMainScreen.trickShotButton.label = new Label(SceneCanvas.titleFont, "\u82b1\u5f0f");
        GameMainScreen.careerLabel.label = new Label(SceneCanvas.textFont, "\u804c\u4e1a\u6a21\u5f0f");
        GameMainScreen.mastersLabel.label = new Label(SceneCanvas.textFont, "\u5927\u5e08\u5de1\u56de\u8d5b");
        GameMainScreen.highScoreButton.label = new Label(SceneCanvas.titleFont, "\u9ad8\u5206\u699c");
        GameMainScreen.recordLabel.label = new Label(SceneCanvas.textFont, "\u8bb0\u5f55");
        GameMainScreen.savedReplayButton.label = new Label(SceneCanvas.titleFont, "\u5df2\u5b58\u56de\u653e");
        GameMainScreen.bestScoreButton.label = new Label(SceneCanvas.titleFont, "\u6700\u4f73\u5f97\u5206");
        GameMainScreen.replayLabel.label = new Label(SceneCanvas.textFont, "\u56de\u653e");
        GameMainScreen.bestScoreLabel.label = new Label(SceneCanvas.textFont, "\u6700\u4f73\u5f97\u5206");
        // Save slots start with the empty-slot marker and replay slots with "<index>.REPLAY";
        // onSceneChanged overwrites both from stored data whenever their menus open.
        for(int i = 0; i < 5; ++i) {
            GameMainScreen.saveSlots[i].label = new Label(SceneCanvas.titleFont, "\u7a7a");
            GameMainScreen.replaySlots[i].label = new Label(SceneCanvas.titleFont, "" + i + ".REPLAY");
        }

        GameMainScreen.highScoreLabel.label = new Label(SceneCanvas.textFont, "\u9ad8\u5206\u699c");
        for(int i = 0; i < 2; ++i) {
            // Category 0 and 1 labels come from highScoreCategoryName, the same names used in the
            // high-score heading.
            GameMainScreen.scoreButtons[i].label = new Label(SceneCanvas.titleFont, highScoreCategoryName(i));
        }

        GameMainScreen.optionsLabel.label = new Label(SceneCanvas.textFont, "\u9009\u9879");
        // The sound entry's label is a composite row: the text, then the on/off icon right after
        // it, with the row as wide as both and as tall as the taller one. If building it throws, a
        // tag is printed and the button keeps no label.
        try {
            GameMainScreen.soundText = new Label(SceneCanvas.titleFont, "\u58f0\u97f3");
            GameMainScreen.soundIcon = new SpriteItem(SceneCanvas.buttonIconImage, GameMainScreen.soundOn ? 0 : 1);
            Scene soundRow;
            (soundRow = new Scene(1)).add(GameMainScreen.soundText, ((Component)GameMainScreen.soundText).bounds.width / 2);
            soundRow.add(GameMainScreen.soundIcon, ((Component)GameMainScreen.soundText).bounds.width + ((Component)GameMainScreen.soundIcon).bounds.width / 2);
            ((Component)soundRow).bounds.width = (short)(((Component)GameMainScreen.soundText).bounds.width + ((Component)GameMainScreen.soundIcon).bounds.width);
            ((Component)soundRow).bounds.height = ((Component)GameMainScreen.soundText).bounds.height > ((Component)GameMainScreen.soundIcon).bounds.height ? ((Component)GameMainScreen.soundText).bounds.height : ((Component)GameMainScreen.soundIcon).bounds.height;
            soundRow.layout();
            GameMainScreen.soundToggleButton.label = soundRow;
        } catch (Exception e) {
            System.out.println("setupTextLayouts");
        }

        GameMainScreen.helpLabel.label = new Label(SceneCanvas.textFont, "\u5e2e\u52a9");
        GameMainScreen.controlsButton.label = new Label(SceneCanvas.titleFont, "\u63a7\u5236");
        GameMainScreen.aboutButton.label = new Label(SceneCanvas.titleFont, "\u5173\u4e8e");
        GameMainScreen.controlsHelpScreen.content.align = 1;
        GameMainScreen.careerStoryScreen.content.align = 1;
        GameMainScreen.gameIntroScreen.content.align = 1;
        GameMainScreen.rulesScreen.content.align = 1;
        GameMainScreen.gameIntroButton.label = new Label(SceneCanvas.titleFont, "\u6e38\u620f\u8bf4\u660e");
        GameMainScreen.rulesButton.label = new Label(SceneCanvas.titleFont, "\u6e38\u620f\u89c4\u5219");
        GameMainScreen.gameDescriptionButton.label = new Label(SceneCanvas.titleFont, "\u6e38\u620f\u4ecb\u7ecd");
        GameMainScreen.gameInfoPanel.align = 1;
        GameMainScreen.aboutScreen.content.align = 1;
        Cache.initialize();
        this.setBackgroundImage("/slglogo.png");
        // The order of addItem calls is the on-screen order and the index setState uses to stagger
        // the slide animations.
        GameMainScreen.mainMenu.addItem(GameMainScreen.startButton);
        GameMainScreen.mainMenu.addItem(GameMainScreen.recordButton);
        GameMainScreen.mainMenu.addItem(GameMainScreen.optionsButton);
        GameMainScreen.mainMenu.addItem(GameMainScreen.helpButton);
        GameMainScreen.mainMenu.addItem(GameMainScreen.aboutButton);
        GameMainScreen.mainMenu.addItem(GameMainScreen.exitButton);
        GameMainScreen.gameModeMenu.addItem(GameMainScreen.gameModeButton);
        GameMainScreen.gameModeMenu.addItem(GameMainScreen.quickMatchButton);
        GameMainScreen.gameModeMenu.addItem(GameMainScreen.careerButton);
        GameMainScreen.gameModeMenu.addItem(GameMainScreen.mastersButton);
        GameMainScreen.gameModeMenu.addItem(GameMainScreen.knockoutButton);
        GameMainScreen.gameModeMenu.addItem(GameMainScreen.multiplayerButton);
        // continueButton is the pause menu's heading; resume and restart are the two choices
        // onItemEvent handles.
        GameMainScreen.pauseMenu.addItem(GameMainScreen.continueButton);
        GameMainScreen.pauseMenu.addItem(GameMainScreen.resumeButton);
        GameMainScreen.pauseMenu.addItem(GameMainScreen.restartButton);
        // The killer entry stays in this menu but is hidden by onSceneChanged unless subMode is 3.
        GameMainScreen.ballTypeMenu.addItem(GameMainScreen.gameTypeLabel);
        GameMainScreen.ballTypeMenu.addItem(GameMainScreen.americanPoolButton);
        GameMainScreen.ballTypeMenu.addItem(GameMainScreen.nineBallButton);
        GameMainScreen.ballTypeMenu.addItem(GameMainScreen.englishPoolButton);
        GameMainScreen.ballTypeMenu.addItem(GameMainScreen.straightPoolButton);
        GameMainScreen.ballTypeMenu.addItem(GameMainScreen.killerButton);
        GameMainScreen.challengeMenu.addItem(GameMainScreen.knockoutLabel);
        GameMainScreen.challengeMenu.addItem(GameMainScreen.timeChallengeButton);
        GameMainScreen.challengeMenu.addItem(GameMainScreen.trickShotButton);
        GameMainScreen.careerMenu.addItem(GameMainScreen.careerLabel);
        for(int i = 0; i < 7; ++i) {
            GameMainScreen.careerMenu.addItem(GameMainScreen.careerLevelButtons[i]);
        }

        GameMainScreen.mastersMenu.addItem(GameMainScreen.mastersLabel);
        for(int i = 0; i < 4; ++i) {
            GameMainScreen.mastersMenu.addItem(GameMainScreen.mastersButtons[i]);
        }

        GameMainScreen.recordMenu.addItem(GameMainScreen.recordLabel);
        GameMainScreen.recordMenu.addItem(GameMainScreen.highScoreButton);
        GameMainScreen.recordMenu.addItem(GameMainScreen.bestScoreButton);
        GameMainScreen.recordMenu.addItem(GameMainScreen.savedReplayButton);
        GameMainScreen.replayMenu.addItem(GameMainScreen.replayLabel);
        GameMainScreen.bestScoreMenu.addItem(GameMainScreen.bestScoreLabel);
        // replayMenu lists saveSlots (GameApp slots 0-4) and bestScoreMenu lists replaySlots
        // (loaded as slots 5-9).
        for(int i = 0; i < 5; ++i) {
            GameMainScreen.replayMenu.addItem(GameMainScreen.saveSlots[i]);
            GameMainScreen.bestScoreMenu.addItem(GameMainScreen.replaySlots[i]);
        }

        GameMainScreen.scoreMenu.addItem(GameMainScreen.highScoreLabel);
        for(int i = 0; i < 2; ++i) {
            GameMainScreen.scoreMenu.addItem(GameMainScreen.scoreButtons[i]);
        }

        GameMainScreen.settingsMenu.addItem(GameMainScreen.optionsLabel);
        GameMainScreen.settingsMenu.addItem(GameMainScreen.volumeDownButton);
        GameMainScreen.settingsMenu.addItem(GameMainScreen.soundToggleButton);
        GameMainScreen.helpMenu.addItem(GameMainScreen.helpLabel);
        GameMainScreen.helpMenu.addItem(GameMainScreen.controlsButton);
        GameMainScreen.helpMenu.addItem(GameMainScreen.gameIntroButton);
        GameMainScreen.helpMenu.addItem(GameMainScreen.rulesButton);
        GameMainScreen.helpMenu.addItem(GameMainScreen.gameDescriptionButton);
    }

    public final boolean popScene()
    {
        // While saving a replay, backing out of the slot list cancels the save
        if(SceneCanvas.hasPendingState && SceneCanvas.currentScene == GameMainScreen.replayMenu) {
            // Action 20 clears hasPendingState and returns to play mode instead of going back to
            // the previous menu, and true tells the caller the back key was handled.
            this.onAction(20);
            return true;
        }
        return super.popScene();
    }

    /**
     * Category 0 gives the same text as the time-challenge button and any other category gives the
     * trick-shot button's text.
     */
    private static String highScoreCategoryName(int category)
    {
        if(category == 0)
            return "\u65f6\u95f4\u6311\u6218";
        return "\u82b1\u5f0f";
    }

    /**
     * Names for career levels 0-6 and masters events 7-10, used as labels for unlocked level
     * buttons and as the career story heading; any other index gives an empty string.
     */
    public static String getAchievementName(int level)
    {
        switch(level) {
        case 0:
            return "\u9047\u5230\u7ecf\u7406\u4eba";
        case 1:
            return "\u975e\u51e1\u53cc\u51fb";
        case 2:
            return "\u4f60\u7684\u65b0\u7403\u6746";
        case 3:
            return "\u5168\u5929\u8bad\u7ec3";
        case 4:
            return "\u684c\u7403\u5973\u738b";
        case 5:
            return "\u82f1\u56fd\u5bcc\u8c6a";
        case 6:
            return "\u7ec8\u6781\u8d5b";
        case 7:
            return "\u9a6c\u5c3c\u62c9\uff19\u7403";
        case 8:
            return "\u7ebd\u7ea6\u843d\u888b";
        case 9:
            return "\u4f26\u6566\u843d\u888b";
        case 10:
            return "\u76f4\u7403\u676f";
        default:
            return "";
        }
    }

    /**
     * Short score text. With millions, it shows the millions count plus one decimal digit of the
     * thousands when those are 100 or more (2,345,678 gives "2.3" and the millions suffix). From
     * 101 thousand below a million, it shows the thousands count with the thousands suffix
     * (150,000 gives "150"). Otherwise, it shows plain digits with a comma before the last three
     * when there are thousands (999 gives "999"). Exactly 100 thousand falls through to the digit
     * form.
     */
    public static String formatScore(int value)
    {
        int thousands = value / 1000 % 1000;
        int millions = value / 1000000;
        String text;
        if(millions > 0) {
            text = "" + millions + (thousands > 99 ? "." + thousands / 100 : "") + "\u767e\u4e07";
        } else if(thousands > 100) {
            text = "" + thousands + "\u5343";
        } else {
            int units = value % 1000;
            // When a thousands part follows, the units go through Cache.padLeft(units, 3, '0'), so
            // the part after the comma keeps three places.
            String digits = "" + (thousands + millions > 0 ? Cache.padLeft(units, 3, '0') : "" + units);
            if(thousands + millions > 0)
                digits = "" + (millions > 0 ? Cache.padLeft(thousands, 3, '0') : "" + thousands) + "," + digits;

            if(millions > 0)
                digits = "" + millions + "," + digits;

            text = digits;
        }
        return text;
    }

    /**
     * Fills the high-score panel for category 0 or 1 and must run before the panel is shown, as
     * onItemEvent does. Rows are 1.5 title lines tall. Column widths come from measuring sample
     * text: two digits for the rank, six for the score and eleven letters for the name. The five
     * names and five formatted scores are each joined with '|' into one addLine call per column,
     * matching the fixed "1|2|3|4|5" rank column.
     */
    private static void buildHighScores(int category)
    {
        int lineHeight = SceneCanvas.titleFont.getLineHeight() * 3 / 2;
        GameMainScreen.scoreColumn.lineHeight = lineHeight;
        GameMainScreen.nameColumn.lineHeight = lineHeight;
        GameMainScreen.rankColumn.lineHeight = lineHeight;
        GameMainScreen.columnLayout.setColumnWidth(0, SceneCanvas.titleFont.measureWidth("88"));
        GameMainScreen.columnLayout.setColumnWidth(1, SceneCanvas.titleFont.measureWidth("888888"));
        GameMainScreen.columnLayout.setColumnWidth(2, SceneCanvas.titleFont.measureWidth("ABCDEFGHIJK"));
        GameMainScreen.rankColumn.clear();
        GameMainScreen.nameColumn.clear();
        GameMainScreen.scoreColumn.clear();
        GameMainScreen.scoreTitle.clear();
        GameMainScreen.scoreTitle.addLine(SceneCanvas.hintFont, "|" + highScoreCategoryName(category) + "|" + "\u9ad8\u5206\u699c");
        GameMainScreen.scoreTitle.layout();
        GameMainScreen.footerLayout.layout();
        String names = "";
        String scores = "";
        // The loop always reads five entries per category; each is followed by '|', so the three
        // columns get the same row count.
        for(int i = 0; i < 5; ++i) {
            names = names + GameApp.hiscores.getName(category, i) + "|";
            scores = scores + formatScore(GameApp.hiscores.getScore(category, i)) + "|";
        }

        GameMainScreen.rankColumn.addLine(SceneCanvas.titleFont, "1|2|3|4|5");
        GameMainScreen.scoreColumn.addLine(SceneCanvas.titleFont, scores);
        GameMainScreen.nameColumn.addLine(SceneCanvas.titleFont, names);
        GameMainScreen.rankColumn.layout();
        GameMainScreen.nameColumn.layout();
        GameMainScreen.scoreColumn.layout();
        GameMainScreen.scorePanel.layout();
    }

    /**
     * Shows the title image on a colour of -1, which Graphics.setColor reduces to white. flags 4
     * makes keyPressed, in boot stage 1, treat any key outside the match screen as back. started
     * is set so paint and keyPressed become active.
     */
    public final void enterTitleScreen()
    {
        Cache.initialize();
        Cache.enable();
        this.backgroundImage = null;
        Cache.clear();
        this.setBackgroundImage("/title.png");
        this.setBackgroundColor(-1);
        this.flags = 4;
        super.started = true;
    }

    /**
     * Does nothing unless started; otherwise tells the current scene it is being left and releases
     * the title sheet's images, which resumeMenu reloads.
     */
    public final void exitTitleScreen()
    {
        if(super.started) {
            super.started = false;
            if(SceneCanvas.currentScene != null)
                SceneCanvas.currentScene.onLeave();

            GameMainScreen.menuTitleImage.releaseImages();
        }
    }

    /**
     * Counterpart of exitTitleScreen: only when not started, it restores the menu background if
     * none is set, reloads the menu atlas and bar images, and sets started again.
     */
    public final void resumeMenu()
    {
        if(!super.started) {
            if(this.backgroundImage == null)
                this.setBackgroundImage("/menu_bg.png");

            GameMainScreen.menuAnim.loadAll();
            if(GameMainScreen.menuBarImage != null)
                GameMainScreen.menuBarImage.loadImages();

            super.started = true;
        }
    }

    /**
     * Clears hasPendingState so no save or finish flow survives the return, shows the main menu on
     * a fixed dark colour, and restarts track 0 when sound is on and Sound.currentTrack is not 0.
     */
    public final void openMainMenu()
    {
        SceneCanvas.hasPendingState = false;
        super.changeScene(GameMainScreen.mainMenu);
        this.setBackgroundColor(-14211007);
        if(GameMainScreen.soundOn && Sound.currentTrack != 0)
            Sound.playTrack(0, 0, true);
    }

    /**
     * Stores value only when it is strictly greater, and returns whether it did: with
     * bestValues[1] at 3, value 5 is stored and gives true, while 3 gives false.
     */
    public static boolean updateBestValue(int index, int value)
    {
        if(GameMainScreen.bestValues[index] < value) {
            GameMainScreen.bestValues[index] = value;
            return true;
        }
        return false;
    }

    /**
     * Called each time a scene becomes current. It rebuilds dynamic text and sets flags, which
     * paint reads as bit 1 for the right soft-key caption and bit 2 for the left one. The checks
     * run in order and later ones overwrite flags: a help panel first gets the ScrollPanel value,
     * then 1. A scene that matches no check keeps the previous flags.
     */
    public final void onSceneChanged(Container scene)
    {
        // The pause menu's heading shows the mode being resumed; subMode -1 or any other value
        // gives the default text.
        if(scene == GameMainScreen.pauseMenu) {
            Label title = (Label)GameMainScreen.continueButton.label;
            String modeName;
            switch(GameMainScreen.subMode) {
            case 0:
                modeName = "\u5927\u5e08\u5de1\u56de\u8d5b";
                break;
            case 1:
                modeName = "\u804c\u4e1a\u6a21\u5f0f";
                break;
            case 2:
                modeName = "\u5feb\u901f\u6bd4\u8d5b";
                break;
            case 3:
                modeName = "\u591a\u4eba\u6e38\u620f";
                break;
            case 4:
                modeName = "\u6dd8\u6c70\u8d5b";
                break;
            default:
                modeName = "\u672a\u77e5\u7684";
                break;
            }

            title.setText(modeName);
        }

        // Setting selected to -1 and calling selectNext moves the selection to the first item
        // selectNext accepts. The main menu shows only the left caption, and every other menu
        // shows both.
        if(scene instanceof Menu) {
            Menu menu = (Menu)scene;
            menu.selected = -1;
            menu.selectNext();
            if(menu == GameMainScreen.mainMenu)
                this.flags = 2;
            else
                this.flags = 3;
        }

        // Panels show only the right caption, or only the left one while hasPendingState is set.
        if(scene instanceof ScrollPanel || scene instanceof Banner)
            this.flags = SceneCanvas.hasPendingState ? 2 : 1;

        if(scene == GameMainScreen.aboutScreen || scene == GameMainScreen.controlsHelpScreen || scene == GameMainScreen.rulesScreen || scene == GameMainScreen.gameIntroScreen)
            this.flags = 1;

        // The info banner is rebuilt on each visit, with one extra line only while hasPendingState
        // is set; it then shows no captions and updateTimers scrolls it until it leaves by itself.
        if(scene == GameMainScreen.gameInfoPanel) {
            this.flags = SceneCanvas.hasPendingState ? 0 : 1;
            GameMainScreen.gameInfoPanel.clear();
            GameMainScreen.gameInfoPanel.addLine(SceneCanvas.hintFont, "|||||||||||");
            GameMainScreen.gameInfoPanel.addLine(SceneCanvas.textFont, "\u6781\u54c1\u684c\u7403\uff08\uff13D\u8c6a\u534e\u7248\uff09");
            GameMainScreen.gameInfoPanel.addLine(SceneCanvas.titleFont, "|||");
            if(SceneCanvas.hasPendingState) {
                GameMainScreen.gameInfoPanel.addLine(SceneCanvas.titleFont, "\u606d\u559c\uff1a\u4f60\u5df2\u7ecf\u5b8c\u6210\u4e86\u6781\u54c1\u684c\u7403\uff08\uff13D\u8c6a\u534e\u7248\uff09!|||||");
            }

            GameMainScreen.gameInfoPanel.addLine(SceneCanvas.hintFont, "\u6781\u54c1\u684c\u7403\uff08\uff13D\u8c6a\u534e\u7248\uff09\u662f\u4e00\u4e2a\u975e\u5e38\u6709\u8da3\u7684\u684c\u7403\u6e38\u620f\u3002\u5728\u8fd9\u4e2a\u6e38\u620f\u4e2d\u6709\u591a\u79cd\u6a21\u5f0f\u53ef\u4ee5\u9009\u62e9\uff0c\u8ba9\u4f60\u5145\u5206\u4eab\u53d7\u684c\u7403\u4e50\u8da3\u3002");
            GameMainScreen.gameInfoPanel.addLine(SceneCanvas.titleFont, "|||||||||||");
        }

        // The help and about panels are cleared before they are refilled, so their text does not
        // pile up across visits.
        if(scene == GameMainScreen.aboutScreen) {
            GameMainScreen.aboutScreen.content.clear();
            GameMainScreen.aboutScreen.content.addLine(SceneCanvas.textFont, "|\u5173\u4e8e|");
            GameMainScreen.aboutScreen.content.addLine(SceneCanvas.titleFont, "|\u5ba2\u670d\u7535\u8bdd\uff1a|4000000000||\u5ba2\u670d\u90ae\u7bb1\uff1a|help@support.example|");
        }

        if(scene == GameMainScreen.controlsHelpScreen) {
            GameMainScreen.controlsHelpScreen.content.clear();
            GameMainScreen.controlsHelpScreen.content.addLine(SceneCanvas.textFont, "|\u63a7\u5236|");
            GameMainScreen.controlsHelpScreen.content.addLine(SceneCanvas.textFont, "||\u4fef\u770b\u6a21\u5f0f|===============|");
            GameMainScreen.controlsHelpScreen.content.addLine(SceneCanvas.titleFont, "|\u5c06\u684c\u5b50\u5411\u4e0a\u79fb\u52a8\uff1a|\u5de6\u952e\u6216\uff14\u952e||\u5c06\u684c\u5b50\u5411\u4e0b\u79fb\u52a8\uff1a|\u53f3\u952e\u6216\uff16\u952e||\u8f6c\u6362\u5230\u6e38\u620f\u72b6\u6001\uff1a|\u786e\u8ba4\u952e\u3001\uff15\u952e\u6216\u5de6\u8f6f\u952e||\u6e38\u620f\u83dc\u5355\uff1a|\u53f3\u8f6f\u952e|||");
            GameMainScreen.controlsHelpScreen.content.addLine(SceneCanvas.textFont, "|\u89c2\u5bdf\u6a21\u5f0f|===============|");
            GameMainScreen.controlsHelpScreen.content.addLine(SceneCanvas.titleFont, "\u5411\u5de6:|\u5de6\u952e\u6216\uff14\u952e||\u5411\u53f3:|\u53f3\u952e\u6216\uff16\u952e||\u4fef\u770b:|\u4e0a\u952e\u6216\uff12\u952e||\u6700\u4f73\u89c6\u89d2:|\u4e0b\u952e\u6216\uff18\u952e||\u8f6c\u5230\u5c04\u51fb\u6a21\u5f0f:|\u786e\u8ba4\u952e\u3001\uff15\u952e\u6216\u5de6\u8f6f\u952e||\u6e38\u620f\u83dc\u5355:|\u53f3\u8f6f\u952e|||");
            GameMainScreen.controlsHelpScreen.content.addLine(SceneCanvas.textFont, "|\u7784\u51c6/\u5fae\u8c03/\u529b\u5ea6\u8c03\u6574|================|");
            GameMainScreen.controlsHelpScreen.content.addLine(SceneCanvas.titleFont, "|\u8f6c\u5230\u89c2\u5bdf\uff1a|\u5de6\u8f6f\u952e||\u8fdb\u5165\u4e0b\u4e00\u6b65\u9aa4\uff1a|\u786e\u8ba4\u952e\u6216\uff15\u952e||\u8fd4\u56de\u524d\u4e00\u6b65\u9aa4\uff1a|\u53f3\u8f6f\u952e||\u7784\u51c6|======||\u6746\u53f3\u8f6c\uff1a|\u53f3\u952e\u6216\uff16\u952e||\u6746\u5de6\u8f6c\uff1a|\u5de6\u952e\u6216\uff14\u952e||\u63d0\u9ad8\u8f6c\u6746\u901f\u5ea6\uff1a|\u4e0a\u952e\u6216\uff12\u952e||\u964d\u4f4e\u8f6c\u6746\u901f\u5ea6\uff1a|\u4e0b\u952e\u6216\uff18\u952e||\u5fae\u8c03|======||\u6539\u53d8\u7784\u51c6\u70b9\uff1a|\uff14\u4e2a\u65b9\u5411\u952e\u6216\uff12\u3001\uff14\u3001\uff16\u3001\uff18\u952e||\u529b\u5ea6\u8c03\u6574|=========||\u63d0\u9ad8\u51fb\u6746\u529b\u5ea6\uff1a|\u4e0a\u952e\u6216\uff12\u952e||\u964d\u4f4e\u51fb\u6746\u529b\u5ea6\uff1a|\u4e0b\u952e\u6216\uff18\u952e||\u51fb\u6746\uff1a\u786e\u8ba4\u952e\u6216\uff15\u952e|");
            GameMainScreen.controlsHelpScreen.content.addLine(SceneCanvas.textFont, "|\u4eba\u7269\u79fb\u52a8\u63a7\u5236|================|");
            GameMainScreen.controlsHelpScreen.content.addLine(SceneCanvas.titleFont, "|\u79fb\u52a8\u5a01\u5c3c\uff1a|\uff14\u4e2a\u65b9\u5411\u952e\u6216\uff12\u3001\uff14\u3001\uff16\u3001\uff18\u952e||\u4e0e\u7269\u54c1\u6216\u4eba\u7269\u4e92\u52a8\uff1a|\u8d70\u8fd1\u7136\u540e\u6309\u786e\u8ba4\u952e\u6216\uff15\u952e||\u6e38\u620f\u83dc\u5355\uff1a|\u53f3\u8f6f\u952e||");
        }

        if(scene == GameMainScreen.gameIntroScreen) {
            GameMainScreen.gameIntroScreen.content.clear();
            GameMainScreen.gameIntroScreen.content.addLine(SceneCanvas.textFont, "|\u6e38\u620f\u8bf4\u660e|");
            GameMainScreen.gameIntroScreen.content.addLine(SceneCanvas.textFont, "|\u5feb\u901f\u6bd4\u8d5b|===========|");
            GameMainScreen.gameIntroScreen.content.addLine(SceneCanvas.titleFont, "|\u4f60\u53ef\u4ee5\u4e0e\u4efb\u610f\u4e00\u4e2a\u4f60\u53ef\u4ee5\u4e0e\u4e4b\u6bd4\u8d5b\u7684\u9009\u624b\u8fdb\u884c\u5feb\u901f\u6bd4\u8d5b\u3002\u4f60\u53ef\u4ee5\u5728\u8fd9\u91cc\u4e0e\u5bf9\u624b\u6bd4\u8d5b\uff0c\u4e5f\u53ef\u4ee5\u5728\u804c\u4e1a\u6a21\u5f0f\u4e2d\u5f00\u53d1\u51fa\u65b0\u7684\u5bf9\u624b\u3002|");
            GameMainScreen.gameIntroScreen.content.addLine(SceneCanvas.textFont, "|\u804c\u4e1a\u6a21\u5f0f|===========|");
            GameMainScreen.gameIntroScreen.content.addLine(SceneCanvas.titleFont, "|\u4f60\u7684\u540d\u5b57\u662f\u5a01\u5c3c\uff0c\u4f60\u9700\u8981\u7ecf\u8fc7\u4e00\u7cfb\u5217\u7684\u6d4b\u8bd5\u83b7\u5f97\u58f0\u671b\uff0c\u76f4\u5230\u4f60\u6210\u4e3a\u4e00\u4e2a\u684c\u7403\u660e\u661f\u3002|");
            GameMainScreen.gameIntroScreen.content.addLine(SceneCanvas.textFont, "|\u6dd8\u6c70\u8d5b|===========|");
            GameMainScreen.gameIntroScreen.content.addLine(SceneCanvas.titleFont, "|\u5206\u4e3a\u65f6\u95f4\u6311\u6218\u548c\u82b1\u5f0f\uff0c\u4f60\u5fc5\u987b\u5b8c\u6210\u6240\u6709\u7684\u6bd4\u8d5b\uff0c\u5982\u679c\u5931\u8d25\u5219\u6e38\u620f\u7ed3\u675f\u3002|");
            GameMainScreen.gameIntroScreen.content.addLine(SceneCanvas.textFont, "|\u591a\u4eba\u6e38\u620f|===========|");
            GameMainScreen.gameIntroScreen.content.addLine(SceneCanvas.titleFont, "|\u53ef\u4ee5\u548c\u4f60\u7684\u670b\u53cb\u8f6e\u6d41\u8fdb\u884c\u6e38\u620f\u3002||");
        }

        if(scene == GameMainScreen.rulesScreen) {
            GameMainScreen.rulesScreen.content.clear();
            GameMainScreen.rulesScreen.content.addLine(SceneCanvas.textFont, "|\u6e38\u620f\u89c4\u5219||");
            GameMainScreen.rulesScreen.content.addLine(SceneCanvas.textFont, "\u901a\u7528\u89c4\u5219|========|");
            GameMainScreen.rulesScreen.content.addLine(SceneCanvas.titleFont, "|\u9664\u4e86\u82f1\u5f0f\u843d\u888b\u548c\u6740\u624b\u6a21\u5f0f\uff0c\u6bcf\u6b21\u51fb\u7403\u4f60\u81f3\u5c11\u8981\u51fb\u5165\u4e00\u7403\u6216\u8ba9\u4e00\u4e2a\u7403\u51fb\u4e2d\u53f0\u8fb9\u3002||");
            GameMainScreen.rulesScreen.content.addLine(SceneCanvas.textFont, "\u82f1\u5f0f\u843d\u888b|========|");
            GameMainScreen.rulesScreen.content.addLine(SceneCanvas.titleFont, "|\u6bd4\u8d5b\u5f00\u59cb\u540e\uff0c\u4e0d\u7ba1\u8c01\u6700\u5148\u51fb\u5165\u7403\uff0c\u90a3\u4e48\u5c31\u51b3\u5b9a\u4e86\u73a9\u5bb6\u662f\u8981\u51fb\u5165\u6240\u6709\u7684\u7ea2\u7403\u8fd8\u662f\u9ec4\u7403\u3002\u5f53\u628a\u4f60\u6240\u6709\u5e94\u5f53\u51fb\u843d\u7684\u7403\u90fd\u51fb\u5165\u540e\u4f60\u53ef\u4ee5\u51fb\u5165\uff18\u53f7\u7403\uff08\u9ed1\u8272\u7403\uff09\u3002\u8bf7\u6ce8\u610f\uff1a\u51fb\u5165\u5bf9\u624b\u7684\u7403\u3001\u51fb\u5165\u4e3b\u7403\u6216\u662f\u51fb\u4e2d\u5bf9\u624b\u7684\u7403\u90fd\u7b97\u662f\u72af\u89c4\u3002\u5982\u679c\u63d0\u524d\u51fb\u5165\u4e86\uff18\u53f7\u7403\u6216\u662f\u72af\u89c4\u60c5\u51b5\u4e0b\u51fb\u5165\u4e86\uff18\u53f7\u7403\uff0c\u90a3\u4e48\u6e38\u620f\u5931\u8d25\u3002|\u5982\u679c\u72af\u89c4\u5219\u5bf9\u624b\u53ef\u4ee5\u8fde\u7eed\u51fb\u7403\uff12\u6b21\u3002||");
            GameMainScreen.rulesScreen.content.addLine(SceneCanvas.textFont, "\u7f8e\u5f0f\u843d\u888b|========|");
            GameMainScreen.rulesScreen.content.addLine(SceneCanvas.titleFont, "|\u6bd4\u8d5b\u5f00\u59cb\u540e\uff0c\u4e0d\u7ba1\u8c01\u6700\u5148\u51fb\u5165\u7403\uff0c\u90a3\u4e48\u5c31\u51b3\u5b9a\u4e86\u73a9\u5bb6\u662f\u8981\u51fb\u5165\u6240\u6709\u7684\u8272\u7403\u8fd8\u662f\u82b1\u7403\u3002\u5f53\u628a\u4f60\u6240\u6709\u5e94\u5f53\u51fb\u843d\u7684\u7403\u90fd\u51fb\u5165\u540e\u4f60\u53ef\u4ee5\u51fb\u5165\uff18\u53f7\u7403\uff08\u9ed1\u8272\u7403\uff09\u3002\u8bf7\u6ce8\u610f\uff1a\u51fb\u5165\u4e3b\u7403\u6216\u662f\u51fb\u4e2d\u5bf9\u624b\u7684\u7403\u90fd\u7b97\u662f\u72af\u89c4\u3002\u5982\u679c\u63d0\u524d\u51fb\u5165\u4e86\uff18\u53f7\u7403\u6216\u662f\u72af\u89c4\u60c5\u51b5\u4e0b\u51fb\u5165\u4e86\uff18\u53f7\u7403\uff0c\u90a3\u4e48\u6e38\u620f\u5931\u8d25\u3002|\u5982\u679c\u72af\u89c4\u5219\u5bf9\u624b\u83b7\u5f97\u624b\u4e2d\u7403\u3002||");
            GameMainScreen.rulesScreen.content.addLine(SceneCanvas.textFont, "\uff19\u7403|========|");
            GameMainScreen.rulesScreen.content.addLine(SceneCanvas.titleFont, "|\u6bd4\u8d5b\u4e2d\uff0c\u4f60\u53ea\u80fd\u51fb\u6253\u684c\u4e0a\u6700\u5c0f\u7f16\u53f7\u7684\u7403\u3002\u4f46\u662f\u4f60\u53ef\u4ee5\u5c06\u4efb\u610f\u7684\u7403\u51fb\u5165\u7403\u888b\u3002\u5982\u679c\u4f60\u51fb\u5165\u4e00\u7403\uff0c\u4f60\u53ef\u4ee5\u7ee7\u7eed\u51fb\u7403\u3002\u5982\u679c\u4f60\u628a\uff19\u53f7\u7403\u51fb\u5165\uff0c\u5219\u662f\u80dc\u5229\uff01\u8bf7\u6ce8\u610f\uff1a\u51fb\u5165\u4e3b\u7403\u6216\u662f\u4e0d\u6309\u987a\u5e8f\u51fb\u7403\u90fd\u7b97\u662f\u72af\u89c4\uff0c\u5982\u679c\u5728\u72af\u89c4\u60c5\u51b5\u4e0b\u51fb\u5165\uff19\u53f7\u7403\u5219\u4e3a\u5931\u8d25\u3002|\u5982\u679c\u72af\u89c4\u5bf9\u624b\u83b7\u5f97\u624b\u4e2d\u7403\u3002||");
            GameMainScreen.rulesScreen.content.addLine(SceneCanvas.textFont, "\u76f4\u7403|========|");
            GameMainScreen.rulesScreen.content.addLine(SceneCanvas.titleFont, "|\u6bd4\u8d5b\u7684\u89c4\u5219\u6bd4\u8f83\u7b80\u5355\uff0c\u53ea\u8981\u6bd4\u4f60\u7684\u5bf9\u624b\u5148\u51fb\u5165\u6240\u8981\u6c42\u7684\u7403\u3002\u9700\u8981\u6ce8\u610f\u7684\u662f\uff0c\u8981\u628a\u7403\u51fb\u5165\u76f8\u5e94\u7684\u7403\u888b\uff0c\u5982\u679c\u51fb\u5165\u6b63\u786e\u5219\u53ef\u4ee5\u83b7\u5f97\u79ef\u5206\u3002\u5982\u679c\u4f60\u51fb\u6253\u4e0d\u6b63\u786e\u90a3\u4e48\u5c31\u8f6e\u5230\u4f60\u7684\u5bf9\u624b\u3002|\u5f53\u5f00\u59cb\u51fb\u6746\u7684\u65f6\u5019\u4f60\u8981\u9009\u62e9\u4f60\u60f3\u51fb\u5165\u7684\u7403\u53ca\u7403\u888b\uff0c\u6216\u662f\u4fdd\u8bc1\u81f3\u5c11\u6709\uff12\u4e2a\u7403\u548c\u4e3b\u7403\u80fd\u78b0\u649e\u5230\u53f0\u8fb9\u3002\u5982\u679c\u6709\u4eba\u72af\u89c4\u51fb\u5165\u5bf9\u65b9\u7684\u7403\uff0c\u53ef\u4ee5\u8981\u6c42\u63a5\u53d7\u7403\u6216\u662f\u628a\u7403\u653e\u56de\u539f\u4f4d\u3002||");
            GameMainScreen.rulesScreen.content.addLine(SceneCanvas.textFont, "\u6740\u624b\u6a21\u5f0f|========|");
            GameMainScreen.rulesScreen.content.addLine(SceneCanvas.titleFont, "|\u5728\u8fd9\u4e2a\u6bd4\u8d5b\u4e2d\u4f60\u8981\u52aa\u529b\u4fdd\u8bc1\u4e0d\u80fd\u5931\u53bb\u6240\u6709\u7684\u6d3b\u529b\uff0c\u5728\u6e38\u620f\u5f00\u59cb\u7684\u65f6\u5019\u53cc\u65b9\u90fd\u6709\uff13\u4e2a\u6d3b\u529b\uff0c\u5982\u679c\u4f60\u6ca1\u6709\u51fb\u5165\u7403\u5c31\u4f1a\u5931\u53bb\u4e00\u4e2a\u6d3b\u529b\u3002\u51fb\u5165\u4e00\u7403\u540e\u5219\u8f6e\u5230\u4e0b\u4e00\u73a9\u5bb6\u8fdb\u884c\u51fb\u7403\u3002||");
        }

        // The high-score panel only offers the right caption.
        if(scene == GameMainScreen.scorePanel)
            this.flags = 1;

        // Dialogs always show the left caption and add the right one when
        // SceneCanvas.secondaryKeyAction is not -1, which is when paint draws the two-choice
        // captions.
        if(scene == SceneCanvas.menuScene)
            this.flags = 2 | (SceneCanvas.secondaryKeyAction == -1 ? 0 : 1);

        if(scene == GameMainScreen.matchScreen)
            this.flags = 3;

        // The opponent list always shows the left caption and adds the right one except in career
        // mode.
        if(scene == GameMainScreen.levelScreen)
            this.flags = 2 | (GameMainScreen.gameMode != 1 ? 1 : 0);

        // Each slot shows its stored name unless there is no list, no entry at that index, or the
        // name begins, ignoring case, with the empty marker or "EMPTY"; those slots all show the
        // one empty marker. The heading reads differently in save mode (hasPendingState) than when
        // browsing.
        if(scene == GameMainScreen.replayMenu) {
            String[] saveNames = GameApp.readReplayNames();
            for(int i = 0; i < 5; ++i) {
                Label slotLabel = (Label)GameMainScreen.saveSlots[i].label;
                if(saveNames != null && i < saveNames.length && !saveNames[i].regionMatches(true, 0, "\u7a7a", 0, "\u7a7a".length())
                        && !saveNames[i].regionMatches(true, 0, "EMPTY", 0, "EMPTY".length()))
                    slotLabel.setText(saveNames[i]);
                else
                    slotLabel.setText("\u7a7a");
            }

            Label title = (Label)GameMainScreen.replayLabel.label;
            if(SceneCanvas.hasPendingState)
                title.setText("\u4fdd\u5b58\u56de\u653e");
            else
                title.setText("\u56de\u653e");
        }

        // Best-score slots come from high-score category 2: a positive score shows a prefix, the
        // name and the score, and a score of 0 or less shows the empty marker, which onItemEvent
        // then refuses to load.
        if(scene == GameMainScreen.bestScoreMenu) {
            for(int i = 0; i < 5; ++i) {
                Label slotLabel = (Label)GameMainScreen.replaySlots[i].label;
                int score;
                if((score = GameApp.hiscores.getScore(2, i)) > 0)
                    slotLabel.setText("\u5bf9 " + GameApp.hiscores.getName(2, i) + " : " + score);
                else
                    slotLabel.setText("\u7a7a");
            }
        }

        if(scene == GameMainScreen.careerStoryScreen) {
            GameMainScreen.careerStoryScreen.content.clear();
            // The heading and story both come from Difficulty.getIndex(). Progress outside 0-6
            // gives an empty heading and story.
            GameMainScreen.careerStoryScreen.content.addLine(SceneCanvas.hintFont, "|" + getAchievementName(Difficulty.getIndex()) + "|");
            String story;
            switch(Difficulty.getIndex()) {
            case 0:
                story = "|\u6b22\u8fce\u8fdb\u5165\u804c\u4e1a\u6a21\u5f0f||\u4f60\u53eb\u5a01\u5c3c\uff0c\u4e00\u4e2a\u88ab\u5bc4\u4e88\u539a\u671b\u7684\u5e74\u8f7b\u684c\u7403\u624b\u3002\u4f60\u79bb\u5f00\u4e86\u5bb6\u4e61\uff0c\u60f3\u5728\u5927\u897f\u6d0b\u57ce\u8bd5\u4e0b\u8fd0\u6c14\u3002||\u4eca\u5929\u662f\u7b2c\u4e00\u5929\uff0c\u6765\u719f\u6089\u4e0b\u684c\u7403\u5ba4\u7684\u73af\u5883\u5e76\u4e14\u8ba9\u5927\u5bb6\u90fd\u8ba4\u8bc6\u4f60\u3002\u4f60\u8981\u8868\u73b0\u51fa\u4f60\u6700\u597d\u7684\u80fd\u529b\uff0c\u8fd9\u6837\u624d\u80fd\u8fc5\u901f\u7684\u63d0\u9ad8\u4f60\u7684\u77e5\u540d\u5ea6\uff0c\u7136\u540e\u627e\u5230\u5f17\u5170\u5fb7\u3002||";
                break;
            case 1:
                story = "|\u60c5\u51b5\u5f88\u4e0d\u9519\uff0c\u5728\u5f17\u5170\u5fb7\u7684\u6307\u5bfc\u4e0b\uff0c\u4f60\u5df2\u7ecf\u6709\u4e86\u81ea\u5df1\u7684\u7279\u8272\uff0c\u4e5f\u8d8a\u6765\u8d8a\u81ea\u4fe1\u4e86\u3002||\u73b0\u5728\u662f\u7b2c\u4e8c\u5929\u4e86\uff0c\u4f60\u8981\u5f00\u59cb\u8d5a\u70b9\u94b1\u4e86\u3002\u548c\u5f17\u5170\u5fb7\u8fdb\u884c\u6bd4\u8d5b\u6765\u83b7\u5f97\u91d1\u94b1\u3002\u8981\u6ce8\u610f\u542c\u4ece\u4ed6\u7684\u6307\u5bfc\u5440\u3002||";
                break;
            case 2:
                story = "|\u54c7\uff01\u4f60\u73b0\u5728\u5df2\u7ecf\u5f88\u6709\u94b1\u4e86\uff0c\u4f60\u662f\u4e0d\u662f\u89c9\u5f97\u8fd9\u79cd\u6bd4\u8d5b\u6709\u70b9\u7b80\u5355\u4e86\uff01||\u73b0\u5728\u662f\u7b2c\u4e09\u5929\u4e86\uff0c\u4e00\u5207\u90fd\u5f88\u987a\u5229\uff0c\u662f\u65f6\u5019\u4e3a\u4f60\u7684\u804c\u4e1a\u751f\u6daf\u8fdb\u884c\u70b9\u6295\u8d44\u4e86\u3002\u4f60\u8981\u5c55\u793a\u4f60\u7684\u80fd\u529b\uff0c\u597d\u8d62\u5f97\u5f17\u5170\u5fb7\u7684\u8ba4\u53ef\u3002||";
                break;
            case 3:
                story = "|\u5f17\u5170\u5fb7\u5bf9\u4f60\u7684\u8fdb\u6b65\u975e\u5e38\u6ee1\u610f\u3002\u4f60\u73b0\u5728\u62e5\u6709\u4e86\u4e00\u4e2a\u597d\u7684\u56e2\u961f\u3002||\u73b0\u5728\u662f\u7b2c\u56db\u5929\u4e86\uff0c\u65af\u83b1\u59c6\u6765\u5230\u4e86\u8fd9\u91cc\u3002\u4f60\u8981\u548c\u4ed6\u6bd4\u8d5b\u4ee5\u8bc1\u660e\u4f60\u662f\u6700\u597d\u7684\u3002\u4f60\u6709\u80fd\u529b\u8fdb\u884c\u76f4\u7403\u6301\u4e45\u8d5b\u5417\uff1f|";
                break;
            case 4:
                story = "|\u6253\u8d25\u4e86\u65af\u83b1\u59c6\u4e4b\u540e\uff0c\u4f60\u7684\u80fd\u529b\u662f\u6bcb\u5eb8\u7f6e\u7591\u4e86\u3002\u4e0d\u8fc7\u53ef\u4e0d\u8981\u592a\u9a84\u50b2\uff01||\u73b0\u5728\u662f\u7b2c\u4e94\u5929\u4e86\u3002\u6709\u4e2a\u65b0\u6765\u7684\u5973\u5b69\u6b63\u5728\u6325\u970d\u91d1\u94b1\u3002\u4eca\u5929\u4f1a\u662f\u4f60\u7684\u5e78\u8fd0\u65e5\u5417\uff1f||";
                break;
            case 5:
                story = "|\u4f60\u5dee\u4e0d\u591a\u5b58\u591f\u6bd4\u8d5b\u7684\u62a5\u540d\u8d39\u4e86\uff0c\u5c31\u8fd8\u5dee\u4e00\u70b9\u3002||\u73b0\u5728\u662f\u7b2c\u516d\u5929\u4e86\uff0c\u6765\u4e86\u4e2a\u82f1\u56fd\u5bcc\u7fc1\u3002\u770b\u4f60\u80fd\u4e0d\u80fd\u628a\u4ed6\u7684\u94b1\u5168\u90fd\u8d62\u8fc7\u6765\u3002||";
                break;
            case 6:
                story = "|\u548c\u5f17\u5170\u5fb7\u5206\u624b\u540e\uff0c\u4f60\u6ca1\u6709\u4e86\u5bfc\u5e08\uff0c\u4f46\u662f\u5b66\u5230\u7684\u77e5\u8bc6\u8ba9\u4f60\u6709\u4fe1\u5fc3\u80fd\u591f\u8d62\u5f97\u6bd4\u8d5b\u3002||\u73b0\u5728\u5c55\u73b0\u4f60\u6240\u6709\u7684\u624d\u80fd\u6765\u8bc1\u660e\u5b66\u5230\u7684\u4e1c\u897f\u5427\u3002||";
                break;
            default:
                story = "";
                break;
            }
            GameMainScreen.careerStoryScreen.content.addLine(SceneCanvas.titleFont, "|" + story + "|");
            GameMainScreen.careerStoryScreen.content.layout();
            // Only the left caption; keyPressed leaves this screen for MODE_MINIGAME when the key
            // bits it tests are set.
            this.flags = 2;
        }

        // Unlock state is recomputed from bestValues[1] on every visit, so progress made in play
        // appears the next time the menu opens.
        if(scene == GameMainScreen.careerMenu)
            updateCareerButtons();

        if(scene == GameMainScreen.mastersMenu)
            updateMastersButtons();

        // The killer rule is offered only in multiplayer (subMode 3).
        if(scene == GameMainScreen.ballTypeMenu)
            GameMainScreen.killerButton.hidden = GameMainScreen.subMode != 3;

        // Reaching the main menu forgets the entry mode.
        if(scene == GameMainScreen.mainMenu)
            GameMainScreen.subMode = -1;

        // Every scene change restarts track 0 when sound is on and Sound.currentTrack is not 0.
        if(GameMainScreen.soundOn && Sound.currentTrack != 0)
            Sound.playTrack(0, 0, true);
    }

    public final void keyPressed(int key)
    {
        // Key -10 is dropped before any other check.
        if (key == -10) {
            return;
        }
        try {
            // Keys are ignored until input is ready, the screen has started, Cache is not busy and
            // paint has shown the start hint once.
            if (!Cache.inputReady || !super.started || Cache.busy || GameMainScreen.pressKeyHintShown) {
                return;
            }
            // The key goes to the base canvas first; the checks below then read
            // BaseCanvas.keyState.
            super.keyPressed(key);
            // First accepted key in boot stage 0: it switches to the menu background, shows the
            // main menu, moves to boot stage 1 and asks the sound question, whose answers arrive
            // in onAction as 17 (on) or 18 (off).
            if (GameApp.bootStage == 0) {
                this.backgroundImage = null;
                this.setBackgroundImage("/menu_bg.png");
                GameApp.showMainMenu();
                GameApp.bootStage = 1;
                this.showMessage("\u5f00\u542f\u97f3\u4e50\uff1f", 17, 18, true);
                return;
            }
            if (GameApp.bootStage == 1) {
                // With flags bit 4 set (the title-screen value), any pressed key outside the match
                // screen goes back.
                if ((this.flags & 4) != 0 && SceneCanvas.currentScene != GameMainScreen.matchScreen && BaseCanvas.keyState != 0) {
                    this.handleBack();
                }

                // Leaving the career story clears its text before starting the minigame mode.
                if (SceneCanvas.currentScene == GameMainScreen.careerStoryScreen && (BaseCanvas.keyState & 0x210) != 0) {
                    GameMainScreen.careerStoryScreen.content.clear();
                    GameApp.switchMode(GameApp.MODE_MINIGAME);
                }

                if (SceneCanvas.currentScene == GameMainScreen.settingsMenu) {
                    if (GameMainScreen.settingsMenu.getSelected() == GameMainScreen.volumeDownButton) {
                        // Bits 2 and 4 lower or raise the volume by 10, clamped to 0..100: at
                        // volume 5 a step down gives 0, and at 95 a step up gives 100.
                        if ((BaseCanvas.keyState & 2) != 0) {
                            int volume;
                            Sound.setVolume(0, (volume = Sound.volume) - 10 < 0 ? 0 : (volume - 10 > 100 ? 100 : volume - 10));
                        }

                        if ((BaseCanvas.keyState & 4) != 0) {
                            int volume;
                            Sound.setVolume(0, (volume = Sound.volume) + 10 < 0 ? 0 : (volume + 10 > 100 ? 100 : volume + 10));
                        }
                    }

                    // Either of those bits on the sound entry acts like selecting it, so it
                    // toggles sound through onItemEvent.
                    if (GameMainScreen.settingsMenu.getSelected() == GameMainScreen.soundToggleButton && (BaseCanvas.keyState & 6) != 0) {
                        this.onItemEvent(GameMainScreen.settingsMenu, GameMainScreen.soundToggleButton);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception raised by key handling is printed and the key is dropped.
            e.printStackTrace();
        }
    }

    /**
     * Sets up replay playback: mode 4, match type 0, level 0 and table 0, then loads the GameApp
     * slot (0-4 from the replay menu, 5-9 from the best-score menu). The status text is the name
     * up to its first ':', minus a two-character prefix when the name starts with the prefix
     * bestScoreMenu and saveReplay add; "X Ann : 120" gives "Ann ". Play starts only if the slot
     * loaded.
     */
    private static void loadReplay(int slot, String name)
    {
        GameMainScreen.gameMode = 4;
        Match.matchType = 0;
        GameScreen.state.setLevel(0);
        GameScreen.selectLevel(0);
        boolean loaded = GameApp.loadReplaySlot(slot);
        int end;
        if((end = name.indexOf(":")) == -1)
            end = name.length();

        int start = 0;
        if(name.startsWith("\u5bf9"))
            start = 2;

        GameScreen.setStatusText(name.substring(start, end), start);
        if(loaded) {
            GameApp.switchMode(GameApp.MODE_LEVELS);
            GameScreen.restart();
        }
    }

    /**
     * Saves the finished game into saveSlot under a generated name. A normal match (type 0) uses
     * the opponent's team name and the score, with a prefix when headToHead is 0 and there are at
     * least 4 players; type 3 uses the trick-shot text and the table number; any other type uses
     * the time-challenge text. A return of 1 from GameApp.saveReplay shows the failure message;
     * anything else shows success. Both dialogs report action 20, which leaves the save flow.
     */
    private void saveReplay()
    {
        int slot = GameMainScreen.saveSlot;
        String name;
        if(Match.matchType == 0) {
            name = TournamentScreen.teamNameList[Match.opponentIndex] + " : " + Match.matchScore;
            if(Match.headToHead == 0 && GameScreen.state.playerCount >= 4)
                name = "\u5bf9 " + name;
        } else if(Match.matchType == 3)
            name = "\u82b1\u5f0f " + GameScreen.gameMode;
        else
            name = "\u65f6\u95f4\u6311\u6218 " + GameScreen.gameMode;

        if(GameApp.saveReplay(name, slot) == 1) {
            this.showMessage("\u4fdd\u5b58\u56de\u653e||\u4fdd\u5b58\u5931\u8d25", 20, -1, true);
            return;
        }
        this.showMessage("\u4fdd\u5b58\u56de\u653e|| \'" + name + "\'" + "\u4fdd\u5b58\u6210\u529f", 20, -1, true);
    }

    /**
     * Career level i is open when i <= bestValues[1]; with the default value 0 only level 0 is
     * open, and with 3 levels 0-3 are. Locked buttons are disabled and show a locked label; new
     * Labels are created on every call.
     */
    static void updateCareerButtons()
    {
        for(int i = 0; i < 7; ++i) {
            if(GameMainScreen.bestValues[1] < i) {
                GameMainScreen.careerLevelButtons[i].disabled = true;
                GameMainScreen.careerLevelButtons[i].label = new Label(SceneCanvas.titleFont, "\u672a\u5f00\u542f");
            } else {
                GameMainScreen.careerLevelButtons[i].disabled = false;
                GameMainScreen.careerLevelButtons[i].label = new Label(SceneCanvas.titleFont, getAchievementName(i));
            }
        }
    }

    /**
     * Masters event i is open when bestValues[1] >= i + 7, so a value of 8 opens events 0 and 1.
     * onItemEvent only opens this menu at 7 or more, so event 0 is always open when the menu is
     * seen.
     */
    static void updateMastersButtons()
    {
        for(int i = 0; i < 4; ++i) {
            if(GameMainScreen.bestValues[1] < i + 7) {
                GameMainScreen.mastersButtons[i].disabled = true;
                GameMainScreen.mastersButtons[i].label = new Label(SceneCanvas.titleFont, "\u672a\u5f00\u542f");
            } else {
                GameMainScreen.mastersButtons[i].disabled = false;
                GameMainScreen.mastersButtons[i].label = new Label(SceneCanvas.titleFont, getAchievementName(i + 7));
            }
        }
    }

    public final void onItemEvent(Container scene, Button item)
    {
        // In boot stage 1 the event is ignored unless SceneCanvas.state is 1.
        if(SceneCanvas.state != 1 && GameApp.bootStage == 1)
            return;

        // Each block checks its own scene, so at most one block acts on an event; items not
        // matched in a block are ignored.
        if(scene == GameMainScreen.mainMenu) {
            if(item == GameMainScreen.startButton)
                this.changeScene(GameMainScreen.gameModeMenu);

            // Exit asks for confirmation: action 2 pauses through Cache.pause, and action 3 does
            // nothing.
            if(item == GameMainScreen.exitButton)
                this.showMessage("\u786e\u5b9a\u8981\u9000\u51fa\uff1f", 2, 3, false);
        }

        // Each mode sets Match.mode, gameMode and subMode, then opens the pause menu when GameApp
        // already holds a save in slot subMode, or else that mode's setup menu.
        if(scene == GameMainScreen.gameModeMenu) {
            if(item == GameMainScreen.quickMatchButton) {
                Match.mode = 1;
                GameMainScreen.gameMode = 0;
                GameMainScreen.subMode = 2;
                if(GameApp.slotExists(2))
                    this.changeScene(GameMainScreen.pauseMenu);
                else
                    this.changeScene(GameMainScreen.ballTypeMenu);
            }

            if(item == GameMainScreen.multiplayerButton) {
                Match.mode = 0;
                GameMainScreen.gameMode = 0;
                GameMainScreen.subMode = 3;
                Match.opponentIndex = 0;
                if(GameApp.slotExists(GameMainScreen.subMode))
                    this.changeScene(GameMainScreen.pauseMenu);
                else
                    this.changeScene(GameMainScreen.ballTypeMenu);
            }

            if(item == GameMainScreen.careerButton) {
                Match.mode = 1;
                GameMainScreen.gameMode = 1;
                GameMainScreen.subMode = 1;
                // A new career without a save first starts a new Difficulty game, then shows the
                // level list.
                if(GameApp.slotExists(1))
                    this.changeScene(GameMainScreen.pauseMenu);
                else {
                    Difficulty.startNewGame();
                    this.changeScene(GameMainScreen.careerMenu);
                }
            }

            if(item == GameMainScreen.mastersButton) {
                // Masters needs bestValues[1] of at least 7; below that only a message is shown
                // and no mode field changes.
                if(GameMainScreen.bestValues[1] >= 7) {
                    Match.mode = 1;
                    GameMainScreen.gameMode = 1;
                    GameMainScreen.subMode = 0;
                    if(GameApp.slotExists(0))
                        this.changeScene(GameMainScreen.pauseMenu);
                    else {
                        Difficulty.startNewGame();
                        this.changeScene(GameMainScreen.mastersMenu);
                    }
                } else
                    this.showMessage("\u5b8c\u6210\u4e86\u804c\u4e1a\u6a21\u5f0f\u624d\u80fd\u5f00\u59cb\u5927\u5e08\u5de1\u56de\u8d5b", -1, -1, false);
            }

            // Knockout sets no Match.mode here; the challenge menu sets it when a challenge is
            // picked.
            if(item == GameMainScreen.knockoutButton) {
                GameMainScreen.gameMode = 2;
                GameMainScreen.subMode = 4;
                if(GameApp.slotExists(4))
                    this.changeScene(GameMainScreen.pauseMenu);
                else
                    this.changeScene(GameMainScreen.challengeMenu);
            }
        }

        // Every rule entry sets matchType 0 and GameScreen.gameMode 0-4. A quick match (Match.mode
        // 1) then picks an opponent on levelScreen, and multiplayer starts at once.
        if(scene == GameMainScreen.ballTypeMenu) {
            if(item == GameMainScreen.englishPoolButton) {
                Match.matchType = 0;
                GameScreen.gameMode = 0;
            } else if(item == GameMainScreen.americanPoolButton) {
                Match.matchType = 0;
                GameScreen.gameMode = 1;
            } else if(item == GameMainScreen.nineBallButton) {
                Match.matchType = 0;
                GameScreen.gameMode = 2;
            } else if(item == GameMainScreen.straightPoolButton) {
                Match.matchType = 0;
                GameScreen.gameMode = 3;
            } else if(item == GameMainScreen.killerButton) {
                Match.matchType = 0;
                GameScreen.gameMode = 4;
            }

            if(Match.mode == 1)
                this.changeScene(GameMainScreen.levelScreen);
            else
                this.enterGame();
        }

        if(scene == GameMainScreen.challengeMenu) {
            if(item == GameMainScreen.timeChallengeButton) {
                Match.mode = 1;
                GameMainScreen.gameMode = 2;
                Match.matchType = 2;
                GameScreen.gameMode = 1;
            }

            if(item == GameMainScreen.trickShotButton) {
                Match.mode = 1;
                GameMainScreen.gameMode = 2;
                Match.matchType = 3;
                GameScreen.gameMode = 1;
            }

            // The tournament scene is reset before it is shown, so an earlier knockout does not
            // carry over.
            TournamentScene.reset();
            this.changeScene(GameMainScreen.matchScreen);
        }

        if(scene == GameMainScreen.pauseMenu) {
            // Career modes start a new Difficulty game before the save in slot subMode is loaded
            // over it. The loaded state then chooses where to go: a ready level goes to play mode
            // when actorState[0] is 4 and to the minigame otherwise; a tournament in progress goes
            // to the match screen or to play; anything else returns to the masters or career list.
            if(item == GameMainScreen.resumeButton) {
                if(GameMainScreen.gameMode == 1)
                    Difficulty.startNewGame();

                GameApp.loadSlot(GameMainScreen.subMode);
                if(GameMainScreen.gameMode == 1) {
                    if(LevelScreen.levelReady) {
                        if(LevelScreen.actorState[0] == 4)
                            GameApp.switchMode(GameApp.MODE_LEVELS);
                        else
                            GameApp.switchMode(GameApp.MODE_MINIGAME);
                    } else if(TournamentScene.inProgress) {
                        if(Match.continueMatch)
                            this.changeScene(GameMainScreen.matchScreen);
                        else
                            GameApp.switchMode(GameApp.MODE_LEVELS);
                    } else if(GameMainScreen.subMode == 0) {
                        this.changeScene(GameMainScreen.mastersMenu);
                    } else {
                        this.changeScene(GameMainScreen.careerMenu);
                    }
                } else if(GameScreen.isRunning()) {
                    if(Match.matchType == 3)
                        GameScreen.loadReplay();

                    applyDifficulty();
                    GameApp.switchMode(GameApp.MODE_LEVELS);
                }
            } else if(item == GameMainScreen.restartButton)
                this.showMessage("\u5f00\u59cb\u65b0\u6e38\u620f\u4f1a\u7ed3\u675f\u4e4b\u524d\u7684\u6e38\u620f\uff0c\u786e\u5b9a\u5417\uff1f", 4, 3, true);
        }

        if(scene == GameMainScreen.careerMenu) {
            for(int i = 0; i < 7; ++i) {
                // Disabled (locked) levels are ignored; masters events use Difficulty indices 7-10
                // after the seven career levels.
                if(item == GameMainScreen.careerLevelButtons[i] && !GameMainScreen.careerLevelButtons[i].disabled) {
                    Difficulty.selectedLevel = i;
                    Difficulty.startLevel();
                }
            }
        }

        if(scene == GameMainScreen.mastersMenu) {
            for(int i = 0; i < 4; ++i) {
                if(item == GameMainScreen.mastersButtons[i] && !GameMainScreen.mastersButtons[i].disabled) {
                    Difficulty.selectedLevel = i + 7;
                    Difficulty.startLevel();
                }
            }
        }

        if(scene == GameMainScreen.replayMenu) {
            for(int i = 0; i < 5; ++i) {
                if(item == GameMainScreen.saveSlots[i]) {
                    Label slotLabel = (Label)GameMainScreen.saveSlots[i].label;
                    String emptyText = "\u7a7a";
                    String emptyTextLatin = "EMPTY";
                    boolean isEmpty = slotLabel.text.regionMatches(true, 0, emptyText, 0, emptyText.length());
                    boolean isEmptyLatin = slotLabel.text.regionMatches(true, 0, emptyTextLatin, 0, emptyTextLatin.length());
                    // In save mode an occupied slot asks before overwriting (action 21 saves) and
                    // an empty one saves at once. When browsing, only slots not starting with the
                    // empty marker are loaded; onSceneChanged has already turned "EMPTY" names
                    // into that marker.
                    if(SceneCanvas.hasPendingState) {
                        GameMainScreen.saveSlot = i;
                        if(!isEmpty && !isEmptyLatin) {
                            this.showMessage("\u4fdd\u5b58\u56de\u653e||\u786e\u5b9a\u8981\u8986\u76d6\u5f53\u524d\u56de\u653e\'" + slotLabel.text + "\' ?", 21, 22, true);
                        } else {
                            this.saveReplay();
                        }
                    } else if(!isEmpty) {
                        loadReplay(i, slotLabel.text);
                    }
                }
            }
        }

        if(scene == GameMainScreen.bestScoreMenu) {
            for(int i = 0; i < 5; ++i) {
                if(item == GameMainScreen.replaySlots[i]) {
                    Label slotLabel = (Label)GameMainScreen.replaySlots[i].label;
                    String emptyText = "\u7a7a";
                    if(!slotLabel.text.regionMatches(true, 0, emptyText, 0, emptyText.length())) {
                        // Best-score entries are stored in GameApp slots 5-9, after the five
                        // replay slots.
                        loadReplay(i + 5, slotLabel.text);
                    }
                }
            }
        }

        if(scene == GameMainScreen.scoreMenu) {
            for (int i = 0; i < 2; ++i) {
                if (item == GameMainScreen.scoreButtons[i]) {
                    // The panel is filled before it is shown, so it never displays the previous
                    // category.
                    buildHighScores(i);
                    this.changeScene(GameMainScreen.scorePanel);
                }
            }
        }

        if(scene == GameMainScreen.settingsMenu && item == GameMainScreen.soundToggleButton) {
            // Flips sound, updates the icon tile (0 on, 1 off), applies the switch to Sound and
            // restarts track 0.
            GameMainScreen.soundOn = !GameMainScreen.soundOn;
            GameMainScreen.soundIcon.tileIndex = GameMainScreen.soundOn ? 0 : 1;
            Sound.setEnabled(GameMainScreen.soundOn);
            Sound.playTrack(0, 0, true);
        }
    }

    /**
     * Manual scrolling for panels whose text is taller than the panel. speed is 0x800000 (8388608)
     * times BaseCanvas.scaleY shifted right by 16, and step is Cache.gravity times speed shifted
     * the same way; each product is negated before and after the shift when bit 27 of the
     * operands' XOR is set. With scaleY and gravity both 0x10000, speed and step are both
     * 0x800000. Key bit 1 scrolls by step and bit 8 by -step, and the scroll bar then follows the
     * new content offset.
     */
    private static void updateBallMotion(ScrollPanel panel)
    {
        if(panel.content.textBounds.height > ((Component)panel).bounds.height) {
            int speed = ((0x800000 ^ BaseCanvas.scaleY) & 0x8000000) != 0 ? -(int)(-8388608L * BaseCanvas.scaleY >> 16) : (int)(8388608L * BaseCanvas.scaleY >> 16);
            int step = ((Cache.gravity ^ speed) & 0x8000000) != 0 ? -(int)((long)(-Cache.gravity) * speed >> 16)
                    : (int)((long)Cache.gravity * speed >> 16);

            if ((BaseCanvas.keyState & 1) != 0) {
                panel.content.scroll(step);
            } else if ((BaseCanvas.keyState & 8) != 0) {
                panel.content.scroll(-step);
            }

            panel.scrollBar.scroll(-panel.content.offset);
        }
    }

    /**
     * Per-frame timing: animTimer stays within about one second, scroll panels and the match
     * screen's panel take manual scrolling, and the info banner scrolls itself.
     */
    public final void updateTimers()
    {
        super.updateTimers();
        if((GameMainScreen.animTimer += Cache.timeStep) > 1000)
            GameMainScreen.animTimer -= 1000;

        if(SceneCanvas.currentScene instanceof ScrollPanel)
            updateBallMotion((ScrollPanel)SceneCanvas.currentScene);

        if(SceneCanvas.currentScene == GameMainScreen.matchScreen)
            updateBallMotion(TournamentScene.panel);

        if(SceneCanvas.currentScene == GameMainScreen.gameInfoPanel) {
            Banner panel = (Banner)SceneCanvas.currentScene;
            // The banner's speed uses 0x200000, a quarter of the manual scroll factor. When
            // Banner.scroll returns false the screen goes back and hasPendingState is cleared,
            // which ends the pending flow that showed the banner.
            int speed = ((0x200000 ^ BaseCanvas.scaleY) & 0x8000000) != 0 ? -(int)(-2097152L * BaseCanvas.scaleY >> 16) : (int)(2097152L * BaseCanvas.scaleY >> 16);
            if(!panel.scroll(-(((Cache.gravity ^ speed) & 0x8000000) != 0 ? -(int)((long)(-Cache.gravity) * speed >> 16)
                    : (int)((long)Cache.gravity * speed >> 16)))) {
                this.handleBack();
                SceneCanvas.hasPendingState = false;
            }
        }
    }

    /**
     * Handles dialog and menu action codes after the base class has seen them. Codes come from
     * showMessage calls in this class and elsewhere; codes with no case, such as 22 from the
     * overwrite dialog, do nothing here.
     */
    public final void onAction(int action)
    {
        super.onAction(action);
        switch(action) {
        case 2:
            Cache.pause();
            return;
        case 3:
            return;
        // Confirmed restart: the return menu is picked from subMode (null for -1), the current
        // shot is finished, Difficulty is reset and restarted, and the fresh state is saved over
        // slot subMode. The pause menu is then popped before the return menu is pushed as the
        // pending scene.
        case 4:
            Menu returnMenu = null;
            switch(GameMainScreen.subMode) {
            case 0:
                returnMenu = GameMainScreen.mastersMenu;
                break;
            case 1:
                returnMenu = GameMainScreen.careerMenu;
                break;
            case 2:
                returnMenu = GameMainScreen.ballTypeMenu;
                break;
            case 3:
                returnMenu = GameMainScreen.ballTypeMenu;
                break;
            case 4:
                returnMenu = GameMainScreen.challengeMenu;
                break;
            default:
                break;
            }

            GameScreen.finishShot(1);
            Difficulty.reset();
            Difficulty.startNewGame();
            GameApp.saveSlot(GameMainScreen.subMode);
            this.popScene();
            SceneCanvas.pendingScene = returnMenu;
            this.pushPendingScene();
            return;
        case 5:
            this.openMainMenu();
            return;
        case 10:
            this.handleBack();
            return;
        case 11:
            this.enterGame();
            return;
        case 12:
            GameApp.showMainMenu();
            return;
        // Answers to the first-start sound question: both set soundOn, the icon and Sound's
        // switch, and then open the main menu; "yes" also enables Cache, starts track 0 and
        // reapplies the stored volume.
        case 17:
            GameMainScreen.soundOn = true;
            Cache.enable();
            GameMainScreen.soundIcon.tileIndex = GameMainScreen.soundOn ? 0 : 1;
            Sound.setEnabled(GameMainScreen.soundOn);
            Sound.playTrack(0, 0, true);
            Sound.setVolume(0, Sound.volume);
            this.openMainMenu();
            return;
        case 18:
            GameMainScreen.soundOn = false;
            GameMainScreen.soundIcon.tileIndex = GameMainScreen.soundOn ? 0 : 1;
            Sound.setEnabled(GameMainScreen.soundOn);
            this.openMainMenu();
            return;
        case 19:
            GameApp.showScene(GameMainScreen.levelScreen);
            return;
        // Leaves replay save mode and returns to play mode.
        case 20:
            SceneCanvas.hasPendingState = false;
            GameApp.switchMode(GameApp.MODE_LEVELS);
            return;
        case 21:
            this.saveReplay();
            break;
        default:
            break;
        }
    }

    /**
     * Animates scene transitions by giving each menu item a slide (styles 16, 17, 32 or 33)
     * delayed in 75 ms steps with a 250 ms length, then schedules timer 1 for when the last slide
     * ends. Non-menu scenes, and state 3 on a non-menu, get timer 1 at once.
     */
    public final void setState(int state)
    {
        super.setState(state);
        switch(state) {
        case 0:
            if(SceneCanvas.currentScene instanceof Menu) {
                Menu menu = (Menu)SceneCanvas.currentScene;
                menu.reset();
                int i;
                for(i = 0; i < menu.items.size(); ++i) {
                    Button item = (Button)menu.items.elementAt(i);
                    if(menu == GameMainScreen.mainMenu) {
                        // Entry: item i starts after i * 75 ms, so six items end after 5 * 75 +
                        // 250 = 625 ms. An empty menu leaves i at 0 and gives -75 + 250 = 175 ms.
                        slideIn(item, 17, i * 75, 250);
                    } else {
                        slideIn(item, 16, i * 75, 250);
                    }
                }

                addTimer(1, (i - 1) * 75 + 250);
                return;
            }
            // The score panel breaks to the common addTimer(1, 0) at the end, which has the same
            // effect as this branch.
            if(SceneCanvas.currentScene != GameMainScreen.scorePanel) {
                addTimer(1, 0);
                return;
            }
            break;
        case 1:
            return;
        case 2:
            if(SceneCanvas.currentScene instanceof Menu) {
                Menu menu = (Menu)SceneCanvas.currentScene;
                menu.reset();
                // maxDistance is the larger of selected and size - selected. Items far from the
                // selection start first: with 6 items and item 2 selected, maxDistance is 4, item
                // 5 starts at 75 ms, item 0 at 150 ms and item 3 at 225 ms, and timer 1 fires at
                // 550 ms. The selected item does not move.
                int maxDistance = menu.selected > menu.items.size() - menu.selected ? menu.selected : menu.items.size() - menu.selected;
                for(int i = 0; i < menu.items.size(); ++i) {
                    Button item = (Button)menu.items.elementAt(i);
                    if(menu.selected != i)
                        slideIn(item, 33, (maxDistance - (menu.selected - i < 0 ? -(menu.selected - i) : menu.selected - i)) * 75, 250);
                }

                addTimer(1, maxDistance * 75 + 250);
                return;
            }
            addTimer(1, 0);
            return;
        case 3:
            if(SceneCanvas.currentScene instanceof Menu) {
                Menu menu = (Menu)SceneCanvas.currentScene;
                menu.reset();
                int i;
                for(i = 0; i < menu.items.size(); ++i) {
                    Button item = (Button)menu.items.elementAt(i);
                    // Items slide in reverse order, the last one first, with timer 1 at (n - 1) *
                    // 75 + 250 ms.
                    slideIn(item, 32, (menu.items.size() - i - 1) * 75, 250);
                }

                addTimer(1, (i - 1) * 75 + 250);
                return;
            }
            break;
        default:
            return;
        }
        addTimer(1, 0);
    }

    public final void updateIdle()
    {
        // With a background set, only animTimer advances. Without one, the main menu is shown
        // again.
        if(this.backgroundImage != null) {
            if((GameMainScreen.animTimer += Cache.timeStep) > 1000) {
                GameMainScreen.animTimer -= 1000;
                return;
            }
        } else {
            GameApp.showMainMenu();
        }
    }

    public final void paint(Graphics graphics)
    {
        // When BaseCanvas.cheatActive is set, the first paint raises both bestValues entries
        // (which opens all career levels and masters), clears introDone, and then never runs
        // again.
        if(BaseCanvas.cheatActive && !GameMainScreen.initialized) {
            GameMainScreen.bestValues[0] = 18;
            GameMainScreen.bestValues[1] = 10;
            GameMainScreen.introDone = false;
            GameMainScreen.initialized = true;
        }

        // Nothing is drawn until the screen has started or while Cache is busy.
        if(super.started && !Cache.busy) {
            if(GameApp.bootStage == 1 && GameMainScreen.menuBarImage != null) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner goes
                // at the origin; without an image the screen is filled with backgroundColor.
                if(this.backgroundImage != null)
                    graphics.drawImage(this.backgroundImage, 0, 0, 20);
                else {
                    graphics.setColor(this.backgroundColor);
                    graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                }

                // The title image and menu bars are drawn under the scene for menus and the listed
                // panels. The base paint then draws the scene's own contents on top.
                if(SceneCanvas.currentScene != null && SceneCanvas.currentScene instanceof Menu || SceneCanvas.currentScene == GameMainScreen.aboutScreen || SceneCanvas.currentScene == GameMainScreen.controlsHelpScreen || SceneCanvas.currentScene == GameMainScreen.scorePanel
                        || SceneCanvas.currentScene == GameMainScreen.careerStoryScreen || SceneCanvas.currentScene == GameMainScreen.gameIntroScreen || SceneCanvas.currentScene == GameMainScreen.rulesScreen || SceneCanvas.currentScene == GameMainScreen.gameInfoPanel) {
                    GameMainScreen.menuTitleImage.drawFrame(graphics, 0, 0, 2);
                    if(SceneCanvas.currentScene instanceof Menu) {
                        this.drawMenuItems(graphics, (Menu)SceneCanvas.currentScene);
                    }
                }

                super.paint(graphics);
                // stickFrame picks the cue-stick frame under the bar: 0 on the volume entry, 2 on
                // the sound entry and in other menus, 3 for a panel whose text overflows, and -1
                // for none. A left caption is only drawn in the last branch when the frame is -1
                // or 2.
                int stickFrame = -1;
                int captionY = BaseCanvas.screenHeight - SceneCanvas.buttonImage.getHeight2(0);
                if(SceneCanvas.currentScene != null && SceneCanvas.currentScene instanceof Menu) {
                    Menu menu;
                    if((menu = (Menu)SceneCanvas.currentScene) == GameMainScreen.settingsMenu) {
                        if(menu.getSelected() == GameMainScreen.volumeDownButton) {
                            stickFrame = 0;
                        }

                        if(menu.getSelected() == GameMainScreen.soundToggleButton) {
                            stickFrame = 2;
                        }
                    } else {
                        stickFrame = 2;
                    }
                }

                if(SceneCanvas.currentScene != null && (SceneCanvas.currentScene instanceof ScrollPanel || SceneCanvas.currentScene == GameMainScreen.matchScreen)) {
                    ScrollPanel panel;
                    if(SceneCanvas.currentScene == GameMainScreen.matchScreen) {
                        panel = TournamentScene.panel;
                    } else {
                        panel = (ScrollPanel)SceneCanvas.currentScene;
                    }

                    if(panel.content.textBounds.height > ((Component)panel).bounds.height) {
                        stickFrame = 3;
                    }
                }

                // Caption branches: dialogs show one or two answer captions, the match screen
                // reads its own flags, the career story shows only the left caption, and replay
                // save mode shows confirm and cancel. Other scenes follow flags bits 1 and 2, with
                // the left caption's text depending on hasPendingState.
                if(SceneCanvas.currentScene == SceneCanvas.menuScene) {
                    GameMainScreen.menuBarImage.drawFrame(graphics, 3, 0, GameMainScreen.barY);
                    if(SceneCanvas.secondaryKeyAction == -1)
                        drawCaption(graphics, 0, "\u786e\u5b9a", captionY, 0, 0);
                    else {
                        drawCaption(graphics, 0, "\u662f", captionY, 0, 0);
                        drawCaption(graphics, 1, "\u5426", captionY, 0, 1);
                    }
                } else if(SceneCanvas.currentScene == GameMainScreen.matchScreen) {
                    GameMainScreen.menuBarImage.drawFrame(graphics, 3, 0, GameMainScreen.barY);
                    if(this.flags == 4) {
                        drawCaption(graphics, 0, "\u662f", captionY, 0, 0);
                        drawCaption(graphics, 1, "\u5426", captionY, 0, 1);
                    } else {
                        if((this.flags & 2) != 0) {
                            drawCaption(graphics, 0, "\u786e\u5b9a", captionY, 0, 0);
                        }

                        if((this.flags & 1) != 0) {
                            drawCaption(graphics, 1, "\u8fd4\u56de", captionY, 0, 2);
                        }
                    }
                } else if(SceneCanvas.currentScene == GameMainScreen.careerStoryScreen) {
                    GameMainScreen.menuBarImage.drawFrame(graphics, 3, 0, GameMainScreen.barY);
                    drawCaption(graphics, 0, "\u786e\u5b9a", captionY, 0, 0);
                } else if(SceneCanvas.hasPendingState && SceneCanvas.currentScene == GameMainScreen.replayMenu) {
                    GameMainScreen.menuBarImage.drawFrame(graphics, 3, 0, GameMainScreen.barY);
                    drawCaption(graphics, 0, "\u786e\u5b9a", captionY, 0, 0);
                    drawCaption(graphics, 1, "\u53d6\u6d88", captionY, 0, 2);
                } else {
                    if((this.flags & 3) != 0)
                        GameMainScreen.menuBarImage.drawFrame(graphics, 3, 0, GameMainScreen.barY);

                    if((this.flags & 1) != 0)
                        drawCaption(graphics, 1, "\u8fd4\u56de", captionY, 0, 2);

                    if((this.flags & 2) != 0 && (stickFrame == -1 || stickFrame == 2)) {
                        if(SceneCanvas.hasPendingState)
                            drawCaption(graphics, 0, "\u786e\u5b9a", captionY, 0, 0);
                        else
                            drawCaption(graphics, 0, "\u9009\u62e9", captionY, 0, 0);
                    }
                }

                // The stick is centred horizontally and centred vertically on the bar.
                if(stickFrame != -1 && GameMainScreen.cueStickImage != null) {
                    GameMainScreen.cueStickImage.drawFrame(graphics, stickFrame, (BaseCanvas.screenWidth - GameMainScreen.cueStickImage.getWidth2(stickFrame)) / 2,
                            GameMainScreen.barY + (GameMainScreen.menuBarImage.getHeight2(0) - GameMainScreen.cueStickImage.getHeight2(stickFrame)) / 2);
                }
                return;
            }
            // Boot stage 0 shows the start hint 24 px above the bottom while animTimer is above
            // 500, which is half of each one-second cycle. The first time it appears,
            // pressKeyHintShown is cleared so keyPressed accepts keys.
            if(GameApp.bootStage == 0) {
                super.paint(graphics);
                if(GameMainScreen.animTimer > 500) {
                    if(GameMainScreen.pressKeyHintShown) {
                        GameMainScreen.pressKeyHintShown = false;
                    }

                    short hintWidth = SceneCanvas.measureFont.measureWidth("\u4efb\u610f\u952e\u5f00\u59cb");
                    SceneCanvas.measureFont.drawText(graphics, "\u4efb\u610f\u952e\u5f00\u59cb", (BaseCanvas.screenWidth - hintWidth) / 2, BaseCanvas.screenHeight - 24, BaseCanvas.viewport);
                }
            }
        }
    }

    /**
     * Draws the bars behind a menu's items. Each bar is centred on its item: an item at y 100 and
     * 20 px high, with a 30 px bar, gets its bar at 95. A first item that is not grouped gets the
     * heading frame 3. The other items get a fill and frame 0 only in GameScreen.mainMenu,
     * GameScreen.historyPanel and LevelScreen.mainMenu. Consecutive visible grouped items in other
     * menus get a separator, and frame 1 marks the selected item last.
     */
    public final void drawMenuItems(Graphics graphics, Menu menu)
    {
        Vector items = menu.items;
        int halfLineWidth = BaseCanvas.scaleXCoord(16);
        for(int i = 0; i < items.size(); ++i) {
            Button item;
            if(!(item = (Button)items.elementAt(i)).hidden) {
                if(i == 0 && !item.grouped) {
                    GameMainScreen.menuBarImage.drawFrame(graphics, 3, 0, ((Component)item).bounds.y - (GameMainScreen.menuBarImage.getHeight2(0) - ((Component)item).bounds.height) / 2);
                } else if(menu != GameScreen.mainMenu && menu != GameScreen.historyPanel) {
                    if(menu == LevelScreen.mainMenu) {
                        graphics.setColor(this.backgroundColor);
                        graphics.fillRect(0, ((Component)item).bounds.y - (GameMainScreen.menuBarImage.getHeight2(0) - ((Component)item).bounds.height) / 2, GameMainScreen.menuBarImage.getWidth2(0), GameMainScreen.menuBarImage.getHeight2(0));
                        GameMainScreen.menuBarImage.drawFrame(graphics, 0, 0, ((Component)item).bounds.y - (GameMainScreen.menuBarImage.getHeight2(0) - ((Component)item).bounds.height) / 2);
                    }
                } else {
                    graphics.setColor(this.backgroundColor);
                    graphics.fillRect(0, ((Component)item).bounds.y - (GameMainScreen.menuBarImage.getHeight2(0) - ((Component)item).bounds.height) / 2, GameMainScreen.menuBarImage.getWidth2(0), GameMainScreen.menuBarImage.getHeight2(0));
                    GameMainScreen.menuBarImage.drawFrame(graphics, 0, 0, ((Component)item).bounds.y - (GameMainScreen.menuBarImage.getHeight2(0) - ((Component)item).bounds.height) / 2);
                }

                Button next;
                if(item.grouped && i < items.size() - 1 && menu != GameScreen.mainMenu && menu != GameScreen.historyPanel && menu != LevelScreen.mainMenu
                        && (next = (Button)items.elementAt(i + 1)).grouped && !next.hidden) {
                    // separator line halfway between two grouped items
                    int lineY = ((Component)item).bounds.y + ((Component)item).bounds.height + ((Component)next).bounds.y >> 1;
                    // After SpriteSheet marks the clip as changed, it is widened to twice the
                    // screen size so the lines are not clipped away.
                    if(SpriteSheet.clipDirty) {
                        graphics.setClip(0, 0, BaseCanvas.screenWidth << 1, BaseCanvas.screenHeight << 1);
                        SpriteSheet.clipDirty = false;
                    }

                    int left = ((Component)item).bounds.x + (((Component)item).bounds.width >> 1) - halfLineWidth;
                    int right = ((Component)item).bounds.x + (((Component)item).bounds.width >> 1) + halfLineWidth;
                    graphics.setColor(16777215);
                    graphics.drawLine(left, lineY + 1, right, lineY + 1);
                    graphics.setColor(0);
                    graphics.drawLine(left, lineY + 2, right, lineY + 2);
                }
            }
        }

        for(int i = 0; i < items.size(); ++i) {
            Component selected = (Button)items.elementAt(menu.selected);
            GameMainScreen.menuBarImage.drawFrame(graphics, 1, 0, selected.bounds.y - (GameMainScreen.menuBarImage.getHeight2(0) - selected.bounds.height) / 2);
        }
    }

    /**
     * Write order is both bestValues ints, introDone, the volume and saveFlag; loadSettings reads
     * the same order, so the two must change together. An exception stops writing partway and is
     * only printed.
     */
    public static void saveSettings(DataOutputStream stream)
    {
        try {
            for(int i = 0; i < GameMainScreen.bestValues.length; ++i) {
                stream.writeInt(GameMainScreen.bestValues[i]);
            }

            stream.writeBoolean(GameMainScreen.introDone);
            stream.writeInt(Sound.volume);
            stream.writeBoolean(GameMainScreen.saveFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the fields in saveSettings' order. The volume is applied after the remaining field has
     * been read. soundOn is not stored, so the icon is only resynced to its current value, and
     * only once setup has created the icon.
     */
    public static void loadSettings(DataInputStream stream)
    {
        try {
            for(int i = 0; i < GameMainScreen.bestValues.length; ++i) {
                GameMainScreen.bestValues[i] = stream.readInt();
            }

            GameMainScreen.introDone = stream.readBoolean();
            int volume = stream.readInt();
            GameMainScreen.saveFlag = stream.readBoolean();
            if(GameMainScreen.soundIcon != null) {
                GameMainScreen.soundIcon.tileIndex = GameMainScreen.soundOn ? 0 : 1;
            }

            Sound.setVolume(0, volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static {
        // Builds the buttons, the career and masters menus and the slot arrays before setup()
        // runs. Headings use Button(false), entries handled in onItemEvent use Button(true), and
        // entries built with a menu or panel argument are linked to that scene.
        new Button(false);
        startButton = new Button(true);
        optionsButton = new Button(settingsMenu);
        helpButton = new Button(helpMenu);
        exitButton = new Button(true);
        gameModeButton = new Button(false);
        quickMatchButton = new Button(true);
        careerButton = new Button(true);
        mastersButton = new Button(true);
        knockoutButton = new Button(true);
        multiplayerButton = new Button(true);
        gameTypeLabel = new Button(false);
        englishPoolButton = new Button(true);
        americanPoolButton = new Button(true);
        nineBallButton = new Button(true);
        straightPoolButton = new Button(true);
        killerButton = new Button(true);
        new Button(true);
        new Button(true);
        knockoutLabel = new Button(false);
        timeChallengeButton = new Button(true);
        trickShotButton = new Button(true);
        careerMenu = new Menu();
        careerLabel = new Button(false);
        // Array sizes 7, 4, 5, 5 and 2 fix how many buttons setup() creates and adds to each list.
        careerLevelButtons = new Button[7];
        mastersMenu = new Menu();
        mastersLabel = new Button(false);
        mastersButtons = new Button[4];
        continueButton = new Button(false);
        resumeButton = new Button(true);
        restartButton = new Button(true);
        recordButton = new Button(recordMenu);
        recordLabel = new Button(false);
        highScoreButton = new Button(scoreMenu);
        savedReplayButton = new Button(replayMenu);
        bestScoreButton = new Button(bestScoreMenu);
        replayLabel = new Button(false);
        bestScoreLabel = new Button(false);
        saveSlots = new Button[5];
        replaySlots = new Button[5];
        new Button(true);
        highScoreLabel = new Button(false);
        scoreButtons = new Button[2];
        optionsLabel = new Button(false);
        volumeDownButton = new Button(true);
        soundToggleButton = new Button(true);
        helpLabel = new Button(false);
        controlsButton = new Button(controlsHelpScreen);
        gameIntroButton = new Button(gameIntroScreen);
        rulesButton = new Button(rulesScreen);
        gameDescriptionButton = new Button(gameInfoPanel);
        aboutButton = new Button(aboutScreen);
    }

    /** The in-game dialog's box: a dark panel with a light edge around the menu. */
    public final void paintDialogFrame(Graphics g, Menu menu)
    {
        unnamed.Rect b = menu.bounds;
        g.setColor(0x202020);
        // The fill reaches 4 px beyond the menu on every side. Graphics.drawRect covers width + 1
        // by height + 1 pixels, so the sizes + 7 put the outline on the fill's outermost pixels.
        g.fillRect(b.x - 4, b.y - 4, b.width + 8, b.height + 8);
        g.setColor(0xe0e0e0);
        g.drawRect(b.x - 4, b.y - 4, b.width + 7, b.height + 7);
    }
}
