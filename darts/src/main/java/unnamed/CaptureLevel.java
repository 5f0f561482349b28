/*
 * Runs a capture variant of darts on top of DartboardPlayer. In a placing phase each player throws
 * until hitting a free number from 1 to 20, which is recorded in cellOwners (number to owner) and
 * in playerSlots (owner to number). Later, hits on a player's own number raise that player's count
 * in roundsWon up to exactly 5, and a player at 5 lowers opponents' counts by hitting their
 * numbers; a count below zero means that player is out. onBeforeThrow scores each dart and sets
 * turnState and phaseDuration, and updateGame waits for phaseTime to pass that pause before it
 * passes the turn on or ends the game.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CaptureLevel extends DartboardPlayer
{
	/**
	 * Indexed by board number minus one; holds the owning player's index, or -1 while the number
	 * is free.
	 */
	public int[] cellOwners = new int[20];
	/**
	 * Board number (1 to 20) claimed by each player, or -1 until that player captures one; sized
	 * for four players.
	 */
	public int[] playerSlots = new int[4];
	private static final int labelFont = MathUtil.parseFixed("0.19");
	
	/**
	 * True during the opening phase in which players claim numbers; updateGame clears it once the
	 * next player already owns a number.
	 */
	private boolean placing;
	
	/**
	 * 0 while play continues after a dart, 1 once at most one player is left, which makes
	 * updateGame end the game.
	 */
	private int turnState;
	
	public final void setupGame(int rounds, int skill)
	{
		dartsPerTurn = 3;
		placing = true;
		
		super.setupGame(rounds, skill);
		
		int i;
		for (i = 0; i < cellOwners.length; i++)
			cellOwners[i] = -1;

		// skillLevel serves as the player count here; each of those players starts with a count of
		// zero and no captured number.
		for (i = 0; i < skillLevel; i++)
		{
			roundsWon[i] = 0;
			playerHandicap[i] = 0;
			playerSlots[i] = -1;
		}
	}
	
	private boolean hasOneLeft()
	{
		int count = 0;
		for (int i = 0; i < skillLevel; i++)
			if (roundsWon[i] >= 0)
				count++;
		
		return (count <= 1);
	}
		
	public final void resetGame()
	{
		super.resetGame();
		
		if (placing)
		{
			if (isHuman())
				DartsGameScreen.showSubtitle("" + Strings.getString(108) + "", false, 196608, 0);
			else if (isAiTurn())
				DartsGameScreen.showSubtitle("" + Strings.getString(95) + " " + (playerIndex+1) + " " + Strings.getString(109) + "", false, 524288, 0);
			else
				DartsGameScreen.showSubtitle("" + Strings.getString(109) + "", false, 524288, 0);
		}
	}
	
	public final void onBeforeThrow()
	{
		dartValues[dartsThrown] = scoreDart(dartPos);
		
		int value;
		int multiple = 1;
		// Only scoring darts whose type is neither 0 nor 1 affect captures; all others go straight
		// to the turn bookkeeping below. A double 16 scores 32, so value becomes 16 and multiple
		// becomes 2.
		if (dartValues[dartsThrown] > 0 && dartTypes[dartsThrown] != 0 && dartTypes[dartsThrown] != 1)
		{
			if (dartTypes[dartsThrown] == 5) // double
			{
				value = dartValues[dartsThrown]/2;
				multiple = 2;
			}
			else if (dartTypes[dartsThrown] == 3) // triple
			{
				value = dartValues[dartsThrown]/3;
				multiple = 3;
			}
			else
			{
				value = dartValues[dartsThrown];
			}

			if (placing)
			{
				// Both branches return before dartsThrown is advanced, so the dart is not counted
				// and a player keeps throwing until a free number is hit.
				if (cellOwners[value-1] == -1)
				{
					playerSlots[playerIndex] = value;
					cellOwners[value-1] = playerIndex; // mark as captured
					
					phaseDuration = 65536;
					return;
				}
				else
				{
					DartsGameScreen.showSubtitle("" + Strings.getString(110) + "", true, 196608, 0);
					return;
				}
			}
			else
			{
				if (cellOwners[value-1] != -1)
				{
					if (cellOwners[value-1] == playerIndex)
					{
						roundsWon[playerIndex] += multiple;
						// Overshooting 5 bounces back by the excess: at 4, a triple gives 7, which
						// is 2 over, so 4 is subtracted to leave 3.
						if ((roundsWon[playerIndex] - 5) > 0)
							roundsWon[playerIndex] -= (roundsWon[playerIndex]-5)<<1;
					}
					else
					{
						// Only a player already at exactly 5 can hurt an opponent, by the dart's
						// multiple; a count that drops below zero takes that opponent out of play
						// everywhere else in this class.
						if (roundsWon[playerIndex] == 5) // kick out
						{
							roundsWon[cellOwners[value-1]] -= multiple;
							
							if (roundsWon[cellOwners[value-1]] < 0)
							{
								if (isAiTurn())
								{
									DartsGameScreen.showSubtitle("P" + (cellOwners[value-1]+1) + " "+Strings.getString(111)+"", false, 262144, 1);
								}
							}
						}
					}
				}
			}
		}
		
		// Checked after every dart, so the game can end in the middle of a turn; the dart counter
		// is advanced only while play continues.
		if (this.hasOneLeft())
		{
			turnState = 1;
		}
		else
		{
			dartsThrown++;
			turnState = 0;
		}
		phaseDuration = 65536;
	}
	
	public final void updateGame()
	{
		if (placing)
		{
			if (phaseTime > 65536)
			{
				// A player who has not yet captured a number keeps the turn. Otherwise the index
				// wraps into 0..skillLevel-1, and landing on a player who already owns a number
				// means everyone has one, so placing ends.
				if (playerSlots[playerIndex] != -1)
				{
					playerIndex++;
					while (playerIndex < 0)
						playerIndex += (skillLevel-1) - 0 + 1;
					while (playerIndex > (skillLevel-1))
						playerIndex -= (skillLevel-1) - 0 + 1;
			
					if (playerSlots[playerIndex] != -1)
						placing = false;
				}
				dartsLeft = 0;
				setPhase(0);
			}
		}
		else
		{
			if (turnState == 0)
			{
				if (phaseTime > 65536)
				{
					// Control passes on only after the last dart of a turn, and players whose
					// count is below zero are skipped.
					if (dartsThrown == dartsPerTurn)
					{
						// next player
						playerIndex++;
						while (playerIndex < 0)
							playerIndex += (skillLevel-1) - 0 + 1;
						while (playerIndex > (skillLevel-1))
							playerIndex -= (skillLevel-1) - 0 + 1;
						
						while (roundsWon[playerIndex] < 0)
						{
							playerIndex++;
							while (playerIndex < 0)
								playerIndex += (skillLevel-1) - 0 + 1;
							while (playerIndex > (skillLevel-1))
								playerIndex -= (skillLevel-1) - 0 + 1;
						}
						
						if (isAiTurn())
							DartsGameScreen.showSubtitle("" + Strings.getString(95) + " " + (playerIndex+1) + " " + Strings.getString(96) + "", true, 524288, 0);
					}
					setPhase(0);
				}
			}
			else if (turnState == 1)
			{
				// Holds the final state for three times the usual pause before switching to phase
				// 5.
				if (phaseTime > (65536*3)) // turnState == 1
					setPhase(5);
			}
		}
	}
	
	public final void layoutBoard()
	{
		if (placing)
		{
			lastScore = computeAimValue(1, 20);
			ringIndex = 1;
		}
		else
		{
			// At 5 the aim is the lowest-indexed other player still in: their number, with a ring
			// one above their count, capped at 3. Otherwise the aim is the player's own number,
			// with the ring set to the hits still missing, capped at 3, so a count of 3 gives ring
			// 2 and a count of 0 gives ring 3.
			if (roundsWon[playerIndex] == 5)
			{	
				int count = 0;
				for (int i = skillLevel - 1; i >= 0; i--)
					if (i != playerIndex && roundsWon[i] >= 0)
						count = i;
				int ring = roundsWon[count] + 1;
				if (ring > 3)
					ringIndex = 3;
				else
					ringIndex = ring;

				lastScore = playerSlots[count];
			}
			else
			{
				lastScore = playerSlots[playerIndex];
				int ring = 5 - roundsWon[playerIndex];
				if (ring < 3)
					ringIndex = ring;
				else
					ringIndex = 3;
			}
		}
	}
	
	public final int getTurnCount()
	{
		// Returns the index of the only player whose count is still non-negative, or -1 when two
		// or more remain; with none left it also returns -1.
		int count = 0;
		int who = -1;
		for (int i = 0; i < skillLevel; i++)
		{
			if (roundsWon[i] >= 0)
			{
				who = i;
				count++;
			}
		}
		return count <= 1 ? who : -1;
	}
	
	public final void setTurnState(int player)
	{
		// Leaves only the given player in the game, at the full count of 5, and marks every other
		// player as removed.
		for (int i = 0; i < skillLevel; i++)
		{
			if (i != player)
				roundsWon[i] = -1; // mark as removed
			else
				roundsWon[i] = 5;
		}
	}
	
	public final void paintOverlay(Graphics g, int xCenter, int yCenter)
	{
		// Each captured number whose owner is still in play is drawn five times at one-pixel
		// offsets, giving a thicker outline: 0xFF00 for the player whose turn it is, 0xFF0000 for
		// the others.
		for (int i = 0; i < cellOwners.length; i++)
		{
			if (cellOwners[i] != -1 && roundsWon[cellOwners[i]] >= 0)
			{
				if (playerIndex == cellOwners[i])
				{
					paintDart(g, xCenter, yCenter, 0xFF00, i+1, 1);
					paintDart(g, xCenter+1, yCenter, 0xFF00, i+1, 1);
					paintDart(g, xCenter-1, yCenter, 0xFF00, i+1, 1);
					paintDart(g, xCenter, yCenter+1, 0xFF00, i+1, 1);
					paintDart(g, xCenter, yCenter-1, 0xFF00, i+1, 1);
				}
				else
				{
					paintDart(g, xCenter, yCenter, 0xFF0000, i+1, 1);
					paintDart(g, xCenter+1, yCenter, 0xFF0000, i+1, 1);
					paintDart(g, xCenter-1, yCenter, 0xFF0000, i+1, 1);
					paintDart(g, xCenter, yCenter+1, 0xFF0000, i+1, 1);
					paintDart(g, xCenter, yCenter-1, 0xFF0000, i+1, 1);
				}
			}
		}
	}
		
	public final void paintPreviousDarts(Graphics g, int xCenter, int yCenter)
	{
		super.paintDarts(g, xCenter, yCenter);
		
		// Labels change with phaseTime: below 70000 they show the owner as P plus a 1-based
		// number, and after that the owner's count, or K! once the count has reached 5.
		for (int i = 0; i < cellOwners.length; i++)
		{
			if (cellOwners[i] != -1 && roundsWon[cellOwners[i]] >= 0)
			{
				int val = roundsWon[cellOwners[i]];
				if (val != 5)
				{
					if (phaseTime < 70000)
						paintLabel(g, xCenter, yCenter, i+1, new StringBuffer().append("P").append(cellOwners[i]+1).toString(), labelFont, true, DartsGameScreen.accentColors[cellOwners[i]]);
					else
						paintLabel(g, xCenter, yCenter, i+1, new StringBuffer().append("").append(val).toString(), labelFont, true, DartsGameScreen.accentColors[cellOwners[i]]);
				}
				else
				{
					if (phaseTime < 70000)
						paintLabel(g, xCenter, yCenter, i+1, new StringBuffer().append("P").append(cellOwners[i]+1).toString(), labelFont, true, DartsGameScreen.accentColors[cellOwners[i]]);
					else
						paintLabel(g, xCenter, yCenter, i+1, "K!", labelFont, true, DartsGameScreen.accentColors[cellOwners[i]]);
				}
			}
		}
	}
		
	public final boolean isTargetReached()
	{
		return false;
	}
	
	public final void paintScene(Graphics g)
	{
		int x, y;
		// Centres string 107 across the screen width and vertically inside
		// DartsGameScreen.barRect.
		x = (MainCanvas.screenWidth-ScreenManager.font.stringWidth(new StringBuffer().append("").append(Strings.getString(107)).append("").toString()))>>1;
		y = DartsGameScreen.barRect.y+((DartsGameScreen.barRect.height-ScreenManager.font.getHeight())>>1);
		ScreenManager.font.drawString(g, new StringBuffer().append("").append(Strings.getString(107)).append("").toString(), x, y, clipRect);
	}
	
	public final void saveState(DataOutputStream out) throws IOException
	{
		int i;
		
		super.saveState(out);
		
		// Written after the superclass state: all 20 owners, then four slots. loadState must read
		// them in exactly this order.
		for (i = 0; i < cellOwners.length; i++)
			out.writeInt(cellOwners[i]);
		for (i = 0; i < 4; i++)
			out.writeInt(playerSlots[i]);
	}

	public final void loadState(DataInputStream in) throws IOException
	{
		int i;

		super.loadState(in);

		// Mirrors the order used by saveState; placing and turnState are not part of the stored
		// data.
		for (i = 0; i < cellOwners.length; i++)
			cellOwners[i] = in.readInt();
		for (i = 0; i < 4; i++)
			playerSlots[i] = in.readInt();
		
	}
}
