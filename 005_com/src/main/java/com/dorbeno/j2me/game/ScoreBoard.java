/*
 * Keeps a fixed-size score table of eight buckets, each a Vector of ScoreEntry objects sorted with
 * the largest low value first. The constructor fills every bucket with seven zero entries, and
 * addEntry reuses the last, lowest entry, so a bucket's size does not change. save and load write
 * and read the same binary layout through Data streams, and load replaces bucket contents in
 * place.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ScoreBoard {
    /**
     * Static, so it is shared by all instances and overwritten by load.
     */
    private static int maxEntries = 8;
    private Vector[] buckets = null;

    /**
     * The argument is ignored; every bucket starts with seven entries of low 0, high 0 and a null
     * name.
     */
    public ScoreBoard(int unused) {
        maxEntries = 8;
        this.buckets = new Vector[maxEntries];

        for(int bucket = 0; bucket < maxEntries; ++bucket) {
            this.buckets[bucket] = new Vector();

            for(int index = 0; index < 7; ++index) {
                ScoreEntry entry = new ScoreEntry(this, 0);
                this.buckets[bucket].addElement(entry);
            }
        }

    }

    public final int getCount(int bucket) {
        return this.buckets[bucket].size();
    }

    public final int getLow(int bucket, int index) {
        return ((ScoreEntry)this.buckets[bucket].elementAt(index)).low;
    }

    public final int getHigh(int bucket, int index) {
        return ((ScoreEntry)this.buckets[bucket].elementAt(index)).high;
    }

    public final String getName(int bucket, int index) {
        return ((ScoreEntry)this.buckets[bucket].elementAt(index)).name;
    }

    public final int getMinLow(int bucket) {
        // Returns 999999999 for an empty bucket.
        int min = 999999999;

        for(int index = 0; index < this.getCount(bucket); ++index) {
            if (min > this.getLow(bucket, index)) {
                min = this.getLow(bucket, index);
            }
        }

        return min;
    }

    /**
     * Overwrites the last entry whatever its value and then re-sorts; a null name is replaced by a
     * fixed default. Comparing with getMinLow before calling therefore decides whether a new score
     * belongs in the table.
     */
    public final void addEntry(int bucket, int low, int high, String name) {
        ScoreEntry entry = (ScoreEntry)this.buckets[bucket].elementAt(this.getCount(bucket) - 1);
        entry.low = low;
        entry.high = high;
        entry.name = name;
        if (name == null) {
            entry.name = "cock";
        }

        {
            // shell sort, highest low value first
            Vector entries = this.buckets[bucket];
            // For seven entries the gaps are 3 and then 1. Each gap runs an insertion pass that
            // stops once the earlier entry is strictly larger, so entries with equal low values
            // are still swapped forward.
            for(int gap = entries.size() / 2; gap > 0; gap /= 2) {
                for(int start = 0; start < gap; ++start) {
                    for(int index = start + gap; index < entries.size(); index += gap) {
                        for(int pos = index; pos >= gap; pos -= gap) {
                            ScoreEntry current = (ScoreEntry)entries.elementAt(pos);
                            ScoreEntry previous = (ScoreEntry)entries.elementAt(pos - gap);
                            if (previous.low - current.low > 0) {
                                break;
                            }
                            Object swap = entries.elementAt(pos);
                            entries.setElementAt(entries.elementAt(pos - gap), pos);
                            entries.setElementAt(swap, pos - gap);
                        }
                    }
                }
            }
        }

    }

    /**
     * Writes maxEntries, then for each bucket its count followed by low, high and name for every
     * entry. A null name is written as a zero-length UTF prefix, so load reads back a zero-length
     * string rather than null. Exceptions are printed and not thrown, so a failed write can leave
     * partial data.
     */
    public final void save(DataOutputStream stream) {
        try {
            stream.writeInt(maxEntries);

            for(int bucket = 0; bucket < maxEntries; ++bucket) {
                int count = this.getCount(bucket);
                stream.writeInt(count);

                for(int index = 0; index < count; ++index) {
                    ScoreEntry entry = (ScoreEntry)this.buckets[bucket].elementAt(index);
                    stream.writeInt(entry.low);
                    stream.writeInt(entry.high);
                    if (entry.name != null) {
                        stream.writeUTF(entry.name);
                    } else {
                        stream.writeShort(0);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored bucket count must not exceed the eight buckets built by the constructor. Each
     * bucket is emptied just before its entries are read, so an IOException leaves earlier buckets
     * replaced and later ones untouched.
     */
    protected final void load(DataInputStream stream) throws IOException {
        maxEntries = stream.readInt();

        for(int bucket = 0; bucket < maxEntries; ++bucket) {
            int count = stream.readInt();
            this.buckets[bucket].removeAllElements();

            for(int index = 0; index < count; ++index) {
                int low = stream.readInt();
                int high = stream.readInt();
                ScoreEntry entry;
                (entry = new ScoreEntry(this, low, high)).name = stream.readUTF();
                this.buckets[bucket].addElement(entry);
            }
        }

    }
}
