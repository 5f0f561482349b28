/*
 * Runs the game's front end. It loads fonts, menu images and title art, builds the main, options
 * and help menus, scrolling text screens and a score "battle" grid, and draws the main menu as a
 * rotating icon carousel. The callbacks onTick, paint, onSelect, onCommand, setState and onEmpty
 * all read and write the static menus, sprites and flags declared below. The constructor sets up
 * the fonts and popScreen loads the images and menu contents that later painting and input
 * handling use. Dialogs opened with showDialog pass numbers that match cases of onCommand, for
 * example 23 to wipe progress. saveState and loadState move option and progress fields through a
 * data stream in one fixed order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Dialog;
import unnamed.GameScreen;
import unnamed.GameView;
import unnamed.GridLayout;
import unnamed.GroupSprite;
import unnamed.ImageBank;
import unnamed.LayoutGroup;
import unnamed.Menu;
import unnamed.PlatformInfo;
import unnamed.RandomSource;
import unnamed.Rect;
import unnamed.Screen;
import unnamed.ScreenLayout;
import unnamed.ScrollingSprite;
import unnamed.SpriteSheet;
import unnamed.TextFont;
import unnamed.TextLabel;

final public class MenuScreen extends GameView {

    /**
     * Set by the constructor, so it refers to the most recently built MenuScreen.
     */
    public static MenuScreen instance2;

    private static boolean connecting = false;
    private static boolean initialized = false;
    /**
     * Frame 0 of the sound toggle icon means on and frame 1 means off. onSelect and commands 9 and
     * 10 change this flag, and removeExpiredTimersStatic plays the menu track only while it is
     * true.
     */
    public static boolean soundEnabled = false;
    /**
     * Written and read by saveState and loadState as the int 1 or 0. The options toggle and
     * commands 19 and 20 keep GameApp.speedLevel in step with it: 1 when on, 0 when off.
     */
    public static boolean vibrationEnabled = true;
    /**
     * Game mode that commands 13 and 16 pass to startMode. The challenge branch of onSelect sets
     * it to stateChallenge before asking about the current challenge, and command 23 returns it to
     * -1.
     */
    private static int someTimerId = -1;
    public static boolean exitRequested = false;
    /**
     * Main-menu entry that popScreen adds only when moreGamesMode is 1 or 2 and both the label and
     * the URL are set. Selecting it starts the confirmation flow in onSelect.
     */
    private static GroupSprite moreGamesButton = new GroupSprite(true);
    /**
     * 0 leaves the feature off, 1 and 2 add the text button, and 3 uses the operator logo screen
     * during the intro. In mode 1 a successful platform request leads to the quit screen. paint
     * also uses this value to choose between eight and seven carousel icons.
     */
    private static int moreGamesMode = 1;
    /**
     * initMoreGamesStrings sets the URL, prompt, title and button label, and overwrites all four
     * each time it runs. The operator logo name comes from getLocalizedProperty instead, with a
     * resource file name as fallback.
     */
    private static String moreGamesUrl = null;
    private static String moreGamesPrompt = null;
    private static String moreGamesOperatorLogo = null;
    private static String moreGamesTitle = null;
    private static String moreGamesButtonLabel = null;

    // characters after which a long URL may be broken onto a new line
    private String[] urlSeparators = new String[]{"/", "?", "."};

    /**
     * Root menu. Its index chooses which icon paint draws in the centre of the carousel, and wrap
     * lets the selection cycle past either end.
     */
    private static Menu mainMenu = new Menu();
    private static Menu optionsMenu;
    private static Menu helpMenu;
    private static Menu gameMenu;
    private static Menu modeMenu;
    /**
     * Five-row grid built by pushScreen. Row 1 holds headerBox and row 3 holds the three column
     * dialogs, which updateBattleText fills from a score table.
     */
    private static GridLayout battleSheet;
    private static Dialog headerBox;
    private static Dialog leftColumn;
    private static Dialog rightColumn;
    private static Dialog scoreColumn;

    /**
     * Rebuilt on every paint call. In the eight-entry form the more-games icon is at index 2, so
     * index i pairs with getMoreGamesTitle(i) and with the position of the matching item that
     * popScreen adds to the main menu.
     */
    private SpriteSheet[] menuIcons;

    /**
     * Intro step used while GameApp.screenState is 0; the constructor starts it at 3. In paint, 0
     * advances to 1, and 1 or 2 stay as they are. At 3 the operator logo is shown in mode 3 until
     * needsLogoDraw is cleared; in any other mode paint moves straight to 4. At 4 the title splash
     * is drawn and onTick waits for key mask 16.
     */
    private byte phase;
    private static Menu aboutMenu;
    private static GroupSprite aboutItem;
    private static ScreenLayout instructionsMenu;
    public static ScreenLayout helpScreen;
    private static ScreenLayout aboutScreen;

    /**
     * onTick scrolls it upward, and the view goes back once its scroll call returns false.
     */
    private static Dialog creditsScreen;

    /**
     * Apart from streetBackground, titleBlank and titleLogo, which come from single image files,
     * these sheets are sets taken from the menu.is image bank in popScreen.
     */
    public static SpriteSheet congratsIcon;
    private static SpriteSheet titleBlank;
    private static SpriteSheet titleLogo;
    private static SpriteSheet leftArrow;
    private static SpriteSheet rightArrow;
    public static SpriteSheet miamiIcon;
    public static SpriteSheet losAngelesIcon;
    public static SpriteSheet chicagoIcon;
    public static SpriteSheet newYorkIcon;
    public static SpriteSheet handIcon;
    public static SpriteSheet mapIcon;
    private static SpriteSheet streetBackground;
    public static SpriteSheet scrollStrip;
    private static SpriteSheet quickPlayIcon;
    private static SpriteSheet arcadeIcon;
    private static SpriteSheet optionsIcon;
    private static SpriteSheet aboutIcon;
    private static SpriteSheet helpIcon;
    private static SpriteSheet quitIcon;
    private static SpriteSheet highScoreIcon;
    private static SpriteSheet gmgIcon;
    /**
     * Loaded again from the operator logo resource on every intro frame of phase 3 while mode 3
     * and needsLogoDraw both hold.
     */
    private Image operatorLogoImage;

    private static GroupSprite quickPlayItem;
    private static GroupSprite challengeItem;
    private static GroupSprite challengeItemAlt;
    private static GroupSprite settingsItem;
    private static GroupSprite helpItem;
    private static GroupSprite quitItem;
    private static GroupSprite settingsMenuItem;
    private static GroupSprite soundToggle;
    private static GroupSprite vibrationToggle;
    private static TextLabel soundLabel;
    private static ScrollingSprite soundToggleIcon;
    private static TextLabel vibrationLabel;
    private static ScrollingSprite vibrationToggleIcon;
    private static GroupSprite resetItem;
    private static GroupSprite helpMenuItem;
    private static GroupSprite menuControlItem;
    private static GroupSprite gameControlItem;
    private static GroupSprite creditsItem;
    private static GroupSprite aboutItemMain;

    /**
     * Image bank opened by popScreen. reloadResources calls reload on it, so popScreen must have
     * created it before that call.
     */
    public static ImageBank menuFile;
    /**
     * currentState takes stateIntro (0), stateTitleValue (1) or stateGameValue (2). stateOff and
     * stateChallenge are the game modes 0 and 1 that get written into GameScene.gameMode.
     */
    public static int stateIntro;
    private static int stateTitleValue;
    private static int stateGameValue;
    public static int currentState;
    public static int stateOff;
    public static int stateChallenge;

    /**
     * Screen height minus bottomMargin, set in popScreen.
     */
    public static short bottomY;
    /**
     * Holds the main menu's top y. popScreen copies it into each submenu and text screen.
     */
    private static short menuWidth;
    /**
     * Holds the main menu's height, copied into the submenus and text screens the same way.
     */
    private static short menuY;

    /**
     * One value per screen row, each drawn by randomInt in the range 25 to 50 scaled pixels.
     */
    private short[] randomValues;
    /**
     * Image from /last.png. paint loads it lazily for the exit screen and the more-games
     * confirmation, and command 4 drops it.
     */
    private Image lastScreenshot;
    /**
     * Set when the more-games entry is chosen. While it is set, paint draws its own confirmation
     * text over lastScreenshot instead of the normal menu bar. Command 4 clears it.
     */
    private boolean tallerThanScreen;
    /**
     * Set by the first quit command 3. From then on paint shows only the final screen and onTick
     * reacts only to that screen's keys.
     */
    private boolean doLastFrame;
    private static RandomSource random;
    /**
     * Stays true until drawTitleSplash runs with currentState above 0. While it is true, every
     * paint ends by calling Application.pauseGame.
     */
    private boolean firstFrame;
    /**
     * While it is set, drawLogo draws nothing. The more-games and reset selections set it on small
     * screens, and key mask 65536 clears it in onTick.
     */
    private boolean someTitleFlag;
    private int scoringMessageTimer;
    /**
     * Holds GameApp.tempPair[0] while pushScreen and goBack run, then writes it back.
     */
    private int savedCharacter;
    /**
     * Millisecond accumulator kept at or below 1000 by subtracting 1000 when it passes. paint
     * shows the "press" prompt only while the value exceeds 500, so the prompt blinks on for about
     * half of each second.
     */
    private static int timer;
    /**
     * How far the title slide has moved; drawTitleSplash eases it toward width+8.
     */
    private int slideX;
    /**
     * Number of frames left to show the reset message; command 23 sets it to 60.
     */
    private int resetMessageTimer;
    /**
     * Pixel shift applied to the side carousel icons while they animate, kept between -40 and +40
     * scaled pixels.
     */
    private int iconOffset;
    /**
     * 0 when idle, 1 after key mask 2, 2 after key mask 4. paint sets it back to 0 when the
     * animation ends.
     */
    private byte moveDirection;
    /**
     * Change in iconOffset per frame. With 4 pixels per step and 40 pixels of travel, one
     * animation lasts 10 frames.
     */
    private final int arrowSpeed;
    /**
     * 0 shows the quick-play score table on the battle sheet and 1 shows the challenge table; key
     * masks 2 and 4 flip it.
     */
    private int battleMode;
    /**
     * Marker that paint updates as it goes and prints if paint throws, showing how far drawing
     * got.
     */
    private int drawStage;
    /**
     * Cleared by key mask 16 during intro phase 3 in mode 3, which lets paint move on from the
     * operator logo.
     */
    private boolean needsLogoDraw;

    static {
        new Menu();
        MenuScreen.optionsMenu = new Menu();
        MenuScreen.helpMenu = new Menu();
        new Menu();
        MenuScreen.gameMenu = new Menu();
        MenuScreen.modeMenu = new Menu();
        MenuScreen.battleSheet = new GridLayout(5);
        MenuScreen.headerBox = new Dialog();
        MenuScreen.leftColumn = new Dialog();
        MenuScreen.rightColumn = new Dialog();
        MenuScreen.scoreColumn = new Dialog();
        new GroupSprite(MenuScreen.modeMenu);
        new Menu();
        MenuScreen.aboutMenu = new Menu();
        MenuScreen.aboutItem = new GroupSprite(MenuScreen.aboutMenu);
        MenuScreen.instructionsMenu = new ScreenLayout();
        MenuScreen.helpScreen = new ScreenLayout();
        MenuScreen.aboutScreen = new ScreenLayout();
        MenuScreen.creditsScreen = new Dialog();
        new GroupSprite(false);
        new GroupSprite(true);
        MenuScreen.quickPlayItem = new GroupSprite(true);
        MenuScreen.challengeItem = new GroupSprite(true);
        MenuScreen.challengeItemAlt = new GroupSprite(true);
        MenuScreen.settingsItem = new GroupSprite(MenuScreen.optionsMenu);
        new GroupSprite(MenuScreen.gameMenu);
        MenuScreen.helpItem = new GroupSprite(MenuScreen.helpMenu);
        MenuScreen.quitItem = new GroupSprite(true);
        new GroupSprite(true);
        MenuScreen.settingsMenuItem = new GroupSprite(false);
        MenuScreen.soundToggle = new GroupSprite(true);
        MenuScreen.vibrationToggle = new GroupSprite(true);
        MenuScreen.resetItem = new GroupSprite(true);
        MenuScreen.helpMenuItem = new GroupSprite(false);
        MenuScreen.menuControlItem = new GroupSprite(MenuScreen.instructionsMenu);
        MenuScreen.gameControlItem = new GroupSprite(MenuScreen.helpScreen);
        MenuScreen.creditsItem = new GroupSprite(MenuScreen.creditsScreen);
        MenuScreen.aboutItemMain = new GroupSprite(MenuScreen.aboutScreen);
        MenuScreen.stateIntro = 0;
        MenuScreen.stateTitleValue = 1;
        MenuScreen.stateGameValue = 2;
        MenuScreen.stateOff = 0;
        MenuScreen.stateChallenge = 1;
        MenuScreen.random = new RandomSource();
        MenuScreen.timer = 0;
    }

    /**
     * Stops PlatformInfo first, then requests the URL. On success, mode 1 calls command 3, whose
     * first call only switches to the final screen; other modes just return. On failure,
     * showMoreGamesPrompt runs unless the title is null or the empty literal. Any exception also
     * leads to command 3. The callers in onCommand and onTick call Application.shutdown right
     * after this returns.
     */
    private void openMoreGames() {
        PlatformInfo.stop();
        try {
            System.out.println(new StringBuffer("Attempting to connect to: ").append(moreGamesUrl).toString());
            if (tryPlatformRequest(moreGamesUrl)) {
                if (moreGamesMode == 1) {
                    System.out.println("Connected OK, quitting...");
                    onCommand(3);
                    return;
                }
                return;
            }
            if ((moreGamesTitle == null) || (moreGamesTitle == "")) {
                return;
            }
            System.out.println("Failed to connect, showing error message...");
            showMoreGamesPrompt(false);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("Exception reading app property: ").append(ex).toString());
            onCommand(3);
        }
    }

    /**
     * Returns the lowest index after position n at which any separator occurs, or -1 if there is
     * none. For "AB.CD/E" with n 0, "." is found at 2 and "/" at 5, so 2 is returned. The search
     * starts at n+1, so callers can pass the previous hit to find the next one.
     */
    private int findSeparator(final String s, final int n) {
        int n2 = -1;
        for (int i = 0; i < urlSeparators.length; ++i) {
            final int index = s.indexOf(urlSeparators[i], n + 1);
            if (index != -1 && (index < n2 || n2 == -1)) {
                n2 = index;
            }
        }
        return n2;
    }

    /**
     * Replaces each backslash-u escape followed by four hex digits with that character and copies
     * everything else. A backslash, u and 0041 become the single letter A. A backslash-u with
     * fewer than six characters left is copied as it is. Non-hex digits make parseInt throw, and
     * getLocalizedProperty catches that.
     */
    private static String decodeUnicode(final String s) {
        int n = 0;
        final int length = s.length();
        final StringBuffer sb = new StringBuffer();
        while (n < length) {
            final char char1 = s.charAt(n);
            if (char1 == '\\' && n + 6 <= length && s.charAt(n + 1) == 'u') {
                final String substring = s.substring(n + 2, n + 6);
                sb.append((char)Integer.parseInt(substring, 16));
                n += 6;
            }
            else {
                sb.append(char1);
                ++n;
            }
        }
        return sb.toString();
    }

    /**
     * Tries the key with "-en", then with "-gn", then the bare key, and decodes the first value
     * that is not null. Returns null when no value exists or when a lookup or the decoding throws.
     */
    private String getLocalizedProperty(final String s) {
        try {
            String s2 = ((MIDlet)Application.instance).getAppProperty(new StringBuffer(String.valueOf(s)).append("-").append("en").toString());
            if (s2 == null) {
                s2 = ((MIDlet)Application.instance).getAppProperty(new StringBuffer(String.valueOf(s)).append("-gn").toString());
            }
            if (s2 == null) {
                s2 = ((MIDlet)Application.instance).getAppProperty(s);
            }
            if (s2 == null) {
                return null;
            }
            return decodeUnicode(s2);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Fixed strings used by the more-games button, the confirmation dialog and the failure dialog.
     * popScreen and onSelect call this, and each call resets all four.
     */
    private static void initMoreGamesStrings() {
        moreGamesUrl = "http://portal.example/gamecms/go/jpgd";
        moreGamesButtonLabel = "更多游戏";
        moreGamesPrompt = "你确定要访问游戏频道,\n并退出游戏吗?";
        moreGamesTitle = "To Get More Games";
    }

    /**
     * Splits the upper-cased URL into pieces that fit the screen width minus 16 scaled pixels.
     * Each cut comes just after the last separator that still fits, followed by a space so the
     * dialog can wrap there. For "AAA/BBB/CCC" where only "AAA/BBB" fits, the first pass appends
     * "AAA/BBB/ " and carries on with "CCC", which fits and ends the loop. If no separator fits,
     * the rest stays whole. Errors are swallowed.
     */
    private void showMoreGamesPrompt(final boolean b) {
        try {
            String upperCase = moreGamesUrl.toUpperCase();
            String wrapped = "";
            while (upperCase != null) {
                int lastIndex = findSeparator(upperCase, 0);
                int n = -1;
                // last separator at which the line still fits on screen
                for (; lastIndex != -1 && GameView.dialogFont.stringWidth(upperCase.substring(0, lastIndex)) < GameScreen.width - GameScreen.scaleXToPixels(16); lastIndex = findSeparator(upperCase, lastIndex)) {
                    n = lastIndex;
                }
                // Cuts only when the whole remainder is too wide and at least one separator
                // position fits.
                if (n != -1 && GameView.dialogFont.stringWidth(upperCase) > GameScreen.width - GameScreen.scaleXToPixels(16)) {
                    wrapped = wrapped + upperCase.substring(0, n + 1) + " ";
                    upperCase = upperCase.substring(n + 1, upperCase.length());
                    continue;
                }
                wrapped = wrapped + upperCase;
                upperCase = null;
            }
            // Shows the title, a blank line, then the wrapped URL. Both numbers are 4, which
            // matches the onCommand case that clears tallerThanScreen.
            this.showDialog(moreGamesTitle + "\n\n" + wrapped, 4, 4, true);
        }
        catch (Exception ex) {}
    }

    /**
     * Full-screen white page that paint draws when the operator logo cannot be loaded. The title
     * is wrapped if it is wider than the screen minus the soft-key icon width. The URL goes on two
     * centred lines just above and below mid-height. Breaking works as in showMoreGamesPrompt,
     * except that every piece before the last joins firstLine and the last piece becomes
     * secondLine. A null URL leaves both lines empty.
     */
    private void drawMoreGamesPrompt(final Graphics graphics) {
        try {
            String upperCase = moreGamesUrl == null ? null : moreGamesUrl.toUpperCase();
            String firstLine = "";
            String secondLine = "";
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
            if (GameView.dialogFont.stringWidth(moreGamesTitle) > GameScreen.width - GameView.icons.getX(0)) {
                drawCenteredWrapped(graphics, GameView.dialogFont, moreGamesTitle, (GameScreen.height >> 1) - 55);
            }
            else {
                drawCenteredText(graphics, GameView.dialogFont, moreGamesTitle, (GameScreen.height >> 1) - 35);
            }
            while (upperCase != null) {
                int lastIndex = findSeparator(upperCase, 0);
                int n = -1;
                for (; lastIndex != -1 && GameView.dialogFont.stringWidth(upperCase.substring(0, lastIndex)) < GameScreen.width - GameScreen.scaleXToPixels(16); lastIndex = findSeparator(upperCase, lastIndex)) {
                    n = lastIndex;
                }
                if (n != -1 && GameView.dialogFont.stringWidth(upperCase) > GameScreen.width - GameScreen.scaleXToPixels(16)) {
                    firstLine = firstLine + upperCase.substring(0, n + 1) + " ";
                    secondLine = upperCase = upperCase.substring(n + 1, upperCase.length());
                    continue;
                }
                secondLine = upperCase;
                upperCase = null;
            }
            drawCenteredText(graphics, GameView.dialogFont, firstLine, (GameScreen.height >> 1) - 10);
            drawCenteredText(graphics, GameView.dialogFont, secondLine, (GameScreen.height >> 1) + 10);
        }
        catch (Exception ex) {}
    }

    /**
     * Returns true when platformRequest returns without throwing. On any exception it prints the
     * exception and returns false. The boolean that platformRequest itself returns is not checked.
     */
    private static boolean tryPlatformRequest(final String s) {
        try {
            ((MIDlet)Application.instance).platformRequest(s);
            return true;
        }
        catch (ConnectionNotFoundException ex) {
            System.out.println(ex.toString());
        }
        catch (Exception ex2) {
            System.out.println(ex2.toString());
        }
        return false;
    }

    /**
     * Fills randomValues, loads the two shared fonts unless they already exist, and finishes with
     * phase 3 so the intro starts at the logo or title step.
     */
    public MenuScreen() {

        randomValues = new short[GameScreen.height];
        lastScreenshot = null;
        tallerThanScreen = false;
        doLastFrame = false;
        firstFrame = true;
        someTitleFlag = false;
        scoringMessageTimer = 0;
        savedCharacter = 0;
        slideX = 0;
        resetMessageTimer = 0;
        iconOffset = 0;
        moveDirection = 0;
        arrowSpeed = GameScreen.scaleXToPixels(4);
        battleMode = 0;
        drawStage = 0;
        needsLogoDraw = true;
        phase = 0;

        instance2 = this;

        // These draws happen before popScreen seeds the random source from the clock.
        for (int i = 0; i < randomValues.length; i++) {
            randomValues[i] = (short) randomInt(GameScreen.scaleXToPixels(25), GameScreen.scaleXToPixels(50));
        }

        // dialogFont comes from /font_s.dat and font from /font_b.dat; both are set to white with
        // outline 0. Each stream is closed once its font has loaded.
        if (GameView.dialogFont == null) {
            GameView.dialogFont = new TextFont();
            InputStream is = ".".getClass().getResourceAsStream("/font_s.dat");
            GameView.dialogFont.load(is);
            GameView.dialogFont.setColor(0xFFFFFF);
            GameView.dialogFont.enableOutline(0);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (GameView.font == null) {
            GameView.font = new TextFont();
            InputStream is = ".".getClass().getResourceAsStream("/font_b.dat");
            GameView.font.load(is);
            GameView.font.setColor(0xFFFFFF);
            GameView.font.enableOutline(0);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        phase = 3;

    }

    /**
     * The range includes both ends. For min 25 and max 50 the span is 26, so abs(next) % 26 lies
     * in 0..25 and the result in 25..50.
     */
    public static final int randomInt(int min, int max) {
        return (Math.abs(random.next()) % ((max - min) + 1)) + min;
    }

    /**
     * Seeds the generator from the clock and loads the street background and every menu.is set. It
     * then lays out the menus for the screen height and fills them in the order the carousel icons
     * expect. Afterwards it builds the battle grid, adds placeholder score rows for eight teams
     * and loads saved high scores. Any exception stops the rest of the setup without a message.
     */
    public final void popScreen() {
        try {
            MenuScreen.random.seed((int)System.currentTimeMillis());
            MenuScreen.streetBackground = SpriteSheet.load("/street-scroll_00.png");
            GameView.icons = (MenuScreen.menuFile = new ImageBank("/menu.is", true)).getSet("button-icon");
            MenuScreen.leftArrow = MenuScreen.menuFile.getSet("left-tri");
            MenuScreen.rightArrow = MenuScreen.menuFile.getSet("right-tri");
            MenuScreen.menuFile.getSet("turntable");
            MenuScreen.congratsIcon = MenuScreen.menuFile.getSet("congratulations-icon");
            MenuScreen.miamiIcon = MenuScreen.menuFile.getSet("miami-icon");
            MenuScreen.losAngelesIcon = MenuScreen.menuFile.getSet("losangeles-icon");
            MenuScreen.chicagoIcon = MenuScreen.menuFile.getSet("chicago-icon");
            MenuScreen.newYorkIcon = MenuScreen.menuFile.getSet("newyork-icon");
            MenuScreen.handIcon = MenuScreen.menuFile.getSet("hand");
            MenuScreen.mapIcon = MenuScreen.menuFile.getSet("map");
            MenuScreen.quickPlayIcon = MenuScreen.menuFile.getSet("quickplay-icon");
            MenuScreen.arcadeIcon = MenuScreen.menuFile.getSet("arcade-icon");
            MenuScreen.aboutIcon = MenuScreen.menuFile.getSet("about-icon");
            MenuScreen.gmgIcon = MenuScreen.menuFile.getSet("gmg-icon");
            MenuScreen.optionsIcon = MenuScreen.menuFile.getSet("options-icon");
            MenuScreen.highScoreIcon = MenuScreen.menuFile.getSet("highscore-icon");
            MenuScreen.helpIcon = MenuScreen.menuFile.getSet("help-icon");
            MenuScreen.quitIcon = MenuScreen.menuFile.getSet("quit-icon");
            MenuScreen.scrollStrip = MenuScreen.menuFile.getSet("scroll-strip");
            new ScrollingSprite(MenuScreen.leftArrow, 0);
            new ScrollingSprite(MenuScreen.rightArrow, 0);
            // Gives the application a chance to pace itself between the image loads and the layout
            // work.
            Application.pace();
            // Room for the soft-key icon plus 2 pixels; bottomY and drawMenuBar use the same icon
            // height.
            this.bottomMargin = GameView.icons.getY(0) + 2;
            MenuScreen.mainMenu.wrap = true;
            MenuScreen.mainMenu.hidden = true;
            MenuScreen.mainMenu.active = true;
            MenuScreen.mainMenu.bounds.x = 64;
            MenuScreen.mainMenu.bounds.height = (short)GameScreen.scaleYToPixels(GameScreen.height >> 1);
            MenuScreen.mainMenu.bounds.y = 132;
            // Screens taller than 220 keep y 132 and a height of half the screen, scaled. Heights
            // 161 to 220 use y 88 and height 120, and 160 or less use y 48. A screen 208 pixels
            // high therefore gets y 88.
            if (GameScreen.height > 220) {
                MenuScreen.mainMenu.bounds.y = 132;
            }
            else if (GameScreen.height > 160 && GameScreen.height <= 220) {
                MenuScreen.mainMenu.bounds.y = 88;
                MenuScreen.mainMenu.bounds.height = 120;
            }
            else {
                MenuScreen.mainMenu.bounds.y = 48;
            }
            // Every submenu and text screen then takes these two values as its top and height.
            MenuScreen.menuWidth = MenuScreen.mainMenu.bounds.y;
            MenuScreen.menuY = MenuScreen.mainMenu.bounds.height;
            MenuScreen.helpScreen.bounds.y = MenuScreen.instructionsMenu.bounds.y = MenuScreen.aboutScreen.bounds.y = MenuScreen.optionsMenu.bounds.y = MenuScreen.helpMenu.bounds.y = MenuScreen.menuWidth;
            MenuScreen.helpScreen.bounds.height = MenuScreen.instructionsMenu.bounds.height = MenuScreen.aboutScreen.bounds.height = MenuScreen.optionsMenu.bounds.height = MenuScreen.helpMenu.bounds.height = MenuScreen.menuY;
            // Credits start lower, at scaled 114, and take the full screen height.
            MenuScreen.creditsScreen.bounds.y = (short)GameScreen.scaleYToPixels(114);
            MenuScreen.creditsScreen.bounds.height = (short)GameScreen.height;
            MenuScreen.bottomY = (short)(GameScreen.height - this.bottomMargin);
            initMoreGamesStrings();
            removeExpiredTimers();
            MenuScreen.mainMenu.add(MenuScreen.quickPlayItem);
            MenuScreen.mainMenu.add(MenuScreen.challengeItem);
            // Sets up the more-games button. The mode is set to 1 here and drops to 0 if the label
            // or the URL is null or the empty literal. At 0 the button stays out of the menu and
            // paint builds only seven carousel icons.
            try {
                MenuScreen.moreGamesMode = 1;
                initMoreGamesStrings();
                // Falls back to a bundled image name when no property variant is found.
                if ((MenuScreen.moreGamesOperatorLogo = this.getLocalizedProperty("Operator-Logo")) == null) {
                    MenuScreen.moreGamesOperatorLogo = "gmg.png";
                }
                if (MenuScreen.moreGamesMode == 3) {
                    Application.pace();
                    this.loadOverlayImage(new StringBuffer("/").append(MenuScreen.moreGamesOperatorLogo).toString());
                    if (this.overlayImage == null) {
                        MenuScreen.moreGamesOperatorLogo = null;
                    }
                }
                if (MenuScreen.moreGamesMode == 1 || MenuScreen.moreGamesMode == 2) {
                    if (MenuScreen.moreGamesButtonLabel != null && MenuScreen.moreGamesUrl != null && MenuScreen.moreGamesButtonLabel != "" && MenuScreen.moreGamesUrl != "") {
                        MenuScreen.moreGamesButton.target = new TextLabel(GameView.dialogFont, MenuScreen.moreGamesButtonLabel);
                        MenuScreen.mainMenu.add(MenuScreen.moreGamesButton);
                    }
                    else {
                        System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
                        MenuScreen.moreGamesMode = 0;
                    }
                }
            }
            catch (Exception ex) {
                System.out.println("Exception in setupGetMoreGames()");
            }
            // The remaining entries follow. With the more-games button the menu holds eight items,
            // otherwise seven, matching the length of menuIcons in paint.
            MenuScreen.mainMenu.add(MenuScreen.challengeItemAlt);
            MenuScreen.mainMenu.add(MenuScreen.settingsItem);
            MenuScreen.mainMenu.add(MenuScreen.helpItem);
            MenuScreen.mainMenu.add(MenuScreen.aboutItemMain);
            MenuScreen.mainMenu.add(MenuScreen.quitItem);
            // Options gets a header entry, then sound, vibration and reset. Help gets a header,
            // then menu controls and game controls.
            MenuScreen.optionsMenu.add(MenuScreen.settingsMenuItem);
            MenuScreen.optionsMenu.add(MenuScreen.soundToggle);
            MenuScreen.optionsMenu.add(MenuScreen.vibrationToggle);
            MenuScreen.optionsMenu.add(MenuScreen.resetItem);
            MenuScreen.helpMenu.add(MenuScreen.helpMenuItem);
            MenuScreen.helpMenu.add(MenuScreen.menuControlItem);
            MenuScreen.helpMenu.add(MenuScreen.gameControlItem);
            pushScreen();
            // Gives each of the eight teams eight placeholder rows in both score tables before
            // loadHighScores runs.
            for (int index = 0; index < 8; index++) {
                initTeamRoster(index);
            }
            GameApp.loadHighScores();
        }
        catch (Exception ex) {}
    }

    /**
     * Rebuilds the battle sheet header from the name of character GameApp.tempPair[0] and gives
     * all four dialogs style 257. It then defines five rows: row 3 holds three cells for the rank,
     * name and score dialogs, and each of the other rows holds one. onTick calls this before
     * selectBattleSide, so the grid shape is in place when updateBattleText calls init.
     */
    public static void pushScreen() {
        MenuScreen.headerBox.style = 257;
        MenuScreen.headerBox.setText(GameView.font, new StringBuffer().append(CharSelectScreen.getCharacterName(GameApp.tempPair[0])).append(" 对").toString());
        MenuScreen.leftColumn.style = MenuScreen.rightColumn.style = MenuScreen.scoreColumn.style = 257;
        MenuScreen.headerBox.layout();
        MenuScreen.battleSheet.setRow(0, 1, 1, 0);
        MenuScreen.battleSheet.setRow(1, 1, -1, 0);
        MenuScreen.battleSheet.setRow(2, 1, 1, 0);
        MenuScreen.battleSheet.setRow(3, 3, -1, 0);
        MenuScreen.battleSheet.setRow(4, 1, 1, 0);
        MenuScreen.battleSheet.setCell(1, 0, MenuScreen.headerBox, 1, 0);
        MenuScreen.battleSheet.setCell(3, 0, MenuScreen.leftColumn, 1, 0);
        MenuScreen.battleSheet.setCell(3, 1, MenuScreen.rightColumn, 1, 0);
        MenuScreen.battleSheet.setCell(3, 2, MenuScreen.scoreColumn, 1, 0);
    }

    /**
     * Adds eight rows scoring 0 to 0 and named "-" for the given team to the quick-play table, and
     * another eight to the challenge table. For eight teams that makes 64 rows per table.
     */
    private static void initTeamRoster(final int team) {
        for (int i = 0; i < 8; i++) {
            // draws an opponent other than this team; the result is not used
            for (int other = randomInt(0, 7); other == team; other = randomInt(0, 7)) {
            }
            GameApp.quickScores.addScore(team, 0, 0, "-");
        }
        for (int i = 0; i < 8; i++) {
            for (int other = randomInt(0, 7); other == team; other = randomInt(0, 7)) {
            }
            GameApp.challengeScores.addScore(team, 0, 0, "-");
        }
    }

    /**
     * Line spacing is 1.5 line heights, so a 12-pixel font gives 18. For each stored row of team n
     * it appends the name and "low - high". A null name, or one identical to the literal "null",
     * becomes "-". The rank column text is fixed at 1 to 7 whatever the row count. Each column is
     * laid out, then the grid is re-initialised.
     */
    private static void updateBattleText(final int n, final ScoreBoard scoreBoard) {
        final int n2 = GameView.dialogFont.getLineHeight() + (GameView.dialogFont.getLineHeight() >> 1);
        MenuScreen.leftColumn.lineSpacing = MenuScreen.rightColumn.lineSpacing = MenuScreen.scoreColumn.lineSpacing = n2;
        MenuScreen.leftColumn.clear();
        MenuScreen.rightColumn.clear();
        MenuScreen.scoreColumn.clear();
        String names = "";
        String scores = "";
        for (int i = 0; i < scoreBoard.getCount(n); ++i) {
            scoreBoard.getHigh(n, i);
            scoreBoard.getLow(n, i);
            String highScoreSeparator = "";
            String s5;
            if ((s5 = scoreBoard.getName(n, i)) == "null" || s5 == null) {
                s5 = "-";
            }
            names = names + s5 + "\n";
            scores = scores + scoreBoard.getLow(n, i) + " - " + scoreBoard.getHigh(n, i) + highScoreSeparator + "\n";
        }
        // The three columns are separate dialogs, so their lines only line up if all use the same
        // spacing, which is set above.
        MenuScreen.leftColumn.setText(GameView.dialogFont, "1\n2\n3\n4\n5\n6\n7\n");
        MenuScreen.scoreColumn.setText(GameView.dialogFont, scores);
        MenuScreen.rightColumn.setText(GameView.dialogFont, names);
        MenuScreen.leftColumn.layout();
        MenuScreen.rightColumn.layout();
        MenuScreen.scoreColumn.layout();
        MenuScreen.battleSheet.init();
    }

    /**
     * Builds the label of every menu entry and rebuilds the sound and vibration rows from the
     * current flags, so calling it again picks up changed settings. The option and help headers
     * use the larger font; the other entries use dialogFont.
     */
    public static void removeExpiredTimers() {
        MenuScreen.quickPlayItem.target = new TextLabel(GameView.dialogFont, "快速游戏");
        MenuScreen.challengeItem.target = new TextLabel(GameView.dialogFont, "挑战");
        MenuScreen.challengeItemAlt.target = new TextLabel(GameView.dialogFont, "挑战");
        MenuScreen.settingsItem.target = new TextLabel(GameView.dialogFont, "设置");
        MenuScreen.helpItem.target = new TextLabel(GameView.dialogFont, "帮助");
        MenuScreen.quitItem.target = new TextLabel(GameView.dialogFont, "退出");
        MenuScreen.settingsMenuItem.target = new TextLabel(GameView.font, "设置");
        MenuScreen.soundLabel = new TextLabel(GameView.dialogFont, "声音 ");
        MenuScreen.vibrationLabel = new TextLabel(GameView.dialogFont, "震动");
        MenuScreen.soundToggleIcon = new ScrollingSprite(GameView.icons, MenuScreen.soundEnabled ? 0 : 1);
        MenuScreen.vibrationToggleIcon = new ScrollingSprite(GameView.icons, MenuScreen.vibrationEnabled ? 0 : 1);
        // The label is centred at half its width and the icon at the label width plus half the
        // icon width, so the two touch. With a 40-pixel label and a 16-pixel icon, the icon is
        // centred at 48 and the row is 56 wide. The row is as tall as its taller part.
        final LayoutGroup soundToggle = new LayoutGroup(1, false);
        soundToggle.addItem(MenuScreen.soundLabel, MenuScreen.soundLabel.bounds.width / 2);
        soundToggle.addItem(MenuScreen.soundToggleIcon, MenuScreen.soundLabel.bounds.width + MenuScreen.soundToggleIcon.bounds.width / 2);
        soundToggle.bounds.width = (short)(MenuScreen.soundLabel.bounds.width + MenuScreen.soundToggleIcon.bounds.width);
        soundToggle.bounds.height = ((MenuScreen.soundLabel.bounds.height > MenuScreen.soundToggleIcon.bounds.height) ? MenuScreen.soundLabel.bounds.height : MenuScreen.soundToggleIcon.bounds.height);
        soundToggle.init();
        MenuScreen.soundToggle.target = soundToggle;
        final LayoutGroup vibrationToggle = new LayoutGroup(1, false);
        vibrationToggle.addItem(MenuScreen.vibrationLabel, MenuScreen.vibrationLabel.bounds.width / 2);
        vibrationToggle.addItem(MenuScreen.vibrationToggleIcon, MenuScreen.vibrationLabel.bounds.width + MenuScreen.vibrationToggleIcon.bounds.width / 2);
        vibrationToggle.bounds.width = (short)(MenuScreen.vibrationLabel.bounds.width + MenuScreen.vibrationToggleIcon.bounds.width);
        vibrationToggle.bounds.height = ((MenuScreen.vibrationLabel.bounds.height > MenuScreen.vibrationToggleIcon.bounds.height) ? MenuScreen.vibrationLabel.bounds.height : MenuScreen.vibrationToggleIcon.bounds.height);
        vibrationToggle.init();
        MenuScreen.vibrationToggle.target = vibrationToggle;
        MenuScreen.resetItem.target = new TextLabel(GameView.dialogFont, "\u91cd\u7f6e");
        MenuScreen.helpMenuItem.target = new TextLabel(GameView.font, "\u5e2e\u52a9");
        MenuScreen.menuControlItem.target = new TextLabel(GameView.dialogFont, "\u83dc\u5355\u63a7\u5236");
        MenuScreen.aboutItemMain.target = new TextLabel(GameView.dialogFont, "关于");
        MenuScreen.instructionsMenu.header.style = 1;
        MenuScreen.helpScreen.header.style = 1;
        MenuScreen.gameControlItem.target = new TextLabel(GameView.dialogFont, "游戏操作");
        MenuScreen.creditsItem.target = new TextLabel(GameView.dialogFont, "CREDITS");
        MenuScreen.creditsScreen.style = 1;
        MenuScreen.aboutScreen.header.style = 1;
    }

    /**
     * Moves from intro state 0 to the title. It sets screenState to 0 with input flags 4 and
     * applies the sound setting. It starts track 1 unless that track is already playing, then sets
     * currentState to the title value so drawTitleSplash draws the title.
     */
    private void enterGame() {
        Application.pauseGame();
        Application.pace();
        Application.pauseGame();
        Application.collectGarbage();
        this.setBackColor(-1);
        this.inputFlags = 4;
        GameApp.screenState = 0;
        PlatformInfo.setEnabled(soundEnabled);
        if (PlatformInfo.getCurrentTrack() != 1) {
            PlatformInfo.play(0, 1, true, 0, 100);
        }
        MenuScreen.currentState = MenuScreen.stateTitleValue;
    }

    /**
     * Loads each title image only if it is missing, so repeated calls cost nothing once both are
     * loaded.
     */
    public static void loadTitleImages() {
        if (MenuScreen.titleBlank == null) {
            MenuScreen.titleBlank = SpriteSheet.load("/titleblank.png");
        }
        if (MenuScreen.titleLogo == null) {
            MenuScreen.titleLogo = SpriteSheet.load("/titlelogo.png");
        }
    }

    /**
     * Frees the current view and the title background between two display syncs. titleBlank is
     * left null, so reloadResources loads it again through loadTitleImages.
     */
    public final void releaseResources() {
        Application.syncDisplay();
        if (GameView.current != null) {
            GameView.current.release();
        }
        if (MenuScreen.titleBlank != null) {
            MenuScreen.titleBlank.release();
        }
        MenuScreen.titleBlank = null;
        Application.syncDisplay();
    }

    /**
     * Restores the image bank and the title images, then clears key state so earlier key presses
     * do not carry over.
     */
    public final void reloadResources() {
        Application.syncDisplay();
        MenuScreen.menuFile.reload();
        if (MenuScreen.titleBlank != null) {
            MenuScreen.titleBlank.reload();
        }
        loadTitleImages();
        Application.syncDisplay();
        GameScreen.clearKeys();
    }

    /**
     * Returns to the main menu on a black background and restarts the menu music when the
     * conditions in removeExpiredTimersStatic hold. Commands 6 and 26 call it.
     */
    public final void onEmpty() {
        super.start(MenuScreen.mainMenu);
        this.setBackColor(0);
        removeExpiredTimersStatic();
    }

    /**
     * Plays track 0 only when sound is on, screenState is 1 and the current track is not 0, so the
     * repeated calls from onTick do not restart it.
     */
    public static void removeExpiredTimersStatic() {
        if (soundEnabled && GameApp.screenState == 1 && PlatformInfo.getCurrentTrack() != 0) {
            PlatformInfo.play(0, 0, true, 0, 100);
        }
    }

    /**
     * Prepares a newly shown screen unless screenState is 2. Menus restart at their first
     * selectable item. Input flags become 2 for the main menu, 3 for other menus and 1 for text
     * screens. The text screens rebuild their contents each time they open.
     */
    public final void onEmpty(final Screen screen) {
        if (GameApp.screenState != 2) {
            if (screen instanceof Menu) {
                final Menu menu = (Menu)screen;
                // Setting -1 before selectNext moves to the first selectable entry instead of
                // keeping the old selection.
                menu.index = -1;
                menu.selectNext();
                if (menu == MenuScreen.mainMenu) {
                    this.inputFlags = 2;
                }
                else {
                    this.inputFlags = 3;
                }
            }
            if (screen instanceof ScreenLayout || screen instanceof Dialog) {
                this.inputFlags = 1;
            }
            if (screen == MenuScreen.aboutScreen || screen == MenuScreen.instructionsMenu || screen == MenuScreen.helpScreen) {
                this.inputFlags = 1;
            }
            // Blank lines at the start and end let the credits scroll in from below and off the
            // top before scrolling stops and onTick goes back.
            if (screen == MenuScreen.creditsScreen) {
                this.inputFlags = 1;
                MenuScreen.creditsScreen.clear();
                MenuScreen.creditsScreen.setText(GameView.font, "\n\n\n\n\n\n\n\n\n");
                MenuScreen.creditsScreen.setText(GameView.dialogFont, "***\n\n");
                MenuScreen.creditsScreen.setText(GameView.font, "TRIBAL BASKETBALL");
                MenuScreen.creditsScreen.setText(GameView.dialogFont, "\n\n***\n\n\n");
                MenuScreen.creditsScreen.setText(GameView.dialogFont, "DEVELOPED BY\nACME GAMES");
                MenuScreen.creditsScreen.setText(GameView.dialogFont, "\n\n\n***\n\n\n\n");
                MenuScreen.creditsScreen.setText(GameView.dialogFont, "(c) 2008, Example Publishing Ltd. Developed by Acme Games.\n\n");
                MenuScreen.creditsScreen.setText(GameView.dialogFont, "CODING\n");
                MenuScreen.creditsScreen.setText(GameView.dialogFont, "ALEX SMITH\nJAMIE JONES\nSAM TAYLOR\n\n\n");
                MenuScreen.creditsScreen.setText(GameView.dialogFont, "ART\n");
                MenuScreen.creditsScreen.setText(GameView.dialogFont, "CHRIS BROWN\n\n\n");
                MenuScreen.creditsScreen.setText(GameView.dialogFont, "ANIMATOR\n");
                MenuScreen.creditsScreen.setText(GameView.dialogFont, "ROBIN GREEN\n\n\n");
                MenuScreen.creditsScreen.setText(GameView.dialogFont, "PRODUCER\n");
                MenuScreen.creditsScreen.setText(GameView.dialogFont, "PAT WHITE\n\n\n");
                MenuScreen.creditsScreen.setText(GameView.dialogFont, "QUALITY ASSURANCE\n");
                MenuScreen.creditsScreen.setText(GameView.dialogFont, "ROBIN GREEN\n");
                MenuScreen.creditsScreen.setText(GameView.dialogFont, "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
            }
            // The About and menu-controls headers are cleared first so that reopening them does
            // not add the text twice.
            if (screen == MenuScreen.aboutScreen) {
                MenuScreen.aboutScreen.header.clear();
                MenuScreen.aboutScreen.header.setText(GameView.font, "\n关于\n");
                MenuScreen.aboutScreen.header.setText(GameView.dialogFont, "\n篮球部落（正版）\n");
                MenuScreen.aboutScreen.header.setText(GameView.dialogFont, "示例网络集团\n ");
                MenuScreen.aboutScreen.header.setText(GameView.dialogFont, "示例网络 今日再现\n");
                MenuScreen.aboutScreen.header.setText(GameView.dialogFont, "北京客服：010-00000000\n");
                MenuScreen.aboutScreen.header.setText(GameView.dialogFont, "邮箱地址：support@\nmail.example\n");
                MenuScreen.aboutScreen.header.setText(GameView.dialogFont, "内容提供：\n");
                MenuScreen.aboutScreen.header.setText(GameView.dialogFont, "示例科技有限公司");
            }
            if (screen == MenuScreen.instructionsMenu) {
                MenuScreen.instructionsMenu.header.clear();
                MenuScreen.instructionsMenu.header.setText(GameView.font, "\n\u83dc\u5355\u63a7\u5236\n\n");
                MenuScreen.instructionsMenu.header.setText(GameView.dialogFont, "5 / \u786e\u5b9a\u952e: \n\u786e\u8ba4. \n\n");
                MenuScreen.instructionsMenu.header.setText(GameView.dialogFont, "\u5de6\u8f6f\u952e: \n\u786e\u8ba4. \n\n");
                MenuScreen.instructionsMenu.header.setText(GameView.dialogFont, "\u53f3\u8f6f\u952e: \n\u8fd4\u56de\u4e0a\u4e00\u9875. \n\n");
            }
            if (screen == MenuScreen.helpScreen) {
                initHelpText();
            }
            removeExpiredTimersStatic();
        }
    }

    /**
     * Clears and refills the game-controls screen header; onEmpty calls it each time that screen
     * opens.
     */
    public static void initHelpText() {
        MenuScreen.helpScreen.header.clear();
        MenuScreen.helpScreen.header.setText(GameView.font, "\n游戏操作\n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "2 " + " / 上键: \n向上移动. \n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "4 " + " / 左键: \n向左移动. \n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "6 / 右键: \n向右移动. \n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "8 / 下键: \n向下移动. \n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "双击以上任意按键\n 展示技巧. \n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "防守: \n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "5 / 确定键: \n拦截抢球 \n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "双击上键/2 : \n阻挡 \n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "进攻: \n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "按住5 或确定键\n开始瞄准篮筐.\n看准时机松开投篮. \n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "在篮下时, \n按5或确定键 \n扣篮. \n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "多次扣篮: \n\n在第一次扣篮后\n按5或确定键(二次扣篮)\n在第二次扣篮后\n按5或确定键(三次扣篮)\n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "能量条:\n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "超级 (黄色) 能量条 - 使用技能可以填满能量条. \n能量充满时\n可一次完成二次或三次扣篮.  \n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "耐力 (蓝色) 能量条 - 使用技能需消耗此能量. 一定时间后将自动补充能量. \n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "得分:\n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "扣篮得一分\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "篮下投篮得两分\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "三分线外投篮得三分\n\n");
        MenuScreen.helpScreen.header.setText(GameView.dialogFont, "注意: 只能从游戏暂停菜单中\n读取已保存的快速游戏记录\n");
    }

    /**
     * Restores the saved challenge and asks whether to continue it. Command 17 resumes with the
     * saved character pair, and command 18 starts a fresh challenge.
     */
    private void askContinueChallenge() {
        GameApp.restoreChallenge();
        GameScene.gameMode = MenuScreen.stateChallenge;
        this.showDialog("\u662f\u5426\u7ee7\u7eed\u5df2\u4fdd\u5b58\u7684\u6311\u6218\uff0c\u5730\u533a\uff1a   " + TeamSelectMenu.currentTeamName() + " ?", 17, 18, false);
    }

    /**
     * Handles a chosen entry by comparing the screen and item against the static fields, so a new
     * entry needs its own identity check here.
     */
    public final void onSelect(final Screen screen, final GroupSprite groupSprite) {
        // Sets tallerThanScreen so that paint draws the custom confirmation. Modes 1 and 2 show
        // the prompt with commands 25 (open and exit) and 4 (back), or go straight to 25 when
        // there is no prompt. Mode 3 shows the URL dialog.
        if (groupSprite == MenuScreen.moreGamesButton) {
            tallerThanScreen = true;
            System.out.println(" ---- control==controlGetMoreGames ----");
            Application.pauseGame();
            if (GameScreen.height <= 220) {
                someTitleFlag = true;
            }
            initMoreGamesStrings();
            if (MenuScreen.moreGamesMode != 1 && MenuScreen.moreGamesMode != 2) {
                if (MenuScreen.moreGamesMode == 3) {
                    this.showMoreGamesPrompt(false);
                }
            }
            else if (MenuScreen.moreGamesPrompt != null && MenuScreen.moreGamesPrompt != "") {
                this.showDialog("", 25, 4, true);
                GameView.dialog.clear();
                GameView.dialog.setText(GameView.dialogFont, MenuScreen.moreGamesPrompt);
                GameView.dialog.layout();
            }
            else {
                this.onCommand(25);
            }
        }
        if (screen == MenuScreen.mainMenu) {
            // Quick play resets the game state and clears any finished-result timers before
            // starting mode 0.
            if (groupSprite == MenuScreen.quickPlayItem) {
                GameApp.gameState.reset();
                CharSelectScreen.startGameMode = false;
                if (GameScene.isResultState()) {
                    GameApp.resetTimers();
                }
                startMode(0);
            }
            // If a game is active and a saved screen exists, the player is asked about the saved
            // challenge; an active game without one starts a new challenge. With no active game, a
            // saved screen in challenge mode brings up a continue question answered by 15 or 16. A
            // saved screen in another mode brings up the saved-challenge question, and no saved
            // screen starts a new challenge.
            if (groupSprite == MenuScreen.challengeItem) {
                CharSelectScreen.startGameMode = false;
                if (GameScene.isResultState()) {
                    GameApp.resetTimers();
                }
                if (GameScene.isActiveState()) {
                    if (GameApp.gameScreenExists()) {
                        this.askContinueChallenge();
                    }
                    else {
                        startMode(MenuScreen.stateChallenge);
                    }
                }
                else if (GameApp.gameScreenExists()) {
                    MenuScreen.someTimerId = MenuScreen.stateChallenge;
                    if (GameScene.gameMode == MenuScreen.stateChallenge) {
                        this.showDialog("\u662f\u5426\u7ee7\u7eed\u5f53\u524d\u6311\u6218?", 15, 16, false);
                    }
                    else {
                        this.askContinueChallenge();
                    }
                }
                else {
                    startMode(MenuScreen.stateChallenge);
                }
            }
            // Opens the options screen with startGameMode set, unlike the two entries above, which
            // clear it.
            if (groupSprite == MenuScreen.challengeItemAlt) {
                Application.pauseGame();
                CharSelectScreen.startGameMode = true;
                GameApp.changeScreen(GameApp.options);
            }
            if (groupSprite == MenuScreen.quitItem) {
                this.showDialog("\u786e\u5b9a\u8981\u9000\u51fa\uff1f", 3, 4, false);
            }
        }
        // saveOptions runs after every selection on the options menu, whichever item was chosen.
        if (screen == MenuScreen.optionsMenu) {
            if (groupSprite == MenuScreen.soundToggle) {
                // Each flip also updates the icon frame (0 for on, 1 for off) and plays track 0.
                MenuScreen.soundEnabled = !MenuScreen.soundEnabled;
                MenuScreen.soundToggleIcon.frameIndex = (MenuScreen.soundEnabled ? 0 : 1);
                PlatformInfo.setEnabled(MenuScreen.soundEnabled);
                PlatformInfo.play(0, 0, true, 0, 100);
            }
            GameApp.saveOptions();
        }
        if (screen == MenuScreen.optionsMenu) {
            if (groupSprite == MenuScreen.resetItem) {
                // Screens under 160 pixels high hide the logo while the reset question is shown.
                if (GameScreen.height < 160) {
                    someTitleFlag = true;
                }
                this.showDialog("\u91cd\u7f6e\u6e38\u620f\u8fdb\u7a0b?", 23, 24, false);
            }
            GameApp.saveOptions();
        }
        if (screen == MenuScreen.optionsMenu) {
            if (groupSprite == MenuScreen.vibrationToggle) {
                // GameApp.speedLevel follows the flag, 1 for on and 0 for off, and turning it on
                // vibrates for 200 ms.
                MenuScreen.vibrationEnabled = !MenuScreen.vibrationEnabled;
                MenuScreen.vibrationToggleIcon.frameIndex = (MenuScreen.vibrationEnabled ? 0 : 1);
                GameApp.speedLevel = 1;
                if (!MenuScreen.vibrationEnabled) {
                    GameApp.speedLevel = 0;
                }
                if (GameApp.speedLevel == 1) {
                    Application.display.vibrate(200);
                }
            }
            GameApp.saveOptions();
        }
    }

    /**
     * Pauses, resets timers, stores n in GameScene.gameMode (0 for quick play, 1 for challenge)
     * and switches to the options screen.
     */
    private static void startMode(final int n) {
        Application.pauseGame();
        GameApp.resetTimers();
        switch (n) {
            case 0:
                GameApp.gameScreenExists();
                break;
            case 1:
                GameApp.gameScreenExists();
                break;
            default:
                break;
        }
        GameScene.gameMode = n;
        GameApp.changeScreen(GameApp.options);
    }

    /**
     * Handles input and scrolling each frame. On the final screen only two keys matter. During the
     * intro it waits for key mask 16 at phase 4 before moving to the front end. On the battle
     * sheet keys switch the score table. Elsewhere key masks 2 and 4 start carousel moves, the
     * options toggles respond to mask 6, and text screens and credits scroll.
     */
    public final void onTick() {
        if (this.doLastFrame) {
            // Mask 65536 exits directly, while 32768 or 16 first open the more-games URL; both
            // paths end in shutdown.
            if (GameScreen.isKeyPressed(65536)) {
                Application.shutdown();
            }
            if (GameScreen.isKeyPressed(32768) || GameScreen.isKeyPressed(16)) {
                this.openMoreGames();
                Application.shutdown();
            }
            return;
        }
        // Key mask 65536 lets the logo show again after a small-screen dialog hid it.
        if (GameScreen.isKeyPressed(65536) && this.someTitleFlag) {
            this.someTitleFlag = false;
        }
        if (GameScreen.isKeyPressed(16) && this.phase == 3 && MenuScreen.moreGamesMode == 3 && this.needsLogoDraw) {
            this.needsLogoDraw = false;
        }
        if (MenuScreen.soundEnabled && PlatformInfo.getCurrentTrack() != 0) {
            removeExpiredTimersStatic();
        }
        // In the intro the timer drives the blinking prompt. Once key 16 arrives at phase 4,
        // currentState becomes 2 and the title image reference is dropped. A missing title image
        // sends the intro straight to the front end.
        if (GameApp.screenState == 0 && MenuScreen.currentState != 2) {
            if (MenuScreen.titleBlank != null) {
                if ((MenuScreen.timer += Application.deltaMs) > 1000) {
                    MenuScreen.timer -= 1000;
                }
                if (!GameScreen.isKeyPressed(16) || this.phase != 4) {
                    return;
                }
                MenuScreen.currentState = MenuScreen.stateGameValue;
                MenuScreen.titleBlank = null;
            }
            GameApp.showFrontEnd();
            GameApp.networkActive = false;
            return;
        }
        if (GameView.current == MenuScreen.battleSheet) {
            if (GameScreen.isKeyPressed(65536)) {
                this.battleMode = 0;
                Application.pauseGame();
                GameApp.changeScreen(GameApp.options);
            }
            // Key masks 2 and 4 both flip battleMode. The character is saved around pushScreen and
            // goBack and restored before the sheet is refilled and shown again.
            if (GameScreen.isKeyPressed(2)) {
                if (this.battleMode == 0) {
                    this.battleMode = 1;
                }
                else {
                    this.battleMode = 0;
                }
                this.savedCharacter = GameApp.tempPair[0];
                pushScreen();
                Application.pauseGame();
                this.goBack(false);
                GameApp.tempPair[0] = this.savedCharacter;
                this.selectBattleSide(GameApp.tempPair[0], this.battleMode);
            }
            if (GameScreen.isKeyPressed(4)) {
                if (this.battleMode == 0) {
                    this.battleMode = 1;
                }
                else {
                    this.battleMode = 0;
                }
                this.savedCharacter = GameApp.tempPair[0];
                pushScreen();
                Application.pauseGame();
                this.goBack(false);
                GameApp.tempPair[0] = this.savedCharacter;
                this.selectBattleSide(GameApp.tempPair[0], this.battleMode);
            }
        }
        // Starts a carousel move; paint advances iconOffset and ends the move.
        if (GameScreen.isKeyPressed(2)) {
            this.moveDirection = 1;
        }
        if (GameScreen.isKeyPressed(4)) {
            this.moveDirection = 2;
        }
        if (!GameView.tickActive) {
            if ((MenuScreen.timer += Application.deltaMs) > 1000) {
                MenuScreen.timer -= 1000;
            }
            if (GameView.current == MenuScreen.optionsMenu) {
                // Key mask 6 on a highlighted toggle acts the same as selecting it.
                if (MenuScreen.optionsMenu.current() == MenuScreen.soundToggle && GameScreen.isKeyPressed(6)) {
                    onSelect(MenuScreen.optionsMenu, MenuScreen.soundToggle);
                }
                if (MenuScreen.optionsMenu.current() == MenuScreen.vibrationToggle && GameScreen.isKeyPressed(6)) {
                    onSelect(MenuScreen.optionsMenu, MenuScreen.vibrationToggle);
                }
            }
            ScreenLayout screenLayout;
            if (GameView.current instanceof ScreenLayout && (screenLayout = (ScreenLayout)GameView.current).header.contentBounds.height > screenLayout.bounds.height) {
                // 16.16 fixed-point products: scroll speed scaled by screen size, then by frame time
                final int speed = ((0x800000 ^ GameScreen.scaleY) & 0x8000000) != 0 ? -(int) (-8388608L * GameScreen.scaleY >> 16)
                        : (int) (8388608L * GameScreen.scaleY >> 16);
                // With scaleY at 0x10000 the speed is 0x800000 (128.0), and a deltaT of 0x1000
                // then gives a step of 0x80000, which is 8.0 in the same format. Holding key 1
                // scrolls by +step and key 8 by -step. The footer is offset to follow the header.
                final int step = ((Application.deltaT ^ speed) & 0x8000000) != 0 ? -(int) ((long) -Application.deltaT * speed >> 16)
                        : (int) ((long) Application.deltaT * speed >> 16);
                if (GameScreen.isKeyHeld(1)) {
                    screenLayout.header.scroll(step);
                }
                else if (GameScreen.isKeyHeld(8)) {
                    screenLayout.header.scroll(-step);
                }
                screenLayout.footer.setOffset(-screenLayout.header.scrollOffset);
            }
            if (GameView.current == MenuScreen.creditsScreen) {
                final Dialog credits = (Dialog)GameView.current;
                // Credits use 0x200000 (32.0), a quarter of the text-screen speed, and scroll in
                // one direction only. Once scroll returns false, the screen closes with
                // goBack(true).
                final int speed = ((0x200000 ^ GameScreen.scaleY) & 0x8000000) != 0 ? -(int) (-2097152L * GameScreen.scaleY >> 16)
                        : (int) (2097152L * GameScreen.scaleY >> 16);
                if (!credits.scroll(-(((Application.deltaT ^ speed) & 0x8000000) != 0 ? -(int) ((long) -Application.deltaT * speed >> 16)
                        : (int) ((long) Application.deltaT * speed >> 16)))) {
                    this.goBack(true);
                }
            }
        }
        super.onTick();
    }

    /**
     * Loads the title image if needed. After the intro it draws the shared background, plus the
     * centred title and logo in title state. It then moves slideX halfway toward width+8 on each
     * call; on a 176-wide screen the values run 0, 92, 138, 161, 172, 178, passing the width on
     * the fifth step. In intro state with slideX below the width it calls enterGame.
     */
    private void drawTitleSplash(final Graphics graphics) {
        if (MenuScreen.titleBlank == null) {
            MenuScreen.titleBlank = SpriteSheet.load("/titleblank.png");
        }
        if (MenuScreen.titleBlank != null) {
            // Widens the clip to twice the screen size after a sprite has narrowed it, so the
            // background is not cut.
            if (SpriteSheet.clipReset) {
                graphics.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
                SpriteSheet.clipReset = false;
            }
            if (MenuScreen.currentState > 0) {
                this.firstFrame = false;
                CharSelectScreen.drawBackground(graphics);
                if (MenuScreen.currentState == 1) {
                    if (MenuScreen.titleBlank != null) {
                        MenuScreen.titleBlank.drawFrame(graphics, 0, GameScreen.width - MenuScreen.titleBlank.getX(0) >> 1, GameScreen.height - MenuScreen.titleBlank.getY(0) >> 1);
                    }
                    this.drawLogo(graphics);
                }
                this.slideX += GameScreen.width + 8 - this.slideX >> 1;
            }
            if (this.slideX < GameScreen.width && MenuScreen.currentState == 0) {
                this.enterGame();
                return;
            }
        }
        else {
            graphics.setColor(this.backColor);
            graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
        }
    }

    /**
     * Screens 128 pixels wide draw the logo at (7, 4) and others at (23, 5). Nothing is drawn
     * while someTitleFlag is set.
     */
    private void drawLogo(final Graphics graphics) {
        if (this.someTitleFlag) {
            return;
        }
        if (GameScreen.width == 128) {
            MenuScreen.titleLogo.drawFrame(graphics, 0, 7, 4);
            return;
        }
        MenuScreen.titleLogo.drawFrame(graphics, 0, 23, 5);
    }

    /**
     * Runs the base handler first. Most cases return. Cases 3, 4 and 11 reach the end only when
     * their condition fails, and 18 breaks after starting a challenge.
     */
    public final void onCommand(final int selectedIndex) {
        super.onCommand(selectedIndex);
        switch (selectedIndex) {
            // The first quit switches to the final screen; a later 3 does nothing more here.
            case 3:
                if (!this.doLastFrame) {
                    this.doLastFrame = true;
                    return;
                }
                break;
            // Closes the more-games confirmation and drops the screenshot it was drawn over.
            case 4:
                if (this.tallerThanScreen) {
                    this.tallerThanScreen = false;
                    this.lastScreenshot = null;
                    return;
                }
                break;
            case 5:
                startMode(0);
                return;
            case 6:
                this.onEmpty();
                return;
            case 7:
                startMode(0);
                return;
            case 8:
                GameApp.showFrontEnd();
                GameApp.networkActive = false;
                return;
            // Commands 9 and 10 turn sound on or off, update the icon and the platform setting,
            // then enter the title.
            case 9:
                MenuScreen.soundEnabled = true;
                Application.pauseGame();
                MenuScreen.soundToggleIcon.frameIndex = (MenuScreen.soundEnabled ? 0 : 1);
                PlatformInfo.setEnabled(MenuScreen.soundEnabled);
                this.enterGame();
                return;
            case 10:
                MenuScreen.soundEnabled = false;
                MenuScreen.soundToggleIcon.frameIndex = (MenuScreen.soundEnabled ? 0 : 1);
                PlatformInfo.setEnabled(MenuScreen.soundEnabled);
                this.enterGame();
                return;
            case 11:
                if (GameView.current == GameApp.gameState) {
                    GameApp.showFrontEnd();
                    GameApp.networkActive = false;
                    return;
                }
                break;
            case 12:
                return;
            // Commands 13 and 16 start the mode stored in someTimerId.
            case 13:
            case 16:
                startMode(MenuScreen.someTimerId);
                return;
            case 14:
                return;
            case 15:
                GameApp.setState(2);
                GameApp.networkActive = true;
                return;
            // Resumes the saved challenge: the saved character pair goes back into both slots
            // before the game menu opens.
            case 17:
                CharSelectScreen.setSlotCharacter(0, GameApp.tempPair[0]);
                CharSelectScreen.setSlotCharacter(1, GameApp.tempPair[1]);
                GameApp.changeScreen(GameApp.gameMenu);
                GameApp.networkActive = true;
                return;
            case 18:
                GameApp.resetTimers();
                startMode(MenuScreen.stateChallenge);
                break;
            // Commands 19 and 20 set vibration and speedLevel together; turning vibration on
            // vibrates for 500 ms.
            case 19:
                GameApp.speedLevel = 1;
                Application.display.vibrate(500);
                MenuScreen.vibrationEnabled = true;
                return;
            case 20:
                GameApp.speedLevel = 0;
                MenuScreen.vibrationEnabled = false;
                return;
            case 21:
                Application.shutdown();
                return;
            case 22:
                Application.shutdown();
                return;
            // Wipes progress in this order: counters and tables reset, placeholder rosters added
            // again, high scores saved and then reloaded, slots reset, then the challenge, quick
            // save and game screen saved. The saved screen is then cleared and the pending values
            // set to zero. paint draws the message for 60 frames.
            case 23:
                GameApp.resetCounters();
                GameApp.resetScoreTables();
                for (int index = 0; index < 8; index++) {
                    initTeamRoster(index);
                }
                GameApp.saveAllHighScores();
                GameApp.resetGameData();
                GameApp.loadHighScores();
                GameApp.resetSlots();
                GameApp.saveChallenge();
                GameApp.saveQuickSave();
                GameApp.saveGameScreen();
                this.resetMessageTimer = 60;
                GameApp.clearGameScreen();
                MenuScreen.someTimerId = -1;
                GameApp.pendingAction = 0;
                GameApp.pendingMode = 0;
                return;
            // Opens the more-games URL, shuts down and marks the screen as paused.
            case 25:
                this.openMoreGames();
                Application.shutdown();
                GameScreen.paused = true;
                return;
            case 26:
                this.onEmpty();
                return;
            default:
                break;
        }
    }

    /**
     * Adds an entry or exit effect to each menu item and sets timer 1 for when they finish. In
     * state 0 the items start 75 apart and each effect runs 250 (effect 18 for the main menu, 17
     * for others), so seven items finish at 6*75+250 = 700. An empty menu gives 175. While
     * screenState is 2 only a 250 timer is set, and the game resumes unless state is 1.
     */
    public final void setState(final int state) {
        super.setState(state);
        if (GameApp.screenState != 2) {
            switch (state) {
                case 0:
                    if (GameView.current instanceof Menu) {
                        final Menu menu = (Menu)GameView.current;
                        menu.init();
                        int i;
                        for (i = 0; i < menu.items.size(); ++i) {
                            final GroupSprite groupSprite = (GroupSprite)menu.items.elementAt(i);
                            if (menu == MenuScreen.mainMenu) {
                                GameView.addEffect(groupSprite, 18, i * 75, 250);
                            }
                            else {
                                GameView.addEffect(groupSprite, 17, i * 75, 250);
                            }
                        }
                        GameView.addTimer(1, (i - 1) * 75 + 250);
                        return;
                    }
                    GameView.addTimer(1, 0);
                    return;
                case 1:
                    return;
                case 2:
                    if (GameView.current instanceof Menu) {
                        final Menu menu2 = (Menu)GameView.current;
                        menu2.init();
                        // n2 is the larger distance from the selection to an end of the menu, and
                        // items further from the selection start earlier. With seven items and
                        // index 2, n2 is 5: item 6 starts at 75, item 0 at 225, item 3 at 300, and
                        // the timer fires at 625.
                        final int n2 = (menu2.index > menu2.items.size() - menu2.index) ? menu2.index : (menu2.items.size() - menu2.index);
                        for (int j = 0; j < menu2.items.size(); ++j) {
                            final GroupSprite groupSprite2 = (GroupSprite)menu2.items.elementAt(j);
                            if (menu2.index != j) {
                                GameView.addEffect(groupSprite2, 34, (n2 - ((menu2.index - j < 0) ? (-(menu2.index - j)) : (menu2.index - j))) * 75, 250);
                            }
                        }
                        GameView.addTimer(1, n2 * 75 + 250);
                        return;
                    }
                    GameView.addTimer(1, 0);
                    return;
                case 3:
                    if (GameView.current instanceof Menu) {
                        final Menu menu3 = (Menu)GameView.current;
                        menu3.init();
                        int k;
                        for (k = 0; k < menu3.items.size(); ++k) {
                            final GroupSprite groupSprite3 = (GroupSprite)menu3.items.elementAt(k);
                            // Runs in reverse order: the last item starts first, and the first
                            // item starts at (size-1)*75.
                            GameView.addEffect(groupSprite3, 33, (menu3.items.size() - k - 1) * 75, 250);
                        }
                        GameView.addTimer(1, (k - 1) * 75 + 250);
                        return;
                    }
                    GameView.addTimer(1, 0);
                    break;
                default:
                    break;
            }
            return;
        }
        GameView.addTimer(1, 250);
        if (state != 1) {
            GameApp.gameState.resume();
        }
    }

    /**
     * Pads the text with two spaces and returns it unchanged if it fits. Otherwise it wraps words
     * using measureText and splits a word that is too wide on its own. A newline is appended
     * before scanning so the last segment gets measured, and another is added at the end.
     */
    public static String menuLabelText(final TextFont font, final String text, final int maxLineWidth) {
        final String padded = text + "  ";
        if (font.stringWidth(padded) <= maxLineWidth) {
            return padded;
        }
        final StringBuffer sb = new StringBuffer(padded);
        sb.append('\n');
        int lastBreak = 0;
        int pos = 0;
        for (int lineStart = 0; lineStart < sb.length(); lineStart = lastBreak) {
            scan: while (true) {
                if (pos < sb.length() && sb.charAt(pos) != ' ') {
                    if (sb.charAt(pos) == '\n') {
                        // A newline ends the line if the text before it fits. lastBreak moves to
                        // that newline and the next line starts just after it.
                        if (measureText(font, sb.toString(), lineStart, pos - lineStart) < maxLineWidth) {
                            lastBreak = pos;
                            break;
                        }
                        // no space to break at: split the word where it still fits
                        int split = pos;
                        do {
                            if (split <= lineStart) {
                                break scan;
                            }
                            split--;
                        } while (measureText(font, sb.toString(), lineStart, split - lineStart) >= maxLineWidth);
                        sb.insert(split, '\n');
                        break;
                    }
                }
                else {
                    // At a space or at the end of the buffer, if the line is already too wide, the
                    // recorded break becomes a newline. Otherwise this space becomes the new
                    // candidate break.
                    if (measureText(font, sb.toString(), lineStart, pos - lineStart) >= maxLineWidth || pos >= sb.length()) {
                        sb.setCharAt(lastBreak, '\n');
                        break;
                    }
                    lastBreak = pos;
                }
                pos++;
            }
            lastBreak++;
            pos = lastBreak;
        }
        sb.append('\n');
        return sb.toString();
    }

    public static String localize(final String s) {
        return s;
    }

    /**
     * Sums the widths of single characters and counts spaces, and any character at or above 256,
     * as the width of one space. "ab" followed by a CJK character therefore measures width(a) +
     * width(b) + width(space).
     */
    private static int measureText(final TextFont font, final String s, final int n, final int n2) {
        final String substring = s.substring(n, n + n2);
        int n3 = 0;
        for (int i = 0; i < substring.length(); ++i) {
            final char char1 = substring.charAt(i);
            if (char1 < 256 && char1 != ' ') {
                n3 += font.stringWidth(new StringBuffer().append(char1).toString());
            }
            else {
                n3 += font.stringWidth(" ");
            }
        }
        return n3;
    }

    /**
     * Labels for carousel positions 0 to 7; any other index gives an empty string.
     */
    private static String getMoreGamesTitle(final int i) {
        switch (i) {
            case 0:
                return "快速游戏";
            case 1:
                return "挑战";
            case 2:
                return "更多游戏";
            case 3:
                return "高分榜";
            case 4:
                return "选项";
            case 5:
                return "帮助";
            case 6:
                return "关于";
            case 7:
                return "退出";
            default:
                return "";
        }
    }

    /**
     * Draws one of four modes: the final exit screen; the menu state (screenState 1) with the
     * carousel or a submenu; the intro (0) with logo and title; or a transition (2) that copies a
     * region of a saved image before painting the current view. Anchors 17, 36 and 40 are the
     * Graphics combinations HCENTER|TOP, BOTTOM|LEFT and BOTTOM|RIGHT. Errors are printed with
     * drawStage, and the text-screen bar and the clip reset still run afterwards.
     */
    public final void paint(final Graphics graphics) {
        if (this.doLastFrame) {
            if (this.lastScreenshot == null) {
                try {
                    this.lastScreenshot = Image.createImage("/last.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            graphics.drawImage(this.lastScreenshot, 0, 0, 0);
            GameView.dialogFont.drawAligned(graphics, "更多精彩游戏", GameScreen.width / 2, 100, 17);
            GameView.dialogFont.drawAligned(graphics, "尽在游戏频道", GameScreen.width / 2, 120, 17);
            GameView.dialogFont.drawAligned(graphics, "wap.games.example", GameScreen.width / 2, 140, 17);
            GameView.dialogFont.drawAligned(graphics, "确定", 2, GameScreen.height - 2, 36);
            GameView.dialogFont.drawAligned(graphics, "退出", GameScreen.width - 2, GameScreen.height - 2, 40);
            return;
        }
        try {
            // Moves the icons by arrowSpeed until they reach 40 scaled pixels either way, then
            // returns them to rest with an offset of 0.
            if (this.moveDirection == 1) {
                if (this.iconOffset < GameScreen.scaleXToPixels(40)) {
                    this.iconOffset += this.arrowSpeed;
                }
                else {
                    this.moveDirection = 0;
                    this.iconOffset = 0;
                }
            }
            if (this.moveDirection == 2) {
                if (this.iconOffset > -GameScreen.scaleXToPixels(40)) {
                    this.iconOffset -= this.arrowSpeed;
                }
                else {
                    this.moveDirection = 0;
                    this.iconOffset = 0;
                }
            }
            // Eight icons are used when the more-games button is in the main menu (modes 1 and 2),
            // and seven otherwise.
            if (MenuScreen.moreGamesMode != 0 && MenuScreen.moreGamesMode != 3) {
                this.menuIcons = new SpriteSheet[8];
                this.menuIcons[0] = MenuScreen.quickPlayIcon;
                this.menuIcons[1] = MenuScreen.arcadeIcon;
                this.menuIcons[2] = MenuScreen.gmgIcon;
                this.menuIcons[3] = MenuScreen.highScoreIcon;
                this.menuIcons[4] = MenuScreen.optionsIcon;
                this.menuIcons[5] = MenuScreen.helpIcon;
                this.menuIcons[6] = MenuScreen.aboutIcon;
                this.menuIcons[7] = MenuScreen.quitIcon;
            }
            else {
                this.menuIcons = new SpriteSheet[7];
                this.menuIcons[0] = MenuScreen.quickPlayIcon;
                this.menuIcons[1] = MenuScreen.arcadeIcon;
                this.menuIcons[2] = MenuScreen.highScoreIcon;
                this.menuIcons[3] = MenuScreen.optionsIcon;
                this.menuIcons[4] = MenuScreen.helpIcon;
                this.menuIcons[5] = MenuScreen.aboutIcon;
                this.menuIcons[6] = MenuScreen.quitIcon;
            }
            Menu currentMenu = null;
            if (GameApp.screenState == 1) {
                this.drawStage = 1;
                if (GameView.current instanceof Menu) {
                    currentMenu = (Menu)GameView.current;
                }
                this.drawTitleSplash(graphics);
                if (GameView.current != MenuScreen.optionsMenu && GameView.current != MenuScreen.helpMenu) {
                    MenuScreen.mainMenu.active = true;
                    // Of these alternatives only a Menu passes the final instanceof test, so the
                    // carousel is drawn only for menus.
                    if ((GameView.current != null && GameView.current instanceof Menu || GameView.current == MenuScreen.aboutScreen
                            || GameView.current == MenuScreen.instructionsMenu || GameView.current == MenuScreen.helpScreen || GameView.current == MenuScreen.creditsScreen)
                            && GameView.current instanceof Menu) {
                        CharSelectScreen.drawBackground(graphics);
                        this.drawLogo(graphics);
                        // The screen is split into six columns. The first loop draws the centre
                        // and the two icons to its right (offsets 0 to 2), and the second loop
                        // draws the two to the left (offsets -2 to 0). During a move the index
                        // shifts by one so the icons keep their order while iconOffset slides
                        // them. At rest on index 0 of 8, the right-hand icons are 1 and 2 and the
                        // left-hand icons are 6 and 7.
                        final int column = GameScreen.width / 6;
                        for (int i = 2; i < 5; i++) {
                            final int offset = i - 2;
                            int iconIndex;
                            if (this.moveDirection == 0) {
                                iconIndex = (MenuScreen.mainMenu.index + offset + this.menuIcons.length) % this.menuIcons.length;
                            }
                            else if (this.moveDirection == 1) {
                                iconIndex = (MenuScreen.mainMenu.index + offset + this.menuIcons.length + 1) % this.menuIcons.length;
                            }
                            else {
                                iconIndex = (MenuScreen.mainMenu.index + offset + this.menuIcons.length - 1) % this.menuIcons.length;
                            }
                            // Only the centre icon (frame 0) gets a label. Narrow screens use
                            // dialogFont; wider screens use the large font, red for index 2 and
                            // set back to white afterwards.
                            if (2 == i && this.moveDirection == 0) {
                                this.menuIcons[iconIndex].drawFrame(graphics, 0, (GameScreen.width >> 1) - (this.menuIcons[iconIndex].getFrameWidth(0) >> 1), GameScreen.scaleYToPixels(170));
                                if (GameScreen.width < 176) {
                                    if (GameScreen.height <= 160) {
                                        drawCenteredText(graphics, GameView.dialogFont, getMoreGamesTitle(iconIndex), (GameScreen.height >> 1) + 26);
                                    }
                                    else {
                                        drawCenteredText(graphics, GameView.dialogFont, getMoreGamesTitle(iconIndex), (GameScreen.height >> 1) - 10);
                                    }
                                }
                                else if (iconIndex == 2) {
                                    GameView.font.setColor(16711680);
                                    drawText(graphics, GameView.font, getMoreGamesTitle(iconIndex), column * 3 - (GameView.font.stringWidth(getMoreGamesTitle(iconIndex)) >> 1),
                                            (GameScreen.height >> 1) - 10);
                                    GameView.font.setColor(16777215);
                                }
                                else {
                                    drawText(graphics, GameView.font, getMoreGamesTitle(iconIndex), column * 3 - (GameView.font.stringWidth(getMoreGamesTitle(iconIndex)) >> 1),
                                            (GameScreen.height >> 1) - 10);
                                }
                            }
                            else if (GameScreen.height < 160) {
                                this.menuIcons[iconIndex].drawFrame(graphics, 1, column * (i + 1) - (this.menuIcons[iconIndex].getFrameWidth(1) >> 1) + this.iconOffset, GameScreen.scaleYToPixels(160));
                            }
                            else {
                                this.menuIcons[iconIndex].drawFrame(graphics, 1, column * (i + 1) - (this.menuIcons[iconIndex].getFrameWidth(1) >> 1) + this.iconOffset, GameScreen.scaleYToPixels(180));
                            }
                        }
                        for (int i = 0; i < 3; i++) {
                            final int offset = i - 2;
                            int iconIndex;
                            if (this.moveDirection == 0) {
                                iconIndex = (MenuScreen.mainMenu.index + offset + this.menuIcons.length) % this.menuIcons.length;
                            }
                            else if (this.moveDirection == 1) {
                                iconIndex = (MenuScreen.mainMenu.index + offset + this.menuIcons.length + 1) % this.menuIcons.length;
                            }
                            else {
                                iconIndex = (MenuScreen.mainMenu.index + offset + this.menuIcons.length - 1) % this.menuIcons.length;
                            }
                            if (2 == i && this.moveDirection == 0) {
                                this.menuIcons[iconIndex].drawFrame(graphics, 0, (GameScreen.width >> 1) - (this.menuIcons[iconIndex].getFrameWidth(0) >> 1), GameScreen.scaleYToPixels(170));
                            }
                            else {
                                this.menuIcons[iconIndex].drawFrame(graphics, 1, column * (i + 1) - (this.menuIcons[iconIndex].getFrameWidth(1) >> 1) + this.iconOffset, GameScreen.scaleYToPixels(180));
                            }
                        }
                        // The hint wraps, and sits higher, when it is wider than the screen minus
                        // three icon widths.
                        if (GameView.dialogFont.stringWidth("左/右键选择 ") > GameScreen.width - GameView.icons.getX(0) * 3) {
                            drawCenteredWrapped(graphics, GameView.dialogFont, "左/右键选择 ", GameScreen.height - 28);
                        }
                        else {
                            drawCenteredText(graphics, GameView.dialogFont, "左/右键选择 ", GameScreen.height - 14);
                        }
                        drawMenuBar(graphics, 1, 0, 0, 16777215);
                    }
                }
                else {
                    // Options and help menus draw a filled highlight behind the selection and make
                    // the main menu inactive.
                    if (currentMenu != null) {
                        drawSelectionHighlight(graphics, currentMenu);
                    }
                    MenuScreen.mainMenu.active = false;
                }
                // The title image slides over the menus until slideX reaches the screen width.
                if (MenuScreen.currentState > 0 && this.slideX < GameScreen.width) {
                    MenuScreen.titleBlank.drawFrame(graphics, 0, GameScreen.width - MenuScreen.titleBlank.getX(0) >> 1, GameScreen.height - MenuScreen.titleBlank.getY(0) >> 1);
                    if (MenuScreen.currentState == 2) {
                        this.drawLogo(graphics);
                    }
                }
                super.paint(graphics);
                if (MenuScreen.currentState == 2) {
                    if (GameView.current == MenuScreen.creditsScreen || GameView.current == MenuScreen.instructionsMenu || GameView.current == MenuScreen.helpScreen
                            || GameView.current == MenuScreen.aboutScreen || GameView.current == MenuScreen.optionsMenu || GameView.current == MenuScreen.helpMenu) {
                        this.drawLogo(graphics);
                    }
                    // Soft-key bars: the battle sheet shows only the right box with frame 9. A
                    // plain dialog shows the left box and the right box with frame 1. The About
                    // menu, the help menu and the listed options items show the left box and the
                    // right box with frame 9.
                    if (GameView.current != MenuScreen.mainMenu) {
                        if (GameView.current != MenuScreen.helpMenu) {
                            if (GameView.current == MenuScreen.battleSheet) {
                                drawCenteredText(graphics, GameView.font,
                                        new StringBuffer().append(CharSelectScreen.getCharacterName(GameApp.tempPair[0])).append(" -对战-").toString(),
                                        GameScreen.scaleYToPixels(16) + CharSelectScreen.portraits.getFrameHeight(0) + 5);
                                CharSelectScreen.portraits.drawFrame(graphics, GameApp.tempPair[0], (GameScreen.width >> 1) - (CharSelectScreen.portraits.getFrameWidth(0) >> 1), GameScreen.scaleYToPixels(16));
                                drawMenuBar(graphics, 0, 2, 0, 16777215);
                                if (this.battleMode == 0) {
                                    drawCenteredText(graphics, GameView.dialogFont, "< 快速游戏 >",
                                            GameScreen.scaleYToPixels(16) + CharSelectScreen.portraits.getFrameHeight(0) + GameView.font.getLineHeight() + 10);
                                }
                                else {
                                    drawCenteredText(graphics, GameView.dialogFont, "< 挑战 >",
                                            GameScreen.scaleYToPixels(16) + CharSelectScreen.portraits.getFrameHeight(0) + GameView.font.getLineHeight() + 10);
                                }
                                if (GameView.dialogFont.stringWidth("左/右键选择 ") > GameScreen.width - GameView.icons.getX(0) * 3) {
                                    drawCenteredWrapped(graphics, GameView.dialogFont, "左/右键选择 ", GameScreen.height - 28);
                                }
                                else {
                                    drawCenteredText(graphics, GameView.dialogFont, "左/右键选择 ", GameScreen.height - 14);
                                }
                            }
                            else if (GameView.current == GameView.dialog) {
                                // The more-games confirmation replaces the normal dialog bar with
                                // its own text and soft-key labels over the stored screenshot.
                                if (this.tallerThanScreen) {
                                    if (this.lastScreenshot == null) {
                                        this.lastScreenshot = Image.createImage("/last.png");
                                    }
                                    graphics.drawImage(this.lastScreenshot, 0, 0, 0);
                                    graphics.setColor(0);
                                    GameView.dialogFont.drawAligned(graphics, "你确定要访问游戏频道,", GameScreen.width / 2, 100, 17);
                                    GameView.dialogFont.drawAligned(graphics, "并退出游戏吗?", GameScreen.width / 2, 120, 17);
                                    GameView.dialogFont.drawAligned(graphics, "确定", 2, GameScreen.height - 2, 36);
                                    GameView.dialogFont.drawAligned(graphics, "返回", GameScreen.width - 2, GameScreen.height - 2, 40);
                                }
                                else {
                                    drawMenuBar(graphics, 1, 1, 0, 16777215);
                                }
                            }
                            else if (GameView.current == MenuScreen.optionsMenu
                                    && (MenuScreen.optionsMenu.current() == MenuScreen.aboutItem || MenuScreen.optionsMenu.current() == MenuScreen.resetItem
                                    || MenuScreen.optionsMenu.current() == MenuScreen.soundToggle || MenuScreen.optionsMenu.current() == MenuScreen.vibrationToggle)) {
                                drawMenuBar(graphics, 1, 2, 0, 16777215);
                            }
                            else if (GameView.current == MenuScreen.aboutMenu) {
                                drawMenuBar(graphics, 1, 2, 0, 16777215);
                            }
                        }
                        else {
                            drawMenuBar(graphics, 1, 2, 0, 16777215);
                        }
                    }
                    if (GameView.current == MenuScreen.creditsScreen) {
                        drawCenteredText(graphics, GameView.font, "CREDITS", GameScreen.scaleYToPixels(92));
                    }
                }
            }
            else if (GameApp.screenState == 0) {
                this.drawStage = 2;
                // Phase 0 becomes 1; phases 1 and 2 are left unchanged by this method.
                if (this.phase == 0) {
                    this.phase++;
                }
                else if (this.phase != 1 && this.phase != 2) {
                    if (this.phase == 3) {
                        if (MenuScreen.moreGamesMode == 3) {
                            if (this.needsLogoDraw) {
                                if ((MenuScreen.moreGamesOperatorLogo = this.getLocalizedProperty("Operator-Logo")) == null) {
                                    MenuScreen.moreGamesOperatorLogo = "gmg.png";
                                }
                                this.operatorLogoImage = ImageBank.loadImage(new StringBuffer("/").append(MenuScreen.moreGamesOperatorLogo).toString());
                                if (this.operatorLogoImage == null) {
                                    this.drawMoreGamesPrompt(graphics);
                                }
                                else {
                                    graphics.drawImage(this.operatorLogoImage, GameScreen.width / 2 - this.operatorLogoImage.getWidth() / 2, GameScreen.width / 2 - this.operatorLogoImage.getWidth() / 2, 0);
                                }
                                // The prompt shows only in the upper half of each timer second,
                                // which makes it blink.
                                if (MenuScreen.timer > 500) {
                                    drawCenteredWrapped(graphics, GameView.dialogFont, "按5或确定键", GameScreen.height - (GameView.dialogFont.getLineHeight() << 1));
                                }
                            }
                            else {
                                this.phase++;
                            }
                        }
                        else {
                            this.phase++;
                        }
                    }
                    else {
                        this.drawStage = 24;
                        this.drawTitleSplash(graphics);
                        if (MenuScreen.timer > 500) {
                            drawCenteredWrapped(graphics, GameView.dialogFont, "按5或确定键", GameScreen.height - (GameView.dialogFont.getLineHeight() << 1));
                        }
                    }
                }
            }
            else if (GameApp.screenState == 2) {
                this.drawStage = 3;
                // During a transition the saved image region is drawn in the target's coordinates.
                // Both translations are undone afterwards so later drawing uses screen coordinates
                // again.
                if (GameView.tickActive) {
                    graphics.translate(GameView.transitionTarget.bounds.x, GameView.transitionTarget.bounds.y);
                    try {
                        graphics.drawRegion(GameView.transitionImage, GameView.transitionRect.x, GameView.transitionRect.y, GameView.transitionRect.width,
                                GameView.transitionRect.height, 0, GameView.transitionRect.x, GameView.transitionRect.y, 20);
                    } catch (Exception e) {}
                    graphics.translate(GameView.transitionOffsetX, GameView.transitionOffsetY);
                }
                this.drawStage = 31;
                this.drawStage = 32;
                GameView.current.paint(graphics);
                this.drawStage = 33;
                if (GameView.tickActive) {
                    graphics.translate(-GameView.transitionOffsetX, -GameView.transitionOffsetY);
                    graphics.translate(-GameView.transitionTarget.bounds.x, -GameView.transitionTarget.bounds.y);
                }
                this.drawStage = 34;
            }
            graphics.setColor(0);
            if (this.scoringMessageTimer > 0) {
                drawText(graphics, GameView.dialogFont, "Regular Scoring", 2, 2);
                this.scoringMessageTimer--;
            }
            this.drawStage = 35;
            // Pauses the game on every frame until the title has been drawn once.
            if (this.firstFrame) {
                Application.pauseGame();
            }
            this.drawStage = 36;
            // The reset message covers the screen with the shared background for as long as the
            // counter runs.
            if (this.resetMessageTimer > 0) {
                this.resetMessageTimer--;
                CharSelectScreen.drawBackground(graphics);
                drawCenteredText(graphics, GameView.dialogFont, "重置游戏数据", GameScreen.scaleYToPixels(20));
            }
            this.drawStage = 37;
        } catch (Exception e) {
            System.out.println(new StringBuffer("PROBLEM:").append(this.drawStage).toString());
            e.printStackTrace();
        }
        // Text screens always get the right-hand bar with frame 9. It is drawn after the try
        // block, so it still appears if painting failed.
        if (GameView.current == MenuScreen.aboutScreen || GameView.current == MenuScreen.instructionsMenu || GameView.current == MenuScreen.helpScreen) {
            drawMenuBar(graphics, 0, 2, 0, 16777215);
        }
        if (SpriteSheet.clipReset) {
            graphics.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
            SpriteSheet.clipReset = false;
        }
    }

    /**
     * Anchor 17 centres the text horizontally on x = width/2, with the given y as the top.
     */
    public static void drawCenteredText(final Graphics graphics, final TextFont textFont, final String s, final int n) {
        textFont.drawAligned(graphics, s, GameScreen.width / 2, n, 17);
    }

    /**
     * Sets the frame on the current icon. removeExpiredTimers then replaces both toggle icons with
     * new ones built from the flags.
     */
    public static void setVibrationState(final int frameIndex) {
        MenuScreen.vibrationToggleIcon.frameIndex = frameIndex;
        removeExpiredTimers();
    }

    public static void setSoundState(final int frameIndex) {
        MenuScreen.soundToggleIcon.frameIndex = frameIndex;
        removeExpiredTimers();
    }

    /**
     * Wraps the text to the screen width minus 20 pixels before drawing it at (n, n2).
     */
    public static void drawWrappedText(final Graphics graphics, final TextFont textFont, final String s, final int n, final int n2) {
        textFont.drawText(graphics, textFont.wrapText(s, GameScreen.width - 20, true, true), n, n2);
    }

    public static void drawCenteredWrapped(final Graphics graphics, final TextFont textFont, final String s, final int n) {
        textFont.drawAligned(graphics, textFont.wrapText(s, GameScreen.width - 20, true, true), GameScreen.width / 2, n, 17);
    }

    public static void drawText(final Graphics graphics, final TextFont textFont, final String s, final int n, final int n2) {
        textFont.drawText(graphics, s, n, n2);
    }

    /**
     * menu.index must be a valid item index, since elementAt throws otherwise. Resets the clip if
     * a sprite changed it, fills a box behind the selected item (smaller on screens under 160
     * pixels high), then outlines it in white.
     */
    public static void drawSelectionHighlight(final Graphics graphics, final Menu menu) {
        final Vector items = menu.items;
        // walks neighbouring pairs of items without drawing anything
        for (int i = 0; i < items.size() - 1; ++i) {
            final GroupSprite groupSprite = (GroupSprite)items.elementAt(i);
            if (groupSprite.clipped && ((GroupSprite)items.elementAt(i + 1)).clipped) {
            }
        }
        final Rect bounds = ((GroupSprite)items.elementAt(menu.index)).bounds;
        if (SpriteSheet.clipReset) {
            graphics.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
            SpriteSheet.clipReset = false;
        }
        if (GameScreen.height < 160) {
            graphics.setColor(11112245);
            graphics.fillRect(bounds.x - 2, bounds.y - 3, bounds.width + 2, bounds.height + 4);
        }
        else {
            graphics.setColor(11112245);
            graphics.fillRect(bounds.x - 3, bounds.y - 1 - 3, bounds.width + 5, bounds.height + 3 + 4);
        }
        graphics.setColor(16777215);
        graphics.drawRect(bounds.x - 2, bounds.y - 3, bounds.width + 2, bounds.height + 4);
    }

    /**
     * n equal to 1 draws the left soft-key box with icon frame 0, and n2 of 1 or 2 draws the right
     * box with frame 1 or 9. Both boxes sit against the bottom edge, as tall as the icon plus 2 to
     * 4 pixels and as wide as it plus 2 or 3.
     */
    public static void drawMenuBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (SpriteSheet.clipReset) {
            graphics.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
            SpriteSheet.clipReset = false;
        }
        final int n5 = GameView.icons.getY(0) + 2;
        final short x = GameView.icons.getX(0);
        if (n == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, GameScreen.height - n5 - 2, x + 2, n5 + 2);
            graphics.setColor(16777215);
            graphics.drawRect(-1, GameScreen.height - n5 - 2, x + 3, n5 + 2);
            GameView.icons.drawFrame(graphics, 0, 2, GameScreen.height - n5);
            graphics.setColor(0);
        }
        if (n2 > 0) {
            graphics.setColor(0);
            graphics.fillRect(GameScreen.width - x - 3, GameScreen.height - n5 - 2, x + 3, n5 + 4);
            graphics.setColor(16777215);
            graphics.drawRect(GameScreen.width - x - 3, GameScreen.height - n5 - 2, x + 3, n5 + 4);
            if (n2 == 2) {
                GameView.icons.drawFrame(graphics, 9, GameScreen.width - x, GameScreen.height - n5);
            }
            else if (n2 == 1) {
                GameView.icons.drawFrame(graphics, 1, GameScreen.width - x, GameScreen.height - n5);
            }
            graphics.setColor(0);
        }
    }

	/**
	 * Writes ints in a fixed order: cheat flag, every slotValues entry, every usedSlots entry,
	 * timerA, timerB, vibration flag, pendingAction, pendingMode. With eight entries in each array
	 * that is 22 ints, or 88 bytes. loadState must read the same order with arrays of the same
	 * length. An exception is printed and may leave the stream partly written.
	 */
	public static void saveState(DataOutputStream dos) {
		try {

			if ( GameScreen.cheatUnlocked) {
				dos.writeInt(1);
			} else {
				dos.writeInt(0);
			}

			for (int i = 0; i < GameApp.slotValues.length; i++) {
				dos.writeInt(GameApp.slotValues[i]);
			}
			for (int i = 0; i < GameApp.usedSlots.length; i++) {
				dos.writeInt(GameApp.usedSlots[i]);
			}
			dos.writeInt(GameApp.timerA);
			dos.writeInt(GameApp.timerB);
			dos.writeInt(vibrationEnabled ? 1 : 0);
			dos.writeInt(GameApp.pendingAction);
			dos.writeInt(GameApp.pendingMode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the fields in the order saveState writes them. A stream that ends early throws; the
	 * exception is printed, the fields read so far keep their new values and the rest stay
	 * unchanged.
	 */
	public static void loadState(DataInputStream dis) {
		try {

			int tmpInt;

			// Any value other than 1 turns the cheat flag off.
			if ((tmpInt = dis.readInt())==1) {
				GameScreen.cheatUnlocked = true;
			} else {
				GameScreen.cheatUnlocked = false;
			}

			for (int i = 0; i < GameApp.slotValues.length; i++) {
				GameApp.slotValues[i] = dis.readInt();
			}
			for (int i = 0; i < GameApp.usedSlots.length; i++) {
				GameApp.usedSlots[i] = dis.readInt();
			}
			GameApp.timerA = dis.readInt();
			GameApp.timerB = dis.readInt();

			// Any value other than 1 reads as vibration off.
			vibrationEnabled = dis.readInt() == 1;

			GameApp.pendingAction = dis.readInt();
			GameApp.pendingMode = dis.readInt();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Mode stateChallenge (1) uses the challenge table and any other value the quick-play table.
     * The sheet is filled first and then shown.
     */
    public final void selectBattleSide(final int team, final int mode) {
        if (mode == MenuScreen.stateChallenge) {
            updateBattleText(team, GameApp.challengeScores);
        }
        else {
            updateBattleText(team, GameApp.quickScores);
        }
        this.showScreen(MenuScreen.battleSheet, true);
    }
}
