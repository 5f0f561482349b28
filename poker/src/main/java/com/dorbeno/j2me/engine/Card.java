package com.dorbeno.j2me.engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import unnamed.ImageBank;

/**
 * Card.java
 *
 * Represents a single playing card during gameplay.
 */
public final class Card {
    public byte rank;
    public byte suit;
    public boolean loaded;
    public boolean selected;
    public byte colorIndex;

    /**
     * Starts a 4-frame block for each colorIndex, so colorIndex must be 0..4.
     */
    private static int[] suitOffsets = {0, 4, 8, 12, 16};

    public static ImageBank renderer;

    private static String[] rankNames = {
        "2", "3", "4", "5", "6", "7", "8", "9",
        "10", "J", "Q", "K", "A"
    };

    /**
     * The rank is 0-based: 0 is "2" and 12 is "A".
     */
    public Card(int _rank, int _suit) {
        this.rank = (byte) _rank;
        this.suit = (byte) _suit;
        this.loaded = false;
        this.selected = false;
        this.colorIndex = 0;
    }

    /**
     * -1 marks an empty slot. Such a card must not be drawn or named.
     */
    public Card() {
        this.rank = (byte) -1;
        this.suit = (byte) -1;
        this.loaded = false;
        this.selected = false;
        this.colorIndex = 0;
    }

    /**
     * Returns the display name of a rank.
     */
    public static String rankName(int _rank, boolean useLongSuit, boolean useShortSuit) {
        // An out-of-range rank or a failed string lookup gives "?" instead of an exception.
        try {
            if (useShortSuit) {
                return GameController.text.getString(_rank + 60);
            }
            if (useLongSuit) {
                return GameController.text.getString(_rank + 77);
            }
            // Ranks 9 and up (J, Q, K, A) use localised strings 73..76.
            if (_rank >= 9) {
                return GameController.text.getString(73 + (_rank - 9));
            }
            return rankNames[_rank];
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * Checks if this card matches another card (rank and suit).
     */
    public final boolean matches(Card _other) {
        // The colorIndex, selected and loaded fields do not take part in matching.
        if (_other.rank == this.rank && _other.suit == this.suit) {
            return true;
        }
        return false;
    }

    /**
     * Measures the standard display width of a card.
     */
    public static int measureWidth(boolean compact) {
        // Frame 20 gives the width of the compact card.
        return renderer.current.getMaxExtentX(compact ? 20 : 0);
    }

    /**
     * Returns the display height of a card.
     */
    public static int getCardHeight() {
        return renderer.current.getMaxExtentY(0);
    }

    /**
     * Draws the card onto a graphics context.
     */
    public final boolean draw(Graphics _g, int _x, int _y, boolean _highlight) {
        // The frame index is colorIndex * 4 + rank. For example, colorIndex 1 with rank 3 gives
        // frame 7.
        int suitRow = suitOffsets[this.colorIndex];
        renderer.current.paintFrameIfVisible(_g, suitRow + this.rank, _x, _y, 20);
        // Frame 28 is used for ranks 0 and 1, frame 29 for higher ranks, and the suit selects the
        // sub-frame.
        int overlay = this.rank >= 2 ? 1 : 0;
        renderer.current.paintFrameAt(_g, overlay + 28, this.suit, _x, _y, 20, 0);
        return true;
    }

    /**
     * Serializes this card to a data output stream.
     */
    public final void save(DataOutputStream _out) {
        // Write errors are ignored, so a failed save leaves a partial record without warning.
        try {
            _out.writeByte(this.rank);
            _out.writeByte(this.suit);
        } catch (Exception e) {
        }
    }

    /**
     * Deserializes card state from a data input stream.
     */
    public final void load(DataInputStream _in) {
        // This is set only after both reads succeed, so it stays false if the read fails.
        this.loaded = false;
        try {
            this.rank = _in.readByte();
            this.suit = _in.readByte();
            this.loaded = true;
        } catch (Exception e) {
        }
    }
}
