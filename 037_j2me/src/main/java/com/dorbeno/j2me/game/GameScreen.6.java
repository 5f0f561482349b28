/*
 * Paints the in-game overlay for a pool game. drawHud reads PoolGame.game.state and picks what to
 * draw: timers, centered message lines, a power meter, a four-cell bar, an aiming grid, pulsing
 * ball or pocket rings and slide-in arrows. Most motion comes from lerp, which maps a 16.16
 * progress value such as PoolGame.timeElapsed or elapsed ticks onto a pixel range. Static fields
 * carry layout between calls: drawHud sets areaHeight before drawHint reads it, and animTime keeps
 * a pulse phase across frames. Helpers that draw primitives first restore a full-size clip
 * whenever Surface.clipDirty is set.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.render.Rasterizer;
import com.dorbeno.j2me.lib.render.Screen;
import com.dorbeno.j2me.lib.render.Surface;
import com.dorbeno.j2me.lib.render.VectorUtil;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.ui.event.Listener;
import com.dorbeno.j2me.lib.ui.widget.Assets;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends PoolGame implements Listener {

    /**
     * Passed to drawHint and used to pick bright or dim yellow, so hints and arrows alternate with
     * its value; starts false.
     */
    private static boolean blinkOn = false;
    private static byte[][] byteTable;
    private static int[] angleCache;
    private static int[] accum3;
    /**
     * Pixel height of one of the 28 power meter segments; segment i from the bottom sits 27 - i
     * segments below powerBar.y.
     */
    private static int ballTableSize;
    /**
     * Frame of the vertical power meter; x is rewritten on every drawPowerBar call and width is
     * taken from the first button sprite frame.
     */
    private static VectorUtil powerBar;
    /**
     * Pixel height of one of the four cells drawn by drawLifeBar.
     */
    private static int cellHeight;
    /**
     * Frame of the four-cell bar drawn by drawLifeBar, positioned and sized the same way as
     * powerBar.
     */
    private static VectorUtil rectCue;
    /**
     * Edge length of the slide-in arrow triangles drawn in state 8.
     */
    private int ballSize = PoolGame.lookupFlag(10);
    /**
     * Line that slides down at the end of drawHud when not null; it is searched for string 211 to
     * decide whether side arrows are added.
     */
    private static String statusText;
    /**
     * Vertical position of statusText for the current frame, produced by lerp.
     */
    private static int phase;
    /**
     * Pulse timer shared by states 13 and 14; it is advanced by the frame delta and wrapped to 0
     * once past 65536, so one pulse lasts one 16.16 unit.
     */
    private static int animTime;
    /**
     * Baseline for hint and result text, recomputed at the start of each drawHud so that drawHint
     * reads this frame's value.
     */
    private static int areaHeight;
    /**
     * X of the left arrow's apex beside the count line in state 19.
     */
    private static int layoutPadding;
    /**
     * X of the right arrow's apex beside the count line in state 19.
     */
    private static int pocketCount;
    /**
     * Y of the count line in state 19; the left arrow is placed relative to it.
     */
    private static int markY;

    /**
     * Draws a 28-segment vertical meter inside the powerBar frame and lights segments from the
     * bottom up according to PoolGame.volumeLevel. The frame slides in from off the left edge as
     * PoolGame.timeElapsed goes from 0 to 65536.
     */
    private void drawPowerBar(Graphics g) {
        int i, power, powerRGB, color, tX;

        // x moves from -width to the x given by lookupFlag(4); the width used here is the value
        // stored before this call, because width is only refreshed on the next line.
        powerBar.x = (short) lerp(PoolGame.timeElapsed, -powerBar.width, PoolGame.lookupFlag(4));
        powerBar.width = PoolGame.buttonSprites[0].getWidth(0);

        drawFrame(g, powerBar);

        // Resets the clip to twice the screen width and height from the origin and clears the
        // flag, so later checks skip the reset until the flag is set again.
        if (Surface.clipDirty) {
            g.setClip(0, 0, Screen.width << 1, Screen.height << 1);
            Surface.clipDirty = false;
        }

        // The lit count is derived from volumeLevel through fixedDivide by 28, scaled back by 28,
        // biased by 64 (1/1024 in 16.16) and then truncated.
        power = fixedDivide(PoolGame.volumeLevel, 28);
        power = (power * 28) + 64;

        // Drops the 16 fraction bits and rounds toward zero for negative values, where a plain
        // shift would round down; for example -98304 (-1.5) becomes -1.
        power = (power < 0) ? -(-power >> 16) : power >> 16;

        // Clamps to 0..28, so a negative or oversized volume lights no segments or all of them.
        power =
                (power < 0) ? 0 : ((power > 28) ? 28 : power);

        for (i = 0; i < 28; ++i) {
            powerRGB = (i < 0) ? -(-i << 16) : i << 16;
            // i / 28 as a 16.16 fraction
            powerRGB = (int) (((long) powerRGB << 16) / 1769472L);
            // Lit segments blend between two color pairs by the fraction above. Dividing i << 32
            // by 1769472, which is 27 << 16, gives 65536 at i = 27, so the top segment gets the
            // full weight.
            if (i < power) {
                color = Rasterizer.blend(powerRGB, 0x594F5A, 0xC23DA8);
                tX = Rasterizer.blend(powerRGB, 0x30FE92, 0xFF2603);
            } else {
                tX = 0x3F3F3F;
                color = 0x1F1F1F;
            }

            Rasterizer.setColor(g, color);
            // Rows are counted from the top as 27 - i, so segment 0 sits lowest. The outline is
            // inset 3 pixels on each side, and the fill is inset one pixel further and starts one
            // pixel lower, which leaves the outline visible.
            g.drawRect(
                    powerBar.x + 3,
                    powerBar.y + (28 - i - 1) * ballTableSize,
                    powerBar.width - 6,
                    ballTableSize);

            Rasterizer.setColor(g, tX);
            g.fillRect(
                    powerBar.x + 4,
                    powerBar.y + (28 - i - 1) * ballTableSize + 1,
                    powerBar.width - 8,
                    ballTableSize - 1);
        }
    }

    // Draws a grid with rows of 1, 3, 5, 7, 5, 3, 1 cells and highlights the cell under the current offset
    private static void drawSelectionGrid(Graphics g) {
        int i, j, cursorX, cursorY, oX, oY, offset, row, rowX, iS, jS, c;

        // c is the cell size: the background width split into 7 columns to match the widest row.
        // oX and oY place the center cell's top-left corner in the middle of the background.
        c = PoolGame.backgroundSprite.getWidth(0) / (3 * 2 + 1);
        oX = ((PoolGame.backgroundSprite.getWidth(0) - c) >> 1);
        oY = ((PoolGame.backgroundSprite.getHeight(0) - c) >> 1);
        offset = 0;

        // Under these state and layer combinations the whole grid slides in horizontally from one
        // background width to the left as timeElapsed runs to 65536; in all other cases it stays
        // in place.
        if ((PoolGame.game.gameType == 8 && PoolGame.screenLayer == 1) ||
                (PoolGame.screenId != 3 && PoolGame.screenId != 4 && PoolGame.screenLayer == 2) ||
                (PoolGame.game.gameType == 2 && PoolGame.game.state == 3 && PoolGame.screenLayer == 1) ||
                (PoolGame.game.state == 4 && PoolGame.screenId != 3 && PoolGame.screenLayer == 2)) {
            offset = lerp(PoolGame.timeElapsed, -PoolGame.backgroundSprite.getWidth(0), 0);
        }
        PoolGame.backgroundSprite.draw(g, 0, offset, 0);

        if (Surface.clipDirty) {
            g.setClip(0, 0, Screen.width << 1, Screen.height << 1);
            Surface.clipDirty = false;
        }
        // The highlighted column comes from PoolGame.offsetX through fixedDivide by 3 and a shift
        // left by 2, and the 16.16 result is then truncated toward zero.
        iS =
                (fixedDivide(PoolGame.offsetX, 3) << 2);
        iS = (iS < 0) ? (-(-iS >> 16)) : (iS >> 16);

        // The row uses offsetY negated, so the vertical offset is sign-flipped before it is
        // compared with the row index i.
        jS =
                (-fixedDivide(PoolGame.offsetY, 3) << 2);
        jS = (jS < 0) ? (-(-jS >> 16)) : (jS >> 16);

        // Both values are clamped to -3..3, the extent of the grid.
        iS = ((iS < -3) ? -3 : ((iS > 3) ? 3 : iS));
        jS = ((jS < -3) ? -3 : ((jS > 3) ? 3 : jS));

        // i is the row offset from the center row, and row is that row's half-width in cells, so
        // row i holds 2 * row + 1 cells starting row cells left of center. For i = -1, row is 2
        // and the column offsets j - row run from -2 to 2.
        for (i = -3; i < 4; ++i) {
            row = 3 - ((i < 0) ? -i : i);
            rowX = oX - c * row;
            for (j = 0; j < (7 - (((i < 0) ? -i : i) << 1)); ++j) {
                cursorX = rowX + j * c + offset;
                cursorY = oY + i * c;

                // Only the matching cell is painted, green with a black outline. A clamped cursor
                // outside the diamond, such as iS = 3 with jS = 1 where the row spans -2..2,
                // highlights nothing.
                if (iS == (j - row) && jS == i) {
                    Rasterizer.setColor(g, 0x00FF00);
                    g.fillRect(cursorX, cursorY, c, c);
                    Rasterizer.setColor(g, 0);
                    g.drawRect(cursorX, cursorY, c, c);
                }
            }
        }
    }

    // 16.16 fixed-point interpolation from min to max, t clamped to [0, 65536]
    private static int lerp(int t, int min, int max) {
        // t outside 0..65536 is clamped, so callers can pass raw ticks or offsets without
        // overshooting the end points.
        t = (t < 0) ? 0 : ((t > 65536) ? 65536 : t);
        // The product is formed in long to avoid overflow. When bit 27 of the delta differs from
        // bit 27 of t, the delta is negated before the shift and the result negated back, which
        // truncates toward zero. Example: min -40, max 20 and t 32768 give delta 60, then 60 *
        // 32768 >> 16 = 30, so the result is -10.
        return min + ((((max - min) ^ t) & 0x08000000) != 0 ? (-(int) (((long) -(max - min) * t) >> 16)) : (int) (((long) (max - min) * t) >> 16));
    }

    /**
     * Draws a four-cell vertical bar in the rectCue frame, lighting PoolGame.scrollX + 1 cells
     * from the bottom, with an optional yellow outline around the frame.
     */
    private void drawLifeBar(Graphics g) {
        int i, color, colorCount;

        // Slides in the same way as the power meter, from -width to the x given by lookupFlag(4).
        rectCue.x = (short) lerp(PoolGame.timeElapsed, -rectCue.width, PoolGame.lookupFlag(4));
        rectCue.width = PoolGame.buttonSprites[0].getWidth(0);

        drawFrame(g, rectCue);

        // The yellow outline appears only while blinkOn and levelsUnlocked hold on layer 0 and
        // elapsed ticks are below 0x50000, which is 5.0 in 16.16. It extends one button sprite
        // height above and below the frame, plus the lookup margins.
        if (blinkOn && MainMenuScreen.levelsUnlocked &&
                PoolGame.screenLayer == 0 &&
                PoolGame.game.elapsedTicks < (0x50000)) {
            Rasterizer.setColor(g, 0xFFFF00);
            if (Surface.clipDirty) {
                g.setClip(0, 0, Screen.width << 1, Screen.height << 1);
                Surface.clipDirty = false;
            }
            g.drawRect(rectCue.x - PoolGame.lookupFlag(3),
                    rectCue.y - (int) PoolGame.buttonSprites[0].getHeight(0) - PoolGame.lookupValue(3),
                    rectCue.width + PoolGame.lookupFlag(6),
                    rectCue.height + ((int) PoolGame.buttonSprites[0].getHeight(0) << 1) + PoolGame.lookupValue(6));
        }

        // scrollX 0 lights one cell and 1 lights two; a value of 3 or more lights all four, and a
        // negative value lights none.
        colorCount = (PoolGame.scrollX + 1);

        if (Surface.clipDirty) {
            g.setClip(0, 0, Screen.width << 1, Screen.height << 1);
            Surface.clipDirty = false;
        }
        // Cell 0 is drawn lowest, at row 3 from the top. Each lit cell has its own color and unlit
        // cells are grey, all with a black outline.
        for (i = 0; i < 4; ++i) {
            color = 0;
            if (i < colorCount) {
                switch (i) {
                    case 0:
                        color = 0x03BCC1;
                        break;
                    case 1:
                        color = 0x24FFC9;
                        break;
                    case 2:
                        color = 0x22FF7C;
                        break;
                    case 3:
                        color = 0x24FF48;
                        break;
                }
            } else {
                color = 0x3F3F3F;
            }

            Rasterizer.setColor(g, 0);
            g.drawRect(rectCue.x + 3,
                    rectCue.y + (4 - i - 1) * cellHeight,
                    rectCue.width - 6,
                    cellHeight);

            Rasterizer.setColor(g, color);
            g.fillRect(rectCue.x + 4,
                    rectCue.y + (4 - i - 1) * cellHeight + 1,
                    rectCue.width - 8,
                    cellHeight - 1);
        }
    }

    /**
     * Formats a millisecond count as minutes and seconds and draws it with PoolGame.recordStore at
     * x equal to the background sprite width and y 0. Nothing is drawn once BallSet.roundOver is
     * set.
     */
    private static void drawTime(Graphics g, int elapsed) {
        int min;
        int sec;
        String str;

        if (BallSet.roundOver) {
            return;
        }

        // 125000 ms gives 2 minutes and 5 seconds. Minutes are not wrapped, so an hour shows as
        // 60.
        sec = (elapsed / 1000) % 60;
        min = (elapsed / 60000);
        str = Integer.toString(min) +
                ":" +
                Application.padNumber(sec, 2, '0');

        PoolGame.recordStore.draw(g,
                str,
                PoolGame.backgroundSprite.getWidth(0),
                0,
                PoolGame.renderer);
    }

    /**
     * Fills the triangle in the given color through Rasterizer.prepareTriangle, then traces its
     * three edges in black. The full clip is restored first if Surface.clipDirty is set.
     */
    private static void drawTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int color) {
        if (Surface.clipDirty) {
            g.setClip(0, 0, Screen.width << 1, Screen.height << 1);
            Surface.clipDirty = false;
        }
        Rasterizer.setColor(g, color);
        Rasterizer.prepareTriangle(g, x0, y0, x1, y1, x2, y2);
        Rasterizer.setColor(g, 0);
        g.drawLine(x0, y0, x1, y1);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x0, y0);
    }

    /**
     * Draws string 173 centered at areaHeight, so drawHud must set areaHeight first. Nothing is
     * drawn when blink is false or PoolGame.turnEnded is true, which makes the hint flash as
     * callers pass blinkOn.
     */
    private static void drawHint(Graphics g, boolean blink) {
        Font f;

        f = Assets.hintFont;
        if (!(PoolGame.turnEnded || !blink)) {
            drawCenteredText(g,
                    f,
                    "" +
                    Strings.get(173) +
                    "",
                    areaHeight);
        }
    }

    /**
     * Computes line heights and areaHeight, draws the timers, then draws one block chosen by
     * PoolGame.game.state, then the sliding status text, the item panel and the touch controls.
     * State 5 calls BallSet.tick, and states 15 and 21 can switch screens from inside the draw, so
     * these actions run once per call.
     */
    private void drawHud(Graphics g) {
        short backgroundHeight;
        short lifeBarFontH;
        int scoresRow;

        // backgroundHeight is the line height of recordStore. scoresRow starts at five
        // settingsStore lines, and only the state 19 layout keeps that starting value.
        backgroundHeight = PoolGame.recordStore.size();
        scoresRow = PoolGame.settingsStore.size() * 5;

        if (PoolGame.game.state == 20) {
            areaHeight = PoolGame.replayIndex - MainMenuScreen.barImage.getHeight(0) - backgroundHeight;
        } else {
            areaHeight =
                    PoolGame.replayIndex -
                    MainMenuScreen.barImage.getHeight(0) -
                    (backgroundHeight << 1);
        }
        // The round timer shows in states 2 to 4 while the game runs. The bonus timer, when
        // bonusIndex is not negative, shows in states 1 to 6 at the same spot, so it is drawn over
        // the round timer.
        if (PoolGame.game.isRunning()) {
            switch (PoolGame.game.state) {
                case 2:
                case 3:
                case 4:
                    drawTime(g, BallSet.timeMs);
                    break;
                default:
                    break;
            }
        }

        if (BallSet.bonusIndex >= 0) {
            switch (PoolGame.game.state) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    drawTime(g, BallSet.bonusIndex);
                    break;
                default:
                    break;
            }
        }

        switch (PoolGame.game.state) {
            case 0:
                // In gameMode 1 the two player names and string 239 form three lines around the
                // vertical middle, lifted by 26 pixels.
                if (MainMenuScreen.gameMode == 1) {
                    scoresRow = PoolGame.replayIndex / 2 - PoolGame.recordStore.size() / 2;
                    drawCenteredText(g,
                            Assets.buttonFont,
                            PoolGame.playerNames[0],
                            scoresRow - 26 - Assets.buttonFont.size());
                    drawCenteredText(g,
                            PoolGame.recordStore,
                            "" +
                            Strings.get(239) +
                            "",
                            scoresRow - 26);
                    drawCenteredText(g,
                            Assets.buttonFont,
                            PoolGame.playerNames[1],
                            scoresRow - 26 + PoolGame.recordStore.size());
                }
                if (!PoolGame.turnEnded) {
                    PoolGame.touchHandler.draw(g);
                }

                drawHint(g, blinkOn);
                break;
            case 1:
                // In mode 1 only the current player's name is shown, at half the area height;
                // otherwise string 170 is drawn above the player's name near the middle.
                if (BallSet.mode == 1) {
                    scoresRow = (areaHeight >> 1);
                    drawCenteredText(g,
                            PoolGame.settingsStore,
                            PoolGame.playerNames[BallSet.playerIndex],
                            scoresRow);
                } else {
                    scoresRow = PoolGame.replayIndex / 2 - backgroundHeight;
                    drawCenteredText(g,
                            PoolGame.recordStore,
                            "" +
                            Strings.get(170) +
                            "",
                            scoresRow);
                    drawCenteredText(g,
                            PoolGame.recordStore,
                            PoolGame.playerNames[BallSet.playerIndex],
                            scoresRow + backgroundHeight);
                }
                // At most one notice is shown, two lines above areaHeight: flagA takes priority
                // over flagB, which takes priority over flagC.
                scoresRow = areaHeight - (backgroundHeight << 1);
                if (BallSet.flagA) {
                    drawCenteredText(g,
                            PoolGame.settingsStore,
                            "" +
                            Strings.get(221) +
                            "",
                            scoresRow);
                } else if (BallSet.flagB) {
                    drawCenteredText(g,
                            PoolGame.settingsStore,
                            "" +
                            Strings.get(171) +
                            "",
                            scoresRow);
                } else if (BallSet.flagC) {
                    drawCenteredText(g,
                            PoolGame.settingsStore,
                            "" +
                            Strings.get(222) +
                            "",
                            scoresRow);
                }

                // Shown once timeLeft passes 8192 (0.125 in 16.16) or on layers 0 and 2: result
                // string 172 if the round is over, otherwise the hint, on layer 0 only.
                if (PoolGame.timeLeft > 8192 ||
                        PoolGame.screenLayer == 0 ||
                        PoolGame.screenLayer == 2) {
                    if (BallSet.roundOver) {
                        drawCenteredText(g,
                                PoolGame.recordStore,
                                "" +
                                Strings.get(172) +
                                "",
                                areaHeight);
                    } else {
                        if (PoolGame.screenLayer == 0) {
                            drawHint(g, blinkOn);
                        }
                    }
                }

                break;
            case 2:
                drawLifeBar(g);
                break;

            case 3:
                drawSelectionGrid(g);
                break;
            case 4:
                drawSelectionGrid(g);
                drawPowerBar(g);
                break;
            case 5:
                // BallSet.tick runs as part of drawing, before the message count is read.
                BallSet.tick();
                // Draws the current message line, with its value and string 168 on the line
                // beneath, centered vertically.
                if (BallSet.messageCount > 0) {
                    scoresRow =
                            PoolGame.replayIndex / 2 -
                            backgroundHeight / 2;
                    drawCenteredText(g,
                            PoolGame.recordStore,
                            BallSet.messages[BallSet.messageIndex],
                            scoresRow);
                    drawCenteredText(g,
                            PoolGame.recordStore,
                            "" +
                            BallSet.values[BallSet.messageIndex] +
                            " " +
                            Strings.get(168) +
                            "",
                            scoresRow + backgroundHeight);
                }
                break;
            case 6:
                // gameMode 3 skips the gauge and shows only the hint, on layer 0.
                if (MainMenuScreen.gameMode == 3) {
                    if (PoolGame.screenLayer == 0) {
                        drawHint(g, blinkOn);
                    }
                    break;
                }
                paintGauge(g);
                // With stage 0, the result string or hint appears only on layer 0 after 0x14000
                // ticks (1.25). The inner case 0 falls through to the hint unless the round is
                // over with waiting and busy both clear.
                if (BallSet.stage == 0) {
                    if (PoolGame.screenLayer == 0 &&
                            PoolGame.game.elapsedTicks > 0x14000) {
                        switch (BallSet.stage) {
                            case 0:
                                if (BallSet.roundOver &&
                                        !BallSet.waiting &&
                                        !BallSet.busy &&
                                        MainMenuScreen.gameMode != 3) {
                                    drawCenteredText(g,
                                            PoolGame.recordStore,
                                            "" +
                                            Strings.get(172) +
                                            "",
                                            areaHeight);
                                    break;
                                }
                            default:
                                drawHint(g, blinkOn);
                                break;
                        }
                    }

                } else {
                    drawHint(g, blinkOn);
                }
                break;
            case 8: {
                int color;
                int y;

                // Arrows alternate between bright and dim yellow with blinkOn.
                color = blinkOn ? 0xFFFF00 : 0xBFBF00;

                // shotCount 0 or 1 shows a down-pointing arrow centered on half of
                // PoolGame.shotType. It rises from y = replayIndex to ballSize above the top of
                // the bar image.
                if ((PoolGame.shotCount == 0) ||
                        (PoolGame.shotCount == 1)) {
                    y = lerp(PoolGame.timeElapsed,
                            PoolGame.replayIndex,
                            PoolGame.replayIndex - MainMenuScreen.barImage.getHeight(0) - ballSize);
                    drawTriangle(g,
                            PoolGame.shotType / 2 - ballSize / 2,
                            y,
                            PoolGame.shotType / 2 + ballSize / 2,
                            y,
                            PoolGame.shotType / 2,
                            y + ballSize,
                            color);
                }

                // shotCount 1 or 2 adds an up-pointing arrow that drops in from above y = 0, so
                // shotCount 1 shows all four arrows.
                if ((PoolGame.shotCount == 1) ||
                        (PoolGame.shotCount == 2)) {
                    y = lerp(PoolGame.timeElapsed, -ballSize, 0);
                    drawTriangle(g,
                            PoolGame.shotType / 2 - ballSize / 2,
                            y + ballSize,
                            PoolGame.shotType / 2 + ballSize / 2,
                            y + ballSize,
                            PoolGame.shotType / 2,
                            y,
                            color);
                }

                // The side arrows point outward at half of replayIndex. They slide in from beyond
                // x = 0 on the left and from shotType + ballSize on the right.
                if ((PoolGame.shotCount == 1) ||
                        (PoolGame.shotCount == 2)) {
                    int leftX = lerp(PoolGame.timeElapsed, -ballSize, 0);
                    int rightX = lerp(PoolGame.timeElapsed,
                            PoolGame.shotType + ballSize,
                            PoolGame.shotType);
                    drawTriangle(g,
                            leftX + ballSize,
                            PoolGame.replayIndex / 2 - ballSize / 2,
                            leftX + ballSize,
                            PoolGame.replayIndex / 2 + ballSize / 2,
                            leftX,
                            PoolGame.replayIndex / 2,

                            color);

                    drawTriangle(g,
                            rightX - ballSize,
                            PoolGame.replayIndex / 2 - ballSize / 2,
                            rightX - ballSize,
                            PoolGame.replayIndex / 2 + ballSize / 2,
                            rightX,
                            PoolGame.replayIndex / 2,

                            color);
                }
            }
            break;
            case 9:
                // Highlights the ball at index foulCount with an outer size of twice the radius;
                // state 10 uses 1.5 times the radius.
                drawHighlight(g,
                        BallSet.positions[PoolGame.foulCount][0],
                        BallSet.positions[PoolGame.foulCount][1],
                        FixedConstants.radius,
                        (int) (((long) FixedConstants.radius << 1)),
                        0xE3F4D8);
                break;
            case 10:
                drawHighlight(g,
                        BallSet.positions[PoolGame.foulCount][0],
                        BallSet.positions[PoolGame.foulCount][1],
                        FixedConstants.radius,
                        FixedConstants.radius * 3 / 2,
                        0xE3F4D8);
                break;
            case 11:
                paintGauge(g);
                if (PoolGame.game.elapsedTicks > 0x10000) {
                    drawHint(g, blinkOn);
                }
                break;

            case 12:
                if (PoolGame.game.elapsedTicks > 0x8000) {
                    if (!PoolGame.turnEnded) {
                        PoolGame.touchHandler.draw(g);
                    }
                    if (PoolGame.game.elapsedTicks > 0x10000) {
                        drawHint(g, blinkOn);
                    }
                }
                break;
            case 13: {
                // animTime wraps back to 0 once it passes 65536, so the pulse restarts every unit.
                animTime +=
                        Application.frameDelta;
                if (animTime > 0x10000) {
                    animTime = 0;
                }
                // Dividing animTime << 16 by 65536 leaves animTime itself as the 16.16 fraction.
                int offset =
                        (int) (((long) animTime << 16) /
                        65536);
                // The ring grows from one radius to two; at animTime 32768 it is radius * 1.5. The
                // sign handling is the same as in lerp.
                int highlightRadius =
                        FixedConstants.radius +
                        ((((FixedConstants.radius ^ offset) & 0x08000000) != 0)
                                ? (-(int) (((long) -FixedConstants.radius * offset) >> 16))
                                : (int) (((long) FixedConstants.radius * offset) >> 16));

                if (BallSet.selectedBall != -1) {
                    drawHighlight(g,
                            BallSet.positions[BallSet.selectedBall][0],
                            BallSet.positions[BallSet.selectedBall][1],
                            FixedConstants.radius,
                            highlightRadius,
                            0xE3F4D8);
                }
            }
            break;
            case 14: {
                animTime +=
                        Application.frameDelta;
                if (animTime > 0x10000) {
                    animTime = 0;
                }
                int offset =
                        (int) (((long) animTime << 16) / 65536);
                // Draws two rings around the target pocket: x grows from one radius to two and y
                // from zero to one radius. The phase comes from the same animTime used by state
                // 13.
                int x = FixedConstants.radius +
                        ((((FixedConstants.radius ^ offset) & 0x08000000) != 0)
                        ? (-(int) (((long) -FixedConstants.radius * offset) >> 16))
                        : (int) (((long) FixedConstants.radius * offset) >> 16));
                int y = ((FixedConstants.radius ^ offset) & 0x08000000) != 0
                        ? (-(int) (((long) -FixedConstants.radius * offset) >> 16))
                        : (int) (((long) FixedConstants.radius * offset) >> 16);

                if (BallSet.targetBall != -1) {
                    drawHighlight(g,
                            FixedConstants.pockets[BallSet.targetBall][0],
                            FixedConstants.pockets[BallSet.targetBall][1],
                            FixedConstants.radius,
                            x,
                            0xE3F4D8);
                    drawHighlight(g,
                            FixedConstants.pockets[BallSet.targetBall][0],
                            FixedConstants.pockets[BallSet.targetBall][1],
                            FixedConstants.radius,
                            y,
                            0xE3F4D8);
                }
            }
            break;
            case 15:
                paintGauge(g);
                // After 0x50000 ticks the text is cleared and the screen switches to
                // PoolGame.lastBall; the hint is still drawn in this frame.
                if (PoolGame.game.elapsedTicks > 0x50000) {
                    PoolGame.text = "";
                    PoolGame.setScreen(PoolGame.lastBall);
                }
                drawHint(g, blinkOn);
                break;
            case 17:
                paintGauge(g);
                break;
            case 18:
                paintGauge(g);
                break;
            case 19: {
                short textWidth;
                int arrowSize;
                int gap;

                drawCenteredText(g,
                        PoolGame.recordStore,
                        "" +
                        Strings.get(149) +
                        "",
                        scoresRow - 26 + backgroundHeight * 3);
                drawCenteredText(g,
                        PoolGame.recordStore,
                        "" +
                        Strings.get(150) +
                        "",
                        scoresRow - 26 + (backgroundHeight << 2));

                markY = scoresRow - 26 + backgroundHeight * 5;
                drawCenteredText(g,
                        PoolGame.recordStore,
                        "" + BallSet.ballCount,
                        markY);

                // The arrow x positions sit one digit width plus half an arrow to either side of
                // half of shotType, using the measured width of "4" as the digit width.
                textWidth = (PoolGame.recordStore.measure("4"));
                arrowSize = PoolGame.lookupFlag(8);
                layoutPadding =
                        PoolGame.shotType / 2 - textWidth - (arrowSize >> 1);
                pocketCount =
                        PoolGame.shotType / 2 + textWidth + (arrowSize >> 1);
                gap =
                        (backgroundHeight > arrowSize) ? ((backgroundHeight - arrowSize) >> 1) : ((arrowSize - backgroundHeight) >> 1);

                // The left arrow points up with its apex at markY + gap; the right arrow points
                // down with its base at the same height. Both are yellow.
                drawTriangle(g,
                        layoutPadding - (int) (arrowSize / 2),
                        markY + arrowSize + gap,
                        layoutPadding + (int) (arrowSize / 2),
                        markY + arrowSize + gap,
                        layoutPadding,
                        markY + arrowSize + gap - arrowSize,
                        0xFFFF00);

                drawTriangle(g,
                        pocketCount - (int) (arrowSize / 2),
                        scoresRow - 26 + backgroundHeight * 5 + gap,
                        pocketCount + (int) (arrowSize / 2),
                        scoresRow - 26 + backgroundHeight * 5 + gap,
                        pocketCount,
                        scoresRow - 26 + backgroundHeight * 5 + gap + arrowSize,
                        0xFFFF00);

                drawHint(g, blinkOn);
            }
            break;
            case 20: {
                int line = 1;
                lifeBarFontH = PoolGame.settingsStore.size();

                // Score lines start one line below an offset of two settingsStore lines plus one
                // recordStore line.
                int y = (PoolGame.settingsStore.size() << 1) + backgroundHeight;

                for (int i = 0; i < BallSet.ballCount; ++i) {
                    // Player i appears after i * 10922 ticks, so players appear about one sixth of
                    // a unit apart. With lastResult 4 only positive scores are listed, and line
                    // advances only for drawn entries, so the list has no gaps.
                    if (PoolGame.game.elapsedTicks > i * 10922) {
                        if (PoolGame.lastResult == 4) {
                            if (BallSet.scores[i] > 0) {
                                drawCenteredText(g,
                                        PoolGame.settingsStore,
                                        PoolGame.playerNames[i] + ": " + BallSet.scores[i],
                                        y +
                                        lifeBarFontH * line++);
                            }
                        } else {
                            drawCenteredText(g,
                                    PoolGame.settingsStore,
                                    PoolGame.playerNames[i] + ": " + BallSet.scores[i],
                                    y + lifeBarFontH * line++);
                        }
                    }
                }

                if (PoolGame.game.elapsedTicks > 0x18000) {
                    drawHint(g, blinkOn);
                }
            }
            break;
            case 21:
                paintGauge(g);
                // Same timed exit as state 15, but to screen 1 and without a hint.
                if (PoolGame.game.elapsedTicks > 0x50000) {
                    PoolGame.text = "";
                    PoolGame.setScreen(1);
                }
                break;
        }

        // statusText slides down from one line above y = 0. In states 2 to 4 it slides back up
        // once elapsed ticks pass 0x30000.
        if ((statusText != null) && !PoolGame.turnEnded) {
            backgroundHeight = PoolGame.recordStore.size();

            int Time = PoolGame.timeElapsed;
            if (PoolGame.game.state >= 2 &&
                    PoolGame.game.state <= 4) {
                // Time holds at 65536 until 0x30000 ticks, then falls by one per tick to 0 over
                // the next unit. Taking the smaller of Time and timeElapsed makes the line both
                // enter and leave.
                Time = (PoolGame.game.elapsedTicks > 0x30000) ? (0x10000 - (PoolGame.game.elapsedTicks - 0x30000)) : 0x10000;
                Time = (Time < 0) ? 0 : ((Time > 0x10000) ? 0x010000 : Time);
                Time = (Time < PoolGame.timeElapsed) ? Time : PoolGame.timeElapsed;
            }
            // When recordStore and settingsStore are the same object, the target y depends on the
            // state: 0 in state 11, half a line in state 20 and two lines otherwise. With distinct
            // stores it is two settingsStore lines. The +5 lets the end position be reached once
            // Time reaches 65531.
            if (PoolGame.recordStore == PoolGame.settingsStore) {
                switch (PoolGame.game.state) {
                    case 11:
                        phase = lerp(Time + 5, -backgroundHeight, 0);
                        break;
                    case 20:
                        phase = lerp(Time + 5, -backgroundHeight, backgroundHeight >> 1);
                        break;
                    default:
                        phase = lerp(Time + 5, -backgroundHeight, backgroundHeight << 1);
                        break;
                }
            } else {
                phase = lerp(Time + 5, -backgroundHeight, PoolGame.settingsStore.size() << 1);
            }
            drawCenteredText(g, PoolGame.recordStore, statusText, phase);

            // When the text contains string 211, arrow frames 2 and 3 are placed just outside the
            // width of that substring as centered on the screen, not around the whole line.
            if (statusText.indexOf("" +
                    Strings.get(211) +
                    "") != -1) {
                // arrows on both sides of the marked text
                short textWidth = PoolGame.recordStore.measure("" +
                        Strings.get(211) +
                        "");
                // arrowY centers frame 3 vertically on the text line.
                int arrowY = phase +
                        (PoolGame.recordStore.size() >> 1) -
                        ((int) Assets.arrowSprite.getHeight(3) >> 1);
                Assets.arrowSprite.draw(g, 2,
                (Screen.width >> 1) -
                (textWidth >> 1) -
                Assets.arrowSprite.getWidth(2) -
                1,
                arrowY);
                Assets.arrowSprite.draw(g, 3,
                (Screen.width >> 1) + (textWidth >> 1) + 1,
                arrowY);
            }
        }

        // The item panel is drawn in stages 0 and 2 unless lastResult is 3, 4 or 5.
        if (((BallSet.stage == 0) ||
                (BallSet.stage == 2)) &&
                (PoolGame.lastResult != 4) &&
                (PoolGame.lastResult != 5) &&
                (PoolGame.lastResult != 3)) {
            paintItemPanel(g);
        }

        // Touch controls overlay an active state on layer 0 while elapsed ticks are below 0x50000,
        // when levels are unlocked, a handler exists and the turn has not ended.
        if (MainMenuScreen.levelsUnlocked &&
                isStateActive() &&
                PoolGame.screenLayer == 0 &&
                PoolGame.game.elapsedTicks < (0x50000) &&
                (PoolGame.touchHandler != null) &&
                !PoolGame.turnEnded) {
            PoolGame.touchHandler.draw(g);
        }
    }

}
