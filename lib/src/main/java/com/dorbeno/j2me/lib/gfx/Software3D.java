package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed-point (16.16) camera and projection for the table views. A camera is a 4x3 matrix (rows
 * right, up, forward and position) and a field of view, loaded from a cameras file: an int count,
 * then per camera its 12 matrix ints and its FOV (radians). Points are row vectors times the
 * combined view-projection matrix; projected points come out in 16.16 screen pixels.
 */
public class Software3D
{
	public static int[][][] loadedCameraMatrix = new int[0][4][3];
	public static int[] loadedCameraFOV = new int[0];

	/** Points nearer than this (view depth, 16.16) are behind the camera for drawing. */
	public static final int nearZ = 1 << 12;

	private static final int[] transform = new int[16];
	private static int viewX, viewY, halfWidth = 120, halfHeight = 160;
	private static final int[] clip = new int[4];
	private static final int[] pa = new int[4], pb = new int[4], pc = new int[4];

	/**
	 * Reads the cameras of a file; each position is scaled by scale and moved by zOffset in z.
	 * Returns the number of cameras, 0 when the file is missing or unreadable.
	 */
	public static int loadCameras(String file, int zOffset, int scale)
	{
		try
		{
			InputStream in = Application.instance.getClass().getResourceAsStream(file);
			if (in == null)
				return 0;
			DataInputStream data = new DataInputStream(in);
			int count = data.readInt();
			int[][][] matrix = new int[count][4][3];
			int[] fov = new int[count];
			for (int c = 0; c < count; c++)
			{
				for (int row = 0; row < 4; row++)
					for (int col = 0; col < 3; col++)
						matrix[c][row][col] = data.readInt();
				for (int col = 0; col < 3; col++)
					matrix[c][3][col] = FixedPoint.fpMul(matrix[c][3][col], scale);
				matrix[c][3][2] += zOffset;
				fov[c] = data.readInt();
			}
			data.close();
			loadedCameraMatrix = matrix;
			loadedCameraFOV = fov;
			return count;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static void unload()
	{
		loadedCameraMatrix = new int[0][4][3];
		loadedCameraFOV = new int[0];
	}

	/** Copies a 4x3 camera matrix. */
	public static void copy(int[][] out, int[][] in)
	{
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 3; col++)
				out[row][col] = in[row][col];
	}

	/** View matrix (4x4) of a camera at eye with the given right, up and forward axes. */
	public static void makeView(int[][] out, int[] eye, int[] right, int[] up, int[] forward)
	{
		for (int i = 0; i < 3; i++)
		{
			out[i][0] = right[i];
			out[i][1] = up[i];
			out[i][2] = forward[i];
			out[i][3] = 0;
		}
		out[3][0] = -dot3(right, eye);
		out[3][1] = -dot3(up, eye);
		out[3][2] = -dot3(forward, eye);
		out[3][3] = 1 << 16;
	}

	/** Perspective matrix (4x4); fov in radians, aspect scales y. */
	public static void makeProjection(int[][] out, int near, int far, int fov, int aspect)
	{
		// radians to the sine table's turn units (1 << 24 a turn), halved
		int half = (int) ((long) fov * 2670177L >> 17);
		int sin = FixedPoint.sinLut(half);
		int cos = FixedPoint.sinLut(half + (1 << 22));
		int sx = sin == 0 ? 1 << 16 : (int) (((long) cos << 16) / sin);
		int sy = FixedPoint.fpMul(sx, aspect);
		int depth = far == near ? 1 << 16 : (int) (((long) far << 16) / (far - near));
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				out[r][c] = 0;
		out[0][0] = sx;
		out[1][1] = sy;
		out[2][2] = depth;
		out[2][3] = 1 << 16;
		out[3][2] = -FixedPoint.fpMul(depth, near);
	}

	/** Combines view and projection; eye is the camera position (kept for the callers' symmetry). */
	public static void setCamera(int[][] view, int[][] projection, int[] eye)
	{
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
			{
				long sum = 0;
				for (int k = 0; k < 4; k++)
					sum += (long) view[r][k] * projection[k][c];
				transform[r * 4 + c] = (int) (sum >> 16);
			}
	}

	public static void setViewport(int x, int y, int width, int height)
	{
		viewX = x;
		viewY = y;
		halfWidth = width >> 1;
		halfHeight = height >> 1;
	}

	private static void transform(int[] p)
	{
		int z = p.length > 2 ? p[2] : 0;
		for (int c = 0; c < 4; c++)
			clip[c] = (int) (((long) p[0] * transform[c] + (long) p[1] * transform[4 + c] + (long) z * transform[8 + c]) >> 16)
					+ transform[12 + c];
	}

	/**
	 * Screen position (16.16 pixels) of a world point into out[0], out[1]; out[2] and out[3], when
	 * out has them, get the depth and 1/w. Returns false for a point behind the camera.
	 */
	public static boolean project(int[] out, int[] point)
	{
		transform(point);
		int w = clip[3] == 0 ? 1 : clip[3];
		int nx = (int) (((long) clip[0] << 16) / w);
		int ny = (int) (((long) clip[1] << 16) / w);
		out[0] = ((viewX + halfWidth) << 16) + nx * halfWidth;
		out[1] = ((viewY + halfHeight) << 16) - ny * halfHeight;
		if (out.length > 2)
			out[2] = (int) (((long) clip[2] << 16) / w);
		if (out.length > 3)
			out[3] = (int) ((1L << 32) / w);
		return clip[3] > 0;
	}

	/** Distance of a world point in front of the camera (16.16). */
	public static int depth(int[] point)
	{
		transform(point);
		return clip[3];
	}

	/** Fills the polygon whose corners are verts[index[0..]] (a fan from the first). */
	public static void fillPolygon(Graphics g, int[][] verts, short[] index)
	{
		project(pa, verts[index[0]]);
		for (int i = 1; i + 1 < index.length; i++)
		{
			project(pb, verts[index[i]]);
			project(pc, verts[index[i + 1]]);
			g.fillTriangle(pa[0] >> 16, pa[1] >> 16, pb[0] >> 16, pb[1] >> 16, pc[0] >> 16, pc[1] >> 16);
		}
	}

	/** Draws the edges of the triangles listed three indices at a time. */
	public static void drawPolygon(Graphics g, int[][] verts, short[] triangles)
	{
		for (int i = 0; i + 2 < triangles.length; i += 3)
		{
			project(pa, verts[triangles[i]]);
			project(pb, verts[triangles[i + 1]]);
			project(pc, verts[triangles[i + 2]]);
			g.drawLine(pa[0] >> 16, pa[1] >> 16, pb[0] >> 16, pb[1] >> 16);
			g.drawLine(pb[0] >> 16, pb[1] >> 16, pc[0] >> 16, pc[1] >> 16);
			g.drawLine(pc[0] >> 16, pc[1] >> 16, pa[0] >> 16, pa[1] >> 16);
		}
	}

	/** Turns v about the z axis (angle in the sine table's units, 1 << 24 a turn). */
	public static void rotate(int[] v, int angle)
	{
		int s = FixedPoint.sinLut(angle), c = FixedPoint.sinLut(angle + (1 << 22));
		int x = v[0];
		v[0] = FixedPoint.fpMul(x, c) - FixedPoint.fpMul(v[1], s);
		v[1] = FixedPoint.fpMul(x, s) + FixedPoint.fpMul(v[1], c);
	}

	/** Turns v about an axis through the origin (Rodrigues' formula). */
	public static void rotateAxis(int[] v, int[] axis, int angle)
	{
		int[] k = new int[] {axis[0], axis[1], axis[2]};
		if (VecMath.norm3d(k, k) == 0)
			return;
		int s = FixedPoint.sinLut(angle), c = FixedPoint.sinLut(angle + (1 << 22));
		int kv = dot3(k, v);
		int cx = FixedPoint.fpMul(k[1], v[2]) - FixedPoint.fpMul(k[2], v[1]);
		int cy = FixedPoint.fpMul(k[2], v[0]) - FixedPoint.fpMul(k[0], v[2]);
		int cz = FixedPoint.fpMul(k[0], v[1]) - FixedPoint.fpMul(k[1], v[0]);
		int t = FixedPoint.fpMul(kv, (1 << 16) - c);
		v[0] = FixedPoint.fpMul(v[0], c) + FixedPoint.fpMul(cx, s) + FixedPoint.fpMul(k[0], t);
		v[1] = FixedPoint.fpMul(v[1], c) + FixedPoint.fpMul(cy, s) + FixedPoint.fpMul(k[1], t);
		v[2] = FixedPoint.fpMul(v[2], c) + FixedPoint.fpMul(cz, s) + FixedPoint.fpMul(k[2], t);
	}

	private static int dot3(int[] a, int[] b)
	{
		return (int) (((long) a[0] * b[0] + (long) a[1] * b[1] + (long) a[2] * b[2]) >> 16);
	}
}
