/*
 * Holds the pool game's shared static state and the helpers that end a round, keep score
 * statistics, and record, pack and replay shot snapshots. endRound folds a finished round into
 * scoreTable through addScore, recordMaxScore and accumulateScores, checks bestScore against
 * stored records, then calls setScreen, which only queues the change in pendingScreen and
 * screenState. saveSnapshot appends states from stateManager.saveState to snapshots.
 * serializeSnapshots packs them into a count- and length-prefixed byte array that loadSnapshots
 * reads back. restoreFirstSnapshot or restoreLastSnapshot saves a state to return to and starts
 * playNextSnapshot, and applyRestoredState reloads that state afterwards.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.dorbeno.j2me.lib.sys.AppEngine;

import unnamed.Archive;
import unnamed.GameBase;
import unnamed.Input;
import unnamed.Label;
import unnamed.Rect;
import unnamed.Screens;
import unnamed.Sprite;
import unnamed.TextFont;
import unnamed.TextRenderer;
import unnamed.TextTable;
import unnamed.Theme;
import unnamed.Widget;

/**
 * Every member declared here is static, so all code that uses this class shares one copy of this
 * state.
 */
public abstract class PoolGame extends GameBase {
	// Game state flags
	public static GameSession stateManager;
	public static boolean isPaused = false;
	public static boolean roundEnded = false;
	public static boolean isLoaded = false;
	public static int displayMode = 0;
	public static int frameCount = 0;
	public static boolean isSoundOn = false;
	public static int[] scoreHistory = null;
	/**
	 * Games won in the current match by side 0 and side 1; endRound increments them and
	 * isMatchOver compares them with gamesPerMatch.
	 */
	public static int[] playerWins = new int[2];
	/**
	 * Match length in games; with the default 1, isMatchOver needs 1 / 2 + 1 = 1 win.
	 */
	public static int gamesPerMatch = 1;
	public static int speedLimit = 64;
	/**
	 * volumeLevel, startOffset and scaleFactor are handed to stateManager.playSegment with
	 * ballVelocities on every replayed snapshot.
	 */
	public static int volumeLevel = 0;
	public static int startOffset = 0;
	/**
	 * playNextSnapshot sets speedLevel 8 when this is above 32768 and 9 otherwise, so the default
	 * value gives 9.
	 */
	public static int scaleFactor = 32768;
	public static int lastResult = 0;
	protected static int currentLevel = 0;
	protected static boolean isTableVisible = true;

	public static Archive fontSmall;
	public static Archive fontLarge;
	public static Archive fontMenu;
	public static Archive fontText;

	// Image resources
	public static Image imageBall;
	public static Image imageTable;
	public static Image imageCue;
	static Image imageBackdrop;
	static Image imageLogo;
	/**
	 * -1 means no selection; resetRound puts it back to -1.
	 */
	protected static int selectedIndex = -1;
	public static boolean isTouchEnabled = false;
	public static boolean isGameReady = false;

	// Sprites
	protected static Sprite[] ballSprites = new Sprite[9];
	protected static Sprite[] ballShadows = new Sprite[9];
	protected static Sprite cueSprite;
	protected static Sprite tableSprite;
	protected static Sprite pocketSprite;
	protected static Sprite cushionSprite;
	protected static Sprite[] handSprites = new Sprite[2];
	
	protected static Sprite[] overlaySprites;

	public static TextFont bgMusic;
	public static TextFont sfxPlayer;
	public static TextFont currentMusic = null;

	static {
		// RGB values in the order of the colour names below; not referenced afterwards
		int[] ballColors = new int[] {
			0x00F7F7F7,  // white
			0x00EBD52B,  // yellow
			0x002D62F0,  // blue
			0x00ED494A,  // red
			0x00722EAE,  // purple
			0x00F67B03,  // orange
			0x00219611,  // green
			0x00863B35,  // wine
			0x002A2A2A   // black
		};
	}

	/**
	 * Nine names, one per ball index 0 to 8, in the same order as the colour values above.
	 */
	public static final String[] ballColorNames = new String[] {
		"white", "yellow", "blue", "red", "purple",
		"orange", "green", "wine", "black"
	};

	static {
		// Mode name tables; not referenced afterwards
		String[] gameModeNames = new String[] {
			"",
			"practice",
			"time",
			"trick",
			"talent",
			"venue"
		};

		String[][] eightBallVariants = new String[][] {
			{"8BallUK", "8BallUS", "9Ball", "Straight", "Killer", "Bonus"}
		};
	}

	/**
	 * ballPoints, ballStepValues and ballGroups each hold one entry per ball index 0 to 8,
	 * matching ballColorNames.
	 */
	public static final int[] ballPoints = new int[] {
		1, 845, 1, 1021, 1021, 3, 1, 721, 1
	};

	public static final int[] ballStepValues = new int[] {
		1, 1, 1, 1, 1, 1, 1, 1, 1
	};

	public static final int[] ballGroups = new int[] {
		3, 5, 1, 5, 1, 1, 4, 5, 1
	};

	// Statistics: row 0 holds the current game, row 1 the running totals
	// (column 5 keeps the maximum instead of a sum)
	public static int[][] scoreTable = new int[3][6];

	public static int[][] statsTable = new int[2][3];

	public static String playerName = new String();
	public static int firstPlayer = 1;
	public static int playerCount = 2;
	public static boolean lastWinnerIsA = false;

	protected static int[] pocketStates = new int[4];

	public static Widget menuItems = null;
	public static Widget textBuffer = new Widget();
	public static Theme soundToggle = new Theme(false);
	public static Theme musicToggle = new Theme(true);
	public static Theme helpToggle = new Theme(true);
	public static Theme hintToggle = new Theme(true);
	public static Theme pauseToggle = new Theme(true);
	public static Theme exitToggle = new Theme(true);
	public static Theme resetToggle = new Theme(true);
	public static boolean isBallMoving = false;
	public static boolean isCueLocked = false;
	public static Label screenLayout;
	public static Widget inputBuffer = new Widget();
	public static Theme rulesToggle = new Theme(false);
	public static Theme scoreToggle = new Theme(true);
	public static Theme replayToggle = new Theme(true);
	public static Theme quitToggle = new Theme(true);
	public static int roundIndex = 0;
	public static int shotCount = 0;
	public static boolean isFirstFrame = true;
	public static int gameSpeed = 1;
	public static int ballPhase = 0;
	public static int pocketedCount = 0;
	public static int lastShotPocket = -1;
	public static int lastBallHit = -1;
	public static int timerTicks = 0;
	public static int menuSelection = 0;
	/**
	 * setScreen stores its request here and sets screenState to 2 until the request is taken up.
	 */
	public static int pendingScreen = -1;
	public static int screenState = 1;
	public static int dragStartX = 0;
	public static int dragStartY = 0;
	public static Rect ballLayout;

	protected static int[] ballX = new int[3];
	protected static int[] ballY = new int[3];
	/**
	 * Passed to playSegment when a snapshot is replayed.
	 */
	public static int[] ballVelocities = new int[3];
	protected static int[] ballAngles = new int[3];
	protected static int[] ballSpins = new int[3];

	protected static int[][] pocketCoords = new int[4][3];

	protected static int[][] cushionCoords = new int[5][3];

	protected static final short[] faceIndicesA = new short[]{0, 1, 2, 0, 2, 3, 2, 4, 3};
	protected static final short[] faceIndicesB = new short[]{3, 0, 1, 2};
	protected static final short[] faceIndicesC = new short[]{2, 4, 3};
	protected static int[][] vertexCoords = new int[7][3];
	protected static final short[] faceIndicesD = new short[]{0, 1, 5, 0, 6, 1};
	protected static final short[] faceIndicesE = new short[]{6, 0, 1, 5};


	// Fixed-point levels from 0.3 to 0.9 (16.16 multiply by 0xb333 and 0xfbbb)
	private static int minScale = AppEngine.parseFixed("0.3");
	private static int maxScale = AppEngine.parseFixed("0.9");
	protected static final int[] scaleLevels = new int[]{
		minScale,
		minScale + (((maxScale - minScale ^ 0xb333) & 0x8000000) != 0
				? -(int) (-(maxScale - minScale) * 45875L >> 16)
				: (int) ((maxScale - minScale) * 45875L >> 16)), // about +0.7 of the range
		minScale + (((maxScale - minScale ^ 0xfbbb) & 0x8000000) != 0
				? -(int) (-(maxScale - minScale) * 64443L >> 16)
				: (int) ((maxScale - minScale) * 64443L >> 16)), // about +0.98 of the range
		maxScale
	};

	/**
	 * Used as the state to return to after a replay when matchType is 3, instead of a fresh
	 * saveState.
	 */
	public static byte[] savedState;

	/**
	 * updateBestScore raises it only on a strictly higher roundScore and copies the snapshots of
	 * that round into bestSnapshots at the same time.
	 */
	public static int bestScore = 0;

	/**
	 * The state most recently appended by saveSnapshot.
	 */
	public static byte[] lastSnapshot;
	/**
	 * The state applyRestoredState reloads when a replay ends; it is set by the two restore
	 * methods.
	 */
	public static byte[] restoreSnapshot;

	// Shot replay data
	public static Vector snapshots = new Vector();
	/**
	 * Shots of the round that set bestScore; endRound swaps them into snapshots for the length of
	 * checkRecord.
	 */
	public static Vector bestSnapshots = new Vector();

	// Player name labels
	public static String[] playerLabels = new String[8];
	public static String statusText = "";

	// Text widths
	private static int[] labelWidths = new int[8];

	// Score display labels
	protected static String[] scoreLabels = new String[8];

	/**
	 * Ball index 0 to 8 selects text entries 130 to 138. For example, index 3 returns
	 * TextTable.getString(133). Any other index matches no case and returns the initial name
	 * unchanged.
	 */
	public static final String getBallName(int ballIndex) {
		String name = "";

		switch (ballIndex) {
			case 0:
				name = new StringBuffer().append(name).append(TextTable.getString(130)).append(name).toString();
				break;
			case 1:
				name = new StringBuffer().append(name).append(TextTable.getString(131)).append(name).toString();
				break;
			case 2:
				name = new StringBuffer().append(name).append(TextTable.getString(132)).append(name).toString();
				break;
			case 3:
				name = new StringBuffer().append(name).append(TextTable.getString(133)).append(name).toString();
				break;
			case 4:
				name = new StringBuffer().append(name).append(TextTable.getString(134)).append(name).toString();
				break;
			case 5:
				name = new StringBuffer().append(name).append(TextTable.getString(135)).append(name).toString();
				break;
			case 6:
				name = new StringBuffer().append(name).append(TextTable.getString(136)).append(name).toString();
				break;
			case 7:
				name = new StringBuffer().append(name).append(TextTable.getString(137)).append(name).toString();
				break;
			case 8:
				name = new StringBuffer().append(name).append(TextTable.getString(138)).append(name).toString();
				break;
		}

		return name;
	}

	/**
	 * subMode 0 to 5 selects text entries 21 to 26, so subMode 2 returns entry 23. Any other
	 * subMode returns the initial name.
	 */
	public static String getGameModeName(int gameType, int subMode) {
		String name = "";

		switch (subMode) {
			case 0:
				name = new StringBuffer().append(name).append(TextTable.getString(21)).append(name).toString();
				break;
			case 1:
				name = new StringBuffer().append(name).append(TextTable.getString(22)).append(name).toString();
				break;
			case 2:
				name = new StringBuffer().append(name).append(TextTable.getString(23)).append(name).toString();
				break;
			case 3:
				name = new StringBuffer().append(name).append(TextTable.getString(24)).append(name).toString();
				break;
			case 4:
				name = new StringBuffer().append(name).append(TextTable.getString(25)).append(name).toString();
				break;
			case 5:
				name = new StringBuffer().append(name).append(TextTable.getString(26)).append(name).toString();
				break;
		}

		return name;
	}

	public static int getBallWeight(int ballIndex) {
		return Input.scaleX(ballIndex);
	}

	public static int getBallPoints(int ballIndex) {
		return Input.scaleY(ballIndex);
	}

	/**
	 * Returns true until roundActive is set; endRound and the mode 3 branch of updateScreen set it
	 * to true, after which this returns false.
	 */
	public static boolean isActive() {
		return GameSession.roundActive ? false : true;
	}

	/**
	 * In game mode 3 nothing changes. Otherwise this marks the round finished and stores winner as
	 * resultType, where 0 means side A. It then updates statistics and records and finally queues
	 * screen 12.
	 */
	public static void endRound(int winner) {
		if (SettingsHolder.gameMode != 3) {
			GameSession.roundActive = true;
			GameSession.resultType = winner;
			lastWinnerIsA = winner == 0;

			// State 7 is what playNextSnapshot sets during replay, so a round that ends while
			// replaying leaves the statistics and win counts as they were.
			if (stateManager.state != 7) {
				// The game's maximum in row 0 column 5 and bestScore are updated only when
				// tutorial is 0.
				if (GameSession.tutorial == 0) {
					recordMaxScore(0, 5, GameSession.roundScore);
					updateBestScore(GameSession.roundScore);

					// Adds 1 to column 2 of the current-game row whenever bestScore, the game's best
					// round (resetGame2 clears it), is at least 100.
					if (bestScore >= 100) {
						addScore(0, 2, 1);
					}
				}

				// Row 0 is added into row 1 first; then row 1 column 3 grows for every counted
				// round and column 4 only when winner is 0.
				accumulateScores(1, 0);
				addScore(1, 3, 1);

				if (winner == 0) {
					playerWins[0]++;
					addScore(1, 4, 1);
				} else {
					playerWins[1]++;
				}
			}

			// The foul state is set only when roundEnded is true and isMatchOver reports the match
			// finished.
			if (roundEnded && isMatchOver()) {
				TrickShotData.setFoulState(winner);
			}

			// Record checks run only outside replay, for gameType 1 with matchType 0.
			if (stateManager.state != 7 && GameSession.gameType == 1 && GameSession.matchType == 0) {
				int bestIdx = GameApp.records.getBestValue(3);
				int worstIdx = GameApp.records.getWorstValue(3);

				// bestScore must exceed the value from getWorstValue(3) and be at least 2; a best
				// of 1 never qualifies.
				if (bestScore > worstIdx && bestScore >= 2) {
					// The current shots are parked in tempSnapshots while snapshots holds the best
					// round's shots during checkRecord, and they are put back after it.
					Vector tempSnapshots = new Vector();
					copyVector(snapshots, tempSnapshots);
					copyVector(bestSnapshots, snapshots);

					int result;
					// Checks entry bestIdx + 5; the score and playerLabels[1] are written at
					// bestIdx unless checkRecord returns 1.
					if ((result = GameApp.checkRecord("BREAK", bestIdx + 5)) != 1) {
						GameApp.records.setValue(3, bestIdx, bestScore);
						GameApp.records.setValue(3, bestIdx, playerLabels[1]);
					}

					copyVector(tempSnapshots, snapshots);
				}
			}

			setScreen(12);
		}
	}

	/**
	 * Acts only while GameApp.screen is 2, and chooses what to show after a round from game mode,
	 * match type and game type.
	 */
	private static void updateScreen() {
		if (GameApp.screen != 2) return;

		// Mode 3 marks the round over, switches GameApp to mode 1 and loads the player list plus
		// the replay list for CPU or crowd play, then returns before any unlocking.
		if (SettingsHolder.gameMode == 3) {
			GameSession.roundActive = true;
			GameApp.setMode(1);
			((TextRenderer) SettingsHolder.instance).setActive(false);
			((TextRenderer) SettingsHolder.instance).setItems(SettingsHolder.playerMenuList, false);

			if (SettingsHolder.isVsCpu) {
				((TextRenderer) SettingsHolder.instance).setItems(SettingsHolder.replayMenuList, false);
			} else {
				((TextRenderer) SettingsHolder.instance).setItems(SettingsHolder.replayCrowdList, false);
			}

			SettingsHolder.instance.setMode(TextRenderer.MODE_DEFAULT);
			return;
		}

		// In mode 0, a round with resultType 0 unlocks the opponent after the current one in
		// PlayerSelectScene.playerIds; with five ids and the current at index 4, nextIdx stays -1
		// and nothing unlocks.
		if (SettingsHolder.gameMode == 0 && GameSession.resultType == 0) {
			int currentIdx = PlayerSelectScene.indexOfId(GameSession.opponentIndex);
			int nextIdx = -1;

			if (currentIdx < PlayerSelectScene.playerIds.length - 1) {
				nextIdx = currentIdx + 1;
			}

			if (nextIdx != -1) {
				SettingsHolder.unlockLevelIfLower(0, nextIdx);
			}
		}

		// Runs after the unlock above, so a win still unlocks even when roundEnded sends play back
		// to the setup screen.
		if (roundEnded) {
			GameApp.show(SettingsHolder.setupScreen);
			return;
		}

		// Mode 0 chooses by matchType: 0 shows the main menu for gameType 0 and the career screen
		// otherwise, 2 and 3 show the secondary menu, and any other value closes everything.
		if (SettingsHolder.gameMode == 0) {
			GameApp.hide(SettingsHolder.storeIndex);

			switch (GameSession.matchType) {
				case 0:
					if (GameSession.gameType == 0) {
						GameApp.show(SettingsHolder.mainMenuList);
					} else {
						GameApp.show(SettingsHolder.careerScreen);
					}
					break;
				case 2:
				case 3:
					GameApp.show(SettingsHolder.secondaryMenuList);
					break;
				default:
					GameApp.closeAll();
			}

		} else if (SettingsHolder.gameMode == 4) {
			GameApp.hide(SettingsHolder.storeIndex);
			GameApp.show(SettingsHolder.secondaryMenuList);
		} else {
			GameApp.closeAll();
		}
	}

	/**
	 * The write path that addScore, recordMaxScore and accumulateScores share.
	 */
	private static void setScore(int player, int category, int score) {
		scoreTable[player][category] = score;
	}

	/**
	 * Increments the cell by one; for example, addScore(1, 4, 1) turns a stored 6 into 7.
	 */
	public static void addScore(int player, int category, int amount) {
		setScore(player, category, scoreTable[player][category] + 1);
	}

	/**
	 * Keeps the largest score in row 0 column 5: with 40 stored, 55 replaces it and 30 or 40 does
	 * not.
	 */
	public static void recordMaxScore(int player, int category, int score) {
		if (score > scoreTable[0][5]) {
			setScore(0, 5, score);
		}
	}

	/**
	 * Adds row 0 columns 0 to 4 into row 1 and raises row 1 column 5 to row 0's value when that is
	 * higher. Row 0 is not cleared here, so a second call adds the same values again.
	 */
	public static void accumulateScores(int player, int startIdx) {
		for (int i = 0; i < 5; i++) {
			setScore(1, i, scoreTable[1][i] + scoreTable[0][i]);
		}

		for (int i = 5; i < 6; i++) {
			if (scoreTable[0][5] > scoreTable[1][5]) {
				setScore(1, 5, scoreTable[0][5]);
			}
		}
	}

	/**
	 * Valid rows are 0 to 2; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public static void clearScoreRow(int rowIndex) {
		for (int i = 0; i < 6; i++) {
			scoreTable[rowIndex][i] = 0;
		}
	}

	/**
	 * Replaces target's contents with source's elements in order. The elements themselves are
	 * shared, not cloned. A null on either side leaves both vectors untouched.
	 */
	public static void copyVector(Vector source, Vector target) {
		if (source != null && target != null) {
			target.removeAllElements();

			for (int i = 0; i < source.size(); i++) {
				target.addElement(source.elementAt(i));
			}
		}
	}

	/**
	 * A tie does not replace the best, so bestSnapshots keeps the earlier round that first reached
	 * it.
	 */
	public static void updateBestScore(int score) {
		if (score > bestScore) {
			bestScore = score;
			copyVector(snapshots, bestSnapshots);
		}
	}

	/**
	 * snapshotIndex 0 starts a fresh list; any other value appends to the current one.
	 */
	public static void saveSnapshot() {
		if (GameSession.snapshotIndex == 0) {
			snapshots.removeAllElements();
		}

		lastSnapshot = stateManager.saveState();
		snapshots.addElement(lastSnapshot);
	}

	/**
	 * Layout is one count byte, then for each snapshot a length byte followed by its bytes. For
	 * example, snapshots of 10 and 20 bytes give 1 + 11 + 21 = 33 bytes.
	 */
	public static byte[] serializeSnapshots() {
		int totalSize = 0;

		for (int i = 0; i < snapshots.size(); i++) {
			totalSize += ((byte[]) snapshots.elementAt(i)).length + 1;
		}

		// Room for the leading count byte.
		totalSize++;

		byte[] data = new byte[totalSize];
		data[0] = (byte) snapshots.size();
		int offset = 1;

		for (int i = 0; i < snapshots.size(); i++) {
			byte[] snapshot = (byte[]) snapshots.elementAt(i);
			data[offset++] = (byte) snapshot.length;
			System.arraycopy(snapshot, 0, data, offset, snapshot.length);
			offset += snapshot.length;
		}

		return data;
	}

	public static void loadSnapshots(DataInputStream input) {
		snapshots.removeAllElements();

		try {
			// Masking with 255 turns the signed byte back into 0 to 255; for example, byte -56
			// reads as 200. This matches the single-byte count and lengths written by
			// serializeSnapshots.
			int count = input.readByte() & 255;

			for (int i = 0; i < count; i++) {
				int length = input.readByte() & 255;
				byte[] snapshot = new byte[length];
				input.readFully(snapshot, 0, length);
				snapshots.addElement(snapshot);
			}
		} catch (Exception e) {
			// a broken stream keeps the snapshots read so far
		}
	}

	/**
	 * Keeps the state to return to (savedState for matchType 3, otherwise the live state) and
	 * starts replay at the first snapshot.
	 */
	public static void restoreFirstSnapshot() {
		Screens.select(1, 0);

		if (GameSession.matchType == 3) {
			restoreSnapshot = savedState;
		} else {
			restoreSnapshot = stateManager.saveState();
		}

		GameSession.snapshotIndex = 0;
		playNextSnapshot();
	}

	/**
	 * Same as restoreFirstSnapshot, but replay starts at the newest snapshot.
	 */
	public static void restoreLastSnapshot() {
		Screens.select(1, 0);

		if (GameSession.matchType == 3) {
			restoreSnapshot = savedState;
		} else {
			restoreSnapshot = stateManager.saveState();
		}

		// If snapshots is empty this sets -1, which the call below rejects, so nothing is
		// replayed.
		GameSession.snapshotIndex = snapshots.size() - 1;
		playNextSnapshot();
	}

	/**
	 * Loads the snapshot at snapshotIndex, enters state 7, plays it and advances the index, so
	 * repeated calls step through the list. It returns false without touching any state once the
	 * index is below 0 or past the end.
	 */
	public static boolean playNextSnapshot() {
		if (GameSession.snapshotIndex >= 0 && GameSession.snapshotIndex < snapshots.size()) {
			stateManager.loadState((byte[]) snapshots.elementAt(GameSession.snapshotIndex));
			stateManager.setState(7);
			GameSession.speedLevel = scaleFactor > 32768 ? 8 : 9;

			// In mode 3, replaying from the first snapshot restarts the round score at 0.
			if (GameSession.snapshotIndex == 0 && SettingsHolder.gameMode == 3) {
				GameSession.roundScore = 0;
			}

			stateManager.playSegment(ballVelocities, scaleFactor, volumeLevel, startOffset);
			GameSession.snapshotIndex++;
			return true;
		}
		return false;
	}

	/**
	 * Ends a replay. If a return state exists, it queues screen 12 when the round is over or sets
	 * state 6 otherwise, then reloads that state. restoreSnapshot keeps its value afterwards.
	 */
	public static void applyRestoredState() {
		if (restoreSnapshot != null) {
			if (GameSession.roundActive) {
				setScreen(12);
			} else {
				stateManager.setState(6);
			}

			stateManager.loadState(restoreSnapshot);
		}

		if (SettingsHolder.gameMode == 3) {
			updateScreen();
		}
	}

	public static void resetGame() {
		GameSession.roundScore = 0;
		resetRound(0);
	}

	/**
	 * Rewinds replay to index 0 and plays the first snapshot; with no snapshots, playNextSnapshot
	 * returns false and nothing is loaded.
	 */
	public static void resetRound(int unused) {
		isBallMoving = false;
		selectedIndex = -1;
		GameSession.snapshotIndex = 0;
		playNextSnapshot();
	}

	/**
	 * Only matchType 0 spans several games; every other type counts as over after each game. With
	 * gamesPerMatch 4, winsNeeded is 3, so 3-0 ends the match and so does 2-2, because the total
	 * equals 4.
	 */
	protected static boolean isMatchOver() {
		if (GameSession.matchType == 0) {
			int winsNeeded = gamesPerMatch / 2 + 1;

			if (playerWins[0] >= winsNeeded || playerWins[1] >= winsNeeded) {
				return true;
			}

			if (playerWins[0] + playerWins[1] == gamesPerMatch) {
				return true;
			}

			return false;
		}
		return true;
	}

	/**
	 * Fills playerLabels together with labelWidths, measured by TextRenderer.measurer, so each
	 * width matches its label. In modes 4 and 5, both sides take the first player name.
	 */
	public static void loadLabels() {
		if (SettingsHolder.gameMode == 4 || SettingsHolder.gameMode == 5) {
			playerLabels[0] = playerLabels[1] = PlayerSelectScene.playerNames[0];
			labelWidths[0] = labelWidths[1] = TextRenderer.measurer.width(playerLabels[0]);
			return;
		}

		// gameType 0 gives player index i text entry 122 + i, for i from 0 to 7.
		if (GameSession.gameType == 0) {
			for (int i = 0; i < GameSession.playerCount; i++) {
				playerLabels[i] = "";

				switch (i) {
					case 0:
						playerLabels[i] = new StringBuffer().append(playerLabels[i]).append(TextTable.getString(122)).append(playerLabels[i]).toString();
						break;
					case 1:
						playerLabels[i] = new StringBuffer().append(playerLabels[i]).append(TextTable.getString(123)).append(playerLabels[i]).toString();
						break;
					case 2:
						playerLabels[i] = new StringBuffer().append(playerLabels[i]).append(TextTable.getString(124)).append(playerLabels[i]).toString();
						break;
					case 3:
						playerLabels[i] = new StringBuffer().append(playerLabels[i]).append(TextTable.getString(125)).append(playerLabels[i]).toString();
						break;
					case 4:
						playerLabels[i] = new StringBuffer().append(playerLabels[i]).append(TextTable.getString(126)).append(playerLabels[i]).toString();
						break;
					case 5:
						playerLabels[i] = new StringBuffer().append(playerLabels[i]).append(TextTable.getString(127)).append(playerLabels[i]).toString();
						break;
					case 6:
						playerLabels[i] = new StringBuffer().append(playerLabels[i]).append(TextTable.getString(128)).append(playerLabels[i]).toString();
						break;
					case 7:
						playerLabels[i] = new StringBuffer().append(playerLabels[i]).append(TextTable.getString(129)).append(playerLabels[i]).toString();
						break;
				}

				labelWidths[i] = TextRenderer.measurer.width(playerLabels[i]);
			}
		} else {
			// Otherwise side 0 is the surname at levelIndex. Side 1 is text entry 205 in mode 3,
			// the literal PRACTICE for matchType 1, or the opponent's surname.
			playerLabels[0] = PlayerSelectScene.playerSurnames[GameSession.levelIndex];

			if (SettingsHolder.gameMode == 3) {
				playerLabels[1] = new StringBuffer().append("").append(TextTable.getString(205)).append("").toString();
			} else if (GameSession.matchType == 1) {
				playerLabels[1] = "PRACTICE";
			} else {
				playerLabels[1] = PlayerSelectScene.playerSurnames[GameSession.opponentIndex];
			}

			labelWidths[0] = TextRenderer.measurer.width(playerLabels[0]);
			labelWidths[1] = TextRenderer.measurer.width(playerLabels[1]);
		}
	}

	/**
	 * Puts text entry 205, the label loadLabels gives side 1 in mode 3, on side 0 and re-measures
	 * its width.
	 */
	public static void setComputerLabel() {
		playerLabels[0] = new StringBuffer().append("").append(TextTable.getString(205)).append("").toString();
		labelWidths[0] = TextRenderer.measurer.width(playerLabels[0]);
	}

	public static void updateScoreLabels() {
		// During replay state 7, the labels keep the values they had before.
		if (stateManager.state == 7) return;

		// matchType 3 shows matchScore for both sides and as the status.
		if (GameSession.matchType == 3) {
			scoreLabels[0] = new StringBuffer().append("").append(GameSession.matchScore).toString();
			scoreLabels[1] = new StringBuffer().append("").append(GameSession.matchScore).toString();
			statusText = new StringBuffer().append("").append(GameSession.matchScore).toString();
		} else {
			for (int i = 0; i < GameSession.playerCount; i++) {
				scoreLabels[i] = new StringBuffer().append("").append(GameSession.playerScores[i]).toString();
				System.out.println(new StringBuffer().append("Here - ").append(i).append(" - ").append(GameSession.playerScores[i]).toString());
			}

			// In mode 0, display modes other than 3, 4 and 5 replace both scores with dashes.
			if (SettingsHolder.gameMode == 0) {
				if (displayMode != 3 && displayMode != 5 && displayMode != 4) {
					scoreLabels[0] = "-";
					scoreLabels[1] = "-";
				}
			} else if (displayMode != 3 && displayMode != 5 && displayMode != 4) {
				scoreLabels[0] = new StringBuffer().append("").append(GameSession.playerScores[0]).toString();
				System.out.println("Here 3");

				// Mode 1 shows only side 0's score; side 1 gets a dash.
				if (SettingsHolder.gameMode == 1) {
					scoreLabels[1] = "-";
				} else {
					scoreLabels[1] = new StringBuffer().append("").append(GameSession.playerScores[1]).toString();
				}
			}
		}

		// For matchType 0, the status is winsLeft in display modes 3 and 5, a dash in 4, and
		// otherwise wins, match length and wins, such as "2 (5) 1". matchType 6 shows matchScore,
		// and other types show nothing.
		if (GameSession.matchType == 0) {
			if (displayMode == 5 || displayMode == 3) {
				statusText = new StringBuffer().append("").append(GameSession.winsLeft).toString();
			} else if (displayMode == 4) {
				statusText = "-";
			} else {
				statusText = new StringBuffer().append("").append(playerWins[0]).append(" (").append(gamesPerMatch).append(") ").append(playerWins[1]).toString();
			}
		} else if (GameSession.matchType == 6) {
			statusText = new StringBuffer().append("").append(GameSession.matchScore).toString();
		} else {
			statusText = "";
		}
	}

	/**
	 * Requests are deferred: this records pendingScreen and sets screenState to 2. It returns
	 * unchanged when the same screen is already pending, or, with nothing pending, when that
	 * screen is already the current state.
	 */
	public static void setScreen(int screen) {
		if (screenState == 2 && PoolGame.pendingScreen == screen) return;
		if (screenState != 2 && stateManager.state == screen) return;

		PoolGame.pendingScreen = screen;
		screenState = 2;
	}

	/**
	 * The same Screens.select(1, 0) call that both restore methods make before a replay.
	 */
	protected static void clearInput() {
		Screens.select(1, 0);
	}
}
