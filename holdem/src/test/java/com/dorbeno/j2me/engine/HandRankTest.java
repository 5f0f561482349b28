/*
 * Checks the showdown scoring in Hand against poker rules. The cards helper turns two-letter codes
 * into Card objects, and category keeps only the bits of Hand.score above bit 20. Categories run
 * from 9 for the ace-high straight flush down to 0 for high card. The board test fills the static
 * Game.pot, which compareWith and evaluate then read alongside each two-card hand.
 */
package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The showdown rules: categories, the low straight, kickers, ties, hole cards with the board. */
public class HandRankTest {

    /** "AS KH ..." : ranks 2..9 T J Q K A, suits S H D C. */
    static Card[] cards(String s) {
        String[] t = s.split(" ");
        Card[] c = new Card[t.length];
        for (int i = 0; i < t.length; i++) {
            // A letter outside either string makes indexOf return -1, so codes must use the listed
            // characters only.
            c[i] = new Card("SHDC".indexOf(t[i].charAt(1)), "23456789TJQKA".indexOf(t[i].charAt(0))); // as the deck: suit, value
        }
        return c;
    }

    static int category(String s) {
        // For example, a full house scores 6 << 20 plus its tie-break bits, and shifting right by
        // 20 leaves 6.
        return Hand.score(cards(s)) >> 20;
    }

    @Test
    public void categories() {
        assertEquals(9, category("AS KS QS JS TS 2H 3D"));
        assertEquals(8, category("9H 8H 7H 6H 5H AS AD"));
        assertEquals(7, category("7S 7H 7D 7C 2S"));
        assertEquals(6, category("7S 7H 7D 2C 2S 2D"));
        assertEquals(5, category("2H 9H JH 4H KH"));
        // Ace, 2, 3, 4, 5 must count as a straight (category 4), so the ace plays low here.
        assertEquals(4, category("AS 2H 3D 4C 5S"));
        assertEquals(3, category("QS QH QD 4C 9S"));
        assertEquals(2, category("QS QH 4D 4C 9S"));
        assertEquals(1, category("QS QH 4D 5C 9S"));
        assertEquals(0, category("QS 2H 4D 5C 9S"));
    }

    @Test
    public void kickersAndTies() {
        assertTrue(Hand.score(cards("AS AH KD 5C 2S")) > Hand.score(cards("AD AC QD 5S 2H")));
        // A six-high straight must outrank the ace-low one, so that ace scores as a one.
        assertTrue(Hand.score(cards("6S 2H 3D 4C 5S")) > Hand.score(cards("AS 2H 3D 4C 5S")));
        // Same ranks in different suits must give equal scores, which is a split pot.
        assertEquals(Hand.score(cards("AS KH 9D 5C 2S")), Hand.score(cards("AD KC 9S 5H 2D")));
    }

    @Test
    public void holeCardsWithTheBoard() {
        // compareWith reads the board from this static field, so it is set before any hands are
        // compared.
        Game.pot = new Hand(5);
        Card[] board = cards("KS KH 7D 4C 2S");
        for (int i = 0; i < board.length; i++) {
            Game.pot.addCard(board[i]);
        }
        Hand a = new Hand(2), b = new Hand(2), c = new Hand(2);
        a.addCard(cards("KD 3H")[0]);
        a.addCard(cards("KD 3H")[1]);
        b.addCard(cards("AS AH")[0]);
        b.addCard(cards("AS AH")[1]);
        c.addCard(cards("AD AC")[0]);
        c.addCard(cards("AD AC")[1]);
        // KD with the board's two kings makes three kings, while AS AH with that pair is only two
        // pair.
        assertEquals(1, a.compareWith(b)); // three kings beat two pair
        assertEquals(-1, b.compareWith(a));
        assertEquals(0, b.compareWith(c)); // the same two pair splits
        a.evaluate();
        assertEquals(3, a.rank);
    }
}
