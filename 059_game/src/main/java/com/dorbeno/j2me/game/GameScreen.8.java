/*
 * Draws 3D line work through Renderer3D and advances per-ball orientation from spin. drawSpokes
 * samples a ring of points around a centre, drawPolyline draws a point list with offset shadow
 * strokes under each segment, and drawSegment lifts two 2D points onto Table.surfaceHeight before
 * passing them to drawPolyline. initCirclePoints fills circlePoints with an 11-point arc from
 * Table.arcRadius and Table.arcOffset. updateRotations turns each active ball's ballPositions
 * entry from its ballSpin and ballVelocity. Each of these methods uses the same static scratch
 * arrays, so their contents only hold until the next call, and drawing methods clear
 * GraphicsState.resetClip when they act on it.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances share the same buffers, mode and difficulty values.
 */
public class GameScreen extends com.dorbeno.j2me.lib.ui.screen.BaseScreen implements com.dorbeno.j2me.lib.ui.event.EventHandler{

    public static int currentMode = 0;
    public static int difficulty = 1;
    private static Image iconImage;

    private static int icon_w;

    /**
     * World point (x, y, z) that drawSpokes fills before each projection.
     */
    private static int[] lightTemp;
    /**
     * Two 3D points rebuilt by every drawSegment call.
     */
    private static int[][] segmentBuf;
    private static int[][] circlePoints;
    /**
     * Two projected points used as a ping-pong pair: the slot just written is the current point
     * and the other holds the previous one.
     */
    private static int[][] linePoints;
    /**
     * View depth for each linePoints slot, kept in step with it.
     */
    private static int[] pointDepth;
    /**
     * Per-ball arrays that updateRotations rotates in place, one per ball index.
     */
    private static int[][] ballPositions;
    /**
     * Receives vecA x vecB as the axis for the second rotation in updateRotations.
     */
    private static int[] crossBuf;
    /**
     * Overwritten with the normalized ball velocity before each cross product.
     */
    private static int[] vecA;
    private static int[] vecB;

    /**
     * Indices 0 to 6 map to fixed colors; any other index, negative ones included, gets the
     * default value.
     */
    private static int getPaletteColor(int idx){
        switch(idx){
            case 0: return 14939352;
            case 1: return 16772669;
            case 2: return 4325185;
            case 3: return 8272128;
            case 4: return 17630;
            case 5: return 16751268;
            case 6: return 789516;
            default: return 14811136;
        }
    }

    /**
     * Type 0 is chosen from GameState.cueBallStyle at call time; types outside 0 to 6 use the
     * default.
     */
    private static int getOutlineColor(int ballType){
        switch(ballType){
            case 0: return GameState.cueBallStyle == 1 ? 14483441 : 9881722;
            case 1: return 8364077;
            case 2: return 2978575;
            case 3: return 6576655;
            case 4: return 1399423;
            case 5: return 8360252;
            case 6: return 3232534;
            default: return 8346122;
        }
    }

    // Angles are 16.16 fixed point; 4194304 is a quarter turn, so 17 points close the ring.
    private static void drawSpokes(Graphics g, int x, int y, int radius, int scale, int colorIdx){
        // When the shared flag is set, the clip is widened to the full screen (twice the half
        // sizes) and the flag cleared, so the reset happens once.
        if(com.dorbeno.j2me.lib.graphics.GraphicsState.resetClip){
            g.setClip(0, 0, com.dorbeno.j2me.lib.graphics.ScreenMetrics.halfWidth << 1, com.dorbeno.j2me.lib.graphics.ScreenMetrics.halfHeight << 1);
            com.dorbeno.j2me.lib.graphics.GraphicsState.resetClip = false;
        }
        com.dorbeno.j2me.lib.graphics.Palette.setColor(g, colorIdx);
        int ringIdx = 0;
        // Each point is joined to the one before it, so 17 points give 16 lines.
        for(int seg = 0; seg < 17; seg++){
            int angle = seg * 65536;
            // Shifting left by 4 turns segment number seg into seg times 16 angle units; seg 4
            // gives 64 units, a quarter turn.
            int scaledAngle = (angle < 0 ? -(-angle << 4) : angle << 4);
            int sinVal = com.dorbeno.j2me.lib.sys.FixedMath.sin(scaledAngle);
            // Cosine is the sine a quarter turn later.
            int cosVal = com.dorbeno.j2me.lib.sys.FixedMath.sin(scaledAngle + 4194304);
            // Point is the centre offset by sin and cos scaled by scale as a 16.16 product; the
            // radius argument becomes the z coordinate.
            lightTemp[0] = x + (((sinVal ^ scale) & 0x8000000) != 0 ? -(int)((long)(-sinVal) * scale >> 16) : (int)((long)sinVal * scale >> 16));
            lightTemp[1] = y + (((cosVal ^ scale) & 0x8000000) != 0 ? -(int)((long)(-cosVal) * scale >> 16) : (int)((long)cosVal * scale >> 16));
            lightTemp[2] = radius;
            com.dorbeno.j2me.lib.graphics.Renderer3D.project(linePoints[ringIdx], lightTemp);
            // The first point has no predecessor, so only its projection is stored.
            if(seg > 0){
                g.drawLine(
                    linePoints[ringIdx][0] < 0 ? -(-linePoints[ringIdx][0] >> 16) : linePoints[ringIdx][0] >> 16,
                    linePoints[ringIdx][1] < 0 ? -(-linePoints[ringIdx][1] >> 16) : linePoints[ringIdx][1] >> 16,
                    linePoints[1 - ringIdx][0] < 0 ? -(-linePoints[1 - ringIdx][0] >> 16) : linePoints[1 - ringIdx][0] >> 16,
                    linePoints[1 - ringIdx][1] < 0 ? -(-linePoints[1 - ringIdx][1] >> 16) : linePoints[1 - ringIdx][1] >> 16);
            }
            // Flip slots so the point just projected becomes the previous point.
            ringIdx = 1 - ringIdx;
        }
    }

    private static void drawPolyline(Graphics g, int[][] pts, int start, int count, int colorIdx, int shadowColorIdx){
        if(com.dorbeno.j2me.lib.graphics.GraphicsState.resetClip){
            g.setClip(0, 0, com.dorbeno.j2me.lib.graphics.ScreenMetrics.halfWidth << 1, com.dorbeno.j2me.lib.graphics.ScreenMetrics.halfHeight << 1);
            com.dorbeno.j2me.lib.graphics.GraphicsState.resetClip = false;
        }
        int bufIdx = 0;
        // count is clamped into 0 to pts.length before the loop.
        if(count < 0){
            count = 0;
        } else if(count > pts.length){
            count = pts.length;
        }
        int s = 0;
        if(s > count - 1){
            s = count - 1;
        }
        for(int i = s; i < count; i++){
            com.dorbeno.j2me.lib.graphics.Renderer3D.project(linePoints[bufIdx], pts[i]);
            pointDepth[bufIdx] = com.dorbeno.j2me.lib.graphics.Renderer3D.view.depth(pts[i]);
            if(i > s){
                // Only segments with both ends past the near plane are drawn
                if(pointDepth[bufIdx] > com.dorbeno.j2me.lib.graphics.Renderer3D.nearPlane && pointDepth[1 - bufIdx] > com.dorbeno.j2me.lib.graphics.Renderer3D.nearPlane){
                    // dx and dy are absolute screen deltas still in 16.16 units; only their ratio
                    // is used, so the scale cancels.
                    int dx = linePoints[bufIdx][0] - linePoints[1 - bufIdx][0];
                    if(dx < 0) dx = -dx;
                    int dy = linePoints[bufIdx][1] - linePoints[1 - bufIdx][1];
                    if(dy < 0) dy = -dy;
                    com.dorbeno.j2me.lib.graphics.Palette.setColor(g, shadowColorIdx);
                    // Mostly horizontal segments get their shadow strokes shifted along x, the
                    // others along y; a delta of zero on the minor axis draws no shadow strokes.
                    if(dx > dy){
                        if(dy > 0){
                            // Offset is half the axis ratio, clamped to 1 or 2: dx 10 and dy 2
                            // give 5 >> 1 = 2, while dx 3 and dy 2 give 0, raised to 1.
                            int offset = dx / dy >> 1;
                            if(offset <= 0) offset = 1;
                            else if(offset > 2) offset = 2;
                            com.dorbeno.j2me.lib.graphics.Renderer3D.drawLine(g,
                                (linePoints[bufIdx][0] < 0 ? -(-linePoints[bufIdx][0] >> 16) : linePoints[bufIdx][0] >> 16) - offset,
                                linePoints[bufIdx][1] < 0 ? -(-linePoints[bufIdx][1] >> 16) : linePoints[bufIdx][1] >> 16,
                                (linePoints[1 - bufIdx][0] < 0 ? -(-linePoints[1 - bufIdx][0] >> 16) : linePoints[1 - bufIdx][0] >> 16) - offset,
                                linePoints[1 - bufIdx][1] < 0 ? -(-linePoints[1 - bufIdx][1] >> 16) : linePoints[1 - bufIdx][1] >> 16);
                            com.dorbeno.j2me.lib.graphics.Renderer3D.drawLine(g,
                                (linePoints[bufIdx][0] < 0 ? -(-linePoints[bufIdx][0] >> 16) : linePoints[bufIdx][0] >> 16) + offset,
                                linePoints[bufIdx][1] < 0 ? -(-linePoints[bufIdx][1] >> 16) : linePoints[bufIdx][1] >> 16,
                                (linePoints[1 - bufIdx][0] < 0 ? -(-linePoints[1 - bufIdx][0] >> 16) : linePoints[1 - bufIdx][0] >> 16) + offset,
                                linePoints[1 - bufIdx][1] < 0 ? -(-linePoints[1 - bufIdx][1] >> 16) : linePoints[1 - bufIdx][1] >> 16);
                        }
                    } else if(dx > 0){
                        // Same clamp for steep segments: dy 9 and dx 2 give 4 >> 1 = 2.
                        int offset = dy / dx >> 1;
                        if(offset <= 0) offset = 1;
                        else if(offset > 2) offset = 2;
                        com.dorbeno.j2me.lib.graphics.Renderer3D.drawLine(g,
                            linePoints[bufIdx][0] < 0 ? -(-linePoints[bufIdx][0] >> 16) : linePoints[bufIdx][0] >> 16,
                            (linePoints[bufIdx][1] < 0 ? -(-linePoints[bufIdx][1] >> 16) : linePoints[bufIdx][1] >> 16) - offset,
                            linePoints[1 - bufIdx][0] < 0 ? -(-linePoints[1 - bufIdx][0] >> 16) : linePoints[1 - bufIdx][0] >> 16,
                            (linePoints[1 - bufIdx][1] < 0 ? -(-linePoints[1 - bufIdx][1] >> 16) : linePoints[1 - bufIdx][1] >> 16) - offset);
                        com.dorbeno.j2me.lib.graphics.Renderer3D.drawLine(g,
                            linePoints[bufIdx][0] < 0 ? -(-linePoints[bufIdx][0] >> 16) : linePoints[bufIdx][0] >> 16,
                            (linePoints[bufIdx][1] < 0 ? -(-linePoints[bufIdx][1] >> 16) : linePoints[bufIdx][1] >> 16) + offset,
                            linePoints[1 - bufIdx][0] < 0 ? -(-linePoints[1 - bufIdx][0] >> 16) : linePoints[1 - bufIdx][0] >> 16,
                            (linePoints[1 - bufIdx][1] < 0 ? -(-linePoints[1 - bufIdx][1] >> 16) : linePoints[1 - bufIdx][1] >> 16) + offset);
                    }
                    // The main stroke is drawn after the shadow strokes so it stays on top.
                    com.dorbeno.j2me.lib.graphics.Palette.setColor(g, colorIdx);
                    com.dorbeno.j2me.lib.graphics.Renderer3D.drawLine(g,
                        linePoints[bufIdx][0] < 0 ? -(-linePoints[bufIdx][0] >> 16) : linePoints[bufIdx][0] >> 16,
                        linePoints[bufIdx][1] < 0 ? -(-linePoints[bufIdx][1] >> 16) : linePoints[bufIdx][1] >> 16,
                        linePoints[1 - bufIdx][0] < 0 ? -(-linePoints[1 - bufIdx][0] >> 16) : linePoints[1 - bufIdx][0] >> 16,
                        linePoints[1 - bufIdx][1] < 0 ? -(-linePoints[1 - bufIdx][1] >> 16) : linePoints[1 - bufIdx][1] >> 16);
                }
            }
            // The current point and its depth are copied into the other slot before flipping, so
            // the next iteration sees them as the previous point.
            linePoints[1 - bufIdx][0] = linePoints[bufIdx][0];
            linePoints[1 - bufIdx][1] = linePoints[bufIdx][1];
            pointDepth[1 - bufIdx] = pointDepth[bufIdx];
            bufIdx = 1 - bufIdx;
        }
    }

    private static void drawSegment(Graphics g, int[] a, int[] b, int colorIdx, int shadowColorIdx){
        // Only x and y are taken from a and b; z comes from the table.
        segmentBuf[0][0] = a[0];
        segmentBuf[0][1] = a[1];
        segmentBuf[1][0] = b[0];
        segmentBuf[1][1] = b[1];
        // Both ends sit at Table.surfaceHeight, so the segment lies flat on the table surface.
        segmentBuf[1][2] = Table.surfaceHeight;
        segmentBuf[0][2] = Table.surfaceHeight;
        drawPolyline(g, segmentBuf, 0, 2, colorIdx, shadowColorIdx);
    }

    // Builds a half circle of 11 points, starting a quarter turn in
    private static void initCirclePoints(){
        circlePoints = new int[11][3];
        int radius = Table.arcRadius;
        int yOffset = -Table.arcOffset;
        // Each point starts a quarter turn in; i = 0 has cosine of a half turn, so its y is just
        // yOffset.
        for(int i = 0; i <= 10; i++){
            int base = 4194304;
            int fixedI = i < 0 ? -(-i << 16) : i << 16;
            // 838860 is about 12.8 in 16.16, so 10 steps cover about 128 units, half of the
            // 256-unit turn; i = 5 gives about 64 units.
            int ang2 = ((fixedI ^ 0xccccc) & 0x8000000) != 0 ? -(int)((long)(-fixedI) * 838860 >> 16) : (int)((long)fixedI * 838860 >> 16);
            int sinVal = com.dorbeno.j2me.lib.sys.FixedMath.sin(ang2 + base);
            // Cosine is the sine a further quarter turn on.
            int cosVal = com.dorbeno.j2me.lib.sys.FixedMath.sin(ang2 + base + base);
            circlePoints[i][0] = ((sinVal ^ radius) & 0x8000000) != 0 ? -(int)((long)(-sinVal) * radius >> 16) : (int)((long)sinVal * radius >> 16);
            // y is shifted by the negated Table.arcOffset; z stays 0 for every point.
            circlePoints[i][1] = (((cosVal ^ radius) & 0x8000000) != 0 ? -(int)((long)(-cosVal) * radius >> 16) : (int)((long)cosVal * radius >> 16)) + yOffset;
            circlePoints[i][2] = 0;
        }
    }

    /**
     * Only balls below GameState.ballCount whose bit is set in GameState.activeMask are turned.
     */
    public static void updateRotations(int mode){
        for(int i = 0; i < GameState.ballCount; i++){
            if((GameState.activeMask & (1 << i)) != 0){
                int[] rot = GameState.ballSpin[i];
                // Spin components with magnitude under 16 cause no rotation at all.
                if(rot[0] <= -16 || rot[0] >= 16){
                    int rotX = rot[0] << 2;
                    // Angle is minus about 0.2 times rot[0]; rot[0] = 100 gives rotX 400, 400
                    // times 3276 >> 16 = 19, so angle -19, wrapped by the loops below to 16777198.
                    int angle = -(((rotX ^ 0xccc) & 0x8000000) != 0 ? -(int)((long)(-rotX) * 3276 >> 16) : (int)((long)rotX * 3276 >> 16));
                    while(angle < 0) angle += 16777217;
                    while(angle > 16777216) angle -= 16777217;
                    com.dorbeno.j2me.lib.graphics.Renderer3D.rotate(ballPositions[i], angle);
                }
                if(rot[1] <= -16 || rot[1] >= 16){
                    // Shifting by 4 instead of 2 makes this angle about 0.8 times rot[1].
                    int rotY = rot[1] << 4;
                    int angle = -(((rotY ^ 0xccc) & 0x8000000) != 0 ? -(int)((long)(-rotY) * 3276 >> 16) : (int)((long)rotY * 3276 >> 16));
                    while(angle < 0) angle += 16777217;
                    while(angle > 16777216) angle -= 16777217;
                    // vecA must hold the normalized velocity before the cross product reads it.
                    com.dorbeno.j2me.lib.graphics.VectorMath.normalize(vecA, GameState.ballVelocity[i]);
                    // Rotation axis is the cross product vecA x vecB
                    crossBuf[0] = ((vecA[1] ^ vecB[2]) & 0x8000000) != 0 ? -(int)((long)(-vecA[1]) * vecB[2] >> 16) : (int)((long)vecA[1] * vecB[2] >> 16);
                    int tmp = ((vecA[2] ^ vecB[1]) & 0x8000000) != 0 ? -(int)((long)(-vecA[2]) * vecB[1] >> 16) : (int)((long)vecA[2] * vecB[1] >> 16);
                    crossBuf[0] -= tmp;
                    crossBuf[1] = ((vecA[2] ^ vecB[0]) & 0x8000000) != 0 ? -(int)((long)(-vecA[2]) * vecB[0] >> 16) : (int)((long)vecA[2] * vecB[0] >> 16);
                    tmp = ((vecA[0] ^ vecB[2]) & 0x8000000) != 0 ? -(int)((long)(-vecA[0]) * vecB[2] >> 16) : (int)((long)vecA[0] * vecB[2] >> 16);
                    crossBuf[1] -= tmp;
                    crossBuf[2] = ((vecA[0] ^ vecB[1]) & 0x8000000) != 0 ? -(int)((long)(-vecA[0]) * vecB[1] >> 16) : (int)((long)vecA[0] * vecB[1] >> 16);
                    tmp = ((vecA[1] ^ vecB[0]) & 0x8000000) != 0 ? -(int)((long)(-vecA[1]) * vecB[0] >> 16) : (int)((long)vecA[1] * vecB[0] >> 16);
                    crossBuf[2] -= tmp;
                    // The ball turns about an axis at right angles to both its velocity direction
                    // and vecB.
                    com.dorbeno.j2me.lib.graphics.Renderer3D.rotateAround(ballPositions[i], crossBuf, angle);
                }
            }
        }
    }

}
