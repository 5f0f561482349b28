/*
 * Builds a 52-card deck in suit-then-rank order, reorders it by moving randomly chosen cards into
 * a new vector, and hands cards out from the front. The count of remaining cards is kept beside
 * the vector and lowered on each draw.
 */
package com.dorbeno.j2me.engine;

import java.util.Random;
import java.util.Vector;

public final class Deck
{
    private Vector cards;
    private int remaining;
    public int cardCount;

    private static Random random = new Random();

    public Deck()
    {
        fillDeck();
        // Set once here; draw does not lower it.
        cardCount = remaining;
    }

    private void fillDeck()
    {
        cards = new Vector(52);
        remaining = 52;

        int suit = 0;
        int rank = 0;

        for (int i = 0; i != remaining; i++)
        {
            Card card = new Card(suit, rank);
            cards.addElement(card);

            rank++;
            // Rank wraps after 12, so the element at index 13 is suit 1, rank 0.
            if (rank > 12)
            {
                rank = 0;
                suit++;
            }
        }
    }

    /**
     * Takes from the front; calling it on an empty deck throws.
     */
    public final Card draw()
    {
        Card card = (Card)cards.elementAt(0);
        cards.removeElementAt(0);
        remaining--;

        return card;
    }

    public final void shuffle()
    {
        Vector shuffled = new Vector(remaining);

        for (int i = 0; i != remaining; i++)
        {
            // Masking the sign bit keeps the index non-negative for every random value.
            int index = (Deck.random.nextInt() & 0x7fffffff) % cards.size();
            Object element = cards.elementAt(index);
            cards.removeElementAt(index);
            shuffled.addElement(element);
        }

        // Draw then takes cards in this shuffled order.
        cards = shuffled;
    }
}
