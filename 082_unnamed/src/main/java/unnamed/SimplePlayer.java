package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// The 501 game: scoring, checkout hints and the scoreboard
public final class SimplePlayer
    extends BaseGame
{
  /**
   * Running total of the current turn. A bust sets it to 0, so the bust adds nothing to the score.
   */
  public int turnScore = 0; // The current score for the turn
  
  private int messageId; // The ID of the currently shown subtitle
  private int turnPhase; // The phase in which the current turn lies
  
  // How many darts each player has thrown
  public int[] visitCounts = new int[ 4 ];

  // Resets the gamestate and variables
  public final void resetGame( int playerCount, int gameMode )
  {
    // Three darts per turn
    dartsPerTurn = 3;
    
    // The loop below covers numPlayers. visitCounts has only four entries, so more than four
    // players would overrun it.
    super.resetGame( playerCount, gameMode );
    
    // Set all the counters/scores
    for (int i = 0; i < numPlayers; ++i)
    {
      remaining[ i ] = 501;
      // Baseline for the first rating change, which is this turn's score minus 90. A first turn of
      // 60 gives a delta of -30.
      lastTurnScore[ i ] = 90;
      // Rating is 16.16 fixed point, kept between 0 and 0x10000 (1.0) by advanceTurn.
      rating[ i ] = 0;
      
      visitCounts[ i ] = 0;
    }
  }
  
  // Tries to find the index of a combination that will finish the game
  public final int findCheckoutIndex()
  {
    int i, leftOver = remaining[ currentPlayer ] - turnScore;
    // Points left after the darts already thrown this turn. The table byte is masked with 0xFF
    // because Java bytes are signed; a stored -86 reads as 170. Only the first matching entry is
    // used. It is returned only if its dart count fits the darts left: after one dart, at most 2.
    int index = -1;
    
    // Iterate over all checkouts
    for (i = 0; i < DartsMatch.scores.length; i++)
      // If the checkout score is equal to the wanted score
      if ((0xFF & DartsMatch.scores[ i ]) == leftOver)
      {
        index = i;
        break;
      }
    // If a checkout was found
    if (index != -1)
      // If we can still throw the darts needed for the checkout
      if (DartsMatch.dartCounts[ index ] <= 3 - dartInTurn)
        return index;

    // Return that no checkout was found or not possible
    return -1;
  }
  
  // Returns what multiplier to use for the given score
  public final int getMultiplier( int score, boolean atEnd )
  {
    // Even values are tried before triples, so 36 gives D18 rather than T12. At most 20, a value
    // is a single unless it is the finishing dart and even: 16 at the end gives D8, otherwise S16.
    int valueDouble = score / 2, valueTriple = score / 3;
    
    // If the current score is at most 20
    if (score <= 20)
      // If we're finishing, return a double (if the score is even), else return a single
      return atEnd && (score == valueDouble * 2) ? 2 : 1;
    else
    {
      // If this is an even value and its half is equal to or less than 20, return a double
      if (score == valueDouble * 2 && valueDouble <= 20)
        return 2;
      else
        // If this is a triple value and its a third is equal to or less than 20, return a triple
        if (score == valueTriple * 3 && valueTriple <= 20)
          return 3;
    }
    
    // 0 means no board number times 1, 2 or 3 makes the value, e.g. 25, 50 or 23.
    return 0; // Else nothing to return
  }
  
  /**
   * Builds a label such as "S16", "D8" or "T19". A multiplier of 0 gives "Outer Bull" for 25 and
   * "Bull" for anything else.
   */
  public final String describeThrow( int score, boolean atEnd )
  {
    int multiplier = getMultiplier( score, atEnd );
    
    if (multiplier == 1)
      return "S" + score;
    else
      if (multiplier == 2)
        return "D" + score / 2;
      else
        if (multiplier == 3)
          return "T" + score / 3;
        else
          if (score == 25)
            return "Outer Bull";
          else
            return "Bull";
  }
  
  // Shows a description of the current checkout
  public final void showCheckout()
  {
    String stringScore;
    
    super.showCheckout();
    
    // If we haven't thrown any darts
    if (dartInTurn == 0)
      // Reset the turn score
      turnScore = 0;
    
    // Try get an index for the checkout and if possible
    int index = findCheckoutIndex();
    // turnScore was zeroed above on the first dart, so the lookup starts from the full remaining
    // score. Only the last dart of the route is labelled as a double.
    if (index != -1)
    {
      // Create a string representing the throws for the checkout
      byte count = DartsMatch.dartCounts[ index ];
      
      // Create a title for the section
      stringScore = "CHECK-OUT...\n";
      
      // Add all the throws to the string
      for (int i = 0; i < count; i++)
        stringScore += " " + describeThrow( DartsMatch.dartScores[ i ][ index ], i == count - 1 );
      
      // Show the string as a subtitle
      DartsMatch.showSubtitle( stringScore, true, 0x50000, 1 );
    }
  }
  
  // Records the thrown dart, handling busts, checkouts and 180s
  public final void recordThrow()
  {
    // Store the score of the thrown dart
    throwValues[ dartInTurn ] = throwScore( dartValue );
    // Add the thrown darts' score to the turn score
    turnScore += throwValues[ dartInTurn ];
    
    // Increase the dart counter of the current player
    visitCounts[ currentPlayer ]++;

    // Reset the message id
    messageId = -1;
    
    // If the turn would finish on a dart of the wrong type, leave 1 or go below 0
    if (((remaining[ currentPlayer ] == turnScore)
        && (throwTypes[ dartInTurn ] != 0) && (throwTypes[ dartInTurn ] != 5)) 
        || (remaining[ currentPlayer ] - turnScore == 1)
        || (remaining[ currentPlayer ] - turnScore < 0))
    {
      // Show a message that the player busted
      messageId = DartsMatch.showSubtitle( "BUST!", false, 0x18000, 1 );
      
      // Fill the remaining darts of the turn with the last throw's data
      for (int i = dartInTurn + 1; i < dartsPerTurn; ++i)
      {
        // Copying the last dart into the unused slots keeps the remaining throwHistory entries
        // filled when the turn is cut short.
        throwHistory[ i ][ 0 ] = throwHistory[ i - 1 ][ 0 ];
        throwHistory[ i ][ 1 ] = throwHistory[ i - 1 ][ 1 ];
        throwFlags[ i ] = throwFlags[ i - 1 ];
      }

      // Busts are: finishing on a dart whose type is neither 0 nor 5, leaving exactly 1, or going
      // below 0. Zeroing turnScore stops the check-out test below from matching. Setting
      // dartInTurn to 2 means the increment at the end makes it 3, which ends the turn in
      // advanceTurn.
      turnScore = 0;
      dartInTurn = 2;
      throwSpread = 0;
    }

    // If the current score for the turn and remaining are equal
    if (remaining[ currentPlayer ] == turnScore)
    {
      // Check out!
      remaining[ currentPlayer ] = 0;
      // advanceTurn waits out pauseDuration in this phase, then switches to state 5.
      turnPhase = 1; // Go to the next turn phase
      
      pauseDuration = 0x10000;
      // visitCounts counts every dart since resetGame, busts included. 9 therefore means the leg
      // was won on the ninth dart.
      if (visitCounts[ currentPlayer ] == 9) // If the finish was achieved in 9
      {
        // Show a message and pause for 2x longer than usual
        pauseDuration = 0x20000;
        messageId = DartsMatch.showSubtitle( "NINE\nDART\nCHECKOUT!", false, pauseDuration, 1 );
      }
      
      // Returning here skips the dart increment and the 180 check; the leg is over.
      return;
    }

    // Increase the number of thrown darts
    dartInTurn++;
    // Tested against the running total after every dart. After a bust the total is 0, so this
    // never fires.
    if (turnScore == 180) // If the turn scored 180
    {
      // Show that we've scored a 180 and pause for 3x the time
      messageId = DartsMatch.showSubtitle( "180!\nCONFIDENCE\nBOOSTED!", false, 0x30000, 1 );
      pauseDuration = 0x30000;
    }
    else
      // Else just pause for 1x the pause duration
      pauseDuration = 0x10000;
    
    // Reset the turn phase
    turnPhase = 0;
  }
  
  public final void advanceTurn()
  {
    // If the turn phase is still the default
    if (turnPhase == 0)
    {
      // If the subtitle's stale and enough time's passed
      if (DartsMatch.isSubtitleStale( messageId ) && elapsedTime > pauseDuration)
      {
        // ratingDelta is delta / 256 in 16.16, since 16777216 is 256 << 16. A delta of +30 gives
        // 7680 (0x1E00), about 0.117 of the full range.
        int delta, ratingDelta;
        
        // If all the darts were thrown
        if (dartInTurn == dartsPerTurn)
        {
          // Calculate the change in score
          delta = turnScore - lastTurnScore[ currentPlayer ];
          
          // Calculate the change in rating
          ratingDelta = FixedMath.divide( delta < 0 ? -(-delta << 16) : delta << 16,
              16777216 );
          
          // Apply the rating change and clamp the rating
          rating[ currentPlayer ] += ratingDelta;
          rating[ currentPlayer ] = FixedMath
              .clamp( rating[ currentPlayer ], 0, 0x10000 );
          
          // On a bust turnScore is 0. Remaining is then unchanged, and the next baseline becomes
          // 0.
          lastTurnScore[ currentPlayer ] = turnScore;
          remaining[ currentPlayer ] -= turnScore;
          
          // numPlayers - 1 - 0 + 1 is just numPlayers. Since the index only increases, at most one
          // subtraction runs.
          currentPlayer++;
          
          // Wrap the current player around to make sure they're at the correct index
          while (currentPlayer < 0)
            currentPlayer += numPlayers - 1 - 0 + 1;
          while (currentPlayer > numPlayers - 1)
            currentPlayer -= numPlayers - 1 - 0 + 1;
          
          // Announce the next player if needed
          if (playerChanged())
            DartsMatch.showSubtitle( "PLAYER " + ( currentPlayer + 1 ) + " TO THROW!", true, 0x20000, 0 );
        }
        // Revert back to the main state
        changeState( 0 );
      }
    }
    else // If the player has checked out
      if (turnPhase == 1 && elapsedTime > pauseDuration)
        // Leave the turn state
        changeState( 5 );
  }
  
  // Computes the suggested target for the next dart
  public final void computeSuggestion()
  {
    // Find the index of the checkout and if we can finish
    int index = findCheckoutIndex();
    // A bull first dart always gets multiplier 1 here. The fallback branch below uses 0 for bulls.
    if (index != -1)
    {
      // If the dart is a bull
      if (DartsMatch.dartScores[ 0 ][ index ] == 25
          || DartsMatch.dartScores[ 0 ][ index ] == 50)
      {
        // Set the suggested score to the bull
        suggestValue = DartsMatch.dartScores[ 0 ][ index ];
        // Set the suggested multiplier to a single
        suggestMultiplier = 1;
      }
      else
      {
        // Detect if the current dart is the last one in the checkout and set the
        // multiplier based on if that's the case, passing that to the multiplier function
        boolean lastDart = DartsMatch.dartCounts[ index ] == 1;
        // Only a one-dart checkout counts as the finishing dart. The value becomes score /
        // multiplier, so 57 gives T19.
        suggestMultiplier = getMultiplier( DartsMatch.dartScores[ 0 ][ index ], lastDart );
        
        // Set the suggested score to a dividend of the throw
        suggestValue = DartsMatch.dartScores[ 0 ][ index ] / suggestMultiplier;
      }
    }
    else
    {
      // Reached with no checkout in the table. The branches run in order: above 61 gives T20, 50
      // gives the bull, an even value up to 40 gives half as a double (32 gives D16), and 27 gives
      // the outer bull, leaving 2.
      int pointsRemaining = remaining[ currentPlayer ] - turnScore;
      
      // If more than 61 points remain
      if (pointsRemaining > 61)
      {
        // Offer a T20
        suggestMultiplier = 3;
        suggestValue = 20;
      }
      else
        // Offer the bull if the remaining score is 50
        if (pointsRemaining == 50)
        {
          // It's the bull
          suggestValue = 50;
          suggestMultiplier = 0;
        }
        else
          // Else, if the remaining score is even and less than or equal to 40
          if ((pointsRemaining & 1) == 0 && pointsRemaining <= 40)
          {
            // Offer a dividend of the score to hit a double
            suggestMultiplier = 2;
            suggestValue = pointsRemaining >> 1;
          }
          else
            // Else if the outer bull would leave 2
            if (pointsRemaining - 2 == 25)
            {
              // Offer the outer bull
              suggestValue = 25;
              suggestMultiplier = 0;
            }
            else
            {
              // Only odd values up to 61, or even 42 to 60, get here. So result = (points - 2) / 3
              // is at most 19 and always a valid triple.
              int result, output;
              
              // Count how many times 3 fits into the score-2
              for (result = 0; (result + 1) * 3 <= pointsRemaining - 2; result++)
                ; // Do nothing
              
              // If the result is greater than 0 and the remainder of this division would be even
              if (result > 0 && ((pointsRemaining - 2) - (result * 3) & 1) == 0)
              {
                // Set the multiplier to 3 (since triplets will be multiplied by 3) and the value
                // to the result
                suggestMultiplier = 3;
                // The triple leaves an even score. 59 gives T19 leaving 2; 58 gives T18 leaving 4.
                suggestValue = result;
              }
              else // Else if the result is greater than a single
                if (result > 1)
                {
                  // Set the result to 1 fewer and set the multiplier to 3
                  suggestValue = result - 1;
                  // One fewer triple makes the leave even. 57 gives T17 leaving 6; 42 gives T12
                  // leaving 6.
                  suggestMultiplier = 3;
                }
                else // If there are no other options
                  {
                    // Count how many times 2 fits into the score-2
                    for (result = 0; (result + 1) * 2 <= pointsRemaining - 2; result++)
                      ; // Do nothing
                    
                    // If the result is greater than 0 and it's remainder would be even
                    if (result > 0 && ((pointsRemaining - 2) - (result * 2) & 1) == 0)
                    {
                      // Set the suggested value and multiplier to the division's result
                      suggestValue = result;
                      suggestMultiplier = 2;
                    }
                    else // If there's no possible way to remove an even number of points
                    {
                      // Use the score-2 itself, never below 0
                      for (output = 0; output + 1 <= pointsRemaining - 2; output++)
                        ; // Do nothing
                      
                      // Set the suggested value to the output and multplier to a single
                      suggestValue = output;
                      // The leave aims at 2. 3 gives S1; 1 gives S0, since the count loop never
                      // runs.
                      suggestMultiplier = 1;
                    }
                  }
            }
    }
  }
  
  // Returns the index of the first player with 0 points left
  public final int findFinishedPlayer()
  {
    int i;
    
    // Iterate over all players
    for (i = 0; i < numPlayers; i++)
      // If the current player has no points remaining
      if (remaining[ i ] == 0)
        // Return the player's ID
        return i;
    // -1 when nobody has reached 0.
    return -1;
  }
  
  // Sets the active player based on the given ID
  public final void setActivePlayer( int playerID )
  {
    // Afterwards findFinishedPlayer returns playerID if it is in range. An out-of-range ID resets
    // everyone to 501.
    int i;
    
    // Iterate over every player
    for (i = 0; i < numPlayers; i++)
      // If the current player isn't the player we're looking for
      if (i != playerID)
        // Reset the current player's score
        remaining[ i ] = 501;
      else
        // Set the current player's score to 0; meaning they finished
        remaining[ i ] = 0;
  }
  
  // Draws the scoreboard onto the given graphics object
  public final void drawScoreboard( Graphics g )
  {
    // lowerY centres the label font in a row and may be negative if the font is taller. Its
    // absolute value times 3 is the horizontal gap used throughout.
    String text = "Legs";
    
    // Vertical padding of the label font inside a row
    int lowerY = (DartsMatch.scoreLeftFill.frameHeight( 0 ) - Fonts.labelFont.height()) / 2;
    
    // Horizontal padding derived from the vertical padding
    int extrasX = FixedMath.abs( lowerY ) * 3;
    // Calculate the middle Y position for where the indicator is drawn
    int indicatorY = (DartsMatch.scoreLeftFill.frameHeight( 0 ) - 3) / 2;
    
    // Width of the name column, sized to fit a sample name
    int nameWidth = extrasX * 3 + Fonts.labelFont.stringWidth( "Brnvld" ) + 3;
    
    // Calculate the width of the panel
    short portraitWidth = DartsMatch.scorePartition.frameWidth( 0 );
    short leftPart = Fonts.labelFont.stringWidth( text );
    short rightPart = Fonts.labelFont.stringWidth( "501" );
    // Three gaps: before the legs column, between the columns and after the score. "Legs" and
    // "501" set the column widths so three-digit scores fit.
    int scoreWidth = extrasX * 3 + leftPart + rightPart;
    int width = nameWidth + portraitWidth + scoreWidth;
    
    // Cache top-left coordinates of where to draw the panel
    int objX = (Display.screenWidth - width);
    // The panel is right-aligned to the screen and starts at the top of the bar.
    int objY = DartsMatch.barRect.y;
    
    // Draw the header
    DartsMatch.drawTiledSprite( g, DartsMatch.scoreHeader, 0, objX, objY, width,
        DartsMatch.scoreHeader.frameHeight( 0 ), 0 );
    
    // Draw the label
    Fonts.labelFont.drawString( g, text, objX + nameWidth + portraitWidth + extrasX,
        objY
            + ((DartsMatch.scoreHeader.frameHeight( 0 ) - Fonts.labelFont.height()) / 2),
        BaseGame.textAnchor );
    
    // Add the top bar's height to the last height
    objY += DartsMatch.scoreHeader.frameHeight( 0 );
    
    // Iterate over all the players
    for (int i = 0; i < numPlayers; i++)
    {
      // Draw the left part of the scoreboard
      DartsMatch.drawTiledSprite( g, DartsMatch.scoreLeftFill, 0, objX, objY, nameWidth,
          DartsMatch.scoreLeftFill.frameHeight( 0 ), 0x9C9C9C );
      
      // Draw the player's name
      Fonts.labelFont.drawString( g, DartsMatch.shortNames[ DartsMatch.playerIndices[ i ] ],
          objX + extrasX, objY + lowerY, BaseGame.textAnchor );

      // Draw the scoreboard partition
      DartsMatch.drawTiledSprite( g, DartsMatch.scorePartition, 0, objX + nameWidth,
          objY, portraitWidth, DartsMatch.scorePartition.frameHeight( 0 ), 0 );
      
      // Draw the right part of the scoreboard
      DartsMatch.drawTiledSprite( g, DartsMatch.scoreRightFill, 0, objX + nameWidth
          + portraitWidth, objY, scoreWidth,
          DartsMatch.scoreRightFill.frameHeight( 0 ), 0x29376A );
      
      // Create a string from the current player's legs
      String stringSets = "" + DartsMatch.setWins[ i ];
      // Draw the player's legs
      Fonts.labelFont.drawString( g, stringSets, objX
          + nameWidth
          + portraitWidth + extrasX + (leftPart - Fonts.labelFont.stringWidth( stringSets )) / 2,
          objY + lowerY, BaseGame.textAnchor );
      
      // Create a string from the remaining points
      String remainingPoints = mode != 5 ? "" + remaining[ i ] : "0";
      // Draw the remaining points
      Fonts.labelFont.drawString( g, remainingPoints, objX
          + nameWidth
          + portraitWidth + extrasX * 2 + leftPart + (rightPart
          - Fonts.labelFont.stringWidth( remainingPoints )) / 2,
          objY + lowerY, BaseGame.textAnchor );
      
      // If this player's the active player
      if (currentPlayer == i)
      {
        // Draw a cursor next to their name
        int drawX = objX + nameWidth - (extrasX + 3), drawY = objY + indicatorY;
        // A 3x3 marker inside the name column's right edge, leaving extrasX of space.
        g.setColor( 0xFFFFFF );
        g.fillRect( drawX, drawY, 3, 3 );
        g.setColor( 0x000000 );
        // MIDP drawRect covers width+1 by height+1, so the outline spans 4x4 pixels around the
        // fill.
        g.drawRect( drawX, drawY, 3, 3 );
      }
      
      // Move 1 scoreboard entry lower
      objY += DartsMatch.scoreLeftFill.frameHeight( 0 );
    }
    
    // Unless in state 5, draw the turn score
    if (mode != 5)
    {
      // Calculate the X and Y coordinates for where to draw the score
      int turnX = (objX - Fonts.scoreFont.stringWidth( "" + turnScore )) >> 1;
      // The turn score is centred in the space left of the panel (0 to objX) and vertically within
      // the bar.
      int turnY = (DartsMatch.barRect.height - Fonts.scoreFont.height()) >> 1;
      
      // Draw the current score as a header
      Fonts.scoreFont.drawString( g, "" + turnScore, turnX, DartsMatch.barRect.y + turnY,
          BaseGame.textAnchor );
    }
  }
  
  // Write the state of the game to restore in the future
  public final void saveState( DataOutputStream stream )
      throws IOException
  {
    super.saveState( stream );
    
    // Written after the base state and read back in the same order. numPlayers must match between
    // save and load for the stream to line up.
    stream.writeInt( turnScore );
    for (int i = 0; i < numPlayers; ++i)
      stream.writeInt( visitCounts[ i ] );
  }
  
  // Load the state and update the gamestate variables based on that
  public final void loadState( DataInputStream stream )
      throws IOException
  {
    super.loadState( stream );
    
    turnScore = stream.readInt();
    for (int i = 0; i < numPlayers; ++i)
      visitCounts[ i ] = stream.readInt();
  }
}
