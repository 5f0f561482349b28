/*
 * Runs a practice darts mode of 18 rounds, where round index r targets the number r + 1 and each
 * player's result for a round is stored as a code from 1 to 5, with lower codes better.
 * onTurnStart sets the target, and onTurnEnd classifies each dart and writes its code into scores.
 * onIdle hands over to the next player once three darts are thrown or isReturning is set. A round
 * advances only when every player has a nonzero code in it; after the last round, gameOver makes
 * onIdle switch to state 5. getTotal and getStartScore sum the codes, paintScene draws them as a
 * scrolling two-player table, and saveState and loadState use the same field order.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.gfx.GameCanvas;
import com.dorbeno.j2me.lib.gui.layout.TextFont;
import com.dorbeno.j2me.lib.util.StringCodes;

public final class PracticeDarts extends BaseDarts
{
	String[] hitLabels;
	/**
	 * One row per player and one column per round; 0 means no dart yet in that round, otherwise it
	 * holds the code of the player's latest dart there.
	 */
	private int[][] scores;
	private int[] totals;

	private int round;
	private int playerCount;
	private int gameOver;

	private int lastHitValue;

	private static int HIT_OUTER_RING = 1;
	private static int HIT_INNER_RING = 2;
	private static int HIT_BULLSEYE = 3;
	private static int HIT_SINGLE = 4;

	public PracticeDarts()
	{
		hitLabels = new String[] { "" + StringCodes.get(133) + "", "" + StringCodes.get(134) + "",
				"" + StringCodes.get(135) + "", "" + StringCodes.get(136) + "", "" + StringCodes.get(137) + "" };

		round = 0;
		playerCount = 1;
	}

	public final void startGame(int players, int mode)
	{
		// Arrays always get at least two rows, so the two-row table in paintScene and the player
		// 0/1 comparison in getStartScore have data even in a one-player game.
		if (players > 1)
		{
			scores = new int[players][18];
			totals = new int[players];
		}
		else
		{
			scores = new int[2][18];
			totals = new int[2];
		}
		maxThrows = 3;
		playerCount = players;
		if (playerCount < 2)
			playerCount = 2;
		super.startGame(players, mode);
		for (int i = 0; i < playerCount; i++)
		{
			for (int row = 0; row < scores[i].length; row++)
			{
				scores[i][row] = 0;
			}
			// A remainingScore of 1 is at most 18, so paintOverlay draws the target marker for
			// every player until applyAiLevel changes these values.
			remainingScore[i] = 1;
			hitCount[i] = 0;
		}
	}

	protected final void onTurnEnd()
	{
		System.out.println("enterStateHitBoard bSkipped:: " + isReturning
				+ " iPoints:: " + lastHitValue);
		if (!isReturning)
		{
			// computeScore leaves its result in scoreResult, and a dart counts as a hit only when
			// that equals round + 1, e.g. 3 in round index 2. A hit then gives code 1 for zone 5,
			// code 2 for zone 3, and otherwise code 4, or 3 when isInRingBand holds; a miss gives
			// 5.
			computeScore(targetPosition);
			dartScores[dartsThrown] = scoreResult;
			if (dartScores[dartsThrown] == round + 1)
			{
				if (dartZones[dartsThrown] == 5)
				{
					lastHitValue = HIT_OUTER_RING;
				}
				else if (dartZones[dartsThrown] == 3)
				{
					lastHitValue = HIT_INNER_RING;
				}
				else
				{
					lastHitValue = HIT_SINGLE;
					if (isInRingBand(targetPosition))
						lastHitValue = HIT_BULLSEYE;
				}
			}
			else
				lastHitValue = 5;
			// Each dart overwrites the player's cell for the round, so after three darts the cell
			// holds the last dart's code.
			scores[currentPlayer][round] = lastHitValue;
		}
		// With isReturning set, the turn counts as finished at once and no dart is added.
		if (isReturning)
			dartsThrown = maxThrows;
		else
			dartsThrown += 1;
		if (dartsThrown == maxThrows)
		{
			// lastHitValue is still 0 before any dart is scored, and this check keeps the label
			// index from becoming -1.
			if (lastHitValue > 0)
				GameScreen.showMessage("" + hitLabels[lastHitValue - 1], true,
						131072, 1);
			gameOver = 0;
			// Example with two players in round 4: once both cells of column 4 are nonzero, round
			// becomes 5. Only the completion of round 17, the last column, sets gameOver.
			if (isRoundComplete())
			{
				if (round < 17)
					round += 1;
				else
					gameOver = 1;
			}
		}
		timeLimit = 65536;
	}

	public final void onIdle()
	{
		if (gameOver == 0)
		{
			// The hand-over waits until timer exceeds 65536.
			if (timer > 65536)
			{
				if (isReturning)
				{
					dartsThrown = maxThrows;
					phase = 0;
				}
				if (dartsThrown == maxThrows)
				{
					currentPlayer += 1;
					// wrap the player index into 0..playerCount-1
					for (; currentPlayer < 0; currentPlayer += playerCount - 1
							- 0 + 1)
					{
					}
					// Only +1 is applied above, so only this loop can run, and at most once: with
					// two players, index 2 wraps to 0.
					for (; currentPlayer > playerCount - 1; currentPlayer -= playerCount
							- 1 - 0 + 1)
					{
					}
					dartsThrown = 0;
					dartsLeft = 0;
					isReturning = false;
					if (isComputerPlayer())
						GameScreen.showMessage("" + StringCodes.get(92) + " "
								+ (currentPlayer + 1) + " " + StringCodes.get(93) + "",
								true, 131072, 0);
				}
				setState(0);
			}
		}
		else if ((gameOver == 1) && (timer > 196608))
			setState(5);
	}

	private boolean isRoundComplete()
	{
		for (int i = 0; i < playerCount; i++)
		{
			// A cell is 0 only before that player's first dart of the round, because every dart
			// writes a code from 1 to 5.
			if (scores[i][round] == 0)
				return false;
		}
		return true;
	}

	protected final void onTurnStart()
	{
		hitZone = (round + 1);
		// Integer division maps 1000..3999 to segment 1, 2 or 3.
		hitSegment = (randomInRange(1000, 3999) / 1000);
	}

	/**
	 * Rebuilds every player's total from scratch on each call and returns one of them; e.g. codes
	 * 1, 5 and 2 give 8.
	 */
	public final int getTotal(int whichPlayer)
	{
		for (int i = 0; i < playerCount; i++)
			totals[i] = 0;
		for (int i = 0; i < playerCount; i++)
		{
			for (int row = 0; row < scores[i].length; row++)
			{
				totals[i] += scores[i][row];
			}
		}
		return totals[whichPlayer];
	}

	// Index of the player with the lowest total, or -1 when the first two are tied.
	public final int getStartScore()
	{
		// Holds the index of the lowest total found so far; the strict comparison keeps the
		// earlier player on equal totals, and the tie test looks only at players 0 and 1.
		int highestPlayer = 0;
		int p1Score = 0;
		for (int i = 0; i < playerCount; i++)
			totals[i] = 0;
		for (int i = 0; i < playerCount; i++)
		{
			for (int row = 0; row < scores[i].length; row++)
				totals[i] += scores[i][row];
		}
		for (int i = 0; i < playerCount; i++)
		{
			if (totals[i] < totals[highestPlayer])
				highestPlayer = i;
		}
		if (totals[0] == totals[1])
			highestPlayer = -1;
		return highestPlayer;
	}

	/**
	 * Gives whichPlayer 60 and everyone else 0. paintOverlay then draws the marker for the others
	 * (0 is at most 18) but not for whichPlayer (60 is neither at most 18 nor 50).
	 */
	public final void applyAiLevel(int whichPlayer)
	{
		for (int i = 0; i < playerCount; i++)
		{
			if (i != whichPlayer)
				remainingScore[i] = 0;
			else
				remainingScore[i] = 60;
		}
	}

	public final void paintOverlay(Graphics g, int originX, int originY)
	{
		if (state == 5)
			return;
		if ((remainingScore[currentPlayer] <= 18)
				|| (remainingScore[currentPlayer] == 50))
		{
			int c = 65280;
			if (isPlayerTurn())
				c = 16711680;
			if (GameMode.numDarts)
			{
				// Drawing at the centre and its four neighbours widens the marker by one pixel in
				// each direction.
				drawDartMarker(g, originX, originY, c, round + 1, 1);
				drawDartMarker(g, originX + 1, originY, c, round + 1, 1);
				drawDartMarker(g, originX - 1, originY, c, round + 1, 1);
				drawDartMarker(g, originX, originY + 1, c, round + 1, 1);
				drawDartMarker(g, originX, originY - 1, c, round + 1, 1);
			}
		}
	}

	public final void paintScene(Graphics g)
	{
		TextFont.titleFont.setTitle("" + StringCodes.get(139) + "");
		int centerY = 0;
		int x = 0;
		// These two lines appear only mid-turn, while isPlayerTurn is false and the state is not
		// 5.
		if ((dartsThrown > 0) && (!isPlayerTurn()) && (state != 5))
		{
			TextFont.textFont.drawString(g, "" + StringCodes.get(131) + "", 4,
					GameScreen.headerSprite.getSrcY(0), clipRect);
			TextFont.textFont.drawString(g, "" + StringCodes.get(132) + "", 4,
					GameScreen.headerSprite.getSrcY(0)
							+ TextFont.textFont.lineHeight(), clipRect);
		}
		int y0 = GameScreen.activeArea.top + 1;
		short lineHeight = TextFont.textFont.lineHeight();
		if (state > -1)
		{
			int xLabelO = GameCanvas.toLogicalX(8);
			int x1 = TextFont.textFont.stringWidth("" + StringCodes.get(138) + "") + (xLabelO << 1);
			TextFont.textFont.drawString(g, "" + StringCodes.get(138) + "", xLabelO, y0,
					clipRect);
			TextFont.textFont.drawString(g, "TOTAL", GameCanvas.screenWidth
					- TextFont.textFont.stringWidth("TOTAL") - 1, y0, clipRect);
			g.setColor(16777215);
			g.drawLine(0, y0 + lineHeight, GameCanvas.screenWidth, y0
					+ lineHeight);
			int xt1 = GameCanvas.screenWidth - TextFont.textFont.stringWidth("TOTAL") - 3;
			g.drawLine(x1, y0 + lineHeight, x1, y0
					+ GameScreen.activeArea.bottom);
			g.drawLine(xt1, y0 + lineHeight, xt1, y0
					+ GameScreen.activeArea.bottom);
			int y1 = y0 + lineHeight;
			// Only rows for players 1 and 2 are drawn, whatever playerCount is.
			TextFont.textFont.drawString(g, "P1", xLabelO, y1, clipRect);
			TextFont.textFont.drawString(g, "" + getTotal(0), GameCanvas.screenWidth
					- TextFont.textFont.stringWidth("TOTAL") + 6, y1, clipRect);
			y1 += lineHeight;
			TextFont.textFont.drawString(g, "P2", xLabelO, y1, clipRect);
			TextFont.textFont.drawString(g, "" + getTotal(1), GameCanvas.screenWidth
					- TextFont.textFont.stringWidth("TOTAL") + 6, y1, clipRect);
			int y2 = GameScreen.activeArea.top + 1;
			// show at most seven rounds, scrolled so the current one stays visible
			int roundEnd = 7;
			int firstRound = 0;
			// Example: at round 9, firstRound is 3 and roundEnd is 10, so round labels 4 to 10
			// show and the current round sits in the last column.
			if (round > 6)
			{
				firstRound = round - 6;
				roundEnd = firstRound + 6 + 1;
			}
			int column = 0;
			short nw = TextFont.textFont.stringWidth("4");
			int w = nw + 4;
			// Seven equal columns fit between the two dividers. When a column is wider than a
			// digit plus 4, the cell is centred by half the spare width; otherwise cells shrink to
			// one digit width with no padding.
			int cw = (xt1 - x1) / 7;
			int cellPad = 0;
			if (cw > w)
			{
				cellPad = cw - w >> 1;
			}
			else
			{
				nw = TextFont.textFont.stringWidth("4");
				w = nw;
				cw = nw;
			}
			for (int roundIndex = firstRound; roundIndex < roundEnd; roundIndex++)
			{
				int x2 = x1 + 1 + cw * column;
				if (round == roundIndex)
				{
					g.setColor(16776960);
					g.fillRect(x2 + cellPad, y2 + lineHeight + 1, w, lineHeight * 2);
				}
				TextFont.textFont.drawString(g, "" + (roundIndex + 1), x2 + cellPad + 2,
						y2, clipRect);
				TextFont.textFont.drawString(g, "" + scores[0][roundIndex],
						x2 + cellPad + 2, y2 + lineHeight, clipRect);
				TextFont.textFont.drawString(g, "" + scores[1][roundIndex],
						x2 + cellPad + 2, y2 + lineHeight * 2, clipRect);
				column++;
			}
		}
	}

	public final boolean isGoodScore()
	{
		// True for codes 1 to 3 and for 0 (no dart yet); false for a plain hit (4) or a miss (5).
		if (scores[currentPlayer][round] < 4)
			return true;
		return false;
	}

	protected final void saveState(DataOutputStream dos) throws IOException
	{
		// With more than two players nothing is written, not even the base state.
		if (playerCount > 2)
			return;
		super.saveState(dos);
		// Order: base state, round, then for each player its 18 codes, total, remainingScore and
		// hitCount; loadState reads them back in this order.
		dos.writeInt(round);
		for (int i = 0; i < playerCount; i++)
		{
			for (int row = 0; row < scores[i].length; row++)
			{
				dos.writeInt(scores[i][row]);
			}
			dos.writeInt(totals[i]);
			dos.writeInt(remainingScore[i]);
			dos.writeInt(hitCount[i]);
		}
	}

	protected final void loadState(DataInputStream dis) throws IOException
	{
		try
		{
			// A failure in the base load is printed, and reading carries on with the rest of the
			// stream.
			super.loadState(dis);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// playerCount is private to this class, so the base load cannot change it; the arrays are
		// sized by whatever value it already holds.
		if (playerCount > 1)
		{
			scores = new int[playerCount][18];
			totals = new int[playerCount];
		}
		else
		{
			scores = new int[2][18];
			totals = new int[2];
		}
		maxThrows = 3;
		if (playerCount < 2)
			playerCount = 2;
		round = dis.readInt();
		for (int i = 0; i < playerCount; i++)
		{
			for (int row = 0; row < scores[i].length; row++)
			{
				scores[i][row] = dis.readInt();
			}
			totals[i] = dis.readInt();
			remainingScore[i] = dis.readInt();
			hitCount[i] = dis.readInt();
		}
		lastHitValue = scores[currentPlayer][round];
	}
}
