package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Banner;
import unnamed.BaseCanvas;
import unnamed.BitmapFont;
import unnamed.Colors;
import unnamed.FixedMath;
import unnamed.Geometry;
import unnamed.ItemListener;
import unnamed.KeyState;
import unnamed.Layer;
import unnamed.Painter;
import unnamed.Rect;
import unnamed.SpriteSheet;
import unnamed.Ui;
import unnamed.Wrapper;

public final class GameScreen
        extends BaseCanvas implements ItemListener {
    public static GameState state;
    public static boolean showResultText = false;
    public static boolean paused = false;
    public static int gameMode = 0;
    public static int[] pairScore = new int[2];
    private static int roundNumber = 1;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int cuePower = 32768;
    private static Layer tableLayer;
    private static Layer shadowLayer;
    private static Image backgroundImage;
    private static Image floorImage;
    private static boolean resourcesLoaded = false;
    private static SpriteSheet[] ballSprites = new SpriteSheet[9];
    private static SpriteSheet[] ballHighlights;
    private static SpriteSheet ballShadow;
    private static SpriteSheet topShadow;
    private static SpriteSheet markerSprite;
    private static SpriteSheet clockIcon;
    private static SpriteSheet[] arrowSprites = new SpriteSheet[2];
    private static SpriteSheet frameSprite;
    private static SpriteSheet panelSprite;
    public static BitmapFont titleFont;
    private static int[] levelTimes = {120000, 120000, 120000, 120000, 115000, 100000, 145000, 120000};
    private static int[] pendingEvents = new int[0];
    public static int[][] scoreTable = new int[3][6];
    private static int[][] cueEnds = new int[2][3];
    public static int level = 1;
    private static int[] playerSlots = new int[4];
    private static boolean menuOpen = false;
    private static boolean overlayShown = false;
    private static Banner banner = new Banner();
    private static KeyState keyState = new KeyState(true);
    private static boolean blinkOn = false;
    private static int tick = 0;
    private static int cameraType = 0;
    private static int cameraStep = 1;
    private static int arrowMode = 0;
    private static int focusBall = 0;
    private static int lastTarget = -1;
    public static int nextScreen = -1;
    public static String resultText;
    private static String[] messages;
    private static int floorY;
    private static int floorHeight;
    private static int lastStage = -1;
    public static int difficulty = 1;
    private static int thinkCnt = 0;
    private static int transition = 0;
    private static boolean locked = false;
    private static int[] touchPoint = new int[2];
    private static int viewOffset;
    private static int viewTop;
    private static int viewShift;
    private static int[][][] cameraTable;
    private static int[] cameraFlip;
    private static int[] aimTarget;
    private static int[] aimDirection;
    private int padding = scaleXCoord(10);
    private static String headline;
    private static int headlineY;
    private static int pulseTime;
    private int footerY;
    private static int nextPanelWidth;
    private static int nextPanelTimer;
    private static int nextPanelSlide;
    private static int nextPanelBall;
    private static String[] softKeyLabels;
    private static String centerLabel;
    private static int[] softKeyWidths;
    private static int centerLabelWidth;
    private static Rect labelRect;
    private static int[] aimPoint;
    private static int[] bouncePoint;
    private static int[] aimEnd;
    private static int[] targetStart;
    private static int[] targetPoint;
    private static int[] targetEnd;
    private static int targetBall;
    private static boolean followAim;
    public static int[] cueDirection;
    private static int[] cueAxis;
    private static int[] cueSide;
    private static int[][] cuePoints;
    private static int[][] frontVerts;
    private static final short[] frontOutline;
    private static final short[] frontFaces;
    private static final short[] frontShade;
    private static int[][] backVerts;
    private static final short[] backOutline;
    private static final short[] backFaces;
    private static final int[] cueRadii;
    private static int[] wallPoint;
    private static int[] lightPoint;
    private static final int[][] tableEdges;
    private static int[][] cushionEdges;
    private static int[][] projected;
    private static int[][] ballScreen;
    private static int[] drawOrder;
    private static int visibleBalls;
    private static int[] spinFrames;
    private static int[] spinTransforms;
    public static boolean orderDirty;
    private static int[] tableClip;
    private static String leftSoftKey;
    private static String rightSoftKey;
    private static int leftSoftKeyStyle;
    private static int rightSoftKeyStyle;
    private static boolean leftSoftKeyAnimated;
    private static boolean rightSoftKeyAnimated;
    private static int softKeyFade;

    /**
     * Paints one whole game frame in order: camera and focus, background and floor, table edges,
     * light dot, aim-range circle, ball projection and depth sort, shadows, balls, cue, soft keys
     * and centre label, the per-stage HUD text, the headline, the next-ball panel, the clock and
     * the banner. Later layers overwrite earlier ones, so the order of these blocks is the draw
     * order on screen.
     */
    private void paintScene2(Graphics g) {
        updateCamera(cameraType);
        if (!menuOpen) {
            if (cameraType == 0) {
                // Any exception while focusing the camera drops the view offset and sets
                // orderDirty, so next frame every ball is projected and sorted again instead of
                // reusing stale screen positions.
                try {
                    // Focus priority: the focus ball in phase 1, then the selected ball (stage
                    // 13), the selected pocket (stage 14), the aim target while aiming (stages
                    // below 4), and otherwise the ball picked by the state; stage 8 leaves the
                    // camera where it is.
                    if (GameState.phase == 1) {
                        focusOn(GameState.ballPos[focusBall]);
                    } else if (state.stage == 13) {
                        focusOn(GameState.ballPos[GameState.selBall]);
                    } else if (state.stage == 14) {
                        focusOn(Court.pockets[GameState.selPocket]);
                    } else if (state.stage < 4) {
                        if (followAim) {
                            // The aim target is only recomputed while followAim is set; otherwise
                            // the camera keeps its last focus during aiming.
                            computeAimTarget(aimTarget, aimDirection);
                            if (targetBall > 0) {
                                // keep the view near the targeted ball
                                aimTarget[1] = aimTarget[1] < GameState.ballPos[targetBall][1] - 1687384 ? GameState.ballPos[targetBall][1] - 1687384
                                        : aimTarget[1] > GameState.ballPos[targetBall][1] + 1687384 ? GameState.ballPos[targetBall][1] + 1687384 : aimTarget[1];
                            }
                            // At this point aimTarget has its y clamped to within 1687384 of the
                            // targeted ball, so the view cannot drift too far from that ball along
                            // y.
                            focusOn(aimTarget);
                        }
                    } else if (state.stage != 8) {
                        int ballToShoot = state.pickBall();
                        focusOn(GameState.ballPos[ballToShoot]);
                    }
                } catch (Exception e) {
                    // Resetting viewOffset puts the floor back at its base position; see floorTop
                    // below.
                    viewOffset = 0;
                    orderDirty = true;
                    e.printStackTrace();
                }
            }
        }
        // SpriteSheet sets clipDirty after clipped drawing; the clip is reset to a rectangle twice
        // the screen size so later draws are not cut off. It is reset again before the cue for the
        // same reason.
        if (SpriteSheet.clipDirty) {
            g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
            SpriteSheet.clipDirty = false;
        }
        if (cameraType != 0) {
            // For non-top cameras the background and floor are mirrored (transform 2 is MIDP
            // TRANS_MIRROR) when cameraFlip marks this camera; anchor 20 is TOP|LEFT.
            int transform = cameraFlip[cameraType] == 1 ? 2 : 0;
            if (backgroundImage != null) {
                g.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), transform, 0, 0, 20);
            } else {
                Colors.setColor(g, 0);
                g.fillRect(0, 0, screenWidth, screenHeight - floorHeight);
            }
            if (floorImage != null) {
                // drawRegion throws if the requested region does not fit the image; the exception
                // is swallowed so a floor image of the wrong size only drops the floor, not the
                // frame.
                try {
                    g.drawRegion(floorImage, 0, 0, screenWidth, floorHeight, transform, 0, floorY, 20);
                } catch (Exception e) {
                }
            }
        } else {
            // In the top view the floor image scrolls with the camera: its top is the negated view
            // top plus the two offsets.
            int floorTop = -viewTop + viewOffset + viewShift;
            if (floorImage != null) {
                g.drawImage(floorImage, 0, floorTop, 20);
            }
            // Any gap between the bottom of the floor image and the screen bottom is filled black
            // so old pixels never show through.
            if (floorTop + floorHeight < screenHeight) {
                Colors.setColor(g, 0);
                g.fillRect(0, floorTop + floorHeight, screenWidth, screenHeight);
            }
        }
        drawEdges(g, tableEdges, 0, tableEdges.length);
        if (GameState.hasTable()) {
            // Cushion edges are drawn only when GameState.hasTable() is true; the outer table
            // edges are drawn always.
            drawEdges(g, cushionEdges, 0, cushionEdges.length);
        }
        // Coordinates are 16.16 fixed point: 65536 is 1.0. The light point sits at height 1585471
        // above the table origin and is projected to a single screen pixel.
        int lightHeight = 1585471;
        lightPoint[0] = 0;
        lightPoint[1] = lightHeight;
        lightPoint[2] = 0;
        Geometry.transform(projected[0], lightPoint);
        // Fixed to integer conversion that truncates toward zero rather than flooring: for -98304
        // (-1.5) this gives -1, where a plain >> 16 would give -2. The same pattern is used for
        // every screen coordinate below.
        int lightX = projected[0][0] < 0 ? -(-projected[0][0] >> 16) : projected[0][0] >> 16;
        int lightY = projected[0][1] < 0 ? -(-projected[0][1] >> 16) : projected[0][1] >> 16;
        Colors.setColor(g, 10326230);
        Colors.dot(g, lightX, lightY);
        Colors.setColor(g, 14939352);
        g.drawLine(lightX, lightY, lightX, lightY);
        // While phase 4 aims in stage 5 or 12, a circle of radius aimDistance is drawn around the
        // cue position.
        if (GameState.phase == 4 && GameState.aimDistance > 0 && (state.stage == 5 || state.stage == 12)) {
            // Squared distance between cue and ball 0 in 16.16: each product is done in long and
            // shifted right by 16 to stay in 16.16, then square-rooted. Example: a dx of 2.0
            // (131072) gives 131072 * 131072 >> 16 = 262144 (4.0), whose root is 2.0.
            int distToBall = FixedMath.sqrt((int) ((long) (GameState.cuePos[0] - GameState.ballPos[0][0]) * (GameState.cuePos[0] - GameState.ballPos[0][0]) >> 16)
                    + (int) ((long) (GameState.cuePos[1] - GameState.ballPos[0][1]) * (GameState.cuePos[1] - GameState.ballPos[0][1]) >> 16));
            // Green (0x00FF00) when the cue is inside aimDistance of ball 0, red (0xFF0000)
            // otherwise.
            int color = distToBall < GameState.aimDistance ? 65280 : 16711680;
            drawCircle(g, GameState.cuePos[0], GameState.cuePos[1], 81920, GameState.aimDistance, color);
        }
        // When orderDirty is set, the visibility mask is cleared and every active ball is
        // reprojected; otherwise only moving balls are.
        if (orderDirty) {
            visibleBalls = 0;
        }
        int visCount = 0;
        // activeMask, movingMask and visibleBalls are int bitmasks with one bit per ball, so these
        // loops rely on ballCount being at most 32.
        for (int b = 0; b < GameState.ballCount; b++) {
            if (orderDirty) {
                // A dirty frame also resets drawOrder to identity before it is sorted again.
                drawOrder[b] = b;
            }
            if ((GameState.activeMask & 1 << b) != 0) {
                if (orderDirty || (GameState.movingMask & 1 << b) != 0) {
                    // Depth defaults to 16777216 (256.0) before projection; inactive balls keep
                    // that value, which puts them first in the descending depth sort.
                    ballScreen[b][2] = 16777216;
                    visibleBalls &= ~(1 << b);
                    Geometry.transform(ballScreen[b], GameState.ballPos[b]);
                    visibleBalls |= 1 << b;
                    visCount++;
                    if (cameraType == 0) {
                        // The top camera uses one constant depth for every ball, so all balls use
                        // the same sprite frame and no sort is needed.
                        ballScreen[b][2] = 50462;
                    } else if (GameState.ballPos[b][2] < 0) {
                        int d0 = GameState.ballPos[b][0] - cameraTable[cameraType][3][0] < 0 ? -(GameState.ballPos[b][0] - cameraTable[cameraType][3][0])
                                : GameState.ballPos[b][0] - cameraTable[cameraType][3][0];
                        int d1 = GameState.ballPos[b][1] - cameraTable[cameraType][3][1] < 0 ? -(GameState.ballPos[b][1] - cameraTable[cameraType][3][1])
                                : GameState.ballPos[b][1] - cameraTable[cameraType][3][1];
                        if ((d0 > d1 ? d0 : d1) > 2359296) {
                            visibleBalls &= ~(1 << b);
                            // visCount drops again for a ball hidden here, so a frame where only
                            // far, sunk balls moved does not trigger a resort.
                            visCount--;
                        }
                    }
                }
            } else {
                ballScreen[b][2] = 16777216;
                visibleBalls &= ~(1 << b);
            }
        }
        // Top view: the two wall corners, lifted to z 81920, are projected to build the clip
        // rectangle for top shadows. Two pixels of margin on each side give x and y minus 2 and
        // width and height plus 4.
        if (cameraType == 0) {
            wallPoint[0] = Court.walls[0][0];
            wallPoint[1] = Court.walls[0][1];
            wallPoint[2] = 81920;
            Geometry.transform(projected[0], wallPoint);
            wallPoint[0] = Court.walls[1][0];
            wallPoint[1] = Court.walls[1][1];
            wallPoint[2] = 81920;
            Geometry.transform(projected[1], wallPoint);
            tableClip[0] = (projected[0][0] < 0 ? -(-projected[0][0] >> 16) : projected[0][0] >> 16) - 2;
            tableClip[1] = (projected[1][1] < 0 ? -(-projected[1][1] >> 16) : projected[1][1] >> 16) - 2;
            tableClip[2] = (projected[1][0] - projected[0][0] < 0 ? -(-(projected[1][0] - projected[0][0]) >> 16) : projected[1][0] - projected[0][0] >> 16) + 4;
            tableClip[3] = (projected[0][1] - projected[1][1] < 0 ? -(-(projected[0][1] - projected[1][1]) >> 16) : projected[0][1] - projected[1][1] >> 16) + 4;
        } else if (orderDirty || visCount > 0) {
            // sort the balls back to front by depth
            int[] order = drawOrder;
            int[][] screen = ballScreen;
            // Bubble sort on drawOrder by descending depth, so the farthest ball is drawn first.
            // Each pass restarts one index before the first swap of the previous pass; a pass with
            // no swap leaves low at order.length and ends the loop.
            int low = 0;
            int high = GameState.ballCount - 1;
            while (low < high) {
                int end = high;
                int start = low;
                low = order.length;
                for (int j = start; j < end; j++) {
                    if (screen[order[j]][2] < screen[order[j + 1]][2]) {
                        int temp = order[j];
                        order[j] = order[j + 1];
                        order[j + 1] = temp;
                        if (j < low) {
                            if ((low = j - 1) < 0) {
                                low = 0;
                            }
                        } else if (j > high) {
                            high = j + 1;
                        }
                    }
                }
            }
            // Clearing orderDirty lets later frames reproject only moving balls.
            orderDirty = false;
        }
        // Shadows go in a separate pass before any ball, so no shadow is painted over a ball.
        if (ballShadow != null) {
            for (int i = 0; i < GameState.ballCount; i++) {
                // The top view draws in ball index order; other cameras use the back-to-front
                // drawOrder.
                int b = cameraType == 0 ? i : drawOrder[i];
                if ((visibleBalls & 1 << b) != 0) {
                    int bx = ballScreen[b][0] < 0 ? -(-ballScreen[b][0] >> 16) : ballScreen[b][0] >> 16;
                    int by = ballScreen[b][1] < 0 ? -(-ballScreen[b][1] >> 16) : ballScreen[b][1] >> 16;
                    if (cameraType != 0) {
                        // Floor shadows are drawn only for balls resting at z 81920; a ball at any
                        // other height has none.
                        if (GameState.ballPos[b][2] == 81920) {
                            // Depth to frame index: depth times frameCount, shifted right by 16,
                            // clamped to the frame range, then reversed so a smaller depth picks a
                            // later frame. Example: 8 frames and depth 0.5 (32768) give index 4,
                            // so frame 3.
                            int scaled = ballScreen[b][2] * ballShadow.frameCount;
                            int index = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
                            int depth = index < 0 ? 0 : index > ballShadow.frameCount - 1 ? ballShadow.frameCount - 1 : index;
                            int f = ballShadow.frameCount - 1 - depth;
                            int ox = bx - (ballShadow.getWidth(f) >> 1);
                            // The shadow is centred horizontally on the ball and its vertical
                            // offset uses the ball sprite height of the same frame, so
                            // ballSprites[0] must have at least as many frames as ballShadow.
                            int oy = by + (ballSprites[0].getHeight(f) - ballShadow.getHeight(f) >> 1);
                            ballShadow.drawFrame(g, f, ox, oy);
                        }
                    } else {
                        // Top-view shadows are offset by the ball's world position: x / 12 pixels
                        // to the side and -y / 18 pixels up or down, so they appear to fall away
                        // from the centre of the table; they are clipped to tableClip.
                        int tx = bx + ((GameState.ballPos[b][0] < 0 ? -(-GameState.ballPos[b][0] >> 16) : GameState.ballPos[b][0] >> 16) / 12
                                - (topShadow.getWidth(0) >> 1));
                        int ty = by + (-(GameState.ballPos[b][1] < 0 ? -(-GameState.ballPos[b][1] >> 16) : GameState.ballPos[b][1] >> 16) / 18
                                - (topShadow.getHeight(0) >> 1));
                        topShadow.drawFrameClipped(g, 0, tx, ty, tableClip);
                    }
                }
            }
        }
        for (int i = 0; i < GameState.ballCount; i++) {
            int b = cameraType == 0 ? i : drawOrder[i];
            if ((visibleBalls & 1 << b) != 0) {
                int colourType = GameState.ballColor(b, gameMode);
                int bx = ballScreen[b][0] < 0 ? -(-ballScreen[b][0] >> 16) : ballScreen[b][0] >> 16;
                int by = ballScreen[b][1] < 0 ? -(-ballScreen[b][1] >> 16) : ballScreen[b][1] >> 16;
                // The same depth-to-frame mapping as the shadows, using the frame count of this
                // ball's colour sheet.
                int scaled = ballScreen[b][2] * ballSprites[colourType].frameCount;
                int index = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
                int depth = index < 0 ? 0 : index > ballSprites[colourType].frameCount - 1 ? ballSprites[colourType].frameCount - 1 : index;
                int f = ballSprites[colourType].frameCount - 1 - depth;
                // A failed sprite draw for one ball is swallowed so the remaining balls still
                // paint.
                try {
                    short w = ballSprites[colourType].getWidth(f);
                    short h = ballSprites[colourType].getHeight(f);
                    ballSprites[colourType].drawFrame(g, f, bx - (w >> 1), by - (h >> 1));
                    // Special balls get a highlight overlay taken from the sheet that matches the
                    // ball frame. The spin frame advances only while the ball moves, so a resting
                    // ball keeps its last spin.
                    if (GameState.isSpecial(b)) {
                        if ((GameState.movingMask & 1 << b) != 0) {
                            updateSpinFrame(b);
                        }
                        int spin = spinFrames[b];
                        // The spin index is clamped to the highlight sheet's frame range before
                        // drawing.
                        int hl = spin < 0 ? 0 : spin > ballHighlights[f].frameCount - 1 ? ballHighlights[f].frameCount - 1 : spin;
                        ballHighlights[f].drawFrameTransformed(g, hl, bx - (ballHighlights[f].getWidth(hl) >> 1), by - (ballHighlights[f].getHeight(hl) >> 1), spinTransforms[b]);
                    }
                } catch (Exception e) {
                }
            }
        }
        // The cue is built and drawn for stages 0 to 6 except stage 5.
        if (state.stage <= 6 && state.stage != 5) {
            // The cue axis points opposite the cue direction and lies flat (z 0).
            cueAxis[0] = -cueDirection[0];
            cueAxis[1] = -cueDirection[1];
            cueAxis[2] = 0;
            // side vector of the cue: cross product with the camera's up axis
            cueSide[0] = (((cueAxis[1] ^ cameraTable[cameraType][2][2]) & 0x8000000) != 0 ? -(int) ((long) -cueAxis[1] * cameraTable[cameraType][2][2] >> 16)
                    : (int) ((long) cueAxis[1] * cameraTable[cameraType][2][2] >> 16)) - (((cueAxis[2] ^ cameraTable[cameraType][2][1]) & 0x8000000) != 0
                    ? -(int) ((long) -cueAxis[2] * cameraTable[cameraType][2][1] >> 16) : (int) ((long) cueAxis[2] * cameraTable[cameraType][2][1] >> 16));
            cueSide[1] = (((cueAxis[2] ^ cameraTable[cameraType][2][0]) & 0x8000000) != 0 ? -(int) ((long) -cueAxis[2] * cameraTable[cameraType][2][0] >> 16)
                    : (int) ((long) cueAxis[2] * cameraTable[cameraType][2][0] >> 16)) - (((cueAxis[0] ^ cameraTable[cameraType][2][2]) & 0x8000000) != 0
                    ? -(int) ((long) -cueAxis[0] * cameraTable[cameraType][2][2] >> 16) : (int) ((long) cueAxis[0] * cameraTable[cameraType][2][2] >> 16));
            cueSide[2] = (((cueAxis[0] ^ cameraTable[cameraType][2][1]) & 0x8000000) != 0 ? -(int) ((long) -cueAxis[0] * cameraTable[cameraType][2][1] >> 16)
                    : (int) ((long) cueAxis[0] * cameraTable[cameraType][2][1] >> 16)) - (((cueAxis[1] ^ cameraTable[cameraType][2][0]) & 0x8000000) != 0
                    ? -(int) ((long) -cueAxis[1] * cameraTable[cameraType][2][0] >> 16) : (int) ((long) cueAxis[1] * cameraTable[cameraType][2][0] >> 16));
            // Cue distance behind the ball: 786432 (12.0) plus 12 times cuePower plus 81920
            // (1.25). Example: with cuePower 32768 (0.5) this is 12.0 + 6.0 + 1.25 = 19.25.
            int dist = 786432 + cuePower * 12 + 81920;
            boolean visible = true;
            // Stages 4 and 6 animate the cue over stageTime in three spans of maxTime: a pull and
            // push, one span at distance 0, and a third span driven by a cosine; after that the
            // cue is not drawn.
            if (state.stage == 4 || state.stage == 6) {
                if (state.stageTime < GameState.maxTime) {
                    int clamped = state.stageTime < 0 ? 0 : state.stageTime > GameState.maxTime ? GameState.maxTime : state.stageTime;
                    // ratio is the progress through the first span as 0..65536 (0.0 to 1.0); the
                    // long shift keeps clamped << 16 from overflowing.
                    int ratio = (int) (((long) clamped << 16) / GameState.maxTime);
                    int angle = ((ratio ^ 0x800000) & 0x8000000) != 0 ? -(int) (-ratio * 8388608L >> 16)
                            : (int) (ratio * 8388608L >> 16);
                    // pull is 1 - cos(angle); past angle 4194304 it is doubled, so the cue snaps
                    // forward faster in the second half of the span.
                    int pull = 65536 - FixedMath.cosFixed(angle);
                    if (angle > 4194304) {
                        pull <<= 1;
                    }
                    // dist is scaled by ease = 1 - pull, which shortens the cue's distance from
                    // the ball as pull grows.
                    int ease = 65536 - pull;
                    dist += ((ease ^ dist) & 0x8000000) != 0 ? -(int) ((long) -ease * dist >> 16)
                            : (int) ((long) ease * dist >> 16);
                } else if (state.stageTime < GameState.maxTime << 1) {
                    dist -= dist;
                } else if (state.stageTime < GameState.maxTime * 3) {
                    int clamped = state.stageTime - (GameState.maxTime << 1) < 0 ? 0
                            : state.stageTime - (GameState.maxTime << 1) > GameState.maxTime ? GameState.maxTime : state.stageTime - (GameState.maxTime << 1);
                    int ratio = (int) (((long) clamped << 16) / GameState.maxTime);
                    int cos = FixedMath.cosFixed(((ratio ^ 0x400000) & 0x8000000) != 0 ? -(int) (-ratio * 4194304L >> 16) : (int) (ratio * 4194304L >> 16));
                    dist += (((cos ^ 0x600000) & 0x8000000) != 0 ? -(int) (-cos * 6291456L >> 16)
                            : (int) (cos * 6291456L >> 16)) - dist;
                } else {
                    visible = false;
                }
            }
            if (visible) {
                // cueEnds[0] is the tip end at dist along the axis from cueBase; cueEnds[1] is the
                // butt end, 3932160 (60.0) further back.
                cueEnds[0][0] = GameState.cueBase[0] + (((cueAxis[0] ^ dist) & 0x8000000) != 0 ? -(int) ((long) -cueAxis[0] * dist >> 16)
                        : (int) ((long) cueAxis[0] * dist >> 16));
                cueEnds[0][1] = GameState.cueBase[1] + (((cueAxis[1] ^ dist) & 0x8000000) != 0 ? -(int) ((long) -cueAxis[1] * dist >> 16)
                        : (int) ((long) cueAxis[1] * dist >> 16));
                cueEnds[0][2] = GameState.cueBase[2] + (((cueAxis[2] ^ dist) & 0x8000000) != 0 ? -(int) ((long) -cueAxis[2] * dist >> 16)
                        : (int) ((long) cueAxis[2] * dist >> 16));
                cueEnds[1][0] = GameState.cueBase[0] + (((cueAxis[0] ^ dist + 3932160) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[0] * (dist + 3932160) >> 16) : (int) ((long) cueAxis[0] * (dist + 3932160) >> 16));
                cueEnds[1][1] = GameState.cueBase[1] + (((cueAxis[1] ^ dist + 3932160) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[1] * (dist + 3932160) >> 16) : (int) ((long) cueAxis[1] * (dist + 3932160) >> 16));
                cueEnds[1][2] = GameState.cueBase[2] + (((cueAxis[2] ^ dist + 3932160) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[2] * (dist + 3932160) >> 16) : (int) ((long) cueAxis[2] * (dist + 3932160) >> 16));
                // cuePoints hold four stations along the cue: tip (0), 2752512 (42.0) back (1),
                // 3866624 (59.0) back (2), and butt (3). The radii index for each vertex follows
                // this numbering.
                cuePoints[0][0] = cueEnds[0][0];
                cuePoints[0][1] = cueEnds[0][1];
                cuePoints[0][2] = cueEnds[0][2];
                cuePoints[3][0] = cueEnds[1][0];
                cuePoints[3][1] = cueEnds[1][1];
                cuePoints[3][2] = cueEnds[1][2];
                cuePoints[1][0] = GameState.cueBase[0] + (((cueAxis[0] ^ dist + 2752512) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[0] * (dist + 2752512) >> 16) : (int) ((long) cueAxis[0] * (dist + 2752512) >> 16));
                cuePoints[1][1] = GameState.cueBase[1] + (((cueAxis[1] ^ dist + 2752512) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[1] * (dist + 2752512) >> 16) : (int) ((long) cueAxis[1] * (dist + 2752512) >> 16));
                cuePoints[1][2] = GameState.cueBase[2] + (((cueAxis[2] ^ dist + 2752512) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[2] * (dist + 2752512) >> 16) : (int) ((long) cueAxis[2] * (dist + 2752512) >> 16));
                cuePoints[2][0] = GameState.cueBase[0] + (((cueAxis[0] ^ dist + 3866624) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[0] * (dist + 3866624) >> 16) : (int) ((long) cueAxis[0] * (dist + 3866624) >> 16));
                cuePoints[2][1] = GameState.cueBase[1] + (((cueAxis[1] ^ dist + 3866624) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[1] * (dist + 3866624) >> 16) : (int) ((long) cueAxis[1] * (dist + 3866624) >> 16));
                cuePoints[2][2] = GameState.cueBase[2] + (((cueAxis[2] ^ dist + 3866624) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[2] * (dist + 3866624) >> 16) : (int) ((long) cueAxis[2] * (dist + 3866624) >> 16));
                // Each pair of vertices is one station pushed plus and minus its cueRadii entry
                // along cueSide, so the cue is drawn as a flat ribbon facing the camera.
                frontVerts[0][0] = cuePoints[0][0] + (((cueSide[0] ^ cueRadii[0]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[0] * cueRadii[0] >> 16)
                        : (int) ((long) cueSide[0] * cueRadii[0] >> 16));
                frontVerts[0][1] = cuePoints[0][1] + (((cueSide[1] ^ cueRadii[0]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[1] * cueRadii[0] >> 16)
                        : (int) ((long) cueSide[1] * cueRadii[0] >> 16));
                frontVerts[0][2] = cuePoints[0][2] + (((cueSide[2] ^ cueRadii[0]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[2] * cueRadii[0] >> 16)
                        : (int) ((long) cueSide[2] * cueRadii[0] >> 16));
                frontVerts[1][0] = cuePoints[0][0] + (((cueSide[0] ^ -cueRadii[0]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[0] * -cueRadii[0] >> 16)
                        : (int) ((long) cueSide[0] * -cueRadii[0] >> 16));
                frontVerts[1][1] = cuePoints[0][1] + (((cueSide[1] ^ -cueRadii[0]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[1] * -cueRadii[0] >> 16)
                        : (int) ((long) cueSide[1] * -cueRadii[0] >> 16));
                frontVerts[1][2] = cuePoints[0][2] + (((cueSide[2] ^ -cueRadii[0]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[2] * -cueRadii[0] >> 16)
                        : (int) ((long) cueSide[2] * -cueRadii[0] >> 16));
                frontVerts[2][0] = cuePoints[1][0] + (((cueSide[0] ^ -cueRadii[1]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[0] * -cueRadii[1] >> 16)
                        : (int) ((long) cueSide[0] * -cueRadii[1] >> 16));
                frontVerts[2][1] = cuePoints[1][1] + (((cueSide[1] ^ -cueRadii[1]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[1] * -cueRadii[1] >> 16)
                        : (int) ((long) cueSide[1] * -cueRadii[1] >> 16));
                frontVerts[2][2] = cuePoints[1][2] + (((cueSide[2] ^ -cueRadii[1]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[2] * -cueRadii[1] >> 16)
                        : (int) ((long) cueSide[2] * -cueRadii[1] >> 16));
                frontVerts[3][0] = cuePoints[1][0] + (((cueSide[0] ^ cueRadii[1]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[0] * cueRadii[1] >> 16)
                        : (int) ((long) cueSide[0] * cueRadii[1] >> 16));
                frontVerts[3][1] = cuePoints[1][1] + (((cueSide[1] ^ cueRadii[1]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[1] * cueRadii[1] >> 16)
                        : (int) ((long) cueSide[1] * cueRadii[1] >> 16));
                frontVerts[3][2] = cuePoints[1][2] + (((cueSide[2] ^ cueRadii[1]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[2] * cueRadii[1] >> 16)
                        : (int) ((long) cueSide[2] * cueRadii[1] >> 16));
                // frontVerts[4] is the centre of station 2 with no side offset.
                frontVerts[4][0] = cuePoints[2][0];
                frontVerts[4][1] = cuePoints[2][1];
                frontVerts[4][2] = cuePoints[2][2];
                backVerts[0][0] = cuePoints[3][0] + (((cueSide[0] ^ cueRadii[3]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[0] * cueRadii[3] >> 16)
                        : (int) ((long) cueSide[0] * cueRadii[3] >> 16));
                backVerts[0][1] = cuePoints[3][1] + (((cueSide[1] ^ cueRadii[3]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[1] * cueRadii[3] >> 16)
                        : (int) ((long) cueSide[1] * cueRadii[3] >> 16));
                backVerts[0][2] = cuePoints[3][2] + (((cueSide[2] ^ cueRadii[3]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[2] * cueRadii[3] >> 16)
                        : (int) ((long) cueSide[2] * cueRadii[3] >> 16));
                backVerts[1][0] = cuePoints[3][0] + (((cueSide[0] ^ -cueRadii[3]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[0] * -cueRadii[3] >> 16)
                        : (int) ((long) cueSide[0] * -cueRadii[3] >> 16));
                backVerts[1][1] = cuePoints[3][1] + (((cueSide[1] ^ -cueRadii[3]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[1] * -cueRadii[3] >> 16)
                        : (int) ((long) cueSide[1] * -cueRadii[3] >> 16));
                backVerts[1][2] = cuePoints[3][2] + (((cueSide[2] ^ -cueRadii[3]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[2] * -cueRadii[3] >> 16)
                        : (int) ((long) cueSide[2] * -cueRadii[3] >> 16));
                backVerts[2][0] = cuePoints[2][0] + (((cueSide[0] ^ -cueRadii[2]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[0] * -cueRadii[2] >> 16)
                        : (int) ((long) cueSide[0] * -cueRadii[2] >> 16));
                backVerts[2][1] = cuePoints[2][1] + (((cueSide[1] ^ -cueRadii[2]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[1] * -cueRadii[2] >> 16)
                        : (int) ((long) cueSide[1] * -cueRadii[2] >> 16));
                backVerts[2][2] = cuePoints[2][2] + (((cueSide[2] ^ -cueRadii[2]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[2] * -cueRadii[2] >> 16)
                        : (int) ((long) cueSide[2] * -cueRadii[2] >> 16));
                backVerts[3][0] = cuePoints[2][0] + (((cueSide[0] ^ cueRadii[2]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[0] * cueRadii[2] >> 16)
                        : (int) ((long) cueSide[0] * cueRadii[2] >> 16));
                backVerts[3][1] = cuePoints[2][1] + (((cueSide[1] ^ cueRadii[2]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[1] * cueRadii[2] >> 16)
                        : (int) ((long) cueSide[1] * cueRadii[2] >> 16));
                backVerts[3][2] = cuePoints[2][2] + (((cueSide[2] ^ cueRadii[2]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[2] * cueRadii[2] >> 16)
                        : (int) ((long) cueSide[2] * cueRadii[2] >> 16));
                // The back part shares three vertices with the front part, so the two meshes meet
                // without a seam.
                backVerts[4][0] = frontVerts[4][0];
                backVerts[4][1] = frontVerts[4][1];
                backVerts[4][2] = frontVerts[4][2];
                backVerts[5][0] = frontVerts[2][0];
                backVerts[5][1] = frontVerts[2][1];
                backVerts[5][2] = frontVerts[2][2];
                backVerts[6][0] = frontVerts[3][0];
                backVerts[6][1] = frontVerts[3][1];
                backVerts[6][2] = frontVerts[3][2];
                if (SpriteSheet.clipDirty) {
                    g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                    SpriteSheet.clipDirty = false;
                }
                // Aim guides in stages 1 to 3: green from ball 0 to the aim point, a blue marker
                // there, then the path on to the bounce point and the aim end.
                if (state.stage >= 1 && state.stage < 4) {
                    drawSegment(g, GameState.ballPos[0], aimPoint, 65280);
                    drawCircle(g, aimPoint[0], aimPoint[1], 81920, 81920, 255);
                    // When the aim ends at the bounce point, the segment after the aim point is
                    // drawn white and no bounce marker is drawn.
                    if (aimEnd[0] == bouncePoint[0] && aimEnd[1] == bouncePoint[1]) {
                        drawSegment(g, aimPoint, bouncePoint, 16777215);
                    } else {
                        drawSegment(g, aimPoint, bouncePoint, 65280);
                        drawCircle(g, bouncePoint[0], bouncePoint[1], 81920, 81920, 255);
                        drawSegment(g, bouncePoint, aimEnd, 16777215);
                    }
                    // The red line for the targeted ball's path is drawn only when there is a
                    // target ball; its end marker appears only when the end differs from the
                    // contact point.
                    if (targetBall > 0) {
                        drawSegment(g, targetStart, targetPoint, 16711680);
                        if (targetEnd[0] != targetPoint[0] || targetEnd[1] != targetPoint[1]) {
                            drawCircle(g, targetPoint[0], targetPoint[1], 81920, 81920, 16777215);
                            drawSegment(g, targetPoint, targetEnd, 16711680);
                        }
                    }
                }
                // Fill order is layering: front faces, then back faces, then the front outline,
                // then the shaded front faces, then the back outline last on top.
                Colors.setColor(g, 10326230);
                Geometry.fillFaces(g, frontVerts, frontFaces);
                Colors.setColor(g, 16128);
                Geometry.fillFaces(g, backVerts, backFaces);
                Colors.setColor(g, 14939352);
                Geometry.strokeFaces(g, frontVerts, frontOutline);
                Colors.setColor(g, 3092271);
                Geometry.fillFaces(g, frontVerts, frontShade);
                Colors.setColor(g, 0);
                Geometry.strokeFaces(g, backVerts, backOutline);
            }
        }
        // The bar background is drawn at Menu.barY, but the soft keys are placed against the
        // bottom of Ui.softKeyBar.
        int barY = screenHeight - Ui.softKeyBar.getHeight(0);
        Menu.barSprite.drawFrame(g, 0, 0, Menu.barY);
        if (menuOpen) {
            // With the menu open only the right soft key is drawn, with fade 0.
            softKeyFade = 0;
            Ui.drawSoftKey(g, 1, rightSoftKey, barY, 0, rightSoftKeyStyle);
        } else {
            // softKeyFade is replaced once stageTime passes 196608 (3.0): it becomes stageTime -
            // 3.0 clamped to 0..1.0. Example: stageTime 229376 (3.5) gives 32768. When it reaches
            // 1.0 the keys stop animating.
            softKeyFade = 65536 - transition;
            if (state.stageTime > 196608 && (softKeyFade = state.stageTime - 196608 < 0 ? 0 : state.stageTime - 196608 > 65536 ? 65536 : state.stageTime - 196608) == 65536) {
                leftSoftKeyAnimated = false;
                rightSoftKeyAnimated = false;
            }
            if (leftSoftKey != null) {
                // Keys not marked animated always draw at full fade (65536).
                Ui.drawSoftKey(g, 0, leftSoftKey, barY, leftSoftKeyAnimated ? softKeyFade : 65536, leftSoftKeyStyle);
            }
            if (rightSoftKey != null) {
                Ui.drawSoftKey(g, 1, rightSoftKey, barY, rightSoftKeyAnimated ? softKeyFade : 65536, rightSoftKeyStyle);
            }
        }
        if (GameState.phase != 1) {
            // The centre label and its two soft-key labels sit vertically centred in the soft-key
            // bar; they are hidden in phase 1.
            int itemY = screenHeight - Ui.softKeyBar.getHeight(0) + (Ui.softKeyBar.getHeight(0) - Ui.smallFont.getHeight()) / 2;
            int labelX = screenWidth - labelRect.width >> 1;
            short labelHeight = Ui.labelFont.getHeight();
            labelRect.width = (short) centerLabelWidth;
            labelRect.height = (short) labelHeight;
            labelRect.x = (short) labelX;
            labelRect.y = (short) itemY;
            int labelRight = labelX + labelRect.width;
            Ui.labelFont.drawString(g, centerLabel, labelRect.x, labelRect.y, labelRect);
            int leftFade = leftSoftKeyAnimated ? softKeyFade : 65536;
            // The left label's width grows with the fade, so it is revealed from its right edge as
            // the fade rises.
            labelRect.width = (short) (leftFade * softKeyWidths[0] < 0 ? -(-(leftFade * softKeyWidths[0]) >> 16) : leftFade * softKeyWidths[0] >> 16);
            labelRect.height = (short) labelHeight;
            labelRect.x = (short) (labelX - labelRect.width - scaleXCoord(2));
            labelRect.y = (short) itemY;
            Ui.labelFont.drawString(g, softKeyLabels[0], labelRect.x, labelRect.y, labelRect);
            int rightFade = rightSoftKeyAnimated ? softKeyFade : 65536;
            labelRect.width = (short) softKeyWidths[1];
            labelRect.height = (short) labelHeight;
            labelRect.x = (short) (labelRight + scaleXCoord(2));
            labelRect.y = (short) itemY;
            // The right label is drawn shifted left by (1 - fade) times its width, so it slides
            // into place as the fade rises.
            Ui.labelFont.drawString(g, softKeyLabels[1],
                    labelRect.x
                    - ((65536 - rightFade) * labelRect.width < 0 ? -(-((65536 - rightFade) * labelRect.width) >> 16) : (65536 - rightFade) * labelRect.width >> 16),
                    labelRect.y, labelRect);
        }
        // HUD rows start one eighth down the screen; footerY is one eighth up from the bottom,
        // less one title line.
        int yBase = screenHeight / 8;
        short lineH = titleFont.getHeight();
        this.footerY = screenHeight - yBase - lineH;
        switch (state.stage) {
            case 0: {
                if (!GameState.thinking) {
                    drawCenteredText(g, titleFont, "\u4f60\u51fb\u7403", yBase);
                }
                int portrait = 0;
                if (GameState.playerMode == 1) {
                    portrait = GameState.currentPlayer == 0 ? 0 : 1;
                }
                int tx = screenWidth - Opponents.portraits.getWidth(0) >> 1;
                int ty = yBase + lineH * 3;
                Painter.drawFrame(g, Opponents.portraits, portrait, tx, ty, null);
                if (GameState.playerMode == 1) {
                    drawCenteredText(g, Ui.smallFont, Opponents.names[portrait == 1 ? GameState.opponentIdx : 0], ty + Opponents.portraits.getHeight(0) + 4);
                } else {
                    drawCenteredText(g, Ui.smallFont, "\u73a9\u5bb6" + (GameState.currentPlayer + 1),
                            ty + Opponents.portraits.getHeight(0) + 4);
                }
                if (GameState.placing) {
                    drawCenteredText(g, Ui.smallFont, "\u653e\u7f6e\u4e3b\u7403", yBase + (lineH << 3));
                } else if (GameState.inHand) {
                    drawCenteredText(g, Ui.smallFont, "\u624b\u4e2d\u7403", yBase + (lineH << 3));
                }
                // In stage 0 the prompt under the portrait is shown only after thinkCnt passes
                // 8192, unless difficulty is 0 or 2.
                if (thinkCnt <= 8192 && difficulty != 0 && difficulty != 2) {
                    break;
                }
                if (GameState.thinking) {
                    drawCenteredText(g, Ui.smallFont, "\u601d\u8003\u4e2d...", this.footerY);
                    break;
                }
                if (difficulty == 0) {
                    drawCenteredText(g, Ui.smallFont, "\u6309\u786e\u8ba4\u952e\u6216\uff15\u952e", this.footerY);
                }
                break;
            }
            case 1:
                drawAimHud(g);
                break;
            case 2:
                drawPowerHud(g);
                break;
            case 3:
                drawPowerHud(g);
                drawSpinHud(g);
                break;
            case 5: {
                // Status lines take rows 2 to 4 when infoFlags is set, which pushes the event text
                // down to start at row 5.
                int firstLine = 2;
                if (Menu.mode == 4) {
                    if (difficulty == 0) {
                        drawCenteredText(g, Ui.smallFont, "\u6309\u786e\u8ba4\u952e\u6216\uff15\u952e", this.footerY);
                    }
                } else if (GameState.phase == 0) {
                    if (GameState.infoFlags != 0) {
                        drawStatusLines(g, yBase, lineH, 2);
                        firstLine = 5;
                    }
                    String name;
                    if (GameState.playerMode == 0) {
                        int currentPlayer = GameState.playerIndex();
                        name = "\u73a9\u5bb6" + (currentPlayer + 1);
                    } else {
                        name = GameState.currentPlayer == 0 ? Opponents.names[GameState.opponentIdx] : Opponents.names[0];
                    }
                    String who = name;
                    String line1 = "";
                    String line2 = "";
                    String line3 = "";
                    // Texts per last event: negative values are special outcomes, 0 reports how
                    // many balls were pocketed (singular for 1), and unknown codes leave all lines
                    // empty.
                    switch (GameState.lastEvent) {
                        case -6:
                            if (GameState.scores[GameState.currentPlayer] > 0) {
                                line1 = "\u5931\u53bb\u6d3b\u529b";
                                break;
                            }
                            line1 = "\u73a9\u5bb6" + (GameState.currentPlayer + 1);
                            line2 = "\u88ab\u6d88\u9664";
                            break;
                        case -5:
                        case -4:
                            line1 = "\u6e38\u620f\u7ed3\u675f|";
                            break;
                        case -3:
                            line1 = "\u672c\u8f6e\u7ed3\u675f";
                            break;
                        case -2:
                            line1 = who + " " + "\u83b7\u5f97";
                            line2 = "\u8fde\u51fb";
                            break;
                        case -1:
                            line1 = who + " " + "\u83b7\u5f97";
                            line2 = "\u624b\u4e2d\u7403";
                            break;
                        case 0:
                            if (GameState.pocketed == 0) {
                                line1 = "\u6ca1\u6709";
                                line2 = "\u51fb\u5165";
                            } else if (GameState.pocketed == 1) {
                                line1 = "1 \u7403";
                                line2 = "\u51fb\u5165";
                            } else {
                                line1 = GameState.pocketed + " " + "\u7403";
                                line2 = "\u51fb\u5165";
                            }
                            line3 = "\u672c\u8f6e\u7ed3\u675f";
                            break;
                        case 2:
                            line1 = "\u7403";
                            line2 = "\u51fb\u5165";
                            line3 = "\u672c\u8f6e\u7ed3\u675f";
                            break;
                        default:
                            break;
                    }
                    // The event lines appear one after another at stageTime 0.5, 1.0 and 1.5;
                    // difficulty 2 shows them all at once.
                    if (difficulty == 2 || state.stageTime > 32768) {
                        drawCenteredText(g, titleFont, line1, yBase + lineH * (firstLine + 1));
                    }
                    if (difficulty == 2 || state.stageTime > 65536) {
                        drawCenteredText(g, titleFont, line2, yBase + lineH * (firstLine + 2));
                    }
                    if (difficulty == 2 || state.stageTime > 98304) {
                        drawCenteredText(g, titleFont, line3, yBase + lineH * (firstLine + 4));
                    }
                    if (difficulty == 0 && state.stageTime > 81920) {
                        if (GameState.phase == 0 && GameState.thinking && !GameState.finished && !GameState.quitting && Menu.mode != 4) {
                            drawCenteredText(g, Ui.smallFont, "\u601d\u8003\u4e2d...", this.footerY);
                        } else {
                            drawCenteredText(g, Ui.smallFont, "\u6309\u786e\u8ba4\u952e\u6216\uff15\u952e", this.footerY);
                        }
                    }
                }
                // The remaining-shots text in this stage is shown only in phase 3, or in phase 4
                // before the game is finished.
                if (GameState.phase != 3 && (GameState.phase != 4 || GameState.finished)) {
                    break;
                }
                if (state.stageTime > 32768) {
                    if (GameState.talent == 0) {
                        drawCenteredText(g, titleFont, "\u4f60\u8bd5\u4e0b", yBase + (lineH << 1));
                        drawCenteredText(g, Ui.smallFont, "\u4f60\u6709", yBase + (lineH << 2));
                        drawCenteredText(g, Ui.smallFont, "" + GameState.remaining, yBase + lineH * 5);
                        drawCenteredText(g, Ui.smallFont, "\u6746\u5269\u4f59", yBase + lineH * 6);
                    } else {
                        drawCenteredText(g, titleFont, "\u4e0d\u8d70\u8fd0", yBase + (lineH << 1));
                        drawCenteredText(g, Ui.smallFont, "\u4f60\u6709", yBase + (lineH << 2));
                        drawCenteredText(g, Ui.smallFont, "" + GameState.remaining, yBase + lineH * 5);
                        drawCenteredText(g, Ui.smallFont, "\u6746\u5269\u4f59", yBase + lineH * 6);
                        if (!GameState.hitBall) {
                            drawCenteredText(g, Ui.smallFont, "\u6b63\u786e\u51fb\u5165", yBase + lineH * 7);
                            drawCenteredText(g, Ui.smallFont, "\u7403!", yBase + (lineH << 3));
                        } else if (!GameState.hitCue) {
                            drawCenteredText(g, Ui.smallFont, "\u6b63\u786e\u51fb\u6746", yBase + lineH * 7);
                            drawCenteredText(g, Ui.smallFont, "\u7403!", yBase + (lineH << 3));
                        }
                    }
                }
                if (state.stageTime > 65536) {
                    drawCenteredText(g, Ui.smallFont, "\u6309\u786e\u8ba4\u952e\u6216\uff15\u952e", this.footerY);
                }
                break;
            }
            case 8: {
                // Camera arrows blink between two yellows. arrowMode 0 shows only the bottom
                // arrow, 1 all four, 2 top, left and right.
                int color = blinkOn ? 16776960 : 12566272;
                if (arrowMode == 0 || arrowMode == 1) {
                    // lerpFixed slides each arrow in from off screen as transition goes from 0 to
                    // 1.0.
                    int fade = lerpFixed(transition, screenHeight, Menu.barY - padding);
                    drawTriangle(g, screenWidth / 2 - padding / 2, fade, screenWidth / 2 + padding / 2, fade, screenWidth / 2, fade + padding, color);
                }
                if (arrowMode == 1 || arrowMode == 2) {
                    int fade = lerpFixed(transition, -padding, 0);
                    drawTriangle(g, screenWidth / 2 - padding / 2, fade + padding, screenWidth / 2 + padding / 2, fade + padding, screenWidth / 2, fade,
                            color);
                }
                if (arrowMode != 1 && arrowMode != 2) {
                    break;
                }
                int fade = lerpFixed(transition, -padding, 0);
                int fadea = lerpFixed(transition, screenWidth + padding, screenWidth);
                drawTriangle(g, fade + padding, screenHeight / 2 - padding / 2, fade + padding, screenHeight / 2 + padding / 2, fade, screenHeight / 2, color);
                drawTriangle(g, fadea - padding, screenHeight / 2 - padding / 2, fadea - padding, screenHeight / 2 + padding / 2, fadea, screenHeight / 2, color);
                break;
            }
            case 9:
                // Stage 9 and 10 rings differ only in radius: 163840 (2.5) and 122880 (1.875).
                drawCircle(g, GameState.ballPos[focusBall][0], GameState.ballPos[focusBall][1], 81920, 163840, 65280);
                break;
            case 10:
                drawCircle(g, GameState.ballPos[focusBall][0], GameState.ballPos[focusBall][1], 81920, 122880, 65280);
                break;
            case 11:
                // The banner and prompt appear only after stageTime 0.5, or at once on difficulty
                // 2.
                if (difficulty != 2 && state.stageTime <= 32768) {
                    break;
                }
                banner.paint(g);
                if (state.stageTime > 65536) {
                    drawCenteredText(g, Ui.smallFont, "\u6309\u786e\u8ba4\u952e\u6216\uff15\u952e", this.footerY);
                }
                break;
            case 12: {
                if (GameState.phase == 0) {
                    if (gameMode != 4) {
                        boolean twoPlayers = GameState.playerMode == 0;
                        String result;
                        // Outcomes 0 and 1 are wins or losses and 4 and 5 name a side; any other
                        // value shows a fixed error text.
                        switch (GameState.outcome) {
                            case 0:
                                result = twoPlayers ? "\u73a9\u5bb61\u80dc\u5229" : "\u4f601\u80dc\u5229";
                                break;
                            case 1:
                                result = twoPlayers ? "\u73a9\u5bb62\u80dc\u5229" : "\u4f601\u5931\u8d25";
                                break;
                            case 4:
                                result = twoPlayers ? "\u73a9\u5bb61" : "\u4f60";
                                break;
                            case 5:
                                result = twoPlayers ? "\u73a9\u5bb62" : Opponents.names[GameState.opponentIdx];
                                break;
                            default:
                                result = "\u9519\u8bef!";
                                break;
                        }
                        if (difficulty == 2 || state.stageTime > 32768) {
                            drawCenteredText(g, titleFont, result, yBase + lineH);
                        }
                    } else if (difficulty == 2 || state.stageTime > 32768) {
                        int winner = GameState.winnerIndex();
                        drawCenteredText(g, titleFont, "\u73a9\u5bb6" + (winner + 1),
                                yBase + lineH);
                        drawCenteredText(g, titleFont, "\u80dc\u5229", yBase + (lineH << 1));
                    }
                    if (GameState.infoFlags != 0) {
                        drawStatusLines(g, yBase, lineH, 6);
                    }
                }
                // Score line: mode 3 shows frame scores and frame number, the other modes the pair
                // score and roundNumber. Portraits sit at one eighth and seven eighths of the
                // screen width.
                if (GameState.phase == 0 && gameMode != 4 && (difficulty == 2 || state.stageTime > 32768)) {
                    int round = gameMode == 3 ? GameState.frameNumber : roundNumber;
                    int leftScore = gameMode == 3 ? GameState.scores[0] : pairScore[0];
                    int rightScore = gameMode == 3 ? GameState.scores[1] : pairScore[1];
                    drawCenteredText(g, titleFont,
                            "" + leftScore + " (" + round + ") " + rightScore, yBase + lineH * 3);
                    int halfWidth = Opponents.portraits.getWidth(0) >> 1;
                    int halfHeight = Opponents.portraits.getHeight(0) >> 1;
                    int column = screenWidth >> 3;
                    Painter.drawFrame(g, Opponents.portraits, 0, column - halfWidth, yBase + (lineH << 2) - halfHeight, null);
                    Painter.drawFrame(g, Opponents.portraits, GameState.playerMode == 1 ? 1 : 0, column * 7 - halfWidth, yBase + (lineH << 2) - halfHeight, null);
                }
                if (GameState.phase == 2) {
                    if (difficulty == 2 || state.stageTime > 16384) {
                        drawCenteredText(g, titleFont, "\u65f6\u95f4\u6311\u6218", yBase + lineH);
                    }
                    if (difficulty == 2 || state.stageTime > 32768) {
                        // activeMask equal to 1 means only ball 0 is still active; the time left
                        // is then shown in whole seconds.
                        if (GameState.activeMask == 1) {
                            drawCenteredText(g, titleFont, "\u4f601\u80dc\u5229", yBase + lineH * 3);
                            if (difficulty == 2 || state.stageTime > 65536) {
                                drawCenteredText(g, Ui.smallFont,
                                        "" + GameState.timeLeft / 1000 + "\u79d2\u5269\u4f59", yBase + lineH * 5);
                            }
                        } else {
                            drawCenteredText(g, titleFont, "\u65f6\u95f4\u5230", yBase + (lineH << 2));
                        }
                    }
                }
                if (GameState.phase == 3) {
                    if (GameState.talent == 2) {
                        if (difficulty == 2 || state.stageTime > 16384) {
                            drawCenteredText(g, titleFont, "\u505a\u7684\u597d", yBase + (lineH << 1));
                        }
                        if (difficulty == 2 || state.stageTime > 32768) {
                            drawCenteredText(g, titleFont, "\u8868\u6f14\u7ed3\u675f", yBase + (lineH << 2));
                        }
                    } else {
                        if (difficulty == 2 || state.stageTime > 16384) {
                            drawCenteredText(g, titleFont, "\u4e0d\u8d70\u8fd0", yBase + (lineH << 1));
                        }
                        if (difficulty == 2 || state.stageTime > 32768) {
                            drawCenteredText(g, titleFont, "", yBase + (lineH << 2));
                        }
                    }
                }
                if (GameState.phase == 4) {
                    if (GameState.talent == 2) {
                        if (difficulty == 2 || state.stageTime > 16384) {
                            drawCenteredText(g, titleFont, "$game.matchsummary.talent.won.line0$", yBase + (lineH << 1));
                        }
                        if (difficulty == 2 || state.stageTime > 32768) {
                            drawCenteredText(g, titleFont, "$game.matchsummary.talent.won.line1$", yBase + (lineH << 2));
                        }
                    } else {
                        if (difficulty == 2 || state.stageTime > 16384) {
                            drawCenteredText(g, titleFont, "$game.matchsummary.talent.lost.line0$", yBase + (lineH << 1));
                        }
                        if (difficulty == 2 || state.stageTime > 32768) {
                            drawCenteredText(g, titleFont, "$game.matchsummary.talent.lost.line1$", yBase + (lineH << 2));
                        }
                    }
                }
                if (showResultText && (difficulty == 2 || state.stageTime > 65536 && resultText.length() > 0)) {
                    drawCenteredText(g, Ui.smallFont, resultText, yBase + (lineH << 3));
                }
                if (state.stageTime > 65536) {
                    drawCenteredText(g, Ui.smallFont, "\u6309\u786e\u8ba4\u952e\u6216\uff15\u952e", this.footerY);
                }
                break;
            }
            case 13: {
                // pulseTime wraps back to 0 after 1.0, so the ring repeats once per unit of delta
                // time.
                if ((pulseTime += Wrapper.delta) > 65536) {
                    pulseTime = 0;
                }
                // Shifting left by 16 and dividing by 65536 leaves pulse equal to pulseTime.
                int pulse = (int) (((long) pulseTime << 16) / 65536L);
                // Radius is 1.25 plus 1.25 times the pulse, growing from 81920 to 163840 over one
                // cycle.
                int radius = 81920 + (((0x14000 ^ pulse) & 0x8000000) != 0 ? -(int) (-81920L * pulse >> 16)
                        : (int) (81920L * pulse >> 16));
                if (GameState.selBall != -1) {
                    drawCircle(g, GameState.ballPos[GameState.selBall][0], GameState.ballPos[GameState.selBall][1], 81920, radius, 65280);
                }
                break;
            }
            case 14: {
                if ((pulseTime += Wrapper.delta) > 65536) {
                    pulseTime = 0;
                }
                int pulse = (int) (((long) pulseTime << 16) / 65536L);
                int outerRadius = 81920 + (((0x14000 ^ pulse) & 0x8000000) != 0 ? -(int) (-81920L * pulse >> 16)
                        : (int) (81920L * pulse >> 16));
                // The inner ring grows from 0 while the outer ring grows from 1.25, giving two
                // circles a fixed 1.25 apart.
                int innerRadius = ((0x14000 ^ pulse) & 0x8000000) != 0 ? -(int) (-81920L * pulse >> 16)
                        : (int) (81920L * pulse >> 16);
                if (GameState.selPocket != -1) {
                    drawCircle(g, Court.pockets[GameState.selPocket][0], Court.pockets[GameState.selPocket][1], 81920, outerRadius, 65280);
                    drawCircle(g, Court.pockets[GameState.selPocket][0], Court.pockets[GameState.selPocket][1], 81920, innerRadius, 65280);
                }
                break;
            }
            case 15:
                if (hasPopup()) {
                    drawPopup(g);
                }
                // After stageTime 5.0 the popup is closed and the screen given by nextScreen is
                // shown, once per frame while this holds.
                if (state.stageTime > 327680) {
                    closePopup();
                    showScreen(nextScreen);
                }
                break;
            case 16: {
                int row = 1;
                for (int stat = 0; stat < 6; stat++) {
                    // Stats 2 and 3 are skipped; stat 1 is shown as a whole percentage of stat 0.
                    // Example: 3 against 4 shows 75%.
                    if (stat != 2 && stat != 3) {
                        int value = scoreTable[1][stat];
                        boolean percent = false;
                        if (stat == 1) {
                            value = value > 0 ? value * 100 / scoreTable[1][0] : 0;
                            percent = true;
                        }
                        // Each stat pair appears after stat times 10922 (about one sixth of 1.0),
                        // so the rows reveal in turn.
                        if (state.stageTime > stat * 10922) {
                            drawCenteredText(g, titleFont, statLabel(stat), yBase + lineH * row++);
                            drawCenteredText(g, titleFont,
                                    "" + value + (percent ? "%" : ""),
                                    yBase + lineH * row++);
                        }
                    }
                }
                if (state.stageTime > 65536) {
                    drawCenteredText(g, Ui.smallFont, "\u6309\u786e\u8ba4\u952e\u6216\uff15\u952e", this.footerY);
                }
                break;
            }
            case 17: {
                drawCenteredText(g, titleFont, "\u9009\u62e9\u73a9\u5bb6\u6570", yBase + lineH * 3);
                drawCenteredText(g, titleFont, "" + GameState.playerCount, yBase + (lineH << 2));
                // The arrows sit one number-width left and right of centre, so they move apart as
                // the number gets wider.
                short countWidth = titleFont.stringWidth("" + GameState.playerCount);
                int arrowSize = scaleXCoord(8);
                int leftX = screenWidth / 2 - countWidth;
                int rightX = screenWidth / 2 + countWidth;
                int upY = yBase + (lineH << 2) + arrowSize + lineH / 4;
                drawTriangle(g, leftX - arrowSize / 2, upY, leftX + arrowSize / 2, upY, leftX, upY - arrowSize, 16776960);
                int downY = yBase + (lineH << 2) + lineH / 4;
                drawTriangle(g, rightX - arrowSize / 2, downY, rightX + arrowSize / 2, downY, rightX, downY + arrowSize, 16776960);
                break;
            }
            case 18: {
                int row = 1;
                for (int player = 0; player < GameState.playerCount; player++) {
                    // Only players with a positive score are listed; each row appears after player
                    // times 10922, and rows close up with no gaps.
                    if (state.stageTime > player * 10922 && GameState.scores[player] > 0) {
                        drawCenteredText(g, titleFont,
                                "\u73a9\u5bb6" + (player + 1) + ": " + GameState.scores[player], yBase + lineH * row++);
                    }
                }
                if (state.stageTime > 98304) {
                    drawCenteredText(g, Ui.smallFont, "\u6309\u786e\u8ba4\u952e\u6216\uff15\u952e", this.footerY);
                }
                break;
            }
            default:
                break;
        }
        if (headline != null) {
            short h = titleFont.getHeight();
            int progress = transition;
            // In stages 1 to 3 the headline starts to retract once stageTime passes 3.0, reaching
            // 0 at 4.0; the smaller of that and transition wins.
            if (state.stage >= 1 && state.stage <= 3) {
                int fade = state.stageTime > 196608 ? 65536 - (state.stageTime - 196608) : 65536;
                int clamped = fade < 0 ? 0 : fade > 65536 ? 65536 : fade;
                progress = clamped < transition ? clamped : transition;
            }
            // The headline slides from one line above the screen down to one line below the top.
            headlineY = lerpFixed(progress, -h, h);
            drawCenteredText(g, titleFont, headline, headlineY);
        }
        if (GameState.phase == 0 || GameState.phase == 2) {
            // The next-ball panel is shown in phases 0 and 2 for stages below 5 or stage 10,
            // unless the last stage was 5.
            if ((state.stage < 5 || state.stage == 10) && lastStage != 5) {
                int active = state.activeBallMask();
                // The target counts as lost while aiming if the targeted ball has left the active
                // mask; lastTarget is only updated while the target is still active.
                boolean targetLost = state.stage >= 1 && state.stage <= 3 && targetBall != -1 && (active & 1 << targetBall) == 0;
                // wouldHitBall is the first active ball, or -1 when none is.
                int wouldHitBall = FixedMath.firstSetBit(active, -1);
                if (!targetLost) {
                    lastTarget = targetBall;
                }
                if (GameState.phase == 0 && gameMode != 3 && gameMode != 4) {
                    // The panel uses frame frameCount * 4 / 7 of the ball sheet. Example: 7 frames
                    // give frame 4.
                    int wouldFrame = (ballSprites[0].frameCount << 2) / 7;
                    short nextWidth = Ui.labelFont.stringWidth("\u4e0b\u4e00\u4e2a:");
                    // Mode 2 shows two balls, so the panel is widened by 2.2 ball widths instead
                    // of one; it also grows to fit the text line.
                    nextPanelWidth = gameMode == 2 ? nextWidth + ballSprites[0].getWidth(wouldFrame) * 22 / 10 : nextWidth + ballSprites[0].getWidth(wouldFrame);
                    String wouldHitString = "";
                    if (GameState.inHand) {
                        wouldHitString = "\u624b\u4e2d\u7403";
                    } else if (wouldHitBall != -1) {
                        if (gameMode != 0 && gameMode != 1) {
                            if (gameMode == 2) {
                                wouldHitString = wouldHitBall + " " + "\u7403";
                            } else {
                                wouldHitString = "\u5f00\u59cb";
                            }
                        } else if (!GameState.firstShot) {
                            if (gameMode == 0) {
                                String colorName;
                                switch (GameState.ballColor(wouldHitBall, gameMode)) {
                                    case 0:
                                        colorName = "\u767d\u7403";
                                        break;
                                    case 1:
                                        colorName = "\u9ec4\u7403";
                                        break;
                                    case 2:
                                        colorName = "\u84dd\u7403";
                                        break;
                                    case 3:
                                        colorName = "\u7ea2\u7403";
                                        break;
                                    case 4:
                                        colorName = "\u7d2b\u7403";
                                        break;
                                    case 5:
                                        colorName = "\u6a59\u7403";
                                        break;
                                    case 6:
                                        colorName = "\u7eff\u7403";
                                        break;
                                    case 7:
                                        colorName = "\u8910\u7403";
                                        break;
                                    case 8:
                                        colorName = "\u9ed1\u7403";
                                        break;
                                    default:
                                        colorName = "\u9519\u8bef";
                                        break;
                                }
                                wouldHitString = colorName;
                            } else if (GameState.isSpecial(wouldHitBall)) {
                                wouldHitString = "\u82b1\u7403";
                            } else {
                                wouldHitString = "\u8272\u7403";
                            }
                        } else {
                            wouldHitString = "\u5f00\u59cb";
                        }
                    }
                    short labelWidth;
                    if ((labelWidth = Ui.labelFont.stringWidth(wouldHitString)) > nextPanelWidth) {
                        nextPanelWidth = labelWidth;
                    }
                    if (difficulty == 0) {
                        // slide the panel in after a short delay, out when the target changes
                        if (wouldHitBall != nextPanelBall || targetLost) {
                            nextPanelTimer = 0;
                            nextPanelBall = wouldHitBall;
                        }
                        // After 2.0 of timer the panel slides in at width times delta times 2 per
                        // frame in 16.16, so the full slide takes 0.5 of delta time; before that
                        // it slides back out.
                        if ((nextPanelTimer += Wrapper.delta) > 131072 && nextPanelSlide < nextPanelWidth << 16) {
                            nextPanelSlide += nextPanelWidth * Wrapper.delta << 1;
                        }
                        if (nextPanelTimer < 131072 && nextPanelSlide > 0) {
                            nextPanelSlide -= nextPanelWidth * Wrapper.delta << 1;
                        }
                        // The slide is held between 0 and the panel width, both in 16.16.
                        nextPanelSlide = nextPanelSlide < 0 ? 0 : nextPanelSlide > nextPanelWidth << 16 ? nextPanelWidth << 16 : nextPanelSlide;
                    }
                    // Slide is in pixels; 0 means fully on screen, larger values push the panel
                    // off the right edge.
                    int slide = nextPanelSlide < 0 ? -(-nextPanelSlide >> 16) : nextPanelSlide >> 16;
                    int wouldHitBall2 = -1;
                    if (gameMode == 2) {
                        // In mode 2 the second ball is the next active bit after the first.
                        wouldHitBall2 = FixedMath.firstSetBit(GameState.activeMask, wouldHitBall);
                    }
                    short inc = titleFont.getHeight();
                    int x = screenWidth - ballSprites[0].getWidth(wouldFrame);
                    if (wouldHitBall2 != -1) {
                        x = screenWidth - ballSprites[0].getWidth(wouldFrame) * 22 / 10;
                    }
                    int x2 = screenWidth - ballSprites[0].getWidth(wouldFrame);
                    if (wouldHitBall != -1) {
                        int color = GameState.ballColor(wouldHitBall, gameMode);
                        ballSprites[color].drawFrame(g, wouldFrame, slide + x, 0);
                        if (GameState.isSpecial(wouldHitBall)) {
                            ballHighlights[wouldFrame].drawFrame(g, 0, slide + x, 0);
                        }
                        if (wouldHitBall2 != -1) {
                            int color2 = GameState.ballColor(wouldHitBall2, gameMode);
                            ballSprites[color2].drawFrame(g, wouldFrame, slide + x2, 0);
                            if (GameState.isSpecial(wouldHitBall2)) {
                                ballHighlights[wouldFrame].drawFrame(g, 0, slide + x2, 0);
                            }
                        }
                    }
                    Ui.labelFont.drawString(g, "\u4e0b\u4e00\u4e2a:", slide + x - nextWidth, 0, fullScreenRect);
                    short hitWidth = Ui.labelFont.stringWidth(wouldHitString);
                    Ui.labelFont.drawString(g, wouldHitString, slide + screenWidth - hitWidth, inc, fullScreenRect);
                    if (blinkOn) {
                        // While blinking, a question mark covers the ball slot when no ball can be
                        // hit, and an exclamation mark when the target was lost.
                        if (wouldHitBall == -1) {
                            short markWidth = Ui.labelFont.stringWidth("?");
                            Ui.labelFont.drawString(g, "?", slide + x + (ballSprites[0].getWidth(wouldFrame) >> 1) - (markWidth >> 1), 0, fullScreenRect);
                        } else if (targetLost) {
                            short markWidth = titleFont.stringWidth("!");
                            titleFont.drawString(g, "!", slide + x + (ballSprites[0].getWidth(wouldFrame) >> 1) - (markWidth >> 1), 0, fullScreenRect);
                        }
                    }
                }
            }
        }
        if (GameState.phase == 2 && state.stage < 11) {
            // timeLeft is in milliseconds. Example: 125000 gives 2:05, with seconds zero-padded to
            // two digits.
            int seconds = GameState.timeLeft / 1000 % 60;
            int minutes = GameState.timeLeft / 60000;
            String msg = "" + minutes + ":" + Wrapper.zeroPad(seconds, 2, '0');
            // The clock text starts just right of the clock icon's width.
            titleFont.drawString(g, msg, clockIcon.getWidth(0), 0, fullScreenRect);
        }
        // The banner is painted only on difficulty 0 during the first 5.0 of a stage, when the
        // menu allows it.
        if (Menu.bannerEnabled && canShowBanner() && difficulty == 0 && state.stageTime < 327680 && banner != null) {
            banner.paint(g);
        }
    }
}
