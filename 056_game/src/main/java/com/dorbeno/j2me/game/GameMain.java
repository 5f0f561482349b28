/*
 * Runs the front end of a darts game: a fading title screen, a main menu drawn as a sliding icon
 * carousel, submenus for game mode, game type and language, help and about pages, and
 * auto-scrolling credits. loadMenuAssets builds the fonts, sprites, screen bounds and menu items
 * that initMenuText, update and paint read, so it runs before them. Each frame calls update and
 * then paint, and both branch on GameApp.state: 0 is the title, 1 is the menus, and 2 hands
 * painting to the current screen. Choices go from onItemSelected to onAction, which starts a new
 * game or restores one saved in a record store named after the selected game. Almost all state
 * lives in static fields, and optional JAD properties can add a link item to the main menu.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ColorUtil;
import com.dorbeno.j2me.lib.gfx.Display;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.lang.Lang;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.ui.item.MenuItem;
import com.dorbeno.j2me.lib.ui.label.ImageLabel;
import com.dorbeno.j2me.lib.ui.label.TextLabel;
import com.dorbeno.j2me.lib.ui.menu.Menu;
import com.dorbeno.j2me.lib.ui.menu.MenuManager;
import com.dorbeno.j2me.lib.ui.menu.Screen;
import com.dorbeno.j2me.lib.ui.menu.ScrollText;
import com.dorbeno.j2me.lib.ui.menu.TextPage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends MenuManager for screen switching, messages and softkeys, and keeps its own menu state in
 * static fields so other classes can read values such as selectedGame and gameMode without holding
 * a reference.
 */
public final class GameMain extends MenuManager
{
    /**
     * Set by the constructor, so it always refers to the most recently constructed GameMain.
     */
    public static GameMain instance;
    
    private static boolean initialised = false;
    /**
     * Index into gameStoreNames. The game select menu sets it to 0, 2, 3, 4, 6, 7 or 9, and
     * onAction uses it to pick the record store to open or delete.
     */
    public static int selectedGame = 0;
    public static int menuSelection = 0;
    private static byte setFlags = 0;
    /**
     * Bit mask tested by hasFlag. paint tests the bit at subMenu's selected index to decide
     * whether the left softkey is drawn, and the constructor sets bit 0.
     */
    private static byte flags = 0;
    /**
     * Set by action 9 and cleared by action 10; nothing else in this class reads it.
     */
    public static boolean gameLinkEnabled = false;
    /**
     * The order matters because selectedGame indexes this array directly: golf sets selectedGame
     * 9, which opens or deletes the "Golf" store, and 301 sets 6, which gives "301".
     */
    public static final String[] gameStoreNames = new String[] {"QuickMatch", "Tournament", "ATC", "Killer", "Cricket", "PhotoKiller", "301", "701", "RTW", "Golf"};
    public static Menu mainMenu = new Menu();
    private static Menu gamesMenu = new Menu();
    private static Menu settingsMenu = new Menu();
    private static Menu continueMenu = new Menu();
    private static Menu modeMenu = new Menu();
    private static Menu gameSelectMenu = new Menu();
    private static Menu subMenu = new Menu();
    private static PlayerSetup playerSetup = new PlayerSetup();
    /**
     * Language list: the back item comes first, followed by one item per language in Lang index
     * order.
     */
    private static Menu playerMenu = new Menu();
    /**
     * Sits in gamesMenu and is built with playerMenu, so it pairs the games menu with the language
     * list. Its label uses string 14, the same string as the back item.
     */
    private static MenuItem quickMatchItem = new MenuItem(playerMenu);
    private static MenuItem backItem = new MenuItem(false);
    /**
     * Sized to Lang.languageCount. Entry i is matched by identity in onItemSelected and passed to
     * Lang.setLanguage(i), so an entry's position is its language index.
     */
    private static MenuItem[] playerItems;
    private static MenuItem helpItem = new MenuItem(true);
    private static TextPage introText = new TextPage();
    private static TextPage rulesText = new TextPage();
    private static TextPage tipsText = new TextPage();
    private static TextPage aboutText = new TextPage();
    private static ScrollText creditsScroll = new ScrollText();
    public static Sprite barImage;
    private static Sprite titleImage;
    private static Sprite leftTri;
    private static Sprite rightTri;
    private static Sprite dartFlight;
    private static Sprite dartTip;
    private static Sprite startIcon;
    private static Sprite optionsIcon;
    private static Sprite aboutIcon;
    private static Sprite helpIcon;
    private static Sprite gmgIcon;
    private static Sprite quitIcon;
    /**
     * One icon per main menu item, in the same order as the items: 5 entries without the link item
     * and 6 with it. paint indexes this array with the carousel's item index.
     */
    private static Sprite[] menuIcons;
    private static MenuItem quickItem;
    private static MenuItem tournamentItem;
    private static MenuItem atcItem;
    private static MenuItem infoItem;
    private static MenuItem playItem;
    private static MenuItem statsItem;
    private static MenuItem introItem;
    private static MenuItem rulesItem;
    private static MenuItem tipsItem;
    private static MenuItem creditsItem;
    private static MenuItem getMoreGamesItem;
    /**
     * After loadMenuAssets this is either 0 (no link item) or 3. JAD modes 1 and 2 are promoted to
     * 3, and any mode falls back to 0 if the link name or URL is missing.
     */
    private static int operatorMode = 0;
    private static String operatorUrl = null;
    private static String operatorPrompt = null;
    private static String operatorLogo = null;
    private static String operatorMessage = null;
    private static String operatorMenu = null;
    /**
     * Characters after which showWrappedMessage may break the upper-cased URL into lines.
     */
    private String[] urlSeparators;
    private static MenuItem aboutItem;
    private static MenuItem mode1Item;
    private static MenuItem mode2Item;
    private static MenuItem mode3Item;
    private static MenuItem mode4Item;
    private static MenuItem quickMatchGame;
    private static MenuItem enabledItem;
    private static MenuItem atcGame;
    private static MenuItem killerGame;
    private static MenuItem cricketGame;
    private static MenuItem soloItem;
    private static MenuItem golfGame;
    private static MenuItem game301;
    private static MenuItem game501;
    private static MenuItem game701;
    /**
     * Set to 1 through 4 by the mode menu. It is passed to GameScreen.newGame, and in action 16 it
     * sets the player count, which is never below 2.
     */
    public static int gameMode;
    /**
     * Flipped every 500 ms in update; drawArrowedText uses it to alternate the arrow frames.
     */
    public static boolean animToggle;
    public static SpriteSheet menuAtlas;
    private static SpriteSheet menuBarsFile;
    public static Font hudFont;
    /**
     * Dart flight frame position in 16.16 fixed point. update keeps it within 0 to (frameCount -
     * 1) << 16, and drawMenuCursor uses its integer part as the frame number.
     */
    private static int scrollOffset;
    public static short menuTop;
    private static short menuHeight;
    /**
     * Despite its name, this holds the largest frame-0 height among menuIcons; it is computed once
     * the icon array exists.
     */
    private static int maxIconWidth;
    /**
     * Set once the main menu has painted or the link item has been chosen. While it is set, action
     * 4 puts the main menu selection back on its default item.
     */
    private boolean introShown;
    /**
     * Millisecond accumulator that wraps at 500. In the title state the press-key prompt is drawn
     * only while the value is above 250, which gives a half-second blink.
     */
    private static int animTimer;
    public static boolean connectFailed;
    /**
     * Horizontal pixel offset of the carousel during a slide. It moves by menuScrollStep each
     * paint up to plus or minus scaleX(40), then returns to 0.
     */
    private int menuScroll;
    /**
     * Carousel slide state: 2 means idle, 1 slides by positive menuScroll and 3 by negative. paint
     * moves it back to 2 once the offset reaches scaleX(40).
     */
    private static byte menuPhase;
    /**
     * Per-paint slide step. A slide covers scaleX(40), so with linear scaling it takes about ten
     * paints.
     */
    private final int menuScrollStep;
    private static int titleX;
    /**
     * titleX and titleWidth are recomputed each paint for the centred label under the carousel's
     * middle icon.
     */
    private static int titleWidth;
    
    static {
        // Items built with a Screen argument are paired with the screen they belong to; for
        // example, all four mode items are paired with gameSelectMenu. Items built with a boolean
        // are recognised by identity in onItemSelected.
        new MenuItem(false);
        GameMain.quickItem = new MenuItem(GameMain.modeMenu);
        GameMain.tournamentItem = new MenuItem(GameMain.gamesMenu);
        GameMain.atcItem = new MenuItem(GameMain.settingsMenu);
        GameMain.infoItem = new MenuItem(true);
        new MenuItem(false);
        GameMain.playItem = new MenuItem(true);
        GameMain.statsItem = new MenuItem(true);
        GameMain.introItem = new MenuItem(GameMain.introText);
        GameMain.rulesItem = new MenuItem(GameMain.rulesText);
        GameMain.tipsItem = new MenuItem(GameMain.tipsText);
        GameMain.creditsItem = new MenuItem(GameMain.creditsScroll);
        GameMain.getMoreGamesItem = new MenuItem(true);
        GameMain.aboutItem = new MenuItem(GameMain.aboutText);
        GameMain.mode1Item = new MenuItem(GameMain.gameSelectMenu);
        GameMain.mode2Item = new MenuItem(GameMain.gameSelectMenu);
        GameMain.mode3Item = new MenuItem(GameMain.gameSelectMenu);
        GameMain.mode4Item = new MenuItem(GameMain.gameSelectMenu);
        GameMain.quickMatchGame = new MenuItem(true);
        GameMain.enabledItem = new MenuItem(true);
        GameMain.atcGame = new MenuItem(true);
        GameMain.killerGame = new MenuItem(true);
        GameMain.cricketGame = new MenuItem(true);
        GameMain.soloItem = new MenuItem(true);
        GameMain.golfGame = new MenuItem(true);
        new MenuItem(true);
        GameMain.game301 = new MenuItem(true);
        GameMain.game501 = new MenuItem(true);
        GameMain.game701 = new MenuItem(true);
        new MenuItem(true);
        new MenuItem(true);
        new MenuItem(true);
        new MenuItem(true);
        // The mode starts at 1 and menuPhase at 2 (idle), so the carousel is at rest when the menu
        // first appears.
        GameMain.gameMode = 1;
        GameMain.animTimer = 0;
        GameMain.connectFailed = false;
        GameMain.menuPhase = 2;
    }
    
    /**
     * ORs bit pos into setFlags; pos is expected in 0..7 because the field is a byte.
     */
    public static void setFlag(final int pos) {
        GameMain.setFlags |= 1 << pos;
    }
    
    /**
     * Tests bit pos of flags; the result is non-zero whenever that bit is set, including bit 7,
     * which makes the byte negative.
     */
    public static boolean hasFlag(final int pos) {
        return (1 << pos & GameMain.flags) != 0x0;
    }
    
    /**
     * ORs bit pos into flags, the mask that hasFlag reads.
     */
    public static void setFlagBit(final int pos) {
        GameMain.flags |= 1 << pos;
    }
    
    /**
     * Returns the smallest index after n at which any separator starts, or -1 if none does. For
     * "A.B/C" with n = 0, "." is found at 1 and "/" at 3, so the result is 1; because the search
     * starts at n + 1, position n itself is never returned.
     */
    private int findSeparator(final String s, final int n) {
        int n2 = -1;
        for (int i = 0; i < this.urlSeparators.length; ++i) {
            final int indexOf;
            // A match replaces the current best only if it is earlier or nothing has been found
            // yet.
            if ((indexOf = s.indexOf(this.urlSeparators[i], n + 1)) != -1 && (indexOf < n2 || n2 == -1)) {
                n2 = indexOf;
            }
        }
        return n2;
    }
    
    // Decodes \\uXXXX escapes as written in the JAD.
    private static String unescapeUnicode(final String s) {
        int n = 0;
        final int length;
        final StringBuffer sb = new StringBuffer(length = s.length());
        while (n < length) {
            final char char1;
            // An escape needs a backslash, a 'u' and six characters left in the string; otherwise
            // the backslash is copied as it is. Bad hex digits make parseInt throw, and
            // readAppProperty turns that into null.
            if ((char1 = s.charAt(n)) == '\\' && n + 6 <= length && s.charAt(n + 1) == 'u') {
                final String substring;
                sb.append((char)Integer.parseInt(substring = s.substring(n + 2, n + 6), 16));
                n += 6;
            }
            else {
                sb.append(char1);
                ++n;
            }
        }
        return sb.toString();
    }
    
    // Looks up the language specific property first, then the "-gn" one, then the plain key.
    private String readAppProperty(final String key) {
        // For language code "de" this tries "key-de", then "key-gn", then "key". Any exception,
        // including a failed unescape, returns null, so callers treat a failure the same as a
        // missing key.
        try {
            final String language = Lang.getLanguageCode();
            String appProperty;
            if ((appProperty = ((MIDlet)Application.midlet).getAppProperty(key + "-" + language)) == null) {
                appProperty = ((MIDlet)Application.midlet).getAppProperty(key + "-gn");
            }
            if (appProperty == null) {
                appProperty = ((MIDlet)Application.midlet).getAppProperty(key);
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
     * Reloads the link URL, prompt, message and menu name from the JAD, upper-casing the prompt,
     * message and menu name. Because initMenuText calls this, the values are reread on every
     * language change.
     */
    private void loadOperatorSettings() {
        try {
            // Operator-URL is preferred and GameUrl is the fallback; both go through the
            // language-aware lookup.
            if ((GameMain.operatorUrl = this.readAppProperty("Operator-URL")) == null) {
                GameMain.operatorUrl = this.readAppProperty("GameUrl");
            }
            if ((GameMain.operatorPrompt = this.readAppProperty("Operator-Prompt")) != null) {
                GameMain.operatorPrompt = GameMain.operatorPrompt.toUpperCase();
            }
            if ((GameMain.operatorMessage = this.readAppProperty("Operator-Message")) != null) {
                GameMain.operatorMessage = GameMain.operatorMessage.toUpperCase();
            }
            // The menu name falls back to GameLinkName and is then upper-cased.
            if ((GameMain.operatorMenu = this.readAppProperty("Operator-Menu")) == null) {
                GameMain.operatorMenu = this.readAppProperty("GameLinkName");
            }
            if (GameMain.operatorMenu != null) {
                GameMain.operatorMenu = GameMain.operatorMenu.toUpperCase();
            }
            // Relabels only an item that already has a label. During the first initMenuText call
            // the label is still null, so loadMenuAssets sets it later instead.
            if (GameMain.getMoreGamesItem.label != null) {
                GameMain.getMoreGamesItem.label = new TextLabel(MenuManager.smallFontTight, GameMain.operatorMenu);
            }
        }
        catch (Exception ex) {
            // Any failure here is reported through Application.showError with code 4 rather than
            // being thrown to the caller.
            Application.showError(4);
        }
    }
    
    // Shows the operator message followed by the URL, broken at separators to fit the screen width.
    private void showWrappedMessage(final boolean b) {
        // Does nothing when links are disabled.
        if (Application.linksDisabled) {
            return;
        }
        try {
            // Breaks the upper-cased URL into chunks that end at a separator, each meant to fit
            // Display.width minus scaleX(16). Each chunk is followed by a space so the message box
            // can wrap there.
            String s = GameMain.operatorUrl.toUpperCase();
            String wrapped = "";
            while (s != null) {
                int n = this.findSeparator(s, 0);
                int i = -1;
                // Walks the separators from left to right and stops at the first one whose
                // preceding text (the separator itself not measured) is too wide; i keeps the last
                // one that fit.
                for (; n != -1 && MenuManager.smallFont.stringWidth(s.substring(0, n)) < Display.width - Display.scaleX(16); n = this.findSeparator(s, n)) {
                    i = n;
                }
                // Splits only if the remaining text is too wide and a usable separator was found.
                // The chunk includes the separator, so "AB.CD/EF" split at the "." gives "AB. "
                // and then "CD/EF".
                if (i != -1 && MenuManager.smallFont.stringWidth(s) > Display.width - Display.scaleX(16)) {
                    wrapped = wrapped + s.substring(0, i + 1) + " ";
                    s = s.substring(i + 1, s.length());
                }
                else {
                    // If no separator fits, the rest is appended whole, even when it is wider than
                    // the limit.
                    wrapped += s;
                    s = null;
                }
            }
            // The optional operator message comes first, followed by a blank line and the wrapped
            // URL. The action pair 4 and -1 gives a message box with a single softkey, as paint
            // shows for messageAltAction -1. An exception, for example a null URL, means nothing
            // is shown.
            this.showMessage(((GameMain.operatorMessage != null) ? (GameMain.operatorMessage + "\n\n") : "") + wrapped, 4, -1, true);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Sets the separators and the step size, publishes this object through instance, and sets bit
     * 0 of flags, so hasFlag(0) is true from the start.
     */
    public GameMain() {
        this.urlSeparators = new String[] { "/", "?", "." };
        this.introShown = false;
        this.menuScroll = 0;
        // The step is scaled like the slide distance, so the number of steps stays about the same
        // across screen sizes.
        this.menuScrollStep = Display.scaleX(4);
        GameMain.instance = this;
        setFlagBit(0);
    }
    
    /**
     * Builds everything the menus draw with, in an order that matters: fonts, then sprites and
     * barHeight, then screen bounds (which need barHeight and the title height), then items and
     * labels, then the optional link item, and finally the icon array sized to match the main menu
     * items.
     */
    public final void loadMenuAssets() {
        // The small font sheet is used without a check; the medium and HUD fonts below fall back
        // when their sprite is missing.
        final SpriteSheet b = new SpriteSheet("/smallfont.is", true);
        (MenuManager.smallFont = new Font(b, "smallfont")).charSpacing = 0;
        (MenuManager.smallFontTight = new Font(MenuManager.smallFont)).charSpacing = -1;
        final SpriteSheet b2;
        // If mediumfont.is lacks a "mediumfont" sprite, the small font object itself is used as
        // the medium font.
        if ((b2 = new SpriteSheet("/mediumfont.is", true)).getSprite("mediumfont") != null) {
            (MenuManager.mediumFont = new Font(b2, "mediumfont")).lineSpacing = 0;
            MenuManager.mediumFont.yOffset = 0;
            MenuManager.mediumFont.charSpacing = -1;
        }
        else {
            MenuManager.mediumFont = MenuManager.smallFont;
        }
        final SpriteSheet b3;
        // The HUD font falls back to the medium font, which may already be the small font.
        if ((b3 = new SpriteSheet("/hudfont.is", true)).getSprite("hudfont") != null) {
            (GameMain.hudFont = new Font(b3, "hudfont")).charSpacing = 0;
        }
        else {
            GameMain.hudFont = MenuManager.mediumFont;
        }
        // barImage is assigned here, before its height is read into barHeight below.
        GameMain.barImage = (GameMain.menuBarsFile = new SpriteSheet("/menubars.is", true)).getSprite("bar");
        GameMain.titleImage = Sprite.load("/menu_title.png");
        MenuManager.buttonIcon = (GameMain.menuAtlas = new SpriteSheet("/menu.is", true)).getSprite("button-icon");
        GameMain.leftTri = GameMain.menuAtlas.getSprite("left-tri");
        GameMain.rightTri = GameMain.menuAtlas.getSprite("right-tri");
        GameMain.dartFlight = GameMain.menuAtlas.getSprite("dart-flight");
        GameMain.dartTip = GameMain.menuAtlas.getSprite("dart-tip");
        GameMain.startIcon = GameMain.menuAtlas.getSprite("start-icon");
        GameMain.optionsIcon = GameMain.menuAtlas.getSprite("options-icon");
        GameMain.aboutIcon = GameMain.menuAtlas.getSprite("about-icon");
        GameMain.helpIcon = GameMain.menuAtlas.getSprite("help-icon");
        GameMain.gmgIcon = GameMain.menuAtlas.getSprite("gmg-icon");
        GameMain.quitIcon = GameMain.menuAtlas.getSprite("quit-icon");
        new ImageLabel(GameMain.leftTri, 0);
        new ImageLabel(GameMain.rightTri, 0);
        Application.loadSounds();
        // Must come before the bounds below, because every menu height subtracts barHeight.
        super.barHeight = GameMain.barImage.getFrameHeight(0);
        // Menus start below the title image, one medium font line and scaleY(10). For example, a
        // 60 px title, a 12 px font and a gap of 10 give y = 82; on a 320 px screen with a 20 px
        // bar the height is 320 - 82 - 20 = 218.
        GameMain.mainMenu.bounds.y = (short)(GameMain.titleImage.getFrameHeight(0) + MenuManager.mediumFont.getHeight() + Display.scaleY(10));
        GameMain.mainMenu.bounds.height = (short)(Display.height - GameMain.mainMenu.bounds.y - super.barHeight);
        GameMain.menuTop = GameMain.mainMenu.bounds.y;
        GameMain.menuHeight = GameMain.mainMenu.bounds.height;
        // The chained assignments give the text pages and the games and settings menus the same
        // top and height.
        GameMain.rulesText.bounds.y = (GameMain.introText.bounds.y = (GameMain.aboutText.bounds.y = (GameMain.gamesMenu.bounds.y = (GameMain.settingsMenu.bounds.y = GameMain.menuTop))));
        GameMain.rulesText.bounds.height = (GameMain.introText.bounds.height = (GameMain.aboutText.bounds.height = (GameMain.gamesMenu.bounds.height = (GameMain.settingsMenu.bounds.height = GameMain.menuHeight))));
        GameMain.tipsText.bounds.y = GameMain.menuTop;
        GameMain.tipsText.bounds.height = GameMain.menuHeight;
        GameMain.modeMenu.bounds.y = GameMain.menuTop;
        GameMain.modeMenu.bounds.height = GameMain.menuHeight;
        GameMain.gameSelectMenu.bounds.y = GameMain.menuTop;
        GameMain.gameSelectMenu.bounds.height = GameMain.menuHeight;
        GameMain.playerSetup.bounds.y = GameMain.menuTop;
        GameMain.playerSetup.bounds.height = GameMain.menuHeight;
        // The language menu starts directly under the title image, without the heading line, so it
        // is taller than the other menus by one medium font height.
        GameMain.playerMenu.bounds.y = (short)(GameMain.titleImage.getFrameHeight(0) + Display.scaleY(10));
        GameMain.playerMenu.bounds.height = (short)(Display.height - GameMain.playerMenu.bounds.y - super.barHeight);
        GameMain.creditsScroll.bounds.y = GameMain.menuTop;
        GameMain.creditsScroll.bounds.height = GameMain.menuHeight;
        // Created before initMenuText, which puts a label on every entry.
        GameMain.playerItems = new MenuItem[Lang.languageCount];
        for (int i = 0; i < Lang.languageCount; ++i) {
            GameMain.playerItems[i] = new MenuItem(true);
        }
        // Labels are set before the items are added to menus. The call also runs
        // loadOperatorSettings once, while the link item still has no label.
        this.initMenuText();
        // The main menu order here (start, options, help, about, optional link, info) is the order
        // that menuIcons and menuLabel slots must follow.
        GameMain.mainMenu.addItem(GameMain.quickItem);
        GameMain.mainMenu.addItem(GameMain.tournamentItem);
        GameMain.mainMenu.addItem(GameMain.atcItem);
        GameMain.mainMenu.addItem(GameMain.aboutItem);
        try {
            // Operator-Mode is tested for the digits 0, 1, 2 and 3 in that order, so the first
            // test that matches wins: "10" gives 0, and a value with none of these digits leaves
            // the mode at 0.
            String appProperty = ((MIDlet)Application.midlet).getAppProperty("Operator-Mode");
            if (appProperty != null) {
                if (appProperty.indexOf("0") != -1) {
                    GameMain.operatorMode = 0;
                }
                else if (appProperty.indexOf("1") != -1) {
                    GameMain.operatorMode = 1;
                }
                else if (appProperty.indexOf("2") != -1) {
                    GameMain.operatorMode = 2;
                }
                else if (appProperty.indexOf("3") != -1) {
                    GameMain.operatorMode = 3;
                }
            }
            else {
                // Only when Operator-Mode is absent does GameLinkEnabled apply; a value containing
                // "true" in any of three casings selects mode 2.
                appProperty = ((MIDlet)Application.midlet).getAppProperty("GameLinkEnabled");
                if (appProperty != null && (appProperty.indexOf("TRUE") != -1 || appProperty.indexOf("True") != -1 || appProperty.indexOf("true") != -1)) {
                    GameMain.operatorMode = 2;
                }
            }
            // Modes 1 and 2 are raised to 3, so the code below only ever sees 0 or 3.
            if (GameMain.operatorMode == 1 || GameMain.operatorMode == 2) {
                GameMain.operatorMode = 3;
            }
            if (GameMain.operatorMode != 0) {
                this.loadOperatorSettings();
                // The logo name defaults to "gmg.png" when no Operator-Logo property is found.
                if ((GameMain.operatorLogo = this.readAppProperty("Operator-Logo")) == null) {
                    GameMain.operatorLogo = "gmg.png";
                }
                if (GameMain.operatorMode == 1 || GameMain.operatorMode == 2 || GameMain.operatorMode == 3) {
                    // The link item is added only when both the menu name and the URL are
                    // non-empty; otherwise the mode drops to 0, so the icon array below gets 5
                    // entries for 5 items.
                    if (GameMain.operatorMenu != null && GameMain.operatorUrl != null && GameMain.operatorMenu.length() != 0 && GameMain.operatorUrl.length() != 0) {
                        GameMain.getMoreGamesItem.label = new TextLabel(MenuManager.smallFontTight, GameMain.operatorMenu);
                        GameMain.mainMenu.addItem(GameMain.getMoreGamesItem);
                    }
                    else {
                        System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
                        GameMain.operatorMode = 0;
                    }
                }
            }
        }
        catch (Exception ex3) {
            // An exception leaves the items added so far in place, and the info item is still
            // appended below.
            System.out.println("Exception in setupGetMoreGames()");
        }
        // Info is always the last main menu item, after the optional link item.
        GameMain.mainMenu.addItem(GameMain.infoItem);
        // The games menu gets quickMatchItem, and then the help item is appended after the
        // language list has been built.
        GameMain.gamesMenu.addItem(GameMain.quickMatchItem);
        GameMain.playerMenu.addItem(GameMain.backItem);
        // The language menu holds languageCount + 1 items, and its index 0 is the back item.
        for (int j = 0; j < Lang.languageCount; ++j) {
            GameMain.playerMenu.addItem(GameMain.playerItems[j]);
        }
        GameMain.gamesMenu.addItem(GameMain.helpItem);
        GameMain.settingsMenu.addItem(GameMain.introItem);
        GameMain.settingsMenu.addItem(GameMain.rulesItem);
        GameMain.settingsMenu.addItem(GameMain.tipsItem);
        GameMain.settingsMenu.addItem(GameMain.creditsItem);
        // The four mode items all lead to gameSelectMenu; onItemSelected tells them apart by
        // identity to set gameMode.
        GameMain.modeMenu.addItem(GameMain.mode1Item);
        GameMain.modeMenu.addItem(GameMain.mode2Item);
        GameMain.modeMenu.addItem(GameMain.mode3Item);
        GameMain.modeMenu.addItem(GameMain.mode4Item);
        // This overrides the shared layout set above. The height subtracts the scaled 32.
        GameMain.gameSelectMenu.bounds.y = (short)Display.scaleY(32);
        GameMain.gameSelectMenu.bounds.height = (short)(Display.height - Display.scaleY(32));
        GameMain.gameSelectMenu.addItem(GameMain.quickMatchGame);
        GameMain.gameSelectMenu.addItem(GameMain.atcGame);
        GameMain.gameSelectMenu.addItem(GameMain.killerGame);
        GameMain.gameSelectMenu.addItem(GameMain.cricketGame);
        GameMain.gameSelectMenu.addItem(GameMain.golfGame);
        GameMain.gameSelectMenu.addItem(GameMain.game501);
        GameMain.gameSelectMenu.addItem(GameMain.game301);
        GameMain.gameSelectMenu.addItem(GameMain.game701);
        // The icon count must equal the main menu item count. paint compares the two, and a
        // mismatch makes it skip one item index.
        if (GameMain.operatorMode == 0) {
            (GameMain.menuIcons = new Sprite[5])[0] = GameMain.startIcon;
            GameMain.menuIcons[1] = GameMain.optionsIcon;
            GameMain.menuIcons[2] = GameMain.helpIcon;
            GameMain.menuIcons[3] = GameMain.aboutIcon;
            GameMain.menuIcons[4] = GameMain.quitIcon;
        }
        else {
            (GameMain.menuIcons = new Sprite[6])[0] = GameMain.startIcon;
            GameMain.menuIcons[1] = GameMain.optionsIcon;
            GameMain.menuIcons[2] = GameMain.helpIcon;
            GameMain.menuIcons[3] = GameMain.aboutIcon;
            GameMain.menuIcons[4] = GameMain.gmgIcon;
            GameMain.menuIcons[5] = GameMain.quitIcon;
        }
        // Scans frame 0 of every icon; the field keeps its previous value if that was already
        // larger.
        for (int k = 0; k < GameMain.menuIcons.length; ++k) {
            if (GameMain.maxIconWidth < GameMain.menuIcons[k].getFrameHeight(0)) {
                GameMain.maxIconWidth = GameMain.menuIcons[k].getFrameHeight(0);
            }
        }
    }
    
    /**
     * Puts text on every language-dependent label from the current Lang strings. It runs once at
     * load and again after each language change, which also rereads the operator settings.
     */
    private void initMenuText() {
        this.loadOperatorSettings();
        GameMain.playItem.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(5) + "");
        GameMain.statsItem.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(4) + "");
        GameMain.quickItem.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(3) + "");
        GameMain.tournamentItem.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(7) + "");
        GameMain.atcItem.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(8) + "");
        GameMain.infoItem.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(9) + "");
        GameMain.helpItem.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(141) + "");
        // Language names come from Lang.languageNames rather than from getString, so each language
        // is listed under its own name.
        for (int i = 0; i < Lang.languageCount; ++i) {
            GameMain.playerItems[i].label = new TextLabel(MenuManager.smallFont, Lang.languageNames[i]);
        }
        // The back item uses the medium font while all other item labels here use the small font.
        GameMain.backItem.label = new TextLabel(MenuManager.mediumFont, "" + Lang.getString(14) + "");
        GameMain.quickMatchItem.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(14) + "");
        GameMain.introItem.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(16) + "");
        GameMain.aboutItem.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(20) + "");
        // Alignment 1 is reapplied on each call; the page text itself is rebuilt in onScreenShown.
        GameMain.introText.textBox.alignment = 1;
        GameMain.rulesText.textBox.alignment = 1;
        GameMain.tipsText.textBox.alignment = 1;
        GameMain.rulesItem.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(17) + "");
        GameMain.tipsItem.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(18) + "");
        GameMain.creditsItem.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(19) + "");
        GameMain.creditsScroll.alignment = 1;
        GameMain.aboutText.textBox.alignment = 1;
        GameMain.mode1Item.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(55) + "");
        GameMain.mode2Item.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(56) + "");
        GameMain.mode3Item.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(57) + "");
        GameMain.mode4Item.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(58) + "");
        GameMain.quickMatchGame.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(60) + "");
        GameMain.atcGame.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(61) + "");
        GameMain.killerGame.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(62) + "");
        GameMain.cricketGame.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(63) + "");
        GameMain.golfGame.label = new TextLabel(MenuManager.smallFont, "" + Lang.getString(139) + "");
        // The 301, 501 and 701 labels are fixed strings and are not translated.
        GameMain.game301.label = new TextLabel(MenuManager.smallFont, "301");
        GameMain.game501.label = new TextLabel(MenuManager.smallFont, "501");
        GameMain.game701.label = new TextLabel(MenuManager.smallFont, "701");
    }
    
    /**
     * Prepares the title state: stops all sound, starts the title music and loads the title
     * background with transition -1. softkeyFlags 4 lets update call back() on a key press from
     * the 1048575 mask.
     */
    public final void initTitle() {
        Application.stopSounds();
        GameApp.showPlayerLogo = false;
        // Cleared first so that loadBackground replaces the old image rather than keeping it.
        super.backgroundImage = null;
        Application.playTitleMusic();
        super.loadBackground("/title.png");
        super.setTransition(-1);
        super.softkeyFlags = 4;
    }
    
    /**
     * Frees the current screen's resources and the title sprite before a game runs, with a garbage
     * collection before and after so the memory can be reclaimed.
     */
    public final void unloadMenu() {
        Application.collectGarbage();
        if (MenuManager.currentScreen != null) {
            MenuManager.currentScreen.release();
        }
        // This is undone by loadMenu, which reloads titleImage.
        GameMain.titleImage.unload();
        super.backgroundImage = null;
        Application.collectGarbage();
    }
    
    /**
     * Restores what unloadMenu freed. The menu background is loaded only if none is held, and the
     * atlas, bar and title sprites are reloaded.
     */
    public final void loadMenu() {
        Application.collectGarbage();
        if (super.backgroundImage == null) {
            super.loadBackground("/menu_bg.png");
        }
        GameMain.menuAtlas.reload();
        if (GameMain.barImage != null) {
            GameMain.barImage.reload();
        }
        if (GameMain.titleImage != null) {
            GameMain.titleImage.reload();
        }
        Application.collectGarbage();
        // Clears keys so a key still held from the previous state is not read as a menu press.
        Display.clearKeys();
    }
    
    /**
     * Switches to the main menu with transition 0.
     */
    public final void showMainMenu() {
        super.setMenu(GameMain.mainMenu);
        super.setTransition(0);
    }
    
    /**
     * Fills in each screen's content and softkey flags as it appears. It does nothing in state 2
     * (in game), and text pages are rebuilt every time they are shown, so they always use the
     * current language.
     */
    public final void onScreenShown(final Screen e) {
        // The main menu gets softkeyFlags 2 and returns to its default item; every other menu gets
        // 3 and starts at item 0.
        if (GameApp.state != 2) {
            if (e instanceof Menu) {
                final Menu b;
                (b = (Menu)e).reset();
                if (b == GameMain.mainMenu) {
                    super.softkeyFlags = 2;
                    b.selectedIndex = b.defaultIndex;
                }
                else {
                    super.softkeyFlags = 3;
                    b.selectedIndex = 0;
                }
            }
            // Text and scroll pages get flag 1 alone; in paint, bit 1 draws softkey 1 with string
            // 81.
            if (e instanceof TextPage || e instanceof ScrollText) {
                super.softkeyFlags = 1;
            }
            if (e instanceof PlayerSetup) {
                super.softkeyFlags = 3;
            }
            if (e == GameMain.aboutText || e == GameMain.introText || e == GameMain.rulesText || e == GameMain.tipsText) {
                super.softkeyFlags = 1;
            }
            // The credits are rebuilt on each visit, and the fixed credit lines are appended
            // between localized headings.
            if (e == GameMain.creditsScroll) {
                super.softkeyFlags = 1;
                // The padding has one newline per medium font line of page height, rounded up: a
                // height of 200 with 12 px lines gives 17 newlines.
                String s = "";
                // blank lines so the credits scroll in from below the visible area
                for (int n = GameMain.creditsScroll.bounds.height; n > 0; n -= MenuManager.mediumFont.getHeight(), s += "\n") {}
                // The padding is appended at both ends, so the text starts below the visible area
                // and the page is blank again when it finishes.
                GameMain.creditsScroll.clear();
                GameMain.creditsScroll.append(MenuManager.mediumFont, s);
                GameMain.creditsScroll.append(MenuManager.smallFont, "***\n\n");
                GameMain.creditsScroll.append(MenuManager.mediumFont, "" + Lang.getString(44) + "");
                GameMain.creditsScroll.append(MenuManager.mediumFont, "" + Lang.getString(45) + "");
                GameMain.creditsScroll.append(MenuManager.smallFont, "\n\n***\n\n\n");
                GameMain.creditsScroll.append(MenuManager.smallFont, "" + Lang.getString(46) + "");
                GameMain.creditsScroll.append(MenuManager.smallFont, "\n\n\n***\n\n\n\n");
                GameMain.creditsScroll.append(MenuManager.smallFont, "" + Lang.getString(49) + "\n\n");
                GameMain.creditsScroll.append(MenuManager.smallFont, "Alan Porter\n\n\n");
                GameMain.creditsScroll.append(MenuManager.smallFont, "" + Lang.getString(47) + "\n\n");
                GameMain.creditsScroll.append(MenuManager.smallFont, "Ben Carter\nChris Dale\n\n\n");
                GameMain.creditsScroll.append(MenuManager.smallFont, "" + Lang.getString(48) + "\n\n");
                GameMain.creditsScroll.append(MenuManager.smallFont, "Dan Ellis\n\n\n");
                GameMain.creditsScroll.append(MenuManager.smallFont, "" + Lang.getString(51) + "\n\n");
                GameMain.creditsScroll.append(MenuManager.smallFont, "Ben Carter\n\n\n");
                GameMain.creditsScroll.append(MenuManager.smallFont, "NORTHFIELD STUDIO\n\n");
                GameMain.creditsScroll.append(MenuManager.smallFont, "Evan Ford\nGary Hunt\nHelen Irwin\n\n\n");
                GameMain.creditsScroll.append(MenuManager.smallFont, "" + Lang.getString(52) + "\n\n");
                GameMain.creditsScroll.append(MenuManager.smallFont, "NORTHFIELD STUDIO\n\n\n");
                GameMain.creditsScroll.append(MenuManager.smallFont, "" + Lang.getString(53) + "\n\n");
                GameMain.creditsScroll.append(MenuManager.smallFont, "Helen Irwin\nIan Jones\nJ Kent\nLeo Marsh");
                GameMain.creditsScroll.append(MenuManager.mediumFont, "\n");
                GameMain.creditsScroll.append(MenuManager.smallFont, "***\n\n");
                GameMain.creditsScroll.append(MenuManager.mediumFont, s);
            }
            if (e == GameMain.aboutText) {
                GameMain.aboutText.textBox.clear();
                GameMain.aboutText.textBox.append(MenuManager.smallFont, "" + Lang.getString(44) + "");
                // The about text places the MIDlet-Version JAD property directly after string 45.
                GameMain.aboutText.textBox.append(MenuManager.smallFont, "" + Lang.getString(45) + "" + ((MIDlet)Application.midlet).getAppProperty("MIDlet-Version") + "\n\n\n");
                GameMain.aboutText.textBox.append(MenuManager.smallFont, "" + Lang.getString(41) + "\n\n");
                GameMain.aboutText.textBox.append(MenuManager.smallFont, "" + Lang.getString(42) + "\n\n");
            }
            else if (e == GameMain.introText) {
                GameMain.introText.textBox.clear();
                GameMain.introText.textBox.append(MenuManager.smallFont, "" + Lang.getString(22) + " \n\n");
            }
            else if (e == GameMain.rulesText) {
                GameMain.rulesText.textBox.clear();
                final String string = "" + Lang.getString(25) + "";
                final String s2 = "" + Lang.getString(26) + "" + ", " + "" + Lang.getString(30) + "" + ", " + "" + Lang.getString(27) + "" + ", " + "" + Lang.getString(29) + "" + " " + "" + Lang.getString(31) + "" + " " + "" + Lang.getString(28) + "";
                final String s3 = "" + Lang.getString(26) + "" + ", " + "" + Lang.getString(27) + "" + " " + "" + Lang.getString(31) + "" + " " + "" + Lang.getString(28) + "";
                final String string2 = "4";
                // fill the %1, %2 and %3 placeholders of the template
                final int index = string.indexOf("%1");
                final int index2 = string.indexOf("%2");
                final int index3 = string.indexOf("%3");
                // Template 25 must contain %1, %2 and %3 in that order, or substring throws. For
                // example, "Play %1 or %2 with %3" becomes "Play " + s2 + " or " + s3 + " with 4".
                final String string3 = string.substring(0, index) + s2 + string.substring(index + 2, index2) + s3 + string.substring(index2 + 2, index3) + string2 + string.substring(index3 + 2, string.length());
                System.out.println("newStr" + string3);
                GameMain.rulesText.textBox.append(MenuManager.smallFont, string3);
            }
            else if (e == GameMain.tipsText) {
                // Opening the tips page also stops any playing sound.
                Application.stopSounds();
                GameMain.tipsText.textBox.clear();
                final String s3 = "" + Lang.getString(33) + "" + "" + Lang.getString(37) + "" + "" + Lang.getString(34) + "" + "" + Lang.getString(35) + "" + "" + Lang.getString(36) + "";
                GameMain.tipsText.textBox.append(MenuManager.smallFont, s3);
            }
            else if (e == MenuManager.messageBox) {
                // A message with an alternate action gets both bits: messageAltAction 6 gives 2 |
                // 1 = 3, while -1 gives 2.
                super.softkeyFlags = (2 | ((MenuManager.messageAltAction == -1) ? 0 : 1));
            }
        }
    }
    
    /**
     * Reacts to a chosen item by identity of both the screen and the item. The link item shows a
     * prompt or the URL, the mode menu sets gameMode and which games are enabled, the game select
     * menu picks a game and checks for a save, and the language menu switches language.
     */
    public final void onItemSelected(final Screen e, final MenuItem d) {
        if (d == GameMain.getMoreGamesItem) {
            // Modes 1 and 2 show the upper-cased prompt with action 12 when one is set; otherwise
            // they run action 12 at once.
            if (GameMain.operatorMode == 1 || GameMain.operatorMode == 2) {
                if (GameMain.operatorPrompt != null && GameMain.operatorPrompt.length() != 0) {
                    super.showMessage("", 12, 4, true);
                    MenuManager.messageBox.clear();
                    MenuManager.messageBox.append(MenuManager.smallFontTight, GameMain.operatorPrompt);
                    MenuManager.messageBox.layout();
                }
                else {
                    this.onAction(12);
                }
            }
            else if (GameMain.operatorMode == 3) {
                // In mode 3 the link shows the operator message and the wrapped URL instead of a
                // prompt.
                this.showWrappedMessage(false);
            }
            // After this, action 4 returns the main menu to its default item.
            this.introShown = true;
        }
        // Info gets action 3 with alternate 4; action 3 quits the application in onAction.
        if (e == GameMain.mainMenu && d == GameMain.infoItem) {
            super.showMessage("" + Lang.getString(77) + "", 3, 4, false);
        }
        if (d == GameMain.helpItem) {
            super.showMessage("" + Lang.getString(142) + "", 17, 4, false);
        }
        // All four modes enable quick match and disable 501. Mode 1 enables soloItem and disables
        // enabledItem, cricket and golf. Mode 2 swaps solo for enabledItem. Modes 3 and 4 also
        // enable cricket and golf.
        if (e == GameMain.modeMenu) {
            if (d == GameMain.mode1Item) {
                GameMain.gameMode = 1;
                GameMain.quickMatchGame.enabled = true;
                GameMain.enabledItem.enabled = false;
                GameMain.soloItem.enabled = true;
                GameMain.cricketGame.enabled = false;
                GameMain.game501.enabled = false;
                GameMain.golfGame.enabled = false;
            }
            if (d == GameMain.mode2Item) {
                GameMain.gameMode = 2;
                GameMain.quickMatchGame.enabled = true;
                GameMain.enabledItem.enabled = true;
                GameMain.soloItem.enabled = false;
                GameMain.cricketGame.enabled = false;
                GameMain.game501.enabled = false;
                GameMain.golfGame.enabled = false;
            }
            if (d == GameMain.mode3Item) {
                GameMain.gameMode = 3;
                GameMain.quickMatchGame.enabled = true;
                GameMain.enabledItem.enabled = true;
                GameMain.soloItem.enabled = false;
                GameMain.cricketGame.enabled = true;
                GameMain.game501.enabled = false;
                GameMain.golfGame.enabled = true;
            }
            if (d == GameMain.mode4Item) {
                GameMain.gameMode = 4;
                GameMain.quickMatchGame.enabled = true;
                GameMain.enabledItem.enabled = true;
                GameMain.soloItem.enabled = false;
                GameMain.cricketGame.enabled = true;
                GameMain.game501.enabled = false;
                GameMain.golfGame.enabled = true;
            }
        }
        // Each item sets selectedGame. 501 maps to 0, the same index as quick match, so both use
        // the "QuickMatch" store.
        if (e == GameMain.gameSelectMenu) {
            Application.resumeRequested = false;
            // Choosing a game clears any pending resume request.
            if (d == GameMain.quickMatchGame) {
                GameMain.selectedGame = 0;
            }
            if (d == GameMain.atcGame) {
                GameMain.selectedGame = 2;
            }
            if (d == GameMain.killerGame) {
                GameMain.selectedGame = 3;
            }
            if (d == GameMain.cricketGame) {
                GameMain.selectedGame = 4;
            }
            if (d == GameMain.golfGame) {
                GameMain.selectedGame = 9;
            }
            if (d == GameMain.game701) {
                GameMain.selectedGame = 7;
            }
            if (d == GameMain.game301) {
                GameMain.selectedGame = 6;
            }
            if (d == GameMain.game501) {
                GameMain.selectedGame = 0;
            }
            // Only mode 1 checks for a save. openRecordStore with false throws when the store is
            // missing, the catch swallows it, and hasSavedGame stays false.
            if (GameMain.gameMode == 1) {
                GameApp.hasSavedGame = false;
                try {
                    RecordStore recordStore;
                    if ((recordStore = RecordStore.openRecordStore(GameMain.gameStoreNames[GameMain.selectedGame], false)) != null) {
                        GameApp.hasSavedGame = true;
                        recordStore.closeRecordStore();
                    }
                }
                catch (Exception ex) {}
            }
            // With a save, the message offers action 5 (new game) and 6 (continue), the pair paint
            // labels with strings 76 and 75; without one, action 16 starts a new game directly.
            if (GameApp.hasSavedGame && GameMain.gameMode == 1) {
                super.showMessage("" + Lang.getString(73) + "", 5, 6, false);
            }
            else {
                this.onAction(16);
            }
        }
        // The loop finds the chosen language, applies it, relabels the menus, reloads the game
        // screen texts and returns to the previous screen.
        if (e == GameMain.playerMenu) {
            for (int i = 0; i < Lang.languageCount; ++i) {
                if (d == GameMain.playerItems[i]) {
                    Lang.setLanguage(i);
                    initMenuText();
                    GameScreen.loadTexts();
                    super.back();
                }
            }
        }
    }
    
    /**
     * Creates a fresh game for the current mode and moves GameApp to state 2; action 6 then loads
     * saved data over it.
     */
    public static void startGame() {
        GameApp.gameScreen.newGame(GameMain.gameMode);
        GameApp.setState(2);
        GameApp.gameScreen.newGame(GameMain.gameMode);
    }
    
    // Scrolls a text page with the up/down keys when its text is taller than the page (16.16 fixed point).
    public static void scrollCredits(final TextPage a) {
        // Only pages whose text is taller than the page scroll, and only while key 1 or 8 is held.
        if (a.textBox.contentBounds.height > a.bounds.height) {
            // The speed is 128.0 (0x800000) in 16.16 times Display.scaleFixed; at a scale of 1.0
            // (65536) it stays 8388608.
            final int x = ((0x800000 ^ Display.scaleFixed) & 0x8000000) != 0x0 ? (-(int)(-8388608L * Display.scaleFixed >> 16)) : ((int)(8388608L * Display.scaleFixed >> 16));
            // Multiplying by the frame time makes the distance follow elapsed time: a
            // frameTimeFixed of 3277 (about 0.05) and the speed above give 3277 * 128 = 419456,
            // about 6.4 in 16.16.
            final int x2 = (((Application.frameTimeFixed ^ x) & 0x8000000) != 0x0) ? (-(int)((long)(-Application.frameTimeFixed) * x >> 16)) : ((int)((long)Application.frameTimeFixed * x >> 16));
            if (Display.isKeyDown(1)) {
                a.textBox.scroll(x2);
            }
            else if (Display.isKeyDown(8)) {
                a.textBox.scroll(-x2);
            }
            // The scroll bar mirrors the text offset with the sign flipped, since scrolling down
            // makes scrollY negative.
            a.scrollBar.setPosition(-a.textBox.scrollY);
        }
    }
    
    /**
     * Per-frame logic. In the title state it waits for a key and then enters the menu; in the menu
     * states it drives the carousel phase, the cursor animation, the blink toggle, back handling
     * and page scrolling, and then calls MenuManager.update.
     */
    public final void update() {
        // A key from the 1048575 mask loads the menu background, enters the menu and sets
        // pendingState 1; the keys are cleared so the same press is not handled again.
        if (GameApp.state == 0) {
            if (super.backgroundImage != null) {
                if ((GameMain.animTimer += Application.frameTimeMs) > 500) {
                    GameMain.animTimer -= 500;
                }
                if (Display.isKeyPressed(1048575)) {
                    super.backgroundImage = null;
                    super.loadBackground("/menu_bg.png");
                    GameApp.enterMenu();
                    Display.clearKeys();
                    MenuManager.pendingState = 1;
                }
            }
            else {
                // With no title background loaded, the menu is entered at once.
                GameApp.enterMenu();
            }
        }
        else {
            // Keys 2 and 4 start a slide by moving menuPhase off 2; paint walks it back to 2.
            if (Display.isKeyPressed(2)) {
                GameMain.menuPhase = 1;
            }
            if (Display.isKeyPressed(4)) {
                GameMain.menuPhase = 3;
            }
            // advance the dart flight animation frame (16.16 fixed point) and wrap it into range
            final int scrollOffset = GameMain.scrollOffset;
            final int x = (((Application.frameTimeFixed ^ 0x100000) & 0x8000000) != 0x0) ? (-(int)(-Application.frameTimeFixed * 1048576L >> 16)) : ((int)(Application.frameTimeFixed * 1048576L >> 16));
            GameMain.scrollOffset = scrollOffset + x;
            // The position wraps within 0 to (frameCount - 1) << 16 by adding or removing one
            // period. With 4 frames the limit is 196608, so 200000 becomes 200000 - 196609 = 3391,
            // which is frame 0.
            while (GameMain.scrollOffset < 0) {
                GameMain.scrollOffset += ((GameMain.dartFlight.frameCount - 1 < 0) ? (-(-(GameMain.dartFlight.frameCount - 1) << 16)) : (GameMain.dartFlight.frameCount - 1 << 16)) + 1;
            }
            while (GameMain.scrollOffset > ((GameMain.dartFlight.frameCount - 1 < 0) ? (-(-(GameMain.dartFlight.frameCount - 1) << 16)) : (GameMain.dartFlight.frameCount - 1 << 16))) {
                GameMain.scrollOffset -= ((GameMain.dartFlight.frameCount - 1 < 0) ? (-(-(GameMain.dartFlight.frameCount - 1) << 16)) : (GameMain.dartFlight.frameCount - 1 << 16)) + 1;
            }
            // animTimer keeps the leftover past 500, so the toggle flips on average once per 500
            // ms, even with uneven frames.
            if ((GameMain.animTimer += Application.frameTimeMs) > 500) {
                GameMain.animTimer -= 500;
                GameMain.animToggle = !GameMain.animToggle;
            }
            // Bit value 4 in softkeyFlags, which initTitle sets, makes any key from the 1048575
            // mask go back.
            if ((super.softkeyFlags & 0x4) != 0x0 && Display.isKeyPressed(1048575)) {
                super.back();
            }
            // Every TextPage scrolls by hand; creditsScroll, a ScrollText, scrolls by itself
            // below.
            if (MenuManager.currentScreen instanceof TextPage) {
                scrollCredits((TextPage)MenuManager.currentScreen);
            }
            if (MenuManager.currentScreen == GameMain.creditsScroll) {
                final ScrollText f = (ScrollText)MenuManager.currentScreen;
                // The credits speed is 32.0 (0x200000) times scaleFixed, then times
                // frameTimeFixed, and is applied with a negative sign. When scroll returns false,
                // the page closes with back().
                final int speed = (((0x200000 ^ Display.scaleFixed) & 0x8000000) != 0x0) ? (-(int)(-2097152L * Display.scaleFixed >> 16)) : ((int)(2097152L * Display.scaleFixed >> 16));
                if (!f.scroll(-((((Application.frameTimeFixed ^ speed) & 0x8000000) != 0x0) ? (-(int)((long)(-Application.frameTimeFixed) * speed >> 16)) : ((int)((long)Application.frameTimeFixed * speed >> 16))))) {
                    super.back();
                }
            }
            super.update();
        }
    }
    
    /**
     * MenuManager handles the code first; the cases below add this game's behaviour. Codes 5
     * through 16 start, continue or set up games, 9 and 10 set the link flag, and 17 deletes every
     * save it names.
     */
    public final void onAction(final int n) {
        super.onAction(n);
        switch (n) {
            case 3: {
                Application.quit();
                return;
            }
            case 4: {
                // Code 4 only restores the default selection after the menu has been shown or the
                // link used; otherwise it leaves the switch.
                if (this.introShown) {
                    GameMain.mainMenu.selectedIndex = GameMain.mainMenu.defaultIndex;
                    return;
                }
                break;
            }
            case 5: {
                // "New game" from the save prompt dismisses the message and then runs the same
                // steps as code 16.
                GameApp.hasSavedGame = false;
                super.back();
                // falls through: start a new game
            }
            case 16: {
                // A new game deletes the existing save for the selected game; a missing store
                // throws, and the exception is ignored.
                GameApp.hasSavedGame = false;
                try {
                    RecordStore.deleteRecordStore(GameMain.gameStoreNames[GameMain.selectedGame]);
                }
                catch (Exception ex) {}
                // The game screen is created lazily here, so actions that start a game do not
                // depend on it existing already.
                if (GameApp.gameScreen == null) {
                    GameApp.gameScreen = new GameScreen();
                }
                GameApp.gameScreen.newGame(GameMain.gameMode);
                // Mode 1 is played with two players and higher modes with gameMode players: mode 3
                // gives 3.
                PlayerSetup.playerCount = ((GameMain.gameMode > 1) ? GameMain.gameMode : 2);
                super.showScreen(GameMain.playerSetup, true);
                return;
            }
            case 6: {
                startGame();
                // restore the saved game of the selected type
                try {
                    RecordStore recordStore;
                    // Continue opens the selected game's store and passes record 1 to
                    // GameScreen.loadState. Any failure, including a missing store, leaves the
                    // fresh game from startGame in place.
                    if ((recordStore = RecordStore.openRecordStore(GameMain.gameStoreNames[GameMain.selectedGame], false)) != null) {
                        ByteArrayInputStream byteArrayInputStream = null;
                        DataInputStream dataInputStream = null;
                        try {
                            final byte[] record = recordStore.getRecord(1);
                            byteArrayInputStream = new ByteArrayInputStream(record);
                            dataInputStream = new DataInputStream(byteArrayInputStream);
                            GameApp.gameScreen.loadState(dataInputStream);
                        }
                        catch (Exception ex5) {
                            recordStore.closeRecordStore();
                        }
                        finally {
                            try {
                                byteArrayInputStream.close();
                                dataInputStream.close();
                            }
                            catch (Exception ex6) {}
                        }
                        recordStore.closeRecordStore();
                    }
                }
                catch (Exception ex2) {}
                // Sprites are reloaded after loading, whether or not the load succeeded.
                GameApp.gameScreen.reloadSprites();
                return;
            }
            case 7: {
                startGame();
                return;
            }
            case 8: {
                GameApp.enterMenu();
                return;
            }
            case 9: {
                // Codes 9 and 10 differ only in the flag and in 9 stopping sound; both return to
                // the main menu.
                GameMain.gameLinkEnabled = true;
                Application.stopSounds();
                showMainMenu();
                return;
            }
            case 10: {
                GameMain.gameLinkEnabled = false;
                showMainMenu();
                return;
            }
            case 11: {
                // Code 11 leaves only from the game screen; on any other screen it has no further
                // effect.
                if (MenuManager.currentScreen == GameApp.gameScreen) {
                    GameApp.enterMenu();
                    return;
                }
                break;
            }
            case 12: {
                // connectFailed is set before anything is shown. The wrapped message appears only
                // when an operator message exists, and then the switch is left.
                GameMain.connectFailed = true;
                try {
                    System.out.println("Attempting to connect to: " + GameMain.operatorUrl);
                    if (GameMain.operatorMessage != null && GameMain.operatorMessage.length() != 0) {
                        System.out.println("Failed to connect, showing error message...");
                        this.showWrappedMessage(false);
                    }
                    break;
                }
                catch (Exception ex16) {
                    System.out.println("Exception reading app property: " + ex16);
                    this.onAction(3);
                    return;
                }
            }
            case 13: {
                // Code 13 shows the main menu and leaves the switch.
                showMainMenu();
                break;
            }
            case 17: {
                // Deletes nine of the ten stores listed in gameStoreNames, every one but
                // "Tournament". Each delete has its own try, so a missing store does not stop the
                // rest.
                GameApp.hasSavedGame = false;
                try {
                    RecordStore.deleteRecordStore("QuickMatch");
                }
                catch (Exception ex7) {}
                try {
                    RecordStore.deleteRecordStore("ATC");
                }
                catch (Exception ex8) {}
                try {
                    RecordStore.deleteRecordStore("Killer");
                }
                catch (Exception ex9) {}
                try {
                    RecordStore.deleteRecordStore("Cricket");
                }
                catch (Exception ex10) {}
                try {
                    RecordStore.deleteRecordStore("PhotoKiller");
                }
                catch (Exception ex11) {}
                try {
                    RecordStore.deleteRecordStore("301");
                }
                catch (Exception ex12) {}
                try {
                    RecordStore.deleteRecordStore("701");
                }
                catch (Exception ex13) {}
                try {
                    RecordStore.deleteRecordStore("RTW");
                }
                catch (Exception ex14) {}
                try {
                    RecordStore.deleteRecordStore("Golf");
                }
                catch (Exception ex15) {}
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Returns the text shown under the carousel's centre icon for a main menu item index, in the
     * order that loadMenuAssets added the items; unknown slots give an empty string.
     */
    private String menuLabel(final int n) {
        switch (n) {
            case 0: {
                return "" + Lang.getString(3) + "";
            }
            case 1: {
                return "" + Lang.getString(7) + "";
            }
            case 2: {
                return "" + Lang.getString(8) + "";
            }
            case 3: {
                return "" + Lang.getString(20) + "";
            }
            case 4: {
                // With operatorMode 0 there is no link item, so slot 4 is info. Otherwise slot 4
                // is the link, whose text is reread from the JAD without upper-casing, and slot 5
                // is info.
                if (GameMain.operatorMode == 0) {
                    return "" + Lang.getString(9) + "";
                }
                // With the link item present, slot 4 shows the Operator-Menu (or GameLinkName) text
                // and slot 5 the info label.
                final String linkName = this.readAppProperty("Operator-Menu");
                return (linkName != null) ? linkName : this.readAppProperty("GameLinkName");
            }
            case 5: {
                return "" + Lang.getString(9) + "";
            }
            default: {
                return "";
            }
        }
    }
    
    /**
     * Draws the current state each frame. In the menu state it draws the background, then the
     * carousel or the current screen, then the cursor, heading and softkey bar. In the title state
     * it draws the two sliding halves of the title image and a blinking prompt; in game it
     * delegates to the current screen.
     */
    public final void paint(final Graphics graphics) {
        // Main menu selection wraps around, so the carousel can cycle past either end.
        GameMain.mainMenu.wrapAround = true;
        if (GameApp.state == 1 && GameMain.barImage != null) {
            if (super.backgroundImage != null) {
                graphics.drawImage(super.backgroundImage, 0, 0, 20);
            }
            else {
                final Graphics graphics2 = graphics;
                // The clip is reset to cover the whole screen whenever a part-screen clip was left
                // set by earlier drawing.
                if (Sprite.clipDirty) {
                    graphics2.setClip(0, 0, Display.width << 1, Display.height << 1);
                    Sprite.clipDirty = false;
                }
                // vertical gradient background
                for (int i = 0; i < Display.height; ++i) {
                    final int r;
                    // The blend factor is i / height in 16.16: on a 320 px screen, row 160 gives
                    // 32768, halfway between the two colours.
                    graphics2.setColor(ColorUtil.blend(r = (int)((((long)((i < 0) ? (-(-i << 16)) : (i << 16)) << 16) / ((Display.height < 0) ? (-(-Display.height << 16)) : (Display.height << 16)))), 3819112, 11975368));
                    graphics2.fillRect(0, i + 0, Display.width, 1);
                }
            }
            // On the main menu the carousel is drawn by hand instead of through MenuManager.paint.
            if (MenuManager.currentScreen == GameMain.mainMenu) {
                if (!this.introShown) {
                    this.introShown = true;
                }
                // slide the icon carousel one step after a left/right press
                if (GameMain.menuPhase < 2) {
                    // A phase below 2 adds menuScrollStep until scaleX(40) is reached, then moves
                    // the phase up by one and resets the offset; a phase above 2 does the same in
                    // the other direction.
                    if (this.menuScroll < Display.scaleX(40)) {
                        this.menuScroll += this.menuScrollStep;
                    }
                    else {
                        ++GameMain.menuPhase;
                        this.menuScroll = 0;
                    }
                }
                else if (GameMain.menuPhase > 2) {
                    if (this.menuScroll > -Display.scaleX(40)) {
                        this.menuScroll -= this.menuScrollStep;
                    }
                    else {
                        --GameMain.menuPhase;
                        this.menuScroll = 0;
                    }
                }
                // Slot spacing is a sixth of the width plus 2, giving 42 on a 240 px screen.
                final int n = Display.width / 6 + 2;
                final int size = GameMain.mainMenu.items.size();
                int n2;
                // When the item count differs from the icon count, index size - 1 is bumped to the
                // next icon; equal counts use -1, so nothing is skipped.
                if (GameMain.mainMenu.items.size() == GameMain.menuIcons.length) {
                    n2 = -1;
                }
                else {
                    n2 = size - 1;
                }
                final int n3 = n2;
                try {
                    // Five slots are drawn, with slot 2 as the selected item and slots 0, 1, 3 and
                    // 4 as its neighbours.
                    for (int j = 0; j < 5; ++j) {
                        int firstInt;
                        // During a slide the indices are shifted by one item, so the icons keep
                        // their order while menuScroll moves them.
                        if (GameMain.menuPhase == 2) {
                            firstInt = (GameMain.mainMenu.selectedIndex + (j - 2) + size) % size;
                        }
                        else if (GameMain.menuPhase < 2) {
                            firstInt = (GameMain.mainMenu.selectedIndex + (j - 2) + size + 1) % size;
                        }
                        else {
                            firstInt = (GameMain.mainMenu.selectedIndex + (j - 2) + size - 1) % size;
                        }
                        if (firstInt == n3) {
                            ++firstInt;
                        }
                        int n4 = 0;
                        if (j == 2) {
                            final int halfWidth = GameMain.menuIcons[firstInt].getFrameWidth(0) >> 1;
                            n4 = (Display.width >> 1) - halfWidth;
                        }
                        if (Sprite.clipDirty) {
                            graphics.setClip(0, 0, Display.width << 1, Display.height << 1);
                            Sprite.clipDirty = false;
                        }
                        // At rest the centre slot draws frame 0 centred at scaleY(170) with its
                        // label at mid-screen. Every other slot draws frame 1 at scaleY(180): for
                        // j = 0 on a 240 px screen x = 42 - half the frame width - 4 + menuScroll.
                        if (j == 2 && GameMain.menuPhase == 2) {
                            GameMain.menuIcons[firstInt].drawFrame(graphics, 0, n4, Display.scaleY(170));
                            GameMain.titleWidth = MenuManager.mediumFont.stringWidth(this.menuLabel(firstInt));
                            GameMain.titleX = Display.width - GameMain.titleWidth >> 1;
                            MenuManager.mediumFont.drawString(graphics, this.menuLabel(firstInt), GameMain.titleX, (Display.height >> 1) - MenuManager.mediumFont.getHeight(), Display.screenRect);
                        }
                        else {
                            int n5 = 0;
                            // Slots left of centre are shifted 4 px further left.
                            if (j < 2) {
                                n5 = 4;
                            }
                            GameMain.menuIcons[firstInt].drawFrame(graphics, 1, n * (j + 1) - ((GameMain.menuIcons[firstInt].getFrameWidth(1) >> 1) + n5) + this.menuScroll, Display.scaleY(180));
                        }
                    }
                    // Arrows are drawn at both screen edges at scaleY(190); any exception while
                    // drawing the carousel is swallowed.
                    GameMain.leftTri.drawFrame(graphics, 0, 2, Display.scaleY(190));
                    GameMain.rightTri.drawFrame(graphics, 0, Display.width - (GameMain.rightTri.getFrameWidth(0) + 2), Display.scaleY(190));
                }
                catch (Exception ex) {}
            }
            else {
                // Every screen other than the main menu paints through MenuManager.
                super.paint(graphics);
            }
            // The dart cursor marks the selected item on every menu except the main menu.
            if (MenuManager.currentScreen != GameMain.mainMenu && MenuManager.currentScreen != null && MenuManager.currentScreen instanceof Menu) {
                drawMenuCursor(graphics, (Menu)MenuManager.currentScreen);
            }
            if ((MenuManager.currentScreen != null && MenuManager.currentScreen instanceof Menu) || MenuManager.currentScreen == GameMain.aboutText || MenuManager.currentScreen == GameMain.introText || MenuManager.currentScreen == GameMain.rulesText || MenuManager.currentScreen == GameMain.tipsText || MenuManager.currentScreen == GameMain.creditsScroll || MenuManager.currentScreen == GameMain.playerSetup) {
                // The player setup, subMenu and game select screens skip the title image and draw
                // their heading at y = 1, which fits gameSelectMenu starting at scaleY(32). Other
                // screens draw the heading under the title image.
                if (MenuManager.currentScreen != GameMain.playerSetup && MenuManager.currentScreen != GameMain.subMenu && MenuManager.currentScreen != GameMain.gameSelectMenu) {
                    GameMain.titleImage.drawFrame(graphics, 0, (Display.width - GameMain.titleImage.getFrameWidth(0)) / 2, 0);
                }
                String s;
                if (MenuManager.currentScreen == GameMain.aboutText) {
                    s = "" + Lang.getString(40) + "";
                }
                else if (MenuManager.currentScreen == GameMain.introText) {
                    s = "" + Lang.getString(21) + "";
                }
                else if (MenuManager.currentScreen == GameMain.rulesText) {
                    s = "" + Lang.getString(23) + "";
                }
                else if (MenuManager.currentScreen == GameMain.tipsText) {
                    s = "" + Lang.getString(32) + "";
                }
                else if (MenuManager.currentScreen == GameMain.creditsScroll) {
                    s = "" + Lang.getString(43) + "";
                }
                else if (MenuManager.currentScreen == GameMain.mainMenu) {
                    s = "" + Lang.getString(2) + "";
                }
                else if (MenuManager.currentScreen == GameMain.gamesMenu) {
                    s = "" + Lang.getString(10) + "";
                }
                else if (MenuManager.currentScreen == GameMain.settingsMenu) {
                    s = "" + Lang.getString(15) + "";
                }
                else if (MenuManager.currentScreen == GameMain.continueMenu) {
                    s = "$menu.continue.title$";
                }
                else if (MenuManager.currentScreen == GameMain.modeMenu) {
                    s = "" + Lang.getString(54) + "";
                }
                else if (MenuManager.currentScreen == GameMain.gameSelectMenu) {
                    s = "" + Lang.getString(59) + "";
                }
                else if (MenuManager.currentScreen == GameMain.playerSetup) {
                    s = "" + Lang.getString(66) + "";
                }
                else {
                    s = "";
                }
                // The main menu gets a heading string but does not draw it, because the carousel
                // label takes its place.
                if (MenuManager.currentScreen != GameMain.mainMenu) {
                    if (MenuManager.currentScreen != GameMain.playerSetup && MenuManager.currentScreen != GameMain.subMenu && MenuManager.currentScreen != GameMain.gameSelectMenu) {
                        MenuManager.mediumFont.drawString(graphics, s, (Display.width - MenuManager.mediumFont.stringWidth(s)) / 2, GameMain.titleImage.getFrameHeight(0) + Display.scaleY(10), Display.screenRect);
                    }
                    else {
                        MenuManager.mediumFont.drawString(graphics, s, (Display.width - MenuManager.mediumFont.stringWidth(s)) / 2, 1, Display.screenRect);
                    }
                }
            }
            // The softkey bar is drawn unless player setup is running full screen.
            if (MenuManager.currentScreen != GameMain.playerSetup || !GameMain.playerSetup.fullScreen) {
                final Graphics graphics3 = graphics;
                final int n6 = Display.height - GameMain.barImage.getFrameHeight(0);
                final short b2 = GameMain.barImage.getFrameHeight(0);
                if (Sprite.clipDirty) {
                    graphics3.setClip(0, 0, Display.width << 1, Display.height << 1);
                    Sprite.clipDirty = false;
                }
                GameMain.barImage.drawFrame(graphics3, 0, 0, n6);
                // With messageAltAction -1 the message box has a single key labelled 79; the 5/6
                // pair from the save prompt shows 76 and 75; any other pair shows 82 and 83.
                if (MenuManager.currentScreen == MenuManager.messageBox) {
                    if (MenuManager.messageAltAction == -1) {
                        MenuManager.drawSoftkey(graphics3, 0, "" + Lang.getString(79) + "", n6, b2, 0, 0);
                    }
                    else if (MenuManager.messageAltAction == 6 && MenuManager.messageAction == 5) {
                        MenuManager.drawSoftkey(graphics3, 0, "" + Lang.getString(76) + "", n6, b2, 0, 0);
                        MenuManager.drawSoftkey(graphics3, 1, "" + Lang.getString(75) + "", n6, b2, 0, 0);
                    }
                    else {
                        MenuManager.drawSoftkey(graphics3, 0, "" + Lang.getString(82) + "", n6, b2, 0, 0);
                        MenuManager.drawSoftkey(graphics3, 1, "" + Lang.getString(83) + "", n6, b2, 0, 1);
                    }
                }
                else if (MenuManager.currentScreen == GameMain.subMenu) {
                    final Menu b3 = (Menu)MenuManager.currentScreen;
                    if ((super.softkeyFlags & 0x1) != 0x0) {
                        MenuManager.drawSoftkey(graphics3, 1, "" + Lang.getString(81) + "", n6, b2, 0, 2);
                    }
                    // On subMenu the left key appears only when softkey bit 2 is set and hasFlag
                    // is true for the selected index.
                    if ((super.softkeyFlags & 0x2) != 0x0 && hasFlag(b3.selectedIndex)) {
                        MenuManager.drawSoftkey(graphics3, 0, "" + Lang.getString(84) + "", n6, b2, 0, 0);
                    }
                }
                else {
                    // Bit 1 draws softkey 1 with string 81, and bits 2 and 8 both use softkey 0
                    // with strings 84 and 79.
                    if ((super.softkeyFlags & 0x1) != 0x0) {
                        MenuManager.drawSoftkey(graphics3, 1, "" + Lang.getString(81) + "", n6, b2, 0, 2);
                    }
                    if ((super.softkeyFlags & 0x2) != 0x0) {
                        MenuManager.drawSoftkey(graphics3, 0, "" + Lang.getString(84) + "", n6, b2, 0, 0);
                    }
                    if ((super.softkeyFlags & 0x8) != 0x0) {
                        MenuManager.drawSoftkey(graphics3, 0, "" + Lang.getString(79) + "", n6, b2, 0, 0);
                    }
                }
            }
        }
        else {
            if (GameApp.state == 0) {
                // The background fades from 0 toward 16777215 as GameApp.titleTime grows.
                super.backgroundColor = ColorUtil.blend(GameApp.titleTime, 0, 16777215);
                graphics.setColor(super.backgroundColor);
                graphics.fillRect(0, 0, Display.width, Display.height);
                // The player logo or the title image is loaded lazily, depending on
                // GameApp.showPlayerLogo.
                if (super.backgroundImage == null) {
                    if (GameApp.showPlayerLogo) {
                        super.loadBackground("/plr1logo.png");
                    }
                    else {
                        super.loadBackground("/title.png");
                    }
                }
                // the two halves of the title image slide together as the title fades in (16.16 fixed point)
                final int n8 = Display.width - super.backgroundImage.getWidth() >> 1;
                final int n9 = Display.height - super.backgroundImage.getHeight() >> 1;
                // n10 = 1.0 - min(titleTime * 1.5, 1.0), so the halves meet once titleTime reaches
                // two thirds. At titleTime 0.5 (32768), the product is 0.75 and n10 = 16384.
                final int n10 = 65536 - (((((GameApp.titleTime ^ 0x18000) & 0x8000000) != 0x0) ? (-(int)(-GameApp.titleTime * 98304L >> 16)) : ((int)(GameApp.titleTime * 98304L >> 16))) < 65536 ? ((((GameApp.titleTime ^ 0x18000) & 0x8000000) != 0x0) ? (-(int)(-GameApp.titleTime * 98304L >> 16)) : ((int)(GameApp.titleTime * 98304L >> 16))) : 65536);
                final int widthFixed = (super.backgroundImage.getWidth() < 0) ? (-(-super.backgroundImage.getWidth() << 16)) : (super.backgroundImage.getWidth() << 16);
                // The offset is half the image width times n10. Tracing 16384 on a 200 px image:
                // halfFactor = 8192, n11 = 1638400, and n12 = 25 px.
                final int halfFactor = (((0x8000 ^ n10) & 0x8000000) != 0x0) ? (-(int)(-32768L * n10 >> 16)) : ((int)(32768L * n10 >> 16));
                final int n11 = (((widthFixed ^ halfFactor) & 0x8000000) != 0x0) ? (-(int)((long)(-widthFixed) * halfFactor >> 16)) : ((int)((long)widthFixed * halfFactor >> 16));
                final int n12 = (n11 < 0) ? (-(-n11 >> 16)) : (n11 >> 16);
                // The left half of the screen shows the image shifted right by n12 and the right
                // half shows it shifted left; clipDirty tells later sprite drawing to reset the
                // clip.
                graphics.setClip(0, 0, Display.width / 2, Display.height);
                Sprite.clipDirty = true;
                graphics.drawImage(super.backgroundImage, n8 + n12, n9, 20);
                graphics.setClip(Display.width / 2, 0, Display.width / 2, Display.height);
                Sprite.clipDirty = true;
                graphics.drawImage(super.backgroundImage, n8 - n12, n9, 20);
                graphics.setClip(Display.screenRect.x, Display.screenRect.y, Display.screenRect.width, Display.screenRect.height);
                Sprite.clipDirty = true;
                // The prompt string 0 is visible only in the upper half of each 500 ms animTimer
                // cycle.
                if (GameMain.animTimer > 250) {
                    final short a_4 = MenuManager.smallFontTight.stringWidth("" + Lang.getString(0) + "");
                    MenuManager.smallFontTight.drawString(graphics, "" + Lang.getString(0) + "", (Display.width - a_4) / 2, Display.scaleY(290), Display.screenRect);
                }
            }
            else if (GameApp.state == 2) {
                // In game, painting is left entirely to the current screen.
                MenuManager.currentScreen.paint(graphics);
            }
        }
    }
    
    /**
     * Draws a dart around the selected item: the animated flight on its left and the tip on its
     * right, each vertically centred. selectedIndex must be a valid index into the menu's items.
     */
    public static void drawMenuCursor(final Graphics graphics, final Menu b) {
        final Vector items = b.items;
        final Rect bounds = ((MenuItem)items.elementAt(b.selectedIndex)).bounds;
        if (Sprite.clipDirty) {
            graphics.setClip(0, 0, Display.width << 1, Display.height << 1);
            Sprite.clipDirty = false;
        }
        // The gap between the item and each dart part is half the small font height.
        final int n = MenuManager.smallFont.getHeight() >> 1;
        // The integer part of the 16.16 animation position is used as the flight frame.
        final int frame = (GameMain.scrollOffset < 0) ? (-(-GameMain.scrollOffset >> 16)) : (GameMain.scrollOffset >> 16);
        GameMain.dartFlight.drawFrame(graphics, frame, bounds.x - GameMain.dartFlight.getFrameWidth(frame) - n, bounds.y + (bounds.height - GameMain.dartFlight.getFrameHeight(frame)) / 2 - 1);
        GameMain.dartTip.drawFrame(graphics, 0, bounds.x + bounds.width + n, bounds.y + (bounds.height - GameMain.dartTip.getFrameHeight(0)) / 2);
    }
    
    // Draws centred text with optional left (0x100) and right (0x200) arrows.
    public static void drawArrowedText(final Graphics graphics, final Font a, final String s, final int n, final int n2) {
        // Centres the string horizontally at y = n. The 0x100 bit draws the left arrow and the
        // 0x200 bit the right arrow, each 3 px from the text, vertically centred, with the frame
        // alternating on animToggle; 0x300 draws both.
        final short a3 = a.stringWidth(s);
        final short fontHeight = a.getHeight();
        final int n4 = Display.width - a3 >> 1;
        a.drawString(graphics, s, (short)n4, (short)n, Display.screenRect);
        final int n5 = n4 - GameMain.leftTri.getFrameWidth(0) - 3;
        final int n6 = n + (fontHeight - GameMain.leftTri.getFrameHeight(0) >> 1);
        if ((n2 & 0x100) > 0) {
            GameMain.leftTri.drawFrame(graphics, GameMain.animToggle ? 0 : 1, n5, n6);
        }
        final int n7 = n4 + a3 + 3;
        final int n8 = n + (fontHeight - GameMain.rightTri.getFrameHeight(0) >> 1);
        if ((n2 & 0x200) > 0) {
            GameMain.rightTri.drawFrame(graphics, GameMain.animToggle ? 0 : 1, n7, n8);
        }
    }
}
