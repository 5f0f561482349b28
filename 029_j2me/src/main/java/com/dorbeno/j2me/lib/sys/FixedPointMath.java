/*
 * Fixed-point helpers on 16.16 integers, where 0x10000 is 1.0. loadTables reads the sine and
 * cosine tables from /math.bin and must run before sin or cos, which linearly interpolate between
 * neighbouring entries. sqrt and parseFixed work in the same format, and the remaining methods
 * scan or count the bits of an int.
 */
package com.dorbeno.j2me.lib.sys;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FixedPointMath {
   private static int[] cosTable  = null;
   private static int[] sinTable  = null;
   /**
    * 85.33333 in 16.16, used by cos to scale angles below 0xC000 into table steps.
    */
   private final static int tableStep   = parseFixed("85.33333");

   /**
    * Reads a short count and that many ints for the sine table, then two shorts whose sum is the
    * count of cosine ints; an IOException stops reading and leaves the remaining entries 0.
    */
   public final static void loadTables() {
      InputStream is = Application.instance.getClass().getResourceAsStream("/math.bin");
      DataInputStream dis = new DataInputStream(is);
      try {
         int len = dis.readShort();
         int index = 0;
         sinTable = new int[len];
         while (len-- > 0)
            sinTable[index++] = dis.readInt();
         len = dis.readShort();
         int len2 = dis.readShort();
         cosTable = new int[len + len2];
         for (index = 0; index < len + len2; index++)
            cosTable[index] = dis.readInt();   
      }
      catch (IOException e) { ; /* Ignore */ }
      finally {
         try { dis.close(); } catch (IOException e) { ; /* Ignore */ }
      }
   }

   public final static int sin(int angle) {
      // The integer part of angle, modulo 256, picks entry i and the low 16 bits are the fraction
      // f; the result is t[i]*(1-f) + t[i+1]*f, so entry i+1 must exist.
      int   tableIndex   = (angle >> 0x10) & 0xFF;
      int   remainder   = angle & 0xFFFF;
      int val =
       (((sinTable[tableIndex] ^ (0x10000 - remainder)) & 0x08000000) != 0 ?
         -(int) (((long) (-sinTable[tableIndex])) * (0x10000 - remainder) >> 0x10) :
         (int) (((long) sinTable[tableIndex]) * (0x10000 - remainder) >> 0x10)) +
      (((sinTable[tableIndex + 1] ^ remainder) & 0x08000000) != 0 ?
         -(int) (((long) (-sinTable[tableIndex + 1])) * (remainder) >> 0x10) :
         (int) (((long) sinTable[tableIndex + 1]) * (remainder) >> 0x10));
      return val;
   }

   public final static int cos(int angle) {
      boolean negate = false;
      int   tableIndex   = 0;
      // A negative angle is handled as its magnitude, and the result is negated.
      if (angle < 0) {
         angle = -angle;
         negate = true;
      }
      // Below 0xC000 the angle is multiplied by 85.33333, so 0x8000 becomes 42.67 and reads
      // entries 42 and 43; from 0xC000 on, the excess is multiplied by 0x300 and indexing starts
      // at entry 65.
      if (angle < 0xC000) {
         angle = (int) (((long) angle * (long) tableStep) >> 0x10);
      }
      else {
         angle -= (0xC000);
         angle *= (0x300);
         tableIndex = 0x41;
      }
      // A magnitude of exactly 1.0 scales to 192.0 and returns 64.0 with the input's sign.
      if(angle >= 0xC00000) return (negate ? -0x400000 : 0x400000);
      tableIndex += (angle < 0 ? -(-angle >> 0x10) : angle >> 0x10);
      angle &= 0xFFFF;
      int valF =
         (((cosTable[tableIndex] ^ (0x10000 - angle)) & 0x08000000) != 0 ?
         -(int) (((long) -cosTable[tableIndex]) * (0x10000 - angle) >> 0x10) :
         (int) (((long) cosTable[tableIndex]) * (0x10000 - angle) >> 0x10)) +
      (((cosTable[tableIndex + 1] ^ angle) & 0x08000000) != 0 ?
         -(int) (((long) -cosTable[tableIndex + 1]) * (angle) >> 0x10) :
         (int) (((long) cosTable[tableIndex + 1]) * (angle) >> 0x10));
      return (negate ? -valF : valF);
   }

   /**
    * Digit-by-digit square root: scale halves each pass and is added to b whenever (b+scale)^2 -
    * b^2, held in c, still fits in the remainder a; for 4.0, trying 4.0 gives 16.0, which is too
    * big, while 2.0 fits and leaves a at 0, so the result is 2.0. Zero or negative input returns
    * 0.
    */
   public final static int sqrt(int input) {
      int scale = (input > 0x10000 ? input : 0x10000);
      int a = input;
      int b = 0;
      do {
         long c = (((long) scale * (long) ((b << 1) + scale)) >> 0x10);
         if (c <= a) {
            a -= c;
            b += scale;
         }
      } while ((scale = scale >> 1) != 0);
      return b;
   }

   /**
    * Digits build n, a '-' anywhere makes it negative and other characters are ignored; after '.',
    * d gains a factor of 10 per digit, so "85.33333" gives n 8533333 and d 100000 and returns
    * (8533333 << 16) / 100000. Without fraction digits n is simply shifted left 16, so "12" gives
    * 0xC0000.
    */
   public final static int parseFixed(String s1) {
      long n  = 0L;
      int  d  = 0;
      int  ns = 0;
      for (int i = 0; i < s1.length(); i++) {
         char c1 = s1.charAt(i);
         if (c1 == '.') d = 1;
         else if (c1 == '-') ns = 1;
         else if (c1 >= '0' && c1 <= '9') {
            long nn = n * 10;
            d *= 10;
            nn += c1 - '0';
            n = nn;
         }
      }
      if (ns != 0) n = -n;
      if (d > 1) {
         return (int) (((long) (int) n << 0x10L) / d);
      }
      else if ((int) n < 0) {
         return -(-(int) n << 0x10);
      }
      else {
         return (int) n << 0x10;
      }
   }

   /**
    * Returns the lowest set bit above startIdx, or -1; a startIdx of -1 starts at bit 0, and zero
    * nibbles are skipped whole, so 0b10100 from 2 returns 4.
    */
   public static int nextSetBit(int bitBuffer, int startIdx) {
      if (bitBuffer == 0 || startIdx == 0x1F) return -1;
      startIdx++;
      for (int i = startIdx >> 2; i < (32 >> 2); i++) {
         if ((bitBuffer & (0xF << (i << 2))) != 0) {
            int subStart = (startIdx >> 2 == i) ? startIdx & 0x03 : 0;
            for (int j = subStart; j < (0x20 >> 3); j++) {
               int bit = (i << 2) + j;
               if ((bitBuffer & (0x1 << bit)) != 0) return bit;
            }
         }
      }
      return -1;
   }

   /**
    * Returns the highest set bit below startIdx, or -1; a startIdx of -1 includes bit 31, so
    * 0b10100 from 4 returns 2.
    */
   public static int previousSetBit(int bitBuffer, int startIdx) {
      if (bitBuffer == 0 || startIdx == 0) return -1;
      if (startIdx == -1) startIdx = 0x1F;
      else startIdx--;
      for (int i = startIdx >> 2; i >= 0; i--) {
         if ((bitBuffer & (0xF << (i << 2))) != 0) {
            int subStart = (startIdx >> 2 == i) ? startIdx & 0x03 : 3;
            for (int j = subStart; j >= 0; j--) {
               int bit = (i << 2) + j;
               if ((bitBuffer & (0x1 << bit)) != 0) return bit;
            }
         }
      }
      return -1;
   }

   /**
    * Parallel bit count: sums bit pairs, then nibbles, then bytes, and the multiply gathers the
    * byte sums into the top byte; 0xFF gives 8.
    */
   public static int bitCount(int val) {
      val = val - ((val >> 1) & 0x55555555);
      val = (val & 0x33333333) + ((val >> 2) & 0x33333333);
      return ((val + (val >> 4)) & 0x0f0f0f0f) * 0x01010101 >> 24;
   }
}
