/*
 * Runs a multi-stage snooker tournament as a state machine. gameState holds the phase, processKeys
 * turns key presses into transitions, and each transition goes through showPhase, which fills the
 * title and body text and chooses the control for the lower cell. League stages (round types 0 and
 * 1) pair everyone round-robin and rank by points and frame difference. Knockout stages pair
 * neighbours in currentOrder and draw the results as a scrolling bracket. Timed stages (type 3)
 * play a replay against the clock and pay a prize per second. All tournament progress lives in
 * static fields that readState and writeState persist in one fixed field order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Gfx;
import com.dorbeno.j2me.lib.gfx.GfxUtil;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.Control;
import com.dorbeno.j2me.lib.gui.image.TextBox;
import com.dorbeno.j2me.lib.gui.image.TextLabel;
import com.dorbeno.j2me.lib.gui.layout.Frame;
import com.dorbeno.j2me.lib.gui.layout.GridLayout;
import com.dorbeno.j2me.lib.gui.layout.Keys;
import com.dorbeno.j2me.lib.gui.layout.ScrollPane;
import com.dorbeno.j2me.lib.gui.layout.TextArea;
import com.dorbeno.j2me.lib.snd.Music;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.Strings;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A two-row grid: row 0 holds the title text and row 1 holds either the scrolling body text or one
 * of the custom bracket controls.
 */
public final class TournamentScreen extends GridLayout {
	/**
	 * League points for a won match, indexed by setIndex and added to roundScores in
	 * computeResults.
	 */
	private static final int[] pointsPerWin = { 2 };
	/**
	 * League points each player gets when a match is drawn, indexed by setIndex.
	 */
	private static final int[] pointsPerTie = { 1 };

	/**
	 * Number of stages (matchIndex values) in each set, so a stage is the last one when matchIndex
	 * equals this minus one.
	 */
	public static final int[] matchesPerSet = { 1, 1 };

	/**
	 * Indexed by setIndex and copied into GameScreen.ruleSet when a league or knockout game
	 * starts.
	 */
	public static final int[] roundSizes = { 2 };

	/**
	 * Per set and stage, six token counts, one per player tier, which setTokens caps by the free
	 * ids in each tier before drawing the field.
	 */
	public static final int[][][] startValues = { { { 32, 0, 0, 0, 0, 0 } } };

	/**
	 * Round type per set and stage: 0 and 1 are treated as league by isHumanRound, 3 is the timed
	 * type checked by isSpecialRound, and any other value runs as knockout.
	 */
	public static final int[][] roundTypes = { { 2 }, { 3 } };

	/**
	 * How many players at the top of currentOrder carry into the next stage; canContinue also uses
	 * it as the finishing position the player must beat.
	 */
	public static final int[][] qualifierCounts = { { -1 }, { -1 } };

	/**
	 * Number of entrants per set and stage; a knockout with 32 entrants has 32 >> (i + 1) matches
	 * in round i, that is 16, 8, 4, 2 and 1.
	 */
	public static final int[][] slotCounts = { { 32 } };

	/**
	 * Round count per set and stage as returned by getSlotCount; in league stages a value of -1
	 * makes getSlotCount derive it from the entrant count.
	 */
	public static final int[][] stageCounts = { { 5 }, { 1 } };

	/**
	 * Frames per match for each set, stage and round; a match needs length / 2 + 1 frame wins, so
	 * 3 frames need 2.
	 */
	public static final int[][][] gameLengths = { { { 3, 3, 3, 3, 3 } } };

	/**
	 * Prize paid per second of elapsed time in timed rounds, indexed by set, stage and round, as
	 * multiplied in showPrize.
	 */
	public static final int[][][] prizeValues = { { { 5000, 7000, 8000, 9000, 10000 } }, { { 60, 70, 80, 90, 100, 110, 120, 130, 140, 150 } } };

	/**
	 * Bonus added to totalWinnings when the player qualifies from a stage in showQualifiers.
	 */
	public static final int[][] bonusValues = { { 10000 }, { 25000 } };

	/**
	 * Maps roundIndex to the shared index into replayFiles, roundTimes and the team and colour
	 * names; roundIndex 0 maps to entry 8 of each.
	 */
	public static final int[] roundOrder = { 8, 3, 9, 0, 5, 2, 7, 4, 1, 6 };

	/**
	 * Passed with the replay path to GameScreen.setup for timed rounds, one value per replay.
	 */
	public static final int[] roundTimes = { 150, 240, 120, 105, 90, 105, 180, 240, 105, 90 };

	/**
	 * Resource paths of the recorded table positions for timed rounds, chosen through roundOrder.
	 */
	public static final String[] replayFiles = { "/time_6reds1black.replay", "/time_15reds.replay", "/time_6redsb.replay", "/time_colours.replay", "/time_colours2.replay", "/time_linecolours.replay", "/time_luckybreak.replay", "/time_redscircle.replay", "/time_redsblackpink.replay", "/time_4redblue.replay" };

	/**
	 * Saved and restored with the tournament; readState copies it into Match.difficulty, and at
	 * level 2 a winning first place leads to the win screen.
	 */
	public static int levelIndex = 0;
	/**
	 * setIndex, matchIndex and roundIndex together index every table above, so they must stay in
	 * range of the nested arrays.
	 */
	public static int setIndex = 0;
	public static int matchIndex = 0;
	public static int roundIndex = 0;

	/**
	 * Current phase: 1 set intro, 2 stage intro, 3 round preview, 4 score or prize after a game, 5
	 * round results, 7 qualifiers, 8 final results, 9 eliminated, 10 won, 11 replays the game on
	 * select; 0 ignores input.
	 */
	public static int gameState = 0;

	/**
	 * One bit per player id already drawn into the field, so ids must stay below 64; pickBit sets
	 * bits and countFreeSlots reads them.
	 */
	public static long usedMask = 0L;

	/**
	 * Player ids of the current field; after reorderPlayers it is in ranking order, which
	 * trimOrder and showQualifiers rely on.
	 */
	public static int[] currentOrder = null;
	/**
	 * Ids in their first-stage draw order with the player's id 0 at index 0; buildLeftPairings
	 * maps rotation positions through it.
	 */
	public static int[] seedOrder = null;
	/**
	 * Parallel to currentOrder: league points, or in knockouts winsNeeded for a winner and 0 for a
	 * loser.
	 */
	public static int[] roundScores = null;
	/**
	 * League frame difference parallel to currentOrder, used by sortPairs as the tie-breaker; null
	 * in knockout stages.
	 */
	public static int[] pointTotals = null;

	/**
	 * In league stages, one bitmask per player id of the opponents already met; 32 entries, null
	 * otherwise.
	 */
	public static long[] playerMasks = null;

	/**
	 * Matches of the current round as pairs of player ids.
	 */
	public static int[][] pairings = null;
	/**
	 * Frames won in each match, parallel to pairings and rebuilt by computeResults.
	 */
	public static int[][] pairScores = null;

	/**
	 * Knockout pairings per round; buildRightPairings stores its new pairings array here, so the
	 * current round's entry is the same array as pairings.
	 */
	public static int[][][] resultsHistory = null;
	/**
	 * Frame scores per knockout round, copied from pairScores after each round so the whole
	 * bracket can be saved.
	 */
	public static int[][][] savedResults = null;

	/**
	 * Box image for one bracket match; when it fails to load, the constructor defines a plain
	 * frame of the same role.
	 */
	public Sprite champBox;
	public Sprite blackCircle;
	public Sprite snookerWon;
	public Sprite brandLogo;
	public Sprite sponsorLogo;
	/**
	 * eventLogo, brandLogo and sponsorLogo are tiled behind the final's result only when all three
	 * images are present.
	 */
	public Sprite eventLogo = null;
	/**
	 * Horizontal offset of the logo tiles; paint moves it back and forth by one pixel per frame.
	 */
	public int logoScroll = 0;

	/**
	 * Logo drawn for each tile in turn: 0 brand, 1 event, 2 sponsor.
	 */
	private int[] scrollPattern = { 0, 1, 0, 2 };
	/**
	 * patternIndex walks through scrollPattern tile by tile; patternSlot is the index each row
	 * wraps back to.
	 */
	private int patternIndex = 0;
	private int patternSlot = 0;

	/**
	 * Sum of prizes and bonuses, shown on the score screens and saved with the tournament.
	 */
	public static int totalWinnings = 0;

	/**
	 * Holds the result passed to finishMatch; a nonzero value stops knockout progress in
	 * canAdvanceRound.
	 */
	public static int timerValue = 0;

	public static boolean firstRun = true;
	/**
	 * True while a tournament is under way; set by resetState and startGame, cleared when leaving
	 * to the menu, and saved first by writeState.
	 */
	public static boolean matchInProgress = false;

	static {
		new GridLayout(1);
	}

	private static TextArea titleText;
	/**
	 * Scroll pane whose text area is bodyText, placed in row 1 whenever plain text is shown.
	 */
	public static ScrollPane contentLayout;
	private static TextArea bodyText;
	public static BitmapFont titleFont;

	/**
	 * Set at the end of onEnter and cleared in onExit; paintScreen draws nothing while it is
	 * false.
	 */
	private static boolean screenVisible = false;

	/**
	 * Knockout bracket control created once in the constructor and placed in row 1 by showBracket
	 * and showReplay.
	 */
	private static Control mainControl;

	/**
	 * Set on every bracket paint and cleared when the stage intro is confirmed.
	 */
	public static boolean boardDrawn = false;

	/**
	 * scrollUpHeld and scrollDownHeld are refreshed from the keys on each processKeys call and
	 * read by the bracket's paint.
	 */
	static boolean scrollUpHeld = false;

	static boolean scrollDownHeld = false;

	/**
	 * Once set, the bracket's initLayout stops resetting the scroll position when entered again in
	 * state 3.
	 */
	private static boolean skipRequested = false;

	/**
	 * Last sentence built by getMatchIntro, buildResultText or buildScoreText, each of which also
	 * returns it.
	 */
	static String statusText = "";

	/**
	 * Shared scratch for the round title; getRoundLabel calls getRoundName, which overwrites it
	 * before the count is appended.
	 */
	private static String roundLabel = "";

	/**
	 * Draws left in each of the six tiers, filled by setTokens and spent by takeToken.
	 */
	private static int[] tokenCounts = new int[6];

	private static String timeMessage = "";

	/**
	 * resultText, textPosition, textDelay and cursorVisible drive the typewriter display of league
	 * results.
	 */
	private String resultText = "";
	private int textPosition = 0;
	private int textDelay = 0;
	private boolean cursorVisible = true;

	/**
	 * Y of the last pointer event, compared with the next move to pick a scroll direction.
	 */
	public static int lastPointerY;

	/**
	 * Gaps start at half the length and halve down to 1, and insertionStep sorts each gapped
	 * subsequence. Ties on keys are ordered by values, and extra is permuted the same way. For
	 * example, keys {2,4,4} with values {0,1,3} sorted descending become {4,4,2} with values
	 * {3,1,0}. The sort is not stable.
	 */
	public static final void sortPairs(int[] keys, int[] values, boolean ascending, int[] extra)
	{
		// Shell sort on keys; values break ties, extra is carried along
		for (int gap = keys.length / 2; gap > 0; gap /= 2) {
			for (int start = 0; start < gap; start++) {
				insertionStep(keys, values, gap, start, ascending, extra);
			}
		}
	}

	/**
	 * Gapped insertion: each element at start + k·gap is swapped backwards until the element
	 * before it is already in order, moving the same positions in values and extra.
	 */
	private static void insertionStep(int[] keys, int[] values, int gap, int start, boolean ascending, int[] extra)
	{
		for (int i = start + gap; i < keys.length; i += gap) {
			for (int j = i; j >= gap; j -= gap)
			{
				int prev = j - gap;
				// The element stays where it is when its key is in order against the previous one,
				// or the keys are equal and values are in order (or values is null); in descending
				// mode that means keys[j] <= keys[prev].
				if ((ascending || keys[j] <= keys[prev]) && (!ascending || keys[j] >= keys[prev])
						&& (ascending || values == null || keys[j] != keys[prev] || values[j] <= values[prev])
						&& (!ascending || values == null || keys[j] != keys[prev] || values[j] >= values[prev])) {
					break;
				}
				int tmpKey = keys[j];
				keys[j] = keys[prev];
				keys[prev] = tmpKey;

				if (extra != null) {
					int tmpExtra = extra[j];
					extra[j] = extra[prev];
					extra[prev] = tmpExtra;
				}

				if (values != null) {
					int tmpValue = values[j];
					values[j] = values[prev];
					values[prev] = tmpValue;
				}
			}
		}
	}

	/**
	 * Maps a round type 0 to 3 to its localized stage name; any other value gives an empty string.
	 */
	public static final String getPhaseLabel(int index)
	{
		switch (index) {
		case 0:
			return "" + Strings.get(344) + "";
		case 1:
			return "" + Strings.get(345) + "";
		case 2:
			return "" + Strings.get(346) + "";
		case 3:
			return "" + Strings.get(347) + "";
		default:
			return "";
		}
	}

	/**
	 * Localized name of the set for setIndex 0 or 1, shown as the set intro title and in the final
	 * results.
	 */
	public static final String getModeLabel(int index)
	{
		switch (index) {
		case 0:
			return "" + Strings.get(348) + "";
		case 1:
			return "" + Strings.get(349) + "";
		default:
			return "";
		}
	}

	/**
	 * Localized subtitle of the set intro for setIndex 0 or 1.
	 */
	public static final String getSideLabel(int index)
	{
		switch (index) {
		case 0:
			return "" + Strings.get(350) + "";
		case 1:
			return "" + Strings.get(351) + "";
		default:
			return "";
		}
	}

	/**
	 * Localized name for a roundOrder index 0 to 9; out-of-range values give an empty string.
	 */
	public static final String getTeamName(int index)
	{
		switch (index) {
		case 0:
			return "" + Strings.get(312) + "";
		case 1:
			return "" + Strings.get(313) + "";
		case 2:
			return "" + Strings.get(314) + "";
		case 3:
			return "" + Strings.get(315) + "";
		case 4:
			return "" + Strings.get(316) + "";
		case 5:
			return "" + Strings.get(317) + "";
		case 6:
			return "" + Strings.get(318) + "";
		case 7:
			return "" + Strings.get(319) + "";
		case 8:
			return "" + Strings.get(320) + "";
		case 9:
			return "" + Strings.get(321) + "";
		default:
			return "";
		}
	}

	/**
	 * Localized colour name for a roundOrder index 0 to 9, empty otherwise.
	 */
	public static final String getColourName(int index)
	{
		switch (index) {
		case 0:
			return "" + Strings.get(322) + "";
		case 1:
			return "" + Strings.get(323) + "";
		case 2:
			return "" + Strings.get(324) + "";
		case 3:
			return "" + Strings.get(325) + "";
		case 4:
			return "" + Strings.get(326) + "";
		case 5:
			return "" + Strings.get(327) + "";
		case 6:
			return "" + Strings.get(328) + "";
		case 7:
			return "" + Strings.get(329) + "";
		case 8:
			return "" + Strings.get(330) + "";
		case 9:
			return "" + Strings.get(331) + "";
		default:
			return "";
		}
	}

	public static final boolean isDemo()
	{
		return false;
	}

	/**
	 * Sets up the two grid rows and the shared text areas, loads the sprites and builds the
	 * bracket control once. The control's row spacing depends on the box sprite, so the sprites
	 * must be loaded before it is built.
	 */
	public TournamentScreen()
	{
		super(2);

		configureCell(0, 1, -1, 0);
		configureCell(1, 1, 1, 0);

		// titleFont, titleText, contentLayout and bodyText are static, so each new instance
		// replaces them for every static method.
		titleFont = Frame.titleFont;
		titleText = new TextArea();
		titleText.align = 3;
		contentLayout = new ScrollPane();
		bodyText = contentLayout.textArea;
		bodyText.align = 1;

		this.champBox = Sprite.load("/champbox.png");
		this.blackCircle = Sprite.load("/blackcirc.png");
		this.snookerWon = Sprite.load("/snookerwon.png");
		this.brandLogo = Sprite.load("/p1logo.png");
		this.eventLogo = Sprite.load("/wsc.png");
		this.sponsorLogo = Sprite.load("/betfred.png");

		// Without the box image, define a plain frame big enough for three text lines
		if (this.champBox.images[0] == null) {
			// The box must fit three text rows because names are drawn at zero and two row
			// spacings, so it is at least three label-font heights tall.
			int boxHeight = Gfx.scaleY(45);
			if (boxHeight < Frame.labelFont.height() * 3) {
				boxHeight = Frame.labelFont.height() * 3;
			}

			int boxWidth = Gfx.scaleX(110);
			this.champBox.defineFrame(0, 0, 0, boxWidth, boxHeight, 0, 0, 0, 0);
		}

		// Knockout bracket, and the final's celebration screen once results are in
		mainControl = new Control() {
			BitmapFont nameFont = Frame.bodyFont;
			BitmapFont bannerFont = Frame.titleFont;
			final int topY = Menus.titleHeight;
			// A third of the box height minus one; the first name sits at the box top and the
			// second at twice this. A 45-pixel box gives 14, and rowHeight is 56.
			final int rowSpacing = champBox.frameHeight(0) / 3 - 1;
			final int rowHeight = rowSpacing * 4;
			// Column pitch per round; boxGap is the strip at the column's right used for connector
			// lines.
			final int boxWidth = Gfx.scaleX(130);
			final int boxGap = Gfx.scaleX(20);
			// Horizontal offset whose target is -roundIndex × boxWidth, so the current round ends
			// up at the left edge.
			int scrollOffset;
			// Vertical offset of the columns: negative values move them up; it is bounded by
			// manual scrolling and the automatic bounce.
			int scrollStep;
			int[] clipRect = new int[4];
			boolean scrollDown;
			// -1 when idle; the automatic vertical bounce runs only when this is exactly 0, and
			// manual scrolling sets it back to -1.
			int hold = -1;
			private boolean scrollForward = true;

			// The scroll position is reset on the first round, on results, and on the first round
			// preview; setting skipRequested means later previews keep the current scroll.
			public final void initLayout() {
				if (roundIndex == 0 || gameState == 5 || gameState == 3 && !skipRequested)
				{
					this.scrollOffset = -roundIndex * this.boxWidth;
					this.scrollStep = 0;
					this.scrollDown = false;
					this.hold = -1;

					if (gameState != 0) {
						skipRequested = true;
					}
				}
			}

			public final void saveClip(Graphics graphics) {
				this.clipRect[0] = graphics.getClipX();
				this.clipRect[1] = graphics.getClipY();
				this.clipRect[2] = graphics.getClipWidth();
				this.clipRect[3] = graphics.getClipHeight();
			}

			public final void restoreClip(Graphics graphics) {
				graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
			}

			public final void paint(Graphics graphics) {
				boardDrawn = true;
				// The control takes the full height above the softkeys on every paint.
				bounds.height = (short) (Gfx.screenHeight - Frame.softkeyHeight);

				// The clip is saved so the final overlay after the bracket can draw outside the
				// board area once it is restored.
				saveClip(graphics);

				short boardBottom = bounds.height;
				graphics.setClip(0, this.topY, Gfx.screenWidth, boardBottom - this.topY);

				int stageCount = stageCounts[setIndex][matchIndex];
				boolean showingResults = gameState == 5;

				// The previous round stays visible as the leftmost column so its winners can be
				// traced; on the results screen the current round is leftmost instead.
				int firstVisible = roundIndex - 1;

				// The columns slide left one pixel per frame until they reach the target, and snap
				// to it if they overshoot.
				int minOffset = -roundIndex * this.boxWidth;
				if (this.scrollOffset > minOffset) {
					this.scrollOffset--;
				}
				if (this.scrollOffset < minOffset) {
					this.scrollOffset = minOffset;
				}

				if (showingResults) {
					firstVisible++;
				}
				if (firstVisible < 0) {
					firstVisible = 0;
				}

				// How far the first visible column overflows the board. For example, 8 boxes of 56
				// pixels on a 300-pixel board give 148; a negative value means the column fits.
				int maxScroll = resultsHistory[firstVisible].length * this.rowHeight - (bounds.height - this.topY);

				if (this.hold > 0) {
					this.hold--;
				}
				// Manual scrolling keeps scrollStep between -maxScroll and 0, and flips the bounce
				// direction when it meets either end.
				if (scrollDownHeld) {
					if (this.scrollStep > -maxScroll) {
						this.scrollStep--;
					} else {
						this.scrollDown = !this.scrollDown;
					}
					this.hold = -1;
				} else if (scrollUpHeld) {
					if (this.scrollStep < 0) {
						this.scrollStep++;
					} else {
						this.scrollDown = !this.scrollDown;
					}
					this.hold = -1;
				} else if (this.hold == 0) {
					// When everything fits, the column is centred by shifting it down half the
					// spare space.
					if (maxScroll < 0) {
						this.scrollStep = -(maxScroll >> 1);
					} else if (this.scrollOffset == minOffset) {
						// The automatic bounce runs only after the horizontal slide has finished,
						// and travels from one rowHeight above the top to one rowHeight beyond the
						// bottom.
						if (this.scrollDown) {
							if (this.scrollStep > -maxScroll - this.rowHeight) {
								this.scrollStep--;
							} else {
								this.scrollDown = !this.scrollDown;
							}
						} else if (this.scrollStep < this.rowHeight) {
							this.scrollStep++;
						} else {
							this.scrollDown = !this.scrollDown;
						}
					}
				}

				// playerB, scoreA and scoreB survive the loop, and the final overlay reads the
				// values left by the last box drawn; if nothing is drawn they stay 0, 0 and player
				// 1.
				int rowOffset = 0;
				int playerA = 0;
				int playerB = 1;
				int scoreA = 0;
				int scoreB = 0;
				for (int round = firstVisible; round < stageCount; round++) {
					int boxesInRound = resultsHistory[round].length;
					int roundX = this.scrollOffset + this.boxWidth * round;
					int roundY = this.topY + this.scrollStep;
					int extraY = 0;

					// Later rounds are spread out so each box sits between the two it follows
					if (round > firstVisible) {
						int depth = round - firstVisible;
						extraY = (1 << depth >> 1) * this.rowHeight - (this.rowHeight >> 1);
						rowOffset = (1 << depth) * this.rowHeight - this.rowHeight;
						round = depth + firstVisible;
					}

					int boxTop = roundY + extraY;
					int connectorTop = 0;
					for (int row = 0; row < boxesInRound; row++) {
						int connectorRight = roundX + this.boxWidth - this.boxGap;
						int connectorY = boxTop + (this.rowHeight >> 1) - this.rowSpacing / 2;

						// Boxes outside the visible area are skipped, but the connector and
						// position bookkeeping after this block still advance.
						if (roundX + this.boxWidth - this.boxGap >= 0 && roundX <= Gfx.screenWidth && boxTop + this.rowHeight >= this.topY
								&& boxTop - (rowOffset + this.rowHeight) <= boardBottom) {
							// Connectors are drawn for every round except the last. Each odd row
							// adds a vertical line up to the previous row's connector and a stub
							// from their midpoint into the next column. The expression (connectorY
							// + connectorTop) >> 1 holds because + binds tighter than >>.
							if (round < stageCount - 1) {
								GfxUtil.setColor(graphics, 13880360);
								graphics.drawLine(connectorRight, connectorY, connectorRight + (this.boxGap >> 1), connectorY);

								if (row % 2 == 1) {
									graphics.drawLine(connectorRight + (this.boxGap >> 1), connectorTop, connectorRight + (this.boxGap >> 1), connectorY);
									graphics.drawLine(connectorRight + (this.boxGap >> 1), connectorY + connectorTop >> 1, connectorRight + this.boxGap, connectorY + connectorTop >> 1);
								}
							}

							// Boxes are not drawn on the final's results screen, where the overlay
							// covers the board.
							if (roundIndex != stageCount - 1 || !showingResults) {
								// Without the box image, a filled rectangle with a one-pixel
								// border and a centred "Vs" takes its place.
								if (champBox.images[0] == null) {
									graphics.setColor(16119820);
									graphics.fillRect(roundX, boxTop, champBox.frameWidth(0), champBox.frameHeight(0));

									graphics.setColor(1339701);
									graphics.fillRect(roundX + 1, boxTop + 1, champBox.frameWidth(0) - 2, champBox.frameHeight(0) - 2);

									short vsWidth = this.nameFont.stringWidth("Vs");
									int vsX = champBox.frameWidth(0) - vsWidth >> 1;
									int vsY = champBox.frameHeight(0) - this.nameFont.height() >> 1;

									this.nameFont.drawString(graphics, "Vs", roundX + vsX, boxTop + vsY, GameScreen.textAnchor);
								} else {
									champBox.draw(graphics, 0, roundX, boxTop);
								}
							}

							// Names appear only for rounds already reached; later columns show
							// empty boxes.
							if (round <= roundIndex) {
								playerA = resultsHistory[round][row][0];
								playerB = resultsHistory[round][row][1];
								int labelY = boxTop;

								// pairScores holds only the latest round. With results showing,
								// the first visible column is that round and later columns have no
								// names, so the row indexes match.
								if (showingResults) {
									scoreA = pairScores[row][0];
									scoreB = pairScores[row][1];

									if (round != stageCount - 1) {
										// Scores are right-aligned against the connector strip;
										// the width is measured with an extra "0" so the text
										// keeps room for one more digit.
										this.nameFont.drawString(graphics, ":" + scoreA,
												roundX + this.boxWidth - this.nameFont.stringWidth(":" + scoreA + 0) - this.boxGap - 2, labelY, GameScreen.textAnchor);
										this.nameFont.drawString(graphics, ":" + scoreB,
												roundX + this.boxWidth - this.nameFont.stringWidth(":" + scoreB + 0) - this.boxGap - 2, labelY + this.rowSpacing + this.rowSpacing, GameScreen.textAnchor);
									}
								}

								// On the final's results only the pair's first name is drawn, at
								// the middle row.
								if (roundIndex == stageCount - 1 && showingResults) {
									this.nameFont.drawString(graphics, PlayerSelectScreen.shortNames[playerA], roundX + (champBox.frameWidth(0) >> 1) - (this.nameFont.stringWidth(PlayerSelectScreen.shortNames[playerA]) >> 1), labelY + this.rowSpacing, GameScreen.textAnchor);
								} else {
									this.nameFont.drawString(graphics, PlayerSelectScreen.shortNames[playerA], roundX + (champBox.frameWidth(0) >> 1) - (this.nameFont.stringWidth(PlayerSelectScreen.shortNames[playerA]) >> 1), labelY, GameScreen.textAnchor);
									this.nameFont.drawString(graphics, PlayerSelectScreen.shortNames[playerB], roundX + (champBox.frameWidth(0) >> 1) - (this.nameFont.stringWidth(PlayerSelectScreen.shortNames[playerB]) >> 1), labelY + this.rowSpacing + this.rowSpacing, GameScreen.textAnchor);
								}
							}
						}
						// The next odd row joins its connector to this one, and boxTop moves down
						// by the gap of this depth plus one row.
						connectorTop = connectorY;
						boxTop += rowOffset + this.rowHeight;
					}
				}
				restoreClip(graphics);

				// Final results: logos or a solid background, the optional circle, the trophy
				// image and two banner strips, then return so no scroll arrow is drawn.
				if (roundIndex == stageCount - 1 && showingResults)
				{
					if (brandLogo.images[0] != null && eventLogo.images[0] != null && sponsorLogo.images[0] != null)
					{
						graphics.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);

						// Logo rows are rounded up to cover the screen and then to an even number.
						// A 320-pixel screen with 50-pixel logos gives 6.4, then 7, then 8.
						int rows = Gfx.screenHeight / brandLogo.frameHeight(0);
						if (Gfx.screenHeight % brandLogo.frameHeight(0) != 0) {
							rows++;
						}
						if (rows % 2 != 0) {
							rows++;
						}

						// Tile the logos in a scrolling pattern behind the final result
						patternSlot = 0;
						for (int y = 0; y < rows * brandLogo.frameHeight(0); y += brandLogo.frameHeight(0)) {
							// Each row spans twice the pattern width, (4 × width) << 1, leaving
							// enough tiles to cover the screen while logoScroll shifts them by up
							// to four logo widths.
							for (int x = 0; x < scrollPattern.length * brandLogo.frameWidth(0) << 1; x += brandLogo.frameWidth(0)) {
								switch (scrollPattern[patternIndex]) {
								case 0:
									brandLogo.draw(graphics, 0, x - logoScroll, y);
									break;
								case 1:
									eventLogo.draw(graphics, 0, x - logoScroll, y);
									break;
								case 2:
									sponsorLogo.draw(graphics, 0, x - logoScroll, y);
									break;
								default:
									break;
								}

								patternIndex++;
								if (patternIndex >= scrollPattern.length) {
									patternIndex = 0;
								}
							}

							patternIndex++;
							if (patternIndex >= scrollPattern.length) {
								patternIndex = patternSlot;
							}
						}

						patternIndex = patternSlot;

						// logoScroll moves back and forth between 0 and four logo widths, one
						// pixel per frame, reversing at each end.
						if (this.scrollForward) {
							logoScroll++;
						} else {
							logoScroll--;
						}

						if (logoScroll > brandLogo.frameWidth(0) * scrollPattern.length) {
							logoScroll--;
							this.scrollForward = false;
						}

						if (logoScroll < 0) {
							logoScroll++;
							this.scrollForward = true;
						}

						// When the circle image is missing but the trophy image is present, a
						// filled disc 60 scaled pixels narrower than the screen is drawn under the
						// trophy.
						if (blackCircle.images[0] == null && snookerWon.images[0] != null)
						{
							int circleSize = Gfx.screenWidth - Gfx.scaleX(60);

							graphics.setColor(0);
							graphics.fillArc(Gfx.screenWidth - circleSize >> 1, Gfx.screenHeight - circleSize >> 1, circleSize, circleSize, 0, 360);
						}
					}
					else {
						graphics.setColor(24366);
						graphics.fillRect(0, 0, Gfx.screenWidth, Gfx.screenHeight);
					}

					if (blackCircle.images[0] != null)
					{
						blackCircle.draw(graphics, 0, Gfx.screenWidth - blackCircle.imageWidth(0) >> 1, Gfx.screenHeight - blackCircle.imageHeight(0) >> 1);
					}

					short fontHeight = this.bannerFont.height();

					snookerWon.draw(graphics, 0, Gfx.screenWidth - snookerWon.imageWidth(0) >> 1, Gfx.screenHeight - snookerWon.imageHeight(0) >> 1);

					// Each banner is an outer band two pixels taller than the inner band drawn
					// over it, leaving a one-pixel edge. One banner sits an eighth of the screen
					// from the top and one the same distance from the bottom.
					graphics.setColor(16777215);
					graphics.fillRect(0, (Gfx.screenHeight >> 3) - 3, Gfx.screenWidth, fontHeight + 6);

					graphics.setColor(0);
					graphics.fillRect(0, (Gfx.screenHeight >> 3) - 2, Gfx.screenWidth, fontHeight + 4);

					graphics.setColor(16777215);
					graphics.fillRect(0, Gfx.screenHeight - (Gfx.screenHeight >> 3) - fontHeight - 3, Gfx.screenWidth, fontHeight + 6);

					graphics.setColor(0);
					graphics.fillRect(0, Gfx.screenHeight - (Gfx.screenHeight >> 3) - fontHeight - 2, Gfx.screenWidth, fontHeight + 4);

					// When the final's first player has more frames, fixed strings are shown.
					// Otherwise the second player's short name is shown in upper case, followed by
					// string 371.
					if (scoreA > scoreB)
					{
						this.bannerFont.drawString(graphics, "" + Strings.get(357) + "", (Gfx.screenWidth >> 1) - (this.bannerFont.stringWidth("" + Strings.get(357) + "") >> 1), Gfx.screenHeight >> 3, GameScreen.textAnchor);
						this.bannerFont.drawString(graphics, "" + Strings.get(296) + "", (Gfx.screenWidth >> 1) - (this.bannerFont.stringWidth("" + Strings.get(296) + "") >> 1), Gfx.screenHeight - (Gfx.screenHeight >> 3) - fontHeight, GameScreen.textAnchor);
					}
					else {
						this.bannerFont.drawString(graphics, "" + Strings.get(288) + "", (Gfx.screenWidth >> 1) - (this.bannerFont.stringWidth("" + Strings.get(288) + "") >> 1), Gfx.screenHeight >> 3, GameScreen.textAnchor);
						this.bannerFont.drawString(graphics, PlayerSelectScreen.shortNames[playerB].toUpperCase() + " " + Strings.get(371) + "", (Gfx.screenWidth >> 1) - (this.bannerFont.stringWidth(PlayerSelectScreen.shortNames[playerB].toUpperCase() + " " + Strings.get(371) + "") >> 1), Gfx.screenHeight - (Gfx.screenHeight >> 3) - fontHeight, GameScreen.textAnchor);
					}
					return;
				}
				// The scroll arrow is hidden in the last two rounds and on the results of the
				// third-from-last.
				if (roundIndex != stageCount - 1 && roundIndex != stageCount - 2)
				{
					if (roundIndex == stageCount - 3 && showingResults) {
						return;
					}
					Menus.arrowSprite.draw(graphics, 3, (Gfx.screenWidth - Menus.arrowSprite.frameWidth(3)) / 2, Gfx.screenHeight - 14);
				}
			}
		};
		mainControl.initLayout();

		layoutButtons();
	}

	/**
	 * Starts a tournament at the first set, stage and round with no winnings, in the set intro
	 * state. readState calls it first so that fields the save does not cover get these defaults.
	 */
	public static final void resetState()
	{
		firstRun = false;

		setIndex = 0;
		roundIndex = 0;
		matchIndex = 0;
		totalWinnings = 0;
		matchInProgress = true;
		timerValue = 0;

		gameState = 1;
	}

	/**
	 * roundIndex must be below the length of roundOrder (10) for this and the three lookups that
	 * follow.
	 */
	public static final String getReplayPath()
	{
		int index = roundOrder[roundIndex];
		return replayFiles[index];
	}

	public static final int getRoundTime()
	{
		int index = roundOrder[roundIndex];
		return roundTimes[index];
	}

	public static final String getCurrentTeamName()
	{
		int index = roundOrder[roundIndex];
		return getTeamName(index);
	}

	public static final String getCurrentColourName()
	{
		int index = roundOrder[roundIndex];
		return getColourName(index);
	}

	/**
	 * Builds the match introduction from the round name and the names of Match.player1 and
	 * Match.player2, and keeps it in statusText.
	 */
	public static final String getMatchIntro() {
		statusText = "" + Strings.get(332) + " " + getRoundName() + " " + Strings.get(333) + " " + PlayerSelectScreen.playerNames[Match.player1] + " " + Strings.get(334) + " " + PlayerSelectScreen.playerNames[Match.player2] + ".\n";
		return statusText;
	}

	/**
	 * Builds player 1's name with a won or lost phrase and the frame score framesWon[0] :
	 * framesWon[1].
	 */
	public static final String buildResultText(boolean playerWon) {
		String separator = " ";
		if (playerWon) {
			statusText = PlayerSelectScreen.playerNames[Match.player1] + separator + "" + Strings.get(335) + "" + separator + GameScreen.framesWon[0] + " : " + GameScreen.framesWon[1];
		}
		else {
			statusText = PlayerSelectScreen.playerNames[Match.player1] + separator + "" + Strings.get(336) + "" + separator + GameScreen.framesWon[0] + " : " + GameScreen.framesWon[1];
		}

		return statusText;
	}

	/**
	 * Builds a line naming the next frame number and the match length, then a second line that
	 * depends on the frames played so far. If frames have been played, the second line names the
	 * leader or says the players are level; before any frame it uses string 343. With framesWon
	 * {2,1} and bestOf 5 the first line uses 4 and 5, and player 1 leads 2 to 1. String 341 or 340
	 * is picked by whether the leader's count exceeds 1.
	 */
	public static final String buildScoreText() {
		int played = GameScreen.framesWon[0] + GameScreen.framesWon[1];

		statusText = "" + Strings.get(337) + " " + (played + 1) + " " + Strings.get(338) + " " + GameScreen.bestOf + ".\n";

		if (played > 0) {
			if (GameScreen.framesWon[0] > GameScreen.framesWon[1]) {
				String suffix = GameScreen.framesWon[0] > 1 ? " " + Strings.get(341) + " " : " " + Strings.get(340) + " ";

				statusText = statusText + PlayerSelectScreen.playerNames[Match.player1] + " " + Strings.get(339) + " " + GameScreen.framesWon[0] + suffix + GameScreen.framesWon[1] + ".\n";
			}
			else if (GameScreen.framesWon[0] < GameScreen.framesWon[1]) {
				String suffix = GameScreen.framesWon[1] > 1 ? " " + Strings.get(341) + " " : " " + Strings.get(340) + " ";

				statusText = statusText + PlayerSelectScreen.playerNames[Match.player2] + " " + Strings.get(339) + " " + GameScreen.framesWon[1] + suffix + GameScreen.framesWon[0] + ".\n";
			}
			else {
				statusText = statusText + "" + Strings.get(342) + "";
			}
		}
		else {
			statusText = statusText + "" + Strings.get(343) + "";
		}

		return statusText;
	}

	/**
	 * Track 1 by default. In timed stages, state 10 gives 2 after a new record and 3 otherwise. In
	 * other stages, state 9 gives 3 and state 10 gives 2.
	 */
	public final int getMusicTrack() {
		int track = 1;

		if (isSpecialRound()) {
			if (gameState == 10)
			{
				if (GameScreen.newRecord) {
					track = 2;
				} else {
					track = 3;
				}
			}
		}
		else if (gameState == 9) {
			track = 3;
		} else if (gameState == 10) {
			track = 2;
		}

		return track;
	}

	/**
	 * The track is restarted only when it differs, so calling this on every phase change keeps the
	 * music playing.
	 */
	public final void updateMusic() {
		int track = getMusicTrack();

		if (Music.currentTrack() != track) {
			Music.play(0, track, true, 0, 100);
		}
	}

	/**
	 * Rebuilds the screen for whatever gameState holds, for example after finishMatch or readState
	 * set it directly. Visibility is switched on last so no frame is painted before the content is
	 * ready.
	 */
	public final void onEnter() {
		showPhase(gameState);

		updateMusic();

		refresh();
		super.onEnter();

		Frame.slideIn(titleText, 20, 500, 200);
		Frame.slideIn(contentLayout, 17, 100, 500);

		screenVisible = true;
	}

	public final void onExit()
	{
		// Hiding first stops paintScreen from drawing the text areas while they are cleared.
		screenVisible = false;

		Menus.frame.reset();

		titleText.clear();

		bodyText.clear();

		super.onExit();
	}

	public final void refresh() {
		super.refresh();
	}

	/**
	 * Sets the phase without calling showPhase: timed stages go to final results (8), others to
	 * round results (5). The screen's onEnter then runs showPhase with it, which for 5 computes
	 * the results.
	 */
	public static final void finishMatch(int result) {
		if (isSpecialRound()) {
			gameState = 8;
		} else {
			gameState = 5;
		}
		timerValue = result;
	}

	public final void handleInput() {
		super.handleInput();

		processKeys();

		// The typewriter runs only on league round results, the only case where showReplay fills
		// resultText.
		if (gameState == 5 && isHumanRound()) {
			typeText();
		}
	}

	public final void paintScreen(Graphics graphics) {
		if (!screenVisible) {
			return;
		}

		super.paintScreen(graphics);
	}

	/**
	 * Rounds in the current stage. For a league with a count of -1, a round-robin needs n - 1
	 * rounds for an even field and n for an odd one, so 8 players give 7 and 7 give 7. Otherwise
	 * the table value is used, such as 5 for a 32-player knockout.
	 */
	public static final int getSlotCount()
	{
		if (isHumanRound())
		{
			if (stageCounts[setIndex][matchIndex] == -1) {
				if (slotCounts[setIndex][matchIndex] % 2 == 0) {
					return slotCounts[setIndex][matchIndex] - 1;
				}
				return slotCounts[setIndex][matchIndex];
			}
			return stageCounts[setIndex][matchIndex];
		}
		return stageCounts[setIndex][matchIndex];
	}

	public final int getMatchesPerSet() {
		return matchesPerSet[setIndex];
	}

	/**
	 * The main menu is set as the return screen before leaving so the session comes back there.
	 */
	private void exitToMenu()
	{
		GameApp.setReturnScreen(Menus.mainMenu);

		matchInProgress = false;

		GameApp.returnToMenu();
	}

	/**
	 * At the end of a stage, a qualified player goes to the final results if this was the last
	 * stage, or else to the next stage intro; a non-qualifier goes to the eliminated screen.
	 */
	private void advanceMatch()
	{
		if (canContinue()) {
			if (matchIndex == getMatchesPerSet() - 1) {
				showPhase(8);
				return;
			}
			matchIndex++;
			showPhase(2);
			return;
		}
		showPhase(9);
	}

	/**
	 * After the last round of a stage, go to the qualifiers screen if stages remain, else close
	 * the stage. A knockout with a nonzero timerValue goes to the eliminated screen instead.
	 */
	private void advanceRound()
	{
		if (canAdvanceRound()) {
			if (roundIndex == getSlotCount() - 1)
			{
				if (matchIndex < getMatchesPerSet() - 1) {
					showPhase(7);
					return;
				}
				advanceMatch();
				return;
			}
			roundIndex++;
			showPhase(3);
			return;
		}
		showPhase(9);
	}

	public final void processKeys()
	{
		// Select and back are edge presses; the scroll flags are held states, updated on every
		// call even in phases that ignore input.
		boolean select = Keys.pressed(32784);
		boolean back = Keys.pressed(65536);

		scrollUpHeld = Keys.held(1);
		scrollDownHeld = Keys.held(8);

		switch (gameState)
		{
		case 0:
			return;

		case 1:
			if (select) {
				// Timed sets skip the stage intro and go straight to the round preview.
				if (isSpecialRound()) {
					showPhase(3);
					return;
				}
				showPhase(2);
				return;
			}
			if (back) {
				exitToMenu();
				return;
			}
			break;

		case 2:
			if (select)
			{
				// Cleared here and set again when the bracket next paints.
				boardDrawn = false;
				showPhase(3);
				return;
			}
			break;

		case 3:
			if (select)
			{
				startGame();
				return;
			}
			break;

		case 4:
			if (select)
			{
				// Timed stages have no results screen, so select advances exactly as advanceRound
				// does.
				if (isSpecialRound()) {
					if (canAdvanceRound()) {
						if (roundIndex == getSlotCount() - 1)
						{
							if (matchIndex < getMatchesPerSet() - 1) {
								showPhase(7);
								return;
							}
							advanceMatch();
							return;
						}
						roundIndex++;
						showPhase(3);
						return;
					}
					showPhase(9);
					return;
				}
				showPhase(5);
				return;
			}
			break;

		case 5:
			if (select) {
				// The first select reveals the remaining results text; only a select after that
				// advances.
				if (!isTextFinished()) {
					skipText();
					return;
				}
				advanceRound();
				return;
			}
			break;

		case 7:
			if (select) {
				advanceMatch();
				return;
			}
			break;

		case 8:
			if (select) {
				// Only a non-timed first place at level 2 reaches the win screen; every other case
				// returns to the menu.
				if (!isSpecialRound() && isLeading()) {
					if (levelIndex == 2) {
						showPhase(10);
						return;
					}
					exitToMenu();
					return;
				}
				exitToMenu();
				return;
			}
			break;

		case 9:
			if (select) {
				exitToMenu();
				return;
			}
			break;

		case 10:
			if (select) {
				GameApp.setReturnScreen(Menus.mainMenu);

				matchInProgress = false;

				GameApp.showScreen(Menus.creditsMenu);
			}
			break;

		case 11:
			if (select) {
				startGame();
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * gameState is set before building because layoutButtons reads it. The previous value lets
	 * state 3 skip rebuilding pairings when it is shown again.
	 */
	private void showPhase(int newPhase) {
		int oldState = gameState;
		gameState = newPhase;
		switch (newPhase) {
		case 1:
			showDialog(getModeLabel(setIndex), getSideLabel(setIndex), 3);
			// A new set always starts from its first stage.
			matchIndex = 0;
			break;

		case 2:
		{
			// Timed stages draw no field; others draw the entrants before the stage intro, and the
			// round counter restarts.
			if (!isSpecialRound()) {
				prepareRound();
			}

			int roundType = roundTypes[setIndex][matchIndex];
			showDialog("" + Strings.get(353) + "", getPhaseLabel(roundType), 2);

			roundIndex = 0;
			break;
		}

		case 3:
			if (!isSpecialRound()) {
				// The field is trimmed and paired only when entering state 3 from another phase,
				// so re-entering the preview keeps the same matches.
				if (oldState != 3) {
					trimOrder();

					if (isHumanRound()) {
						buildLeftPairings();
					}
					else {
						buildRightPairings();
					}
				}

				showBracket();
			}
			else {
				showTimeTrialIntro();
			}

			GameApp.resetTimer();
			break;

		case 4:
			if (isSpecialRound()) {
				showPrize();
				break;
			}
			showScore();
			break;

		case 5:
			// computeResults locates players by their positions in currentOrder, so it must run
			// before reorderPlayers changes them; showReplay then reads pairScores.
			computeResults();
			reorderPlayers();
			showReplay();
			break;

		case 7:
			// In non-timed stages the field is sorted again so the qualifier list shows the final
			// ranking.
			if (!isSpecialRound()) {
				reorderPlayers();
			}
			showQualifiers();
			break;

		case 8:
			showResults();
			break;

		case 9:
			showLoseScreen();
			break;

		case 10:
			showWinScreen();
			break;

		default:
			break;
		}

		updateMusic();
	}

	/**
	 * In league and timed stages the round count is appended after a slash, so round 3 of 7 reads
	 * as the round name followed by "/7".
	 */
	private static String getRoundLabel() {
		roundLabel = getRoundName();

		int slots = getSlotCount();

		if (isHumanRound() || isSpecialRound())
		{
			roundLabel = roundLabel + "/" + slots;
		}

		return roundLabel;
	}

	/**
	 * Knockout rounds get their own names for the last three rounds: with 5 rounds, index 4 uses
	 * string 141, 3 uses 140 and 2 uses 139. All other rounds use string 352 followed by
	 * roundIndex + 1.
	 */
	private static String getRoundName() {
		int slots = getSlotCount();
		if (!isHumanRound() && !isSpecialRound()) {
			if (roundIndex == slots - 1) {
				roundLabel = "" + Strings.get(141) + "";
			} else if (roundIndex == slots - 2) {
				roundLabel = "" + Strings.get(140) + "";
			} else if (roundIndex == slots - 3) {
				roundLabel = "" + Strings.get(139) + "";
			} else {
				roundLabel = "" + Strings.get(352) + " " + (roundIndex + 1);
			}
		} else {
			roundLabel = "" + Strings.get(352) + " " + (roundIndex + 1);
		}
		return roundLabel;
	}

	private void layoutButtons()
	{
		titleText.relayout();
		titleText.bounds.height = (short) Menus.titleHeight;
		titleText.align = 3;

		bodyText.align = 3;

		// On league results the text pane is made shorter by a scaled 64 pixels before relayout.
		if (gameState == 5) {
			contentLayout.bounds.height -= Gfx.scaleY(64);
		}

		contentLayout.relayout();
		setCell(0, 0, titleText, -1, 0);
		setCell(1, 0, contentLayout, 1, 0);
	}

	/**
	 * Replaces both rows with the given title and body, then sets the softkey mode after refresh.
	 */
	private void showDialog(String title, String body, int softkeys) {
		titleText.clear();
		titleText.bounds.height = (short) Menus.titleHeight;
		titleText.align = 3;
		titleText.append(titleFont, title);
		bodyText.clear();
		bodyText.align = 3;
		bodyText.append(Frame.bodyFont, body);
		contentLayout.relayout();
		setCell(0, 0, titleText, 1, 3);
		setCell(1, 0, contentLayout, 3, 0);
		refresh();
		((Frame) Menus.frame).softkeyMode = softkeys;
	}

	/**
	 * Linear search giving a player's position in currentOrder, or -1 when absent.
	 */
	private int findPlayerIndex(int playerId) {
		for (int i = 0; i < currentOrder.length; i++) {
			if (currentOrder[i] == playerId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Counts the clear bits of usedMask in the tier's inclusive id range, defaultSlots[tier] to
	 * slotLimits[tier].
	 */
	private int countFreeSlots(int tier) {
		int count = 0;
		int min = PlayerSelectScreen.defaultSlots[tier];
		int max = PlayerSelectScreen.slotLimits[tier];

		for (int i = min; i <= max; i++) {
			if ((usedMask & 1L << i) == 0L) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Copies the six tier counts, capping each by that tier's free ids. Clearing the mask only for
	 * the first stage keeps later draws from repeating earlier entrants.
	 */
	private void setTokens(int[] source, boolean reset) {
		if (reset) {
			usedMask = 0L;
		}

		for (int i = 0; i < 6; i++) {
			tokenCounts[i] = source[i];
			int free = countFreeSlots(i);
			if (free < tokenCounts[i]) {
				tokenCounts[i] = free;
			}
		}
	}

	/**
	 * Starts at a random tier and scans all six cyclically, spending and returning the first tier
	 * with draws left, or -1 when all are empty. From start 4 with only tier 0 stocked, it checks
	 * 4, 5 and 0 and returns 0.
	 */
	private int takeToken() {
		int start = Match.random(0, 5);

		for (int i = 0; i < 6; i++) {
			int idx = (start + i) % 6;

			if (tokenCounts[idx] > 0) {
				tokenCounts[idx]--;
				return idx;
			}
		}

		return -1;
	}

	/**
	 * Tries candidate ids min + ((start + i) mod span) for i below span from a random start,
	 * claims the first one whose bit is clear, and returns 1 if none is free.
	 */
	private int pickBit(int tier) {
		int min = PlayerSelectScreen.defaultSlots[tier];
		int max = PlayerSelectScreen.slotLimits[tier];
		int span = max - min;
		int start = Match.random(0, span);

		for (int i = 0; i < span; i++) {
			int bit = (i + start) % span + min;

			if ((usedMask & 1L << bit) == 0L)
			{
				usedMask |= 1L << bit;
				return bit;
			}
		}

		return 1;
	}

	/**
	 * True only for round types 0 and 1, which run as league stages.
	 */
	private static boolean isHumanRound()
	{
		if (roundTypes[setIndex][matchIndex] != 0 && roundTypes[setIndex][matchIndex] != 1)
		{
			return false;
		}

		return true;
	}

	public static final boolean isSpecialRound() {
		if (roundTypes[setIndex][matchIndex] == 3)
		{
			return true;
		}

		return false;
	}

	/**
	 * Builds a field of slotCounts entrants. In the first stage the player (id 0) is placed first
	 * and the others are drawn by tier, and the order is kept in seedOrder. Later stages carry
	 * over the first qualifierCounts players and draw the rest. League stages get fresh points and
	 * opponent masks; knockouts get bracket arrays.
	 */
	private void prepareRound() {
		int count;
		int[] roundPlayers = new int[count = slotCounts[setIndex][matchIndex]];

		if (matchIndex == 0) {
			seedOrder = new int[count];

			setTokens(startValues[setIndex][matchIndex], true);

			roundPlayers[0] = 0;
			seedOrder[0] = 0;

			for (int i = 1; i < count; i++)
			{
				roundPlayers[i] = pickBit(takeToken());
				seedOrder[i] = roundPlayers[i];
			}
		}
		else {
			// When the new stage is no larger than the qualifier count, it is filled entirely from
			// the top of the previous ranking.
			int kept = qualifierCounts[setIndex][matchIndex - 1];
			if (count > kept)
			{
				for (int i = 0; i < kept; i++) {
					roundPlayers[i] = currentOrder[i];
				}

				setTokens(startValues[setIndex][matchIndex], false);

				for (int i = kept; i < count; i++)
				{
					roundPlayers[i] = pickBit(takeToken());
				}
			}
			else {
				for (int i = 0; i < count; i++) {
					roundPlayers[i] = currentOrder[i];
				}
			}
		}

		currentOrder = roundPlayers;

		roundScores = new int[count];

		if (isHumanRound()) {
			pointTotals = new int[count];
			playerMasks = new long[32];
			return;
		}

		playerMasks = null;
		pointTotals = null;

		int rounds;
		resultsHistory = new int[rounds = stageCounts[setIndex][matchIndex]][][];
		savedResults = new int[rounds][][];

		for (int i = 0; i < rounds; i++) {
			// Reads as slotCounts >> (i + 1), halving the matches each round: 16, 8, 4, 2, 1 for
			// 32 entrants.
			int gameCount = slotCounts[setIndex][matchIndex] >> i + 1;
			resultsHistory[i] = new int[gameCount][2];
			savedResults[i] = new int[gameCount][2];
		}
	}

	/**
	 * From knockout round 1 on, keeps only the first slotCounts >> roundIndex ids; reorderPlayers
	 * put the winners first, so round 2 of 32 keeps 8. Scores restart for the new round.
	 */
	private void trimOrder() {
		if (isHumanRound()) {
			return;
		}

		if (roundIndex == 0) {
			return;
		}

		int count;
		int[] newOrder = new int[count = slotCounts[setIndex][matchIndex] >> roundIndex];

		for (int i = 0; i < count; i++) {
			newOrder[i] = currentOrder[i];
		}

		currentOrder = newOrder;

		roundScores = new int[count];
	}

	/**
	 * League fields sort by points descending with frame difference as tie-breaker. Knockout
	 * fields list winners before losers, each group in its previous order.
	 */
	private void reorderPlayers() {
		if (isHumanRound()) {
			sortPairs(roundScores, pointTotals, false, currentOrder);
			return;
		}

		// Winners first, then losers, keeping their relative order
		int[] temp = new int[currentOrder.length];

		int count = 0;
		for (int i = 0; i < currentOrder.length; i++) {
			// A winner's score is winsNeeded, which is 2 for the three-frame matches in
			// gameLengths (3 / 2 + 1).
			if (roundScores[i] == 2) {
				temp[count] = currentOrder[i];
				count++;
			}
		}

		for (int i = 0; i < currentOrder.length; i++) {
			if (roundScores[i] == 0) {
				temp[count] = currentOrder[i];
				count++;
			}
		}

		currentOrder = temp;
	}

	/**
	 * Uses the circle method, and positions are mapped through seedOrder. With 4 players, rounds 0
	 * to 2 produce (0,3)(2,1), (2,3)(1,0) and (1,3)(0,2), covering all six pairs once. With an odd
	 * field one position sits out each round; round 0 of 3 pairs 2 with 1.
	 */
	private void buildLeftPairings() {
		// Round-robin rotation of the seeded players, one step per round
		int count;
		pairings = new int[count = currentOrder.length / 2][2];

		boolean odd = currentOrder.length % 2 == 1;

		int round = roundIndex;

		for (int i = 0; i < count; i++)
		{
			int p1;
			int p2;
			if (odd) {
				p1 = (round + (currentOrder.length - i - 1)) % currentOrder.length;
				p2 = (round + (i + 1)) % currentOrder.length;
			}
			else if (i == 0) {
				// For an even field the last position stays fixed while the others rotate through
				// it.
				int shift = round == 0 ? 0 : round + 1;
				p1 = (currentOrder.length - shift) % currentOrder.length;
				p2 = currentOrder.length - 1;
			} else {
				int pivot = currentOrder.length - round - 1;
				p1 = (currentOrder.length - 1 + (pivot - i)) % (currentOrder.length - 1);
				p2 = (pivot + i) % (currentOrder.length - 1);
			}

			int playerA = seedOrder[p1];
			int playerB = seedOrder[p2];

			pairings[i][0] = playerA;
			pairings[i][1] = playerB;
		}
	}

	/**
	 * Pairs neighbours 0-1, 2-3 and so on, so the field length must be even. The same array is
	 * stored as this round's bracket column.
	 */
	private void buildRightPairings() {
		pairings = new int[currentOrder.length / 2][2];

		resultsHistory[roundIndex] = pairings;

		int j = 0;
		for (int i = 0; i < currentOrder.length; i += 2)
		{
			int p1 = currentOrder[i];
			int p2 = currentOrder[i + 1];

			pairings[j][0] = p1;
			pairings[j][1] = p2;

			j++;
		}
	}

	/**
	 * Only for timed stages: sets newRecord and the message according to whether the elapsed time
	 * beats the best time, storing the new best when it does.
	 */
	private boolean buildTimeMessage() {
		timeMessage = "";

		if (!isSpecialRound()) {
			return false;
		}

		if (Menus.bestTime > Match.elapsedTime)
		{
			GameScreen.newRecord = true;

			timeMessage = "" + Strings.get(363) + " " + GameScreen.formatTime(Match.elapsedTime) + " " + Strings.get(366) + "";

			Menus.bestTime = Match.elapsedTime;
		}
		else
		{
			GameScreen.newRecord = false;

			timeMessage = "" + Strings.get(363) + " " + GameScreen.formatTime(Match.elapsedTime) + " " + Strings.get(365) + "";
		}

		return true;
	}

	private void showWinScreen() {
		((Frame) Menus.frame).setBackground("/winscreen.png");

		titleText.clear();
		titleText.append(Frame.titleFont, "" + Strings.get(354) + "");

		bodyText.clear();
		bodyText.append(Frame.bodyFont, "\n\n" + Strings.get(358) + "\n\n");

		layoutButtons();

		refresh();

		((Frame) Menus.frame).softkeyMode = 2;
	}

	/**
	 * Timed stages also show the elapsed time and the record message.
	 */
	private void showLoseScreen() {
		titleText.clear();
		titleText.append(Frame.titleFont, "" + Strings.get(355) + "");

		bodyText.clear();
		bodyText.append(Frame.bodyFont, "\n\n" + Strings.get(356) + "\n\n");

		if (buildTimeMessage()) {
			bodyText.append(Frame.bodyFont, timeMessage);
		}

		layoutButtons();

		refresh();

		((Frame) Menus.frame).softkeyMode = 2;
	}

	private void showResults() {
		titleText.clear();

		if (isSpecialRound()) {
			// The title is chosen before buildTimeMessage updates Menus.bestTime, since it
			// compares against the old best.
			if (Menus.bestTime > Match.elapsedTime) {
				titleText.append(Frame.titleFont, "" + Strings.get(357) + "");
			}
			else
			{
				titleText.append(Frame.titleFont, "" + Strings.get(370) + "");
			}

			bodyText.clear();
			bodyText.append(Frame.titleFont, "TIME : " + GameScreen.formatTime(Match.elapsedTime) + "\n");
			bodyText.append(Frame.titleFont, "FOULS : " + Match.fouls + "\n\n\n");
			if (buildTimeMessage()) {
				bodyText.append(Frame.bodyFont, timeMessage);
			}
		}
		else
		{
			titleText.append(Frame.titleFont, "" + Strings.get(357) + "");

			bodyText.clear();
			bodyText.append(Frame.bodyFont, "" + Strings.get(367) + ":\n");

			bodyText.append(Frame.titleFont, getModeLabel(setIndex) + "\n\n");

			// The unlock message appears only below level 2 and when the next level is unlocked.
			if (levelIndex < 2 && Menus.isUnlocked(1, levelIndex + 1))
			{
				bodyText.append(Frame.bodyFont, "" + Strings.get(368) + ":\n");

				bodyText.append(Frame.bodyFont, "\n" + Menus.unlockText(levelIndex + 1));
			}
		}

		layoutButtons();

		refresh();

		((Frame) Menus.frame).softkeyMode = 2;
	}

	/**
	 * League rounds with more than one match show a scrolling list of pairings. Knockouts, and any
	 * round with a single match, show the bracket control.
	 */
	private void showBracket() {
		titleText.clear();
		titleText.append(Frame.titleFont, getRoundLabel());
		titleText.relayout();
		titleText.bounds.height = (short) Menus.titleHeight;
		titleText.align = 3;
		setCell(0, 0, titleText, 1, 0);

		Gfx.invalidate();

		if (pairings.length > 1) {
			// Scrolling list of this round's pairings
			final Control bracket = new Control() {
				TextLabel[] leftLabels;
				TextLabel[] rightLabels;
				TextBox vsBox;

				int contentHeight = 0;
				int rowGap = Gfx.scaleY(6);
				int margin = Gfx.scaleY(16);
				int scrollPos = 0;
				boolean scrollUp = true;

				// Each row centres the two names around the shared "vs" box; its height is the
				// taller name plus rowGap. The visible height is then cut to two thirds, and
				// contentHeight includes both margins.
				public final void initLayout() {
					int y = margin;

					leftLabels = new TextLabel[pairings.length];
					rightLabels = new TextLabel[pairings.length];

					vsBox = new TextBox(Frame.titleFont, "" + Strings.get(373) + "");

					vsBox.bounds.x = (short) ((bounds.width - vsBox.bounds.width) / 2);

					for (int i = 0; i < pairings.length; i++) {
						int[] pair = pairings[i];

						leftLabels[i] = new TextLabel(3, Frame.smallFont, PlayerSelectScreen.playerNames[pair[0]]);
						leftLabels[i].bounds.width = (short) (bounds.width / 2 - vsBox.bounds.width / 2);
						leftLabels[i].initLayout();
						leftLabels[i].bounds.x = (short) (bounds.width / 2 - leftLabels[i].bounds.width - vsBox.bounds.width / 2);

						rightLabels[i] = new TextLabel(3, Frame.smallFont, PlayerSelectScreen.playerNames[pair[1]]);
						rightLabels[i].bounds.width = (short) (bounds.width / 2 - vsBox.bounds.width / 2);
						rightLabels[i].initLayout();
						rightLabels[i].bounds.x = (short) (bounds.width / 2 + vsBox.bounds.width / 2);

						int maxHeight = (leftLabels[i].bounds.height > rightLabels[i].bounds.height ? leftLabels[i].bounds.height : rightLabels[i].bounds.height) + rowGap;

						leftLabels[i].bounds.y = rightLabels[i].bounds.y = (short) y;
						leftLabels[i].bounds.height = rightLabels[i].bounds.height = (short) maxHeight;

						leftLabels[i].initLayout();
						rightLabels[i].initLayout();

						y += maxHeight;
					}

					bounds.height = (short) (bounds.height * 2 / 3);

					contentHeight = y + margin;
				}

				// scrollPos is 16.16 fixed point. Each frame adds or subtracts frameDelta ×
				// 1048576 >> 16, which equals frameDelta × 16, bouncing between 0 and the
				// overflow.
				public final void paint(Graphics graphics) {
					Gfx.pushClip(bounds);

					// scrollPos is 16.16 fixed point; bounce between top and bottom when the list overflows
					if (contentHeight > bounds.height + margin)
					{
						if (scrollUp) {
							scrollPos += ((Application.frameDelta ^ 0x100000) & 0x8000000) != 0
									? -(int) (-Application.frameDelta * 1048576L >> 16)
									: (int) (Application.frameDelta * 1048576L >> 16);

							// The overflow limit in fixed point; 40 pixels of overflow gives 40 <<
							// 16 = 2621440.
							if (scrollPos > (contentHeight - bounds.height < 0 ? -(-(contentHeight - bounds.height) << 16) : contentHeight - bounds.height << 16))
							{
								scrollPos = contentHeight - bounds.height < 0 ? -(-(contentHeight - bounds.height) << 16) : contentHeight - bounds.height << 16;
								scrollUp = false;
							}
						}
						else
						{
							scrollPos -= ((Application.frameDelta ^ 0x100000) & 0x8000000) != 0
									? -(int) (-Application.frameDelta * 1048576L >> 16)
									: (int) (Application.frameDelta * 1048576L >> 16);

							if (scrollPos < 0) {
								scrollPos = 0;
								scrollUp = true;
							}
						}
					}
					else
					{
						// When the list fits, a negative scroll centres it. A 200-pixel view with
						// 150 pixels of content gives -25 pixels, so the rows start 25 pixels
						// lower.
						scrollPos = -(bounds.height - contentHeight < 0 ? -(-(bounds.height - contentHeight) << 16) : bounds.height - contentHeight << 16) / 2;
					}

					int offsetY = bounds.y - (scrollPos < 0 ? -(-scrollPos >> 16) : scrollPos >> 16);

					for (int i = 0; i < pairings.length; i++) {
						// Offsets are added only for drawing and removed afterwards, so the stored
						// layout positions stay the same from frame to frame.
						leftLabels[i].bounds.y += offsetY;
						rightLabels[i].bounds.y += offsetY;

						leftLabels[i].paint(graphics);

						int vsY = ((leftLabels[i].bounds.height > rightLabels[i].bounds.height ? leftLabels[i].bounds.height : rightLabels[i].bounds.height) - vsBox.bounds.height) / 2;

						// The "vs" box is moved to this row's vertical centre for drawing, then
						// moved back.
						vsBox.bounds.y += rightLabels[i].bounds.y + vsY;
						vsBox.paint(graphics);
						vsBox.bounds.y -= rightLabels[i].bounds.y + vsY;

						rightLabels[i].paint(graphics);

						rightLabels[i].bounds.y -= offsetY;
						leftLabels[i].bounds.y -= offsetY;
					}

					Gfx.popClip();
				}
			};
			bracket.initLayout();

			bodyText.clear();

			if (isHumanRound()) {
				setCell(1, 0, bracket, 1, 0);
			} else {
				setCell(1, 0, mainControl, 1, 0);
			}
		}
		else {
			setCell(1, 0, mainControl, 1, 0);
		}

		refresh();

		((Frame) Menus.frame).softkeyMode = 2;
	}

	private void showReplay() {
		titleText.clear();
		titleText.append(Frame.titleFont, getRoundLabel());

		bodyText.clear();

		// League results are typed out line by line. A drawn match keeps the first player as the
		// listed winner, because the winner test uses >= and the loser test uses <.
		if (isHumanRound()) {
			resultText = "\n\n" + Strings.get(370) + "...\n\n";

			textPosition = 0;
			textDelay = 0;
			for (int i = 0; i < pairings.length; i++) {
				int[] pair = pairings[i];
				int[] scores = pairScores[i];

				String winner = scores[0] >= scores[1] ? PlayerSelectScreen.playerNames[pair[0]] : PlayerSelectScreen.playerNames[pair[1]];
				String loser = scores[0] < scores[1] ? PlayerSelectScreen.playerNames[pair[0]] : PlayerSelectScreen.playerNames[pair[1]];

				int winnerScore = Math.max(scores[0], scores[1]);
				int loserScore = Math.min(scores[0], scores[1]);

				String verb = scores[0] != scores[1] ? "" + Strings.get(371) + "" : "" + Strings.get(372) + "";

				resultText = resultText + winner + " " + verb + " " + winnerScore + ":" + loserScore + " \n     " + Strings.get(373) + " " + loser + "\n\n";
			}

			resultText = resultText + "\n" + Strings.get(374) + ".\n";
			resultText = resultText.toUpperCase();

			layoutButtons();

			// Left alignment overrides the centring that layoutButtons just applied.
			bodyText.align = 0;
		}
		else {
			setCell(0, 0, titleText, -1, 3);
			setCell(1, 0, mainControl, 1, 0);
		}

		refresh();

		((Frame) Menus.frame).softkeyMode = 2;

		// Preload the final's celebration images
		if (roundIndex == stageCounts[setIndex][matchIndex] - 1)
		{
			if (blackCircle == null) {
				blackCircle = Sprite.load("/blackcircle.png");
			}
			if (blackCircle != null) {
				blackCircle.prepare();
			}

			if (snookerWon == null) {
				snookerWon = Sprite.load("/snookerwon.png");
			}
			if (snookerWon != null) {
				snookerWon.prepare();
			}

			if (brandLogo == null) {
				brandLogo = Sprite.load("/p1logo.png");
			}
			if (brandLogo != null) {
				brandLogo.prepare();
			}

			if (eventLogo == null) {
				eventLogo = Sprite.load("/wsc.png");
			}
			if (eventLogo != null) {
				eventLogo.prepare();
			}

			if (sponsorLogo == null) {
				sponsorLogo = Sprite.load("/betfred.png");
			}
			if (sponsorLogo != null) {
				sponsorLogo.prepare();
			}
		}
	}

	private boolean isTextFinished() {
		if (textPosition == resultText.length()) {
			return true;
		}

		return false;
	}

	/**
	 * Moves to the last character with enough delay for one immediate step, so the whole text
	 * appears and isTextFinished becomes true.
	 */
	private void skipText() {
		textPosition = resultText.length() - 1;

		textDelay = 100;

		typeText();
	}

	/**
	 * Each step spends 50 ms of the accumulated frame time, or 200 ms at a line break. It shows
	 * the text up to the current character with a blinking underscore, and restores the scroll
	 * position that relayout would reset.
	 */
	private void typeText() {
		textDelay += Application.frameMillis;

		if (textPosition < resultText.length() && textDelay > 50) {
			int scrollY = bodyText.scrollY;

			// Pause longer at line breaks
			if (resultText.charAt(textPosition) == '\n') {
				textDelay -= 200;
			} else {
				textDelay -= 50;
			}

			bodyText.clear();
			bodyText.append(Frame.smallFont, resultText.substring(0, textPosition++));

			if (cursorVisible) {
				bodyText.append(Frame.smallFont, "_");
			}

			cursorVisible = !cursorVisible;

			bodyText.relayout();

			bodyText.scrollY = scrollY;
		}

		// Auto-scrolls while text is still appearing, and until textDelay passes 2000 ms after the
		// last character, but only if the text is taller than the pane.
		if ((textDelay < 2000 || textPosition < resultText.length()) && bodyText.contentSize.height > bodyText.bounds.height - bodyText.padding)
		{
			bodyText.scrollBy(-Application.frameDelta * 32);
		}
	}

	private void showScore() {
		titleText.clear();
		titleText.append(Frame.titleFont, getRoundLabel());

		bodyText.clear();
		bodyText.append(Frame.bodyFont, "" + Strings.get(375) + ": \u00ef\u00bf\u00bd" + totalWinnings + "\n");

		layoutButtons();

		refresh();

		((Frame) Menus.frame).softkeyMode = 2;
	}

	/**
	 * The prize is the rate times whole seconds; a rate of 60 and 95400 ms give 95 × 60 = 5700. It
	 * is added to totalWinnings each time this runs.
	 */
	private void showPrize() {
		titleText.clear();
		titleText.append(Frame.titleFont, getRoundLabel());

		int seconds = Match.elapsedTime / 1000;

		bodyText.clear();
		bodyText.append(Frame.bodyFont, "" + Strings.get(375) + ": \u00ef\u00bf\u00bd" + totalWinnings + "\n");

		bodyText.append(Frame.bodyFont, "" + Strings.get(252) + ": " + seconds + "\n");

		bodyText.append(Frame.bodyFont, "" + Strings.get(251) + ": \u00ef\u00bf\u00bd" + prizeValues[setIndex][matchIndex][roundIndex] + "\n");

		int prize = prizeValues[setIndex][matchIndex][roundIndex] * seconds;

		bodyText.append(Frame.bodyFont, "" + Strings.get(380) + ": \u00ef\u00bf\u00bd" + prize + "\n\n");

		totalWinnings += prize;

		bodyText.append(Frame.bodyFont, "" + Strings.get(379) + ": \u00ef\u00bf\u00bd" + totalWinnings + "\n");

		layoutButtons();

		refresh();

		((Frame) Menus.frame).softkeyMode = 2;
	}

	/**
	 * A qualified player receives the stage bonus. The list then shows the first qualifierCounts
	 * ids of the sorted field, and none if the count is not positive.
	 */
	private void showQualifiers() {
		titleText.clear();
		bodyText.clear();

		if (canContinue()) {
			titleText.append(Frame.titleFont, "\n" + Strings.get(381) + "");
			bodyText.append(Frame.bodyFont, "" + Strings.get(383) + ": \u00ef\u00bf\u00bd" + bonusValues[setIndex][matchIndex] + "\n");
			totalWinnings += bonusValues[setIndex][matchIndex];
			bodyText.append(Frame.bodyFont, "" + Strings.get(378) + ": \u00ef\u00bf\u00bd" + totalWinnings + "\n\n");
		} else {
			titleText.append(Frame.titleFont, "\n" + Strings.get(382) + "");
		}

		int qualifiers = qualifierCounts[setIndex][matchIndex];
		bodyText.append(Frame.bodyFont, "" + Strings.get(384) + " " + qualifiers + " " + Strings.get(385) + ": \n\n ");
		for (int i = 0; i < qualifiers; i++) {
			bodyText.append(Frame.bodyFont, PlayerSelectScreen.playerNames[currentOrder[i]] + "\n");
		}

		layoutButtons();

		refresh();

		((Frame) Menus.frame).softkeyMode = 2;
	}

	/**
	 * Shows the best time as minutes and seconds; 125000 ms gives 02:05.
	 */
	private void showTimeTrialIntro() {
		titleText.clear();
		titleText.append(Frame.titleFont, "" + Strings.get(17) + "");

		bodyText.clear();

		int seconds = Menus.bestTime / 1000 % 60;
		int minutes = Menus.bestTime / 60000;
		String label = "" + Strings.get(209) + "";
		String bestTime = label + "\n" + Application.padNumber(minutes, 2, '0') + ":" + Application.padNumber(seconds, 2, '0');

		bodyText.append(Frame.titleFont, bestTime + "\n\n");
		bodyText.append(Frame.bodyFont, "" + Strings.get(249) + ": +" + 10 + "" + Strings.get(250) + "\n");

		layoutButtons();

		refresh();

		((Frame) Menus.frame).softkeyMode = 2;
	}

	/**
	 * Fills pairScores for every match. A match needs games / 2 + 1 frame wins. In league stages
	 * it also records who has met whom and updates points and frame difference. In knockouts it
	 * marks winners and losers and stores the scores in savedResults.
	 */
	private void computeResults() {
		pairScores = new int[pairings.length][2];

		int games;
		int winsNeeded = (games = gameLengths[setIndex][matchIndex][roundIndex]) / 2 + 1;

		for (int p = 0; p < pairings.length; p++) {
			int[] pair = pairings[p];
			int[] scores = pairScores[p];

			if (playerMasks != null) {
				playerMasks[pair[0]] |= 1L << pair[1];
				playerMasks[pair[1]] |= 1L << pair[0];
			}

			// Simulate computer-only matches; the player's match takes the real frame score
			if (pair[0] != 0 && pair[1] != 0) {
				int skillA = PlayerSelectScreen.skillOf(pair[0], 4, 3);
				int skillB = PlayerSelectScreen.skillOf(pair[1], 4, 3);

				for (int game = 0; game < games; game++) {
					int winsA = 0;
					int winsB = 0;

					// A frame goes to whoever wins most of seven random rolls scaled by skill;
					// seven is odd, so a frame cannot be tied.
					for (int k = 0; k < 7; k++) {
						if (Match.random(0, skillA) >= Match.random(0, skillB)) {
							winsA++;
						} else {
							winsB++;
						}
					}

					if (winsA > winsB) {
						scores[0]++;
					} else if (winsB > winsA) {
						scores[1]++;
					}

					// Simulation stops as soon as either side reaches the needed wins, so scores
					// never exceed it.
					if (scores[0] >= winsNeeded || scores[1] >= winsNeeded) {
						break;
					}
				}
			} else {
				// framesWon is turned to match pair order; for pair (5, 0) with framesWon {2, 1},
				// the scores become {1, 2}.
				scores[0] = 0 == pair[0] ? GameScreen.framesWon[0] : GameScreen.framesWon[1];
				scores[1] = 0 == pair[0] ? GameScreen.framesWon[1] : GameScreen.framesWon[0];
			}

			int indexA = findPlayerIndex(pair[0]);
			int indexB = findPlayerIndex(pair[1]);

			if (isHumanRound()) {
				pointTotals[indexA] += scores[0] - scores[1];
				pointTotals[indexB] += scores[1] - scores[0];

				if (scores[0] > scores[1]) {
					roundScores[indexA] += pointsPerWin[setIndex];
				} else if (scores[0] < scores[1]) {
					roundScores[indexB] += pointsPerWin[setIndex];
				} else {
					roundScores[indexB] += pointsPerTie[setIndex];
					roundScores[indexA] += pointsPerTie[setIndex];
				}
			} else if (scores[0] > scores[1]) {
				roundScores[indexA] = winsNeeded;
				roundScores[indexB] = 0;
			} else {
				roundScores[indexA] = 0;
				roundScores[indexB] = winsNeeded;
			}
		}

		if (!isHumanRound()) {
			for (int i = 0; i < pairScores.length; i++) {
				savedResults[roundIndex][i][0] = pairScores[i][0];
				savedResults[roundIndex][i][1] = pairScores[i][1];
			}
		}
	}

	private boolean canAdvanceRound()
	{
		if (!isHumanRound() && timerValue != 0)
		{
			return false;
		}

		return true;
	}

	/**
	 * Timed stages always continue. Otherwise the player must finish within the qualifier count,
	 * or first in the last stage; with 8 qualifiers, position 7 continues.
	 */
	private boolean canContinue()
	{
		if (isSpecialRound())
		{
			return true;
		}

		int matches = getMatchesPerSet();

		int threshold = 1;

		int position = findPlayerIndex(0);

		if (matchIndex < matches - 1) {
			threshold = qualifierCounts[setIndex][matchIndex];
		}
		if (position < threshold)
		{
			return true;
		}

		return false;
	}

	/**
	 * True for timed stages, or when the player is first in the field.
	 */
	private boolean isLeading()
	{
		if (isSpecialRound())
		{
			return true;
		}

		if (findPlayerIndex(0) == 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Timed stages load the replay for this round and its time. Other stages play the player's
	 * match with frames from gameLengths, and difficulty rises after the first stage. A player
	 * without an opponent this round, such as the odd one out in a league, goes straight to
	 * results.
	 */
	public final void startGame() {
		if (isSpecialRound()) {
			Match.mode = 2;
			GameScreen.tournamentMode = true;

			Match.player1 = 0;
			Match.currentPlayer = 1;
			GameScreen.resetMatch();

			GameScreen.ruleSet = 0;

			matchInProgress = true;

			GameScreen.setup(getReplayPath(), getRoundTime(), 3);

			GameScreen.applyRules(GameScreen.ruleSet);

			GameScreen.initTable();

			GameScreen.initPlayers();

			GameApp.setMode(2);
			return;
		}

		int opponent;
		if ((opponent = findOpponent(pairings)) == -1) {
			showPhase(5);
			return;
		}

		matchInProgress = true;

		Match.mode = 0;
		GameScreen.tournamentMode = true;
		GameScreen.ruleSet = roundSizes[setIndex];
		GameScreen.setFrames(gameLengths[setIndex][matchIndex][roundIndex]);

		Match.player1 = 0;
		Match.playerCount = 2;
		Match.currentPlayer = 1;
		Match.setOpponent(opponent);
		GameScreen.resetMatch();

		GameScreen.setStartPlayer(1);

		if (matchIndex == 0) {
			Match.difficulty = 2;
		} else {
			Match.difficulty = 3;
		}

		Match.setOpponent(opponent);
		Match.currentPlayer = 1;
		GameScreen.setup((String) null, 0, 3);

		GameScreen.initTable();

		GameScreen.initPlayers();

		GameApp.setMode(2);
	}

	/**
	 * Returns the partner of id 0 from the first pair containing it, or -1 if no pair does.
	 */
	private int findOpponent(int[][] pairs)
	{
		for (int i = 0; i < pairs.length; i++)
		{
			int[] pair = pairs[i];

			if (pair[0] == 0) {
				return pair[1];
			}
			if (pair[1] == 0) {
				return pair[0];
			}
		}

		return -1;
	}

	/**
	 * Reads fields in exactly the order writeState writes them. Counts of zero restore null
	 * arrays, and bracket sizes are rebuilt from the tables rather than stored. A saved game in
	 * progress is handed to the session; otherwise the round preview is reopened. Any exception is
	 * printed, leaving whatever was read so far.
	 */
	public static final void readState(DataInputStream input)
	{
		resetState();

		try
		{
			matchInProgress = input.readBoolean();

			levelIndex = input.readInt();

			Match.difficulty = levelIndex;

			setIndex = input.readInt();
			matchIndex = input.readInt();
			roundIndex = input.readInt();

			totalWinnings = input.readInt();

			if (!isSpecialRound()) {
				int size = input.readInt();

				currentOrder = new int[size];
				roundScores = new int[size];

				for (int i = 0; i < size; i++) {
					currentOrder[i] = input.readInt();
					roundScores[i] = input.readInt();
				}

				int maskCount = input.readInt();

				if (maskCount > 0) {
					playerMasks = new long[maskCount];

					for (int i = 0; i < maskCount; i++) {
						playerMasks[i] = input.readLong();
					}
				}
				else
				{
					playerMasks = null;
				}

				int pointCount = input.readInt();

				if (pointCount > 0) {
					pointTotals = new int[pointCount];

					for (int i = 0; i < pointCount; i++) {
						pointTotals[i] = input.readInt();
					}
				}
				else
				{
					pointTotals = null;
				}

				int seedCount = input.readInt();

				if (seedCount > 0) {
					seedOrder = new int[seedCount];

					for (int i = 0; i < seedCount; i++) {
						seedOrder[i] = input.readInt();
					}
				}
				else
				{
					seedOrder = null;
				}

				int pairCount = input.readInt();

				pairings = new int[pairCount][2];

				for (int i = 0; i < pairCount; i++) {
					pairings[i][0] = input.readInt();
					pairings[i][1] = input.readInt();
				}

				if (!isHumanRound())
				{
					// Knockout bracket sizes come from getSlotCount and slotCounts, so they match
					// what writeState wrote only if the tables are unchanged.
					int rounds = getSlotCount();

					resultsHistory = new int[rounds][][];
					savedResults = new int[rounds][][];

					for (int i = 0; i < rounds; i++) {
						int count = slotCounts[setIndex][matchIndex] >> i + 1;

						resultsHistory[i] = new int[count][2];
						savedResults[i] = new int[count][2];

						for (int j = 0; j < count; j++) {
							resultsHistory[i][j][0] = input.readInt();
							resultsHistory[i][j][1] = input.readInt();

							savedResults[i][j][0] = input.readInt();
							savedResults[i][j][1] = input.readInt();
						}
					}
				}
			}
			else {
				currentOrder = null;
				roundScores = null;

				pointTotals = null;
				playerMasks = null;

				pairings = null;
			}

			boolean gameRunning = input.readBoolean();

			if (gameRunning) {
				GameApp.session.load(input);
			}
			else
			{
				gameState = 3;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The mirror of readState. Null arrays are written as a zero count. pairings, currentOrder and
	 * roundScores must be set in non-timed stages. The final boolean marks whether a game session
	 * follows.
	 */
	public static final void writeState(DataOutputStream output)
	{
		try
		{
			output.writeBoolean(matchInProgress);

			output.writeInt(levelIndex);

			output.writeInt(setIndex);
			output.writeInt(matchIndex);
			output.writeInt(roundIndex);

			output.writeInt(totalWinnings);

			if (!isSpecialRound())
			{
				output.writeInt(currentOrder.length);

				for (int i = 0; i < currentOrder.length; i++) {
					output.writeInt(currentOrder[i]);
					output.writeInt(roundScores[i]);
				}

				if (playerMasks != null) {
					output.writeInt(playerMasks.length);

					for (int i = 0; i < playerMasks.length; i++) {
						output.writeLong(playerMasks[i]);
					}
				} else {
					output.writeInt(0);
				}

				if (pointTotals != null) {
					output.writeInt(pointTotals.length);

					for (int i = 0; i < pointTotals.length; i++) {
						output.writeInt(pointTotals[i]);
					}
				} else {
					output.writeInt(0);
				}

				if (seedOrder != null) {
					output.writeInt(seedOrder.length);

					for (int i = 0; i < seedOrder.length; i++) {
						output.writeInt(seedOrder[i]);
					}
				} else {
					output.writeInt(0);
				}

				output.writeInt(pairings.length);

				for (int i = 0; i < pairings.length; i++) {
					output.writeInt(pairings[i][0]);
					output.writeInt(pairings[i][1]);
				}

				if (!isHumanRound())
				{
					for (int i = 0; i < resultsHistory.length; i++) {
						for (int j = 0; j < resultsHistory[i].length; j++) {
							output.writeInt(resultsHistory[i][j][0]);
							output.writeInt(resultsHistory[i][j][1]);

							output.writeInt(savedResults[i][j][0]);
							output.writeInt(savedResults[i][j][1]);
						}
					}
				}
			}

			if (!Match.gameOver)
			{
				output.writeBoolean(true);
				GameApp.session.save(output);
			}
			else {
				output.writeBoolean(false);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * While the bracket or results are shown, a drag sets bit 1 when the pointer moved up and bit
	 * 8 otherwise. processKeys polls these same masks for scrolling up and down.
	 */
	public static final void onPointerMoved(int x, int y)
	{
		// Turn vertical drags into up/down key presses while the bracket or results are shown
		if (gameState == 3 || gameState == 5) {
			Gfx.keyState &= ~8;
			Gfx.keyState &= ~1;
			Gfx.keyState &= ~2;
			Gfx.keyState &= ~4;

			if (lastPointerY - y > 0) {
				Gfx.keyState |= 1;
			} else {
				Gfx.keyState |= 8;
			}
		}

		lastPointerY = y;
	}

	/**
	 * A new touch clears the direction bits so scrolling starts idle, and records its Y as the
	 * base for the next move.
	 */
	public static final void onPointerPressed(int x, int y)
	{
		if (gameState == 3 || gameState == 5) {
			Gfx.keyState &= ~8;
			Gfx.keyState &= ~1;
			Gfx.keyState &= ~2;
			Gfx.keyState &= ~4;
		}

		lastPointerY = y;
	}
}
