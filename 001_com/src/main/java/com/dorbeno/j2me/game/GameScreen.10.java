package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.render.Camera;
import com.dorbeno.j2me.lib.render.Device;
import com.dorbeno.j2me.lib.render.Mesh;
import com.dorbeno.j2me.lib.render.Painter;
import com.dorbeno.j2me.lib.render.RenderState;
import com.dorbeno.j2me.lib.render.Vector3;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.ui.screen.Screen;
import com.dorbeno.j2me.lib.ui.widget.Widget;
import com.dorbeno.j2me.lib.ui.widget.WidgetListener;

public class GameScreen extends Screen implements WidgetListener {
    public static GameState gameState;
    public static boolean enabled = false;
    private static int ringRadius = 64;
    public static int viewOffsetX = 0;
    public static int viewOffsetY = 0;
    public static int viewScale = 32768;
    private static Mesh primaryMesh;
    private static Mesh secondaryMesh;
    private static Widget currentWidget;
    private int cursor;
    private static int timer;
    private static int[] playerStart;
    private static int[] playerMid;
    private static int[] playerEnd;
    private static int[] targetStart;
    private static int[] targetMid;
    private static int[] targetEnd;
    private static int[] savedPosition;
    private static int[] savedDirection;
    private static int targetIndex;
    private static boolean predictionComputed;
    private static int[] stepLengths;
    private static int[] targetRangeBase;
    private static final int[] targetRangeMin;
    private static final int[] targetRangeMax;
    private static boolean reducedRangeUsed;
    public static int[] viewDirection;
    private static int[] circlePoint;
    private static int[][] segment;
    private static int[][] arcPoints;
    private static int[][] projected;
    private static int[] depths;
    private static int[][] rotations;
    private static int[] axis;
    private static int[] direction;
    private static int[] upVector;

    /** Simulates the next moves on a saved state and stores the predicted path points. */
    private static void updatePrediction() {
        // adding a quarter turn (4194304) turns the sine into a cosine
        viewDirection[0] = -FixedMath.sin(ringRadius << 8);
        // With ringRadius 64 the angle is 64 << 8 = 16384.
        viewDirection[1] = FixedMath.sin((ringRadius << 8) + 4194304);
        // Must be saved before beginSimulation, because every simulate call below moves player 0.
        savedPosition[0] = GameState.positions[0][0];
        savedPosition[1] = GameState.positions[0][1];
        savedDirection[0] = GameState.directions[0][0];
        savedDirection[1] = GameState.directions[0][1];
        gameState.setViewDirection(viewDirection);
        if (GameState.reducedRange) {
            reducedRangeUsed = true;
        }
        gameState.beginSimulation();
        // When this device flag is on, no path is predicted. All predicted points collapse onto
        // the start positions in the else branch.
        boolean skipPrediction = Device.isEnabled(15);
        if (!skipPrediction) {
            predictionComputed = true;
        }
        gameState.setupCamera(viewDirection, viewScale, viewOffsetX, viewOffsetY);
        // The first simulate step gives the start point, and its return value is the first
        // candidate target index. Only a value above 0 is used as a target.
        int target = gameState.simulate(0, skipPrediction);
        playerStart[0] = GameState.positions[0][0];
        playerStart[1] = GameState.positions[0][1];
        if (!skipPrediction) {
            int level = GameState.level;
            // Either mode being 2 forces the level-0 step limits.
            if (GameState.mode == 2 || Settings.mode == 2) {
                level = 0;
            }
            int maxStep = stepLengths[level];
            if (GameState.reducedRange) {
                // Reduced range halves the allowed step, e.g. 65536 becomes 32768.
                maxStep >>= 1;
            }
            int result;
            // A return of -3 means the move is still in progress, so it keeps stepping until the
            // move settles.
            while ((result = gameState.simulate(0, false)) == -3) {}
            playerMid[0] = GameState.positions[0][0] - playerStart[0];
            playerMid[1] = GameState.positions[0][1] - playerStart[1];
            // If the move went past maxStep, it is cut to maxStep along the same direction. Mid
            // and end then share that one point and no second move is simulated.
            if (Vector3.length(playerMid) > maxStep) {
                Vector3.normalize(playerMid, playerMid);
                // This is a 16.16 fixed-point multiply of the unit direction by maxStep. The long
                // cast keeps the product from overflowing before the shift.
                playerMid[0] = playerStart[0] + (((playerMid[0] ^ maxStep) & 0x8000000) != 0 ? -(int) ((long) -playerMid[0] * maxStep >> 16)
                        : (int) ((long) playerMid[0] * maxStep >> 16));
                playerMid[1] = playerStart[1] + (((playerMid[1] ^ maxStep) & 0x8000000) != 0 ? -(int) ((long) -playerMid[1] * maxStep >> 16)
                        : (int) ((long) playerMid[1] * maxStep >> 16));
                // The clamped point can still fall outside the play area, so it is pulled back
                // inside.
                GameBounds.clamp(playerMid);
                playerEnd[0] = playerMid[0];
                playerEnd[1] = playerMid[1];
            } else {
                // A target found in the second move is used only if the first step found none.
                if (result != -1 && target == -1) {
                    target = result;
                }
                // playerMid is reused. Above it held the delta, and from here it holds the
                // absolute position.
                playerMid[0] = GameState.positions[0][0];
                playerMid[1] = GameState.positions[0][1];
                while (gameState.simulate(0, true) == -3) {}
                playerEnd[0] = GameState.positions[0][0] - playerMid[0];
                playerEnd[1] = GameState.positions[0][1] - playerMid[1];
                // A second move shorter than half of maxStep is kept as simulated. Longer ones are
                // rescaled to exactly maxStep from the mid point, so they can grow as well as
                // shrink.
                if (Vector3.length(playerEnd) < maxStep / 2) {
                    playerEnd[0] = GameState.positions[0][0];
                    playerEnd[1] = GameState.positions[0][1];
                } else {
                    Vector3.normalize(playerEnd, playerEnd);
                    playerEnd[0] = playerMid[0] + (((playerEnd[0] ^ maxStep) & 0x8000000) != 0 ? -(int) ((long) -playerEnd[0] * maxStep >> 16)
                            : (int) ((long) playerEnd[0] * maxStep >> 16));
                    playerEnd[1] = playerMid[1] + (((playerEnd[1] ^ maxStep) & 0x8000000) != 0 ? -(int) ((long) -playerEnd[1] * maxStep >> 16)
                            : (int) ((long) playerEnd[1] * maxStep >> 16));
                    GameBounds.clamp(playerEnd);
                }
            }
            if (target > 0) {
                targetStart[0] = GameState.positions[target][0];
                targetStart[1] = GameState.positions[target][1];
                // This is the distance from player 0's saved start to the target, in 16.16. Each
                // squared term is shifted back by 16 before the sum goes to sqrt.
                int distance = FixedMath.sqrt((int) ((long) (savedPosition[0] - targetStart[0]) * (savedPosition[0] - targetStart[0]) >> 16)
                        + (int) ((long) (savedPosition[1] - targetStart[1]) * (savedPosition[1] - targetStart[1]) >> 16));
                // A nearer target gets a longer allowed step. The range is clamped to this level's
                // min and max. For example, base 100, distance 30, min 20, max 60 gives 60.
                int range = targetRangeBase[level] - distance;
                int maxTargetStep = range < targetRangeMin[level] ? targetRangeMin[level] : range > targetRangeMax[level] ? targetRangeMax[level] : range;
                if (GameState.reducedRange) {
                    maxTargetStep >>= 1;
                }
                while (gameState.simulate(target, false) == -3) {}
                targetMid[0] = GameState.positions[target][0] - targetStart[0];
                targetMid[1] = GameState.positions[target][1] - targetStart[1];
                if (Vector3.length(targetMid) > maxTargetStep) {
                    Vector3.normalize(targetMid, targetMid);
                    targetMid[0] = targetStart[0] + (((targetMid[0] ^ maxTargetStep) & 0x8000000) != 0 ? -(int) ((long) -targetMid[0] * maxTargetStep >> 16)
                            : (int) ((long) targetMid[0] * maxTargetStep >> 16));
                    targetMid[1] = targetStart[1] + (((targetMid[1] ^ maxTargetStep) & 0x8000000) != 0 ? -(int) ((long) -targetMid[1] * maxTargetStep >> 16)
                            : (int) ((long) targetMid[1] * maxTargetStep >> 16));
                    GameBounds.clamp(targetMid);
                    targetEnd[0] = targetMid[0];
                    targetEnd[1] = targetMid[1];
                } else {
                    targetMid[0] = GameState.positions[target][0];
                    targetMid[1] = GameState.positions[target][1];
                    while (gameState.simulate(target, true) == -3) {}
                    targetEnd[0] = GameState.positions[target][0] - targetMid[0];
                    targetEnd[1] = GameState.positions[target][1] - targetMid[1];
                    if (Vector3.length(targetEnd) < maxTargetStep / 2) {
                        targetEnd[0] = GameState.positions[target][0];
                        targetEnd[1] = GameState.positions[target][1];
                    } else {
                        Vector3.normalize(targetEnd, targetEnd);
                        targetEnd[0] = targetMid[0] + (((targetEnd[0] ^ maxTargetStep) & 0x8000000) != 0 ? -(int) ((long) -targetEnd[0] * maxTargetStep >> 16)
                                : (int) ((long) targetEnd[0] * maxTargetStep >> 16));
                        targetEnd[1] = targetMid[1] + (((targetEnd[1] ^ maxTargetStep) & 0x8000000) != 0 ? -(int) ((long) -targetEnd[1] * maxTargetStep >> 16)
                                : (int) ((long) targetEnd[1] * maxTargetStep >> 16));
                        GameBounds.clamp(targetEnd);
                    }
                }
                // The target's simulated moves are undone here. Player 0 is restored after
                // endSimulation.
                GameState.positions[target][0] = targetStart[0];
                GameState.positions[target][1] = targetStart[1];
            }
        } else {
            if (target > 0) {
                targetStart[0] = GameState.positions[target][0];
                targetStart[1] = GameState.positions[target][1];
                targetMid[0] = GameState.positions[target][0];
                targetMid[1] = GameState.positions[target][1];
                targetEnd[0] = GameState.positions[target][0];
                targetEnd[1] = GameState.positions[target][1];
            }
            playerMid[0] = playerStart[0];
            playerMid[1] = playerStart[1];
            playerEnd[0] = playerStart[0];
            playerEnd[1] = playerStart[1];
        }
        gameState.endSimulation();
        GameState.positions[0][0] = savedPosition[0];
        GameState.positions[0][1] = savedPosition[1];
        GameState.directions[0][0] = savedDirection[0];
        GameState.directions[0][1] = savedDirection[1];
        // The target index is kept for drawing. It is -1 or 0 when there is no target.
        targetIndex = target;
    }

    private static int lightColor(int index) {
        switch (index) {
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

    private static int darkColor(int index) {
        switch (index) {
            case 0:
                if (GameState.mode == 1) {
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

    private static void drawCircle(Graphics graphics, int centerX, int centerY, int centerZ, int radius, int color) {
        // The clip is reset to the full screen only once after RenderState flags it. Both drawing
        // helpers share this flag.
        if (RenderState.clipReset) {
            graphics.setClip(0, 0, Device.halfWidth << 1, Device.halfHeight << 1);
            RenderState.clipReset = false;
        }
        Painter.setColor(graphics, color);
        int current = 0;
        // There are 17 points at 1/16 turn each (i << 20 = i * 1048576). The last point repeats
        // the first, which closes the circle with 16 lines.
        for (int i = 0; i < 17; i++) {
            int sin = FixedMath.sin((i < 0 ? -(-i << 16) : i << 16) << 4);
            int cos = FixedMath.sin(((i < 0 ? -(-i << 16) : i << 16) << 4) + 4194304);
            circlePoint[0] = centerX + (((sin ^ radius) & 0x8000000) != 0 ? -(int) ((long) -sin * radius >> 16) : (int) ((long) sin * radius >> 16));
            circlePoint[1] = centerY + (((cos ^ radius) & 0x8000000) != 0 ? -(int) ((long) -cos * radius >> 16) : (int) ((long) cos * radius >> 16));
            circlePoint[2] = centerZ;
            // projected holds two slots that alternate. Each line joins this point to the one
            // before it, so the first point draws nothing.
            Camera.project(projected[current], circlePoint);
            if (i > 0) {
                // Coordinates are 16.16. Shifting the magnitude keeps negative values rounding
                // toward zero instead of toward minus infinity.
                graphics.drawLine(projected[current][0] < 0 ? -(-projected[current][0] >> 16) : projected[current][0] >> 16,
                        projected[current][1] < 0 ? -(-projected[current][1] >> 16) : projected[current][1] >> 16,
                        projected[1 - current][0] < 0 ? -(-projected[1 - current][0] >> 16) : projected[1 - current][0] >> 16,
                        projected[1 - current][1] < 0 ? -(-projected[1 - current][1] >> 16) : projected[1 - current][1] >> 16);
            }
            current = 1 - current;
        }
    }

    /** Draws the points as connected lines, with a thicker outline behind them. */
    private static void drawPolyline(Graphics graphics, int[][] points, int from, int count, int color, int outlineColor) {
        if (RenderState.clipReset) {
            graphics.setClip(0, 0, Device.halfWidth << 1, Device.halfHeight << 1);
            RenderState.clipReset = false;
        }
        int current = 0;
        // count is clamped to 0..points.length. The from argument is not used, so drawing always
        // starts at index 0.
        int end = count < 0 ? 0 : count > points.length ? points.length : count;
        int start = 0 > end - 1 ? end - 1 : 0;
        for (int i = start; i < end; i++) {
            Camera.project(projected[current], points[i]);
            depths[current] = Camera.view.depth(points[i]);
            // A line is drawn only if both ends are in front of the near plane. There is no
            // clipping, so a segment that crosses the plane is dropped whole.
            if (i > start && depths[current] > Camera.nearZ && depths[1 - current] > Camera.nearZ) {
                int dx = projected[current][0] - projected[1 - current][0] < 0 ? -(projected[current][0] - projected[1 - current][0]) : projected[current][0] - projected[1 - current][0];
                int dy = projected[current][1] - projected[1 - current][1] < 0 ? -(projected[current][1] - projected[1 - current][1]) : projected[current][1] - projected[1 - current][1];
                Painter.setColor(graphics, outlineColor);
                // For mostly horizontal lines the outline copies are shifted sideways in x. For
                // steep lines they are shifted in y. A zero length on the minor axis skips the
                // outline and so avoids a divide by zero.
                if (dx > dy) {
                    if (dy > 0) {
                        // The offset is half the slope ratio clamped to 1..2 pixels. For example,
                        // dx 10 and dy 2 give 5 >> 1 = 2.
                        int ratio = dx / dy >> 1;
                        int offset = ratio <= 0 ? 1 : ratio > 2 ? 2 : ratio;
                        Camera.drawLine(graphics,
                                (projected[current][0] < 0 ? -(-projected[current][0] >> 16) : projected[current][0] >> 16) - offset,
                                projected[current][1] < 0 ? -(-projected[current][1] >> 16) : projected[current][1] >> 16,
                                (projected[1 - current][0] < 0 ? -(-projected[1 - current][0] >> 16) : projected[1 - current][0] >> 16) - offset,
                                projected[1 - current][1] < 0 ? -(-projected[1 - current][1] >> 16) : projected[1 - current][1] >> 16);
                        Camera.drawLine(graphics,
                                (projected[current][0] < 0 ? -(-projected[current][0] >> 16) : projected[current][0] >> 16) + offset,
                                projected[current][1] < 0 ? -(-projected[current][1] >> 16) : projected[current][1] >> 16,
                                (projected[1 - current][0] < 0 ? -(-projected[1 - current][0] >> 16) : projected[1 - current][0] >> 16) + offset,
                                projected[1 - current][1] < 0 ? -(-projected[1 - current][1] >> 16) : projected[1 - current][1] >> 16);
                    }
                } else if (dx > 0) {
                    int ratio = dy / dx >> 1;
                    int offset = ratio <= 0 ? 1 : ratio > 2 ? 2 : ratio;
                    Camera.drawLine(graphics, projected[current][0] < 0 ? -(-projected[current][0] >> 16) : projected[current][0] >> 16,
                            (projected[current][1] < 0 ? -(-projected[current][1] >> 16) : projected[current][1] >> 16) - offset,
                            projected[1 - current][0] < 0 ? -(-projected[1 - current][0] >> 16) : projected[1 - current][0] >> 16,
                            (projected[1 - current][1] < 0 ? -(-projected[1 - current][1] >> 16) : projected[1 - current][1] >> 16) - offset);
                    Camera.drawLine(graphics, projected[current][0] < 0 ? -(-projected[current][0] >> 16) : projected[current][0] >> 16,
                            (projected[current][1] < 0 ? -(-projected[current][1] >> 16) : projected[current][1] >> 16) + offset,
                            projected[1 - current][0] < 0 ? -(-projected[1 - current][0] >> 16) : projected[1 - current][0] >> 16,
                            (projected[1 - current][1] < 0 ? -(-projected[1 - current][1] >> 16) : projected[1 - current][1] >> 16) + offset);
                }
                // The main line is drawn last so it sits on top of the two outline copies.
                Painter.setColor(graphics, color);
                Camera.drawLine(graphics, projected[current][0] < 0 ? -(-projected[current][0] >> 16) : projected[current][0] >> 16,
                        projected[current][1] < 0 ? -(-projected[current][1] >> 16) : projected[current][1] >> 16,
                        projected[1 - current][0] < 0 ? -(-projected[1 - current][0] >> 16) : projected[1 - current][0] >> 16,
                        projected[1 - current][1] < 0 ? -(-projected[1 - current][1] >> 16) : projected[1 - current][1] >> 16);
            }
            // This copies the current point into the other slot. The check at the next step then
            // always compares against the point just drawn.
            projected[1 - current][0] = projected[current][0];
            projected[1 - current][1] = projected[current][1];
            depths[1 - current] = depths[current];
            current = 1 - current;
        }
    }

    private static void drawSegment(Graphics graphics, int[] from, int[] to, int color, int outlineColor) {
        segment[0][0] = from[0];
        segment[0][1] = from[1];
        segment[1][0] = to[0];
        segment[1][1] = to[1];
        // Both ends lie on the floor height whatever z the inputs carry. Only x and y are read.
        segment[0][2] = segment[1][2] = GameBounds.floorZ;
        drawPolyline(graphics, segment, 0, 2, color, outlineColor);
    }

    private static void buildArc() {
        // A new array is allocated on every call, so callers must not keep the old arcPoints.
        arcPoints = new int[11][3];
        int radius = GameBounds.radius;
        int offsetY = -GameBounds.offset;
        for (int i = 0; i <= 10; i++) {
            int step;
            // step is i in 16.16 and 838860 is about 0.2 of a quarter turn in 16.16. Point i
            // therefore sits at about i * 838860, and the 11 points span about half a turn. This
            // line adds a quarter turn to get a cosine.
            int cos = FixedMath.sin(((((step = i < 0 ? -(-i << 16) : i << 16) ^ 0xccccc) & 0x8000000) != 0
                    ? -(int) (-step * 838860L >> 16) : (int) (step * 838860L >> 16)) + 4194304);
            // Adding two quarter turns gives the sine phase plus half a turn, which negates it.
            int sin = FixedMath.sin((((step ^ 0xccccc) & 0x8000000) != 0 ? -(int) (-step * 838860L >> 16)
                    : (int) (step * 838860L >> 16)) + 4194304 + 4194304);
            arcPoints[i][0] = ((cos ^ radius) & 0x8000000) != 0 ? -(int) ((long) -cos * radius >> 16) : (int) ((long) cos * radius >> 16);
            arcPoints[i][1] = (((sin ^ radius) & 0x8000000) != 0 ? -(int) ((long) -sin * radius >> 16) : (int) ((long) sin * radius >> 16))
                    + offsetY;
            arcPoints[i][2] = 0;
        }
    }

    public static void updateRotations(int time) {
        for (int i = 0; i < GameState.objectCount; i++) {
            // Only objects whose bit is set in activeMask are turned. Bit i stands for object i,
            // so at most 32 objects can be covered.
            if ((GameState.activeMask & 1 << i) != 0) {
                int[] spin;
                // Spin values between -16 and 16 are treated as zero, and that axis is left
                // unrotated.
                if ((spin = GameState.spins[i])[0] <= -16 || spin[0] >= 16) {
                    int scaled;
                    int angle;
                    // wrap the angle into 0..16777216
                    for (angle = -((((scaled = spin[0] << 2) ^ 0xccc) & 0x8000000) != 0 ? -(int) (-scaled * 3276L >> 16)
                            : (int) (scaled * 3276L >> 16)); angle < 0; angle += 16777217) {}
                    for (; angle > 16777216; angle -= 16777217) {}
                    Camera.rotate(rotations[i], angle);
                }
                if (spin[1] <= -16 || spin[1] >= 16) {
                    int scaled;
                    int angle;
                    // The second spin axis uses << 4, so it turns four times faster than the first
                    // for the same value.
                    for (angle = -((((scaled = spin[1] << 4) ^ 0xccc) & 0x8000000) != 0 ? -(int) (-scaled * 3276L >> 16)
                            : (int) (scaled * 3276L >> 16)); angle < 0; angle += 16777217) {}
                    for (; angle > 16777216; angle -= 16777217) {}
                    // The direction is copied into the scratch vector so the cross product below
                    // reads it safely.
                    Vector3.copy(direction, GameState.directions[i]);
                    // rotation axis is the cross product of the direction and the up vector
                    axis[0] = (((direction[1] ^ upVector[2]) & 0x8000000) != 0 ? -(int) ((long) -direction[1] * upVector[2] >> 16)
                            : (int) ((long) direction[1] * upVector[2] >> 16)) - (((direction[2] ^ upVector[1]) & 0x8000000) != 0
                            ? -(int) ((long) -direction[2] * upVector[1] >> 16) : (int) ((long) direction[2] * upVector[1] >> 16));
                    axis[1] = (((direction[2] ^ upVector[0]) & 0x8000000) != 0 ? -(int) ((long) -direction[2] * upVector[0] >> 16)
                            : (int) ((long) direction[2] * upVector[0] >> 16)) - (((direction[0] ^ upVector[2]) & 0x8000000) != 0
                            ? -(int) ((long) -direction[0] * upVector[2] >> 16) : (int) ((long) direction[0] * upVector[2] >> 16));
                    axis[2] = (((direction[0] ^ upVector[1]) & 0x8000000) != 0 ? -(int) ((long) -direction[0] * upVector[1] >> 16)
                            : (int) ((long) direction[0] * upVector[1] >> 16)) - (((direction[1] ^ upVector[0]) & 0x8000000) != 0
                            ? -(int) ((long) -direction[1] * upVector[0] >> 16) : (int) ((long) direction[1] * upVector[0] >> 16));
                    // Both rotations are applied to rotations[i] in turn, so the order of the two
                    // blocks affects the result.
                    Camera.rotateAxis(rotations[i], axis, angle);
                }
            }
        }
    }
}
