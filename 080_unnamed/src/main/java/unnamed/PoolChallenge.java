/*
 * Runs a multi-stage pool tournament on top of the game screen. Static tables indexed by gameType
 * and stageIndex fix the entrant counts, rounds, frames per match and payouts. A numbered state
 * field drives the flow through intro, round, result, ranking and payout screens: handleInput
 * reads keys and calls setState, which stores the new state and rebuilds the panels for it. onShow
 * re-enters the current state, so the same step is shown again after a match or a load.
 * Round-robin stages pair entrants by the circle method and knockout stages pair adjacent winners;
 * entrant 0's matches take the played table scores and all other matches are simulated with random
 * draws. saveState and loadState write and read the whole tournament record in one fixed order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One instance is the screen, but nearly all tournament data is static. It therefore outlives
 * hiding the screen and can be reached by saveState and loadState without an instance.
 */
public final class PoolChallenge extends GameScreen {
	/**
	 * Knockout bracket with one column per round, each entry a pair of entrant IDs. Column i holds
	 * stageBalls >> (i + 1) pairs. The current round's column is the same array object as
	 * matchups, so pairs written through either are seen by the bracket view.
	 */
	public static int[][][] matchRounds = null;
	public Sprite tableSprite;
	public Sprite ballSprite;
	public Sprite wonSprite;
	public Sprite tileSprite;
	public Sprite vegTileSprite = null;
	/**
	 * Horizontal offset of the scrolling tile background on the final-result screen. It advances
	 * one pixel per paint and wraps after two tile widths; scrollY wraps after three tile heights.
	 */
	public int scrollX = 0;
	public int scrollY = 0;
	/**
	 * Round-robin points per gameType: a win adds winPoints to the winner's ballStatus, and a draw
	 * adds tiePoints to both entrants.
	 */
	private static final int[] winPoints = { 2, 2, 2, 2 };
	private static final int[] tiePoints = { 1, 1, 1, 1 };
	/**
	 * Number of stages per gameType. getPlayerCount returns it, and the final stage is that value
	 * minus one.
	 */
	public static final int[] playersPerGame = { 1, 2, 2, 1 };
	public static final boolean[] rematchFlags = { false, false, true, true };
	/**
	 * Rule set per gameType, copied into BallControl.ruleSet before each played match.
	 */
	public static final int[] gameMode = { 2, 1, 2, 1 };
	public static final boolean[] specialFlags = { false, true, false, false };
	/**
	 * Per [gameType][stageIndex], only the first two values are read. They cap how many new
	 * entrants prepareStage draws from each of the two ID ranges (see initRemaining). There is no
	 * row for gameType 3, because its only stage is type 3 and prepareStage is skipped for that
	 * type.
	 */
	public static final int[][][] tableSpecs = {
			{ { 0, 64 } },
			{ { 2, 1, 1, 1, 1, 1 } },
			{ { 0, 1, 1, 1, 2, 2 }, { 7, 6, 6, 6, 6, 6 } } };
	/**
	 * Stage type per [gameType][stageIndex]. Types 0 and 1 are round-robin stages (isHumanTurn),
	 * type 3 is a replay stage (isComputerTurn), and type 2, which is neither, is a knockout.
	 */
	public static final int[][] turnTypes = { { 2 }, { 1, 2 }, { 0, 2 }, { 3 } };
	/**
	 * How many top-ranked entrants carry into the next stage; -1 marks a final stage. gameType 1
	 * keeps 4 from stage 0, which equals the 4 entrants of its stage 1, so no new entrants are
	 * drawn there.
	 */
	public static final int[][] ballCounts = { { -1 }, { 4, -1 }, { 4, -1 }, { -1 } };
	/**
	 * Entrant count per stage. In a knockout it also sets the round sizes: 64 entrants give 32,
	 * 16, 8, 4, 2 and 1 matches over six rounds.
	 */
	public static final int[][] stageBalls = { { 64 }, { 8, 4 }, { 8, 32 } };
	/**
	 * Rounds per stage. A value of -1 makes getMaxShot derive the count from the entrant number,
	 * so 8 round-robin entrants play 7 rounds. gameType 3 has 9 rounds, one per replay.
	 */
	public static final int[][] stageLimits = { { 6 }, { -1, 2 }, { 2, 5 },
			{ 9 } };
	/**
	 * Frames per match per [gameType][stageIndex][shotIndex]. simulateMatchups stops a match once
	 * one side reaches half of this plus one. startGame passes the value to
	 * BallControl.setFrameCount for the played match.
	 */
	public static final int[][][] shotSimCounts = {
			{ { 3, 3, 3, 3, 3, 3 } },
			{ { 2, 2, 2, 2, 2, 2, 2, 2 }, { 5, 7 } },
			{ { 3, 3 }, { 3, 3, 5, 7, 9 } } };
	/**
	 * Per-round payout rate. In round-robin and knockout rounds, showScoreSummary multiplies it by
	 * the winning margin. In the replay stage, showPayoutResult multiplies it by the number of
	 * tricks made.
	 */
	public static final int[][][] payouts = {
			{ { 2500, 3000, 3500, 5000, 6000, 7000 } },
			{ { 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000 }, { 5000, 7000 } },
			{ { 1000, 1000 }, { 3000, 5000, 6000, 7000, 10000 } },
			{ { 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 10000 } } };
	/**
	 * Lump sum added to bankroll when entrant 0 qualifies from a stage (showSingleResult) or when
	 * the tournament summary is built (showPayoutSummary).
	 */
	public static final int[][] prizeMoney = { { 20000 },
			{ 5000, 10000 }, { 5000, 10000 }, { 25000 } };
	/**
	 * Maps shotIndex to a replay slot. The replay accessors and showReplayInfo all index through
	 * it, so shotIndex must stay below its length of nine.
	 */
	public static final int[] replayOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	public static final String[] replayPaths = { "/trick_spin_onetwo_1.replay",
			"/trick_double_longshot_2.replay", "/trick_canon_reverse_3.replay",
			"/trick_spin_longwaydown_4.replay",
			"/trick_double_doubledouble_5.replay",
			"/trick_spin_twointofour_6.replay",
			"/trick_canon_longreverse_7.replay",
			"/trick_multicushion_eyeofneedle_8.replay",
			"/trick_canon_reverse_extrapot_9.replay" };
	/**
	 * Per replay slot, read through isReplayAutoPlay; it is aligned with replayPaths, replayTitles
	 * and replayDescriptions by index.
	 */
	public static final boolean[] replayAutoPlay = { true, false, false, false,
			false, false, false, false, false };
	public static final String[] replayTitles = {
			"" + Strings.get(291) + "",
			"" + Strings.get(292) + "",
			"" + Strings.get(293) + "",
			"" + Strings.get(294) + "",
			"" + Strings.get(295) + "",
			"" + Strings.get(296) + "",
			"" + Strings.get(297) + "",
			"" + Strings.get(298) + "",
			"" + Strings.get(299) + "" };
	public static final String[] replayDescriptions = {
			"" + Strings.get(300) + "",
			"" + Strings.get(301) + "",
			"" + Strings.get(302) + "",
			"" + Strings.get(303) + "",
			"" + Strings.get(304) + "",
			"" + Strings.get(305) + "",
			"" + Strings.get(306) + "",
			"" + Strings.get(307) + "",
			"" + Strings.get(308) + "" };
	/**
	 * True only between onShow and onHide; onPaint draws nothing at any other time.
	 */
	private static boolean running = false;
	public static boolean introShowing = true;
	public static boolean matchStarted = false;
	/**
	 * Set by selectOption. canAdvanceShot lets a knockout or replay stage continue only while this
	 * is 0.
	 */
	public static int selectedOption = 0;
	/**
	 * Tier written into Session.difficulty on load. showPayoutSummary unlocks tier gameStage + 1
	 * while it is below 2, and at tier 2 a win leads to state 10.
	 */
	public static int gameStage = 0;
	public static int gameType = 0;
	public static int stageIndex = 0;
	public static int shotIndex = 0;
	/**
	 * Current step of the flow, 0 to 11. selectOption and loadState store it without calling
	 * setState, so its screen is built later, when onShow calls setState(state).
	 */
	public static int state = 0;
	/**
	 * One bit per entrant ID already drawn in this tournament, so IDs must be below 64. It is
	 * cleared only by the stage-0 draw.
	 */
	public static long usedMask = 0L;
	/**
	 * Entrant IDs of the current stage in ranking order, with position 0 first. It is parallel to
	 * ballStatus and, in round-robin stages, to playerScores.
	 */
	public static int[] ballOrder = null;
	/**
	 * Stage-0 draw order. buildRoundRobinPairs indexes this array, so pairings stay fixed while
	 * ballOrder is re-sorted by ranking.
	 */
	public static int[] initialBalls = null;
	/**
	 * Per position in ballOrder: accumulated points in a round robin, or 2 for a knockout winner
	 * and 0 for a loser.
	 */
	public static int[] ballStatus = null;
	/**
	 * Per-position sum of score differences, used as the tiebreak when sorting by points. It is
	 * null outside round-robin stages.
	 */
	public static int[] playerScores = null;
	/**
	 * Indexed by entrant ID; bit j is set once that entrant has met entrant j. It is null outside
	 * round-robin stages.
	 */
	public static long[] pocketedMasks = null;
	public static int[][] matchups = null;
	/**
	 * Scores for matchups, indexed the same way, with [0] belonging to the first entrant of the
	 * pair.
	 */
	public static int[][] matchResults = null;
	private static TextPanel topPanel;
	public static PanelHolder layout;
	private static TextPanel textPanel;
	/**
	 * Four-column grid that showRankings fills with position, name, score difference and points.
	 */
	public static GameScreen menu = new GameScreen(1);
	private static TextPanel indexColumn = new TextPanel();
	private static TextPanel nameColumn = new TextPanel();
	private static TextPanel deltaColumn = new TextPanel();
	private static TextPanel statusColumn = new TextPanel();
	/**
	 * Money earned so far. Several screen builders add to it while they build their text.
	 */
	public static int bankroll = 0;
	public static ResourceLoader resources;
	public static Sprite logoSheet;
	private static Drawable tableView;
	public static boolean scrollLeft = false;
	public static boolean scrollRight = false;
	private static String statusText = "";
	/**
	 * Draw quotas left for each of the two ID ranges; initRemaining sets them and pickNextPlayer
	 * spends them.
	 */
	private static int[] remainingShots = new int[2];
	private static String resultText = "";
	/**
	 * Text that state 5 reveals one character at a time. typedChars counts the characters shown,
	 * and typeDelay holds the milliseconds banked toward the next one.
	 */
	private String commentaryText = "";
	private int typedChars = 0;
	private int typeDelay = 0;
	private boolean cursorOn = true;

	/**
	 * Sorts keys in place with gaps n/2, n/4, down to 1, ordering equal keys by tieKeys when they
	 * are given. Every swap is applied to payload and tieKeys too, so the three arrays stay
	 * aligned. Descending example, keys {1,3,3} with ties {0,-2,4}: the result is keys {3,3,1}
	 * with ties {4,-2,0}. Arrays shorter than 2 give a zero gap and are left unchanged.
	 */
	public static final void shellSort(final int[] keys, final int[] tieKeys, final boolean ascending, final int[] payload) {
		for (int gap = keys.length / 2; gap > 0; gap /= 2) {
			for (int start = 0; start < gap; ++start) {
				sortGapChain(keys, tieKeys, gap, start, ascending, payload);
			}
		}

	}

	// insertion sort over every gap-th element beginning at start
	private static void sortGapChain(int[] keys, int[] tieKeys, int gap, int start, boolean ascending, int[] payload) {
		int index = start + gap;
		while (index < keys.length) {
			int pos = index;
			// Moves the element back one gap at a time while it belongs before its neighbour. That
			// means a greater key when descending or a smaller one when ascending, or an equal key
			// whose tie key is ordered the same way. Fully equal pairs stop the move.
			while (pos >= gap
					&& ((!ascending && keys[pos] > keys[pos - gap])
							|| (ascending && keys[pos] < keys[pos - gap])
					|| (!ascending && tieKeys != null && keys[pos] == keys[pos - gap] && tieKeys[pos] > tieKeys[pos - gap])
					|| (ascending && tieKeys != null && keys[pos] == keys[pos - gap] && tieKeys[pos] < tieKeys[pos - gap]))) {
				int key = keys[pos];
				keys[pos] = keys[pos - gap];
				keys[pos - gap] = key;
				if (payload != null) {
					int value = payload[pos];
					payload[pos] = payload[pos - gap];
					payload[pos - gap] = value;
				}

				if (tieKeys != null) {
					int tie = tieKeys[pos];
					tieKeys[pos] = tieKeys[pos - gap];
					tieKeys[pos - gap] = tie;
				}

				pos -= gap;
			}

			index += gap;
		}
	}

	/**
	 * Label per stage type from turnTypes, 0 to 3; any other value gives an empty string.
	 */
	public static final String getStageName(int stage) {
		switch (stage) {
		case 0:
			return "" + Strings.get(352) + "";
		case 1:
			return "" + Strings.get(353) + "";
		case 2:
			return "" + Strings.get(354) + "";
		case 3:
			return "" + Strings.get(355) + "";
		default:
			return "";
		}
	}

	/**
	 * Description per gameType, used as the intro title and in the payout summary.
	 */
	public static final String getStageDescription(int stage) {
		switch (stage) {
		case 0:
			return "" + Strings.get(356) + "";
		case 1:
			return "" + Strings.get(357) + "";
		case 2:
			return "" + Strings.get(358) + "";
		case 3:
			return "" + Strings.get(359) + "";
		default:
			return "";
		}
	}

	public static final String getStageRules(int stage) {
		switch (stage) {
		case 0:
			return "" + Strings.get(360) + "";
		case 1:
			return "" + Strings.get(361) + "";
		case 2:
			return "" + Strings.get(362) + "";
		case 3:
			return "" + Strings.get(363) + "";
		default:
			return "";
		}
	}

	/**
	 * Lays out two rows, top panel over body, and loads the logo sheet and the sprites that the
	 * bracket view paints. The bracket view is built once here and reused by showMatchupScreen and
	 * showCommentary.
	 */
	public PoolChallenge() {
		super(2);
		this.setupRow(0, 1, -1, 0);
		this.setupRow(1, 1, 1, 0);
		resources = new ResourceLoader("/logos.is", false, false, false);
		logoSheet = resources.getSprite("logo");
		topPanel = new TextPanel();
		topPanel.alignment = 1;
		layout = new PanelHolder();
		textPanel = layout.body;
		textPanel.alignment = 3;
		indexColumn.alignment = 256;
		nameColumn.alignment = 256;
		statusColumn.alignment = 768;
		deltaColumn.alignment = 768;
		// Rankings grid of one row, with the name column four units wide and the other three one
		// unit each.
		menu.setupRow(0, 4, 1, 0);
		menu.setCell(0, 0, indexColumn, 1, 2);
		menu.setCell(0, 1, nameColumn, 4, 2);
		menu.setCell(0, 2, deltaColumn, 1, 2);
		menu.setCell(0, 3, statusColumn, 1, 2);
		this.tableSprite = Sprite.load("/champbox.png");
		this.ballSprite = Sprite.load("/blackcircle.png");
		this.wonSprite = Sprite.load("/poolwon.png");
		this.tileSprite = Sprite.load("/pptile.png");
		this.vegTileSprite = Sprite.load("/vegtile.png");
		// Bracket view for knockout stages. Each round is a column rowStep wide, and the view
		// slides left as rounds advance and scrolls vertically. Once the final round has a result,
		// it paints a full-screen result in place of the bracket.
		tableView = new Drawable() {
			public TextFont font;
			public TextFont headerFont;
			public final int topClip;
			public final int cellWidth;
			public final int cellHeight;
			public final int rowStep;
			public final int inset;
			public int offsetX;
			public int offsetY;
			public int[] savedClip;
			public boolean reverse;
			public int holdTimer;
			private final PoolChallenge owner;

			{
				this.owner = PoolChallenge.this;
				this.font = Display.bodyFont;
				this.headerFont = Display.titleFont;
				this.topClip = Layout.scaleY(70);
				// Cell width is a third of the bracket box sprite's height, less one, and
				// cellHeight is four cell widths. Names sit at 0 and 2 cell widths below a cell's
				// top.
				this.cellWidth = this.owner.tableSprite.getFrameHeight(0) / 3 - 1;
				this.cellHeight = this.cellWidth * 4;
				this.rowStep = Layout.scaleX(130);
				this.inset = Layout.scaleX(20);
				this.savedClip = new int[4];
				this.holdTimer = -1;
			}

			// Snaps the view so the current round is leftmost, but only at the first round or
			// while results show. In other cases onPaint keeps sliding from the previous position.
			public final void doLayout() {
				if (PoolChallenge.shotIndex == 0 || PoolChallenge.state == 5) {
					this.offsetX = -PoolChallenge.shotIndex * this.rowStep;
					this.offsetY = 0;
					this.reverse = false;
					this.holdTimer = -1;
				}
			}

			public final void saveClip(Graphics g) {
				this.savedClip[0] = g.getClipX();
				this.savedClip[1] = g.getClipY();
				this.savedClip[2] = g.getClipWidth();
				this.savedClip[3] = g.getClipHeight();
			}

			public final void restoreClip(Graphics g) {
				g.setClip(this.savedClip[0], this.savedClip[1],
						this.savedClip[2], this.savedClip[3]);
			}

			public final void onPaint(Graphics g) {
				this.bounds.height = (short) (Layout.screenHeight - Display.titleFont.getHeight());
				this.saveClip(g);
				short clipBottom = this.bounds.height;
				g.setClip(0, this.topClip, Layout.screenWidth, clipBottom
						- this.topClip);
				// maxShots is the number of bracket columns. hasResult is 1 while state 5 shows
				// this round's scores.
				int maxShots = PoolChallenge.stageLimits[PoolChallenge.gameType][PoolChallenge.stageIndex];
				int hasResult = PoolChallenge.state == 5 ? 1 : 0;
				int targetX = -PoolChallenge.shotIndex * this.rowStep;
				int scrollStep = 1 + PoolChallenge.shotIndex;
				// Slides left toward the current round by 1 + shotIndex pixels per paint and snaps
				// once it passes the target, so the slide speed grows with the round number.
				if (this.offsetX > targetX) {
					this.offsetX -= scrollStep;
				}
				if (this.offsetX < targetX) {
					this.offsetX = targetX;
				}
				// Before results, the previous round stays visible as the first column; with
				// results, the current round is first. totalHeight is how far that column
				// overflows the clipped area, and a negative value means it fits.
				int startShot = PoolChallenge.shotIndex - 1;
				if (hasResult != 0) {
					++startShot;
				}
				if (startShot < 0) {
					startShot = 0;
				}
				int totalHeight = PoolChallenge.matchRounds[startShot].length
						* this.cellHeight - (clipBottom - this.topClip);
				if (this.holdTimer > 0) {
					--this.holdTimer;
				}
				// While a scroll key is held, the view moves by scrollStep per paint, between
				// cellHeight above the top and one cell past the overflow; reaching a bound flips
				// reverse. Holding either key also sets holdTimer to -1.
				if (PoolChallenge.scrollLeft) {
					if (this.offsetY > -totalHeight - this.cellHeight) {
						this.offsetY -= scrollStep;
					} else {
						this.reverse = !this.reverse;
					}
					this.holdTimer = -1;
				} else if (PoolChallenge.scrollRight) {
					if (this.offsetY < this.cellHeight) {
						this.offsetY += scrollStep;
					} else {
						this.reverse = !this.reverse;
					}
					this.holdTimer = -1;
				} else if (this.holdTimer == 0) {
					if (totalHeight < 0) {
						this.offsetY = -(totalHeight >> 1);
					} else if (this.offsetX == targetX) {
						if (this.reverse) {
							if (this.offsetY > -totalHeight - this.cellHeight) {
								this.offsetY -= scrollStep;
							} else {
								this.reverse = !this.reverse;
							}
						} else if (this.offsetY < this.cellHeight) {
							this.offsetY += scrollStep;
						} else {
							this.reverse = !this.reverse;
						}
					}
				}
				int prevGap = 0;
				int result0 = 0;
				int result1 = 1;
				int result2 = 0;
				int nextGap = 0;

				// each round is a column of the knockout bracket
				for (int shot = startShot; shot < maxShots; ++shot) {
					// Column origin: x steps by rowStep per round from the sliding offset, and y
					// starts at the clip top plus the vertical scroll.
					int entries = PoolChallenge.matchRounds[shot].length;
					int originX = this.offsetX + this.rowStep * shot;
					int originY = this.topClip + this.offsetY;
					int startBall = 0;
					// Later columns are offset so each entry sits midway between the two entries
					// it comes from. For a column stepsUp after the first, the first entry starts
					// (2^stepsUp / 2 - 1/2) cells down, and entries are (2^stepsUp - 1) cells
					// apart. For stepsUp 1 that gives half a cell and a one-cell gap; for stepsUp
					// 2, one and a half cells and three.
					if (shot > startShot) {
						int stepsUp = shot - startShot;
						startBall = (1 << stepsUp >> 1) * this.cellHeight
								- (this.cellHeight >> 1);
						prevGap = (1 << stepsUp) * this.cellHeight
								- this.cellHeight;
						shot = stepsUp + startShot;
					}

					originY += startBall;
					int roundStart = 0;

					for (int k = 0; k < entries; ++k) {
						// connectorMid is this entry's vertical middle, and each entry draws a
						// stub to its right. Every odd entry also joins its mid to the previous
						// entry's mid (roundStart) and runs a line from halfway between them into
						// the next column. (connectorMid + roundStart) >> 1 is that halfway point,
						// because + binds tighter than >>.
						int connectorEnd = originX + this.rowStep - this.inset;
						int connectorMid = originY + (this.cellHeight >> 1)
								- (this.cellWidth >> 1);
						// Skips entries outside the visible area. The bottom test allows prevGap +
						// cellHeight of slack, so an entry just below the clip still draws the
						// connector that reaches up to the entry before it.
						if (originX + this.rowStep - this.inset >= 0
								&& originX <= Layout.screenWidth
								&& originY + this.cellHeight >= this.topClip
								&& originY - (prevGap + this.cellHeight) <= clipBottom) {
							if (shot < maxShots - 1) {
								Draw.setColor(g, 13880360);
								g.drawLine(connectorEnd, connectorMid,
										connectorEnd + (this.inset >> 1),
										connectorMid);
								if (k % 2 == 1) {
									g.drawLine(connectorEnd + (this.inset >> 1),
											roundStart, connectorEnd
													+ (this.inset >> 1),
											connectorMid);
									g.drawLine(connectorEnd + (this.inset >> 1),
											connectorMid + roundStart >> 1,
											connectorEnd + this.inset,
											connectorMid + roundStart >> 1);
								}
							}

							// Once the final has a result, no column draws its box, because the
							// result screen painted below replaces the bracket.
							if (PoolChallenge.shotIndex != maxShots - 1
									|| hasResult == 0) {
								this.owner.tableSprite
										.draw(g, 0, originX, originY);
							}

							// Only rounds already reached have names. While results show,
							// startShot equals shotIndex, so this runs only for the current round,
							// and matchResults[k] lines up with matchRounds[shot][k]. Scores are
							// drawn right-aligned beside each name, except in the final column.
							if (shot <= PoolChallenge.shotIndex) {
								result0 = PoolChallenge.matchRounds[shot][k][0];
								result1 = PoolChallenge.matchRounds[shot][k][1];
								if (hasResult != 0) {
									result2 = PoolChallenge.matchResults[k][0];
									nextGap = PoolChallenge.matchResults[k][1];
									if (shot != maxShots - 1) {
										this.font.drawString(
												g,
												":" + result2,
												originX
														+ this.rowStep
														- this.font
																.stringWidth(":" + result2)
														- this.inset - 2,
												originY, BallControl.textAnchor);
										this.font.drawString(
												g,
												":" + nextGap,
												originX
														+ this.rowStep
														- this.font
																.stringWidth(":" + nextGap)
														- this.inset - 2,
												originY + this.cellWidth
														+ this.cellWidth,
												BallControl.textAnchor);
									}
								}

								// In the final with a result, only the first entrant's name is
								// drawn, one cell width down. result0, result1, result2 and
								// nextGap keep the values of the last entry drawn, which the
								// result screen below reads.
								if (PoolChallenge.shotIndex == maxShots - 1
										&& hasResult != 0) {
									this.font
											.drawString(g,
													PlayerSelectMenu.playerSurnames[result0],
													originX
															+ (this.owner.tableSprite
																	.getFrameWidth(0) >> 1)
															- (this.font
																	.stringWidth(PlayerSelectMenu.playerSurnames[result0]) >> 1),
													originY + this.cellWidth,
													BallControl.textAnchor);
								} else {
									this.font
											.drawString(g,
													PlayerSelectMenu.playerSurnames[result0],
													originX
															+ (this.owner.tableSprite
																	.getFrameWidth(0) >> 1)
															- (this.font
																	.stringWidth(PlayerSelectMenu.playerSurnames[result0]) >> 1),
													originY,
													BallControl.textAnchor);
									this.font
											.drawString(g,
													PlayerSelectMenu.playerSurnames[result1],
													originX
															+ (this.owner.tableSprite
																	.getFrameWidth(0) >> 1)
															- (this.font
																	.stringWidth(PlayerSelectMenu.playerSurnames[result1]) >> 1),
													originY + this.cellWidth
															+ this.cellWidth,
													BallControl.textAnchor);
								}
							}
						}

						// roundStart keeps this entry's mid for the next odd entry's joining line.
						// It is updated even for entries that were skipped as not visible.
						roundStart = connectorMid;
						originY += prevGap + this.cellHeight;
					}
				}

				this.restoreClip(g);
				// Unless the final's result is showing, paints the softkey hint and stops here.
				if (PoolChallenge.shotIndex != maxShots - 1 || hasResult == 0) {
					GameMenu.softkeySprite.draw(g, 3,
							(Layout.screenWidth - GameMenu.softkeySprite.getFrameWidth(3)) / 2,
							Layout.screenHeight - 14);
					return;
				}

				int useFirstTile = 1;
				g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);

				// Covers the screen, with spare tiles for the scroll, by alternating the two tile
				// sprites along each row. scrollX wraps after two tile widths, which shifts the
				// alternating pattern onto itself.
				for (int scrollRow = 0; scrollRow < Layout.screenHeight
						+ this.owner.tileSprite.getFrameHeight(0); scrollRow += this.owner.tileSprite
						.getFrameHeight(0)) {
					for (int scrollCol = 0; scrollCol < Layout.screenWidth
							+ this.owner.tileSprite.getFrameWidth(0) * 2; scrollCol += this.owner.tileSprite
							.getFrameWidth(0)) {
						if (useFirstTile != 0) {
							this.owner.tileSprite.draw(g, 0, scrollCol
									- this.owner.scrollX, scrollRow);
						} else {
							this.owner.vegTileSprite.draw(g, 0, scrollCol
									- this.owner.scrollX, scrollRow);
						}

						useFirstTile = useFirstTile == 0 ? 1 : 0;
					}
				}

				++this.owner.scrollX;
				if (this.owner.scrollX > this.owner.tileSprite.getFrameWidth(0) * 2) {
					this.owner.scrollX = 0;
				}

				++this.owner.scrollY;
				if (this.owner.scrollY > this.owner.tileSprite.getFrameHeight(0) * 3) {
					this.owner.scrollY = 0;
				}

				this.owner.ballSprite.draw(g, 0, 0, 0);
				this.owner.wonSprite.draw(g, 0, 0, 0);
				// Two banners hold the header texts, one eighth of the screen height from the top
				// and from the bottom. Each is a white bar with a black bar drawn one pixel inside
				// it.
				g.setColor(16777215);
				g.fillRect(0, (Layout.screenHeight >> 3) - 3, Layout.screenWidth,
						this.headerFont.getHeight() + 6);
				g.setColor(0);
				g.fillRect(0, (Layout.screenHeight >> 3) - 2, Layout.screenWidth,
						this.headerFont.getHeight() + 4);
				g.setColor(16777215);
				g.fillRect(0, Layout.screenHeight - (Layout.screenHeight >> 3)
						- this.headerFont.getHeight() - 3, Layout.screenWidth,
						this.headerFont.getHeight() + 6);
				g.setColor(0);
				g.fillRect(0, Layout.screenHeight - (Layout.screenHeight >> 3)
						- this.headerFont.getHeight() - 2, Layout.screenWidth,
						this.headerFont.getHeight() + 4);
				System.out
						.println(PlayerSelectMenu.playerSurnames[result0]);
				// result2 > nextGap means the first entrant of the final won. Otherwise, ties
				// included, the text names the second entrant, which matches simulateMatchups,
				// where a drawn knockout goes to the second.
				if (result2 > nextGap) {
					this.headerFont.drawString(g,
							"" + Strings.get(314) + "",
							(Layout.screenWidth >> 1)
									- (this.headerFont.stringWidth("" + Strings.get(314) + "") >> 1),
							Layout.screenHeight >> 3, BallControl.textAnchor);
					this.headerFont.drawString(g,
							"" + Strings.get(287) + "",
							(Layout.screenWidth >> 1)
									- (this.headerFont.stringWidth("" + Strings.get(287) + "") >> 1),
							Layout.screenHeight - (Layout.screenHeight >> 3)
									- this.headerFont.getHeight(), BallControl.textAnchor);
				} else {
					this.headerFont.drawString(g,
							"" + Strings.get(280) + "",
							(Layout.screenWidth >> 1)
									- (this.headerFont.stringWidth("" + Strings.get(280) + "") >> 1),
							Layout.screenHeight >> 3, BallControl.textAnchor);
					this.headerFont
							.drawString(g,
									PlayerSelectMenu.playerSurnames[result1].toUpperCase()
											+ " " + Strings.get(325) + "",
									(Layout.screenWidth >> 1)
											- (this.headerFont.stringWidth(PlayerSelectMenu.playerSurnames[result1]
													.toUpperCase()
													+ " "
													+ Strings.get(325) + "") >> 1),
									Layout.screenHeight - (Layout.screenHeight >> 3)
											- this.headerFont.getHeight(),
									BallControl.textAnchor);
				}

			}
		};
		// Sets the initial scroll from whatever shotIndex holds when the screen is created.
		tableView.doLayout();
		this.refreshPanels();
	}

	/**
	 * Starts a new tournament at the intro (state 1) with gameType 0 and no money. Only these
	 * fields are reset; the arrays and usedMask keep their contents until prepareStage replaces
	 * them.
	 */
	public static final void resetGame() {
		introShowing = false;
		gameType = 0;
		stageIndex = 0;
		shotIndex = 0;
		bankroll = 0;
		state = 1;
	}

	/**
	 * Like the other replay accessors, maps shotIndex through replayOrder, so the result is the
	 * current round's replay.
	 */
	public static final String getReplayPath() {
		int replayIndex = replayOrder[shotIndex];
		return replayPaths[replayIndex];
	}

	public static final String getReplayTitle() {
		int replayIndex = replayOrder[shotIndex];
		return replayTitles[replayIndex];
	}

	public static final String getReplayDescription() {
		int replayIndex = replayOrder[shotIndex];
		return replayDescriptions[replayIndex];
	}

	public static final boolean isReplayAutoPlay() {
		int replayIndex = replayOrder[shotIndex];
		return replayAutoPlay[replayIndex];
	}

	public static final boolean allowsRematch() {
		return rematchFlags[gameType];
	}

	/**
	 * setState(state) rebuilds the panels for the stored step before they slide in, so they have
	 * content. running is set last, so onPaint draws nothing until setup is complete.
	 */
	public final void onShow() {
		resources.load();
		this.setState(state);
		((Display) GameMenu.instance).setBackground("/champbackgroundblue.png");
		this.onRefresh();
		super.onShow();
		Display.slideIn(topPanel, 20, 250, 200);
		Display.slideIn(layout, 17, 400, 500);
		running = true;
	}

	/**
	 * Releases the logo sheet, drops the background and clears every panel, so the next onShow
	 * rebuilds from the stored state.
	 */
	public final void onHide() {
		running = false;
		resources.unload();
		((Display) GameMenu.instance).background = null;
		topPanel.clear();
		textPanel.clear();
		indexColumn.clear();
		nameColumn.clear();
		deltaColumn.clear();
		statusColumn.clear();
		super.onHide();
	}

	public final void onRefresh() {
		super.onRefresh();
	}

	/**
	 * Stores state 4 without building its screen; onShow's setState(state) builds it when this
	 * screen is shown again. Option 0 lets a knockout or replay stage continue (see
	 * canAdvanceShot).
	 */
	public static final void selectOption(int option) {
		state = 4;
		selectedOption = option;
	}

	/**
	 * The commentary typing advances only in state 5, one step per update.
	 */
	public final void onUpdate() {
		super.onUpdate();
		this.handleInput();
		if (state == 5) {
			this.typeNextChar();
		}

	}

	public final void onPaint(Graphics g) {
		if (running) {
			Draw.fillRect(g, 0, this.bounds.x, this.bounds.y, this.bounds.width,
					this.bounds.height);
			super.onPaint(g);
		}
	}

	/**
	 * Rounds in the current stage. For a round-robin stage with limit -1, it is the entrant count
	 * minus one when the count is even and the count itself when odd, because one entrant sits out
	 * each round: 8 gives 7 and 5 gives 5.
	 */
	public final int getMaxShot() {
		if (this.isHumanTurn()) {
			if (stageLimits[gameType][stageIndex] == -1) {
				return stageBalls[gameType][stageIndex] % 2 == 0 ? stageBalls[gameType][stageIndex] - 1
						: stageBalls[gameType][stageIndex];
			}
			return stageLimits[gameType][stageIndex];
		}
		return stageLimits[gameType][stageIndex];
	}

	public final int getPlayerCount() {
		return playersPerGame[gameType];
	}

	private void returnToMenu() {
		GameApp.setDifficulty(GameMenu.lastDifficulty);
		matchStarted = false;
		GameApp.showMenu();
	}

	/**
	 * At the end of a stage, if entrant 0 qualified (hasPocketAvailable), the last stage goes to
	 * the payout summary (state 8) and any other stage goes to the next stage's intro (state 2).
	 * Otherwise it goes to the results screen (state 9).
	 */
	private void advanceStage() {
		if (this.hasPocketAvailable()) {
			if (stageIndex == this.getPlayerCount() - 1) {
				this.setState(8);
			} else {
				++stageIndex;
				this.setState(2);
			}
		} else {
			this.setState(9);
		}

	}

	/**
	 * After a round, the last round ends the stage: through the stage result (state 7) when more
	 * stages follow, or through advanceStage when it is the final stage. Otherwise the next round
	 * opens (state 3). A knockout or replay stage with a nonzero selectedOption goes to state 9.
	 */
	private void advanceShot() {
		if (this.canAdvanceShot()) {
			if (shotIndex == this.getMaxShot() - 1) {
				if (stageIndex < this.getPlayerCount() - 1) {
					this.setState(7);
				} else {
					this.advanceStage();
				}
			} else {
				++shotIndex;
				this.setState(3);
			}
		} else {
			this.setState(9);
		}

	}

	/**
	 * cancel advances most states, and cancel2 is read only in state 1. scrollLeft and scrollRight
	 * are refreshed every update for the bracket view, even in state 0, which ignores keys.
	 */
	public final void handleInput() {
		boolean cancel = Keys.pressed(32784);
		boolean cancel2 = Keys.pressed(65536);
		scrollLeft = Keys.held(1);
		scrollRight = Keys.held(8);
		switch (state) {
		case 0:
			return;
		case 1:
			if (cancel) {
				this.setState(2);
				return;
			}

			if (cancel2) {
				this.returnToMenu();
				return;
			}
			break;
		case 2:
			if (cancel) {
				this.setState(3);
				return;
			}
			break;
		case 3:
			if (cancel) {
				// A replay stage starts its match at once. Other stages show the round status
				// first (state 11), and confirming that starts the match.
				if (isComputerTurn()) {
					this.startGame();
					return;
				}

				this.setState(11);
				return;
			}
			break;
		case 4:
			if (cancel) {
				// Replay stages repeat advanceShot's checks inline, while other stages go on to
				// the simulated results (state 5).
				if (isComputerTurn()) {
					if (this.canAdvanceShot()) {
						if (shotIndex == this.getMaxShot() - 1) {
							if (stageIndex < this.getPlayerCount() - 1) {
								this.setState(7);
							} else {
								this.advanceStage();
							}
						} else {
							++shotIndex;
							this.setState(3);
						}
					} else {
						this.setState(9);
					}
				} else {
					this.setState(5);
				}
				return;
			}
			break;
		case 5:
			if (cancel) {
				// A press while text is still typing only completes it. The next press moves on:
				// to the rankings in a round robin, or through advanceShot otherwise.
				if (!this.isTypingDone()) {
					this.skipTyping();
					return;
				}

				if (this.isHumanTurn()) {
					this.setState(6);
				} else {
					this.advanceShot();
				}
				return;
			}
			break;
		case 6:
			if (cancel) {
				this.advanceShot();
				return;
			}
			break;
		case 7:
			if (cancel) {
				this.advanceStage();
				return;
			}
			break;
		case 8:
			if (cancel) {
				// When entrant 0 finished first, tier 2 leads to state 10 and lower tiers return
				// to the menu; otherwise the results screen follows.
				if (this.isCueBallFirst()) {
					if (gameStage == 2) {
						this.setState(10);
					} else {
						this.returnToMenu();
					}
				} else {
					this.setState(9);
				}
				return;
			}
			break;
		case 9:
			if (cancel) {
				this.returnToMenu();
				return;
			}
			break;
		case 10:
			// Restores the difficulty like returnToMenu, but changes to GameMenu.rewardState
			// instead of the menu.
			if (cancel) {
				GameApp.setDifficulty(GameMenu.lastDifficulty);
				matchStarted = false;
				GameApp.changeState(GameMenu.rewardState);
			}
			break;
		case 11:
			if (cancel) {
				this.startGame();
				return;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Stores the new state, then builds its screen. Several builders also add to bankroll or
	 * re-run the simulation, so each call for the same state repeats that work.
	 */
	private void setState(int newState) {
		int previousState = state;
		state = newState;
		switch (newState) {
		case 0:
			return;
		case 1:
			this.showMessage(getStageDescription(gameType), getStageRules(gameType), 3);
			stageIndex = 0;
			return;
		case 2:
			// Knockout and round-robin stages draw their entrants here; replay stages have none.
			// shotIndex restarts at the first round.
			if (!isComputerTurn()) {
				this.prepareStage();
			}

			int stageType = turnTypes[gameType][stageIndex];
			this.showMessage("" + Strings.get(310) + " "
					+ (stageIndex + 1), getStageName(stageType), 2);
			shotIndex = 0;
			return;
		case 3:
			// Pairs are built only when entering from another state. Re-entering state 3 through
			// onShow after a load or a match keeps the saved matchups. Knockout rounds after the
			// first drop the losers before pairing.
			if (!isComputerTurn()) {
				if (previousState != 3) {
					this.trimBallsForShot();
					if (this.isHumanTurn()) {
						this.buildRoundRobinPairs();
					} else {
						this.buildPairsFromOrder();
					}
				}

				this.showMatchupScreen();
			} else {
				this.showReplayInfo();
			}

			// Progress is saved each time a round screen is built.
			GameApp.saveProgress();
			return;
		case 4:
			if (isComputerTurn()) {
				this.showPayoutResult();
				return;
			}
			this.showScoreSummary();
			return;
		case 5:
			// simulateMatchups fills matchResults and ballStatus, which sortBallsByStatus and
			// showCommentary then read, so the order matters.
			this.simulateMatchups();
			this.sortBallsByStatus();
			this.showCommentary();
			return;
		case 6:
			this.showRankings();
			return;
		case 7:
			// Outside replay stages, re-sorts so showSingleResult lists the carried-over entrants
			// in ranking order.
			if (!isComputerTurn()) {
				this.sortBallsByStatus();
			}

			this.showSingleResult();
			return;
		case 8:
			this.showPayoutSummary();
			return;
		case 9:
			this.showResults();
			return;
		case 10:
			this.showWelcome();
			break;
		case 11:
			this.showMessage(this.buildStatusText(),
					"" + Strings.get(349) + "", 2);
			return;
		default:
			break;
		}

	}

	/**
	 * Knockout stages give the last two rounds their own labels and number the others. Round-robin
	 * and replay stages show the round out of the total, so round index 2 of 7 gives 3/7.
	 */
	private String buildStatusText() {
		int maxShot = this.getMaxShot();
		if (!this.isHumanTurn() && !isComputerTurn()) {
			if (shotIndex == maxShot - 1) {
				statusText = "" + Strings.get(122)
						+ "";
			} else if (shotIndex == maxShot - 2) {
				statusText = "" + Strings.get(121)
						+ "";
			} else {
				statusText = "" + Strings.get(309)
						+ " " + (shotIndex + 1);
			}
		} else {
			statusText = "" + Strings.get(309) + " "
					+ (shotIndex + 1) + "/" + maxShot;
		}

		return statusText;
	}

	/**
	 * Sizes the top panel to its content and reinstalls both panels in the grid. In state 5, the
	 * body is shortened by Layout.scaleY(64) before it is refreshed.
	 */
	private void refreshPanels() {
		topPanel.onRefresh();
		topPanel.bounds.height = topPanel.contentBounds.height;
		textPanel.alignment = 3;
		if (state == 5) {
			layout.bounds.height -= Layout.scaleY(64);
		}

		layout.onRefresh();
		this.setCell(0, 0, topPanel, 1, 0);
		this.setCell(1, 0, layout, 1, 0);
	}

	/**
	 * The gameType's logo frame is added only when the sheet has that frame.
	 */
	private void showMessage(String title, String body, int level) {
		topPanel.clear();
		topPanel.addText(Display.titleFont, title);
		textPanel.clear();
		if (gameType >= 0 && gameType < logoSheet.frameCount) {
			textPanel.addImage(logoSheet, gameType);
			textPanel.addText(Display.bodyFont, "\n\n");
		}

		textPanel.addText(Display.bodyFont, body);
		this.refreshPanels();
		this.onRefresh();
		((Display) GameMenu.instance).level = level;
	}

	/**
	 * Position of an entrant ID in ballOrder, or -1 when the ID is absent.
	 */
	private int indexOfBall(int ball) {
		for (int i = 0; i < ballOrder.length; ++i) {
			if (ballOrder[i] == ball) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Counts the IDs from initialSizes[range] to limits[range], both ends inclusive, that are not
	 * yet in usedMask.
	 */
	private int countUnusedInRange(int range) {
		int count = 0;
		int start = PlayerSelectMenu.initialSizes[range];
		int end = PlayerSelectMenu.limits[range];

		for (int i = start; i <= end; ++i) {
			if ((usedMask & 1L << i) == 0L) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Sets each range's quota to its limit, capped by the IDs still free in that range. reset
	 * clears usedMask first, for the stage-0 draw.
	 */
	private void initRemaining(int[] limits, boolean reset) {
		if (reset) {
			usedMask = 0L;
		}

		for (int i = 0; i < 2; ++i) {
			remainingShots[i] = limits[i];
			int unused;
			if ((unused = this.countUnusedInRange(i)) < remainingShots[i]) {
				remainingShots[i] = unused;
			}
		}

	}

	/**
	 * Picks one of the two ranges at random, falls back to the other when its quota is spent, and
	 * takes one from that quota. Returns -1 when both quotas are spent.
	 */
	private int pickNextPlayer() {
		int first = Session.random(0, 1);

		for (int i = 0; i < 2; ++i) {
			int player = (first + i) % 2;
			if (remainingShots[player] > 0) {
				--remainingShots[player];
				return player;
			}
		}

		return -1;
	}

	/**
	 * Scans the range from a random offset, wrapping, and claims the first ID not yet in usedMask;
	 * it covers start through end - 1. Example: start 10, end 14, offset 2 tries 12, 13, 10, 11.
	 * Returns 1 if it finds no free ID.
	 */
	private int pickFreeBall(int playerId) {
		int start = PlayerSelectMenu.initialSizes[playerId];
		int end;
		int range = (end = PlayerSelectMenu.limits[playerId]) - start;
		int offset = Session.random(0, range);

		for (int i = 0; i < range; ++i) {
			int ball = (i + offset) % range + start;
			if ((usedMask & 1L << ball) == 0L) {
				usedMask |= 1L << ball;
				return ball;
			}
		}

		return 1;
	}

	/**
	 * True for the round-robin stage types 0 and 1.
	 */
	private boolean isHumanTurn() {
		return turnTypes[gameType][stageIndex] == 0
				|| turnTypes[gameType][stageIndex] == 1;
	}

	private static boolean isComputerTurn() {
		return turnTypes[gameType][stageIndex] == 3;
	}

	/**
	 * Fills ballOrder with the stage's entrants. Stage 0 puts entrant 0 first and draws the rest
	 * at random. Later stages keep the top ballCounts entrants of the previous stage's sorted
	 * order and, if the stage is larger, draw the rest without repeating any earlier draw.
	 * Example: gameType 2 stage 1 keeps 4 and draws 28 more to reach 32.
	 */
	private void prepareStage() {
		int ballCount;
		int[] pool = new int[ballCount = stageBalls[gameType][stageIndex]];
		int i;
		if (stageIndex == 0) {
			initialBalls = new int[ballCount];
			this.initRemaining(tableSpecs[gameType][stageIndex], true);
			pool[0] = 0;
			initialBalls[0] = 0;

			for (i = 1; i < ballCount; ++i) {
				pool[i] = this.pickFreeBall(this.pickNextPlayer());
				initialBalls[i] = pool[i];
			}
		} else {
			int keep = ballCounts[gameType][stageIndex - 1];
			if (ballCount > keep) {
				for (i = 0; i < keep; ++i) {
					pool[i] = ballOrder[i];
				}

				this.initRemaining(tableSpecs[gameType][stageIndex], false);

				for (i = keep; i < ballCount; ++i) {
					pool[i] = this.pickFreeBall(this.pickNextPlayer());
				}
			} else {
				for (i = 0; i < ballCount; ++i) {
					pool[i] = ballOrder[i];
				}
			}
		}

		ballOrder = pool;
		ballStatus = new int[ballCount];
		// A round robin gets per-position scores and a met-mask per ID. A knockout instead gets
		// empty bracket columns.
		if (this.isHumanTurn()) {
			playerScores = new int[ballCount];
			pocketedMasks = new long[64];
		} else {
			pocketedMasks = null;
			playerScores = null;
			int matchCount;
			// Column i holds stageBalls >> (i + 1) pairs, so 32 entrants over 5 rounds give 16, 8,
			// 4, 2 and 1.
			matchRounds = new int[matchCount = stageLimits[gameType][stageIndex]][][];

			for (i = 0; i < matchCount; ++i) {
				int roundSize = stageBalls[gameType][stageIndex] >> i + 1;
				matchRounds[i] = new int[roundSize][2];
			}
		}

	}

	/**
	 * From the second knockout round on, keeps the first stageBalls >> shotIndex entrants, which
	 * sortBallsByStatus left as the previous round's winners, and resets their status. Example: 64
	 * entrants at round index 2 keep 16.
	 */
	private void trimBallsForShot() {
		if (!this.isHumanTurn() && shotIndex != 0) {
			int keep;
			int[] reduced = new int[keep = stageBalls[gameType][stageIndex] >> shotIndex];

			for (int i = 0; i < keep; ++i) {
				reduced[i] = ballOrder[i];
			}

			ballOrder = reduced;
			ballStatus = new int[keep];
		}

	}

	/**
	 * A round robin sorts descending by points, then by score difference, and carries ballOrder
	 * along. A knockout puts winners (status 2) ahead of losers (status 0), each group in pair
	 * order, so pair i's winner lands at position i and adjacent winners meet next, as the bracket
	 * draws them.
	 */
	private void sortBallsByStatus() {
		if (this.isHumanTurn()) {
			shellSort(ballStatus, playerScores, false, ballOrder);
		} else {
			int start = 0;
			int[] sorted = new int[ballOrder.length];
			int count = 0;

			int i;
			for (i = 0; i < ballOrder.length; ++i) {
				if (ballStatus[i] == 2) {
					sorted[count++] = ballOrder[i];
				}
			}

			for (i = 0; i < ballOrder.length; ++i) {
				if (ballStatus[i] == 0) {
					sorted[count++] = ballOrder[i];
				}
			}

			ballOrder = sorted;
		}

	}

	/**
	 * Circle method over positions in initialBalls. With an odd count n, index round sits out: n =
	 * 5, round 0 gives (4,1) and (3,2). With an even count, the last index stays fixed and the
	 * others rotate over the first n - 1: n = 8, round 0 gives (0,7), (6,1), (5,2), (4,3), and
	 * round 1 gives (6,7), (5,0), (4,1), (3,2).
	 */
	private void buildRoundRobinPairs() {
		int matchCount;
		matchups = new int[matchCount = ballOrder.length / 2][2];
		boolean odd = ballOrder.length % 2 == 1;
		int pairIndex = 0;
		int round = shotIndex;
		long pairedMask = 0L;

		for (int pair = 0; pair < matchCount; ++pair) {
			int secondIndex;
			int firstIndex;
			if (odd) {
				firstIndex = (round + (ballOrder.length - pair - 1)) % ballOrder.length;
				secondIndex = (round + (pair + 1)) % ballOrder.length;
			} else if (pair == 0) {
				int offset = round == 0 ? 0 : round + 1;
				firstIndex = (ballOrder.length - offset) % ballOrder.length;
				secondIndex = ballOrder.length - 1;
			} else {
				int offset = ballOrder.length - round - 1;
				firstIndex = (ballOrder.length - 1 + (offset - pair)) % (ballOrder.length - 1);
				secondIndex = (offset + pair) % (ballOrder.length - 1);
			}

			int first = initialBalls[firstIndex];
			int second = initialBalls[secondIndex];
			matchups[pair][0] = first;
			matchups[pair][1] = second;
		}

	}

	/**
	 * Pairs neighbours in ballOrder, (0,1), (2,3) and so on, and stores the same array as this
	 * round's bracket column. The entrant count must be even.
	 */
	private void buildPairsFromOrder() {
		int matchCount;
		matchups = new int[matchCount = ballOrder.length / 2][2];
		matchRounds[shotIndex] = matchups;
		int pair = 0;
		long pairedMask = 0L;
		int offset = 0;

		for (int i = 0; i < ballOrder.length; i += 2) {
			int first = ballOrder[i];
			int second = ballOrder[i + 1];
			matchups[pair][0] = first;
			matchups[pair][1] = second;
			++pair;
		}

	}

	/**
	 * If bankroll makes the high-score table for this row, reports the 1-based rank and records
	 * the score under playerSurnames[0]; otherwise it reports the amount alone. The rank is read
	 * before addEntry inserts the score.
	 */
	private void buildPayoutText() {
		int row = this.getPayoutRow();
		resultText = "";
		if (GameApp.highScores.qualifies(row, bankroll)) {
			int rank = GameApp.highScores.getRank(row, bankroll) + 1;
			resultText = resultText + "" + Strings.get(319)
					+ " $" + bankroll + " " + Strings.get(320) + " #"
					+ rank + "\n\n";
			GameApp.highScores
					.addEntry(row, bankroll, PlayerSelectMenu.playerSurnames[0]);
		} else {
			resultText = resultText + "\n" + Strings.get(319) + " $"
					+ bankroll + " " + Strings.get(321) + ". \n\n";
		}

	}

	/**
	 * Replay stages use row 2; all other stages use the row equal to gameType.
	 */
	private int getPayoutRow() {
		if (isComputerTurn()) {
			return 2;
		}

		return 0 + gameType;
	}

	private void showWelcome() {
		topPanel.clear();
		if (!isComputerTurn()) {
			topPanel.addImage(logoSheet, gameType);
		}

		topPanel.addText(Display.titleFont, "\n" + Strings.get(311) + "");
		textPanel.clear();
		textPanel.addText(Display.bodyFont, "\n\n" + Strings.get(315)
				+ "\n\n");
		this.refreshPanels();
		this.onRefresh();
		((Display) GameMenu.instance).level = 2;
	}

	/**
	 * Shown when entrant 0 is out or the stage is abandoned; it also offers the bankroll to the
	 * high-score table.
	 */
	private void showResults() {
		topPanel.clear();
		if (!isComputerTurn()) {
			topPanel.addImage(logoSheet, gameType);
		}

		topPanel.addText(Display.titleFont, "\n" + Strings.get(312) + "");
		textPanel.clear();
		this.buildPayoutText();
		textPanel.addText(Display.bodyFont, "\n\n" + Strings.get(313)
				+ "\n\n");
		textPanel.addText(Display.bodyFont, resultText);
		this.refreshPanels();
		this.onRefresh();
		((Display) GameMenu.instance).level = 2;
	}

	/**
	 * Tournament-win summary. It adds the final stage's prize to bankroll while building the text,
	 * then checks the high-score table. Below tier 2 it unlocks the next tier, and the unlock
	 * lines appear only when GameMenu.unlock returns true.
	 */
	private void showPayoutSummary() {
		topPanel.clear();
		if (!isComputerTurn()) {
			topPanel.addImage(logoSheet, gameType);
		}

		topPanel.addText(Display.titleFont, "\n" + Strings.get(314) + "");
		textPanel.clear();
		textPanel.addText(Display.bodyFont, "" + Strings.get(322)
				+ ":\n");
		textPanel.addText(Display.titleFont, getStageDescription(gameType)
				+ "\n\n");
		textPanel.addText(Display.bodyFont, "" + Strings.get(341) + ": $"
				+ prizeMoney[gameType][stageIndex] + "\n");
		bankroll += prizeMoney[gameType][stageIndex];
		textPanel.addText(Display.bodyFont,
				"" + Strings.get(334) + ": $" + bankroll + "\n\n");
		this.buildPayoutText();
		textPanel.addText(Display.bodyFont, resultText);
		if (gameStage < 2 && GameMenu.unlock(1, gameStage + 1)) {
			textPanel.addText(Display.bodyFont,
					"" + Strings.get(323) + ":\n");
			textPanel.addText(Display.bodyFont, "\n"
					+ GameMenu.difficultyNames[gameStage + 1]);
		}

		this.refreshPanels();
		this.onRefresh();
		((Display) GameMenu.instance).level = 2;
	}

	/**
	 * A round robin with more than one pair shows the pairs as a scrolling list. A knockout, or
	 * any round with a single pair, shows the bracket view.
	 */
	private void showMatchupScreen() {
		topPanel.clear();
		topPanel.addImage(logoSheet, gameType);
		topPanel.addText(Display.titleFont, "\n" + this.buildStatusText());
		topPanel.onRefresh();
		topPanel.bounds.height = topPanel.contentBounds.height;
		this.setCell(0, 0, topPanel, 1, 0);
		Drawable matchList;
		if (matchups.length > 1) {
			(matchList = new Drawable() {
				public BallSprite[] topBalls;
				public BallSprite[] bottomBalls;
				public Caption caption;
				public int contentHeight;
				public int gap;
				public int padding;
				public int scrollPos;
				public boolean scrollingDown;

				{
					this.contentHeight = 0;
					this.gap = Layout.scaleY(6);
					this.padding = Layout.scaleY(16);
					this.scrollPos = 0;
					this.scrollingDown = true;
				}

				// One row per pair: the first name ends just left of the centred caption and the
				// second starts just right of it, both set to the taller height plus gap. The
				// view's height becomes two thirds of what it was given, and contentHeight is the
				// rows plus padding above and below.
				public final void doLayout() {
					int startY = this.padding;
					this.topBalls = new BallSprite[PoolChallenge.matchups.length];
					this.bottomBalls = new BallSprite[PoolChallenge.matchups.length];
					this.caption = new Caption(Display.titleFont,
							"" + Strings.get(327) + "");
					this.caption.bounds.x = (short) ((this.bounds.width - this.caption.bounds.width) / 2);

					for (int i = 0; i < PoolChallenge.matchups.length; ++i) {
						int[] pair = PoolChallenge.matchups[i];
						this.topBalls[i] = new BallSprite(3, Display.plainFont,
								PlayerSelectMenu.playerNames[pair[0]]);
						this.topBalls[i].bounds.width = (short) (this.bounds.width
								/ 2 - this.caption.bounds.width / 2);
						this.topBalls[i].doLayout();
						this.topBalls[i].bounds.x = (short) (this.bounds.width
								/ 2 - this.topBalls[i].bounds.width - this.caption.bounds.width
								/ 2);
						this.bottomBalls[i] = new BallSprite(3, Display.plainFont,
								PlayerSelectMenu.playerNames[pair[1]]);
						this.bottomBalls[i].bounds.width = (short) (this.bounds.width
								/ 2 - this.caption.bounds.width / 2);
						this.bottomBalls[i].doLayout();
						this.bottomBalls[i].bounds.x = (short) (this.bounds.width
								/ 2 + this.caption.bounds.width / 2);
						int rowHeight;
						if (this.topBalls[i].bounds.height
								> this.bottomBalls[i].bounds.height) {
							rowHeight = this.topBalls[i].bounds.height
									+ this.gap;
						} else {
							rowHeight = this.bottomBalls[i].bounds.height
									+ this.gap;
						}

						this.topBalls[i].bounds.y = (short) startY;
						this.bottomBalls[i].bounds.y = (short) startY;
						this.topBalls[i].bounds.height = (short) rowHeight;
						this.bottomBalls[i].bounds.height = (short) rowHeight;
						this.topBalls[i].doLayout();
						this.bottomBalls[i].doLayout();
						startY += rowHeight;
					}

					this.bounds.height = (short) (this.bounds.height * 2 / 3);
					this.contentHeight = startY + this.padding;
				}

				// When the rows are taller than the view plus padding, scrollPos moves by 16 times
				// frameTime per paint, down to contentHeight - height and back to 0, reversing at
				// each end. When they fit, scrollPos is minus half the spare height, which centres
				// the rows. Example: a 100-pixel view with 60 pixels of rows gives scrollPos -20
				// << 16 and an offset 20 pixels down.
				public final void onPaint(Graphics g) {
					Layout.pushClip(this.bounds);
					if (this.contentHeight > this.bounds.height + this.padding) {
						// scroll position is 16.16 fixed point, advanced by the frame time
						if (this.scrollingDown) {
							int step;
							if (((Application.frameTime ^ 0x100000) & 0x8000000) != 0) {
								step = -(int) (-Application.frameTime * 1048576L >> 16);
							} else {
								step = (int) (Application.frameTime * 1048576L >> 16);
							}

							this.scrollPos += step;
							int maxScroll;
							// The shift is applied to the magnitude and the sign put back, so a
							// negative difference converts the same way as a positive one.
							if (this.contentHeight - this.bounds.height < 0) {
								maxScroll = -(-(this.contentHeight - this.bounds.height) << 16);
							} else {
								maxScroll = this.contentHeight
										- this.bounds.height << 16;
							}

							if (this.scrollPos > maxScroll) {
								if (this.contentHeight - this.bounds.height < 0) {
									maxScroll = -(-(this.contentHeight - this.bounds.height) << 16);
								} else {
									maxScroll = this.contentHeight
											- this.bounds.height << 16;
								}

								this.scrollPos = maxScroll;
								this.scrollingDown = false;
							}
						} else {
							if (((Application.frameTime ^ 0x100000) & 0x8000000) != 0) {
								this.scrollPos -= -(int) (-Application.frameTime * 1048576L >> 16);
							} else {
								this.scrollPos -= (int) (Application.frameTime * 1048576L >> 16);
							}

							if (this.scrollPos < 0) {
								this.scrollPos = 0;
								this.scrollingDown = true;
							}
						}
					} else {
						int centered;
						if (this.bounds.height - this.contentHeight < 0) {
							centered = -(-(this.bounds.height - this.contentHeight) << 16);
						} else {
							centered = this.bounds.height
									- this.contentHeight << 16;
						}

						this.scrollPos = -centered / 2;
					}

					// The conversion back to pixels also truncates toward zero for negative
					// positions.
					int scrollPixels;
					if (this.scrollPos < 0) {
						scrollPixels = -(-this.scrollPos >> 16);
					} else {
						scrollPixels = this.scrollPos >> 16;
					}

					int offset = this.bounds.y - scrollPixels;

					// Rows keep layout-relative y values: each paint shifts them by offset, paints
					// them and shifts them back. The one shared caption is moved to each row's
					// vertical middle and back in the same way.
					for (int i = 0; i < PoolChallenge.matchups.length; ++i) {
						this.topBalls[i].bounds.y += offset;
						this.bottomBalls[i].bounds.y += offset;
						this.topBalls[i].onPaint(g);
						int captionOffset = ((this.topBalls[i].bounds.height
								> this.bottomBalls[i].bounds.height
								? this.topBalls[i].bounds.height
								: this.bottomBalls[i].bounds.height) - this.caption.bounds.height) / 2;
						this.caption.bounds.y += this.bottomBalls[i].bounds.y
								+ captionOffset;
						this.caption.onPaint(g);
						this.caption.bounds.y -= this.bottomBalls[i].bounds.y
								+ captionOffset;
						this.bottomBalls[i].onPaint(g);
						this.bottomBalls[i].bounds.y -= offset;
						this.topBalls[i].bounds.y -= offset;
					}

					Layout.popClip();
				}
			}).doLayout();
			textPanel.clear();
			if (this.isHumanTurn()) {
				this.setCell(1, 0, matchList, 1, 0);
			} else {
				this.setCell(1, 0, tableView, 1, 0);
			}
		} else {
			this.setCell(1, 0, tableView, 1, 0);
		}

		this.onRefresh();
		((Display) GameMenu.instance).level = 2;
	}

	/**
	 * A round robin builds the full commentary, one block per pair naming winner, score and loser,
	 * upper-cased, for typeNextChar to reveal. A draw lists the first entrant as winner with a
	 * different verb. A knockout instead shows the bracket with the scores.
	 */
	private void showCommentary() {
		topPanel.clear();
		topPanel.addImage(logoSheet, gameType);
		topPanel.addText(Display.titleFont, "\n" + this.buildStatusText());
		textPanel.clear();
		if (this.isHumanTurn()) {
			this.commentaryText = "\n\n" + Strings.get(324)
					+ "...\n\n";
			this.typedChars = 0;
			this.typeDelay = 0;

			for (int i = 0; i < matchups.length; ++i) {
				int[] pair = matchups[i];
				int[] result = matchResults[i];
				String winner;
				if (result[0] >= result[1]) {
					winner = PlayerSelectMenu.playerNames[pair[0]];
				} else {
					winner = PlayerSelectMenu.playerNames[pair[1]];
				}

				String loser;
				if (result[0] < result[1]) {
					loser = PlayerSelectMenu.playerNames[pair[0]];
				} else {
					loser = PlayerSelectMenu.playerNames[pair[1]];
				}

				int highScore;
				if (result[0] >= result[1]) {
					highScore = result[0];
				} else {
					highScore = result[1];
				}

				int lowScore;
				if (result[0] < result[1]) {
					lowScore = result[0];
				} else {
					lowScore = result[1];
				}

				String verb;
				if (result[0] != result[1]) {
					verb = "" + Strings.get(325) + "";
				} else {
					verb = "" + Strings.get(326) + "";
				}

				this.commentaryText = this.commentaryText + winner + " " + verb
						+ " " + highScore + ":" + lowScore + " \n     "
						+ Strings.get(327) + " " + loser + "\n\n";
			}

			this.commentaryText = this.commentaryText + "\n"
					+ Strings.get(328) + ".\n";
			this.commentaryText = this.commentaryText.toUpperCase();
			this.refreshPanels();
			textPanel.alignment = 0;
		} else {
			this.setCell(0, 0, topPanel, -1, 0);
			this.setCell(1, 0, tableView, 1, 0);
		}

		this.onRefresh();
		((Display) GameMenu.instance).level = 2;
	}

	private boolean isTypingDone() {
		return this.typedChars == this.commentaryText.length();
	}

	/**
	 * Jumps to one character before the end and banks enough delay that the next typeNextChar call
	 * shows the text up to that point and marks typing done.
	 */
	private void skipTyping() {
		this.typedChars = this.commentaryText.length() - 1;
		this.typeDelay = 100;
		this.typeNextChar();
	}

	/**
	 * Reveals one more character once more than 50 ms has built up, and a newline deducts 200 ms
	 * instead of 50, so lines pause. The panel is rebuilt with the prefix and a cursor that blinks
	 * once per character, and the reader's scroll position is kept.
	 */
	private void typeNextChar() {
		this.typeDelay += Application.frameMillis;
		if (this.typedChars < this.commentaryText.length()
				&& this.typeDelay > 50) {
			int savedScroll = textPanel.scrollOffset;
			if (this.commentaryText.charAt(this.typedChars) == '\n') {
				this.typeDelay -= 200;
			} else {
				this.typeDelay -= 50;
			}

			textPanel.clear();
			textPanel.addText(Display.plainFont,
					this.commentaryText.substring(0, this.typedChars++));
			if (this.cursorOn) {
				textPanel.addText(Display.plainFont, "_");
			}

			this.cursorOn = !this.cursorOn;
			textPanel.onRefresh();
			textPanel.scrollOffset = savedScroll;
		}

		// Auto-scrolls while text is still coming and afterwards until typeDelay, which keeps
		// growing, reaches 2000 ms, but only while the text is taller than the panel less its
		// margin.
		if ((this.typeDelay < 2000 || this.typedChars
				< this.commentaryText.length())
				&& textPanel.contentBounds.height > textPanel.bounds.height - textPanel.margin) {
			textPanel.scrollBy(-Application.frameTime * 32);
		}

	}

	/**
	 * Credits a played match. The margin is entrant 0's score minus the opponent's, floored at 0,
	 * and the bonus is the round's rate times that margin. Example: 4:1 at rate 1000 gives 3000,
	 * and with Session.winnings[0] at 500 the round adds 3500 to bankroll. The displayed
	 * difference is not floored.
	 */
	private void showScoreSummary() {
		topPanel.clear();
		topPanel.addImage(logoSheet, gameType);
		topPanel.addText(Display.titleFont, "\n" + this.buildStatusText());
		int difference;
		int margin = (difference = BallControl.scores[0] - BallControl.scores[1]) < 0 ? 0 : difference;

		textPanel.clear();
		textPanel.addText(Display.bodyFont, "" + Strings.get(329)
				+ ": $" + bankroll + "\n");
		textPanel.addText(Display.bodyFont, "" + Strings.get(330)
				+ ": $" + Session.winnings[0] + "\n");
		textPanel.addText(Display.bodyFont,
				"" + Strings.get(331) + ": " + difference + " ("
						+ Strings.get(350) + ": "
						+ BallControl.scores[0] + " "
						+ Strings.get(351) + ": " + BallControl.scores[1]
						+ ")\n");
		textPanel.addText(Display.bodyFont,
				"" + Strings.get(332) + ": $"
						+ payouts[gameType][stageIndex][shotIndex] + "\n");
		int bonus = payouts[gameType][stageIndex][shotIndex] * margin;
		textPanel.addText(Display.bodyFont, "" + Strings.get(338)
				+ ": $" + bonus + "\n\n");
		int total = Session.winnings[0] + bonus;
		textPanel.addText(Display.bodyFont, "" + Strings.get(334)
				+ ": $" + total + "\n\n");
		bankroll += total;
		textPanel.addText(Display.bodyFont, "" + Strings.get(335)
				+ ": $" + bankroll + "\n");
		this.refreshPanels();
		this.onRefresh();
		((Display) GameMenu.instance).level = 2;
	}

	/**
	 * Replay-stage credit: the round's rate times Session.tricksMade is added to bankroll.
	 */
	private void showPayoutResult() {
		topPanel.clear();
		topPanel.addText(Display.titleFont, this.buildStatusText());
		textPanel.clear();
		textPanel.addText(Display.bodyFont, "" + Strings.get(329)
				+ ": $" + bankroll + "\n");
		textPanel.addText(Display.bodyFont, "" + Strings.get(336)
				+ ": " + Session.tricksMade + "\n");
		textPanel.addText(Display.bodyFont,
				"" + Strings.get(337) + ": $"
						+ payouts[gameType][stageIndex][shotIndex] + "\n");
		int bonus = payouts[gameType][stageIndex][shotIndex] * Session.tricksMade;
		textPanel.addText(Display.bodyFont, "" + Strings.get(338)
				+ ": $" + bonus + "\n\n");
		bankroll += bonus;
		textPanel.addText(Display.bodyFont, "" + Strings.get(335)
				+ ": $" + bankroll + "\n");
		this.refreshPanels();
		this.onRefresh();
		((Display) GameMenu.instance).level = 2;
	}

	/**
	 * Stage-end screen. When entrant 0 qualified it adds the stage prize; in every case it lists
	 * the first ballCounts entrants of the sorted order as the ones carried on.
	 */
	private void showSingleResult() {
		topPanel.clear();
		topPanel.addImage(logoSheet, gameType);
		textPanel.clear();
		boolean advanced;
		if (advanced = this.hasPocketAvailable()) {
			topPanel.addText(Display.titleFont, "\n" + Strings.get(339) + "");
			textPanel.addText(Display.bodyFont, "" + Strings.get(341)
					+ ": $" + prizeMoney[gameType][stageIndex] + "\n");
			bankroll += prizeMoney[gameType][stageIndex];
			textPanel.addText(Display.bodyFont,
					"" + Strings.get(334) + ": $"
							+ bankroll + "\n\n");
		} else {
			topPanel.addText(Display.titleFont, "\n" + Strings.get(340) + "");
		}

		int keepCount = ballCounts[gameType][stageIndex];
		textPanel.addText(Display.bodyFont, "" + Strings.get(342) + " "
				+ keepCount + " " + Strings.get(343) + ": \n\n ");

		for (int i = 0; i < keepCount; ++i) {
			textPanel.addText(Display.bodyFont, PlayerSelectMenu.playerNames[ballOrder[i]]
					+ "\n");
		}

		this.refreshPanels();
		this.onRefresh();
		((Display) GameMenu.instance).level = 2;
	}

	private void showReplayInfo() {
		topPanel.clear();
		topPanel.addText(Display.titleFont, this.buildStatusText());
		textPanel.clear();
		int replayIndex = replayOrder[shotIndex];
		textPanel.addText(Display.titleFont, replayTitles[replayIndex] + "\n\n");
		textPanel.addText(Display.bodyFont, "" + Strings.get(344) + ": 5\n");
		textPanel.addText(Display.bodyFont,
				"" + Strings.get(337) + ": "
						+ payouts[gameType][stageIndex][shotIndex] + "\n");
		this.refreshPanels();
		this.onRefresh();
		((Display) GameMenu.instance).level = 2;
	}

	/**
	 * A match without entrant 0 is simulated frame by frame. Each frame is seven draws of
	 * random(0, skill) per side, with equal draws going to the first side, and the frame goes to
	 * whoever wins more of the seven, which is never a tie. The match stops once a side reaches
	 * best = frames / 2 + 1, for example 3 of 5. A match with entrant 0 copies BallControl.scores,
	 * oriented so that result[0] belongs to pair[0].
	 */
	private void simulateMatchups() {
		matchResults = new int[matchups.length][2];
		int totalShots;
		int best = (totalShots = shotSimCounts[gameType][stageIndex][shotIndex])
				/ 2 + 1;

		for (int i = 0; i < matchups.length; ++i) {
			int[] pair = matchups[i];
			int[] result = matchResults[i];
			// Records, by ID, that each side has met the other.
			if (pocketedMasks != null) {
				pocketedMasks[pair[0]] |= 1L << pair[1];
				pocketedMasks[pair[1]] |= 1L << pair[0];
			}

			if (pair[0] != 0 && pair[1] != 0) {
				int firstSkill = PlayerSelectMenu.interpolateStat(pair[0], 4, 0);
				int secondSkill = PlayerSelectMenu.interpolateStat(pair[1], 4, 0);

				for (int frame = 0; frame < totalShots; ++frame) {
					int firstWins = 0;
					int secondWins = 0;

					for (int roll = 0; roll < 7; ++roll) {
						if (Session.random(0, firstSkill) >= Session.random(0, secondSkill)) {
							++firstWins;
						} else {
							++secondWins;
						}
					}

					if (firstWins > secondWins) {
						++result[0];
					} else if (secondWins > firstWins) {
						++result[1];
					}

					if (result[0] >= best || result[1] >= best) {
						break;
					}
				}
			} else {
				result[0] = 0 == pair[0] ? BallControl.scores[0]
						: BallControl.scores[1];
				result[1] = 0 == pair[0] ? BallControl.scores[1]
						: BallControl.scores[0];
			}

			int firstIndex = this.indexOfBall(pair[0]);
			int secondIndex = this.indexOfBall(pair[1]);
			// Round robin: a win adds winPoints and a draw adds tiePoints to both players, while
			// playerScores accumulates the score difference. In a knockout the winner's status
			// becomes 2 and the loser's becomes 0. A drawn knockout goes to the second player.
			if (this.isHumanTurn()) {
				playerScores[firstIndex] += result[0] - result[1];
				playerScores[secondIndex] += result[1] - result[0];
				if (result[0] > result[1]) {
					ballStatus[firstIndex] += winPoints[gameType];
				} else if (result[0] < result[1]) {
					ballStatus[secondIndex] += winPoints[gameType];
				} else {
					ballStatus[secondIndex] += tiePoints[gameType];
					ballStatus[firstIndex] += tiePoints[gameType];
				}
			} else if (result[0] > result[1]) {
				// Knockout winners store status 2, the value sortBallsByStatus moves to the
				// front.
				ballStatus[firstIndex] = 2;
				ballStatus[secondIndex] = 0;
			} else {
				ballStatus[firstIndex] = 0;
				ballStatus[secondIndex] = 2;
			}
		}

	}

	/**
	 * Fills the four columns in ballOrder position order, so it must follow sortBallsByStatus.
	 * Points come from ballStatus and the signed difference from playerScores, so it needs a
	 * round-robin stage, where playerScores exists.
	 */
	private void showRankings() {
		textPanel.clear();
		topPanel.clear();
		topPanel.addImage(logoSheet, gameType);
		topPanel.addText(Display.titleFont, "\n" + Strings.get(316) + "");
		topPanel.onRefresh();
		this.setCell(0, 0, topPanel, 1, 0);
		indexColumn.clear();
		nameColumn.clear();
		statusColumn.clear();
		deltaColumn.clear();
		indexColumn.addText(Display.bodyFont,
				"" + Strings.get(345) + "\n");
		nameColumn.addText(Display.bodyFont, "" + Strings.get(346)
				+ "\n");
		deltaColumn.addText(Display.bodyFont,
				"" + Strings.get(347) + "\n");
		statusColumn.addText(Display.bodyFont,
				"" + Strings.get(348) + "\n");

		for (int i = 0; i < ballOrder.length; ++i) {
			int ball = ballOrder[i];
			statusColumn.addText(Display.bodyFont, ballStatus[i] + "\n");
			deltaColumn.addText(Display.bodyFont,
					(playerScores[i] > 0 ? "+" : "") + playerScores[i]
							+ "\n");
			nameColumn.addText(Display.plainFont, PlayerSelectMenu.playerNames[ball] + "\n");
			indexColumn.addText(Display.bodyFont, (i + 1) + "\n");
		}

		this.setCell(1, 0, menu, 1, 0);
		this.onRefresh();
		menu.onRefresh();
		((Display) GameMenu.instance).level = 2;
	}

	/**
	 * Round-robin stages always continue; other stages continue only when the last selectOption
	 * was 0.
	 */
	private boolean canAdvanceShot() {
		return this.isHumanTurn() || selectedOption == 0;
	}

	/**
	 * Whether entrant 0 goes on. In a non-final stage its position must be below that stage's
	 * ballCounts, and in the final stage it must be first; replay stages always pass. Example:
	 * with keep 4, position 3 qualifies and position 4 does not.
	 */
	private boolean hasPocketAvailable() {
		if (isComputerTurn()) {
			return true;
		}

		int stageCount = this.getPlayerCount();
		int limit = 1;
		int cuePosition = this.indexOfBall(0);
		if (stageIndex < stageCount - 1) {
			limit = ballCounts[gameType][stageIndex];
		}

		if (cuePosition < limit) {
			return true;
		}

		return false;
	}

	/**
	 * True when entrant 0 ranks first, or always in a replay stage.
	 */
	private boolean isCueBallFirst() {
		if (isComputerTurn()) {
			return true;
		}
		int cuePosition;
		if ((cuePosition = this.indexOfBall(0)) == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Sets up the shared match objects and switches to the table. A replay stage uses match type 3
	 * with no opponent. Otherwise entrant 0's opponent is found in matchups, and if entrant 0 has
	 * no match this round, the flow goes straight to the simulated results. On both paths the
	 * rules are applied before the table is reset and the frame started.
	 */
	public final void startGame() {
		int slot = 0;
		if (isComputerTurn()) {
			Session.matchType = 3;
			BallControl.tournamentMode = true;
			GameApp.poolGame.reset();
			BallControl.ruleSet = gameMode[gameType];
			Session.currentTurn = 0;
			Session.currentFrame = 1;
			matchStarted = true;
			BallControl.applyRules(BallControl.ruleSet);
			BallControl.resetTable();
			BallControl.startFrame();
			GameApp.changeState(2);
			return;
		}
		int opponent;
		if ((opponent = this.findRemainingBall(matchups)) == -1) {
			this.setState(5);
			return;
		}
		matchStarted = true;
		Session.matchType = 0;
		BallControl.tournamentMode = true;
		BallControl.ruleSet = gameMode[gameType];
		BallControl.setFrameCount(shotSimCounts[gameType][stageIndex][shotIndex]);
		GameApp.poolGame.reset();
		BallControl.setHumanPlayers(1);
		Session.addOpponent(opponent);
		Session.addOpponent(opponent);
		Session.currentTurn = 0;
		Session.currentFrame = 1;
		BallControl.applyRules(BallControl.ruleSet);
		BallControl.resetTable();
		BallControl.startFrame();
		GameApp.changeState(2);
	}

	/**
	 * Returns the ID paired with entrant 0, or -1 when 0 is in no pair, for example when it sits
	 * out an odd round-robin round.
	 */
	private int findRemainingBall(int[][] pairs) {
		for (int i = 0; i < pairs.length; ++i) {
			int[] pair;
			if ((pair = pairs[i])[0] == 0) {
				return pair[1];
			}

			if (pair[1] == 0) {
				return pair[0];
			}
		}

		return -1;
	}

	/**
	 * Restores the record written by saveState and reads fields in the same order. resetGame runs
	 * first, so any field the stream does not supply keeps its reset value. Any read failure is
	 * printed and swallowed, and the reset values are applied again with matchStarted cleared.
	 */
	public static final void loadState(DataInputStream stream) {
		resetGame();

		try {
			matchStarted = stream.readBoolean();
			gameStage = stream.readInt();
			Session.difficulty = gameStage;
			gameType = stream.readInt();
			stageIndex = stream.readInt();
			shotIndex = stream.readInt();
			bankroll = stream.readInt();
			// The branch depends on the gameType and stageIndex just read, the same test saveState
			// uses, so both sides agree on whether the arrays follow.
			if (!isComputerTurn()) {
				int ballCount;
				ballOrder = new int[ballCount = stream.readInt()];
				ballStatus = new int[ballCount];

				for (int i = 0; i < ballCount; ++i) {
					ballOrder[i] = stream.readInt();
					ballStatus[i] = stream.readInt();
				}

				int maskCount;
				// A count of zero reads back as null, mirroring how saveState writes a null array.
				if ((maskCount = stream.readInt()) > 0) {
					pocketedMasks = new long[maskCount];

					for (int i = 0; i < maskCount; ++i) {
						pocketedMasks[i] = stream.readLong();
					}
				} else {
					pocketedMasks = null;
				}

				int scoreCount;
				if ((scoreCount = stream.readInt()) > 0) {
					playerScores = new int[scoreCount];

					for (int i = 0; i < scoreCount; ++i) {
						playerScores[i] = stream.readInt();
					}
				} else {
					playerScores = null;
				}

				int initialCount;
				if ((initialCount = stream.readInt()) > 0) {
					initialBalls = new int[initialCount];

					for (int i = 0; i < initialCount; ++i) {
						initialBalls[i] = stream.readInt();
					}
				} else {
					initialBalls = null;
				}

				int matchupCount;
				matchups = new int[matchupCount = stream.readInt()][2];

				for (int i = 0; i < matchupCount; ++i) {
					matchups[i][0] = stream.readInt();
					matchups[i][1] = stream.readInt();
				}

				int roundCount;
				matchRounds = new int[roundCount = stream.readInt()][][];

				for (int i = 0; i < roundCount; ++i) {
					int entries = stream.readInt();
					matchRounds[i] = new int[entries][2];

					for (int j = 0; j < entries; ++j) {
						matchRounds[i][j][0] = stream.readInt();
						matchRounds[i][j][1] = stream.readInt();
					}
				}
			} else {
				System.out.println("Here, uh oh");
				ballOrder = null;
				ballStatus = null;
				playerScores = null;
				pocketedMasks = null;
				matchups = (int[][]) null;
			}
			// The flag says whether a match in progress follows. Without one, the flow resumes at
			// the round screen (state 3), which keeps the loaded matchups.
			if (stream.readBoolean()) {
				GameApp.poolGame.load(stream);
			} else {
				state = 3;
			}
		} catch (Exception e) {
			e.printStackTrace();
			resetGame();
			matchStarted = false;
		}

	}

	/**
	 * Writes matchStarted, gameStage, gameType, stageIndex, shotIndex and bankroll. For non-replay
	 * stages it then writes each array as a count followed by its items, with null arrays written
	 * as count 0. Last comes a flag, followed by the in-progress match when Session.finished is
	 * false. Errors are printed and swallowed.
	 */
	public static final void saveState(DataOutputStream stream) {
		try {
			stream.writeBoolean(matchStarted);
			stream.writeInt(gameStage);
			stream.writeInt(gameType);
			stream.writeInt(stageIndex);
			stream.writeInt(shotIndex);
			stream.writeInt(bankroll);
			if (!isComputerTurn()) {
				stream.writeInt(ballOrder.length);

				int i;
				for (i = 0; i < ballOrder.length; ++i) {
					stream.writeInt(ballOrder[i]);
					stream.writeInt(ballStatus[i]);
				}

				if (pocketedMasks != null) {
					stream.writeInt(pocketedMasks.length);

					for (i = 0; i < pocketedMasks.length; ++i) {
						stream.writeLong(pocketedMasks[i]);
					}
				} else {
					stream.writeInt(0);
				}

				if (playerScores != null) {
					stream.writeInt(playerScores.length);

					for (i = 0; i < playerScores.length; ++i) {
						stream.writeInt(playerScores[i]);
					}
				} else {
					stream.writeInt(0);
				}

				if (initialBalls != null) {
					stream.writeInt(initialBalls.length);

					for (i = 0; i < initialBalls.length; ++i) {
						stream.writeInt(initialBalls[i]);
					}
				} else {
					stream.writeInt(0);
				}

				// matchups has no null marker and is dereferenced directly here, so it must be
				// allocated before a save in a stage whose type is not 3. A null matchRounds is
				// written as a count of zero.
				stream.writeInt(matchups.length);

				int j;
				for (j = 0; j < matchups.length; ++j) {
					stream.writeInt(matchups[j][0]);
					stream.writeInt(matchups[j][1]);
				}

				stream.writeInt(matchRounds == null ? 0 : matchRounds.length);

				for (j = 0; matchRounds != null && j < matchRounds.length; ++j) {
					stream.writeInt(matchRounds[j].length);

					for (int k = 0; k < matchRounds[j].length; ++k) {
						stream.writeInt(matchRounds[j][k][0]);
						stream.writeInt(matchRounds[j][k][1]);
					}
				}
			}

			if (!Session.finished) {
				stream.writeBoolean(true);
				GameApp.poolGame.save(stream);
			} else {
				stream.writeBoolean(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
