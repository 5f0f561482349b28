/*
 * Renders and steps the in-game view. Each frame, updateMotion turns held keys into velocity and
 * position on two clamped axes, then updatePosition adds a sine sway whose amplitude eases toward
 * a target read from the static aimer. Drawing code passes 3-element points to computeCameraView
 * and reads screen x, screen y and a third value back from the output buffer. drawBackground
 * paints a 117-row gradient, a repeated layer and a ground layer drawn strip by strip from segment
 * lengths kept in shared static arrays. sortDrawOrder must run before paintLayer, because
 * paintLayer walks the aimer points in the order sortDrawOrder leaves in animalX.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.AppCanvas;
import com.dorbeno.j2me.lib.gfx.Backdrop;
import com.dorbeno.j2me.lib.gfx.Bitmap;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.RenderFlags;
import com.dorbeno.j2me.lib.gui.SmallFont;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.Screen;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.Fixed;

import javax.microedition.lcdui.Graphics;

// Main game screen: HUD items, depth-sorted actors, background layers and camera motion.
public class GameScreen extends Screen implements ControlListener {
    public static Aimer aimer;
    Actor[] actors = null;
    public int[] animalTypes = new int[15];
    /**
     * Lower bound of the background travel range; drawBackground uses bottomMargin - screenHeight
     * as the upper limit for its vertical offset.
     */
    public static int bottomMargin = AppCanvas.screenHeight + toScreenY(80);
    static String PARAM_START_TIME;
    public static final String[][] textTable;
    public static final int[] coefficients;
    private static final int[][][] animFrames;
    private static final int[][][] layerTable;
    public static short[] frameTimers;
    public static int[][][] hitPoints;
    public static int currentIndex;
    public static Bitmap backdrop;
    public static SmallFont bodyText;
    private static RenderFlags[] backgroundLayers;
    public static RenderFlags aimSprite;
    public static RenderFlags animalIcon;
    public static RenderFlags bulletSprite;
    private int aimAngle = 0;
    private int aimStepC = 0;
    private int aimStepD = 0;
    private int aimStepE = 0;
    private boolean boosting = false;
    private static final int maxScrollY;
    public static int cellCount;
    public static int score;
    public static int screenWidth;
    public static int screenHeight;
    public static Rect coinClipArea;
    public int difficulty = -1;
    public static int bonusScore;
    public static int bonusCount;
    private static boolean isGameOver;
    /**
     * Scratch point that paintLayer fills with a copy of an aimer point before projecting it. It
     * must be allocated, with at least three elements, before paintLayer runs.
     */
    static int[] aimOffsets;
    public static int alphaScale;
    String currentText = null;
    int headerX;
    /**
     * Both arrays are sized from the static cellCount when the object is constructed, so cellCount
     * must be set before any GameScreen is created.
     */
    String[] cellTexts = new String[GameScreen.cellCount];
    int[] cellWidths = new int[GameScreen.cellCount];
    /**
     * Output buffer for computeCameraView: slot 0 is read as screen x, slot 1 as screen y, and
     * slot 2 as the sort key in sortDrawOrder.
     */
    private int[] hitPosition = new int[3];
    /**
     * After sortDrawOrder, animalX[k] holds the aimer point index that comes k-th in ascending
     * order of its projected third value.
     */
    public int[] animalX = new int[15];
    private int[] animalY = new int[15];
    static int[] animalDirections;
    static int[] animalFrames;
    static int[] animalSizes;
    static int[] animalAlive;
    static int[] animalFlee;
    private static int[] animalAnimTimers;
    /**
     * Element 0 is the first axis position, kept in 0..65536. Element 1 is the second axis
     * position, kept in 0..maxScrollY.
     */
    private static int[] animalTargetsX = new int[2];
    /**
     * Per-axis velocities in 16.16 that updateMotion adds to animalTargetsX each frame.
     */
    private static int[] animalTargetsY = new int[2];
    private static int animalSpeedX;
    private static int[] aimVector = new int[2];
    private static int cameraOffY;
    private static final int hudAlpha;
    private static final int hudFade;

    public final void paintItems(Graphics graphics) {
        // The header text, if present, sits at the top, and each drawn cell then pushes y down by
        // its own row height.
        int y = toScreenY(15);
        if (this.currentText != null) {
            bodyText.draw(graphics, this.currentText, this.headerX, y, coinClipArea);
            y += bodyText.lineHeight();
        }
        int i = 0;
        RenderFlags icon = animalIcon;
        if (GameManager.coinsVisible != 0) {
            for (int k = 0; k < cellCount; k++) {
                int state;
                // A state of 10 or a null text hides the cell. Otherwise the state is used
                // directly as the icon frame.
                if ((state = this.getCellState(k)) != 10 && this.cellTexts[k] != null) {
                    int id = state;
                    // The icon is right-aligned to screenWidth, and the text ends where the icon
                    // begins because cellWidths[k] is subtracted from the icon's x.
                    int x = screenWidth - icon.width(id);
                    icon.draw(graphics, id, x, y);
                    int textX = x - this.cellWidths[k];
                    bodyText.draw(graphics, this.cellTexts[k], textX, y, coinClipArea);
                    // The row height is the taller of the icon and the text line, plus a
                    // toScreenY(4) gap.
                    y += (icon.height(id) > bodyText.lineHeight() ? icon.height(id) : bodyText.lineHeight()) + toScreenY(4);
                }
            }
        }
    }

    // Shell sort of values (ties broken by keys); indices are permuted alongside.
    public static final void sortWithKeys(int[] values, int[] keys, boolean ascending, int[] indices) {
        int i;
        // Gaps halve from length/2 down to 1, so empty and one-element arrays are left untouched.
        // A length of 15 uses gaps 7, 3 and 1.
        for (i = (values.length / 2); i > 0; i = i / 2) {
            int j = 0;
            while (j < i) {
                insertionSortStep(values, keys, i, j, ascending, indices);
                j++;
            }
        }
    }

    private static void insertionSortStep(int[] values, int[] keys, int gap, int start, boolean ascending, int[] indices) {
        // Gapped insertion sort over the elements start, start+gap, start+2*gap and so on. Each
        // new element is swapped backwards until it is in order with the element one gap before
        // it.
        for (int j = start + gap; j < values.length; j += gap) {
            for (int k = j; k >= gap; k -= gap) {
                int prev = k - gap;
                // The pair counts as in order when values[k] is not before values[prev] in the
                // requested direction. When the values are equal and keys is non-null, the keys
                // must also be in order in that same direction. For example, ascending with values
                // [3,1] at gap 1 fails this test, so the 3 and 1 are swapped and indices follows.
                if ((ascending || values[k] <= values[prev]) && (!ascending || values[k] >= values[prev]) && (ascending || keys == null || values[k] != values[prev] || keys[k] <= keys[prev]) && (!ascending || keys == null || values[k] != values[prev] || keys[k] >= keys[prev])) {
                    break;
                }
                int tmpValue = values[k];
                values[k] = values[prev];
                values[prev] = tmpValue;
                // indices and keys are optional and are swapped in step with values, so every
                // array keeps the same permutation.
                if (indices != null) {
                    int tmpKey = indices[k];
                    indices[k] = indices[prev];
                    indices[prev] = tmpKey;
                }
                if (keys != null) {
                    int tmpSecondary = keys[k];
                    keys[k] = keys[prev];
                    keys[prev] = tmpSecondary;
                }
            }
        }
    }

    public final void sortDrawOrder() {
        int i = 0;
        // Assumes pointCount is at most animalY.length (15), the size of both draw-order arrays.
        while (i < aimer.pointCount) {
            computeCameraView(this.hitPosition, aimer.points[i]);
            this.animalY[i] = this.hitPosition[2];
            this.animalX[i] = i;
            i++;
        }
        // Unused slots get Integer.MAX_VALUE, so an ascending sort pushes them after every real
        // point.
        while (i < this.animalY.length) {
            this.animalY[i] = Integer.MAX_VALUE;
            this.animalX[i] = i;
            i++;
        }
        // No secondary keys are passed, so points with equal projected values may end up in any
        // relative order.
        sortWithKeys(this.animalY, null, true, this.animalX);
    }

    public final void paintLayer(Graphics graphics, int layer) {
        int k = 0;
        while (k < aimer.pointCount) {
            int index = this.animalX[k];
            int depth;
            // Only visible points whose getDifficulty result equals the requested layer are drawn,
            // in sorted order. A caller can therefore paint layers one after another and
            // interleave other drawing between them.
            if (!aimer.isHidden(index) && (depth = getDifficulty(aimer.points[index])) == layer) {
                int offset = 0;
                aimOffsets[0] = aimer.points[index][0];
                aimOffsets[1] = aimer.points[index][1];
                aimOffsets[2] = aimer.points[index][2];
                computeCameraView(this.hitPosition, aimOffsets);
                int px = this.hitPosition[0];
                int py = this.hitPosition[1];
                int clipDepth;
                // A positive depth lowers the actor and cuts off its bottom. shift is depth times
                // the clip height in 16.16. For depth 32768 and a height of 40, shift is 20: the
                // actor moves down 10 and the 20-pixel clip shows only its top 20 rows.
                if ((clipDepth = aimer.depths[index]) > 0) {
                    int clipTop = py + this.actors[index].clipTop;
                    int clipHeight = this.actors[index].clipBottom - this.actors[index].clipTop;
                    int shift = ((clipDepth ^ clipHeight) & 134217728) != 0 ? -(int) ((long) -clipDepth * (long) clipHeight >> 16) : (int) ((long) clipDepth * (long) clipHeight >> 16);
                    py += shift >> 1;
                    graphics.setClip(0, clipTop + (shift >> 1), AppCanvas.screenWidth, clipHeight - shift);
                }
                this.actors[index].draw(graphics, px, py, false);
                // The full-screen clip is restored only when it was narrowed, so the next actor
                // starts unclipped.
                if (clipDepth > 0) {
                    graphics.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
                }
            }
            k++;
        }
    }

    public void drawBackground(Graphics graphics) {
        int tilt;
        // tilt (65536 minus getTiltFactor) and the range 0..(bottomMargin - screenHeight),
        // converted to 16.16, go through Fixed.clamp. The result is truncated toward zero to whole
        // pixels and then shifts both ground layers down.
        int scrollX = Fixed.clamp(tilt = 65536 - getTiltFactor(), 0, bottomMargin - screenHeight < 0 ? -(-(bottomMargin - screenHeight) << 16) : bottomMargin - screenHeight << 16) < 0 ? -(-Fixed.clamp(tilt, 0, bottomMargin - screenHeight < 0 ? -(-(bottomMargin - screenHeight) << 16) : bottomMargin - screenHeight << 16) >> 16) : Fixed.clamp(tilt, 0, bottomMargin - screenHeight < 0 ? -(-(bottomMargin - screenHeight) << 16) : bottomMargin - screenHeight << 16) >> 16;
        short topHeight = backgroundLayers[2].height(0);
        int pad = 0;
        // When clearPending is set, a clip twice the screen size is applied once and the flag is
        // cleared, so the next call does not repeat this.
        if (RenderFlags.clearPending) {
            graphics.setClip(0, 0, AppCanvas.screenWidth * 2, AppCanvas.screenHeight * 2);
            RenderFlags.clearPending = false;
        }
        // Sky gradient, drawn one line at a time
        int row = 0;
        while (row < 117) {
            int y;
            if ((y = 0 + row) >= 0) {
                int shade;
                // 7667712 is 117 << 16, so shade runs from 0 toward 1.0 in 16.16 across the 117
                // rows. Row 58, for example, gives 58 * 65536 / 117 = 32487.
                graphics.setColor(Backdrop.rgb(shade = (int) (((long) (row < 0 ? -(-row << 16) : row << 16) << 16) / 7667712L), 617457, 3331582));
                graphics.fillRect(0, y, AppCanvas.screenWidth, 1);
            }
            row++;
        }
        graphics.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        int scroll;
        // The start x is minus cameraOffY clamped against the layer's overhang beyond the screen
        // width, truncated to pixels. Copies are drawn every layer-width step while x is less than
        // the layer width, so a partly scrolled layer is drawn twice.
        for (int x = (scroll = -Fixed.clamp(cameraOffY, 0, backgroundLayers[1].width(0) - AppCanvas.screenWidth < 0 ? -(-(backgroundLayers[1].width(0) - AppCanvas.screenWidth) << 16) : backgroundLayers[1].width(0) - AppCanvas.screenWidth << 16)) < 0 ? -(-scroll >> 16) : scroll >> 16; x < backgroundLayers[1].width(0); x += backgroundLayers[1].width(0)) {
            // Layer 1 sits directly above the strip occupied by layer 2, and both move by the same
            // scrollX.
            backgroundLayers[1].draw(graphics, 0, x, (screenHeight - (topHeight + backgroundLayers[1].height(0))) + scrollX);
        }
        paintTiled(graphics, backgroundLayers[2], screenHeight - topHeight + scrollX);
    }

    // Splits the ground band into five segments by the projected heights of the depth bounds.
    private void computeSegmentLengths(int start, int total) {
        int prev = start;
        // Six bound values are loaded into animalFrames: a 16.16 constant, the three coefficients
        // in reverse order, and a repeated closing constant. Segment k runs from bound k to bound
        // k+1.
        animalFrames[0] = 9830400;
        animalFrames[1] = coefficients[2];
        animalFrames[2] = coefficients[1];
        animalFrames[3] = coefficients[0];
        animalFrames[4] = 655360;
        animalFrames[5] = 655360;
        int rest = total;
        int k = 1;
        // Each bound is projected as (0, bound, 0) into the static scratch array animalFlee. The
        // difference between consecutive projected y values becomes that segment's length in
        // pixels, measured from start for the first one.
        while (k < animalFrames.length) {
            animalAlive[0] = 0;
            animalAlive[1] = animalFrames[k];
            animalAlive[2] = 0;
            computeCameraView(animalFlee, animalAlive);
            animalDirections[k - 1] = animalFlee[1] - prev;
            rest -= animalDirections[k - 1];
            prev = animalFlee[1];
            k++;
        }
        // The fifth slot is overwritten with total minus the sum of all five projected
        // differences. This makes the last length depend on total rather than on the projection.
        animalDirections[4] = rest;
    }

    private int segmentYAt(int segment, int x) {
        int base = 0;
        int scaled;
        int length;
        // x is divided by the segment length in 16.16, giving the position within the segment as a
        // fraction. That fraction and the segment's two bounds go to Fixed.clamp, and half of
        // computeLayerOffset of the result becomes a negative x offset. A zero segment length is
        // never reached from paintTiled, whose loop only runs while x is below it.
        int half = computeLayerOffset(length = Fixed.clamp(scaled = (int) (((long) (x < 0 ? -(-x << 16) : x << 16) << 16) / (animalDirections[segment] < 0 ? -(-animalDirections[segment] << 16) : animalDirections[segment] << 16)), animalFrames[segment], animalFrames[segment + 1])) >> 1;
        animalSizes[0] = -half;
        animalSizes[1] = length;
        animalSizes[2] = 0;
        computeCameraView(animalFlee, animalSizes);
        // Only the projected x is returned; paintTiled uses it as the horizontal start of one
        // strip.
        return animalFlee[0];
    }

    // Draws the layer in 4-pixel strips, each shifted by its projected depth.
    public final void paintTiled(Graphics graphics, RenderFlags layer, int baseY) {
        int pad = 0;
        int y = baseY;
        int row = 0;
        while (row < animalDirections.length) {
            int col = 0;
            // Columns advance by 4, so a segment length of 10 yields strips at 0, 4 and 8: three
            // strips covering 12 screen rows.
            while (col < animalDirections[row]) {
                int x = segmentYAt(row, col);
                // The layer is always drawn at baseY. The 4-pixel clip at y selects which band of
                // it shows, and each band gets its own horizontal start.
                graphics.setClip(0, y, AppCanvas.screenWidth, 4);
                while (x < screenWidth) {
                    // Copies lying wholly left of the screen are skipped but still advance x.
                    if (x > -layer.width(0)) {
                        layer.draw(graphics, 0, x, baseY);
                    }
                    x += layer.width(0);
                }
                y += 4;
                col += 4;
            }
            row++;
        }
        graphics.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
    }

    private RenderFlags spriteForLevel(int level) {
        // Levels 0, 1 and 2 map to background layers 5, 4 and 3. Any other level yields null.
        switch (level) {
            case 0:
                return backgroundLayers[5];
            case 1:
                return backgroundLayers[4];
            case 2:
                return backgroundLayers[3];
            default:
                return null;
        }
    }

    private boolean shouldSkipFrame(int type, int index) {
        // Frames are skipped only when difficulty is 0, and only for level 2 sprite 0 and level 1
        // sprites 0 and 3.
        if (this.difficulty != 0) {
            return false;
        }
        if (type == 2 && index == 0) {
            return true;
        }
        if (type == 1 && (index == 0 || index == 3)) {
            return true;
        }
        return false;
    }

    private void paintAnchors(Graphics graphics, int level) {
        try {
            // A level with no anchor list draws nothing.
            if (hitPoints[level] == null) {
                return;
            }
            int part = 0;
            while (part < hitPoints[level].length) {
                int[] points = hitPoints[level][part];
                computeCameraView(animalAnimTimers, points);
                // The sprite frame comes from a table indexed by stage, level and part, so every
                // part of a level may use a different frame.
                int spriteIndex = animFrames[GameApp.stageIndex][level][part];
                RenderFlags sprite = spriteForLevel(level);
                // The skip rule is consulted only when score is 2. For any other score every part
                // is drawn.
                if (score != 2 || !this.shouldSkipFrame(level, spriteIndex)) {
                    short w = sprite.width(spriteIndex);
                    short h = sprite.height(spriteIndex);
                    if (w != -1 && h != -1) {
                        // The sprite is centred horizontally on the projected point, with its
                        // bottom edge 4 pixels below the point. A width or height of -1 means the
                        // frame is not drawn.
                        sprite.draw(graphics, spriteIndex, animalAnimTimers[0] - (w >> 1), animalAnimTimers[1] - h + 4);
                    }
                }
                part++;
            }
        } catch (Exception e) {
        }
    }

    // Key-driven camera velocity with acceleration, damping and bounds (16.16 fixed point).
    public final void updateMotion() {
        int limit;
        // 0x9999 is about 0.6 in 16.16, and dividing by 6553600 (100 << 16) divides by 100. So
        // steerX is stepX * 0.6 / 100 in 16.16. For stepX 100 that gives 39321, the speed cap for
        // both axes.
        int steerX = (int) (((long) (limit = ((0x9999 ^ (Aimer.stepX[GameApp.aimIndex] < 0 ? -(-Aimer.stepX[GameApp.aimIndex] << 16) : Aimer.stepX[GameApp.aimIndex] << 16)) & 134217728) != 0 ? -(int) (-39321L * (Aimer.stepX[GameApp.aimIndex] < 0 ? -(-Aimer.stepX[GameApp.aimIndex] << 16) : Aimer.stepX[GameApp.aimIndex] << 16) >> 16) : (int) (39321L * (Aimer.stepX[GameApp.aimIndex] < 0 ? -(-Aimer.stepX[GameApp.aimIndex] << 16) : Aimer.stepX[GameApp.aimIndex] << 16) >> 16)) << 16) / 6553600L);
        int rawY;
        int scaledY;
        int accel;
        // accel is stepY * 2.1 / 100 in 16.16, scaled by deltaTime, and friction is four times
        // accel. With stepY 100 and deltaTime 65536, accel is 137625 and friction is 550500.
        int friction = (accel = (((scaledY = (int) (((long) (rawY = ((0x21999 ^ (Aimer.stepY[GameApp.aimIndex] < 0 ? -(-Aimer.stepY[GameApp.aimIndex] << 16) : Aimer.stepY[GameApp.aimIndex] << 16)) & 134217728) != 0 ? -(int) (-137625L * (Aimer.stepY[GameApp.aimIndex] < 0 ? -(-Aimer.stepY[GameApp.aimIndex] << 16) : Aimer.stepY[GameApp.aimIndex] << 16) >> 16) : (int) (137625L * (Aimer.stepY[GameApp.aimIndex] < 0 ? -(-Aimer.stepY[GameApp.aimIndex] << 16) : Aimer.stepY[GameApp.aimIndex] << 16) >> 16)) << 16) / 6553600L)) ^ Application.deltaTime) & 134217728) != 0 ? -(int) ((long) -scaledY * (long) Application.deltaTime >> 16) : (int) ((long) scaledY * (long) Application.deltaTime >> 16)) << 2;

        // animalSpeedX counts how long key mask 495 has been held and drops to 0 as soon as it is
        // released.
        if (Screen.isHeld(495)) {
            animalSpeedX += Application.deltaTime;
        } else {
            animalSpeedX = 0;
        }

        // While that hold is shorter than hudAlpha and both velocities are below hudFade in
        // magnitude, acceleration is cut to one eighth, which softens the start of a move.
        if (Screen.isHeld(495) && animalSpeedX < hudAlpha && (animalTargetsY[0] < 0 ? -animalTargetsY[0] : animalTargetsY[0]) < hudFade && (animalTargetsY[1] < 0 ? -animalTargetsY[1] : animalTargetsY[1]) < hudFade) {
            accel >>= 3;
        }
        // Each axis reacts to one key pair. Velocity moves by accel toward minus or plus steerX
        // and never exceeds that cap; the first key in each pair wins if both are held.
        if (Screen.isHeld(162)) {
            animalTargetsY[0] = -steerX > animalTargetsY[0] - accel ? -steerX : animalTargetsY[0] - accel;
        } else if (Screen.isHeld(324)) {
            animalTargetsY[0] = steerX < animalTargetsY[0] + accel ? steerX : animalTargetsY[0] + accel;
        }
        if (Screen.isHeld(97)) {
            animalTargetsY[1] = -steerX > animalTargetsY[1] - accel ? -steerX : animalTargetsY[1] - accel;
        } else if (Screen.isHeld(392)) {
            animalTargetsY[1] = steerX < animalTargetsY[1] + accel ? steerX : animalTargetsY[1] + accel;
        }
        // Velocity times deltaTime in 16.16 is added to each position.
        animalTargetsX[0] = animalTargetsX[0] + (((animalTargetsY[0] ^ Application.deltaTime) & 134217728) != 0 ? -(int) ((long) -animalTargetsY[0] * (long) Application.deltaTime >> 16) : (int) ((long) animalTargetsY[0] * (long) Application.deltaTime >> 16));
        animalTargetsX[1] = animalTargetsX[1] + (((animalTargetsY[1] ^ Application.deltaTime) & 134217728) != 0 ? -(int) ((long) -animalTargetsY[1] * (long) Application.deltaTime >> 16) : (int) ((long) animalTargetsY[1] * (long) Application.deltaTime >> 16));
        // The first axis is kept in 0..65536 and the second in 0..maxScrollY.
        animalTargetsX[0] = animalTargetsX[0] < 0 ? 0 : (animalTargetsX[0] > 65536 ? 65536 : animalTargetsX[0]);
        animalTargetsX[1] = animalTargetsX[1] < 0 ? 0 : (animalTargetsX[1] > maxScrollY ? maxScrollY : animalTargetsX[1]);
        // Damping applies only while mask 495 is not held. Each velocity moves toward zero by
        // friction and stops at zero instead of crossing it.
        if (!Screen.isHeld(495)) {
            if (animalTargetsY[0] > 0) {
                animalTargetsY[0] = 0 > animalTargetsY[0] - friction ? 0 : animalTargetsY[0] - friction;
            } else if (animalTargetsY[0] < 0) {
                animalTargetsY[0] = 0 < animalTargetsY[0] + friction ? 0 : animalTargetsY[0] + friction;
            }
            if (animalTargetsY[1] > 0) {
                animalTargetsY[1] = 0 > animalTargetsY[1] - friction ? 0 : animalTargetsY[1] - friction;
            } else if (animalTargetsY[1] < 0) {
                animalTargetsY[1] = 0 < animalTargetsY[1] + friction ? 0 : animalTargetsY[1] + friction;
            }
        }
        // A position resting at a limit keeps no velocity pointing outward, so pressing against a
        // bound does not build up speed.
        if (animalTargetsX[0] <= 0 && animalTargetsY[0] < 0) {
            animalTargetsY[0] = 0;
        } else if (animalTargetsX[0] >= 65536 && animalTargetsY[0] > 0) {
            animalTargetsY[0] = 0;
        }
        if (animalTargetsX[1] == 0 && animalTargetsY[1] < 0) {
            animalTargetsY[1] = 0;
        } else if (animalTargetsX[1] >= maxScrollY && animalTargetsY[1] > 0) {
            animalTargetsY[1] = 0;
        }

        int pad1 = 0;
        int pad2 = 0;
        // When score is 1, the horizontal camera value is pinned at 32768, halfway through the
        // first axis range, and the player's first-axis position is ignored.
        if (score == 1) {
            cameraOffY = 32768;
        } else {
            cameraOffY = animalTargetsX[0];
        }
        cameraScale = animalTargetsX[1];

        this.aimAngle += Application.deltaTime;
        // The mask keeps aimAngle in 0..262143, so it wraps after 4.0 in 16.16.
        this.aimAngle &= 262143;

        // updatePosition reads the positions just clamped above, so it must run after them.
        updatePosition();

        // isGameOver is set when either first-axis key is held or that axis still moves faster
        // than 16; it is never cleared here.
        if (Screen.isHeld(162) || (Screen.isHeld(324)) ||
            (animalTargetsY[0] < 0 ? -animalTargetsY[0] : animalTargetsY[0]) > 16) {
            isGameOver = true;
        }
    }
    /**
     * Copy of the second axis position, refreshed by every updateMotion call.
     */
    private static int cameraScale;

    // Camera position plus a sine sway whose amplitude eases toward the aimer's target.
    private void updatePosition() {
        int posX = animalTargetsX[0];
        int posY = animalTargetsX[1];
        int ratioX;
        int ratioY;
        int moveX;
        int moveY;
        // Ratio of the aim sprite size to the view size in 16.16. A 320-wide sprite on a 160-wide
        // view gives 131072, or 2.0.
        ratioX = ((aimSprite.width(0) < 0) ? -(-aimSprite.width(0) << 16) : aimSprite.width(0) << 16) / screenWidth;
        ratioY = ((aimSprite.height(0) < 0) ? -(-aimSprite.height(0) << 16) : aimSprite.height(0) << 16) / screenHeight;

        // Both sway amplitudes scale by aimStepD from the previous frame, since aimStepD is only
        // updated below. moveY also uses aimStepD.
        moveX = ((ratioX ^ this.aimStepD) & 134217728) != 0 ? -(int) ((-ratioX * (long) this.aimStepD) >> 16) : (int) ((ratioX * (long) this.aimStepD) >> 16);

        moveY = ((ratioY ^ this.aimStepD) & 134217728) != 0 ? -(int) ((-ratioY * (long) this.aimStepD) >> 16) : (int) ((ratioY * (long) this.aimStepD) >> 16);

        // The target amplitude comes from the aimer's boost or normal value for the current
        // aimIndex.
        this.aimStepE = this.boosting ? aimer.boostTarget(GameApp.aimIndex) : aimer.normalTarget(GameApp.aimIndex);

        // aimStepD moves toward aimStepE by 2.0 times deltaTime in 16.16 and is clamped so it
        // never overshoots.
        int maxStep = 131072;
        if (this.aimStepD < this.aimStepE) {
            this.aimStepD += ((maxStep ^ Application.deltaTime) & 134217728) != 0 ? -(int) ((-maxStep * (long) Application.deltaTime) >> 16) : (int) ((maxStep * (long) Application.deltaTime) >> 16);
            if (this.aimStepD > this.aimStepE) {
                this.aimStepD = this.aimStepE;
            }
        } else if (this.aimStepD > this.aimStepE) {
            this.aimStepD -= ((maxStep ^ Application.deltaTime) & 134217728) != 0 ? -(int) ((-maxStep * (long) Application.deltaTime) >> 16) : (int) ((maxStep * (long) Application.deltaTime) >> 16);
            if (this.aimStepD < this.aimStepE) {
                this.aimStepD = this.aimStepE;
            }
        }
        // Boosting ends once the amplitude has reached the boost target. The next frame then
        // switches back to the normal target.
        if (this.boosting && this.aimStepD == this.aimStepE) {
            this.boosting = false;
        }

        int factorX = 126;
        int factorY = 109;
        // With cheatEnabled both factors are 0, so the sine phases no longer advance and the sway
        // offsets stay constant.
        if (AppCanvas.cheatEnabled) {
            factorX = 0;
            factorY = 0;
        }
        int offsetX = ((moveX ^ Fixed.sin((this.aimStepC * factorX) & 0xffffff)) & 134217728) != 0 ? -(int) ((-moveX * (long) Fixed.sin((this.aimStepC * factorX) & 0xffffff)) >> 16) : (int) ((moveX * (long) Fixed.sin((this.aimStepC * factorX) & 0xffffff)) >> 16);
        // The y sway uses a different rate and a phase offset of 0x400000, so x and y do not move
        // in step.
        int offsetY = ((moveY ^ Fixed.sin(((this.aimStepC * factorY) & 0xffffff) + 0x400000)) & 134217728) != 0 ? -(int) ((-moveY * (long) Fixed.sin(((this.aimStepC * factorY) & 0xffffff) + 0x400000)) >> 16) : (int) ((moveY * (long) Fixed.sin(((this.aimStepC * factorY) & 0xffffff) + 0x400000)) >> 16);
        // The phase advances after both offsets are computed, so this frame uses the previous
        // phase.
        this.aimStepC += Application.deltaTime;
        // aimVector is the final aim point: the clamped axis positions plus the sway offsets.
        aimVector[0] = posX + offsetX;
        aimVector[1] = posY + offsetY;
    }
}
