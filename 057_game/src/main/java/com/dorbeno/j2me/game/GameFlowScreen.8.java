/*
 * Renders one frame of the pool table: it selects the camera for shotCount, scrolls the top view
 * (shotCount 0) toward a target that depends on the state, then layers the background image, wall
 * lines, a marker, the balls with their face overlays, foreground images, the cue shapes and
 * aiming guides, and finally the header. Ball positions from GameSession are projected through
 * Graphics2D into 16.16 screen coordinates plus a depth, which stay in projectedSprites between
 * calls. visibleMask and spriteIndex record which balls to draw and in what order. needsRedraw
 * forces every active ball to be reprojected and the order to be reset; without it only balls
 * flagged in movingMask are reprojected. Camera views sort by depth and draw through spriteIndex,
 * while the top view draws in ball order and clips some sprites to the projected table bounds.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.sys.FixedMath;

import unnamed.Graphics2D;
import unnamed.GraphicsUtil;
import unnamed.Listener;
import unnamed.ScreenSize;
import unnamed.Sprite;
import unnamed.VectorMath;

public final class GameFlowScreen extends PoolGame implements Listener {

    private static String[] texts;
    private static String[] labels;

    /**
     * Height of the background band: the camera views use it as the height of the imageBall
     * region, and the top view uses it to find where the black fill below the image starts.
     */
    private static int bandHeight;

    private static byte[][] tileData;

    private static boolean active = false;
    private static boolean loaded = false;

    private static int[] offset = new int[2];

    private static int[][] grid;
    private static int baseY;
    private static int labelY;
    private static int labelX;

    /**
     * Indexed by shotCount; entry [2] is the 3-vector crossed with the cue direction to get the
     * sideways offset, and entry [3] is the reference point for culling balls with negative z.
     */
    private static int[][][] cameraSetups;
    private static int[] cameraIndices;
    /**
     * Indexed by shotCount; a value of 1 selects transform 2 for the background, cue and table
     * images.
     */
    private static int[] regionFlags;
    /**
     * Scroll target filled by computeAim; when a ball is selected, its y is clamped near that ball
     * before scrolling.
     */
    private static int[] cueBallPos;
    private static int[] bounds2;
    private static int[] aimTarget;
    private static int[] lineEndA;
    private static int[] lineEndB;
    private static int[] ballPos;
    private static int[] lineMidA;
    private static int[] lineMidB;
    /**
     * Index of the selected target ball; values above 0 enable the scroll clamp and the second
     * guide line.
     */
    private static int prevSelected;
    /**
     * When set, paintScene recomputes the scroll target for states below 5; when clear, the view
     * keeps its last scroll.
     */
    private static boolean dirty;
    /**
     * Scratch point used to project the two table corners at ball height.
     */
    private static int[] pointBuffer;
    private static int[] viewPoint;
    private static int[][] cameraOffsets;
    private static int[][] wallLines;
    private static int[][] overlayLines;
    private static int[][] drawPoints;
    /**
     * Per ball: [0] and [1] are the projected x and y in 16.16 pixels, and [2] is a 16.16 depth in
     * 0..1 used to pick sprite frames and, in camera views, the sort.
     */
    private static int[][] projectedSprites;
    /**
     * Order in which camera views draw balls; it is reset to 0..n-1 whenever needsRedraw is set,
     * then reordered by sortByDepth.
     */
    private static int[] spriteIndex;
    /**
     * One bit per ball (bit = 1 << ball), so it can describe ball indices 0 to 31; a set bit means
     * the ball is drawn.
     */
    private static int visibleMask;
    private static int[] faceStyle;
    private static int[] faceStyleExtra;
    /**
     * While true, every active ball is reprojected and the draw order is reset; only the
     * camera-view sort clears it, so this method never clears it in the top view.
     */
    public static boolean needsRedraw;
    /**
     * Top-view clip rectangle as x, y, width, height in pixels, built from the projected table
     * corners.
     */
    private static int[] bounds;

    // Paints the playing field seen from the current camera, the balls and the aiming guide.
    private void paintScene(Graphics graphics) {
        // Runs first so every projection below uses the camera data for the current view.
        this.selectCamera(shotCount);
        // Scrolling happens only in the top view and only while no ball moves; the chain picks one
        // target per state, the first match wins, and state 8 gets no scroll.
        if (!isBallMoving && shotCount == 0) {
            try {
                // followMode 1 takes priority over every state check and follows the ball at index
                // pocketedCount.
                if (GameSession.followMode == 1) {
                    this.scrollToTarget(GameSession.ballPositions[pocketedCount]);
                } else if (stateManager.state == 13) {
                    this.scrollToTarget(GameSession.ballPositions[GameSession.focusBall]);
                } else if (stateManager.state == 14) {
                    this.scrollToTarget(ViewConfig.focusPoints[GameSession.focusPoint]);
                } else if (stateManager.state < 5) {
                    // The target is rebuilt only when dirty is set; otherwise no scroll call is
                    // made in these states.
                    if (dirty) {
                        computeAim(cueBallPos, bounds2);
                        if (prevSelected > 0) {
                            // Clamps the target's y to within scrollRange of the selected ball's
                            // y. Example: ball y 100, range 30, target 150 gives 130; a target of
                            // 90 stays 90.
                            cueBallPos[1] = cueBallPos[1] < GameSession.ballPositions[prevSelected][1] - ViewConfig.scrollRange
                                    ? GameSession.ballPositions[prevSelected][1] - ViewConfig.scrollRange
                                    : cueBallPos[1] > GameSession.ballPositions[prevSelected][1] + ViewConfig.scrollRange
                                    ? GameSession.ballPositions[prevSelected][1] + ViewConfig.scrollRange : cueBallPos[1];
                        }
                        this.scrollToTarget(cueBallPos);
                    }
                } else if (stateManager.state != 8) {
                    // Every other state except 8 follows the ball named by getFocusBall.
                    int focus = stateManager.getFocusBall();
                    this.scrollToTarget(GameSession.ballPositions[focus]);
                }
            } catch (Exception e) {
                // Any failure while locating a target, such as an index out of range, resets baseY
                // to 0 and forces a full reprojection.
                baseY = 0;
                needsRedraw = true;
                e.printStackTrace();
            }
        }
        // Sprite drawing can leave a narrowed clip, so when Sprite.clipDirty is set the clip is
        // widened to the whole screen (twice centerX by twice centerY) and the flag is cleared;
        // the same check comes before later drawing stages.
        if (Sprite.clipDirty) {
            graphics.setClip(0, 0, ScreenSize.centerX << 1, ScreenSize.centerY << 1);
            Sprite.clipDirty = false;
        }
        // Camera views draw a fixed region of imageBall, timerTicks wide and bandHeight tall, at
        // the origin; the top view draws the whole image shifted by the scroll instead.
        if (shotCount != 0) {
            // transform 2 mirrors the image horizontally
            int transform = regionFlags[shotCount] == 1 ? 2 : 0;
            if (imageBall != null) {
                try {
                    // Failures from drawRegion are ignored so the rest of the frame still renders.
                    graphics.drawRegion(imageBall, 0, 0, timerTicks, bandHeight, transform, 0, 0, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {}
            }
        } else {
            // top = baseY + labelX - labelY. Example: baseY 40, labelX 10, labelY 60 gives -10, so
            // the image starts 10 pixels above the screen.
            int top = -labelY + baseY + labelX;
            if (imageBall != null) {
                graphics.drawImage(imageBall, 0, top, Graphics.TOP | Graphics.LEFT);
            }
            // When the image ends above menuSelection, the area below it is filled with black so
            // nothing stale shows there.
            if (top + bandHeight < menuSelection) {
                GraphicsUtil.setColor(graphics, 0);
                graphics.fillRect(0, top + bandHeight, timerTicks, menuSelection);
            }
        }

        // Both line sets use the same pair of colours; the overlay set is added only while
        // showsOverlay returns true.
        drawLines(graphics, wallLines, 0, wallLines.length, 14939352, 10272722);
        if (GameSession.showsOverlay()) {
            drawLines(graphics, overlayLines, 0, overlayLines.length, 14939352, 10272722);
        }
        int markerY = ViewConfig.markerY;
        if (Sprite.clipDirty) {
            graphics.setClip(0, 0, ScreenSize.centerX << 1, ScreenSize.centerY << 1);
            Sprite.clipDirty = false;
        }
        // The marker point (0, markerY, 0) is projected with the current camera, and the 16.16
        // result is converted to pixels.
        viewPoint[0] = 0;
        viewPoint[1] = markerY;
        viewPoint[2] = 0;
        Graphics2D.project(drawPoints[0], viewPoint);
        // The conversion truncates toward zero: -98304 (-1.5) becomes -1, where a plain >> 16
        // would give -2. The same pattern is used for every pixel conversion below.
        int markerScreenX = drawPoints[0][0] < 0 ? -(-drawPoints[0][0] >> 16) : drawPoints[0][0] >> 16;
        int markerScreenY = drawPoints[0][1] < 0 ? -(-drawPoints[0][1] >> 16) : drawPoints[0][1] >> 16;
        GraphicsUtil.setColor(graphics, 10272722);
        // The marker is drawn in the second colour, then its centre pixel is set in the first
        // colour through a zero-length line.
        GraphicsUtil.drawMarker(graphics, markerScreenX, markerScreenY);
        GraphicsUtil.setColor(graphics, 14939352);
        graphics.drawLine(markerScreenX, markerScreenY, markerScreenX, markerScreenY);

        // Project the balls that changed and work out which of them are visible
        if (needsRedraw) {
            visibleMask = 0;
        }
        int visibleCount = 0;
        for (int ball = 0; ball < GameSession.ballCount; ball++) {
            if (needsRedraw) {
                spriteIndex[ball] = ball;
            }
            // An inactive ball gets depth 16777216 (256.0 in 16.16) and loses its visible bit.
            if ((GameSession.activeMask & 1 << ball) != 0) {
                if (needsRedraw || (GameSession.movingMask & 1 << ball) != 0) {
                    projectedSprites[ball][2] = 16777216;
                    visibleMask &= ~(1 << ball);
                    // The visible bit is cleared before the projection and set again after it, and
                    // the ball is counted as changed.
                    Graphics2D.project(projectedSprites[ball], GameSession.ballPositions[ball]);
                    visibleMask |= 1 << ball;
                    visibleCount++;
                    // Turns the projected third component z into depth = (1 - z) / 2 in 16.16: z =
                    // -65536 gives 65536, z = 0 gives 32768, and z = 65536 gives 0. The long cast
                    // keeps the << 16 from overflowing.
                    projectedSprites[ball][2] = (int) (((long) (131072 - (projectedSprites[ball][2] + 65536)) << 16) / 131072L);
                    // The top view gives every ball the same depth, topViewDepth; camera views may
                    // instead cull a ball whose z is negative.
                    if (shotCount == 0) {
                        projectedSprites[ball][2] = ViewConfig.topViewDepth;
                    } else if (GameSession.ballPositions[ball][2] < 0) {
                        // dx and dy are the absolute x and y distances from the camera's reference
                        // point cameraSetups[shotCount][3].
                        int dx = GameSession.ballPositions[ball][0] - cameraSetups[shotCount][3][0] < 0
                                ? -(GameSession.ballPositions[ball][0] - cameraSetups[shotCount][3][0])
                                : GameSession.ballPositions[ball][0] - cameraSetups[shotCount][3][0];
                        int dy = GameSession.ballPositions[ball][1] - cameraSetups[shotCount][3][1] < 0
                                ? -(GameSession.ballPositions[ball][1] - cameraSetups[shotCount][3][1])
                                : GameSession.ballPositions[ball][1] - cameraSetups[shotCount][3][1];
                        // The larger of dx and dy is compared against 2359296 (36.0). Example: dx
                        // 40.0 and dy 10.0 give 40.0, so the ball is hidden and is not counted.
                        if ((dx > dy ? dx : dy) > 2359296) {
                            visibleMask &= ~(1 << ball);
                            visibleCount--;
                        }
                    }
                }
            } else {
                projectedSprites[ball][2] = 16777216;
                visibleMask &= ~(1 << ball);
            }
        }
        // Top view: the two table corners are projected at ball height and turned into bounds with
        // a 2-pixel margin on every side. Example: corners at pixels (10, 100) and (90, 20) give
        // 8, 18, 84, 84.
        if (shotCount == 0) {
            pointBuffer[0] = ViewConfig.tableCorners[0][0];
            pointBuffer[1] = ViewConfig.tableCorners[0][1];
            pointBuffer[2] = ViewConfig.ballRadius;
            Graphics2D.project(drawPoints[0], pointBuffer);
            pointBuffer[0] = ViewConfig.tableCorners[1][0];
            pointBuffer[1] = ViewConfig.tableCorners[1][1];
            pointBuffer[2] = ViewConfig.ballRadius;
            Graphics2D.project(drawPoints[1], pointBuffer);
            bounds[0] = (drawPoints[0][0] < 0 ? -(-drawPoints[0][0] >> 16) : drawPoints[0][0] >> 16) - 2;
            bounds[1] = (drawPoints[1][1] < 0 ? -(-drawPoints[1][1] >> 16) : drawPoints[1][1] >> 16) - 2;
            bounds[2] = (drawPoints[1][0] - drawPoints[0][0] < 0 ? -(-(drawPoints[1][0] - drawPoints[0][0]) >> 16) : drawPoints[1][0] - drawPoints[0][0] >> 16) + 4;
            bounds[3] = (drawPoints[0][1] - drawPoints[1][1] < 0 ? -(-(drawPoints[0][1] - drawPoints[1][1]) >> 16) : drawPoints[0][1] - drawPoints[1][1] >> 16) + 4;
        } else if (needsRedraw || visibleCount > 0) {
            sortByDepth(spriteIndex, projectedSprites);
            needsRedraw = false;
        }
        // In camera views cueSprite is drawn only for balls whose z equals ballRadius; in the top
        // view tableSprite is drawn per ball, offset by the ball's position and clipped to bounds.
        if (cueSprite != null) {
            for (int i = 0; i < GameSession.ballCount; i++) {
                // Camera views follow the sorted order; the top view uses plain ball order because
                // every depth there is equal.
                int ball = shotCount == 0 ? i : spriteIndex[i];
                if ((visibleMask & 1 << ball) != 0) {
                    int screenX = projectedSprites[ball][0] < 0 ? -(-projectedSprites[ball][0] >> 16) : projectedSprites[ball][0] >> 16;
                    int screenY = projectedSprites[ball][1] < 0 ? -(-projectedSprites[ball][1] >> 16) : projectedSprites[ball][1] >> 16;
                    if (shotCount != 0) {
                        if (GameSession.ballPositions[ball][2] == ViewConfig.ballRadius) {
                            try {
                                // Frame = depth * frameCount >> 16, clamped to 0..frameCount-1,
                                // then reversed. With 8 frames: depth 32768 gives 4, then frame 3;
                                // depth 0 gives frame 7; depth 65536 gives 8, clamped to 7, then
                                // frame 0.
                                int scaled = projectedSprites[ball][2] * cueSprite.frameCount;
                                int frame = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
                                frame = frame < 0 ? 0 : frame > cueSprite.frameCount - 1 ? cueSprite.frameCount - 1 : frame;
                                frame = cueSprite.frameCount - 1 - frame;
                                int drawX = screenX - (cueSprite.getWidth(frame) >> 1);
                                // Shifts the sprite down by half the height difference between the
                                // ballSprites[0] frame and this frame, so their vertical centres
                                // line up.
                                int drawY = screenY + (ballSprites[0].getHeight(frame) - cueSprite.getHeight(frame) >> 1);
                                cueSprite.draw(graphics, frame, drawX, drawY);
                            } catch (Exception e) {}
                        }
                    } else {
                        // Shifts the sprite by the ball's table x in pixels divided by 12 and by
                        // minus its y divided by 18, then centres it. Example: x 120.0 moves it 10
                        // pixels right of the ball.
                        int drawX = screenX + ((GameSession.ballPositions[ball][0] < 0 ? -(-GameSession.ballPositions[ball][0] >> 16) : GameSession.ballPositions[ball][0] >> 16) / 12
                                - (tableSprite.getWidth(0) >> 1));
                        int drawY = screenY + (-(GameSession.ballPositions[ball][1] < 0 ? -(-GameSession.ballPositions[ball][1] >> 16) : GameSession.ballPositions[ball][1] >> 16) / 18
                                - (tableSprite.getHeight(0) >> 1));
                        tableSprite.drawClipped(graphics, 0, drawX, drawY, bounds);
                    }
                }
            }
        }
        // imageCue is drawn with its bottom edge on menuSelection and uses the same mirror choice
        // as the background.
        if (shotCount != 0) {
            int transform = regionFlags[shotCount] == 1 ? 2 : 0;
            if (imageCue != null) {
                try {
                    graphics.drawRegion(imageCue, 0, 0, imageCue.getWidth(), imageCue.getHeight(), transform, 0,
                            menuSelection - imageCue.getHeight(), Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Second projection pass, the same as the first. When the first pass in a camera view
        // cleared needsRedraw, this pass reprojects only balls in movingMask and re-sorts only if
        // any were.
        if (needsRedraw) {
            visibleMask = 0;
        }
        int changedCount = 0;
        for (int ball = 0; ball < GameSession.ballCount; ball++) {
            if (needsRedraw) {
                spriteIndex[ball] = ball;
            }
            if ((GameSession.activeMask & 1 << ball) != 0) {
                if (needsRedraw || (GameSession.movingMask & 1 << ball) != 0) {
                    projectedSprites[ball][2] = 16777216;
                    visibleMask &= ~(1 << ball);
                    Graphics2D.project(projectedSprites[ball], GameSession.ballPositions[ball]);
                    visibleMask |= 1 << ball;
                    changedCount++;
                    projectedSprites[ball][2] = (int) (((long) (131072 - (projectedSprites[ball][2] + 65536)) << 16) / 131072L);
                    if (shotCount == 0) {
                        projectedSprites[ball][2] = ViewConfig.topViewDepth;
                    } else if (GameSession.ballPositions[ball][2] < 0) {
                        int dx = GameSession.ballPositions[ball][0] - cameraSetups[shotCount][3][0] < 0
                                ? -(GameSession.ballPositions[ball][0] - cameraSetups[shotCount][3][0])
                                : GameSession.ballPositions[ball][0] - cameraSetups[shotCount][3][0];
                        int dy = GameSession.ballPositions[ball][1] - cameraSetups[shotCount][3][1] < 0
                                ? -(GameSession.ballPositions[ball][1] - cameraSetups[shotCount][3][1])
                                : GameSession.ballPositions[ball][1] - cameraSetups[shotCount][3][1];
                        if ((dx > dy ? dx : dy) > 2359296) {
                            visibleMask &= ~(1 << ball);
                            changedCount--;
                        }
                    }
                }
            } else {
                projectedSprites[ball][2] = 16777216;
                visibleMask &= ~(1 << ball);
            }
        }
        if (shotCount == 0) {
            pointBuffer[0] = ViewConfig.tableCorners[0][0];
            pointBuffer[1] = ViewConfig.tableCorners[0][1];
            pointBuffer[2] = ViewConfig.ballRadius;
            Graphics2D.project(drawPoints[0], pointBuffer);
            pointBuffer[0] = ViewConfig.tableCorners[1][0];
            pointBuffer[1] = ViewConfig.tableCorners[1][1];
            pointBuffer[2] = ViewConfig.ballRadius;
            Graphics2D.project(drawPoints[1], pointBuffer);
            bounds[0] = (drawPoints[0][0] < 0 ? -(-drawPoints[0][0] >> 16) : drawPoints[0][0] >> 16) - 2;
            bounds[1] = (drawPoints[1][1] < 0 ? -(-drawPoints[1][1] >> 16) : drawPoints[1][1] >> 16) - 2;
            bounds[2] = (drawPoints[1][0] - drawPoints[0][0] < 0 ? -(-(drawPoints[1][0] - drawPoints[0][0]) >> 16) : drawPoints[1][0] - drawPoints[0][0] >> 16) + 4;
            bounds[3] = (drawPoints[0][1] - drawPoints[1][1] < 0 ? -(-(drawPoints[0][1] - drawPoints[1][1]) >> 16) : drawPoints[0][1] - drawPoints[1][1] >> 16) + 4;
        } else if (needsRedraw || changedCount > 0) {
            sortByDepth(spriteIndex, projectedSprites);
            needsRedraw = false;
        }
        // Draws the balls: kind comes from getSpriteIndex, the frame comes from the depth as for
        // cueSprite, and the top view switches to ballShadows at frame 0.
        for (int i = 0; i < GameSession.ballCount; i++) {
            int ball = shotCount == 0 ? i : spriteIndex[i];
            if ((visibleMask & 1 << ball) != 0) {
                int kind = GameSession.getSpriteIndex(ball);
                int screenX = projectedSprites[ball][0] < 0 ? -(-projectedSprites[ball][0] >> 16) : projectedSprites[ball][0] >> 16;
                int screenY = projectedSprites[ball][1] < 0 ? -(-projectedSprites[ball][1] >> 16) : projectedSprites[ball][1] >> 16;
                int scaled = projectedSprites[ball][2] * ballSprites[kind].frameCount;
                int frame = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
                frame = frame < 0 ? 0 : frame > ballSprites[kind].frameCount - 1 ? ballSprites[kind].frameCount - 1 : frame;
                frame = ballSprites[kind].frameCount - 1 - frame;
                Sprite[] sprite = ballSprites;
                if (shotCount == 0) {
                    sprite = ballShadows;
                    frame = 0;
                }
                // Each ball has its own try block, so a failed draw skips only that ball.
                try {
                    short width = sprite[kind].getWidth(frame);
                    short height = sprite[kind].getHeight(frame);
                    sprite[kind].draw(graphics, frame, screenX - (width >> 1), screenY - (height >> 1));
                    // The overlay is drawn only for balls where hasFace is true, and shadeFace is
                    // called only while that ball is moving.
                    if (GameSession.hasFace(ball)) {
                        if ((GameSession.movingMask & 1 << ball) != 0) {
                            shadeFace(ball);
                        }

                        // face overlay, in the top view picked by the ball's drawn width
                        int style = faceStyle[ball];
                        // Clamps the style into the frame range of overlaySprites[frame]. Example:
                        // style 5 with 4 frames gives 3; a negative style gives 0.
                        int faceFrame = style < 0 ? 0
                                : style > overlaySprites[frame].frameCount - 1 ? overlaySprites[frame].frameCount - 1 : style;
                        // Picks the first overlay set at least as wide as the drawn ball; if none
                        // is wide enough, frame stays 0.
                        if (shotCount == 0) {
                            for (int size = 0; size < overlaySprites.length; size++) {
                                if (overlaySprites[size].getWidth(0) >= width) {
                                    frame = size;
                                    break;
                                }
                            }
                        }
                        // The overlay is centred on the ball, and faceStyleExtra for that ball is
                        // passed to the draw.
                        overlaySprites[frame].drawWithStyle(graphics, faceFrame,
                                screenX - (overlaySprites[frame].getWidth(faceFrame) >> 1),
                                screenY - (overlaySprites[frame].getHeight(faceFrame) >> 1), faceStyleExtra[ball]);
                    }
                } catch (Exception e) {}
            }
        }
        // imageTable is drawn with its bottom edge on menuSelection; when it is mirrored,
        // shotCount 6 or 13 adds imageBackdrop and 4 or 11 adds imageLogo at the top left.
        if (shotCount != 0) {
            int transform = regionFlags[shotCount] == 1 ? 2 : 0;

            if (imageTable != null) {
                try {
                    graphics.drawRegion(imageTable, 0, 0, imageTable.getWidth(), imageTable.getHeight(), transform, 0,
                            menuSelection - imageTable.getHeight(), Graphics.TOP | Graphics.LEFT);

                    if ((transform & 2) == 2) {
                        if (shotCount == 6 || shotCount == 13) {
                            graphics.drawImage(imageBackdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
                        } else if (shotCount == 4 || shotCount == 11) {
                            graphics.drawImage(imageLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The cue and guides are drawn in states up to 7 except 6; the cue direction ballAngles is
        // the negated x and y of ballVelocities[0..1] with z set to 0.
        if (stateManager.state <= 7 && stateManager.state != 6) {
            ballAngles[0] = -ballVelocities[0];
            ballAngles[1] = -ballVelocities[1];
            ballAngles[2] = 0;
            // ballSpins = ballAngles x cameraSetups[shotCount][2], a cross product with each term
            // a 16.16 multiply: s0 = a1*c2 - a2*c1, s1 = a2*c0 - a0*c2, s2 = a0*c1 - a1*c0. Since
            // a2 is 0, two terms vanish; the result gives the sideways direction used to widen the
            // cue shapes.
            ballSpins[0] = (((ballAngles[1] ^ cameraSetups[shotCount][2][2]) & 0x8000000) != 0
                    ? -(int) ((long) -ballAngles[1] * cameraSetups[shotCount][2][2] >> 16)
                    : (int) ((long) ballAngles[1] * cameraSetups[shotCount][2][2] >> 16))
                    - (((ballAngles[2] ^ cameraSetups[shotCount][2][1]) & 0x8000000) != 0
                    ? -(int) ((long) -ballAngles[2] * cameraSetups[shotCount][2][1] >> 16)
                    : (int) ((long) ballAngles[2] * cameraSetups[shotCount][2][1] >> 16));
            ballSpins[1] = (((ballAngles[2] ^ cameraSetups[shotCount][2][0]) & 0x8000000) != 0
                    ? -(int) ((long) -ballAngles[2] * cameraSetups[shotCount][2][0] >> 16)
                    : (int) ((long) ballAngles[2] * cameraSetups[shotCount][2][0] >> 16))
                    - (((ballAngles[0] ^ cameraSetups[shotCount][2][2]) & 0x8000000) != 0
                    ? -(int) ((long) -ballAngles[0] * cameraSetups[shotCount][2][2] >> 16)
                    : (int) ((long) ballAngles[0] * cameraSetups[shotCount][2][2] >> 16));
            ballSpins[2] = (((ballAngles[0] ^ cameraSetups[shotCount][2][1]) & 0x8000000) != 0
                    ? -(int) ((long) -ballAngles[0] * cameraSetups[shotCount][2][1] >> 16)
                    : (int) ((long) ballAngles[0] * cameraSetups[shotCount][2][1] >> 16))
                    - (((ballAngles[1] ^ cameraSetups[shotCount][2][0]) & 0x8000000) != 0
                    ? -(int) ((long) -ballAngles[1] * cameraSetups[shotCount][2][0] >> 16)
                    : (int) ((long) ballAngles[1] * cameraSetups[shotCount][2][0] >> 16));

            // distance of the shape from the cue position; animated over the phases of states 5 and 7
            int distance = 786432 + scaleFactor * 12 + ViewConfig.ballRadius;
            // distance starts at 12.0 + scaleFactor * 12 + ballRadius; states 5 and 7 animate it
            // over three phases of getPhaseLength ticks each.
            boolean visible = true;

            if (stateManager.state == 5 || stateManager.state == 7) {
                int phase = stateManager.getPhaseLength();
                // First phase: fraction = elapsed / phase in 16.16. Example: 50 of 100 ticks gives
                // 32768.
                if (stateManager.stateTime < phase) {
                    int elapsed = stateManager.stateTime < 0 ? 0 : stateManager.stateTime > phase ? phase : stateManager.stateTime;
                    int fraction = (int) (((long) elapsed << 16) / phase);
                    // angle = fraction * 128.0, so the halfway point 32768 gives 4194304, which is
                    // the threshold at which the retraction doubles.
                    int angle = ((fraction ^ 0x800000) & 0x8000000) != 0 ? -(int) (-fraction * 8388608L >> 16)
                            : (int) (fraction * 8388608L >> 16);
                    // factor equals sin(angle) before the threshold and 2 * sin(angle) - 1 after
                    // it, and distance becomes distance * (1 + factor).
                    int retract = 65536 - FixedMath.sin(angle);
                    if (angle > 4194304) {
                        retract <<= 1;
                    }
                    int factor = 65536 - retract;
                    distance += ((factor ^ distance) & 0x8000000) != 0 ? -(int) ((long) -factor * distance >> 16)
                            : (int) ((long) factor * distance >> 16);
                } else if (stateManager.stateTime < phase << 1) {
                    distance = 0;
                } else if (stateManager.stateTime < phase * 3) {
                    int elapsed = stateManager.stateTime - (phase << 1) < 0 ? 0
                            : stateManager.stateTime - (phase << 1) > phase ? phase : stateManager.stateTime - (phase << 1);
                    int fraction = (int) (((long) elapsed << 16) / phase);
                    int sine = FixedMath.sin(((fraction ^ 0x400000) & 0x8000000) != 0 ? -(int) (-fraction * 4194304L >> 16)
                            : (int) (fraction * 4194304L >> 16));
                    distance += (((sine ^ 0x600000) & 0x8000000) != 0 ? -(int) (-sine * 6291456L >> 16)
                            : (int) (sine * 6291456L >> 16)) - distance;
                } else {
                    // After the third phase the cue shapes and guides are not drawn.
                    visible = false;
                }
            }
            if (visible) {
                // statsTable[0] lies distance along ballAngles from cuePosition, and statsTable[1]
                // lies 60.0 further along.
                statsTable[0][0] = GameSession.cuePosition[0] + (((ballAngles[0] ^ distance) & 0x8000000) != 0 ? -(int) ((long) -ballAngles[0] * distance >> 16)
                        : (int) ((long) ballAngles[0] * distance >> 16));
                statsTable[0][1] = GameSession.cuePosition[1] + (((ballAngles[1] ^ distance) & 0x8000000) != 0 ? -(int) ((long) -ballAngles[1] * distance >> 16)
                        : (int) ((long) ballAngles[1] * distance >> 16));
                statsTable[0][2] = GameSession.cuePosition[2] + (((ballAngles[2] ^ distance) & 0x8000000) != 0 ? -(int) ((long) -ballAngles[2] * distance >> 16)
                        : (int) ((long) ballAngles[2] * distance >> 16));
                statsTable[1][0] = GameSession.cuePosition[0] + (((ballAngles[0] ^ distance + 3932160) & 0x8000000) != 0
                        ? -(int) ((long) -ballAngles[0] * (distance + 3932160) >> 16)
                        : (int) ((long) ballAngles[0] * (distance + 3932160) >> 16));
                statsTable[1][1] = GameSession.cuePosition[1] + (((ballAngles[1] ^ distance + 3932160) & 0x8000000) != 0
                        ? -(int) ((long) -ballAngles[1] * (distance + 3932160) >> 16)
                        : (int) ((long) ballAngles[1] * (distance + 3932160) >> 16));
                statsTable[1][2] = GameSession.cuePosition[2] + (((ballAngles[2] ^ distance + 3932160) & 0x8000000) != 0
                        ? -(int) ((long) -ballAngles[2] * (distance + 3932160) >> 16)
                        : (int) ((long) ballAngles[2] * (distance + 3932160) >> 16));
                // Four points along the cue axis: 0 at distance, 1 at +42.0, 2 at +59.0 and 3 at
                // +60.0 (the last copied from statsTable[1]).
                pocketCoords[0][0] = statsTable[0][0];
                pocketCoords[0][1] = statsTable[0][1];
                pocketCoords[0][2] = statsTable[0][2];
                pocketCoords[3][0] = statsTable[1][0];
                pocketCoords[3][1] = statsTable[1][1];
                pocketCoords[3][2] = statsTable[1][2];
                pocketCoords[1][0] = GameSession.cuePosition[0] + (((ballAngles[0] ^ distance + 2752512) & 0x8000000) != 0
                        ? -(int) ((long) -ballAngles[0] * (distance + 2752512) >> 16)
                        : (int) ((long) ballAngles[0] * (distance + 2752512) >> 16));
                pocketCoords[1][1] = GameSession.cuePosition[1] + (((ballAngles[1] ^ distance + 2752512) & 0x8000000) != 0
                        ? -(int) ((long) -ballAngles[1] * (distance + 2752512) >> 16)
                        : (int) ((long) ballAngles[1] * (distance + 2752512) >> 16));
                pocketCoords[1][2] = GameSession.cuePosition[2] + (((ballAngles[2] ^ distance + 2752512) & 0x8000000) != 0
                        ? -(int) ((long) -ballAngles[2] * (distance + 2752512) >> 16)
                        : (int) ((long) ballAngles[2] * (distance + 2752512) >> 16));
                pocketCoords[2][0] = GameSession.cuePosition[0] + (((ballAngles[0] ^ distance + 3866624) & 0x8000000) != 0
                        ? -(int) ((long) -ballAngles[0] * (distance + 3866624) >> 16)
                        : (int) ((long) ballAngles[0] * (distance + 3866624) >> 16));
                pocketCoords[2][1] = GameSession.cuePosition[1] + (((ballAngles[1] ^ distance + 3866624) & 0x8000000) != 0
                        ? -(int) ((long) -ballAngles[1] * (distance + 3866624) >> 16)
                        : (int) ((long) ballAngles[1] * (distance + 3866624) >> 16));
                pocketCoords[2][2] = GameSession.cuePosition[2] + (((ballAngles[2] ^ distance + 3866624) & 0x8000000) != 0
                        ? -(int) ((long) -ballAngles[2] * (distance + 3866624) >> 16)
                        : (int) ((long) ballAngles[2] * (distance + 3866624) >> 16));
                // cushionCoords: a pair offset by plus and minus ballSpins * ballSpinLevels[0]
                // around point 0, a pair offset by minus and plus ballSpinLevels[1] around point
                // 1, and the tip at point 2.
                cushionCoords[0][0] = pocketCoords[0][0] + (((ballSpins[0] ^ ballSpinLevels[0]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[0] * ballSpinLevels[0] >> 16) : (int) ((long) ballSpins[0] * ballSpinLevels[0] >> 16));
                cushionCoords[0][1] = pocketCoords[0][1] + (((ballSpins[1] ^ ballSpinLevels[0]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[1] * ballSpinLevels[0] >> 16) : (int) ((long) ballSpins[1] * ballSpinLevels[0] >> 16));
                cushionCoords[0][2] = pocketCoords[0][2] + (((ballSpins[2] ^ ballSpinLevels[0]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[2] * ballSpinLevels[0] >> 16) : (int) ((long) ballSpins[2] * ballSpinLevels[0] >> 16));
                cushionCoords[1][0] = pocketCoords[0][0] + (((ballSpins[0] ^ -ballSpinLevels[0]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[0] * -ballSpinLevels[0] >> 16) : (int) ((long) ballSpins[0] * -ballSpinLevels[0] >> 16));
                cushionCoords[1][1] = pocketCoords[0][1] + (((ballSpins[1] ^ -ballSpinLevels[0]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[1] * -ballSpinLevels[0] >> 16) : (int) ((long) ballSpins[1] * -ballSpinLevels[0] >> 16));
                cushionCoords[1][2] = pocketCoords[0][2] + (((ballSpins[2] ^ -ballSpinLevels[0]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[2] * -ballSpinLevels[0] >> 16) : (int) ((long) ballSpins[2] * -ballSpinLevels[0] >> 16));
                cushionCoords[2][0] = pocketCoords[1][0] + (((ballSpins[0] ^ -ballSpinLevels[1]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[0] * -ballSpinLevels[1] >> 16) : (int) ((long) ballSpins[0] * -ballSpinLevels[1] >> 16));
                cushionCoords[2][1] = pocketCoords[1][1] + (((ballSpins[1] ^ -ballSpinLevels[1]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[1] * -ballSpinLevels[1] >> 16) : (int) ((long) ballSpins[1] * -ballSpinLevels[1] >> 16));
                cushionCoords[2][2] = pocketCoords[1][2] + (((ballSpins[2] ^ -ballSpinLevels[1]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[2] * -ballSpinLevels[1] >> 16) : (int) ((long) ballSpins[2] * -ballSpinLevels[1] >> 16));
                cushionCoords[3][0] = pocketCoords[1][0] + (((ballSpins[0] ^ ballSpinLevels[1]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[0] * ballSpinLevels[1] >> 16) : (int) ((long) ballSpins[0] * ballSpinLevels[1] >> 16));
                cushionCoords[3][1] = pocketCoords[1][1] + (((ballSpins[1] ^ ballSpinLevels[1]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[1] * ballSpinLevels[1] >> 16) : (int) ((long) ballSpins[1] * ballSpinLevels[1] >> 16));
                cushionCoords[3][2] = pocketCoords[1][2] + (((ballSpins[2] ^ ballSpinLevels[1]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[2] * ballSpinLevels[1] >> 16) : (int) ((long) ballSpins[2] * ballSpinLevels[1] >> 16));
                cushionCoords[4][0] = pocketCoords[2][0];
                cushionCoords[4][1] = pocketCoords[2][1];
                cushionCoords[4][2] = pocketCoords[2][2];
                // vertexCoords: a pair around point 3 using ballSpinLevels[3] and a pair around
                // point 2 using ballSpinLevels[2], then copies of cushion points 4, 2 and 3, so
                // the two shapes share those vertices.
                vertexCoords[0][0] = pocketCoords[3][0] + (((ballSpins[0] ^ ballSpinLevels[3]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[0] * ballSpinLevels[3] >> 16) : (int) ((long) ballSpins[0] * ballSpinLevels[3] >> 16));
                vertexCoords[0][1] = pocketCoords[3][1] + (((ballSpins[1] ^ ballSpinLevels[3]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[1] * ballSpinLevels[3] >> 16) : (int) ((long) ballSpins[1] * ballSpinLevels[3] >> 16));
                vertexCoords[0][2] = pocketCoords[3][2] + (((ballSpins[2] ^ ballSpinLevels[3]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[2] * ballSpinLevels[3] >> 16) : (int) ((long) ballSpins[2] * ballSpinLevels[3] >> 16));
                vertexCoords[1][0] = pocketCoords[3][0] + (((ballSpins[0] ^ -ballSpinLevels[3]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[0] * -ballSpinLevels[3] >> 16) : (int) ((long) ballSpins[0] * -ballSpinLevels[3] >> 16));
                vertexCoords[1][1] = pocketCoords[3][1] + (((ballSpins[1] ^ -ballSpinLevels[3]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[1] * -ballSpinLevels[3] >> 16) : (int) ((long) ballSpins[1] * -ballSpinLevels[3] >> 16));
                vertexCoords[1][2] = pocketCoords[3][2] + (((ballSpins[2] ^ -ballSpinLevels[3]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[2] * -ballSpinLevels[3] >> 16) : (int) ((long) ballSpins[2] * -ballSpinLevels[3] >> 16));
                vertexCoords[2][0] = pocketCoords[2][0] + (((ballSpins[0] ^ -ballSpinLevels[2]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[0] * -ballSpinLevels[2] >> 16) : (int) ((long) ballSpins[0] * -ballSpinLevels[2] >> 16));
                vertexCoords[2][1] = pocketCoords[2][1] + (((ballSpins[1] ^ -ballSpinLevels[2]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[1] * -ballSpinLevels[2] >> 16) : (int) ((long) ballSpins[1] * -ballSpinLevels[2] >> 16));
                vertexCoords[2][2] = pocketCoords[2][2] + (((ballSpins[2] ^ -ballSpinLevels[2]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[2] * -ballSpinLevels[2] >> 16) : (int) ((long) ballSpins[2] * -ballSpinLevels[2] >> 16));
                vertexCoords[3][0] = pocketCoords[2][0] + (((ballSpins[0] ^ ballSpinLevels[2]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[0] * ballSpinLevels[2] >> 16) : (int) ((long) ballSpins[0] * ballSpinLevels[2] >> 16));
                vertexCoords[3][1] = pocketCoords[2][1] + (((ballSpins[1] ^ ballSpinLevels[2]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[1] * ballSpinLevels[2] >> 16) : (int) ((long) ballSpins[1] * ballSpinLevels[2] >> 16));
                vertexCoords[3][2] = pocketCoords[2][2] + (((ballSpins[2] ^ ballSpinLevels[2]) & 0x8000000) != 0
                        ? -(int) ((long) -ballSpins[2] * ballSpinLevels[2] >> 16) : (int) ((long) ballSpins[2] * ballSpinLevels[2] >> 16));
                vertexCoords[4][0] = cushionCoords[4][0];
                vertexCoords[4][1] = cushionCoords[4][1];
                vertexCoords[4][2] = cushionCoords[4][2];
                vertexCoords[5][0] = cushionCoords[2][0];
                vertexCoords[5][1] = cushionCoords[2][1];
                vertexCoords[5][2] = cushionCoords[2][2];
                vertexCoords[6][0] = cushionCoords[3][0];
                vertexCoords[6][1] = cushionCoords[3][1];
                vertexCoords[6][2] = cushionCoords[3][2];

                if (Sprite.clipDirty) {
                    graphics.setClip(0, 0, ScreenSize.centerX << 1, ScreenSize.centerY << 1);
                    Sprite.clipDirty = false;
                }
                // The aiming guide is drawn only in states 2 to 4.
                if (stateManager.state >= 2 && stateManager.state < 5) {
                    int highlight = getHighlightColor(0);
                    int shadow = getShadowColor(0);

                    // The guide starts 2 radii from ball 0 in the ballVelocities direction,
                    // because ballAngles is the negated velocity scaled by -2r; only x and y are
                    // set.
                    ballX[0] = GameSession.ballPositions[0][0] + (((ballAngles[0] ^ -ViewConfig.ballRadius << 1) & 0x8000000) != 0
                            ? -(int) ((long) -ballAngles[0] * (-ViewConfig.ballRadius << 1) >> 16)
                            : (int) ((long) ballAngles[0] * (-ViewConfig.ballRadius << 1) >> 16));
                    ballX[1] = GameSession.ballPositions[0][1] + (((ballAngles[1] ^ -ViewConfig.ballRadius << 1) & 0x8000000) != 0
                            ? -(int) ((long) -ballAngles[1] * (-ViewConfig.ballRadius << 1) >> 16)
                            : (int) ((long) ballAngles[1] * (-ViewConfig.ballRadius << 1) >> 16));

                    // The first segment runs from that start to aimTarget, with a ring marking
                    // aimTarget.
                    drawLine(graphics, ballX, aimTarget, highlight, shadow);
                    drawRingSegments(graphics, aimTarget[0], aimTarget[1], ViewConfig.ballRadius, ViewConfig.ballRadius, highlight);
                    // Both branches draw aimTarget to lineEndA; the ring at lineEndA and the
                    // segment to lineEndB are added only when lineEndB differs.
                    if (lineEndB[0] == lineEndA[0] && lineEndB[1] == lineEndA[1]) {
                        drawLine(graphics, aimTarget, lineEndA, highlight, shadow);
                    } else {
                        drawLine(graphics, aimTarget, lineEndA, highlight, shadow);
                        drawRingSegments(graphics, lineEndA[0], lineEndA[1], ViewConfig.ballRadius, ViewConfig.ballRadius, highlight);
                        drawLine(graphics, lineEndA, lineEndB, highlight, shadow);
                    }
                    // The selected ball gets its own guide in its own colours.
                    if (prevSelected > 0) {
                        int targetHighlight = getHighlightColor(prevSelected);
                        int targetShadow = getShadowColor(prevSelected);

                        aimDirection[0] = lineMidA[0] - ballPos[0];
                        aimDirection[1] = lineMidA[1] - ballPos[1];
                        VectorMath.normalize(aimDirection, aimDirection);

                        ballX[0] = ballPos[0] + (((aimDirection[0] ^ ViewConfig.ballRadius << 1) & 0x8000000) != 0
                                ? -(int) ((long) -aimDirection[0] * (ViewConfig.ballRadius << 1) >> 16)
                                : (int) ((long) aimDirection[0] * (ViewConfig.ballRadius << 1) >> 16));
                        ballX[1] = ballPos[1] + (((aimDirection[1] ^ ViewConfig.ballRadius << 1) & 0x8000000) != 0
                                ? -(int) ((long) -aimDirection[1] * (ViewConfig.ballRadius << 1) >> 16)
                                : (int) ((long) aimDirection[1] * (ViewConfig.ballRadius << 1) >> 16));

                        drawLine(graphics, ballX, lineMidA, targetHighlight, targetShadow);
                        // The second ring and segment are drawn only when lineMidB differs from
                        // lineMidA.
                        if (lineMidB[0] != lineMidA[0] || lineMidB[1] != lineMidA[1]) {
                            drawRingSegments(graphics, lineMidA[0], lineMidA[1], ViewConfig.ballRadius, ViewConfig.ballRadius, targetHighlight);
                            drawLine(graphics, lineMidA, lineMidB, targetHighlight, targetShadow);
                        }
                    }
                }
                // Later calls paint over earlier ones: fill cushion faces B, fill vertex faces E,
                // outline cushion A, fill cushion C, outline vertex D; reordering them changes
                // which faces stay visible.
                GraphicsUtil.setColor(graphics, 10272722);
                Graphics2D.fillPolygon(graphics, cushionCoords, faceIndicesB);
                GraphicsUtil.setColor(graphics, 16128);
                Graphics2D.fillPolygon(graphics, vertexCoords, faceIndicesE);
                GraphicsUtil.setColor(graphics, 14939352);
                Graphics2D.drawPolygon(graphics, cushionCoords, faceIndicesA);
                GraphicsUtil.setColor(graphics, 3092271);
                Graphics2D.fillPolygon(graphics, cushionCoords, faceIndicesC);
                GraphicsUtil.setColor(graphics, 0);
                Graphics2D.drawPolygon(graphics, vertexCoords, faceIndicesD);
            }
        }
        // The header is drawn last so it stays on top of the whole scene.
        this.drawHeader(graphics);
    }
}
