/*
 * Plays the cricket dart game between two players. onBeforeThrow scores each dart into marks and
 * points, which are kept in roundsWon. A target closes at three marks, and extra marks become
 * points while the opponent's target is still open. updateGame waits one phase duration, then
 * passes the turn after three darts or ends the leg once a winner exists. layoutBoard picks the
 * computer's aim, paintOverlay and paintScene draw the targets and scoreboard, and getTurnCount
 * reports the winner to the match screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CricketMatch extends DartboardPlayer {
	/**
	 * The seven targets in column order, with index 6 the bull at 25. Points scored on a target
	 * are its value here times the extra marks.
	 */
	public static final int[] segmentValues = {
			20, 19, 18, 17, 16, 15, 25
	};

	/**
	 * Indexed as marks[player][target], two players by seven targets. A count of 3 means closed,
	 * and onBeforeThrow never leaves a count above 3.
	 */
	public int[][] marks = new int[2][7];
	/**
	 * 0 while the turn goes on, 1 once a winner exists. onBeforeThrow sets it and updateGame reads
	 * it.
	 */
	private int turnState;

	public final void setupGame(int players, int variant) {
		dartsPerTurn = 3;
		super.setupGame(players, variant);
		// Clears points, marks and handicap for each of skillLevel players. marks holds only two
		// rows, so this loop expects skillLevel of at most 2.
		for (int player = 0; player < skillLevel; ++player) {
			roundsWon[player] = 0;
			for (int segment = 0; segment < marks[player].length; ++segment) {
				marks[player][segment] = 0;
			}
			playerHandicap[player] = 0;
		}
	}

	public final void paintPreviousDarts(Graphics graphics, int x, int y) {
		super.paintDarts(graphics, x, y);
	}

	/**
	 * A player wins once all seven targets are closed and their points are at least the
	 * opponent's. Player 0 is tested first, so if both have closed everything with equal points,
	 * player 0 wins. Example: all closed with 40 points against 40 wins, but against 45 it does
	 * not.
	 */
	private boolean hasWinner() {
		int closedCount = 0;
		for (int segment = 0; segment < marks[0].length; ++segment) {
			closedCount += marks[0][segment] >= 3 ? 1 : 0;
		}
		if (closedCount == 7 && roundsWon[0] >= roundsWon[1]) {
			return true;
		}
		closedCount = 0;
		for (int segment = 0; segment < marks[1].length; ++segment) {
			closedCount += marks[1][segment] >= 3 ? 1 : 0;
		}
		return closedCount == 7 && roundsWon[1] >= roundsWon[0];
	}

	/**
	 * Scores the dart at dartPos for the player in playerIndex, updates marks and points, then
	 * either ends the leg or counts the dart.
	 */
	public final void onBeforeThrow() {
		dartValues[dartsThrown] = scoreDart(dartPos);
		int marksToAdd = -1;
		int segmentIndex = -1;
		// Types 0 and 1 go to the bull with two and one marks. Any other type only counts when the
		// dart scored above zero.
		if (dartTypes[dartsThrown] == 0) {
			segmentIndex = 6;
			marksToAdd = 2;
		} else if (dartTypes[dartsThrown] == 1) {
			segmentIndex = 6;
			marksToAdd = 1;
		} else if (dartValues[dartsThrown] > 0) {
			int hitValue;
			// Type 5 values are halved for two marks and type 3 values divided by three for three
			// marks, giving back the target number. Example: 54 of type 3 gives 18 with three
			// marks.
			if (dartTypes[dartsThrown] == 5) {
				hitValue = dartValues[dartsThrown] / 2;
				marksToAdd = 2;
			} else if (dartTypes[dartsThrown] == 3) {
				hitValue = dartValues[dartsThrown] / 3;
				marksToAdd = 3;
			} else {
				hitValue = dartValues[dartsThrown];
				marksToAdd = 1;
			}
			// Only numbers 15 to 20 map to a target, 20 to index 0 down to 15 to index 5. A 14
			// gives 6, fails the test and is ignored.
			if (20 - hitValue < 6) {
				segmentIndex = 20 - hitValue;
			}
		}
		if (segmentIndex != -1) {
			marks[playerIndex][segmentIndex] += marksToAdd;
			// Marks past 3 become points only while the opponent has not closed that target, and
			// the count is cut back to 3 either way. Example: 2 marks on 18 plus a type 3 hit
			// gives 5, an excess of 2, so 36 points if the opponent has fewer than 3.
			if (marks[playerIndex][segmentIndex] - 3 > 0) {
				int excess = marks[playerIndex][segmentIndex] - 3;
				if (marks[playerIndex ^ 1][segmentIndex] < 3) {
					roundsWon[playerIndex] += excess * segmentValues[segmentIndex];
				}
				marks[playerIndex][segmentIndex] -= excess;
			}
		}
		// On a win dartsThrown is not advanced, and turnState 1 makes updateGame end the leg.
		if (hasWinner()) {
			turnState = 1;
		} else {
			++dartsThrown;
			turnState = 0;
		}
		// 1.0 in 16.16 fixed point. updateGame acts once phaseTime passes it.
		phaseDuration = 65536;
	}

	/**
	 * Always false. The leg ends through hasWinner and turnState instead.
	 */
	public final boolean isTargetReached() {
		return false;
	}

	public final void updateGame() {
		if (turnState == 0) {
			if (phaseTime > 65536) {
				// The turn passes only after the third dart.
				if (dartsThrown == dartsPerTurn) {
					// The two while loops wrap playerIndex into 0..skillLevel-1. Example: with two
					// players, 1 becomes 2 and then 0.
					++playerIndex;
					while (playerIndex < 0) {
						playerIndex += skillLevel - 1 - 0 + 1;
					}
					while (playerIndex > skillLevel - 1) {
						playerIndex -= skillLevel - 1 - 0 + 1;
					}
					if (isAiTurn()) {
						DartsGameScreen.showSubtitle(
								"" +
										Strings.getString(95) +
										" " + (playerIndex + 1) + " " +
										Strings.getString(96) + "",
								true, 524288, 0);
					}
				}
				// setPhase(0) runs whether or not the turn passed, starting the next throw.
				setPhase(0);
			}
		} else if (turnState == 1) {
			if (phaseTime > 65536) {
				// Phase 5 is what DartsGameScreen's state 4 waits for before it scores the leg.
				setPhase(5);
			}
		}
	}

	public final void layoutBoard() {
		lastScore = 0;
		// When level or behind on points, the aim is the higher of two values. One is the first
		// target the opponent has closed and this player has not, since closing it stops the
		// opponent scoring there. The other is the first target this player has closed and the
		// opponent has not. Example: opponent closed 20, player closed 19, so the aim is 20.
		if (roundsWon[playerIndex ^ 1] >= roundsWon[playerIndex]) {
			int opponentTarget = 0;
			for (int segment = 0; segment < marks[0].length; ++segment) {
				if (marks[playerIndex ^ 1][segment] >= 3 &&
						marks[playerIndex][segment] < 3) {
					opponentTarget = segmentValues[segment];
					break;
				}
			}
			int myTarget = 0;
			for (int segment = 0; segment < marks[0].length; ++segment) {
				if (marks[playerIndex][segment] >= 3 &&
						marks[playerIndex ^ 1][segment] < 3) {
					myTarget = segmentValues[segment];
					break;
				}
			}
			lastScore = MathUtil.max(opponentTarget, myTarget);
		}
		// Otherwise, or when neither target exists, the aim is the first target this player has
		// not closed, in column order. With all closed, lastScore stays 0.
		if (lastScore == 0) {
			for (int segment = 0; segment < marks[0].length; ++segment) {
				if (marks[playerIndex][segment] < 3) {
					lastScore = segmentValues[segment];
					break;
				}
			}
		}
		ringIndex = 3;
	}

	/**
	 * Returns the winner's index by the same test as hasWinner, or -1 while nobody has won.
	 * DartsGameScreen uses it both for the bull winner and to credit the leg.
	 */
	public final int getTurnCount() {
		int closedCount = 0;
		for (int segment = 0; segment < marks[0].length; ++segment) {
			closedCount += marks[0][segment] >= 3 ? 1 : 0;
		}
		if (closedCount == 7 && roundsWon[0] >= roundsWon[1]) {
			return 0;
		}
		closedCount = 0;
		for (int segment = 0; segment < marks[1].length; ++segment) {
			closedCount += marks[1][segment] >= 3 ? 1 : 0;
		}
		if (closedCount == 7 && roundsWon[1] >= roundsWon[0]) {
			return 1;
		}
		return -1;
	}

	/**
	 * Closes every target for activePlayer and clears all marks of the others. DartsGameScreen's
	 * cheats call it with 0. getTurnCount then reports activePlayer only if its points are not
	 * below the opponent's.
	 */
	public final void setTurnState(int activePlayer) {
		for (int player = 0; player < skillLevel; ++player) {
			if (player != activePlayer) {
				for (int segment = 0; segment < marks[player].length; ++segment) {
					marks[player][segment] = 0;
				}
			} else {
				for (int segment = 0; segment < marks[player].length; ++segment) {
					marks[player][segment] = 3;
				}
			}
		}
	}

	public final void paintOverlay(Graphics graphics, int x, int y) {
		// For each target still open to the current player, a mark is drawn at the point and its
		// four neighbours. It is grey if the opponent is also open and red (0xFF0000) if the
		// opponent has closed it. A target closed by the current player but open for the opponent
		// gets one green mark, and one closed by both draws nothing.
		for (int segment = 0; segment < marks[0].length; ++segment) {
			if (marks[playerIndex][segment] < 3) {
				if (marks[playerIndex ^ 1][segment] < 3) {
					paintDart(graphics, x, y, 13421772, segmentValues[segment], 1);
					paintDart(graphics, x + 1, y, 13421772, segmentValues[segment], 1);
					paintDart(graphics, x - 1, y, 13421772, segmentValues[segment], 1);
					paintDart(graphics, x, y + 1, 13421772, segmentValues[segment], 1);
					paintDart(graphics, x, y - 1, 13421772, segmentValues[segment], 1);
				} else {
					paintDart(graphics, x, y, 16711680, segmentValues[segment], 1);
					paintDart(graphics, x + 1, y, 16711680, segmentValues[segment], 1);
					paintDart(graphics, x - 1, y, 16711680, segmentValues[segment], 1);
					paintDart(graphics, x, y + 1, 16711680, segmentValues[segment], 1);
					paintDart(graphics, x, y - 1, 16711680, segmentValues[segment], 1);
				}
			} else if (marks[playerIndex ^ 1][segment] < 3) {
				paintDart(graphics, x, y, 65280, segmentValues[segment], 1);
			}
		}
	}

	public final void paintScene(Graphics graphics) {
		// Vertical offset that centres small-font text in a score row.
		int textOffsetY = (DartsGameScreen.scoreLeftFill.frameHeight(0) - ScreenManager.smallFont.getHeight()) / 2;
		int spare1 = 0;
		int spare2 = 0;
		int dotOffsetY = (DartsGameScreen.scoreLeftFill.frameHeight(0) - 3) / 2;
		// The name column is as wide as this sample string, since the -3 and +3 cancel.
		int labelWidth = -3 + ScreenManager.smallFont.stringWidth("Brnvld") + 3;
		short partitionWidth = DartsGameScreen.scorePartition.frameWidth(0);
		short width20 = ScreenManager.smallFont.stringWidth("20");
		short width19 = ScreenManager.smallFont.stringWidth("19");
		short width18 = ScreenManager.smallFont.stringWidth("18");
		short width17 = ScreenManager.smallFont.stringWidth("17");
		short width16 = ScreenManager.smallFont.stringWidth("16");
		short width15 = ScreenManager.smallFont.stringWidth("15");
		short widthB = ScreenManager.smallFont.stringWidth("B");
		// The Pts column takes the wider of "Pts" and "501", so three-digit totals fit.
		short scoreColumnWidth = MathUtil.max(ScreenManager.smallFont.stringWidth("Pts"), ScreenManager.smallFont.stringWidth("501"));
		// Width of the seven target cells plus the Pts column, each counted one pixel narrower so
		// neighbours share a border pixel, minus one more.
		int spare4 = -1 + width20 - 1 + width19 - 1 + width18 - 1 + width17 - 1 + width16 - 1 + width15 - 1 + widthB - 1 + scoreColumnWidth - 1;
		int panelWidth = labelWidth + partitionWidth + spare4;
		// The panel is right-aligned and starts 15 pixels above the bar area.
		int panelX = MainCanvas.screenWidth - panelWidth;
		int panelY = DartsGameScreen.barRect.y - 15;
		DartsGameScreen.drawTiledSprite(graphics, DartsGameScreen.scoreHeader, 0, panelX, panelY, panelWidth, DartsGameScreen.scoreHeader.frameHeight(0), 0);
		int headerTextY = panelY + (DartsGameScreen.scoreHeader.frameHeight(0) - ScreenManager.smallFont.getHeight()) / 2;
		int headerX0 = panelX + labelWidth - 1 + partitionWidth;
		ScreenManager.smallFont.drawText(graphics, "20", headerX0, headerTextY, DartboardPlayer.clipRect);
		int headerX1 = headerX0 + (-1 + width20);
		ScreenManager.smallFont.drawText(graphics, "19", headerX1, headerTextY, DartboardPlayer.clipRect);
		int headerX2 = headerX1 + (-1 + width19);
		ScreenManager.smallFont.drawText(graphics, "18", headerX2, headerTextY, DartboardPlayer.clipRect);
		int headerX3 = headerX2 + (-1 + width18);
		ScreenManager.smallFont.drawText(graphics, "17", headerX3, headerTextY, DartboardPlayer.clipRect);
		int headerX4 = headerX3 + (-1 + width17);
		ScreenManager.smallFont.drawText(graphics, "16", headerX4, headerTextY, DartboardPlayer.clipRect);
		int headerX5 = headerX4 + (-1 + width16);
		ScreenManager.smallFont.drawText(graphics, "15", headerX5, headerTextY, DartboardPlayer.clipRect);
		int headerX6 = headerX5 + (-1 + width15);
		ScreenManager.smallFont.drawText(graphics, "B", headerX6, headerTextY, DartboardPlayer.clipRect);
		int headerX7 = headerX6 + (-1 + widthB) + (scoreColumnWidth - ScreenManager.smallFont.stringWidth("Pts")) / 2;
		ScreenManager.smallFont.drawText(graphics, "Pts", headerX7, headerTextY, DartboardPlayer.clipRect);
		int rowStartY = panelY + DartsGameScreen.scoreHeader.frameHeight(0);
		// One row per player, and rowStartY moves down one row height on each pass.
		for (int player = 0; player < skillLevel; ++player) {
			DartsGameScreen.drawTiledSprite(graphics, DartsGameScreen.scoreLeftFill, 0, panelX, rowStartY, labelWidth, DartsGameScreen.scoreLeftFill.frameHeight(0), 10263708);
			ScreenManager.smallFont.drawText(graphics, DartsGameScreen.shortNames[DartsGameScreen.playerIndices[player]], panelX - 1 + 29, rowStartY + textOffsetY, DartboardPlayer.clipRect);
			DartsGameScreen.drawTiledSprite(graphics, DartsGameScreen.scorePartition, 0, panelX + labelWidth, rowStartY, partitionWidth, DartsGameScreen.scorePartition.frameHeight(0), 0);
			DartsGameScreen.drawTiledSprite(graphics, DartsGameScreen.scoreRightFill, 0, panelX + labelWidth + partitionWidth, rowStartY, spare4, DartsGameScreen.scoreRightFill.frameHeight(0), 2701162);
			// Each cell's text is centred at cell x plus (column width - text width) / 2. The next
			// cell starts one pixel before this column ends.
			int cellX0 = panelX + labelWidth + partitionWidth - 1;
			String text0 = "" + marks[player][0];
			short textWidth0 = ScreenManager.smallFont.stringWidth(text0);
			ScreenManager.smallFont.drawText(graphics, text0, cellX0 + (width20 - textWidth0) / 2, rowStartY + textOffsetY, DartboardPlayer.clipRect);
			int cellX1 = cellX0 + (-1 + width20);
			String text1 = "" + marks[player][1];
			short textWidth1 = ScreenManager.smallFont.stringWidth(text1);
			ScreenManager.smallFont.drawText(graphics, text1, cellX1 + (width19 - textWidth1) / 2, rowStartY + textOffsetY, DartboardPlayer.clipRect);
			int cellX2 = cellX1 + (-1 + width19);
			String text2 = "" + marks[player][2];
			short textWidth2 = ScreenManager.smallFont.stringWidth(text2);
			ScreenManager.smallFont.drawText(graphics, text2, cellX2 + (width18 - textWidth2) / 2, rowStartY + textOffsetY, DartboardPlayer.clipRect);
			int cellX3 = cellX2 + (-1 + width18);
			String text3 = "" + marks[player][3];
			short textWidth3 = ScreenManager.smallFont.stringWidth(text3);
			ScreenManager.smallFont.drawText(graphics, text3, cellX3 + (width17 - textWidth3) / 2, rowStartY + textOffsetY, DartboardPlayer.clipRect);
			int cellX4 = cellX3 + (-1 + width17);
			String text4 = "" + marks[player][4];
			short textWidth4 = ScreenManager.smallFont.stringWidth(text4);
			ScreenManager.smallFont.drawText(graphics, text4, cellX4 + (width16 - textWidth4) / 2, rowStartY + textOffsetY, DartboardPlayer.clipRect);
			int cellX5 = cellX4 + (-1 + width16);
			String text5 = "" + marks[player][5];
			short textWidth5 = ScreenManager.smallFont.stringWidth(text5);
			ScreenManager.smallFont.drawText(graphics, text5, cellX5 + (width15 - textWidth5) / 2, rowStartY + textOffsetY, DartboardPlayer.clipRect);
			int cellX6 = cellX5 + (-1 + width15);
			String text6 = "" + marks[player][6];
			short textWidth6 = ScreenManager.smallFont.stringWidth(text6);
			ScreenManager.smallFont.drawText(graphics, text6, cellX6 + (widthB - textWidth6) / 2, rowStartY + textOffsetY, DartboardPlayer.clipRect);
			int cellX7 = cellX6 + (-1 + widthB);
			String text7 = "" + roundsWon[player];
			short textWidth7 = ScreenManager.smallFont.stringWidth(text7);
			ScreenManager.smallFont.drawText(graphics, text7, cellX7 + (scoreColumnWidth - textWidth7) / 2, rowStartY + textOffsetY, DartboardPlayer.clipRect);
			// A 3x3 white square with a black outline marks the player to throw, at the name
			// column's right edge.
			if (playerIndex == player) {
				int markerX = panelX + labelWidth - 2;
				int markerY = rowStartY + dotOffsetY;
				graphics.setColor(16777215);
				graphics.fillRect(markerX, markerY, 3, 3);
				graphics.setColor(0);
				graphics.drawRect(markerX, markerY, 3, 3);
			}
			rowStartY += DartsGameScreen.scoreLeftFill.frameHeight(0);
		}
	}

	public final void saveState(DataOutputStream stream) throws IOException {
		super.saveState(stream);
		// Marks are written interleaved by target, player 0 then player 1, after the superclass
		// data. loadState must read them in the same order.
		for (int segment = 0; segment < marks[0].length; ++segment) {
			stream.writeInt(marks[0][segment]);
			stream.writeInt(marks[1][segment]);
		}
	}

	public final void loadState(DataInputStream stream) throws IOException {
		super.loadState(stream);
		for (int segment = 0; segment < marks[0].length; ++segment) {
			marks[0][segment] = stream.readInt();
			marks[1][segment] = stream.readInt();
		}
	}
}
