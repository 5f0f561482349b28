/*
 * Runs killer darts on top of BaseDarts in two stages. While assigning is true, each player throws
 * until they land on a free number, recorded in numberOwners (number minus one to player) and
 * playerNumbers (player to number). After that, restartQuestion holds each player's count: hitting
 * one's own number raises it towards 5. A player at 5 lowers others' counts by hitting their
 * numbers, and a count below 0 puts that player out. processThrow updates these and sets
 * turnPhase, updateTurn passes the turn round while skipping players who are out, and getWinner
 * reports the last one still in.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.gfx.Viewport;
import com.dorbeno.j2me.lib.gui.layout.Fonts;
import com.dorbeno.j2me.lib.sys.MathUtil;

/**
 * This class represents various features for doing multiplayer games in the KillerDarts mode.
 */
public final class KillerDarts extends BaseDarts
{

	/**
	 * Fixed-point 0.19 from MathUtil.parseFixed, passed to drawLabel with each board label.
	 */
	private static final int labelFont = MathUtil.parseFixed("0.19");
	/** which targets are taken and who owns them */
	public int[] numberOwners = new int[20];
	/** which number each player has got */
	public int[] playerNumbers = new int[4];
	/** true while the players are still choosing their numbers */
	private boolean assigning;
	/** 0 = next throw, 1 = game over */
	private int turnPhase;


	/** {@inheritDoc} */
	public final void initialize(int clipWidth, int clipHeight)
	{
		winMatchButton = 3;
		assigning = true;
		super.initialize(clipWidth, clipHeight);
		// -1 marks a number as free; the array is indexed by board number minus one.
		for (int i = 0; i < numberOwners.length; i++)
		{
			numberOwners[i] = -1;
		}
		// Counts start at 0 and playerNumbers at -1 for no number yet; playerNumbers has four
		// slots, so savedTarget must not exceed four.
		for (int i = 0; i < savedTarget; i++)
		{
			restartQuestion[i] = 0;
			yesButton[i] = 0;
			playerNumbers[i] = -1;
		}
	}
	
	
    /**
     * Is only one person left in the game.
     * 
     *
     * @return yes then true, no then false
     */
	private boolean isOneLeft()
	{
		// A negative count means out; returns true when at most one player is still in, which
		// processThrow turns into the game-over phase.
		int all = 0;
		for (int i = 0; i < savedTarget; i++)
		{
			if (restartQuestion[i] >= 0)
	        {
				all++;
	        }
		}
		if (all <= 1)
		{
			return true;
		}
		return false;
	}


	/** {@inheritDoc} */
	protected final void showPrompt()
	{
		// During number selection, the extra prompt depends on whether the AI, a human or neither
		// is to throw.
		super.showPrompt();
		if (assigning)
		{
			if (isAiTurn())
			{
				GameScreen.showText("KI WÄHLT ZAHL", false, 196608, 0);
			}
			else if (isHumanTurn())
			{
				GameScreen.showText("SPIELER " + (lastScore + 1) + " WÄHLE DEINE ZAHL", false, 196608, 0);
			}
			else
			{
				GameScreen.showText("WÄHLE DEINE ZAHL", false, 196608, 0);
			}
		}
	}

	protected final void processThrow()
	{
		// KillerDarts
        underdogTexts[cursorX] = countHits(restartScore);

        // Bull hits (ring codes 0 and 1) and zero scores change nothing, but the dart is still
        // used up below.
        if (underdogTexts[cursorX] > 0 && menuOpen[cursorX] != 0 && menuOpen[cursorX] != 1)
        {
            int value = underdogTexts[cursorX];
            int howmuch = 1;
            // Doubles and trebles are reduced to their segment: 40 on ring 5 gives value 20 and
            // two hits.
            if (menuOpen[cursorX] == 5)
            {
                value = value / 2;
                howmuch = 2;
            }
            else if (menuOpen[cursorX] == 3)
            {
                value = value / 3;
                howmuch = 3;
            }
        	if (assigning)
        	{
                // Both branches return before cursorX advances, so the dart index stays put. After
                // a claim, updateTurn sees the new number and passes the turn; after a taken
                // number, the same player throws again.
                if (numberOwners[value - 1] == -1)
                {
                    playerNumbers[lastScore] = value;
                    numberOwners[value - 1] = lastScore;
                    screenWidth = 65536;
                    return;
                }
                else
                {
    				GameScreen.showText("ZAHL VERGEBEN, ANDERE WÄHLEN!", true, 196608, 0);
    				return;
                }
        	}
           else 
           {
            	if (numberOwners[value - 1] != -1)
            	{
            		if (numberOwners[value - 1] == lastScore)
            		{
            			restartQuestion[lastScore] += howmuch;
            			int ex;
            			// hits beyond 5 bounce back
            			if ((ex = restartQuestion[lastScore] - 5) > 0)
			            {
            				// Example: at 4 a treble gives 7, so ex = 2 and 7 - 4 leaves 3.
            				restartQuestion[lastScore] -= ex << 1;
			            }
            		}
            		else if (restartQuestion[lastScore] == 5)
            		{
            			// Only a player at exactly 5 lowers the owner's count; the owner is out
            			// once it falls below 0.
            			restartQuestion[numberOwners[value - 1]] -= howmuch;
            			if (restartQuestion[numberOwners[value - 1]] < 0)
            			{
            				if (isHumanTurn())
            				{
                				GameScreen.showText("P" + (numberOwners[value - 1] + 1) + " IST RAUS!", false, 262144, 0);
            				}
            			}
            		}
            	}
           }
        }
        // The end check runs after every dart, during number selection as well.
        if (isOneLeft())
        {
        	turnPhase = 1;
        }
        else
        {
	        cursorX++;
	        turnPhase = 0;
        }
        screenWidth = 65536;
	}
	

	/**
	 * Waits until headerHeight exceeds 65536, or 196608 in the game-over phase, before acting.
	 */
	public final void updateTurn()
	{
		if (assigning)
		{
			if (headerHeight > 65536)
	        {
	    		// Once the current player owns a number, the turn moves on; if the next player
	    		// already owns one, everyone has chosen and normal play begins.
	    		if (playerNumbers[lastScore] != -1)
	    		{
	    			lastScore += 1;
	    			
	    			while (lastScore < 0)
		            {
	    				lastScore += savedTarget - 1 - 0 + 1;
		            }
		            while (lastScore > savedTarget - 1)
		            {
		                lastScore -= savedTarget - 1 - 0 + 1;
		            }
	    		    if (playerNumbers[lastScore] != -1)
	    		    {
	    		    	assigning = false;
	    		    }
	    		}
				cursorY = 0;
				enterPhase(0);
	        }
		}
		else
		{

			if (turnPhase == 0)
			{
				if (headerHeight > 65536)
			    {
		        	if (cursorX == winMatchButton)
		        	{
		        		lastScore += 1;
		    		    while (lastScore < 0)
			            {
		    		    	lastScore += savedTarget - 1 - 0 + 1;
			            }
			            while (lastScore > savedTarget - 1)
			            {
			    		    lastScore -= savedTarget - 1 - 0 + 1;
			            }
				        // Skips players who are out. processThrow leaves turnPhase at 0 only while
				        // two or more players are in, so this loop finds one.
				        while (restartQuestion[lastScore] < 0)
				        {
				    		lastScore += 1;

			    		    while (lastScore < 0)
				            {
			    		    	lastScore += savedTarget - 1 - 0 + 1;
				            }
				            while (lastScore > savedTarget - 1)
				            {
				    		    lastScore -= savedTarget - 1 - 0 + 1;
				            }
				        }
		        		if (isHumanTurn())
        				{
	        				GameScreen.showText("SPIELER " + (lastScore + 1) + " AN DER REIHE!", true, 131072, 0);
        				}
		        	}
					enterPhase(0);
			    }
			} 
			else if (turnPhase == 1)
			{
		    	if (headerHeight > 196608)
		    	{
					enterPhase(5);
		    	}
			}		
		}
	}

	/**
	 * Picks the AI's aim and dart count; while numbers are being chosen, it is a random number
	 * from 1 to 20 with one dart.
	 */
	protected final void computeTarget()
	{
		// KillerDarts specific computeTarget
		if (assigning)
        {
			target = randomInRange(1, 20);
			maxDarts = 1;
        }
		else
		{
		
	        if (restartQuestion[lastScore] == 5)
	        {
	            // At 5 the AI aims at player 0's number with one dart more than player 0's count,
	            // at most 3: player 0 at 1 gives 2 darts.
	            int count = restartQuestion[0] + 1;
	            if (count > 3)
	            {
	            	maxDarts = 3;
	            }
	            else
	            {
	            	maxDarts = count;
	            }
	            target = playerNumbers[0];
	        }
	        else
	        {
	            target = playerNumbers[lastScore];
	            // Otherwise it aims at its own number with just enough darts to reach 5 by
	            // singles, at most 3: a count of 3 gives 2 darts.
	            int count = 5 - (restartQuestion[lastScore]);
	            if (count < 3)
	            {
		            maxDarts = count;
	            }
	            else
	            {
	            	maxDarts = 3;
	            }
	        }
		}
	}


	/**
	 * Returns the only player whose count is 0 or more. It returns -1 while two or more remain,
	 * and also when none remain.
	 */
	public final int getWinner()
	{
		// KillerDarts specific getWinner
       int pc = 0;
       int winner = -1;
       for (int i = 0; i < savedTarget; i++)
       {
           if (restartQuestion[i] >= 0)
        	{
           		pc++;
           		winner = i;
        	}
       }

       if (pc <= 1)
	        {
	        	return winner;
	        }
			return -1;
	}


	/**
	 * Leaves the chosen player at 5 and puts every other player out with -1, so getWinner then
	 * returns winner.
	 */
	public final void forceWinner(int winner)
	{
		// KillerDarts specific forceWinner
		for (int i = 0; i < savedTarget; i++)
		{
			if (i != winner)
			{
				restartQuestion[i] = -1;
			}
			else
			{
				restartQuestion[i] = 5;
			}
		}
	}
	
	/**
	 * Highlights each owned number whose owner is still in: green for the current player's own
	 * number, red for others. Each is drawn five times at one-pixel offsets for a thicker marker.
	 */
	public final void drawMarkers(Graphics g, int cx, int cy)
	{
		for (int i = 0; i < numberOwners.length; i++)
		{
			if (numberOwners[i] != -1 && restartQuestion[numberOwners[i]] >= 0)
			{
				if (lastScore == numberOwners[i])
				{
					drawMarker(g, cx,     cy,     0xFF00, i + 1, 1);
					drawMarker(g, cx + 1, cy,     0xFF00, i + 1, 1);
					drawMarker(g, cx - 1, cy,     0xFF00, i + 1, 1);
					drawMarker(g, cx,     cy + 1, 0xFF00, i + 1, 1);
					drawMarker(g, cx,     cy - 1, 0xFF00, i + 1, 1);
				}
				else
				{
					drawMarker(g, cx,     cy,     0xFF0000, i + 1, 1);
					drawMarker(g, cx + 1, cy,     0xFF0000, i + 1, 1);
					drawMarker(g, cx - 1, cy,     0xFF0000, i + 1, 1);
					drawMarker(g, cx,     cy + 1, 0xFF0000, i + 1, 1);
					drawMarker(g, cx,     cy - 1, 0xFF0000, i + 1, 1);					
				}
			}
		}
	}
	
	
	/**
	 * Labels each owned number whose owner is still in with the owner and their count, or K! once
	 * the count is 5.
	 */
	public final void paintBoard(Graphics g, int cx, int cy)
	{
		super.drawBase(g, cx, cy);
		for (int i = 0; i < numberOwners.length; i++)
		{
			if (numberOwners[i] != -1 && restartQuestion[numberOwners[i]] >= 0)
			{
				int h;
				if ((h = restartQuestion[numberOwners[i]]) == 5)
				{
					drawLabel(g, cx, cy, i + 1, "P" + (numberOwners[i] + 1) + " : K!", labelFont, true, GameScreen.playerColors[numberOwners[i]]);
				}
				else
				{
					drawLabel(g, cx, cy, i + 1, "P" + (numberOwners[i] + 1) + " : " + (h), labelFont, true, GameScreen.playerColors[numberOwners[i]]);
				}
			}
		}
	}


	public final void drawScoreboard(Graphics g)
	{
		// Killer-Darts
			final int s = Fonts.titleFont.stringWidth("KILLER-DARTS");
			// Shifting right by 1 halves the spare space, centring the title across the viewport
			// and within the game clip's height.
			final int x = (Viewport.width - s) >> 1;
			final int y = GameScreen.gameClip.y + ((GameScreen.gameClip.height - Fonts.titleFont.getHeight()) >> 1);
			Fonts.titleFont.drawString(g, "KILLER-DARTS", x, y, textAnchor);
	}
	
	public final boolean allowsSkip()
	{
		return false;
	}
		
	/** {@inheritDoc} */
	protected final void saveState(DataOutputStream s) throws IOException
	{
		// KillerDarts specific state save
		if (savedTarget > 2)
		{
			// Nothing is saved for more than two players.
			return;
		}
		
		// Layout after the base state: 20 owners, then 4 player numbers, read back in the same
		// order by loadState. assigning and turnPhase are not written.
		super.saveState(s);

		for (int i = 0; i < numberOwners.length; i++)
		{
			s.writeInt(numberOwners[i]);
		}
		
		for (int i = 0; i < 4; i++)
		{
			s.writeInt(playerNumbers[i]);
		}
	}

	/** {@inheritDoc} */
	protected final void loadState(DataInputStream s) throws IOException
	{
		// KillerDarts specific state load
		super.loadState(s);

		for (int i = 0; i < numberOwners.length; i++)
		{
			numberOwners[i] = s.readInt();
		}
		
		for (int i = 0; i < 4; i++)
		{
			playerNumbers[i] = s.readInt();
		}
	}

}
