/*
 * Draws one frame of the gameplay view from static state shared with GameState and Table. It first
 * scrolls the camera to whatever the current game state focuses on: a ball, a target point or the
 * aim being dragged. It then paints back to front: background images, the background and circle
 * polylines, a projected spot, ball shadows, ball sprites, aim lines, the cue and finally the HUD.
 * Positions are 16.16 fixed point and become pixels through Renderer3D.project and a shift by 16.
 * A failure while scrolling sets hasError, which forces every active ball to be reprojected later
 * in the same frame.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.graphics.Font;
import com.dorbeno.j2me.lib.graphics.GraphicsUtil;
import com.dorbeno.j2me.lib.graphics.Renderer3D;
import com.dorbeno.j2me.lib.graphics.ScreenSize;
import com.dorbeno.j2me.lib.graphics.Sprite;
import com.dorbeno.j2me.lib.graphics.VectorMath;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.ui.menu.Menu;
import com.dorbeno.j2me.lib.ui.menu.MenuListener;
import com.dorbeno.j2me.lib.ui.view.Screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main gameplay screen.
 *
 * Renders the playing field, the balls with their shadows and the cue.
 */
public class GameScreen extends Screen implements MenuListener {
    // ---- Static background images ----
    private static Image barImage;
    private static Image frameImage;
    private static Image iconImage;
    private static Image borderRight;

    /**
     * Game state read each frame; its state code picks the scroll target and decides whether the
     * aim lines and cue are drawn.
     */
    public static GameState game;
    private static boolean initialized = false;
    public static int currentMode = 0;
    public static boolean debugMode = false;
    public static int currentLevel = 1;
    private static int scrollStep = 64;
    public static int selectedIndex = 0;
    /**
     * A 16.16 fixed-point value, so 32768 is 0.5. It is multiplied by 12 when the cue distance is
     * computed.
     */
    public static int cellSize = 32768;
    private static int tickCount = 0;
    private static int frameCounter = 0;
    private static Font font;
    private static boolean loaded = false;
    /**
     * Ball sprites indexed by the value GameState.getBallColor returns for each ball.
     */
    private static Sprite[] spriteSheets = new Sprite[8];
    /**
     * Sprite whose frame 0 is drawn under each visible ball as its shadow.
     */
    private static Sprite currentSprite;
    private static Sprite barSprite;
    private static int[] paletteColors = {16250871, 15455531, 2201105, 9588224, 2974448, 16751008, 2763306, 15550794};
    private static int[][] cubeCorners;
    public static boolean dialogOpen;
    private static Menu mainMenu;
    private static Menu subMenu;
    private static int currentPointIndex;
    private static int pendingIndex;

    // ---- Viewport dimensions and camera ----
    private static int screenWidth;
    private static int screenHeight;
    private static int cameraHeight;
    private static int currentScroll;
    private static int cameraOffsetY;
    private static int cameraOffsetX;
    /**
     * Only the row [0][0][2] is read here, as the second operand of the cross product that gives
     * sideDirection.
     */
    private static int[][][][] cushionTransforms;

    // ---- Interaction / input state ----
    private static int[] displayPoint;
    /**
     * Scratch 2D vector for the normalized drag direction, or the direction from the first ball to
     * startPoint.
     */
    private static int[] tempVector2;
    /**
     * Aim start point: the aim lines run from near ball 0 to it, and it is the fallback scroll
     * target while dragging.
     */
    private static int[] startPoint;
    private static int[] targetPoint;
    private static int[] lastTargetPoint;
    private static int[] anchorPoint;
    /**
     * Drag end point; with anchorPoint it gives the drag direction used for scrolling and for the
     * second aim line.
     */
    private static int[] dragPoint;
    private static int[] lastDragPoint;
    /**
     * Index of the ball tied to the drag. -1 disables projecting along the drag direction, and
     * only values above 0 clamp the scroll and draw the second aim line.
     */
    private static int dragIndex;
    private static boolean dragging;

    private static int[] scratchVecA;
    private static int[] scratchVecB;
    /**
     * Only elements 0 and 1 are read here. They give the direction the cue is aligned with, since
     * viewDirection is their negation.
     */
    public static int[] frameTable;
    /**
     * 16.16 direction from the cue tip toward its butt, rebuilt each frame as the negated
     * frameTable with a zero z.
     */
    private static int[] viewDirection;
    /**
     * Unit-free sideways axis for the cue's width: the cross product of viewDirection with
     * cushionTransforms[0][0][2].
     */
    private static int[] sideDirection;
    /**
     * Four points along the cue axis: index 0 at camDist, 1 at camDist plus 42.0, 2 at plus 59.0
     * and 3 at plus 60.0 from GameState.colourValues.
     */
    private static int[][] cueAxisPoints;
    /**
     * Five front cue vertices: a pair around axis point 0, a pair around axis point 1, and axis
     * point 2 itself.
     */
    private static int[][] cueFrontVertices;
    private static final short[] lineIndicesA;
    private static final short[] lineIndicesB;
    private static final short[] lineIndicesC;
    /**
     * Seven rear cue vertices: a pair around axis point 3, a pair around axis point 2, then copies
     * of front vertices 4, 2 and 3.
     */
    private static int[][] cueRearVertices;
    private static final short[] faceIndicesA;
    private static final short[] faceIndicesB;
    /**
     * Four half widths: indices 0 and 1 are used on the front vertices and indices 3 and 2 on the
     * rear vertices.
     */
    private static final int[] cubeHalfExtents;
    private static int[] lightTemp;
    private static int[] cameraTemp;
    private static final int[][] backgroundLayer;
    private static int[][] circlePoints;
    /**
     * Scratch output of Renderer3D.project. Entries 0 and 1 hold the projected spot and the two
     * projected corners.
     */
    private static int[][] linePoints;

    /** Projected copies of the ball positions (reused each frame) */
    private static int[][] pieceTransforms;
    /**
     * Only reset to identity order while hasError is set; the draw loops below walk balls by
     * index.
     */
    private static int[] pieceOrder;
    /**
     * One bit per ball, set once that ball has a current projection. Only set balls get a shadow
     * and a sprite.
     */
    private static int visibleMask;

    /**
     * Set when scrolling throws. While set, visibleMask is cleared and every active ball is
     * reprojected each frame.
     */
    public static boolean hasError;

    /**
     * Shadow clip rectangle as x, y, width, height in pixels, two pixels larger than the projected
     * corners on each side.
     */
    private static int[] boundsRect;

    /**
     * Draws the whole game scene: scrolls the view to the point of interest for the
     * current game state, then draws the background, the balls with their shadows,
     * the aim lines and the cue, and finally the HUD.
     */
    private void renderFrame(Graphics graphics) {
        selectFrame(0);
        if (!dialogOpen) {
            GameScreen origAlias = this;
            try {
                // States 9 and 10 follow currentPointIndex, 13 follows the focus ball and 14
                // follows a table target point. Below 5, the view scrolls only while dragging.
                // State 8 does not scroll, and every other state follows getFocusBall.
                if (game.state != 9 && game.state != 10) {
                    if (game.state == 13) {
                        origAlias.scrollView(GameState.ballPositions[GameState.focusBallIndex]);
                    } else if (game.state == 14) {
                        origAlias.scrollView(Table.targetPoints[GameState.focusPointIndex]);
                    } else if (game.state < 5) {
                        if (dragging) {
                            int[] displayRef = displayPoint;

                            // Drag direction from anchorPoint to dragPoint, normalized to unit
                            // length in 16.16.
                            tempVector2[0] = dragPoint[0] - anchorPoint[0];
                            tempVector2[1] = dragPoint[1] - anchorPoint[1];
                            VectorMath.normalize(tempVector2, tempVector2);

                            // Dot product of the drag direction with frameTable's x and y, each
                            // term a 16.16 product shifted right by 16.
                            int dot = (((tempVector2[0] ^ frameTable[0]) & 0x8000000) != 0 ? -(int) (((long) (-tempVector2[0])) * frameTable[0] >> 16) : (int) (((long) tempVector2[0]) * frameTable[0] >> 16)) + (((tempVector2[1] ^ frameTable[1]) & 0x8000000) != 0 ? -(int) (((long) (-tempVector2[1])) * frameTable[1] >> 16) : (int) (((long) tempVector2[1]) * frameTable[1] >> 16));

                            // 1 << 14 is 0.25 in 16.16, so the drag must point within roughly 75
                            // degrees of frameTable before the scroll target is projected along
                            // it. Otherwise the view falls back to startPoint.
                            if (dragIndex != -1 && dot > (1 << 14)) {
                                Table.projectPoint(displayRef, anchorPoint, tempVector2);
                            } else {
                                // Fallback direction from ball 0 to startPoint. The scroll target
                                // itself is just startPoint.
                                tempVector2[0] = startPoint[0] - GameState.ballPositions[0][0];
                                tempVector2[1] = startPoint[1] - GameState.ballPositions[0][1];
                                VectorMath.normalize(tempVector2, tempVector2);
                                displayRef[0] = startPoint[0];
                                displayRef[1] = startPoint[1];
                            }

                            if (dragIndex > 0) {
                                // Keeps the scroll target's y within clampRange of the dragged
                                // ball's y. With ball y 100.0 and range 20.0, a target at 130.0
                                // becomes 120.0 and one at 70.0 becomes 80.0.
                                displayPoint[1] = displayPoint[1] < GameState.ballPositions[dragIndex][1] - Table.clampRange ? GameState.ballPositions[dragIndex][1] - Table.clampRange
                                        : displayPoint[1] > GameState.ballPositions[dragIndex][1] + Table.clampRange ? GameState.ballPositions[dragIndex][1] + Table.clampRange
                                                : displayPoint[1];
                            }

                            origAlias.scrollView(displayPoint);
                        }
                    } else if (game.state != 8) {
                        int phaseIndex = game.getFocusBall();
                        origAlias.scrollView(GameState.ballPositions[phaseIndex]);
                    }
                } else {
                    origAlias.scrollView(GameState.ballPositions[currentPointIndex]);
                }
            } catch (Exception ex) {
                // Drops the scroll and flags the error so the ball loop below reprojects every
                // active ball in this frame.
                currentScroll = 0;
                hasError = true;
                ex.printStackTrace();
            }
        }

        // Sprite drawing can leave a narrower clip, so the full screen (twice the half sizes) is
        // restored before each block of plain drawing.
        if (Sprite.clipChanged) {
            graphics.setClip(0, 0, ScreenSize.halfWidth << 1, ScreenSize.halfHeight << 1);
            Sprite.clipChanged = false;
        }

        // Clear the screen with black
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Vertical offset of the background images: the scroll minus cameraOffsetY plus
        // cameraOffsetX.
        int y = -cameraOffsetY + currentScroll + cameraOffsetX;
        int roadImageWidth = iconImage.getWidth();
        int barFlipfaceWidth = borderRight.getWidth();
        barImage.getHeight();
        int barFlipImageHeight = frameImage.getHeight();

        if (Sprite.clipChanged) {
            graphics.setClip(0, 0, ScreenSize.halfWidth << 1, ScreenSize.halfHeight << 1);
            Sprite.clipChanged = false;
        }
        // Base colour over the whole viewport, under the background images.
        GraphicsUtil.setColor(graphics, 4555813);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Anchor 20 is Graphics.TOP | LEFT. iconImage sits at x 0, barImage starts right after it,
        // frameImage sits at the bottom of the cameraHeight band and borderRight sits flush with
        // the right edge.
        graphics.drawImage(barImage, roadImageWidth, y, 20);
        graphics.drawImage(frameImage, roadImageWidth, y + cameraHeight - barFlipImageHeight, 20);
        graphics.drawImage(iconImage, 0, y, 20);
        graphics.drawImage(borderRight, screenWidth - barFlipfaceWidth, y, 20);

        // Fill the area below the background with black
        if (y + cameraHeight < screenHeight) {
            GraphicsUtil.setColor(graphics, 0);
            graphics.fillRect(0, y + cameraHeight, screenWidth, screenHeight);
        }

        // Both polylines use palette entry 0 for the line and its outline colour.
        drawPolyline(graphics, backgroundLayer, 0, backgroundLayer.length, getPaletteColor(0), getOutlineColor(0));
        drawPolyline(graphics, circlePoints, 0, circlePoints.length, getPaletteColor(0), getOutlineColor(0));

        int spotY = Table.spotY;
        if (Sprite.clipChanged) {
            graphics.setClip(0, 0, ScreenSize.halfWidth << 1, ScreenSize.halfHeight << 1);
            Sprite.clipChanged = false;
        }

        // Projects the world point (0, spotY, 0) and draws it as an outlined single pixel.
        cameraTemp[0] = 0;
        cameraTemp[1] = spotY;
        cameraTemp[2] = 0;
        Renderer3D.project(linePoints[0], cameraTemp);

        // Converts 16.16 to whole pixels, rounding toward zero for both signs: -131072 gives -2,
        // not the -2 or -3 a plain shift would pick by sign.
        int spotScreenX = linePoints[0][0] < 0 ? -(-linePoints[0][0] >> 16) : linePoints[0][0] >> 16;
        int spotScreenY = linePoints[0][1] < 0 ? -(-linePoints[0][1] >> 16) : linePoints[0][1] >> 16;

        GraphicsUtil.setColor(graphics, getOutlineColor(0));
        GraphicsUtil.drawPointOutline(graphics, spotScreenX, spotScreenY);
        GraphicsUtil.setColor(graphics, getPaletteColor(0));
        graphics.drawLine(spotScreenX, spotScreenY, spotScreenX, spotScreenY);

        if (hasError) {
            // Forces every ball to lose its visible bit so only balls reprojected below are drawn.
            visibleMask = 0;
        }

        // Project the positions of the balls that are in play
        for (int ballIndex = 0; ballIndex < GameState.ballCount; ballIndex++) {
            if (hasError) {
                pieceOrder[ballIndex] = ballIndex;
            }

            // Only balls in GameState.activeMask are considered; inactive ones get depth 256.0 and
            // are hidden.
            if ((GameState.activeMask & 1 << ballIndex) != 0) {
                // Only moved balls, or all active balls while hasError is set, are reprojected. An
                // unmoved ball keeps last frame's projection and visible bit.
                if (hasError || (GameState.movedMask & 1 << ballIndex) != 0) {
                    // Depth is preset to 16777216 (256.0) and the bit is cleared before project,
                    // so a throwing projection leaves the ball hidden.
                    pieceTransforms[ballIndex][2] = 16777216;
                    visibleMask &= ~(1 << ballIndex);
                    Renderer3D.project(pieceTransforms[ballIndex], GameState.ballPositions[ballIndex]);
                    visibleMask |= 1 << ballIndex;
                    pieceTransforms[ballIndex][2] = (int) (((long) (131072 - (pieceTransforms[ballIndex][2] + 65536)) << 16) / 131072L);
                    pieceTransforms[ballIndex][2] = Table.depthValue;
                }
            } else {
                pieceTransforms[ballIndex][2] = 16777216;
                visibleMask &= ~(1 << ballIndex);
            }
        }

        // Clip rectangle for the shadows, taken from the two projected corners
        lightTemp[0] = Table.corners[0][0];
        lightTemp[1] = Table.corners[0][1];
        lightTemp[2] = Table.ballRadius;
        Renderer3D.project(linePoints[0], lightTemp);

        lightTemp[0] = Table.corners[1][0];
        lightTemp[1] = Table.corners[1][1];
        lightTemp[2] = Table.ballRadius;
        Renderer3D.project(linePoints[1], lightTemp);

        // corners[0] gives the left x and bottom y, corners[1] the right x and top y. Two pixels
        // are taken off x and y and four added to width and height, a two-pixel margin all round.
        boundsRect[0] = (linePoints[0][0] < 0 ? -(-linePoints[0][0] >> 16) : linePoints[0][0] >> 16) - 2;
        boundsRect[1] = (linePoints[1][1] < 0 ? -(-linePoints[1][1] >> 16) : linePoints[1][1] >> 16) - 2;
        boundsRect[2] = (linePoints[1][0] - linePoints[0][0] < 0 ? -(-(linePoints[1][0] - linePoints[0][0]) >> 16)
                : linePoints[1][0] - linePoints[0][0] >> 16) + 4;
        boundsRect[3] = (linePoints[0][1] - linePoints[1][1] < 0 ? -(-(linePoints[0][1] - linePoints[1][1]) >> 16)
                : linePoints[0][1] - linePoints[1][1] >> 16) + 4;

        // Shadows
        for (int k = 0; k < GameState.ballCount; k++) {
            if ((visibleMask & 1 << k) != 0) {
                // Shadow center starts from the ball's projected screen position.
                int ballScreenX = pieceTransforms[k][0] < 0 ? -(-pieceTransforms[k][0] >> 16) : pieceTransforms[k][0] >> 16;
                int ballScreenY = pieceTransforms[k][1] < 0 ? -(-pieceTransforms[k][1] >> 16) : pieceTransforms[k][1] >> 16;

                // The shadow shifts right by the ball's world x in whole units divided by 12 and
                // up by world y divided by 18. For x 120.0 and y 36.0 it moves 10 pixels right and
                // 2 up before being centered on its frame.
                int rx = ballScreenX + ((GameState.ballPositions[k][0] < 0 ? -(-GameState.ballPositions[k][0] >> 16) : GameState.ballPositions[k][0] >> 16) / 12
                        - (currentSprite.getFrameWidth(0) >> 1));
                int ry = ballScreenY + (-(GameState.ballPositions[k][1] < 0 ? -(-GameState.ballPositions[k][1] >> 16) : GameState.ballPositions[k][1] >> 16) / 18
                        - (currentSprite.getFrameHeight(0) >> 1));
                // The shadow is clipped to boundsRect so it stays within the projected corners.
                currentSprite.drawFrame(graphics, 0, rx, ry, boundsRect);
            }
        }

        // Balls
        for (int k = 0; k < GameState.ballCount; k++) {
            if ((visibleMask & 1 << k) != 0) {
                // The ball's sprite sheet is picked by its colour index, and frame 0 is centered
                // on the projected position.
                int seri = GameState.getBallColor(k);
                int ballScreenX = pieceTransforms[k][0] < 0 ? -(-pieceTransforms[k][0] >> 16) : pieceTransforms[k][0] >> 16;
                int ballScreenY = pieceTransforms[k][1] < 0 ? -(-pieceTransforms[k][1] >> 16) : pieceTransforms[k][1] >> 16;

                // A ball that cannot be drawn is skipped
                try {
                    short width = spriteSheets[seri].getFrameWidth(0);
                    short height = spriteSheets[seri].getFrameHeight(0);
                    spriteSheets[seri].drawFrame(graphics, 0, ballScreenX - (width >> 1), ballScreenY - (height >> 1));
                } catch (Exception ex) {
                }
            }
        }

        // Cue and aim lines
        if (game.state <= 7 && game.state != 6) {
            // The cue points opposite frameTable and lies flat, so z is 0.
            viewDirection[0] = -frameTable[0];
            viewDirection[1] = -frameTable[1];
            viewDirection[2] = 0;

            // Cross product of viewDirection with cushionTransforms[0][0][2], each term a 16.16
            // product.
            sideDirection[0] = (((viewDirection[1] ^ cushionTransforms[0][0][2][2]) & 0x8000000) != 0 ? -(int) (((long) (-viewDirection[1])) * cushionTransforms[0][0][2][2] >> 16)
                    : (int) (((long) viewDirection[1]) * cushionTransforms[0][0][2][2] >> 16))
                    - (((viewDirection[2] ^ cushionTransforms[0][0][2][1]) & 0x8000000) != 0 ? -(int) (((long) (-viewDirection[2])) * cushionTransforms[0][0][2][1] >> 16)
                    : (int) (((long) viewDirection[2]) * cushionTransforms[0][0][2][1] >> 16));

            sideDirection[1] = (((viewDirection[2] ^ cushionTransforms[0][0][2][0]) & 0x8000000) != 0 ? -(int) (((long) (-viewDirection[2])) * cushionTransforms[0][0][2][0] >> 16)
                    : (int) (((long) viewDirection[2]) * cushionTransforms[0][0][2][0] >> 16))
                    - (((viewDirection[0] ^ cushionTransforms[0][0][2][2]) & 0x8000000) != 0 ? -(int) (((long) (-viewDirection[0])) * cushionTransforms[0][0][2][2] >> 16)
                    : (int) (((long) viewDirection[0]) * cushionTransforms[0][0][2][2] >> 16));

            sideDirection[2] = (((viewDirection[0] ^ cushionTransforms[0][0][2][1]) & 0x8000000) != 0 ? -(int) (((long) (-viewDirection[0])) * cushionTransforms[0][0][2][1] >> 16)
                    : (int) (((long) viewDirection[0]) * cushionTransforms[0][0][2][1] >> 16))
                    - (((viewDirection[1] ^ cushionTransforms[0][0][2][0]) & 0x8000000) != 0 ? -(int) (((long) (-viewDirection[1])) * cushionTransforms[0][0][2][0] >> 16)
                    : (int) (((long) viewDirection[1]) * cushionTransforms[0][0][2][0] >> 16));

            // 786432 is 12.0 in 16.16. With the default cellSize of 0.5, the tip sits 18.0 plus
            // one ball radius from colourValues.
            int camDist = 786432 + cellSize * 12 + Table.ballRadius;

            boolean showCube = true;

            // Animate the cue distance while the shot is played
            if (game.state == 5 || game.state == 7) {
                int shotPositions = game.getPhaseDuration();
                if (game.stateTime < shotPositions) {
                    int clamped = game.stateTime < 0 ? 0 : game.stateTime > shotPositions ? shotPositions : game.stateTime;
                    // Elapsed fraction of the phase in 16.16. For stateTime 10 of 40 it is 16384
                    // (0.25).
                    int progress = (int) (((long) clamped << 16) / shotPositions);
                    // The angle runs from 0 to 8388608 as progress goes from 0 to 1.0, 128 times
                    // the progress.
                    int angle = ((progress ^ 0x800000) & 0x8000000) != 0 ? -(int) (-progress * 8388608L >> 16) : (int) (progress * 8388608L >> 16);
                    int ease = 65536 - FixedMath.sin(angle);

                    // Past the midpoint (4194304) the ease is doubled, so its second half moves
                    // twice as far. At progress 0.5 the angle is exactly 4194304 and is not
                    // doubled.
                    if (angle > 4194304) {
                        ease <<= 1;
                    }

                    // camDist is scaled by 1 + factor, where factor is 1.0 minus ease.
                    int factor = 65536 - ease;
                    camDist += ((factor ^ camDist) & 0x8000000) != 0 ? -(int) (((long) (-factor)) * camDist >> 16)
                            : (int) (((long) factor) * camDist >> 16);
                } else if (game.stateTime < shotPositions << 1) {
                    // In the second phase the tip sits at colourValues with no gap.
                    camDist = 0;
                } else if (game.stateTime < shotPositions * 3) {
                    // Time into the third phase, clamped to one phase duration.
                    int clamped = game.stateTime - (shotPositions << 1) < 0 ? 0
                            : game.stateTime - (shotPositions << 1) > shotPositions ? shotPositions : game.stateTime - (shotPositions << 1);
                    int progress = (int) (((long) clamped << 16) / shotPositions);
                    int angle = ((progress ^ 0x400000) & 0x8000000) != 0 ? -(int) (-progress * 4194304L >> 16) : (int) (progress * 4194304L >> 16);
                    int wave = FixedMath.sin(angle);
                    // Adding the term minus camDist replaces camDist with 96 times the sine value.
                    // A sine of 1.0 (65536) gives 96.0.
                    camDist += (((wave ^ 0x600000) & 0x8000000) != 0 ? -(int) (-wave * 6291456L >> 16)
                            : (int) (wave * 6291456L >> 16)) - camDist;
                } else {
                    showCube = false;
                }
            }

            if (showCube) {
                // Cue tip: colourValues moved along viewDirection by camDist.
                cubeCorners[0][0] = GameState.colourValues[0] + (((viewDirection[0] ^ camDist) & 0x8000000) != 0 ? -(int)(((long)(-viewDirection[0])) * camDist >> 16) : (int)(((long)viewDirection[0]) * camDist >> 16));
                cubeCorners[0][1] = GameState.colourValues[1] + (((viewDirection[1] ^ camDist) & 0x8000000) != 0 ? -(int)(((long)(-viewDirection[1])) * camDist >> 16) : (int)(((long)viewDirection[1]) * camDist >> 16));
                cubeCorners[0][2] = GameState.colourValues[2] + (((viewDirection[2] ^ camDist) & 0x8000000) != 0 ? -(int)(((long)(-viewDirection[2])) * camDist >> 16) : (int)(((long)viewDirection[2]) * camDist >> 16));

                // Cue butt is 60.0 units further along the same line.
                cubeCorners[1][0] = GameState.colourValues[0]
                                    + (((viewDirection[0] ^ camDist + (1<<16) * 60) & 0x8000000) != 0 ?
                                            -(int)(((long)(-viewDirection[0])) * (camDist + (1<<16) * 60) >> 16)
                                            : (int)(((long)viewDirection[0]) * (camDist + (1<<16) * 60) >> 16));
                cubeCorners[1][1] = GameState.colourValues[1]
                                    + (((viewDirection[1] ^ camDist + (1<<16) * 60) & 0x8000000) != 0 ?
                                            -(int)(((long)(-viewDirection[1])) * (camDist + (1<<16) * 60) >> 16)
                                            : (int)(((long)viewDirection[1]) * (camDist + (1<<16) * 60) >> 16));
                cubeCorners[1][2] = GameState.colourValues[2]
                                    + (((viewDirection[2] ^ camDist + (1<<16) * 60) & 0x8000000) != 0
                                            ?
                                            -(int)(((long)(-viewDirection[2])) * (camDist + (1<<16) * 60) >> 16)
                                            : (int)(((long)viewDirection[2]) * (camDist + (1<<16) * 60) >> 16));
                cueAxisPoints[0][0] = cubeCorners[0][0];
                cueAxisPoints[0][1] = cubeCorners[0][1];
                cueAxisPoints[0][2] = cubeCorners[0][2];
                cueAxisPoints[3][0] = cubeCorners[1][0];
                cueAxisPoints[3][1] = cubeCorners[1][1];
                cueAxisPoints[3][2] = cubeCorners[1][2];

                // Axis point 1 is 42.0 units past the tip, where the front section gets its second
                // width.
                cueAxisPoints[1][0] = GameState.colourValues[0]
                        + (((viewDirection[0] ^ camDist + (1<<16) * 42) & 0x8000000) != 0
                                ? -(int)(((long)(-viewDirection[0])) * (camDist + (1<<16) * 42) >> 16)
                                : (int)(((long)viewDirection[0]) * (camDist + (1<<16) * 42) >> 16));
                cueAxisPoints[1][1] = GameState.colourValues[1]
                                + (((viewDirection[1] ^ camDist + (1<<16) * 42) & 0x8000000) != 0
                                        ? -(int)(((long)(-viewDirection[1])) * (camDist + (1<<16) * 42) >> 16)
                                        : (int)(((long)viewDirection[1]) * (camDist + (1<<16) * 42) >> 16));
                cueAxisPoints[1][2] = GameState.colourValues[2]
                                + (((viewDirection[2] ^ camDist + (1<<16) * 42) & 0x8000000) != 0
                                        ? -(int)(((long)(-viewDirection[2])) * (camDist + (1<<16) * 42) >> 16)
                                        : (int)(((long)viewDirection[2]) * (camDist + (1<<16) * 42) >> 16));

                // Axis point 2 is 59.0 units past the tip, just short of the butt.
                cueAxisPoints[2][0] = GameState.colourValues[0]
                        + (((viewDirection[0] ^ camDist + (1<<16) * 59) & 0x8000000) != 0
                                ? -(int)(((long)(-viewDirection[0])) * (camDist + (1<<16) * 59) >> 16)
                                : (int)(((long)viewDirection[0]) * (camDist + (1<<16) * 59) >> 16));
                cueAxisPoints[2][1] = GameState.colourValues[1]
                                + (((viewDirection[1] ^ camDist + (1<<16) * 59) & 0x8000000) != 0
                                        ? -(int)(((long)(-viewDirection[1])) * (camDist + (1<<16) * 59) >> 16)
                                        : (int)(((long)viewDirection[1]) * (camDist + (1<<16) * 59) >> 16));
                cueAxisPoints[2][2] = GameState.colourValues[2]
                                + (((viewDirection[2] ^ camDist + (1<<16) * 59) & 0x8000000) != 0
                                        ? -(int)(((long)(-viewDirection[2])) * (camDist + (1<<16) * 59) >> 16)
                                        : (int)(((long)viewDirection[2]) * (camDist + (1<<16) * 59) >> 16));

                // The front quad is the tip pushed both ways along sideDirection by half width 0,
                // and axis point 1 pushed by half width 1. The last vertex is axis point 2.
                cueFrontVertices[0][0] = cueAxisPoints[0][0] + (((sideDirection[0] ^ cubeHalfExtents[0]) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[0])) * cubeHalfExtents[0] >> 16) : (int)(((long)sideDirection[0]) * cubeHalfExtents[0] >> 16));
                cueFrontVertices[0][1] = cueAxisPoints[0][1] + (((sideDirection[1] ^ cubeHalfExtents[0]) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[1])) * cubeHalfExtents[0] >> 16) : (int)(((long)sideDirection[1]) * cubeHalfExtents[0] >> 16));
                cueFrontVertices[0][2] = cueAxisPoints[0][2] + (((sideDirection[2] ^ cubeHalfExtents[0]) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[2])) * cubeHalfExtents[0] >> 16) : (int)(((long)sideDirection[2]) * cubeHalfExtents[0] >> 16));

                cueFrontVertices[1][0] = cueAxisPoints[0][0] + (((sideDirection[0] ^ (-cubeHalfExtents[0])) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[0])) * (-cubeHalfExtents[0]) >> 16) : (int)(((long)sideDirection[0]) * (-cubeHalfExtents[0]) >> 16));
                cueFrontVertices[1][1] = cueAxisPoints[0][1] + (((sideDirection[1] ^ (-cubeHalfExtents[0])) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[1])) * (-cubeHalfExtents[0]) >> 16) : (int)(((long)sideDirection[1]) * (-cubeHalfExtents[0]) >> 16));
                cueFrontVertices[1][2] = cueAxisPoints[0][2] + (((sideDirection[2] ^ (-cubeHalfExtents[0])) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[2])) * (-cubeHalfExtents[0]) >> 16) : (int)(((long)sideDirection[2]) * (-cubeHalfExtents[0]) >> 16));

                cueFrontVertices[2][0] = cueAxisPoints[1][0] + (((sideDirection[0] ^ (-cubeHalfExtents[1])) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[0])) * (-cubeHalfExtents[1]) >> 16) : (int)(((long)sideDirection[0]) * (-cubeHalfExtents[1]) >> 16));
                cueFrontVertices[2][1] = cueAxisPoints[1][1] + (((sideDirection[1] ^ (-cubeHalfExtents[1])) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[1])) * (-cubeHalfExtents[1]) >> 16) : (int)(((long)sideDirection[1]) * (-cubeHalfExtents[1]) >> 16));
                cueFrontVertices[2][2] = cueAxisPoints[1][2] + (((sideDirection[2] ^ (-cubeHalfExtents[1])) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[2])) * (-cubeHalfExtents[1]) >> 16) : (int)(((long)sideDirection[2]) * (-cubeHalfExtents[1]) >> 16));

                cueFrontVertices[3][0] = cueAxisPoints[1][0] + (((sideDirection[0] ^ cubeHalfExtents[1]) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[0])) * cubeHalfExtents[1] >> 16) : (int)(((long)sideDirection[0]) * cubeHalfExtents[1] >> 16));
                cueFrontVertices[3][1] = cueAxisPoints[1][1] + (((sideDirection[1] ^ cubeHalfExtents[1]) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[1])) * cubeHalfExtents[1] >> 16) : (int)(((long)sideDirection[1]) * cubeHalfExtents[1] >> 16));
                cueFrontVertices[3][2] = cueAxisPoints[1][2] + (((sideDirection[2] ^ cubeHalfExtents[1]) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[2])) * cubeHalfExtents[1] >> 16) : (int)(((long)sideDirection[2]) * cubeHalfExtents[1] >> 16));

                cueFrontVertices[4][0] = cueAxisPoints[2][0];
                cueFrontVertices[4][1] = cueAxisPoints[2][1];
                cueFrontVertices[4][2] = cueAxisPoints[2][2];

                // The rear quad uses half width 3 at the butt and half width 2 at axis point 2.
                cueRearVertices[0][0] = cueAxisPoints[3][0] + (((sideDirection[0] ^ cubeHalfExtents[3]) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[0])) * cubeHalfExtents[3] >> 16) : (int)(((long)sideDirection[0]) * cubeHalfExtents[3] >> 16));
                cueRearVertices[0][1] = cueAxisPoints[3][1] + (((sideDirection[1] ^ cubeHalfExtents[3]) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[1])) * cubeHalfExtents[3] >> 16) : (int)(((long)sideDirection[1]) * cubeHalfExtents[3] >> 16));
                cueRearVertices[0][2] = cueAxisPoints[3][2] + (((sideDirection[2] ^ cubeHalfExtents[3]) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[2])) * cubeHalfExtents[3] >> 16) : (int)(((long)sideDirection[2]) * cubeHalfExtents[3] >> 16));

                cueRearVertices[1][0] = cueAxisPoints[3][0] + (((sideDirection[0] ^ (-cubeHalfExtents[3])) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[0])) * (-cubeHalfExtents[3]) >> 16) : (int)(((long)sideDirection[0]) * (-cubeHalfExtents[3]) >> 16));
                cueRearVertices[1][1] = cueAxisPoints[3][1] + (((sideDirection[1] ^ (-cubeHalfExtents[3])) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[1])) * (-cubeHalfExtents[3]) >> 16) : (int)(((long)sideDirection[1]) * (-cubeHalfExtents[3]) >> 16));
                cueRearVertices[1][2] = cueAxisPoints[3][2] + (((sideDirection[2] ^ (-cubeHalfExtents[3])) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[2])) * (-cubeHalfExtents[3]) >> 16) : (int)(((long)sideDirection[2]) * (-cubeHalfExtents[3]) >> 16));

                cueRearVertices[2][0] = cueAxisPoints[2][0] + (((sideDirection[0] ^ (-cubeHalfExtents[2])) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[0])) * (-cubeHalfExtents[2]) >> 16) : (int)(((long)sideDirection[0]) * (-cubeHalfExtents[2]) >> 16));
                cueRearVertices[2][1] = cueAxisPoints[2][1] + (((sideDirection[1] ^ (-cubeHalfExtents[2])) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[1])) * (-cubeHalfExtents[2]) >> 16) : (int)(((long)sideDirection[1]) * (-cubeHalfExtents[2]) >> 16));
                cueRearVertices[2][2] = cueAxisPoints[2][2] + (((sideDirection[2] ^ (-cubeHalfExtents[2])) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[2])) * (-cubeHalfExtents[2]) >> 16) : (int)(((long)sideDirection[2]) * (-cubeHalfExtents[2]) >> 16));

                cueRearVertices[3][0] = cueAxisPoints[2][0] + (((sideDirection[0] ^ cubeHalfExtents[2]) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[0])) * cubeHalfExtents[2] >> 16) : (int)(((long)sideDirection[0]) * cubeHalfExtents[2] >> 16));
                cueRearVertices[3][1] = cueAxisPoints[2][1] + (((sideDirection[1] ^ cubeHalfExtents[2]) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[1])) * cubeHalfExtents[2] >> 16) : (int)(((long)sideDirection[1]) * cubeHalfExtents[2] >> 16));
                cueRearVertices[3][2] = cueAxisPoints[2][2] + (((sideDirection[2] ^ cubeHalfExtents[2]) & 0x8000000) != 0 ? -(int)(((long)(-sideDirection[2])) * cubeHalfExtents[2] >> 16) : (int)(((long)sideDirection[2]) * cubeHalfExtents[2] >> 16));

                // The rear shape reuses front vertices 4, 2 and 3 so both sections meet without a
                // gap.
                cueRearVertices[4][0] = cueFrontVertices[4][0];
                cueRearVertices[4][1] = cueFrontVertices[4][1];
                cueRearVertices[4][2] = cueFrontVertices[4][2];

                cueRearVertices[5][0] = cueFrontVertices[2][0];
                cueRearVertices[5][1] = cueFrontVertices[2][1];
                cueRearVertices[5][2] = cueFrontVertices[2][2];

                cueRearVertices[6][0] = cueFrontVertices[3][0];
                cueRearVertices[6][1] = cueFrontVertices[3][1];
                cueRearVertices[6][2] = cueFrontVertices[3][2];

                if (Sprite.clipChanged) {
                    graphics.setClip(0, 0, ScreenSize.halfWidth << 1, ScreenSize.halfHeight << 1);
                    Sprite.clipChanged = false;
                }

                // Aim lines while aiming
                if (game.state >= 2 && game.state < 5) {
                    int col = getPaletteColor(0);
                    int outline = getOutlineColor(0);

                    // Aim line start point: ball 0 moved two ball radii opposite viewDirection,
                    // that is along frameTable.
                    scratchVecA[0] = GameState.ballPositions[0][0] + (((viewDirection[0] ^ -Table.ballRadius << 1) & 0x8000000) != 0 ? -(int)(((long)(-viewDirection[0])) * (-Table.ballRadius << 1) >> 16) : (int)(((long)viewDirection[0]) * (-Table.ballRadius << 1) >> 16));
                    scratchVecA[1] = GameState.ballPositions[0][1] + (((viewDirection[1] ^ -Table.ballRadius << 1) & 0x8000000) != 0 ? -(int)(((long)(-viewDirection[1])) * (-Table.ballRadius << 1) >> 16) : (int)(((long)viewDirection[1]) * (-Table.ballRadius << 1) >> 16));

                    drawSegment(graphics, scratchVecA, startPoint, col, outline);
                    drawSpokes(graphics, startPoint[0], startPoint[1], Table.ballRadius, Table.ballRadius, col);
                    // When the target has not moved since the last update, only the line to it is
                    // drawn. Otherwise a marker goes at the target and a further line runs to
                    // lastTargetPoint.
                    if (lastTargetPoint[0] == targetPoint[0] && lastTargetPoint[1] == targetPoint[1]) {
                        drawSegment(graphics, startPoint, targetPoint, col, outline);
                    } else {
                        drawSegment(graphics, startPoint, targetPoint, col, outline);
                        drawSpokes(graphics, targetPoint[0], targetPoint[1], Table.ballRadius, Table.ballRadius, col);
                        drawSegment(graphics, targetPoint, lastTargetPoint, col, outline);
                    }

                    // For a dragged ball above index 0, a second line is drawn in that ball's
                    // palette colours. It starts two radii from anchorPoint toward dragPoint and
                    // ends at dragPoint.
                    if (dragIndex > 0) {
                        int ed = getPaletteColor(dragIndex);
                        int edo = getOutlineColor(dragIndex);
                        scratchVecB[0] = dragPoint[0] - anchorPoint[0];
                        scratchVecB[1] = dragPoint[1] - anchorPoint[1];
                        VectorMath.normalize(scratchVecB, scratchVecB);
                        scratchVecA[0] = anchorPoint[0] + (((scratchVecB[0] ^ Table.ballRadius << 1) & 0x8000000) != 0 ? -(int)(((long)(-scratchVecB[0])) * (Table.ballRadius << 1) >> 16) : (int)(((long)scratchVecB[0]) * (Table.ballRadius << 1) >> 16));
                        scratchVecA[1] = anchorPoint[1] + (((scratchVecB[1] ^ Table.ballRadius << 1) & 0x8000000) != 0 ? -(int)(((long)(-scratchVecB[1])) * (Table.ballRadius << 1) >> 16) : (int)(((long)scratchVecB[1]) * (Table.ballRadius << 1) >> 16));

                        drawSegment(graphics, scratchVecA, dragPoint, ed, edo);
                        // The marker and the line back to lastDragPoint appear only when the drag
                        // point has moved.
                        if (lastDragPoint[0] != dragPoint[0] || lastDragPoint[1] != dragPoint[1]) {
                            drawSpokes(graphics, dragPoint[0], dragPoint[1], Table.ballRadius, Table.ballRadius, ed);
                            drawSegment(graphics, dragPoint, lastDragPoint, ed, edo);
                        }
                    }
                }

                // Cue body
                GraphicsUtil.setColor(graphics, 10454635);
                Renderer3D.fillShape(graphics, cueFrontVertices, lineIndicesB);
                GraphicsUtil.setColor(graphics, 7822915);
                Renderer3D.fillShape(graphics, cueRearVertices, faceIndicesB);
                GraphicsUtil.setColor(graphics, 13744285);
                Renderer3D.outlineShape(graphics, cueFrontVertices, lineIndicesA);
                GraphicsUtil.setColor(graphics, 3092271);
                Renderer3D.fillShape(graphics, cueFrontVertices, lineIndicesC);
                GraphicsUtil.setColor(graphics, 5253892);
                Renderer3D.outlineShape(graphics, cueRearVertices, faceIndicesA);
            }
        }
        // The HUD is drawn last so it sits over the scene.
        drawHud(graphics);
    }
}
