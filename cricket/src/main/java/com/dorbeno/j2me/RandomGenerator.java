package com.dorbeno.j2me;

/**
 * This class is a seedable pseudo-random number generator.
 * This implementation uses the ISAAC algorithm.
 *
 */
public final class RandomGenerator {
	public int index; // Current position in results
	public int[] results; // Calculation results
	private int[] state = new int[256]; // Internal state

	// Private state
	private int accumulator;
	private int lastResult;
	private int counter;

	/**
	 * Construct without a seed; use {@link #seed(int)} to seed the generator.
	 */
	public RandomGenerator() {
		this.results = new int[256];
		this.initialize(false);
	}

	/**
	 * Seeds the generator with the given value.
	 * 
	 * @param seed
	 *          value from which the initial results are derived
	 */
	public final void seed(int seed) {
		// Start with a known state
		for (int i = 0; i < 256; i++) {
			// Fills the results buffer from the seed; initialize then folds it into the state.
			this.results[i] = seed * i ^ seed;
		}
		this.accumulator = 0;
		this.lastResult = 0;
		this.counter = 0;
		this.initialize(true);
	}

	/**
	 * Generate 256 more pseudorandom numbers into the results array.
	 */
	private void generate() {
		// The counter makes each batch differ even when the state would otherwise repeat.
		lastResult += ++counter;
		int x;
		int y;

		// Loop unrolled by four
		int destination = 0;
		int mixIndex = 128;
		while (destination < 128) {

			x = this.state[destination];
			accumulator ^= accumulator << 13;
			accumulator += this.state[mixIndex++];
			// (x & 0x3FC) >> 2 picks one of 256 state words from bits 2 to 9 of x, so the index is
			// always in range.
			y = this.state[(x & 0x3FC) >> 2] + accumulator + lastResult;
			this.state[destination] = y;
			this.results[destination++] = lastResult = this.state[(y >> 8 & 0x3FC) >> 2] + x;

			x = this.state[destination];
			accumulator ^= accumulator >>> 6;
			accumulator += this.state[mixIndex++];
			y = this.state[(x & 0x3FC) >> 2] + accumulator + lastResult;
			this.state[destination] = y;
			this.results[destination++] = lastResult = this.state[(y >> 8 & 0x3FC) >> 2] + x;

			x = this.state[destination];
			accumulator ^= accumulator << 2;
			accumulator += this.state[mixIndex++];
			y = this.state[(x & 0x3FC) >> 2] + accumulator + lastResult;
			this.state[destination] = y;
			this.results[destination++] = lastResult = this.state[(y >> 8 & 0x3FC) >> 2] + x;

			x = this.state[destination];
			accumulator ^= accumulator >>> 16;
			accumulator += this.state[mixIndex++];
			y = this.state[(x & 0x3FC) >> 2] + accumulator + lastResult;
			this.state[destination] = y;
			this.results[destination++] = lastResult = this.state[(y >> 8 & 0x3FC) >> 2] + x;
		}

		mixIndex = 0;
		while (mixIndex < 128) {

			x = this.state[destination];
			accumulator ^= accumulator << 13;
			accumulator += this.state[mixIndex++];
			y = this.state[(x & 0x3FC) >> 2] + accumulator + lastResult;
			this.state[destination] = y;
			this.results[destination++] = lastResult = this.state[(y >> 8 & 0x3FC) >> 2] + x;

			x = this.state[destination];
			accumulator ^= accumulator >>> 6;
			accumulator += this.state[mixIndex++];
			y = this.state[(x & 0x3FC) >> 2] + accumulator + lastResult;
			this.state[destination] = y;
			this.results[destination++] = lastResult = this.state[(y >> 8 & 0x3FC) >> 2] + x;

			x = this.state[destination];
			accumulator ^= accumulator << 2;
			accumulator += this.state[mixIndex++];
			y = this.state[(x & 0x3FC) >> 2] + accumulator + lastResult;
			this.state[destination] = y;
			this.results[destination++] = lastResult = this.state[(y >> 8 & 0x3FC) >> 2] + x;

			x = this.state[destination];

			accumulator ^= accumulator >>> 16;
			accumulator += this.state[mixIndex++];
			y = this.state[(x & 0x3FC) >> 2] + accumulator + lastResult;
			this.state[destination] = y;
			this.results[destination++] = lastResult = this.state[(y >> 8 & 0x3FC) >> 2] + x;
		}
	}

	/**
	 * Initializes the state and the first set of results for the generator.
	 * 
	 * @param mixToResults
	 *          Whether to mix the current results into the state.<br/>
	 *          True if seeding, false for the default initialization.
	 */
	private void initialize(boolean mixToResults) {

		// All eight mixing words start from the same constant; only the mixing rounds and the seed
		// make them differ.
		int bits = -1640531527;
		int sigma = -1640531527;
		int theta = -1640531527;
		int lambda = -1640531527;
		int from = -1640531527;
		int phi = -1640531527;
		int c_ = -1640531527;
		int mu = -1640531527;

		// Initialize the golden ratio and mix 4 times
		for (int i = 0; i < 4; i++) {
			mu ^= c_ << 11;
			from += mu;
			c_ += phi;
			c_ ^= phi >>> 2;
			lambda += c_;
			phi += from;
			phi ^= from << 8;
			theta += phi;
			from += lambda;
			from ^= lambda >>> 16;
			sigma += from;
			lambda += theta;
			lambda ^= theta << 10;
			bits += lambda;
			theta += sigma;
			theta ^= sigma >>> 4;
			mu += theta;
			sigma += bits;
			sigma ^= bits << 8;
			c_ += sigma;
			bits += mu;
			bits ^= mu >>> 9;
			phi += bits;
			mu += c_;
		}

		// Fill in the state array, mixing in the results when seeding
		for (int i = 0; i < 256; i += 8) {
			if (mixToResults) {
				mu += this.results[i];
				c_ += this.results[i + 1];
				phi += this.results[i + 2];
				from += this.results[i + 3];
				lambda += this.results[i + 4];
				theta += this.results[i + 5];
				sigma += this.results[i + 6];
				bits += this.results[i + 7];
			}
			mu ^= c_ << 11;
			from += mu;
			c_ += phi;
			c_ ^= phi >>> 2;
			lambda += c_;
			phi += from;
			phi ^= from << 8;
			theta += phi;
			from += lambda;
			from ^= lambda >>> 16;
			sigma += from;
			lambda += theta;
			lambda ^= theta << 10;
			bits += lambda;
			theta += sigma;
			theta ^= sigma >>> 4;
			mu += theta;
			sigma += bits;
			sigma ^= bits << 8;
			c_ += sigma;
			bits += mu;
			bits ^= mu >>> 9;
			phi += bits;
			mu += c_;
			this.state[i] = mu;
			this.state[i + 1] = c_;
			this.state[i + 2] = phi;
			this.state[i + 3] = from;
			this.state[i + 4] = lambda;
			this.state[i + 5] = theta;
			this.state[i + 6] = sigma;
			this.state[i + 7] = bits;
		}

		// When seeding, make a second pass so every seed word affects the whole state
		if (mixToResults) {
			// Second pass folds the first-pass state back in so each seed word spreads across the
			// whole table.
			for (int i = 0; i < 256; i += 8) {
				mu += this.state[i];
				c_ += this.state[i + 1];
				phi += this.state[i + 2];
				from += this.state[i + 3];
				lambda += this.state[i + 4];
				theta += this.state[i + 5];
				sigma += this.state[i + 6];
				bits += this.state[i + 7];
				mu ^= c_ << 11;
				from += mu;
				c_ += phi;
				c_ ^= phi >>> 2;
				lambda += c_;
				phi += from;
				phi ^= from << 8;
				theta += phi;
				from += lambda;
				from ^= lambda >>> 16;
				sigma += from;
				lambda += theta;
				lambda ^= theta << 10;
				bits += lambda;
				theta += sigma;
				theta ^= sigma >>> 4;
				mu += theta;
				sigma += bits;
				sigma ^= bits << 8;
				c_ += sigma;
				bits += mu;
				bits ^= mu >>> 9;
				phi += bits;
				mu += c_;
				this.state[i] = mu;
				this.state[i + 1] = c_;
				this.state[i + 2] = phi;
				this.state[i + 3] = from;
				this.state[i + 4] = lambda;
				this.state[i + 5] = theta;
				this.state[i + 6] = sigma;
				this.state[i + 7] = bits;
			}
		}

		this.generate();
		// index 256 means the batch just generated is read from results[255] downward.
		this.index = 256;
	}

	/**
	 * Returns the next pseudorandom number, generating a new batch when the
	 * current one is used up.
	 */
	public final int nextInt() {
		// Reads results from top to bottom; when index hits 0 after handing out results[0], a new
		// batch is made and reading restarts at 255.
		if (0 == this.index--) {
			this.generate();
			this.index = 255;
		}
		return this.results[this.index];
	}
}
