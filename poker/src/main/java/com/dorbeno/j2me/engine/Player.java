/*
 * Models one seat at the poker table: its hand, chip stack, screen position, personality flags,
 * lifetime counters, speech animation and message text. The constructor branches on the type: type
 * 0 takes the player name, a ChipCounter of kind 1 and saved stats, and type 1 gets a seat, a
 * style and mood, a unique random or fixed name and a tinted sprite. In a betting turn,
 * planActions fills the static actionPlan, canCheck and canFold shared by every instance, and
 * chooseAction then picks a type-1 bet from them before both types route the result through
 * placeBet, checkHand or foldHand into GameState. Names are kept unique through a static registry
 * that pickName loops against. Counters persist through saveStats and loadStats, table state
 * through writeState and readState, and the paint methods draw relative to a camera offset.
 */
package com.dorbeno.j2me.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ImageBank;
import unnamed.ScaledCanvas;
import unnamed.Sprite;

public final class Player
{
	/**
	 * Animation sequence names indexed by the action number passed to speak; entry 0 is started by
	 * initSprite, and speak loops entries 6 and 10.
	 */
	private static String[] actionNames =
	{
		"playing", "fold", "check", "bet", "talk", "victory",
		"defeat", "look left", "look right", "peek", "drink/tell"
	};

	private static byte[][] actionRanges =
	{
		{   3, 2 },
		{   0, 3 },
		{  16, 4 },
		{  29, 3 },
		{  34, 2 },
		{  39, 2 },
		{  10, 4 },
		{   5, 5 },
		{  14, 2 },
		{  26, 3 },
		{  23, 3 },
		{  36, 3 },
		{  20, 3 },
		{  32, 2 }
	};

	/**
	 * Screen offsets from posY and posX, scaled once at class load for the stack, its badge and
	 * the name block; nameOffsetY is negative, so the name sits above posY.
	 */
	private static int badgeOffsetY = ScaledCanvas.mapY(50);
	private static int stackOffsetY = ScaledCanvas.mapY(50);
	private static int stackOffsetX = ScaledCanvas.mapX(25);
	private static int nameOffsetY = -ScaledCanvas.mapY(35);

	public String name;
	public char[] nameChars;
	public PokerHand hand;
	/**
	 * 0 for the human seat and 1 for computer seats; getCardText, showMessage and chooseAction
	 * branch on it.
	 */
	private int playerType;
	/**
	 * Chips this player has put in against GameState.maxBet; the amount still owed is maxBet minus
	 * this.
	 */
	public int totalBet;
	public int chips;
	/**
	 * Counted in the lastAction 4 branch; while it is still zero that branch counts a bluff, and
	 * afterwards a caught bluff.
	 */
	public int actionCount;
	public int posX;
	public int posY;
	public ChipCounter stack;
	public boolean inPlay;
	public boolean canAct;
	public long totalWon;
	public long totalInvested;
	public int handsWon;
	public int handsLost;
	public int handsDrawn;
	public int showdowns;
	public int folds;
	public int checks;
	public int calls;
	public int bets;
	public int raises;
	public int bluffs;
	public int bluffsCaught;
	public int turns;
	public int tellsUsed;
	public int peeks;
	public int talks;
	public int victories;
	public int defeats;
	public int allIns;
	public long bankroll;
	public int bestStreak;
	public int longestWinStreak;
	public int winStreak;
	public int longestLoseStreak;
	public int loseStreak;
	public int ringCount;
	// career statistics the front end shows (GameController.buildStatsText)
	public int handTypeTotal, discardCount, shuffleCount;
	public int dealtCount, dealtPairCount, dealtTwoPairCount, dealtThreeCount, dealtFullHouseCount, dealtFourCount;
	public int pairCount, twoPairCount, threeCount, straightCount, flushCount, fullHouseCount, fourCount;
	public long bestWin;
	public boolean isTight;
	public boolean isLoose;
	private boolean isAggressive;
	private boolean isManiac;
	private boolean hasStrongHand;
	private boolean isPassive;
	private boolean isBluffer;
	private boolean wantsRaise;
	private boolean isCautious;
	/**
	 * Action code chosen for this turn: 0 bets pendingBet, 1 checks, 2 runs the fold bookkeeping,
	 * 3 brings totalBet up to maxBet, and 4 does that plus the rest of pendingBet.
	 */
	public byte lastAction;
	public byte prevAction;
	/**
	 * Three planned options shared by every Player, refilled by planActions before chooseAction
	 * reads them.
	 */
	public static byte[] actionPlan;
	/**
	 * Derived from actionPlan: canCheck when any entry is 1 and canFold when any entry is 0.
	 */
	private static boolean canCheck;
	private static boolean canFold;
	/**
	 * One-shot flags: chooseAction subtracts totalBet from a nonzero bet and then clears them.
	 */
	public boolean forceBet;
	public boolean forceRaise;
	/**
	 * Set by chooseAction when a weak hand gets a large bet, so placeBet plays animation 10
	 * instead of 3.
	 */
	private boolean bluffing;
	private ImageBank spriteBank;
	public int seat;
	AnimationPlayer speech;
	public boolean isKnown;
	/**
	 * Packed RGB tint of the brush sprite, or -1 for none; saved by writeState so readState can
	 * tint the sprite the same way.
	 */
	private int brushIndex;
	public int style;
	public int mood;
	public char[] messageChars;
	/**
	 * Time in milliseconds after which paintName stops drawing messageChars; -1 keeps it up with
	 * no limit.
	 */
	private long messageEnd;
	private byte messageFlags;
	/**
	 * Allocated only by allocateTables; recordUse, releaseSlot and resetTables need that call
	 * first.
	 */
	private static byte[] usageCounts;
	private static boolean[] usedNames;

	/**
	 * Sprite name and image-bank path per seat; initSprite reads row 6 only.
	 */
	private static String[][] spriteInfo =
	{
		{ "suitluke", "/suitluke.is" },
		{ "suitluke", "/suitluke.is" },
		{ "suitluke", "/suitluke.is" },
		{ "suitluke", "/suitluke.is" },
		{ "suitluke", "/suitluke.is" },
		{ "suitluke", "/suitluke.is" },
		{ "suitluke", "/suitluke.is" },
		{ "suitluke", "/suitluke.is" },
		{ "suitluke", "/suitluke.is" },
		{ "suitluke", "/suitluke.is" },
		{ "suitluke", "/suitluke.is" },
		{ "suitluke", "/suitluke.is" },
		{ "suitluke", "/suitluke.is" },
		{ "suitluke", "/suitluke.is" },
		{ "suitluke", "/suitluke.is" }
	};

	/**
	 * Full and short name per seat; in game mode 2 a seated computer player takes the short name
	 * from column 1.
	 */
	private static String[][] characterInfo =
	{
		{ "WOLFGANG KANT",      "THUG" },
		{ "SILVIO GAFFANUCCI",  "SNAKE" },
		{ "DOMINIC BELASCO",    "BELASCO" },
		{ "GRIGOR",             "GRIGOR" },
		{ "DETECTIVE O'SULLIVAN", "O'SULLIVAN" },
		{ "BOSON",              "BOSON" },
		{ "LUKE BALDOCK",       "LUCKY LUKE" },
		{ "REECE",              "REECE" },
		{ "STELLA KIDD",        "STELLA" },
		{ "JUSTIN MOETTI",      "MOETTI" },
		{ "MAYOR ROY COLEBY",   "COLEBY" },
		{ "PAPA JOE REGIS",     "PAPA JOE" },
		{ "CMR. TYRONE MICHAELS", "MICHAELS" },
		{ "PATROLMAN BROWN",    "BROWN" },
		{ "LUKE BALDOCK",       "LUCKY LUKE" }
	};

	/**
	 * Per seat: {style 0..3, mood 0..5, name list}; a zero in column 2 makes pickName draw from
	 * firstNames, and anything else from lastNames.
	 */
	private static byte[][] styleTable =
	{
		{ 0, 1, 0 },
		{ 0, 4, 0 },
		{ 3, 5, 0 },
		{ 2, 3, 0 },
		{ 1, 4, 0 },
		{ 2, 1, 0 },
		{ 0, 4, 0 },
		{ 3, 5, 0 },
		{ 1, 3, 1 },
		{ 2, 3, 0 },
		{ 2, 1, 0 },
		{ 2, 5, 0 },
		{ 2, 3, 0 },
		{ 1, 1, 0 },
		{ 0, 4, 0 }
	};

	/**
	 * {tint, fill} rows; initSprite reads row 6 only, and a negative tint there skips tinting
	 * altogether.
	 */
	private static int[][] colorTable =
	{
		{ -1, 0 },
		{ 14498876, 0 },
		{ -1, 0 },
		{ -1, 0 },
		{ -1, 0 },
		{ -1, 0 },
		{ 8618872, 32 },
		{ -1, 0 },
		{ -1, 0 },
		{ -1, 0 },
		{ 8421504, 0 },
		{ -1, 0 },
		{ -1, 0 },
		{ -1, 0 },
		{ -1, 0 },
		{ -1, 0 }
	};

	public SpeechBubble message;
	public static TextBuffer firstNames;
	public static TextBuffer lastNames;
	/**
	 * Keys are names in use; every value is the same presentMarker object, so only containsKey
	 * matters.
	 */
	private static Hashtable nameRegistry;
	private static Object presentMarker;
	/**
	 * Static, so it holds the expiry of whichever player's showMessage ran last.
	 */
	private static long messageUntil;
	/**
	 * Positive while the feedback sprite flies; tick adds 8 and, because the sum is not negative,
	 * resets it to zero in that same tick.
	 */
	private short flashTicks;
	public long nextSpeechTime;
	/**
	 * Up to five hands kept best-first by recordHand; the first null ends the list for saveStats.
	 */
	public PokerHand[] history = new PokerHand[5];

	static
	{
		nameRegistry = new Hashtable(16);
		presentMarker = new Object();
		actionPlan = new byte[3];
	}

	/**
	 * Builds only a hand; the seat, stack and sprite stay unset until readState fills them.
	 */
	public Player()
	{
		initHand();
	}

	public Player(int type, int seatArg, int x, int posY, boolean fresh)
	{
		// Stays false for computer players, so their counters are zeroed below.
		boolean loadedStats = false;
		playerType = type;
		posX = x;
		this.posY = posY;
		initHand();
		switch (type)
		{
			// Human seat: the counters come from record store when a USER_STATS record loads.
			case 0:
				name = GameController.playerName;
				seat = seatArg;
				prevAction = -1;
				stack = new ChipCounter(1);
				System.out.println("------TYPE_HUMAN_PC");
				loadedStats = loadStats(this);
				break;

			case 1:
				// -1 before chooseSeat or initSprite runs, so a player without a sprite writes no
				// tint.
				brushIndex = -1;
				// A negative seat means no fixed character; outside mode 2 a non-fresh player
				// rolls one in chooseSeat, and assignStyle then uses styleTable only if that made
				// the seat known.
				if (seatArg < 0)
				{
					if (GameState.gameMode != 2)
					{
						seat = seatArg;
						if (!fresh) chooseSeat();
						assignStyle(seat);
					}
				}
				else
				{
					// A fixed seat is known, so assignStyle reads styleTable instead of rolling.
					isKnown = true;
					assignStyle(seatArg);
					if (GameState.gameMode == 2)
					{
						name = characterInfo[seatArg][1];
					}
					else
					{
						name = pickName(styleTable[seatArg][2] == 0);
					}
					initSprite(seatArg, false);
				}
				stack = new ChipCounter(2);
				break;
		}
		// Computer players left without a seat have no name here, so nameChars stays null.
		if (name != null) nameChars = name.toCharArray();
		canAct = true;
		inPlay = true;
		prevAction = (lastAction = -1);
		// Zeroed when there are no loaded stats; a human whose record loaded keeps the loaded
		// values.
		if ((type != 0) || (!loadedStats))
		{
			handsWon = 0;
			handsDrawn = 0;
			showdowns = 0;
			folds = 0;
			checks = 0;
			calls = 0;
			bets = 0;
			raises = 0;
			bluffs = 0;
			bluffsCaught = 0;
			tellsUsed = 0;
			peeks = 0;
			talks = 0;
			victories = 0;
			defeats = 0;
			turns = 0;
			allIns = 0;
			ringCount = 0;
		}
	}

	private void assignStyle(int newSeat)
	{
		// Every flag is cleared first so that a second call, from readState, does not keep the
		// earlier personality.
		seat = newSeat;
		isManiac = false;
		isAggressive = false;
		isLoose = false;
		isTight = false;
		isCautious = false;
		wantsRaise = false;
		isBluffer = false;
		isPassive = false;
		hasStrongHand = false;
		// Known seats read column 0 and others roll 0 to 3; each of the four values sets exactly
		// one of tight, loose, aggressive or maniac.
		style = isKnown ? styleTable[seat][0] : GameState.random(4);
		switch (style)
		{
			case 0:
				isTight = true;
				break;

			case 1:
				isLoose = true;
				break;

			case 2:
				isAggressive = true;
				break;

			case 3:
				isManiac = true;
		}
		// Mood from column 1 or a roll of 0 to 5; seat 8's row {1, 3, 1} gives a loose bluffer
		// named from lastNames.
		mood = isKnown ? styleTable[seat][1] : GameState.random(6);
		switch (mood)
		{
			case 0:
				isCautious = true;
				isPassive = true;
				break;

			case 1:
				isPassive = true;
				break;

			case 2:
				hasStrongHand = true;
				break;

			case 3:
				isBluffer = true;
				break;

			case 4:
				wantsRaise = true;
				break;

			case 5:
				hasStrongHand = true;
				wantsRaise = true;
				isBluffer = true;
		}
	}

	private void initHand()
	{
		hand = new PokerHand(GameState.handSeed);
	}

	/**
	 * Sizes are fixed at 15 counters and 16 flags whatever count is passed.
	 */
	public static void allocateTables(int count)
	{
		usageCounts = new byte[15];
		usedNames = new boolean[16];
	}

	private void initSprite(int slot, boolean noRoll)
	{
		speech = new AnimationPlayer();
		// One ImageBank is loaded lazily into GameState and shared by every player that gets a
		// sprite.
		if (GameState.imageBank == null) GameState.imageBank = new ImageBank(spriteInfo[6][1], true, false);
		spriteBank = GameState.imageBank;
		int solo = GameState.gameMode != 2 ? 1 : 0;
		int fresh = !noRoll ? 1 : 0;
		int notKnown = solo;
		int levelIdx = 6;
		Player self = this;
		int level;
		// Tinting runs only when row 6 has a non-negative tint; in mode 2 its fill and tint are
		// used, and otherwise the tint is rolled fresh or taken back from brushIndex.
		if ((level = colorTable[6][0]) >= 0)
		{
			int fill;
			if (notKnown == 0)
			{
				fill = colorTable[6][1];
			}
			else
			{
				if (fresh != 0)
				{
					int shift = 32;
					int packed = 0;
					// pack three random channels (32..255) into one RGB value
					for (int c = 0; c < 3; c++)
					{
						int channel;
						// Each channel ends up in 32..255; rolls of 10, 240 and 100 give 42, 255
						// and 132, packed as 2817924.
						if ((channel = GameState.random(256) + 32) > 255) channel = 255;
						packed = packed << 8 | channel;
					}
					level = packed;
				}
				else
				{
					level = self.brushIndex;
				}
				fill = 0;
			}
			// A restored brushIndex of -1 fails this test and leaves the brush untinted.
			if (level >= 0)
			{
				self.brushIndex = level;
				int fillCopy = fill;
				int tint = level;
				Player alias = self;
				Sprite brushSprite;
				Image brushImage;
				if ((brushImage = (brushSprite = self.spriteBank.getSprite("brush")).getFrameImage(0)) != null)
				{
					int width = brushImage.getWidth();
					int height = brushImage.getHeight();
					int[] pixels = ImageBank.tintImage(brushImage, tint, fillCopy);
					// Memory is freed before createRGBImage allocates a second full-size image.
					System.gc();
					Thread.yield();
					brushSprite.setFrameImage(0, Image.createRGBImage(pixels, width, height, true));
					ImageBank.resetPixelBuffer();
				}
			}
		}
		// The animation is loaded after the brush frame is swapped, and starts on sequence
		// "playing".
		speech.load(spriteInfo[6][0], spriteBank);
		speech.advance(0);
		speech.playSequence(actionNames[0]);
	}

	/**
	 * speech exists only after initSprite, so this needs a computer player with a sprite.
	 */
	public final int getSpeechTicks()
	{
		return speech.advance(0);
	}

	public static int randomIndex()
	{
		// rolls until the value is not 0, 1 or 2, then returns a fresh roll
		for (int i = 1; (i == 1) || (i == 0) || (i == 2); i = GameState.random(15));
		// Because this is a separate roll in 0..14, chooseSeat always gets a seat below 15 and
		// marks it known.
		return GameState.random(15);
	}

	public static boolean recordUse(int index)
	{
		// Counts against slot 6 whatever index is passed.
		usageCounts[6]+= 1;
		return true;
	}

	public static void releaseSlot(int slot)
	{
		// Lowered without a floor; resetTables zeroes each slot right after.
		usageCounts[slot]-= 1;
		System.gc();
		Thread.yield();
	}

	public static String pickName(boolean first)
	{
		int idx;
		String name;
		do
		{
			// Loops until registerName accepts an unused name, so the chosen list needs a free
			// name within its first 76 entries or this never returns.
			idx = GameState.random(76);
		}
		while (!registerName(name = first ? firstNames.getString(idx) : lastNames.getString(idx)));
		return name;
	}

	public final void chooseSeat()
	{
		// Rolls a seat only when none is set yet and the mode is not 2.
		if ((seat < 0) && (GameState.gameMode != 2))
		{
			seat = randomIndex();
			if (seat < 15) isKnown = true;
		}
		if ((seat >= 0) && (isKnown))
		{
			// A known seat is counted, gets a freshly tinted sprite, and takes a unique name from
			// the list its styleTable row selects.
			recordUse(seat);
			initSprite(seat, false);
			name = pickName(styleTable[seat][2] == 0);
			nameChars = name.toCharArray();
		}
	}

	public static boolean registerName(String name)
	{
		// First caller wins: a duplicate leaves the registry unchanged and returns false, which
		// makes pickName roll again.
		if (nameRegistry.containsKey(name)) return false;
		nameRegistry.put(name, presentMarker);
		return true;
	}

	public static boolean trimNameCache(int max)
	{
		if (nameRegistry.size() > max)
		{
			// Clears every entry, including names still in use, so later picks may repeat them.
			nameRegistry.clear();
			return true;
		}
		return false;
	}

	public final void endHand()
	{
		canAct = false;
		inPlay = false;
	}

	public final void say(String text, long duration, int flags)
	{
		sayChars(text.toCharArray(), duration, flags);
	}

	public final void sayChars(char[] chars, long duration, int flags)
	{
		messageChars = chars;
		messageFlags = (byte) flags;
		// A duration of 2000 shows the text until now plus 2000 ms; a negative one marks it as
		// shown with no limit.
		if (duration >= 0L)
		{
			messageEnd = (System.currentTimeMillis() + duration);
			return;
		}
		messageEnd = -1L;
	}

	public static boolean isMessageShowing()
	{
		if (messageUntil > System.currentTimeMillis()) return true;
		return false;
	}

	public final char[] getCardText(int kind)
	{
		// The human has no line table, so null is returned.
		if (playerType == 0) return null;
		int index;
		if ((index = seat) == 14) index = 6;
		byte base = actionRanges[index][0];
		int roll = GameState.random(actionRanges[index][1]);
		int slot;
		// A negative kind takes column 8; seat 2 with roll 1 and kind 3 gives slot (16 + 1) * 9 +
		// 3 = 156.
		if (kind < 0) slot = (base + roll) * 9 + 8;
		else slot = (base + roll) * 9 + kind;
		return GameState.messages.getChars(slot);
	}

	public static void resetTables()
	{
		for (int i = 0; i < 15; i++)
		{
			// Each slot is decremented and then forced to zero, whatever its count was.
			releaseSlot(i);
			usageCounts[i] = 0;
		}
		for (int i = 0; i < 16; i++) usedNames[i] = false;
	}

	public final void showMessage(char[] text, int flags)
	{
		if (text == null) return;
		// During a round only flags of zero or less get through; outside a round computer players
		// are also muted under input types 2 and 1, except in mode 2 for type 1.
		if ((GameState.inRound) && (flags > 0)) return;
		if (GameState.silent) return;
		if (playerType == 1)
		{
			if ((!GameState.inRound) && (GameState.inputType == 2)) return;
			if ((!GameState.inRound) && (GameState.inputType == 1) && (GameState.gameMode != 2)) return;
		}
		String s;
		if (playerType == 1)
		{
			// Computer lines play the talk animation and get a "name :  " prefix in the bubble.
			speak(4);
			StringBuffer buffer;
			TextBuffer.appendString(buffer = new StringBuffer(name), " :  ");
			TextBuffer.appendChars(buffer, text);
			s = buffer.toString();
		}
		else
		{
			s = String.valueOf(text);
		}
		message = new SpeechBubble(s, null, ScaledCanvas.mapX(180), -1, GameController.bodyFont, flags, 0, -1, 256);
		// flags also sets the static expiry in milliseconds, so flags 0 leaves isMessageShowing
		// false from the start.
		messageUntil = (System.currentTimeMillis() + flags);
	}

	public final void clearMessage()
	{
		message = null;
		messageUntil = 0L;
	}

	public final void tick()
	{
		// speech is null for the human, so only computer seats animate.
		if (speech != null) speech.advance(4000);
		if (flashTicks > 0)
		{
			flashTicks = (short) (flashTicks + 8);
			if (flashTicks >= 0) flashTicks = 0;
		}
		// Expired bubbles are dropped here as well as in paintMessage.
		if ((message != null) && (message.timeLeft <= 0)) message = null;
	}

	public final boolean isFlashing()
	{
		if (flashTicks > 0) return true;
		return false;
	}

	public final void speak(int action)
	{
		if ((speech != null) && (!GameState.silent))
		{
			int flag = 0;
			String speechName = actionNames[action];
			// Only 6 and 10 play looped with a count of 1; every other action plays its sequence
			// once.
			switch (action)
			{
				case 6:
					flag = 1;
					break;

				case 10:
					flag = 1;
			}
			// Nothing plays when the loaded animation lacks the sequence, and nextSpeechTime is
			// then left unchanged.
			if ((speechName != null) && (speech.indexOfSequence(speechName) >= 0))
			{
				if (flag == 0) speech.playSequence(speechName);
				else speech.playSequenceLooped(speechName, (short) flag);
				// Sets the next speech 3, 6, 9 or 12 seconds ahead.
				nextSpeechTime = (System.currentTimeMillis() + 3000L * (GameState.random(4) + 1));
			}
		}
	}

	public final int placeBet(int amount)
	{
		if (bluffing)
		{
			speak(10);
		}
		else
		{
			speak(3);
		}
		// stack.take returns the amount actually removed, and that amount, not the request, feeds
		// the totals and the return value.
		int taken = stack.take(amount);
		chips += taken;
		totalBet += taken;
		bankroll -= taken;
		return taken;
	}

	public final void foldHand()
	{
		// Places whatever brings totalBet up to maxBet; maxBet 40 with totalBet 10 places 30 and
		// records it as event 3.
		GameState.recordEvent(3, placeBet(GameState.maxBet - totalBet));
		// Not counted when chooseAction reaches this through action 4.
		if (lastAction != 4) bets+= 1;
	}

	public final void checkHand()
	{
		// Records event 1 without taking chips from the stack.
		GameState.recordEvent(1, 666);
		speak(2);
		calls+= 1;
	}

	public final void planActions()
	{
		// With no bets yet this round the plan is {2, 1, 0}, so both canCheck and canFold come out
		// true.
		if (GameState.betsThisRound == 0)
		{
			actionPlan[0] = 2;
			actionPlan[1] = 1;
			actionPlan[2] = 0;
		}
		else if (GameState.stage >= 3)
		{
			// From stage 3 on the plan is {2, 3, 6}, leaving both flags false.
			actionPlan[0] = 2;
			actionPlan[1] = 3;
			actionPlan[2] = 6;
		}
		else
		{
			int left;
			// With nothing owed, checking is offered; a third option of 4 is added only for a seat
			// with chips that is not the last to act.
			if ((left = GameState.maxBet - totalBet) == 0)
			{
				actionPlan[0] = 2;
				actionPlan[1] = 1;
				if (stack.amount > 0)
				{
					if (GameState.currentSeat == GameState.seatCount - 1) actionPlan[2] = 6;
					else actionPlan[2] = 4;
				}
				else actionPlan[2] = 6;
			}
			else if ((left < stack.amount) && (GameState.currentSeat != GameState.seatCount - 1))
			{
				actionPlan[0] = 2;
				actionPlan[1] = 3;
				actionPlan[2] = 4;
			}
			else
			{
				actionPlan[0] = 2;
				actionPlan[1] = 3;
				actionPlan[2] = 6;
			}
		}
		// derive the quick flags from the planned actions
		canCheck = (canFold = false);
		// Only entries 1 and 0 set a flag; 2, 3, 4 and 6 leave both unchanged.
		for (int i = 0; i != actionPlan.length; i++) if (actionPlan[i] == 1) canCheck = true;
			else if (actionPlan[i] != 3)
			{
				if (actionPlan[i] == 0) canFold = true;
			}
	}

	/**
	 * Only computer players choose a bet here. The human's lastAction and GameState.pendingBet are
	 * expected to be set already, and the bookkeeping from the "threshold" line onward runs for
	 * both kinds of player.
	 */
	public final void chooseAction(int index)
	{
		if (playerType == 1)
		{
			Player self = this;
			// The previous choice is kept before the reset, and round case 0 below reads it.
			prevAction = self.lastAction;
			self.lastAction = (byte) (-1);
			int upper = -1;
			int tier = -1;
			long bankrollCap = GameState.bankrollCap;
			long betCap = GameState.betCap;
			byte dealerState = GameState.dealerHand.state;
			byte dealerTotal = GameState.dealerHand.total;
			int full = 0;
			// Above difficulty 0, tiers come from percentages of totalWon and totalInvested
			// against GameState caps, which must be nonzero to divide.
			if (GameState.difficulty > 0)
			{
				int pctWon = (int) (self.totalWon * 100L / bankrollCap);
				int pctInvested = (int) (self.totalInvested * 100L / betCap);
				// 285 percent won gives tier 4 and upper 3 for any style; otherwise each style has
				// its own cut-offs, such as aggressive with 150 percent won landing above 90 and
				// below 180, so tier 2.
				if (pctWon >= 285)
				{
					tier = 4;
					upper = 3;
				}
				else if (self.isManiac)
				{
					if (pctWon > 95)
					{
						if (pctWon >= 190) tier = 3;
						else tier = 2;
					}
					else if (pctWon <= 30) tier = 0;
					else tier = 1;
					if (pctInvested > 95)
					{
						if (pctInvested >= 190) upper = 3;
						else upper = 2;
					}
					else if (pctInvested <= 30) upper = 0;
					else upper = 1;
				}
				else if (self.isAggressive)
				{
					if (pctWon > 90)
					{
						if (pctWon >= 180) tier = 3;
						else tier = 2;
					}
					else if (pctWon <= 25) tier = 0;
					else tier = 1;
					if (pctInvested > 90)
					{
						if (pctInvested >= 180) upper = 3;
						else upper = 2;
					}
					else if (pctInvested <= 25) upper = 0;
					else upper = 1;
				}
				else if (self.isLoose)
				{
					if (pctWon > 80)
					{
						if (pctWon >= 170) tier = 3;
						else tier = 2;
					}
					else if (pctWon <= 20) tier = 0;
					else tier = 1;
					if (pctInvested > 80)
					{
						if (pctInvested >= 170) upper = 3;
						else upper = 2;
					}
					else if (pctInvested <= 20) upper = 0;
					else upper = 1;
				}
				else if (self.isTight)
				{
					if (pctWon > 75)
					{
						if (pctWon >= 150) tier = 3;
						else tier = 2;
					}
					else if (pctWon <= 15) tier = 0;
					else tier = 1;
					if (pctInvested > 75)
					{
						if (pctInvested >= 150) upper = 3;
						else upper = 2;
					}
					else if (pctInvested <= 15) upper = 0;
					else upper = 1;
				}
				// Exactly 100 percent on both makes the final bet equal the amount owed.
				if ((pctWon == 100) && (pctInvested == 100)) full = 1;
			}
			else
			{
				// Difficulty 0 rates the hand itself by the card fields; at least two cards are
				// needed, since card 1 is read below.
				int sameRank = 1;
				int sameSuit = 1;
				int hasHigh = 0;
				byte lastRank = self.hand.getCard(0).rank;
				byte lastSuit = self.hand.getCard(0).suit;
				byte lowest = 20;
				byte highest = -1;
				for (int k = 0; k < self.hand.cards.size(); k++)
				{
					if (self.hand.getCard(k).suit >= 9) hasHigh = 1;
					if (self.hand.getCard(k).rank != lastRank) sameRank = 0;
					if (self.hand.getCard(k).suit != lastSuit) sameSuit = 0;
					lastRank = self.hand.getCard(k).rank;
					// lastSuit ends the loop holding the final card's value, which the sameSuit
					// test below reads.
					if ((lastSuit = self.hand.getCard(k).suit) < lowest) lowest = lastSuit;
					if (lastSuit > highest) highest = lastSuit;
				}
				if (sameSuit != 0)
				{
					if (self.isTight)
					{
						if (lastSuit >= 6) tier = 3;
						else tier = 2;
					}
					else if (lastSuit >= 9) tier = 3;
					else tier = 2;
				}
				else if (hasHigh != 0)
				{
					if (highest >= 11)
					{
						if (lowest >= 9) tier = 3;
						else tier = 2;
					}
					else if (lowest >= 7) tier = 2;
					else tier = 1;
				}
				else if (sameRank != 0) tier = 1;
				else
				{
					int gap;
					// Values 3 and 10 differ by 7, so a player who is not tight gets tier 0.
					if ((gap = Math.abs(self.hand.getCard(0).suit - self.hand.getCard(1).suit)) <= 4) tier = 1;
					else if (self.isTight) tier = 1;
					else tier = 0;
				}
			}
			int amount = self.stack.amount;
			int limit;
			int room;
			// Owed amount capped by the stack: maxBet 50, totalBet 20 and a stack of 25 give room
			// 25.
			if ((room = (limit = GameState.maxBet) - self.totalBet) > amount) room = amount;
			int easy = 0;
			int hard = 0;
			// Difficulty 2 sets easy and any value above 2 sets hard; 0 and 1 set neither.
			if ((GameState.difficulty != 0) && (GameState.difficulty != 1))
			{
				if (GameState.difficulty == 2) easy = 1;
				else hard = 1;
			}
			// The tier drops by one, but not below 0, only when every earlier test holds, because
			// --tier is evaluated last.
			if (((easy != 0) || (hard != 0)) && (self.hand.state == 1) && (dealerState == 0) && (self.hand.total < dealerTotal) && (self.hand.total < 9) && (--tier < 0)) tier = 0;
			int upperTier = upper;
			int tierCopy = tier;
			int maxRoom = amount;
			int roomLeft = room;
			Player alias = self;
			// maxRoom is the stack, so it must be nonzero here; owing 30 from a stack of 120 gives
			// pctBet 25.
			int pctBet = roomLeft * 100 / maxRoom;
			int overMax = roomLeft > maxRoom ? 1 : 0;
			int playerCount = GameState.playerCount;
			// A stack of at most four units counts as low; with a unit of 10 that is 40 chips or
			// fewer.
			int bankLow = maxRoom <= GameState.unit << 2 ? 1 : 0;
			int roomEmpty = roomLeft == 0 ? 1 : 0;
			int chosen = 0;
			alias.bluffing = false;
			if (GameState.difficulty == 0)
			{
				// At difficulty 0 the two bet sizes are two and one chips per player.
				int twice = playerCount << 1;
				int once = playerCount;
				if (tierCopy >= 3)
				{
					if (bankLow != 0) chosen = maxRoom;
					else if (alias.isBluffer) chosen = twice;
					else if ((coinFlip()) && (coinFlip())) chosen = twice;
					else chosen = once;
					// Top tiers never bet below the amount owed.
					if (chosen < roomLeft) chosen = roomLeft;
				}
				else if (tierCopy == 2)
				{
					if ((bankLow != 0) && (coinFlip())) chosen = maxRoom;
					else if ((alias.isBluffer) && (coinFlip())) chosen = twice;
					else if (((coinFlip()) && (coinFlip())) && (coinFlip())) chosen = twice;
					else chosen = once;
					// A nonzero pick that falls short is raised to a call when the debt is at most
					// twice; otherwise the personality tests choose between calling and 0.
					if (chosen < roomLeft) if ((chosen > 0) && (roomLeft <= twice)) chosen = roomLeft;
						else if (overMax != 0)
						{
							if ((alias.wantsRaise) && (coinFlip()) && (coinFlip())) chosen = roomLeft;
							else chosen = 0;
						}
						else if ((pctBet < 30) && (upperTier >= 3)) chosen = roomLeft;
						else if ((pctBet > 20) && (!alias.wantsRaise) && (!alias.isBluffer)) chosen = 0;
						else if ((alias.wantsRaise) && (coinFlip())) chosen = roomLeft;
						else if ((alias.isPassive) && (!alias.isCautious) && (coinFlip())) chosen = 0;
						else if ((coinFlip()) && (coinFlip())) chosen = 0;
						else chosen = roomLeft;
				}
				else if (tierCopy == 1)
				{
					// Tier 1 bets only when checking is not offered, the stack is not low and the
					// player is not passive; a strong-hand player's 1-in-4 double bet is flagged
					// as a bluff.
					if (((!canCheck) && (bankLow == 0) && (!alias.isPassive)))
					{
						if ((alias.hasStrongHand) && (coinFlip()) && (coinFlip()))
						{
							chosen = twice;
							alias.bluffing = true;
						}
						else if (alias.wantsRaise) chosen = once;
						else if (coinFlip()) chosen = once;
						else chosen = 0;
					}
					else
					{
						chosen = 0;
					}
					if (chosen < roomLeft) if ((chosen > 0) && (roomLeft <= twice)) chosen = roomLeft;
						else chosen = 0;
				}
				else if (tierCopy == 0) chosen = 0;
			}
			else if (GameState.difficulty == 1)
			{
				// Difficulty 1 sizes bets at three and two chips per player, and tier 4 only comes
				// from the percentage path.
				int twice = playerCount * 3;
				int once = playerCount << 1;
				if (tierCopy == 4)
				{
					chosen = twice;
					if (twice < roomLeft) chosen = roomLeft;
				}
				else if (tierCopy == 3)
				{
					// Goes all in when the stack is low, or when a raise-minded player's flip
					// comes up true; otherwise it may check on an empty debt or pick a size.
					if ((bankLow == 0) && ((!alias.wantsRaise) || (!coinFlip()))) if ((alias.hasStrongHand) && (roomEmpty != 0) && (coinFlip())) chosen = 0;
						else if ((roomEmpty != 0) && (coinFlip()) && (coinFlip())) chosen = 0;
						else if (alias.isBluffer) chosen = twice;
						else if ((coinFlip()) && (coinFlip())) chosen = twice;
						else chosen = once;
					else chosen = maxRoom;
					if (chosen < roomLeft) chosen = roomLeft;
				}
				else if (tierCopy == 2)
				{
					if ((bankLow != 0) && (coinFlip())) chosen = maxRoom;
					else if ((roomEmpty != 0) && (coinFlip()) && (coinFlip())) chosen = 0;
					else if ((alias.isBluffer) && (coinFlip())) chosen = twice;
					else if (((coinFlip()) && (coinFlip())) && (coinFlip())) chosen = twice;
					else chosen = once;
					if (chosen < roomLeft) if ((chosen > 0) && (roomLeft <= twice)) chosen = roomLeft;
						else if (overMax != 0)
						{
							if ((alias.wantsRaise) && (coinFlip())) chosen = roomLeft;
							else chosen = 0;
						}
						else if ((pctBet < 50) && (upperTier >= 3)) chosen = roomLeft;
						else if ((pctBet > 30) && (upperTier < 2) && (!alias.wantsRaise) && (!alias.isBluffer)) chosen = 0;
						else if ((alias.wantsRaise) && (coinFlip())) chosen = roomLeft;
						else if ((alias.isPassive) && (coinFlip())) chosen = 0;
						else if ((coinFlip()) && (coinFlip())) chosen = 0;
						else chosen = roomLeft;
				}
				else if (tierCopy == 1)
				{
					if ((bankLow == 0) && (!alias.isPassive))
					{
						if ((alias.hasStrongHand) && (coinFlip()))
						{
							chosen = twice;
							alias.bluffing = true;
						}
						else if (alias.wantsRaise) chosen = once;
						else if ((coinFlip()) && (coinFlip())) chosen = once;
						else chosen = 0;
					}
					else chosen = 0;
					if (chosen < roomLeft) if ((chosen > 0) && (roomLeft <= twice)) chosen = roomLeft;
						else chosen = 0;
				}
				else if (tierCopy == 0) chosen = 0;
			}
			else if (GameState.difficulty == 2)
			{
				// Difficulty 2 sizes bets at four and three chips per player.
				int twice = playerCount << 2;
				int once = playerCount * 3;
				if (tierCopy == 4)
				{
					if ((alias.isBluffer) || ((alias.wantsRaise) && (coinFlip()))) chosen = maxRoom;
					else if ((coinFlip()) && (coinFlip())) chosen = maxRoom;
					else if ((coinFlip()) && (coinFlip())) chosen = (maxRoom / playerCount >> 1) * playerCount;
					else chosen = playerCount * 5;
					if (chosen < roomLeft) chosen = roomLeft;
				}
				else if (tierCopy == 3)
				{
					if (bankLow != 0) chosen = maxRoom;
					else if ((alias.hasStrongHand) && (roomEmpty != 0) && (coinFlip()) && (coinFlip())) chosen = 0;
					else if (((roomEmpty != 0) && (coinFlip()) && (coinFlip())) && (coinFlip())) chosen = 0;
					else if ((alias.wantsRaise) && (coinFlip()) && (coinFlip())) chosen = maxRoom;
					else if (alias.isBluffer) chosen = twice;
					else if ((coinFlip()) && (coinFlip())) chosen = twice;
					else chosen = once;
					if (chosen < roomLeft) chosen = roomLeft;
				}
				else if (tierCopy == 2)
				{
					if ((bankLow != 0) && (coinFlip())) chosen = maxRoom;
					else if ((roomEmpty != 0) && (coinFlip()) && (coinFlip())) chosen = 0;
					else if ((alias.wantsRaise) && (coinFlip()) && (coinFlip()) && (coinFlip())) chosen = maxRoom;
					else if ((alias.isBluffer) && (coinFlip())) chosen = twice;
					else if (((coinFlip()) && (coinFlip())) && (coinFlip())) chosen = twice;
					else chosen = once;
					if (chosen < roomLeft) if ((chosen > 0) && (roomLeft <= twice)) chosen = roomLeft;
						else if (overMax != 0)
						{
							if ((alias.wantsRaise) && (coinFlip()) && (coinFlip())) chosen = roomLeft;
							else chosen = 0;
						}
						else if ((pctBet < 50) && (upperTier >= 3)) chosen = roomLeft;
						else if ((pctBet > 40) && (upperTier < 2) && (!alias.wantsRaise) && (!alias.isBluffer)) chosen = 0;
						else if ((alias.wantsRaise) && (coinFlip())) chosen = roomLeft;
						else if ((alias.isPassive) && (coinFlip())) chosen = 0;
						else if ((coinFlip()) && (coinFlip())) chosen = 0;
						else chosen = roomLeft;
				}
				else if (tierCopy == 1)
				{
					if ((bankLow == 0) && (!alias.isPassive))
					{
						if ((alias.hasStrongHand) && (coinFlip()))
						{
							chosen = twice;
							alias.bluffing = true;
						}
						else if ((alias.wantsRaise) && (coinFlip())) chosen = once;
						else if (((coinFlip()) && (coinFlip())) && (coinFlip())) chosen = once;
						else chosen = 0;
					}
					else chosen = 0;
					if (chosen < roomLeft) if ((chosen > 0) && (roomLeft <= twice)) chosen = roomLeft;
						else chosen = 0;
				}
				else if (tierCopy == 0) chosen = 0;
			}
			else if (GameState.difficulty == 3)
			{
				// Difficulty 3 sizes bets at five and four chips per player.
				int twice = playerCount * 5;
				int once = playerCount << 2;
				if (tierCopy == 4)
				{
					if ((alias.isBluffer) || (alias.wantsRaise)) chosen = maxRoom;
					else if (coinFlip()) chosen = maxRoom;
					else chosen = (maxRoom / playerCount << 1) * playerCount;
					if (chosen < roomLeft) chosen = roomLeft;
				}
				else if (tierCopy == 3)
				{
					if (bankLow != 0) chosen = maxRoom;
					else if ((alias.hasStrongHand) && (roomEmpty != 0) && (coinFlip()) && (coinFlip())) chosen = 0;
					else if (((roomEmpty != 0) && (coinFlip()) && (coinFlip())) && (coinFlip())) chosen = 0;
					else if (alias.wantsRaise) chosen = maxRoom;
					else if (alias.isBluffer) chosen = twice;
					else if ((coinFlip()) && (coinFlip())) chosen = twice;
					else chosen = once;
					if (chosen < roomLeft) chosen = roomLeft;
				}
				else if (tierCopy == 2)
				{
					if ((bankLow != 0) && (coinFlip())) chosen = maxRoom;
					else if ((roomEmpty != 0) && (coinFlip()) && (coinFlip())) chosen = 0;
					else if ((alias.wantsRaise) && (coinFlip()) && (coinFlip())) chosen = maxRoom;
					else if ((alias.isBluffer) && (coinFlip())) chosen = twice;
					else if (((coinFlip()) && (coinFlip())) && (coinFlip())) chosen = twice;
					else chosen = once;
					if (chosen < roomLeft) if ((chosen > 0) && (roomLeft <= twice)) chosen = roomLeft;
						else if (overMax != 0)
						{
							if ((alias.wantsRaise) && (coinFlip())) chosen = roomLeft;
							else chosen = 0;
						}
						else if ((pctBet > 40) && (upperTier < 2) && (!alias.wantsRaise) && (!alias.isBluffer)) chosen = 0;
						else if ((alias.wantsRaise) && (coinFlip())) chosen = roomLeft;
						else if ((alias.isPassive) && (coinFlip())) chosen = 0;
						else if ((coinFlip()) && (coinFlip())) chosen = 0;
						else chosen = roomLeft;
				}
				else if (tierCopy == 1)
				{
					if ((bankLow == 0) && (!alias.isPassive))
					{
						if ((alias.wantsRaise) && ((coinFlip()) || (alias.isBluffer))) chosen = once;
						else if (((coinFlip()) && (coinFlip())) && (coinFlip())) chosen = once;
						else chosen = 0;
					}
					else chosen = 0;
					if (chosen < roomLeft) if ((chosen > 0) && (roomLeft <= twice)) chosen = roomLeft;
						else chosen = 0;
				}
				else if (tierCopy == 0) chosen = 0;
			}
			int bet = chosen;
			// Forced bets put the whole stack in, and a full player then just pays the amount
			// owed.
			if (GameState.forcedBets > 0) bet = amount;
			if (full != 0) bet = room;
			if (self.forceBet)
			{
				if ((bet > 0) && ((bet -= self.totalBet) < 0)) bet = 0;
				self.forceBet = false;
			}
			else if (self.forceRaise)
			{
				if ((bet > 0) && ((bet -= self.totalBet) < 0)) bet = 0;
				self.forceRaise = false;
			}
			// The stack caps the bet, and in hard mode getMaxBet caps it as well.
			if (bet > amount) bet = amount;
			if (GameState.isHardMode())
			{
				int cap = self.getMaxBet();
				if (bet > cap) bet = cap;
			}
			int finalBet = bet;
			// From stage 3 the total may not pass maxBet.
			if (GameState.stage >= 3) if (self.totalBet + finalBet > limit) finalBet = limit - self.totalBet;
			int newTotal = self.totalBet + finalBet;
			// With limit 40 and totalBet 10, a bet of 30 reaches 40 and gives action 3, while a
			// bet of 50 gives 60, which is action 0 if folding is planned and 4 otherwise.
			if (finalBet == 0)
			{
				if (canCheck) self.lastAction = 1;
				else self.lastAction = 2;
			}
			else if (newTotal == limit) self.lastAction = 3;
			else if (newTotal < limit) self.lastAction = 3;
			else if (canFold) self.lastAction = 0;
			else self.lastAction = 4;
			GameState.pendingBet = finalBet;
			// A fold with nothing owed is turned into a check.
			if ((this.lastAction == 2) && (actionPlan[1] == 1))
			{
				this.lastAction = 1;
			}
			if (GameState.inRound)
			{
				// During a round, each difficulty replaces the computed action by fixed rules
				// keyed to GameState step counters and whether pick returns potTarget.
				int onTarget = GameState.pick(GameState.pot, GameState.potTarget) == GameState.potTarget ? 1 : 0;
				switch (GameState.difficulty)
				{
					case 0:
						// Case 0 checks when the plan offers it; otherwise it folds on target once
						// a previous action exists, and matches maxBet when not.
						if (actionPlan[1] != 1)
						{
							if ((onTarget != 0) && (this.prevAction >= 0))
							{
								this.lastAction = 2;
								break;
							}
							this.lastAction = 3;
							break;
						}
						this.lastAction = 1;
						break;

					case 1:
						// Case 1 leaves the action unchanged when wLastStep is above 0.
						if (GameState.wLastStep >= 0)
						{
							if (GameState.wLastStep == 0)
							{
								if (onTarget != 0) this.lastAction = 2;
								else this.lastAction = 3;
							}
						}
						else this.lastAction = 1;
						break;

					case 2:
						if (GameState.wLastStep < 0)
						{
							switch (GameState.stepIndex)
							{
								case 0:
									this.lastAction = 1;
									break;

								case 1:
									this.lastAction = 0;
									// Step 1 of case 2 bets two units.
									GameState.pendingBet = (GameState.unit << 1);
									break;

								default:
									this.lastAction = 2;
							}
						}
						else
						{
							this.lastAction = 2;
						}
						break;

					case 3:
						this.lastAction = 1;
						break;
				}
			}
		}
		// Runs for both player types: with a 400-chip stack the threshold is 50 in hard mode and
		// 80 otherwise.
		int threshold = GameState.isHardMode() ? stack.amount / 8 : stack.amount / 5;
		if (GameState.pendingBet > threshold) ringCount+= 1;
		if (lastAction == 0)
		{
			Player self = this;
			GameState.recordEvent(0, placeBet(GameState.pendingBet));
			// A bet that empties the stack counts as an all-in instead of a raise.
			if (self.stack.amount == 0) self.allIns+= 1;
			else self.raises+= 1;
		}
		else if (lastAction == 1)
		{
			checkHand();
		}
		else if (lastAction == 4)
		{
			Player self = this;
			// The stack is read before foldHand, so the difference is what that call took, and
			// only the rest of pendingBet is placed: pendingBet 60 after 20 taken places 40.
			int amount = stack.amount;
			self.foldHand();
			GameState.recordEvent(4, self.placeBet(GameState.pendingBet - (amount - self.stack.amount)));
			if (self.stack.amount == 0) self.allIns+= 1;
			else if (self.actionCount == 0) self.bluffs+= 1;
			else self.bluffsCaught+= 1;
			self.actionCount+= 1;
		}
		else if (lastAction == 2)
		{
			Player self = this;
			self.speak(1);
			GameState.recordEvent(2, 666);
			self.checks+= 1;
			int diff;
			// The fold is also counted in one counter chosen by difficulty 0 to 3.
			if ((diff = GameState.difficulty) == 0) self.tellsUsed+= 1;
			else if (diff == 1) self.peeks+= 1;
			else if (diff == 2) self.talks+= 1;
			else if (diff == 3) self.victories+= 1;
		}
		else if (lastAction == 3)
		{
			foldHand();
		}
		// Counted on every call, whatever action was taken.
		turns+= 1;
	}

	/**
	 * This is the amount still owed to reach the table maximum, plus the amount in GameState.bank.
	 */
	public final int getMaxBet()
	{
		int room;
		int cap;
		// maxBet 50, totalBet 20 and a bank of 100 give 130.
		return cap = (room = GameState.maxBet - totalBet) + GameState.bank.amount;
	}

	private static boolean coinFlip()
	{
		// Each call is a separate roll, so a chain of coinFlip calls joined by && passes only when
		// every roll comes up 0.
		if (GameState.random(2) == 0) return true;
		return false;
	}

	/**
	 * Writes the human player's lifetime counters to record 1 of "USER_STATS". The order and
	 * widths (19 shorts, a long, three ints, a count byte, the hands, then the stats page's nine
	 * hand counters as shorts) are the format
	 * loadStats expects. Counters go out as shorts, so values above 32767 come back negative. Any
	 * exception is swallowed, and the previous record stays as it was.
	 */
	public static void saveStats(Player p)
	{
		System.out.println("--------savestate");
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		try
		{
			out.writeShort(GameState.totalHands);
			out.writeShort(p.handsWon);
			out.writeShort(p.handsLost);
			out.writeShort(p.handsDrawn);
			out.writeShort(p.showdowns);
			out.writeShort(p.folds);
			out.writeShort(p.checks);
			out.writeShort(p.calls);
			out.writeShort(p.bets);
			out.writeShort(p.raises);
			out.writeShort(p.bluffs);
			out.writeShort(p.bluffsCaught);
			out.writeShort(p.tellsUsed);
			out.writeShort(p.peeks);
			out.writeShort(p.talks);
			out.writeShort(p.victories);
			out.writeShort(p.defeats);
			out.writeShort(p.turns);
			out.writeShort(p.allIns);
			out.writeLong(p.totalWon);
			out.writeInt((int) p.bestWin);
			out.writeInt(p.longestWinStreak);
			out.writeInt(p.longestLoseStreak);
			int count = 0;
			// Only the leading run of non-null hands is written, after the count byte.
			for (int j = 0; (j < p.history.length) && (p.history[j] != null); j++) count++;
			out.writeByte(count);
			for (int j = 0; j < count; j++) p.history[j].write(out);
			int[] types = p.handTypeCounts();
			for (int j = 0; j < types.length; j++) out.writeShort(types[j]);
			// Saved while the streams are still open; a failure here skips the close calls as
			// well.
			RecordStoreUtil.saveRecord("USER_STATS", 1, buffer.toByteArray());
			out.close();
			buffer.close();
		}
		catch (Exception ex) {}
		System.out.println("--------savestate-over");
	}

	private static boolean loadStats(Player p)
	{
		System.out.println("--------loadStats");
		byte[] data;
		// No record returns false, so the constructor zeroes the counters.
		if ((data = RecordStoreUtil.loadRecord("USER_STATS", 1)) == null) return false;
		ByteArrayInputStream buffer = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(buffer);
		try
		{
			// Static GameState.totalHands is overwritten too, and a read that fails partway leaves
			// the fields already read in place before returning false.
			GameState.totalHands = in.readShort();
			p.handsWon = in.readShort();
			p.handsLost = in.readShort();
			p.handsDrawn = in.readShort();
			p.showdowns = in.readShort();
			p.folds = in.readShort();
			p.checks = in.readShort();
			p.calls = in.readShort();
			p.bets = in.readShort();
			p.raises = in.readShort();
			p.bluffs = in.readShort();
			p.bluffsCaught = in.readShort();
			p.tellsUsed = in.readShort();
			p.peeks = in.readShort();
			p.talks = in.readShort();
			p.victories = in.readShort();
			p.defeats = in.readShort();
			p.turns = in.readShort();
			p.allIns = in.readShort();
			p.totalWon = in.readLong();
			p.bestWin = in.readInt();
			p.longestWinStreak = in.readInt();
			p.longestLoseStreak = in.readInt();
			// A count above the five history slots throws, and the catch turns that into false.
			byte count = in.readByte();
			for (int k = 0; k < count; k++)
			{
				p.history[k] = new PokerHand();
				p.history[k].read(in);
			}
			p.setHandTypeCounts(in);
			in.close();
			buffer.close();
			System.out.println("--------loadStats--over");
			return true;
		}
		catch (Exception ex)
		{
			System.out.println("--------loadStats--over");
		}
		return false;
	}

	public final void writeState(DataOutputStream out)
	{
		try
		{
			out.writeBoolean(canAct);
			out.writeByte(playerType);
			out.writeByte(seat);
			out.writeBoolean(isKnown);
			out.writeInt(brushIndex);
			stack.write(out);
			// Name and position are written only for seated or human players; readState applies
			// the same test, so both sides stay aligned.
			if ((seat >= 0) || (playerType == 0))
			{
				out.writeUTF(name);
				out.writeShort(posX);
				out.writeShort(posY);
			}
			return;
		}
		catch (Exception ex)
		{
			// A failure is printed and dropped, leaving the stream cut off partway.
			ex.printStackTrace();
			return;
		}
	}

	public final void readState(DataInputStream in)
	{
		try
		{
			canAct = in.readBoolean();
			playerType = in.readByte();
			// The human's counters reload from record store as soon as the type is known.
			if (playerType == 0) loadStats(this);
			seat = in.readByte();
			isKnown = in.readBoolean();
			brushIndex = in.readInt();
			if (seat >= 0)
			{
				// Style and mood are not in the stream, so an unknown player rolls them again.
				assignStyle(seat);
				if (isKnown)
				{
					usageCounts[seat] = 0;
					recordUse(seat);
					// noRoll reuses the brushIndex just read, so the sprite gets its saved tint
					// back.
					initSprite(seat, true);
				}
			}
			stack = new ChipCounter(playerType == 0 ? 1 : 2);
			stack.read(in);
			if ((seat >= 0) || (playerType == 0))
			{
				name = in.readUTF();
				nameChars = name.toCharArray();
				// Registered so that later pickName calls avoid the restored name; the result is
				// not checked.
				registerName(name);
				posX = in.readShort();
				posY = in.readShort();
			}
			lastAction = -1;
			return;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * winners holds the indexes of this hand's winners; every other player's losing streak grows
	 * by one.
	 */
	public static void updateStreaks(Player[] players, byte[] winners)
	{
		for (int i = 0; i < players.length; i++)
		{
			int prevWin = players[i].winStreak;
			players[i].winStreak = 0;
			players[i].loseStreak += 1;
			int j = 0;
			while (j < winners.length)
			{
				// The scan stops at the first match, so a repeated index still counts one win; a
				// winStreak of 2 becomes 3.
				if (winners[j] != i)
				{
					j++;
					continue;
				}
				players[i].loseStreak = 0;
				players[i].winStreak = prevWin + 1;
				if (players[i].winStreak > players[i].longestWinStreak)
				{
					players[i].longestWinStreak = players[i].winStreak;
					break;
				}
				break;
			}
			// Winners reset loseStreak to 0 above, so this only raises the record for players who
			// lost.
			if (players[i].loseStreak > players[i].longestLoseStreak)
			{
				players[i].longestLoseStreak = players[i].loseStreak;
			}
		}
	}

	/** The stats page's hand counters in their saved order: made hands, each type, dealt pairs. */
	final int[] handTypeCounts()
	{
		// Nine values; setHandTypeCounts reads them back in this same order.
		return new int[] {handTypeTotal, pairCount, twoPairCount, threeCount, straightCount, flushCount, fullHouseCount, fourCount, dealtPairCount};
	}

	final void setHandTypeCounts(DataInputStream in) throws java.io.IOException
	{
		// Each value comes from a short, and an IOException goes to loadStats's catch.
		handTypeTotal = in.readShort();
		pairCount = in.readShort();
		twoPairCount = in.readShort();
		threeCount = in.readShort();
		straightCount = in.readShort();
		flushCount = in.readShort();
		fullHouseCount = in.readShort();
		fourCount = in.readShort();
		dealtPairCount = in.readShort();
	}

	/** Counts the type of the human's hand at the showdown (1 pair .. 7 four of a kind). */
	final void countHandType(int type)
	{
		// Any type outside 1 to 7 raises only the total.
		handTypeTotal++;
		if (type == 1) pairCount++;
		else if (type == 2) twoPairCount++;
		else if (type == 3) threeCount++;
		else if (type == 4) straightCount++;
		else if (type == 5) flushCount++;
		else if (type == 6) fullHouseCount++;
		else if (type == 7) fourCount++;
	}

	public static void recordHand(Player p)
	{
		for (int slot = 0; slot < p.history.length; slot++)
		{
			// An empty slot takes the hand at the end of the list.
			if (p.history[slot] == null)
			{
				p.history[slot] = new PokerHand(p.hand);
				return;
			}
			// Inserts before the first stored hand that compares at or below the current one,
			// shifting the rest down and dropping the fifth; if all five compare higher, the hand
			// is not kept.
			if (p.history[slot].compare(p.hand) <= 0)
			{
				for (int k = p.history.length - 1; k > slot; k--) p.history[k] = p.history[k - 1];
				p.history[slot] = new PokerHand(p.hand);
				return;
			}
		}
	}

	public final void paintMessage(Graphics graphics, int offset)
	{
		int x = posX - offset;
		// The bubble is drawn while time remains, and is dropped once it runs out.
		if (message != null) if (message.timeLeft > 0)
			{
				message.paint(graphics, x, posY);
				return;
			}
			else message = null;
	}

	public final void paintFeedback(Graphics graphics, int offset)
	{
		int x = posX - offset;
		if (flashTicks > 0)
		{
			int baseY = posY + 118;
			// Moves the sprite toward x 160 in 256ths as flashTicks goes from baseY to 0: x 60,
			// baseY 200 and flashTicks 100 give 128/256, so dx is 50.
			int dx = (160 - x) * ((flashTicks - baseY << 8) / (0 - baseY)) >> 8;
			Hud.hudFile.current.paintSequence(graphics, 36, x + dx, flashTicks, 20);
		}
		// speech must exist, so this is for computer seats only.
		speech.draw(graphics, x, posY, false, 1, -1);
	}

	public final void paintBrush(Graphics graphics, int offset)
	{
		int x = posX - offset;
		spriteBank.getSprite("brush");
		speech.draw(graphics, x, posY, false, 0, 0);
	}

	public final void paintStack(Graphics graphics, int pot, int camX)
	{
		int x = posX - camX;
		stack.draw(graphics, x - stackOffsetX, posY + stackOffsetY);
		// The badge is drawn only for the seat whose pot argument equals GameState.potTarget.
		if (pot == GameState.potTarget) Hud.hudFile.current.paintFrameClipped(graphics, 0, x - stackOffsetX, posY + badgeOffsetY);
	}

	public final void paintName(Graphics graphics, int count, int camX, boolean highlight)
	{
		if (count > 0)
		{
			int x = posX - camX;
			int y = posY + nameOffsetY;
			// Lines sit two pixels closer than the font height: name, then stack text, then the
			// message while it is unexpired or has no limit.
			int lineH = GameController.bodyFont.lineHeight - 2;
			GameState.drawText(graphics, nameChars, x, y, highlight ? 12599360 : -1, 0, 17);
			GameState.drawText(graphics, stack.text, x, y + lineH, -1, 2, 17);
			if ((messageChars != null) && ((messageEnd < 0L) || (System.currentTimeMillis() < messageEnd))) GameState.drawText(graphics, messageChars, x, y + (lineH << 1), -1, messageFlags, 17);
		}
	}
}
