/*
 * Sets up and switches the table's camera views and picks targets using 16.16 fixed-point vector
 * math. loadCameras sizes the per-camera resource name arrays from the frame count that
 * Renderer.loadFrames reports. It then copies each camera's four-row matrix (axis rows 0 to 2,
 * position row 3) from Renderer.frames into aimGrid and rescales chosen cameras. selectCamera
 * reads those matrices to build the view, perspective and combined transforms, and then recomputes
 * the transforms of active balls, so it depends on loadCameras having run. The search helpers rank
 * balls or camera matrices by dot products and distances in shared static scratch vectors, and
 * drawFrame paints a bordered panel between two button sprites.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.render.RenderState;
import com.dorbeno.j2me.lib.render.Rasterizer;
import com.dorbeno.j2me.lib.render.Renderer;
import com.dorbeno.j2me.lib.render.VectorUtil;
import com.dorbeno.j2me.lib.render.Viewport;
import com.dorbeno.j2me.lib.sys.Trig;
import com.dorbeno.j2me.lib.ui.event.Listener;
import javax.microedition.lcdui.Graphics;

/**
 * Main pool game screen.
 */
public class GameScreen extends PoolGame implements Listener {
    private int blinkTimer = 0;

    /** Camera resource base names: "/cam_N". */
    private static String[] backgroundNames;

    /** Cushion resource names per camera: "/cam_N-cushion". */
    private static String[] bottomLabels;

    /** Pocket resource names per camera: "/cam_N-pocket". */
    private static String[] iconNames;

    /** Background image paths per camera: "/bg_Na.png". */
    private static String[] backgroundPaths;

    private static byte[][] byteTable;

    public static boolean enabled = true;

    /** Normalized view axis of the current camera. */
    private static int[] ballPosX = new int[2];
    /** Normalized first axis of the current camera. */
    private static int[] ballPosY = new int[2];
    /** View matrix of the current camera. */
    private static int[][] pocketRects;

    /** Rows of the current camera: axes 0-2 and position 3. */
    private static int[][] currentMatrix;

    /** Perspective matrix of the current camera. */
    private static int[][] ballGroups;
    private static int[][] constTable;
    /** Perspective parameters per frame. */
    private static int[] cornerX;
    /**
     * Indexed by image set, not by camera; selectCamera passes it as the second perspective
     * parameter.
     */
    private static int[] angleCache;

    /** Perspective parameter shared by all cameras. */
    private static int gravity;

    /** View value passed on for camera 0. */
    private static int aimOffset;

    /** Camera matrices per camera. */
    private static int[][][] aimGrid;

    /** Frame index per camera. */
    private static int[] imageSetIndex;

    // ---- Scale vectors and scratch buffers ----
    private static int[] axisA;
    /**
     * axisA, axisB and axisC are per-component 16.16 scale vectors: loadCameras multiplies element
     * k of a matrix row by axis[k]. For example, axisB = {65536, 65536, 131072} would keep x and y
     * and double z. They must be filled before loadCameras runs.
     */
    private static int[] axisB;
    private static int[] axisC;
    /**
     * Holds the aim point from computeAimPoint for the whole of findBestCushion; accum3 is its
     * scratch and is reused there for each candidate direction.
     */
    private static int[] accum2;
    private static int[] accum3;
    /**
     * Scratch for the unit-length row 2 of a candidate camera matrix in findBestCushion.
     */
    private static int[] pairScratch;
    /**
     * Shared scratch: findNearestPocket and findNearestMatrix write tempDiff, and
     * findNearestMatrix and findBestCushion write tempPos. No value can be kept in these across
     * another of those calls.
     */
    private static int[] tempDiff;
    private static int[] tempPos;

    /** Highlight states of the upper and lower button sprites. */
    private static boolean hitFlag;
    /**
     * Frame selectors for drawFrame: hitFlag picks frame 1 instead of 0 for the sprite above the
     * panel, and foulFlag does the same for the sprite below.
     */
    private static boolean foulFlag;

    /** Fallback aim point. */
    private static int[] lineStart;

    /** Start and end points of the target line. */
    private static int[] anchorPoint;
    /**
     * computeAimPoint takes anchorMid minus anchorPoint as the line direction and clamps from
     * anchorPoint; findBestCushion measures candidate directions from anchorPoint.
     */
    private static int[] anchorMid;

    /** Active target, or -1 when there is none. */
    private static int activeIndex;


    /**
     * Loads the camera frames, builds the camera resource names and scales
     * the camera matrices.
     */
    private static void loadCameras() {
        // Scale handed to Renderer.loadFrames together with the negated camera offset.
        int cameraScale = Trig.parseFixed("1.0");
        // cameraCount is assigned inside the first array allocation, so all four name arrays get
        // the count that loadFrames returns.
        int cameraCount;

        // Build resource name arrays from camera count
        backgroundNames = new String[cameraCount = Renderer.loadFrames("/cameras.bin",
            -FixedConstants.cameraOffset, cameraScale)];
        bottomLabels = new String[cameraCount];
        iconNames = new String[cameraCount];
        backgroundPaths = new String[cameraCount];
        // For camera 3 this yields /cam_3, /cam_3-cushion, /cam_3-pocket and /bg_3a.png.
        for (int c = 0; c < cameraCount; c++) {
            backgroundNames[c] = "/cam_" + c;
            bottomLabels[c] = backgroundNames[c] + "-cushion";
            iconNames[c] = backgroundNames[c] + "-pocket";
            backgroundPaths[c] = "/bg_" + c + "a.png";
        }

        // Copy per-camera matrices and apply the scale vectors
        for (int c = 0; c < imageSetIndex.length; c++) {
            // Bounded by imageSetIndex.length, not by the frame count. Each camera's matrix comes
            // from the frame its image-set index names and is copied into aimGrid[c] before the
            // scaling below changes it.
            Renderer.copyMatrix(aimGrid[c], Renderer.frames[imageSetIndex[c]]);

            // Each a*b form below is a 16.16 product: the 64-bit product shifted right 16 bits,
            // e.g. 98304 (1.5) times 32768 (0.5) gives 49152 (0.75). The a^b test only picks
            // whether to negate around the shift, which turns the floor of the quotient into its
            // ceiling, so the two branches differ by at most one unit.
            switch (c) {
                // Cameras 4, 6, 7 and 19 scale rows 1 and 2 and the position row by axisB; row 0
                // is not scaled but rebuilt from the scaled rows.
                case 4:
                case 6:
                case 7:
                case 19:
                    // Scale axes 1 and 2, rebuild axis 0 as their cross product, scale the position
                    aimGrid[c][1][0] = ((aimGrid[c][1][0] ^ axisB[0]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][1][0] * axisB[0] >> 16) : (int) ((long) aimGrid[c][1][0] * axisB[0] >> 16);
                    aimGrid[c][1][1] = ((aimGrid[c][1][1] ^ axisB[1]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][1][1] * axisB[1] >> 16) : (int) ((long) aimGrid[c][1][1] * axisB[1] >> 16);
                    aimGrid[c][1][2] = ((aimGrid[c][1][2] ^ axisB[2]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][1][2] * axisB[2] >> 16) : (int) ((long) aimGrid[c][1][2] * axisB[2] >> 16);
                    aimGrid[c][2][0] = ((aimGrid[c][2][0] ^ axisB[0]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][2][0] * axisB[0] >> 16) : (int) ((long) aimGrid[c][2][0] * axisB[0] >> 16);
                    aimGrid[c][2][1] = ((aimGrid[c][2][1] ^ axisB[1]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][2][1] * axisB[1] >> 16) : (int) ((long) aimGrid[c][2][1] * axisB[1] >> 16);
                    aimGrid[c][2][2] = ((aimGrid[c][2][2] ^ axisB[2]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][2][2] * axisB[2] >> 16) : (int) ((long) aimGrid[c][2][2] * axisB[2] >> 16);
                    // Row 0 becomes row 1 cross row 2, so it must follow the scaling of rows 1 and
                    // 2, which it reads, and it ends up perpendicular to both. For example, row 1
                    // = (0, 65536, 0) and row 2 = (0, 0, 65536) give row 0 = (65536, 0, 0).
                    aimGrid[c][0][0] = (((aimGrid[c][1][1] ^ aimGrid[c][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][1][1] * aimGrid[c][2][2] >> 16)
                            : (int) ((long) aimGrid[c][1][1] * aimGrid[c][2][2] >> 16)) - (((aimGrid[c][1][2] ^ aimGrid[c][2][1])
                            & 0x8000000) != 0 ? -(int) ((long) -aimGrid[c][1][2] * aimGrid[c][2][1] >> 16)
                            : (int) ((long) aimGrid[c][1][2] * aimGrid[c][2][1] >> 16));
                    aimGrid[c][0][1] = (((aimGrid[c][1][2] ^ aimGrid[c][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][1][2] * aimGrid[c][2][0] >> 16)
                            : (int) ((long) aimGrid[c][1][2] * aimGrid[c][2][0] >> 16)) - (((aimGrid[c][1][0] ^ aimGrid[c][2][2])
                            & 0x8000000) != 0 ? -(int) ((long) -aimGrid[c][1][0] * aimGrid[c][2][2] >> 16)
                            : (int) ((long) aimGrid[c][1][0] * aimGrid[c][2][2] >> 16));
                    aimGrid[c][0][2] = (((aimGrid[c][1][0] ^ aimGrid[c][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][1][0] * aimGrid[c][2][1] >> 16)
                            : (int) ((long) aimGrid[c][1][0] * aimGrid[c][2][1] >> 16)) - (((aimGrid[c][1][1] ^ aimGrid[c][2][0])
                            & 0x8000000) != 0 ? -(int) ((long) -aimGrid[c][1][1] * aimGrid[c][2][0] >> 16)
                            : (int) ((long) aimGrid[c][1][1] * aimGrid[c][2][0] >> 16));
                    // The position row is scaled by the same vector; the cross product does not
                    // read it, so this step could sit anywhere in the case.
                    aimGrid[c][3][0] = ((aimGrid[c][3][0] ^ axisB[0]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][3][0] * axisB[0] >> 16) : (int) ((long) aimGrid[c][3][0] * axisB[0] >> 16);
                    aimGrid[c][3][1] = ((aimGrid[c][3][1] ^ axisB[1]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][3][1] * axisB[1] >> 16) : (int) ((long) aimGrid[c][3][1] * axisB[1] >> 16);
                    aimGrid[c][3][2] = ((aimGrid[c][3][2] ^ axisB[2]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][3][2] * axisB[2] >> 16) : (int) ((long) aimGrid[c][3][2] * axisB[2] >> 16);
                    break;
                // These six cameras scale all four rows element by element with axisC; no row is
                // rebuilt, so row 0 is scaled like the others.
                case 8:
                case 9:
                case 10:
                case 12:
                case 17:
                case 18:
                    // Scale all axes and the position
                    aimGrid[c][0][0] = ((aimGrid[c][0][0] ^ axisC[0]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][0][0] * axisC[0] >> 16) : (int) ((long) aimGrid[c][0][0] * axisC[0] >> 16);
                    aimGrid[c][0][1] = ((aimGrid[c][0][1] ^ axisC[1]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][0][1] * axisC[1] >> 16) : (int) ((long) aimGrid[c][0][1] * axisC[1] >> 16);
                    aimGrid[c][0][2] = ((aimGrid[c][0][2] ^ axisC[2]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][0][2] * axisC[2] >> 16) : (int) ((long) aimGrid[c][0][2] * axisC[2] >> 16);
                    aimGrid[c][1][0] = ((aimGrid[c][1][0] ^ axisC[0]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][1][0] * axisC[0] >> 16) : (int) ((long) aimGrid[c][1][0] * axisC[0] >> 16);
                    aimGrid[c][1][1] = ((aimGrid[c][1][1] ^ axisC[1]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][1][1] * axisC[1] >> 16) : (int) ((long) aimGrid[c][1][1] * axisC[1] >> 16);
                    aimGrid[c][1][2] = ((aimGrid[c][1][2] ^ axisC[2]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][1][2] * axisC[2] >> 16) : (int) ((long) aimGrid[c][1][2] * axisC[2] >> 16);
                    aimGrid[c][2][0] = ((aimGrid[c][2][0] ^ axisC[0]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][2][0] * axisC[0] >> 16) : (int) ((long) aimGrid[c][2][0] * axisC[0] >> 16);
                    aimGrid[c][2][1] = ((aimGrid[c][2][1] ^ axisC[1]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][2][1] * axisC[1] >> 16) : (int) ((long) aimGrid[c][2][1] * axisC[1] >> 16);
                    aimGrid[c][2][2] = ((aimGrid[c][2][2] ^ axisC[2]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][2][2] * axisC[2] >> 16) : (int) ((long) aimGrid[c][2][2] * axisC[2] >> 16);
                    aimGrid[c][3][0] = ((aimGrid[c][3][0] ^ axisC[0]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][3][0] * axisC[0] >> 16) : (int) ((long) aimGrid[c][3][0] * axisC[0] >> 16);
                    aimGrid[c][3][1] = ((aimGrid[c][3][1] ^ axisC[1]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][3][1] * axisC[1] >> 16) : (int) ((long) aimGrid[c][3][1] * axisC[1] >> 16);
                    aimGrid[c][3][2] = ((aimGrid[c][3][2] ^ axisC[2]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][3][2] * axisC[2] >> 16) : (int) ((long) aimGrid[c][3][2] * axisC[2] >> 16);
                    break;
                // Same steps as the axisB group, but using axisA for cameras 11, 13, 14 and 16.
                case 11:
                case 13:
                case 14:
                case 16:
                    // Scale axes 1 and 2, rebuild axis 0 as their cross product, scale the position
                    aimGrid[c][1][0] = ((aimGrid[c][1][0] ^ axisA[0]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][1][0] * axisA[0] >> 16) : (int) ((long) aimGrid[c][1][0] * axisA[0] >> 16);
                    aimGrid[c][1][1] = ((aimGrid[c][1][1] ^ axisA[1]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][1][1] * axisA[1] >> 16) : (int) ((long) aimGrid[c][1][1] * axisA[1] >> 16);
                    aimGrid[c][1][2] = ((aimGrid[c][1][2] ^ axisA[2]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][1][2] * axisA[2] >> 16) : (int) ((long) aimGrid[c][1][2] * axisA[2] >> 16);
                    aimGrid[c][2][0] = ((aimGrid[c][2][0] ^ axisA[0]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][2][0] * axisA[0] >> 16) : (int) ((long) aimGrid[c][2][0] * axisA[0] >> 16);
                    aimGrid[c][2][1] = ((aimGrid[c][2][1] ^ axisA[1]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][2][1] * axisA[1] >> 16) : (int) ((long) aimGrid[c][2][1] * axisA[1] >> 16);
                    aimGrid[c][2][2] = ((aimGrid[c][2][2] ^ axisA[2]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][2][2] * axisA[2] >> 16) : (int) ((long) aimGrid[c][2][2] * axisA[2] >> 16);
                    aimGrid[c][0][0] = (((aimGrid[c][1][1] ^ aimGrid[c][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][1][1] * aimGrid[c][2][2] >> 16)
                            : (int) ((long) aimGrid[c][1][1] * aimGrid[c][2][2] >> 16)) - (((aimGrid[c][1][2] ^ aimGrid[c][2][1])
                            & 0x8000000) != 0 ? -(int) ((long) -aimGrid[c][1][2] * aimGrid[c][2][1] >> 16)
                            : (int) ((long) aimGrid[c][1][2] * aimGrid[c][2][1] >> 16));
                    aimGrid[c][0][1] = (((aimGrid[c][1][2] ^ aimGrid[c][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][1][2] * aimGrid[c][2][0] >> 16)
                            : (int) ((long) aimGrid[c][1][2] * aimGrid[c][2][0] >> 16)) - (((aimGrid[c][1][0] ^ aimGrid[c][2][2])
                            & 0x8000000) != 0 ? -(int) ((long) -aimGrid[c][1][0] * aimGrid[c][2][2] >> 16)
                            : (int) ((long) aimGrid[c][1][0] * aimGrid[c][2][2] >> 16));
                    aimGrid[c][0][2] = (((aimGrid[c][1][0] ^ aimGrid[c][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][1][0] * aimGrid[c][2][1] >> 16)
                            : (int) ((long) aimGrid[c][1][0] * aimGrid[c][2][1] >> 16)) - (((aimGrid[c][1][1] ^ aimGrid[c][2][0])
                            & 0x8000000) != 0 ? -(int) ((long) -aimGrid[c][1][1] * aimGrid[c][2][0] >> 16)
                            : (int) ((long) aimGrid[c][1][1] * aimGrid[c][2][0] >> 16));
                    aimGrid[c][3][0] = ((aimGrid[c][3][0] ^ axisA[0]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][3][0] * axisA[0] >> 16) : (int) ((long) aimGrid[c][3][0] * axisA[0] >> 16);
                    aimGrid[c][3][1] = ((aimGrid[c][3][1] ^ axisA[1]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][3][1] * axisA[1] >> 16) : (int) ((long) aimGrid[c][3][1] * axisA[1] >> 16);
                    aimGrid[c][3][2] = ((aimGrid[c][3][2] ^ axisA[2]) & 0x8000000) != 0
                            ? -(int) ((long) -aimGrid[c][3][2] * axisA[2] >> 16) : (int) ((long) aimGrid[c][3][2] * axisA[2] >> 16);
                    break;
                // Cameras not listed keep the matrix exactly as it was copied.
                default:
                    break;
            }
        }
    }

    /**
     * Switches to a new camera: loads its image set, builds view matrices,
     * and re-computes the transforms of the active balls.
     */
    private void selectCamera(int camera) {
        // Re-selecting the current camera does nothing, so the image set, matrices and ball
        // transforms are rebuilt only on a change. The camera index must be valid for aimGrid and
        // imageSetIndex.
        if (PoolGame.selected != camera) {
            PoolGame.selected = camera;
            loadImageSet(camera);
            // currentMatrix refers to the camera's aimGrid entry itself, so any write through it
            // changes the stored camera matrix.
            currentMatrix = aimGrid[camera];
            // The image-set index, not the camera number, selects the perspective parameters and
            // frame flags below.
            int imageSet = imageSetIndex[camera];

            // pocketRects receives the view matrix built from position row 3 and axis rows 0 to 2.
            Renderer.buildViewMatrix(pocketRects, currentMatrix[3],
                currentMatrix[0], currentMatrix[1], currentMatrix[2]);
            Renderer.buildPerspective(ballGroups, cornerX[imageSet],
                angleCache[imageSet], Renderer.frameFlags[imageSet], gravity);
            // Combining reads both the view and perspective matrices, so it must come after both
            // builds.
            Renderer.combineTransform(pocketRects, ballGroups, currentMatrix[3]);

            // Camera 0 takes ballPosX from row 1 and passes aimOffset to updateView; every other
            // camera uses row 2 and passes 0.
            if (camera == 0) {
                VectorUtil.normalize(ballPosX, currentMatrix[1]);
                updateView(aimOffset);
            } else {
                VectorUtil.normalize(ballPosX, currentMatrix[2]);
                updateView(0);
            }

            // ballPosY comes from row 0, the axis that loadCameras rebuilds as a cross product for
            // some cameras.
            VectorUtil.normalize(ballPosY, aimGrid[camera][0]);
            // Only slots whose bit is set in ballMask and that isBallActive accepts get new
            // transforms, after all the camera matrices above are in place.
            for (int slot = 0; slot < BallSet.ballCount; slot++) {
                if ((BallSet.ballMask & 1 << slot) != 0 && BallSet.isBallActive(slot)) {
                    computeTransform(slot);
                }
            }
        }
    }

    /**
     * Finds the ball nearest to the given origin slot that lies roughly in the
     * given direction. The cue ball (slot 0) is never chosen.
     *
     * @param origin  slot index of the source ball
     * @param dir     direction vector {x, y}
     * @param flip    if true, negate the dot product (search in opposite direction)
     * @return slot index of the nearest aligned ball, or origin if there is none
     */
    private static int findNearestPocket(int origin, int[] dir, boolean flip) {
        // Starts at the largest int so the first aligned candidate wins; if none passes, origin is
        // returned unchanged.
        int bestDist = Integer.MAX_VALUE;
        int best = origin;
        for (int candidate = 0; candidate < BallSet.ballCount; candidate++) {
            // Skips absent slots, the origin itself and slot 0.
            if ((BallSet.ballMask & 1 << candidate) != 0
                    && candidate != origin
                    && candidate != 0) {
                tempDiff[0] = BallSet.positions[candidate][0] - BallSet.positions[origin][0];
                tempDiff[1] = BallSet.positions[candidate][1] - BallSet.positions[origin][1];
                // tempDiff becomes the unit direction from origin to candidate, and the value
                // normalize returns is kept as the distance key.
                int dist = VectorUtil.normalize(tempDiff, tempDiff);
                // Dot product of two 16.16 vectors; with both at unit length it is the cosine of
                // the angle between them, so 65536 means the same direction.
                int dot = (((tempDiff[0] ^ dir[0]) & 0x8000000) != 0 ? -(int) ((long) -tempDiff[0] * dir[0] >> 16)
                        : (int) ((long) tempDiff[0] * dir[0] >> 16)) + (((tempDiff[1] ^ dir[1]) & 0x8000000) != 0
                        ? -(int) ((long) -tempDiff[1] * dir[1] >> 16) : (int) ((long) tempDiff[1] * dir[1] >> 16));
                if (flip) {
                    dot = -dot;
                }
                // Accept if within about 45 degrees of the direction
                if (dot >= 46341 && dist < bestDist) {
                    bestDist = dist;
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Computes the aim point: along the target line when a target is active and
     * the line points the same way as {@link PoolGame#ballPositions}, else the
     * line start point.
     *
     * @param aim  output {x, y} aim point
     * @param tmp  scratch {x, y} vector
     */
    private static void computeAimPoint(int[] aim, int[] tmp) {
        // tmp becomes the unit direction from anchorPoint to anchorMid; this is computed even when
        // no target is active.
        tmp[0] = anchorMid[0] - anchorPoint[0];
        tmp[1] = anchorMid[1] - anchorPoint[1];
        VectorUtil.normalize(tmp, tmp);
        // Compares that direction with the first two elements of PoolGame.ballPositions, read as a
        // 16.16 direction.
        int dot = (((tmp[0] ^ PoolGame.ballPositions[0]) & 0x8000000) != 0
                ? -(int) ((long) -tmp[0] * PoolGame.ballPositions[0] >> 16)
                : (int) ((long) tmp[0] * PoolGame.ballPositions[0] >> 16))
                + (((tmp[1] ^ PoolGame.ballPositions[1]) & 0x8000000) != 0
                ? -(int) ((long) -tmp[1] * PoolGame.ballPositions[1] >> 16)
                : (int) ((long) tmp[1] * PoolGame.ballPositions[1] >> 16));
        // 16384 is 0.25 in 16.16, so the target line is used only when its angle to that direction
        // is below about 75.5 degrees; otherwise, or with no target, the fallback point is used.
        if (activeIndex == -1 || dot <= 16384) {
            // In the fallback, tmp is left as the unit direction from ball 0 to lineStart, so
            // callers get a direction back in tmp on both paths.
            tmp[0] = lineStart[0] - BallSet.positions[0][0];
            tmp[1] = lineStart[1] - BallSet.positions[0][1];
            VectorUtil.normalize(tmp, tmp);
            aim[0] = lineStart[0];
            aim[1] = lineStart[1];
        } else {
            // The aim point comes from FixedConstants.clampToBounds, given anchorPoint and the
            // line direction still held in tmp.
            FixedConstants.clampToBounds(aim, anchorPoint, tmp);
        }
    }

    /**
     * Finds the best cushion matrix by position and alignment, checking
     * camera matrices 1 to 13.
     *
     * @param spanA  first span index (unused)
     * @param spanB  second span index (unused)
     * @return index of the best-matching camera matrix, or 0 if none matches
     */
    private static int findBestCushion(int spanA, int spanB) {
        // Scores are dot products of unit vectors, so they are at most 65536 (1.0), and any
        // candidate scoring lower can win. The lowest score is kept, meaning the direction most
        // opposed to the candidate's axis.
        int bestScore = 65536;
        int bestIndex = 0;
        // accum2 keeps the aim point for the whole loop; accum3 is overwritten below with
        // candidate directions.
        computeAimPoint(accum2, accum3);
        // Only matrices 1 to 13 are tried; 0 is returned when no candidate qualifies.
        for (int candidate = 1; candidate < 14; candidate++) {
            // The test point lies half a table width along this unit row 2, measured from the
            // matrix's position row 3.
            VectorUtil.normalize(pairScratch, aimGrid[candidate][2]);
            // Both branches build the same test point; matrices 1 and 8 differ only by the extra
            // skip below.
            if (candidate != 1 && candidate != 8) {
                tempPos[0] = aimGrid[candidate][3][0] + (((pairScratch[0] ^ FixedConstants.tableWidth / 2) & 0x8000000) != 0
                        ? -(int) ((long) -pairScratch[0] * (FixedConstants.tableWidth / 2) >> 16)
                        : (int) ((long) pairScratch[0] * (FixedConstants.tableWidth / 2) >> 16));
                tempPos[1] = aimGrid[candidate][3][1] + (((pairScratch[1] ^ FixedConstants.tableWidth / 2) & 0x8000000) != 0
                        ? -(int) ((long) -pairScratch[1] * (FixedConstants.tableWidth / 2) >> 16)
                        : (int) ((long) pairScratch[1] * (FixedConstants.tableWidth / 2) >> 16));
            } else {
                tempPos[0] = aimGrid[candidate][3][0] + (((pairScratch[0] ^ FixedConstants.tableWidth / 2) & 0x8000000) != 0
                        ? -(int) ((long) -pairScratch[0] * (FixedConstants.tableWidth / 2) >> 16)
                        : (int) ((long) pairScratch[0] * (FixedConstants.tableWidth / 2) >> 16));
                tempPos[1] = aimGrid[candidate][3][1] + (((pairScratch[1] ^ FixedConstants.tableWidth / 2) & 0x8000000) != 0
                        ? -(int) ((long) -pairScratch[1] * (FixedConstants.tableWidth / 2) >> 16)
                        : (int) ((long) pairScratch[1] * (FixedConstants.tableWidth / 2) >> 16));
                int absDx;
                // 786432 is 12.0 in 16.16: matrices 1 and 8 are dropped when the aim point lies
                // more than that from the test point along x.
                if ((absDx = (accum2[0] - tempPos[0] < 0) ? -(accum2[0] - tempPos[0]) : (accum2[0] - tempPos[0])) > 786432) {
                    continue;
                }
            }
            // The score is the cosine between the unit vector from anchorPoint to the test point
            // and the candidate's axis.
            accum3[0] = tempPos[0] - anchorPoint[0];
            accum3[1] = tempPos[1] - anchorPoint[1];
            VectorUtil.normalize(accum3, accum3);
            int score = (((accum3[0] ^ pairScratch[0]) & 0x8000000) != 0 ? -(int) ((long) -accum3[0] * pairScratch[0] >> 16)
                    : (int) ((long) accum3[0] * pairScratch[0] >> 16)) + (((accum3[1] ^ pairScratch[1]) & 0x8000000) != 0
                    ? -(int) ((long) -accum3[1] * pairScratch[1] >> 16) : (int) ((long) accum3[1] * pairScratch[1] >> 16));
            int absX = (accum2[0] - tempPos[0] < 0) ? -(accum2[0] - tempPos[0]) : (accum2[0] - tempPos[0]);
            int absY = (accum2[1] - tempPos[1] < 0) ? -(accum2[1] - tempPos[1]) : (accum2[1] - tempPos[1]);
            // A candidate must also have the aim point within half the table width in x and half
            // the table height in y of its test point.
            if (absX < FixedConstants.tableWidth / 2
                && absY < FixedConstants.tableHeight / 2
                && score < bestScore) {
                bestScore = score;
                bestIndex = candidate;
            }
        }
        return bestIndex;
    }

    /**
     * Finds the nearest camera matrix by distance, checking matrices 1 to 13.
     *
     * @param point  the point to check
     * @param spanA  first span index (unused)
     * @param spanB  second span index (unused)
     * @return index of the nearest camera matrix
     */
    private static int findNearestMatrix(int[] point, int spanA, int spanB) {
        // Any smaller value replaces this start, so the first matrix tried sets the baseline;
        // because the comparison is strict, ties keep the lower index.
        int bestDist = Integer.MAX_VALUE;
        int bestIndex = 0;
        // Same range of 1 to 13 as findBestCushion, with matrices 1 and 8 again handled apart.
        for (int index = 1; index < 14; index++) {
            VectorUtil.normalize(tempPos, aimGrid[index][2]);
            // The test point lies along the unit row 2 from position row 3. It is a full table
            // width out for most matrices, and cushionWidth * 3 / 4 for matrices 1 and 8, e.g.
            // 49152 when cushionWidth is 65536.
            if (index != 1 && index != 8) {
                tempDiff[0] = aimGrid[index][3][0] + (((tempPos[0] ^ FixedConstants.tableWidth) & 0x8000000) != 0
                        ? -(int) ((long) -tempPos[0] * FixedConstants.tableWidth >> 16)
                        : (int) ((long) tempPos[0] * FixedConstants.tableWidth >> 16));
                tempDiff[1] = aimGrid[index][3][1] + (((tempPos[1] ^ FixedConstants.tableWidth) & 0x8000000) != 0
                        ? -(int) ((long) -tempPos[1] * FixedConstants.tableWidth >> 16)
                        : (int) ((long) tempPos[1] * FixedConstants.tableWidth >> 16));
            } else {
                tempDiff[0] = aimGrid[index][3][0] + (((tempPos[0] ^ FixedConstants.cushionWidth * 3 / 4) & 0x8000000) != 0
                        ? -(int) ((long) -tempPos[0] * (FixedConstants.cushionWidth * 3 / 4) >> 16)
                        : (int) ((long) tempPos[0] * (FixedConstants.cushionWidth * 3 / 4) >> 16));
                tempDiff[1] = aimGrid[index][3][1] + (((tempPos[1] ^ FixedConstants.cushionWidth * 3 / 4) & 0x8000000) != 0
                        ? -(int) ((long) -tempPos[1] * (FixedConstants.cushionWidth * 3 / 4) >> 16)
                        : (int) ((long) tempPos[1] * (FixedConstants.cushionWidth * 3 / 4) >> 16));
            }
            // tempDiff is reused, now holding the offset from the test point to point.
            tempDiff[0] = point[0] - tempDiff[0];
            tempDiff[1] = point[1] - tempDiff[1];
            int dist;
            // Ranks by VectorUtil.dot of the offset with itself, a squared length, so no square
            // root is taken.
            if ((dist = VectorUtil.dot(tempDiff, tempDiff)) < bestDist) {
                bestDist = dist;
                bestIndex = index;
            }
        }
        return bestIndex;
    }

    /**
     * Draws a black frame with two vertical lines and the button sprites
     * above and below it.
     */
    private static void drawFrame(Graphics graphics, VectorUtil frame) {
        // When RenderState.clipDirty is set, the clip is first reset to start at 0,0 with width
        // halfWidth * 2 and height Viewport.height * 2. The flag is then cleared so later draws
        // skip the reset.
        if (RenderState.clipDirty) {
            // Reset the clip to the full screen
            graphics.setClip(0, 0, Viewport.halfWidth << 1, Viewport.height << 1);
            RenderState.clipDirty = false;
        }
        Rasterizer.setColor(graphics, 0);
        // The fill comes first so the border lines drawn next stay on top of it.
        graphics.fillRect(frame.x, frame.y, frame.width, frame.height);
        Rasterizer.setColor(graphics, 8618883);
        // The lines sit one pixel inside the left edge and two inside the right, at x + 1 and x +
        // width - 2, and span the full height; for x = 10 and width = 20 they fall on columns 11
        // and 28.
        graphics.drawLine(frame.x + 1, frame.y, frame.x + 1, frame.y + frame.height);
        graphics.drawLine(frame.x + frame.width - 2, frame.y, frame.x + frame.width - 2, frame.y + frame.height);
        // Sprite 0 is raised by its frame-0 height so its bottom edge meets the panel top, and
        // sprite 1 starts at the panel's bottom edge; the flags choose frame 1 or 0.
        PoolGame.buttonSprites[0].draw(graphics, hitFlag ? 1 : 0,
            frame.x, frame.y - PoolGame.buttonSprites[0].getHeight(0));
        PoolGame.buttonSprites[1].draw(graphics, foulFlag ? 1 : 0,
            frame.x, frame.y + frame.height);
    }

}
