/*
 * Builds 16.16 fixed-point camera matrices and projects 3D points to screen coordinates. lookAt
 * and setPerspective fill caller-supplied 4x4 matrices. setCamera multiplies a view matrix by a
 * projection matrix into the shared flat array that project reads, so setCamera must run before
 * project and again whenever either matrix changes. setViewport sets the half-extents that project
 * scales by. loadFrames fills the public frame tables from a resource; all state is static and
 * shared by every caller.
 */
package com.dorbeno.j2me.lib.render;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;
import java.io.DataInputStream;

/**
 * Every field is static, so calls from more than one thread overwrite each other's scratch arrays
 * and the camera transform.
 */
public final class Projection {
   /**
    * Scratch for view times projection, filled by setCamera and then copied into transform.
    */
   private static int[][] product = new int[4][4];
   private static int[][] transform = new int[4][4];
   /**
    * Row r, column c of the combined transform sits at index r*4+c; project reads entries 12 to 15
    * as the translation row.
    */
   private static int[] transformFlat = new int[16];
   /**
    * One 4x3 block per frame, indexed by frame; frameKeys, frameTypes and frameIndices are
    * parallel arrays of the same length, all sized by loadFrames.
    */
   public static int[][][] frames;
   public static int[] frameKeys;
   public static int[] frameTypes;
   public static int[] frameIndices;
   private static int offsetX = 0;
   private static int offsetY = 0;
   /**
    * The defaults give halfWidth 88 and halfHeight 110; only setViewport keeps the halves in step
    * with the sizes.
    */
   private static int viewportWidth = 176;
   private static int viewportHeight = 220;
   private static int halfWidth = viewportWidth >> 1;
   private static int halfHeight = viewportHeight >> 1;
   /**
    * After setCamera its normal is the directionTemp array itself rather than a copy, so the next
    * setCamera call changes it.
    */
   private static Plane cameraPlane = new Plane();
   private static Plane workPlane = new Plane();
   private static int[] eyeTemp = new int[3];
   private static int[] directionTemp = new int[3];
   private static int[] upTemp = new int[3];
   private static int[] rightTemp = new int[3];
   private static int[] forwardTemp = new int[3];

   // All arithmetic is 16.16 fixed point.
   public static void setCamera(int[][] view, int[][] projection, int[] eye) {
      // Locals alias the static scratch so the unrolled loop below writes straight into product.
      int[][] result = product;
      int[][] rhs = projection;
      int[][] lhs = view;

      // result[row][col] is the sum over k of lhs[row][k]*rhs[k][col], which is view times
      // projection for points taken as row vectors, the form project uses.
      for(int row = 0; row < 4; ++row) {
         // Each term is a 16.16 multiply: the 64-bit product is shifted right by 16. For example
         // 2.0*1.5 is 131072*98304 = 12884901888, shifted to 196608, which is 3.0. When bit 27
         // differs between the operands, the left operand is negated before the shift and the
         // result after it.
         result[row][0] = ((lhs[row][0] ^ rhs[0][0]) & 134217728) != 0 ? -((int)((long)(-lhs[row][0]) * (long)rhs[0][0] >> 16)) : (int)((long)lhs[row][0] * (long)rhs[0][0] >> 16);
         result[row][0] += ((lhs[row][1] ^ rhs[1][0]) & 134217728) != 0 ? -((int)((long)(-lhs[row][1]) * (long)rhs[1][0] >> 16)) : (int)((long)lhs[row][1] * (long)rhs[1][0] >> 16);
         result[row][0] += ((lhs[row][2] ^ rhs[2][0]) & 134217728) != 0 ? -((int)((long)(-lhs[row][2]) * (long)rhs[2][0] >> 16)) : (int)((long)lhs[row][2] * (long)rhs[2][0] >> 16);
         result[row][0] += ((lhs[row][3] ^ rhs[3][0]) & 134217728) != 0 ? -((int)((long)(-lhs[row][3]) * (long)rhs[3][0] >> 16)) : (int)((long)lhs[row][3] * (long)rhs[3][0] >> 16);
         result[row][1] = ((lhs[row][0] ^ rhs[0][1]) & 134217728) != 0 ? -((int)((long)(-lhs[row][0]) * (long)rhs[0][1] >> 16)) : (int)((long)lhs[row][0] * (long)rhs[0][1] >> 16);
         result[row][1] += ((lhs[row][1] ^ rhs[1][1]) & 134217728) != 0 ? -((int)((long)(-lhs[row][1]) * (long)rhs[1][1] >> 16)) : (int)((long)lhs[row][1] * (long)rhs[1][1] >> 16);
         result[row][1] += ((lhs[row][2] ^ rhs[2][1]) & 134217728) != 0 ? -((int)((long)(-lhs[row][2]) * (long)rhs[2][1] >> 16)) : (int)((long)lhs[row][2] * (long)rhs[2][1] >> 16);
         result[row][1] += ((lhs[row][3] ^ rhs[3][1]) & 134217728) != 0 ? -((int)((long)(-lhs[row][3]) * (long)rhs[3][1] >> 16)) : (int)((long)lhs[row][3] * (long)rhs[3][1] >> 16);
         result[row][2] = ((lhs[row][0] ^ rhs[0][2]) & 134217728) != 0 ? -((int)((long)(-lhs[row][0]) * (long)rhs[0][2] >> 16)) : (int)((long)lhs[row][0] * (long)rhs[0][2] >> 16);
         result[row][2] += ((lhs[row][1] ^ rhs[1][2]) & 134217728) != 0 ? -((int)((long)(-lhs[row][1]) * (long)rhs[1][2] >> 16)) : (int)((long)lhs[row][1] * (long)rhs[1][2] >> 16);
         result[row][2] += ((lhs[row][2] ^ rhs[2][2]) & 134217728) != 0 ? -((int)((long)(-lhs[row][2]) * (long)rhs[2][2] >> 16)) : (int)((long)lhs[row][2] * (long)rhs[2][2] >> 16);
         result[row][2] += ((lhs[row][3] ^ rhs[3][2]) & 134217728) != 0 ? -((int)((long)(-lhs[row][3]) * (long)rhs[3][2] >> 16)) : (int)((long)lhs[row][3] * (long)rhs[3][2] >> 16);
         result[row][3] = ((lhs[row][0] ^ rhs[0][3]) & 134217728) != 0 ? -((int)((long)(-lhs[row][0]) * (long)rhs[0][3] >> 16)) : (int)((long)lhs[row][0] * (long)rhs[0][3] >> 16);
         result[row][3] += ((lhs[row][1] ^ rhs[1][3]) & 134217728) != 0 ? -((int)((long)(-lhs[row][1]) * (long)rhs[1][3] >> 16)) : (int)((long)lhs[row][1] * (long)rhs[1][3] >> 16);
         result[row][3] += ((lhs[row][2] ^ rhs[2][3]) & 134217728) != 0 ? -((int)((long)(-lhs[row][2]) * (long)rhs[2][3] >> 16)) : (int)((long)lhs[row][2] * (long)rhs[2][3] >> 16);
         result[row][3] += ((lhs[row][3] ^ rhs[3][3]) & 134217728) != 0 ? -((int)((long)(-lhs[row][3]) * (long)rhs[3][3] >> 16)) : (int)((long)lhs[row][3] * (long)rhs[3][3] >> 16);
      }

      // The view matrix's third column is the viewing direction.
      directionTemp[0] = view[0][2];
      directionTemp[1] = view[1][2];
      directionTemp[2] = view[2][2];
      eyeTemp[0] = eye[0];
      eyeTemp[1] = eye[1];
      eyeTemp[2] = eye[2];
      // The plane keeps a reference to directionTemp, not its values.
      Plane plane = workPlane;
      int[] direction = directionTemp;
      int[] point = eyeTemp;
      plane.normal = direction;
      // Distance is dot(eye, direction); eye (0,0,-5.0) with direction (0,0,1.0) gives -327680,
      // which is -5.0.
      plane.distance = ((point[0] ^ direction[0]) & 134217728) != 0 ? -((int)((long)(-point[0]) * (long)direction[0] >> 16)) : (int)((long)point[0] * (long)direction[0] >> 16);
      plane.distance += ((point[1] ^ direction[1]) & 134217728) != 0 ? -((int)((long)(-point[1]) * (long)direction[1] >> 16)) : (int)((long)point[1] * (long)direction[1] >> 16);
      plane.distance += ((point[2] ^ direction[2]) & 134217728) != 0 ? -((int)((long)(-point[2]) * (long)direction[2] >> 16)) : (int)((long)point[2] * (long)direction[2] >> 16);

      int column;
      // transform takes a copy so product can be reused as scratch on the next call.
      for(int row = 0; row < 4; ++row) {
         for(column = 0; column < 4; ++column) {
            transform[row][column] = product[row][column];
         }
      }

      // cameraPlane shares workPlane's normal array and copies only the distance.
      cameraPlane.normal = workPlane.normal;
      cameraPlane.distance = workPlane.distance;

      // Flattened row-major so project can index the transform without nested arrays.
      for(int row = 0; row < 4; ++row) {
         for(column = 0; column < 4; ++column) {
            transformFlat[(row << 2) + column] = transform[row][column];
         }
      }

   }

   /**
    * The resource holds a big-endian int count, then for each frame 12 ints of the 4x3 block row
    * by row, then key, type and index. Two frames take 4 + 2*60 = 124 bytes.
    */
   public static final int loadFrames(String path, int reserved1, int reserved2) {
      // The resource is resolved relative to the application class. The stream is closed before
      // returning.
      DataInputStream input = new DataInputStream(Application.instance.getClass().getResourceAsStream(path));
      // Stays 0 when the count cannot be read, and the tables are then left as they were.
      int count = 0;

      try {
         count = input.readInt();
         // All four tables are replaced before any frame is read, so a read that fails partway
         // leaves the remaining entries zero.
         frames = new int[count][4][3];
         frameKeys = new int[count];
         frameTypes = new int[count];
         frameIndices = new int[count];

         for(int frame = 0; frame < count; ++frame) {
            for(int row = 0; row < 4; ++row) {
               for(int column = 0; column < 3; ++column) {
                  frames[frame][row][column] = input.readInt();
                  if(row == 3) {
                     frames[frame][row][column] = ((65536 ^ frames[frame][row][column]) & 134217728) != 0 ? -((int)((long)(-frames[frame][row][column]) << 16 >> 16)) : (int)((long)frames[frame][row][column] << 16 >> 16);
                  }

                  if(row == 3 && column == 2) {
                     int[] entry = frames[frame][row];
                     entry[column] = entry[column];
                  }
               }
            }

            // Read after the block, in the order key, type, index.
            frameKeys[frame] = input.readInt();
            frameTypes[frame] = input.readInt();
            frameIndices[frame] = input.readInt();
         }
      } catch (Exception e) {
         ;
      } finally {
         // Close runs on every path, and its own failure is also ignored.
         try {
            input.close();
         } catch (Exception e) {
            ;
         }
      }

      return count;
   }

   /**
    * Halves use a right shift, so an odd width such as 175 gives 87. Both offsets are reset to
    * zero.
    */
   public static final void setViewport(int x, int y, int width, int height) {
      viewportWidth = width;
      viewportHeight = height;
      halfWidth = viewportWidth >> 1;
      halfHeight = viewportHeight >> 1;
      offsetX = 0;
      offsetY = 0;
   }

   /**
    * Writes a view matrix with the camera axes in the first three columns and, in the bottom row,
    * the translation that moves eye to the origin. Eye (0,0,-5.0) looking at the origin with up
    * (0,1.0,0) gives right (1.0,0,0), up (0,1.0,0), forward (0,0,1.0) and out[3][2] = 5.0.
    */
   public static final void lookAt(int[][] out, int[] eye, int[] target, int[] up) {
      // Forward points from eye toward target; eye equal to target gives a zero vector.
      forwardTemp[0] = target[0] - eye[0];
      forwardTemp[1] = target[1] - eye[1];
      forwardTemp[2] = target[2] - eye[2];
      // Processed in place; setCamera later takes this column as the viewing direction.
      VecMath.norm3d(forwardTemp, forwardTemp);
      // Right is up cross forward; if up is parallel to forward, every component comes out zero.
      rightTemp[0] = ((up[1] ^ forwardTemp[2]) & 134217728) != 0 ? -((int)((long)(-up[1]) * (long)forwardTemp[2] >> 16)) : (int)((long)up[1] * (long)forwardTemp[2] >> 16);
      rightTemp[0] -= ((up[2] ^ forwardTemp[1]) & 134217728) != 0 ? -((int)((long)(-up[2]) * (long)forwardTemp[1] >> 16)) : (int)((long)up[2] * (long)forwardTemp[1] >> 16);
      rightTemp[1] = ((up[2] ^ forwardTemp[0]) & 134217728) != 0 ? -((int)((long)(-up[2]) * (long)forwardTemp[0] >> 16)) : (int)((long)up[2] * (long)forwardTemp[0] >> 16);
      rightTemp[1] -= ((up[0] ^ forwardTemp[2]) & 134217728) != 0 ? -((int)((long)(-up[0]) * (long)forwardTemp[2] >> 16)) : (int)((long)up[0] * (long)forwardTemp[2] >> 16);
      rightTemp[2] = ((up[0] ^ forwardTemp[1]) & 134217728) != 0 ? -((int)((long)(-up[0]) * (long)forwardTemp[1] >> 16)) : (int)((long)up[0] * (long)forwardTemp[1] >> 16);
      rightTemp[2] -= ((up[1] ^ forwardTemp[0]) & 134217728) != 0 ? -((int)((long)(-up[1]) * (long)forwardTemp[0] >> 16)) : (int)((long)up[1] * (long)forwardTemp[0] >> 16);
      // Up is rebuilt as forward cross right so it is perpendicular to both, even when the
      // caller's up is not.
      upTemp[0] = ((forwardTemp[1] ^ rightTemp[2]) & 134217728) != 0 ? -((int)((long)(-forwardTemp[1]) * (long)rightTemp[2] >> 16)) : (int)((long)forwardTemp[1] * (long)rightTemp[2] >> 16);
      upTemp[0] -= ((forwardTemp[2] ^ rightTemp[1]) & 134217728) != 0 ? -((int)((long)(-forwardTemp[2]) * (long)rightTemp[1] >> 16)) : (int)((long)forwardTemp[2] * (long)rightTemp[1] >> 16);
      upTemp[1] = ((forwardTemp[2] ^ rightTemp[0]) & 134217728) != 0 ? -((int)((long)(-forwardTemp[2]) * (long)rightTemp[0] >> 16)) : (int)((long)forwardTemp[2] * (long)rightTemp[0] >> 16);
      upTemp[1] -= ((forwardTemp[0] ^ rightTemp[2]) & 134217728) != 0 ? -((int)((long)(-forwardTemp[0]) * (long)rightTemp[2] >> 16)) : (int)((long)forwardTemp[0] * (long)rightTemp[2] >> 16);
      upTemp[2] = ((forwardTemp[0] ^ rightTemp[1]) & 134217728) != 0 ? -((int)((long)(-forwardTemp[0]) * (long)rightTemp[1] >> 16)) : (int)((long)forwardTemp[0] * (long)rightTemp[1] >> 16);
      upTemp[2] -= ((forwardTemp[1] ^ rightTemp[0]) & 134217728) != 0 ? -((int)((long)(-forwardTemp[1]) * (long)rightTemp[0] >> 16)) : (int)((long)forwardTemp[1] * (long)rightTemp[0] >> 16);
      // Both are passed through norm3d after the cross product, so the rebuilt up is computed from
      // right before that call.
      VecMath.norm3d(rightTemp, rightTemp);
      VecMath.norm3d(upTemp, upTemp);
      // Axes go into columns, not rows, so a row vector times this matrix yields coordinates along
      // right, up and forward.
      out[0][0] = rightTemp[0];
      out[1][0] = rightTemp[1];
      out[2][0] = rightTemp[2];
      out[0][1] = upTemp[0];
      out[1][1] = upTemp[1];
      out[2][1] = upTemp[2];
      out[0][2] = forwardTemp[0];
      out[1][2] = forwardTemp[1];
      out[2][2] = forwardTemp[2];
      // Translation row: negated dot products of each axis with the eye position.
      out[3][0] = -(((rightTemp[0] ^ eye[0]) & 134217728) != 0 ? -((int)((long)(-rightTemp[0]) * (long)eye[0] >> 16)) : (int)((long)rightTemp[0] * (long)eye[0] >> 16));
      out[3][0] -= (((rightTemp[1] ^ eye[1]) & 134217728) != 0 ? -((int)((long)(-rightTemp[1]) * (long)eye[1] >> 16)) : (int)((long)rightTemp[1] * (long)eye[1] >> 16));
      out[3][0] -= (((rightTemp[2] ^ eye[2]) & 134217728) != 0 ? -((int)((long)(-rightTemp[2]) * (long)eye[2] >> 16)) : (int)((long)rightTemp[2] * (long)eye[2] >> 16));
      out[3][1] = -(((upTemp[0] ^ eye[0]) & 134217728) != 0 ? -((int)((long)(-upTemp[0]) * (long)eye[0] >> 16)) : (int)((long)upTemp[0] * (long)eye[0] >> 16));
      out[3][1] -= (((upTemp[1] ^ eye[1]) & 134217728) != 0 ? -((int)((long)(-upTemp[1]) * (long)eye[1] >> 16)) : (int)((long)upTemp[1] * (long)eye[1] >> 16));
      out[3][1] -= (((upTemp[2] ^ eye[2]) & 134217728) != 0 ? -((int)((long)(-upTemp[2]) * (long)eye[2] >> 16)) : (int)((long)upTemp[2] * (long)eye[2] >> 16));
      out[3][2] = -(((forwardTemp[0] ^ eye[0]) & 134217728) != 0 ? -((int)((long)(-forwardTemp[0]) * (long)eye[0] >> 16)) : (int)((long)forwardTemp[0] * (long)eye[0] >> 16));
      out[3][2] -= (((forwardTemp[1] ^ eye[1]) & 134217728) != 0 ? -((int)((long)(-forwardTemp[1]) * (long)eye[1] >> 16)) : (int)((long)forwardTemp[1] * (long)eye[1] >> 16));
      out[3][2] -= (((forwardTemp[2] ^ eye[2]) & 134217728) != 0 ? -((int)((long)(-forwardTemp[2]) * (long)eye[2] >> 16)) : (int)((long)forwardTemp[2] * (long)eye[2] >> 16));
      // The last column is (0,0,0,1.0), so the matrix keeps w at 1.0.
      out[0][3] = 0;
      out[1][3] = 0;
      out[2][3] = 0;
      out[3][3] = 65536;
   }

   /**
    * Writes a projection matrix. Column 3 copies view depth into w, so project divides by depth;
    * near equal to far makes the long division throw ArithmeticException.
    */
   public static final void setPerspective(int[][] out, int near, int far, int fov, int aspect) {
      // Cotangent of half the field of view.
      int scaleX = (int)(4294967296L / (long)(int)(((long)FixedPoint.sinLut(((fov ^ 32768) & 134217728) != 0 ? -((int)((long)(-fov) << 15 >> 16)) : (int)((long)fov << 15 >> 16)) << 16) / (long)FixedPoint.sinLut((((fov ^ 32768) & 134217728) != 0 ? -((int)((long)(-fov) << 15 >> 16)) : (int)((long)fov << 15 >> 16)) + 4194304)));
      // The vertical scale is aspect times scaleX in 16.16.
      int scaleY = ((aspect ^ scaleX) & 134217728) != 0 ? -((int)((long)(-aspect) * (long)scaleX >> 16)) : (int)((long)aspect * (long)scaleX >> 16);
      // far/(near-far) in 16.16; near 1.0 and far 100.0 give 6553600/-99, truncated to -66198.
      int depthScale = (int)(((long)far << 16) / (long)(near - far));
      out[0][0] = scaleX;
      out[0][1] = 0;
      out[0][2] = 0;
      out[0][3] = 0;
      out[1][0] = 0;
      out[1][1] = scaleY;
      out[1][2] = 0;
      out[1][3] = 0;
      out[2][0] = 0;
      out[2][1] = 0;
      out[2][2] = depthScale;
      // This entry makes w equal the point's view depth, and out[3][3] being zero keeps the
      // translation row out of w.
      out[2][3] = 65536;
      out[3][0] = 0;
      out[3][1] = 0;
      // Negated depthScale*near, 66198 for the example above, so depth after the divide by w
      // increases with distance.
      out[3][2] = -(((depthScale ^ near) & 134217728) != 0 ? -((int)((long)(-depthScale) * (long)near >> 16)) : (int)((long)depthScale * (long)near >> 16));
      out[3][3] = 0;
   }

   // Transforms a point to screen space; returns whether the projected depth is non-negative.
   public static final boolean project(int[] out, int[] point) {
      // out[c] is point[0]*flat[c] + point[1]*flat[4+c] + point[2]*flat[8+c] + flat[12+c],
      // treating point as (x,y,z,1.0); out needs four slots and point three.
      out[0] = ((point[0] ^ transformFlat[0]) & 134217728) != 0 ? -((int)((long)(-point[0]) * (long)transformFlat[0] >> 16)) : (int)((long)point[0] * (long)transformFlat[0] >> 16);
      out[0] += ((point[1] ^ transformFlat[4]) & 134217728) != 0 ? -((int)((long)(-point[1]) * (long)transformFlat[4] >> 16)) : (int)((long)point[1] * (long)transformFlat[4] >> 16);
      out[0] += ((point[2] ^ transformFlat[8]) & 134217728) != 0 ? -((int)((long)(-point[2]) * (long)transformFlat[8] >> 16)) : (int)((long)point[2] * (long)transformFlat[8] >> 16);
      out[0] += transformFlat[12];
      out[1] = ((point[0] ^ transformFlat[1]) & 134217728) != 0 ? -((int)((long)(-point[0]) * (long)transformFlat[1] >> 16)) : (int)((long)point[0] * (long)transformFlat[1] >> 16);
      out[1] += ((point[1] ^ transformFlat[5]) & 134217728) != 0 ? -((int)((long)(-point[1]) * (long)transformFlat[5] >> 16)) : (int)((long)point[1] * (long)transformFlat[5] >> 16);
      out[1] += ((point[2] ^ transformFlat[9]) & 134217728) != 0 ? -((int)((long)(-point[2]) * (long)transformFlat[9] >> 16)) : (int)((long)point[2] * (long)transformFlat[9] >> 16);
      out[1] += transformFlat[13];
      out[2] = ((point[0] ^ transformFlat[2]) & 134217728) != 0 ? -((int)((long)(-point[0]) * (long)transformFlat[2] >> 16)) : (int)((long)point[0] * (long)transformFlat[2] >> 16);
      out[2] += ((point[1] ^ transformFlat[6]) & 134217728) != 0 ? -((int)((long)(-point[1]) * (long)transformFlat[6] >> 16)) : (int)((long)point[1] * (long)transformFlat[6] >> 16);
      out[2] += ((point[2] ^ transformFlat[10]) & 134217728) != 0 ? -((int)((long)(-point[2]) * (long)transformFlat[10] >> 16)) : (int)((long)point[2] * (long)transformFlat[10] >> 16);
      out[2] += transformFlat[14];
      out[3] = ((point[0] ^ transformFlat[3]) & 134217728) != 0 ? -((int)((long)(-point[0]) * (long)transformFlat[3] >> 16)) : (int)((long)point[0] * (long)transformFlat[3] >> 16);
      out[3] += ((point[1] ^ transformFlat[7]) & 134217728) != 0 ? -((int)((long)(-point[1]) * (long)transformFlat[7] >> 16)) : (int)((long)point[1] * (long)transformFlat[7] >> 16);
      out[3] += ((point[2] ^ transformFlat[11]) & 134217728) != 0 ? -((int)((long)(-point[2]) * (long)transformFlat[11] >> 16)) : (int)((long)point[2] * (long)transformFlat[11] >> 16);
      out[3] += transformFlat[15];
      // 1/w in 16.16 by the same reciprocal trick; w of zero makes the long division throw
      // ArithmeticException.
      int inverseW = (int)(4294967296L / (long)out[3]);
      // x/w is negated and shifted by 1.0, so x/w of 1.0 maps to 0, 0 to 88.0 and -1.0 to 176.0
      // with the default width.
      out[0] = ((out[0] ^ -inverseW) & 134217728) != 0 ? -((int)((long)(-out[0]) * (long)-inverseW >> 16)) : (int)((long)out[0] * (long)-inverseW >> 16);
      out[0] += 65536;
      // Multiplying the 16.16 value by the integer half-width keeps the result in 16.16 pixels.
      out[0] = out[0] * halfWidth + offsetX;
      // y is mapped the same way, with the same negation, over halfHeight.
      out[1] = ((out[1] ^ -inverseW) & 134217728) != 0 ? -((int)((long)(-out[1]) * (long)-inverseW >> 16)) : (int)((long)out[1] * (long)-inverseW >> 16);
      out[1] += 65536;
      out[1] = out[1] * halfHeight + offsetY;
      // Depth is divided by w without negation, and out[3] keeps 1/w for the caller.
      out[2] = ((out[2] ^ inverseW) & 134217728) != 0 ? -((int)((long)(-out[2]) * (long)inverseW >> 16)) : (int)((long)out[2] * (long)inverseW >> 16);
      out[3] = inverseW;
      // Only depth is tested; x and y are not clipped to the viewport.
      return out[2] >= 0;
   }
}
