/*
 * Drives the game's front end. It covers the intro logos and splash, the title with its sound
 * prompt and white wipe, the main menu's sliding icon strip, the settings, help, about and
 * language screens, the highscore grid, and an optional operator link set up by JAD properties.
 * The static block builds the widgets and the constructor loads fonts and title sprites; load()
 * must then run to fetch the menu sprites, size every menu from the screen height, fill the menus
 * and load scores. Each frame, update() reads keys and timers and paint() draws according to
 * GameApp.applicationState: 0 for the intro and title, 1 for menus, 2 for play. Menu picks arrive
 * in onItemSelected, and confirmed choices return through onCommand as the numbers this class
 * passes to showMessage, while onTransition animates menu items in and out. Most state is static
 * and shared with GameApp, GameSettings, PlayerNames and Strings.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MathUtil extends GameServices {
    /**
     * Holds the most recently constructed object; the constructor assigns it.
     */
    public static MathUtil instance;
    /**
     * When true, opening a text page or the about page requests a different state, and
     * fillAboutPage adds one extra line.
     */
    public static boolean premiumMode = false;
    /**
     * Read only by paint: when true the message page draws the left soft key alone, otherwise both
     * soft keys.
     */
    public static boolean messageSingleKey = false;
    /**
     * Set by commands 9 and 10 and by the 4096 cheat key. playMenuMusic plays only while it is
     * true, and setupMenuLabels shows icon frame 0 for on and 1 for off.
     */
    public static boolean soundEnabled = false;
    /**
     * Toggled from the settings menu and by commands 19 and 20, and stored as an int by
     * saveSettings; GameApp.iVibration mirrors it as 1 or 0.
     */
    public static boolean vibrationEnabled = true;
    /**
     * Mode restarted by commands 13 and 16. It is set to the challenge mode when arcade is chosen
     * with a saved game present, and back to -1 by the data reset of command 23.
     */
    public static int lastGameMode = -1;
    /**
     * Added to the main menu by setupGetMoreGames only for operator modes 1 and 2, and only when
     * both a menu name and a URL were read; readOperatorProperties replaces its label only if it
     * already has one.
     */
    public static Button getMoreGamesMenu = new Button(true);
    /**
     * Operator link mode read from the JAD. 0 turns the link off; 1 and 2 add a menu item that
     * requests operatorUrl, and 1 also quits after a successful request; 3 shows the operator logo
     * during the intro and answers the link with a text message.
     */
    public static int operatorMode = 0;
    public static String operatorUrl = null;
    public static String operatorPrompt = null;
    public static String operatorLogoPath = null;
    public static String operatorMessage = null;
    public static String operatorMenuName = null;
    /**
     * Break points that nextSeparator tries when showConnectionError splits a long URL over lines.
     */
    public String[] urlSeparators = new String[]{"/", "?", "."};
    public static Gauge mainMenu = new Gauge();
    public static Gauge settingsMenu;
    public static Gauge infoMenu;
    public static Gauge quickMenu;
    public static Gauge levelMenu;
    /**
     * Five-row grid that paint shows as the highscore screen; setupHighscoreTable defines its rows
     * and places the text pages in its cells.
     */
    public static Animator animator;
    private static TextPage versusHeader;
    private static TextPage highscoreNamesText;
    private static TextPage highscoreScoresText;
    private static TextPage highscoreLabels;
    public Sprite[] menuIcons;
    /**
     * Intro step that paint advances while applicationState is 0: 0 waits one frame, 1 shows
     * plrLogoImage, 2 scrolls the splash, 3 shows the operator logo, and 4 or more shows the
     * title. updateTitle leaves the title only in step 4.
     */
    public byte introStage = 0;
    private static Gauge characterMenu;
    private static Button characterButton;
    private static Button characterHeader;
    private static Button[] characterButtons;
    private static ScrollPage howToPage;
    private static ScrollPage controlsPage;
    private static ScrollPage versionPage;
    public static TextPage aboutPage;
    public static Sprite turntableSprite;
    public static Sprite congratulationsIcon;
    public static Sprite turntableBlank;
    public static Sprite titleLogo;
    public static Sprite leftTri;
    public static Sprite rightTri;
    public static Sprite miamiIcon;
    public static Sprite losAngelesIcon;
    public static Sprite chicagoIcon;
    public static Sprite newYorkIcon;
    public static Sprite handIcon;
    public static Sprite mapSprite;
    public static Sprite backgroundScroll;
    public static Sprite quickplayIcon;
    public static Sprite arcadeIcon;
    public static Sprite optionsIcon;
    public static Sprite aboutIcon;
    public static Sprite helpIcon;
    public static Sprite quitIcon;
    public static Sprite highscoreIcon;
    public static Sprite showOperatorMenu;
    public Image slgShineImage;
    public Image splashImage;
    public Image cashmereImage;
    public Image plrLogoImage;
    public Image operatorLogoImage;
    public static Button quickplayItem;
    public static Button arcadeItem;
    public static Button highscoreItem;
    private static Button optionsItem;
    private static Button helpItem;
    private static Button quitItem;
    private static Button optionsTitle;
    private static Button soundItem;
    private static Button vibrationItem;
    private static TextLabel subtitleLabel;
    private static IconLabel subtitleIcon;
    private static TextLabel versusLabel;
    private static IconLabel versusIcon;
    private static Button resetItem;
    private static Button helpTitle;
    private static Button howToItem;
    private static Button controlsItem;
    private static Button creditsItem;
    private static Button aboutItem;
    /**
     * Image set from which load() pulls every menu sprite, including buttonIcon; reloadResources
     * reloads it.
     */
    public static ImageLoader menuFont;
    /**
     * The three title states are assigned 0, 1 and 2 in the static block. titleState moves from
     * the sound prompt to the title in applySoundChoice, and to the menu in updateTitle.
     */
    public static int titleStateSoundPrompt;
    public static int titleStateTitle;
    public static int titleStateMenu;
    public static int titleState;
    /**
     * Game modes 0 and 1 from the static block. They are written to GameSettings.gameMode and also
     * pick the table in showHighscoreTable.
     */
    public static int modeQuickplay;
    public static int modeChallenge;
    /**
     * Screen height minus the soft-key bar, set in load().
     */
    public static short contentHeight;
    /**
     * menuTop and menuHeight copy the main menu bounds chosen in load(). They are then applied to
     * the submenus and pages so that all share one content area.
     */
    public static short menuTop;
    public static short menuHeight;
    /**
     * One random width per screen row, between scale(25) and scale(50). drawTitleScreen draws each
     * row's bar to the left of wipeX so the white wipe has a ragged edge.
     */
    public short[] scanlineOffsets;
    public static RandomGen random;
    /**
     * Starts true, and while it stays true paint calls Application.setAppLoading at the end of
     * each frame. drawTitleScreen clears it once it draws the title background or the turntable.
     */
    public boolean drawBackground;
    /**
     * When true, drawTitleLogo draws nothing. The operator link and the reset item set it, and key
     * 65536 in update clears it.
     */
    public boolean introDone;
    /**
     * Frames left to show the cheat status text; handleCheats sets it to 90 and paint counts it
     * down.
     */
    public int cheatBannerTimer;
    public int savedPlayerIndex;
    /**
     * Milliseconds folded into 0 to 1000 by update and updateTitle. paint shows the blinking
     * prompt while it is above 500, so the prompt is visible for half of each second.
     */
    private static int timer;
    /**
     * Left edge of the white cover on the title. drawTitleScreen moves it halfway toward
     * screenWidth plus 8 on every frame after the sound prompt.
     */
    public int wipeX;
    /**
     * Counts frames down from 100 in intro step 1, then serves as the y of the scrolling shine
     * image in step 2.
     */
    public int introY;
    /**
     * Frames left to show the reset notice; command 23 sets it to 60 and paint counts it down.
     */
    private int messageTimer;
    /**
     * Horizontal shift of the icon strip while it slides. scrollState 1 slides right after key 2
     * and 2 slides left after key 4; paint resets both fields to 0 once the shift reaches plus or
     * minus scale(40).
     */
    public int scrollOffset;
    public byte scrollState;
    /**
     * Pixels moved per frame while the icon strip slides, scale(4), fixed in the constructor
     * because it depends on screen size.
     */
    private final int scrollStep;
    /**
     * Which highscore table is shown: 0 for quickplay, 1 for challenge, compared against
     * modeChallenge. Keys 2 and 4 on the highscore screen flip it.
     */
    public int playerSide;
    /**
     * Progress marker that paint sets between drawing steps and prints if drawing throws, to show
     * how far the frame got.
     */
    public int debugState;
    /**
     * While true, intro step 3 keeps showing the operator logo; update clears it on key 16 in that
     * step when the operator mode is 3.
     */
    public boolean logoShown;
    
    /**
     * Starts the operator link from the menu item. In modes 1 and 2 with a prompt, it shows a
     * message page built from that prompt and passes 25 and 4, which onCommand handles as
     * requesting the URL and as doing nothing. Without a prompt it requests the URL at once
     * through onCommand(25). Mode 3 shows the operator message and URL text instead, and mode 0
     * does nothing.
     */
    private void showGetMoreGames() {
        if (MathUtil.operatorMode == 1 || MathUtil.operatorMode == 2) {
            if (MathUtil.operatorPrompt != null && MathUtil.operatorPrompt.length() != 0) {
                this.showMessage("", 25, 4, true);
                // The page is cleared and refilled after showMessage so the operator prompt
                // replaces the empty text passed to it.
                messagePage.clear();
                messagePage.append(font, MathUtil.operatorPrompt);
                messagePage.layout();
            }
            else {
                this.onCommand(25);
            }
            return;
        }
        if (MathUtil.operatorMode == 3) {
            this.showConnectionError(false);
        }
    }
    
    /**
     * Requests operatorUrl from the platform. A request that returns without error quits the
     * application through command 3 in mode 1, and leaves mode 2 in the menu. A failed request
     * shows the operator message and URL only when a message was configured, and any exception
     * quits.
     */
    private void openOperatorUrl() {
        try {
            System.out.println("Attempting to connect to: " + MathUtil.operatorUrl);
            if (requestUrl(MathUtil.operatorUrl)) {
                if (MathUtil.operatorMode == 1) {
                    System.out.println("Connected OK, quitting...");
                    this.onCommand(3);
                }
            }
            else if (MathUtil.operatorMessage != null && MathUtil.operatorMessage.length() != 0) {
                System.out.println("Failed to connect, showing error message...");
                this.showConnectionError(false);
            }
        }
        catch (Exception ex) {
            System.out.println("Exception reading app property: " + ex);
            this.onCommand(3);
        }
    }
    
    /**
     * Reads the operator mode from the JAD and prepares the menu item or the logo for it. load()
     * calls it inside its own try after the first six main-menu items, so the link item lands just
     * before Quit, and a failure here still lets Quit be added.
     */
    private void setupGetMoreGames() {
        final String appProperty = GameApp.instance.getAppProperty("Operator-Mode");
        if (appProperty != null) {
            // Digits are checked in the order 0, 1, 2, 3, and the first one found anywhere in the
            // value wins, so "10" gives mode 0 and "x2" gives mode 2. A value with no digit keeps
            // the current mode.
            if (appProperty.indexOf("0") != -1) {
                MathUtil.operatorMode = 0;
            }
            else if (appProperty.indexOf("1") != -1) {
                MathUtil.operatorMode = 1;
            }
            else if (appProperty.indexOf("2") != -1) {
                MathUtil.operatorMode = 2;
            }
            else if (appProperty.indexOf("3") != -1) {
                MathUtil.operatorMode = 3;
            }
        }
        else {
            // Without Operator-Mode, a GameLinkEnabled value containing TRUE, True or true selects
            // mode 2; any other value keeps the mode at 0.
            final String appProperty2 = GameApp.instance.getAppProperty("GameLinkEnabled");
            if (appProperty2 != null && (appProperty2.indexOf("TRUE") != -1 || appProperty2.indexOf("True") != -1 || appProperty2.indexOf("true") != -1)) {
                MathUtil.operatorMode = 2;
            }
        }
        // Mode 0 stops here, so the operator properties are not read and no menu item is added.
        if (MathUtil.operatorMode == 0) {
            return;
        }
        this.readOperatorProperties();
        // The logo file falls back to gmg.png when none of the property names tried by
        // getLocalizedProperty exists.
        MathUtil.operatorLogoPath = this.getLocalizedProperty("Operator-Logo");
        if (MathUtil.operatorLogoPath == null) {
            MathUtil.operatorLogoPath = "gmg.png";
        }
        // Mode 3 waits for the logo timeout, loads the logo now, and clears the path if it could
        // not be loaded; loadLogo and logoImage belong to the parent class.
        if (MathUtil.operatorMode == 3) {
            GameApp.waitForLogoTimeout();
            this.loadLogo("/" + MathUtil.operatorLogoPath);
            if (logoImage == null) {
                MathUtil.operatorLogoPath = null;
            }
        }
        if (MathUtil.operatorMode == 1 || MathUtil.operatorMode == 2) {
            // The menu name and the URL must both be non-null and non-empty. Otherwise the mode
            // falls back to 0, so paint keeps the seven-icon strip that matches a menu without the
            // link item.
            if (MathUtil.operatorMenuName != null && MathUtil.operatorUrl != null && MathUtil.operatorMenuName.length() != 0 && MathUtil.operatorUrl.length() != 0) {
                MathUtil.getMoreGamesMenu.label = new TextLabel(font, MathUtil.operatorMenuName);
                MathUtil.mainMenu.add(MathUtil.getMoreGamesMenu);
                return;
            }
            System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
            MathUtil.operatorMode = 0;
        }
    }
    
    private int nextSeparator(final String s, final int n) {
        int n2 = -1;
        for (int i = 0; i < this.urlSeparators.length; ++i) {
            final int index = s.indexOf(this.urlSeparators[i], n + 1);
            if (index != -1 && (index < n2 || n2 == -1)) {
                n2 = index;
            }
        }
        return n2;
    }
    
    // Turns \\uXXXX sequences from the JAD into characters.
    private static String unescapeUnicode(final String s) {
        int i = 0;
        final int length = s.length();
        final StringBuffer sb = new StringBuffer();
        while (i < length) {
            final char char1 = s.charAt(i);
            if (char1 == '\\' && i + 6 <= length && s.charAt(i + 1) == 'u') {
                sb.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 6;
            }
            else {
                sb.append(char1);
                ++i;
            }
        }
        return sb.toString();
    }
    
    /**
     * Looks up a JAD property under three names: the key plus "-" plus the current language code,
     * then the key plus "-gn", then the bare key. The first one found is unescaped and returned.
     * For key Operator-URL and code en, the first name tried is Operator-URL-en. It returns null
     * when none exists or anything throws.
     */
    private String getLocalizedProperty(final String key) {
        try {
            final String languageCode = Strings.languageCode();
            String appProperty = GameApp.instance.getAppProperty(key + "-" + languageCode);
            if (appProperty == null) {
                appProperty = GameApp.instance.getAppProperty(key + "-gn");
            }
            if (appProperty == null) {
                appProperty = GameApp.instance.getAppProperty(key);
            }
            if (appProperty == null) {
                return null;
            }
            return unescapeUnicode(appProperty);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Loads the operator URL, prompt, message and menu name; the URL and the menu name each have a
     * second property name as fallback. The prompt, message and menu name are upper-cased. load()
     * calls this before setupGetMoreGames, and onItemSelected calls it again before the link is
     * used, so the strings follow the current language code.
     */
    private void readOperatorProperties() {
        try {
            MathUtil.operatorUrl = this.getLocalizedProperty("Operator-URL");
            if (MathUtil.operatorUrl == null) {
                MathUtil.operatorUrl = this.getLocalizedProperty("GameUrl");
            }
            MathUtil.operatorPrompt = this.getLocalizedProperty("Operator-Prompt");
            if (MathUtil.operatorPrompt != null) {
                MathUtil.operatorPrompt = MathUtil.operatorPrompt.toUpperCase();
            }
            MathUtil.operatorMessage = this.getLocalizedProperty("Operator-Message");
            if (MathUtil.operatorMessage != null) {
                MathUtil.operatorMessage = MathUtil.operatorMessage.toUpperCase();
            }
            MathUtil.operatorMenuName = this.getLocalizedProperty("Operator-Menu");
            if (MathUtil.operatorMenuName == null) {
                MathUtil.operatorMenuName = this.getLocalizedProperty("GameLinkName");
            }
            if (MathUtil.operatorMenuName != null) {
                MathUtil.operatorMenuName = MathUtil.operatorMenuName.toUpperCase();
            }
            // The label is replaced only if the item already has one, so the first call in load(),
            // made before setupGetMoreGames creates the label, leaves it untouched.
            if (MathUtil.getMoreGamesMenu.label != null) {
                MathUtil.getMoreGamesMenu.label = new TextLabel(font, MathUtil.operatorMenuName);
            }
        }
        catch (Exception ex) {
            // A failure is reported through Application.logError with code 4, and fields already
            // read stay as they were set.
            Application.logError(4);
        }
    }
    
    // Breaks the operator URL at separators so that it fits the screen width.
    private void showConnectionError(final boolean b) {
        // The text is upper-cased to match the upper-cased operator message it is shown with.
        try {
            String str = MathUtil.operatorUrl.toUpperCase();
            String string = "";
            // Each pass finds the last separator up to which the remaining text is narrower than
            // screenWidth minus scaled(16). If the whole remainder is wider than that and such a
            // separator exists, the text through that separator plus a space is emitted and the
            // rest loops again; otherwise the remainder is appended and the loop ends. With one
            // pixel per character and a limit of 6, "AAA/BBB.CC" becomes "AAA/ BBB.CC".
            while (str != null) {
                int i = this.nextSeparator(str, 0);
                int lastFit = -1;
                while (i != -1) {
                    if (font.stringWidth(str.substring(0, i)) >= screenWidth - this.scaled(16)) {
                        break;
                    }
                    lastFit = i;
                    i = this.nextSeparator(str, i);
                }
                if (lastFit != -1 && font.stringWidth(str) > screenWidth - this.scaled(16)) {
                    string = string + str.substring(0, lastFit + 1) + " ";
                    str = str.substring(lastFit + 1, str.length());
                }
                else {
                    string += str;
                    str = null;
                }
            }
            // The flag chooses 26, which onCommand answers by showing the main menu, or 4, which
            // it ignores. An exception, such as one from a null operatorUrl, leaves no message
            // shown.
            this.showMessage(MathUtil.operatorMessage + "\n\n" + string, b ? 26 : 4, -1, true);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Fills the screen white and draws the message above the URL. The message is wrapped when it
     * is wider than the screen minus one button icon. A null message stops drawing silently; with
     * no URL the message is drawn alone.
     */
    private static void drawOperatorError(final Graphics graphics) {
        try {
            final String upperCase = MathUtil.operatorUrl == null ? "" : MathUtil.operatorUrl.toUpperCase();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            if (font.stringWidth(MathUtil.operatorMessage) > GameScreen2.screenWidth - buttonIcon.frameWidth(0)) {
                final String wrapped = wrapSmallText(MathUtil.operatorMessage, GameScreen2.screenWidth - buttonIcon.frameWidth(0));
                drawCenteredLines(graphics, font, wrapped, (GameScreen2.screenHeight >> 1) - 55);
            }
            else {
                drawCentered(graphics, font, MathUtil.operatorMessage, (GameScreen2.screenHeight >> 1) - 35);
            }
            drawCentered(graphics, font, upperCase, (GameScreen2.screenHeight >> 1) - 10);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns true when platformRequest returns without throwing. ConnectionNotFoundException and
     * any other exception are printed and give false.
     */
    private static boolean requestUrl(final String s) {
        try {
            GameApp.instance.platformRequest(s);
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
     * Builds the per-object state: one random row offset per screen line for the wipe, then the
     * fonts and the title sprites, so the title can be drawn before load() runs. random already
     * exists because the static block runs first, and load() reseeds it later from the clock.
     */
    public MathUtil() {
        this.scanlineOffsets = new short[GameScreen2.screenHeight];
        this.drawBackground = true;
        this.introDone = false;
        this.cheatBannerTimer = 0;
        this.savedPlayerIndex = 0;
        this.wipeX = 0;
        this.introY = 100;
        this.messageTimer = 0;
        this.scrollOffset = 0;
        this.scrollState = 0;
        this.scrollStep = GameScreen2.scale(4);
        this.playerSide = 0;
        this.debugState = 0;
        this.logoShown = true;
        MathUtil.instance = this;
        for (int i = 0; i < this.scanlineOffsets.length; ++i) {
            this.scanlineOffsets[i] = (short)randomInt(GameScreen2.scale(25), GameScreen2.scale(50));
        }
        loadFonts();
        loadTitleImages();
    }
    
    /**
     * Returns a value from n to n2 inclusive: the absolute value of a random int, modulo the range
     * size, plus n. For randomInt(25, 50) the modulus is 26, giving 25 to 50.
     */
    public static final int randomInt(final int n, final int n2) {
        return Math.abs(MathUtil.random.nextInt()) % (n2 - n + 1) + n;
    }
    
    /**
     * Loads the menu resources and builds the menus. It must run after the constructor, which
     * loads the fonts, and before the menus are shown, because it creates characterButtons, which
     * setupMenuLabels labels, and sets the layout fields the menus use. All errors are swallowed,
     * so a failure leaves the rest of the setup undone without notice.
     */
    public final void load() {
        try {
            loadFonts();
            this.slgShineImage = ImageLoader.loadImage("/slg-shine.png");
            this.splashImage = ImageLoader.loadImage("/slg-splash.png");
            this.plrLogoImage = ImageLoader.loadImage("/plr1logo.png");
            ImageLoader.loadImage("/thqlogo.png");
            this.cashmereImage = ImageLoader.loadImage("/cashmere.png");
            // Reseeding comes after the constructor has drawn the scan-line offsets, so only later
            // random numbers depend on the clock.
            MathUtil.random.setSeed((int)System.currentTimeMillis());
            MathUtil.backgroundScroll = Sprite.load("/street-scroll_00.png");
            MathUtil.menuFont = new ImageLoader("/menu.is", true);
            // buttonIcon frames size the soft-key bar and the wrap widths used throughout this
            // class.
            buttonIcon = MathUtil.menuFont.getSprite("button-icon");
            MathUtil.leftTri = MathUtil.menuFont.getSprite("left-tri");
            MathUtil.rightTri = MathUtil.menuFont.getSprite("right-tri");
            MathUtil.turntableSprite = MathUtil.menuFont.getSprite("turntable");
            MathUtil.congratulationsIcon = MathUtil.menuFont.getSprite("congratulations-icon");
            MathUtil.miamiIcon = MathUtil.menuFont.getSprite("miami-icon");
            MathUtil.losAngelesIcon = MathUtil.menuFont.getSprite("losangeles-icon");
            MathUtil.chicagoIcon = MathUtil.menuFont.getSprite("chicago-icon");
            MathUtil.newYorkIcon = MathUtil.menuFont.getSprite("newyork-icon");
            MathUtil.handIcon = MathUtil.menuFont.getSprite("hand");
            MathUtil.mapSprite = MathUtil.menuFont.getSprite("map");
            MathUtil.quickplayIcon = MathUtil.menuFont.getSprite("quickplay-icon");
            MathUtil.arcadeIcon = MathUtil.menuFont.getSprite("arcade-icon");
            MathUtil.aboutIcon = MathUtil.menuFont.getSprite("about-icon");
            MathUtil.showOperatorMenu = MathUtil.menuFont.getSprite("gmg-icon");
            MathUtil.optionsIcon = MathUtil.menuFont.getSprite("options-icon");
            MathUtil.highscoreIcon = MathUtil.menuFont.getSprite("highscore-icon");
            MathUtil.helpIcon = MathUtil.menuFont.getSprite("help-icon");
            MathUtil.quitIcon = MathUtil.menuFont.getSprite("quit-icon");
            MathUtil.menuFont.getSprite("scroll-strip");
            new IconLabel(MathUtil.leftTri, 0);
            new IconLabel(MathUtil.rightTri, 0);
            GameApp.waitForLogoTimeout();
            // The soft-key bar height is the button icon height plus 2, matching the box that
            // drawSoftKeys draws.
            softKeyHeight = buttonIcon.frameHeight(0) + 2;
            MathUtil.mainMenu.wrapAround = true;
            MathUtil.mainMenu.centered = true;
            MathUtil.mainMenu.visible = true;
            // Bounds depend on screen height. Above 220 pixels the menu starts at y 132 with
            // height scaleY of half the screen; from 161 to 220 it starts at 88 with height 120;
            // at 160 or below it starts at 48. A 176 by 208 screen thus gets y 88 and height 120.
            MathUtil.mainMenu.bounds.x = 64;
            MathUtil.mainMenu.bounds.height = (short)GameScreen2.scaleY(GameScreen2.screenHeight >> 1);
            MathUtil.mainMenu.bounds.y = 132;
            if (GameScreen2.screenHeight > 220) {
                MathUtil.mainMenu.bounds.y = 132;
            }
            else if (GameScreen2.screenHeight > 160 && GameScreen2.screenHeight <= 220) {
                MathUtil.mainMenu.bounds.y = 88;
                MathUtil.mainMenu.bounds.height = 120;
            }
            else {
                MathUtil.mainMenu.bounds.y = 48;
            }
            // Copying the bounds into menuTop and menuHeight lets the assignments below give every
            // submenu and page the same area.
            MathUtil.menuTop = MathUtil.mainMenu.bounds.y;
            MathUtil.menuHeight = MathUtil.mainMenu.bounds.height;
            final Viewport d = MathUtil.controlsPage.bounds;
            final Viewport d2 = MathUtil.howToPage.bounds;
            final Viewport d3 = MathUtil.versionPage.bounds;
            final Viewport d4 = MathUtil.settingsMenu.bounds;
            final Viewport d5 = MathUtil.infoMenu.bounds;
            final short top = MathUtil.menuTop;
            d5.y = top;
            d4.y = top;
            d3.y = top;
            d2.y = top;
            d.y = top;
            final Viewport d6 = MathUtil.controlsPage.bounds;
            final Viewport d7 = MathUtil.howToPage.bounds;
            final Viewport d8 = MathUtil.versionPage.bounds;
            final Viewport d9 = MathUtil.settingsMenu.bounds;
            final Viewport d10 = MathUtil.infoMenu.bounds;
            final short height = MathUtil.menuHeight;
            d10.height = height;
            d9.height = height;
            d8.height = height;
            d7.height = height;
            d6.height = height;
            // The language menu uses the shared area, except on screens under 160 pixels tall,
            // where it starts at 12 with height 100.
            MathUtil.characterMenu.bounds.y = MathUtil.menuTop;
            if (GameScreen2.screenHeight < 160) {
                MathUtil.characterMenu.bounds.y = 12;
                MathUtil.characterMenu.bounds.height = 100;
            }
            else {
                MathUtil.characterMenu.bounds.height = MathUtil.menuHeight;
            }
            // The about page starts scaleY(114) down and is a full screen tall, below the title
            // that paint draws at scaleY(92).
            MathUtil.aboutPage.bounds.y = (short)GameScreen2.scaleY(114);
            MathUtil.aboutPage.bounds.height = (short)GameScreen2.screenHeight;
            MathUtil.contentHeight = (short)(screenHeight - softKeyHeight);
            // One button per language, created before setupMenuLabels labels them by index.
            MathUtil.characterButtons = new Button[Strings.languageCount];
            for (int i = 0; i < Strings.languageCount; ++i) {
                MathUtil.characterButtons[i] = new Button(true);
            }
            // Operator strings are read before setupMenuLabels; the link label is not touched yet
            // because the item has none.
            this.readOperatorProperties();
            setupMenuLabels();
            // Main menu order is quickplay, arcade, highscore, options, help, about, the optional
            // link, then quit; paint's menuIcons and menuItemName use the same order.
            MathUtil.mainMenu.add(MathUtil.quickplayItem);
            MathUtil.mainMenu.add(MathUtil.arcadeItem);
            MathUtil.mainMenu.add(MathUtil.highscoreItem);
            MathUtil.mainMenu.add(MathUtil.optionsItem);
            MathUtil.mainMenu.add(MathUtil.helpItem);
            MathUtil.mainMenu.add(MathUtil.aboutItem);
            try {
                this.setupGetMoreGames();
            }
            catch (Exception ex) {
                System.out.println("Exception in setupGetMoreGames()");
            }
            MathUtil.mainMenu.add(MathUtil.quitItem);
            MathUtil.settingsMenu.add(MathUtil.optionsTitle);
            MathUtil.settingsMenu.add(MathUtil.characterButton);
            MathUtil.characterMenu.add(MathUtil.characterHeader);
            for (int j = 0; j < Strings.languageCount; ++j) {
                MathUtil.characterMenu.add(MathUtil.characterButtons[j]);
            }
            MathUtil.settingsMenu.add(MathUtil.vibrationItem);
            MathUtil.settingsMenu.add(MathUtil.resetItem);
            MathUtil.infoMenu.add(MathUtil.helpTitle);
            MathUtil.infoMenu.add(MathUtil.howToItem);
            MathUtil.infoMenu.add(MathUtil.controlsItem);
            // Default entries for all eight characters are written first, and loadScores then
            // loads the saved scores over them.
            setupHighscoreTable();
            for (int k = 0; k < 8; ++k) {
                fillDefaultScores(k);
            }
            GameApp.loadScores();
        }
        catch (Exception ex3) {}
    }
    
    /**
     * Prepares the highscore grid. The header reads the current player's name plus " VS". Row 1
     * receives the header and row 3 the three text columns. update calls this again before
     * switching tables, so the header follows GameApp.playerIndices[0].
     */
    public static void setupHighscoreTable() {
        MathUtil.versusHeader.flags = 257;
        MathUtil.versusHeader.clear();
        MathUtil.versusHeader.append(versusFont, "" + PlayerNames.getName(GameApp.playerIndices[0]) + " VS");
        final TextPage namesText = MathUtil.highscoreNamesText;
        final TextPage scoresText = MathUtil.highscoreScoresText;
        MathUtil.highscoreLabels.flags = 257;
        scoresText.flags = 257;
        namesText.flags = 257;
        MathUtil.versusHeader.layout();
        MathUtil.animator.setRow(0, 1, 1, 0);
        MathUtil.animator.setRow(1, 1, -1, 0);
        MathUtil.animator.setRow(2, 1, 1, 0);
        MathUtil.animator.setRow(3, 3, -1, 0);
        MathUtil.animator.setRow(4, 1, 1, 0);
        // Row 3 holds three columns: rank numbers, names and scores, in the order
        // fillHighscoreColumns fills them.
        MathUtil.animator.setCell(1, 0, MathUtil.versusHeader, 1, 0);
        MathUtil.animator.setCell(3, 0, MathUtil.highscoreNamesText, 1, 0);
        MathUtil.animator.setCell(3, 1, MathUtil.highscoreScoresText, 1, 0);
        MathUtil.animator.setCell(3, 2, MathUtil.highscoreLabels, 1, 0);
    }
    
    /**
     * Resets entry 0 of the character's quickplay and challenge tables to the name "-" with 0 and
     * 0 points.
     */
    private static void fillDefaultScores(final int character) {
        for (int i = 0; i < 8; ++i) {
            for (int opponent = randomInt(0, 7); opponent == character; opponent = randomInt(0, 7)) {}
            GameApp.highscoreQuickplay.setEntry(character, 0, 0, "-");
        }
        for (int j = 0; j < 8; ++j) {
            for (int opponent = randomInt(0, 7); opponent == character; opponent = randomInt(0, 7)) {}
            GameApp.highscoreChallenge.setEntry(character, 0, 0, "-");
        }
    }
    
    /**
     * Writes one line per stored entry: names go into highscoreScoresText and "for - against"
     * points into highscoreLabels, while highscoreNamesText always gets ranks 1 to 7. A name that
     * is null or the string "null" shows as "-", and 12 points for with 7 against shows as "12 -
     * 7". All three pages share a line height of the font height plus 3 so their rows line up, and
     * the grid is laid out again after the text changes.
     */
    private static void fillHighscoreColumns(final int character, final HighscoreTable highscoreTable) {
        final TextPage namesText = MathUtil.highscoreNamesText;
        final TextPage scoresText = MathUtil.highscoreScoresText;
        final TextPage labels = MathUtil.highscoreLabels;
        final int lineHeight = font.getHeight() + 3;
        labels.lineHeight = lineHeight;
        scoresText.lineHeight = lineHeight;
        namesText.lineHeight = lineHeight;
        MathUtil.highscoreNamesText.clear();
        MathUtil.highscoreScoresText.clear();
        MathUtil.highscoreLabels.clear();
        String s = "";
        String s2 = "";
        for (int i = 0; i < highscoreTable.entryCount(character); ++i) {
            highscoreTable.getPointsAgainst(character, i);
            highscoreTable.getPointsFor(character, i);
            final String suffix = "";
            String str = highscoreTable.getName(character, i);
            if ("null".equals(str) || str == null) {
                str = "-";
            }
            s += str + "\n";
            s2 = s2 + highscoreTable.getPointsFor(character, i) + " - " + highscoreTable.getPointsAgainst(character, i) + suffix + "\n";
        }
        MathUtil.highscoreNamesText.append(font, "1\n2\n3\n4\n5\n6\n7\n");
        MathUtil.highscoreLabels.append(font, s2);
        MathUtil.highscoreScoresText.append(font, s);
        MathUtil.highscoreNamesText.layout();
        MathUtil.highscoreScoresText.layout();
        MathUtil.highscoreLabels.layout();
        MathUtil.animator.layout();
    }
    
    /**
     * Loads the small font and, when its image set holds the sprite, the medium font used as
     * versusFont. Otherwise versusFont is the small font object itself; the two style writes then
     * hit one object, and the final style is -1. titleFont is built from the small font.
     */
    private static void loadFonts() {
        final ImageLoader smallImages = new ImageLoader("/smallfont.is", true);
        font = new TextFont(smallImages, "smallfont");
        final ImageLoader mediumImages = new ImageLoader("/mediumfont.is", true);
        if (mediumImages.getSprite("mediumfont") != null) {
            versusFont = new TextFont(mediumImages, "mediumfont");
            versusFont.charSpacing = 0;
            versusFont.lineSpacing = 0;
        }
        else {
            versusFont = font;
        }
        versusFont.style = 0;
        font.style = -1;
        titleFont = new TextFont(font);
        titleFont.style = -1;
    }
    
    /**
     * Rebuilds every menu label from Strings in the current language, which is why onItemSelected
     * calls it after a language change; characterButtons must already exist. The sound and
     * vibration rows pair a text label with an icon showing frame 0 for on and 1 for off.
     */
    public static void setupMenuLabels() {
        MathUtil.quickplayItem.label = new TextLabel(font, "" + Strings.get(63) + "");
        MathUtil.arcadeItem.label = new TextLabel(font, "" + Strings.get(62) + "");
        MathUtil.highscoreItem.label = new TextLabel(font, "" + Strings.get(261) + "");
        MathUtil.optionsItem.label = new TextLabel(font, "" + Strings.get(40) + "");
        MathUtil.helpItem.label = new TextLabel(font, "" + Strings.get(41) + "");
        MathUtil.quitItem.label = new TextLabel(font, "" + Strings.get(42) + "");
        for (int i = 0; i < Strings.languageCount; ++i) {
            MathUtil.characterButtons[i].label = new TextLabel(font, Strings.languageNames[i]);
        }
        MathUtil.characterHeader.label = new TextLabel(versusFont, "" + Strings.get(22) + "");
        MathUtil.characterButton.label = new TextLabel(font, "" + Strings.get(22) + "");
        MathUtil.optionsTitle.label = new TextLabel(versusFont, "" + Strings.get(40) + "");
        MathUtil.subtitleLabel = new TextLabel(font, "" + Strings.get(20) + " ");
        MathUtil.versusLabel = new TextLabel(font, "" + Strings.get(21) + "");
        MathUtil.subtitleIcon = new IconLabel(buttonIcon, MathUtil.soundEnabled ? 0 : 1);
        MathUtil.versusIcon = new IconLabel(buttonIcon, MathUtil.vibrationEnabled ? 0 : 1);
        final RowLayout rowLayout = new RowLayout(1, false);
        // Row items are placed by centre x: the label at half its width, the icon at the label
        // width plus half the icon width. A 40-pixel label with a 10-pixel icon puts them at 20
        // and 45 in a row 50 wide, as tall as the taller part.
        rowLayout.add(MathUtil.subtitleLabel, MathUtil.subtitleLabel.bounds.width / 2);
        rowLayout.add(MathUtil.subtitleIcon, MathUtil.subtitleLabel.bounds.width + MathUtil.subtitleIcon.bounds.width / 2);
        rowLayout.bounds.width = (short)(MathUtil.subtitleLabel.bounds.width + MathUtil.subtitleIcon.bounds.width);
        rowLayout.bounds.height = MathUtil.subtitleLabel.bounds.height > MathUtil.subtitleIcon.bounds.height ? MathUtil.subtitleLabel.bounds.height : MathUtil.subtitleIcon.bounds.height;
        rowLayout.layout();
        MathUtil.soundItem.label = rowLayout;
        final RowLayout rowLayout2 = new RowLayout(1, false);
        rowLayout2.add(MathUtil.versusLabel, MathUtil.versusLabel.bounds.width / 2);
        rowLayout2.add(MathUtil.versusIcon, MathUtil.versusLabel.bounds.width + MathUtil.versusIcon.bounds.width / 2);
        rowLayout2.bounds.width = (short)(MathUtil.versusLabel.bounds.width + MathUtil.versusIcon.bounds.width);
        rowLayout2.bounds.height = MathUtil.versusLabel.bounds.height > MathUtil.versusIcon.bounds.height ? MathUtil.versusLabel.bounds.height : MathUtil.versusIcon.bounds.height;
        rowLayout2.layout();
        MathUtil.vibrationItem.label = rowLayout2;
        MathUtil.resetItem.label = new TextLabel(font, "" + Strings.get(255) + "");
        MathUtil.helpTitle.label = new TextLabel(versusFont, "" + Strings.get(41) + "");
        MathUtil.howToItem.label = new TextLabel(font, "" + Strings.get(24) + "");
        MathUtil.aboutItem.label = new TextLabel(font, "" + Strings.get(28) + "");
        MathUtil.howToPage.page.flags = 1;
        MathUtil.controlsPage.page.flags = 1;
        MathUtil.controlsItem.label = new TextLabel(font, "" + Strings.get(25) + "");
        MathUtil.creditsItem.label = new TextLabel(font, "" + Strings.get(27) + "");
        MathUtil.aboutPage.flags = 1;
        MathUtil.versionPage.page.flags = 1;
    }
    
    /**
     * Leaves the sound prompt after command 9 or 10. It frees memory, sets the requested and
     * application states, starts track 1 unless it is already the current one, and moves
     * titleState to the title so drawTitleScreen starts the wipe.
     */
    private void applySoundChoice() {
        GameApp.setAppLoading();
        GameApp.waitForLogoTimeout();
        GameApp.setAppLoading();
        Application.gc();
        super.backgroundColor = -1;
        requestedState = 4;
        GameApp.applicationState = 0;
        if (SoundPlayer.currentTrack != 1) {
            SoundPlayer.play(0, 1, true);
        }
        MathUtil.titleState = MathUtil.titleStateTitle;
    }
    
    /**
     * Loads each title sprite only when its field is null, so repeated calls load nothing new
     * while the sprites are held.
     */
    private static void loadTitleImages() {
        if (MathUtil.turntableBlank == null) {
            MathUtil.turntableBlank = Sprite.load("/titleblank.png");
        }
        if (MathUtil.titleLogo == null) {
            MathUtil.titleLogo = Sprite.load("/titlelogo.png");
        }
    }
    
    /**
     * Dropping the reference marks the title as finished, since updateTitle and drawTitleScreen
     * test for null.
     */
    private static void releaseTitleBlank() {
        MathUtil.turntableBlank = null;
    }
    
    /**
     * Frees the current screen and the title sprite; reloadResources is its counterpart. Because
     * the field is nulled here, a later reload loads a new turntable sprite through
     * loadTitleImages rather than restoring this one.
     */
    public final void releaseResources() {
        Application.printMemoryStatus();
        if (currentScreen != null) {
            currentScreen.unload();
        }
        if (MathUtil.turntableBlank != null) {
            MathUtil.turntableBlank.release();
        }
        releaseTitleBlank();
        Application.printMemoryStatus();
    }
    
    /**
     * Reloads the menu image set, restores or reloads the title sprite, then resumes the screen,
     * printing memory status before and after.
     */
    public final void reloadResources() {
        Application.printMemoryStatus();
        MathUtil.menuFont.reload();
        if (MathUtil.turntableBlank != null) {
            MathUtil.turntableBlank.restore();
        }
        loadTitleImages();
        Application.printMemoryStatus();
        resumeScreen();
    }
    
    /**
     * Opens the main menu on a black background and starts menu music when sound is on.
     */
    public final void showMainMenu() {
        super.openScreen(MathUtil.mainMenu);
        super.backgroundColor = 0;
        playMenuMusic();
    }
    
    /**
     * Plays track 0 looped; nothing plays while soundEnabled is false.
     */
    private static void playMenuMusic() {
        if (MathUtil.soundEnabled) {
            SoundPlayer.play(0, 0, true);
        }
    }
    
    /**
     * Sets up a screen each time it opens, except during play. Later checks override earlier ones,
     * so the help and version pages request state 1 even though they are also ScrollPages. Pages
     * are refilled on every open, so a language change shows up.
     */
    public final void onScreenOpened(final Screen screen) {
        if (GameApp.applicationState == 2) {
            return;
        }
        if (screen instanceof Gauge) {
            final Gauge gauge = (Gauge)screen;
            // The selection is cleared before reset, so the gauge starts with no item picked.
            gauge.selectedIndex = -1;
            gauge.reset();
            if (gauge == MathUtil.mainMenu) {
                requestedState = 2;
            }
            else {
                requestedState = 3;
            }
        }
        if (screen instanceof ScrollPage || screen instanceof TextPage) {
            if (MathUtil.premiumMode) {
                requestedState = 2;
            }
            else {
                requestedState = 1;
            }
        }
        if (screen == MathUtil.versionPage || screen == MathUtil.howToPage || screen == MathUtil.controlsPage) {
            requestedState = 1;
        }
        if (screen == MathUtil.aboutPage) {
            if (MathUtil.premiumMode) {
                requestedState = 0;
            }
            else {
                requestedState = 1;
            }
            fillAboutPage();
        }
        if (screen == MathUtil.versionPage) {
            fillVersionPage();
        }
        if (screen == MathUtil.howToPage) {
            fillHowToPage();
        }
        if (screen == MathUtil.controlsPage) {
            fillControlsPage();
        }
        playMenuMusic();
    }
    
    private static void fillVersionPage() {
        MathUtil.versionPage.page.clear();
        MathUtil.versionPage.page.append(versusFont, "" + Strings.get(31) + "");
        // The version line joins string 32, "V" and the MIDlet-Version JAD property.
        MathUtil.versionPage.page.append(font, "" + Strings.get(32) + "V" + Application.instance.getAppProperty("MIDlet-Version") + "\n\n\n");
        MathUtil.versionPage.page.append(font, "" + Strings.get(33) + "\n\n");
        MathUtil.versionPage.page.append(font, "" + Strings.get(263) + "\n\n");
    }
    
    private static void fillHowToPage() {
        MathUtil.howToPage.page.clear();
        MathUtil.howToPage.page.append(versusFont, "" + Strings.get(29) + "\n");
        MathUtil.howToPage.page.append(font, "" + Strings.get(73) + " \n\n");
        MathUtil.howToPage.page.append(font, "" + Strings.get(76) + " \n\n");
        MathUtil.howToPage.page.append(font, "" + Strings.get(77) + " \n\n");
        MathUtil.howToPage.page.append(font, "" + Strings.get(78) + " \n\n");
        MathUtil.howToPage.page.append(font, "" + Strings.get(79) + " \n\n");
        MathUtil.howToPage.page.append(font, "" + Strings.get(80) + " \n\n");
        MathUtil.howToPage.page.append(font, "" + Strings.get(81) + " \n\n");
        MathUtil.howToPage.page.append(font, "" + Strings.get(82) + " \n\n");
        MathUtil.howToPage.page.append(font, "" + Strings.get(83) + " \n\n");
        MathUtil.howToPage.page.append(font, "" + Strings.get(84) + " \n\n");
    }
    
    private static void fillControlsPage() {
        MathUtil.controlsPage.page.clear();
        MathUtil.controlsPage.page.append(versusFont, "" + Strings.get(30) + "");
        MathUtil.controlsPage.page.append(font, "" + Strings.get(85) + " \n\n");
        MathUtil.controlsPage.page.append(font, "" + Strings.get(86) + " \n\n");
        MathUtil.controlsPage.page.append(font, "" + Strings.get(87) + " \n\n");
        MathUtil.controlsPage.page.append(font, "" + Strings.get(88) + " \n\n");
        MathUtil.controlsPage.page.append(font, "" + Strings.get(89) + " \n\n");
        MathUtil.controlsPage.page.append(font, "" + Strings.get(90) + " \n\n");
        MathUtil.controlsPage.page.append(font, "" + Strings.get(91) + " \n\n");
        MathUtil.controlsPage.page.append(font, "" + Strings.get(92) + " \n\n");
        MathUtil.controlsPage.page.append(font, "" + Strings.get(93) + "");
        MathUtil.controlsPage.page.append(font, "" + Strings.get(94) + " \n\n");
        MathUtil.controlsPage.page.append(font, "" + Strings.get(95) + " \n\n");
        MathUtil.controlsPage.page.append(font, "" + Strings.get(96) + "");
        MathUtil.controlsPage.page.append(font, "" + Strings.get(97) + "\n");
        MathUtil.controlsPage.page.append(font, "" + Strings.get(99) + "\n");
        MathUtil.controlsPage.page.append(font, "" + Strings.get(98) + "\n");
    }
    
    /**
     * The about page scrolls upward on its own in update, which goes back when the scroll reports
     * its end. The blank lines before and after the credits pad that scroll. Premium mode adds one
     * line.
     */
    private static void fillAboutPage() {
        MathUtil.aboutPage.clear();
        MathUtil.aboutPage.append(versusFont, "\n\n\n\n\n\n\n\n\n");
        MathUtil.aboutPage.append(font, "***\n\n");
        MathUtil.aboutPage.append(versusFont, "" + Strings.get(43) + "");
        MathUtil.aboutPage.append(font, "\n\n***\n\n\n");
        MathUtil.aboutPage.append(font, "" + Strings.get(44) + "");
        MathUtil.aboutPage.append(font, "\n\n\n***\n\n\n\n");
        if (MathUtil.premiumMode) {
            MathUtil.aboutPage.append(font, "" + Strings.get(56) + "\n\n");
        }
        MathUtil.aboutPage.append(font, "" + Strings.get(262) + "\n\n");
        MathUtil.aboutPage.append(font, "" + Strings.get(45) + "\n");
        MathUtil.aboutPage.append(font, "" + Strings.get(51) + "\n\n\n");
        MathUtil.aboutPage.append(font, "" + Strings.get(46) + "\n");
        MathUtil.aboutPage.append(font, "" + Strings.get(52) + "\n\n\n");
        MathUtil.aboutPage.append(font, "" + Strings.get(47) + "\n");
        MathUtil.aboutPage.append(font, "" + Strings.get(53) + "\n\n\n");
        MathUtil.aboutPage.append(font, "" + Strings.get(48) + "\n");
        MathUtil.aboutPage.append(font, "" + Strings.get(54) + "\n\n\n");
        MathUtil.aboutPage.append(font, "" + Strings.get(50) + "\n");
        MathUtil.aboutPage.append(font, "" + Strings.get(55) + "\n");
        MathUtil.aboutPage.append(font, "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
    }
    
    /**
     * Loads the saved game, sets challenge mode, then asks with the save name. Per onCommand, 17
     * continues it with the players restored and the map opened, and 18 starts a new challenge.
     */
    private void askLoadChallenge() {
        GameApp.loadGame();
        GameSettings.gameMode = MathUtil.modeChallenge;
        this.showMessage("" + Strings.get(220) + " " + VersionInfo.getSaveName() + " ?", 17, 18, false);
    }
    
    /**
     * Handles a chosen menu item by screen. The link item rereads the operator strings first, so
     * the prompt matches the current language. Quickplay starts a new quickplay game, and arcade
     * asks about a saved game when one exists or otherwise starts a challenge.
     */
    public final void onItemSelected(final Screen screen, final Button button) {
        if (button == MathUtil.getMoreGamesMenu) {
            GameApp.setAppLoading();
            if (GameScreen2.screenHeight <= 220) {
                this.introDone = true;
            }
            this.introDone = true;
            this.readOperatorProperties();
            this.showGetMoreGames();
        }
        if (screen == MathUtil.mainMenu) {
            if (button == MathUtil.quickplayItem) {
                GameApp.gameScreen.reset();
                PlayerNames.viewingHighscores = false;
                if (GameSettings.isArcadeRunning()) {
                    GameApp.softResetArcade();
                }
                startGame(MathUtil.modeQuickplay);
            }
            if (button == MathUtil.arcadeItem) {
                PlayerNames.viewingHighscores = false;
                if (GameSettings.isArcadeRunning()) {
                    GameApp.softResetArcade();
                }
                // A started challenge with a save asks to continue, and without a save starts
                // fresh. With no challenge started but a save present, being in challenge mode
                // already shows string 221 with 15 (resume play) and 16 (start lastGameMode);
                // otherwise it asks as above.
                if (GameSettings.isChallengeStarted()) {
                    if (GameApp.gameExists()) {
                        this.askLoadChallenge();
                    }
                    else {
                        startGame(MathUtil.modeChallenge);
                    }
                }
                else if (GameApp.gameExists()) {
                    MathUtil.lastGameMode = MathUtil.modeChallenge;
                    if (GameSettings.gameMode == MathUtil.modeChallenge) {
                        this.showMessage("" + Strings.get(221) + "", 15, 16, false);
                    }
                    else {
                        this.askLoadChallenge();
                    }
                }
                else {
                    startGame(MathUtil.modeChallenge);
                }
            }
            if (button == MathUtil.highscoreItem) {
                openHighscores();
            }
            if (button == MathUtil.quitItem) {
                // Quit confirmation: 3 quits and 4 does nothing.
                this.showMessage("" + Strings.get(23) + "", 3, 4, false);
            }
        }
        if (screen == MathUtil.settingsMenu) {
            GameApp.autoSave();
        }
        if (screen == MathUtil.settingsMenu) {
            if (button == MathUtil.resetItem) {
                if (GameScreen2.screenHeight < 160) {
                    this.introDone = true;
                }
                // Confirming runs the full data reset of command 23.
                this.showMessage("" + Strings.get(256) + "", 23, 24, false);
            }
            GameApp.autoSave();
        }
        if (screen == MathUtil.settingsMenu) {
            if (button == MathUtil.vibrationItem) {
                // The icon frame and GameApp.iVibration follow the new value, and a 200 ms
                // vibration confirms turning it on.
                MathUtil.vibrationEnabled = !MathUtil.vibrationEnabled;
                MathUtil.versusIcon.frame = (MathUtil.vibrationEnabled ? 0 : 1);
                GameApp.iVibration = 1;
                if (!MathUtil.vibrationEnabled) {
                    GameApp.iVibration = 0;
                }
                if (GameApp.iVibration == 1) {
                    Application.display.vibrate(200);
                }
            }
            GameApp.autoSave();
        }
        // characterMenu lists the languages. Picking one switches Strings, relabels every menu and
        // goes back.
        if (screen == MathUtil.characterMenu) {
            for (int i = 0; i < Strings.languageCount; ++i) {
                if (button == MathUtil.characterButtons[i]) {
                    Strings.setLanguage(i);
                    setupMenuLabels();
                    this.goBack(true);
                }
            }
            GameApp.autoSave();
        }
    }
    
    private void startQuickplay() {
        startGame(MathUtil.modeQuickplay);
    }
    
    /**
     * Opens character select with PlayerNames.viewingHighscores set; the start paths in
     * onItemSelected clear that flag again.
     */
    private static void openHighscores() {
        Application.setAppLoading();
        PlayerNames.viewingHighscores = true;
        GameApp.openMenuScreen(GameApp.characterSelectScreen);
    }
    
    /**
     * Starts a game in the given mode: resets arcade progress, stores the mode in
     * GameSettings.gameMode and opens character select.
     */
    private static void startGame(final int mode) {
        Application.setAppLoading();
        GameApp.softResetArcade();
        switch (mode) {
            case 0: {
                GameApp.gameExists();
                break;
            }
            case 1: {
                GameApp.gameExists();
                break;
            }
            default: {
                break;
            }
        }
        GameSettings.gameMode = mode;
        GameApp.openMenuScreen(GameApp.characterSelectScreen);
    }
    
    // Scrolls a help page with up/down while its text is taller than the page (16.16 fixed point).
    private static void updateScrollPage(final ScrollPage scrollPage) {
        if (scrollPage.page.contentBounds.height > scrollPage.bounds.height) {
            // The speed is 0x800000, which is 128.0 in 16.16, times GameScreen2.speed, and the
            // step is that value times the frame's fp_deltatime. Bit 27 of the XOR stands in for
            // the product's sign; a negative product is computed on a negated operand and negated
            // back, so the shift rounds toward zero. With speed 1.0 (65536) and a delta of 0.5
            // (32768), the step is 4194304, which is 64.0.
            final int speed = ((0x800000 ^ GameScreen2.speed) & 0x8000000) != 0 ? -(int)(-8388608L * GameScreen2.speed >> 16) : (int)(8388608L * GameScreen2.speed >> 16);
            final int step = ((GameApp.fp_deltatime ^ speed) & 0x8000000) != 0 ? -(int)((long)-GameApp.fp_deltatime * speed >> 16) : (int)((long)GameApp.fp_deltatime * speed >> 16);
            // Key 1 scrolls by the step and key 8 by its negative. The scroll bar shows the
            // negated scroll offset.
            if (isKeyHeld(1)) {
                scrollPage.page.scroll(step);
            }
            else if (isKeyHeld(8)) {
                scrollPage.page.scroll(-step);
            }
            scrollPage.scrollBar.setPosition(-scrollPage.page.scrollY);
        }
    }
    
    /**
     * Handles per-frame input and timers. During the intro and title only updateTitle runs, and
     * the parent update is skipped. On the highscore screen, keys 2 and 4 flip the table and
     * rebuild it, and key 65536 returns to character select. While the parent is not mid-scroll,
     * the timer, the vibration shortcut, help scrolling and the about-page auto scroll run.
     */
    public final void update() {
        if (this.isKeyPressed(65536) && this.introDone) {
            this.introDone = false;
        }
        if (this.isKeyPressed(16) && this.introStage == 3 && MathUtil.operatorMode == 3 && this.logoShown) {
            this.logoShown = false;
        }
        if (GameApp.applicationState == 0 && MathUtil.titleState != 2) {
            this.updateTitle();
            return;
        }
        if (currentScreen == MathUtil.animator) {
            if (this.isKeyPressed(65536)) {
                this.playerSide = 0;
                GameApp.openMenuScreen(GameApp.characterSelectScreen);
            }
            if (this.isKeyPressed(2)) {
                if (this.playerSide == 0) {
                    this.playerSide = 1;
                }
                else {
                    this.playerSide = 0;
                }
                // The player index is saved before goBack and written back after it, so the
                // rebuilt table is for the same character.
                this.savedPlayerIndex = GameApp.playerIndices[0];
                setupHighscoreTable();
                this.goBack(false);
                GameApp.playerIndices[0] = this.savedPlayerIndex;
                this.showHighscoreTable(GameApp.playerIndices[0], this.playerSide);
            }
            if (this.isKeyPressed(4)) {
                if (this.playerSide == 0) {
                    this.playerSide = 1;
                }
                else {
                    this.playerSide = 0;
                }
                this.savedPlayerIndex = GameApp.playerIndices[0];
                setupHighscoreTable();
                this.goBack(false);
                GameApp.playerIndices[0] = this.savedPlayerIndex;
                this.showHighscoreTable(GameApp.playerIndices[0], this.playerSide);
            }
        }
        // Keys 2 and 4 start the icon strip slide on any screen; paint runs the slide and ends it.
        if (this.isKeyPressed(2)) {
            this.scrollState = 1;
        }
        if (this.isKeyPressed(4)) {
            this.scrollState = 2;
        }
        if (GameScreen2.cheatsEnabled) {
            this.handleCheats();
        }
        if (!scrolling) {
            MathUtil.timer += GameApp.lastFrameTime;
            if (MathUtil.timer > 1000) {
                MathUtil.timer -= 1000;
            }
            // Key 6 on the vibration row toggles vibration just as selecting the row does.
            if (currentScreen == MathUtil.settingsMenu && MathUtil.settingsMenu.getSelected() == MathUtil.vibrationItem && this.isKeyPressed(6)) {
                this.onItemSelected(MathUtil.settingsMenu, MathUtil.vibrationItem);
            }
            if (currentScreen instanceof ScrollPage) {
                updateScrollPage((ScrollPage)currentScreen);
            }
            if (currentScreen == MathUtil.aboutPage) {
                final TextPage textPage = (TextPage)currentScreen;
                // Credits move at 0x200000, which is 32.0 in 16.16, times GameScreen2.speed, times
                // the frame delta, with the same rounding as updateScrollPage. When scroll returns
                // false the page goes back.
                final int speed = ((0x200000 ^ GameScreen2.speed) & 0x8000000) != 0 ? -(int)(-2097152L * GameScreen2.speed >> 16) : (int)(2097152L * GameScreen2.speed >> 16);
                if (!textPage.scroll(-(((GameApp.fp_deltatime ^ speed) & 0x8000000) != 0 ? -(int)((long)-GameApp.fp_deltatime * speed >> 16) : (int)((long)GameApp.fp_deltatime * speed >> 16)))) {
                    this.goBack(true);
                }
            }
        }
        super.update();
    }
    
    /**
     * While the title sprite is held, advances the blink timer and waits for key 16 in intro step
     * 4. It then moves to the menu state, drops the sprite and opens the menu. Once the sprite is
     * gone, any call opens the menu at once.
     */
    private void updateTitle() {
        if (MathUtil.turntableBlank != null) {
            MathUtil.timer += GameApp.lastFrameTime;
            if (MathUtil.timer > 1000) {
                MathUtil.timer -= 1000;
            }
            if (!this.isKeyPressed(16) || this.introStage != 4) {
                return;
            }
            MathUtil.titleState = MathUtil.titleStateMenu;
            releaseTitleBlank();
        }
        GameApp.openMenu();
        GameApp.bGameInProgress = false;
    }
    
    private static void drawStreetBackground(final Graphics graphics) {
        PlayerNames.drawBackground(graphics);
    }
    
    /**
     * Draws the title layer while the title sprite exists. After the sound prompt it draws the
     * street, plus the turntable and logo in the title state, and advances the wipe. During the
     * prompt it covers the screen in white right of wipeX and shows the prompt text. Without the
     * sprite it fills with backgroundColor.
     */
    private void drawTitleScreen(final Graphics graphics) {
        if (MathUtil.turntableBlank != null) {
            if (Sprite.clipDirty) {
                // Sprite drawing may leave a clip behind; a rectangle twice the screen size covers
                // the whole screen again.
                graphics.setClip(0, 0, GameScreen2.screenWidth * 2, GameScreen2.screenHeight * 2);
                Sprite.clipDirty = false;
            }
            if (MathUtil.titleState > MathUtil.titleStateSoundPrompt) {
                this.drawBackground = false;
                drawStreetBackground(graphics);
                if (MathUtil.titleState == 1) {
                    if (MathUtil.turntableBlank != null) {
                        MathUtil.turntableBlank.draw(graphics, 0, GameScreen2.screenWidth - MathUtil.turntableBlank.frameWidth(0) >> 1, GameScreen2.screenHeight - MathUtil.turntableBlank.frameHeight(0) >> 1);
                    }
                    this.drawTitleLogo(graphics);
                }
                // Moves halfway toward screenWidth plus 8; with width 176, wipeX goes 0, 92, 138,
                // 161, 172, 178. The extra 8 matters: halving toward exactly screenWidth would
                // stall one pixel short, since 1 >> 1 is 0, and the wipe tests here and in paint
                // would never end.
                this.wipeX += GameScreen2.screenWidth + 8 - this.wipeX >> 1;
            }
            if (this.wipeX < GameScreen2.screenWidth && MathUtil.titleState == MathUtil.titleStateSoundPrompt) {
                graphics.setColor(16777215);
                graphics.fillRect(this.wipeX, 0, GameScreen2.screenWidth - this.wipeX, GameScreen2.screenHeight);
                // Each row adds a bar of that row's random width ending at wipeX, so the white
                // edge is ragged rather than straight.
                for (int i = 0; i < this.scanlineOffsets.length; ++i) {
                    graphics.fillRect(this.wipeX - this.scanlineOffsets[i], i, this.scanlineOffsets[i], 1);
                }
                if (MathUtil.turntableSprite != null) {
                    this.drawBackground = false;
                    MathUtil.turntableSprite.draw(graphics, 0, GameScreen2.screenWidth - MathUtil.turntableSprite.frameWidth(0) >> 1, (GameScreen2.screenHeight - MathUtil.turntableSprite.frameHeight(0) >> 1) - 20);
                }
                // Both soft-key boxes are drawn, filled and outlined in white.
                drawSoftKeys(graphics, 1, 1, 16777215, 16777215);
                drawCentered(graphics, font, "" + Strings.get(58) + "", GameScreen2.screenHeight - (GameScreen2.screenHeight >> 2));
                return;
            }
        }
        else {
            graphics.setColor(super.backgroundColor);
            graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        }
    }
    
    private void drawTitleLogo(final Graphics graphics) {
        // The logo stays hidden while introDone is true.
        if (!this.introDone) {
            if (GameScreen2.screenWidth == 128) {}
            MathUtil.titleLogo.draw(graphics, 0, 0, 0);
        }
    }
    
    /**
     * Handles numbered commands after the parent has seen them. The numbers match those this class
     * passes to showMessage, for example 23 and 24 after the reset question.
     */
    public final void onCommand(final int n) {
        super.onCommand(n);
        switch (n) {
            // Commands 3, 21 and 22 each quit the application.
            case 3: {
                Application.quit();
                return;
            }
            case 4: {
                return;
            }
            // Commands 5 and 7 both start quickplay.
            case 5: {
                this.startQuickplay();
                return;
            }
            case 6: {
                this.showMainMenu();
                return;
            }
            case 7: {
                this.startQuickplay();
                return;
            }
            // Command 8 opens the menu and marks no game in progress; command 11 does the same,
            // but only when the game screen is current.
            case 8: {
                GameApp.openMenu();
                GameApp.bGameInProgress = false;
                return;
            }
            // Commands 9 and 10 turn sound on or off and leave the sound prompt; 9 also shows
            // loading first.
            case 9: {
                MathUtil.soundEnabled = true;
                GameApp.setAppLoading();
                SoundPlayer.setEnabled(MathUtil.soundEnabled);
                this.applySoundChoice();
                return;
            }
            case 10: {
                MathUtil.soundEnabled = false;
                SoundPlayer.setEnabled(MathUtil.soundEnabled);
                this.applySoundChoice();
                return;
            }
            case 11: {
                if (currentScreen == GameApp.gameScreen) {
                    GameApp.openMenu();
                    GameApp.bGameInProgress = false;
                    return;
                }
                break;
            }
            case 12: {
                return;
            }
            // Commands 13 and 16 restart lastGameMode.
            case 13:
            case 16: {
                startGame(MathUtil.lastGameMode);
                return;
            }
            case 14: {
                return;
            }
            // Command 15 returns to play with the game marked in progress.
            case 15: {
                GameApp.setApplicationState(2);
                GameApp.bGameInProgress = true;
                return;
            }
            // Command 17 continues the loaded challenge: both players are restored from
            // GameApp.playerIndices and the map opens.
            case 17: {
                PlayerNames.setPlayer(0, GameApp.playerIndices[0]);
                PlayerNames.setPlayer(1, GameApp.playerIndices[1]);
                GameApp.openMenuScreen(GameApp.mapScreen);
                GameApp.bGameInProgress = true;
                return;
            }
            // Command 18 discards arcade progress and starts a new challenge.
            case 18: {
                GameApp.softResetArcade();
                startGame(MathUtil.modeChallenge);
                break;
            }
            // Commands 19 and 20 turn vibration on, with a 500 ms buzz, or off.
            case 19: {
                GameApp.iVibration = 1;
                Application.display.vibrate(500);
                MathUtil.vibrationEnabled = true;
                return;
            }
            case 20: {
                GameApp.iVibration = 0;
                MathUtil.vibrationEnabled = false;
                return;
            }
            case 21: {
                Application.quit();
                return;
            }
            case 22: {
                Application.quit();
                return;
            }
            // Command 23 resets all progress. Tables are cleared and refilled with defaults,
            // scores are saved, default settings and scores are loaded, locked levels are set up
            // again, and all three saves are written. The game screen is dropped, no load is
            // offered any more, and the notice shows for 60 frames.
            case 23: {
                GameApp.resetArcade();
                GameApp.resetHiscoreTables();
                for (int i = 0; i < 8; ++i) {
                    fillDefaultScores(i);
                }
                GameApp.saveScores();
                GameApp.loadDefaultSettings();
                GameApp.loadScores();
                GameApp.initLockedLevels();
                GameApp.saveChallengeGame();
                GameApp.saveQuickGame();
                GameApp.saveGameProgress();
                this.messageTimer = 60;
                GameApp.killGameScreen();
                MathUtil.lastGameMode = -1;
                GameApp.iChallengeLoadAvailable = 0;
                GameApp.iQuickLoadAvailable = 0;
                return;
            }
            // Command 25 requests the operator URL and sets GameScreen2.platformRequested.
            case 25: {
                this.openOperatorUrl();
                GameScreen2.platformRequested = true;
                return;
            }
            // Command 26 returns to the main menu.
            case 26: {
                this.showMainMenu();
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Animates menu transitions in phases. Phase 0 brings items in, phase 2 sends them out around
     * the selection, and phase 3 sends them out in reverse order; each schedules phase 1 once its
     * last animation ends, and screens that are not gauges go straight to phase 1. During play,
     * phase 1 follows after 250 ms and the game screen resumes, except in phase 1 itself.
     */
    public final void onTransition(final int n) {
        super.onTransition(n);
        if (GameApp.applicationState != 2) {
            switch (n) {
                case 0: {
                    if (currentScreen instanceof Gauge) {
                        final Gauge gauge = (Gauge)currentScreen;
                        gauge.layout();
                        int i;
                        for (i = 0; i < gauge.items.size(); ++i) {
                            final Button button = (Button)gauge.items.elementAt(i);
                            if (gauge == MathUtil.mainMenu) {
                                // Items start 75 ms apart and each animation takes 250 ms, so
                                // phase 1 comes (count minus 1) times 75 plus 250 ms later: 700 ms
                                // for seven items, and 175 ms for an empty gauge.
                                super.animateItem(button, 18, i * 75, 250);
                            }
                            else {
                                super.animateItem(button, 17, i * 75, 250);
                            }
                        }
                        super.scheduleTransition(1, (i - 1) * 75 + 250);
                        return;
                    }
                    super.scheduleTransition(1, 0);
                    return;
                }
                case 1: {
                    return;
                }
                case 2: {
                    if (currentScreen instanceof Gauge) {
                        final Gauge gauge2 = (Gauge)currentScreen;
                        gauge2.layout();
                        // n2 is the larger distance from the selection to either end, and each
                        // item waits n2 minus its distance times 75 ms, so items farther from the
                        // selection start sooner. With 7 items and selection 2, n2 is 5: item 6
                        // starts at 75 ms, item 3 at 300 ms, and phase 1 follows at 625 ms. The
                        // selected item does not move.
                        final int n2 = (gauge2.selectedIndex > gauge2.items.size() - gauge2.selectedIndex) ? gauge2.selectedIndex : (gauge2.items.size() - gauge2.selectedIndex);
                        for (int j = 0; j < gauge2.items.size(); ++j) {
                            final Button button2 = (Button)gauge2.items.elementAt(j);
                            if (gauge2.selectedIndex != j) {
                                super.animateItem(button2, 34, (n2 - ((gauge2.selectedIndex - j < 0) ? (-(gauge2.selectedIndex - j)) : (gauge2.selectedIndex - j))) * 75, 250);
                            }
                        }
                        super.scheduleTransition(1, n2 * 75 + 250);
                        return;
                    }
                    super.scheduleTransition(1, 0);
                    return;
                }
                case 3: {
                    if (currentScreen instanceof Gauge) {
                        final Gauge gauge3 = (Gauge)currentScreen;
                        gauge3.layout();
                        int k;
                        for (k = 0; k < gauge3.items.size(); ++k) {
                            final Button button3 = (Button)gauge3.items.elementAt(k);
                            // The last item starts first; item k waits (count minus k minus 1)
                            // times 75 ms.
                            super.animateItem(button3, 33, (gauge3.items.size() - k - 1) * 75, 250);
                        }
                        super.scheduleTransition(1, (k - 1) * 75 + 250);
                        return;
                    }
                    super.scheduleTransition(1, 0);
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        super.scheduleTransition(1, 250);
        if (n != 1) {
            GameApp.gameScreen.resume();
        }
    }
    
    // Inserts '|' line breaks so that each line fits maxWidth.
    public static String wrapText(final TextFont textFont, final String text, final int maxWidth) {
        // Two spaces are padded on, and text that fits is returned with no '|'. Otherwise a '|' is
        // appended as an end marker and lines are built from the left. lineEnd remembers the last
        // space that still fits, and when a space or the end no longer fits, that space becomes
        // '|'. An existing '|' ends the line if the line fits; if not, a '|' is inserted at the
        // last fitting character, cutting the word. A final '|' is appended.
        final String padded = text + "  ";
        if (textFont.stringWidth(padded) <= maxWidth) {
            return padded;
        }
        final StringBuffer sb = new StringBuffer(padded);
        sb.append('|');
        int lineEnd = 0;
        int pos = 0;
        for (int lineStart = 0; lineStart < sb.length(); lineStart = lineEnd) {
            scan:
            while (true) {
                if (pos < sb.length() && sb.charAt(pos) != ' ') {
                    if (sb.charAt(pos) == '|') {
                        if (substringWidth(textFont, sb.toString(), lineStart, pos - lineStart) < maxWidth) {
                            lineEnd = pos;
                            break;
                        }
                        int cut = pos;
                        do {
                            if (cut <= lineStart) {
                                // Cutting stops when not even one character fits, and the scan
                                // then moves on from the remembered line end.
                                break scan;
                            }
                            --cut;
                        } while (substringWidth(textFont, sb.toString(), lineStart, cut - lineStart) >= maxWidth);
                        sb.insert(cut, '|');
                        break;
                    }
                }
                else {
                    if (substringWidth(textFont, sb.toString(), lineStart, pos - lineStart) >= maxWidth || pos >= sb.length()) {
                        sb.setCharAt(lineEnd, '|');
                        break;
                    }
                    lineEnd = pos;
                }
                ++pos;
            }
            ++lineEnd;
            pos = lineEnd;
        }
        sb.append('|');
        return sb.toString();
    }
    
    /**
     * Same procedure as wrapText, measured with the small font. With one width unit per character
     * and maxWidth 6, "AB CD EF" becomes "AB CD|EF  ||": the space after CD turns into '|' when
     * the line reaches 8 units, and the rest fits up to the end marker.
     */
    public static String wrapSmallText(final String text, final int maxWidth) {
        final String padded = text + "  ";
        if (font.stringWidth(padded) <= maxWidth) {
            return padded;
        }
        final StringBuffer sb = new StringBuffer(padded);
        sb.append('|');
        int lineEnd = 0;
        int pos = 0;
        for (int lineStart = 0; lineStart < sb.length(); lineStart = lineEnd) {
            scan:
            while (true) {
                if (pos < sb.length() && sb.charAt(pos) != ' ') {
                    if (sb.charAt(pos) == '|') {
                        if (smallSubstringWidth(sb.toString(), lineStart, pos - lineStart) < maxWidth) {
                            lineEnd = pos;
                            break;
                        }
                        int cut = pos;
                        do {
                            if (cut <= lineStart) {
                                break scan;
                            }
                            --cut;
                        } while (smallSubstringWidth(sb.toString(), lineStart, cut - lineStart) >= maxWidth);
                        sb.insert(cut, '|');
                        break;
                    }
                }
                else {
                    if (smallSubstringWidth(sb.toString(), lineStart, pos - lineStart) >= maxWidth || pos >= sb.length()) {
                        sb.setCharAt(lineEnd, '|');
                        break;
                    }
                    lineEnd = pos;
                }
                ++pos;
            }
            ++lineEnd;
            pos = lineEnd;
        }
        sb.append('|');
        return sb.toString();
    }
    
    /**
     * Sums each character's width separately; spaces and characters from 0x100 up are measured as
     * a space, so "A B" counts as A, then a space, then B.
     */
    private static int smallTextWidth(final String s) {
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            if (char1 < '\u0100' && char1 != ' ') {
                n += font.stringWidth("" + char1);
            }
            else {
                n += font.stringWidth(" ");
            }
        }
        return n;
    }
    
    /**
     * Same per-character sum as smallTextWidth, for any font.
     */
    private static int textWidth(final TextFont textFont, final String s) {
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            if (char1 < '\u0100' && char1 != ' ') {
                n += textFont.stringWidth("" + char1);
            }
            else {
                n += textFont.stringWidth(" ");
            }
        }
        return n;
    }
    
    /**
     * Measures length characters starting at start.
     */
    private static int smallSubstringWidth(final String s, final int start, final int length) {
        return smallTextWidth(s.substring(start, start + length));
    }
    
    private static int substringWidth(final TextFont textFont, final String s, final int start, final int length) {
        return textWidth(textFont, s.substring(start, start + length));
    }
    
    /**
     * Returns the name for an index in menuIcons order, shown under the selected icon. In modes 0
     * and 3 the strip has seven icons and index 6 is Quit; getMoreGamesName then returns string
     * 69, the same as index 7, so the name still matches the icon.
     */
    private String menuItemName(final int n) {
        switch (n) {
            case 0: {
                return "" + Strings.get(63) + "";
            }
            case 1: {
                return "" + Strings.get(62) + "";
            }
            case 2: {
                return "" + Strings.get(261) + "";
            }
            case 3: {
                return "" + Strings.get(66) + "";
            }
            case 4: {
                return "" + Strings.get(67) + "";
            }
            case 5: {
                return "" + Strings.get(68) + "";
            }
            case 6: {
                return this.getMoreGamesName();
            }
            case 7: {
                return "" + Strings.get(69) + "";
            }
            default: {
                return "";
            }
        }
    }
    
    /**
     * Modes 0 and 3 return the Quit string, as menuItemName needs. Modes 1 and 2 return the
     * Operator-Menu property as read, without upper-casing and without the GameLinkName fallback.
     */
    private String getMoreGamesName() {
        if (MathUtil.operatorMode == 0 || MathUtil.operatorMode == 3) {
            return "" + Strings.get(69) + "";
        }
        return this.getLocalizedProperty("Operator-Menu");
    }
    
    /**
     * Draws one frame by application state: 1 draws the menus over the title layer, 0 runs the
     * intro steps and title, and 2 lets the current screen draw, shifted during a parent scroll.
     * Cheat text, the loading call and the reset notice follow in every state. Exceptions print
     * debugState, and the help soft keys and clip reset still run afterwards.
     */
    public final void paint(final Graphics graphics) {
        try {
            // The offset moves by scrollStep each frame until it reaches scale(40) either way;
            // then it and the state return to 0, so a selection change shows as a short slide.
            if (this.scrollState == 1) {
                if (this.scrollOffset < GameScreen2.scale(40)) {
                    this.scrollOffset += this.scrollStep;
                }
                else {
                    this.scrollState = 0;
                    this.scrollOffset = 0;
                }
            }
            if (this.scrollState == 2) {
                if (this.scrollOffset > -GameScreen2.scale(40)) {
                    this.scrollOffset -= this.scrollStep;
                }
                else {
                    this.scrollState = 0;
                    this.scrollOffset = 0;
                }
            }
            // Icons are rebuilt each frame to match the main menu: seven entries, or eight with
            // the operator icon before Quit in modes 1 and 2.
            if (MathUtil.operatorMode == 0 || MathUtil.operatorMode == 3) {
                (this.menuIcons = new Sprite[7])[0] = MathUtil.quickplayIcon;
                this.menuIcons[1] = MathUtil.arcadeIcon;
                this.menuIcons[2] = MathUtil.highscoreIcon;
                this.menuIcons[3] = MathUtil.optionsIcon;
                this.menuIcons[4] = MathUtil.helpIcon;
                this.menuIcons[5] = MathUtil.aboutIcon;
                this.menuIcons[6] = MathUtil.quitIcon;
            }
            else {
                (this.menuIcons = new Sprite[8])[0] = MathUtil.quickplayIcon;
                this.menuIcons[1] = MathUtil.arcadeIcon;
                this.menuIcons[2] = MathUtil.highscoreIcon;
                this.menuIcons[3] = MathUtil.optionsIcon;
                this.menuIcons[4] = MathUtil.helpIcon;
                this.menuIcons[5] = MathUtil.aboutIcon;
                this.menuIcons[6] = MathUtil.showOperatorMenu;
                this.menuIcons[7] = MathUtil.quitIcon;
            }
            Gauge gauge = null;
            if (GameApp.applicationState == 1) {
                this.debugState = 1;
                if (currentScreen instanceof Gauge) {
                    gauge = (Gauge)currentScreen;
                }
                this.drawTitleScreen(graphics);
                // Everything except the three submenus takes this branch; submenus draw their
                // highlight in the else part.
                if (currentScreen != MathUtil.settingsMenu && currentScreen != MathUtil.infoMenu && currentScreen != MathUtil.characterMenu) {
                    MathUtil.mainMenu.visible = true;
                    // Taken as a whole, this test holds only when the current screen is a Gauge,
                    // so the icon strip is drawn only for gauges other than the three submenus.
                    if ((currentScreen != null && currentScreen instanceof Gauge || currentScreen == MathUtil.versionPage || currentScreen == MathUtil.howToPage || currentScreen == MathUtil.controlsPage || currentScreen == MathUtil.aboutPage) && currentScreen instanceof Gauge) {
                        drawStreetBackground(graphics);
                        this.drawTitleLogo(graphics);
                        // Five icon slots sit at one to five sixths of the width, with the middle
                        // slot at half the width. A 176-pixel screen gives n 29 and slots at 29,
                        // 58, 87, 116 and 145.
                        final int n = GameScreen2.screenWidth / 6;
                        for (int i = 2; i < 5; ++i) {
                            final int n2 = i - 2;
                            // The icon for slot offset n2 wraps around the list: selection plus
                            // offset plus length, modulo length. During a slide the index shifts
                            // by one, so the strip shows where the icons came from while
                            // scrollOffset moves them. With 7 icons and selection 6, offset 2
                            // gives icon 1.
                            final int n3 = (this.scrollState == 0) ? ((MathUtil.mainMenu.selectedIndex + n2 + this.menuIcons.length) % this.menuIcons.length) : ((this.scrollState == 1) ? ((MathUtil.mainMenu.selectedIndex + n2 + this.menuIcons.length + 1) % this.menuIcons.length) : ((MathUtil.mainMenu.selectedIndex + n2 + this.menuIcons.length - 1) % this.menuIcons.length));
                            // At rest, the middle slot draws frame 0 at scaleY(170) with its name;
                            // every other slot draws frame 1 shifted by the slide offset.
                            if (2 == i && this.scrollState == 0) {
                                this.menuIcons[n3].draw(graphics, 0, (GameScreen2.screenWidth >> 1) - (this.menuIcons[n3].boundsWidth(0) >> 1), GameScreen2.scaleY(170));
                                if (GameScreen2.screenWidth < 176) {
                                    if (GameScreen2.screenHeight <= 160) {
                                        drawCentered(graphics, font, this.menuItemName(n3), (GameScreen2.screenHeight >> 1) + 26);
                                    }
                                    else {
                                        drawCentered(graphics, font, this.menuItemName(n3), (GameScreen2.screenHeight >> 1) - 10);
                                    }
                                }
                                else {
                                    drawText(graphics, versusFont, this.menuItemName(n3), n * 3 - (versusFont.stringWidth(this.menuItemName(n3)) >> 1), (GameScreen2.screenHeight >> 1) - 10);
                                }
                            }
                            else if (GameScreen2.screenHeight < 160) {
                                this.menuIcons[n3].draw(graphics, 1, n * (i + 1) - (this.menuIcons[n3].boundsWidth(1) >> 1) + this.scrollOffset, GameScreen2.scaleY(160));
                            }
                            else {
                                this.menuIcons[n3].draw(graphics, 1, n * (i + 1) - (this.menuIcons[n3].boundsWidth(1) >> 1) + this.scrollOffset, GameScreen2.scaleY(180));
                            }
                        }
                        // The second pass covers offsets -2, -1 and 0 for the left slots; offset
                        // -2 with selection 0 and 7 icons gives icon 5.
                        for (int j = 0; j < 3; ++j) {
                            final int n4 = j - 2;
                            final int n5 = (this.scrollState == 0) ? ((MathUtil.mainMenu.selectedIndex + n4 + this.menuIcons.length) % this.menuIcons.length) : ((this.scrollState == 1) ? ((MathUtil.mainMenu.selectedIndex + n4 + this.menuIcons.length + 1) % this.menuIcons.length) : ((MathUtil.mainMenu.selectedIndex + n4 + this.menuIcons.length - 1) % this.menuIcons.length));
                            if (2 == j && this.scrollState == 0) {
                                this.menuIcons[n5].draw(graphics, 0, (GameScreen2.screenWidth >> 1) - (this.menuIcons[n5].boundsWidth(0) >> 1), GameScreen2.scaleY(170));
                            }
                            else {
                                this.menuIcons[n5].draw(graphics, 1, n * (j + 1) - (this.menuIcons[n5].boundsWidth(1) >> 1) + this.scrollOffset, GameScreen2.scaleY(180));
                            }
                        }
                        // The hint wraps when it is wider than the screen less three button icons,
                        // and wraps to the screen less one. Wrapped, it starts 28 pixels above the
                        // bottom; otherwise 14.
                        if (font.stringWidth("" + Strings.get(64) + "") > GameScreen2.screenWidth - buttonIcon.frameWidth(0) * 3) {
                            final String wrapped = wrapSmallText("" + Strings.get(64) + "", GameScreen2.screenWidth - buttonIcon.frameWidth(0));
                            drawCenteredLines(graphics, font, wrapped, GameScreen2.screenHeight - 28);
                        }
                        else {
                            drawCentered(graphics, font, "" + Strings.get(64) + "", GameScreen2.screenHeight - 14);
                        }
                        drawSoftKeys(graphics, 1, 0, 0, 16777215);
                    }
                }
                else {
                    // Submenus draw the highlight behind the selected item and hide the main menu,
                    // so only the submenu draws.
                    if (gauge != null) {
                        drawSelection(graphics, gauge);
                    }
                    MathUtil.mainMenu.visible = false;
                }
                // The title sprite keeps covering the menu until the wipe passes the screen edge.
                if (MathUtil.titleState > MathUtil.titleStateSoundPrompt && this.wipeX < GameScreen2.screenWidth) {
                    MathUtil.turntableBlank.draw(graphics, 0, GameScreen2.screenWidth - MathUtil.turntableBlank.frameWidth(0) >> 1, GameScreen2.screenHeight - MathUtil.turntableBlank.frameHeight(0) >> 1);
                    if (MathUtil.titleState == 2) {
                        this.drawTitleLogo(graphics);
                    }
                }
                super.paint(graphics);
                // Only in the menu state do the extra overlays run: the logo on pages, the
                // highscore header, and soft keys chosen per screen.
                if (MathUtil.titleState == 2) {
                    if (currentScreen == MathUtil.aboutPage || currentScreen == MathUtil.howToPage || currentScreen == MathUtil.controlsPage || currentScreen == MathUtil.versionPage || currentScreen == messagePage || currentScreen == MathUtil.settingsMenu || currentScreen == MathUtil.infoMenu) {
                        this.drawTitleLogo(graphics);
                    }
                    if (currentScreen != MathUtil.mainMenu) {
                        if (currentScreen != MathUtil.infoMenu) {
                            if (currentScreen == MathUtil.animator) {
                                this.drawHighscoreHeader(graphics, false);
                            }
                            else if (currentScreen == messagePage) {
                                if (MathUtil.messageSingleKey) {
                                    drawSoftKeys(graphics, 1, 0, 0, 16777215);
                                }
                                else {
                                    drawSoftKeys(graphics, 1, 1, 0, 16777215);
                                }
                            }
                            else if (currentScreen == MathUtil.settingsMenu && (MathUtil.settingsMenu.getSelected() == MathUtil.characterButton || MathUtil.settingsMenu.getSelected() == MathUtil.resetItem || MathUtil.settingsMenu.getSelected() == MathUtil.soundItem || MathUtil.settingsMenu.getSelected() == MathUtil.vibrationItem)) {
                                drawSoftKeys(graphics, 1, 2, 0, 16777215);
                            }
                            else if (currentScreen == MathUtil.characterMenu) {
                                drawSoftKeys(graphics, 1, 2, 0, 16777215);
                            }
                        }
                        else {
                            drawSoftKeys(graphics, 1, 2, 0, 16777215);
                        }
                    }
                    // The about page's title sits at scaleY(92), just above where the page itself
                    // starts.
                    if (currentScreen == MathUtil.aboutPage) {
                        drawCentered(graphics, versusFont, "" + Strings.get(27) + "", GameScreen2.scaleY(92));
                    }
                }
            }
            else if (GameApp.applicationState == 0) {
                this.debugState = 2;
                // Step 0 only advances, leaving one empty frame.
                if (this.introStage == 0) {
                    ++this.introStage;
                }
                else if (this.introStage == 1) {
                    this.debugState = 21;
                    // plrLogoImage stays on white for 100 frames while introY counts down; then
                    // introY is set to the screen height for step 2.
                    if (this.introY > 0) {
                        --this.introY;
                    }
                    else {
                        this.introY = (this.introY = GameScreen2.screenHeight);
                        ++this.introStage;
                    }
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                    graphics.drawImage(this.plrLogoImage, GameScreen2.screenWidth / 2 - this.plrLogoImage.getWidth() / 2, GameScreen2.screenHeight / 2 - this.plrLogoImage.getHeight() / 2, 0);
                }
                else if (this.introStage == 2) {
                    this.debugState = 22;
                    this.debugState = 222;
                    // The shine image moves up 8 pixels per frame from the screen bottom until it
                    // is fully above the top. A 208-pixel screen with a 40-pixel image takes 31
                    // frames.
                    if (this.introY > 0 - this.splashImage.getHeight()) {
                        this.introY -= 8;
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                        graphics.drawImage(this.slgShineImage, GameScreen2.screenWidth / 2 - this.slgShineImage.getWidth() / 2, this.introY, 0);
                        graphics.drawImage(this.splashImage, GameScreen2.screenWidth / 2 - this.splashImage.getWidth() / 2, GameScreen2.screenHeight / 2 - this.splashImage.getHeight() / 2, 0);
                    }
                    else {
                        ++this.introStage;
                        this.introY = 60;
                    }
                }
                else if (this.introStage == 3) {
                    // Only operator mode 3 shows this step. The logo file is loaded again on each
                    // frame, and the operator message stands in when it cannot be loaded; key 16
                    // clears logoShown and the next frame moves on.
                    if (MathUtil.operatorMode == 3) {
                        if (this.logoShown) {
                            MathUtil.operatorLogoPath = this.getLocalizedProperty("Operator-Logo");
                            if (MathUtil.operatorLogoPath == null) {
                                MathUtil.operatorLogoPath = "gmg.png";
                            }
                            this.operatorLogoImage = ImageLoader.loadImage("/" + MathUtil.operatorLogoPath);
                            if (this.operatorLogoImage == null) {
                                drawOperatorError(graphics);
                            }
                            else {
                                graphics.drawImage(this.operatorLogoImage, GameScreen2.screenWidth / 2 - this.operatorLogoImage.getWidth() / 2, GameScreen2.screenHeight / 2 - this.operatorLogoImage.getHeight() / 2, 0);
                            }
                            // The prompt blinks, shown only while timer is above 500.
                            if (MathUtil.timer > 500) {
                                final String wrapped = wrapSmallText("" + Strings.get(1) + "", screenWidth - 16);
                                drawCenteredLines(graphics, font, wrapped, screenHeight - font.getHeight() * 2);
                            }
                        }
                        else {
                            ++this.introStage;
                        }
                    }
                    else {
                        ++this.introStage;
                    }
                }
                else {
                    // Title step: releases cashmereImage, reloads the title sprite if needed, and
                    // draws it at the origin on black with the logo and the blinking prompt.
                    // updateTitle moves on from here on key 16.
                    this.debugState = 24;
                    if (this.cashmereImage != null) {
                        this.cashmereImage = null;
                    }
                    this.drawTitleScreen(graphics);
                    if (MathUtil.turntableBlank == null) {
                        MathUtil.turntableBlank = Sprite.load("/titleblank.png");
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                    MathUtil.turntableBlank.draw(graphics, 0, 0, 0);
                    this.drawTitleLogo(graphics);
                    if (MathUtil.timer > 500) {
                        final String wrapped = wrapSmallText("" + Strings.get(1) + "", screenWidth - 16);
                        drawCenteredLines(graphics, font, wrapped, screenHeight - font.getHeight() * 2);
                    }
                }
            }
            else if (GameApp.applicationState == 2) {
                this.debugState = 3;
                // During a parent scroll, the previous screen's buffer is drawn first at the
                // scroll position, then the coordinates shift by the scroll amount so the current
                // screen draws beside it. The translations are undone in reverse order afterwards.
                if (scrolling) {
                    graphics.translate(position.bounds.x, position.bounds.y);
                    try {
                        graphics.drawRegion(screenBuffer, clipRegion.x, clipRegion.y, clipRegion.width, clipRegion.height, 0, clipRegion.x, clipRegion.y, 20);
                    }
                    catch (Exception ex) {}
                    graphics.translate(scrollX, scrollY);
                }
                this.debugState = 31;
                this.debugState = 32;
                currentScreen.paint(graphics);
                this.debugState = 33;
                if (scrolling) {
                    graphics.translate(-scrollX, -scrollY);
                    graphics.translate(-position.bounds.x, -position.bounds.y);
                }
                this.debugState = 34;
            }
            graphics.setColor(0);
            // Cheat status shows for the frames set by handleCheats: the scoring mode on the first
            // line and the unlock flags below it.
            if (this.cheatBannerTimer > 0) {
                if (GameApp.bAlwaysDraw) {
                    drawText(graphics, font, "Always DRAW", 2, 2);
                }
                else if (GameApp.bAlwaysWin) {
                    drawText(graphics, font, "Always WIN", 2, 2);
                }
                else if (GameApp.bAlwaysLose) {
                    drawText(graphics, font, "Always LOSE", 2, 2);
                }
                else if (!GameApp.bAlwaysLose && !GameApp.bAlwaysWin && !GameApp.bAlwaysDraw) {
                    drawText(graphics, font, "Regular Scoring", 2, 2);
                }
                if (GameApp.bUnlockAllBling) {
                    drawText(graphics, font, "Bling UNLOCKED", 2, 12);
                }
                if (GameApp.bUnlockAllLevels) {
                    drawText(graphics, font, "Levels UNLOCKED", 2, 22);
                }
                --this.cheatBannerTimer;
            }
            this.debugState = 35;
            if (this.drawBackground) {
                Application.setAppLoading();
            }
            this.debugState = 36;
            // The reset notice shows over the street background for the frames set by command 23.
            if (this.messageTimer > 0) {
                --this.messageTimer;
                drawStreetBackground(graphics);
                drawCentered(graphics, font, "" + Strings.get(268) + "", GameScreen2.scaleY(20));
            }
            this.debugState = 37;
        }
        catch (Exception ex3) {
            System.out.println("PROBLEM:" + this.debugState);
            ex3.printStackTrace();
        }
        // Help pages get only the right soft key, frame 9, drawn after the try so it appears even
        // if drawing failed.
        if (currentScreen == MathUtil.versionPage || currentScreen == MathUtil.howToPage || currentScreen == MathUtil.controlsPage) {
            drawSoftKeys(graphics, 0, 2, 0, 16777215);
        }
        // The same clip reset as in drawTitleScreen, so the next frame starts with the full
        // screen.
        if (Sprite.clipDirty) {
            graphics.setClip(0, 0, GameScreen2.screenWidth * 2, GameScreen2.screenHeight * 2);
            Sprite.clipDirty = false;
        }
    }
    
    /**
     * Draws the highscore header: the chosen character's portrait, whose frame is the player
     * index, its name with " -vs-", the current table's name between arrows, and the hint. The
     * flag adds the street background first.
     */
    public final void drawHighscoreHeader(final Graphics graphics, final boolean b) {
        if (b) {
            drawStreetBackground(graphics);
        }
        drawCentered(graphics, versusFont, "" + PlayerNames.getName(GameApp.playerIndices[0]) + " -vs-", GameScreen2.scaleY(16) + PlayerNames.portraits.boundsHeight(0));
        PlayerNames.portraits.draw(graphics, GameApp.playerIndices[0], (GameScreen2.screenWidth >> 1) - (PlayerNames.portraits.boundsWidth(0) >> 1), GameScreen2.scaleY(16));
        drawSoftKeys(graphics, 0, 2, 0, 16777215);
        if (this.playerSide == 0) {
            drawCentered(graphics, font, "< " + Strings.get(63) + " >", GameScreen2.scaleY(16) + PlayerNames.portraits.boundsHeight(0) + versusFont.getHeight());
        }
        else {
            drawCentered(graphics, font, "< " + Strings.get(62) + " >", GameScreen2.scaleY(16) + PlayerNames.portraits.boundsHeight(0) + versusFont.getHeight());
        }
        if (font.stringWidth("" + Strings.get(64) + "") > GameScreen2.screenWidth - buttonIcon.frameWidth(0) * 3) {
            final String wrapped = wrapSmallText("" + Strings.get(64) + "", GameScreen2.screenWidth - buttonIcon.frameWidth(0));
            drawCenteredLines(graphics, font, wrapped, GameScreen2.screenHeight - 28);
            return;
        }
        drawCentered(graphics, font, "" + Strings.get(64) + "", GameScreen2.screenHeight - 14);
    }
    
    public static void drawCentered(final Graphics graphics, final TextFont textFont, final String s, final int y) {
        // x is half the free width: a 50-pixel string on a 176-pixel screen starts at 63.
        final short width = textFont.stringWidth(s);
        textFont.drawString(graphics, s, (screenWidth - width) / 2, y, textAnchor);
    }
    
    public static void setVibrationIcon(final int frame) {
        MathUtil.versusIcon.frame = frame;
        setupMenuLabels();
    }
    
    // Draws '|'-separated lines starting at (x, y).
    public static void drawLines(final Graphics graphics, final TextFont textFont, final String s, final int x, int y) {
        // A break is every '|' plus the last character, and the string may hold at most 16, the
        // size of this array. Each piece keeps its '|', lines step down by the font height, and an
        // empty string draws nothing.
        final int[] breaks = new int[16];
        int count = 0;
        int start = 0;
        final int length = s.length();
        for (int j = 0; j < length; ++j) {
            final char char1 = s.charAt(j);
            if (char1 == '|' || j == length - 1) {
                breaks[count] = j;
                ++count;
            }
        }
        final String[] lines = new String[count];
        for (int k = 0; k < count; ++k) {
            final int end = breaks[k];
            lines[k] = s.substring(start, end + 1);
            start = end + 1;
            drawText(graphics, textFont, lines[k], x, y);
            y += textFont.getHeight();
        }
    }
    
    // Draws '|'-separated lines centered horizontally, starting at y.
    public static void drawCenteredLines(final Graphics graphics, final TextFont textFont, final String s, int y) {
        // Same splitting as drawLines, at most 16 breaks, with each piece centered through
        // drawCentered.
        final int[] breaks = new int[16];
        int count = 0;
        int start = 0;
        final int length = s.length();
        for (int j = 0; j < length; ++j) {
            final char char1 = s.charAt(j);
            if (char1 == '|' || j == length - 1) {
                breaks[count] = j;
                ++count;
            }
        }
        final String[] lines = new String[count];
        for (int k = 0; k < count; ++k) {
            final int end = breaks[k];
            lines[k] = s.substring(start, end + 1);
            start = end + 1;
            drawCentered(graphics, textFont, lines[k], y);
            y += textFont.getHeight();
        }
    }
    
    public static void drawText(final Graphics graphics, final TextFont textFont, final String s, final int x, final int y) {
        textFont.drawString(graphics, s, x, y, textAnchor);
    }
    
    /**
     * Highlights the gauge's selected item with a filled box behind its bounds and a white
     * outline; selectedIndex must name an existing item. Screens under 160 pixels tall get a
     * tighter fill.
     */
    public static void drawSelection(final Graphics graphics, final Gauge gauge) {
        final Vector items = gauge.items;
        for (int i = 0; i < items.size() - 1; ++i) {
            final Button button = (Button)items.elementAt(i);
            if (!button.hidden && button.selectable) {
                items.elementAt(i + 1);
            }
        }
        final Button selected = (Button)items.elementAt(gauge.selectedIndex);
        final Viewport d = selected.bounds;
        if (Sprite.clipDirty) {
            graphics.setClip(0, 0, GameScreen2.screenWidth * 2, GameScreen2.screenHeight * 2);
            Sprite.clipDirty = false;
        }
        if (GameScreen2.screenHeight < 160) {
            graphics.setColor(11112245);
            graphics.fillRect(d.x - 2, d.y, d.width + 2, d.height);
        }
        else {
            graphics.setColor(11112245);
            graphics.fillRect(d.x - 3, d.y - 1, d.width + 5, d.height + 3);
        }
        graphics.setColor(16777215);
        graphics.drawRect(d.x - 2, d.y, d.width + 2, d.height);
    }
    
    /**
     * Draws soft-key boxes at the bottom corners. The left box appears when the first flag is 1,
     * with icon frame 0; the right box appears when the second is above 0, with frame 9 for 2 and
     * frame 1 for 1. The third and fourth arguments are the fill and outline colours, and each box
     * is the button icon size plus a margin.
     */
    public static void drawSoftKeys(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (Sprite.clipDirty) {
            graphics.setClip(0, 0, GameScreen2.screenWidth * 2, GameScreen2.screenHeight * 2);
            Sprite.clipDirty = false;
        }
        final int n5 = buttonIcon.frameHeight(0) + 2;
        final int n6 = buttonIcon.frameWidth(0) + 2;
        if (n == 1) {
            graphics.setColor(n3);
            graphics.fillRect(0, GameScreen2.screenHeight - n5 - 2, n6 + 2, n5 + 2);
            graphics.setColor(n4);
            graphics.drawRect(-1, GameScreen2.screenHeight - n5 - 2, n6 + 3, n5 + 2);
            buttonIcon.draw(graphics, 0, 2, GameScreen2.screenHeight - n5);
            graphics.setColor(n3);
        }
        if (n2 > 0) {
            graphics.setColor(n3);
            graphics.fillRect(GameScreen2.screenWidth - n6 - 3, GameScreen2.screenHeight - n5 - 2, n6 + 3, n5 + 4);
            graphics.setColor(n4);
            graphics.drawRect(GameScreen2.screenWidth - n6 - 3, GameScreen2.screenHeight - n5 - 2, n6 + 3, n5 + 4);
            if (n2 == 2) {
                buttonIcon.draw(graphics, 9, GameScreen2.screenWidth - n6, GameScreen2.screenHeight - n5);
            }
            else if (n2 == 1) {
                buttonIcon.draw(graphics, 1, GameScreen2.screenWidth - n6, GameScreen2.screenHeight - n5);
            }
            graphics.setColor(n3);
        }
    }
    
    /**
     * Writes settings as ints in a fixed order: the cheat flag, each bling entry, each lock entry,
     * location, level, vibration, then the two load flags. loadSettings must read the same order
     * and counts, so changing either array's length changes the layout of stored data. An error is
     * printed and ends writing early.
     */
    public static void saveSettings(final DataOutputStream dataOutputStream) {
        try {
            if (GameScreen2.cheatsEnabled) {
                dataOutputStream.writeInt(1);
            }
            else {
                dataOutputStream.writeInt(0);
            }
            for (int i = 0; i < GameApp.blingUnlocked.length; ++i) {
                dataOutputStream.writeInt(GameApp.blingUnlocked[i]);
            }
            for (int j = 0; j < GameApp.locked.length; ++j) {
                dataOutputStream.writeInt(GameApp.locked[j]);
            }
            dataOutputStream.writeInt(GameApp.iLocation);
            dataOutputStream.writeInt(GameApp.iCurrentLevel);
            dataOutputStream.writeInt(MathUtil.vibrationEnabled ? 1 : 0);
            dataOutputStream.writeInt(GameApp.iChallengeLoadAvailable);
            dataOutputStream.writeInt(GameApp.iQuickLoadAvailable);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads what saveSettings wrote, in the same order. A failure is printed and caught here,
     * leaving the fields not yet read unchanged.
     */
    public static void loadSettings(final DataInputStream dataInputStream) throws IOException {
        try {
            if (dataInputStream.readInt() == 1) {
                GameScreen2.cheatsEnabled = true;
            }
            else {
                GameScreen2.cheatsEnabled = false;
            }
            for (int i = 0; i < GameApp.blingUnlocked.length; ++i) {
                GameApp.blingUnlocked[i] = dataInputStream.readInt();
            }
            for (int j = 0; j < GameApp.locked.length; ++j) {
                GameApp.locked[j] = dataInputStream.readInt();
            }
            GameApp.iLocation = dataInputStream.readInt();
            GameApp.iCurrentLevel = dataInputStream.readInt();
            MathUtil.vibrationEnabled = (dataInputStream.readInt() == 1);
            GameApp.iChallengeLoadAvailable = dataInputStream.readInt();
            GameApp.iQuickLoadAvailable = dataInputStream.readInt();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Cheat keys, checked only while cheats are enabled. Key 4096 turns sound on from any screen;
     * on the main menu it also cycles scoring through win, lose, draw and regular. Key 1 toggles
     * all bling and key 8 all levels, and each change shows the banner for 90 frames.
     */
    private void handleCheats() {
        if (this.isKeyPressed(4096)) {
            MathUtil.soundEnabled = true;
            GameApp.setAppLoading();
            SoundPlayer.setEnabled(MathUtil.soundEnabled);
            this.applySoundChoice();
        }
        if (currentScreen != MathUtil.mainMenu) {
            return;
        }
        if (this.isKeyPressed(4096)) {
            if (GameApp.bAlwaysWin) {
                GameApp.bAlwaysWin = false;
                GameApp.bAlwaysLose = true;
                GameApp.bAlwaysDraw = false;
            }
            else if (GameApp.bAlwaysLose) {
                GameApp.bAlwaysWin = false;
                GameApp.bAlwaysLose = false;
                GameApp.bAlwaysDraw = true;
            }
            else if (GameApp.bAlwaysDraw) {
                GameApp.bAlwaysWin = false;
                GameApp.bAlwaysLose = false;
                GameApp.bAlwaysDraw = false;
            }
            else {
                GameApp.bAlwaysWin = true;
                GameApp.bAlwaysLose = false;
                GameApp.bAlwaysDraw = false;
            }
            this.cheatBannerTimer = 90;
        }
        if (this.isKeyPressed(1)) {
            GameApp.bUnlockAllBling = !GameApp.bUnlockAllBling;
            if (GameApp.bUnlockAllBling) {
                // Turning the cheat on sets all eight entries to 3; turning it off leaves them as
                // they are.
                GameApp.blingUnlocked[0] = 3;
                GameApp.blingUnlocked[1] = 3;
                GameApp.blingUnlocked[2] = 3;
                GameApp.blingUnlocked[3] = 3;
                GameApp.blingUnlocked[4] = 3;
                GameApp.blingUnlocked[5] = 3;
                GameApp.blingUnlocked[6] = 3;
                GameApp.blingUnlocked[7] = 3;
            }
            this.cheatBannerTimer = 90;
        }
        if (this.isKeyPressed(8)) {
            GameApp.bUnlockAllLevels = !GameApp.bUnlockAllLevels;
            if (GameApp.bUnlockAllLevels) {
                GameApp.unlockAllLevels();
            }
            this.cheatBannerTimer = 90;
        }
    }
    
    /**
     * Fills the columns from the challenge table when mode equals modeChallenge, otherwise from
     * the quickplay table, then switches to the grid screen.
     */
    public final void showHighscoreTable(final int character, final int mode) {
        if (mode == MathUtil.modeChallenge) {
            fillHighscoreColumns(character, GameApp.highscoreChallenge);
        }
        else {
            fillHighscoreColumns(character, GameApp.highscoreQuickplay);
        }
        this.switchScreen(MathUtil.animator, true);
    }
    
    static {
        // Builds the menu widgets once, when the class loads. Each screen is created before the
        // buttons that take it as an argument.
        new Gauge();
        MathUtil.settingsMenu = new Gauge();
        MathUtil.infoMenu = new Gauge();
        new Gauge();
        MathUtil.quickMenu = new Gauge();
        MathUtil.levelMenu = new Gauge();
        MathUtil.animator = new Animator(5);
        MathUtil.versusHeader = new TextPage();
        MathUtil.highscoreNamesText = new TextPage();
        MathUtil.highscoreScoresText = new TextPage();
        MathUtil.highscoreLabels = new TextPage();
        new Button(MathUtil.levelMenu);
        new Gauge();
        MathUtil.characterMenu = new Gauge();
        MathUtil.characterButton = new Button(MathUtil.characterMenu);
        MathUtil.characterHeader = new Button(false);
        MathUtil.howToPage = new ScrollPage();
        MathUtil.controlsPage = new ScrollPage();
        MathUtil.versionPage = new ScrollPage();
        MathUtil.aboutPage = new TextPage();
        new Button(false);
        new Button(true);
        MathUtil.quickplayItem = new Button(true);
        MathUtil.arcadeItem = new Button(true);
        MathUtil.highscoreItem = new Button(true);
        MathUtil.optionsItem = new Button(MathUtil.settingsMenu);
        new Button(MathUtil.quickMenu);
        MathUtil.helpItem = new Button(MathUtil.infoMenu);
        MathUtil.quitItem = new Button(true);
        new Button(true);
        MathUtil.optionsTitle = new Button(false);
        MathUtil.soundItem = new Button(true);
        MathUtil.vibrationItem = new Button(true);
        MathUtil.resetItem = new Button(true);
        MathUtil.helpTitle = new Button(false);
        MathUtil.howToItem = new Button(MathUtil.howToPage);
        MathUtil.controlsItem = new Button(MathUtil.controlsPage);
        MathUtil.creditsItem = new Button(MathUtil.aboutPage);
        MathUtil.aboutItem = new Button(MathUtil.versionPage);
        // Title-state and mode constants, the random generator and the timer are set here; the
        // constructor draws from random, and this block runs before any object is made.
        MathUtil.titleStateSoundPrompt = 0;
        MathUtil.titleStateTitle = 1;
        MathUtil.titleStateMenu = 2;
        MathUtil.modeQuickplay = 0;
        MathUtil.modeChallenge = 1;
        MathUtil.random = new RandomGen();
        MathUtil.timer = 0;
    }
}
