/*
 * Draws the game screen's overlay panels and keeps each ball's rotation up to date, using 16.16
 * fixed-point arithmetic throughout. The panel painters read shared static state such as cueSpin,
 * cueOffsetX/Y, barCount, fadeLevel and the Obstacles state object, and several of them slide
 * their panel in from the left as fadeLevel rises toward 65536. The 3D helpers project world
 * points through Geometry into the two-slot scratch array pairQuads and draw segments between
 * consecutive projections. updateRotations turns each active ball's spin values into angles that
 * rotate its ballSpawns entry. Many static arrays here are declared without being created, so they
 * must be set up before these methods run.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.sys.VectorMath;

import ex.ColorSetter;
import ex.Dial;
import ex.Font;
import ex.Geometry;
import ex.ImageBank;
import ex.Paintable;
import ex.Rect;
import ex.Screen;
import ex.StringTable;
import ex.Texts;

import javax.microedition.lcdui.Graphics;

public final class GameCamera extends Screen implements Paintable {
    /**
     * Shared game state whose mode, stage and progress decide how the tilt dial slides and when
     * the tachometer outline appears.
     */
    public static Obstacles state;
    public static boolean enabled = false;
    public static int[] values = null;
    /**
     * One frame count per player, indexes 0 and 1, shown by updateTexts around framesToWin.
     */
    public static int[] framesWon = new int[2];
    private static int framesToWin = 1;
    public static int cueOffsetX = 0;
    public static int cueOffsetY = 0;
    public static int cueSpin = 32768;
    private static ImageBank ballAnim;
    private static Dial dial;
    private static Dial[] barSprites = new Dial[2];
    private static Font fontNormal;
    private static boolean alarmArmed;
    private static int barCount;
    private static int aiMode;
    private static int gearState;
    public static int camCount;
    /**
     * Slide-in amount for the panels in 16.16; interpolate clamps it to 0..65536.
     */
    private static int fadeLevel;
    public static byte[] rawData;
    private static int camBaseY;
    private static int baseOffset;
    /**
     * Height in pixels of one gauge row; boardRect is 28 of these rows tall plus one pixel for the
     * last outline.
     */
    private final int rowCount = Screen.scaleY(4);
    private final Rect boardRect = new Rect(Screen.scaleX(6), Screen.scaleY(90), Screen.scaleX(12), rowCount * 28 + 1);
    private final int barHeight = Screen.scaleY(6);
    /**
     * Tachometer area: four segments of barHeight each, plus one pixel so the bottom segment's
     * outline fits.
     */
    private final Rect barRect = new Rect(Screen.scaleX(4), Screen.scaleY(138), Screen.scaleX(12), (barHeight << 2) + 1);
    public static String[] labels;
    private static String helpText;
    private static int[] helpCounts;
    private static String[] buttonLabels;
    /**
     * Scratch 3-element point reused by drawRing for each circle point before projection.
     */
    private static int[] cueBallPos;
    private static int[][] lineBuf;
    private static int[][] gridLinesB;
    /**
     * Two projected screen points in 16.16, used alternately as current and previous vertex;
     * pairIndices holds their depths.
     */
    private static int[][] pairQuads;
    private static int[] pairIndices;
    private static int[][] ballSpawns;
    private static int[] crossVector;
    private static int[] lightVecB;
    private static int[] axis;

    private void drawSpeedGauge(Graphics g) {
        // At fadeLevel 0 x is minus the rect width, fully off-screen; at 65536 it reaches
        // scaleX(4).
        this.boardRect.x = (short) interpolate(fadeLevel, -this.boardRect.width, scaleX(4));
        this.boardRect.width = (short) (barSprites[0].width(0) - 6);
        drawSideRails(g, this.boardRect);
        // A Dial draw can leave a narrowed clip; when clipDirty is set the clip is widened back to
        // the full screen (twice each half size) before rectangles are drawn, and the flag is
        // cleared.
        if (Dial.clipDirty) {
            g.setClip(0, 0, halfWidth << 1, halfHeight << 1);
            Dial.clipDirty = false;
        }
        // Converts cueSpin into a count of lit rows: the scaled value times 28, plus 64, shifted
        // down 16 bits and clamped to 0..28.
        int snakeLen = scaleFixed(cueSpin, 28);
        int filled = snakeLen * 28 + 64;
        // Drops the 16 fraction bits, truncating toward zero for negative values as well.
        filled = filled < 0 ? -(-filled >> 16) : filled >> 16;
        filled = filled < 0 ? 0 : (filled > 28 ? 28 : filled);

        int row = 0;
        while (row < 28) {
            // r is row/27 in 16.16 (1769472 is 27 << 16), so it runs from 0 at row 0 to 65536 at
            // row 27; row 9 gives 21845.
            int t = row < 0 ? -((-row) << 16) : row << 16;
            int r = (int) ((((long) t) << 16) / 1769472L);
            int borderColor;
            int barColor;
            if (row < filled) {
                borderColor = ColorSetter.blend(r, 707, 49980);
                // Lit rows blend across two color ranges: r below 32768, doubled, spans the first
                // pair and the rest spans the second, so both ranges meet at the shared middle
                // color.
                if (r < 32768) {
                    barColor = ColorSetter.blend(r << 1, 4337151, 3014653);
                } else {
                    barColor = ColorSetter.blend((r - 32768) << 1, 3014653, 3014504);
                }
            } else {
                borderColor = 2039583;
                barColor = 4144959;
            }
            ColorSetter.setColor(g, borderColor);
            // Row 0 is drawn lowest, its top edge at y + 27 * rowCount; each higher row moves up
            // by one row height.
            g.drawRect(this.boardRect.x, this.boardRect.y + (28 - row - 1) * this.rowCount, this.boardRect.width - 1, this.rowCount);
            ColorSetter.setColor(g, barColor);
            g.fillRect(this.boardRect.x + 1, (this.boardRect.y + (28 - row - 1) * this.rowCount) + 1, this.boardRect.width - 2, this.rowCount - 1);
            row++;
        }
    }

    private void drawTiltIndicator(Graphics g) {
        // The dial is divided into seven cells across; startX and startY place one cell at the
        // dial's center.
        int cellW = dial.width(0) / 7;
        int startX = (dial.width(0) - cellW) >> 1;
        int startY = (dial.height(0) - cellW) >> 1;
        int dx = 0;
        // Only in these mode, stage, gearState and camCount combinations does the dial slide in
        // with fadeLevel; otherwise it stays at x 0.
        if ((state.gameMode == 8 && camCount == 1)
                || (gearState != 3 && gearState != 4 && camCount == 2)
                || (state.gameMode == 2 && state.stage == 3 && camCount == 1)
                || (state.stage == 4 && gearState != 3 && camCount == 2)) {
            dx = interpolate(fadeLevel, -dial.width(0), 0);
        }
        dial.draw(g, 0, dx, 0);
        if (Dial.clipDirty) {
            g.setClip(0, 0, halfWidth << 1, halfHeight << 1);
            Dial.clipDirty = false;
        }
        // Offsets pass through scaleFixed with 3, shift left by 2 and are truncated to whole
        // cells; y is negated so a positive cueOffsetY moves the highlight to negative rows, which
        // are drawn higher.
        int i = scaleFixed(cueOffsetX, 3) << 2;
        int tx = i < 0 ? -(-i >> 16) : i >> 16;
        int j = -scaleFixed(cueOffsetY, 3) << 2;
        int ty = j < 0 ? -((-j) >> 16) : j >> 16;
        int tmpTy = ty;
        int tmpTx = tx;
        // Clamped to -3..3, the grid's reach from its center. Rows -3 and 3 hold only index 0, so
        // tx 2 with ty -2 highlights nothing, since row -2 holds indexes -1..1.
        if (tx < -3) {
            tmpTx = -3;
        } else if (tx > 3) {
            tmpTx = 3;
        }
        if (ty < -3) {
            tmpTy = -3;
        } else {
            tmpTy = (ty > 3) ? 3 : ty;
        }
        // hexagonal grid of cells, the cell under the current offset is highlighted
        for (int row = -3; row < 4; row++) {
            // Row r has 7 - 2|r| cells, from 7 in the middle row to 1 at rows -3 and 3; its first
            // cell starts 3 - |r| cells left of center, so col - (3 - |r|) is the cell's index
            // from the center column.
            for (int col = 0; col < 7 - ((row < 0 ? -row : row) << 1); col++) {
                int x = startX + col * cellW - cellW * (3 - (row < 0 ? -row : row)) + dx;
                int y = startY + row * cellW;
                ColorSetter.setColor(g, (tmpTx == col - (3 - (row < 0 ? -row : row)) && tmpTy == row) ? 65280 : 6250335);
                g.fillRect(x, y, cellW, cellW);
                ColorSetter.setColor(g, 0);
                g.drawRect(x, y, cellW, cellW);
            }
        }
    }

    // Linear interpolation between from and to, t in 16.16 fixed point clamped to [0, 1]
    private static int interpolate(int t, int from, int to) {
        t = t < 0 ? 0 : (t > 65536 ? 65536 : t);
        int delta = to - from;
        // Example: t 32768, from -40, to 8 gives delta 48, 48 * 32768 >> 16 = 24, result -16.
        return (((delta ^ t) & 0x8000000) != 0 ? -(int) ((long) -delta * t >> 16) : (int) ((long) delta * t >> 16))
                + from;
    }

    private void drawTachometer(Graphics g) {
        int fill = fadeLevel;
        if (aiMode == 0) {
            // With aiMode 0 the slide also follows the size of camBaseY + baseOffset relative to
            // the bar height, and fill takes the smaller of that and fadeLevel; a sum of 0 keeps
            // the bar off-screen whatever fadeLevel is.
            int totalMs = camBaseY + baseOffset;
            int ms = totalMs < 0 ? -totalMs : totalMs;
            int t = (ms < 0 ? -(-ms << 16) : ms << 16) / this.barRect.height;
            fill = t < fill ? t : fill;
        }
        this.barRect.x = (short) interpolate(fill, -this.barRect.width, scaleX(4));
        this.barRect.width = (short) (barSprites[0].width(0) - 6);
        drawSideRails(g, this.barRect);
        // The surrounding outline appears only when all four conditions hold, including
        // state.progress below 327680 (5 << 16).
        if (alarmArmed && MainMenu.resetOnEnter && camCount == 0
                && state.progress < 327680) {
            ColorSetter.setColor(g, 16776960);
            g.drawRect(this.barRect.x - scaleX(3), this.barRect.y - scaleY(8), this.barRect.width + scaleX(6), this.barRect.height + scaleY(16));
        }
        // barCount 0 lights only the bottom segment and barCount 3 or more lights all four;
        // segments at or above filled get the unlit color.
        int filled = barCount + 1;
        if (Dial.clipDirty) {
            g.setClip(0, 0, halfWidth << 1, halfHeight << 1);
            Dial.clipDirty = false;
        }
        int seg = 0;
        while (seg < 4) {
            int fillColor = 0;
            if (seg < filled) {
                switch (seg) {
                    case 0:
                        fillColor = 3522;
                        break;
                    case 1:
                        fillColor = 2387455;
                        break;
                    case 2:
                        fillColor = 2406655;
                        break;
                    case 3:
                        fillColor = 2419967;
                        break;
                    default:
                        break;
                }
            } else {
                fillColor = 4144959;
            }
            ColorSetter.setColor(g, 0);
            // Segment 0 sits lowest, at y + 3 * barHeight, each outlined in color 0 before its
            // fill.
            g.drawRect(this.barRect.x, this.barRect.y + (4 - seg - 1) * this.barHeight, this.barRect.width - 1, this.barHeight);
            ColorSetter.setColor(g, fillColor);
            g.fillRect(this.barRect.x + 1, (this.barRect.y + (4 - seg - 1) * this.barHeight) + 1, this.barRect.width - 2, this.barHeight - 1);
            seg++;
        }
    }

    private static void drawTimer(Graphics g, int durationMs) {
        if (!Obstacles.timerHidden) {
            // 125000 ms gives min 2 and sec 5; minutes are not wrapped, so 3600000 ms shows 60
            // minutes. The text goes at x equal to the dial width, y 0.
            int sec = (durationMs / 1000) % 60;
            int min = durationMs / 60000;
            String s = "" + min + ":" + Application.padInt(sec, 2, '0');
            fontNormal.drawString(g, s, dial.width(0), 0, textAnchor);
        }
    }

    private static void drawTriangle(Graphics g, int ax, int ay, int bx, int by, int cx, int cy, int color) {
        if (Dial.clipDirty) {
            g.setClip(0, 0, halfWidth << 1, halfHeight << 1);
            Dial.clipDirty = false;
        }
        // Fills first, then outlines the three edges in color 0, so the outline stays over the
        // fill.
        ColorSetter.setColor(g, color);
        ColorSetter.fillTriangle(g, ax, ay, bx, by, cx, cy);
        ColorSetter.setColor(g, 0);
        g.drawLine(ax, ay, bx, by);
        g.drawLine(bx, by, cx, cy);
        g.drawLine(cx, cy, ax, ay);
    }

    public static void setLabels(String label) {
        // labels and helpCounts must already refer to arrays of at least two entries. Widths are
        // measured with StringTable.defaultFont, not fontNormal.
        labels[0] = "" + Texts.get(158) + "";
        helpCounts[0] = StringTable.defaultFont.stringWidth(labels[0]);
        labels[1] = label;
        helpCounts[1] = StringTable.defaultFont.stringWidth(labels[1]);
    }

    public static void updateTexts() {
        buttonLabels[0] = "" + Obstacles.playerNames[0];
        buttonLabels[1] = "" + Obstacles.playerNames[1];
        // framesWon {2, 1} with framesToWin 1 gives the text '2 (1) 1'.
        helpText = "" + framesWon[0] + " (" + framesToWin + ") " + framesWon[1];
    }

    /**
     * Levels 0 to 6 each have their own value, matched case for case by shadeForLevel; any other
     * level, negatives included, falls to the default.
     */
    private static int colorForLevel(int level) {
        switch (level) {
            case 0:
                return 14939352;
            case 1:
                return 16772669;
            case 2:
                return 24064;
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
     * Companion value for the same level as colorForLevel; unknown levels share one default.
     */
    private static int shadeForLevel(int level) {
        switch (level) {
            case 0:
                return 10344080;
            case 1:
                return 9169187;
            case 2:
                return 33536;
            case 3:
                return 6321920;
            case 4:
                return 1404827;
            case 5:
                return 11058274;
            case 6:
                return 2723599;
            default:
                return 8358410;
        }
    }

    private static void drawRing(Graphics g, int x, int y, int z, int radius, int color) {
        ColorSetter.setColor(g, color);
        int idx = 0;
        int angle = 0;
        // Traces a circle of the given radius around (x, y) at height z: 17 points at steps of 16
        // << 16 span 0 to 16777216, the same span updateRotations wraps angles into.
        while (angle < 17) {
            int step = (angle < 0 ? -(-angle << 16) : angle << 16) << 4;
            int sx = FixedMath.sin(step);
            // The second coordinate reads sin at an offset of 4194304, a quarter of that span.
            int cx = FixedMath.sin(step + 4194304);
            cueBallPos[0] = x + (((sx ^ radius) & 0x8000000) != 0 ? -(int) ((long) -sx * radius >> 16)
                    : (int) ((long) sx * radius >> 16));
            cueBallPos[1] = y + (((cx ^ radius) & 0x8000000) != 0 ? -(int) ((long) -cx * radius >> 16)
                    : (int) ((long) cx * radius >> 16));
            cueBallPos[2] = z;
            // Each point is projected into slot idx; from the second point on, a line joins it to
            // the previous point in the other slot.
            Geometry.project(pairQuads[idx], cueBallPos);
            if (angle > 0) {
                int x0 = pairQuads[idx][0];
                // Projected coordinates are 16.16, so the fraction bits are dropped before
                // drawing.
                x0 = x0 < 0 ? -(-x0 >> 16) : x0 >> 16;
                int y0 = pairQuads[idx][1];
                y0 = y0 < 0 ? -(-y0 >> 16) : y0 >> 16;
                int x1 = pairQuads[1 - idx][0];
                x1 = x1 < 0 ? -(-x1 >> 16) : x1 >> 16;
                int y1 = pairQuads[1 - idx][1];
                y1 = y1 < 0 ? -(-y1 >> 16) : y1 >> 16;
                g.drawLine(x0, y0, x1, y1);
            }
            idx = 1 - idx;
            angle++;
        }
    }

    private static void drawPolyline(Graphics g, int[][] pts, int offset, int count, int color1, int color2) {
        // count is clamped to 0..pts.length; points are walked in order and each consecutive pair
        // forms one segment.
        int limit = count < 0 ? 0 : (count > pts.length ? pts.length : count);
        int n = limit - 1;
        int start = 0 > n ? n : 0;
        int idx = 0;
        int i = start;
        while (i < limit) {
            Geometry.project(pairQuads[idx], pts[i]);
            pairIndices[idx] = Geometry.camera.depthOf(pts[i]);
            // A segment is drawn only when both endpoints' depths exceed Geometry.nearZ; when this
            // fails nothing is drawn, but the current point still becomes the previous one for the
            // next pair.
            if (i > start && pairIndices[idx] > Geometry.nearZ && pairIndices[1 - idx] > Geometry.nearZ) {
                int sdx = pairQuads[idx][0] - pairQuads[1 - idx][0];
                sdx = sdx < 0 ? -sdx : sdx;
                int sdy = pairQuads[idx][1] - pairQuads[1 - idx][1];
                sdy = sdy < 0 ? -sdy : sdy;
                // thicken the line with two offset copies across its main direction
                ColorSetter.setColor(g, color2);
                if (sdx > sdy) {
                    if (sdy > 0) {
                        // w is half the ratio of the long to the short screen extent, clamped to
                        // 1..2; extents 10 and 2 give 5 >> 1 = 2. A segment with a zero short
                        // extent gets no side copies.
                        int w = sdx / sdy >> 1;
                        w = w < 1 ? 1 : (w > 2 ? 2 : w);
                        int ax = pairQuads[idx][0];
                        ax = ax < 0 ? -(-ax >> 16) : ax >> 16;
                        int ay = pairQuads[idx][1];
                        ay = ay < 0 ? -(-ay >> 16) : ay >> 16;
                        int bx = pairQuads[1 - idx][0];
                        bx = bx < 0 ? -(-bx >> 16) : bx >> 16;
                        int by = pairQuads[1 - idx][1];
                        by = by < 0 ? -(-by >> 16) : by >> 16;
                        Geometry.drawLine(g, ax - w, ay, bx - w, by);
                        Geometry.drawLine(g, ax + w, ay, bx + w, by);
                    }
                } else if (sdx > 0) {
                    int w = sdy / sdx >> 1;
                    w = w < 1 ? 1 : (w > 2 ? 2 : w);
                    int ax = pairQuads[idx][0];
                    ax = ax < 0 ? -(-ax >> 16) : ax >> 16;
                    int ay = pairQuads[idx][1];
                    ay = ay < 0 ? -(-ay >> 16) : ay >> 16;
                    int bx = pairQuads[1 - idx][0];
                    bx = bx < 0 ? -(-bx >> 16) : bx >> 16;
                    int by = pairQuads[1 - idx][1];
                    by = by < 0 ? -(-by >> 16) : by >> 16;
                    Geometry.drawLine(g, ax, ay - w, bx, by - w);
                    Geometry.drawLine(g, ax, ay + w, bx, by + w);
                }
                // The center line is drawn last in color1 so it lies over the color2 copies.
                ColorSetter.setColor(g, color1);
                int ax = pairQuads[idx][0];
                ax = ax < 0 ? -(-ax >> 16) : ax >> 16;
                int ay = pairQuads[idx][1];
                ay = ay < 0 ? -(-ay >> 16) : ay >> 16;
                int bx = pairQuads[1 - idx][0];
                bx = bx < 0 ? -(-bx >> 16) : bx >> 16;
                int by = pairQuads[1 - idx][1];
                by = by < 0 ? -(-by >> 16) : by >> 16;
                Geometry.drawLine(g, ax, ay, bx, by);
            }
            // The current projection and depth are copied into the other slot before idx flips, so
            // the next point finds them as its predecessor.
            pairQuads[1 - idx][0] = pairQuads[idx][0];
            pairQuads[1 - idx][1] = pairQuads[idx][1];
            pairIndices[1 - idx] = pairIndices[idx];
            idx = 1 - idx;
            i++;
        }
    }

    private static void drawLineSegment(Graphics g, int[] p0, int[] p1, int color1, int color2) {
        // Uses only the x and y of p0 and p1 and sets z to 0 in the shared lineBuf scratch, which
        // needs two 3-element points.
        lineBuf[0][0] = p0[0];
        lineBuf[0][1] = p0[1];
        lineBuf[1][0] = p1[0];
        lineBuf[1][1] = p1[1];
        int[] iArr = lineBuf[0];
        lineBuf[1][2] = 0;
        iArr[2] = 0;
        drawPolyline(g, lineBuf, 0, 2, color1, color2);
    }

    private static void buildRotationTable() {
        int offsetX = Vectors.radius;
        // scale works out to 1 << 20, so point i sits at angle i << 20 plus 4194304: nine points
        // from 4194304 to 12582912, half of the 16777216 span.
        int scale = (int) (549755813888L / (8 << 16));
        int offsetY = -Vectors.offset;
        int i = 0;
        while (i <= 8) {
            int t = i < 0 ? -(-i << 16) : i << 16;
            int angle = (((t ^ scale) & 0x8000000) != 0 ? -(int) ((long) -t * scale >> 16)
                    : (int) ((long) t * scale >> 16)) + 4194304;
            int sc = FixedMath.sin(angle);
            int cs = FixedMath.sin(angle + 4194304);
            int sx = ((sc ^ offsetX) & 0x8000000) != 0 ? -(int) ((long) -sc * offsetX >> 16)
                    : (int) ((long) sc * offsetX >> 16);
            int sy = ((cs ^ offsetX) & 0x8000000) != 0 ? -(int) ((long) -cs * offsetX >> 16)
                    : (int) ((long) cs * offsetX >> 16);
            // Each entry lies on a circle of radius Vectors.radius, moved by minus Vectors.offset
            // in y, with z 0; gridLinesB needs at least nine rows.
            gridLinesB[i][0] = sx;
            gridLinesB[i][1] = sy + offsetY;
            gridLinesB[i][2] = 0;
            i++;
        }
    }

    public static void updateRotations(int dirty) {
        // Only balls with their bit set in Obstacles.activeMask are changed; ballSpawns, spins and
        // directions each need ballCount entries.
        for (int i = 0; i < Obstacles.ballCount; i++) {
            if ((Obstacles.activeMask & (1 << i)) != 0) {
                int[] vRot = Obstacles.spins[i];
                // Spin components from -15 to 15 count as zero and cause no rotation.
                if (vRot[0] <= -16 || vRot[0] >= 16) {
                    // rx is minus (spin * 4 * 3276) >> 16: spin 100 gives 1310400 >> 16 = 19, so
                    // rx is -19, which the wrap loop turns into 16777198.
                    int rx = vRot[0] << 2;
                    rx = -(((rx ^ 0xccc) & 0x8000000) != 0 ? -(int) ((long) -rx * 3276 >> 16)
                            : (int) ((long) rx * 3276 >> 16));
                    // wrap the angle into the full-turn range
                    for (; rx < 0; rx += 16777217) {
                    }
                    for (; rx > 16777216; rx -= 16777217) {
                    }
                    Geometry.rotate(ballSpawns[i], rx);
                }
                if (vRot[1] <= -16 || vRot[1] >= 16) {
                    // The second spin component is scaled by 16 instead of 4, so spin 100 gives
                    // 5241600 >> 16 = 79 and ry is -79 before wrapping.
                    int ry = vRot[1] << 4;
                    ry = -(((ry ^ 0xccc) & 0x8000000) != 0 ? -(int) ((long) -ry * 3276 >> 16)
                            : (int) ((long) ry * 3276 >> 16));
                    for (; ry < 0; ry += 16777217) {
                    }
                    for (; ry > 16777216; ry -= 16777217) {
                    }
                    // lightVecB and crossVector are shared scratch, overwritten for each ball.
                    VectorMath.copy(lightVecB, Obstacles.directions[i]);
                    // rotation axis is the cross product of the direction and the fixed axis
                    crossVector[0] = (((lightVecB[1] ^ axis[2]) & 0x8000000) != 0
                            ? -(int) ((long) -lightVecB[1] * axis[2] >> 16) : (int) ((long) lightVecB[1] * axis[2] >> 16))
                            - (((lightVecB[2] ^ axis[1]) & 0x8000000) != 0
                            ? -(int) ((long) -lightVecB[2] * axis[1] >> 16) : (int) ((long) lightVecB[2] * axis[1] >> 16));
                    crossVector[1] = (((lightVecB[2] ^ axis[0]) & 0x8000000) != 0
                            ? -(int) ((long) -lightVecB[2] * axis[0] >> 16) : (int) ((long) lightVecB[2] * axis[0] >> 16))
                            - (((lightVecB[0] ^ axis[2]) & 0x8000000) != 0
                            ? -(int) ((long) -lightVecB[0] * axis[2] >> 16) : (int) ((long) lightVecB[0] * axis[2] >> 16));
                    crossVector[2] = (((lightVecB[0] ^ axis[1]) & 0x8000000) != 0
                            ? -(int) ((long) -lightVecB[0] * axis[1] >> 16) : (int) ((long) lightVecB[0] * axis[1] >> 16))
                            - (((lightVecB[1] ^ axis[0]) & 0x8000000) != 0
                            ? -(int) ((long) -lightVecB[1] * axis[0] >> 16) : (int) ((long) lightVecB[1] * axis[0] >> 16));
                    // Runs after the rx rotation when both spins pass the threshold, so the two
                    // rotations apply in that order.
                    Geometry.rotateAround(ballSpawns[i], crossVector, ry);
                }
            }
        }
    }
}
