/*
 * Supplies fixed-point 3D helpers on 16.16 values where 65536 is 1.0, with matrices applied to row
 * vectors so row 3 holds the translation. buildTransform and buildViewport fill caller-supplied
 * matrices. combineTransform multiplies two of them into static scratch storage and flattens the
 * product into flatMatrix, which projectPoint uses to map a point to screen coordinates.
 * projectPoint therefore reflects only the most recent combineTransform. loadKeyframes separately
 * reads per-frame transforms and three integers per frame from a resource into the public keyframe
 * arrays.
 */
package screen;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.sys.VectorMath;

import java.io.DataInputStream;
import java.io.InputStream;

public final class MatrixMath {
   private static int[][] mulResult;
   private static int[][] matrixCopy;
   private static int[] flatMatrix;
   public static int[][][] keyframes;
   public static int[] keyframeA;
   public static int[] keyframeB;
   public static int[] keyframeC;
   private static int stateA;
   private static int stateB;
   private static int scaleX;
   private static int scaleY;
   public static Camera pointA;
   private static Camera pointB;
   private static int[] vectorA;
   private static int[] vectorB;

   /**
    * Each product entry is the dot of a left row and a right column. The third column of left then
    * goes with position and distance to VectorMath.addScaled, and the result and that column set
    * pointB's view before pointA is assigned from pointB.
    */
   public static void combineTransform(int[][] left, int[][] right, int[] position, int distance) {
      for(int row = 0; row < 4; ++row) {
         int[] target = mulResult[row];
         target[0] = FixedMath.mul(left[row][0], right[0][0]) + FixedMath.mul(left[row][1], right[1][0]) + FixedMath.mul(left[row][2], right[2][0]) + FixedMath.mul(left[row][3], right[3][0]);
         target = mulResult[row];
         target[1] = FixedMath.mul(left[row][0], right[0][1]) + FixedMath.mul(left[row][1], right[1][1]) + FixedMath.mul(left[row][2], right[2][1]) + FixedMath.mul(left[row][3], right[3][1]);
         target = mulResult[row];
         target[2] = FixedMath.mul(left[row][0], right[0][2]) + FixedMath.mul(left[row][1], right[1][2]) + FixedMath.mul(left[row][2], right[2][2]) + FixedMath.mul(left[row][3], right[3][2]);
         target = mulResult[row];
         target[3] = FixedMath.mul(left[row][0], right[0][3]) + FixedMath.mul(left[row][1], right[1][3]) + FixedMath.mul(left[row][2], right[2][3]) + FixedMath.mul(left[row][3], right[3][3]);
      }

      vectorB[0] = left[0][2];
      vectorB[1] = left[1][2];
      vectorB[2] = left[2][2];
      VectorMath.addScaled(vectorA, position, vectorB, distance);
      pointB.setView(vectorA, vectorB);
      Object scratch = null;

      // Copies and flattens row-major, entry [row][col] at index row*4+col, so flatMatrix[12..15]
      // is the translation row.
      for(int row = 0; row < 4; ++row) {
         for(int col = 0; col < 4; ++col) {
            matrixCopy[row][col] = mulResult[row][col];
         }
      }

      Camera.assign(pointA, Camera.eyeOf(pointB));
      Camera.assign(pointA, Camera.targetOf(pointB));

      for(int row = 0; row < 4; ++row) {
         for(int col = 0; col < 4; ++col) {
            flatMatrix[(row << 2) + col] = matrixCopy[row][col];
         }
      }

   }

   /**
    * Layout is one int frame count, then per frame 12 ints (4 rows of 3) and one int each for
    * keyframeA, keyframeB and keyframeC; row 3 values are multiplied by scale. If the count cannot
    * be read, this returns 0 and leaves the arrays as they were. A later failure still returns the
    * full count, with unread entries left at zero.
    */
   public static int loadKeyframes(String path, int flags, int scale) {
      InputStream resource = Application.instance.getClass().getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(resource);
      int count = 0;

      try {
         keyframes = new int[count = stream.readInt()][4][3];
         keyframeA = new int[count];
         keyframeB = new int[count];
         keyframeC = new int[count];

         for(int frame = 0; frame < count; ++frame) {
            for(int row = 0; row < 4; ++row) {
               for(int col = 0; col < 3; ++col) {
                  keyframes[frame][row][col] = stream.readInt();
                  if(row == 3) {
                     keyframes[frame][row][col] = FixedMath.mul(keyframes[frame][row][col], scale);
                  }

                  if(row == 3 && col == 2) {
                     int value = keyframes[frame][row][col];
                     int[] target = keyframes[frame][row];
                     target[col] = value;
                  }
               }
            }

            keyframeA[frame] = stream.readInt();
            keyframeB[frame] = stream.readInt();
            keyframeC[frame] = stream.readInt();
         }
      } catch (Exception e) {
         ;
      } finally {
         try {
            stream.close();
         } catch (Exception e) {
            ;
         }
      }

      return count;
   }

   /**
    * Puts the three axes in columns and the negated dot of each axis with eye in row 3, so eye
    * maps to the origin. For example, eye (0,0,5) with forward (0,0,1) gives matrix[3][2] = -5.0,
    * or -327680.
    */
   public static void buildTransform(int[][] matrix, int[] eye, int[] right, int[] up, int[] forward) {
      matrix[0][0] = right[0];
      matrix[0][1] = up[0];
      matrix[0][2] = forward[0];
      matrix[0][3] = 0;
      matrix[1][0] = right[1];
      matrix[1][1] = up[1];
      matrix[1][2] = forward[1];
      matrix[1][3] = 0;
      matrix[2][0] = right[2];
      matrix[2][1] = up[2];
      matrix[2][2] = forward[2];
      matrix[2][3] = 0;
      matrix[3][0] = -VectorMath.dot(right, eye);
      matrix[3][1] = -VectorMath.dot(up, eye);
      matrix[3][2] = -VectorMath.dot(forward, eye);
      matrix[3][3] = 65536;
   }

   /**
    * Column 3 holds -1 only in row 2, so the projected w equals minus the input z. Depth uses
    * far/(near-far), which is about -1.01 for near 1.0 and far 100.0, and matrix[3][2] is that
    * value times near.
    */
   public static void buildViewport(int[][] matrix, int near, int far, int fov, int aspect) {
      // focal scale from half the field of view
      int xScale = FixedMath.div(65536, FixedMath.div(FixedMath.sin(FixedMath.mul(fov, 32768)), FixedMath.sin(FixedMath.mul(fov, 32768) + 4194304)));
      // Vertical scale is the horizontal scale times aspect.
      int yScale = FixedMath.mul(aspect, xScale);
      int depthRange = near - far;
      int depthScale = FixedMath.div(far, depthRange);
      matrix[0][0] = xScale;
      matrix[0][1] = 0;
      matrix[0][2] = 0;
      matrix[0][3] = 0;
      matrix[1][0] = 0;
      matrix[1][1] = yScale;
      matrix[1][2] = 0;
      matrix[1][3] = 0;
      matrix[2][0] = 0;
      matrix[2][1] = 0;
      matrix[2][2] = depthScale;
      matrix[2][3] = -65536;
      matrix[3][0] = 0;
      matrix[3][1] = 0;
      matrix[3][2] = FixedMath.mul(depthScale, near);
      matrix[3][3] = 0;
   }

   /**
    * Treats point as [x y z 1] times flatMatrix, then multiplies by the reciprocal of w instead of
    * dividing three times.
    */
   public static boolean projectPoint(int[] out, int[] point) {
      out[0] = FixedMath.mul(point[0], flatMatrix[0]) + FixedMath.mul(point[1], flatMatrix[4]) + FixedMath.mul(point[2], flatMatrix[8]) + flatMatrix[12];
      out[1] = FixedMath.mul(point[0], flatMatrix[1]) + FixedMath.mul(point[1], flatMatrix[5]) + FixedMath.mul(point[2], flatMatrix[9]) + flatMatrix[13];
      out[2] = FixedMath.mul(point[0], flatMatrix[2]) + FixedMath.mul(point[1], flatMatrix[6]) + FixedMath.mul(point[2], flatMatrix[10]) + flatMatrix[14];
      out[3] = FixedMath.mul(point[0], flatMatrix[3]) + FixedMath.mul(point[1], flatMatrix[7]) + FixedMath.mul(point[2], flatMatrix[11]) + flatMatrix[15];
      int inverseW = FixedMath.div(65536, out[3]);
      out[0] = FixedMath.mul(out[0], inverseW);
      out[1] = FixedMath.mul(out[1], inverseW);
      out[2] = FixedMath.mul(out[2], inverseW);
      int unit = 65536;
      // shift from the -1..1 range to screen coordinates
      out[0] = (unit + out[0]) * scaleX;
      out[1] = (unit + out[1]) * scaleY;
      // Hands the reciprocal of w back to the caller in out[3].
      out[3] = inverseW;
      // Reports whether the projected depth is non-negative.
      return out[2] >= 0;
   }

   static {
      mulResult = new int[4][4];
      matrixCopy = new int[4][4];
      flatMatrix = new int[16];
      stateA = 0;
      stateB = 0;
      // Half of the default 132 by 176 screen, so the range -1 to 1 spans the full width and
      // height.
      scaleX = 66;
      scaleY = 88;
      pointA = new Camera();
      pointB = new Camera();
      vectorA = new int[3];
      vectorB = new int[3];
   }
}
