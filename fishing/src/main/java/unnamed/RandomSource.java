package unnamed;

/**
 * The game's random numbers: a seeded linear congruential generator, so a run can be replayed
 * from its seed.
 */
public final class RandomSource {
    private long state;

    public final void seed(long seed) {
        state = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
    }

    /** The next 32 random bits. */
    public final int nextBits() {
        state = (state * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
        return (int) (state >>> 16);
    }
}
