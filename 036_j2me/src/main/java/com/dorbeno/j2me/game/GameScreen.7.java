package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageFont;
import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gui.control.Control;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.Fonts;
import com.dorbeno.j2me.lib.gui.layout.InputState;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends InputState implements ControlListener {

    public static ImageFont font;
    public static Control buttonBack = new Control(false);
    public static Control boldLabel = new Control(true);

    public static String[] playerNames = null;
    /**
     * indices[0] is the player's index into playerNames.
     */
    public static int[] indices = new int[4];

    public static int drawPhase;

    static int sm_maxTeams = 8;
    static int boxWidth = ScaledCanvas.toScreenX(100);
    static int boxHeight = bracketHeight / (sm_maxTeams + 2);
    static int boxHalfHeight = boxHeight / 2;
    static int cellGapX = (bracketWidth - boxWidth * columnCount) / columnCount;
    /**
     * These initializers read sm_maxTeams, bracketHeight and the fields above them, so the
     * declaration order must stay. For example, bracketHeight 200 gives boxHeight 200 / 10 = 20
     * and cellGapY (200 - 160) / 7 = 5.
     */
    static int cellGapY = (bracketHeight - boxHeight * sm_maxTeams) / (sm_maxTeams - 1);
    static int marginY = (ScaledCanvas.screenHeight - bracketHeight) / 2;
    static int halfGapX = cellGapX / 2;

    static int compY = 0;
    static int compW = 8;
    static int compH = marginY;
    static int animX = compW;
    static int animY = compH;
    static int finalX = compW;
    static int finalY = compH;

    /**
     * These hold indices into playerNames. A value of -1 in sm_KeyPlayers or finalIds is drawn as
     * "?".
     */
    static int[] firstRoundIds = new int[8];
    static int[] sm_KeyPlayers = new int[4];
    static int[] finalIds = new int[2];

    /**
     * -1 holds the box at the start, 0 to 2 are the three legs of the move, and 3 means done.
     */
    static int animPhase = -1;

    public static final void drawBracket(Graphics g) {
        int cy;
        // cy keeps the centre of the top box of the column as the start of the vertical connector.
        int center_y = cy = marginY + (boxHeight >> 1);
        String playerName = "" + playerNames[indices[0]];

        drawHeading(g, Fonts.titleFont, "Tournament Table", 0,
                ScaledCanvas.toScreenY(20) - Fonts.titleFont.getHeight());

        // The offset when drawing the first round of boxes: zero up to
        // drawPhase 2, then it grows so the bracket slides leftwards
        if (drawPhase < 2) {
            compY = 0;
        } else if (drawPhase == 2 && compY < boxWidth + cellGapX) {
            // Advances one pixel per call in phase 2 until the bracket has moved one full column
            // (boxWidth + cellGapX). The animation start x follows it.
            compY++;
            compW = ScaledCanvas.toScreenX(8) + (boxWidth + cellGapX) - compY;
        }

        int pathSet = ScaledCanvas.toScreenX(8) - compY;

        // First round
        for (int b4 = 0; b4 < sm_maxTeams; b4++) {
            drawLabelBox(g, "" + playerNames[firstRoundIds[b4]], (short) pathSet,
                    (short) marginY + (boxHeight + cellGapY) * b4, boxWidth, boxHeight, 0, 16777215);

            g.setColor(16777215);
            g.drawLine(pathSet + boxWidth, marginY + (boxHeight + cellGapY) * b4 + boxHalfHeight,
                    pathSet + boxWidth + halfGapX, marginY + (boxHeight + cellGapY) * b4 + boxHalfHeight);

            // In phase 0 the player's first-round slot is both the start and the target, so the
            // animated box does not move.
            if (drawPhase == 0 && firstRoundIds[b4] == indices[0]) {
                compW = pathSet;
                compH = marginY + (boxHeight + cellGapY) * b4;
                finalX = compW;
                finalY = compH;
            }

            // center_y stops at the centre of the last box, where the vertical connector ends.
            center_y += b4 == sm_maxTeams - 1 ? 0 : (boxHeight + cellGapY);
        }

        // Connecting the first round to the second round
        g.setColor(6710886);
        g.drawLine(pathSet + boxWidth + halfGapX, cy,
                pathSet + boxWidth + halfGapX, center_y);

        // Second round
        int level = 0;
        int c2X = pathSet + (boxWidth + cellGapX);
        // Centres the box on a pair of first-round boxes, since + binds tighter than >>. With
        // boxHeight 20 and cellGapY 5 this gives (45 >> 1) - 10 = 12 below marginY.
        int marY = marginY + ((boxHeight * 2 + cellGapY >> 1) - (boxHeight >> 1));
        center_y = cy = marY + (boxHeight >> 1);

        for (int f = 0; f < 4; f++) {
            String whatr = "?";

            if (sm_KeyPlayers[f] > -1) {
                whatr = "" + playerNames[sm_KeyPlayers[f]];
            }

            g.setColor(16777215);

            // Left connecting line
            g.drawLine(c2X, marY + (boxHeight + cellGapY) * 2 * f + boxHalfHeight,
                    c2X - halfGapX, marY + (boxHeight + cellGapY) * 2 * f + boxHalfHeight);

            // Right connecting line
            g.drawLine(c2X + boxWidth, marY + (boxHeight + cellGapY) * 2 * f + boxHalfHeight,
                    c2X + boxWidth + halfGapX, marY + (boxHeight + cellGapY) * 2 * f + boxHalfHeight);

            center_y += f == 3 ? 0 : (boxHeight + cellGapY) * 2;

            drawLabelBox(g, whatr, (short) c2X, (short) marY + (boxHeight + cellGapY) * 2 * f, boxWidth, boxHeight, 0, 16777215);

            // In phase 1 the target becomes the second-round box that holds the player.
            if (drawPhase == 1 && sm_KeyPlayers[level] == indices[0]) {
                finalX = compW;
                finalY = compH;
                finalX = c2X;
                finalY = marY + (boxHeight + cellGapY) * 2 * f;
            }
            level++;
        }

        g.setColor(6710886);
        g.drawLine(c2X + boxWidth + halfGapX, cy,
                c2X + boxWidth + halfGapX, center_y);

        // Final
        level = 0;
        c2X += boxWidth + cellGapX;
        // Centres the box on four first-round boxes and their three gaps.
        int c2Y = marginY + ((boxHeight * 4 + cellGapY * 3 >> 1) - (boxHeight >> 1));
        center_y = cy = c2Y + (boxHeight >> 1);

        for (int f = 0; f < 2; f++) {
            String whatr = "?";

            if (finalIds[f] > -1) {
                whatr = "" + playerNames[finalIds[f]];
            }

            g.setColor(16777215);

            // Left connecting line
            g.drawLine(c2X, c2Y + (boxHeight + cellGapY) * 4 * f + boxHalfHeight,
                    c2X - halfGapX, c2Y + (boxHeight + cellGapY) * 4 * f + boxHalfHeight);

            // Right connecting line
            g.drawLine(c2X + boxWidth, c2Y + (boxHeight + cellGapY) * 4 * f + boxHalfHeight,
                    c2X + boxWidth + halfGapX, c2Y + (boxHeight + cellGapY) * 4 * f + boxHalfHeight);

            center_y += f == 1 ? 0 : (boxHeight + cellGapY) * 4;

            drawLabelBox(g, whatr, (short) c2X, (short) c2Y + (boxHeight + cellGapY) * 4 * f, boxWidth, boxHeight, 0, 16777215);

            // In phase 2 the target becomes the final box that holds the player.
            if (drawPhase == 2 && level < 2 && finalIds[level] == indices[0]) {
                finalX = c2X;
                finalY = c2Y + (boxHeight + cellGapY) * 4 * f;
            }
            level++;
        }

        g.setColor(6710886);
        g.drawLine(c2X + boxWidth + halfGapX, cy,
                c2X + boxWidth + halfGapX, center_y);

        // Winner box
        int q = c2X + (boxWidth + cellGapX);
        int r = marginY + boxHeight + (boxHeight + cellGapY) * (sm_maxTeams / 2 - 1);

        for (int f = 0; f < 1; f++) {
            String whatr = "?";

            g.setColor(16777215);
            g.drawLine(q, r + (boxHeight + cellGapY) * f + boxHalfHeight,
                    q - halfGapX, r + (boxHeight + cellGapY) * f + boxHalfHeight);

            drawLabelBox(g, whatr, (short) q, (short) r + (boxHeight + cellGapY) * f, boxWidth, boxHeight, 0, 16777215);
        }

        drawAnimatedText(g, playerName, finalX, finalY, boxWidth, boxHeight);
    }

    // Moves the player's box from its start slot: half way right, then
    // vertically, then right again onto the target slot
    private static void drawAnimatedText(Graphics g, String msg, int targetX, int targetY, int width, int height) {
        // While animPhase is -1 the box is held at the start slot on every frame.
        if (animPhase == -1) {
            animX = compW;
            animY = compH;
        }

        if (animPhase == 0) {
            // The first leg stops half way, because - binds tighter than >>. For example, compW 10
            // and finalX 130 stop at 70.
            if (animX < compW + (finalX - compW >> 1)) {
                animX++;
            } else {
                animPhase++;
                // notifyStep runs once when each leg ends. Phase 3 stops the movement, but the box
                // is still drawn at the target.
                GameApp.notifyStep();
            }
        } else if (animPhase == 1) {
            // Moves one pixel per frame in either direction until the box is level with the
            // target.
            if (animY < finalY) {
                animY++;
            } else if (animY > finalY) {
                animY--;
            } else {
                animPhase++;
                GameApp.notifyStep();
            }
        } else if (animPhase == 2) {
            if (animX < finalX) {
                animX++;
            } else {
                animPhase = 3;
                GameApp.notifyStep();
            }
        }

        drawLabelBox(g, msg, (short) animX, (short) animY, width, height, 0x444444, 0xdddd00);
    }

    /**
     * Maps a first-round slot 0..7 to its second-round box (s / 2). Any other value gives -1.
     */
    private static int slotToPair(int s) {
        switch (s) {
            case 0:
            case 1:
                return 0;
            case 2:
            case 3:
                return 1;
            case 4:
            case 5:
                return 2;
            case 6:
            case 7:
                return 3;
            default:
                return -1;
        }
    }

    public static final void drawTitleText(Graphics g, int time, String text) {
        short s_text_width = Fonts.bodyFont.stringWidth(text);

        int t0 = FixedPoint.parse("0.0");
        int t1 = FixedPoint.parse("0.1");
        int rampIn = t1 - t0;
        int t2 = FixedPoint.parse("0.4");
        int t3 = FixedPoint.parse("0.5");
        int rampOut = t3 - t2;

        // time * 0.1 in 16.16 fixed point, keeping only the fraction
        int scaled = ((time ^ 0x1999) & 0x8000000) != 0 ? -(int) (-time * 6553L >> 16) : (int) (time * 6553L >> 16);
        // The fraction of time * 0.1 gives the place in a cycle that repeats about every 10.0 of
        // time in 16.16 (655360 raw). Negative time uses its magnitude.
        int angle = scaled < 0 ? -scaled & 0xffff : scaled & 0xffff;

        int yscale;
        if (angle <= t1) {
            // slide in to the middle
            int t = (int) (((long) (angle - t0) << 16) / rampIn);
            yscale = ((t ^ 0x8000) & 0x8000000) != 0 ? -(int) (-t * 32768L >> 16) : (int) (t * 32768L >> 16);
        } else if (angle < t2) {
            // hold in the middle
            yscale = 32768;
        } else {
            // slide out
            int t = (int) (((long) (angle - t2) << 16) / rampOut);
            // t reaches 1.0 at 0.5 of the cycle. Past that point yscale goes above 1.0, so the
            // text stays off the right edge for the rest of the cycle.
            yscale = (((t ^ 0x8000) & 0x8000000) != 0 ? -(int) (-t * 32768L >> 16) : (int) (t * 32768L >> 16)) + 32768;
        }

        // Scroll across the screen width plus the text width
        int widthMods = ScaledCanvas.screenWidth + s_text_width;
        int span = widthMods < 0 ? -(-widthMods << 16) : widthMods << 16;
        int product = ((yscale ^ span) & 0x8000000) != 0
                ? -(int) ((long) -yscale * span >> 16)
                : (int) ((long) yscale * span >> 16);
        // Converts back to whole pixels and subtracts the text width. At yscale 0 the text sits
        // just off the left edge. At 0.5 it is centred at (screenWidth - textWidth) / 2. At 1.0 it
        // is at screenWidth, just off the right edge.
        int cursorX = (product < 0 ? -(-product >> 16) : product >> 16) - s_text_width;

        int centerWY = ScaledCanvas.screenHeight / 2;

        // In state 8 the text runs three line heights above the bottom edge instead of through the
        // middle.
        if (GameApp.instance.state == 8) {
            Fonts.bodyFont.drawString(g, text, (short) cursorX,
                    (short) ScaledCanvas.screenHeight - Fonts.bodyFont.getHeight() * 3, font);
            return;
        }
        Fonts.bodyFont.drawString(g, text, (short) cursorX, (short) centerWY, font);
    }

    /**
     * Uses the same timing and scroll as drawTitleText, but over a filled box.
     */
    public static final void drawTextBox(Graphics g, int time, String text, int color) {
        short s_text_width = Fonts.bodyFont.stringWidth(text);

        int t0 = FixedPoint.parse("0.0");
        int t1 = FixedPoint.parse("0.1");
        int rampIn = t1 - t0;
        int t2 = FixedPoint.parse("0.4");
        int t3 = FixedPoint.parse("0.5");
        int rampOut = t3 - t2;

        // time * 0.1 in 16.16 fixed point, keeping only the fraction
        int scaled = ((time ^ 0x1999) & 0x8000000) != 0 ? -(int) (-time * 6553L >> 16) : (int) (time * 6553L >> 16);
        int angle = scaled < 0 ? -scaled & 0xffff : scaled & 0xffff;

        int yscale;
        if (angle <= t1) {
            // slide in to the middle
            int t = (int) (((long) (angle - t0) << 16) / rampIn);
            yscale = ((t ^ 0x8000) & 0x8000000) != 0 ? -(int) (-t * 32768L >> 16) : (int) (t * 32768L >> 16);
        } else if (angle < t2) {
            // hold in the middle
            yscale = 32768;
        } else {
            // slide out
            int t = (int) (((long) (angle - t2) << 16) / rampOut);
            yscale = (((t ^ 0x8000) & 0x8000000) != 0 ? -(int) (-t * 32768L >> 16) : (int) (t * 32768L >> 16)) + 32768;
        }

        // Scroll across the screen width plus the text width
        int widthMods = ScaledCanvas.screenWidth + s_text_width;
        int span = widthMods < 0 ? -(-widthMods << 16) : widthMods << 16;
        int product = ((yscale ^ span) & 0x8000000) != 0
                ? -(int) ((long) -yscale * span >> 16)
                : (int) ((long) yscale * span >> 16);
        int cursorX = (product < 0 ? -(-product >> 16) : product >> 16) - s_text_width;

        int atY = ScaledCanvas.screenHeight / 2;
        short ascent = Fonts.bodyFont.getHeight();
        g.setColor(color);
        // The backing box extends one pixel beyond the text on each side and is one font height
        // tall.
        g.fillRect(cursorX - 1, atY, s_text_width + 2, ascent);
        Fonts.bodyFont.drawString(g, text, (short) cursorX, (short) atY, font);
    }

}
