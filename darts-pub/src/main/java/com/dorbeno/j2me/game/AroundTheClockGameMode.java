/*
 * Plays a two-or-more-player golf round on the dartboard: over 18 holes, each player throws up to
 * three darts at the number equal to the hole, and the last dart's result is stored as that hole's
 * score. onLanding scores each dart and decides when a hole is finished, updateFrame passes play
 * to the next player or ends the game, and paintScene draws a scrolling scorecard. holeScores is
 * shared by all of these; a stored 0 means the player has not thrown at that hole yet. The lowest
 * total wins, and saveState and loadState write and read the same field order.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;

public final class AroundTheClockGameMode extends BaseDarts {

	/**
	 * Golf scores written into holeScores; a missed target scores 5. Each score minus one indexes
	 * scoreNames.
	 */
	private static int parScore = 3;
	private static int bogeyScore = 4;
	private static int birdieScore = 2;
	private static int holeInOneScore = 1;
	private String scoreNames[] = { "HOLE IN ONE", "BIRDIE", "PAR", "BOGEY",
			"DOUBLE BOGEY" };
	/**
	 * Indexed by [player][hole] with 18 holes; a 0 means no dart has been thrown at that hole.
	 */
	private int holeScores[][];
	/**
	 * Only a scratch buffer: totalFor and getWinner recompute it from holeScores before reading
	 * it.
	 */
	private int totals[];
	/**
	 * Zero-based, so the target number is currentHole + 1.
	 */
	private int currentHole;
	private int playerCount;
	/**
	 * 0 while the round goes on, 1 once the last hole is done, which makes updateFrame move to
	 * state 5.
	 */
	private int endState;
	private int currentScore;

	public AroundTheClockGameMode() {
		currentHole = 0;
		playerCount = 1;
	}

	/**
	 * Sizes the tables for at least two players and raises playerCount to 2 when p is below 2,
	 * because the scorecard always draws rows P1 and P2. Three darts are allowed per turn.
	 */
	public final void beginPlayerTurn(int p, int difficulty) {
		if (p > 1) {
			holeScores = new int[p][18];
			totals = new int[p];
		} else {
			holeScores = new int[2][18];
			totals = new int[2];
		}
		defaultTurns = 3;
		playerCount = p;
		if (p < 2) {
			playerCount = 2;
		}
		super.beginPlayerTurn(p, difficulty);
		for (int i = 0; i < playerCount; i++) {
			for (int j = 0; j < holeScores[i].length; j++) {
				holeScores[i][j] = 0;
			}

			playerScores[i] = 1;
			dartAngles[i] = 0;
		}

	}

	/**
	 * Stores the score of each dart that is not a rethrow in the current hole's cell, so a later
	 * dart overwrites an earlier one. For example, at currentHole 6 a dart that scores 7 with
	 * result 3 gives a birdie (2), and any number other than 7 gives 5.
	 */
	protected final void onLanding() {
		System.out.println((new StringBuffer())
				.append("enterStateHitBoard bSkipped:: ").append(pendingRethrow)
				.append(" iPoints:: ").append(currentScore).toString());
		if (!pendingRethrow) {
			evaluateDart(dartOffset);
			dartDistances[dartCount] = scoreValue;
			if (dartDistances[dartCount] == currentHole + 1) {
				if (dartResults[dartCount] == 5) {
					currentScore = holeInOneScore;
				} else if (dartResults[dartCount] == 3) {
					currentScore = birdieScore;
				} else {
					currentScore = bogeyScore;
					// A hit on the target that is neither result 5 nor 3 counts as par in the
					// single zone and as bogey anywhere else.
					if (isInSingleZone(dartOffset)) {
						currentScore = parScore;
					}
				}
			} else {
				currentScore = 5;
			}
			holeScores[currentPlayer][currentHole] = currentScore;
		}
		if (pendingRethrow) {
			// A pendingRethrow turn uses up its remaining darts so the turn ends now.
			dartCount = defaultTurns;
		} else {
			dartCount++;
		}
		// At the end of a turn the score name is shown, and the hole advances only once every
		// player has a nonzero score on it. After the 18th hole (index 17), endState is set
		// instead.
		if (dartCount == defaultTurns) {
			GameScreen.showMessage((new StringBuffer()).append("")
					.append(scoreNames[currentScore - 1]).toString(), true,
					0x20000, 1);
			endState = 0;
			if (applyBust()) {
				if (currentHole < 17) {
					currentHole++;
				} else {
					endState = 1;
				}
			}
		}
		stateDuration = 0x10000;
		super.onLanding();
	}

	/**
	 * Waits one state period after a landing. Once the turn's darts are used up it moves to the
	 * next player and resets the dart counters; the two loops wrap currentPlayer back into 0 to
	 * playerCount - 1.
	 */
	public final void updateFrame() {
		if (endState == 0) {
			if (stateTime > 0x10000) {
				if (pendingRethrow) {
					dartCount = defaultTurns;
					throwPhase = 0;
				}
				if (dartCount == defaultTurns) {
					currentPlayer++;
					while (currentPlayer < 0) {
						currentPlayer += (playerCount - 1) + 1;
					}
					while (currentPlayer > playerCount - 1) {
						currentPlayer -= (playerCount - 1) + 1;
					}
					dartCount = 0;
					remainingThrows = 0;
					pendingRethrow = false;
					if (isComputerControlled()) {
						GameScreen.showMessage((new StringBuffer()).append("PLAYER ")
								.append(currentPlayer + 1).append(" TO THROW!")
								.toString(), true, 0x20000, 0);
					}
				}
				setState(0);
			}
		} else if (endState == 1 && stateTime > 0x30000) {
			setState(5);
		}
	}

	/**
	 * Returns true only when every player has a stored score for the current hole; it changes no
	 * state.
	 */
	private boolean applyBust() {
		boolean done = true;
		for (int i = 0; i < playerCount; i++) {
			if (holeScores[i][currentHole] == 0) {
				done = false;
			}
		}

		return done;
	}

	protected final void computeDartPosition() {
		// The aim point is always the current hole's number. Integer division turns the random
		// 1000 to 3999 into a multiplier of 1, 2 or 3.
		lastScore = currentHole + 1;
		lastMultiplier = randomInRange(1000, 3999) / 1000;
	}

	/**
	 * Recomputes every player's total into the shared totals array and returns the total for p.
	 */
	private int totalFor(int p) {
		int total[] = totals;
		int player = p;
		for (int i = 0; i < playerCount; i++) {
			total[i] = 0;
		}

		for (int i = 0; i < playerCount; i++) {
			for (int j = 0; j < holeScores[i].length; j++) {
				total[i] += holeScores[i][j];
			}

		}

		return total[player];
	}

	/**
	 * Returns the index of the lowest total, or -1 when another player has the same lowest total.
	 * With totals 40 and 38 it returns 1; with 40 and 40 it returns -1.
	 */
	public final int getWinner() {
		int highest = 0;
		for (int i = 0; i < playerCount; i++) {
			totals[i] = 0;
		}

		for (int i = 0; i < playerCount; i++) {
			for (int j = 0; j < holeScores[i].length; j++) {
				totals[i] += holeScores[i][j];
			}

		}

		// the lowest total wins
		for (int i = 0; i < playerCount; i++) {
			if (totals[i] < totals[highest]) {
				highest = i;
			}
		}

		// -1 marks a tie
		int best = highest;
		for (int i = 0; i < playerCount; i++) {
			if (i != best && totals[i] == totals[best]) {
				highest = -1;
			}
		}
		return highest;
	}

	public final void setMode(int keyCode) {
		for (int i = 0; i < playerCount; i++) {
			if (i != 0) {
				playerScores[i] = 0;
			} else {
				playerScores[i] = 60;
			}
		}

	}

	public final void drawBoard(Graphics g, int cx, int cy) {
		if (state == 5) {
			return;
		}
		// The target marker is drawn five times, shifted by one pixel in each direction, to make
		// it thicker. It appears only while arrowBlink is set.
		if (playerScores[currentPlayer] <= 18 || playerScores[currentPlayer] == 50) {
			int color = isPlayerTurn() ? 0xff0000 : 65280;
			if (MainMenuScreen.arrowBlink) {
				drawHitMarker(g, cx, cy, color, currentHole + 1, 1);
				drawHitMarker(g, cx + 1, cy, color, currentHole + 1, 1);
				drawHitMarker(g, cx - 1, cy, color, currentHole + 1, 1);
				drawHitMarker(g, cx, cy + 1, color, currentHole + 1, 1);
				drawHitMarker(g, cx, cy - 1, color, currentHole + 1, 1);
			}
		}
		super.drawBoard(g, cx, cy - 2);
	}

	public final void paintScene(Graphics g) {
		LayoutFonts.mediumFont.stringWidth("GOLF");
		if (dartCount > 0 && !isPlayerTurn() && state != 5) {
			LayoutFonts.smallFont.drawString(g, "PRESS ZERO", 4,
					(ScaledCanvas.screenHeight >> 3) - LayoutFonts.mediumFont.getHeight() / 2,
					BaseDarts.labelFont);
			LayoutFonts.smallFont.drawString(g, "TO END TURN", 4,
					(ScaledCanvas.screenHeight >> 3) + 3,
					BaseDarts.labelFont);
		}
		short y = GameScreen.activeRect.y;
		int lineSep = MainMenuScreen.hudFont.getHeight() - 1;
		// Draws the scorecard: HOLE and TOTAL headers, dividing lines, totals for P1 and P2, and a
		// window of four hole columns.
		if (state >= 0) {
			int margin = ScaledCanvas.toScreenX(8);
			int cellStartX = MainMenuScreen.hudFont.stringWidth("HOLE") + (margin << 1);
			int totalWidth = MainMenuScreen.hudFont.stringWidth("TOTAL");
			MainMenuScreen.hudFont.drawString(g, "HOLE", margin, y, BaseDarts.labelFont);
			MainMenuScreen.hudFont.drawString(g, "TOTAL", (ScaledCanvas.screenWidth - totalWidth) - 1, y,
					BaseDarts.labelFont);
			g.setColor(0xffffff);
			g.drawLine(0, y + lineSep, ScaledCanvas.screenWidth, y + lineSep);
			int cellEndX = (ScaledCanvas.screenWidth - totalWidth) - 3;
			g.drawLine(cellStartX, y + lineSep, cellStartX, y
					+ GameScreen.activeRect.height);
			g.drawLine(cellEndX, y + lineSep, cellEndX, y
					+ GameScreen.activeRect.height);
			int playerColWidth = ScaledCanvas.screenWidth - totalWidth + 6;
			int stringY = y + lineSep;
			MainMenuScreen.hudFont.drawString(g, "P1", margin, stringY, BaseDarts.labelFont);
			MainMenuScreen.hudFont.drawString(g, (new StringBuffer()).append("").append(
					totalFor(0)).toString(),
					playerColWidth, stringY, BaseDarts.labelFont);
			stringY += lineSep;
			MainMenuScreen.hudFont.drawString(g, "P2", margin, stringY, BaseDarts.labelFont);
			MainMenuScreen.hudFont.drawString(g, (new StringBuffer()).append("").append(
					totalFor(1)).toString(),
					playerColWidth, stringY, BaseDarts.labelFont);
			stringY = GameScreen.activeRect.y;
			int colStart = 0;
			int colEnd = 4;
			// The window keeps the current hole in the last column once it is past hole 4. For
			// example, currentHole 6 gives colStart 3 and shows holes 4 to 7.
			if (currentHole > colEnd - 1) {
				colStart = currentHole - (colEnd - 1);
			}
			colEnd = colStart + (colEnd - 1) + 1;
			int colPos = 0;
			int colSep = (cellEndX - cellStartX) / 4;
			int colLeft = MainMenuScreen.hudFont.stringWidth("4");
			int colWidth = colLeft + 2;
			int colFudge = 0;
			// When a column is wider than a digit plus 2 pixels, the cells are centred within it.
			// Otherwise columns shrink to one digit's width.
			if (colSep > colWidth) {
				colFudge = (colSep - colWidth) >> 1;
			} else {
				colWidth = MainMenuScreen.hudFont.stringWidth("4");
				colSep = colWidth;
			}
			for (int p = colStart; p < colEnd; p++) {
				int w = cellStartX + 1 + colPos * colSep + colFudge;
				if (currentHole == p) {
					g.setColor(0xffff00);
					g.fillRect(w, stringY + lineSep + 1, colWidth, lineSep << 1);
				}
				MainMenuScreen.hudFont.drawString(g, (new StringBuffer()).append("").append(
						p + 1).toString(), w + 1, stringY, BaseDarts.labelFont);
				MainMenuScreen.hudFont.drawString(g, (new StringBuffer()).append("").append(
						holeScores[0][p]).toString(), w + 1, stringY + lineSep,
						BaseDarts.labelFont);
				MainMenuScreen.hudFont.drawString(g, (new StringBuffer()).append("").append(
						holeScores[1][p]).toString(), w + 1,
						stringY + (lineSep << 1), BaseDarts.labelFont);
				colPos++;
			}

		}
	}

	/**
	 * True when the current hole's score is 0 (not thrown yet) or par or better (1 to 3). Bogey
	 * (4) and a miss (5) give false.
	 */
	public final boolean isTurnComplete() {
		if (holeScores[currentPlayer][currentHole] < 4) {
			return true;
		}
		return false;
	}

	/**
	 * Writes nothing when there are more than two players. Otherwise it writes, after the base
	 * data, the hole and then for each player 18 hole scores, the total, playerScores and
	 * dartAngles, which is the order loadState reads.
	 */
	protected final void saveState(DataOutputStream os) throws IOException {
		if (playerCount > 2) {
			return;
		}
		super.saveState(os);
		os.writeInt(currentHole);
		for (int i = 0; i < playerCount; i++) {
			for (int j = 0; j < holeScores[i].length; j++) {
				os.writeInt(holeScores[i][j]);
			}

			os.writeInt(totals[i]);
			os.writeInt(playerScores[i]);
			os.writeInt(dartAngles[i]);
		}

	}
	
	/**
	 * Errors from the base class load are printed and reading goes on. The tables are rebuilt
	 * using playerCount as it stands after that call, with at least two players, and currentScore
	 * is restored from the current hole's cell.
	 */
	protected final void loadState(DataInputStream os) throws IOException {
		try {
			super.loadState(os);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (playerCount > 1) {
			holeScores = new int[playerCount][18];
			totals = new int[playerCount];
		} else {
			holeScores = new int[2][18];
			totals = new int[2];
		}
		defaultTurns = 3;
		if (playerCount < 2) {
			playerCount = 2;
		}
		currentHole = os.readInt();
		for (int i = 0; i < playerCount; i++) {
			for (int j = 0; j < holeScores[i].length; j++) {
				holeScores[i][j] = os.readInt();
			}

			totals[i] = os.readInt();
			playerScores[i] = os.readInt();
			dartAngles[i] = os.readInt();
		}

		currentScore = holeScores[currentPlayer][currentHole];
	}
}
