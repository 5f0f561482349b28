/*
 * Generates pseudo-random ints from 256 words of internal state. initState mixes eight running
 * values into memory, generate stirs memory into a fresh batch of 256 outputs in results, and
 * nextInt hands these out from the end downward. results also serves as seed input: seed fills it
 * from the seed before initState(true) folds it into memory. The constructor runs
 * initState(false), so an unseeded generator always yields the same sequence.
 */
package unnamed;

public final class RandomGenerator
{
	/**
	 * Holds the current batch of 256 outputs, which nextInt reads downward from index. seed also
	 * writes its seed words here before they are mixed into memory.
	 */
	public int[] results;
	/**
	 * Counts the outputs in results not yet returned. initState sets it to 256, so the first
	 * nextInt returns results[255].
	 */
	public int index;
	
	/**
	 * The 256-word state that generate both reads and rewrites on each pass.
	 */
	private int[] memory;
	/**
	 * accumulator, lastValue and counter carry over between calls to generate. seed zeroes all
	 * three before reseeding, and the constructor leaves them at their default of 0.
	 */
	private int accumulator;
	private int lastValue;
	private int counter;
	
	public RandomGenerator()
	{
		memory = new int[256];
		results = new int[256];
		
		initState(false);
	}
	
	public final void seed(int seed)
	{	
		// Spreads the seed over all 256 words. Because * binds tighter than ^, each word is
		// (seed*i) xor seed; seed 3 gives word 2 = 6 ^ 3 = 5.
		for (int i = 0; i < 256; i++)
		{
			results[i] = seed * i ^ seed;
		}
		
		// Zeroed so that the same seed reproduces the same sequence no matter what was drawn
		// before, since initState then rewrites all of memory.
		accumulator = 0;
		lastValue = 0;
		counter = 0;
		initState(true);
	}
	
	// Refills results; each pass mixes four entries, shifting the accumulator by 13, 6, 2 and 16 in turn
	public final void generate()
	{
		int componentA;
		int componentC;
		int n;
		int values;
		
		// counter rises by one per call and lastValue takes it in, so successive batches start
		// from different values.
		lastValue += ++counter;
		componentA = 0;
		componentC = 0x80;
		
		// In the first half, componentA walks entries 0 to 127 while componentC supplies partner
		// entries 128 to 255.
		while (componentA < 128)
		{
			// Each step replaces the old entry n with an entry chosen by bits 2 to 9 of n, plus
			// the accumulator and lastValue. The output is another entry chosen by bits 10 to 17
			// of the new value, plus n, and it also becomes lastValue.
			n = memory[componentA];
			accumulator ^= accumulator << 13;
			accumulator += memory[componentC++];
			memory[componentA] = memory[(n & 0x3fc) >> 2] + accumulator + lastValue;
			values = memory[componentA];
			results[componentA++] = lastValue = memory[(values >> 8 & 0x3fc) >> 2] + n;
			
			n = memory[componentA];
			accumulator ^= accumulator >>> 6;
			accumulator += memory[componentC++];
			memory[componentA] = memory[(n & 0x3fc) >> 2] + accumulator + lastValue;
			values = memory[componentA];
			results[componentA++] = lastValue = memory[(values >> 8 & 0x3fc) >> 2] + n;
			
			n = memory[componentA];
			accumulator ^= accumulator << 2;
			accumulator += memory[componentC++];
			memory[componentA] = memory[(n & 0x3fc) >> 2] + accumulator + lastValue;
			values = memory[componentA];
			results[componentA++] = lastValue = memory[(values >> 8 & 0x3fc) >> 2] + n;
			
			n = memory[componentA];
			accumulator ^= accumulator >>> 16;
			accumulator += memory[componentC++];
			memory[componentA] = memory[(n & 0x3fc) >> 2] + accumulator + lastValue;
			values = memory[componentA];
			results[componentA++] = lastValue = memory[(values >> 8 & 0x3fc) >> 2] + n;
		}
		
		// In the second half, componentA continues from 128 to 255 while componentC restarts at 0,
		// so every entry is paired with the one 128 places away.
		componentC = 0;
		
		while (componentC < 128)
		{
			n = memory[componentA];
			accumulator ^= accumulator << 13;
			accumulator += memory[componentC++];
			memory[componentA] = memory[(n & 0x3fc) >> 2] + accumulator + lastValue;
			values = memory[componentA];
			results[componentA++] = lastValue = memory[(values >> 8 & 0x3fc) >> 2] + n;
			
			n = memory[componentA];
			accumulator ^= accumulator >>> 6;
			accumulator += memory[componentC++];
			memory[componentA] = memory[(n & 0x3fc) >> 2] + accumulator + lastValue;
			values = memory[componentA];
			results[componentA++] = lastValue = memory[(values >> 8 & 0x3fc) >> 2] + n;
			
			n = memory[componentA];
			accumulator ^= accumulator << 2;
			accumulator += memory[componentC++];
			memory[componentA] = memory[(n & 0x3fc) >> 2] + accumulator + lastValue;
			values = memory[componentA];
			results[componentA++] = lastValue = memory[(values >> 8 & 0x3fc) >> 2] + n;
			
			n = memory[componentA];
			accumulator ^= accumulator >>> 16;
			accumulator += memory[componentC++];
			memory[componentA] = memory[(n & 0x3fc) >> 2] + accumulator + lastValue;
			values = memory[componentA];
			results[componentA++] = lastValue = memory[(values >> 8 & 0x3fc) >> 2] + n;
		}
	}
	
	// Mixes the golden-ratio constant, and with useSeed the values in results, into memory
	public final void initState(boolean useSeed)
	{
		final int RANDOM_CONST = 0x9e3779b9;
		int componentA;
		int componentB;
		int componentC;
		int componentD;
		int componentE;
		int componentF;
		int componentG;
		int componentH;

		// All eight values start at the same constant, and the four rounds below scramble them
		// before any state is written.
		componentA = componentB = componentC = componentD = componentE = componentF = componentG = componentH = RANDOM_CONST;

		for (int i = 0; i < 4; i++)
		{
			componentA ^= componentB << 11;  componentD += componentA; componentB += componentC;
			componentB ^= componentC >>> 2;  componentE += componentB; componentC += componentD;
			componentC ^= componentD << 8;   componentF += componentC; componentD += componentE;
			componentD ^= componentE >>> 16; componentG += componentD; componentE += componentF;
			componentE ^= componentF << 10;  componentH += componentE; componentF += componentG;
			componentF ^= componentG >>> 4;  componentA += componentF; componentG += componentH;
			componentG ^= componentH << 8;   componentB += componentG; componentH += componentA;
			componentH ^= componentA >>> 9;  componentC += componentH; componentA += componentB;
		}
	
		// Each block of 8 adds eight result words when seeding, scrambles, and stores the eight
		// values into memory. All 256 words are rewritten, and the running values carry from block
		// to block.
		for (int i = 0; i < 256; i += 8)
		{
			if (useSeed)
			{
				componentA += results[i];       componentB += results[i + 1];
				componentC += results[i + 2];   componentD += results[i + 3];
				componentE += results[i + 4];   componentF += results[i + 5];
				componentG += results[i + 6];   componentH += results[i + 7];
			}
	
			componentA ^= componentB << 11;  componentD += componentA; componentB += componentC;
			componentB ^= componentC >>> 2;  componentE += componentB; componentC += componentD;
			componentC ^= componentD << 8;   componentF += componentC; componentD += componentE;
			componentD ^= componentE >>> 16; componentG += componentD; componentE += componentF;
			componentE ^= componentF << 10;  componentH += componentE; componentF += componentG;
			componentF ^= componentG >>> 4;  componentA += componentF; componentG += componentH;
			componentG ^= componentH << 8;   componentB += componentG; componentH += componentA;
			componentH ^= componentA >>> 9;  componentC += componentH; componentA += componentB;
	
			memory[i]= componentA;           memory[i + 1]= componentB;
			memory[i + 2]= componentC;       memory[i + 3]= componentD;
			memory[i + 4]= componentE;       memory[i + 5]= componentF;
			memory[i + 6]= componentG;       memory[i + 7]= componentH;
		}
			
		// The second pass folds the freshly written memory back in while the running values
		// already carry every seed word. As a result, every memory word depends on the whole seed,
		// not just on earlier seed words.
		if (useSeed)
		{
			for (int i = 0; i < 256; i += 8)
			{
				componentA += memory[i];       componentB += memory[i + 1];
				componentC += memory[i + 2];   componentD += memory[i + 3];
				componentE += memory[i + 4];   componentF += memory[i + 5];
				componentG += memory[i + 6];   componentH += memory[i + 7];
				
				componentA ^= componentB << 11;  componentD += componentA; componentB += componentC;
				componentB ^= componentC >>> 2;  componentE += componentB; componentC += componentD;
				componentC ^= componentD << 8;   componentF += componentC; componentD += componentE;
				componentD ^= componentE >>> 16; componentG += componentD; componentE += componentF;
				componentE ^= componentF << 10;  componentH += componentE; componentF += componentG;
				componentF ^= componentG >>> 4;  componentA += componentF; componentG += componentH;
				componentG ^= componentH << 8;   componentB += componentG; componentH += componentA;
				componentH ^= componentA >>> 9;  componentC += componentH; componentA += componentB;
				
				memory[i] = componentA;           memory[i + 1] = componentB;
				memory[i + 2] = componentC;       memory[i + 3] = componentD;
				memory[i + 4] = componentE;       memory[i + 5] = componentF;
				memory[i + 6] = componentG;       memory[i + 7] = componentH;
			}
		}
		
		// Fills results with a first batch from the new state, replacing the seed words. Setting
		// index to 256 then marks the whole batch as unread.
		generate();
		
		index = 256;
	}
	
	public final int nextInt()
	{
		// index is post-decremented: from 256 it returns results[255] and counts down to
		// results[0]. When index is 0 the test passes and index becomes -1; generate then refills
		// results, and results[255] comes next with index 255.
		if (0 == index--)
		{
			generate();
			index = 255;
		}
		return results[index];
	}
}
