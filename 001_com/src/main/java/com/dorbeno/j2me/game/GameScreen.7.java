package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.math.Geometry;
import com.dorbeno.j2me.lib.math.Transform;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.ui.render.Renderable;
import com.dorbeno.j2me.lib.ui.screen.BaseScreen;

public class GameScreen extends BaseScreen implements Renderable {
    public static boolean enabled = false;
    private static int counter = 0;
    private static int lineCount;
    private static int modeIndex;
    private static String[][] levelImageNames;
    private static String[][] cushionNames;
    private static int cursor;
    private static int[] dirTableA;
    private static int[] dirTableB;
    private static int[][] cellTable;
    private static int[][] currentMatrix;
    private static int[][] tempMatrix;
    private static int[][] deltaTable;
    private static int[][] heightTable;
    private static int[][] offsetTable;
    private static int scaleFactor;
    private static int currentOffset;
    private static int currentLevel;
    private static int[][][][] ballPaths;
    private static int[] frameIndices;
    private static int[] scaleLarge;
    private static int[] scaleSmall;
    private static int[] scaleMedium;
    private static int lastIndex;
    private static int[] tmpVec;
    private static int[] tmpVecB2;
    private static int[] anchorPoint;
    private static int[] nearTarget;
    private static int[] endPoint;
    private static int activeSlot;
    public static int[] cameraCoords;

    private static void initLimits() {
        // Menu modes 1 and 2 select 9 lines and mode index 1. Every other mode uses 5 lines and
        // mode index 0.
        if (MenuState.menuMode == 1 || MenuState.menuMode == 2) {
            if (MenuState.menuMode == 3) {
                lineCount = 5;
                modeIndex = 0;
                return;
            }
            lineCount = 9;
            modeIndex = 1;
            return;
        }
        lineCount = 5;
        modeIndex = 0;
    }

    /**
     * Loads the label's frame data, then fills the names and deltas for this tier and builds one
     * scaled 4x4 matrix per entry of frameIndices. Transform.unload runs only after every frame
     * has been copied, because the copies read Transform.frameMatrices.
     */
    private static void initSection(int tier, String tierName, String label) {
        int maxIter = MathUtil.parseFixed("1.0");
        // The returned count sizes the name and delta arrays for this tier. A count of zero leaves
        // them empty.
        int count = Transform.load(label, -GameBounds.tableOffset, maxIter);
        levelImageNames[tier] = new String[count];
        cushionNames[tier] = new String[count];
        deltaTable[tier] = new int[count];
        for (int i = 0; i < count; i++) {
            // Image names are the tier name followed by the index, e.g. tierName "t" and i = 2
            // give "t2". The cushion name adds "-cushion" to that, giving "t2-cushion".
            levelImageNames[tier][i] = new StringBuffer().append(tierName).append(i).toString();
            cushionNames[tier][i] = new StringBuffer().append(levelImageNames[tier][i]).append("-cushion").toString();
            deltaTable[tier][i] = Transform.frameValues[i];
        }
        // Matrix entries are 16.16 fixed-point; rows 0..2 are axes, row 3 the origin
        for (int i = 0; i < frameIndices.length; i++) {
            // Each frame matrix is copied from the loaded frames through frameIndices before any
            // scaling. The scaling below changes only ballPaths, not Transform.frameMatrices.
            Transform.copy(ballPaths[tier][i], Transform.frameMatrices[frameIndices[i]]);
            switch (i) {
                case 4: {
                    // Fixed-point multiply: the 64-bit product shifted right by 16 keeps a 16.16
                    // result, e.g. 0x18000 (1.5) times 0x20000 (2.0) gives 0x30000 (3.0). The long
                    // cast keeps the intermediate product from overflowing int.
                    ballPaths[tier][i][1][0] = ((ballPaths[tier][i][1][0] ^ scaleSmall[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][0] * scaleSmall[0] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][0] * scaleSmall[0] >> 16);
                    ballPaths[tier][i][1][1] = ((ballPaths[tier][i][1][1] ^ scaleSmall[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][1] * scaleSmall[1] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][1] * scaleSmall[1] >> 16);
                    ballPaths[tier][i][1][2] = ((ballPaths[tier][i][1][2] ^ scaleSmall[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][2] * scaleSmall[2] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][2] * scaleSmall[2] >> 16);
                    ballPaths[tier][i][2][0] = ((ballPaths[tier][i][2][0] ^ scaleSmall[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][2][0] * scaleSmall[0] >> 16)
                            : (int) ((long) ballPaths[tier][i][2][0] * scaleSmall[0] >> 16);
                    ballPaths[tier][i][2][1] = ((ballPaths[tier][i][2][1] ^ scaleSmall[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][2][1] * scaleSmall[1] >> 16)
                            : (int) ((long) ballPaths[tier][i][2][1] * scaleSmall[1] >> 16);
                    ballPaths[tier][i][2][2] = ((ballPaths[tier][i][2][2] ^ scaleSmall[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][2][2] * scaleSmall[2] >> 16)
                            : (int) ((long) ballPaths[tier][i][2][2] * scaleSmall[2] >> 16);
                    // Rebuilds row 0 as the cross product of the scaled rows 1 and 2, so the first
                    // axis stays perpendicular to them and matches their new lengths. Rows 1 and 2
                    // must be scaled before this runs.
                    ballPaths[tier][i][0][0] = (((ballPaths[tier][i][1][1] ^ ballPaths[tier][i][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][1] * ballPaths[tier][i][2][2] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][1] * ballPaths[tier][i][2][2] >> 16)) - (((ballPaths[tier][i][1][2]
                            ^ ballPaths[tier][i][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][2] * ballPaths[tier][i][2][1] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][2] * ballPaths[tier][i][2][1] >> 16));
                    ballPaths[tier][i][0][1] = (((ballPaths[tier][i][1][2] ^ ballPaths[tier][i][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][2] * ballPaths[tier][i][2][0] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][2] * ballPaths[tier][i][2][0] >> 16)) - (((ballPaths[tier][i][1][0]
                            ^ ballPaths[tier][i][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][0] * ballPaths[tier][i][2][2] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][0] * ballPaths[tier][i][2][2] >> 16));
                    ballPaths[tier][i][0][2] = (((ballPaths[tier][i][1][0] ^ ballPaths[tier][i][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][0] * ballPaths[tier][i][2][1] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][0] * ballPaths[tier][i][2][1] >> 16)) - (((ballPaths[tier][i][1][1]
                            ^ ballPaths[tier][i][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][1] * ballPaths[tier][i][2][0] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][1] * ballPaths[tier][i][2][0] >> 16));
                    // The origin row is scaled by the same per-axis factors as the axes, so this
                    // frame's position moves with its scaled basis.
                    ballPaths[tier][i][3][0] = ((ballPaths[tier][i][3][0] ^ scaleSmall[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][3][0] * scaleSmall[0] >> 16)
                            : (int) ((long) ballPaths[tier][i][3][0] * scaleSmall[0] >> 16);
                    ballPaths[tier][i][3][1] = ((ballPaths[tier][i][3][1] ^ scaleSmall[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][3][1] * scaleSmall[1] >> 16)
                            : (int) ((long) ballPaths[tier][i][3][1] * scaleSmall[1] >> 16);
                    ballPaths[tier][i][3][2] = ((ballPaths[tier][i][3][2] ^ scaleSmall[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][3][2] * scaleSmall[2] >> 16)
                            : (int) ((long) ballPaths[tier][i][3][2] * scaleSmall[2] >> 16);
                    break;
                }
                case 5:
                case 6:
                case 7: {
                    // Frames 5 to 7 scale all four rows, axes and origin alike, by scaleMedium.
                    // Row 0 is scaled directly here, not rebuilt from a cross product.
                    ballPaths[tier][i][0][0] = ((ballPaths[tier][i][0][0] ^ scaleMedium[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][0][0] * scaleMedium[0] >> 16)
                            : (int) ((long) ballPaths[tier][i][0][0] * scaleMedium[0] >> 16);
                    ballPaths[tier][i][0][1] = ((ballPaths[tier][i][0][1] ^ scaleMedium[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][0][1] * scaleMedium[1] >> 16)
                            : (int) ((long) ballPaths[tier][i][0][1] * scaleMedium[1] >> 16);
                    ballPaths[tier][i][0][2] = ((ballPaths[tier][i][0][2] ^ scaleMedium[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][0][2] * scaleMedium[2] >> 16)
                            : (int) ((long) ballPaths[tier][i][0][2] * scaleMedium[2] >> 16);
                    ballPaths[tier][i][1][0] = ((ballPaths[tier][i][1][0] ^ scaleMedium[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][0] * scaleMedium[0] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][0] * scaleMedium[0] >> 16);
                    ballPaths[tier][i][1][1] = ((ballPaths[tier][i][1][1] ^ scaleMedium[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][1] * scaleMedium[1] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][1] * scaleMedium[1] >> 16);
                    ballPaths[tier][i][1][2] = ((ballPaths[tier][i][1][2] ^ scaleMedium[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][2] * scaleMedium[2] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][2] * scaleMedium[2] >> 16);
                    ballPaths[tier][i][2][0] = ((ballPaths[tier][i][2][0] ^ scaleMedium[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][2][0] * scaleMedium[0] >> 16)
                            : (int) ((long) ballPaths[tier][i][2][0] * scaleMedium[0] >> 16);
                    ballPaths[tier][i][2][1] = ((ballPaths[tier][i][2][1] ^ scaleMedium[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][2][1] * scaleMedium[1] >> 16)
                            : (int) ((long) ballPaths[tier][i][2][1] * scaleMedium[1] >> 16);
                    ballPaths[tier][i][2][2] = ((ballPaths[tier][i][2][2] ^ scaleMedium[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][2][2] * scaleMedium[2] >> 16)
                            : (int) ((long) ballPaths[tier][i][2][2] * scaleMedium[2] >> 16);
                    ballPaths[tier][i][3][0] = ((ballPaths[tier][i][3][0] ^ scaleMedium[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][3][0] * scaleMedium[0] >> 16)
                            : (int) ((long) ballPaths[tier][i][3][0] * scaleMedium[0] >> 16);
                    ballPaths[tier][i][3][1] = ((ballPaths[tier][i][3][1] ^ scaleMedium[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][3][1] * scaleMedium[1] >> 16)
                            : (int) ((long) ballPaths[tier][i][3][1] * scaleMedium[1] >> 16);
                    ballPaths[tier][i][3][2] = ((ballPaths[tier][i][3][2] ^ scaleMedium[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][3][2] * scaleMedium[2] >> 16)
                            : (int) ((long) ballPaths[tier][i][3][2] * scaleMedium[2] >> 16);
                    break;
                }
                case 8: {
                    ballPaths[tier][i][1][0] = ((ballPaths[tier][i][1][0] ^ scaleLarge[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][0] * scaleLarge[0] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][0] * scaleLarge[0] >> 16);
                    ballPaths[tier][i][1][1] = ((ballPaths[tier][i][1][1] ^ scaleLarge[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][1] * scaleLarge[1] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][1] * scaleLarge[1] >> 16);
                    ballPaths[tier][i][1][2] = ((ballPaths[tier][i][1][2] ^ scaleLarge[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][2] * scaleLarge[2] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][2] * scaleLarge[2] >> 16);
                    ballPaths[tier][i][2][0] = ((ballPaths[tier][i][2][0] ^ scaleLarge[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][2][0] * scaleLarge[0] >> 16)
                            : (int) ((long) ballPaths[tier][i][2][0] * scaleLarge[0] >> 16);
                    ballPaths[tier][i][2][1] = ((ballPaths[tier][i][2][1] ^ scaleLarge[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][2][1] * scaleLarge[1] >> 16)
                            : (int) ((long) ballPaths[tier][i][2][1] * scaleLarge[1] >> 16);
                    ballPaths[tier][i][2][2] = ((ballPaths[tier][i][2][2] ^ scaleLarge[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][2][2] * scaleLarge[2] >> 16)
                            : (int) ((long) ballPaths[tier][i][2][2] * scaleLarge[2] >> 16);
                    // Same rebuild as for frame 4: row 0 becomes row1 × row2, taken after rows 1
                    // and 2 have been scaled by scaleLarge.
                    ballPaths[tier][i][0][0] = (((ballPaths[tier][i][1][1] ^ ballPaths[tier][i][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][1] * ballPaths[tier][i][2][2] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][1] * ballPaths[tier][i][2][2] >> 16)) - (((ballPaths[tier][i][1][2]
                            ^ ballPaths[tier][i][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][2] * ballPaths[tier][i][2][1] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][2] * ballPaths[tier][i][2][1] >> 16));
                    ballPaths[tier][i][0][1] = (((ballPaths[tier][i][1][2] ^ ballPaths[tier][i][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][2] * ballPaths[tier][i][2][0] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][2] * ballPaths[tier][i][2][0] >> 16)) - (((ballPaths[tier][i][1][0]
                            ^ ballPaths[tier][i][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][0] * ballPaths[tier][i][2][2] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][0] * ballPaths[tier][i][2][2] >> 16));
                    ballPaths[tier][i][0][2] = (((ballPaths[tier][i][1][0] ^ ballPaths[tier][i][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][0] * ballPaths[tier][i][2][1] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][0] * ballPaths[tier][i][2][1] >> 16)) - (((ballPaths[tier][i][1][1]
                            ^ ballPaths[tier][i][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][1][1] * ballPaths[tier][i][2][0] >> 16)
                            : (int) ((long) ballPaths[tier][i][1][1] * ballPaths[tier][i][2][0] >> 16));
                    ballPaths[tier][i][3][0] = ((ballPaths[tier][i][3][0] ^ scaleLarge[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][3][0] * scaleLarge[0] >> 16)
                            : (int) ((long) ballPaths[tier][i][3][0] * scaleLarge[0] >> 16);
                    ballPaths[tier][i][3][1] = ((ballPaths[tier][i][3][1] ^ scaleLarge[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][3][1] * scaleLarge[1] >> 16)
                            : (int) ((long) ballPaths[tier][i][3][1] * scaleLarge[1] >> 16);
                    ballPaths[tier][i][3][2] = ((ballPaths[tier][i][3][2] ^ scaleLarge[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballPaths[tier][i][3][2] * scaleLarge[2] >> 16)
                            : (int) ((long) ballPaths[tier][i][3][2] * scaleLarge[2] >> 16);
                    break;
                }
                default:
                    break;
            }
        }
        Transform.unload();
    }

    /**
     * Does nothing when idx is already selected, so the matrices and the band are rebuilt only
     * when the selection changes.
     */
    private void selectIndex(int idx) {
        if (lastIndex == idx) {
            return;
        }
        lastIndex = idx;
        setImageIndex(idx);
        // currentMatrix refers to the stored ballPaths entry itself, so writing through it changes
        // that frame.
        currentMatrix = ballPaths[currentLevel][idx];
        int imgIdx = frameIndices[idx];
        Transform.fromBasis(cellTable, currentMatrix[3], currentMatrix[0], currentMatrix[1], currentMatrix[2]);
        // The per-level tables are indexed by the image index from frameIndices, not by idx
        // itself.
        Transform.fromParams(tempMatrix, heightTable[currentLevel][imgIdx], offsetTable[currentLevel][imgIdx], deltaTable[currentLevel][imgIdx], scaleFactor);
        Transform.combine(cellTable, tempMatrix, currentMatrix[3]);
        // Index 0 takes its direction from axis row 1 and draws the band at currentOffset. Every
        // other index uses axis row 2 and offset 0.
        if (idx == 0) {
            Geometry.normalize(dirTableA, currentMatrix[1]);
            drawBand(currentOffset, true);
        } else {
            Geometry.normalize(dirTableA, currentMatrix[2]);
            drawBand(0, false);
        }
        Geometry.normalize(dirTableB, ballPaths[currentLevel][idx][0]);
    }

    /**
     * Returns the nearest active ball, other than ballIdx, that lies within about 45 degrees of
     * dir. It returns ballIdx itself when no ball qualifies. A reverse search flips the dot
     * product so the cone points the other way.
     */
    private static int findNearestPoint(int ballIdx, int[] dir, boolean reverse) {
        int minLength = Integer.MAX_VALUE;
        int bestIdx = ballIdx;
        for (int i = 0; i < GameState.ballCount; i++) {
            // Bit i of activeMask marks ball i as active. Shifting by i only works for ball counts
            // up to 32.
            if ((GameState.activeMask & 1 << i) != 0 && i != ballIdx) {
                tmpVec[0] = GameState.ballPositions[i][0] - GameState.ballPositions[ballIdx][0];
                tmpVec[1] = GameState.ballPositions[i][1] - GameState.ballPositions[ballIdx][1];
                // After this call tmpVec holds the unit direction, and the returned value is the
                // distance used for ranking.
                int length = Geometry.normalize(tmpVec, tmpVec);
                int dotProd = (((tmpVec[0] ^ dir[0]) & 0x8000000) != 0 ? -(int) ((long) -tmpVec[0] * dir[0] >> 16)
                        : (int) ((long) tmpVec[0] * dir[0] >> 16)) + (((tmpVec[1] ^ dir[1]) & 0x8000000) != 0
                        ? -(int) ((long) -tmpVec[1] * dir[1] >> 16) : (int) ((long) tmpVec[1] * dir[1] >> 16));
                if (reverse) {
                    dotProd = -dotProd;
                }
                // 46341 is about cos(45 degrees) in 16.16 fixed point
                if (dotProd >= 46341 && length < minLength) {
                    minLength = length;
                    bestIdx = i;
                }
            }
        }
        return bestIdx;
    }

    /**
     * Aims from nearTarget toward endPoint. When a slot is active and that direction lines up
     * closely with the camera, the direction is clipped against the table bounds. Otherwise it
     * falls back to aiming ball 0 at anchorPoint and moves curPos onto the anchor.
     */
    private static void computeDirection(int[] curPos, int[] resultDir) {
        resultDir[0] = endPoint[0] - nearTarget[0];
        resultDir[1] = endPoint[1] - nearTarget[1];
        Geometry.normalize(resultDir, resultDir);
        int alignment = (((resultDir[0] ^ cameraCoords[0]) & 0x8000000) != 0 ? -(int) ((long) -resultDir[0] * cameraCoords[0] >> 16)
                : (int) ((long) resultDir[0] * cameraCoords[0] >> 16)) + (((resultDir[1] ^ cameraCoords[1]) & 0x8000000) != 0
                ? -(int) ((long) -resultDir[1] * cameraCoords[1] >> 16) : (int) ((long) resultDir[1] * cameraCoords[1] >> 16));
        // 16384 is 0.25 in 16.16 fixed point. The dot product of two unit vectors is the cosine of
        // the angle between them, so this needs the angle to be under about 75.5 degrees.
        if (activeSlot != -1 && alignment > 16384) {
            GameBounds.clipDirection(curPos, nearTarget, resultDir);
        } else {
            // Ball 0 is the origin of the fallback direction. resultDir and curPos are both
            // overwritten here.
            resultDir[0] = anchorPoint[0] - GameState.ballPositions[0][0];
            resultDir[1] = anchorPoint[1] - GameState.ballPositions[0][1];
            Geometry.normalize(resultDir, resultDir);
            curPos[0] = anchorPoint[0];
            curPos[1] = anchorPoint[1];
        }
    }

    /**
     * Returns the frame from 1 to 7 whose offset point is closest to pos, or 0 if none is closer
     * than Integer.MAX_VALUE. The offset point is the frame origin pushed along its normalized
     * axis row 2. imgIdx and candIdx are not read.
     */
    private static int findNearestKeyframe(int[] pos, int imgIdx, int candIdx) {
        int minDist = Integer.MAX_VALUE;
        int bestFrame = 0;
        for (int i = 1; i < 8; i++) {
            Geometry.normalize(tmpVecB2, ballPaths[currentLevel][i][2]);
            // Frame 1 pushes the point by three quarters of GameBounds.radius. The other frames
            // push by GameBounds.scale.
            if (i == 1 || i == 8) {
                tmpVec[0] = ballPaths[currentLevel][i][3][0] + (((tmpVecB2[0] ^ GameBounds.radius * 3 / 4) & 0x8000000) != 0
                        ? -(int) ((long) -tmpVecB2[0] * (GameBounds.radius * 3 / 4) >> 16)
                        : (int) ((long) tmpVecB2[0] * (GameBounds.radius * 3 / 4) >> 16));
                tmpVec[1] = ballPaths[currentLevel][i][3][1] + (((tmpVecB2[1] ^ GameBounds.radius * 3 / 4) & 0x8000000) != 0
                        ? -(int) ((long) -tmpVecB2[1] * (GameBounds.radius * 3 / 4) >> 16)
                        : (int) ((long) tmpVecB2[1] * (GameBounds.radius * 3 / 4) >> 16));
            } else {
                tmpVec[0] = ballPaths[currentLevel][i][3][0] + (((tmpVecB2[0] ^ GameBounds.scale) & 0x8000000) != 0
                        ? -(int) ((long) -tmpVecB2[0] * GameBounds.scale >> 16)
                        : (int) ((long) tmpVecB2[0] * GameBounds.scale >> 16));
                tmpVec[1] = ballPaths[currentLevel][i][3][1] + (((tmpVecB2[1] ^ GameBounds.scale) & 0x8000000) != 0
                        ? -(int) ((long) -tmpVecB2[1] * GameBounds.scale >> 16)
                        : (int) ((long) tmpVecB2[1] * GameBounds.scale >> 16));
            }
            tmpVec[0] = pos[0] - tmpVec[0];
            tmpVec[1] = pos[1] - tmpVec[1];
            // Compares squared distances, with no square root needed for ranking. A strict
            // less-than keeps the lowest frame index on ties.
            int dist = Geometry.dot(tmpVec, tmpVec);
            if (dist < minDist) {
                minDist = dist;
                bestFrame = i;
            }
        }
        return bestFrame;
    }
}
