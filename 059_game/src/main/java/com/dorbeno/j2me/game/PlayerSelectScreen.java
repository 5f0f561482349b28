/*
 * Shows the pre-match opponent screen: on entry it draws a random opponent from the range of
 * profile indices for the current level and fills two side-by-side text panels with that
 * opponent's details. Static parallel tables, indexed alike from 0 to 33, hold names, profile
 * facts and five raw attributes per entry. The public static lookups scale an attribute by
 * difficulty or find an entry by name. The static flag active is set only after onEnter has built
 * the text, and paint does nothing until then. handleInput starts the match or goes back.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.device.Device;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.menu.Menu;
import com.dorbeno.j2me.lib.ui.menu.MenuScreen;
import com.dorbeno.j2me.lib.ui.menu.TextPanel;
import com.dorbeno.j2me.lib.ui.widget.Label;

import javax.microedition.lcdui.Graphics;

public final class PlayerSelectScreen extends MenuScreen {

    /**
     * Static, so it is shared by every instance; cleared again in onExit.
     */
    private static boolean active = false;

    private Label nameDisplay;
    private TextPanel infoPanel;
    private TextPanel statsPanel;

    /**
     * Static, so the opponent chosen on the last entry stays readable by paint and handleInput.
     */
    private static int currentIndex = 0;
    /**
     * Both arrays are indexed by GameState.level, so level must be 0 to 3; level 0 gives indices
     * 25 to 33, level 1 gives 17 to 24, level 2 gives 9 to 16 and level 3 gives 3 to 8, which
     * skips entries 0 to 2.
     */
    private static int[] categoryStart = {25, 17, 9, 3};
    private static int[] categoryCount = {9, 8, 8, 6};

    public static final String[] fullNames = {
            "Player", "REFEREE", "COMMENTATOR",
            "Ronnie O'Sullivan", "Stephen Maguire", "Shaun Murphy",
            "John Higgins", "Allister Carter", "Ryan Day",
            "Mark Selby", "Marco Fu", "Neil Robertson",
            "Stephen Hendry", "Mark Allen", "Joe Perry",
            "Ding Junhui", "Peter Ebdon", "Mark Williams",
            "Mark King", "Barry Hawkins", "Jamie Cope",
            "Dave Harold", "Ricky Walden", "Stuart Bingham",
            "Joe Swail", "Steve Davis", "Michael Holt",
            "Stephen Lee", "Matthew Stevens", "Liang Wenbo",
            "Graeme Dott", "Nigel Bond", "Judd Trump",
            "Ferhal O'Brien"
    };

    public static final String[] shortNames = {
            "PLAYER", "REF", "COMMENTATOR",
            "O'Sullivan", "Maguire", "Murphy",
            "Higgins", "Carter", "Day",
            "Selby", "Fu", "Robertson",
            "Hendry", "Allen", "Perry",
            "Junhui", "Ebdon", "Williams",
            "King", "Hawkins", "Cope",
            "Harold", "Walden", "Bingham",
            "Swail", "Davis", "Holt",
            "Lee", "Stevens", "Wenbo",
            "Dott", "Bond", "Trump",
            "O'Brien"
    };

    /**
     * Every table from here down must keep one entry per index in fullNames, since onEnter reads
     * all of them with the same index.
     */
    private static int[] rankings = {
            0, 0, 0, 1, 2, 3, 1, 5, 6, 4, 8, 2,
            1, 11, 12, 9, 3, 1, 11, 12, 17, 11,
            20, 21, 10, 1, 21, 5, 4, 27, 28, 5, 27, 9
    };

    private static String[] birthYears = {
            "Player", "Ref", "Com",
            "1975", "1981", "1982", "1975", "1979", "1980", "1983",
            "1978", "1982", "1969", "1986", "1974", "1987", "1970",
            "1975", "1974", "1979", "1985", "1966", "1982", "1976",
            "1969", "1957", "1978", "1974", "1977", "1987", "1977",
            "1965", "1989", "1972"
    };

    private static String[] nationalities = {
            "", "", "", "ENGLAND", "SCOTLAND", "ENGLAND", "SCOTLAND",
            "ENGLAND", "WALES", "ENGLAND", "HONG KONG", "AUSTRALIA",
            "SCOTLAND", "N.IRELAND", "ENGLAND", "CHINA", "ENGLAND",
            "WALES", "ENGLAND", "ENGLAND", "ENGLAND", "ENGLAND",
            "ENGLAND", "ENGLAND", "N.IRELAND", "ENGLAND", "ENGLAND",
            "ENGLAND", "WALES", "CHINA", "SCOTLAND", "ENGLAND",
            "ENGLAND", "IRELAND"
    };

    private static int[] proYears = {
            0, 0, 0, 1992, 1998, 1998, 1992, 1996, 1999, 1999, 1998,
            1998, 1985, 2005, 1991, 2003, 1991, 1992, 1991, 1996,
            2001, 1991, 2000, 1995, 1991, 1978, 1996, 1992, 1994,
            2005, 1994, 1989, 2005, 1991
    };

    private static String[] maxBreaks = {
            "", "", "", "147", "147", "147", "147", "147", "145",
            "147", "147", "147", "147", "146", "145", "147", "147",
            "147", "146", "145", "147", "143", "141", "147", "142",
            "147", "145", "145", "145", "147", "147", "140", "144", "143"
    };

    /**
     * Five columns per row; scaledAttribute and getAttribute take the column as attr.
     */
    private static int[][] rawAttributes = {
            {100, 100, 100, 100, 0},  // PLAYER
            {0,0,0,0,0},              // REFEREE
            {0,0,0,0,0},              // COMMENTATOR
            {75,85,85,85,90},         // O Sullivan
            {70,80,80,80,85},         // Maguire
            {65,75,75,75,80},         // Murphy
            {60,70,70,70,70},         // Higgins
            {55,65,65,65,65},         // Carter
            {50,60,60,60,60},         // Day
            {50,55,55,55,60},         // Selby
            {40,50,50,50,40},         // Fu
            {40,55,55,55,40},         // Robertson
            {40,55,55,55,40},         // Hendry
            {40,55,55,55,40},         // Allen
            {40,55,55,55,40},         // Perry
            {40,55,55,55,40},         // Ding
            {40,55,55,55,40},         // Ebdon
            {40,55,55,55,40},         // Williams
            {40,55,55,55,40},         // King
            {40,55,55,55,40},         // Hawkins
            {40,55,55,55,40},         // Cope
            {40,55,55,55,40},         // Harold
            {40,55,55,55,40},         // Walden
            {40,55,55,55,40},         // Bingham
            {40,55,55,55,40},         // Swail
            {40,55,55,55,40},         // Davis
            {40,55,55,55,40},         // Holt
            {40,55,55,55,40},         // Lee
            {40,55,55,55,40},         // Stevens
            {40,55,55,55,40},         // Wenbo
            {40,55,55,55,40},         // Dott
            {40,55,55,55,40},         // Bond
            {40,55,55,55,40},         // Trump
            {40,55,55,55,40},         // O Brien
    };

    // entry fixed-point scales (0.4, 0.6, 0.8, 1.0) in Q16.16
    private static final int[] fixedScales = {26214, 39321, 52428, 65536};

    /**
     * Rebuilt from empty on each onEnter so the text does not pile up across visits.
     */
    private static String statsText = "";
    private static String labelsText = "";

    /**
     * Shifts the raw value into Q16.16, multiplies it by the difficulty scale in 64-bit, then
     * drops the fraction, truncating toward zero. For example, a raw 85 at difficulty 2 becomes
     * 52428 * 85 = 4456380, and shifting right by 16 gives 67, not 68; difficulty 3 returns 85
     * unchanged.
     */
    public static int scaledAttribute(int index, int attr, int difficulty) {
        int base = rawAttributes[index][attr] << 16;
        if (attr < 5) {
            // multiply base (0-100) by scale to compute scaled percentage
            int scaled = ((fixedScales[difficulty] ^ base) & 0x8000000) != 0
                    ? -(int) ((long) -fixedScales[difficulty] * base >> 16)
                    : (int) ((long) fixedScales[difficulty] * base >> 16);
            return (scaled < 0) ? -(-scaled >> 16) : scaled >> 16;
        } else {
            return rawAttributes[index][attr];
        }
    }

    /**
     * Returns the unscaled table value, with no difficulty applied.
     */
    public static int getAttribute(int index, int attr) {
        return rawAttributes[index][attr];
    }

    /**
     * Case-insensitive prefix test: the name only has to begin with a short name, and the first
     * table entry that fits wins. For example, "hendry" gives 12. If nothing matches, the result
     * falls back to 0, and a null name throws.
     */
    public static int findIndexByName(String name) {
        for (int i = 0; i < 34; ++i) {
            if (name.regionMatches(true, 0, shortNames[i], 0, shortNames[i].length())) {
                return i;
            }
        }
        return 0;
    }


    /**
     * Passing -1 draws a random index inside the current level's range; otherwise it steps to the
     * next index in that range and returns -1 once it passes the last one. For example, at level
     * 3, 8 gives -1.
     */
    private static int nextIndex(int current) {
        if (current == -1) {
            int rand = GameState.randomInt(0, categoryCount[GameState.level] - 1);
            return categoryStart[GameState.level] + rand;
        } else {
            if (current + 1 < categoryStart[GameState.level] + categoryCount[GameState.level]) {
                return current + 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * The four setupItem calls configure the menu slots reserved by super(4).
     */
    public PlayerSelectScreen() {
        super(4);
        BitmapFont font = Menu.bodyFont;
        String title = "" + Strings.get(136) + "";
        new Label(Menu.bodyFont, title);

        // Starts with the last chosen index; onEnter replaces it with the full name.
        nameDisplay = new Label(font, shortNames[currentIndex]);
        infoPanel = new TextPanel();
        statsPanel = new TextPanel();
        infoPanel.align = 768;
        statsPanel.align = 256;

        setupItem(0, 1, -1, 0);
        setupItem(1, 1, -1, 0);
        setupItem(2, 1, 1, 0);
        setupItem(3, 3, 4, 0);
    }

    public final void onEnter() {
        // Also stored in GameState so the match uses the same opponent shown here.
        GameState.opponentIndex = currentIndex = nextIndex(-1);
        int idx = currentIndex;

        nameDisplay.setText(fullNames[idx]);
        BitmapFont panelFont = Menu.panelFont;
        infoPanel.clear();
        labelsText = "";
        // The five labels and the five values built below share line order and count, so each
        // value sits beside its label in the two panels.
        String txt = labelsText = labelsText + "" + Strings.get(144) + ":\n"
                + "" + Strings.get(145) + ":\n"
                + "" + Strings.get(146) + ":\n"
                + "" + Strings.get(147) + ":\n"
                + "" + Strings.get(148) + ":\n";
        infoPanel.setText(panelFont, txt);
        infoPanel.layout();
        statsPanel.clear();
        statsText = "";
        String val = statsText = statsText + rankings[idx] + "\n"
                + birthYears[idx] + "\n"
                + nationalities[idx] + "\n"
                + proYears[idx] + "\n"
                + maxBreaks[idx] + "\n";
        statsPanel.setText(panelFont, val);
        statsPanel.layout();

        onHide();
        onHide();

        nextIndex(currentIndex);
        // Defaults the breaking player to 1 only when none is set yet and the match type is 0.
        if (GameData.breakingPlayer == -1 && GameData.matchType == 0) {
            GameData.breakingPlayer = 1;
        }
        super.onEnter();
        // Set last, so paint never draws before the panels have their text.
        active = true;
    }

    public final void onExit() {
        active = false;
        super.onExit();
    }

    public final void onHide() {
        super.onHide();
        String msg = "" + Strings.get(142) + "";
    }

    private int flashPhase = 0;
    private int flashTimer = 200;

    public final void paint(Graphics g) {
        if (!active) return;
        // Counts down by frame time; adding 200 rather than resetting keeps any overshoot, so the
        // phase still flips every 200 time units on average.
        flashTimer -= Application.deltaTime;
        if (flashTimer < 0) {
            flashTimer += 200;
            flashPhase = 1 - flashPhase;
        }

        int sw = Device.width;
        int sh = Device.height;

        super.paint(g);

        // Subtraction binds tighter than shift, so sw - w >> 1 centres the text; for example, with
        // sw 240 and w 100 it draws at x = 70.
        int w = Menu.titleFont.stringWidth("" + Strings.get(136) + "");
        int y = Device.scale(3);
        Menu.titleFont.drawString(g, "" + Strings.get(136) + "", sw - w >> 1, y, Device.textAnchor);

        int w2 = Menu.titleFont.stringWidth("" + Strings.get(137) + "");
        Menu.titleFont.drawString(g, "" + Strings.get(137) + "", sw - w2 >> 1, y + Menu.titleFont.height(), Device.textAnchor);

        // The body block starts a quarter of the way down the screen, whatever the height of the
        // title.
        y = sh >> 2;
        BitmapFont font = Menu.bodyFont;
        int h = font.height();
        int nameWidth = font.stringWidth(fullNames[0]);
        font.drawString(g, fullNames[0], sw - nameWidth >> 1, y, Device.textAnchor);
        y += h + Device.scale(5);

        nameWidth = font.stringWidth("" + Strings.get(73) + "");
        font.drawString(g, "" + Strings.get(73) + "", sw - nameWidth >> 1, y, Device.textAnchor);
        y += h + Device.scale(5);

        nameWidth = font.stringWidth(shortNames[currentIndex]);
        font.drawString(g, shortNames[currentIndex], sw - nameWidth >> 1, y, Device.textAnchor);
        // Leaves a blank line before the left-aligned settings lines, which are spaced one and a
        // half lines apart.
        y += h << 1;

        int lh2 = h >> 1;
        String modeStr = "" + Strings.get(35) + "" + " : " + GameData.levelName(GameState.level);
        font.drawString(g, modeStr, 5, y, Device.textAnchor);
        y += h + lh2;

        String diffStr = "" + Strings.get(66) + "" + " : " + GameScreen.difficulty;
        font.drawString(g, diffStr, 5, y, Device.textAnchor);
        y += h + lh2;

        String mode = GameScreen.formatMode(0, GameScreen.currentMode);
        font.drawString(g, mode, 5, y, Device.textAnchor);
    }

    /**
     * Responds only while the menu is in state 1; the start key fixes the match stage and the
     * opponent before the game starts.
     */
    public final void handleInput() {
        int state = Menu.state;
        if (state != 1) return;

        if (Device.isKeyPressed(32784)) {
            int idx = currentIndex;
            GameState.matchStage = 0;
            GameState.setOpponent(idx);
            GameData.startGame();
        }

        if (Device.isKeyPressed(65536)) {
            ((Menu) GameData.currentMenu).goBack(true);
        }
    }
}
