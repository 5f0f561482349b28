/*
 * Runs a championship as a state machine: handleInput reacts to the fire and back keys by calling
 * setState, and setState rebuilds the header and body panels for the new state. Almost all
 * progress (category, round, shot, entrant arrays, pairings, winnings) lives in static fields, so
 * save and load can write and restore it without an instance. The player's own match is handed to
 * the game screen by showShot; the result comes back through setPenaltyLevel, and onShow then
 * redraws the current state. League rounds pair entrants with a rotating round-robin and sort
 * standings, knockout rounds pair neighbours and keep the winners, and trick-shot rounds play
 * replay files.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Device;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gfx.Painter;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.views.View;
import com.dorbeno.j2me.lib.ui.widgets.Grid;
import com.dorbeno.j2me.lib.ui.widgets.ScreenFrame;
import com.dorbeno.j2me.lib.ui.widgets.ScrollBox;
import com.dorbeno.j2me.lib.ui.widgets.TextBox;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Championship screen. Runs the rounds of a category (knockout, league or
 * trick-shot rounds), simulates the matches between the computer entrants,
 * shows pairings, standings and prize money, and saves and loads its
 * progress.
 *
 * Entrant 0 is always the player; the matches of the player are played in
 * the game itself.
 */
public final class TrickShotScreen extends Grid {

	// Pairings of every knockout shot of the current round, indexed by shot.
	public static int[][][] shotHistory = null;
	/**
	 * Loaded in the constructor; if the image has no first frame, a plain frame is defined in its
	 * place.
	 */
	public Sprite boxImage;
	public Sprite blackCircleImage;
	public Sprite wonImage;
	public Sprite ppTileImage;
	public Sprite vegTileImage = null;
	public int frameCounter = 0;
	public int retryCount = 0;

	// Standing points for a win and for a draw in league rounds, per category.
	private static final int[] winPoints = { 2, 2, 2, 2 };
	private static final int[] drawPoints = { 1, 1, 1, 1 };

	// Number of rounds in each category.
	private static int[] roundCounts = { 1, 2, 2, 1 };

	/**
	 * Indexed by category and read only through isBonusCategory.
	 */
	private static boolean[] bonusCategoryFlags = { false, false, true, true };

	/**
	 * Per category; showShot copies it into PoolGame.lastResult and passes it to
	 * GameScreen.reloadTrickShot before each match.
	 */
	private static int[] stageTypes = { 2, 1, 2, 1 };

	public static final boolean[] stageFlags = { false, true, false, false };

	// Number of entrants drawn from each side for each round.
	private static int[][][] initialBallSeeds = {
		{ { 0, 64 } },
		{ { 2, 1, 1, 1, 1, 1 } },
		{ { 0, 1, 1, 1, 2, 2 }, { 7, 6, 6, 6, 6, 6 } }
	};

	// Format of each round: 0 and 1 are league rounds, 3 is a trick-shot
	// round, any other value is a knockout round.
	private static int[][] shotTypes = {
		{ 2 },
		{ 1, 2 },
		{ 0, 2 },
		{ 3 }
	};

	// How many entrants qualify from each round for the next one; -1 for the last round.
	private static int[][] trickCounts = {
		{ -1 },
		{ 4, -1 },
		{ 4, -1 },
		{ -1 }
	};

	// Number of entrants in each round.
	private static int[][] ballCounts = {
		{ 64 },
		{ 8, 4 },
		{ 8, 32 }
	};

	// Number of shots in each round; -1 means one shot per league opponent.
	public static final int[][] shotCounts = {
		{ 6 },
		{ -1, 2 },
		{ 2, 5 },
		{ 9 }
	};

	// Length of each match (games played), per shot of each round.
	private static int[][][] simulationSteps = {
		{ { 3, 3, 3, 3, 3, 3 } },
		{ { 2, 2, 2, 2, 2, 2, 2, 2 }, { 5, 7 } },
		{ { 3, 3 }, { 3, 3, 5, 7, 9 } }
	};

	// Prize money for each shot of each round.
	private static int[][][] prizeValues = {
		{ { 2500, 3000, 3500, 5000, 6000, 7000 } },
		{ { 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000 }, { 5000, 7000 } },
		{ { 1000, 1000 }, { 3000, 5000, 6000, 7000, 10000 } },
		{ { 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 10000 } }
	};

	// Bonus paid on getting through each round.
	private static int[][] bonusPrizes = {
		{ 20000 },
		{ 5000, 10000 },
		{ 5000, 10000 },
		{ 25000 }
	};

	// Maps the shot index to a trick-shot index.
	private static int[] replayOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };

	// Replay files of the trick shots, indexed by trick-shot index.
	private static String[] replayFiles = {
		"/trick_spin_onetwo_1.replay",
		"/trick_double_longshot_2.replay",
		"/trick_canon_reverse_3.replay",
		"/trick_spin_longwaydown_4.replay",
		"/trick_double_doubledouble_5.replay",
		"/trick_spin_twointofour_6.replay",
		"/trick_canon_longreverse_7.replay",
		"/trick_multicushion_eyeofneedle_8.replay",
		"/trick_canon_reverse_extrapot_9.replay"
	};

	/**
	 * Indexed by trick-shot index (through replayOrder), not by shot index; read by
	 * isOneShotTrick.
	 */
	private static boolean[] oneShotFlags = {
		true, false, false, false, false, false, false, false, false
	};

	/**
	 * Set only once onShow has finished and cleared first in onHide, so paint draws nothing while
	 * panels are being built or torn down.
	 */
	private static boolean running = false;
	/**
	 * Cleared by resetProgress and never set back to true here.
	 */
	public static boolean freshStart = true;

	// Set while a match started from this screen is being played.
	public static boolean shotActive = false;

	// Outcome of the player's last match; non-zero fails a knockout round.
	private static int penaltyLevel = 0;

	/**
	 * Saved and restored with the progress, and copied into BallSet.levelSeed on load. Winning
	 * with it below 2 unlocks the next level; winning category 0 at level 2 leads to state 10.
	 */
	public static int progressLevel = 0;
	/**
	 * Row index into every per-category table above, expected in 0 to 3.
	 */
	public static int category = 0;
	/**
	 * Column index into the per-round tables of the current category.
	 */
	public static int round = 0;
	/**
	 * Index of the current shot within the round; also indexes the prize and match-length tables.
	 */
	public static int shotIndex = 0;
	/**
	 * Screen state: 1 category intro, 2 round intro, 3 shot preview, 4 the player's result, 5
	 * typed match results, 6 league table, 7 end-of-round qualifiers, 8 championship won, 9
	 * knocked-out path, 10 end text, 11 match announcement.
	 */
	public static int state = 0;
	/**
	 * Bit b is set once ball id b has been drawn, so drawable ids must stay below 64; cleared when
	 * a new first round starts.
	 */
	private static long usedBallMask = 0L;
	/**
	 * Entrant ids of the current round. After arrangeBalls they are in standing order, so the
	 * player's rank is indexOfBall(0).
	 */
	private static int[] ballIds = null;

	// Entrants of the first round, in draw order.
	private static int[] startBalls = null;

	// Standing points (league) or result (knockout) of each entrant.
	private static int[] ballStates = null;

	// Difference of games won and lost of each entrant in league rounds.
	private static int[] ballTotals = null;

	// Bitmask of the opponents each entrant has met.
	private static long[] playedMasks = null;

	// Pairings of the current shot.
	public static int[][] currentPairs = null;

	// Games won by each side of every pairing in the last simulated shot.
	public static int[][] pairResults = null;

	private static TextBox imagePanel;
	public static ScrollBox textContainer;
	private static TextBox textPanel;
	/**
	 * Four-column table (position, name, difference, points) filled by showScoreTable.
	 */
	private static Grid resultScene = new Grid(1);
	private static TextBox indexColumn = new TextBox();
	private static TextBox nameColumn = new TextBox();
	private static TextBox deltaColumn = new TextBox();
	private static TextBox scoreColumn = new TextBox();
	/**
	 * Running prize total: shot prizes, match scores and round bonuses are added to it, it is
	 * saved, and updateBonusText checks it against the high-score table.
	 */
	private static int totalWinnings = 0;
	/**
	 * Loaded in onShow and unloaded in onHide; logoImage has one frame per category.
	 */
	private static ImageSet logoSet;
	public static Sprite logoImage;
	/**
	 * Board view shown for knockout shots and single-pair shots instead of the pairings list.
	 */
	private static View boardPanel;
	/**
	 * Refreshed from Device.isKeyDown on every handleInput call, whatever the state.
	 */
	static boolean upHeld = false;
	static boolean downHeld = false;
	private static String shotLabel = "";
	/**
	 * Draws still allowed from each of the two sides; filled by setupBallPool and counted down by
	 * pickSide.
	 */
	private static int[] sideCounts = new int[2];
	/**
	 * Built by updateBonusText and appended by states 8 and 9.
	 */
	private static String bonusMessage = "";
	/**
	 * Typewriter state for state 5: the full text, how much is shown, the time banked for the next
	 * character and the blink phase of the cursor.
	 */
	private String fullText = "";
	private int textIndex = 0;
	private int textTimer = 0;
	private boolean cursorVisible = true;

	/**
	 * Maps category 0 to 3 to its localized name; any other value gives an empty string.
	 */
	private static String getCategoryName(int i) {
		switch (i) {
			case 0:
				return "" + Strings.get(339) + "";
			case 1:
				return "" + Strings.get(340) + "";
			case 2:
				return "" + Strings.get(341) + "";
			case 3:
				return "" + Strings.get(342) + "";
			default:
				return "";
		}
	}

	/**
	 * Maps a trick-shot index (not a shot index) to its localized description; out of range gives
	 * an empty string.
	 */
	private static String getTrickDescription(int i) {
		switch (i) {
			case 0:
				return "" + Strings.get(274) + "";
			case 1:
				return "" + Strings.get(275) + "";
			case 2:
				return "" + Strings.get(276) + "";
			case 3:
				return "" + Strings.get(277) + "";
			case 4:
				return "" + Strings.get(278) + "";
			case 5:
				return "" + Strings.get(279) + "";
			case 6:
				return "" + Strings.get(280) + "";
			case 7:
				return "" + Strings.get(281) + "";
			case 8:
				return "" + Strings.get(282) + "";
			default:
				return "";
		}
	}

	/**
	 * Builds a two-row grid with the header panel on top and the body below. The panels are static
	 * fields, so each new instance replaces those of the previous one. textPanel is the
	 * ScrollBox's own text box, so clearing textPanel and arranging textContainer work on the same
	 * content.
	 */
	public TrickShotScreen() {
		super(2);

		defineRow(0, 1, -1, 0);
		defineRow(1, 1, 1, 0);
		logoSet = new ImageSet("/logos.is", false);
		logoImage = logoSet.getSprite("logo");
		imagePanel = new TextBox();
		imagePanel.style = 1;
		textContainer = new ScrollBox();
		textPanel = textContainer.textBox;
		textPanel.style = 3;
		indexColumn.style = 256;
		nameColumn.style = 256;
		scoreColumn.style = 768;
		deltaColumn.style = 768;
		resultScene.defineRow(0, 4, 1, 0);
		resultScene.setCell(0, 0, indexColumn, 1, 2);
		resultScene.setCell(0, 1, nameColumn, 4, 2);
		resultScene.setCell(0, 2, deltaColumn, 1, 2);
		resultScene.setCell(0, 3, scoreColumn, 1, 2);
		boxImage = Sprite.load("/champbox.png");
		// Without the box image, fall back to a plain frame of a fitting size.
		if (boxImage.frames[0] == null) {
			// For the fallback frame the scaled value is raised to three default-font line heights
			// if smaller; for example, with a font height of 16 it is at least 48.
			int w = Device.scaleY(45);
			int minW = ScreenFrame.defaultFont.getHeight() * 3;
			if (w >= minW) {
			} else {
				w = minW;
			}

			int h = Device.scaleX(110);
			boxImage.defineFrame(0, 0, 0, h, w, 0, 0, 0, 0);
		}

		// Created once and reused for every knockout shot; setState and showResults put it into
		// the body cell.
		boardPanel = new LevelSelectScreen(this);
		boardPanel.init();
		layoutPanels();
	}

	/**
	 * Restarts at category 0 in state 1. The entrant arrays and progressLevel are left as they
	 * are; load calls this first and then overwrites the fields it reads.
	 */
	public static void resetProgress() {
		freshStart = false;
		category = 0;
		round = 0;
		shotIndex = 0;
		totalWinnings = 0;
		state = 1;
	}

	/**
	 * shotIndex goes through replayOrder, which is the identity, so shot 0 plays the first file;
	 * valid only while shotIndex is below 9.
	 */
	public static String getReplayPath() {
		return replayFiles[replayOrder[shotIndex]];
	}

	public static String getCurrentTrickDescription() {
		return getTrickDescription(replayOrder[shotIndex]);
	}

	public static String getCurrentTrickTitle() {
		int idx = replayOrder[shotIndex];
		switch (idx) {
			case 0:
				return "" + Strings.get(283) + "";
			case 1:
				return "" + Strings.get(284) + "";
			case 2:
				return "" + Strings.get(285) + "";
			case 3:
				return "" + Strings.get(286) + "";
			case 4:
				return "" + Strings.get(287) + "";
			case 5:
				return "" + Strings.get(288) + "";
			case 6:
				return "" + Strings.get(289) + "";
			case 7:
				return "" + Strings.get(290) + "";
			case 8:
				return "" + Strings.get(291) + "";
			default:
				return "";
		}
	}

	/**
	 * Only trick-shot index 0 is flagged, so this is true only for the first trick of the round.
	 */
	public static boolean isOneShotTrick() {
		return oneShotFlags[replayOrder[shotIndex]];
	}

	public static boolean isBonusCategory() {
		return bonusCategoryFlags[category];
	}

	/**
	 * setState(state) redraws the current state. That is how the state 4 set by setPenaltyLevel,
	 * or the state 3 set by load, gets its panels when the screen comes back. Because old and new
	 * state are then equal, state 3 does not rebuild its pairings.
	 */
	public final void onShow() {
		logoSet.load();
		((ScreenFrame) MainMenuScreen.instance).setBackground("/champbackgroundblue.png");
		setState(state);
		super.refreshLayout();
		super.onShow();
		ScreenFrame.slideIn(imagePanel, 20, 250, 200);
		ScreenFrame.slideIn(textContainer, 17, 400, 500);
		running = true;
	}

	/**
	 * Clears every text panel and drops the shared background, so onShow must rebuild them through
	 * setState.
	 */
	public final void onHide() {
		running = false;
		logoSet.unload();
		((ScreenFrame) MainMenuScreen.instance).background = null;
		imagePanel.clear();
		textPanel.clear();
		indexColumn.clear();
		nameColumn.clear();
		deltaColumn.clear();
		scoreColumn.clear();
		super.onHide();
	}

	public final void refreshLayout() {
		super.refreshLayout();
	}

	// Records the outcome of the player's match and shows the shot result.
	public static void setPenaltyLevel(int level) {
		state = 4;
		penaltyLevel = level;
	}

	public final void handleInput() {
		super.handleInput();
		// Each call reads the pressed keys once; the switch acts only on fire, plus back in state
		// 1.
		boolean fire = Device.isKeyPressed(32784);
		boolean back = Device.isKeyPressed(65536);
		upHeld = Device.isKeyDown(1);
		downHeld = Device.isKeyDown(8);
		switch (state) {
			case 1:
				if (fire) {
					setState(2);
				} else if (back) {
					exitToMenu();
				}
				break;
			case 2:
				if (fire) {
					setState(3);
				}
				break;
			case 3:
				if (fire) {
					// Trick shots go straight to the game; other rounds first show the match
					// announcement of state 11.
					if (isTrickShot()) {
						showShot();
					} else {
						setState(11);
					}
				}
				break;
			case 4:
				if (fire) {
					if (isTrickShot()) {
						// Same path as advanceShot, kept here for trick rounds: continue to the
						// next shot, end the round, or drop to state 9.
						if (canContinue()) {
							if (shotIndex == getShotCount() - 1) {
								if (round < roundCounts[category] - 1) {
									setState(7);
								} else {
									advanceRound();
								}
							} else {
								shotIndex++;
								setState(3);
							}
						} else {
							setState(9);
						}
					} else {
						setState(5);
					}
				}
				break;
			case 5:
				if (fire) {
					// The first fire while typing jumps ahead: textIndex becomes length - 1 and
					// the timer 100, so the next typeText draws all but the final newline and sets
					// textIndex to the full length. The next fire then moves on.
					if (textIndex == fullText.length()) {
						if (isNormalShot()) {
							setState(6);
						} else {
							advanceShot();
						}
					} else {
						textIndex = fullText.length() - 1;
						textTimer = 100;
						typeText();
					}
				}
				break;
			case 6:
				if (fire) {
					advanceShot();
				}
				break;
			case 7:
				if (fire) {
					advanceRound();
				}
				break;
			case 8:
				if (fire) {
					// The championship counts as won in a trick round, or when the player is first
					// after the final sort; otherwise state 9 follows.
					if (isTrickShot() || indexOfBall(0) == 0) {
						if (category == 0 && progressLevel == 2) {
							setState(10);
						} else {
							exitToMenu();
						}
					} else {
						setState(9);
					}
				}
				break;
			case 9:
				if (fire) {
					exitToMenu();
				}
				break;
			case 10:
				if (fire) {
					// Like exitToMenu, drops the saved slot, but shows the credits text instead of
					// the menu.
					GameApp.deleteRecord(MainMenuScreen.storeSlot);
					shotActive = false;
					GameApp.showTextScreen(MainMenuScreen.creditsText);
				}
				break;
			case 11:
				if (fire) {
					showShot();
				}
				break;
		}

		// Runs after the switch on every frame in state 5, so the results keep typing and
		// scrolling without input.
		if (state == 5) {
			typeText();
		}
	}

	public final void paint(Graphics g) {
		// Skips drawing between construction and the end of onShow, and after onHide.
		if (!running)
			return;
		Painter.fillRect(g, 0, bounds.x, bounds.y, bounds.width, bounds.height);
		super.paint(g);
	}

	// A league round with a shot count of -1 plays one shot per opponent:
	// entrants - 1 shots, or one more when the number of entrants is odd.
	private int getShotCount() {
		// For example, category 1 round 0 has 8 entrants and a count of -1, giving 7 shots; 7
		// entrants would also give 7 shots, one of them a bye for each entrant.
		if (isNormalShot()) {
			return shotCounts[category][round] == -1
					? (ballCounts[category][round] % 2 == 0 ? ballCounts[category][round] - 1
							: ballCounts[category][round])
					: shotCounts[category][round];
		}
		return shotCounts[category][round];
	}

	private static void exitToMenu() {
		// Removes the saved championship, so an abandoned or lost run cannot be resumed.
		GameApp.deleteRecord(MainMenuScreen.storeSlot);
		shotActive = false;
		GameApp.returnToMenu();
	}

	/**
	 * Passes if isShotWinnable holds: the last round then leads to state 8 and an earlier one to
	 * the intro of the next round; failing leads to state 9.
	 */
	private void advanceRound() {
		if (isShotWinnable()) {
			if (round == roundCounts[category] - 1) {
				setState(8);
			} else {
				round++;
				setState(2);
			}
		} else {
			setState(9);
		}
	}

	/**
	 * After a non-trick shot: a knocked-out player leads to state 9, the last shot ends the round
	 * through state 7 or advanceRound, and any other shot moves to the next shot's preview.
	 */
	private void advanceShot() {
		if (canContinue()) {
			if (shotIndex == getShotCount() - 1) {
				if (round < roundCounts[category] - 1) {
					setState(7);
				} else {
					advanceRound();
				}
			} else {
				shotIndex++;
				setState(3);
			}
		} else {
			setState(9);
		}
	}

	private void setState(int newState) {
		// oldState lets state 3 tell a fresh entry from a redraw.
		int oldState = state;
		state = newState;
		switch (state) {
			case 0:
				break;
			case 1:
				String title = getCategoryName(category);
				String text = "";
				switch (category) {
					case 0:
						text = "" + Strings.get(343) + "";
						break;
					case 1:
						text = "" + Strings.get(344) + "";
						break;
					case 2:
						text = "" + Strings.get(345) + "";
						break;
					case 3:
						text = "" + Strings.get(346) + "";
				}

				showMessage(title, text, 3);
				// The category intro always restarts the round count.
				round = 0;
				break;
			case 2:
				// prepareShot uses round only and must run before shotIndex is reset, since it
				// also sizes shotHistory for the new round.
				if (!isTrickShot()) {
					prepareShot();
				}

				int form = shotTypes[category][round];
				String message = "" + Strings.get(293) + " " + (round + 1);
				String description = "";
				switch (form) {
					case 0:
						description = "" + Strings.get(335) + "";
						break;
					case 1:
						description = "" + Strings.get(336) + "";
						break;
					case 2:
						description = "" + Strings.get(337) + "";
						break;
					case 3:
						description = "" + Strings.get(338) + "";
				}

				showMessage(message, description, 2);
				shotIndex = 0;
				break;
			case 3:
				if (isTrickShot()) {
					imagePanel.clear();
					imagePanel.append(ScreenFrame.titleFont, getShotLabel());
					textPanel.clear();
					int trick = replayOrder[shotIndex];
					textPanel.append(ScreenFrame.titleFont, getTrickDescription(trick) + "\n\n");
					// The figure 5 is a fixed part of the trick preview text, not taken from any
					// table.
					textPanel.append(ScreenFrame.bodyFont, "" + Strings.get(327) + ": 5\n");
					textPanel.append(ScreenFrame.bodyFont, "" + Strings.get(320) + ": "
							+ prizeValues[category][round][shotIndex] + "\n");
					layoutPanels();
					refreshLayout();
					((ScreenFrame) MainMenuScreen.instance).softKeyMode = 2;
				} else {
					// Pairings are built only on a fresh entry; a redraw through onShow or after
					// load keeps the saved currentPairs. trimBallList first drops the knockout
					// losers of the last shot.
					if (oldState != 3) {
						trimBallList();
						if (isNormalShot()) {
							buildRoundRobinPairs();
						} else {
							buildPairsFromList();
						}
					}

					imagePanel.clear();
					imagePanel.appendImage(logoImage, category);
					imagePanel.append(ScreenFrame.titleFont, "\n" + getShotLabel());
					imagePanel.layout();
					imagePanel.frame.height = imagePanel.contentFrame.height;
					setCell(0, 0, imagePanel, 1, 0);
					// Several pairs in a league show the pairings list; knockout shots and a
					// single final pair show the board.
					if (currentPairs.length > 1) {
						PairingsView pairingsView = new PairingsView(this);
						pairingsView.init();
						textPanel.clear();
						if (isNormalShot()) {
							setCell(1, 0, pairingsView, 1, 0);
						} else {
							setCell(1, 0, boardPanel, 1, 0);
						}
					} else {
						setCell(1, 0, boardPanel, 1, 0);
					}

					refreshLayout();
					((ScreenFrame) MainMenuScreen.instance).softKeyMode = 2;
				}

				// Saving on every shot preview is what lets load resume at state 3.
				GameApp.saveProgress();
				break;
			case 4:
				if (isTrickShot()) {
					imagePanel.clear();
					imagePanel.append(ScreenFrame.titleFont, getShotLabel());
					textPanel.clear();
					textPanel.append(ScreenFrame.bodyFont,
							"" + Strings.get(312) + ": $" + totalWinnings + "\n");
					textPanel.append(ScreenFrame.bodyFont,
							"" + Strings.get(319) + ": " + BallSet.multiplier + "\n");
					textPanel.append(ScreenFrame.bodyFont,
							"" + Strings.get(320) + ": $"
									+ prizeValues[category][round][shotIndex] + "\n");
					// Trick prize is the table prize times BallSet.multiplier; for example, 3000
					// at a multiplier of 2 adds 6000.
					int prize = prizeValues[category][round][shotIndex] * BallSet.multiplier;
					textPanel.append(ScreenFrame.bodyFont,
							"" + Strings.get(321) + ": $" + prize + "\n\n");
					totalWinnings += prize;
					textPanel.append(ScreenFrame.bodyFont,
							"" + Strings.get(318) + ": $" + totalWinnings + "\n");
					layoutPanels();
					refreshLayout();
					((ScreenFrame) MainMenuScreen.instance).softKeyMode = 2;
				} else {
					imagePanel.clear();
					imagePanel.appendImage(logoImage, category);
					imagePanel.append(ScreenFrame.titleFont, "\n" + getShotLabel());
					// Game difference of the player's match. Only a positive difference earns a
					// bonus; for example, a prize of 1000 and a 3:1 result give a bonus of 2000,
					// added to BallSet.scores[0].
					int diff = PoolGame.wins[0] - PoolGame.wins[1];
					int diffShown = diff < 0 ? 0 : diff;

					textPanel.clear();
					textPanel.append(ScreenFrame.bodyFont,
							"" + Strings.get(312) + ": $" + totalWinnings + "\n");
					textPanel.append(ScreenFrame.bodyFont,
							"" + Strings.get(313) + ": $" + BallSet.scores[0] + "\n");
					textPanel.append(ScreenFrame.bodyFont,
							"" + Strings.get(314) + ": " + diff + "\n("
									+ Strings.get(333) + ": " + PoolGame.wins[0] + " "
									+ Strings.get(334) + ": " + PoolGame.wins[1] + ")\n");
					textPanel.append(ScreenFrame.bodyFont,
							"" + Strings.get(315) + ": $"
									+ prizeValues[category][round][shotIndex] + "\n");
					int bonus = prizeValues[category][round][shotIndex] * diffShown;
					textPanel.append(ScreenFrame.bodyFont,
							"" + Strings.get(321) + ": $" + bonus + "\n\n");
					int totalGain = BallSet.scores[0] + bonus;
					textPanel.append(ScreenFrame.bodyFont,
							"" + Strings.get(317) + ": $" + totalGain + "\n\n");
					totalWinnings += totalGain;
					textPanel.append(ScreenFrame.bodyFont,
							"" + Strings.get(318) + ": $" + totalWinnings + "\n");
					layoutPanels();
					refreshLayout();
					((ScreenFrame) MainMenuScreen.instance).softKeyMode = 2;
				}
				break;
			case 5:
				// Order matters: the simulation fills pairResults and the standings, the sort
				// reorders them, and showResults reads pairResults and ballIds.
				simulateRound();
				arrangeBalls();

				showResults();
				break;
			case 6:
				showScoreTable();
				break;
			case 7:
				if (!isTrickShot()) {
					// Sorts the league standings so showChallenge can list the first trickCounts
					// entrants as qualifiers.
					arrangeBalls();
				}

				showChallenge();
				break;
			case 8:
				imagePanel.clear();
				if (!isTrickShot()) {
					imagePanel.appendImage(logoImage, category);
				}

				imagePanel.append(ScreenFrame.titleFont,
						"\n" + Strings.get(297) + "");
				textPanel.clear();
				textPanel.append(ScreenFrame.bodyFont,
						"" + Strings.get(305) + ":\n");
				textPanel.append(ScreenFrame.titleFont,
						getCategoryName(category) + "\n\n");
				textPanel.append(ScreenFrame.bodyFont,
						"" + Strings.get(324) + ": $" + bonusPrizes[category][round] + "\n");
				// The final bonus goes into totalWinnings before updateBonusText checks the high
				// scores.
				totalWinnings += bonusPrizes[category][round];
				textPanel.append(ScreenFrame.bodyFont,
						"" + Strings.get(317) + ": $" + totalWinnings + "\n\n");
				updateBonusText();
				textPanel.append(ScreenFrame.bodyFont, bonusMessage);
				if (!isTrickShot()) {
					// updateCupProgress decides whether the next level is newly unlocked; the
					// unlock text is shown only if it returns true.
					if (progressLevel < 2) {
						if (MainMenuScreen.updateCupProgress(1, progressLevel + 1)) {
							textPanel.append(ScreenFrame.bodyFont,
									"" + Strings.get(306) + ":\n");
							textPanel.append(ScreenFrame.bodyFont,
									"\n" + MainMenuScreen.difficultyNames[progressLevel + 1]);
						}
					}
				}

				layoutPanels();
				refreshLayout();
				((ScreenFrame) MainMenuScreen.instance).softKeyMode = 2;
				break;
			case 9:
				imagePanel.clear();
				if (!isTrickShot()) {
					imagePanel.appendImage(logoImage, category);
				}

				imagePanel.append(ScreenFrame.titleFont,
						"\n" + Strings.get(295) + "");
				textPanel.clear();
				// The high-score check runs on the knocked-out path too, with the winnings reached
				// so far.
				updateBonusText();
				textPanel.append(ScreenFrame.bodyFont,
						"\n\n" + Strings.get(296) + "\n\n");
				textPanel.append(ScreenFrame.bodyFont, bonusMessage);
				layoutPanels();
				refreshLayout();
				((ScreenFrame) MainMenuScreen.instance).softKeyMode = 2;
				break;
			case 10:
				imagePanel.clear();
				if (!isTrickShot()) {
					imagePanel.appendImage(logoImage, category);
				}

				imagePanel.append(ScreenFrame.titleFont,
						"\n" + Strings.get(294) + "");
				textPanel.clear();
				textPanel.append(ScreenFrame.bodyFont,
						"\n\n" + Strings.get(298) + "\n\n");
				layoutPanels();
				refreshLayout();
				((ScreenFrame) MainMenuScreen.instance).softKeyMode = 2;
				break;
			case 11:
				// Announces the player's match; the next fire starts it through showShot.
				showMessage(getShotLabel(), "" + Strings.get(332) + "", 2);
				break;
		}

	}

	private String getShotLabel() {
		// League and trick shots show "n/total". Knockout shots use fixed labels for the last and
		// second-to-last shot; for example, with 6 shots, shot 6 and shot 5 get their own labels
		// and shots 1 to 4 show a plain number.
		int last = getShotCount() - 1;
		if (isNormalShot() || isTrickShot()) {
			shotLabel = "" + Strings.get(292) + " " + (shotIndex + 1) + "/"
					+ getShotCount() + "";
		} else if (shotIndex == last) {
			shotLabel = "" + Strings.get(113) + "";
		} else if (shotIndex == last - 1) {
			shotLabel = "" + Strings.get(112) + "";
		} else {
			shotLabel = "" + Strings.get(292) + " " + (shotIndex + 1) + "";
		}

		return shotLabel;
	}

	/**
	 * Sizes the header to its content, then puts the header and the scrolling text into the two
	 * grid rows.
	 */
	private void layoutPanels() {
		imagePanel.layout();
		imagePanel.frame.height = imagePanel.contentFrame.height;
		textPanel.style = 3;
		// In state 5 the scroll area is made shorter by Device.scaleY(64).
		if (state == 5) {
			textContainer.area.height -= Device.scaleY(64);
		}

		textContainer.arrange();
		setCell(0, 0, imagePanel, 1, 0);
		setCell(1, 0, textContainer, 1, 0);
	}

	/**
	 * The logo is added only when category has a frame in logoImage. The last argument goes
	 * straight to softKeyMode.
	 */
	private void showMessage(String title, String body, int dismissScreenId) {
		imagePanel.clear();
		imagePanel.append(ScreenFrame.titleFont, title);
		textPanel.clear();
		if (category >= 0 && category < logoImage.frameCount) {
			textPanel.appendImage(logoImage, category);
			textPanel.append(ScreenFrame.bodyFont, "\n\n");
		}

		textPanel.append(ScreenFrame.bodyFont, body);
		layoutPanels();
		super.refreshLayout();
		((ScreenFrame) MainMenuScreen.instance).softKeyMode = dismissScreenId;
	}

	/**
	 * Linear search of the current round; returns -1 when the id has been dropped, which
	 * isShotWinnable treats as not qualified.
	 */
	private static int indexOfBall(int ballId) {
		for (int i = 0; i < ballIds.length; i++) {
			if (ballIds[i] == ballId) {
				return i;
			}
		}

		return -1;
	}

	// Sets how many entrants to draw from each side, limited to the balls still free.
	private void setupBallPool(int[] counts, boolean resetExisting) {
		if (resetExisting) {
			usedBallMask = 0L;
		}

		// For example, counts {2, 1} with only one free ball left on side 0 give sideCounts {1,
		// 1}.
		for (int i = 0; i < 2; i++) {
			sideCounts[i] = counts[i];
			int c0 = 0;
			int start = BallTables.sideFirst[i];
			int end = BallTables.sideLast[i];

			for (int b = start; b <= end; b++) {
				// The bit test relies on every ball id between sideFirst and sideLast being below
				// 64.
				if ((usedBallMask & 1L << b) == 0L) {
					c0++;
				}
			}
			if (c0 < sideCounts[i])
				sideCounts[i] = c0;
		}
	}

	/**
	 * Starts at a random side and falls back to the other one when it has no draws left; returns
	 * -1 only when both are used up.
	 */
	private static int pickSide() {
		int r = BallSet.randomInt(0, 1);

		for (int i = 0; i < 2; i++) {
			int s = (r + i) % 2;
			if (sideCounts[s] > 0) {
				sideCounts[s]--;
				return s;
			}
		}

		return -1;
	}

	/**
	 * Walks the side's id range cyclically from a random offset; for example, ids 10 to 19 with
	 * offset 7 try 17, 18, 19, 10, 11 and so on. The first free id is marked used and returned.
	 */
	private static int pickUnusedBall(int side) {
		int minBall = BallTables.sideFirst[side];
		int maxBall = BallTables.sideLast[side];
		int range = maxBall - minBall;
		int offset = BallSet.randomInt(0, range);

		// Every slot from sideFirst to sideLast is tried. When every tried ball is used, 1 comes
		// back without marking it.
		for (int i = 0; i <= range; i++) {
			int ball = (offset + i) % (range + 1) + minBall;
			if ((usedBallMask & 1L << ball) == 0L) {
				usedBallMask |= 1L << ball;
			} else {
				continue;
			}
			return ball;
		}

		return 1;
	}

	/**
	 * Formats 0 and 1 are league rounds; any other format except 3 is a knockout.
	 */
	private static boolean isNormalShot() {
		return shotTypes[category][round] == 0 || shotTypes[category][round] == 1;
	}

	private static boolean isTrickShot() {
		return shotTypes[category][round] == 3;
	}

	/**
	 * Builds the entrant list of a round. Round 0 fixes the player at slot 0 and draws the rest,
	 * keeping a copy in startBalls for league pairings. Later rounds keep the first trickCounts
	 * entrants of the sorted previous list and draw fresh entrants only when the round is larger;
	 * for example, category 1 round 1 takes the top 4 of 8.
	 */
	private void prepareShot() {
		int newCount = ballCounts[category][round];
		int[] newList = new int[newCount];
		if (round == 0) {
			startBalls = new int[newCount];
			setupBallPool(initialBallSeeds[category][round], true);
			newList[0] = 0;

			startBalls[0] = 0;

			for (int i = 1; i < newCount; i++) {
				newList[i] = pickUnusedBall(pickSide());
				startBalls[i] = newList[i];
			}
		} else {
			int prevCount = trickCounts[category][round - 1];
			if (newCount > prevCount) {
				for (int i = 0; i < prevCount; i++) {
					newList[i] = ballIds[i];
				}

				// false keeps the used mask, so entrants still in the championship are not drawn
				// again.
				setupBallPool(initialBallSeeds[category][round], false);

				for (int i = prevCount; i < newCount; i++) {
					newList[i] = pickUnusedBall(pickSide());
				}
			} else {
				for (int i = 0; i < newCount; i++) {
					newList[i] = ballIds[i];
				}
			}
		}

		ballIds = newList;
		ballStates = new int[newCount];
		if (isNormalShot()) {
			ballTotals = new int[newCount];
			// Indexed by ball id, not by position, hence the fixed size of 64.
			playedMasks = new long[64];
			return;
		}

		playedMasks = (long[]) null;
		ballTotals = (int[]) null;
		int shotTotal = shotCounts[category][round];
		shotHistory = new int[shotTotal][][];

		for (int i = 0; i < shotTotal; i++) {
			// The field halves each shot; for example, 64 entrants give 32, 16, 8, 4, 2 and 1
			// pairs over six shots.
			int pairCount = ballCounts[category][round] >> i + 1;
			shotHistory[i] = new int[pairCount][2];
		}

	}

	/**
	 * Keeps the first entrants >> shotIndex ids, which after arrangeBalls are the winners of the
	 * previous shot; for example, 64 entrants at shot 2 leave 16. League rounds and the first shot
	 * keep everything.
	 */
	private void trimBallList() {
		if (isNormalShot()) {
			return;
		}

		if (shotIndex == 0) {
			return;
		}

		int newCount = ballCounts[category][round] >> shotIndex;
		int[] newList = new int[newCount];

		for (int i = 0; i < newCount; i++) {
			newList[i] = ballIds[i];
		}

		ballIds = newList;
		ballStates = new int[newCount];
	}

	private void arrangeBalls() {
		if (isNormalShot()) {
			// Shell sort of the standings by points, then by game difference,
			// moving the entrant ids along.
			int[] key = ballStates;
			int[] values1 = ballTotals;
			int[] values2 = ballIds;
			// ascending stays 0, so the order is descending by points, ties broken by the larger
			// game difference.
			int ascending = 0;

			for (int n = key.length / 2; n > 0; n /= 2) {
				for (int i = 0; i < n; i++) {
					for (int j = i + n; j < key.length; j += n) {
						for (int k = j; k >= n; k -= n) {
							int prev = k - n;
							if ((ascending != 0 || key[k] <= key[prev]) && (ascending == 0 || key[k] >= key[prev])
									&& (ascending != 0 || values1 == null || key[k] != key[prev]
											|| values1[k] <= values1[prev])
									&& (ascending == 0 || values1 == null || key[k] != key[prev]
											|| values1[k] >= values1[prev])) {
								break;
							}

							int v = key[k];
							key[k] = key[prev];
							key[prev] = v;
							if (values2 != null) {
								int v2 = values2[k];
								values2[k] = values2[prev];
								values2[prev] = v2;
							}

							if (values1 != null) {
								int v2 = values1[k];
								values1[k] = values1[prev];
								values1[prev] = v2;
							}
						}
					}
				}
			}
		} else {
			// Knockout: winners (state 2) first, then losers (state 0), each group in its earlier
			// order. ballStates is not reordered; trimBallList recreates it for the next shot.
			int[] sorted = new int[ballIds.length];
			int pos = 0;

			int i;
			for (i = 0; i < ballIds.length; i++) {
				if (ballStates[i] == 2) {
					sorted[pos] = ballIds[i];
					pos++;
				}
			}

			for (i = 0; i < ballIds.length; i++) {
				if (ballStates[i] == 0) {
					sorted[pos] = ballIds[i];
					pos++;
				}
			}

			ballIds = sorted;
		}

	}

	// Round-robin (circle method) pairings of the first-round entrants for the current shot.
	private static void buildRoundRobinPairs() {
		// Indices point into startBalls, the first-round draw, so pairings stay stable while
		// ballIds is re-sorted. For example, with 8 entrants, shot 0 gives slots (0,7), (6,1),
		// (5,2), (4,3) and shot 1 starts with (6,7); slot 7 stays put while the others rotate.
		// With 7 entrants, slot 0 sits out on shot 0.
		int pairCount = ballIds.length / 2;
		currentPairs = new int[pairCount][2];

		boolean isOdd = ballIds.length % 2 == 1;
		int offset = shotIndex;

		for (int p = 0; p < pairCount; p++) {
			int a;
			int b;
			if (isOdd) {
				a = (offset + (ballIds.length - p - 1)) % ballIds.length;
				b = (offset + (p + 1)) % ballIds.length;
			} else if (p == 0) {
				a = 0;

				a = offset == 0 ? a : offset + 1;
				a = (ballIds.length - a) % ballIds.length;
				b = ballIds.length - 1;
			} else {
				a = ballIds.length - offset - 1;
				b = a + p;
				a -= p;
				a = (ballIds.length - 1 + a) % (ballIds.length - 1);
				b = b % (ballIds.length - 1);
			}

			int ball_a = startBalls[a];
			int ball_b = startBalls[b];
			currentPairs[p][0] = ball_a;
			currentPairs[p][1] = ball_b;
		}
	}

	/**
	 * Pairs neighbours of the current list, (0,1), (2,3) and so on, and stores the pairs as this
	 * shot's row of shotHistory for the board. The list length is taken to be even.
	 */
	private static void buildPairsFromList() {
		int pairCount = ballIds.length / 2;

		currentPairs = new int[pairCount][2];

		int opponent = 0;

		shotHistory[shotIndex] = currentPairs;

		for (int p = 0; p < ballIds.length; p += 2) {
			int ball0 = ballIds[p];
			int ball1 = ballIds[p + 1];
			currentPairs[opponent][0] = ball0;
			currentPairs[opponent][1] = ball1;
			opponent++;
		}

	}

	private void updateBonusText() {
		// Trick rounds use high-score table 2; other rounds use the category number, since 0 +
		// category binds inside the false branch of the conditional.
		int highId = isTrickShot() ? 2 : 0 + category;
		bonusMessage = "";
		if (GameApp.highScores.isHighScore(highId, totalWinnings)) {
			// The rank is shown one-based and taken before the score is inserted.
			int prevRank = GameApp.highScores.getRank(highId, totalWinnings) + 1;
			bonusMessage = bonusMessage + "" + Strings.get(302) + " $"
					+ totalWinnings + " " + Strings.get(303) + " " + prevRank
					+ "\n\n";
			GameApp.highScores.insert(highId, totalWinnings,
					BallTables.signatureBytes[0]);
		} else {
			bonusMessage = bonusMessage + "\n" + Strings.get(302) + " $"
					+ totalWinnings + " " + Strings.get(304) + ". \n\n";
		}

	}

	/**
	 * League shots build the typed result text; knockout shots show the board with the header cell
	 * defined differently. On the last shot of the round, four images are loaded and prepared if
	 * not loaded yet.
	 */
	private void showResults() {
		imagePanel.clear();
		imagePanel.appendImage(logoImage, category);
		imagePanel.append(ScreenFrame.titleFont, "\n" + getShotLabel());
		textPanel.clear();
		if (isNormalShot()) {
			fullText = "\n\n" + Strings.get(307) + "...\n\n";
			textIndex = 0;
			textTimer = 0;

			for (int i = 0; i < currentPairs.length; i++) {
				int[] p = currentPairs[i];
				int[] r = pairResults[i];
				// A draw puts the first side of the pair first; w and l always name different
				// entrants.
				String w = r[0] >= r[1]
						? BallTables.ballNames[p[0]]
						: BallTables.ballNames[p[1]];
				String l = r[0] < r[1]
						? BallTables.ballNames[p[0]]
						: BallTables.ballNames[p[1]];
				int wScore = r[0] >= r[1] ? r[0] : r[1];
				int lScore = r[0] < r[1] ? r[0] : r[1];
				String drawWord = r[0] == r[1] ? "" + Strings.get(309) + "" : "" + Strings.get(308) + "";
				fullText = fullText + w + " " + drawWord + " " + wScore + ":" + lScore + " \n     "
						+ Strings.get(310) + " " + l + "\n\n";
			}

			fullText = fullText + "\n" + Strings.get(311) + ".\n";
			// The whole text is upper-cased after it is built, including the localized words.
			fullText = fullText.toUpperCase();
			layoutPanels();
			textPanel.style = 0;
		} else {
			setCell(0, 0, imagePanel, -1, 0);
			setCell(1, 0, boardPanel, 1, 0);
		}

		refreshLayout();
		((ScreenFrame) MainMenuScreen.instance).softKeyMode = 2;
		if (shotIndex == shotCounts[category][round] - 1) {
			if (blackCircleImage == null) {
				blackCircleImage = Sprite.load("/blackcircle.png");
			}

			if (blackCircleImage != null) {
				blackCircleImage.prepare();
			}

			if (wonImage == null) {
				wonImage = Sprite.load("/poolwon.png");
			}

			if (wonImage != null) {
				wonImage.prepare();
			}

			if (ppTileImage == null) {
				ppTileImage = Sprite.load("/pptile.png");
			}

			if (ppTileImage != null) {
				ppTileImage.prepare();
			}

			if (vegTileImage == null) {
				vegTileImage = Sprite.load("/vegtile.png");
			}

			if (vegTileImage != null) {
				vegTileImage.prepare();
			}
		}

	}

	// Reveals the results text one character at a time with a blinking
	// cursor and keeps the end of it scrolled into view.
	private void typeText() {
		textTimer += Application.frameTime;
		if (textIndex < fullText.length() && textTimer > 50) {
			int oldY = textPanel.scrollPos;
			// Each character costs 50 from the timer and a newline 200, so line breaks pause four
			// times as long as letters.
			int add = fullText.charAt(textIndex) == '\n' ? -200 : -50;
			textTimer += add;
			textPanel.clear();
			textPanel.append(ScreenFrame.monoFont, fullText.substring(0, textIndex++));
			if (cursorVisible) {
				textPanel.append(ScreenFrame.monoFont, "_");
			}

			// The cursor is drawn on every other character, which makes it blink while typing.
			cursorVisible = !cursorVisible;
			textPanel.layout();
			textPanel.scrollPos = oldY;
		}

		if (textTimer >= 2000 && textIndex >= fullText.length()) {
		} else {
			// Keeps scrolling toward the end while typing goes on and until 2000 more timer units
			// have passed after it ends, but only when the content is taller than the panel.
			if (textPanel.contentFrame.height > textPanel.frame.height - textPanel.margin) {
				textPanel.scroll(-Application.frameTicks << 5);
			}
		}

	}

	private void showChallenge() {
		imagePanel.clear();
		imagePanel.appendImage(logoImage, category);
		textPanel.clear();
		// The qualifier bonus is paid only when the player is among the qualifiers; the list of
		// qualifiers is shown either way.
		boolean won = isShotWinnable();
		if (won) {
			imagePanel.append(ScreenFrame.titleFont,
					"\n" + Strings.get(322) + "");
			textPanel.append(ScreenFrame.bodyFont,
					"" + Strings.get(324) + ": $" + bonusPrizes[category][round] + "\n");
			totalWinnings += bonusPrizes[category][round];
			textPanel.append(ScreenFrame.bodyFont,
					"" + Strings.get(317) + ": $" + totalWinnings + "\n\n");
		} else {
			imagePanel.append(ScreenFrame.titleFont,
					"\n" + Strings.get(323) + "");
		}

		int num = trickCounts[category][round];
		textPanel.append(ScreenFrame.bodyFont,
				"" + Strings.get(325) + " " + num + " " + Strings.get(326) + ": \n\n ");

		for (int i = 0; i < num; i++) {
			textPanel.append(ScreenFrame.bodyFont, "" + BallTables.ballNames[ballIds[i]] + "\n");
		}

		layoutPanels();
		refreshLayout();
		((ScreenFrame) MainMenuScreen.instance).softKeyMode = 2;
	}

	// Plays out the computer matches of the current shot, takes the player's
	// result from the last game and updates the standings.
	private void simulateRound() {
		pairResults = new int[currentPairs.length][2];
		int num = simulationSteps[category][round][shotIndex];
		// Majority of the match length; for example, 5 games need 3 wins. With 2 games it is 2, so
		// a league match can end 1:1.
		int thresh = num / 2 + 1;

		for (int i = 0; i < currentPairs.length; i++) {
			int[] pair = currentPairs[i];
			int[] result = pairResults[i];
			if (playedMasks != null) {
				playedMasks[pair[0]] |= 1L << pair[1];
				playedMasks[pair[1]] |= 1L << pair[0];
			}

			if (pair[0] != 0 && pair[1] != 0) {
				int skill0 = BallTables.getSkill(pair[0], 4, 0);
				int skill1 = BallTables.getSkill(pair[1], 4, 0);

				for (int k = 0; k < num; k++) {
					int wins0 = 0;
					int wins1 = 0;

					// Seven frames per game; a frame goes to the higher random roll up to each
					// side's skill, and ties go to side 0. Seven is odd, so each game has a
					// winner.
					for (int j = 0; j < 7; j++) {
						if (BallSet.randomInt(0, skill0) >= BallSet.randomInt(0, skill1)) {
							wins0++;
						} else {
							wins1++;
						}
					}

					if (wins0 > wins1) {
						result[0]++;
					} else if (wins1 > wins0) {
						result[1]++;
					}

					if (result[0] >= thresh || result[1] >= thresh) {
						break;
					}
				}
			} else {
				// The player's match takes PoolGame.wins, turned to match the pair's order.
				result[0] = 0 == pair[0] ? PoolGame.wins[0] : PoolGame.wins[1];
				result[1] = 0 == pair[0] ? PoolGame.wins[1] : PoolGame.wins[0];
			}

			// Looked up after the simulation; both ids must be in ballIds for the standings to
			// update.
			int id0 = indexOfBall(pair[0]);
			int id1 = indexOfBall(pair[1]);
			// League rounds add the game difference and win or draw points; knockout rounds mark
			// the winner with 2 and the loser with 0, which arrangeBalls relies on.
			if (isNormalShot()) {
				ballTotals[id0] += result[0] - result[1];
				ballTotals[id1] += result[1] - result[0];
				if (result[0] > result[1]) {
					ballStates[id0] += winPoints[category];
				} else if (result[0] < result[1]) {
					ballStates[id1] += winPoints[category];
				} else {
					ballStates[id1] += drawPoints[category];
					ballStates[id0] += drawPoints[category];
				}
			} else if (result[0] > result[1]) {
				ballStates[id0] = 2;
				ballStates[id1] = 0;
			} else {
				ballStates[id0] = 0;
				ballStates[id1] = 2;
			}
		}

	}

	/**
	 * Rows follow ballIds, which is sorted just before this. It reads ballTotals, so it serves
	 * only league rounds.
	 */
	private void showScoreTable() {
		textPanel.clear();
		imagePanel.clear();
		imagePanel.appendImage(logoImage, category);
		imagePanel.append(ScreenFrame.titleFont, "\n" + Strings.get(299) + "");
		imagePanel.layout();
		setCell(0, 0, imagePanel, 1, 0);
		indexColumn.clear();
		nameColumn.clear();
		scoreColumn.clear();
		deltaColumn.clear();
		indexColumn.append(ScreenFrame.bodyFont,
				"" + Strings.get(328) + "\n");
		nameColumn.append(ScreenFrame.bodyFont,
				"" + Strings.get(329) + "\n");
		deltaColumn.append(ScreenFrame.bodyFont,
				"" + Strings.get(330) + "\n");
		scoreColumn.append(ScreenFrame.bodyFont,
				"" + Strings.get(331) + "\n");

		for (int i = 0; i < ballIds.length; i++) {
			int id = ballIds[i];
			scoreColumn.append(ScreenFrame.bodyFont, "" + ballStates[i] + "\n");
			deltaColumn.append(ScreenFrame.bodyFont,
					"" + (ballTotals[i] > 0 ? "+" : "") + ballTotals[i] + "\n");
			nameColumn.append(ScreenFrame.monoFont, "" + BallTables.ballNames[id] + "\n");
			indexColumn.append(ScreenFrame.bodyFont, "" + (i + 1) + "\n");
		}

		setCell(1, 0, resultScene, 1, 0);
		refreshLayout();
		resultScene.refreshLayout();
		((ScreenFrame) MainMenuScreen.instance).softKeyMode = 2;
	}

	private boolean canContinue() {
		// Only a knockout shot with a non-zero penaltyLevel stops the run; league rounds always
		// continue.
		return !isNormalShot() && penaltyLevel != 0 ? false : true;
	}

	private boolean isShotWinnable() {
		if (isTrickShot()) {
			return true;
		}

		// The player must rank inside the qualifying count, or first in the final round. For
		// example, 4 qualifiers accept index 3 but not 4. This relies on ballIds having been
		// sorted.
		int rounds = roundCounts[category];
		int winThreshold = 1;
		int r8count = indexOfBall(0);
		if (round < rounds - 1) {
			winThreshold = trickCounts[category][round];
		}

		if (r8count < winThreshold) {
			return true;
		}

		return false;
	}

	private void showShot() {
		if (isTrickShot()) {
			// Trick mode plays the current replay; the replay file comes from getReplayPath.
			BallSet.mode = 3;
			PoolGame.showingResult = true;
			GameApp.gameScreen.reset();
			PoolGame.lastResult = stageTypes[category];
			BallSet.aiLevel = 0;
			BallSet.turnOwner = 1;
			shotActive = true;
			GameScreen.reloadTrickShot(PoolGame.lastResult);
			PoolGame.updateNames();
			System.out.println("77777");
			PoolGame.updateScoreLabels();
			GameApp.setScreen(2);
		} else {
			// Find the player's opponent in the current pairings.
			int opp = -1;
			int[][] pairs = currentPairs;
			int count = pairs.length;
			int i = 0;

			while (i < count) {
				int[] pair = pairs[i];
				if (pair[0] == 0) {
					opp = pair[1];
					break;
				}

				if (pair[1] == 0) {
					opp = pair[0];
					break;
				}

				++i;
			}

			// When the player has no pair in this shot, the shot goes straight to the simulated
			// results.
			if (opp == -1) {
				setState(5);
			} else {
				shotActive = true;
				BallSet.mode = 0;
				PoolGame.showingResult = true;
				PoolGame.lastResult = stageTypes[category];
				// The match length of this shot goes to the game screen; the opponent id is added
				// twice before the game starts.
				GameScreen.initRound(simulationSteps[category][round][shotIndex]);
				GameApp.gameScreen.reset();
				PoolGame.clearRow(1);
				BallSet.addBall(opp);
				BallSet.addBall(opp);
				BallSet.aiLevel = 0;
				BallSet.turnOwner = 1;
				GameScreen.reloadTrickShot(PoolGame.lastResult);
				PoolGame.updateNames();
				System.out.println("88888");
				PoolGame.updateScoreLabels();
				GameApp.setScreen(2);
			}
		}
	}

	/**
	 * Reads fields in exactly the order save writes them. category and round must come before
	 * isTrickShot is used. A saved game in progress is handed to the game screen; otherwise the
	 * screen resumes at the shot preview. On a read error, the fields read so far stay set.
	 */
	public static void load(DataInputStream in) {
		resetProgress();

		try {
			shotActive = in.readBoolean();
			BallSet.levelSeed = progressLevel = in.readInt();
			category = in.readInt();
			round = in.readInt();
			shotIndex = in.readInt();
			totalWinnings = in.readInt();

			int size1;
			if (!isTrickShot()) {
				int size = in.readInt();
				ballIds = new int[size];
				ballStates = new int[size];

				for (size1 = 0; size1 < size; size1++) {
					ballIds[size1] = in.readInt();
					ballStates[size1] = in.readInt();
				}

				// A length of 0 restores null, matching what save writes for a null array;
				// currentPairs is always allocated, even with 0 pairs.
				size1 = in.readInt();
				if (size1 > 0) {
					playedMasks = new long[size1];

					for (int i = 0; i < size1; i++) {
						playedMasks[i] = in.readLong();
					}
				} else {
					playedMasks = (long[]) null;
				}

				size1 = in.readInt();
				if (size1 > 0) {
					ballTotals = new int[size1];

					for (int i = 0; i < size1; i++) {
						ballTotals[i] = in.readInt();
					}
				} else {
					ballTotals = (int[]) null;
				}

				size1 = in.readInt();
				if (size1 > 0) {
					startBalls = new int[size1];

					for (int i = 0; i < size1; i++) {
						startBalls[i] = in.readInt();
					}
				} else {
					startBalls = (int[]) null;
				}

				size1 = in.readInt();
				currentPairs = new int[size1][2];

				for (int i = 0; i < size1; i++) {
					currentPairs[i][0] = in.readInt();
					currentPairs[i][1] = in.readInt();
				}

				int shotCount = in.readInt();
				shotHistory = new int[shotCount][][];

				for (int i = 0; i < shotCount; i++) {
					size1 = in.readInt();
					shotHistory[i] = new int[size1][2];

					for (int j = 0; j < size1; j++) {
						shotHistory[i][j][0] = in.readInt();
						shotHistory[i][j][1] = in.readInt();
					}
				}
			} else {
				System.out.println("Here, uh oh, because we are in trick shot mode, fine!");
				ballIds = null;
				ballStates = null;
				ballTotals = null;
				playedMasks = (long[]) null;
				currentPairs = (int[][]) null;
			}

			boolean b = in.readBoolean();
			if (b) {
				GameApp.gameScreen.loadState(in);
			} else {
				state = 3;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Layout: the flag, five progress ints, then, for non-trick rounds only, length-prefixed
	 * entrant ids with states, played masks, game differences, first-round draw, current pairs and
	 * shot history. A final flag says whether an unfinished game's state follows. ballStates is
	 * written with the length of ballIds.
	 */
	public static void save(DataOutputStream out) {
		try {
			out.writeBoolean(shotActive);
			out.writeInt(progressLevel);
			out.writeInt(category);
			out.writeInt(round);
			out.writeInt(shotIndex);
			out.writeInt(totalWinnings);
			if (!isTrickShot()) {
				out.writeInt(ballIds.length);

				int j;
				for (j = 0; j < ballIds.length; j++) {
					out.writeInt(ballIds[j]);
					out.writeInt(ballStates[j]);
				}

				if (playedMasks != null) {
					out.writeInt(playedMasks.length);

					for (j = 0; j < playedMasks.length; j++) {
						out.writeLong(playedMasks[j]);
					}
				} else {
					out.writeInt(0);
				}

				if (ballTotals != null) {
					out.writeInt(ballTotals.length);

					for (j = 0; j < ballTotals.length; j++) {
						out.writeInt(ballTotals[j]);
					}
				} else {
					out.writeInt(0);
				}

				if (startBalls != null) {
					out.writeInt(startBalls.length);

					for (j = 0; j < startBalls.length; j++) {
						out.writeInt(startBalls[j]);
					}
				} else {
					out.writeInt(0);
				}

				out.writeInt(currentPairs.length);

				for (j = 0; j < currentPairs.length; j++) {
					out.writeInt(currentPairs[j][0]);
					out.writeInt(currentPairs[j][1]);
				}

				out.writeInt(shotHistory.length);

				for (j = 0; j < shotHistory.length; j++) {
					out.writeInt(shotHistory[j].length);

					for (int k = 0; k < shotHistory[j].length; k++) {
						out.writeInt(shotHistory[j][k][0]);
						out.writeInt(shotHistory[j][k][1]);
					}
				}
			}

			// Only an unfinished game is saved, so after a finished match load resumes at state 3.
			if (!BallSet.finished) {
				out.writeBoolean(true);
				GameScreen.saveState(out);
			} else {
				out.writeBoolean(false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
