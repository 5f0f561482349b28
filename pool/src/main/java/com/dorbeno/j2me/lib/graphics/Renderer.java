/*
 * Projects and draws fixed-point 3D geometry onto a MIDP Graphics, as wireframe edges or filled
 * triangles. Callers build a view matrix with buildMatrix and a projection with buildProjection.
 * multiplyTransform then combines them into flatMatrix and sets clipPlane from the view's forward
 * column and the eye. projectPoint, clipLine, drawEdges and drawTriangles read that matrix and
 * plane: each vertex is tested against clipPlane, edges crossing it are cut, and the remaining
 * points are projected to 16.16 screen coordinates and rounded to pixels. loadModel fills the
 * per-frame transform tables separately, and every working array is static and shared by all
 * calls.
 */
package com.dorbeno.j2me.lib.graphics;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Renderer
{
	/**
	 * Threshold on ClipPlane.delta: a vertex whose delta is below it counts as clipped in clipLine
	 * and drawTriangles. It is public and static, so a change affects every later draw.
	 */
	public static int clipLimit = 65536;
	/**
	 * Scratch for multiplyTransform. tempMatrix4 receives view times projection, workMatrix gets a
	 * copy of it, and flatMatrix holds the same values row-major so projectPoint reads entry
	 * [row][col] at row*4+col.
	 */
	private static int[][] tempMatrix4 = new int[4][4];
	private static int[][] workMatrix = new int[4][4];
	private static int[] flatMatrix = new int[16];
	/**
	 * Per-frame tables filled by loadModel, one entry per frame. Each transform has 4 rows of 3
	 * ints, and the last row is the translation that loadModel scales and offsets.
	 */
	public static int[][][] frameTransforms;
	public static int[] frameIds;
	private static int[] frameOffsets;
	private static int[] frameCounts;
	/**
	 * Viewport state written by setViewport and read by projectPoint and the draw tests. The
	 * defaults describe a 128 by 128 view centred at 64,64.
	 */
	private static int viewportX = 0;
	private static int viewportOffsetY = 0;
	private static int viewportY = 0;
	private static int viewWidth = 128;
	private static int viewHeight = 128;
	private static int halfWidth = 64;
	private static int halfHeight = 64;
	private static int[] edgeA = new int[3];
	private static int[] edgeB = new int[3];
	/**
	 * Set by multiplyTransform. Its points field refers to the viewDir array itself, so it changes
	 * whenever viewDir is rewritten.
	 */
	public static ClipPlane clipPlane = new ClipPlane();
	private static ClipPlane clipPlaneTemp = new ClipPlane();
	/**
	 * These arrays are scratch reused by every call, so the methods must not run on two threads at
	 * once.
	 */
	private static int[] viewPos = new int[3];
	private static int[] viewDir = new int[3];
	private static int[][] rotation = new int[3][3];
	private static int[] pointCopy = new int[3];
	private static int[] vertexSides = new int[3];
	private static int[][] triangleVerts = new int[3][3];
	/**
	 * Projected output of up to four vertices. Each row holds screen x and y in 16.16, then depth
	 * divided by w, then 1/w, as projectPoint writes them.
	 */
	private static int[][] clipVerts = new int[4][4];

	public static final void setRotationZ(int[] point, int angle)
	{
		int[][] matrix = rotation;

		// bring negative angles into the positive range
		for (; angle < 0; angle += 16777216) {
		}

		// A full turn is 16777216, so 4194304 is a quarter turn; an angle of -4194304 becomes
		// 12582912 after one pass of the loop above.
		int sin = MathUtil.sin(angle);
		// a quarter-turn shift turns the sine into a cosine
		int cos = MathUtil.sin(angle + 4194304);
		// The matrix is laid out for row vectors because transformVector multiplies the point on
		// the left, so x' = x*cos - y*sin and y' = x*sin + y*cos. Since [2][2] is 65536, the
		// fixed-point one, z passes through unchanged.
		matrix[0][0] = cos;
		matrix[0][1] = sin;
		matrix[0][2] = 0;
		matrix[1][0] = -sin;
		matrix[1][1] = cos;
		matrix[1][2] = 0;
		matrix[2][0] = 0;
		matrix[2][1] = 0;
		matrix[2][2] = 65536;
		// The point is copied first because transformVector writes out while still reading in;
		// passing the same array as both would corrupt the later components.
		pointCopy[0] = point[0];
		pointCopy[1] = point[1];
		pointCopy[2] = point[2];
		transformVector(point, pointCopy, rotation);
		Rect.normalizeTo3(point, point);
	}

	public static final void setRotationAxis(int[] point, int[] axis, int angle)
	{
		int[][] matrix = rotation;

		for (; angle < 0; angle += 16777216)
		{
		}

		int sin = MathUtil.sin(angle);
		int cos = MathUtil.sin(angle + 4194304);
		int oneMinusCos = 65536 - cos;
		// Each entry starts as axis[i]*axis[j]*(1 - cos). Then cos is added on the diagonal, and
		// sin times an axis component is added or subtracted off it. The result is a true rotation
		// only when axis has length 65536.
		matrix[0][0] = MathUtil.mul(axis[0], axis[0]);
		matrix[0][0] = MathUtil.mul(matrix[0][0], oneMinusCos);
		matrix[0][1] = MathUtil.mul(axis[0], axis[1]);
		matrix[0][1] = MathUtil.mul(matrix[0][1], oneMinusCos);
		matrix[0][2] = MathUtil.mul(axis[0], axis[2]);
		matrix[0][2] = MathUtil.mul(matrix[0][2], oneMinusCos);
		matrix[1][1] = MathUtil.mul(axis[1], axis[1]);
		matrix[1][1] = MathUtil.mul(matrix[1][1], oneMinusCos);
		matrix[1][2] = MathUtil.mul(axis[1], axis[2]);
		matrix[1][2] = MathUtil.mul(matrix[1][2], oneMinusCos);
		matrix[2][2] = MathUtil.mul(axis[2], axis[2]);
		matrix[2][2] = MathUtil.mul(matrix[2][2], oneMinusCos);
		// The upper triangle is mirrored before the sin terms are added, since those terms carry
		// opposite signs above and below the diagonal.
		matrix[1][0] = matrix[0][1];
		matrix[2][0] = matrix[0][2];
		matrix[2][1] = matrix[1][2];
		matrix[0][0] += cos;
		matrix[0][1] += MathUtil.mul(sin, axis[2]);
		matrix[0][2] -= MathUtil.mul(sin, axis[1]);
		matrix[1][0] -= MathUtil.mul(sin, axis[2]);
		matrix[1][1] += cos;
		matrix[1][2] += MathUtil.mul(sin, axis[0]);
		matrix[2][0] += MathUtil.mul(sin, axis[1]);
		matrix[2][1] -= MathUtil.mul(sin, axis[0]);
		matrix[2][2] += cos;
		pointCopy[0] = point[0];
		pointCopy[1] = point[1];
		pointCopy[2] = point[2];
		transformVector(point, pointCopy, rotation);
		Rect.normalizeTo3(point, point);
	}

	/**
	 * Copies rows 0 to 3 but only columns 0 to 2, which matches the 4-by-3 frameTransforms layout;
	 * column 3 of dest is left as it was.
	 */
	public static void copyMatrix(int[][] dest, int[][] src)
	{
		for (int row = 0; row < 4; ++row)
		{
			for (int col = 0; col < 3; ++col)
			{
				dest[row][col] = src[row][col];
			}
		}
	}

	/**
	 * Multiplies in, as a row vector, by the 3-by-3 part of matrix. out and in must be different
	 * arrays because out[0] is written before in[0] is read again for out[1] and out[2].
	 */
	private static void transformVector(int[] out, int[] in, int[][] matrix)
	{
		out[0] = MathUtil.mul(in[0], matrix[0][0]) + MathUtil.mul(in[1], matrix[1][0]) + MathUtil.mul(in[2], matrix[2][0]);
		out[1] = MathUtil.mul(in[0], matrix[0][1]) + MathUtil.mul(in[1], matrix[1][1]) + MathUtil.mul(in[2], matrix[2][1]);
		out[2] = MathUtil.mul(in[0], matrix[0][2]) + MathUtil.mul(in[1], matrix[1][2]) + MathUtil.mul(in[2], matrix[2][2]);
	}

	/**
	 * Must run before any projectPoint or draw call, since those read the flatMatrix and clipPlane
	 * it leaves behind.
	 */
	public static void multiplyTransform(int[][] view, int[][] projection, int[] eye)
	{
		int[][] product = tempMatrix4;

		// The product is taken in row-vector order, so a point goes through the view first and
		// then the projection.
		for (int row = 0; row < 4; ++row)
		{
			product[row][0] = MathUtil.mul(view[row][0], projection[0][0]) + MathUtil.mul(view[row][1], projection[1][0]) + MathUtil.mul(view[row][2], projection[2][0]) + MathUtil.mul(view[row][3], projection[3][0]);
			product[row][1] = MathUtil.mul(view[row][0], projection[0][1]) + MathUtil.mul(view[row][1], projection[1][1]) + MathUtil.mul(view[row][2], projection[2][1]) + MathUtil.mul(view[row][3], projection[3][1]);
			product[row][2] = MathUtil.mul(view[row][0], projection[0][2]) + MathUtil.mul(view[row][1], projection[1][2]) + MathUtil.mul(view[row][2], projection[2][2]) + MathUtil.mul(view[row][3], projection[3][2]);
			product[row][3] = MathUtil.mul(view[row][0], projection[0][3]) + MathUtil.mul(view[row][1], projection[1][3]) + MathUtil.mul(view[row][2], projection[2][3]) + MathUtil.mul(view[row][3], projection[3][3]);
		}

		// Column 2 of a buildMatrix result is the forward vector. The clip plane therefore faces
		// along the view direction and passes through the eye, with offset Rect.dot3(eye,
		// forward).
		viewDir[0] = view[0][2];
		viewDir[1] = view[1][2];
		viewDir[2] = view[2][2];
		viewPos[0] = eye[0];
		viewPos[1] = eye[1];
		viewPos[2] = eye[2];
		clipPlaneTemp.points = viewDir;
		clipPlaneTemp.offset = Rect.dot3(viewPos, viewDir);
		int[][] target = workMatrix;
		int[][] source = tempMatrix4;

		for (int row = 0; row < 4; ++row)
		{
			for (int col = 0; col < 4; ++col)
			{
				target[row][col] = source[row][col];
			}
		}

		clipPlane.points = clipPlaneTemp.points;
		clipPlane.offset = clipPlaneTemp.offset;
		int[] flat = flatMatrix;
		int[][] matrix = workMatrix;

		// Row-major flattening: entry [1][2] lands at index (1<<2)+2 = 6, the weight projectPoint
		// applies to the point's y when computing depth.
		for (int row = 0; row < 4; ++row)
		{
			for (int col = 0; col < 4; ++col)
			{
				flat[(row << 2) + col] = matrix[row][col];
			}
		}

	}

	public static int loadModel(String path, int zOffset, int scale)
	{
		InputStream input = Application.instance.getClass().getResourceAsStream(path);
		DataInputStream stream = new DataInputStream(input);
		// The stream holds an int frame count, then for each frame 12 transform ints in row order,
		// followed by id, offset and count ints. Any exception stops reading silently. count keeps
		// the header value, so frames not yet read stay zero; a failure on the header leaves count
		// 0 and the tables as they were.
		int count = 0;

		try
		{
			frameTransforms = new int[count = stream.readInt()][4][3];
			frameIds = new int[count];
			frameOffsets = new int[count];
			frameCounts = new int[count];

			for (int frame = 0; frame < count; ++frame)
			{
				for (int row = 0; row < 4; ++row)
				{
					for (int col = 0; col < 3; ++col)
					{
						frameTransforms[frame][row][col] = stream.readInt();
						// Only row 3 is scaled. zOffset is added after the scaling, so it is not
						// itself scaled.
						if (row == 3)
						{
							frameTransforms[frame][row][col] = MathUtil.mul(frameTransforms[frame][row][col], scale);
						}

						if (row == 3 && col == 2)
						{
							frameTransforms[frame][row][col] += zOffset;
						}
					}
				}

				frameIds[frame] = stream.readInt();
				frameOffsets[frame] = stream.readInt();
				frameCounts[frame] = stream.readInt();
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Closing in finally releases the stream on both success and failure; errors from
			// close are ignored.
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
			}
		}

		return count;
	}

	public static void setViewport(int x, int y, int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
		// Odd sizes round down: a width of 127 gives a half width of 63.
		halfWidth = viewWidth >> 1;
		halfHeight = viewHeight >> 1;
		// The x argument is not used, so projected x always starts at 0.
		viewportX = 0;
		// Stores y in 16.16 so projectPoint can add it to a fixed-point y; y = -8 gives -524288.
		if (y < 0)
		{
			viewportOffsetY = -(-y << 16);
		}
		else
		{
			viewportOffsetY = y << 16;
		}

		// The plain pixel y is kept for the visibility tests in the draw helpers.
		viewportY = y;
	}

	/**
	 * Builds a row-vector view matrix. The right, up and forward vectors fill columns 0 to 2, and
	 * row 3 holds minus each of them dotted with eye, so the eye itself maps to the origin.
	 */
	public static void buildMatrix(int[][] out, int[] eye, int[] right, int[] up, int[] forward)
	{
		out[0][0] = right[0];
		out[1][0] = right[1];
		out[2][0] = right[2];
		out[0][1] = up[0];
		out[1][1] = up[1];
		out[2][1] = up[2];
		out[0][2] = forward[0];
		out[1][2] = forward[1];
		out[2][2] = forward[2];
		out[3][0] = -Rect.dot3(right, eye);
		out[3][1] = -Rect.dot3(up, eye);
		out[3][2] = -Rect.dot3(forward, eye);
		out[0][3] = 0;
		out[1][3] = 0;
		out[2][3] = 0;
		out[3][3] = 65536;
	}

	public static void buildProjection(int[][] out, int near, int far, int fov, int aspect)
	{
		// fov uses the same angle units as the rotation methods, and multiplying by 32768, one
		// half, gives the half angle.
		int halfFov = MathUtil.mul(fov, 32768);
		// cotangent of half the field of view
		int cot = MathUtil.div(65536, MathUtil.div(MathUtil.sin(halfFov), MathUtil.sin(halfFov + 4194304)));
		int scaleY = MathUtil.mul(aspect, cot);
		// Row 3 later subtracts depthScale*near, so a point whose view depth equals near gets a
		// depth of 0 before division.
		int depthScale = MathUtil.div(far, near - far);
		out[0][0] = cot;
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
		// Copies view z into w, and since [3][3] is zero, projectPoint divides by depth.
		out[2][3] = 65536;
		out[3][0] = 0;
		out[3][1] = 0;
		out[3][2] = -MathUtil.mul(depthScale, near);
		out[3][3] = 0;
	}

	public static boolean projectPoint(int[] out, int[] point)
	{
		int[] matrix = flatMatrix;
		// The point is taken with w = 1, so row 3 (indices 12 to 15) is added unscaled.
		out[0] = MathUtil.mul(point[0], matrix[0]) + MathUtil.mul(point[1], matrix[4]) + MathUtil.mul(point[2], matrix[8]) + matrix[12];
		out[1] = MathUtil.mul(point[0], matrix[1]) + MathUtil.mul(point[1], matrix[5]) + MathUtil.mul(point[2], matrix[9]) + matrix[13];
		out[2] = MathUtil.mul(point[0], matrix[2]) + MathUtil.mul(point[1], matrix[6]) + MathUtil.mul(point[2], matrix[10]) + matrix[14];
		out[3] = MathUtil.mul(point[0], matrix[3]) + MathUtil.mul(point[1], matrix[7]) + MathUtil.mul(point[2], matrix[11]) + matrix[15];
		int invW = MathUtil.div(65536, out[3]);
		// Normalized x is negated and shifted into 0 to 2, then multiplied as a plain int by
		// halfWidth, which keeps the 16.16 scale. For example, x = 0 gives 65536*64 = 4194304,
		// which is pixel 64 in the default view; y is handled the same way.
		out[0] = MathUtil.mul(out[0], -invW) + 65536;
		out[0] = out[0] * halfWidth + viewportX;
		out[1] = MathUtil.mul(out[1], -invW) + 65536;
		out[1] = out[1] * halfHeight + viewportOffsetY;
		out[2] = MathUtil.mul(out[2], invW);
		out[3] = invW;
		// Reports whether depth after division is non-negative.
		return out[2] >= 0;
	}

	/**
	 * Clips the segment from start to end against clipPlane and projects what remains into out[0]
	 * and out[1]. It returns 2 when a segment was projected and 0 when both ends are clipped.
	 */
	public static int clipLine(int[][] out, int[] start, int[] end)
	{
		vertexSides[0] = clipPlane.delta(start);
		vertexSides[1] = clipPlane.delta(end);
		int clippedCount = 0;

		int i;
		// Only the first two entries of vertexSides are used here.
		for (i = 0; i < 2; ++i)
		{
			if (vertexSides[i] < clipLimit)
			{
				++clippedCount;
			}
		}

		switch (clippedCount)
		{
			case 0:
				projectPoint(out[0], start);
				projectPoint(out[1], end);
				return 2;
			// Exactly one end is clipped. The ends are copied so the caller's arrays stay
			// unchanged, and the clipped end's copy is then moved along the edge from the kept
			// end.
			case 1:
				for (i = 0; i < 3; ++i)
				{
					triangleVerts[0][i] = start[i];
					triangleVerts[1][i] = end[i];
				}

				for (i = 0; i < 2; ++i)
				{
					// i picks the kept end here, so out[0] is always the kept end and out[1] the
					// moved one. This can swap start and end relative to the arguments.
					if (vertexSides[i] >= clipLimit)
					{
						int inside = i;
						int outside = (i + 1) % 2;
						Rect.subtract3(edgeA, triangleVerts[outside], triangleVerts[inside]);
						Rect.normalizeTo3(edgeA, edgeA);
						// The distance is ClipPlane.computeAngle minus 65536, and Rect.addScaled3
						// writes the new point over the clipped end's copy.
						int length = clipPlane.computeAngle(triangleVerts[inside], edgeA) - 65536;
						Rect.addScaled3(triangleVerts[outside], triangleVerts[inside], edgeA, length);
						projectPoint(out[0], triangleVerts[inside]);
						projectPoint(out[1], triangleVerts[outside]);
					}
				}

				return 2;
			case 2:
				return 0;
			default:
				return 0;
		}
	}

	/**
	 * Draws only when an endpoint lies inside the viewport, with x in 0 to viewWidth-1 and y in
	 * viewportY to viewportY+viewHeight-1. A line with both ends outside is skipped even if it
	 * crosses the view. A line with one end inside is drawn whole, and Graphics clips it to its
	 * own clip area.
	 */
	public static void drawClippedLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		if (x1 >= 0 && x1 < viewWidth && y1 >= viewportY && y1 < viewportY + viewHeight || x2 >= 0 && x2 < viewWidth && y2 >= viewportY && y2 < viewportY + viewHeight)
		{
			g.drawLine(x1, y1, x2, y2);
		}

	}

	/**
	 * Uses the same test as for lines: the triangle is filled when any of its three corners lies
	 * inside the viewport.
	 */
	private static void drawClippedTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		if (x1 >= 0 && x1 < viewWidth && y1 >= viewportY && y1 < viewportY + viewHeight || x2 >= 0 && x2 < viewWidth && y2 >= viewportY && y2 < viewportY + viewHeight || x3 >= 0 && x3 < viewWidth && y3 >= viewportY && y3 < viewportY + viewHeight)
		{
			GraphicsUtil.fillTriangle(g, x1, y1, x2, y2, x3, y3);
		}

	}

	/**
	 * indices form a connected strip: n indices give n-1 segments from consecutive pairs, so fewer
	 * than two draw nothing. Unlike in drawTriangles, indices are not clamped.
	 */
	public static void drawEdges(Graphics g, int[][] vertices, short[] indices)
	{
		for (int i = 1; i < indices.length; ++i)
		{
			if (clipLine(clipVerts, vertices[indices[i - 1]], vertices[indices[i]]) == 2)
			{
				// 16.16 fixed-point to pixels, rounding toward zero
				drawClippedLine(g, clipVerts[0][0] < 0 ? -(-clipVerts[0][0] >> 16) : clipVerts[0][0] >> 16, clipVerts[0][1] < 0 ? -(-clipVerts[0][1] >> 16) : clipVerts[0][1] >> 16, clipVerts[1][0] < 0 ? -(-clipVerts[1][0] >> 16) : clipVerts[1][0] >> 16, clipVerts[1][1] < 0 ? -(-clipVerts[1][1] >> 16) : clipVerts[1][1] >> 16);
				// This second copy, shifted one pixel left, makes each edge two pixels wide. For
				// the rounding, -98304 gives -(98304>>16) = -1, where a plain shift would give -2.
				drawClippedLine(g, (clipVerts[0][0] < 0 ? -(-clipVerts[0][0] >> 16) : clipVerts[0][0] >> 16) - 1, clipVerts[0][1] < 0 ? -(-clipVerts[0][1] >> 16) : clipVerts[0][1] >> 16, (clipVerts[1][0] < 0 ? -(-clipVerts[1][0] >> 16) : clipVerts[1][0] >> 16) - 1, clipVerts[1][1] < 0 ? -(-clipVerts[1][1] >> 16) : clipVerts[1][1] >> 16);
			}
		}

	}

	/**
	 * Draws indices in groups of three. The length must be a multiple of three, or the last group
	 * reads past the array end.
	 */
	public static void drawTriangles(Graphics g, int[][] vertices, short[] indices)
	{
		for (int t = 0; t < indices.length; t += 3)
		{
			// Out-of-range indices are clamped to the vertex array: with 5 vertices, -1 becomes 0
			// and 7 becomes 4.
			int first = indices[t] < 0 ? 0 : (indices[t] > vertices.length - 1 ? vertices.length - 1 : indices[t]);
			int second = indices[t + 1] < 0 ? 0 : (indices[t + 1] > vertices.length - 1 ? vertices.length - 1 : indices[t + 1]);
			int third = indices[t + 2] < 0 ? 0 : (indices[t + 2] > vertices.length - 1 ? vertices.length - 1 : indices[t + 2]);
			int[] v0 = vertices[first];
			int[] v1 = vertices[second];
			int[] v2 = vertices[third];
			vertexSides[0] = clipPlane.delta(v0);
			vertexSides[1] = clipPlane.delta(v1);
			vertexSides[2] = clipPlane.delta(v2);
			// clippedCount is the number of corners below clipLimit. With all three clipped, no
			// case matches, vertexCount stays 0 and nothing is drawn.
			int clippedCount = 0;

			int i;
			for (i = 0; i < 3; ++i)
			{
				if (vertexSides[i] < clipLimit)
				{
					++clippedCount;
				}
			}

			byte vertexCount = 0;
			switch (clippedCount)
			{
				case 0:
					projectPoint(clipVerts[0], v0);
					projectPoint(clipVerts[1], v1);
					projectPoint(clipVerts[2], v2);
					vertexCount = 3;
					break;
				case 1:
					for (i = 0; i < 3; ++i)
					{
						triangleVerts[0][i] = v0[i];
						triangleVerts[1][i] = v1[i];
						triangleVerts[2][i] = v2[i];
					}

					// one vertex is clipped: the rest forms a quad, drawn as two triangles
					for (i = 0; i < 3; ++i)
					{
						// Here i picks the clipped corner. New points are placed along its edges
						// to next and prev at computeAngle plus 65536, and stored back into edgeA
						// and edgeB.
						if (vertexSides[i] < clipLimit)
						{
							int current = i;
							int next = (i + 1) % 3;
							int prev = (current + 2) % 3;
							Rect.subtract3(edgeA, triangleVerts[next], triangleVerts[current]);
							Rect.subtract3(edgeB, triangleVerts[prev], triangleVerts[current]);
							Rect.normalizeTo3(edgeA, edgeA);
							Rect.normalizeTo3(edgeB, edgeB);
							int lengthA = clipPlane.computeAngle(triangleVerts[current], edgeA) + 65536;
							int lengthB = clipPlane.computeAngle(triangleVerts[current], edgeB) + 65536;
							Rect.addScaled3(edgeA, triangleVerts[current], edgeA, lengthA);
							Rect.addScaled3(edgeB, triangleVerts[current], edgeB, lengthB);
							// The quad runs edgeA, next, prev, edgeB, so the split triangles
							// (0,1,2) and (0,2,3) share the diagonal from edgeA to prev.
							projectPoint(clipVerts[0], edgeA);
							projectPoint(clipVerts[1], triangleVerts[next]);
							projectPoint(clipVerts[2], triangleVerts[prev]);
							projectPoint(clipVerts[3], edgeB);
							vertexCount = 4;
						}
					}
					break;
				case 2:
					// Two corners are clipped. The copies let next and prev be moved along their
					// edges from the kept corner without changing the caller's vertices.
					for (i = 0; i < 3; ++i)
					{
						triangleVerts[0][i] = v0[i];
						triangleVerts[1][i] = v1[i];
						triangleVerts[2][i] = v2[i];
					}

					for (i = 0; i < 3; ++i)
					{
						// Here i picks the single kept corner, which stays in clipVerts[0].
						if (vertexSides[i] >= clipLimit)
						{
							int current = i;
							int next = (i + 1) % 3;
							int prev = (current + 2) % 3;
							Rect.subtract3(edgeA, triangleVerts[next], triangleVerts[current]);
							Rect.subtract3(edgeB, triangleVerts[prev], triangleVerts[current]);
							Rect.normalizeTo3(edgeA, edgeA);
							Rect.normalizeTo3(edgeB, edgeB);
							int lengthA = clipPlane.computeAngle(triangleVerts[current], edgeA) - 65536;
							int lengthB = clipPlane.computeAngle(triangleVerts[current], edgeB) - 65536;
							Rect.addScaled3(triangleVerts[next], triangleVerts[current], edgeA, lengthA);
							Rect.addScaled3(triangleVerts[prev], triangleVerts[current], edgeB, lengthB);
							projectPoint(clipVerts[0], triangleVerts[current]);
							projectPoint(clipVerts[1], triangleVerts[next]);
							projectPoint(clipVerts[2], triangleVerts[prev]);
							vertexCount = 3;
						}
					}
			}

			if (vertexCount >= 3)
			{
				drawClippedTriangle(g, clipVerts[0][0] < 0 ? -(-clipVerts[0][0] >> 16) : clipVerts[0][0] >> 16, clipVerts[0][1] < 0 ? -(-clipVerts[0][1] >> 16) : clipVerts[0][1] >> 16, clipVerts[1][0] < 0 ? -(-clipVerts[1][0] >> 16) : clipVerts[1][0] >> 16, clipVerts[1][1] < 0 ? -(-clipVerts[1][1] >> 16) : clipVerts[1][1] >> 16, clipVerts[2][0] < 0 ? -(-clipVerts[2][0] >> 16) : clipVerts[2][0] >> 16, clipVerts[2][1] < 0 ? -(-clipVerts[2][1] >> 16) : clipVerts[2][1] >> 16);
				// A count of 4 adds the second half of the quad.
				if (vertexCount == 4)
				{
					drawClippedTriangle(g, clipVerts[0][0] < 0 ? -(-clipVerts[0][0] >> 16) : clipVerts[0][0] >> 16, clipVerts[0][1] < 0 ? -(-clipVerts[0][1] >> 16) : clipVerts[0][1] >> 16, clipVerts[2][0] < 0 ? -(-clipVerts[2][0] >> 16) : clipVerts[2][0] >> 16, clipVerts[2][1] < 0 ? -(-clipVerts[2][1] >> 16) : clipVerts[2][1] >> 16, clipVerts[3][0] < 0 ? -(-clipVerts[3][0] >> 16) : clipVerts[3][0] >> 16, clipVerts[3][1] < 0 ? -(-clipVerts[3][1] >> 16) : clipVerts[3][1] >> 16);
				}
			}
		}

	}
}
