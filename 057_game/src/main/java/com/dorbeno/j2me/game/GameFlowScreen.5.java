/*
 * Paints the pool game's heads-up overlays for the current match phase. paintState is the entry
 * point: it fixes the shared layout values first (menuRight, captionY, the arrow positions), then
 * switches on state.phase to draw timers, prompts, the speed and power meters, the spin grid, edge
 * arrows and hole rings, and then the sliding caption and info panel. The slide-in and slide-out
 * motion comes from lerp driven by the 16.16 transition value, where 65536 means fully shown.
 * Every helper that draws primitives first restores the full clip if ClipState.clipDirty is set,
 * so sprite drawing that narrowed the clip does not cut off later shapes.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

import unnamed.ClipState;
import unnamed.GraphicsUtil;
import unnamed.Listener;
import unnamed.Rect;
import unnamed.ScreenInfo;
import unnamed.TextFont;
import unnamed.TextRenderer;
import unnamed.TextTable;

public final class GameFlowScreen extends PoolGame implements Listener {

    private static final int[][]    candidateSlots;
    private static String[]         cameraPaths;
    private static byte[][]         tileData;
    private static String[]         labels;
    private static String[]         cushionPaths;
    private static boolean          paused = false;
    /**
     * Pick frame 1 instead of frame 0 of the top and bottom caps drawn by drawBox.
     */
    private static boolean          fireHeld;
    private static boolean          pauseHeld;

    /**
     * Passed to drawHint by every caller, so the hint text shows only on frames where this is
     * true; it also switches the arrow colour in phase 8.
     */
    private static boolean          blinkOn = false;
    private static int              ballSize;
    /**
     * Shared by phases 13 and 14; wraps to 0 once it passes 65536, so the ring animation repeats.
     */
    private static int              sweepTimer;
    private static String           caption;
    private static int              captionY;
    /**
     * Y of the bottom prompt line, recomputed at the start of each paintState; drawHint reads it,
     * so drawHint is only placed correctly after paintState has set it.
     */
    private static int              menuRight;
    private static int              leftX;
    /**
     * arrowY, leftX and rightX keep the player-count selector's layout from phase 19 after
     * painting.
     */
    private static int              arrowY;
    private static int              rightX;
    /**
     * Height of one of the four speed-meter segments; rowHeight is the height of one of the 28
     * power-meter rows.
     */
    private static final int        columnHeight;
    private static final Rect       speedButton;
    private static final int        rowHeight;
    private static final Rect       powerButton;

    /**
     * Draws a meter frame: a black body, two grey inner rails one pixel in from each side,
     * frameViews[0] as a cap directly above and frameViews[1] as a cap directly below.
     */
    private static void drawBox(Graphics g, Rect r)
    {
        // restore the full-screen clip when another painter left it narrowed
        if (ClipState.clipDirty)
        {
            // The clip is twice the screen size in each axis, so it limits nothing on screen.
            g.setClip(0, 0, ScreenInfo.width << 1, ScreenInfo.height << 1);
            ClipState.clipDirty = false;
        }

        GraphicsUtil.setColor(g, 0);
        g.fillRect(r.x, r.y, r.width, r.height);
        GraphicsUtil.setColor(g, 0x838383);
        g.drawLine(r.x + 1, r.y, r.x + 1, r.y + r.height);
        g.drawLine(r.x + r.width - 2, r.y, r.x + r.width - 2, r.y + r.height);
        frameViews[0].draw(g, fireHeld ? 1 : 0, r.x, r.y - frameViews[0].getHeight(0));
        frameViews[1].draw(g, pauseHeld ? 1 : 0, r.x, r.y + r.height);
    }

    /**
     * Slides the power meter in from the left and fills its 28 rows from the bottom up, in
     * proportion to power.
     */
    private void drawPowerButton(Graphics g)
    {
        // When transition is 0 the box sits exactly its own width off screen; at 65536 it rests at
        // scaleX(4).
        powerButton.x = (short)lerp(transition, -powerButton.width, scaleX(4));
        powerButton.width = frameViews[0].getWidth(0);
        drawBox(g, powerButton);

        if (ClipState.clipDirty)
        {
            g.setClip(0, 0, ScreenInfo.width << 1, ScreenInfo.height << 1);
            ClipState.clipDirty = false;
        }

        int fraction = fixedDiv(power, 28);
        int scaled = fraction * 28 + 64;
        // Shifting the magnitude and restoring the sign truncates toward zero, so a negative
        // scaled value gives a non-positive row count, which the clamp below turns into 0.
        int filled = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;

        if (filled < 0)
            filled = 0;
        else if (filled > 28)
            filled = 28;

        // Row 0 is the bottom row: its y is powerButton.y + 27 * rowHeight. With rowHeight 3, row
        // 0 sits at y + 81 and row 27 at y.
        for (int row = 0; row < 28; row++)
        {
            // row / 27 as a 16.16 fraction
            int t = (int)(((long)(row << 16) << 16) / 1769472L);
            int outline;
            int fill;

            if (row < filled)
            {
                outline = GraphicsUtil.blendColor(t, 0x594F5A, 0xC23DA8);
                fill = GraphicsUtil.blendColor(t, 0x30FE92, 0xFF2603);
            }
            else
            {
                fill = 0x3F3F3F;
                outline = 0x1F1F1F;
            }

            GraphicsUtil.setColor(g, outline);
            // The outline covers the full row height and the fill starts one pixel lower and one
            // pixel narrower on each side, so neighbouring rows share their border lines.
            g.drawRect(powerButton.x + 3, (powerButton.y + (28 - row - 1) * rowHeight), powerButton.width - 6, rowHeight);
            GraphicsUtil.setColor(g, fill);
            g.fillRect(powerButton.x + 4, (powerButton.y + (28 - row - 1) * rowHeight) + 1, powerButton.width - 8, rowHeight - 1);
        }

    }

    /**
     * Draws the spin overlay and highlights the one cell of its diamond-shaped grid that matches
     * the current spinX and spinY.
     */
    private static void drawCushionGrid(Graphics g)
    {
        int cell = backgroundOverlay.getWidth(0) / 7;
        // Shift binds looser than subtraction, so this is (width - cell) / 2, the left edge of the
        // centre cell.
        int left = backgroundOverlay.getWidth(0) - cell >> 1;
        int top = backgroundOverlay.getHeight(0) - cell >> 1;
        int offsetX = 0;
        // In these input and phase combinations the overlay slides in from the left edge with
        // transition; otherwise it stays at x 0.
        if (state.substate == 8 && playerInput == 1 || gameType != 3 && gameType != 4 && playerInput == 2
                || state.substate == 2 && state.phase == 3 && playerInput == 1 || state.phase == 4 && gameType != 3 && playerInput == 2)
        {
            offsetX = lerp(transition, -backgroundOverlay.getWidth(0), 0);
        }
        backgroundOverlay.draw(g, 0, offsetX, 0);
        if (ClipState.clipDirty)
        {
            g.setClip(0, 0, ScreenInfo.width << 1, ScreenInfo.height << 1);
            ClipState.clipDirty = false;
        }
        // The spin is scaled to whole grid steps, truncating toward zero, and then clamped to
        // -3..3.
        int markCol = fixedDiv(spinX, 3) << 2;
        if (markCol < 0)
            markCol = -(-markCol >> 16);
        else
            markCol >>= 16;
        // spinY is negated, so a positive spinY marks a row above the centre, since negative rows
        // have smaller y.
        int markRow = -fixedDiv(spinY, 3) << 2;
        if (markRow < 0)
            markRow = -(-markRow >> 16);
        else
            markRow >>= 16;
        if (markCol < -3)
            markCol = -3;
        else if (markCol > 3)
            markCol = 3;
        if (markRow < -3)
            markRow = -3;
        else if (markRow > 3)
            markRow = 3;

        // Row r has 7 - 2|r| cells, so the rows hold 1, 3, 5, 7, 5, 3 and 1 cells, forming a
        // diamond.
        for (int row = -3; row < 4; row++)
        {
            for (int col = 0; col < 7 - (row < 0 ? -row : row) * 2; col++)
            {
                int y = top + row * cell;
                // Row cells are centred: row 0, col 0 starts 3 cells left of the centre cell,
                // while a row with |r| = 3 has only col 0, at the centre.
                int x = left + col * cell - cell * (3 - (row < 0 ? -row : row)) + offsetX;

                // The centred index col - (3 - |row|) runs from -(3 - |row|) to 3 - |row|. A mark
                // outside its row's span, such as markCol 3 with markRow 2, matches no cell and
                // nothing is drawn.
                if (markCol != col - (3 - (row < 0 ? -row : row)) || markRow != row)
                    continue;

                GraphicsUtil.setColor(g, 0xff00);
                g.fillRect(x, y, cell, cell);
                GraphicsUtil.setColor(g, 0);
                g.drawRect(x, y, cell, cell);
            }

        }

    }

    // 16.16 fixed-point interpolation from a to b, with t clamped to [0, 1]
    private static int lerp(int t, int a, int b)
    {
        if (t < 0)
            t = 0;
        else if (t > 65536)
            t = 65536;
        // Example: t 32768, a -40, b 8 gives -40 + (48 × 32768 >> 16) = -16, halfway between the
        // two.
        return ((b - a ^ t) & 0x8000000) != 0 ? a - (int)((long)-(b - a) * (long)t >> 16) : a + (int)((long)(b - a) * (long)t >> 16);
    }

    /**
     * Slides the speed meter in like the power meter and lights speedLevel + 1 of its four
     * segments from the bottom up.
     */
    private void drawSpeedButton(Graphics g)
    {
        speedButton.x = (short)lerp(transition, -speedButton.width, scaleX(4));
        speedButton.width = frameViews[0].getWidth(0);
        drawBox(g, speedButton);

        // 327680 is 5 × 65536. The yellow hint frame surrounds the box and both caps, with a
        // margin of scaleX(3) and scaleY(3).
        if (blinkOn && GameConfig.showHints && playerInput == 0 && state.elapsed < 327680)
        {
            GraphicsUtil.setColor(g, 0xffff00);
            if (ClipState.clipDirty)
            {
                g.setClip(0, 0, ScreenInfo.width << 1, ScreenInfo.height << 1);
                ClipState.clipDirty = false;
            }

            g.drawRect(speedButton.x - scaleX(3), (speedButton.y - frameViews[0].getHeight(0)) - scaleY(3), speedButton.width + scaleX(6), speedButton.height + (frameViews[0].getHeight(0) << 1) + scaleY(6));
        }

        // Example: speedLevel 1 colours levels 0 and 1, the two bottom segments, and leaves the
        // upper two grey. A speedLevel of 3 or more colours all four.
        int levels = speedLevel + 1;
        if (ClipState.clipDirty)
        {
            g.setClip(0, 0, ScreenInfo.width << 1, ScreenInfo.height << 1);
            ClipState.clipDirty = false;
        }

        for (int level = 0; level < 4; level++)
        {
            int color = 0;
            if (level < levels)
            {
                switch(level)
                {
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
            }
            else
            {
                color = 0x3F3F3F;
            }

            GraphicsUtil.setColor(g, 0);
            // Level 0 is drawn lowest, at speedButton.y + 3 * columnHeight.
            g.drawRect(speedButton.x + 3, (speedButton.y + (4 - level - 1) * columnHeight), speedButton.width - 6, columnHeight);
            GraphicsUtil.setColor(g, color);
            g.fillRect(speedButton.x + 4, (speedButton.y + (4 - level - 1) * columnHeight) + 1, speedButton.width - 8, columnHeight - 1);
        }

    }

    /**
     * Draws a minutes:seconds time at x equal to the overlay width and y 0, using timerAnchor.
     */
    private static void drawTimer(Graphics g, int millis)
    {
        if (MatchState.timeOver)
            return;

        // Example: 75000 ms gives minutes 1 and seconds 15, which is drawn as "1:15".
        int seconds = millis / 1000 % 60;
        int minutes = millis / 60000;
        String s = "" + minutes + ":" + Application.padLeft(seconds, 2, '0');
        currentFont.drawString(g, s, backgroundOverlay.getWidth(0), 0, timerAnchor);
    }

    private static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color)
    {
        if (ClipState.clipDirty)
        {
            g.setClip(0, 0, ScreenInfo.width << 1, ScreenInfo.height << 1);
            ClipState.clipDirty = false;
        }

        // The triangle is filled with the given colour and then outlined in black along all three
        // edges.
        GraphicsUtil.setColor(g, color);
        GraphicsUtil.setTriangle(g, x1, y1, x2, y2, x3, y3);
        GraphicsUtil.setColor(g, 0);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
    }

    /**
     * Draws text 173 on the menuRight line, only while no ball is moving and flag is set.
     */
    private static void drawHint(Graphics g, boolean flag)
    {
        TextFont font = TextRenderer.defaultFont;
        if (!isBallMoving && flag)
            drawCentered(g, font, "" + TextTable.getText(173) + "", menuRight);
    }

    private void paintState(Graphics g)
    {
        // base is five small-font lines; layouts in phases 19 and 20 are measured from it.
        int base = smallFont.getHeight() * 5;
        short l = currentFont.getHeight();

        // The bottom prompt sits two current-font lines above the HUD bar.
        menuRight = screenHeight - GameConfig.hudBar.getHeight(0) - (l << 1);

        // Both timers draw with the same call at the same position, so in phases 2–4 the shot
        // timer is drawn over the match timer when both apply.
        if (state.hasTimer())
        {
            switch(state.phase)
            {
            case 2:
            case 3:
            case 4:
                drawTimer(g, MatchState.timeLeft);
                break;
            }
        }
        if (MatchState.shotTimer >= 0)
        {
            switch(state.phase)
            {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                drawTimer(g, MatchState.shotTimer);
                break;
            }
        }
        switch(state.phase)
        {
        case 0:
            if (GameConfig.gameMode == 1)
            {
                int centerY = screenHeight / 2 - currentFont.getHeight() / 2;
                drawCentered(g, TextRenderer.titleFont, playerNames[0], centerY - 26 - TextRenderer.titleFont.getHeight());
                drawCentered(g, currentFont, "" + TextTable.getText(240) + "", centerY - 26);
                drawCentered(g, TextRenderer.titleFont, playerNames[1], centerY - 26 + currentFont.getHeight());
            }
            if (!isBallMoving)
                screenLayout.draw(g);
            drawHint(g, blinkOn);
            break;

        case 1:
        {
            // In playMode 1 only the current player's name is shown, halfway up to the prompt
            // line; otherwise text 170 and the name are centred on the screen.
            if (MatchState.playMode == 1)
            {
                int nameY = menuRight >> 1;
                drawCentered(g, smallFont, playerNames[MatchState.currentPlayer], nameY);
            } else
            {
                int titleY = screenHeight / 2 - l;
                drawCentered(g, currentFont, "" + TextTable.getText(170) + "", titleY);
                drawCentered(g, currentFont, playerNames[MatchState.currentPlayer], titleY + l);
            }
            int messageY = menuRight - (l << 1);
            // Only one message is shown per frame, chosen in the order scored, pocketed, fouled.
            if (MatchState.scored)
                drawCentered(g, smallFont, "" + TextTable.getText(222) + "", messageY);
            else if (MatchState.pocketed)
                drawCentered(g, smallFont, "" + TextTable.getText(171) + "", messageY);
            else if (MatchState.fouled)
                drawCentered(g, smallFont, "" + TextTable.getText(223) + "", messageY);
            if (zoomTarget > 8192 || playerInput == 0 || playerInput == 2)
            {
                // When time is over, text 172 takes the place of the hint and the break skips the
                // rest of this case.
                if (MatchState.timeOver)
                {
                    drawCentered(g, currentFont, "" + TextTable.getText(172) + "", menuRight);
                    break;
                }
                if (playerInput == 0)
                    drawHint(g, blinkOn);
            }
            break;
        }

        case 2:
            drawSpeedButton(g);
            break;

        case 3:
            drawCushionGrid(g);
            break;

        case 4:
            drawCushionGrid(g);
            drawPowerButton(g);
            break;

        // updateRanking runs on every paint of this phase, before rankingIndex is read.
        case 5:
            MatchState.updateRanking();
            if (MatchState.rankingCount > 0)
            {
                int rankY = screenHeight / 2 - l / 2;
                drawCentered(g, currentFont, MatchState.rankingNames[MatchState.rankingIndex], rankY);
                drawCentered(g, currentFont, "" + MatchState.rankingScores[MatchState.rankingIndex] + " " + TextTable.getText(168) + "", rankY + l);
            }
            break;

        case 6:
            // In gameMode 3 the phase shows only the hint, and only for playerInput 0, with no
            // dialog.
            if (GameConfig.gameMode == 3)
            {
                if (playerInput == 0)
                    drawHint(g, blinkOn);
                break;
            }
            paintDialog(g);
            if (MatchState.dialogState != 0)
            {
                drawHint(g, blinkOn);
                break;
            }
            // When the dialog is closed, the end-of-time text replaces the hint only if no shot or
            // turn is still pending.
            if (playerInput == 0 && state.elapsed > 0x14000)
            {
                if (MatchState.dialogState == 0 && MatchState.timeOver && !MatchState.shotPending && !MatchState.turnPending && GameConfig.gameMode != 3)
                    drawCentered(g, currentFont, "" + TextTable.getText(172) + "", menuRight);
                else
                    drawHint(g, blinkOn);
            }
            break;

        // Draws edge arrows for ballZone: zone 0 gets the bottom and both side arrows, zone 1 all
        // four, zone 2 the top and side arrows. Other zones get none.
        case 8:
        {
            int color = blinkOn ? 0xffff00 : 0xbfbf00;

            if (ballZone == 0 || ballZone == 1)
            {
                // The bottom arrow rises from below the screen to just above the HUD bar; its apex
                // lies ballSize below its base, so it points down.
                int bottomY = lerp(transition, screenHeight, screenHeight - GameConfig.hudBar.getHeight(0) - ballSize);
                drawTriangle(g, screenWidth / 2 - ballSize / 2, bottomY, screenWidth / 2 + ballSize / 2, bottomY, screenWidth / 2, bottomY + ballSize, color);
            }
            if (ballZone == 1 || ballZone == 2)
            {
                // The top arrow drops in from above, with its apex at topY, so it points up.
                int topY = lerp(transition, -ballSize, 0);
                drawTriangle(g, screenWidth / 2 - ballSize / 2, topY + ballSize, screenWidth / 2 + ballSize / 2, topY + ballSize, screenWidth / 2, topY, color);
            }
            if (ballZone == 1 || ballZone == 2 || ballZone == 0)
            {
                // The side arrows slide in from each edge, with their apexes on the screen edge
                // pointing outward.
                int leftEdge = lerp(transition, -ballSize, 0);
                int rightEdge = lerp(transition, screenWidth + ballSize, screenWidth);
                drawTriangle(g, leftEdge + ballSize, screenHeight / 2 - ballSize / 2, leftEdge + ballSize, screenHeight / 2 + ballSize / 2, leftEdge, screenHeight / 2, color);
                drawTriangle(g, rightEdge - ballSize, screenHeight / 2 - ballSize / 2, rightEdge - ballSize, screenHeight / 2 + ballSize / 2, rightEdge, screenHeight / 2, color);
            }
            break;
        }

        case 9:
            // Phases 9 and 10 ring the target hole with the same colour; only the fourth argument
            // differs: radius × 2 here and radius × 3/2 in phase 10.
            drawRingSegments(g, MatchState.holePositions[targetHole][0], MatchState.holePositions[targetHole][1], RenderState.radius, RenderState.radius << 1, 0xe3f4d8);
            break;

        case 10:
            drawRingSegments(g, MatchState.holePositions[targetHole][0], MatchState.holePositions[targetHole][1], RenderState.radius, (RenderState.radius * 3) / 2, 0xe3f4d8);
            break;

        case 11:
            paintDialog(g);
            if (state.elapsed > 65536)
                drawHint(g, blinkOn);
            break;

        case 12:
            if (state.elapsed > 32768)
            {
                if (!isBallMoving)
                    screenLayout.draw(g);
                if (state.elapsed > 65536)
                    drawHint(g, blinkOn);
            }
            break;

        case 13:
        {
            // Shifting left by 16 and dividing by 65536 leaves sweepTimer unchanged, so phase is
            // the timer itself.
            if ((sweepTimer += Application.frameTime) > 65536)
                sweepTimer = 0;
            int phase = (int)(((long)sweepTimer << 16) / 65536L);
            // The second radius grows from radius to 2 × radius across each sweep. Example: radius
            // 10 and sweepTimer 32768 give 10 + 5 = 15.
            int ringRadius = RenderState.radius + (((RenderState.radius ^ phase) & 0x8000000) != 0 ? -(int)((long)-RenderState.radius * (long)phase >> 16) : (int)((long)RenderState.radius * (long)phase >> 16));
            if (MatchState.highlightedHole != -1)
                drawRingSegments(g, MatchState.holePositions[MatchState.highlightedHole][0], MatchState.holePositions[MatchState.highlightedHole][1], RenderState.radius, ringRadius, 0xe3f4d8);
            break;
        }

        case 14:
        {
            if ((sweepTimer += Application.frameTime) > 65536)
                sweepTimer = 0;
            int phase = (int)(((long)sweepTimer << 16) / 65536L);
            int outerRadius = RenderState.radius + (((RenderState.radius ^ phase) & 0x8000000) != 0 ? -(int)((long)-RenderState.radius * (long)phase >> 16) : (int)((long)RenderState.radius * (long)phase >> 16));
            // This radius runs from 0 to radius while outerRadius runs from radius to 2 × radius,
            // so two rings pulse around the cushion together.
            int innerRadius = ((RenderState.radius ^ phase) & 0x8000000) != 0 ? -(int)((long)-RenderState.radius * (long)phase >> 16) : (int)((long)RenderState.radius * (long)phase >> 16);
            if (MatchState.highlightedCushion != -1)
            {
                drawRingSegments(g, RenderState.cushionPositions[MatchState.highlightedCushion][0], RenderState.cushionPositions[MatchState.highlightedCushion][1], RenderState.radius, outerRadius, 0xe3f4d8);
                drawRingSegments(g, RenderState.cushionPositions[MatchState.highlightedCushion][0], RenderState.cushionPositions[MatchState.highlightedCushion][1], RenderState.radius, innerRadius, 0xe3f4d8);
            }
            break;
        }

        case 15:
            paintDialog(g);
            // After the dialog has shown for a while, the status text is cleared and the game
            // switches to nextScreen; the hint is still drawn on this frame.
            if (state.elapsed > 0x50000)
            {
                statusText = "";
                setScreen(nextScreen);
            }
            drawHint(g, blinkOn);
            break;

        case 17:
            paintDialog(g);
            break;

        case 18:
            paintDialog(g);
            break;

        // The player-count selector: two labels, the count, an up triangle to the left of it and a
        // down triangle to the right.
        case 19:
        {
            drawCentered(g, currentFont, "" + TextTable.getText(149) + "", base - 26 + l * 3);
            drawCentered(g, currentFont, "" + TextTable.getText(150) + "", base - 26 + (l << 2));
            arrowY = base - 26 + l * 5;
            drawCentered(g, currentFont, "" + MatchState.playerCount, arrowY);
            // The width of one digit sets how far the triangles sit from the centred count.
            short digitWidth = currentFont.stringWidth("4");
            leftX = screenWidth / 2 - digitWidth - (l >> 1);
            rightX = screenWidth / 2 + digitWidth + (l >> 1);
            int upY = arrowY + l;
            drawTriangle(g, leftX - l / 2, upY, leftX + l / 2, upY, leftX, upY - l, 0xffff00);
            int downY = base - 26 + l * 5;
            drawTriangle(g, rightX - l / 2, downY, rightX + l / 2, downY, rightX, downY + l, 0xffff00);
            drawHint(g, blinkOn);
            break;
        }

        // The scoreboard reveals one more player every 10922 units of elapsed time, about a sixth
        // of 65536.
        case 20:
        {
            int line = 1;
            int startY = currentFont != smallFont ? base : currentFont.getHeight() >> 1;
            TextFont font = currentFont;
            for (int index = 0; index < MatchState.playerCount; index++)
            {
                // In displayMode 4 players with no positive score are skipped, and line is only
                // incremented when a row is drawn, so no gaps are left.
                if (state.elapsed > index * 10922)
                    if (displayMode == 4)
                    {
                        if (MatchState.scores[index] > 0)
                        {
                            drawCentered(g, font, playerNames[index] + ": " + MatchState.scores[index], startY + l * line++);
                        }
                    } else
                    {
                        drawCentered(g, font, playerNames[index] + ": " + MatchState.scores[index], startY + l * line++);
                    }
            }

            if (state.elapsed > 98304)
                drawHint(g, blinkOn);
            break;
        }

        case 21:
            paintDialog(g);
            if (state.elapsed > 0x50000)
            {
                statusText = "";
                setScreen(1);
            }
            break;
        }
        // The caption drops in from above its own height; in phases 2–4 it lifts away again once
        // elapsed passes 0x30000.
        if (caption != null && !isBallMoving)
        {
            short fontHeight = currentFont.getHeight();
            int progress = transition;
            if (state.phase >= 2 && state.phase <= 4)
            {
                // Example: elapsed 0x38000 gives fade 65536 - 0x8000 = 32768. progress takes the
                // smaller of fade and transition, so the caption can only retreat.
                int fade = state.elapsed > 0x30000 ? 65536 - (state.elapsed - 0x30000) : 65536;
                if (fade < 0)
                    fade = 0;
                else if (fade > 65536)
                    fade = 65536;
                progress = fade < transition ? fade : transition;
            }
            // The caption's resting line depends on the font: two small-font lines with a larger
            // font, otherwise a per-phase offset.
            if (currentFont != smallFont)
                captionY = lerp(progress + 5, -fontHeight, smallFont.getHeight() << 1);
            else
            {
                switch(state.phase)
                {
                case 11:
                    captionY = lerp(progress + 5, -fontHeight, 0);
                    break;

                case 20:
                    captionY = lerp(progress + 5, -fontHeight, fontHeight >> 1);
                    break;

                default:
                    captionY = lerp(progress + 5, -fontHeight, fontHeight << 1);
                    break;
                }
            }
            drawCentered(g, currentFont, caption, captionY);
            // When the caption contains text 212, arrow frames 2 and 3 are drawn just left and
            // right of a span as wide as that text, centred on the screen.
            if (caption.indexOf("" + TextTable.getText(212) + "") != -1)
            {
                short markerWidth = currentFont.stringWidth("" + TextTable.getText(212) + "");
                int iconY;
                // The icon's vertical offset depends on whether the font or sprite frame 3 is
                // taller.
                if (currentFont.getHeight() > TextRenderer.arrowSprite.getHeight(3))
                    iconY = captionY + (currentFont.getHeight() >> 1) - (TextRenderer.arrowSprite.getHeight(3) >> 1);
                else
                    iconY = captionY + (TextRenderer.arrowSprite.getHeight(3) >> 1) - (currentFont.getHeight() >> 1);
                TextRenderer.arrowSprite.draw(g, 2, (ScreenInfo.width >> 1) - (markerWidth >> 1) - TextRenderer.arrowSprite.getWidth(2) - 1, iconY);
                TextRenderer.arrowSprite.draw(g, 3, (ScreenInfo.width >> 1) + (markerWidth >> 1) + 1, iconY);
            }
        }
        // The info panel is drawn when the dialog is in state 0 or 2, except in displayModes 3, 4
        // and 5.
        if ((MatchState.dialogState == 0 || MatchState.dialogState == 2) && (displayMode != 4 && displayMode != 5 && displayMode != 3))
            drawInfoPanel(g);
        // The screen layout overlay is drawn again during play for input 0 while elapsed is below
        // 0x50000 and no ball is moving.
        if (GameConfig.showHints && isPlayingState() && playerInput == 0 && state.elapsed < 0x50000 && screenLayout != null && !isBallMoving)
            screenLayout.draw(g);
    }
}
