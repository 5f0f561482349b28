/*
 * Paints one frame of a 3D scene whose objects live in Obstacles.positions, seen through the
 * camera chosen by aiMode. A paint call first moves the camera to follow an object, then draws the
 * background image and table outlines. It then projects every active object into screen space and,
 * for cameras other than 0, sorts them by depth before drawing markers and sprites. After the
 * front image it draws the cue geometry, the bottom bar, banners and stage-specific overlays
 * selected by state.stage, and finally the status row. The projection caches (arcQuads, arcCount,
 * arcIndices, hitBounds, the corner arrays) are written early in the call and read by the later
 * steps, so their order matters.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPointMath;
import com.dorbeno.j2me.lib.sys.VectorMath;

import ex.ColorSetter;
import ex.Dial;
import ex.Drawer;
import ex.Font;
import ex.Geometry;
import ex.HeaderBar;
import ex.ImageBank;
import ex.Paintable;
import ex.Rect;
import ex.Screen;
import ex.StringTable;
import ex.Texts;
import ex.Widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ==========================================
// UI & RENDERING
// Camera system, 3D projection, drawing
// ==========================================

public final class GameCamera extends Screen implements Paintable
{

    /**
     * Shared game state; its stage and progress choose almost every branch in paintScene, and its
     * activeIndex and bitmask pick camera and status targets.
     */
    public static Obstacles state;

    public static boolean dirty = false;
    private static int bestScore = 0;
    public static boolean hasSavedGame2 = false;
    public static int bestTimes[] = null;
    public static int framesWon[] = new int[2];
    private static int framesToWin = 1;
    private static int zoomStep = 64;
    public static int selectedSlot = 0;
    /**
     * Holds 16.16 fixed point, so 32768 is 0.5; paintScene adds cueSpin * 12 to the cue distance,
     * which is 6.0 at this default.
     */
    public static int cueSpin = 32768;
    private static ImageBank ballAnim;
    private static ImageBank ballPosB;
    private static Image backImage;
    private static Image frontImage;
    private static boolean ready = false;
    /**
     * Sprites indexed by Obstacles.kindOf(index), so kinds 0 to 7 fit these eight slots; entry 0
     * also supplies the reference sizes for markers and the status icon.
     */
    private static Dial ballSprites[] = new Dial[8];
    /**
     * Used instead of ballSprites when aiMode is 0, always with frame 0, so depth never changes
     * the sprite there.
     */
    private static Dial topdownSprites[] = new Dial[8];
    /**
     * When null, paintScene skips the whole marker loop, including the cueBall drawing used by
     * camera 0.
     */
    private static Dial selectionSprite;
    /**
     * Drawn in camera 0 only, clipped to the rectangle held in hitBounds.
     */
    private static Dial cueBall;
    /**
     * Frame 0 is drawn at the left edge when Obstacles.levelIndex is 0, frame 1 at the right edge
     * otherwise.
     */
    private static Dial buttonSprite;
    private static Font fontNormal;
    /**
     * Row 1, columns 0 to 5, feeds the stage 16 summary; column 1 is shown as a percentage of
     * column 0 and columns 3 and 4 are never shown.
     */
    public static int scoreTable[][];

    /**
     * Scratch storage for two 3D points along the cue direction, copied into cornersA[0] and
     * cornersA[3].
     */
    private static int bonusTable[][];
    public static HeaderBar headerBar;
    /**
     * While true the camera is not moved, and only the hintText2 banner is drawn, with a literal 0
     * as its fade argument.
     */
    public static boolean ballsMoving;
    private static Widget hintPanel;
    private static Widget menuPanel;
    /**
     * Adds the Texts 114 line in stage 0, picks the brighter arrow color in stage 8, and enables
     * the "?" and "!" marks in the status row.
     */
    private static boolean alarmArmed;
    /**
     * Camera index given to setActiveCamera; 0 selects the follow-camera path with flat sprites,
     * any other value selects perspective drawing with depth sorting and mirroring through
     * flipFlags.
     */
    private static int aiMode;
    public static boolean autoPlay;

    /**
     * In stage 8: 0 draws only the bottom arrow, 1 draws all four arrows, 2 draws top and side
     * arrows, any other value draws none.
     */
    private static int aimMode;
    /**
     * Object index followed by the camera when Obstacles.mode is 1 and ringed in stages 9 and 10.
     */
    private static int carIndex;
    /**
     * Receives cameraLock each status-row pass unless the lock was just lost.
     */
    private static int lastMove;
    public static int mode;
    /**
     * Pixel height of the background strip; in camera 0 the area below it is filled with color 0
     * when the strip ends above the screen bottom.
     */
    private static int backHeight;
    /**
     * A value of 6 suppresses the whole status row.
     */
    private static int gearState;
    /**
     * A value of 0 enables the continue prompts and the status-row slide animation.
     */
    public static int camCount;
    /**
     * Stage 1 shows its prompt lines only once this passes 8192 (0.125 in 16.16), unless camCount
     * is 0 or 2.
     */
    private static int elapsedTimer;
    /**
     * 16.16 fade amount fed to interpolate for the hint line and the stage 8 arrows; its
     * complement becomes fadeAlpha.
     */
    private static int fadeLevel;
    public static byte[] savedState;
    public static byte[] buffer;
    /**
     * Depth written into every projected object when aiMode is 0, so all of them pick the same
     * frame and keep index order.
     */
    private static int baseDepth;
    /**
     * Added to the background y in camera 0; reset to 0 when the camera follow step throws.
     */
    private static int camBaseY;
    private static int maxCameraY;
    private static int baseOffset;
    /**
     * Per camera: entry [3] is the x,y reference for hiding objects below the surface, entry [2]
     * is the vector crossed with cameraRelative to get cameraNormal.
     */
    private static int ballPositions[][][];
    private static int flipFlags[]; // za svaki kamere da li se prevrce
    /**
     * Out parameter of computeCameraOffset, used as the camera target in stages below 5; its y may
     * be clamped around the locked object.
     */
    private static int cueStart[];
    private static int cueVector[];
    /**
     * Pixel size of the stage 8 arrow triangles, scaled from 10 by Screen.scale.
     */
    private int indicatorSize = Screen.scale(10);
    private static String hintText; // opis trenutnog cilja ispod
    private static int hintY;
    /**
     * 16.16 pulse time for the rings in stages 13 and 14; advanced by Application.speed and
     * wrapped to 0 once it passes 65536 (1.0).
     */
    private static int animTime;
    /**
     * Pixel y where the continue prompts are drawn and where menuPanel ends.
     */
    private static int bottomY;
    /**
     * Slide distance in pixels of the status row: the wider of caption-plus-icon and the status
     * text.
     */
    private static int cueStartX;
    /**
     * 16.16 time since the status target last changed; the row starts sliding away once it exceeds
     * 131072 (2.0).
     */
    private static int cueFrame;
    /**
     * Current slide offset of the status row in 16.16 pixels, kept between 0 and cueStartX << 16.
     */
    private static int cueAngleFixed;
    /**
     * Last status target seen, so a change of target restarts cueFrame.
     */
    private static int cueBallId;
    public static String labels[];
    private static String helpText;
    private static String buttonLabels[];
    /**
     * One rectangle reused for each bottom-bar label as both draw position and clip, so each use
     * rewrites all four fields first.
     */
    private static Rect messageRect;
    /**
     * Aim path points in table coordinates: basePos, firstStep and firstStepFix trace the first
     * path; cueOrigin, focusPos and secondStepFix the second.
     */
    private static int basePos[];
    private static int firstStep[];
    private static int firstStepFix[];
    private static int cueOrigin[];
    private static int focusPos[];
    private static int secondStepFix[];
    /**
     * Index of the locked object; above 0 it clamps the camera y and draws a second aim path, -1
     * means no lock.
     */
    private static int cameraLock;
    /**
     * Only while true does the camera follow cueStart in stages below 5; otherwise it stays where
     * it was.
     */
    private static boolean aiPaused;
    private static int linePoint[];      // Stvarne koordinate tacke crte
    /**
     * Scratch direction from cueOrigin to focusPos, normalized in place before use.
     */
    private static int offsetVector[];
    /**
     * Its negated x,y become cameraRelative, the direction along which the cue geometry is laid
     * out.
     */
    public static int cameraOffset[];
    private static int cameraRelative[];
    private static int cameraNormal[];
    /**
     * cornersA holds four points along cameraRelative, cornersB five points and cornersC seven
     * points built from them; Geometry draws faces and edges from these.
     */
    private static int cornersA[][];
    private static int cornersB[][];
    /**
     * Index lists for Geometry: edgeIndexA (edges) and edgeIndexB, edgeIndexC (faces) refer to
     * cornersB; edgeIndexD (edges) and edgeIndexE (faces) refer to cornersC.
     */
    private static final short edgeIndexA[];
    private static final short edgeIndexB[];
    private static final short edgeIndexC[];
    private static int cornersC[][];
    private static final short edgeIndexD[];
    private static final short edgeIndexE[];
    /**
     * Four distances scaled along cameraNormal to widen cornersA points into cornersB and
     * cornersC.
     */
    private static final int depthOffsets[];
    /**
     * Scratch 3D point reused for both anchor projections in camera 0.
     */
    private static int cueBallPos[];
    /**
     * Scratch point (0, Vectors.horizonY, 0) projected to place the single horizon marker pixel.
     */
    private static int scaleB[];
    /**
     * Polylines drawn each frame with the same pair of colors as gridLinesB.
     */
    private static final int anchorOffsets[][];
    private static int gridLinesB[][];
    /**
     * Scratch projection outputs; [0] is reused for the horizon marker and the first anchor, [1]
     * for the second anchor.
     */
    private static int pairQuads[][];
    /**
     * Per object: projected x and y in 16.16 pixels and a third value used for frame choice and
     * sort order.
     */
    private static int arcQuads[][];
    /**
     * Draw order of object indices for cameras other than 0, reset to identity when dirty2 is set.
     */
    private static int arcIndices[];
    /**
     * Bit mask, one bit per object index, of objects to draw this frame.
     */
    private static int arcCount;
    /**
     * Forces reprojection of every object and a resort; cleared only after the sort, so while
     * aiMode is 0 it stays set and every frame reprojects all objects.
     */
    public static boolean dirty2;
    /**
     * Pixel clip rectangle x, y, width, height for cueBall, computed from the two projected
     * anchors in camera 0.
     */
    private static int hitBounds[];
    private static String labelText;
    private static String hintText2;
    private static int labelWidth;
    private static int hintCode;
    private static boolean showHints;
    private static boolean hintChanged;
    /**
     * 16.16 alpha passed to the banners while showHints or hintChanged is set.
     */
    private static int fadeAlpha;
    /**
     * Only its bounds are read here: menuPanel is laid out to start right under it.
     */
    private static Widget dialog;

    /**
     * Draws one full frame onto graphics. The camera step runs first because every later
     * Geometry.project call uses the active camera, and the projection caches filled midway are
     * read by the sprite, marker and clip steps that follow. Any stage value not matched in the
     * final switch draws no stage overlay.
     */
    private void paintScene(Graphics graphics)
    {
        setActiveCamera(aiMode);
        // The camera only follows something when nothing is moving and camera 0 is active.
        if (!ballsMoving)
        {
            if (aiMode == 0)
            {
                try
                {
                    // Obstacles.mode 1 follows carIndex whatever the stage.
                    if (Obstacles.mode == 1)
                    {
                        updateCamera(Obstacles.positions[carIndex]);
                    }
                    else if (state.stage == 13)
                    {
                        updateCamera(Obstacles.positions[Obstacles.hoverIndex]);
                    }
                    else if (state.stage == 14)
                    {
                        updateCamera(Vectors.pocketPositions[Obstacles.focusIndex]);
                    }
                    else if (state.stage < 5)
                    {
                        // Stages below 5 follow the cue target only while aiPaused is set.
                        if (aiPaused)
                        {
                            computeCameraOffset(cueStart, cueVector);
                            // Clamps cueStart y into lock y plus or minus Vectors.tolerance; with
                            // lock y 10.0, tolerance 2.0 and cueStart y 14.0 the camera target
                            // becomes 12.0.
                            if (cameraLock > 0)
                            {
                                cueStart[1] = cueStart[1] < Obstacles.positions[cameraLock][1] - Vectors.tolerance
                                        ? Obstacles.positions[cameraLock][1] - Vectors.tolerance
                                        : cueStart[1] > Obstacles.positions[cameraLock][1] + Vectors.tolerance
                                                ? Obstacles.positions[cameraLock][1] + Vectors.tolerance : cueStart[1];
                            }
                            updateCamera(cueStart);
                        }
                    }
                    else if (state.stage != 8)
                    {
                        // Stage 8 keeps the camera still; the other stages from 5 up follow
                        // state.activeIndex().
                        int active = state.activeIndex();
                        updateCamera(Obstacles.positions[active]);
                    }
                }
                catch (Exception exception)
                {
                    // A failed follow step resets the scroll and sets dirty2 so all objects are
                    // reprojected below; painting then goes on.
                    camBaseY = 0;
                    dirty2 = true;
                    exception.printStackTrace();
                }
            }
        }
        // When Dial.clipDirty is set, the clip is widened to twice the screen size and the flag
        // cleared, so later draws in this frame are not cut by an earlier clip.
        if (Dial.clipDirty)
        {
            graphics.setClip(0, 0, Screen.width << 1, Screen.height << 1);
            Dial.clipDirty = false;
        }
        if (aiMode != 0)
        {
            // Transform 2 is Sprite.TRANS_MIRROR in MIDP, so a flipFlags entry of 1 mirrors the
            // background horizontally.
            int transform = flipFlags[aiMode] == 1 ? 2 : 0;
            if (backImage != null)
            {
                // drawRegion throws IllegalArgumentException when the region lies outside the
                // image, for example if backHeight exceeds its height; the background is then just
                // skipped.
                try
                {
                    graphics.drawRegion(backImage, 0, 0, Screen.width, backHeight, transform, 0, 0, 20);
                }
                catch (Exception ignored) { }
            }
        }
        else
        {
            // Camera 0 scrolls the background vertically; with maxCameraY 100, camBaseY 40 and
            // baseOffset 10 the image is drawn at y = -50.
            int y = -maxCameraY + camBaseY + baseOffset;
            if (backImage != null)
            {
                graphics.drawImage(backImage, 0, y, 20);
            }
            if (y + backHeight < Screen.height)
            {
                ColorSetter.setColor(graphics, 0);
                graphics.fillRect(0, y + backHeight, Screen.width, Screen.height);
            }
        }
        // Both polylines use the same outline and fill color pair.
        drawPolyline(graphics, anchorOffsets, 0, anchorOffsets.length, 14939352, 10344080);
        drawPolyline(graphics, gridLinesB, 0, gridLinesB.length, 14939352, 10344080);
        scaleB[0] = 0;
        scaleB[1] = Vectors.horizonY;
        scaleB[2] = 0;
        Geometry.project(pairQuads[0], scaleB);
        // Converts 16.16 to whole pixels rounding toward zero: -98304 (-1.5) gives -1, while a
        // plain -98304 >> 16 would give -2.
        int horizonX = pairQuads[0][0] < 0 ? -(-pairQuads[0][0] >> 16) : pairQuads[0][0] >> 16;
        int horizonY = pairQuads[0][1] < 0 ? -(-pairQuads[0][1] >> 16) : pairQuads[0][1] >> 16;
        ColorSetter.setColor(graphics, 10344080);
        ColorSetter.plot(graphics, horizonX, horizonY);
        ColorSetter.setColor(graphics, 14939352);
        graphics.drawLine(horizonX, horizonY, horizonX, horizonY);
        // A dirty frame rebuilds the draw mask from nothing.
        if (dirty2)
            arcCount = 0;
        int visibleCount = 0;
        for (int ball = 0; ball < Obstacles.count; ball++)
        {
            if (dirty2)
                arcIndices[ball] = ball;
            // Objects outside Obstacles.activeMask are hidden and their third value preset, so
            // they sort the same way every frame.
            if ((Obstacles.activeMask & 1 << ball) != 0)
            {
                // Only dirty frames or objects flagged in changedMask are reprojected; others keep
                // their last projection and mask bit.
                if (dirty2 || (Obstacles.changedMask & 1 << ball) != 0)
                {
                    arcQuads[ball][2] = 16777216;
                    arcCount &= ~(1 << ball);
                    Geometry.project(arcQuads[ball], Obstacles.positions[ball]);
                    arcCount |= 1 << ball;
                    // Counts reprojected objects so the depth sort runs only when something
                    // changed.
                    visibleCount++;
                    if (aiMode == 0)
                    {
                        // Camera 0 overwrites depth with baseDepth, giving every object the same
                        // value.
                        arcQuads[ball][2] = baseDepth;
                    }
                    else if (Obstacles.positions[ball][2] < 0)
                    {
                        int dx = Obstacles.positions[ball][0] - ballPositions[aiMode][3][0] < 0
                                ? -(Obstacles.positions[ball][0] - ballPositions[aiMode][3][0])
                                : Obstacles.positions[ball][0] - ballPositions[aiMode][3][0];
                        int dy = Obstacles.positions[ball][1] - ballPositions[aiMode][3][1] < 0
                                ? -(Obstacles.positions[ball][1] - ballPositions[aiMode][3][1])
                                : Obstacles.positions[ball][1] - ballPositions[aiMode][3][1];
                        if ((dx > dy ? dx : dy) > 2359296)
                        {
                            arcCount &= ~(1 << ball);
                            visibleCount--;
                        }
                    }
                }
            }
            else
            {
                arcQuads[ball][2] = 16777216;
                arcCount &= ~(1 << ball);
            }
        }
        // Builds the cueBall clip from the two anchors projected at height ballRadius, padded by 2
        // px per side: with x0 20, x1 100, y1 30 and y0 150 it becomes (18, 28, 84, 124).
        if (aiMode == 0)
        {
            cueBallPos[0] = Vectors.anchors[0][0];
            cueBallPos[1] = Vectors.anchors[0][1];
            cueBallPos[2] = Vectors.ballRadius;
            Geometry.project(pairQuads[0], cueBallPos);
            cueBallPos[0] = Vectors.anchors[1][0];
            cueBallPos[1] = Vectors.anchors[1][1];
            cueBallPos[2] = Vectors.ballRadius;
            Geometry.project(pairQuads[1], cueBallPos);
            hitBounds[0] = (pairQuads[0][0] < 0 ? -(-pairQuads[0][0] >> 16) : pairQuads[0][0] >> 16) - 2;
            hitBounds[1] = (pairQuads[1][1] < 0 ? -(-pairQuads[1][1] >> 16) : pairQuads[1][1] >> 16) - 2;
            hitBounds[2] = (pairQuads[1][0] - pairQuads[0][0] < 0 ? -(-(pairQuads[1][0] - pairQuads[0][0]) >> 16)
                    : pairQuads[1][0] - pairQuads[0][0] >> 16) + 4;
            hitBounds[3] = (pairQuads[0][1] - pairQuads[1][1] < 0 ? -(-(pairQuads[0][1] - pairQuads[1][1]) >> 16)
                    : pairQuads[0][1] - pairQuads[1][1] >> 16) + 4;
        }
        else if (dirty2 || visibleCount > 0)
        {
            // sort the draw order by depth, farthest first
            int[] order = arcIndices;
            // Bubble sort on arcIndices, descending by arcQuads[...][2]; each pass restarts one
            // slot before its first swap, and a pass with no swap leaves low at order.length,
            // ending the loop. For values 5, 9, 7 at indices 0, 1, 2 the first pass gives 1, 2, 0
            // and the second pass swaps nothing.
            int low = 0;
            int high = Obstacles.count - 1;
            while (low < high)
            {
                int end = high;
                int start = low;
                low = order.length;
                for (int k = start; k < end; k++)
                {
                    if (arcQuads[order[k]][2] < arcQuads[order[k + 1]][2])
                    {
                        int swap = order[k];
                        order[k] = order[k + 1];
                        order[k + 1] = swap;
                        if (k < low)
                        {
                            if ((low = k - 1) < 0)
                            {
                                low = 0;
                            }
                        }
                        else if (k > high)
                        {
                            high = k + 1;
                        }
                    }
                }
            }
            // Cleared only here, after a sort.
            dirty2 = false;
        }
        // Markers first, so the sprites drawn afterwards appear on top of them.
        if (selectionSprite != null)
        {
            for (int k2 = 0; k2 < Obstacles.count; k2++)
            {
                // Camera 0 draws in index order; other cameras draw in the sorted order.
                int index = aiMode == 0 ? k2 : arcIndices[k2];
                if ((arcCount & 1 << index) != 0)
                {
                    int x = arcQuads[index][0] < 0 ? -(-arcQuads[index][0] >> 16) : arcQuads[index][0] >> 16;
                    int y = arcQuads[index][1] < 0 ? -(-arcQuads[index][1] >> 16) : arcQuads[index][1] >> 16;
                    if (aiMode != 0)
                    {
                        // Perspective markers appear only under objects resting exactly at z ==
                        // Vectors.ballRadius.
                        if (Obstacles.positions[index][2] == Vectors.ballRadius)
                        {
                            try
                            {
                                // Frame = third value * frameCount, in whole units, clamped, then
                                // reversed; with 16384 (0.25) and 8 frames this gives 2, so
                                // frameIndex 5, and any value of 1.0 or more gives frameIndex 0.
                                int scaled = arcQuads[index][2] * selectionSprite.frameCount;
                                int frame = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
                                frame = frame < 0 ? 0
                                        : frame > selectionSprite.frameCount - 1 ? selectionSprite.frameCount - 1 : frame;
                                int frameIndex = selectionSprite.frameCount - 1 - frame;
                                int drawX = x - (selectionSprite.frameWidth(frameIndex) >> 1);
                                // Since minus binds tighter than >>, this adds half the height
                                // difference between the object sprite and the marker to y.
                                int drawY = y + (ballSprites[0].frameHeight(frameIndex) - selectionSprite.frameHeight(frameIndex) >> 1);
                                selectionSprite.draw(graphics, frameIndex, drawX, drawY);
                            }
                            catch (Exception ignored) { }
                        }
                    }
                    else
                    {
                        // The cueBall is shifted from the projected point by world x / 12 and
                        // -(world y) / 18 pixels and centered; x 24.0 moves it 2 px right, y 36.0
                        // moves it 3 px up... rather 2 px up, since 36 / 18 is 2.
                        int drawX = x + ((Obstacles.positions[index][0] < 0 ? -(-Obstacles.positions[index][0] >> 16)
                                : Obstacles.positions[index][0] >> 16) / 12 - (cueBall.frameWidth(0) >> 1));
                        int drawY = y + (-(Obstacles.positions[index][1] < 0 ? -(-Obstacles.positions[index][1] >> 16)
                                : Obstacles.positions[index][1] >> 16) / 18 - (cueBall.frameHeight(0) >> 1));
                        cueBall.drawClipped(graphics, 0, drawX, drawY, hitBounds);
                    }
                }
            }
        }
        for (int l2 = 0; l2 < Obstacles.count; l2++)
        {
            int index = aiMode == 0 ? l2 : arcIndices[l2];
            if ((arcCount & 1 << index) != 0)
            {
                // Kind picks the sprite from ballSprites, or from topdownSprites in camera 0.
                int kind = Obstacles.kindOf(index);
                int x = arcQuads[index][0] < 0 ? -(-arcQuads[index][0] >> 16) : arcQuads[index][0] >> 16;
                int y = arcQuads[index][1] < 0 ? -(-arcQuads[index][1] >> 16) : arcQuads[index][1] >> 16;
                int scaled = arcQuads[index][2] * ballSprites[kind].frameCount;
                int frame = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
                frame = frame < 0 ? 0
                        : frame > ballSprites[kind].frameCount - 1 ? ballSprites[kind].frameCount - 1 : frame;
                // Reversed, so larger third values map to lower frame indices, as in the marker
                // loop.
                int frameIndex = ballSprites[kind].frameCount - 1 - frame;
                Dial aspriteinfo[] = ballSprites;
                if (aiMode == 0)
                {
                    aspriteinfo = topdownSprites;
                    frameIndex = 0;
                }
                try
                {
                    short word0 = aspriteinfo[kind].frameWidth(frameIndex);
                    short word1 = aspriteinfo[kind].frameHeight(frameIndex);
                    // Centered on the projected point; draw failures are ignored so one bad frame
                    // does not stop the rest.
                    aspriteinfo[kind].draw(graphics, frameIndex, x - (word0 >> 1), y - (word1 >> 1));
                }
                catch (Exception ignored) { }
            }
        }
        if (aiMode != 0)
        {
            int transform = flipFlags[aiMode] == 1 ? 2 : 0;
            if (frontImage != null)
            {
                try
                {
                    // Drawn after the objects and anchored to the screen bottom, with the same
                    // mirroring as the background.
                    graphics.drawRegion(frontImage, 0, 0, frontImage.getWidth(), frontImage.getHeight(), transform, 0,
                            Screen.height - frontImage.getHeight(), 20);
                }
                catch (Exception exception1)
                {
                    exception1.printStackTrace();
                }
            }
        }
        // The cue geometry appears in stages 0 to 7 except 6.
        if (state.stage <= 7 && state.stage != 6)
        {
            // Direction in the table plane, pointing opposite cameraOffset.
            cameraRelative[0] = -cameraOffset[0];
            cameraRelative[1] = -cameraOffset[1];
            cameraRelative[2] = 0;
            // cameraNormal = cameraRelative x ballPositions[aiMode][2], a cross product built from
            // 16.16 products; each long multiply keeps the full result and the shift by 16
            // rescales it.
            cameraNormal[0] = (((cameraRelative[1] ^ ballPositions[aiMode][2][2]) & 0x8000000) != 0
                    ? -(int) ((long) -cameraRelative[1] * ballPositions[aiMode][2][2] >> 16)
                    : (int) ((long) cameraRelative[1] * ballPositions[aiMode][2][2] >> 16))
                    - (((cameraRelative[2] ^ ballPositions[aiMode][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraRelative[2] * ballPositions[aiMode][2][1] >> 16)
                            : (int) ((long) cameraRelative[2] * ballPositions[aiMode][2][1] >> 16));
            cameraNormal[1] = (((cameraRelative[2] ^ ballPositions[aiMode][2][0]) & 0x8000000) != 0
                    ? -(int) ((long) -cameraRelative[2] * ballPositions[aiMode][2][0] >> 16)
                    : (int) ((long) cameraRelative[2] * ballPositions[aiMode][2][0] >> 16))
                    - (((cameraRelative[0] ^ ballPositions[aiMode][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraRelative[0] * ballPositions[aiMode][2][2] >> 16)
                            : (int) ((long) cameraRelative[0] * ballPositions[aiMode][2][2] >> 16));
            cameraNormal[2] = (((cameraRelative[0] ^ ballPositions[aiMode][2][1]) & 0x8000000) != 0
                    ? -(int) ((long) -cameraRelative[0] * ballPositions[aiMode][2][1] >> 16)
                    : (int) ((long) cameraRelative[0] * ballPositions[aiMode][2][1] >> 16))
                    - (((cameraRelative[1] ^ ballPositions[aiMode][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraRelative[1] * ballPositions[aiMode][2][0] >> 16)
                            : (int) ((long) cameraRelative[1] * ballPositions[aiMode][2][0] >> 16));
            // Distance of the cue from Obstacles.origin: 786432 (12.0) plus cueSpin * 12 plus
            // ballRadius, so 18.0 + ballRadius at the default cueSpin of 0.5.
            int distance = 786432 + cueSpin * 12 + Vectors.ballRadius;
            boolean flag = true;
            // Stages 5 and 7 animate the distance over three spans of Obstacles.totalLength each,
            // then hide the cue.
            if (state.stage == 5 || state.stage == 7)
            {
                int length = Obstacles.totalLength();
                if (state.progress < length)
                {
                    int clamped = state.progress < 0 ? 0 : state.progress > length ? length : state.progress;
                    // ratio is progress / length in 16.16; angle is ratio * 128.0 (8388608), so
                    // halfway gives angle 4194304, which is not above the doubling limit.
                    int ratio = (int) (((long) clamped << 16) / length);
                    int angle = ((ratio ^ 0x800000) & 0x8000000) != 0 ? -(int) (-ratio * 8388608L >> 16)
                            : (int) (ratio * 8388608L >> 16);
                    int pull = 65536 - FixedPointMath.sin(angle);
                    if (angle > 4194304)
                    {
                        pull <<= 1;
                    }
                    // The distance grows by distance * (1 - pull), where pull is 1 - sin(angle),
                    // doubled past 4194304.
                    int factor = 65536 - pull;
                    distance += ((factor ^ distance) & 0x8000000) != 0 ? -(int) ((long) -factor * distance >> 16)
                            : (int) ((long) factor * distance >> 16);
                }
                else if (state.progress < length << 1)
                {
                    // Second span: the cue distance is 0.
                    distance -= distance;
                }
                else if (state.progress < length * 3)
                {
                    int clamped = state.progress - (length << 1) < 0 ? 0
                            : state.progress - (length << 1) > length ? length : state.progress - (length << 1);
                    int ratio = (int) (((long) clamped << 16) / length);
                    // Third span: sine of ratio * 64.0, and the distance becomes sine * 96.0
                    // (6291456), since adding X - distance leaves X.
                    int sine = FixedPointMath.sin(((ratio ^ 0x400000) & 0x8000000) != 0
                            ? -(int) (-ratio * 4194304L >> 16) : (int) (ratio * 4194304L >> 16));
                    distance += (((sine ^ 0x600000) & 0x8000000) != 0 ? -(int) (-sine * 6291456L >> 16)
                            : (int) (sine * 6291456L >> 16)) - distance;
                }
                else
                {
                    // Past the third span the cue geometry is not drawn.
                    flag = false;
                }
            }
            if (flag)
            {
                // Points along cameraRelative from Obstacles.origin: cornersA[0] at distance, [1]
                // at distance + 42.0 (2752512), [2] at distance + 59.0 (3866624), [3] at distance
                // + 60.0 (3932160).
                bonusTable[0][0] = Obstacles.origin[0] + (((cameraRelative[0] ^ distance) & 0x8000000) != 0
                        ? -(int) ((long) -cameraRelative[0] * distance >> 16)
                        : (int) ((long) cameraRelative[0] * distance >> 16));
                bonusTable[0][1] = Obstacles.origin[1] + (((cameraRelative[1] ^ distance) & 0x8000000) != 0
                        ? -(int) ((long) -cameraRelative[1] * distance >> 16)
                        : (int) ((long) cameraRelative[1] * distance >> 16));
                bonusTable[0][2] = Obstacles.origin[2] + (((cameraRelative[2] ^ distance) & 0x8000000) != 0
                        ? -(int) ((long) -cameraRelative[2] * distance >> 16)
                        : (int) ((long) cameraRelative[2] * distance >> 16));
                bonusTable[1][0] = Obstacles.origin[0] + (((cameraRelative[0] ^ (distance + 3932160)) & 0x8000000) != 0
                        ? -(int) ((long) -cameraRelative[0] * (distance + 3932160) >> 16)
                        : (int) ((long) cameraRelative[0] * (distance + 3932160) >> 16));
                bonusTable[1][1] = Obstacles.origin[1] + (((cameraRelative[1] ^ (distance + 3932160)) & 0x8000000) != 0
                        ? -(int) ((long) -cameraRelative[1] * (distance + 3932160) >> 16)
                        : (int) ((long) cameraRelative[1] * (distance + 3932160) >> 16));
                bonusTable[1][2] = Obstacles.origin[2] + (((cameraRelative[2] ^ (distance + 3932160)) & 0x8000000) != 0
                        ? -(int) ((long) -cameraRelative[2] * (distance + 3932160) >> 16)
                        : (int) ((long) cameraRelative[2] * (distance + 3932160) >> 16));
                cornersA[0][0] = bonusTable[0][0];
                cornersA[0][1] = bonusTable[0][1];
                cornersA[0][2] = bonusTable[0][2];
                cornersA[3][0] = bonusTable[1][0];
                cornersA[3][1] = bonusTable[1][1];
                cornersA[3][2] = bonusTable[1][2];
                cornersA[1][0] = Obstacles.origin[0] + (((cameraRelative[0] ^ (distance + 2752512)) & 0x8000000) != 0
                        ? -(int) ((long) -cameraRelative[0] * (distance + 2752512) >> 16)
                        : (int) ((long) cameraRelative[0] * (distance + 2752512) >> 16));
                cornersA[1][1] = Obstacles.origin[1] + (((cameraRelative[1] ^ (distance + 2752512)) & 0x8000000) != 0
                        ? -(int) ((long) -cameraRelative[1] * (distance + 2752512) >> 16)
                        : (int) ((long) cameraRelative[1] * (distance + 2752512) >> 16));
                cornersA[1][2] = Obstacles.origin[2] + (((cameraRelative[2] ^ (distance + 2752512)) & 0x8000000) != 0
                        ? -(int) ((long) -cameraRelative[2] * (distance + 2752512) >> 16)
                        : (int) ((long) cameraRelative[2] * (distance + 2752512) >> 16));
                cornersA[2][0] = Obstacles.origin[0] + (((cameraRelative[0] ^ (distance + 3866624)) & 0x8000000) != 0
                        ? -(int) ((long) -cameraRelative[0] * (distance + 3866624) >> 16)
                        : (int) ((long) cameraRelative[0] * (distance + 3866624) >> 16));
                cornersA[2][1] = Obstacles.origin[1] + (((cameraRelative[1] ^ (distance + 3866624)) & 0x8000000) != 0
                        ? -(int) ((long) -cameraRelative[1] * (distance + 3866624) >> 16)
                        : (int) ((long) cameraRelative[1] * (distance + 3866624) >> 16));
                cornersA[2][2] = Obstacles.origin[2] + (((cameraRelative[2] ^ (distance + 3866624)) & 0x8000000) != 0
                        ? -(int) ((long) -cameraRelative[2] * (distance + 3866624) >> 16)
                        : (int) ((long) cameraRelative[2] * (distance + 3866624) >> 16));
                // cornersB[0] and [1] are cornersA[0] plus and minus cameraNormal *
                // depthOffsets[0]; [2] and [3] are cornersA[1] minus and plus depthOffsets[1]; [4]
                // is cornersA[2].
                cornersB[0][0] = cornersA[0][0] + (((cameraNormal[0] ^ depthOffsets[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[0] * depthOffsets[0] >> 16)
                        : (int) ((long) cameraNormal[0] * depthOffsets[0] >> 16));
                cornersB[0][1] = cornersA[0][1] + (((cameraNormal[1] ^ depthOffsets[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[1] * depthOffsets[0] >> 16)
                        : (int) ((long) cameraNormal[1] * depthOffsets[0] >> 16));
                cornersB[0][2] = cornersA[0][2] + (((cameraNormal[2] ^ depthOffsets[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[2] * depthOffsets[0] >> 16)
                        : (int) ((long) cameraNormal[2] * depthOffsets[0] >> 16));
                cornersB[1][0] = cornersA[0][0] + (((cameraNormal[0] ^ -depthOffsets[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[0] * -depthOffsets[0] >> 16)
                        : (int) ((long) cameraNormal[0] * -depthOffsets[0] >> 16));
                cornersB[1][1] = cornersA[0][1] + (((cameraNormal[1] ^ -depthOffsets[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[1] * -depthOffsets[0] >> 16)
                        : (int) ((long) cameraNormal[1] * -depthOffsets[0] >> 16));
                cornersB[1][2] = cornersA[0][2] + (((cameraNormal[2] ^ -depthOffsets[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[2] * -depthOffsets[0] >> 16)
                        : (int) ((long) cameraNormal[2] * -depthOffsets[0] >> 16));
                cornersB[2][0] = cornersA[1][0] + (((cameraNormal[0] ^ -depthOffsets[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[0] * -depthOffsets[1] >> 16)
                        : (int) ((long) cameraNormal[0] * -depthOffsets[1] >> 16));
                cornersB[2][1] = cornersA[1][1] + (((cameraNormal[1] ^ -depthOffsets[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[1] * -depthOffsets[1] >> 16)
                        : (int) ((long) cameraNormal[1] * -depthOffsets[1] >> 16));
                cornersB[2][2] = cornersA[1][2] + (((cameraNormal[2] ^ -depthOffsets[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[2] * -depthOffsets[1] >> 16)
                        : (int) ((long) cameraNormal[2] * -depthOffsets[1] >> 16));
                cornersB[3][0] = cornersA[1][0] + (((cameraNormal[0] ^ depthOffsets[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[0] * depthOffsets[1] >> 16)
                        : (int) ((long) cameraNormal[0] * depthOffsets[1] >> 16));
                cornersB[3][1] = cornersA[1][1] + (((cameraNormal[1] ^ depthOffsets[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[1] * depthOffsets[1] >> 16)
                        : (int) ((long) cameraNormal[1] * depthOffsets[1] >> 16));
                cornersB[3][2] = cornersA[1][2] + (((cameraNormal[2] ^ depthOffsets[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[2] * depthOffsets[1] >> 16)
                        : (int) ((long) cameraNormal[2] * depthOffsets[1] >> 16));
                cornersB[4][0] = cornersA[2][0];
                cornersB[4][1] = cornersA[2][1];
                cornersB[4][2] = cornersA[2][2];
                // cornersC[0] and [1] widen cornersA[3] by depthOffsets[3], [2] and [3] widen
                // cornersA[2] by depthOffsets[2], and [4] to [6] copy cornersB[4], [2] and [3].
                cornersC[0][0] = cornersA[3][0] + (((cameraNormal[0] ^ depthOffsets[3]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[0] * depthOffsets[3] >> 16)
                        : (int) ((long) cameraNormal[0] * depthOffsets[3] >> 16));
                cornersC[0][1] = cornersA[3][1] + (((cameraNormal[1] ^ depthOffsets[3]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[1] * depthOffsets[3] >> 16)
                        : (int) ((long) cameraNormal[1] * depthOffsets[3] >> 16));
                cornersC[0][2] = cornersA[3][2] + (((cameraNormal[2] ^ depthOffsets[3]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[2] * depthOffsets[3] >> 16)
                        : (int) ((long) cameraNormal[2] * depthOffsets[3] >> 16));
                cornersC[1][0] = cornersA[3][0] + (((cameraNormal[0] ^ -depthOffsets[3]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[0] * -depthOffsets[3] >> 16)
                        : (int) ((long) cameraNormal[0] * -depthOffsets[3] >> 16));
                cornersC[1][1] = cornersA[3][1] + (((cameraNormal[1] ^ -depthOffsets[3]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[1] * -depthOffsets[3] >> 16)
                        : (int) ((long) cameraNormal[1] * -depthOffsets[3] >> 16));
                cornersC[1][2] = cornersA[3][2] + (((cameraNormal[2] ^ -depthOffsets[3]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[2] * -depthOffsets[3] >> 16)
                        : (int) ((long) cameraNormal[2] * -depthOffsets[3] >> 16));
                cornersC[2][0] = cornersA[2][0] + (((cameraNormal[0] ^ -depthOffsets[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[0] * -depthOffsets[2] >> 16)
                        : (int) ((long) cameraNormal[0] * -depthOffsets[2] >> 16));
                cornersC[2][1] = cornersA[2][1] + (((cameraNormal[1] ^ -depthOffsets[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[1] * -depthOffsets[2] >> 16)
                        : (int) ((long) cameraNormal[1] * -depthOffsets[2] >> 16));
                cornersC[2][2] = cornersA[2][2] + (((cameraNormal[2] ^ -depthOffsets[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[2] * -depthOffsets[2] >> 16)
                        : (int) ((long) cameraNormal[2] * -depthOffsets[2] >> 16));
                cornersC[3][0] = cornersA[2][0] + (((cameraNormal[0] ^ depthOffsets[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[0] * depthOffsets[2] >> 16)
                        : (int) ((long) cameraNormal[0] * depthOffsets[2] >> 16));
                cornersC[3][1] = cornersA[2][1] + (((cameraNormal[1] ^ depthOffsets[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[1] * depthOffsets[2] >> 16)
                        : (int) ((long) cameraNormal[1] * depthOffsets[2] >> 16));
                cornersC[3][2] = cornersA[2][2] + (((cameraNormal[2] ^ depthOffsets[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraNormal[2] * depthOffsets[2] >> 16)
                        : (int) ((long) cameraNormal[2] * depthOffsets[2] >> 16));
                cornersC[4][0] = cornersB[4][0];
                cornersC[4][1] = cornersB[4][1];
                cornersC[4][2] = cornersB[4][2];
                cornersC[5][0] = cornersB[2][0];
                cornersC[5][1] = cornersB[2][1];
                cornersC[5][2] = cornersB[2][2];
                cornersC[6][0] = cornersB[3][0];
                cornersC[6][1] = cornersB[3][1];
                cornersC[6][2] = cornersB[3][2];
                // Checked again because the sprite draws above may have set the flag.
                if (Dial.clipDirty)
                {
                    graphics.setClip(0, 0, Screen.width << 1, Screen.height << 1);
                    Dial.clipDirty = false;
                }
                // Aim paths are drawn in stages 2 to 4, under the cue faces.
                if (state.stage >= 2 && state.stage < 5)
                {
                    int color = colorForLevel(0);
                    int shade = shadeForLevel(0);
                    // Starts 2 * ballRadius behind positions[0] along the cue direction;
                    // -ballRadius << 1 is (-ballRadius) * 2.
                    linePoint[0] = Obstacles.positions[0][0] + (((cameraRelative[0] ^ -Vectors.ballRadius << 1) & 0x8000000) != 0
                            ? -(int) ((long) -cameraRelative[0] * (-Vectors.ballRadius << 1) >> 16)
                            : (int) ((long) cameraRelative[0] * (-Vectors.ballRadius << 1) >> 16));
                    linePoint[1] = Obstacles.positions[0][1] + (((cameraRelative[1] ^ -Vectors.ballRadius << 1) & 0x8000000) != 0
                            ? -(int) ((long) -cameraRelative[1] * (-Vectors.ballRadius << 1) >> 16)
                            : (int) ((long) cameraRelative[1] * (-Vectors.ballRadius << 1) >> 16));
                    drawLineSegment(graphics, linePoint, basePos, color, shade);
                    drawRing(graphics, basePos[0], basePos[1], Vectors.ballRadius, Vectors.ballRadius, 255);
                    // Equal x,y means the first path has no bend, so no ring at firstStep and no
                    // third segment.
                    if (firstStepFix[0] == firstStep[0] && firstStepFix[1] == firstStep[1])
                    {
                        drawLineSegment(graphics, basePos, firstStep, color, shade);
                    }
                    else
                    {
                        drawLineSegment(graphics, basePos, firstStep, color, shade);
                        drawRing(graphics, firstStep[0], firstStep[1], Vectors.ballRadius, Vectors.ballRadius, 255);
                        drawLineSegment(graphics, firstStep, firstStepFix, color, shade);
                    }
                    if (cameraLock > 0)
                    {
                        int lockColor = colorForLevel(cameraLock);
                        int lockShade = shadeForLevel(cameraLock);
                        offsetVector[0] = focusPos[0] - cueOrigin[0];
                        offsetVector[1] = focusPos[1] - cueOrigin[1];
                        VectorMath.normalize(offsetVector, offsetVector);
                        // The second path starts 2 * ballRadius from cueOrigin toward focusPos.
                        linePoint[0] = cueOrigin[0] + (((offsetVector[0] ^ Vectors.ballRadius << 1) & 0x8000000) != 0
                                ? -(int) ((long) -offsetVector[0] * (Vectors.ballRadius << 1) >> 16)
                                : (int) ((long) offsetVector[0] * (Vectors.ballRadius << 1) >> 16));
                        linePoint[1] = cueOrigin[1] + (((offsetVector[1] ^ Vectors.ballRadius << 1) & 0x8000000) != 0
                                ? -(int) ((long) -offsetVector[1] * (Vectors.ballRadius << 1) >> 16)
                                : (int) ((long) offsetVector[1] * (Vectors.ballRadius << 1) >> 16));
                        drawLineSegment(graphics, linePoint, focusPos, lockColor, lockShade);
                        // A ring and a continuation are added only when secondStepFix differs from
                        // focusPos.
                        if (secondStepFix[0] != focusPos[0] || secondStepFix[1] != focusPos[1])
                        {
                            drawRing(graphics, focusPos[0], focusPos[1], Vectors.ballRadius, Vectors.ballRadius, 16777215);
                            drawLineSegment(graphics, focusPos, secondStepFix, lockColor, lockShade);
                        }
                    }
                }
                // Paint order matters, since later faces and edges cover earlier ones: cornersB
                // faces, cornersC faces, cornersB edges, more cornersB faces, then cornersC edges.
                ColorSetter.setColor(graphics, 10344080);
                Geometry.fillFaces(graphics, cornersB, edgeIndexB);
                ColorSetter.setColor(graphics, 16128);
                Geometry.fillFaces(graphics, cornersC, edgeIndexE);
                ColorSetter.setColor(graphics, 14939352);
                Geometry.drawEdges(graphics, cornersB, edgeIndexA);
                ColorSetter.setColor(graphics, 3092271);
                Geometry.fillFaces(graphics, cornersB, edgeIndexC);
                ColorSetter.setColor(graphics, 0);
                Geometry.drawEdges(graphics, cornersC, edgeIndexD);
            }
        }
        // With no saved game the menu bar is drawn and the banners sit just above it.
        int barY = MainMenu.bottomBarY;
        if (!hasSavedGame2)
        {
            MainMenu.menuBar.draw(graphics, 0, 0, MainMenu.bottomBarY);
            barY = MainMenu.bottomBarY - MainMenu.menuBar.frameHeight(0);
        }
        if (ballsMoving)
        {
            fadeAlpha = 0;
            StringTable.drawBanner(graphics, 1, hintText2, barY, 0, hintCode);
        }
        else
        {
            // fadeAlpha starts as 1 - fadeLevel; once progress passes 196608 (3.0) it becomes
            // progress - 3.0 clamped to 0..1, so 3.5 gives 0.5, and reaching 1.0 clears both fade
            // flags.
            fadeAlpha = 65536 - fadeLevel;
            if (state.progress > 196608
                    && (fadeAlpha = state.progress - 196608 < 0 ? 0
                            : state.progress - 196608 > 65536 ? 65536 : state.progress - 196608) == 65536)
            {
                showHints = false;
                hintChanged = false;
            }
            if (labelText != null)
            {
                // Without its fade flag a banner is drawn at full 65536.
                StringTable.drawBanner(graphics, 0, labelText, barY, showHints ? fadeAlpha : 65536, labelWidth);
            }
            if (hintText2 != null)
            {
                StringTable.drawBanner(graphics, 1, hintText2, barY, hintChanged ? fadeAlpha : 65536, hintCode);
            }
        }
        if (!hasSavedGame2)
        {
            short fontHeight = StringTable.smallFont.height();
            // textY and iconY center the small font and the button sprite vertically in the menu
            // bar.
            int textY = MainMenu.bottomBarY + (MainMenu.menuBar.frameHeight(0) - fontHeight) / 2;
            int iconY = MainMenu.bottomBarY + (MainMenu.menuBar.frameHeight(0) - buttonSprite.frameHeight(0)) / 2;
            boolean flag1 = Obstacles.levelIndex == 0;
            short labelWidth0 = StringTable.smallFont.stringWidth(labels[0]);
            // labels[0] is right-aligned against x = scale(80) and labels[1] starts at width -
            // scale(80); buttonLabels use 98 the same way, and Obstacles.mode 2 shows only the
            // left side and no helpText.
            messageRect.x = (short) (Screen.scale(80) - labelWidth0);
            messageRect.y = (short) textY;
            messageRect.width = (short) labelWidth0;
            messageRect.height = (short) fontHeight;
            StringTable.smallFont.drawStringInRect(graphics, labels[0], messageRect.x, messageRect.y, messageRect);
            if (Obstacles.mode != 2)
            {
                short labelWidth1 = StringTable.smallFont.stringWidth(labels[1]);
                messageRect.x = (short) (Screen.width - Screen.scale(80));
                messageRect.y = (short) textY;
                messageRect.width = (short) labelWidth1;
                messageRect.height = (short) fontHeight;
                StringTable.smallFont.drawStringInRect(graphics, labels[1], messageRect.x, messageRect.y, messageRect);
            }
            short buttonWidth0 = StringTable.smallFont.stringWidth(buttonLabels[0]);
            messageRect.x = (short) (Screen.scale(98) - buttonWidth0);
            messageRect.y = (short) textY;
            messageRect.width = (short) buttonWidth0;
            messageRect.height = (short) fontHeight;
            StringTable.smallFont.drawStringInRect(graphics, buttonLabels[0], messageRect.x, messageRect.y, messageRect);
            if (Obstacles.mode != 2)
            {
                short buttonWidth1 = StringTable.smallFont.stringWidth(buttonLabels[1]);
                messageRect.x = (short) (Screen.width - Screen.scale(98));
                messageRect.y = (short) textY;
                messageRect.width = (short) buttonWidth1;
                messageRect.height = (short) fontHeight;
                StringTable.smallFont.drawStringInRect(graphics, buttonLabels[1], messageRect.x, messageRect.y, messageRect);
            }
            if (Obstacles.mode != 2)
            {
                short helpWidth = StringTable.smallFont.stringWidth(helpText);
                messageRect.x = (short) (Screen.width / 2 - helpWidth / 2);
                messageRect.y = (short) textY;
                messageRect.width = (short) helpWidth;
                messageRect.height = (short) fontHeight;
                StringTable.smallFont.drawStringInRect(graphics, helpText, messageRect.x, messageRect.y, messageRect);
            }
            // Only one button icon is drawn: frame 0 at the left for levelIndex 0, frame 1 at the
            // right otherwise.
            if (flag1)
            {
                messageRect.x = (short) (0 + Screen.scale(4));
                messageRect.y = (short) iconY;
                messageRect.width = buttonSprite.frameWidth(0);
                messageRect.height = buttonSprite.frameHeight(0);
                buttonSprite.draw(graphics, 0, messageRect.x, messageRect.y);
            }
            else
            {
                messageRect.x = (short) (Screen.width - Screen.scale(4) - buttonSprite.frameWidth(1));
                messageRect.y = (short) iconY;
                messageRect.width = buttonSprite.frameWidth(0);
                messageRect.height = buttonSprite.frameHeight(0);
                buttonSprite.draw(graphics, 1, messageRect.x, messageRect.y);
            }
        }
        // textTop is five main-font lines down, the top of the stacked result and stat text.
        int textTop = StringTable.mainFont.height() * 5;
        short lineHeight = fontNormal.height();
        // Timers show in stages 2 to 4 for the last hit and stages 1 to 6 for flashTime.
        if (Obstacles.hasLastHit())
        {
            switch (state.stage)
            {
            case 2:
            case 3:
            case 4:
                drawTimer(graphics, Obstacles.lastHit);
                break;
            default:
                break;
            }
        }
        if (Obstacles.flashTime >= 0)
        {
            switch (state.stage)
            {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                drawTimer(graphics, Obstacles.flashTime);
                break;
            default:
                break;
            }
        }
        switch (state.stage)
        {
        case 0:
            if (MainMenu.mode == 1)
            {
                drawProgressBar(graphics);
            }
            // menuPanel is placed directly below dialog and stretched down to bottomY.
            menuPanel.bounds.y = (short) (dialog.bounds.y + dialog.bounds.height);
            menuPanel.bounds.height = (short) (bottomY - menuPanel.bounds.y);
            menuPanel.paint(graphics);
            if (alarmArmed)
            {
                short textWidth = StringTable.mainFont.stringWidth(new StringBuffer().append("").append(Texts.get(114)).append("").toString());
                StringTable.mainFont.drawString(graphics, new StringBuffer().append("").append(Texts.get(114)).append("").toString(),
                        (Screen.width - textWidth) / 2, bottomY + lineHeight, Screen.textAnchor);
            }
            break;
        case 1:
        {
            if (!Obstacles.showResult)
            {
                if (Obstacles.mode == 2 && Obstacles.bonusCount != 0)
                {
                    drawCenteredText(graphics, fontNormal,
                            new StringBuffer().append("").append(Texts.get(195)).append("").toString(),
                            Screen.height - lineHeight * 5);
                }
            }
            else
            {
                drawCenteredText(graphics, fontNormal, new StringBuffer().append("").append(Texts.get(180)).append("").toString(),
                        textTop + lineHeight);
                drawCenteredText(graphics, fontNormal, new StringBuffer().append("").append(Texts.get(181)).append("").toString(),
                        textTop + (lineHeight << 1));
            }
            // The portrait and labels[levelIndex] show for level 0 or when no lives remain.
            if (Obstacles.levelIndex == 0 || Obstacles.lives == 0)
            {
                int portraitX = Screen.width - PlayerSelectScreen.portrait.frameWidth(0) >> 1;
                int portraitY = (Screen.height - PlayerSelectScreen.portrait.frameHeight(0) >> 1) - lineHeight;
                Drawer.drawFrame(graphics, PlayerSelectScreen.portrait, 0, portraitX, portraitY, null);
                drawCenteredText(graphics, StringTable.mainFont, labels[Obstacles.levelIndex],
                        portraitY + PlayerSelectScreen.portrait.frameHeight(0) + 4);
            }
            int messageY = bottomY - (lineHeight << 1);
            // Only one message: penaltyPending wins over timeUp, which wins over shotMissed.
            if (Obstacles.penaltyPending)
            {
                drawCenteredText(graphics, StringTable.mainFont, new StringBuffer().append("").append(Texts.get(176)).append("").toString(),
                        messageY);
            }
            else if (Obstacles.timeUp)
            {
                drawCenteredText(graphics, StringTable.mainFont, new StringBuffer().append("").append(Texts.get(112)).append("").toString(),
                        messageY);
            }
            else if (Obstacles.shotMissed)
            {
                drawCenteredText(graphics, StringTable.mainFont, new StringBuffer().append("").append(Texts.get(177)).append("").toString(),
                        messageY);
            }
            // Early in the stage, unless camCount is 0 or 2, no prompt line is drawn yet.
            if (elapsedTimer <= 8192 && camCount != 0 && camCount != 2)
            {
                break;
            }
            if (Obstacles.showResult)
            {
                drawCenteredText(graphics, StringTable.mainFont, new StringBuffer().append("").append(Texts.get(113)).append("").toString(),
                        bottomY);
                break;
            }
            if (camCount == 0)
            {
                drawCenteredText(graphics, StringTable.mainFont, new StringBuffer().append("").append(Texts.get(114)).append("").toString(),
                        bottomY);
            }
            break;
        }
        case 2:
            drawAimGuide(graphics);
            break;
        case 3:
            drawPowerGuide(graphics);
            break;
        case 4:
            drawPowerGuide(graphics);
            drawSpinGuide(graphics);
            break;
        case 6:
            if (MainMenu.mode == 3)
            {
                if (camCount == 0)
                {
                    drawCenteredText(graphics, StringTable.mainFont, new StringBuffer().append("").append(Texts.get(114)).append("").toString(),
                            bottomY);
                }
                break;
            }
            drawProgressBar(graphics);
            // After progress 81920 (1.25) in Obstacles.mode 0 with camCount 0, the prompt is Texts
            // 113 for an undecided result, otherwise Texts 114.
            if (Obstacles.mode == 0 && camCount == 0 && state.progress > 81920)
            {
                if (Obstacles.mode == 0 && Obstacles.showResult && !Obstacles.won && !Obstacles.lost && MainMenu.mode != 3)
                {
                    drawCenteredText(graphics, StringTable.mainFont, new StringBuffer().append("").append(Texts.get(113)).append("").toString(),
                            bottomY);
                    break;
                }
                drawCenteredText(graphics, StringTable.mainFont, new StringBuffer().append("").append(Texts.get(114)).append("").toString(),
                        bottomY);
            }
            break;
        case 8:
        {
            int arrowColor = alarmArmed ? 16776960 : 12566272;
            if (aimMode == 0 || aimMode == 1)
            {
                // Bottom arrow points down; its y comes from interpolate with fadeLevel between
                // the screen bottom and just above the bottom bar.
                int arrowY = interpolate(fadeLevel, Screen.height, MainMenu.bottomBarY - indicatorSize);
                drawTriangle(graphics, Screen.width / 2 - indicatorSize / 2, arrowY, Screen.width / 2 + indicatorSize / 2, arrowY,
                        Screen.width / 2, arrowY + indicatorSize, arrowColor);
            }
            if (aimMode == 1 || aimMode == 2)
            {
                int arrowY = interpolate(fadeLevel, -indicatorSize, 0);
                drawTriangle(graphics, Screen.width / 2 - indicatorSize / 2, arrowY + indicatorSize,
                        Screen.width / 2 + indicatorSize / 2, arrowY + indicatorSize, Screen.width / 2, arrowY, arrowColor);
            }
            // Side arrows only for aimMode 1 and 2.
            if (aimMode != 1 && aimMode != 2)
            {
                break;
            }
            int leftX = interpolate(fadeLevel, -indicatorSize, 0);
            int rightX = interpolate(fadeLevel, Screen.width + indicatorSize, Screen.width);
            drawTriangle(graphics, leftX + indicatorSize, Screen.height / 2 - indicatorSize / 2, leftX + indicatorSize,
                    Screen.height / 2 + indicatorSize / 2, leftX, Screen.height / 2, arrowColor);
            drawTriangle(graphics, rightX - indicatorSize, Screen.height / 2 - indicatorSize / 2, rightX - indicatorSize,
                    Screen.height / 2 + indicatorSize / 2, rightX, Screen.height / 2, arrowColor);
            break;
        }
        case 9:
            // Stage 9 rings carIndex with twice ballRadius, stage 10 with 1.5 times.
            drawRing(graphics, Obstacles.positions[carIndex][0], Obstacles.positions[carIndex][1], Vectors.ballRadius,
                    Vectors.ballRadius << 1, 0);
            break;
        case 10:
            drawRing(graphics, Obstacles.positions[carIndex][0], Obstacles.positions[carIndex][1], Vectors.ballRadius,
                    Vectors.ballRadius * 3 / 2, 0);
            break;
        case 12:
            if (state.progress > 32768)
            {
                hintPanel.paint(graphics);
                if (state.progress > 65536)
                {
                    drawCenteredText(graphics, StringTable.mainFont, new StringBuffer().append("").append(Texts.get(114)).append("").toString(),
                            bottomY);
                }
            }
            break;
        case 13:
        {
            // The pulse wraps once animTime passes 1.0; phase equals animTime, since shifting left
            // 16 then dividing by 65536 cancels.
            if ((animTime += Application.speed) > 65536)
            {
                animTime = 0;
            }
            int phase = (int) (((long) animTime << 16) / 65536L);
            // Ring radius grows from r to 2r with phase; phase 0.5 gives 1.5r. A hoverIndex of -1
            // draws nothing.
            int radius = Vectors.ballRadius + (((Vectors.ballRadius ^ phase) & 0x8000000) != 0
                    ? -(int) ((long) -Vectors.ballRadius * phase >> 16)
                    : (int) ((long) Vectors.ballRadius * phase >> 16));
            if (Obstacles.hoverIndex != -1)
            {
                drawRing(graphics, Obstacles.positions[Obstacles.hoverIndex][0], Obstacles.positions[Obstacles.hoverIndex][1],
                        Vectors.ballRadius, radius, 0);
            }
            break;
        }
        case 14:
        {
            if ((animTime += Application.speed) > 65536)
            {
                animTime = 0;
            }
            int phase = (int) (((long) animTime << 16) / 65536L);
            int radius = Vectors.ballRadius + (((Vectors.ballRadius ^ phase) & 0x8000000) != 0
                    ? -(int) ((long) -Vectors.ballRadius * phase >> 16)
                    : (int) ((long) Vectors.ballRadius * phase >> 16));
            // Stage 14 adds an inner ring growing from 0 to r.
            int innerRadius = ((Vectors.ballRadius ^ phase) & 0x8000000) != 0
                    ? -(int) ((long) -Vectors.ballRadius * phase >> 16)
                    : (int) ((long) Vectors.ballRadius * phase >> 16);
            if (Obstacles.focusIndex != -1)
            {
                drawRing(graphics, Vectors.pocketPositions[Obstacles.focusIndex][0], Vectors.pocketPositions[Obstacles.focusIndex][1],
                        Vectors.ballRadius, radius, 0);
                drawRing(graphics, Vectors.pocketPositions[Obstacles.focusIndex][0], Vectors.pocketPositions[Obstacles.focusIndex][1],
                        Vectors.ballRadius, innerRadius, 0);
            }
            break;
        }
        case 15:
            drawProgressBar(graphics);
            // After 327680 (5.0) the round resets and the current mode is entered again.
            if (state.progress > 327680)
            {
                resetRound();
                enterMode(mode);
            }
            break;
        case 16:
        {
            int line = 1;
            // Each of stats 0, 1, 2 and 5 appears once progress passes stat * 10922 (about stat /
            // 6), as a label line then a value line.
            for (int stat = 0; stat < 6; stat++)
            {
                if (stat != 3 && stat != 4)
                {
                    int value = scoreTable[1][stat];
                    boolean percent = false;
                    if (stat == 1)
                    {
                        if (value > 0)
                        {
                            // Percentage of column 0, truncated: 10 out of 40 shows 25%.
                            value = value * 100 / scoreTable[1][0];
                        }
                        else
                        {
                            value = 0;
                        }
                        percent = true;
                    }
                    if (state.progress > stat * 10922)
                    {
                        String s1;
                        switch (stat)
                        {
                        case 0:
                            s1 = "$game.stat0$";
                            break;
                        case 1:
                            s1 = "$game.stat1$";
                            break;
                        case 2:
                            s1 = "$game.stat2$";
                            break;
                        case 3:
                            s1 = "$game.stat3$";
                            break;
                        case 4:
                            s1 = "$game.stat4$";
                            break;
                        case 5:
                            s1 = "$game.stat5$";
                            break;
                        default:
                            s1 = "";
                            break;
                        }
                        drawCenteredText(graphics, fontNormal, s1, textTop + lineHeight * line++);
                        drawCenteredText(graphics, fontNormal,
                                new StringBuffer().append("").append(value).append(percent ? "%" : "").toString(),
                                textTop + lineHeight * line++);
                    }
                }
            }
            if (state.progress > 65536)
            {
                drawCenteredText(graphics, StringTable.mainFont, new StringBuffer().append("").append(Texts.get(114)).append("").toString(),
                        bottomY);
            }
            break;
        }
        case 17:
            drawProgressBar(graphics);
            break;
        case 18:
            drawProgressBar(graphics);
            break;
        default:
            break;
        }
        if (hintText != null)
        {
            short hintHeight = fontNormal.height();
            int fade = fadeLevel;
            // In stages 2 to 4, after progress 3.0 the hint fades out with 1 - (progress - 3.0),
            // using whichever of that and fadeLevel is smaller; 3.25 gives 0.75.
            if (state.stage >= 2 && state.stage <= 4)
            {
                int remaining = state.progress > 196608 ? 65536 - (state.progress - 196608) : 65536;
                int clamped = remaining < 0 ? 0 : remaining > 65536 ? 65536 : remaining;
                fade = clamped < fadeLevel ? clamped : fadeLevel;
            }
            // The hint slides from -hintHeight toward hintHeight.
            hintY = interpolate(fade, -hintHeight, hintHeight);
            drawCenteredText(graphics, fontNormal, hintText, hintY);
        }
        if (Obstacles.mode == 0 || Obstacles.mode == 2)
        {
            // The status row shows in stages 1 to 5 and 10 unless gearState is 6.
            if (state.stage != 0 && (state.stage < 6 || state.stage == 10) && gearState != 6)
            {
                int mask = state.bitmask();
                // The lock counts as lost in stages 2 to 4 when cameraLock is set but its bit is
                // missing from state.bitmask().
                boolean lockLost = state.stage >= 2 && state.stage <= 4 && cameraLock != -1 && (mask & 1 << cameraLock) == 0;
                // target is what nextSetBit returns for mask from -1; -1 is treated below as no
                // target.
                int target = FixedPointMath.nextSetBit(mask, -1);
                if (!lockLost)
                {
                    lastMove = cameraLock;
                }
                if (Obstacles.mode == 0 || Obstacles.mode == 2)
                {
                    // Icon frame is four sevenths of the frame count; 14 frames gives frame 8.
                    int frame = (ballSprites[0].frameCount << 2) / 7;
                    short captionWidth;
                    cueStartX = (captionWidth = StringTable.smallFont.stringWidth(new StringBuffer().append("").append(Texts.get(115)).append("").toString()))
                            + ballSprites[0].frameWidth(frame);
                    String s6 = "";
                    // Status text priority: timeUp, noMove, an occupied target, then the name for
                    // the target's kind.
                    if (Obstacles.timeUp)
                    {
                        s6 = new StringBuffer().append("").append(Texts.get(112)).append("").toString();
                    }
                    else if (Obstacles.noMove)
                    {
                        s6 = new StringBuffer().append("").append(Texts.get(116)).append("").toString();
                    }
                    else if (target != -1 && (Obstacles.occupiedMask & 1 << target) != 0)
                    {
                        s6 = new StringBuffer().append("").append(Texts.get(117)).append("").toString();
                    }
                    else if (target != -1)
                    {
                        switch (Obstacles.kindOf(target))
                        {
                        case 0:
                            s6 = new StringBuffer().append("").append(Texts.get(104)).append("").toString();
                            break;
                        case 1:
                            s6 = new StringBuffer().append("").append(Texts.get(105)).append("").toString();
                            break;
                        case 2:
                            s6 = new StringBuffer().append("").append(Texts.get(106)).append("").toString();
                            break;
                        case 3:
                            s6 = new StringBuffer().append("").append(Texts.get(107)).append("").toString();
                            break;
                        case 4:
                            s6 = new StringBuffer().append("").append(Texts.get(108)).append("").toString();
                            break;
                        case 5:
                            s6 = new StringBuffer().append("").append(Texts.get(109)).append("").toString();
                            break;
                        case 6:
                            s6 = new StringBuffer().append("").append(Texts.get(110)).append("").toString();
                            break;
                        case 7:
                            s6 = new StringBuffer().append("").append(Texts.get(111)).append("").toString();
                            break;
                        default:
                            s6 = "";
                            break;
                        }
                    }
                    short statusWidth;
                    if ((statusWidth = StringTable.smallFont.stringWidth(s6)) > cueStartX)
                    {
                        cueStartX = statusWidth;
                    }
                    // Slide animation runs only with camCount 0; a new target or lost lock
                    // restarts cueFrame.
                    if (camCount == 0)
                    {
                        if (target != cueBallId || lockLost)
                        {
                            cueFrame = 0;
                            cueBallId = target;
                        }
                        // After 2.0 the row slides right by 2 * cueStartX * speed per frame, and
                        // before that it slides back; with cueStartX 50 and speed 4096 (0.0625)
                        // that is 6.25 px per frame.
                        if ((cueFrame += Application.speed) > 131072 && cueAngleFixed < cueStartX << 16)
                        {
                            cueAngleFixed += cueStartX * Application.speed << 1;
                        }
                        if (cueFrame < 131072 && cueAngleFixed > 0)
                        {
                            cueAngleFixed -= cueStartX * Application.speed << 1;
                        }
                        cueAngleFixed = cueAngleFixed < 0 ? 0 : cueAngleFixed > cueStartX << 16 ? cueStartX << 16 : cueAngleFixed;
                    }
                    // Whole-pixel slide, added to every x in the row so the row moves off to the
                    // right.
                    int slide = cueAngleFixed < 0 ? -(-cueAngleFixed >> 16) : cueAngleFixed >> 16;
                    short rowHeight = fontNormal.height();
                    int iconX = Screen.width - ballSprites[0].frameWidth(frame);
                    if (target != -1)
                    {
                        int kind = Obstacles.kindOf(target);
                        if (Obstacles.noMove)
                        {
                            int cycle;
                            // With noMove the icon cycles: progress 1.5 gives cycle 3.0, so
                            // kindOf(3 % 6 + 1) is kindOf(4).
                            kind = Obstacles.kindOf(((cycle = (int) (((long) state.progress << 16) / 32768)) < 0
                                    ? -(-cycle >> 16) : cycle >> 16) % 6 + 1);
                        }
                        // Icon at the right edge, vertically centered in the first text row.
                        ballSprites[kind].draw(graphics, frame, slide + iconX, (rowHeight - ballSprites[kind].frameHeight(frame)) / 2);
                    }
                    // Caption right-aligned against the icon on row 0; status text right-aligned
                    // on row 1.
                    StringTable.smallFont.drawString(graphics, new StringBuffer().append("").append(Texts.get(115)).append("").toString(),
                            slide + iconX - captionWidth, 0, Screen.textAnchor);
                    short textWidth = StringTable.smallFont.stringWidth(s6);
                    StringTable.smallFont.drawString(graphics, s6, slide + Screen.width - textWidth, rowHeight, Screen.textAnchor);
                    if (alarmArmed)
                    {
                        // "?" over the icon when there is no target, "!" when the lock was lost.
                        if (target == -1)
                        {
                            short markWidth = StringTable.smallFont.stringWidth("?");
                            StringTable.smallFont.drawString(graphics, "?",
                                    slide + iconX + (ballSprites[0].frameWidth(frame) >> 1) - (markWidth >> 1), 0, Screen.textAnchor);
                        }
                        else if (lockLost)
                        {
                            short markWidth = fontNormal.stringWidth("!");
                            fontNormal.drawString(graphics, "!",
                                    slide + iconX + (ballSprites[0].frameWidth(frame) >> 1) - (markWidth >> 1), 0, Screen.textAnchor);
                        }
                    }
                }
            }
        }
        // The hint panel is painted last, on top of everything, under its conditions.
        if (MainMenu.resetOnEnter && hasInfoPanel() && camCount == 0 && state.progress < 327680 && hintPanel != null && !ballsMoving)
        {
            hintPanel.paint(graphics);
        }
    }
}
