/*
 * Computes an aiming guide for ball 0 and draws it with a small 3D model attached to the view.
 * updatePath runs trial moves through BattleState inside a beginFrame/endFrame pair. It records up
 * to three points on ball 0's route and up to three on the first other ball it reaches, then moves
 * those balls back. drawTrail reads those points, focusIndex2 and cameraPos from static fields, so
 * it shows the result of the latest updatePath call. drawTrail, drawZigzag, drawDot and
 * drawPolyline all project into the shared cameraMatrix rows, so a projected point is only valid
 * until the next projection.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all instances and the static helpers share one set of path points,
 * scratch vectors and projection buffers.
 */
public class GameScreen extends com.dorbeno.j2me.lib.gui.layout.Layout implements com.dorbeno.j2me.lib.gui.control.ControlListener {

    /**
     * Trial moves and per-frame state go through this instance, while positions, previousPositions
     * and other shared data are read through BattleState's static fields.
     */
    public static BattleState battle;
    public static boolean paused = false;
    /**
     * updatePath shifts this left by 8 before passing it to FixedMath.sin, so a change of 1 here
     * moves the sine input by 256.
     */
    public static int angle = 64;
    public static int cueX = 0;
    public static int cueY = 0;
    /**
     * Passed to battle.setView, and drawTrail adds zoom*12 to the model distance; with 32768 that
     * adds 393216.
     */
    public static int zoom = 32768;
    private static com.dorbeno.j2me.lib.gfx.Sprite[] sprites = new com.dorbeno.j2me.lib.gfx.Sprite[8];
    private static com.dorbeno.j2me.lib.gfx.Sprite buttonSprite;
    /**
     * drawTrail uses rows 0 and 1 as scratch for the two end points of the model axis.
     */
    public static int[][] boardCells;
    public static com.dorbeno.j2me.lib.gui.control.Button menuButton;
    public static com.dorbeno.j2me.lib.gui.control.Button pushButton;
    public static int moveLimit;
    public static int tickCounter;
    public static int screenHeight;
    public static int mode;
    public static int elapsed;
    public static int cameraPadY;
    /**
     * Together with tickCounter, this picks the frameData entry whose element 2 drawTrail uses as
     * the rotation for screenRot.
     */
    public static int currentSheet;
    public static int[][][][] frameData;
    /**
     * Where ball 0 stands after the first trial move; the guide's first segment ends here.
     */
    public static int[] headPoint;
    /**
     * End of ball 0's first guide leg: either clipped to maxLengths or taken from the trial move.
     */
    public static int[] midPoint;
    /**
     * End of ball 0's second leg; equal to midPoint when the first leg was clipped, which
     * drawTrail uses to skip the bounce circle.
     */
    public static int[] tailPoint;
    /**
     * Starting position of the ball that ball 0 reaches; updatePath moves that ball back here when
     * it is done.
     */
    public static int[] anchorPoint;
    /**
     * End of the reached ball's first leg, found the same way as midPoint but with limitB.
     */
    public static int[] leftPoint;
    /**
     * End of the reached ball's second leg; equal to leftPoint when no second leg is drawn.
     */
    public static int[] rightPoint;
    /**
     * Ball 0's position before the trial moves, restored by updatePath at the end.
     */
    private static int[] moveBuffer;
    /**
     * Ball 0's previous position before the trial moves, restored together with moveBuffer.
     */
    private static int[] savedB;
    /**
     * Ball index found by the last updatePath; drawTrail draws the second guide only when it is
     * above 0.
     */
    private static int focusIndex2;
    /**
     * Set to true by updatePath whenever key 15 is not held.
     */
    public static boolean dragActive;
    /**
     * First-leg length cap for ball 0, indexed by side; halved when BattleState.halfSpeed is set.
     */
    public static final int[] maxLengths;
    /**
     * Base for the reached ball's leg length: limitB = seedTableB[side] minus the distance between
     * the two balls' starting points, clamped to thicknessMin and thicknessMax.
     */
    public static final int[] seedTableB;
    private static final int[] thicknessMin;
    private static final int[] thicknessMax;
    private static boolean needsSync;
    private static int[] tmpLine;
    private static int[] tmpLineAlt;
    /**
     * Aim direction built from angle; it is passed to battle.setCamera and setView, and drawTrail
     * negates it into screenPos.
     */
    public static int[] cameraPos;
    /**
     * Negated cameraPos with z = 0, used as the direction the model is laid along.
     */
    private static int[] screenPos;
    /**
     * screenPos rotated by the current frame's angle, used as the sideways direction for the
     * model's widths.
     */
    private static int[] screenRot;
    /**
     * Four points along the model axis, at base, base+2752512, base+3866624 and base+3932160 from
     * BattleState.rotationMatrix along screenPos, in index order 0, 3 being the ends.
     */
    private static int[][] vertexsA;
    /**
     * Points 0/1 and 2/3 sit on either side of axis points 0 and 1 (width legScale[0] and
     * legScale[1]); point 4 is axis point 2.
     */
    private static int[][] quadA;
    private static final short[] faceIndexA;
    private static final short[] faceIndexB;
    private static final short[] faceIndexC;
    /**
     * Points 0/1 straddle axis point 3 and 2/3 straddle axis point 2; points 4 to 6 copy quadA
     * points 4, 2 and 3 so the two shapes share those corners.
     */
    private static int[][] quadB;
    private static final short[] faceIndexD;
    private static final short[] faceIndexE;
    /**
     * Widths along screenRot, one per axis point of vertexsA; each is added once and subtracted
     * once to give a pair of corners.
     */
    private static final int[] legScale;
    private static int[] cameraTarget;
    private static int[] tmpPointB;
    private static int[][] segmentPair;
    /**
     * Two rows of projected coordinates written in turn, so one row holds the current point and
     * the other the previous one.
     */
    private static int[][] cameraMatrix;
    /**
     * Depth of the point in each cameraMatrix row, checked against Renderer3D.nearPlane before
     * drawing a segment.
     */
    private static int[] visible;

// Traces the guide path of ball 0 and of the first ball it reaches, then restores the saved state.
public static final void updatePath(){
    // Builds the aim direction from angle: the first part is the negated sine, the second the sine
    // at a fixed phase offset.
    cameraPos[0] = -com.dorbeno.j2me.lib.sys.FixedMath.sin((angle << 8));
    cameraPos[1] =  com.dorbeno.j2me.lib.sys.FixedMath.sin((angle << 8) + 4194304);
    int nextIndex = 0;
    // Ball 0's position and previous position are saved because the trial moves below change them.
    moveBuffer[0] = BattleState.positions[0][0];
    moveBuffer[1] = BattleState.positions[0][1];
    savedB[0] = BattleState.previousPositions[0][0];
    savedB[1] = BattleState.previousPositions[0][1];
    battle.setCamera(cameraPos);
    if (BattleState.halfSpeed) {
        needsSync = true;
    }

    // Every findTarget call below happens between this and the endFrame call at the end.
    battle.beginFrame();
    // While key 15 is held, skipMove is true and the else branch collapses all guide points to
    // single positions.
    boolean skipMove = com.dorbeno.j2me.lib.gui.layout.Layout.isKeyDown(15);
    if (!skipMove) {
        dragActive = true;
    }
    battle.setView(cameraPos, zoom, cueX, cueY);
    // The result is kept in nextIndex; later code treats -1 as no ball reached and any value above
    // 0 as the ball to trace.
    nextIndex = battle.findTarget(0, skipMove);
    headPoint[0] = BattleState.positions[0][0];
    headPoint[1] = BattleState.positions[0][1];
    if (!skipMove) {
        // side picks the entry in maxLengths, seedTableB, thicknessMin and thicknessMax; level 2
        // or menu state 2 always use entry 0.
        int side = BattleState.phase;
        if (BattleState.level == 2 || GameMenu.menuState == 2) {
            side = 0;
        }

        int limit = maxLengths[side];
        // For example, a limit of 100 becomes 50.
        if (BattleState.halfSpeed) {
            limit >>= 1;
        }

        int candidate;
        // -3 means the trace is not finished yet
        for (; (candidate = battle.findTarget(0, false)) == -3; ) {
            ;
        }

        com.dorbeno.j2me.lib.sys.VectorMath.subtract(midPoint, BattleState.positions[0], headPoint);
        int dist;

        // A first leg longer than limit is cut to limit along its direction and clamped by
        // GameConstants.clampLength; tailPoint then equals midPoint, so no second leg is shown.
        if ((dist = com.dorbeno.j2me.lib.sys.VectorMath.length(midPoint)) > limit) {
            com.dorbeno.j2me.lib.sys.VectorMath.normalize(midPoint, midPoint);
            com.dorbeno.j2me.lib.sys.VectorMath.addScaled(midPoint, headPoint, midPoint, limit);
            GameConstants.clampLength(midPoint);
            tailPoint[0] = midPoint[0];
            tailPoint[1] = midPoint[1];
        } else {
            // If the first call reached no ball but this one did, the guide follows the ball found
            // now.
            if (candidate != -1 && nextIndex == -1) {
                nextIndex = candidate;
            }

            midPoint[0] = BattleState.positions[0][0];
            midPoint[1] = BattleState.positions[0][1];

            int pollA;
            // A second trial move from midPoint gives the second leg.
            for (; (pollA = battle.findTarget(0, true)) == -3; ) {
                ;
            }

            com.dorbeno.j2me.lib.sys.VectorMath.subtract(tailPoint, BattleState.positions[0], midPoint);

            int midA;
            // With limit 100, a second leg of 40 (below 50) keeps ball 0's actual end point, while
            // one of 70 is set to length 100 from midPoint and clamped.
            if ((midA = com.dorbeno.j2me.lib.sys.VectorMath.length(tailPoint)) < limit / 2) {
                tailPoint[0] = BattleState.positions[0][0];
                tailPoint[1] = BattleState.positions[0][1];
            } else {
                com.dorbeno.j2me.lib.sys.VectorMath.normalize(tailPoint, tailPoint);
                com.dorbeno.j2me.lib.sys.VectorMath.addScaled(tailPoint, midPoint, tailPoint, limit);
                GameConstants.clampLength(tailPoint);
            }
        }

        if (nextIndex > 0) {
            anchorPoint[0] = BattleState.positions[nextIndex][0];
            anchorPoint[1] = BattleState.positions[nextIndex][1];
            // Distance between ball 0's saved start and the reached ball, used to shorten the
            // reached ball's guide.
            int dot = com.dorbeno.j2me.lib.sys.VectorMath.distance(moveBuffer, anchorPoint);

            int rest;
            // For example, seedTableB 200 and distance 150 give 50; distance 190 gives 10, raised
            // to thicknessMin if that is higher.
            int limitB = com.dorbeno.j2me.lib.sys.FixedMath.clamp(rest = seedTableB[side] - dot, thicknessMin[side], thicknessMax[side]);
            if (BattleState.halfSpeed) {
                limitB >>= 1;
            }

            int pollB;
            for (; (pollB = battle.findTarget(nextIndex, false)) == -3; ) {
                ;
            }

            com.dorbeno.j2me.lib.sys.VectorMath.subtract(leftPoint, BattleState.positions[nextIndex], anchorPoint);
            int distB;
            // Same clip-or-continue choice as for ball 0, using limitB instead of limit.
            if ((distB = com.dorbeno.j2me.lib.sys.VectorMath.length(leftPoint)) > limitB) {
                com.dorbeno.j2me.lib.sys.VectorMath.normalize(leftPoint, leftPoint);
                com.dorbeno.j2me.lib.sys.VectorMath.addScaled(leftPoint, anchorPoint, leftPoint, limitB);
                GameConstants.clampLength(leftPoint);
                rightPoint[0] = leftPoint[0];
                rightPoint[1] = leftPoint[1];
            } else {
                leftPoint[0] = BattleState.positions[nextIndex][0];
                leftPoint[1] = BattleState.positions[nextIndex][1];

                int pollC;
                for (; (pollC = battle.findTarget(nextIndex, true)) == -3; ) {
                    ;
                }

                com.dorbeno.j2me.lib.sys.VectorMath.subtract(rightPoint, BattleState.positions[nextIndex], leftPoint);

                int midB;
                if ((midB = com.dorbeno.j2me.lib.sys.VectorMath.length(rightPoint)) < limitB / 2) {
                    rightPoint[0] = BattleState.positions[nextIndex][0];
                    rightPoint[1] = BattleState.positions[nextIndex][1];
                } else {
                    com.dorbeno.j2me.lib.sys.VectorMath.normalize(rightPoint, rightPoint);
                    com.dorbeno.j2me.lib.sys.VectorMath.addScaled(rightPoint, leftPoint, rightPoint, limitB);
                    GameConstants.clampLength(rightPoint);
                }
            }

            // The reached ball goes back to where it started, so the trial moves leave its
            // position unchanged.
            BattleState.positions[nextIndex][0] = anchorPoint[0];
            BattleState.positions[nextIndex][1] = anchorPoint[1];
        }
    } else {
        // With key 15 held, each guide point sits on a ball, so drawTrail finds tailPoint equal to
        // midPoint and rightPoint equal to leftPoint and skips the circles.
        if (nextIndex > 0) {
            anchorPoint[0] = BattleState.positions[nextIndex][0];
            anchorPoint[1] = BattleState.positions[nextIndex][1];
            leftPoint[0] = BattleState.positions[nextIndex][0];
            leftPoint[1] = BattleState.positions[nextIndex][1];
            rightPoint[0] = BattleState.positions[nextIndex][0];
            rightPoint[1] = BattleState.positions[nextIndex][1];
        }

        midPoint[0] = headPoint[0];
        midPoint[1] = headPoint[1];
        tailPoint[0] = headPoint[0];
        tailPoint[1] = headPoint[1];
    }

    // Closes the frame opened by beginFrame before the saved values are written back.
    battle.endFrame();
    BattleState.positions[0][0] = moveBuffer[0];
    BattleState.positions[0][1] = moveBuffer[1];
    BattleState.previousPositions[0][0] = savedB[0];
    BattleState.previousPositions[0][1] = savedB[1];
    // drawTrail reads this to decide whether to draw the reached ball's guide and which colours to
    // use.
    focusIndex2 = nextIndex;
}

/**
 * Colour for ball index i; indices 0 to 6 have their own value and any other index, negative
 * included, gets the default.
 */
public final int getPathColor(int i) {
    switch (i) {
        case 0:
            return 14939352;
        case 1:
            return 16772669;
        case 2:
            return 4325185;
        case 3:
            return 8272128;
        case 4:
            return 17630;
        case 5:
            return 16751268;
        case 6:
            return 789516;
        default:
            return 14811136;
    }
}

/**
 * Outline colour matching getPathColor; index 0 changes when BattleState.level is 1.
 */
public final int getLineColor(int i) {
    switch (i) {
        case 0:
            if (BattleState.level == 1) {
                return 14483441;
            }
            return 9881722;
        case 1:
            return 8364077;
        case 2:
            return 2978575;
        case 3:
            return 6576655;
        case 4:
            return 1399423;
        case 5:
            return 8360252;
        case 6:
            return 3232534;
        default:
            return 8346122;
    }
}

/**
 * Places the model along the aim direction and draws the guide lines, and the model on top of
 * them, in stages 0 to 5 and 7.
 */
public final void drawTrail(Graphics g) {
    if (battle.stage > 7) return;
    if (battle.stage == 6) return;
    screenPos[0] = -cameraPos[0];
    screenPos[1] = -cameraPos[1];
    screenPos[2] = 0;
    // Each frame, screenRot is rebuilt from the current frame's angle.
    com.dorbeno.j2me.lib.sys.VectorMath.rotate(screenRot, screenPos, frameData[currentSheet][tickCounter][2]);
    // Distance of the model from rotationMatrix along screenPos, before any stage 5 or 7 animation
    // changes it.
    int base = 786432 + zoom * 12 + GameConstants.unit;
    boolean drawPerspective = true;

    // Stages 5 and 7 run three phases, each lasting period ticks; with period 10, ticks 0 to 9
    // move the model, 10 to 19 hold base at 0, 20 to 29 move it again, and from 30 on nothing is
    // drawn.
    if (battle.stage == 5 || battle.stage == 7) {
        int startPhase = 0;
        int period = battle.animationLength();
        if (battle.animationTick < period) {
            int clamped;
            int wave;
            // Tick progress as a fraction of period, clamped to the period, then scaled by a fixed
            // factor before the sine.
            int eased = com.dorbeno.j2me.lib.sys.FixedMath.mul(wave = com.dorbeno.j2me.lib.sys.FixedMath.div(clamped = com.dorbeno.j2me.lib.sys.FixedMath.clamp(battle.animationTick, 0, period), period), 8388608);
            int scaled = 65536 - com.dorbeno.j2me.lib.sys.FixedMath.sin(eased);
            if (eased > 4194304) {
                // Past the midpoint of eased, the pull-back is doubled.
                scaled *= 2;
            }

            base += com.dorbeno.j2me.lib.sys.FixedMath.mul(65536 - scaled, base);
        } else if (battle.animationTick < period * 2) {
            // Sets base to 0 for the middle phase.
            base -= base;
        } else if (battle.animationTick < period * 3) {
            int clamped;
            int wave;
            int eased;
            // Replaces base with the sine of the progress times a fixed factor, since base minus
            // base cancels.
            base += com.dorbeno.j2me.lib.sys.FixedMath.mul(com.dorbeno.j2me.lib.sys.FixedMath.sin(eased = com.dorbeno.j2me.lib.sys.FixedMath.mul(wave = com.dorbeno.j2me.lib.sys.FixedMath.div(clamped = com.dorbeno.j2me.lib.sys.FixedMath.clamp(battle.animationTick - period * 2, 0, period), period), 4194304)), 6291456) - base;
        } else {
            drawPerspective = false;
        }
    }

    if (drawPerspective) {
        com.dorbeno.j2me.lib.sys.VectorMath.addScaled3D(boardCells[0], BattleState.rotationMatrix, screenPos, base);
        com.dorbeno.j2me.lib.sys.VectorMath.addScaled3D(boardCells[1], BattleState.rotationMatrix, screenPos, base + 3932160);
        vertexsA[0][0] = boardCells[0][0];
        vertexsA[0][1] = boardCells[0][1];
        vertexsA[0][2] = boardCells[0][2];
        vertexsA[3][0] = boardCells[1][0];
        vertexsA[3][1] = boardCells[1][1];
        vertexsA[3][2] = boardCells[1][2];
        com.dorbeno.j2me.lib.sys.VectorMath.addScaled3D(vertexsA[1], BattleState.rotationMatrix, screenPos, base + 2752512);
        com.dorbeno.j2me.lib.sys.VectorMath.addScaled3D(vertexsA[2], BattleState.rotationMatrix, screenPos, base + 3866624);
        com.dorbeno.j2me.lib.sys.VectorMath.addScaled3D(quadA[0], vertexsA[0], screenRot, legScale[0]);
        com.dorbeno.j2me.lib.sys.VectorMath.addScaled3D(quadA[1], vertexsA[0], screenRot, -legScale[0]);
        com.dorbeno.j2me.lib.sys.VectorMath.addScaled3D(quadA[2], vertexsA[1], screenRot, -legScale[1]);
        com.dorbeno.j2me.lib.sys.VectorMath.addScaled3D(quadA[3], vertexsA[1], screenRot, legScale[1]);
        quadA[4][0] = vertexsA[2][0];
        quadA[4][1] = vertexsA[2][1];
        quadA[4][2] = vertexsA[2][2];
        com.dorbeno.j2me.lib.sys.VectorMath.addScaled3D(quadB[0], vertexsA[3], screenRot, legScale[3]);
        com.dorbeno.j2me.lib.sys.VectorMath.addScaled3D(quadB[1], vertexsA[3], screenRot, -legScale[3]);
        com.dorbeno.j2me.lib.sys.VectorMath.addScaled3D(quadB[2], vertexsA[2], screenRot, -legScale[2]);
        com.dorbeno.j2me.lib.sys.VectorMath.addScaled3D(quadB[3], vertexsA[2], screenRot, legScale[2]);
        quadB[4][0] = quadA[4][0];
        quadB[4][1] = quadA[4][1];
        quadB[4][2] = quadA[4][2];
        quadB[5][0] = quadA[2][0];
        quadB[5][1] = quadA[2][1];
        quadB[5][2] = quadA[2][2];
        quadB[6][0] = quadA[3][0];
        quadB[6][1] = quadA[3][1];
        quadB[6][2] = quadA[3][2];
        // Resets the clip to the full screen, twice centerX by twice centerY, only when
        // Sprite.clipDirty is set, then clears the flag so later draws skip this.
        if (com.dorbeno.j2me.lib.gfx.Sprite.clipDirty) {
            g.setClip(0, 0, com.dorbeno.j2me.lib.gfx.ScreenInfo.centerX * 2, com.dorbeno.j2me.lib.gfx.ScreenInfo.centerY * 2);
            com.dorbeno.j2me.lib.gfx.Sprite.clipDirty = false;
        }

        int pathColor;
        int lineColor;
        // The guide lines are drawn only in stages 2 to 4; the model below is drawn in every stage
        // that reaches here.
        if (battle.stage >= 2 && battle.stage < 5) {
            pathColor = getPathColor(0);
            lineColor = getLineColor(0);
            // The line starts offset from ball 0 by screenPos times -2*unit rather than at its
            // centre.
            com.dorbeno.j2me.lib.sys.VectorMath.addScaled(tmpLine, BattleState.positions[0], screenPos, -GameConstants.unit * 2);
            drawSegment(g, tmpLine, headPoint, pathColor, lineColor);
            drawZigzag(g, headPoint[0], headPoint[1], GameConstants.unit, GameConstants.unit, pathColor);
            // Both branches draw the first leg; only a real second leg adds the bounce circle and
            // the midPoint-to-tailPoint segment.
            if (tailPoint[0] == midPoint[0] && tailPoint[1] == midPoint[1]) {
                drawSegment(g, headPoint, midPoint, pathColor, lineColor);
            } else {
                drawSegment(g, headPoint, midPoint, pathColor, lineColor);
                drawZigzag(g, midPoint[0], midPoint[1], GameConstants.unit, GameConstants.unit, pathColor);
                drawSegment(g, midPoint, tailPoint, pathColor, lineColor);
            }

            if (focusIndex2 > 0) {
                int targetPathColor = getPathColor(focusIndex2);
                int targetLineColor = getLineColor(focusIndex2);
                // The reached ball's line starts 2*unit from its start point, toward leftPoint.
                com.dorbeno.j2me.lib.sys.VectorMath.subtract(tmpLineAlt, leftPoint, anchorPoint);
                com.dorbeno.j2me.lib.sys.VectorMath.normalize(tmpLineAlt, tmpLineAlt);
                com.dorbeno.j2me.lib.sys.VectorMath.addScaled(tmpLine, anchorPoint, tmpLineAlt, GameConstants.unit * 2);
                drawSegment(g, tmpLine, leftPoint, targetPathColor, targetLineColor);
                if (rightPoint[0] != leftPoint[0] || rightPoint[1] != leftPoint[1]) {
                    drawZigzag(g, leftPoint[0], leftPoint[1], GameConstants.unit, GameConstants.unit, targetPathColor);
                    drawSegment(g, leftPoint, rightPoint, targetPathColor, targetLineColor);
                }
            }
        }

        // Drawn after the guide, so the model covers the guide lines; each face or edge set also
        // covers those drawn before it.
        com.dorbeno.j2me.lib.gfx.GraphicsUtil.setColor(g, 10454635);
        com.dorbeno.j2me.lib.gfx.Renderer3D.drawFaces(g, quadA, faceIndexB);
        com.dorbeno.j2me.lib.gfx.GraphicsUtil.setColor(g, 7822915);
        com.dorbeno.j2me.lib.gfx.Renderer3D.drawFaces(g, quadB, faceIndexE);
        com.dorbeno.j2me.lib.gfx.GraphicsUtil.setColor(g, 13744285);
        com.dorbeno.j2me.lib.gfx.Renderer3D.drawEdges(g, quadA, faceIndexA);
        com.dorbeno.j2me.lib.gfx.GraphicsUtil.setColor(g, 3092271);
        com.dorbeno.j2me.lib.gfx.Renderer3D.drawFaces(g, quadA, faceIndexC);
        com.dorbeno.j2me.lib.gfx.GraphicsUtil.setColor(g, 5253892);
        com.dorbeno.j2me.lib.gfx.Renderer3D.drawEdges(g, quadB, faceIndexD);
    }
}

// Draws a 16-segment circle of the given radius at height z around (x, y).
public final void drawZigzag(Graphics g, int x, int y, int height, int radius, int color)
   {
    // Same full-screen clip reset as in drawTrail.
    if (com.dorbeno.j2me.lib.gfx.Sprite.clipDirty) {
        g.setClip(0, 0, com.dorbeno.j2me.lib.gfx.ScreenInfo.centerX * 2, com.dorbeno.j2me.lib.gfx.ScreenInfo.centerY * 2);
        com.dorbeno.j2me.lib.gfx.Sprite.clipDirty = false;
    }
    com.dorbeno.j2me.lib.gfx.GraphicsUtil.setColor(g, color);
    int pair = 0;

    // 17 points give 16 segments, the last point being step 16.
    for (int step = 0; step < 17; ++step) {
        // step is never negative, so the sign test always takes the plain shift and the sine input
        // is step*1048576, e.g. 2097152 for step 2.
        int sx = com.dorbeno.j2me.lib.sys.FixedMath.sin((step < 0 ? -(-step << 16) : (step << 16)) * 16);
        int sy = com.dorbeno.j2me.lib.sys.FixedMath.sin(((step < 0 ? -(-step << 16) : (step << 16)) * 16) + 4194304);
        cameraTarget[0] = x + com.dorbeno.j2me.lib.sys.FixedMath.mul(sx, radius);
        cameraTarget[1] = y + com.dorbeno.j2me.lib.sys.FixedMath.mul(sy, radius);
        cameraTarget[2] = height;
        com.dorbeno.j2me.lib.gfx.Renderer3D.project(cameraMatrix[pair], cameraTarget);
        // The first point has no predecessor, so drawing starts at step 1, from the new point back
        // to the one in the other row.
        if (step > 0) {
            // The sign tests drop the low 16 bits rounding toward zero: -98304 gives -1, where a
            // plain shift would give -2.
            g.drawLine(cameraMatrix[pair][0] < 0 ? -(-cameraMatrix[pair][0] >> 16) : cameraMatrix[pair][0] >> 16, cameraMatrix[pair][1] < 0 ? -(-cameraMatrix[pair][1] >> 16) : cameraMatrix[pair][1] >> 16, cameraMatrix[1 - pair][0] < 0 ? -(-cameraMatrix[1 - pair][0] >> 16) : cameraMatrix[1 - pair][0] >> 16, cameraMatrix[1 - pair][1] < 0 ? -(-cameraMatrix[1 - pair][1] >> 16) : cameraMatrix[1 - pair][1] >> 16);
        }

        pair = 1 - pair;
    }

}

/**
 * Projects the ground point (x, y, 0) and draws a marker in ball 0's outline colour, then a single
 * pixel in its path colour on top.
 */
public final void drawDot(Graphics g, int x, int y) {
    if (com.dorbeno.j2me.lib.gfx.Sprite.clipDirty) {
        g.setClip(0, 0, com.dorbeno.j2me.lib.gfx.ScreenInfo.centerX * 2, com.dorbeno.j2me.lib.gfx.ScreenInfo.centerY * 2);
        com.dorbeno.j2me.lib.gfx.Sprite.clipDirty = false;
    }

    tmpPointB[0] = x;
    tmpPointB[1] = y;
    tmpPointB[2] = 0;
    com.dorbeno.j2me.lib.gfx.Renderer3D.project(cameraMatrix[0], tmpPointB);
    int px = cameraMatrix[0][0] < 0 ? -(-cameraMatrix[0][0] >> 16) : cameraMatrix[0][0] >> 16;
    int py = cameraMatrix[0][1] < 0 ? -(-cameraMatrix[0][1] >> 16) : cameraMatrix[0][1] >> 16;
    com.dorbeno.j2me.lib.gfx.GraphicsUtil.setColor(g, getLineColor(0));
    com.dorbeno.j2me.lib.gfx.GraphicsUtil.drawMarker(g, px, py);
    com.dorbeno.j2me.lib.gfx.GraphicsUtil.setColor(g, getPathColor(0));
    g.drawLine(px, py, px, py);
}

/**
 * Draws points[from..to) as projected segments: an inner line in colorInner with up to two
 * colorOuter lines offset on either side.
 */
public static final void drawPolyline(Graphics g, int[][] points, int from, int to, int colorInner, int colorOuter) {
    if (com.dorbeno.j2me.lib.gfx.Sprite.clipDirty) {
        g.setClip(0, 0, com.dorbeno.j2me.lib.gfx.ScreenInfo.centerX * 2, com.dorbeno.j2me.lib.gfx.ScreenInfo.centerY * 2);
        com.dorbeno.j2me.lib.gfx.Sprite.clipDirty = false;
    }
    int pair = 0;
    // Indices are clamped to the array: with 5 points, from 2 and to 9 give end 5 and start 2, so
    // segments 2-3 and 3-4 are drawn.
    int end = com.dorbeno.j2me.lib.sys.FixedMath.clamp(to, from, points.length);
    int start;
    int k;
    int dx;
    int dy;
    for (k = start = com.dorbeno.j2me.lib.sys.FixedMath.clamp(from, 0, end - 1); k < end; ++k) {
        com.dorbeno.j2me.lib.gfx.Renderer3D.project(cameraMatrix[pair], points[k]);
        visible[pair] = com.dorbeno.j2me.lib.gfx.Renderer3D.camera.depth(points[k]);
        // Only segments whose both ends lie in front of the near plane are drawn
        if (k > start && visible[pair] > com.dorbeno.j2me.lib.gfx.Renderer3D.nearPlane && visible[1 - pair] > com.dorbeno.j2me.lib.gfx.Renderer3D.nearPlane) {
            dx = com.dorbeno.j2me.lib.sys.FixedMath.abs(cameraMatrix[pair][0] - cameraMatrix[1 - pair][0]);
            dy = com.dorbeno.j2me.lib.sys.FixedMath.abs(cameraMatrix[pair][1] - cameraMatrix[1 - pair][1]);
            com.dorbeno.j2me.lib.gfx.GraphicsUtil.setColor(g, colorOuter);
            int rawOffset;
            int offset;
            // A line wider than tall gets its outline lines shifted in x, otherwise in y; with dx
            // 0, or with dy 0 while dx is larger, only the inner line is drawn.
            if (dx > dy) {
                if (dy > 0) {
                    // Offset is half the slope ratio, kept between 1 and 2 pixels: dx 10 and dy 2
                    // give 2, dx 3 and dy 2 give 0, raised to 1.
                    offset = com.dorbeno.j2me.lib.sys.FixedMath.clamp(rawOffset = dx / dy >> 1, 1, 2);
                    com.dorbeno.j2me.lib.gfx.Renderer3D.drawLine(g, (cameraMatrix[pair][0] < 0 ? -(-cameraMatrix[pair][0] >> 16) : cameraMatrix[pair][0] >> 16) - offset, cameraMatrix[pair][1] < 0 ? -(-cameraMatrix[pair][1] >> 16) : cameraMatrix[pair][1] >> 16, (cameraMatrix[1 - pair][0] < 0 ? -(-cameraMatrix[1 - pair][0] >> 16) : cameraMatrix[1 - pair][0] >> 16) - offset, cameraMatrix[1 - pair][1] < 0 ? -(-cameraMatrix[1 - pair][1] >> 16) : cameraMatrix[1 - pair][1] >> 16);
                    com.dorbeno.j2me.lib.gfx.Renderer3D.drawLine(g, (cameraMatrix[pair][0] < 0 ? -(-cameraMatrix[pair][0] >> 16) : cameraMatrix[pair][0] >> 16) + offset, cameraMatrix[pair][1] < 0 ? -(-cameraMatrix[pair][1] >> 16) : cameraMatrix[pair][1] >> 16, (cameraMatrix[1 - pair][0] < 0 ? -(-cameraMatrix[1 - pair][0] >> 16) : cameraMatrix[1 - pair][0] >> 16) + offset, cameraMatrix[1 - pair][1] < 0 ? -(-cameraMatrix[1 - pair][1] >> 16) : cameraMatrix[1 - pair][1] >> 16);
                }
            } else if (dx > 0) {
                offset = com.dorbeno.j2me.lib.sys.FixedMath.clamp(rawOffset = dy / dx >> 1, 1, 2);
                com.dorbeno.j2me.lib.gfx.Renderer3D.drawLine(g, cameraMatrix[pair][0] < 0 ? -(-cameraMatrix[pair][0] >> 16) : cameraMatrix[pair][0] >> 16, (cameraMatrix[pair][1] < 0 ? -(-cameraMatrix[pair][1] >> 16) : cameraMatrix[pair][1] >> 16) - offset, cameraMatrix[1 - pair][0] < 0 ? -(-cameraMatrix[1 - pair][0] >> 16) : cameraMatrix[1 - pair][0] >> 16, (cameraMatrix[1 - pair][1] < 0 ? -(-cameraMatrix[1 - pair][1] >> 16) : cameraMatrix[1 - pair][1] >> 16) - offset);
                com.dorbeno.j2me.lib.gfx.Renderer3D.drawLine(g, cameraMatrix[pair][0] < 0 ? -(-cameraMatrix[pair][0] >> 16) : cameraMatrix[pair][0] >> 16, (cameraMatrix[pair][1] < 0 ? -(-cameraMatrix[pair][1] >> 16) : cameraMatrix[pair][1] >> 16) + offset, cameraMatrix[1 - pair][0] < 0 ? -(-cameraMatrix[1 - pair][0] >> 16) : cameraMatrix[1 - pair][0] >> 16, (cameraMatrix[1 - pair][1] < 0 ? -(-cameraMatrix[1 - pair][1] >> 16) : cameraMatrix[1 - pair][1] >> 16) + offset);
            }

            // The inner line is drawn last so it sits on top of the outline lines.
            com.dorbeno.j2me.lib.gfx.GraphicsUtil.setColor(g, colorInner);
            com.dorbeno.j2me.lib.gfx.Renderer3D.drawLine(g, cameraMatrix[pair][0] < 0 ? -(-cameraMatrix[pair][0] >> 16) : cameraMatrix[pair][0] >> 16, cameraMatrix[pair][1] < 0 ? -(-cameraMatrix[pair][1] >> 16) : cameraMatrix[pair][1] >> 16, cameraMatrix[1 - pair][0] < 0 ? -(-cameraMatrix[1 - pair][0] >> 16) : cameraMatrix[1 - pair][0] >> 16, cameraMatrix[1 - pair][1] < 0 ? -(-cameraMatrix[1 - pair][1] >> 16) : cameraMatrix[1 - pair][1] >> 16);
        }

        // The row just written becomes the previous end for the next point, together with its
        // depth.
        cameraMatrix[1 - pair][0] = cameraMatrix[pair][0];
        cameraMatrix[1 - pair][1] = cameraMatrix[pair][1];
        visible[1 - pair] = visible[pair];
        pair = 1 - pair;
    }

}

/**
 * Draws one segment from from to to, with both ends raised to height GameConstants.unit; colorA is
 * the inner colour and colorB the outline colour.
 */
public static final void drawSegment(Graphics g, int[] from, int[] to, int colorA, int colorB) {
    segmentPair[0][0] = from[0];
    segmentPair[0][1] = from[1];
    segmentPair[1][0] = to[0];
    segmentPair[1][1] = to[1];
    // Only x and y are copied from the arguments, so their third elements are ignored.
    segmentPair[0][2] = segmentPair[1][2] = GameConstants.unit;
    drawPolyline(g, segmentPair, 0, 2, colorA, colorB);
}
}
