/*
 * Plays a closest-to-the-bull throw-off in which each player throws one dart at the bull (50) in
 * turn. Each landing point is kept in throwPositions, and the player whose point is nearest the
 * origin wins.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.sys.FixedMath;

public final class DefaultGameMode extends BaseDarts {
	/**
	 * Has room for four players, each an x and y position; save and load always write and read all
	 * four pairs.
	 */
	private int throwPositions[][];

	public DefaultGameMode() {
		throwPositions = new int[4][2];
	}

	public final void beginPlayerTurn(int p, int difficulty) {
		defaultTurns = 1;
		super.beginPlayerTurn(p, difficulty);
		for (int i = 0; i < playerCount; i++) {
			playerScores[i] = 1;
			dartAngles[i] = 0;
		}
	}

	protected final void onLanding() {
		dartDistances[dartCount] = scoreDart(dartOffset);
		dartCount++;
		stateDuration = 0x10000;
		super.onLanding();
	}

	public final void updateFrame() {
		if (stateTime > 0x10000) {
			// Only the first dart's position is kept, because one dart is thrown per turn.
			throwPositions[currentPlayer][0] = dartPositions[0][0];
			throwPositions[currentPlayer][1] = dartPositions[0][1];
			if (currentPlayer + 1 >= playerCount) {
				setState(5);
			} else {
				currentPlayer++;
				if (isComputerControlled()) {
					GameScreen.showMessage((new StringBuffer()).append("PLAYER ")
							.append(currentPlayer + 1).append(" TO THROW!")
							.toString(), true, 0x20000, 0);
				}
				setState(0);
			}
		}
	}

	protected final void computeDartPosition() {
		lastScore = 50;
		lastMultiplier = 1;
	}

	/**
	 * Compares squared distances, computed with fixed-point multiplication, to avoid a square
	 * root. The comparison is strict, so on a tie the lower-numbered player wins.
	 */
	public final int getWinner() {
		// the player whose dart landed nearest the centre wins
		int highest = 0;
		int pos = FixedMath.mulSigned(throwPositions[0][0],
				throwPositions[0][0])
				+ FixedMath.mulSigned(throwPositions[0][1],
						throwPositions[0][1]);
		for (int i = 1; i < playerCount; i++) {
			int dart = FixedMath.mulSigned(throwPositions[i][0],
					throwPositions[i][0])
					+ FixedMath.mulSigned(throwPositions[i][1],
							throwPositions[i][1]);
			if (dart < pos) {
				highest = i;
				pos = dart;
			}
		}

		return highest;
	}

	/**
	 * Puts player 0 at the origin and every other player at 0xa0000 on both axes, so player 0 is
	 * nearest.
	 */
	public final void setMode(int keyCode) {
		for (int i = 0; i < playerCount; i++) {
			if (i != 0) {
				throwPositions[i][0] = 0xa0000;
				throwPositions[i][1] = 0xa0000;
			} else {
				throwPositions[i][0] = 0;
				throwPositions[i][1] = 0;
			}
		}
	}

	public final void paintScene(Graphics g) {
	}

	protected final boolean isInThrowPhase() {
		if (throwPhase != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Skipped when there are more than two players; otherwise writes the four position pairs after
	 * the base data.
	 */
	protected final void saveState(DataOutputStream os) throws IOException {
		if (playerCount > 2) {
			return;
		}
		super.saveState(os);
		for (int i = 0; i < 4; i++) {
			os.writeInt(throwPositions[i][0]);
			os.writeInt(throwPositions[i][1]);
		}
	}

	public final boolean isTurnComplete() {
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
