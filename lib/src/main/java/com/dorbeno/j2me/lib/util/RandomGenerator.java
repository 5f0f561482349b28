/*
 * Produces pseudo-random 32-bit ints in the ISAAC style: mix scrambles a 256-word state, and
 * refill turns that state into a block of 256 outputs. setSeed spreads one int over the output
 * array and has mix fold it into the state. The constructor uses no seed material, so every
 * unseeded instance yields the same sequence. nextInt hands out each block from the top down and
 * refills when the block is used up.
 */
package com.dorbeno.j2me.lib.util;

public final class RandomGenerator
{
   public RandomGenerator()
   {
      this.state = new int[256];
      this.output = new int[256];
      // Accumulator and counters are still 0 here, which keeps the unseeded sequence fixed.
      this.mix(false);
   }
   
   public final void setSeed(int seed)
   {
      for (int i = 0; i < 256; i++)
      {
         // output serves as seed input for mix(true) and is overwritten by the refill at its end;
         // for example, seed 3 gives output[2] = 6 ^ 3 = 5.
         this.output[i] = (seed * i) ^ seed;
      }
      
      // Clearing the running words first makes a seed reproduce the same sequence whatever was
      // drawn before.
      this.accumulator = 0;
      this.counterA = 0;
      this.counterB = 0;
      this.mix(true);
   }
   
   // Regenerates the whole 256-word output block from the internal state.
   private void refill()
   {
      // counterB counts blocks; adding it to counterA, which carries the last output word, feeds
      // the block number into the first new state word.
      this.counterA += ++this.counterB;
      int i = 0;
      // j starts half an array ahead of i, so each state word is paired with the word 128
      // positions away.
      int j = 128;
      
      while (i < 128)
      {
         // Each step: x picks state[(x >>> 2) & 255], and the new state word y adds the
         // accumulator and counterA. The output is state[(y >> 10) & 255] plus x, which also
         // becomes counterA for the next step. The four unrolled steps rotate the accumulator
         // shifts.
         int x = this.state[i];
         this.accumulator ^= this.accumulator << 13;
         this.accumulator += this.state[j++];
         int y;
         this.state[i] = y = this.state[(x & 1020) >> 2] + this.accumulator + this.counterA;
         this.output[i++] = this.counterA = this.state[(y >> 8 & 1020) >> 2] + x;
         x = this.state[i];
         this.accumulator ^= this.accumulator >>> 6;
         this.accumulator += this.state[j++];
         this.state[i] = y = this.state[(x & 1020) >> 2] + this.accumulator + this.counterA;
         this.output[i++] = this.counterA = this.state[(y >> 8 & 1020) >> 2] + x;
         x = this.state[i];
         this.accumulator ^= this.accumulator << 2;
         this.accumulator += this.state[j++];
         this.state[i] = y = this.state[(x & 1020) >> 2] + this.accumulator + this.counterA;
         this.output[i++] = this.counterA = this.state[(y >> 8 & 1020) >> 2] + x;
         x = this.state[i];
         this.accumulator ^= this.accumulator >>> 16;
         this.accumulator += this.state[j++];
         this.state[i] = y = this.state[(x & 1020) >> 2] + this.accumulator + this.counterA;
         this.output[i++] = this.counterA = this.state[(y >> 8 & 1020) >> 2] + x;
      }
      
      // i is not reset and continues at 128, so this pass rewrites the upper half while reading
      // the lower half just rewritten.
      j = 0;
      while (j < 128)
      {
         int x = this.state[i];
         this.accumulator ^= this.accumulator << 13;
         this.accumulator += this.state[j++];
         int y;
         this.state[i] = y = this.state[(x & 1020) >> 2] + this.accumulator + this.counterA;
         this.output[i++] = this.counterA = this.state[(y >> 8 & 1020) >> 2] + x;
         x = this.state[i];
         this.accumulator ^= this.accumulator >>> 6;
         this.accumulator += this.state[j++];
         this.state[i] = y = this.state[(x & 1020) >> 2] + this.accumulator + this.counterA;
         this.output[i++] = this.counterA = this.state[(y >> 8 & 1020) >> 2] + x;
         x = this.state[i];
         this.accumulator ^= this.accumulator << 2;
         this.accumulator += this.state[j++];
         this.state[i] = y = this.state[(x & 1020) >> 2] + this.accumulator + this.counterA;
         this.output[i++] = this.counterA = this.state[(y >> 8 & 1020) >> 2] + x;
         x = this.state[i];
         this.accumulator ^= this.accumulator >>> 16;
         this.accumulator += this.state[j++];
         this.state[i] = y = this.state[(x & 1020) >> 2] + this.accumulator + this.counterA;
         this.output[i++] = this.counterA = this.state[(y >> 8 & 1020) >> 2] + x;
      }
   }
   
   /**
    * Eight running words start from one fixed constant and get four warm-up rounds. Then each
    * group of eight is mixed and stored in state, with seed words from output added first when
    * seeded. A seeded run then makes a second pass that adds the new state back in, so every seed
    * word reaches every state word.
    */
   private void mix(boolean seeded)
   {
      int a = -1640531527;
      int b = -1640531527;
      int c = -1640531527;
      int d = -1640531527;
      int e = -1640531527;
      int f = -1640531527;
      int g = -1640531527;
      int h = -1640531527;
      for (int i = 0; i < 4; i++)
      {
         h ^= g << 11;
         e += h;
         g += f;
         g ^= f >>> 2;
         d += g;
         f += e;
         f ^= e << 8;
         c += f;
         e += d;
         e ^= d >>> 16;
         b += e;
         d += c;
         d ^= c << 10;
         a += d;
         c += b;
         c ^= b >>> 4;
         h += c;
         b += a;
         b ^= a << 8;
         g += b;
         a += h;
         a ^= h >>> 9;
         f += a;
         h += g;
      }
      
      for (int i = 0; i < 256; i += 8)
      {
         if (seeded)
         {
            h += this.output[i];
            g += this.output[i + 1];
            f += this.output[i + 2];
            e += this.output[i + 3];
            d += this.output[i + 4];
            c += this.output[i + 5];
            b += this.output[i + 6];
            a += this.output[i + 7];
         }
         h ^= g << 11;
         e += h;
         g += f;
         g ^= f >>> 2;
         d += g;
         f += e;
         f ^= e << 8;
         c += f;
         e += d;
         e ^= d >>> 16;
         b += e;
         d += c;
         d ^= c << 10;
         a += d;
         c += b;
         c ^= b >>> 4;
         h += c;
         b += a;
         b ^= a << 8;
         g += b;
         a += h;
         a ^= h >>> 9;
         f += a;
         h += g;
         this.state[i] = h;
         this.state[i + 1] = g;
         this.state[i + 2] = f;
         this.state[i + 3] = e;
         this.state[i + 4] = d;
         this.state[i + 5] = c;
         this.state[i + 6] = b;
         this.state[i + 7] = a;
      }
      
      if (seeded)
         for (int i = 0; i < 256; i += 8)
         {
            h += this.state[i];
            g += this.state[i + 1];
            f += this.state[i + 2];
            e += this.state[i + 3];
            d += this.state[i + 4];
            c += this.state[i + 5];
            b += this.state[i + 6];
            a += this.state[i + 7];
            h ^= g << 11;
            e += h;
            g += f;
            g ^= f >>> 2;
            d += g;
            f += e;
            f ^= e << 8;
            c += f;
            e += d;
            e ^= d >>> 16;
            b += e;
            d += c;
            d ^= c << 10;
            a += d;
            c += b;
            c ^= b >>> 4;
            h += c;
            b += a;
            b ^= a << 8;
            g += b;
            a += h;
            a ^= h >>> 9;
            f += a;
            h += g;
            this.state[i] = h;
            this.state[i + 1] = g;
            this.state[i + 2] = f;
            this.state[i + 3] = e;
            this.state[i + 4] = d;
            this.state[i + 5] = c;
            this.state[i + 6] = b;
            this.state[i + 7] = a;
         }
      
      // Produces the first block; index 256 lets the next nextInt return output[255] without
      // another refill.
      this.refill();
      this.index = 256;
   }
   
   public final int nextInt()
   {
      // The post-decrement test fires only when index was 0. After mix, calls 1 to 256 return
      // output[255] down to output[0], and call 257 refills and returns the new output[255].
      if (0 == this.index--)
      {
         this.refill();
         this.index = 255;
      }
      
      return this.output[this.index];
   }
   
   public int[] output;
   private int[] state;
   public int index;
   private int accumulator;
   private int counterA;
   private int counterB;
}
