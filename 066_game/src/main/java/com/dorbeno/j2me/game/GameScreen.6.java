/*
 * Draws a knockout tournament screen: eight stacked entrant boxes, four second-round slots, two
 * third-round slots and a final box. There are also helpers for a gradient box, a sliding text
 * line and a full-screen pulse of sprite frames. The static initializer computes the bracket
 * geometry once, and every draw call shares it through static fields. Each drawBracket call reads
 * bracketStage to record where the current player's box starts (gridSize, boardOffsetX) and where
 * it should go (minSlotY, maxOffsetAlt). animPhase then moves that box one pixel per call along a
 * right, vertical, right path, and GameApp.notifyStep is called at each phase change.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ColorUtil;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScreenUtil;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.ui.core.Font;
import com.dorbeno.j2me.lib.ui.core.Screen;
import com.dorbeno.j2me.lib.ui.event.Listener;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Screen
    implements Listener
{

    /**
     * Clock that drawMovingBar compares with its start time; the pulse shows only while animTime
     * is within 16384 ticks after that start.
     */
    private int animTime = 0;
    /**
     * While true, drawMovingBar draws nothing.
     */
    public boolean busy = false;
    private boolean animating = false;
    private static Rect font;
    /**
     * Indexed by the player numbers held in playerIndices and the slot arrays; playerIndices[0] is
     * the player whose box is highlighted and moved.
     */
    public static String playerNames[] = null;
    public static int playerIndices[] = new int[4];
    /**
     * 0 places the highlighted box on the player's first-round slot; 1 and 2 aim it at the second-
     * and third-round slots, and 2 also scrolls the bracket left.
     */
    public static int bracketStage;
    private static int columns = 8;
    /**
     * Width in pixels of each bracket box.
     */
    private static int cellSize = ScreenUtil.scaleX(100);
    private static int dartWidth;
    private static int dartHalf;
    private static int columnGap;
    private static int gapY;
    private static int offsetX;
    private static int connectorLength;
    /**
     * Leftward scroll of the whole bracket during stage 2, capped at one column pitch, cellSize +
     * columnGap.
     */
    private static int hoverIndex;
    private static int activeSlot;
    private static int lastScore;
    /**
     * gridSize and boardOffsetX hold the x and y where the highlighted box starts a move and rests
     * after it.
     */
    private static int gridSize;
    private static int boardOffsetX;
    private static int cursorX;
    private static int cursorY;
    /**
     * minSlotY and maxOffsetAlt hold the x and y the highlighted box is moving to.
     */
    private static int minSlotY;
    private static int maxOffsetAlt;
    /**
     * Player numbers per slot; in rounds two and three a negative entry is drawn as "?".
     */
    private static int round1Slots[];
    private static int round2Slots[];
    private static int pairCounters[];
    /**
     * -1 snaps the box to its start, 0 to 2 move it, and 3 or any other value leaves it still.
     */
    private static int animPhase;

    /**
     * Does nothing when busy or when animTime is outside the window after startTime; otherwise it
     * draws one frame of sprite over the whole screen area with drawTiled.
     */
    private void drawMovingBar(Graphics graphics, Sprite sprite, int startTime, int deltaX)
    {
        if (!busy)
        {
            int frameProgress;
            if (animTime > startTime)
            {
                if (animTime < startTime + 16384)
                {
                    // progress through the 16384-tick window, 16.16 fixed point; rises for the first half, falls for the second
                    frameProgress = (int)(((long)(animTime - startTime) << 16) / 16384L);
                    int mirroredProgress;
                    if (frameProgress < 32768)
                    {
                        int blend;
                        // Multiplies by 131072, which is 2.0, so the first half of the window
                        // ramps from 0 to 1.0.
                        blend = (((frameProgress ^ 131072) & 0x8000000) != 0 ? -(int)((long)(-frameProgress) * 131072L >> 16) : (int)((long)frameProgress * 131072L >> 16));
                        mirroredProgress = blend < 0 ? 0 : (blend > 65536 ? 65536 : blend);
                        // Scales the ramp by frameCount / 2 + 1 and truncates it to a frame
                        // number. With 8 frames at a quarter of the window the ramp is 0.5, and
                        // 0.5 * 5 = 2.5 gives frame 2. The peak gives frame 5, below the clamp of
                        // frameCount - 1.
                        int halfFrames = sprite.frameCount / 2 + 1;
                        int halfFixed = halfFrames < 0 ? -(-halfFrames << 16) : halfFrames << 16;
                        mirroredProgress = (((mirroredProgress ^ halfFixed) & 0x8000000) != 0 ? -(int)((long)(-mirroredProgress) * halfFixed >> 16) : (int)((long)mirroredProgress * halfFixed >> 16));
                        mirroredProgress = mirroredProgress < 0 ? -(-mirroredProgress >> 16) : mirroredProgress >> 16;
                        mirroredProgress = mirroredProgress < 0 ? 0 : (mirroredProgress > sprite.frameCount - 1 ? sprite.frameCount - 1 : mirroredProgress);
                        drawTiled(graphics, sprite, mirroredProgress, 0, 0, ScreenUtil.width, ScreenUtil.height);
                    }
                    else
                    {
                        int blend;
                        // Mirrors the first half: 1.0 minus twice the progress past the midpoint,
                        // so the frames step back down to 0.
                        blend = 65536 - (((frameProgress - 32768 ^ 131072) & 0x8000000) != 0 ? -(int)((long)(-frameProgress - 32768) * 131072L >> 16) : (int)((long)(frameProgress - 32768) * 131072L >> 16));
                        mirroredProgress = blend < 0 ? 0 : (blend > 65536 ? 65536 : blend);
                        int halfFrames = sprite.frameCount / 2 + 1;
                        int halfFixed = halfFrames < 0 ? -(-halfFrames << 16) : halfFrames << 16;
                        mirroredProgress = (((mirroredProgress ^ halfFixed) & 0x8000000) != 0 ? -(int)((long)(-mirroredProgress) * halfFixed >> 16) : (int)((long)mirroredProgress * halfFixed >> 16));
                        mirroredProgress = mirroredProgress < 0 ? -(-mirroredProgress >> 16) : mirroredProgress >> 16;
                        mirroredProgress = mirroredProgress < 0 ? 0 : (mirroredProgress > sprite.frameCount - 1 ? sprite.frameCount - 1 : mirroredProgress);
                        drawTiled(graphics, sprite, mirroredProgress, 0, 0, ScreenUtil.width, ScreenUtil.height);
                    }
                }
            }
        }
    }

    /**
     * Fills rect row by row, blending from 0x400000 to 0xae2020 by each row's share of the height,
     * then draws white lines at the top edge and just below the last row. rect.height must be
     * non-zero because it is divided into 1.0.
     */
    private static void drawGradientBox(Graphics graphics, Rect rect)
    {
        int blendStep;
        // Resets the clip to twice the screen size after sprite drawing has changed it, and clears
        // the flag so this happens once per change.
        if (Sprite.clipChanged)
        {
            graphics.setClip(0, 0, ScreenUtil.width << 1, ScreenUtil.height << 1);
            Sprite.clipChanged = false;
        }
        // 1 / height in 16.16 fixed point
        blendStep = (int)(4294967296L / (rect.height < 0 ? -(-rect.height << 16) : rect.height << 16));
        for (int y = 0; y < rect.height; y++)
        {
            int yFixed = y < 0 ? -(-y << 16) : y << 16;
            // Row y blends at y / height, so with height 4 row 2 blends at 0.5; the last row stops
            // one step short of the second colour.
            graphics.setColor(ColorUtil.blend(((yFixed ^ blendStep) & 0x8000000) != 0 ? -(int)((long)(-yFixed) * blendStep >> 16) : (int)((long)yFixed * blendStep >> 16), 0x400000, 0xae2020));
            graphics.fillRect(rect.x, rect.y + y, rect.width, 1);
        }

        graphics.setColor(0xffffff);
        graphics.drawLine(rect.x, rect.y, rect.x + rect.width, rect.y);
        graphics.drawLine(rect.x, rect.y + rect.height, rect.x + rect.width, rect.y + rect.height);
    }

    /**
     * Fills and outlines the box, then centres label using textFont's measured width and height.
     */
    private static void drawLabelBox(Graphics graphics, String label, int x, int y, int width, int height, int fillColor, int borderColor)
    {
        short textWidth = Font.textFont.stringWidth(label);
        short textHeight = Font.textFont.getHeight();
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, width, height);
        Font.textFont.drawString(graphics, label, (short)(x + width / 2) - textWidth / 2, (short)(y + height / 2) - textHeight / 2, font);
    }

    /**
     * Draws the title, the four bracket columns and, last, the highlighted box. Each call advances
     * the stage 2 scroll and the box's move by one pixel.
     */
    private static void drawBracket(Graphics graphics)
    {
        int x = offsetX;
        int y = 0;
        int connectorTopY;
        // x holds offsetX, the board's top edge, and serves as a y coordinate; the gray joining
        // line starts at the centre of the top box.
        int connectorBottomY = connectorTopY = x + (dartWidth >> 1);
        String label = new StringBuffer().append("").append(playerNames[playerIndices[0]]).toString();
        drawCenteredText(graphics, Font.titleFont, "Tournament Table", 0, ScreenUtil.scaleY(20) - Font.titleFont.getHeight());
        // In stage 2, hoverIndex grows by one per call and the box's start x is pulled left by the
        // same amount, so the box keeps to its column while the bracket scrolls.
        if (bracketStage < 2)
            hoverIndex = 0;
        else
        if (bracketStage == 2 && hoverIndex < cellSize + columnGap)
        {
            hoverIndex++;
            gridSize = ScreenUtil.scaleX(8) + (cellSize + columnGap) - hoverIndex;
        }
        int columnX = ScreenUtil.scaleX(8) - hoverIndex;
        // first round: every entrant
        for (int column = 0; column < columns; column++)
        {
            drawLabelBox(graphics, new StringBuffer().append("").append(playerNames[round1Slots[column]]).toString(), (short)columnX, (short)x + (dartWidth + gapY) * column, cellSize, dartWidth, 0, 0xffffff);
            graphics.setColor(0xffffff);
            graphics.drawLine(columnX + cellSize, x + (dartWidth + gapY) * column + dartHalf, columnX + cellSize + connectorLength, x + (dartWidth + gapY) * column + dartHalf);
            // In stage 0 the player's own entrant box is both start and target, so the box stays
            // put; y counts in step with column.
            if (bracketStage == 0 && round1Slots[y] == playerIndices[0])
            {
                gridSize = columnX;
                boardOffsetX = x + (dartWidth + gapY) * column;
                minSlotY = gridSize;
                maxOffsetAlt = boardOffsetX;
            }
            // connectorBottomY stops at the centre of the last box, so the gray line spans first
            // centre to last centre.
            if (column < columns - 1)
                connectorBottomY += dartWidth + gapY;
            y++;
        }

        int i = 0;
        graphics.setColor(0x666666);
        graphics.drawLine(columnX + cellSize + connectorLength, connectorTopY, columnX + cellSize + connectorLength, connectorBottomY);
        // second round: four slots, "?" until decided
        int limit = columnX + (cellSize + columnGap);
        // Each second-round slot is centred on the pair of entrant boxes before it, which spans 2
        // * dartWidth + gapY; the slots are two pitches apart.
        int y1 = offsetX + (((dartWidth << 1) + gapY >> 1) - (dartWidth >> 1));
        int secondTopY;
        int secondBottomY = secondTopY = y1 + (dartWidth >> 1);
        for (int slotIndex = 0; slotIndex < 4; slotIndex++)
        {
            String s3 = "?";
            if (round2Slots[slotIndex] >= 0)
            {
                s3 = new StringBuffer().append("").append(playerNames[round2Slots[slotIndex]]).toString();
            }
            graphics.setColor(0xffffff);
            graphics.drawLine(limit, y1 + (dartWidth + gapY << 1) * slotIndex + dartHalf, limit - connectorLength, y1 + (dartWidth + gapY << 1) * slotIndex + dartHalf);
            graphics.drawLine(limit + cellSize, y1 + (dartWidth + gapY << 1) * slotIndex + dartHalf, limit + cellSize + connectorLength, y1 + (dartWidth + gapY << 1) * slotIndex + dartHalf);
            if (slotIndex < 3)
                secondBottomY += dartWidth + gapY << 1;
            drawLabelBox(graphics, s3, (short)limit, (short)y1 + (dartWidth + gapY << 1) * slotIndex, cellSize, dartWidth, 0, 0xffffff);
            // In stage 1 the target becomes the player's second-round slot, while the start keeps
            // the position left by the previous move.
            if (bracketStage == 1 && round2Slots[i] == playerIndices[0])
            {
                minSlotY = gridSize;
                maxOffsetAlt = boardOffsetX;
                minSlotY = limit;
                maxOffsetAlt = y1 + (dartWidth + gapY << 1) * slotIndex;
            }
            i++;
        }

        graphics.setColor(0x666666);
        graphics.drawLine(limit + cellSize + connectorLength, secondTopY, limit + cellSize + connectorLength, secondBottomY);
        // third round: two slots
        int pairIndex = 0;
        int x1 = limit + (cellSize + columnGap);
        // Third-round slots are centred on groups of four entrant boxes, spanning 4 * dartWidth +
        // 3 * gapY, and are four pitches apart; only the first slot extends the gray line.
        int column = offsetX + (((dartWidth << 2) + gapY * 3 >> 1) - (dartWidth >> 1));
        int thirdTopY;
        int thirdBottomY = thirdTopY = column + (dartWidth >> 1);
        for (int slotIndex = 0; slotIndex < 2; slotIndex++)
        {
            String s = "?";
            if (pairCounters[slotIndex] >= 0)
            {
                s = new StringBuffer().append("").append(playerNames[pairCounters[slotIndex]]).toString();
            }
            graphics.setColor(0xffffff);
            graphics.drawLine(x1, column + (dartWidth + gapY << 2) * slotIndex + dartHalf, x1 - connectorLength, column + (dartWidth + gapY << 2) * slotIndex + dartHalf);
            graphics.drawLine(x1 + cellSize, column + (dartWidth + gapY << 2) * slotIndex + dartHalf, x1 + cellSize + connectorLength, column + (dartWidth + gapY << 2) * slotIndex + dartHalf);
            if (slotIndex <= 0)
                thirdBottomY += dartWidth + gapY << 2;
            drawLabelBox(graphics, s, (short)x1, (short)column + (dartWidth + gapY << 2) * slotIndex, cellSize, dartWidth, 0, 0xffffff);
            // In stage 2 the target becomes the player's third-round slot.
            if (bracketStage == 2 && pairIndex < 2 && pairCounters[pairIndex] == playerIndices[0])
            {
                minSlotY = x1;
                maxOffsetAlt = column + (dartWidth + gapY << 2) * slotIndex;
            }
            pairIndex++;
        }

        graphics.setColor(0x666666);
        graphics.drawLine(x1 + cellSize + connectorLength, thirdTopY, x1 + cellSize + connectorLength, thirdBottomY);
        // final: a single undecided slot
        int pairLeft = x1 + (cellSize + columnGap);
        // The final box sits dartWidth plus columns / 2 - 1 pitches below the board top, which is
        // three pitches for eight entrants; it has only an incoming connector.
        int pairCenterY = offsetX + dartWidth + (dartWidth + gapY) * (columns / 2 - 1);
        for (y = 0; y <= 0; y++)
        {
            String s6 = "?";
            graphics.setColor(0xffffff);
            graphics.drawLine(pairLeft, pairCenterY + (dartWidth + gapY) * y + dartHalf, pairLeft - connectorLength, pairCenterY + (dartWidth + gapY) * y + dartHalf);
            drawLabelBox(graphics, s6, (short)pairLeft, (short)pairCenterY + (dartWidth + gapY) * y, cellSize, dartWidth, 0, 0xffffff);
        }

        int width = cellSize;
        int height = dartWidth;
        int boxX = width;
        String s1 = label;
        Graphics g = graphics;
        // the player's box moves right halfway, then vertically, then the rest of the way to its next slot
        if (animPhase == -1)
        {
            cursorX = gridSize;
            cursorY = boardOffsetX;
        }
        if (animPhase == 0)
        {
            // Phase 0 moves right to halfway between start and target: from x 8 to a target of
            // 130, the turn comes at 8 + 61 = 69. Movement is only rightward, so a target left of
            // the start ends phases 0 and 2 without moving x.
            if (cursorX < gridSize + (minSlotY - gridSize >> 1))
                cursorX++;
            else
            {
                animPhase++;
                GameApp.notifyStep();
            }
        } else
        if (animPhase == 1)
        {
            // Phase 1 steps one pixel toward the target y in whichever direction it lies.
            if (cursorY < maxOffsetAlt)
                cursorY++;
            else
            if (cursorY > maxOffsetAlt)
            {
                cursorY--;
            } else
            {
                animPhase++;
                GameApp.notifyStep();
            }
        } else
        if (animPhase == 2)
            if (cursorX < minSlotY)
            {
                cursorX++;
            } else
            {
                // On arrival the reached point becomes the new start, activeSlot takes lastScore,
                // and phase 3 stops further movement.
                gridSize = cursorX;
                boardOffsetX = cursorY;
                activeSlot = lastScore;
                animPhase = 3;
                GameApp.notifyStep();
            }
        // Drawn last, in gray with a yellow border, so it covers the bracket box beneath it.
        drawLabelBox(g, s1, (short)cursorX, (short)cursorY, boxX, height, 0x444444, 0xdddd00);
    }

    /**
     * Slides text across mid-screen by the fractional part of value * 0.1: in from the left, then
     * a centred hold, then out to the right, and off-screen for the rest of the cycle, which
     * repeats about every 10 units of value.
     */
    private static void drawFittedText(Graphics graphics, int value, String text)
    {
        short w = Font.textFont.stringWidth(text);
        // The breakpoints 0.1, 0.4 and 0.5 end the slide in, the hold and the slide out; the two
        // ramp lengths are their differences.
        int h = FixedPoint.parse("0.0");
        int h1;
        int rampInLength = (h1 = FixedPoint.parse("0.1")) - h;
        int h2 = FixedPoint.parse("0.4");
        int h3;
        int rampOutLength = (h3 = FixedPoint.parse("0.5")) - h2;
        // fractional part of |value * 0.1|: slide in, hold in the middle, slide out
        int scaledValue = ((value ^ 0x1999) & 0x8000000) != 0 ? -(int)((long)(-value) * 6553L >> 16) : (int)((long)value * 6553L >> 16);
        // Keeps only the low 16 bits of the magnitude, a phase in [0, 1).
        int phase = (scaledValue < 0 ? -scaledValue : scaledValue) & 0xffff;
        int fraction;
        if (phase <= h1)
        {
            // Ramps from 0 to 0.5 (0x8000) over the first tenth of the cycle.
            int blendY = (int)(((long)(phase - h) << 16) / rampInLength);
            fraction = ((blendY ^ 0x8000) & 0x8000000) != 0 ? -(int)((long)(-blendY) << 15 >> 16) : (int)((long)blendY << 15 >> 16);
        } else
        if (phase < h2)
        {
            fraction = 32768;
        } else
        {
            // Continues from 0.5 at the same rate and reaches 1.0 at phase 0.5; later phases pass
            // 1.0 and keep the text beyond the right edge.
            int blendY = (int)(((long)(phase - h2) << 16) / rampOutLength);
            fraction = (((blendY ^ 0x8000) & 0x8000000) != 0 ? -(int)((long)(-blendY) << 15 >> 16) : (int)((long)blendY << 15 >> 16)) + 32768;
        }
        // x = fraction * (screen width + text width) - text width. With a 240-pixel screen and
        // 60-pixel text, 0.5 gives 150 - 60 = 90, which centres the text.
        int span = ScreenUtil.width + w;
        int spanFixed = span < 0 ? -(-span << 16) : span << 16;
        int offset = ((fraction ^ spanFixed) & 0x8000000) != 0 ? -(int)((long)(-fraction) * spanFixed >> 16) : (int)((long)fraction * spanFixed >> 16);
        int p1 = (offset < 0 ? -(-offset >> 16) : offset >> 16) - w;
        int p2 = ScreenUtil.height / 2;
        Font.textFont.drawString(graphics, text, (short)p1, (short)p2, font);
    }

    /**
     * Computes the geometry from boardWidth, boardHeight and roundCount, and puts the box's start,
     * target and cursor at x 8 on the board's top edge.
     */
    static 
    {
        // Splits the board height into columns + 2 box heights, leaving two for the seven gaps: a
        // height of 300 gives dartWidth 30 and gapY (300 - 240) / 7 = 8.
        dartWidth = boardHeight / (columns + 2);
        dartHalf = dartWidth / 2;
        // Each round column gets an equal share of the width left after its boxes; connectors take
        // half of that share, so the lines from neighbouring columns meet.
        columnGap = (boardWidth - cellSize * roundCount) / roundCount;
        gapY = (boardHeight - dartWidth * columns) / (columns - 1);
        // Centres the board vertically.
        offsetX = (ScreenUtil.height - boardHeight) / 2;
        connectorLength = columnGap / 2;
        hoverIndex = 0;
        // playerIndices is allocated and zero-filled by this point because its initializer comes
        // earlier in the text.
        activeSlot = playerIndices[0];
        lastScore = activeSlot;
        gridSize = 8;
        boardOffsetX = offsetX;
        cursorX = gridSize;
        cursorY = boardOffsetX;
        minSlotY = gridSize;
        maxOffsetAlt = boardOffsetX;
        // The slot arrays start zero-filled, which the drawing shows as player 0 rather than "?".
        round1Slots = new int[8];
        round2Slots = new int[4];
        pairCounters = new int[2];
        animPhase = -1;
    }
}
