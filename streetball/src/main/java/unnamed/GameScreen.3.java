package unnamed;
import com.dorbeno.j2me.lib.util.MultiLingual;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen
  implements Updatable
{

    private void drawTitle(Graphics g)
    {
        // Both slide in steps of 32 and then snap, so overshoot cannot pass the resting position.
        if (hoopX > MathUtil.scaleX(32))
            hoopX -= 32;
        else
            hoopX = MathUtil.scaleX(32);
        // hoopY is the x coordinate of the second name as it slides in from the left. It stops so
        // that the name ends scaleX(32) from the right edge. The first name, at hoopX, slides from
        // the right to scaleX(32).
        if (hoopY < (MathUtil.screenWidth - RandomUtil.titleFont.stringWidth(player2Name)) - MathUtil.scaleX(32))
            hoopY += 32;
        else
            hoopY = (MathUtil.screenWidth - RandomUtil.titleFont.stringWidth(player2Name)) - MathUtil.scaleX(32);
        if (hoopX == MathUtil.scaleX(32))
        {
            RandomUtil.titleFont.stringWidth(player2Name);
        }
        RandomUtil.drawText(g, RandomUtil.titleFont, firstName, hoopX, (MathUtil.screenHeight >> 2) - RandomUtil.titleFont.getHeight());
        RandomUtil.drawText(g, RandomUtil.titleFont, player2Name, hoopY, (MathUtil.screenHeight >> 2) + RandomUtil.titleFont.getHeight());
    }

    private void drawBackdrop(Graphics g)
    {
        drawHeader(g);
    }

    public final void drawLevelIntro(Graphics g)
    {
        drawBackground(g);
        if (Sprite.clipReset)
        {
            // The clip is widened to twice the screen so that no earlier clip limits this frame.
            // It is done once per reset of the shared flag.
            g.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
            Sprite.clipReset = false;
        }
        if (gameMode == RandomUtil.modeDefault)
        {
            g.setColor(0);
            g.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
            hintText = RandomUtil.wrapText((new StringBuffer()).append("").append(MultiLingual.get(224)).append("").toString(), MathUtil.screenWidth - MathUtil.scaleX(4));
        } else
        {
            hintText = RandomUtil.wrapText(getStatusLabel(GameApp.iCurrentLevel), MathUtil.screenWidth - MathUtil.scaleX(4));
        }
        RandomUtil.drawCenteredLines(g, RandomUtil.textFont, hintText, MathUtil.scaleY(140));
        // Each logo is centred using the first logo's frame width, so the logos are assumed to
        // share one width. When iLocation is outside 0 to 3, no logo is drawn.
        if (GameApp.iLocation == 0)
            RandomUtil.locationLogoFirst.drawFrame(g, 0, (MathUtil.screenWidth >> 1) - (RandomUtil.locationLogoFirst.getFrameWidth(0) >> 1), MathUtil.scaleY(64));
        else
        if (GameApp.iLocation == 1)
            RandomUtil.locationLogoSecond.drawFrame(g, 0, (MathUtil.screenWidth >> 1) - (RandomUtil.locationLogoFirst.getFrameWidth(0) >> 1), MathUtil.scaleY(64));
        else
        if (GameApp.iLocation == 2)
            RandomUtil.locationLogoThird.drawFrame(g, 0, (MathUtil.screenWidth >> 1) - (RandomUtil.locationLogoFirst.getFrameWidth(0) >> 1), MathUtil.scaleY(64));
        else
        if (GameApp.iLocation == 3)
            RandomUtil.locationLogoFourth.drawFrame(g, 0, (MathUtil.screenWidth >> 1) - (RandomUtil.locationLogoFirst.getFrameWidth(0) >> 1), MathUtil.scaleY(64));
        RandomUtil.drawSoftKeys(g, 1, 2, 0, 0xffffff);
        RandomUtil.drawCentered(g, RandomUtil.titleFont, LocationScreen.currentLabel(), MathUtil.scaleY(12));
    }

    private void drawSlideIn(Graphics g)
    {
        g.setColor(0);
        if (fadeIn < 0)
            fadeIn++;
        if (introTimer <= 0)
        {
            switch (bannerPhase)
            {
            case 0:
                // The banners grow 16 pixels per frame, clamped to bannerMaxHeight. The phase
                // advances only on the frame after the clamp, when the height is already at the
                // maximum.
                if (bannerHeight < bannerMaxHeight)
                {
                    bannerHeight += 16;
                    if (bannerHeight > bannerMaxHeight)
                        bannerHeight = bannerMaxHeight;
                } else
                {
                    bannerHeight = bannerMaxHeight;
                    bannerPhase++;
                }
                break;
            }
            // Alternate lines are drawn only over the area between the banners, once the banners
            // are fully open.
            if (bannerHeight == bannerMaxHeight)
            {
                g.setColor(0);
                drawScanlines(g, 0, MathUtil.screenWidth, MathUtil.screenHeight - bannerMaxHeight);
            }
            g.fillRect(0, 0, MathUtil.screenWidth, bannerHeight);
            g.fillRect(0, MathUtil.screenHeight - bannerHeight, MathUtil.screenWidth, bannerHeight);
            if (bannerPhase != 0)
            {
                // Even dialog modes slide the hint in from the left by 32 a frame. Odd modes slide
                // the opponent in from the right, to one sprite width from the edge.
                if (dialogMode % 2 == 0)
                {
                    courtHalfWidth = MathUtil.screenWidth;
                    if (scrollX < 0)
                        scrollX += 32;
                    else
                        scrollX = 0;
                    if (scrollX > 0)
                        scrollX = 0;
                    String hint = RandomUtil.wrapText(getHintLabel(GameApp.playerIndices[0], lastShotZ), MathUtil.screenWidth - 8);
                    RandomUtil.drawLines(g, RandomUtil.textFont, hint, 4, MathUtil.screenHeight >> 2);
                } else
                {
                    scrollX = 0 - VersusMenu.getPlayerSprite().getWidth(0);
                    if (courtHalfWidth > MathUtil.screenWidth - VersusMenu.getPlayerSprite().getWidth(0))
                        courtHalfWidth -= 32;
                    else
                        courtHalfWidth = MathUtil.screenWidth - VersusMenu.getPlayerSprite().getWidth(0);
                    if (courtHalfWidth < MathUtil.screenWidth - VersusMenu.getPlayerSprite().getWidth(0))
                        courtHalfWidth = MathUtil.screenWidth - VersusMenu.getPlayerSprite().getWidth(0);
                    VersusMenu.drawOpponent(g, courtHalfWidth, MathUtil.screenHeight - VersusMenu.getOpponentImage().getHeight() - RandomUtil.textFont.getHeight());
                    String hint2 = RandomUtil.wrapText(getHintLabel(GameApp.playerIndices[0], lastShotZ), MathUtil.screenWidth - 8);
                    RandomUtil.drawLines(g, RandomUtil.textFont, hint2, 4, MathUtil.screenHeight >> 1);
                }
                // The acknowledgement text is wrapped onto two lines only when it would not fit
                // beside three icon widths. Otherwise it sits on one line 14 pixels from the
                // bottom.
                if (RandomUtil.textFont.stringWidth((new StringBuffer()).append("").append(MultiLingual.get(65)).append("").toString()) > (MathUtil.screenWidth - RandomUtil.iconSprite.getWidth(0) * 3))
                {
                    String shotAck = RandomUtil.wrapText((new StringBuffer()).append("").append(MultiLingual.get(65)).append("").toString(), MathUtil.screenWidth - RandomUtil.iconSprite.getWidth(0));
                    RandomUtil.drawCenteredLines(g, RandomUtil.textFont, shotAck, MathUtil.screenHeight - 28);
                } else
                {
                    RandomUtil.drawCentered(g, RandomUtil.textFont, (new StringBuffer()).append("").append(MultiLingual.get(65)).append("").toString(), MathUtil.screenHeight - 14);
                }
            }
        }
        // The second soft-key slot is shown only while introTimer is still positive.
        if (introTimer > 0)
        {
            RandomUtil.drawSoftKeys(g, 1, 2, 0, 0xffffff);
        } else
        {
            RandomUtil.drawSoftKeys(g, 1, 0, 0, 0xffffff);
        }
    }

    private void drawResults(Graphics g)
    {
        drawBackground(g);
        RandomUtil.drawCentered(g, RandomUtil.titleFont, (new StringBuffer()).append("").append(MultiLingual.get(206)).append("").toString(), MathUtil.scaleY(20));
        RandomUtil.drawCentered(g, RandomUtil.titleFont, (new StringBuffer()).append("").append(MultiLingual.get(207)).append("").toString(), MathUtil.scaleY(48));
        RandomUtil.drawSoftKeys(g, 1, 1, 0, 0xffffff);
    }

    private void drawGameOver(Graphics g)
    {
        drawBackground(g);
        String label = "";
        BitmapFontMetrics font = RandomUtil.textFont;
        // This draws the empty label, before label is assigned a value.
        RandomUtil.drawCenteredLines(g, font, label, MathUtil.screenHeight - RandomUtil.titleFont.getHeight() * 4);
        if (gameMode == RandomUtil.modeAlternate)
            label = RandomUtil.wrapForFont(font, (new StringBuffer()).append("").append(MultiLingual.get(257)).append("").toString(), MathUtil.screenWidth - MathUtil.scaleX(8));
        else
            label = RandomUtil.wrapForFont(font, (new StringBuffer()).append("").append(MultiLingual.get(258)).append("").toString(), MathUtil.screenWidth - MathUtil.scaleX(8));
        RandomUtil.drawCenteredLines(g, font, label, MathUtil.scaleY(20));
        RandomUtil.drawSoftKeys(g, 1, 1, 0, 0xffffff);
    }

    private void drawCongrats(Graphics g)
    {
        drawBackground(g);
        String label = "";
        BitmapFontMetrics font = RandomUtil.textFont;
        RandomUtil.drawCenteredLines(g, font, label, MathUtil.screenHeight - RandomUtil.titleFont.getHeight() * 4);
        if (gameMode == RandomUtil.modeAlternate)
            label = RandomUtil.wrapForFont(font, (new StringBuffer()).append("").append(MultiLingual.get(269)).append("").toString(), MathUtil.screenWidth - MathUtil.scaleX(8));
        else
            label = RandomUtil.wrapForFont(font, (new StringBuffer()).append("").append(MultiLingual.get(270)).append("").toString(), MathUtil.screenWidth - MathUtil.scaleX(8));
        RandomUtil.drawCenteredLines(g, font, label, MathUtil.scaleY(20));
        RandomUtil.drawSoftKeys(g, 1, 1, 0, 0xffffff);
    }

    private void drawHighScores(Graphics g)
    {
        drawBackground(g);
        RandomUtil.drawCentered(g, RandomUtil.titleFont, (new StringBuffer()).append("").append(MultiLingual.get(208)).append("").toString(), MathUtil.scaleY(20));
        RandomUtil.drawCentered(g, RandomUtil.titleFont, (new StringBuffer()).append("").append(MultiLingual.get(209)).append("").toString(), MathUtil.scaleY(42));
        RandomUtil.drawSoftKeys(g, 1, 1, 0, 0xffffff);
    }

    private static void drawScanlines(Graphics g, int left, int right, int bottom)
    {
        g.setColor(0);
        // Every other row from 0 up to, but not including, bottom is darkened.
        for (int yy = 0; yy < bottom; yy += 2)
            g.drawLine(left, yy, right, yy);

    }

    private void drawRanking(Graphics g)
    {
        int sy = MathUtil.scaleY(144);
        sy -= VersusMenu.sprites[0].getFrameHeight(0);
        if (GameApp.playerIndices[0] == 3)
        {
            sy = MathUtil.scaleY(160);
            sy -= VersusMenu.sprites[0].getFrameHeight(0);
        }
        // Equal scores force state 1, whatever menuState was before.
        if (lapScores[0] == lapScores[1])
            menuState = 1;
        switch (menuState)
        {
        default:
            break;

        case 1:
            // In state 1 with activeIndex 5, the cutscene is drawn in place of the score table.
            if (activeIndex == 5)
            {
                drawCutscene(g);
                break;
            }
            drawBackground(g);
            RandomUtil.drawCentered(g, RandomUtil.titleFont, (new StringBuffer()).append("").append(MultiLingual.get(227)).append(" ").toString(), MathUtil.scaleY(8));
            RandomUtil.drawCentered(g, RandomUtil.titleFont, firstName, MathUtil.scaleY(40));
            RandomUtil.drawCentered(g, RandomUtil.titleFont, (new StringBuffer()).append("").append(lapScores[0]).toString(), MathUtil.scaleY(56));
            RandomUtil.drawCentered(g, RandomUtil.titleFont, player2Name, MathUtil.scaleY(80));
            RandomUtil.drawCentered(g, RandomUtil.titleFont, (new StringBuffer()).append("").append(lapScores[1]).toString(), MathUtil.scaleY(98));
            RandomUtil.drawCentered(g, RandomUtil.titleFont, buildLevelLabel(), MathUtil.scaleY(200) - 40);
            RandomUtil.drawCenteredLines(g, RandomUtil.textFont, buildTitle(activeIndex), MathUtil.scaleY(232) - 25);
            break;

        case 0:
            drawBackground(g);
            if (activeIndex == 2 || activeIndex == 5)
            {
                if (!frontEndShown)
                {
                    RandomUtil.drawCentered(g, RandomUtil.textFont, (new StringBuffer()).append("").append(MultiLingual.get(243)).append("").append(" ").append(firstName).toString(), 16);
                    VersusMenu.drawPlayer(g, MathUtil.scaleX(80), sy);
                    String shotMsg = RandomUtil.wrapText(getShotLabel(GameApp.playerIndices[0], aiChoice), MathUtil.scaleY(200));
                    RandomUtil.drawCenteredLines(g, RandomUtil.textFont, shotMsg, MathUtil.scaleY(224));
                }
            } else
            {
                RandomUtil.drawCentered(g, RandomUtil.titleFont, (new StringBuffer()).append("").append(MultiLingual.get(244)).append("").append(" ").append(firstName).toString(), 16);
                String shotMsg2 = RandomUtil.wrapText((new StringBuffer()).append("").append(MultiLingual.get(226)).append("").toString(), MathUtil.scaleY(200));
                VersusMenu.drawPlayer(g, MathUtil.scaleX(80), sy);
                RandomUtil.drawCenteredLines(g, RandomUtil.textFont, shotMsg2, MathUtil.scaleY(224) - 25);
            }
            break;
        }
        if (!frontEndShown)
            RandomUtil.drawSoftKeys(g, 1, 0, 0, 0xffffff);
    }

    private void drawCutscene(Graphics g)
    {
        drawBackground(g);
        RandomUtil.endingSprite.drawFrame(g, 0, (MathUtil.screenWidth >> 1) - (RandomUtil.endingSprite.getFrameWidth(0) >> 1), MathUtil.scaleY(80));
        String championsMsg = RandomUtil.wrapText((new StringBuffer()).append("").append(MultiLingual.get(107)).append("").toString(), MathUtil.screenWidth - MathUtil.scaleX(16));
        RandomUtil.drawLines(g, RandomUtil.textFont, championsMsg, MathUtil.scaleX(8), MathUtil.scaleY(262));
    }

    private void drawFrame2(Graphics g)
    {
        try
        {
            // one-time setup on the first frame
            if (initStep == 0)
            {
                loadSprite(0);
                loadSprite(1);
                playAction(0, 8);
                setAnimation(2);
                initStep++;
            }
            int dx = 0;
            if (Sprite.clipReset)
            {
                g.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
                Sprite.clipReset = false;
            }
            // Nothing is drawn until sprites is assigned.
            if (sprites != null)
            {
                g.drawImage(sprites[0], 0, 0, 0);
            }
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    private boolean isOnPace()
    {
        if (cooldown2 > 0)
            return false;
        if (isIntro || finished || blingAwarded)
            return false;
        // The value is truncated toward zero, not floored. That is why the magnitude is shifted
        // and the sign put back on afterward; the same pattern is used for every 16.16-to-pixel
        // conversion in this class.
        int cpuScore = currentAngle < 0 ? -(-currentAngle >> 16) : currentAngle >> 16;
        // The result is true only when no cooldown, intro, finish or award flag is active and the
        // angle's integer part is below courtWidth. currentAngle starts at exactly courtWidth, so
        // the result is false until that value drops.
        if (cpuScore < courtWidth)
            return true;
        return false;
    }

    public final void tick()
    {
        // chasing is cleared before the branch, so a pace check that fails switches to
        // updateRegular on this same tick.
        if (chasing && !isOnPace())
            chasing = false;
        if (!chasing)
        {
            updateRegular();
            return;
        } else
        {
            updateChasing();
            return;
        }
    }

    private void updateState2()
    {
        int shotChance = 0;
        int endY = 0;
        int dice = RandomUtil.randomRange(0, 100);
        comboCount = 0;
        // positions are 16.16 fixed point
        targetX = posX[actionIndex] - (offsetX < 0 ? -(-offsetX << 16) : offsetX << 16);
        targetY = posY[actionIndex] - (MathUtil.scaleY(64) < 0 ? -(-MathUtil.scaleY(64) << 16) : MathUtil.scaleY(64) << 16);
        ballStartX = posX[actionIndex];
        ballStartY = posY[actionIndex];
        int endX = (110 - offsetX) < 0 ? -(-(110 - offsetX) << 16) : (110 - offsetX) << 16;
        // 18.0 in fixed point
        endY = 1179648;
        pixelX = targetX < 0 ? -(-targetX >> 16) : targetX >> 16;
        pixelDestX = endX < 0 ? -(-endX >> 16) : endX >> 16;
        pixelY = targetY < 0 ? -(-targetY >> 16) : targetY >> 16;
        int dx = endX - targetX;
        int dy = endY - targetY;
        // Each step's vertical distance in whole pixels: the 16.16 delta is truncated toward zero,
        // made positive and split evenly over pathLength steps. With dy of -200.0 and 16 steps,
        // deltaY is 12, and the remainder of 8 pixels is dropped.
        int deltaY = Math.abs(dy < 0 ? -(-dy >> 16) : dy >> 16) / pathLength;
        int deltaX = Math.abs(dx < 0 ? -(-dx >> 16) : dx >> 16) / pathLength;
        // precompute the arc of the lob, step by step
        for (int idx = 0; idx < pathLength; idx++)
        {
            // The path runs toward pixelDestX on either side of the start, because deltaX is
            // always non-negative.
            if (pixelDestX < pixelX)
                pathPosX[idx] = pixelX - deltaX * idx;
            else
                pathPosX[idx] = pixelX + deltaX * idx;
            // The arc offset is subtracted, so the ball is drawn above its ground line. arcHeights
            // must hold at least pathLength entries, and it holds exactly 16 to match the default
            // pathLength of 16.
            pathPosY[idx] = (pixelY - deltaY * idx) - arcHeights[idx];
            pathVelX[idx] = pathPosX[idx];
            // This track follows the ground line shifted down by scaleY(64), the same amount
            // targetY was raised above posY.
            pathVelY[idx] = (pixelY - deltaY * idx) + MathUtil.scaleY(64);
        }

        try
        {
            // Guarded because deltaX is 0 when the horizontal distance is under pathLength pixels.
            // deltaY has no such guard, so a zero there is left to the catch below.
            if (deltaX > 0)
                dragX = FixedMath.div(dx, deltaX < 0 ? -(-deltaX << 16) : deltaX << 16);
            delayTicks = FixedMath.div(dy, deltaY < 0 ? -(-deltaY << 16) : deltaY << 16);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Only index 0 depends on height. For any other index shotChance is 0, so every dice roll
        // above 0 resets, and a roll of exactly 0 sets dead.
        if (actionIndex == 0)
            if (height <= 8)
            {
                pendingReset = true;
                dead = false;
                height = 8;
            } else
            {
                pendingReset = false;
                dead = true;
            }
        else
        if (dice > shotChance)
        {
            pendingReset = true;
            dead = false;
            height = 8;
        } else
        {
            pendingReset = false;
            dead = true;
        }
        phase = 6;
    }

    private void updateMenu()
    {
        // Index 0 at low height skips the normal setup and uses the precomputed arc path, which
        // sets phase to 6.
        if (actionIndex == 0 && height <= 8)
        {
            pendingReset = true;
            dead = false;
            height = 8;
            updateState2();
            return;
        }
        dead = false;
        crashFlag = false;
        try
        {
            if (phase == 0)
            {
                targetX = posX[actionIndex];
                // The target is 80 pixels above the mover. When index 0 is at or below y 260 it
                // becomes 100, and at or below y 300 it becomes 120. Later checks overwrite
                // earlier ones, so the checks must stay in ascending order.
                targetY = posY[actionIndex] - (80 < 0 ? -(-80 << 16) : 80 << 16);
                if (actionIndex == 0)
                {
                    if ((posY[actionIndex] < 0 ? -(-posY[actionIndex] >> 16) : posY[actionIndex] >> 16) >= 260)
                        targetY = posY[actionIndex] - (100 < 0 ? -(-100 << 16) : 100 << 16);
                    if ((posY[actionIndex] < 0 ? -(-posY[actionIndex] >> 16) : posY[actionIndex] >> 16) >= 300)
                        targetY = posY[actionIndex] - (120 < 0 ? -(-120 << 16) : 120 << 16);
                }
                ballStartX = posX[actionIndex];
                ballStartY = posY[actionIndex];
                // For index 0 the roll is fixed at height*2, so a height of 10 or less always
                // takes the dribbleThreshold branch.
                int dice = height * 2;
                if (actionIndex == 1)
                {
                    dice = RandomUtil.randomRange(2, 100);
                } else
                {
                    firstCar = true;
                }
                // This draw result is discarded, but it still advances the random sequence, and
                // removing it changes every later roll.
                RandomUtil.randomRange(0, 100);
                int dribbleThreshold = 0;
                int endX;
                if (dice <= 20)
                {
                    dribbleThreshold = 1;
                    // Both branches compute the same endX. Only dribbleThreshold differs between
                    // them.
                    endX = (MathUtil.scaleX(150) < 0 ? -(-MathUtil.scaleX(150) << 16) : MathUtil.scaleX(150) << 16) - offsetX;
                } else
                {
                    endX = (MathUtil.scaleX(150) < 0 ? -(-MathUtil.scaleX(150) << 16) : MathUtil.scaleX(150) << 16) - offsetX;
                }
                if (aiMode == 12 && posY[1] < posY[0] && gearStage == 4 && hasSpace())
                    crashFlag = true;
                if (actionIndex == 1 && (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) > (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) + basketballShadowSprite.getFrameHeight(0) && grabFlag > 0 && hasSpace())
                    crashFlag = true;
                int dx = endX - ballStartX;
                // 75.0 in fixed point
                int dy = 4915200 - ballStartY;
                // The number of steps is one fifth of the pixel distance, never fewer than 10. A
                // boost can then lower it by 8, to a minimum of 8 since boostReady requires more
                // than 15.
                int deltaY = Math.abs(dy < 0 ? -(-dy >> 16) : dy >> 16) / 5;
                if (deltaY < 10)
                    deltaY = 10;
                boostReady = deltaY > 15 && dribbleThreshold != 0;
                if (boostReady)
                {
                    int dribbleRoll = RandomUtil.randomRange(0, 100);
                    if (dribbleRoll < 50)
                        deltaY -= 8;
                    else
                        boostReady = false;
                }
                if ((posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) <= MathUtil.scaleY(270) && (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) > MathUtil.scaleY(240) && actionIndex == 0)
                {
                    int crashRoll = RandomUtil.randomRange(0, 100);
                    if (crashRoll > 50)
                        pendingReset = true;
                }
                try
                {
                    // dirX and dirY are per-step velocities in 16.16 form: the distance divided by
                    // the step count. A distance of 150.0 over 10 steps gives 15.0, or 983040.
                    dirX = FixedMath.div(dx, deltaY < 0 ? -(-deltaY << 16) : deltaY << 16);
                    dirY = FixedMath.div(dy, deltaY < 0 ? -(-deltaY << 16) : deltaY << 16);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                int dx1 = endX - targetX;
                // 18.0 in fixed point
                int dy1 = 1179648 - targetY;
                // The second leg's steps have a floor of 8. A boost subtracts 8 from that, so
                // deltaY2 can reach 0 and make the divisions below throw; the catch leaves dragX
                // and delayTicks unchanged in that case.
                int deltaY2 = Math.abs(dy1 < 0 ? -(-dy1 >> 16) : dy1 >> 16) / 5;
                if (deltaY2 < 8)
                    deltaY2 = 8;
                if (boostReady)
                    deltaY2 -= 8;
                try
                {
                    dragX = FixedMath.div(dx1, deltaY2 < 0 ? -(-deltaY2 << 16) : deltaY2 << 16);
                    delayTicks = FixedMath.div(dy1, deltaY2 < 0 ? -(-deltaY2 << 16) : deltaY2 << 16);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // A dribble always requests a reset, but the height check that follows overrides
                // pendingReset in both of its branches.
                if (dribbleThreshold != 0)
                    pendingReset = true;
                if (height <= 8)
                {
                    pendingReset = true;
                    dead = false;
                    height = 8;
                } else
                {
                    pendingReset = false;
                    dead = true;
                }
                // phase moves from 0 to 1 only here, so this setup runs once per action until
                // pickActiveCar puts phase back to 0.
                phase = 1;
            }
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    private void pickActiveCar()
    {
        for (int idx = 0; idx < 2; idx++)
        {
            int carX = posX[idx] < 0 ? -(-posX[idx] >> 16) : posX[idx] >> 16;
            int playerX = targetX < 0 ? -(-targetX >> 16) : targetX >> 16;
            int dx = playerX - carX;
            int carY = posY[idx] < 0 ? -(-posY[idx] >> 16) : posY[idx] >> 16;
            int playerY = targetY < 0 ? -(-targetY >> 16) : targetY >> 16;
            int dy = playerY - carY;
            // The squared distance is compared with 225 to avoid a square root. Checking stops at
            // the first mover in range, so index 0 wins when both are in range.
            int distance = dx * dx + dy * dy;
            // within 15 pixels
            if (distance <= 225)
            {
                phase = 0;
                actionIndex = idx;
                return;
            }
        }

    }

    public static Image sprites[];
    public static int courtWidth = 200;
    public static int frameCount = 0;
    /**
     * This is evaluated once at class load from courtWidth's initial value, so a later change to
     * courtWidth does not update it.
     */
    public static int courtCenter = GameScreen.courtWidth - 5;
    public Timer challengeLoadItem = new Timer(true);
    public Timer item4 = new Timer(true);
    public Timer bottomList = new Timer(true);
    public Sprite basketballShadowSprite;
    public Sprite accuracyArrowSprite;
    public int laneData[][] = {
        {0, 0, 0, 0, 11, 0}, {0, 0, 0, 0, 10, 0}, {0, 0, 0, 0, 10, 0}, {0, 0, 0, 0, 10, 0}
    };
    public static int activeIndex = -1;
    public int offsetX = 0;
    public int centerRadius = MathUtil.scaleX(64);
    public int posX[] = new int[2];
    public int posY[] = new int[2];
    public int energy[] = new int[4];
    public int activeIndex2 = 0;
    public int lapScores[] = new int[2];
    /**
     * Holds courtWidth as 16.16 fixed point: 200 << 16 is 13107200.
     */
    public int currentAngle = GameScreen.courtWidth < 0 ? -(-GameScreen.courtWidth << 16) : GameScreen.courtWidth << 16;
    public int fixedOne = 65536;
    public int actionIndex = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int ballStartX = 0;
    public int ballStartY = 0;
    public int dragX = 0;
    public int delayTicks = 0;
    public int dirX = 0;
    public int dirY = 0;
    public int phase = 0;
    public int durationSwing = FixedMath.fromString("60");
    public boolean dead = false;
    public boolean actionLocked = false;
    public int countdown2 = 3;
    public boolean isIntro = true;
    public boolean finished = false;
    public boolean blingAwarded = false;
    public int aiMode = 0;
    public static int gameMode = RandomUtil.modeDefault;
    public static String firstName = "";
    public static String player2Name = "";
    public int height;
    public int posterChoice = 0;
    public boolean firstCar = false;
    public int bumpTimer = 0;
    public int hoopX = MathUtil.screenWidth + 2;
    /**
     * The second name starts just off the left edge, its full width plus 2 pixels. The width is
     * measured when the object is built, so the name must already be set by then.
     */
    public int hoopY = 0 - (RandomUtil.titleFont.stringWidth(GameScreen.player2Name) + 2);
    public int bannerHeight = 0;
    public int bannerMaxHeight = 80;
    public int bannerPhase = 0;
    public int scrollX = 0;
    public int courtHalfWidth = MathUtil.screenWidth;
    public int introTimer = 300;
    public String hintText = "";
    public int fadeIn = 0;
    public int menuState = 0;
    public static int initStep;
    public static boolean chasing;
    public int pixelX = 0;
    public int pixelY = 0;
    public int pixelDestX = 0;
    public int pathLength = 16;
    /**
     * The path arrays are sized from pathLength when the object is built. Changing pathLength
     * afterwards overruns the arrays and arcHeights.
     */
    public int pathPosX[] = new int[pathLength];
    public int pathPosY[] = new int[pathLength];
    public int pathVelX[] = new int[pathLength];
    public int pathVelY[] = new int[pathLength];
    public int arcHeights[] = {
        0, 12, 24, 30, 32, 32, 32, 32, 32, 30, 
        28, 28, 22, 16, 12, 2
    };
    public boolean boostReady = false;
    public boolean crashFlag = false;
    public int comboCount = 0;
    public int aiChoice = 0;
    public boolean pendingReset = false;
    public int cooldown2 = 0;
    public boolean frontEndShown = false;
    public int grabFlag;
    public int gearStage;
    public int dialogMode;
    public int lastShotZ;
}
