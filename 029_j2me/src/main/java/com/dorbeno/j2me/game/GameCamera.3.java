/*
 * Loads camera frames and scale factors from /cameras.bin, derives a table of per-slot frames from
 * them, and switches the active view on demand. loadCameras fills rawCamData and camScales, then
 * builds ballPositions through camIndices, mirroring some slots per axis; setActiveCamera later
 * reads one slot to set Geometry's view, projection and viewport and to cache normalised axis
 * vectors. findNearestNode, computeCameraOffset and findClosestSegment search obstacle positions
 * or camera frames using inlined 16.16 multiplies and shared static scratch arrays, so calls must
 * not overlap. drawSideRails paints rails and two key-state sprites around a board rectangle.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPointMath;
import com.dorbeno.j2me.lib.sys.VectorMath;

import ex.ColorSetter;
import ex.Dial;
import ex.Geometry;
import ex.Paintable;
import ex.Rect;
import ex.Screen;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameCamera extends Screen implements Paintable {
public static boolean dirty = false;
/**
 * Two sprites drawn by drawSideRails, slot 0 above the left rail and slot 1 below it; each shows
 * frame 1 while its key bit is set and frame 0 otherwise.
 */
private static Dial[] barSprites = new Dial[2];

public static int mode;
private static String[] boardImageNamesA;
private static String[] boardImageNamesB;
private static String[] bgNames;
private static String[] bgcNames;
public static int camCount;
public static byte[] buffer;
/**
 * Normalised copies of axes of the active frame, refreshed by setActiveCamera only when the camera
 * changes.
 */
private static int[] frontTyreForce;
private static int[] rearTyreForce;
/**
 * View matrix written by Geometry.setView and then merged with boardMask, the projection, by
 * Geometry.combine.
 */
private static int[][] boardGrid;
/**
 * Refers to the array ballPositions[activeTile] itself, not a copy, so writes through it change
 * that slot.
 */
private static int[][] boardCache;
private static int[][] boardMask;
private static int[] camOffsetsX;
private static int[] camOffsetsY;
/**
 * Subtracted from the last value of row 3 of every loaded camera, so it must be set before
 * loadCameras runs.
 */
private static int scaledCost;
private static int cushionLimit;
private static int camBaseY;
/**
 * One 4x3 frame per camera slot; setActiveCamera passes row 3 to Geometry.setView as the position
 * and rows 0 to 2 as the axes.
 */
private static int[][][] ballPositions;
/**
 * Maps each slot of ballPositions to a camera record in rawCamData; its length sets how many slots
 * loadCameras fills.
 */
private static int[] camIndices;

/**
 * Per-component 16.16 factors applied to frames in loadCameras; axisSignX, axisSignY and axisSignZ
 * each serve one group of slots.
 */
private static int[] axisSignX;
private static int[] axisSignY;
private static int[] axisSignZ;
/**
 * Indexed as [camera][row 0 to 3][component 0 to 2], in the order the values appear in the file.
 */
private static int[][][] rawCamData;
private static int[] camScales;
private static int activeTile = -1;
/**
 * Scratch vector shared by findNearestNode and findClosestSegment; its contents are overwritten on
 * every loop pass.
 */
private static int[] edgeWeights;
private static int[] candidatePos;
private static int[] basePos;
/**
 * computeCameraOffset measures the direction from cueOrigin toward focusPos.
 */
private static int[] cueOrigin;
private static int[] focusPos;

/**
 * The value -1 turns off the aimed target in computeCameraOffset and forces the basePos fallback.
 */
private static int cameraLock;
public static int[] cameraOffset;
/**
 * Requires camIndices, the axis sign arrays and ballPositions, with at least camIndices.length
 * frames of 4x3, to exist already; the file must hold at least six cameras because indices 0 to 5
 * are scaled unconditionally, and every camIndices entry must be below count.
 */
private static void loadCameras() {
	DataInputStream dis = new DataInputStream(Application.instance.getClass().getResourceAsStream("/cameras.bin"));
	try {
		// The count comes first and sizes every per-camera array, so the records must follow in
		// this exact layout.
		int count = dis.readInt();
		rawCamData = new int[count][4][3];
		camScales = new int[count];
		boardImageNamesA = new String[count];
		boardImageNamesB = new String[count];
		bgcNames = new String[count];
		bgNames = new String[count];

		for(int i = 0; i < count; i++) {
			for(int j = 0; j < 4; j++) {
				for(int k = 0; k < 3; k++) {
					rawCamData[i][j][k] = dis.readInt();
					
					// Only one value per record is shifted: for example, a stored 1000 with
					// scaledCost 200 becomes 800.
					if(j == 3 && k == 2) {
						rawCamData[i][j][k] -= scaledCost;
					}
				}
			}
			// The scale follows the twelve frame values of the same camera, so each record is
			// thirteen ints long.
			camScales[i] = dis.readInt();
			
			// Camera 3 yields "/cam_3" and "/cam_3-cushion"; the background names below become
			// "/bgc_3a.png" and "/bg_3a.png".
			boardImageNamesA[i] = new StringBuffer().append("/cam_").append(i).toString();
			boardImageNamesB[i] = new StringBuffer().append(boardImageNamesA[i]).append("-cushion").toString();
			
			bgcNames[i] = new StringBuffer().append("/bgc_").append(i).append("a.png").toString();
			bgNames[i] = new StringBuffer().append("/bg_").append(i).append("a.png").toString();
		}
	} catch(IOException e) {
	} finally {
		// Closing happens even after a read error; in that case cameras not yet read keep zeros
		// and null names.
		try {
			dis.close();
		} catch(IOException e) {}
	}

	// Cameras 0 to 5: scale by their multipliers (16.16 fixed-point multiplication, inlined)
	camScales[0] = ((camScales[0] ^ FixedPointMath.parseFixed("1.32")) & 0x8000000) != 0
			? -(int) ((long) -camScales[0] * FixedPointMath.parseFixed("1.32") >> 16)
			: (int) ((long) camScales[0] * FixedPointMath.parseFixed("1.32") >> 16);
	camScales[1] = ((camScales[1] ^ FixedPointMath.parseFixed("1.30")) & 0x8000000) != 0
			? -(int) ((long) -camScales[1] * FixedPointMath.parseFixed("1.30") >> 16)
			: (int) ((long) camScales[1] * FixedPointMath.parseFixed("1.30") >> 16);
	// Each multiply is a 16.16 product: a scale of 2.0 (131072) times 1.25 (81920) gives 131072 *
	// 81920 >> 16 = 163840, which is 2.5.
	camScales[2] = ((camScales[2] ^ FixedPointMath.parseFixed("1.25")) & 0x8000000) != 0
			? -(int) ((long) -camScales[2] * FixedPointMath.parseFixed("1.25") >> 16)
			: (int) ((long) camScales[2] * FixedPointMath.parseFixed("1.25") >> 16);
	camScales[3] = ((camScales[3] ^ FixedPointMath.parseFixed("1.25")) & 0x8000000) != 0
			? -(int) ((long) -camScales[3] * FixedPointMath.parseFixed("1.25") >> 16)
			: (int) ((long) camScales[3] * FixedPointMath.parseFixed("1.25") >> 16);
	camScales[4] = ((camScales[4] ^ FixedPointMath.parseFixed("1.25")) & 0x8000000) != 0
			? -(int) ((long) -camScales[4] * FixedPointMath.parseFixed("1.25") >> 16)
			: (int) ((long) camScales[4] * FixedPointMath.parseFixed("1.25") >> 16);
	camScales[5] = ((camScales[5] ^ FixedPointMath.parseFixed("1.25")) & 0x8000000) != 0
			? -(int) ((long) -camScales[5] * FixedPointMath.parseFixed("1.25") >> 16)
			: (int) ((long) camScales[5] * FixedPointMath.parseFixed("1.25") >> 16);

	// Each slot starts as the frame of its raw camera and then may be changed in place; slots not
	// named in the switch keep that frame unchanged.
	for(int i = 0; i < camIndices.length; i++) {
		Geometry.copy(ballPositions[i], rawCamData[camIndices[i]]);
		// Three groups of slots are changed: one scales all four rows by axisSignZ, one by
		// axisSignX and one by axisSignY, and the last two rebuild row 0.
		switch(i) {
			case 8:
			case 9:
			case 10:
			case 12:
			case 17:
			case 18:
				// For this group every component of rows 0 to 3 is scaled, so the position in row
				// 3 moves with the axes; if axisSignZ were {65536, 65536, -65536}, a row (a, b, c)
				// would become (a, b, -c).
				ballPositions[i][0][0] = ((ballPositions[i][0][0] ^ axisSignZ[0]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][0][0] * axisSignZ[0] >> 16) : (int) ((long) ballPositions[i][0][0] * axisSignZ[0] >> 16);
				ballPositions[i][0][1] = ((ballPositions[i][0][1] ^ axisSignZ[1]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][0][1] * axisSignZ[1] >> 16) : (int) ((long) ballPositions[i][0][1] * axisSignZ[1] >> 16);
				ballPositions[i][0][2] = ((ballPositions[i][0][2] ^ axisSignZ[2]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][0][2] * axisSignZ[2] >> 16) : (int) ((long) ballPositions[i][0][2] * axisSignZ[2] >> 16);
				
				ballPositions[i][1][0] = ((ballPositions[i][1][0] ^ axisSignZ[0]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][1][0] * axisSignZ[0] >> 16) : (int) ((long) ballPositions[i][1][0] * axisSignZ[0] >> 16);
				ballPositions[i][1][1] = ((ballPositions[i][1][1] ^ axisSignZ[1]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][1][1] * axisSignZ[1] >> 16) : (int) ((long) ballPositions[i][1][1] * axisSignZ[1] >> 16);
				ballPositions[i][1][2] = ((ballPositions[i][1][2] ^ axisSignZ[2]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][1][2] * axisSignZ[2] >> 16) : (int) ((long) ballPositions[i][1][2] * axisSignZ[2] >> 16);

				ballPositions[i][2][0] = ((ballPositions[i][2][0] ^ axisSignZ[0]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][2][0] * axisSignZ[0] >> 16) : (int) ((long) ballPositions[i][2][0] * axisSignZ[0] >> 16);
				ballPositions[i][2][1] = ((ballPositions[i][2][1] ^ axisSignZ[1]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][2][1] * axisSignZ[1] >> 16) : (int) ((long) ballPositions[i][2][1] * axisSignZ[1] >> 16);
				ballPositions[i][2][2] = ((ballPositions[i][2][2] ^ axisSignZ[2]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][2][2] * axisSignZ[2] >> 16) : (int) ((long) ballPositions[i][2][2] * axisSignZ[2] >> 16);
				
				ballPositions[i][3][0] = ((ballPositions[i][3][0] ^ axisSignZ[0]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][3][0] * axisSignZ[0] >> 16) : (int) ((long) ballPositions[i][3][0] * axisSignZ[0] >> 16);
				ballPositions[i][3][1] = ((ballPositions[i][3][1] ^ axisSignZ[1]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][3][1] * axisSignZ[1] >> 16) : (int) ((long) ballPositions[i][3][1] * axisSignZ[1] >> 16);
				ballPositions[i][3][2] = ((ballPositions[i][3][2] ^ axisSignZ[2]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][3][2] * axisSignZ[2] >> 16) : (int) ((long) ballPositions[i][3][2] * axisSignZ[2] >> 16);
				break;
			case 11:
			case 13:
			case 14:
			case 16:
				// Rows 1 and 2 are scaled first because row 0 is then computed from their new
				// values, not from the old row 0.
				ballPositions[i][1][0] = ((ballPositions[i][1][0] ^ axisSignX[0]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][1][0] * axisSignX[0] >> 16) : (int) ((long) ballPositions[i][1][0] * axisSignX[0] >> 16);
				ballPositions[i][1][1] = ((ballPositions[i][1][1] ^ axisSignX[1]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][1][1] * axisSignX[1] >> 16) : (int) ((long) ballPositions[i][1][1] * axisSignX[1] >> 16);
				ballPositions[i][1][2] = ((ballPositions[i][1][2] ^ axisSignX[2]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][1][2] * axisSignX[2] >> 16) : (int) ((long) ballPositions[i][1][2] * axisSignX[2] >> 16);
				
				ballPositions[i][2][0] = ((ballPositions[i][2][0] ^ axisSignX[0]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][2][0] * axisSignX[0] >> 16) : (int) ((long) ballPositions[i][2][0] * axisSignX[0] >> 16);
				ballPositions[i][2][1] = ((ballPositions[i][2][1] ^ axisSignX[1]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][2][1] * axisSignX[1] >> 16) : (int) ((long) ballPositions[i][2][1] * axisSignX[1] >> 16);
				ballPositions[i][2][2] = ((ballPositions[i][2][2] ^ axisSignX[2]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][2][2] * axisSignX[2] >> 16) : (int) ((long) ballPositions[i][2][2] * axisSignX[2] >> 16);
				
				// Row 0 is the cross product of rows 1 and 2
				ballPositions[i][0][0] = (((ballPositions[i][1][1] ^ ballPositions[i][2][2]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][1][1] * ballPositions[i][2][2] >> 16)
						: (int) ((long) ballPositions[i][1][1] * ballPositions[i][2][2] >> 16)) - (((ballPositions[i][1][2] ^ ballPositions[i][2][1])
						& 0x8000000) != 0 ? -(int) ((long) -ballPositions[i][1][2] * ballPositions[i][2][1] >> 16)
						: (int) ((long) ballPositions[i][1][2] * ballPositions[i][2][1] >> 16));
				ballPositions[i][0][1] = (((ballPositions[i][1][2] ^ ballPositions[i][2][0]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][1][2] * ballPositions[i][2][0] >> 16)
						: (int) ((long) ballPositions[i][1][2] * ballPositions[i][2][0] >> 16)) - (((ballPositions[i][1][0] ^ ballPositions[i][2][2])
						& 0x8000000) != 0 ? -(int) ((long) -ballPositions[i][1][0] * ballPositions[i][2][2] >> 16)
						: (int) ((long) ballPositions[i][1][0] * ballPositions[i][2][2] >> 16));
				ballPositions[i][0][2] = (((ballPositions[i][1][0] ^ ballPositions[i][2][1]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][1][0] * ballPositions[i][2][1] >> 16)
						: (int) ((long) ballPositions[i][1][0] * ballPositions[i][2][1] >> 16)) - (((ballPositions[i][1][1] ^ ballPositions[i][2][0])
						& 0x8000000) != 0 ? -(int) ((long) -ballPositions[i][1][1] * ballPositions[i][2][0] >> 16)
						: (int) ((long) ballPositions[i][1][1] * ballPositions[i][2][0] >> 16));
				
				// The position row is scaled by the same factors as the axes, so the view point is
				// mirrored together with its frame.
				ballPositions[i][3][0] = ((ballPositions[i][3][0] ^ axisSignX[0]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][3][0] * axisSignX[0] >> 16) : (int) ((long) ballPositions[i][3][0] * axisSignX[0] >> 16);
				ballPositions[i][3][1] = ((ballPositions[i][3][1] ^ axisSignX[1]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][3][1] * axisSignX[1] >> 16) : (int) ((long) ballPositions[i][3][1] * axisSignX[1] >> 16);
				ballPositions[i][3][2] = ((ballPositions[i][3][2] ^ axisSignX[2]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][3][2] * axisSignX[2] >> 16) : (int) ((long) ballPositions[i][3][2] * axisSignX[2] >> 16);
				break;
			case 4:
			case 6:
			case 7:
			case 19:
				// Same steps as the axisSignX group, with axisSignY as the factors: rows 1 and 2
				// are scaled, row 0 is rebuilt from them, then row 3 is scaled.
				ballPositions[i][1][0] = ((ballPositions[i][1][0] ^ axisSignY[0]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][1][0] * axisSignY[0] >> 16) : (int) ((long) ballPositions[i][1][0] * axisSignY[0] >> 16);
				ballPositions[i][1][1] = ((ballPositions[i][1][1] ^ axisSignY[1]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][1][1] * axisSignY[1] >> 16) : (int) ((long) ballPositions[i][1][1] * axisSignY[1] >> 16);
				ballPositions[i][1][2] = ((ballPositions[i][1][2] ^ axisSignY[2]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][1][2] * axisSignY[2] >> 16) : (int) ((long) ballPositions[i][1][2] * axisSignY[2] >> 16);
				
				ballPositions[i][2][0] = ((ballPositions[i][2][0] ^ axisSignY[0]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][2][0] * axisSignY[0] >> 16) : (int) ((long) ballPositions[i][2][0] * axisSignY[0] >> 16);
				ballPositions[i][2][1] = ((ballPositions[i][2][1] ^ axisSignY[1]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][2][1] * axisSignY[1] >> 16) : (int) ((long) ballPositions[i][2][1] * axisSignY[1] >> 16);
				ballPositions[i][2][2] = ((ballPositions[i][2][2] ^ axisSignY[2]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][2][2] * axisSignY[2] >> 16) : (int) ((long) ballPositions[i][2][2] * axisSignY[2] >> 16);
				
				// Row 0 is the cross product of rows 1 and 2
				ballPositions[i][0][0] = (((ballPositions[i][1][1] ^ ballPositions[i][2][2]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][1][1] * ballPositions[i][2][2] >> 16)
						: (int) ((long) ballPositions[i][1][1] * ballPositions[i][2][2] >> 16)) - (((ballPositions[i][1][2] ^ ballPositions[i][2][1])
						& 0x8000000) != 0 ? -(int) ((long) -ballPositions[i][1][2] * ballPositions[i][2][1] >> 16)
						: (int) ((long) ballPositions[i][1][2] * ballPositions[i][2][1] >> 16));
				ballPositions[i][0][1] = (((ballPositions[i][1][2] ^ ballPositions[i][2][0]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][1][2] * ballPositions[i][2][0] >> 16)
						: (int) ((long) ballPositions[i][1][2] * ballPositions[i][2][0] >> 16)) - (((ballPositions[i][1][0] ^ ballPositions[i][2][2])
						& 0x8000000) != 0 ? -(int) ((long) -ballPositions[i][1][0] * ballPositions[i][2][2] >> 16)
						: (int) ((long) ballPositions[i][1][0] * ballPositions[i][2][2] >> 16));
				ballPositions[i][0][2] = (((ballPositions[i][1][0] ^ ballPositions[i][2][1]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][1][0] * ballPositions[i][2][1] >> 16)
						: (int) ((long) ballPositions[i][1][0] * ballPositions[i][2][1] >> 16)) - (((ballPositions[i][1][1] ^ ballPositions[i][2][0])
						& 0x8000000) != 0 ? -(int) ((long) -ballPositions[i][1][1] * ballPositions[i][2][0] >> 16)
						: (int) ((long) ballPositions[i][1][1] * ballPositions[i][2][0] >> 16));

				// The position row is scaled last; scaling it does not affect the rebuilt row 0.
				ballPositions[i][3][0] = ((ballPositions[i][3][0] ^ axisSignY[0]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][3][0] * axisSignY[0] >> 16) : (int) ((long) ballPositions[i][3][0] * axisSignY[0] >> 16);
				ballPositions[i][3][1] = ((ballPositions[i][3][1] ^ axisSignY[1]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][3][1] * axisSignY[1] >> 16) : (int) ((long) ballPositions[i][3][1] * axisSignY[1] >> 16);
				ballPositions[i][3][2] = ((ballPositions[i][3][2] ^ axisSignY[2]) & 0x8000000) != 0
						? -(int) ((long) -ballPositions[i][3][2] * axisSignY[2] >> 16) : (int) ((long) ballPositions[i][3][2] * axisSignY[2] >> 16);
				break;
		}
	}
}
/**
 * Configures Geometry for slot index of ballPositions; camIndices maps the slot to the camera id
 * whose offsets and scale set the projection.
 */
private void setActiveCamera(int index) {
	// A repeated index does nothing. Because activeTile starts at -1, the first call always runs
	// the setup.
	if(activeTile == index)
		return;
	activeTile = index;
	// Loads the background for the slot index, not the camera id it maps to.
	loadBackground(index);
	boardCache = ballPositions[index];
	int id = camIndices[index];
	
	// The view must be set before combine, which merges it with the projection into boardGrid.
	Geometry.setView(boardGrid, boardCache[3], boardCache[0], boardCache[1], boardCache[2]);
	// The projection uses the camera id from camIndices, so several slots that share one raw
	// camera also share its offsets and scale.
	Geometry.setProjection(boardMask, camOffsetsX[id], camOffsetsY[id], camScales[id], cushionLimit);
	Geometry.combine(boardGrid, boardMask, boardCache[3]);
	
	// Slot 0 differs in two ways: its forward axis comes from row 1 instead of row 2, and its
	// viewport starts camBaseY pixels down.
	if(index == 0) {
		VectorMath.normalize(frontTyreForce, boardCache[1]);
		Geometry.setViewport(0, camBaseY, width, height);
	} else {
		VectorMath.normalize(frontTyreForce, boardCache[2]);
		Geometry.setViewport(0, 0, width, height);
	}
	// Reads ballPositions[index] directly; this is the same array as boardCache.
	VectorMath.normalize(rearTyreForce, ballPositions[index][0]);
}
/**
 * Returns the active obstacle nearest to obstacle from whose direction lies within about 45
 * degrees of dir, or of the reverse of dir when fwd is true; returns from when none qualifies.
 */
private static int findNearestNode(int from, int[] dir, boolean fwd) {
	int bestDist = Integer.MAX_VALUE;
	int bestNode = from;
	for(int i = 0; i < Obstacles.obstacleCount; i++) {
		// Bit i of obstacleMask marks obstacle i as a candidate; the start obstacle itself is
		// skipped.
		if((Obstacles.obstacleMask & 1 << i) == 0 || i == from) continue;
		edgeWeights[0] = Obstacles.obstaclePos[i][0] - Obstacles.obstaclePos[from][0];
		edgeWeights[1] = Obstacles.obstaclePos[i][1] - Obstacles.obstaclePos[from][1];
		// After this call edgeWeights holds the normalised direction, and len is the value
		// normalize returns, used as the ranking key.
		int len = VectorMath.normalize(edgeWeights, edgeWeights);
		
		int dot = (((edgeWeights[0] ^ dir[0]) & 0x8000000) != 0 ? -(int) ((long) -edgeWeights[0] * dir[0] >> 16)
				: (int) ((long) edgeWeights[0] * dir[0] >> 16)) + (((edgeWeights[1] ^ dir[1]) & 0x8000000) != 0
				? -(int) ((long) -edgeWeights[1] * dir[1] >> 16) : (int) ((long) edgeWeights[1] * dir[1] >> 16));
		// Negating the dot product flips the test, so fwd selects obstacles behind dir rather than
		// ahead of it.
		if(fwd) dot = -dot;
		// 46341 is cos 45 degrees in 16.16 fixed point
		if(dot >= 46341 && len < bestDist) {
			// A later obstacle with the same len does not replace an earlier one because the
			// comparison is strict.
			bestDist = len;
			bestNode = i;
		}
	}
	return bestNode;
}
/**
 * Writes a 2D target into out, using tmp as scratch; tmp is overwritten and its final value
 * depends on the branch taken.
 */
private static void computeCameraOffset(int[] out, int[] tmp) {
	tmp[0] = focusPos[0] - cueOrigin[0];
	tmp[1] = focusPos[1] - cueOrigin[1];
	// tmp becomes the unit direction from cueOrigin to focusPos in 16.16, so the dot below
	// compares it with cameraOffset.
	VectorMath.normalize(tmp, tmp);
	
	int dot = (((tmp[0] ^ cameraOffset[0]) & 0x8000000) != 0 ? -(int) ((long) -tmp[0] * cameraOffset[0] >> 16)
			: (int) ((long) tmp[0] * cameraOffset[0] >> 16)) + (((tmp[1] ^ cameraOffset[1]) & 0x8000000) != 0
			? -(int) ((long) -tmp[1] * cameraOffset[1] >> 16) : (int) ((long) tmp[1] * cameraOffset[1] >> 16));
	
	// 16384 is 0.25 in 16.16, so the aimed target is used only when the camera is locked and the
	// two directions agree by more than that.
	if(cameraLock != -1 && dot > 16384) {
		Vectors.computeTarget(out, cueOrigin, tmp);
	} else {
		// Fallback path: the direction from obstacle 0 to basePos ends up in tmp, but out receives
		// basePos itself.
		tmp[0] = basePos[0] - Obstacles.obstaclePos[0][0];
		tmp[1] = basePos[1] - Obstacles.obstaclePos[0][1];
		VectorMath.normalize(tmp, tmp);
		out[0] = basePos[0];
		out[1] = basePos[1];
	}
}
/**
 * Returns the camera slot from 1 to 13 whose point, pushed forward along its row 2 axis, lies
 * nearest to point; only point is read, not x or y.
 */
private static int findClosestSegment(int[] point, int x, int y) {
	int bestDist = Integer.MAX_VALUE;
	int bestIdx = 0;
	
	// Slot 0 is never tested, so 0 is returned only when no slot produces a distance below
	// Integer.MAX_VALUE.
	for(int i = 1; i < 14; i++) {
		VectorMath.normalize(candidatePos, ballPositions[i][2]);
		
		// Slots 1 and 8 push the point farther, by three quarters of Vectors.speedLimit; with
		// speedLimit 65536 that is 49152, or 0.75 in 16.16, and integer division truncates smaller
		// values.
		if(i == 1 || i == 8) {
			edgeWeights[0] = ballPositions[i][3][0] + (((candidatePos[0] ^ Vectors.speedLimit * 3 / 4) & 0x8000000) != 0
					? -(int) ((long) -candidatePos[0] * (Vectors.speedLimit * 3 / 4) >> 16) : (int) ((long) candidatePos[0] * (Vectors.speedLimit * 3 / 4) >> 16));
			edgeWeights[1] = ballPositions[i][3][1] + (((candidatePos[1] ^ Vectors.speedLimit * 3 / 4) & 0x8000000) != 0
					? -(int) ((long) -candidatePos[1] * (Vectors.speedLimit * 3 / 4) >> 16) : (int) ((long) candidatePos[1] * (Vectors.speedLimit * 3 / 4) >> 16));
		} else {
			edgeWeights[0] = ballPositions[i][3][0] + (((candidatePos[0] ^ Vectors.dampFactor) & 0x8000000) != 0 ? -(int) ((long) -candidatePos[0] * Vectors.dampFactor >> 16)
					: (int) ((long) candidatePos[0] * Vectors.dampFactor >> 16));
			edgeWeights[1] = ballPositions[i][3][1] + (((candidatePos[1] ^ Vectors.dampFactor) & 0x8000000) != 0 ? -(int) ((long) -candidatePos[1] * Vectors.dampFactor >> 16)
					: (int) ((long) candidatePos[1] * Vectors.dampFactor >> 16));
		}

		// Replaces the candidate point with the difference vector from it to point.
		edgeWeights[0] = point[0] - edgeWeights[0];
		edgeWeights[1] = point[1] - edgeWeights[1];
		
		// Dotting the vector with itself gives the squared distance, which ranks candidates
		// without a square root.
		int dist = VectorMath.dot(edgeWeights, edgeWeights);
		if(dist < bestDist) {
			bestDist = dist;
			bestIdx = i;
		}
	}
	// On a tie the lower slot wins, because a later slot needs a strictly smaller distance.
	return bestIdx;
}
private static void drawSideRails(Graphics g, Rect board) {
	// The clip is widened to twice the screen size only when the shared Dial.needsClip flag asks
	// for it, and the flag is cleared so later calls skip this step.
	if(Dial.needsClip) {
		g.setClip(0, 0, width << 1, height << 1);
		Dial.needsClip = false;
	}
	ColorSetter.setColor(g, 0x000000);
	// Two black bars, 3 pixels wide, sit just outside the left and right edges of board and run
	// its full height.
	g.fillRect(board.x - 3, board.y, 3, board.height);
	g.fillRect(board.x + board.width, board.y, 3, board.height);
	ColorSetter.setColor(g, 0x838383);
	// Grey lines drawn over the black bars, one pixel in from the outer edge of each bar.
	g.drawLine(board.x - 2, board.y, board.x - 2, board.y + board.height);
	g.drawLine(board.x + board.width + 1, board.y, board.x + board.width + 1, board.y + board.height);

	// Key bit 1 selects the frame of the top sprite and key bit 8 the frame of the bottom sprite;
	// the top sprite is raised by its own frame 0 height so it ends at board.y.
	barSprites[0].draw(g, (Screen.keyFlags & 1) != 0 ? 1 : 0, board.x - 3, board.y - barSprites[0].getFrameHeight(0));
	barSprites[1].draw(g, (Screen.keyFlags & 8) != 0 ? 1 : 0, board.x - 3, board.y + board.height);
}
}
