/*
 * Runs one darts session on screen as a small state machine: setState records a state number,
 * performs that state's entry work through nextTurnDelay and restarts the state timer. update
 * advances gameTime and routes input through updateGame, and paint draws the view the state calls
 * for, then any open menu and the soft-key bar on top. A match uses two BaseDarts objects,
 * humanGame for the opening bull throw and opponentGame for the legs, both created by newGame from
 * DartsMenuScreen.selectedGameIndex. The constructor reads the player and checkout tables once
 * from binary column files into public static arrays. Static ticker fields carry header messages
 * from showText to drawGame, and saveState and loadState persist the match in one fixed field
 * order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Gfx;
import com.dorbeno.j2me.lib.gfx.GfxUtil;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.Button;
import com.dorbeno.j2me.lib.gui.control.WidgetListener;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.Menu;
import com.dorbeno.j2me.lib.gui.layout.MenuScreen;
import com.dorbeno.j2me.lib.gui.layout.TextPanel;
import com.dorbeno.j2me.lib.gui.layout.Widget;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Widget for the match and for the screens between legs, rounds and tournaments; screenState picks
 * which. The constructor makes it the listener of all four menus, so every menu button press
 * arrives in onButtonPressed. Most fields are public and static, so they outlive any one instance.
 */
public class GameScreen extends Widget implements WidgetListener
{

	/**
	 * Values handled here: 2 between-leg commentary, 3 bull throw, 4 match in progress, 5 match
	 * result, 6 draws the match board without game updates, 7 round result, 8 tournament won, 9
	 * bracket. In 0, 1 and 9 the pause key and soft keys are ignored. setState is the path that
	 * also runs the entry work for 3, 4 and 5.
	 */
	public int screenState = -1; // state of this screen

	/**
	 * Grows by each frame's dt in updateGame and is zeroed by setTurnScore whenever setState runs;
	 * paint compares it with turnThreshold to decide when to show the continue prompt.
	 */
	public int elapsedTurnTime = 0; // time spent in the current state

	/**
	 * Set by setState from nextTurnDelay, which returns -1 on every path, so after a state change
	 * it is negative: getTurnProgress then reports raw elapsed time, and paint's elapsedTurnTime >
	 * turnThreshold test holds from the first frame. loadState may restore another value.
	 */
	public int turnThreshold = 0; // time limit of the current state

	/**
	 * Sub-step inside a state; nextTurnDelay resets it to 0. During the bull throw it runs 0, then
	 * 1 while humanGame is updated, then 2 while waiting for a key. update and paint also test
	 * phase == 1 to send the back key and soft keys to humanGame instead of opponentGame.
	 */
	public static int phase = 0; // phase within state

	/**
	 * Accumulates Application.frameTime in update only while no menu is open; it is zeroed on
	 * entering state 3 and again when the bull throw is decided. Ticker start and end times and
	 * the prompt animations are measured against it.
	 */
	public static int gameTime = 0; // time since beginning of game

	/**
	 * Master switch for the pause overlay: while true, update feeds input to one menu only and
	 * skips game time, and paint draws that menu on top. The three flags below pick which menu,
	 * checked in the order cheat, restart, exit, falling back to mainMenu.
	 */
	public boolean menuOpen = false; // menu open?

	/**
	 * When set, drawGame shows a header label and the board backing sprite instead of
	 * game.drawBoard, and layout updates are skipped; this class only ever clears it.
	 */
	public boolean zoomedOut = false; // zoomed out?	

	public boolean restartConfirmOpen = false; // restart confirmation open?

	public boolean cheatMenuOpen = false; // cheat menu open?

	public boolean exitConfirmOpen = false; // exit confirmation open?

	/**
	 * Whole-screen rectangle, taken from Gfx.screenRect in the constructor and passed as the clip
	 * to every bitmap-font draw.
	 */
	public static Rect fullClip;

	/**
	 * Header band at the top; this and the rectangles below are rewritten in place by updateLayout
	 * on each frame the game is drawn without a menu or zoom.
	 */
	public static Rect boardClip = new Rect(0,0,0,0);

	public static Rect dartboardClip = new Rect(0,0,0,0);

	public static Rect rightPanelClip = new Rect(0,0,0,0);

	/**
	 * updateLayout points this at bottomClip, headerClip or scoreboardClip, so it shares that
	 * object rather than holding its own values; the Rect made here serves only until the first
	 * layout.
	 */
	public static Rect gameClip = new Rect(0,0,0,0);

	public static Rect bottomClip = new Rect(0,0,0,0);

	public static Rect headerClip = new Rect(0,0,0,0);

	public static Rect scoreboardClip = new Rect(0,0,0,0);

	/**
	 * Layout inputs for updateLayout: headerHeight from the header sprite, screenWidth as the full
	 * board width, scoreTop and screenHeight as the top limit and bottom of the score area.
	 */
	private static int headerHeight;

	private static int screenWidth;

	private static int scoreTop;

	private static int screenHeight;

	/**
	 * 16.16 fraction (65536 = 1.0) scaling the header height; scrollPosition scales the board
	 * width and scrollStep the score-area height. The constructor sets all three to 1.0.
	 */
	private static int scrollTarget;

	private static int scrollPosition;

	private static int scrollStep;

	/**
	 * Inside updateLayout, scrollPosition moves toward scrollGoal by scrollSpeed times the frame
	 * time and stops exactly on the goal; setScroll sets goal and position together, so nothing
	 * moves unless the goal and speed are changed separately.
	 */
	private static int scrollGoal;

	private static int scrollSpeed;

	/**
	 * Pause menu. Buttons built with false are the headings placed first in each menu, and the
	 * true ones are the entries whose presses reach onButtonPressed. Labels, order and sizes are
	 * set in initMenus.
	 */
	public static Menu mainMenu = new Menu();

	public static Button playButton = new Button(false);

	public static Button cheatMenuButton = new Button(true);

	public static Button resumeButton = new Button(true);

	public static Button restartButton = new Button(true);

	public static Button mainMenuButton = new Button(true);

	public static Menu restartConfirmMenu = new Menu(); // restart confirmation menu

	public static Button restartQuestion = new Button(false);

	public static Button noButton = new Button(true);

	public static Button yesButton = new Button(true);

	public static Menu exitConfirmMenu = new Menu(); // exit confirmation menu

	public static Button exitQuestion = new Button(false);

	public static Button exitNoButton = new Button(true);

	public static Button exitYesButton = new Button(true);

	public static Menu cheatMenu = new Menu(); // cheat menu

	public static Button cheatsLabel = new Button(false);

	public static Button toggleFpsButton = new Button(true);

	public static Button winLegButton = new Button(true);

	public static Button winSetButton = new Button(true);

	public static Button winMatchButton = new Button(true);

	public static Button unlockAllButton = new Button(true);

	/**
	 * Current header message, upper-cased; non-null means a message is live, and drawGame clears
	 * it once gameTime passes textEndTime.
	 */
	private static String pendingText;

	/**
	 * Lines of a mode 1 message, split on newlines by showText; with eight slots, a mode 1 message
	 * may hold at most eight lines.
	 */
	private static String[] textLines = new String[8];

	private static int textLineCount;

	/**
	 * Counter raised by every showText and clearText; a caller keeps the value showText returned
	 * and tests it with isTextVersionNewer to learn its message was replaced or cleared.
	 */
	private static int textVersion;

	private static int textStartTime;

	private static int textEndTime;

	/**
	 * 0 scrolls pendingText across the header from right to left; 1 shows textLines one after
	 * another in the centre. Other values draw nothing but still time out.
	 */
	private static int textMode;

	/**
	 * Player tables from players_en.bin, all indexed by the same player row (see playerIndices).
	 * Each stays null if its column is absent from the file.
	 */
	public static String[] forenames = null;

	public static String[] surnames = null;

	public static String[] displayNames = null;

	public static String[] shortDisplayNames = null;

	public static String[] nicknames = null;

	public static String[] descriptions = null;

	/**
	 * descriptions with their R1 to R5 markers replaced by labels; built by initTexts.
	 */
	public static String[] formattedDescriptions = null;

	public static byte[] skills = null;

	/**
	 * Checkout table from checkouts.bin: scores, dartResults[0..2] (one column per dart) and
	 * numDarts are parallel, so row i of each describes the same checkout.
	 */
	public static byte[] scores = null;

	public static byte[][] dartResults = new byte[3][];

	public static byte[] numDarts = null;

	/**
	 * Maps seats 0 to 3 to player rows in the tables above. Seat 0 is the one named in the round,
	 * tournament and commentary texts and highlighted on the bracket.
	 */
	public static int[] playerIndices = new int[4];

	public static int[] playerColors = {16711891, 4737741, 4244844, 4243653, 9351359};

	/**
	 * Per-seat counters, zeroed by newGame and saved with the match. setsWon is raised on entering
	 * state 5 for opponentGame's winner; the state 2 commentary compares legsWon of seats 0 and 1.
	 */
	public static int[] legsWon = new int[4];

	public static int[] setsWon = new int[4];

	/**
	 * In state 7, 0 shows the advance or tournament-won texts and any other value the knock-out
	 * text; in state 5 a 0 in single-player adds a click before returning to the menu.
	 */
	public int roundResult; // round result

	public BaseDarts humanGame; // throw for the bull that decides who starts

	public BaseDarts opponentGame; // the match itself

	/**
	 * Set by newGame only for the game indices it knows; setState(3) runs only when it is true,
	 * and state 5 waits for it before leaving on a key press.
	 */
	public boolean gameStarted; // false if no game has been set up yet

	/**
	 * Passed to humanGame.start and opponentGame.start and reused on restart. Values above 2 also
	 * stop saveState from writing anything and lift the zoomed-out board by a scaled 32 pixels.
	 */
	public static int startingPlayer;

	/**
	 * Bracket rounds per tournament, indexed by DartsMenuScreen.flags; state 7 counts roundsLeft
	 * from it, so with 3 a bracketStage of 0 gives the quarter-final message and 2 the final.
	 */
	public static final int[] legsPerRound = { 3, 3, 3, 3 };

	/**
	 * Per-tournament strings indexed by DartsMenuScreen.flags, null until initTexts fills them.
	 * The short name and subtitle are the two halves of each title, drawn on separate lines in
	 * state 8.
	 */
	public static final String[] tournamentNames = { null, null, null, null };

	public static final String[] shortTournamentNames = { null, null, null, null };

	public static final String[] tournamentSubtitles = { null, null, null, null };

	public static final String[] welcomeTexts = { null, null, null, null };

	/**
	 * Fixed-point skill bands, one low and high pair per tournament index, each low bound below
	 * its high bound; neighbouring bands overlap.
	 */
	public static final int[] skillLowLimits = {
		FixedPoint.parse("0.1"),
		FixedPoint.parse("0.3"),
		FixedPoint.parse("0.5"),
		FixedPoint.parse("0.8") };

	public static final int[] skillHighLimits = {
		FixedPoint.parse("0.4"),
		FixedPoint.parse("0.6"),
		FixedPoint.parse("0.9"),
		FixedPoint.parse("1.0") };

	/**
	 * Bracket round reached: 0 is the first column, and 1 and 2 animate the move to the next
	 * column. State 7 compares it with legsPerRound, and state 8's paint resets it to 0.
	 */
	public static int bracketStage;

	/**
	 * Zero-based leg number, shown plus one in the state 2 heading and reset by newGame.
	 */
	public static int currentLeg;

	/**
	 * Games finished in the current run; reset by newGame and raised on entering state 5. Only
	 * when it is 0 does state 3 play the bull throw; later, state 3 passes straight to state 4,
	 * where its low bit swaps the starter.
	 */
	public static int turnCount;

	public static int matchCount;

	/**
	 * Sprite sheets built in the constructor; loadResources and unloadResources load and free
	 * their images, and sprites are looked up by name from them.
	 */
	public static SpriteSheet gameSheet;

	public static SpriteSheet dartboardSheet;

	public static SpriteSheet dartSheet;

	public static Sprite dartboardBacking;

	/**
	 * Five colours indexed by DartsMenuScreen.flags and handed to tileRegion along with the
	 * backing sprite.
	 */
	public static int[] tournamentColors = {
		873357,
		5542460, 
		13979692, 
		9672591, 
		9672591 };

	public static Sprite dartboardSprite;

	public static Sprite trophySprite;

	public static Sprite headerBackground;

	public static Sprite dartSprite;

	public static Sprite dartInBoardSprite;

	public static Sprite scoreLeftFill;

	public static Sprite scorePartition;

	public static Sprite scoreRightFill;

	public static Sprite scoreHeader;

	/**
	 * Loaded lazily by paint in states 7, 8 and 9: the frame that loads it shows plain black, and
	 * later frames draw it at anchor 20, which is Graphics.TOP | Graphics.LEFT.
	 */
	private Image menuBackground;

	/**
	 * Shared text panel, refilled by showMessage on every frame that shows commentary and drawn by
	 * drawBackdrop.
	 */
	public static TextPanel textPanel;

	/**
	 * Fixed-point bounds for update's event timer: the next event lands 0.25 to 6.0 ahead, and its
	 * extra delay is drawn from 0.01 to 0.1.
	 */
	private static final int minSpawnDelay = FixedPoint.parse("0.01");

	private static final int maxSpawnDelay = FixedPoint.parse("0.1");

	private static final int minEventDelay = FixedPoint.parse("0.25");

	private static final int maxEventDelay = FixedPoint.parse("6.0");

	private static int nextEventTime;

	private static int nextEventDelay;

	/**
	 * Three commentary lines each, filled by initTexts and chosen by commentaryIndex in state 2.
	 */
	private static final String[] introTexts = { null, null, null };

	private static final String[] underdogTexts = { null, null, null };

	private static final String[] losingTexts = { null, null, null };

	private static final String[] drawTexts = { null, null, null };

	private static int commentaryIndex = 0;

	protected static Random random = new Random();

    /**
     * Bracket geometry, fixed at class load from the screen size. Example, 240×320 screen:
     * sliderWidth gives 280 pixels of height for eight rows, cellHeight 280 / 10 = 28, rowGap (280
     * − 224) / 7 = 8, boardLeft (320 − 280) / 2 = 20.
     */
    static int sliderWidth = Gfx.height - Gfx.height / 8;
   
    /**
     * Horizontal room shared by four columns, twice the screen width; on a 240-wide screen each
     * column spans 120, so columns past the second start beyond the right edge until scrollOffset
     * grows.
     */
    static int panelHeight = Gfx.width * 2;
    
    static int rowCount = 8;
    
    static int columnCount = 4;
    
    /**
     * Replaced in the constructor by the width of the longest surname framed by an X on each side,
     * with gapWidth and gapHalf recomputed. Example: panelHeight 480 and cellWidth 90 give
     * gapWidth (480 − 360) / 4 = 30 and gapHalf 15.
     */
    static int cellWidth = Gfx.scaleX(100);
    
    static int cellHeight = sliderWidth / (rowCount + 2);
    
    static int cellHalfHeight = cellHeight / 2;

    static int gapWidth = (panelHeight - cellWidth * columnCount) / columnCount;

    static int rowGap = (sliderWidth - cellHeight * rowCount) / (rowCount - 1);
    
    static int boardLeft = (Gfx.height - sliderWidth) / 2;

    static int gapHalf = gapWidth / 2;
    
    /**
     * Sideways bracket scroll in pixels: zero at stage 0, and at stages 1 and 2 it grows by one
     * per paint until it reaches (cellWidth + gapWidth) × bracketStage.
     */
    static int scrollOffset = 0;
    
    /**
     * Copy of scrollOffset taken when the highlight animation starts; written by saveState.
     */
    static int savedScroll = 0;
    
    /**
     * Read from playerIndices[0] at class load, before any seat is assigned; afterwards only saved
     * and restored.
     */
    static int lastScore = playerIndices[0];
    
    static int savedTarget = 0;
    
    /**
     * Bracket highlight positions: cursor is the player's box in the current column, target its
     * box in the next column, and selection the animated box drawn between them.
     */
    static int cursorX = 8;
    
    static int cursorY = boardLeft;

    static int selectionX = cursorX;

    static int selectionY = cursorY;

    static int targetX = cursorX;

    static int targetY = cursorY;

    /**
     * Player rows shown on the bracket: eight first-round entries, then four and two for the later
     * columns, where a negative entry is drawn as "?".
     */
    static int[] leftPlayers = new int[8];
    
    static int[] topPlayers = new int[4];
    
    static int[] bottomPlayers = new int[2];
    
    /**
     * Highlight animation step: -1 idle, 0 sliding right to the midpoint, 1 moving vertically, 2
     * sliding right onto the target, 3 finished. paint shows the continue prompt only at -1 or 3.
     */
    static int animationPhase = -1;


    /**
     * Clamps to [0, 1.0] in 16.16, so setScroll(70000) stores 65536, and sets goal and position
     * together, leaving updateLayout nothing to animate.
     */
    public static final void setScroll(int offset)
    {
        int value = FixedPoint.clamp(offset, 0, 65536);
        scrollGoal = value;
        scrollPosition = value;
    }

    /**
     * Returns -1 and keeps the old message when one is live and overwrite is false; otherwise
     * replaces it, times it from the current gameTime for duration units and returns the new
     * version. Example: showText("A\nB", true, 0x20000, 1) stores lines "A" and "B", count 2,
     * ending 2.0 after gameTime.
     */
    public static final int showText(String text, boolean overwrite, int duration, int mode)
    {
        text = text.toUpperCase();
        if (pendingText != null && !overwrite)
        {
            return -1;
        }
        pendingText = text;
        textStartTime = gameTime;
        textEndTime = gameTime + duration;
        textMode = mode;
        textVersion++;
        if (mode == 1)
        {
            int lineCount = 0;
            textLines[0] = "";
            int lineStart = 0;
            // Splits at each newline; a trailing newline yields an empty final line, so "A\n"
            // gives two lines. A ninth line would overflow textLines.
            while(lineStart != -1)
            {
                int newline = pendingText.indexOf('\n', lineStart);
                if (newline == -1) {
                	textLines[lineCount] = pendingText.substring(lineStart);
                	lineStart = -1;
                	lineCount++;
                    continue;
                }
                textLines[lineCount] = pendingText.substring(lineStart, newline);
                lineCount++;
                lineStart = newline + 1;
            }
            textLineCount = lineCount;
        } else
        {
            // Mode 0 draws pendingText whole, so no lines are kept.
            textLineCount = 0;
        }
        return textVersion;
    }

    /**
     * Drops the live message and raises the version, so a caller holding an older version sees it
     * as replaced; the line slots are nulled too.
     */
    public static final void clearText()
    {
        pendingText = null;
        textVersion++;
        for(int i = 0; i < textLines.length; i++)
        {
            textLines[i] = null;
        }

    }

    public static final boolean hasText()
    {
        return pendingText != null;
    }

    /**
     * True once any showText or clearText has run since the caller received textVersion from
     * showText.
     */
    public static final boolean isTextVersionNewer(int textVersion)
    {
        return GameScreen.textVersion > textVersion;
    }

    /**
     * Returns elapsed / threshold as a 16.16 fraction, e.g. 0x18000 of 0x30000 gives 32768 (0.5).
     * A negative threshold means no limit, and the raw elapsed time is returned.
     */
    public final int getTurnProgress()
    {
        return turnThreshold < 0 ? elapsedTurnTime : FixedPoint.div(elapsedTurnTime, turnThreshold);
    }
    
    /**
     * Frees memory, then reloads the dart sheet and, in states 3 to 6, which draw the board, the
     * dartboard image as well.
     */
    public final void onRestart()
    {
        Application.releaseMemory();
        dartSheet.load();
        switch(screenState)
        {
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
                loadDartboard();
                break;
        }
    }

    /**
     * Creates the dartboard sheet and sprite on first use, then loads the sprite on every call;
     * drawTitleBar calls it each time it draws.
     */
    public final void loadDartboard()
    {
        if (dartboardSheet == null)
        {
            dartboardSheet = new SpriteSheet("/dartboard.is", false);
        }
        if (dartboardSprite == null)
        {
            dartboardSprite = dartboardSheet.getSprite("dartboard");
        }
        dartboardSprite.load();
    }

    /**
     * Entry work for the state just stored by setState, whose return value becomes turnThreshold;
     * every path returns -1. phase is reset first so each state starts at step 0.
     */
    public final int nextTurnDelay()
    {
        phase = 0;
        switch(screenState)
        {
            case 3: // '\003'
                // Frees memory before loading the board and, except for game index 1, the dart
                // sheet, then restarts gameTime. The bull throw is started and announced for 4.0
                // units (0x40000) only in the first game of a run.
                Application.releaseMemory();
                loadDartboard();
                if (DartsMenuScreen.selectedGameIndex != 1)
                {
                    dartSheet.load();
                }
                gameTime = 0;
                if (turnCount == 0)
                {
                    humanGame.start(startingPlayer, 0);
                    showText("WER DEM BULLS-EYE AM N\u00c4CHSTEN KOMMT, BEGINNT DAS SPIEL ...", true, 0x40000, 0);
                }
                return -1;

            case 4: // '\004'
            	int player;
                clearText();
                // The starter is the bull winner, swapped when turnCount is odd, because & binds
                // tighter than ^: winner 0 with turnCount 1 gives seat 1. Single-player names the
                // starter's surname; multiplayer names the seat number.
                player = humanGame.getWinner() ^ turnCount & 1;
                opponentGame.start(startingPlayer, player);
                if (!humanGame.isMultiplayer())
                {
                    showText((new StringBuffer()).append(surnames[playerIndices[player]].toUpperCase()).append(" BEGINNT ...").toString(), true, 0x30000, 0);
                } else
                {
                    showText((new StringBuffer()).append("SPIELER ").append(player + 1).append(" AN DER REIHE!").toString(), true, 0x20000, 0);
                }
                return -1;

            case 5: // '\005'
                // Credits the set to the winner when there is one (a negative winner is a draw),
                // counts the finished game and, if a game was set up, shows the result for 3.0
                // units (196608 = 3 << 16): seat numbers in multiplayer, won or lost from seat 0's
                // view otherwise.
                if (opponentGame.getWinner() >= 0)
                {
                    setsWon[opponentGame.getWinner()]++;
                }
                turnCount += 1;
                if (gameStarted)
                {
                    if (opponentGame.isMultiplayer())
                    {
                        if (opponentGame.getWinner() < 0)
                        {
                            showText("Es war ein Unentschieden.", true, 196608, 0);
                        } else
                        {
                            showText((new StringBuffer()).append("PLAYER ").append(opponentGame.getWinner() + 1).append(" HAT GEWONNEN!").toString(), true, 196608, 0);
                        }
                    } else
                    if (opponentGame.getWinner() == 0)
                    {
                        showText("DU HAST GEWONNEN!", true, 196608, 0);
                    } else
                    if (opponentGame.getWinner() == 1)
                    {
                        showText("DU HAST VERLOREN!", true, 196608, 0);
                    } else
                    {
                        showText("it's a draw", true, 196608, 0);
                    }
                }
                return -1;
        }
        return -1;
    }

    /**
     * Adds dt to elapsedTurnTime, then advances the current state; a state change inside resets
     * that timer through setState.
     */
    public final void updateGame(int dt)
    {
        elapsedTurnTime += dt;
        switch(screenState)
        {
            case 3: // '\003'
                if (turnCount == 0)
                {
                    // Phase 0 only moves on to 1, so humanGame gets its first update on the
                    // following frame.
                    if (phase == 0)
                    {
                        phase++;
                        return;
                    }
                    if (phase == 1)
                    {
                        // humanGame reaching state 5 means the bull throw is decided; the winner
                        // is announced for 3.0 units, and phase 2 then waits for key 0x10 or
                        // 0x800.
                        humanGame.update(dt);
                        if (humanGame.state == 5)
                        {
                            phase++;
                            GameApp.playClick();
                            gameTime = 0;
                            if (!humanGame.isMultiplayer())
                            {
                                showText((new StringBuffer()).append(surnames[playerIndices[humanGame.getWinner()]].toUpperCase()).append(" HAT GEWONNEN!").toString(), true, 0x30000, 0);
                                return;
                            }
                            showText((new StringBuffer()).append("SPIELER ").append(humanGame.getWinner() + 1).append(" HAT GEWONNEN!").toString(), true, 0x30000, 0);
                            return;
                        }
                        break;
                    }
                    if (phase == 2 && (Widget.isKeyPressed(0x10) || Widget.isKeyPressed(0x800)))
                    {
                        setState(4);
                        GameApp.playClick();
                        return;
                    }
                    break;
                }
                // Later games skip the bull throw and go straight to the match.
                GameApp.playClick();
                setState(4);
                return;

            case 4: // '\004'
                // When opponentGame reaches state 5 the match is over, and state 5 shows the
                // result.
                opponentGame.update(dt);
                if (opponentGame.state == 5)
                {
                    setState(5);
                    return;
                }
                break;

            case 5: // '\005'
                // Leaves for the menu only on key 0x10 or 0x800 and only once a game was set up.
                if (!Widget.isKeyPressed(0x10) && !Widget.isKeyPressed(0x800) || !gameStarted)
                {
                    break;
                }
                if (!opponentGame.isMultiplayer() && roundResult == 0)
                {
                    GameApp.playClick();
                }
                GameApp.returnToMenu();
                break;
        }
    }

    /**
     * Order matters: the state is stored first because nextTurnDelay switches on it. The pause
     * menu is re-prepared with restart disabled during a match and the cursor on index 1, the
     * first entry after the heading. The timer is reset last with the entry work's return value.
     */
    public final void setState(int screenState)
    {
        this.screenState = screenState;
        if (this.screenState != 4)
		{
		    restartButton.enabled = true;
		} else
		{
		    restartButton.enabled = false;
		}
        mainMenu.selectedIndex = 1;
        mainMenu.layout();
        setTurnScore(nextTurnDelay());
    }

    public final void setTurnScore(int turnScore)
    {
        elapsedTurnTime = 0;
        turnThreshold = turnScore;
    }

    /**
     * Inclusive at both ends: randomInRange(2, 5) takes |n| mod 4 plus 2, giving 2 to 5. Needs max
     * >= min.
     */
    public static final int randomInRange(int min, int max)
    {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public GameScreen()
    {
        fullClip = Gfx.screenRect;
        Vector vector = new Vector();
        // Columns are matched by header name rather than position, so the file may order them
        // freely; readCsv fills vector with one array per column in header order.
        String s[] = readCsv("/players_en.bin", vector);
        for(int i = 0; i < s.length; i++)
        {
            if (s[i].compareTo("Forename") == 0) {
                forenames = getStringColumn(vector, i);
            } 
            else if (s[i].compareTo("Surname") == 0) {
                surnames = getStringColumn(vector, i);
            } 
            else if (s[i].compareTo("Displayname") == 0) {
                displayNames = getStringColumn(vector, i);
            } 
            else if (s[i].compareTo("ShortDisplayname") == 0) {
                shortDisplayNames = getStringColumn(vector, i);
            } 
            else if (s[i].compareTo("Nickname") == 0) {
                nicknames = getStringColumn(vector, i);
            } 
            else if (s[i].compareTo("Skill") == 0) {
                skills = getByteColumn(vector, i);
            } 
            else if (s[i].compareTo("Description") == 0) {
                descriptions = getStringColumn(vector, i);
            }
        }

        // Finds the longest surname by character count, keeping the first one on ties, so the
        // bracket cells can be sized to fit it.
        int maxLen = 0;
        int maxIndex = 0;
        for(int i = 0; i < surnames.length; i++)
        {
            if (maxLen < surnames[i].length())
            {
                maxLen = surnames[i].length();
                maxIndex = i;
            }
        }

        // Cell width is that surname framed by an X on each side in the body font; the gaps are
        // recomputed from it so four columns still fill panelHeight.
        cellWidth = MenuScreen.bodyFont.stringWidth((new StringBuffer()).append("X").append(surnames[maxIndex]).append("X").toString());
        gapWidth = (panelHeight - cellWidth * columnCount) / columnCount;
        gapHalf = gapWidth / 2;
        // readCsv appends columns, and column j must be vector element j, so the player columns
        // are removed before the checkout file is read.
        vector.removeAllElements();
        String s1[] = readCsv("/checkouts.bin", vector);
        for(int j = 0; j < s1.length; j++)
        {
            if (s1[j].compareTo("Score") == 0) {
                scores = getByteColumn(vector, j);
            } 
            else if (s1[j].compareTo("DartOne") == 0) {
                dartResults[0] = getByteColumn(vector, j);
            } 
            else if (s1[j].compareTo("DartTwo") == 0) {
                dartResults[1] = getByteColumn(vector, j);
            } 
            else if (s1[j].compareTo("DartThree") == 0) {
                dartResults[2] = getByteColumn(vector, j);
            } 
            else if (s1[j].compareTo("NumDarts") == 0) {
                numDarts = getByteColumn(vector, j);
            }
        }

        // Panel that showMessage fills; the size set here is replaced there.
        textPanel = new TextPanel();
        textPanel.content.align = 3;
        textPanel.content.lineSpacing = MenuScreen.bodyFont.getHeight() - 2;
        textPanel.bounds.height = (short)Gfx.scaleY(MenuScreen.bodyFont.getHeight() * 10);
        textPanel.bounds.width = (short)(Gfx.width - 6);
        // The dartboard sheet and sprite are made here as well, so loadDartboard's lazy creation
        // is normally skipped.
        gameSheet = new SpriteSheet("/game.is", false);
        dartboardBacking = gameSheet.getSprite("db-backing");
        dartboardSheet = new SpriteSheet("/dartboard.is", false);
        dartboardSprite = dartboardSheet.getSprite("dartboard");
        headerBackground = gameSheet.getSprite("header-background");
        scoreLeftFill = gameSheet.getSprite("scoreboard-left-fill");
        scorePartition = gameSheet.getSprite("scoreboard-partition");
        scoreRightFill = gameSheet.getSprite("scoreboard-right-fill");
        scoreHeader = gameSheet.getSprite("scoreboard-header");
        dartSheet = new SpriteSheet("/darts.is", false);
        dartSprite = dartSheet.getSprite("dart");
        dartInBoardSprite = dartSheet.getSprite("dart-in-board");
        // Layout metrics for updateLayout. Example: screen height 320, scoreboard rows 18, header
        // 14, font 12 give scoreTop 320 − (36 + 14 + 12) = 258 and screenHeight 308, a 50-pixel
        // score area.
        headerHeight = headerBackground.getFrameHeight(0);
        screenWidth = Gfx.width;
        scoreTop = Gfx.height - (scoreLeftFill.getFrameHeight(0) * 2 + scoreHeader.getFrameHeight(0) + MenuScreen.bodyFont.getHeight());
        screenHeight = Gfx.height - MenuScreen.bodyFont.getHeight();
        // Header, board and score area start fully open at 1.0.
        scrollTarget = 65536;
        setScroll(65536);
        scrollStep = 65536;
        // Both flags are still false at this point, so the layout is computed once before the
        // first paint.
        if (!menuOpen && !zoomedOut)
        {
            updateLayout();
        }
        mainMenu.listener = this;
        restartConfirmMenu.listener = this;
        cheatMenu.listener = this;
        exitConfirmMenu.listener = this;
        // initTexts needs descriptions and the fonts and ends by building the menus, so it must
        // follow the table loading.
        initTexts();
    }

    /**
     * Replaces the first R5, R4, R3, R2 and R1 in each description with a German field label, e.g.
     * "R1: 3" becomes "Rang: 3". Every description must hold all five markers: a missing one gives
     * indexOf -1, and substring(0, -1) throws.
     */
    public static final void initTexts()
    {
        String rank = "Rang";
        String age = "Alter";
        String location = "Heimatort";
        String nickname = "Spitzname";
        String darts = "Darts benutzt";
        formattedDescriptions = new String[descriptions.length];
        for(int i = 0; i < descriptions.length; i++)
        {
            formattedDescriptions[i] = descriptions[i];
            int index = formattedDescriptions[i].indexOf("R5");
            formattedDescriptions[i] = (new StringBuffer()).append(formattedDescriptions[i].substring(0, index)).append(darts).append(formattedDescriptions[i].substring(index + 2, formattedDescriptions[i].length())).toString();
            index = formattedDescriptions[i].indexOf("R4");
            formattedDescriptions[i] = (new StringBuffer()).append(formattedDescriptions[i].substring(0, index)).append(nickname).append(formattedDescriptions[i].substring(index + 2, formattedDescriptions[i].length())).toString();
            index = formattedDescriptions[i].indexOf("R3");
            formattedDescriptions[i] = (new StringBuffer()).append(formattedDescriptions[i].substring(0, index)).append(location).append(formattedDescriptions[i].substring(index + 2, formattedDescriptions[i].length())).toString();
            index = formattedDescriptions[i].indexOf("R2");
            formattedDescriptions[i] = (new StringBuffer()).append(formattedDescriptions[i].substring(0, index)).append(age).append(formattedDescriptions[i].substring(index + 2, formattedDescriptions[i].length())).toString();
            index = formattedDescriptions[i].indexOf("R1");
            formattedDescriptions[i] = (new StringBuffer()).append(formattedDescriptions[i].substring(0, index)).append(rank).append(formattedDescriptions[i].substring(index + 2, formattedDescriptions[i].length())).toString();
        }

        // Strings for DartsMenuScreen.flags 0 to 3; the full name at index 3 holds a newline.
        tournamentNames[0] = "EUROPEAN CHAMPIONSHIPS";
        tournamentNames[1] = "W&M PREMIER LEAGUE";
        tournamentNames[2] = "LAS VEGAS DESERT CLASSIC";
        tournamentNames[3] = "LADBROKES WORLD\nDARTS CHAMPIONSHIP";
        shortTournamentNames[0] = "EUROPEAN";
        shortTournamentNames[1] = "W&M PREMIER";
        shortTournamentNames[2] = "LAS VEGAS";
        shortTournamentNames[3] = "LADBROKES WORLD";
        tournamentSubtitles[0] = "CHAMPIONSHIPS";
        tournamentSubtitles[1] = "LEAGUE";
        tournamentSubtitles[2] = "DESERT CLASSIC";
        tournamentSubtitles[3] = "DARTS CHAMPIONSHIP";
        welcomeTexts[0] = "WILLKOMMEN ZU DEN EUROPEAN CHAMPIONSHIPS! DAS TURNIER BESTEHT AUS VIER K.O.-RUNDEN.";
        welcomeTexts[1] = "WILLKOMMEN ZUR WHITE & MACKAY PREMIER LEAGUE! DAS TURNIER BESTEHT AUS F\u00dcNF K.O.-RUNDEN.";
        welcomeTexts[2] = "WILLKOMMEN ZU DEN LAS VEGAS DESERT CLASSICS! DAS TURNIER BESTEHT AUS F\u00dcNF K.O.-RUNDEN.";
        welcomeTexts[3] = "WILLKOMMEN ZU DEN LADBROKES WORLD DARTS CHAMPIONSHIPS! DAS TURNIER BESTEHT AUS F\u00dcNF K.O.-RUNDEN.";
        // Commentary lines used by paint in state 2, three per situation.
        introTexts[0] = " ES GIBT KEINE K\u00d6NIGE ODER K\u00d6NIGINNEN, NUR ZWEI GENIES UND IHRE TUNGSTEN-DARTS!";
        introTexts[1] = " NIEMAND IST SCHNELLER ALS DIESE BEIDEN DART-WERFER.";
        introTexts[2] = " DIE SPIELER STEHEN UNTER SO VIEL STRESS, MAN K\u00d6NNTE MEINEN, DAS HIER SEI STRESSIC PARK!";
        underdogTexts[0] = "ER IST NICHT NUR EIN UNDERDOG, SONDERN EIN UNDERH\u00dcNDCHEN!";
        underdogTexts[1] = "SEIN GESICHT IST GANZ EINGEFALLEN VOR ANSPANNUNG...";
        underdogTexts[2] = "IST UNGEF\u00c4HR SO GL\u00dcCKLICH WIE EIN PINGUIN IN DER MIKROWELLE.";
        losingTexts[0] = "SPIELT WIE ROBIN HOOD IN DER NOTTINGHAM SUPER LEAGUE!";
        losingTexts[1] = "SCHNAUFT WIE EINE LOKOMOTIVE.";
        losingTexts[2] = "IST SO GLITSCHIG WIE EINE MINESTRONE.";
        drawTexts[0] = "HAT DAS SPIEL AUSGEGLICHEN. SAG DEINER TANTE, SIE SOLL AUFH\u00d6REN, ZU BACKEN UND SICH DIESE BEIDEN ATHLETEN ANSCHAUEN!";
        drawTexts[1] = "DIE FANS STARREN JETZT GEBANNT AUF DIE DARTSCHEIBE.";
        drawTexts[2] = "EIN SHAKESPEARE-ST\u00dcCK IST NICHTS IM VERGLEICH ZU DIESEM DRAMA HIER!";
        // Menus are built last, after every string table is set.
        initMenus();
    }

    /**
     * Runs on each drawn frame when no menu or zoom is active. First eases scrollPosition toward
     * scrollGoal, snapping to the goal and stopping when a step would pass it; then turns the
     * three scroll fractions into pixel sizes and rebuilds every clip rectangle.
     */
    private void updateLayout()
    {
        if (scrollGoal != scrollPosition)
        {
            int oldScrollPosition = scrollPosition;
            scrollPosition += FixedPoint.mul(Application.frameTime, scrollSpeed);
            if (oldScrollPosition < scrollGoal && scrollPosition > scrollGoal)
            {
                scrollPosition = scrollGoal;
                scrollSpeed = 0;
            } else
            if (oldScrollPosition > scrollGoal && scrollPosition < scrollGoal)
            {
                scrollPosition = scrollGoal;
                scrollSpeed = 0;
            }
        }
        // fixed-point results are truncated toward zero
        int headerFixed = FixedPoint.mul(headerHeight << 16, scrollTarget);
        short headerBottom = (short)(headerFixed < 0 ? -(-headerFixed >> 16) : headerFixed >> 16);
        int boardFixed = FixedPoint.mul(screenWidth << 16, scrollPosition);
        short boardWidth = (short)(boardFixed < 0 ? -(-boardFixed >> 16) : boardFixed >> 16);
        // Score-area height is scoreRange scaled by scrollStep; at 1.0, scoreY equals scoreTop,
        // e.g. 258 with the constructor example.
        int scoreRange = screenHeight - scoreTop;
        int scoreFixed = FixedPoint.mul(scoreRange << 16, scrollStep);
        int scoreHeight = scoreFixed < 0 ? -(-scoreFixed >> 16) : scoreFixed >> 16;
        short scoreY = (short)(screenHeight - (short)scoreHeight);
        // boardClip is the header band, dartboardClip the board left of boardWidth, rightPanelClip
        // whatever width remains (zero when scrollPosition is 1.0), and bottomClip the score area.
        boardClip.x = 0;
        boardClip.y = 0;
        boardClip.width = (short)Gfx.width;
        boardClip.height = headerBottom;
        dartboardClip.x = 0;
        dartboardClip.y = headerBottom;
        dartboardClip.width = boardWidth;
        dartboardClip.height = (short)(scoreY - headerBottom);
        rightPanelClip.x = boardWidth;
        rightPanelClip.y = headerBottom;
        rightPanelClip.width = (short)(Gfx.width - boardWidth);
        rightPanelClip.height = (short)(scoreY - headerBottom);
        bottomClip.x = 0;
        bottomClip.y = scoreY;
        bottomClip.width = (short)Gfx.width;
        bottomClip.height = (short)(screenHeight - scoreY);
        headerClip.x = 0;
        // Height of one scoreboard row, falling back to a scaled 18 without the fill sprite;
        // headerClip starts one row above the score area and scoreboardClip two rows above, both
        // keeping the score area's height.
        int rowHeight = scoreLeftFill != null ? (int)scoreLeftFill.getFrameHeight(0) : Gfx.scaleY(18);
        headerClip.y = (short)(scoreY - rowHeight);
        headerClip.width = (short)Gfx.width;
        headerClip.height = (short)(screenHeight - scoreY);
        scoreboardClip.x = 0;
        scoreboardClip.y = (short)(scoreY - (rowHeight << 1));
        scoreboardClip.width = (short)Gfx.width;
        scoreboardClip.height = (short)(screenHeight - scoreY);
        gameClip = bottomClip;
        // Game indices 0, 6 and 7 extend the score area upward by one row for three players and
        // two rows for four; every other case keeps bottomClip.
        if (DartsMenuScreen.selectedGameIndex == 6 || DartsMenuScreen.selectedGameIndex == 0 || DartsMenuScreen.selectedGameIndex == 7)
        {
            if (DartsMenuScreen.playerCount == 3)
            {
                gameClip = headerClip;
                return;
            }
            if (DartsMenuScreen.playerCount == 4)
            {
                gameClip = scoreboardClip;
            }
        }
    }

    /**
     * Handles presses from all four menus. The buttons are compared in turn, and
     * Gfx.requestRepaint runs after any press.
     */
    public final void onButtonPressed(Widget menu, Button button)
    {
        if (button == resumeButton)
        {
            menuOpen = false;
        }
        // JA on the restart question frees memory and starts over with the same starting player,
        // closing the menus.
        if (button == yesButton)
        {
            Application.releaseMemory();
            newGame(startingPlayer);
            menuOpen = false;
            restartConfirmOpen = false;
        } else
        if (button == noButton)
        {
            restartConfirmOpen = false;
        } else
        if (button == exitYesButton)
        {
            // JA on the exit question first unlocks opponentGame for game indices 6, 0, 7 and 1,
            // then closes everything and returns to the menu.
            if ((DartsMenuScreen.selectedGameIndex == 6 || DartsMenuScreen.selectedGameIndex == 0 || DartsMenuScreen.selectedGameIndex == 7 || DartsMenuScreen.selectedGameIndex == 1) && opponentGame.locked)
            {
                opponentGame.locked = false;
            }
            menuOpen = false;
            exitConfirmOpen = false;
            GameApp.returnToMenu();
        } else
        if (button == exitNoButton)
        {
            exitConfirmOpen = false;
        } else
        if (button == restartButton)
        {
            restartConfirmOpen = true;
        }
        if (button == cheatMenuButton)
        {
            cheatMenuOpen = true;
        }
        if (button == toggleFpsButton)
        {
            menuOpen = false;
            cheatMenuOpen = false;
        }
        // From state 3 the first branch forces the bull throw and moves to state 4, so the second
        // branch also runs in the same press and forces the match win for seat 0.
        if (button == winLegButton)
        {
            if (screenState == 3)
            {
                humanGame.forceWin(0);
                setState(4);
            }
            if (screenState == 4)
            {
                opponentGame.forceWin(0);
                setState(5);
            }
            menuOpen = false;
            cheatMenuOpen = false;
            zoomedOut = false;
        }
        if (button == winSetButton)
        {
            if (screenState == 3)
            {
                humanGame.forceWin(0);
                setState(4);
            }
            // Presets one set won for seat 0, none for seat 1 and one game counted before forcing
            // the win; setState(5) then runs the usual state 5 entry.
            if (screenState == 4)
            {
                turnCount = 1;
                setsWon[0] = 1;
                setsWon[1] = 0;
                opponentGame.forceWin(0);
                setState(5);
            }
            menuOpen = false;
            cheatMenuOpen = false;
            zoomedOut = false;
        }
        if (button == winMatchButton)
        {
            // Activates the next tournament index, then forces the wins the same way as WIN SET.
            DartsMenuScreen.setActive(DartsMenuScreen.flags + 1);
            if (screenState == 3)
            {
                humanGame.forceWin(0);
                setState(4);
            }
            if (screenState == 4)
            {
                turnCount = 0;
                legsWon[0] = 0;
                legsWon[1] = 0;
                turnCount = 1;
                setsWon[0] = 1;
                setsWon[1] = 0;
                opponentGame.forceWin(0);
                setState(5);
            }
            menuOpen = false;
            cheatMenuOpen = false;
            zoomedOut = false;
        }
        // Marks and activates tournament indices 0 to 3.
        if (button == unlockAllButton)
        {
            DartsMenuScreen.markPressed(0);
            DartsMenuScreen.markPressed(1);
            DartsMenuScreen.markPressed(2);
            DartsMenuScreen.markPressed(3);
            DartsMenuScreen.setActive(0);
            DartsMenuScreen.setActive(1);
            DartsMenuScreen.setActive(2);
            DartsMenuScreen.setActive(3);
            menuOpen = false;
            cheatMenuOpen = false;
            zoomedOut = false;
        }
        // HAUPTMENÜ asks for exit confirmation only outside states 0 and 1 and while opponentGame
        // is not locked.
        if (button == mainMenuButton && screenState != 0 && screenState != 1 && !opponentGame.locked)
        {
            GameApp.playClick();
            exitConfirmOpen = true;
        }
        Gfx.requestRepaint();
    }

    /**
     * Forwards to the shared menu screen, which must be a MenuScreen.
     */
    public final void setMenuVisible(Widget menu, boolean flag)
    {
    	((MenuScreen) DartsMenuScreen.menuScreen).setMenuVisible(menu, flag);
    }

    /**
     * Builds the four overlay menus. Each is cleared first, so repeated calls add no duplicate
     * entries, then sized to the full width with a height counted in font lines and centred
     * vertically. Example: body font 12, title 16: mainMenu is 7 × 12 + 16 = 100 high at y (320 −
     * 100) >> 1 = 110, since subtraction binds before the shift.
     */
    public static final void initMenus()
    {
        playButton.label = new TextImage(MenuScreen.titleFont, "SPIELMEN\u00dc");
        resumeButton.label = new TextImage(MenuScreen.bodyFont, "FORTSETZEN");
        restartButton.label = new TextImage(MenuScreen.bodyFont, "NEUSTART");
        mainMenuButton.label = new TextImage(MenuScreen.bodyFont, "HAUPTMEN\u00dc");
        cheatMenuButton.label = new TextImage(MenuScreen.bodyFont, "CHEAT-MEN\u00dc");
        mainMenu.bounds.width = (short)Gfx.width;
        mainMenu.bounds.x = 0;
        mainMenu.bounds.height = (short)(MenuScreen.bodyFont.getHeight() * 7 + MenuScreen.titleFont.getHeight());
        mainMenu.bounds.y = (short)(Gfx.height - mainMenu.bounds.height >> 1);
        mainMenu.clear();
        mainMenu.add(playButton);
        mainMenu.add(resumeButton);
        mainMenu.add(restartButton);
        mainMenu.add(mainMenuButton);
        mainMenu.add(cheatMenuButton);
        mainMenuButton.enabled = false;
        mainMenu.layout();
        mainMenu.pack();
        restartQuestion.label = new TextImage(MenuScreen.titleFont, "NEUSTART?");
        noButton.label = new TextImage(MenuScreen.bodyFont, "NEIN");
        yesButton.label = new TextImage(MenuScreen.bodyFont, "JA");
        restartConfirmMenu.clear();
        restartConfirmMenu.add(restartQuestion);
        restartConfirmMenu.add(noButton);
        restartConfirmMenu.add(yesButton);
        restartConfirmMenu.bounds.width = (short)Gfx.width;
        restartConfirmMenu.bounds.x = 0;
        restartConfirmMenu.bounds.height = (short)(MenuScreen.bodyFont.getHeight() * 4 + MenuScreen.titleFont.getHeight());
        restartConfirmMenu.bounds.y = (short)(Gfx.height - restartConfirmMenu.bounds.height >> 1);
        restartConfirmMenu.layout();
        restartConfirmMenu.pack();
        exitQuestion.label = new TextImage(MenuScreen.titleFont, "ENDE");
        exitNoButton.label = new TextImage(MenuScreen.bodyFont, "NEIN");
        exitYesButton.label = new TextImage(MenuScreen.bodyFont, "JA");
        exitConfirmMenu.clear();
        exitConfirmMenu.add(exitQuestion);
        exitConfirmMenu.add(exitNoButton);
        exitConfirmMenu.add(exitYesButton);
        exitConfirmMenu.bounds.width = (short)Gfx.width;
        exitConfirmMenu.bounds.x = 0;
        exitConfirmMenu.bounds.height = (short)(MenuScreen.bodyFont.getHeight() * 4 + MenuScreen.titleFont.getHeight());
        exitConfirmMenu.bounds.y = (short)(Gfx.height - exitConfirmMenu.bounds.height >> 1);
        exitConfirmMenu.layout();
        exitConfirmMenu.pack();
        cheatsLabel.label = new TextImage(MenuScreen.titleFont, "CHEATS");
        toggleFpsButton.label = new TextImage(MenuScreen.bodyFont, "TOGGLE FPS");
        winLegButton.label = new TextImage(MenuScreen.bodyFont, "WIN LEG");
        winSetButton.label = new TextImage(MenuScreen.bodyFont, "WIN SET");
        winMatchButton.label = new TextImage(MenuScreen.bodyFont, "WIN MATCH");
        unlockAllButton.label = new TextImage(MenuScreen.bodyFont, "UNLOCK ALL TOURNAMENTS");
        cheatMenu.clear();
        cheatMenu.add(cheatsLabel);
        cheatMenu.add(toggleFpsButton);
        cheatMenu.add(winLegButton);
        cheatMenu.add(winSetButton);
        cheatMenu.add(winMatchButton);
        cheatMenu.add(unlockAllButton);
        cheatMenu.bounds.width = (short)Gfx.width;
        cheatMenu.bounds.x = 0;
        cheatMenu.bounds.height = (short)(MenuScreen.bodyFont.getHeight() * 11 + MenuScreen.titleFont.getHeight());
        cheatMenu.bounds.y = (short)(Gfx.height - cheatMenu.bounds.height >> 1);
        cheatMenu.layout();
        cheatMenu.pack();
    }

    /**
     * Picks the bull-throw game and the match game for DartsMenuScreen.selectedGameIndex; indices
     * 0, 6 and 7 share the leg game. An index not listed leaves both games and gameStarted as they
     * were. Counters are then zeroed and, if a game exists, state 3 is entered.
     */
    public final void newGame(int startingPlayer)
    {
        System.out.println("NEW GAME");
        if (DartsMenuScreen.selectedGameIndex == 0) {
            humanGame = new DartsGame();
            opponentGame = new LegsGame();
            gameStarted = true;
        } 
        else if (DartsMenuScreen.selectedGameIndex == 6) {
            humanGame = new DartsGame();
            opponentGame = new LegsGame();
            gameStarted = true;
        } 
        else if (DartsMenuScreen.selectedGameIndex == 7) {
            humanGame = new DartsGame();
            opponentGame = new LegsGame();
            gameStarted = true;
        } 
        else if (DartsMenuScreen.selectedGameIndex == 2) {
            humanGame = new DartsGame();
            opponentGame = new ClockTurboGame();
            gameStarted = true;
        } 
        else if (DartsMenuScreen.selectedGameIndex == 9) {
            humanGame = new DartsGame();
            opponentGame = new GolfGame();
            gameStarted = true;
        } 
        else if (DartsMenuScreen.selectedGameIndex == 3) {
            humanGame = new DartsGame();
            opponentGame = new KillerDarts();
            gameStarted = true;
        } 
        else if (DartsMenuScreen.selectedGameIndex == 4) {
            humanGame = new DartsGame();
            opponentGame = new CricketDarts();
            gameStarted = true;
        }
        zoomedOut = false;
        GameScreen.startingPlayer = startingPlayer;
        currentLeg = 0;
        turnCount = 0;
        for(int i = 0; i < 4; i++)
        {
            legsWon[i] = 0;
            setsWon[i] = 0;
        }

        restartButton.enabled = false;
        if (gameStarted)
        {
            setState(3);
        }
        Application.resetFrameTimer();
    }

    public final boolean isPlaying()
    {
        // State 4 = playing a game
        if (screenState == 4)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * False before newGame has created a match and once the match has finished (state 5);
     * saveState writes a game only when this is true.
     */
    public final boolean hasActiveGame()
    {
        if (opponentGame == null)
        {
            return false;
        } else
        if (opponentGame.state == 5)
        {
            return false;
        } else
        {
            return true;
        }
    }

    public final void onActivate()
    {
    }

    /**
     * Bracket state 9 draws no board or darts, so only the game sheet is loaded there; a failure
     * is printed and the rest of the loading is skipped.
     */
    public final void loadResources()
    {
        try
        {
            gameSheet.load();
            if (screenState != 9)
            {
                loadDartboard();
                dartSheet.load();
            }
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Frees all three sheets; if one throws, the ones after it stay loaded.
     */
    public final void unloadResources()
    {
        try
        {
            gameSheet.unload();
            dartboardSheet.unload();
            dartSheet.unload();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void onDeactivate()
    {
    }

    public final void dispose()
    {
        unloadResources();
    }

    /**
     * Per-frame input and timing. With a menu open only the active menu is updated, and the method
     * returns before gameTime advances, so the match pauses.
     */
    public final void update()
    {
        if (menuOpen)
        {
            if (cheatMenuOpen)
            {
                cheatMenu.update();
                return;
            }
            if (restartConfirmOpen)
            {
                restartConfirmMenu.update();
                return;
            }
            if (exitConfirmOpen)
            {
                exitConfirmMenu.update();
                return;
            } else
            {
                mainMenu.update();
                return;
            }
        }
        // Key 0x8000 opens the pause menu except in states 0, 1 and 9 or while opponentGame is
        // locked; the cheat entry is enabled only in non-release builds. There is no return, so
        // the game still advances for this frame.
        if (Widget.isKeyPressed(0x8000) && screenState != 0 && screenState != 1 && !opponentGame.locked && screenState != 9)
        {
            menuOpen = true;
            cheatMenuButton.enabled = !Gfx.releaseBuild;
            if (screenState != 4)
            {
                restartButton.enabled = true;
            } else
            {
                restartButton.enabled = false;
            }
            mainMenu.selectedIndex = 1;
            mainMenu.layout();
            GameApp.playClick();
        }
        // Key 0x10000 cancels aiming when the game's backState is 1: the bull game while phase is
        // 1, otherwise the match in state 4.
        if (phase == 1)
        {
            if (Widget.isKeyPressed(0x10000) && humanGame.backState == 1)
            {
                humanGame.setAiming(false);
                humanGame.backState = 0;
            }
        } else
        if (screenState == 4 && Widget.isKeyPressed(0x10000) && opponentGame.backState == 1)
        {
            opponentGame.setAiming(false);
            opponentGame.backState = 0;
        }
        gameTime += Application.frameTime;
        // Once nextEventTime + nextEventDelay has passed, both are redrawn from the ranges above,
        // counting from the current gameTime.
        if (nextEventTime + nextEventDelay <= gameTime)
        {
            nextEventTime = gameTime + randomInRange(minEventDelay, maxEventDelay);
            nextEventDelay = randomInRange(minSpawnDelay, maxSpawnDelay);
        }
        updateGame(Application.frameTime);
    }

    /**
     * Centres text on x: a 41-pixel string moves x left by 20. With highlight, a filled box
     * slightly wider than the text is drawn behind it with a black outline.
     */
    public static final void drawCenteredLabel(Graphics g, BitmapFont font, String text, int x, int y, boolean highlight, int highlightColor)
    {
        short width = font.stringWidth(text);
        x -= width >> 1;
        if (highlight)
        {
            short height = font.getHeight();
            g.setColor(highlightColor);
            g.fillRect(x - 1, y, width + 3, height);
            g.setColor(0);
            g.drawRect(x - 1, y - 1, width + 2, height);
        }
        font.drawString(g, text, (short)x, (short)y, fullClip);
    }

    /**
     * Centres across the screen, shifted by offsetX; (Gfx.width − w) >> 1 because subtraction
     * binds first, e.g. 240 and 100 give 70.
     */
    public static final void drawCenteredTextAt(Graphics g, BitmapFont font, String text, int offsetX, int y)
    {
        short w = font.stringWidth(text);
        font.drawString(g, text, (short)(offsetX + (Gfx.width - w >> 1)), (short)y, fullClip);
    }

    /**
     * Fills the shared panel with one message at full width, from y 8 to 14 pixels above the
     * bottom. The content is filled twice; the final clear leaves a single copy, laid out with the
     * new bounds by textPanel.layout.
     */
    public final void showMessage(String message)
    {
        textPanel.content.clear();
        textPanel.content.addText(MenuScreen.bodyFont, message);
        textPanel.content.layout();
        textPanel.content.align = 3;
        textPanel.bounds.width = (short)Gfx.width;
        textPanel.bounds.height = (short)(Gfx.height - 14);
        textPanel.bounds.x = 0;
        textPanel.bounds.y = 8;
        textPanel.content.clear();
        textPanel.content.addText(MenuScreen.bodyFont, message);
        textPanel.layout();
    }

    /**
     * Gradient background above the 14-pixel bottom strip, then the panel prepared by showMessage.
     */
    private void drawBackdrop(Graphics g, int variant)
    {
        GfxUtil.fillGradient(g, 0, 0, Gfx.width, Gfx.height - 14, 12657443, 6422528, 0);
        textPanel.draw(g);
    }

    /**
     * Tiles one frame over the rectangle. One extra column and row are drawn so partial tiles
     * cover the edges, and the pushed clip cuts the overhang: width 240 with 64-pixel frames draws
     * 4 columns, 256 pixels.
     */
    public static final void tileRegion(Graphics graphics, Sprite sprite, int splitIndex, int x, int y, int width, int height, int dummy)
    {
        Gfx.pushClipRect(x, y, width, height);
        int columns = width / sprite.getFrameWidth(splitIndex) + 1;
        int rows = height / sprite.getFrameHeight(splitIndex) + 1;
        for(int row = 0; row < rows; row++)
        {
            for(int column = 0; column < columns; column++)
            {
                sprite.drawFrame(graphics, splitIndex, x + column * sprite.getFrameWidth(splitIndex), y + row * sprite.getFrameHeight(splitIndex));
            }

        }

        Gfx.popClip();
    }

    /**
     * Draws the in-game view from top to bottom: header band with ticker or PAUSE/WEGGEZOOMT
     * label, the board, a divider for the right panel, the score area, then opponentGame's
     * scoreboard whatever game was passed.
     */
    public final void drawGame(Graphics g, BaseDarts game)
    {
        if (!menuOpen && !zoomedOut)
        {
            updateLayout();
        }
        Gfx.pushClip(boardClip);
        tileRegion(g, headerBackground, 0, 0, 0, Gfx.width, headerBackground.getFrameHeight(0), 0);
        if (!menuOpen && !zoomedOut)
        {
            if (hasText())
            {
                int textY = headerBackground.getFrameHeight(0) - DartsMenuScreen.hudFont.getHeight() >> 1;
                // How far the message is through its time span, as a 16.16 fraction.
                int fraction = FixedPoint.div(gameTime - textStartTime, textEndTime - textStartTime);
                if (textMode == 0)
                {
                    // scroll the text from the right edge until it has left the screen
                    short textWidth = DartsMenuScreen.hudFont.stringWidth(pendingText);
                    // Example: width 240, text 160 and fraction 0.5 give x = 240 + 0.5 × (−400) =
                    // 40.
                    int startX = Gfx.width << 16;
                    int endX = -textWidth << 16;
                    int currentX = startX + FixedPoint.mul(fraction, endX - startX);
                    int textX = currentX < 0 ? -(-currentX >> 16) : currentX >> 16;
                    DartsMenuScreen.hudFont.drawString(g, pendingText, textX, textY, fullClip);
                } else
                if (textMode == 1)
                {
                    int lineFixed = FixedPoint.mul(textLineCount << 16, fraction);
                    int lineIndex = lineFixed < 0 ? -(-lineFixed >> 16) : lineFixed >> 16;
                    if (lineIndex < textLineCount)
                    {
                        short lineWidth = DartsMenuScreen.hudFont.stringWidth(textLines[lineIndex]);
                        if (DartsMenuScreen.blinkPhase)
                        {
                            int lineX = Gfx.width - lineWidth >> 1;
                            DartsMenuScreen.hudFont.drawString(g, textLines[lineIndex], lineX, textY, fullClip);
                        }
                    }
                }
                // Clears the message once its end time has passed.
                if (textEndTime < gameTime)
                {
                    clearText();
                }
            }
        } else
        {
            String label = menuOpen ? "PAUSE" : "WEGGEZOOMT";
            DartsMenuScreen.hudFont.stringWidth(label);
            int textX = Gfx.width - DartsMenuScreen.hudFont.stringWidth(label) >> 1;
            int textY = headerBackground.getFrameHeight(0) - DartsMenuScreen.hudFont.getHeight() >> 1;
            DartsMenuScreen.hudFont.drawString(g, label, textX, textY, fullClip);
        }
        // The clip is reset on Graphics directly, so Sprite.clipChanged is set; later blocks test
        // this flag and widen the clip before drawing.
        g.setClip(Gfx.screenRect.x, Gfx.screenRect.y, Gfx.screenRect.width, Gfx.screenRect.height);
        Sprite.clipChanged = true;
        g.setColor(14540253);
        // Two-pixel separator under the header: a light line on the bottom row and a black line
        // above it.
        g.drawLine(boardClip.x, boardClip.y + boardClip.height - 1, boardClip.x + boardClip.width, boardClip.y + boardClip.height - 1);
        g.setColor(0);
        g.drawLine(boardClip.x, boardClip.y + boardClip.height - 2, boardClip.x + boardClip.width, boardClip.y + boardClip.height - 2);
        Gfx.popClip();
        Gfx.pushClip(dartboardClip);
        // Zoomed out, the backing is tiled over a rectangle the size of the clip plus the board
        // frame, centred on the clip, and board frame 1 is drawn at the origin, lifted by a scaled
        // 32 when startingPlayer is above 2; game index 1 skips both.
        if (zoomedOut)
        {
            int offset = 0;
            if (startingPlayer > 2)
            {
                offset = Gfx.scaleY(32);
            }
            int centerX = dartboardClip.x + dartboardClip.width / 2;
            int centerY = dartboardClip.y + dartboardClip.height / 2;
            int boardW = dartboardSprite.getFrameWidth(1) + dartboardClip.width;
            int boardH = dartboardSprite.getFrameHeight(1) + dartboardClip.height;
            if (DartsMenuScreen.selectedGameIndex != 1)
            {
                tileRegion(g, dartboardBacking, 4, centerX - boardW / 2, centerY - boardH / 2, boardW, boardH, tournamentColors[DartsMenuScreen.flags]);
                dartboardSprite.drawFrame(g, 1, 0, 0 - offset);
            }
        } else
        {
            // Normal view: the game draws its board centred in dartboardClip, two pixels above
            // centre.
            game.drawBoard(g, dartboardClip.x + dartboardClip.width / 2, dartboardClip.y + dartboardClip.height / 2 - 2);
        }
        Gfx.popClip();
        Gfx.pushClip(rightPanelClip);
        g.setClip(Gfx.screenRect.x, Gfx.screenRect.y, Gfx.screenRect.width, Gfx.screenRect.height);
        Sprite.clipChanged = true;
        // A two-pixel black divider, drawn only when the board does not take the full width.
        if (rightPanelClip.x > 0)
        {
            g.setColor(0);
            g.drawLine(rightPanelClip.x, rightPanelClip.y, rightPanelClip.x, rightPanelClip.y + rightPanelClip.height);
            g.drawLine(rightPanelClip.x + 1, rightPanelClip.y, rightPanelClip.x + 1, rightPanelClip.y + rightPanelClip.height);
        }
        Gfx.popClip();
        if (Sprite.clipChanged)
        {
            g.setClip(0, 0, Gfx.width * 2, Gfx.height * 2);
            Sprite.clipChanged = false;
        }
        // Score area: filled background and a light-over-black separator along its top edge.
        Gfx.pushClip(gameClip);
        g.setColor(2621440);
        g.fillRect(gameClip.x, gameClip.y, gameClip.width, gameClip.height * 2);
        g.setClip(Gfx.screenRect.x, Gfx.screenRect.y, Gfx.screenRect.width, Gfx.screenRect.height);
        Sprite.clipChanged = true;
        g.setColor(14540253);
        g.drawLine(gameClip.x, gameClip.y, gameClip.x + gameClip.width, gameClip.y);
        g.setColor(0);
        g.drawLine(gameClip.x, gameClip.y + 1, gameClip.x + gameClip.width, gameClip.y + 1);
        Gfx.popClip();
        opponentGame.drawScoreboard(g);
    }

    /**
     * Vertical gradient across clip, one row at a time. step is 1 / height in 16.16, so height 100
     * gives step 655, and row 50 blends about halfway (32750). White lines mark the top and bottom
     * edges.
     */
    public final void drawGradientRect(Graphics g, Rect clip)
    {
        if (Sprite.clipChanged)
        {
            g.setClip(0, 0, Gfx.width * 2, Gfx.height * 2);
            Sprite.clipChanged = false;
        }
        int step = FixedPoint.div(65536, clip.height << 16);
        int startColor = 4194304;
        int endColor = 11411488;
        for(int row = 0; row < clip.height; row++)
        {
            int currentColor = GfxUtil.blendColor(FixedPoint.mul(row << 16, step), startColor, endColor);
            g.setColor(currentColor);
            g.fillRect(clip.x, clip.y + row, clip.width, 1);
        }

        g.setColor(16777215);
        g.drawLine(clip.x, clip.y, clip.x + clip.width, clip.y);
        g.drawLine(clip.x, clip.y + clip.height, clip.x + clip.width, clip.y + clip.height);
    }

    /**
     * Box filled with the first colour and outlined with the second, with the text centred in it;
     * MIDP drawRect covers width + 1 by height + 1 pixels.
     */
    public static final void drawLabelBox(Graphics g, String text, int x, int y, int width, int height, int unselectedColor, int selectedColor)
    {
        short textWidth = MenuScreen.bodyFont.stringWidth(text);
        short textHeight = MenuScreen.bodyFont.getHeight();
        g.setColor(unselectedColor);
        g.fillRect(x, y, width, height);
        g.setColor(selectedColor);
        g.drawRect(x, y, width, height);
        MenuScreen.bodyFont.drawString(g, text, (short)(x + width / 2) - textWidth / 2, (short)(y + height / 2) - textHeight / 2, fullClip);
    }

    /**
     * Draws the knock-out bracket: eight first-round boxes, then four, two and one further right,
     * joined by connector lines, and finally the player's highlighted box. The same paint also
     * advances the sideways scroll and records the cursor and target that drawPlayerHighlight
     * animates between.
     */
    public static final void drawBracket(Graphics graphics)
    {
        int leftIndex = 0;
        int lineTop;
        // lineTop and lineBottom are the ends of the first column's vertical connector, from the
        // centre of the first box down to the centre of the last.
        int lineBottom = lineTop = 2 + (cellHeight >> 1);
        String playerName = new StringBuffer().append("").append(surnames[playerIndices[0]]).toString();
        if (bracketStage < 1)
        {
            scrollOffset = 0;
        } else
        if ((bracketStage == 1 || bracketStage == 2) && scrollOffset < (cellWidth + gapWidth) * bracketStage)
        {
            // Stages 1 and 2 scroll one pixel per paint, and cursorX is kept at the second
            // column's current x.
            scrollOffset++;
            cursorX = Gfx.scaleX(8) + (cellWidth + gapWidth) - scrollOffset;
        }
        int leftX = Gfx.scaleX(8) - scrollOffset;
        for(int row = 0; row < rowCount; row++)
        {
            drawLabelBox(graphics, new StringBuffer().append("").append(surnames[leftPlayers[row]]).toString(), (short)leftX, 2 + (cellHeight + rowGap) * row, cellWidth, cellHeight, 0, 16777215);
            graphics.setColor(16777215);
            graphics.drawLine(leftX + cellWidth, 2 + (cellHeight + rowGap) * row + cellHalfHeight, leftX + cellWidth + gapHalf, 2 + (cellHeight + rowGap) * row + cellHalfHeight);
            // At stage 0 the player's own first-round box becomes both cursor and target, so the
            // highlight stays on it; leftIndex always equals row here.
            if (bracketStage == 0 && leftPlayers[leftIndex] == playerIndices[0])
            {
                cursorX = leftX;
                cursorY = 2 + (cellHeight + rowGap) * row;
                targetX = cursorX;
                targetY = cursorY;
            }
            if (row < rowCount - 1)
            {
                lineBottom += cellHeight + rowGap;
            }
            leftIndex++;
        }
        int topIndex = 0;
        graphics.setColor(6710886);
        graphics.drawLine(leftX + cellWidth + gapHalf, lineTop, leftX + cellWidth + gapHalf, lineBottom);
        int topX = leftX + (cellWidth + gapWidth);
        int topY;
        int topLineTop;
        // Second-column boxes sit centred between pairs of first-round boxes, offset by boardLeft.
        // Example: cellHeight 28, rowGap 8, boardLeft 20 give topY 20 + (64 >> 1) − 14 = 38, with
        // boxes 72 pixels apart.
        int topLineBottom = topLineTop = (topY = boardLeft + ((cellHeight * 2 + rowGap >> 1) - (cellHeight >> 1))) + (cellHeight >> 1);
        for(int slot = 0; slot < 4; slot++)
        {
            String name = "?";
            if (topPlayers[slot] > -1)
            {
                name = new StringBuffer().append("").append(surnames[topPlayers[slot]]).toString();
            }
            graphics.setColor(16777215);
            graphics.drawLine(topX, topY + (cellHeight + rowGap) * 2 * slot + cellHalfHeight, topX - gapHalf, topY + (cellHeight + rowGap) * 2 * slot + cellHalfHeight);
            graphics.drawLine(topX + cellWidth, topY + (cellHeight + rowGap) * 2 * slot + cellHalfHeight, topX + cellWidth + gapHalf, topY + (cellHeight + rowGap) * 2 * slot + cellHalfHeight);
            if (slot < 3)
            {
                topLineBottom += (cellHeight + rowGap) * 2;
            }
            drawLabelBox(graphics, name, (short)topX, (short)topY + (cellHeight + rowGap) * 2 * slot, cellWidth, cellHeight, 0, 16777215);
            // At stage 1 the player's second-column box becomes the target.
            if (bracketStage == 1 && topPlayers[topIndex] == playerIndices[0])
            {
                targetX = cursorX;
                targetY = cursorY;
                targetX = topX;
                targetY = topY + (cellHeight + rowGap) * 2 * slot;
            }
            topIndex++;
        }
        graphics.setColor(6710886);
        graphics.drawLine(topX + cellWidth + gapHalf, topLineTop, topX + cellWidth + gapHalf, topLineBottom);
        int bottomIndex = 0;
        int bottomX = topX + (cellWidth + gapWidth);
        int bottomY;
        int bottomLineTop;
        // Third-column boxes are centred between groups of four, e.g. 20 + (136 >> 1) − 14 = 74
        // with the same numbers, boxes 144 apart.
        int bottomLineBottom = bottomLineTop = (bottomY = boardLeft + ((cellHeight * 4 + rowGap * 3 >> 1) - (cellHeight >> 1))) + (cellHeight >> 1);
        for(int slot = 0; slot < 2; slot++)
        {
            String name = "?";
            if (bottomPlayers[slot] > -1)
            {
                name = new StringBuffer().append("").append(surnames[bottomPlayers[slot]]).toString();
            }
            graphics.setColor(16777215);
            graphics.drawLine(bottomX, bottomY + (cellHeight + rowGap) * 4 * slot + cellHalfHeight, bottomX - gapHalf, bottomY + (cellHeight + rowGap) * 4 * slot + cellHalfHeight);
            graphics.drawLine(bottomX + cellWidth, bottomY + (cellHeight + rowGap) * 4 * slot + cellHalfHeight, bottomX + cellWidth + gapHalf, bottomY + (cellHeight + rowGap) * 4 * slot + cellHalfHeight);
            if (slot < 1)
            {
                bottomLineBottom += (cellHeight + rowGap) * 4;
            }
            drawLabelBox(graphics, name, (short)bottomX, (short)bottomY + (cellHeight + rowGap) * 4 * slot, cellWidth, cellHeight, 0, 16777215);
            // At stage 2 the player's third-column box becomes the target.
            if (bracketStage == 2 && bottomIndex < 2 && bottomPlayers[bottomIndex] == playerIndices[0])
            {
                targetX = bottomX;
                targetY = bottomY + (cellHeight + rowGap) * 4 * slot;
            }
            bottomIndex++;
        }
        graphics.setColor(6710886);
        graphics.drawLine(bottomX + cellWidth + gapHalf, bottomLineTop, bottomX + cellWidth + gapHalf, bottomLineBottom);
        int finalX = bottomX + (cellWidth + gapWidth);
        // Final box, always shown as "?", at boardLeft + cellHeight + (cellHeight + rowGap) × 3,
        // e.g. 156.
        int finalY = boardLeft + cellHeight + (cellHeight + rowGap) * (rowCount / 2 - 1);
        for(int slot = 0; slot < 1; slot++)
        {
            String name = "?";
            graphics.setColor(16777215);
            graphics.drawLine(finalX, finalY + (cellHeight + rowGap) * slot + cellHalfHeight, finalX - gapHalf, finalY + (cellHeight + rowGap) * slot + cellHalfHeight);
            drawLabelBox(graphics, name, (short)finalX, (short)finalY + (cellHeight + rowGap) * slot, cellWidth, cellHeight, 0, 16777215);
        }
        drawPlayerHighlight(graphics, playerName, targetX, targetY, cellWidth, cellHeight);
    }

    // moves the player's highlighted box along the bracket to the next round
    private static void drawPlayerHighlight(Graphics graphics, String name, int x, int y, int width, int height)
    {
        // On a call while idle, selection starts at the cursor and scrollOffset is saved; stages 1
        // and 2 then start the animation with a click, and at stage 1 selection starts one column
        // further left.
        if (animationPhase == -1)
        {
            selectionX = cursorX;
            selectionY = cursorY;
            savedScroll = scrollOffset;
            if (bracketStage == 1 || bracketStage == 2)
            {
                animationPhase++;
                if (bracketStage == 1)
                {
                    selectionX -= cellWidth + gapWidth;
                }
                GameApp.playClick();
            }
        }
        // Each call moves the box by one pixel, and each step ends with a click. Phase 0 stops
        // halfway between cursor and target x, e.g. cursorX 8 and targetX 128 stop at 68.
        if (animationPhase == 0)
        {
            if (selectionX < cursorX + (targetX - cursorX >> 1))
            {
                selectionX++;
            } else
            {
                animationPhase++;
                GameApp.playClick();
            }
        } else
        if (animationPhase == 1)
        {
            // Phase 1 moves up or down until selectionY equals targetY; phase 2 finishes the move
            // to targetX and ends at 3, where the box stays.
            if (selectionY < targetY)
            {
                selectionY++;
            } else
            if (selectionY > targetY)
            {
                selectionY--;
            } else
            {
                animationPhase++;
                GameApp.playClick();
            }
        } else
        if (animationPhase == 2)
        {
            if (selectionX < targetX)
            {
                selectionX++;
            } else
            {
                animationPhase = 3;
                GameApp.playClick();
            }
        }
        // Drawn over the bracket in fixed colours at the scaled left margin and the animated y.
        drawLabelBox(graphics, name, Gfx.scaleX(8), (short)selectionY, width, height, 4473924, 14540032);
    }

    /**
     * Slides a label across the screen in a repeating cycle. phase × 6553 (just under 0.1 in
     * 16.16) keeps only its fraction, so one cycle lasts about 10 units of phase. The first tenth
     * eases the label from just off the left edge to the centre; it holds there until 0.4, leaves
     * to the right by 0.5 and stays off-screen for the rest of the cycle. Example: width 240,
     * label 100, held at 0.5: x = 0.5 × 340 − 100 = 70, centred.
     */
    public static final void drawTopName(Graphics g, int phase, String name)
    {
        short nameWidth = MenuScreen.labelFont.stringWidth(name);
        int fadeInStart = FixedPoint.parse("0.0");
        int fadeInEnd = FixedPoint.parse("0.1");
        int fadeInLength = fadeInEnd - fadeInStart;
        int fadeOutStart = FixedPoint.parse("0.4");
        int fadeOutEnd = FixedPoint.parse("0.5");
        int fadeOutLength = fadeOutEnd - fadeOutStart;
        int cycleFixed = FixedPoint.mul(phase, 6553);
        int cycle = cycleFixed < 0 ? -cycleFixed & 0xffff : cycleFixed & 0xffff;
        int eased;
        if (cycle <= fadeInEnd)
        {
            eased = FixedPoint.mul(FixedPoint.div(cycle - fadeInStart, fadeInLength), 32768);
        } else
        if (cycle < fadeOutStart)
        {
            eased = 32768;
        } else
        {
            eased = FixedPoint.mul(FixedPoint.div(cycle - fadeOutStart, fadeOutLength), 32768) + 32768;
        }
        int scaled = FixedPoint.mul(eased, Gfx.width + nameWidth << 16);
        int textX = (scaled < 0 ? -(-scaled >> 16) : scaled >> 16) - nameWidth;
        // Drawn at y 0 in states 2 and 7, just below the centred trophy in state 8, and at y 16
        // otherwise.
        if (GameApp.gameScreen.screenState != 2 && GameApp.gameScreen.screenState != 7)
        {
            if (GameApp.gameScreen.screenState != 8)
            {
                MenuScreen.labelFont.drawString(g, name, (short)textX, 16, fullClip);
                return;
            }
            MenuScreen.labelFont.drawString(g, name, (short)textX, (short)((Gfx.height - trophySprite.getFrameHeight(0) >> 1) + trophySprite.getFrameHeight(0)), fullClip);
            return;
        }
        MenuScreen.labelFont.drawString(g, name, (short)textX, 0, fullClip);
    }

    /**
     * Same sliding cycle as drawTopName, drawn on a box filled with colorpair; y is 0 in state 9
     * and 16 otherwise.
     */
    public static final void drawBottomName(Graphics graphics, int splitIndex, String letter, int colorpair)
    {
        short textWidth = MenuScreen.labelFont.stringWidth(letter);
        int fadeInStart = FixedPoint.parse("0.0");
        int fadeInEnd = FixedPoint.parse("0.1");
        int fadeInLength = fadeInEnd - fadeInStart;
        int fadeOutStart = FixedPoint.parse("0.4");
        int fadeOutEnd = FixedPoint.parse("0.5");
        int fadeOutLength = fadeOutEnd - fadeOutStart;
        int cycleFixed = FixedPoint.mul(splitIndex, 6553);
        int cycle = cycleFixed < 0 ? -cycleFixed & 0xffff : cycleFixed & 0xffff;
        int eased;
        if (cycle <= fadeInEnd)
        {
            eased = FixedPoint.mul(FixedPoint.div(cycle - fadeInStart, fadeInLength), 32768);
        } else
        if (cycle < fadeOutStart)
        {
            eased = 32768;
        } else
        {
            eased = FixedPoint.mul(FixedPoint.div(cycle - fadeOutStart, fadeOutLength), 32768) + 32768;
        }
        int scaled = FixedPoint.mul(eased, Gfx.width + textWidth << 16);
        int textX = (scaled < 0 ? -(-scaled >> 16) : scaled >> 16) - textWidth;
        short nameHeight = MenuScreen.labelFont.getHeight();
        graphics.setColor(colorpair);
        if (GameApp.gameScreen.screenState == 9)
        {
            graphics.fillRect(textX - 1, 0, textWidth + 2, nameHeight);
            MenuScreen.labelFont.drawString(graphics, letter, (short)textX, 0, fullClip);
            return;
        }
        graphics.fillRect(textX - 1, 16, textWidth + 2, nameHeight);
        MenuScreen.labelFont.drawString(graphics, letter, (short)textX, 16, fullClip);
    }

    /**
     * Draws the view for screenState, then any open menu, then the 12-pixel soft-key bar. While
     * suspended the screen is only blacked out, but the soft-key bar is still drawn.
     */
    public final void paint(Graphics g)
    {
        if (Application.suspended)
        {
            g.setColor(0);
            g.fillRect(0, 0, Gfx.width, Gfx.height);
        } else
        {
            switch(screenState)
            {
                default:
                    break;

                // Between legs: board backdrop, leg heading and commentary picked from the leg
                // counts of seats 0 and 1. Level at zero gives an intro line and level otherwise a
                // draw line; seat 0 behind gives an underdog line and seat 0 ahead a losing line,
                // both after seat 0's nickname.
                case 2: // '\002'
                    drawTitleBar(g, Gfx.width - dartboardSprite.getFrameWidth(dartboardSprite.frameCount > 1 ? 1 : 0) >> 1, Gfx.scaleY(20));
                    drawCenteredTextAt(g, MenuScreen.titleFont, (new StringBuffer()).append("EINSTELLEN : ").append(currentLeg + 1).toString(), 0, Gfx.scaleY(20) - MenuScreen.titleFont.getHeight());
                    if (legsWon[0] == legsWon[1])
                    {
                        if (legsWon[0] == 0)
                        {
                            showMessage(introTexts[commentaryIndex]);
                            drawBackdrop(g, 0);
                        } else
                        {
                            showMessage(drawTexts[commentaryIndex]);
                            drawBackdrop(g, 0);
                        }
                    } else
                    if (legsWon[0] < legsWon[1])
                    {
                        showMessage((new StringBuffer()).append(nicknames[playerIndices[0]]).append(" ").append(underdogTexts[commentaryIndex]).toString());
                        drawBackdrop(g, 0);
                    } else
                    {
                        showMessage((new StringBuffer()).append(nicknames[playerIndices[0]]).append(" ").append(losingTexts[commentaryIndex]).toString());
                        drawBackdrop(g, 0);
                    }
                    // The continue prompt appears once the state timer passes its threshold,
                    // animated from that moment.
                    if (elapsedTurnTime > turnThreshold)
                    {
                        drawTopName(g, gameTime - turnThreshold, "WEITER MIT 5");
                    }
                    break;

                case 3: // '\003'
                    drawGame(g, humanGame);
                    // Once the bull throw is decided, the continue prompt is drawn, after widening
                    // the clip if the flag shows it was set directly.
                    if (phase == 2)
                    {
                        if (Sprite.clipChanged)
                        {
                            g.setClip(0, 0, Gfx.width * 2, Gfx.height * 2);
                            Sprite.clipChanged = false;
                        }
                        drawTopName(g, gameTime, "WEITER MIT 5");
                    }
                    break;

                case 4: // '\004'
                    drawGame(g, opponentGame);
                    break;

                case 5: // '\005'
                    drawGame(g, opponentGame);
                    if (elapsedTurnTime > turnThreshold)
                    {
                        if (Sprite.clipChanged)
                        {
                            g.setClip(0, 0, Gfx.width * 2, Gfx.height * 2);
                            Sprite.clipChanged = false;
                        }
                        drawTopName(g, gameTime - turnThreshold, "WEITER MIT 5");
                    }
                    break;

                case 6: // '\006'
                    drawGame(g, opponentGame);
                    break;

                // Round over. With roundResult 0 and rounds still left, the message depends on
                // rounds remaining: 1 final, 2 semi-final, 3 quarter-final, more the next round.
                // After the last round, a general line shows while getTurnProgress is below 0.5,
                // then seat 0 is named as tournament winner. Any other roundResult shows the
                // knock-out line.
                case 7: // '\007'
                    g.setColor(0);
                    g.fillRect(0, 0, Gfx.width, Gfx.height);
                    if (menuBackground == null)
                    {
                        menuBackground = SpriteSheet.loadImage("/menu_bg.png");
                    } else
                    {
                        g.drawImage(menuBackground, 0, 0, 20);
                    }
                    if (roundResult == 0)
                    {
                        if (bracketStage < legsPerRound[DartsMenuScreen.flags])
                        {
                            drawTitleBar(g, Gfx.width - dartboardSprite.getFrameWidth(dartboardSprite.frameCount > 1 ? 1 : 0) >> 1, Gfx.scaleY(20));
                            int roundsLeft = legsPerRound[DartsMenuScreen.flags] - bracketStage;
                            if (roundsLeft <= 1)
                            {
                                showMessage("DAF\u00dcR GIBT ES NUR EIN WORT: WAHNSINN! DU BIST IM FINALE!");
                            } else
                            if (roundsLeft <= 2)
                            {
                                showMessage("SO EINE RUHIGE HAND BRAUCHST DU, WENN DU IM ZIRKUS EIN MESSER AUF DEINE FRAU WERFEN M\u00dcSSTEST. DU HAST DAS HALBFINALE ERREICHT!");
                            } else
                            if (roundsLeft <= 3)
                            {
                                showMessage("ABSOLUTER WAHNSINN! DU HAST DAS VIERTELFINALE ERREICHT!");
                            } else
                            {
                                showMessage("GUT GEMACHT! DU HAST DIE N\u00c4CHSTE RUNDE ERREICHT!");
                            }
                            drawBackdrop(g, 0);
                        } else
                        if (getTurnProgress() < 32768)
                        {
                            drawTitleBar(g, Gfx.width - dartboardSprite.getFrameWidth(dartboardSprite.frameCount > 1 ? 1 : 0) >> 1, Gfx.scaleY(20));
                            showMessage("ES BESTEHT WOHL KEIN ZWEIFEL DARAN, DASS DIESES TURNIER ABSOLUT ATEMBERAUBEND WAR!");
                            drawBackdrop(g, 0);
                        } else
                        {
                            String winnerName = new StringBuffer().append(forenames[playerIndices[0]]).append(" ").append(surnames[playerIndices[0]]).toString().toUpperCase();
                            showMessage(new StringBuffer().append("APPLAUS F\u00dcR DEN SIEGER DES TURNIERS ").append(tournamentNames[DartsMenuScreen.flags]).append(", ").append(winnerName).append("!").toString());
                            drawBackdrop(g, 1);
                        }
                    } else
                    {
                        drawTitleBar(g, Gfx.width - dartboardSprite.getFrameWidth(dartboardSprite.frameCount > 1 ? 1 : 0) >> 1, Gfx.scaleY(20));
                        String playerFullName = new StringBuffer().append(forenames[playerIndices[0]]).append(" ").append(surnames[playerIndices[0]]).toString().toUpperCase();
                        showMessage(new StringBuffer().append("EIN \u00dcBERRASCHENDES ERGEBNIS!, ").append(playerFullName).append(" SCHEIDET AUS FOLGENDEM TURNIER AUS: ").append(tournamentNames[DartsMenuScreen.flags]).append("!").toString());
                        drawBackdrop(g, 0);
                    }
                    if (elapsedTurnTime > turnThreshold)
                    {
                        if (Sprite.clipChanged)
                        {
                            g.setClip(0, 0, Gfx.width * 2, Gfx.height * 2);
                            Sprite.clipChanged = false;
                        }
                        drawTopName(g, gameTime - turnThreshold, "WEITER MIT 5");
                    }
                    break;

                // Tournament won, with bracketStage reset to 0. For the first 5.0 units (0x50000)
                // the tournament name and winner line show; afterwards the next tournament's
                // unlock notice appears for indices 0 to 2, or a completion line for 3, plus that
                // tournament's trophy frame.
                case 8: // '\b'
                    g.setColor(0);
                    g.fillRect(0, 0, Gfx.width, Gfx.height);
                    bracketStage = 0;
                    if (menuBackground == null)
                    {
                        menuBackground = SpriteSheet.loadImage("/menu_bg.png");
                    } else
                    {
                        g.drawImage(menuBackground, 0, 0, 20);
                    }
                    if (elapsedTurnTime < 0x50000)
                    {
                        // Top of the text block so the placeholder image height and three title
                        // lines are centred: (height − image − 3 lines) >> 1.
                        int textY = Gfx.height - DartsMenuScreen.placeholderImage.getFrameHeight(0) - MenuScreen.titleFont.getHeight() * 3 >> 1;
                        String label = shortTournamentNames[DartsMenuScreen.flags];
                        // A name wider than the screen is split at its first space onto two lines;
                        // such a name must contain a space, or substring(0, -1) throws.
                        if (MenuScreen.titleFont.stringWidth(label) > Gfx.width)
                        {
                            int spaceIndex = label.indexOf(' ');
                            drawCenteredTextAt(g, MenuScreen.titleFont, label.substring(0, spaceIndex), 0, textY - MenuScreen.titleFont.getHeight());
                            drawCenteredTextAt(g, MenuScreen.titleFont, label.substring(spaceIndex + 1, label.length()), 0, textY);
                        } else
                        {
                            drawCenteredTextAt(g, MenuScreen.titleFont, shortTournamentNames[DartsMenuScreen.flags], 0, textY);
                        }
                        String subtitle = tournamentSubtitles[DartsMenuScreen.flags];
                        String message = "SIEGER!";
                        if ("SIEGER!".compareTo("VAINQUEUR !") == 0)
                        {
                            subtitle = "VAINQUEUR DU";
                            message = (new StringBuffer()).append(tournamentSubtitles[DartsMenuScreen.flags]).append(" !").toString();
                        }
                        drawCenteredTextAt(g, MenuScreen.labelFont, subtitle, 0, textY + MenuScreen.titleFont.getHeight());
                        drawCenteredTextAt(g, MenuScreen.labelFont, message, 0, textY + MenuScreen.titleFont.getHeight() * 2);
                    } else
                    {
                        BitmapFont problemFont = MenuScreen.labelFont;
                        if (DartsMenuScreen.flags == 0 | DartsMenuScreen.flags == 1 | DartsMenuScreen.flags == 2)
                        {
                            if (!DartsMenuScreen.isActive(DartsMenuScreen.flags + 1))
                            {
                                drawCenteredTextAt(g, problemFont, "FREIGESCHALTET:", 0, 18);
                                drawCenteredTextAt(g, problemFont, shortTournamentNames[DartsMenuScreen.flags + 1], 0, 18 + problemFont.getHeight() * 2);
                                drawCenteredTextAt(g, problemFont, tournamentSubtitles[DartsMenuScreen.flags + 1], 0, 18 + problemFont.getHeight() * 3);
                            } else
                            {
                                drawCenteredTextAt(g, problemFont, "HERZLICHEN GL\u00dcCKWUNSCH!", 0, 18);
                            }
                        } else
                        {
                            drawCenteredTextAt(g, problemFont, "DU HAST DAS SPIEL", 0, 18);
                            drawCenteredTextAt(g, problemFont, "ABGESCHLOSSEN!", 0, 20 + problemFont.getHeight());
                        }
                        trophySprite.drawFrame(g, DartsMenuScreen.flags, Gfx.width - trophySprite.getFrameWidth(0) >> 1, Gfx.height - trophySprite.getFrameHeight(0) >> 1);
                    }
                    if (elapsedTurnTime > turnThreshold)
                    {
                        if (Sprite.clipChanged)
                        {
                            g.setClip(0, 0, Gfx.width * 2, Gfx.height * 2);
                            Sprite.clipChanged = false;
                        }
                        drawTopName(g, gameTime - turnThreshold, "WEITER MIT 5");
                    }
                    break;

                // Bracket: background, the bracket with its animation, and the prompt while the
                // highlight is idle or finished.
                case 9: // '\t'
                    g.setColor(0);
                    g.fillRect(0, 0, Gfx.width, Gfx.height);
                    if (menuBackground == null)
                    {
                        menuBackground = SpriteSheet.loadImage("/menu_bg.png");
                    } else
                    {
                        g.drawImage(menuBackground, 0, 0, 20);
                    }
                    drawBracket(g);
                    if (animationPhase == 3 || animationPhase == -1)
                    {
                        drawBottomName(g, gameTime - turnThreshold, "WEITER MIT 5", 0);
                    }
                    break;
            }
            // The open menu is drawn over the view with the same priority as update (cheat,
            // restart, exit, then main), each on a gradient panel.
            if (menuOpen)
            {
                if (cheatMenuOpen)
                {
                    drawGradientRect(g, cheatMenu.bounds);
                    cheatMenu.prepareDraw();
                    DartsMenuScreen.menuScreen.drawMenuFrame(g, cheatMenu, null, null);
                    cheatMenu.draw(g);
                } else
                if (restartConfirmOpen)
                {
                    drawGradientRect(g, restartConfirmMenu.bounds);
                    restartConfirmMenu.prepareDraw();
                    DartsMenuScreen.menuScreen.drawMenuFrame(g, restartConfirmMenu, null, null);
                    restartConfirmMenu.draw(g);
                } else
                if (exitConfirmOpen)
                {
                    drawGradientRect(g, exitConfirmMenu.bounds);
                    exitConfirmMenu.prepareDraw();
                    DartsMenuScreen.menuScreen.drawMenuFrame(g, exitConfirmMenu, null, null);
                    exitConfirmMenu.draw(g);
                } else
                {
                    drawGradientRect(g, mainMenu.bounds);
                    mainMenu.prepareDraw();
                    DartsMenuScreen.menuScreen.drawMenuFrame(g, mainMenu, null, null);
                    mainMenu.draw(g);
                }
            }
        }
        // Soft-key bar along the bottom 12 pixels.
        int k = Gfx.height - 12;
        g.setColor(9175040);
        g.fillRect(0, k, Gfx.width, 12);
        // No soft keys in states 0, 1 and 9 or while the match is locked. With a menu open only
        // the select label shows. During the bull throw and the match the menu label shows, plus
        // the back label when that game is idle and can go back; any other state shows only the
        // menu label.
        if (screenState != 0 && screenState != 1 && !opponentGame.locked && screenState != 9)
        {
            if (menuOpen) {
                ((MenuScreen) DartsMenuScreen.menuScreen).drawSoftkey(g, 0, "AUSW\u00c4HLEN", k, 12, 0, 0);
                return;
            }
            if (phase == 1)
            {
                ((MenuScreen) DartsMenuScreen.menuScreen).drawSoftkey(g, 0, "MEN\u00dc", k, 12, 0, 0);
                if (!humanGame.isBusy() && humanGame.canGoBack())
                {
                    ((MenuScreen) DartsMenuScreen.menuScreen).drawSoftkey(g, 1, "ZUR\u00dcCK", k, 12, 0, 1);
                    return;
                }
            }
            else
            if (screenState == 4 && !opponentGame.locked)
            {
                ((MenuScreen) DartsMenuScreen.menuScreen).drawSoftkey(g, 0, "MEN\u00dc", k, 12, 0, 0);
                if (!opponentGame.isBusy() && opponentGame.canGoBack())
                {
                    ((MenuScreen) DartsMenuScreen.menuScreen).drawSoftkey(g, 1, "ZUR\u00dcCK", k, 12, 0, 1);
                    return;
                }
            }
            else
            {
                ((MenuScreen) DartsMenuScreen.menuScreen).drawSoftkey(g, 0, "MEN\u00dc", k, 12, 0, 0);
            }
        }
    }

    /**
     * Full-screen backdrop: calls loadDartboard each time, tiles backing frame 3 over the screen
     * and draws board frame 1 when the sprite has more than one frame, else frame 0; game index 1
     * draws nothing.
     */
    private void drawTitleBar(Graphics g, int x, int y)
    {
        loadDartboard();
        if (DartsMenuScreen.selectedGameIndex != 1)
        {
            tileRegion(g, dartboardBacking, 3, 0, 0, Gfx.width, Gfx.height, tournamentColors[DartsMenuScreen.flags]);
            if (dartboardSprite.frameCount > 1)
            {
                dartboardSprite.drawFrame(g, 1, x, y);
                return;
            }
            dartboardSprite.drawFrame(g, 0, x, y);
        }
    }

    /**
     * Writes a flag, then the match fields in a fixed order ending with both games' own data;
     * loadState reads them in the same order, so any change must be made in both. With
     * startingPlayer above 2 nothing is written, not even the flag. Write errors are printed, not
     * thrown.
     */
    protected final void saveState(DataOutputStream stream)
    {
        if (startingPlayer > 2)
        {
            return;
        }
        try
        {
            if (hasActiveGame())
            {
                stream.writeBoolean(true);
                stream.writeInt(screenState);
                stream.writeInt(elapsedTurnTime);
                stream.writeInt(turnThreshold);
                stream.writeInt(phase);
                for(int i = 0; i < leftPlayers.length; i++)
                {
                    stream.writeInt(leftPlayers[i]);
                }

                for(int i = 0; i < topPlayers.length; i++)
                {
                    stream.writeInt(topPlayers[i]);
                }

                for(int i = 0; i < bottomPlayers.length; i++)
                {
                    stream.writeInt(bottomPlayers[i]);
                }

                for(int i = 0; i < 4; i++)
                {
                    stream.writeInt(playerIndices[i]);
                    stream.writeInt(legsWon[i]);
                    stream.writeInt(setsWon[i]);
                }

                stream.writeInt(roundResult);
                stream.writeBoolean(gameStarted);
                stream.writeInt(startingPlayer);
                stream.writeInt(bracketStage);
                stream.writeInt(currentLeg);
                stream.writeInt(turnCount);
                stream.writeInt(matchCount);
                stream.writeInt(lastScore);
                stream.writeInt(savedTarget);
                stream.writeInt(selectionX);
                stream.writeInt(selectionY);
                stream.writeInt(cursorX);
                stream.writeInt(cursorY);
                stream.writeInt(targetX);
                stream.writeInt(targetY);
                stream.writeInt(savedScroll);
                humanGame.save(stream);
                opponentGame.save(stream);
            } else
            {
                stream.writeBoolean(false);
            }
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the flag and, when true, the fields in saveState's order, then hands the rest of the
     * stream to humanGame and opponentGame, which must already exist. The ticker is cleared
     * afterwards. An exception stops reading where it happened and is printed, leaving the fields
     * read so far in place.
     */
    protected final void loadState(DataInputStream stream)
        throws IOException
    {
        try
        {
            boolean hasGame;
            if (hasGame = stream.readBoolean())
            {
                screenState = stream.readInt();
                elapsedTurnTime = stream.readInt();
                turnThreshold = stream.readInt();
                phase = stream.readInt();
                for(int i = 0; i < leftPlayers.length; i++)
                {
                    leftPlayers[i] = stream.readInt();
                }

                for(int i = 0; i < topPlayers.length; i++)
                {
                    topPlayers[i] = stream.readInt();
                }

                for(int i = 0; i < bottomPlayers.length; i++)
                {
                    bottomPlayers[i] = stream.readInt();
                }

                for(int i = 0; i < 4; i++)
                {
                    playerIndices[i] = stream.readInt();
                    legsWon[i] = stream.readInt();
                    setsWon[i] = stream.readInt();
                }

                roundResult = stream.readInt();
                gameStarted = stream.readBoolean();
                startingPlayer = stream.readInt();
                bracketStage = stream.readInt();
                currentLeg = stream.readInt();
                turnCount = stream.readInt();
                matchCount = stream.readInt();
                lastScore = stream.readInt();
                savedTarget = stream.readInt();
                selectionX = stream.readInt();
                selectionY = stream.readInt();
                cursorX = stream.readInt();
                cursorY = stream.readInt();
                targetX = stream.readInt();
                targetY = stream.readInt();
                scrollOffset = stream.readInt();
                humanGame.load(stream);
                opponentGame.load(stream);
                clearText();
            }
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Reads a column-major table: field and row counts as shorts, then each field's UTF name and
     * type byte (1 strings, 2 bytes), then each column's values in full. One array per field is
     * appended to vector in field order, so vector must start empty for the returned names to line
     * up. Any error, including an unknown type, returns null, and the stream is closed in every
     * case.
     */
    public static final String[] readCsv(String filename, Vector vector)
    {
        InputStream resourceStream = null;
        try
        {
            // A name starting with "/" is resolved from the root of the application's resources.
            resourceStream = Application.instance.getClass().getResourceAsStream(filename);
            DataInputStream in = new DataInputStream(resourceStream);
            short numFields = in.readShort();
            short numRows = in.readShort();
            String names[] = new String[numFields];
            byte types[] = new byte[numFields];
            for(int i = 0; i < numFields; i++)
            {
                names[i] = in.readUTF();
                types[i] = in.readByte();
                switch(types[i])
                {
                    case 1: // '\001'
                        vector.addElement(new String[numRows]);
                        break;

                    case 2: // '\002'
                        vector.addElement(new byte[numRows]);
                        break;

                    default:
                        throw new Exception((new StringBuffer()).append("Error - unknown datatype in binary CSV file: ").append(types[i]).toString());
                }
            }
            for(int i = 0; i < numFields; i++)
            {
                switch(types[i])
                {
                    case 1: // '\001'
                        String stringColumn[] = (String[])vector.elementAt(i);
                        for(int currentRow = 0; currentRow < numRows; currentRow++)
                        {
                            stringColumn[currentRow] = in.readUTF();
                        }

                        break;

                    case 2: // '\002'
                        byte byteColumn[] = (byte[])vector.elementAt(i);
                        for(int currentRow = 0; currentRow < numRows; currentRow++)
                        {
                            byteColumn[currentRow] = in.readByte();
                        }

                        break;

                    default:
                        throw new Exception((new StringBuffer()).append("Error - unknown datatype in binary CSV file: ").append(types[i]).toString());
                }
            }

            return names;
        }
        catch(Exception e)
        {
            return null;
        }
        finally
        {
            if (resourceStream != null)
            {
                try
                {
                    resourceStream.close();
                }
                catch(IOException closeException)
                {
                }
            }
        }
    }

    /**
     * Returns the stored column array itself; a string column at this index throws
     * ClassCastException.
     */
    public static final byte[] getByteColumn(Vector columns, int columnIndex)
    {
        byte column[] = (byte[])columns.elementAt(columnIndex);
        return column;
    }

    /**
     * Returns the stored column array itself; a byte column at this index throws
     * ClassCastException.
     */
    public static final String[] getStringColumn(Vector columns, int columnIndex)
    {
        String column[] = (String[])columns.elementAt(columnIndex);
        return column;
    }
}
