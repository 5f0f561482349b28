/*
 * Checks how PokerHand ranks seven cards. hand() adds two hole cards, marks five board cards
 * selected and evaluates them together; each test then reads handType and compare() from the
 * results, where compare is positive when the first hand is better, negative when worse and 0 on a
 * tie.
 */
package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The showdown rule the table rests on: PokerHand ranks two hole cards with the five board cards
 * (Card(suit, value), value 0 = two .. 12 = ace), and the better hand wins.
 */
public class HandRankTest {

    /**
     * Each hole pair in handTypesInOrder lifts this board one type; for example, K and 5 pair the
     * board's king, giving type 1.
     */
    static final int[][] BOARD = {{0, 0}, {1, 5}, {2, 9}, {0, 11}, {0, 7}}; // 2 7 J K 9, three spades

    static PokerHand hand(int[][] hole, int[][] board) {
        PokerHand h = new PokerHand(2);
        for (int[] c : hole) {
            h.addCard(new Card(c[0], c[1]));
        }
        Card[] b = new Card[board.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = new Card(board[i][0], board[i][1]);
            b[i].selected = true;
        }
        h.evaluate(b, 0, 0, false);
        return h;
    }

    @Test
    public void handTypesInOrder() {
        int[][][] holes = {
            {{1, 2}, {2, 3}},   // high card
            {{1, 11}, {2, 3}},  // pair of kings
            {{1, 11}, {2, 9}},  // two pair
            {{1, 11}, {2, 11}}, // three kings
            {{1, 8}, {2, 10}},  // straight 9 10 J Q K
            {{0, 2}, {0, 4}},   // flush in spades
        };
        // Holds the previous type's hand, so each step checks compare both ways.
        PokerHand weaker = null;
        for (int type = 0; type < holes.length; type++) {
            PokerHand h = hand(holes[type], BOARD);
            assertEquals(type, h.handType);
            if (weaker != null) {
                assertTrue(h.compare(weaker) > 0);
                assertTrue(weaker.compare(h) < 0);
            }
            weaker = h;
        }
    }

    @Test
    public void kickerAndTie() {
        // Both hands pair the king: K K A J 9 beats K K Q J 9, and the same ranks in other suits
        // tie.
        PokerHand aceKicker = hand(new int[][] {{1, 11}, {2, 12}}, BOARD);
        PokerHand queenKicker = hand(new int[][] {{2, 11}, {3, 10}}, BOARD);
        assertEquals(1, aceKicker.handType);
        assertTrue(aceKicker.compare(queenKicker) > 0);
        PokerHand same = hand(new int[][] {{3, 11}, {1, 12}}, BOARD);
        assertEquals(0, aceKicker.compare(same));
    }

    @Test
    public void straightFlushesInOrder() {
        // A K of spades complete Q J 10 of spades for type 9; below, A 5 with 2 3 4 of spades make
        // type 8, with the ace ordered last.
        PokerHand royal = hand(new int[][] {{0, 12}, {0, 11}}, new int[][] {{0, 10}, {0, 9}, {0, 8}, {1, 0}, {2, 1}});
        assertEquals(9, royal.handType);
        assertEquals("A K Q J 10: the ace leads", 12, royal.hand[0].suit);
        assertEquals(8, royal.hand[4].suit);
        PokerHand wheel = hand(new int[][] {{0, 12}, {0, 3}}, new int[][] {{0, 0}, {0, 1}, {0, 2}, {1, 9}, {2, 10}});
        assertEquals(8, wheel.handType);
        assertEquals("5 4 3 2 A: the ace counts low", 3, wheel.hand[0].suit);
        assertEquals(12, wheel.hand[4].suit);
    }
}
