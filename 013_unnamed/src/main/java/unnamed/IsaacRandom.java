/*
 * Produces 32-bit pseudo-random ints from a 256-word state. The constructor and setSeed call
 * initState, which mixes eight running words (plus the seed words in results when seeded) into mem
 * and then runs generate once to fill results. nextInt hands those 256 values out from the top
 * index down and calls generate for a fresh batch when they run out. The mixer, carry and counter
 * words persist across generate calls and initState does not clear them.
 */
package unnamed;

// ISAAC pseudo-random number generator.
public final class IsaacRandom {

	/**
	 * Count of unread words in results; nextInt decrements it and reads results at the new value.
	 */
	public int remaining;
	/**
	 * Holds seed words before initState(true) and generated output afterwards.
	 */
	public int[] results;
	private int[] mem;
	/**
	 * Accumulator mixed with a shifted copy of itself and one partner mem word on every step.
	 */
	private int mixer;
	/**
	 * Last output word; it feeds into the next step's mem update.
	 */
	private int carry;
	/**
	 * Incremented once per generate call and added to carry before the batch is produced.
	 */
	private int counter;


	public IsaacRandom() {
		this.mem = new int[256];
		this.results = new int[256];
		this.initState(false);
	}

	/**
	 * Fills results with seed*i ^ seed (multiplication binds first), e.g. seed 3 gives 3, 0, 5, 10
	 * for i = 0..3, then reseeds from them.
	 */
	public final void setSeed(int seed) {
		for (int i = 0; i < 256; ++i) {
			this.results[i] = seed * i ^ seed;
		}

		this.initState(true);
	}

	/**
	 * Refills all 256 results. The first loop updates mem[0..127] with partners mem[128..255]
	 * through j; the second updates mem[128..255] with partners mem[0..127], with the mixer shift
	 * cycling through <<13, >>>6, <<2, >>>16.
	 */
	public final void generate() {
		this.carry += ++this.counter;
		int i = 0;
		int j = 128;

		int y;
		int x;
		int x2;
		while (i < 128) {
			x = this.mem[i];
			this.mixer ^= this.mixer << 13;
			this.mixer += this.mem[j++];
			// (x & 1020) >> 2 takes bits 2..9 of x as an index 0..255; e.g. x = 1028 gives 4 >> 2
			// = 1. The output lookup takes bits 10..17 of y the same way.
			this.mem[i] = y = this.mem[(x & 1020) >> 2] + this.mixer + this.carry;
			this.results[i++] = this.carry = this.mem[(y >> 8 & 1020) >> 2] + x;
			x = this.mem[i];
			this.mixer ^= this.mixer >>> 6;
			this.mixer += this.mem[j++];
			this.mem[i] = y = this.mem[(x & 1020) >> 2] + this.mixer + this.carry;
			this.results[i++] = this.carry = this.mem[(y >> 8 & 1020) >> 2] + x;
			x = this.mem[i];
			this.mixer ^= this.mixer << 2;
			this.mixer += this.mem[j++];
			this.mem[i] = y = this.mem[(x & 1020) >> 2] + this.mixer + this.carry;
			this.results[i++] = this.carry = this.mem[(y >> 8 & 1020) >> 2] + x;
			x = this.mem[i];
			this.mixer ^= this.mixer >>> 16;
			this.mixer += this.mem[j++];
			this.mem[i] = y = this.mem[(x & 1020) >> 2] + this.mixer + this.carry;
			this.results[i++] = this.carry = this.mem[(y >> 8 & 1020) >> 2] + x;
		}

		for (j = 0; j < 128; j += 4) {
			x = this.mem[i];
			this.mixer ^= this.mixer << 13;
			this.mixer += this.mem[j];
			this.mem[i] = y = this.mem[(x & 1020) >> 2] + this.mixer + this.carry;
			this.results[i++] = this.carry = this.mem[(y >> 8 & 1020) >> 2] + x;
			x = this.mem[i];
			this.mixer ^= this.mixer >>> 6;
			this.mixer += this.mem[j + 1];
			this.mem[i] = y = this.mem[(x & 1020) >> 2] + this.mixer + this.carry;
			this.results[i++] = this.carry = this.mem[(y >> 8 & 1020) >> 2] + x;
			x2 = this.mem[i];
			this.mixer ^= this.mixer << 2;
			this.mixer += this.mem[j + 2];
			this.mem[i] = y = this.mem[(x2 & 1020) >> 2] + this.mixer + this.carry;
			this.results[i++] = this.carry = this.mem[(y >> 8 & 1020) >> 2] + x2;
			x2 = this.mem[i];
			this.mixer ^= this.mixer >>> 16;
			this.mixer += this.mem[j + 3];
			this.mem[i] = y = this.mem[(x2 & 1020) >> 2] + this.mixer + this.carry;
			this.results[i++] = this.carry = this.mem[(y >> 8 & 1020) >> 2] + x2;
		}

	}

	/**
	 * The eight words start equal and are scrambled four times before use. Each pass over mem in
	 * blocks of eight adds input words, scrambles and stores. The seeded second pass folds the
	 * first pass's mem back in, so early blocks also depend on later seed words.
	 */
	public final void initState(boolean seeded) {
		int s0 = -1640531527;
		int s1 = -1640531527;
		int s2 = -1640531527;
		int s3 = -1640531527;
		int s4 = -1640531527;
		int s5 = -1640531527;
		int s6 = -1640531527;
		int s7 = -1640531527;

		int i;
		for (i = 0; i < 4; ++i) {
			s7 ^= s6 << 11;
			s4 += s7;
			s6 += s5;
			s6 ^= s5 >>> 2;
			s3 += s6;
			s5 += s4;
			s5 ^= s4 << 8;
			s2 += s5;
			s4 += s3;
			s4 ^= s3 >>> 16;
			s1 += s4;
			s3 += s2;
			s3 ^= s2 << 10;
			s0 += s3;
			s2 += s1;
			s2 ^= s1 >>> 4;
			s7 += s2;
			s1 += s0;
			s1 ^= s0 << 8;
			s6 += s1;
			s0 += s7;
			s0 ^= s7 >>> 9;
			s5 += s0;
			s7 += s6;
		}

		for (i = 0; i < 256; i += 8) {
			// Only seeded init adds results; the constructor's call leaves them out.
			if (seeded) {
				s7 += this.results[i];
				s6 += this.results[i + 1];
				s5 += this.results[i + 2];
				s4 += this.results[i + 3];
				s3 += this.results[i + 4];
				s2 += this.results[i + 5];
				s1 += this.results[i + 6];
				s0 += this.results[i + 7];
			}

			s7 ^= s6 << 11;
			s4 += s7;
			s6 += s5;
			s6 ^= s5 >>> 2;
			s3 += s6;
			s5 += s4;
			s5 ^= s4 << 8;
			s2 += s5;
			s4 += s3;
			s4 ^= s3 >>> 16;
			s1 += s4;
			s3 += s2;
			s3 ^= s2 << 10;
			s0 += s3;
			s2 += s1;
			s2 ^= s1 >>> 4;
			s7 += s2;
			s1 += s0;
			s1 ^= s0 << 8;
			s6 += s1;
			s0 += s7;
			s0 ^= s7 >>> 9;
			s5 += s0;
			s7 += s6;
			this.mem[i] = s7;
			this.mem[i + 1] = s6;
			this.mem[i + 2] = s5;
			this.mem[i + 3] = s4;
			this.mem[i + 4] = s3;
			this.mem[i + 5] = s2;
			this.mem[i + 6] = s1;
			this.mem[i + 7] = s0;
		}

		if (seeded) {
			for (i = 0; i < 256; i += 8) {
				s7 += this.mem[i];
				s6 += this.mem[i + 1];
				s5 += this.mem[i + 2];
				s4 += this.mem[i + 3];
				s3 += this.mem[i + 4];
				s2 += this.mem[i + 5];
				s1 += this.mem[i + 6];
				s0 += this.mem[i + 7];
				s7 ^= s6 << 11;
				s4 += s7;
				s6 += s5;
				s6 ^= s5 >>> 2;
				s3 += s6;
				s5 += s4;
				s5 ^= s4 << 8;
				s2 += s5;
				s4 += s3;
				s4 ^= s3 >>> 16;
				s1 += s4;
				s3 += s2;
				s3 ^= s2 << 10;
				s0 += s3;
				s2 += s1;
				s2 ^= s1 >>> 4;
				s7 += s2;
				s1 += s0;
				s1 ^= s0 << 8;
				s6 += s1;
				s0 += s7;
				s0 ^= s7 >>> 9;
				s5 += s0;
				s7 += s6;
				this.mem[i] = s7;
				this.mem[i + 1] = s6;
				this.mem[i + 2] = s5;
				this.mem[i + 3] = s4;
				this.mem[i + 4] = s3;
				this.mem[i + 5] = s2;
				this.mem[i + 6] = s1;
				this.mem[i + 7] = s0;
			}
		}

		// Primes results with a first batch; remaining = 256 makes the first nextInt return
		// results[255].
		this.generate();
		this.remaining = 256;
	}

	public final int nextInt() {
		// Post-decrement: the call after the 256th read sees 0, regenerates and sets 255, so it
		// returns the new results[255]; reads always run from 255 down to 0.
		if (0 == this.remaining--) {
			this.generate();
			this.remaining = 255;
		}

		return this.results[this.remaining];
	}
}
