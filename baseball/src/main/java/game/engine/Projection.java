/*
 * Holds the shared camera state for 3D drawing and turns model-space vertices into screen
 * positions using 16.16 fixed-point arithmetic. loadFrames fills frames and frameCounts from a
 * resource of big-endian ints. transformVertex multiplies a vertex by the 4x4 matrix in
 * matrixTemp, divides by the resulting w and scales to the screen with scaleX and scaleY.
 * matrixTemp must be filled before transformVertex is called, and nothing in this class writes it.
 */
package game.engine;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Projection {
    public static int[][] matrixA = new int[4][4];
    public static int[][] matrixB = new int[4][4];
    public static int[] matrixTemp = new int[16];
    public static int[][][] frames;
    public static int[] frameCounts;
    private static int lastX = 0;
    private static int lastY = 0;
    /**
     * Pixel scales applied after the divide: a projected value in 0..2.0 (16.16) maps to 0..128
     * across and 0..116 down, still in 16.16.
     */
    private static int scaleX = 64;
    private static int scaleY = 58;
    public static int[] cameraA = new int[3];
    public static int[] cameraB = new int[3];
    public static int[] rotation = new int[3];
    public static int[] translation = new int[3];
    public static Plane viewPlane = new Plane();
    public static Plane clipPlane = new Plane();

    /**
     * Reads an int frame count, then for each frame twelve ints as four rows of three into
     * frames[frame][row][col], followed by one int for frameCounts. A failed or short read is
     * swallowed. If even the count cannot be read, count stays 0 and the previous frames arrays
     * are left in place; otherwise the unread frames stay zero.
     */
    public static int loadFrames(String path, int mode) {
        InputStream input = GameMidlet.instance.getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(input);
        int count = 0;

        try {
            // The count is assigned inside the allocation, so the returned value reflects it even
            // if a later read throws.
            frames = new int[count = stream.readInt()][4][3];
            frameCounts = new int[count];

            for(int frame = 0; frame < count; ++frame) {
                for(int row = 0; row < 4; ++row) {
                    for(int col = 0; col < 3; ++col) {
                        frames[frame][row][col] = stream.readInt();
                        if (row == 3 && col == 2) {
                            int[] values = frames[frame][row];
                            values[col] += 0;
                        }
                    }
                }

                frameCounts[frame] = stream.readInt();
            }
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }

        return count;
    }

    // 16.16 fixed point: transforms the vertex by the matrix, then projects it to screen space
    public static boolean transformVertex(int[] out, int[] vertex) {
        // The matrix is read as rows of four: out[j] = v0*m[j] + v1*m[4+j] + v2*m[8+j] + m[12+j],
        // so m[12..15] is the translation row and out must hold four ints. Each product is taken
        // in 64 bits and shifted right 16 to stay 16.16.
        int[] matrix = matrixTemp;
        out[0] = (((vertex[0] ^ matrix[0]) & 134217728) != 0 ? -(int)((long)(-vertex[0]) * (long)matrix[0] >> 16) : (int)((long)vertex[0] * (long)matrix[0] >> 16)) + (((vertex[1] ^ matrix[4]) & 134217728) != 0 ? -(int)((long)(-vertex[1]) * (long)matrix[4] >> 16) : (int)((long)vertex[1] * (long)matrix[4] >> 16)) + (((vertex[2] ^ matrix[8]) & 134217728) != 0 ? -(int)((long)(-vertex[2]) * (long)matrix[8] >> 16) : (int)((long)vertex[2] * (long)matrix[8] >> 16)) + matrix[12];
        out[1] = (((vertex[0] ^ matrix[1]) & 134217728) != 0 ? -(int)((long)(-vertex[0]) * (long)matrix[1] >> 16) : (int)((long)vertex[0] * (long)matrix[1] >> 16)) + (((vertex[1] ^ matrix[5]) & 134217728) != 0 ? -(int)((long)(-vertex[1]) * (long)matrix[5] >> 16) : (int)((long)vertex[1] * (long)matrix[5] >> 16)) + (((vertex[2] ^ matrix[9]) & 134217728) != 0 ? -(int)((long)(-vertex[2]) * (long)matrix[9] >> 16) : (int)((long)vertex[2] * (long)matrix[9] >> 16)) + matrix[13];
        out[2] = (((vertex[0] ^ matrix[2]) & 134217728) != 0 ? -(int)((long)(-vertex[0]) * (long)matrix[2] >> 16) : (int)((long)vertex[0] * (long)matrix[2] >> 16)) + (((vertex[1] ^ matrix[6]) & 134217728) != 0 ? -(int)((long)(-vertex[1]) * (long)matrix[6] >> 16) : (int)((long)vertex[1] * (long)matrix[6] >> 16)) + (((vertex[2] ^ matrix[10]) & 134217728) != 0 ? -(int)((long)(-vertex[2]) * (long)matrix[10] >> 16) : (int)((long)vertex[2] * (long)matrix[10] >> 16)) + matrix[14];
        out[3] = (((vertex[0] ^ matrix[3]) & 134217728) != 0 ? -(int)((long)(-vertex[0]) * (long)matrix[3] >> 16) : (int)((long)vertex[0] * (long)matrix[3] >> 16)) + (((vertex[1] ^ matrix[7]) & 134217728) != 0 ? -(int)((long)(-vertex[1]) * (long)matrix[7] >> 16) : (int)((long)vertex[1] * (long)matrix[7] >> 16)) + (((vertex[2] ^ matrix[11]) & 134217728) != 0 ? -(int)((long)(-vertex[2]) * (long)matrix[11] >> 16) : (int)((long)vertex[2] * (long)matrix[11] >> 16)) + matrix[15];
        // 2^32 divided by a 16.16 w gives 1/w in 16.16: for w = 2.0 (131072), invW = 32768, which
        // is 0.5. A w of 0 throws ArithmeticException, which is not caught here.
        int invW = (int)(4294967296L / (long)out[3]);
        // x/w is negated and shifted by 1.0, so x/w = 0.5 gives 0.5 and, after scaleX, 32.0
        // (2097152 in 16.16); x/w = -1 lands at 128.0.
        out[0] = (((out[0] ^ -invW) & 134217728) != 0 ? -(int)((long)(-out[0]) * (long)(-invW) >> 16) : (int)((long)out[0] * (long)(-invW) >> 16)) + 65536;
        out[0] *= scaleX;
        // y gets the same flip and 1.0 offset, then is scaled by scaleY.
        out[1] = (((out[1] ^ -invW) & 134217728) != 0 ? -(int)((long)(-out[1]) * (long)(-invW) >> 16) : (int)((long)out[1] * (long)(-invW) >> 16)) + 65536;
        out[1] *= scaleY;
        // z is divided by w without the flip, and out[3] keeps 1/w for callers. The result is true
        // when z/w is zero or more, false otherwise.
        out[2] = ((out[2] ^ invW) & 134217728) != 0 ? -(int)((long)(-out[2]) * (long)invW >> 16) : (int)((long)out[2] * (long)invW >> 16);
        out[3] = invW;
        return out[2] >= 0;
    }
}
