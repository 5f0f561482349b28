/*
 * Provides fixed-point 3D helpers for a camera: building view and perspective matrices, combining
 * them, projecting points to screen space and loading keyframe data. Values are 16.16 fixed point,
 * with 65536 as one. combineMatrices multiplies two 4x4 matrices, flattens the product row by row
 * into the shared matrix array that projectPoint reads, and updates the public camera plane, so it
 * must run before projectPoint. All scratch arrays are static, so calls must come from one thread
 * at a time.
 */
package app.render;

import com.dorbeno.j2me.lib.sys.Application;
import unnamed.FixedMath;
import unnamed.VectorMath;

import java.io.DataInputStream;
import java.io.InputStream;

public final class MatrixMath
{
  /**
   * Scratch space for combineMatrices: A holds the product and B a copy used to fill the flat
   * matrix.
   */
  private static int[][] tmpMatrixA = new int[4][4];
  private static int[][] tmpMatrixB = new int[4][4];
  /**
   * Row-major copy of the last combined matrix, with element [i][j] at index i*4+j; projectPoint
   * reads it.
   */
  private static int[] matrix = new int[16];
  /**
   * Multipliers applied after projected x and y are moved from -1..1 to 0..2.
   */
  private static int scaleX = 88;
  private static int scaleY = 110;
  /**
   * After combineMatrices, camera's vector is the same array as cameraTemp's, so later updates to
   * cameraTemp show through camera.
   */
  public static Transform camera = new Transform();
  private static Transform cameraTemp = new Transform();
  private static int[] posTemp = new int[3];
  private static int[] centerTemp = new int[3];

  /**
   * Computes a x b, each row of a times each column of b. The third column of a is the plane
   * normal, and VectorMath.addScaled3 combines up, that column and focalLength into the point the
   * plane passes through.
   */
  public static void combineMatrices(int[][] a, int[][] b, int[] up, int focalLength) {
    int[][] m = tmpMatrixA;
    int[][] n = b;
    int[][] r = a;
    for(int i = 0; i < 4; i++)
    {
      m[i][0] = (FixedMath.multiply(r[i][0], n[0][0]) + FixedMath.multiply(r[i][1], n[1][0]) + FixedMath.multiply(r[i][2], n[2][0]) + FixedMath.multiply(r[i][3], n[3][0]));
      m[i][1] = (FixedMath.multiply(r[i][0], n[0][1]) + FixedMath.multiply(r[i][1], n[1][1]) + FixedMath.multiply(r[i][2], n[2][1]) + FixedMath.multiply(r[i][3], n[3][1]));
      m[i][2] = (FixedMath.multiply(r[i][0], n[0][2]) + FixedMath.multiply(r[i][1], n[1][2]) + FixedMath.multiply(r[i][2], n[2][2]) + FixedMath.multiply(r[i][3], n[3][2]));
      m[i][3] = (FixedMath.multiply(r[i][0], n[0][3]) + FixedMath.multiply(r[i][1], n[1][3]) + FixedMath.multiply(r[i][2], n[2][3]) + FixedMath.multiply(r[i][3], n[3][3]));
    }

    centerTemp[0] = a[0][2];
    centerTemp[1] = a[1][2];
    centerTemp[2] = a[2][2];
    VectorMath.addScaled3(posTemp, up, centerTemp, focalLength);
    cameraTemp.update(posTemp, centerTemp);

    r = n = null;
    n = tmpMatrixB;
    r = tmpMatrixA;
    for(int i = 0; i < 4; i++)
    {
      for(int j = 0; j < 4; j++)
      {
        n[i][j] = r[i][j];
      }
    }

    camera.vector = cameraTemp.vector;
    camera.offset = cameraTemp.offset;

    r = n = null;
    int[] mm = matrix;
    n = tmpMatrixB;
    for(int i = 0; i < 4; i++)
    {
      for(int j = 0; j < 4; j++)
      {
        // Flattening example: row 2, column 1 goes to (2<<2)+1 = 9.
        mm[(i<<2)+j] = n[i][j];
      }
    }
  }

  public static int[][][] frames;

  public static int[] startTimes;
  public static int[] endTimes;
  public static int[] frameIds;
  private static int frameIndex = 0;
  private static int frameCount = 0;

  /**
   * Reads big-endian ints: a frame count, then for each frame a 4x3 block whose last row is
   * multiplied by pScale, then start time, end time and id. Any read error stops the loop, leaves
   * later frames zero and still returns the header count; a missing resource returns 0 and keeps
   * the previous arrays.
   */
  public static int loadFrames(String filename,int tModelId, int pScale)
  {
    InputStream is;
    int i = 0;
    int j = 0;
    int k = 0;
    is = Application.instance.getClass().getResourceAsStream(filename);
    DataInputStream dis = new DataInputStream(is);

    int numFrames = 0;
    try
    {
      numFrames = dis.readInt();
      frames = new int[numFrames][4][3];
      startTimes = new int[numFrames];
      endTimes   = new int[numFrames];
      frameIds   = new int[numFrames];

      for (i = 0; i < numFrames; ++i)
      {
        for (j = 0; j < 4; ++j)
        {
          for (k = 0; k < 3; ++k)
          {
            frames[i][j][k] = dis.readInt();
            if (j == 3)
            {
              frames[i][j][k] = FixedMath.multiply(frames[i][j][k],pScale);
              if (k == 2)
              {
                frames[i][j][k] = frames[i][j][k];
              }
            }
          }
        }
        startTimes[i] = dis.readInt();
        endTimes[i]   = dis.readInt();
        frameIds[i]   = dis.readInt();
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        dis.close();
      }
      catch (Exception e)
      {
      }
    }
    return  numFrames;
  }
  /**
   * Builds a view matrix for row vectors: the axes fill the columns of the upper 3x3, and the last
   * row holds minus each axis dotted with pos, so the point pos maps to the origin.
   */
  public static void setFromBasis(int[][] m,
                  int[] pos,
                  int[] x_axis,
                  int[] y_axis,
                  int[] z_axis)
  {
    // column pre-multiply
    m[0][0] = x_axis[0];
    m[0][1] = y_axis[0];
    m[0][2] = z_axis[0];
    m[0][3] = 0;

    m[1][0] = x_axis[1];
    m[1][1] = y_axis[1];
    m[1][2] = z_axis[1];
    m[1][3] = 0;

    m[2][0] = x_axis[2];
    m[2][1] = y_axis[2];
    m[2][2] = z_axis[2];
    m[2][3] = 0;

    m[3][0] = -VectorMath.dot3(x_axis, pos);
    m[3][1] = -VectorMath.dot3(y_axis, pos);
    m[3][2] = -VectorMath.dot3(z_axis, pos);
    m[3][3] = 65536;
  }


  /**
   * Perspective matrix in the same row-vector layout: m[2][3] = -1 makes the projected w equal -z,
   * and the z column uses z1/(near - z1) and that value times near. zy scales the y focal length.
   */
  public static void setFrustum(int[][] m, int near, int z1, int fov, int zy) {
    // focal length = 1 / tan(fov / 2)
    int focalLength1 = FixedMath.divide(65536, FixedMath.divide(FixedMath.sin(FixedMath.multiply(fov, 32768)), FixedMath.sin(FixedMath.multiply(fov, 32768) + 65536 * 64)));
    int focalLength2 = FixedMath.multiply(zy, focalLength1);
    int tmp = FixedMath.divide(z1, near - z1);

    m[0][0] = focalLength1;
    m[0][1] = 0;
    m[0][2] = 0;
    m[0][3] = 0;

    m[1][0] = 0;
    m[1][1] = focalLength2;
    m[1][2] = 0;
    m[1][3] = 0;

    m[2][0] = 0;
    m[2][1] = 0;
    m[2][2] = tmp;
    m[2][3] = -65536;

    m[3][0] = 0;
    m[3][1] = 0;
    m[3][2] = FixedMath.multiply(tmp, near);
    m[3][3] = 0;
  }

  /**
   * Copies the first three components of in to out.
   */
  public static void copy(int[] out, int[] in) {
    out[0] = in[0];
    out[1] = in[1];
    out[2] = in[2];
  }

  /**
   * p needs four slots and obj_p three, and they must be different arrays because p is written
   * while obj_p is still read. x, y and z are divided by w, x and y are then moved and scaled to
   * screen, and p[3] ends as 1/w. Returns true when the projected z is not negative; a projected x
   * of 0 becomes 65536*88, which is 88.0.
   */
  public static boolean projectPoint(int[] p, int[] obj_p) {

    int[] r = p;
    int[] s = obj_p;
    int[] m = matrix;

    p[0] = FixedMath.multiply(s[0], m[0]) + FixedMath.multiply(s[1], m[4]) + FixedMath.multiply(s[2], m[8]) + m[12];
    r[1] = FixedMath.multiply(s[0], m[1]) + FixedMath.multiply(s[1], m[5]) + FixedMath.multiply(s[2], m[9]) + m[13];
    r[2] = FixedMath.multiply(s[0], m[2]) + FixedMath.multiply(s[1], m[6]) + FixedMath.multiply(s[2], m[10]) + m[14];
    r[3] = FixedMath.multiply(s[0], m[3]) + FixedMath.multiply(s[1], m[7]) + FixedMath.multiply(s[2], m[11]) + m[15];

    int z = FixedMath.divide(65536, p[3]);

    p[0] = FixedMath.multiply(p[0], z);
    p[1] = FixedMath.multiply(p[1], z);
    p[2] = FixedMath.multiply(p[2], z);

    p[0] = (p[0] + 65536)*scaleX;
    p[1] = (p[1] + 65536)*scaleY;

    p[3] = z;

    return (p[2] >= 0);
  }

}
