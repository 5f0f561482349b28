/*
 * Runs a round in which each player throws one dart and the player whose dart lies closest to the
 * origin is chosen. updateGame copies each player's first dart position into vectors once
 * phaseTime passes 65536. It then advances playerIndex until skillLevel players have thrown, and
 * switches to phase 5. getTurnCount returns the row with the smallest x*x + y*y.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LevelState extends DartboardPlayer
{
	public int vectors[][];
		
	public LevelState()
	{
		vectors = new int[ 4 ][ 2 ];
	}
	
	public final void setupGame( int turnCount, int playerCount )
	{
		// Assigned before super.setupGame, so that call runs with dartsPerTurn already at one.
		dartsPerTurn = 1;
	
		super.setupGame( turnCount, playerCount );
		
		for( int i=0; i < skillLevel; i++ )
		{
			roundsWon[ i ] = playerHandicap[ i ] = 0;
		}
	}
	
	public final void layoutBoard()
	{
		lastScore = 50;
		ringIndex = 1;
	}

	public final boolean isTargetReached()
	{
		return false;
	}
	
	public final void onBeforeThrow()
	{
		dartValues[ dartsThrown ] = scoreDart( dartPos );
	
		dartsThrown++;
		
		phaseDuration = 65536;
	}
	
	public final int getTurnCount()
	{
		int minIndex = 0;
		
		int minDist = MathUtil.multiply( vectors[ 0 ][ 0 ], vectors[ 0 ][ 0 ] ) + MathUtil.multiply( vectors[ 0 ][ 1 ], vectors[ 0 ][ 1 ] );
		
		// Only the first skillLevel rows compete, and the strict less-than keeps the earliest
		// index when distances are equal.
		for ( int i = 1 ; i < skillLevel ; i++ )
		{
			int p = MathUtil.multiply( vectors[ i ][ 0 ], vectors[ i ][ 0 ] ) + MathUtil.multiply( vectors[ i ][ 1 ], vectors[ i ][ 1 ] );
			
			if ( p < minDist )
			{
				minDist = p;
				minIndex = i;
			}
		}
		
		return minIndex;
	}

	public final void updateGame()
	{
		if( phaseTime > 65536 )
		{
			vectors[ playerIndex ][ 0 ] = dartPositions[ 0 ][ 0 ];
			vectors[ playerIndex ][ 1 ] = dartPositions[ 0 ][ 1 ];
		
			if( ( playerIndex + 1 ) >= skillLevel )
			{
				setPhase( 5 );
			}
			else
			{
				playerIndex++;
				
				if ( isAiTurn() )
				{
					DartsGameScreen.showSubtitle( Strings.getString( 95 ) + " " + String.valueOf( playerIndex + 1 ) + " " + Strings.getString( 96 ), true, 0x80000, 0 );
				}
					
				setPhase( 0 );
			}
		}
	}

	public final void setTurnState( int index )
	{
		for ( int i = 0 ; i < skillLevel ; i++ )
		{
			if ( i != index )
			{
				// Every row except index gets the same large value on both axes, so the zeroed row
				// wins in getTurnCount.
				vectors[ i ][ 0 ] = vectors[ i ][ 1 ] = 655360;
			}
			else
			{
				vectors[ i ][ 0 ] = vectors[ i ][ 1 ] = 0;
			}
		}
	}
	
	public final void paintScene( Graphics g )
	{
	}
	
	public final void saveState( DataOutputStream outputStream ) throws IOException
	{
        super.saveState( outputStream );

		// All four rows are written whatever skillLevel is, so loadState reads exactly eight ints
		// in this order.
		for ( int i = 0 ; i < 4 ; i++ )
		{
			outputStream.writeInt( vectors[ i ][ 0 ] );
			outputStream.writeInt( vectors[ i ][ 1 ] );
		}
	}
	
	public final void loadState( DataInputStream inputStream ) throws IOException
	{
		super.loadState( inputStream );

		for ( int i = 0 ; i < 4 ; i++ )
		{
			vectors[ i ][ 0 ] = inputStream.readInt();
			vectors[ i ][ 1 ] = inputStream.readInt();
		}
	}
}
