/*
 * Runs a darts mode where each player's roundsWon entry is the number they must hit next, starting
 * at 1. A dart scoring exactly that number advances it by the hit's multiplier; past 20 it becomes
 * 50, and hitting 50 sets it to 60, which marks a win. onBeforeThrow scores the dart and picks
 * turnState, and updateGame then waits out the delay before moving to the next player or, after a
 * win, to phase 5.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SlotSelectMenu extends DartboardPlayer {

	
	/**
	 * 0 means play continues after the delay, and 1 means the current player has won.
	 */
	private int turnState;
	
	public final void setupGame(int xOffset, int yOffset) {
		dartsPerTurn = 3;
		
		super.setupGame(xOffset, yOffset);
		
		// skillLevel serves as the player count here, bounding both this loop and the wrap of
		// playerIndex.
		for (int i = 0; i < skillLevel; i++) {
			roundsWon[i] = 1;
			playerHandicap[i] = 0;
		}
	}
	
	public final void onBeforeThrow() {
		scoreDartFields(dartPos);
		
		dartValues[dartsThrown] = scoreValue;
	
		// Example: with a target of 19, a double 19 adds 2, giving 21, which is clamped to 50.
		if (dartValues[dartsThrown] == roundsWon[playerIndex]) {
			if (roundsWon[playerIndex] < 50) {
				roundsWon[playerIndex] += scoreMultiplier;
				if (roundsWon[playerIndex] > 20)
					roundsWon[playerIndex] = 50;
			} else
				roundsWon[playerIndex] = 60;
		}
		
		// A win leaves dartsThrown unchanged, so the turn does not advance.
		if (roundsWon[playerIndex] > 50) {
			turnState = 1;
		} else {
			dartsThrown++;
			turnState = 0;
		}
		
		phaseDuration = 65536;
	}
	
	public final void updateGame() {
			
		if (turnState == 0) {
			//delay before the throw
			if (phaseTime > 65536) {
				if (dartsThrown == dartsPerTurn) {
					playerIndex++;
					// Both loops wrap playerIndex into 0..skillLevel-1; the expression skillLevel
					// - 1 - 0 + 1 equals skillLevel.
					while (playerIndex < 0)
						playerIndex += skillLevel - 1 - 0 + 1;
					while (playerIndex > skillLevel - 1)
						playerIndex -= skillLevel - 1 - 0 + 1;
					
					if (isAiTurn()) {
						String message = "";
						message += Strings.getString(95);
						message += " ";
						message += playerIndex + 1;
						message += " ";
						message += Strings.getString(96);
						message += "";
						
						DartsGameScreen.showSubtitle(message, true, 524288, 1);
					}
				}
				setPhase(0);
			}
		} else if (turnState == 1) {
			if (phaseTime > 65536) {
				setPhase(5);
			}
		}
		
	}
	
	public final void layoutBoard() {
		lastScore = roundsWon[playerIndex];
	
		// If the value falls in 1000..3999, dividing by 1000 gives a ring index of 1, 2 or 3.
		int aimValue = computeAimValue(1000, 3999);
		ringIndex = aimValue / 1000;
	}
	
	public final int getTurnCount() {
		// Returns the first player whose target is above 50, meaning they hit 50, or -1 when
		// nobody has.
		for (int i = 0; i < skillLevel; i++) {
			if (roundsWon[i] > 50) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Makes the given player the winner at 60 and sets every other player to 0.
	 */
	public final void setTurnState(int index) {
		for (int i = 0; i < skillLevel; i++) {
			if (i != index)
				roundsWon[i] = 0;
			else
				roundsWon[i] = 60;
		}
	}
	
	public final boolean isTargetReached() {
		return false;
	}
	
	public final void paintOverlay(Graphics g, int x, int y) {
		// Highlights the current target only while it is 1..20 or 50, and only on blink frames,
		// drawing it at the point and at its four one-pixel neighbours.
		if (roundsWon[playerIndex] <= 20 || roundsWon[playerIndex] == 50) {
			int color = 0x00FF00;
			if (isHuman())
				color = 0xFF0000;
			
			if (FrontEnd.blinkState) {
				paintDart(g, x, y, color, roundsWon[playerIndex], 1);
				paintDart(g, x, y, color, roundsWon[playerIndex], 1);
				paintDart(g, x + 1, y, color, roundsWon[playerIndex], 1);
				paintDart(g, x - 1, y, color, roundsWon[playerIndex], 1);
				paintDart(g, x, y + 1, color, roundsWon[playerIndex], 1);
				paintDart(g, x, y - 1, color, roundsWon[playerIndex], 1);
			}
		}
	}
	
	public final void paintScene(Graphics g) {
		int textX = (MainCanvas.screenWidth - ScreenManager.font.stringWidth(Strings.getString(106))) >> 1;
		int textY = DartsGameScreen.barRect.y + ((DartsGameScreen.barRect.height - ScreenManager.font.getHeight()) >> 1);
		
		ScreenManager.font.drawString(g, Strings.getString(106), textX, textY, clipRect);
	}
	
	public final void saveState(DataOutputStream out) throws IOException {
		super.saveState(out);
	}
	
	public final void loadState(DataInputStream in) throws IOException {
		super.loadState(in);
	}
	
}
