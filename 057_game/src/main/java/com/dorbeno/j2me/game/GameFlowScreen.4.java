/*
 * Prepares and chooses the table camera views for a pool game and derives aim geometry from ball
 * positions, with values in 16.16 fixed point. loadCameras builds per-camera resource paths and
 * fills cameraArrays with each slot's four-row pose, rescaling some slot groups; selectCamera and
 * both pick methods read those poses. selectCamera switches the active view, rebuilding view and
 * projection matrices and cue vectors only when the index changes. The find and pick helpers scan
 * candidate balls or camera slots and return the best-scoring index. They share static scratch
 * vectors, so they are not reentrant and must not be handed those scratch arrays as arguments.
 */
package com.dorbeno.j2me.game;

import unnamed.Graphics2D;
import unnamed.Listener;
import unnamed.VectorMath;

/**
 * Every field except the frame counter is static, so the camera set and scratch state are shared
 * by all instances.
 */
public final class GameFlowScreen extends PoolGame implements Listener {

    private int gsFrameCount = 0;

    /**
     * Resource paths per camera, indexed by camera number and sized by the count loadCameras gets
     * from the camera file; for camera 3 they are /cam_3, /cam_3-cushion, /cam_3-pocket and
     * /bg_3a.png.
     */
    private static String[] bgPaths;
    private static String[] cushionPaths;
    private static String[] pocketPaths;
    private static String[] labelPaths;

    private static boolean isPaused = false;
    /**
     * Two-component vectors that selectCamera refreshes from normalized rows of the selected pose.
     */
    private static int[] cueStart = new int[2];
    private static int[] cueEnd = new int[2];

    // camera matrices
    private static int[][] rotationMat;
    /**
     * Holds a reference to the selected entry of cameraArrays, not a copy, so later edits to that
     * entry show through it.
     */
    private static int[][] cameraPose;
    /**
     * Filled by buildProjection in selectCamera, then combined by applyProjection with
     * rotationMat, which buildViewMatrix fills.
     */
    private static int[][] translationMat;
    /**
     * Projection tables are indexed through camArrayIdx, not by camera slot, so two slots that map
     * to the same matrix index share one entry.
     */
    private static int[] zeroPole;
    private static int[] projScale;
    private static int projectionBase;

    /**
     * Passed to drawCenteredBar only when camera 0 is selected; other cameras pass 0.
     */
    private static int ballInHand;

    // per-camera data
    private static int[][][] cameraArrays;
    /**
     * Maps each camera slot to its source matrix in Graphics2D.cameraMatrices and to its
     * projection table entries, and its length sets how many slots loadCameras fills. Each
     * cameraArrays slot holds four rows of three 16.16 values; the pick methods treat row 3 as a
     * point and offset it along unit row 2.
     */
    private static int[] camArrayIdx;
    /**
     * Per-axis 16.16 scale factors: nearClip for slots 11, 13, 14 and 16, poseScale for slots 4,
     * 6, 7 and 19, boundary for slots 8, 9, 10, 12, 17 and 18. Each component multiplies the
     * matching column.
     */
    private static int[] nearClip;
    private static int[] poseScale;
    private static int[] boundary;

    // helper vectors
    private static int[] prevA;
    /**
     * Static scratch shared by the find and pick helpers, so each call overwrites what an earlier
     * one left. Passing one as an argument corrupts the result: pickClosestCamera(diff, ...)
     * overwrites diff before reading from, so each difference comes out 0.
     */
    private static int[] prevB;
    private static int[] camUp;
    private static int[] diff;
    private static int[] prevC;
    /**
     * Inputs to computeAim: ghostBall and aimTarget give the candidate aim line, and cueTip gives
     * the fallback point.
     */
    private static int[] cueTip;
    private static int[] ghostBall;
    private static int[] aimTarget;
    /**
     * A value of -1 makes computeAim take the cueTip fallback whatever the aim direction.
     */
    private static int lastBallAim;
    private static int[][] cueShot;

    /**
     * Sizes and fills the path arrays from the camera file count, then loads each slot's pose and
     * rescales three slot groups in place; a slot matched by no case keeps its loaded pose
     * unchanged.
     */
    private static void loadCameras() {
        // The parsed 1.0 is passed with the negated RenderState.originOffset; the returned count
        // sizes every path array, so a count of 0 leaves them empty.
        int v1 = com.dorbeno.j2me.lib.sys.FixedPoint.parse("1.0");
        int w = Graphics2D.loadCameraFile("/cameras.bin", -RenderState.originOffset, v1);
        bgPaths = new String[w];
        cushionPaths = new String[w];
        pocketPaths = new String[w];
        labelPaths = new String[w];
        for (int i = 0; i < w; i++) {
            bgPaths[i] = new StringBuffer().append("/cam_").append(i).toString();
            cushionPaths[i] = new StringBuffer().append(bgPaths[i]).append("-cushion").toString();
            pocketPaths[i] = new StringBuffer().append(bgPaths[i]).append("-pocket").toString();
            // Labels use their own /bg_ prefix and an a.png suffix, while the cushion and pocket
            // paths build on bgPaths[i].
            labelPaths[i] = new StringBuffer().append("/bg_").append(i).append("a.png").toString();
        }
        for (int i = 0; i < camArrayIdx.length; i++) {
            // The switch below edits cameraArrays[i] in place after this call, so rescaling reads
            // the pose just loaded for this slot.
            Graphics2D.copyMatrix(cameraArrays[i], Graphics2D.cameraMatrices[camArrayIdx[i]]);
            // rescale some camera poses (16.16 fixed point); for some, the first axis is rebuilt as the cross product of the other two
            switch (i) {
                case 19, 7, 6, 4:
                    // Each step is a 16.16 multiply: a 64-bit product shifted right 16, e.g. 1.5
                    // (98304) times 2.0 (131072) is 12884901888, shifted to 196608, which is 3.0.
                    // When bit 27 (mask 134217728) differs between the operands, the first operand
                    // is negated before the shift and the result after it. Rows 1 and 2 are scaled
                    // first because the rebuild of row 0 reads them.
                    cameraArrays[i][1][0] = ((cameraArrays[i][1][0] ^ poseScale[0]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][0] * poseScale[0] >> 16) : (int) ((long) cameraArrays[i][1][0] * poseScale[0] >> 16);
                    cameraArrays[i][1][1] = ((cameraArrays[i][1][1] ^ poseScale[1]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][1] * poseScale[1] >> 16) : (int) ((long) cameraArrays[i][1][1] * poseScale[1] >> 16);
                    cameraArrays[i][1][2] = ((cameraArrays[i][1][2] ^ poseScale[2]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][2] * poseScale[2] >> 16) : (int) ((long) cameraArrays[i][1][2] * poseScale[2] >> 16);
                    cameraArrays[i][2][0] = ((cameraArrays[i][2][0] ^ poseScale[0]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][2][0] * poseScale[0] >> 16) : (int) ((long) cameraArrays[i][2][0] * poseScale[0] >> 16);
                    cameraArrays[i][2][1] = ((cameraArrays[i][2][1] ^ poseScale[1]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][2][1] * poseScale[1] >> 16) : (int) ((long) cameraArrays[i][2][1] * poseScale[1] >> 16);
                    cameraArrays[i][2][2] = ((cameraArrays[i][2][2] ^ poseScale[2]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][2][2] * poseScale[2] >> 16) : (int) ((long) cameraArrays[i][2][2] * poseScale[2] >> 16);
                    // Row 0 becomes row 1 cross row 2, using the already scaled rows, and its old
                    // value is discarded. For row 1 = (1,0,0) and row 2 = (0,1,0) in 16.16, x =
                    // 0·0 − 0·1 = 0, y = 0·0 − 1·0 = 0, z = 1·1 − 0·0 = 1, giving (0, 0, 65536).
                    cameraArrays[i][0][0] = (((cameraArrays[i][1][1] ^ cameraArrays[i][2][2]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][1] * cameraArrays[i][2][2] >> 16) : (int) ((long) cameraArrays[i][1][1] * cameraArrays[i][2][2] >> 16)) - (((cameraArrays[i][1][2] ^ cameraArrays[i][2][1]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][2] * cameraArrays[i][2][1] >> 16) : (int) ((long) cameraArrays[i][1][2] * cameraArrays[i][2][1] >> 16));
                    cameraArrays[i][0][1] = (((cameraArrays[i][1][2] ^ cameraArrays[i][2][0]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][2] * cameraArrays[i][2][0] >> 16) : (int) ((long) cameraArrays[i][1][2] * cameraArrays[i][2][0] >> 16)) - (((cameraArrays[i][1][0] ^ cameraArrays[i][2][2]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][0] * cameraArrays[i][2][2] >> 16) : (int) ((long) cameraArrays[i][1][0] * cameraArrays[i][2][2] >> 16));
                    cameraArrays[i][0][2] = (((cameraArrays[i][1][0] ^ cameraArrays[i][2][1]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][0] * cameraArrays[i][2][1] >> 16) : (int) ((long) cameraArrays[i][1][0] * cameraArrays[i][2][1] >> 16)) - (((cameraArrays[i][1][1] ^ cameraArrays[i][2][0]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][1] * cameraArrays[i][2][0] >> 16) : (int) ((long) cameraArrays[i][1][1] * cameraArrays[i][2][0] >> 16));
                    // Row 3 takes the same per-column scale but plays no part in the cross
                    // product.
                    cameraArrays[i][3][0] = ((cameraArrays[i][3][0] ^ poseScale[0]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][3][0] * poseScale[0] >> 16) : (int) ((long) cameraArrays[i][3][0] * poseScale[0] >> 16);
                    cameraArrays[i][3][1] = ((cameraArrays[i][3][1] ^ poseScale[1]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][3][1] * poseScale[1] >> 16) : (int) ((long) cameraArrays[i][3][1] * poseScale[1] >> 16);
                    cameraArrays[i][3][2] = ((cameraArrays[i][3][2] ^ poseScale[2]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][3][2] * poseScale[2] >> 16) : (int) ((long) cameraArrays[i][3][2] * poseScale[2] >> 16);
                    break;
                case 18, 17, 12, 10, 9, 8:
                    // This group scales all four rows by boundary and keeps row 0 as scaled rather
                    // than rebuilding it.
                    cameraArrays[i][0][0] = ((cameraArrays[i][0][0] ^ boundary[0]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][0][0] * boundary[0] >> 16) : (int) ((long) cameraArrays[i][0][0] * boundary[0] >> 16);
                    cameraArrays[i][0][1] = ((cameraArrays[i][0][1] ^ boundary[1]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][0][1] * boundary[1] >> 16) : (int) ((long) cameraArrays[i][0][1] * boundary[1] >> 16);
                    cameraArrays[i][0][2] = ((cameraArrays[i][0][2] ^ boundary[2]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][0][2] * boundary[2] >> 16) : (int) ((long) cameraArrays[i][0][2] * boundary[2] >> 16);
                    cameraArrays[i][1][0] = ((cameraArrays[i][1][0] ^ boundary[0]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][0] * boundary[0] >> 16) : (int) ((long) cameraArrays[i][1][0] * boundary[0] >> 16);
                    cameraArrays[i][1][1] = ((cameraArrays[i][1][1] ^ boundary[1]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][1] * boundary[1] >> 16) : (int) ((long) cameraArrays[i][1][1] * boundary[1] >> 16);
                    cameraArrays[i][1][2] = ((cameraArrays[i][1][2] ^ boundary[2]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][2] * boundary[2] >> 16) : (int) ((long) cameraArrays[i][1][2] * boundary[2] >> 16);
                    cameraArrays[i][2][0] = ((cameraArrays[i][2][0] ^ boundary[0]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][2][0] * boundary[0] >> 16) : (int) ((long) cameraArrays[i][2][0] * boundary[0] >> 16);
                    cameraArrays[i][2][1] = ((cameraArrays[i][2][1] ^ boundary[1]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][2][1] * boundary[1] >> 16) : (int) ((long) cameraArrays[i][2][1] * boundary[1] >> 16);
                    cameraArrays[i][2][2] = ((cameraArrays[i][2][2] ^ boundary[2]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][2][2] * boundary[2] >> 16) : (int) ((long) cameraArrays[i][2][2] * boundary[2] >> 16);
                    cameraArrays[i][3][0] = ((cameraArrays[i][3][0] ^ boundary[0]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][3][0] * boundary[0] >> 16) : (int) ((long) cameraArrays[i][3][0] * boundary[0] >> 16);
                    cameraArrays[i][3][1] = ((cameraArrays[i][3][1] ^ boundary[1]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][3][1] * boundary[1] >> 16) : (int) ((long) cameraArrays[i][3][1] * boundary[1] >> 16);
                    cameraArrays[i][3][2] = ((cameraArrays[i][3][2] ^ boundary[2]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][3][2] * boundary[2] >> 16) : (int) ((long) cameraArrays[i][3][2] * boundary[2] >> 16);
                    break;
                case 16, 14, 13, 11:
                    // Same steps as slots 4, 6, 7 and 19, but with nearClip as the scale.
                    cameraArrays[i][1][0] = ((cameraArrays[i][1][0] ^ nearClip[0]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][0] * nearClip[0] >> 16) : (int) ((long) cameraArrays[i][1][0] * nearClip[0] >> 16);
                    cameraArrays[i][1][1] = ((cameraArrays[i][1][1] ^ nearClip[1]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][1] * nearClip[1] >> 16) : (int) ((long) cameraArrays[i][1][1] * nearClip[1] >> 16);
                    cameraArrays[i][1][2] = ((cameraArrays[i][1][2] ^ nearClip[2]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][2] * nearClip[2] >> 16) : (int) ((long) cameraArrays[i][1][2] * nearClip[2] >> 16);
                    cameraArrays[i][2][0] = ((cameraArrays[i][2][0] ^ nearClip[0]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][2][0] * nearClip[0] >> 16) : (int) ((long) cameraArrays[i][2][0] * nearClip[0] >> 16);
                    cameraArrays[i][2][1] = ((cameraArrays[i][2][1] ^ nearClip[1]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][2][1] * nearClip[1] >> 16) : (int) ((long) cameraArrays[i][2][1] * nearClip[1] >> 16);
                    cameraArrays[i][2][2] = ((cameraArrays[i][2][2] ^ nearClip[2]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][2][2] * nearClip[2] >> 16) : (int) ((long) cameraArrays[i][2][2] * nearClip[2] >> 16);
                    cameraArrays[i][0][0] = (((cameraArrays[i][1][1] ^ cameraArrays[i][2][2]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][1] * cameraArrays[i][2][2] >> 16) : (int) ((long) cameraArrays[i][1][1] * cameraArrays[i][2][2] >> 16)) - (((cameraArrays[i][1][2] ^ cameraArrays[i][2][1]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][2] * cameraArrays[i][2][1] >> 16) : (int) ((long) cameraArrays[i][1][2] * cameraArrays[i][2][1] >> 16));
                    cameraArrays[i][0][1] = (((cameraArrays[i][1][2] ^ cameraArrays[i][2][0]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][2] * cameraArrays[i][2][0] >> 16) : (int) ((long) cameraArrays[i][1][2] * cameraArrays[i][2][0] >> 16)) - (((cameraArrays[i][1][0] ^ cameraArrays[i][2][2]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][0] * cameraArrays[i][2][2] >> 16) : (int) ((long) cameraArrays[i][1][0] * cameraArrays[i][2][2] >> 16));
                    cameraArrays[i][0][2] = (((cameraArrays[i][1][0] ^ cameraArrays[i][2][1]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][0] * cameraArrays[i][2][1] >> 16) : (int) ((long) cameraArrays[i][1][0] * cameraArrays[i][2][1] >> 16)) - (((cameraArrays[i][1][1] ^ cameraArrays[i][2][0]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][1][1] * cameraArrays[i][2][0] >> 16) : (int) ((long) cameraArrays[i][1][1] * cameraArrays[i][2][0] >> 16));
                    cameraArrays[i][3][0] = ((cameraArrays[i][3][0] ^ nearClip[0]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][3][0] * nearClip[0] >> 16) : (int) ((long) cameraArrays[i][3][0] * nearClip[0] >> 16);
                    cameraArrays[i][3][1] = ((cameraArrays[i][3][1] ^ nearClip[1]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][3][1] * nearClip[1] >> 16) : (int) ((long) cameraArrays[i][3][1] * nearClip[1] >> 16);
                    cameraArrays[i][3][2] = ((cameraArrays[i][3][2] ^ nearClip[2]) & 134217728) != 0 ? -(int) ((long) -cameraArrays[i][3][2] * nearClip[2] >> 16) : (int) ((long) cameraArrays[i][3][2] * nearClip[2] >> 16);
                    break;
            }
        }
        return;
    }

    /**
     * Does its work only when the index differs from PoolGame.selectedIndex, so asking again for
     * the current camera leaves every matrix and cue vector as it was, even if that pose has
     * changed since.
     */
    private void selectCamera(int cameraIdx) {
        if (PoolGame.selectedIndex != cameraIdx) {
            PoolGame.selectedIndex = cameraIdx;
            loadStageImages(cameraIdx);
            cameraPose = cameraArrays[cameraIdx];
            // rows is this slot's source matrix index, and it picks the slot's entries in the
            // projection tables.
            int rows = camArrayIdx[cameraIdx];
            // The view matrix is built from row 3 and rows 0 to 2, and the projection goes into
            // translationMat; applyProjection reads both, so it must follow these two builds.
            Graphics2D.buildViewMatrix(rotationMat, cameraPose[3], cameraPose[0], cameraPose[1], cameraPose[2]);
            Graphics2D.buildProjection(translationMat, zeroPole[rows], projScale[rows], Graphics2D.projectionParams[rows], projectionBase);
            Graphics2D.applyProjection(rotationMat, translationMat, cameraPose[3]);
            // Camera 0 takes the cue start from pose row 1 and shows the bar with ballInHand and
            // true; any other camera uses row 2, 0 and false.
            if (cameraIdx == 0) {
                VectorMath.normalize(cueStart, cameraPose[1]);
                drawCenteredBar(ballInHand, true);
            } else {
                VectorMath.normalize(cueStart, cameraPose[2]);
                drawCenteredBar(0, false);
            }
            // cueEnd comes from row 0, read through cameraArrays directly, which is the same array
            // cameraPose now refers to.
            VectorMath.normalize(cueEnd, cameraArrays[cameraIdx][0]);
            // Shades only players whose bit is set in activeMask and for whom isPlayerActive
            // returns true; the mask is tested first.
            for (int i = 0; i < GameSession.playerCount; i++) {
                if ((GameSession.activeMask & 1 << i) != 0 && GameSession.isPlayerActive(i)) {
                    shadeFace(i);
                }
            }
        }
        return;
    }

    /**
     * Returns the lowest index above 0 whose bit is set in activeMask, or -1 when there is none;
     * with activeMask 0b0101 and three players it returns 2.
     */
    private static int findActiveBall(int excludeBall) {
        for (int i = 0; i < GameSession.playerCount; i++) {
            if ((GameSession.activeMask & 1 << i) != 0 && i != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps the active ball, other than ball 0 and excludeBall, with the smallest normalize result
     * among those whose unit direction from excludeBall has a 16.16 dot with dir of at least 46341
     * (about 0.707). invert tests against the opposite of dir. Ties keep the earlier index, and if
     * nothing passes, excludeBall is returned.
     */
    private static int findNearestBall(int excludeBall, int[] dir, boolean invert) {
        int bestDist = Integer.MAX_VALUE;
        int bestIdx = excludeBall;
        for (int i = 0; i < GameSession.playerCount; i++) {
            if ((GameSession.activeMask & 1 << i) == 0 || i == excludeBall || i == 0) {
                continue;
            }
            diff[0] = GameSession.playerPositions[i][0] - GameSession.playerPositions[excludeBall][0];
            diff[1] = GameSession.playerPositions[i][1] - GameSession.playerPositions[excludeBall][1];
            // The value normalize returns is what gets compared with bestDist, and the dot below
            // uses diff as normalize leaves it.
            int v = VectorMath.normalize(diff, diff);
            // Two-component dot product built from two 16.16 multiplies; only x and y take part.
            int dot = (((diff[0] ^ dir[0]) & 134217728) != 0 ? -(int) ((long) -diff[0] * dir[0] >> 16) : (int) ((long) diff[0] * dir[0] >> 16)) + (((diff[1] ^ dir[1]) & 134217728) != 0 ? -(int) ((long) -diff[1] * dir[1] >> 16) : (int) ((long) diff[1] * dir[1] >> 16));
            if (invert) {
                dot = -dot;
            }
            // A dot of exactly 46341 still passes; anything lower is skipped before its distance
            // is compared.
            if (dot < 46341 || v >= bestDist) {
                continue;
            }
            bestDist = v;
            bestIdx = i;
        }
        return bestIdx;
    }

    /**
     * Writes a point into ballVec and a direction into aimVec. The ghostBall-to-aimTarget line is
     * used only when lastBallAim is not -1 and its unit direction's dot with PoolGame.aimDirection
     * exceeds 16384 (0.25). Otherwise the aim runs from ball 0 toward cueTip, and the point is
     * cueTip itself.
     */
    private static void computeAim(int[] ballVec, int[] aimVec) {
        aimVec[0] = aimTarget[0] - ghostBall[0];
        aimVec[1] = aimTarget[1] - ghostBall[1];
        VectorMath.normalize(aimVec, aimVec);
        int dot = (((aimVec[0] ^ PoolGame.aimDirection[0]) & 134217728) != 0 ? -(int) ((long) -aimVec[0] * PoolGame.aimDirection[0] >> 16) : (int) ((long) aimVec[0] * PoolGame.aimDirection[0] >> 16)) + (((aimVec[1] ^ PoolGame.aimDirection[1]) & 134217728) != 0 ? -(int) ((long) -aimVec[1] * PoolGame.aimDirection[1] >> 16) : (int) ((long) aimVec[1] * PoolGame.aimDirection[1] >> 16));
        if (lastBallAim != -1 && dot > 16384) {
            // This branch hands the normalized direction and ghostBall to projectAim and leaves
            // ballVec to that call.
            RenderState.projectAim(ballVec, ghostBall, aimVec);
        } else {
            // The first aimVec value is discarded here and replaced by the direction from ball 0
            // toward cueTip.
            aimVec[0] = cueTip[0] - GameSession.playerPositions[0][0];
            aimVec[1] = cueTip[1] - GameSession.playerPositions[0][1];
            VectorMath.normalize(aimVec, aimVec);
            ballVec[0] = cueTip[0];
            ballVec[1] = cueTip[1];
        }
        return;
    }

    /**
     * Scans slots 1 to 13 and keeps the one whose probe point lies within half the view size of
     * the aim point and whose direction from ghostBall has the lowest dot with the slot's unit row
     * 2. bestDelta starts at 65536 (1.0), so a dot of 1.0 or more never wins; if no slot
     * qualifies, the result is 0.
     */
    private static int pickBestCamera(int flipped, int target) {
        int bestDelta = 65536;
        int bestIdx = 0;
        // Only prevA, the aim point, is read afterwards; the loop reuses prevB as scratch.
        computeAim(prevA, prevB);
        for (int i = 1; i < 14; i++) {
            VectorMath.normalize(camUp, cameraArrays[i][2]);
            if (i != 1 && i != 8) {
                // The probe point prevC is row 3 pushed half the view width along unit row 2; with
                // row 3 at (2.0, 0), row 2 along +x and viewWidth 4.0, prevC is (4.0, 0).
                prevC[0] = cameraArrays[i][3][0] + (((camUp[0] ^ RenderState.viewWidth / 2) & 134217728) != 0 ? -(int) ((long) -camUp[0] * (RenderState.viewWidth / 2) >> 16) : (int) ((long) camUp[0] * (RenderState.viewWidth / 2) >> 16));
                prevC[1] = cameraArrays[i][3][1] + (((camUp[1] ^ RenderState.viewWidth / 2) & 134217728) != 0 ? -(int) ((long) -camUp[1] * (RenderState.viewWidth / 2) >> 16) : (int) ((long) camUp[1] * (RenderState.viewWidth / 2) >> 16));
            } else {
                // Slots 1 and 8 compute the same probe point but are also dropped when its x
                // distance from the aim point exceeds 786432, which is 12.0.
                prevC[0] = cameraArrays[i][3][0] + (((camUp[0] ^ RenderState.viewWidth / 2) & 134217728) != 0 ? -(int) ((long) -camUp[0] * (RenderState.viewWidth / 2) >> 16) : (int) ((long) camUp[0] * (RenderState.viewWidth / 2) >> 16));
                prevC[1] = cameraArrays[i][3][1] + (((camUp[1] ^ RenderState.viewWidth / 2) & 134217728) != 0 ? -(int) ((long) -camUp[1] * (RenderState.viewWidth / 2) >> 16) : (int) ((long) camUp[1] * (RenderState.viewWidth / 2) >> 16));
                int v = (prevA[0] - prevC[0] < 0 ? -(prevA[0] - prevC[0]) : prevA[0] - prevC[0]);
                if (v > 786432) {
                    continue;
                }
            }
            prevB[0] = prevC[0] - ghostBall[0];
            prevB[1] = prevC[1] - ghostBall[1];
            VectorMath.normalize(prevB, prevB);
            // Compares the direction from ghostBall to the probe with the slot's own unit row 2;
            // the smallest passing value wins, and ties keep the lower slot.
            int dot = (((prevB[0] ^ camUp[0]) & 134217728) != 0 ? -(int) ((long) -prevB[0] * camUp[0] >> 16) : (int) ((long) prevB[0] * camUp[0] >> 16)) + (((prevB[1] ^ camUp[1]) & 134217728) != 0 ? -(int) ((long) -prevB[1] * camUp[1] >> 16) : (int) ((long) prevB[1] * camUp[1] >> 16));
            int dx = (prevA[0] - prevC[0] < 0 ? -(prevA[0] - prevC[0]) : prevA[0] - prevC[0]);
            int dy = (prevA[1] - prevC[1] < 0 ? -(prevA[1] - prevC[1]) : prevA[1] - prevC[1]);
            // Both offsets must be strictly under half the view width and half the view height.
            if (dx < RenderState.viewWidth / 2 && dy < RenderState.viewHeight / 2 && dot < bestDelta) {
                bestDelta = dot;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * Returns the slot from 1 to 13 whose probe point is closest to from, measured by
     * VectorMath.magnitude of the difference; ties keep the lower slot, and 0 comes back only if
     * no magnitude falls below Integer.MAX_VALUE.
     */
    private static int pickClosestCamera(int[] from, int exclude_a, int exclude_b) {
        int bestDist = Integer.MAX_VALUE;
        int bestIdx = 0;
        for (int i = 1; i < 14; i++) {
            VectorMath.normalize(prevC, cameraArrays[i][2]);
            // Other slots probe a full view width along unit row 2. Slots 1 and 8 probe viewDepth
            // * 3 / 4 in integer math, multiplying first, so 8.0 (524288) gives 393216, which is
            // 6.0.
            if (i != 1 && i != 8) {
                diff[0] = cameraArrays[i][3][0] + (((prevC[0] ^ RenderState.viewWidth) & 134217728) != 0 ? -(int) ((long) -prevC[0] * RenderState.viewWidth >> 16) : (int) ((long) prevC[0] * RenderState.viewWidth >> 16));
                diff[1] = cameraArrays[i][3][1] + (((prevC[1] ^ RenderState.viewWidth) & 134217728) != 0 ? -(int) ((long) -prevC[1] * RenderState.viewWidth >> 16) : (int) ((long) prevC[1] * RenderState.viewWidth >> 16));
            } else {
                diff[0] = cameraArrays[i][3][0] + (((prevC[0] ^ RenderState.viewDepth * 3 / 4) & 134217728) != 0 ? -(int) ((long) -prevC[0] * (RenderState.viewDepth * 3 / 4) >> 16) : (int) ((long) prevC[0] * (RenderState.viewDepth * 3 / 4) >> 16));
                diff[1] = cameraArrays[i][3][1] + (((prevC[1] ^ RenderState.viewDepth * 3 / 4) & 134217728) != 0 ? -(int) ((long) -prevC[1] * (RenderState.viewDepth * 3 / 4) >> 16) : (int) ((long) prevC[1] * (RenderState.viewDepth * 3 / 4) >> 16));
            }
            // diff now holds from minus the probe point and is reused in place for the magnitude.
            diff[0] = from[0] - diff[0];
            diff[1] = from[1] - diff[1];
            int v = VectorMath.magnitude(diff, diff);
            if (v < bestDist) {
                bestDist = v;
                bestIdx = i;
            }
        }
        return bestIdx;
    }
}
