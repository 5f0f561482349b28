/*
 * Runs the in-match screen as a numbered stage machine. setState calls exitState for the old
 * stage, stores the new one and passes enterState's returned duration to resetTimer; update(int)
 * then advances elapsed and moves between stages on key presses, on timers and when either
 * BaseDarts object reaches state 5. The per-frame update() sends input to whichever pause,
 * restart, quit or cheat menu is open, toggles the zoomed board view and advances counter, which
 * times the header message and the face blink. paint draws each stage: render for the throwing
 * stages, with bands that updateLayout recomputes from an eased level, and drawBracket for the
 * tournament table built by assignSlots. Most state is static and shared, the touch handlers steer
 * the active BaseDarts' aim, and saveState and loadState must write and read the same field
 * sequence.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gui.layout.MenuList;
import com.dorbeno.j2me.lib.gui.Font;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.InputState;
import com.dorbeno.j2me.lib.gui.layout.MessageBox;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;
import java.util.Random;
import javax.microedition.lcdui.Image;
import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import java.util.Vector;
import com.dorbeno.j2me.lib.gui.control.MenuItem;
import com.dorbeno.j2me.lib.gui.image.TextLabel;
import com.dorbeno.j2me.lib.snd.SoundBank;
import javax.microedition.lcdui.Graphics;
import com.dorbeno.j2me.lib.gfx.GraphicsUtil;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.gfx.Rect;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements ControlListener so the pause, restart, quit and cheat lists can report picks to
 * onItemSelected; the constructor makes this instance the listener of all four lists.
 */
public class GameScreen extends InputState implements ControlListener {

	/** current state, -1 before the first one */
	public int stage = -1;
	/** time spent in the current state */
	public int elapsed = 0;
	/** length of the current state; negative means it has no fixed end */
	public int duration = 0;

	/** reset whenever a state is entered */
	public static int elapsedFrames = 0;

	/** time base for the message popup */
	public static int counter = 0;

	/**
	 * Set by the pause key in update() and cleared by the continue, restart-yes, quit-yes and
	 * cheat-action entries. While it is set, update() only drives the open menu, render shows
	 * header text in place of the message, and paint draws the menu over the stage.
	 */
	public boolean paused = false;

	/**
	 * Toggled by key code 65536 in update() when the throwing player's isPlayerTurn() is false and
	 * canThrow() is true. While set, update() returns before counter and update(int) run, render
	 * draws the whole board in dartsArea, and updateLayout is skipped, so the bands freeze.
	 */
	public boolean zoomedOut = false;

	/**
	 * While paused, selects restartMenu in place of pauseMenu for update, paint and presses; set
	 * by the restart entry and cleared by either restart answer.
	 */
	public boolean restartAsked = false;
	/**
	 * Tested before restartAsked and quitAsked wherever the open menu is chosen, so the cheat list
	 * wins if several of these flags are set.
	 */
	public boolean cheatsShown = false;

	/**
	 * Set by the main-menu entry only outside stages 0 and 1 and while playerTwo is not game over;
	 * cleared by either quit answer.
	 */
	public boolean quitAsked = false;

	/**
	 * Set by the constructor to ScaledCanvas.clipRect and passed as the last argument of every
	 * Font.drawString call in this class.
	 */
	public static Rect font;

	/**
	 * All seven rectangles are shared and rewritten in place by updateLayout. rectTop is the
	 * header, dartsArea the left part of the middle band, rectLeft the part to its right, and
	 * rectBottom the band below; hitRect and boardArea have rectBottom's height but start one and
	 * two button heights higher.
	 */
	public static Rect rectTop       = new Rect(0,0,0,0);
	public static Rect dartsArea     = new Rect(0,0,0,0);
	public static Rect rectLeft      = new Rect(0,0,0,0);
	/**
	 * Refers to one of the other rectangles, picked by updateLayout from gameType and gameMode;
	 * render fills it and draws a border along its top.
	 */
	public static Rect activeRect    = new Rect(0,0,0,0);
	public static Rect rectBottom    = new Rect(0,0,0,0);
	public static Rect hitRect       = new Rect(0, 0,0,0);
	public static Rect boardArea     = new Rect(0, 0,0,0);

	private static int levelOrigin;
	private static int levelLimit;
	private static int levelPause;
	private static int levelHold;
	private static int levelTick;
	/** current level, 0..65536 */
	private static int speedY;
	private static int levelPrevious;
	/** level that speedY moves toward */
	private static int targetValue;
	/** change of the level per time unit */
	private static int targetY, targetSpeed;

	// --- per-state menu controls ---

	public static MenuList pauseMenu      = new MenuList();
	/**
	 * Each list's title item is built with false and its entries with true; buildMenus sets their
	 * text and adds them in display order.
	 */
	public static MenuItem pauseTitle = 
		new MenuItem(false);
	public static MenuItem buttonCheats   = 
		new MenuItem(true);
	public static MenuItem buttonOrder      = 
		new MenuItem(true);
	public static MenuItem buttonRestart      = 
		new MenuItem(true);
	public static MenuItem buttonMainMenu = 
		new MenuItem(true);
	public static MenuList restartMenu   = new MenuList();
	public static MenuItem restartTitle = 
		new MenuItem(false);
	public static MenuItem buttonRestartNo = 
		new MenuItem(true);
	public static MenuItem buttonRestartYes = 
		new MenuItem(true);
	public static MenuList quitMenu     = new MenuList();
	public static MenuItem quitTitle = 
		new MenuItem(false);
	public static MenuItem buttonQuitNo = 
		new MenuItem(true);
	public static MenuItem buttonQuitYes = 
		new MenuItem(true);

	/**
	 * Cheat list; its labels are fixed English text rather than MultiLingual strings, and
	 * onItemSelected handles each of its entries.
	 */
	public static MenuList cheatMenuLayout  = new MenuList();
	public static MenuItem cheatsTitle = 
		new MenuItem(false);
	public static MenuItem buttonToggleFps = 
		new MenuItem(true);
	public static MenuItem buttonWinLeg = 
		new MenuItem(true);
	public static MenuItem buttonWinSet = 
		new MenuItem(true);
	public static MenuItem buttonWinMatch = 
		new MenuItem(true);
	public static MenuItem buttonUnlockAll = 
		new MenuItem(true);

	// --- temporary message popup ---

	private static String label;              // full text, upper-cased
	/**
	 * Lines of the current message for flag mode 1, filled from index 0 by showMessage and set to
	 * null by hideMessage; render reads only the first messageLineCount entries.
	 */
	private static String[] labels = new String[8]; // lines split at newlines
	private static int messageLineCount;          // how many slots of labels[] are filled
	/**
	 * showMessage returns the new value, so a caller can later pass it to isMessageReplaced to
	 * learn whether its message is still the current one.
	 */
	private static int messageVersion;         // bumped on every show/hide so repeated text is detectable
	private static int messageStartTime;       // counter value when shown
	/**
	 * render divides by maxValue - messageStartTime to get the progress, and hides the message on
	 * the first frame where counter has passed maxValue.
	 */
	private static int maxValue;       // counter value when it disappears
	/**
	 * 0 scrolls the whole label across the header; 1 shows one stored line at a time. render draws
	 * no message text for other values.
	 */
	private static int messageFlags;             // 1 = split into lines at newlines

	// --- menu caches ---

	public static String[] firstNames = null;
	/**
	 * Surname column of players_en.bin, indexed by player id; the constructor sizes boxWidth from
	 * its longest entry, and the bracket and stage texts read it.
	 */
	public static String[] playerNames = null;
	public static String[] descriptions = null;
	/**
	 * Built by initStrings from descriptions, with the R1 to R5 placeholders replaced by localized
	 * texts.
	 */
	public static String[] difficultyLabels = null;
	public static String[] infoTexts = null;
	public static String[] nicknames = null;

	public static byte[] imageData = null;
	public static byte[] portraitData = null;
	public static byte[][] cachedImages = new byte[3][];
	public static byte[] thumbnailData = null;

	// --- player slots ---

	// [0] = you
	public static int[] indices        = new int[4];

	public static int[] playerColors      = { 16711891, 4737741, 4244844, 4243653, 9351359 };

	/**
	 * Indexed by player slot; the stage logic changes only entries 0 and 1, while startNewGame
	 * zeroes all four and saveState writes all four.
	 */
	public static int[] setsWon = new int[4];
	/**
	 * Legs won in the current set: enterState for stage 5 adds one at the winner's index, and
	 * entering stage 2 zeroes entries 0 and 1.
	 */
	public static int[] legsWon = new int[4];

	// --- gameplay state ---

	/** winner of the last match */
	public int phase;
	/** decides who throws first */
	public BaseDarts playerOne;
	/** the leg being played */
	public BaseDarts playerTwo;

	/**
	 * Set by startNewGame, false only for gameType 1. When true a game starts at stage 3 and
	 * returns to the menu after one leg; when false it goes through the draw table, sets and
	 * results stages.
	 */
	public boolean freshGameRules;
	/**
	 * Player count passed to startNewGame; the sprite-sheet loops treat anything below 2 as 2, and
	 * saveState writes nothing when it is above 2.
	 */
	public static int currentTurn;

	/**
	 * Indexed by MainMenuScreen.venue and compared with drawPhase, which enterState raises by one
	 * whenever stage 7 starts, to decide whether the tournament is over; with 3, the third
	 * finished match ends it.
	 */
	public static final int[]    legsToWin       = { 3, 3, 3, 3 };

	/**
	 * Per-venue strings filled by initStrings and indexed by MainMenuScreen.venue: buttonLabels
	 * names the venue in the stage 7 texts, and buttonHints and buttonLabels2 are the stage 8
	 * title lines.
	 */
	public static final String[] buttonLabels  = { null, null,null, null };
	public static final String[] buttonHints  = { null, null,null, null };
	public static final String[] buttonLabels2  = { null, null,null, null };
	public static final String[] buttonIcons = { null, null, null, null };

	public static final int[] easySpeeds   =
	{
		FixedPoint.stringToFP("0.1"), FixedPoint.stringToFP("0.3"), FixedPoint.stringToFP("0.5"), FixedPoint.stringToFP("0.8")
	};

	public static final int[] hardSpeeds   =
	{
			FixedPoint.stringToFP("0.4"), FixedPoint.stringToFP("0.6"), FixedPoint.stringToFP("0.9"), FixedPoint.stringToFP("1.0")
	};

	/** matches played */
	public static int drawPhase;
	/** sets played */
	public static int currentRound;
	/** legs played */
	public static int modeFlag;
	/** bit per player that is not you */
	public static int opponentMask;

	// --- resources ---

	public static SpriteSheet backgroundAnim;
	/**
	 * Holds leftSprite; reloaded for the menu-like stages and released while the board is shown,
	 * to free memory.
	 */
	public static SpriteSheet imageBackground;
	/**
	 * boardAnim and pubBoardAnim hold the two dartboard images; loadDartboard uses the first for
	 * gameType 1 and the second for every other gameType.
	 */
	public static SpriteSheet boardAnim;
	public static SpriteSheet pubBoardAnim;
	/**
	 * Trophy sheet; reloaded once the tournament is won, and stage 8 picks the frame of its sprite
	 * by venue.
	 */
	public static SpriteSheet imageMatchup;
	/**
	 * Holds centerSprite, whose frames drawWheel cross-fades.
	 */
	public static SpriteSheet imageOverlay;

	/**
	 * One sheet per seated player, loaded by loadPlayerAnims from the lowercase display name, so
	 * slot i shows player indices[i].
	 */
	public static SpriteSheet[] playerAnims   = new SpriteSheet[4];
	/**
	 * Holds the dart and arm sprites that drawStack layers over each player figure.
	 */
	public static SpriteSheet dartboardAnim;

	/**
	 * Holds the fade sprites tiled over the full screen as the timed flashes and wipes of stages 0
	 * and 1.
	 */
	public static SpriteSheet fadesSheet;

	/**
	 * Per-slot sprites filled by loadPlayerAnims: leftFrames is face-celebration, centerFrames
	 * face-neutral, centerHitFrames face-glance, boardSprites face-blink, missFrames face-smirk,
	 * arrowFrames body, digitSprites shirt-aim and iconSprites shirt-throw.
	 */
	public static Sprite[] leftFrames      = new Sprite[4];
	public static Sprite[] centerFrames      = new Sprite[4];
	public static Sprite[] centerHitFrames      = new Sprite[4];
	public static Sprite[] boardSprites          = new Sprite[4];
	public static Sprite[] missFrames  = new Sprite[4];
	public static Sprite[] arrowFrames     = new Sprite[4];
	public static Sprite[] digitSprites         = new Sprite[4];
	public static Sprite[] iconSprites         = new Sprite[4];

	/**
	 * Backing tile from the game sheet; render tiles it behind the whole board while zoomedOut is
	 * set.
	 */
	public static Sprite dartIcon;

	/**
	 * Indexed by venue and passed as the last argument of tileFill when the zoomed board is drawn.
	 */
	public static int[] colors =
	{
		873357, 5542460, 13979692, 9672591, 9672591
	};

	public static      Sprite dartboardImage;
	public static      Sprite pubDartboardImage;
	/**
	 * Side-view backgrounds, loaded lazily in stage 3 by gameType and released when stage 7 starts
	 * or when the screen reloads for stages 0 to 2.
	 */
	public static Sprite sideViewBackground;
	public static Sprite     pubBackgroundSprite;
	/**
	 * Trophy sprite; stage 8 draws frame number venue, so it needs a frame for each venue.
	 */
	public static Sprite matchupSprite;
	/**
	 * Header background tiled across rectTop; its frame-0 height becomes animX2, the height of the
	 * header band.
	 */
	public static Sprite barFrame;
	/**
	 * barImage, fadeUp, arrowImage and fadeUpBlue come from the fades sheet and are tiled over the
	 * full screen as timed flashes and wipes.
	 */
	public static Sprite barImage;
	public static Sprite fadeUp;
	public static Sprite arrowImage;
	public static Sprite fadeUpBlue;
	public static Sprite dartImage;
	public static Sprite arrowSprite;
	public static Sprite dartFrame;
	public static Sprite aimingArm;
	public static Sprite armNeutral;
	public static Sprite brightFrame;
	public static Sprite armDisappointment;
	public static Sprite armLeft;
	/**
	 * Its frame-0 height spaces hitRect and boardArea above the bottom band and, counted twice, is
	 * taken off animWidth.
	 */
	public static Sprite     buttonSprite;
	public static Sprite frameSprite;
	public static Sprite cursorSprite;
	public static Sprite iconSprite;
	/**
	 * Lazily loaded backdrop; exitState drops it when stage 2 ends, and the stages that need it
	 * load it again when they find it null.
	 */
	private Image backgroundImage;

	/**
	 * Shared text panel: layoutMessage fills and positions it, drawScrollPanel paints it, and
	 * update(int) calls its update while not paused in stages 1, 2 and 7.
	 */
	public static MessageBox messageBox;

	private static Sprite activeBackground;

	/**
	 * Montage sprite from imageOverlay, cross-faded by drawWheel and drawn whole at frame 1 in
	 * stages 0 and 1.
	 */
	private static Sprite centerSprite;

	/**
	 * Sprite from imageBackground drawn by drawScrollPanel at the right edge above the panel;
	 * prepareScroll reloads its sheet when its first image has been released.
	 */
	private static Sprite leftSprite;

	private static final int ONE_HUNDREDTH   = FixedPoint.stringToFP("0.01");
	private static final int TENTH  = FixedPoint.stringToFP("0.1");
	private static final int QUARTER   = FixedPoint.stringToFP("0.25");
	private static final int SIX = FixedPoint.stringToFP("6.0");

	/**
	 * Blink window in counter units: update() draws a new start and length once counter passes the
	 * end, and drawStack shows the blink face while counter lies inside the window.
	 */
	private static int highlightLength;
	private static int highlightStart;
	// face blink: a length of 0.01 to 0.1 after a delay of 0.25 to 6.0 (16.16 seconds)
	private static final int HIGHLIGHT_LENGTH_MIN = FixedPoint.stringToFP("0.01");
	private static final int HIGHLIGHT_LENGTH_MAX = FixedPoint.stringToFP("0.1");
	private static final int HIGHLIGHT_DELAY_MIN = FixedPoint.stringToFP("0.25");
	private static final int HIGHLIGHT_DELAY_MAX = FixedPoint.stringToFP("6.0");

	/**
	 * Three variants each, filled by initStrings and indexed by practiceVariant in stage 2; every
	 * dialogTexts entry starts with a space.
	 */
	private static final String[] dialogTexts    = { null, null, null };
	private static final String[] dialogTitles    = { null, null, null };
	private static final String[] dialogButtons    = { null, null, null };
	private static final String[] dialogHints     =  { null, null, null };

	/** picked at random when practice starts, 0..2 */
	private static int practiceVariant = 0;

	/**
	 * In stage 0 it lets the quarter-time sound play once per entry; stage 0 clears it after
	 * playing and sets it again when moving to stage 1.
	 */
	private boolean animationsEnabled = true;

	protected static Random random = new Random();

	/**
	 * Set by the restart-yes entry so startNewGame keeps the current draw instead of calling
	 * assignSlots; startNewGame clears it again.
	 */
	private boolean boardPreshuffled = false;

	/**
	 * Horizontal position in 16.16 fixed point: prepareScroll puts it one leftSprite width left of
	 * zero, and drawScrollPanel eases it each frame.
	 */
	int focusIndex = 0;

	// --- player order grid: boardSlots rows of boxes (the tournament table), rowCount columns ---

	static int innerWidth = ScaledCanvas.screenWidth - ScaledCanvas.screenWidth / 8;
	/**
	 * Integer division makes this screenHeight rounded down to even, so 321 gives 320; cellGapX
	 * shares what is left of it after the boxes among rowCount columns.
	 */
	static int innerHeight = ScaledCanvas.screenHeight / 2 * 2;
	/**
	 * Number of first-round slots and of player ids in the draw; assignSlots draws ids from 0 to
	 * boardSlots - 1.
	 */
	static int boardSlots = 8;
	static int rowCount = 4;
	/**
	 * Starting value only; the constructor replaces it with the width of the longest surname. The
	 * statics below that read boxWidth are computed at class load, from this starting value.
	 */
	static int boxWidth = ScaledCanvas.toScreenX(100);
	/**
	 * innerWidth is split into boardSlots + 2 boxes, and the size of the two spare boxes becomes
	 * the gaps between the rows. With ScaledCanvas.screenWidth 240, innerWidth is 210, boxHeight is 21 and each of the 7
	 * gaps is 6.
	 */
	static int boxHeight = GameScreen.innerWidth / (GameScreen.boardSlots + 2);
	static int boxHalfWidth = GameScreen.boxWidth / 2;
	// gap between columns
	static int cellGapX = (GameScreen.innerHeight - GameScreen.boxWidth * GameScreen.rowCount) / GameScreen.rowCount;
	// gap between rows
	static int cellGapY = (GameScreen.innerWidth - GameScreen.boxHeight * GameScreen.boardSlots) / (GameScreen.boardSlots - 1);
	// centers the grid horizontally
	static int marginX = (ScaledCanvas.screenWidth - GameScreen.innerWidth) / 2;
	static int halfRowGap = GameScreen.cellGapY / 2;
	static int cursorSlot = 0;
	static int selectedPlayer = GameScreen.indices[0];
	static int previousSlot = 0;
	static int previousPlayer = GameScreen.selectedPlayer;
	static int cursorY = 8;
	static int cursorX = GameScreen.marginX;
	static int animStartY = GameScreen.cursorY;
	static int animStartX = GameScreen.cursorX;
	static int animEndY = GameScreen.cursorY;
	static int animEndX = GameScreen.cursorX;
	static int[] playerOrder = null;
	static int[] slotPlayers = new int[8];
	static int[] playerSlots = new int[4];
	static int[] pairedPlayers = new int[2];
	/**
	 * Slot sharing the local player's first-round pair: the next slot for an even firstPlayerId,
	 * the previous slot for an odd one.
	 */
	static int pairedSlot = -1;
	/**
	 * Last pointer position seen by pointerPressed or pointerDragged; pointerDragged compares the
	 * next position with it to find the drag direction.
	 */
	public static int lastTouchX;
	public static int lastTouchY;
	/**
	 * Touch aiming flags: a first tap in dartsArea sets aimLocked, a drag sets aimAdjusted, and a
	 * later tap with aimAdjusted still false sets goingToAccuracy and moves the player to
	 * throwPhase 1; every handled press clears aimAdjusted.
	 */
	static boolean aimAdjusted = false;
	static boolean goingToAccuracy = false;
	static boolean aimLocked = false;
	static boolean slotsChanged = false;

	/** starts moving the level toward targetValue, clamped to 0..65536 */
	public static final void setTargetRate(int targetValue, int targetSpeed)
	{
		// The parameters share the fields' names, so the fields are written through GameScreen;
		// the clamp keeps the target within 0 to 1.0 in 16.16.
		targetValue = targetValue < 0 ? 0 : targetValue > 65536 ? 65536 : targetValue;
		// Nothing changes when the clamped target equals the current level, so a target set
		// earlier stays in effect.
		if (targetValue == speedY)
			return;
		GameScreen.targetValue = targetValue;
		int numerator = GameScreen.targetValue - speedY;
		// The rate is distance divided by time, in 16.16: going from 0 to 65536 over 131072 (2.0)
		// gives 32768 per time unit, which updateLayout multiplies by Application.frameUnits each
		// frame.
		GameScreen.targetSpeed = (int)(((long)numerator << 16) / targetSpeed);
	}

	/** sets the level at once, clamped to 0..65536 */
	public static final void setValueClamped(int speedY)
	{
		// Sets speedY and targetValue to the same clamped value so updateLayout stops stepping;
		// the constructor passes 43690, about two thirds, which makes dartsArea two thirds of the
		// screen width.
		speedY = speedY < 0 ? 0 : speedY > 65536 ? 65536 : speedY;
		int j = 0;
		targetValue = j = speedY;
		GameScreen.speedY = j;
	}

	/** shows a message for the given time; returns -1 if one is shown and replace is false */
	public static final int showMessage(String text, boolean replace, int time, int flags)
	{
		// Upper-casing happens before the busy test, so it runs even when the call is refused.
		String upper = text.toUpperCase();
		// A message still on screen blocks a new one unless replace is true.
		if (label != null && !replace)
		{
			return -1;
		}
		label = upper;
		messageStartTime = counter;
		// Start and end are in counter units; counter restarts at 0 when stage 3 starts, and
		// render hides the message once counter passes maxValue.
		maxValue = counter + time;
		messageFlags = flags;
		messageVersion++;
		// Mode 1 splits the text at each newline: A, newline, B gives labels A and B and a count
		// of 2, and a trailing newline adds an empty last line.
		if (flags == 1)
		{
			int lineCount = 0;
			labels[0] = "";
			int start = 0;
			while (start != -1)
			{
				int newline;
				if ((newline = label.indexOf('\n', start)) == -1)
				{
					labels[lineCount] = label.substring(start);
					start = -1;
					lineCount++;
					continue;
				}
				labels[lineCount] = label.substring(start, newline);
				lineCount++;
				start = newline + 1;
			}
			messageLineCount = lineCount;
		}
		else
		{
			// Other modes keep no lines; render then scrolls the whole label.
			messageLineCount = 0;
		}
		// The returned version identifies this message for isMessageReplaced.
		return messageVersion;
	}

	/**
	 * Bumping the version makes isMessageReplaced true for every version handed out before, and
	 * clearing labels drops the old lines.
	 */
	public static final void hideMessage()
	{
		label = null;
		messageVersion++;
		for (int i = 0; i < labels.length; i++)
		{
			labels[i] = null;
		}
	}

	public static final boolean isMessageShown()
	{
		if (label != null)
		{
			return true;
		}
		return false;
	}

	/** true once the message with the given version has been replaced or hidden */
	public static final boolean isMessageReplaced(int version)
	{
		// Versions only grow, so any show or hide after the call that returned version makes this
		// true.
		if (messageVersion > version)
		{
			return true;
		}
		return false;
	}

	/** elapsed / duration in 16.16 fixed point */
	public final int getFraction()
	{
		// With no fixed end the raw elapsed is returned. Otherwise the 16.16 ratio: elapsed 98304
		// (1.5) over duration 196608 (3.0) gives 32768 (0.5); it goes past 65536 once elapsed
		// passes duration, which some callers clamp.
		if (duration < 0)
		{
			return elapsed;
		}
		return (int)(((long)elapsed << 16) / duration);
	}

	/** loads again what the current state needs */
	public final void reloadStateResources()
	{
		// Frees memory and reloads the darts sheet first, then loads what the current stage draws.
		Application.freeMemory();
		dartboardAnim.reloadAll();
		// Stages 0 and 1 leave the switch and reload the banner and portrait sheets inside the
		// block; stage 2 breaks out of the block and skips them; stages 3 to 7 and any other value
		// return from inside the switch. Only stages 0, 1 and 2 reach the code after the block.
		loadMenu:
		{
			switch (stage)
			{
				case 0:
					BaseDarts.portraitAtlas.reloadAll();
					break;
				case 1:
					break;
				case 2:
					break loadMenu;
				case 3:
				case 4:
				case 5:
				case 6:
					// Game stages release the menu sheets before loading the board and the
					// side-view background that match gameType.
					imageBackground.releaseAll();
					imageOverlay.releaseAll();
					BaseDarts.portraitAtlas.reloadAll();
					loadDartboard();
					if (MainMenuScreen.gameType != 1)
					{
						if (pubBackgroundSprite == null)
						{
							pubBackgroundSprite = Sprite.loadSprite("player-side-view-pub-background_00.png");
						}
						else
						{
							pubBackgroundSprite.reloadImages();
						}
						if (pubBackgroundSprite == null)
						{
							return;
						}
						return;
					}
					if (sideViewBackground == null)
					{
						sideViewBackground = Sprite.loadSprite("player-side-view-background_00.png");
					}
					else
					{
						sideViewBackground.reloadImages();
					}
					if (sideViewBackground == null)
					{
						return;
					}
					return;
				case 7:
					// Results stage: the same steps as enterState for stage 7, releasing the board
					// images and reloading the trophy and backdrop art when the tournament is
					// complete.
					boardAnim.releaseAll();
					pubBoardAnim.releaseAll();
					if (sideViewBackground != null)
					{
						sideViewBackground.releaseImages();
					}
					if (pubBackgroundSprite != null)
					{
						pubBackgroundSprite.releaseImages();
					}
					Application.freeMemory();
					imageBackground.reloadAll();
					if (drawPhase >= legsToWin[MainMenuScreen.venue])
					{
						backgroundImage = null;
						Application.freeMemory();
						imageOverlay.reloadAll();
						imageMatchup.reloadAll();
						backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
					}
					return;
				default:
					return;
			}
			if (MainMenuScreen.bannerSheet != null)
			{
				MainMenuScreen.bannerSheet.reloadAll();
			}
			BaseDarts.portraitAtlas.reloadAll();
		}
		// Reached by stages 0, 1 and 2: board and side-view images are released and the backdrop
		// and menu sheets reloaded; both paths below reload the same two sheets.
		BaseDarts.portraitAtlas.reloadAll();
		boardAnim.releaseAll();
		pubBoardAnim.releaseAll();
		if (sideViewBackground != null)
		{
			sideViewBackground.releaseImages();
		}
		if (pubBackgroundSprite != null)
		{
			pubBackgroundSprite.releaseImages();
		}
		Application.freeMemory();
		if (backgroundImage == null)
		{
			backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
		}
		if (stage == 2)
		{
			imageBackground.reloadAll();
			imageOverlay.reloadAll();
			return;
		}
		imageBackground.reloadAll();
		imageOverlay.reloadAll();
	}

	/** loads the dartboard of the chosen venue (1 = standard, else pub) */
	public final void loadDartboard()
	{
		// The pub sheet and sprite serve every gameType other than 1. Each is created only when
		// missing, and reloadImages runs on every call so images released by releaseAll come back.
		if (MainMenuScreen.gameType != 1)
		{
			if (pubBoardAnim == null)
			{
				pubBoardAnim = new SpriteSheet("/dartboardpub.is", false);
			}
			if (pubDartboardImage == null)
			{
				pubDartboardImage = pubBoardAnim.getSprite("dartboard-pub");
			}
			pubDartboardImage.reloadImages();
		}
		if (MainMenuScreen.gameType == 1)
		{
			if (boardAnim == null)
			{
				boardAnim = new SpriteSheet("/dartboard.is", false);
			}
			if (dartboardImage == null)
			{
				dartboardImage = boardAnim.getSprite("dartboard");
			}
			dartboardImage.reloadImages();
		}
	}

	/** sets up the current state; returns its duration, -1 for none */
	public final int enterState()
	{
		// elapsedFrames also serves as the sub-stage counter of stages 1 and 3, so every entry
		// restarts at sub-stage 0.
		elapsedFrames = 0;
		switch (stage)
		{
			case 0:
				Application.freeMemory();
				if (MainMenuScreen.bannerSheet != null)
				{
					MainMenuScreen.bannerSheet.reloadAll();
				}
				if (backgroundImage == null)
				{
					backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
				}
				imageBackground.reloadAll();
				imageOverlay.reloadAll();
				// One bit per player id other than the local player's: with indices[0] = 2 and
				// eight names the mask holds bits 0 to 7 except bit 2.
				opponentMask = 0;
				for (int i = 0; i < playerNames.length; i++)
				{
					if (i != indices[0])
					{
						opponentMask |= 1 << i;
					}
				}
				// Stage 0 lasts 3.0; update(int) plays its sound after a quarter of this and
				// accepts the continue key after all of it.
				return 196608;
			case 1:
				SoundBank.stop(1);
				Application.freeMemory();
				if (backgroundImage == null)
				{
					backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
				}
				imageBackground.reloadAll();
				imageOverlay.reloadAll();
				// Only this stage loads player sheets for gameType 1; games with freshGameRules
				// skip stage 1 and load them when stage 3 starts.
				loadPlayerAnims();
				dartboardAnim.reloadAll();
				// A new match starts: both set counts and the round counter go back to zero.
				setsWon[0] = 0;
				setsWon[1] = 0;
				currentRound = 0;
				// 4.0 for sub-stage 0; update(int) then restarts the timer at 5.0 for each
				// following sub-stage.
				return 262144;
			case 2:
				if (backgroundImage == null)
				{
					backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
				}
				imageBackground.reloadAll();
				imageOverlay.reloadAll();
				// legsWon and modeFlag count the legs of the set that starts here.
				legsWon[0] = 0;
				legsWon[1] = 0;
				modeFlag = 0;
				prepareScroll();
				SoundBank.stop(0);
				// randomInRange(0, 299) / 100 gives 0, 1 or 2, each from 100 of the 300 possible
				// values.
				practiceVariant = randomInRange(0, 299) / 100;
				// No fixed end: update(int) waits for a key press before stage 3.
				return -1;
			case 3:
				imageBackground.releaseAll();
				imageOverlay.releaseAll();
				Application.freeMemory();
				loadDartboard();
				// For gameType 1 the darts sheet and the player sheets were already loaded in
				// stage 1.
				if (MainMenuScreen.gameType != 1)
				{
					dartboardAnim.reloadAll();
				}
				if (MainMenuScreen.gameType != 1)
				{
					loadPlayerAnims();
					if (pubBackgroundSprite == null)
					{
						pubBackgroundSprite = Sprite.loadSprite("player-side-view-pub-background_00.png");
					}
					else
					{
						pubBackgroundSprite.reloadImages();
					}
					if (pubBackgroundSprite == null)
					{
					}
				}
				else if (sideViewBackground == null)
				{
					sideViewBackground = Sprite.loadSprite("player-side-view-background_00.png");
				}
				else
				{
					sideViewBackground.reloadImages();
				}
				// Restarts the time base of the message popup and of the blink timing at this
				// stage's start.
				counter = 0;
				// Only the first leg of a set plays playerOne's round, whose winner decides the
				// starter; later legs go on to stage 4 from update(int).
				if (modeFlag == 0)
				{
					playerOne.beginPlayerTurn(currentTurn, 0);
					showMessage("" + MultiLingual.get(111), true, 262144, 0);
				}
				return -1;
			case 4:
				{
					hideMessage();
					// whoever won the first throw starts the odd legs
					int starter = playerOne.getWinner() ^ modeFlag & 1;
					// & binds tighter than ^, so this is the winner xor the low bit of the leg
					// count: with winner 1, player 1 starts legs 0 and 2 and player 0 starts leg
					// 1.
					playerTwo.beginPlayerTurn(currentTurn, starter);
					// Names the starter when playerOne is not computer controlled; otherwise shows
					// text 114, the player number counted from 1, and text 115, for 2.0 instead of
					// 3.0.
					if (!playerOne.isComputerControlled())
					{
						showMessage(playerNames[indices[starter]].toUpperCase() + " " + MultiLingual.get(112),
								true, 196608, 0);
					}
					else
					{
						showMessage("" + MultiLingual.get(114) + " " + (starter + 1) + " " + MultiLingual.get(115),
								true, 131072, 0);
					}
					return -1;
				}
			case 5:
				// A negative winner adds no leg to anyone; modeFlag counts every finished leg,
				// which lets update(int) end the set after three.
				if (playerTwo.getWinner() >= 0)
				{
					legsWon[playerTwo.getWinner()]++;
				}
				modeFlag++;
				// With freshGameRules a computer-controlled playerTwo gets a player-number text,
				// or text 190 when nobody won; otherwise winners 0 and 1 get texts 118 and 119.
				// Tournament legs use texts 116 and 117 instead, and any other winner value gets
				// the draw text.
				if (freshGameRules)
				{
					if (playerTwo.isComputerControlled())
					{
						if (playerTwo.getWinner() < 0)
						{
							showMessage("" + MultiLingual.get(190), true, 196608, 0);
						}
						else
						{
							showMessage("PLAYER " + (playerTwo.getWinner() + 1) + " " + MultiLingual.get(120),
									true, 196608, 0);
						}
					}
					else if (playerTwo.getWinner() == 0)
					{
						showMessage("" + MultiLingual.get(118), true, 196608, 0);
					}
					else if (playerTwo.getWinner() == 1)
					{
						showMessage("" + MultiLingual.get(119), true, 196608, 0);
					}
					else
					{
						showMessage("it's a draw", true, 196608, 0);
					}
				}
				else if (playerTwo.getWinner() == 0)
				{
					showMessage("" + MultiLingual.get(116), true, 196608, 0);
				}
				else if (playerTwo.getWinner() == 1)
				{
					showMessage("" + MultiLingual.get(117), true, 196608, 0);
				}
				else
				{
					showMessage("it's a draw", true, 196608, 0);
				}
				return -1;
			case 6:
				{
					// A tie on legs gives the set to slot 1.
					int setWinner = legsWon[0] > legsWon[1] ? 0 : 1;
					setsWon[setWinner]++;
					currentRound++;
					return -1;
				}
			case 7:
				// Ties go to slot 1 here too, so phase 0 means slot 0 won more sets; phase 1
				// starts music track 2 on channel 0 unless paused.
				phase = setsWon[0] > setsWon[1] ? 0 : 1;
				if (phase == 1 && !paused)
				{
					SoundBank.stop(0);
					SoundBank.play(0, 2, true, 0, 100);
				}
				// Counts the matches finished in this tournament; compared with legsToWin below
				// and in update(int).
				drawPhase++;
				// Board and side-view images are released before the results art loads, so their
				// memory is freed first.
				boardAnim.releaseAll();
				pubBoardAnim.releaseAll();
				if (sideViewBackground != null)
				{
					sideViewBackground.releaseImages();
				}
				if (pubBackgroundSprite != null)
				{
					pubBackgroundSprite.releaseImages();
				}
				Application.freeMemory();
				imageBackground.reloadAll();
				// The tournament is complete: backgroundImage is dropped and memory freed before
				// the overlay, trophy sheet and backdrop load again.
				if (drawPhase >= legsToWin[MainMenuScreen.venue])
				{
					backgroundImage = null;
					Application.freeMemory();
					imageOverlay.reloadAll();
					imageMatchup.reloadAll();
					backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
				}
				// Results last 8.0; paint switches its message at half of this.
				return 524288;
			case 8:
				// Records the trophy for the venue and resets the match count for the next
				// tournament; the stage lasts 10.0.
				MainMenuScreen.setTrophy(MainMenuScreen.venue);
				drawPhase = 0;
				return 655360;
			case 9:
				return -1;
			default:
				return -1;
		}
	}



    public boolean layoutReady = false;
    /**
     * Layout inputs set by the constructor: animX2 is the header height, animY2 the screen width,
     * animWidth the bottom of the middle band and animHeight the bottom edge above the soft-key
     * bar.
     */
    private static int animX2;
    private static int animY2;
    private static int animWidth;
    private static int animHeight;
    public static MenuItem helperButton = new MenuItem(false);
    public static MenuItem menuButton = new MenuItem(true);
    public static MenuItem cheatButton = new MenuItem(true);
    public static MenuItem cheatExitButton = new MenuItem(true);
    private static String statusText;
    public static String[] displayNames = null;
    public static byte[] skills = null;
    /**
     * Checkout table columns: checkoutScores, dartThrows[0] to [2] and checkoutDartCounts each
     * hold one byte per row of checkouts.bin.
     */
    public static byte[] checkoutScores = null;
    public static byte[][] dartThrows = new byte[3][];
    public static byte[] checkoutDartCounts = null;
    /**
     * Pub dartboard sprite, drawn by render while zoomedOut for every gameType other than 1.
     */
    public static Sprite bubble;
    /**
     * Local player's first-round slot: assignSlots draws it at random, and the end of the stage 9
     * animation copies activePlayer into it.
     */
    static int firstPlayerId = indices[0];
    /**
     * Set in stage 7 from slotToPair(firstPlayerId), the index of the local player's pair.
     */
    static int activePlayer = firstPlayerId;
    /**
     * Receive animX and animY when the stage 9 animation ends; saveState writes both.
     */
    static int bannerHeight = 8;
    static int bannerAlpha = GameScreen.marginX;
    /**
     * Position of the moving name box in drawAnimatedText, held at compW and compH while animPhase
     * is -1.
     */
    static int animX = bannerHeight;
    static int animY = bannerAlpha;
    /**
     * -1 idle, 0 moving right to halfway, 1 moving vertically, 2 moving right onto the target, 3
     * arrived; a key in stage 9 starts phase 0, and a key at phase 3 leaves for stage 0.
     */
    static int animPhase = -1;
    /**
     * animSpeed and scaleY stay at 1.0, so updateLayout uses animX2 and the height difference
     * unscaled.
     */
    private static int animSpeed;
    private static int scaleY;

    /**
     * Adds one frame's time to elapsed, then lets the current stage decide whether to move on.
     */
    public final void update(int deltaMs)
    {
        elapsed += deltaMs;
        switch(stage)
        {
        case 0: // '\0'
            // With duration 3.0 the sound starts once elapsed passes 0.75.
            if(elapsed > duration / 4)
                if(animationsEnabled && !paused)
                {
                    SoundBank.stop(1);
                    SoundBank.play(1, 0, false, 1, 100);
                    animationsEnabled = false;
                }
            // Either of two key codes continues, but only after the whole duration.
            if(elapsed > duration && (isKeyPressed(16) || isKeyPressed(2048)))
            {
                setState(1);
                animationsEnabled = true;
            }
            break;

        case 1: // '\001'
            // Three sub-stages kept in elapsedFrames: 0 runs for enterState's 4.0, then 1 and 2
            // each get a fresh 5.0 from resetTimer. Each change restarts the scroll, the music
            // goes from track 3 to track 4, and stage 2 follows sub-stage 2.
            if(elapsedFrames == 0)
            {
                if(elapsed > duration)
                {
                    prepareScroll();
                    elapsedFrames++;
                    // resetTimer restarts elapsed without leaving the stage, so elapsedFrames
                    // keeps the new sub-stage.
                    resetTimer(0x50000);
                    if(!paused)
                    {
                        SoundBank.stop(0);
                        SoundBank.play(0, 3, true, 0, 100);
                    }
                }
            } else
            if(elapsedFrames == 1)
            {
                if(elapsed > duration)
                {
                    prepareScroll();
                    elapsedFrames++;
                    resetTimer(0x50000);
                    if(!paused)
                    {
                        SoundBank.stop(0);
                        SoundBank.play(0, 4, true, 0, 100);
                    }
                } else
                if(SoundBank.currentSound[0] != 3)
                    if(!paused)
                        SoundBank.play(0, 3, true, 0, 100);
            } else
            if(elapsedFrames == 2)
            {
                if(SoundBank.currentSound[0] != 4)
                    if(!paused)
                        SoundBank.play(0, 4, true, 0, 100);
                if(elapsed > duration)
                {
                    SoundBank.stop(0);
                    setState(2);
                }
            }
            if(!paused)
                messageBox.update();
            break;

        case 2: // '\002'
            if(isKeyPressed(16) || isKeyPressed(2048))
                setState(3);
            if(!paused)
                messageBox.update();
            break;

        case 3: // '\003'
            // modeFlag 0 is the first leg: sub-stage 0 waits one frame, sub-stage 1 runs playerOne
            // until it reaches state 5, and sub-stage 2 waits for a key before stage 4. Later legs
            // go to stage 4 on their first frame.
            if(modeFlag == 0)
            {
                if(elapsedFrames == 0)
                {
                    elapsedFrames++;
                } else
                if(elapsedFrames == 1)
                {
                    playerOne.update(deltaMs);
                    if(playerOne.state == 5)
                    {
                        elapsedFrames++;
                        GameApp.refresh();
                        // The result message is timed from counter 0 and shows the winner's name,
                        // or their player number when playerOne is computer controlled.
                        counter = 0;
                        if(!playerOne.isComputerControlled())
                        {
                            showMessage((new StringBuffer()).append(playerNames[indices[playerOne.getWinner()]].toUpperCase()).append(" ").append(MultiLingual.get(113)).append("").toString(), true, 0x30000, 0);
                            return;
                        }
                        showMessage((new StringBuffer()).append("").append(MultiLingual.get(114)).append(" ").append(playerOne.getWinner() + 1).append(" ").append(MultiLingual.get(113)).append("").toString(), true, 0x30000, 0);
                        return;
                    }
                } else
                if(elapsedFrames == 2)
                {
                    if(isKeyPressed(16) || isKeyPressed(2048))
                    {
                        setState(4);
                        GameApp.refresh();
                        return;
                    }
                    break;
                }
            } else
            {
                GameApp.refresh();
                setState(4);
            }
            break;

        case 4: // '\004'
            playerTwo.update(deltaMs);
            // playerTwo reaching state 5 ends the leg.
            if(playerTwo.state == 5)
                setState(5);
            break;

        case 5: // '\005'
            if(isKeyPressed(16) || isKeyPressed(2048))
            {
                ScaledCanvas.clearKeyState();
                // With freshGameRules the key leaves for the menu, refreshing first when playerTwo
                // is not computer controlled and phase is 0. Otherwise the set ends after three
                // legs or two wins by one side, such as 2 to 0 after two legs; else the next leg
                // starts at stage 3.
                if(freshGameRules)
                {
                    if(!playerTwo.isComputerControlled() && phase == 0)
                        GameApp.refresh();
                    GameApp.showMenu();
                } else
                if(modeFlag >= 3 || legsWon[0] == 2 || legsWon[1] == 2)
                    setState(6);
                else
                    setState(3);
            }
            break;

        case 6: // '\006'
            // Moves on in the first frame: to the results once currentRound reaches 1 or either
            // side has a set, otherwise back to stage 2 for another set.
            if(currentRound >= 1 || setsWon[0] == 1 || setsWon[1] == 1)
                setState(7);
            else
                setState(2);
            break;

        case 7: // '\007'
            // flag records whether a continue key was pressed this frame.
            int flag = 0;
            if(isKeyPressed(16) || isKeyPressed(2048))
                flag = 1;
            // Before the last match the key shows the table for the next round: drawPhase, already
            // raised by enterState, is 1 after the first match, so assignSlots(1) builds the
            // second round.
            if(phase == 0)
            {
                // legsToWin is indexed by MainMenuScreen.venue, so MainMenuScreen.venue must stay within 0 to 3.
                if(drawPhase < legsToWin[MainMenuScreen.venue])
                {
                    if(flag != 0)
                    {
                        activePlayer = slotToPair(firstPlayerId);
                        if(drawPhase > 0)
                            assignSlots(drawPhase);
                        setState(9);
                    }
                } else
                {
                    // Tournament won: the restart entry is reset, the next venue unlocked and
                    // track 5 kept playing; after the duration the key clears the saved game and
                    // moves to stage 8.
                    buttonRestart.enabled = true;
                    pauseMenu.refresh();
                    MainMenuScreen.unlock(MainMenuScreen.venue + 1);
                    if(SoundBank.currentSound[0] != 5)
                        if(!paused)
                            SoundBank.play(0, 5, true, 0, 100);
                    if(flag != 0 && elapsed > duration)
                    {
                        GameApp.hasSavedGame = false;
                        setState(8);
                    }
                }
            } else
            if(flag != 0)
            {
                // With phase 1 the key returns to the menu.
                SoundBank.stop(0);
                GameApp.refresh();
                GameApp.showMenu();
            }
            if(!paused)
                messageBox.update();
            break;

        case 8: // '\b'
            if(SoundBank.currentSound[0] != 5)
                if(!paused)
                    SoundBank.play(0, 5, true, 0, 100);
            if((isKeyPressed(16) || isKeyPressed(2048)) && elapsed > duration)
            {
                SoundBank.stop(0);
                GameApp.refresh();
                ScaledCanvas.clearKeyState();
                // Winning the venue with index 3 marks the full unlock and shows the ending; lower
                // venues return to the menu.
                if(MainMenuScreen.venue + 1 == 4)
                {
                    MainMenuScreen.isUnlockedFull = true;
                    GameApp.showEnding();
                } else
                {
                    GameApp.refresh();
                    ScaledCanvas.clearKeyState();
                    GameApp.showMenu();
                }
            }
            break;

        case 9: // '\t'
            // Both branches handle the same two key cases; the drawPhase 2 branch also holds the
            // animation start until drawBracket's slide reaches one box width plus gap. With
            // animPhase -1, drawPhase 0 or the last match goes straight to stage 0 and other
            // rounds start the animation. At animPhase 3 the box position and pair become the new
            // start and stage 0 begins. Keys during phases 0 to 2 do nothing.
            if(isKeyPressed(16) || isKeyPressed(2048))
                if(drawPhase == 2)
                {
                    if(animPhase == -1)
                    {
                        if(drawPhase > 0 && drawPhase < legsToWin[MainMenuScreen.venue])
                        {
                            // When drawPhase is 2, the draw animation may only start once
                            // compY has moved at least one box width plus gap.
                            if(compY >= boxWidth + cellGapX)
                            {
                                ScaledCanvas.clearKeyState();
                                animPhase = 0;
                            }
                        } else
                        {
                            GameApp.refresh();
                            ScaledCanvas.clearKeyState();
                            animPhase = -1;
                            setState(0);
                        }
                    } else
                    if(animPhase == 3)
                    {
                        bannerHeight = animX;
                        bannerAlpha = animY;
                        firstPlayerId = activePlayer;
                        GameApp.refresh();
                        ScaledCanvas.clearKeyState();
                        animPhase = -1;
                        setState(0);
                    }
                } else
                if(animPhase == -1)
                {
                    if(drawPhase > 0 && drawPhase < legsToWin[MainMenuScreen.venue])
                    {
                        ScaledCanvas.clearKeyState();
                        animPhase = 0;
                    } else
                    {
                        GameApp.refresh();
                        ScaledCanvas.clearKeyState();
                        animPhase = -1;
                        setState(0);
                    }
                } else
                if(animPhase == 3)
                {
                    bannerHeight = animX;
                    bannerAlpha = animY;
                    firstPlayerId = activePlayer;
                    GameApp.refresh();
                    ScaledCanvas.clearKeyState();
                    animPhase = -1;
                    setState(0);
                }
            break;
        }
    }

    /**
     * Loads the player and checkout tables, creates the message panel and sprite sheets, sets the
     * layout inputs and level, builds the first layout, and registers the menu listener and
     * strings; the player table must load, since later steps read its columns.
     */
    public GameScreen()
    {
        font = ScaledCanvas.clipRect;
        Vector vector = new Vector();
        String playerColumns[] = loadTable("/players_en.bin", vector);
        // Columns are matched by name, so their order in the file does not matter; the
        // ShortDisplayname column is read and its result discarded.
        for(int column = 0; column < playerColumns.length; column++)
            if(playerColumns[column].compareTo("Forename") == 0)
                firstNames = readStrings(vector, column);
            else
            if(playerColumns[column].compareTo("Surname") == 0)
                playerNames = readStrings(vector, column);
            else
            if(playerColumns[column].compareTo("Displayname") == 0)
                displayNames = readStrings(vector, column);
            else
            if(playerColumns[column].compareTo("ShortDisplayname") == 0)
                readStrings(vector, column);
            else
            if(playerColumns[column].compareTo("Nickname") == 0)
                nicknames = readStrings(vector, column);
            else
            if(playerColumns[column].compareTo("Skill") == 0)
                skills = readBytes(vector, column);
            else
            if(playerColumns[column].compareTo("Description") == 0)
                descriptions = readStrings(vector, column);

        // find the longest surname to size the name boxes
        int longestLength = 0;
        // Finds the first longest surname; boxWidth becomes its width in the small font with an X
        // added on each side, so every surname fits inside a table box with a margin.
        int longestIndex = 0;
        for(int i = 0; i < playerNames.length; i++)
            if(longestLength < playerNames[i].length())
            {
                longestLength = playerNames[i].length();
                longestIndex = i;
            }

        boxWidth = LayoutFonts.smallFont.stringWidth((new StringBuffer()).append("X").append(playerNames[longestIndex]).append("X").toString());
        // The vector must be empty before loadTable, because it adds one array per column and
        // column i is read back as element i.
        vector.removeAllElements();
        String checkoutColumns[] = loadTable("/checkouts.bin", vector);
        for(int column = 0; column < checkoutColumns.length; column++)
            if(checkoutColumns[column].compareTo("Score") == 0)
                checkoutScores = readBytes(vector, column);
            else
            if(checkoutColumns[column].compareTo("DartOne") == 0)
                dartThrows[0] = readBytes(vector, column);
            else
            if(checkoutColumns[column].compareTo("DartTwo") == 0)
                dartThrows[1] = readBytes(vector, column);
            else
            if(checkoutColumns[column].compareTo("DartThree") == 0)
                dartThrows[2] = readBytes(vector, column);
            else
            if(checkoutColumns[column].compareTo("NumDarts") == 0)
                checkoutDartCounts = readBytes(vector, column);

        // The panel starts sized for ten small-font lines and nearly the full screen width;
        // layoutMessage resizes it later.
        messageBox = new MessageBox();
        messageBox.text.align = 3;
        messageBox.text.lineHeight = LayoutFonts.smallFont.getHeight() - 2;
        messageBox.bounds.height = (short)ScaledCanvas.toScreenY(LayoutFonts.smallFont.getHeight() * 10);
        messageBox.bounds.width = (short)(ScaledCanvas.screenWidth - 6);
        // Creates each sprite sheet and fetches the sprites used later; both dartboard sheets are
        // created here, so loadDartboard finds them present and only reloads their images.
        backgroundAnim = new SpriteSheet("/game.is", false);
        imageBackground = new SpriteSheet("/sidwaddell.is", false);
        leftSprite = imageBackground.getSprite("sid-waddell");
        dartIcon = backgroundAnim.getSprite("db-backing");
        boardAnim = new SpriteSheet("/dartboard.is", false);
        dartboardImage = boardAnim.getSprite("dartboard");
        imageOverlay = new SpriteSheet("/montage.is", false);
        centerSprite = imageOverlay.getSprite("montage");
        pubBoardAnim = new SpriteSheet("/dartboardpub.is", false);
        bubble = pubBoardAnim.getSprite("dartboard-pub");
        imageMatchup = new SpriteSheet("/trophies.is", false);
        matchupSprite = imageMatchup.getSprite("trophy");
        barFrame = backgroundAnim.getSprite("header-background");
        buttonSprite = backgroundAnim.getSprite("scoreboard-left-fill");
        frameSprite = backgroundAnim.getSprite("scoreboard-partition");
        cursorSprite = backgroundAnim.getSprite("scoreboard-right-fill");
        iconSprite = backgroundAnim.getSprite("scoreboard-header");
        fadesSheet = new SpriteSheet("/fades.is", false);
        barImage = fadesSheet.getSprite("fade-down");
        fadeUp = fadesSheet.getSprite("fade-up");
        arrowImage = fadesSheet.getSprite("fade-up-red");
        fadeUpBlue = fadesSheet.getSprite("fade-up-blue");
        dartboardAnim = new SpriteSheet("/darts.is", false);
        dartImage = dartboardAnim.getSprite("dart");
        arrowSprite = dartboardAnim.getSprite("dart-in-board");
        dartFrame = dartboardAnim.getSprite("throwing-arm");
        aimingArm = dartboardAnim.getSprite("aiming-arm");
        armNeutral = dartboardAnim.getSprite("arm-neutral");
        brightFrame = dartboardAnim.getSprite("celebration-arm");
        armDisappointment = dartboardAnim.getSprite("arm-disappointment");
        armLeft = dartboardAnim.getSprite("arm-left");
        // Layout inputs for updateLayout: with a 320-pixel screen, an 18-pixel button fill, a
        // 16-pixel scoreboard header and a 20-pixel soft-key bar, animWidth is 248 and animHeight
        // 300.
        animX2 = barFrame.getHeight2(0);
        animY2 = ScaledCanvas.screenWidth;
        animWidth = ScaledCanvas.screenHeight - (buttonSprite.getHeight2(0) * 2 + iconSprite.getHeight2(0) + MainMenuScreen.barSprite.getHeight2(0));
        animHeight = ScaledCanvas.screenHeight - MainMenuScreen.barSprite.getHeight2(0);
        animSpeed = 0x10000;
        // 43690 is two thirds in 16.16: on a 240-pixel screen dartsArea gets 159 pixels and
        // rectLeft the remaining 81.
        setValueClamped(43690);
        scaleY = 0x10000;
        // paused and zoomedOut still hold their false initial values here, so the layout is
        // always built during construction.
        if(!paused && !zoomedOut)
            updateLayout();
        // The four menu lists report their selections to onItemSelected.
        pauseMenu.listener = this;
        restartMenu.listener = this;
        cheatMenuLayout.listener = this;
        quitMenu.listener = this;
        // initStrings reads descriptions from the player table, so it runs after the table is
        // loaded; it also builds the menus.
        initStrings();
    }

    // Releases what the current stage holds before another stage starts.
    public final void exitState()
    {
        // Runs before the stage changes, so it sees the stage being left. Leaving stage 1 releases
        // the overlay sheet and leaving stage 2 drops the backdrop; later stages load both again
        // when they need them.
        switch(stage)
        {
        case 0: // '\0'
            return;

        case 1: // '\001'
            if(imageOverlay != null)
            {
                imageOverlay.releaseAll();
                return;
            }
            break;

        case 2: // '\002'
            backgroundImage = null;
            break;
        }
    }

    public final void setState(int stage)
    {
        // exitState runs first so it acts on the stage being left; this.stage is needed because
        // the parameter has the same name.
        exitState();
        this.stage = stage;
        // The restart entry is left out except while playerTwo plays in stage 4.
        if(this.stage != 4)
            buttonRestart.enabled = true;
        else
            buttonRestart.enabled = false;
        // Index 0 of pauseMenu is its title, so 1 puts the cursor on the first entry whenever the
        // stage changes.
        pauseMenu.selectedIndex = 1;
        pauseMenu.refresh();
        // enterState runs after the stage is stored, and its duration goes to resetTimer, so
        // elapsed counts from the end of the loading.
        resetTimer(enterState());
    }

    /**
     * Restarts the stage clock without changing the stage; update(int) uses it for the sub-stages
     * of stage 1.
     */
    public final void resetTimer(int newDuration)
    {
        elapsed = 0;
        duration = newDuration;
    }

    // Random value between min and max, both included.
    public static final int randomInRange(int min, int max)
    {
        // Masking the sign bit makes the draw non-negative before the modulo: randomInRange(2, 5)
        // takes it modulo 4 and adds 2. max must not be below min.
        return (random.nextInt() & 0x7fffffff) % (max - min + 1) + min;
    }

    /**
     * Continue entry of the pause menu; onItemSelected unpauses on it.
     */
    public static MenuItem buttonContinue = new MenuItem(true);
    
    /**
     * Initializes the localized strings of the game and replaces the R1..R5 placeholders
     * of the descriptions.
     */
    public static final void initStrings()
    {
        // The five replacement texts come from MultiLingual entries 89 to 93, for R1 to R5.
        String numR1 = "";
        String numR2 = "";
        String numR3 = "";
        String numR4 = "";
        String numR5 = "";

        numR1 += MultiLingual.get(89);
        numR1 += "";
        numR2 += MultiLingual.get(90);
        numR2 += "";
        numR3 += MultiLingual.get(91);
        numR3 += "";
        numR4 += MultiLingual.get(92);
        numR4 += "";
        numR5 += MultiLingual.get(93);
        numR5 += "";

        difficultyLabels = new String[descriptions.length];

        // Only the first occurrence of each placeholder is replaced, from R5 down to R1. Each
        // description needs all five, since indexOf returns -1 for a missing one and substring(0,
        // -1) throws.
        for (int x1 = 0; x1 < descriptions.length; x1++) {
            difficultyLabels[x1] = descriptions[x1];

            int pos = difficultyLabels[x1].indexOf("R5");
            difficultyLabels[x1] = difficultyLabels[x1].substring(0, pos) + numR5 + difficultyLabels[x1].substring(pos + 2, difficultyLabels[x1].length());

            pos = difficultyLabels[x1].indexOf("R4");
            difficultyLabels[x1] = difficultyLabels[x1].substring(0, pos) + numR4 + difficultyLabels[x1].substring(pos + 2, difficultyLabels[x1].length());

            pos = difficultyLabels[x1].indexOf("R3");
            difficultyLabels[x1] = difficultyLabels[x1].substring(0, pos) + numR3 + difficultyLabels[x1].substring(pos + 2, difficultyLabels[x1].length());

            pos = difficultyLabels[x1].indexOf("R2");
            difficultyLabels[x1] = difficultyLabels[x1].substring(0, pos) + numR2 + difficultyLabels[x1].substring(pos + 2, difficultyLabels[x1].length());

            pos = difficultyLabels[x1].indexOf("R1");
            difficultyLabels[x1] = difficultyLabels[x1].substring(0, pos) + numR1 + difficultyLabels[x1].substring(pos + 2, difficultyLabels[x1].length());
        }
        // Venue strings come in steps of three: labels from 71, 74, 77 and 80, hints from 72
        // onward and the second labels from 73 onward; the icon texts use 84 to 87.
        buttonLabels[0] = "";
        buttonLabels[0] += MultiLingual.get(71);
        buttonLabels[0] += "";
        buttonLabels[1] = "";
        buttonLabels[1] += MultiLingual.get(74);
        buttonLabels[1] += "";
        buttonLabels[2] = "";
        buttonLabels[2] += MultiLingual.get(77);
        buttonLabels[2] += "";
        buttonLabels[3] = "";
        buttonLabels[3] += MultiLingual.get(80);
        buttonLabels[3] += "";
        
        buttonHints[0] = "";
        buttonHints[0] += MultiLingual.get(72);
        buttonHints[0] += "";
        buttonHints[1] = "";
        buttonHints[1] += MultiLingual.get(75);
        buttonHints[1] += "";
        buttonHints[2] = "";
        buttonHints[2] += MultiLingual.get(78);
        buttonHints[2] += "";
        buttonHints[3] = "";
        buttonHints[3] += MultiLingual.get(81);
        buttonHints[3] += "";
        
        buttonLabels2[0] = "";
        buttonLabels2[0] += MultiLingual.get(73);
        buttonLabels2[0] += "";
        buttonLabels2[1] = "";
        buttonLabels2[1] += MultiLingual.get(76);
        buttonLabels2[1] += "";
        buttonLabels2[2] = "";
        buttonLabels2[2] += MultiLingual.get(79);
        buttonLabels2[2] += "";
        buttonLabels2[3] = "";
        buttonLabels2[3] += MultiLingual.get(82);
        buttonLabels2[3] += "";
        
        buttonIcons[0] = "";
        buttonIcons[0] += MultiLingual.get(84);
        buttonIcons[0] += "";
        buttonIcons[1] = "";
        buttonIcons[1] += MultiLingual.get(85);
        buttonIcons[1] += "";
        buttonIcons[2] = "";
        buttonIcons[2] += MultiLingual.get(86);
        buttonIcons[2] += "";
        buttonIcons[3] = "";
        buttonIcons[3] += MultiLingual.get(87);
        buttonIcons[3] += "";
        
        // Stage 2 texts by practiceVariant: dialogTexts from 141, dialogTitles from 144,
        // dialogButtons from 147 and dialogHints from 150.
        dialogTexts[0] = " ";
        dialogTexts[0] += MultiLingual.get(141);
        dialogTexts[0] += "";
        dialogTexts[1] = " ";
        dialogTexts[1] += MultiLingual.get(142);
        dialogTexts[1] += "";
        dialogTexts[2] = " ";
        dialogTexts[2] += MultiLingual.get(143);
        dialogTexts[2] += "";
        
        dialogTitles[0] = "";
        dialogTitles[0] += MultiLingual.get(144);
        dialogTitles[0] += "";
        dialogTitles[1] = "";
        dialogTitles[1] += MultiLingual.get(145);
        dialogTitles[1] += "";
        dialogTitles[2] = "";
        dialogTitles[2] += MultiLingual.get(146);
        dialogTitles[2] += "";
        
        dialogButtons[0] = "";
        dialogButtons[0] += MultiLingual.get(147);
        dialogButtons[0] += "";
        dialogButtons[1] = "";
        dialogButtons[1] += MultiLingual.get(148);
        dialogButtons[1] += "";
        dialogButtons[2] = "";
        dialogButtons[2] += MultiLingual.get(149);
        dialogButtons[2] += "";
        
        dialogHints[0] = "";
        dialogHints[0] += MultiLingual.get(150);
        dialogHints[0] += "";
        dialogHints[1] = "";
        dialogHints[1] += MultiLingual.get(151);
        dialogHints[1] += "";
        dialogHints[2] = "";
        dialogHints[2] += MultiLingual.get(152);
        dialogHints[2] += "";
        // Menus are rebuilt last so their labels use the same language as the strings above.
        buildMenus();
    }
    
    /**
     * Advances the fixed-point animation values and recomputes the screen rectangles from them.
     */
    private void updateLayout()
    {
        // Eases the level toward targetValue by frameUnits times targetSpeed, a 16.16 multiply
        // whose two branches differ only in rounding up or down.
        if (targetValue != speedY)
        {
            int previous = speedY;
            speedY += ((Application.frameUnits ^ targetSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameUnits * targetSpeed >> 16)
                : (int) ((long) Application.frameUnits * targetSpeed >> 16);
            // If this step crossed targetValue from either side, speedY snaps onto it and targetSpeed
            // is zeroed so stepping stops. Landing exactly on targetValue also stops stepping through
            // the outer test, but leaves targetSpeed as it was.
            if (previous < targetValue && speedY > targetValue)
            {
                speedY = targetValue;
                targetSpeed = 0;
            }
            else if (previous > targetValue && speedY < targetValue)
            {
                speedY = targetValue;
                targetSpeed = 0;
            }
        }
        // sx is the header height: animX2 times animSpeed (1.0), taken to 16.16 and back to whole
        // pixels.
        short sx = (short) (((((animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) ^ animSpeed) & 0x8000000) != 0
            ? -(int) ((long) -(animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) * animSpeed >> 16)
            : (int) ((long) (animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) * animSpeed >> 16)) < 0
            ? -(-((((animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) ^ animSpeed) & 0x8000000) != 0
            ? -(int) ((long) -(animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) * animSpeed >> 16)
            : (int) ((long) (animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) * animSpeed >> 16)) >> 16)
            : ((((animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) ^ animSpeed) & 0x8000000) != 0
            ? -(int) ((long) -(animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) * animSpeed >> 16)
            : (int) ((long) (animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) * animSpeed >> 16)) >> 16);
        // sy is the width of dartsArea: screen width times the eased level, so 240 times 43690
        // gives 159.
        short sy = (short) (((((animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) ^ speedY) & 0x8000000) != 0
            ? -(int) ((long) -(animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) * speedY >> 16)
            : (int) ((long) (animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) * speedY >> 16)) < 0
            ? -(-((((animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) ^ speedY) & 0x8000000) != 0
            ? -(int) ((long) -(animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) * speedY >> 16)
            : (int) ((long) (animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) * speedY >> 16)) >> 16)
            : ((((animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) ^ speedY) & 0x8000000) != 0
            ? -(int) ((long) -(animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) * speedY >> 16)
            : (int) ((long) (animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) * speedY >> 16)) >> 16);
        // sh is the bottom of the middle band: animHeight minus the height difference times
        // scaleY, which at 1.0 leaves animWidth, 248 in the constructor's example.
        int diff = animHeight - animWidth;
        int j = ((((diff < 0 ? -(-diff << 16) : diff << 16) ^ scaleY) & 0x8000000) != 0
            ? -(int) ((long) -(diff < 0 ? -(-diff << 16) : diff << 16) * scaleY >> 16)
            : (int) ((long) (diff < 0 ? -(-diff << 16) : diff << 16) * scaleY >> 16)) < 0
            ? -(-((((diff < 0 ? -(-diff << 16) : diff << 16) ^ scaleY) & 0x8000000) != 0
            ? -(int) ((long) -(diff < 0 ? -(-diff << 16) : diff << 16) * scaleY >> 16)
            : (int) ((long) (diff < 0 ? -(-diff << 16) : diff << 16) * scaleY >> 16)) >> 16)
            : ((((diff < 0 ? -(-diff << 16) : diff << 16) ^ scaleY) & 0x8000000) != 0
            ? -(int) ((long) -(diff < 0 ? -(-diff << 16) : diff << 16) * scaleY >> 16)
            : (int) ((long) (diff < 0 ? -(-diff << 16) : diff << 16) * scaleY >> 16)) >> 16;
        short sh = (short) (animHeight - (short) j);

        // The four bands tile the area above the soft-key bar: header from 0 to sx, the middle
        // band split at x = sy into dartsArea and rectLeft, and the bottom band from sh to
        // animHeight.
        rectTop.x = 0;
        rectTop.y = 0;
        rectTop.width = (short)ScaledCanvas.screenWidth;
        rectTop.height = sx;

        dartsArea.x = 0;
        dartsArea.y = sx;
        dartsArea.width = sy;
        dartsArea.height = (short) (sh - sx);

        rectLeft.x = sy;
        rectLeft.y = sx;
        rectLeft.width = (short) (ScaledCanvas.screenWidth - sy);
        rectLeft.height = (short) (sh - sx);

        rectBottom.x = 0;
        rectBottom.y = sh;
        rectBottom.width = (short)ScaledCanvas.screenWidth;
        rectBottom.height = (short) (animHeight - sh);

        hitRect.x = 0;

        // Falls back to a scaled 18 when the button sprite is not loaded.
        int o = buttonSprite != null ? buttonSprite.getHeight2(0) :
        ScaledCanvas.toScreenY(18);
        hitRect.y = (short) (sh - o);
        hitRect.width = (short)ScaledCanvas.screenWidth;
        hitRect.height = (short) (animHeight - sh);

        boardArea.x = 0;
        boardArea.y = (short) (sh - (o << 1));
        boardArea.width = (short)ScaledCanvas.screenWidth;
        boardArea.height = (short) (animHeight - sh);

        // Default use bottom rectangle
        activeRect = rectBottom;
        // activeRect is a reference to one of the shared rectangles, not a copy, so later
        // updateLayout calls rewrite its fields in place. The default is rectBottom. Modes 6, 0
        // and 7 choose by MainMenuScreen.gameMode, and mode 9 always uses hitRect, overriding that
        // choice.
        if ((MainMenuScreen.gameType == 6)
            || (MainMenuScreen.gameType == 0)
            || (MainMenuScreen.gameType == 7))
        {
            // Get current rectangle
            if (MainMenuScreen.gameMode == 3)
            {
                // gameMode 3 picks hitRect and 4 picks boardArea; other modes keep rectBottom.
                activeRect = hitRect;
            }
            else
                if (MainMenuScreen.gameMode == 4)
                {
                    activeRect = boardArea;
                }
        }
        if (MainMenuScreen.gameType == 9)
        {
            activeRect = hitRect;
        }
    }
    
    public final void onItemSelected(InputState iBase, MenuItem iControl)
    {
        if (iControl == buttonContinue)
        {
            paused = false;
        }
        // buttonContinue is tested on its own, outside the else-if chain that starts here. A
        // control matches at most one branch of that chain.
        if (iControl == buttonRestartYes)
        {
            // Restart: boardPreshuffled makes startNewGame keep the current draw, and the game
            // starts again with the same player count.
            Application.suspend();
            boardPreshuffled = true;
            startNewGame(currentTurn);
            paused = false;
            restartAsked = false;
        }
        else if (iControl == buttonRestartNo)
        {
            restartAsked = false;
        }
        else if (iControl == buttonQuitYes)
        {
            // Quit, yes: back to the main menu (the D11 twins' returnToMainMenu). isGameOver is
            // cleared only in modes 6, 0, 7 and 1, so in other modes it stays set.
            if ((MainMenuScreen.gameType == 6) || (MainMenuScreen.gameType == 0) || (MainMenuScreen.gameType == 7)
                || (MainMenuScreen.gameType == 1))
            {
                if (playerTwo.isGameOver)
                {
                    playerTwo.isGameOver = false;
                }
            }
            paused = false;
            quitAsked = false;
            GameApp.showMenu();
        }
        else if (iControl == buttonQuitNo)
        {
            quitAsked = false;
        }
        else if (iControl == buttonRestart)
        {
            // Opens the restart question; the pause stays on.
            restartAsked = true;
        }
        if (iControl == buttonCheats)
        {
            cheatsShown = true;
        }
        if (iControl == buttonToggleFps)
        {
            // This entry closes the cheat list and unpauses without changing anything else.
            paused = false;
            cheatsShown = false;
        }
        if (iControl == buttonWinLeg)
        {
            // The two ifs are not exclusive: from stage 3 the first moves to stage 4, so the
            // second runs in the same call and moves on to stage 5. The win-set and win-match
            // entries behave the same way.
            if (stage == 3)
            {
                playerOne.setMode(0);
                setState(4);
            }
            if (stage == 4)
            {
                playerTwo.setMode(0);
                setState(5);
            }
            paused = false;
            cheatsShown = false;
            zoomedOut = false;
        }
        if (iControl == buttonWinSet)
        {
            if (stage == 3)
            {
                playerOne.setMode(0);
                setState(4);
            }
            if (stage == 4)
            {
                int index = 0;

                // In stage 4 the leg count becomes 1 and the legs 1 to 0; enterState for stage 5
                // then adds one to modeFlag and to the legs of playerTwo's winner, so winner 0
                // makes it 2 to 0 and ends the set on the next key.
                modeFlag = 1;

                legsWon[0] = 1;
                legsWon[1] = 0;

                playerTwo.setMode(0);
                setState(5);
            }
            paused = false;
            cheatsShown = false;
            zoomedOut = false;
        }
        if (iControl == buttonWinMatch)
        {
            // Unlocks the next venue at once, then forces the stage like the win-set entry,
            // clearing both set counts first.
            MainMenuScreen.unlock(MainMenuScreen.venue + 1);
            if (stage == 3)
            {
                playerOne.setMode(0);
                setState(4);
            }
            if (stage == 4)
            {
                int index = 0;
                modeFlag = 0;

                // Only the first two slots of setsWon and legsWon are set, and slots 2 and 3 keep
                // their values.
                setsWon[index++] = 0;
                setsWon[index++] = 0;

                index = 0;
                modeFlag = 1;

                legsWon[index++] = 1;
                legsWon[index++] = 0;

                playerTwo.setMode(0);
                setState(5);
            }
            paused = false;
            cheatsShown = false;
            zoomedOut = false;
        }
        if (iControl == buttonUnlockAll)
        {
            // Clears all four trophies, then unlocks all four venues.
            MainMenuScreen.clearTrophy(0);
            MainMenuScreen.clearTrophy(1);
            MainMenuScreen.clearTrophy(2);
            MainMenuScreen.clearTrophy(3);

            MainMenuScreen.unlock(0);
            MainMenuScreen.unlock(1);
            MainMenuScreen.unlock(2);
            MainMenuScreen.unlock(3);

            paused = false;
            cheatsShown = false;
            zoomedOut = false;
        }
        if (iControl == buttonMainMenu)
        {
            // Outside stages 0 and 1 and before playerTwo's game is over the quit question opens;
            // otherwise the entry changes nothing.
            if ((stage != 0) && (stage != 1) && !playerTwo.isGameOver)
            {
                GameApp.refresh();
                quitAsked = true;
            }
        }
        // Clears the key state so the key that made the selection is not read again by update().
        ScaledCanvas.clearKeyState();
    }
    
    /**
     * MainMenuScreen.instance must be a LayoutFonts, or the cast throws ClassCastException.
     */
    public final void forwardEvent(InputState iBase, boolean isServer)
    {
        ((LayoutFonts) MainMenuScreen.instance).forwardEvent(iBase, isServer);
    }


    /**
     * Builds the pause, in-game and cheat menus.
     */
    public static final void buildMenus() {
        // Each call gives the items fresh labels in the current language.
        pauseTitle.content = new TextLabel(LayoutFonts.mediumFont,
                "" + MultiLingual.get(166) + "");
        buttonContinue.content = new TextLabel(LayoutFonts.smallFont,
                "" + MultiLingual.get(167) + "");
        buttonRestart.content = new TextLabel(LayoutFonts.smallFont,
                "" + MultiLingual.get(168) + "");
        buttonMainMenu.content = new TextLabel(LayoutFonts.smallFont,
                "" + MultiLingual.get(169) + "");
        buttonCheats.content = new TextLabel(LayoutFonts.smallFont,
                "" + MultiLingual.get(170) + "");

        // Room for seven small lines and the medium title, centered vertically: with a 320 screen
        // and 12- and 16-pixel fonts the list is 100 high at y 110.
        pauseMenu.bounds.width = (short) ScaledCanvas.screenWidth;
        pauseMenu.bounds.x = 0;
        pauseMenu.bounds.height = (short) ((LayoutFonts.smallFont.getHeight()
                * 7)
                + LayoutFonts.mediumFont.getHeight());
        pauseMenu.bounds.y = (short) ((ScaledCanvas.screenHeight
                - pauseMenu.bounds.height) >> 1);

        // Clearing first keeps repeated calls from adding items twice; the title goes in at index
        // 0, which is why the cursor is reset to 1.
        pauseMenu.clear();
        pauseMenu.addItem(pauseTitle);
        pauseMenu.addItem(buttonContinue);
        pauseMenu.addItem(buttonRestart);
        pauseMenu.addItem(buttonMainMenu);
        pauseMenu.addItem(buttonCheats);

        // The main-menu entry is shown.
        buttonMainMenu.enabled = false;

        pauseMenu.refresh();
        pauseMenu.layout();

        // The restart and quit lists reuse texts 174 and 175 for their two answers and are sized
        // for four small lines plus the title.
        restartTitle.content = new TextLabel(LayoutFonts.mediumFont,
                "" + MultiLingual.get(173) + "");
        buttonRestartNo.content = new TextLabel(LayoutFonts.smallFont,
                "" + MultiLingual.get(174) + "");
        buttonRestartYes.content = new TextLabel(LayoutFonts.smallFont,
                "" + MultiLingual.get(175) + "");

        restartMenu.clear();
        restartMenu.addItem(restartTitle);
        restartMenu.addItem(buttonRestartNo);
        restartMenu.addItem(buttonRestartYes);

        restartMenu.bounds.width = (short) ScaledCanvas.screenWidth;
        restartMenu.bounds.x = 0;
        restartMenu.bounds.height = (short) ((LayoutFonts.smallFont.getHeight()
                * 4)
                + LayoutFonts.mediumFont.getHeight());
        restartMenu.bounds.y = (short) ((ScaledCanvas.screenHeight
                - restartMenu.bounds.height) >> 1);
        restartMenu.refresh();
        restartMenu.layout();

        quitTitle.content = new TextLabel(LayoutFonts.mediumFont,
                "" + MultiLingual.get(9) + "");
        buttonQuitNo.content = new TextLabel(LayoutFonts.smallFont,
                "" + MultiLingual.get(174) + "");
        buttonQuitYes.content = new TextLabel(LayoutFonts.smallFont,
                "" + MultiLingual.get(175) + "");

        quitMenu.clear();
        quitMenu.addItem(quitTitle);
        quitMenu.addItem(buttonQuitNo);
        quitMenu.addItem(buttonQuitYes);

        quitMenu.bounds.width = (short) ScaledCanvas.screenWidth;
        quitMenu.bounds.x = 0;
        quitMenu.bounds.height = (short) ((LayoutFonts.smallFont.getHeight()
                * 4)
                + LayoutFonts.mediumFont.getHeight());
        quitMenu.bounds.y = (short) ((ScaledCanvas.screenHeight
                - quitMenu.bounds.height) >> 1);
        quitMenu.refresh();
        quitMenu.layout();

        // Cheat entries use fixed English labels; the list is sized for eleven small lines plus
        // the title.
        cheatsTitle.content = new TextLabel(LayoutFonts.mediumFont,
                "CHEATS");
        buttonToggleFps.content = new TextLabel(LayoutFonts.smallFont,
                "TOGGLE FPS");
        buttonWinLeg.content = new TextLabel(LayoutFonts.smallFont,
                "WIN LEG");
        buttonWinSet.content = new TextLabel(LayoutFonts.smallFont,
                "WIN SET");
        buttonWinMatch.content = new TextLabel(LayoutFonts.smallFont,
                "WIN MATCH");
        buttonUnlockAll.content = new TextLabel(
                LayoutFonts.smallFont, "UNLOCK ALL TOURNAMENTS");

        cheatMenuLayout.clear();
        cheatMenuLayout.addItem(cheatsTitle);
        cheatMenuLayout.addItem(buttonToggleFps);
        cheatMenuLayout.addItem(buttonWinLeg);
        cheatMenuLayout.addItem(buttonWinSet);
        cheatMenuLayout.addItem(buttonWinMatch);
        cheatMenuLayout.addItem(buttonUnlockAll);

        cheatMenuLayout.bounds.width = (short) ScaledCanvas.screenWidth;
        cheatMenuLayout.bounds.x = 0;
        cheatMenuLayout.bounds.height = (short) ((LayoutFonts.smallFont.getHeight()
                * 11)
                + LayoutFonts.mediumFont.getHeight());
        cheatMenuLayout.bounds.y = (short) ((ScaledCanvas.screenHeight
                - cheatMenuLayout.bounds.height) >> 1);
        cheatMenuLayout.refresh();
        cheatMenuLayout.layout();
    }

    public static Sprite bonusAnim;

    /** Draw being built for the current round. */
    static int[] pendingKeys = null;

    /** Draw of the first round. */
    static int[] firstRoundIds = new int[8];

    /** Draw of the second round. */
    static int[] keyTimes = new int[4];

    /** Draw of the final. */
    static int[] keyCounts = new int[2];

    /**
     * Creates the game mode controllers for the selected mode and resets the
     * match state.
     * 
     * @param turn
     *                  The number of players in the match.
     */
    public final void startNewGame(int turn) {
        System.out.println("NEW GAME");

        // playerOne is a DefaultGameMode in every listed type, and playerTwo's class depends on
        // gameType. An unlisted gameType leaves both objects and freshGameRules as they were.
        if (MainMenuScreen.gameType == 0) {
            playerOne = new DefaultGameMode();
            playerTwo = new CountdownDarts();
            freshGameRules = true;
        } else if (MainMenuScreen.gameType == 1) {
            playerOne = new DefaultGameMode();
            playerTwo = new CountdownDarts();
            freshGameRules = false;
        } else if (MainMenuScreen.gameType == 6) {
            playerOne = new DefaultGameMode();
            playerTwo = new CountdownDarts();
            freshGameRules = true;
        } else if (MainMenuScreen.gameType == 7) {
            playerOne = new DefaultGameMode();
            playerTwo = new CountdownDarts();
            freshGameRules = true;
        } else if (MainMenuScreen.gameType == 2) {
            playerOne = new DefaultGameMode();
            playerTwo = new CricketGameMode();
            freshGameRules = true;
        } else if (MainMenuScreen.gameType == 9) {
            playerOne = new DefaultGameMode();
            playerTwo = new AroundTheClockGameMode();
            freshGameRules = true;
        } else if (MainMenuScreen.gameType == 3) {
            playerOne = new DefaultGameMode();
            playerTwo = new BullseyeGameMode();
            freshGameRules = true;
        } else if (MainMenuScreen.gameType == 4) {
            playerOne = new DefaultGameMode();
            playerTwo = new CricketGame();
            freshGameRules = true;
        }

        // Leg and set counters of all four slots restart; drawPhase is kept, so a tournament
        // continues at its current match.
        zoomedOut = false;
        currentTurn = turn;
        currentRound = 0;
        modeFlag = 0;

        for (int i = 0; i < 4; i++) {
            setsWon[i] = 0;
            legsWon[i] = 0;
        }

        // The pause menu's restart entry is offered again; the pause key sets it by the stage when
        // it opens the menu.
        buttonRestart.enabled = false;

        // Games with freshGameRules start at stage 3; tournament games show the table first,
        // rebuilding the draw for the current match unless the restart entry kept it.
        if (freshGameRules) {
            setState(3);
        } else {
            if (!boardPreshuffled) {
                assignSlots(drawPhase);
            }
            boardPreshuffled = false;
            setState(9);
        }
        Application.collectGarbage();
    }

    /**
     * Builds the tournament draw for the given round and sets the local
     * player's opponent in {@code indices[1]}.
     * 
     * @param mode
     *                  The round: 0 = first round, 1 = second round, 2 = final.
     */
    public final void assignSlots(int mode) {
        // Marks player ids already placed in the first round; 1 means taken.
        int[] available = {0, 0, 0, 0, 0, 0, 0, 0};
        int totalSlots = boardSlots;
        int count = totalSlots;
        int pairedIdx = 0;
        int[] keyMap = null;

        // The first round clears all three draw arrays and seats the local player in a random
        // slot.
        if (mode == 0) {
            for (int z = 0; z < firstRoundIds.length; z++) {
                firstRoundIds[z] = -1;
            }
            for (int z = 0; z < keyTimes.length; z++) {
                keyTimes[z] = -1;
            }
            for (int z = 0; z < keyCounts.length; z++) {
                keyCounts[z] = -1;
            }

            firstPlayerId = randomInRange(0, totalSlots - 1);

            // The partner slot of the pair: slot 5 pairs with 4, slot 2 with 3.
            int adj = firstPlayerId % 2;
            if (adj == 0) {
                pairedSlot = firstPlayerId + 1;
            } else {
                pairedSlot = firstPlayerId - 1;
            }
        }

        // Later rounds hold half as many players: 4 in the second round, 2 in the final.
        if (mode == 1) {
            count = 4;
        }
        if (mode == 2) {
            count = 2;
        }

        pendingKeys = new int[count];

        if (mode == 0) {
            for (int z = 0; z < count; z++) {
                pendingKeys[z] = -1;
            }

            // The opponent's first draw starts at the local player's slot and runs to the last
            // slot; if it hits the local player's own index, it is redrawn from 0 up to the last
            // slot until it differs.
            indices[1] = randomInRange(firstPlayerId, boardSlots - 1);
            // Redraws until the opponent id differs from the local player's.
            while (indices[1] == indices[0]) {
                indices[1] = randomInRange(0, boardSlots - 1);
            }

            // Seats the local player and the opponent in the same pair: with firstPlayerId 5 they
            // go into slots 5 and 4.
            pendingKeys[firstPlayerId] = indices[0];
            pendingKeys[pairedSlot] = indices[1];

            available[indices[0]] = 1;
            available[indices[1]] = 1;

            // Fills each remaining slot with an unused id; pickRandomFreeSlot draws ids below
            // pendingKeys.length, so the first round uses ids 0 to 7.
            for (int z = 0; z < count; z++) {
                if (pendingKeys[z] < 0) {
                    pendingKeys[z] = pickRandomFreeSlot(pendingKeys,
                            available);
                }
            }

            for (int z = 0; z < count; z++) {
                firstRoundIds[z] = pendingKeys[z];
            }
        } else if ((mode == 1) || (mode == 2)) {
            for (int z = 0; z < count; z++) {
                pendingKeys[z] = -1;
            }

            if (mode == 1) {
                keyMap = firstRoundIds;
            }
            if (mode == 2) {
                keyMap = keyTimes;
            }

            // Each new slot takes one member of a pair from the previous round, keeping the local
            // player whenever they were in that pair.
            for (int z = 0; z < count; z++) {
                pendingKeys[z] = pickOpponentSlot(z, keyMap);
            }

            // The opponent is the other member of the local player's pair: with 3, 2, 7, 1 and the
            // local id 2 in slot 1, indices[1] becomes 3. If the local id is absent, indices[1]
            // keeps its value.
            for (int z = 0; z < count; z++) {
                if (pendingKeys[z] == indices[0]) {
                    int adj = z % 2;
                    if (adj == 0) {
                        indices[1] = pendingKeys[z + 1];
                    } else {
                        indices[1] = pendingKeys[z - 1];
                    }
                }
            }

            // Stores the round so the next call and drawBracket can read it.
            if (mode == 1) {
                for (int z = 0; z < count; z++) {
                    keyTimes[z] = pendingKeys[z];
                }
            }
            if (mode == 2) {
                for (int z = 0; z < count; z++) {
                    keyCounts[z] = pendingKeys[z];
                }
            }
        }
    }

    /**
     * Picks who advances from one pair of the previous round's draw: the local
     * player if they were in that pair, otherwise one of the pair at random.
     * 
     * @param index The slot (0-3) in the new draw.
     * @param keyMap The previous round's draw.
     * @return The chosen player, or -1 for an index outside 0-3.
     */
    public static final int pickOpponentSlot(int index, int[] keyMap) {
        int result = -1;

        // Case n reads entries 2n and 2n + 1 of keyMap, so index 2 looks at 4 and 5. The final
        // calls only 0 and 1, which need just the first four entries.
        switch (index) {
            case 0:
                if ((keyMap[0] != indices[0]) && (keyMap[1] != indices[0])) {
                    result = keyMap[randomInRange(0, 1)];
                } else {
                    result = indices[0];
                }
                break;
            case 1:
                if ((keyMap[2] != indices[0]) && (keyMap[3] != indices[0])) {
                    result = keyMap[randomInRange(0, 1) + 2];
                } else {
                    result = indices[0];
                }
                break;
            case 2:
                if ((keyMap[4] != indices[0]) && (keyMap[5] != indices[0])) {
                    result = keyMap[randomInRange(0, 1) + 4];
                } else {
                    result = indices[0];
                }
                break;
            case 3:
                if ((keyMap[6] != indices[0]) && (keyMap[7] != indices[0])) {
                    result = keyMap[randomInRange(0, 1) + 6];
                } else {
                    result = indices[0];
                }
                break;
        }

        return result;
    }

    /**
     * Draws a random index that is not yet marked in {@code claimedIndices},
     * marks it and returns it.
     * 
     * @param pendingKeys The draw being built; its length bounds the index.
     * @param claimedIndices Entries set to 1 are already taken.
     * @return The chosen index.
     */
    public static final int pickRandomFreeSlot(int[] pendingKeys,
            int[] claimedIndices) {
        int result = -1;

        // Redraws until an unmarked index comes up, so at least one of the first
        // pendingKeys.length entries must be unmarked or the loop does not end.
        while (result < 0) {
            result = randomInRange(0, pendingKeys.length - 1);
            if (claimedIndices[result] == 1) {
                result = -1;
            }
        }

        claimedIndices[result] = 1;

        return result;
    }

    /**
     * @return {@code true} if the screen is in stage 4.
     */
    public final boolean isInActiveGame() {
        if (stage == 4) {
            return true;
        }
        return false;
    }

    /**
     * @return {@code true} if the pause menu may be opened, {@code false} otherwise.
     */
    public final boolean canOpenMenu() {
        // No game object means no menu. With freshGameRules the menu closes once playerTwo reaches
        // state 5; tournament games block it in stage 8 and in stage 7 when phase is 1. saveState
        // uses the same test to decide whether to write the game.
        if (playerTwo == null) {
            return false;
        }

        if (freshGameRules) {
            if (playerTwo.state == 5) {
                return false;
            }
            return true;
        }

        if (stage == 8) {
            return false;
        }
        if (stage == 7 && phase == 1) {
            return false;
        }

        return true;
    }

    /**
     * Restarts the music.
     */
    public final void playMenuMusic() {
        // Stops channel 0 and enables channels 0 and 1; no track is started here.
        SoundBank.stop(0);
        SoundBank.enableChannel(0, true);
        SoundBank.enableChannel(1, true);
    }

    public final void onResume() {
    }

    /**
     * Restores the sprite sheets in use.
     */
    public final void stopAnimations() {
        // Reloads what startAnimations released; stage 9 shows only the table, so it skips the
        // player, board and darts sheets. An exception is printed and skips the remaining reloads.
        try {
            backgroundAnim.reloadAll();
            if (stage != 9) {
                int totalPlayers = 2;
                if (currentTurn > 1) {
                    totalPlayers = currentTurn;
                }
                for (int i = 0; i < totalPlayers; i++) {
                    if (playerAnims[i] != null) {
                        playerAnims[i].reloadAll();
                    }
                }
                loadDartboard();
                dartboardAnim.reloadAll();
            }
            fadesSheet.reloadAll();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Releases the sprite sheets and sprites of the screen.
     */
    public final void startAnimations() {
        // Releases the game's sheets and images; an exception is printed and skips the remaining
        // releases.
        try {
            backgroundAnim.releaseAll();
            boardAnim.releaseAll();
            pubBoardAnim.releaseAll();
            imageBackground.releaseAll();
            imageMatchup.releaseAll();

            if (bonusAnim != null) {
                bonusAnim.releaseImages();
            }
            if (pubBackgroundSprite != null) {
                pubBackgroundSprite.releaseImages();
            }

            int totalPlayers = 2;
            if (currentTurn > 1) {
                totalPlayers = currentTurn;
            }

            for (int i = 0; i < totalPlayers; i++) {
                if (playerAnims[i] != null) {
                    playerAnims[i].releaseAll();
                }
            }

            dartboardAnim.releaseAll();
            fadesSheet.releaseAll();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Loads the sprite sheet and sprites of each seated player.
     */
    /** A dart has landed: the impact sound. */
    public static final void dartLanded() {
        // Enables channel 1 before playing sound 1 on it once.
        SoundBank.enableChannel(1, true);
        SoundBank.play(1, 1, false, 1, 100);
    }

    /**
     * Creates a new sheet for each seated player, at least two; with gameType 1 the old sheet in
     * slot 1 is released first, since assignSlots can put a different opponent there. displayNames
     * and indices must be set.
     */
    public static final void loadPlayerAnims() {
        int totalPlayers = 2;
        if (currentTurn > 1) {
            totalPlayers = currentTurn;
        }

        System.out.println(
                "total players" + totalPlayers);
        for (int i = 0; i < totalPlayers; i++) {
            if (MainMenuScreen.gameType == 1 && i == 1) {
                if (playerAnims[i] != null) {
                    playerAnims[i].releaseAll();
                }
            }
            playerAnims[i] = new SpriteSheet(
                    "/" + displayNames[indices[i]].toLowerCase()
                            + ".is",
                    true);
            leftFrames[i] = playerAnims[i].getSprite("face-celebration");
            centerFrames[i] = playerAnims[i].getSprite("face-neutral");
            centerHitFrames[i] = playerAnims[i].getSprite("face-glance");
            boardSprites[i] = playerAnims[i].getSprite("face-blink");
            missFrames[i] = playerAnims[i].getSprite("face-smirk");
            arrowFrames[i] = playerAnims[i].getSprite("body");
            digitSprites[i] = playerAnims[i].getSprite("shirt-aim");
            iconSprites[i] = playerAnims[i].getSprite("shirt-throw");
        }
    }

    /**
     * Picks the background sprite for {@link Player#backgroundIndex} and
     * restarts the music.
     */
    public final void selectBackground() {
        // Venues outside 0 to 3 keep the previous background; playMenuMusic follows in every case.
        if (MainMenuScreen.venue == 0) {
            activeBackground = MainMenuScreen.euroBanner;
        } else if (MainMenuScreen.venue == 1) {
            activeBackground = MainMenuScreen.premierBanner;
        } else if (MainMenuScreen.venue == 2) {
            activeBackground = MainMenuScreen.vegasBanner;
        } else if (MainMenuScreen.venue == 3) {
            activeBackground = MainMenuScreen.sponsorBanner;
        }
        playMenuMusic();
    }

    /**
     * Showing the screen calls startAnimations, which releases the game sheets.
     */
    public final void onShow() {
        startAnimations();
    }

    /**
     * Per-frame update: drives the open menu while paused, opens the pause
     * menu, handles the pause toggle and advances the game.
     */
    public final void update() {
        // PAUSED STATE
        if (paused) {
            // While paused only the open menu is updated; counter, the blink timer and the stage
            // logic stay frozen.
            if (cheatsShown) {
                cheatMenuLayout.update();
            } else if (restartAsked) {
                restartMenu.update();
            } else if (quitAsked) {
                quitMenu.update();
            } else {
                pauseMenu.update();
            }
            return;
        }

        // CHECK PAUSE BUTTON
        if (InputState.isKeyPressed(32768) && (stage != 0)
                && (stage != 1) && (playerTwo.isGameOver != true)
                && (stage != 9)) {
            // The pause key is ignored in stages 0, 1 and 9 and once playerTwo's game is over.
            // Pausing stops channel 0 and resets the pause menu's entries and cursor the same way
            // setState does.
            SoundBank.stop(0);
            paused = true;
            // The cheat entry is left out until the cheat code is entered.
            buttonCheats.enabled = !ScaledCanvas.cheatEnabled;
            if (stage != 4) {
                buttonRestart.enabled = true;
            } else {
                buttonRestart.enabled = false;
            }
            pauseMenu.selectedIndex = 1;
            pauseMenu.refresh();
            GameApp.refresh();
        }

        // elapsedFrames 1 matches stage 3's sub-stage where playerOne plays, and stage 1's second
        // sub-stage; stage 4 uses playerTwo. The key cancels the accuracy ring while throwPhase is
        // 1, otherwise toggles the zoomed view when isPlayerTurn() is false and canThrow() is
        // true.
        if (elapsedFrames == 1) {
            if (InputState.isKeyPressed(65536)) {
                if (playerOne.throwPhase == 1) {
                    playerOne.resetRing(false);
                    playerOne.throwPhase = 0;
                    goingToAccuracy = false;
                    aimLocked = false;
                } else if ((playerOne.isPlayerTurn() != true)
                        && (playerOne.canThrow())) {
                    zoomedOut = !zoomedOut;
                }
            }
            // While zoomed, the frame ends here, so counter and the stage timers stop.
            if (zoomedOut) {
                return;
            }
        } else if (stage == 4) {
            if (InputState.isKeyPressed(65536)) {
                if (playerTwo.throwPhase == 1) {
                    playerTwo.resetRing(false);
                    playerTwo.throwPhase = 0;
                    goingToAccuracy = false;
                    aimLocked = false;
                } else if ((playerTwo.isPlayerTurn() != true)
                        && (playerTwo.canThrow())) {
                    zoomedOut = !zoomedOut;
                }
            }
            if (zoomedOut) {
                return;
            }
        }

        // GENERAL UPDATE
        counter += Application.frameUnits;

        // Once the last blink window has ended, the next starts 0.25 to 6.0 after the current
        // counter and lasts 0.01 to 0.1: at counter 10.0 it starts between 10.25 and 16.0.
        if ((highlightStart + highlightLength) <= counter) {
            highlightStart = counter + randomInRange(HIGHLIGHT_DELAY_MIN, HIGHLIGHT_DELAY_MAX);
            highlightLength = randomInRange(HIGHLIGHT_LENGTH_MIN, HIGHLIGHT_LENGTH_MAX);
        }

        // Advances the stage logic by the same frame time that advanced counter.
        update(Application.frameUnits);
    }


	/**
	 * Centers the text on x: the local bottomY holds the left edge, x minus half the width. With
	 * backgrounded, a filled box one pixel wider on each side and an outline are drawn behind the
	 * text.
	 */
	public static final void drawCenteredLabel(Graphics g, Font tr, String message, int x, int y,
			boolean backgrounded, int backgroundColor) {
		short width = tr.stringWidth(message);
		int bottomY = x - (width >> 1);
		if (backgrounded) {
			short height = tr.getHeight();
			g.setColor(backgroundColor);
			g.fillRect(bottomY - 1, y, width + 3, height);
			g.setColor(0);
			g.drawRect(bottomY - 1, y - 1, width + 2, height);
		}
		tr.drawString(g, message, (short) bottomY, (short) y, font);
    }

	public static final void drawCenteredText(Graphics g, Font textRenderer, String message, int x, int y) {
		short width = textRenderer.stringWidth(message);
		// Adds x to the screen-centered position: a 100-pixel text on a 240 screen with x 0 starts
		// at 70.
		int bottomY = (x + (ScaledCanvas.screenWidth - width >> 1));
		textRenderer.drawString(g, message, (short) bottomY, (short) y, font);
    }

	/**
	 * Reloads the sheet if leftSprite's first image was released, then starts focusIndex one
	 * sprite width left of zero.
	 */
	public final void prepareScroll() {
		if (leftSprite.images[0] == null) {
			imageBackground.reloadAll();
		}
		if (leftSprite != null) {
			focusIndex = -(leftSprite.getWidth2(0) < 0 ? -(-leftSprite.getWidth2(0) << 16)
					: leftSprite.getWidth2(0) << 16);
		}
	}

	/**
	 * Lays out the text once with the old bounds, then sets the panel to full width and a scaled
	 * 56 high just above the soft-key bar, refills the text and lays out the whole box.
	 */
	public final void layoutMessage(String message) {
		messageBox.text.clear();
		messageBox.text.addLine(LayoutFonts.smallFont, message);
		messageBox.text.layout();
		messageBox.text.align = 3;
		messageBox.bounds.width = (short) ScaledCanvas.screenWidth;
		messageBox.bounds.height = (short) ScaledCanvas.toScreenY(56);
		messageBox.bounds.x = 0;
		messageBox.bounds.y = (short) (ScaledCanvas.screenHeight - MainMenuScreen.barSprite.getHeight2(0) - messageBox.bounds.height);
		messageBox.text.clear();
		messageBox.text.addLine(LayoutFonts.smallFont, message);
		messageBox.layout();
	}

	/**
	 * Draws the backdrop, leftSprite above the panel and the panel itself with its gradient and
	 * white edges; frame picks leftSprite's frame.
	 */
	private void drawScrollPanel(Graphics g, int frame) {
		int outerColor = 16777215;
		int fillColor = 12657443;
		int borderColor = 6422528;
		if (leftSprite != null) {
			g.drawImage(backgroundImage, 0, 0, 20);
			// target position in 16.16 fixed point; focusIndex eases halfway towards it each frame
			int targetX = ((ScaledCanvas.screenWidth - leftSprite.getWidth2(frame) >> 1) < 0
					? -(-(ScaledCanvas.screenWidth - leftSprite.getWidth2(frame) >> 1) << 16)
					: ScaledCanvas.screenWidth - leftSprite.getWidth2(frame) >> 1 << 16) + 1966080;
			// Moves focusIndex half the remaining distance toward the target each call: from
			// -100.0 toward 100.0 it goes to 0, then 50, then 75. The target is the centered
			// position plus 30 pixels (1966080 in 16.16).
			focusIndex += (((targetX - focusIndex ^ 32768L) & 134217728) != 0L
					? -(int) ((long) (-(targetX - focusIndex) * 32768L) >> 16)
					: (int) ((long) ((targetX - focusIndex) * 32768L) >> 16));
			// Resets the clip to a region twice the screen size when an earlier draw left a clip,
			// so the sprite is not cut.
			if (Sprite.clipDirty) {
				g.setClip(0, 0, ScaledCanvas.screenWidth * 2, ScaledCanvas.screenHeight * 2);
				Sprite.clipDirty = false;
			}
			// The sprite sits at the right edge with its bottom on the panel's top.
			leftSprite.draw(g, frame, ScaledCanvas.screenWidth - leftSprite.getWidth2(frame),
					messageBox.bounds.y - leftSprite.getHeight2(frame));
		}
		// Gradient fill behind the panel, then the text, then white bars two pixels high along the
		// panel's top and bottom edges.
		GraphicsUtil.drawGradient(g, messageBox.bounds.x, messageBox.bounds.y, messageBox.bounds.width, messageBox.bounds.height, fillColor,
				borderColor, 0);
		messageBox.paint(g);
		g.setColor(outerColor);
		g.fillRect(messageBox.bounds.x, messageBox.bounds.y - 2, messageBox.bounds.width, 2);
		g.fillRect(messageBox.bounds.x, messageBox.bounds.y + messageBox.bounds.height - 2, messageBox.bounds.width, 2);
    }

	/**
	 * Layers one player's figure at a single anchor: body, arm, shirt, face, arm pose, and then
	 * the blink or smirk face.
	 */
	public static final void drawStack(Graphics g, int slot, int mode, int baseFrame, int partA, int partB, boolean bright,
			int flashValue) {
		// baseFrame and partA are the figure's anchor: it is drawn 80 scaled pixels left of
		// baseFrame and one throwing-arm height above partA.
		int drawX = baseFrame
				- ScaledCanvas.toScreenX(80);
		int drawY = partA
				- dartFrame.getHeight2(0);
		if (arrowFrames[slot] != null) {
			// The body frames are drawn in order, then the arm-left sprite.
			for (int i = 0; i < arrowFrames[slot].frameCount; ++i) {
				arrowFrames[slot].draw(g, i, drawX, drawY);
			}
			armLeft.draw(g, 0, drawX, drawY);
			Sprite missSprite = null;
			Sprite boardSprite = null;
			Sprite topSprite;
			Sprite frameSprite;
			Sprite armSprite;
			// mode 0 is neutral with blinking, 1 celebration, 2 aiming with a glance when bright
			// is set or blinking otherwise, and any other value throwing with the smirk face.
			if (mode == 0) {
				topSprite = digitSprites[slot];
				frameSprite = centerFrames[slot];
				armSprite = armNeutral;
				boardSprite = boardSprites[slot];
			} else if (mode == 1) {
				topSprite = iconSprites[slot];
				frameSprite = leftFrames[slot];
				armSprite = brightFrame;
			} else if (mode == 2) {
				topSprite = digitSprites[slot];
				if (bright) {
					frameSprite = centerHitFrames[slot];
				} else {
					frameSprite = centerFrames[slot];
					boardSprite = boardSprites[slot];
				}
				armSprite = aimingArm;
			} else {
				topSprite = iconSprites[slot];
				frameSprite = centerFrames[slot];
				armSprite = dartFrame;
				missSprite = missFrames[slot];
			}
			// partB picks the shirt and arm frames and flashValue the face frame; each is clamped
			// to its sprite's frame range.
			topSprite.draw(g, (partB < 0 ? 0 : (partB > topSprite.frameCount - 1 ? topSprite.frameCount - 1 : partB)),
					drawX, drawY);
			frameSprite.draw(g, (flashValue < 0 ? 0 : (flashValue > frameSprite.frameCount - 1 ? frameSprite.frameCount - 1 : flashValue)),
					drawX, drawY);
			armSprite.draw(g, (partB < 0 ? 0 : (partB > armSprite.frameCount - 1 ? armSprite.frameCount - 1 : partB)),
					drawX, drawY);
			if (boardSprite != null) {
				// The blink face is drawn only inside the blink window; outside it the smirk is
				// drawn when the mode set one, and modes 0 and 2 add nothing.
				if (GameScreen.counter >= highlightStart && GameScreen.counter <= highlightStart + highlightLength) {
					boardSprite.draw(g, (partB < 0 ? 0
							: (partB > boardSprite.frameCount - 1 ? boardSprite.frameCount - 1 : partB)), drawX, drawY);
				} else if (missSprite != null) {
					missSprite.draw(g, 0, drawX, drawY);
				}
			} else if (missSprite != null) {
				missSprite.draw(g, 0, drawX, drawY);
			}
        }
    }

	public static final void tileFill(Graphics g, Sprite tile, int frame, int x, int y, int width, int height, int colorUnused) {
		ScaledCanvas.pushClip(x, y, width, height);
		// One extra tile per row and column covers the remainder and the pushed clip trims the
		// overflow: width 240 with 64-pixel tiles draws 4 columns, 256 pixels, cut to 240.
		int columns = width / tile.getWidth2(frame) + 1;
		int rows = height / tile.getHeight2(frame) + 1;
		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < columns; ++col) {
				tile.draw(g, frame, x + col * tile.getWidth2(frame), y + row * tile.getHeight2(frame));
			}
		}
		ScaledCanvas.popClip();
	}

	/**
	 * Draws a throwing stage in four clipped bands: the header with the message, dartsArea with
	 * the dart view or the zoomed board, rectLeft with the board side, and activeRect; state
	 * supplies the dart and board drawing.
	 */
	public final void render(Graphics g, BaseDarts state) {
		// The layout eases only while playing, so pause and the zoomed view freeze the bands.
		if (!paused && !zoomedOut) {
			updateLayout();
		}
		ScaledCanvas.pushClip(rectTop);
		// Header: tiled background, then the scrolling message or the pause or zoom text, then a
		// two-line border along its bottom.
		tileFill(g, barFrame, 0, 0, 0, ScaledCanvas.screenWidth, barFrame.getHeight2(0), 0);
		if (!paused && !zoomedOut) {
			if (isMessageShown()) {
				int textY = barFrame.getHeight2(0)
						- LayoutFonts.smallFont.getHeight() >> 1;
				// elapsed fraction of the message time, 16.16 fixed point
				int progress = (int) (((long) (counter - messageStartTime) << 16)
						/ (maxValue - messageStartTime));
				// progress is the elapsed share of the message time in 16.16. Mode 0 moves the
				// label from the right edge until it is fully past the left edge: with a 240
				// screen, a 60-pixel label and progress 0.5 it is at x 90.
				if (messageFlags == 0) {
					short w = LayoutFonts.smallFont.stringWidth(label);
					int startX = (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
							: ScaledCanvas.screenWidth << 16);
					int endX = (-w < 0 ? -(-(-w) << 16) : -w << 16);
					int currentX = startX + ((((progress ^ endX - startX) & 134217728) != 0L
							? -(int) ((long) (-progress * (long) (endX - startX)) >> 16)
							: (int) ((long) (progress * (long) (endX - startX)) >> 16)));
					currentX = (currentX < 0 ? -(-currentX >> 16) : currentX >> 16);
					LayoutFonts.smallFont.drawString(g, label, currentX, textY, font);
				} else if (messageFlags == 1) {
					int fixedCount = messageLineCount < 0 ? -(-messageLineCount << 16) : messageLineCount << 16;
					int scaledCount = ((fixedCount ^ progress) & 134217728) != 0L
									? -(int) ((long) (-fixedCount * (long) progress)
											>> 16)
									: (int) ((long) (fixedCount * (long) progress)
											>> 16);
					int currentLine = (scaledCount < 0 ? -(-scaledCount >> 16) : scaledCount >> 16);
					if (currentLine < messageLineCount) {
						short lineWidth = LayoutFonts.smallFont.stringWidth(labels[currentLine]);
						if (MainMenuScreen.arrowBlink) {
							int lineX = (ScaledCanvas.screenWidth - lineWidth
									>> 1);
							LayoutFonts.smallFont.drawString(g, labels[currentLine], lineX, textY, font);
                        }
                    }
                }
				// The message ends on the first frame where counter has passed maxValue.
				if (maxValue < counter) {
					GameScreen.hideMessage();
                }
			}
		} else {
			String pauseText;
			// Paused shows text 121 and the zoomed view text 122, centered in the header.
			if (paused) {
				pauseText = "" + MultiLingual.get(121) + "";
			} else {
				pauseText = "" + MultiLingual.get(122) + "";
			}
			LayoutFonts.smallFont.stringWidth(pauseText);
			int pauseX = (ScaledCanvas.screenWidth - LayoutFonts.smallFont.stringWidth(pauseText)
					>> 1);
			int pauseY = barFrame.getHeight2(0)
					- LayoutFonts.smallFont.getHeight() >> 1;
			LayoutFonts.smallFont.drawString(g, pauseText, pauseX, pauseY, font);
        }
		// Restores the full clip from ScaledCanvas.clipRect and marks it so the next sprite draw
		// resets it.
		g.setClip(ScaledCanvas.clipRect.x, ScaledCanvas.clipRect.y, ScaledCanvas.clipRect.width,
				ScaledCanvas.clipRect.height);
		Sprite.clipDirty = true;
		g.setColor(14540253);
		g.drawLine(rectTop.x, rectTop.y + rectTop.height - 1, rectTop.x + rectTop.width,
				rectTop.y + rectTop.height - 1);
		g.setColor(0);
		g.drawLine(rectTop.x, rectTop.y + rectTop.height - 2, rectTop.x + rectTop.width,
				rectTop.y + rectTop.height - 2);
		ScaledCanvas.popClip();
		ScaledCanvas.pushClip(dartsArea);
		// Zoomed view: the backing is tiled over an area the size of dartsArea plus the board,
		// centered on dartsArea, then the whole board is drawn; the pub board is raised 32 scaled
		// pixels with more than two players.
		if (zoomedOut) {
			int rotation = 0;
			if (currentTurn > 2) {
				rotation = ScaledCanvas.toScreenY(32);
            }
			int centerX = dartsArea.x + dartsArea.width / 2;
			int centerY = dartsArea.y + dartsArea.height / 2;
			int bgWidth = dartboardImage.getWidth2(1) + dartsArea.width;
			int bgHeight = dartboardImage.getHeight2(1) + dartsArea.height;
			int offsetX = 0;
			int offsetY = 0;
			if (MainMenuScreen.gameType != 1) {
				GameScreen.tileFill(g, dartIcon, 4, centerX - bgWidth / 2, centerY - bgHeight / 2, bgWidth,
						bgHeight, GameScreen.colors[MainMenuScreen.venue]);
				bubble.draw(g, 1, offsetX, offsetY - rotation);
			} else {
				GameScreen.tileFill(g, dartIcon, MainMenuScreen.venue, centerX - bgWidth / 2, centerY - bgHeight / 2,
						bgWidth, bgHeight, GameScreen.colors[MainMenuScreen.venue]);
				dartboardImage.draw(g, 1, offsetX, ScaledCanvas.toScreenY(70));
            }
		} else {
			// Normal view: the BaseDarts draws its dart view centered in dartsArea, two pixels up.
			state.drawDart(g, dartsArea.x + dartsArea.width / 2, dartsArea.y + dartsArea.height / 2 - 2);
        }
		ScaledCanvas.popClip();
		ScaledCanvas.pushClip(rectLeft);
		// The board side is drawn with its base on rectLeft's bottom, 80 scaled pixels right of
		// the position that centers the throwing arm in rectLeft.
		state.drawBoard(g,
				rectLeft.x + ScaledCanvas.toScreenX(
						80)
						+ (rectLeft.width - GameScreen.dartFrame.getWidth2(0)) / 2,
				rectLeft.y + rectLeft.height);
		g.setClip(ScaledCanvas.clipRect.x, ScaledCanvas.clipRect.y, ScaledCanvas.clipRect.width,
				ScaledCanvas.clipRect.height);
		Sprite.clipDirty = true;
		// A two-pixel separator is drawn only when rectLeft does not start at the left edge.
		if (rectLeft.x > 0) {
			g.setColor(0);
			g.drawLine(rectLeft.x, rectLeft.y, rectLeft.x, rectLeft.y + rectLeft.height);
			g.drawLine(rectLeft.x + 1, rectLeft.y, rectLeft.x + 1, rectLeft.y + rectLeft.height);
        }
		ScaledCanvas.popClip();
        if (Sprite.clipDirty) {
			g.setClip(0, 0, ScaledCanvas.screenWidth * 2, ScaledCanvas.screenHeight * 2);
			Sprite.clipDirty = false;
        }
		// The fill is twice activeRect's height, but the pushed clip keeps it inside the
		// rectangle; a light and a dark line then mark its top.
		ScaledCanvas.pushClip(activeRect);
		g.setColor(2621440);
		g.fillRect(activeRect.x, activeRect.y, activeRect.width, activeRect.height * 2);
		g.setClip(ScaledCanvas.clipRect.x, ScaledCanvas.clipRect.y, ScaledCanvas.clipRect.width,
				ScaledCanvas.clipRect.height);
		Sprite.clipDirty = true;
		g.setColor(14540253);
		g.drawLine(activeRect.x, activeRect.y, activeRect.x + activeRect.width, activeRect.y);
		g.setColor(0);
		g.drawLine(activeRect.x, activeRect.y + 1, activeRect.x + activeRect.width, activeRect.y + 1);
		ScaledCanvas.popClip();
		// playerTwo paints the scene in every stage that uses render, stage 3 included.
		playerTwo.paintScene(g);
    }

	

    /**
     * Draws the spinning wheel background
     * @param g
     */
    public final void drawWheel(Graphics g, 
    		                     int elapsed, 
    		                     boolean loading)
    {
    	// Set after the clip is pushed, so the catch block pops it only if it was pushed.
    	boolean clipPushed = false;
    	try
    	{    		
    		// Draw the background image first
    		g.drawImage(backgroundImage,
					    0, 0,
					    Graphics.TOP | Graphics.LEFT);

	        //Fixed point math
			int frameCount = (centerSprite.frameCount < 0) ? -(-centerSprite.frameCount << 16) : (centerSprite.frameCount << 16);
			// position is frameCount times elapsed in 16.16: with 4 frames and elapsed 0.6 it is
			// 2.4, giving sprite 2, next sprite 3 and a fraction of 0.4.
			int position = (((frameCount ^ elapsed) & 0x08000000) != 0) ?
			               -((int) (((long) -frameCount * elapsed) >> 16)) :
			               (int) (((long) frameCount * elapsed) >> 16);
			int spriteNumber = (position < 0) ? -(-position >> 16) : (position >> 16);
			
			// Fractional part between this sprite and the next one
			int fraction = position - ((spriteNumber < 0) ? -(-spriteNumber << 16) : (spriteNumber << 16));
			
			// Get the next sprite number
			int spriteNumber1 = spriteNumber + 1;
			
			// Make sure the sprite numbers don't roll over -
			// If they do go past the end then clamp them
			spriteNumber = (spriteNumber < 0) ? 0 : (spriteNumber > centerSprite.frameCount - 0x00000001) ? centerSprite.frameCount - 0x00000001 : spriteNumber;
			// Both indices are clamped to the last frame, so at elapsed 1.0 the current and next
			// frame are the same.
			spriteNumber1 = (spriteNumber1 < 0) ? 0 : (spriteNumber1 > centerSprite.frameCount - 0x00000001) ? centerSprite.frameCount - 0x00000001 : spriteNumber1;
			
			// Get the y co-ordinate of the sprite
			int y = (ScaledCanvas.screenHeight - 
					 centerSprite.getHeight2(spriteNumber)) / 2;
			// The montage is centered vertically and then raised 50 scaled pixels.
			y -= ScaledCanvas.toScreenX(50);
			
			// While loading every sprite is drawn
			if(loading == true)
			{
				// The center sprite
				centerSprite.draw(g,
				               spriteNumber,
                               (ScaledCanvas.screenWidth - 
        	                    centerSprite.getWidth2(spriteNumber)) / 2,
                               y);
				
			}
			else
			{
				// Otherwise the last two sprites are skipped
				if(spriteNumber < centerSprite.frameCount - 2)
				{
					// The center sprite
					centerSprite.draw(g,
					               spriteNumber,
                                   (ScaledCanvas.screenWidth - 
        	                        centerSprite.getWidth2(spriteNumber)) / 2,
                                   y);
				}
			}
								
			// Half of the fraction
			int halfFraction = (((0x8000 ^ fraction) & 0x08000000) != 0) ?
			                   -((int) ((-32768L * fraction) >> 16)) :
			                   (int) ((32768L * fraction) >> 16);
			
			// Get the width and height of the sprite
			int frameWidth = centerSprite.getWidth2(spriteNumber);
			// The next frame shows through a centered box of the current frame's size times
			// fraction; spriteWidth is half that width, so at fraction 0.4 a 100-pixel frame gives
			// a box 40 wide.
			int frameHeight = centerSprite.getHeight2(spriteNumber);
			int widthFixed = (frameWidth < 0) ? -(-frameWidth << 16) : (frameWidth << 16);
			int heightFixed = (frameHeight < 0) ? -(-frameHeight << 16) : (frameHeight << 16);
			int spriteWidth = (((widthFixed ^ halfFraction) & 0x08000000) != 0) ?
			                  -((int) (((long) -widthFixed * halfFraction) >> 16)) :
			                  (int) (((long) widthFixed * halfFraction) >> 16);
			int spriteHeight = (((heightFixed ^ halfFraction) & 0x08000000) != 0) ?
			                   -((int) (((long) -heightFixed * halfFraction) >> 16)) :
			                   (int) (((long) heightFixed * halfFraction) >> 16);
			
			spriteWidth = (spriteWidth < 0) ? -(-spriteWidth >> 16) : (spriteWidth >> 16);
			spriteHeight = (spriteHeight < 0) ? -(-spriteHeight >> 16) : (spriteHeight >> 16);
			
			// Restrict drawing to the area that grows with the fraction
			ScaledCanvas.pushClip((ScaledCanvas.screenWidth / 2) - spriteWidth,
					  y + ((centerSprite.getHeight2(spriteNumber) / 2) - spriteHeight),
                      spriteWidth << 1, spriteHeight << 1);
			clipPushed = true;

	    	if(loading == true)
	    	{
				// The next sprite in the list
				centerSprite.draw(g,
				               spriteNumber1,
                               (ScaledCanvas.screenWidth - 
        		                centerSprite.getWidth2(spriteNumber1)) / 2,
        		               y);
	    	}
	    	else
	    	{
				// Otherwise the last two sprites are skipped
				if(spriteNumber1 < centerSprite.frameCount - 2)
				{
					// The next sprite in the list
					centerSprite.draw(g,
					               spriteNumber1,
	                               (ScaledCanvas.screenWidth - 
	        		                centerSprite.getWidth2(spriteNumber1)) / 2,
	                               y);
				}
	    	}
    		
    		// Restore the clip
			ScaledCanvas.popClip();
    	}
    	catch (Exception e)
    	{
    		// Any exception skips the rest of the frame; a clip pushed above is popped.
    		e.printStackTrace();
    		if (clipPushed)
    			ScaledCanvas.popClip();
    	}
    }
    
	/**
	 * Highlights an icon if it's time has come
	 * @param g
	 * @param i
	 * @param x
	 * @param period
	 */
	public final void drawHighlight(Graphics g, com.dorbeno.j2me.lib.gfx.Sprite i, int x, int period)
	{
		// Don't do anything if paused
		if(paused == true)
		{
			return;
		}
		// Only draw if inside the period
		if((elapsed > x) && (elapsed < x + period))
		{
			// How far are we into the period (from 0 to 1);
			int timeRatio = (int) (((long) (elapsed - x) << 16) / period);
			
			// timeRatio is the position in the window in 16.16. The first half ramps the level
			// from 0 to 1 and the second half back to 0, so ratio 0.25 gives 0.5. The frame is the
			// level times half the frame count plus one: 8 frames at level 0.5 give frame 2, tiled
			// over the whole screen.
			int heightStart1;
			
			int scale;
			
			// Work out whether we are turning on or off to get
			// the scale
			if(timeRatio < 0x8000)
			{
				scale = (((timeRatio ^ 0x20000) & 0x08000000) != 0) ?
				        -((int) ((-timeRatio * 131072L) >> 16)) :
				        (int) ((timeRatio * 131072L) >> 16);
				heightStart1 = (scale < 0) ? 0 : (scale > 0x10000) ? 0x10000 : scale;
			}
			else
			{
				scale = 65536 - ((((timeRatio - 0x8000) ^ 0x20000) & 0x08000000) != 0 ?
				        -((int) (((-timeRatio - 0x8000) * 131072L) >> 16)) :
				        (int) (((timeRatio - 0x8000) * 131072L) >> 16));
				heightStart1 = (scale < 0) ? 0 : (scale > 0x10000) ? 0x10000 : scale;
			}
						
			// Scale half the frame count
			int halfFrames = (i.frameCount / 2) + 1;
			int halfFixed = (halfFrames < 0) ? -(-halfFrames << 16) : (halfFrames << 16);
			int halfHeight = (((heightStart1 ^ halfFixed) & 0x08000000) != 0) ?
			                 -((int) (((long) -heightStart1 * halfFixed) >> 16)) :
			                 (int) (((long) heightStart1 * halfFixed) >> 16);
			
			// Work out the sprite frame
			int spriteFrame = (halfHeight < 0) ? -(-halfHeight >> 16) : (halfHeight >> 16);

			// Make sure it doesn't go out of range
			spriteFrame = (spriteFrame < 0) ? 0 : (spriteFrame > i.frameCount - 0x00000001) ? i.frameCount - 0x00000001 : spriteFrame;
			
			// Fill the screen with the frame
			tileFill(g,
					 i,
                     spriteFrame,
                     0, 0,
                     ScaledCanvas.screenWidth,
                     ScaledCanvas.screenHeight,
                     GraphicsUtil.blendColor(heightStart1, 
            		                                           0x00000000, 
            		                                           -1));
		}
	}
	
	/**
	 * Draws a box from a dark color to a light color
	 * @param g Graphics
	 * @param rect The position and size of the box
	 */
	public final void drawGradientBox(Graphics g, com.dorbeno.j2me.lib.gfx.Rect rect)
	{
			// Set the graphics - do it the first time only
			if(com.dorbeno.j2me.lib.gfx.Sprite.clipDirty == true)
			{
				// Resets the clip once when an earlier draw left one.
				g.setClip(0, 0, ScaledCanvas.screenWidth << 1, ScaledCanvas.screenHeight << 1);
				com.dorbeno.j2me.lib.gfx.Sprite.clipDirty = false;
			}

			// Get the color
			int color = 0;
			// slice is 1 / height in 16.16, 2^32 divided by the height in 16.16: height 100 gives
			// 655, so row 50 blends about halfway between the dark and the light color.
			int slice = (int) (0x0000000100000000L / ((rect.height < 0) ? -(-rect.height << 16) : (rect.height << 16)));
			int darkColor = 0x400000;
			int lightColor = 0xAE2020;

			// Draw a line of that color
			for(int y = 0; y < rect.height; y++)
			{
				// How far down the box this line is
				int line = (y < 0) ? -(-y << 16) : (y << 16);
				color = (((line ^ slice) & 0x08000000) != 0) ?
				        -((int) (((long) -line * slice) >> 16)) :
				        (int) (((long) line * slice) >> 16);
				
				// Set the color for this line
				g.setColor(GraphicsUtil.blendColor(color,
						darkColor,
						lightColor));
				
				// Draw the horizontal line
				g.fillRect(rect.x,
						   rect.y + y,
						   rect.width, 1);
			}
			
			// White lines along the top edge and one row below the last filled row.
			g.setColor(0xFFFFFF);
			g.drawLine(rect.x, rect.y, rect.x + rect.width, rect.y);
			g.drawLine(rect.x, rect.y + rect.height, rect.x + rect.width, rect.y + rect.height);
	}
	
	/**
	 * Draws a labelled box
	 * @param g Graphics
	 * @param label String
	 * @param x int
	 * @param y int
	 * @param width int
	 * @param height int
	 * @param backColor 
	 * @param textColor
	 */
	public final static  void drawLabelBox(Graphics g,
			                                      String label,
			                                      int x,
			                                      int y,
			                                      int width,
			                                      int height,
			                                      int backColor,
			                                      int textColor)
	{
		// Get the dimensions of the label
		short labelWidth = LayoutFonts.smallFont.stringWidth(label);
		// Fills and outlines the box, then centers the label in it. In MIDP drawRect covers width
		// + 1 by height + 1 pixels, so the outline reaches one pixel past the fill on the right
		// and bottom.
		short labelHeight = LayoutFonts.smallFont.getHeight();
		
		// Draw the background
		g.setColor(backColor);
		g.fillRect(x, y, width, height);
		
		// Draw the outline
		g.setColor(textColor);
		g.drawRect(x, y, width, height);
				
		// Draw the label
		LayoutFonts.smallFont.drawString(g,
                label,
                (short)(x + width / 2) - labelWidth / 2,
                (short)(y + height / 2) - labelHeight / 2,
                font);
	}


    /**
     * First-round box count; the winner box is placed from half of it.
     */
    static int sm_maxTeams = 8;
    static int boxHalfHeight = boxHeight / 2;
    /**
     * Vertical margin centering the innerWidth-tall column: 320 - 210 gives 55.
     */
    static int marginY = (ScaledCanvas.screenHeight - innerWidth) / 2;
    /**
     * Half the column gap, from the cellGapX computed at class load; connector stubs run this far
     * out from each box.
     */
    static int halfGapX = cellGapX / 2;

    /**
     * compY is the slide offset of the whole table in the final round, growing by one pixel per
     * paint until it reaches one box width plus gap. compW and compH are the start of the animated
     * name box, finalX and finalY its target.
     */
    static int compY = 0;
    static int compW = 8;
    static int compH = marginY;
    static int finalX = compW;
    static int finalY = compH;

    public static final void drawBracket(Graphics g) {
        int cy;
        // cy stays at the first box's center while center_y advances to the last, bounding the
        // vertical connector.
        int center_y = cy = marginY + (boxHeight >> 1);
        // The moving box shows the local player's surname.
        String playerName = "" + playerNames[indices[0]];

        drawCenteredText(g, LayoutFonts.mediumFont, "Tournament Table", 0,
                ScaledCanvas.toScreenY(20) - LayoutFonts.mediumFont.getHeight());

        // The offset when drawing the first round of boxes: zero up to
        // drawPhase 2, then it grows so the bracket slides leftwards
        if (drawPhase < 2) {
            // The slide runs only in the final round; earlier rounds keep the table at its home
            // position, and compW follows the second column's x as it slides.
            compY = 0;
        } else if (drawPhase == 2 && compY < boxWidth + cellGapX) {
            compY++;
            compW = ScaledCanvas.toScreenX(8) + (boxWidth + cellGapX) - compY;
        }

        int pathSet = ScaledCanvas.toScreenX(8) - compY;

        // First round
        for (int b4 = 0; b4 < sm_maxTeams; b4++) {
            // Each first-round box is followed by a stub to its right; rows are boxHeight +
            // cellGapY apart, 27 pixels for 21 and 6.
            drawLabelBox(g, "" + playerNames[firstRoundIds[b4]], (short) pathSet,
                    (short) marginY + (boxHeight + cellGapY) * b4, boxWidth, boxHeight, 0, 16777215);

            g.setColor(16777215);
            g.drawLine(pathSet + boxWidth, marginY + (boxHeight + cellGapY) * b4 + boxHalfHeight,
                    pathSet + boxWidth + halfGapX, marginY + (boxHeight + cellGapY) * b4 + boxHalfHeight);

            // In the first round the local player's box is both start and target, so the animated
            // box rests on it.
            if (drawPhase == 0 && firstRoundIds[b4] == indices[0]) {
                compW = pathSet;
                compH = marginY + (boxHeight + cellGapY) * b4;
                finalX = compW;
                finalY = compH;
            }

            // Adds the row step except after the last box, so center_y ends at the last box's
            // center.
            center_y += b4 == sm_maxTeams - 1 ? 0 : (boxHeight + cellGapY);
        }

        // Connecting the first round to the second round
        g.setColor(6710886);
        // A grey vertical line joins the stubs of the column.
        g.drawLine(pathSet + boxWidth + halfGapX, cy,
                pathSet + boxWidth + halfGapX, center_y);

        // Second round
        int level = 0;
        // Second column, one box width plus gap to the right; each box sits centered between its
        // pair of first-round boxes: with boxHeight 21, gap 6 and marginY 55 the first is at 69
        // and the rest follow every 54 pixels.
        int c2X = pathSet + (boxWidth + cellGapX);
        int marY = marginY + ((boxHeight * 2 + cellGapY >> 1) - (boxHeight >> 1));
        center_y = cy = marY + (boxHeight >> 1);

        for (int f = 0; f < 4; f++) {
            String whatr = "?";

            // A slot still at -1 is shown as a question mark.
            if (keyTimes[f] > -1) {
                whatr = "" + playerNames[keyTimes[f]];
            }

            g.setColor(16777215);

            // Left connecting line
            g.drawLine(c2X, marY + (boxHeight + cellGapY) * 2 * f + boxHalfHeight,
                    c2X - halfGapX, marY + (boxHeight + cellGapY) * 2 * f + boxHalfHeight);

            // Right connecting line
            g.drawLine(c2X + boxWidth, marY + (boxHeight + cellGapY) * 2 * f + boxHalfHeight,
                    c2X + boxWidth + halfGapX, marY + (boxHeight + cellGapY) * 2 * f + boxHalfHeight);

            center_y += f == 3 ? 0 : (boxHeight + cellGapY) * 2;

            drawLabelBox(g, whatr, (short) c2X, (short) marY + (boxHeight + cellGapY) * 2 * f, boxWidth, boxHeight, 0, 16777215);

            // In the second round the target moves to the local player's second-round box.
            if (drawPhase == 1 && keyTimes[level] == indices[0]) {
                finalX = compW;
                finalY = compH;
                finalX = c2X;
                finalY = marY + (boxHeight + cellGapY) * 2 * f;
            }
            level++;
        }

        g.setColor(6710886);
        g.drawLine(c2X + boxWidth + halfGapX, cy,
                c2X + boxWidth + halfGapX, center_y);

        // Final
        level = 0;
        c2X += boxWidth + cellGapX;
        // Final boxes are centered between four first-round rows: in the same example at 96 and
        // 204, 108 pixels apart.
        int c2Y = marginY + ((boxHeight * 4 + cellGapY * 3 >> 1) - (boxHeight >> 1));
        center_y = cy = c2Y + (boxHeight >> 1);

        for (int f = 0; f < 2; f++) {
            String whatr = "?";

            if (keyCounts[f] > -1) {
                whatr = "" + playerNames[keyCounts[f]];
            }

            g.setColor(16777215);

            // Left connecting line
            g.drawLine(c2X, c2Y + (boxHeight + cellGapY) * 4 * f + boxHalfHeight,
                    c2X - halfGapX, c2Y + (boxHeight + cellGapY) * 4 * f + boxHalfHeight);

            // Right connecting line
            g.drawLine(c2X + boxWidth, c2Y + (boxHeight + cellGapY) * 4 * f + boxHalfHeight,
                    c2X + boxWidth + halfGapX, c2Y + (boxHeight + cellGapY) * 4 * f + boxHalfHeight);

            center_y += f == 1 ? 0 : (boxHeight + cellGapY) * 4;

            drawLabelBox(g, whatr, (short) c2X, (short) c2Y + (boxHeight + cellGapY) * 4 * f, boxWidth, boxHeight, 0, 16777215);

            // In the final round the target is the local player's final box.
            if (drawPhase == 2 && level < 2 && keyCounts[level] == indices[0]) {
                finalX = c2X;
                finalY = c2Y + (boxHeight + cellGapY) * 4 * f;
            }
            level++;
        }

        g.setColor(6710886);
        g.drawLine(c2X + boxWidth + halfGapX, cy,
                c2X + boxWidth + halfGapX, center_y);

        // Winner box
        int q = c2X + (boxWidth + cellGapX);
        // The winner box sits at marginY + boxHeight + three row steps, 157 in the example, and
        // shows a question mark.
        int r = marginY + boxHeight + (boxHeight + cellGapY) * (sm_maxTeams / 2 - 1);

        for (int f = 0; f < 1; f++) {
            String whatr = "?";

            g.setColor(16777215);
            g.drawLine(q, r + (boxHeight + cellGapY) * f + boxHalfHeight,
                    q - halfGapX, r + (boxHeight + cellGapY) * f + boxHalfHeight);

            drawLabelBox(g, whatr, (short) q, (short) r + (boxHeight + cellGapY) * f, boxWidth, boxHeight, 0, 16777215);
        }

        // The moving box is drawn last so it covers the table.
        drawAnimatedText(g, playerName, finalX, finalY, boxWidth, boxHeight);
    }

    // Moves the player's box from its start slot: half way right, then
    // vertically, then right again onto the target slot
    private static void drawAnimatedText(Graphics g, String msg, int targetX, int targetY, int width, int height) {
        // While idle the box rests at the start; each paint during the animation moves it one
        // pixel. Phase 0 goes right to halfway between compW and finalX (68 for 8 and 128), phase
        // 1 to finalY, phase 2 on to finalX; each phase change calls GameApp.refresh.
        if (animPhase == -1) {
            animX = compW;
            animY = compH;
        }

        if (animPhase == 0) {
            if (animX < compW + (finalX - compW >> 1)) {
                animX++;
            } else {
                animPhase++;
                // The click sounds once when each leg ends. Phase 3 stops the movement, but the box
                // is still drawn at the target.
                GameApp.refresh();
            }
        } else if (animPhase == 1) {
            if (animY < finalY) {
                animY++;
            } else if (animY > finalY) {
                animY--;
            } else {
                animPhase++;
                GameApp.refresh();
            }
        } else if (animPhase == 2) {
            if (animX < finalX) {
                animX++;
            } else {
                animPhase = 3;
                GameApp.refresh();
            }
        }

        // The box is drawn in every phase, at its current position.
        drawLabelBox(g, msg, (short) animX, (short) animY, width, height, 0x444444, 0xdddd00);
    }

    private static int slotToPair(int s) {
        // Maps a first-round slot to its pair: slot 5 gives 2, and slots outside 0 to 7 give -1.
        switch (s) {
            case 0:
            case 1:
                return 0;
            case 2:
            case 3:
                return 1;
            case 4:
            case 5:
                return 2;
            case 6:
            case 7:
                return 3;
            default:
                return -1;
        }
    }

    public static final void drawTitleText(Graphics g, int time, String text) {
        short s_text_width = LayoutFonts.smallFont.stringWidth(text);

        // The motion repeats every 10.0 of time: the text slides in from the left during the first
        // 1.0, rests centered until 4.0, leaves to the right by 5.0, and stays beyond the right
        // edge until the cycle restarts.
        int t0 = FixedPoint.stringToFP("0.0");
        int t1 = FixedPoint.stringToFP("0.1");
        int rampIn = t1 - t0;
        int t2 = FixedPoint.stringToFP("0.4");
        int t3 = FixedPoint.stringToFP("0.5");
        int rampOut = t3 - t2;

        // time * 0.1 in 16.16 fixed point, keeping only the fraction
        int scaled = ((time ^ 0x1999) & 0x8000000) != 0 ? -(int) (-time * 6553L >> 16) : (int) (time * 6553L >> 16);
        // 6553 is 0.1 in 16.16; keeping the low 16 bits leaves the fraction, so time 12.0 gives
        // 0.2.
        int angle = scaled < 0 ? -scaled & 0xffff : scaled & 0xffff;

        int yscale;
        if (angle <= t1) {
            // slide in to the middle
            int t = (int) (((long) (angle - t0) << 16) / rampIn);
            // yscale runs from 0 to 0.5 while sliding in, holds 0.5, then rises from 0.5 while
            // sliding out.
            yscale = ((t ^ 0x8000) & 0x8000000) != 0 ? -(int) (-t * 32768L >> 16) : (int) (t * 32768L >> 16);
        } else if (angle < t2) {
            // hold in the middle
            yscale = 32768;
        } else {
            // slide out
            int t = (int) (((long) (angle - t2) << 16) / rampOut);
            yscale = (((t ^ 0x8000) & 0x8000000) != 0 ? -(int) (-t * 32768L >> 16) : (int) (t * 32768L >> 16)) + 32768;
        }

        // Scroll across the screen width plus the text width
        int widthMods = ScaledCanvas.screenWidth + s_text_width;
        int span = widthMods < 0 ? -(-widthMods << 16) : widthMods << 16;
        int product = ((yscale ^ span) & 0x8000000) != 0
                ? -(int) ((long) -yscale * span >> 16)
                : (int) ((long) yscale * span >> 16);
        // x is yscale times (screen width + text width) minus text width: at 0 the text ends at
        // the left edge, at 0.5 it is centered, at 1.0 it starts at the right edge.
        int cursorX = (product < 0 ? -(-product >> 16) : product >> 16) - s_text_width;

        int centerWY = ScaledCanvas.screenHeight / 2;

        // In stage 8 the prompt runs three small lines above the bottom; elsewhere at mid-screen.
        if (GameApp.gameScreen.stage == 8) {
            LayoutFonts.smallFont.drawString(g, text, (short) cursorX,
                    (short) ScaledCanvas.screenHeight - LayoutFonts.smallFont.getHeight() * 3, font);
            return;
        }
        LayoutFonts.smallFont.drawString(g, text, (short) cursorX, (short) centerWY, font);
    }

    public static final void drawTextBox(Graphics g, int time, String text, int color) {
        short s_text_width = LayoutFonts.smallFont.stringWidth(text);

        int t0 = FixedPoint.stringToFP("0.0");
        int t1 = FixedPoint.stringToFP("0.1");
        int rampIn = t1 - t0;
        int t2 = FixedPoint.stringToFP("0.4");
        int t3 = FixedPoint.stringToFP("0.5");
        int rampOut = t3 - t2;

        // time * 0.1 in 16.16 fixed point, keeping only the fraction
        int scaled = ((time ^ 0x1999) & 0x8000000) != 0 ? -(int) (-time * 6553L >> 16) : (int) (time * 6553L >> 16);
        int angle = scaled < 0 ? -scaled & 0xffff : scaled & 0xffff;

        int yscale;
        if (angle <= t1) {
            // slide in to the middle
            int t = (int) (((long) (angle - t0) << 16) / rampIn);
            yscale = ((t ^ 0x8000) & 0x8000000) != 0 ? -(int) (-t * 32768L >> 16) : (int) (t * 32768L >> 16);
        } else if (angle < t2) {
            // hold in the middle
            yscale = 32768;
        } else {
            // slide out
            int t = (int) (((long) (angle - t2) << 16) / rampOut);
            yscale = (((t ^ 0x8000) & 0x8000000) != 0 ? -(int) (-t * 32768L >> 16) : (int) (t * 32768L >> 16)) + 32768;
        }

        // Scroll across the screen width plus the text width
        int widthMods = ScaledCanvas.screenWidth + s_text_width;
        int span = widthMods < 0 ? -(-widthMods << 16) : widthMods << 16;
        int product = ((yscale ^ span) & 0x8000000) != 0
                ? -(int) ((long) -yscale * span >> 16)
                : (int) ((long) yscale * span >> 16);
        int cursorX = (product < 0 ? -(-product >> 16) : product >> 16) - s_text_width;

        int atY = ScaledCanvas.screenHeight / 2;
        short ascent = LayoutFonts.smallFont.getHeight();
        g.setColor(color);
        // Same motion as drawTitleText, with a box of color one pixel wider on each side behind
        // the text.
        g.fillRect(cursorX - 1, atY, s_text_width + 2, ascent);
        LayoutFonts.smallFont.drawString(g, text, (short) cursorX, (short) atY, font);
    }

    public static Rect bounds = new Rect(0, 0, 0, 0);
    public static Sprite overlaySprite;

    // 16.16 fixed-point multiply
    private static int fixedMul(int a, int b) {
        // 16.16 multiply: both branches give a times b over 65536, the first rounded up and the
        // second rounded down.
        return ((a ^ b) & 0x8000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
    }

    // integer to 16.16 fixed point
    private static int toFixed(int v) {
        // Integer to 16.16; both branches give v times 65536.
        return v < 0 ? -(-v << 16) : v << 16;
    }

    public void paint(Graphics g) {
        // While the application is paused the screen is cleared to black, and only the soft-key
        // bar follows.
        if (Application.paused) {
            g.setColor(0);
            g.fillRect(0, 0, ScaledCanvas.screenWidth, ScaledCanvas.screenHeight);
        } else {
            switch (stage) {
                case 0:
                    // Stage 0: the wheel is drawn with the progress capped at 1.0, then a
                    // full-screen fade frame follows a sine curve and the montage is revealed from
                    // the center.
                    int progress = getFraction() < 65536 ? getFraction() : 65536;
                    drawWheel(g, progress, true);
                    // angle in 16.16, wrapped into 0..256
                    int bend = fixedMul(progress, fixedMul(0x1000000, toFixed(barImage.frameCount)));
                    for (; bend < 0; bend += 0x1000000);
                    for (; bend > 0x1000000; bend -= 0x1000000);
                    // The sine value plus 1.0, halved, scales frameCount - 3 to give the frame,
                    // which is truncated and clamped to 0 to frameCount - 4.
                    int bendAmount = FixedPoint.sinLut(bend);
                    int scaledBend = fixedMul(fixedMul(0x10000 + bendAmount, 0x8000), toFixed(barImage.frameCount - 3));
                    int bendPixels = scaledBend < 0 ? -(-scaledBend >> 16) : scaledBend >> 16;
                    bendPixels = bendPixels < 0 ? 0
                            : bendPixels > barImage.frameCount - 4 ? barImage.frameCount - 4 : bendPixels;
                    if (!paused) {
                        tileFill(g, barImage, bendPixels, 0, 0, ScaledCanvas.screenWidth, ScaledCanvas.screenHeight,
                                GraphicsUtil.blendColor((int) (((long) toFixed(bendPixels) << 16) / toFixed(barImage.frameCount - 1)), -1, 0));
                    }
                    // The reveal reaches 1.0 at a fifth of the duration; the centered clip extends
                    // screen width times half the reveal on each side, so reveal 0.5 on a 240
                    // screen opens 120 pixels.
                    int reveal = fixedMul(getFraction(), 0x50000) < 65536 ? fixedMul(getFraction(), 0x50000) : 65536;
                    int halfWidth = fixedMul(toFixed(ScaledCanvas.screenWidth), fixedMul(0x8000, reveal));
                    halfWidth = halfWidth < 0 ? -(-halfWidth >> 16) : halfWidth >> 16;
                    ScaledCanvas.pushClip((ScaledCanvas.screenWidth / 2) - halfWidth, 0, halfWidth * 2, ScaledCanvas.screenHeight);
                    centerSprite.draw(g, 1, (ScaledCanvas.screenWidth - centerSprite.getWidth2(0)) >> 1, 0);
                    ScaledCanvas.popClip();
                    // The continue prompt only appears once elapsed has passed duration. Its
                    // timer argument counts from that point.
                    if (elapsed > duration) {
                        drawTitleText(g, counter - duration, "" + MultiLingual.get(176) + "");
                    }
                    break;
                case 1:
                    // Stage 1: the finished wheel and the full montage stay behind the sub-stage
                    // painter chosen by elapsedFrames.
                    drawWheel(g, 0x10000, false);
                    centerSprite.draw(g, 1, (ScaledCanvas.screenWidth - centerSprite.getWidth2(0)) >> 1, 0);
                    // Only elapsedFrames values 0 to 2 have a sub-stage; any other value draws just
                    // the wheel and the arena.
                    if (elapsedFrames == 0) {
                        paintMatchBeginSubstage0(g);
                    } else if (elapsedFrames == 1) {
                        paintMatchBeginSubstage1(g);
                    } else if (elapsedFrames == 2) {
                        paintMatchBeginSubstage2(g);
                    }
                    if (elapsedFrames == 1) {
                        ;
                    } else if (elapsedFrames == 2) {
                        ;
                    }
                    break;
                case 2:
                    // currentRound is zero-based, so the round is displayed as currentRound + 1.
                    drawCenteredText(g, LayoutFonts.mediumFont, "" + MultiLingual.get(124) + " : " + (currentRound + 1), 0, ScaledCanvas.toScreenY(20) - LayoutFonts.mediumFont.getHeight());
                    // Unequal scores pick the lower or higher message prefixed with the bot name.
                    // An equal score of 0 gets the zero-tie text, and any other tie gets the tie
                    // text. Each message array needs an entry for every practiceVariant.
                    if (setsWon[0] != setsWon[1]) {
                        if (setsWon[0] < setsWon[1]) {
                            layoutMessage(nicknames[indices[0]] + " " + dialogTitles[practiceVariant]);
                            drawScrollPanel(g, 0);
                        } else {
                            layoutMessage(nicknames[indices[0]] + " " + dialogButtons[practiceVariant]);
                            drawScrollPanel(g, 0);
                        }
                    } else if (setsWon[0] == 0) {
                        layoutMessage(dialogTexts[practiceVariant]);
                        drawScrollPanel(g, 0);
                    } else {
                        layoutMessage(dialogHints[practiceVariant]);
                        drawScrollPanel(g, 0);
                    }
                    if (elapsed > duration) {
                        drawTitleText(g, counter - duration, "" + MultiLingual.get(176) + "");
                    }
                    break;
                case 3:
                    render(g, this.playerOne);
                    // The prompt after playerOne's round is timed from counter, which restarted
                    // when the result appeared.
                    if (elapsedFrames == 2) {
                        if (Sprite.clipDirty) {
                            g.setClip(0, 0, ScaledCanvas.screenWidth * 2, ScaledCanvas.screenHeight * 2);
                            Sprite.clipDirty = false;
                        }
                        drawTitleText(g, counter, "" + MultiLingual.get(176) + "");
                    }
                    break;
                case 4:
                    render(g, this.playerTwo);
                    break;
                case 5:
                    render(g, this.playerTwo);
                    // enterState gives stage 5 a duration of -1, so elapsed exceeds it from the
                    // first frame and the prompt shows at once, timed from counter + 1.
                    if (elapsed > duration) {
                        if (Sprite.clipDirty) {
                            g.setClip(0, 0, ScaledCanvas.screenWidth * 2, ScaledCanvas.screenHeight * 2);
                            Sprite.clipDirty = false;
                        }
                        drawTitleText(g, counter - duration, "" + MultiLingual.get(176) + "");
                    }
                    break;
                case 6:
                    render(g, this.playerTwo);
                    break;
                case 7:
                    g.setColor(0);
                    g.fillRect(0, 0, ScaledCanvas.screenWidth, ScaledCanvas.screenHeight);
                    // A missing backdrop is loaded here and drawn from the next frame on.
                    if (backgroundImage == null) {
                        backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
                    } else {
                        g.drawImage(backgroundImage, 0, 0, 20);
                    }
                    if (phase == 0) {
                        // The message is chosen by how many legs are still needed: 156 for one,
                        // 155 for two, 154 for three, and 153 for more. With every legsToWin
                        // entry set to 3, n2 exceeds 3 only if drawPhase is negative.
                        if (drawPhase < legsToWin[MainMenuScreen.venue]) {
                            int n = legsToWin[MainMenuScreen.venue];
                            int n2 = n - drawPhase;
                            if (n2 <= 1) {
                                layoutMessage("" + MultiLingual.get(156) + "");
                            } else if (n2 <= 2) {
                                layoutMessage("" + MultiLingual.get(155) + "");
                            } else if (n2 <= 3) {
                                layoutMessage("" + MultiLingual.get(154) + "");
                            } else {
                                layoutMessage("" + MultiLingual.get(153) + "");
                            }
                            drawScrollPanel(g, 0);
                        } else if (getFraction() < 32768) {
                            // After the last match: text 157 for the first half of the 8.0
                            // results, then the congratulation with the venue and the upper-case
                            // full name, drawn with frame 1 of the panel sprite.
                            layoutMessage("" + MultiLingual.get(157) + "");
                            drawScrollPanel(g, 0);
                        } else {
                            String s = (
                                    new StringBuffer().append(firstNames[indices[0]]).append(" ").append(playerNames[indices[0]]).toString()
                            ).toUpperCase();

                            layoutMessage("" + MultiLingual.get(158) + " " + buttonLabels[MainMenuScreen.venue] + ", " + s + "!");
                            drawScrollPanel(g, 1);
                        }
                    } else {
                        // phase 1: texts 159 and 160 with the name and venue.
                        String s2 = (
                                new StringBuffer().append(firstNames[indices[0]]).append(" ").append(playerNames[indices[0]]).toString()
                        ).toUpperCase();

                        layoutMessage("" + MultiLingual.get(159) + ", " + s2 + " " + MultiLingual.get(160) + " " + buttonLabels[MainMenuScreen.venue] + "!");
                        drawScrollPanel(g, 0);
                    }
                    if (elapsed > duration) {
                        if (Sprite.clipDirty) {
                            g.setClip(0, 0, ScaledCanvas.screenWidth * 2, ScaledCanvas.screenHeight * 2);
                            Sprite.clipDirty = false;
                        }
                        drawTitleText(g, counter - duration, "" + MultiLingual.get(176) + "");
                    }
                    break;
                case 8:
                    g.setColor(0);
                    g.fillRect(0, 0, ScaledCanvas.screenWidth, ScaledCanvas.screenHeight);
                    // drawPhase is reset on every frame of this state, so case 7 starts
                    // counting matches from zero afterwards.
                    drawPhase = 0;
                    if (backgroundImage == null) {
                        backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
                    } else {
                        g.drawImage(backgroundImage, 0, 0, 20);
                    }
                    // For the first 5.0 (327680) the venue title, the winner lines and the
                    // celebrating figure are shown; after that the unlock text and the trophy.
                    if (elapsed < 327680) {
                        int n3 = 0;
                        String s3 = buttonHints[MainMenuScreen.venue];
                        // A title wider than the screen is split at its first space into two
                        // lines, so such a title must contain a space.
                        if (LayoutFonts.mediumFont.stringWidth(s3) > ScaledCanvas.screenWidth) {
                            // too wide: split at the first space over two lines
                            int value = s3.indexOf(' ');
                            drawCenteredText(g, LayoutFonts.mediumFont, s3.substring(0, value), 0, 20 - LayoutFonts.mediumFont.getHeight());
                            drawCenteredText(g, LayoutFonts.mediumFont, s3.substring(value + 1, s3.length()), 0, 20);
                        } else {
                            drawCenteredText(g, LayoutFonts.mediumFont, buttonHints[MainMenuScreen.venue], 0, 20);
                        }
                        String s4 = buttonLabels2[MainMenuScreen.venue];
                        String s5 = "" + MultiLingual.get(164) + "";
                        // When text 164 is exactly this string, the two lines are rearranged so
                        // the venue name follows it.
                        if (s5.compareTo("VAINQUEUR !") == 0) {
                            s4 = "VAINQUEUR DU";
                            s5 = buttonLabels2[MainMenuScreen.venue] + " !";
                        }
                        drawCenteredText(g, LayoutFonts.mediumFont, s4, 0, 20 + LayoutFonts.mediumFont.getHeight());
                        drawCenteredText(g, LayoutFonts.mediumFont, s5, 0, 20 + LayoutFonts.mediumFont.getHeight() * 2);
                        // Celebration pose of slot 0, centered plus 70 scaled pixels and standing
                        // on the bottom edge.
                        drawStack(g, 0, 1, ScaledCanvas.toScreenX(70) + ((ScaledCanvas.screenWidth - arrowFrames[0].getWidth2(0)) / 2), ScaledCanvas.screenHeight, 0, false, 0);
                    } else {
                        Font menuFont = LayoutFonts.smallFont;
                        int correctAnswers = 0;
                        // Venues 0 to 2 show text 161 and the next venue's names while that venue
                        // is not unlocked, text 165 otherwise; other venues show texts 162 and
                        // 163.
                        if (((MainMenuScreen.venue == 0) | (MainMenuScreen.venue == 1) | (MainMenuScreen.venue == 2))) {
                            if (!MainMenuScreen.isUnlocked(MainMenuScreen.venue + 1)) {
                                drawCenteredText(g, menuFont, "" + MultiLingual.get(161) + "", 0, 20 + 0);
                                drawCenteredText(g, menuFont, buttonHints[MainMenuScreen.venue + 1], 0, 20 + menuFont.getHeight() * 2);
                                drawCenteredText(g, menuFont, buttonLabels2[MainMenuScreen.venue + 1], 0, 20 + menuFont.getHeight() * 3);
                            } else {
                                drawCenteredText(g, menuFont, "" + MultiLingual.get(165) + "", 0, 20 + 0);
                            }
                        } else {
                            drawCenteredText(g, menuFont, "" + MultiLingual.get(162) + "", 0, 20 + 0);
                            drawCenteredText(g, menuFont, "" + MultiLingual.get(163) + "", 0, 20 + menuFont.getHeight());
                        }
                        // The frame index is the challenge slot, so matchupSprite needs at least as
                        // many frames as there are slots.
                        matchupSprite.draw(g, MainMenuScreen.venue, (ScaledCanvas.screenWidth - matchupSprite.getWidth2(0)) >> 1, (ScaledCanvas.screenHeight - matchupSprite.getHeight2(0)) >> 1);
                    }
                    if (elapsed > duration) {
                        if (Sprite.clipDirty) {
                            g.setClip(0, 0, ScaledCanvas.screenWidth * 2, ScaledCanvas.screenHeight * 2);
                            Sprite.clipDirty = false;
                        }
                        drawTitleText(g, counter - duration, "" + MultiLingual.get(176) + "");
                    }
                    break;
                case 9:
                    g.setColor(0);
                    g.fillRect(0, 0, ScaledCanvas.screenWidth, ScaledCanvas.screenHeight);
                    if (backgroundImage == null) {
                        backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
                    } else {
                        g.drawImage(backgroundImage, 0, 0, 20);
                    }
                    // Stage 9: the tournament table with the animated box; the prompt shows while
                    // the box is idle or has arrived.
                    drawBracket(g);
                    if (animPhase == 3 || animPhase == -1) {
                        drawTextBox(g, counter - duration, "" + MultiLingual.get(176) + "", 0);
                    }
                    break;
                default:
                    break;
            }
            // Menu overlay with the same priority as update(): cheats, restart, quit, then the
            // pause menu, each over a gradient box.
            if (paused) {
                if (cheatsShown) {
                    drawGradientBox(g, cheatMenuLayout.bounds);
                    cheatMenuLayout.reset();
                    MainMenuScreen.instance.paintArrows(g, cheatMenuLayout, null, null);
                    cheatMenuLayout.paint(g);
                } else if (restartAsked) {
                    drawGradientBox(g, restartMenu.bounds);
                    restartMenu.reset();
                    MainMenuScreen.instance.paintArrows(g, restartMenu, null, null);
                    restartMenu.paint(g);
                } else if (quitAsked) {
                    drawGradientBox(g, quitMenu.bounds);
                    quitMenu.reset();
                    MainMenuScreen.instance.paintArrows(g, quitMenu, null, null);
                    quitMenu.paint(g);
                } else {
                    drawGradientBox(g, pauseMenu.bounds);
                    pauseMenu.reset();
                    MainMenuScreen.instance.paintArrows(g, pauseMenu, null, null);
                    pauseMenu.paint(g);
                }
            }
        }
        // The soft-key bar is drawn in every case, including the black screen of a paused
        // application.
        int barTop = ScaledCanvas.screenHeight - MainMenuScreen.barSprite.getHeight2(0);
        short barHeight = MainMenuScreen.barSprite.getHeight2(0);
        MainMenuScreen.barSprite.draw(g, 0, 0, ScaledCanvas.screenHeight - MainMenuScreen.barSprite.getHeight2(0));
        // The intro stages, the table stage and finished games draw no soft-key labels.
        if (stage == 0 || stage == 1) {
            return;
        }
        if (playerTwo.isGameOver || stage == 9) {
            return;
        }
        // Paused shows only text 106 on key 0.
        if (paused) {
            ((LayoutFonts) MainMenuScreen.instance).drawSoftKey(g, 0, "" + MultiLingual.get(106) + "", barTop, barHeight, 0, 0);
            return;
        }
        // elapsedFrames == 1 takes precedence over the state, so these banners describe playerOne
        // whatever state is active.
        if (elapsedFrames == 1) {
            // The only difference between the two branches is the slot-1 text: 109 when
            // zoomedOut (zoomed out) is set, 110 otherwise.
            if (zoomedOut) {
                ((LayoutFonts) MainMenuScreen.instance).drawSoftKey(g, 0, "" + MultiLingual.get(108) + "", barTop, barHeight, 0, 0);
                // The right key offers 109 or 110 while the player can throw, or 103 with a last
                // argument of 1 during a throw phase; nothing while isPlayerTurn() is true.
                if (!playerOne.isPlayerTurn()) {
                    if (playerOne.canThrow()) {
                        ((LayoutFonts) MainMenuScreen.instance).drawSoftKey(g, 1, "" + MultiLingual.get(109) + "", barTop, barHeight, 0, 0);
                    } else if (playerOne.isInThrowPhase()) {
                        ((LayoutFonts) MainMenuScreen.instance).drawSoftKey(g, 1, "" + MultiLingual.get(103) + "", barTop, barHeight, 0, 1);
                    }
                }
            } else {
                ((LayoutFonts) MainMenuScreen.instance).drawSoftKey(g, 0, "" + MultiLingual.get(108) + "", barTop, barHeight, 0, 0);
                if (!playerOne.isPlayerTurn()) {
                    if (playerOne.canThrow()) {
                        ((LayoutFonts) MainMenuScreen.instance).drawSoftKey(g, 1, "" + MultiLingual.get(110) + "", barTop, barHeight, 0, 0);
                    } else if (playerOne.isInThrowPhase()) {
                        ((LayoutFonts) MainMenuScreen.instance).drawSoftKey(g, 1, "" + MultiLingual.get(103) + "", barTop, barHeight, 0, 1);
                    }
                }
            }
        } else if (stage == 4 && !playerTwo.isGameOver) {
            // Same labels for playerTwo during stage 4.
            if (zoomedOut) {
                ((LayoutFonts) MainMenuScreen.instance).drawSoftKey(g, 0, "" + MultiLingual.get(108) + "", barTop, barHeight, 0, 0);
                if (!playerTwo.isPlayerTurn()) {
                    if (playerTwo.canThrow()) {
                        ((LayoutFonts) MainMenuScreen.instance).drawSoftKey(g, 1, "" + MultiLingual.get(109) + "", barTop, barHeight, 0, 0);
                    } else if (playerTwo.isInThrowPhase()) {
                        ((LayoutFonts) MainMenuScreen.instance).drawSoftKey(g, 1, "" + MultiLingual.get(103) + "", barTop, barHeight, 0, 1);
                    }
                }
            } else {
                ((LayoutFonts) MainMenuScreen.instance).drawSoftKey(g, 0, "" + MultiLingual.get(108) + "", barTop, barHeight, 0, 0);
                if (!playerTwo.isPlayerTurn()) {
                    if (playerTwo.canThrow()) {
                        ((LayoutFonts) MainMenuScreen.instance).drawSoftKey(g, 1, "" + MultiLingual.get(110) + "", barTop, barHeight, 0, 0);
                    } else if (playerTwo.isInThrowPhase()) {
                        ((LayoutFonts) MainMenuScreen.instance).drawSoftKey(g, 1, "" + MultiLingual.get(103) + "", barTop, barHeight, 0, 1);
                    }
                }
            }
        } else {
            ((LayoutFonts) MainMenuScreen.instance).drawSoftKey(g, 0, "" + MultiLingual.get(108) + "", barTop, barHeight, 0, 0);
        }
    }

    public static Rect statsArea = new Rect(0, 0, 0, 0);
    public static MenuItem sharedControl = new MenuItem(true);
    /**
     * Copies of indices[0], bannerHeight and bannerAlpha taken at class load; saveState and
     * loadState carry them.
     */
    static int iFirstPlayer = GameScreen.indices[0];
    static int rightEdge = GameScreen.bannerHeight;
    static int bottomEdge = GameScreen.bannerAlpha;
    /**
     * Position of the last press, stored by handlePointerPressed and handed to the open menu.
     */
    public static int pointerX;
    public static int pointerY;
    static boolean dragStarted = false;
    /**
     * Set when a press went to a menu or arrived while the application was paused, so
     * pointerPressed ignores that touch; cleared at the start of the next handled press.
     */
    static boolean pressConsumed = false;

	private void paintMatchBeginSubstage0(Graphics g) {
		// Sub-stage 0: text 123 in the panel; from 3.0 a fade frame is tiled over the whole
		// screen.
		layoutMessage(new StringBuffer().append("").append(MultiLingual.get(123)).append("").toString());
		drawScrollPanel(g, 1);
		// elapsed is 16.16 fixed point. The bar waits until 3.0 and fills over the next 1.0,
		// so 3.5 with 9 frames shows frame 4.
		if(elapsed >= 196608) {
			int barWidth;
			if((barWidth = elapsed - 196608) > 65536) {
				barWidth = 65536;
			}

			// 16.16 fixed-point multiply of the progress by the last frame index
			int lastFrame = barImage.frameCount - 1;
			int lastFrameFixed = lastFrame < 0 ? -(-lastFrame << 16) : lastFrame << 16;
			int scaled = ((barWidth ^ lastFrameFixed) & 0x8000000) != 0
					? -(int)((long)-barWidth * lastFrameFixed >> 16)
					: (int)((long)barWidth * lastFrameFixed >> 16);
			int frame = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
			if(frame > barImage.frameCount - 1) {
				frame = barImage.frameCount - 1;
			}

			// Being paused skips only the fade; the panel is still drawn.
			if(!paused) {
				tileFill(g, barImage, frame, 0, 0, ScaledCanvas.screenWidth, ScaledCanvas.screenHeight, 0);
			}
		}

	}

	private void paintMatchBeginSubstage1(Graphics g) {
		if(!paused) {
			// Seven flashes 0.25 long, at 0, 1.0, 2.0, 3.0 and about 3.33, 3.83 and 4.08.
			drawHighlight(g, fadeUp, 0, 16384);
			drawHighlight(g, fadeUp, 65536, 16384);
			drawHighlight(g, fadeUp, 131072, 16384);
			drawHighlight(g, fadeUp, 196608, 16384);
			drawHighlight(g, fadeUpBlue, 218453, 16384);
			drawHighlight(g, arrowImage, 251221, 16384);
			drawHighlight(g, fadeUp, 267605, 16384);
		}

		// A figure wipe in 16 rows: the row count grows to 16 over 3.0, and each revealed row
		// shows slot 0's celebration pose through its own clip.
		int lineHeight = ScaledCanvas.screenHeight / 16 + 2;
		int p;
		if((p = (int)(((long)elapsed << 16) / 196608L)) > 65536) {
			p = 65536;
		}

		int ratio = getFraction();
		int wipeOffset = ScaledCanvas.toScreenX(40) < 0 ? -(-ScaledCanvas.toScreenX(40) << 16)
				: ScaledCanvas.toScreenX(40) << 16;
		// 16 lines in 16.16 fixed point; the last visible line is only partly revealed
		int totalLines = ((p ^ 0x100000) & 0x8000000) != 0 ? -(int)(-p * 1048576L >> 16) : (int)(p * 1048576L >> 16);
		// lineCount is the whole part and remainder the fraction: p 0.53 gives 8.48, so rows 0 to
		// 7 are drawn and row 7 shows only 0.48 of the width.
		int lineCount = totalLines < 0 ? -(-totalLines >> 16) : totalLines >> 16;
		int remainder = totalLines - (lineCount < 0 ? -(-lineCount << 16) : lineCount << 16);
		for(int y = 0; y < lineCount; y++) {
			ScaledCanvas.pushClip(0, y * lineHeight, ScaledCanvas.screenWidth, lineHeight);
			int wipeWidth;
			if(y == lineCount - 1) {
				int widthFixed = ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16) : ScaledCanvas.screenWidth << 16;
				int scaledWidth = ((remainder ^ widthFixed) & 0x8000000) != 0
						? -(int)((long)-remainder * widthFixed >> 16)
						: (int)((long)remainder * widthFixed >> 16);
				wipeWidth = scaledWidth < 0 ? -(-scaledWidth >> 16) : scaledWidth >> 16;
			} else {
				wipeWidth = ScaledCanvas.screenWidth;
			}

			// shift moves the figure up to 40 scaled pixels right over the sub-stage's 5.0; on the
			// partly revealed row the figure also starts further left by the unrevealed width.
			int shift = ((ratio ^ wipeOffset) & 0x8000000) != 0
					? -(int)((long)-ratio * wipeOffset >> 16)
					: (int)((long)ratio * wipeOffset >> 16);
			drawStack(g, 0, 1, wipeWidth + (shift < 0 ? -(-shift >> 16) : shift >> 16) - ScaledCanvas.screenWidth, ScaledCanvas.screenHeight, 0, false, 0);
			ScaledCanvas.popClip();
		}

		if((p = (int)(((long)elapsed << 16) / 8192L)) > 65536) {
			p = 65536;
		}

		// Each label slides in from the left edge to the screen centre
		int offset = -LayoutFonts.mediumFont.stringWidth(firstNames[indices[0]]);
		// Each name slides from fully off the left edge until centered, over 0.125 (8192): the
		// first name from 0, the nickname from 1.0 and the surname from 2.0.
		int start = ScaledCanvas.screenWidth / 2;
		int distanceFixed = start - offset < 0 ? -(-(start - offset) << 16) : start - offset << 16;
		int slide = ((p ^ distanceFixed) & 0x8000000) != 0
				? -(int)((long)-p * distanceFixed >> 16)
				: (int)((long)p * distanceFixed >> 16);
		int firstX = offset + (slide < 0 ? -(-slide >> 16) : slide >> 16);
		int firstY = ScaledCanvas.toScreenY(80) - LayoutFonts.mediumFont.getHeight();
		int secondY = ScaledCanvas.toScreenY(80);
		int thirdY = ScaledCanvas.toScreenY(80) + LayoutFonts.mediumFont.getHeight();
		drawCenteredLabel(g, LayoutFonts.mediumFont, firstNames[indices[0]], firstX, firstY, false, 0);

		// Before 1.0 the clamp keeps the nickname off screen.
		p = (int)(((long)(elapsed - 65536) << 16) / 8192L);
		p = p < 0 ? 0 : p > 65536 ? 65536 : p;
		String temp = new StringBuffer().append("'").append(nicknames[indices[0]]).append("'").toString();
		offset = -LayoutFonts.mediumFont.stringWidth(temp);
		start = ScaledCanvas.screenWidth / 2;
		distanceFixed = start - offset < 0 ? -(-(start - offset) << 16) : start - offset << 16;
		slide = ((p ^ distanceFixed) & 0x8000000) != 0
				? -(int)((long)-p * distanceFixed >> 16)
				: (int)((long)p * distanceFixed >> 16);
		drawCenteredLabel(g, LayoutFonts.mediumFont, temp, offset + (slide < 0 ? -(-slide >> 16) : slide >> 16), secondY, false, 0);

		p = (int)(((long)(elapsed - 131072) << 16) / 8192L);
		p = p < 0 ? 0 : p > 65536 ? 65536 : p;
		offset = -LayoutFonts.mediumFont.stringWidth(playerNames[indices[0]]);
		start = ScaledCanvas.screenWidth / 2;
		distanceFixed = start - offset < 0 ? -(-(start - offset) << 16) : start - offset << 16;
		slide = ((p ^ distanceFixed) & 0x8000000) != 0
				? -(int)((long)-p * distanceFixed >> 16)
				: (int)((long)p * distanceFixed >> 16);
		drawCenteredLabel(g, LayoutFonts.mediumFont, playerNames[indices[0]], offset + (slide < 0 ? -(-slide >> 16) : slide >> 16), thirdY, false, 0);
	}

    // Positions, timings and scales below are 16.16 fixed point values
    private void paintMatchBeginSubstage2(Graphics graphics) {
        // Sub-stage 2 repeats sub-stage 1 for the opponent, indices[1], with slot 1's figure half
        // a screen further right and moving left; drawHighlight itself returns while paused, so no
        // check is needed here.
        int highlightTime1 = 65536;
        int highlightTime2 = 131072;
        int highlightTime3 = 196608;
        int blueHighlightTime;
        int arrowTime;
        // Same flash times as sub-stage 1: 3.0 plus 21845 (about 0.33), then 0.5 and 0.25 more.
        int lastHighlightTime = (arrowTime = (blueHighlightTime = 196608 + 21845) + 32768) + 16384;
        drawHighlight(graphics, fadeUp, 0, 16384);
        drawHighlight(graphics, fadeUp, highlightTime1, 16384);
        drawHighlight(graphics, fadeUp, highlightTime2, 16384);
        drawHighlight(graphics, fadeUp, highlightTime3, 16384);
        drawHighlight(graphics, fadeUpBlue, blueHighlightTime, 16384);
        drawHighlight(graphics, arrowImage, arrowTime, 16384);
        drawHighlight(graphics, fadeUp, lastHighlightTime, 16384);
        int rowHeight = ScaledCanvas.screenHeight / 16 + 2;
        int stackProgress;
        if ((stackProgress = (int) (((long) elapsed << 16) / 196608)) > 65536) {
            stackProgress = 65536;
        }
        int fraction = getFraction();
        int swing = -(ScaledCanvas.toScreenX(40) < 0 ? -(-ScaledCanvas.toScreenX(40) << 16)
                : ScaledCanvas.toScreenX(40) << 16);
        int rowsFixed;
        int rowCount = (rowsFixed = ((stackProgress ^ 16 << 16) & 0x8000000) != 0
                ? -(int) ((long) -stackProgress * (16 << 16) >> 16)
                : (int) ((long) stackProgress * (16 << 16) >> 16)) < 0 ? -(-rowsFixed >> 16) : rowsFixed >> 16;
        // Whole rows and the fraction of the last row, as in sub-stage 1.
        int lastRowFraction = rowsFixed - (rowCount < 0 ? -(-rowCount << 16) : rowCount << 16);
        for (int row = 0; row < rowCount; row++) {
            ScaledCanvas.pushClip(0, row * rowHeight, ScaledCanvas.screenWidth, rowHeight);
            int rowWidth;
            if (row == rowCount - 1) {
                // The last row is only partly uncovered
                rowWidth = (((lastRowFraction ^ (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16)) & 0x8000000) != 0
                        ? -(int) ((long) -lastRowFraction * (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16) >> 16)
                        : (int) ((long) lastRowFraction * (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16) >> 16)) < 0
                        ? -(-(((lastRowFraction ^ (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16)) & 0x8000000) != 0
                        ? -(int) ((long) -lastRowFraction * (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16) >> 16)
                        : (int) ((long) lastRowFraction * (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16) >> 16)) >> 16)
                        : (((lastRowFraction ^ (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16)) & 0x8000000) != 0
                        ? -(int) ((long) -lastRowFraction * (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16) >> 16)
                        : (int) ((long) lastRowFraction * (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16) >> 16)) >> 16;
            } else {
                rowWidth = ScaledCanvas.screenWidth;
            }
            drawStack(graphics, 1, 1,
                    rowWidth + ((((fraction ^ swing) & 0x8000000) != 0 ? -(int) ((long) -fraction * swing >> 16)
                    : (int) ((long) fraction * swing >> 16)) < 0
                    ? -(-(((fraction ^ swing) & 0x8000000) != 0 ? -(int) ((long) -fraction * swing >> 16)
                    : (int) ((long) fraction * swing >> 16)) >> 16)
                    : (((fraction ^ swing) & 0x8000000) != 0 ? -(int) ((long) -fraction * swing >> 16)
                    : (int) ((long) fraction * swing >> 16)) >> 16) - ScaledCanvas.screenWidth / 2,
                    ScaledCanvas.screenHeight, 0, false, 0);
            ScaledCanvas.popClip();
        }
        int nameProgress;
        if ((nameProgress = (int) (((long) elapsed << 16) / 8192)) > 65536) {
            nameProgress = 65536;
        }
        int nameStartX = -LayoutFonts.mediumFont.stringWidth(firstNames[indices[1]]);
        int nameCenterX = ScaledCanvas.screenWidth / 2;
        int nameX = nameStartX + ((((nameProgress ^ (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -nameProgress * (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16) >> 16)
                : (int) ((long) nameProgress * (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16) >> 16)) < 0
                ? -(-(((nameProgress ^ (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -nameProgress * (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16) >> 16)
                : (int) ((long) nameProgress * (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16) >> 16)) >> 16)
                : (((nameProgress ^ (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -nameProgress * (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16) >> 16)
                : (int) ((long) nameProgress * (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16) >> 16)) >> 16);
        int nameY = ScaledCanvas.toScreenY(80) - LayoutFonts.mediumFont.getHeight();
        int nicknameY = ScaledCanvas.toScreenY(80);
        int playerNameY = ScaledCanvas.toScreenY(80) + LayoutFonts.mediumFont.getHeight();
        drawCenteredLabel(graphics, LayoutFonts.mediumFont, firstNames[indices[1]], nameX, nameY, false, 0);
        int nicknameRawProgress;
        int nicknameProgress = (nicknameRawProgress = (int) (((long) (elapsed - 65536) << 16) / 8192)) < 0 ? 0
                : nicknameRawProgress > 65536 ? 65536 : nicknameRawProgress;
        String nickname = new StringBuffer().append("'").append(nicknames[indices[1]]).append("'").toString();
        int nicknameStartX = -LayoutFonts.mediumFont.stringWidth(nickname);
        int nicknameCenterX = ScaledCanvas.screenWidth / 2;
        drawCenteredLabel(graphics, LayoutFonts.mediumFont, nickname,
                nicknameStartX + ((((nicknameProgress ^ (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -nicknameProgress * (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16) >> 16)
                : (int) ((long) nicknameProgress * (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16) >> 16)) < 0
                ? -(-(((nicknameProgress ^ (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -nicknameProgress * (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16) >> 16)
                : (int) ((long) nicknameProgress * (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16) >> 16)) >> 16)
                : (((nicknameProgress ^ (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -nicknameProgress * (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16) >> 16)
                : (int) ((long) nicknameProgress * (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16) >> 16)) >> 16),
                nicknameY, false, 0);
        int playerNameRawProgress;
        int playerNameProgress = (playerNameRawProgress = (int) (((long) (elapsed - 131072) << 16) / 8192)) < 0 ? 0
                : playerNameRawProgress > 65536 ? 65536 : playerNameRawProgress;
        int playerNameStartX = -LayoutFonts.mediumFont.stringWidth(playerNames[indices[1]]);
        int playerNameCenterX = ScaledCanvas.screenWidth / 2;
        drawCenteredLabel(graphics, LayoutFonts.mediumFont, playerNames[indices[1]],
                playerNameStartX + ((((playerNameProgress ^ (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -playerNameProgress * (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16) >> 16)
                : (int) ((long) playerNameProgress * (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16) >> 16)) < 0
                ? -(-(((playerNameProgress ^ (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -playerNameProgress * (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16) >> 16)
                : (int) ((long) playerNameProgress * (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16) >> 16)) >> 16)
                : (((playerNameProgress ^ (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -playerNameProgress * (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16) >> 16)
                : (int) ((long) playerNameProgress * (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16) >> 16)) >> 16),
                playerNameY, false, 0);
    }

    protected final void saveState(DataOutputStream stream) {
        // Games with more than two players write nothing at all, not even the leading flag.
        if (currentTurn > 2) {
            return;
        }
        try {
            // A leading boolean says whether a game follows; the fields below must match
            // loadState's order exactly, followed by each BaseDarts' own data.
            if (canOpenMenu()) {
                stream.writeBoolean(true);
                stream.writeInt(stage);
                stream.writeInt(elapsed);
                stream.writeInt(duration);
                stream.writeInt(elapsedFrames);
                for (int i = 0; i < firstRoundIds.length; i++) {
                    stream.writeInt(firstRoundIds[i]);
                }
                for (int i = 0; i < keyTimes.length; i++) {
                    stream.writeInt(keyTimes[i]);
                }
                for (int i = 0; i < keyCounts.length; i++) {
                    stream.writeInt(keyCounts[i]);
                }
                for (int i = 0; i < 4; i++) {
                    stream.writeInt(indices[i]);
                    stream.writeInt(setsWon[i]);
                    stream.writeInt(legsWon[i]);
                }
                stream.writeInt(phase);
                stream.writeBoolean(freshGameRules);
                stream.writeInt(currentTurn);
                stream.writeInt(drawPhase);
                stream.writeInt(currentRound);
                stream.writeInt(modeFlag);
                stream.writeInt(opponentMask);
                stream.writeInt(iFirstPlayer);
                stream.writeInt(pairedSlot);
                stream.writeInt(animX);
                stream.writeInt(animY);
                stream.writeInt(bannerHeight);
                stream.writeInt(bannerAlpha);
                stream.writeInt(rightEdge);
                stream.writeInt(bottomEdge);
                playerOne.saveState(stream);
                playerTwo.saveState(stream);
            } else {
                stream.writeBoolean(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void loadState(DataInputStream stream) throws IOException {
        try {
            // Fields are read in saveState's order. stage is assigned directly, so neither
            // exitState nor enterState runs; afterwards only the message is hidden and the player
            // sheets reloaded.
            if (stream.readBoolean()) {
                stage = stream.readInt();
                elapsed = stream.readInt();
                duration = stream.readInt();
                elapsedFrames = stream.readInt();
                for (int i = 0; i < firstRoundIds.length; i++) {
                    firstRoundIds[i] = stream.readInt();
                }
                for (int i = 0; i < keyTimes.length; i++) {
                    keyTimes[i] = stream.readInt();
                }
                for (int i = 0; i < keyCounts.length; i++) {
                    keyCounts[i] = stream.readInt();
                }
                for (int i = 0; i < 4; i++) {
                    indices[i] = stream.readInt();
                    setsWon[i] = stream.readInt();
                    legsWon[i] = stream.readInt();
                }
                phase = stream.readInt();
                freshGameRules = stream.readBoolean();
                currentTurn = stream.readInt();
                drawPhase = stream.readInt();
                currentRound = stream.readInt();
                modeFlag = stream.readInt();
                opponentMask = stream.readInt();
                iFirstPlayer = stream.readInt();
                pairedSlot = stream.readInt();
                animX = stream.readInt();
                animY = stream.readInt();
                bannerHeight = stream.readInt();
                bannerAlpha = stream.readInt();
                rightEdge = stream.readInt();
                bottomEdge = stream.readInt();
                // playerOne and playerTwo must already exist with the same types as when saved,
                // since each reads its own data.
                playerOne.loadState(stream);
                playerTwo.loadState(stream);
                hideMessage();
                loadPlayerAnims();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reads a binary CSV resource: column names and types first, then the column data.
    // Each column array is added to the vector; returns the column names, or null on failure.
    public static final String[] loadTable(String path, Vector columns) {
        // Layout: column and row counts as shorts, then a UTF name and type byte per column, then
        // each column's rows in column order, type 1 as UTF strings and type 2 as single bytes.
        // Any other type or read failure returns null.
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = Application.currentApplication.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            short columnCount = stream.readShort();
            short rowCount = stream.readShort();
            String[] names = new String[columnCount];
            byte[] types = new byte[columnCount];
            for (int i = 0; i < columnCount; i++) {
                names[i] = stream.readUTF();
                types[i] = stream.readByte();
                switch (types[i]) {
                    case 1:
                        // One array per column is added in column order, so columns must be empty
                        // on entry for element i to be column i.
                        columns.addElement(new String[rowCount]);
                        break;
                    case 2:
                        columns.addElement(new byte[rowCount]);
                        break;
                    default:
                        throw new Exception("Error - unknown datatype in binary CSV file: " + types[i]);
                }
            }
            for (int i = 0; i < columnCount; i++) {
                switch (types[i]) {
                    case 1:
                        {
                            String[] strings = (String[]) columns.elementAt(i);
                            for (int row = 0; row < rowCount; row++) {
                                strings[row] = stream.readUTF();
                            }
                            break;
                        }
                    case 2:
                        {
                            byte[] bytes = (byte[]) columns.elementAt(i);
                            for (int row = 0; row < rowCount; row++) {
                                bytes[row] = stream.readByte();
                            }
                            break;
                        }
                    default:
                        throw new Exception("Error - unknown datatype in binary CSV file: " + types[i]);
                }
            }
            return names;
        } catch (Exception e) {
            return null;
        } finally {
            // The resource stream is closed on every path; a failure while closing is ignored.
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static final byte[] readBytes(Vector columns, int index) {
        // The element must be a byte column, or the cast throws ClassCastException.
        return (byte[]) columns.elementAt(index);
    }

    public static final String[] readStrings(Vector columns, int index) {
        // The element must be a String column, or the cast throws ClassCastException.
        return (String[]) columns.elementAt(index);
    }

    public final void handlePointerPressed(int x, int y) {
        // A press while the application is paused is marked consumed so pointerPressed ignores it.
        if (Application.paused) {
            pressConsumed = true;
            return;
        }
        // Every handled press starts undragged, so a tap without a drag can start the accuracy
        // step.
        aimAdjusted = false;
        pressConsumed = false;
        pointerX = x;
        pointerY = y;
        // While paused the press goes to the open menu, with the same priority as update().
        if (paused) {
            if (cheatsShown) {
                cheatMenuLayout.pointerPressed(pointerX, pointerY);
            } else if (restartAsked) {
                restartMenu.pointerPressed(pointerX, pointerY);
            } else if (quitAsked) {
                quitMenu.pointerPressed(pointerX, pointerY);
            } else {
                pauseMenu.pointerPressed(pointerX, pointerY);
            }
            pressConsumed = true;
            return;
        }
        if (!zoomedOut && (stage == 4 || stage == 3)) {
            // A press inside the header band while the ring is up, state 1 with throwPhase 1,
            // returns to aiming; any header press ends here.
            if (y > rectTop.y && y < rectTop.y + rectTop.height) {
                BaseDarts player;
                if (stage == 4) {
                    player = this.playerTwo;
                } else {
                    player = playerOne;
                }
                if (player.state == 1 && !player.isPlayerTurn() && player.throwPhase == 1) {
                    player.throwPhase = 0;
                    player.resetRing(true);
                    player.setState(2);
                    goingToAccuracy = false;
                }
                return;
            }
            // gameType 9 only: a press below the header and above the soft-key bar in stage 4
            // while aiming asks playerTwo for a rethrow.
            if (MainMenuScreen.gameType == 9 && stage == 4 && this.playerTwo.state == 1 && !this.playerTwo.isPlayerTurn()
                    && y > dartsArea.y && y < ScaledCanvas.screenHeight - MainMenuScreen.barSprite.getHeight2(0)) {
                this.playerTwo.requestRethrow();
                goingToAccuracy = false;
                aimLocked = false;
            }
        }
    }

	static boolean busy = false;
	
	public final void pointerPressed(int x, int y) {

		// pressConsumed skips the touch that handlePointerPressed already gave to a menu.
		if ((Application.paused) || (paused) || (pressConsumed))
			return;
		
		lastTouchX = x;
		lastTouchY = y;

		BaseDarts darts = null;

		// stage 4: second player's turn, stage 3: first player's turn
		if (stage == 4)
			darts = playerTwo;
		else if (stage == 3)
			darts = playerOne;

		// The stage test runs before darts.isPlayerTurn(), so darts, which is null outside stages 3 and
		// 4, is never dereferenced.
		if ((!zoomedOut) && ((stage == 4) || (stage == 3)) && (!darts.isPlayerTurn())) {
			// Only presses inside dartsArea's vertical range act; other presses fall through and
			// change nothing.
			if ((y > dartsArea.y) && (y < dartsArea.y + dartsArea.height)) { // are we touching darts area?

				if ((darts.state == 1) && (darts.throwPhase == 0)) { // still aiming

					// The first tap locks the aim only left of dartsArea's right edge; a tap
					// further right leaves aimLocked clear.
					if ((!aimLocked) && (!goingToAccuracy)) {
						if (x < dartsArea.x + dartsArea.width) { // if on the board
							aimLocked = true; // locked!

							int scaledX, scaledY, worldTouchX, worldTouchY, touchX, touchY, dx, dy;
						
							// fixed-point cursor * projectionScale (pixels per board unit), then back to an integer
							scaledX = ((darts.cursorX ^ darts.projectionScale) & 0x8000000) != 0
									? -(int) ((long) -darts.cursorX * darts.projectionScale >> 16)
									: (int) ((long) darts.cursorX * darts.projectionScale >> 16);
							// Cursor times projectionScale, truncated to whole pixels.
							scaledY = ((darts.cursorY ^ darts.projectionScale) & 0x8000000) != 0
									? -(int) ((long) -darts.cursorY * darts.projectionScale >> 16)
									: (int) ((long) darts.cursorY * darts.projectionScale >> 16);
							worldTouchX = scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16;
							worldTouchY = scaledY < 0 ? -(-scaledY >> 16) : scaledY >> 16;

							// we want to aim the darts on the centre of the board surface (wherever they touched) but
							// adjust it by the centre of the player marker
								
							touchX = worldTouchX - (x - dartsArea.x - (dartsArea.width >> 1)); touchY = worldTouchY - (y - dartsArea.y - (dartsArea.height >> 1));
							
							// The tap's offset from the area center is subtracted and the result
							// divided back by projectionScale: with cursor 0, scale 2.0 and a tap
							// 10 pixels right of center, targetX becomes -5.0.
							dx = touchX < 0 ? -(-touchX << 16) : touchX << 16;
							dy = touchY < 0 ? -(-touchY << 16) : touchY << 16;
							
							// back from board space to cursor space
							darts.targetX = (int) (((long) dx << 16) / darts.projectionScale);
							darts.targetY = (int) (((long) dy << 16) / darts.projectionScale);
							
							return;
						}
					}
					else { // aim is locked, this is the second selection to 'lock' accuracy
						
						// A second tap after a drag does not go on; a later tap with no drag in
						// between does.
						if (!aimAdjusted) { // the aim was not dragged, go straight on
							goingToAccuracy = true;
						}
						
						if (goingToAccuracy) {
							System.out.println("going to accuracy...");
							aimLocked = false;

							// Starts the accuracy step: the ring is reset, aimLocked cleared, and
							// throwPhase 1 ends further aim taps.
							darts.resetRing(false);
							
							darts.throwPhase = 1; // no more selection necessary

						}
					}
				}
				
				return; // we interacted with the board but didn't really do anything that warrants continuing
			}
		}
	}

	public final void pointerDragged(int x, int y) {

		if ((Application.paused) || (paused))
			return;

		BaseDarts darts = null;

		if (stage == 4)
			darts = playerTwo;
		else if (stage == 3)
			darts = playerOne;

		// Acts only while aiming in stage 3 or 4, not zoomed, with isPlayerTurn() false and the
		// drag inside dartsArea's vertical range; stage is tested before darts is used.
		if ((!zoomedOut) && ((stage == 4) || (stage == 3))
				&& ((darts.state == 1) && (darts.throwPhase == 0)) && (!darts.isPlayerTurn())
				&& (y > dartsArea.y) && (y < dartsArea.y + dartsArea.height)) { // are we touching darts area?

			int scaledX, scaledY, worldTouchX, worldTouchY, touchX, touchY, dx, dy;
			
			scaledX = ((darts.cursorX ^ darts.projectionScale) & 0x8000000) != 0
					? -(int) ((long) -darts.cursorX * darts.projectionScale >> 16)
					: (int) ((long) darts.cursorX * darts.projectionScale >> 16);
			scaledY = ((darts.cursorY ^ darts.projectionScale) & 0x8000000) != 0
					? -(int) ((long) -darts.cursorY * darts.projectionScale >> 16)
					: (int) ((long) darts.cursorY * darts.projectionScale >> 16);
			worldTouchX = scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16;
			worldTouchY = scaledY < 0 ? -(-scaledY >> 16) : scaledY >> 16;

			// Moves three pixels per drag event, opposite to the finger's motion: a drag to the
			// left adds 3, and no horizontal motion counts as rightward and subtracts 3.
			touchX = worldTouchX; touchY = worldTouchY;				

			// nudge the cursor by a fixed step against the drag direction
			if (lastTouchX - x > 0)
				touchX += 3;
			else
				touchX -= 3;
			
			if (lastTouchY - y > 0)
				touchY += 3;
			else
				touchY -= 3;

			dx = touchX < 0 ? -(-touchX << 16) : touchX << 16;
			dy = touchY < 0 ? -(-touchY << 16) : touchY << 16;
			
			// Cursor and target both receive the new position; with scale 2.0 a 3-pixel nudge is
			// 1.5 in cursor units.
			darts.cursorX = darts.targetX = (int) (((long) dx << 16) / darts.projectionScale);
			darts.cursorY = darts.targetY = (int) (((long) dy << 16) / darts.projectionScale);

			aimAdjusted = true;
		}

		// The last position is updated on every drag event, including ignored ones, so the next
		// event measures from here.
		lastTouchX = x;
		lastTouchY = y;
	}
}
