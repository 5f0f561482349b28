package com.dorbeno.j2me.lib.gfx;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 16.16 camera, projection and flat-shaded meshes, written from its caller (MatchScreen). A camera
 * is 4 rows of 3 (right, up, forward, position) and a field of view (angle units of FixedMath,
 * a full turn 256.0), read from a cameras file: an int count, then per camera its 12 ints and its
 * fov (the studio's camera file, as lib's Software3D reads it). Points are row vectors times the
 * model matrix (when set), the view and the projection; project gives 16.16 screen pixels.
 */
public final class Renderer3D {
	public static int[][][] cameras = new int[0][4][3];
	public static int[] fovs = new int[0];

	private static final double ONE = 65536.0;
	private static double[][] transform = identity();
	private static double[][] model = null;
	private static int viewX, viewY, viewW = 1, viewH = 1;

	private static double[][] identity() {
		double[][] m = new double[4][4];
		for (int i = 0; i < 4; i++) m[i][i] = 1;
		return m;
	}

	/** Returns the number of cameras read (0 when the file is missing). */
	public static int loadCameras(String file, int zOffset, int scale) {
		try {
			InputStream in = Renderer3D.class.getResourceAsStream(file);
			if (in == null) return 0;
			DataInputStream data = new DataInputStream(in);
			int count = data.readInt();
			int[][][] cams = new int[count][4][3];
			int[] f = new int[count];
			for (int c = 0; c < count; c++) {
				for (int r = 0; r < 4; r++)
					for (int k = 0; k < 3; k++) cams[c][r][k] = data.readInt();
				for (int k = 0; k < 3; k++) cams[c][3][k] = (int) ((long) cams[c][3][k] * scale >> 16);
				cams[c][3][2] += zOffset;
				f[c] = data.readInt();
			}
			data.close();
			cameras = cams;
			fovs = f;
			return count;
		} catch (Exception e) {
			return 0;
		}
	}

	/** View matrix of a camera at eye with the given axes (16.16 in a 4x4 int matrix). */
	public static void lookAt(int[][] out, int[] eye, int[] right, int[] up, int[] forward) {
		for (int i = 0; i < 3; i++) {
			out[i][0] = right[i];
			out[i][1] = up[i];
			out[i][2] = forward[i];
			out[i][3] = 0;
		}
		out[3][0] = -dot(right, eye);
		out[3][1] = -dot(up, eye);
		out[3][2] = -dot(forward, eye);
		out[3][3] = 65536;
	}

	private static int dot(int[] a, int[] b) {
		return (int) (((long) a[0] * b[0] + (long) a[1] * b[1] + (long) a[2] * b[2]) >> 16);
	}

	/** Perspective matrix; fov a FixedMath angle, aspect scales y. */
	public static void perspective(int[][] out, int near, int far, int fov, int aspect) {
		double half = fov / ONE / 256.0 * Math.PI;
		double s = Math.sin(half);
		double sx = s == 0 ? 1 : Math.cos(half) / s;
		double sy = sx * aspect / ONE;
		double n = near / ONE, fr = far / ONE;
		double depth = fr == n ? 1 : fr / (fr - n);
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++) out[r][c] = 0;
		out[0][0] = (int) (sx * ONE);
		out[1][1] = (int) (sy * ONE);
		out[2][2] = (int) (depth * ONE);
		out[2][3] = 65536;
		out[3][2] = (int) (-depth * n * ONE);
	}

	/** The camera becomes view times projection. */
	public static void combine(int[][] view, int[][] projection, int[] eye) {
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++) {
				double sum = 0;
				for (int k = 0; k < 4; k++) sum += (view[r][k] / ONE) * (projection[k][c] / ONE);
				transform[r][c] = sum;
			}
	}

	public static void setViewport(int x, int y, int width, int height) {
		viewX = x;
		viewY = y;
		viewW = width;
		viewH = height;
	}

	/** m becomes a translation to pos. */
	public static void setTranslation(int[][] m, int[] pos) {
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < m[r].length; c++) m[r][c] = r == c ? 65536 : 0;
		m[3][0] = pos[0];
		m[3][1] = pos[1];
		m[3][2] = pos[2];
	}

	/** Turns m's axes about z by angle (a full turn 256.0). */
	public static void rotateZ(int[][] m, int angle) {
		double a = angle / ONE / 256.0 * Math.PI * 2;
		double c = Math.cos(a), s = Math.sin(a);
		for (int r = 0; r < 3; r++) {
			double x = m[r][0], y = m[r][1];
			m[r][0] = (int) (x * c - y * s);
			m[r][1] = (int) (x * s + y * c);
		}
	}

	/** Meshes drawn next are moved by m (null: none). */
	public static void setModelMatrix(int[][] m) {
		if (m == null) {
			model = null;
			return;
		}
		model = new double[4][4];
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4 && c < m[r].length; c++) model[r][c] = m[r][c] / ONE;
		model[3][3] = 1;
	}

	private static final double[] tmp = new double[4];

	private static boolean toScreen(double x, double y, double z, int[] out) {
		if (model != null) {
			double mx = x * model[0][0] + y * model[1][0] + z * model[2][0] + model[3][0];
			double my = x * model[0][1] + y * model[1][1] + z * model[2][1] + model[3][1];
			double mz = x * model[0][2] + y * model[1][2] + z * model[2][2] + model[3][2];
			x = mx;
			y = my;
			z = mz;
		}
		for (int c = 0; c < 4; c++) tmp[c] = x * transform[0][c] + y * transform[1][c] + z * transform[2][c] + transform[3][c];
		double w = tmp[3] == 0 ? 1e-6 : tmp[3];
		out[0] = (int) ((viewX + viewW / 2.0 + tmp[0] / w * viewW / 2.0) * ONE);
		out[1] = (int) ((viewY + viewH / 2.0 - tmp[1] / w * viewH / 2.0) * ONE);
		if (out.length > 2) out[2] = (int) (tmp[2] / w * ONE);
		if (out.length > 3) out[3] = (int) (ONE / w);
		return tmp[3] > 0;
	}

	/** Screen position (16.16 pixels) of a world point; false behind the camera. */
	public static boolean project(int[] out, int[] point) {
		return toScreen(point[0] / ONE, point[1] / ONE, point[2] / ONE, out);
	}

	/** Fills the triangles (three vertex indices each) of a mesh in the current colour. */
	public static void drawMesh(Graphics g, int[][] vertices, short[] triangles) {
		if (vertices == null || triangles == null) return;
		int[] a = new int[2], b = new int[2], c = new int[2];
		for (int i = 0; i + 2 < triangles.length; i += 3) {
			int[] va = vertices[triangles[i]], vb = vertices[triangles[i + 1]], vc = vertices[triangles[i + 2]];
			boolean in = toScreen(va[0] / ONE, va[1] / ONE, va[2] / ONE, a);
			in &= toScreen(vb[0] / ONE, vb[1] / ONE, vb[2] / ONE, b);
			in &= toScreen(vc[0] / ONE, vc[1] / ONE, vc[2] / ONE, c);
			if (in) g.fillTriangle(a[0] >> 16, a[1] >> 16, b[0] >> 16, b[1] >> 16, c[0] >> 16, c[1] >> 16);
		}
	}
}
