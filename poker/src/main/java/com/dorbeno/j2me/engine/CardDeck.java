package com.dorbeno.j2me.engine;

import java.util.Random;
import java.util.Vector;

/**
 * Implements a pack of cards
 * 
 */
public final class CardDeck
{
    // vector of cards left in the stack
    public Vector cards;

    // number of cards remaining in deck
    private int remaining;

    // count of cards in the deck when deck is created
    public int initialCount;

    // pseudo-random number generator instance
    private static Random random = new Random();


    public CardDeck( int type )
    {   // if reduced deck requested (ranks 8 to 12 only)...
        if( type == 1 )
        {   // populate with reduced range of cards
            fillReduced();
        }
        else
        {   // populate with full range of cards
            fillFull();
        }

        // Records the starting size, 52 or 20; any type other than 1 gives the full deck.
        initialCount = remaining;
    }


    private void fillFull()
    {   // populate the 52 card deck
        cards = new Vector( 52 );
        // The capacity of 52 sets the card count, so the loop below builds 4 suits of ranks 0 to
        // 12.
        remaining = cards.capacity();

        int suit = 0, rank = 0;

        // add all cards to vector
        for ( int i = 0; i != remaining; i++)
        {   // create a new card with values held in suit and rank
            Card card = new Card( suit, rank );

            // add card to vector
            cards.addElement( card );

            // increment card rank
            rank++;
            // After rank 12 the suit advances, e.g. the 14th card is suit 1, rank 0.
            if( rank > 12 )
            {   // if all cards in the suit have been added, reset
                rank = 0;
                suit++;
            }
        }
    }


    private void fillReduced()
    {   // populate the 20 card deck
        // Four suits of five ranks (8 to 12) give 20 cards.
        remaining = 20;
        cards = new Vector( remaining );

        // add all cards to vector
        for ( int s = 0; s <= 3; s++ )
        {   // add ranks 8 to 12 (reduced deck)
            for ( int r = 8; r <= 12; r++ )
            {   // add card to vector
                cards.addElement( new Card(s, r) );
            }
        }
    }


    /**
     * Takes from index 0; an empty deck throws rather than returning null.
     */
    public final Card draw()
    {   // get the top card on the deck
        Card card = (Card) cards.elementAt( 0 );
        cards.removeElementAt( 0 );

        // reduce number of the cards in the deck
        remaining--;

        // return the drawn card
        return card;
    }


    public final void remove( Card card )
    {   // try to find the desired card in the deck
        int loc = -1;
        // Searches only the first remaining entries, so remaining must match the vector size.
        for( int i = 0; i != remaining; i++ )
        {   // current card being tested
            Card testCard = (Card) cards.elementAt( i );

            // if the test card matches the card to find
            if( testCard.matches(card) )
            {   // stop looking and store the location
                loc = i;
                break;
            }
        }
        
        // if card is not in the deck
        if( loc == -1 )
            return;

        // remove card from the deck
        cards.removeElementAt( loc );

        // reduce number of cards in the deck
        remaining--;
    }


    public final void shuffle()
    {   // list of re-ordered cards
        Vector vectCards = new Vector( remaining );
        int location;
        Object card;

        for ( int i = 0; i != remaining; i++ )
        {   // get a pseudo-random card from deck
            // Each pass picks from the shrinking deck, so every card moves exactly once.
            location = Math.abs( random.nextInt() % cards.size() );
            card = cards.elementAt( location );

            // and remove that card from the current deck
            cards.removeElementAt( location );

            // and add the card to re-ordered vector
            vectCards.addElement( card );
        }
        
        // use re-ordered vector as the new deck
        cards = vectCards;
    }
}
