/*
 * Runs a multi-stage tournament mode as a state machine. Each confirm press in process() moves
 * currentState on, and setState() rebuilds the header and body panels for the new state. Player
 * lists, points and pairings live in static parallel arrays indexed by the same slot (pairOrder,
 * pairScores, pairDiffs), so they outlive the screen instance; save() and load() write and read
 * them in one fixed order. Round and frame counters index per-stage tables that fix player counts,
 * frame counts, prizes and match kinds. startMatch() hands the player's own match to the game, and
 * setTimeLimit() brings the result back for state 4; matches without the player are simulated in
 * updateScores().
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.gui.layout.TextScrollLayout;

/**
 * Two rows: row 0 holds the header text; row 1 holds whichever body the current state sets (the
 * scrolling message panel, a fixture list, the four-column table, or nothing).
 */
final class ChallengeScreen extends CellLayout {
	public ChallengeScreen() {
		super(2);
		setRow(0, 1, -1, 0);
		setRow(1, 1, 1, 0);
		stageImage = ImageSequence.createFromImage("/title_3.png");
		headerBox = new TextLayout();
		headerBox.iLayoutFlags = 257;
		menuPanel = new TextScrollLayout();
		// messageBox is the text layout inside menuPanel, so text written to it shows in row 1
		// whenever menuPanel is placed there.
		messageBox = menuPanel.textLayout;
		messageBox.iLayoutFlags = 3;
		roundColumn.iLayoutFlags = 256;
		seedColumn.iLayoutFlags = 256;
		scoreColumn.iLayoutFlags = 768;
		diffColumn.iLayoutFlags = 768;
		// One row of four cells: position, player name, frame difference and points. showTable
		// fills them line by line, so each text line forms one table row; the name cell gets 4
		// where the others get 1.
		tableBox.setRow(0, 4, 1, 0);
		tableBox.setCell(0, 0, roundColumn, 1, 2);
		tableBox.setCell(0, 1, seedColumn, 4, 2);
		tableBox.setCell(0, 2, diffColumn, 1, 2);
		tableBox.setCell(0, 3, scoreColumn, 1, 2);
		// Places the header and message panel so the screen has a layout before the first
		// setState.
		refreshPanels();
	}

	/**
	 * Starts a challenge at stage 0, round 0, frame 0 with no winnings, and stores state 1 so the
	 * next open() shows the stage intro. Pair arrays are left alone here; shufflePairs replaces
	 * them at the round intro.
	 */
	public static void resetChallenge() {
		firstRun = false;
		stageIndex = 0;
		roundIndex = 0;
		frameIndex = 0;
		totalWinnings = 0;
		currentState = 1;
	}

	/**
	 * Maps the frame through stageOrder before the title lookup, so frame 0 gives the title for id
	 * 2 and frame 1 the title for id 3.
	 */
	public static String currentStageTitle() {
		int stage = stageOrder[frameIndex];
		return roundTitle(stage);
	}

	/**
	 * Same stageOrder mapping as currentStageTitle but a second set of strings; an id outside 0–9
	 * gives an empty string.
	 */
	public static String currentRoundTitle() {
		int stage = stageOrder[frameIndex];
		switch (stage) {
		default:
			return "";
		case 0:
			return "" + MultiLingual.get(262) + "";
		case 1:
			return "" + MultiLingual.get(263) + "";
		case 2:
			return "" + MultiLingual.get(264) + "";
		case 3:
			return "" + MultiLingual.get(265) + "";
		case 4:
			return "" + MultiLingual.get(266) + "";
		case 5:
			return "" + MultiLingual.get(267) + "";
		case 6:
			return "" + MultiLingual.get(268) + "";
		case 7:
			return "" + MultiLingual.get(269) + "";
		case 8:
			return "" + MultiLingual.get(270) + "";
		case 9:
			return "" + MultiLingual.get(271) + "";
		}
	}

	/**
	 * Example: frameIndex 0 maps to id 2, which gives 120000 from stageTimes.
	 */
	public static int currentStageTime() {
		int stage = stageOrder[frameIndex];
		return stageTimes[stage];
	}

	@Override
	public final void open() {
		setState(currentState);
		super.layout();
		super.open();
		ScreenStack.doTransition(headerBox, 20, 250, 200);
		ScreenStack.doTransition(menuPanel, 17, 400, 500);
		screenActive = true;
	}

	@Override
	public final void close() {
		// Clearing screenActive first stops paint() while the panels are emptied; the next open()
		// must rebuild every panel through setState.
		screenActive = false;
		headerBox.clearText();
		messageBox.clearText();
		roundColumn.clearText();
		seedColumn.clearText();
		diffColumn.clearText();
		scoreColumn.clearText();
		super.close();
	}

	@Override
	public final void layout() {
		super.layout();
	}

	/**
	 * Called when a match ends. The next open() shows the state 4 result, and result is kept for
	 * canAdvanceFrame, where a non-zero value ends the challenge in rounds other than type 0.
	 */
	public static void setTimeLimit(int result) {
		currentState = 4;
		pendingResult = result;
	}

	@Override
	public final void process() {
		super.process();
		// The masks are passed to BaseScreen.keysPressed as they stand; confirm drives every
		// transition below.
		boolean confirm = BaseScreen.keysPressed(32784);
		boolean back = BaseScreen.keysPressed(65536);
		switch (currentState) {
		// Stage intro: type 2 rounds go straight to the frame preview, while other rounds first go
		// to state 11 to pick the player.
		case 1:
			if (confirm) {
				if (isPaidMatch())
					setState(3);
				else
					setState(11);
			} else if (back)
				returnToMenu();
			break;
		case 2:
			if (confirm)
				setState(3);
			break;
		// Frame preview: type 2 starts the frame at once; other types first show the pre-match
		// screen (13).
		case 3:
			if (confirm) {
				if (isPaidMatch())
					startMatch();
				else
					setState(13);
			}
			break;
		// Result screen. Type 2 repeats advanceFrame's checks inline; other types show the
		// simulated results (5) first. At stage 1, pairCount is 10, so frames 0–8 step on and
		// frame 9 ends the round.
		case 4:
			if (confirm) {
				if (isPaidMatch()) {
					if (canAdvanceFrame()) {
						if (frameIndex == pairCount() - 1) {
							if (roundIndex < framesPerMatch[stageIndex] - 1)
								setState(7);
							else
								advanceRound();
						} else {
							frameIndex++;
							setState(3);
						}
					} else
						setState(9);
				} else
					setState(5);
			}
			break;
		// Results typing: a confirm while text is still appearing jumps to the end. Once all of
		// typedText is shown, type 0 rounds show the table and other rounds advance the frame.
		case 5:
			if (confirm) {
				if (typeIndex == typedText.length() ? true : false) {
					if (isFreeMatch())
						setState(6);
					else
						advanceFrame();
				} else {
					// skip the typing animation to the end
					typeIndex = typedText.length() - 1;
					// A timer above 50 makes the typeOutText call below draw at once. It shows the
					// text up to its last character and moves typeIndex to the length, so the next
					// confirm counts as finished.
					typeTimer = 100;
					typeOutText();
				}
			}
			break;
		case 6:
			if (confirm)
				advanceFrame();
			break;
		case 7:
			if (confirm)
				advanceRound();
			break;
		// Stage-won screen: it counts as a win only in a type 2 round or with the player in slot 0
		// of pairOrder. Winning stage 0 leads to state 10; winning any other stage returns to the
		// menu.
		case 8:
			if (confirm) {
				if ((isPaidMatch()
						? true
						: indexOfPlayer(selectedPlayer) == 0 ? true : false)) {
					if (stageIndex == 0)
						setState(10);
					else
						returnToMenu();
				} else
					setState(9);
			}
			break;
		case 9:
			if (confirm)
				returnToMenu();
			break;
		case 10:
			if (confirm) {
				// The save slot chosen in the main menu is deleted before the credits scene is
				// shown.
				GameApp.deleteSaveSlot(MainMenuScreen.choice);
				challengeStarted = false;
				GameApp.showScene(MainMenuScreen.creditsText);
			}
			break;
		case 12:
			if (confirm)
				setState(2);
			break;
		// Pre-match screen; startMatch itself falls back to state 5 when the player has no pair
		// this frame.
		case 13:
			if (confirm)
				startMatch();
		}
		// Runs after the switch, so a state just entered as 5 also types on this same tick.
		if (currentState == 5)
			typeOutText();
	}

	@Override
	public final void paint(Graphics graphics) {
		// Nothing is drawn between close() and open(); otherwise the clip area is filled before
		// the panels draw over it.
		if (!screenActive)
			;
		else {
			GfxUtils.fillRect(graphics, 0, clipRect.x0, clipRect.y0, clipRect.w, clipRect.h);
			super.paint(graphics);
		}
	}

	/**
	 * Frames in the current round. A -1 in pairTargets for a type 0 round derives the count from
	 * the player count: 8 players give 7 and 7 give 7. With the present tables every entry is set,
	 * so stage 0 gives 10 then 2, and stage 1 gives 10.
	 */
	private int pairCount() {
		if (isFreeMatch()) {
			if (pairTargets[stageIndex][roundIndex] == -1) {
				if (pairCounts[stageIndex][roundIndex] % 2 == 0)
					return pairCounts[stageIndex][roundIndex] - 1;
				return pairCounts[stageIndex][roundIndex];
			}
			return pairTargets[stageIndex][roundIndex];
		}
		return pairTargets[stageIndex][roundIndex];
	}

	/**
	 * Abandons the challenge: the save slot is deleted and challengeStarted cleared before the
	 * front end restarts.
	 */
	private static void returnToMenu() {
		GameApp.deleteSaveSlot(MainMenuScreen.choice);
		challengeStarted = false;
		GameApp.restartFrontEnd();
	}

	/**
	 * Ends a round. An eliminated player ends the challenge (9); the stage's last round shows the
	 * stage-won screen (8), and earlier rounds go to the next round intro (2). Stage 0 has 2
	 * rounds, so round 0 moves on and round 1 ends the stage.
	 */
	private void advanceRound() {
		if (playerIsAlive()) {
			if (roundIndex == framesPerMatch[stageIndex] - 1)
				setState(8);
			else {
				roundIndex++;
				setState(2);
			}
		} else
			setState(9);
	}

	/**
	 * Shared by the results (5) and table (6) screens. A blocked advance ends the challenge (9).
	 * After a round's last frame, a round with more rounds to come shows the summary (7) and the
	 * final round goes to advanceRound; any other frame moves to the next preview.
	 */
	private void advanceFrame() {
		if (canAdvanceFrame()) {
			if (frameIndex == pairCount() - 1) {
				if (roundIndex < framesPerMatch[stageIndex] - 1)
					setState(7);
				else
					advanceRound();
			} else {
				frameIndex++;
				setState(3);
			}
		} else
			setState(9);
	}

	/**
	 * Enters a state and rebuilds the screen for it. previousState is captured before currentState
	 * changes, so state 3 can tell a fresh entry from a redraw. Most cases end with layout and set
	 * the button count on the main menu's screen stack.
	 */
	private void setState(int state) {
		int previousState = currentState;
		currentState = state;
		switch (state) {
		// Stage intro with intro text for stages 0 and 1. roundIndex is reset here so each stage
		// starts at its first round.
		case 1:
			String stageName = stageTitle(stageIndex);
			String stageIntro;
			switch (stageIndex) {
			case 0:
				stageIntro = "" + MultiLingual.get(332) + "";
				break;
			case 1:
				stageIntro = "" + MultiLingual.get(333) + "";
				break;
			default:
				stageIntro = "";
			}
			openConfirmDialog(stageName, stageIntro, 3);
			roundIndex = 0;
			break;
		case 0:
			break;
		// Round intro: non-type-2 rounds build their player list first. The text names the round
		// (first two rounds only) and its match type; frameIndex resets to 0.
		case 2:
			if (!isPaidMatch())
				shufflePairs();
			int matchType = matchTypes[stageIndex][roundIndex];
			String roundName;
			switch (roundIndex) {
			case 0:
				roundName = "" + MultiLingual.get(325) + "";
				break;
			case 1:
				roundName = "" + MultiLingual.get(326) + "";
				break;
			default:
				roundName = "";
			}
			String matchTypeName;
			switch (matchType) {
			case 0:
				matchTypeName = "" + MultiLingual.get(327) + "";
				break;
			case 1:
				matchTypeName = "" + MultiLingual.get(328) + "";
				break;
			case 2:
				matchTypeName = "" + MultiLingual.get(329) + "";
				break;
			default:
				matchTypeName = "";
			}
			openConfirmDialog(roundName, matchTypeName, 2);
			frameIndex = 0;
			break;
		// Frame preview. Non-type-2 rounds make new pairings only on a real transition into 3, so
		// reopening the screen keeps the pairs read by load(). Type 0 rounds take this frame's
		// fixed pairs from opponentPairs; other rounds first cut the field, then pair at random.
		case 3:
			if (!isPaidMatch()) {
				if (previousState != 3) {
					trimPairs();
					if (isFreeMatch()) {
						currentPairs = opponentPairs[stageIndex][frameIndex];
					} else
						assignOpponents();
				}
				headerBox.clearText();
				headerBox.addImage(stageImage, stageIndex);
				headerBox.formatText(ScreenStack.font,
						"\n" + buildStatusText());
				headerBox.layout();
				setCell(0, 0, headerBox, 1, 0);
				// Several pairs go to a fixture list. A single pair, as in a two-player knockout
				// frame, is shown as two names around a separator string.
				if (currentPairs.length > 1) {
					FixtureList fixtureList = new FixtureList(this);
					fixtureList.build();
					messageBox.clearText();
					setCell(1, 0, fixtureList, 1, 0);
				} else {
					int[] pair = currentPairs[0];
					messageBox.clearText();
					messageBox.formatText(ScreenStack.fontSmall,
							"" + PlayerSelect.playerNames[pair[0]] + "\n\n");
					messageBox.formatText(ScreenStack.font,
							"" + MultiLingual.get(291) + "");
					messageBox.formatText(ScreenStack.fontSmall,
							"\n\n" + PlayerSelect.playerNames[pair[1]]);
					messageBox.layout();
					messageBox.iLayoutFlags = 3;
					setCell(1, 0, menuPanel, 1, 0);
				}
				layout();
				((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
			} else {
				headerBox.clearText();
				headerBox.formatText(ScreenStack.font, buildStatusText());
				messageBox.clearText();
				int stage = stageOrder[frameIndex];
				messageBox.formatText(ScreenStack.font,
						"" + roundTitle(stage) + "\n\n");
				messageBox.formatText(ScreenStack.fontSmall,
						"" + MultiLingual.get(299) + ": "
								+ prizeValues[stageIndex][roundIndex][frameIndex]
								+ "\n\n");
				messageBox.formatText(ScreenStack.fontSmall,
						"" + MultiLingual.get(319) + ": "
								+ MultiLingual.get(320) + " * "
								+ 2 + "\n\n");
				messageBox.formatText(ScreenStack.fontSmall, ""
						+ MultiLingual.get(321) + ": -"
						+ 10 + ""
						+ MultiLingual.get(322) + "\n");
				refreshPanels();
				layout();
				((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
			}
			// Saved on each frame preview, after this frame's pairs are set.
			GameApp.saveCurrentSlot();
			break;
		// Match result. Both branches add the money shown to totalWinnings.
		case 4:
			if (isPaidMatch()) {
				headerBox.clearText();
				headerBox.formatText(ScreenStack.font, buildStatusText());
				// Whole seconds left on the timer; the prize is paid once per second, so prize 60
				// with 30 seconds left adds 1800.
				int secondsLeft = PoolTable.pocketTimer / 1000;
				messageBox.clearText();
				messageBox.formatText(ScreenStack.fontSmall,
						"" + MultiLingual.get(293) + ": \u00a3"
								+ totalWinnings + "\n");
				messageBox.formatText(ScreenStack.fontSmall,
						"" + MultiLingual.get(300) + ": "
								+ secondsLeft + "\n");
				messageBox.formatText(ScreenStack.fontSmall,
						"" + MultiLingual.get(299) + ": \u00a3"
								+ (prizeValues[stageIndex][roundIndex][frameIndex])
								+ "\n");
				int timeBonus = (prizeValues[stageIndex][roundIndex][frameIndex]
						* secondsLeft);
				messageBox.formatText(ScreenStack.fontSmall,
						"" + MultiLingual.get(301) + ": \u00a3"
								+ timeBonus + "\n\n");
				totalWinnings += timeBonus;
				messageBox.formatText(ScreenStack.fontSmall,
						"" + MultiLingual.get(297) + ": \u00a3"
								+ totalWinnings + "\n");
			} else {
				headerBox.clearText();
				headerBox.addImage(stageImage, stageIndex);
				headerBox.formatText(ScreenStack.font,
						"\n" + buildStatusText());
				// scores[0] is read as the player's frames won; pay is prize × frames won ×
				// multiplier, so 500 × 2 × 1 adds 1000.
				int framesWon = PoolGameScreen.scores[0];
				messageBox.clearText();
				messageBox.formatText(ScreenStack.fontSmall,
						"" + MultiLingual.get(293) + ": \u00a3"
								+ totalWinnings + "\n");
				messageBox.formatText(ScreenStack.fontSmall,
						"" + MultiLingual.get(294) + ": "
								+ framesWon + "\n");
				messageBox.formatText(ScreenStack.fontSmall,
						"" + MultiLingual.get(295) + ": \u00a3"
								+ prizeValues[stageIndex][roundIndex][frameIndex]
								+ "\n");
				messageBox.formatText(ScreenStack.fontSmall,
						"" + MultiLingual.get(305) + ": *"
								+ multipliers[multiplierIndex] + "\n");
				int frameWinnings = (prizeValues[stageIndex][roundIndex][frameIndex]
						* framesWon * multipliers[multiplierIndex]);
				messageBox.formatText(ScreenStack.fontSmall,
						"" + MultiLingual.get(296) + ": \u00a3"
								+ frameWinnings + "\n\n");
				totalWinnings += frameWinnings;
				messageBox.formatText(ScreenStack.fontSmall,
						"" + MultiLingual.get(297) + ": \u00a3"
								+ totalWinnings + "\n");
			}
			refreshPanels();
			layout();
			((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
			break;
		// Simulated results: scores are recorded for every pair and the order re-sorted before the
		// text to type is built; process() types it out.
		case 5:
			updateScores();
			sortByScore();
			showResults();
			break;
		case 6:
			showTable();
			break;
		// Non-type-2 rounds are sorted before the summary, so the first remainingFrames entries of
		// pairOrder are the names listed.
		case 7:
			if (!isPaidMatch())
				sortByScore();
			showRoundSummary();
			break;
		// Stage won: the round's stake times the multiplier is added, so stage 0 round 1 at
		// multiplier 2 adds 20000. buildWinningsText runs after that addition because it ranks
		// totalWinnings.
		case 8:
			headerBox.clearText();
			if (!isPaidMatch())
				headerBox.addImage(stageImage, stageIndex);
			headerBox.formatText(ScreenStack.font,
					"\n" + MultiLingual.get(277) + "");
			messageBox.clearText();
			messageBox.formatText(ScreenStack.fontSmall, ""
					+ MultiLingual.get(285) + ":\n");
			messageBox.formatText(ScreenStack.font,
					"" + stageTitle(stageIndex) + "\n\n");
			int stageBonus = (stakeValues[stageIndex][roundIndex]
					* multipliers[multiplierIndex]);
			messageBox.formatText(ScreenStack.fontSmall,
					"" + MultiLingual.get(305) + ": *"
							+ multipliers[multiplierIndex] + "\n");
			messageBox.formatText(ScreenStack.fontSmall,
					"" + MultiLingual.get(304) + ": \u00a3"
							+ stageBonus + "\n");
			totalWinnings += stageBonus;
			messageBox.formatText(ScreenStack.fontSmall,
					"" + MultiLingual.get(296) + ": \u00a3"
							+ totalWinnings + "\n\n");
			buildWinningsText();
			messageBox.formatText(ScreenStack.fontSmall, resultText);
			refreshPanels();
			layout();
			((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
			break;
		// Challenge lost: the total so far is still ranked and may enter the high score table.
		case 9:
			headerBox.clearText();
			if (!isPaidMatch())
				headerBox.addImage(stageImage, stageIndex);
			headerBox.formatText(ScreenStack.font,
					"\n" + MultiLingual.get(275) + "");
			messageBox.clearText();
			buildWinningsText();
			messageBox.formatText(ScreenStack.fontSmall,
					"\n\n" + MultiLingual.get(276) + "\n\n");
			messageBox.formatText(ScreenStack.fontSmall, resultText);
			refreshPanels();
			layout();
			((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
			break;
		// Stage 0 completed. unlockUpTo is called only below the highest multiplier index (2), and
		// the extra line appears only when it returns true.
		case 10:
			headerBox.clearText();
			if (!isPaidMatch())
				headerBox.addImage(stageImage, stageIndex);
			headerBox.formatText(ScreenStack.font,
					"\n" + MultiLingual.get(274) + "");
			messageBox.clearText();
			messageBox.formatText(ScreenStack.fontSmall,
					"\n\n" + MultiLingual.get(278) + "\n\n");
			if ((multiplierIndex < 2
					&& MainMenuScreen.unlockUpTo(1, multiplierIndex + 1)))
				messageBox.formatText(ScreenStack.fontSmall,
						"\n\n" + MultiLingual.get(287) + "\n\n");
			refreshPanels();
			layout();
			((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
			break;
		// Sets up and pushes the player screen, then stores 12 without running its case, so open()
		// shows the player confirmation when this screen returns.
		case 11:
			MainMenuScreen.playScreen.selectRight(0);
			PlayerSelect.selectingOpponent = false;
			PlayerSelect.matchConfirmed = true;
			((ScreenStack) MainMenuScreen.instance).pushScreen(MainMenuScreen.playScreen,
					true);
			currentState = 12;
			break;
		case 12:
			openConfirmDialog("" + MultiLingual.get(313) + "",
					"" + MultiLingual.get(314) + ":\n"
							+ PlayerSelect.playerNames[PoolTable.playerCharacter],
					2);
			// The confirmed player is copied from PoolTable.playerCharacter into selectedPlayer,
			// which scoring and saving use.
			selectedPlayer = PoolTable.playerCharacter;
			break;
		// Pre-match screen with the body row emptied. Venue, mode and a speed figure
		// (speedLevelDelay × 25) appear only when the player has an opponent in currentPairs;
		// otherwise one notice replaces them.
		case 13:
			headerBox.clearText();
			headerBox.addImage(stageImage, stageIndex);
			headerBox.formatText(ScreenStack.font,
					"\n" + buildStatusText());
			if (indexOfOpenPair(currentPairs) != -1) {
				headerBox.formatText(ScreenStack.fontSmall, "\n\n"
						+ MultiLingual.get(315) + ":\n"
						+ venueNames[stageIndex][roundIndex][frameIndex] + "\n\n");
				headerBox.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(316)
						+ ": " + MainMenuScreen.getModeName(multiplierIndex)
						+ "\n\n");
				headerBox.formatText(ScreenStack.fontSmall, ""
						+ MultiLingual.get(323) + ": "
						+ PoolTable.speedLevelDelay[multiplierIndex] * 25 + ""
						+ MultiLingual.get(322) + "\n\n");
			} else
				headerBox.formatText(ScreenStack.fontSmall,
						"\n\n" + MultiLingual.get(324) + "\n");
			headerBox.layout();
			setCell(0, 0, headerBox, -1, 0);
			setCell(1, 0, null, 0, 0);
			layout();
			((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
		}
	}

	/**
	 * Builds and caches the frame label in roundLabel. Type 0 and 2 rounds show string 272 with
	 * n/total; knockout rounds use two special strings for their last two frames. Example: a
	 * 2-frame knockout gives string 102 for frame 0 and 103 for frame 1.
	 */
	private String buildStatusText() {
		int total = pairCount();
		if (isFreeMatch() || isPaidMatch())
			roundLabel = "" + MultiLingual.get(272) + " "
					+ (frameIndex + 1) + "/" + total;
		else if (frameIndex == total - 1)
			roundLabel = "" + MultiLingual.get(103) + "";
		else if (frameIndex == total - 2)
			roundLabel = "" + MultiLingual.get(102) + "";
		else
			roundLabel = "" + MultiLingual.get(272) + " "
					+ (frameIndex + 1);
		return roundLabel;
	}

	/**
	 * Lays out both panels and puts the header in row 0 and the message panel in row 1. It resets
	 * messageBox flags to 3, so callers needing other flags set them afterwards, as showResults
	 * does.
	 */
	private void refreshPanels() {
		headerBox.layout();
		messageBox.iLayoutFlags = 3;
		menuPanel.layout();
		setCell(0, 0, headerBox, -1, 0);
		setCell(1, 0, menuPanel, 1, 0);
	}

	/**
	 * Shared dialog: the stage image is added only when stageIndex is a valid frame of it. The
	 * title goes in the large font and the body in the small font, and the given button count is
	 * set on the main menu stack.
	 */
	private void openConfirmDialog(String title, String body, int menuButtons) {
		headerBox.clearText();
		if (stageIndex >= 0 && stageImage != null
				&& stageIndex < stageImage.numFrames) {
			headerBox.addImage(stageImage, stageIndex);
			headerBox.formatText(ScreenStack.fontSmall, "\n");
		}
		headerBox.formatText(ScreenStack.font, "" + title + "\n");
		messageBox.clearText();
		messageBox.formatText(ScreenStack.fontSmall, body);
		refreshPanels();
		layout();
		((ScreenStack) MainMenuScreen.instance).menuButtons = menuButtons;
	}

	/**
	 * Slot of a player id in pairOrder, or -1 if absent; the same slot indexes pairScores and
	 * pairDiffs.
	 */
	private static int indexOfPlayer(int player) {
		for (int index = 0; index < pairOrder.length; index++) {
			if (pairOrder[index] == player)
				return index;
		}
		return -1;
	}

	/**
	 * Match type 0: points, frame difference and fixed pairings.
	 */
	private static boolean isFreeMatch() {
		if (matchTypes[stageIndex][roundIndex] == 0)
			return true;
		return false;
	}

	/**
	 * Match type 2: single-player frames with no pair data.
	 */
	private static boolean isPaidMatch() {
		if (matchTypes[stageIndex][roundIndex] == 2)
			return true;
		return false;
	}

	/**
	 * Builds pairOrder and fresh scores for the new round. Round 0 takes ids by index. Later
	 * rounds keep the first remainingFrames entries of the sorted previous order and, if the round
	 * has more slots, draw new ids not yet used.
	 */
	private void shufflePairs() {
		int[] players = new int[pairCounts[stageIndex][roundIndex]];
		if (roundIndex == 0) {
			unusedOrder = new int[players.length];
			for (int player = 0; player < PlayerSelect.playerNames.length;
					player++) {
				players[player] = player;
				unusedOrder[player] = player;
			}
		} else {
			unusedOrder = null;
			int qualified = remainingFrames[stageIndex][roundIndex - 1];
			if (players.length > qualified) {
				for (int slot = 0; slot < qualified; slot++)
					players[slot] = pairOrder[slot];
				int[] limits = trickyRoundLimits[stageIndex][roundIndex];
				// cap each group's quota by the players of that group not yet used
				for (int group = 0; group < 6; group++) {
					// Example: limits {6,0,0,0,0,0} with 5 free ids in group 0 caps that group's
					// quota at 5 and leaves every other group at 0.
					ballCounts[group] = limits[group];
					int free = 0;
					for (int id = PlayerSelect.defaultSlots[group];
							id <= PlayerSelect.altSlots[group]; id++) {
						if ((usedBallMask & 1L << id) == 0L)
							free++;
					}
					if (free < ballCounts[group])
						ballCounts[group] = free;
				}
				// fill the remaining slots with unused players from groups that still have quota
				for (int slot = qualified; slot < players.length; slot++) {
					// Groups are tried cyclically from a random start, taking the first group with
					// quota left.
					int start = PoolTable.randomRange(0, 5);
					int group = -1;
					for (int step = 0; step < 6; step++) {
						if (ballCounts[(start + step) % 6] > 0) {
							group = (start + step) % 6;
							ballCounts[group]--;
							break;
						}
					}
					int first = PlayerSelect.defaultSlots[group];
					int last = PlayerSelect.altSlots[group];
					int range = last - first + 1;
					// Within the group the scan starts at a random id and wraps. It takes the
					// first id not set in usedBallMask and marks it, so no id is drawn twice.
					start = PoolTable.randomRange(0, range - 1);
					int picked = 1;
					for (int step = 0; step < range; step++) {
						int id = (step + start) % range + first;
						if ((usedBallMask & 1L << id) == 0L) {
							usedBallMask |= 1L << id;
							picked = id;
							break;
						}
					}
					players[slot] = picked;
				}
			} else {
				for (int slot = 0; slot < players.length; slot++)
					players[slot] = pairOrder[slot];
			}
		}
		// Scores restart each round. Type 0 rounds also get a 64-entry met-opponent mask indexed
		// by player id; because bits are set by shifting 1L by the id, ids must stay within 0–63.
		pairOrder = players;
		pairScores = new int[players.length];
		if (isFreeMatch()) {
			playerWinMasks = new long[64];
			pairDiffs = new int[players.length];
		} else {
			playerWinMasks = null;
			pairDiffs = null;
		}
	}

	/**
	 * Knockout rounds shrink the field before each frame after the first, keeping the first
	 * pairCounts >> frameIndex entries of pairOrder, which the state 5 sort has ordered winners
	 * first. Example: 4 players at frame 1 keep 2. Type 0 rounds and frame 0 keep everyone.
	 */
	private void trimPairs() {
		if (isFreeMatch())
			;
		else {
			if (frameIndex == 0)
				;
			else {
				// each knockout frame halves the field
				int[] players = new int[(pairCounts[stageIndex][roundIndex])
						>> frameIndex];
				for (int slot = 0; slot < players.length; slot++)
					players[slot] = pairOrder[slot];
				pairOrder = players;
				pairScores = new int[players.length];
			}
		}
	}

	/**
	 * Sorts by points, highest first; type 0 rounds break ties by frame difference. The sort swaps
	 * pairScores, pairDiffs and pairOrder together, so the arrays stay aligned by slot.
	 */
	private void sortByScore() {
		if (isFreeMatch())
			sortPairs(pairScores, pairDiffs, false, pairOrder);
		else
			sortPairs(pairScores, null, false, pairOrder);
	}

	/**
	 * Random pairing. Each player not yet paired, taken in pairOrder order, gets the first partner
	 * found from a random start that is unpaired and, in type 0 rounds, not already met. There are
	 * half as many pairs as players, so 4 players make 2 pairs.
	 */
	private void assignOpponents() {
		currentPairs = new int[pairOrder.length / 2][2];
		int pairIndex = 0;
		long paired = 0L;
		for (int slot = 0; slot < pairOrder.length; slot++) {
			int player = pairOrder[slot];
			if ((paired & 1L << player) == 0L) {
				long alreadyMet = (isFreeMatch() && playerWinMasks != null
						? playerWinMasks[player] : 0L);
				paired |= 1L << player;
				int start = PoolTable.randomRange(0, pairOrder.length - 1);
				int candidate = -1;
				for (int step = 0; step < pairOrder.length; step++) {
					candidate = pairOrder[(step + start) % pairOrder.length];
					if ((paired & 1L << candidate) == 0L
							&& (alreadyMet & 1L << candidate) == 0L)
						break;
					candidate = -1;
				}
				int opponent = candidate;
				paired |= 1L << opponent;
				currentPairs[pairIndex][0] = player;
				currentPairs[pairIndex][1] = opponent;
				pairIndex++;
			}
		}
	}

	/**
	 * Looks up totalWinnings in the high score table chosen from the match type. If it ranks, the
	 * message shows the 1-based place and the score is inserted under the player's code; otherwise
	 * a not-ranked message is built.
	 */
	private void buildWinningsText() {
		int table = isPaidMatch() ? 1 : 0 + stageIndex;
		resultText = "";
		if (GameApp.hiscores.findRank(table, totalWinnings) != -1) {
			int rank = GameApp.hiscores.findRank(table, totalWinnings) + 1;
			resultText = ("" + resultText
					+ "" + MultiLingual.get(282) + " \u00a3"
					+ totalWinnings + " " + MultiLingual.get(283) + ""
					+ " #" + rank + "\n\n");
			GameApp.hiscores.insert(table, totalWinnings,
					PlayerSelect.playerCodes[selectedPlayer]);
		} else
			resultText = ("" + resultText + "\n"
					+ MultiLingual.get(282) + " \u00a3"
					+ totalWinnings + " " + MultiLingual.get(284) + ". \n\n");
	}

	/**
	 * Prepares the text to type: one block per pair, higher score first, with the verb chosen by
	 * whether scores are equal. An equal score lists pair[0] first. The text is upper-cased and
	 * typing restarts at index 0.
	 */
	private void showResults() {
		headerBox.clearText();
		headerBox.addImage(stageImage, stageIndex);
		headerBox.formatText(ScreenStack.font,
				"\n" + buildStatusText());
		messageBox.clearText();
		typedText = ("\n\n" + MultiLingual.get(288) + "...\n\n");
		typeIndex = 0;
		typeTimer = 0;
		for (int pairIndex = 0; pairIndex < currentPairs.length; pairIndex++) {
			int[] pair = currentPairs[pairIndex];
			int[] score = pairRatings[pairIndex];
			String winner = (score[0] >= score[1]
					? PlayerSelect.playerNames[pair[0]]
					: PlayerSelect.playerNames[pair[1]]);
			String loser = (score[0] < score[1]
					? PlayerSelect.playerNames[pair[0]]
					: PlayerSelect.playerNames[pair[1]]);
			int high = score[0] >= score[1] ? score[0] : score[1];
			int low = score[0] < score[1] ? score[0] : score[1];
			String verb = (score[0] != score[1]
					? "" + MultiLingual.get(289) + "" : ""
							+ MultiLingual.get(290) + "");
			typedText += ("" + winner + " " + verb + " " + high
					+ ":" + low + " \n     "
					+ MultiLingual.get(291) + " " + loser + "\n\n");
		}
		typedText += "\n" + MultiLingual.get(292) + ".\n";
		typedText = typedText.toUpperCase();
		refreshPanels();
		// refreshPanels sets these flags back to 3, so this line must follow it.
		messageBox.iLayoutFlags = 0;
		layout();
		((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
	}

	/**
	 * Called each tick in state 5. The timer gains the frame delta, and each time it passes 50 one
	 * more character appears. A newline takes 200 off instead of 50, so the next character waits
	 * longer. The cursor alternates on each step, and the scroll offset is restored after relayout
	 * so re-formatting keeps the view where it was.
	 */
	private void typeOutText() {
		typeTimer += Application.fp_deltatime;
		if (typeIndex < typedText.length() && typeTimer > 50) {
			int savedScroll = messageBox.iYScroll;
			// pause longer at line breaks
			if (typedText.charAt(typeIndex) == '\n')
				typeTimer -= 200;
			else
				typeTimer -= 50;
			messageBox.clearText();
			messageBox.formatText(ScreenStack.font,
					typedText.substring(0, typeIndex++));
			if (cursorVisible)
				messageBox.formatText(ScreenStack.font, "_");
			cursorVisible = cursorVisible ? false : true;
			messageBox.layout();
			messageBox.iYScroll = savedScroll;
		}
		// Auto-scrolls while characters are still appearing or the timer is under 2000, and only
		// if the text is taller than the view. After typing ends the timer keeps growing, so
		// scrolling stops once it passes 2000.
		if ((typeTimer < 2000 || typeIndex < typedText.length())
				&& messageBox.rectDocument.h > messageBox.clipRect.h)
			messageBox.scroll(-Application.fp_deltatime << 5);
	}

	/**
	 * Summary between rounds: a surviving player gets the stake times the multiplier, then the
	 * first remainingFrames entries of pairOrder are listed. Stage 0 round 0 lists 4 names and, at
	 * multiplier 1, pays 5000.
	 */
	private void showRoundSummary() {
		headerBox.clearText();
		headerBox.addImage(stageImage, stageIndex);
		messageBox.clearText();
		boolean alive;
		if (alive = playerIsAlive()) {
			headerBox.formatText(ScreenStack.font,
					"\n" + MultiLingual.get(302) + "");
			int roundBonus = (stakeValues[stageIndex][roundIndex]
					* multipliers[multiplierIndex]);
			messageBox.formatText(ScreenStack.fontSmall,
					"" + MultiLingual.get(305) + ": *"
							+ multipliers[multiplierIndex] + "\n");
			messageBox.formatText(ScreenStack.fontSmall,
					"" + MultiLingual.get(304) + ": \u00a3"
							+ roundBonus + "\n");
			totalWinnings += roundBonus;
			messageBox.formatText(ScreenStack.fontSmall,
					"" + MultiLingual.get(296) + ": \u00a3"
							+ totalWinnings + "\n\n");
		} else
			headerBox.formatText(ScreenStack.font,
					"\n" + MultiLingual.get(303) + "");
		int qualified = remainingFrames[stageIndex][roundIndex];
		messageBox.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(306) + " "
				+ qualified + " " + MultiLingual.get(307) + ": \n\n ");
		for (int slot = 0; slot < qualified; slot++)
			messageBox.formatText(ScreenStack.fontSmall, ""
					+ PlayerSelect.playerNames[pairOrder[slot]] + "\n");
		refreshPanels();
		layout();
		((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
	}

	/**
	 * Records one result per pair in currentPairs. Match length comes from prizeSteps, and a match
	 * is won at more than half: 2 frames need 2, 5 need 3, 7 need 4. Both players are marked as
	 * met before scoring.
	 */
	private void updateScores() {
		pairRatings = new int[currentPairs.length][2];
		int frames = prizeSteps[stageIndex][roundIndex][frameIndex];
		int framesToWin = frames / 2 + 1;
		for (int pairIndex = 0; pairIndex < currentPairs.length; pairIndex++) {
			int[] pair = currentPairs[pairIndex];
			int[] score = pairRatings[pairIndex];
			if (playerWinMasks != null) {
				playerWinMasks[pair[0]] |= 1L << pair[1];
				playerWinMasks[pair[1]] |= 1L << pair[0];
			}
			// The player's own pair takes the game's scores, swapped when the player is pair[1],
			// so score[0] always belongs to pair[0].
			if (pair[0] == selectedPlayer || pair[1] == selectedPlayer) {
				score[0] = (selectedPlayer == pair[0]
						? PoolGameScreen.scores[0]
						: PoolGameScreen.scores[1]);
				score[1] = (selectedPlayer == pair[0]
						? PoolGameScreen.scores[1]
						: PoolGameScreen.scores[0]);
			} else {
				// simulate computer-only matches frame by frame from the players' skill
				int skillA = PlayerSelect.getStat(pair[0], 4);
				int skillB = PlayerSelect.getStat(pair[1], 4);
				for (int frame = 0; frame < frames; frame++) {
					int winsA = 0;
					int winsB = 0;
					// Seven rolls is odd, so winsA never equals winsB and each simulated frame has
					// a winner; a tied roll goes to the first player.
					for (int roll = 0; roll < 7; roll++) {
						int rollA = PoolTable.randomRange(0, skillA);
						int rollB = PoolTable.randomRange(0, skillB);
						if (rollA >= rollB)
							winsA++;
						else
							winsB++;
					}
					if (winsA > winsB)
						score[0]++;
					else if (winsB > winsA)
						score[1]++;
					// Stops once a side reaches framesToWin; for example, 3–0 in a 5-frame match
					// ends after three frames.
					if (score[0] >= framesToWin || score[1] >= framesToWin)
						break;
				}
			}
			int indexA = indexOfPlayer(pair[0]);
			int indexB = indexOfPlayer(pair[1]);
			// Type 0 points: a win earns bonusPerRound (2), and a draw, possible in 2-frame
			// matches, earns bonusPerFrame (1) each. Frame difference is added for the tie-break.
			if (isFreeMatch()) {
				pairDiffs[indexA] += score[0] - score[1];
				pairDiffs[indexB] += score[1] - score[0];
				if (score[0] > score[1])
					pairScores[indexA] += bonusPerRound[stageIndex];
				else if (score[0] < score[1])
					pairScores[indexB] += bonusPerRound[stageIndex];
				else {
					pairScores[indexB] += bonusPerFrame[stageIndex];
					pairScores[indexA] += bonusPerFrame[stageIndex];
				}
			} else if (score[0] > score[1]) {
				pairScores[indexA] = framesToWin;
				pairScores[indexB] = 0;
			} else {
				pairScores[indexA] = 0;
				pairScores[indexB] = framesToWin;
			}
		}
	}

	/**
	 * Table screen: each column gets a heading line, then one line per slot in pairOrder order, so
	 * the same line index in every column belongs to one player. Positive differences get a
	 * leading plus sign.
	 */
	private void showTable() {
		messageBox.clearText();
		headerBox.clearText();
		headerBox.addImage(stageImage, stageIndex);
		headerBox.formatText(ScreenStack.font,
				"\n" + MultiLingual.get(279) + "");
		headerBox.layout();
		setCell(0, 0, headerBox, -1, 0);
		roundColumn.clearText();
		seedColumn.clearText();
		scoreColumn.clearText();
		diffColumn.clearText();
		roundColumn.formatText(ScreenStack.fontSmall,
				"" + MultiLingual.get(309) + "\n");
		seedColumn.formatText(ScreenStack.fontSmall,
				"" + MultiLingual.get(310) + "\n");
		diffColumn.formatText(ScreenStack.fontSmall,
				"" + MultiLingual.get(311) + "\n");
		scoreColumn.formatText(ScreenStack.fontSmall,
				"" + MultiLingual.get(312) + "\n");
		for (int slot = 0; slot < pairOrder.length; slot++) {
			int player = pairOrder[slot];
			scoreColumn.formatText(ScreenStack.fontSmall, "" + pairScores[slot] + "\n");
			diffColumn.formatText(ScreenStack.fontSmall,
					"" + (pairDiffs[slot] > 0 ? "+" : "")
							+ pairDiffs[slot] + "\n");
			seedColumn.formatText(ScreenStack.font,
					"" + PlayerSelect.playerNames[player] + "\n");
			roundColumn.formatText(ScreenStack.fontSmall, "" + (slot + 1) + "\n");
		}
		setCell(1, 0, tableBox, 1, 0);
		layout();
		tableBox.layout();
		((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
	}

	/**
	 * True in type 0 rounds or when pendingResult is 0; other rounds stop on any non-zero result.
	 */
	private boolean canAdvanceFrame() {
		if (isFreeMatch() || pendingResult == 0)
			return true;
		return false;
	}

	/**
	 * Type 2 rounds never eliminate. Otherwise the player's slot must be below the qualifying
	 * count: remainingFrames before the stage's last round, 1 in it. Depends on pairOrder having
	 * been sorted.
	 */
	private boolean playerIsAlive() {
		if (isPaidMatch())
			return true;
		int rounds = framesPerMatch[stageIndex];
		int qualified = 1;
		int position = indexOfPlayer(selectedPlayer);
		if (roundIndex < rounds - 1)
			qualified = remainingFrames[stageIndex][roundIndex];
		if (position < qualified)
			return true;
		return false;
	}

	/**
	 * Hands the frame to the game and switches the app to state 2. Type 2 rounds only reset the
	 * game for the player. Other rounds look up the opponent, or go straight to the simulated
	 * results (5) when the player has no pair, then set the frame count from prizeSteps and the
	 * opponent's difficulty.
	 */
	private void startMatch() {
		if (isPaidMatch()) {
			PoolTable.gameMode = 2;
			PoolGameScreen.breakShot = true;
			GameApp.game.restartGame();
			PoolGameScreen.elapsedTime = playerSeeds[stageIndex];
			PoolTable.playerCharacter = selectedPlayer;
			PoolTable.playerMode = 1;
			challengeStarted = true;
			PoolGameScreen.setTurnCount(PoolGameScreen.elapsedTime);
			PoolGameScreen.updateMessages();
			PoolGameScreen.updateBallText();
			GameApp.setState(2);
		} else {
			int opponent = indexOfOpenPair(currentPairs);
			if (opponent == -1)
				setState(5);
			else {
				MainMenuScreen.instance.releaseTitle();
				GameApp.game.unload();
				challengeStarted = true;
				PoolTable.gameMode = 0;
				PoolGameScreen.breakShot = true;
				PoolGameScreen.elapsedTime = playerSeeds[stageIndex];
				PoolGameScreen.setRounds((prizeSteps[stageIndex][roundIndex]
						[frameIndex]));
				PoolTable.setDifficulty(opponent);
				GameApp.game.restartGame();
				PoolGameScreen.resetScoreRow(1);
				PoolTable.difficulty = multiplierIndex;
				PoolTable.setDifficulty(opponent);
				PoolTable.playerCharacter = selectedPlayer;
				PoolTable.playerMode = 1;
				PoolGameScreen.setTurnCount(PoolGameScreen.elapsedTime);
				PoolGameScreen.updateMessages();
				PoolGameScreen.updateBallText();
				GameApp.setState(2);
			}
		}
	}

	/**
	 * Opponent id of selectedPlayer in the given pairs, or -1 when the player is in none.
	 */
	private static int indexOfOpenPair(int[][] pairs) {
		for (int pairIndex = 0; pairIndex < pairs.length; pairIndex++) {
			int[] pair = pairs[pairIndex];
			if (pair[0] == selectedPlayer)
				return pair[1];
			if (pair[1] == selectedPlayer)
				return pair[0];
		}
		return -1;
	}

	// shell sort on keys, ties broken by tieKeys; items are permuted alongside
	private static void sortPairs(int[] keys, int[] tieKeys, boolean ascending,
			int[] items) {
		// Gaps halve from n/2 to 1, and each chain is insertion-sorted, stopping at the first pair
		// already in order. Example: keys {2,4,4} with ties {0,-1,3}, descending, end as keys
		// {4,4,2} with ties {3,-1,0}.
		for (int gap = keys.length / 2; gap > 0; gap /= 2) {
			for (int offset = 0; offset < gap; offset++) {
				for (int outer = offset + gap; outer < keys.length;
						outer += gap) {
					for (int current = outer; current >= gap; current -= gap) {
						int previous = current - gap;
						if ((!ascending && keys[current] > keys[previous])
								|| (ascending && keys[current] < keys[previous])
								|| (!ascending && tieKeys != null
										&& keys[current] == keys[previous]
										&& tieKeys[current] > tieKeys[previous])
								|| (ascending && tieKeys != null
										&& keys[current] == keys[previous]
										&& tieKeys[current] < tieKeys[previous])) {
							int key = keys[current];
							keys[current] = keys[previous];
							keys[previous] = key;
							if (items != null) {
								int item = items[current];
								items[current] = items[previous];
								items[previous] = item;
							}
							if (tieKeys != null) {
								int tieKey = tieKeys[current];
								tieKeys[current] = tieKeys[previous];
								tieKeys[previous] = tieKey;
							}
						} else
							break;
					}
				}
			}
		}
	}

	/**
	 * Names stages 0 and 1; any other value gives an empty string.
	 */
	private static String stageTitle(int stage) {
		switch (stage) {
		default:
			return "";
		case 0:
			return "" + MultiLingual.get(330) + "";
		case 1:
			return "" + MultiLingual.get(331) + "";
		}
	}

	/**
	 * Titles for mapped stage ids 0–9, used by type 2 frames.
	 */
	private static String roundTitle(int stage) {
		switch (stage) {
		default:
			return "";
		case 0:
			return "" + MultiLingual.get(252) + "";
		case 1:
			return "" + MultiLingual.get(253) + "";
		case 2:
			return "" + MultiLingual.get(254) + "";
		case 3:
			return "" + MultiLingual.get(255) + "";
		case 4:
			return "" + MultiLingual.get(256) + "";
		case 5:
			return "" + MultiLingual.get(257) + "";
		case 6:
			return "" + MultiLingual.get(258) + "";
		case 7:
			return "" + MultiLingual.get(259) + "";
		case 8:
			return "" + MultiLingual.get(260) + "";
		case 9:
			return "" + MultiLingual.get(261) + "";
		}
	}

	/**
	 * Reads fields in the order save() writes them. Stage and round come first because
	 * isPaidMatch() on them decides whether pair data follows, and a count of 0 restores a null
	 * array. A trailing flag says whether game state follows; without it the screen resumes at the
	 * frame preview (3). Errors are printed and reading stops part way.
	 */
	public static void load(DataInputStream in) {
		resetChallenge();
		try {
			challengeStarted = in.readBoolean();
			stageIndex = in.readInt();
			roundIndex = in.readInt();
			frameIndex = in.readInt();
			totalWinnings = in.readInt();
			selectedPlayer = in.readInt();
			multiplierIndex = in.readInt();
			if (!isPaidMatch()) {
				pairOrder = new int[in.readInt()];
				pairScores = new int[pairOrder.length];
				for (int index = 0; index < pairOrder.length; index++) {
					pairOrder[index] = in.readInt();
					pairScores[index] = in.readInt();
				}
				int count = in.readInt();
				if (count > 0) {
					playerWinMasks = new long[count];
					for (int index = 0; index < count; index++)
						playerWinMasks[index] = in.readLong();
				} else
					playerWinMasks = null;
				count = in.readInt();
				if (count > 0) {
					pairDiffs = new int[count];
					for (int index = 0; index < count; index++)
						pairDiffs[index] = in.readInt();
				} else
					pairDiffs = null;
				count = in.readInt();
				if (count > 0) {
					unusedOrder = new int[count];
					for (int index = 0; index < count; index++)
						unusedOrder[index] = in.readInt();
				} else
					unusedOrder = null;
				currentPairs = new int[in.readInt()][2];
				for (int index = 0; index < currentPairs.length; index++) {
					currentPairs[index][0] = in.readInt();
					currentPairs[index][1] = in.readInt();
				}
			} else {
				pairOrder = null;
				pairScores = null;
				pairDiffs = null;
				playerWinMasks = null;
				currentPairs = null;
			}
			if (in.readBoolean())
				GameApp.game.load(in);
			else
				currentState = 3;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Writes in the order load() reads. Type 2 rounds write no pair data, and null arrays are
	 * written as a count of 0.
	 */
	public static void save(DataOutputStream out) {
		try {
			out.writeBoolean(challengeStarted);
			out.writeInt(stageIndex);
			out.writeInt(roundIndex);
			out.writeInt(frameIndex);
			out.writeInt(totalWinnings);
			out.writeInt(selectedPlayer);
			out.writeInt(multiplierIndex);
			if (!isPaidMatch()) {
				out.writeInt(pairOrder.length);
				for (int index = 0; index < pairOrder.length; index++) {
					out.writeInt(pairOrder[index]);
					out.writeInt(pairScores[index]);
				}
				if (playerWinMasks != null) {
					out
							.writeInt(playerWinMasks.length);
					for (int index = 0; index < (playerWinMasks.length);
							index++)
						out.writeLong(playerWinMasks[index]);
				} else
					out.writeInt(0);
				if (pairDiffs != null) {
					out.writeInt(pairDiffs.length);
					for (int index = 0; index < pairDiffs.length;
							index++)
						out.writeInt(pairDiffs[index]);
				} else
					out.writeInt(0);
				if (unusedOrder != null) {
					out.writeInt(unusedOrder.length);
					for (int index = 0; index < unusedOrder.length; index++)
						out.writeInt(unusedOrder[index]);
				} else
					out.writeInt(0);
				out.writeInt(currentPairs.length);
				for (int index = 0; index < currentPairs.length; index++) {
					out.writeInt(currentPairs[index][0]);
					out.writeInt(currentPairs[index][1]);
				}
			}
			// Game state is written only while a frame is in play, so a finished frame is not
			// restored.
			if (!PoolTable.gameOver) {
				out.writeBoolean(true);
				PoolGameScreen.writeState(out);
			} else
				out.writeBoolean(false);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Per-stage value put into PoolGameScreen.elapsedTime and its turn count when a frame starts.
	 */
	private static int[] playerSeeds = new int[] { 2, 2 };
	/**
	 * Fixed pairings for type 0 rounds by [stage][frame][pair], each pair holding two player
	 * indexes looked up by code. Stage 0 has 10 frames with two pairs each, except three in the
	 * last.
	 */
	private int[][][][] opponentPairs
			= (new int[][][][] { { { { PlayerSelect.indexOfCode("SELBY"),
				PlayerSelect.indexOfCode("JUNHUI") },
					{ PlayerSelect.indexOfCode("O'SULL."),
						PlayerSelect.indexOfCode("HIGGINS") } },
					{ { PlayerSelect.indexOfCode("HIGGINS"), PlayerSelect.indexOfCode("JUNHUI") },
							{ PlayerSelect.indexOfCode("O'SULL."), PlayerSelect.indexOfCode("PERRY") } },
					{ { PlayerSelect.indexOfCode("PERRY"), PlayerSelect.indexOfCode("HIGGINS") },
							{ PlayerSelect.indexOfCode("SELBY"),
								PlayerSelect.indexOfCode("HENDRY") } },
					{ { PlayerSelect.indexOfCode("O'SULL."),
						PlayerSelect.indexOfCode("JUNHUI") },
							{ PlayerSelect.indexOfCode("SELBY"), PlayerSelect.indexOfCode("DAVIS") } },
					{ { PlayerSelect.indexOfCode("HENDRY"), PlayerSelect.indexOfCode("PERRY") },
							{ PlayerSelect.indexOfCode("O'SULL."),
								PlayerSelect.indexOfCode("DAVIS") } },
					{ { PlayerSelect.indexOfCode("HENDRY"),
						PlayerSelect.indexOfCode("HIGGINS") },
							{ PlayerSelect.indexOfCode("O'SULL."),
								PlayerSelect.indexOfCode("SELBY") } },
					{ { PlayerSelect.indexOfCode("PERRY"), PlayerSelect.indexOfCode("JUNHUI") },
							{ PlayerSelect.indexOfCode("DAVIS"),
								PlayerSelect.indexOfCode("HENDRY") } },
					{ { PlayerSelect.indexOfCode("DAVIS"),
						PlayerSelect.indexOfCode("JUNHUI") },
							{ PlayerSelect.indexOfCode("SELBY"),
								PlayerSelect.indexOfCode("HIGGINS") } },
					{ { PlayerSelect.indexOfCode("DAVIS"), PlayerSelect.indexOfCode("PERRY") },
							{ PlayerSelect.indexOfCode("O'SULL."),
								PlayerSelect.indexOfCode("HENDRY") } },
					{ { PlayerSelect.indexOfCode("SELBY"), PlayerSelect.indexOfCode("PERRY") },
							{ PlayerSelect.indexOfCode("HENDRY"),
								PlayerSelect.indexOfCode("JUNHUI") },
							{ PlayerSelect.indexOfCode("DAVIS"),
								PlayerSelect.indexOfCode("HIGGINS") } } } });
	public static final boolean[] firstPlayerFlags = new boolean[] { true,
			false };
	/**
	 * Type 0 points for a match win, per stage.
	 */
	private static final int[] bonusPerRound = new int[] { 2, 2 };
	/**
	 * Type 0 points each for a drawn match, per stage.
	 */
	private static final int[] bonusPerFrame = new int[] { 1, 1 };
	/**
	 * Winnings factor chosen by multiplierIndex.
	 */
	private static int[] multipliers = new int[] { 1, 2, 3 };
	/**
	 * Rounds in each stage: 2 for stage 0, 1 for stage 1.
	 */
	private static int[] framesPerMatch = new int[] { 2, 1 };
	/**
	 * Players in each round: 7 then 4 in stage 0.
	 */
	private static int[][] pairCounts = new int[][] { { 7, 4 }, { 1 } };
	/**
	 * Frames per round; a -1 makes pairCount derive it in type 0 rounds.
	 */
	private static int[][] pairTargets = new int[][] { { 10, 2 }, { 10 } };
	/**
	 * Frames per match by [stage][round][frame]. Stage 1 is empty; type 2 frames do not read it.
	 */
	private static int[][][] prizeSteps = new int[][][] {
			{ { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 }, { 5, 7 } },
			{ new int[0] } };
	/**
	 * Prize by [stage][round][frame], paid per frame won or per second left.
	 */
	private static int[][][] prizeValues = new int[][][] {
			{ { 500, 500, 500, 500, 500, 500, 500, 500, 500, 500 }, { 2500, 5000 } },
			{ { 60, 70, 80, 90, 100, 110, 120, 130, 140, 150 } } };
	/**
	 * Bonus by [stage][round], times the multiplier, for surviving a round or winning the stage.
	 */
	private static int[][] stakeValues = new int[][] { { 5000, 10000 },
			{ 10000 } };
	/**
	 * Per-group quotas by [stage][round] for filling extra slots in shufflePairs.
	 */
	private static int[][][] trickyRoundLimits = new int[][][] {
			{ { 6, 0, 0, 0, 0, 0 } } };
	/**
	 * Venue text by [stage][round][frame] for the pre-match screen.
	 */
	private static String[][][] venueNames
			= (new String[][][] { { { "Grimsby Auditorium",
				"The Anvil, Basingstoke", "The Assembly Rooms, Derby",
				"Malvern Theatre, Worcestershire", "Plymouth Pavilions",
				"EIS, Sheffield", "The Newport Centre",
				"The Dolphin Leisure Centre",
				"The Sands Centre, Carlisle",
				"The Glades Arena, Kidderminster" },
					{ "Potters Leisure Resort, Norfolk",
						"Potters Leisure Resort, Norfolk" } } });
	/**
	 * Match type by [stage][round]: 0 points table, 1 knockout, 2 single-player timed frames.
	 */
	private static int[][] matchTypes = new int[][] { { 0, 1 }, { 2 } };
	/**
	 * Maps a type 2 frame index to the stage id used for titles and times.
	 */
	private static int[] stageOrder
			= new int[] { 2, 3, 9, 0, 5, 8, 7, 4, 1, 6 };
	/**
	 * Time per mapped stage id, read through currentStageTime.
	 */
	private static int[] stageTimes = (new int[] { 150000, 240000, 120000,
		105000, 90000, 105000, 180000, 240000, 105000, 90000 });
	/**
	 * Players who go on from each round; -1 marks a stage's last round, where playerIsAlive uses
	 * 1.
	 */
	private static int[][] remainingFrames = (new int[][] { { 4, -1 },
		{ -1 } });
	/**
	 * True only between open() and close(); gates paint().
	 */
	private static boolean screenActive = false;
	public static boolean firstRun = true;
	public static boolean challengeStarted = false;
	/**
	 * Last result passed to setTimeLimit, checked by canAdvanceFrame.
	 */
	private static int pendingResult = 0;
	public static int stageIndex = 0;
	private static int roundIndex = 0;
	private static int frameIndex = 0;
	public static int multiplierIndex = 0;
	/**
	 * Kept static so reopening the screen resumes the same state.
	 */
	private static int currentState = 0;
	/**
	 * One bit per player id already drawn into a later round by shufflePairs.
	 */
	private static long usedBallMask = 0L;
	/**
	 * Player ids by slot, re-sorted after each frame so the leaders come first.
	 */
	private static int[] pairOrder = null;
	private static int[] unusedOrder = null;
	private static int[] pairScores = null;
	private static int[] pairDiffs = null;
	/**
	 * Per player id, one bit for each opponent already met in the current type 0 round.
	 */
	private static long[] playerWinMasks = null;
	/**
	 * Pairs for the current frame; in type 0 rounds this refers to a row of opponentPairs.
	 */
	public static int[][] currentPairs = null;
	/**
	 * Frame scores per pair from the last updateScores, read by showResults.
	 */
	private static int[][] pairRatings = null;
	private static TextLayout headerBox;
	public static TextScrollLayout menuPanel;
	private static TextLayout messageBox;
	private static CellLayout tableBox = new CellLayout(1);
	private static TextLayout roundColumn = new TextLayout();
	private static TextLayout seedColumn = new TextLayout();
	private static TextLayout diffColumn = new TextLayout();
	private static TextLayout scoreColumn = new TextLayout();
	/**
	 * Money accumulated across the whole challenge; saved and ranked at the end.
	 */
	private static int totalWinnings = 0;
	private static int selectedPlayer = 0;
	private static ImageSequence stageImage;
	private static String roundLabel = "";
	/**
	 * Remaining new-entrant quota per group while shufflePairs runs.
	 */
	private static int[] ballCounts = new int[6];
	private static String resultText = "";
	/**
	 * Text typed out by typeOutText, with typeIndex as the next character and typeTimer as the
	 * delay budget.
	 */
	private String typedText = "";
	private int typeIndex = 0;
	private int typeTimer = 0;
	private boolean cursorVisible = true;
}
