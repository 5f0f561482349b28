/*
 * Pairs a slot index with a label; the constructor stores only the index.
 */
package com.dorbeno.j2me.game;

final class HiScoreSlot {
    public int slot;
    public String label;

    public HiScoreSlot(HiScoreTable scores, int index) {
        this.slot = index;
    }
}
