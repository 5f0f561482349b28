package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Darts mode. Each player first claims a board number 1..20, then raises a score in f_3 toward 5
 * by hitting it. On 5, hits take from the owner of the number hit, and a score below 0 puts that
 * player out.
 */
public final class BullseyeGameMode extends BaseDarts {

	private static final int labelScale=com.dorbeno.j2me.lib.sys.b.a("0.19");
	/* owning player of each board number 1..20, -1 when free */
	public int playerSlots[]=new int[ 20 ];
	/* board number chosen by each player, -1 when none */
	public int slotTurns[]=new int[ 4 ];
	

	/* players are still picking their numbers */
	private boolean selectingNumbers;
	/* 1 once at most one player is left */
	private int endState;


	/**
	 * Resets for a new game: all numbers free, scores 0 and no number claimed. This assumes z is
	 * at most 4, the length of slotTurns.
	 */
	public final void a_3( int first, int second )
	{
 
		p=3;
		
		selectingNumbers=true;
		
		super.a_3( first, second );
		
		for ( int i = 0; i < playerSlots.length; i++ )
		{
			playerSlots[ i ]=-1;
		}
		for ( int i = 0; i < z; i++ )
		{
			f_3[ i ]=0;
			h_2[ i ]=0;
			slotTurns[ i ]=-1;
		}
	}


	/**
	 * True when at most one score is non-negative, including when none is.
	 */
	private boolean e_3()
	{
		int scnt=0;
		for ( int i = 0; i < z; i++ )
		{
			if ( f_3[ i ] >= 0 )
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


	protected final void a()
	{
		super.a();
		if ( selectingNumbers )
		{
			if ( b_4() )
			{
				GameScreen.a( ""+com.dorbeno.j2me.lib.util.a.a_4(0x7f)+"", false, 196608, 0 );
				return;
			}

			if ( d_3() )
			{
				GameScreen.a( "" + com.dorbeno.j2me.lib.util.a.a_4(0x72)+" "+(y+1)+" "+com.dorbeno.j2me.lib.util.a.a_4(0x80)+"", false, 196608, 0 );
			}
			else
			{
				GameScreen.a( "" + com.dorbeno.j2me.lib.util.a.a_4(0x80)+ "", false, 196608, 0 );
			}
		}
	}


	protected final void b_3()
	{
		
		n_2[ A ] = a_4( k_2);
		
		if ( n_2[ A ] > 0 &&
				a_5[ A ] != 0 && a_5[ A ] != 1 )
		{
			int number;
			int add;
			// With code 5, a value of 40 gives number 20 worth 2; with code 3, a value of 60 gives
			// number 20 worth 3. number must be 1..20 to index playerSlots.
			if (a_5[A]==5)
			{
				number= n_2[ A ] / 2; 
				add=2;
			}
			else if(a_5[A]==3)
			{
				number= n_2[ A ] / 3; 
				add=3;
			}
			else
			{
				number=n_2[ A ];
				add=1;
			}
			
			if(selectingNumbers)
			{
				
				if(playerSlots[number-1]==-1)
				{
					slotTurns[y]=number;
					playerSlots[number-1]=y;
					I=0x10000;
					return;
				}
				else
				{
					GameScreen.a( ""+com.dorbeno.j2me.lib.util.a.a_4(0x81)+"", true, 196608, 0 );
					return;
				}
			}
			
			if ( playerSlots[number-1] != -1 )
			{
				if (playerSlots[number-1] == y )
				{
					f_3[ y ]+=add;
					
					// going past 5 bounces back by the excess
					int excess = f_3[ y ] - 5;
					if ( excess > 0 )
					{
						// Example: on 4, adding 3 gives 7, an excess of 2, so the result is 3.
						f_3[ y ] -= (excess << 1);
					}
				}
				else
				{
					// a player on 5 takes lives from the owner of the number hit
					if ( f_3[ y ] == 5 )
					{
						f_3[ playerSlots[number-1] ]-=add;
						
						if ( f_3[ playerSlots[number-1] ] < 0 )
						{
							if ( d_3() )
							{
								GameScreen.a( "P"+ ( playerSlots[ number-1 ] + 1 ) + " "+com.dorbeno.j2me.lib.util.a.a_4(0x82)+"" ,false,262144,0);
							}
						}
					}
				}
			}
		}
		// A advances only while the game goes on; endState 1 stops turns until c() ends the game.
		if ( e_3() )
		{
			endState = 1;
		}
		else
		{
			A++;
			endState = 0;
		}
		I = 0x10000;
	}


	public final void c()
	{
		int lastPlayer=z-1;
		if ( selectingNumbers )
		{
			if ( H > 0x10000 )
			{
				if ( slotTurns[ y ] != -1 )
				{
					y++;
					while ( y < 0 )
					{
						y += lastPlayer - 0 + 1;
					}
					// The wrap loops keep y in 0..z-1, so player 0 follows the last player.
					while ( y > lastPlayer )
					{
						y -= lastPlayer - 0 + 1;
					}
					// The next player holds a number only once every player does, which ends the
					// selection.
					if ( slotTurns[ y ] != -1 )
					{
						selectingNumbers = false;
					}
				}
				B = 0;
				c( 0 );
			}
		}
		else
		{
			if ( endState == 0 )
			{
				
				if ( H > 0x10000 )
				{
					// The turn passes after p throws, which a_3 sets to 3.
					if ( A == p )
					{
						y++;
						while ( y < 0 )
						{
							y += lastPlayer - 0 + 1;
						}
						while ( y > lastPlayer )
						{
							y -= lastPlayer - 0 + 1;
						}
						// skip eliminated players
						while ( f_3[ y ] < 0 )
						{
							y++;
							while ( y < 0 )
							{
								y += lastPlayer - 0 + 1;
							}
							while ( y > lastPlayer )
							{
								y -= lastPlayer - 0 + 1;
							}
						}
						if ( d_3() )
						{
							GameScreen.a( ""+com.dorbeno.j2me.lib.util.a.a_4(0x72)+" "+(y+1)+" "+com.dorbeno.j2me.lib.util.a.a_4(0x73)+"",true,131072,0 );
						}
					}
					c( 0 );
				}
			}
			else
			{
				if ( endState == 1 )
				{
					// 196608 is 3.0 in 16.16, a wait before c(5).
					if ( H > 196608 )
					{
						c( 5 );
					}
				}
			}
		}
	}


	protected final void d()
	{
		if ( selectingNumbers )
		{
			v = a( 1, 20 );
			w = 1;
		}
		else
		{
			if ( f_3[ y ] == 5 )
			{
				int throwsLeft = f_3[ 0 ] + 1;
				if ( throwsLeft > 3 )
				{
					w = 3;
				}
				else
				{
					w = throwsLeft;
				}
				v = slotTurns[ 0 ];
			}
			else
			{
				v = slotTurns[ y ];
				// Hits still needed, at most 3 per turn: a score of 3 gives w = 2.
				int towin = 5 - f_3[ y ];
				if ( towin < 3 )
				{
					w = towin;
				}
				else
				{
					w = 3;
				}
			}
		}
	}


	/**
	 * Index of the only player left, or -1 while two or more remain or when none does.
	 */
	public final int a_6()
	{
		int scnt=0;
		int lastAlive = -1;
		for ( int i = 0; i < z; i++ )
		{
			if ( f_3[ i ] >= 0 )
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
	 * Ends the game for player: everyone else is out and player is on 5.
	 */
	public final void a_7(int player)
	{
		for ( int i = 0; i < z; i++ )
		{
			if( i != player )
				f_3[i]=-1;
			else
				f_3[i]=5;
		}	
	}

	public final void a(Graphics g, int posX, int posY )
	{
		for ( int i = 0; i < playerSlots.length; i++ )
		{
			if ( playerSlots[ i] != -1
					&& f_3[ playerSlots[ i] ] >= 0 )
			{
				// Each number is drawn five times at one-pixel offsets to form an outline, in
				// 0xff00 for the current player's number and 0xff0000 for the others.
				if ( y == playerSlots[ i] )
				{
					a( g, posX, posY, 0xff00, i + 1, 1 );
					a( g, posX + 1, posY, 0xff00, i + 1, 1 );
					a( g, posX - 1, posY, 0xff00, i + 1, 1 );
					a( g, posX, posY + 1, 0xff00, i + 1, 1 );
					a( g, posX, posY - 1, 0xff00, i + 1, 1 );
				}
				else
				{
					a( g, posX, posY, 0xff0000, i + 1, 1 );
					a( g,posX + 1,posY,0xff0000, i + 1, 1 );
					a( g,posX - 1,posY,0xff0000, i + 1, 1 );
					a( g,posX,posY + 1,0xff0000, i + 1, 1 );
					a( g,posX,posY - 1,0xff0000, i + 1, 1 );
				}
			}
		}
	}


	public final void b(Graphics g, int posX, int posY)
	{
		super.e(g, posX, posY);
		for ( int i = 0; i < playerSlots.length; i++ )
		{
			if ( playerSlots[i] != -1 
					&& f_3[ playerSlots[i] ]>= 0 )
			{
				int score = f_3[ playerSlots[i] ];
				if(score==5)
				{
					a( g, posX, posY, i + 1, "P"+(playerSlots[i]+1)+" : K!",labelScale,true, GameScreen.b_9[playerSlots[i]]);
				}
				else
					a( g, posX, posY, i + 1, "P"+(playerSlots[i]+1)+" : "+score,labelScale,true, GameScreen.b_9[playerSlots[i]]);
			}
		}
	}


	public final void a( Graphics g )
	{
		String t= ""+com.dorbeno.j2me.lib.util.a.a_4(126)+"";
		// Centres t: a width of 240 and text 100 wide gives 70.
		int sw= ( com.dorbeno.j2me.lib.gfx.d.o - com.dorbeno.j2me.lib.gui.layout.e.b_5.a_3(t)) >> 1;
		int dh=GameScreen.f_2.b+((GameScreen.f_2.d-com.dorbeno.j2me.lib.gui.layout.e.b_5.a()) >> 1);
	
		com.dorbeno.j2me.lib.gui.layout.e.b_5.a( g, t, sw, dh,BaseDarts.a_6);
	}


	public final boolean a_8()
	{
		return false;
	}
	
	protected final void a( DataOutputStream os )
	throws IOException
	{
		
		// With more than 2 players nothing of this mode is written.
		if ( z > 2 )
		{
			return;
		}
		// The field order must match the reader: base data, then 20 slot owners, then 4 claimed
		// numbers.
		super.a(os);
		for ( int i = 0; i < playerSlots.length; i++ )
		{
			os.writeInt(playerSlots[i]);
		}
		for ( int i = 0; i < 4; i++ )
		{
			os.writeInt(slotTurns[i]);
		}
	}


	protected final void a( DataInputStream is )
	throws IOException
	{
		super.a(is);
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
