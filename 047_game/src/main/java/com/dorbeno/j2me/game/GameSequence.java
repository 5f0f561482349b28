/*
 * Runs the screens shown between rounds: the briefing, the result summary, the hint, the weapon
 * reward, game over and achievements. Each screen is a header text block above a scrolling body.
 * update() reads the fire key each frame and moves the integer state forward through
 * changeState(), which fills the header and body, lays them out and only then stores the new
 * state. Fire on a briefing calls startRound(), which resets the shared round counters and opens
 * the game screen. Much of the state is static and shared with GameApp, GameScreen and
 * MainMenuScreen. saveState() and loadState() persist the progress fields in one fixed order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ClipState;
import com.dorbeno.j2me.lib.gfx.Decor;
import com.dorbeno.j2me.lib.gfx.ImageLoader;
import com.dorbeno.j2me.lib.gfx.Screen;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.layout.Desktop;
import com.dorbeno.j2me.lib.gui.layout.LayoutScreen;
import com.dorbeno.j2me.lib.gui.layout.ScrollBox;
import com.dorbeno.j2me.lib.gui.layout.TextBlock;
import com.dorbeno.j2me.lib.gui.layout.Widget;
import com.dorbeno.j2me.lib.snd.SoundPlayer;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.DataLoader;
import com.dorbeno.j2me.lib.util.Texts;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameSequence extends LayoutScreen
{	
	/**
	 * Top row of the layout; every show method clears it and refills it in the heading font.
	 */
	private static TextBlock header;
	/**
	 * Scrolling second row; its content block is what body refers to.
	 */
	public static ScrollBox layoutRoot;
	/**
	 * Alias of layoutRoot.content, so text appended here appears inside the scroll box.
	 */
	private static TextBlock body;
	/**
	 * Loaded lazily by show() or drawBackground() and dropped in hide(), so it is reloaded on the
	 * next show.
	 */
	private static Image shopImage;
	private static Image willyImage;
	private static BitmapFont headingFont;
	private static BitmapFont font;
	/**
	 * Current screen: update() switches on it and changeState() assigns it after the new screen's
	 * text is built.
	 */
	public static int state = 0;

	/**
	 * Holds the "Mission" entry only while loadMissionData() reads a file; each read block sets it
	 * back to null afterwards.
	 */
	static short[] missionData = null;
	static byte[] weapons = null;		// weapons for each mission
	static byte[] locations = null;		// locations for each mission
	static byte[] spots = null;			// spots for each mission

	public static final byte COLOR_STORY = 7;
	public static final byte COLOR_MISSION = 8;

	static
	{
		// state names, indexed by state
		String[] stateNames = { "Welcome", "WillyWelcome", "DayIntroWilly", "DayIntro", "ResultSummary",
				"ResultSummaryWilly", "ShowAchs", "NewEquipment", "GameOver", "GameComplete" };
		byte bg[] = { COLOR_STORY,COLOR_MISSION,COLOR_STORY,COLOR_MISSION, 
			COLOR_STORY,COLOR_MISSION,COLOR_STORY,COLOR_MISSION,  
			COLOR_STORY,COLOR_MISSION,COLOR_STORY,COLOR_MISSION, 
			COLOR_STORY,COLOR_MISSION,COLOR_STORY,COLOR_MISSION };
	}

	/**
	 * Maps mission 0..15 to text id 191 + 3 * missionIdx, so mission 2 gives 197; any other index
	 * gives an empty string.
	 */
	public static final String missionTitle(final int missionIdx)
	{
		switch (missionIdx)
		{
		case 0: return "" + Texts.get(191) + "";
		case 1: return "" + Texts.get(194) + "";
		case 2: return "" + Texts.get(197) + "";
		case 3: return "" + Texts.get(200) + "";
		case 4: return "" + Texts.get(203) + "";
		case 5: return "" + Texts.get(206) + "";
		case 6: return "" + Texts.get(209) + "";
		case 7: return "" + Texts.get(212) + "";
		case 8: return "" + Texts.get(215) + "";
		case 9: return "" + Texts.get(218) + "";
		case 10: return "" + Texts.get(221) + "";
		case 11: return "" + Texts.get(224) + "";
		case 12: return "" + Texts.get(227) + "";
		case 13: return "" + Texts.get(230) + "";
		case 14: return "" + Texts.get(233) + "";
		case 15: return "" + Texts.get(236) + "";
		}
		return "";
	}
	/**
	 * Hint text id is 192 + 3 * missionIdx (mission 2 gives 198); out-of-range indexes give an
	 * empty string.
	 */
	public static final String missionHint(final int missionIdx)
	{
		switch (missionIdx)
		{
		case 0: return "" + Texts.get(192) + "";
		case 1: return "" + Texts.get(195) + "";
		case 2: return "" + Texts.get(198) + "";
		case 3: return "" + Texts.get(201) + "";
		case 4: return "" + Texts.get(204) + "";
		case 5: return "" + Texts.get(207) + "";
		case 6: return "" + Texts.get(210) + "";
		case 7: return "" + Texts.get(213) + "";
		case 8: return "" + Texts.get(216) + "";
		case 9: return "" + Texts.get(219) + "";
		case 10: return "" + Texts.get(222) + "";
		case 11: return "" + Texts.get(225) + "";
		case 12: return "" + Texts.get(228) + "";
		case 13: return "" + Texts.get(231) + "";
		case 14: return "" + Texts.get(234) + "";
		case 15: return "" + Texts.get(237) + "";
		}
		return "";
	}
	/**
	 * Summary text id is 190 + 3 * missionIdx (mission 2 gives 196); the three per-mission texts
	 * sit in consecutive ids.
	 */
	public static final String missionSummary(final int missionIdx)
	{
		switch (missionIdx)
		{
		case 0: return "" + Texts.get(190) + "";
		case 1: return "" + Texts.get(193) + "";
		case 2: return "" + Texts.get(196) + "";
		case 3: return "" + Texts.get(199) + "";
		case 4: return "" + Texts.get(202) + "";
		case 5: return "" + Texts.get(205) + "";
		case 6: return "" + Texts.get(208) + "";
		case 7: return "" + Texts.get(211) + "";
		case 8: return "" + Texts.get(214) + "";
		case 9: return "" + Texts.get(217) + "";
		case 10: return "" + Texts.get(220) + "";
		case 11: return "" + Texts.get(223) + "";
		case 12: return "" + Texts.get(226) + "";
		case 13: return "" + Texts.get(229) + "";
		case 14: return "" + Texts.get(232) + "";
		case 15: return "" + Texts.get(235) + "";
		}
		return "";
	}

	public static final String failureReason(final int missionIdx)
	{
		return "" + Texts.get(189) + "";
	}
	public static final String completionText(final int missionIdx)
	{
		return "" + Texts.get(240) + "";
	}

	/**
	 * Sums the five type/amount slots of one mission into counts per type. The counts go in the
	 * shared weaponTotals array, which is returned, so each call overwrites the previous result.
	 * Example: slot types {2, 10, 2} with amounts {3, 5, 1} give weaponTotals[2] = 4, and the
	 * type-10 slot is skipped. Any other type must be below 10 to fit the array. Needs
	 * loadMissionData() to have filled all five slots.
	 */
	public static final int[] computeWeaponTotals(final int missionIdx)
	{
		for (int i=0;i<weaponTotals.length;i++)
		{
			weaponTotals[i] = 0;
		}
		// A slot of type 10 or amount 0 adds nothing.
		for (int a=0;a<5;a++)
		{
			int itemType = typeAt(missionIdx, a); 
			int itemQty = amountAt(missionIdx, a);
			if (itemType != 10 && itemQty != 0)
				weaponTotals[itemType] += itemQty;
		}
		return weaponTotals;
	}

	/**
	 * Slot arrays are indexed first by slot and then by mission, so each slot file holds one value
	 * per mission.
	 */
	private static int typeAt(int mission, int index)
	{
		return missionTypes[index][mission];
	}
	private static int amountAt(int mission, int index)
	{
		return missionAmounts[index][mission];
	}

	/**
	 * Five item slots per mission, filled from the "Type1".."Type5" entries; a missing entry
	 * leaves its slot null.
	 */
	static byte[][] missionTypes = new byte[5][];
	/**
	 * Quantities matching missionTypes, slot for slot, filled from "Amount1".."Amount5".
	 */
	static short[][] missionAmounts = new short[5][];
	/**
	 * Per-day weapon shown by showWeaponReward(), read from the "WeaponReward" entry.
	 */
	static byte[] weaponRewards = null;
	static byte[] missionLocations = null;
	
	/**
	 * Both getters index their table by GameApp.day; the round argument is not read.
	 */
	public final int getWeaponType(final int round) { return itemTypes[GameApp.day]; }
	public final int getItemCost(final int round) { return itemCosts[GameApp.day]; }

	/**
	 * Passes only when MainMenuScreen.lastMode is 1 and the day's required type is 10 or covered.
	 * Example: on day 3 the tables give type 7 and cost 5, so items[7] must be at least 5.
	 */
	public final boolean hasEnoughItems(final int[] items)
	{
		if (MainMenuScreen.lastMode != 1)
		{
			return false;
		}
		byte weaponType;
		if ((weaponType = itemTypes[GameApp.day]) != 10)
		{
			short weaponAmount = itemCosts[GameApp.day];
			if (items[weaponType] < weaponAmount)
				return false;
		}
		return true;
	}
	public final boolean isNotWeaponType(final int type)
	{
		if (type != itemTypes[GameApp.day])
			return true;
		return false;
	}
	public final boolean isWeaponType(final int type)
	{
		if (itemTypes[GameApp.day] == type)			// check the current item
			return true;
		return false;
	}

	/**
	 * Required item type per day 0..15, paired with itemCosts by the same index.
	 */
	static byte[] itemTypes = new byte[] 
	{ 1, 0, 9,  7, 2, 3, 8,  5, 9, 6,  4, 2, 1,  6, 3, 4 };
	static short[] itemCosts = new short[] 
	{ 3, 3, 3,  5, 4, 4, 5,  6, 5, 5,  6, 6, 5,  5, 5, 5 };
	
	/**
	 * History buffers are rings whose sizes are powers of two, so masking the running count (0x1F
	 * for 32, 0x7 for 8) gives the slot.
	 */
	static final int MAX_STORED_EVENTS = 32;
	static final int EVENT_HISTORY_MASK = 0x1F;
	static final int RECENT_HISTORY_LEN = 8;
	static final int RECENT_HISTORY_MASK = 0x7;
	public static int[] eventTimes = new int[MAX_STORED_EVENTS];
	public static int eventCount = 0;
	public static int[] recentTimes = new int[RECENT_HISTORY_LEN];
	public static int recentCount = 0;

	public static int score = 0;
	public static int points = 0;
	public static int roundTime = 0;
	public static int pendingWeapon = 0;
	/**
	 * Formatted as minutes:seconds by dividing by 60 and multiplied by 1000 for
	 * GameScreen.timeLeft, so 120 shows "2:00" and gives 120000; 0 means no limit.
	 */
	public static short timeLimitMinutes = 120;
	
	/**
	 * Last text built by getDayDescription(), kept in a static field.
	 */
	static String hintText = "";
	/**
	 * Reused buffer for the formatted time limit in showTimerScreen().
	 */
	StringBuffer timeText = new StringBuffer("");
	
	public GameSequence()
	{
		super(2, "GameSequence");
		
		// Fonts come from the desktop, so they must exist before this screen is constructed.
		headingFont = Desktop.titleFont;
		font = Desktop.textFont;
	
		header = new TextBlock();
		header.align = 1;
		
		layoutRoot = new ScrollBox();
		body = layoutRoot.content;
		body.align = 1;

		// The layout is set up before the data is loaded; nothing in loadMissionData() touches the
		// widgets.
		setupLayout();
		loadMissionData();
	}
	
	/**
	 * Reads two named-entry resources. DataLoader.load fills objects and returns a names array in
	 * the same order, so each name decides which static array gets the entry at that index. Names
	 * that match no branch are ignored. Missing names leave their fields as they were.
	 */
	final void loadMissionData()
	{
		{
			Vector objects = new Vector();
			String[] names = DataLoader.load("/missiondata.bin", objects);
			for (int i=0;i<names.length;i++)
			{
				if (names[i].compareTo("Mission") == 0)
				{
					missionData = DataLoader.getShorts(objects, i);
					if (missionData == null)
					{
					}
				}
				else if (names[i].compareTo("Locations") == 0)
				{
					locations = DataLoader.getBytes(objects, i);
					if (locations == null)
					{
					}
				}
				else if (names[i].compareTo("Weapon") == 0)
				{
					weapons = DataLoader.getBytes(objects, i);
					if (weapons == null)
					{
					}
				}
				else if (names[i].compareTo("WeaponReward") == 0)
				{
					weaponRewards = DataLoader.getBytes(objects, i);
					if (weaponRewards == null)
					{
					}
				}
				else if (names[i].compareTo("Spot") == 0)
				{
					spots = DataLoader.getBytes(objects, i);
				}
			}
			// The objects vector is emptied and missionData nulled, so only the extracted arrays
			// stay referenced.
			objects.removeAllElements();
			missionData  = null;
		}
		{
			Vector objects = new Vector();
			String[] names = DataLoader.load("/missionpopulation.bin", objects);
			for (int i=0;i<names.length;i++)
			{
				if (names[i].compareTo("Mission") == 0)
				{
					missionData = DataLoader.getShorts(objects, i);
					if (missionData == null)
					{
					}
				}
				else if (names[i].compareTo("Location") == 0)
				{
					missionLocations = DataLoader.getBytes(objects, i);
					if (missionLocations == null)
					{
					}
				}
				else if (names[i].compareTo("Type1") == 0)
				{
					missionTypes[0] = DataLoader.getBytes(objects, i);
					if (missionTypes[0] == null)
					{
					}
				}
				else if (names[i].compareTo("Type2") == 0)
				{
					missionTypes[1] = DataLoader.getBytes(objects, i);
					if (missionTypes[1] == null)
					{
					}
				}
				else if (names[i].compareTo("Type3") == 0)
				{
					missionTypes[2] = DataLoader.getBytes(objects, i);
					if (missionTypes[2] == null)
					{
					}
				}
				else if (names[i].compareTo("Type4") == 0)
				{
					missionTypes[3] = DataLoader.getBytes(objects, i);
					if (missionTypes[3] == null)
					{
					}
				}
				else if (names[i].compareTo("Type5") == 0)
				{
					missionTypes[4] = DataLoader.getBytes(objects, i);
					if (missionTypes[4] == null)
					{
					}
				}
				else if (names[i].compareTo("Amount1") == 0)
				{
					missionAmounts[0] = DataLoader.getShorts(objects, i);
					if (missionAmounts[0] == null)
					{
					}
				}
				else if (names[i].compareTo("Amount2") == 0)
				{
					missionAmounts[1] = DataLoader.getShorts(objects, i);
					if (missionAmounts[1] == null)
					{
					}
				}
				else if (names[i].compareTo("Amount3") == 0)
				{
					missionAmounts[2] = DataLoader.getShorts(objects, i);
					if (missionAmounts[2] == null)
					{
					}
				}
				else if (names[i].compareTo("Amount4") == 0)
				{
					missionAmounts[3] = DataLoader.getShorts(objects, i);
					if (missionAmounts[3] == null)
					{
					}
				}
				else if (names[i].compareTo("Amount5") == 0)
				{
					missionAmounts[4] = DataLoader.getShorts(objects, i);
				}
			}
			objects.removeAllElements();
			missionData  = null;
		}
	}

	private void setupLayout()
	{
		// Row 0 receives the header and row 1 the scroll box via the addCell calls below.
		setRow(0, 1, 2);
		setRow(1, 1, 7);
		addCell(0, 0, header, 1, 0);
		addCell(1, 0, layoutRoot, 1, 0);
		((Desktop)MainMenuScreen.instance).softKeys = 2;
	}

	/**
	 * Returns to the first state and marks no round in progress; loadState() calls this before
	 * reading.
	 */
	public static final void resetRound()
	{
		state = 0;
		GameApp.playing = false;
	}
	public static final void resetGameState()
	{
		GameApp.freshStart = true;
		GameApp.continued = false;
		GameApp.day = 0;
		GameApp.lastDay = 0;
	}
	public static final void enterShopState()
	{
		state = 4;
	}
	/**
	 * Loads both images together when the shop image is absent, which is the case after each
	 * hide(). States 0 and 2 open the mission briefing; any other state goes to the result
	 * summary. The x offsets are reset before layout.
	 */
	public final void show()
	{
		if (shopImage == null)
		{
			shopImage = ImageLoader.load("/shop.png");
			willyImage = ImageLoader.load("/willy.png");
		}
		if (state != 0
			&& state != 2)
		{
			header.clear();
			header.append(headingFont, "" + Texts.get(167) + "");
			changeState(4);
		}
		else
			changeState(2);
		header.offset.x = 0;
		body.offset.x = 0;
		layout();
		super.show();
	}
	/**
	 * Releasing the background image here forces a reload on the next show().
	 */
	public final void hide()
	{
		shopImage = null;
		if (body != null)
			body.clear();
		super.hide();
	}
	public final void layout()
	{
		super.layout();
	}
	/**
	 * Anchor 20 is Graphics.TOP | Graphics.LEFT. When the image is missing it is loaded instead,
	 * so nothing is drawn until the next call.
	 */
	public static final void drawBackground(final Graphics g)
	{
		if (shopImage != null)
		{
			g.drawImage(shopImage, 0, 0, 20);
		}
		else
		{
			shopImage = ImageLoader.load("/shop.png");
		}
	}
	/**
	 * Centres the portrait horizontally at a scaled height of 32, framed. Returns the y just below
	 * it so callers can place content underneath.
	 */
	public static final int drawWilly(final Graphics g)
	{
		int xx = (Screen.width >> 1)
			- (willyImage.getWidth() >> 1);
		int yy = Screen.scale(32);
		Decor.drawFrame(g, 0, xx, yy, willyImage.getWidth(), willyImage.getHeight());
		g.drawImage(willyImage, xx, yy, 20);
		// A dirty clip is widened to twice the screen size before the overlay, so the overlay is
		// not cut by a leftover clip rectangle.
		if (ClipState.dirty)
		{
			g.setClip(0,0, Screen.width * 2, Screen.height * 2);
			ClipState.dirty = false;
		}
		GameScreen.drawOverlay(g, xx, yy, willyImage.getWidth(), willyImage.getHeight());
		yy += willyImage.getHeight();
		return yy;
	}
	public final void paint(final Graphics g)
	{
		willyImage.getWidth();
		int xx = 0;
		int yy = 0;
		// Without the background image the portrait is also skipped; the body is pushed down to
		// scaled 96 to clear the portrait.
		if (shopImage != null)
		{
			g.drawImage(shopImage, 0, 0, 20);
			yy = GameSequence.drawWilly(g);
			body.offset.y = (short) Screen.scale(96);
		}
		super.paint(g);
	}
	private void clearProgress()
	{
		GameApp.resetProgress(0);
	}
	/**
	 * The day stops at 15, the last of the 16 missions; progress is saved even when the day does
	 * not change.
	 */
	private void advanceDay()
	{
		if (GameApp.day < 15)
		{
			GameApp.day++;
			GameApp.lastDay = GameApp.day;
		}
		GameApp.save();
	}

	public final void update()
	{
		// Track 0 restarts whenever sound is on, the app is not suspended and no track is reported
		// as playing (negative index).
		if (MainMenuScreen.soundOn && !Screen.suspended && SoundPlayer.getPlaying() < 0)
		{
			SoundPlayer.load(0, true);
			SoundPlayer.play(0, 1, true, 0, 100);
		}
		boolean fire = Widget.keyPressed(32768);
		boolean other = Widget.keyPressed(65536);
		switch (state)
		{
		// Any briefing state starts a round on fire. A continued game with at least 3 stars counts
		// as a fresh start; with fewer stars it is a retry. Both sound channels stop first.
		case 0:
		case 2:
		case 3:
			if (fire)
			{
				if (GameApp.continued)
				{
					if ((GameApp.stars >= 3))
						GameApp.freshStart = true;
					else
						GameApp.retry = true;
				}
				else
				{
					GameApp.freshStart = true;
				}
				SoundPlayer.stop(1);
				SoundPlayer.stop(0);
				startRound(true);
			}
			break;
		case 4:
			if (fire)
			{
				// Result 0 is a success; any other result leads to game over (state 8).
				if (GameScreen.result == 0)
				{
					// daysLeft drops only when the day just completed is the furthest reached.
					// Example: with daysLeft 15 and day 0, 16 - 15 = 1 = day + 1, so it becomes
					// 14, and day 1 then matches 16 - 14 = 2.
					if (16-GameApp.daysLeft[GameApp.campaign] == GameApp.day + 1
							&& GameApp.daysLeft[GameApp.campaign] > 0)
						GameApp.daysLeft[GameApp.campaign]--;
					
					// Both ratings are computed before rating[][] is updated. computeStars returns
					// 0 unless it beats the stored rating, so updating first would zero them.
					int won = computeStars(true);
					int newScore;
					if ((newScore=computeStars(false)) > GameApp.bestRating[GameApp.campaign][GameApp.day])
						GameApp.bestRating[GameApp.campaign][GameApp.day] = newScore;
					if (won > 0)
					{
						if (newScore > GameApp.rating[GameApp.campaign][GameApp.day])
						{
							GameApp.rating[GameApp.campaign][GameApp.day] = newScore;
							GameApp.stars += won;
							GameApp.starsEarned[GameApp.campaign][GameApp.day] += won;
						}
						// The stars recorded for one day never exceed 3.
						if (GameApp.starsEarned[GameApp.campaign][GameApp.day] > 3)
							GameApp.starsEarned[GameApp.campaign][GameApp.day] = 3;
					}
					changeState(5);
				}
				else
					changeState(8);
			}
			break;
		case 5:
			if (fire)
			{
				// After the last day the progress is cleared; campaign 2 goes to the achievements
				// screen, and other campaigns return to the menu.
				if (GameApp.day == 15)
				{
					clearProgress();
					if (GameApp.campaign == 2)
					{
						changeState(9);
						// This break leaves the switch, so the key repaint below still runs.
						break;
					}
					finishRound();
				}
				else
				{
					advanceDay();
					changeState(2);
				}
			}
			break;
		case 6:
			if (fire)
			{
				// State 6 stays put until pendingWeapon is 0, then moves to the hint screen.
				if (pendingWeapon == 0)
					changeState(5);
				else
					changeState(6);
			}
			break;
		case 7:
			if (fire)
			{
				if (GameApp.day == 15)
				{
					clearProgress();
					changeState(9);
				}
				else
				{
					advanceDay();
					changeState(2);
				}
			}
			break;
		case 8:
			if (fire)
			{
				// After a failure the same day's briefing is shown again, because the day is not
				// advanced.
				changeState(2);
			}
			break;
		case 9:
			if (fire)
				finishRound();
			break;
		}
		if (fire || other)
		{
			Screen.repaint();
		}
	}
	/**
	 * Resets the day, saves, and returns to the main menu. When any campaign is locked, the map is
	 * cleared and lockedCampaigns becomes 1 after campaign 0 and 0 otherwise. Campaign 2 also
	 * opens the credits.
	 */
	private void finishRound()
	{
		MainMenuScreen.returningToMenu = true;
		GameApp.day = 0;
		GameApp.lastDay = 0;
		GameApp.continued = false;
		GameApp.save();
		if (GameApp.lockedCampaigns > 0)
		{
			// clear MAP
			MapScreen.clearMap();
			GameApp.lockedCampaigns = (GameApp.campaign 
					== 0 ? 1 : 0);
			GameApp.save();
		}
		((Desktop)GameApp.desktop).setScreen((Widget)MainMenuScreen.mainMenu, (Widget)null);
		if (GameApp.campaign == 2)
		{
			((Desktop)GameApp.desktop).open(MainMenuScreen.creditsText, false);
			GameApp.save();
		}
	}
	/**
	 * Fills the header and body for the target state, then assigns state and repaints. A target
	 * with no case (such as 6) only re-lays out and stores the state.
	 */
	private void changeState(int toState)
	{
		switch (toState)
		{
		// Difficulty 1 and 2 choose texts 298 and 299; any other difficulty keeps 297.
		case 0: {String unimportantXmasMessage = "" + Texts.get(297) + "";
			if (GameApp.difficulty == 1)
				unimportantXmasMessage = "" + Texts.get(298) + "";
			if (GameApp.difficulty == 2)
				unimportantXmasMessage = "" + Texts.get(299) + "";
			showTimerScreen(); 
			showMessage("" + Texts.get(168) + "", unimportantXmasMessage, 3);
			}break;
		case 2:
			// Saved progress is reloaded before each briefing, so the day and ratings shown come
			// from storage.
			GameApp.load();
			if (Screen.cheatsEnabled)
			{
				// unlock all campaigns
				GameApp.lockedCampaigns = 0;
				GameApp.daysLeft[0] = 0;
				GameApp.daysLeft[1] = 0;
				GameApp.daysLeft[2] = 0;
				GameApp.stars = 100;
			}
			String bodyText = missionSummary(GameApp.day);
			String headerText = missionTitle(GameApp.day);
			showTimerScreen();
			showMessage(bodyText, headerText, 3);
			break;
		case 3:
			showTimerScreen(); 
			break;
		case 4:
			showResultSummary(); 
			break;
		case 5:
			String instructions = missionHint(GameApp.day);
			showMessage("" + Texts.get(171) + "", instructions, 2);
			break;
		case 7:
			showWeaponReward(); 
			break;
		case 8:
			GameApp.playing = false;
			showGameOver();
			break;
		case 9:
			showAchievements();
			break;
		}
		layout();
		state = toState;	// change to new state
		Screen.repaint();
	}
	/**
	 * Clears every per-round counter and the kill table, and pushes all 16 missions' item totals
	 * to the mission map. It then prepares and opens the game screen for GameApp.day. The time
	 * limit becomes milliseconds, or -1 when it is 0.
	 */
	public static final void startRound(boolean realStart)
	{
		Application.resetTimer();
		GameApp.gameScreen.reset();
		GameApp.playing = true;
		eventCount = 0;
		recentCount = 0;
		score = 0;
		points = 0;
		roundTime = MainMenuScreen.roundTimeSetting;
		pushWeaponTotals();
		GameScreen.elapsed = 0;
		for (int i=0;i<GameScreen.kills.length;i++)
			GameScreen.kills[i] = 0;
		MapScreen.resetMarkers();
		MapScreen.resetView();
		GameApp.gameScreen.setupMission(GameApp.day);
		((Desktop)MainMenuScreen.instance).open(GameApp.gameScreen, true);
		if (timeLimitMinutes == 0)
		{
			GameScreen.timeLeft = -1;
		}
		else
		{
			GameScreen.timeLeft = timeLimitMinutes * 1000;
		}
	}
	/**
	 * Example: on day 3 the line reads " 5 " followed by the name of type 7. A day of type 10
	 * would get the heading only.
	 */
	public static final String getDayDescription()
	{
		hintText = "" + Texts.get(172) + "\n";

		byte weaponType = itemTypes[GameApp.day];
		short weaponAmount = itemCosts[GameApp.day];
		if (weaponType != 10)
		{
			hintText += " " + weaponAmount + " " + Catalog.typeName(weaponType) + "\n\n" + "" + Texts.get(157) + "";
		}
		return hintText;
	}

	/**
	 * The time is built only for a positive limit. Example: 125 gives 125 / 60 = 2 and 125 % 60 =
	 * 5, padded to "2:05".
	 */
	public final void showTimerScreen()
	{
		String bodyText = missionSummary(GameApp.day);
		header.clear();
		header.append(headingFont, bodyText);
		
		timeText.setLength(0);
		if (timeLimitMinutes > 0)
		{
			int gameSeconds = timeLimitMinutes % 60;
			int gameMinutes = (timeLimitMinutes / 60);
			timeText.append(gameMinutes + ":");
			if (gameSeconds < 10)
				timeText.append("0" + gameSeconds);
			else
				timeText.append(gameSeconds);
		}

		body.clear();
		if (timeLimitMinutes > 0)
		{
			body.append(font, "\n" + Texts.get(175) + " " + timeText + "\n");
		}
		layout();
		((Desktop)MainMenuScreen.instance).softKeys = 2;
	}

	/**
	 * Lists the kill count for each type that has one and, on success, the new stars. The stars
	 * come from computeStars(true) before update() applies the rating on confirm.
	 */
	public final void showResultSummary()
	{
		String headerText = missionSummary(GameApp.day);
		header.clear();
		header.append(headingFont, headerText);
		body.clear();
		boolean killed = false;
		for (int i=0;i<GameScreen.kills.length;i++)
		{
			if (GameScreen.kills[i] > 0)
			{
				killed = true;
				break;
			}
		}
		if (killed)
		{
			body.append(font, "" + Texts.get(176) + "\n");
			for (int i=0;i<GameScreen.kills.length;i++)
			{
				if (GameScreen.kills[i] > 0)
				{
					body.append(font, Catalog.typeName(i) + ": " + GameScreen.kills[i] + "\n");
				}
			}
			if (GameScreen.result == 0)
			{
				body.append(font, "" + Texts.get(180) + " " + computeStars(true) + " " + 
						Texts.get(181) + "\n");
			}
		}
		else
		{
			body.append(font, "" + Texts.get(11) + "\n");
		}
		if (killed && points > 0)
		{
			// Guarded by points > 0; example: score 3 and points 4 give 75%.
			int percentage = (score * 100) / points; 
			body.append(font, "" + Texts.get(12) + ": " + percentage + "%\n");
		}
		if (GameScreen.result == 0)
		{
			if (GameApp.day == 15)
			{
				if (GameApp.campaign == 0)
				{
					body.append(font, "\n" + Texts.get(300) + "\n");
				}
				else if (GameApp.campaign == 1)
				{
					body.append(font, "\n" + Texts.get(301) + "\n");
				}
				if (GameApp.campaign == 2)
				{
					body.append(font, "\n" + Texts.get(281) + " " + Catalog.name(GameApp.campaign) + " " + Texts.get(282) + "\n" + ""
							+ Texts.get(63) + "");
				}
				else if (3-GameApp.lockedCampaigns == GameApp.campaign + 1)
				{
					body.append(font, "\n" + Texts.get(281) + " " + Catalog.name(GameApp.campaign) + " " + Texts.get(282) + "\n" + ""
							+ Texts.get(283) + " " + Catalog.name(GameApp.campaign+1) + " " + Texts.get(282) + "");
				}
			}
			else if (16-GameApp.daysLeft[GameApp.campaign] == GameApp.day + 1)
			{
				body.append(font, "\n" + Texts.get(272) + " !\n");
			}
		}
		layout();
		((Desktop)MainMenuScreen.instance).softKeys = 2;
	}
	public final void showWeaponReward()
	{
		byte weaponType = weaponRewards[GameApp.day];
		header.clear();
		header.append(headingFont, "" + Texts.get(169) + "");

		body.clear();
		body.append(font, "" + Texts.get(179) + "\n\n");
		String weaponName = Catalog.name(weaponType);
		body.append(headingFont, weaponName + "\n");
		body.append(font, Catalog.description(weaponType) + "\n");
		layout();
		((Desktop)MainMenuScreen.instance).softKeys = 2;
	}
	public final void showAchievements()
	{
		header.clear();
		header.append(headingFont, "" + Texts.get(184) + "");
		body.clear();
		body.append(font, "\n" + Texts.get(185) +"" + "\n\n");
		layout();
		((Desktop)MainMenuScreen.instance).softKeys = 2;
	}
	public final void showGameOver()
	{
		header.clear();
		header.append(headingFont, "" + Texts.get(182) + "");
		body.clear();
		if (GameScreen.result == 1)
		{
			body.append(font, "\n\n" + Texts.get(188) + "" + "\n");
		}
		else if (GameScreen.result == 2)
		{
			body.append(font, "\n\n" + failureReason(GameApp.day) + "\n");
		}
		else
		{
			body.append(font, "\n\n" + completionText(GameApp.day) + "\n");
		}
		body.append(font, "\n" + Texts.get(183) + "\n");

		layout();
		((Desktop)MainMenuScreen.instance).softKeys = 2;
	}
	/**
	 * The first argument goes to the header in the heading font and the second to the scroll body;
	 * fi sets the soft-key mode.
	 */
	public final void showMessage(String bodyText, String headerText, int fi)
	{
		header.clear();
		header.append(headingFont, bodyText);
		body.clear();
		body.append(font, headerText);
		layout();
		((Desktop)MainMenuScreen.instance).softKeys = fi;
	}
	static int[] weaponTotals = new int[10];

	/**
	 * Runs computeWeaponTotals for missions 0..15, handing the shared array to the map each time
	 * before the next call overwrites it.
	 */
	private static void pushWeaponTotals()
	{
		int i = 0;
		for (i=0;i<16;i++)
		{
			int[] values = computeWeaponTotals(i);
			GameApp.desktop.missionMap.setWeaponTotals(i, values);
		}
	}

	/**
	 * The count is incremented before masking, so the first event lands in slot 1. The 32nd wraps
	 * to slot 0 (32 & 0x1F) and later events overwrite older ones. Each slot stores
	 * GameScreen.timeLeft at that moment.
	 */
	public static final void recordEvent(int type, boolean recent)
	{
		eventCount++;
		int slot = eventCount & EVENT_HISTORY_MASK;
		eventTimes[slot] = GameScreen.timeLeft;
		if (recent)
		{
			recentCount++;
			int recentSlot = recentCount & RECENT_HISTORY_MASK;
			recentTimes[recentSlot] = GameScreen.timeLeft;
		}
	}

	/**
	 * Reads the fields in exactly the order saveState() writes them, so both must change together.
	 * On an exception the fields read so far keep their new values and the rest keep their old
	 * ones.
	 */
	public static final void loadState(DataInputStream stream)
	{
		resetRound();
		try
		{
			GameApp.playing = stream.readBoolean();
			GameApp.day = stream.readInt();
			GameApp.lastDay = stream.readInt();
			GameApp.difficulty = stream.readInt();
			GameApp.campaign = stream.readInt();
			for (int i=0;i<GameApp.daysLeft.length;i++)
				GameApp.daysLeft[i] = stream.readInt();
			GameApp.stars = stream.readInt();
			GameApp.continued = stream.readBoolean();
			GameApp.lockedCampaigns = stream.readInt();
			MainMenuScreen.lastMode = stream.readInt();
			roundTime = stream.readInt();
			// The bounds of bestRating drive the loop over rating and starsEarned too, so all
			// three need the same shape.
			for (int i=0;i<GameApp.bestRating.length;i++)
			{
				for (int j=0;j<GameApp.bestRating[i].length;j++)
				{
					GameApp.bestRating[i][j] = stream.readInt();
					GameApp.rating[i][j] = stream.readInt();
					GameApp.starsEarned[i][j] = stream.readInt();
				}
			}
			for (int i=0;i<GameScreen.upgrades.length;i++)
				GameScreen.upgrades[i] = (short) stream.readInt();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Upgrades are written as ints and cast back to short on load.
	 */
	public static final void saveState(DataOutputStream stream)
	{
		try
		{
			stream.writeBoolean(GameApp.playing);
			stream.writeInt(GameApp.day);
			stream.writeInt(GameApp.lastDay);
			stream.writeInt(GameApp.difficulty);
			stream.writeInt(GameApp.campaign);
			for (int i=0;i<GameApp.daysLeft.length;i++)
				stream.writeInt(GameApp.daysLeft[i]);
			stream.writeInt(GameApp.stars);
			stream.writeBoolean(GameApp.continued);
			stream.writeInt(GameApp.lockedCampaigns);
			stream.writeInt(MainMenuScreen.lastMode);
			stream.writeInt(roundTime);
			for (int i=0;i<GameApp.bestRating.length;i++)
			{
				for (int j=0;j<GameApp.bestRating[i].length;j++)
				{
					stream.writeInt(GameApp.bestRating[i][j]);
					stream.writeInt(GameApp.rating[i][j]);
					stream.writeInt(GameApp.starsEarned[i][j]);
				}
			}
			for (int i=0;i<GameScreen.upgrades.length;i++)
				stream.writeInt(GameScreen.upgrades[i]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// rating for the current day from points; with capped set, only the stars not yet earned count
	public static final int computeStars(boolean capped)
	{
		// Hard difficulty (2) multiplies every threshold by 6. Lower points rate better and points
		// above the top band give 0. Example: on day 0 at scale 1, points 5 give 2 stars and 16
		// give none; at scale 6, points 30 give 2.
		int stars = 0;
		int scale = 1;
		if (GameApp.difficulty == 2)
			scale = 6;
		switch (GameApp.day)
		{
		case 0:
		case 1:
		case 2:
			if (points >= 7 * scale && points <= 15 * scale)
				stars = 1;
			else if (points >= 4 * scale && points <= 6 * scale)
				stars = 2;
			else if (points <= 3 * scale)
				stars = 3;
			break;
		case 3:
			if (points >= 10 * scale && points <= 15 * scale)
				stars = 1;
			else if (points >= 6 * scale && points <= 9 * scale)
				stars = 2;
			else if (points <= 5 * scale)
				stars = 3;
			break;
		case 4:
		case 5:
			if (points >= 9 * scale && points <= 13 * scale)
				stars = 1;
			else if (points >= 5 * scale && points <= 8 * scale)
				stars = 2;
			else if (points <= 4 * scale)
				stars = 3;
			break;
		case 6:
			if (points >= 8 * scale && points <= 13 * scale)
				stars = 1;
			else if (points >= 6 * scale && points <= 7 * scale)
				stars = 2;
			else if (points <= 5 * scale)
				stars = 3;
			break;
		case 7:
			if (points >= 9 * scale && points <= 13 * scale)
				stars = 1;
			else if (points >= 7 * scale && points <= 8 * scale)
				stars = 2;
			else if (points <= 6 * scale)
				stars = 3;
			break;
		case 8:
		case 9:
			if (points >= 9 * scale && points <= 13 * scale)
				stars = 1;
			else if (points >= 6 * scale && points <= 8 * scale)
				stars = 2;
			else if (points <= 5 * scale)
				stars = 3;
			break;
		case 10:
		case 11:
			if (points >= 10 * scale && points <= 13 * scale)
				stars = 1;
			else if (points >= 7 * scale && points <= 9 * scale)
				stars = 2;
			else if (points <= 6 * scale)
				stars = 3;
			break;
		case 12:
		case 13:
			if (points >= 9 * scale && points <= 12 * scale)
				stars = 1;
			else if (points >= 6 * scale && points <= 8 * scale)
				stars = 2;
			else if (points <= 5 * scale)
				stars = 3;
			break;
		case 14:
		case 15:
			if (points >= 8 * scale && points <= 12 * scale)
				stars = 1;
			else if (points >= 6 * scale && points <= 7 * scale)
				stars = 2;
			else if (points <= 5 * scale)
				stars = 3;
			break;
		}
		// A rating no better than the stored one yields 0, capped or not.
		if (stars > GameApp.rating[GameApp.campaign][GameApp.day])
		{
			if (capped)
			{
				int earned;
				if ((earned = GameApp.starsEarned[GameApp.campaign][GameApp.day]) == 3)
					stars = 0;
				// Stars earned on an earlier play reduce the award by this mapping: 3 with 1
				// earned gives 2, 2 with 2 earned gives 1, and anything with 3 earned gives 0.
				if (stars == 3)
				{
					if (earned == 1)
						stars = 2;
					if (earned == 2)
						stars = 1;
					if (earned == 3)
						stars = 0;
				}
				else if (stars == 2)
				{
					if (earned == 1 || earned == 2)
						stars = 1;
					if (earned == 3)
						stars = 0;
				}
				else if (stars == 1 && earned == 3)
					stars = 0;
			}
		}
		else
		{
			stars = 0;
		}
		return stars;
	}
}
