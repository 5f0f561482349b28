/*
 * Runs an X01 darts leg of 301, 501 or 701 points, chosen by FrontEnd.gameMode; roundsWon holds
 * each player's remaining score and pendingThrow the running total of the current visit.
 * onBeforeThrow scores each dart, detects busts and exact finishes, and sets turnState and
 * phaseDuration. updateGame then waits for the subtitle and the phase timer before committing a
 * finished visit, rotating playerIndex and calling setPhase. findCheckoutIndex looks the remaining
 * score up in DartsGameScreen's checkout tables; showCheckout turns the result into a hint and
 * layoutBoard into an aim point (lastScore, ringIndex). paintScene draws the scoreboard and also
 * resets skillLevel, the player count every per-player loop uses.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class X01Match extends DartboardPlayer {
	/**
	 * Per-player dart counter, raised once per onBeforeThrow call and reset only in setupGame; its
	 * four entries cap the player count at four.
	 */
	public int[] visitCounts = new int[4];
	/**
	 * 0 while a visit continues or is being committed, 1 after an exact finish that ends the leg.
	 */
	private int turnState;

	/**
	 * Id of the last subtitle shown, or -1; updateGame waits until DartsGameScreen reports it
	 * stale.
	 */
	private int messageId;
	public final void setupGame(int players, int variant) {
		int startScore = 501;
		if (FrontEnd.gameMode == 6) {startScore = 301;}
		if (FrontEnd.gameMode == 7) {startScore = 701;}
		dartsPerTurn = 3;
		super.setupGame(players, variant);
		// roundsWon doubles as remaining score; the 90 seeds the previous-visit total used by the
		// handicap step in updateGame.
		for (int player = 0; player < skillLevel; ++player) {
			roundsWon[player] = startScore;
			playerBestScores[player] = 90;
			playerHandicap[player] = 0;
			visitCounts[player] = 0;
		}
	}

	/**
	 * Scans for the first table entry whose low byte equals the remaining score, and accepts it
	 * only if its dart count fits the darts left this visit; e.g. 40 left after one dart needs a
	 * route of at most 2 darts.
	 */
	public final int findCheckoutIndex() {
		int remaining = roundsWon[playerIndex] - pendingThrow;
		int index = -1;
		for (int i = 0; i < DartsGameScreen.scores.length; ++i) {
			int value;
			if ((value = DartsGameScreen.scores[i] & 255) == remaining) {
				index = i;
				break;
			}
		}
		if (index != -1 && DartsGameScreen.dartCounts[index] <= 3 - dartsThrown) {
			return index;
		}
		return -1;
	}

	/**
	 * Returns 1, 2 or 3 for a value reachable as single, double or triple, and 0 otherwise, which
	 * covers 25 and 50. Values up to 20 count as doubles only on the last dart; e.g. 40 on the
	 * last dart gives 2 (D20), 18 on an earlier dart gives 1, and 60 gives 3 (T20).
	 */
	public final int getMultiplier(int number, boolean lastDart) {
		int n = number;
		int half = number / 2;
		int third = number / 3;
		if (n <= 20) {
			if (lastDart) {
				if (number == half << 1) {
					return 2;
				}
			}
			return 1;
		}
		if (number == half << 1) {
			if (half <= 20) {
				return 2;
			}
		}
		if (number == third * 3) {
			if (third <= 20) {
				return 3;
			}
		}
		return 0;
	}

	public final String describeThrow(int number, boolean lastDart) {
		int multiplier;
		if ((multiplier = getMultiplier(number, lastDart)) == 1) {
			return "S" + number;
		} else if (multiplier == 2) {
			return "D" + (number / 2);
		} else if (multiplier == 3) {
			return "T" + (number / 3);
		} else {
			if (number == 25) {
				return "Outer Bull";
			}
			return "Bull";
		}
	}

	/**
	 * With no dart thrown yet, this is a fresh visit, so the visit total is cleared before the
	 * hint is recomputed.
	 */
	public final void resetGame() {
		super.resetGame();
		if (dartsThrown == 0) {
			pendingThrow = 0;
		}
		showCheckout();
	}

	private void showCheckout() {
		int checkoutIndex;
		if ((checkoutIndex = findCheckoutIndex()) != -1) {
			String checkout = "";
			byte dartCount = DartsGameScreen.dartCounts[checkoutIndex];
			// Only the route's final dart is flagged as last, so an even value up to 20 there
			// reads as a double finish.
			for (int i = 0; i < dartCount; ++i) {
				checkout = checkout + " " + describeThrow(DartsGameScreen.dartScores[i][checkoutIndex], i == dartCount - 1);
			}
			// An existing subtitle keeps its place; the hint is skipped rather than replacing it.
			if (!DartsGameScreen.hasSubtitle()) {
				DartsGameScreen.showSubtitle(checkout, true, 524288, 1);
			}
		}
	}

	public final void onBeforeThrow() {
		dartValues[dartsThrown] = scoreDart(dartPos);
		pendingThrow += dartValues[dartsThrown];
		++visitCounts[playerIndex];
		messageId = -1;
		// Bust: finishing exactly on a dart whose type is 0 or 5, leaving 1, or going below zero.
		if (roundsWon[playerIndex] == pendingThrow && dartTypes[dartsThrown] != 0 && dartTypes[dartsThrown] != 5 || roundsWon[playerIndex] - pendingThrow == 1 || roundsWon[playerIndex] - pendingThrow < 0) {
			messageId = DartsGameScreen.showSubtitle("" + Strings.getString(119) + "", false, 131072, 1);
			// Remaining dart slots copy the bust dart's position and ring so the untaken darts sit
			// where it landed.
			for (int i = dartsThrown + 1; i < dartsPerTurn; ++i) {
				dartPositions[i][0] = dartPositions[i - 1][0];
				dartPositions[i][1] = dartPositions[i - 1][1];
				dartRings[i] = dartRings[i - 1];
			}
			// Zeroing the total and setting dartsThrown to 2 makes the increment below reach 3, so
			// updateGame ends the visit with nothing subtracted.
			pendingThrow = 0;
			dartsThrown = 2;
			dartsLeft = 0;
		}
		if (roundsWon[playerIndex] == pendingThrow) {
			roundsWon[playerIndex] = 0;
			turnState = 1;
			phaseDuration = 65536;
			// Ninth dart of the game finishing the leg gets its own message and a longer hold
			// (eight times 65536).
			if (visitCounts[playerIndex] == 9) {
				DartsGameScreen.gameEndPending = true;
				phaseDuration = 524288;
				messageId = DartsGameScreen.showSubtitle("" + Strings.getString(121) + "", false, phaseDuration, 0);
				return;
			}
		} else {
			++dartsThrown;
			if (pendingThrow == 180) {
				messageId = DartsGameScreen.showSubtitle("" + Strings.getString(120) + "", false, 196608, 1);
				phaseDuration = 196608;
			} else {
				phaseDuration = 65536;
			}
			turnState = 0;
		}
	}

	public final void updateGame() {
		if (turnState == 0) {
			int spare = 0;
			if (DartsGameScreen.isSubtitleStale(messageId) && phaseTime > phaseDuration) {
				if (dartsThrown == dartsPerTurn) {
					int diff;
					// The change from the previous visit's total is shifted into 16.16 form and
					// divided by 16777216, then added to the handicap, which is clamped to
					// 0..65536.
					int scaled = MathUtil.divide((diff = pendingThrow - playerBestScores[playerIndex]) < 0 ? -(-diff << 16) : diff << 16, 16777216);
					playerHandicap[playerIndex] += scaled;
					playerHandicap[playerIndex] = MathUtil.clamp(playerHandicap[playerIndex], 0, 65536);
					// Stores this visit's total, so the next comparison is against the last visit.
					playerBestScores[playerIndex] = pendingThrow;
					roundsWon[playerIndex] -= pendingThrow;
					++playerIndex;
					// Wraps the index into 0..skillLevel-1; with 2 players, 1 advances to 2 and
					// wraps to 0.
					while (playerIndex < 0) {
						playerIndex += skillLevel - 1 - 0 + 1;
					}
					while (playerIndex > skillLevel - 1) {
						playerIndex -= skillLevel - 1 - 0 + 1;
					}
					if (isAiTurn()) {
						DartsGameScreen.showSubtitle("" + Strings.getString(95) + " " + (playerIndex + 1) + " " + Strings.getString(96) + "", true, 524288, 0);
					}
					DartsGameScreen.clearSubtitle();
				}
				// Called after every dart once the wait ends, whether or not the visit was
				// complete.
				setPhase(0);
			}
		} else if (turnState == 1) {
			// Phase 5 is the state paintScene treats as leg over, showing every score as 0.
			if (phaseTime > phaseDuration) {
				if (DartsGameScreen.gameEndPending) {
					DartsGameScreen.gameEndPending = false;
				}
				setPhase(5);
			}
		}
	}

	/**
	 * Picks the next aim point: the first dart of a table route if one fits, else a heuristic that
	 * sets up a double. ringIndex 0 marks a bull.
	 */
	public final void layoutBoard() {
		int checkoutIndex;
		if ((checkoutIndex = findCheckoutIndex()) != -1) {
			if (DartsGameScreen.dartScores[0][checkoutIndex] != 25 && DartsGameScreen.dartScores[0][checkoutIndex] != 50) {
				boolean lastDart = DartsGameScreen.dartCounts[checkoutIndex] == 1;
				ringIndex = getMultiplier(DartsGameScreen.dartScores[0][checkoutIndex], lastDart);
				lastScore = DartsGameScreen.dartScores[0][checkoutIndex] / ringIndex;
				return;
			} else {
				lastScore = DartsGameScreen.dartScores[0][checkoutIndex];
				ringIndex = 1;
				return;
			}
		}
		int remaining;
		// Above 61, T20 is aimed at; 50 goes to the bull and any even value up to 40 to its
		// double.
		if ((remaining = roundsWon[playerIndex] - pendingThrow) > 61) {
			lastScore = 20;
			ringIndex = 3;
			return;
		} else if (remaining == 50) {
			lastScore = 50;
			ringIndex = 0;
			return;
		} else if ((remaining & 1) == 0 && remaining <= 40) {
			lastScore = remaining >> 1;
			ringIndex = 2;
			return;
		}
		int rest;
		// Keeps 2 back for D1; e.g. 45 gives rest 43, 14 triples leave an odd 1, so T13 is chosen,
		// leaving 6.
		if ((rest = remaining - 2) == 25) {
			lastScore = 25;
			ringIndex = 0;
			return;
		}
		int triples;
		// Computes rest / 3 by counting; rest stays below 60, so triples never exceeds 19.
		for (triples = 0; (triples + 1) * 3 <= rest; ++triples) {
		}
		if (triples != 0) {
			if ((rest - triples * 3 & 1) == 0) {
				lastScore = triples;
				ringIndex = 3;
				return;
			}
			if (triples > 1) {
				lastScore = triples - 1;
				ringIndex = 3;
				return;
			}
		}
		int doubles;
		// Reached when rest is below 3 or 4 or 5; e.g. 6 left gives rest 4 and D2.
		for (doubles = 0; (doubles + 1) * 2 <= rest; ++doubles) {
		}
		if (doubles != 0 && (rest - doubles * 2 & 1) == 0) {
			lastScore = doubles;
			ringIndex = 2;
			return;
		}
		int singles;
		for (singles = 0; singles + 1 <= rest; ++singles) {
		}
		lastScore = singles;
		ringIndex = 1;
	}

	/**
	 * Returns the first player with nothing left, i.e. the leg winner, or -1 if none.
	 */
	public final int getTurnCount() {
		for (int player = 0; player < skillLevel; ++player) {
			if (roundsWon[player] == 0) {return player;}
		}
		return -1;
	}

	/**
	 * Marks activePlayer as finished and puts every other player on 501.
	 */
	public final void setTurnState(int activePlayer) {
		for (int player = 0; player < skillLevel; ++player) {
			if (player != activePlayer) {
				roundsWon[player] = 501;
			} else {
				roundsWon[player] = 0;
			}
		}
	}

	public final void paintScene(Graphics graphics) {
		String label = "" + Strings.getString(170) + "";
		String shortLabel = String.valueOf("" + label.charAt(0));
		int textOffsetY;
		// The indent unit is three times the gap between the row height and the font height,
		// halved.
		int unitWidth = MathUtil.abs(textOffsetY = (DartsGameScreen.scoreLeftFill.frameHeight(0) - ScreenManager.smallFont.getHeight()) / 2) * 3;
		int spare1 = 0;
		int dotOffsetY = (DartsGameScreen.scoreLeftFill.frameHeight(0) - 3) / 2;
		// The name column is sized for the sample text "Brnvld", the score column for three
		// digits.
		int labelWidth = unitWidth * 3 + ScreenManager.smallFont.stringWidth("Brnvld") + 3;
		short partitionWidth = DartsGameScreen.scorePartition.frameWidth(0);
		short shortLabelWidth = ScreenManager.smallFont.stringWidth(shortLabel);
		short fullScoreWidth = ScreenManager.smallFont.stringWidth("501");
		int scoreAreaWidth = unitWidth * 3 + shortLabelWidth + fullScoreWidth;
		int panelWidth = labelWidth + partitionWidth + scoreAreaWidth;
		int panelX = MainCanvas.screenWidth - panelWidth;
		int panelY = DartsGameScreen.barRect.y - 15;
		// Overwrites the shared player count from FrontEnd.difficulty, turning 1 into 2, so it
		// affects later loops in this class.
		skillLevel = FrontEnd.difficulty;
		if (skillLevel == 1) skillLevel = 2;
		DartsGameScreen.drawTiledSprite(graphics, DartsGameScreen.scoreHeader, 0, panelX, panelY, panelWidth, DartsGameScreen.scoreHeader.frameHeight(0), 0);
		int headerTextY = panelY + (DartsGameScreen.scoreHeader.frameHeight(0) - ScreenManager.smallFont.getHeight()) / 2;
		ScreenManager.smallFont.drawText(graphics, shortLabel, panelX + labelWidth + partitionWidth + unitWidth, headerTextY, DartboardPlayer.clipRect);
		int rowStartY = panelY + DartsGameScreen.scoreHeader.frameHeight(0);
		for (int player = 0; player < skillLevel; ++player) {
			DartsGameScreen.drawTiledSprite(graphics, DartsGameScreen.scoreLeftFill, 0, panelX, rowStartY, labelWidth, DartsGameScreen.scoreLeftFill.frameHeight(0), 10263708);
			ScreenManager.smallFont.drawText(graphics, DartsGameScreen.shortNames[DartsGameScreen.playerIndices[player]], panelX + unitWidth, rowStartY + textOffsetY, DartboardPlayer.clipRect);
			DartsGameScreen.drawTiledSprite(graphics, DartsGameScreen.scorePartition, 0, panelX + labelWidth, rowStartY, partitionWidth, DartsGameScreen.scorePartition.frameHeight(0), 0);
			DartsGameScreen.drawTiledSprite(graphics, DartsGameScreen.scoreRightFill, 0, panelX + labelWidth + partitionWidth, rowStartY, scoreAreaWidth, DartsGameScreen.scoreRightFill.frameHeight(0), 2701162);
			String setsText = "" + DartsGameScreen.setWins[player];
			int setsX = panelX + labelWidth + partitionWidth + unitWidth + (shortLabelWidth - ScreenManager.smallFont.stringWidth(setsText)) / 2;
			ScreenManager.smallFont.drawText(graphics, setsText, setsX, rowStartY + textOffsetY, DartboardPlayer.clipRect);
			String scoreText = phase != 5 ? "" + roundsWon[player] : "0";
			int scoreX = panelX + labelWidth + partitionWidth + unitWidth * 2 + shortLabelWidth + (fullScoreWidth - ScreenManager.smallFont.stringWidth(scoreText)) / 2;
			ScreenManager.smallFont.drawText(graphics, scoreText, scoreX, rowStartY + textOffsetY, DartboardPlayer.clipRect);
			// The active player gets a 3-pixel white square, outlined in black, at the name
			// column's right edge.
			if (playerIndex == player) {
				int markerX = panelX + labelWidth - (unitWidth + 3);
				int markerY = rowStartY + dotOffsetY;
				graphics.setColor(16777215);
				graphics.fillRect(markerX, markerY, 3, 3);
				graphics.setColor(0);
				graphics.drawRect(markerX, markerY, 3, 3);
			}
			rowStartY += DartsGameScreen.scoreLeftFill.frameHeight(0);
		}
		if (phase != 5) {
			ScreenManager.font.stringWidth("" + pendingThrow);
			int spare2 = 0;
		}
	}

	/**
	 * loadState reads these in the same order, so both need the same skillLevel.
	 */
	public final void saveState(DataOutputStream stream) throws IOException {
		super.saveState(stream);
		stream.writeInt(pendingThrow);
		for (int player = 0; player < skillLevel; ++player) {
			stream.writeInt(visitCounts[player]);
		}
	}

	public final boolean isTargetReached() {
		return false;
	}

	public final void loadState(DataInputStream stream) throws IOException {
		super.loadState(stream);
		pendingThrow = stream.readInt();
		for (int player = 0; player < skillLevel; ++player) {
			visitCounts[player] = stream.readInt();
		}
	}
}
