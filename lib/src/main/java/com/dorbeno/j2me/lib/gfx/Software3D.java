/*
 * A fixed-point software 3D pipeline that draws wire lines and flat triangles on a MIDP Graphics.
 * makeView and makeProjection build 4x4 row-vector matrices, and setCamera multiplies two of them
 * into transformMatrix and derives the near-clip plane. drawLineStrip and fillTriangles then test
 * each vertex against that plane, cut geometry that crosses it, and pass the result through
 * project into 16.16 screen coordinates before drawing. rotate and rotateAxis spin direction
 * vectors, and loadCameras reads per-frame camera records from a resource. Every method works
 * through shared static scratch arrays, so one call must finish before another starts on any
 * thread.
 */
package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.render.Plane;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// Software 3D renderer working in 16.16 fixed point; a full turn of angle is 1 << 24.
public class Software3D {
	/**
	 * Near-clip threshold in 16.16: a vertex whose plane.dot distance is below this value (1.0)
	 * counts as behind the camera.
	 */
	public static int nearZ = 65536;
	/**
	 * Receives the a·b product in setCamera before it is copied to matrixCopy and flattened.
	 */
	private static int[][] scratchMatrix = new int[4][4];
	private static int[][] matrixCopy = new int[4][4];
	/**
	 * Row-major flattening of the setCamera product: element (r, c) sits at index r*4+c, and
	 * project reads it in that layout.
	 */
	private static int[] transformMatrix = new int[16];
	/**
	 * One [4][3] block per frame from loadCameras: rows 0..2 hold the rotation part and row 3 the
	 * scaled, z-offset translation.
	 */
	public static int[][][] loadedCameraMatrix;
	/**
	 * Per-frame integer read from the resource right after that frame's matrix.
	 */
	public static int[] loadedCameraFOV;
	/**
	 * Filled per frame by loadCameras from the two ints that follow the field of view; frameCounts
	 * is the second of them.
	 */
	private static int[] frameOffsets;
	private static int[] frameCounts;
	/**
	 * Screen origin added by project, in 16.16; setViewport sets originY to y << 16 and resets
	 * originX to 0.
	 */
	private static int originX = 0;
	private static int originY = 0;
	/**
	 * Default viewport of 176x220 pixels with matching halves, used until setViewport replaces
	 * them; also the bounds the draw helpers test against.
	 */
	private static int screenWidth = 176;
	private static int screenHeight = 220;
	private static int halfWidth = 88;
	private static int halfHeight = 110;
	private static int[] edge1 = new int[3];
	private static int[] edge2 = new int[3];
	/**
	 * Near-clip plane shared by every draw call; setCamera must run before drawing so it holds the
	 * current camera's normal and distance.
	 */
	public static Plane plane = new Plane();
	private static Plane tmpPlane = new Plane();
	private static int[] translation = new int[3];
	private static int[] zAxis = new int[3];
	/**
	 * 3x3 scratch matrix written by rotate and rotateAxis and applied through transformVector.
	 */
	private static int[][] rotation = new int[3][3];
	private static int[] position = new int[3];
	/**
	 * Signed distances of the current segment or triangle vertices from plane; only the first two
	 * slots are used for lines.
	 */
	private static int[] vertexDistances = new int[3];
	/**
	 * Working copies of the vertices being clipped, so the caller's pts arrays are never
	 * overwritten.
	 */
	private static int[][] clipTriangle = new int[3][3];
	/**
	 * Up to four projected vertices (x, y, depth, 1/w); the fourth slot is used only by the
	 * one-vertex-behind triangle case.
	 */
	private static int[][] projected = new int[4][4];

	/**
	 * Rotates vec in place about the z axis by ang, where 1 << 24 is a full turn; x and y turn
	 * while z passes through unchanged.
	 */
	public static void rotate(int[] vec, int ang) {
		// Adds whole turns until the angle is non-negative, for example -4194304 becomes 12582912,
		// so the lookup always gets a positive index.
		for (; ang < 0; ang += 16777216) {
		}
		int sin = FixedPoint.sinLut(ang);
		int cos = FixedPoint.sinLut(ang + 4194304);
		// With row-vector transformVector this matrix yields x' = x·cos - y·sin and y' = x·sin +
		// y·cos.
		rotation[0][0] = cos;
		rotation[0][1] = sin;
		rotation[0][2] = 0;
		rotation[1][0] = -sin;
		rotation[1][1] = cos;
		rotation[1][2] = 0;
		rotation[2][0] = 0;
		rotation[2][1] = 0;
		rotation[2][2] = 65536;
		// transformVector reads its input while writing its output, so vec is copied to position
		// first; passing vec as both would mix old and new components.
		position[0] = vec[0];
		position[1] = vec[1];
		position[2] = vec[2];
		transformVector(vec, position, rotation);
		// VecMath.norm3d is then applied with vec as both source and destination.
		VecMath.norm3d(vec, vec);
	}

	public static final void rotateAxis(int[] target, int[] axis, int ang) {
		for (; ang < 0; ang += 16777216) {
		}
		int sinVal = FixedPoint.sinLut(ang);
		int cosVal = FixedPoint.sinLut(ang + 4194304);
		int invCosVal = 65536 - cosVal;
		// Each diagonal and upper entry is first axis[i]·axis[j], then scaled by 1 - cos, for
		// example axis (0, 0, 1.0) leaves only [2][2] = 1 - cos.
		rotation[0][0] = ((axis[0] ^ axis[0]) & 0x8000000) != 0 ? -(int) ((long) -axis[0] * axis[0] >> 16)
				: (int) ((long) axis[0] * axis[0] >> 16);
		rotation[0][0] = ((rotation[0][0] ^ invCosVal) & 0x8000000) != 0
				? -(int) ((long) -rotation[0][0] * invCosVal >> 16) : (int) ((long) rotation[0][0] * invCosVal >> 16);
		rotation[0][1] = ((axis[0] ^ axis[1]) & 0x8000000) != 0 ? -(int) ((long) -axis[0] * axis[1] >> 16)
				: (int) ((long) axis[0] * axis[1] >> 16);
		rotation[0][1] = ((rotation[0][1] ^ invCosVal) & 0x8000000) != 0
				? -(int) ((long) -rotation[0][1] * invCosVal >> 16) : (int) ((long) rotation[0][1] * invCosVal >> 16);
		rotation[0][2] = ((axis[0] ^ axis[2]) & 0x8000000) != 0 ? -(int) ((long) -axis[0] * axis[2] >> 16)
				: (int) ((long) axis[0] * axis[2] >> 16);
		rotation[0][2] = ((rotation[0][2] ^ invCosVal) & 0x8000000) != 0
				? -(int) ((long) -rotation[0][2] * invCosVal >> 16) : (int) ((long) rotation[0][2] * invCosVal >> 16);
		rotation[1][1] = ((axis[1] ^ axis[1]) & 0x8000000) != 0 ? -(int) ((long) -axis[1] * axis[1] >> 16)
				: (int) ((long) axis[1] * axis[1] >> 16);
		rotation[1][1] = ((rotation[1][1] ^ invCosVal) & 0x8000000) != 0
				? -(int) ((long) -rotation[1][1] * invCosVal >> 16) : (int) ((long) rotation[1][1] * invCosVal >> 16);
		rotation[1][2] = ((axis[1] ^ axis[2]) & 0x8000000) != 0 ? -(int) ((long) -axis[1] * axis[2] >> 16)
				: (int) ((long) axis[1] * axis[2] >> 16);
		rotation[1][2] = ((rotation[1][2] ^ invCosVal) & 0x8000000) != 0
				? -(int) ((long) -rotation[1][2] * invCosVal >> 16) : (int) ((long) rotation[1][2] * invCosVal >> 16);
		rotation[2][2] = ((axis[2] ^ axis[2]) & 0x8000000) != 0 ? -(int) ((long) -axis[2] * axis[2] >> 16)
				: (int) ((long) axis[2] * axis[2] >> 16);
		rotation[2][2] = ((rotation[2][2] ^ invCosVal) & 0x8000000) != 0
				? -(int) ((long) -rotation[2][2] * invCosVal >> 16) : (int) ((long) rotation[2][2] * invCosVal >> 16);
		// The lower triangle is mirrored from the upper one before the sin terms are added,
		// because the sin terms differ in sign between [i][j] and [j][i].
		rotation[1][0] = rotation[0][1];
		rotation[2][0] = rotation[0][2];
		rotation[2][1] = rotation[1][2];
		// Adding cos on the diagonal and ±sin·axis off it completes the matrix; for axis z = 1.0
		// this reduces to the same matrix rotate builds.
		rotation[0][0] += cosVal;
		rotation[0][1] += ((sinVal ^ axis[2]) & 0x8000000) != 0 ? -(int) ((long) -sinVal * axis[2] >> 16)
				: (int) ((long) sinVal * axis[2] >> 16);
		rotation[0][2] -= ((sinVal ^ axis[1]) & 0x8000000) != 0 ? -(int) ((long) -sinVal * axis[1] >> 16)
				: (int) ((long) sinVal * axis[1] >> 16);
		rotation[1][0] -= ((sinVal ^ axis[2]) & 0x8000000) != 0 ? -(int) ((long) -sinVal * axis[2] >> 16)
				: (int) ((long) sinVal * axis[2] >> 16);
		rotation[1][1] += cosVal;
		rotation[1][2] += ((sinVal ^ axis[0]) & 0x8000000) != 0 ? -(int) ((long) -sinVal * axis[0] >> 16)
				: (int) ((long) sinVal * axis[0] >> 16);
		rotation[2][0] += ((sinVal ^ axis[1]) & 0x8000000) != 0 ? -(int) ((long) -sinVal * axis[1] >> 16)
				: (int) ((long) sinVal * axis[1] >> 16);
		rotation[2][1] -= ((sinVal ^ axis[0]) & 0x8000000) != 0 ? -(int) ((long) -sinVal * axis[0] >> 16)
				: (int) ((long) sinVal * axis[0] >> 16);
		rotation[2][2] += cosVal;
		// Copied for the same aliasing reason as in rotate before target is overwritten.
		position[0] = target[0];
		position[1] = target[1];
		position[2] = target[2];
		transformVector(target, position, rotation);
		VecMath.norm3d(target, target);
	}

	/**
	 * Copies four rows but only columns 0..2, matching the [4][3] shape of loadedCameraMatrix;
	 * column 3 of dst is left as it was.
	 */
	public static void copy(int[][] dst, int[][] src) {
		int r;
		int c;
		for (r = 0; r < 4; ++r) {
			for (c = 0; c < 3; ++c) {
				dst[r][c] = src[r][c];
			}
		}

	}

	/**
	 * Row-vector product: out[j] = Σ input[i]·matrix[i][j] over the 3x3 part, each term a 16.16
	 * multiply (64-bit product shifted right by 16); out must not be the same array as input.
	 */
	private static void transformVector(int[] out, int[] input, int[][] matrix) {
		out[0] = (((input[0] ^ matrix[0][0]) & 0x8000000) != 0 ? -(int) ((long) -input[0] * matrix[0][0] >> 16)
				: (int) ((long) input[0] * matrix[0][0] >> 16))
				+ (((input[1] ^ matrix[1][0]) & 0x8000000) != 0 ? -(int) ((long) -input[1] * matrix[1][0] >> 16)
						: (int) ((long) input[1] * matrix[1][0] >> 16))
				+ (((input[2] ^ matrix[2][0]) & 0x8000000) != 0 ? -(int) ((long) -input[2] * matrix[2][0] >> 16)
						: (int) ((long) input[2] * matrix[2][0] >> 16));
		out[1] = (((input[0] ^ matrix[0][1]) & 0x8000000) != 0 ? -(int) ((long) -input[0] * matrix[0][1] >> 16)
				: (int) ((long) input[0] * matrix[0][1] >> 16))
				+ (((input[1] ^ matrix[1][1]) & 0x8000000) != 0 ? -(int) ((long) -input[1] * matrix[1][1] >> 16)
						: (int) ((long) input[1] * matrix[1][1] >> 16))
				+ (((input[2] ^ matrix[2][1]) & 0x8000000) != 0 ? -(int) ((long) -input[2] * matrix[2][1] >> 16)
						: (int) ((long) input[2] * matrix[2][1] >> 16));
		out[2] = (((input[0] ^ matrix[0][2]) & 0x8000000) != 0 ? -(int) ((long) -input[0] * matrix[0][2] >> 16)
				: (int) ((long) input[0] * matrix[0][2] >> 16))
				+ (((input[1] ^ matrix[1][2]) & 0x8000000) != 0 ? -(int) ((long) -input[1] * matrix[1][2] >> 16)
						: (int) ((long) input[1] * matrix[1][2] >> 16))
				+ (((input[2] ^ matrix[2][2]) & 0x8000000) != 0 ? -(int) ((long) -input[2] * matrix[2][2] >> 16)
						: (int) ((long) input[2] * matrix[2][2] >> 16));
	}

	/**
	 * Sets transformMatrix to a·b, which project uses, and sets plane to the near-clip plane.
	 * Its normal is a's third column, and its distance is that normal dotted with pos.
	 */
	public static void setCamera(int[][] a, int[][] b, int[] pos) {
		// Multiplies a by b as 4x4 16.16 matrices: m[i][j] = Σk a[i][k]·b[k][j]; both arguments
		// must have four rows of four entries.
		int[][] m = scratchMatrix;

		for (int i = 0; i < 4; ++i) {
			m[i][0] = ((a[i][0] ^ b[0][0]) & 0x8000000) != 0 ? -(int) ((long) -a[i][0] * b[0][0] >> 16)
					: (int) ((long) a[i][0] * b[0][0] >> 16);
			m[i][0] += ((a[i][1] ^ b[1][0]) & 0x8000000) != 0 ? -(int) ((long) -a[i][1] * b[1][0] >> 16)
					: (int) ((long) a[i][1] * b[1][0] >> 16);
			m[i][0] += ((a[i][2] ^ b[2][0]) & 0x8000000) != 0 ? -(int) ((long) -a[i][2] * b[2][0] >> 16)
					: (int) ((long) a[i][2] * b[2][0] >> 16);
			m[i][0] += ((a[i][3] ^ b[3][0]) & 0x8000000) != 0 ? -(int) ((long) -a[i][3] * b[3][0] >> 16)
					: (int) ((long) a[i][3] * b[3][0] >> 16);
			m[i][1] = ((a[i][0] ^ b[0][1]) & 0x8000000) != 0 ? -(int) ((long) -a[i][0] * b[0][1] >> 16)
					: (int) ((long) a[i][0] * b[0][1] >> 16);
			m[i][1] += ((a[i][1] ^ b[1][1]) & 0x8000000) != 0 ? -(int) ((long) -a[i][1] * b[1][1] >> 16)
					: (int) ((long) a[i][1] * b[1][1] >> 16);
			m[i][1] += ((a[i][2] ^ b[2][1]) & 0x8000000) != 0 ? -(int) ((long) -a[i][2] * b[2][1] >> 16)
					: (int) ((long) a[i][2] * b[2][1] >> 16);
			m[i][1] += ((a[i][3] ^ b[3][1]) & 0x8000000) != 0 ? -(int) ((long) -a[i][3] * b[3][1] >> 16)
					: (int) ((long) a[i][3] * b[3][1] >> 16);
			m[i][2] = ((a[i][0] ^ b[0][2]) & 0x8000000) != 0 ? -(int) ((long) -a[i][0] * b[0][2] >> 16)
					: (int) ((long) a[i][0] * b[0][2] >> 16);
			m[i][2] += ((a[i][1] ^ b[1][2]) & 0x8000000) != 0 ? -(int) ((long) -a[i][1] * b[1][2] >> 16)
					: (int) ((long) a[i][1] * b[1][2] >> 16);
			m[i][2] += ((a[i][2] ^ b[2][2]) & 0x8000000) != 0 ? -(int) ((long) -a[i][2] * b[2][2] >> 16)
					: (int) ((long) a[i][2] * b[2][2] >> 16);
			m[i][2] += ((a[i][3] ^ b[3][2]) & 0x8000000) != 0 ? -(int) ((long) -a[i][3] * b[3][2] >> 16)
					: (int) ((long) a[i][3] * b[3][2] >> 16);
			m[i][3] = ((a[i][0] ^ b[0][3]) & 0x8000000) != 0 ? -(int) ((long) -a[i][0] * b[0][3] >> 16)
					: (int) ((long) a[i][0] * b[0][3] >> 16);
			m[i][3] += ((a[i][1] ^ b[1][3]) & 0x8000000) != 0 ? -(int) ((long) -a[i][1] * b[1][3] >> 16)
					: (int) ((long) a[i][1] * b[1][3] >> 16);
			m[i][3] += ((a[i][2] ^ b[2][3]) & 0x8000000) != 0 ? -(int) ((long) -a[i][2] * b[2][3] >> 16)
					: (int) ((long) a[i][2] * b[2][3] >> 16);
			m[i][3] += ((a[i][3] ^ b[3][3]) & 0x8000000) != 0 ? -(int) ((long) -a[i][3] * b[3][3] >> 16)
					: (int) ((long) a[i][3] * b[3][3] >> 16);
		}

		// The near-plane normal is column 2 of a, which for a makeView matrix is the forward
		// vector.
		zAxis[0] = a[0][2];
		zAxis[1] = a[1][2];
		zAxis[2] = a[2][2];
		translation[0] = pos[0];
		translation[1] = pos[1];
		translation[2] = pos[2];
		// Stores a reference to zAxis, not a copy. plane.normal therefore changes whenever
		// setCamera runs again.
		tmpPlane.normal = zAxis;
		// Distance is pos·normal, so plane.dot of a point measures how far beyond the camera
		// position it lies along forward.
		tmpPlane.distance = (((translation[0] ^ zAxis[0]) & 0x8000000) != 0
				? -(int) ((long) -translation[0] * zAxis[0] >> 16) : (int) ((long) translation[0] * zAxis[0] >> 16))
				+ (((translation[1] ^ zAxis[1]) & 0x8000000) != 0
						? -(int) ((long) -translation[1] * zAxis[1] >> 16)
						: (int) ((long) translation[1] * zAxis[1] >> 16))
				+ (((translation[2] ^ zAxis[2]) & 0x8000000) != 0
						? -(int) ((long) -translation[2] * zAxis[2] >> 16)
						: (int) ((long) translation[2] * zAxis[2] >> 16));

		// The product is staged through matrixCopy and then flattened, so a and b themselves are
		// never modified.
		for (int r = 0; r < 4; ++r) {
			for (int c = 0; c < 4; ++c) {
				matrixCopy[r][c] = scratchMatrix[r][c];
			}
		}

		plane.normal = tmpPlane.normal;
		plane.distance = tmpPlane.distance;
		int[] tp = transformMatrix;

		// flatten row-major into the 16-element matrix used by project
		for (int r = 0; r < 4; ++r) {
			for (int c = 0; c < 4; ++c) {
				tp[(r << 2) + c] = matrixCopy[r][c];
			}
		}

	}

	/**
	 * Reads the camera resource: an int frame count, then per frame 12 ints of matrix, then field
	 * of view, offset and count; returns the frame count.
	 */
	public static int loadCameras(String file, int zOffset, int scale) {
		// If the resource is absent the stream is null, the first readInt throws and is swallowed,
		// and the method returns 0 with the previous arrays kept.
		InputStream in = Application.instance.getClass().getResourceAsStream(file);
		DataInputStream din = new DataInputStream(in);
		int numFrames = 0;

		try {
			// The count from the header is returned even if a later read fails, so cameras after
			// the failure stay all zero.
			numFrames = din.readInt();
			loadedCameraMatrix = new int[numFrames][4][3];
			loadedCameraFOV = new int[numFrames];
			frameOffsets = new int[numFrames];
			frameCounts = new int[numFrames];

			// Each frame uses 15 ints (60 bytes), read in this exact order; reordering these reads
			// would shift every later value.
			for (int v = 0; v < numFrames; ++v) {
				int row;
				for (row = 0; row < 4; ++row) {
					for (int col = 0; col < 3; ++col) {
						loadedCameraMatrix[v][row][col] = din.readInt();
						// Only the translation row is scaled as a 16.16 multiply, for example
						// 0x20000 (2.0) with scale 32768 (0.5) becomes 0x10000.
						if (row == 3) {
							loadedCameraMatrix[v][row][col] = ((loadedCameraMatrix[v][row][col] ^ scale) & 0x8000000) != 0
									? -(int) ((long) -loadedCameraMatrix[v][row][col] * scale >> 16)
									: (int) ((long) loadedCameraMatrix[v][row][col] * scale >> 16);
						}

						// zOffset is added after scaling, so it is not itself affected by scale.
						if (row == 3 && col == 2) {
							loadedCameraMatrix[v][row][col] += zOffset;
						}
					}
				}

				loadedCameraFOV[v] = din.readInt();
				frameOffsets[v] = din.readInt();
				frameCounts[v] = din.readInt();
			}
		} catch (Exception e0) {
		} finally {
			try {
				din.close();
			} catch (Exception e1) {
			}
		}

		// 0 when the header could not be read.
		return numFrames;
	}

	/**
	 * Sets the viewport size used for mapping and for the on-screen tests; the half sizes are
	 * rounded down, so width 177 gives halfWidth 88.
	 */
	public static void setViewport(int x, int y, int w, int h) {
		screenWidth = w;
		screenHeight = h;
		// Half sizes are whole pixels. project multiplies a 16.16 NDC+1 value by them, which
		// gives 16.16 pixel coordinates.
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;
		originX = 0;
		// y is shifted into 16.16 with its magnitude taken first for negatives, for example y = -3
		// gives -(3 << 16).
		originY = y < 0 ? -(-y << 16) : y << 16;
	}

	/**
	 * Builds a row-vector view matrix: right, up and forward become columns 0..2, and row 3 moves
	 * the eye to the origin.
	 */
	public static void makeView(int[][] m, int[] eye, int[] right, int[] up, int[] forward) {
		m[0][0] = right[0];
		m[1][0] = right[1];
		m[2][0] = right[2];
		m[0][1] = up[0];
		m[1][1] = up[1];
		m[2][1] = up[2];
		m[0][2] = forward[0];
		m[1][2] = forward[1];
		m[2][2] = forward[2];
		// Each translation entry is minus the axis dotted with eye; with eye (0, 0, 5.0) and
		// forward (0, 0, 1.0), m[3][2] = -5.0, so the eye maps to z = 0.
		m[3][0] = -((((right[0] ^ eye[0]) & 0x8000000) != 0 ? -(int) ((long) -right[0] * eye[0] >> 16)
				: (int) ((long) right[0] * eye[0] >> 16)) + (((right[1] ^ eye[1]) & 0x8000000) != 0
				? -(int) ((long) -right[1] * eye[1] >> 16) : (int) ((long) right[1] * eye[1] >> 16))
				+ (((right[2] ^ eye[2]) & 0x8000000) != 0 ? -(int) ((long) -right[2] * eye[2] >> 16)
						: (int) ((long) right[2] * eye[2] >> 16)));
		m[3][1] = -((((up[0] ^ eye[0]) & 0x8000000) != 0 ? -(int) ((long) -up[0] * eye[0] >> 16)
				: (int) ((long) up[0] * eye[0] >> 16)) + (((up[1] ^ eye[1]) & 0x8000000) != 0
				? -(int) ((long) -up[1] * eye[1] >> 16) : (int) ((long) up[1] * eye[1] >> 16))
				+ (((up[2] ^ eye[2]) & 0x8000000) != 0 ? -(int) ((long) -up[2] * eye[2] >> 16)
						: (int) ((long) up[2] * eye[2] >> 16)));
		m[3][2] = -((((forward[0] ^ eye[0]) & 0x8000000) != 0 ? -(int) ((long) -forward[0] * eye[0] >> 16)
				: (int) ((long) forward[0] * eye[0] >> 16)) + (((forward[1] ^ eye[1]) & 0x8000000) != 0
				? -(int) ((long) -forward[1] * eye[1] >> 16) : (int) ((long) forward[1] * eye[1] >> 16))
				+ (((forward[2] ^ eye[2]) & 0x8000000) != 0 ? -(int) ((long) -forward[2] * eye[2] >> 16)
						: (int) ((long) forward[2] * eye[2] >> 16)));
		// Column 3 is (0, 0, 0, 1.0), so w stays 1.0 through this matrix.
		m[0][3] = 0;
		m[1][3] = 0;
		m[2][3] = 0;
		m[3][3] = 65536;
	}

	/**
	 * Builds a projection matrix from fov in angle units (1 << 24 per turn), with 16.16 near, far
	 * and aspect.
	 */
	public static void makeProjection(int[][] m, int near, int far, int fov, int aspect) {
		// sine and cosine of half the field of view
		int sinHalf = FixedPoint.sinLut(((fov ^ 0x8000) & 0x8000000) != 0 ? -(int) ((long) -fov << 15 >> 16)
				: (int) ((long) fov << 15 >> 16));
		int cosHalf = FixedPoint.sinLut((((fov ^ 0x8000) & 0x8000000) != 0 ? -(int) ((long) -fov << 15 >> 16)
				: (int) ((long) fov << 15 >> 16)) + 4194304);
		// xScale is cot(fov/2) as 2^32 / tan; for fov 4194304 (a quarter turn) the half angle has
		// equal sine and cosine, tan = 65536 and xScale = 65536 (1.0).
		int xScale = (int) (4294967296L / (int) (((long) sinHalf << 16) / cosHalf));
		// yScale is aspect times xScale, so aspect 0x8000 (0.5) halves the vertical scale.
		int yScale = ((aspect ^ xScale) & 0x8000000) != 0 ? -(int) ((long) -aspect * xScale >> 16)
				: (int) ((long) aspect * xScale >> 16);
		// near must differ from far, or this division throws.
		int zScale = (int) (((long) far << 16) / (near - far));
		// zScale = far / (near - far) in 16.16; with near 1.0 and far 2.0 it is -2.0 (-131072).
		m[0][0] = xScale;
		m[0][1] = 0;
		m[0][2] = 0;
		m[0][3] = 0;
		m[1][0] = 0;
		m[1][1] = yScale;
		m[1][2] = 0;
		m[1][3] = 0;
		m[2][0] = 0;
		m[2][1] = 0;
		m[2][2] = zScale;
		// m[2][3] = 1.0 and m[3][3] = 0 copy view-space z into w, which project later divides by.
		m[2][3] = 65536;
		m[3][0] = 0;
		m[3][1] = 0;
		// For near 1.0 and far 2.0 this is -(-2.0·1.0) = 2.0 (131072).
		m[3][2] = -(((zScale ^ near) & 0x8000000) != 0 ? -(int) ((long) -zScale * near >> 16)
				: (int) ((long) zScale * near >> 16));
		m[3][3] = 0;
	}

	/**
	 * Transforms v by the flattened transformMatrix, which holds the row-major product from
	 * setCamera. It then divides by w and maps to the screen. Returns false when the
	 * projected depth is negative.
	 */
	public static boolean project(int[] out, int[] v) {
		// out must hold four ints; out[0..3] first get x, y, z and w of v·M, with v treated as (x,
		// y, z, 1).
		int[] p = transformMatrix;
		// Column 0 of the flattened matrix is p[0], p[4], p[8], and p[12] is added as the
		// translation because v's implied w is 1.
		out[0] = (((v[0] ^ p[0]) & 0x8000000) != 0 ? -(int) ((long) -v[0] * p[0] >> 16)
				: (int) ((long) v[0] * p[0] >> 16)) + (((v[1] ^ p[4]) & 0x8000000) != 0
				? -(int) ((long) -v[1] * p[4] >> 16) : (int) ((long) v[1] * p[4] >> 16))
				+ (((v[2] ^ p[8]) & 0x8000000) != 0 ? -(int) ((long) -v[2] * p[8] >> 16)
						: (int) ((long) v[2] * p[8] >> 16)) + p[12];
		out[1] = (((v[0] ^ p[1]) & 0x8000000) != 0 ? -(int) ((long) -v[0] * p[1] >> 16)
				: (int) ((long) v[0] * p[1] >> 16)) + (((v[1] ^ p[5]) & 0x8000000) != 0
				? -(int) ((long) -v[1] * p[5] >> 16) : (int) ((long) v[1] * p[5] >> 16))
				+ (((v[2] ^ p[9]) & 0x8000000) != 0 ? -(int) ((long) -v[2] * p[9] >> 16)
						: (int) ((long) v[2] * p[9] >> 16)) + p[13];
		out[2] = (((v[0] ^ p[2]) & 0x8000000) != 0 ? -(int) ((long) -v[0] * p[2] >> 16)
				: (int) ((long) v[0] * p[2] >> 16)) + (((v[1] ^ p[6]) & 0x8000000) != 0
				? -(int) ((long) -v[1] * p[6] >> 16) : (int) ((long) v[1] * p[6] >> 16))
				+ (((v[2] ^ p[10]) & 0x8000000) != 0 ? -(int) ((long) -v[2] * p[10] >> 16)
						: (int) ((long) v[2] * p[10] >> 16)) + p[14];
		out[3] = (((v[0] ^ p[3]) & 0x8000000) != 0 ? -(int) ((long) -v[0] * p[3] >> 16)
				: (int) ((long) v[0] * p[3] >> 16)) + (((v[1] ^ p[7]) & 0x8000000) != 0
				? -(int) ((long) -v[1] * p[7] >> 16) : (int) ((long) v[1] * p[7] >> 16))
				+ (((v[2] ^ p[11]) & 0x8000000) != 0 ? -(int) ((long) -v[2] * p[11] >> 16)
						: (int) ((long) v[2] * p[11] >> 16)) + p[15];
		// reciprocal of w in 16.16
		int z = (int) (4294967296L / out[3]);
		// x/w is negated and shifted by 1.0, then scaled by halfWidth: a point with x/w = 0 gives
		// 1.0·88 = 88 << 16, the screen centre; w = 0 makes the preceding division throw
		// ArithmeticException.
		out[0] = (((out[0] ^ -z) & 0x8000000) != 0 ? -(int) ((long) -out[0] * -z >> 16)
				: (int) ((long) out[0] * -z >> 16)) + 65536;
		// halfWidth is a whole pixel count, so a plain int multiply keeps the result in 16.16.
		out[0] = out[0] * halfWidth + originX;
		out[1] = (((out[1] ^ -z) & 0x8000000) != 0 ? -(int) ((long) -out[1] * -z >> 16)
				: (int) ((long) out[1] * -z >> 16)) + 65536;
		out[1] = out[1] * halfHeight + originY;
		// Depth is z/w; the plain 1/w is kept in out[3].
		out[2] = ((out[2] ^ z) & 0x8000000) != 0 ? -(int) ((long) -out[2] * z >> 16)
				: (int) ((long) out[2] * z >> 16);
		out[3] = z;
		// Callers in this class ignore this result and rely on the near-plane test made before
		// projecting.
		if (out[2] < 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Draws the line only when at least one endpoint lies within 0..width-1 and 0..height-1; a
	 * line with both endpoints outside is skipped.
	 */
	public static void drawClippedLine(Graphics g, int x0, int y0, int x1, int y1) {
		if ((x0 < 0 || x0 >= screenWidth || y0 < 0 || y0 >= screenHeight) && (x1 < 0 || x1 >= screenWidth
				|| y1 < 0 || y1 >= screenHeight)) {
			return;
		}

		g.drawLine(x0, y0, x1, y1);
	}

	/**
	 * Same test with three vertices: the triangle is skipped only when all three are outside the
	 * viewport.
	 */
	private static void drawClippedTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2,
			int y2) {
		if ((x0 < 0 || x0 >= screenWidth || y0 < 0 || y0 >= screenHeight) && (x1 < 0 || x1 >= screenWidth
				|| y1 < 0 || y1 >= screenHeight) && (x2 < 0 || x2 >= screenWidth || y2 < 0 || y2 >= screenHeight)) {
			return;
		}

		// Vertices are already whole pixels here.
		GfxUtils.drawTriangle(g, x0, y0, x1, y1, x2, y2);
	}

	/**
	 * Draws consecutive index pairs of pts as connected segments; idx of length 0 or 1 draws
	 * nothing, and each segment is clipped and projected on its own.
	 */
	public static void drawLineStrip(Graphics g, int[][] pts, short[] idx) {
		for (int i = 1; i < idx.length; ++i) {
			int[] from = pts[idx[i - 1]];
			int[] to = pts[idx[i]];
			// Distances are in 16.16 units along the plane normal.
			vertexDistances[0] = plane.dot(from);
			vertexDistances[1] = plane.dot(to);
			int behind = 0;

			// A vertex counts as behind when its distance to plane is less than nearZ (1.0 in
			// 16.16). A segment with both ends behind is dropped.
			for (int v = 0; v < 2; ++v) {
				if (vertexDistances[v] < nearZ) {
					++behind;
				}
			}

			int count;
			// behind counts endpoints nearer than nearZ: 0 draws as is, 1 clips, 2 drops.
			switch (behind) {
				case 0:
					project(projected[0], from);
					project(projected[1], to);
					count = 2;
					break;
				case 1:
					// The endpoints are copied so the clip can overwrite one of them without
					// touching pts.
					for (int k = 0; k < 3; ++k) {
						clipTriangle[0][k] = from[k];
						clipTriangle[1][k] = to[k];
					}

					// move the endpoint behind the near plane onto it
					for (int v = 0; v < 2; ++v) {
						if (vertexDistances[v] >= nearZ) {
							// Only the endpoint at or beyond nearZ enters this branch; it is the
							// anchor, and the other endpoint is moved.
							int inside = v;
							int outside = 1 - inside;
							edge1[0] = clipTriangle[outside][0] - clipTriangle[inside][0];
							edge1[1] = clipTriangle[outside][1] - clipTriangle[inside][1];
							edge1[2] = clipTriangle[outside][2] - clipTriangle[inside][2];
							VecMath.norm3d(edge1, edge1);
							// t is the plane.rayDistance result from the inside point along edge1
							// (after norm3d) minus 1.0, and the outside point becomes inside +
							// edge1·t.
							int t = plane.rayDistance(clipTriangle[inside], edge1) - 65536;
							clipTriangle[outside][0] = clipTriangle[inside][0] + (((edge1[0] ^ t) & 0x8000000) != 0
									? -(int) ((long) -edge1[0] * t >> 16) : (int) ((long) edge1[0] * t >> 16));
							clipTriangle[outside][1] = clipTriangle[inside][1] + (((edge1[1] ^ t) & 0x8000000) != 0
									? -(int) ((long) -edge1[1] * t >> 16) : (int) ((long) edge1[1] * t >> 16));
							clipTriangle[outside][2] = clipTriangle[inside][2] + (((edge1[2] ^ t) & 0x8000000) != 0
									? -(int) ((long) -edge1[2] * t >> 16) : (int) ((long) edge1[2] * t >> 16));
							project(projected[0], clipTriangle[inside]);
							project(projected[1], clipTriangle[outside]);
						}
					}

					count = 2;
					break;
				case 2:
					count = 0;
					break;
				default:
					count = 0;
					break;
			}

			// Each segment is drawn twice, the second one pixel to the left, giving lines two
			// pixels wide.
			if (count == 2) {
				// Coordinates are truncated toward zero from 16.16: -0x18000 (-1.5) gives -1,
				// whereas a plain >> 16 would give -2.
				drawClippedLine(g,
						projected[0][0] < 0 ? -(-projected[0][0] >> 16) : projected[0][0] >> 16,
						projected[0][1] < 0 ? -(-projected[0][1] >> 16) : projected[0][1] >> 16,
						projected[1][0] < 0 ? -(-projected[1][0] >> 16) : projected[1][0] >> 16,
						projected[1][1] < 0 ? -(-projected[1][1] >> 16) : projected[1][1] >> 16);
				drawClippedLine(g,
						(projected[0][0] < 0 ? -(-projected[0][0] >> 16) : projected[0][0] >> 16) - 1,
						projected[0][1] < 0 ? -(-projected[0][1] >> 16) : projected[0][1] >> 16,
						(projected[1][0] < 0 ? -(-projected[1][0] >> 16) : projected[1][0] >> 16) - 1,
						projected[1][1] < 0 ? -(-projected[1][1] >> 16) : projected[1][1] >> 16);
			}
		}

	}

	/**
	 * Fills triangles from consecutive index triples of pts; idx length must be a multiple of 3,
	 * or idx[i + 1] or idx[i + 2] runs past the end.
	 */
	public static void fillTriangles(Graphics g, int[][] pts, short[] idx) {
		for (int i = 0; i < idx.length; i += 3) {
			// Indices are clamped into 0..pts.length-1: with 10 points, -3 becomes 0 and 12
			// becomes 9.
			int a = idx[i] < 0 ? 0 : (idx[i] > pts.length - 1 ? pts.length - 1 : idx[i]);
			int b = idx[i + 1] < 0 ? 0 : (idx[i + 1] > pts.length - 1 ? pts.length - 1 : idx[i + 1]);
			int c = idx[i + 2] < 0 ? 0 : (idx[i + 2] > pts.length - 1 ? pts.length - 1 : idx[i + 2]);
			int[] pA = pts[a];
			int[] pB = pts[b];
			int[] pC = pts[c];
			// Each vertex's distance from the near plane decides the clip case below.
			vertexDistances[0] = plane.dot(pA);
			vertexDistances[1] = plane.dot(pB);
			vertexDistances[2] = plane.dot(pC);
			int behind = 0;

			for (int v = 0; v < 3; ++v) {
				if (vertexDistances[v] < nearZ) {
					++behind;
				}
			}

			int count = 0;
			// 0 behind draws the triangle, 1 behind draws a quad as two triangles, 2 behind
			// shrinks the triangle, and all 3 behind falls to default and draws nothing.
			switch (behind) {
				case 0:
					project(projected[0], pA);
					project(projected[1], pB);
					project(projected[2], pC);
					count = 3;
					break;
				case 1:
					// Copies the vertices so the clip can overwrite them without touching pts.
					for (int k = 0; k < 3; ++k) {
						clipTriangle[0][k] = pA[k];
						clipTriangle[1][k] = pB[k];
						clipTriangle[2][k] = pC[k];
					}

					// one vertex behind the near plane: the visible quad is drawn as two triangles
					for (int v = 0; v < 3; ++v) {
						// The single vertex with distance below nearZ becomes first; next and prev
						// are the other two in winding order, so the quad keeps the triangle's
						// orientation.
						if (vertexDistances[v] < nearZ) {
							int first = v;
							int next = (v + 1) % 3;
							int prev = (first + 2) % 3;
							edge1[0] = clipTriangle[next][0] - clipTriangle[first][0];
							edge1[1] = clipTriangle[next][1] - clipTriangle[first][1];
							edge1[2] = clipTriangle[next][2] - clipTriangle[first][2];
							edge2[0] = clipTriangle[prev][0] - clipTriangle[first][0];
							edge2[1] = clipTriangle[prev][1] - clipTriangle[first][1];
							edge2[2] = clipTriangle[prev][2] - clipTriangle[first][2];
							VecMath.norm3d(edge1, edge1);
							VecMath.norm3d(edge2, edge2);
							// t1 and t2 are the plane.rayDistance results along the two edges
							// (after norm3d) plus 1.0, and edge1 and edge2 are then reused to hold
							// the cut points on first→next and first→prev.
							int t1 = plane.rayDistance(clipTriangle[first], edge1) + 65536;
							int t2 = plane.rayDistance(clipTriangle[first], edge2) + 65536;
							edge1[0] = clipTriangle[first][0] + (((edge1[0] ^ t1) & 0x8000000) != 0
									? -(int) ((long) -edge1[0] * t1 >> 16) : (int) ((long) edge1[0] * t1 >> 16));
							edge1[1] = clipTriangle[first][1] + (((edge1[1] ^ t1) & 0x8000000) != 0
									? -(int) ((long) -edge1[1] * t1 >> 16) : (int) ((long) edge1[1] * t1 >> 16));
							edge1[2] = clipTriangle[first][2] + (((edge1[2] ^ t1) & 0x8000000) != 0
									? -(int) ((long) -edge1[2] * t1 >> 16) : (int) ((long) edge1[2] * t1 >> 16));
							edge2[0] = clipTriangle[first][0] + (((edge2[0] ^ t2) & 0x8000000) != 0
									? -(int) ((long) -edge2[0] * t2 >> 16) : (int) ((long) edge2[0] * t2 >> 16));
							edge2[1] = clipTriangle[first][1] + (((edge2[1] ^ t2) & 0x8000000) != 0
									? -(int) ((long) -edge2[1] * t2 >> 16) : (int) ((long) edge2[1] * t2 >> 16));
							edge2[2] = clipTriangle[first][2] + (((edge2[2] ^ t2) & 0x8000000) != 0
									? -(int) ((long) -edge2[2] * t2 >> 16) : (int) ((long) edge2[2] * t2 >> 16));
							// The four points go in the order edge1 point, next, prev, edge2
							// point. The second triangle below reuses edge1 and prev with
							// projected[3].
							project(projected[0], edge1);
							project(projected[1], clipTriangle[next]);
							project(projected[2], clipTriangle[prev]);
							project(projected[3], edge2);
							count = 4;
							// Leaves the vertex search once the behind vertex is handled; only one
							// can match in this case.
							break;
						}
					}
					break;
				// Two vertices behind: the single vertex at or beyond nearZ is kept, and the other
				// two are moved along their edges toward the plane.
				case 2:
					for (int k = 0; k < 3; ++k) {
						clipTriangle[0][k] = pA[k];
						clipTriangle[1][k] = pB[k];
						clipTriangle[2][k] = pC[k];
					}

					// two vertices behind the near plane: pull both onto it
					for (int v = 0; v < 3; ++v) {
						if (vertexDistances[v] >= nearZ) {
							int first = v;
							int next = (v + 1) % 3;
							int prev = (first + 2) % 3;
							edge1[0] = clipTriangle[next][0] - clipTriangle[first][0];
							edge1[1] = clipTriangle[next][1] - clipTriangle[first][1];
							edge1[2] = clipTriangle[next][2] - clipTriangle[first][2];
							edge2[0] = clipTriangle[prev][0] - clipTriangle[first][0];
							edge2[1] = clipTriangle[prev][1] - clipTriangle[first][1];
							edge2[2] = clipTriangle[prev][2] - clipTriangle[first][2];
							VecMath.norm3d(edge1, edge1);
							VecMath.norm3d(edge2, edge2);
							// The offsets subtract 1.0 from plane.rayDistance, as in the line
							// clip, and next and prev are overwritten in clipTriangle.
							int t1 = plane.rayDistance(clipTriangle[first], edge1) - 65536;
							int t2 = plane.rayDistance(clipTriangle[first], edge2) - 65536;
							clipTriangle[next][0] = clipTriangle[first][0] + (((edge1[0] ^ t1) & 0x8000000) != 0
									? -(int) ((long) -edge1[0] * t1 >> 16) : (int) ((long) edge1[0] * t1 >> 16));
							clipTriangle[next][1] = clipTriangle[first][1] + (((edge1[1] ^ t1) & 0x8000000) != 0
									? -(int) ((long) -edge1[1] * t1 >> 16) : (int) ((long) edge1[1] * t1 >> 16));
							clipTriangle[next][2] = clipTriangle[first][2] + (((edge1[2] ^ t1) & 0x8000000) != 0
									? -(int) ((long) -edge1[2] * t1 >> 16) : (int) ((long) edge1[2] * t1 >> 16));
							clipTriangle[prev][0] = clipTriangle[first][0] + (((edge2[0] ^ t2) & 0x8000000) != 0
									? -(int) ((long) -edge2[0] * t2 >> 16) : (int) ((long) edge2[0] * t2 >> 16));
							clipTriangle[prev][1] = clipTriangle[first][1] + (((edge2[1] ^ t2) & 0x8000000) != 0
									? -(int) ((long) -edge2[1] * t2 >> 16) : (int) ((long) edge2[1] * t2 >> 16));
							clipTriangle[prev][2] = clipTriangle[first][2] + (((edge2[2] ^ t2) & 0x8000000) != 0
									? -(int) ((long) -edge2[2] * t2 >> 16) : (int) ((long) edge2[2] * t2 >> 16));
							// All three points go through project after clipping, in the kept
							// triangle's original winding.
							project(projected[0], clipTriangle[first]);
							project(projected[1], clipTriangle[next]);
							project(projected[2], clipTriangle[prev]);
							count = 3;
							break;
						}
					}
					break;
				// Three vertices behind the plane, so nothing is drawn.
				default:
					count = 0;
			}

			// count 3 draws slots 0..2, and count 4 also draws the second half of the quad.
			if (count >= 3) {
				drawClippedTriangle(g,
						projected[0][0] < 0 ? -(-projected[0][0] >> 16) : projected[0][0] >> 16,
						projected[0][1] < 0 ? -(-projected[0][1] >> 16) : projected[0][1] >> 16,
						projected[1][0] < 0 ? -(-projected[1][0] >> 16) : projected[1][0] >> 16,
						projected[1][1] < 0 ? -(-projected[1][1] >> 16) : projected[1][1] >> 16,
						projected[2][0] < 0 ? -(-projected[2][0] >> 16) : projected[2][0] >> 16,
						projected[2][1] < 0 ? -(-projected[2][1] >> 16) : projected[2][1] >> 16);
				// In the one-behind case, the visible quad is split into (edge1, next, prev) and
				// (edge2, edge1, prev).
				if (count == 4) {
					drawClippedTriangle(g,
							projected[3][0] < 0 ? -(-projected[3][0] >> 16) : projected[3][0] >> 16,
							projected[3][1] < 0 ? -(-projected[3][1] >> 16) : projected[3][1] >> 16,
							projected[0][0] < 0 ? -(-projected[0][0] >> 16) : projected[0][0] >> 16,
							projected[0][1] < 0 ? -(-projected[0][1] >> 16) : projected[0][1] >> 16,
							projected[2][0] < 0 ? -(-projected[2][0] >> 16) : projected[2][0] >> 16,
							projected[2][1] < 0 ? -(-projected[2][1] >> 16) : projected[2][1] >> 16);
				}
			}
		}

	}
}
