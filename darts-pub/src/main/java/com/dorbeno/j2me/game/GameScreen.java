package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Font;
import com.dorbeno.j2me.lib.gfx.Screen;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.control.Button;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.ButtonLayout;
import com.dorbeno.j2me.lib.gui.layout.InputState;
import com.dorbeno.j2me.lib.gui.layout.MessageBox;
import com.dorbeno.j2me.lib.snd.SoundPlayer;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.util.StringTable;
import java.util.Random;
import javax.microedition.lcdui.Image;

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

	public boolean paused = false;

	public boolean backgroundLoaded = false;

	public boolean paused2 = false;
	public boolean boardReady = false;

	public boolean resultShown = false;

	public static Font font;

	public static Font rectTop       = new Font(0,0,0,0);
	public static Font dartsArea     = new Font(0,0,0,0);
	public static Font rectLeft      = new Font(0,0,0,0);
	public static Font activeRect    = new Font(0,0,0,0);
	public static Font rectBottom    = new Font(0,0,0,0);
	public static Font hitRect       = new Font(0, 0,0,0);
	public static Font boardArea     = new Font(0, 0,0,0);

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
	private static int targetSpeed;

	// --- per-state menu controls ---

	public static ButtonLayout layoutHelper      = new ButtonLayout();
	public static Button buttonBack = 
		new Button(false);
	public static Button boldLabel   = 
		new Button(true);
	public static Button buttonOrder      = 
		new Button(true);
	public static Button buttonExit      = 
		new Button(true);
	public static Button buttonHelp = 
		new Button(true);
	public static ButtonLayout layoutBoard   = new ButtonLayout();
	public static Button buttonScoreBack = 
		new Button(false);
	public static Button buttonScoreNext = 
		new Button(true);
	public static Button buttonScoreHome = 
		new Button(true);
	public static ButtonLayout layoutMenu     = new ButtonLayout();
	public static Button buttonMenuBack = 
		new Button(false);
	public static Button buttonMenuUp = 
		new Button(true);
	public static Button buttonMenuDown = 
		new Button(true);

	public static ButtonLayout cheatMenuLayout  = new ButtonLayout();
	public static Button buttonPlayerBack = 
		new Button(false);
	public static Button buttonPlayerUp = 
		new Button(true);
	public static Button buttonPlayerDown = 
		new Button(true);
	public static Button buttonPlayerOk = 
		new Button(true);
	public static Button buttonPlayerAdd = 
		new Button(true);
	public static Button buttonPlayerRemove = 
		new Button(true);

	// --- temporary message popup ---

	private static String label;              // full text, upper-cased
	/**
	 * Holds at most 8 lines.
	 */
	private static String[] labels = new String[8]; // lines split at newlines
	private static int messageLineCount;          // how many slots of labels[] are filled
	private static int messageVersion;         // bumped on every show/hide so repeated text is detectable
	private static int messageStartTime;       // counter value when shown
	private static int maxValue;       // counter value when it disappears
	private static int messageFlags;             // 1 = split into lines at newlines

	// --- menu caches ---

	public static String[] firstNames = null;
	public static String[] playerNames = null;
	public static String[] descriptions = null;
	public static String[] difficultyLabels = null;
	public static String[] infoTexts = null;
	public static String[] helpTexts = null;

	public static byte[] imageData = null;
	public static byte[] portraitData = null;
	public static byte[][] cachedImages = new byte[3][];
	public static byte[] thumbnailData = null;

	// --- player slots ---

	// [0] = you
	public static int[] indices        = new int[4];

	public static int[] playerColors      = { 16711891, 4737741, 4244844, 4243653, 9351359 };

	public static int[] setsWon = new int[4];
	public static int[] legsWon = new int[4];

	// --- gameplay state ---

	/** winner of the last match */
	public int phase;
	/** decides who throws first */
	public BaseDarts playerOne;
	/** the leg being played */
	public BaseDarts playerTwo;

	public boolean freshGameRules;
	public static int currentTurn;

	public static final int[]    legsToWin       = { 3, 3, 3, 3 };

	public static final String[] buttonLabels  = { null, null,null, null };
	public static final String[] buttonHints  = { null, null,null, null };
	public static final String[] buttonLabels2  = { null, null,null, null };
	public static final String[] buttonIcons = { null, null, null, null };

	public static final int[] easySpeeds   =
	{
		FixedMath.fromString("0.1"), FixedMath.fromString("0.3"), FixedMath.fromString("0.5"), FixedMath.fromString("0.8")
	};

	public static final int[] hardSpeeds   =
	{
			FixedMath.fromString("0.4"), FixedMath.fromString("0.6"), FixedMath.fromString("0.9"), FixedMath.fromString("1.0")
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
	public static SpriteSheet imageBackground;
	public static SpriteSheet boardAnim;
	public static SpriteSheet pubBoardAnim;
	public static SpriteSheet imageMatchup;
	public static SpriteSheet imageOverlay;

	public static SpriteSheet[] playerAnims   = new SpriteSheet[4];
	public static SpriteSheet dartboardAnim;

	public static SpriteSheet fadesSheet;

	public static Sprite[] leftFrames      = new Sprite[4];
	public static Sprite[] centerFrames      = new Sprite[4];
	public static Sprite[] centerHitFrames      = new Sprite[4];
	public static Sprite[] boardSprites          = new Sprite[4];
	public static Sprite[] missFrames  = new Sprite[4];
	public static Sprite[] arrowFrames     = new Sprite[4];
	public static Sprite[] digitSprites         = new Sprite[4];
	public static Sprite[] iconSprites         = new Sprite[4];

	public static Sprite dartIcon;

	public static int[] colors =
	{
		873357, 5542460, 13979692, 9672591, 9672591
	};

	public static      Sprite dartboardImage;
	public static      Sprite pubDartboardImage;
	public static Sprite sideViewBackground;
	public static Sprite     pubBackgroundSprite;
	public static Sprite matchupSprite;
	public static Sprite barFrame;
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
	public static Sprite     buttonSprite;
	public static Sprite frameSprite;
	public static Sprite cursorSprite;
	public static Sprite iconSprite;
	private Image backgroundImage;

	public static MessageBox messageBox;

	private static Sprite activeBackground;

	private static Sprite centerSprite;

	private static Sprite leftSprite;

	private static final int ONE_HUNDREDTH   = FixedMath.fromString("0.01");
	private static final int TENTH  = FixedMath.fromString("0.1");
	private static final int QUARTER   = FixedMath.fromString("0.25");
	private static final int SIX = FixedMath.fromString("6.0");

	private static int highlightLength;
	private static int highlightStart;

	private static final String[] dialogTexts    = { null, null, null };
	private static final String[] dialogTitles    = { null, null, null };
	private static final String[] dialogButtons    = { null, null, null };
	private static final String[] dialogHints     =  { null, null, null };

	/** picked at random when practice starts, 0..2 */
	private static int practiceVariant = 0;

	private boolean animationsEnabled = true;

	protected static Random random = new Random();

	private boolean boardPreshuffled = false;

	int focusIndex = 0;

	// --- player order grid: boardSlots columns by rowCount rows ---

	static int innerWidth = Screen.width - Screen.width / 8;
	static int innerHeight = Screen.halfHeight * 2;
	static int boardSlots = 8;
	static int rowCount = 4;
	static int boxHeight = Screen.scale(100);
	/**
	 * The width is split into boardSlots + 2 boxes, and the width of the two spare boxes becomes
	 * the column gaps. With Screen.width 240, innerWidth is 210, boxWidth is 21 and each of the 7
	 * gaps is 6.
	 */
	static int boxWidth = GameScreen.innerWidth / (GameScreen.boardSlots + 2);
	static int boxHalfWidth = GameScreen.boxWidth / 2;
	// gap between rows
	static int cellGapY = (GameScreen.innerHeight - GameScreen.boxHeight * GameScreen.rowCount) / GameScreen.rowCount;
	// gap between columns
	static int cellGapX = (GameScreen.innerWidth - GameScreen.boxWidth * GameScreen.boardSlots) / (GameScreen.boardSlots - 1);
	// centers the grid horizontally
	static int marginX = (Screen.width - GameScreen.innerWidth) / 2;
	static int halfRowGap = GameScreen.cellGapY / 2;
	static int cursorSlot = 0;
	/**
	 * Statics initialize in textual order, so this reads indices[0] while it is still 0.
	 */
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
	static int pairedSlot = -1;
	public static int lastTouchX;
	public static int lastTouchY;
	static boolean aimAdjusted = false;
	static boolean goingToAccuracy = false;
	static boolean aimLocked = false;
	static boolean slotsChanged = false;

	/** starts moving the level toward targetValue, clamped to 0..65536 */
	public static final void setTargetRate(int targetValue, int targetSpeed)
	{
		// Clamping comes before the comparison, so asking for 70000 while already at 65536 returns
		// at once.
		targetValue = targetValue < 0 ? 0 : targetValue > 65536 ? 65536 : targetValue;
		// Returning here leaves targetSpeed untouched, so asking for the level already reached
		// starts no movement.
		if (targetValue == speedY)
			return;
		GameScreen.targetValue = targetValue;
		int numerator = GameScreen.targetValue - speedY;
		// The rate is the distance left divided by the time, both 16.16, widened to long so the
		// shift cannot overflow; going from 0 to 65536 over 131072 (2.0) gives 32768, half the
		// range per time unit.
		GameScreen.targetSpeed = (int)(((long)numerator << 16) / targetSpeed);
	}

	/** sets the level at once, clamped to 0..65536 */
	public static final void setValueClamped(int speedY)
	{
		speedY = speedY < 0 ? 0 : speedY > 65536 ? 65536 : speedY;
		int j = 0;
		// The target and the level are set together, so no movement stays pending.
		targetValue = j = speedY;
		GameScreen.speedY = j;
	}

	/** shows a message for the given time; returns -1 if one is shown and replace is false */
	public static final int showMessage(String text, boolean replace, int time, int flags)
	{
		String upper = text.toUpperCase();
		// If a message is up and replace is false, nothing changes, not even the version.
		if (label != null && !replace)
		{
			return -1;
		}
		label = upper;
		messageStartTime = counter;
		maxValue = counter + time;
		messageFlags = flags;
		// Bumped before the split, so the returned value names this exact message; callers pass it
		// to isMessageReplaced later.
		messageVersion++;
		if (flags == 1)
		{
			int lineCount = 0;
			labels[0] = "";
			int start = 0;
			// Each newline ends one line: "A\nB" fills two slots, a trailing newline leaves an
			// empty last line, and text with no newline fills one slot.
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
			messageLineCount = 0;
		}
		return messageVersion;
	}

	public static final void hideMessage()
	{
		label = null;
		// Hiding counts as a change too, so isMessageReplaced turns true for the message that was
		// up.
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
		if (messageVersion > version)
		{
			return true;
		}
		return false;
	}

	/** elapsed / duration in 16.16 fixed point */
	public final int getProgress()
	{
		if (duration < 0)
		{
			// States with no fixed end report the raw elapsed time, not a fraction.
			return elapsed;
		}
		// Widened to long before the shift; elapsed 65536 (1.0) over duration 131072 (2.0) gives
		// 32768 (0.5).
		return (int)(((long)elapsed << 16) / duration);
	}

	/** loads again what the current state needs */
	public final void reloadStateResources()
	{
		Application.freeMemory();
		dartboardAnim.load();
		// Cases 0 and 1 leave the switch and load the menu background before the shared tail. Case
		// 2 breaks out of the whole block and skips that step. Every other case returns.
		loadMenu:
		{
			switch (stage)
			{
				case 0:
					BaseDarts.resources.load();
					break;
				case 1:
					break;
				case 2:
					break loadMenu;
				case 3:
				case 4:
				case 5:
				case 6:
					// The menu images are released before the board loads, so both are not held at
					// once.
					imageBackground.unload();
					imageOverlay.unload();
					BaseDarts.resources.load();
					loadDartboard();
					if (GameSettings.boardType != 1)
					{
						if (pubBackgroundSprite == null)
						{
							pubBackgroundSprite = Sprite.fromFile("player-side-view-pub-background_00.png");
						}
						else
						{
							pubBackgroundSprite.load();
						}
						if (pubBackgroundSprite == null)
						{
							return;
						}
						return;
					}
					if (sideViewBackground == null)
					{
						sideViewBackground = Sprite.fromFile("player-side-view-background_00.png");
					}
					else
					{
						sideViewBackground.load();
					}
					if (sideViewBackground == null)
					{
						return;
					}
					return;
				case 7:
					boardAnim.unload();
					pubBoardAnim.unload();
					if (sideViewBackground != null)
					{
						sideViewBackground.unload();
					}
					if (pubBackgroundSprite != null)
					{
						pubBackgroundSprite.unload();
					}
					Application.freeMemory();
					imageBackground.load();
					if (drawPhase >= legsToWin[GameSettings.difficulty])
					{
						backgroundImage = null;
						Application.freeMemory();
						imageOverlay.load();
						imageMatchup.load();
						backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
					}
					return;
				default:
					return;
			}
			if (GameSettings.menuBackground != null)
			{
				GameSettings.menuBackground.load();
			}
			BaseDarts.resources.load();
		}
		// Shared tail for states 0 to 2: the board and side-view images are dropped before the
		// menu images load.
		BaseDarts.resources.load();
		boardAnim.unload();
		pubBoardAnim.unload();
		if (sideViewBackground != null)
		{
			sideViewBackground.unload();
		}
		if (pubBackgroundSprite != null)
		{
			pubBackgroundSprite.unload();
		}
		Application.freeMemory();
		if (backgroundImage == null)
		{
			backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
		}
		if (stage == 2)
		{
			imageBackground.load();
			imageOverlay.load();
			return;
		}
		imageBackground.load();
		imageOverlay.load();
	}

	/** loads the dartboard of the chosen venue (1 = standard, else pub) */
	public final void loadDartboard()
	{
		if (GameSettings.boardType != 1)
		{
			// The sheet and sprite are created only on the first call; later calls just load them
			// again.
			if (pubBoardAnim == null)
			{
				pubBoardAnim = new SpriteSheet("/dartboardpub.is", false);
			}
			if (pubDartboardImage == null)
			{
				pubDartboardImage = pubBoardAnim.getSprite("dartboard-pub");
			}
			pubDartboardImage.load();
		}
		if (GameSettings.boardType == 1)
		{
			if (boardAnim == null)
			{
				boardAnim = new SpriteSheet("/dartboard.is", false);
			}
			if (dartboardImage == null)
			{
				dartboardImage = boardAnim.getSprite("dartboard");
			}
			dartboardImage.load();
		}
	}

	/** sets up the current state; returns its duration, -1 for none */
	public final int enterState()
	{
		// Cleared on every entry, so frame counts start from zero in each state.
		elapsedFrames = 0;
		switch (stage)
		{
			case 0:
				Application.freeMemory();
				if (GameSettings.menuBackground != null)
				{
					GameSettings.menuBackground.load();
				}
				if (backgroundImage == null)
				{
					backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
				}
				imageBackground.load();
				imageOverlay.load();
				opponentMask = 0;
				// One bit per name except yours; with four names and indices[0] == 1 the mask is
				// 0b1101 (13).
				for (int i = 0; i < playerNames.length; i++)
				{
					if (i != indices[0])
					{
						opponentMask |= 1 << i;
					}
				}
				// Durations are 16.16 fixed point: 196608 is 3.0, 262144 is 4.0, 524288 is 8.0 and
				// 655360 is 10.0. Message times use the same scale.
				return 196608;
			case 1:
				SoundPlayer.prepare(1);
				Application.freeMemory();
				if (backgroundImage == null)
				{
					backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
				}
				imageBackground.load();
				imageOverlay.load();
				resetPlayerSlots();
				dartboardAnim.load();
				// A new match clears the set counts; state 2 does the same for legs.
				setsWon[0] = 0;
				setsWon[1] = 0;
				currentRound = 0;
				return 262144;
			case 2:
				if (backgroundImage == null)
				{
					backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
				}
				imageBackground.load();
				imageOverlay.load();
				legsWon[0] = 0;
				legsWon[1] = 0;
				modeFlag = 0;
				startPractice();
				SoundPlayer.prepare(0);
				// Dividing by 100 maps 0..299 onto 0, 1 or 2.
				practiceVariant = randomRange(0, 299) / 100;
				return -1;
			case 3:
				imageBackground.unload();
				imageOverlay.unload();
				Application.freeMemory();
				loadDartboard();
				if (GameSettings.boardType != 1)
				{
					dartboardAnim.load();
				}
				if (GameSettings.boardType != 1)
				{
					resetPlayerSlots();
					if (pubBackgroundSprite == null)
					{
						pubBackgroundSprite = Sprite.fromFile("player-side-view-pub-background_00.png");
					}
					else
					{
						pubBackgroundSprite.load();
					}
					if (pubBackgroundSprite == null)
					{
					}
				}
				else if (sideViewBackground == null)
				{
					sideViewBackground = Sprite.fromFile("player-side-view-background_00.png");
				}
				else
				{
					sideViewBackground.load();
				}
				// Resets the message time base, so the opening message starts at 0 and ends at
				// 262144 (4.0).
				counter = 0;
				// Only the first leg of a set runs the throw that decides who starts.
				if (modeFlag == 0)
				{
					playerOne.start(currentTurn, 0);
					showMessage("" + StringTable.get(111), true, 262144, 0);
				}
				return -1;
			case 4:
				{
					hideMessage();
					// whoever won the first throw starts the odd legs
					int starter = playerOne.getWinner() ^ modeFlag & 1;
					// & binds tighter than ^, so this is winner ^ (modeFlag & 1): the first-throw
					// winner starts legs 0, 2 and 4, and the other player starts legs 1 and 3.
					playerTwo.start(currentTurn, starter);
					if (!playerOne.isMultiplayer())
					{
						showMessage(playerNames[indices[starter]].toUpperCase() + " " + StringTable.get(112),
								true, 196608, 0);
					}
					else
					{
						showMessage("" + StringTable.get(114) + " " + (starter + 1) + " " + StringTable.get(115),
								true, 131072, 0);
					}
					return -1;
				}
			case 5:
				// A negative winner is a drawn leg, which counts for nobody.
				if (playerTwo.getWinner() >= 0)
				{
					legsWon[playerTwo.getWinner()]++;
				}
				// Advancing the leg count flips who starts the next leg.
				modeFlag++;
				if (freshGameRules)
				{
					if (playerTwo.isMultiplayer())
					{
						if (playerTwo.getWinner() < 0)
						{
							showMessage("" + StringTable.get(190), true, 196608, 0);
						}
						else
						{
							showMessage("PLAYER " + (playerTwo.getWinner() + 1) + " " + StringTable.get(120),
									true, 196608, 0);
						}
					}
					else if (playerTwo.getWinner() == 0)
					{
						showMessage("" + StringTable.get(118), true, 196608, 0);
					}
					else if (playerTwo.getWinner() == 1)
					{
						showMessage("" + StringTable.get(119), true, 196608, 0);
					}
					else
					{
						showMessage("it's a draw", true, 196608, 0);
					}
				}
				else if (playerTwo.getWinner() == 0)
				{
					showMessage("" + StringTable.get(116), true, 196608, 0);
				}
				else if (playerTwo.getWinner() == 1)
				{
					showMessage("" + StringTable.get(117), true, 196608, 0);
				}
				else
				{
					showMessage("it's a draw", true, 196608, 0);
				}
				return -1;
			case 6:
				{
					// Equal leg counts give the set to player 1.
					int setWinner = legsWon[0] > legsWon[1] ? 0 : 1;
					setsWon[setWinner]++;
					currentRound++;
					return -1;
				}
			case 7:
				// Equal set counts make slot 1 the winner.
				phase = setsWon[0] > setsWon[1] ? 0 : 1;
				if (phase == 1 && !paused)
				{
					SoundPlayer.prepare(0);
					SoundPlayer.play(0, 2, true, 0, 100);
				}
				drawPhase++;
				boardAnim.unload();
				pubBoardAnim.unload();
				if (sideViewBackground != null)
				{
					sideViewBackground.unload();
				}
				if (pubBackgroundSprite != null)
				{
					pubBackgroundSprite.unload();
				}
				Application.freeMemory();
				imageBackground.load();
				// Once the matches played reach legsToWin for the difficulty, the matchup images
				// are loaded as well.
				if (drawPhase >= legsToWin[GameSettings.difficulty])
				{
					// The old image is dropped and memory freed before the new one is decoded, so
					// the two are never held together.
					backgroundImage = null;
					Application.freeMemory();
					imageOverlay.load();
					imageMatchup.load();
					backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
				}
				return 524288;
			case 8:
				GameSettings.finishSeries(GameSettings.difficulty);
				// Restarts the match count for the next series.
				drawPhase = 0;
				return 655360;
			case 9:
				return -1;
			default:
				return -1;
		}
	}

}
