/*
 * Runs the between-round screens of a tournament: five competitions of three days each, each day
 * ranked against computer competitors. The constructor loads per-competition, per-day competitor
 * tables from a bundled resource. Every frame, handleInput reads the keys, picks a music track
 * from the current state and moves to the next state through setState. setState fills the title
 * and detail panels for that state. All progress is kept in static fields (state, dayIndex,
 * competitionIndex, totalWinnings and the day statistics), so static callers such as
 * startCompetition and saveProgress share it with the instance. Day results come from
 * computeRanking, which treats Competitors.entries[0] as the player.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.data.DataFile;
import com.dorbeno.j2me.lib.data.Strings;
import com.dorbeno.j2me.lib.display.Device;
import com.dorbeno.j2me.lib.display.Effects;
import com.dorbeno.j2me.lib.display.Images;
import com.dorbeno.j2me.lib.sound.Music;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.ui.TextFont;
import com.dorbeno.j2me.lib.ui.widget.Container;
import com.dorbeno.j2me.lib.ui.widget.Page;
import com.dorbeno.j2me.lib.ui.widget.PageManager;
import com.dorbeno.j2me.lib.ui.widget.ScrollPane;
import com.dorbeno.j2me.lib.ui.widget.TextPanel;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen housing the game sequence
 */
final class GameSequence extends Container {

	/* Stage identifers by state. */
	private static final String[] STAGE = {
		"Welcome", "CompIntro", "DayIntro", "ResultSummary", "FinalWeighInINTRO", "FinalWeighIn",
		"CompSummary", "GameOver", "GameComplete"
	};

	/* Background image. */
	private static Image backgroundImage;
	/* Panel housing title of the active sequence. */
	private static TextPanel summaryPanel;
	/* Sequence state view. */
	public static ScrollPane stage;
	/* Text view of sequence summary. */
	private static TextPanel detailPanel;
	/* Default panel header font. */
	private static TextFont titleFont;
	/* Default panel body font. */
	private static TextFont bodyFont;
	/**
	 * Set true by startCompetition; cleared by reset, by the game-over and tour-complete paths and
	 * when a day ends without advancing.
	 */
	public static boolean inProgress = false;
	/**
	 * Current stage as a position in STAGE (0 Welcome through 8 GameComplete); both handleInput
	 * and setState dispatch on it.
	 */
	private static int state = 0;
	/* Time limits in seconds by competition and day. */
	private static int[][] timeLimits = {
		{ 180, 180, 180, 180 }, { 180, 180, 180, 180 }, { 180, 180, 180, 180 }, { 180, 180, 180, 180 },
		{ 180, 180, 180, 180 }
	};
	private static int[][] difficulty = {
		{ 0, 100, 50, 20, 0 }, { 0, 100, 80, 40, 0 }, { 0, 100, 80, 40, 0 }, { 0, 100, 50, 50, 0 }, { 100, 40, 10, 0, 0 },
		{ 0, 0, 100, 70, 40 }, { 0, 0, 100, 80, 40 }, { 0, 0, 100, 90, 70 }
	};
	private static int[][] shoals = {
		{ 24, 32 }, { 24, 32 }, { 24, 32 }, { 24, 32 }, { 24, 32 }, { 24, 32 }, { 24, 32 }, { 24, 32 }
	};
	/* Competitor data by competition and day. */
	private static short[][][] competitorData = new short[5][3][];
	/* Competitor count by day. */
	private static int[] competitorCounts = {
		50, 30, 10
	};
	/* Number of top ranks that advance to the next day. */
	private static int[] rankLimits = {
		30, 10, 10
	};
	/**
	 * Attempts per competitor, indexed by dayIndex and passed to Competitors.setup.
	 */
	private static int[] attemptCounts = {
		3, 3, 3, 3, 3
	};
	/**
	 * Per-competition factor for the daily prize: with a player weight of 330 the prize is 330 /
	 * 16 = 20, then 20 * 5 = 100, because the division truncates first.
	 */
	private static int[] pointMultipliers = {
		5, 5, 5, 5, 5
	};
	/* Prize by final rank. */
	private static int[] prizeTable = {
		1000, 800, 700, 600, 500, 450, 400, 350, 300, 250, 200, 150, 100, 100, 100, 100, 100, 50, 50, 50, 50, 50, 50, 50, 50
	};
	/**
	 * Day statistics filled by computeRanking and zeroed again when the tour completes.
	 */
	private static int topScore = 0;
	private static int averageScore = 0;
	private static int totalSpent = 0;
	private static int totalScore = 0;
	private static int medianScore = 0;
	private static int rank = 0;
	private static int prize = 0;
	/**
	 * Day within the current competition, 0 to 2; it indexes competitorCounts, rankLimits and
	 * attemptCounts.
	 */
	private static int dayIndex = 0;
	/**
	 * Competition index, 0 to 4; reaching 5 in handleInput ends the tour.
	 */
	private static int competitionIndex = 0;
	/**
	 * Sum of prizes over the whole run; written out by saveProgress.
	 */
	private static int totalWinnings = 0;

	public static boolean isInProgress() {
		return inProgress;
	}

	/**
	 * Maps competitions 0 to 4 to every third string id starting at 39; any other value yields an
	 * empty title.
	 */
	public static String getSequenceTitle(int i) {
		switch (i) {
			case 0:
				return "" + Strings.get(39) + "";
			case 1:
				return "" + Strings.get(42) + "";
			case 2:
				return "" + Strings.get(45) + "";
			case 3:
				return "" + Strings.get(48) + "";
			case 4:
				return "" + Strings.get(51) + "";
		}
		return "";
	}

	/**
	 * Builds the two-row layout and fills competitorData from the resource file before any
	 * competition can start.
	 */
	public GameSequence() {
		super(2, "GameSequence");
		titleFont = PageManager.titleFont;
		bodyFont = PageManager.bodyFont;

		/* Create widgets. */
		summaryPanel = new TextPanel();
		(summaryPanel).anchor = 1;
		stage = new ScrollPane();
		(detailPanel = stage.panel).anchor = 3;

		// update competitor data arrays
		try {
			Vector data = new Vector();
			// load fills data with one entry per named block and returns the block names in the
			// same order, so name index i selects data entry i.
			String[] fileNames = DataFile.load("/competitors.bin", data);

			for (int i = 0; i < fileNames.length; i++) {

				// Each name of the form "<competition>_Day<day>" goes to
				// competitorData[competition - 1][day - 1], so "3_Day2" fills [2][1]; unmatched
				// names are skipped and a slot with no block stays null.
				if (fileNames[i].compareTo("1_Day1") == 0) {
					competitorData[0][0] = DataFile.getShorts(data, i);
					if (competitorData[0][0] == null)
						continue;
					continue;
				}
				if (fileNames[i].compareTo("1_Day2") == 0) {
					competitorData[0][1] = DataFile.getShorts(data, i);
					if (competitorData[0][1] == null)
						continue;
					continue;
				}
				if (fileNames[i].compareTo("1_Day3") == 0) {
					competitorData[0][2] = DataFile.getShorts(data, i);
					if (competitorData[0][2] == null)
						continue;
					continue;
				}
				if (fileNames[i].compareTo("2_Day1") == 0) {
					competitorData[1][0] = DataFile.getShorts(data, i);
					if (competitorData[1][0] == null)
						continue;
					continue;
				}
				if (fileNames[i].compareTo("2_Day2") == 0) {
					competitorData[1][1] = DataFile.getShorts(data, i);
					if (competitorData[1][1] == null)
						continue;
					continue;
				}
				if (fileNames[i].compareTo("2_Day3") == 0) {
					competitorData[1][2] = DataFile.getShorts(data, i);
					if (competitorData[1][2] == null)
						continue;
					continue;
				}
				if (fileNames[i].compareTo("3_Day1") == 0) {
					competitorData[2][0] = DataFile.getShorts(data, i);
					if (competitorData[2][0] == null)
						continue;
					continue;
				}
				if (fileNames[i].compareTo("3_Day2") == 0) {
					competitorData[2][1] = DataFile.getShorts(data, i);
					if (competitorData[2][1] == null)
						continue;
					continue;
				}
				if (fileNames[i].compareTo("3_Day3") == 0) {
					competitorData[2][2] = DataFile.getShorts(data, i);
					if (competitorData[2][2] == null)
						continue;
					continue;
				}

				if (fileNames[i].compareTo("4_Day1") == 0) {
					competitorData[3][0] = DataFile.getShorts(data, i);
					if (competitorData[3][0] == null)
						continue;
					continue;
				}
				if (fileNames[i].compareTo("4_Day2") == 0) {
					competitorData[3][1] = DataFile.getShorts(data, i);
					if (competitorData[3][1] == null)
						continue;
					continue;
				}
				if (fileNames[i].compareTo("4_Day3") == 0) {
					competitorData[3][2] = DataFile.getShorts(data, i);
					if (competitorData[3][2] == null)
						continue;
					continue;
				}

				if (fileNames[i].compareTo("5_Day1") == 0) {
					competitorData[4][0] = DataFile.getShorts(data, i);
					if (competitorData[4][0] == null)
						continue;
					continue;
				}
				if (fileNames[i].compareTo("5_Day2") == 0) {
					competitorData[4][1] = DataFile.getShorts(data, i);
					if (competitorData[4][1] == null)
						continue;
					continue;
				}
				if (fileNames[i].compareTo("5_Day3") == 0) {
					competitorData[4][2] = DataFile.getShorts(data, i);
					continue;
				}
			}

			// The shorts arrays are already extracted, so the loaded entries are released from the
			// vector.
			data.removeAllElements();
		}
		catch (Exception ex) {
		} // just in case

		/* Compose. */
		setRow(0, 1, 1);
		setRow(1, 1, 10);
		// Title panel goes in row 0 and the scrolling detail pane in row 1, the row with weight
		// 10.
		addChild(0, 0, summaryPanel, 1, 0);
		addChild(1, 0, stage, 1, 0);
		((PageManager) Shell.root).footerMode = 2;
	}

	/**
	 * Restarts the tour at competition 0, day 0 and the welcome state; the day statistics are left
	 * as they are.
	 */
	public static void reset() {
		dayIndex = 0;
		competitionIndex = 0;
		state = 0;

		totalWinnings = 0;
		inProgress = false;
	}

	/**
	 * Returns "Error" when dayIndex is outside 0 to 2.
	 */
	private static String getDayLabel() {
		switch (dayIndex) {
			case 0:
				return "" + Strings.get(31) + "";
			case 1:
				return "" + Strings.get(32) + "";
			case 2:
				return "" + Strings.get(33) + "";
		}
		return "Error";
	}

	/**
	 * The first call with no image only paints black and starts the load, so the image appears
	 * from the next frame on; anchor 20 is Graphics.TOP | Graphics.LEFT.
	 */
	public static void drawBackground(Graphics g) {
		if (backgroundImage == null) {
			g.setColor(0);
			g.fillRect(0, 0, Device.width, Device.height);
			GameSequence.backgroundImage = Images.load("/winscreen.png");
		}
		else {
			g.drawImage(backgroundImage, 0, 0, 20);
		}
	}

	public final void enter() {
		Application.collectGarbage();

		/* Prepare background image. */
		GameSequence.backgroundImage = Images.load("/winscreen.png");

		/* Rebuild the screen for the current state. */
		if (state == 0 && dayIndex > 0)
			setState(2);
		else if (state == 0 || state == 7 || state == 6)
			setState(state);
		else if (state == 3) {
			summaryPanel.clear();
			summaryPanel.append(titleFont, getDayLabel());
			// Rebuilding the result summary runs computeRanking again from the current Competitors
			// entries.
			setState(3);
		}
		/* Set defaults. */
		(summaryPanel).insets.x = 0;
		(detailPanel).insets.x = 0;

		/* Set layout. */
		super.relayout();
		super.enter();
		// Panels are set up after super.enter so the layout it runs is already in place.
		PageManager.setupPanel(summaryPanel, 20, 250, 200);
		PageManager.setupPanel(detailPanel, 17, 400, 500);
	}

	public final void exit() {

		// Drops the image reference so memory can be reclaimed; enter loads it again.
		GameSequence.backgroundImage = null;

		if (detailPanel != null)
			detailPanel.clear();

		super.exit();
	}

	public final void relayout() {
		super.relayout();
	}

	public final void paint(Graphics g) {
		// The prize screen draws over the game scene and HUD rather than over the shaded menu
		// background.
		boolean showSummary = isShowingSummary();
		if (GameSequence.backgroundImage == null || showSummary) {
			g.setColor(0);
			g.fillRect(0, 0, Device.width, Device.height);
		}
		if (showSummary) {
			GameScreen.background.paint(g);
			// The shift binds looser than the minus, so the logo is centred: width 240 and frame
			// width 100 give x = 70.
			Shell.logo.draw(g, 0, Device.width - Shell.logo.getFrameWidth(0) >> 1,
					Device.scale(8));
			Hud.draw(g, Shell.hudInfo);
		}
		else if (GameSequence.backgroundImage != null) {
			GameApp.rootPage.paintBackground(g);
			Effects.shadeRect(g, 0, 0, 0, Device.width, Device.height);
			Shell.logo.draw(g, 0, Device.width - Shell.logo.getFrameWidth(0) >> 1,
					Device.scale(8));
		}
		super.paint(g);
	}

	public final void handleInput() {
		/* Process continue key. */
		int id = 32768;
		boolean button1 = Device.isKeyPressed(id);
		id = 65536;
		boolean button2 = Device.isKeyPressed(id);

		/* Modify game music. */
		int soundtrack = 0;
		// State 6 and state 8 use track 1, state 7 uses track 2, and every other state uses track
		// 0.
		switch (state) {
			case 6:
			case 8:
				soundtrack = 1;
				break;

			case 7:
				soundtrack = 2;
				break;
		}
		boolean play = GameApp.trackLoops[soundtrack];
		// The track changes only when it differs from the one playing. Tracks 1 and 2 play once
		// without looping and only if menu music was on, and clearing menuMusicOn stops them from
		// restarting. Track 0 uses its loop flag from trackLoops.
		if (Shell.soundEnabled && !Device.suspended && (Music.currentTrack != soundtrack)) {
			if (soundtrack == 1 || soundtrack == 2) {
				if (GameApp.menuMusicOn) {
					Music.play(0, soundtrack, false);
					GameApp.menuMusicOn = false;
				}
			}
			else {
				Music.play(0, 0, play);
				GameApp.menuMusicOn = true;
			}
		}

		/* Process action by state. */
		switch (state) {
			case 1:
				if (button1) {
					startCompetition();
				}
				break;

			case 0:
				if (button1)
					startCompetition();
				break;

			case 3:
				if (button1) {
					// The day prize is added once, on the key press that leaves the summary.
					totalWinnings += prize;
					if (dayIndex == 2) {
						if (Competitors.getFishCount(Competitors.entries[0]) > 0) {
							setState(5);
						}
						else {
							GameSequence.inProgress = false;
							setState(7);
						}
					}
					else if (rank < rankLimits[dayIndex] && Competitors.getFishCount(Competitors.entries[0]) > 0) {
						dayIndex++;
						// Saves after dayIndex is incremented, so a restored run resumes at the
						// next day.
						GameApp.saveState();
						setState(2);
					}
					else {
						GameSequence.inProgress = false;
						setState(7);
					}
				}
				break;

			case 8:
				if (button1) {
					GameSequence.topScore = 0;
					GameSequence.averageScore = 0;
					GameSequence.totalSpent = 0;
					GameSequence.totalScore = 0;
					GameSequence.medianScore = 0;
					GameSequence.rank = 0;
					GameSequence.prize = 0;

					// Boat and life counts go back to 3 before saving so the next run starts
					// fresh.
					ChaseScene.boatCount = 3;
					ChaseScene.lives = 3;

					GameApp.saveState();
					GameApp.setMode(1);

					Shell.menuActive = true;
					Shell.gameActive = false;

					GameSequence.inProgress = false;
					((PageManager) GameApp.rootPage)
							.switchPage((Page) Shell.mainMenu, (Page) null);
					((PageManager) GameApp.rootPage).showPage(Shell.titlePage, false);
				}
				break;

			case 4:
				if (button1) {
					setState(5);
				}
				break;
			case 7:
				if (button1)
					startCompetition();
				break;

			case 6:
				if (button1) {
					// Moves to the next competition at day 0; after the fifth the tour-complete
					// state is shown instead of another intro.
					competitionIndex++;
					dayIndex = 0;
					// next comp, day 1

					if (competitionIndex == 5)
						setState(8);
					else {
						Shell.resetSession();
						GameApp.saveState();
						setState(1);
					}
				}
		}

		/*
		 * Clear input flags.
		 */
		if (button1 || button2)
			Device.clearKeys();
	}

	/**
	 * Fills the panels for the given state, then relayouts, records the value and clears the keys.
	 */
	private void setState(int value) {
		String text = "";
		String head = "";
		switch (value) {
			case 2:
			{
				// Day 0 shows a two-part intro, while later days show a single message.
				if (dayIndex == 0) {
					text = "" + Strings.get(62) + ": " + " "
							+ Strings.get(54) + "\n";
				}
				else {
					text = "" + Strings.get(60) + "\n";
				}
				head = getDayLabel();
			}
			/* Render title message. */
			summaryPanel.clear();
			// Case 2 has no break after its block, so it falls into this shared rendering of head
			// and text.
			summaryPanel.append(titleFont, head);

			/* Render description. */
			detailPanel.clear();
			detailPanel.append(bodyFont, text);
			relayout();
			((PageManager) Shell.root)
					.footerMode = 2;
			break;

			case 1:
				showMessage();
				break;
			case 0:
				showMessage();
				break;

			case 3:
				/* Summarize results. */
				int mine = Competitors.getWeight(Competitors.entries[0]);
				// Must run before the text is built, since it sets rank, prize and the statistics
				// shown below.
				computeRanking();
				detailPanel.clear();
				detailPanel.append(bodyFont, "" + Strings.get(64) + ": "
						+ Competitors.getFishCount(Competitors.entries[0]) + " " + Strings.get(28)
						+ "\n" + Strings.get(59) + ": "
						+ GameScreen.formatWeight(mine) + "\n\n");
				detailPanel.append(bodyFont, "" + Strings.get(63) + ": "
						+ (rank + 1) + "\n");
				detailPanel.append(bodyFont, "" + Strings.get(65) + ": $"
						+ prize + "\n\n");
				detailPanel.append(bodyFont, "" + Strings.get(29) + ": "
						+ GameScreen.formatWeight(topScore) + "\n");
				detailPanel.append(bodyFont, "" + Strings.get(30) + ": "
						+ GameScreen.formatWeight(medianScore) + "\n");
				detailPanel.append(bodyFont, "" + Strings.get(27) + ": "
						+ GameScreen.formatWeight(averageScore) + "\n");

				relayout();
				((PageManager) Shell.root)
						.footerMode = 2;
				break;

			case 6:
				/* Render prize. */
				detailPanel.clear();
				// Pushes the text below the logo drawn at the top of the screen.
				detailPanel.insets.y = (short) (Shell.logo.getFrameHeight(0) + bodyFont
						.getHeight());

				{
					TextPanel panel = detailPanel;
					TextFont font = bodyFont;
					int comp = competitionIndex;
					// The finishing-place prize applies only after the final day, for ranks 0 to
					// 24, and adds to both prize and totalWinnings.
					if (dayIndex == 2) {
						if (rank < 25) {
							prize += prizeTable[rank];
							totalWinnings += prizeTable[rank];
						}
					}
					String s;
					switch (comp) {
						case 0:
							s = ""
									+ Strings.get(86)
									+ "" + "\n\n"
									+ ""
									+ Strings.get(65)
									+ ": $"
									+ prizeTable[rank]
									+ "\n";
							break;
						case 1:
							s = ""
									+ Strings.get(87)
									+ "" + "\n\n"
									+ ""
									+ Strings.get(65)
									+ ": $"
									+ prizeTable[rank]
									+ "\n";
							break;
						case 2:
							s = ""
									+ Strings.get(88)
									+ "" + "\n\n"
									+ ""
									+ Strings.get(65)
									+ ": $"
									+ prizeTable[rank]
									+ "\n";
							break;
						case 3:
							s = ""
									+ Strings.get(89)
									+ "" + "\n\n"
									+ ""
									+ Strings.get(65)
									+ ": $"
									+ prizeTable[rank]
									+ "\n";
							break;
						case 4:
							// The last competition's text has no prize line.
							s = ""
									+ Strings.get(90)
									+ "" + "\n";
							break;
						default:
							s = "";
							break;
					}

					panel.append(font, s);
				}

				detailPanel.append(bodyFont, "\n\n");

				relayout();
				((PageManager) Shell.root)
						.footerMode = 2;

				break;

			case 7:
				/* Summarize results. */
				Hud.reset();
				GameSequence.inProgress = false;
				summaryPanel.clear();

				summaryPanel
						.append(titleFont, "" + Strings.get(85) + "");

				detailPanel.clear();

				// The finishing place is shown only when the run ended before the final day or
				// with no fish on it.
				if (dayIndex != 2
						|| Competitors.getFishCount(Competitors.entries[0]) == 0) {
					TextPanel panel = detailPanel;
					TextFont font = titleFont;
					String s;
					// Ranks 0 to 3 have their own strings; other ranks print the one-based place,
					// so rank 7 shows "8.".
					switch (rank) {
						case 0:
							s = "" + Strings.get(116) + "";
							break;
						case 1:
							s = "" + Strings.get(117) + "";
							break;
						case 2:
							s = "" + Strings.get(118) + "";
							break;
						case 3:
							s = "" + Strings.get(119) + "";
							break;
						default:
							s = "" + (rank + 1) + ".";
							break;
					}
					panel.append(font, s + "\n\n");
					detailPanel.append(bodyFont,
							"\n"
									+ Strings.get(102)
									+ "\n\n");
				}

				detailPanel.append(bodyFont, ""
						+ Strings.get(97) + "\n\n");
				detailPanel.append(bodyFont, ""
						+ Strings.get(99) + "\n");
				relayout();
				((PageManager) Shell.root)
						.footerMode = 2;

				break;

			case 8:
				summaryPanel.clear();
				summaryPanel
						.append(titleFont, "" + Strings.get(101) + "");
				detailPanel.clear();
				detailPanel.append(bodyFont,
						"\n"
								+ Strings.get(91)
								+ "\n\n");
				detailPanel.append(bodyFont, ""
						+ Strings.get(96) + "\n\n");
				relayout();
				((PageManager) Shell.root)
						.footerMode = 2;

				break;
		}
		/* Relayout. */
		relayout();

		/* Set state. */
		state = value;

		/* Clear input. */
		Device.clearKeys();
		return;

	}

	/**
	 * Prepares Competitors for the current competition and day and opens the play page. If
	 * anything throws, the trace is printed and the page stays as it is.
	 */
	public static void startCompetition() {
		Application.collectGarbage();
		try {
			GameScreen.reset();
			Competitors.setup(competitorCounts[dayIndex],
					competitorData[competitionIndex][dayIndex],
					attemptCounts[dayIndex]);
			// Limits are stored in seconds and converted to milliseconds: 180 becomes 180000.
			GameScreen.timeLimit = timeLimits[competitionIndex][dayIndex] * 1000;
			GameScreen.elapsed = 0;
			GameScreen.setMessage("");

			inProgress = true;
			ChaseScene.clearFlags();
			((PageManager) Shell.root)
					.showPage(Shell.root.playPage, true);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void showMessage() {
		String text = "" + Strings.get(192) + "";

		summaryPanel.clear();
		detailPanel.clear();

		detailPanel.insets.y = (short) (Shell.logo.getFrameHeight(0) + bodyFont.getHeight());
		detailPanel.append(bodyFont, text);
		relayout();
		// Scroll is reset after the first relayout so the message starts at its top line.
		detailPanel.scroll.y = 0;

		relayout();
		((PageManager) Shell.root)
				.footerMode = 3;
	}

	public static boolean isShowingSummary() {
		// Only the prize screen of an unfinished tour counts as the summary.
		return (state == 6 && competitionIndex < 5);
	}

	/**
	 * Recomputes every day statistic from Competitors.entries; entries must not outnumber
	 * competitorCounts[dayIndex], the size of the scores array.
	 */
	private static void computeRanking() {
		topScore = 0;
		averageScore = 0;
		totalSpent = 0;
		totalScore = 0;
		medianScore = 0;
		rank = 0;
		prize = 0;
		int[] scores = new int[competitorCounts[dayIndex]];
		for (int i = 0; i < Competitors.entries.length; i++) {
			int score = Competitors.getWeight(Competitors.entries[i]);
			scores[i] = score;
			totalScore += score;
			totalSpent += Competitors.getFishCount(Competitors.entries[i]);
		}

		int userScore = Competitors.getWeight(Competitors.entries[0]);
		// Prize is taken from the player's weight before sorting.
		prize = userScore / 16
				* pointMultipliers[competitionIndex];

		// Divides by the day's competitor count, so with 50 competitors a total of 5000 averages
		// to 100.
		averageScore = totalScore / competitorCounts[dayIndex];

		Competitors.sort(scores, null, false, null);

		// The sort is relied on to put the heaviest weight first.
		topScore = scores[0];

		// Takes the lower middle position: with 50 competitors this is index 24.
		medianScore = scores[(competitorCounts[dayIndex] / 2) - 1];

		// Rank is the first sorted position matching the player's weight, so a tie gives the
		// player the best tied place.
		for (int i = 0; i < scores.length; i++) {
			if (userScore == scores[i]) {
				rank = i;
				break;
			}
		}
	}

	/**
	 * Writes competition, day and winnings as three ints in that order, which a reader must
	 * follow; a failure part way is only printed and may leave a partial record.
	 */
	public static void saveProgress(DataOutputStream d) {
		try {
			d.writeInt(competitionIndex);
			d.writeInt(dayIndex);
			d.writeInt(totalWinnings);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
