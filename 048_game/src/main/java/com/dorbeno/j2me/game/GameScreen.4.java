/*
 * Draws the screen's overlay pieces and builds its message strings, working entirely through
 * static fields shared with the rest of the class. The drawing methods use fadeOffset to slide
 * elements in from the left. They read battle and BattleState to decide what to show. Before
 * drawing raw Graphics primitives they widen the clip whenever Sprite.clipDirty is raised. The
 * text builders store their result in lastMessage or infoText as well as returning it, so each
 * call replaces the previous text. reflectVelocity writes both of its array arguments from the
 * shared point arrays.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.GraphicsUtil;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScreenInfo;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gui.control.Button;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.LayoutScreen;
import com.dorbeno.j2me.lib.gui.layout.Panel;
import com.dorbeno.j2me.lib.gui.layout.Theme;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.sys.VectorMath;
import com.dorbeno.j2me.lib.util.Strings;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's main screen. These members draw the power bar, aim grid, player panel, timer and hint,
// build the outcome, status and score texts, and work out the direction of a ball after a hit.
public class GameScreen extends LayoutScreen implements ControlListener {
    /**
     * Match state read for state, subState, stateTimer and the current player; it must be set
     * before any draw or text method runs.
     */
    public static BattleState battle;
    public static boolean canReturnToMenu = false;
    public static boolean pendingAction = false;
    public static int[] scratchVector = new int[2];
    public static int stepSize = 1;
    public static int angle = 64;
    // Spin offsets shown on the aim grid and the value shown by the power bar.
    public static int cueX = 0;
    public static int cueY = 0;
    /**
     * Value read by drawPowerBar to decide how many of its 28 rows are lit.
     */
    public static int zoom = 32768;
    public static Image backBuffer;
    private static Sprite[] sprites = new Sprite[8];
    /**
     * Frame 1 is drawn when BattleState.spinHighlighted is set and frame 0 otherwise; its width is
     * split into seven grid cells.
     */
    private static Sprite ballSpinImage;
    /**
     * Marker for the selected aim-grid cell; when null, a filled square with an outline is drawn
     * instead.
     */
    private static Sprite background;
    /**
     * Frame 0 is drawn above a framed bar and frame 1 below it, with the sprite frame index chosen
     * by leftHeld and rightHeld; frame 0's width also sets the width of both bars.
     */
    private static Sprite[] barImages = new Sprite[2];
    // Frame drawn behind the turn timer.
    private static Sprite clockImage;
    public static Panel currentPanel2;
    public static Button cheatWinAllButton;
    public static Button centerButton;
    // Blink phase used by the timer warning and the player panel highlight.
    private static boolean blinkOn;
    /**
     * The player panel lights moveLimit + 1 of its four rows, so 0 lights one row and 3 or more
     * lights all four.
     */
    public static int moveLimit;
    public static int tickCounter;
    public static int activeUnit;
    public static int activeMask;
    public static int lastLevel;
    public static int screenWidth;
    public static int screenHeight;
    public static Rect menuFont;
    private static int bottomMargin;
    public static int mode;
    public static int phase;
    /**
     * Slide factor in 16.16 fixed point, passed to FixedMath.interpolate so that elements move
     * between an off-screen start and their resting position.
     */
    public static int fadeOffset;
    private static boolean flagDirty;
    private static int[] axisY;
    public static int cameraBaseY;
    public static int cameraOffset;
    /**
     * These select frame 1 of the top and bottom bar caps in drawFrame while set.
     */
    static boolean leftHeld;
    static boolean rightHeld;
    /**
     * Height of one of the power bar's 28 rows; the bar is 28 times this tall.
     */
    private static int barRowHeight;
    private static Rect barRect;
    /**
     * Height of one of the player panel's four rows.
     */
    private static int playerRowHeight;
    private static Rect playerRect;
    // Timer layout sizes and colours.
    static int timerDefaultWidth;
    static int timerBackColor;
    static int timerFillColor;
    static int timerAlertColor;
    static int timerFrameColor;
    static int timerMargin;
    /**
     * Set by selectHintKey; drawHint shows nothing while it is null.
     */
    private static String hintText;
    /**
     * Despite its name, used as the vertical position of the hint, since the arrow y in drawHint
     * is derived from it.
     */
    private static int hintX;
    private static String lastMessage;
    private static String infoText;
    /**
     * Indexed by battle.getCurrentPlayer() and BattleState.breakPlayer, so it needs an entry for
     * every player index those can return.
     */
    public static String[] playerNames;
    public static int[] headPoint;
    public static int[] anchorPoint;
    public static int[] leftPoint;
    /**
     * Value -1 turns off the reflection branch of reflectVelocity.
     */
    private static int focusIndex2;
    public static int[] cameraPos;

    /**
     * Computes the difference between leftPoint and anchorPoint, normalizes it into direction and
     * takes its dot product with cameraPos. When focusIndex2 is set and that product exceeds 16384
     * (0.25 in 16.16), GameConstants.reflect fills result from anchorPoint and direction.
     * Otherwise direction is replaced by the normalized difference between headPoint and ball 0's
     * position, and result becomes a copy of headPoint. Callers therefore receive two outputs: a
     * point in result and a direction in direction.
     */
    public static final void reflectVelocity(int[] result, int[] direction) {
        VectorMath.subtract(direction, leftPoint, anchorPoint);
        VectorMath.normalize(direction, direction);
        int facing = VectorMath.dot(direction, cameraPos);
        if (focusIndex2 != -1 && facing > 16384) {
            GameConstants.reflect(result, anchorPoint, direction);
        } else {
            VectorMath.subtract(direction, headPoint, BattleState.ballPositions[0]);
            VectorMath.normalize(direction, direction);
            // The point is copied element by element, so result never shares storage with
            // headPoint.
            result[0] = headPoint[0];
            result[1] = headPoint[1];
        }
    }

    /**
     * Paints the background shared by the power bar and the player panel: a black fill, two
     * vertical lines inset from each side, and the two cap sprites placed just outside the
     * rectangle's top and bottom edges.
     */
    private void drawFrame(Graphics graphics, Rect rect) {
        // A raised clipDirty flag means the current clip cannot be relied on, so it is widened to
        // twice the screen size and the flag is cleared; the same step comes before every block of
        // raw Graphics calls in this class.
        if (Sprite.clipDirty) {
            graphics.setClip(0, 0, ScreenInfo.width << 1, ScreenInfo.height << 1);
            Sprite.clipDirty = false;
        }

        GraphicsUtil.setColor(graphics, 0);
        graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
        GraphicsUtil.setColor(graphics, 17054);
        graphics.drawLine(rect.x + 1, rect.y, rect.x + 1, rect.y + rect.height);
        graphics.drawLine(rect.x + rect.width - 2, rect.y, rect.x + rect.width - 2, rect.y + rect.height);
        // The top cap is lifted by its own height so that it sits flush above rect.y rather than
        // overlapping the bar.
        barImages[0].draw(graphics, leftHeld ? 1 : 0, rect.x, rect.y - barImages[0].getHeight(0));
        barImages[1].draw(graphics, rightHeld ? 1 : 0, rect.x, rect.y + rect.height);
    }

    private void drawPowerBar(Graphics graphics) {
        // The bar slides horizontally from fully off-screen at the left to its resting x as
        // fadeOffset moves through the interpolation.
        barRect.x = (short)FixedMath.interpolate(fadeOffset, -barRect.width, scaleByDensity(4));
        barRect.width = barImages[0].getWidth(0);
        this.drawFrame(graphics, barRect);
        // drawFrame can leave the clip dirty again through its sprite draws, so the check is
        // repeated before the rows are drawn.
        if (Sprite.clipDirty) {
            graphics.setClip(0, 0, ScreenInfo.width << 1, ScreenInfo.height << 1);
            Sprite.clipDirty = false;
        }

        // The lit row count is the integer part of the 16.16 value level * 28 + 64. Negative
        // values are truncated toward zero and the result is clamped to 0..28, so the bar never
        // lights fewer than none or more than all rows.
        int level = fixedDivide(zoom, 28);
        int scaled = level * 28 + 64;
        int litRows = FixedMath.clamp(scaled < 0 ? -(-scaled >> 16) : scaled >> 16, 0, 28);

        for(int row = 0; row < 28; ++row) {
            // ratio runs from 0 at row 0 to 1.0 at row 27, because 1769472 is 27 << 16; lit rows
            // blend between the two colours by this ratio, so the shade changes with height.
            int ratio = FixedMath.divide(row < 0 ? -(-row << 16) : row << 16, 1769472);
            int outline = 2039583;
            int fill;
            if (row < litRows) {
                fill = GraphicsUtil.blendColor(ratio, 6162447, 16712212);
            } else {
                fill = 4144959;
            }

            GraphicsUtil.setColor(graphics, outline);
            // Row 0 is placed at the bottom, offset by 27 row heights, so the lit rows grow upward
            // from the base of the bar.
            graphics.drawRect(barRect.x + 2, barRect.y + (28 - row - 1) * barRowHeight, barRect.width - 5, barRowHeight);
            GraphicsUtil.setColor(graphics, fill);
            graphics.fillRect(barRect.x + 3, barRect.y + (28 - row - 1) * barRowHeight + 1, barRect.width - 6, barRowHeight - 1);
        }

    }

    /**
     * Draws the spin indicator: a diamond of 25 possible cells (1, 3, 5, 7, 5, 3, 1 per row) over
     * ballSpinImage, of which only the cell matching the current cueX and cueY is painted.
     */
    private void drawAimGrid(Graphics graphics) {
        int cell = ballSpinImage.getWidth(0) / 7;
        // The subtraction binds tighter than the shift, so this is (width - cell) / 2, the left
        // edge of a centred cell; for a width of 70 the cell is 10 and the origin is 30.
        int originX = ballSpinImage.getWidth(0) - cell >> 1;
        int originY = ballSpinImage.getHeight(0) - cell >> 1;
        int slide = 0;
        // In these state and phase combinations the indicator slides in from its own width off the
        // left edge; in all others it stays at x = 0.
        if (battle.subState == 8 && phase == 1 || mode != 3 && mode != 4 && phase == 2
                || battle.subState == 2 && battle.state == 3 && phase == 1
                || battle.state == 4 && mode != 3 && phase == 2) {
            slide = FixedMath.interpolate(fadeOffset, -ballSpinImage.getWidth(0), 0);
        }

        ballSpinImage.draw(graphics, BattleState.spinHighlighted ? 1 : 0, slide, 0);
        if (Sprite.clipDirty) {
            graphics.setClip(0, 0, ScreenInfo.width << 1, ScreenInfo.height << 1);
            Sprite.clipDirty = false;
        }

        int spinX = fixedDivide(cueX, 3) << 2;
        // The vertical value is negated so that a positive cueY moves the marker up the screen,
        // where y grows downward.
        int spinY = -fixedDivide(cueY, 3) << 2;
        // Integer parts are truncated toward zero and clamped to -3..3, giving a column and line
        // measured from the diamond's centre.
        int column = FixedMath.clamp(spinX < 0 ? -(-spinX >> 16) : spinX >> 16, -3, 3);
        int line = FixedMath.clamp(spinY < 0 ? -(-spinY >> 16) : spinY >> 16, -3, 3);

        for(int rowIndex = -3; rowIndex < 4; ++rowIndex) {
            for(int cellIndex = 0; cellIndex < 7 - FixedMath.abs(rowIndex) * 2; ++cellIndex) {
                // Each row is shifted left by (3 - |row|) cells, which keeps its shorter run of
                // cells centred over the middle column.
                int x = originX + cellIndex * cell - cell * (3 - FixedMath.abs(rowIndex)) + slide;
                int y = originY + rowIndex * cell;
                if (column == cellIndex - (3 - FixedMath.abs(rowIndex)) && line == rowIndex) {
                    if (background != null) {
                        background.draw(graphics, 0, x, y);
                    } else {
                        GraphicsUtil.setColor(graphics, 65280);
                        graphics.fillRect(x, y, cell, cell);
                        GraphicsUtil.setColor(graphics, 0);
                        graphics.drawRect(x, y, cell, cell);
                    }
                }
            }
        }

    }

    /**
     * Draws the four-row player panel, which slides in the same way as the power bar. It adds a
     * blinking outline when GameMenu.cupsAvailable is set, phase is 0 and battle.stateTimer is
     * below 327680 (5 << 16).
     */
    private void drawPlayerPanel(Graphics graphics) {
        int offset = fadeOffset;
        // On tick 0 the slide factor is scaled by the camera distance |cameraBaseY + cameraOffset|
        // divided by the panel height, as a 16.16 ratio, so the panel's entry follows the camera.
        if (tickCounter == 0) {
            offset = FixedMath.multiply((FixedMath.abs(cameraBaseY + cameraOffset) < 0 ? -(-FixedMath.abs(cameraBaseY + cameraOffset) << 16) : FixedMath.abs(cameraBaseY + cameraOffset) << 16) / playerRect.height, offset);
        }

        playerRect.width = barImages[0].getWidth(0);
        playerRect.x = (short)FixedMath.interpolate(offset, -playerRect.width, scaleByDensity(4));
        this.drawFrame(graphics, playerRect);
        if (blinkOn && GameMenu.cupsAvailable && phase == 0 && battle.stateTimer < 327680) {
            GraphicsUtil.setColor(graphics, 16776960);
            if (Sprite.clipDirty) {
                graphics.setClip(0, 0, ScreenInfo.width << 1, ScreenInfo.height << 1);
                Sprite.clipDirty = false;
            }

            // The outline is grown on every side to enclose the panel and both of its cap sprites.
            graphics.drawRect(playerRect.x - scaleByDensity(3), playerRect.y - barImages[0].getHeight(0) - scaleByMetric(3), playerRect.width + scaleByDensity(6), playerRect.height + (barImages[0].getHeight(0) << 1) + scaleByMetric(6));
        }

        int litRows = moveLimit + 1;
        if (Sprite.clipDirty) {
            graphics.setClip(0, 0, ScreenInfo.width << 1, ScreenInfo.height << 1);
            Sprite.clipDirty = false;
        }

        // Rows are stacked from the bottom as in the power bar; each lit row has its own fixed
        // colour, and unlit rows share the grey that the power bar also uses for unlit rows.
        for(int row = 0; row < 4; ++row) {
            int colour = 0;
            if (row < litRows) {
                switch(row) {
                    case 0:
                        colour = 244929;
                        break;
                    case 1:
                        colour = 2424777;
                        break;
                    case 2:
                        colour = 2293628;
                        break;
                    case 3:
                        colour = 2424648;
                }
            } else {
                colour = 4144959;
            }

            GraphicsUtil.setColor(graphics, 0);
            graphics.drawRect(playerRect.x + 2, playerRect.y + (4 - row - 1) * playerRowHeight, playerRect.width - 5, playerRowHeight);
            GraphicsUtil.setColor(graphics, colour);
            graphics.fillRect(playerRect.x + 3, playerRect.y + (4 - row - 1) * playerRowHeight + 1, playerRect.width - 6, playerRowHeight - 1);
        }

    }

    /**
     * Draws the timer centred at the bottom of the screen unless BattleState.timerHidden is set.
     * The time argument is in milliseconds, as the divisions by 1000 show.
     */
    private static void drawTimer(Graphics graphics, int time) {
        if (!BattleState.timerHidden) {
            int warnSeconds = 5;
            int total;
            int remaining;
            int seconds;
            String label;
            // In match type 2 the label shows minutes from BattleState.clockMillis and seconds
            // from time as mm:ss, no fill bar is drawn, and warnSeconds of -1 keeps the alert
            // colour off for any non-negative time.
            if (BattleState.matchType == 2) {
                total = 10;
                warnSeconds = -1;
                remaining = time + 999;
                seconds = remaining / 1000;
                int secondPart = time / 1000 % 60;
                int minutePart = BattleState.clockMillis / 60000;
                label = (new StringBuffer()).append(Application.pad(minutePart, 2, '0')).append(":").append(Application.pad(secondPart, 2, '0')).toString();
            } else {
                total = BattleState.getTurnTimeLimit();
                // Adding 999 before dividing rounds the remaining seconds up; for a limit of 30000
                // and time 12500, remaining is 18499 and the label reads 18.
                remaining = total - time + 999;
                seconds = remaining / 1000;
                label = Application.pad(seconds, 2, '0');
            }

            int frameWidth = clockImage != null ? (int)clockImage.getWidth(0) : timerDefaultWidth;
            short fontHeight = Theme.defaultFont.getHeight();
            short frameHeight = clockImage != null ? clockImage.getHeight(0) : fontHeight;
            int top = screenHeight - (bottomMargin + frameHeight);
            int left = (screenWidth - frameWidth) / 2;
            // The label area is at least timerMargin wide, and the fill bar starts after it.
            int labelWidth = FixedMath.max(Theme.defaultFont.stringWidth(label) + 4, timerMargin);
            if (BattleState.showTimerMessage) {
                GraphicsUtil.setColor(graphics, timerFrameColor);
                graphics.fillRect(left, top, frameWidth, frameHeight);
                // While showTimerMessage is set, a string from Strings replaces the clock and the
                // bar, centred on a plain filled frame.
                String message = (new StringBuffer()).append("").append(Strings.get(45)).append("").toString();
                short messageWidth = Theme.defaultFont.stringWidth(message);
                int textY = top + (frameHeight - fontHeight) / 2;
                Theme.defaultFont.drawString(graphics, message, (screenWidth - messageWidth) / 2, textY, menuFont);
            } else {
                if (clockImage != null) {
                    clockImage.draw(graphics, 0, left, top);
                } else {
                    GraphicsUtil.setColor(graphics, timerBackColor);
                    graphics.fillRect(left, top, frameWidth, frameHeight);
                }

                // The bar fills in proportion to time - 999 out of total. With a 100-pixel frame,
                // a 20-pixel label, a limit of 30000 and time 12500, it is 80 * 11501 / 30000 = 30
                // pixels wide.
                int barWidth = (frameWidth - labelWidth) * (total - remaining) / total;
                // During the last warnSeconds seconds the fill switches to the alert colour on
                // alternate blink phases.
                if (seconds <= warnSeconds && blinkOn) {
                    GraphicsUtil.setColor(graphics, timerAlertColor);
                } else {
                    GraphicsUtil.setColor(graphics, timerFillColor);
                }

                if (BattleState.matchType == 2) {
                    // Only the label position changes here, centring the mm:ss text because no bar
                    // is drawn beside it.
                    left = (screenWidth - Theme.defaultFont.stringWidth(label)) / 2;
                } else {
                    graphics.fillRect(left + labelWidth, top + 4, barWidth, frameHeight - 8);
                }

                int textY = top + (frameHeight - fontHeight) / 2;
                Theme.defaultFont.drawString(graphics, label, left + 1, textY, menuFont);
            }
        }

    }

    // Fills a triangle in the given colour and outlines it in black.
    public static final void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int colour) {
        // The triangle is drawn with raw Graphics calls, so the clip is widened first if a sprite
        // draw has left it dirty.
        if (Sprite.clipDirty) {
            graphics.setClip(0, 0, ScreenInfo.width << 1, ScreenInfo.height << 1);
            Sprite.clipDirty = false;
        }

        GraphicsUtil.setColor(graphics, colour);
        GraphicsUtil.fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
        GraphicsUtil.setColor(graphics, 0);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }

    /**
     * Picks the hint for the current battle state. A few states use literal placeholder strings
     * instead of Strings lookups. State 11 leaves the previous hint in place, and any state not
     * listed clears it.
     */
    private static void selectHintKey() {
        switch(battle.state) {
            case 2: {
                hintText = (new StringBuffer()).append("").append(Strings.get(90)).append("").toString();
                break;
            }
            case 3: {
                hintText = (new StringBuffer()).append("").append(Strings.get(96)).append("").toString();
                break;
            }
            case 4: {
                hintText = (new StringBuffer()).append("").append(Strings.get(94)).append("").toString();
                break;
            }
            case 8: {
                hintText = (new StringBuffer()).append("").append(Strings.get(98)).append("").toString();
                break;
            }
            case 9: {
                hintText = (new StringBuffer()).append("").append(Strings.get(95)).append("").toString();
                break;
            }
            case 10: {
                hintText = (new StringBuffer()).append("").append(Strings.get(92)).append("").toString();
                break;
            }
            case 11:
                break;
            case 13: {
                hintText = "$game.nominateball$";
                break;
            }
            case 14: {
                hintText = "$game.nominatepocket$";
                break;
            }
            case 16: {
                hintText = (new StringBuffer()).append("").append(Strings.get(97)).append("").toString();
                break;
            }
            case 19: {
                hintText = "$menu.game.select.killer$";
                break;
            }
            case 20: {
                hintText = "$game.killer.livesleft$";
                break;
            }
            default: {
                hintText = null;
            }
        }

    }

    /**
     * Draws the current hint centred horizontally, sliding it down from above the screen with
     * fadeOffset. When the hint contains the text of string 98, arrow frames 2 and 3 are drawn on
     * either side of that text.
     */
    private void drawHint(Graphics graphics) {
        if (hintText != null) {
            short fontHeight = Theme.hintFont.getHeight();
            int offset = fadeOffset;
            // In states 2 to 4 the hint slides back out once stateTimer passes 196608 (3 << 16).
            // The factor falls from 1.0 toward 0, with clamping to 0..1.0, and scales fadeOffset.
            if (battle.state >= 2 && battle.state <= 4) {
                int fade = (battle.stateTimer > 196608 ? 65536 - (battle.stateTimer - 196608) : 65536);
                fade = FixedMath.clamp(fade, 0, 65536);
                offset = FixedMath.multiply(fade, fadeOffset);
            }

            // When the hint and default fonts are the same, the resting height depends on the
            // state: state 11 rests at the top, state 16 at half a line and all others at two
            // lines; otherwise it rests two default-font lines down.
            if (Theme.hintFont == Theme.defaultFont) {
                switch(battle.state) {
                    case 11:
                        hintX = FixedMath.interpolate(offset + 5, -fontHeight, 0);
                        break;
                    case 16:
                        hintX = FixedMath.interpolate(offset + 5, -fontHeight, fontHeight >> 1);
                        break;
                    default:
                        hintX = FixedMath.interpolate(offset + 5, -fontHeight, fontHeight << 1);
                }
            } else {
                hintX = FixedMath.interpolate(offset + 5, -fontHeight, Theme.defaultFont.getHeight() << 1);
            }

            this.drawCenteredText(graphics, Theme.hintFont, hintText, hintX);
            if (hintText.indexOf((new StringBuffer()).append("").append(Strings.get(98)).append("").toString()) != -1) {
                String marked = (new StringBuffer()).append("").append(Strings.get(98)).append("").toString();
                short markedWidth = Theme.hintFont.stringWidth(marked);
                // The arrows are centred on the hint line's middle, using the height of frame 3
                // for both arrows.
                int arrowY = hintX + (Theme.hintFont.getHeight() >> 1) - (Theme.arrows.getHeight(3) >> 1);
                // The arrows are placed relative to the width of the marked string alone, centred
                // on the screen, not relative to the full hint text.
                Theme.arrows.draw(graphics, 2, (ScreenInfo.width >> 1) - (markedWidth >> 1) - Theme.arrows.getWidth(2) - 1, arrowY);
                Theme.arrows.draw(graphics, 3, (ScreenInfo.width >> 1) + (markedWidth >> 1) + 1, arrowY);
            }
        }

    }

    /**
     * Builds the shot outcome message: a heading line, a reason chosen by BattleState.outcomeCode,
     * a blank line and then either the points gained by the current player or, for match type 1,
     * string 30.
     */
    private static String buildOutcomeText() {
        lastMessage = (new StringBuffer()).append("").append(Strings.get(26)).append("").append("\n").toString();
        switch(BattleState.outcomeCode) {
            // Codes 1 and 9 replace the heading instead of appending to it; codes not listed keep
            // only the heading.
            case 1:
                lastMessage = (new StringBuffer()).append("").append(Strings.get(56)).append("").toString();
                break;
            case 2:
                lastMessage = (new StringBuffer()).append(lastMessage).append("").append(Strings.get(61)).append("").toString();
                break;
            case 3:
                lastMessage = (new StringBuffer()).append(lastMessage).append("").append(Strings.get(55)).append("").toString();
                break;
            case 4:
                lastMessage = (new StringBuffer()).append(lastMessage).append("").append(Strings.get(54)).append("").toString();
                break;
            case 8:
                lastMessage = (new StringBuffer()).append(lastMessage).append("$game.outcome.notnominated$").toString();
                break;
            case 9:
                lastMessage = (new StringBuffer()).append("").append(Strings.get(64)).append("").toString();
        }

        lastMessage = (new StringBuffer()).append(lastMessage).append("\n\n").toString();
        if (BattleState.matchType != 1) {
            // Gives a line such as a player name followed by " +4" when pointsAwarded is 4.
            lastMessage = (new StringBuffer()).append(lastMessage).append(playerNames[battle.getCurrentPlayer()]).append(" +").append(BattleState.pointsAwarded).toString();
        } else {
            lastMessage = (new StringBuffer()).append(lastMessage).append("").append(Strings.get(30)).append("").toString();
        }

        return lastMessage;
    }

    /**
     * Builds a shorter status message in the same way from string 27 and BattleState.outcomeCode,
     * without the trailing score line. Code 1 replaces the heading, and codes other than 1 to 4
     * return just the heading line.
     */
    private static String buildStatusText() {
        lastMessage = (new StringBuffer()).append("").append(Strings.get(27)).append("").append("\n").toString();
        switch(BattleState.outcomeCode) {
            case 1:
                lastMessage = (new StringBuffer()).append("").append(Strings.get(31)).append("").toString();
                break;
            case 2:
                lastMessage = (new StringBuffer()).append(lastMessage).append("").append(Strings.get(32)).append("").toString();
                break;
            case 3:
                lastMessage = (new StringBuffer()).append(lastMessage).append("").append(Strings.get(29)).append("").toString();
                break;
            case 4:
                lastMessage = (new StringBuffer()).append(lastMessage).append("").append(Strings.get(28)).append("").toString();
        }

        return lastMessage;
    }

    /**
     * Builds the break line for BattleState.resultCode: codes -8 and -5 give a fixed string, codes
     * -3 to 0 give the break player's name with either string 57 for a zero break or the break
     * score, and any other code returns an empty string.
     */
    private static String buildPlayerInfo() {
        infoText = "";
        switch(BattleState.resultCode) {
            case -8: {
                infoText = (new StringBuffer()).append("").append(Strings.get(58)).append("").toString();
                break;
            }
            case -5: {
                infoText = (new StringBuffer()).append(infoText).append("").append(Strings.get(53)).append("").toString();
                break;
            }
            case -3:
            case -2:
            case -1:
            case 0:
                if (BattleState.breakScore == 0) {
                    infoText = (new StringBuffer()).append(playerNames[BattleState.breakPlayer]).append(": ").append(Strings.get(57)).append("").toString();
                } else {
                    infoText = (new StringBuffer()).append(playerNames[BattleState.breakPlayer]).append(": ").append(BattleState.breakScore).toString();
                }
        }

        return infoText;
    }

    /**
     * Builds a rating plus break-score line for result codes -5 and -3 to 0, returning an empty
     * string for any other code.
     */
    private static String buildScoreText() {
        infoText = "";
        switch(BattleState.resultCode) {
            case -5:
            case -3:
            case -2:
            case -1:
            case 0:
                // The tiers are checked in ascending order, so each branch covers the range from
                // the previous bound: below 20, 20 to 39, 40 to 79, 80 to 99, 100 to 139, 140 to
                // 146, and 147 or more. A break of 45, for example, selects string 77.
                if (BattleState.breakScore < 20) {
                    infoText = (new StringBuffer()).append("").append(Strings.get(75)).append("").toString();
                } else if (BattleState.breakScore < 40) {
                    infoText = (new StringBuffer()).append("").append(Strings.get(76)).append("").toString();
                } else if (BattleState.breakScore < 80) {
                    infoText = (new StringBuffer()).append("").append(Strings.get(77)).append("").toString();
                } else if (BattleState.breakScore < 100) {
                    infoText = (new StringBuffer()).append("").append(Strings.get(71)).append("").toString();
                } else if (BattleState.breakScore >= 100 && BattleState.breakScore < 140) {
                    infoText = (new StringBuffer()).append("").append(Strings.get(72)).append("").toString();
                } else if (BattleState.breakScore < 147) {
                    infoText = (new StringBuffer()).append("").append(Strings.get(73)).append("").toString();
                } else {
                    infoText = (new StringBuffer()).append("").append(Strings.get(74)).append("").toString();
                }

                // The score line is appended after the rating, so the result always has two lines
                // in these cases.
                infoText = (new StringBuffer()).append(infoText).append("\n").append(Strings.get(52)).append(": ").append(BattleState.breakScore).toString();
        }

        return infoText;
    }
}
