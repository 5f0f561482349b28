/*
 * Plays Cricket darts for two players on top of BaseDarts. Each dart becomes marks on the numbers
 * 20 to 15 and the bull, and marks beyond three become points while the opponent still has that
 * number open. A player who closes all seven numbers without trailing on points wins. onTurnEnd
 * scores a dart and sets phase, which updateState then reads to hand over the turn or end the
 * match. onAimStart picks a target sector from the same marks, paint colours the board by who has
 * closed what, and paintOverlay draws the scoreboard.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.graphics.text.GameFonts;
import com.dorbeno.j2me.lib.sys.FixedMath;

public final class CricketGame extends BaseDarts {
	public final void startMatch(int gameMode, int startingPlayer) {
		// Set before the base call, so anything the base startMatch does with dartsPerTurn already
		// sees three darts.
		dartsPerTurn = 3;
		super.startMatch(gameMode, startingPlayer);

		// init stuff
		for (int p = 0; p < this.gameMode; p++) {
			// Every player's points, marks and handicap are cleared; marks has two rows, one per
			// player, so this loop assumes this.gameMode is at most 2.
			playerScores[p] = 0;
			for (int i = 0; i < marks[p].length; i++) {
				marks[p][i] = 0;
			}
			playerHandicaps[p] = 0;
		}
	}

	public final void paintDartMarkers(Graphics g, int cx, int zoomFactor) {
		super.paintDarts(g, cx, zoomFactor);
	}

	protected final void onTurnEnd() {
		dartValues[dartsThrown] = scoreThrow(targetPos);

		// check for score zone
		int score = -1;
		int mult = -1;
		// dartResults codes pick the mark index and multiplier: 0 and 1 count the bull twice and
		// once, 3 divides the value by three, 5 divides it by two, and anything else counts it
		// once.
		if (dartResults[dartsThrown] == 0) {
			score = 6;
			mult = 2;
		} else if (dartResults[dartsThrown] == 1) {
			score = 6;
			mult = 1;
		} else {
			if (dartValues[dartsThrown] > 0) {
				if (dartResults[dartsThrown] == 3) {
					score = dartValues[dartsThrown] / 3;
					mult = 3;
				} else if (dartResults[dartsThrown] == 5) {
					score = dartValues[dartsThrown] / 2;
					mult = 2;
				} else {
					score = dartValues[dartsThrown];
					mult = 1;
				}

				// remap
				score = 20 - score;
				// 20 - score turns the number into a marks index, from 20 at index 0 down to 15 at
				// index 5; numbers below 15 give 6 or more and are dropped here. Example: treble
				// 19 has value 57, 57 / 3 = 19, index 1, three marks.
				if (score >= 6) score = -1;
			}
		}
		// score stays -1 for a miss (value 0) or for a number the game does not use, and then no
		// marks change.
		if (score != -1) {
			// update score
			marks[currentPlayer][score] += mult;

			// check for over-hit
			if (marks[currentPlayer][score] - 3 > 0) {
				// add score
				int a = marks[currentPlayer][score] - 3;
				// Marks beyond three score their sector value each, but only while the other
				// player (currentPlayer XOR 1) has fewer than three. Example: two marks on 20 plus
				// a treble gives 5, so 2 extra marks score 40 if the opponent is still open.
				if (marks[currentPlayer ^ 1][score] < 3) {
					playerScores[currentPlayer] += a * sectorValues[score];
				}
				// Marks are capped back at three, so a stored count never exceeds 3 and later
				// tests can use >= 3.
				marks[currentPlayer][score] -= a;	// correct the mark again
			}
		}

		// check match
		boolean win = false;

		// Both players are tested, not only the thrower: a player wins with all seven numbers
		// closed and points at least level with the other player.
		int a = 0;
		for (int i = 0; i < marks[0].length; i++) {
			a += (marks[0][i] >= 3) ? 1 : 0;
		}
		if (a == 7 && playerScores[0] >= playerScores[1]) {
			win = true;
		} else {
			a = 0;
			for (int i = 0; i < marks[1].length; i++) {
				a += (marks[1][i] >= 3) ? 1 : 0;
			}
			if (a == 7 && playerScores[1] >= playerScores[0]) {
				win = true;
			}
		}

		// -----------------------------------------------------
		// continue or win
		if (win) {
			// On a win dartsThrown is left unchanged, and phase 1 makes updateState move to state
			// 5 after the pause.
			phase = 1;
		} else {
			// next
			dartsThrown++;
			// Otherwise the dart counts as thrown, and phase 0 lets updateState hand the turn on
			// once dartsThrown reaches dartsPerTurn.
			phase = 0;
		}

		// Sets the same threshold that updateState compares stateTimer against before acting.
		stateTimeLimit = 65536;
		super.onTurnEnd();
	}

	public final boolean isThrowReady() {
		return false;
	}

	/**
	 * Holds 0 while throwing goes on and 1 after a win; onTurnEnd writes it and updateState reads
	 * it.
	 */
	private int phase;

	public final void updateState() {
		int stateMode = phase;
		if (stateMode == 0) {
			// throw phase
			if (stateTimer > 65536) {
				// The player changes only after the turn's last dart. The two loops wrap
				// currentPlayer into 0 to gameMode - 1; for example, with two players 1 + 1 = 2
				// becomes 0.
				if (dartsThrown == dartsPerTurn) {
					currentPlayer++;
					while (currentPlayer < 0) currentPlayer += this.gameMode;
					while (currentPlayer > this.gameMode - 1) currentPlayer -= this.gameMode;
					if (isComputerTurn()) GameScreen.showMessage("PLAYER " + (currentPlayer + 1) + " TO THROW!", true, 131072, 0);
				}
				setState(0);
			}
		} else if (stateMode == 1) {
			// short pause
			if (stateTimer > 65536) setState(5);
		}
	}

	protected final void onAimStart() {
		// hitScore ends as a sector value to aim at, always with a treble. When the opponent leads
		// or is level, scoreA is the first number in table order that the opponent has closed and
		// this player has not. scoreB is the first number this player has closed and the opponent
		// has not, and the larger value wins. Example: the opponent closed 20 and only this player
		// closed 19, so max(20, 19) = 20.
		hitScore = 0;
		if (playerScores[currentPlayer ^ 1] >= playerScores[currentPlayer]) {
			int scoreA = 0;
			for (int i = 0; i < marks[0].length; i++) {
				if (marks[currentPlayer ^ 1][i] >= 3) {
					if (marks[currentPlayer][i] < 3) {
						scoreA = sectorValues[i];
						break;
					}
				}
			}
			int scoreB = 0;
			for (int i = 0; i < marks[0].length; i++) {
				if (marks[currentPlayer][i] >= 3) {
					if (marks[currentPlayer ^ 1][i] < 3) {
						scoreB = sectorValues[i];
						break;
					}
				}
			}

			hitScore = FixedMath.max(scoreA, scoreB);
		}
		// Used when this player leads or neither search found a number: aim at the first number
		// this player has not closed. If all are closed, hitScore stays 0.
		if (hitScore == 0) {
			for (int i = 0; i < marks[0].length; i++) {
				if (marks[currentPlayer][i] < 3) {
					hitScore = sectorValues[i];
					break;
				}
			}
		}
		hitMultiplier = 3;
	}

	public final int getNextState() {
		// a player who has closed every number and leads on points wins
		int a = 0;
		for (int i = 0; i < marks[0].length; i++) {
			a += (marks[0][i] >= 3) ? 1 : 0;
		}
		// Both closing checks also need a strict points lead, so the result is in effect the
		// player with more points, and currentPlayer when points are equal.
		if (a == 7 && playerScores[0] > playerScores[1]) {
			return 0;
		} else {
			a = 0;
			for (int i = 0; i < marks[1].length; i++) {
				a += (marks[1][i] >= 3) ? 1 : 0;
			}
			if (a == 7 && playerScores[1] > playerScores[0]) return 1;
		}
		if (playerScores[1] > playerScores[0]) {
			return 1;
		} else if (playerScores[0] > playerScores[1]) {
			return 0;
		}
		return currentPlayer;
	}

	/**
	 * Sector value for each marks index; index 6 is the bull, worth 25 points per extra mark.
	 */
	private static int[] sectorValues = { 20, 19, 18, 17, 16, 15, 25 };
	private int[][] marks = new int[2][7];	// 20, 19, 18, 17, 16, 15 bullseyes

	public final void handleKeyPress(int keyCode) {
		// The key code is not read: any call leaves player 0 with every number closed and every
		// other player with none, while points stay as they are.
		for (int p = 0; p < gameMode; p++) {
			if (p == 0) {
				for (int i = 0; i < marks[p].length; i++) {
					marks[p][i] = 3;
				}
			} else {
				for (int i = 0; i < marks[p].length; i++) {
					marks[p][i] = 0;
				}
			}
		}
	}

	public final void paint(Graphics g, int cx, int zoomFactor) {
		// paint overheads
		for (int i = 0; i < marks[0].length; i++) {
			// player markings
			if (marks[currentPlayer][i] < 3) {
				// you haven't closed out yet
				if (marks[currentPlayer ^ 1][i] < 3) {
					// the other hasn't closed out yet
					paintScoreZone(g, cx, zoomFactor, 0xffff00, sectorValues[i], 1);
					// Numbers that both players still need get a yellow zone with grey copies
					// shifted by one in cx and in zoomFactor.
					paintScoreZone(g, cx + 1, zoomFactor, 0xcccccc, sectorValues[i], 1);
					paintScoreZone(g, cx - 1, zoomFactor, 0xcccccc, sectorValues[i], 1);
					paintScoreZone(g, cx, zoomFactor + 1, 0xcccccc, sectorValues[i], 1);
					paintScoreZone(g, cx, zoomFactor - 1, 0xcccccc, sectorValues[i], 1);
				} else {
					// he's closed out
					paintScoreZone(g, cx, zoomFactor, 0xff0000, sectorValues[i], 1);
					// Numbers only the opponent has closed are drawn red in all five positions.
					// Numbers closed by this player alone get one green zone, and numbers both
					// have closed are not drawn.
					paintScoreZone(g, cx + 1, zoomFactor, 0xff0000, sectorValues[i], 1);
					paintScoreZone(g, cx - 1, zoomFactor, 0xff0000, sectorValues[i], 1);
					paintScoreZone(g, cx, zoomFactor + 1, 0xff0000, sectorValues[i], 1);
					paintScoreZone(g, cx, zoomFactor - 1, 0xff0000, sectorValues[i], 1);
				}
			} else {
				// you've closed out
				if (marks[currentPlayer ^ 1][i] < 3) {
					// but he has not
					paintScoreZone(g, cx, zoomFactor, 0x00ff00, sectorValues[i], 1);
				}
			}
		}
		// The base board is painted after the zones, with zoomFactor lowered by 2.
		super.paint(g, cx, zoomFactor - 2);
	}

	public final void paintOverlay(Graphics g) {
		// header
		int textY = ((int) GameScreen.cellImage.getFrameHeight(0) - GameFonts.smallFont.getHeight()) / 2;
		int arrowDown = ((int) GameScreen.cellImage.getFrameHeight(0) - 3) / 2;

		int c1 = -3;
		// c0 is the name column's right edge: -3 plus the sample string's width plus 3 gives
		// exactly that width.
		int c0 = c1 + GameFonts.smallFont.stringWidth("Brnvld") + 3;

		// dynamically adjust some drawing jobby:
		short SEGMENT_EDGE_WIDTH = GameScreen.edgeImage.getFrameWidth(0);
		// Each column is as wide as its label in labelFont; the points column takes the wider of
		// "Pts" and "501".
		short SEGMENT_WIDTH = GameFonts.labelFont.stringWidth("20");
		short SEGMENT_WIDTH2 = GameFonts.labelFont.stringWidth("19");
		short SEGMENT_WIDTH3 = GameFonts.labelFont.stringWidth("18");
		short SEGMENT_WIDTH4 = GameFonts.labelFont.stringWidth("17");
		short SEGMENT_WIDTH5 = GameFonts.labelFont.stringWidth("16");
		short SEGMENT_WIDTH6 = GameFonts.labelFont.stringWidth("15");
		short SEGMENT_WIDTH7 = GameFonts.labelFont.stringWidth("B");
		short SEGMENT_WIDTH8 = FixedMath.maxShort(GameFonts.labelFont.stringWidth("Pts"), GameFonts.labelFont.stringWidth("501"));
		// Neighbouring columns share a one-pixel edge, so every column adds its width minus 1; the
		// extra - 1 narrows the bar by one more pixel.
		int SEGMENT_BAR_WIDTH = SEGMENT_WIDTH - 1 - 1 + SEGMENT_WIDTH2 - 1 + SEGMENT_WIDTH3 - 1 + SEGMENT_WIDTH4 - 1 + SEGMENT_WIDTH5 - 1 + SEGMENT_WIDTH6 - 1 + SEGMENT_WIDTH7 - 1 + SEGMENT_WIDTH8 - 1;

		// c1 becomes the full table width, used for the header strip.
		c1 = c0 + SEGMENT_EDGE_WIDTH;
		c1 += SEGMENT_BAR_WIDTH;

		int curY = GameScreen.layout.headerY;
		GameScreen.drawTiled(g, GameScreen.headerTile, 0, 0, curY, c1, GameScreen.headerTile.getFrameHeight(0));
		int textY2 = curY + ((int) GameScreen.headerTile.getFrameHeight(0) - GameFonts.smallFont.getHeight()) / 2;
		int zx1 = c0 + 0 - 1 + SEGMENT_EDGE_WIDTH;
		// Header labels start one pixel left of the bar and advance by column width minus 1, the
		// same steps the mark counts use below; "Pts" is centred in its column.
		GameFonts.smallFont.drawString(g, "20", zx1, textY2, textStyle);
		int zx2 = zx1 + (SEGMENT_WIDTH - 1);
		GameFonts.smallFont.drawString(g, "19", zx2, textY2, textStyle);
		int zx3 = zx2 + (SEGMENT_WIDTH2 - 1);
		GameFonts.smallFont.drawString(g, "18", zx3, textY2, textStyle);
		int zx4 = zx3 + (SEGMENT_WIDTH3 - 1);
		GameFonts.smallFont.drawString(g, "17", zx4, textY2, textStyle);
		int zx5 = zx4 + (SEGMENT_WIDTH4 - 1);
		GameFonts.smallFont.drawString(g, "16", zx5, textY2, textStyle);
		int zx6 = zx5 + (SEGMENT_WIDTH5 - 1);
		GameFonts.smallFont.drawString(g, "15", zx6, textY2, textStyle);
		int zx7 = zx6 + (SEGMENT_WIDTH6 - 1);
		GameFonts.smallFont.drawString(g, "B", zx7, textY2, textStyle);
		int zx8 = zx7 + (SEGMENT_WIDTH7 - 1);
		GameFonts.smallFont.drawString(g, "Pts", zx8 + (SEGMENT_WIDTH8 - GameFonts.smallFont.stringWidth("Pts")) / 2, textY2, textStyle);
		curY += GameScreen.headerTile.getFrameHeight(0);

		for (int p = 0; p < this.gameMode; p++) {
			GameScreen.drawTiled(g, GameScreen.cellImage, 0, 0, curY, c0, GameScreen.cellImage.getFrameHeight(0));
			// Player name, looked up through GameScreen tables, drawn at x -1 in the name column.
			GameFonts.smallFont.drawString(g, GameScreen.sectorLabels[GameScreen.sectorIndex[p]], -1, curY + textY, textStyle);

			GameScreen.drawTiled(g, GameScreen.edgeImage, 0, c0 + 0, curY, SEGMENT_EDGE_WIDTH, GameScreen.edgeImage.getFrameHeight(0));
			GameScreen.drawTiled(g, GameScreen.tailImage, 0, c0 + 0 + SEGMENT_EDGE_WIDTH, curY, SEGMENT_BAR_WIDTH, GameScreen.tailImage.getFrameHeight(0));

			int cx = c0 + 0 + SEGMENT_EDGE_WIDTH - 1;

			int offset = 0;
			String str = "" + marks[p][offset];
			// Each count is centred in its column using smallFont widths, then cx moves on by that
			// column's width minus 1.
			int tx = cx + (SEGMENT_WIDTH - GameFonts.smallFont.stringWidth(str)) / 2;
			GameFonts.smallFont.drawString(g, str, tx, curY + textY, textStyle);
			cx += SEGMENT_WIDTH - 1;

			offset = 1;
			str = "" + marks[p][offset];
			tx = cx + (SEGMENT_WIDTH2 - GameFonts.smallFont.stringWidth(str)) / 2;
			GameFonts.smallFont.drawString(g, str, tx, curY + textY, textStyle);
			cx += SEGMENT_WIDTH2 - 1;

			offset = 2;
			str = "" + marks[p][offset];
			tx = cx + (SEGMENT_WIDTH3 - GameFonts.smallFont.stringWidth(str)) / 2;
			GameFonts.smallFont.drawString(g, str, tx, curY + textY, textStyle);
			cx += SEGMENT_WIDTH3 - 1;

			offset = 3;
			str = "" + marks[p][offset];
			tx = cx + (SEGMENT_WIDTH4 - GameFonts.smallFont.stringWidth(str)) / 2;
			GameFonts.smallFont.drawString(g, str, tx, curY + textY, textStyle);
			cx += SEGMENT_WIDTH4 - 1;

			offset = 4;
			str = "" + marks[p][offset];
			tx = cx + (SEGMENT_WIDTH5 - GameFonts.smallFont.stringWidth(str)) / 2;
			GameFonts.smallFont.drawString(g, str, tx, curY + textY, textStyle);
			cx += SEGMENT_WIDTH5 - 1;

			offset = 5;
			str = "" + marks[p][offset];
			tx = cx + (SEGMENT_WIDTH6 - GameFonts.smallFont.stringWidth(str)) / 2;
			GameFonts.smallFont.drawString(g, str, tx, curY + textY, textStyle);
			cx += SEGMENT_WIDTH6 - 1;

			offset = 6;
			str = "" + marks[p][offset];
			tx = cx + (SEGMENT_WIDTH7 - GameFonts.smallFont.stringWidth(str)) / 2;
			GameFonts.smallFont.drawString(g, str, tx, curY + textY, textStyle);
			cx += SEGMENT_WIDTH7 - 1;

			str = "" + playerScores[p];
			tx = cx + (SEGMENT_WIDTH8 - GameFonts.smallFont.stringWidth(str)) / 2;
			GameFonts.smallFont.drawString(g, str, tx, curY + textY, textStyle);

			// The current player gets a white square with a black outline straddling the name
			// column's edge; in MIDP, drawRect with size 3 covers 4 by 4 pixels.
			if (currentPlayer == p) {
				tx = c0 + 0 - 2;
				int ty = curY + arrowDown;

				g.setColor(0xffffff);
				g.fillRect(tx, ty, 3, 3);
				g.setColor(0x000000);
				g.drawRect(tx, ty, 3, 3);
			}

			curY += GameScreen.cellImage.getFrameHeight(0);
		}
	}

	protected final void saveState(DataOutputStream out) throws IOException {
		// Nothing at all is written for more than two players, base state included.
		if (this.gameMode > 2) return;

		super.saveState(out);
		// Marks are written per number, player 0 then player 1, giving 14 ints after the base
		// state.
		for (int i = 0; i < marks[0].length; i++) {
			out.writeInt(marks[0][i]);
			out.writeInt(marks[1][i]);
		}
	}

	protected final void loadState(DataInputStream in) throws IOException {
		super.loadState(in);
		// Must read in the same interleaved order that saveState writes, right after the base
		// state.
		for (int i = 0; i < marks[0].length; i++) {
			marks[0][i] = in.readInt();
			marks[1][i] = in.readInt();
		}
	}
}
