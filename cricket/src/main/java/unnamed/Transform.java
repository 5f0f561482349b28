package unnamed;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;

/**
 * The 3D replay's camera and drawing: a view (eye and axes), a perspective, an optional model
 * matrix, projection of 16.16 points to the screen and flat-shaded triangle models. Written from
 * its callers in CricketGame2; z is height.
 */
public final class Transform
{
	public static Transform camera = new Transform();
	
	// view-space depth below which nothing is drawn
	public static int nearClip = 65536;
	
	private static int[][] view = identity();
	private static int[][] projection = new int[4][4];
	private static int[] eye = new int[3];
	private static int[][] model = null;
	private static int[] tmp = new int[3];
	private static int[] screenA = new int[4], screenB = new int[4], screenC = new int[4];
	
	private static int[][] identity()
	{
		int[][] m = new int[4][4];
		for (int i = 0; i < 4; i++) m[i][i] = 65536;
		return m;
	}
	
	private static int mul(int a, int b)
	{
		return (int) ((long) a * b >> 16);
	}
	
	/** View-space depth of a world point (distance along the view direction). */
	public final int depth(int[] p)
	{
		return viewDepth(p);
	}
	
	/** Rows 0..2 of view get the right, up and forward axes; the eye is kept by setView. */
	public static void setAxes(int[][] m, int[] position, int[] right, int[] up, int[] forward)
	{
		for (int i = 0; i < 3; i++)
		{
			m[0][i] = right[i];
			m[1][i] = up[i];
			m[2][i] = forward[i];
		}
		m[3][3] = 65536;
	}
	
	/** Focal factors from fov (degrees, 16.16) and aspect (width / height); near and far kept. */
	public static void perspective(int[][] m, int near, int far, int fov, int aspect)
	{
		// half the fov as a 256-step angle: degrees * 256 / 360 / 2
		int half = (int) ((long) fov * 256 / 720);
		int sin = FixedPoint.sinLut(half);
		int cos = FixedPoint.sinLut(half + (64 << 16));
		int cot = sin == 0 ? 65536 : (int) (((long) cos << 16) / sin);
		m[1][1] = cot;
		m[0][0] = aspect == 0 ? cot : (int) (((long) cot << 16) / aspect);
		m[2][2] = near;
		m[2][3] = far;
	}
	
	public static void setView(int[][] v, int[][] p, int[] position)
	{
		view = v;
		projection = p;
		eye[0] = position[0];
		eye[1] = position[1];
		eye[2] = position[2];
		nearClip = p[2][2];
	}
	
	public static void lookAt(int[] position, int[] target, int[] up, int near, int far, int fov, int aspect)
	{
		int[] forward = { target[0] - position[0], target[1] - position[1], target[2] - position[2] };
		normalize(forward);
		int[] right = cross(forward, up);
		normalize(right);
		int[] upAxis = cross(right, forward);
		int[][] v = new int[4][4];
		int[][] p = new int[4][4];
		setAxes(v, position, right, upAxis, forward);
		perspective(p, near, far, fov, aspect);
		setView(v, p, position);
	}
	
	private static int[] cross(int[] a, int[] b)
	{
		return new int[] { mul(a[1], b[2]) - mul(a[2], b[1]), mul(a[2], b[0]) - mul(a[0], b[2]), mul(a[0], b[1]) - mul(a[1], b[0]) };
	}
	
	private static void normalize(int[] v)
	{
		long sq = (long) v[0] * v[0] + (long) v[1] * v[1] + (long) v[2] * v[2];
		int len = FixedPoint.sqrt_bits(sq >> 16);
		if (len == 0) return;
		for (int i = 0; i < 3; i++) v[i] = (int) (((long) v[i] << 16) / len);
	}
	
	/** Sets m to a translation by v (no rotation). */
	public static void translate(int[][] m, int[] v)
	{
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				m[i][j] = i == j ? 65536 : 0;
		m[0][3] = v[0];
		m[1][3] = v[1];
		m[2][3] = v[2];
	}
	
	/** Turns m's axes about z by angle (256 steps a turn, 16.16). */
	public static void rotate(int[][] m, int angle)
	{
		int s = FixedPoint.sinLut(angle & 0xffffff);
		int c = FixedPoint.sinLut((angle + (64 << 16)) & 0xffffff);
		for (int i = 0; i < 3; i++)
		{
			int x = m[i][0], y = m[i][1];
			m[i][0] = mul(x, c) - mul(y, s);
			m[i][1] = mul(x, s) + mul(y, c);
		}
	}
	
	/** Points given to project and the draw calls go through m first; null for world points. */
	public static void setModelMatrix(int[][] m)
	{
		model = m;
	}
	
	private static void toWorld(int[] p, int[] out)
	{
		if (model == null)
		{
			out[0] = p[0];
			out[1] = p[1];
			out[2] = p[2];
			return;
		}
		for (int i = 0; i < 3; i++)
			out[i] = mul(model[i][0], p[0]) + mul(model[i][1], p[1]) + mul(model[i][2], p[2]) + model[i][3];
	}
	
	public static int viewDepth(int[] p)
	{
		int dx = p[0] - eye[0], dy = p[1] - eye[1], dz = p[2] - eye[2];
		return mul(view[2][0], dx) + mul(view[2][1], dy) + mul(view[2][2], dz);
	}
	
	/**
	 * out gets screen x, y, the view depth and the 16.16 scale at that depth. False when the point
	 * is nearer than nearClip (out is then left unchanged).
	 */
	public static boolean project(int[] out, int[] p)
	{
		toWorld(p, tmp);
		int dx = tmp[0] - eye[0], dy = tmp[1] - eye[1], dz = tmp[2] - eye[2];
		int x = mul(view[0][0], dx) + mul(view[0][1], dy) + mul(view[0][2], dz);
		int y = mul(view[1][0], dx) + mul(view[1][1], dy) + mul(view[1][2], dz);
		int z = mul(view[2][0], dx) + mul(view[2][1], dy) + mul(view[2][2], dz);
		if (z < nearClip) return false;
		int halfW = GameScreenBase.screenWidth / 2, halfH = GameScreenBase.screenHeight / 2;
		int scale = (int) (((long) projection[1][1] << 16) / z);
		out[0] = halfW + (int) ((long) mul(x, projection[0][0]) * halfW / z);
		out[1] = halfH - (int) ((long) mul(y, projection[1][1]) * halfH / z);
		out[2] = z;
		out[3] = scale;
		return true;
	}
	
	/** One normal per triangle of faces (three vertex indices each). */
	public static int[][] build(int[][] verts, short[] faces)
	{
		if (verts == null || faces == null) return new int[0][3];
		int[][] normals = new int[faces.length / 3][];
		for (int f = 0; f < normals.length; f++)
		{
			int[] a = verts[faces[f * 3]], b = verts[faces[f * 3 + 1]], c = verts[faces[f * 3 + 2]];
			int[] n = cross(new int[] { b[0] - a[0], b[1] - a[1], b[2] - a[2] }, new int[] { c[0] - a[0], c[1] - a[1], c[2] - a[2] });
			normalize(n);
			normals[f] = n;
		}
		return normals;
	}
	
	private static boolean projectFace(int[][] verts, short[] faces, int f)
	{
		return project(screenA, verts[faces[f * 3]]) && project(screenB, verts[faces[f * 3 + 1]]) && project(screenC, verts[faces[f * 3 + 2]]);
	}
	
	/** Faces turned toward viewDir are filled in grey, lighter the more they face lightDir. */
	public static void drawModel(Graphics g, int[][] verts, short[] faces, int[][] normals, int[] lightDir, int[] viewDir)
	{
		if (verts == null || faces == null || normals == null) return;
		for (int f = 0; f < normals.length; f++)
		{
			int[] n = normals[f];
			if (mul(n[0], viewDir[0]) + mul(n[1], viewDir[1]) + mul(n[2], viewDir[2]) < 0) continue;
			if (!projectFace(verts, faces, f)) continue;
			int light = -(mul(n[0], lightDir[0]) + mul(n[1], lightDir[1]) + mul(n[2], lightDir[2]));
			int level = 96 + (light < 0 ? 0 : light > 65536 ? 159 : light * 159 >> 16);
			g.setColor(level << 16 | level << 8 | level);
			g.fillTriangle(screenA[0], screenA[1], screenB[0], screenB[1], screenC[0], screenC[1]);
		}
	}
	
	/** Fills every triangle of faces in the current colour. */
	public static void drawFaces(Graphics g, int[][] verts, short[] faces)
	{
		if (verts == null || faces == null) return;
		for (int f = 0; f < faces.length / 3; f++)
		{
			if (projectFace(verts, faces, f))
				g.fillTriangle(screenA[0], screenA[1], screenB[0], screenB[1], screenC[0], screenC[1]);
		}
	}
	
	/** Lines through count points from start, closed back to the first. */
	public static void drawPolyline(Graphics g, int[][] points, int start, int count)
	{
		if (points == null || count < 2 || start + count > points.length) return;
		for (int i = 0; i < count; i++)
		{
			if (project(screenA, points[start + i]) && project(screenB, points[start + (i + 1) % count]))
				g.drawLine(screenA[0], screenA[1], screenB[0], screenB[1]);
		}
	}
	
	/** A cross at p, size (16.16 world units) across. */
	public static void drawMarker(Graphics g, int[] p, int size)
	{
		if (!project(screenA, p)) return;
		int r = (int) ((long) mul(size, screenA[3]) * GameScreenBase.screenHeight >> 18);
		r = r < 2 ? 2 : r;
		g.drawLine(screenA[0] - r, screenA[1], screenA[0] + r, screenA[1]);
		g.drawLine(screenA[0], screenA[1] - r, screenA[0], screenA[1] + r);
	}
}
