/*
 * Holds a player's cards and scores them with board cards as a five-card hand, for either a high
 * or a low ranking. The score also weighs the chance of completing stronger hands from cards still
 * to come. evaluate sorts every card into sortedCards and walks candidate hands from weakest to
 * strongest, keeping the last complete one. For each candidate it asks probability, which calls
 * matchGroups to count the cards the candidate lacks under two budgets: cards whose selected flag
 * is clear, and selected cards up to a per-round limit. A complete candidate goes to chooseHolds,
 * which reads the counts matchGroups left in static fields and must therefore follow it at once.
 * setLowMode picks which of two result sets hand, handType and description point at, and compare,
 * write, read and draw then work from those results and the cards vector.
 */
package com.dorbeno.j2me.engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PokerHand {
    /**
     * Leaves cards null and cardCount at 0, so anything that reads the vector needs it set first,
     * as read does; checkHand allocates the result arrays and selects high mode.
     */
    public PokerHand() {
        this.checkHand();
    }
    
    /**
     * The source must have been evaluated, since its sortedCards, hand, highHand and lowHand are
     * read without null checks. cards is the same Vector object, so a card added or removed
     * through either hand shows in both. The arrays are new but hold the same Card objects, so
     * flags and marks set on a card through one hand are seen by the other. hand becomes its own
     * array, apart from the copied highHand and lowHand, until setLowMode points it back at one of
     * them. The per-instance scratch arrays are not copied and are allocated on first use.
     */
    public PokerHand(final PokerHand hand) {
        this.cards = hand.cards;
        this.cardCount = hand.cardCount;
        this.sortedCards = new Card[hand.sortedCards.length];
        System.arraycopy(hand.sortedCards, 0, this.sortedCards, 0, this.sortedCards.length);
        this.score = hand.score;
        this.primaryRank = hand.primaryRank;
        this.secondaryRank = hand.secondaryRank;
        this.highlightIndex = hand.highlightIndex;
        this.highlightOffset = hand.highlightOffset;
        this.hand = new Card[hand.hand.length];
        System.arraycopy(hand.hand, 0, this.hand, 0, this.hand.length);
        this.handSize = hand.handSize;
        this.highHand = new Card[hand.highHand.length];
        System.arraycopy(hand.highHand, 0, this.highHand, 0, this.highHand.length);
        this.highHandSize = hand.highHandSize;
        this.lowHand = new Card[hand.lowHand.length];
        System.arraycopy(hand.lowHand, 0, this.lowHand, 0, this.lowHand.length);
        this.lowHandSize = hand.lowHandSize;
        this.handType = hand.handType;
        this.highHandType = hand.highHandType;
        this.lowHandType = hand.lowHandType;
        this.description = hand.description;
        this.highDescription = hand.highDescription;
        this.lowDescription = hand.lowDescription;
        this.lowMode = hand.lowMode;
    }
    
    /**
     * Starts with no cards and room for capacity of them before the vector grows.
     */
    public PokerHand(final int capacity) {
        this.cardCount = 0;
        this.cards = new Vector(capacity);
        this.checkHand();
    }
    
    /**
     * size is not used; the vector grows past 5 as needed.
     */
    public PokerHand(final Card[] dealt, final int size) {
        // cardCount is taken from dealt.length, and each dealt card is added in order.
        this.cardCount = dealt.length;
        this.cards = new Vector(5);
        for (int i = 0; i != this.cardCount; ++i) {
            this.cards.addElement(dealt[i]);
        }
        this.checkHand();
    }
    
    /**
     * Resets the result fields and allocates fresh five-slot highHand and lowHand arrays.
     * setLowMode(false) runs last, so hand ends up as the new highHand, and handType, handSize and
     * description take the high-side values, which on a new instance are 0, 0 and null.
     */
    private void checkHand() {
        this.handType = -1;
        this.primaryRank = -1;
        this.secondaryRank = -1;
        this.highHand = new Card[5];
        this.lowHand = new Card[5];
        this.highlightIndex = -1;
        this.setLowMode(false);
    }
    
    /**
     * Needs evaluate to have run, since it walks sortedCards. Each sorted card is compared by
     * identity with the five hand slots: one found there gets colorIndex 0 and any other gets 1.
     * Board cards in sortedCards are marked as well, because they are the same Card objects the
     * caller passed to evaluate.
     */
    public final void updateSelection() {
        for (int i = 0; i < this.sortedCards.length; ++i) {
            int inHand = 0;
            for (int j = 0; j < 5; ++j) {
                if (this.sortedCards[i] == this.hand[j]) {
                    inHand = 1;
                    break;
                }
            }
            if (inHand != 0) {
                this.sortedCards[i].colorIndex = 0;
            }
            else {
                this.sortedCards[i].colorIndex = 1;
            }
        }
    }
    
    /**
     * Hand cards with colorIndex 0 take mark, cut to a byte; any other value becomes 4.
     */
    public final void setHoldMarks(final int mark) {
        for (int i = 0; i < 5; ++i) {
            // A result with fewer than five cards leaves the later slots null, and those are
            // skipped.
            if (this.hand[i] != null) {
                if (this.hand[i].colorIndex != 0) {
                    this.hand[i].colorIndex = 4;
                }
                else {
                    this.hand[i].colorIndex = (byte)mark;
                }
            }
        }
    }
    
    /**
     * Resets colorIndex to 0 on every card in the vector and on the non-null cards of both result
     * arrays, which can include board cards that were picked into a result.
     */
    public final void clearMarks() {
        for (int i = 0; i < this.cardCount; ++i) {
            this.getCard(i).colorIndex = 0;
        }
        for (int i = 0; i < 5; ++i) {
            if (this.highHand[i] != null) {
                this.highHand[i].colorIndex = 0;
            }
        }
        for (int j = 0; j < 5; ++j) {
            if (this.lowHand[j] != null) {
                this.lowHand[j].colorIndex = 0;
            }
        }
    }
    
    /**
     * Sets the loaded flag that draw and getSelected test. In rounds 0, 1, 3, 5 and 6 every card
     * in the vector is marked. In any other round only those of the first handSize result cards
     * whose selected flag is clear are marked, which needs a prior evaluate to have filled those
     * slots. Flags already set are left on; deselectAll clears them.
     */
    public final void markDrawable() {
        switch (GameState.round) {
            default: {
                for (int i = 0; i < this.handSize; ++i) {
                    if (!this.hand[i].selected) {
                        this.hand[i].loaded = true;
                    }
                }
                break;
            }
            case 0:
            case 1:
            case 5:
            case 6: {
                for (int j = 0; j < this.cardCount; ++j) {
                    this.getCard(j).loaded = true;
                }
                break;
            }
            case 3: {
                for (int k = 0; k < this.cardCount; ++k) {
                    this.getCard(k).loaded = true;
                }
                break;
            }
        }
    }
    
    /**
     * Clears the loaded flag, not the selected flag, on every card in the vector, so a later draw
     * without drawAll shows none of them.
     */
    public final void deselectAll() {
        for (int i = 0; i < this.cardCount; ++i) {
            this.getCard(i).loaded = false;
        }
    }
    
    /**
     * Scores this hand's cards plus board and sets hand, handType, primaryRank, secondaryRank,
     * score and description for the mode chosen by setLowMode. cardsToCome counts the cards still
     * to come and poolSize the pool they come from. Uses static scratch state shared by every
     * PokerHand, so two evaluations must not interleave.
     */
    public final void evaluate(final Card[] board, final int cardsToCome, final int poolSize, final boolean loadedOnly) {
        // Level 0 and level 1 both use the first entry; e.g. level 2 gives stepWeight 9 and
        // stepBase 302. These go into static fields that every category below reads.
        if (GameState.level == 0) {
            PokerHand.stepWeight = PokerHand.handSizes[0];
            PokerHand.stepBase = PokerHand.handBases[0];
        }
        else {
            PokerHand.stepWeight = PokerHand.handSizes[GameState.level - 1];
            PokerHand.stepBase = PokerHand.handBases[GameState.level - 1];
        }
        this.score = 0L;
        int droppedWeight = 0;
        int cardCount = this.cardCount;
        // With loadedOnly, cardCount becomes the number of loaded cards and the first that many
        // vector elements are used, as getSelected also does.
        if (loadedOnly) {
            cardCount = 0;
            for (int i = 0; i < this.cardCount; ++i) {
                if (((Card)this.cards.elementAt(i)).loaded) {
                    ++cardCount;
                }
            }
        }
        // The flag arrays are sized by the count before low filtering, which is never less than
        // the sortedCards length that chooseHolds indexes them by.
        int cardTotal = cardCount + board.length;
        PokerHand.holdFlags = new boolean[cardTotal];
        PokerHand.keepFlags = new boolean[cardTotal];
        this.handSize = 0;
        if (this.lowMode) {
            // Low mode keeps only aces and ranks up to 6; aces are sorted below all other ranks
            final Card[] lowCards = new Card[cardTotal];
            int lowCount = 0;
            for (int j = 0; j < cardCount; ++j) {
                final Card card = (Card)this.cards.elementAt(j);
                if (card.suit == 12 || card.suit <= 6) {
                    if (card.suit == 12) {
                        card.suit = -1;
                    }
                    lowCards[lowCount++] = card;
                }
            }
            for (int k = 0; k < board.length; ++k) {
                final Card card = board[k];
                if (card.suit == 12 || card.suit <= 6) {
                    if (card.suit == 12) {
                        card.suit = -1;
                    }
                    lowCards[lowCount++] = card;
                }
            }
            // Eight per card the low filter dropped; e.g. seven cards with two valued above 6 give
            // 16.
            droppedWeight = cardTotal - lowCount << 3;
            cardTotal = lowCount;
            this.sortedCards = new Card[cardTotal];
            for (int l = 0; l < cardTotal; ++l) {
                this.sortedCards[l] = lowCards[l];
            }
        }
        else {
            this.sortedCards = new Card[cardTotal];
            for (int i = 0; i < cardCount; ++i) {
                this.sortedCards[i] = (Card)this.cards.elementAt(i);
            }
            for (int i = 0; i < board.length; ++i) {
                this.sortedCards[i + cardCount] = board[i];
            }
        }
        // Bubble sort by suit field, largest first. The strict comparison never swaps equal
        // values, so cards of one value keep their vector-then-board order, which decides which of
        // them chooseHolds picks.
        for (int pass = 0; pass < this.sortedCards.length; ++pass) {
            for (int i = 0; i < this.sortedCards.length - 1; ++i) {
                if (this.sortedCards[i].suit < this.sortedCards[i + 1].suit) {
                    final Card swap = this.sortedCards[i];
                    this.sortedCards[i] = this.sortedCards[i + 1];
                    this.sortedCards[i + 1] = swap;
                }
            }
        }
        // The -1 was written into the caller's own Card objects, so every one is set back to 12
        // here; those cards now sit at the end of sortedCards.
        if (this.lowMode) {
            for (int i = 0; i < this.sortedCards.length; ++i) {
                if (this.sortedCards[i].suit == -1) {
                    this.sortedCards[i].suit = 12;
                }
            }
        }
        // Both arrays are allocated once per instance and zeroed on each call before counting.
        if (this.rankCounts == null) {
            this.rankCounts = new int[13];
        }
        for (int i = 0; i < 13; ++i) {
            this.rankCounts[i] = 0;
        }
        if (this.suitCounts == null) {
            this.suitCounts = new int[13];
        }
        for (int i = 0; i < 13; ++i) {
            this.suitCounts[i] = 0;
        }
        // The first pass counts by suit field, with rankCounts taking cards whose selected flag is
        // clear and suitCounts the selected ones. rankLeft then holds 4 minus all cards seen of
        // each value; e.g. two cards of value 5 leave rankLeft[5]=2.
        this.countRanks(this.rankCounts, this.suitCounts, false, false, -1);
        for (int i = 0; i < 13; ++i) {
            PokerHand.rankLeft[i] = (byte)(4 - this.rankCounts[i] - this.suitCounts[i]);
        }
        // The second pass clears entries 0..3 and counts by rank field, so suitLeft[i] is 13 minus
        // the cards whose rank field is i. Both tables are static and read later by probability.
        this.countRanks(this.rankCounts, this.suitCounts, true, true, -1);
        for (int i = 0; i < 4; ++i) {
            PokerHand.suitLeft[i] = (byte)(13 - this.rankCounts[i] - this.suitCounts[i]);
        }
        long strength = 0L;
        // drawOrders = poolSize*(poolSize-1)*...*(poolSize-cardsToCome+1), the ordered ways to draw
        // cardsToCome cards from poolSize; e.g. 2 from 47 gives 2162. With cardsToCome=0 it is 1.
        int poolLeft = poolSize;
        int drawOrders = 1;
        for (int i = 0; i != cardsToCome; ++i) {
            drawOrders *= poolLeft;
            --poolLeft;
        }
        int madeRunOrFlush = 0;
        int flushPossible = 0;
        int chance;
        int straightPossible = 0;
        // Categories run from weakest to strongest, so a later complete category overwrites the
        // earlier result. strength rises with every candidate, so it acts as an ordinal. A complete
        // candidate resets score to strength*32, dropping earlier chances. Each incomplete candidate
        // after it adds strength times its chance out of 32.
        final int[] categories = this.lowMode ? PokerHand.zeroOnly : PokerHand.rankOrder;
        // Low mode runs only category 0 and starts from type 10, which stays if no five-card low
        // is found.
        if (this.lowMode) {
            this.handType = 10;
        }
        for (int categoryIndex = 0; categoryIndex < categories.length; ++categoryIndex) {
            final int category = categories[categoryIndex];
            byte secondRank = 0;
            byte mainRank = 0;
            // The slot arrays are static and shared across categories, so every slot is zeroed
            // before a category sets the ones it uses; otherwise the previous category's counts
            // would carry in.
            for (int i = 0; i != 6; ++i) {
                PokerHand.slotRanks[i] = 0;
                PokerHand.slotCounts[i] = 0;
            }
            if (category == 0) {
                if (this.lowMode) {
                    // distinct collects each value once, scanning from the end of sortedCards.
                    // Since 12 sits last there, it comes first in distinct when present and the
                    // rest follow in rising order; e.g. sorted 6,5,3,2,0,12 gives 12,0,2,3,5,6.
                    final int[] seen = new int[13];
                    final int[] distinct = new int[this.sortedCards.length];
                    int distinctCount = 0;
                    for (int i = this.sortedCards.length - 1; i >= 0; --i) {
                        final byte suit;
                        if (seen[suit = this.sortedCards[i].suit] == 0) {
                            ++seen[suit];
                            distinct[distinctCount++] = suit;
                        }
                    }
                    final byte[] picked = new byte[5];
                    int shortTotal = 5;
                    // Try every combination of five distinct ranks until one can be completed
                Label_0605:
                    for (int mask = 31; mask < 1 << distinctCount; ++mask) {
                        // Masks are tried in rising numeric order, so among five-bit masks the one
                        // whose highest set index is smallest comes first, then the one with the
                        // smallest next-highest index, and so on. The first mask that completes
                        // therefore uses the lowest five values available, with 12 counted lowest.
                        // Fewer than five distinct values gives no mask at all, and shortTotal
                        // stays 5.
                        int bits = 0;
                        for (int i = 0; i < distinctCount; ++i) {
                            if ((mask & 1 << i) != 0x0) {
                                ++bits;
                            }
                        }
                        // Only masks with exactly five bits set fill the five value slots, one
                        // card each.
                        if (bits == 5) {
                            for (int i = 0, slot = 0; i < distinctCount; ++i) {
                                if ((mask & 1 << i) != 0x0) {
                                    picked[slot] = (byte)distinct[i];
                                    PokerHand.slotCounts[slot + 0] = 1;
                                    PokerHand.slotRanks[slot + 0] = picked[slot];
                                    ++slot;
                                }
                            }
                            final byte[] shortfall = new byte[6];
                            if ((shortTotal = this.matchGroups(PokerHand.slotCounts, PokerHand.slotRanks, shortfall, false)) == 0) {
                                break Label_0605;
                            }
                        }
                    }
                    if (shortTotal == 0) {
                        this.chooseHolds(PokerHand.slotCounts, PokerHand.slotRanks);
                        // strength is still 0 here. picked[4] is the highest value picked other than
                        // 12, and a lower one scores higher; e.g. 4 at stepWeight 5 gives 8*5=40
                        // and a score of 1280.
                        strength += (12 - picked[4]) * PokerHand.stepWeight;
                        this.score = strength << 5;
                        this.handType = 0;
                        this.primaryRank = PokerHand.slotRanks[4];
                        this.secondaryRank = -1;
                    }
                    else {
                        // strength is still 0 in this branch, so a failed low adds nothing to
                        // score.
                        this.score += strength * (32 - droppedWeight);
                    }
                }
                else {
                    PokerHand.slotCounts[0] = 1;
                    byte highCard = 12;
                    // Scans down from 12 for the highest value one card can supply. If none is
                    // found, highCard ends at -1, primaryRank is -1 and no description is built.
                    while (highCard >= 0) {
                        PokerHand.slotRanks[0] = highCard;
                        final byte[] shortfall = new byte[6];
                        if (this.matchGroups(PokerHand.slotCounts, PokerHand.slotRanks, shortfall, false) == 0) {
                            break;
                        }
                        --highCard;
                    }
                    this.chooseHolds(PokerHand.slotCounts, PokerHand.slotRanks);
                    // E.g. highCard=12 at stepWeight 5 adds 65.
                    strength += (this.lowMode ? (12 - highCard + 1) : (highCard + 1)) * PokerHand.stepWeight;
                    this.score = strength << 5;
                    this.handType = 0;
                    this.primaryRank = highCard;
                    this.secondaryRank = -1;
                }
            }
            else if (category == 1) {
                // One candidate per value 0..12, with strength rising by stepWeight after each, so
                // a complete pair of a higher value leaves a larger score. E.g. from a category
                // start of S at stepWeight 5, a complete pair of value 4 sets score to (S+20)*32.
                PokerHand.slotCounts[0] = 2;
                while (mainRank <= 12) {
                    PokerHand.slotRanks[0] = mainRank;
                    // chooseHolds must follow a complete result at once, because it reads the
                    // budgets and group counts that this probability call just left in static
                    // fields.
                    if ((chance = this.probability(PokerHand.slotCounts, PokerHand.slotRanks, cardsToCome, poolSize, drawOrders, false)) == 32) {
                        this.chooseHolds(PokerHand.slotCounts, PokerHand.slotRanks);
                        this.handType = 1;
                        this.primaryRank = mainRank;
                        this.secondaryRank = -1;
                        this.score = strength << 5;
                    }
                    else {
                        this.score += strength * chance;
                    }
                    ++mainRank;
                    strength += PokerHand.stepWeight;
                }
            }
            else if (category == 2) {
                PokerHand.slotCounts[0] = 2;
                PokerHand.slotCounts[1] = 2;
                // mainRank is the higher pair and secondRank the lower. The inner loop stops once
                // secondRank passes mainRank, and the equal step still advances strength, so each
                // mainRank contributes mainRank+1 steps.
                while (mainRank <= 12) {
                    while (secondRank <= 12) {
                        if (secondRank != mainRank) {
                            if (secondRank > mainRank) {
                                break;
                            }
                            PokerHand.slotRanks[0] = mainRank;
                            PokerHand.slotRanks[1] = secondRank;
                            if ((chance = this.probability(PokerHand.slotCounts, PokerHand.slotRanks, cardsToCome, poolSize, drawOrders, false)) == 32) {
                                this.chooseHolds(PokerHand.slotCounts, PokerHand.slotRanks);
                                this.handType = 2;
                                this.primaryRank = mainRank;
                                this.secondaryRank = secondRank;
                                this.score = strength << 5;
                            }
                            else {
                                this.score += strength * chance;
                            }
                        }
                        ++secondRank;
                        strength += PokerHand.stepWeight;
                    }
                    secondRank = 0;
                    ++mainRank;
                }
            }
            else if (category == 3) {
                // Same walk as the pairs, with three cards needed of one value.
                PokerHand.slotCounts[0] = 3;
                while (mainRank <= 12) {
                    PokerHand.slotRanks[0] = mainRank;
                    if ((chance = this.probability(PokerHand.slotCounts, PokerHand.slotRanks, cardsToCome, poolSize, drawOrders, false)) == 32) {
                        this.chooseHolds(PokerHand.slotCounts, PokerHand.slotRanks);
                        this.handType = 3;
                        this.primaryRank = mainRank;
                        this.secondaryRank = -1;
                        this.score = strength << 5;
                    }
                    else {
                        this.score += strength * chance;
                    }
                    ++mainRank;
                    strength += PokerHand.stepWeight;
                }
            }
            else if (category == 4 && !this.lowMode) {
                for (int i = 0; i < 5; ++i) {
                    PokerHand.slotCounts[i] = 1;
                }
                // topRank is the top value and the slots hold topRank-4..topRank. For topRank=3, slot
                // 0 takes 12 instead of -1, so 12 can act as the lowest card.
                byte topRank = 3;
                // Ten candidates, topRank 3 through 12, each filling the five value slots with one
                // card apiece.
                while (topRank <= 12) {
                    byte slotRank = topRank;
                    int slot = 4;
                    while (slot >= 0) {
                        PokerHand.slotRanks[slot] = slotRank;
                        --slot;
                        --slotRank;
                    }
                    if (topRank == 3) {
                        PokerHand.slotRanks[0] = 12;
                    }
                    if ((chance = this.probability(PokerHand.slotCounts, PokerHand.slotRanks, cardsToCome, poolSize, drawOrders, false)) == 32) {
                        this.chooseHolds(PokerHand.slotCounts, PokerHand.slotRanks);
                        this.handType = 4;
                        this.primaryRank = topRank;
                        this.secondaryRank = -1;
                        // When the result holds 12 first and 0 last, the run is the one with 12 at
                        // its low end. Rotating moves that card to the end, so e.g. 12,3,2,1,0
                        // becomes 3,2,1,0,12 and compare reads 3 as the top card.
                        if (this.hand[0].suit == 12 && this.hand[4].suit == 0) {
                            final Card ace = this.hand[0];
                            for (int i = 1; i < 5; ++i) {
                                this.hand[i - 1] = this.hand[i];
                            }
                            this.hand[4] = ace;
                        }
                        this.score = strength << 5;
                        // madeRunOrFlush marks a complete straight, flush or straight flush, and
                        // switches off the third argument passed to rankName.
                        madeRunOrFlush = 1;
                    }
                    else {
                        this.score += strength * chance;
                    }
                    // straightPossible records that some straight had a nonzero chance. Straight
                    // flushes are tried only when both this and flushPossible are set.
                    if (chance > 0) {
                        straightPossible = 1;
                    }
                    ++topRank;
                    strength += PokerHand.stepWeight;
                }
            }
            else if (category != 5 || this.lowMode) {
                if (category == 6) {
                    PokerHand.slotCounts[0] = 3;
                    PokerHand.slotCounts[1] = 2;
                    // pairRank walks all thirteen values and skips only mainRank, but strength
                    // still steps on the skipped one. Each mainRank thus spans 13 steps, and any
                    // higher three-card value outranks every lower one whatever its pair.
                    while (mainRank <= 12) {
                        byte pairRank = 0;
                        while (pairRank <= 12) {
                            if (pairRank != mainRank) {
                                PokerHand.slotRanks[0] = mainRank;
                                PokerHand.slotRanks[1] = pairRank;
                                if ((chance = this.probability(PokerHand.slotCounts, PokerHand.slotRanks, cardsToCome, poolSize, drawOrders, false)) == 32) {
                                    this.chooseHolds(PokerHand.slotCounts, PokerHand.slotRanks);
                                    this.handType = 6;
                                    this.primaryRank = mainRank;
                                    this.secondaryRank = pairRank;
                                    this.score = strength << 5;
                                }
                                else {
                                    this.score += strength * chance;
                                }
                            }
                            ++pairRank;
                            strength += PokerHand.stepWeight;
                        }
                        ++mainRank;
                    }
                }
                else if (category == 7) {
                    // Four cards of one value, one candidate per value.
                    PokerHand.slotCounts[0] = 4;
                    while (mainRank <= 12) {
                        PokerHand.slotRanks[0] = mainRank;
                        if ((chance = this.probability(PokerHand.slotCounts, PokerHand.slotRanks, cardsToCome, poolSize, drawOrders, false)) == 32) {
                            this.chooseHolds(PokerHand.slotCounts, PokerHand.slotRanks);
                            this.handType = 7;
                            this.primaryRank = mainRank;
                            this.secondaryRank = -1;
                            this.score = strength << 5;
                        }
                        else {
                            this.score += strength * chance;
                        }
                        ++mainRank;
                        strength += PokerHand.stepWeight;
                    }
                }
                else if (category == 8 && flushPossible != 0 && straightPossible != 0) {
                    for (int i = 0; i < 5; ++i) {
                        PokerHand.slotCounts[i] = 1;
                    }
                    byte topRank = 3;
                    while (topRank <= 12) {
                        byte slotRank = topRank;
                        for (int slot = 4; slot >= 0; --slot) {
                            PokerHand.slotRanks[slot] = slotRank;
                            --slotRank;
                        }
                        if (topRank == 3) {
                            PokerHand.slotRanks[0] = 12;
                        }
                        for (int flushSuit = 0; flushSuit != 4; ++flushSuit) {
                            PokerHand.slotRanks[5] = (byte)flushSuit;
                            if ((chance = this.probability(PokerHand.slotCounts, PokerHand.slotRanks, cardsToCome, poolSize, drawOrders, true)) == 32) {
                                this.chooseHolds(PokerHand.slotCounts, PokerHand.slotRanks);
                                if (this.hand[0].suit == 12 && this.hand[4].suit == 0) {
                                    final Card ace = this.hand[0];
                                    for (int i = 1; i < 5; ++i) {
                                        this.hand[i - 1] = this.hand[i];
                                    }
                                    this.hand[4] = ace;
                                }
                                this.handType = 8;
                                this.primaryRank = topRank;
                                this.secondaryRank = -1;
                                // A straight flush topped by 12 is reported as type 9.
                                if (this.primaryRank == 12) {
                                    this.handType = 9;
                                }
                                this.score = strength << 5;
                                madeRunOrFlush = 1;
                            }
                            else {
                                this.score += strength * chance;
                            }
                        }
                        ++topRank;
                        strength += PokerHand.stepWeight;
                    }
                }
            }
            else {
                // Five cards sharing rank field value flushSuit. strength does not advance per
                // candidate here, so all four share one weight.
                PokerHand.slotCounts[5] = 5;
                byte flushSuit = 0;
                while (flushSuit < 4) {
                    PokerHand.slotRanks[5] = flushSuit;
                    if ((chance = this.probability(PokerHand.slotCounts, PokerHand.slotRanks, cardsToCome, poolSize, drawOrders, false)) == 32) {
                        this.chooseHolds(PokerHand.slotCounts, PokerHand.slotRanks);
                        this.handType = 5;
                        // hand starts with the held cards in sortedCards order, so this is the
                        // largest suit-field value among them.
                        this.primaryRank = this.hand[0].suit;
                        this.secondaryRank = -1;
                        this.score = strength << 5;
                        madeRunOrFlush = 1;
                    }
                    else {
                        this.score += strength * chance;
                    }
                    // flushPossible is set if any rank-field group had a nonzero chance; it gates
                    // category 8, which runs later in the same loop.
                    if (chance > 0) {
                        flushPossible = 1;
                    }
                    ++flushSuit;
                }
            }
            // Each looped category adds stepWeight after its last candidate, so that surplus is
            // taken back and the next category starts stepBase above this one's last candidate.
            // Category 0 and the flush add no trailing step, so nothing is taken back. E.g. with
            // stepWeight 5 and stepBase 300, the pair loop moves strength by 65 and this step adds
            // 295. Categories that try no candidate, such as 8 when gated off, still take this
            // step.
            strength += PokerHand.stepBase;
            if (category > 0 && category != 5) {
                strength -= PokerHand.stepWeight;
            }
        }
        // A description is built only for a five-card result with a value found; otherwise the
        // description from before stays until the low-mode check below.
        if (cardTotal >= 5 && this.handSize == 5 && this.primaryRank >= 0) {
            final boolean useShortSuit = madeRunOrFlush == 0 && this.handType != 0;
            // kickerSlots gives, per handType, the first result index listed after the named
            // values; e.g. a pair (type 1) lists hand[2], hand[3] and hand[4], and a full house
            // (type 6) lists none.
            final int firstKicker = PokerHand.kickerSlots[this.handType];
            final StringBuffer sb = new StringBuffer(Card.rankName(this.primaryRank, true, useShortSuit));
            if (this.secondaryRank >= 0) {
                sb.append(",");
                sb.append(Card.rankName(this.secondaryRank, true, useShortSuit));
            }
            if (this.hand.length > 2) {
                for (int i = firstKicker; i < this.hand.length; ++i) {
                    sb.append(",");
                    sb.append(Card.rankName(this.hand[i].suit, false, false));
                }
            }
            this.description = sb.toString();
        }
        // A low result with fewer than five cards is reported as no hand and scores 0.
        if (this.lowMode && this.handSize < 5) {
            this.description = "";
            this.handType = 10;
            this.score = 0L;
        }
        // The result is copied into the side matching the mode, so setLowMode can switch between
        // the two latest results without evaluating again.
        if (this.lowMode) {
            this.lowHandSize = this.handSize;
            this.lowHandType = this.handType;
            this.lowDescription = this.description;
        }
        else {
            this.highHandSize = this.handSize;
            this.highHandType = this.handType;
            this.highDescription = this.description;
        }
    }
    
    /**
     * Turns the group counts of the last matchGroups call into hand. For each slot it flags the
     * first matching cards in sortedCards, up to the plain and selected amounts that slot took,
     * matching the suit field for slots 0..4 and the rank field for slot 5. It then adds fillers
     * from the largest unflagged cards while plainUsed plus wildUsed stays under 5, within the
     * same two budgets. hand gets held cards first, then fillers, each group in sortedCards order,
     * and handSize gets their count.
     */
    private void chooseHolds(final byte[] counts, final byte[] ranks) {
        for (int i = 0; i < PokerHand.holdFlags.length; ++i) {
            PokerHand.holdFlags[i] = false;
            PokerHand.keepFlags[i] = false;
        }
        for (int j = 0; j <= 5; ++j) {
            final byte rank = ranks[j];
            final byte plainLimit = PokerHand.groupCounts[j][0];
            final byte selectedLimit = PokerHand.groupCounts[j][1];
            int selectedTaken = 0;
            int plainTaken = 0;
            for (int k = 0; k < this.sortedCards.length; ++k) {
                final Card card = this.sortedCards[k];
                byte value;
                if (j < 5) {
                    value = card.suit;
                }
                else {
                    value = card.rank;
                }
                if (value == rank) {
                    if (plainTaken < plainLimit && !card.selected) {
                        PokerHand.holdFlags[k] = true;
                        ++plainTaken;
                    }
                    else if (selectedTaken < selectedLimit && card.selected) {
                        PokerHand.holdFlags[k] = true;
                        ++selectedTaken;
                    }
                }
            }
        }
        int l = 0;
        // plainUsed and wildUsed carry on from matchGroups; e.g. a pair taken as one plain and one
        // selected card leaves room for three fillers, at most one more with the selected flag
        // clear and selected ones up to the round limit.
        while (PokerHand.plainUsed + PokerHand.wildUsed < 5 && l < this.sortedCards.length) {
            if (!PokerHand.holdFlags[l]) {
                final Card card = this.sortedCards[l];
                if (!card.selected) {
                    if (PokerHand.plainUsed < 2) {
                        PokerHand.keepFlags[l] = true;
                        ++PokerHand.plainUsed;
                    }
                }
                else if (PokerHand.wildUsed < GameState.limits[GameState.round]) {
                    PokerHand.keepFlags[l] = true;
                    ++PokerHand.wildUsed;
                }
            }
            ++l;
        }
        int count = 0;
        for (int i = 0; i < PokerHand.holdFlags.length; ++i) {
            if (PokerHand.holdFlags[i]) {
                this.hand[count++] = this.sortedCards[i];
            }
        }
        for (int i = 0; i < PokerHand.keepFlags.length; ++i) {
            if (PokerHand.keepFlags[i]) {
                this.hand[count++] = this.sortedCards[i];
            }
        }
        this.handSize = (byte)count;
    }
    
    /**
     * With byRankField false it counts by suit field into 13 entries; with byRankField true it
     * counts by rank field into 4. Selected cards go to selectedCounts, the rest to plainCounts.
     * clear clears only those entries first. A non-negative filter counts only cards whose other
     * field equals filter.
     */
    private void countRanks(final int[] plainCounts, final int[] selectedCounts, final boolean byRankField, final boolean clear, final int filter) {
        int size;
        if (byRankField) {
            size = 4;
        }
        else {
            size = 13;
        }
        // Without clear, counts add onto what the arrays already hold, so callers zero them first.
        // With clear, only the first size entries are zeroed, so when counting by rank field the
        // entries past 3 keep their old values.
        if (clear) {
            for (int i = 0; i < size; ++i) {
                selectedCounts[i] = 0;
                plainCounts[i] = 0;
            }
        }
        for (int j = 0; j < this.sortedCards.length; ++j) {
            byte key;
            if (byRankField) {
                key = this.sortedCards[j].rank;
            }
            else {
                key = this.sortedCards[j].suit;
            }
            if (filter < 0) {
                if (this.sortedCards[j].selected) {
                    ++selectedCounts[key];
                }
                else {
                    ++plainCounts[key];
                }
            }
            else {
                int other;
                if (byRankField) {
                    other = this.sortedCards[j].suit;
                }
                else {
                    other = this.sortedCards[j].rank;
                }
                if (filter == other) {
                    if (this.sortedCards[j].selected) {
                        ++selectedCounts[key];
                    }
                    else {
                        ++plainCounts[key];
                    }
                }
            }
        }
    }
    
    /**
     * Tests whether the slots can be filled from sortedCards. counts gives the cards each slot
     * needs and ranks the value per slot, with slot 5 a rank field group. The shortfall per slot
     * goes into shortfall and the total is returned.
     */
    private int matchGroups(final byte[] counts, final byte[] ranks, final byte[] shortfall, final boolean suitedOnly) {
        int missing = 0;
        // Both budgets restart on each call; chooseHolds and its filler step read the totals this
        // call leaves.
        PokerHand.wildUsed = (PokerHand.plainUsed = 0);
        // Selected cards are limited per round by GameState.limits; cards with the flag clear are
        // limited to 2 below.
        final byte selectedLimit = GameState.limits[GameState.round];
        if (this.remainingRanks == null) {
            this.remainingRanks = new int[13];
            this.neededRanks = new int[13];
        }
        for (int i = 0; i < 13; ++i) {
            this.neededRanks[i] = 0;
            this.remainingRanks[i] = 0;
        }
        // With suitedOnly, only cards whose rank field equals ranks[5] are counted, so every value
        // slot must be filled from that one rank-field value.
        if (!suitedOnly) {
            this.countRanks(this.remainingRanks, this.neededRanks, false, false, -1);
        }
        else {
            this.countRanks(this.remainingRanks, this.neededRanks, false, true, ranks[5]);
        }
        if (this.order == null) {
            this.order = new int[5];
        }
        for (int j = 0; j < 5; ++j) {
            this.order[j] = 0;
        }
        // order lists slots 0..4 in four groups: values held only as selected cards, only as cards
        // with the flag clear, as both, and as neither. Each slot falls in exactly one group, so
        // order is a permutation of 0..4. Slots with a single source draw on that budget before
        // slots that could use either.
        int index = 0;
        for (int k = 0; k < 5; ++k) {
            final byte rank = ranks[k];
            if (this.neededRanks[rank] > 0 && this.remainingRanks[rank] == 0) {
                this.order[index++] = k;
            }
        }
        for (int l = 0; l < 5; ++l) {
            final byte rank = ranks[l];
            if (this.neededRanks[rank] == 0 && this.remainingRanks[rank] > 0) {
                this.order[index++] = l;
            }
        }
        for (int slot = 0; slot < 5; ++slot) {
            final byte rank = ranks[slot];
            if (this.neededRanks[rank] > 0 && this.remainingRanks[rank] > 0) {
                this.order[index++] = slot;
            }
        }
        for (int slot = 0; slot < 5; ++slot) {
            final byte rank = ranks[slot];
            if (this.neededRanks[rank] == 0 && this.remainingRanks[rank] == 0) {
                this.order[index++] = slot;
            }
        }
        for (int step = 0; step <= 5; ++step) {
            int slot = step;
            if (step < 5) {
                slot = this.order[step];
            }
            int needed = counts[slot];
            final byte rank = ranks[slot];
            // The slot's takes are cleared first, so a slot needing nothing, or one skipped below,
            // records zero.
            PokerHand.groupCounts[slot][0] = 0;
            PokerHand.groupCounts[slot][1] = 0;
            int plainTaken = 0;
            int selectedTaken = 0;
            if (needed > 0) {
                // Slot 5 is always handled last because this recount overwrites entries 0..3 of
                // both count arrays with per-rank-field counts. The value slots have already used
                // the per-suit-value counts by then. With suitedOnly set, slot 5 is skipped and
                // shortfall[5] keeps the value it already held.
                if (slot == 5) {
                    if (suitedOnly) {
                        continue;
                    }
                    this.countRanks(this.remainingRanks, this.neededRanks, true, true, -1);
                }
                if (this.remainingRanks[rank] + this.neededRanks[rank] > 0) {
                    // Selected cards are taken first while wildUsed stays under the round limit,
                    // then cards with the flag clear while plainUsed stays under 2. E.g. a limit
                    // of 3, and a slot needing three of a value held as one selected and four
                    // plain cards, takes 1 selected and 2 plain, leaving no plain budget for later
                    // slots.
                    while (needed > 0 && this.neededRanks[rank] > 0) {
                        if (PokerHand.wildUsed >= selectedLimit) {
                            break;
                        }
                        --this.neededRanks[rank];
                        ++selectedTaken;
                        ++PokerHand.wildUsed;
                        --needed;
                    }
                    while (needed > 0 && this.remainingRanks[rank] > 0) {
                        if (PokerHand.plainUsed >= 2) {
                            break;
                        }
                        --this.remainingRanks[rank];
                        ++plainTaken;
                        ++PokerHand.plainUsed;
                        --needed;
                    }
                    // These per-slot takes tell chooseHolds how many cards of each kind to flag
                    // for this slot.
                    PokerHand.groupCounts[slot][0] = (byte)plainTaken;
                    PokerHand.groupCounts[slot][1] = (byte)selectedTaken;
                }
                if (needed < 0) {
                    needed = 0;
                }
                // What remains of needed is the number of cards this slot still lacks. The total
                // is returned, so 0 means every slot can be filled within both budgets.
                missing += needed;
            }
            shortfall[slot] = (byte)needed;
        }
        return missing;
    }
    
    // Returns 32 when the groups are already complete, otherwise the weighted chance (scaled by 32) of completing them
    private int probability(final byte[] counts, final byte[] ranks, final int cardsToCome, final int poolSize, final long drawOrders, final boolean suitedOnly) {
        // groupSizes receives the per-slot shortfall from matchGroups and is zeroed first, so slot
        // 5 reads 0 when suitedOnly skips it.
        if (this.groupSizes == null) {
            this.groupSizes = new byte[6];
        }
        for (int i = 0; i < 6; ++i) {
            this.groupSizes[i] = 0;
        }
        int missing;
        if ((missing = this.matchGroups(counts, ranks, this.groupSizes, suitedOnly)) == 0) {
            return 32;
        }
        // More cards missing than cards to come gives 0; with cardsToCome 0 this covers every
        // incomplete candidate.
        if (cardsToCome < missing) {
            return 0;
        }
        // C(cardsToCome, missing) picks which of the draws supply the missing cards.
        final int combinations = factorial(cardsToCome) / (factorial(cardsToCome - missing) * factorial(missing));
        long ways = 1L;
        int helpful = 0;
        // For each short slot, ways multiplies a falling count of copies left: rankLeft for value
        // slots, suitLeft for slot 5, one per card in suitedOnly mode. helpful sums those copies.
        for (int j = 0; j != 6; ++j) {
            if (this.groupSizes[j] != 0) {
                int left;
                if (suitedOnly) {
                    if (j == 5) {
                        continue;
                    }
                    left = 1;
                }
                else if (j == 5) {
                    left = PokerHand.suitLeft[ranks[j]];
                }
                else {
                    left = PokerHand.rankLeft[ranks[j]];
                }
                helpful += left;
                for (int k = 0; k < this.groupSizes[j]; ++k) {
                    ways *= left;
                    if (--left == 0) {
                        break;
                    }
                }
            }
        }
        // The other cardsToCome-missing draws must come from the poolSize-helpful cards that help
        // no slot.
        if (cardsToCome > missing) {
            int othersLeft = poolSize - helpful;
            for (int k = missing; k < cardsToCome; ++k) {
                ways *= othersLeft;
                if (--othersLeft == 0) {
                    break;
                }
            }
        }
        // Divides by all ordered draws drawOrders and scales by 32. E.g. cardsToCome=2, poolSize=47,
        // one card missing with 3 left: ways=3*44=132, and 132*2*32/2162 gives 3.
        return (int)((ways * combinations << 5) / drawOrders);
    }
    
    /**
     * Returns 1 for any n of 1 or less; the int product overflows for n above 12.
     */
    private static int factorial(int n) {
        int product = 1;
        while (n > 1) {
            product *= n;
            --n;
        }
        return product;
    }
    
    /**
     * The result is the first count elements of cards, count being the loaded count. It matches
     * the loaded cards only when they lead the vector.
     */
    public final Card[] getSelected() {
        int count = 0;
        for (int i = 0; i != this.cardCount; ++i) {
            if (((Card)this.cards.elementAt(i)).loaded) {
                ++count;
            }
        }
        final Card[] selected = new Card[count];
        for (int j = 0; j != count; ++j) {
            selected[j] = (Card)this.cards.elementAt(j);
        }
        return selected;
    }
    
    /**
     * index must be below the vector size, or Vector throws ArrayIndexOutOfBoundsException.
     */
    public final Card getCard(final int index) {
        return (Card)this.cards.elementAt(index);
    }
    
    /**
     * Removes and then inserts at the same index, so the vector size and cardCount are unchanged;
     * index must be an existing position.
     */
    public final void replaceCard(final int index, final Card card) {
        this.cards.removeElementAt(index);
        this.cards.insertElementAt(card, index);
    }
    
    /**
     * cardCount is kept apart from the vector size, so cards must be added and removed through
     * these methods to keep the two equal.
     */
    public final void addCard(final Card card) {
        this.cards.addElement(card);
        ++this.cardCount;
    }
    
    /**
     * Clears the result types, descriptions, ranks and highlight, then empties the vector; hand,
     * handSize, the result arrays, score and lowMode stay as they are.
     */
    public final void reset() {
        this.highHandType = (this.handType = (this.lowHandType = -1));
        this.description = (this.highDescription = (this.lowDescription = null));
        this.highlightIndex = (this.secondaryRank = (this.primaryRank = -1));
        this.clear();
    }
    
    /**
     * Empties the vector one element at a time and sets cardCount to 0; no result field changes.
     */
    public final void clear() {
        while (this.cards.size() > 0) {
            this.cards.removeElementAt(0);
        }
        this.cardCount = 0;
    }
    
    public final void removeCard(final int index) {
        this.cards.removeElementAt(index);
        --this.cardCount;
    }
    
    /**
     * Draws each loaded card, or every card when drawAll is set, left to right from x. With overlap
     * set, each card but the last advances 2 less so the cards overlap. The highlighted card shifts
     * down by highlightOffset. Returns the current x early if a card fails to draw.
     */
    public final int draw(final Graphics graphics, int x, final int y, final boolean overlap, final boolean drawAll) {
        for (int i = 0; i < this.cardCount; ++i) {
            byte highlightOffset = 0;
            if (i == this.highlightIndex) {
                highlightOffset = this.highlightOffset;
            }
            final Card card = (Card)this.cards.elementAt(i);
            if (card.loaded || drawAll) {
                final boolean compact = overlap && i < this.cardCount - 1;
                // nextX is worked out before drawing, so a failed draw returns the x where that
                // card was to start.
                final int nextX = x + (Card.measureWidth(compact) - (compact ? 2 : 0));
                if (!card.draw(graphics, x, y + highlightOffset, true)) {
                    return x;
                }
                x = nextX;
            }
        }
        return x;
    }
    
    /**
     * Shows handSize, the mode, the type name from handNames (or NO HAND when handType is
     * negative) and each non-null card of the current result; type 10 maps to the last name.
     */
    public final String toString() {
        String s = "[" + this.hand + "] (" + this.handSize + ") m_low " + this.lowMode + " " + (this.lowMode ? "LO: " : "HI: ") + ((this.handType >= 0) ? (PokerHand.handNames[this.handType] + ": ") : "NO HAND: ");
        for (int i = 0; i < this.hand.length; ++i) {
            if (this.hand[i] != null) {
                s = s + this.hand[i].toString() + " ";
            }
        }
        return s;
    }
    
    /**
     * hand becomes the very array lowHand or highHand, so chooseHolds writes straight into that
     * side. handSize, handType and description are copied values, which evaluate writes back at
     * its end. Call this before evaluate to choose which ranking is computed.
     */
    public final void setLowMode(final boolean lowMode) {
        if (this.lowMode = lowMode) {
            this.hand = this.lowHand;
            this.handSize = this.lowHandSize;
            this.handType = this.lowHandType;
            this.description = this.lowDescription;
        }
        else {
            this.hand = this.highHand;
            this.handSize = this.highHandSize;
            this.handType = this.highHandType;
            this.description = this.highDescription;
        }
    }
    
    /**
     * Qualified means a full five-card result that is not the no-low type 10.
     */
    public final boolean isQualified() {
        return this.handType != 10 && this.handSize == 5;
    }
    
    /**
     * Returns 1 when this hand ranks ahead of the other, -1 when behind and 0 when tied, going by
     * this hand's mode only. In low mode a qualified hand beats an unqualified one, and the
     * results are then swapped so a lower type and lower card values win. Cards are compared slot
     * by slot in result order, held cards before fillers; e.g. low 4,3,2,1,12 against 5,3,2,1,0
     * stops at 4 against 5 and returns 1.
     */
    public final int compare(final PokerHand pokerHand) {
        int aheadResult = 1;
        int behindResult = -1;
        if (this.lowMode) {
            final boolean qualified = this.isQualified();
            final boolean qualified2 = pokerHand.isQualified();
            if (!qualified && !qualified2) {
                return 0;
            }
            if (qualified && !qualified2) {
                return 1;
            }
            if (!qualified && qualified2) {
                return -1;
            }
            behindResult = 1;
            aheadResult = -1;
        }
        if (pokerHand.handType > this.handType) {
            return behindResult;
        }
        if (pokerHand.handType < this.handType) {
            return aheadResult;
        }
        for (int i = 0; i < this.handSize; ++i) {
            byte ownValue = this.hand[i].suit;
            byte otherValue = pokerHand.hand[i].suit;
            // In low mode 12 counts below 0, matching the order evaluate sorted by.
            if (this.lowMode) {
                if (ownValue == 12) {
                    ownValue = -1;
                }
                if (otherValue == 12) {
                    otherValue = -1;
                }
            }
            if (ownValue > otherValue) {
                return aheadResult;
            }
            if (ownValue < otherValue) {
                return behindResult;
            }
        }
        return 0;
    }
    
    /**
     * Writes hand.length as a byte, then each card of the current result, then score, handType,
     * primaryRank and secondaryRank; read expects this order. An exception is printed and ends the
     * write where it was thrown, so a null result slot stops it there.
     */
    public final void write(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeByte(this.hand.length);
            for (int i = 0; i != this.hand.length; ++i) {
                this.hand[i].save(dataOutputStream);
            }
            dataOutputStream.writeLong(this.score);
            dataOutputStream.writeByte(this.handType);
            dataOutputStream.writeByte(this.primaryRank);
            dataOutputStream.writeByte(this.secondaryRank);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Loaded cards go into both cards and hand, so cardCount may not exceed hand.length. handSize
     * and the descriptions are not restored. On an error, no field is changed.
     */
    public final void read(final DataInputStream dataInputStream) {
        try {
            final int readCount = dataInputStream.readByte();
            final Vector readCards = new Vector(readCount);
            final Card[] readHand = new Card[readCount];
            for (int i = 0; i != readCount; ++i) {
                final Card card = new Card();
                card.load(dataInputStream);
                readCards.addElement(card);
                readHand[i] = card;
            }
            final long readScore = dataInputStream.readLong();
            final byte readType = dataInputStream.readByte();
            final byte readPrimary = dataInputStream.readByte();
            final byte readSecondary = dataInputStream.readByte();
            System.arraycopy(readHand, 0, this.hand, 0, readCount);
            this.cardCount = readCount;
            this.cards = readCards;
            this.score = readScore;
            this.handType = readType;
            this.primaryRank = readPrimary;
            this.secondaryRank = readSecondary;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Set by evaluate and saved by write; compare goes by handType and the result cards instead.
     */
    public long score;
    /**
     * 0..9 index handNames, 10 means no low hand and -1 none; it mirrors whichever side setLowMode
     * chose.
     */
    public byte handType;
    public byte highHandType;
    public byte lowHandType;
    /**
     * The values named first in the description; secondaryRank is -1 except for two pair and full
     * house.
     */
    public byte primaryRank;
    public byte secondaryRank;
    /**
     * The player's own cards; cardCount is kept beside it rather than read from size().
     */
    public Vector cards;
    // read by Hud and Player: the draw state, the hand total, the selected card and its flash
    public byte state;
    public byte total;
    public byte selectedSlot = -2;
    public byte flashDelay;
    public int cardCount;
    private int[] rankCounts;
    private int[] suitCounts;
    /**
     * Own cards plus board from the last evaluate, largest suit-field value first; chooseHolds and
     * the flag arrays index it.
     */
    private Card[] sortedCards;
    /**
     * Categories tried in high mode, weakest first; zeroOnly is the list used in low mode.
     */
    private static int[] rankOrder;
    private static int[] zeroOnly;
    /**
     * First result index listed after the named values, per handType 0..9.
     */
    private static int[] kickerSlots;
    /**
     * Strength step per candidate and per category for the current evaluate, picked by level from
     * handSizes and handBases.
     */
    private static int stepWeight;
    private static int stepBase;
    private static short[] handSizes;
    private static short[] handBases;
    /**
     * Index into cards of the card that draw shifts down by highlightOffset; -1 shifts none.
     */
    public byte highlightIndex;
    public byte highlightOffset;
    /**
     * Indexed like sortedCards: holdFlags marks cards claimed by a slot and keepFlags the fillers,
     * both set by chooseHolds.
     */
    private static boolean[] keepFlags;
    private static boolean[] holdFlags;
    /**
     * Per slot, [0] is cards with the selected flag clear and [1] selected cards taken by the last
     * matchGroups.
     */
    private static byte[][] groupCounts;
    /**
     * Running totals against the selected limit and the limit of 2, reset by matchGroups and
     * continued by chooseHolds.
     */
    private static int wildUsed;
    private static int plainUsed;
    /**
     * Cards not seen, per suit-field value and per rank-field value, as set by evaluate for
     * probability.
     */
    private static byte[] rankLeft;
    private static byte[] suitLeft;
    /**
     * Per-instance scratch for probability and matchGroups, allocated on first use; remainingRanks
     * holds counts of cards with the selected flag clear and neededRanks counts of selected cards.
     */
    private byte[] groupSizes;
    private int[] remainingRanks;
    private int[] neededRanks;
    private int[] order;
    /**
     * Six slots: 0..4 name a suit-field value and how many cards of it are needed, 5 names a
     * rank-field value; for the straight flush slot 5 carries only the filter value with a count
     * of 0.
     */
    private static byte[] slotCounts;
    private static byte[] slotRanks;
    /**
     * The same array object as highHand or lowHand, as chosen by setLowMode.
     */
    public Card[] hand;
    private byte handSize;
    private Card[] highHand;
    private byte highHandSize;
    private Card[] lowHand;
    private byte lowHandSize;
    private String description;
    public String highDescription;
    public String lowDescription;
    /**
     * Chosen by setLowMode; evaluate reads it to pick the categories and the side it stores into.
     */
    private boolean lowMode;
    private static String[] handNames;
    
    static {
        PokerHand.rankOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        PokerHand.zeroOnly = new int[] { 0 };
        PokerHand.kickerSlots = new int[] { 1, 2, 4, 3, 1, 1, 5, 4, 1, 1 };
        PokerHand.stepWeight = 0;
        PokerHand.stepBase = 0;
        // Index 0 serves levels 0 and 1, index 1 level 2 and index 2 level 3.
        PokerHand.handSizes = new short[] { 5, 9, 13 };
        PokerHand.handBases = new short[] { 300, 302, 305 };
        suitLeft = new byte[4];
        rankLeft = new byte[13];
        groupCounts = new byte[6][2];
        slotCounts = new byte[6];
        slotRanks = new byte[6];
        PokerHand.handNames = new String[] { "HIGH_CARD", "PAIR", "TWO_PAIR", "THREE_KIND", "STRAIGHT", "FLUSH", "FULL_HOUSE", "FOUR_KIND", "STRAIGHT_FLUSH", "ROYAL_FLUSH", "NO LOW HAND" };
    }
}
