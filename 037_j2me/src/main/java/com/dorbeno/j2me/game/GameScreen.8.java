/*
 * Computes per-ball sprite frames and draws thick projected lines for a pool table, with the maths
 * done in 16.16 fixed point (65536 is 1.0; products are shifted right by 16). updateTransforms
 * turns each active ball's contactVecs entry using its velocities. computeTransform then expresses
 * that vector in a basis built from the ball's position and currentMatrix, and reduces it to two
 * small indices that packFrameIndex and getMirrorFlags store in frameIndex and contactY. drawLine
 * feeds drawPolyline, which projects points through Renderer and draws each visible segment. All
 * of these share the static scratch arrays, so their calls must not interleave.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.render.Rasterizer;
import com.dorbeno.j2me.lib.render.RenderState;
import com.dorbeno.j2me.lib.render.Renderer;
import com.dorbeno.j2me.lib.render.VectorUtil;
import com.dorbeno.j2me.lib.render.Viewport;
import com.dorbeno.j2me.lib.sys.Trig;
import com.dorbeno.j2me.lib.ui.event.EventHandler;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends PoolGame implements EventHandler {


    private int currentIndex = -1;

    /**
     * Not read or written by any method shown here.
     */
    private static byte[][] byteTable;

    /**
     * Row 3 is subtracted from ball positions as a reference point, and row 1 is crossed with the
     * resulting direction in computeTransform.
     */
    private static int[][] currentMatrix;

    private static int[][] constTable;

    /**
     * Scratch rows 0 and 1 are overwritten by every drawLine call to hold its two endpoints.
     */
    private static int[][] ballStates;

    /**
     * Eleven points built by initProjectionTable, each with z set to 0.
     */
    private static int[][] ballMasks;

    /**
     * Two-slot ring of projected x,y for the current and previous polyline points, in 16.16 screen
     * units.
     */
    private static int[][] screenPoints;

    /**
     * Distances from Renderer.plane for the same two slots as screenPoints, compared against
     * Renderer.nearClip.
     */
    private static int[] pocketCounts;

    /**
     * Per-ball frame number written by computeTransform from packFrameIndex.
     */
    private static int[] frameIndex;

    /**
     * Per-ball flag value written by computeTransform from getMirrorFlags.
     */
    private static int[] contactY;

    /**
     * Per-ball vector rotated in place by updateTransforms and read by computeTransform.
     */
    private static int[][] contactVecs;

    /**
     * Output of computeTransform: the per-ball vector re-expressed in the view-based basis, shared
     * by all balls.
     */
    private static int[] railTop;

    private static int[] crossResult;

    private static int[] railNormal;

    private static int[] railOffset;


    /**
     * Instance scratch for the three basis vectors built in computeTransform, reused on every
     * call.
     */
    private int[] aimVec = new int[3];

    private int[] aimOrigin = new int[3];

    private int[] aimDelta = new int[3];

    /**
     * Two reference directions whose 2D dot products with cueVec choose the brightness branch and
     * value.
     */
    private static int[] lightVector;

    private static int[] trigCos;

    private static int[] cueVec;

    /**
     * Projects points[0..count) and connects consecutive points, drawing each segment as a
     * mainColor line over two edgeColor lines offset to either side. The start parameter does not
     * take part in the loop. screenPoints and pocketCounts must each hold at least two slots.
     */
    private static void drawPolyline(Graphics graphics, int[][] points, int start, int count, int mainColor, int edgeColor) {
        // The clip is reset to the full viewport only when another routine has flagged it dirty,
        // so repeated calls skip setClip.
        if (RenderState.clipDirty) {
            graphics.setClip(0, 0, Viewport.halfWidth << 1, Viewport.halfHeight << 1);
            RenderState.clipDirty = false;
        }
        int currIdx = 0;
        // Clamps count into 0..points.length; a negative count draws nothing and an oversized one
        // stops at the array end.
        int end = count < 0 ? 0 : count > points.length ? points.length : count;
        int first;
        // For any nonempty range this starts at index 0; the first point only seeds the ring,
        // since a segment needs a previous point.
        for (int i = first = 0 > end - 1 ? end - 1 : 0; i < end; i++) {
            Renderer.rotateZ(screenPoints[currIdx], points[i]);
            pocketCounts[currIdx] = Renderer.plane.distance(points[i]);
            int prevIdx = 1 - currIdx;

            // A segment is drawn only when both endpoints lie beyond the near clip distance, so a
            // line crossing it is dropped whole rather than cut.
            if (i > first && pocketCounts[currIdx] > Renderer.nearClip && pocketCounts[prevIdx] > Renderer.nearClip) {
                // Absolute screen deltas in 16.16; only their ratio is used, so the units cancel.
                int dx = screenPoints[currIdx][0] - screenPoints[prevIdx][0] < 0
                        ? -(screenPoints[currIdx][0] - screenPoints[prevIdx][0])
                        : screenPoints[currIdx][0] - screenPoints[prevIdx][0];

                int dy = screenPoints[currIdx][1] - screenPoints[prevIdx][1] < 0
                        ? -(screenPoints[currIdx][1] - screenPoints[prevIdx][1])
                        : screenPoints[currIdx][1] - screenPoints[prevIdx][1];

                Rasterizer.setColor(graphics, edgeColor);
                // For a mostly horizontal segment the edge lines are shifted in x; otherwise they
                // are shifted in y. A zero minor delta draws no edge lines.
                if (dx > dy) {
                    if (dy > 0) {
                        // The offset is half the major/minor ratio clamped to 1..2 pixels; e.g.
                        // dx/dy = 3 gives 1, and dx/dy = 6 gives 3, clamped to 2.
                        int ratio = dx / dy >> 1;
                        int offset = ratio <= 0 ? 1 : ratio > 2 ? 2 : ratio;
                        // Converts 16.16 to whole pixels by truncating toward zero: -98304 (-1.5)
                        // becomes -1, where a plain shift would give -2.
                        int y1 = screenPoints[currIdx][1] < 0
                                ? -(-screenPoints[currIdx][1] >> 16)
                                : screenPoints[currIdx][1] >> 16;
                        int y2 = screenPoints[prevIdx][1] < 0
                                ? -(-screenPoints[prevIdx][1] >> 16)
                                : screenPoints[prevIdx][1] >> 16;
                        int x1 = screenPoints[currIdx][0] < 0
                                ? -(-screenPoints[currIdx][0] >> 16)
                                : screenPoints[currIdx][0] >> 16;
                        int x2 = screenPoints[prevIdx][0] < 0
                                ? -(-screenPoints[prevIdx][0] >> 16)
                                : screenPoints[prevIdx][0] >> 16;
                        Renderer.drawClippedLine(graphics, x1 - offset, y1, x2 - offset, y2);
                        Renderer.drawClippedLine(graphics, x1 + offset, y1, x2 + offset, y2);
                    }
                } else if (dx > 0) {
                    int ratio = dy / dx >> 1;
                    int offset = ratio <= 0 ? 1 : ratio > 2 ? 2 : ratio;
                    int x1 = screenPoints[currIdx][0] < 0
                            ? -(-screenPoints[currIdx][0] >> 16)
                            : screenPoints[currIdx][0] >> 16;
                    int y1 = screenPoints[currIdx][1] < 0
                            ? -(-screenPoints[currIdx][1] >> 16)
                            : screenPoints[currIdx][1] >> 16;
                    int x2 = screenPoints[prevIdx][0] < 0
                            ? -(-screenPoints[prevIdx][0] >> 16)
                            : screenPoints[prevIdx][0] >> 16;
                    int y2 = screenPoints[prevIdx][1] < 0
                            ? -(-screenPoints[prevIdx][1] >> 16)
                            : screenPoints[prevIdx][1] >> 16;
                    Renderer.drawClippedLine(graphics, x1, y1 - offset, x2, y2 - offset);
                    Renderer.drawClippedLine(graphics, x1, y1 + offset, x2, y2 + offset);
                }
                // The main color line is drawn last so it lies on top of the two edge lines.
                Rasterizer.setColor(graphics, mainColor);
                int x1 = screenPoints[currIdx][0] < 0
                        ? -(-screenPoints[currIdx][0] >> 16)
                        : screenPoints[currIdx][0] >> 16;
                int y1 = screenPoints[currIdx][1] < 0
                        ? -(-screenPoints[currIdx][1] >> 16)
                        : screenPoints[currIdx][1] >> 16;
                int x2 = screenPoints[prevIdx][0] < 0
                        ? -(-screenPoints[prevIdx][0] >> 16)
                        : screenPoints[prevIdx][0] >> 16;
                int y2 = screenPoints[prevIdx][1] < 0
                        ? -(-screenPoints[prevIdx][1] >> 16)
                        : screenPoints[prevIdx][1] >> 16;
                Renderer.drawClippedLine(graphics, x1, y1, x2, y2);
            }

            // the current point becomes the previous one for the next segment
            screenPoints[prevIdx][0] = screenPoints[currIdx][0];
            screenPoints[prevIdx][1] = screenPoints[currIdx][1];
            pocketCounts[prevIdx] = pocketCounts[currIdx];
            currIdx = prevIdx;
        }
    }

    /**
     * Draws one segment between the x,y of from and to, both raised to FixedConstants.surfaceZ, by
     * staging them in ballStates; any z in the inputs is ignored.
     */
    private static void drawLine(Graphics graphics, int[] from, int[] to, int mainColor, int edgeColor) {
        ballStates[0][0] = from[0];
        ballStates[0][1] = from[1];
        ballStates[1][0] = to[0];
        ballStates[1][1] = to[1];
        ballStates[0][2] = ballStates[1][2] = FixedConstants.surfaceZ;
        drawPolyline(graphics, ballStates, 0, 2, mainColor, edgeColor);
    }

    /**
     * Fills ballMasks with 11 points, for index 0 through 10. Each point scales two Trig.sin
     * values by FixedConstants.radius and shifts y by -FixedConstants.offsetY.
     */
    private static void initProjectionTable() {
        ballMasks = new int[11][3];
        int scale = FixedConstants.radius;
        int yOffset = -FixedConstants.offsetY;
        for (int index = 0; index <= 10; index++) {
            // Converts the integer index to 16.16; index is never negative here, so the first
            // branch is not taken.
            int angle = index < 0 ? -(-index << 16) : index << 16;
            // Scales the fixed-point index by the constant 838860 using the sign-aware fixed
            // multiply; the same expression is recomputed inline for cosValue.
            int negAngle = ((angle ^ 0xccccc) & 0x8000000) != 0 ? -(int) (-angle * 838860L >> 16) : (int) (angle * 838860L >> 16);
            int sinValue = Trig.sin(negAngle + 4194304);
            // Same scaled angle as sinValue, but with the phase offset added twice instead of
            // once.
            int cosValue = Trig.sin((((angle ^ 0xccccc) & 0x8000000) != 0 ? -(int) (-angle * 838860L >> 16) : (int) (angle * 838860L >> 16)) + 4194304 + 4194304);
            // x and y are the two sine values times the radius; z stays 0, so all points lie in
            // one plane.
            ballMasks[index][0] = ((sinValue ^ scale) & 0x8000000) != 0
                    ? -(int) ((long) -sinValue * scale >> 16) : (int) ((long) sinValue * scale >> 16);
            ballMasks[index][1] = (((cosValue ^ scale) & 0x8000000) != 0
                    ? -(int) ((long) -cosValue * scale >> 16) : (int) ((long) cosValue * scale >> 16)) + yOffset;
            ballMasks[index][2] = 0;
        }
    }

    /**
     * Bubble-sorts order[0..BallSet.count-1] so that larger points[...][2] values come first. Each
     * pass restarts one position before its earliest swap. A pass with no swaps sets start to
     * order.length, which ends the loop only if order has at least BallSet.count entries.
     */
    private static void sortByDepth(int[] order, int[][] points) {
        int start = 0;
        int end = BallSet.count - 1;
        while (start < end) {
            int last = end;
            int first = start;
            start = order.length;

            for (int k = first; k < last; k++) {
                if (points[order[k]][2] < points[order[k + 1]][2]) {
                    int swap = order[k];
                    order[k] = order[k + 1];
                    order[k + 1] = swap;
                    // Only the first swap in a pass lowers start, because start begins each pass
                    // at order.length.
                    if (k < start) {
                        start = k - 1;
                        if (start < 0) {
                            start = 0;
                        }
                    } else if (k > end) {
                        end = k + 1;
                    }
                }
            }
        }
    }

    /**
     * For each ball whose bit is set in BallSet.activeMask, turns its contactVecs entry by angles
     * derived from its two velocity components. Components between -15 and 15 are treated as zero
     * and cause no rotation. The frame argument is not used.
     */
    public static void updateTransforms(int frame) {
        for (int ballId = 0; ballId < BallSet.count; ballId++) {
            if ((BallSet.activeMask & 1 << ballId) != 0) {
                int[] velocity = BallSet.velocities[ballId];
                if (velocity[0] <= -16 || velocity[0] >= 16) {
                    // velocity[0] is scaled by 4 and velocity[1] by 16 before the fixed multiply,
                    // so the second component turns the vector four times as fast per unit.
                    int scaled = velocity[0] << 2;
                    int rotationY = -(((scaled ^ 0xccc) & 0x8000000) != 0 ? -(int) (-scaled * 3276L >> 16) : (int) (scaled * 3276L >> 16));

                    // Wraps the negated angle into 0..16777216 by steps of 16777217; e.g. -100
                    // becomes 16777117. The loops handle any magnitude, one step at a time.
                    while (rotationY < 0) {
                        rotationY += 16777217;
                    }
                    while (rotationY > 16777216) {
                        rotationY -= 16777217;
                    }

                    Renderer.rotate(contactVecs[ballId], rotationY);
                }

                if (velocity[1] <= -16 || velocity[1] >= 16) {
                    int scaled = velocity[1] << 4;
                    int rotationY = -(((scaled ^ 0xccc) & 0x8000000) != 0 ? -(int) (-scaled * 3276L >> 16) : (int) (scaled * 3276L >> 16));

                    while (rotationY < 0) {
                        rotationY += 16777217;
                    }
                    while (rotationY > 16777216) {
                        rotationY -= 16777217;
                    }

                    // The rotation axis for the second component is the cross product of the
                    // ball's normalized axis (railNormal) with railOffset. Both railNormal and
                    // crossResult are shared scratch.
                    VectorUtil.normalize(railNormal, BallSet.axes[ballId]);


                    // Component-wise cross product railNormal × railOffset in 16.16, one fixed
                    // multiply per term.
                    crossResult[0] = (((railNormal[1] ^ railOffset[2]) & 0x8000000) != 0
                            ? -(int) ((long) -railNormal[1] * railOffset[2] >> 16)
                            : (int) ((long) railNormal[1] * railOffset[2] >> 16))
                            - (((railNormal[2] ^ railOffset[1]) & 0x8000000) != 0
                            ? -(int) ((long) -railNormal[2] * railOffset[1] >> 16)
                            : (int) ((long) railNormal[2] * railOffset[1] >> 16));


                    crossResult[1] = (((railNormal[2] ^ railOffset[0]) & 0x8000000) != 0
                            ? -(int) ((long) -railNormal[2] * railOffset[0] >> 16)
                            : (int) ((long) railNormal[2] * railOffset[0] >> 16))
                            - (((railNormal[0] ^ railOffset[2]) & 0x8000000) != 0
                            ? -(int) ((long) -railNormal[0] * railOffset[2] >> 16)
                            : (int) ((long) railNormal[0] * railOffset[2] >> 16));


                    crossResult[2] = (((railNormal[0] ^ railOffset[1]) & 0x8000000) != 0
                            ? -(int) ((long) -railNormal[0] * railOffset[1] >> 16)
                            : (int) ((long) railNormal[0] * railOffset[1] >> 16))
                            - (((railNormal[1] ^ railOffset[0]) & 0x8000000) != 0
                            ? -(int) ((long) -railNormal[1] * railOffset[0] >> 16)
                            : (int) ((long) railNormal[1] * railOffset[0] >> 16));
                    // Rotates the contact vector in place about crossResult, after any rotation
                    // from the first component has already been applied.
                    Renderer.rotateAroundAxis(contactVecs[ballId], crossResult, rotationY);
                }
            }
        }
    }





    /**
     * Builds an orthogonal basis from the direction of the ball relative to currentMatrix row 3,
     * re-expresses the ball's contact vector in it, and derives two indices from the result. It
     * writes railTop, cueVec and the aim* scratch vectors, then stores results for ballIndex only.
     */
    private void computeTransform(int ballIndex) {
        int[] out = railTop;
        int[] ballPos = BallSet.positions[ballIndex];
        int[] contact = contactVecs[ballIndex];
        int[] delta = ballPos;
        int[] result = out;
        GameScreen self = this;

        // aimDelta is the ball position minus the reference point in currentMatrix row 3,
        // normalized to a unit direction.
        aimDelta[0] = delta[0] - currentMatrix[3][0];
        self.aimDelta[1] = delta[1] - currentMatrix[3][1];
        self.aimDelta[2] = delta[2] - currentMatrix[3][2];

        VectorUtil.normalize(self.aimDelta, self.aimDelta);
        // aimOrigin = currentMatrix row 1 × aimDelta. It is not normalized, so if row 1 is
        // parallel to aimDelta it is zero, and only the contact[2] term survives below.
        self.aimOrigin[0] = (((currentMatrix[1][1] ^ self.aimDelta[2]) & 0x8000000) != 0
                ? -(int) ((long) -currentMatrix[1][1] * self.aimDelta[2] >> 16)
                : (int) ((long) currentMatrix[1][1] * self.aimDelta[2] >> 16))
                - (((currentMatrix[1][2] ^ self.aimDelta[1]) & 0x8000000) != 0
                ? -(int) ((long) -currentMatrix[1][2] * self.aimDelta[1] >> 16)
                : (int) ((long) currentMatrix[1][2] * self.aimDelta[1] >> 16));
        self.aimOrigin[1] = (((currentMatrix[1][2] ^ self.aimDelta[0]) & 0x8000000) != 0
                ? -(int) ((long) -currentMatrix[1][2] * self.aimDelta[0] >> 16)
                : (int) ((long) currentMatrix[1][2] * self.aimDelta[0] >> 16))
                - (((currentMatrix[1][0] ^ self.aimDelta[2]) & 0x8000000) != 0
                ? -(int) ((long) -currentMatrix[1][0] * self.aimDelta[2] >> 16)
                : (int) ((long) currentMatrix[1][0] * self.aimDelta[2] >> 16));
        self.aimOrigin[2] = (((currentMatrix[1][0] ^ self.aimDelta[1]) & 0x8000000) != 0
                ? -(int) ((long) -currentMatrix[1][0] * self.aimDelta[1] >> 16)
                : (int) ((long) currentMatrix[1][0] * self.aimDelta[1] >> 16))
                - (((currentMatrix[1][1] ^ self.aimDelta[0]) & 0x8000000) != 0
                ? -(int) ((long) -currentMatrix[1][1] * self.aimDelta[0] >> 16)
                : (int) ((long) currentMatrix[1][1] * self.aimDelta[0] >> 16));

        // aimVec = aimDelta × aimOrigin completes the third basis direction, perpendicular to
        // both.
        self.aimVec[0] = (((self.aimDelta[1] ^ self.aimOrigin[2]) & 0x8000000) != 0
                ? -(int) ((long) -self.aimDelta[1] * self.aimOrigin[2] >> 16)
                : (int) ((long) self.aimDelta[1] * self.aimOrigin[2] >> 16))
                - (((self.aimDelta[2] ^ self.aimOrigin[1]) & 0x8000000) != 0
                ? -(int) ((long) -self.aimDelta[2] * self.aimOrigin[1] >> 16)
                : (int) ((long) self.aimDelta[2] * self.aimOrigin[1] >> 16));
        self.aimVec[1] = (((self.aimDelta[2] ^ self.aimOrigin[0]) & 0x8000000) != 0
                ? -(int) ((long) -self.aimDelta[2] * self.aimOrigin[0] >> 16)
                : (int) ((long) self.aimDelta[2] * self.aimOrigin[0] >> 16))
                - (((self.aimDelta[0] ^ self.aimOrigin[2]) & 0x8000000) != 0
                ? -(int) ((long) -self.aimDelta[0] * self.aimOrigin[2] >> 16)
                : (int) ((long) self.aimDelta[0] * self.aimOrigin[2] >> 16));
        self.aimVec[2] = (((self.aimDelta[0] ^ self.aimOrigin[1]) & 0x8000000) != 0
                ? -(int) ((long) -self.aimDelta[0] * self.aimOrigin[1] >> 16)
                : (int) ((long) self.aimDelta[0] * self.aimOrigin[1] >> 16))
                - (((self.aimDelta[1] ^ self.aimOrigin[0]) & 0x8000000) != 0
                ? -(int) ((long) -self.aimDelta[1] * self.aimOrigin[0] >> 16)
                : (int) ((long) self.aimDelta[1] * self.aimOrigin[0] >> 16));

        // Each output component sums the basis vectors weighted by the contact components:
        // contact[0] weights aimOrigin, contact[1] weights aimVec, and contact[2] weights
        // aimDelta.
        result[0] = (((contact[0] ^ self.aimOrigin[0]) & 0x8000000) != 0
                ? -(int) ((long) -contact[0] * self.aimOrigin[0] >> 16)
                : (int) ((long) contact[0] * self.aimOrigin[0] >> 16))
                + (((contact[1] ^ self.aimVec[0]) & 0x8000000) != 0
                ? -(int) ((long) -contact[1] * self.aimVec[0] >> 16)
                : (int) ((long) contact[1] * self.aimVec[0] >> 16))
                + (((contact[2] ^ self.aimDelta[0]) & 0x8000000) != 0
                ? -(int) ((long) -contact[2] * self.aimDelta[0] >> 16)
                : (int) ((long) contact[2] * self.aimDelta[0] >> 16));
        result[1] = (((contact[0] ^ self.aimOrigin[1]) & 0x8000000) != 0
                ? -(int) ((long) -contact[0] * self.aimOrigin[1] >> 16)
                : (int) ((long) contact[0] * self.aimOrigin[1] >> 16))
                + (((contact[1] ^ self.aimVec[1]) & 0x8000000) != 0
                ? -(int) ((long) -contact[1] * self.aimVec[1] >> 16)
                : (int) ((long) contact[1] * self.aimVec[1] >> 16))
                + (((contact[2] ^ self.aimDelta[1]) & 0x8000000) != 0
                ? -(int) ((long) -contact[2] * self.aimDelta[1] >> 16)
                : (int) ((long) contact[2] * self.aimDelta[1] >> 16));
        result[2] = (((contact[0] ^ self.aimOrigin[2]) & 0x8000000) != 0
                ? -(int) ((long) -contact[0] * self.aimOrigin[2] >> 16)
                : (int) ((long) contact[0] * self.aimOrigin[2] >> 16))
                + (((contact[1] ^ self.aimVec[2]) & 0x8000000) != 0
                ? -(int) ((long) -contact[1] * self.aimVec[2] >> 16)
                : (int) ((long) contact[1] * self.aimVec[2] >> 16))
                + (((contact[2] ^ self.aimDelta[2]) & 0x8000000) != 0
                ? -(int) ((long) -contact[2] * self.aimDelta[2] >> 16)
                : (int) ((long) contact[2] * self.aimDelta[2] >> 16));

        int[] railCopy = railTop;
        // Only a normalized 2D copy of railTop is compared with the reference directions, so its
        // length does not affect the result.
        VectorUtil.normalize2D(cueVec, railCopy);

        // pick the sprite frame from the rotated axis, compared against both reference directions
        int lightRaw;
        int lightAbs = (lightRaw = (((cueVec[0] ^ lightVector[0]) & 0x8000000) != 0
                ? -(int) ((long) -cueVec[0] * lightVector[0] >> 16)
                : (int) ((long) cueVec[0] * lightVector[0] >> 16))
                + (((cueVec[1] ^ lightVector[1]) & 0x8000000) != 0
                ? -(int) ((long) -cueVec[1] * lightVector[1] >> 16)
                : (int) ((long) cueVec[1] * lightVector[1] >> 16))) < 0 ? -lightRaw : lightRaw;
        int dotRaw, dotAbs, brightness;
        // When |cueVec·trigCos| exceeds 46341, brightness falls in 0..3; otherwise it falls in
        // 4..7. Both values grow with |cueVec·lightVector| in opposite senses.
        if ((dotAbs = (dotRaw = (((cueVec[0] ^ trigCos[0]) & 0x8000000) != 0
                ? -(int) ((long) -cueVec[0] * trigCos[0] >> 16)
                : (int) ((long) cueVec[0] * trigCos[0] >> 16))
                + (((cueVec[1] ^ trigCos[1]) & 0x8000000) != 0
                ? -(int) ((long) -cueVec[1] * trigCos[1] >> 16)
                : (int) ((long) cueVec[1] * trigCos[1] >> 16))) < 0 ? -dotRaw : dotRaw)
                > 46341) {
            // Subtraction binds tighter than the shift: (65536 - lightAbs) * 4 >> 16. lightAbs 0
            // gives 4, clamped to 3, and lightAbs 65536 gives 0.
            brightness = (dotRaw = 65536 - lightAbs << 2) < 0 ? -(-dotRaw >> 16) : dotRaw >> 16;
            brightness = brightness < 0 ? 0 : brightness > 3 ? 3 : brightness;

        } else {
            // e.g. lightAbs 32768 gives 131072 >> 16 = 2, so brightness is 6.
            dotRaw = lightAbs << 2;
            brightness = 4 + (dotRaw < 0 ? -(-dotRaw >> 16) : dotRaw >> 16);
            brightness = brightness < 4 ? 4 : brightness > 7 ? 7 : brightness;
        }

        int mirrorIndex = 0;
        int secondaryBrightness;
        // The second index is computed only while the menu is closed; otherwise mirrorIndex stays
        // 0.
        if (!PoolGame.menuOpen) {
            int[] railTmp = railTop;
            // Rebuilds cueVec from railTop's z and x components, so this index tests a different
            // projection than brightness did.
            cueVec[0] = railTmp[2];
            cueVec[1] = railTmp[0];
            VectorUtil.normalize2D(cueVec, cueVec);

            int mirrorRaw;
            int mirrorAbs = (mirrorRaw = (((cueVec[0] ^ lightVector[0]) & 0x8000000) != 0
                    ? -(int) ((long) -cueVec[0] * lightVector[0] >> 16)
                    : (int) ((long) cueVec[0] * lightVector[0] >> 16))
                    + (((cueVec[1] ^ lightVector[1]) & 0x8000000) != 0
                    ? -(int) ((long) -cueVec[1] * lightVector[1] >> 16)
                    : (int) ((long) cueVec[1] * lightVector[1] >> 16))) < 0 ? -mirrorRaw : mirrorRaw;
            int mirrorDot;
            int mirrorDirect;
            // The branches are reversed here: above the threshold the result lies in 4..6, and
            // below it in 0..3.
            if ((mirrorDirect = (mirrorDot = (((cueVec[0] ^ trigCos[0]) & 0x8000000) != 0
                    ? -(int) ((long) -cueVec[0] * trigCos[0] >> 16)
                    : (int) ((long) cueVec[0] * trigCos[0] >> 16))
                    + (((cueVec[1] ^ trigCos[1]) & 0x8000000) != 0
                    ? -(int) ((long) -cueVec[1] * trigCos[1] >> 16)
                    : (int) ((long) cueVec[1] * trigCos[1] >> 16))) < 0
                    ? -mirrorDot : mirrorDot)
                    > 46341) {
                // Factor 3 instead of 4 limits the result: mirrorAbs 65536 gives 196608 >> 16 = 3,
                // so 7, clamped to 6.
                mirrorDot = mirrorAbs * 3;
                secondaryBrightness = 4 + (mirrorDot < 0 ? -(-mirrorDot >> 16) : mirrorDot >> 16);
                secondaryBrightness = secondaryBrightness < 4 ? 4 : secondaryBrightness > 6 ? 6 : secondaryBrightness;
            } else {
                secondaryBrightness = (mirrorDot = 65536 - mirrorAbs << 2) < 0 ? -(-mirrorDot >> 16) : mirrorDot >> 16;
                secondaryBrightness = secondaryBrightness < 0 ? 0 : secondaryBrightness > 3 ? 3 : secondaryBrightness;
            }
            mirrorIndex = secondaryBrightness;
        }

        // Both results are stored per ball, but the scratch vectors are overwritten on the next
        // ball's call.
        frameIndex[ballIndex] = packFrameIndex(mirrorIndex, brightness);
        contactY[ballIndex] = getMirrorFlags(mirrorIndex, brightness);
    }

    /**
     * Folds both indices into one number of frame*4 + i, giving values 0..15 for brightness 0..7
     * and mirrorIndex 0..6. When helpOpen is set, it returns brightness unchanged.
     */
    private static int packFrameIndex(int mirrorIndex, int brightness) {
        if (PoolGame.helpOpen) {
            return brightness;
        }

        int mirrored = mirrorIndex;
        int frame;
        // Brightness 4..7 maps onto the same 0..3 frames as 0..3; getMirrorFlags records which
        // half it came from.
        if (brightness >= 4) {
            frame = brightness - 4;
        } else {
            frame = brightness;
        }

        int i = mirrored;
        // Mirror indices 4, 5 and 6 fold to 3, 2 and 1 (7 - m); e.g. brightness 6 with mirror 5
        // gives frame 2, i 2, and 2*4 + 2 = 10.
        if (mirrored >= 4) {
            i = 8 - mirrored + (-1);
        }

        return ((frame << 2) + i);
    }

    /**
     * Returns the flag value paired with packFrameIndex's folding: 6 when both inputs were folded,
     * 5 for brightness only, 3 for mirror only, and 0 when neither was folded or helpOpen is set.
     */
    private static int getMirrorFlags(int mirrorIndex, int brightness) {
        if (PoolGame.helpOpen) {
            return 0;
        }

        if (brightness >= 4 && mirrorIndex >= 4) {
            return 6;
        }
        if (brightness >= 4) {
            return 5;
        }
        if (mirrorIndex >= 4) {
            return 3;
        }
        return 0;
    }

}
