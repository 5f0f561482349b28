/*
 * Runs a darts match screen as a Widget. The constructor reads player and checkout tables from
 * binary CSV resources, creates the sprite sheets and builds four overlay menus through loadTexts.
 * Each frame, update() advances a numeric state machine and paint() draws what that state selects.
 * In the match states, drawGame lays out header, board and footer rectangles through computeLayout
 * and hands the board area to the active player object. Header messages go through showText, which
 * stamps a start and end tick on the shared clock; drawGame scrolls or flashes the message and
 * clears it once the end tick has passed. Much of the data sits in public static fields that other
 * classes read directly, so the last constructed instance defines it for everyone.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Display;
import com.dorbeno.j2me.lib.gfx.Gradient;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.locale.Strings;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.ui.menu.MenuItem;
import com.dorbeno.j2me.lib.ui.menu.MenuListener;
import com.dorbeno.j2me.lib.ui.text.Label;
import com.dorbeno.j2me.lib.ui.widget.Menu;
import com.dorbeno.j2me.lib.ui.widget.TextPanel;
import com.dorbeno.j2me.lib.ui.widget.UiManager;
import com.dorbeno.j2me.lib.ui.widget.Widget;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the MenuListener for all four overlay menus, so every menu item selection arrives in
 * onPanelToggle.
 */
public class GameScreen
extends Widget
implements MenuListener {
    /**
     * Current screen state, -1 until the first changeState. Both update() and paint() switch on
     * it. States 0, 1 and 9 suppress the pause key and the soft-key labels.
     */
    public int state = -1;
    /**
     * Accumulates Application.frameTime since the last changeState, which resets it to 0.
     */
    private int stateTime = 0;
    /**
     * changeState sets this to -1 in every case. With that value the "stateTime > stateTimeLimit"
     * tests in paint hold from the first frame, and "clock - stateTimeLimit" equals clock + 1.
     */
    private int stateTimeLimit = 0;
    /**
     * Sub-step inside state 3, stepping 0 to 1 to 2 while turnCount is 0. changeState resets it to
     * 0. update() and paint() also read it to decide which player gets the power-meter key and
     * which soft keys are drawn.
     */
    public static int phase = 0;
    /**
     * Shared tick counter that update() advances by frameTime. It restarts at 0 on entering state
     * 3 and again when player1 finishes its intro step. showText stamps its start and end ticks on
     * this clock, so those stamps are only meaningful relative to it.
     */
    private static int clock = 0;
    /**
     * While true, update() only forwards input to one menu and skips all game logic. drawGame also
     * stops recomputing the layout.
     */
    public boolean overlayOpen = false;
    private boolean pendingResult = false;
    /**
     * These three flags pick which menu owns the overlay, tested in a fixed order: showingSummary
     * first (cheatsPanel), then inPreview (matchPanel), then showingHelp (optionsPanel), otherwise
     * menuPanel. update() and paint() use the same order, so the panel that receives input is the
     * one that is drawn.
     */
    private boolean inPreview = false;
    private boolean showingSummary = false;
    private boolean showingHelp = false;
    /**
     * Holds the Display.clip reference taken in the constructor and is passed to every font draw
     * call.
     */
    private static Rect clipRect;
    /**
     * The rectangles below are filled in by computeLayout. fullRect is the header strip across the
     * top, boardRect the play area under it, cursorRect the strip to the right of the board, and
     * panelRect the band above the menu bar.
     */
    private static Rect fullRect = new Rect(0, 0, 0, 0);
    public static Rect boardRect = new Rect(0, 0, 0, 0);
    private static Rect cursorRect = new Rect(0, 0, 0, 0);
    /**
     * Reassigned by computeLayout to refer to panelRect, footerRect or footerAltRect. Because it
     * shares that object, later layout passes move it along with its target.
     */
    public static Rect highlightRect = new Rect(0, 0, 0, 0);
    private static Rect panelRect = new Rect(0, 0, 0, 0);
    private static Rect footerRect = new Rect(0, 0, 0, 0);
    private static Rect footerAltRect = new Rect(0, 0, 0, 0);
    /**
     * Cached in the constructor from sprite heights and the display size. computeLayout scales
     * them every frame.
     */
    private static int headerHeight;
    private static int screenWidth;
    private static int footerTop;
    private static int bottomY;
    /**
     * 16.16 fixed-point multipliers (65536 means 1.0) for the header height (X), board width (Y)
     * and footer band height (Z).
     */
    private static int scaleX;
    private static int scaleY;
    private static int scaleZ;
    private static int targetScale;
    private static int scaleStep;
    /**
     * Static menus shared by every instance. The first item of each is built with MenuItem(false)
     * and a title-font label, and the rest with MenuItem(true).
     */
    private static Menu menuPanel = new Menu();
    private static MenuItem playButton = new MenuItem(false);
    private static MenuItem statsButton = new MenuItem(true);
    private static MenuItem continueButton = new MenuItem(true);
    private static MenuItem replayButton = new MenuItem(true);
    private static MenuItem quitButton = new MenuItem(true);
    private static Menu matchPanel = new Menu();
    private static MenuItem matchButton = new MenuItem(false);
    private static MenuItem matchBackButton = new MenuItem(true);
    private static MenuItem matchStartButton = new MenuItem(true);
    private static Menu optionsPanel = new Menu();
    private static MenuItem optionsButton = new MenuItem(false);
    private static MenuItem optionsBackButton = new MenuItem(true);
    private static MenuItem optionsApplyButton = new MenuItem(true);
    private static Menu cheatsPanel = new Menu();
    private static MenuItem cheatsButton = new MenuItem(false);
    private static MenuItem toggleFpsButton = new MenuItem(true);
    private static MenuItem winLegButton = new MenuItem(true);
    private static MenuItem winSetButton = new MenuItem(true);
    private static MenuItem winMatchButton = new MenuItem(true);
    private static MenuItem unlockAllButton = new MenuItem(true);
    private static String pendingText;
    private static String[] textLines;
    private static int textLineCount;
    /**
     * Incremented by each accepted showText and by each clearText. A caller keeps the value
     * showText returned and later asks isTextVersionNewer whether its message has since been
     * replaced or cleared.
     */
    private static int textVersion;
    private static int textStartTick;
    private static int textEndTick;
    /**
     * 0 scrolls pendingText across the header, 1 shows textLines one at a time, and drawGame draws
     * nothing for any other value.
     */
    private static int textMode;
    /**
     * Parallel column arrays from players_en.bin, all indexed by the player's row in that file. A
     * column whose header is absent from the file stays null.
     */
    public static String[] forenames;
    public static String[] surnames;
    public static String[] displayNames;
    public static String[] shortNames;
    private static String[] nicknames;
    private static String[] descriptions;
    public static String[] formattedDescriptions;
    /**
     * Parallel byte columns from checkouts.bin: Score, the three dart columns in dartsData[0..2],
     * and NumDarts.
     */
    public static byte[] skills;
    public static byte[] scores;
    public static byte[][] dartsData;
    public static byte[] dartCounts;
    /**
     * For each of four seats, the row index into the player tables. surnames[playerIndices[0]] is
     * used throughout as the local player's name.
     */
    public static int[] playerIndices;
    public static int[] playerColours;
    /**
     * Per-seat counters that newGame clears. Case 2 of paint compares legScores of seats 0 and 1,
     * and changeState(5) increments legWins at the seat returned by player2.getNextState().
     */
    private static int[] legScores;
    public static int[] legWins;
    /**
     * Read as a win flag where 0 takes the "won" branches in paint state 7 and the extra sound in
     * update state 5.
     */
    private int matchResult;
    public BaseDarts player1;
    private BaseDarts player2;
    /**
     * Set only by newGame for the selectedGame values it recognises. When false, newGame never
     * enters state 3 and state 5 never exits to the menu.
     */
    private boolean gameStarted;
    /**
     * Passed to setupGame on both players. saveState writes nothing when it is above 2.
     */
    public static int matchIndex;
    public static final int[] legsToWin;
    private static String[] tournamentNames;
    private static String[] tournamentTitles;
    private static String[] tournamentWinnerTexts;
    private static String[] tournamentDescriptions;
    public static final int[] easyAimDeltas;
    public static final int[] hardAimDeltas;
    /**
     * Bracket round (0, 1 or 2) that decides which column drawTournamentTable moves the local
     * player's box to and when the table scrolls.
     */
    public static int tournamentRound;
    private static int legNumber;
    private static int turnCount;
    private static int stageNumber;
    private static SpriteSheet gameResources;
    private static SpriteSheet sidWaddellResources;
    private static SpriteSheet dartboardResources;
    private static SpriteSheet trophyResources;
    private static SpriteSheet montageResources;
    private static SpriteSheet dartResources;
    public static Sprite dbBackingSprite;
    public static int[] scoreboardColours;
    public static Sprite dartboardSprite;
    private static Sprite trophySprite;
    public static Sprite headerSprite;
    public static Sprite dartSprite;
    public static Sprite dartInBoardSprite;
    public static Sprite scoreboardLeftSprite;
    public static Sprite scoreboardPartitionSprite;
    public static Sprite scoreboardRightSprite;
    public static Sprite scoreboardHeaderSprite;
    private Image matchupBackground;
    private static TextPanel scoreboardPanel;
    private static Sprite sidWaddellSprite;
    private static Sprite montageSprite;
    /**
     * Ranges for the random scheduling in update(): nextEventTime lands between aimDelayBand and
     * aimDelayMax after clock, and eventInterval between minAimDelay and aimDelayStep.
     */
    private static final int minAimDelay = FixedPoint.parse("0.01");
    private static final int aimDelayStep = FixedPoint.parse("0.1");
    private static final int aimDelayBand = FixedPoint.parse("0.25");
    private static final int aimDelayMax = FixedPoint.parse("6.0");
    private static int nextEventTime;
    private static int eventInterval;
    private static final String[] formPhrases;
    private static final String[] sleepingPhrases;
    private static final String[] smashingPhrases;
    private static final String[] tensePhrases;
    private static int tickCounter = 0;
    private static Random random = new Random();
    /**
     * Eased halfway toward a target on each drawScoreboardBar call.
     */
    private int headerScrollOffset = 0;
    /**
     * Bracket geometry computed once in the static initializer from the display size. The
     * constructor later replaces nameWidth, but columnGap keeps the value derived from the initial
     * nameWidth.
     */
    private static int boardAreaHeight;
    private static int boardAreaWidth;
    private static int playerSlots;
    private static int columnCount;
    private static int nameWidth;
    private static int rowHeight;
    private static int rowCentre;
    private static int columnGap;
    private static int rowGap;
    private static int tableTop;
    private static int halfColumnGap;
    /**
     * Horizontal scroll of the bracket in pixels. It grows by one per paint during round 2 until a
     * whole column (nameWidth + columnGap) has passed.
     */
    private static int scrollPosition;
    private static int highlightedPlayer;
    private static int lastAnimState;
    /**
     * Endpoints and current position of the animated box for the local player. Source and target
     * are set while the bracket is drawn, and highlightX/Y step between them.
     */
    private static int highlightSourceX;
    private static int highlightSourceY;
    private static int highlightX;
    private static int highlightY;
    private static int targetX;
    private static int targetY;
    /**
     * Bracket contents as player row indices, 8 first-round slots, 4 semi slots and 2 final slots.
     * A negative semi or final entry is drawn as "?".
     */
    private static int[] tournamentOrder;
    private static int[] semiFinalists;
    private static int[] finalists;
    /**
     * Animation step of the highlighted box: -1 snaps it to the source, 0 to 2 are the three
     * movement legs, 3 means it has arrived.
     */
    private static int animationStep;

    /**
     * Sets both the target and the current vertical scale to 65536 (1.0) whatever n is, so they
     * compare equal and computeLayout skips its easing block.
     */
    public static void setTargetScale(int n) {
        targetScale = 65536;
        scaleY = 65536;
    }

    /**
     * Accepts the text, uppercased, unless a message is already pending and bl is false, in which
     * case it returns -1 and changes nothing. Otherwise the text is shown from the current clock
     * until clock + n in mode n2, and the new textVersion is returned. For example, a call with n
     * = 196608 (3 << 16) while clock is 0 ends at tick 196608.
     */
    public static int showText(String string, boolean bl, int n, int n2) {
        int n3;
        string = string.toUpperCase();
        if (pendingText != null && !bl) {
            return -1;
        }
        pendingText = string;
        textStartTick = clock;
        textEndTick = clock + n;
        textMode = n2;
        ++textVersion;
        // Mode 1 splits the text on '\n' into textLines, which has 8 slots, so the text must have
        // at most 8 lines. "A\nB" gives lines "A" and "B" and a count of 2. A trailing newline
        // adds an empty last line.
        if (n2 == 1) {
            n3 = 0;
            textLines[0] = "";
            int n4 = 0;
            while (n4 != -1) {
                int n5;
                // Searching from n4, the start of the current line, finds the end of that line.
                // Setting n4 to -1 ends the loop after the last line has been copied.
                if ((n5 = pendingText.indexOf('\n', n4)) == -1) {
                    GameScreen.textLines[n3] = pendingText.substring(n4);
                    n4 = -1;
                } else {
                    GameScreen.textLines[n3] = pendingText.substring(n4, n5);
                    n4 = n5 + 1;
                }
                ++n3;
            }
            textLineCount = n3;
        } else {
            // Scrolling mode needs no line split, so the count is 0 and drawGame draws pendingText
            // as one string.
            textLineCount = 0;
        }
        return textVersion;
    }

    /**
     * Drops the pending message and nulls every line slot. The version bump lets anyone holding an
     * older version see that their message is gone.
     */
    public static void clearText() {
        pendingText = null;
        ++textVersion;
        for (int i2 = 0; i2 < textLines.length; ++i2) {
            GameScreen.textLines[i2] = null;
        }
    }

    public static boolean hasText() {
        if (pendingText != null) {
            return true;
        }
        return false;
    }

    /**
     * Example: if showText returned 5 and clearText then ran, textVersion is 6 and
     * isTextVersionNewer(5) returns true.
     */
    public static boolean isTextVersionNewer(int n) {
        if (textVersion > n) {
            return true;
        }
        return false;
    }

    /**
     * Frees memory, then reloads the dart sheet in every state. The default branch returns first,
     * so only states 3 to 6 fall through to reload the dartboard as well.
     */
    public final void reloadSprites() {
        Application.freeMemory();
        dartResources.load();
        switch (state) {
            default: {
                return;
            }
            case 3: 
            case 4: 
            case 5: 
            case 6: {
                GameScreen.loadDartboard();
            }
        }
    }

    /**
     * Creates the dartboard sheet and sprite only when they are null, so repeated calls reuse the
     * same objects and just call load() again.
     */
    private static void loadDartboard() {
        if (dartboardResources == null) {
            dartboardResources = new SpriteSheet("/dartboard.is", false);
        }
        if (dartboardSprite == null) {
            dartboardSprite = dartboardResources.getSprite("dartboard");
        }
        dartboardSprite.load();
    }

    /**
     * Switches to state n and runs that state's entry actions. It first re-enables or disables the
     * replay item (disabled only in state 4), puts the pause menu selection back on its second
     * item, resets phase to 0, and at the end resets stateTime to 0 and stateTimeLimit to -1.
     */
    private void changeState(int n) {
        int n2;
        this.state = n;
        if (this.state != 4) {
            GameScreen.replayButton.enabled = true;
        } else {
            GameScreen.replayButton.enabled = false;
        }
        // Index 1 is continueButton, the item added right after the title item playButton in
        // loadTexts.
        menuPanel.selectedIndex = 1;
        menuPanel.layout();
        phase = 0;
        switch (this.state) {
            // Entering state 3 frees memory and loads the board, plus the dart sheet unless
            // selectedGame is 1, then restarts clock. Only on the first turn (turnCount 0) is
            // player1 set up and the intro message shown for 262144 (4 << 16) ticks.
            case 3: {
                Application.freeMemory();
                GameScreen.loadDartboard();
                if (MenuScreen.selectedGame != 1) {
                    dartResources.load();
                }
                clock = 0;
                if (turnCount == 0) {
                    this.player1.setupGame(matchIndex, 0);
                    GameScreen.showText(new StringBuffer().append("").append(Strings.get(89)).append("").toString(), true, 262144, 0);
                }
                n2 = -1;
                break;
            }
            case 5: {
                // getNextState() of player2 is used as a seat index here, so legWins is
                // incremented only when it is 0 or above. A negative value counts for no seat.
                if (this.player2.getNextState() >= 0) {
                    GameScreen.legWins[this.player2.getNextState()] = 1 + GameScreen.legWins[this.player2.getNextState()];
                }
                // The message chosen below depends on the same value: in multiplayer a negative
                // value shows string 143 and any other value names "PLAYER n"; in single player 0
                // and 1 pick strings 96 and 97, and anything else shows the draw text.
                ++turnCount;
                if (this.gameStarted) {
                    if (this.player2.isMultiPlayer()) {
                        if (this.player2.getNextState() < 0) {
                            GameScreen.showText(new StringBuffer().append("").append(Strings.get(143)).append("").toString(), true, 196608, 0);
                        } else {
                            GameScreen.showText(new StringBuffer().append("PLAYER ").append(1 + this.player2.getNextState()).append(" ").append(Strings.get(98)).append("").toString(), true, 196608, 0);
                        }
                    } else if (this.player2.getNextState() == 0) {
                        GameScreen.showText(new StringBuffer().append("").append(Strings.get(96)).append("").toString(), true, 196608, 0);
                    } else if (this.player2.getNextState() == 1) {
                        GameScreen.showText(new StringBuffer().append("").append(Strings.get(97)).append("").toString(), true, 196608, 0);
                    } else {
                        GameScreen.showText("it's a draw", true, 196608, 0);
                    }
                }
                n2 = -1;
                break;
            }
            // Clears any header text, then sets up player2 for seat n3. n3 flips player1's result
            // with the low bit of turnCount, so the seat alternates between turns. If
            // getNextState() is 1, turnCount 0 gives seat 1 and turnCount 1 gives seat 0.
            case 4: {
                GameScreen.clearText();
                int n3 = this.player1.getNextState() ^ (turnCount & 1);
                this.player2.setupGame(matchIndex, n3);
                // Single player shows the seat's surname with string 90 for 196608 ticks.
                // Multiplayer shows strings 92 and 93 around the 1-based seat number for 131072
                // ticks.
                if (!this.player1.isMultiPlayer()) {
                    GameScreen.showText(new StringBuffer().append(surnames[playerIndices[n3]].toUpperCase()).append(" ").append(Strings.get(90)).append("").toString(), true, 196608, 0);
                } else {
                    GameScreen.showText(new StringBuffer().append("").append(Strings.get(92)).append(" ").append(n3 + 1).append(" ").append(Strings.get(93)).append("").toString(), true, 131072, 0);
                }
                n2 = -1;
                break;
            }
            default: {
                n2 = -1;
            }
        }
        // Every branch above leaves n2 at -1, so stateTimeLimit is -1 after every state change.
        int n4 = n2;
        this.stateTime = 0;
        this.stateTimeLimit = n4;
    }

    /**
     * Returns an integer from n to n2 inclusive, so n2 must not be below n. randomRange(2, 4)
     * takes the non-negative random value modulo 3 and adds 2, giving 2, 3 or 4.
     */
    public static int randomRange(int n, int n2) {
        return Math.abs(random.nextInt()) % (n2 - n + 1) + n;
    }

    /**
     * Builds the shared data in a fixed order: player table, longest-name width, checkout table,
     * scoreboard panel, sprite sheets, layout constants, menus. loadTexts runs last because it
     * reads descriptions loaded here.
     */
    public GameScreen() {
        GameScreen.clipRect = Display.clip;
        Vector vector = new Vector();
        // readCsv fills vector with one array per column in file order, so the index of a header
        // in stringArray is also that column's index in vector.
        String[] stringArray = GameScreen.readCsv("/players_en.bin", vector);
        int n = 0;
        for (int i2 = 0; i2 < stringArray.length; ++i2) {
            // Columns are matched by exact header text. Unknown headers are skipped and their
            // arrays stay unreferenced in the vector.
            if (stringArray[i2].compareTo("Forename") == 0) {
                n = i2;
                com.dorbeno.j2me.game.GameScreen.forenames = GameScreen.getStrings(vector, n);
                continue;
            }
            if (stringArray[i2].compareTo("Surname") == 0) {
                n = i2;
                com.dorbeno.j2me.game.GameScreen.surnames = GameScreen.getStrings(vector, n);
                continue;
            }
            if (stringArray[i2].compareTo("Displayname") == 0) {
                n = i2;
                com.dorbeno.j2me.game.GameScreen.displayNames = GameScreen.getStrings(vector, n);
                continue;
            }
            if (stringArray[i2].compareTo("ShortDisplayname") == 0) {
                n = i2;
                com.dorbeno.j2me.game.GameScreen.shortNames = GameScreen.getStrings(vector, n);
                continue;
            }
            if (stringArray[i2].compareTo("Nickname") == 0) {
                n = i2;
                com.dorbeno.j2me.game.GameScreen.nicknames = GameScreen.getStrings(vector, n);
                continue;
            }
            if (stringArray[i2].compareTo("Skill") == 0) {
                n = i2;
                com.dorbeno.j2me.game.GameScreen.skills = GameScreen.getBytes(vector, n);
                continue;
            }
            if (stringArray[i2].compareTo("Description") == 0) {
                n = i2;
                com.dorbeno.j2me.game.GameScreen.descriptions = GameScreen.getStrings(vector, n);
                continue;
            }
        }
        // Finds the longest surname, keeping the first one on ties because of the strict
        // comparison. nameWidth becomes the small-font width of that name padded with an "X" on
        // each side, so that every bracket box fits its name; "Smith" is measured as "XSmithX".
        // This replaces the value set in the static initializer.
        int n2 = 0;
        int n3 = 0;
        for (int i3 = 0; i3 < surnames.length; ++i3) {
            if (n2 < surnames[i3].length()) {
                n2 = surnames[i3].length();
                n3 = i3;
            }
        }
        nameWidth = UiManager.smallFont.stringWidth(new StringBuffer().append("X").append(surnames[n3]).append("X").toString());
        // readCsv appends to the vector, so it has to be emptied before the second file for
        // checkouts.bin's header indices to line up with its own columns.
        vector.removeAllElements();
        stringArray = GameScreen.readCsv("/checkouts.bin", vector);
        for (int i4 = 0; i4 < stringArray.length; ++i4) {
            if (stringArray[i4].compareTo("Score") == 0) {
                n = i4;
                com.dorbeno.j2me.game.GameScreen.scores = GameScreen.getBytes(vector, n);
                continue;
            }
            if (stringArray[i4].compareTo("DartOne") == 0) {
                n = i4;
                GameScreen.dartsData[0] = GameScreen.getBytes(vector, n);
                continue;
            }
            if (stringArray[i4].compareTo("DartTwo") == 0) {
                n = i4;
                GameScreen.dartsData[1] = GameScreen.getBytes(vector, n);
                continue;
            }
            if (stringArray[i4].compareTo("DartThree") == 0) {
                n = i4;
                GameScreen.dartsData[2] = GameScreen.getBytes(vector, n);
                continue;
            }
            if (stringArray[i4].compareTo("NumDarts") != 0) continue;
            n = i4;
            com.dorbeno.j2me.game.GameScreen.dartCounts = GameScreen.getBytes(vector, n);
        }
        // Alignment and line spacing are set once here. setBanner later overrides the bounds each
        // time it places a message.
        scoreboardPanel = new TextPanel();
        scoreboardPanel.textArea.alignment = 3;
        scoreboardPanel.textArea.lineSpacing = UiManager.itemFont.getHeight() - 2;
        scoreboardPanel.bounds.height = (short)Display.scaleHeight(UiManager.itemFont.getHeight() * 10);
        scoreboardPanel.bounds.width = (short)(Display.width - 6);
        // Each SpriteSheet is opened from a resource path and its sprites are fetched by name.
        // Several of these are later loaded and unloaded through loadResources, releaseResources
        // and loadDartboard.
        gameResources = new SpriteSheet("/game.is", false);
        sidWaddellResources = new SpriteSheet("/sidwaddell.is", false);
        GameScreen.sidWaddellSprite = sidWaddellResources.getSprite("sid-waddell");
        dbBackingSprite = gameResources.getSprite("db-backing");
        dartboardResources = new SpriteSheet("/dartboard.is", false);
        GameScreen.dartboardSprite = dartboardResources.getSprite("dartboard");
        montageResources = new SpriteSheet("/montage.is", false);
        GameScreen.montageSprite = montageResources.getSprite("montage");
        trophyResources = new SpriteSheet("/trophies.is", false);
        GameScreen.trophySprite = trophyResources.getSprite("trophy");
        headerSprite = gameResources.getSprite("header-background");
        scoreboardLeftSprite = gameResources.getSprite("scoreboard-left-fill");
        scoreboardPartitionSprite = gameResources.getSprite("scoreboard-partition");
        scoreboardRightSprite = gameResources.getSprite("scoreboard-right-fill");
        scoreboardHeaderSprite = gameResources.getSprite("scoreboard-header");
        dartResources = new SpriteSheet("/darts.is", false);
        dartSprite = dartResources.getSprite("dart");
        dartInBoardSprite = dartResources.getSprite("dart-in-board");
        // footerTop sits two scoreboard rows, the scoreboard header and the menu bar above the
        // bottom of the display, and bottomY is just above the menu bar. With height 320, row 18,
        // header 20 and bar 24, footerTop is 320 - (36 + 20 + 24) = 240 and bottomY is 296.
        headerHeight = headerSprite.getHeight(0);
        screenWidth = Display.width;
        footerTop = Display.height - ((scoreboardLeftSprite.getHeight(0) << 1) + scoreboardHeaderSprite.getHeight(0) + MenuScreen.barImage.getHeight(0));
        bottomY = Display.height - MenuScreen.barImage.getHeight(0);
        // All three scales start at 1.0, so the first computeLayout yields unscaled rectangles.
        scaleX = 65536;
        GameScreen.setTargetScale(65536);
        scaleZ = 65536;
        // overlayOpen is still false in a fresh instance, so the layout is always computed here.
        if (!this.overlayOpen) {
            GameScreen.computeLayout();
        }
        // The menus are static, so each new GameScreen takes over their listener and the most
        // recently constructed instance receives every menu event.
        com.dorbeno.j2me.game.GameScreen.menuPanel.listener = this;
        com.dorbeno.j2me.game.GameScreen.matchPanel.listener = this;
        com.dorbeno.j2me.game.GameScreen.cheatsPanel.listener = this;
        com.dorbeno.j2me.game.GameScreen.optionsPanel.listener = this;
        GameScreen.loadTexts();
    }

    /**
     * Builds the localised texts: description strings, tournament and commentary key strings, and
     * the labels, contents and bounds of all four menus. It reads descriptions, so the
     * constructor's table load must come first. Each menu is emptied before it is filled, so
     * calling this again rebuilds the menus instead of duplicating items.
     */
    public static void loadTexts() {
        int n;
        // Always 0, the start index for the prefix substring in each replacement below.
        int n2 = 0;
        String string = new StringBuffer().append("").append(Strings.get(67)).append("").toString();
        String string2 = new StringBuffer().append("").append(Strings.get(68)).append("").toString();
        String string3 = new StringBuffer().append("").append(Strings.get(69)).append("").toString();
        String string4 = new StringBuffer().append("").append(Strings.get(70)).append("").toString();
        String string5 = new StringBuffer().append("").append(Strings.get(71)).append("").toString();
        formattedDescriptions = new String[descriptions.length];
        // Replace the R5..R1 placeholders in each description with their localised texts
        for (int i2 = 0; i2 < descriptions.length; ++i2) {
            GameScreen.formattedDescriptions[i2] = descriptions[i2];
            // Each token is replaced at its first occurrence only, in the order R5, R4, R3, R2,
            // R1, with strings 71 down to 67. Every description must contain all five tokens: a
            // missing one makes indexOf return -1 and the substring call throw.
            n = GameScreen.formattedDescriptions[i2].indexOf("R5");
            String string10 = new StringBuffer().append(GameScreen.formattedDescriptions[i2].substring(n2, n)).append(string5).append(GameScreen.formattedDescriptions[i2].substring(n + 2, GameScreen.formattedDescriptions[i2].length())).toString();
            GameScreen.formattedDescriptions[i2] = string10;
            n = GameScreen.formattedDescriptions[i2].indexOf("R4");
            String string11 = new StringBuffer().append(GameScreen.formattedDescriptions[i2].substring(n2, n)).append(string4).append(GameScreen.formattedDescriptions[i2].substring(n + 2, GameScreen.formattedDescriptions[i2].length())).toString();
            GameScreen.formattedDescriptions[i2] = string11;
            n = GameScreen.formattedDescriptions[i2].indexOf("R3");
            String string12 = new StringBuffer().append(GameScreen.formattedDescriptions[i2].substring(n2, n)).append(string3).append(GameScreen.formattedDescriptions[i2].substring(n + 2, GameScreen.formattedDescriptions[i2].length())).toString();
            GameScreen.formattedDescriptions[i2] = string12;
            n = GameScreen.formattedDescriptions[i2].indexOf("R2");
            String string13 = new StringBuffer().append(GameScreen.formattedDescriptions[i2].substring(n2, n)).append(string2).append(GameScreen.formattedDescriptions[i2].substring(n + 2, GameScreen.formattedDescriptions[i2].length())).toString();
            GameScreen.formattedDescriptions[i2] = string13;
            n = GameScreen.formattedDescriptions[i2].indexOf("R1");
            String string14 = new StringBuffer().append(GameScreen.formattedDescriptions[i2].substring(n2, n)).append(string).append(GameScreen.formattedDescriptions[i2].substring(n + 2, GameScreen.formattedDescriptions[i2].length())).toString();
            GameScreen.formattedDescriptions[i2] = string14;
        }
        // Fills the tournament and commentary arrays with fixed key strings. Paint reads them by
        // index: index 0 for the current tournament and index 1 for the unlocked one.
        tournamentNames[0] = "$menu.gamemode.tournament.eurochamps$";
        tournamentNames[1] = "$menu.gamemode.tournament.wmpremier$";
        tournamentNames[2] = "$menu.gamemode.tournament.lvclassic$";
        tournamentNames[3] = "$menu.gamemode.tournament.lbworld$";
        tournamentTitles[0] = "$menu.gamemode.tournament.eurochamps1$";
        tournamentTitles[1] = "$menu.gamemode.tournament.wmpremier1$";
        tournamentTitles[2] = "$menu.gamemode.tournament.lvclassic1$";
        tournamentTitles[3] = "$menu.gamemode.tournament.lbworld1$";
        tournamentWinnerTexts[0] = "$menu.gamemode.tournament.eurochamps2$";
        tournamentWinnerTexts[1] = "$menu.gamemode.tournament.wmpremier2$";
        tournamentWinnerTexts[2] = "$menu.gamemode.tournament.lvclassic2$";
        tournamentWinnerTexts[3] = "$menu.gamemode.tournament.lbworld2$";
        tournamentDescriptions[0] = "$menu.gamemode.tournament.eurochamps.desc$";
        tournamentDescriptions[1] = "$menu.gamemode.tournament.wmpremier.desc$";
        tournamentDescriptions[2] = "$menu.gamemode.tournament.lvclassic.desc$";
        tournamentDescriptions[3] = "$menu.gamemode.tournament.lbworld.desc$";
        GameScreen.formPhrases[0] = " $game.preset.text.form1$";
        GameScreen.formPhrases[1] = " $game.preset.text.form2$";
        GameScreen.formPhrases[2] = " $game.preset.text.form3$";
        GameScreen.sleepingPhrases[0] = "$game.preset.text.sleeping1$";
        GameScreen.sleepingPhrases[1] = "$game.preset.text.sleeping2$";
        GameScreen.sleepingPhrases[2] = "$game.preset.text.sleeping3$";
        GameScreen.smashingPhrases[0] = "$game.preset.text.smashing1$";
        GameScreen.smashingPhrases[1] = "$game.preset.text.smashing2$";
        GameScreen.smashingPhrases[2] = "$game.preset.text.smashing3$";
        GameScreen.tensePhrases[0] = "$game.preset.text.tense1$";
        GameScreen.tensePhrases[1] = "$game.preset.text.tense2$";
        GameScreen.tensePhrases[2] = "$game.preset.text.tense3$";
        GameScreen.playButton.label = new Label(UiManager.titleFont, new StringBuffer().append("").append(Strings.get(119)).append("").toString());
        GameScreen.continueButton.label = new Label(UiManager.itemFont, new StringBuffer().append("").append(Strings.get(120)).append("").toString());
        GameScreen.replayButton.label = new Label(UiManager.itemFont, new StringBuffer().append("").append(Strings.get(121)).append("").toString());
        GameScreen.quitButton.label = new Label(UiManager.itemFont, new StringBuffer().append("").append(Strings.get(122)).append("").toString());
        GameScreen.statsButton.label = new Label(UiManager.itemFont, new StringBuffer().append("").append(Strings.get(123)).append("").toString());
        // The menu spans the full width and is tall enough for seven item rows plus a title row.
        // It is centred vertically because the subtraction binds before the shift: with height
        // 320, item rows 16 and title 20, the height is 132 and y is (320 - 132) >> 1 = 94.
        GameScreen.menuPanel.bounds.width = (short)Display.width;
        GameScreen.menuPanel.bounds.x = 0;
        GameScreen.menuPanel.bounds.height = (short)(UiManager.itemFont.getHeight() * 7 + UiManager.titleFont.getHeight());
        GameScreen.menuPanel.bounds.y = (short)(Display.height - GameScreen.menuPanel.bounds.height >> 1);
        GameScreen.menuPanel.removeAll();
        GameScreen.menuPanel.add(GameScreen.playButton);
        GameScreen.menuPanel.add(GameScreen.continueButton);
        GameScreen.menuPanel.add(GameScreen.replayButton);
        GameScreen.menuPanel.add(GameScreen.quitButton);
        GameScreen.menuPanel.add(GameScreen.statsButton);
        // Quit starts shown: in this menu library enabled = true leaves an item out.
        GameScreen.quitButton.enabled = false;
        GameScreen.menuPanel.layout();
        GameScreen.menuPanel.refresh();
        // The match menu has a title (string 126) plus back (127) and start (128), sized for four
        // item rows and a title.
        GameScreen.matchButton.label = new Label(UiManager.titleFont, new StringBuffer().append("").append(Strings.get(126)).append("").toString());
        GameScreen.matchBackButton.label = new Label(UiManager.itemFont, new StringBuffer().append("").append(Strings.get(127)).append("").toString());
        GameScreen.matchStartButton.label = new Label(UiManager.itemFont, new StringBuffer().append("").append(Strings.get(128)).append("").toString());
        GameScreen.matchPanel.removeAll();
        GameScreen.matchPanel.add(GameScreen.matchButton);
        GameScreen.matchPanel.add(GameScreen.matchBackButton);
        GameScreen.matchPanel.add(GameScreen.matchStartButton);
        GameScreen.matchPanel.bounds.width = (short)Display.width;
        GameScreen.matchPanel.bounds.x = 0;
        GameScreen.matchPanel.bounds.height = (short)((UiManager.itemFont.getHeight() << 2) + UiManager.titleFont.getHeight());
        GameScreen.matchPanel.bounds.y = (short)(Display.height - GameScreen.matchPanel.bounds.height >> 1);
        GameScreen.matchPanel.layout();
        GameScreen.matchPanel.refresh();
        // The options menu reuses the back and start strings 127 and 128 for its two items, with
        // string 9 as its title.
        GameScreen.optionsButton.label = new Label(UiManager.titleFont, new StringBuffer().append("").append(Strings.get(9)).append("").toString());
        GameScreen.optionsBackButton.label = new Label(UiManager.itemFont, new StringBuffer().append("").append(Strings.get(127)).append("").toString());
        GameScreen.optionsApplyButton.label = new Label(UiManager.itemFont, new StringBuffer().append("").append(Strings.get(128)).append("").toString());
        GameScreen.optionsPanel.removeAll();
        GameScreen.optionsPanel.add(GameScreen.optionsButton);
        GameScreen.optionsPanel.add(GameScreen.optionsBackButton);
        GameScreen.optionsPanel.add(GameScreen.optionsApplyButton);
        GameScreen.optionsPanel.bounds.width = (short)Display.width;
        GameScreen.optionsPanel.bounds.x = 0;
        GameScreen.optionsPanel.bounds.height = (short)((UiManager.itemFont.getHeight() << 2) + UiManager.titleFont.getHeight());
        GameScreen.optionsPanel.bounds.y = (short)(Display.height - GameScreen.optionsPanel.bounds.height >> 1);
        GameScreen.optionsPanel.layout();
        GameScreen.optionsPanel.refresh();
        // The cheats menu uses fixed English labels rather than Strings entries and is sized for
        // eleven item rows.
        GameScreen.cheatsButton.label = new Label(UiManager.titleFont, "CHEATS");
        GameScreen.toggleFpsButton.label = new Label(UiManager.itemFont, "TOGGLE FPS");
        GameScreen.winLegButton.label = new Label(UiManager.itemFont, "WIN LEG");
        GameScreen.winSetButton.label = new Label(UiManager.itemFont, "WIN SET");
        GameScreen.winMatchButton.label = new Label(UiManager.itemFont, "WIN MATCH");
        GameScreen.unlockAllButton.label = new Label(UiManager.itemFont, "UNLOCK ALL TOURNAMENTS");
        GameScreen.cheatsPanel.removeAll();
        GameScreen.cheatsPanel.add(GameScreen.cheatsButton);
        GameScreen.cheatsPanel.add(GameScreen.toggleFpsButton);
        GameScreen.cheatsPanel.add(GameScreen.winLegButton);
        GameScreen.cheatsPanel.add(GameScreen.winSetButton);
        GameScreen.cheatsPanel.add(GameScreen.winMatchButton);
        GameScreen.cheatsPanel.add(GameScreen.unlockAllButton);
        GameScreen.cheatsPanel.bounds.width = (short)Display.width;
        GameScreen.cheatsPanel.bounds.x = 0;
        GameScreen.cheatsPanel.bounds.height = (short)(UiManager.itemFont.getHeight() * 11 + UiManager.titleFont.getHeight());
        GameScreen.cheatsPanel.bounds.y = (short)(Display.height - GameScreen.cheatsPanel.bounds.height >> 1);
        GameScreen.cheatsPanel.layout();
        GameScreen.cheatsPanel.refresh();
    }

    /** Converts an integer to 16.16 fixed point. */
    private static int toFixed(int value) {
        // The sign is handled by negating before and after the shift: 3 gives 196608 and -2 gives
        // -131072.
        return value < 0 ? -(-value << 16) : value << 16;
    }

    /** Converts a 16.16 fixed point value to an integer, rounding toward zero. */
    private static int fromFixed(int value) {
        // Example: -98304 (-1.5) becomes -1, whereas a plain arithmetic shift would give -2.
        return value < 0 ? -(-value >> 16) : value >> 16;
    }

    /** Multiplies two 16.16 fixed point values. */
    private static int fixedMul(int a, int b) {
        // The product is widened to long so that two 16.16 values can be multiplied before the
        // shift drops the extra fraction bits. 32768 (0.5) times 262144 (4.0) is 2^33, and shifted
        // right by 16 that is 131072 (2.0).
        return ((a ^ b) & 0x8000000) != 0 ? -(int)((long)-a * b >> 16) : (int)((long)a * b >> 16);
    }

    /** Divides two 16.16 fixed point values. */
    private static int fixedDiv(int a, int b) {
        // The numerator is shifted in a long so its fraction bits survive the division, and b must
        // be nonzero. fixedDiv(65536, 262144) is 2^32 / 2^18 = 16384, which is 0.25.
        return (int)(((long)a << 16) / b);
    }

    /**
     * Recomputes all screen rectangles from headerHeight, screenWidth and the footer band, each
     * multiplied by its fixed-point scale. It runs from the constructor and from every drawGame
     * while no overlay is open. The first block eases scaleY toward targetScale and clamps it so
     * it cannot overshoot.
     */
    private static void computeLayout() {
        int n;
        if (targetScale != scaleY) {
            n = scaleY;
            int step;
            // the step works out as zero in either branch
            if ((Application.frameTime & 0x8000000) != 0) {
                step = -(int)(0L >> 16);
            } else {
                step = (int)(0L >> 16);
            }
            scaleY += step;
            // If the value crossed the target in either direction it is pinned to the target and
            // scaleStep is reset to 0.
            if (n < targetScale && scaleY > targetScale) {
                scaleY = targetScale;
                scaleStep = 0;
            } else if (n > targetScale && scaleY < targetScale) {
                scaleY = targetScale;
                scaleStep = 0;
            }
        }
        // s is the scaled header height, s3 the scaled board width, and s2 the top of the bottom
        // panel. With all scales at 1.0, header 20, width 240, bottomY 296 and footerTop 240, this
        // gives s = 20, s3 = 240 and s2 = 240. boardRect is then y 20, height 220, width 240,
        // cursorRect has width 0 at x 240, and panelRect is y 240, height 56.
        short s = (short)GameScreen.fromFixed(GameScreen.fixedMul(GameScreen.toFixed(headerHeight), scaleX));
        short s3 = (short)GameScreen.fromFixed(GameScreen.fixedMul(GameScreen.toFixed(screenWidth), scaleY));
        n = GameScreen.fromFixed(GameScreen.fixedMul(GameScreen.toFixed(bottomY - footerTop), scaleZ));
        short s2 = (short)(bottomY - (short)n);
        GameScreen.fullRect.x = 0;
        GameScreen.fullRect.y = 0;
        GameScreen.fullRect.width = (short)Display.width;
        GameScreen.fullRect.height = s;
        GameScreen.boardRect.x = 0;
        GameScreen.boardRect.y = s;
        GameScreen.boardRect.width = s3;
        GameScreen.boardRect.height = (short)(s2 - s);
        GameScreen.cursorRect.x = s3;
        GameScreen.cursorRect.y = s;
        GameScreen.cursorRect.width = (short)(Display.width - s3);
        GameScreen.cursorRect.height = (short)(s2 - s);
        GameScreen.panelRect.x = 0;
        GameScreen.panelRect.y = s2;
        GameScreen.panelRect.width = (short)Display.width;
        GameScreen.panelRect.height = (short)(bottomY - s2);
        GameScreen.footerRect.x = 0;
        // The height of one footer row comes from the scoreboard sprite, or
        // Display.scaleHeight(18) if that sprite is null.
        n = scoreboardLeftSprite != null ? (int)scoreboardLeftSprite.getHeight(0) : Display.scaleHeight(18);
        // footerRect starts one row above the panel top and footerAltRect two rows above it. With
        // a row of 18 and s2 = 240 they start at y 222 and 204, both keeping the panel's height.
        GameScreen.footerRect.y = (short)(s2 - n);
        GameScreen.footerRect.width = (short)Display.width;
        GameScreen.footerRect.height = (short)(bottomY - s2);
        footerAltRect.x = 0;
        footerAltRect.y = (short)(s2 - (n << 1));
        footerAltRect.width = (short)Display.width;
        footerAltRect.height = (short)(bottomY - s2);
        // highlightRect follows panelRect by default. Only for selectedGame 6, 0 or 7 does
        // gameMode 3 or 4 move it up to one of the footer rectangles.
        GameScreen.highlightRect = panelRect;
        if (MenuScreen.selectedGame == 6 || MenuScreen.selectedGame == 0 || MenuScreen.selectedGame == 7) {
            if (MenuScreen.gameMode == 3) {
                GameScreen.highlightRect = footerRect;
            } else if (MenuScreen.gameMode == 4) {
                GameScreen.highlightRect = footerAltRect;
            }
        }
    }

    /**
     * Handles a selection in any of the four menus by comparing the item against each known item.
     * Every item object is distinct, so one selection matches a single branch; input state is
     * reset at the end in all cases.
     */
    public final void onPanelToggle(Widget widget, MenuItem item) {
        // Continue just closes the overlay, so the next update() resumes game logic.
        if (item == GameScreen.continueButton) {
            this.overlayOpen = false;
        }
        // Start frees memory and begins a fresh game with the current matchIndex, then closes both
        // the overlay and the match menu.
        if (item == GameScreen.matchStartButton) {
            Application.freeMemory();
            this.newGame(matchIndex);
            this.overlayOpen = false;
            this.inPreview = false;
        } else if (item == GameScreen.matchBackButton) {
            this.inPreview = false;
        } else if (item == GameScreen.optionsApplyButton) {
            if ((MenuScreen.selectedGame == 6 || MenuScreen.selectedGame == 0 || MenuScreen.selectedGame == 7 || MenuScreen.selectedGame == 1) && this.player2.showPenalty) {
                this.player2.showPenalty = false;
            }
            this.overlayOpen = false;
            this.showingHelp = false;
            GameApp.exitToMenu();
        } else if (item == GameScreen.optionsBackButton) {
            this.showingHelp = false;
        } else if (item == GameScreen.replayButton) {
            this.inPreview = true;
        }
        // The stats item opens the cheats menu, and the toggle item below only closes the overlay
        // and that menu again.
        if (item == GameScreen.statsButton) {
            this.showingSummary = true;
        }
        if (item == GameScreen.toggleFpsButton) {
            this.overlayOpen = false;
            this.showingSummary = false;
        }
        // The two ifs run in sequence, so a press in state 3 finishes player1's leg, moves to
        // state 4, and within the same call also finishes player2's leg and moves to state 5. A
        // press in state 4 runs only the second part.
        if (item == GameScreen.winLegButton) {
            if (this.state == 3) {
                this.player1.finishLeg(0);
                this.changeState(4);
            }
            if (this.state == 4) {
                this.player2.finishLeg(0);
                this.changeState(5);
            }
            this.overlayOpen = false;
            this.showingSummary = false;
            this.pendingResult = false;
        }
        if (item == GameScreen.winSetButton) {
            if (this.state == 3) {
                this.player1.finishLeg(0);
                this.changeState(4);
            }
            if (this.state == 4) {
                // Before player2 finishes, one completed turn and a 1-0 leg count for seat 0 are
                // forced, so the state 5 entry logic in changeState sees that result.
                GameScreen.turnCount = 1;
                GameScreen.legWins[0] = 1;
                GameScreen.legWins[1] = 0;
                this.player2.finishLeg(0);
                this.changeState(5);
            }
            this.overlayOpen = false;
            this.showingSummary = false;
            this.pendingResult = false;
        }
        // Sets MenuScreen flag 1 first, then forces the same finish as the set item. turnCount is
        // written twice and ends at 1, and both legScores are cleared.
        if (item == GameScreen.winMatchButton) {
            MenuScreen.setFlag(1);
            if (this.state == 3) {
                this.player1.finishLeg(0);
                this.changeState(4);
            }
            if (this.state == 4) {
                GameScreen.turnCount = 0;
                GameScreen.legScores[0] = 0;
                GameScreen.legScores[1] = 0;
                GameScreen.turnCount = 1;
                GameScreen.legWins[0] = 1;
                GameScreen.legWins[1] = 0;
                this.player2.finishLeg(0);
                this.changeState(5);
            }
            this.overlayOpen = false;
            this.showingSummary = false;
            this.pendingResult = false;
        }
        // Unlocks tournaments 0 to 3 and sets MenuScreen flags 0 to 3, then closes the overlay.
        if (item == GameScreen.unlockAllButton) {
            MenuScreen.unlockTournament(0);
            MenuScreen.unlockTournament(1);
            MenuScreen.unlockTournament(2);
            MenuScreen.unlockTournament(3);
            MenuScreen.setFlag(0);
            MenuScreen.setFlag(1);
            MenuScreen.setFlag(2);
            MenuScreen.setFlag(3);
            this.overlayOpen = false;
            this.showingSummary = false;
            this.pendingResult = false;
        }
        // Quit opens the options menu (showingHelp) outside states 0 and 1 and while no penalty is
        // showing; otherwise the press does nothing but reset input.
        if (item == GameScreen.quitButton && this.state != 0 && this.state != 1 && !this.player2.showPenalty) {
            GameApp.playSound();
            this.showingHelp = true;
        }
        Display.resetInput();
    }

    public final void onButtonAction(Widget widget, boolean bl) {
        ((UiManager)MenuScreen.instance).onButtonAction(widget, bl);
    }

    /**
     * Picks the player classes from MenuScreen.selectedGame: player1 is always a LocalDartsPlayer
     * and player2 depends on the game type. Other selectedGame values leave the previous players
     * and gameStarted unchanged. It then clears match progress for all four seats and enters state
     * 3 only when gameStarted is set.
     */
    public final void newGame(int n) {
        System.out.println("NEW GAME");
        if (MenuScreen.selectedGame == 0) {
            this.player1 = new LocalDartsPlayer();
            this.player2 = new AiDartsPlayer();
            this.gameStarted = true;
        } else if (MenuScreen.selectedGame == 6) {
            this.player1 = new LocalDartsPlayer();
            this.player2 = new AiDartsPlayer();
            this.gameStarted = true;
        } else if (MenuScreen.selectedGame == 7) {
            this.player1 = new LocalDartsPlayer();
            this.player2 = new AiDartsPlayer();
            this.gameStarted = true;
        } else if (MenuScreen.selectedGame == 2) {
            this.player1 = new LocalDartsPlayer();
            this.player2 = new AverageDartsPlayer();
            this.gameStarted = true;
        } else if (MenuScreen.selectedGame == 9) {
            this.player1 = new LocalDartsPlayer();
            this.player2 = new ProDartsPlayer();
            this.gameStarted = true;
        } else if (MenuScreen.selectedGame == 3) {
            this.player1 = new LocalDartsPlayer();
            this.player2 = new BeginnerDartsPlayer();
            this.gameStarted = true;
        } else if (MenuScreen.selectedGame == 4) {
            this.player1 = new LocalDartsPlayer();
            this.player2 = new CasualDartsPlayer();
            this.gameStarted = true;
        }
        this.pendingResult = false;
        matchIndex = n;
        legNumber = 0;
        turnCount = 0;
        // All four seats are cleared even though drawing and leg messages only use seats 0 and 1.
        for (int i2 = 0; i2 < 4; ++i2) {
            legScores[i2] = 0;
            legWins[i2] = 0;
        }
        // Disabled here because changeState(3) below re-enables it for any state other than 4.
        GameScreen.replayButton.enabled = false;
        if (this.gameStarted) {
            this.changeState(3);
        }
        // Restarts the application timer after setup, so the frame time spent loading is not
        // counted in the first frameTime.
        Application.resetTimer();
    }

    /**
     * True only in state 4, the state in which player2 is advanced.
     */
    public final boolean isInGameplay() {
        if (this.state == 4) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when no game has created player2 or its state has reached 5. saveState writes
     * only a false flag in that case.
     */
    public final boolean hasActivePlayers() {
        if (this.player2 == null) {
            return false;
        }
        if (this.player2.state == 5) {
            return false;
        }
        return true;
    }

    /**
     * Layout is done by computeLayout, from the constructor and from each drawGame, so this Widget
     * hook is empty.
     */
    public final void layout() {
    }

    /**
     * The game sheet is always loaded. The dartboard and darts are skipped in state 9, whose paint
     * draws only the tournament table. Exceptions are printed and not passed on.
     */
    public final void loadResources() {
        try {
            gameResources.load();
            if (this.state != 9) {
                GameScreen.loadDartboard();
                dartResources.load();
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Unloads the game, dartboard and dart sheets. The other sheets created in the constructor are
     * not touched here.
     */
    public final void releaseResources() {
        try {
            gameResources.unload();
            dartboardResources.unload();
            dartResources.unload();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void refresh() {
    }

    public final void onDestroy() {
        this.releaseResources();
    }

    /**
     * Runs one frame. With the overlay open it only updates the active menu. Otherwise it handles
     * the pause and power-meter keys, advances clock and the random schedule, then runs the
     * current state's logic.
     */
    public final void update() {
        int n;
        if (this.overlayOpen) {
            if (this.showingSummary) {
                GameScreen.cheatsPanel.update();
            } else if (this.inPreview) {
                GameScreen.matchPanel.update();
            } else if (this.showingHelp) {
                GameScreen.optionsPanel.update();
            } else {
                GameScreen.menuPanel.update();
            }
            return;
        }
        // The pause key opens the menu overlay except in states 0, 1 and 9 or while a penalty is
        // shown. The stats item's enabled flag is tied to !Display.compactMode, and the replay
        // item follows the same rule as in changeState.
        if (Display.isKeyPressed(32768) && this.state != 0 && this.state != 1 && !this.player2.showPenalty && this.state != 9) {
            this.overlayOpen = true;
            GameScreen.statsButton.enabled = !Display.compactMode;
            if (this.state != 4) {
                GameScreen.replayButton.enabled = true;
            } else {
                GameScreen.replayButton.enabled = false;
            }
            menuPanel.selectedIndex = 1;
            menuPanel.layout();
            GameApp.playSound();
        }
        // During phase 1 the key acts on player1, otherwise only in state 4 on player2, and only
        // while that player's powerMeterActive is 1. It resets the zoom and clears the meter.
        if (phase == 1) {
            if (Display.isKeyPressed(65536) && this.player1.powerMeterActive == 1) {
                this.player1.resetZoom(false);
                this.player1.powerMeterActive = 0;
            }
        } else if (this.state == 4 && Display.isKeyPressed(65536) && this.player2.powerMeterActive == 1) {
            this.player2.resetZoom(false);
            this.player2.powerMeterActive = 0;
        }
        clock += Application.frameTime;
        // Once clock reaches nextEventTime + eventInterval, a new event time is drawn between
        // aimDelayBand and aimDelayMax ahead of clock, and a new interval between minAimDelay and
        // aimDelayStep.
        if (nextEventTime + eventInterval <= clock) {
            nextEventTime = clock + GameScreen.randomRange(aimDelayBand, aimDelayMax);
            eventInterval = GameScreen.randomRange(minAimDelay, aimDelayStep);
        }
        n = Application.frameTime;
        this.stateTime += n;
        switch (this.state) {
            case 3: {
                // On the first turn, phase 0 only moves to phase 1 and returns. Phase 1 advances
                // player1 until its state reaches 5, then moves to phase 2, restarts clock and
                // announces the seat from player1.getNextState(). Phase 2 waits for key 16 or 2048
                // before state 4. On later turns state 3 passes straight to state 4.
                if (turnCount == 0) {
                    if (phase == 0) {
                        ++phase;
                        return;
                    }
                    if (phase == 1) {
                        this.player1.advance(n);
                        if (this.player1.state == 5) {
                            ++phase;
                            GameApp.playSound();
                            clock = 0;
                            if (!this.player1.isMultiPlayer()) {
                                GameScreen.showText(new StringBuffer().append(surnames[playerIndices[this.player1.getNextState()]].toUpperCase()).append(" ").append(Strings.get(91)).append("").toString(), true, 196608, 0);
                                return;
                            }
                            GameScreen.showText(new StringBuffer().append("").append(Strings.get(92)).append(" ").append(1 + this.player1.getNextState()).append(" ").append(Strings.get(91)).append("").toString(), true, 196608, 0);
                            return;
                        }
                        break;
                    }
                    if (phase == 2) {
                        if (!Display.isKeyPressed(16) && !Display.isKeyPressed(2048)) {
                            break;
                        }
                        this.changeState(4);
                        GameApp.playSound();
                        return;
                    }
                    break;
                }
                GameApp.playSound();
                this.changeState(4);
                return;
            }
            case 4: {
                // player2 is advanced by the frame time, and when it reports state 5 the screen
                // moves to state 5.
                this.player2.advance(n);
                if (this.player2.state != 5) break;
                this.changeState(5);
                break;
            }
            case 5: {
                // State 5 waits for key 16 or 2048 and leaves for the menu only when a game was
                // started. The sound plays first only in single player with matchResult 0.
                if (!Display.isKeyPressed(16)) {
                    if (!Display.isKeyPressed(2048)) break;
                }
                if (!this.gameStarted) break;
                if (!this.player2.isMultiPlayer() && this.matchResult == 0) {
                    GameApp.playSound();
                }
                GameApp.exitToMenu();
            }
        }
    }

    /**
     * Centres the text on x = n at top y = n2. With bl set, a box in colour n3 with a black
     * outline one pixel larger is drawn behind it. A 40-pixel string at n = 120 starts at x 100.
     */
    public static void drawCenteredText(Graphics graphics, Font font, String string, int n, int n2, boolean bl, int n3) {
        short s = font.stringWidth(string);
        int n4 = n - (s >> 1);
        if (bl) {
            short s2 = font.getHeight();
            graphics.setColor(n3);
            graphics.fillRect(n4 - 1, n2, s + 3, s2);
            graphics.setColor(0);
            graphics.drawRect(n4 - 1, n2 - 1, s + 2, s2);
        }
        font.drawString(graphics, string, (short)n4, (short)n2, clipRect);
    }

    /**
     * Ignores n and centres the string across the full display width at y = n2. With width 240 and
     * a 60-pixel string, x is 90.
     */
    private static void drawRightText(Graphics graphics, Font font, String string, int n, int n2) {
        short s = font.stringWidth(string);
        font.drawString(graphics, string, (short)(Display.width - s >> 1), (short)n2, clipRect);
    }

    /**
     * Lays the text out once to measure it, then sizes the panel to the text height plus 4 and
     * sits it directly on top of the menu bar. With a text height of 30, display height 320 and
     * bar 24, the panel is 34 high at y = 262. The text is then set again and the whole panel laid
     * out with its final bounds.
     */
    private static void setBanner(String string) {
        scoreboardPanel.textArea.clear();
        scoreboardPanel.textArea.addText(UiManager.itemFont, string);
        scoreboardPanel.textArea.layout();
        scoreboardPanel.textArea.alignment = 3;
        scoreboardPanel.bounds.width = (short)Display.width;
        scoreboardPanel.bounds.height = (short)(scoreboardPanel.textArea.textBounds.height + 4);
        scoreboardPanel.bounds.x = 0;
        scoreboardPanel.bounds.y = (short)(Display.height - MenuScreen.barImage.getHeight(0) - scoreboardPanel.bounds.height);
        scoreboardPanel.textArea.clear();
        scoreboardPanel.textArea.addText(UiManager.itemFont, string);
        scoreboardPanel.layout();
    }

    /**
     * Draws frame n of the commentator sprite against the right edge, standing on the top of the
     * banner panel. The banner itself follows: a vertical gradient, the panel text, and two
     * 2-pixel white lines, one just above the panel and one along its bottom edge.
     */
    private void drawScoreboardBar(Graphics graphics, int n) {
        if (sidWaddellSprite != null) {
            // The target is the sprite's centred x in 16.16 plus 1966080 (30 << 16). The offset
            // then moves half (32768) of the remaining distance per call.
            int n2 = GameScreen.toFixed(Display.width - GameScreen.sidWaddellSprite.getWidth(n) >> 1) + 1966080;
            this.headerScrollOffset += GameScreen.fixedMul(n2 - this.headerScrollOffset, 32768);
            // Code that narrows the clip with graphics.setClip marks Sprite.clipDirty. Before
            // drawing sprites or gradients the clip is widened to twice the display size and the
            // flag is cleared; the same pattern is repeated wherever sprites follow such code.
            if (Sprite.clipDirty) {
                graphics.setClip(0, 0, Display.width << 1, Display.height << 1);
                Sprite.clipDirty = false;
            }
            GameScreen.sidWaddellSprite.draw(graphics, n, Display.width - GameScreen.sidWaddellSprite.getWidth(n), scoreboardPanel.bounds.y - GameScreen.sidWaddellSprite.getHeight(n));
        }
        if (Sprite.clipDirty) {
            graphics.setClip(0, 0, Display.width << 1, Display.height << 1);
            Sprite.clipDirty = false;
        }
        Gradient.fillRect(graphics, scoreboardPanel.bounds.x, scoreboardPanel.bounds.y, scoreboardPanel.bounds.width, scoreboardPanel.bounds.height, 12657443, 6422528, 0);
        scoreboardPanel.paint(graphics);
        graphics.setColor(16777215);
        graphics.fillRect(scoreboardPanel.bounds.x, scoreboardPanel.bounds.y - 2, scoreboardPanel.bounds.width, 2);
        graphics.fillRect(scoreboardPanel.bounds.x, scoreboardPanel.bounds.y + scoreboardPanel.bounds.height - 2, scoreboardPanel.bounds.width, 2);
    }

    /**
     * Tiles frame n over the area at (n2, n3) of size n4 by n5. One extra row and column cover a
     * partial tile at the edge, and the pushed clip trims the overflow. A 100-pixel width with
     * 32-pixel tiles draws 4 columns covering 128 pixels.
     */
    public static void tileSprite(Graphics graphics, Sprite sprite, int n, int n2, int n3, int n4, int n5) {
        Display.pushClip(n2, n3, n4, n5);
        int n6 = n4 / sprite.getWidth(n) + 1;
        int n7 = n5 / sprite.getHeight(n) + 1;
        for (int i2 = 0; i2 < n7; ++i2) {
            for (int i3 = 0; i3 < n6; ++i3) {
                sprite.draw(graphics, n, n2 + i3 * sprite.getWidth(n), n3 + i2 * sprite.getHeight(n));
            }
        }
        Display.popClip();
    }

    /**
     * Paints one match frame in layers: the header with any message, the board through
     * baseDarts.paintAll centred in boardRect, the divider of the side strip, and the highlight
     * band. It always ends with player2.paint, even when baseDarts is player1.
     */
    private void drawGame(Graphics graphics, BaseDarts baseDarts) {
        if (!this.overlayOpen) {
            GameScreen.computeLayout();
        }
        Display.pushClip(fullRect);
        GameScreen.tileSprite(graphics, headerSprite, 0, 0, 0, Display.width, headerSprite.getHeight(0));
        if (this.overlayOpen) {
            // This branch runs only with the overlay open, so the condition always picks string
            // 99, drawn centred in the header.
            String string = this.overlayOpen ? new StringBuffer().append("").append(Strings.get(99)).append("").toString() : new StringBuffer().append("").append(Strings.get(100)).append("").toString();
            MenuScreen.fontHud.stringWidth(string);
            int n = Display.width - MenuScreen.fontHud.stringWidth(string) >> 1;
            int n2 = headerSprite.getHeight(0) - MenuScreen.fontHud.getHeight() >> 1;
            MenuScreen.fontHud.drawString(graphics, string, n, n2, clipRect);
        } else if (GameScreen.hasText()) {
            int n = headerSprite.getHeight(0) - MenuScreen.fontHud.getHeight() >> 1;
            // Message progress as a 16.16 fraction of its duration, so textEndTick must differ
            // from textStartTick. Starting at 0 and ending at 196608, clock 98304 gives 32768
            // (0.5).
            int n2 = GameScreen.fixedDiv(clock - textStartTick, textEndTick - textStartTick);
            if (textMode == 0) {
                // scroll the text from the right edge to off the left edge
                short s = MenuScreen.fontHud.stringWidth(pendingText);
                int n3 = GameScreen.toFixed(Display.width);
                int n4 = GameScreen.toFixed(-s);
                // Interpolates x from the right edge toward minus the text width. With width 240
                // and an 80-pixel text, progress 0.5 gives 240 + 0.5 × (-80 - 240) = 80.
                int n5 = GameScreen.fromFixed(n3 + GameScreen.fixedMul(n2, n4 - n3));
                MenuScreen.fontHud.drawString(graphics, pendingText, n5, n, clipRect);
            } else {
                int n6;
                if (textMode == 1 && (n6 = GameScreen.fromFixed(GameScreen.fixedMul(GameScreen.toFixed(textLineCount), n2))) < textLineCount) {
                    short s = MenuScreen.fontHud.stringWidth(textLines[n6]);
                    if (MenuScreen.animToggle) {
                        int n7 = Display.width - s >> 1;
                        MenuScreen.fontHud.drawString(graphics, textLines[n6], n7, n, clipRect);
                    }
                }
            }
            // The message is cleared once clock has passed its end tick, which lets the next
            // showText without force be accepted.
            if (textEndTick < clock) {
                GameScreen.clearText();
            }
        }
        // Applies the header clip to the graphics and marks it dirty for the next sprite draw. The
        // two lines below draw a light and a black separator along the bottom of the header.
        graphics.setClip(Display.clip.x, Display.clip.y, Display.clip.width, Display.clip.height);
        Sprite.clipDirty = true;
        graphics.setColor(14540253);
        graphics.drawLine(fullRect.x, fullRect.y + fullRect.height - 1, fullRect.x + fullRect.width, fullRect.y + fullRect.height - 1);
        graphics.setColor(0);
        graphics.drawLine(fullRect.x, fullRect.y + fullRect.height - 2, fullRect.x + fullRect.width, fullRect.y + fullRect.height - 2);
        Display.popClip();
        Display.pushClip(boardRect);
        // The board centre is the middle of boardRect, moved up 2 pixels.
        baseDarts.paintAll(graphics, boardRect.x + boardRect.width / 2, boardRect.y + boardRect.height / 2 - 2);
        Display.popClip();
        Display.pushClip(cursorRect);
        graphics.setClip(Display.clip.x, Display.clip.y, Display.clip.width, Display.clip.height);
        Sprite.clipDirty = true;
        // The double black divider is drawn only when the side strip does not start at x 0.
        if (cursorRect.x > 0) {
            graphics.setColor(0);
            graphics.drawLine(cursorRect.x, cursorRect.y, cursorRect.x, cursorRect.y + cursorRect.height);
            graphics.drawLine(cursorRect.x + 1, cursorRect.y, cursorRect.x + 1, cursorRect.y + cursorRect.height);
        }
        Display.popClip();
        if (Sprite.clipDirty) {
            graphics.setClip(0, 0, Display.width << 1, Display.height << 1);
            Sprite.clipDirty = false;
        }
        Display.pushClip(highlightRect);
        graphics.setColor(2621440);
        // Fills twice the highlight height, and the pushed clip cuts the fill back to
        // highlightRect. Light and black lines then mark its top edge.
        graphics.fillRect(highlightRect.x, highlightRect.y, highlightRect.width, highlightRect.height << 1);
        graphics.setClip(Display.clip.x, Display.clip.y, Display.clip.width, Display.clip.height);
        Sprite.clipDirty = true;
        graphics.setColor(14540253);
        graphics.drawLine(highlightRect.x, highlightRect.y, highlightRect.x + highlightRect.width, highlightRect.y);
        graphics.setColor(0);
        graphics.drawLine(highlightRect.x, highlightRect.y + 1, highlightRect.x + highlightRect.width, highlightRect.y + 1);
        Display.popClip();
        this.player2.paint(graphics);
    }

    /**
     * Fills the rectangle row by row with a colour blended from top to bottom, then draws white
     * lines at its top and one pixel below its last row. The height must be nonzero.
     */
    private static void fillRectGradient(Graphics graphics, Rect rect) {
        if (Sprite.clipDirty) {
            graphics.setClip(0, 0, Display.width << 1, Display.height << 1);
            Sprite.clipDirty = false;
        }
        // n is the 16.16 reciprocal of the height (2^32 divided by height << 16), so row i gets
        // the fraction i / height. A height of 4 gives n = 16384 and fractions 0, 0.25, 0.5 and
        // 0.75.
        int n = (int)(4294967296L / GameScreen.toFixed(rect.height));
        for (int i2 = 0; i2 < rect.height; ++i2) {
            int n2 = GameScreen.fixedMul(GameScreen.toFixed(i2), n);
            int n3 = Gradient.lerpColor(n2, 4194304, 11411488);
            graphics.setColor(n3);
            graphics.fillRect(rect.x, rect.y + i2, rect.width, 1);
        }
        graphics.setColor(16777215);
        graphics.drawLine(rect.x, rect.y, rect.x + rect.width, rect.y);
        graphics.drawLine(rect.x, rect.y + rect.height, rect.x + rect.width, rect.y + rect.height);
    }

    /**
     * Fills a box in colour n5, outlines it in n6, and centres the text inside it in the small
     * font.
     */
    private static void drawLabelBox(Graphics graphics, String string, int n, int n2, int n3, int n4, int n5, int n6) {
        short s = UiManager.smallFont.stringWidth(string);
        short s2 = UiManager.smallFont.getHeight();
        graphics.setColor(n5);
        graphics.fillRect(n, n2, n3, n4);
        graphics.setColor(n6);
        graphics.drawRect(n, n2, n3, n4);
        UiManager.smallFont.drawString(graphics, string, (short)(n + n3 / 2) - s / 2, (short)(n2 + n4 / 2) - s2 / 2, clipRect);
    }

    /**
     * Draws an eight-player knockout bracket in four columns (8, 4, 2 and 1 boxes), each column
     * nameWidth + columnGap to the right of the last and starting scrollPosition pixels left of an
     * 8-pixel margin. It also picks where the local player's box should travel for the current
     * round and moves that box one pixel per call.
     */
    private static void drawTournamentTable(Graphics graphics) {
        int n = tableTop;
        int n2 = 0;
        int n3;
        int n4 = n3 = n + (rowHeight >> 1);
        String string = new StringBuffer().append("").append(surnames[playerIndices[0]]).toString();
        GameScreen.drawRightText(graphics, UiManager.titleFont, "Tournament Table", 0, 0);
        // Rounds 0 and 1 keep the table unscrolled. In round 2 it scrolls one pixel per paint
        // until one whole column has passed, and the animation's source x moves left with it.
        if (tournamentRound < 2) {
            scrollPosition = 0;
        } else if (tournamentRound == 2 && scrollPosition < nameWidth + columnGap) {
            scrollPosition = 1 + scrollPosition;
            highlightSourceX = Display.scaleWidth(8) + (nameWidth + columnGap) - scrollPosition;
        }
        int n5 = Display.scaleWidth(8) - scrollPosition;
        // first round: all players
        for (int i2 = 0; i2 < playerSlots; ++i2) {
            // n2 advances with i2, so tournamentOrder[n2] is the row being drawn. In round 0 the
            // row holding the local player becomes both source and target, so the box stays put.
            GameScreen.drawLabelBox(graphics, new StringBuffer().append("").append(surnames[tournamentOrder[i2]]).toString(), (short)n5, (short)n + (rowHeight + rowGap) * i2, nameWidth, rowHeight, 0, 16777215);
            graphics.setColor(16777215);
            graphics.drawLine(n5 + nameWidth, n + (rowHeight + rowGap) * i2 + rowCentre, n5 + nameWidth + halfColumnGap, n + (rowHeight + rowGap) * i2 + rowCentre);
            if (tournamentRound == 0 && tournamentOrder[n2] == playerIndices[0]) {
                highlightSourceX = n5;
                highlightSourceY = n + (rowHeight + rowGap) * i2;
                targetX = highlightSourceX;
                targetY = highlightSourceY;
            }
            // n4 stops at the centre of the last row, and the grey vertical connector runs from
            // the first row's centre (n3) down to it.
            if (i2 < playerSlots - 1) {
                n4 += rowHeight + rowGap;
            }
            ++n2;
        }
        int n6 = 0;
        graphics.setColor(6710886);
        graphics.drawLine(n5 + nameWidth + halfColumnGap, n3, n5 + nameWidth + halfColumnGap, n4);
        // semi finals
        int n7 = n5 + (nameWidth + columnGap);
        int n8;
        int n9;
        // Each semi box is centred between the two first-round rows it joins. With rowHeight 28
        // and rowGap 8, the first box sits (64 >> 1) - 14 = 18 below tableTop, and each following
        // box is 2 × (28 + 8) = 72 lower.
        int n10 = n9 = (n8 = tableTop + (((rowHeight << 1) + rowGap >> 1) - (rowHeight >> 1))) + (rowHeight >> 1);
        for (int i3 = 0; i3 < 4; ++i3) {
            String string2 = "?";
            if (semiFinalists[i3] >= 0) {
                string2 = new StringBuffer().append("").append(surnames[semiFinalists[i3]]).toString();
            }
            graphics.setColor(16777215);
            graphics.drawLine(n7, n8 + (rowHeight + rowGap << 1) * i3 + rowCentre, n7 - halfColumnGap, n8 + (rowHeight + rowGap << 1) * i3 + rowCentre);
            graphics.drawLine(n7 + nameWidth, n8 + (rowHeight + rowGap << 1) * i3 + rowCentre, n7 + nameWidth + halfColumnGap, n8 + (rowHeight + rowGap << 1) * i3 + rowCentre);
            if (i3 < 3) {
                n10 += rowHeight + rowGap << 1;
            }
            GameScreen.drawLabelBox(graphics, string2, (short)n7, (short)n8 + (rowHeight + rowGap << 1) * i3, nameWidth, rowHeight, 0, 16777215);
            // In round 1 the target becomes the local player's semi slot. The first two
            // assignments are overwritten at once.
            if (tournamentRound == 1 && semiFinalists[n6] == playerIndices[0]) {
                targetX = highlightSourceX;
                targetY = highlightSourceY;
                targetX = n7;
                targetY = n8 + (rowHeight + rowGap << 1) * i3;
            }
            ++n6;
        }
        graphics.setColor(6710886);
        graphics.drawLine(n7 + nameWidth + halfColumnGap, n9, n7 + nameWidth + halfColumnGap, n10);
        // final
        int n11 = 0;
        // The final boxes are centred over four first-round rows and spaced four row pitches
        // apart. n15 grows once, so the connector joins the two boxes.
        int n12 = n7 + (nameWidth + columnGap);
        int n13;
        int n14;
        int n15 = n14 = (n13 = tableTop + (((rowHeight << 2) + rowGap * 3 >> 1) - (rowHeight >> 1))) + (rowHeight >> 1);
        for (int i4 = 0; i4 < 2; ++i4) {
            String string3 = "?";
            if (finalists[i4] >= 0) {
                string3 = new StringBuffer().append("").append(surnames[finalists[i4]]).toString();
            }
            graphics.setColor(16777215);
            graphics.drawLine(n12, n13 + (rowHeight + rowGap << 2) * i4 + rowCentre, n12 - halfColumnGap, n13 + (rowHeight + rowGap << 2) * i4 + rowCentre);
            graphics.drawLine(n12 + nameWidth, n13 + (rowHeight + rowGap << 2) * i4 + rowCentre, n12 + nameWidth + halfColumnGap, n13 + (rowHeight + rowGap << 2) * i4 + rowCentre);
            if (i4 <= 0) {
                n15 += rowHeight + rowGap << 2;
            }
            GameScreen.drawLabelBox(graphics, string3, (short)n12, (short)n13 + (rowHeight + rowGap << 2) * i4, nameWidth, rowHeight, 0, 16777215);
            // In round 2 the target becomes the local player's slot in the final.
            if (tournamentRound == 2 && n11 < 2 && finalists[n11] == playerIndices[0]) {
                targetX = n12;
                targetY = n13 + (rowHeight + rowGap << 2) * i4;
            }
            ++n11;
        }
        graphics.setColor(6710886);
        graphics.drawLine(n12 + nameWidth + halfColumnGap, n14, n12 + nameWidth + halfColumnGap, n15);
        // winner
        int n16 = n12 + (nameWidth + columnGap);
        // The single winner box is placed half the bracket down and is always labelled "?".
        int n17 = tableTop + rowHeight + (rowHeight + rowGap) * (playerSlots / 2 - 1);
        for (int i5 = 0; i5 <= 0; ++i5) {
            String string4 = "?";
            graphics.setColor(16777215);
            graphics.drawLine(n16, n17 + (rowHeight + rowGap) * i5 + rowCentre, n16 - halfColumnGap, n17 + (rowHeight + rowGap) * i5 + rowCentre);
            GameScreen.drawLabelBox(graphics, string4, (short)n16, (short)n17 + (rowHeight + rowGap) * i5, nameWidth, rowHeight, 0, 16777215);
        }
        // move the player's highlighted box towards its next slot
        if (animationStep == -1) {
            // Step -1 keeps the box on its source. Step 0 moves right to halfway toward targetX,
            // step 1 moves vertically to targetY, and step 2 finishes the horizontal run. Each leg
            // moves one pixel per paint and plays a sound when it completes. A source x of 8 with
            // a target of 140 pauses at 74 for the vertical leg.
            highlightX = highlightSourceX;
            highlightY = highlightSourceY;
        }
        if (animationStep == 0) {
            if (highlightX < highlightSourceX + (targetX - highlightSourceX >> 1)) {
                highlightX = 1 + highlightX;
            } else {
                animationStep = 1 + animationStep;
                GameApp.playSound();
            }
        } else if (animationStep == 1) {
            if (highlightY < targetY) {
                highlightY = 1 + highlightY;
            } else if (highlightY > targetY) {
                highlightY = highlightY - 1;
            } else {
                animationStep = 1 + animationStep;
                GameApp.playSound();
            }
        } else if (animationStep == 2) {
            if (highlightX < targetX) {
                highlightX = 1 + highlightX;
            } else {
                animationStep = 3;
                GameApp.playSound();
            }
        }
        // The local player's box is drawn last, in its own colours, so it stays on top of the
        // bracket boxes.
        GameScreen.drawLabelBox(graphics, string, (short)highlightX, (short)highlightY, nameWidth, rowHeight, 4473924, 14540032);
    }

    /** Text x position that slides in from the left, holds in the centre, then slides out to the right. */
    private static int slideX(int n, int n2) {
        // n is scaled by 6553 (just under 0.1 in 16.16) and only the fraction is kept, so the
        // motion repeats about every ten whole units of n. Up to 0.1 the slide fraction ramps from
        // 0 to 0.5, it holds 0.5 until 0.4, and then it ramps upward from 0.5 past 1.0. The x is
        // fraction × (width + text width) − text width: with width 240 and a 60-pixel text, 0
        // gives -60, 0.5 gives the centred 90 and 1.0 gives 240.
        int n3 = FixedPoint.parse("0.0");
        int n4 = FixedPoint.parse("0.1");
        int n5 = n4 - n3;
        int n6 = FixedPoint.parse("0.4");
        int n7 = FixedPoint.parse("0.5");
        int n8 = n7 - n6;
        int n9;
        int n10 = Math.abs(GameScreen.fixedMul(n, 6553)) & 0xFFFF;
        if (n10 <= n4) {
            n9 = GameScreen.fixedMul(GameScreen.fixedDiv(n10 - n3, n5), 32768);
        } else if (n10 < n6) {
            n9 = 32768;
        } else {
            n9 = GameScreen.fixedMul(GameScreen.fixedDiv(n10 - n6, n8), 32768) + 32768;
        }
        return GameScreen.fromFixed(GameScreen.fixedMul(n9, GameScreen.toFixed(Display.width + n2))) - n2;
    }

    /**
     * Slides the text horizontally by time n. It uses three item rows above the bottom when the
     * global GameApp.gameScreen is in state 8, and the vertical middle otherwise.
     */
    private static void drawTitleText(Graphics graphics, int n, String string) {
        short s = UiManager.itemFont.stringWidth(string);
        int n2 = GameScreen.slideX(n, s);
        int n3 = Display.height / 2;
        if (GameApp.gameScreen.state == 8) {
            UiManager.itemFont.drawString(graphics, string, (short)n2, (short)Display.height - UiManager.itemFont.getHeight() * 3, clipRect);
            return;
        }
        UiManager.itemFont.drawString(graphics, string, (short)n2, (short)n3, clipRect);
    }

    /**
     * When paused, it paints only black before the menu bar. Otherwise it draws the current
     * state's scene, then the active overlay menu, then the bottom bar and the soft-key labels
     * that fit the state.
     */
    public final void paint(Graphics graphics) {
        if (Application.paused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Display.width, Display.height);
        } else {
            switch (this.state) {
                case 3: {
                    this.drawGame(graphics, this.player1);
                    // Phase 2 of state 3, the wait for a key, slides string 129 across the board.
                    if (phase == 2) {
                        if (Sprite.clipDirty) {
                            graphics.setClip(0, 0, Display.width << 1, Display.height << 1);
                            Sprite.clipDirty = false;
                        }
                        GameScreen.drawTitleText(graphics, clock, new StringBuffer().append("").append(Strings.get(129)).append("").toString());
                    }
                    break;
                }
                case 4: {
                    this.drawGame(graphics, this.player2);
                    break;
                }
                case 6: {
                    this.drawGame(graphics, this.player2);
                    break;
                }
                case 9: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display.width, Display.height);
                    // The background image is loaded lazily. The frame that loads it draws only
                    // black, and later frames draw the image.
                    if (this.matchupBackground == null) {
                        this.matchupBackground = SpriteSheet.loadImage("/matchup_bg.png");
                    } else {
                        graphics.drawImage(this.matchupBackground, 0, 0, 20);
                    }
                    GameScreen.drawTournamentTable(graphics);
                    // The sliding prompt appears only when the box animation is settled, at step
                    // -1 or 3.
                    if (animationStep != 3 && animationStep != -1) {
                        break;
                    }
                    int n = clock - this.stateTimeLimit;
                    String string = new StringBuffer().append("").append(Strings.get(129)).append("").toString();
                    short s = UiManager.itemFont.stringWidth(string);
                    int n2 = GameScreen.slideX(n, s);
                    int n3 = Display.height / 2;
                    short s2 = UiManager.itemFont.getHeight();
                    graphics.setColor(0);
                    graphics.fillRect(n2 - 1, n3, s + 2, s2);
                    UiManager.itemFont.drawString(graphics, string, (short)n2, (short)n3, clipRect);
                    break;
                }
                case 5: {
                    this.drawGame(graphics, this.player2);
                    if (this.stateTime > this.stateTimeLimit) {
                        if (Sprite.clipDirty) {
                            graphics.setClip(0, 0, Display.width << 1, Display.height << 1);
                            Sprite.clipDirty = false;
                        }
                        GameScreen.drawTitleText(graphics, clock - this.stateTimeLimit, new StringBuffer().append("").append(Strings.get(129)).append("").toString());
                    }
                    break;
                }
                case 2: {
                    // The leg number is shown 1-based, then a commentary banner is chosen by
                    // comparing seats 0 and 1. Equal at 0 gives a form phrase, equal otherwise a
                    // tense one, behind a sleeping one and ahead a smashing one, the last two
                    // prefixed with the local player's nickname.
                    GameScreen.drawRightText(graphics, UiManager.titleFont, new StringBuffer().append("").append(Strings.get(102)).append(" : ").append(1 + GameScreen.legNumber).toString(), 0, Display.scaleHeight(20) - UiManager.titleFont.getHeight());
                    if (GameScreen.legScores[0] == GameScreen.legScores[1]) {
                        if (GameScreen.legScores[0] == 0) {
                            GameScreen.setBanner(GameScreen.formPhrases[0]);
                            this.drawScoreboardBar(graphics, 0);
                        } else {
                            GameScreen.setBanner(GameScreen.tensePhrases[0]);
                            this.drawScoreboardBar(graphics, 0);
                        }
                    } else if (GameScreen.legScores[0] < GameScreen.legScores[1]) {
                        GameScreen.setBanner(new StringBuffer().append(nicknames[playerIndices[0]]).append(" ").append(GameScreen.sleepingPhrases[0]).toString());
                        this.drawScoreboardBar(graphics, 0);
                    } else {
                        GameScreen.setBanner(new StringBuffer().append(nicknames[playerIndices[0]]).append(" ").append(GameScreen.smashingPhrases[0]).toString());
                        this.drawScoreboardBar(graphics, 0);
                    }
                    if (this.stateTime > this.stateTimeLimit) {
                        GameScreen.drawTitleText(graphics, clock - this.stateTimeLimit, new StringBuffer().append("").append(Strings.get(129)).append("").toString());
                    }
                    break;
                }
                case 8: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display.width, Display.height);
                    // Entering this screen resets the bracket round to 0 on every paint.
                    tournamentRound = 0;
                    if (this.matchupBackground == null) {
                        this.matchupBackground = SpriteSheet.loadImage("/matchup_bg.png");
                    } else {
                        graphics.drawImage(this.matchupBackground, 0, 0, 20);
                    }
                    // For the first 327680 (5 << 16) ticks of the state it shows the tournament
                    // title and winner text; after that it shows the unlock or congratulation text
                    // and the centred trophy.
                    if (this.stateTime < 327680) {
                        int n = Display.height - MenuScreen.barImage.getHeight(0) - UiManager.titleFont.getHeight() * 3 >> 1;
                        String string = tournamentTitles[0];
                        if (UiManager.titleFont.stringWidth(string) > Display.width) {
                            // A title wider than the screen is split at its first space into two
                            // centred lines, so such a title must contain a space.
                            int n2 = string.indexOf(32);
                            GameScreen.drawRightText(graphics, UiManager.titleFont, string.substring(0, n2), 0, n - UiManager.titleFont.getHeight());
                            GameScreen.drawRightText(graphics, UiManager.titleFont, string.substring(n2 + 1, string.length()), 0, n);
                        } else {
                            GameScreen.drawRightText(graphics, UiManager.titleFont, tournamentTitles[0], 0, n);
                        }
                        String string2 = tournamentWinnerTexts[0];
                        String string3 = "$game.tournament.winner$";
                        if ("$game.tournament.winner$".compareTo("VAINQUEUR !") == 0) {
                            string2 = "VAINQUEUR DU";
                            string3 = new StringBuffer().append(tournamentWinnerTexts[0]).append(" !").toString();
                        }
                        GameScreen.drawRightText(graphics, UiManager.titleFont, string2, 0, n + UiManager.titleFont.getHeight());
                        GameScreen.drawRightText(graphics, UiManager.titleFont, string3, 0, n + (UiManager.titleFont.getHeight() << 1));
                    } else {
                        Font font = UiManager.itemFont;
                        if (!MenuScreen.hasFlag(1)) {
                            GameScreen.drawRightText(graphics, font, "$game.tournament.unlocked.text$", 0, 20);
                            GameScreen.drawRightText(graphics, font, tournamentTitles[1], 0, 20 + (font.getHeight() << 1));
                            GameScreen.drawRightText(graphics, font, tournamentWinnerTexts[1], 0, 20 + font.getHeight() * 3);
                        } else {
                            GameScreen.drawRightText(graphics, font, "$game.tournament.congratulations$", 0, 20);
                        }
                        GameScreen.trophySprite.draw(graphics, 0, Display.width - GameScreen.trophySprite.getWidth(0) >> 1, Display.height - GameScreen.trophySprite.getHeight(0) >> 1);
                    }
                    if (this.stateTime > this.stateTimeLimit) {
                        if (Sprite.clipDirty) {
                            graphics.setClip(0, 0, Display.width << 1, Display.height << 1);
                            Sprite.clipDirty = false;
                        }
                        GameScreen.drawTitleText(graphics, clock - this.stateTimeLimit, new StringBuffer().append("").append(Strings.get(129)).append("").toString());
                    }
                    break;
                }
                case 7: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display.width, Display.height);
                    if (this.matchupBackground == null) {
                        this.matchupBackground = SpriteSheet.loadImage("/matchup_bg.png");
                    } else {
                        graphics.drawImage(this.matchupBackground, 0, 0, 20);
                    }
                    if (this.matchResult == 0) {
                        // While rounds remain, the banner reflects how many: legsToWin 3 in round
                        // 1 leaves 2, which shows the semifinal text. 1 shows the final text, 3
                        // the quarterfinal and more the generic one.
                        if (tournamentRound < legsToWin[0]) {
                            int n = legsToWin[0] - tournamentRound;
                            if (n <= 1) {
                                GameScreen.setBanner("$game.match.won.final$");
                            } else if (n <= 2) {
                                GameScreen.setBanner("$game.match.won.semifinal$");
                            } else if (n <= 3) {
                                GameScreen.setBanner("$game.match.won.quarterfinal$");
                            } else {
                                GameScreen.setBanner("$game.match.won.generic$");
                            }
                            this.drawScoreboardBar(graphics, 0);
                        } else if ((this.stateTimeLimit < 0 ? this.stateTime : GameScreen.fixedDiv(this.stateTime, this.stateTimeLimit)) < 32768) {
                            GameScreen.setBanner("$game.tournament.won.first$");
                            this.drawScoreboardBar(graphics, 0);
                        } else {
                            String string = new StringBuffer().append(forenames[playerIndices[0]]).append(" ").append(surnames[playerIndices[0]]).toString().toUpperCase();
                            GameScreen.setBanner(new StringBuffer().append("$game.tournament.won.second$ ").append(tournamentNames[0]).append(", ").append(string).append("!").toString());
                            this.drawScoreboardBar(graphics, 1);
                        }
                    } else {
                        String string = new StringBuffer().append(forenames[playerIndices[0]]).append(" ").append(surnames[playerIndices[0]]).toString().toUpperCase();
                        GameScreen.setBanner(new StringBuffer().append("$game.tournament.lost.partone$, ").append(string).append(" $game.tournament.lost.parttwo$ ").append(tournamentNames[0]).append("!").toString());
                        this.drawScoreboardBar(graphics, 0);
                    }
                    if (this.stateTime > this.stateTimeLimit) {
                        if (Sprite.clipDirty) {
                            graphics.setClip(0, 0, Display.width << 1, Display.height << 1);
                            Sprite.clipDirty = false;
                        }
                        GameScreen.drawTitleText(graphics, clock - this.stateTimeLimit, new StringBuffer().append("").append(Strings.get(129)).append("").toString());
                    }
                    break;
                }
            }
            // Draws the overlay menu chosen in the same order update() uses: a gradient backdrop,
            // the frame, then the menu items.
            if (this.overlayOpen) {
                if (this.showingSummary) {
                    GameScreen.fillRectGradient(graphics, GameScreen.cheatsPanel.bounds);
                    GameScreen.cheatsPanel.prepare();
                    MenuScreen.drawMenuFrame(graphics, GameScreen.cheatsPanel);
                    GameScreen.cheatsPanel.paint(graphics);
                } else if (this.inPreview) {
                    GameScreen.fillRectGradient(graphics, GameScreen.matchPanel.bounds);
                    GameScreen.matchPanel.prepare();
                    MenuScreen.drawMenuFrame(graphics, GameScreen.matchPanel);
                    GameScreen.matchPanel.paint(graphics);
                } else if (this.showingHelp) {
                    GameScreen.fillRectGradient(graphics, GameScreen.optionsPanel.bounds);
                    GameScreen.optionsPanel.prepare();
                    MenuScreen.drawMenuFrame(graphics, GameScreen.optionsPanel);
                    GameScreen.optionsPanel.paint(graphics);
                } else {
                    GameScreen.fillRectGradient(graphics, GameScreen.menuPanel.bounds);
                    GameScreen.menuPanel.prepare();
                    MenuScreen.drawMenuFrame(graphics, GameScreen.menuPanel);
                    GameScreen.menuPanel.paint(graphics);
                }
            }
        }
        // The menu bar is always drawn along the bottom. Soft-key labels are skipped in states 0,
        // 1 and 9 and while a penalty shows, which is also where the pause key is ignored.
        int n = Display.height - MenuScreen.barImage.getHeight(0);
        short s = MenuScreen.barImage.getHeight(0);
        MenuScreen.barImage.draw(graphics, 0, 0, Display.height - MenuScreen.barImage.getHeight(0));
        if (this.state == 0 || this.state == 1 || this.player2.showPenalty || this.state == 9) return;
        if (this.overlayOpen) {
            UiManager.drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.get(84)).append("").toString(), n, s, 0, 0);
            return;
        }
        // While the first-turn intro (phase 1) or player2's turn in state 4 runs, key 0 shows
        // string 86. Key 1 shows string 81 only when it is not the player's turn and the power
        // meter is active.
        if (phase == 1) {
            UiManager.drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.get(86)).append("").toString(), n, s, 0, 0);
            if (this.player1.isPlayerTurn()) return;
            if (!this.player1.isPowerMeterActive()) return;
            UiManager.drawSoftKey(graphics, 1, new StringBuffer().append("").append(Strings.get(81)).append("").toString(), n, s, 0, 1);
            return;
        }
        if (this.state == 4 && !this.player2.showPenalty) {
            UiManager.drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.get(86)).append("").toString(), n, s, 0, 0);
            if (this.player2.isPlayerTurn()) return;
            if (!this.player2.isPowerMeterActive()) return;
            UiManager.drawSoftKey(graphics, 1, new StringBuffer().append("").append(Strings.get(81)).append("").toString(), n, s, 0, 1);
            return;
        }
        UiManager.drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.get(86)).append("").toString(), n, s, 0, 0);
    }

    /**
     * Writes the resumable match in a fixed order that loadState reads back field for field, so
     * both methods must change together. When matchIndex is above 2 it writes nothing at all, not
     * even the leading flag. Without active players it writes just false.
     */
    protected final void saveState(DataOutputStream dataOutputStream) {
        int n;
        if (matchIndex > 2) {
            return;
        }
        try {
            if (!this.hasActivePlayers()) {
                dataOutputStream.writeBoolean(false);
                return;
            }
            dataOutputStream.writeBoolean(true);
            dataOutputStream.writeInt(this.state);
            dataOutputStream.writeInt(this.stateTime);
            dataOutputStream.writeInt(this.stateTimeLimit);
            dataOutputStream.writeInt(GameScreen.phase);
            // The array lengths are fixed at 8, 4 and 2 by the static initializer, followed by
            // three ints for each of the four seats, so the record has a fixed size up to the
            // players' own data.
            for (n = 0; n < tournamentOrder.length; ++n) {
                dataOutputStream.writeInt(GameScreen.tournamentOrder[n]);
            }
            for (n = 0; n < semiFinalists.length; ++n) {
                dataOutputStream.writeInt(GameScreen.semiFinalists[n]);
            }
            for (n = 0; n < finalists.length; ++n) {
                dataOutputStream.writeInt(GameScreen.finalists[n]);
            }
            for (n = 0; n < 4; ++n) {
                dataOutputStream.writeInt(playerIndices[n]);
                dataOutputStream.writeInt(GameScreen.legScores[n]);
                dataOutputStream.writeInt(GameScreen.legWins[n]);
            }
            dataOutputStream.writeInt(this.matchResult);
            dataOutputStream.writeBoolean(this.gameStarted);
            dataOutputStream.writeInt(matchIndex);
            dataOutputStream.writeInt(GameScreen.tournamentRound);
            dataOutputStream.writeInt(GameScreen.legNumber);
            dataOutputStream.writeInt(GameScreen.turnCount);
            dataOutputStream.writeInt(GameScreen.stageNumber);
            dataOutputStream.writeInt(GameScreen.highlightedPlayer);
            dataOutputStream.writeInt(GameScreen.lastAnimState);
            dataOutputStream.writeInt(GameScreen.highlightX);
            dataOutputStream.writeInt(GameScreen.highlightY);
            dataOutputStream.writeInt(GameScreen.highlightSourceX);
            dataOutputStream.writeInt(GameScreen.highlightSourceY);
            dataOutputStream.writeInt(GameScreen.targetX);
            dataOutputStream.writeInt(GameScreen.targetY);
            // Each player appends its own state after the screen fields, and loadState hands the
            // stream to them in the same order.
            this.player1.saveState(dataOutputStream);
            this.player2.saveState(dataOutputStream);
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Reads back the record written by saveState when its leading flag is true. player1 and
     * player2 must already exist, because their loadState is called on the current objects. Any
     * pending header message is cleared afterwards. Exceptions are printed and the method returns.
     */
    protected final void loadState(DataInputStream dataInputStream) {
        try {
            boolean bl;
            if ((bl = dataInputStream.readBoolean())) {
                this.state = dataInputStream.readInt();
                this.stateTime = dataInputStream.readInt();
                this.stateTimeLimit = dataInputStream.readInt();
                GameScreen.phase = dataInputStream.readInt();
                for (int i2 = 0; i2 < tournamentOrder.length; ++i2) {
                    GameScreen.tournamentOrder[i2] = dataInputStream.readInt();
                }
                for (int i3 = 0; i3 < semiFinalists.length; ++i3) {
                    GameScreen.semiFinalists[i3] = dataInputStream.readInt();
                }
                for (int i4 = 0; i4 < finalists.length; ++i4) {
                    GameScreen.finalists[i4] = dataInputStream.readInt();
                }
                for (int i5 = 0; i5 < 4; ++i5) {
                    playerIndices[i5] = dataInputStream.readInt();
                    GameScreen.legScores[i5] = dataInputStream.readInt();
                    GameScreen.legWins[i5] = dataInputStream.readInt();
                }
                this.matchResult = dataInputStream.readInt();
                this.gameStarted = dataInputStream.readBoolean();
                matchIndex = dataInputStream.readInt();
                GameScreen.tournamentRound = dataInputStream.readInt();
                GameScreen.legNumber = dataInputStream.readInt();
                GameScreen.turnCount = dataInputStream.readInt();
                GameScreen.stageNumber = dataInputStream.readInt();
                GameScreen.highlightedPlayer = dataInputStream.readInt();
                GameScreen.lastAnimState = dataInputStream.readInt();
                GameScreen.highlightX = dataInputStream.readInt();
                GameScreen.highlightY = dataInputStream.readInt();
                GameScreen.highlightSourceX = dataInputStream.readInt();
                GameScreen.highlightSourceY = dataInputStream.readInt();
                GameScreen.targetX = dataInputStream.readInt();
                GameScreen.targetY = dataInputStream.readInt();
                this.player1.loadState(dataInputStream);
                this.player2.loadState(dataInputStream);
                GameScreen.clearText();
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Parses the binary table format: a short column count, a short row count, then for each
     * column a UTF header and a type byte (1 for strings, 2 for bytes). An array of row-count size
     * is appended to vector for each column. The data follows column by column. It returns the
     * headers, or null if anything throws. The stream is closed in every case.
     */
    private static String[] readCsv(String string, Vector vector) {
        InputStream inputStream = null;
        try {
            int n;
            inputStream = Application.instance.getClass().getResourceAsStream(string);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            short n2 = dataInputStream.readShort();
            short n3 = dataInputStream.readShort();
            String[] stringArray = new String[n2];
            byte[] byArray2 = new byte[n2];
            for (n = 0; n < n2; ++n) {
                stringArray[n] = dataInputStream.readUTF();
                byArray2[n] = dataInputStream.readByte();
                // An unknown type byte aborts the parse, so the caller gets null rather than
                // misaligned columns.
                switch (byArray2[n]) {
                    case 1: {
                        vector.addElement(new String[n3]);
                        break;
                    }
                    case 2: {
                        vector.addElement(new byte[n3]);
                        break;
                    }
                    default: {
                        throw new Exception(new StringBuffer().append("Error - unknown datatype in binary CSV file: ").append(byArray2[n]).toString());
                    }
                }
            }
            for (n = 0; n < n2; ++n) {
                switch (byArray2[n]) {
                    case 1: {
                        String[] stringArray2 = (String[])vector.elementAt(n);
                        for (int i2 = 0; i2 < n3; ++i2) {
                            stringArray2[i2] = dataInputStream.readUTF();
                        }
                        break;
                    }
                    case 2: {
                        byte[] byArray = (byte[])vector.elementAt(n);
                        for (int i3 = 0; i3 < n3; ++i3) {
                            byArray[i3] = dataInputStream.readByte();
                        }
                        break;
                    }
                    default: {
                        throw new Exception(new StringBuffer().append("Error - unknown datatype in binary CSV file: ").append(byArray2[n]).toString());
                    }
                }
            }
            return stringArray;
        }
        catch (Exception exception) {
            return null;
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Returns column n of the vector filled by readCsv. The header at index n must have type 2
     * (bytes), or the cast fails.
     */
    private static byte[] getBytes(Vector vector, int n) {
        return (byte[])vector.elementAt(n);
    }

    /**
     * Returns column n as strings. The column's type byte must have been 1.
     */
    private static String[] getStrings(Vector vector, int n) {
        return (String[])vector.elementAt(n);
    }

    static {
        // Sizes the shared arrays and derives the bracket geometry from the display size before
        // any instance exists.
        pendingText = null;
        textLines = new String[8];
        forenames = null;
        surnames = null;
        displayNames = null;
        shortNames = null;
        nicknames = null;
        descriptions = null;
        formattedDescriptions = null;
        skills = null;
        scores = null;
        dartsData = new byte[3][];
        dartCounts = null;
        playerIndices = new int[4];
        playerColours = new int[]{16711891, 4737741, 4244844, 4243653, 9351359};
        legScores = new int[4];
        legWins = new int[4];
        legsToWin = new int[]{3, 3, 3, 3};
        tournamentNames = new String[]{null, null, null, null};
        tournamentTitles = new String[]{null, null, null, null};
        tournamentWinnerTexts = new String[]{null, null, null, null};
        tournamentDescriptions = new String[]{null, null, null, null};
        easyAimDeltas = new int[]{FixedPoint.parse("0.1"), FixedPoint.parse("0.3"), FixedPoint.parse("0.5"), FixedPoint.parse("0.8")};
        hardAimDeltas = new int[]{FixedPoint.parse("0.4"), FixedPoint.parse("0.6"), FixedPoint.parse("0.9"), FixedPoint.parse("1.0")};
        scoreboardColours = new int[]{873357, 5542460, 13979692, 9672591, 9672591};
        formPhrases = new String[]{null, null, null};
        sleepingPhrases = new String[]{null, null, null};
        smashingPhrases = new String[]{null, null, null};
        tensePhrases = new String[]{null, null, null};
        // The table is 7/8 of the screen high and twice the screen wide, which is why round 2
        // scrolls it. With a 320-pixel-high, 240-wide display this gives boardAreaHeight 280,
        // rowHeight 28, rowCentre 14, rowGap (280 - 224) / 7 = 8 and tableTop 20. With nameWidth
        // 100, columnGap is (480 - 400) / 4 = 20 and halfColumnGap 10.
        GameScreen.boardAreaHeight = Display.height - Display.height / 8;
        GameScreen.boardAreaWidth = Display.width << 1;
        playerSlots = 8;
        columnCount = 4;
        nameWidth = Display.scaleWidth(100);
        rowHeight = GameScreen.boardAreaHeight / (playerSlots + 2);
        rowCentre = rowHeight / 2;
        columnGap = (GameScreen.boardAreaWidth - nameWidth * columnCount) / columnCount;
        rowGap = (GameScreen.boardAreaHeight - rowHeight * playerSlots) / (playerSlots - 1);
        tableTop = (Display.height - GameScreen.boardAreaHeight) / 2;
        halfColumnGap = columnGap / 2;
        scrollPosition = 0;
        // playerIndices was just allocated, so this and the highlight start position use seat row
        // 0 and the top-left slot until the game sets them.
        highlightedPlayer = playerIndices[0];
        lastAnimState = 0;
        highlightSourceX = 8;
        highlightSourceY = GameScreen.tableTop;
        highlightX = GameScreen.highlightSourceX;
        highlightY = GameScreen.highlightSourceY;
        targetX = GameScreen.highlightSourceX;
        targetY = GameScreen.highlightSourceY;
        tournamentOrder = new int[8];
        semiFinalists = new int[4];
        finalists = new int[2];
        animationStep = -1;
    }
}
