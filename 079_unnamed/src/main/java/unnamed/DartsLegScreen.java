/*
 * Runs one 501 darts leg on top of the GameState turn machinery. submitTurn adds each dart to
 * turnScore, detects a bust or a checkout and sets phase and delay; update then waits on the
 * elapsed timer and the shown message before committing the turn, adjusting the player's clamped
 * progress value and passing play to the next player. findCheckout looks the remaining score up in
 * the GameRenderer route tables, and showCheckoutHint, updateSuggestion and paintHint use its
 * result to show a route, pick an aim point and zoom the view. saveState and loadState extend the
 * parent stream with turnScore and then each player's dart count.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class DartsLegScreen extends GameState {

	/**
	 * Points thrown so far this turn; they leave scores only when update commits the turn, so a
	 * bust clears this to 0 and the score stays unchanged.
	 */
	public int turnScore;
	/**
	 * Darts thrown per player in this leg, counted in submitTurn; the array holds four players,
	 * and a checkout on the ninth dart gets its own message.
	 */
	public int[] turns;

	/**
	 * 0 while waiting to end a turn, 1 after a checkout while waiting to switch to state 5.
	 */
	private int phase;
	/**
	 * Handle of the last message submitTurn showed, or -1; update waits for isMessageShown on it
	 * before ending the turn.
	 */
	private int messageId;

	public DartsLegScreen() {
		super();
		turnScore = 0;
		turns = new int[4];
	}

	/**
	 * throwsPerTurn is set before the parent call so the value is in place while it runs;
	 * lastTurnScore starts at 90, the baseline for the first turn's progress gain.
	 */
	public final void startGame(int players, int variant) {
		throwsPerTurn = 3;
		super.startGame(players, variant);
		for (int i = 0; i < playerCount; i++) {
			scores[i] = 501;
			lastTurnScore[i] = 90;
			progress[i] = 0;
			turns[i] = 0;
		}
	}

	/**
	 * Returns the first index whose low byte in pointValues equals the score still needed, or -1
	 * if none matches or its route needs more darts than remain (3 - throwIndex). E.g. 40 left on
	 * the second dart: a one-dart route is kept, a three-dart route is dropped since 3 > 2.
	 */
	public final int findCheckout() {
		int target = scores[currentPlayer] - turnScore;
		int best = -1;
		for (int i = 0; i < GameRenderer.pointValues.length; i++) {
			if ((GameRenderer.pointValues[i] & 0xFF) == target) {
				best = i;
				break;
			}
		}
		if (best == -1 || GameRenderer.throwCounts[best] > 3 - throwIndex) {
			best = -1;
		}
		return best;
	}

	/**
	 * Splits a dart value into its ring. Up to 20 is a single, or a double when even and isLast is
	 * set; above 20, an even value whose half is at most 20 is a double, then a multiple of three
	 * up to 60 is a treble, else 0. E.g. 40 gives 2, 57 gives 3, and 25 and 50 give 0.
	 */
	public final int getMultiplier(int value, boolean isLast) {
		int half = value / 2;
		int third = value / 3;
		if (value <= 20) {
			if (isLast && value == half * 2) {
				return 2;
			}
			return 1;
		}
		if (value == half * 2 && half <= 20) {
			return 2;
		}
		return (value == third * 3 && third <= 20) ? 3 : 0;
	}

	/**
	 * Formats the dart as S, D or T plus the segment; a multiplier of 0 falls to the bull names,
	 * with 25 as the outer bull.
	 */
	public final String describeThrow(int value, boolean isLast) {
		int mult = getMultiplier(value, isLast);
		if (mult == 1) {
			return new StringBuffer().append("S").append(value).toString();
		}
		if (mult == 2) {
			return new StringBuffer().append("D").append(value / 2).toString();
		}
		if (mult == 3) {
			return new StringBuffer().append("T").append(value / 3).toString();
		}
		return (value == 25) ? "Outer Bull" : "Bull";
	}

	// Shows the checkout route when the remaining score can be finished
	// with the darts left in this turn.
	public final void showCheckoutHint() {
		super.showCheckoutHint();
		// On the first dart of a turn the running total is cleared before the route lookup.
		if (throwIndex == 0) {
			turnScore = 0;
		}
		int idx = findCheckout();
		if (idx != -1) {
			String s = new StringBuffer().append("").append(Strings.get(118)).append("").toString();
			int len = GameRenderer.throwCounts[idx];
			// Each dart of the route is appended, and only the last is marked so an even value of
			// 20 or less reads as a double.
			for (int i = 0; i < len; i++) {
				s = new StringBuffer().append(s).append(" ").append(describeThrow(
						GameRenderer.throwValues[i][idx], i == len - 1)).toString();
			}
			GameRenderer.showMessage(s, true, 327680, 1);
		}
	}

	public final void submitTurn() {
		throwScores[throwIndex] = scoreThrow(dartValue);
		turnScore += throwScores[throwIndex];
		turns[currentPlayer]++;
		messageId = -1;
		// Bust: the turn hits the score exactly but the dart's throwType is 0 or 5, leaves exactly
		// 1, or goes below zero.
		if ((scores[currentPlayer] == turnScore
				&& throwTypes[throwIndex] != 0
				&& throwTypes[throwIndex] != 5)
				|| scores[currentPlayer] - turnScore == 1
				|| scores[currentPlayer] - turnScore < 0) {
			messageId = GameRenderer.showMessage(
					new StringBuffer().append("").append(Strings.get(119)).append("").toString(),
					false, 98304, 1);
			// The current dart's pose and flags are copied into the unused slots of the turn.
			for (int i = throwIndex + 1; i < throwsPerTurn; i++) {
				playerState[i][0] = playerState[i - 1][0];
				playerState[i][1] = playerState[i - 1][1];
				playerFlags[i] = playerFlags[i - 1];
			}
			turnScore = 0;
			// With throwIndex at 2, the increment in the else branch below reaches throwsPerTurn,
			// so update ends the turn.
			throwIndex = 2;
			throwsInRound = 0;
		}
		// Checkout: the score drops to 0 at once, and phase 1 hands over to state 5 once delay has
		// passed.
		if (scores[currentPlayer] == turnScore) {
			scores[currentPlayer] = 0;
			phase = 1;
			delay = 65536;
			// fixed-point 16.16 multiply of delay by one third
			GameRenderer.moveCursor(0, ((delay ^ 0x5555) & 0x8000000) != 0
					? -(int) (-delay * 21845L >> 16)
					: (int) (delay * 21845L >> 16));
			// A nine-dart leg gets a 2.0 delay and an extra message.
			if (turns[currentPlayer] == 9) {
				delay = 131072;
				messageId = GameRenderer.showMessage(
						new StringBuffer().append("").append(Strings.get(121)).append("").toString(),
						false, delay, 1);
			}
		} else {
			throwIndex++;
			// A 180 holds for 3.0 in 16.16; update moves the cursor halfway through that time.
			if (turnScore == 180) {
				messageId = GameRenderer.showMessage(
						new StringBuffer().append("").append(Strings.get(120)).append("").toString(),
						false, 196608, 1);
				delay = 196608;
			} else {
				delay = 65536;
				// After the last dart the cursor moves at once with the 1.0 delay.
				if (throwIndex >= throwsPerTurn) {
					GameRenderer.moveCursor(65536, delay);
				}
			}
			phase = 0;
		}
	}

	public final void update() {
		if (phase == 0) {
			if (turnScore == 180) {
				// fixed-point 16.16 half of delay
				int half = ((delay ^ 0x8000) & 0x8000000) != 0
						? -(int) (-delay * 32768L >> 16)
						: (int) (delay * 32768L >> 16);
				// Fires only on the frame where elapsed crosses the midpoint, so the move happens
				// once.
				if (prevElapsed < half && elapsed > half) {
					GameRenderer.moveCursor(65536, delay - half);
				}
			}
			if (GameRenderer.isMessageShown(messageId) && elapsed > delay) {
				// Only a finished turn is committed; earlier darts just return to state 0.
				if (throwIndex == throwsPerTurn) {
					// The gain is (turnScore - lastTurnScore) / 256 in 16.16: 150 after 90 gives
					// (60 << 16) / 256 = 15360, about 0.23, and progress is then clamped to
					// 0..65536.
					int gain = (turnScore - lastTurnScore[currentPlayer]) << 16;
					gain = (int) (((long) gain << 16) / 16777216L);
					progress[currentPlayer] += gain;
					if (progress[currentPlayer] < 0) {
						progress[currentPlayer] = 0;
					} else if (progress[currentPlayer] > 65536) {
						progress[currentPlayer] = 65536;
					}
					lastTurnScore[currentPlayer] = turnScore;
					scores[currentPlayer] -= turnScore;
					currentPlayer++;
					// count equals playerCount, so the loops wrap currentPlayer into
					// 0..playerCount-1 and the last player passes to player 0.
					int count = playerCount - 1 - 0 + 1;
					while (currentPlayer < 0) {
						currentPlayer += count;
					}
					while (currentPlayer > playerCount - 1) {
						currentPlayer -= count;
					}
					if (shouldAnnounce()) {
						GameRenderer.showMessage(
								new StringBuffer().append("").append(Strings.get(95)).append(" ").append(currentPlayer + 1)
										.append(" ").append(Strings.get(96)).append("").toString(),
								true, 131072, 0);
					}
				}
				changeState(0);
			}
		} else if (phase == 1) {
			if (elapsed > delay) {
				changeState(5);
			}
		}
	}

	/**
	 * With a route, aims at its first dart: a bull value keeps multiplier 1, other values are
	 * split into segment and ring. Without one, it picks an aim point from the remaining score.
	 */
	public final void updateSuggestion() {
		int idx = findCheckout();
		if (idx != -1) {
			if (GameRenderer.throwValues[0][idx] == 25 || GameRenderer.throwValues[0][idx] == 50) {
				suggestionValue = GameRenderer.throwValues[0][idx];
				suggestionMultiplier = 1;
			} else {
				suggestionMultiplier = getMultiplier(GameRenderer.throwValues[0][idx],
						GameRenderer.throwCounts[idx] == 1);
				suggestionValue = GameRenderer.throwValues[0][idx] / suggestionMultiplier;
			}
		} else {
			int remaining = scores[currentPlayer] - turnScore;
			if (remaining > 61) {
				suggestionValue = 20;
				suggestionMultiplier = 3;
			} else if (remaining == 50) {
				suggestionValue = 50;
				suggestionMultiplier = 0;
			} else if ((remaining & 1) == 0 && remaining <= 40) {
				suggestionValue = remaining >> 1;
				suggestionMultiplier = 2;
			} else {
				// Holds back 2 so the dart leaves a double finish; exactly 25 then aims at the
				// outer bull.
				remaining -= 2;
				if (remaining == 25) {
					suggestionValue = 25;
					suggestionMultiplier = 0;
				} else {
					int possible = 0;
					// Finds the largest treble segment not above the remainder; if the rest is odd
					// it steps down one. E.g. 45 left: 43 gives 14 with 1 over, so T13 is chosen,
					// leaving 6.
					while ((possible + 1) * 3 <= remaining) {
						possible++;
					}
					if (possible != 0 && (remaining - possible * 3 & 1) == 0) {
						suggestionValue = possible;
						suggestionMultiplier = 3;
					} else if (possible > 1) {
						suggestionValue = possible - 1;
						suggestionMultiplier = 3;
					} else {
						possible = 0;
						// Only reached for remainders below 6; the same rule is tried with
						// doubles, then a single of the whole remainder.
						while ((possible + 1) * 2 <= remaining) {
							possible++;
						}
						if (possible != 0 && (remaining - possible * 2 & 1) == 0) {
							suggestionValue = possible;
							suggestionMultiplier = 2;
						} else {
							possible = 0;
							while (possible + 1 <= remaining) {
								possible++;
							}
							suggestionValue = possible;
							suggestionMultiplier = 1;
						}
					}
				}
			}
		}
	}

	/**
	 * Winner is the first player whose score is exactly 0, or -1 while nobody has checked out.
	 */
	public final int findWinner() {
		for (int i = 0; i < playerCount; i++) {
			if (scores[i] == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Forces idx to be the winner by zeroing its score and putting all others back to 501.
	 */
	public final void setActivePlayer(int idx) {
		for (int i = 0; i < playerCount; i++) {
			if (i != idx) {
				scores[i] = 501;
			} else {
				scores[i] = 0;
			}
		}
	}

	/**
	 * Draws the board strip, then a pose chosen by state: states 2 and 3 pose 3, state 5 the
	 * winner in pose 1, other states of 4 or more pose 1 for a 180 once elapsed reaches 0.5, else
	 * pose 3; states below 2 use pose 2 with an optional zoom.
	 */
	public final void paintHint(Graphics g, int x, int y) {
		GameRenderer.drawSprite(g, GameRenderer.boardImage, 0, -GameRenderer.boardRect.x, GameRenderer.boardRect.y,
				Display.width << 1, GameRenderer.boardRect.height, 0);
		if (state >= 2) {
			if (state <= 3) {
				GameRenderer.drawPlayerPose(g, currentPlayer, 3, x, y, frame, false, frame);
				return;
			}
			if (state == 5) {
				GameRenderer.drawPlayerPose(g, findWinner(), 1, x, y, frame, false, frame);
				return;
			}
			boolean isPerfect = turnScore == 180;
			if (elapsed >= 32768 && isPerfect) {
				GameRenderer.drawPlayerPose(g, currentPlayer, 1, x, y, frame, false, frame);
			} else {
				GameRenderer.drawPlayerPose(g, currentPlayer, 3, x, y, frame, false, frame);
			}
		} else {
			// In 16.16 these give 0.7 in total, 0.15 to zoom in and 0.4 held, leaving holdDuration
			// 0.7 - 0.55 = 0.15 to zoom back out.
			int preDuration = FixedMath.parse("0.7");
			int zoomDuration = FixedMath.parse("0.15");
			int pause = FixedMath.parse("0.4");
			int holdDuration = preDuration - (zoomDuration + pause);
			// Zoom runs only in state 1, during the first 0.7, while a checkout route exists.
			boolean isCheckout = findCheckout() != -1 && elapsed < preDuration && state == 1;
			int zoom = 0;
			if (isCheckout) {
				// The hint offset is moved into 16.16 with its sign kept.
				int offset = GameRenderer.hints[currentPlayer].offset < 0
						? -(-GameRenderer.hints[currentPlayer].offset << 16)
						: GameRenderer.hints[currentPlayer].offset << 16;
				int tFrac;
				if (elapsed < zoomDuration + pause) {
					// tFrac is the 16.16 fraction of the zoom in the first phase, held at 1.0 through
					// the pause, then counts from 1.0 down to 0 in the second.
					tFrac = elapsed < zoomDuration ? (int) (((long) elapsed << 16) / zoomDuration) : 65536;
				} else {
					tFrac = 65536 - (int) (((long) (elapsed - zoomDuration - pause) << 16) / holdDuration);
				}
				// fixed-point 16.16 multiply, then back to an integer
				int inter = ((offset ^ tFrac) & 0x8000000) != 0
						? -(int) ((long) -offset * tFrac >> 16)
						: (int) ((long) offset * tFrac >> 16);
				// Back to whole units: offset 10 at tFrac 0.5 gives zoom 5.
				zoom = inter < 0 ? -(-inter >> 16) : inter >> 16;
			}
			GameRenderer.drawPlayerPose(g, currentPlayer, 2, x, y, frame, isCheckout, zoom);
		}
	}

	public final void paintScoreboard(Graphics g) {
		String label = "Legs";
		// pad is eight times the gap between row height and font height, so column spacing follows
		// the font.
		int textOffset = (GameRenderer.rowFrame.getHeight(0) - Fonts.font.getHeight()) / 2;
		int pad = (textOffset < 0 ? -textOffset : textOffset) * 8;
		int checkerOffset = (GameRenderer.rowFrame.getHeight(0) - 7) / 2;
		int nameWidth = pad * 3 + Fonts.font.getStringWidth("Barneveld") + 7;
		short scoreWidth = GameRenderer.scoreColumn.getWidth(0);
		short labelWidth = Fonts.font.getStringWidth(label);
		short targetWidth = Fonts.font.getStringWidth("501");
		int totalWidth = nameWidth + scoreWidth + (pad * 3 + labelWidth + targetWidth);
		// The table is right-aligned against the display edge.
		int x = Display.width - totalWidth;
		short y = GameRenderer.hud.y;

		GameRenderer.drawSprite(g, GameRenderer.headerBar, 0, x, y, totalWidth,
				GameRenderer.headerBar.getHeight(0), 0);
		int labelY = y + (GameRenderer.headerBar.getHeight(0) - Fonts.font.getHeight()) / 2;
		Fonts.font.drawString(g, label, x + nameWidth + scoreWidth + pad, labelY, TEXT_ANCHOR);

		int rowY = y + GameRenderer.headerBar.getHeight(0);
		for (int i = 0; i < playerCount; i++) {
			GameRenderer.drawSprite(g, GameRenderer.rowFrame, 0, x, rowY, nameWidth,
					GameRenderer.rowFrame.getHeight(0), 10263708);
			Fonts.font.drawString(g, GameRenderer.playerNames[GameRenderer.playerOrder[i]], x + pad, rowY + textOffset, TEXT_ANCHOR);
			GameRenderer.drawSprite(g, GameRenderer.scoreColumn, 0, x + nameWidth, rowY, scoreWidth,
					GameRenderer.scoreColumn.getHeight(0), 0);
			GameRenderer.drawSprite(g, GameRenderer.pointsColumn, 0, x + nameWidth + scoreWidth, rowY,
					pad * 3 + labelWidth + targetWidth, GameRenderer.pointsColumn.getHeight(0), 2701162);

			label = new StringBuffer().append("").append(GameRenderer.rowLabels[i]).toString();
			Fonts.font.drawString(g, label, x + nameWidth + scoreWidth + pad + (labelWidth - Fonts.font.getStringWidth(label)) / 2,
					rowY + textOffset, TEXT_ANCHOR);

			if (state != 5) {
				label = new StringBuffer().append("").append(scores[i]).toString();
			} else {
				// In state 5 every row shows 0.
				label = "0";
			}
			Fonts.font.drawString(g, label,
					x + nameWidth + scoreWidth + pad * 2 + labelWidth
							+ (targetWidth - Fonts.font.getStringWidth(label)) / 2,
					rowY + textOffset, TEXT_ANCHOR);

			// The current player gets a 7x7 white square with a black border at the right of the
			// name column.
			if (currentPlayer == i) {
				int checkX = x + nameWidth - (pad + 7);
				int checkY = rowY + checkerOffset;
				g.setColor(16777215);
				g.fillRect(checkX, checkY, 7, 7);
				g.setColor(0);
				g.drawRect(checkX, checkY, 7, 7);
			}
			rowY += GameRenderer.rowFrame.getHeight(0);
		}

		// The turn total is centred in the space left of the table.
		if (state != 5) {
			label = new StringBuffer().append("").append(turnScore).toString();
			int tx = (x - Fonts.bigFont.getStringWidth(label)) >> 1;
			int ty = (GameRenderer.hud.height - Fonts.bigFont.getHeight()) >> 1;
			Fonts.bigFont.drawString(g, label, tx, GameRenderer.hud.y + ty, TEXT_ANCHOR);
		}
	}

	/**
	 * After the parent data come turnScore and one count per player; loadState reads them in the
	 * same order and relies on playerCount matching the value used when saving.
	 */
	public final void saveState(DataOutputStream out) throws IOException {
		super.saveState(out);
		out.writeInt(turnScore);
		for (int i = 0; i < playerCount; i++) {
			out.writeInt(turns[i]);
		}
	}

	public final void loadState(DataInputStream in) throws IOException {
		super.loadState(in);
		turnScore = in.readInt();
		for (int i = 0; i < playerCount; i++) {
			turns[i] = in.readInt();
		}
	}
}
