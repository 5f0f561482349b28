/*
 * Runs a two-player game of cricket darts on top of BaseDarts. processThrow maps each scored dart
 * to one of seven numbers and adds marks to the thrower's row in marks. Marks past three become
 * points in restartQuestion while the opponent's row for that number is still open. processThrow
 * then moves to the next dart, or sets turnPhase to 1 once isGameOver holds, and updateTurn reads
 * turnPhase to pass the turn after three darts or to enter the end phase. lastScore indexes the
 * player to throw and lastScore ^ 1 the opponent, so the logic expects exactly two rows.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.gui.layout.Fonts;
import com.dorbeno.j2me.lib.sys.MathUtil;

public final class CricketDarts extends BaseDarts
{
	
	/**
	 * Column order of marks: indexes 0 to 5 hold 20 down to 15 and index 6 holds the bull at 25.
	 * processThrow maps a segment n to index 20 - n, and drawScoreboard prints its columns in this
	 * order.
	 */
	public static final int[] CRICKET_NUMBERS = { 20, 19, 18, 17, 16, 15, 25 };
	/** 3 marks for one number close it, the more the more points */
	int[][] marks = new int[2][7];
	/** 0 = next throw, 1 = game over */
	private int turnPhase;
	
	/**
	 * Sets three darts per turn (updateTurn passes play on when cursorX equals winMatchButton) and
	 * runs the base setup. It then zeroes points, marks and yesButton for each of the savedTarget
	 * players; marks has two rows, so this expects at most two players.
	 */
	public final void initialize(int clipWidth, int clipHeight)
	{
		// Cricket-Darts
		winMatchButton = 3;
		super.initialize(clipWidth, clipHeight);
		for (int k = 0; k < savedTarget; k++)
		{
			restartQuestion[k] = 0;
			for (int j = 0; j < marks[k].length; j++)
			{
				marks[k][j] = 0;
			}
			yesButton[k] = 0;
		}
	}

	/**
	 * Colours each number as seen from lastScore against the opponent. Open for both gives a
	 * yellow marker outlined by grey copies shifted one pixel each way. Closed only by the
	 * opponent gives a thickened red marker, closed only by the current player a single green one,
	 * and closed by both draws nothing.
	 */
	public final void drawMarkers(Graphics g, int x, int y)
	{
		// Cricket-Darts
		for (int r = 0; r < marks[0].length; r++)
		{
			// Three marks means closed; a row never holds more than three because processThrow
			// trims the excess.
			if (marks[lastScore][r] < 3)
			{
				if (marks[lastScore ^ 1][r] < 3)
				{
					drawMarker(g, x,     y,     0xFFFF00, CricketDarts.CRICKET_NUMBERS[r], 1);
					drawMarker(g, x + 1, y,     0xCCCCCC, CricketDarts.CRICKET_NUMBERS[r], 1);
					drawMarker(g, x - 1, y,     0xCCCCCC, CricketDarts.CRICKET_NUMBERS[r], 1);
					drawMarker(g, x,     y + 1, 0xCCCCCC, CricketDarts.CRICKET_NUMBERS[r], 1);
					drawMarker(g, x,     y - 1, 0xCCCCCC, CricketDarts.CRICKET_NUMBERS[r], 1);
				}
				else
				{
					drawMarker(g, x,     y,     0xFF0000, CricketDarts.CRICKET_NUMBERS[r], 1);
					drawMarker(g, x + 1, y,     0xFF0000, CricketDarts.CRICKET_NUMBERS[r], 1);
					drawMarker(g, x - 1, y,     0xFF0000, CricketDarts.CRICKET_NUMBERS[r], 1);
					drawMarker(g, x,     y + 1, 0xFF0000, CricketDarts.CRICKET_NUMBERS[r], 1);
					drawMarker(g, x,     y - 1, 0xFF0000, CricketDarts.CRICKET_NUMBERS[r], 1);
				}
			}
			else
			{
				if (marks[lastScore ^ 1][r] < 3)
				{
				    drawMarker(g, x, y, 0xFF00, CricketDarts.CRICKET_NUMBERS[r], 1);
				}
			}
		}
	}


	public final void paintBoard(Graphics g, int cx, int cy)
	{
		// Cricket-Darts
		super.drawBase(g, cx, cy);
	}
	
    /**
     * A player has won once all seven of their numbers are closed and their points are at least
     * the opponent's, so equal points still end the game. Player 0 is checked first.
     */
    private boolean isGameOver()
    {
    	int m = 0;
		for (int h = 0; h < marks[0].length; h++)
		{
			m += marks[0][h] >= 3 ? 1 : 0;
		}
    
		if (m == CRICKET_NUMBERS.length && restartQuestion[0] >= restartQuestion[1])
		{
			return true;
		}
		
		m = 0;
		for (int h = 0; h < marks[1].length; h++)
		{
			m += marks[1][h] >= 3 ? 1 : 0;
		}
    
		if (m == CRICKET_NUMBERS.length && restartQuestion[1] >= restartQuestion[0])
		{
			return true;
		}

	    return false;
    }

	/**
	 * Handles the dart at index cursorX. Ring codes 0 and 1 hit the bull column with two and one
	 * marks. Codes 5 and 3 divide the score by 2 and 3 to get the segment and give two or three
	 * marks, and any other code gives one mark. A zero score leaves value at -1, so nothing is
	 * marked, but the dart is still used up.
	 */
	protected final void processThrow()
	{
		// Cricket-Darts
        underdogTexts[cursorX] = countHits(restartScore);

        // A value of -1 means the dart changes no marks.
        int value = -1;
        int howmuch = -1;
        if (menuOpen[cursorX] == 0)
        {
        	value = CricketDarts.CRICKET_NUMBERS.length - 1;
        	howmuch = 2;
        }
        else if (menuOpen[cursorX] == 1)
        {
            	value = CricketDarts.CRICKET_NUMBERS.length - 1;
            	howmuch = 1;
        }
        else
        { 
        	if (underdogTexts[cursorX] > 0)
        	{
		        if (menuOpen[cursorX] == 5)
				{
					value = underdogTexts[cursorX] / 2;
					howmuch = 2;
				}
				else if (menuOpen[cursorX] == 3)
				{
					value = underdogTexts[cursorX] / 3;
					howmuch = 3;
				}
				else
				{
					value = underdogTexts[cursorX];
					howmuch = 1;
				}
	            // only the numbers 15 to 20 count, any other number has no effect
	            if (20 - value < CricketDarts.CRICKET_NUMBERS.length - 1)
	            {
		            value = 20 - value;
	            }
	            else
	            {
	            	value = -1;
	            	howmuch = -1;
	            }
			}
        }
		if (value != -1)
		{
		    marks[lastScore][value] += howmuch;

			// Example: two marks on 20 plus a treble make 5, so i = 2 earns 2 * 20 = 40 points if
			// the opponent's 20 is open, and the count is cut back to 3.
			if (marks[lastScore][value] - 3 > 0)
			{
			    int i = marks[lastScore][value] - 3;
			    // extra marks only score while the opponent has not closed this number
			    if (marks[lastScore ^ 1][value] < 3)
			    {
			        restartQuestion[lastScore] += i * CricketDarts.CRICKET_NUMBERS[value];
			    }
			    
			    marks[lastScore][value] -= i;
			}
		}
		
        // When nobody has won, cursorX moves to the next dart so updateTurn can compare it with
        // winMatchButton.
        if (isGameOver())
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
	
	public final boolean allowsSkip()
	{
		return false;
	}

	/**
	 * Acts only once headerHeight exceeds 65536. In turnPhase 0, three darts thrown pass the turn
	 * to the next player, with a notice for a human, before enterPhase(0) starts the next throw.
	 * In turnPhase 1 it goes to enterPhase(5).
	 */
	public final void updateTurn()
	{
		// Cricket-Darts
		if (turnPhase == 0)
		{
			if (headerHeight > 65536)
			{
	        	if (cursorX == winMatchButton)
	        	{
	        		lastScore += 1;
	    		    // The loops wrap lastScore into 0 to savedTarget - 1, because savedTarget - 1
	    		    // - 0 + 1 is just savedTarget; with two players, 1 + 1 = 2 becomes 0.
	    		    while (lastScore < 0)
		            {
	    		    	lastScore += savedTarget - 1 - 0 + 1;
		            }
		            while (lastScore > savedTarget - 1)
		            {
		    		    lastScore -= savedTarget - 1 - 0 + 1;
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
	    	if (headerHeight > 65536)
	    	{
				enterPhase(5);
	    	}
		}		
	}

	/**
	 * Chooses the number the AI aims at and allows three darts. k is the first listed number the
	 * opponent can still score on, j the first one this player can score on, and 0 means none.
	 */
	protected final void computeTarget()
	{
		// Cricket-Darts
		target = 0;

		// when not ahead, pick between a number the opponent scores on and one we score on
		if (restartQuestion[lastScore ^ 1] >= restartQuestion[lastScore])
		{
			int k = 0;
	        for (int i = 0; i < marks[0].length; i++)
	        {
	            if (marks[lastScore ^ 1][i] >= 3 && marks[lastScore][i] < 3)
	            {
	                k = CRICKET_NUMBERS[i];
                    break;
	            }
	        }
	        
	        int j = 0;
	        for (int i = 0; i < marks[0].length; i++)
	        {
	            if (marks[lastScore][i] >= 3 && marks[lastScore ^ 1][i] < 3)
	            {
	                j = CRICKET_NUMBERS[i];
                    break;
                }
	        }
	
	        // The larger value wins. Example: the opponent alone has closed 18 and this player
	        // alone has closed 17, so k = 18, j = 17 and target is 18.
	        target = MathUtil.max(k, j);
		}

		// otherwise aim at the first number this player has not closed yet
		if (target == 0)
        {
            // target stays 0 if this player has closed every number.
            for (int i = 0; i < marks[0].length; i++)
            {
                if (marks[lastScore][i] < 3)
                {
                    target = CRICKET_NUMBERS[i];
                    break;
                }
            }
        }
        maxDarts = 3;
	}
    
    
	/**
	 * Returns 0 or 1. A player with all seven numbers closed and more points wins; failing that,
	 * more points wins, and on equal points the current player lastScore is returned.
	 */
	public final int getWinner()
	{
		// Cricket-Darts specific getWinner
	  	int m = 0;
		for (int h = 0; h < marks[0].length; h++)
		{
			m += marks[0][h] >= 3 ? 1 : 0;
		}
   
		if (m == 7 && restartQuestion[0] > restartQuestion[1])
		{
			return 0;
		}
		
		m = 0;
		for (int h = 0; h < marks[1].length; h++)
		{
			m += marks[1][h] >= 3 ? 1 : 0;
		}
      
		if (m == 7 && restartQuestion[1] > restartQuestion[0])
		{
			return 1;
		}
			
		if (restartQuestion[1] > restartQuestion[0])
		{
			return 1;
		}
		
		if (restartQuestion[0] > restartQuestion[1])
		{
			return 0;
		}
		
		return lastScore;
	}
    


	/**
	 * Gives the chosen player three marks on every number and every other player none; points in
	 * restartQuestion are left as they are.
	 */
	public final void forceWinner(int winner)
	{
		// Cricket-Darts specific forceWinner
        for (int i = 0; i < savedTarget; i++)
        {
        	if (i != winner)
        	{
        		for (int j = 0; j < marks[i].length; j++)
        		{
        			marks[i][j] = 0;
        		}
        	}
        	else
        	{
        		for (int j = 0; j < marks[i].length; j++)
        		{
        			marks[i][j] = 3;
        		}
        	}
        }       			
	}

	/**
	 * Draws a header row of column titles, then one row per player. Each row has a name cell, a
	 * partition strip, a cell per cricket number holding that player's marks, and a points cell,
	 * with each value centred in its cell.
	 */
	public final void drawScoreboard(Graphics graphics)
	{
		// Cricket-Darts
		final int h1 = GameScreen.scoreLeftFill.frameHeight(0);
		// vo centres scoreFont text vertically in a row of height h1.
		final int vo = (h1 - Fonts.scoreFont.getHeight()) / 2;
		  
		// Top offset that centres the 3-pixel turn marker in a row; for h1 = 15 it is (15 - 3) / 2
		// = 6.
		final int verticalMarginRightColumns = (h1 - 3) / 2;
		final short horizontalMarginLeft = (short)-3;
		// The -3 and +3 cancel, so the name column is exactly as wide as the sample text in
		// scoreFont.
		final int w2 = horizontalMarginLeft + Fonts.scoreFont.stringWidth("Brnvld") + 3;
		final short theMiddle = GameScreen.scorePartition.frameWidth(0);
		  
		final short xs20 = Fonts.columnFont.stringWidth("20");
		final short xs19 = Fonts.columnFont.stringWidth("19");
		final short xs18 = Fonts.columnFont.stringWidth("18");
		final short xs17 = Fonts.columnFont.stringWidth("17");
		final short xs16 = Fonts.columnFont.stringWidth("16");
		final short xs15 = Fonts.columnFont.stringWidth("15");
		final short xsB = Fonts.columnFont.stringWidth("B");
		// The points column fits its title or a three-digit score, whichever is wider.
		final short xsS = MathUtil.maxShort(Fonts.columnFont.stringWidth("Pts"), Fonts.columnFont.stringWidth("501"));
		// Cells overlap by one pixel (bs) so neighbouring borders share a column; w3 sums the cell
		// widths less that overlap.
		final int w3 = -1 + (xs20 - 1) + (xs19 - 1) + (xs18 - 1) + (xs17 - 1) + (xs16 - 1) + (xs15 - 1) + (xsB - 1) + (xsS - 1);
		  
		final int totalWidth = w2 + theMiddle + w3;
		int vptr = 0;

		final int y1 = GameScreen.gameClip.y;
		final int yh = GameScreen.scoreHeader.frameHeight(0);
		final int ya = y1 + (yh - Fonts.scoreFont.getHeight()) / 2;
		final short bs = 1;
		// Each cellN is the left edge of its column, stepping by the previous column's width minus
		// the one-pixel overlap; the row values below step the same way.
		final int cell20 = w2 - bs + theMiddle;
		final int cell19 = cell20 + xs20 - bs;
		final int cell18 = cell19 + xs19 - bs;
		final int cell17 = cell18 + xs18 - bs;
		final int cell16 = cell17 + xs17 - bs;
		final int cell15 = cell16 + xs16 - bs;
		final int cellB = cell15 + xs15 - bs;
		final int cellS = cellB + xsB - bs;
		        
		GameScreen.tileRegion(graphics, GameScreen.scoreHeader, 0, 0, y1, totalWidth, yh, 0);
		Fonts.scoreFont.drawString(graphics, "20", cell20, ya, textAnchor);
		Fonts.scoreFont.drawString(graphics, "19", cell19, ya, textAnchor);
		Fonts.scoreFont.drawString(graphics, "18", cell18, ya, textAnchor);
		Fonts.scoreFont.drawString(graphics, "17", cell17, ya, textAnchor);
		Fonts.scoreFont.drawString(graphics, "16", cell16, ya, textAnchor);
		Fonts.scoreFont.drawString(graphics, "15", cell15, ya, textAnchor);
		Fonts.scoreFont.drawString(graphics, "B", cellB, ya, textAnchor);
		Fonts.scoreFont.drawString(graphics, "Pts", cellS + (xsS - Fonts.scoreFont.stringWidth("Pts")) / 2, ya, textAnchor);
		
		vptr = y1 + GameScreen.scoreHeader.frameHeight(0);
	
		for (int player = 0; player < savedTarget; player++)
		{
		    int y = vptr;
		    final int h = GameScreen.scoreLeftFill.frameHeight(0);
		    
		    GameScreen.tileRegion(graphics, GameScreen.scoreLeftFill, 0, 0, y, w2, h, 10263708);
		    Fonts.scoreFont.drawString(graphics, GameScreen.shortDisplayNames[GameScreen.playerIndices[player]], -bs, y + vo, textAnchor);
		    GameScreen.tileRegion(graphics, GameScreen.scorePartition, 0, w2, y, theMiddle, GameScreen.scorePartition.frameHeight(0), 0);
            GameScreen.tileRegion(graphics, GameScreen.scoreRightFill, 0, w2 + theMiddle, y, w3, GameScreen.scoreRightFill.frameHeight(0), 2701162);
		    int x = w2 + theMiddle - bs;
		    
		    final String m20 = "" + marks[player][0];
		    final short lm20 = Fonts.scoreFont.stringWidth(m20);
		    int xl = x + (xs20 - lm20) / 2;
		    Fonts.scoreFont.drawString(graphics, m20, xl, y + vo, textAnchor);
		    x += xs20 - bs;
		    
		    final String m19 = "" + marks[player][1];
		    final short lm19 = Fonts.scoreFont.stringWidth(m19);
		    xl = x + (xs19 - lm19) / 2;
		    Fonts.scoreFont.drawString(graphics, m19, xl, y + vo, textAnchor);
		    x += xs19 - bs;

		    final String m18 = "" + marks[player][2];
		    final short lm18 = Fonts.scoreFont.stringWidth(m18);
		    xl = x + (xs18 - lm18) / 2;
		    Fonts.scoreFont.drawString(graphics, m18, xl, y + vo, textAnchor);
		    x += xs18 - bs;
		    
		    final String m17 = "" + marks[player][3];
		    final short lm17 = Fonts.scoreFont.stringWidth(m17);
		    xl = x + (xs17 - lm17) / 2;
		    Fonts.scoreFont.drawString(graphics, m17, xl, y + vo, textAnchor);
		    x += xs17 - bs;

		    final String m16 = "" + marks[player][4];
		    final short lm16 = Fonts.scoreFont.stringWidth(m16);
		    xl = x + (xs16 - lm16) / 2;
		    Fonts.scoreFont.drawString(graphics, m16, xl, y + vo, textAnchor);
		    x += xs16 - bs;
		    
		    final String m15 = "" + marks[player][5];
		    final short lm15 = Fonts.scoreFont.stringWidth(m15);
		    xl = x + (xs15 - lm15) / 2;
		    Fonts.scoreFont.drawString(graphics, m15, xl, y + vo, textAnchor);
		    x += xs15 - bs;

		    final String mB = "" + marks[player][6];
		    final short lmB = Fonts.scoreFont.stringWidth(mB);
		    xl = x + (xsB - lmB) / 2;
		    Fonts.scoreFont.drawString(graphics, mB, xl, y + vo, textAnchor);
		    x += xsB - bs;
		   
		    final String mS = "" + restartQuestion[player];
		    final short lmS = Fonts.scoreFont.stringWidth(mS);
		    xl = x + (xsS - lmS) / 2;
		    Fonts.scoreFont.drawString(graphics, mS, xl, y + vo, textAnchor);
            
            // A small white square with a black outline, on the edge between the name cell and the
            // partition, marks the row of the player to throw.
            if (lastScore == player)
            {
	            final int mx = w2 - 2;
	            final int my = y + verticalMarginRightColumns;
            	graphics.setColor(0xFFFFFF);
            	graphics.fillRect(mx, my, 3,  3);
            	graphics.setColor(0x000000);
            	graphics.drawRect(mx, my, 3,  3);
            }
        vptr += GameScreen.scoreLeftFill.frameHeight(0);
		}
	}
    	

	/** {@inheritDoc} */
	protected final void saveState(DataOutputStream s) throws IOException
	{
		// Cricket-Darts specific state save
		if (savedTarget > 2)
		{
			// With more than two players nothing is written, not even the base state.
			return;
		}
		
		// Marks follow the base state, number by number, with player 0's count before player 1's.
		super.saveState(s);
		for (int i = 0; i < marks[0].length; i++)
		{
			s.writeInt(marks[0][i]);
			s.writeInt(marks[1][i]);			
		}
	}

	/** {@inheritDoc} */
	protected final void loadState(DataInputStream s) throws IOException
	{
		// Cricket-Darts specific state load
		super.loadState(s);

		// Must mirror the order saveState writes; there is no player-count check on this side.
		for (int i = 0; i < marks[0].length; i++)
		{
		    marks[0][i] = s.readInt();
		    marks[1][i] = s.readInt();
		}
	}
}
