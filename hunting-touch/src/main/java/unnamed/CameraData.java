package unnamed;

import java.io.DataInputStream;

import com.dorbeno.j2me.lib.sys.FixedPoint;

/**
 * The level cameras (from /cameras.bin) and the projection of world points (16.16: x across,
 * y the distance ahead, z up) to the screen.
 *
 * cameras.bin: a short camera count, then per camera four vectors of three ints (origin, up,
 * axis, position: frames[c][0..3]) and the ints fov, pitch and roll (angles in FixedPoint.sinLut
 * units, 256.0 to the circle).
 */
public class CameraData
{
    public static int[][][] frames;
    public static int[] fov;
    public static int[] pitch;
    public static int[] roll;

    private static int[] eye = new int[3];
    private static int focal = 65536;
    private static int centreX;
    private static int centreY;

    public static final int loadCameras(String path, int first, int scale)
    {
        try
        {
            DataInputStream in = new DataInputStream(CameraData.class.getResourceAsStream(path));
            int count = in.readShort();
            frames = new int[count][4][3];
            fov = new int[count];
            pitch = new int[count];
            roll = new int[count];
            for (int c = 0; c < count; c++)
            {
                for (int v = 0; v < 4; v++)
                {
                    for (int k = 0; k < 3; k++)
                    {
                        frames[c][v][k] = (int) ((long) in.readInt() * scale >> 16);
                    }
                }
                fov[c] = in.readInt();
                pitch[c] = in.readInt();
                roll[c] = in.readInt();
            }
            in.close();
            return count - first;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    /** The view looks from eye along +y towards target; the view matrix keeps the eye. */
    public static final void lookAt(int[][] view, int[] from, int[] target, int[] up)
    {
        eye[0] = from[0];
        eye[1] = from[1];
        eye[2] = from[2];
        for (int i = 0; i < 3; i++)
        {
            view[i][0] = from[i];
            view[i][1] = target[i];
            view[i][2] = up[i];
        }
    }

    /** The lens: focal length from the field of view (tan(fov/2) = sin / cos), times scale. */
    public static final void rotation(int[][] matrix, int pitchAngle, int rollAngle, int fovAngle, int scale)
    {
        int s = FixedPoint.sinLut(fovAngle >> 1);
        int c = FixedPoint.sinLut((fovAngle >> 1) + (64 << 16));
        int tan = s == 0 ? 65536 : (int) (((long) s << 16) / c);
        matrix[0][0] = tan;
        matrix[0][1] = pitchAngle;
        matrix[0][2] = rollAngle;
        matrix[1][0] = scale;
    }

    public static final void combine(int[][] view, int[][] lens, int[] position)
    {
        view[0][2] = lens[0][0];
        view[1][2] = lens[1][0];
    }

    public static final void setViewport(int x, int y, int width, int height)
    {
        centreX = x + width / 2;
        centreY = y + height / 2;
        focal = (width / 2) << 16;
    }

    /** out = screen x, y (16.16 pixels) and the distance; false for a point behind the eye. */
    public static final boolean project(int[] out, int[] point)
    {
        int dx = point[0] - eye[0];
        int dy = point[1] - eye[1];
        int dz = point[2] - eye[2];
        if (dy <= 0)
        {
            out[0] = centreX << 16;
            out[1] = centreY << 16;
            out[2] = 0;
            return false;
        }
        out[0] = (centreX << 16) + (int) ((long) dx * focal / dy);
        out[1] = (centreY << 16) - (int) ((long) dz * focal / dy);
        out[2] = dy;
        return true;
    }
}
