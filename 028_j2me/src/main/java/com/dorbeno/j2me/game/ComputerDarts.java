/*
 * Runs the computer-scored darts mode. startGame sets each player's starting score from
 * GameMode.variant. Each dart passes through onTurnEnd, which adds it to the visit total in
 * pendingFlip, checks for a bust or checkout, and sets turnState and a timeLimit. onIdle waits for
 * timer to pass that limit, then commits the visit and passes play to the next player. onTurnStart
 * and announceCheckout look up checkout routes in the GameScreen tables, and paintScene draws the
 * score box.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.gfx.GameCanvas;
import com.dorbeno.j2me.lib.gui.layout.TextFont;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.util.StringLibrary;

public final class ComputerDarts extends BaseDarts
{
	/**
	 * 0 while a visit is in progress, 1 after a checkout while onIdle waits for timeLimit before
	 * setState(5).
	 */
	private int turnState;
	/**
	 * Id returned by GameScreen.showMessage for the bust, 180 or leg-won message, or -1 when
	 * onTurnEnd showed none.
	 */
	private int pendingMessageId;

	public final void startGame(int numPlayers, int scoreLimit)
	{
		int startScore = 501;
		if ( GameMode.variant == 6 )
		{
			startScore = 301;
		}
		if ( GameMode.variant == 7 )
		{
			startScore = 701;
		}
		// Must be set before super.startGame, which may rely on it.
		maxThrows = 3;
		super.startGame( numPlayers, scoreLimit );
		for ( int i = 0; i < this.numPlayers; i++ )
		{
			remainingScore[i] = startScore;
			// Seeds the previous-visit score that onIdle compares each finished visit against.
			throwCount[i] = 90;
			hitCount[i] = 0;
			// lastSector counts darts thrown in the leg; onTurnEnd increments it and tests it
			// against 9.
			lastSector[i] = 0;
		}

		turnState = 0;
	}

	protected final int findCheckoutIndex()
	{
		// Score still needed once the current visit's darts are taken off.
		int remaining = remainingScore[currentPlayer] - pendingFlip;
		int best = -1;
		for ( int i = 0; i < GameScreen.scores.length; i++ )
		{
			int val;
			// The table bytes are read as unsigned, so entries above 127 can match.
			if ( ( val = GameScreen.scores[i] & 0xFF ) == remaining )
			{
				best = i;
				break;
			}
		}
		// The route is rejected if it needs more darts than remain in the visit.
		if ( best == -1 || GameScreen.numDarts[best] > 3 - dartsThrown )
		{
			return -1;
		}
		return best;
	}

	protected final int getMultiplier(int value, boolean allowMulti)
	{
		int half = value / 2;
		int third = value / 3;
		// At 20 or below, an even value counts as a double only when allowMulti is set; for
		// example, 16 gives 2 (D8) with it and 1 (S16) without it.
		if ( value <= 20 )
		{
			if ( !allowMulti || value != half * 2 )
			{
				return 1;
			}
			return 2;
		}
		if ( value == half * 2 && half <= 20 )
		{
			return 2;
		}
		if ( value == third * 3 && third <= 20 )
		{
			return 3;
		}
		// 0 marks values that no 1-20 segment can score as a double or treble, such as 25 and 50.
		return 0;
	}

	protected final String describeThrow(int value, boolean lastThrow)
	{
		// A dart of 20 or less is shown as a double only when it is the route's last dart, so 32
		// becomes D16.
		int multi = getMultiplier( value, lastThrow );
		String text = null;
		if ( multi == 1 )
		{
			text = "S" + value;
		}
		else if ( multi == 2 )
		{
			text = "D" + ( value / 2 );
		}
		else if ( multi == 3 )
		{
			text = "T" + ( value / 3 );
		}
		else if ( value == 25 )
		{
			text = "Outer Bull";
		}
		else
		{
			text = "Bull";
		}
		return text;
	}

	protected final void resetDart()
	{
		super.resetDart();
		// The visit total is cleared only at the start of a new visit, not between darts.
		if ( dartsThrown == 0 )
		{
			pendingFlip = 0;
		}
		announceCheckout();
	}

	private void announceCheckout()
	{
		int idx;
		if ( ( idx = findCheckoutIndex() ) != -1 )
		{
			String description = "";
			byte numThrows = GameScreen.numDarts[idx];
			for ( int i = 0; i < numThrows; i++ )
			{
				description = description + " "
						+ describeThrow( GameScreen.dartColumns[i][idx], i == numThrows - 1 );
			}
			// The hint never replaces a message already on screen.
			if ( !GameScreen.hasMessage() && GameApp.instance.isHintEnabled() )
			{
				// 524288 is 8.0 in the 16.16 fixed point that FixedMath uses.
				GameScreen.showMessage( description, true,
						524288, 1 );
			}
		}
	}

	protected final void onTurnEnd()
	{
		dartScores[dartsThrown] = scoreForPosition( targetPosition );
		pendingFlip += dartScores[dartsThrown];

		lastSector[currentPlayer]++;
		pendingMessageId = -1;
		// Bust test: reaching exactly zero with a dart whose zone is 0 or 5, leaving 1, or going
		// below zero. For example, with 32 left, darts of 20 and 14 give a visit total of 34,
		// which is below zero.
		if ( ( ( remainingScore[currentPlayer] == pendingFlip )
				&& ( dartZones[dartsThrown] != 0 && dartZones[dartsThrown] != 5 ) )
				|| ( remainingScore[currentPlayer] - pendingFlip == 1 )
				|| ( remainingScore[currentPlayer] - pendingFlip < 0 ) )
		{
			pendingMessageId =
					GameScreen.showMessage( "" + StringLibrary.getString( 116 )
							+ "",
							false, 98304, 1 );

			// The unthrown darts are placed on the last dart thrown, so they are drawn where the
			// visit stopped.
			for ( int i = dartsThrown + 1; i < maxThrows; i++ )
			{
				dartPositions[i][0] = dartPositions[( i - 1 )][0];

				dartPositions[i][1] = dartPositions[( i - 1 )][1];
				dartMultipliers[i] = dartMultipliers[( i - 1 )];
			}
			// With the visit total at zero and dartsThrown at 2, the else branch below raises
			// dartsThrown to 3. onIdle then ends the visit and subtracts nothing.
			pendingFlip = 0;
			dartsThrown = 2;
			dartsLeft = 0;
		}

		if ( remainingScore[currentPlayer] == pendingFlip )
		{
			remainingScore[currentPlayer] = 0;
			turnState = 1;
			timeLimit = 65536;

			// The leg was finished with the ninth dart of the leg in variant 0 or 1.
			if ( ( lastSector[currentPlayer] == 9 )
					&& ( ( GameMode.variant == 0 ) || ( GameMode.variant == 1 ) ) )
			{
				showsMaximum = true;
				timeLimit = 524288;
				pendingMessageId =
						GameScreen.showMessage( ""
								+ StringLibrary.getString( 118 ) + "",
								false, timeLimit,
								1 );
			}
		}
		else
		{
			dartsThrown++;
			if ( pendingFlip == 180 )
			{
				showsMaximum = true;
				pendingMessageId = GameScreen.showMessage( ""
						+ StringLibrary.getString( 117 ) + "",
						false, 196608,
						1 );
				timeLimit = 524288;
			}
			else
			{
				timeLimit = 65536;
				if ( dartsThrown >= maxThrows )
				{
					GameScreen.clearMessage();
				}
			}
			turnState = 0;
		}
	}

	public final void onIdle()
	{
		if ( turnState == 0 )
		{
			if ( ( lastSector[currentPlayer] == 9 ) )
			{
				if ( showsMaximum
						&& timer > timeLimit )
				{
					showsMaximum = false;
					textAnimFrame = -1;
				}
			}

			if ( ( pendingFlip == 180 ) && showsMaximum
					&& timer > timeLimit )
			{
				showsMaximum = false;
				textAnimFrame = -1;
			}

			if ( GameScreen.isMessageNewer( pendingMessageId )
					&& timer > timeLimit )
			{
				if ( dartsThrown == maxThrows )
				{
					// The change from the previous visit is divided by 256.0 in fixed point and
					// added to the form value, which is clamped to 0..1.0. For example, 140 after
					// 90 gives 50/256 ≈ 0.195.
					int badSum = pendingFlip - throwCount[currentPlayer];
					int avgSet = FixedMath.div(
							( badSum < 0 ) ? -( -badSum << 16 )
									: ( badSum << 16 ),
							16777216 );
					hitCount[currentPlayer] += avgSet;

					hitCount[currentPlayer] =
							FixedMath.clamp( hitCount[currentPlayer], 0,
									65536 );
					throwCount[currentPlayer] = pendingFlip;

					remainingScore[currentPlayer] -= pendingFlip;

					currentPlayer++;
					// Wraps the index into 0..numPlayers-1.
					while ( currentPlayer < 0 )
						currentPlayer += numPlayers - 1 - 0 + 1;
					while ( currentPlayer > numPlayers - 1 )
						currentPlayer -= numPlayers - 1 - 0 + 1;

					if ( isComputerPlayer() )
					{
						GameScreen.showMessage( ""
								+ StringLibrary.getString( 92 ) + " " + ( currentPlayer + 1 )
								+ " " + StringLibrary.getString( 93 ) + "",
								true, 131072,
								0 );
					}
					GameScreen.clearMessage();
				}
				setState( 0 );
			}
		}
		else if ( turnState == 1 )
		{
			if ( timer > timeLimit )
			{
				showsMaximum = false;
				setState( 5 );
			}
		}
	}

	protected final void onTurnStart()
	{
		int idx;
		if ( ( idx = findCheckoutIndex() ) != -1 )
		{
			// The first dart of the route is aimed. A double or treble is allowed for values up to
			// 20 only when the route has a single dart.
			if ( ( GameScreen.dartColumns[0][idx] != 25 )
					&& ( GameScreen.dartColumns[0][idx] != 50 ) )
			{
				boolean allowMulti = GameScreen.numDarts[idx] == 1;
				hitSegment = getMultiplier( GameScreen.dartColumns[0][idx],
						allowMulti );
				hitZone = GameScreen.dartColumns[0][idx]
						/ hitSegment;
			}
			else
			{
				hitZone = GameScreen.dartColumns[0][idx];
				hitSegment = 1;
			}
			return;
		}
		int remaining;
		// Without a known route, anything over 61 aims at treble 20.
		if ( ( remaining = remainingScore[currentPlayer] - pendingFlip ) > 61 )
		{
			hitZone = 20;
			hitSegment = 3;
			return;
		}
		if (remaining == 50){
			hitZone = 50;
			hitSegment = 0;
			return;
		}
		// An even score of 40 or less is taken directly on its double.
		if ( (remaining & 1) == 0 && remaining <= 40 ) {
			hitZone = remaining >> 1;
			hitSegment = 2;
			return;
		}
		// Otherwise the dart aims to leave 2, a double 1.
		int target = remaining - 2;
		int i;
		if (target == 25){
			hitZone =25;
			hitSegment = 0;
			return;
		}
		// Leaves i as target / 3 rounded down.
		for ( i = 0; ( i + 1 ) * 3 <= target; i++ )
		{
		}
		if ( i != 0 )
		{
			int remainder = target - i * 3;
			// An even remainder keeps the leftover score even. For example, 41 gives a target of
			// 39 and i = 13, so T13 is aimed.
			if ( (remainder & 1) == 0 )
			{
				hitZone = i;
				hitSegment = 3;
				return;
			}
			// An odd remainder steps down one treble. For example, 57 gives 55 and i = 18, so T17
			// is aimed, leaving 6.
			if ( i > 1 )
			{
				hitZone = i - 1;
				hitSegment = 3;
				return;
			}
		}
		for ( i = 0; ( i + 1 ) * 2 <= target; i++ )
		{
		}
		if ( i == 0 || ( ( target  - i * 2 ) &1 ) != 0 )
		{
			// Leaves i equal to target, so the whole target is aimed as a single.
			for ( i = 0; i + 1 <= target ; i++ )
			{
			}
			hitZone = i;
			hitSegment = 1;
		}
		else
		{
			hitZone = i;
			hitSegment = 2;
		}
	}

	public final int getStartScore()
	{
		// Index of the first player with no score left, or -1 if no one has checked out.
		for ( int i = 0; i < numPlayers; i++ )
		{
			if ( remainingScore[i] == 0 )
			{
				return i;
			}
		}
		return -1;
	}

	public final void applyAiLevel(int playerIndex)
	{
		for ( int i = 0; i < numPlayers; i++ )
		{
			if ( i != playerIndex )
			{
				// Marks playerIndex as the winner by giving it zero and every other player 501.
				remainingScore[i] = 501;
			}
			else
			{
				remainingScore[i] = 0;
			}
		}
	}

	public final void paintScene(Graphics g)
	{
		// the checkout hint is refreshed on every repaint
		announceCheckout();
		String legsStr = "Legs";
		String scoreStr = "501";
		String playerStr = "Barneveld";
		int vertPad = ( GameScreen.nameCellImage.getHeight( 0 )
				- TextFont.buttonFont.getHeight() ) / 2;
		// The cell padding is five times the gap between the cell height and the font height.
		int pad = FixedMath.abs( vertPad ) * 5;
		int h = GameScreen.nameCellImage.getHeight( 0 );
		int playerW = pad * 3 + TextFont.buttonFont.stringWidth( playerStr )
				+ 4;
		int center = ( GameScreen.nameCellImage.getHeight( 0 ) - 4 ) / 2;
		int scoreW = GameScreen.dividerImage.getWidth( 0 );
		int legW = TextFont.buttonFont.stringWidth( legsStr );
		int valW = TextFont.buttonFont.stringWidth( scoreStr );
		int rightW = pad * 3 + legW + valW;
		int boxW = playerW + scoreW + rightW;

		int boxX = GameCanvas.screenWidth - boxW;

		int curY = GameScreen.statusArea.y;
		// A one-player game is still drawn with two rows.
		numPlayers = GameMode.playerCount;
		if ( numPlayers == 1 )
		{
			numPlayers = 2;
		}

		GameScreen.tileArea( g, GameScreen.headerImage, 0, boxX, curY, boxW,
				GameScreen.headerImage.getHeight( 0 ), 0 );

		int headerPad = ( GameScreen.headerImage.getHeight( 0 ) - TextFont.buttonFont
				.getHeight() ) / 2;
		TextFont.buttonFont.drawString( g, legsStr, boxX + playerW
				+ scoreW + pad, curY + headerPad, clipRect );
		curY += GameScreen.headerImage.getHeight( 0 );
		for ( int i = 0; i < numPlayers; i++ )
		{
			GameScreen.tileArea( g, GameScreen.nameCellImage, 0, boxX, curY, playerW,
					h, 10263708 );
			TextFont.buttonFont.drawString( g,
					GameScreen.displayNames[GameScreen.seatPlayers[i]],
					boxX + pad, curY + vertPad,
					clipRect );

			GameScreen.tileArea( g, GameScreen.dividerImage, 0, boxX + playerW,
					curY, scoreW, GameScreen.dividerImage.getHeight( 0 ), 0 );

			GameScreen.tileArea( g, GameScreen.scoreCellImage, 0, boxX + playerW
					+ scoreW, curY, rightW, GameScreen.scoreCellImage.getHeight( 0 ), 2701162 );

			// legs won
			String s = "" + GameScreen.setWins[i];
			int xPos = boxX + playerW + scoreW + pad
					+ ( legW - TextFont.buttonFont.stringWidth( s ) ) / 2;

			// In GameScreen.phase 1 the numbers are hidden, and the marker follows the active
			// game's current player.
			if ( GameScreen.phase != 1 )
			{
				TextFont.buttonFont.drawString( g, s, xPos, curY + vertPad, clipRect );
			}
			// remaining score of the player
			s = "";
			if ( playState != 5 )
			{
				s = s + remainingScore[i];
			}
			else
			{
				// Once playState is 5, each remaining score is shown as 0.
				s = "0";
			}
			xPos = boxX + playerW + scoreW + pad * 2 + legW
					+ ( valW - TextFont.buttonFont.stringWidth( s ) ) / 2;

			if ( GameScreen.phase != 1 )
			{
				TextFont.buttonFont.drawString( g, s, xPos, curY + vertPad, clipRect );
			}
			if ( GameScreen.phase == 1 )
			{
				if ( GameApp.instance.activeGame.currentPlayer == i )
				{
					int indX = boxX + playerW - ( pad + 4 );
					int indY = curY + center;
					g.setColor( 0xFFFFFF);
					g.fillRect( indX, indY, 4, 4 );
					g.setColor( 0 );
					g.drawRect( indX, indY, 4, 4 );
				}
			}
			else if ( currentPlayer == i )
			{
				int indX = boxX + playerW - ( pad + 4 );
				int indY = curY + center;
				g.setColor( 0xFFFFFF);
				g.fillRect( indX, indY, 4, 4 );
				g.setColor( 0 );
				g.drawRect( indX, indY, 4, 4 );
			}

			curY += h;
		}

		if ( playState != 5 )
		{
			String s = "" + pendingFlip;

			// The visit total is centred in the space to the left of the score box.
			int xPos = ( boxX - TextFont.titleFont
					.stringWidth( s ) ) >> 1;
			int yPos = ( ( GameScreen.statusArea.height - TextFont.titleFont
					.getHeight() ) >> 1 );

			// running total of the current visit
			if ( GameScreen.phase != 1 )
			{
				TextFont.titleFont.drawString( g, s, xPos, GameScreen.statusArea.y + yPos, clipRect );
			}
		}
	}

	protected final void saveState(DataOutputStream buf) throws IOException
	{
		// Games with more than two players save nothing here.
		if ( numPlayers > 2 )
		{
			return;
		}
		// loadState reads in this same order: visit total, superclass state, then per-player dart
		// counts.
		buf.writeInt( pendingFlip );

		super.saveState( buf );

		for ( int i = 0; i < numPlayers; i++ )
		{
			buf.writeInt( lastSector[i] );
		}
	}

	public final boolean isRoundOver()
	{
		return false;
	}

	protected final void loadState(DataInputStream buf) throws IOException
	{
		pendingFlip = buf.readInt();

		super.loadState( buf );

		for ( int i = 0; i < numPlayers; i++ )
		{
			lastSector[i] = buf.readInt();
		}
	}
}
