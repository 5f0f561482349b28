/*
 * Plays a darts variant on top of BaseDarts in two phases. While selectingNumbers is set, each
 * throw that hits a free board number claims it, recorded both ways: playerSlots maps number to
 * owner and slotTurns maps player to number. After that, onLanding scores hits, updateFrame passes
 * the turn and skips players below 0, and computeDartPosition aims computer throws from the same
 * two arrays. e_3 and getWinner both count a score of 0 or more as still in. saveState and
 * loadState persist the two arrays after the base state.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;

/**
 * Darts mode. Each player first claims a board number 1..20, then raises a score in playerScores toward 5
 * by hitting it. On 5, hits take from the owner of the number hit, and a score below 0 puts that
 * player out.
 */
public final class BullseyeGameMode extends BaseDarts {

	/**
	 * 0.19 parsed to fixed point; drawLandedDarts uses it as the text scale for sector labels.
	 */
	private static final int labelScale=FixedPoint.stringToFP("0.19");
	/* owning player of each board number 1..20, -1 when free */
	public int playerSlots[]=new int[ 20 ];
	/* board number chosen by each player, -1 when none */
	public int slotTurns[]=new int[ 4 ];
	

	/* players are still picking their numbers */
	private boolean selectingNumbers;
	/* 1 once at most one player is left */
	private int endState;


	/**
	 * Resets for a new game: all numbers free, scores 0 and no number claimed. This assumes playerCount is
	 * at most 4, the length of slotTurns.
	 */
	public final void beginPlayerTurn( int first, int second )
	{
 
		// defaultTurns and selectingNumbers are set before super.beginPlayerTurn runs. The arrays
		// are reset after it returns, using the playerCount then in force.
		defaultTurns=3;
		
		selectingNumbers=true;
		
		super.beginPlayerTurn( first, second );
		
		for ( int i = 0; i < playerSlots.length; i++ )
		{
			playerSlots[ i ]=-1;
		}
		for ( int i = 0; i < playerCount; i++ )
		{
			playerScores[ i ]=0;
			dartAngles[ i ]=0;
			slotTurns[ i ]=-1;
		}
	}


	/**
	 * True when at most one player has a score of 0 or more; also true when playerCount is 0.
	 */
	private boolean e_3()
	{
		int scnt=0;
		for ( int i = 0; i < playerCount; i++ )
		{
			if ( playerScores[ i ] >= 0 )
			{
				scnt++;
			}
		}
		if ( scnt <= 1 )
		{
			return true;
		}
		return false;
	}


	protected final void startThrow()
	{
		super.startThrow();
		// When isPlayerTurn is true, prompt 0x7f is shown and the method returns. Otherwise
		// message 0x80 is shown, prefixed by 0x72 and the 1-based player number when
		// isComputerControlled.
		if ( selectingNumbers )
		{
			if ( isPlayerTurn() )
			{
				GameScreen.showMessage( ""+MultiLingual.get(0x7f)+"", false, 196608, 0 );
				return;
			}

			if ( isComputerControlled() )
			{
				GameScreen.showMessage( "" + MultiLingual.get(0x72)+" "+(currentPlayer+1)+" "+MultiLingual.get(0x80)+"", false, 196608, 0 );
			}
			else
			{
				GameScreen.showMessage( "" + MultiLingual.get(0x80)+ "", false, 196608, 0 );
			}
		}
	}


	protected final void onLanding()
	{
		
		// scoreDart's value goes into dartDistances. A non-positive value, or dartResults of 0 or
		// 1, leaves every score unchanged, though the turn bookkeeping below still runs.
		dartDistances[ dartCount ] = scoreDart( dartOffset);
		
		if ( dartDistances[ dartCount ] > 0 &&
				dartResults[ dartCount ] != 0 && dartResults[ dartCount ] != 1 )
		{
			int number;
			int add;
			// Result 5 halves the value back to a board number and adds 2, and result 3 divides by
			// 3 and adds 3. For example, 34 with result 5 gives number 17 and add 2.
			if (dartResults[dartCount]==5)
			{
				number= dartDistances[ dartCount ] / 2; 
				add=2;
			}
			else if(dartResults[dartCount]==3)
			{
				number= dartDistances[ dartCount ] / 3; 
				add=3;
			}
			else
			{
				number=dartDistances[ dartCount ];
				add=1;
			}
			
			if(selectingNumbers)
			{
				
				// A claim returns before dartCount advances. A taken number shows only message
				// 0x81 and leaves slotTurns at -1, so updateFrame keeps the same player throwing.
				if(playerSlots[number-1]==-1)
				{
					slotTurns[currentPlayer]=number;
					playerSlots[number-1]=currentPlayer;
					stateDuration=0x10000;
					return;
				}
				else
				{
					GameScreen.showMessage( ""+MultiLingual.get(0x81)+"", true, 196608, 0 );
					return;
				}
			}
			
			// Hits on unclaimed numbers score nothing.
			if ( playerSlots[number-1] != -1 )
			{
				if (playerSlots[number-1] == currentPlayer )
				{
					playerScores[ currentPlayer ]+=add;
					
					// going past 5 bounces back by the excess
					int excess = playerScores[ currentPlayer ] - 5;
					// Example: at 4, a treble makes 7, the excess is 2, and 7 minus 4 leaves 3.
					if ( excess > 0 )
					{
						playerScores[ currentPlayer ] -= (excess << 1);
					}
				}
				else
				{
					// a player on 5 takes lives from the owner of the number hit
					if ( playerScores[ currentPlayer ] == 5 )
					{
						// Hits on another player's number count only for a player on 5. The owner
						// loses add, and falling below 0 drops them from e_3, getWinner and the
						// turn order.
						playerScores[ playerSlots[number-1] ]-=add;
						
						if ( playerScores[ playerSlots[number-1] ] < 0 )
						{
							if ( isComputerControlled() )
							{
								GameScreen.showMessage( "P"+ ( playerSlots[ number-1 ] + 1 ) + " "+MultiLingual.get(0x82)+"" ,false,262144,0);
							}
						}
					}
				}
			}
		}
		// dartCount advances only while the game goes on; endState 1 stops turns until setState(5) ends the game.
		if ( e_3() )
		{
			endState = 1;
		}
		else
		{
			dartCount++;
			endState = 0;
		}
		stateDuration = 0x10000;
	}


	public final void updateFrame()
	{
		int lastPlayer=playerCount-1;
		if ( selectingNumbers )
		{
			// Each step waits until stateTime passes 0x10000, the same value onLanding puts into
			// stateDuration.
			if ( stateTime > 0x10000 )
			{
				// The turn moves on only after the current player has claimed a number. Players
				// claim in turn order, so the first time the next player already holds a number,
				// every player has claimed and selection ends.
				if ( slotTurns[ currentPlayer ] != -1 )
				{
					currentPlayer++;
					while ( currentPlayer < 0 )
					{
						currentPlayer += lastPlayer - 0 + 1;
					}
					// The wrap loops keep currentPlayer in 0..playerCount-1, so player 0 follows the last player.
					while ( currentPlayer > lastPlayer )
					{
						currentPlayer -= lastPlayer - 0 + 1;
					}
					if ( slotTurns[ currentPlayer ] != -1 )
					{
						selectingNumbers = false;
					}
				}
				remainingThrows = 0;
				setState( 0 );
			}
		}
		else
		{
			if ( endState == 0 )
			{
				
				if ( stateTime > 0x10000 )
				{
					// The turn passes after defaultTurns throws, which beginPlayerTurn sets to 3.
					if ( dartCount == defaultTurns )
					{
						currentPlayer++;
						while ( currentPlayer < 0 )
						{
							currentPlayer += lastPlayer - 0 + 1;
						}
						while ( currentPlayer > lastPlayer )
						{
							currentPlayer -= lastPlayer - 0 + 1;
						}
						// skip eliminated players
						while ( playerScores[ currentPlayer ] < 0 )
						{
							currentPlayer++;
							while ( currentPlayer < 0 )
							{
								currentPlayer += lastPlayer - 0 + 1;
							}
							while ( currentPlayer > lastPlayer )
							{
								currentPlayer -= lastPlayer - 0 + 1;
							}
						}
						if ( isComputerControlled() )
						{
							GameScreen.showMessage( ""+MultiLingual.get(0x72)+" "+(currentPlayer+1)+" "+MultiLingual.get(0x73)+"",true,131072,0 );
						}
					}
					setState( 0 );
				}
			}
			else
			{
				if ( endState == 1 )
				{
					// endState 1 waits until stateTime passes three times 0x10000 before
					// setState(5).
					if ( stateTime > 196608 )
					{
						setState( 5 );
					}
				}
			}
		}
	}


	protected final void computeDartPosition()
	{
		// During selection, a computer throw aims at randomInRange(1, 20) with lastMultiplier 1.
		if ( selectingNumbers )
		{
			lastScore = randomInRange( 1, 20 );
			lastMultiplier = 1;
		}
		else
		{
			// On 5, the throw aims at the first other player in index order whose score is 0 or
			// more, falling back to its own number if none is left. lastMultiplier is the target's
			// score plus 1, capped at 3, so a target on 1 gives 2.
			if ( playerScores[ currentPlayer ] == 5 )
			{
				int target = currentPlayer;
				for ( int i = 0; i < playerCount; i++ )
				{
					if ( i != currentPlayer && playerScores[ i ] >= 0 )
					{
						target = i;
						break;
					}
				}
				int throwsLeft = playerScores[ target ] + 1;
				if ( throwsLeft > 3 )
				{
					lastMultiplier = 3;
				}
				else
				{
					lastMultiplier = throwsLeft;
				}
				lastScore = slotTurns[ target ];
			}
			else
			{
				lastScore = slotTurns[ currentPlayer ];
				// Hits still needed, at most 3 per turn: a score of 3 gives lastMultiplier = 2.
				int towin = 5 - playerScores[ currentPlayer ];
				if ( towin < 3 )
				{
					lastMultiplier = towin;
				}
				else
				{
					lastMultiplier = 3;
				}
			}
		}
	}


	/**
	 * Returns the one player left with a score of 0 or more, -1 when two or more remain, and also
	 * -1 when none remain.
	 */
	public final int getWinner()
	{
		int scnt=0;
		int lastAlive = -1;
		for ( int i = 0; i < playerCount; i++ )
		{
			if ( playerScores[ i ] >= 0 )
			{
				scnt++;
				lastAlive = i;
			}
		}
		if ( scnt <= 1 )
		{
			return lastAlive;
		}
		return -1;
	}
	
	/**
	 * Sets the given player to 5 and every other player to -1, so e_3 holds and getWinner returns
	 * player.
	 */
	public final void setMode(int player)
	{
		for ( int i = 0; i < playerCount; i++ )
		{
			if( i != player )
				playerScores[i]=-1;
			else
				playerScores[i]=5;
		}	
	}

	/**
	 * Each claimed number whose owner is still in is drawn five times, at the point and shifted
	 * one pixel each way. It is green 0xff00 for the current player and red 0xff0000 for the
	 * others.
	 */
	public final void drawExtras(Graphics g, int posX, int posY )
	{
		for ( int i = 0; i < playerSlots.length; i++ )
		{
			if ( playerSlots[ i] != -1
					&& playerScores[ playerSlots[ i] ] >= 0 )
			{
				if ( currentPlayer == playerSlots[ i] )
				{
					drawHitMarker( g, posX, posY, 0xff00, i + 1, 1 );
					drawHitMarker( g, posX + 1, posY, 0xff00, i + 1, 1 );
					drawHitMarker( g, posX - 1, posY, 0xff00, i + 1, 1 );
					drawHitMarker( g, posX, posY + 1, 0xff00, i + 1, 1 );
					drawHitMarker( g, posX, posY - 1, 0xff00, i + 1, 1 );
				}
				else
				{
					drawHitMarker( g, posX, posY, 0xff0000, i + 1, 1 );
					drawHitMarker( g, posX + 1,posY,0xff0000, i + 1, 1 );
					drawHitMarker( g, posX - 1,posY,0xff0000, i + 1, 1 );
					drawHitMarker( g, posX,posY + 1,0xff0000, i + 1, 1 );
					drawHitMarker( g, posX,posY - 1,0xff0000, i + 1, 1 );
				}
			}
		}
	}


	/**
	 * Labels each live owner's sector with P, the 1-based player number and the score, or K! once
	 * the score is 5, in that player's GameScreen.playerColors entry.
	 */
	public final void drawLandedDarts(Graphics g, int posX, int posY)
	{
		super.drawLandedDarts(g, posX, posY);
		for ( int i = 0; i < playerSlots.length; i++ )
		{
			if ( playerSlots[i] != -1 
					&& playerScores[ playerSlots[i] ]>= 0 )
			{
				int score = playerScores[ playerSlots[i] ];
				if(score==5)
				{
					drawSectorLabel( g, posX, posY, i + 1, "P"+(playerSlots[i]+1)+" : K!",labelScale,true, GameScreen.playerColors[playerSlots[i]]);
				}
				else
					drawSectorLabel( g, posX, posY, i + 1, "P"+(playerSlots[i]+1)+" : "+score,labelScale,true, GameScreen.playerColors[playerSlots[i]]);
			}
		}
	}


	/**
	 * Centers text 126 horizontally on the screen and vertically within GameScreen.activeRect.
	 */
	public final void paintScene( Graphics g )
	{
		String t= ""+MultiLingual.get(126)+"";
		int sw= ( ScaledCanvas.screenWidth - LayoutFonts.mediumFont.stringWidth(t)) >> 1;
		int dh=GameScreen.activeRect.y+((GameScreen.activeRect.height-LayoutFonts.mediumFont.getHeight()) >> 1);
	
		LayoutFonts.mediumFont.drawString( g, t, sw, dh,BaseDarts.labelFont);
	}


	public final boolean isTurnComplete()
	{
		return false;
	}
	
	/**
	 * With more than 2 players nothing is written, not even the base state. Otherwise the base
	 * state is followed by 20 ints of playerSlots, then all 4 ints of slotTurns, even for 2
	 * players.
	 */
	protected final void saveState( DataOutputStream os )
	throws IOException
	{
		
		if ( playerCount > 2 )
		{
			return;
		}
		super.saveState(os);
		for ( int i = 0; i < playerSlots.length; i++ )
		{
			os.writeInt(playerSlots[i]);
		}
		for ( int i = 0; i < 4; i++ )
		{
			os.writeInt(slotTurns[i]);
		}
	}


	/**
	 * Reads in the order saveState writes: base state, then 20 playerSlots ints, then 4 slotTurns
	 * ints.
	 */
	protected final void loadState( DataInputStream is )
	throws IOException
	{
		super.loadState(is);
		for ( int i = 0; i < playerSlots.length; i++ )
		{
			playerSlots[i]=is.readInt();
		}
		for ( int i = 0; i < 4; i++ )
		{
			slotTurns[i]=is.readInt();
		}
	}

	
}
