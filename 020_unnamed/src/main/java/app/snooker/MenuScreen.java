/*
 * Runs the title prompt and the whole menu front end of a snooker game on a Java ME (MIDP) device,
 * sitting on BaseScreen's screen switching. loadAssets must run first: it loads fonts and sprites,
 * sizes every menu and text screen to the area between the title image and the footer bar, and
 * fills the menus. Key presses, menu picks and dialog answers then flow through onKeyInput,
 * onMenuAction and handleCommand, which set shared static state (playMode, gameType, Session and
 * SaveData fields) before moving the app to state 2. onScreenChanged sets the softKeys bit mask
 * and rebuilds help text on entry, and onPaint and drawButtons read that mask to draw the footer.
 */
package app.snooker;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Screen displayed after loading game. Contains the game's menus and play
 * screen.
 */
public final class MenuScreen extends BaseScreen {

    /**
     * Singleton accessor
     */
    public static MenuScreen instance;

    /**
     * Holds the value 0 when the class loads; nothing in the methods here reads or changes it.
     */
    public static int frameCount = 0;

    /**
     * Current play mode
     */
    public static int playMode = 0;

    /**
     * Game type currently being played/selected
     */
    public static int gameType = -1;


    /**
     * Pause flag
     */
    public static boolean paused = false;

    /**
     * Music on flag
     */
    public static boolean musicOn = true;


    /**
     * Game options component
     */
    public static GameOptions gameState;

    //menus
    /**
     * Main Menu. Contains Start/Help/About/Quit
     */
    public static Menu mainMenu = new Menu();

    public static Menu gameMenu = new Menu();
    /**
     * Gets only a header item in loadAssets; drawButtons draws no stick icon while it is the
     * current screen.
     */
    private static Menu optionsMenu = new Menu();
    public static Menu infoMenu = new Menu();

    /**
     * Entered from modeMenu only when GameApp reports a saved game for the chosen gameType; its
     * first item's label is rewritten on entry.
     */
    public static Menu continueMenu = new Menu();
    /**
     * Reached from the main menu's START item; its picks set Session.matchKind, playMode and
     * gameType.
     */
    public static Menu modeMenu = new Menu();
    /**
     * Reached from modeMenu, or from the restart dialog via command 4; its three entries choose 6,
     * 10 or 15 reds.
     */
    public static Menu difficultyMenu = new Menu();
    /**
     * While completed is set and this menu is shown, Back dispatches command 20 and the footer
     * shows OK and CANCEL instead of the usual keys.
     */
    public static Menu confirmMenu = new Menu();

    public static Menu extrasMenu = new Menu();
    public static Menu scoresMenu = new Menu();
    /**
     * Score board
     */
    public static MenuBar scoreBoard = new MenuBar(2);
    /**
     * Footer bar
     */
    public static MenuBar footerBar = new MenuBar(1);

    private static MenuBar extraBar = new MenuBar(1);

    /**
     * Filled with a two-line text in loadAssets and given a line height equal to gameFont's
     * height.
     */
    private static TextBox hiscoreText = new TextBox();
    private static TextBox rankText = new TextBox();
    private static TextBox nameText = new TextBox();
    private static TextBox extraText = new TextBox();

    /**
     * Text is rebuilt by setupControlsText each time the screen is entered.
     */
    private static GameTableScreen controlsScreen = new GameTableScreen();

    private static GameTableScreen howToScreen = new GameTableScreen();
    private static GameTableScreen rulesScreen = new GameTableScreen();

    private static GameTableScreen aboutScreen = new GameTableScreen();
    /**
     * While shown in state 1, a key matching mask 0x210 clears its text and moves the app to state
     * 3; its footer shows only OK.
     */
    public static GameTableScreen playScreen = new GameTableScreen();

    /**
     * Credits screen
     */
    public static TextBox creditsText = new TextBox();

    //menu items
    private static MenuItem dummyItem = new MenuItem(false);
    /**
     * Start item
     */
    public static MenuItem startItem = new MenuItem(true);
    /**
     * Opens optionsMenu when chosen, but loadAssets adds it to no menu.
     */
    private static MenuItem optionsItem = new MenuItem(optionsMenu);
    private static MenuItem helpItem = new MenuItem(infoMenu);
    /**
     * Opens a yes/no dialog whose commands 2 and 3 map to Engine.quit and to no action.
     */
    private static MenuItem quitItem = new MenuItem(true);

    /**
     * Game Mode item
     */
    public static MenuItem gameModeItem = new MenuItem(false);
    /**
     * Sets matchKind 1 and gameType 1; the multiplayer item sets matchKind 0, gameType 2 and
     * Session.startPlayer 0.
     */
    public static MenuItem quickMatchItem = new MenuItem(true);
    public static MenuItem scenarioItem = new MenuItem(true);
    public static MenuItem multiplayerItem = new MenuItem(true);
    /**
     * Game Select item
     */
    public static MenuItem gameSelectItem = new MenuItem(false);
    /**
     * Each of these three items sets Session.aiLevel to 0 and SaveData.difficulty to 0, 1 or 2
     * respectively.
     */
    public static MenuItem fastItem = new MenuItem(true);
    public static MenuItem mediumItem = new MenuItem(true);
    public static MenuItem properItem = new MenuItem(true);
    /**
     * Continue item
     */
    public static MenuItem continueItem = new MenuItem(false);
    /**
     * Resume loads the saved game through launchGame; restart asks for confirmation and runs
     * command 4 on yes.
     */
    public static MenuItem resumeItem = new MenuItem(true);
    public static MenuItem restartItem = new MenuItem(true);

    private static MenuItem confirmRestartItem = new MenuItem(true);
    private static MenuItem abandonRestartItem = new MenuItem(false);

    /**
     * Menu items
     */
    public static MenuItem[] menuItems = new MenuItem[1];

    /**
     * Options item
     */
    private static MenuItem optionsLabelItem = new MenuItem(false);

    /**
     * Help item
     */
    private static MenuItem helpLabelItem = new MenuItem(false);
    /**
     * These items open their screen or text box directly; controls, how-to and credits are added
     * to infoMenu.
     */
    private static MenuItem controlsItem = new MenuItem(controlsScreen);
    private static MenuItem howToItem = new MenuItem(howToScreen);
    private static MenuItem gameRulesItem = new MenuItem(rulesScreen);
    private static MenuItem creditsItem = new MenuItem(creditsText);

    /**
     * Added to mainMenu; opens aboutScreen, whose text setupAboutText builds on entry.
     */
    private static MenuItem aboutItem = new MenuItem(aboutScreen);


    //menu graphics
    public static SpriteImage barImage;
    /**
     * Frame 2 is drawn under menus and frame 3 under table screens whose text overflows, centred
     * in the footer bar.
     */
    public static SpriteImage stickImage;
    public static SpriteImage titleImage;
    /**
     * Animated selection marker; drawMenuList steps through its frames and places it right of the
     * selected item.
     */
    public static SpriteImage chalkImage;
    public static SpriteImage leftTriImage;
    public static SpriteImage rightTriImage;

    /**
     * Reloaded in onResume, after onHide has released the menu images.
     */
    public static AnimSet menuAnims;
    public static AnimSet menuBarAnims;

    /**
     * Y position where the footer bar is drawn
     */
    public static short footerY;

    /**
     * Holds the y coordinate of the menu area (title height plus 2), used as bounds.y of every
     * menu and text screen.
     */
    public static short leftX;
    /**
     * Height of the menu screens based on viewport height
     */
    public static short menuHeight;

    //misc

    private static int arrowTimer;
    /**
     * Current chalkImage frame, kept below chalkImage.frameCount by the modulo in drawMenuList.
     */
    private static int arrowFrame;

    /**
     * HiScores
     */
    public static int highScores[] = {2, 1, 0};
    private static String highScoreNames[] = {"ROOKIE", "AMATEUR", "PRO"};


    /**
     * Constructor
     */
    public MenuScreen() {
        // Stores the newest instance in the static field, so creating a second screen makes
        // instance point to it.
        instance = this;
    }

    /**
     * When playMode is not 1, sound and vibration flags are forced off before the game is reset;
     * the chosen difficulty is saved before switching to state 2, so SaveData.difficulty must
     * already be set by the difficulty menu.
     */
    public final void startNewGame() {

        if (playMode != 1) {
            SaveData.soundOn = false;
        }

        if (playMode != 1) {
            SaveData.vibrateOn = false;
        }

        GameApp.game.resetGame();
        SaveData.saveLevel(SaveData.difficulty);

        GameApp.setState(2);
    }

    /**
     * Hook to load any app specific assets at the start
     */
    public final void loadAssets() {

        // The small font is required; the game font falls back to it when the game font animation
        // has no "gamefont" entry.
        AnimSet smallAnim = new AnimSet("/display-small.is.anim", true, true);
        smallFont = new Font(smallAnim, "display-small");

        AnimSet gameFontAnim = new AnimSet("/gamefont.is.anim", true, true);
        if (gameFontAnim.find("gamefont") != null) {
            gameFont = new Font(gameFontAnim, "gamefont");
            gameFont.offsetX = 0;
            gameFont.offsetY = 0;
        } else {
            // After this fallback gameFont and smallFont are the same object, so the spacing lines
            // below set one font twice.
            gameFont = smallFont;
        }

        gameFont.spacing = 0;
        smallFont.spacing = 0;

        // Copied from smallFont after its spacing is set, then given spacing -1 for the tighter
        // "PRESS ANY KEY" text.
        tightFont = new Font(smallFont);
        tightFont.spacing = -1;

        //load shared items
        menuBarAnims = new AnimSet("/menubars.is.anim", true, false);
        barImage = menuBarAnims.find("bar");

        titleImage = SpriteImage.load("/menu-title_00.png");
        menuAnims = new AnimSet("/menu.is.anim", true, false);
        buttonIcon = menuAnims.find("button-icon");
        stickImage = menuAnims.find("stick");
        leftTriImage = menuAnims.find("left-tri");
        rightTriImage = menuAnims.find("right-tri");
        chalkImage = menuAnims.find("chalk");

        new Sprite(leftTriImage, 0);
        new Sprite(rightTriImage, 0);

        // Engine.reset runs before the splash background is loaded.
        Engine.reset();

        loadBackground("/slglogo.png");

        // Menu area spans from just under the title to the footer; for a 40 pixel title, 320 pixel
        // screen and 30 pixel bar, y is 42 and height is 320 - 42 - 30 + 4 = 252.
        barHeight = barImage.frameHeight(0);
        mainMenu.bounds.y = (short) (titleImage.frameHeight(0) + 2);
        mainMenu.bounds.height = (short) (ScreenMetrics.height - mainMenu.bounds.y - barHeight + 4);

        leftX = mainMenu.bounds.y;
        menuHeight = mainMenu.bounds.height;

        // Every menu and text screen shares the same top and height, so a change to the title or
        // bar size only needs to be made here.
        rulesScreen.bounds.y = howToScreen.bounds.y =
                controlsScreen.bounds.y = aboutScreen.bounds.y =
                optionsMenu.bounds.y = infoMenu.bounds.y =
                leftX;

        rulesScreen.bounds.height = howToScreen.bounds.height =
                controlsScreen.bounds.height = aboutScreen.bounds.height =
                optionsMenu.bounds.height = infoMenu.bounds.height =
                menuHeight;

        difficultyMenu.bounds.y = modeMenu.bounds.y =
                continueMenu.bounds.y = leftX;

        difficultyMenu.bounds.height = modeMenu.bounds.height =
                continueMenu.bounds.height = menuHeight;

        gameMenu.bounds.y = confirmMenu.bounds.y = extrasMenu.bounds.y = leftX;

        gameMenu.bounds.height = confirmMenu.bounds.height = extrasMenu.bounds.height = menuHeight;

        playScreen.bounds.y = leftX;
        playScreen.bounds.height = menuHeight;

        scoreBoard.bounds.y = scoresMenu.bounds.y = leftX;
        scoreBoard.bounds.height = scoresMenu.bounds.height = menuHeight;

        creditsText.bounds.y = leftX;
        creditsText.bounds.height = menuHeight;

        // Top of the footer bar; drawButtons also computes this same value itself for its soft
        // keys.
        footerY = (short) (ScreenMetrics.height - barImage.frameHeight(0));

        gameState = new GameOptions();

        // do menu items init
        for (int i = 0; i < 1; i++) {
            menuItems[i] = new MenuItem(true);
        }

        hiscoreText.rows = 3;
        // Rows are set to 3 before the text is laid out, and set to 3 again below together with
        // the other three boxes.
        hiscoreText.lineHeight = gameFont.getHeight();

        hiscoreText.append(gameFont, "HISCORES\nDUMMY");
        hiscoreText.layout();

        // The top row is four game font lines tall; the second row gets screen height minus
        // barHeight plus 4, less those four lines.
        scoreBoard.add(hiscoreText, gameFont.getHeight() * 4);
        scoreBoard.add( footerBar, ScreenMetrics.height - barHeight + 4 - gameFont.getHeight() * 4);

        hiscoreText.rows = rankText.rows = nameText.rows = extraText.rows = 3;

        footerBar.add(rankText, ScreenMetrics.width / 2);
        footerBar.add(extraText, ScreenMetrics.width / 4 );
        footerBar.add(nameText, ScreenMetrics.width / 4);

        //label menu items
        setupMenuItems();

        // Only these items are placed in menus; the options, scenario, rules and restart-confirm
        // items get labels but no menu.
        mainMenu.add(startItem);
        mainMenu.add(helpItem);
        mainMenu.add(aboutItem);
        mainMenu.add(quitItem);

        modeMenu.add(gameModeItem);
        modeMenu.add(quickMatchItem);
        modeMenu.add(multiplayerItem);

        continueMenu.add(continueItem);
        continueMenu.add(resumeItem);
        continueMenu.add(restartItem);

        difficultyMenu.add(gameSelectItem);
        difficultyMenu.add(fastItem);
        difficultyMenu.add(mediumItem);
        difficultyMenu.add(properItem);

        optionsMenu.add(optionsLabelItem);

        infoMenu.add(helpLabelItem);
        infoMenu.add(controlsItem);
        infoMenu.add(howToItem);
        infoMenu.add(creditsItem);
    }

    /**
     * Assign string labels to app specific menu's and items.
     */
    private static void setupMenuItems() {
        // Both start as "CONTINUE"; onScreenChanged later overwrites continueItem's label with the
        // game type name.
        continueItem.label = new TextLabel(smallFont, "CONTINUE");
        resumeItem.label = new TextLabel(smallFont, "CONTINUE");
        restartItem.label = new TextLabel(smallFont, "RESTART");

        startItem.label = new TextLabel(smallFont, "START");
        optionsItem.label = new TextLabel(smallFont, "OPTIONS");
        helpItem.label = new TextLabel(smallFont, "HELP");
        quitItem.label = new TextLabel(smallFont, "QUIT");

        gameModeItem.label = new TextLabel(gameFont, "GAME MODE");
        quickMatchItem.label = new TextLabel(smallFont, "QUICK MATCH");
        scenarioItem.label = new TextLabel(smallFont, "SCENARIO MODE");
        multiplayerItem.label = new TextLabel(smallFont, "MULTIPLAYER");

        gameSelectItem.label = new TextLabel(gameFont, "GAME SELECT");
        fastItem.label = new TextLabel(smallFont, "FAST: 6 REDS");
        mediumItem.label = new TextLabel(smallFont, "MEDIUM: 10 REDS");
        properItem.label = new TextLabel(smallFont, "PROPER: 15 REDS");

        optionsLabelItem.label = new TextLabel(gameFont, "OPTIONS");
        helpLabelItem.label = new TextLabel(gameFont, "HELP");
        controlsItem.label = new TextLabel(smallFont, "CONTROLS");
        aboutItem.label = new TextLabel(smallFont, "ABOUT");

        // Each text screen starts at one row here; their content is filled in by the setup methods
        // when entered.
        controlsScreen.text.rows = playScreen.text.rows = howToScreen.text.rows = rulesScreen.text.rows = 1;

        howToItem.label = new TextLabel(smallFont, "HOW TO PLAY");
        gameRulesItem.label = new TextLabel(smallFont, "GAME RULES");
        creditsItem.label = new TextLabel(smallFont, "CREDITS");

        creditsText.rows = 1;

        aboutScreen.text.rows = 1;

    }

    /**
     * Confirm the completion dialog when going back from it
     */
    public final boolean onBack() {
        // Only the completed confirm dialog is intercepted; every other Back goes to BaseScreen.
        if (completed && currentScreen == confirmMenu) {
            // Command 20 has no case in this class's handleCommand, so only the base class
            // handling runs.
            handleCommand(20);
            return true;
        }
        return super.onBack();
    }

    /**
     * Rebuilds the about text each entry, with the version read from the MIDlet-Version
     * application property.
     */
    private static void setupAboutText() {
        aboutScreen.text.clear();
        aboutScreen.text.append(gameFont, "\nABOUT\n");
        aboutScreen.text.append(smallFont,  "\nJACK MARLOWE'S SNOOKER 2008\nV" +
                ((MIDlet)Engine.midlet).getAppProperty("MIDlet-Version")
                + "\n\n\n");
        aboutScreen.text.append(smallFont,  "PUBLISHED BY NORTHWIND PUBLISHING " +
                "LTD. "
        + "DEVELOPED BY BRIGHTFIELD STUDIOS LTD.\n\n");

        aboutScreen.text.append(smallFont,  "WWW.BRIGHTFIELD.EXAMPLE\n\n" +
                "WWW.NORTHWIND.EXAMPLE\n\n");

        aboutScreen.text.append(smallFont,  "Copyright 2008 Northwind Publishing Limited. All rights reserved. \n\n");

        aboutScreen.text.append(smallFont, "Jack Marlowe's Snooker 2008 is officially endorsed by "+
        		"Jack Marlowe and his name, likeness, image and biographical data have been used under " +
        			"license from Jack Marlowe.  ");
        aboutScreen.text.append(smallFont, "The use of the names or images of any other snooker players, events, " +
        		"organizations, tournaments or venues within this game are intended as factual biographical references " +
        			"only and this game is NOT endorsed by such third parties.\n\n\n");

    }

    /**
     * Clears and rebuilds the key list for the view, aim, spin and power modes each time the
     * controls screen is entered.
     */
    private static void setupControlsText() {

        controlsScreen.text.clear();
        controlsScreen.text.append(gameFont, "\nCONTROLS\n");

        controlsScreen.text.append(smallFont, "\n\nTOP DOWN VIEW MODE\n===============\n\n"+
                "SCROLL TABLE UP:\n" + "LEFT OR 4\n\n" +
                "SCROLL TABLE DOWN:\n" + "RIGHT OR 6\n\n" +
                "SWITCH TO SHOOT MODE:\n" + "FIRE, 5 OR LEFT SOFT KEY\n\n" +
                "GAME MENU:\n" + "RIGHT SOFT KEY\n " + "\n\n");

        controlsScreen.text.append(smallFont, "\n\nAIM/SPIN/POWER MODES\n================\n\n" +
                "SWITCH TO VIEW MODE:\n" + "LEFT SOFT KEY\n\n" +
                "NEXT MODE:\n" + "FIRE OR 5\n\n" +
                "PREVIOUS MODE:\n" + "RIGHT SOFT KEY\n" +
                "\nAIM MODE\n" +
                "======\n\n" +
                "AIM CUE RIGHT:\n" + "RIGHT OR 6\n\n" +
                "AIM CUE LEFT:\n" + "LEFT OR 4\n\n" +
                "INCREASE AIMING SPEED:\n" + "UP OR 2\n\n" +
                "DECREASE AIMING SPEED:\n" + "DOWN OR 8\n\n" +
                "SPIN MODE\n" +
                "=======\n\n" +
                "CHANGE SPIN:\n" + "NAVIGATION KEYS OR 2, 4, 6, AND 8\n\n" +
                "POWER MODE\n" +
                "=========\n\n" +
                "INCREASE POWER:\n" + "UP OR 2\n\n" +
                "DECREASE POWER:\n" + "DOWN OR 8\n\n" +
                "TAKE SHOT:\n" + "FIRE OR 5\n " + "\n\n");

    }

    /**
     * Covers only the quick match and multiplayer modes that modeMenu offers.
     */
    private static void setupHowToText() {
        howToScreen.text.clear();
        howToScreen.text.append(gameFont, "\nHOW TO PLAY\n\n");

        howToScreen.text.append(smallFont, "QUICK MATCH\n===========\n\n"+
                "JUST GOT TIME FOR ONE QUICK GAME? PLAY A QUICK MATCH AGAINST " +
                        "ANY UNLOCKED PLAYER. BEATING A PLAYER UNLOCKS TOUGHER OPPONENTS. \n\n");

        howToScreen.text.append(smallFont, "MULTIPLAYER\n===========\n\n"+
                "TAKE ON YOUR FRIENDS (OR ENEMIES) IN A HEAD TO HEAD SNOOKER " +
                        "MATCH. SIMPLY PASS THE PHONE BETWEEN TURNS.\n\n");
    }

    /**
     * Leading and trailing blank lines let the text start and finish off screen as onUpdate
     * scrolls it; the congratulation line appears only when completed is set.
     */
    private static void setupCreditsText() {
        creditsText.clear();
        creditsText.append(gameFont, "\n\n\n\n\n\n\n\n\n\n\n");
        creditsText.append(smallFont, "***\n\n");
        creditsText.append(gameFont, "JACK MARLOWE'S\n\n" +
                "SNOOKER 2008");
        creditsText.append(smallFont, "\n\n***\n\n\n");
        creditsText.append(smallFont, "DEVELOPED BY BRIGHTFIELD STUDIOS");
        creditsText.append(smallFont, "\n\n\n***\n\n\n\n");

        if (completed) {
            creditsText.append(smallFont, "WELL PLAYED! YOU HAVE COMPLETED JACK MARLOWE'S SNOOKER 2008!" +
                    "\n\n\n\n" +
                    "\n");
        }
        creditsText.append(gameFont, "CREDITS\n\n\n\n");
        creditsText.append(smallFont, "CODING\n\n");
        creditsText.append(gameFont, "ALEX MORGAN\n" +
                "SAM TURNER\n\n\n\n");
        creditsText.append(smallFont, "ART\n\n");
        creditsText.append(gameFont, "JO BENNETT\n" +
                                    "ROB 'ROBBO' FIELDING\n\n\n");

        creditsText.append(smallFont, "PRODUCER\n\n");
        creditsText.append(gameFont, "DANA PRICE\n\n\n\n");

        creditsText.append(smallFont, "QUALITY ASSURANCE\n\n");
        creditsText.append(gameFont, "LEE CARTER\n");

        creditsText.append(smallFont, "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
    }

    /**
     * Show the title screen and wait for any key
     */
    public final void onShow() {

        // Resets the engine, drops queued input and stops any game before the title background
        // loads.
        Engine.reset();
        Engine.clearInput();

        background = null;

        Engine.stopGame();
        loadBackground("/title.png");
        bgColor = 0xffffffff;
        // Only bit 4 is set, which onKeyInput reads in state 1 to open the game menu on any key.
        softKeys = 4;
        active = true;

    }

    /**
     * Handle app being hidden
     */
    public final void onHide() {
        // The active flag makes repeated hide calls release images only once.
        if (active) {
            active = false;
            Engine.refresh();

            if (currentScreen != null) {
                currentScreen.onHide();
            }

            //release menu images when not active
            titleImage.release();
            background = null;

            Engine.refresh();
        }
    }

    /**
     * Handle app being shown (after reversing onHide)
     */
    public final void onResume() {
        Engine.refresh();

        // Reloads the menu background rather than the title picture, so a resume always returns to
        // the menu look.
        if (background == null) {
            loadBackground("/menu_bg.png");
        }

        menuAnims.reload();

        if (barImage != null) {
            barImage.reload();
        }
        if (titleImage != null) {
            titleImage.reload();
        }
        if (chalkImage != null) {
            chalkImage.reload();
        }
        Engine.refresh();

        // Layout is refreshed after reloading in case screen size changed while hidden.
        ScreenMetrics.layout();

        active = true;
    }

    /**
     * Set appropriate Main Menu
     */
    public final void showMainMenu() {
        // Returning to the main menu always clears the completed flag, which also turns off the
        // OK/CANCEL confirm handling.
        completed = false;
        
        super.setMenu(mainMenu);
        bgColor = 0x00000000;


    }

    /**
     * Store a score if it beats the current high score at that index
     *
     * @return true if the score was stored
     */
    public static boolean submitHighScore(int index, int score) {
        // Only a strictly greater score replaces the entry, so a tie returns false; index must be
        // 0 to 2 or the array access throws.
        if (highScores[index] < score) {
            highScores[index] = score;
            return true;
        }
        return false;
    }

    /**
     * Placeholder for any menu transition screens
     *
     * @param component the screen being changed to
     */
    public final void onScreenChanged(Component component) {

        // Label follows gameType: 1 gives "QUICK MATCH", 2 "MULTIPLAYER", -1 "UNKNOWN".
        if (component == continueMenu) {

            ((TextLabel) continueItem.label).setText(gameType == 0 ? "SCENARIO MODE" : gameType ==
                    1 ? "QUICK MATCH" : gameType == 2 ? "MULTIPLAYER" : "UNKNOWN");

        }
        if (component instanceof Menu) {
            Menu menu = (Menu) component;
            // Any menu entered starts with nothing selected before its reset.
            menu.selected = -1;

            menu.reset();

            if (menu == mainMenu) {
                softKeys = 2;
            } else {
                softKeys = 3;
            }
        }

        // Later checks run after this one and may overwrite softKeys, so their order matters; for
        // aboutScreen this sets 1 or 2 and the next block forces 1.
        if (component instanceof GameTableScreen || component instanceof TextBox) {
            softKeys = completed ? 2 : 1;
        }

        if (component == aboutScreen ||
                component == controlsScreen ||
                    component == rulesScreen ||
                component == howToScreen) {
            softKeys = 1;
        }

        if (component == creditsText) {
            // Credits show no soft keys after completion, when the screen exits by itself once
            // scrolling ends.
            softKeys = completed ? 0 : 1;
            setupCreditsText();
        }

        if (component == aboutScreen) {
            setupAboutText();
        }

        if (component == controlsScreen) {
            setupControlsText();
        }

        if (component == howToScreen) {
            setupHowToText();
        }


        if (component == scoreBoard) {
            softKeys = 1;
        }

        if (component == dialog) {
            softKeys = 2;
            // A dialog always offers bit 2 and adds the Back bit only when dialogChoice is not -1,
            // matching the YES/NO buttons.
            if (dialogChoice != -1) {
                softKeys |= 1;
            }
        }

        if (component == gameState) {
            softKeys = 2;
            // Back is offered on the options screen unless playMode is 1.
            if (playMode != 1) {
                softKeys |= 1;
            }
        }
        
        if (component == mainMenu) {
        	//clear the game type
        	gameType = -1;
        }
    }

    /**
     * Handle key input depending on the current screen Common functions across
     * all screens is key capture and pause
     *
     * @param key Key(s) pressed.
     */
    public final void onKeyInput(int key) {

        try {

            // Input is ignored until the engine runs and the screen is active, and while the
            // engine is busy.
            if (!Engine.running || !active) {
                return;
            }

            if (Engine.busy) {
                return;
            }

            // On the title state the base handler is skipped, so the first key only leaves the
            // title.
            if (GameApp.state != 0) {
                super.onKeyInput(key);
            }

            // Any key in state 0 swaps in the menu background and shows the menus; the else-if
            // keeps that same key from reaching the state 1 checks.
            if (GameApp.state == 0) {
                background = null;
                loadBackground("/menu_bg.png");

                GameApp.showMenus();

                ScreenMetrics.layout();

            } else if (GameApp.state == 1) {

                if (((softKeys & 4) != 0) &&
                    (ScreenMetrics.keys != 0)) {
                    showGameMenu();
                }

                if (currentScreen == playScreen) {
                    // Mask 0x210 picks the key bits that close the play screen and move to state
                    // 3.
                    if ((ScreenMetrics.keys & 0x210) != 0) {
                        playScreen.text.clear();
                        GameApp.setState(3);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts SaveData into save mode 1 before a saved game is deleted in command 4.
     */
    private static void resetSaveMode() {
        SaveData.saveMode(1);
    }


    /**
     * Drives the menu flow: start leads to modeMenu, a mode leads to continueMenu when a save
     * exists or to difficultyMenu, and a difficulty opens options for quick matches or starts a
     * game directly.
     */
    public final void onMenuAction(Component currentWidget, MenuItem item) {

        if (currentWidget == mainMenu) {

            if (item == startItem) {
            	switchTo(modeMenu);
            }
            if (item == quitItem) {
                showDialog("ARE YOU SURE YOU WANT TO QUIT?", 2, 3, false);
            }

        }

        if (currentWidget == modeMenu) {
            if (item == quickMatchItem) {
            	Session.matchKind = 1;
                playMode = 0;
                gameType = 1;

                if (GameApp.hasSavedGame(gameType)) {
                    switchTo(continueMenu);
                } else {
                	switchTo(difficultyMenu);
                }

            }

            if (item == multiplayerItem) {
            	Session.matchKind = 0;
                playMode = 0;
                gameType = 2;
                
                Session.startPlayer = 0;
                
                if (GameApp.hasSavedGame(gameType)) {
                   switchTo(continueMenu);
                } else {
                	switchTo(difficultyMenu);
                }

            }
        }

        // An item other than the three difficulties leaves both values unchanged but still falls
        // through to the start logic.
        if (currentWidget == difficultyMenu) {
            if (item == fastItem) {
                Session.aiLevel = 0;
                SaveData.difficulty = 0;
            } else if (item == mediumItem) {
                Session.aiLevel = 0;
                SaveData.difficulty = 1;
            } else if (item == properItem) {
                Session.aiLevel = 0;
                SaveData.difficulty = 2;
            }
            
            // Quick match goes through the options screen with help off and a match start flagged;
            // the other type forces matchKind 0 and starts immediately.
            if (gameType == 1) {
            	GameOptions.showHelp = false;
            	GameOptions.startMatch = true;
            	switchTo(gameState);
            } else {
            	
            	Session.matchKind = 0;
            	
            	startNewGame();
            }
        }
        
        if (currentWidget == continueMenu) {
            if (item == MenuScreen.resumeItem) {
                launchGame();
                // Returning here skips the restart check below.
                return;
            }
            if (item == MenuScreen.restartItem) {
                showDialog("STARTING A NEW GAME WILL END PREVIOUS GAME, ARE YOU SURE?", 4, 3, true);
            }
        }
    }

    private void launchGame() {
        // Loads the save for the current gameType; the state changes only if SaveData then reports
        // a save.
        GameApp.loadSavedGame(gameType);

        if (SaveData.hasSave()) {
            GameApp.setState(2);
        }
    }

    private static void updateAimInput(GameTableScreen game) {
        // Scrolls only when the text is taller than the screen; the step comes from
        // Engine.frameTime and ScreenMetrics.scaleFactor through MathUtil.random, and key bit 1
        // scrolls with a positive step and bit 8 with a negative one.
        if (game.text.viewport.height > game.bounds.height) {
        	
            int accel = MathUtil.random(8388608, ScreenMetrics.scaleFactor);
            int delta = MathUtil.random(Engine.frameTime, accel);

            if ((ScreenMetrics.keys & 1) != 0) {
                game.text.scroll(delta);
            } else if ((ScreenMetrics.keys & 8) != 0) {
                game.text.scroll(-delta);
            }
            // The scroll bar follows the negated text offset so both stay in step.
            game.scrollBar.scroll(-game.text.offset);
        }
    }

    /**
     * Handle any app-specific per frame updates
     */
    public final void onUpdate() {
        super.onUpdate();

        // Keeps elapsedTime cycling between 0 and 1000, which onPaint uses to blink the title
        // prompt.
        elapsedTime += Engine.timeStep;
        if (elapsedTime > 1000) {
            elapsedTime -= 1000;
        }

        if (currentScreen instanceof GameTableScreen) {
            updateAimInput((GameTableScreen) currentScreen);
        }

        if (currentScreen == creditsText) {
            TextBox credits = (TextBox) currentScreen;
            int speed = MathUtil.random(2097152, ScreenMetrics.scaleFactor);
            // Scrolls credits each frame; when scroll returns false the game menu opens and
            // completed is cleared.
            if (!credits.scroll(-MathUtil.random(Engine.frameTime, speed))) {
                showGameMenu();
                completed = false;
            }
        }
    }



    /**
     * Work out appropriate game type based on play and mode
     */
    private static void resolveGameType() {
        // Inverse of the menu choices: playMode 0 with matchKind 1 gives 1, other matchKind gives
        // 2, playMode 1 gives 0; any other playMode keeps the current value.
        if (playMode == 0) {
        	if (Session.matchKind == 1)
        		gameType = 1;
        	else gameType = 2;
        } else if (playMode == 1) {
            gameType = 0;
        }
    }

    /**
     * Callback when a menu item or dialog option has been selected.
     */
    public final void handleCommand(int id) {
        // BaseScreen handles the id first, then the app-specific cases below.
        super.handleCommand(id);

        switch (id) {
            case 2:
                Engine.quit();
                break;
            case 3:
                break;

            case 4:
                // Gameplay types 1 and 2 return to difficultyMenu; any other type leaves nextMenu
                // null.
                Menu nextMenu = null;
                switch (gameType) {
                    case 1:
                    	nextMenu = difficultyMenu;
                    	break;
                    case 2:
                        nextMenu = difficultyMenu;
                        break;
                    default:
                       break;
                }
                // The saved game is removed before leaving the dialog, then the next screen is set
                // and the match entered.
                resetSaveMode();
                GameApp.deleteSavedGame(gameType);
                // onBack may itself dispatch command 20 when completed and confirmMenu is current.
                onBack();

                nextScreen = nextMenu;
                enterMatch();

                break;

            case 5:
                showMainMenu();
                break;

            case 10:
                showGameMenu();
                break;

            case 11:
                startNewGame();
                break;

            case 12:
                GameApp.showMenus();
                break;

            case 17:
                paused = true;
                Engine.clearInput();
                showMainMenu();
                break;

            case 18:
                paused = false;
                showMainMenu();
                break;

            case 19:
                // Same option flags as the quick match path in onMenuAction, shown through GameApp
                // rather than switchTo.
                GameOptions.startMatch = true;
                GameOptions.showHelp = false;
                GameApp.showOptions(gameState);
                break;

            case 23:
                // Starts play, clears the SaveData dirty flag, and recomputes gameType from
                // playMode and matchKind.
                GameApp.setState(2);
                GameApp.game.startPlay();
                SaveData.dirty = false;
                resolveGameType();
                break;

            case 24:
                GameApp.setState(2);
                resolveGameType();
                break;
        }

    }

    public final void onIdle() {
        // While a background is loaded the blink timer keeps running; with none, idling brings up
        // the menus.
        if (background != null) {
            elapsedTime += Engine.timeStep;
            if (elapsedTime > 1000) {
                elapsedTime -= 1000;
            }
        } else {
            GameApp.showMenus();
        }
    }

    /**
     * Handle app specific painting to the LCDUI Graphics object Basic
     * generically handles most paint operations such as fill background, draw
     * current screen and draw buttons.
     *
     * @param g Graphics object.
     */
    public final void onPaint(Graphics g) {
        if (active && !Engine.busy) {

            // In state 1 nothing is drawn until barImage is loaded by loadAssets.
            if (GameApp.state == 1) {
                if (barImage != null) {
                    if (background != null) {
                        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(bgColor);
                        g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
                    }

                    // Title image is drawn above menus and all text screens; dialogs and the
                    // options screen get only the background.
                    if ((currentScreen != null && currentScreen instanceof Menu) ||
                        currentScreen == aboutScreen  ||
                        currentScreen == controlsScreen ||
                        currentScreen == scoreBoard ||
                        currentScreen == playScreen ||
                        currentScreen == howToScreen ||
                        currentScreen == rulesScreen ||
                        currentScreen == creditsText) {

                        titleImage.drawFrame(g, 0, 0, 0);

                        if (currentScreen instanceof Menu) {
                            drawMenuList(g, (Menu) currentScreen);
                        }
                    }

                    // Base painting and soft keys are drawn last so they sit on top of the title
                    // and menu list.
                    super.onPaint(g);
                    drawButtons(g);
                }
            } else if (GameApp.state == 0) {
                super.onPaint(g);

                //blink the Press Any Key message
                if (elapsedTime > 500) {
                    //find size of PATN string for centering purpose
                    short wide = tightFont.getWidth("PRESS ANY KEY");
                    // Centred horizontally: a 100 pixel wide string on a 240 pixel screen starts
                    // at x = 70; shown only when elapsedTime is past 500 of its 1000 cycle.
                    tightFont.drawText(g, "PRESS ANY KEY", (ScreenMetrics.width - wide) / 2, ScreenMetrics.scaleY(290),
                        ScreenMetrics.textColor);
                }
            }
        }
    }

    //draw menu list (and highlight chalk pygtograph on selected item)
    public static void drawMenuList(Graphics g, Menu listMenu) {
        Vector items = listMenu.items;

        //update the chalk anim
        arrowTimer += Engine.frameTime;
        // Frame advances each time the timer passes 6553 units of frameTime, then wraps through
        // chalkImage.frameCount.
        if (arrowTimer > 6553) {
            arrowTimer = 0;
            arrowFrame = (arrowFrame + 1) % chalkImage.frameCount;
        }

        //draw item divisions
        MenuItem topItem;
        MenuItem bottomItem;

        // Divider half-width, so each line is scale(16) to each side of the item's horizontal
        // centre.
        int offset = ScreenMetrics.scale(16);
        for (int index = 0; index < items.size(); index++) {
            //get top item
            topItem = (MenuItem) items.elementAt(index);

            //skip divider check for hidden items
            if (topItem.hidden) {
                continue;
            }

            if (!topItem.selectable) {
                continue;
            }

            //get bottom item if available, or skip if no more items
            if (index >= items.size() - 1) {
                continue;
            }

            int bottomIndex = index + 1;
            bottomItem = (MenuItem) items.elementAt(bottomIndex);

            // Finds the next visible selectable item; if the list runs out the check below skips
            // the divider.
            while (!bottomItem.selectable || bottomItem.hidden) {
                bottomIndex++;
                if (bottomIndex < items.size()) {
                    bottomItem = (MenuItem) items.elementAt(bottomIndex);
                } else {
                    break;
                }
            }

            if (!bottomItem.selectable || bottomItem.hidden) {
                continue;
            }

            //draw divider between items
            int delta = (topItem.bounds.y + topItem.bounds.height + bottomItem.bounds.y) >> 1;

            // Resets the clip to a large area once when sprite drawing has left it dirty, so
            // dividers are not clipped.
            if (SpriteImage.clipDirty) {
                g.setClip(0, 0, ScreenMetrics.width * 2, ScreenMetrics.height * 2);
                SpriteImage.clipDirty = false;
            }
            int leftSide = topItem.bounds.x + (topItem.bounds.width >> 1) - offset;
            int rightSide = topItem.bounds.x + (topItem.bounds.width >> 1) + offset;
            // A white line with a black line one pixel below forms each two-pixel divider.
            g.setColor(0xFFFFFF);
            g.drawLine(leftSide, delta, rightSide, delta);

            g.setColor(0);
            g.drawLine(leftSide, delta + 1, rightSide, delta + 1);
        }

        //draw selection arrow(s)
        for (int index = 0; index < items.size(); index++) {
            // Reads listMenu.selected as an index into the item list.
            MenuItem selectedItem = (MenuItem) items.elementAt(listMenu.selected);

            int arrowX =
                selectedItem.bounds.x
                + selectedItem.bounds.width + ScreenMetrics.scale(5);
            // Centres the chalk vertically on the item: y 60, height 20 and a 30 pixel frame give
            // 60 - (30 - 20) / 2 = 55.
            int arrowY =
                selectedItem.bounds.y - (chalkImage.frameHeight(0) - selectedItem.bounds.height) / 2;
            chalkImage.drawFrame(g, arrowFrame, arrowX, arrowY);
        }
    }

    private void drawButtons(Graphics g) {

        // Icon index picks the stick frame: 2 under menus other than optionsMenu, 3 under table
        // screens whose text overflows, -1 for none.
        int icon = -1;

        int y = ScreenMetrics.height - barImage.frameHeight(0);

        if (currentScreen != null && currentScreen instanceof Menu) {
            Menu menu = (Menu) currentScreen;

            if (menu != optionsMenu) {
                icon = 2;
            }

        }

        if (currentScreen != null && currentScreen instanceof GameTableScreen) {
            GameTableScreen tableScreen = (GameTableScreen) currentScreen;

            if (tableScreen.text.viewport.height > tableScreen.bounds.height) {
                icon = 3;
            }
        }

        // Dialogs, the play screen and the completed confirm menu use fixed buttons; other screens
        // use the softKeys bits, 1 for BACK and 2 for SELECT or OK.
        if (currentScreen == dialog) {
            if (dialogChoice == -1) {
                drawSoftKey(g, 0, "OK", y, 0, 0);
            } else {
                drawSoftKey(g, 0, "YES", y, 0, 0);
                drawSoftKey(g, 1, "NO", y, 0, 1);
            }
        } else if (currentScreen == playScreen) {
            drawSoftKey(g, 0, "OK", y, 0, 0);
        } else if (completed && currentScreen == confirmMenu) {
            drawSoftKey(g, 0, "OK", y, 0, 0);
            drawSoftKey(g, 1, "CANCEL", y, 0, 2);
        } else {
            if ((softKeys & 1) != 0) {
                drawSoftKey(g, 1, "BACK", y, 0, 2);
            }
            // SELECT or OK is left out on scrolling table screens, where icon is 3.
            if ((softKeys & 2) != 0 && (icon == -1 || icon == 2)) {
                if (completed) {
                    drawSoftKey(g, 0, "OK", y, 0, 0);
                } else {
                    drawSoftKey(g, 0, "SELECT", y, 0, 0);
                }
            }
        }

        if (icon != -1 && stickImage != null) {
            // Stick frame is centred horizontally and vertically within the footer bar starting at
            // footerY.
            stickImage.drawFrame(g, icon, (ScreenMetrics.width - stickImage.frameWidth(icon)) / 2, footerY + (barImage.frameHeight(0) - stickImage.frameHeight(icon)) / 2);
        }


    }

    /**
     * Writes three ints and then the music flag; loadScores must read them in this same order.
     */
    public static void saveScores(DataOutputStream dos) {
        try {
            for (int i = 0; i < highScores.length; i++) {
                dos.writeInt(highScores[i]);
            }
            
            dos.writeBoolean(musicOn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors are printed rather than thrown, so on a short stream entries read before the failure
     * keep their new values and the rest keep old ones.
     */
    public static void loadScores(DataInputStream dis) throws IOException {
        try {
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = dis.readInt();
            }
            musicOn = dis.readBoolean();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared blink timer, advanced by onUpdate and onIdle and read by onPaint on the title state.
     */
    public static int elapsedTime;
}
