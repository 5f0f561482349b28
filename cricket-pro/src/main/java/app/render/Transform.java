/*
 * Represents a plane as a unit normal and an offset, so that distance returns a point's signed
 * distance from that plane in 16.16 fixed point.
 */
package app.render;

import unnamed.FixedMath;
import unnamed.VectorMath;

public final class Transform
{
   /**
    * Unit normal in 16.16; MatrixMath.combineMatrices may share this array between two Transforms.
    */
   int[] vector = new int[3];
   /**
    * Minus the dot product of the plane's point with the unit normal, so distance returns 0 at
    * that point.
    */
   int offset;

   // derive the plane through a point with the given normal
   public final void update(int[] pos, int[] normal)
   {
      // Squared length in 16.16, summed in long so large components cannot overflow; normal
      // (0,0,65536) gives 65536.
      long mag = ((long)normal[0] * normal[0] >> 16) + ((long)normal[1] * normal[1] >> 16) + ((long)normal[2] * normal[2] >> 16);
      // A near-zero normal gives a zero vector, so offset becomes 0 and distance then always
      // returns 0.
      if (mag <= 16)
      {
         vector[0] = vector[1] = vector[2] = 0;
      }
      else if (mag < 2097152)
      {
          // very small
         int[] temp = { normal[0] < 0 ? -((-normal[0]) << 5) : normal[0] << 5,
            normal[1] < 0 ? -((-normal[1]) << 5) : normal[1] << 5,
            normal[2] < 0 ? -((-normal[2]) << 5) : normal[2] << 5 };
         // Under 32.0 the components are scaled up 32 times first to keep precision, and the unit
         // vector does not change with the scale. Negatives are shifted as magnitudes so rounding
         // is the same for both signs.
         mag = ((long)temp[0] * temp[0] >> 16) + ((long)temp[1] * temp[1] >> 16) + ((long)temp[2] * temp[2] >> 16);
         mag = FixedMath.sqrt((int)mag);
         mag = FixedMath.divide(65536, (int)mag);
         vector[0] = FixedMath.multiply(temp[0], (int)mag);
         vector[1] = FixedMath.multiply(temp[1], (int)mag);
         vector[2] = FixedMath.multiply(temp[2], (int)mag);
         mag = mag >> 5;
      }
      else if (mag > 2147483647)
      {
          // very big
         int[] temp  = { normal[0] < 0 ? -((-normal[0]) >> 8) : normal[0] >> 8,
            normal[1] < 0 ? -((-normal[1]) >> 8) : normal[1] >> 8,
            normal[2] < 0 ? -((-normal[2]) >> 8) : normal[2] >> 8 };
         // Past the int range the components are scaled down 256 times so the squared length fits
         // the int cast, and the direction again stays the same.
         mag = ((long)temp[0] * temp[0] >> 16) + ((long)temp[1] * temp[1] >> 16) + ((long)temp[2] * temp[2] >> 16);
         mag               = FixedMath.sqrt((int)mag);
         mag               = FixedMath.divide(65536, (int)mag);
         vector[0]   = FixedMath.multiply(temp[0], (int)mag);
         vector[1]   = FixedMath.multiply(temp[1], (int)mag);
         vector[2]   = FixedMath.multiply(temp[2], (int)mag);
         mag               = mag << 8;
      }
      else  //just right
      {
         // In the ordinary range each component is divided by the square root of mag.
         int t = FixedMath.sqrt((int)mag);
         t = FixedMath.divide(65536, t);
         vector[0] = FixedMath.multiply(normal[0], t);
         vector[1] = FixedMath.multiply(normal[1], t);
         vector[2] = FixedMath.multiply(normal[2], t);
      }

      offset = -VectorMath.dot3(pos, vector);
   }


   public final int distance(int[] pos)
   {
      return VectorMath.dot3(vector, pos) + offset;
   }
}
