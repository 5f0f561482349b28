package com.dorbeno.j2me.lib.gfx;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Fixed-point (16.16) camera projection for the 2D games that place sprites from a 3D world:
 * fixed cameras read from a camera file, a view matrix built from a camera's position and axes,
 * a perspective projection, and project() from world to screen.
 *
 * Camera file: a short count, then per camera four 16.16 vectors of three ints (right, up,
 * forward axis, position: rows 0 to 3 of loadedCameraMatrix) and the 16.16 FOV, the tangent of
 * half the horizontal view angle.
 */
public final class Software3D {
	public static int[] loadedCameraFOV = new int[0];
	public static int[][][] loadedCameraMatrix = new int[0][4][3];

	private static int[][] view = new int[4][4];
	private static int[][] projection = new int[4][4];
	private static int[] eye = new int[3];
	private static int viewX, viewY, viewW = 1, viewH = 1;

	/**
	 * Reads the cameras from file into the tables from index first on; an FOV below minFov is
	 * raised to minFov. Returns the number of cameras in the tables, 0 if the file is missing.
	 */
	public static int loadCameras(String file, int first, int minFov) {
		try {
			InputStream is = Software3D.class.getResourceAsStream(file);
			if (is == null)
				return 0;
			DataInputStream dis = new DataInputStream(is);
			int count = dis.readShort();
			int[] fov = new int[first + count];
			int[][][] mat = new int[first + count][4][3];
			System.arraycopy(loadedCameraFOV, 0, fov, 0, Math.min(first, loadedCameraFOV.length));
			System.arraycopy(loadedCameraMatrix, 0, mat, 0, Math.min(first, loadedCameraMatrix.length));
			for (int c = first; c < first + count; c++) {
				for (int row = 0; row < 4; row++)
					for (int k = 0; k < 3; k++)
						mat[c][row][k] = dis.readInt();
				fov[c] = Math.max(dis.readInt(), minFov);
			}
			dis.close();
			loadedCameraFOV = fov;
			loadedCameraMatrix = mat;
			return fov.length;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Rows 0 to 2 of the view matrix are the camera's right, up and forward axes, row 3 its
	 * position.
	 */
	public static void makeView(int[][] mat, int[] position, int[] right, int[] up, int[] forward) {
		for (int k = 0; k < 3; k++) {
			mat[0][k] = right[k];
			mat[1][k] = up[k];
			mat[2][k] = forward[k];
			mat[3][k] = position[k];
		}
	}

	/** Row 0 of the projection holds near, far, FOV tangent and the aspect scale. */
	public static void makeProjection(int[][] mat, int near, int far, int fov, int aspect) {
		mat[0][0] = near;
		mat[0][1] = far;
		mat[0][2] = fov;
		mat[0][3] = aspect;
	}

	/** Makes the given view and projection current, seen from position. */
	public static void setCamera(int[][] viewMatrix, int[][] projectionMatrix, int[] position) {
		view = viewMatrix;
		projection = projectionMatrix;
		eye[0] = position[0];
		eye[1] = position[1];
		eye[2] = position[2];
	}

	public static void setViewport(int x, int y, int w, int h) {
		viewX = x;
		viewY = y;
		viewW = w;
		viewH = h;
	}

	private static int dot(int[] axis, int dx, int dy, int dz) {
		return (int) (((long) axis[0] * dx + (long) axis[1] * dy + (long) axis[2] * dz) >> 16);
	}

	/**
	 * out[0], out[1]: the screen position in 16.16 pixels, out[2]: the depth along the forward
	 * axis. A point nearer than the near plane is projected as if on it.
	 */
	public static void project(int[] out, int[] world) {
		int dx = world[0] - eye[0], dy = world[1] - eye[1], dz = world[2] - eye[2];
		int x = dot(view[0], dx, dy, dz);
		int y = dot(view[1], dx, dy, dz);
		int z = dot(view[2], dx, dy, dz);
		int near = projection[0][0] > 0 ? projection[0][0] : 1;
		if (z < near)
			z = near;
		int fov = projection[0][2] > 0 ? projection[0][2] : 65536;
		int aspect = projection[0][3] != 0 ? projection[0][3] : 65536;
		// half the viewport width covers fov * z world units at depth z
		long scale = ((long) (viewW >> 1) << 32) / ((long) fov * z >> 16);
		out[0] = (viewX + (viewW >> 1) << 16) + (int) ((long) x * scale >> 16);
		out[1] = (viewY + (viewH >> 1) << 16) - (int) (((long) y * scale >> 16) * aspect >> 16);
		if (out.length > 2)
			out[2] = z;
	}
}
