/*
 * Draws wireframe lines with a glow and computes per-face shading levels for a game screen, all in
 * 16.16 fixed-point math. drawEdges projects a polyline through Graphics2D and strokes each
 * segment whose endpoints both lie past the near limit; drawLine feeds it a two-point line at the
 * shared render depth. transformFaces rotates each active player's vector in randomPositions by
 * angles taken from that player's position, and shadeFace turns such a vector into a normal,
 * compares it with the view and light directions and stores encoded style values per index.
 * initSinCosTable builds an 11-point curve from RenderState, and sortByDepth orders an index array
 * by z. The static scratch arrays must be allocated before these methods run, and every call
 * overwrites the intermediate values of the previous one.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.sys.FixedMath;

import unnamed.CanvasState;
import unnamed.Graphics2D;
import unnamed.GraphicsUtil;
import unnamed.Listener;
import unnamed.ScreenSize;
import unnamed.VectorMath;

public final class GameFlowScreen extends GameWorld implements Listener {

    private int lastIndex = -1;

    private static String[] labels;

    private static byte[][] tileData;

    private static boolean paused = false;

    /**
     * shadeFace reads two rows: row 3 is subtracted from each scale vector to get a direction, and
     * row 1 is crossed with that direction to build a basis.
     */
    private static int[][] currentSetup;
    private static int[][] baseVertices;
    /**
     * Two-row polyline scratch filled by drawLine; each row needs three entries because z is
     * written too.
     */
    private static int[][] cameraOffsets;
    /**
     * Eleven points written by initSinCosTable; the z entry of each is always 0.
     */
    private static int[][] overlayLines;
    /**
     * Two slots of projected 16.16 screen coordinates that drawEdges alternates between, so one
     * holds the current vertex and the other the previous one.
     */
    private static int[][] drawPoints;
    /**
     * Depth of the vertex in the matching drawPoints slot, compared against Graphics2D.nearLimit.
     */
    private static int[] pointDepths;
    /**
     * Per-index style outputs of shadeFace: the packStyle value here and the styleExtra value in
     * faceStyleExtra.
     */
    private static int[] faceStyle;
    private static int[] faceStyleExtra;
    /**
     * Per-player vectors rotated in transformFaces and read back as the face orientation in
     * shadeFace.
     */
    private static int[][] randomPositions;
    /**
     * Holds the basis combination computed in shadeFace; its second pass reads entries 2 and 0
     * from here.
     */
    private static int[] tempVec;
    private static int[] normal;
    private static int[] vecA;
    private static int[] vecB;

    /**
     * Per-instance basis scratch for shadeFace: crossX is the direction from the setup point,
     * crossY and crossZ the two vectors built from it.
     */
    private int[] crossX = new int[3];
    private int[] crossY = new int[3];
    private int[] crossZ = new int[3];

    /**
     * Only the x and y entries of viewDir and lightDir are read, so shading uses two-component dot
     * products.
     */
    private static int[] viewDir;
    private static int[] lightDir;
    private static int[] faceNormal;

    /**
     * Segments with either endpoint at or nearer than Graphics2D.nearLimit are skipped, but the
     * polyline carries on from the next vertex, so clipping never breaks the chain.
     */
    private static void drawEdges(Graphics g, int[][] points, int start, int end, int outlineColor, int glowColor) {
        // Reset the clip to the full screen when flagged.
        if (CanvasState.clipDirty) {
            g.setClip(0, 0, ScreenSize.halfWidth << 1, ScreenSize.halfHeight << 1);
            CanvasState.clipDirty = false;
        }
        int curIndex = 0;
        // Clamps end into the range 0 to points.length.
        end = end < 0 ? 0 : (end > points.length) ? points.length : end;
        // For any end of 1 or more this yields 0, so drawing starts from the first point whatever
        // start was passed.
        start = 0 > end - 1 ? end - 1 : 0;
        // curIndex flips between 0 and 1 on each vertex, so the slot written last time becomes the
        // previous point.
        for (int i = start; i < end; i++, curIndex = 1 - curIndex) {
            Graphics2D.project(drawPoints[curIndex], points[i]);
            pointDepths[curIndex] = Graphics2D.projector.depthOf(points[i]);
            // The first vertex has no predecessor, so it is only projected.
            if (i > start
                    && pointDepths[curIndex] > Graphics2D.nearLimit
                    && pointDepths[1 - curIndex] > Graphics2D.nearLimit) {
                // Absolute x and y spans in 16.16 units; only their ratio matters, to choose the
                // glow axis and offset.
                int dxFull = (drawPoints[curIndex][0] - drawPoints[1 - curIndex][0]) < 0 ? -(drawPoints[curIndex][0] - drawPoints[1 - curIndex][0]) : (drawPoints[curIndex][0] - drawPoints[1 - curIndex][0]);
                int dyFull = (drawPoints[curIndex][1] - drawPoints[1 - curIndex][1]) < 0 ? -(drawPoints[curIndex][1] - drawPoints[1 - curIndex][1]) : (drawPoints[curIndex][1] - drawPoints[1 - curIndex][1]);
                // Glow: two extra segments offset across the main direction of the line.
                GraphicsUtil.setColor(g, glowColor);
                // Lines wider than tall get their glow copies shifted left and right, the others
                // up and down; an exactly horizontal line (dy 0) or one with no x span gets no
                // glow.
                if (dxFull > dyFull) {
                    if (dyFull > 0) {
                        // Offset is half the span ratio clamped to 1..2: dx/dy of 5 gives 5>>1 =
                        // 2, dx/dy of 3 gives 1, and dx/dy of 9 gives 4, clamped to 2.
                        int glowOff = ((dxFull / dyFull) >> 1) <= 0 ? 1 : ((dxFull / dyFull) >> 1) > 2 ? 2 : (dxFull / dyFull) >> 1;
                        // Each coordinate goes from 16.16 to whole pixels by dropping the low 16
                        // bits, negating around the shift so negative values also round toward
                        // zero.
                        Graphics2D.drawSegment(g, (drawPoints[curIndex][0] < 0 ? -((-drawPoints[curIndex][0]) >> 16) : drawPoints[curIndex][0] >> 16) - glowOff, (drawPoints[curIndex][1] < 0 ? -((-drawPoints[curIndex][1]) >> 16) : drawPoints[curIndex][1] >> 16), (drawPoints[1 - curIndex][0] < 0 ? -((-drawPoints[1 - curIndex][0]) >> 16) : drawPoints[1 - curIndex][0] >> 16) - glowOff, (drawPoints[1 - curIndex][1] < 0 ? -((-drawPoints[1 - curIndex][1]) >> 16) : drawPoints[1 - curIndex][1] >> 16));
                        Graphics2D.drawSegment(g, (drawPoints[curIndex][0] < 0 ? -((-drawPoints[curIndex][0]) >> 16) : drawPoints[curIndex][0] >> 16) + glowOff, (drawPoints[curIndex][1] < 0 ? -((-drawPoints[curIndex][1]) >> 16) : drawPoints[curIndex][1] >> 16), (drawPoints[1 - curIndex][0] < 0 ? -((-drawPoints[1 - curIndex][0]) >> 16) : drawPoints[1 - curIndex][0] >> 16) + glowOff, (drawPoints[1 - curIndex][1] < 0 ? -((-drawPoints[1 - curIndex][1]) >> 16) : drawPoints[1 - curIndex][1] >> 16));
                    }
                } else if (dxFull > 0) {
                    // When dx equals dy, dy/dx is 1 and 1>>1 is 0, so the offset falls back to 1.
                    int glowOff = ((dyFull / dxFull) >> 1) <= 0 ? 1 : ((dyFull / dxFull) >> 1) > 2 ? 2 : (dyFull / dxFull) >> 1;
                    Graphics2D.drawSegment(g, (drawPoints[curIndex][0] < 0 ? -((-drawPoints[curIndex][0]) >> 16) : drawPoints[curIndex][0] >> 16), (drawPoints[curIndex][1] < 0 ? -((-drawPoints[curIndex][1]) >> 16) : drawPoints[curIndex][1] >> 16) - glowOff, (drawPoints[1 - curIndex][0] < 0 ? -((-drawPoints[1 - curIndex][0]) >> 16) : drawPoints[1 - curIndex][0] >> 16), (drawPoints[1 - curIndex][1] < 0 ? -((-drawPoints[1 - curIndex][1]) >> 16) : drawPoints[1 - curIndex][1] >> 16) - glowOff);
                    Graphics2D.drawSegment(g, (drawPoints[curIndex][0] < 0 ? -((-drawPoints[curIndex][0]) >> 16) : drawPoints[curIndex][0] >> 16), (drawPoints[curIndex][1] < 0 ? -((-drawPoints[curIndex][1]) >> 16) : drawPoints[curIndex][1] >> 16) + glowOff, (drawPoints[1 - curIndex][0] < 0 ? -((-drawPoints[1 - curIndex][0]) >> 16) : drawPoints[1 - curIndex][0] >> 16), (drawPoints[1 - curIndex][1] < 0 ? -((-drawPoints[1 - curIndex][1]) >> 16) : drawPoints[1 - curIndex][1] >> 16) + glowOff);
                }
                // The outline is drawn after the glow so it lies on top of both offset strokes.
                GraphicsUtil.setColor(g, outlineColor);
                Graphics2D.drawSegment(g, (drawPoints[curIndex][0] < 0 ? -((-drawPoints[curIndex][0]) >> 16) : drawPoints[curIndex][0] >> 16), (drawPoints[curIndex][1] < 0 ? -((-drawPoints[curIndex][1]) >> 16) : drawPoints[curIndex][1] >> 16), (drawPoints[1 - curIndex][0] < 0 ? -((-drawPoints[1 - curIndex][0]) >> 16) : drawPoints[1 - curIndex][0] >> 16), (drawPoints[1 - curIndex][1] < 0 ? -((-drawPoints[1 - curIndex][1]) >> 16) : drawPoints[1 - curIndex][1] >> 16));
            }
            // Copies the current vertex into the other slot; after curIndex flips, that slot is
            // overwritten by the next projection and this one keeps the current vertex as the
            // previous point.
            drawPoints[1 - curIndex][0] = drawPoints[curIndex][0];
            drawPoints[1 - curIndex][1] = drawPoints[curIndex][1];
            pointDepths[1 - curIndex] = pointDepths[curIndex];
        }
    }

    /**
     * Only x and y are taken from ptA and ptB; colorA becomes the outline and colorB the glow of
     * the single segment.
     */
    private static void drawLine(Graphics g, int[] ptA, int[] ptB, int colorA, int colorB) {
        cameraOffsets[0][0] = ptA[0];
        cameraOffsets[0][1] = ptA[1];
        cameraOffsets[1][0] = ptB[0];
        cameraOffsets[1][1] = ptB[1];
        // Both ends sit at RenderState.depth, so the line lies in one plane at the current render
        // depth.
        cameraOffsets[0][2] = cameraOffsets[1][2] = RenderState.depth;
        drawEdges(g, cameraOffsets, 0, 2, colorA, colorB);
    }

    /**
     * Each of the 11 points pairs a FixedMath.sin value scaled by RenderState.scale as x with a
     * second sin value at an argument 4194304 further on, scaled and lowered by RenderState.tilt,
     * as y.
     */
    private static void initSinCosTable() {
        overlayLines = new int[11][3];
        int scaleVal = RenderState.scale;
        int negTilt = -RenderState.tilt;
        for (int index = 0; index <= 10; index++) {
            // index is never negative here, so this is simply index in 16.16 form.
            int angle16 = index < 0 ? -(-index << 16) : index << 16;
            // Reduces to index * 838860: index 3 gives 2516580, so the sin argument is 6710884;
            // index 10 gives 8388600, the last step.
            int temp1 = ((angle16 ^ 838860) & 134217728) != 0 ? -(int) (-angle16 * 838860L >> 16) : (int) (angle16 * 838860L >> 16);
            int temp2 = ((angle16 ^ 838860) & 134217728) != 0 ? -(int) (-angle16 * 838860L >> 16) : (int) (angle16 * 838860L >> 16);
            int sinVal = FixedMath.sin(4194304 + temp1);
            int cosVal = FixedMath.sin(4194304 + 4194304 + temp2);
            overlayLines[index][0] = ((sinVal ^ scaleVal) & 134217728) != 0 ? -(int) ((long) -sinVal * scaleVal >> 16) : (int) ((long) sinVal * scaleVal >> 16);
            // The tilt is subtracted from every y, shifting the whole curve by the same amount.
            overlayLines[index][1] = (((cosVal ^ scaleVal) & 134217728) != 0 ? -(int) ((long) -cosVal * scaleVal >> 16) : (int) ((long) cosVal * scaleVal >> 16)) + negTilt;
            overlayLines[index][2] = 0;
        }
    }

    /**
     * Bubble sort of the first playerCount entries of array into descending z order of the
     * referenced points. Example with z values 1, 3, 2 for entries 0, 1, 2: the first pass swaps
     * twice to give 1, 2, 0, and the second pass swaps nothing, leaving z order 3, 2, 1.
     */
    private static void sortByDepth(int[] array, int[][] points) {
        int start = 0;
        int end = GameSession.playerCount - 1;
        while (start < end) {
            int tmpEnd = end;
            int tmpStart = start;
            // A pass with no swaps leaves start at array.length, which ends the loop as long as
            // array has at least playerCount entries.
            start = array.length;
            for (int i = tmpStart; i < tmpEnd; i++) {
                if (points[array[i]][2] < points[array[i + 1]][2]) {
                    int tmp = array[i];
                    array[i] = array[i + 1];
                    array[i + 1] = tmp;
                    // The first swap of a pass sets where the next pass begins: one slot before
                    // it, never below 0.
                    if (i < start) {
                        start = i - 1;
                        start = start < 0 ? 0 : start;
                    } else if (i > end) {
                        end = i + 1;
                    }
                }
            }
        }
    }

    /**
     * Players whose bit in activeMask is clear are left untouched; for the others, position x
     * turns randomPositions[i] about the x axis and position y turns it about an axis
     * perpendicular to vecA and vecB.
     */
    public static void transformFaces(int tick) {
        for (int i = 0; i < GameSession.playerCount; i++) {
            if ((GameSession.activeMask & (1 << i)) != 0) {
                int[] pos = GameSession.positions[i];
                // Values from -15 to 15 fall in a dead zone and cause no rotation on this axis.
                if (pos[0] <= -16 || pos[0] >= 16) {
                    // Example: pos[0] = 100 gives 400 * 3276 >> 16 = 19, so the angle is -19,
                    // which the wrap below makes 16777198.
                    int angle = -((((pos[0] << 2) ^ 3276) & 134217728) != 0 ? -(int) (-(pos[0] << 2) * 3276L >> 16) : (int) ((pos[0] << 2) * 3276L >> 16));
                    // These loops bring the angle into 0..16777216 by steps of 16777217.
                    while (angle < 0) {
                        angle += 16777217;
                    }
                    while (angle > 16777216) {
                        angle -= 16777217;
                    }
                    Graphics2D.rotateX(randomPositions[i], angle);
                }
                if (pos[1] <= -16 || pos[1] >= 16) {
                    // Same as the x case but with a shift of 4: pos[1] = 20 gives 320 * 3276 >> 16
                    // = 15, so the angle is -15.
                    int angle = -((((pos[1] << 4) ^ 3276) & 134217728) != 0 ? -(int) (-(pos[1] << 4) * 3276L >> 16) : (int) ((pos[1] << 4) * 3276L >> 16));
                    while (angle < 0) {
                        angle += 16777217;
                    }
                    while (angle > 16777216) {
                        angle -= 16777217;
                    }
                    VectorMath.transform(vecA, GameSession.orientations[i]);
                    // normal = vecA x vecB
                    normal[0] = (((vecA[1] ^ vecB[2]) & 134217728) != 0 ? -(int) ((long) -vecA[1] * vecB[2] >> 16) : (int) ((long) vecA[1] * vecB[2] >> 16)) - (((vecA[2] ^ vecB[1]) & 134217728) != 0 ? -(int) ((long) -vecA[2] * vecB[1] >> 16) : (int) ((long) vecA[2] * vecB[1] >> 16));
                    normal[1] = (((vecA[2] ^ vecB[0]) & 134217728) != 0 ? -(int) ((long) -vecA[2] * vecB[0] >> 16) : (int) ((long) vecA[2] * vecB[0] >> 16)) - (((vecA[0] ^ vecB[2]) & 134217728) != 0 ? -(int) ((long) -vecA[0] * vecB[2] >> 16) : (int) ((long) vecA[0] * vecB[2] >> 16));
                    normal[2] = (((vecA[0] ^ vecB[1]) & 134217728) != 0 ? -(int) ((long) -vecA[0] * vecB[1] >> 16) : (int) ((long) vecA[0] * vecB[1] >> 16)) - (((vecA[1] ^ vecB[0]) & 134217728) != 0 ? -(int) ((long) -vecA[1] * vecB[0] >> 16) : (int) ((long) vecA[1] * vecB[0] >> 16));
                    Graphics2D.rotateAxis(randomPositions[i], normal, angle);
                }
            }
        }
    }

    /**
     * Builds a basis from the direction between setup row 3 and the scale vector at index,
     * combines it with randomPositions[index] into a normal, and maps view and light agreement to
     * a diffuse level and, when touch input is off, an ambient level.
     */
    private void shadeFace(int index) {
        int diffuse;
        int[] result = tempVec;
        int[] vec = GameSession.scaleVectors[index];
        int[] pos = randomPositions[index];
        // Every a*b term below is a 16.16 fixed-point multiply, done in long and shifted right by
        // 16.
        int dx = vec[0] - currentSetup[3][0];
        int dy = vec[1] - currentSetup[3][1];
        int dz = vec[2] - currentSetup[3][2];
        crossX[1] = dy;
        crossX[2] = dz;
        crossX[0] = dx;
        VectorMath.transform(crossX, crossX);
        // Build a basis around the direction from the setup point: crossY = up x crossX, crossZ = crossX x crossY.
        crossY[0] = (((currentSetup[1][1] ^ crossX[2]) & 134217728) != 0 ? -(int) ((long) -currentSetup[1][1] * crossX[2] >> 16) : (int) ((long) currentSetup[1][1] * crossX[2] >> 16)) - (((currentSetup[1][2] ^ crossX[1]) & 134217728) != 0 ? -(int) ((long) -currentSetup[1][2] * crossX[1] >> 16) : (int) ((long) currentSetup[1][2] * crossX[1] >> 16));
        crossY[1] = (((currentSetup[1][2] ^ crossX[0]) & 134217728) != 0 ? -(int) ((long) -currentSetup[1][2] * crossX[0] >> 16) : (int) ((long) currentSetup[1][2] * crossX[0] >> 16)) - (((currentSetup[1][0] ^ crossX[2]) & 134217728) != 0 ? -(int) ((long) -currentSetup[1][0] * crossX[2] >> 16) : (int) ((long) currentSetup[1][0] * crossX[2] >> 16));
        crossY[2] = (((currentSetup[1][0] ^ crossX[1]) & 134217728) != 0 ? -(int) ((long) -currentSetup[1][0] * crossX[1] >> 16) : (int) ((long) currentSetup[1][0] * crossX[1] >> 16)) - (((currentSetup[1][1] ^ crossX[0]) & 134217728) != 0 ? -(int) ((long) -currentSetup[1][1] * crossX[0] >> 16) : (int) ((long) currentSetup[1][1] * crossX[0] >> 16));
        crossZ[0] = (((crossX[1] ^ crossY[2]) & 134217728) != 0 ? -(int) ((long) -crossX[1] * crossY[2] >> 16) : (int) ((long) crossX[1] * crossY[2] >> 16)) - (((crossX[2] ^ crossY[1]) & 134217728) != 0 ? -(int) ((long) -crossX[2] * crossY[1] >> 16) : (int) ((long) crossX[2] * crossY[1] >> 16));
        crossZ[1] = (((crossX[2] ^ crossY[0]) & 134217728) != 0 ? -(int) ((long) -crossX[2] * crossY[0] >> 16) : (int) ((long) crossX[2] * crossY[0] >> 16)) - (((crossX[0] ^ crossY[2]) & 134217728) != 0 ? -(int) ((long) -crossX[0] * crossY[2] >> 16) : (int) ((long) crossX[0] * crossY[2] >> 16));
        crossZ[2] = (((crossX[0] ^ crossY[1]) & 134217728) != 0 ? -(int) ((long) -crossX[0] * crossY[1] >> 16) : (int) ((long) crossX[0] * crossY[1] >> 16)) - (((crossX[1] ^ crossY[0]) & 134217728) != 0 ? -(int) ((long) -crossX[1] * crossY[0] >> 16) : (int) ((long) crossX[1] * crossY[0] >> 16));
        // Express the face orientation in that basis.
        result[0] = (((pos[0] ^ crossY[0]) & 134217728) != 0 ? -(int) ((long) -pos[0] * crossY[0] >> 16) : (int) ((long) pos[0] * crossY[0] >> 16)) + (((pos[1] ^ crossZ[0]) & 134217728) != 0 ? -(int) ((long) -pos[1] * crossZ[0] >> 16) : (int) ((long) pos[1] * crossZ[0] >> 16)) + (((pos[2] ^ crossX[0]) & 134217728) != 0 ? -(int) ((long) -pos[2] * crossX[0] >> 16) : (int) ((long) pos[2] * crossX[0] >> 16));
        result[1] = (((pos[0] ^ crossY[1]) & 134217728) != 0 ? -(int) ((long) -pos[0] * crossY[1] >> 16) : (int) ((long) pos[0] * crossY[1] >> 16)) + (((pos[1] ^ crossZ[1]) & 134217728) != 0 ? -(int) ((long) -pos[1] * crossZ[1] >> 16) : (int) ((long) pos[1] * crossZ[1] >> 16)) + (((pos[2] ^ crossX[1]) & 134217728) != 0 ? -(int) ((long) -pos[2] * crossX[1] >> 16) : (int) ((long) pos[2] * crossX[1] >> 16));
        result[2] = (((pos[0] ^ crossY[2]) & 134217728) != 0 ? -(int) ((long) -pos[0] * crossY[2] >> 16) : (int) ((long) pos[0] * crossY[2] >> 16)) + (((pos[1] ^ crossZ[2]) & 134217728) != 0 ? -(int) ((long) -pos[1] * crossZ[2] >> 16) : (int) ((long) pos[1] * crossZ[2] >> 16)) + (((pos[2] ^ crossX[2]) & 134217728) != 0 ? -(int) ((long) -pos[2] * crossX[2] >> 16) : (int) ((long) pos[2] * crossX[2] >> 16));
        VectorMath.cross(faceNormal, result);
        // Absolute values make a face pointing away count the same as one pointing toward the view
        // or light.
        int viewDot = (((faceNormal[0] ^ viewDir[0]) & 134217728) != 0 ? -(int) ((long) -faceNormal[0] * viewDir[0] >> 16) : (int) ((long) faceNormal[0] * viewDir[0] >> 16)) + (((faceNormal[1] ^ viewDir[1]) & 134217728) != 0 ? -(int) ((long) -faceNormal[1] * viewDir[1] >> 16) : (int) ((long) faceNormal[1] * viewDir[1] >> 16));
        viewDot = viewDot < 0 ? -viewDot : viewDot;
        int lightDot = (((faceNormal[0] ^ lightDir[0]) & 134217728) != 0 ? -(int) ((long) -faceNormal[0] * lightDir[0] >> 16) : (int) ((long) faceNormal[0] * lightDir[0] >> 16)) + (((faceNormal[1] ^ lightDir[1]) & 134217728) != 0 ? -(int) ((long) -faceNormal[1] * lightDir[1] >> 16) : (int) ((long) faceNormal[1] * lightDir[1] >> 16));
        lightDot = lightDot < 0 ? -lightDot : lightDot;
        // 46341 is about cos(45 degrees) in 16.16 fixed point.
        if (lightDot > 46341) {
            int shifted;
            int temp;
            // For a strongly lit face, diffuse is 4*(1 - viewDot) clamped to 0..3: viewDot 32768
            // (0.5) gives 2 and viewDot 65536 gives 0.
            diffuse = (temp = (shifted = (65536 - viewDot) << 2) < 0 ? -(-shifted >> 16) : shifted >> 16) < 0 ? 0 : temp > 3 ? 3 : temp;
        } else {
            int shifted = viewDot << 2;
            int temp;
            // Otherwise diffuse lands in 4..7: viewDot 32768 gives 4 + 2 = 6, and viewDot 65536
            // gives 8, clamped to 7.
            diffuse = (temp = 4 + (shifted < 0 ? -(-shifted >> 16) : shifted >> 16)) < 4 ? 4 : temp > 7 ? 7 : temp;
        }
        int ambient = 0;
        // With touch input enabled the second pass is skipped and ambient stays 0.
        if (!GameWorld.isTouchEnabled) {
            // tempVec is the same array as result, so this reuses result[2] and result[0] for the
            // second normal.
            faceNormal[0] = tempVec[2];
            faceNormal[1] = tempVec[0];
            VectorMath.cross(faceNormal, faceNormal);
            viewDot = (((faceNormal[0] ^ viewDir[0]) & 134217728) != 0 ? -(int) ((long) -faceNormal[0] * viewDir[0] >> 16) : (int) ((long) faceNormal[0] * viewDir[0] >> 16)) + (((faceNormal[1] ^ viewDir[1]) & 134217728) != 0 ? -(int) ((long) -faceNormal[1] * viewDir[1] >> 16) : (int) ((long) faceNormal[1] * viewDir[1] >> 16));
            viewDot = viewDot < 0 ? -viewDot : viewDot;
            lightDot = (((faceNormal[0] ^ lightDir[0]) & 134217728) != 0 ? -(int) ((long) -faceNormal[0] * lightDir[0] >> 16) : (int) ((long) faceNormal[0] * lightDir[0] >> 16)) + (((faceNormal[1] ^ lightDir[1]) & 134217728) != 0 ? -(int) ((long) -faceNormal[1] * lightDir[1] >> 16) : (int) ((long) faceNormal[1] * lightDir[1] >> 16));
            lightDot = lightDot < 0 ? -lightDot : lightDot;
            if (lightDot > 46341) {
                int scaled = viewDot * 3;
                int temp;
                // Ambient runs 4..6 here: viewDot 65536 gives 4 + 3 = 7, clamped to 6.
                ambient = (temp = 4 + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16)) < 4 ? 4 : temp > 6 ? 6 : temp;
            } else {
                int shifted;
                int temp;
                ambient = (temp = (shifted = (65536 - viewDot) << 2) < 0 ? -(-shifted >> 16) : shifted >> 16) < 0 ? 0 : temp > 3 ? 3 : temp;
            }
        }
        faceStyle[index] = packStyle(ambient, diffuse);
        faceStyleExtra[index] = styleExtra(ambient, diffuse);
    }

    /**
     * When isGameReady is set only diffuse is returned; otherwise the result is 0..15. Levels of 4
     * and above are folded back into 0..3 (diffuse by subtracting 4, ambient as 7 minus it),
     * diffuse goes in the upper two bits. Example: diffuse 6 and ambient 5 give (2 << 2) + 2 = 10.
     */
    private static int packStyle(int ambient, int diffuse) {
        return isGameReady ? diffuse : ((diffuse >= 4 ? diffuse - 4 : diffuse) << 2) + (ambient >= 4 ? 8 - ambient - 1 : ambient);
    }

    /**
     * Flags which levels were folded by packStyle: 6 when both are 4 or more, 5 for diffuse only,
     * 3 for ambient only, else 0. Diffuse 6 and ambient 5 give 6.
     */
    private static int styleExtra(int ambient, int diffuse) {
        return isGameReady ? 0 : (diffuse >= 4 && ambient >= 4) ? 6 : diffuse >= 4 ? 5 : ambient >= 4 ? 3 : 0;
    }

}
