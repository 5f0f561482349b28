package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.sys.FixedMath;

public final class DefaultGameMode extends BaseDarts {
	private int throwPositions[][];

	public DefaultGameMode() {
		throwPositions = new int[4][2];
	}

	public final void startMatch(int p, int difficulty) {
		// Set before super.startMatch so the base setup sees one dart per turn.
		dartsPerTurn = 1;
		super.startMatch(p, difficulty);
		for (int i = 0; i < gameMode; i++) {
			playerScores[i] = 1;
			playerHandicaps[i] = 0;
		}
	}

	protected final void onTurnEnd() {
		dartValues[dartsThrown] = scoreThrow(targetPos);
		dartsThrown++;
		stateTimeLimit = 0x10000;
		super.onTurnEnd();
	}

	public final void updateState() {
		if (stateTimer > 0x10000) {
			// Only the single dart of the turn is recorded, since dartsPerTurn is 1 in this mode.
			throwPositions[currentPlayer][0] = dartPositions[0][0];
			throwPositions[currentPlayer][1] = dartPositions[0][1];
			if (currentPlayer + 1 >= gameMode) {
				setState(5);
			} else {
				currentPlayer++;
				if (isComputerTurn()) {
					GameScreen.showMessage((new StringBuffer()).append("PLAYER ")
							.append(currentPlayer + 1).append(" TO THROW!")
							.toString(), true, 0x20000, 0);
				}
				setState(0);
			}
		}
	}

	protected final void onAimStart() {
		hitScore = 50;
		hitMultiplier = 1;
	}

	public final int getNextState() {
		// the player whose dart landed nearest the centre wins
		int highest = 0;
		// Distances are compared as squared lengths (x*x + y*y in fixed point), so no square root
		// is needed; the order is the same as for true distances.
		int pos = FixedMath.mulSigned(throwPositions[0][0],
				throwPositions[0][0])
				+ FixedMath.mulSigned(throwPositions[0][1],
						throwPositions[0][1]);
		for (int i = 1; i < gameMode; i++) {
			int dart = FixedMath.mulSigned(throwPositions[i][0],
					throwPositions[i][0])
					+ FixedMath.mulSigned(throwPositions[i][1],
							throwPositions[i][1]);
			// Strict less-than keeps the lower-numbered player on an exact tie, so player 0 wins
			// equal distances.
			if (dart < pos) {
				highest = i;
				pos = dart;
			}
		}

		return highest;
	}

	public final void handleKeyPress(int keyCode) {
		for (int i = 0; i < gameMode; i++) {
			if (i != 0) {
				// Players other than the first are placed far from the centre, so player 0 is the
				// nearest and wins.
				throwPositions[i][0] = 0xa0000;
				throwPositions[i][1] = 0xa0000;
			} else {
				throwPositions[i][0] = 0;
				throwPositions[i][1] = 0;
			}
		}
	}

	public final void paintOverlay(Graphics g) {
	}

	protected final boolean isAiming() {
		if (aimState != 0) {
			return true;
		} else {
			return false;
		}
	}

	protected final void saveState(DataOutputStream os) throws IOException {
		if (gameMode > 2) {
			return;
		}
		super.saveState(os);
		// Always writes all four slots, matching the fixed read count in loadState.
		for (int i = 0; i < 4; i++) {
			os.writeInt(throwPositions[i][0]);
			os.writeInt(throwPositions[i][1]);
		}
	}

	public final boolean isThrowReady() {
		return false;
	}

	protected final void loadState(DataInputStream os) throws IOException {
		super.loadState(os);
		for (int i = 0; i < 4; i++) {
			throwPositions[i][0] = os.readInt();
			throwPositions[i][1] = os.readInt();
		}
	}
}
