package com.dorbeno.j2me.engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A row of cards: a seat's hole cards or the board (Game.pot). Written from its callers in Game,
 * GameController and PokerGame; no part holds the class. evaluate scores the best five of the
 * hand's cards together with the board cards; rank is the category that Game.getRankName names
 * (0 high card .. 8 straight flush, 9 royal flush).
 */
public final class Hand {

    public Vector cards;
    private int capacity;
    public byte status;
    public int dealt;
    public byte selectedCard = -2;
    public int holdTimer;
    public int rank;
    public int points;
    public String description;
    /** The score of the cards counted by the last addCards, higher is stronger. */
    public long width;
    private boolean visible = true;

    public Hand(int capacity) {
        this(new Card[0], capacity);
    }

    /** A row that starts with empty slots (cards of rank -1), as the board does. */
    public Hand(Card[] slots, int capacity) {
        this.capacity = capacity;
        cards = new Vector(capacity);
        for (int i = 0; i < slots.length; i++) {
            cards.addElement(slots[i]);
        }
    }

    public final Card getCard(int i) {
        return (Card) cards.elementAt(i);
    }

    public final void addCard(Card card) {
        if (cards.size() < capacity) {
            cards.addElement(card);
        }
    }

    /** Fills the empty slot at index, or inserts the card there. */
    public final void insertCard(int index, Card card) {
        if (index < cards.size() && getCard(index).rank < 0) {
            cards.setElementAt(card, index);
            return;
        }
        if (index > cards.size()) {
            index = cards.size();
        }
        cards.insertElementAt(card, index);
    }

    /** The cards dealt, without the empty slots. */
    public final Card[] getCards() {
        int n = 0;
        for (int i = 0; i < cards.size(); i++) if (getCard(i).rank >= 0) n++;
        Card[] result = new Card[n];
        n = 0;
        for (int i = 0; i < cards.size(); i++) if (getCard(i).rank >= 0) result[n++] = getCard(i);
        return result;
    }

    /** Clears the selection marks of the cards. */
    public final void clear() {
        for (int i = 0; i < cards.size(); i++) {
            getCard(i).selected = false;
            getCard(i).highlighted = false;
        }
    }

    public final void reset() {
        cards.removeAllElements();
        status = 0;
        dealt = 0;
        selectedCard = -2;
        holdTimer = 0;
        rank = 0;
        points = 0;
        description = null;
        width = 0;
        visible = true;
    }

    public final void hide(int index) {
        if (index < cards.size()) {
            getCard(index).faceUp = 0;
        }
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setStatus(int status) {
        this.status = (byte) status;
    }

    public final void discard(int index) {
        if (index >= 0 && index < cards.size()) {
            cards.removeElementAt(index);
        }
    }

    /** Sorts the cards from the highest rank down. */
    public final void arrange() {
        for (int i = 1; i < cards.size(); i++) {
            for (int j = i; j > 0 && getCard(j - 1).suit < getCard(j).suit; j--) {
                Object c = cards.elementAt(j);
                cards.setElementAt(cards.elementAt(j - 1), j);
                cards.setElementAt(c, j - 1);
            }
        }
    }

    /** Scores the hand with the board cards; sets rank, points and description. */
    public final void evaluate() {
        Card[] all = withBoard(new Card[0]);
        int score = score(all);
        rank = score >> 20;
        points = rank;
        int high = (score >> 16) & 15;
        description = Card.cardName(high, false, false);
    }

    /**
     * Scores the hand with the given board cards; extra counts the cards still to come, which are
     * not known, so the figure is the strength of what is seen (at least 1).
     */
    public final void addCards(Card[] board, int extra, int unseen, boolean boardOnly) {
        Card[] all = boardOnly ? board : withBoard(board);
        width = all.length == 0 ? 1 : (score(all) >> 12) + 1;
    }

    /** 1 if this hand beats the other, 0 on a tie, -1 if it loses. */
    public final int compareWith(Hand other) {
        int a = score(withBoard(new Card[0]));
        int b = score(other.withBoard(new Card[0]));
        return a > b ? 1 : a == b ? 0 : -1;
    }

    private Card[] withBoard(Card[] board) {
        Vector all = new Vector(7);
        for (int i = 0; i < cards.size(); i++) {
            all.addElement(cards.elementAt(i));
        }
        if (board.length == 0 && Game.pot != null && Game.pot != this) {
            board = Game.pot.getCards();
        }
        for (int i = 0; i < board.length; i++) {
            if (!all.contains(board[i])) {
                all.addElement(board[i]);
            }
        }
        Card[] result = new Card[all.size()];
        all.copyInto(result);
        return result;
    }

    /**
     * Score of the best five cards: category in bits 20 and up, then up to five ranks of four
     * bits each, most important first.
     */
    public static int score(Card[] cs) {
        int[] count = new int[13];
        int[] suitCount = new int[4];
        for (int i = 0; i < cs.length; i++) {
            if (cs[i].rank < 0) continue;
            count[cs[i].suit]++;
            suitCount[cs[i].rank & 3]++;
        }
        int flushSuit = -1;
        for (int s = 0; s < 4; s++) {
            if (suitCount[s] >= 5) flushSuit = s;
        }
        if (flushSuit >= 0) {
            int[] fc = new int[13];
            for (int i = 0; i < cs.length; i++) {
                if (cs[i].rank >= 0 && cs[i].rank == flushSuit) fc[cs[i].suit]++;
            }
            int sf = straightHigh(fc);
            if (sf >= 0) {
                return ((sf == 12 ? 9 : 8) << 20) | (sf << 16);
            }
        }
        int four = -1, three = -1, pair1 = -1, pair2 = -1;
        for (int r = 12; r >= 0; r--) {
            if (count[r] == 4 && four < 0) four = r;
            else if (count[r] == 3 && three < 0) three = r;
            else if (count[r] >= 2) {
                if (pair1 < 0) pair1 = r; else if (pair2 < 0) pair2 = r;
            }
        }
        if (three < 0) {
            for (int r = 12; r >= 0; r--) {
                if (count[r] == 3 && r != three) { three = r; break; }
            }
        }
        if (four >= 0) {
            return (7 << 20) | (four << 16) | (kickers(count, four, -1, 1) << 12);
        }
        if (three >= 0 && pair1 >= 0) {
            return (6 << 20) | (three << 16) | (pair1 << 12);
        }
        if (flushSuit >= 0) {
            int v = 5 << 20, shift = 16, n = 0;
            for (int r = 12; r >= 0 && n < 5; r--) {
                for (int i = 0; i < cs.length && n < 5; i++) {
                    if (cs[i].suit == r && cs[i].rank == flushSuit) { v |= r << shift; shift -= 4; n++; }
                }
            }
            return v;
        }
        int st = straightHigh(count);
        if (st >= 0) {
            return (4 << 20) | (st << 16);
        }
        if (three >= 0) {
            return (3 << 20) | (three << 16) | (kickers(count, three, -1, 2) << 8);
        }
        if (pair1 >= 0 && pair2 >= 0) {
            return (2 << 20) | (pair1 << 16) | (pair2 << 12) | (kickers(count, pair1, pair2, 1) << 8);
        }
        if (pair1 >= 0) {
            return (1 << 20) | (pair1 << 16) | (kickers(count, pair1, -1, 3) << 4);
        }
        return kickers(count, -1, -1, 5);
    }

    private static int kickers(int[] count, int skip1, int skip2, int n) {
        int v = 0;
        for (int r = 12; r >= 0 && n > 0; r--) {
            if (count[r] > 0 && r != skip1 && r != skip2) {
                v = (v << 4) | r;
                n--;
            }
        }
        while (n-- > 0) v <<= 4;
        return v;
    }

    /** Highest card of a five-card straight, the ace also counting low; -1 if none. */
    private static int straightHigh(int[] count) {
        for (int high = 12; high >= 3; high--) {
            boolean run = true;
            for (int k = 0; k < 5 && run; k++) {
                int r = high - k;
                run = count[r < 0 ? 12 : r] > 0;
            }
            if (run) return high;
        }
        return -1;
    }

    public final void draw(Graphics g, int x, int y, boolean faceUp, boolean selectable) {
        if (!visible) return;
        int step = Card.width(false) + 2;
        for (int i = 0; i < cards.size(); i++) {
            Card card = getCard(i);
            card.draw(g, x + i * step, y - (selectable && i == selectedCard ? 4 : 0), faceUp || card.faceUp != 0);
        }
    }
}
