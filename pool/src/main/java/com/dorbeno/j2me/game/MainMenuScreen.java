/*
 * Drives the pool game's front-end menu canvas. It loads fonts and sprite sheets, builds static
 * focus groups of text items, and routes item picks and dialog commands to game start, save
 * deletion, help screens and an optional operator link. loadResources must run before anything
 * else touches the static items, fonts or sprites, because it creates their labels and assembles
 * the menus. pushClip prepares each screen as it is shown, onItemAction and handleCommand move
 * between screens through the SceneCanvas stack, and setState queues entry and exit effects.
 * onHidden advances timers and scrolling by the frame delta, render draws the gradient, menu bars
 * and soft-key labels, and save and load persist the static unlock state.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.graphics.ClipState;
import com.dorbeno.j2me.lib.graphics.GameCanvas;
import com.dorbeno.j2me.lib.graphics.GraphicsUtil;
import com.dorbeno.j2me.lib.graphics.FontLoader;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.text.TextFont;
import com.dorbeno.j2me.lib.text.item.Drawable;
import com.dorbeno.j2me.lib.text.item.Item;
import com.dorbeno.j2me.lib.text.label.ScrollingLabel;
import com.dorbeno.j2me.lib.text.label.TextLabel;
import com.dorbeno.j2me.lib.ui.DualPanel;
import com.dorbeno.j2me.lib.ui.FocusGroup;
import com.dorbeno.j2me.lib.ui.GridContainer;
import com.dorbeno.j2me.lib.ui.SceneCanvas;
import com.dorbeno.j2me.lib.ui.screen.ScrollingText;
import com.dorbeno.j2me.lib.ui.Widget;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state lives in static fields, so one instance, published through instance by the
 * constructor, works on shared menus, sprites and flags.
 */
public final class MainMenuScreen extends SceneCanvas {
    public static MainMenuScreen instance;
    /**
     * pushClip sets this when the play menu opens with a save present and the mode items shown.
     * The next play-menu entry takes the new-game layout and clears it, and showing any other
     * screen also clears it. onItemAction reads it to decide whether quick match resumes the save
     * directly.
     */
    private static boolean hasPendingGame = false;
    private static Item getMoreGamesItem = new Item(true);
    /**
     * Link mode. It comes from the Operator-Mode property, or becomes 2 when GameLinkEnabled says
     * true. 0 disables the link, 1 and 2 add a menu item that opens the URL, and 3 shows a message
     * screen instead. After a successful launch, only mode 1 quits.
     */
    private static int gmgMode = 0;
    /**
     * The operator strings are filled by loadOperatorSettings from localized application
     * properties. Prompt, message and menu are upper-cased, and each may stay null when its
     * property is absent.
     */
    private static String operatorUrl = null;
    private static String operatorPrompt = null;
    /**
     * Logo image name. It defaults to gmg.png and is set to null in mode 3 when it fails to load
     * as the background, which is the condition showGetMoreGamesIfActive needs to show the text
     * message.
     */
    private static String gmgLogo = null;
    private static String operatorMessage = null;
    private static String operatorMenu = null;
    /**
     * These are the characters after which showOperatorMessage may break a long URL onto a new
     * line.
     */
    private String[] urlSeparators = {"/", "?", "."};
    /**
     * Labels for the three difficulty items; choice i becomes PoolGame2.aiDifficulty i.
     */
    private static String[] difficultyNames = {"EASY","NORMAL","HARD"}; 
    /**
     * pushPending skips its reset steps when this is 1, and syncSelectedMode derives selectedMode
     * from it.
     */
    public static int gameStage = 0;
    /**
     * Save slot and mode id passed to GameApp save calls. It is -1 while the main menu shows, 1
     * for quick match and 2 for multiplayer.
     */
    public static int selectedMode = -1;
    private static boolean messageShowing = false;
    /**
     * Cleared by the unlock cheat and set by the reset cheat. save and load persist it after
     * unlockProgress.
     */
    public static boolean levelsLocked = true;
    /**
     * Four-row layout. Row 0 holds the title sprite, row 2 the screen placed by pushClip, and row
     * 3 the bottom bar, whose y render uses as the soft-key label line.
     */
    private static GridContainer commandBar = new GridContainer(4);
    private ScrollingLabel titleSprite;
    private Drawable bottomBar;
    public static QuickMatchScreen gameView;
    /**
     * Groups are filled in loadResources. An item's position in add order is the index that
     * focusIndex and drawMenuBars compare.
     */
    public static FocusGroup mainMenu = new FocusGroup();
    private static FocusGroup recordsMenu = new FocusGroup();
    public static FocusGroup placeholderMenu = new FocusGroup();
    private static FocusGroup optionsMenu = new FocusGroup();
    private static FocusGroup helpMenu = new FocusGroup();
    private static FocusGroup modeMenu = new FocusGroup();
    private static FocusGroup difficultyMenu = new FocusGroup();
    private static FocusGroup playMenu = new FocusGroup();
    private static FocusGroup gameSelectMenu = new FocusGroup();
    /**
     * When this group is current, render draws an OK and BACK label pair for it.
     */
    private static FocusGroup confirmMenu = new FocusGroup();
    static {
        // constructed but not kept
        new FocusGroup();
    }
    /**
     * Help panels whose header text pushClip clears and rebuilds on every visit.
     */
    private static DualPanel controlsScreen = new DualPanel(); 
    private static DualPanel howToPlayScreen = new DualPanel();
    private static DualPanel rulesScreen = new DualPanel();
    private static DualPanel aboutScreen = new DualPanel();
    /**
     * buildCreditsText builds the credits on entry, and onHidden scrolls them until scroll returns
     * false, which closes the screen.
     */
    private static ScrollingText creditsScreen = new ScrollingText();
    static {
        // constructed but not kept
        new Item(false);
    }
    private static Item startItem = new Item(true);
    private static Item optionsItem = new Item(true);
    private static Item helpItem = new Item(true);
    private static Item quitItem = new Item(true);
    private static Item gameModeItem = new Item(false);
    private static Item quickMatchItem = new Item(true);
    static {
        // constructed but not kept
        new Item(true);
    }
    private static Item multiplayerItem = new Item(true);
    private static Item gameSelectItem = new Item(false);
    /**
     * One item per game mode 0 to 5, created and labelled from PoolGame.getModeName in
     * loadResources. The array index becomes PoolGame.selectedMode.
     */
    private static Item[] gameSelectItems = new Item[6];
    static {
        // constructed but not kept
        new Item(true);
        new Item(true);
    }
    private static Item resumeItem = new Item(false);
    private static Item continueItem = new Item(true);
    private static Item newGameItem = new Item(true);
    private static Item difficultyItem = new Item(false);
    /**
     * Created in loadResources; index i matches difficultyNames[i] and aiDifficulty i.
     */
    private static Item[] difficultyItems = new Item[3];
    private static Item spare5 = new Item(true);
    private static Item recordsItem = new Item(false);
    private static Item gameOptionsItem = new Item(false);
    private static Item cheatResetItem = new Item(true);
    private static Item cheatUnlockItem = new Item(true);
    private static Item helpSubItem = new Item(false);
    private static Item controlsItem = new Item(controlsScreen);
    private static Item howToPlayItem = new Item(howToPlayScreen);
    private static Item rulesItem = new Item(rulesScreen);
    private static Item creditsItem = new Item(creditsScreen);
    private static Item aboutItem = new Item(aboutScreen);
    private static boolean waitingForMPhand = false;
    private static boolean activeMPSlot = false;
    /**
     * Accumulates Application.tickBudget in onHidden. Each time it passes 4096, the menu ball
     * sprite advances one frame, wrapping at its frame count.
     */
    private static int frameTimer = 0;
    private static int ballFrame = 0;
    private static FontLoader menuBundle;
    private static FontLoader barBundle;
    public static ClipState barImage;
    private static ClipState stickSprite;
    private static ClipState titleImage;
    private static ClipState menuBallSprite;
    public static ClipState leftTriSprite;
    public static ClipState rightTriSprite;
    private static ClipState barBrightSprite;
    private static ClipState barDarkSprite;
    /**
     * pushClip copies this into each focus group's animDelay.
     */
    private static int defaultDelay = 1;
    /**
     * Three persisted counters. updateUnlockProgress raises index 0, and the unlock cheat sets it
     * to the active player count. The unlock cheat sets index 1 to 2, and the reset cheat restores
     * 3, 0, 0.
     */
    public static int[] unlockProgress = {3, 0, 0};
    /**
     * onHidden adds frame deltas and subtracts 1000 whenever the sum passes 1000, so the timer
     * cycles within 0 to 1000. render shows the PRESS ANY KEY prompt only above 500, which makes
     * it blink.
     */
    private static int idleTimer = 0;

    /**
     * Returns the smallest index after position at which any separator occurs, or -1 if none does.
     * Searching from position + 1 skips a separator at position itself, so passing the last hit
     * finds the next one. For "A.B/C", position 0 gives 1, then position 1 gives 3.
     */
    private int indexOfSeparator(String question, int position) {
        int smallestIndex = -1;
        for (int i = 0; i<this.urlSeparators.length; i++) {
                int idx = question.indexOf(this.urlSeparators[i], position + 1);
                // While smallestIndex is -1, nothing has been found yet, so the first hit is taken
                // without comparison.
                if (idx != -1 && (idx < smallestIndex || smallestIndex == -1)) {
                        smallestIndex = idx;
                }
        }
        return smallestIndex;
    }

    /**
     * Turns each backslash-u escape followed by four hex digits into that single character and
     * copies everything else unchanged. For example, the six characters backslash, u, 0, 0, 4, 1
     * become the letter A. Non-hex digits make parseInt throw, which readLocalizedProperty turns
     * into null.
     */
    private static String unescapeUnicode(String s) {
        int i = 0; 
        int len = s.length();
        StringBuffer sb = new StringBuffer();
        while (i < len) {
            char curChar = s.charAt(i);
            // The i + 6 <= len check makes sure all four digit characters exist before substring
            // runs. A trailing short escape is copied as plain text.
            if (curChar == '\\' && i + 6 <= len && s.charAt(i+1) == 'u') {
                String code = s.substring(i + 2, i + 6);
                int charval = Integer.parseInt(code, 16);
                sb.append((char)charval);                
                i += 6;
            }
            else {
                sb.append(curChar);
                i++;
            }
        }
      return sb.toString();
    }

    /**
     * Looks the key up with the -en suffix, then -gn, then bare, and unescapes the first non-null
     * value. A missing property and any exception, including a bad escape, both return null.
     */
    private String readLocalizedProperty(String key) {
        try {                        
            String value = ((MIDlet)Application.instance).getAppProperty(key + "-" + "en");
            if (value == null) {
                value = ((MIDlet)Application.instance).getAppProperty(key + "-" + "gn");                
            }
            if (value == null) {
                value = ((MIDlet)Application.instance).getAppProperty(key);                
            }
            if (value == null) {
                return null;
            }
            return unescapeUnicode(value);            
        } catch (Exception ex) {
            return null;
        }
    }
        
    /**
     * Reads the operator URL, prompt, message and menu label, falling back to GameUrl and
     * GameLinkName for URL and label. loadResources calls it once, and again when gmgMode is
     * nonzero.
     */
    private void loadOperatorSettings() {
        try {
            operatorUrl = readLocalizedProperty("Operator-URL");
            if(operatorUrl==null)
                    operatorUrl = readLocalizedProperty("GameUrl");
            operatorPrompt = readLocalizedProperty("Operator-Prompt");
            if(operatorPrompt!=null)
                    operatorPrompt = operatorPrompt.toUpperCase();
            operatorMessage = readLocalizedProperty("Operator-Message");
            if(operatorMessage!=null)
                    operatorMessage = operatorMessage.toUpperCase();
            operatorMenu = readLocalizedProperty("Operator-Menu");
            if(operatorMenu==null)
                    operatorMenu = readLocalizedProperty("GameLinkName");
            if(operatorMenu!=null)
                    operatorMenu = operatorMenu.toUpperCase();
            // Relabels the link item only when it already has a child label; loadResources sets
            // the first label itself in modes 1 and 2.
            if(MainMenuScreen.getMoreGamesItem.child != null)
                    MainMenuScreen.getMoreGamesItem.child = new TextLabel(SceneCanvas.labelFont, operatorMenu);
        }
        catch(Exception exception)
        {
            Application.setColorMode(4);
        }
  }
    
    /**
     * Wraps the upper-cased operator URL so each line fits the screen width minus mapX(16). It
     * breaks only just after a "/", "?" or "." and inserts a space at each break, so the message
     * box can wrap there. If operatorUrl is null, only the message is shown.
     */
    private void showOperatorMessage(boolean isLogo) {
        try {
            String openURL = operatorUrl == null ? null : operatorUrl.toUpperCase();
            String formattedUrl = "";
            int position = 0;
            // Each pass emits one line. It walks forward through separators while the text before
            // the next one still measures narrower than the limit, keeping the last fitting
            // separator as the break.
            while (openURL != null) {
                int firstSepIdx = this.indexOfSeparator(openURL, position);                
                int bestSepIdx = -1;
                while (firstSepIdx != -1 && SceneCanvas.bodyFont.measureWidth(openURL.substring(0, firstSepIdx)) < GameCanvas.screenWidth - GameCanvas.mapX(16)) {
                    bestSepIdx = firstSepIdx;
                    firstSepIdx = this.indexOfSeparator(openURL, firstSepIdx);
                }
                // A break is made only when a fitting separator exists and the rest is too wide.
                // Otherwise the rest is appended whole, even if it is still too wide. The line
                // keeps the separator, which was not part of the measured prefix, then adds a
                // space before the loop continues on the remainder.
                if (bestSepIdx != -1 && SceneCanvas.bodyFont.measureWidth(openURL) > GameCanvas.screenWidth - GameCanvas.mapX(16)) {
                    formattedUrl = formattedUrl + openURL.substring(0, bestSepIdx + 1) + " ";
                    openURL = openURL.substring(bestSepIdx + 1, openURL.length());
                } else {
                    formattedUrl = formattedUrl + openURL;
                    openURL = null;
                }
            }
            // The message and the wrapped URL are split by a blank line. isLogo picks 26 or 3 as
            // the dialog command; handleCommand answers 26 with a return to the main menu and 3
            // with nothing.
            final String message = operatorMessage + "\n\n" + formattedUrl;
            ((SceneCanvas)this).showDialog(message, isLogo ? 26 : 3, -1, true);
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Returns true only in mode 3 with no usable logo and a non-empty Operator-Message, after
     * showing that message as a screen. Mode 3 with an empty message drops gmgMode to 0, so later
     * checks return false at once. On false, the callers in handleCommand fall back to onNoScreen.
     */
    private boolean showGetMoreGamesIfActive() {
        if(gmgMode == 3
        && (gmgLogo == null || gmgLogo.length() == 0)) {
                if(operatorMessage != null
                && operatorMessage.length() != 0) {
                    System.out.println("GetMoreGames: showing screen");
                    this.showOperatorMessage(true);
                    return true;
                }
                else {
                    System.out.println("GetMoreGames: error reading Operator-Message from JAD");
                    gmgMode = 0;
                }
        }
        System.out.println("GetMoreGames: Message not active");
        System.out.println("gmgMode=" + gmgMode + " gmgLogo=" + gmgLogo);
        return false;
    }

    /**
     * Asks the MIDlet platform to open url and reports whether the request went through. Any
     * exception, ConnectionNotFoundException included, is printed and gives false.
     */
    private static boolean launchUrl(String url) {
        try {
                ((MIDlet)Application.instance).platformRequest(url);
                return true;
            } catch (ConnectionNotFoundException connectionNotFoundException) {
                    System.out.println(connectionNotFoundException.toString());
            } catch (Exception ex) {
                    System.out.println(ex.toString());
            }
        
        return false;    
    }
    
    /**
     * Publishes this canvas through the static instance field.
     */
    public MainMenuScreen() {
        instance = this;
    }
    
    /**
     * Starts the mode in PoolGame.selectedMode and switches GameApp to state 2. Unless gameStage
     * is 1, it first unpauses and resets frames, and it also clears the timeout when playerType is
     * not 3. The rack is reset before startGame is called.
     */
    public final void pushPending() {
        if (gameStage != 1) {
            PoolGame.isPaused = false; 
            GameScreen.resetFrames(3);
        }
        if (gameStage != 1 && PoolGame2.playerType!=3)
            PoolGame.isTimedOut = false;
        GameApp.gameScreen.resetRack();
        GameScreen.startGame(PoolGame.selectedMode);
        GameApp.setState(2);
    }
    
    /**
     * Loads fonts and sprite sheets, lays out the command bar, labels every item and fills the
     * menu groups. The link item is added only when the operator properties allow it.
     */
    public final void loadResources() {
        FontLoader smallFont = new FontLoader("/smallfont.is", true);
        SceneCanvas.bodyFont = new TextFont(smallFont, "smallfont");
        FontLoader mediumFont = new FontLoader("/mediumfont.is", true);
        // The title font falls back to the body font when the medium sheet is missing, so
        // titleFont is assigned in both branches.
        if (mediumFont.getSheet("mediumfont") != null) {
                SceneCanvas.titleFont = new TextFont(mediumFont, "mediumfont");
                SceneCanvas.titleFont.spacing = 0;
                SceneCanvas.titleFont.offsetX = 0;
        }
        else {
                SceneCanvas.titleFont = SceneCanvas.bodyFont;
        }
        // Color 0 goes to whatever titleFont refers to. In the fallback case, that is the same
        // object as bodyFont.
        SceneCanvas.titleFont.color = 0;
        SceneCanvas.bodyFont.color = 0;
        SceneCanvas.labelFont = new TextFont(SceneCanvas.bodyFont);
        SceneCanvas.labelFont.color = -1;
        SceneCanvas.hintFont = new TextFont(SceneCanvas.bodyFont);
        SceneCanvas.hintFont.color = -1;
        SceneCanvas.hintFont.offsetX = -3;

        // menuBundle is kept so reloadMenuBackground can reload its sheets after unloadResources.
        barImage = (barBundle = new FontLoader("/menubars.is", true)).getSheet("bar");
        titleImage = ClipState.load("/menu-title_00.png");

        SceneCanvas.iconSet = (menuBundle = new FontLoader("/menu.is", true)).getSheet("button-icon");
        stickSprite = menuBundle.getSheet("stick");
        leftTriSprite = menuBundle.getSheet("left-tri");
        rightTriSprite = menuBundle.getSheet("right-tri");
        menuBallSprite = menuBundle.getSheet("menu-ball");
        barBrightSprite = barBundle.getSheet("barbright");
        barDarkSprite = barBundle.getSheet("bardark");

        new ScrollingLabel(this.leftTriSprite, 0);
        new ScrollingLabel(this.rightTriSprite, 0);

        Application.throttle();

            this.titleSprite = new ScrollingLabel(titleImage, 0);

        // render draws the soft-key labels at this bar's y, and its height is the larger of the
        // label font measure and icon frame 2's height.
        this.bottomBar = new Drawable();
        this.bottomBar.bounds.height = MathUtil.max(SceneCanvas.labelFont.getTotalWidth(), SceneCanvas.iconSet.getHeight2(2));

        commandBar.parent = this;
        // pushClip later resizes rows 0 and 1 and fills row 2 with each screen shown.
        commandBar.configureRow(0, 1, -1, 0);
        commandBar.configureRow(1, 1, 1, 0);
        commandBar.configureRow(2, 1, 3, 0);
        commandBar.configureRow(3, 1, -1, 0);
        commandBar.setSlot(0, 0, this.titleSprite, 1, 3);
        commandBar.setSlot(3, 0, this.bottomBar, 1, 0);

        try
        {
            // If building the quick-match view fails, the stack trace is printed and gameView
            // keeps its previous value.
            gameView = new QuickMatchScreen();
            gameView.bounds.y = 0;
            gameView.bounds.height = (short)(GameCanvas.screenHeight - super.bottomMargin);            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // All six game-select items must exist before their labels are set and before
        // gameSelectMenu is filled below.
        for (int i = 0; i < 6; i++)
        {
            gameSelectItems[i] = new Item(true);
        }
    
        MainMenuScreen menu = this;
        // This first pass reads the operator settings; it runs again below when gmgMode turns out
        // nonzero.
        loadOperatorSettings();

        resumeItem.child = new TextLabel(SceneCanvas.bodyFont, "-CONTINUE-");
        continueItem.child = new TextLabel(SceneCanvas.bodyFont, "-CONTINUE-");
        newGameItem.child = new TextLabel(SceneCanvas.bodyFont, "NEW GAME");
        startItem.child = new TextLabel(SceneCanvas.bodyFont, "START");
        optionsItem.child = new TextLabel(SceneCanvas.bodyFont, "OPTIONS");
        helpItem.child = new TextLabel(SceneCanvas.bodyFont, "HELP");
        quitItem.child = new TextLabel(SceneCanvas.bodyFont, "QUIT");
        gameModeItem.child = new TextLabel(SceneCanvas.titleFont, "GAME MODE");
        quickMatchItem.child = new TextLabel(SceneCanvas.bodyFont, "QUICK MATCH");
        multiplayerItem.child = new TextLabel(SceneCanvas.bodyFont, "MULTIPLAYER");
        gameSelectItem.child = new TextLabel(SceneCanvas.titleFont, "GAME SELECT");    
        difficultyItem.child = new TextLabel(SceneCanvas.titleFont, "DIFFICULTY");
        for (int i = 0; i < 6; i++)
        {
            gameSelectItems[i].child = new TextLabel(SceneCanvas.bodyFont, PoolGame.getModeName(0, i));
        }

        
        difficultyNames[0] = "EASY";
        difficultyNames[1] = "NORMAL";
        difficultyNames[2] = "HARD";
        // difficultyMenu is replaced with a fresh group holding the title item, then the three
        // choices, so choice i sits at focus index i + 1.
        difficultyMenu = new FocusGroup();
        difficultyMenu.add(difficultyItem);
        for (int i = 0; i < difficultyItems.length; i++) {
            difficultyItems[i] = new Item(true);
            difficultyItems[i].child = new TextLabel(SceneCanvas.bodyFont, difficultyNames[i]);
            difficultyMenu.add(difficultyItems[i]);
        }        
        
        recordsItem.child = new TextLabel(SceneCanvas.titleFont, "RECORDS");  
        gameOptionsItem.child = new TextLabel(SceneCanvas.titleFont, "OPTIONS");
        cheatResetItem.child = new TextLabel(SceneCanvas.bodyFont, "CHEAT: RESET HISCORES");
        cheatUnlockItem.child = new TextLabel(SceneCanvas.bodyFont, "CHEAT: UNLOCK ALL");
        helpSubItem.child = new TextLabel(SceneCanvas.titleFont, "HELP");
        controlsItem.child = new TextLabel(SceneCanvas.bodyFont, "CONTROLS");
        aboutItem.child = new TextLabel(SceneCanvas.bodyFont, "ABOUT");
        controlsScreen.header.alignment = 1;
        howToPlayScreen.header.alignment = 1;
        rulesScreen.header.alignment = 1;                
        howToPlayItem.child = new TextLabel(SceneCanvas.bodyFont, "HOW TO PLAY");
        rulesItem.child = new TextLabel(SceneCanvas.bodyFont, "GAME RULES");
        creditsItem.child = new TextLabel(SceneCanvas.bodyFont, "CREDITS");
        creditsScreen.alignment = 1;
        aboutScreen.header.alignment = 1;

        // The main menu order is START, OPTIONS, HELP, then the optional link item, and QUIT last.
        mainMenu.add(startItem);
        mainMenu.add(optionsItem);
        mainMenu.add(helpItem);
        try {
            // Operator-Mode takes precedence over GameLinkEnabled. The digits are tested in order
            // 0, 1, 2, 3, so a value containing both 0 and 3 yields mode 0.
            String value = ((MIDlet)Application.instance).getAppProperty("Operator-Mode");
            if(value != null)
            {
                if(value.indexOf("0") != -1) gmgMode = 0;
                else if(value.indexOf("1") != -1) gmgMode = 1;
                else if(value.indexOf("2") != -1) gmgMode = 2;
                else if(value.indexOf("3") != -1) gmgMode = 3;
            } else {
                value = ((MIDlet)Application.instance).getAppProperty("GameLinkEnabled");
                if(value != null)
                {
                    // Only a TRUE, True or true substring enables mode 2; any other value leaves
                    // mode 0.
                    if((value.indexOf("TRUE") != -1) || (value.indexOf("True") != -1) || (value.indexOf("true") != -1))
                        gmgMode = 2;
                }
            }
            if(gmgMode != 0)
            {
                menu.loadOperatorSettings();
                gmgLogo = menu.readLocalizedProperty("Operator-Logo");
                if (gmgLogo==null)
                    gmgLogo = "gmg.png";
                                
                // Mode 3 loads the logo as the menu background. If that fails, gmgLogo is cleared,
                // which lets the text message show instead.
                if(gmgMode==3)
                {
                    Application.throttle();
                    menu.setBackground("/" + gmgLogo);
                    if(menu.background == null) gmgLogo = null;
                }
                if(gmgMode==1 || gmgMode==2)
                {
                    // Modes 1 and 2 add the link item only when both label and URL are non-empty;
                    // otherwise the mode falls back to 0.
                    if(operatorMenu != null && operatorUrl != null
                       && operatorMenu.length() != 0 && operatorUrl.length() != 0){
                    MainMenuScreen.getMoreGamesItem.child = new TextLabel(SceneCanvas.labelFont, operatorMenu);
                    mainMenu.add(getMoreGamesItem);
                    }
                    else
                    {
                        System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
                        gmgMode = 0;
                    }
                }
            }
        }
        catch(Exception exception)
        {
            // An exception skips the rest of the link setup, but QUIT is still added after it.
            System.out.println("Exception in setupGetMoreGames()");
        }
        mainMenu.add(quitItem);
        // The play menu order is NEW GAME, CONTINUE, the GAME MODE title, QUICK MATCH and
        // MULTIPLAYER.
        playMenu.add(newGameItem);
        playMenu.add(resumeItem);
        playMenu.add(gameModeItem);
        playMenu.add(quickMatchItem);
        playMenu.add(multiplayerItem);
        // The title comes first, so game item i sits at focus index i + 1.
        gameSelectMenu.add(gameSelectItem);
        for (int i = 0; i < 6; i++)
        {
            gameSelectMenu.add(gameSelectItems[i]);
        }        
        // modeMenu shares difficultyItem with difficultyMenu.
        modeMenu.add(difficultyItem);
        recordsMenu.add(recordsItem);
        optionsMenu.add(gameOptionsItem);
        optionsMenu.add(cheatUnlockItem);
        optionsMenu.add(cheatResetItem);
        helpMenu.add(helpSubItem);
        helpMenu.add(controlsItem);
        helpMenu.add(aboutItem);
        helpMenu.add(howToPlayItem);
        helpMenu.add(rulesItem);
        helpMenu.add(creditsItem);
    }

    /**
     * Pads the credits above and below with one title-font newline per step of
     * titleFont.getTotalWidth until the gap from the title image height to the bottom bar's y is
     * used up. For example, a 100-pixel gap with a step of 15 gives 7 newlines.
     */
    private void buildCreditsText() {
        Application.suspendAndSync();
        String padding = "";

        for (int remaining = this.bottomBar.bounds.y - titleImage.getHeight2(0); remaining > 0; remaining -= SceneCanvas.titleFont.getTotalWidth())
        {
            padding = padding + "\n";
        }

        // Clearing first keeps repeated visits from appending the credits twice.
        creditsScreen.clear();
        creditsScreen.append(SceneCanvas.titleFont, padding);
        creditsScreen.append(SceneCanvas.bodyFont, "***\n\n");
        creditsScreen.append(SceneCanvas.titleFont, "WORLD POOL MASTERS");
        creditsScreen.append(SceneCanvas.bodyFont, "\n\n***\n\n\n");
        creditsScreen.append(SceneCanvas.bodyFont, "DEVELOPED BY NORTHWIND CUE CO");
        creditsScreen.append(SceneCanvas.bodyFont, "\n\n\n***\n\n\n\n");
        creditsScreen.append(SceneCanvas.titleFont, "CREDITS\n\n\n");
        creditsScreen.append(SceneCanvas.titleFont, "NORTHWIND CUE\n\n");
        creditsScreen.append(SceneCanvas.bodyFont, "PRODUCER\n");
        creditsScreen.append(SceneCanvas.titleFont, "JORDAN PIKE\n\n");
        creditsScreen.append(SceneCanvas.bodyFont, "CODING\n");
        creditsScreen.append(SceneCanvas.titleFont, "SAM ELLERY\n");
        creditsScreen.append(SceneCanvas.titleFont, "CHRIS DALTON\n\n");
        creditsScreen.append(SceneCanvas.bodyFont, "ART\n");
        creditsScreen.append(SceneCanvas.titleFont, "ROBIN HALE\n\n");
        creditsScreen.append(SceneCanvas.bodyFont, "QUALITY ASSURANCE\n");
        creditsScreen.append(SceneCanvas.titleFont, "TERRY VANCE\n\n\n");
        creditsScreen.append(SceneCanvas.titleFont, "BRASSGEAR WORKSHOP\n\n");
        creditsScreen.append(SceneCanvas.titleFont, "DANA FROST\n");
        creditsScreen.append(SceneCanvas.titleFont, "KIM ASHBY\n");
        creditsScreen.append(SceneCanvas.titleFont, "LEE MARSH\n\n");
        creditsScreen.append(SceneCanvas.bodyFont, "DESIGN\n");
        creditsScreen.append(SceneCanvas.titleFont, "BRASSGEAR WORKSHOP\n\n");
        creditsScreen.append(SceneCanvas.bodyFont, "QUALITY ASSURANCE\n");
        creditsScreen.append(SceneCanvas.titleFont, "LEE MARSH\n");
        creditsScreen.append(SceneCanvas.titleFont, "ARUN PRAKASH S\n");
        creditsScreen.append(SceneCanvas.titleFont, "K SURESH\n");
        creditsScreen.append(SceneCanvas.titleFont, padding);
    }

    /**
     * For multiplayer (selectedMode 2), all six items get active false. Otherwise items 0 to 3 get
     * false and items 4 and 5 stay true.
     */
    private static void updateGameSelectItems() {
        
        for (int i = 0; i < 6; i++)
        {
            MainMenuScreen.gameSelectItems[i].active = true;
            if(selectedMode==2)
                    MainMenuScreen.gameSelectItems[i].active = false;
            else if(i < 4)
                    MainMenuScreen.gameSelectItems[i].active = false;
        }
    }

    /**
     * Moves focus back to index 0, the title item, and lays the group out again before it is
     * shown.
     */
    private static void resetDifficultyMenu() {
        difficultyMenu.focusIndex = 0;
        difficultyMenu.layout();
    }

    /**
     * Sets up the title screen, trying /title.png and then /menu-title_00.png. Input flag 4 is the
     * bit onHidden tests before closing the screen on a key press.
     */
    public final void showTitleScreen() {
        Application.throttle();
        Application.suspendAndSync();
        // Clearing background first lets the null check below tell whether /title.png loaded.
        super.background = null;
        GameCanvas.resetInput();
        ((SceneCanvas)this).setBgColor(26164);
        ((SceneCanvas)this).setBackground("/title.png");
        if (super.background == null) ((SceneCanvas)this).setBackground("/menu-title_00.png");
        super.inputFlags = 4;
    }

    
    /**
     * Drops the title images and background image and resets the current screen.
     * reloadMenuBackground restores them.
     */
    public final void unloadResources()
    {
        Application.collectGarbage();

        if(SceneCanvas.currentScreen != null) {
            SceneCanvas.currentScreen.reset();
        }

        titleImage.releaseImages();
        super.background = null;

        Application.collectGarbage();
        Application.collectGarbage();
    }

    /**
     * Restores what unloadResources released: the menu background, all menu sheets, and the title
     * images when titleImage exists. It then clears pending input.
     */
    public final void reloadMenuBackground() {
        Application.collectGarbage();
        MainMenuScreen menu = this;
        ((SceneCanvas)menu).setBackground("/menu_bg.png");
        menuBundle.loadAll();
        if(titleImage != null) titleImage.loadImages();

        Application.collectGarbage();
        GameCanvas.resetInput();
    }

    /**
     * handleCommand uses this as the return-to-main-menu path for commands 5, 17, 18 and 26.
     */
    public final void onNoScreen() {
        super.replaceScreen(MainMenuScreen.mainMenu);
        ((SceneCanvas)this).setBgColor(0);
    }

        
    /**
     * Raises unlockProgress[0] to value when value is larger and reports whether it changed. With
     * 3 stored, value 5 stores 5 and returns true, while value 2 returns false.
     */
    public static boolean updateUnlockProgress(int slot, int value) {
        if (unlockProgress[0] < value) {
            unlockProgress[0] = value;
            return true;
        }

        return false;
    }

    /**
     * Prepares screen for display. It places the screen in the command bar and picks the input
     * flags that render reads: bit 1 shows BACK, bit 2 shows SELECT. It also rebuilds help text
     * and sets the play-menu item states.
     */
    public final void pushClip(Widget screen) {
        // The game screen never goes into the command bar.
        if (screen != GameApp.gameScreen) {
            commandBar.setSlot(2, 0, screen, 1, 0);
            if (screen instanceof FocusGroup) {
                ((FocusGroup) screen).animDelay = defaultDelay;
            }
            if (screen == gameView) {
                commandBar.setRowSize(0, 0, 0);
                commandBar.setRowSize(1, 0, 0);
            } else if (!(screen instanceof ScrollingText) && !(screen instanceof DualPanel)) {
                commandBar.setRowSize(0, -1, 0);
                commandBar.setRowSize(1, 0, 0);
            } else {
                commandBar.setRowSize(0, -1, 0);
                commandBar.setRowSize(1, 0, 0);
            }
            commandBar.layout();
        }
        if (screen instanceof FocusGroup) {
            FocusGroup group = (FocusGroup) screen;
            // Focus starts at -1. The main menu gets flag 2 (SELECT only), and other groups get
            // flag 3 (SELECT and BACK).
            group.focusIndex = -1;
            group.reset();
            if (group == mainMenu) {
                super.inputFlags = 2;
            } else {
                super.inputFlags = 3;
            }
        }
        // Text panels get flag 1, so render shows only BACK for them.
        if (screen instanceof DualPanel || screen instanceof ScrollingText) {
            super.inputFlags = 1;
        }
        if (screen == aboutScreen || screen == controlsScreen || screen == rulesScreen || screen == howToPlayScreen) {
            super.inputFlags = 1;
        }
        // Each help panel's header is cleared and refilled on every visit, after suspendAndSync.
        // The About version comes from the MIDlet-Version property.
        if (screen == aboutScreen) {
            Application.suspendAndSync();
            aboutScreen.header.clear();
            aboutScreen.header.append(SceneCanvas.titleFont, "\nABOUT\n");
            aboutScreen.header.append(SceneCanvas.bodyFont,
                    "\nWORLD POOL MASTERS\nV" + ((MIDlet) Application.instance).getAppProperty("MIDlet-Version") + "\n\n\n");
            aboutScreen.header.append(SceneCanvas.bodyFont, "PUBLISHED BY NORTHWIND CUE CO.\n\nDEVELOPED BY NORTHWIND CUE CO\n\n\n\n\n");
            aboutScreen.header.append(SceneCanvas.bodyFont, "WWW.NORTHWINDCUE.EXAMPLE\n\n\n\n");
            aboutScreen.header.append(SceneCanvas.bodyFont,
                    "Published and Developed by Northwind Cue Co. All rights reserved. World Pool Masters name, logos and trademarks used under license from Greenbaize Events Company.  Produced under license by Northwind Cue Co. \u00a9 Technology is copyright of Bluefield Engine Company, 2010. All rights reserved.\n\n\n");
        }
        if (screen == controlsScreen) {
            Application.suspendAndSync();
            controlsScreen.header.clear();
            controlsScreen.header.append(SceneCanvas.titleFont, "\nCONTROLS\n");
            controlsScreen.header.append(SceneCanvas.bodyFont,
                    "\n\nTOP DOWN VIEW MODE\n===============\n\nSCROLL TABLE UP:\nLEFT OR 4\n\nSCROLL TABLE DOWN:\nRIGHT OR 6\n\nSWITCH TO SHOOT MODE:\nFIRE, 5 OR LEFT SOFT KEY\n\nGAME MENU:\nRIGHT SOFT KEY\n \n\n");
            controlsScreen.header.append(SceneCanvas.bodyFont,
                    "\n\nAIM / SPIN / POWER MODES\n================\n\nSWITCH TO VIEW MODE:\nLEFT SOFT KEY\n\nNEXT MODE:\nFIRE OR 5\n\nPREVIOUS MODE:\nRIGHT SOFT KEY\n\nAIM MODE\n======\n\nAIM CUE RIGHT:\nRIGHT OR 6\n\nAIM CUE LEFT:\nLEFT OR 4\n\nINCREASE AIMING SPEED:\nUP OR 2\n\nDECREASE AIMING SPEED:\nDOWN OR 8\n\nSPIN MODE\n=======\n\nCHANGE SPIN:\nNAVIGATION KEYS OR 2, 4, 6, AND 8\n\nPOWER MODE\n=========\n\nINCREASE POWER:\nUP OR 2\n\nDECREASE POWER:\nDOWN OR 8\n\nTAKE SHOT:\nFIRE OR 5\n \n\n");
        }
        if (screen == howToPlayScreen) {
            Application.suspendAndSync();
            howToPlayScreen.header.clear();
            TextFont font = SceneCanvas.labelFont;
            howToPlayScreen.header.append(SceneCanvas.titleFont, "\nHOW TO PLAY\n\n");
            howToPlayScreen.header.append(font,
                    "QUICK MATCH\n===========\n\nJust got time for one quick game? Play a quick match against any player you've unlocked. Winning games will unlock tougher opponents. \n\n");
            howToPlayScreen.header.append(font,
                    "MULTIPLAYER\n===========\n\nTake on your friends (or enemies) in a head to head pool match. Straight Pool, Killer and Bonus Pool allow up to 8 players! Simply pass the phone between turns.\n\n");
        }
        if (screen == rulesScreen) {
            Application.suspendAndSync();
            rulesScreen.header.clear();
            rulesScreen.header.append(SceneCanvas.titleFont, "\nGAME RULES\n\n");
            rulesScreen.header.append(SceneCanvas.bodyFont,
                    "COMMON RULES\n========\n\nIn all games, except UK 8-Ball, Bonus Pool and Killer, with each shot you must either pot a ball or cause a ball to hit a cushion/rail after the cue ball strikes an object ball. \n\n");
            rulesScreen.header.append(SceneCanvas.bodyFont,
                    "9-BALL POOL\n========\n\nIn 9-Ball you may only strike the lowest numbered ball on the table, but you can pot any ball you like. If you pot a ball on your go, you continue. If you pot the 9 Ball, be it directly or through a plant, you win the game!\nFouls include potting the cue ball and striking a ball out of sequence. Fouling whilst potting the 9 Ball will lose you the game.\nIf you foul, your opponent will have the ball-in-hand.\n\n");
            rulesScreen.header.append(SceneCanvas.bodyFont,
                    "8-BALL (USA)\n========\n\n8-Ball begins with the table open, meaning you may attempt to pot any ball you want. Once a player has potted either a stripe or a spot they must stick to those balls until there are none left. Then you must pot the 8-ball to win the game.\nFouls include striking your opponents balls and potting the cue ball. Potting the 8-Ball out of sequence or fouling whilst potting the 8-ball will lose you the game.\nA foul gives your opponent the ball-in-hand.\n\n");
            rulesScreen.header.append(SceneCanvas.bodyFont,
                    "8 BALL (UK)\n========\n\n8-BALL UK is very similar to the US version. It is played with red and yellow balls instead of stripes and spots and instead of the ball-in-hand, you receive two shots, which do not carry, for fouls. Unlike the US version, it is not necessary to hit a cushion after contact with an object ball, and you must nominate the pocket when potting the black. \n\n");
            rulesScreen.header.append(SceneCanvas.bodyFont,
                    "STRAIGHT POOL\n========\n\nIn straight pool the objective is simple, pot balls. You may pot any ball as long as you nominate the ball and pocket, and each correctly potted ball gains you a point. The player who reaches the points goal first, wins.\nWhen breaking you must nominate a ball and pocket and ensure that at least 2 balls and the cue ball touch a cushion/rail. If you make an illegal break you will be asked to break again. If you foul or fail to pot the ball you nominated into the pocket you nominated, play passes to your opponent. \n\n");
            rulesScreen.header.append(SceneCanvas.bodyFont,
                    "KILLER POOL\n========\n\nIn Killer Pool each player is given three lives and the objective is to stay alive. If you foul or fail to pot a ball you lose a life. Each player has just one shot and then play passes to the next player. \n\n\n");
            rulesScreen.header.append(SceneCanvas.bodyFont,
                    "BONUS POOL\n========\n\nBonus Pool is all about style. You will score points for runs, balls potted at once, canons, doubles, plants and rail shots. If playing a multiplayer game, the player who reaches the point-goal first wins. Fouling or missing gives your opponent a chance. If playing in the single-player survival mode you will be allowed 3 misses or fouls, with the idea being to achieve the highest score possible. \n\n\n");
        }
        if (screen == creditsScreen) {
            super.inputFlags = 1;
            buildCreditsText();
        }
        // Dialogs get bit 2, plus bit 1 when noCommand is not -1.
        if (screen == SceneCanvas.textDialog || screen == SceneCanvas.dialogPanel) {
            super.inputFlags = 2 | (SceneCanvas.noCommand == -1 ? 0 : 1);
        }
        if (screen == gameView) {
            // The quick-match view shows BACK except when gameStage is 1.
            super.inputFlags = 2 | (gameStage != 1 ? 1 : 0);
        }
        if (screen == mainMenu) {
            selectedMode = -1;
            optionsItem.active = !GameCanvas.cheatTriggered;
        }
        if (screen == playMenu) {
            // A save in slot 0, 1, 3 or 4 counts; slot 2 is not checked.
            boolean hasSave = GameApp.hasSave(0) || GameApp.hasSave(1) || GameApp.hasSave(3)
                    || GameApp.hasSave(4);
            // Two layouts alternate. With no save, on re-entry from the play menu, or when the
            // last entry set hasPendingGame, NEW GAME and CONTINUE are active and the mode items
            // are not. If the previous screen is the play menu, it is popped first.
            if (!hasSave || previousScreen() == playMenu || hasPendingGame) {
                if (previousScreen() == playMenu) {
                    popScreen();
                }
                hasPendingGame = false;
                gameModeItem.active = false;
                quickMatchItem.active = false;
                multiplayerItem.active = false;
                newGameItem.active = true;
                resumeItem.active = true;
                playMenu.focusIndex = 0;
                playMenu.layout();
                return;
            }
            playMenu.focusIndex = 0;
            hasPendingGame = true;
            gameModeItem.active = true;
            newGameItem.active = false;
            quickMatchItem.active = !GameApp.hasSave(1);
            multiplayerItem.active = true;
            // CONTINUE is active only when both quick match and multiplayer are, which here means
            // slot 1 has no save.
            resumeItem.active = quickMatchItem.active && multiplayerItem.active;
            playMenu.layout();
        } else {
            hasPendingGame = false;
        }
    }

    /**
     * Dispatches a chosen item by the screen it came from. Picks are ignored while GameApp state
     * is 1 and SceneCanvas state is not 1.
     */
    public final void onItemAction(Widget screen, Item item) {
        if (SceneCanvas.state != 1 && GameApp.state == 1) {
            return;
        }
        // In modes 1 and 2, a non-empty prompt opens a dialog tied to command 25; otherwise
        // command 25 runs directly. Mode 3 shows the operator message.
        if (item == getMoreGamesItem) {
            if (gmgMode != 1 && gmgMode != 2) {
                if (gmgMode == 3) {
                    showOperatorMessage(false);
                }
            } else if (operatorPrompt != null && operatorPrompt.length() != 0) {
                showDialog("", 25, 3, true);
                SceneCanvas.textDialog.clear();
                SceneCanvas.textDialog.append(SceneCanvas.hintFont, operatorPrompt);
                SceneCanvas.textDialog.layout();
            } else {
                handleCommand(25);
            }
        }
        if (screen == mainMenu) {
            if (item == startItem) {
                pushScreen(playMenu, true);
            }
            if (item == helpItem) {
                pushScreen(helpMenu, true);
            }
            if (item == optionsItem) {
                cheatResetItem.active = !GameCanvas.cheatTriggered;
                cheatUnlockItem.active = !GameCanvas.cheatTriggered;
                pushScreen(optionsMenu, true);
            }
            if (item == quitItem) {
                showDialog("Are you sure you want to quit? ", 2, 3, false);
            }
        }
        if (screen == difficultyMenu) {
            // Difficulty choice i becomes aiDifficulty i, then the game-select menu opens with its
            // items updated for the current mode.
            for (int i = 0; i < difficultyItems.length; i++) {
                if (item == difficultyItems[i]) {
                    System.out.println("diff = " + i);
                    PoolGame2.aiDifficulty = i;
                    updateGameSelectItems();
                    pushScreen(gameSelectMenu, true);
                }
            }
        }
        if (screen == playMenu) {
            if (item == newGameItem) {
                pushScreen(playMenu, true);
            }
            if (item == quickMatchItem) {
                PoolGame2.nominationMode = 1;
                gameStage = 0;
                selectedMode = 1;
                // With a pending game, slot 1 is loaded and play resumes unless gameStage is then
                // 4 or the game is not running. A save without the pending flag asks before
                // command 4 deletes it. With no save, the difficulty menu opens.
                if (hasPendingGame) {
                    GameApp.hasSave(selectedMode);
                    GameApp.loadSave(selectedMode);
                    if (gameStage != 4 && PoolGame.isRunning()) {
                        GameApp.setState(2);
                    }
                } else if (GameApp.hasSave(selectedMode)) {
                    showDialog("Starting a new game will end previous game. Are you sure? ", 4, 3, false);
                } else {
                    resetDifficultyMenu();
                    pushScreen(difficultyMenu, true);
                }
            }
            // Multiplayer goes straight to game select, with player 0 starting.
            if (item == multiplayerItem) {
                PoolGame2.nominationMode = 0;
                gameStage = 0;
                selectedMode = 2;
                PoolGame2.startingPlayer = 0;
                updateGameSelectItems();
                pushScreen(gameSelectMenu, true);
            }
        }
        if (screen == gameSelectMenu) {
            int index;
            // Finds the chosen item's index; 6 means the pick was not a game item, such as the
            // title.
            for (index = 0; index < 6 && item != gameSelectItems[index]; index++) {}
            if (index != 6) {
                PoolGame2.playerType = 0;
                PoolGame.selectedMode = index;
                // Modes 3 and 5 get rack targets 20 and 5000; other modes keep the previous
                // rackTarget.
                if (index == 3) {
                    PoolGame2.rackTarget = 20;
                } else if (index == 5) {
                    PoolGame2.rackTarget = 5000;
                }
                // Quick match (nomination mode 1) shows the quick-match view, while multiplayer
                // starts at once through pushPending.
                if (PoolGame2.nominationMode == 1) {
                    pushScreen(gameView, true);
                } else {
                    pushPending();
                }
            }
        }
        if (screen == optionsMenu) {
            if (item == cheatUnlockItem) {
                // Unlocking sets slot 0 to the number of active player names and slot 1 to 2.
                unlockProgress[0] = QuickMatchScreen.activePlayerNames.length;
                unlockProgress[1] = 2;
                levelsLocked = false;
                showDialog("ALL CUPS, OPPONENTS AND LOCATIONS UNLOCKED.", -1, -1, false);
                return;
            }
            if (item == cheatResetItem) {
                // Reset restores the initial values 3, 0, 0 and locks the levels again.
                unlockProgress[0] = 3;
                unlockProgress[1] = 0;
                unlockProgress[2] = 0;
                levelsLocked = true;
                showDialog("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
            }
        }
    }

    /**
     * In GameApp state 0, it only handles the title: a key press, or a missing background, calls
     * GameApp.showMenu. Otherwise it advances timers, closes on a key press when flag 4 is set,
     * scrolls overflowing text panels with up and down, and auto-scrolls the credits.
     */
    public final void onHidden() {
        if (GameApp.state == 0) {
            if (super.background != null) {
                if ((idleTimer += Application.frameDelta) > 1000) {
                    idleTimer -= 1000;
                }
                if (GameCanvas.isJustPressed(1048575)) {
                    background = null;
                    GameApp.showMenu();
                    GameCanvas.resetInput();
                }
            } else {
                GameApp.showMenu();
            }
            super.onHidden();
            return;
        }
        if ((idleTimer += Application.frameDelta) > 1000) {
            idleTimer -= 1000;
        }
        // The ball advances one frame per 4096 tick-budget units. With a budget of 1000 per call,
        // it steps on every fifth call and carries 904 over.
        if ((frameTimer += Application.tickBudget) > 4096) {
            frameTimer -= 4096;
            ballFrame = (ballFrame + 1) % menuBallSprite.frameCount;
        }
        if ((super.inputFlags & 4) != 0 && GameCanvas.isJustPressed(1048575)) {
            closeScreen(true);
        }
        if (SceneCanvas.currentScreen instanceof DualPanel) {
            DualPanel panel = (DualPanel) SceneCanvas.currentScreen;
            // scroll only when the text is taller than the panel
            if (panel.header.contentBounds.height > panel.bounds.height) {
                // The step comes from scaleY and this call's tickBudget through MathUtil.mul. The
                // body is then slid by the negative of the header's slideOffset.
                int speed = MathUtil.mul(8388608, GameCanvas.scaleY);
                int step = MathUtil.mul(Application.tickBudget, speed);
                if (GameCanvas.isPressed(1)) {
                    panel.header.scroll(step);
                } else if (GameCanvas.isPressed(8)) {
                    panel.header.scroll(-step);
                }
                panel.body.slide(-panel.header.slideOffset);
            }
        }
        if (SceneCanvas.currentScreen == creditsScreen) {
            ScrollingText credits = (ScrollingText) SceneCanvas.currentScreen;
            // Credits use a quarter of the panel factor (2097152 against 8388608) and scroll up
            // without input. Once scroll returns false, the screen closes.
            int speed = MathUtil.mul(2097152, GameCanvas.scaleY);
            if (!credits.scroll(-MathUtil.mul(Application.tickBudget, speed))) {
                closeScreen(true);
            }
        }
        super.onHidden();
    }

    /**
     * Derives selectedMode from gameStage. Stage 0 gives 1 in nomination mode 1 and 2 otherwise,
     * stage 1 gives 0, stage 4 gives 3 and stage 5 gives 4. Other stages leave it unchanged.
     */
    private static void syncSelectedMode() {
        if (gameStage == 0) {
            if (PoolGame2.nominationMode == 1) {
                selectedMode = 1;
                return;
            }
            selectedMode = 2;
            return;
        }
        if (gameStage == 1) {
            selectedMode = 0;
            return;
        }
        if (gameStage == 4) {
            selectedMode = 3;
            return;
        }
        if (gameStage == 5) {
            selectedMode = 4;
        }
    }

    /**
     * Runs after the base handler for the same action. 2 quits, 4 deletes the selected save and
     * reopens a menu, 25 opens the operator URL, and several others return to play or to the menu.
     */
    public final void handleCommand(int action) {
        super.handleCommand(action);
        switch (action) {
            case 2:
                Application.quit();
                return;
            case 3:
                return;
            case 4:
                {
                    FocusGroup target = null;
                    // The target is gameSelectMenu for modes 1 and 2 and playMenu for 3 and 4.
                    // Mode 1 goes to the difficulty menu instead.
                    switch (selectedMode) {
                        case 1:
                            target = gameSelectMenu;
                            break;
                        case 2:
                            target = gameSelectMenu;
                            break;
                        case 3:
                            System.out.println("In the wrong place somehow");
                            target = playMenu;
                            break;
                        case 4:
                            System.out.println("In the right place");
                            target = playMenu;
                            break;
                        default:
                            break;
                    }
                    // Scores are reset and the save for selectedMode is deleted before navigating,
                    // then popScreen runs and selectedMode is derived again.
                    PoolGame.resetScores(1);
                    updateGameSelectItems();
                    System.out.println("Deleting store: " + selectedMode);
                    GameApp.deleteSave(selectedMode);
                    if (selectedMode == 1) {
                        resetDifficultyMenu();
                        pushScreen(difficultyMenu, true);
                    } else {
                        pushScreen(target, true);
                    }
                    popScreen();
                    syncSelectedMode();
                    return;
                }
            case 5:
                onNoScreen();
                syncSelectedMode();
                return;
            case 10:
                closeScreen(true);
                return;
            case 11:
                pushPending();
                return;
            case 12:
                GameApp.showMenu();
                return;
            // Commands 17 and 18 set or clear messageShowing, then show the operator screen if it
            // applies, or return to the main menu.
            case 17:
                messageShowing = true;
                Application.suspendAndSync();
                if (!showGetMoreGamesIfActive()) {
                    onNoScreen();
                    return;
                }
                break;
            case 18:
                messageShowing = false;
                if (!showGetMoreGamesIfActive()) {
                    onNoScreen();
                    return;
                }
                break;
            case 19:
                GameApp.showScreen(gameView);
                return;
            case 23:
                GameApp.setState(2);
                PoolGame2.endTurn(PoolGame2.activePlayer);
                PoolGame.isShowingHelp = false;
                syncSelectedMode();
                return;
            case 24:
                GameApp.setState(2);
                syncSelectedMode();
                return;
            case 25:
                {
                    // savedSoundId is cleared first. A successful launch quits only in mode 1, and
                    // a failed one shows the message when there is one. An exception quits.
                    GameApp.savedSoundId = -1;
                    try {
                        System.out.println("Attempting to connect to: " + operatorUrl);
                        if (launchUrl(operatorUrl)) {
                            if (gmgMode == 1) {
                                System.out.println("Connected OK, quitting...");
                                handleCommand(2);
                            }
                        } else if (operatorMessage != null && operatorMessage.length() != 0) {
                            System.out.println("Failed to connect, showing error message...");
                            showOperatorMessage(false);
                        }
                    } catch (Exception ex) {
                        System.out.println("Exception reading app property: " + ex);
                        handleCommand(2);
                    }
                    System.out.println("TOP");
                    return;
                }
            case 26:
                onNoScreen();
                System.out.println("BOTTOM");
                return;
            case 33:
                // Flags a quit to the menu and stops play before GameApp.showMenu.
                PoolGame2.quitToMenu = true;
                PoolGame.isPlaying = false;
                syncSelectedMode();
                GameApp.showMenu();
                return;
            case 34:
                GameApp.setState(2);
                syncSelectedMode();
                break;
            default:
                break;
        }
    }

    /**
     * Queues transition effects for the current screen after the base class handles state. Each
     * branch ends with addTimer(1, delay): 325 equals the 75 plus 250 given to each item effect,
     * 500 matches the panel effects, and 0 is used when nothing animates.
     */
    public final void setState(int state) {
        super.setState(state);
        switch (state) {
            case 0:
                // State 0 animates every item of a focus group with effect 17, and panels and
                // credits with effect 24.
                if (SceneCanvas.currentScreen instanceof FocusGroup) {
                    FocusGroup group = (FocusGroup) SceneCanvas.currentScreen;
                    group.layout();
                    for (int i = 0; i < group.items.size(); i++) {
                        SceneCanvas.addEffect((Item) group.items.elementAt(i), 17, 75, 250);
                    }
                    SceneCanvas.addTimer(1, 325);
                    return;
                }
                if (!(SceneCanvas.currentScreen instanceof DualPanel)
                        && !(SceneCanvas.currentScreen instanceof ScrollingText)) {
                    SceneCanvas.addTimer(1, 0);
                    return;
                }
                SceneCanvas.addEffect(SceneCanvas.currentScreen, 24, 0, 500);
                SceneCanvas.addTimer(1, 500);
                return;
            case 1:
                return;
            case 2:
                if (SceneCanvas.currentScreen instanceof FocusGroup) {
                    FocusGroup group = (FocusGroup) SceneCanvas.currentScreen;
                    group.layout();
                    group.items.size();
                    for (int i = 0; i < group.items.size(); i++) {
                        Item item = (Item) group.items.elementAt(i);
                        // State 2 animates all items except the focused one.
                        if (group.focusIndex != i) {
                            SceneCanvas.addEffect(item, 33, 75, 250);
                        }
                    }
                    SceneCanvas.addTimer(1, 325);
                    return;
                }
                SceneCanvas.addTimer(1, 0);
                return;
            case 3:
                // State 3 follows state 0 with effects 33 and 40.
                if (SceneCanvas.currentScreen instanceof FocusGroup) {
                    FocusGroup group = (FocusGroup) SceneCanvas.currentScreen;
                    group.layout();
                    for (int i = 0; i < group.items.size(); i++) {
                        SceneCanvas.addEffect((Item) group.items.elementAt(i), 33, 75, 250);
                    }
                    SceneCanvas.addTimer(1, 325);
                    return;
                }
                if (!(SceneCanvas.currentScreen instanceof DualPanel)
                        && !(SceneCanvas.currentScreen instanceof ScrollingText)) {
                    SceneCanvas.addTimer(1, 0);
                    break;
                }
                SceneCanvas.addEffect(SceneCanvas.currentScreen, 40, 0, 500);
                SceneCanvas.addTimer(1, 500);
                return;
            default:
                break;
        }
    }

    /**
     * In GameApp state 1, it draws the background or a gradient, menu bars, the command bar,
     * soft-key labels and the scroll stick. State 0 draws the title with a blinking prompt, and
     * state 2 paints only the current screen.
     */
    public final void render(Graphics graphics) {
        if (GameApp.state == 1 && barImage != null) {
            if (super.background != null) {
                graphics.drawImage(background, 0, 0, 20);
            } else {
                if (ClipState.clipDirty) {
                    graphics.setClip(0, 0, GameCanvas.screenWidth << 1, GameCanvas.screenHeight << 1);
                    ClipState.clipDirty = false;
                }
                // vertical gradient mirrored around the screen centre
                for (int i = 0; i < GameCanvas.screenHeight >> 1; i++) {
                    // Both operands get the same 16-bit shift, with the sign kept by negating
                    // around the shift. Row i pairs the lines just above and just below the
                    // centre, so both get the same blend.
                    int fraction = MathUtil.div(i < 0 ? -(-i << 16) : i << 16,
                            GameCanvas.screenHeight < 0 ? -(-GameCanvas.screenHeight << 16)
                            : GameCanvas.screenHeight << 16);
                    graphics.setColor(GraphicsUtil.blendColor(fraction, 26164, 202507));
                    graphics.fillRect(0, (GameCanvas.screenHeight >> 1) - (i + 1), GameCanvas.screenWidth, 1);
                    graphics.setColor(GraphicsUtil.blendColor(fraction, 26164, 202507));
                    graphics.fillRect(0, (GameCanvas.screenHeight >> 1) + i, GameCanvas.screenWidth, 1);
                }
            }
            Widget current = SceneCanvas.currentScreen;
            // drawMenuBars runs only for focus groups, because the condition ends with an
            // instanceof FocusGroup test.
            if ((current != null && current instanceof FocusGroup || current == aboutScreen
                    || current == controlsScreen || current == howToPlayScreen || current == rulesScreen
                    || current == creditsScreen)
                    && current instanceof FocusGroup) {
                drawMenuBars(graphics, (FocusGroup) current);
            }
            commandBar.paint(graphics);
            // arrowFrame picks the stick frame: 2 for menus, 3 for panels whose text overflows,
            // and -1 for no stick.
            int arrowFrame = -1;
            short barY = this.bottomBar.bounds.y;
            if (current != null && current instanceof FocusGroup) {
                arrowFrame = 2;
            }
            if (current != null && current instanceof DualPanel) {
                DualPanel panel = (DualPanel) current;
                if (panel.header.contentBounds.height > panel.bounds.height) {
                    arrowFrame = 3;
                }
            }
            if (current != SceneCanvas.textDialog && current != SceneCanvas.dialogPanel) {
                if (current == confirmMenu) {
                    SceneCanvas.drawLabelWithIcon(graphics, 0, "OK", barY, super.bottomMargin, 0, 0);
                    SceneCanvas.drawLabelWithIcon(graphics, 1, "BACK", barY, super.bottomMargin, 0, 2);
                } else {
                    if ((super.inputFlags & 1) != 0) {
                        SceneCanvas.drawLabelWithIcon(graphics, 1, "BACK", barY, super.bottomMargin, 0, 2);
                    }
                    // SELECT needs bit 2 and no overflowing panel, so a scrollable panel shows
                    // only BACK.
                    if ((super.inputFlags & 2) != 0 && (arrowFrame == -1 || arrowFrame == 2)) {
                        SceneCanvas.drawLabelWithIcon(graphics, 0, "SELECT", barY, super.bottomMargin, 0, 0);
                    }
                }
            } else if (SceneCanvas.noCommand == -1) {
                SceneCanvas.drawLabelWithIcon(graphics, 0, "OK", barY, super.bottomMargin, 0, 0);
            } else {
                SceneCanvas.drawLabelWithIcon(graphics, 0, "YES", barY, super.bottomMargin, 0, 0);
                SceneCanvas.drawLabelWithIcon(graphics, 1, "NO", barY, super.bottomMargin, 0, 1);
            }
            if (arrowFrame != -1 && stickSprite != null) {
                // The stick is centred between the bar's y and the screen bottom, then clamped to
                // stay on screen. For example, barY 280, height 320 and sprite height 20 give y
                // 290.
                int centerY = barY + (GameCanvas.screenHeight - barY - stickSprite.getHeight2(arrowFrame)) / 2;
                int y = MathUtil.min(centerY, GameCanvas.screenHeight - stickSprite.getHeight2(arrowFrame));
                stickSprite.draw(graphics, arrowFrame,
                        (GameCanvas.screenWidth - stickSprite.getWidth2(arrowFrame)) / 2, y);
            }
            return;
        }
        if (GameApp.state == 0) {
            super.render(graphics);
            // The prompt appears only while idleTimer is above 500 in its 0 to 1000 cycle.
            if (idleTimer > 500) {
                short width = SceneCanvas.labelFont.measureWidth("PRESS ANY KEY");
                SceneCanvas.labelFont.drawText(graphics, "PRESS ANY KEY", (GameCanvas.screenWidth - width) / 2,
                        GameCanvas.mapY(290), GameCanvas.clipRect);
                return;
            }
        } else if (GameApp.state == 2) {
            SceneCanvas.currentScreen.paint(graphics);
        }
    }

    /**
     * Draws a bar behind each item that is sticky and inactive: bright with the animated ball at
     * the focused index, dark otherwise. Every bar ends at one x, found from the widest such item:
     * item x plus that width plus half the ball width plus mapX(10), minus the bar width.
     */
    public static void drawMenuBars(Graphics graphics, FocusGroup group) {
        int size = group.items.size();
        short maxWidth = 0;
        for (int i = 0; i < size; i++) {
            Item item = (Item) group.items.elementAt(i);
            if (item.sticky && !item.active && item.bounds.width > maxWidth) {
                maxWidth = item.bounds.width;
            }
        }
        for (int i = 0; i < size; i++) {
            Item item = (Item) group.items.elementAt(i);
            int x = item.bounds.x + maxWidth + menuBallSprite.getWidth2(0) / 2
                    + GameCanvas.mapX(10) - barDarkSprite.getWidth2(0);
            // Centres the bar vertically on the item. An item 12 high with a 20-high bar starts 4
            // pixels above the item.
            int y = item.bounds.y - (barDarkSprite.getHeight2(0) - item.bounds.height) / 2;
            if (item.sticky && !item.active) {
                if (i == group.focusIndex) {
                    barBrightSprite.draw(graphics, 0, x, y);
                    menuBallSprite.draw(graphics, ballFrame, item.bounds.x + maxWidth + GameCanvas.mapX(9),
                            item.bounds.y - (menuBallSprite.getHeight2(0) - item.bounds.height) / 2);
                } else {
                    barDarkSprite.draw(graphics, 0, x, y);
                }
            }
        }
    }

    /**
     * Writes three ints, then the boolean; load reads them in the same order. An error is printed
     * and leaves the stream partly written.
     */
    public static void save(DataOutputStream stream) {
        try {
            for (int i = 0; i < unlockProgress.length; i++) {
                stream.writeInt(unlockProgress[i]);
            }
            stream.writeBoolean(levelsLocked);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads in the order save wrote. On an error, values already read stay updated and the rest
     * keep their old values.
     */
    public static void load(DataInputStream stream) {
        try {
            for (int i = 0; i < unlockProgress.length; i++) {
                unlockProgress[i] = stream.readInt();
            }
            levelsLocked = stream.readBoolean();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
