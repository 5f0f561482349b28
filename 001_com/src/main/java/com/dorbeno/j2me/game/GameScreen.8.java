package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Buffer;
import com.dorbeno.j2me.lib.gfx.Geometry;
import com.dorbeno.j2me.lib.gfx.GraphicsUtil;
import com.dorbeno.j2me.lib.gfx.Input;
import com.dorbeno.j2me.lib.gfx.Layer;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.core.BaseScreen;
import com.dorbeno.j2me.lib.ui.core.Dialog;
import com.dorbeno.j2me.lib.ui.core.Theme;
import com.dorbeno.j2me.lib.ui.widget.Renderable;
import com.dorbeno.j2me.lib.ui.widget.Widget;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseScreen
implements Renderable {

    public static GameState gameState;
    public static boolean inMenu = false;

    public static boolean aimingEnabled = false;
    public static int ballsPotted[] = new int[2];

    public static int frameScale = 1;

    public static int rotationDirection = 0;

    public static int x = 0;

    public static int rotationAngle = 32768;

    private static int lastTick = 0;

    private static Buffer[] sprites;

    /** The image of the cue ball on which the spin is chosen */
    private static Layer ballSpinImage;

    /** Marks the chosen spin cell, drawn as a square when missing */
    private static Layer crosshairSprite;

    /** Arrows drawn above and below a bar indicator */
    private static Layer[] arrowSprites = new Layer[2];

    /** Timer bar */
    private static Layer barSprite;

    private static BitmapFont menuFont;

    private static boolean clipDirty;
    private static Dialog dialog;
    public static boolean dialogOpen;
    private static Widget restartCommand;
    private static Widget mainMenuCommand;
    private static Widget cameraB;
    private static boolean isFinal;
    private static int levelIndex;
    private static int lineCount;
    private static int screenWidth;
    private static int screenHeight;
    public static Geometry cameraState;
    private static int footerHeight;
    private static int frameCount;
    public static int menuState;
    private static int fadeLevel;
    private static int currentOffset;
    private static int bobOffset;
    private static boolean leftHeld;
    private static boolean rightHeld;
    /**
     * The height of one segment in the power bar.
     */
    private static final int segmentHeight;

    private static final Geometry hudLeftRect;

    /**
     * The height of one segment in the level bar.
     */
    private static final int rowHeight;

    private static final Geometry aimRect;

    private static int defaultWidth;
    private static int fillColor;
    private static int barColor;
    private static int alertColor;
    private static int highlightColor;
    private static int minWidth;
    private static int baseY;
    public static String labels[];
    private static String subtitle;
    private static int[] labelWidths;
    private static String[] hints;

    /**
     * Draws the frame of a bar indicator with an arrow above and below it.
     * @param graphics The graphics buffer
     * @param indicator The indicator geometry
     */
    private static void drawPanel(Graphics graphics, Geometry indicator) {
        // Layer drawing can leave a narrower clip behind. Before plain rectangles are drawn, the
        // clip is reset to the full screen, which is twice the half-sizes.
        if(Layer.clipChanged) {
            graphics.setClip(0, 0, Input.halfWidth << 1, Input.halfHeight << 1);
            Layer.clipChanged = false;
        }

        GraphicsUtil.setColor(graphics, 0);
        graphics.fillRect(indicator.x, indicator.y,
            indicator.width, indicator.height);

        // Draw the side lines
        GraphicsUtil.setColor(graphics, 0x00429e);
        graphics.drawLine(indicator.x+1, indicator.y,
            indicator.x+1,
            indicator.y + indicator.height);

        graphics.drawLine(indicator.x+indicator.width - 2,
            indicator.y,
            indicator.x+indicator.width - 2,
            indicator.y + indicator.height);

        arrowSprites[0].draw(graphics, leftHeld? 1: 0,
            indicator.x,
            indicator.y - arrowSprites[0].getHeight(0));

        arrowSprites[1].draw(graphics, rightHeld? 1: 0,
            indicator.x, indicator.y + indicator.height);
    }

    /**
     * Draws the power bar.
     * @param graphics The double buffer for rendering
     */
    private void drawPowerBar(Graphics graphics) {
        // fadeLevel slides the bar from fully off the left edge to 4 scaled pixels in.
        hudLeftRect.x = (short) MathUtil.lerp(fadeLevel,
            -hudLeftRect.width,
            Input.scaleX(4));

        // This is the fixed size of the control
        hudLeftRect.width = arrowSprites[0].getWidth(0);
        
        drawPanel(graphics, hudLeftRect);

        if(Layer.clipChanged) {
            graphics.setClip(0, 0, Input.halfWidth << 1, Input.halfHeight << 1);
            Layer.clipChanged = false;
        }

        // Number of filled segments, rounded from 16.16 fixed point
        int filled = fixedDivide(rotationAngle, 28) * 28 + 64;
        // Shifting a negative value right by 16 would round toward minus infinity, so the sign is
        // stripped first and the result truncates toward zero. For example, 0x0E0040 gives 14
        // segments.
        filled = filled < 0? -(-filled >> 16): filled >> 16;
        // The count is clamped to the 28 segments the bar has, so values out of range never
        // overdraw it.
        filled = filled < 0? 0: filled > 28? 28: filled;

        for(int i = 0; i < 28; i++) {
            // Position of the segment as a 16.16 fraction of 27
            int fraction = (int) (((long) (i < 0? -(-i << 16): i << 16) << 16)
                / 1769472L);

            int color;

            if(i < filled) {
                // Blend the colour along the bar
                color = GraphicsUtil.blendColor(fraction, 0x5e080f, 0xff0214);
            } else {
                color = 0x3f3f3f;
            }

            GraphicsUtil.setColor(graphics, 0x1f1f1f);
            graphics.drawRect(hudLeftRect.x + 2,
                hudLeftRect.y +
                ((28 - i - 1) * segmentHeight),
                hudLeftRect.width - 5,
                segmentHeight);

            GraphicsUtil.setColor(graphics, color);
            graphics.fillRect(hudLeftRect.x + 3,
                hudLeftRect.y +
                ((28 - i - 1) * segmentHeight) + 1,
                hudLeftRect.width - 6,
                segmentHeight - 1);
        }
    }

    private static void drawAimGrid(Graphics g) {
        int cueBallSize = ballSpinImage.getWidth(0) / 7;
        int halfWidth = (ballSpinImage.getWidth(0) - cueBallSize) >> 1;
        int halfHeight = (ballSpinImage.getHeight(0) - cueBallSize) >> 1;
        int offsetX = 0;

        // In these states the spin image slides in with fadeLevel. In all others it stays at x =
        // 0.
        if((gameState.gameType == 8 &&
            menuState == 1)
            || (frameCount != 3 && frameCount != 4 &&
            menuState == 2) ||
            (gameState.gameType == 2 &&
            gameState.subType == 3 &&
            menuState == 1) ||
            (gameState.subType == 4 &&
            frameCount != 3 && menuState == 2)) {
            offsetX = MathUtil.lerp(fadeLevel,
                -ballSpinImage.getWidth(0), 0);
        }

        // Draw the background
        ballSpinImage.draw(g, GameState.flipped? 1: 0, offsetX, 0);

        if(Layer.clipChanged) {
            g.setClip(0, 0, Input.halfWidth << 1, Input.halfHeight << 1);
            Layer.clipChanged = false;
        }

        // Spin as a grid cell, rounded from 16.16 fixed point
        int spinCol = fixedDivide(rotationDirection, 3) << 2 < 0?
            -(-(fixedDivide(rotationDirection, 3) << 2) >> 16):
            fixedDivide(rotationDirection, 3) << 2 >> 16;
        // The sign is inverted, so a positive x selects a row with a smaller index.
        int spinRow = -fixedDivide(x, 3) << 2 < 0?
            -(-(-fixedDivide(x, 3) << 2) >> 16):
            -fixedDivide(x, 3) << 2 >> 16;

        // Spin outside the grid sticks to the outermost cell instead of marking nothing.
        spinCol = spinCol < -3? -3: spinCol > 3? 3: spinCol;
        spinRow = spinRow < -3? -3: spinRow > 3? 3: spinRow;

        for(int row = -3; row < 4; row++) {
            // A row holds 7 - 2|row| cells: one at rows -3 and 3 and seven at row 0. This makes a
            // diamond of 25 cells.
            for(int col = 0; col < (7 -((row < 0? -row: row) << 1)); col++) {

                // The row is shifted left by (3 - |row|) cells so every row is centred on the
                // middle column. The horizontal slide offset is then added.
                int cellX = halfWidth + (col * cueBallSize) -
                    (cueBallSize*
                    (3-(row < 0? -row: row)))
                    + offsetX;
                int cellY = halfHeight + row * cueBallSize;

                // Mark the cell of the current spin
                if((spinCol == (col-(3-(row < 0? -row: row)))) && (spinRow == row)) {

                    // Draw a crosshair image if one exists.
                    if(crosshairSprite != null) {
                        crosshairSprite.draw(g, 0, cellX, cellY);
                    } else {
                        // Without an image, draw a plain square
                        GraphicsUtil.setColor(g, 0x00ff00);
                        g.fillRect(cellX, cellY, cueBallSize, cueBallSize);
                        GraphicsUtil.setColor(g, 0);
                        g.drawRect(cellX, cellY, cueBallSize, cueBallSize);
                    }
                }
            }
        }
    }

    /**
     * Draws the level indicator.
     * @param g The graphics instance for double buffering
     */
    private void drawLevelBar(Graphics g) {
        int position = fadeLevel;
        if(lineCount == 0) {
            // The absolute offset becomes a 16.16 fraction of the bar height. For example, half
            // the height gives 32768.
            int offset = currentOffset + bobOffset < 0?
                -(currentOffset + bobOffset):
                currentOffset + bobOffset;
            int scaled = (offset < 0?
                -(-offset << 16):
                offset << 16) / aimRect.height;
            // When lineCount is 0, the bar is kept from sliding in further than that fraction
            // allows.
            position = scaled < position? scaled: position;
        }

        int end = arrowSprites[0].getWidth(0) + Input.scaleX(4);
        aimRect.x = (short) MathUtil.lerp(position, -Input.scaleX(4), end);

        System.out.println(" aimClipRect.x0 = " + aimRect.x);

        aimRect.width = arrowSprites[0].getWidth(0);
        drawPanel(g, aimRect);

        // 0x50000 is 5 << 16. The frame is drawn only in this final, locked, menu-0 state below
        // that time.
        if(isFinal && GameMenuScreen.levelsLocked &&
            menuState == 0 && gameState.timeLeft < 0x50000) {
            GraphicsUtil.setColor(g, 0xffff00);

            if(Layer.clipChanged) {
                g.setClip(0, 0, Input.halfWidth << 1, Input.halfHeight << 1);
                Layer.clipChanged = false;
            }

            // Highlight frame around the bar and its arrows
            g.drawRect(aimRect.x - Input.scaleX(3),
                aimRect.y -
                arrowSprites[0].getHeight(0) - Input.scaleY(3),
                aimRect.width + Input.scaleX(6),
                aimRect.height +
                (arrowSprites[0].getHeight(0) << 1)
                + Input.scaleY(6));
        }

        // Fill in the level indicators
        int levels = levelIndex + 1;

        if(Layer.clipChanged) {
            g.setClip(0, 0, Input.halfWidth << 1, Input.halfHeight << 1);
            Layer.clipChanged = false;
        }

        // Rows are drawn from the bottom up. The first levelIndex + 1 rows are coloured and the
        // rest are grey.
        for(int level = 0; level < 4; level++) {

            // Each element is a unique color
            int color = 0;
            if(level < levels) {
                switch(level) {
                    case 0:
                        color = 0x03bcc1;
                        break;
                    case 1:
                        color = 0x24ffc9;
                        break;
                    case 2:
                        color = 0x22ff7c;
                        break;
                    case 3:
                        color = 0x24ff48;
                        break;
                    default:
                        break;
                }
            } else {
                color = 0x3f3f3f;
            }

            GraphicsUtil.setColor(g, 0x00);
            g.drawRect(aimRect.x + 2,
                aimRect.y +
                ((4 - level - 1) * rowHeight),
                aimRect.width - 5, rowHeight);

            GraphicsUtil.setColor(g, color);
            g.fillRect(aimRect.x + 3,
                aimRect.y +
                ((4 - level - 1) * rowHeight) + 1,
                aimRect.width - 6, rowHeight - 1);
        }
    }

    /**
     * Draws the timer bar at the bottom of the screen, or a notice in
     * its place.
     */
    private static void drawTimer(Graphics g, int remaining) {
        // A hidden timer draws nothing, not even the notice.
        if(GameState.timerHidden) {
            return;
        }

        // The message string
        String message;
        int time;
        int adjusted;
        int seconds;
        int limit = 5;

        // This mode counts up and shows minutes and seconds
        if(GameState.gameMode == 2) {
            time = 10;
            // With a limit of -1, the alert colour is not chosen for a non-negative seconds value.
            limit = -1;

            // Adding 999 before dividing rounds milliseconds up to whole seconds. For example, 1
            // ms gives 1 and 1000 ms gives 1.
            adjusted = remaining + 999;
            seconds = adjusted / 1000;
            int secondsPart = (remaining / 1000) % 60;
            // Minutes come from the total elapsed time, while seconds come from remaining modulo
            // 60. The result is "mm:ss".
            int minutes = (GameState.elapsedMillis / 60000);
            message = new StringBuffer().
                append(Application.padNumber(minutes, 2, '0')).
                append(":").
                append(Application.padNumber(secondsPart, 2, '0')).toString();
        } else {
            time = GameState.getTotalTime();
            // The time left is rounded up to whole seconds.
            adjusted = time - remaining + 999;
            seconds = adjusted / 1000;

            message = Application.padNumber(seconds, 2, '0');
        }

        int barWidth = (barSprite != null?
            (int)barSprite.getWidth(0): defaultWidth);

        short fontHeight = Theme.textFont.getHeight();

        short barHeight = (barSprite != null?
            barSprite.getHeight(0): fontHeight);

        int barY = screenHeight - ((barHeight) + footerHeight);

        int centeredX = (screenWidth - barWidth) / 2;
        // The text area is the message width plus 4 pixels, but never narrower than minWidth. The
        // filled part starts after it.
        int blinkWidth = (Theme.textFont.stringWidth(message) + 4)
            > minWidth?
            (Theme.textFont.stringWidth(message) + 4): minWidth;

        // While the notice is shown, it replaces the bar and the count entirely.
        if(GameState.showMessage) {
            GraphicsUtil.setColor(g, highlightColor);
            g.fillRect(centeredX, barY, barWidth, barHeight);

            message = new StringBuffer().
                append("").
                append(Strings.get(176)).
                append("").toString();

            int mw = Theme.textFont.stringWidth(message);
            int my = barY + ((barHeight - fontHeight) / 2);

            Theme.textFont.drawString(g, message, (screenWidth - mw) / 2, my, cameraState);
            return;
        }

        if(barSprite != null) {
            barSprite.draw(g, 0, centeredX, barY);
        } else {
            // If no timer bar image is set, then paint rects
            GraphicsUtil.setColor(g, fillColor);
            g.fillRect(centeredX, barY, barWidth, barHeight);
        }

        // Length of the filled part of the bar
        int measure = (((barWidth - blinkWidth) * (time -
            adjusted)) / time);

        // Warning colour near the limit
        if(seconds <= limit && isFinal) {
            GraphicsUtil.setColor(g, alertColor);
        } else {
            GraphicsUtil.setColor(g, barColor);
        }

        // This mode draws no fill and centres the clock text instead.
        if(GameState.gameMode == 2) {
            centeredX = (screenWidth -
                Theme.textFont.stringWidth(message)) / 2;
        } else {
            g.fillRect(centeredX + blinkWidth,
                barY + 4, measure, barHeight - 8);
        }
        
        // The text is centred vertically within the bar's height.
        barY += (barHeight - fontHeight) / 2;

        Theme.textFont.drawString(g, message,
            centeredX + 1, barY, cameraState);
    }

    private static void drawTriangle(Graphics graphics, int p1z, int p1y,
        int p2z, int p2y, int p3z, int p3y, int rgb) {
        if(Layer.clipChanged) {
            graphics.setClip(0, 0, Input.halfWidth << 1, Input.halfHeight << 1);
            Layer.clipChanged = false;
        }

        GraphicsUtil.setColor(graphics, rgb);
        GraphicsUtil.fillTriangle(graphics, p1z, p1y, p2z, p2y, p3z, p3y);

        // Draw the outline.
        GraphicsUtil.setColor(graphics, 0);
        graphics.drawLine(p1z, p1y, p2z, p2y);
        graphics.drawLine(p2z, p2y, p3z, p3y);
        graphics.drawLine(p3z, p3y, p1z, p1y);
    }

    private static void drawMessage(Graphics g, boolean blink) {

        // Nothing is drawn while a dialog is open or when not asked to
        if(dialogOpen || !blink) {
            return;
        }

        String message;

        // In this mode the message goes to the bottom of the screen
        if(GameState.gameMode == 1 && gameState.subType == 0) {
            message = new StringBuffer().
                append("").
                append(Strings.get(169)).
                append("").toString();
            drawCenteredText(g, menuFont, message,
                Input.halfHeight -
                menuFont.getHeight());
        } else {
            message = new StringBuffer().
                append("").
                append(Strings.get(169)).
                append("").toString();
            drawCenteredText(g, menuFont, message, baseY);
        }
    }

    public static void updateLabels() {
        // Sub-mode 0 shows generic labels. Other sub-modes show player codes.
        if(GameState.subMode == 0) {

            if(GameState.gameMode != 1) {
                labels[0] = new StringBuffer().
                    append("").
                    append(Strings.get(202)).
                    append("").toString();
                
                labels[1] = new StringBuffer().
                    append("").
                    append(Strings.get(203)).
                    append("").toString();

                // Only the first playerCount widths are measured here.
                for(int i = 0; i < GameState.playerCount; i++) {
                    labelWidths[i] = Theme.labelFont.stringWidth(labels[i]);
                }

                return;
            }
            // Practice mode shows a single "BREAK" label with an empty second one.
            labels[0] = "BREAK";
            labels[1] = "";
        } else {
            // Player codes are indexed by the current player and opponent indices, so those
            // indices must lie within playerCodes.
            labels[0] = PlayerInfoScreen.playerCodes[GameState.playerIndex];

            if(GameMenuScreen.menuMode == 3) {
                String temp = new StringBuffer().
                    append("").
                    append(Strings.get(205)).
                    append("").toString();
                
                labels[1] = temp;
            } else {
                if(GameState.gameMode == 2) {
                    labels[1] = "$game.playername.fastestbreak$";
                } else if(GameState.gameMode == 1) {
                    labels[1] = "PRACTICE";
                } else {
                    if(GameMenuScreen.menuMode == 1) {
                        labels[1] = PlayerInfoScreen.playerCodes[GameState.opponentIndex];
                    } else {
                        labels[0] = new StringBuffer().
                            append("").
                            append(Strings.get(202)).
                            append("").toString();

                        labels[1] = PlayerInfoScreen.playerCodes[GameState.opponentIndex];
                    }
                }
            }
        }

        labelWidths[0] = Theme.labelFont.stringWidth(labels[0]);
        labelWidths[1] = Theme.labelFont.stringWidth(labels[1]);
    }

    /**
     * Shows the same label for both players, or only for the first one.
     */
    public static void setBreakLabels(boolean first) {
        String breaking = new StringBuffer().
                    append("").
                    append(Strings.get(205)).
                    append("").toString();


        labels[0] = breaking;
        labelWidths[0] = Theme.labelFont.stringWidth(labels[0]);

        // Only one label when the flag is set
        if(first) {
            labels[1] = "";
            labelWidths[1] = 0;
        } else {
            labels[1] = breaking;
            labelWidths[1] = Theme.labelFont.stringWidth(labels[0]);
        }
    }

    public static void updateTimeText() {
        // Only the first playerCount hint entries are refreshed, so hintValues needs at least that
        // many entries.
        for(int i = 0; i < GameState.playerCount; i++) {
            hints[i] = new StringBuffer().
                append("").
                append(GameState.hintValues[i]).
                toString();
        }

        if(GameState.gameMode == 0) {
            // Mode 0 shows both potted counts around the frame scale. For example, 3, 1 and 2 give
            // "3(1)2".
            subtitle = new StringBuffer().
                append("").
                append(ballsPotted[0]).
                append("(").
                append(frameScale).
                append(")").
                append(ballsPotted[1]).
                toString();
        } else {
            // Other modes show no subtitle.
            subtitle = "";
        }
    }
}
