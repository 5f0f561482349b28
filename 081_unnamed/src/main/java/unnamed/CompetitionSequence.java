/*
 * Drives the fishing tournament flow between rounds: a state machine steps through welcome,
 * competition intro, day intro, day results, final weigh-in, competition complete, game over and
 * game complete. handleInput reads the select key and moves between states, and setState fills the
 * shared message box and results box with the text for the new state. The scene starts fishing
 * rounds through beginRound; computeResults then ranks the player's catch against the field, and
 * generateCatches, recordCatches and replayCatches build and repeat each rival's catch. All
 * progress lives in static fields, which saveState and loadState write and read in the same order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CompetitionSequence extends GameScene
{
	/**
	 * Competition tier from 0 to 3; it reaches 4 only after the last competition is won, which
	 * selects GAME_COMPLETE.
	 */
	public static int competitionIndex = 0;
	/**
	 * Day within the current competition, 0 to 3; it indexes roundSizes, lureCounts and the second
	 * dimension of timeLimits and competitorData.
	 */
	public static int dayIndex = 0;
	/**
	 * Sum of the day prizes added by showResults; saved and loaded with the game.
	 */
	public static int totalWinnings = 0;
	public static CompetitorPanel[] competitorPanels = new CompetitorPanel[4];
	public static ImageBank imageBank;
	public static IconStrip compIcons;
	public static Image background = null;
	static private MenuScreen menuScreen;
	private static MessageBox messageBox;
	public static PanelHost panelHost;
	private static MessageBox resultsBox;
	private static Font titleStyle, bodyStyle;
	public static boolean roundActive = false;
	/**
	 * Current state, one of the constants below; stateNames holds a label for each value at the
	 * same index.
	 */
	public static int state = 0;
	/**
	 * True when the day summary follows a round that ends the run rather than a normal day; it
	 * hides the placing and prize and sends RESULT_SUMMARY straight to GAME_OVER.
	 */
	static public boolean specialRound = false;
	final static String stateNames[] =
	{
		"Welcome", 							// 0
		"CompIntro", 						// 1
		"DayIntro", 						// 2
		"ResultSummary",					// 3
		"FinalWeighInINTRO", 	// 4
		"FinalWeighIn", 			// 5
		"CompSummary",						// 6
		"GameOver",								// 7
		"GameComplete"						// 8
	};
	static final int WELCOME = 0;
	static final int COMP_INTRO = 1;
	static final int DAY_INTRO = 2;
	static final int RESULT_SUMMARY = 3;
	static final int FINAL_WEIGH_IN_INTRO = 4;
	static final int FINAL_WEIGH_IN = 5;
	static final int COMP_COMPLETE = 6;
	static final int GAME_OVER = 7;
	static final int GAME_COMPLETE = 8;
	/**
	 * Round length in seconds, indexed [competition][day]; beginRound multiplies by 1000, so
	 * competition 1, day 2 gives 330000.
	 */
	public static final int[][] timeLimits =
	{
		{ 240, 255, 270, 285 }, { 300, 315, 330, 345 }, { 330, 345, 360, 375 }, { 360, 375, 390, 405 }
	};
	/**
	 * One row per competitor, as picked by CompetitionRecords.currentCompetitor; each column is a
	 * species set and each value a percent threshold, which generateCatches tests from the highest
	 * column down.
	 */
	private static final int[][] catchChances =
	{
		{ 0, 100, 50, 20, 0}, { 0, 100, 80, 40, 0 }, { 0, 100, 80, 40, 0 }, { 0, 100, 40, 10, 0 },
		{ 100, 40, 10, 0, 0 }, { 0, 0, 100, 70, 40}, { 0, 0, 100, 80, 40 }, { 0, 0, 100, 90, 70 }
	};
	/**
	 * Minimum and maximum number of fish for each competitor, indexed like catchChances;
	 * generateCatches caps the maximum at 10.
	 */
	private static final int[][] catchRanges = { { 4, 8 }, { 6, 8 }, { 6, 12 }, { 6, 12 }, { 5, 12 }, { 5, 12 }, { 5, 12 }, { 5, 12 } };
	/**
	 * Competitor data per competition and day, filled by loadCompetitors; a slot stays null if the
	 * file has no matching entry.
	 */
	public static final short[][][] competitorData = new short[4][4][];	// Competition, Day
	/**
	 * The field halves each day, 32, 16, 8, 4; finishing in the top half of the day's field
	 * advances the player.
	 */
	public static final int roundSizes[] = { 32, 16, 8, 4 };	// Number of Competitors per day
	public static final int lureCounts[] = { 3, 3, 3, 3 };
	/**
	 * Entry fee per competition; it is shown on the day intro and also multiplies the prize in
	 * computeResults.
	 */
	public static final int entryFees[] = { 10, 15, 20, 20 };
	// Summary Data
	static private int firstWeight = 0;
	static private int averageWeight = 0;
	static private int totalLength = 0;
	static private int totalWeight = 0;
	static private int medianWeight = 0;
	static private int placing = 0;
	static private int prize = 0;
	static private boolean prizeCounted = false;
	
	static final public boolean isRoundActive() { return roundActive; }
	static final public String getCompetitionName(int tier)
	{
		switch (tier)
		{
			case 0: return "" + Text.get(322) + "";
			case 1: return "" + Text.get(323) + "";
			case 2: return "" + Text.get(324) + "";
			case 3: return "" + Text.get(325) + "";
		}
		return "";
	}
	static final public String getCompetitionTitle(int tier)
	{
		switch (tier)
		{
			case 0: return "" + Text.get(177) + "";
			case 1: return "" + Text.get(178) + "";
			case 2: return "" + Text.get(179) + "";
			case 3: return "" + Text.get(180) + "";
		}
		return "";
	}
	/**
	 * Places 0 to 3 use localised labels; any other zero-based place is shown as its one-based
	 * number with a dot, so place 4 gives "5.".
	 */
	static final public String getPlaceLabel(int place)
	{
		switch ( place )
		{
			case 0: return "" + Text.get(181) + "";
			case 1: return "" + Text.get(182) + "";
			case 2: return "" + Text.get(183) + "";
			case 3: return "" + Text.get(184) + "";
			default: return "" + (place + 1) + ".";
		}
	}
	static final public String getTierName(int tier)
	{
		switch ( tier )
		{
			case 0: return "" + Text.get(243) + "";
			case 1: return "" + Text.get(244) + "";
			case 2: return "" + Text.get(245) + "";
			case 3: return "" + Text.get(246) + "";
			case 4: return "" + Text.get(247) + "";
			case 5: return "" + Text.get(248) + "";
			case 6: return "" + Text.get(249) + "";
			case 7: return "" + Text.get(250) + "";
			case 8: return "" + Text.get(251) + "";
			case 9: return "" + Text.get(252) + "";
		}
		return "";
	}
	static final public int getTierCount() { return 10; }
	static final public String getEventName( int index )
	{
		switch ( index )
		{
			case 0: return "" + Text.get(253) + "";
			case 1: return "" + Text.get(254) + "";
			case 2: return "" + Text.get(255) + "";
			case 3: return "" + Text.get(256) + "";
			case 4: return "" + Text.get(257) + "";
			case 5: return "" + Text.get(258) + "";
			case 6: return "" + Text.get(259) + "";
			case 7: return "" + Text.get(260) + "";
			case 8: return "" + Text.get(261) + "";
			case 9: return "" + Text.get(262) + "";
			case 10: return "" + Text.get(263) + "";
			case 11: return "" + Text.get(264) + "";
			case 12: return "" + Text.get(265) + "";
			case 13: return "" + Text.get(266) + "";
		}
		return "";
	}
	static final public int getEventCount() { return 14; }
	
	/**
	 * The order matters: compIcons must exist before the four competitor panels are built from it,
	 * and messageBox and panelHost must exist before initScreens adds them as widgets.
	 */
	public CompetitionSequence()
	{
		super(2, "GameSequence");
			titleStyle = ScreenManager.titleFont;
			bodyStyle = ScreenManager.bodyFont;
			menuScreen = new MenuScreen();
			imageBank = new ImageBank("/logos.is", false);
			compIcons = imageBank.getStrip("comp-icon");
			for (int index = 0; index < 4; index++)
				competitorPanels[index] = new CompetitorPanel(compIcons, index);
		// Top message box
		messageBox = new MessageBox();
		messageBox.style = 1;
			// Results box
			panelHost = new PanelHost();
		// The results box is the box owned by the panel host, so text appended here shows inside
		// the panel that initScreens adds to slot 1.
		resultsBox = panelHost.box;
		resultsBox.style = 3;
		loadCompetitors();
		initScreens();
	}

	/**
	 * Track 1 plays for a completed competition or game, track 2 for game over, and track 0
	 * otherwise. A new track starts only when it differs from Navigator.current, so calling this
	 * on every input tick does not restart the music.
	 */
	public final void updateMusic()
	{
		int mID = 0;
		switch (state)
		{
			case CompetitionSequence.COMP_COMPLETE: case CompetitionSequence.GAME_COMPLETE:
				mID = 1;
				break;
			case CompetitionSequence.GAME_OVER:
				mID = 2;
				break;
		}
		boolean s = (mID == -1) ? false : (GameApp.musicFlags[mID]);
		if (Game.active && !Display.busy && Navigator.current != mID)
		{
			Navigator.navigate(0, mID, s, 0);
		}
	}

	/**
	 * Each named entry "N_DayM" in the competitors file fills competitorData[N-1][M-1]; names that
	 * match no key are skipped and the extra data list is emptied once all entries are read.
	 */
	private void loadCompetitors()
	{
		Vector extra = new Vector();
		String names[] = FileLoader.loadStrings("/competitors.bin", extra);
		for (int index = 0; index < names.length; index++)
		{
			if (names[index].compareTo("1_Day1") == 0)
			{
				if ( ( competitorData[0][0] = FileLoader.loadData(extra, index) ) == null ) continue;
			}
			else if (names[index].compareTo("1_Day2") == 0)
			{
				if ( ( competitorData[0][1] = FileLoader.loadData(extra, index) ) == null ) continue;
			}
			else if (names[index].compareTo("1_Day3") == 0)
			{
				if ( ( competitorData[0][2] = FileLoader.loadData(extra, index) ) == null ) continue;
			}
			else if (names[index].compareTo("1_Day4") == 0)
			{
				if ( ( competitorData[0][3] = FileLoader.loadData(extra, index) ) == null ) continue;
			}
			else if (names[index].compareTo("2_Day1") == 0)
			{
				if ( ( competitorData[1][0] = FileLoader.loadData(extra, index) ) == null ) continue;
			}
			else if (names[index].compareTo("2_Day2") == 0)
			{
				if ( ( competitorData[1][1] = FileLoader.loadData(extra, index) ) == null ) continue;
			}
			else if (names[index].compareTo("2_Day3") == 0)
			{
				if ( ( competitorData[1][2] = FileLoader.loadData(extra, index) ) == null ) continue;
			}
			else if (names[index].compareTo("2_Day4") == 0)
			{
				if ( ( competitorData[1][3] = FileLoader.loadData(extra, index) ) == null ) continue;
			}
			else if (names[index].compareTo("3_Day1") == 0)
			{
				if ( ( competitorData[2][0] = FileLoader.loadData(extra, index) ) == null ) continue;
			}
			else if (names[index].compareTo("3_Day2") == 0)
			{
				if ( ( competitorData[2][1] = FileLoader.loadData(extra, index) ) == null ) continue;
			}
			else if (names[index].compareTo("3_Day3") == 0)
			{
				if ( ( competitorData[2][2] = FileLoader.loadData(extra, index) ) == null ) continue;
			}
			else if (names[index].compareTo("3_Day4") == 0)
			{
				if ( ( competitorData[2][3] = FileLoader.loadData(extra, index) ) == null ) continue;
			}
			else if (names[index].compareTo("4_Day1") == 0)
			{
				if ( ( competitorData[3][0] = FileLoader.loadData(extra, index) ) == null ) continue;
			}
			else if (names[index].compareTo("4_Day2") == 0)
			{
				if ( ( competitorData[3][1] = FileLoader.loadData(extra, index) ) == null ) continue;
			}
			else if (names[index].compareTo("4_Day3") == 0)
			{
				if ( ( competitorData[3][2] = FileLoader.loadData(extra, index) ) == null ) continue;
			}
			else if (names[index].compareTo("4_Day4") == 0)
			{
				competitorData[3][3] = FileLoader.loadData(extra, index);
			}
		}
		extra.removeAllElements();
	}
	
	/**
	 * The message box goes into slot 0 and the panel host into slot 1, so the title sits above the
	 * results panel.
	 */
	private void initScreens()
	{
		addSlot(0, 1, 1);		// Top Message Box
		addSlot(1, 1, 10);		// Results Box
		// Top message box
		addWidget(0, 0, messageBox, 1, 0);
		// Results box
		addWidget(1, 0, panelHost, 1, 0);
		((ScreenManager)Game.screens).flags = 2;
	}

	/**
	 * Puts the run back to the welcome state of the first competition and also clears the
	 * competition records and unlock progress.
	 */
	public final static void resetGame()
	{
		CompetitionSequence.dayIndex = 0;
		CompetitionSequence.competitionIndex = 0;
		CompetitionSequence.state = CompetitionSequence.WELCOME;
		CompetitionSequence.totalWinnings = 0;
		CompetitionSequence.roundActive = false;
		CompetitionSequence.specialRound = false;
		CompetitionRecords.reset();
		Progress.reset();
	}
	
	/**
	 * Called when a round ends; clearing prizeCounted lets showResults add this day's prize once,
	 * even if the summary is rebuilt later by onEnter.
	 */
	final static public void beginDaySummary( boolean special )
	{
		CompetitionSequence.specialRound = special;
		CompetitionSequence.prizeCounted = false;
		CompetitionSequence.state = CompetitionSequence.RESULT_SUMMARY;
		GameApp.engine.refresh();
	}

	/**
	 * State is stored directly, without calling setState, so the completion or game-over text is
	 * built when onEnter passes COMP_COMPLETE or GAME_OVER to setState. A place of 0 wins the
	 * competition; any other place ends the run.
	 */
	final static public void finishWeighIn( int place )
	{
		CompetitionSequence.placing = place;
		GameApp.engine.refresh();
		CompetitionSequence.state = (CompetitionSequence.placing == 0 ? CompetitionSequence.COMP_COMPLETE : CompetitionSequence.GAME_OVER);
	}
	
	/**
	 * Day label for days 0 to 3; any other dayIndex gives "Error".
	 */
	final public String getStatusText()
	{
		String text= "";
		switch ( CompetitionSequence.dayIndex )
		{
			case 0: text = "" + Text.get(326) + ""; break;
			case 1: text = "" + Text.get(327) + ""; break;
			case 2: text = "" + Text.get(328) + ""; break;
			case 3: text = "" + Text.get(329) + ""; break;
			default: text = "Error"; break;
		}
		return text;
	}
	
	/**
	 * Picks the state to show on entry. A WELCOME state with a competition or day above 0, as left
	 * by loadState after resetGame, resumes at the day intro. Day 3 without a special round goes
	 * to the final weigh-in. Scroll offsets are reset before the boxes slide in.
	 */
	public final void onEnter()
	{
		background = ImageBank.loadImage("/competition-screen.png");
		imageBank.refresh();
		if ( CompetitionSequence.state == CompetitionSequence.WELCOME && (CompetitionSequence.competitionIndex > 0 || CompetitionSequence.dayIndex > 0) )
			setState(CompetitionSequence.DAY_INTRO);
		else if ( CompetitionSequence.state == CompetitionSequence.WELCOME || CompetitionSequence.state == CompetitionSequence.GAME_OVER || CompetitionSequence.state == CompetitionSequence.COMP_COMPLETE )
			setState(CompetitionSequence.state);
		else if ( CompetitionSequence.dayIndex == 3 && !CompetitionSequence.specialRound )
		{
			// Final weigh in.
			messageBox.clear();
			messageBox.setTitle(titleStyle, "" + Text.get(338) + "");
			setState(CompetitionSequence.FINAL_WEIGH_IN_INTRO);
		}
		else if ( CompetitionSequence.state == CompetitionSequence.RESULT_SUMMARY )
		{
			messageBox.clear();
			messageBox.setTitle(titleStyle, getStatusText());
			setState(CompetitionSequence.RESULT_SUMMARY);
		}
		messageBox.scroller.offset = 0;
		resultsBox.scroller.offset = 0;
		refreshLayout();
		super.onEnter();
		ScreenManager.slideWidget(messageBox, 20, 250, 200);
		ScreenManager.slideWidget(resultsBox, 17, 400, 500);
	}

	/**
	 * Drops the background and releases the image bank; onEnter reloads both, so a scene is never
	 * painted from released images after re-entry.
	 */
	public final void onExit()
	{
		background = null;
		imageBank.release();
		if (resultsBox != null) resultsBox.clear();
		super.onExit();
	}

	public final void refreshLayout()
	{
		super.refreshLayout();
	}

	/**
	 * During the break after a won competition the screen is cleared to black, the scenery is
	 * drawn and the competition icon is centred; on a 240-pixel-wide screen a 100-pixel frame goes
	 * at x = (240 - 100) >> 1 = 70.
	 */
	public final void paint(Graphics g)
	{
		boolean breakScreen = isCompetitionBreak();
		if (background == null || breakScreen)
		{
			g.setColor(0);
			g.fillRect(0, 0, Display.width, Display.height);
		}
		if ( breakScreen )
		{
			World.scenery.paint(g);
			compIcons.drawFrame( g, CompetitionSequence.competitionIndex, ((Display.width - compIcons.frameWidth(CompetitionSequence.competitionIndex)) >> 1), ((Display.height - compIcons.frameHeight(CompetitionSequence.competitionIndex)) >> 1) );
			Overlay.draw(g, Game.overlayStyle);
		}
		else
		{
			// Anchor 20 is Graphics.TOP | LEFT, so the image is drawn from the top-left corner.
			if (background != null) g.drawImage(background, 0, 0, 20);
			// competitionIndex can be 4 after the last win, so the icon is drawn only for tiers 0
			// to 3.
			if ( CompetitionSequence.competitionIndex < 4 && compIcons != null )
				compIcons.drawFrame( g, CompetitionSequence.competitionIndex, (Display.width - compIcons.frameWidth(CompetitionSequence.competitionIndex)) >> 1, 0 );
		}
		super.paint(g);
	}

	/**
	 * Only the select key changes state; select or cancel forces a repaint. Music is updated first
	 * so it follows the state set by the previous tick.
	 */
	public final void handleInput()
	{
		boolean select = Chance.pressed(32768);
		boolean cancel = Chance.pressed(65536);
		updateMusic();
		switch (CompetitionSequence.state)
		{
			case CompetitionSequence.WELCOME:
				if (select)
				{
					CompetitionSequence.competitionIndex = 0;
					setState(CompetitionSequence.COMP_INTRO);
				}
				break;
			case CompetitionSequence.COMP_INTRO:
				if (select)
				{
					CompetitionSequence.dayIndex = 0;
					setState(CompetitionSequence.DAY_INTRO);
				}
				break;
			case CompetitionSequence.DAY_INTRO:
				if (select)
				{
					beginRound( false );
				}
				break;
			case CompetitionSequence.RESULT_SUMMARY:
				if (select )
				{
					// A normal day advances when the zero-based placing is under half the field;
					// on day 0 with 32 anglers, places 0 to 15 go on and place 16 ends the run.
					if ( !CompetitionSequence.specialRound && CompetitionSequence.placing < (CompetitionSequence.roundSizes[CompetitionSequence.dayIndex] / 2) )
					{
						CompetitionSequence.dayIndex++;
						GameApp.clearState();
						setState(CompetitionSequence.DAY_INTRO);
					}
					else
					{
						// End the competition.
						CompetitionSequence.roundActive = false;
						setState(CompetitionSequence.GAME_OVER);
					}
				}
				break;
			case CompetitionSequence.FINAL_WEIGH_IN_INTRO:
				if ( select ) setState(CompetitionSequence.FINAL_WEIGH_IN);
				break;
			case CompetitionSequence.COMP_COMPLETE:
				if ( select )
				{
					// The index is raised before the check, so winning competition 3 makes it 4
					// and the game is complete.
					CompetitionSequence.competitionIndex++;
					CompetitionSequence.dayIndex = 0;
					if ( CompetitionSequence.competitionIndex != 4 )
					{
						CompetitionRecords.recordDay( CompetitionSequence.competitionIndex );
						// Roll next competition
						Game.screens.reset();
						GameApp.clearState();
						setState(CompetitionSequence.COMP_INTRO);
					}
					else
						setState(CompetitionSequence.GAME_COMPLETE);
				}
				break;
			case CompetitionSequence.GAME_OVER:
				if ( select )
				{
					// Select on game over starts a new round of the same competition and day, with
					// true passed so the days screen is shown.
					beginRound( true );
				}
				break;
			case CompetitionSequence.GAME_COMPLETE:
				if ( select )
				{
					// Finishing the whole game marks the tutorial done, returns to mode 0 and the
					// start screen, then pushes the game-over screen on top.
					Game.tutorialDone = true;
					GameApp.clearState();
					GameApp.setMode(0);
					Game.restarted = true;
					CompetitionSequence.roundActive = false;
					((ScreenManager)GameApp.screens).navigateTo((Chance)Game.startScreen, (Chance)null);
					((ScreenManager)GameApp.screens).pushScreen(Game.gameOverScreen, false);
				}
				break;
		}
		if ( select || cancel )
		{
			Display.repaint();
		}
	}

	/**
	 * Builds the boxes' text for the new state, then stores the state, so the draw requested at
	 * the end shows matching text.
	 */
	private void setState(int aState)
	{
		String titleText = "";
		String bodyText = null;
		switch ( aState )
		{
			case CompetitionSequence.WELCOME:
				// Only competitions 0 to 2 have a welcome title; for any other index the title
				// stays empty.
				switch ( CompetitionSequence.competitionIndex )
				{
					case 0: titleText = "" + Text.get(330) + ""; break;
					case 1: titleText = "" + Text.get(331) + ""; break;
					case 2: titleText = "" + Text.get(332) + ""; break;
				}
				showMessage( " ", titleText, 3);
				break;
			case CompetitionSequence.COMP_INTRO:
				showCompetitionIntro();
				break;
			case CompetitionSequence.DAY_INTRO:
				bodyText = "";
				// Day 0 shows the entry fee; days 1 and 2 add a line before the fee; day 3 shows
				// its own text with no fee.
				if ( CompetitionSequence.dayIndex == 0 )
					bodyText = bodyText + "" + Text.get(340) + ": $" + entryFees[CompetitionSequence.competitionIndex] + " " + Text.get(341) + "\n";
				else if ( CompetitionSequence.dayIndex != 3 )
					bodyText = bodyText + "" + Text.get(343) + "\n" + "" + Text.get(340) + ": $" + entryFees[CompetitionSequence.competitionIndex] + " " + Text.get(341) + "\n";
				else
					bodyText = bodyText + "" + Text.get(344) + "\n" + "" + Text.get(336) + "\n\n";
				showMessage( getStatusText(), bodyText, 2 );
				break;
			case CompetitionSequence.RESULT_SUMMARY:
				showResults();
				break;
			case CompetitionSequence.FINAL_WEIGH_IN_INTRO:
				showMessage( "" + Text.get(338) + "", "" + Text.get(318) + "\n\n" + Text.get(319) + "\n\n" + Text.get(320) + "\n", 2 );
				break;
			case CompetitionSequence.FINAL_WEIGH_IN:
				openSummaryScreen();
				break;
			case CompetitionSequence.COMP_COMPLETE:
				// Show comp banner.
				Overlay.clear();
				showCompetitionBanner();
				break;
			case CompetitionSequence.GAME_OVER:
				CompetitionSequence.roundActive = false;
				if ( CompetitionSequence.specialRound )
					showGameOver();
				else
					showPlacement();
				break;
			case CompetitionSequence.GAME_COMPLETE:
				showTutorial();
				break;
		}
		refreshLayout();
		CompetitionSequence.state = aState;
		Display.repaint();
	}
	
	/**
	 * Starts a round for the current competition and day: the field size, the competitor data and
	 * the lure count go to FishingRound, and the time limit goes in as milliseconds. The days
	 * screen is shown for the very first day or when noAd is true; otherwise the lake screen is
	 * pushed.
	 */
	public final void beginRound( boolean noAd )
	{
		Application.reset();
		GameApp.engine.reset();
		FishingRound.start(CompetitionSequence.roundSizes[CompetitionSequence.dayIndex], 
				CompetitionSequence.competitorData[CompetitionSequence.competitionIndex][CompetitionSequence.dayIndex], 
				CompetitionSequence.lureCounts[CompetitionSequence.dayIndex]);
		World.timeLimit = CompetitionSequence.timeLimits[CompetitionSequence.competitionIndex][CompetitionSequence.dayIndex] * 1000;	// Seconds
		GameApp.engine.elapsed = 0;
		World.setLabel("");
		CompetitionSequence.roundActive = true;
		CompetitionSequence.specialRound = false;
		CompetitionRecords.clearRound();
		if ((CompetitionSequence.dayIndex == 0 && CompetitionSequence.competitionIndex == 0) || noAd)
		{
			GameApp.engine.prepare();
			Game.screens.daysScreen.reset();
			((ScreenManager)Game.screens).pushScreen(Game.screens.daysScreen, true);
		}
		else
		{
			((ScreenManager)Game.screens).pushScreen(Game.screens.lakeScreen, true);
		}	
	}

	/**
	 * Winnings are added only inside the normal-day branch, so a special round never changes
	 * totalWinnings.
	 */
	public final void showResults()
	{
		// Compute results:
		int topFishWeight = FishingRound.weightOf(FishingRound.fish[0]);		// Weight of best fish.
		computeResults();
		resultsBox.clear();
		resultsBox.append(bodyStyle, "" + Text.get(346) + ": " + FishingRound.lengthOf(FishingRound.fish[0]) + " " + Text.get(347) + "\n" + 
				Text.get(348) + ": " + World.formatWeight(topFishWeight) + "\n\n" );
		if ( !CompetitionSequence.specialRound )
		{
			resultsBox.append(bodyStyle, "" + Text.get(349) + ": " + (CompetitionSequence.placing + 1) + "\n" );
			resultsBox.append(bodyStyle, "" + Text.get(350) + ": $" + CompetitionSequence.prize + "\n\n" );
			// Winnings are added only the first time the summary is shown for a day.
			if ( !CompetitionSequence.prizeCounted )
			{
				CompetitionSequence.totalWinnings += CompetitionSequence.prize;
				CompetitionSequence.prizeCounted = true;
			}
		}
		resultsBox.append(bodyStyle, "" + Text.get(351) + ": " + World.formatWeight(CompetitionSequence.firstWeight) + "\n" );
		resultsBox.append(bodyStyle, "" + Text.get(352) + ": " + World.formatWeight(CompetitionSequence.medianWeight) + "\n" );
		resultsBox.append(bodyStyle, "" + Text.get(353) + ": " + World.formatWeight(CompetitionSequence.averageWeight) + "\n" );
		refreshLayout();
		((ScreenManager)Game.screens).flags = 2;
		GameApp.engine.refresh();
	}
	
	public final void showCompetitionIntro()
	{
		messageBox.clear();
		messageBox.setTitle(titleStyle, getCompetitionName(CompetitionSequence.competitionIndex));
		resultsBox.clear();
		String message = "" + Text.get(334) + "\n" + "" + Text.get(335) + "\n" + "" + Text.get(336) + "\n\n";
		resultsBox.append(bodyStyle, message );
		refreshLayout();
		((ScreenManager)Game.screens).flags = 2;
	}
	
	public final void showCompetitionBanner()
	{
		messageBox.clear();
		messageBox.setTitle(titleStyle, "" + Text.get(166) + "");
		resultsBox.clear();
		resultsBox.append(titleStyle, "" + Text.get(181) + "" + "\n\n\n\n\n\n" + "\n" );
		resultsBox.append(bodyStyle, getCompetitionTitle(CompetitionSequence.competitionIndex) + "\n" );
		refreshLayout();
		((ScreenManager)Game.screens).flags = 2;
	}

	public final void showTutorial()
	{
		messageBox.clear();
		messageBox.setTitle(titleStyle, "" + Text.get(166) + "");
		resultsBox.clear();
		resultsBox.append(bodyStyle, "\n" + Text.get(168) + "" + "\n\n" );
		if ( !Game.tutorialDone )
			resultsBox.append(bodyStyle, "" + Text.get(169) + "" + "\n\n" );
		refreshLayout();
		((ScreenManager)Game.screens).flags = 2;
	}

	public final void showPlacement()
	{
		messageBox.clear();
		messageBox.setTitle(titleStyle, "" + Text.get(164) + "");
		resultsBox.clear();
		resultsBox.append(bodyStyle, "\n" + Text.get(167) + "" + "\n\n" );
		resultsBox.append(titleStyle, getPlaceLabel( CompetitionSequence.placing ) + "" + "\n\n" );
		resultsBox.append(bodyStyle, "" + Text.get(165) + "" + "\n\n" );
		resultsBox.append(bodyStyle, "" + Text.get(176) + "" + "\n" );
		refreshLayout();
		((ScreenManager)Game.screens).flags = 2;
	}

	public final void showGameOver()
	{
		messageBox.clear();
		messageBox.setTitle(titleStyle, "" + Text.get(173) + "");
		resultsBox.clear();
		resultsBox.append(bodyStyle, "" + Text.get(174) + "" + "\n\n\n" );
		resultsBox.append(bodyStyle, "" + Text.get(175) + "" + "\n\n" );
		resultsBox.append(bodyStyle, "" + Text.get(176) + "" + "\n" );
		refreshLayout();
		((ScreenManager)Game.screens).flags = 2;
	}

	/**
	 * The title goes to the message box and the body to the results box; flags is passed to the
	 * screen manager unchanged.
	 */
	final public void showMessage( String title, String text, int flags )
	{
		messageBox.clear();
		messageBox.setTitle(titleStyle, title);
		resultsBox.clear();
		resultsBox.append(bodyStyle, text);
		refreshLayout();
		((ScreenManager)Game.screens).flags = flags;
	}
	
	/**
	 * Results are computed before the summary menu is pushed, so the menu can read the current
	 * placing.
	 */
	final public void openSummaryScreen()
	{
		computeResults();
		((ScreenManager)Game.screens).pushScreen(menuScreen, true);
	}
	
	/**
	 * True only after a won competition while the index is still below 4, which selects the
	 * break-screen drawing in paint.
	 */
	final public boolean isCompetitionBreak()
	{
		if (CompetitionSequence.state == CompetitionSequence.COMP_COMPLETE && CompetitionSequence.competitionIndex < 4) return true;
		return false;
	}
	
	/**
	 * Clears all summary values, then fills them from FishingRound.fish. The prize is whole
	 * sixteenths of the best fish's weight times the entry fee: weight 40 in competition 0 gives
	 * (40 / 16) * 10 = 20, and any weight under 16 gives 0. The average divides by the full field
	 * size, not by the number of fish.
	 */
	static private void computeResults()
	{
		CompetitionSequence.firstWeight = 0;
		CompetitionSequence.averageWeight = 0;
		CompetitionSequence.totalLength = 0;
		CompetitionSequence.totalWeight = 0;
		CompetitionSequence.medianWeight = 0;
		CompetitionSequence.placing = 0;
		CompetitionSequence.prize = 0;
		int fishWeights[] = new int[roundSizes[CompetitionSequence.dayIndex]];
		for (int index = 0; index < FishingRound.fish.length; index++)
		{
			int speciesIndex = FishingRound.weightOf(FishingRound.fish[index]);
			fishWeights[index] = speciesIndex;
			CompetitionSequence.totalWeight += speciesIndex;
			CompetitionSequence.totalLength += FishingRound.lengthOf(FishingRound.fish[index]);
		}
		// Ok, got our competitor's results, do our home-grown results:
		int topFishWeight = FishingRound.weightOf(FishingRound.fish[0]);		// Weight of best fish.
		CompetitionSequence.prize = (topFishWeight / 16) * entryFees[CompetitionSequence.competitionIndex];
		CompetitionSequence.averageWeight = CompetitionSequence.totalWeight / CompetitionSequence.roundSizes[CompetitionSequence.dayIndex];
		// After ranking, the first entry is the top weight and the median is read at index (field
		// / 2) - 1, so 15 for a field of 32 and 1 for a field of 4.
		FishingRound.rank(fishWeights, null, false, null);
		CompetitionSequence.firstWeight = fishWeights[0];
		CompetitionSequence.medianWeight = fishWeights[(roundSizes[CompetitionSequence.dayIndex] / 2) - 1];
		// The placing is the first ranked index whose weight equals the player's best fish, so on
		// a tie the player takes the earlier index.
		for (int index = 0; index < fishWeights.length; index++)
		{
			if (topFishWeight == fishWeights[index])
			{
				CompetitionSequence.placing = index;
				break;
			}
		}
	}
	
	/**
	 * A competitor whose catch is already recorded gets the same fish replayed; otherwise a new
	 * catch is rolled. For the {6, 12} range the upper bound is capped, so 6 to 10 fish are
	 * caught.
	 */
	final public void generateCatches()
	{
		World.round.reset();
		int competition = CompetitionRecords.currentCompetitor;
		if ( CompetitionRecords.done[competition] )
		{
			replayCatches(competition);
			return;
		}
		int caught = FishingRound.randomBetween( catchRanges[competition][0], ((catchRanges[competition][1] < 10) ? catchRanges[competition][1] : 10) );
		int[] chances = catchChances[competition];		// Each competitor has its own catch chances.
		int targetSet = 0;
		// Highest set with a non-zero chance.
		for( int index = chances.length - 1; index >= 0; index-- ) if (chances[index] != 0) { targetSet = index; break; }
		World.round.targetIndex = targetSet;
		final int size = chances.length;
		for ( int index = 0; index < caught; index++ )
		{
			// Choose a species set with a random.
			int roll = FishingRound.randomBetween( 0, 99 );
			int catchType = 0;
			// The scan runs from the highest set down and takes the first set whose threshold is
			// above the roll. With {0, 100, 50, 20, 0} a roll of 10 gives set 3, 30 gives set 2
			// and 60 gives set 1. Each shown row has a 100, so every roll from 0 to 99 matches a
			// set.
			for( int iter = size - 1; iter >= 0; iter-- ) if (roll < chances[iter]) { catchType = iter; break; }
			World.round.catchFish(catchType);
		}
	}

	/**
	 * Marks the competitor done so generateCatches replays instead of rolling. Fish with status 3
	 * are skipped and the rest are packed from index 0, so catchCount equals the number copied.
	 */
	final public static void recordCatches( int competition )
	{
		CompetitionRecords.done[competition] = true;
		// Copy over catches:
		FishingRound round = World.round;
		int copied = 0;
		for( int index = 0; index < round.fishCount; index++ )
		{
			if ( round.fishStatus[index] != 3 )
			{
				CompetitionRecords.catches[competition][copied++] = round.fishIds[index];
			}
		}
		CompetitionRecords.catchCount[competition] = copied;
	}
	
	/**
	 * Catches the recorded fish ids again, in the recorded order.
	 */
	final public static void replayCatches( int competition )
	{
		FishingRound round = World.round;
		int count = CompetitionRecords.catchCount[competition];
		for( int index = 0; index < count; index++ )
		{
			round.catchFish( CompetitionRecords.catches[competition][index] );
		}
	}
	
	/**
	 * Reads fields in the order saveState writes them. resetGame runs first, so if the stream
	 * fails partway the fields not yet read keep their reset values; the error is printed, not
	 * thrown. Every competition from 0 to the loaded index is then marked recorded.
	 */
	final static public void loadState(DataInputStream dis)
	{
		resetGame();
		try
		{
			CompetitionSequence.competitionIndex = dis.readInt();
			CompetitionSequence.dayIndex = dis.readInt();
			CompetitionSequence.totalWinnings = dis.readInt();
			for (int i = 0; i < Progress.unlocked.length; i++)
			{
				for (int x = 0; x < Progress.unlocked[i].length; x++)
				{
					Progress.unlocked[i][x] = dis.readBoolean();
				}
			}
			// Mark every competition up to the current one as recorded.
			CompetitionRecords.reset();
			for ( int i = 0; i <= CompetitionSequence.competitionIndex; i++ )
			{
				CompetitionRecords.recordDay(i);
			}
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * The layout is three ints (competition, day, winnings) followed by every unlock flag, row by
	 * row; a change here must be made in loadState too.
	 */
	final static public void saveState(DataOutputStream dos)
	{
		try
		{
			dos.writeInt(CompetitionSequence.competitionIndex);
			dos.writeInt(CompetitionSequence.dayIndex);
			dos.writeInt(CompetitionSequence.totalWinnings);
			for (int i = 0; i < Progress.unlocked.length; i++)
			{
				for (int x = 0; x < Progress.unlocked[i].length; x++)
				{
					dos.writeBoolean(Progress.unlocked[i][x]);
				}
			}
		}
		catch (Exception e) { e.printStackTrace(); }
	}
}
