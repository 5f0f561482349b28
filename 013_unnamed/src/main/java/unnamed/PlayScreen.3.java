/*
 * Draws and drives the main match screen: a heads-up display with two mirrored pairs of meters,
 * team emblems and a scoreboard with a clock, plus full-screen title, help, pause, menu, result
 * and end-of-round pages chosen by the caller. Several pages share scrolling state: msgX moves a
 * two-tile marquee and is advanced only by paintResults and paintRaceEnd. The clock is the whole
 * part of the 16.16 value angle2; it is read by the HUD, by isClockRunning and so by update, which
 * switches between idle and active logic each tick. prepareShot fills the particle arrays with an
 * arced path from the ball's start toward finishLineX and then sets phase to 6.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen
    extends BaseScreen implements InputListener {
	/**
	 * Static, so one image is shared by every PlayScreen; drawCourt draws it only when it is
	 * non-null.
	 */
	public static Image image;

    /**
     * Paints the in-play overlay: two top boost bars, two energy bars, both team emblems in their
     * frames, the score panel with the clock, and then the cursor and banner layers when their
     * flags are set.
     */
    private void paintHud(Graphics g) {
        // Widens the clip once to twice the screen size and clears the flag, so later paints skip
        // this until something sets clipDirty again.
        if (Animation.clipDirty) {
            g.setClip(0, 0, Scale.width * 2, Scale.height * 2);
            Animation.clipDirty = false;
        }

        int i = Scale.scaleX(56);
        int j = Scale.scaleX(56);
        int k = Scale.scaleY(6);
        int l = Scale.scaleX(9);
        // Right-hand x is measured from the screen's right edge by the frame sprite's width, so
        // the right bars mirror the left ones.
        int j1 = Scale.width - (energyFrameSprite.getFrameWidth(0) + Scale.scaleX(4)) + Scale.scaleX(20);
        int k1 = Scale.scaleY(3);
        boolean flag = false;
        // Below full value the left boost bar is drawn steadily and the flash count restarts; at
        // full value it blinks until flashCount reaches 16 and then stays lit.
        if (boostTimers[0] < 0x640000) {
            flag = true;
            flashCount = 0;
        }
        if (flashCount >= 16)
            flag = true;
        if (flag) {
            // Fill is the timer's ratio to 0x640000, in 16.16: a timer of 0x320000 gives (0x320000
            // << 16) / 0x640000 = 32768, half of the 65536 that a full timer gives.
            drawGradientOval(g, l, k1, i, k, (int) (((long) boostTimers[0] << 16) / 0x640000L), 0x9e4000, 0xfef779, false);
        } else {
            if (blinkPhase)
                drawGradientOval(g, l, k1, i, k, (int) (((long) boostTimers[0] << 16) / 0x640000L), 0x9e4000, 0xfef779, false);
            // blinkTimer climbs from 0 to 5 over five paints and the sixth paint toggles the
            // phase, so each on or off span lasts six frames.
            if (blinkTimer > 4) {
                blinkPhase = !blinkPhase;
                blinkTimer = 0;
                // Sends event 10 only on the first toggle after dirty was set, and only when
                // menuIndex is 0; clearing dirty keeps it from repeating.
                if (menuIndex == 0 && dirty) {
                    onKeyEvent(10);
                    dirty = false;
                }
                flashCount++;
            } else {
                blinkTimer++;
            }
        }
        // The right boost bar uses the same scaling with the gradient colours swapped and the last
        // flag set.
        drawGradientOval(g, j1, k1, i, k, (int) (((long) boostTimers[1] << 16) / 0x640000L), 0xfef779, 0x9e4000, true);
        int l1 = Scale.scaleX(27);
        int i2 = Scale.width - (energyFrameSprite.getFrameWidth(0) + Scale.scaleX(4)) + Scale.scaleX(3);
        int j2 = Scale.scaleX(14);
        // The left energy bar reads slot activeTrack and the right one reads slot 2 + ballFrame of
        // the same four-entry array.
        drawGradientOval(g, l1, j2, j, k, (int) (((long) energy[activeTrack] << 16) / 0x640000L), 0x6dd1, 0x97a2ff, false);
        drawGradientOval(g, i2, j2, j, k, (int) (((long) energy[2 + ballFrame] << 16) / 0x640000L), 0x97a2ff, 0x6dd1, true);
        int k2 = Scale.scaleX(4);
        int l2 = Scale.width - (energyFrameSprite.getFrameWidth(0) + Scale.scaleX(4));
        int i3 = Scale.scaleX(1);
        // Each side's emblem is the centerAnimation frame indexed by that side's selected team,
        // drawn before its frame sprite so the frame overlays it.
        centerAnimation.drawFrame(g, GameApp.selectedTeams[0], k2 + Scale.scaleX(2), i3 + Scale.scaleY(13));
        energyFrameSprite.drawFrame(g, 0, k2, i3);
        centerAnimation.drawFrame(g, GameApp.selectedTeams[1], l2 + Scale.scaleX(59), i3 + Scale.scaleY(13));
        // The right frame is the same frame 0 drawn with transform 2, anchored at the mirrored x
        // l2.
        energyFrameSprite.drawFrameTransformed(g, 0, l2, i3, 2);
        int j3 = Scale.height - Scale.scaleY(23);
        // While paused the whole score panel blinks.
        if (pauseFrames > 0) {
            // blink the score panel while paused
            if (pulseCounter < 16) {
                pulseCounter++;
            } else {
                pulseCounter = 0;
            }
            // pulseCounter runs 1..16 and then 0, a 17-frame cycle, and the panel shows for the
            // nine frames where it is 0 to 8.
            if (pulseCounter >= 0 && pulseCounter <= 8) {
                clockSprite.drawFrame(g, 0, (Scale.width >> 1) - (clockSprite.getFrameWidth(0) >> 1) - 1, Scale.height - clockSprite.getFrameHeight(0));
                // Each score is centred on a point scaleX(27) left or right of the screen centre
                // by subtracting half its text width.
                int k3 = (Scale.width >> 1) - Scale.scaleX(27) - (Resources.textFont.stringWidth((new StringBuffer()).append("").append(aimVector[0]).toString()) >> 1);
                Resources.textFont.drawString(g, (new StringBuffer()).append("").append(aimVector[0]).toString(), k3, j3, textStyle);
                int l3 = (Scale.width >> 1) + Scale.scaleX(27) - (Resources.textFont.stringWidth((new StringBuffer()).append("").append(aimVector[1]).toString()) >> 1);
                Resources.textFont.drawString(g, (new StringBuffer()).append("").append(aimVector[1]).toString(), l3, j3, textStyle);
                // Whole seconds are taken by shifting the magnitude, so the value truncates toward
                // zero: angle2 = 200 << 16 shows 200.
                Draw.drawCentered(g, Resources.textFont, (new StringBuffer()).append("").append((angle2 < 0 ? -(-angle2 >> 16) : angle2 >> 16)).toString(), (Scale.height - clockSprite.getFrameHeight(0)) + Scale.scaleY(11));
            }
        } else {
            clockSprite.drawFrame(g, 0, (Scale.width >> 1) - (clockSprite.getFrameWidth(0) >> 1) - 1, Scale.height - clockSprite.getFrameHeight(0));
            int k3 = (Scale.width >> 1) - Scale.scaleX(27) - (Resources.textFont.stringWidth((new StringBuffer()).append("").append(aimVector[0]).toString()) >> 1);
            Resources.textFont.drawString(g, (new StringBuffer()).append("").append(aimVector[0]).toString(), k3, j3, textStyle);
            int l3 = (Scale.width >> 1) + Scale.scaleX(27) - (Resources.textFont.stringWidth((new StringBuffer()).append("").append(aimVector[1]).toString()) >> 1);
            Resources.textFont.drawString(g, (new StringBuffer()).append("").append(aimVector[1]).toString(), l3, j3, textStyle);
            Draw.drawCentered(g, Resources.textFont, (new StringBuffer()).append("").append((angle2 < 0 ? -(-angle2 >> 16) : angle2 >> 16)).toString(), (Scale.height - clockSprite.getFrameHeight(0)) + Scale.scaleY(11));
        }
        // Event 9 is sent on every paint in which the whole seconds read 10 or 5 and menuIndex is
        // 0.
        if ((angle2 < 0 ? -(-angle2 >> 16) : angle2 >> 16) == 10 || (angle2 < 0 ? -(-angle2 >> 16) : angle2 >> 16) == 5) {
            if (menuIndex == 0)
                onKeyEvent(9);
        }
        if (flashing || isFading)
            paintCursor(g);
        if (isScored)
            paintBanner(g);
    }

    /**
     * Slides the two names in from opposite sides by 32 pixels per paint, clamping each at its
     * resting spot.
     */
    public final void paintBanner(Graphics g) {
        // The player's name starts at Scale.width + 2 and moves left until it rests at scaleX(32).
        if (nameX > Scale.scaleX(32))
            nameX -= 32;
        else
            nameX = Scale.scaleX(32);
        // The opponent's name starts off the left edge and moves right until its right end sits
        // scaleX(32) from the screen edge.
        if (nameWidth < Scale.width - (Resources.titleFont.stringWidth(opponentName) + Scale.scaleX(32)))
            nameWidth += 32;
        else
            nameWidth = Scale.width - (Resources.titleFont.stringWidth(opponentName) + Scale.scaleX(32));
        if (nameX == Scale.scaleX(32))
            Resources.titleFont.stringWidth(opponentName);
        // The two names are drawn one font height above and below a quarter of the screen height.
        Draw.drawAt(g, Resources.titleFont, playerName, nameX, (Scale.height >> 2) - Resources.titleFont.getHeight());
        Draw.drawAt(g, Resources.titleFont, opponentName, nameWidth, (Scale.height >> 2) + Resources.titleFont.getHeight());
    }

    /**
     * Draws the power meter at a position that moves opposite to camX and scrollX.
     */
    public final void paintCursor(Graphics g) {
        int i = 0;
        int j = 0;
        drawPowerMeter(g, meterWidth - camX, Scale.scaleY(50) - scrollX);
    }

    /**
     * Help page: background, two centred title-font lines from the string table, then soft keys.
     */
    public final void paintHelp(Graphics g) {
        drawBackground(g);
        Draw.drawCentered(g, Resources.titleFont, (new StringBuffer()).append("").append(Strings.get(206)).append("").toString(), Scale.scaleY(20));
        Draw.drawCentered(g, Resources.titleFont, (new StringBuffer()).append("").append(Strings.get(207)).append("").toString(), Scale.scaleY(48));
        Draw.drawSoftKeys(g, 1, 1, 0, 0xffffff);
    }

    /**
     * Title page: the mode or level text, the scrolling marquee, the venue logo and the current
     * level label.
     */
    public final void paintTitle(Graphics g) {
        drawBackground(g);
        if (Animation.clipDirty) {
            g.setClip(0, 0, Scale.width * 2, Scale.height * 2);
            Animation.clipDirty = false;
        }

        // Quick mode shows a fixed table string; any other mode shows the name of the current
        // stage, wrapped to the screen width less scaleX(16).
        if (gameMode == Draw.quickMode)
            statusMessage = Draw.wrapText((new StringBuffer()).append("").append(Strings.get(224)).append("").toString(), Scale.width - Scale.scaleX(16));
        else
            statusMessage = Draw.wrapText(getLevelName(GameApp.currentStage), Scale.width - Scale.scaleX(16));
        Draw.drawParagraph(g, Resources.textFont, statusMessage, Scale.scaleX(8), Scale.scaleY(200));
        // Two marquee tiles sit side by side, so with msgX running from minus one tile width up to
        // 0 the strip scrolls with no gap.
        Draw.marquee.drawFrame(g, 0, 0 + msgX, Scale.scaleY(180) );
        Draw.marquee.drawFrame(g, 0, 0 + Draw.marquee.frames[0].getWidth() + msgX, Scale.scaleY(180));
        // Venues 0 to 3 each draw their own logo at y = scaleY(64); any other venue value draws
        // none.
        if(GameApp.venue==0){
        Draw.firstCourtLogo.drawFrame(g, 0, (Scale.width >> 1) - (Draw.firstCourtLogo.getFrameWidth(0) >> 1), Scale.scaleY(64));}
        else if(GameApp.venue==1){
        Draw.secondCourtLogo.drawFrame(g, 0, (Scale.width >> 1) - (Draw.firstCourtLogo.getFrameWidth(0) >> 1), Scale.scaleY(64));}
        else if(GameApp.venue==2){
        Draw.thirdCourtLogo.drawFrame(g, 0, (Scale.width >> 1) - (Draw.firstCourtLogo.getFrameWidth(0) >> 1), Scale.scaleY(64));}
        else if(GameApp.venue==3){
        Draw.fourthCourtLogo.drawFrame(g, 0, (Scale.width >> 1) - (Draw.firstCourtLogo.getFrameWidth(0) >> 1), Scale.scaleY(64));}
        Draw.drawSoftKeys(g, 1, 2, 0, 0xffffff);
        Draw.drawCentered(g, Resources.titleFont, StageSelectScreen.getCurrentLevelLabel(), Scale.scaleY(12));
    }

    /**
     * Results page: advances the marquee, closes black bars in from top and bottom, then shows one
     * side's panel and text.
     */
    public final void paintResults(Graphics g) {
        g.setColor(0);
        // msgX moves one pixel per paint and wraps back to minus one tile width on reaching 0.
        if (msgX < 0) {
            msgX++;
        } else {
            msgX = -Draw.marquee.frames[0].getWidth();
        }
        String s;
        // Nothing but the soft keys is drawn until introTimer has dropped to zero or below.
        if (introTimer <= 0) {
            switch (attemptsLeft) {
            case 0:
                // lastHit grows by 16 per paint and is clamped to hoopCenterX; on a 320-pixel
                // screen that target is 106, so it steps 0, 16, …, 96, 106 and the next paint
                // moves attemptsLeft on to 1.
                if (lastHit < hoopCenterX) {
                    lastHit += 16;
                    if (lastHit > hoopCenterX)
                        lastHit = hoopCenterX;
                } else {
                    lastHit = hoopCenterX;
                    attemptsLeft++;
                }
                break;
            }
            // Once the bars are fully closed, alternate rows below the top bar are striped.
            if (lastHit == hoopCenterX) {
                g.setColor(0);
                fillStripes(g, 0, hoopCenterX, Scale.width, Scale.height - hoopCenterX);
            }
            // Each bar is lastHit pixels tall, one at the top edge and one at the bottom edge.
            g.fillRect(0, 0, Scale.width, lastHit);
            g.fillRect(0, Scale.height - lastHit, Scale.width, lastHit);
            if (attemptsLeft != 0) {
                // An even crowdBoo shows the first side's panel sliding in from the left; an odd
                // one shows the opponent sliding in from the right.
                if ((crowdBoo % 2) == 0) {

                    // Resetting panelY off screen and bannerScroll below zero restarts the other
                    // panel's slide when crowdBoo changes parity.
                    panelY = Scale.width;
                    if (bannerScroll < 0) {
                        bannerScroll += 32;
                    } else {
                        bannerScroll = 0;
                    }
                    if (bannerScroll > 0)
                        bannerScroll = 0;
                    PartSelectScreen.drawParts(g, bannerScroll, hoopCenterY);
                    s = Draw.wrapText(getHintText(GameApp.selectedTeams[0], flashFrames), Scale.width - PartSelectScreen.baseLayer.getFrameWidth(0));
                    Draw.drawParagraph(g, Resources.textFont, s, CharacterSelect.getBaseSprite().cellWidth(0), 4);
                } else {
                    bannerScroll = 0 - CharacterSelect.getBaseSprite().cellWidth(0);
                    // panelY falls by 32 per paint until the opponent panel's left edge is one
                    // cell width from the right edge.
                    if (panelY > Scale.width - CharacterSelect.getBaseSprite().cellWidth(0)) {
                        panelY -= 32;
                    } else {
                        panelY = Scale.width - CharacterSelect.getBaseSprite().cellWidth(0);
                    }
                    if (panelY < Scale.width - CharacterSelect.getBaseSprite().cellWidth(0))
                        panelY = Scale.width - CharacterSelect.getBaseSprite().cellWidth(0);
                    CharacterSelect.drawOpponent(g, panelY, Scale.height - CharacterSelect.getBaseImage().getHeight() - Resources.textFont.getHeight());

                    s = Draw.wrapText(getActionText(GameApp.selectedTeams[1], flightVy), Scale.width - PartSelectScreen.baseLayer.getFrameWidth(0));
                    Draw.drawParagraph(g, Resources.textFont, s, Scale.scaleX(4), Scale.scaleY(224));
                }
                // The prompt is wrapped onto lines placed higher when it is wider than the screen
                // less three soft-key cells; otherwise one line sits 14 pixels above the bottom.
                if (Resources.textFont.stringWidth((new StringBuffer()).append("").append(Strings.get(65)).append("").toString()) > Scale.width - Resources.softKeySprite.cellWidth(0) * 3) {
                    s = Draw.wrapText((new StringBuffer()).append("").append(Strings.get(65)).append("").toString(), Scale.width - Resources.softKeySprite.cellWidth(0));
                    Draw.drawCenteredLines(g, Resources.textFont, s, Scale.height - 28);
                } else {
                    Draw.drawCentered(g, Resources.textFont, (new StringBuffer()).append("").append(Strings.get(65)).append("").toString(), Scale.height - 14);
                }
            }
        }
        // The soft-key labels differ between the intro period and the results display.
        if (introTimer > 0) {
            Draw.drawSoftKeys(g, 1, 2, 0, 0xffffff);
            return;
        } else {
            Draw.drawSoftKeys(g, 1, 0, 0, 0xffffff);
            return;
        }
    }

    /**
     * Score page: a title line, the parts preview, and the same prompt as the results page with a
     * two-cell width limit.
     */
    public final void paintScores(Graphics g) {
        drawBackground(g);
        Draw.drawCentered(g, Resources.titleFont, (new StringBuffer()).append("").append(Strings.get(61)).append("").toString(), Scale.scaleY(8));
        PartSelectScreen.drawPreview(g);
        String s;
        if (Resources.textFont.stringWidth((new StringBuffer()).append("").append(Strings.get(65)).append("").toString()) > Scale.width - Resources.softKeySprite.cellWidth(0) * 2) {
            s = Draw.wrapText((new StringBuffer()).append("").append(Strings.get(65)).append("").toString(), Scale.width - Resources.softKeySprite.cellWidth(0));
            Draw.drawCenteredLines(g, Resources.textFont, s, Scale.height - 28);
        } else {
            Draw.drawCentered(g, Resources.textFont, (new StringBuffer()).append("").append(Strings.get(65)).append("").toString(), Scale.height - 14);
        }
        Draw.drawSoftKeys(g, 1, 0, 0, 0xffffff);
    }

    /**
     * Pause page: two centred title-font lines from the string table, then soft keys.
     */
    public final void paintPause(Graphics g) {
        drawBackground(g);
        Draw.drawCentered(g, Resources.titleFont, (new StringBuffer()).append("").append(Strings.get(208)).append("").toString(), Scale.scaleY(20));
        Draw.drawCentered(g, Resources.titleFont, (new StringBuffer()).append("").append(Strings.get(209)).append("").toString(), Scale.scaleY(42));
        Draw.drawSoftKeys(g, 1, 1, 0, 0xffffff);
    }
    /**
     * Settings page: one wrapped paragraph chosen by whether the mode is league mode.
     */
    public final void paintSettings(Graphics g) {
        drawBackground(g);
        String s = "";
        Font font = Resources.titleFont;
        Draw.drawCenteredLines(g, font, s, Scale.height - Resources.titleFont.getHeight() * 4);
        if (gameMode == Draw.leagueMode)
            s = Draw.wrapTextFor(font, (new StringBuffer()).append("").append(Strings.get(269)).append("").toString(), Scale.width - Scale.scaleX(8));
        else
            s = Draw.wrapTextFor(font, (new StringBuffer()).append("").append(Strings.get(270)).append("").toString(), Scale.width - Scale.scaleX(8));
        Draw.drawCenteredLines(g, font, s, Scale.scaleY(20));
        Draw.drawSoftKeys(g, 1, 1, 0, 0xffffff);
    }

    /**
     * Menu page: same layout as the settings page with a different pair of table strings.
     */
    public final void paintMenu(Graphics g) {
        drawBackground(g);
        String s = "";
        Font font = Resources.titleFont;
        Draw.drawCenteredLines(g, font, s, Scale.height - Resources.titleFont.getHeight() * 4);
        if (gameMode == Draw.leagueMode)
            s = Draw.wrapTextFor(font, (new StringBuffer()).append("").append(Strings.get(257)).append("").toString(), Scale.width - Scale.scaleX(8));
        else
            s = Draw.wrapTextFor(font, (new StringBuffer()).append("").append(Strings.get(258)).append("").toString(), Scale.width - Scale.scaleX(8));
        Draw.drawCenteredLines(g, font, s, Scale.scaleY(20));
        Draw.drawSoftKeys(g, 1, 1, 0, 0xffffff);
    }

    /**
     * End-of-round page: menuState picks the winner text, the score page or the final tally, then
     * the marquee and soft keys are drawn unless busy.
     */
    public final void paintRaceEnd(Graphics graphics) {
        // Parts are drawn so their bottom sits at scaleY(144); team 3 is placed lower, at
        // scaleY(160).
        int i = Scale.scaleY(144) - CharacterSelect.baseSprites[0].getFrameHeight(0);
        if (GameApp.selectedTeams[0] == 3)
            i = Scale.scaleY(160) - CharacterSelect.baseSprites[0].getFrameHeight(0);
        int j = 16;
        if (msgX < 0) {
            msgX++;
        } else {
            msgX = -Draw.marquee.frames[0].getWidth();
        }
        // Equal scores force the final-tally case whatever menuState was before.
        if (aimVector[0] == aimVector[1])
            menuState = 1;
        switch (menuState) {
        default:
            break;

        case 0:
            drawBackground(graphics);
            // Modes 2 and 5 show a team-specific message, and only while not busy; other modes
            // show a fixed message.
            if (gameMode2 == 2 || gameMode2 == 5) {
                if (!busy) {
                    
                    Draw.drawCentered(graphics, Resources.textFont, (new StringBuffer()).append("").append(Strings.get(243)).append("").append(" ").append(playerName).toString(), j);
                    PartSelectScreen.drawParts(graphics, Scale.scaleX(80), i);
                    String s = Draw.wrapText(getTeamText(GameApp.selectedTeams[0], gameTick), Scale.scaleY(200));
                    Draw.drawCenteredLines(graphics, Resources.textFont, s, Scale.scaleY(224));
                    
                }
            } else {
                Draw.drawCentered(graphics, Resources.titleFont, (new StringBuffer()).append("").append(Strings.get(244)).append("").append(" ").append(playerName).toString(), j);
                String s = Draw.wrapText((new StringBuffer()).append("").append(Strings.get(226)).append("").toString(), Scale.scaleY(200));
                PartSelectScreen.drawParts(graphics, Scale.scaleX(80), i);
                Draw.drawCenteredLines(graphics, Resources.textFont, s, Scale.scaleY(224));
            }
            break;

        case 2:
            paintScores(graphics);
            break;

        case 1:
            // In mode 5 the tally is replaced by the countdown page; the break leaves only the
            // switch, so the soft-key step below still runs.
            if (gameMode2 == 5) {
                paintCountdown(graphics);
                break;
            }
            drawBackground(graphics);
            Draw.drawCentered(graphics, Resources.titleFont, (new StringBuffer()).append("").append(Strings.get(227)).append(" ").toString(), Scale.scaleY(8));
            Draw.drawCentered(graphics, Resources.titleFont, playerName, Scale.scaleY(40));
            Draw.drawCentered(graphics, Resources.titleFont, (new StringBuffer()).append("").append(aimVector[0]).toString(), Scale.scaleY(56));
            Draw.drawCentered(graphics, Resources.titleFont, opponentName, Scale.scaleY(80));
            Draw.drawCentered(graphics, Resources.titleFont, (new StringBuffer()).append("").append(aimVector[1]).toString(), Scale.scaleY(98));
            Draw.drawCentered(graphics, Resources.titleFont, buildScoreText(gameMode2), Scale.scaleY(200));
            Draw.drawCenteredLines(graphics, Resources.textFont, buildStatusText(gameMode2), Scale.scaleY(232));
            break;
        }
        if (!busy) {
            // Mode 5 hides the marquee but keeps the soft keys.
            if (gameMode2 != 5) {
                Draw.marquee.drawFrame(graphics, 0, 0 + msgX, Scale.scaleY(180));
                Draw.marquee.drawFrame(graphics, 0, 0 + Draw.marquee.frames[0].getWidth() + msgX, Scale.scaleY(180));
            }
            Draw.drawSoftKeys(graphics, 1, 0, 0, 0xffffff);
        }
    }

    /**
     * Draws a black horizontal line on every second row from row 0 up to row l, from x = i to x =
     * k.
     */
    public final void fillStripes(Graphics g, int i, int j, int k, int l) {
        g.setColor(0);
        for (int i1 = 0; i1 < l; i1 += 2) {
            g.drawLine(i, i1, k, i1);
        }
    }

    /**
     * Draws the background, a centred trophy sprite and a wrapped table string near the bottom.
     */
    private void paintCountdown(Graphics graphics) {
        drawBackground(graphics);
        Draw.trophySprite.drawFrame(graphics, 0, (Scale.width >> 1) - (Draw.trophySprite.getFrameWidth(0) >> 1), Scale.scaleY(80));
        String s = Draw.wrapText((new StringBuffer()).append("").append(Strings.get(107)).append("").toString(), Scale.width - Scale.scaleX(16));
        Draw.drawParagraph(graphics, Resources.textFont, s, Scale.scaleX(8), Scale.scaleY(262));
    }

    /**
     * Draws the court image offset by the level's x and y adjustments and the caller's scroll
     * offsets, after updating the camera.
     */
    private void drawCourt(Graphics g, int offsetX, int offsetY) {
        try {
            // one-time setup of players and ball on the first draw
            if (effectTimer == 0) {
                initPlayer(0);
                initPlayer(1);
                positionBall(0, 8);
                changeState(2);
                // The counter leaves 0 after setup so it is not repeated; it is static, so setting
                // it back to 0 makes the next draw run setup again.
                effectTimer++;
            }
            // currentLevel is 1-based and selects a row of frameSizes, whose columns 4 and 5 hold
            // the scaled x and y shifts; a level outside 1 to 4 throws, is caught below, and
            // nothing is drawn.
            int i = Scale.scaleX(frameSizes[currentLevel - 1][4]);
            int j = Scale.scaleY(frameSizes[currentLevel - 1][5]);
            if (Animation.clipDirty) {
                g.setClip(0, 0, Scale.width * 2, Scale.height * 2);
                Animation.clipDirty = false;
            }
            updateCamera();
            if (image != null) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the offsets place the image's
                // top-left corner.
                g.drawImage(image, -offsetX + i, -offsetY + j, 20);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Reports whether play may continue: never while paused, and otherwise only when no
     * auto-advance, crash or exit confirmation is pending and the clock is below roundTime.
     */
    public final boolean isClockRunning() {
        if (pauseFrames > 0) {
            return false;
        }
        // At construction angle2 is roundTime << 16, whose whole part equals roundTime, so this is
        // false until angle2 drops below that value.
        if (!autoAdvance && !crashed && !confirmExit && (angle2 < 0 ? -(-angle2 >> 16) : angle2 >> 16) < roundTime) {
            return true;
        }
        return false;
    }

    /**
     * Runs one logic tick, first letting the AI act and then running exactly one of the idle or
     * active updates.
     */
    public final void update() {
        // The AI runs only when enabled, when play is not active, when auto-advance is off and
        // when the turn value is not the opponent team plus 2.
        if (Draw.aiEnabled && !active && TurnState.current() != GameApp.selectedTeams[1] + 2 && !autoAdvance) {
            runAi();
        }
        // A stopped clock ends active play in the same tick, so updateIdle runs instead of
        // updateActive.
        if (active && !isClockRunning()) {
            active = false;
        }
        if (!active) {
            updateIdle();
            return;
        }
        updateActive();
    }

    /**
     * Sets up a shot: converts start and goal to pixels, builds an arced 16-point path between
     * them, derives step ratios, picks the bounce or draw flag and enters phase 6.
     */
    private void prepareShot() {
        // roll only matters outside mode 0, where a roll of 0 is the one case that sets drawFlag
        // instead of bouncing.
        int roll = Draw.random(0, 100);
        ballState = 0;
        // positions below are 16.16 fixed point
        targetX = ballStartX[mode] - (camX < 0 ? -(-camX << 16) : camX << 16);
        targetY = ballStartY[mode] - (Scale.scaleY(64) < 0 ? -(-Scale.scaleY(64) << 16) : Scale.scaleY(64) << 16);
        ballVelZ = ballStartX[mode];
        cursorY = ballStartY[mode];
        // The goal x is the finish line in screen space (finishLineX - camX), shifted to 16.16
        // with the sign kept.
        int goalX = finishLineX - camX < 0 ? -(-(finishLineX - camX) << 16) : finishLineX - camX << 16;
        int goalY = 3604480;
        // dunkCount, ballHeight and lastCarY hold the start x, goal x and start y as whole pixels,
        // truncated toward zero.
        dunkCount = targetX < 0 ? -(-targetX >> 16) : targetX >> 16;
        ballHeight = goalX < 0 ? -(-goalX >> 16) : goalX >> 16;
        lastCarY = targetY < 0 ? -(-targetY >> 16) : targetY >> 16;
        int dx = goalX - targetX;
        int dy = goalY - targetY;
        // Steps are the pixel distance divided by the point count with integer division: a
        // 90-pixel gap over 16 points gives 5, so the last point lands at start + 75 rather than
        // at the goal.
        int stepY = Math.abs(dy < 0 ? -(-dy >> 16) : dy >> 16) / maxParticles;
        int stepX = Math.abs(dx < 0 ? -(-dx >> 16) : dx >> 16) / maxParticles;
        for (int n = 0; n < maxParticles; n++) {
            // Points walk left when the goal is left of the start and right otherwise.
            if (ballHeight < dunkCount) {
                particleX[n] = dunkCount - stepX * n;
            } else {
                particleX[n] = dunkCount + stepX * n;
            }
            // Each point rises stepY per index and is lifted by arcHeights[n] more, giving a bow
            // that peaks at 32 pixels in the middle entries and falls back to 2 at the end.
            particleY[n] = lastCarY - stepY * n - arcHeights[n];
            particleVX[n] = particleX[n];
            // particleVY2 follows the same straight line without the arc, shifted down by
            // scaleY(64).
            particleVY2[n] = lastCarY - stepY * n + Scale.scaleY(64);
        }
        try {
            // stepX is checked first because a zero step would divide by zero; a zero stepY is
            // divided as a single pixel step, so comboCount is always set.
            if (stepX > 0) {
                // Both ratios are a 16.16 distance divided by a 16.16 step, giving a 16.16 count:
                // dx = 90 << 16 with stepX = 5 gives 18 << 16.
                shotsMade = (int) (((long) dx << 16) / (stepX < 0 ? -(-stepX << 16) : stepX << 16));
            }
            comboCount = (int) (((long) dy << 16) / (Math.max(stepY, 1) << 16));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // In mode 0 the choice depends on bounceCount2, and bouncing pins it at 8; in other modes
        // it depends on the random roll.
        if (mode == 0) {
            if (bounceCount2 <= 8) {
                bouncing = true;
                drawFlag = false;
                bounceCount2 = 8;
            } else {
                bouncing = false;
                drawFlag = true;
            }
        } else if (roll > 0) {
            bouncing = true;
            drawFlag = false;
            bounceCount2 = 8;
        } else {
            bouncing = false;
            drawFlag = true;
        }
        phase = 6;
    }


    /**
     * Key-state holders; the first is built with false and the rest with true.
     */
    public KeyState fuelMeter = new KeyState(false);
    public KeyState bottomMeter = new KeyState(true);
    public KeyState boostMeter = new KeyState(true);
    public KeyState downKey = new KeyState(true);
    public KeyState bufferTwo = new KeyState(true);
    public KeyState ballMeter = new KeyState(true);
    public Anim carSprite;
    public Animation basketballSprite;
    public Animation energyFrameSprite;
    public Animation clockSprite;
    public Animation centerAnimation;
    

    
    /**
     * One row per level, indexed by currentLevel - 1; drawCourt reads columns 4 and 5 as the court
     * image's x and y shifts.
     */
    public int[][] frameSizes = {
      {0, 0, 0, 0, 11, 0},{0, 0, 0, 0, 10, 0},{0,0,0,0,10,0},{0,0,0,0,10,0}

    };
    /**
     * Static selector read by paintRaceEnd: 2 and 5 change the winner text, and 5 also swaps the
     * tally for the countdown page and hides the marquee.
     */
    public static int gameMode2 = -1;
    public int camX = Scale.scaleX(30);
    public int scrollX = 0;
    public int rowHeight = Scale.scaleX(64);
    /**
     * Computed once from the scale when the class loads.
     */
    public static final int finishLineX = Scale.scaleX(150);
    public static final int finishLineY = Scale.scaleY(150);
    public static final int meterWidth = Scale.scaleX(125);
    public static final int barWidth = Scale.scaleX(54);
    /**
     * Start coordinates in 16.16, indexed by mode.
     */
    public int[] ballStartX = new int[2];
    public int[] ballStartY = new int[2];
    /**
     * Four energy slots: the HUD reads one left slot through activeTrack and one right slot
     * through 2 + ballFrame.
     */
    public int[] energy = new int[4];
    public int activeTrack = 0;
    public int ballFrame = 0;
    /**
     * Left and right boost values; 0x640000 counts as a full bar in the HUD.
     */
    public int[] boostTimers = new int[2];
    /**
     * The two sides' scores, drawn on the score panel and the final tally; equal values force the
     * tally page.
     */
    public int[] aimVector = new int[2];
    public static int roundTime = 200;
    /**
     * Computed from roundTime when the class loads, so a later change to roundTime does not change
     * it.
     */
    public static int warningTime = roundTime - 5;
    // remaining round time in 16.16 fixed point
    public int angle2 = roundTime < 0 ? -(-roundTime << 16) : roundTime << 16;
    public int mode = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int ballVelZ = 0;
    public int cursorY = 0;
    public int shotsMade = 0;
    public int comboCount = 0;
    public int accel = FixedPoint.parse("0.3");
    public int phase = 0;
    public int bonusTimer = 0;
    public boolean drawFlag = false;
    public boolean actionLocked = false;
    public boolean autoTurn = false;
    public boolean flashing = false;
    public boolean isScored = false;
    public boolean autoAdvance = true;
    public boolean crashed = false;
    public boolean confirmExit = false;
    public boolean dirty = true;
    public int friction = FixedPoint.parse("0.6");
    private int menuIndex;
    
    public static int gameMode = Draw.quickMode;
    public static String playerName = "";
    public static String opponentName = "";
    /**
     * 1-based level used to index frameSizes.
     */
    public static int currentLevel = 1;
    public int bounceCount2;
    public boolean isFading = false;
    public boolean blinkPhase = true;
    public int blinkTimer = 0;
    public int flashCount = 0;
    public int pulseCounter = 0;
    /**
     * Starts just past the right edge so the banner's first slide begins off screen.
     */
    public int nameX = Scale.width + 2;
    /**
     * Starts just past the left edge, using the opponent name's width at construction time.
     */
    public int nameWidth = 0 - (Resources.titleFont.stringWidth(opponentName) + 2);
    public int lastHit = 0;
    /**
     * Final height of each closing bar on the results page, a third of the screen height.
     */
    public int hoopCenterX = Scale.height / 3;
    public int hoopCenterY = 0;
    public int attemptsLeft = 0;
    public int bannerScroll = 0;
    public int panelY = Scale.width;
    /**
     * While positive, paintResults shows only the soft keys.
     */
    public int introTimer = 300;
    public String statusMessage = "";
    public int msgX = 0;
    public int menuState = 0;
    /**
     * Static setup guard read by drawCourt; 0 means the players and ball still need setting up.
     */
    public static int effectTimer;
    /**
     * Static, so every instance sees the same active flag that update reads and clears.
     */
    public static boolean active;
    public int dunkCount = 0;
    public int lastCarY = 0;
    public int ballHeight = 0;
    /**
     * Length of the four particle arrays and divisor of the path steps; arcHeights has 16 entries,
     * one per point.
     */
    public int maxParticles = 16;
    public int[] particleX = new int[maxParticles];
    public int[] particleY = new int[maxParticles];
    public int[] particleVX = new int[maxParticles];
    public int[] particleVY2 = new int[maxParticles];
    /**
     * Extra upward lift for each path point, indexed by point number in prepareShot.
     */
    public int[] arcHeights = {0, 12, 24, 30, 32, 32, 32, 32, 32, 30, 28, 28, 22, 16, 12, 2};
    public int ballState = 0;
    public int gameTick = 0;
    public boolean bouncing = false;
    public int pauseFrames = 0;
    public boolean busy = false;
    public int crowdBoo;
    public int flashFrames;
    public int flightVy;
}
