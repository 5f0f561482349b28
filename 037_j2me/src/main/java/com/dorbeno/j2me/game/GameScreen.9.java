/*
 * Renders one frame of the pool scene onto a MIDP Graphics. It picks a camera focus, draws the
 * background, projects each active ball through Renderer into 16.16 screen coordinates, and paints
 * ball sprites with their overlays. It then draws the aim guides and the cue as projected line
 * strips and triangles. PoolGame.scrollY selects the view: 0 is an overview with preset sprite
 * scales and ball-index draw order, while other values index the per-view tables ballFlags and
 * aimGrid and turn on distance culling and depth sorting. All working data sits in static arrays
 * shared with PoolGame and BallSet and reused between frames, and needsRedraw together with
 * BallSet.dirtyMask decides which balls get reprojected.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.core.event.EventListener;
import com.dorbeno.j2me.lib.render.Rasterizer;
import com.dorbeno.j2me.lib.render.Renderer;
import com.dorbeno.j2me.lib.render.Sprite;
import com.dorbeno.j2me.lib.render.VectorUtil;
import com.dorbeno.j2me.lib.render.Viewport;
import com.dorbeno.j2me.lib.sys.Trig;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all instances share one set of render buffers, and paintScene reads
 * PoolGame's static state directly.
 */
public class GameScreen extends PoolGame implements EventListener {
    /**
     * Pixel height of the background region copied by drawRegion; the overview also uses it to
     * find where the drawn background ends.
     */
    private static int backgroundHeight;
    private static byte[][] levelData;
    private static boolean loaded = false;
    public static boolean enabled = true;
    private static boolean ballsMoving = false;
    private static int[] ballVelocity = new int[2];
    private static int[][] ballGroups;
    private static int[][] outlineLayer;
    /**
     * In the overview, baseY - halfRange + aimOffset gives the background's vertical offset;
     * aimOffset is reset to 0 when focusing throws.
     */
    private static int aimOffset;
    private static int halfRange;
    private static int baseY;
    /**
     * Indexed by scrollY; entry [3] is the reference point for the distance cull and entry [2] is
     * the vector crossed with the cue direction to get the cue's side axis.
     */
    private static int[][][] aimGrid;
    private static int[] imageSetIds;
    /**
     * Indexed by scrollY; a value of 1 mirrors the background, cue and table images for that view,
     * any other value draws them unmirrored.
     */
    private static int[] ballFlags;
    /**
     * accum2 and accum3 receive the result of computeAimPoint; accum2, after clamping toward the
     * target ball, becomes the camera focus.
     */
    private static int[] accum2;
    private static int[] accum3;
    /**
     * Vertices of the cue ball guide; when endPoint equals lineEnd the guide has a single segment
     * and no ring at lineEnd.
     */
    private static int[] lineStart;
    private static int[] lineEnd;
    private static int[] endPoint;
    /**
     * Vertices of the target ball guide; anchorEnd equal to anchorMid means no ring and no second
     * segment are drawn.
     */
    private static int[] anchorPoint;
    private static int[] anchorMid;
    private static int[] anchorEnd;
    /**
     * Ball the guide aims at; only values above 0 draw a target guide and clamp the focus, so ball
     * 0 never acts as a target here.
     */
    private static int activeIndex;
    private static boolean cueActive;
    private static int[] pocketPos;
    private static int[] pocketVel;
    private static int[][] ballStates;
    private static int[][] backgroundLayer;
    private static int[][] ballMasks;
    /**
     * Scratch outputs of Renderer.projectPoint in 16.16; in the overview [0] and [1] hold the two
     * projected table corners.
     */
    private static int[][] screenPoints;
    /**
     * Per ball: [0] and [1] are the projected screen position in 16.16, and [2] is rewritten into
     * a 16.16 depth factor that picks the sprite frame.
     */
    private static int[][] cushionRects;
    /**
     * Draw order of ball indices; reset to 0..n-1 whenever needsRedraw is set and reordered by
     * sortByDepth in numbered views.
     */
    private static int[] cushionIds;
    /**
     * Bit i set means ball i was projected and not culled, so it is drawn; being an int mask, ball
     * indices must stay below 32.
     */
    private static int lastPocketed;
    /**
     * frameIndex gives each ball's overlay frame (clamped before use) and contactY the extra
     * argument passed to paintFrameTransformed.
     */
    private static int[] frameIndex;
    private static int[] contactY;
    /**
     * When set, a pass reprojects every active ball and resets the draw order instead of only the
     * balls in BallSet.dirtyMask; paintScene clears it only in numbered views, after sorting.
     */
    public static boolean needsRedraw;
    /**
     * Clip rectangle x, y, width, height in pixels for the table sprites drawn in the overview.
     */
    private static int[] bounds;

    /**
     * Draws in a fixed order (background, layers, a reference pixel, shadow or cue-marker sprites,
     * cue image, balls, table image, guides and cue, then paintOverlay), so later steps overdraw
     * earlier ones. Most sprite and image draws sit in try blocks, so one failing item is skipped
     * without ending the frame.
     */
    private void paintScene(Graphics graphics) {
        // Called with the current view index before any projection in this method runs.
        this.updateView(PoolGame.scrollY);
        if (!PoolGame.paused) {
            // The focus follows game state only in the overview while not paused; the first
            // matching case wins: BallSet.mode 1, then engine.angle 13, 14, below 5 (only with
            // cueActive), and any other angle except 8.
            if (PoolGame.scrollY == 0) {
                try {
                    if (BallSet.mode == 1) {
                        this.focusOn(BallSet.positions[PoolGame.foulCount]);
                    } else if (PoolGame.engine.angle == 13) {
                        this.focusOn(BallSet.positions[BallSet.cursor]);
                    } else if (PoolGame.engine.angle == 14) {
                        this.focusOn(FixedConstants.pages[BallSet.pageIndex]);
                    } else if (PoolGame.engine.angle < 5) {
                        if (cueActive) {
                            computeAimPoint(accum2, accum3);
                            // Only y is clamped. Example: with the target at y = 10 and aimLimit 2
                            // in the same units, an aim y of 13 becomes 12, 7 becomes 8 and 9
                            // stays 9.
                            if (activeIndex > 0) {
                                // keep the focus within reach of the target ball
                                accum2[1] = accum2[1] < BallSet.positions[activeIndex][1] - FixedConstants.aimLimit
                                        ? BallSet.positions[activeIndex][1] - FixedConstants.aimLimit
                                        : accum2[1] > BallSet.positions[activeIndex][1] + FixedConstants.aimLimit
                                                ? BallSet.positions[activeIndex][1] + FixedConstants.aimLimit
                                                : accum2[1];
                            }
                            this.focusOn(accum2);
                        }
                    } else if (PoolGame.engine.angle != 8) {
                        int spriteIndex = PoolGame.engine.spriteIndex();
                        this.focusOn(BallSet.positions[spriteIndex]);
                    }
                } catch (Exception e) {
                    // Any failure while focusing zeroes the background offset and forces a full
                    // reprojection and order reset in the passes below, instead of aborting the
                    // frame.
                    aimOffset = 0;
                    needsRedraw = true;
                    e.printStackTrace();
                }
            }
        }
        // When Sprite.clipDirty is set, the clip is reset to the whole viewport, twice Viewport's
        // half sizes, and the flag cleared so the reset happens once.
        if (Sprite.clipDirty) {
            graphics.setClip(0, 0, Viewport.halfWidth << 1, Viewport.halfHeight << 1);
            Sprite.clipDirty = false;
        }
        // In a numbered view the background is a shotType by backgroundHeight region drawn at the
        // origin, mirrored per ballFlags; drawing errors are ignored.
        if (PoolGame.scrollY != 0) {
            // 2 mirrors the region (TRANS_MIRROR)
            int flip = (ballFlags[PoolGame.scrollY] == 1) ? 2 : 0;
            if (PoolGame.ballImage != null) {
                try {
                    graphics.drawRegion(PoolGame.ballImage, 0, 0, PoolGame.shotType, GameScreen.backgroundHeight, flip, 0, 0, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                }
            }
        } else {
            // Example: baseY 40, halfRange 100 and aimOffset 30 give offsetY -30, so the image
            // starts 30 pixels above the screen top.
            int offsetY = -GameScreen.halfRange + GameScreen.aimOffset + GameScreen.baseY;
            if (PoolGame.ballImage != null) {
                graphics.drawImage(PoolGame.ballImage, 0, offsetY, Graphics.TOP | Graphics.LEFT);
            }
            // If the background's bottom edge lies above replayIndex, the strip below it is filled
            // with color 0; the fill height is replayIndex itself, so any excess is simply clipped
            // by Graphics.
            if (offsetY + GameScreen.backgroundHeight < PoolGame.replayIndex) {
                Rasterizer.setColor(graphics, 0);
                graphics.fillRect(0, offsetY + GameScreen.backgroundHeight, PoolGame.shotType, PoolGame.replayIndex);
            }
        }
        // The background layer is always drawn; the ball mask layer follows only once
        // BallSet.isReady returns true, with the same two colors.
        this.drawLayer(graphics, backgroundLayer, 0, backgroundLayer.length, 14939352, 10272722);
        if (BallSet.isReady()) {
            this.drawLayer(graphics, ballMasks, 0, ballMasks.length, 14939352, 10272722);
        }
        Graphics pointGraphics = graphics;
        // Repeats the clip reset for anything that set the flag during layer drawing.
        if (Sprite.clipDirty) {
            pointGraphics.setClip(0, 0, Viewport.halfWidth << 1, Viewport.halfHeight << 1);
            Sprite.clipDirty = false;
        }
        // Projects the point (0, bridgeLength, 0) and marks it with one pixel: moveTo in one
        // color, then a zero-length drawLine in the other.
        pocketVel[0] = 0;
        pocketVel[1] = FixedConstants.bridgeLength;
        pocketVel[2] = 0;
        Renderer.projectPoint(screenPoints[0], pocketVel);
        // Converts 16.16 to an integer truncating toward zero: -0x18000 (-1.5) gives -1, where a
        // plain >> 16 would give -2. Every screen coordinate below uses the same pattern.
        final int px0 = (screenPoints[0][0] < 0 ? -(-screenPoints[0][0] >> 16) : screenPoints[0][0] >> 16);
        final int py0 = (screenPoints[0][1] < 0 ? -(-screenPoints[0][1] >> 16) : screenPoints[0][1] >> 16);
        Rasterizer.setColor(pointGraphics, 10272722);
        Rasterizer.moveTo(pointGraphics, px0, py0);
        Rasterizer.setColor(pointGraphics, 14939352);
        pointGraphics.drawLine(px0, py0, px0, py0);

        Graphics spriteGraphics0 = graphics;
        // First of two identical projection passes; this one feeds the shadow or cue-marker
        // sprites drawn before the cue image.
        if (needsRedraw) {
            lastPocketed = 0;
        }

        // Counts balls reprojected this pass minus those culled; a nonzero count means the order
        // may have changed and must be resorted.
        int visibleCount = 0;
        for (int i = 0; i < BallSet.ballCount; ++i) {
            if (needsRedraw) {
                cushionIds[i] = i;
            }
            // Inactive balls get depth 0x1000000 and lose their mask bit. Active balls outside
            // dirtyMask are not reprojected unless needsRedraw is set, so they keep last frame's
            // coordinates and bit.
            if ((BallSet.activeMask & (1 << i)) != 0) {
                if (needsRedraw || (BallSet.dirtyMask & (1 << i)) != 0) {
                    // Index 2 is preset before projection; whatever it holds afterwards is then
                    // converted to a depth factor.
                    cushionRects[i][2] = 0x1000000;
                    lastPocketed &= ~(1 << i);
                    Renderer.projectPoint(cushionRects[i], BallSet.positions[i]);
                    lastPocketed |= (1 << i);
                    visibleCount++;
                    // Maps depth z to (0x10000 - z) / 2 in 16.16: z = -0x10000 gives 0x10000, z =
                    // 0 gives 0x8000, z = 0x10000 gives 0. A value still at 0x1000000 turns
                    // negative, which the frame clamp turns into index 0, the last frame after
                    // reversal.
                    cushionRects[i][2] =
                        (int) (
                            ((long) (0x20000 - (cushionRects[i][2] + 0x10000)) << 16) /
                                0x20000L);
                    if (PoolGame.scrollY == 0) {
                        // overview: lock to preset scale
                        cushionRects[i][2] = FixedConstants.defaultDepth;
                    } else if (BallSet.positions[i][2] < 0) {
                        // In a numbered view, a ball with negative height is hidden when the
                        // larger of |dx| and |dy| from aimGrid[scrollY][3] exceeds 2359296; dx =
                        // 3000000 with dy = 100 hides it.
                        int distX = (
                            BallSet.positions[i][0] - GameScreen.aimGrid[PoolGame.scrollY][3][0] < 0 ?
                            -(BallSet.positions[i][0] - GameScreen.aimGrid[PoolGame.scrollY][3][0]) :
                            BallSet.positions[i][0] - GameScreen.aimGrid[PoolGame.scrollY][3][0]);
                        int distY = (
                            BallSet.positions[i][1] - GameScreen.aimGrid[PoolGame.scrollY][3][1] < 0 ?
                            -(BallSet.positions[i][1] - GameScreen.aimGrid[PoolGame.scrollY][3][1]) :
                            BallSet.positions[i][1] - GameScreen.aimGrid[PoolGame.scrollY][3][1]);
                        if ((distX > distY ? distX : distY) > 2359296) {
                            lastPocketed &= ~(1 << i);
                            visibleCount--;
                        }
                    }
                }
            } else {
                cushionRects[i][2] = 0x1000000;
                lastPocketed &= ~(1 << i);
            }
        }

        // In the overview both corners are projected at height radius and padded by 2 pixels per
        // side: corners x0 = 10, y1 = 20, x1 = 110, y0 = 80 give bounds (8, 18, 104, 64). No sort
        // runs and needsRedraw stays set.
        if (PoolGame.scrollY == 0) {
            pocketPos[0] = FixedConstants.cushionCorners[0][0];
            pocketPos[1] = FixedConstants.cushionCorners[0][1];
            pocketPos[2] = FixedConstants.radius;
            Renderer.projectPoint(screenPoints[0], pocketPos);
            pocketPos[0] = FixedConstants.cushionCorners[1][0];
            pocketPos[1] = FixedConstants.cushionCorners[1][1];
            pocketPos[2] = FixedConstants.radius;
            Renderer.projectPoint(screenPoints[1], pocketPos);
            bounds[0] =
                (screenPoints[0][0] < 0 ? -(-screenPoints[0][0] >> 16) : screenPoints[0][0] >> 16) - 2;
            bounds[1] =
                (screenPoints[1][1] < 0 ? -(-screenPoints[1][1] >> 16) : screenPoints[1][1] >> 16) - 2;
            bounds[2] =
                (screenPoints[1][0] - screenPoints[0][0] < 0 ? -(-(screenPoints[1][0] - screenPoints[0][0]) >> 16)
                    : screenPoints[1][0] - screenPoints[0][0] >> 16) + 4;
            bounds[3] =
                (screenPoints[0][1] - screenPoints[1][1] < 0 ? -(-(screenPoints[0][1] - screenPoints[1][1]) >> 16)
                    : screenPoints[0][1] - screenPoints[1][1] >> 16) + 4;
        } else if (needsRedraw || visibleCount > 0) {
            // Sorting runs only when something was reprojected; clearing needsRedraw here means
            // the second pass reprojects only dirty balls.
            GameScreen.sortByDepth(cushionIds, cushionRects);
            needsRedraw = false;
        }

        // The whole sprite pass is skipped when cueSprite is null; numbered views visit balls
        // through cushionIds, the overview by index.
        if (PoolGame.cueSprite != null) {
            for (int i = 0; i < BallSet.ballCount; ++i) {
                int depthIndex = (PoolGame.scrollY == 0) ? i : cushionIds[i];
                if ((lastPocketed & (1 << depthIndex)) != 0) {
                    int sx =
                        (cushionRects[depthIndex][0] < 0 ? -(-cushionRects[depthIndex][0]
                            >> 16) : cushionRects[depthIndex][0] >> 16);
                    int sy =
                        (cushionRects[depthIndex][1] < 0 ? -(-cushionRects[depthIndex][1]
                            >> 16) : cushionRects[depthIndex][1] >> 16);
                    if (PoolGame.scrollY != 0) {
                        // The marker is drawn only under balls whose height equals radius exactly.
                        // Frame: depth 0x8000 with 8 frames gives 4, clamped to 0..7, then
                        // reversed to 7 - 4 = 3.
                        if (BallSet.positions[depthIndex][2] == FixedConstants.radius) {
                            try {
                                int scaled = cushionRects[depthIndex][2] * PoolGame.cueSprite.frameCount;
                                int frameRaw = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
                                int frame = (frameRaw < 0 ? 0 : (frameRaw > PoolGame.cueSprite.frameCount - 1 ? PoolGame.cueSprite.frameCount - 1 : frameRaw));
                                int cueFrame = PoolGame.cueSprite.frameCount - 1 - frame;
                                int cueX =
                                    sx - (PoolGame.cueSprite.frameWidth(cueFrame) >> 1);
                                // Centered horizontally and offset by half the height difference:
                                // a ball frame 10 high and a marker frame 4 high put the marker's
                                // top at sy + 3.
                                int cueY =
                                    sy
                                    + (PoolGame.ballSprites[0].frameHeight(cueFrame)
                                        - PoolGame.cueSprite.frameHeight(cueFrame) >> 1);
                                PoolGame.cueSprite.paintFrame(spriteGraphics0, cueFrame, cueX, cueY);
                            } catch (Exception exception) {
                            }
                        }
                    } else {
                        // The overview sprite shifts from the projected point by the integer table
                        // x / 12 and -y / 18, then centers: x = 24 and y = 36 move it +2 and -2
                        // pixels before centering. Integer division truncates toward zero.
                        int tableX =
                            sx
                            + ((BallSet.positions[depthIndex][0] < 0
                                ? -(-BallSet.positions[depthIndex][0] >> 16) : BallSet.positions[depthIndex][0] >> 16) / 12
                                - (PoolGame.tableSprite.frameWidth(0) >> 1));
                        int tableY =
                            sy
                            + (-(
                                BallSet.positions[depthIndex][1] < 0
                                ? -(-BallSet.positions[depthIndex][1] >> 16) : BallSet.positions[depthIndex][1] >> 16) / 18
                                - (PoolGame.tableSprite.frameHeight(0) >> 1));
                        // Clipped to bounds, the padded rectangle between the projected corners.
                        PoolGame.tableSprite.paintFrameClipped(spriteGraphics0, 0, tableX, tableY, bounds);
                    }
                }
            }
        }

        // The cue image is drawn with its bottom edge on replayIndex and mirrored per ballFlags.
        if (PoolGame.scrollY != 0) {
            int flip0 = (GameScreen.ballFlags[PoolGame.scrollY] == 1) ? 2 : 0;
            if (PoolGame.cueImage != null) {
                try {
                    graphics.drawRegion(PoolGame.cueImage, 0, 0, PoolGame.cueImage.getWidth(),
                        PoolGame.cueImage.getHeight(), flip0, 0, PoolGame.replayIndex
                            - PoolGame.cueImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Graphics ballGraphics4 = graphics;

        // Second pass with the same rules: in numbered views needsRedraw was cleared by the sort,
        // so only dirtyMask balls are redone; in the overview it is still set and every ball is
        // reset again.
        if (needsRedraw) {
            lastPocketed = 0;
        }

        // Same role as the first pass's counter: nonzero forces a resort.
        int updatedCount = 0;
        for (int i = 0; i < BallSet.ballCount; ++i) {
            if (needsRedraw) {
                cushionIds[i] = i;
            }
            if ((BallSet.activeMask & (1 << i)) != 0) {
                if (needsRedraw || (BallSet.dirtyMask & (1 << i)) != 0) {
                    cushionRects[i][2] = 0x1000000;
                    lastPocketed &= ~(1 << i);
                    Renderer.projectPoint(cushionRects[i], BallSet.positions[i]);
                    lastPocketed |= (1 << i);
                    updatedCount++;
                    cushionRects[i][2] =
                        (int) (
                            ((long) (0x20000 - (cushionRects[i][2] + 0x10000)) << 16) /
                                0x20000L);
                    if (PoolGame.scrollY == 0) {
                        cushionRects[i][2] = FixedConstants.defaultDepth;
                    } else if (BallSet.positions[i][2] < 0) {
                        // Same Chebyshev cull against aimGrid[scrollY][3] as in the first pass.
                        int a0 = (BallSet.positions[i][0] - GameScreen.aimGrid[PoolGame.scrollY][3][0] < 0 ? -(BallSet.positions[i][0] - GameScreen.aimGrid[PoolGame.scrollY][3][0]) : BallSet.positions[i][0] - GameScreen.aimGrid[PoolGame.scrollY][3][0]);
                        int b0 = (BallSet.positions[i][1] - GameScreen.aimGrid[PoolGame.scrollY][3][1] < 0 ? -(BallSet.positions[i][1] - GameScreen.aimGrid[PoolGame.scrollY][3][1]) : BallSet.positions[i][1] - GameScreen.aimGrid[PoolGame.scrollY][3][1]);
                        if ((a0 > b0 ? a0 : b0) > 2359296) {
                            lastPocketed &= ~(1 << i);
                            updatedCount--;
                        }
                    }
                }
            } else {
                cushionRects[i][2] = 0x1000000;
                lastPocketed &= ~(1 << i);
            }
        }

        // Bounds are recomputed from the same corners, so they match the first pass.
        if (PoolGame.scrollY == 0) {
            pocketPos[0] = FixedConstants.cushionCorners[0][0];
            pocketPos[1] = FixedConstants.cushionCorners[0][1];
            pocketPos[2] = FixedConstants.radius;
            Renderer.projectPoint(screenPoints[0], pocketPos);
            pocketPos[0] = FixedConstants.cushionCorners[1][0];
            pocketPos[1] = FixedConstants.cushionCorners[1][1];
            pocketPos[2] = FixedConstants.radius;
            Renderer.projectPoint(screenPoints[1], pocketPos);
            bounds[0] = (screenPoints[0][0] < 0 ? -(-screenPoints[0][0] >> 16) : screenPoints[0][0] >> 16) - 2;
            bounds[1] = (screenPoints[1][1] < 0 ? -(-screenPoints[1][1] >> 16) : screenPoints[1][1] >> 16) - 2;
            bounds[2] = (screenPoints[1][0] - screenPoints[0][0] < 0 ? -(-(screenPoints[1][0] - screenPoints[0][0]) >> 16) : screenPoints[1][0] - screenPoints[0][0] >> 16) + 4;
            bounds[3] = (screenPoints[0][1] - screenPoints[1][1] < 0 ? -(-(screenPoints[0][1] - screenPoints[1][1]) >> 16) : screenPoints[0][1] - screenPoints[1][1] >> 16) + 4;
        } else if (needsRedraw || updatedCount > 0) {
            GameScreen.sortByDepth(cushionIds, cushionRects);
            needsRedraw = false;
        }

        // Paints balls in draw order; spriteIndexOf maps each ball to its sprite set.
        for (int i = 0; i < BallSet.ballCount; ++i) {
            int depthIndex = (PoolGame.scrollY == 0) ? i : cushionIds[i];
            if ((lastPocketed & (1 << depthIndex)) != 0) {
                int idx = BallSet.spriteIndexOf(depthIndex);
                int sxB = (cushionRects[depthIndex][0] < 0 ? -(-cushionRects[depthIndex][0] >> 16) : cushionRects[depthIndex][0] >> 16);
                int syB = (cushionRects[depthIndex][1] < 0 ? -(-cushionRects[depthIndex][1] >> 16) : cushionRects[depthIndex][1] >> 16);
                // Depth-scaled frame index as for the cue marker; the overview instead uses
                // ballFrames at frame 0, ignoring depth.
                int scaled = cushionRects[depthIndex][2] * PoolGame.ballSprites[idx].frameCount;
                int frameRaw = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
                int frame = frameRaw < 0 ? 0 : (frameRaw > PoolGame.ballSprites[idx].frameCount - 1 ? PoolGame.ballSprites[idx].frameCount - 1 : frameRaw);
                frame = PoolGame.ballSprites[idx].frameCount - 1 - frame;
                Sprite[] sprites = PoolGame.ballSprites;
                if (PoolGame.scrollY == 0) {
                    sprites = PoolGame.ballFrames;
                    frame = 0;
                }
                try {
                    short w = sprites[idx].frameWidth(frame);
                    short h = sprites[idx].frameHeight(frame);
                    sprites[idx].paintFrame(ballGraphics4, frame, sxB - (w >> 1), syB - (h >> 1));
                    // The transform is recomputed only for balls in dirtyMask; others reuse their
                    // stored frameIndex and contactY.
                    if (BallSet.hasOverlay(depthIndex)) {
                        if ((BallSet.dirtyMask & (1 << depthIndex)) != 0) {
                            this.computeTransform(depthIndex);
                        }
                        int a0 = GameScreen.frameIndex[depthIndex];
                        if (PoolGame.scrollY == 0) {
                            // In the overview the panel sprite is the first whose frame-0 width is
                            // at least the ball width w; if none is wide enough, frame stays 0. In
                            // numbered views the ball's depth frame index picks the panel sprite.
                            for (int p = 0; p < PoolGame.panelSprites.length; ++p) {
                                if (PoolGame.panelSprites[p].frameWidth(0) >= w) {
                                    frame = p;
                                    break;
                                }
                            }
                        }
                        // Clamps the overlay frame: with 6 frames, 9 becomes 5 and -1 becomes 0.
                        // The overlay is centered on the ball like the ball itself.
                        int overlayFrame = a0 < 0 ? 0 : (a0 > PoolGame.panelSprites[frame].frameCount - 1 ? PoolGame.panelSprites[frame].frameCount - 1 : a0);
                        PoolGame.panelSprites[frame].paintFrameTransformed(ballGraphics4, overlayFrame, sxB - (PoolGame.panelSprites[frame].frameWidth(overlayFrame) >> 1), syB - (PoolGame.panelSprites[frame].frameHeight(overlayFrame) >> 1), GameScreen.contactY[depthIndex]);
                    }
                } catch (Exception exception) {
                }
            }
        }

        // The table image is drawn bottom-aligned at replayIndex; only when mirrored, views 6 and
        // 13 add shadowImage and views 4 and 11 add logoImage at the origin.
        if (PoolGame.scrollY != 0) {
            int tableFlip = (GameScreen.ballFlags[PoolGame.scrollY] == 1) ? 2 : 0;
            if (PoolGame.tableImage != null) {
                try {
                    graphics.drawRegion(PoolGame.tableImage, 0, 0, PoolGame.tableImage.getWidth(),
                        PoolGame.tableImage.getHeight(), tableFlip, 0, PoolGame.replayIndex
                        - PoolGame.tableImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    if ((tableFlip & 2) == 2) {
                        if (PoolGame.scrollY != 6 && PoolGame.scrollY != 13) {
                            if (PoolGame.scrollY == 4 || PoolGame.scrollY == 11) {
                                graphics.drawImage(PoolGame.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            graphics.drawImage(PoolGame.shadowImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Graphics varGFX_3 = graphics;
        // Cue and guides are built only for engine.angle up to 7, excluding 6.
        if (PoolGame.engine.angle <= 7 && PoolGame.engine.angle != 6) {
            // Cue direction: negated ballPositions[0] and [1], with z fixed at 0.
            PoolGame.ballZs[0] = -PoolGame.ballPositions[0];
            PoolGame.ballZs[1] = -PoolGame.ballPositions[1];
            PoolGame.ballZs[2] = 0;
            // ballSpeeds becomes the cross product ballZs × aimGrid[scrollY][2]; with z = 0 it
            // reduces to (z1*g2, -z0*g2, z0*g1 - z1*g0). Each product uses a long intermediate and
            // >> 16, and the branch on a ^ b only changes how the shifted result is rounded.
            PoolGame.ballSpeeds[0] =
                ((PoolGame.ballZs[1] ^ GameScreen.aimGrid[PoolGame.scrollY][2][2]) & 0x8000000) != 0
                    ? -(int) ((long) -PoolGame.ballZs[1] * GameScreen.aimGrid[PoolGame.scrollY][2][2] >> 16)
                    : (int) ((long) PoolGame.ballZs[1] * GameScreen.aimGrid[PoolGame.scrollY][2][2] >> 16);
            PoolGame.ballSpeeds[0] =
                PoolGame.ballSpeeds[0]
                    - (((PoolGame.ballZs[2] ^ GameScreen.aimGrid[PoolGame.scrollY][2][1]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballZs[2] * GameScreen.aimGrid[PoolGame.scrollY][2][1] >> 16)
                        : (int) ((long) PoolGame.ballZs[2] * GameScreen.aimGrid[PoolGame.scrollY][2][1] >> 16));
            PoolGame.ballSpeeds[1] =
                ((PoolGame.ballZs[2] ^ GameScreen.aimGrid[PoolGame.scrollY][2][0]) & 0x8000000) != 0
                    ? -(int) ((long) -PoolGame.ballZs[2] * GameScreen.aimGrid[PoolGame.scrollY][2][0] >> 16)
                    : (int) ((long) PoolGame.ballZs[2] * GameScreen.aimGrid[PoolGame.scrollY][2][0] >> 16);
            PoolGame.ballSpeeds[1] =
                PoolGame.ballSpeeds[1]
                    - (((PoolGame.ballZs[0] ^ GameScreen.aimGrid[PoolGame.scrollY][2][2]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballZs[0] * GameScreen.aimGrid[PoolGame.scrollY][2][2] >> 16)
                        : (int) ((long) PoolGame.ballZs[0] * GameScreen.aimGrid[PoolGame.scrollY][2][2] >> 16));
            PoolGame.ballSpeeds[2] =
                ((PoolGame.ballZs[0] ^ GameScreen.aimGrid[PoolGame.scrollY][2][1]) & 0x8000000) != 0
                    ? -(int) ((long) -PoolGame.ballZs[0] * GameScreen.aimGrid[PoolGame.scrollY][2][1] >> 16)
                    : (int) ((long) PoolGame.ballZs[0] * GameScreen.aimGrid[PoolGame.scrollY][2][1] >> 16);
            PoolGame.ballSpeeds[2] =
                PoolGame.ballSpeeds[2]
                    - (((PoolGame.ballZs[1] ^ GameScreen.aimGrid[PoolGame.scrollY][2][0]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballZs[1] * GameScreen.aimGrid[PoolGame.scrollY][2][0] >> 16)
                        : (int) ((long) PoolGame.ballZs[1] * GameScreen.aimGrid[PoolGame.scrollY][2][0] >> 16));
            // Base cue offset; volumeLevel * 12 adds to it linearly.
            int cueDistance = 786432 + PoolGame.volumeLevel * 12 + FixedConstants.radius;
            int cueVisible = 1;
            // animate the cue distance over three phases of the engine's duration
            if (PoolGame.engine.angle == 5 || PoolGame.engine.angle == 7) {
                int duration = PoolGame.engine.duration();
                // Phase one: ratio is progress / duration in 16.16 and angle is ratio * 128;
                // progress at half the duration gives ratio 0x8000 and angle 4194304, not above
                // the threshold. scale equals sine(angle) up to that point and 2 * sine(angle) -
                // 65536 beyond it, and cueDistance grows by cueDistance * scale.
                if (PoolGame.engine.progress < duration) {
                    int clamped = PoolGame.engine.progress < 0 ? 0 : (PoolGame.engine.progress > duration ? duration : PoolGame.engine.progress);
                    int ratio = (int) (((long) clamped << 16) / duration);
                    int angle = ((ratio ^ 0x800000) & 0x8000000) != 0 ? -(int) (-ratio * 8388608L >> 16) : (int) (ratio * 8388608L >> 16);
                    int falloff = 65536 - Trig.sine(angle);
                    if (angle > 4194304) {
                        falloff <<= 1;
                    }
                    int scale = 65536 - falloff;
                    cueDistance += ((scale ^ cueDistance) & 0x8000000) != 0 ? -(int) ((long) -scale * cueDistance >> 16)
                            : (int) ((long) scale * cueDistance >> 16);
                } else if (PoolGame.engine.progress < duration << 1) {
                    cueDistance = 0;
                } else if (PoolGame.engine.progress < duration * 3) {
                    int clamped = PoolGame.engine.progress - (duration << 1) < 0 ? 0 : (PoolGame.engine.progress - (duration << 1) > duration ? duration : PoolGame.engine.progress - (duration << 1));
                    int ratio = (int) (((long) clamped << 16) / duration);
                    int angle = ((ratio ^ 0x400000) & 0x8000000) != 0 ? -(int) (-ratio * 4194304L >> 16) : (int) (ratio * 4194304L >> 16);
                    int sine = Trig.sine(angle);
                    cueDistance += (((sine ^ 0x600000) & 0x8000000) != 0 ? -(int) (-sine * 6291456L >> 16)
                            : (int) (sine * 6291456L >> 16)) - cueDistance;
                } else {
                    // Past three durations the cue is hidden: no cue geometry and no guides are
                    // built or drawn.
                    cueVisible = 0;
                }
            }
            if (cueVisible != 0) {
                // Two points along ballZs from cameraOffset, at cueDistance and cueDistance +
                // 3932160.
                PoolGame.statTable[0][0] = BallSet.cameraOffset[0] + (((PoolGame.ballZs[0] ^ cueDistance) & 0x8000000) != 0 ? -(int) ((long) -PoolGame.ballZs[0] * cueDistance >> 16) : (int) ((long) PoolGame.ballZs[0] * cueDistance >> 16));
                PoolGame.statTable[0][1] = BallSet.cameraOffset[1] + (((PoolGame.ballZs[1] ^ cueDistance) & 0x8000000) != 0 ? -(int) ((long) -PoolGame.ballZs[1] * cueDistance >> 16) : (int) ((long) PoolGame.ballZs[1] * cueDistance >> 16));
                PoolGame.statTable[0][2] = BallSet.cameraOffset[2] + (((PoolGame.ballZs[2] ^ cueDistance) & 0x8000000) != 0 ? -(int) ((long) -PoolGame.ballZs[2] * cueDistance >> 16) : (int) ((long) PoolGame.ballZs[2] * cueDistance >> 16));
                PoolGame.statTable[1][0] = BallSet.cameraOffset[0] + (((PoolGame.ballZs[0] ^ cueDistance + 3932160) & 0x8000000) != 0 ? -(int) ((long) -PoolGame.ballZs[0] * (cueDistance + 3932160) >> 16) : (int) ((long) PoolGame.ballZs[0] * (cueDistance + 3932160) >> 16));
                PoolGame.statTable[1][1] = BallSet.cameraOffset[1] + (((PoolGame.ballZs[1] ^ cueDistance + 3932160) & 0x8000000) != 0 ? -(int) ((long) -PoolGame.ballZs[1] * (cueDistance + 3932160) >> 16) : (int) ((long) PoolGame.ballZs[1] * (cueDistance + 3932160) >> 16));
                PoolGame.statTable[1][2] = BallSet.cameraOffset[2] + (((PoolGame.ballZs[2] ^ cueDistance + 3932160) & 0x8000000) != 0 ? -(int) ((long) -PoolGame.ballZs[2] * (cueDistance + 3932160) >> 16) : (int) ((long) PoolGame.ballZs[2] * (cueDistance + 3932160) >> 16));
                // cushionPoints lie on the same axis at cueDistance plus 0, 2752512, 3866624 and
                // 3932160 for [0], [1], [2] and [3].
                PoolGame.cushionPoints[0][0] = PoolGame.statTable[0][0];
                PoolGame.cushionPoints[0][1] = PoolGame.statTable[0][1];
                PoolGame.cushionPoints[0][2] = PoolGame.statTable[0][2];
                PoolGame.cushionPoints[3][0] = PoolGame.statTable[1][0];
                PoolGame.cushionPoints[3][1] = PoolGame.statTable[1][1];
                PoolGame.cushionPoints[3][2] = PoolGame.statTable[1][2];
                PoolGame.cushionPoints[1][0] = BallSet.cameraOffset[0] + (((PoolGame.ballZs[0] ^ cueDistance + 2752512) & 0x8000000) != 0 ? -(int) ((long) -PoolGame.ballZs[0] * (cueDistance + 2752512) >> 16) : (int) ((long) PoolGame.ballZs[0] * (cueDistance + 2752512) >> 16));
                PoolGame.cushionPoints[1][1] = BallSet.cameraOffset[1] + (((PoolGame.ballZs[1] ^ cueDistance + 2752512) & 0x8000000) != 0 ? -(int) ((long) -PoolGame.ballZs[1] * (cueDistance + 2752512) >> 16) : (int) ((long) PoolGame.ballZs[1] * (cueDistance + 2752512) >> 16));
                PoolGame.cushionPoints[1][2] = BallSet.cameraOffset[2] + (((PoolGame.ballZs[2] ^ cueDistance + 2752512) & 0x8000000) != 0 ? -(int) ((long) -PoolGame.ballZs[2] * (cueDistance + 2752512) >> 16) : (int) ((long) PoolGame.ballZs[2] * (cueDistance + 2752512) >> 16));
                PoolGame.cushionPoints[2][0] = BallSet.cameraOffset[0] + (((PoolGame.ballZs[0] ^ cueDistance + 3866624) & 0x8000000) != 0 ? -(int) ((long) -PoolGame.ballZs[0] * (cueDistance + 3866624) >> 16) : (int) ((long) PoolGame.ballZs[0] * (cueDistance + 3866624) >> 16));
                PoolGame.cushionPoints[2][1] = BallSet.cameraOffset[1] + (((PoolGame.ballZs[1] ^ cueDistance + 3866624) & 0x8000000) != 0 ? -(int) ((long) -PoolGame.ballZs[1] * (cueDistance + 3866624) >> 16) : (int) ((long) PoolGame.ballZs[1] * (cueDistance + 3866624) >> 16));
                PoolGame.cushionPoints[2][2] = BallSet.cameraOffset[2] + (((PoolGame.ballZs[2] ^ cueDistance + 3866624) & 0x8000000) != 0 ? -(int) ((long) -PoolGame.ballZs[2] * (cueDistance + 3866624) >> 16) : (int) ((long) PoolGame.ballZs[2] * (cueDistance + 3866624) >> 16));
                // pocketPositions: a quad around cushionPoints[0] (± powerSteps[0]) and [1] (∓
                // powerSteps[1]) along the ballSpeeds side axis, plus [4] = cushionPoints[2].
                PoolGame.pocketPositions[0][0] =
                    PoolGame.cushionPoints[0][0]
                    + (((PoolGame.ballSpeeds[0] ^ PoolGame.powerSteps[0]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[0] * PoolGame.powerSteps[0] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[0] * PoolGame.powerSteps[0] >> 16));
                PoolGame.pocketPositions[0][1] =
                    PoolGame.cushionPoints[0][1]
                    + (((PoolGame.ballSpeeds[1] ^ PoolGame.powerSteps[0]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[1] * PoolGame.powerSteps[0] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[1] * PoolGame.powerSteps[0] >> 16));
                PoolGame.pocketPositions[0][2] =
                    PoolGame.cushionPoints[0][2]
                    + (((PoolGame.ballSpeeds[2] ^ PoolGame.powerSteps[0]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[2] * PoolGame.powerSteps[0] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[2] * PoolGame.powerSteps[0] >> 16));
                PoolGame.pocketPositions[1][0] =
                    PoolGame.cushionPoints[0][0]
                    + (((PoolGame.ballSpeeds[0] ^ -PoolGame.powerSteps[0]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[0] * -PoolGame.powerSteps[0] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[0] * -PoolGame.powerSteps[0] >> 16));
                PoolGame.pocketPositions[1][1] =
                    PoolGame.cushionPoints[0][1]
                    + (((PoolGame.ballSpeeds[1] ^ -PoolGame.powerSteps[0]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[1] * -PoolGame.powerSteps[0] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[1] * -PoolGame.powerSteps[0] >> 16));
                PoolGame.pocketPositions[1][2] =
                    PoolGame.cushionPoints[0][2]
                    + (((PoolGame.ballSpeeds[2] ^ -PoolGame.powerSteps[0]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[2] * -PoolGame.powerSteps[0] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[2] * -PoolGame.powerSteps[0] >> 16));
                PoolGame.pocketPositions[2][0] =
                    PoolGame.cushionPoints[1][0]
                    + (((PoolGame.ballSpeeds[0] ^ -PoolGame.powerSteps[1]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[0] * -PoolGame.powerSteps[1] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[0] * -PoolGame.powerSteps[1] >> 16));
                PoolGame.pocketPositions[2][1] =
                    PoolGame.cushionPoints[1][1]
                    + (((PoolGame.ballSpeeds[1] ^ -PoolGame.powerSteps[1]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[1] * -PoolGame.powerSteps[1] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[1] * -PoolGame.powerSteps[1] >> 16));
                PoolGame.pocketPositions[2][2] =
                    PoolGame.cushionPoints[1][2]
                    + (((PoolGame.ballSpeeds[2] ^ -PoolGame.powerSteps[1]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[2] * -PoolGame.powerSteps[1] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[2] * -PoolGame.powerSteps[1] >> 16));
                PoolGame.pocketPositions[3][0] =
                    PoolGame.cushionPoints[1][0]
                    + (((PoolGame.ballSpeeds[0] ^ PoolGame.powerSteps[1]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[0] * PoolGame.powerSteps[1] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[0] * PoolGame.powerSteps[1] >> 16));
                PoolGame.pocketPositions[3][1] =
                    PoolGame.cushionPoints[1][1]
                    + (((PoolGame.ballSpeeds[1] ^ PoolGame.powerSteps[1]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[1] * PoolGame.powerSteps[1] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[1] * PoolGame.powerSteps[1] >> 16));
                PoolGame.pocketPositions[3][2] =
                    PoolGame.cushionPoints[1][2]
                    + (((PoolGame.ballSpeeds[2] ^ PoolGame.powerSteps[1]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[2] * PoolGame.powerSteps[1] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[2] * PoolGame.powerSteps[1] >> 16));
                PoolGame.pocketPositions[4][0] = PoolGame.cushionPoints[2][0];
                PoolGame.pocketPositions[4][1] = PoolGame.cushionPoints[2][1];
                PoolGame.pocketPositions[4][2] = PoolGame.cushionPoints[2][2];
                // rackPoints: a quad around cushionPoints[3] (± powerSteps[3]) and [2] (∓
                // powerSteps[2]); [4] to [6] copy pocketPositions [4], [2] and [3], so both meshes
                // share those vertices.
                PoolGame.rackPoints[0][0] =
                    PoolGame.cushionPoints[3][0]
                    + (((PoolGame.ballSpeeds[0] ^ PoolGame.powerSteps[3]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[0] * PoolGame.powerSteps[3] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[0] * PoolGame.powerSteps[3] >> 16));
                PoolGame.rackPoints[0][1] =
                    PoolGame.cushionPoints[3][1]
                    + (((PoolGame.ballSpeeds[1] ^ PoolGame.powerSteps[3]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[1] * PoolGame.powerSteps[3] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[1] * PoolGame.powerSteps[3] >> 16));
                PoolGame.rackPoints[0][2] =
                    PoolGame.cushionPoints[3][2]
                    + (((PoolGame.ballSpeeds[2] ^ PoolGame.powerSteps[3]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[2] * PoolGame.powerSteps[3] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[2] * PoolGame.powerSteps[3] >> 16));
                PoolGame.rackPoints[1][0] =
                    PoolGame.cushionPoints[3][0]
                    + (((PoolGame.ballSpeeds[0] ^ -PoolGame.powerSteps[3]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[0] * -PoolGame.powerSteps[3] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[0] * -PoolGame.powerSteps[3] >> 16));
                PoolGame.rackPoints[1][1] =
                    PoolGame.cushionPoints[3][1]
                    + (((PoolGame.ballSpeeds[1] ^ -PoolGame.powerSteps[3]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[1] * -PoolGame.powerSteps[3] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[1] * -PoolGame.powerSteps[3] >> 16));
                PoolGame.rackPoints[1][2] =
                    PoolGame.cushionPoints[3][2]
                    + (((PoolGame.ballSpeeds[2] ^ -PoolGame.powerSteps[3]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[2] * -PoolGame.powerSteps[3] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[2] * -PoolGame.powerSteps[3] >> 16));
                PoolGame.rackPoints[2][0] =
                    PoolGame.cushionPoints[2][0]
                    + (((PoolGame.ballSpeeds[0] ^ -PoolGame.powerSteps[2]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[0] * -PoolGame.powerSteps[2] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[0] * -PoolGame.powerSteps[2] >> 16));
                PoolGame.rackPoints[2][1] =
                    PoolGame.cushionPoints[2][1]
                    + (((PoolGame.ballSpeeds[1] ^ -PoolGame.powerSteps[2]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[1] * -PoolGame.powerSteps[2] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[1] * -PoolGame.powerSteps[2] >> 16));
                PoolGame.rackPoints[2][2] =
                    PoolGame.cushionPoints[2][2]
                    + (((PoolGame.ballSpeeds[2] ^ -PoolGame.powerSteps[2]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[2] * -PoolGame.powerSteps[2] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[2] * -PoolGame.powerSteps[2] >> 16));
                PoolGame.rackPoints[3][0] =
                    PoolGame.cushionPoints[2][0]
                    + (((PoolGame.ballSpeeds[0] ^ PoolGame.powerSteps[2]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[0] * PoolGame.powerSteps[2] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[0] * PoolGame.powerSteps[2] >> 16));
                PoolGame.rackPoints[3][1] =
                    PoolGame.cushionPoints[2][1]
                    + (((PoolGame.ballSpeeds[1] ^ PoolGame.powerSteps[2]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[1] * PoolGame.powerSteps[2] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[1] * PoolGame.powerSteps[2] >> 16));
                PoolGame.rackPoints[3][2] =
                    PoolGame.cushionPoints[2][2]
                    + (((PoolGame.ballSpeeds[2] ^ PoolGame.powerSteps[2]) & 0x8000000) != 0
                        ? -(int) ((long) -PoolGame.ballSpeeds[2] * PoolGame.powerSteps[2] >> 16)
                        : (int) ((long) PoolGame.ballSpeeds[2] * PoolGame.powerSteps[2] >> 16));
                PoolGame.rackPoints[4][0] = PoolGame.pocketPositions[4][0];
                PoolGame.rackPoints[4][1] = PoolGame.pocketPositions[4][1];
                PoolGame.rackPoints[4][2] = PoolGame.pocketPositions[4][2];
                PoolGame.rackPoints[5][0] = PoolGame.pocketPositions[2][0];
                PoolGame.rackPoints[5][1] = PoolGame.pocketPositions[2][1];
                PoolGame.rackPoints[5][2] = PoolGame.pocketPositions[2][2];
                PoolGame.rackPoints[6][0] = PoolGame.pocketPositions[3][0];
                PoolGame.rackPoints[6][1] = PoolGame.pocketPositions[3][1];
                PoolGame.rackPoints[6][2] = PoolGame.pocketPositions[3][2];
                if (Sprite.clipDirty) {
                    varGFX_3.setClip(0, 0, Viewport.halfWidth << 1, Viewport.halfHeight << 1);
                    Sprite.clipDirty = false;
                }
                // Guides are drawn only for engine.angle 2 to 4, after the clip reset above.
                if (PoolGame.engine.angle >= 2 && PoolGame.engine.angle < 5) {
                    int aimColor = getHighlightColor(0);
                    int shadowColor = getShadowColor(0);
                    // Start point: ball 0's position plus ballZs scaled by -2 * radius in 16.16.
                    PoolGame.ballXs[0] = BallSet.positions[0][0] + (((PoolGame.ballZs[0] ^ -FixedConstants.radius << 1) & 0x8000000) != 0 ? -(int) ((long) -PoolGame.ballZs[0] * (-FixedConstants.radius << 1) >> 16) : (int) ((long) PoolGame.ballZs[0] * (-FixedConstants.radius << 1) >> 16));
                    PoolGame.ballXs[1] = BallSet.positions[0][1] + (((PoolGame.ballZs[1] ^ -FixedConstants.radius << 1) & 0x8000000) != 0 ? -(int) ((long) -PoolGame.ballZs[1] * (-FixedConstants.radius << 1) >> 16) : (int) ((long) PoolGame.ballZs[1] * (-FixedConstants.radius << 1) >> 16));
                    this.drawLine(varGFX_3, PoolGame.ballXs, GameScreen.lineStart, aimColor, shadowColor);
                    this.drawWireRing(varGFX_3, GameScreen.lineStart[0], GameScreen.lineStart[1], FixedConstants.radius, FixedConstants.radius, aimColor);
                    // Both branches draw lineStart to lineEnd; only when endPoint differs is a
                    // ring drawn at lineEnd and a second segment added.
                    if (GameScreen.endPoint[0] == GameScreen.lineEnd[0] && GameScreen.endPoint[1] == GameScreen.lineEnd[1]) {
                        this.drawLine(varGFX_3, GameScreen.lineStart, GameScreen.lineEnd, aimColor, shadowColor);
                    } else {
                        this.drawLine(varGFX_3, GameScreen.lineStart, GameScreen.lineEnd, aimColor, shadowColor);
                        this.drawWireRing(varGFX_3, GameScreen.lineEnd[0], GameScreen.lineEnd[1], FixedConstants.radius, FixedConstants.radius, aimColor);
                        this.drawLine(varGFX_3, GameScreen.lineEnd, GameScreen.endPoint, aimColor, shadowColor);
                    }
                    if (GameScreen.activeIndex > 0) {
                        int targetColor = getHighlightColor(GameScreen.activeIndex);
                        int targetShadow = getShadowColor(GameScreen.activeIndex);
                        // The direction anchorMid - anchorPoint goes through VectorUtil.normalize
                        // in place, and the start is anchorPoint plus that result scaled by 2 *
                        // radius.
                        PoolGame.ballYs[0] = GameScreen.anchorMid[0] - GameScreen.anchorPoint[0];
                        PoolGame.ballYs[1] = GameScreen.anchorMid[1] - GameScreen.anchorPoint[1];
                        VectorUtil.normalize(PoolGame.ballYs, PoolGame.ballYs);
                        PoolGame.ballXs[0] = GameScreen.anchorPoint[0] + (((PoolGame.ballYs[0] ^ FixedConstants.radius << 1) & 0x8000000) != 0 ? -(int) ((long) -PoolGame.ballYs[0] * (FixedConstants.radius << 1) >> 16) : (int) ((long) PoolGame.ballYs[0] * (FixedConstants.radius << 1) >> 16));
                        PoolGame.ballXs[1] = GameScreen.anchorPoint[1] + (((PoolGame.ballYs[1] ^ FixedConstants.radius << 1) & 0x8000000) != 0 ? -(int) ((long) -PoolGame.ballYs[1] * (FixedConstants.radius << 1) >> 16) : (int) ((long) PoolGame.ballYs[1] * (FixedConstants.radius << 1) >> 16));
                        this.drawLine(varGFX_3, PoolGame.ballXs, GameScreen.anchorMid, targetColor, targetShadow);
                        if (GameScreen.anchorEnd[0] != GameScreen.anchorMid[0] || GameScreen.anchorEnd[1] != GameScreen.anchorMid[1]) {
                            this.drawWireRing(varGFX_3, GameScreen.anchorMid[0], GameScreen.anchorMid[1], FixedConstants.radius, FixedConstants.radius, targetColor);
                            this.drawLine(varGFX_3, GameScreen.anchorMid, GameScreen.anchorEnd, targetColor, targetShadow);
                        }
                    }
                }
                // Fixed order: strips over pocketPositions by rackOrder, over rackPoints by
                // kickOrder, triangles over pocketPositions by ballsOrder, a strip by cueOrder,
                // and rackPoints triangles by bankOrder last, which overdraw the rest.
                Rasterizer.setColor(varGFX_3, 10272722);
                Renderer.drawLineStrip(varGFX_3, PoolGame.pocketPositions, PoolGame.rackOrder);
                Rasterizer.setColor(varGFX_3, 16128);
                Renderer.drawLineStrip(varGFX_3, PoolGame.rackPoints, PoolGame.kickOrder);
                Rasterizer.setColor(varGFX_3, 14939352);
                Renderer.drawTriangles(varGFX_3, PoolGame.pocketPositions, PoolGame.ballsOrder);
                Rasterizer.setColor(varGFX_3, 3092271);
                Renderer.drawLineStrip(varGFX_3, PoolGame.pocketPositions, PoolGame.cueOrder);
                Rasterizer.setColor(varGFX_3, 0);
                Renderer.drawTriangles(varGFX_3, PoolGame.rackPoints, PoolGame.bankOrder);
            }
        }
        // Runs on every path, including when the cue is hidden or the angle excludes it, so the
        // overlay is always topmost.
        this.paintOverlay(graphics);
    }
}
