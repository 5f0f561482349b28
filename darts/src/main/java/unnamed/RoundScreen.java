/*
 * Runs an 18-round dart game in which round r's target value is r + 1, and grades each player's
 * turn from 1 to 5, lower being better. onBeforeThrow scores each dart, stores the grade and
 * advances the round once every player has a grade for it. updateGame then waits out the phase
 * timer, rotates to the next player, or ends the game after the last round. getTurnCount picks the
 * player with the smallest grade total.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RoundScreen extends DartboardPlayer
{
	private static int GRADE_ONE = 1;
	private static int GRADE_TWO = 2;
	private static int GRADE_THREE = 3;
	private static int GRADE_FOUR = 4;
	public String labels[] = { "" + Strings.getString( 159 ) + "", "" + Strings.getString( 160 ) + "", "" + Strings.getString( 161 ) + "", "" + Strings.getString( 162 ) + "", "" + Strings.getString( 163 ) + "" };
	/**
	 * Indexed by player and round; 0 marks a round not yet played.
	 */
	private int scores[][];
	private int round = 0;
	private int playerCount = 1;
	/**
	 * 0 while turns continue; 1 after the final round, when updateGame ends the game.
	 */
	private int turnState;
	private int grade;

	public final void setupGame( int pCount, int mode )
	{
		int i = 0;
		int j = 0;

		if ( pCount > 1 )
		{
			// At least two rows are made even for one player, because playerCount is raised to 2
			// below.
			scores = new int[ pCount ][ 18 ];
		}
		else
		{
			scores = new int[ 2 ][ 18 ];
		}

		// Set before super.setupGame, so that the parent sees three darts per turn.
		dartsPerTurn = 3;
		playerCount = pCount;

		if ( playerCount < 2 )
		{
			playerCount = 2;
		}

		super.setupGame( pCount, mode );

		for ( i = 0; i < playerCount; ++i )
		{
			for ( j = 0; j < scores[ i ].length; ++j )
			{
				scores[ i ][ j ] = 0;
			}

			roundsWon[ i ] = 1;
			playerHandicap[ i ] = 0;
		}
	}

	public final void onBeforeThrow()
	{
		if ( !throwInProgress )
		{
			scoreDartFields( dartPos );
			dartValues[ dartsThrown ] = scoreValue;

			// A dart on the target is graded by its dart type: type 3 gives 1, type 5 gives 2, a
			// single area gives 3, otherwise 4. A miss gives 5.
			if ( dartValues[ dartsThrown ] == round + 1 )
			{
				if ( dartTypes[ dartsThrown ] == 5 )
				{
					grade = GRADE_TWO;
				}
				else if ( dartTypes[ dartsThrown ] == 3 )
				{
					grade = GRADE_ONE;
				}
				else
				{
					grade = GRADE_FOUR;

					if ( isSingleArea( dartPos ) )
					{
						grade = GRADE_THREE;
					}
				}
			}
			else
			{
				grade = 5;
			}

			// Each dart overwrites this entry, so the round keeps the grade of the turn's last
			// dart.
			scores[ playerIndex ][ round ] = grade;
		}

		if ( throwInProgress )
		{
			// A throw still in progress ends the whole turn at once.
			dartsThrown = dartsPerTurn;
		}
		else
		{
			++dartsThrown;
		}

		if ( dartsThrown == dartsPerTurn )
		{
			DartsGameScreen.showSubtitle( "" + labels[ grade - 1 ] + "", true, 131072, 1 );
			turnState = 0;

			if ( isRoundComplete() )
			{
				// Round index 17 is the 18th and last; finishing it switches to the end state.
				if ( round < 17 )
				{
					++round;
				}
				else
				{
					turnState = 1;
				}
			}
		}

		// updateGame compares phaseTime against this value before it moves to the next turn.
		phaseDuration = 65536;
	}

	public final void updateGame()
	{
		if ( turnState == 0 )
		{
			if ( phaseTime > 65536 )
			{
				if ( throwInProgress )
				{
					dartsThrown = dartsPerTurn;
				}

				if ( dartsThrown == dartsPerTurn )
				{
					++playerIndex;

					// Wraps playerIndex into 0..playerCount-1; the step size works out to
					// playerCount.
					while ( playerIndex < 0 )
					{
						playerIndex += playerCount - 1 - 0 + 1;
					}

					while ( playerIndex > playerCount - 1 )
					{
						playerIndex -= playerCount - 1 - 0 + 1;
					}

					dartsThrown = 0;
					dartsLeft = 0;
					throwInProgress = false;

					if ( isAiTurn() )
					{
						DartsGameScreen.showSubtitle( "" + Strings.getString( 95 ) + " " + ( playerIndex + 1 ) + " " + Strings.getString( 96 ) + "", true, 524288, 1 );
					}
				}

				setPhase( 0 );
			}
		}
		else if ( turnState == 1 )
		{
			// The end state waits three times the normal delay before it calls setPhase(5).
			if ( phaseTime > 196608 )
			{
				setPhase( 5 );
			}
		}
	}

	private boolean isRoundComplete()
	{
		int i = 0;

		for ( i = 0; i < playerCount; ++i )
		{
			if ( scores[ i ][ round ] == 0 )
			{
				return false;
			}
		}

		return true;
	}

	public final void layoutBoard()
	{
		lastScore = round + 1;
		ringIndex = computeAimValue( 1000, 3999 ) / 1000;
	}

	public final int getTurnCount()
	{
		int i = 0;
		int totals[] = null;
		int r = 0;
		totals = new int[ playerCount ];

		for ( i = 0; i < playerCount; ++i )
		{
			totals[ i ] = 0;
		}

		for ( i = 0; i < playerCount; ++i )
		{
			for ( int j = 0; j < scores[ i ].length; ++j )
			{
				totals[ i ] += scores[ i ][ j ];
			}
		}

		// The first lowest total wins ties; for example, totals 20, 18, 18 return 1.
		for ( i = 0; i < playerCount; ++i )
		{
			int t = totals[ r ];

			if ( totals[ i ] < t )
			{
				r = i;
			}
		}

		return r;
	}

	public final void setTurnState( int i )
	{
		int j = 0;

		for ( j = 0; j < playerCount; ++j )
		{
			if ( j != i )
			{
				roundsWon[ j ] = 0;
			}
			else
			{
				// paintDarts skips drawing while roundsWon is above 18 and not 50, so 60 hides the
				// marker for player i.
				roundsWon[ j ] = 60;
			}
		}
	}

	public final void paintDarts( Graphics g, int x, int y )
	{
		if ( roundsWon[ playerIndex ] > 18 && roundsWon[ playerIndex ] != 50 )
		{
			return;
		}

		int color = 65280;

		if ( isHuman() )
		{
			color = 16711680;
		}

		// The target number is drawn at five one-pixel offsets in a plus shape, and only in the
		// blink-on state, so it flashes.
		if ( FrontEnd.blinkState )
		{
			paintDart( g, x, y, color, round + 1, 1 );
			paintDart( g, x + 1, y, color, round + 1, 1 );
			paintDart( g, x - 1, y, color, round + 1, 1 );
			paintDart( g, x, y + 1, color, round + 1, 1 );
			paintDart( g, x, y - 1, color, round + 1, 1 );
		}
	}

	public final void paintScene( Graphics g )
	{
		// Subtraction binds tighter than >>, so this is half of (bar height - font height),
		// centring the text in the bar.
		int h = DartsGameScreen.barRect.y + ( DartsGameScreen.barRect.height - ScreenManager.font.getHeight() >> 1 );
		ScreenManager.font.drawString( g, "" + Strings.getString( 164 ) + " : " + ( round + 1 ), 10, h, clipRect );

		if ( dartsThrown > 0 && !isHuman() )
		{
			ScreenManager.titleFont.drawString( g, "" + Strings.getString( 158 ) + " ", 10, h + 18, clipRect );
		}
	}

	public final boolean isTargetReached()
	{
		// Grades 1 to 3 count as reached; an unplayed entry of 0 also returns true.
		if ( scores[ playerIndex ][ round ] < 4 )
		{
			return true;
		}

		return false;
	}

	public final void saveState( DataOutputStream out ) throws IOException
	{
		super.saveState( out );
	}

	public final void loadState( DataInputStream in ) throws IOException
	{
		super.loadState( in );
	}
}
