/*
 * Runs the game's front end: a title screen that waits for a key, then a main menu with help,
 * about, credits and language sub-screens, a quick-match intro that leads to the opponent picker,
 * confirmation dialogs, and an optional link-out entry driven by application properties.
 * loadResources must run first: it loads fonts and sprites, sizes the shared menu bounds from
 * sprite heights, fills item labels created by the static initializer, builds the menus and reads
 * the operator properties. MenuCore keeps the screen stack. This class hooks setupScreen to fill
 * text and pick soft-key flags, routes input through onKeyPressed, onItemSelected and numbered
 * onCommand cases, positions items in layoutMenu, and scrolls and draws in update and render.
 * Static fields are shared with OpponentSelectScreen, MatchScreen and GameApp, and saveState and
 * loadState write and read the progress arrays in one fixed order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.canvas.GameCore;
import com.dorbeno.j2me.lib.canvas.Sprite;
import com.dorbeno.j2me.lib.canvas.SpriteSheet;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.item.MenuItem;
import com.dorbeno.j2me.lib.ui.menu.Menu;
import com.dorbeno.j2me.lib.ui.menu.MenuCore;
import com.dorbeno.j2me.lib.ui.menu.Screen;
import com.dorbeno.j2me.lib.ui.menu.ScrollScreen;
import com.dorbeno.j2me.lib.ui.menu.Selector;
import com.dorbeno.j2me.lib.ui.menu.TextScreen;
import com.dorbeno.j2me.lib.ui.screen.Resources;
import com.dorbeno.j2me.lib.text.fonts.FontSet;
import com.dorbeno.j2me.lib.ui.text.ImageFrame;
import com.dorbeno.j2me.lib.ui.text.TextItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMenuScreen extends MenuCore {
    /**
     * Set by the constructor, so it refers to the most recently built menu screen.
     */
    public static GameMenuScreen instance;

    public static int mode = 0;

    /**
     * Cleared with resumePending when a fresh quick match is started from the main menu.
     */
    public static boolean continuing = false;

    public static boolean resumePending = false;

    /**
     * Chooses the quick-match intro text in setupScreen and decides whether command 22 deletes the
     * "quickgame" store; this file sets it only to 0.
     */
    public static int gameMode = 0;

    private static Menu mainMenu = new Menu();

    private static Menu settingsMenu = new Menu();

    private static Menu helpMenu = new Menu();

    private static Menu spareMenu = new Menu();

    /**
     * Built in loadResources; stays null if the constructor throws, because that exception is only
     * printed.
     */
    private static OpponentSelectScreen gameScreen;

    /** Sound on/off, shown and switched from the match's pause menu. */
    public static boolean soundOn = true;

    /**
     * Its label is assigned in loadResources once the body font exists.
     */
    public static MenuItem soundItem = new MenuItem(true);

    public static ImageFrame soundIcon = new ImageFrame(null, 0);

    /** Opponents the last won match unlocks. */
    public static int[] recordStack;

    /** Unlocks opponent index (kind 0) for the opponent picker. */
    public static void recordChoice(int kind, int index) {
        // Value 1 is the state render tests before it offers OK on the picker; index must lie
        // inside unlockStates or the store throws.
        OpponentSelectScreen.unlockStates[index] = 1;
    }

    /**
     * Intro shown between the main menu and the opponent picker; its text is rebuilt each time
     * setupScreen receives it.
     */
    private static ScrollScreen quickMatchScreen = new ScrollScreen(false);

    private static Menu optionsMenu = new Menu();

    /**
     * Opens optionsMenu and is added to the main menu in loadResources.
     */
    private static MenuItem languageItem = new MenuItem(optionsMenu);

    private static MenuItem languageHeaderItem = new MenuItem(false);

    private static ScrollScreen controlsScreen = new ScrollScreen(true);

    private static ScrollScreen howToPlayScreen = new ScrollScreen(true);

    private static ScrollScreen aboutScreen = new ScrollScreen(true);

    private static TextScreen creditsScreen = new TextScreen();

    public static Sprite barImage;

    public static Sprite stickImage;

    private static Sprite menuTitleImage;

    public static Sprite playerBarImage;

    public static Sprite shadowImage;

    private static Sprite shadowBorderImage;

    private static Sprite leftTriImage;

    private static Sprite rightTriImage;

    private static MenuItem startItem;

    private static MenuItem helpItem;

    private static MenuItem quitItem;

    private static SpriteSheet paddleSheet;

    private static Sprite paddleImage;

    private static MenuItem settingsItem;

    public static MenuItem spareItem;

    private static MenuItem helpLinkItem;

    private static MenuItem controlsItem;

    private static MenuItem howToPlayItem;

    private static MenuItem creditsItem;

    private static MenuItem aboutItem;

    private static SpriteSheet menuSheet;

    private static SpriteSheet barSheet;

    /**
     * Top of the bottom soft-key bar, set from whichever of the button and bar sprites is taller.
     */
    public static short barY;

    /**
     * Copied from mainMenu.bounds.top into the top bound of each sub-screen.
     */
    private static short menuY;

    /**
     * Holds mainMenu.bounds.bottom and is copied into the bottom bound of each sub-screen.
     */
    private static short menuHeight;

    /**
     * Frames left for the "CHEATS ENABLED" banner; render draws it while positive and counts down
     * by one per frame.
     */
    private static int cheatsTimer = 0;

    /**
     * Set by requestMenuReturn and consumed by handleBack, which then goes straight to the main
     * menu instead of popping.
     */
    private boolean returnPending = false;

    private Image gradientImage;

    private Image titleImage;

    /**
     * Set the first time render draws the title while the application is active, so a key pressed
     * before that does not skip the title.
     */
    private boolean titleShown = false;

    private boolean splashReady = false;

    /**
     * Wraps back below 1000; render shows "PRESS ANY KEY" while it is above 500, giving a half-on,
     * half-off blink.
     */
    private static int animTimer = 0;

    /**
     * 16.16 value kept by drawMenuCursor within 0 to screenWidth << 16.
     */
    private static int scrollOffset = 0;

    /**
     * Horizontal offset of the gradient overlay, advanced by drawBackground.
     */
    private static int bgScrollX = 0;

    /**
     * Only element 0 of this array and of titleY is read or written here.
     */
    private int[] titleX = new int[2];

    private int[] titleY = new int[2];

    /**
     * Both paddle offsets are added to an item's top edge, so they shift the left and right paddle
     * frames vertically.
     */
    private static int paddleOffsetX;

    private static int paddleOffsetY;

    private static MenuItem operatorItem;

    /**
     * 0 disables the link-out item; 1 and 2 add an item that opens operatorUrl, with 1 quitting
     * after a successful open; 3 loads the logo as background and shows the message dialog.
     */
    private static int operatorMode = 0;

    private static String operatorUrl = null;

    private static String operatorPrompt = null;

    private static String operatorLogo = null;

    private static String operatorMessage = null;

    private static String operatorMenuName = null;

    /**
     * Characters at which showOperatorMessage may break a long URL across lines.
     */
    private String[] pathSeparators = {
            "/", "?", "."
    };

    public GameMenuScreen() {
        instance = this;
    }

    /**
     * The flag makes the next back press while the picker is current return to the main menu
     * rather than take the normal back path.
     */
    public final void requestMenuReturn() {
        GameApp.showMenu();
        this.returnPending = true;
    }

    /**
     * Starts match stage 0 and hands control to GameApp screen 2, the same screen commands 21 and
     * 24 open.
     */
    public static void openTitle() {
        MatchScreen.startStage(0);
        GameApp.setScreen(2);
    }

    /**
     * Order matters: fonts must exist before any TextItem label is built, and menuTitleImage and
     * buttonImage must be loaded before the bounds are derived from their heights. The item fields
     * labelled here are created in the static initializer, so they are non-null by the time this
     * runs.
     */
    public final void loadResources() {
        SpriteSheet sprites = new SpriteSheet("/display-small.is", true);
        bodyFont = new BitmapFont(sprites, "display-small");
        sprites = new SpriteSheet("/gamefont.is", true);
        // Without a "gamefont" sprite the heading font falls back to the body font, so both roles
        // share one object and the later kerning settings apply to both.
        if (sprites.getSprite("gamefont") != null) {
            headingFont = new BitmapFont(sprites, "gamefont");
            headingFont.shadowX = 0;
            headingFont.shadowY = 0;
        } else {
            headingFont = bodyFont;
        }
        headingFont.kerning = 0;
        bodyFont.kerning = 0;
        bodyFont.shadowY = -1;
        bodyFont.lineGap = 3;
        // Shadow variants are copies of the two fonts with kerning reduced by one.
        headingShadow = new BitmapFont(headingFont);
        headingShadow.kerning = -1;
        bodyShadow = new BitmapFont(bodyFont);
        bodyShadow.kerning = -1;
        bodyShadow.shadowY = -1;
        // Every Resources and FontSet font slot points at one of just two fonts, so changing
        // either font changes all of them.
        Resources.headerFont = Resources.titleFont = Resources.largeFont = headingFont;
        Resources.labelFont = Resources.smallFont = Resources.digitFont = bodyFont;
        FontSet.pauseFont = FontSet.loadingFont = bodyFont;
        FontSet.loadingHeight = bodyFont.getHeight();
        soundItem.label = new TextItem(bodyFont, "SOUND");
        barSheet = new SpriteSheet("/menubars.is", true);
        barImage = barSheet.getSprite("bar");
        shadowImage = barSheet.getSprite("shadow");
        shadowBorderImage = barSheet.getSprite("shadowborder");
        paddleSheet = new SpriteSheet("/paddle.is", true);
        paddleImage = paddleSheet.getSprite("paddle");
        menuTitleImage = Sprite.load("/menu-title.png");
        menuSheet = new SpriteSheet("/menu.is", true);
        playerBarImage = menuSheet.getSprite("player-bar");
        buttonImage = menuSheet.getSprite("button");
        buttonIconImage = menuSheet.getSprite("button-icon");
        stickImage = menuSheet.getSprite("stick");
        Resources.bottomBar = barImage;
        Resources.icons = buttonIconImage;
        Resources.badgeImage = menuSheet.getSprite("menuball");
        leftTriImage = menuSheet.getSprite("left-tri");
        rightTriImage = menuSheet.getSprite("right-tri");
        menuSheet.getSprite("menuball");
        new ImageFrame(leftTriImage, 0);
        new ImageFrame(rightTriImage, 0);
        new ImageFrame(leftTriImage, 1);
        new ImageFrame(rightTriImage, 1);
        gradientImage = SpriteSheet.loadImage("/gradient_overlay.png");
        // Starts one screen width off the left edge; enterTitle later overwrites it with a centred
        // position.
        this.titleX[0] = -GameCore.screenWidth;
        mainMenu.bounds.left = (short)GameCore.toScreenX(0);
        mainMenu.bounds.right = (short)GameCore.toScreenX(240);
        // Menus start two pixels below the menu title sprite.
        mainMenu.bounds.top = (short)(menuTitleImage.getFrameHeight(0) + 2);
        // The row height follows the taller sprite. Example: button 30 px, bar 24 px, screen 320
        // px gives buttonRowHeight 30 and barY 290.
        if (buttonImage.getFrameHeight(0) > barImage.getFrameHeight(0)) {
            buttonRowHeight = buttonImage.getFrameHeight(0);
            barY = (short)(GameCore.screenHeight - buttonImage.getFrameHeight(0));
        } else {
            buttonRowHeight = barImage.getFrameHeight(0);
            barY = (short)(GameCore.screenHeight - barImage.getFrameHeight(0));
        }
        // Example: title 40 px gives top 42; with screen 320 and row 30 the bottom is 320 - 42 -
        // 30 + 4 = 252.
        mainMenu.bounds.bottom = (short)(GameCore.screenHeight - mainMenu.bounds.top - buttonRowHeight + 4);
        menuY = mainMenu.bounds.top;
        menuHeight = mainMenu.bounds.bottom;
        // All help and settings sub-screens share the main menu's vertical span, so they draw in
        // the same area under the title.
        howToPlayScreen.bounds.top = controlsScreen.bounds.top = aboutScreen.bounds.top = spareMenu.bounds.top = settingsMenu.bounds.top = helpMenu.bounds.top = menuY;
        howToPlayScreen.bounds.bottom = controlsScreen.bounds.bottom = aboutScreen.bounds.bottom = spareMenu.bounds.bottom = settingsMenu.bounds.bottom = helpMenu.bounds.bottom = menuHeight;
        creditsScreen.bounds.top = menuY;
        creditsScreen.bounds.bottom = menuHeight;
        // A failure here is printed and swallowed, leaving gameScreen null.
        try {
            gameScreen = new OpponentSelectScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
        startItem.label = new TextItem(bodyFont, "START");
        helpItem.label = new TextItem(bodyFont, "HELP");
        aboutItem.label = new TextItem(bodyFont, "ABOUT");
        quitItem.label = new TextItem(bodyFont, "QUIT");
        // At this point operatorItem has no label, so this call only reads the property strings.
        loadOperatorSettings();
        languageHeaderItem.label = new TextItem(headingFont, "LANGUAGE");
        languageItem.label = new TextItem(bodyFont, "LANGUAGE");
        helpLinkItem.label = new TextItem(headingFont, "HELP");
        controlsItem.label = new TextItem(bodyFont, "CONTROLS");
        howToPlayItem.label = new TextItem(bodyFont, "HOW TO PLAY");
        controlsScreen.text.align = 1;
        howToPlayScreen.text.align = 1;
        creditsItem.label = new TextItem(bodyFont, "CREDITS");
        creditsScreen.align = 1;
        aboutScreen.text.align = 1;
        // Main menu order is start, help, about, language, then the optional operator item, with
        // quit always added last.
        mainMenu.add(startItem);
        mainMenu.add(helpItem);
        mainMenu.add(aboutItem);
        mainMenu.add(languageItem);
        optionsMenu.add(languageHeaderItem);
        try {
            String property;
            // The first digit found in the order 0, 1, 2, 3 wins. Example: "12" gives 1, "10"
            // gives 0, and a value with none of these digits leaves the mode at 0.
            if ((property = ((MIDlet) Application.midlet).getAppProperty("Operator-Mode")) != null) {
                if (property.indexOf("0") != -1) {
                    operatorMode = 0;
                } else if (property.indexOf("1") != -1) {
                    operatorMode = 1;
                } else if (property.indexOf("2") != -1) {
                    operatorMode = 2;
                } else if (property.indexOf("3") != -1) {
                    operatorMode = 3;
                }
            } else if ((property = ((MIDlet) Application.midlet)
                    .getAppProperty("GameLinkEnabled")) != null && (property
                    .indexOf("TRUE") != -1 || property.indexOf("True") != -1 || property
                    .indexOf("true") != -1)) {
                operatorMode = 2;
            }
            if (operatorMode != 0) {
                // Read again so the strings match the mode that was just chosen.
                loadOperatorSettings();
                if ((operatorLogo = readProperty("Operator-Logo")) == null)
                    operatorLogo = "gmg.png";
                // Mode 3 shows the logo as a full background; if it fails to load, the logo name
                // is cleared.
                if (operatorMode == 3) {
                    Application.lockScreen();
                    setClearColor(0);
                    loadBackground("/" + operatorLogo);
                    if (this.backgroundImage == null)
                        operatorLogo = null;
                }
                // Modes 1 and 2 need a non-empty menu name and URL; otherwise the mode drops to 0
                // and no item is added.
                if (operatorMode == 1 || operatorMode == 2)
                    if (operatorMenuName != null && operatorUrl != null && operatorMenuName.length() != 0
                            && operatorUrl.length() != 0) {
                        operatorItem.label = new TextItem(bodyShadow, operatorMenuName);
                        mainMenu.add(operatorItem);
                    } else {
                        System.out.println(
                                "GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
                        operatorMode = 0;
                    }
            }
        } catch (Exception exception) {}
        mainMenu.add(quitItem);
        helpMenu.add(helpLinkItem);
        helpMenu.add(controlsItem);
        helpMenu.add(howToPlayItem);
        helpMenu.add(creditsItem);
    }

    /**
     * The padding loop adds one newline per heading-font line height until the padding covers the
     * area between the title and the buttons. Example: screen 320, title 40, button 30 leaves 250;
     * with a 16 px heading font this makes 16 newlines (256 px). The same padding is appended at
     * the end, so the last line scrolls fully out before update sees scrollBy return false and
     * pops the screen.
     */
    private static void writeCredits() {
        int lines = 0;
        String text = "";
        // Blank lines so the credits start scrolling from below the visible area.
        while (lines < GameCore.screenHeight - menuTitleImage.getFrameHeight(0) -
                buttonImage.getFrameHeight(0)) {
            lines += headingFont.getHeight();
            text = text + "\n";
        }
        // Cleared first so re-entering the credits does not append a second copy.
        creditsScreen.clear();
        creditsScreen.add(headingFont, text);
        creditsScreen.add(bodyFont, "***\n\n");
        creditsScreen.add(headingFont, "SMASH PING PONG");
        creditsScreen.add(bodyFont, "\n\n***\n\n");
        creditsScreen.add(bodyFont,
                "PUBLISHED AND DEVELOPED BY\nACME PUBLISHING INC.");
        creditsScreen.add(bodyFont, "\n\n***\n\n");
        creditsScreen.add(headingFont, "CREDITS\n\n");
        creditsScreen.add(bodyFont, "CODING\n\n");
        creditsScreen.add(headingFont, "JOHN DOE\n");
        creditsScreen.add(headingFont, "JANE ROE\n\n\n");
        creditsScreen.add(bodyFont, "ART\n\n");
        creditsScreen.add(headingFont, "RICHARD ROE\n");
        creditsScreen.add(headingFont, "MARY MAJOR\n");
        creditsScreen.add(headingFont, "JOHN STILES\n\n\n");
        creditsScreen.add(bodyFont, "SOUND\n\n");
        creditsScreen.add(headingFont, "SAM SAMPLE\n\n\n");
        creditsScreen.add(bodyFont, "PRODUCER\n\n");
        creditsScreen.add(headingFont, "PAT EXAMPLE\n\n\n");
        creditsScreen.add(bodyFont, "QUALITY ASSURANCE\n\n");
        creditsScreen.add(headingFont, "CHRIS TESTER\n");
        creditsScreen.add(bodyFont, "\n\n***\n\n");
        creditsScreen.add(headingFont, "SAMPLE DEV HOUSE INC.\n");
        creditsScreen.add(bodyFont, "\n\n***\n\n\n");
        creditsScreen.add(headingFont, "ROBIN PLACEHOLDER\n");
        creditsScreen.add(headingFont, "KIM ANON\n\n\n");
        creditsScreen.add(bodyFont, "QUALITY ASSURANCE\n\n");
        creditsScreen.add(headingFont, "LEE NOBODY\n");
        creditsScreen.add(headingFont, "DANA FICTIVE\n");
        creditsScreen.add(headingFont, "TERRY MADEUP\n");
        creditsScreen.add(headingFont, "JANE DOE\n");
        creditsScreen.add(headingFont, text);
    }

    /**
     * The title image is centred because >> binds looser than -. Example: screen 240 wide and
     * image 200 gives x = 40 >> 1 = 20. softKeyFlags 4 is the bit onKeyPressed tests to pop a
     * screen on any key.
     */
    public final void enterTitle() {
        Application.lockScreen();
        Application.unlockScreen();
        this.backgroundImage = null;
        Application.clearScreen();
        this.titleImage = SpriteSheet.loadImage("/title.png");
        this.titleX[0] = GameCore.screenWidth - this.titleImage.getWidth() >> 1;
        this.titleY[0] = GameCore.screenHeight - this.titleImage.getHeight() >> 1;
        setClearColor(4111871);
        this.softKeyFlags = 4;
        this.ready = true;
    }

    /**
     * Runs only when ready, frees the current screen, the portrait loader, the background and the
     * gradient; reload brings back the gradient and menu sheet. The syncScreen calls bracket the
     * change.
     */
    public final void unload() {
        if (this.ready) {
            this.ready = false;
            Application.syncScreen();
            if (current != null)
                current.unload();
            OpponentSelectScreen.portraitLoader.unload();
            this.backgroundImage = null;
            this.gradientImage = null;
            Application.syncScreen();
        }
    }

    /**
     * Does nothing if already ready; otherwise reloads the gradient only if unload cleared it.
     */
    public final void reload() {
        if (!this.ready) {
            Application.syncScreen();
            if (this.gradientImage == null)
                this.gradientImage = SpriteSheet.loadImage("/gradient_overlay.png");
            menuSheet.reload();
            Application.syncScreen();
            this.ready = true;
        }
    }

    /**
     * Also reached through command 20.
     */
    public final void enterMenu() {
        super.setMenu(mainMenu);
        setClearColor(4673145);
    }

    /**
     * With returnPending set on the picker, back goes straight to the main menu and clears the
     * flag; any other case uses the base handling.
     */
    public final boolean handleBack() {
        if (current == gameScreen && this.returnPending) {
            GameApp.showMenu();
            next = mainMenu;
            switchScreen();
            this.returnPending = false;
            return true;
        }
        return super.handleBack();
    }

    /**
     * Only the false path acts: it switches to the picker at once. With true, command 11 goes on
     * to start the stage through GameApp.
     */
    private void switchToGame(boolean fade) {
        if (!fade) {
            next = gameScreen;
            switchScreen();
        }
    }

    /**
     * Fills text and sets softKeyFlags for the screen being set up. In render, bit 1 draws BACK,
     * bit 2 draws SELECT or OK, and either bit draws the bar; onKeyPressed treats bit 4 as pop on
     * any key.
     */
    public final void setupScreen(Screen screen) {
        if (screen instanceof Menu) {
            Menu menu;
            (menu = (Menu) screen).selected = -1;
            menu.reset();
            // The main menu gets select without back (2); other menus get both (3).
            this.softKeyFlags = (menu == mainMenu) ? 2 : 3;
        }
        if (screen instanceof ScrollScreen || screen instanceof TextScreen) {
            this.softKeyFlags = 1;
        }
        // Rebuilt on each entry; the version line comes from the MIDlet-Version application
        // property.
        if (screen == aboutScreen) {
            this.softKeyFlags = 1;
            aboutScreen.text.clear();
            aboutScreen.text.add(headingFont, "\nABOUT\n\n");
            aboutScreen.text.add(bodyFont, "\nSMASH PING PONG\nV" +
                ((MIDlet)Application.midlet).getAppProperty(
                    "MIDlet-Version") +
                "\n\n\n");
            aboutScreen.text.add(bodyFont,
                "PUBLISHED AND DEVELOPED BY ACME PUBLISHING INC. ALL RIGHTS RESERVED.\n\n\u00A9 TECHNOLOGY IS COPYRIGHT OF EXAMPLE TECH COMPANY, 2011. ALL RIGHTS RESERVED.\n\n");
            aboutScreen.text.add(bodyFont, "WWW.PUBLISHER.EXAMPLE\nSUPPORT@PUBLISHER.EXAMPLE\n\n");
        }
        if (screen == controlsScreen) {
            this.softKeyFlags = 1;
            controlsScreen.text.clear();
            controlsScreen.text.add(headingFont, "\nCONTROLS\n");
            controlsScreen.text.add(bodyFont, "\n\n\nBAT CONTROL\n---------------\n\nMOVE BAT:\nLEFT OR 1,4,7 OR RIGHT OR 3,6,9\n\n\nBAT IN POSITION\n---------------\n\nAIM:\nLEFT, RIGHT OR 4, 6\n\nTOPSPIN:\nUP OR 2\n\nBACKSPIN:\nDOWN OR 8\n\nSMASH:\n5 OR FIRE\n\n\nAFTER HIT\n---------------\n\nSIDESPIN:\nLEFT, RIGHT OR 4, 6\n\n\n");
            controlsScreen.text.add(bodyFont, "MISC\n---------------\n\nMENU:\nLEFT SOFT KEY\n\n");
            controlsScreen.text.add(bodyFont, "REPLAY:\nRIGHT SOFT KEY\n\n");
            controlsScreen.text.add(bodyFont, "\n\n");
        }
        if (screen == howToPlayScreen) {
            this.softKeyFlags = 1;
            howToPlayScreen.text.clear();
            howToPlayScreen.text.add(headingFont, "\nHOW TO PLAY\n");
            howToPlayScreen.text.add(bodyFont, "\n\nGENERAL\n------------\n\nTO BECOME A SMASH PING PONG MASTER YOU\u2019LL NEED FAST REACTIONS AND A LOT OF SKILL. THERE ARE A FEW BASIC SKILLS YOU WILL HAVE TO MASTER. THE STAR AT THE TOP OF THE SCREEN WILL TELL YOU YOUR BEST RALLY TOTAL! TRY AND BEAT IT!\n\n");
            howToPlayScreen.text.add(bodyFont, "\nSERVING\n------------\n\nBY DEFAULT YOUR SERVE WILL GO ACROSS COURT FROM WHEREVER YOU INITIATE IT. YOU CAN HOWEVER PLAY MORE CUNNING SERVES WHICH WILL BE HARDER FOR THE OPPONENT TO RETURN. TRY STEPPING BACK A LITTLE AND ADDING SOME BACKSPIN. OR WHY NOT MOVE IN CLOSER AND ADD SOME DIRECTION TO IT. ANYTHING TO THROW OFF YOUR OPPONENT.\n\n");
            howToPlayScreen.text.add(bodyFont, "\nRETURNING\n------------\n\nIN ORDER TO RETURN A SHOT YOU MUST FIRST GET INTO POSITION. ONCE YOU HAVE DONE THIS THE BAT WILL LOCK AND YOU MUST CHOOSE THE TYPE OF SHOT YOU WISH TO PLAY BY PRESSING THE APPROPRIATE KEY. IF YOU ONLY JUST GET INTO POSITION BUT DON\u2019T HAVE TIME TO SELECT ANY SHOT, DON\u2019T WORRY, YOU\u2019LL STILL RETURN THE BALL, BUT WITH VERY LITTLE POWER. THIS MAY GIVE THE ADVANTAGE TO YOUR OPPONENT.\n\n");
            howToPlayScreen.text.add(bodyFont, "\nSHOT TYPES\n------------\n\nTHERE ARE 3 BASIC SHOT TYPES IN SMASH PING PONG; DIRECTIONAL SHOTS, SPIN SHOTS AND THE SMASH SHOT.\n\n");
            howToPlayScreen.text.add(bodyFont, "\nDIRECTIONAL\n------------\n\nLEFT AND RIGHT DIRECTIONAL SHOTS WILL AIM TOWARDS THE CORNERS AND ARE USEFUL TO TRY AND OUTPLAY YOUR OPPONENT.\n\n");
            howToPlayScreen.text.add(bodyFont, "\nSPIN SHOTS\n------------\n\nBOTH SPIN SHOTS WILL GO STRAIGHT DOWN THE TABLE; TOPSPIN INCREASING THE POWER, BUT BACKSPIN ON THE OTHER HAND WILL SLOW THE GAME DOWN, DROPPING THE BALL NEAR THE NET.\n\n");
            howToPlayScreen.text.add(bodyFont, "\nSMASH SHOT\n------------\n\nSMASH IS THE GAME WINNING SHOT BUT USE IT CAREFULLY. IF YOU SMASH WHEN THE BALL IS TOO LOW YOU\u2019LL HIT IT STRAIGHT INTO THE NET. ONCE YOU\u2019VE POWERED-UP YOUR SMASH, IF YOU STILL HAVE SOME TIME LEFT BEFORE YOU HIT THE BALL, YOU CAN AIM THE SMASH SHOT LEFT AND RIGHT.\n\n\n");
        }
        if (screen == creditsScreen) {
            this.softKeyFlags = 1;
            writeCredits();
        }
        // Yes/no dialogs get 3 and OK-only dialogs (dialogChoice -1) get 2, matching the soft keys
        // render draws.
        if (screen == dialogScreen)
            this.softKeyFlags = 2 | ((dialogChoice == -1) ? 0 : 1);
        if (screen == gameScreen) {
            // In picker state 6 the Back flag is dropped.
            if (OpponentSelectScreen.state != 6) {
                this.softKeyFlags = 3;
            } else {
                this.softKeyFlags = 2;
            }
        }
        // Align 3 and a layout call follow the text change so the scroll screen measures its new
        // content.
        if (screen == quickMatchScreen) {
            quickMatchScreen.text.align = 3;
            quickMatchScreen.text.clear();
            switch (gameMode) {
                case 0:
                    quickMatchScreen.text.add(headingFont, "QUICK MATCH MODE\n");
                    quickMatchScreen.text.add(bodyFont, "\nPLAY FIRST TO 11 AGAINST ANY OF THE OTHER PLAYERS");
                    break;
                default:
                    break;
            }
            quickMatchScreen.layout();
            this.softKeyFlags = 3;
        }
    }

    /**
     * Keys are ignored while inactive, not ready or suspended. In title state any key after the
     * title has shown drops the title image and opens the menu.
     */
    public final void onKeyPressed(int key) {
        try {
            if (!Application.active || !this.ready || Application.suspended)
                return;
            super.onKeyPressed(key);
            if (GameApp.screenState == 0 && this.titleShown) {
                this.titleImage = null;
                GameApp.showMenu();
                return;
            }
            if (GameApp.screenState == 1) {
                // With flag 4 set, any held key pops the current screen.
                if ((this.softKeyFlags & 0x4) != 0 && GameCore.keyState != 0)
                    popScreen();
                // On the quick-match intro, the masked keys leave the intro and switch straight to
                // the picker.
                if (current == quickMatchScreen && (GameCore.keyState & 0x8010) != 0) {
                    handleBack();
                    switchToGame(false);
                }
                if (current == settingsMenu && settingsMenu.getSelected() == settingsItem) {
                    if ((GameCore.keyState & 0x2) != 0)
                        ((Selector) null).navigate(0, 1);
                    if ((GameCore.keyState & 0x4) != 0)
                        ((Selector) null).navigate(0, 2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In menu state, selections are ignored unless transitionState is 1.
     */
    public final void onItemSelected(Screen screen, final MenuItem item) {
        if (transitionState != 1 && GameApp.screenState == 1)
            return;
        // The two numbers are commands for onCommand: yes runs 2, which quits, and no runs 3,
        // which re-lays out the menu.
        if (screen == mainMenu && item == quitItem)
            showDialog("ARE YOU SURE YOU WANT TO QUIT?", 2, 3, false);
        // In modes 1 and 2 an empty prompt opens the URL at once through command 19; otherwise the
        // dialog body is replaced by the prompt, and yes runs 19. Mode 3 shows the message
        // instead.
        if (item == operatorItem)
            if (operatorMode == 1 || operatorMode == 2) {
                if (operatorPrompt == null || operatorPrompt.length() == 0) {
                    onCommand(19);
                } else {
                    showDialog("", 19, 3, true);
                    dialogScreen.clear();
                    dialogScreen.add(bodyFont, operatorPrompt);
                    dialogScreen.finish();
                }
            } else if (operatorMode == 3) {
                showOperatorMessage(false);
            }
        // With a quick save present, the player is asked first: command 21 resumes and command 22
        // deletes the save and opens the intro.
        if (screen == mainMenu && item == startItem) {
            if (GameApp.hasQuickSave()) {
                gameMode = 0;
                showDialog("DO YOU WANT TO CONTINUE?  WARNING: PRESSING NO WILL DELETE YOUR SAVED GAME.", 21, 22, true);
                return;
            }
            gameMode = 0;
            resumePending = false;
            continuing = false;
            OpponentSelectScreen.resetSelection();
            pushScreen(quickMatchScreen);
        }
    }

    /**
     * The animation timer wraps at 1000. Example: 980 plus 40 ticks gives 1020, stored as 20.
     */
    public final void update() {
        super.update();
        if ((animTimer += Application.frameTicks) > 1000)
            animTimer -= 1000;
        if (current instanceof ScrollScreen) {
            ScrollScreen screen = (ScrollScreen)current;
            // Scrolling applies only when the text runs past the bottom of the screen.
            if (screen.text.area.bottom > screen.bounds.bottom) {
                // 16.16 fixed-point multiplications: base speed * vertical scale * frame time
                int speed = ((0x800000 ^ GameCore.scaleY) & 0x8000000) != 0
                        ? -(int) (-8388608L * GameCore.scaleY >> 16)
                        : (int) (8388608L * GameCore.scaleY >> 16);
                // Second 16.16 product, scaling by frame time. Example: scaleY 65536 gives
                // 8388608, and timeStep 32768 then gives 4194304.
                speed = ((Application.timeStep ^ speed) & 0x8000000) != 0
                        ? -(int) ((long) -Application.timeStep * speed >> 16)
                        : (int) ((long) Application.timeStep * speed >> 16);
                // Key bit 1 scrolls one way and key bit 8 the other at the same speed.
                if ((GameCore.keyState & 0x1) != 0) {
                    screen.text.scrollBy(speed);
                } else if ((GameCore.keyState & 0x8) != 0) {
                    screen.text.scrollBy(-speed);
                }
                // The scrollbar follows the integer part of the negated 16.16 text offset.
                screen.scrollbar.setProgress(-(screen.text.offset >> 16));
            }
        }
        if (current == creditsScreen) {
            TextScreen screen = (TextScreen)current;
            // Same calculation as the scroll screens but with a quarter of their base value, so
            // credits move at a quarter of that speed.
            int speed = ((0x200000 ^ GameCore.scaleY) & 0x8000000) != 0
                    ? -(int) (-2097152L * GameCore.scaleY >> 16)
                    : (int) (2097152L * GameCore.scaleY >> 16);
            speed = ((Application.timeStep ^ speed) & 0x8000000) != 0
                    ? -(int) ((long) -Application.timeStep * speed >> 16)
                    : (int) ((long) Application.timeStep * speed >> 16);
            // The speed is halved when FixedMath.distance of the screen size falls below the
            // threshold.
            if (FixedMath.distance(GameCore.screenWidth, GameCore.screenHeight) < 49152)
                speed >>= 1;
            // scrollBy returns false once the text has run out, which closes the credits and
            // clears busy.
            if (!screen.scrollBy(-speed)) {
                popScreen();
                busy = false;
            }
        }
    }

    /**
     * The base class handles the command first, then the numbered cases below.
     */
    public final void onCommand(int command) {
        super.onCommand(command);

        switch (command) {
            case 2:
                Application.quit();
                break;
            case 3:
                layoutMenu(0);
                break;
            case 5:
                break;
            case 10:
                popScreen();
                break;
            case 11:
                switchToGame(true);
                // Restarts whatever stage MatchScreen.currentStage holds.
                MatchScreen.startStage(MatchScreen.currentStage);
                GameApp.setScreen(2);
                break;
            case 12:
                GameApp.showMenu();
                next = mainMenu;
                switchScreen();
                break;
            case 19:
                try {
                    System.out.println("Attempting to connect to: " + operatorUrl);
                    // On failure the message dialog shows only if a message is set. On success
                    // mode 1 quits, and any exception also quits through command 2.
                    if (!openUrl(operatorUrl)) {
                        if (operatorMessage != null && operatorMessage.length() != 0) {
                            System.out.println("Failed to connect, showing error message...");
                            showOperatorMessage(false);
                        }
                        break;
                    }
                    if (operatorMode == 1) {
                        System.out.println("Connected OK, quitting...");
                        onCommand(2);
                    }
                } catch (Exception e) {
                    System.out.println("Exception reading app property: " + e);
                    onCommand(2);
                }
                break;
            case 20:
                enterMenu();
                break;
            case 21:
                GameApp.setScreen(2);
                break;
            case 22:
                // Answering no to continue deletes the "quickgame" store, resets the picker and
                // opens the intro.
                if (gameMode == 0)
                    GameApp.deleteStore("quickgame");
                OpponentSelectScreen.resetSelection();
                next = quickMatchScreen;
                switchScreen();
                break;
            case 23:
                GameApp.saveOptions();
                GameApp.showMenu();
                break;
            case 24:
                GameApp.setScreen(2);
                break;
            default:
                break;
        }
    }

    /**
     * Mode 0 gives item i offset i * 75, with flag 17 for the main menu and 16 for the others; the
     * scroll limit is the last offset plus 250. Example: 5 items give offsets 0 to 300 and a limit
     * of 550. Without a menu the limit is 0.
     */
    public final void layoutMenu(int mode) {
        super.layoutMenu(mode);

        switch (mode) {
            case 0:
                if (current instanceof Menu) {
                    Menu menu;
                    (menu = (Menu)current).prepare();
                    int i;
                    for (i = 0; i < menu.items.size(); i++) {
                        MenuItem j = (MenuItem)menu.items.elementAt(i);
                        if (menu == mainMenu) {
                            layoutItem(j, 17, i * 75, 250);
                            continue;
                        }
                        layoutItem(j, 16, i * 75, 250);
                    }
                    setScrollLimit(1, (i - 1) * 75 + 250);
                    break;
                }
                setScrollLimit(1, 0);
                break;
            case 1:
                break;
            case 2:
                if (current instanceof Menu) {
                    Menu menu;
                    (menu = (Menu)current).prepare();
                    // i is the larger of selected and size - selected. Example: size 5, selected 1
                    // gives 4, so item 0 (distance 1) gets 225 and item 4 (distance 3) gets 75;
                    // nearer items get larger offsets and the selected item is skipped.
                    int i = (menu.selected > menu.items.size() -
                            menu.selected) ? menu.selected : (menu.items.size() -
                            menu.selected);
                    int k;
                    for (k = 0; k < menu.items.size(); k++) {
                        MenuItem j = (MenuItem)menu.items.elementAt(k);
                        if (menu.selected != k)
                            layoutItem(j, 33, (i - (
                                    (menu.selected - k < 0) ? -(menu.selected -
                                            k) : (menu.selected -
                                            k))) * 75, 250);
                    }
                    setScrollLimit(1, i * 75 + 250);
                    break;
                }
                setScrollLimit(1, 0);
                break;
            case 3:
                if (current instanceof Menu) {
                    Menu menu;
                    (menu = (Menu)current).prepare();
                    int i;
                    // Mode 3 reverses the order: the last item gets offset 0 and the first gets
                    // (size - 1) * 75.
                    for (i = 0; i < menu.items.size(); i++) {
                        MenuItem j = (MenuItem)menu.items.elementAt(i);
                        layoutItem(j, 32, (
                                menu.items.size() - i - 1) * 75, 250);
                    }
                    setScrollLimit(1, (i - 1) * 75 + 250);
                    break;
                }
                setScrollLimit(1, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Same wrap as update, so the blink can be advanced from code that does not call update.
     */
    public static void tickTimer() {
        if ((animTimer += Application.frameTicks) > 1000)
            animTimer -= 1000;
    }

    /**
     * The gradient is drawn twice at bgScrollX with TOP|LEFT (20) and TOP|RIGHT (24) anchors, so
     * one copy starts and one ends at that x. It moves 3 px per call and wraps to 0 after passing
     * its width.
     */
    private void drawBackground(Graphics g) {
        if (this.gradientImage != null) {
            if ((bgScrollX += 3) > this.gradientImage.getWidth())
                bgScrollX = 0;
            g.drawImage(this.gradientImage, bgScrollX, 0, 20);
            g.drawImage(this.gradientImage, bgScrollX, 0, 24);
        } else {
            g.setColor(4111871);
            g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        }
    }

    /**
     * While not ready or suspended, only the title state draws, and then only the base screen plus
     * the background once the title has shown.
     */
    public final void render(Graphics g) {
        if (!this.ready || Application.suspended) {
            if (GameApp.screenState == 0) {
                super.render(g);
                if (this.titleShown)
                    drawBackground(g);
            }
            return;
        }
        if (GameApp.screenState == 1 && barImage != null) {
            drawBackground(g);
            // The title sprite is centred at y 2 over menus and the help, about and credits text
            // screens.
            if ((current != null && current instanceof Menu) ||
                    current == aboutScreen || current == controlsScreen || current == howToPlayScreen || current == creditsScreen) {
                int x;
                x = (GameCore.screenWidth - menuTitleImage.getFrameWidth(0)) / 2;
                menuTitleImage.drawFrame(g, 0, x, 2);
                if (current instanceof Menu)
                    drawMenuCursor(g, (Menu)current);
            }
            super.render(g);
            int y;
            // Buttons are centred in the bar when the bar is taller. Example: bar 30, button 20,
            // barY 290 gives y 295.
            if (barImage.getFrameHeight(0) > buttonImage.getFrameHeight(0)) {
                y = barY + (barImage.getFrameHeight(0) - buttonImage.getFrameHeight(0) >> 1);
            } else {
                y = GameCore.screenHeight - buttonImage.getFrameHeight(0);
            }
            // Stick frame 2 marks menus and frame 3 marks scroll screens with overflow; -1 draws
            // no stick.
            int stickFrame = -1;
            if (current != null && current instanceof Menu)
                stickFrame = 2;
            if (current != null && current instanceof ScrollScreen) {
                ScrollScreen scroll = (ScrollScreen)current;
                if (scroll.text.area.bottom > scroll.bounds.bottom)
                    stickFrame = 3;
            }
            if (current == dialogScreen) {
                barImage.drawFrame(g, 0, 0, barY);
                if (dialogChoice == -1) {
                    drawSoftKey(g, 0, "OK", y, 0, 0);
                } else {
                    drawSoftKey(g, 0, "YES", y, 0, 0);
                    drawSoftKey(g, 1, "NO", y, 0, 1);
                }
            } else if (current == creditsScreen) {
                barImage.drawFrame(g, 0, 0, barY);
                drawSoftKey(g, 1, "BACK", y, 0, 2);
            } else if (current == gameScreen) {
                // OK appears only when the selected opponent's unlock state is 1.
                if (OpponentSelectScreen.state != 6) {
                    barImage.drawFrame(g, 0, 0, barY);
                    if (OpponentSelectScreen.unlockStates[OpponentSelectScreen.selectedOpponent] == 1)
                        drawSoftKey(g, 0, "OK", y, 0, 0);
                    if ((this.softKeyFlags & 0x1) != 0)
                        drawSoftKey(g, 1, "BACK", y, 0, 2);
                } else if (current == quickMatchScreen) {
                    barImage.drawFrame(g, 0, 0, barY);
                    drawSoftKey(g, 0, "OK", y, 0, 0);
                    drawSoftKey(g, 1, "BACK", y, 0, 2);
                } else {
                    drawSoftKey(g, 0, " ", y, 0, 0);
                }
            } else {
                // The generic case draws the bar for either flag. SELECT is left out when the
                // stick shows scrollable text (frame 3).
                if ((this.softKeyFlags & 0x3) != 0)
                    barImage.drawFrame(g, 0, 0, barY);
                if ((this.softKeyFlags & 0x1) != 0)
                    drawSoftKey(g, 1, "BACK", y, 0, 2);
                if ((this.softKeyFlags & 0x2) != 0 && (stickFrame == -1 || stickFrame == 2))
                    drawSoftKey(g, 0, "SELECT", y, 0, 0);
            }
            if (stickFrame != -1)
                if (stickImage != null) {
                    int x = (GameCore.screenWidth - stickImage.getFrameWidth(stickFrame)) / 2;
                    stickImage.drawFrame(g, stickFrame, x, barY + (barImage
                            .getFrameHeight(0) - stickImage
                            .getFrameHeight(stickFrame)) / 2);
                }
        } else if (GameApp.screenState == 0) {
            drawBackground(g);
            // Marks the title as shown; while paused only the background is drawn.
            if (Application.active) {
                this.titleShown = true;
                if (GameCore.paused)
                    return;
                if (this.titleImage != null) {
                    g.drawImage(this.titleImage, this.titleX[0], this.titleY[0], 20);
                } else {
                    // Once a key has dropped the title image, the main menu is widened to the full
                    // screen.
                    mainMenu.bounds.left = 0;
                    mainMenu.bounds.right = (short)GameCore.screenWidth;
                }
                if (animTimer > 500) {
                    short width = bodyFont.stringWidth("PRESS ANY KEY");
                    bodyFont.drawString(g, "PRESS ANY KEY", (GameCore.screenWidth - width) / 2, GameCore.toScreenY(280), GameCore.clip);
                }
            } else {
                super.render(g);
            }
        }
        // Drawn in every state while the counter is positive, after the rest of the frame.
        if (cheatsTimer > 0) {
            g.setColor(0);
            g.fillRect(0, GameCore.screenHeight / 2 + 6, GameCore.screenHeight, 14);
            bodyFont.drawString(g, "CHEATS ENABLED", 2, GameCore.screenHeight / 2 + 6, GameCore.clip);
            cheatsTimer--;
        }
    }

    /**
     * Each visible item adds timeStep * 10 to the shared offset on every call, then the offset is
     * wrapped into 0 to screenWidth << 16. The selected item gets paddle frames at the left and
     * right edges; other non-plain items get a bar. Example: top 100, bar 30 px, bounds.bottom 20
     * places the bar at 95.
     */
    public static void drawMenuCursor(Graphics g, Menu menu) {
        Vector items = menu.items;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item;
            if (!(item = (MenuItem)items.elementAt(i)).hidden) {
                scrollOffset += Application.timeStep * 10;
                for (; scrollOffset < 0;
                       scrollOffset += ((GameCore.screenWidth < 0) ? -(-GameCore.screenWidth << 16) : (GameCore.screenWidth << 16)) + 1);
                for (; scrollOffset > ((GameCore.screenWidth < 0) ? -(-GameCore.screenWidth << 16) : (GameCore.screenWidth << 16)); scrollOffset -= ((GameCore.screenWidth < 0) ? -(-GameCore.screenWidth << 16) : (GameCore.screenWidth << 16)) + 1);
                if (i == menu.selected) {
                    paddleImage.drawFrame(g, 0, 0, item.bounds.top + paddleOffsetX);
                    paddleImage.drawFrame(g, 1, GameCore.screenWidth - paddleImage.getFrameWidth(1), item.bounds.top + paddleOffsetY);
                } else if (!item.plain) {
                    barImage.drawFrame(g, 0, 0, item.bounds.top - (barImage.getFrameHeight(0) - item.bounds.bottom) / 2);
                }
            }
        }
    }

    /**
     * x is not used; the bar spans the screen width. Example: h 100, border 10, shadow tile 16
     * gives (100 - 20) / 16 + 1 = 6 tiles, clipped to the 80 px between the borders.
     */
    public static void drawShadowBar(Graphics g, int x, int y, int h) {
        int count = (h - (shadowBorderImage.getFrameHeight(0) << 1)) / shadowImage
                .getFrameHeight(0) + 1;
        short bh = shadowBorderImage.getFrameHeight(0);
        shadowBorderImage.drawFrame(g, 0, 0, y);
        shadowBorderImage.drawFrame(g, 0, 0, y + h - bh);
        y += bh;
        int[] clip = {
                0, y, GameCore.screenWidth, h - (bh << 1)
        };
        for (int i = 0; i < count; i++) {
            shadowImage.drawClipped(g, 0, 0, y, clip);
            y += shadowImage.getFrameHeight(0);
        }
    }

    /**
     * Writes the beaten flags, the raw unlockStates bytes, quickSaved and bestScore in that order;
     * loadState must read them in the same order. An exception is printed, so a partial record can
     * remain.
     */
    public static void saveState(DataOutputStream out) {
        try {
            for (int i = 0; i < OpponentSelectScreen.beaten.length; i++) {
                out.writeBoolean(OpponentSelectScreen.beaten[i]);
            }
            out.write(OpponentSelectScreen.unlockStates);
            out.writeBoolean(OpponentSelectScreen.quickSaved);
            out.writeInt(MatchScreen.bestScore);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the fields in saveState's order; an exception is printed and leaves the rest
     * unchanged.
     */
    public static void loadState(DataInputStream in) {
        try {
            for (int i = 0; i < OpponentSelectScreen.beaten.length; i++) {
                OpponentSelectScreen.beaten[i] = in.readBoolean();
            }
            in.read(OpponentSelectScreen.unlockStates);
            OpponentSelectScreen.quickSaved = in.readBoolean();
            MatchScreen.bestScore = in.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the earliest position after index of any separator, or -1 if none. Searching from
     * index + 1 lets callers step past the last match. Example: "A.B/C" from 0 gives 1.
     */
    private int findSeparator(String url, int index) {
        int lowest = -1;
        for (int i = 0; i < this.pathSeparators.length; i++) {
            int pos;
            if ((pos = url.indexOf(this.pathSeparators[i], index + 1)) != -1 && (pos < lowest || lowest == -1))
                lowest = pos;
        }
        return lowest;
    }

    /**
     * Replaces each backslash-u sequence with four hex digits by that character; for example a
     * backslash, then u0041, becomes 'A'. A sequence cut short by the end of the string is copied
     * as is. Bad hex throws, and readProperty turns that into null.
     */
    private static String unescapeUnicode(String src) {
        int i = 0, len = src.length();
        StringBuffer out = new StringBuffer();
        char c;
        while (i < len) {
            if ((c = src.charAt(i)) == '\\' && i + 6 <= len &&
                    src.charAt(i + 1) ==
                            'u') {
                out.append((char)Integer.parseInt(src
                        .substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * Looks up key-en, then key-gn, then the bare key, and returns the first value found,
     * unescaped, or null.
     */
    private String readProperty(String key) {
        try {
            String value;
            if ((value = ((MIDlet)Application.midlet).getAppProperty(key + "-" + "en")) == null)
                value = ((MIDlet)Application.midlet).getAppProperty(key + "-gn");
            if (value == null)
                value = ((MIDlet)Application.midlet).getAppProperty(key);
            if (value == null)
                return null;
            value = unescapeUnicode(value);
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The URL falls back to GameUrl and the menu name to GameLinkName; the prompt, message and
     * name are uppercased. Any exception is reported through Application.error(4).
     */
    private void loadOperatorSettings() {
        try {
            if ((operatorUrl = readProperty("Operator-URL")) == null)
                operatorUrl = readProperty("GameUrl");
            if ((operatorPrompt = readProperty("Operator-Prompt")) != null)
                operatorPrompt = operatorPrompt.toUpperCase();
            if ((operatorMessage = readProperty("Operator-Message")) != null)
                operatorMessage = operatorMessage.toUpperCase();
            if ((operatorMenuName = readProperty("Operator-Menu")) == null)
                operatorMenuName = readProperty("GameLinkName");
            if (operatorMenuName != null)
                operatorMenuName = operatorMenuName.toUpperCase();
            // The label is rebuilt only when one already exists, so a later call refreshes the
            // name.
            if (operatorItem.label != null)
                operatorItem.label = new TextItem(bodyShadow, operatorMenuName);
        } catch (Exception e) {
            Application.error(4);
        }
    }

    /**
     * Builds the wrapped URL and shows it under the message in a dialog whose commands are 3 and
     * -1.
     */
    private void showOperatorMessage(boolean center) {
        try {
            String url = operatorUrl.toUpperCase();
            String wrapped = "";
            // Break the URL at separators so each line fits the screen width.
            while (url != null) {
                // Walks forward through separators while the text before each one fits within the
                // screen width less 16 scaled pixels, remembering the last one that fit. If the
                // whole rest is too wide and a break exists, it cuts just after that separator,
                // adds a space and repeats on the rest. Example: separators at 3, 10 and 14 with
                // only the prefix to 14 too wide cut after position 10.
                int index = findSeparator(url, 0);
                int lastSeparator = -1;
                while (index != -1 && bodyFont
                        .stringWidth(url.substring(0, index)) < GameCore.screenWidth - GameCore.toScreenX(16)) {
                    lastSeparator = index;
                    index = findSeparator(url, index);
                }
                if (lastSeparator != -1 && bodyFont
                        .stringWidth(url) > GameCore.screenWidth - GameCore.toScreenX(16)) {
                    wrapped = wrapped + url.substring(0, lastSeparator + 1) + " ";
                    url = url.substring(lastSeparator + 1, url.length());
                    continue;
                }
                wrapped = wrapped + url;
                url = null;
            }
            showDialog(operatorMessage + "\n\n" + wrapped, 3, -1, true);
        } catch (Exception exception) {}
    }

    /**
     * Returns true when platformRequest returns normally and false when it throws; the error is
     * printed.
     */
    private static boolean openUrl(String url) {
        try {
            ((MIDlet)Application.midlet).platformRequest(url);
            return true;
        } catch (ConnectionNotFoundException e) {
            System.out.println(e.toString());
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return false;
    }

    static {
        // Runs before loadResources, which assigns labels to these items. Items built with a
        // screen or menu open that target, and the paddle offsets are -10 scaled to screen units.
        new MenuItem(false);
        startItem = new MenuItem(true);
        new MenuItem(settingsMenu);
        helpItem = new MenuItem(helpMenu);
        quitItem = new MenuItem(true);
        new MenuItem(false);
        settingsItem = new MenuItem(true);
        spareItem = new MenuItem(true);
        helpLinkItem = new MenuItem(false);
        controlsItem = new MenuItem(controlsScreen);
        new MenuItem(false);
        howToPlayItem = new MenuItem(howToPlayScreen);
        creditsItem = new MenuItem(creditsScreen);
        aboutItem = new MenuItem(aboutScreen);
        paddleOffsetX = GameCore.toScreenY(-10);
        paddleOffsetY = GameCore.toScreenY(-10);
        operatorItem = new MenuItem(true);
    }
}
