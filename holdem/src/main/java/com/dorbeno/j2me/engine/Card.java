/*
 * Describes one playing card as a rank and a suit, and draws it from a shared image sheet that
 * must be assigned to images before any drawing or sizing. The slot field chooses which set of
 * rank frames to draw, and writeState saves the card as two bytes.
 */
package com.dorbeno.j2me.engine;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import unnamed.FontFileReader;

/**
 * Represents a single playing card.
 */
public final class Card {

    public byte rank, suit;
    public boolean selected, highlighted;

    /**
     * Base frame for each slot value: for slot 2, rank 5 is drawn from frame 8 + 5 = 13.
     */
    private static int[] slotOffsets = {0, 4, 8, 12, 16};

    public static FontFileReader images;

    private static String[] rankNames = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"};

    public byte slot;

    /** 1 while the card is raised face up in the player's row (GameController). */
    public byte faceUp;

    public Card(int cardRank, int cardSuit) {
        rank = (byte) cardRank;
        suit = (byte) cardSuit;
        selected = false;
        highlighted = false;
        slot = 0;
    }

    /**
     * Rank and suit are set to -1 here.
     */
    public Card() {
        rank = -1;
        suit = -1;
        selected = false;
        highlighted = false;
        slot = 0;
    }

    /**
     * The checks run in order: full text comes first, then the long form, then the text entries at
     * 73 onward for index 9 and up (index 10 gives 74), and otherwise the rankNames table. Any
     * failure, such as an index outside rankNames, returns "?".
     */
    public static String cardName(int index, boolean longForm, boolean full) {
        try {
            if (full) return PokerGame.text.getString(60 + index);
            if (longForm) return PokerGame.text.getString(66 + index + 11);
            if (index >= 9) return PokerGame.text.getString(63 + 10 + (index - 9));

            return rankNames[index];
        } catch (Exception eo) {
            return "?";
        }
    }

    public static int width(boolean pack) {
        return images.frames.frameOffset(pack ? 20 : 0);
    }

    public static int height() {
        return images.frames.frameWidth(0);
    }

    /**
     * The rank frame comes from the slot's base offset, and the suit frame is 28 for ranks 0 and 1
     * and 29 otherwise, with the suit as its second index. The anchor 20 is Graphics.TOP | LEFT.
     * The method always returns true.
     */
    public final boolean draw(Graphics g, int drawX, int drawY, boolean selected) {
        FontFileReader fs = images;

        int offset = slotOffsets[slot];

        fs.frames.drawFrame(g, offset + rank, drawX, drawY, 20);

        int fr = rank < 2 ? 0 : 1;

        fs.frames.drawFrame(g, fr + 28, suit, drawX, drawY, 20, 0);
        return true;
    }

    /**
     * Writes rank and then suit, one byte each; a write error is swallowed.
     */
    public final void writeState(DataOutputStream output) {
        try {
            output.writeByte(rank);
            output.writeByte(suit);
        } catch (Exception eo) {
        }
    }
}
