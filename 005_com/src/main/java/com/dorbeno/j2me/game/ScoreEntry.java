/*
 * Holds one score row: a low value that ScoreBoard sorts on, a high value and a name.
 */
package com.dorbeno.j2me.game;

final class ScoreEntry {
    public int low;
    public String name;
    public int high;

    public ScoreEntry(ScoreBoard board, int unused) {
        this.low = 0;
    }

    public ScoreEntry(ScoreBoard board, int low, int high) {
        this.low = low;
        this.high = high;
    }
}
