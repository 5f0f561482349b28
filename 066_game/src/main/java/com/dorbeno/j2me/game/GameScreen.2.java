/*
 * Sets up the match screen's shared data and resources. The constructor reads the player and
 * checkout tables into static arrays by matching column headers, sizes the name column from the
 * longest surname, loads each image set and picks its sprites, then works out the layout rows from
 * sprite heights. It ends by calling initTextsAndMenus, which needs the descriptions array the
 * constructor has just filled, to build the localized texts and the pause, confirm, quit and cheat
 * menus. Nearly all state is static, so every instance shares the same data, sprites and menus,
 * and the menus keep the last instance created as their listener.
 */
package com.dorbeno.j2me.game;
import java.util.Random;
import java.util.Vector;

import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScreenUtil;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.res.Strings;
import com.dorbeno.j2me.lib.ui.core.Fonts;
import com.dorbeno.j2me.lib.ui.core.Menu;
import com.dorbeno.j2me.lib.ui.core.Screen;
import com.dorbeno.j2me.lib.ui.core.TextPanel;
import com.dorbeno.j2me.lib.ui.menu.InputState;
import com.dorbeno.j2me.lib.ui.menu.MenuListener;
import com.dorbeno.j2me.lib.ui.text.TextLabel;

/**
 * Implements MenuListener so that the constructor can set this screen as the listener of its four
 * menus.
 */
public class GameScreen extends Screen implements MenuListener {
    /**
     * Starts at -1, before any state has been set.
     */
    public int state = -1;
    public static int frameCounter2 = 0;
    /**
     * Both this flag and assetsLoaded are still false when the constructor tests them.
     */
    public boolean busy = false;
    private boolean assetsLoaded = false;
    private boolean animating = false;
    private static Rect screenRect;
    /**
     * Starts as an empty rectangle; it is static, so every instance shares it.
     */
    private static Rect drawRect = new Rect(0, 0, 0, 0);
    private static Rect clipRect = new Rect(0, 0, 0, 0);
    private static int headerHeight;
    private static int areaWidth;
    private static int scoreboardY;
    private static int footerY;
    private static int boardScale;
    private static int currentScale;
    private static int targetScale;
    /**
     * The menus and their items are static and created once, when the class loads;
     * initTextsAndMenus clears and refills them on each call. Title items are built with false and
     * option items with true.
     */
    private static Menu pauseMenu = new Menu();
    private static InputState pauseTitleItem = new InputState(false);
    private static InputState pauseLastOption = new InputState(true);
    private static InputState pauseFirstOption = new InputState(true);
    private static InputState pauseSecondOption = new InputState(true);
    private static InputState pauseThirdOption = new InputState(true);
    private static Menu confirmMenu = new Menu();
    private static InputState confirmTitleItem = new InputState(false);
    private static InputState confirmFirstOption = new InputState(true);
    private static InputState confirmSecondOption = new InputState(true);
    private static Menu quitMenu = new Menu();
    private static InputState quitTitleItem = new InputState(false);
    private static InputState quitFirstOption = new InputState(true);
    private static InputState quitSecondOption = new InputState(true);
    private static Menu cheatMenu = new Menu();
    private static InputState cheatsTitleItem = new InputState(false);
    private static InputState toggleFpsItem = new InputState(true);
    private static InputState winLegItem = new InputState(true);
    /**
     * These tables are null until a GameScreen is constructed. Each one is filled from the column
     * whose header matches in the player or checkout table.
     */
    public static String[] forenames = null;
    public static String[] surnames = null;
    public static String[] displayNames = null;
    private static String[] nicknames = null;
    private static String[] descriptions = null;
    public static byte[] skillData = null;
    public static byte[] checkoutScores = null;
    /**
     * Holds one byte array per dart of a checkout, indexes 0 to 2, filled from the DartOne,
     * DartTwo and DartThree columns.
     */
    public static byte[][] dartData = new byte[3][];
    public static byte[] numDartsData = null;
    private static ImageSet gameImages;
    private static ImageSet commentatorImages;
    private static ImageSet dartboardImages;
    private static ImageSet pubDartboardImages;
    private static ImageSet trophyImages;
    private static ImageSet montageImages;
    private static ImageSet dartImages;
    private static ImageSet fadeImages;
    public static Sprite boardBacking;
    public static Sprite dartboardImage;
    public static Sprite pubDartboardImage;
    private static Sprite trophyImage;
    public static Sprite headerBackground;
    private static Sprite fadeDownImage;
    private static Sprite fadeUpImage;
    private static Sprite fadeUpRedImage;
    private static Sprite fadeUpBlueImage;
    public static Sprite dartImage;
    public static Sprite dartInBoardImage;
    public static Sprite throwingArmImage;
    private static Sprite aimingArmImage;
    private static Sprite armNeutralImage;
    private static Sprite celebrationArmImage;
    private static Sprite armDisappointmentImage;
    private static Sprite armLeftImage;
    public static Sprite scoreboardLeftFill;
    public static Sprite scoreboardPartition;
    public static Sprite scoreboardRightFill;
    public static Sprite scoreboardHeader;
    private static TextPanel textPanel;
    private static Sprite commentatorImage;
    private static Sprite montageImage;
    private static Random random = new Random();
    /**
     * This default is replaced in the constructor by the measured width of the longest surname.
     */
    private static int nameColumnWidth = ScreenUtil.scale(100);

    /**
     * Reduces the absolute value of a random int modulo the span size, then shifts it up by min.
     * For example, min 1 and max 6 give a span of 6, remainders 0 to 5, and results 1 to 6. It
     * needs max >= min, or the divisor is zero or negative.
     */
    public static int randomInRange(int min, int max) {
        return Math.abs(random.nextInt()) % ((max - min) + 1) + min;
    }

    public GameScreen() {
        screenRect = ScreenUtil.screenBounds;
        Vector stringVector = new Vector();
        // Each header string at position i selects the data column read from stringVector at the
        // same index i.
        String[] strings = loadTable("/players_en.bin", stringVector);
        int i;
        for(i = 0; i < strings.length; ++i) {
            if(strings[i].compareTo("Forename") == 0) {
                forenames = getStringArray(stringVector, i);
            } else if(strings[i].compareTo("Surname") == 0) {
                surnames = getStringArray(stringVector, i);
            } else if(strings[i].compareTo("Displayname") == 0) {
                displayNames = getStringArray(stringVector, i);
            } else if(strings[i].compareTo("ShortDisplayname") == 0) {
                // The short display names column is read, but its result is not kept.
                getStringArray(stringVector, i);
            } else if(strings[i].compareTo("Nickname") == 0) {
                nicknames = getStringArray(stringVector, i);
            } else if(strings[i].compareTo("Skill") == 0) {
                skillData = getByteArray(stringVector, i);
            } else if(strings[i].compareTo("Description") == 0) {
                descriptions = getStringArray(stringVector, i);
            }
        }

        // the longest surname sets the width of the name column
        int stringLength = 0;
        int longestIndex = 0;
        for(int j = 0; j < surnames.length; ++j) {
            if(stringLength < surnames[j].length()) {
                stringLength = surnames[j].length();
                longestIndex = j;
            }
        }

        // The surname is padded with an X on each side, so the column holds the widest name plus
        // two characters of margin. For example, "Taylor" is measured as "XTaylorX".
        nameColumnWidth = Fonts.normalFont.stringWidth("X" + surnames[longestIndex] + "X");
        // Empties the vector so that the same vector can be reused for the checkout table.
        stringVector.removeAllElements();
        strings = loadTable("/checkouts.bin", stringVector);

        for(i = 0; i < strings.length; ++i) {
            if(strings[i].compareTo("Score") == 0) {
                checkoutScores = getByteArray(stringVector, i);
            } else if(strings[i].compareTo("DartOne") == 0) {
                dartData[0] = getByteArray(stringVector, i);
            } else if(strings[i].compareTo("DartTwo") == 0) {
                dartData[1] = getByteArray(stringVector, i);
            } else if(strings[i].compareTo("DartThree") == 0) {
                dartData[2] = getByteArray(stringVector, i);
            } else if(strings[i].compareTo("NumDarts") == 0) {
                numDartsData = getByteArray(stringVector, i);
            }
        }

        textPanel = new TextPanel();
        textPanel.text.maxLines = 3;
        // Lines are set 2 pixels closer together than the font height, so three lines fit more
        // tightly.
        textPanel.text.lineSpacing = Fonts.normalFont.height() - 2;
        textPanel.bounds.height = (short)ScreenUtil.scaleHeight(Fonts.normalFont.height() * 5 * 2);
        // The panel is 6 pixels narrower than the screen.
        textPanel.bounds.width = (short)(ScreenUtil.width - 6);

        // Each image set is loaded once and its sprites are fetched by name into static fields, so
        // every instance draws from the same images.
        gameImages = new ImageSet("/game.is", false);
        commentatorImage = (commentatorImages = new ImageSet("/sidwaddell.is", false)).getSprite("sid-waddell");
        boardBacking = gameImages.getSprite("db-backing");
        dartboardImage = (dartboardImages = new ImageSet("/dartboard.is", false)).getSprite("dartboard");
        montageImage = (montageImages = new ImageSet("/montage.is", false)).getSprite("montage");

        pubDartboardImage = (pubDartboardImages = new ImageSet("/dartboardpub.is", false))
               .getSprite("dartboard-pub");
        trophyImage = (trophyImages = new ImageSet("/trophies.is", false)).getSprite("trophy");
        headerBackground = gameImages.getSprite("header-background");
        scoreboardLeftFill = gameImages.getSprite("scoreboard-left-fill");
        scoreboardPartition = gameImages.getSprite("scoreboard-partition");
        scoreboardRightFill = gameImages.getSprite("scoreboard-right-fill");
        scoreboardHeader = gameImages.getSprite("scoreboard-header");
        fadeDownImage = (fadeImages = new ImageSet("/fades.is", false)).getSprite("fade-down");
        fadeUpImage = fadeImages.getSprite("fade-up");
        fadeUpRedImage = fadeImages.getSprite("fade-up-red");
        fadeUpBlueImage = fadeImages.getSprite("fade-up-blue");
        dartImage = (dartImages = new ImageSet("/darts.is", false)).getSprite("dart");
        dartInBoardImage = dartImages.getSprite("dart-in-board");
        throwingArmImage = dartImages.getSprite("throwing-arm");
        aimingArmImage = dartImages.getSprite("aiming-arm");
        armNeutralImage = dartImages.getSprite("arm-neutral");
        celebrationArmImage = dartImages.getSprite("celebration-arm");
        armDisappointmentImage = dartImages.getSprite("arm-disappointment");
        armLeftImage = dartImages.getSprite("arm-left");

        headerHeight = headerBackground.frameHeight(0);
        areaWidth = ScreenUtil.width;
        // The scoreboard sits above two rows of left fill, one header and the footer bar. For
        // example, on a 320-pixel screen with fill 20, header 15 and footer 25, it gives 320 - (40
        // + 15 + 25) = 240.
        scoreboardY = ScreenUtil.height - ((scoreboardLeftFill.frameHeight(0) << 1) + scoreboardHeader.frameHeight(0) + Hud.footerBar.frameHeight(0));
        // The footer bar sits on the bottom edge, so with the same numbers footerY is 295.
        footerY = ScreenUtil.height - Hud.footerBar.frameHeight(0);
        boardScale = 65536;
        setValueImmediately(43690);
        targetScale = 65536;
        // A new instance still has busy and assetsLoaded false, so updatePhysics always runs here.
        if(!this.busy && !this.assetsLoaded) {
            updatePhysics();
        }

        // The menus are static, so a later instance takes over as the listener of all four.
        pauseMenu.listener = this;
        confirmMenu.listener = this;
        cheatMenu.listener = this;
        quitMenu.listener = this;

        // This must follow the player table load, because it reads descriptions.
        initTextsAndMenus();
    }

    /**
     * Builds the localized texts and the four menus from the Strings table. It depends on
     * descriptions already being loaded, and can be called again because each menu is cleared
     * before its items are added.
     */
    public static void initTextsAndMenus() {
        String replacementR1 = "" + Strings.get(89) + "";
        String replacementR2 = "" + Strings.get(90) + "";
        String replacementR3 = "" + Strings.get(91) + "";
        String replacementR4 = "" + Strings.get(92) + "";
        String replacementR5 = "" + Strings.get(93) + "";

        // fill the R5..R1 placeholders of each description with the localized texts
        descriptionTexts = new String[descriptions.length];
        String placeholder = null;
        int index;
        for(int i = 0; i < descriptions.length; ++i) {
            descriptionTexts[i] = descriptions[i];
            placeholder = "R5";
            index = descriptionTexts[i].indexOf(placeholder);
            // Keeps the text before the placeholder, inserts the replacement, then keeps the text
            // after the two-character placeholder. For example, "a R5 b" finds index 2 and becomes
            // "a " + replacement + " b".
            descriptionTexts[i] = descriptionTexts[i].substring(0, index) + replacementR5 + descriptionTexts[i].substring(index + placeholder.length(), descriptionTexts[i].length());
            placeholder = "R4";
            index = descriptionTexts[i].indexOf(placeholder);
            descriptionTexts[i] = descriptionTexts[i].substring(0, index) + replacementR4 + descriptionTexts[i].substring(index + placeholder.length(), descriptionTexts[i].length());
            placeholder = "R3";
            index = descriptionTexts[i].indexOf(placeholder);
            descriptionTexts[i] = descriptionTexts[i].substring(0, index) + replacementR3 + descriptionTexts[i].substring(index + placeholder.length(), descriptionTexts[i].length());
            placeholder = "R2";
            index = descriptionTexts[i].indexOf(placeholder);
            descriptionTexts[i] = descriptionTexts[i].substring(0, index) + replacementR2 + descriptionTexts[i].substring(index + placeholder.length(), descriptionTexts[i].length());
            placeholder = "R1";
            index = descriptionTexts[i].indexOf(placeholder);
            descriptionTexts[i] = descriptionTexts[i].substring(0, index) + replacementR1 + descriptionTexts[i].substring(index + placeholder.length(), descriptionTexts[i].length());
        }

        columnOneTexts[0] = "" + Strings.get(71) + "";
        columnOneTexts[1] = "" + Strings.get(74) + "";
        columnOneTexts[2] = "" + Strings.get(77) + "";
        columnOneTexts[3] = "" + Strings.get(80) + "";
        columnTwoTexts[0] = "" + Strings.get(72) + "";
        columnTwoTexts[1] = "" + Strings.get(75) + "";
        columnTwoTexts[2] = "" + Strings.get(78) + "";
        columnTwoTexts[3] = "" + Strings.get(81) + "";
        columnThreeTexts[0] = "" + Strings.get(73) + "";
        columnThreeTexts[1] = "" + Strings.get(76) + "";
        columnThreeTexts[2] = "" + Strings.get(79) + "";
        columnThreeTexts[3] = "" + Strings.get(82) + "";
        extraTexts[0] = "" + Strings.get(84) + "";
        extraTexts[1] = "" + Strings.get(85) + "";
        extraTexts[2] = "" + Strings.get(86) + "";
        extraTexts[3] = "" + Strings.get(87) + "";
        // These suffixes carry a leading space so that they can be appended straight after another
        // word.
        spacedSuffixes[0] = " " + Strings.get(141) + "";
        spacedSuffixes[1] = " " + Strings.get(142) + "";
        spacedSuffixes[2] = " " + Strings.get(143) + "";
        leadingTexts[0] = "" + Strings.get(144) + "";
        leadingTexts[1] = "" + Strings.get(145) + "";
        leadingTexts[2] = "" + Strings.get(146) + "";
        middleTexts[0] = "" + Strings.get(147) + "";
        middleTexts[1] = "" + Strings.get(148) + "";
        middleTexts[2] = "" + Strings.get(149) + "";
        trailingTexts[0] = "" + Strings.get(150) + "";
        trailingTexts[1] = "" + Strings.get(151) + "";
        trailingTexts[2] = "" + Strings.get(152) + "";

        pauseTitleItem.label = new TextLabel(Fonts.titleFont, "" + Strings.get(166) + "");
        pauseFirstOption.label = new TextLabel(Fonts.normalFont, "" + Strings.get(167) + "");
        pauseSecondOption.label = new TextLabel(Fonts.normalFont, "" + Strings.get(168) + "");
        pauseThirdOption.label = new TextLabel(Fonts.normalFont, "" + Strings.get(169) + "");
        pauseLastOption.label = new TextLabel(Fonts.normalFont, "" + Strings.get(170) + "");

        pauseMenu.bounds.width = (short)ScreenUtil.width;
        pauseMenu.bounds.x = 0;
        // The pause menu is given seven normal lines plus one title line.
        pauseMenu.bounds.height = (short)(Fonts.normalFont.height() * 7 + Fonts.titleFont.height());
        // Subtraction binds tighter than the shift, so this centers the menu vertically. For
        // example, a 320-pixel screen and a 140-pixel menu give y = 90.
        pauseMenu.bounds.y = (short)(ScreenUtil.height - pauseMenu.bounds.height >> 1);
        pauseMenu.clear();
        pauseMenu.add(pauseTitleItem);
        pauseMenu.add(pauseFirstOption);
        pauseMenu.add(pauseSecondOption);
        pauseMenu.add(pauseThirdOption);
        pauseMenu.add(pauseLastOption);
        // The third pause option is disabled again each time the menus are rebuilt.
        pauseThirdOption.enabled = false;
        // Layout runs only after the bounds and items are set, and refresh follows it.
        pauseMenu.layout();
        pauseMenu.refresh();

        // The confirm and quit menus use the same two option strings, 174 and 175, and the same
        // height of four lines plus a title.
        confirmTitleItem.label = new TextLabel(Fonts.titleFont, "" + Strings.get(173) + "");
        confirmFirstOption.label = new TextLabel(Fonts.normalFont, "" + Strings.get(174) + "");
        confirmSecondOption.label = new TextLabel(Fonts.normalFont, "" + Strings.get(175) + "");

        confirmMenu.clear();
        confirmMenu.add(confirmTitleItem);
        confirmMenu.add(confirmFirstOption);
        confirmMenu.add(confirmSecondOption);
        confirmMenu.bounds.width = (short)ScreenUtil.width;
        confirmMenu.bounds.x = 0;
        confirmMenu.bounds.height = (short)((Fonts.normalFont.height() << 2) + Fonts.titleFont.height());
        confirmMenu.bounds.y = (short)(ScreenUtil.height - confirmMenu.bounds.height >> 1);
        confirmMenu.layout();
        confirmMenu.refresh();

        quitTitleItem.label = new TextLabel(Fonts.titleFont, "" + Strings.get(9) + "");
        quitFirstOption.label = new TextLabel(Fonts.normalFont, "" + Strings.get(174) + "");
        quitSecondOption.label = new TextLabel(Fonts.normalFont, "" + Strings.get(175) + "");

        quitMenu.clear();
        quitMenu.add(quitTitleItem);
        quitMenu.add(quitFirstOption);
        quitMenu.add(quitSecondOption);
        quitMenu.bounds.width = (short)ScreenUtil.width;
        quitMenu.bounds.x = 0;
        quitMenu.bounds.height = (short)((Fonts.normalFont.height() << 2) + Fonts.titleFont.height());
        quitMenu.bounds.y = (short)(ScreenUtil.height - quitMenu.bounds.height >> 1);
        quitMenu.layout();
        quitMenu.refresh();

        // The cheat labels are fixed English text and do not come from the Strings table.
        cheatsTitleItem.label = new TextLabel(Fonts.titleFont, "CHEATS");
        toggleFpsItem.label = new TextLabel(Fonts.normalFont, "TOGGLE FPS");
        winLegItem.label = new TextLabel(Fonts.normalFont, "WIN LEG");
        winSetItem.label = new TextLabel(Fonts.normalFont, "WIN SET");
        winMatchItem.label = new TextLabel(Fonts.normalFont, "WIN MATCH");
        unlockAllItem.label = new TextLabel(Fonts.normalFont, "UNLOCK ALL TOURNAMENTS");

        cheatMenu.clear();
        cheatMenu.add(cheatsTitleItem);
        cheatMenu.add(toggleFpsItem);
        cheatMenu.add(winLegItem);
        cheatMenu.add(winSetItem);
        cheatMenu.add(winMatchItem);
        cheatMenu.add(unlockAllItem);
        cheatMenu.bounds.width = (short)ScreenUtil.width;
        cheatMenu.bounds.x = 0;
        // Eleven normal lines plus a title give room for the five cheat options under the title.
        cheatMenu.bounds.height = (short)(Fonts.normalFont.height() * 11 + Fonts.titleFont.height());
        cheatMenu.bounds.y = (short)(ScreenUtil.height - cheatMenu.bounds.height >> 1);
        cheatMenu.layout();
        cheatMenu.refresh();
    }

}
