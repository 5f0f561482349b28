/*
 * Runs the game's front end: the splash screen, the sliding main menu, the option, help and
 * credits screens, player and game selection, saved games kept in record stores, and an optional
 * link that opens a web page named in the application properties. loadResources builds fonts,
 * sprites and menus once, and updateMenu and paint then run every frame, with GameApp.state
 * choosing between splash (0), menus (1) and in-game drawing (2). Button presses arrive in
 * onButtonPressed, while dialog results and flow steps arrive as integer codes in handleAction,
 * which starts, resumes or deletes games. Menus, buttons and settings are mostly static fields, so
 * every method shares one set of menu state.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ColorUtil;
import com.dorbeno.j2me.lib.gfx.Device;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.Font;
import com.dorbeno.j2me.lib.gui.control.Button;
import com.dorbeno.j2me.lib.gui.image.TextLabel;
import com.dorbeno.j2me.lib.gui.image.TintedSprite;
import com.dorbeno.j2me.lib.gui.layout.Menu;
import com.dorbeno.j2me.lib.gui.layout.MenuList;
import com.dorbeno.j2me.lib.gui.layout.Screen;
import com.dorbeno.j2me.lib.gui.layout.ScrollText;
import com.dorbeno.j2me.lib.gui.layout.TextScreen;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main menu screen: menus, help texts, the operator "more games" link
 * and saved game handling.
 */
public final class DartsMenuScreen extends Menu
{

    /**
     * Static handle to the screen set by the constructor, so static code elsewhere can reach the
     * live menu.
     */
    public static DartsMenuScreen instance;
    /**
     * Read by onScreenEnter to choose the soft keys of the text and credits screens.
     */
    public static boolean continueAvailable = false;
    /**
     * Index into gameStoreNames; set in onButtonPressed from the chosen game button and read by
     * actions 5, 6 and 16 in handleAction to find that game's record store.
     */
    public static int selectedGameIndex = 0;

    public static int flags = 0;
    /**
     * Bit sets indexed by item id; because they are bytes, only ids 0 to 7 survive the narrowing
     * in the compound assignments below.
     */
    public static byte pressedFlags = 0, activeFlags = 0;
    public static boolean onlineMode = false;

    /**
     * Sets bit id of pressedFlags, for example id 2 ORs in 4; earlier bits are kept.
     */
    public final static void markPressed(int id)
    {
        pressedFlags |= (1 << id);
    }

    /**
     * True when bit id of activeFlags is set; on the tournament screen this decides whether the
     * select soft key is drawn for the highlighted entry.
     */
    public final static boolean isActive(int id)
    {
        if ((activeFlags & (1 << id)) != 0)
            return true;
        else
            return false;
    }

    /**
     * Sets bit id of activeFlags; bits are never cleared here, so an id stays active once set.
     */
    public final static void setActive(int id)
    {
        activeFlags |= (1 << id);
    }

    // Record store names of the saved games, by game index
    public static final String[] gameStoreNames = {
        "QuickMatch",
        "Tournament",
        "ATC",
        "Killer",
        "Cricket",
        "PhotoKiller",
        "301",
        "701",
        "RTW",
        "Golf"
    };

    // Main menu
    public static MenuList mainMenu = new MenuList();

    // Options menu
    private static MenuList optionsMenu = new MenuList();

    // Help menu
    private static MenuList helpMenu = new MenuList();

    // Continue menu
    private static MenuList continueMenu = new MenuList();

    // Player select menu
    private static MenuList playerSelectMenu = new MenuList();

    // Game select menu
    private static MenuList gameSelectMenu = new MenuList();

    // Tournament game select menu
    private static MenuList tournamentMenu = new MenuList();

    // Figure select menu
    public static PlayerPicker figureSelection = new PlayerPicker();

    // Reset options button
    private static Button resetButton = new Button(true);

    // Help screens
    private static TextScreen controlsScreen = new TextScreen();
    private static TextScreen instructionsScreen = new TextScreen();
    private static TextScreen rulesScreen = new TextScreen();
    private static TextScreen infoScreen = new TextScreen();
    public static ScrollText creditsScreen = new ScrollText();
    public static Sprite placeholderImage;

    // Menu graphics
    public static Sprite menuTitleImage;
    public static Sprite leftArrowImage, rightArrowImage;
    public static Sprite dartFlightImage, dartTipImage;
    public static Sprite startIcon, optionsIcon, aboutIcon, helpIcon, gmgIcon, quitIcon;
    public static Sprite[] menuIcons;

    // Main menu buttons
    public static final byte START_INDEX = 0, OPTIONS_INDEX = 1, HELP_INDEX = 2, MOREGAMES_INDEX = 4;
    static
    {
        new Button(false);
    }
    /**
     * startButton leads to playerSelectMenu, which loadResources fills with the player-count
     * buttons, so START begins the chain of player count, game, then figure selection.
     */
    public static Button startButton = new Button(playerSelectMenu);
    private static Button optionsButton = new Button(optionsMenu);
    private static Button helpButton = new Button(helpMenu);
    private static Button exitButton = new Button(true);
    static
    {
        new Button(false);
    }

    // Continue buttons
    public static Button continueButton = new Button(true);
    public static Button restartButton = new Button(true);

    // Help menu buttons
    private static Button controlsButton = new Button(controlsScreen);
    /**
     * Each help button is built with the screen it leads to; onScreenEnter fills that screen's
     * text when it is entered.
     */
    private static Button instructionsButton = new Button(instructionsScreen);
    private static Button rulesButton = new Button(rulesScreen);
    private static Button creditsButton = new Button(creditsScreen);

    // Operator mode for "More Games" menu
    public static Button moreGamesButton = new Button(true);
    /**
     * 0 leaves the link out of the main menu; otherwise readOperatorMode adds it. In mode 1 the
     * game quits after the page opens, in mode 2 it opens the page and stays, and in mode 3 it
     * only shows the message dialog.
     */
    public static int operatorMode = 0;
    /**
     * The strings below are filled by loadOperatorSettings, with prompt, message and menu label
     * converted to upper case to match the menu fonts.
     */
    public static String operatorUrl = null;
    public static String operatorPrompt = null;
    public static String operatorLogo = null;
    public static String operatorMessage = null;
    public static String operatorMenuLabel = null;

    // Characters after which a long URL may be wrapped
    String[] urlDelimiters = {"/", "?", "."};

    /**
     * Find first occurring of any url delimiter after a given position.
     * @param str The string to find a delimiter character in.
     * @param start The position to start searching at
     * @return The position of the first delimiter character after the
     * start position.
     */
    private int findDelimiter(String str, int start) {
        int nearest = -1;
        for( int n = 0; n < urlDelimiters.length; ++n )
        {
            int pos = str.indexOf(urlDelimiters[n],start+1);
            if( pos != -1 && (pos < nearest || nearest == -1) )
                nearest = pos;
        }
        return nearest;
    }

    private String decodeUnicodeEscapes(String in) {
        int i = 0;
        int len = in.length();
        StringBuffer out = new StringBuffer();
        char c;
        while (i < len){
            if ( ( c = in.charAt( i ) ) == '\\' && (i + 6 <= len) && in.charAt( i + 1) == 'u' ){
              String hex = in.substring(i + 2, i +6);
              out.append((char)Integer.parseInt(hex, 16));
              i += 6;
            } else {
              out.append(c);
              i += 1;
            }
        }
        return out.toString();
    }
    /**
     * Tries the key with "-de", then with "-gn", then plain, so "Operator-URL" is looked up as
     * "Operator-URL-de", "Operator-URL-gn" and "Operator-URL". The first non-null value has its
     * escapes decoded; any exception, including from the decoding, yields null.
     */
    private String getOperatorProperty(String input) {
        try {
          String value = null;

          // First, attempt to get a German property
          value = ((MIDlet) Application.midlet).getAppProperty(input + "-" + "de");

          if (value == null) {
            // Failing that, try the "-gn" suffix
            value = ((MIDlet) Application.midlet).getAppProperty(input + "-gn");
          }
          if (value == null) {
            // If there's no localized string, use the plain JAD key
            value = ((MIDlet) Application.midlet).getAppProperty(input);
          }
          if (value == null) return null;
          value = decodeUnicodeEscapes( value );
          return value;
        } catch (Exception e) {
          return null;
        }
     }

    /**
     * Each setting has a fallback key: the URL falls back to GameUrl and the menu label to
     * GameLinkName. Runs from updateLabels and again from readOperatorMode.
     */
    private void loadOperatorSettings() {
        // Read URL, prompt, message and menu label from the JAD
        try {
          operatorUrl = getOperatorProperty("Operator-URL");
          if (operatorUrl == null) operatorUrl = getOperatorProperty("GameUrl");
          operatorPrompt = getOperatorProperty("Operator-Prompt");
          if (operatorPrompt != null) operatorPrompt = operatorPrompt.toUpperCase();
          operatorMessage = getOperatorProperty("Operator-Message");
          if (operatorMessage != null) operatorMessage = operatorMessage.toUpperCase();
          operatorMenuLabel = getOperatorProperty("Operator-Menu");
          if (operatorMenuLabel == null) operatorMenuLabel = getOperatorProperty("GameLinkName");
          if (operatorMenuLabel != null) operatorMenuLabel = operatorMenuLabel.toUpperCase();
          // The label is set only by readOperatorMode, so during the first call (made by
          // updateLabels before readOperatorMode runs) this is skipped, and later calls refresh
          // the text with the current selected font.
          if (moreGamesButton.label != null) {
            moreGamesButton.label = new TextLabel(selectedFont, operatorMenuLabel);
          }
        } catch (Exception e) {
          // Any failure here is reported through Application.reportError(4) rather than thrown,
          // leaving the fields as far as they were set.
          Application.reportError(4);
        }
    }

    // Show the operator message followed by the URL, wrapped at URL delimiters
    private void showOperatorMessage(boolean doOkCancel) {
        // No dialog is opened once the application has begun to quit.
        if (Application.quitting) return;
        try {
          // Upper case matches the upper-cased message; with no URL configured this throws and the
          // empty catch below skips the dialog.
          String url = operatorUrl.toUpperCase();
          int pos;
          int oldpos = -1;
          int endpos = -1;
          String lined = "";

        // Breaks the URL into lines that fit the screen width minus scaleX(16). The inner loop
        // advances endpos to the last delimiter whose preceding text fits; if the whole remainder
        // is still too wide and such a delimiter exists, the text up to and including it plus a
        // space is emitted and the rest is processed again. For "AAAA/BBBB" where "AAAA" fits but
        // the whole does not, the result is "AAAA/ BBBB".
        while (url != null) {
            oldpos = 0;
            endpos = -1;
            pos = findDelimiter(url, 0);
            // The measured prefix stops before the delimiter itself, so the emitted line, which
            // includes the delimiter, may be one character wider than the tested width.
            while ((pos != -1) && (smallFont.getWidth(url.substring(0, pos)) < (Device.width - Device.scaleX(16))))
            {
                endpos = pos;
                pos = findDelimiter(url, pos);
            }
            if ((endpos != -1) && (smallFont.getWidth(url) > (Device.width - Device.scaleX(16))))
            {
                lined += url.substring(oldpos, endpos + 1) + " ";
                url = url.substring(endpos + 1, url.length());
            } else {
                lined  += url;
                url = null;
            }
        }

          // The message goes above the wrapped URL. The confirm action is 13 (back to the main
          // menu) or 4, and the cancel action of -1 makes paintSoftKeys show only OK.
          showDialog(operatorMessage + "\n\n" + lined, doOkCancel ? 13 : 4, -1, true);

        } catch (Exception e) {

        }
    }


    // Open internet url
    public final static boolean openUrl(String url) {
        try
        {
            // platformRequest's boolean result is not used; true here only means the request was
            // made without an exception. A ConnectionNotFoundException, which MIDP throws when the
            // platform cannot handle the URL, or any other exception is printed and gives false.
            MIDlet midlet = (MIDlet) Application.midlet;
            midlet.platformRequest(url);
            return true;
        }
        catch (ConnectionNotFoundException ex)
        {
            System.out.println(ex.toString());
        }
        catch( Exception ex)
        {
            System.out.println(ex.toString());
        }
        return false;
    }

    // Info button
    private static Button infoButton = new Button(infoScreen);


    // Player option buttons
    private static Button onePlayerButton = new Button(gameSelectMenu);
    private static Button twoPlayerButton = new Button(gameSelectMenu);
    private static Button threePlayerButton = new Button(gameSelectMenu);
    private static Button fourPlayerButton = new Button(gameSelectMenu);

    // Play offline game buttons
    private static Button quickMatchButton = new Button(true);
    private static Button secondPlayerButton = new Button(true);
    private static Button clockTurboButton = new Button(true);
    private static Button killerButton = new Button(true);
    private static Button cricketButton = new Button(true);
    private static Button oneLegButton = new Button(true);
    private static Button golfButton = new Button(true);
    static
    {
        new Button(true);
    }
    private static Button button301 = new Button(true);
    private static Button button501	= new Button(true);
    private static Button button701 = new Button(true);
    static
    {
        new Button(true);
        new Button(true);
        new Button(true);
        new Button(true);
    }

    // Number of players for the game
    public static int playerCount = 1;

    // Animated blinking for the arrow markers
    public static boolean blinkPhase;

    // Menu graphics

    public static SpriteSheet menuSheet, spareSheet;
    /**
     * Loaded in loadResources, falling back to titleFont when its sheet lacks the hudfont sprite.
     */
    public static Font hudFont;

    // Dart flight animation frame (fixed point)
    private static int scrollOffset;

    // menu transition
    public boolean menuDrawn = false;
    /**
     * Millisecond accumulator shared by the menu blink in updateMenu and the splash prompt in
     * updateSplash and paint; both wrap it at 500.
     */
    private static int animTimer = 0;
    /**
     * Set when action 12 starts opening the link.
     */
    public static boolean connectPending = false;

    /**
     * Copies of the main menu's bounds.y and bounds.height, which loadResources gives to the
     * options, help, player and figure menus so they share one vertical layout.
     */
    public static short menuX, menuWidth;
    /**
     * Horizontal pixel offset of the side icons while the main menu slides; paint moves it toward
     * plus or minus scaleX(40) and resets it to 0.
     */
    public int scrollAnim = 0;
    /**
     * 2 means at rest; updateMenu sets 1 or 3 from the two direction keys, and paint steps it back
     * to 2 when the slide completes.
     */
    public static byte scrollState = 2;
    /**
     * Tallest frame-0 height among menuIcons, found in loadResources; it starts at 0 and only
     * grows.
     */
    public static int maxIconHeight;
    /**
     * Step per paint of the slide, so the slide covers scaleX(40) in about ten paints at any
     * scale.
     */
    private final int scrollStep = Device.scaleX(4);

    // Position and width of the main menu item label
    static int titleX;
    /**
     * Set by paintMainMenu to the width and centred x of the current main menu label.
     */
    static int titleWidth;

    /**
     * Marks START_INDEX active so isActive(0) is true from the start.
     */
    public DartsMenuScreen()
    {
        DartsMenuScreen.instance = this;
        setActive(START_INDEX);
    }

    /**
     * Order matters: fonts come first because updateLabels builds TextLabels with them, and
     * readOperatorMode runs after start, options, help and info are added but before exit, so the
     * link button lands at MOREGAMES_INDEX 4. menuIcons is built afterwards so it matches the
     * final operatorMode.
     */
    public final void loadResources()
    {
        // Smallish font
        SpriteSheet smallFontSheet = new SpriteSheet("/smallfont.is", true);
        smallFont = new Font(smallFontSheet, "smallfont"); // small font
        smallFont.color = 0;
        selectedFont = new Font(smallFont); // selected small font
        selectedFont.color = -1;

        // Title font
        SpriteSheet mediumFontSheet = new SpriteSheet("/mediumfont.is", true);
        // When the sheet lacks the named sprite, titleFont reuses smallFont, and hudFont below
        // reuses titleFont, so every font field is non-null after this method.
        if (mediumFontSheet.getSprite("mediumfont") != null)
        {
            titleFont = new Font(mediumFontSheet, "mediumfont"); // title font
            titleFont.charSpacing = 0;
            titleFont.lineSpacing = 0;
            titleFont.color = -1;
        }
        else
            titleFont = smallFont;

        // HUD font
        SpriteSheet hudFontSheet = new SpriteSheet("/hudfont.is", true);
        if (hudFontSheet.getSprite("hudfont") != null)
        {
            hudFont = new Font(hudFontSheet, "hudfont");
            hudFont.color = -1;
        }
        else
            hudFont = titleFont;


        // Menu title
        menuTitleImage = Sprite.load("/menu_title.png");

        // Button resources
        menuSheet = new SpriteSheet("/menu.is", true);
        buttonIcon = menuSheet.getSprite("button-icon");
        leftArrowImage = menuSheet.getSprite("left-tri");
        rightArrowImage = menuSheet.getSprite("right-tri");
        dartFlightImage = menuSheet.getSprite("dart-flight");
        dartTipImage = menuSheet.getSprite("dart-tip");

        // Main menu icons
        startIcon = menuSheet.getSprite("start-icon");
        optionsIcon = menuSheet.getSprite("options-icon");
        aboutIcon = menuSheet.getSprite("about-icon");
        helpIcon = menuSheet.getSprite("help-icon");
        gmgIcon = menuSheet.getSprite("gmg-icon");
        quitIcon = menuSheet.getSprite("quit-icon");

        new TintedSprite(leftArrowImage, 0);
        new TintedSprite(rightArrowImage, 0);

        // Calculate font height
        Application.resetClock();
        // itemHeight is the small font's line height, used for the main menu height below.
        itemHeight = smallFont.getHeight();

        // Main menu
        mainMenu.bounds.y = 8;
        mainMenu.bounds.height = (short)(Device.height - itemHeight * 2);
        menuX = mainMenu.bounds.y;
        menuWidth = mainMenu.bounds.height;

        // Help menu screens
        instructionsScreen.bounds.y = controlsScreen.bounds.y = infoScreen.bounds.y = rulesScreen.bounds.y = (short)(smallFont.getHeight() + 1); // Top margin
        // Help screens start one pixel below a title line and end above the soft key bar; with a
        // 320-pixel screen and a 12-pixel font the top is 13 and the height 297.
        instructionsScreen.bounds.height = controlsScreen.bounds.height = infoScreen.bounds.height = rulesScreen.bounds.height = (short)(Device.height - smallFont.getHeight() + 1 - smallFont.getHeight());

        // Options and help menus
        optionsMenu.bounds.y = helpMenu.bounds.y = menuX;
        optionsMenu.bounds.height = helpMenu.bounds.height = menuWidth;

        // Player count menu
        playerSelectMenu.bounds.y = menuX;
        playerSelectMenu.bounds.height = menuWidth;


        // Game selection menu
        gameSelectMenu.bounds.y = menuX;
        gameSelectMenu.bounds.height = menuWidth;

        // Figure selection menu
        figureSelection.bounds.y = menuX;
        figureSelection.bounds.height = menuWidth;

        // Credits: take same margin as instructions
        creditsScreen.bounds.y = instructionsScreen.bounds.y;
        creditsScreen.bounds.height = instructionsScreen.bounds.height;

        // Update menu labels
        updateLabels();

        // Set up main menu
        mainMenu.addButton(startButton);
        mainMenu.addButton(optionsButton);
        mainMenu.addButton(helpButton);
        mainMenu.addButton(infoButton);

        // Failure is only printed, leaving the menu without the link entry.
        try {
            readOperatorMode();
        } catch (Exception e) {
            System.out.println("Exception in setupGetMoreGames()");
        }

        mainMenu.addButton(exitButton);

        // Set up options menu
        optionsMenu.addButton(resetButton);

        // Set up help menu
        helpMenu.addButton(controlsButton);
        helpMenu.addButton(instructionsButton);
        helpMenu.addButton(rulesButton);
        helpMenu.addButton(creditsButton);

        // Setup choose player menu
        playerSelectMenu.addButton(onePlayerButton);
        playerSelectMenu.addButton(twoPlayerButton);

        // Game select menu
        gameSelectMenu.bounds.y = (short)Device.scaleY(32);
        gameSelectMenu.bounds.height = (short)(Device.height - (2 * 16));

        gameSelectMenu.addButton(quickMatchButton);
        gameSelectMenu.addButton(clockTurboButton);
        gameSelectMenu.addButton(killerButton);
        gameSelectMenu.addButton(cricketButton);
        gameSelectMenu.addButton(golfButton);
        gameSelectMenu.addButton(button501);
        gameSelectMenu.addButton(button301);
        gameSelectMenu.addButton(button701);

    	// The icon order mirrors the main menu buttons, with the link icon at index 4 only when
    	// the link is enabled, so paintMainMenu can index icons by button position.
    	if (operatorMode == 0) {
    		menuIcons = new Sprite[5];
    		menuIcons[0] = startIcon;
    		menuIcons[1] = optionsIcon;
    		menuIcons[2] = helpIcon;
    		menuIcons[3] = aboutIcon;
    		menuIcons[4] = quitIcon;
    	} else {
    		menuIcons = new Sprite[6];
    		menuIcons[0] = startIcon;
    		menuIcons[1] = optionsIcon;
    		menuIcons[2] = helpIcon;
    		menuIcons[3] = aboutIcon;
    		menuIcons[4] = gmgIcon;
    		menuIcons[5] = quitIcon;
    	}

        // Every icon must be loaded here; a missing sprite would make getHeight throw.
        for (int i = 0; i < menuIcons.length; ++i) {
            if (maxIconHeight < menuIcons[i].getHeight(0))
                maxIconHeight = menuIcons[i].getHeight(0);
        }

    }


    // Menu labels
    public final void updateLabels()
    {
        // Setup operator mode
        loadOperatorSettings();

        // Main menu
        continueButton.label = new TextLabel(smallFont, "FORTFAHREN");
        restartButton.label = new TextLabel(smallFont, "NEUSTART");
        // Built before readOperatorMode runs, since loadOperatorSettings at the top of this method
        // reads the link properties the later steps use.
        startButton.label = new TextLabel(smallFont, "START");
        optionsButton.label = new TextLabel(smallFont, "OPTIONEN");
        helpButton.label = new TextLabel(smallFont, "HILFE");
        exitButton.label = new TextLabel(smallFont, "ENDE");

        // Options menu
        resetButton.label = new TextLabel(smallFont, "ZUR\u00dcCKSETZEN");

        // Help menu
        controlsButton.label = new TextLabel(smallFont, "STEUERUNG");
        infoButton.label = new TextLabel(smallFont, "INFOS");
        // Help text alignment
        controlsScreen.textBox.alignment = 1;
        instructionsScreen.textBox.alignment = 1;
        rulesScreen.textBox.alignment = 1;

        instructionsButton.label = new TextLabel(smallFont, "ANLEITUNG");
        rulesButton.label = new TextLabel(smallFont, "SPIELREGELN");
        creditsButton.label = new TextLabel(smallFont, "MITWIRKENDE");


        creditsScreen.alignment = 1;
        infoScreen.textBox.alignment = 1;

        // Player count menu

        onePlayerButton.label = new TextLabel(smallFont, "EIN");
        twoPlayerButton.label = new TextLabel(smallFont, "ZWEI");
        threePlayerButton.label = new TextLabel(smallFont, "DREI");
        fourPlayerButton.label = new TextLabel(smallFont, "VIER");

        // Regular offline game menu
        quickMatchButton.label = new TextLabel(smallFont, "SCHNELLES SPIEL");
        clockTurboButton.label = new TextLabel(smallFont, "CLOCK TURBO");
        killerButton.label = new TextLabel(smallFont, "KILLER");
        cricketButton.label = new TextLabel(smallFont, "CRICKET");
        golfButton.label = new TextLabel(smallFont, "GOLF");

        button301.label = new TextLabel(smallFont, "301");
        button501.label = new TextLabel(smallFont, "501");
        button701.label = new TextLabel(smallFont, "701");

    }

    /**
     * Frees memory and loads the title image as background. Soft key flag 4 makes updateMenu close
     * the screen on any key.
     */
    public final void enterTitle()
    {
        // Load the game screen
        Application.freeMemory();
        GameApp.showPartnerLogo = false;
        backgroundImage = null;
        Application.resetTimer();

        // Load the title image
        loadBackground("/title.png");
        backgroundColor = -1;
        softKeyFlags = 0x4;
    }

    // Release the current screen
    public final void unloadScreen()
    {
        // Collects garbage before and after so the screen's memory can be reclaimed before the
        // next screen loads.
        Application.collectGarbage();
        if (currentScreen != null) currentScreen.unload();
        Application.collectGarbage();
    }

    // Release the menu graphics
    public final void unloadResources()
    {
        Application.collectGarbage();
        // The menu sheet's sprites (icons, arrows, dart images) are unusable after this until
        // loadResources runs again.
        menuSheet.release();
        Application.collectGarbage();
        Device.resetKeys();
    }

    /**
     * Background colour 0 is used when there is no background image to draw.
     */
    public final void showMainMenu() { showScreen(mainMenu); backgroundColor = 0; }

    /**
     * Sets softKeyFlags for the entered screen: bit 1 shows ZURÜCK, bit 2 AUSWÄHLEN, bit 8 OK, and
     * bit 4 lets any key close the screen in updateMenu. Later checks override earlier ones, so
     * the help screens end with 1 even though the TextScreen check ran first. Entry is ignored
     * while in game (state 2).
     */
    public final void onScreenEnter(Screen screen)
    {
        if (GameApp.state == 2) return;
        if (screen instanceof MenuList) {
            MenuList menu = (MenuList) screen;
            menu.refresh();
            if (menu == mainMenu)
            {
                // The main menu offers only select and returns to the entry saved in savedIndex;
                // other menus add ZURÜCK and start at their first entry.
                softKeyFlags = 2;
                menu.selectedIndex = menu.savedIndex;
            }
            else
            {
                softKeyFlags = 3;
                menu.selectedIndex = 0;
            }
        }

        // Text screens show select when a game can be continued, otherwise only ZURÜCK.
        if (screen instanceof TextScreen || screen instanceof ScrollText)
        {
            if (continueAvailable)
                softKeyFlags = 2;
            else
                softKeyFlags = 1;
        }

        if (screen instanceof PlayerPicker)
        {
            softKeyFlags = 3;
        }

        // Help screens only offer 'Return'
        if (screen == infoScreen || screen == controlsScreen || screen == instructionsScreen || screen == rulesScreen)
        {
            softKeyFlags = 1;
        }

        // Credits get no soft keys when a game can be continued; the text is rebuilt on every
        // entry so its top padding matches the current height.
        if (screen == creditsScreen)
        {
          if (continueAvailable)
            softKeyFlags = 0;
          else
            softKeyFlags = 1;
          fillCreditsText();
        }

        // Help texts are filled on entry rather than at load, so their long strings are only built
        // when shown.
        if (screen == infoScreen)
            fillInfoText();
        if (screen == controlsScreen)
            fillControlsText();
        if (screen == instructionsScreen)
            fillInstructionsText();
        if (screen == rulesScreen)
            fillRulesText();
        if (screen == dialog)
        {
            // A dialog always offers the confirm key and adds the second key only if a cancel
            // action exists; -1 means none.
            softKeyFlags = 0x2 | (dialogCancelAction == -1 ? 0 : 0x1);
        }
    }

    public final void fillInfoText()
    {
        infoScreen.textBox.clear();
        infoScreen.textBox.addText(smallFont, "\n\nPDC WORLD DARTS\n");

        // The version line comes from the MIDlet-Version application property.
        infoScreen.textBox.addText(smallFont, "CHAMPIONSHIP 2011\n" + ((MIDlet) Application.midlet).getAppProperty("MIDlet-Version") + "\n\n\n");

        infoScreen.textBox.addText(smallFont, "Herausgegeben und entwickelt von Nordlicht Spiele GmbH. Alle Rechte vorbehalten. PDC und PDC WORLD DARTS CHAMPIONSHIP 2011 sind Eigentum der Professional Darts Corporation Ltd. Lizenziert von Matchroom Sport Ltd. Hergestellt unter Lizenz von Nordlicht Spiele GmbH. \u00A9 Die Technologie unterliegt dem Copyright von Sternwarte Software GmbH, 2010. Alle Rechte vorbehalten. \n\n\n\n");

        infoScreen.textBox.addText(smallFont, "WWW.NORDLICHT.EXAMPLE\n\n\n\n");

    }


    public final void fillControlsText()
    {
        controlsScreen.textBox.clear();
        controlsScreen.textBox.addText(smallFont, "\nBewege das Fadenkreuz dorthin, wo dein Pfeil landen soll und dr\u00fccke die Feuertaste. Dr\u00fccke die Feuertaste erneut, um den Ring anzuhalten, wenn er am kleinsten ist, damit dein Wurf perfekte Zielgenauigkeit hat!\n\nMEN\u00dc:\nHoch/2, Runter/8, Links/4, Rechts/6\n\nOPTION W\u00c4HLEN:\nFeuer/5, Linke Taste\n\nZUR\u00DCCK ZUM VORIGEN MEN\u00DC:\nRechte Taste\n\nSPIEL:\n\nFADENKREUZ BEWEGEN:\nHoch/2, Runter/8, Links/4, Rechts/6\n\nWERFEN:\nFeuer/5\n\nWURF ABBRECHEN:\nRechte Taste \n\n");
    }

    /**
     * Builds the multiplayer paragraph by replacing %1, %2 and %3 with the single-player game
     * list, the multiplayer list and the player limit "2". Each marker is two characters long,
     * hence the +2 after each position, and the markers must appear in this order for the
     * substrings to be valid.
     */
    public final void fillInstructionsText()
    {
        instructionsScreen.textBox.clear();
        String newStr = null;

        final String max = "2";
        String sp = "301, 501, 701, Cricket, Killer, Golf und Clock Turbo";
        String mp = "301, 501, 701, Killer und Clock Turbo";

        String str = "MEHRSPIELER\n===========\n\nFordere deine Freunde (oder Gegner) zu spannenden Dart-Wettk\u00e4mpfen heraus. Bei den Spielen %1. %2 k\u00f6nnen bis zu %3 Spieler teilnehmen! Reiche einfach das Handy an den n\u00e4chsten Spieler weiter.\n\n";

        int pos1 = str.indexOf("%1");
        int pos2 = str.indexOf("%2");
        int pos3 = str.indexOf("%3");
        newStr = str.substring(0, pos1) + sp + str.substring(pos1 + 2, pos2) +
                 mp + str.substring(pos2 + 2, pos3) + max + str.substring(pos3 + 2, str.length());

        System.out.println("newStr" + newStr);

        // Fill the game lists and the player limit into the multiplayer text
        instructionsScreen.textBox.addText(smallFont, newStr);
    }

    public final void fillRulesText()
    {
        // Memory is freed before the long rules string is added to the text box.
        Application.freeMemory();
        String localStr;
        rulesScreen.textBox.clear();

        localStr = "\n301 / 501 / 701\n\nAusgehend von 301, 501 oder 701 Punkten, gewinnt ein Spieler, wenn er die Punktzahl auf genau 0 reduziert. Der letzte Dart eines Legs muss entweder ein Double oder den inneren Teil des Bullseyes treffen.\n\n\nCRICKET:\n\nDas Ziel beim Cricket ist es, als Erster alle Cricketzahlen zu treffen und die meisten Punkte zu erreichen. Beim Cricket z\u00e4hlen die Zahlen 15 bis 20 und das Bullseye. Um eine Zahl zu schlie\u00dfen, muss sie dreimal getroffen werden, in einer Runde oder in mehreren Runden. Beim Treffen eines Triples wird die Zahl mit einem Wurf geschlossen, bei einem Single und Double in zwei W\u00fcrfen und bei drei Singles in drei W\u00fcrfen. Die Anzeigentafel z\u00e4hlt die W\u00fcrfe auf alle Nummern auf.\n\nHat man eine Zahl bereits dreimal getroffen und trifft sie erneut, so erh\u00e4lt man die entsprechende Punktzahl (z.B. Triple 20 gewinnt 60 Punkte), bis auch der Gegner diese Zahl dreimal trifft und sie schlie\u00dft. Die Zahl wird dann entfernt. Der Spieler gewinnt, der alle erforderlichen Zahlen und das Bull ge\u00f6ffnet oder geschlossen und mehr Punkte als seine Gegner hat.\n\n\nKILLER:\n\nZu Beginn wirft jeder Spieler einen Pfeil auf das Bullseye. Wer am n\u00e4chsten dran war, beginnt.\n\nJeder Spieler wirft dann auf die Scheibe. Die Zahl, die er trifft, ist die ihm zugeteilte Zahl.\n\nDie Spieler werfen nun abwechselnd auf die ihnen zugeteilten Zahlen. F\u00fcr jeden Treffer auf diese Zahl erh\u00e4lt man ein Leben, zwei Leben, wenn ein Double getroffen wurde und drei Leben bei einem Triple. Sobald ein Spieler 5 Leben hat, wird er der 'Killer', bis jemand ein oder mehr Leben von seinem Punktestand abzieht.\n\nMan muss genau 5 Leben haben, um Killer zu werden, wenn man mehr erzielt, wird der Punktestand um die \u00fcberschrittene Zahl reduziert. Beispiel: Ein Spieler hat 4 Leben und trifft ein Triple seiner Zahl. Mit dem ersten der 3 nun erzielten Leben kommt er auf 5, aber die verbleibenden 2 werden abgezogen, so dass er am Ende 3 Leben hat.\n\nDer Killer kann auf jede der Zahlen der anderen Spieler zielen. Bei jedem Treffer wird die entsprechende Anzahl von Leben vom Punktestand des jeweiligen Spielers abgezogen. Wenn ein Spieler auf unter 0 zur\u00fcckgeworfen wurde, scheidet er aus dem Spiel aus. Beispiel: Wenn ein Spieler 2 Leben hat und ein Killer seinen Triple trifft, dann reduziert sich der Punktestand dieses Spielers auf -1 und er scheidet aus.\n\n\nCLOCK TURBO:\n\nDie Spieler werfen abwechselnd ihre 3 Darts auf die Scheibe. Es wird der Reihe nach von 1 bis zum Bullseye gespielt. Der Spieler, der als erster das Bullseye trifft, gewinnt. Trifft man ein Double, darf man 1 Zahl \u00fcberspringen. Trifft man ein Triple, darf man 2 Zahlen \u00fcberspringen.\n\nGOLF:\n\nWie beim echten Golf, muss jedes Loch mit so wenig W\u00fcrfen wie m\u00f6glich getroffen werden. Der Spieler mit der niedrigsten Punktzahl nach 18 L\u00f6chern gewinnt.\n\nBewertung:\nEin aktueller Gesamtstand wird f\u00fcr jedes gespielte Loch aufgezeichnet und neben der Lochnummer in der jeweiligen Spielerspalte angezeigt.\n\nDer d\u00fcnne \u00e4u\u00dfere Doppelring z\u00e4hlt als ein Loch. Der d\u00fcnne innere Dreifachring z\u00e4hlt als 2 Schl\u00e4ge. Der d\u00fcnne Keil zwischen dem Bullseye und dem Dreifachring z\u00e4hlt als 3 Schl\u00e4ge. Der dicke Keil zwischen Doppel- und Dreifachring z\u00e4hlt als 4 Schl\u00e4ge. Die Zahl \u00fcberhaupt nicht treffen z\u00e4hlt als 5 Schl\u00e4ge. 5 ist die schlechteste Punktzahl, die du bei einem Loch erreichen kannst.\n\nDas Spiel:\nDer erste Spieler beginnt mit ersten Loch, indem er auf die Eins wirft. Der Spieler kann einen, zwei oder alle drei Darts auf das Loch werfen. Egal, wie viele Darts geworfen werden, der ZULETZT geworfene Dart ist derjenige, der z\u00e4hlt. Beispiel: Der Spieler wirft den ersten Dart in den d\u00fcnnen Keil der Eins und erh\u00e4lt 3 Punkte. Mit dem Ergebnis unzufrieden, wirft er die verbleibenden zwei Darts auf den Dreifachring, verfehlt ihn aber. Seine Punktzahl f\u00fcr das Loch ist 5. Der erste Wurf kann nicht gez\u00e4hlt werden, da er weitergespielt hat. Wenn er mit dem ersten Wurf zufrieden gewesen w\u00e4re und die verbleibenden zwei Darts nicht geworfen h\u00e4tte, h\u00e4tte er die 3 Punkte behalten k\u00f6nnen.\n\nDie \u00fcbrigen Spieler spielen nacheinander das erste Loch. Wenn der erste Spieler wieder dran ist, wird das zweite Loch gespielt, indem auf die Zwei geworfen wird. Das Spiel geht immer so weiter, bis alle 18 L\u00f6cher gespielt wurden.";
        rulesScreen.textBox.addText(smallFont, localStr);
    }

    public final void fillCreditsText()
    {
        // Prepends enough blank title-font lines to fill the screen height so the text scrolls in
        // from below: with a height of 200 and a 12-pixel line, 17 newlines are added (200 down to
        // -4).
        int sp = creditsScreen.bounds.height;
        String arr = "";
        // Blank lines so the credits scroll in from below and out at the top
        while (sp > 0)
        {
          sp -= titleFont.getHeight();
          arr += "\n";
        }
        creditsScreen.clear();
        creditsScreen.addText(titleFont, arr);
        creditsScreen.addText(smallFont, "***\n\n");
        creditsScreen.addText(titleFont, "\n\nPDC WORLD DARTS\n");
        creditsScreen.addText(titleFont, "CHAMPIONSHIP 2011\n");
        creditsScreen.addText(smallFont, "\n\n***\n\n\n");
        creditsScreen.addText(smallFont, "ENTWICKELT VON NORDLICHT SPIELE GMBH.");

        creditsScreen.addText(smallFont, "\n\n\n***\n\n\n\n");
        creditsScreen.addText(smallFont, "PRODUCER\n\n");
        creditsScreen.addText(smallFont, "Jonas Berger\n\n\n");
        creditsScreen.addText(smallFont, "CODE\n\n");
        creditsScreen.addText(smallFont, "Paul Richter\nLena Vogt\n\n\n");
        creditsScreen.addText(smallFont, "GRAFIK\n\n");
        creditsScreen.addText(smallFont, "Tim Krause\n\n\n");
        creditsScreen.addText(smallFont, "SOUND\n\n");
        creditsScreen.addText(smallFont, "Paul Richter\n\n\n");
        creditsScreen.addText(smallFont, "KLEEBLATT WERKSTATT\n\n");
        creditsScreen.addText(smallFont, "Eva Schmitt\nNils Hahn\nMara Lenz\n\n\n");
        creditsScreen.addText(smallFont, "DESIGN\n\n");
        creditsScreen.addText(smallFont, "KLEEBLATT WERKSTATT\n\n\n");
        creditsScreen.addText(smallFont, "QUALIT\u00c4TSSICHERUNG\n\n");
        creditsScreen.addText(smallFont, "Mara Lenz\nOle Winter\nIda Brandt\nFinn Keller");
        creditsScreen.addText(titleFont, "\n");
        creditsScreen.addText(smallFont, "***\n\n");
        // The same padding at the end lets the last line scroll off the top before the scroll ends
        // and updateMenu closes the screen.
        creditsScreen.addText(titleFont, arr);
    }

    public final void onButtonPressed(Screen screen, Button button)
    {
        // menuDrawn is set so that action 4, used as the dialog's cancel, returns to the saved
        // main menu entry.
        if (button == moreGamesButton) {
            showOperatorPrompt();
            menuDrawn = true;
        }

        if (screen == mainMenu && button == exitButton) {
            // Confirm action 3 quits; cancel action 4 returns to the menu.
            showDialog("M\u00d6CHTEST DU WIRKLICH BEENDEN?", 3, 4, false);
        }
        if (button == resetButton) {
          // Confirm action 17 deletes the saved games in handleAction.
          showDialog("Alle gespeicherten Spieldaten werden zur\u00FCckgesetzt. Bist du sicher?",17,4,false);
        }

        // Each player count enables its own set of games: one player allows oneLeg but not
        // secondPlayer; three and four players also allow cricket and golf; 501 is disabled for
        // every count.
        if (screen == playerSelectMenu)
        {
            if (button == onePlayerButton)
            {
                playerCount = 1;
                quickMatchButton.enabled = true;
                secondPlayerButton.enabled = false;
                oneLegButton.enabled = true;
                cricketButton.enabled = false;
                button501.enabled = false;
                golfButton.enabled = false;
            }

            if (button == twoPlayerButton)
            {
                playerCount = 2;
                quickMatchButton.enabled = true;
                secondPlayerButton.enabled = true;
                oneLegButton.enabled = false;
                cricketButton.enabled = false;
                button501.enabled = false;
                golfButton.enabled = false;
            }

            if (button == threePlayerButton)
            {
                playerCount = 3;
                quickMatchButton.enabled = true;
                secondPlayerButton.enabled = true;
                oneLegButton.enabled = false;
                cricketButton.enabled = true;
                button501.enabled = false;
                golfButton.enabled = true;
            }

            if (button == fourPlayerButton)
            {
                playerCount = 4;
                quickMatchButton.enabled = true;
                secondPlayerButton.enabled = true;
                oneLegButton.enabled = false;
                cricketButton.enabled = true;
                button501.enabled = false;
                golfButton.enabled = true;
            }


        }

        // Select the game and start it
        if (screen == gameSelectMenu)
        {
            // The chosen game is mapped to its record store index: 501 shares index 0 with quick
            // match, and golf uses 9.
            Application.autoResume = false;
            if (button == quickMatchButton)
            {
                selectedGameIndex = 0;
            }
            else if (button == clockTurboButton)
            {
                selectedGameIndex = 2;
            }
            else if (button == killerButton)
            {
                selectedGameIndex = 3;
            }
            else if (button == cricketButton)
            {
                selectedGameIndex = 4;
            }
            else if (button == golfButton)
            {
                selectedGameIndex = 9;
            }
            else if (button == button701)
            {
                selectedGameIndex = 7;
            }
            else if (button == button301)
            {
                selectedGameIndex = 6;
            }
            else if (button == button501)
            {
                selectedGameIndex = 0;
            }

            // Check whether there's a game in progress in the currently selected game mode
            if (playerCount == 1) {
              // The flag is cleared, then set only if the store opens. With createIfNecessary
              // false, MIDP's openRecordStore throws RecordStoreNotFoundException for a missing
              // store, which the empty catch leaves as "no saved game".
              GameApp.savedGameExists = false;
              RecordStore gameStore = null;
              try
              {
                gameStore = RecordStore.openRecordStore(gameStoreNames[selectedGameIndex], false);
                if (gameStore != null)
                {
                    GameApp.savedGameExists = true;
                    gameStore.closeRecordStore();
                }
              }
              catch (Exception ex) { }
            }
            // Confirm message box if we have an offline game already in progress
            if (GameApp.savedGameExists && playerCount == 1) {
                // Confirm action 5 starts a new game over the saved one (soft key NEU), and cancel
                // action 6 loads the saved game (soft key FORTSETZEN).
                showDialog("WENN DU EIN NEUES SPIEL STARTEST, WIRD DEIN FORTSCHRITT GEL\u00d6SCHT!!\n\nM\u00d6CHTEST DU FORTFAHREN ODER EIN NEUES SPIEL STARTEN? ", 5, 6, false);
            } else {
              // Without a saved single-player game, action 16 goes straight to figure selection.
              handleAction(16);
            }

        }
    }

    /**
     * The player count is applied before and after GameApp.setState(2) switches into game mode.
     */
    public final static void startSelectedGame() {
        GameApp.gameScreen.setPlayerCount(playerCount);
        GameApp.setState(2);
        GameApp.gameScreen.setPlayerCount(playerCount);
    }

    // Scroll a text screen with up/down keys when its text is taller than the screen
    public static final void scrollTextScreen(TextScreen i)
    {
        // Scrolls only when the text is taller than the screen. The speed is 128.0 in 16.16 fixed
        // point (8388608) times Device.scaleFactor, multiplied by the frame time.
        if (i.textBox.contentBounds.height > i.bounds.height)
        {
            final int q = FixedMath.mul(8388608, Device.scaleFactor);
            int delta = FixedMath.mul(Application.frameTimeFixed, q);

            if (Device.isKeyDown(1))
                i.textBox.scroll(delta);
            else
                if (Device.isKeyDown(8))
                    i.textBox.scroll(-delta);

            // The scroll bar shows the negated scrollY, since scrolling moves the text up with a
            // negative offset.
            i.scrollBar.setPosition(-i.textBox.scrollY);
        }
    }

    public final void updateMenu()
    {
        // In the splash state only the splash logic runs; menu keys and animations wait until the
        // menu is entered.
        if (GameApp.state == 0)
        {
            updateSplash();
            return;
        }


        // The two direction keys start the main menu slide one way or the other; paint then
        // animates it back to rest.
        if (Device.isKeyPressed(1 << 1))
        {

            scrollState = 1;

        }
        if (Device.isKeyPressed(1 << 2))
        {

            scrollState = 3;

        }

        // Advance the dart flight animation
        scrollOffset += FixedMath.mul(Application.frameTimeFixed, 1048576);

        // Keeps scrollOffset in 0 to (frameCount - 1) << 16 by adding or subtracting the span plus
        // one. With 4 frames the limit is 196608, so 200000 becomes 3391, which is frame 0.
        while (scrollOffset < 0)
            scrollOffset += ((dartFlightImage.frameCount - 1) << 16) + 1;

        while (scrollOffset > ((dartFlightImage.frameCount - 1) << 16))
            scrollOffset -= ((dartFlightImage.frameCount - 1) << 16) + 1;

        // As long as no screen transition is running
        if (Menu.transitioning == false)
        {

            // Update blink animation
            animTimer += Application.frameTimeMs;
            // Toggles blinkPhase every 500 ms, carrying the remainder so the rhythm does not
            // drift.
            if (animTimer > 500)
            {
                animTimer -= 500;
                blinkPhase = !blinkPhase;
            }

            // Any key leaves screens that allow it
            if ((softKeyFlags & 4) != 0)
            {
                // The mask passed here covers the device's keys, so any of them leaves a screen
                // that has flag 4 set.
                if (Device.isKeyPressed(1048575))
                    closeScreen(true);
            }

            // Update scrolling text and credits screens
            if (Menu.currentScreen instanceof TextScreen)
                scrollTextScreen((TextScreen)Menu.currentScreen);

            // Credits scroll upward at 32.0 in fixed point times the scale factor per unit of
            // frame time; scroll returns false at the end and the screen then closes.
            if (Menu.currentScreen == creditsScreen)
            {
                ScrollText menu = (ScrollText)Menu.currentScreen;
                int sp = FixedMath.mul(2097152, Device.scaleFactor);
                if (menu.scroll(-FixedMath.mul(Application.frameTimeFixed, sp)) == false)
                    closeScreen(true); // leave at end of credits
            }

        }

        // The base menu update runs after this class's additions, every frame including during
        // transitions.
        super.updateMenu();
    }


    /**
     * With a splash image shown, any key swaps in the menu background and enters the menu, and
     * resetKeys stops that key press from also acting in the menu. With no image the menu is
     * entered at once.
     */
    public final void updateSplash()
    {
        if (backgroundImage != null)
        {
            // Update splash timer
            animTimer += Application.frameTimeMs;
            // Wraps animTimer every 500 ms; paint shows the prompt while it exceeds 250, so the
            // prompt blinks at half duty.
            if (animTimer > 500)
            {
                animTimer -= 500;
            }

            // Any key press leaves the splash screen
            if (Device.isKeyPressed(1048575))
            {
                backgroundImage = null;
                loadBackground("/menu_bg.png");

                // Start menu system
                GameApp.enterMenu();

                Device.resetKeys();
            }
        }
        else
            GameApp.enterMenu();
    }



    public final void handleAction(int button)
    {
        // The base class handles the action first; the cases below add this game's effects.
        super.handleAction(button);

        switch (button)
        {
            // Action 3 quits, used by the exit dialog and after the link opens in operator mode 1.
            case 3:
                Application.quit();
                return;

            case 4:
                // Action 4 is a dialog cancel; after the main menu has been drawn it only restores
                // the main menu selection.
                if (menuDrawn)
                {
                    mainMenu.selectedIndex = mainMenu.savedIndex;
                    return;
                }
                break;

            // New game chosen over a saved one
            case 5:
              // Action 5 (new game over a saved one) closes the dialog and falls through into case
              // 16.
              GameApp.savedGameExists = false;
              closeScreen(true);
              // falls through to case 16

            case 16:
                // Action 16 deletes the selected game's saved store (a missing store is ignored),
                // creates the game screen if needed, and opens figure selection. The picker gets
                // at least 2 players, so a single player still picks two figures.
                GameApp.savedGameExists = false;
                try {
                  RecordStore.deleteRecordStore(gameStoreNames[selectedGameIndex]);
                } catch (Exception ex) {
                  
                }
                
                if (GameApp.gameScreen == null) GameApp.gameScreen = new GameScreen();
                GameApp.gameScreen.setPlayerCount(playerCount);
                PlayerPicker.playerCount = (playerCount > 1) ? playerCount : 2;
                openScreen(figureSelection, true);
                return;

            // Load a saved single player game
            case 6:
                // Action 6 switches to the game first, then reads record 1 of the selected game's
                // store into the game screen through a DataInputStream.
                startSelectedGame();
                RecordStore str;
                  try
                  {
                    str = RecordStore.openRecordStore(gameStoreNames[selectedGameIndex], false);
                    if (str != null)
                     {
                         byte[] data = null;
                         ByteArrayInputStream byteInput = null;
                         DataInputStream dataInput = null;
                         try
                         {
                             data = str.getRecord(1);
                             byteInput = new ByteArrayInputStream(data);
                             dataInput = new DataInputStream(byteInput);
                             GameApp.gameScreen.load(dataInput);
                         }
                         catch(Exception ex)
                         {
                             // On a read failure the store is closed here and the closing call
                             // below runs again, whose exception the outer empty catch absorbs.
                             str.closeRecordStore();
                         }
                         finally
                         {
                             // If getRecord failed, byteInput is still null and close throws,
                             // which this catch absorbs.
                             try { byteInput.close(); dataInput.close(); } catch (Exception ex) { }
                         }
                         str.closeRecordStore();
                     }
                  } catch (Exception ex) { }
            // The game starts whether or not the load succeeded.
            GameApp.gameScreen.start();
            return;

            // Start a new single player game
            case 7:
                startSelectedGame();
                return;

            case 8:
                GameApp.enterMenu();
                return;

            case 9:
                // Actions 9 and 10 set or clear onlineMode before returning to the main menu.
                onlineMode = true;
                Application.freeMemory();
                showMainMenu();
                return;

            case 10:
               onlineMode = false;
               showMainMenu();
               return;

            case 11:
                // Action 11 returns to the menu only while the game screen is current; otherwise
                // it has no effect here.
                if (Menu.currentScreen == GameApp.gameScreen)
                {
                  GameApp.enterMenu();
                  return;
                }
                break;

            // Operator requested get more games prompt
            case 12: {
              // Action 12 confirms the link prompt and opens the URL.
              connectPending = true;
              connectOperatorUrl();
              return;
            }

            // User canceled out of getmoregames
            case 13:
              // Action 13 returns to the main menu; the break leads to the end of the method.
              showMainMenu();
            break;

            case 17: { // clear all saved games
              // Action 17 deletes each named store separately, so a missing store does not stop
              // the rest.
              GameApp.savedGameExists = false;
              try { RecordStore.deleteRecordStore("QuickMatch");} catch (Exception e) {}
              try { RecordStore.deleteRecordStore("ATC");} catch (Exception e) {}
              try { RecordStore.deleteRecordStore("Killer");} catch (Exception e) {}
              try { RecordStore.deleteRecordStore("Cricket");} catch (Exception e) {}
              try { RecordStore.deleteRecordStore("PhotoKiller");} catch (Exception e) {}
              try { RecordStore.deleteRecordStore("301");} catch (Exception e) {}
              try { RecordStore.deleteRecordStore("701");} catch (Exception e) {}
              try { RecordStore.deleteRecordStore("RTW");} catch (Exception e) {}
              try { RecordStore.deleteRecordStore("Golf");} catch (Exception e) {}
              return;
            }

            default:
                break;
        }
    }

    /**
     * On success in mode 1 the game quits; in other modes it stays. If the request fails and a
     * message is configured, the wrapped message is shown with OK. An exception here is printed
     * and the game quits.
     */
    private void connectOperatorUrl() {
       try {
        System.out.println("Attempting to connect to: " + operatorUrl);
        if (openUrl(operatorUrl)) {
          if (operatorMode == 1) {
            System.out.println("Connected OK, quitting...");
            handleAction(3);
          }
        } else if (operatorMessage != null && operatorMessage.length() != 0) {
          System.out.println("Failed to connect, showing error message...");
          showOperatorMessage(false);
        }
       } catch (Exception e) {
         System.out.println("Exception reading app property: " + e);
         handleAction(3);

        }
    }


    /**
     * Modes 1 and 2 ask first when a prompt is configured, and otherwise connect at once through
     * action 12. Mode 3 only shows the message; mode 0 does nothing.
     */
    private void showOperatorPrompt() {
    // Show the prompt (and a cancel button if required)
        if (operatorMode == 1 || operatorMode == 2) {
          if (operatorPrompt == null || operatorPrompt.length() == 0) {
            handleAction(12);
          } else {
            // The dialog is opened with empty text, then its text is replaced by the prompt in the
            // selected font and laid out again. Confirm 12 opens the link; cancel 4 returns.
            showDialog("" , 12, 4, true);
            dialog.clear();
            dialog.addText(selectedFont, operatorPrompt);
            dialog.layoutText();
          }
        } else if (operatorMode == 3) {
          showOperatorMessage(false);
       }
    }


    // Update menu item layout
    public final void layoutMenuItems(int state)
    {
        // Starts button animations for the current layout state and sets timer 1 to the time the
        // last one ends, so the transition waits for them.
        super.layoutMenuItems(state);

        if (GameApp.state != 2)
        {
            // The main menu keeps its selection and needs no button animation
            if (Menu.currentScreen == mainMenu)
            {
                // The main menu uses its own slide in paint, so it only restores its saved entry
                // and ends the timer at once.
                mainMenu.selectedIndex = mainMenu.savedIndex;
                setTimer(1, 0);
                return;
            }

            switch(state)
            {
                // Buttons animate one after another from the top
                case 0:
                {
                    // State 0 starts each button 125 after the previous one, for 250 each; with 4
                    // buttons the timer is 3 * 125 + 250 = 625. An empty list would give a timer
                    // of 125.
                    if (Menu.currentScreen instanceof MenuList)
                    {
                        MenuList buttonListMenu = (MenuList)Menu.currentScreen;
                        buttonListMenu.layoutButtons();
                        int i;
                        for (i = 0; i < buttonListMenu.buttons.size(); ++i)
                        {
                            Button button = (Button)buttonListMenu.buttons.elementAt(i);
                            animateButton(button, 17, i * 125, 250, 0);
                        }
                        setTimer(1, (i - 1) * 125 + 250);
                    }
                    else
                        setTimer(1, 0);
                    break;
                }

                // Buttons animate outwards from the selected one
                case 2:
                {
                    if (Menu.currentScreen instanceof MenuList)
                    {
                        MenuList buttonListMenu = (MenuList)Menu.currentScreen;
                        buttonListMenu.layoutButtons();
                        // State 2 starts at the selected button, which also gets the dart flight
                        // width as an extra value, and spreads outward by distance. steps is the
                        // larger distance to either end: with 5 buttons and selection 1, max(1, 4)
                        // = 4 gives a timer of 750.
                        int steps = FixedMath.max(buttonListMenu.selectedIndex, buttonListMenu.buttons.size() - buttonListMenu.selectedIndex);
                        for (int i = 0; i < buttonListMenu.buttons.size(); ++i)
                        {
                            Button button = (Button)buttonListMenu.buttons.elementAt(i);
                            if (i == buttonListMenu.selectedIndex)
                                animateButton(button, 34, 0, 250, dartFlightImage.getWidth(0));
                            else
                                animateButton(button, 34, FixedMath.abs(i - buttonListMenu.selectedIndex) * 125, 250, 0);
                        }
                        setTimer(1, steps * 125 + 250);
                    }
                    else
                        setTimer(1, 0);
                    break;
                }

                // Buttons animate one after another from the bottom
                case 3:
                {
                    if (Menu.currentScreen instanceof MenuList)
                    {
                        MenuList buttonListMenu = (MenuList)Menu.currentScreen;
                        buttonListMenu.layoutButtons();
                        int i;
                        for (i = 0; i < buttonListMenu.buttons.size(); ++i)
                        {
                            Button button = (Button)buttonListMenu.buttons.elementAt(i);
                            // State 3 reverses state 0, so the bottom button starts first and the
                            // top one last.
                            animateButton(button, 33, (buttonListMenu.buttons.size() - i - 1) * 125, 250, 0);
                        }
                        setTimer(1, (i - 1) * 125 + 250);
                    }
                    else
                      setTimer(1, 0);
                    break;
                }

                default:
                    break;
            }
            return;
        }

        // In game, every state except 1 sets a 250 timer and notifies the game screen of the
        // transition.
        if (state != 1)
        {
            setTimer(1, 250);
            GameApp.gameScreen.onTransition();
        }
    }


    /**
     * Maps a main menu position to the large label in paintMainMenu. When the link is off the menu
     * has 5 entries, so position 4 is the exit button; getMoreGamesLabel then returns "ENDE" to
     * match.
     */
    final String getMenuLabel(int menuIndex) {
      switch(menuIndex) {
        case START_INDEX: return "START";
        case OPTIONS_INDEX: return "OPTIONEN";
        case HELP_INDEX: return "HILFE";
        case 3: return "INFOS";
        case MOREGAMES_INDEX: return getMoreGamesLabel();
        case 5: return "ENDE";
      }
      return "";
    }
    /**
     * Reads the menu label straight from the properties, without the upper-casing done in
     * loadOperatorSettings.
     */
    public final String getMoreGamesLabel() {
        if (operatorMode == 0)
          return "ENDE";
        else {
          String label = getOperatorProperty("Operator-Menu");
          return (label != null) ? label : getOperatorProperty("GameLinkName");
        }
    }

    public final void paint(Graphics g)
    {
        // Lets the main menu selection wrap from the last entry to the first and back, matching
        // the circular icon strip.
        mainMenu.wrapSelection = true;
        if (GameApp.state == 1)
        {
            // Blank out the background
            if (backgroundImage != null)
            {
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                paintBackground(g);
            }


            if (Menu.currentScreen == mainMenu) {

              // menuDrawn records that the main menu has been shown at least once; action 4 checks
              // it.
              if (!menuDrawn) menuDrawn = true;

              // Scroll menu animation
              if (scrollState < 2) {
                    // While scrollState is 1 the icons move right by scrollStep until scaleX(40),
                    // then the state returns to 2; state 3 mirrors this to the left.
                    if (scrollAnim < Device.scaleX(40))
                        scrollAnim += scrollStep;
                    else {
                        scrollState++;
                        scrollAnim=0;
                    }
              } else if (scrollState > 2) {
                    if (scrollAnim > - Device.scaleX(40)) {
                        scrollAnim -= scrollStep;
                    } else {
                        scrollState--;
                        scrollAnim=0;
                    }
              }
              paintMainMenu(g);
            } else {
              super.paint(g);
            }


            // Other menu lists get the dart markers around their selected button.
            if (Menu.currentScreen != mainMenu && Menu.currentScreen != null)
            {
              if (Menu.currentScreen instanceof MenuList)
                paintSelection(g, (MenuList)Menu.currentScreen , null, null);
            }

            // Draw title for certain screens
            if ((Menu.currentScreen != null && Menu.currentScreen instanceof MenuList) ||
                (Menu.currentScreen == infoScreen || Menu.currentScreen == controlsScreen || Menu.currentScreen == instructionsScreen || Menu.currentScreen == rulesScreen || Menu.currentScreen == creditsScreen || Menu.currentScreen == figureSelection))
            {
                // Only the main menu draws the title image, centred horizontally at the top.
                if ((Menu.currentScreen != figureSelection && Menu.currentScreen != tournamentMenu && Menu.currentScreen != gameSelectMenu)) {
                    if (Menu.currentScreen == mainMenu) {
                      int menuTitleX = Device.width - menuTitleImage.getWidth(0);
                      menuTitleImage.draw(g, 0, menuTitleX / 2, 0);
                    }
                }

                // Center the current menu options header text
                String titleText = "";
                if (Menu.currentScreen == infoScreen) titleText = "INFOS";
                else if (Menu.currentScreen == controlsScreen) titleText = "STEUERUNG";
                else if (Menu.currentScreen == instructionsScreen) titleText = "\nANLEITUNG\n\n";
                else if (Menu.currentScreen == rulesScreen) titleText = "SPIELREGELN";
                else if (Menu.currentScreen == creditsScreen) titleText = "MITWIRKENDE";
                else if (Menu.currentScreen == mainMenu) titleText = "HAUPTMEN\u00dc";
                else if (Menu.currentScreen == optionsMenu) titleText = "OPTIONEN";
                else if (Menu.currentScreen == helpMenu) titleText = "HILFE";
                else if (Menu.currentScreen == continueMenu) titleText = "$menu.continue.title$";
                else if (Menu.currentScreen == playerSelectMenu) titleText = "SPIELERAUSWAHL";
                else if (Menu.currentScreen == gameSelectMenu) titleText = "SPIELAUSWAHL";
                else if (Menu.currentScreen == figureSelection) titleText = "FIGURENAUSWAHL";

                // The tournament title is drawn as two centred lines at y 0 and 10; the main menu
                // and game select menu get no text title.
                if (Menu.currentScreen == tournamentMenu) {
                  titleFont.draw(g, "TURNIER", (Device.width - titleFont.getWidth("TURNIER")) / 2, 0, Device.clipRect);
                  titleFont.draw(g, "AUSWAHL", (Device.width - titleFont.getWidth("AUSWAHL")) / 2, 10, Device.clipRect);
                } else if (Menu.currentScreen != mainMenu && Menu.currentScreen != tournamentMenu && Menu.currentScreen != gameSelectMenu)
                  titleFont.draw(g, titleText, (Device.width - titleFont.getWidth(titleText)) / 2, 1, Device.clipRect);
            }

            // The figure selector may hide the soft keys
            if (Menu.currentScreen != figureSelection || figureSelection.fullScreen == false)
                paintSoftKeys(g);
        }
        else if(GameApp.state == 0)
        {
          // The splash background blends between the two colours by GameApp.stateTime.
          backgroundColor = ColorUtil.lerp(GameApp.stateTime, 0, 0xffffff);
          g.setColor(backgroundColor);
          g.fillRect(0, 0, Device.width, Device.height);
          if (backgroundImage == null)
          {
            // The partner logo or title image is loaded on demand the first time the splash is
            // painted.
            if (GameApp.showPartnerLogo)
              loadBackground("/plr1logo.png");
            else
              loadBackground("/title.png");
          }

          // Prepare to draw the splash screen image
          final int dx = (Device.width - backgroundImage.getWidth()) >> 1;
          final int dy = (Device.height - backgroundImage.getHeight()) >> 1;

          // Split distance shrinks as the splash time passes
          final int scale = 65536 - FixedMath.min(FixedMath.mul(GameApp.stateTime, 98304), 65536);

          // Converts the image width to fixed point, negating around the shift so negative values
          // shift as magnitudes.
          final int width = (backgroundImage.getWidth() < 0 ? -(-backgroundImage.getWidth() << 16) : backgroundImage.getWidth() << 16);

          final int scaleOffset = FixedMath.mul(width, FixedMath.mul(32768, scale));
          // offX is half the width times scale, truncated toward zero: a 100-pixel image at scale
          // 0.25 gives 12, and at scale 0 the halves meet.
          final int offX = (scaleOffset < 0 ? -(-scaleOffset >> 16) : scaleOffset >> 16);

          // Draw each half of the image moved apart
          g.setClip(0, 0, Device.width / 2, Device.height);
          Sprite.clipChanged = true;
          g.drawImage(backgroundImage, dx + offX, dy, Graphics.TOP | Graphics.LEFT);
          g.setClip(Device.width / 2, 0, Device.width / 2, Device.height);
          Sprite.clipChanged = true;
          g.drawImage(backgroundImage, dx - offX, dy, Graphics.TOP | Graphics.LEFT);

          // Flashing prompt
          g.setClip(Device.clipRect.x, Device.clipRect.y, Device.clipRect.width, Device.clipRect.height);
          Sprite.clipChanged = true;
          // The prompt shows only in the second half of each 500 ms cycle of animTimer, so it
          // blinks.
          if (animTimer > 250)
          {
            short textWidth = selectedFont.getWidth("TASTE DR\u00DCCKEN");
            selectedFont.draw(g, "TASTE DR\u00DCCKEN", (Device.width - textWidth) / 2, Device.scaleY(290), Device.clipRect);
          }
        }
        else if (GameApp.state == 2)
        {
          // During a transition the stored image of the outgoing screen is drawn at the transition
          // screen's origin, then the origin moves by the transition offset for the current
          // screen. Both translations are undone after painting so later drawing is unshifted.
          if (Menu.transitioning) {

                        g.translate(transitionScreen.bounds.x, transitionScreen.bounds.y);
                        try {
                            g.drawRegion(transitionImage,
                                    transitionRect.x,
                                    transitionRect.y,
                                    transitionRect.width,
                                    transitionRect.height,
                                    0,
                                    transitionRect.x, transitionRect.y,
                                    Graphics.TOP | Graphics.LEFT);

                        } catch (Exception e) {}
                        g.translate(transitionOffsetX, transitionOffsetY);
                    }
          Menu.currentScreen.paint(g);
          if (Menu.transitioning) {
                  g.translate(-transitionOffsetX, -transitionOffsetY);
                  g.translate(-transitionScreen.bounds.x, -transitionScreen.bounds.y);
          }
        }

    }


    public final void paintBackground(Graphics g)
    {
        // Restores a full clip if a sprite draw changed it.
        if (Sprite.clipChanged)
        {
            g.setClip(0, 0, Device.width * 2, Device.height * 2);
            Sprite.clipChanged = false;
        }

        // Vertical colour gradient
        for (int y=0; y< Device.height; y++)
        {
            // Obtain interpolant
            int fY = y<<16;
            int fH = Device.height<<16;
            // t is y / height in 16.16 fixed point: on a 320-pixel screen row 160 gives 32768,
            // halfway between the two colours.
            final int t = FixedMath.div(fY, fH);

            g.setColor(ColorUtil.lerp(t, 3819112, 11975368));
            g.fillRect(0, 0+y, Device.width, 1);
        }
    }

    // Main menu roll animation
    public final void paintMainMenu(Graphics g)
    {
        // Side icons are spaced a sixth of the width plus 2 apart.
        final int itemMarginX = Device.width / 6 + 2;

        int itemIndex = 0, alt = 0;
        int size = mainMenu.buttons.size();
        int itemIndexOSDwindow = 0;
        // hiex is -1 when every button has an icon; otherwise index size - 1 is skipped by moving
        // to the next icon.
        int hiex = (mainMenu.buttons.size() == menuIcons.length) ? -1 : size-1;

        try {
            // Draws five slots for positions -2 to +2 around the selection, the middle one large
            // with its label.
            for (int i = 0; i < 5; i++)
            {
                itemIndex = i-2;
                alt = 0;
                int offset = 0;
                if (scrollState == 2) {
                    // Indexes wrap around the menu: with 6 entries and selection 0, slot 0 shows
                    // entry (0 - 2 + 6) % 6 = 4. During a slide the window is offset by one in the
                    // slide's direction.
                    itemIndexOSDwindow = ((mainMenu.selectedIndex + itemIndex + size) % size);
                } else  if (scrollState < 2) {
                     itemIndexOSDwindow = ((mainMenu.selectedIndex + itemIndex + size + 1) % size);
                } else {
                     itemIndexOSDwindow = ((mainMenu.selectedIndex + itemIndex + size -1) % size);
                }

                if (itemIndexOSDwindow==hiex) {
                    itemIndexOSDwindow+=1;
                }

                // The centre icon is centred horizontally using half its frame-0 width.
                if (2 == i) {
                  int offsetX = menuIcons[itemIndexOSDwindow].getWidth(0) >> 1;
                  offset = (Device.width >> 1) - offsetX;
                }


                // At rest the centre slot draws the large frame 0 and its label above the screen
                // middle; during a slide it is drawn small like the others.
                if (2 == i && scrollState == 2) {
                    menuIcons[itemIndexOSDwindow].draw(g, 0,offset, Device.scaleY(170));
                    titleWidth = titleFont.getWidth(getMenuLabel(itemIndexOSDwindow));
                    titleX = (Device.width - titleWidth) >> 1;

                    titleFont.draw(g, getMenuLabel(itemIndexOSDwindow), titleX, (Device.height >> 1) - titleFont.getHeight()*2, Device.clipRect);
                } else {
                    int margin = 0;
                    if (i < 2) margin = 4;
                    // Side icons use frame 1, are centred on their slot, and get 4 more pixels of
                    // left shift on the left side; scrollAnim moves them all together.
                    int offsetY = (menuIcons[itemIndexOSDwindow].getWidth(1) >> 1) + margin;
                    menuIcons[itemIndexOSDwindow].draw(g, 1,itemMarginX*(i+1) - offsetY + scrollAnim, Device.scaleY(180));
                }

            }

           // The arrows sit 4 pixels from each edge, vertically centred on the screen; exceptions
           // in this method are swallowed so a bad frame skips drawing.
           leftArrowImage.draw(g, 0, 4, (Device.height >> 1) - (rightArrowImage.getHeight(0) >> 1));
           rightArrowImage.draw(g, 0, Device.width - (rightArrowImage.getWidth(0)+4), (Device.height >> 1) - (rightArrowImage.getHeight(0) >> 1));
        } catch (Exception e) {}
    }

    // Dart marker around the selected button
    public final void paintSelection(Graphics g, MenuList list, String itemType, Font font)
    {
        // The list must have a button at selectedIndex, or elementAt throws.
        Vector v = list.buttons;
        Button button = ((Button)v.elementAt(list.selectedIndex));
        final Rect bounds = button.bounds;

        if (Sprite.clipChanged)
        {
          g.setClip(0, 0, Device.width * 2, Device.height * 2);
          Sprite.clipChanged = false;
        }

            // The integer frame is scrollOffset with the fraction dropped, so it stays in 0 to
            // frameCount - 1.
            int animeFrame = (scrollOffset < 0 ? -(-scrollOffset >> 16) : scrollOffset >> 16);

            // The flight is drawn left of the button and the tip right of it, each centred on the
            // button's height.
            dartFlightImage.draw(g, animeFrame, bounds.x - dartFlightImage.getWidth(animeFrame) - 1,
                              bounds.y + (bounds.height - dartFlightImage.getHeight(animeFrame)) / 2 - 1);
            dartTipImage.draw(g, 0, bounds.x + bounds.width + 1,
                              bounds.y + (bounds.height - dartTipImage.getHeight(0)) / 2);
        }


    // Render soft keys
    public final void paintSoftKeys(Graphics g)
    {
        // Soft keys are drawn only in soft key state 1, over a bar one small-font line tall at the
        // bottom.
        if (softKeyState != 1) return;
        int ox = 0, oy = 0;
        if (Sprite.clipChanged)
        {
          g.setClip(0, 0, Device.width * 2, Device.height * 2);
          Sprite.clipChanged = false;
        }
        short height = smallFont.getHeight();
        g.setColor(0x8C0000);
        g.fillRect(0, Device.height - height, Device.width, height);


        if (Menu.currentScreen == dialog)
        {
            // Without a cancel action only OK is shown; confirm 5 with cancel 6 is the saved-game
            // dialog (NEU and FORTSETZEN); other dialogs get JA and NEIN.
            if (dialogCancelAction == -1) {
                drawSoftKey(g, 0, "OK", 13, height, 0, 0);
            }
            else if (dialogCancelAction == 6 && dialogConfirmAction == 5)
            {
                drawSoftKey(g, 0, "NEU", 13, height, 0, 0);
                drawSoftKey(g, 1, "FORTSETZEN", 13, height, 0, 0);
            }
            else {
                drawSoftKey(g, 0, "JA", 13, height, 0, 0);
                drawSoftKey(g, 1, "NEIN", 13, height, 0, 1);
            }
        }
        else if (Menu.currentScreen == tournamentMenu)
        {
            MenuList list = (MenuList)Menu.currentScreen;
            // Show 'Return' option if applicable
            if ((softKeyFlags & 1) != 0) drawSoftKey(g, 1, "ZUR\u00DCCK", 13, height, 0, 2);

            // Show select button if current item needs it
            if ((softKeyFlags & 2) != 0 && isActive(list.selectedIndex)) drawSoftKey(g, 0, "AUSW\u00c4HLEN", 13, height, 0, 0);
        }
        else
        {
            // Show 'Return' option if applicable
            if ((softKeyFlags & 1) != 0) drawSoftKey(g, 1, "ZUR\u00DCCK", 13, height, 0, 2);
            if ((softKeyFlags & 2) != 0) drawSoftKey(g, 0, "AUSW\u00c4HLEN", 13, height, 0, 0);
            if ((softKeyFlags & 8) != 0) drawSoftKey(g, 0, "OK", 13, height, 0, 0);
        }


    }


    /**
     * Draws a label centred horizontally at y; flags bit 0x100 adds a left arrow and 0x200 a right
     * arrow, both vertically centred on the text, switching frames with blinkPhase.
     */
    public final static void paintCenteredLabel(Graphics g, Font f, String str, int y, int flags)
    {

        final short width = f.getWidth(str);
        final short height = f.getHeight();
        int dxm = 0;
        final int w = width + dxm;
        final int x = (Device.width - w) >> 1;
        f.draw(g, str, (short)x, (short)y, Device.clipRect);

        // Draw cursor markers symmetrically around text.
        final int ldx = x - leftArrowImage.getWidth(0), lby = y + ((height - leftArrowImage.getHeight(0)) >> 1);
        if ( (flags & 0x100)  > 0) leftArrowImage.draw(g, blinkPhase ? 0 : 1, ldx, lby);
        final int rdx = x + w, rby = y + ((height - rightArrowImage.getHeight(0)) >> 1);
        if ((flags & 0x200) > 0) rightArrowImage.draw(g, blinkPhase ? 0 : 1, rdx, rby);
    }

    // Setup layout for Get More Games
    private void readOperatorMode() {
        // Check if we have an operator mode setting
        
        String __operatorMode = ((MIDlet) Application.midlet).getAppProperty("Operator-Mode");
        // The first digit found decides the mode, checked in the order 0, 1, 2, 3, so "10" gives
        // 0. Without Operator-Mode, a GameLinkEnabled value containing "true" in one of three
        // spellings gives mode 2.
        if (__operatorMode != null) {
          if (__operatorMode.indexOf("0") != -1) {
            operatorMode = 0;
          } else if (__operatorMode.indexOf("1") != -1) {
            operatorMode = 1;
          } else if (__operatorMode.indexOf("2") != -1) {
            operatorMode = 2;
          } else if (__operatorMode.indexOf("3") != -1) {
            operatorMode = 3;
          }
        } else {
          String __GameLinkMode = ((MIDlet) Application.midlet).getAppProperty("GameLinkEnabled");
          if (__GameLinkMode != null) {
            if (__GameLinkMode.indexOf("TRUE") != -1 ||
                __GameLinkMode.indexOf("True") != -1 ||
                __GameLinkMode.indexOf("true") != -1) {
              operatorMode = 2;
            }
          }
        }

        // Enabled modes need a non-empty menu label and URL; otherwise the mode falls back to 0
        // and no link entry is added. The logo name defaults to gmg.png.
        if (operatorMode != 0) {
          loadOperatorSettings();

          // Operator logo file name
          operatorLogo = getOperatorProperty("Operator-Logo");
          if (operatorLogo == null) operatorLogo = "gmg.png";
          if ((operatorMode == 1) || (operatorMode == 2) || (operatorMode == 3)) {
  		       if ((operatorMenuLabel == null) || (operatorUrl == null)
  		        || (operatorMenuLabel.length() == 0) || (operatorUrl.length() == 0)) {
  		         System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
  			       operatorMode = 0;
            } else {
              // Enable the get more games menu entry
              moreGamesButton.label = new TextLabel(selectedFont, operatorMenuLabel);
              // Added to the main menu between info and exit, because loadResources calls this
              // method between those additions.
              mainMenu.addButton(moreGamesButton);
            }
          }
        }
    }

}
