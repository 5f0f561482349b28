/*
 * Draws the in-match HUD and the screens shown around a match, and plots the arc of a shot.
 * update() runs updateState() or handleInput() each frame, depending on whether play is idle. The
 * draw methods read shared state: the scores in aimPos, the gauges in ballVelocity and energy, and
 * the 16.16 remaining count in anchorX. Many fields are animation counters that the draw calls
 * advance themselves, so each call moves a slide, blink or bar one step. resetShot2 fills the four
 * key-point arrays from posX/posY and sets phase to 6.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements ChoiceListener {
    public static Image backgroundImage;
    public static int matchLength = 200;
    public static int counter = 0;
    /**
     * Evaluated once when the class initializes, from the starting matchLength of 200, so it is
     * 195; assigning matchLength later leaves it unchanged.
     */
    public static int limitScore = GameScreen.matchLength - 5;
    public Animator2 backButton = new Animator2(true);
    public Animator2 angleMeter = new Animator2(true);
    public Animator2 exitButton = new Animator2(true);
    public Menu leftSprite;
    public Menu dialogImage;
    public Sprite ballShadowSprite;
    public Sprite accuracyArrowSprite;
    public Sprite backSprite;
    public Sprite cannonRenderer;
    public Sprite hudPanel;
    public int[][] shotTable = {{0, 0, 0, 0, 11, 0}, {0, 0, 0, 0, 10, 0}, {0, 0, 0, 0, 10, 0}, {0, 0, 0, 0, 10, 0}};
    public static int activeIndex = -1;
    public int baseX = GameScreen2.toScreenX(0);
    public int[] posX = new int[2];
    public int[] posY = new int[2];
    /**
     * drawStatusBars reads index activePlayer for the left gauge and index 2 + activeSide for the
     * right one, so activeSide must stay 0 or 1.
     */
    public int[] energy = new int[4];
    public int activePlayer = 0;
    public int activeSide = 0;
    /**
     * Values are 16.16, and 6553600 (100.0) fills a bar; index 0 feeds the left bar and its blink,
     * index 1 the right bar.
     */
    public int[] ballVelocity = new int[2];
    /**
     * Drawn as the left and right scores; equal values make drawResultPanel show the score
     * summary.
     */
    public int[] aimPos = new int[2];
    // match length in 16.16 fixed point
    public int anchorX = GameScreen.matchLength < 0 ? -(-GameScreen.matchLength << 16) : GameScreen.matchLength << 16;
    public int scale = 65536;
    public int currentIndex = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int comboCount2 = 0;
    public int animFrame2 = 0;
    public int currentShot = 0;
    public int drag = 0;
    public int phase = 0;
    public int direction = 1;
    public int panelDepth = FixedMath.parseFixed("90");
    public boolean attacking = false;
    public boolean actionChanged = false;
    public boolean animDone = false;
    public boolean flashing = false;
    public boolean inIntro = true;
    public boolean inMenu = false;
    public boolean aiming = false;
    public boolean firstHit = true;
    public int chargeAmount = 0;
    public static int gameMode = MathUtil.defaultMode;
    public static String nameA = "";
    public static String nameB = "";
    public int bounceCount;
    public boolean fireHeld = false;
    public int angle;
    public boolean blinkOn = true;
    public int blinkTicks = 0;
    public int assistCount = 0;
    public int flashFrame2 = 0;
    /**
     * nameA's banner x starts just past the right edge and drawTitleBanner slides it left.
     */
    public int courtLeft = GameScreen2.screenWidth + 2;
    /**
     * nameB's banner x starts one name width plus 2 pixels off the left edge and slides right.
     */
    public int courtRight = 0 - (MathUtil.titleFont.stringWidth(GameScreen.nameB) + 2);
    public int barWidth = 0;
    /**
     * Full height of each letterbox bar in drawTurnPanel: one third of the screen height.
     */
    public int barMaxWidth = GameScreen2.screenHeight / 3;
    public int bannerOffset = 0;
    public int barState = 0;
    public int avatarOffset = 0;
    public int avatarX = GameScreen2.screenWidth;
    public int introTimer = 300;
    public String levelText = "";
    public int introTimer2 = 0;
    public int comboTimer = 0;
    public static int initState;
    public static boolean inGame;
    public int dribbleTime = 0;
    public int passTarget = 0;
    public int endXTile = 0;
    /**
     * Number of arc key points; the four arrays below are sized from it at construction, so it
     * must not change afterwards, and arcHeights needs at least this many entries.
     */
    public int capacity = 16;
    public int[] keyX = new int[capacity];
    public int[] keyY = new int[capacity];
    public int[] keyX2 = new int[capacity];
    public int[] keyY2 = new int[capacity];
    /**
     * Height of the ball above its shadow line at each key point. It is subtracted from keyY, so
     * the ball rises and falls over the 16 points.
     */
    public int[] arcHeights = {0, 12, 24, 30, 32, 32, 32, 32, 32, 30, 28, 28, 22, 16, 12, 2};
    public int crowdNoise = 0;
    public int shotRecoveryTimer = 0;
    public boolean isBlocked = false;
    public int blockedCount = 0;
    public boolean frontEndActive = false;
    public int landingX;
    public int landingScore;
    public int landingCount;
    private int endTimer;

    private void drawStatusBars(Graphics g) {
        // While Sprite.resetClip is raised, the clip is reset to twice the screen size in each
        // direction and the flag is lowered, so only the first draw that sees the flag does the
        // reset.
        if (Sprite.resetClip) {
            g.setClip(0, 0, GameScreen2.screenWidth * 2, GameScreen2.screenHeight * 2);
            Sprite.resetClip = false;
        }
        boolean steady = false;
        int unusedX = 0;
        int unusedY = 0;
        int barHeight = GameScreen2.toScreenY(6);
        int unusedOffset = 0;
        // Below 100.0 the left gauge is drawn steadily and the blink count restarts. At or above
        // it the bar blinks until 16 toggles have passed, then draws steadily again.
        if (ballVelocity[0] < 6553600) {
            steady = true;
            assistCount = 0;
        }
        if (assistCount >= 16) {
            steady = true;
        }
        if (steady) {
            // The fill fraction is velocity over 100.0 in 16.16: a velocity of 3276800 (50.0)
            // gives 32768, half a bar.
            drawGradientBar(g, 15, 5, 58, barHeight, (int) (((long) ballVelocity[0] << 16) / 6553600L), 10371072, 16709497, false);
        } else {
            if (blinkOn) {
                drawGradientBar(g, 15, 5, 58, barHeight, (int) (((long) ballVelocity[0] << 16) / 6553600L), 10371072, 16709497, false);
            }
            // blinkTicks runs 0 to 5, so the bar toggles on every sixth call. The first toggle
            // with endTimer at 0 sends key 10, and firstHit keeps it to once.
            if (blinkTicks > 4) {
                blinkOn = !blinkOn;
                blinkTicks = 0;
                if (endTimer == 0 && firstHit) {
                    handleKey(10);
                    firstHit = false;
                }
                assistCount++;
            } else {
                blinkTicks++;
            }
        }
        // The right-hand bars use the same scale with their two colours swapped and the last
        // argument true.
        drawGradientBar(g, 410, 5, 58, barHeight, (int) (((long) ballVelocity[1] << 16) / 6553600L), 16709497, 10371072, true);
        drawGradientBar(g, 31, 15, 58, barHeight, (int) (((long) energy[activePlayer] << 16) / 6553600L), 28113, 9937663, false);
        drawGradientBar(g, 395, 15, 58, barHeight, (int) (((long) energy[2 + activeSide] << 16) / 6553600L), 9937663, 28113, true);
        int leftX = GameScreen2.toScreenX(4);
        int rightX = GameScreen2.screenWidth - (backSprite.getFrameWidth(0) + GameScreen2.toScreenX(4));
        int topY = GameScreen2.toScreenX(1);
        // Each HUD panel shows the frame given by that side's player index next to the back
        // sprite; the right back sprite is drawn with transform 2.
        hudPanel.draw(g, GameApp.playerIndices[0], leftX + GameScreen2.toScreenX(2) - 3, topY + GameScreen2.toScreenY(16) - 6);
        backSprite.draw(g, 0, leftX, topY);
        hudPanel.draw(g, GameApp.playerIndices[1], rightX + 59, topY + GameScreen2.toScreenY(16) - 6);
        backSprite.drawTransformed(g, 0, rightX, topY, 2);
        int scoreY = GameScreen2.screenHeight - GameScreen2.toScreenY(35);
        // While blockedCount is positive the score block flashes. flashFrame2 cycles through 0 to
        // 16 and the block shows on frames 0 to 8, which is 9 of every 17 calls.
        if (blockedCount > 0) {
            if (flashFrame2 < 16) {
                flashFrame2++;
            } else {
                flashFrame2 = 0;
            }
            if (flashFrame2 >= 0 && flashFrame2 <= 8) {
                cannonRenderer.draw(g, 0, (GameScreen2.screenWidth >> 1) - (cannonRenderer.getFrameWidth(0) >> 1) - 1, GameScreen2.screenHeight - cannonRenderer.getFrameHeight(0));
                // Each score is centred toScreenX(22) either side of the middle by subtracting
                // half its text width, then moved 14 pixels inwards.
                int leftScoreX = (GameScreen2.screenWidth >> 1) - GameScreen2.toScreenX(22)
                        - (MathUtil.textFont.stringWidth(new StringBuffer().append("").append(aimPos[0]).toString()) >> 1);
                MathUtil.textFont.drawString(g, new StringBuffer().append("").append(aimPos[0]).toString(), leftScoreX + 14, scoreY + 12, textAnchor);
                int rightScoreX = (GameScreen2.screenWidth >> 1) + GameScreen2.toScreenX(22)
                        - (MathUtil.textFont.stringWidth(new StringBuffer().append("").append(aimPos[1]).toString()) >> 1);
                MathUtil.textFont.drawString(g, new StringBuffer().append("").append(aimPos[1]).toString(), rightScoreX - 14, scoreY + 12, textAnchor);
                // The middle figure is anchorX's whole part, truncated towards zero rather than
                // floored, so a value of -1.5 shows as -1.
                MathUtil.drawCenteredText(g, MathUtil.textFont,
                        new StringBuffer().append("").append(anchorX < 0 ? -(-anchorX >> 16) : anchorX >> 16).toString(),
                        GameScreen2.screenHeight - cannonRenderer.getFrameHeight(0) + GameScreen2.toScreenY(11));
            }
        } else {
            cannonRenderer.draw(g, 0, (GameScreen2.screenWidth >> 1) - (cannonRenderer.getFrameWidth(0) >> 1) - 1, GameScreen2.screenHeight - cannonRenderer.getFrameHeight(0));
            int leftScoreX = (GameScreen2.screenWidth >> 1) - GameScreen2.toScreenX(22) - (MathUtil.textFont.stringWidth(new StringBuffer().append("").append(aimPos[0]).toString()) >> 1);
            MathUtil.textFont.drawString(g, new StringBuffer().append("").append(aimPos[0]).toString(), leftScoreX + 14, scoreY + 12, textAnchor);
            int rightScoreX = (GameScreen2.screenWidth >> 1) + GameScreen2.toScreenX(22) - (MathUtil.textFont.stringWidth(new StringBuffer().append("").append(aimPos[1]).toString()) >> 1);
            MathUtil.textFont.drawString(g, new StringBuffer().append("").append(aimPos[1]).toString(), rightScoreX - 14, scoreY + 12, textAnchor);
            MathUtil.drawCenteredText(g, MathUtil.textFont, new StringBuffer().append("").append(anchorX < 0 ? -(-anchorX >> 16) : anchorX >> 16).toString(),
                    GameScreen2.screenHeight - cannonRenderer.getFrameHeight(0) + GameScreen2.toScreenY(11));
        }
        // On each call that sees a whole count of 10 or 5 with endTimer at 0, key 9 is sent.
        if (((anchorX < 0 ? -(-anchorX >> 16) : anchorX >> 16) == 10 || (anchorX < 0 ? -(-anchorX >> 16) : anchorX >> 16) == 5) && endTimer == 0) {
            handleKey(9);
        }
        // The charge overlay draws while animDone or fireHeld is set. The name banner follows it
        // while flashing is set, so the banner is drawn on top.
        if (animDone || fireHeld) {
            drawOverlay(g);
        }
        if (flashing) {
            drawTitleBanner(g);
        }
    }

    private void drawTitleBanner(Graphics g) {
        // Each call moves nameA 32 pixels left until it clamps at toScreenX(32). It moves nameB 32
        // pixels right until its right edge sits toScreenX(32) from the screen edge. The clamps
        // stop the last step from overshooting.
        if (courtLeft > GameScreen2.toScreenX(32)) {
            courtLeft -= 32;
        } else {
            courtLeft = GameScreen2.toScreenX(32);
        }
        if (courtRight < GameScreen2.screenWidth - (MathUtil.titleFont.stringWidth(nameB) + GameScreen2.toScreenX(32))) {
            courtRight += 32;
        } else {
            courtRight = GameScreen2.screenWidth - (MathUtil.titleFont.stringWidth(nameB) + GameScreen2.toScreenX(32));
        }
        if (courtLeft == GameScreen2.toScreenX(32)) {
            MathUtil.titleFont.stringWidth(nameB);
        }
        MathUtil.drawTextAt(g, MathUtil.titleFont, nameA, courtLeft, (GameScreen2.screenHeight >> 2) - MathUtil.titleFont.getHeight());
        MathUtil.drawTextAt(g, MathUtil.titleFont, nameB, courtRight, (GameScreen2.screenHeight >> 2) + MathUtil.titleFont.getHeight());
    }

    private void drawOverlay(Graphics g) {
        drawCharge(g);
    }

    public final void drawTitleScreen(Graphics g) {
        drawBackdrop(g);
        if (Sprite.resetClip) {
            g.setClip(0, 0, GameScreen2.screenWidth * 2, GameScreen2.screenHeight * 2);
            Sprite.resetClip = false;
        }
        // The default mode shows fixed text 224; other modes show the current level's team name.
        // Both are wrapped to the screen width less toScreenX(16).
        if (gameMode == MathUtil.defaultMode) {
            levelText = MathUtil.wrapText(new StringBuffer().append("").append(Strings.get(224)).append("").toString(), GameScreen2.screenWidth - GameScreen2.toScreenX(16));
        } else {
            levelText = MathUtil.wrapText(getTeamName(GameApp.iCurrentLevel), GameScreen2.screenWidth - GameScreen2.toScreenX(16));
        }
        MathUtil.drawLinesAt(g, MathUtil.textFont, levelText, GameScreen2.toScreenX(20), GameScreen2.toScreenY(200));
        // iLocation picks one of four location sprites; any other value draws none. All four are
        // centred using the first sprite's frame width.
        if (GameApp.iLocation == 0) {
            MathUtil.firstLocationSprite.draw(g, 0, (GameScreen2.screenWidth >> 1) - (MathUtil.firstLocationSprite.getFrameWidth(0) >> 1), GameScreen2.toScreenY(64));
        } else if (GameApp.iLocation == 1) {
            MathUtil.secondLocationSprite.draw(g, 0, (GameScreen2.screenWidth >> 1) - (MathUtil.firstLocationSprite.getFrameWidth(0) >> 1), GameScreen2.toScreenY(64));
        } else if (GameApp.iLocation == 2) {
            MathUtil.thirdLocationSprite.draw(g, 0, (GameScreen2.screenWidth >> 1) - (MathUtil.firstLocationSprite.getFrameWidth(0) >> 1), GameScreen2.toScreenY(64));
        } else if (GameApp.iLocation == 3) {
            MathUtil.fourthLocationSprite.draw(g, 0, (GameScreen2.screenWidth >> 1) - (MathUtil.firstLocationSprite.getFrameWidth(0) >> 1), GameScreen2.toScreenY(64));
        }
        MathUtil.drawSoftKeys(g, 1, 2, 0, 16777215);
        MathUtil.drawCenteredText(g, MathUtil.titleFont, MenuScreen.currentLabel(), GameScreen2.toScreenY(12));
    }

    private void drawTurnPanel(Graphics g) {
        g.setColor(0);
        // A negative introTimer2 counts up by one per call and stops at 0.
        if (introTimer2 < 0) {
            introTimer2++;
        }
        // Until introTimer reaches 0 only the soft keys are drawn; after that the letterbox bars
        // close in from the top and bottom.
        if (introTimer <= 0) {
            switch (barState) {
                case 0:
                    // The bars grow 16 pixels per call and clamp to barMaxWidth; barState becomes
                    // 1 only on the call after they are full. With a 320-pixel screen barMaxWidth
                    // is 106, so the widths run 16, 32 … 96, then 106, and barState changes on the
                    // next call.
                    if (barWidth < barMaxWidth) {
                        barWidth += 16;
                        if (barWidth > barMaxWidth) {
                            barWidth = barMaxWidth;
                        }
                        break;
                    }
                    barWidth = barMaxWidth;
                    barState++;
                    break;
                default:
                    break;
            }
            if (barWidth == barMaxWidth) {
                g.setColor(0);
                // At full width, every other row from the top down to screenHeight - barMaxWidth
                // is lined in black before the bars are filled.
                drawScanlines(g, 0, GameScreen2.screenWidth, GameScreen2.screenHeight - barMaxWidth);
            }
            g.fillRect(0, 0, GameScreen2.screenWidth, barWidth);
            g.fillRect(0, GameScreen2.screenHeight - barWidth, GameScreen2.screenWidth, barWidth);
            if (barState != 0) {
                // alternate turns show the first or the second player
                if (landingX % 2 == 0) {
                    // Resetting avatarX here makes the second player slide in again from the edge
                    // on an odd turn. The first player's offset climbs 32 per call and clamps at
                    // 0.
                    avatarX = GameScreen2.screenWidth;
                    if (avatarOffset < 0) {
                        avatarOffset += 32;
                    } else {
                        avatarOffset = 0;
                    }
                    if (avatarOffset > 0) {
                        avatarOffset = 0;
                    }
                    Panel.paintFirstPlayer(g, avatarOffset, bannerOffset);
                    String label = MathUtil.wrapText(getTeamLabel(GameApp.playerIndices[0], landingScore), GameScreen2.screenWidth - Panel.portraitSprite.getFrameWidth(0));
                    MathUtil.drawLinesAt(g, MathUtil.textFont, label, CharSelectScreen.getPlayerSprite().getWidth(0), 4);
                } else {
                    // In the same way, avatarOffset is reset to one sprite width off the left.
                    // avatarX moves 32 pixels left per call until it clamps where the sprite meets
                    // the right edge.
                    avatarOffset = 0 - CharSelectScreen.getPlayerSprite().getWidth(0);
                    if (avatarX > GameScreen2.screenWidth - CharSelectScreen.getPlayerSprite().getWidth(0)) {
                        avatarX -= 32;
                    } else {
                        avatarX = GameScreen2.screenWidth - CharSelectScreen.getPlayerSprite().getWidth(0);
                    }
                    if (avatarX < GameScreen2.screenWidth - CharSelectScreen.getPlayerSprite().getWidth(0)) {
                        avatarX = GameScreen2.screenWidth - CharSelectScreen.getPlayerSprite().getWidth(0);
                    }
                    CharSelectScreen.paintSecondPlayer(g, avatarX, GameScreen2.screenHeight - CharSelectScreen.getPortraitImage().getHeight() - MathUtil.textFont.getHeight());
                    String label = MathUtil.wrapText(getTeamStatLabel(GameApp.playerIndices[1], landingCount), GameScreen2.screenWidth - Panel.portraitSprite.getFrameWidth(0));
                    MathUtil.drawLinesAt(g, MathUtil.textFont, label, GameScreen2.toScreenX(4), GameScreen2.toScreenY(224));
                }
                if (MathUtil.textFont.stringWidth(new StringBuffer().append("").append(Strings.get(65)).append("").toString())
                        > GameScreen2.screenWidth - MathUtil.softKeySprite.getWidth(0) * 3) {
                    String label = MathUtil.wrapText(new StringBuffer().append("").append(Strings.get(65)).append("").toString(),
                            GameScreen2.screenWidth - MathUtil.softKeySprite.getWidth(0));
                    MathUtil.drawCenteredLines(g, MathUtil.textFont, label, GameScreen2.screenHeight - 28);
                } else {
                    MathUtil.drawCenteredText(g, MathUtil.textFont, new StringBuffer().append("").append(Strings.get(65)).append("").toString(),
                            GameScreen2.screenHeight - 14);
                }
            }
        }
        // The second soft-key argument is 2 while introTimer is positive and 0 afterwards.
        if (introTimer > 0) {
            MathUtil.drawSoftKeys(g, 1, 2, 0, 16777215);
            return;
        }
        MathUtil.drawSoftKeys(g, 1, 0, 0, 16777215);
    }

    private void drawPauseMenu(Graphics g) {
        drawBackdrop(g);
        MathUtil.drawCenteredText(g, MathUtil.titleFont, new StringBuffer().append("").append(Strings.get(206)).append("").toString(), GameScreen2.toScreenY(20));
        MathUtil.drawCenteredText(g, MathUtil.titleFont, new StringBuffer().append("").append(Strings.get(207)).append("").toString(), GameScreen2.toScreenY(48));
        MathUtil.drawSoftKeys(g, 1, 1, 0, 16777215);
    }

    private void drawInstructions(Graphics g) {
        drawBackdrop(g);
        String blank = "";
        TextFont font = MathUtil.titleFont;
        MathUtil.drawCenteredLines(g, font, blank, GameScreen2.screenHeight - MathUtil.titleFont.getHeight() * 4);
        String text;
        // specialMode selects text 257 and every other mode selects 258; the text is wrapped in
        // the title font to the screen width less toScreenX(8).
        if (gameMode == MathUtil.specialMode) {
            text = MathUtil.wrapTextWithFont(font, new StringBuffer().append("").append(Strings.get(257)).append("").toString(), GameScreen2.screenWidth - GameScreen2.toScreenX(8));
        } else {
            text = MathUtil.wrapTextWithFont(font, new StringBuffer().append("").append(Strings.get(258)).append("").toString(), GameScreen2.screenWidth - GameScreen2.toScreenX(8));
        }
        MathUtil.drawCenteredLines(g, font, text, GameScreen2.toScreenY(20));
        MathUtil.drawSoftKeys(g, 1, 1, 0, 16777215);
    }

    private void drawAboutScreen(Graphics g) {
        drawBackdrop(g);
        String blank = "";
        TextFont font = MathUtil.titleFont;
        MathUtil.drawCenteredLines(g, font, blank, GameScreen2.screenHeight - MathUtil.titleFont.getHeight() * 4);
        String text;
        // As in drawInstructions, specialMode picks text 269 and other modes pick 270.
        if (gameMode == MathUtil.specialMode) {
            text = MathUtil.wrapTextWithFont(font, new StringBuffer().append("").append(Strings.get(269)).append("").toString(), GameScreen2.screenWidth - GameScreen2.toScreenX(8));
        } else {
            text = MathUtil.wrapTextWithFont(font, new StringBuffer().append("").append(Strings.get(270)).append("").toString(), GameScreen2.screenWidth - GameScreen2.toScreenX(8));
        }
        MathUtil.drawCenteredLines(g, font, text, GameScreen2.toScreenY(20));
        MathUtil.drawSoftKeys(g, 1, 1, 0, 16777215);
    }

    private void drawOptionsMenu(Graphics g) {
        drawBackdrop(g);
        MathUtil.drawCenteredText(g, MathUtil.titleFont, new StringBuffer().append("").append(Strings.get(208)).append("").toString(), GameScreen2.toScreenY(20));
        MathUtil.drawCenteredText(g, MathUtil.titleFont, new StringBuffer().append("").append(Strings.get(209)).append("").toString(), GameScreen2.toScreenY(42));
        MathUtil.drawSoftKeys(g, 1, 1, 0, 16777215);
    }

    private void drawGameOver(Graphics g) {
        drawBackdrop(g);
        MathUtil.drawCenteredText(g, MathUtil.titleFont, new StringBuffer().append("").append(Strings.get(61)).append("").toString(), GameScreen2.toScreenY(8));
        Panel.paint(g);
        // Here the prompt wraps once it is wider than the screen less two soft-key widths, one
        // width fewer than in drawTurnPanel.
        if (MathUtil.textFont.stringWidth(new StringBuffer().append("").append(Strings.get(65)).append("").toString()) > GameScreen2.screenWidth - MathUtil.softKeySprite.getWidth(0) * 2) {
            String text = MathUtil.wrapText(new StringBuffer().append("").append(Strings.get(65)).append("").toString(), GameScreen2.screenWidth - MathUtil.softKeySprite.getWidth(0));
            MathUtil.drawCenteredLines(g, MathUtil.textFont, text, GameScreen2.screenHeight - 28);
        } else {
            MathUtil.drawCenteredText(g, MathUtil.textFont, new StringBuffer().append("").append(Strings.get(65)).append("").toString(), GameScreen2.screenHeight - 14);
        }
        MathUtil.drawSoftKeys(g, 1, 0, 0, 16777215);
    }

    private void drawResultPanel(Graphics g) {
        int unused = 0;
        int portraitY = 32;
        // Player index 3's portrait is placed so its bottom sits at toScreenY(160); the other
        // players start at y 32.
        if (GameApp.playerIndices[0] == 3) {
            portraitY = GameScreen2.toScreenY(160) - CharSelectScreen.playerSprites[0].getFrameHeight(0);
        }
        // A tie sets comboTimer to 1, so the score summary is shown, and the field keeps that
        // value after this call.
        if (aimPos[0] == aimPos[1]) {
            comboTimer = 1;
        }
        switch (comboTimer) {
            case 0:
                drawBackdrop(g);
                // In case 0, outcomes 2 and 5 use text 243 with the first player's attribute
                // label, and their text is drawn only while frontEndActive is clear. The other
                // outcomes use texts 244 and 226.
                if (activeIndex != 2 && activeIndex != 5) {
                    MathUtil.drawCenteredText(g, MathUtil.titleFont,
                            new StringBuffer().append("").append(Strings.get(244)).append("").append(" ").append(nameA)
                            .toString(), 16);
                    String text = MathUtil.wrapText(new StringBuffer().append("").append(Strings.get(226)).append("").toString(), GameScreen2.toScreenY(200));
                    Panel.paintFirstPlayer(g, GameScreen2.toScreenX(80), portraitY);
                    MathUtil.drawCenteredLines(g, MathUtil.textFont, text, GameScreen2.toScreenY(224));
                    break;
                }
                if (!frontEndActive) {
                    MathUtil.drawCenteredText(g, MathUtil.textFont,
                            new StringBuffer().append("").append(Strings.get(243)).append("").append(" ").append(nameA)
                            .toString(), 16);
                    Panel.paintFirstPlayer(g, GameScreen2.toScreenX(80), portraitY);
                    String text = MathUtil.wrapText(getAttributeLabel(GameApp.playerIndices[0], shotRecoveryTimer), GameScreen2.toScreenY(200));
                    MathUtil.drawCenteredLines(g, MathUtil.textFont, text, GameScreen2.toScreenY(224));
                }
                break;
            case 1:
                // Outcome 5 shows the victory art in place of the score summary.
                if (activeIndex == 5) {
                    drawVictoryScreen(g);
                    break;
                }
                drawBackdrop(g);
                MathUtil.drawCenteredText(g, MathUtil.titleFont, new StringBuffer().append("").append(Strings.get(227)).append(" ").toString(), GameScreen2.toScreenY(8));
                MathUtil.drawCenteredText(g, MathUtil.titleFont, nameA, GameScreen2.toScreenY(40));
                MathUtil.drawCenteredText(g, MathUtil.titleFont, new StringBuffer().append("").append(aimPos[0]).toString(), GameScreen2.toScreenY(56));
                MathUtil.drawCenteredText(g, MathUtil.titleFont, nameB, GameScreen2.toScreenY(80));
                MathUtil.drawCenteredText(g, MathUtil.titleFont, new StringBuffer().append("").append(aimPos[1]).toString(), GameScreen2.toScreenY(98));
                MathUtil.drawCenteredText(g, MathUtil.titleFont, buildLevelText(), GameScreen2.toScreenY(200));
                MathUtil.drawCenteredLines(g, MathUtil.textFont, buildStatusText(activeIndex), GameScreen2.toScreenY(232));
                break;
            case 2:
                drawGameOver(g);
                break;
            default:
                break;
        }
        // The soft keys are left off while frontEndActive is set.
        if (!frontEndActive) {
            MathUtil.drawSoftKeys(g, 1, 0, 0, 16777215);
        }
    }

    private static void drawScanlines(Graphics g, int left, int right, int height) {
        g.setColor(0);
        // Black lines are drawn on the even rows from 0 up to height - 1, from x left to x right.
        for (int y = 0; y < height; y += 2) {
            g.drawLine(left, y, right, y);
        }
    }

    private void drawVictoryScreen(Graphics g) {
        drawBackdrop(g);
        MathUtil.resultSprite.draw(g, 0, (GameScreen2.screenWidth >> 1) - (MathUtil.resultSprite.getFrameWidth(0) >> 1), GameScreen2.toScreenY(80));
        String text = MathUtil.wrapText(new StringBuffer().append("").append(Strings.get(107)).append("").toString(), GameScreen2.screenWidth - GameScreen2.toScreenX(16));
        MathUtil.drawLinesAt(g, MathUtil.textFont, text, GameScreen2.toScreenX(8), GameScreen2.toScreenY(262));
    }

    private void drawIntro(Graphics g) {
        try {
            // An initState of 0 triggers a one-time load of both players' animations, the starting
            // action and the starting animation. initState is static, so setting it back to 0
            // repeats the load.
            if (initState == 0) {
                loadPlayerAnimation(0);
                loadPlayerAnimation(1);
                setAction(0, 8);
                setAnimation(2);
                initState++;
            }
            int unused = 0;
            if (Sprite.resetClip) {
                g.setClip(0, 0, GameScreen2.screenWidth * 2, GameScreen2.screenHeight * 2);
                Sprite.resetClip = false;
            }
            // backgroundImage may still be null; in that case only the clip reset happens.
            if (backgroundImage != null) {
                g.drawImage(backgroundImage, 0, 0, 0);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private boolean isIdle() {
        // Play counts as idle only when nothing is blocked, there is no intro, menu or aiming, and
        // anchorX's whole part is below matchLength. With the starting anchorX, whose whole part
        // equals matchLength, this is false.
        if (blockedCount > 0) {
            return false;
        }
        if (!inIntro && !inMenu && !aiming && (anchorX < 0 ? -(-anchorX >> 16) : anchorX >> 16) < matchLength) {
            return true;
        }
        return false;
    }

    public final void update() {
        // Once play is no longer idle, inGame is cleared and stays cleared here. update then runs
        // updateState each frame until inGame is set again.
        if (inGame && !isIdle()) {
            inGame = false;
        }
        if (!inGame) {
            updateState();
            return;
        }
        handleInput();
    }

    private void resetShot2() {
        int unusedA = 0;
        int unusedB = 0;
        int roll = MathUtil.randomRange(0, 100);
        crowdNoise = 0;
        // posX and posY hold 16.16 values, while baseX and toScreenY(64) are whole pixels shifted
        // up before subtracting, so targetX and targetY come out in 16.16.
        targetX = posX[currentIndex] - (baseX < 0 ? -(-baseX << 16) : baseX << 16);
        targetY = posY[currentIndex] - (GameScreen2.toScreenY(64) < 0 ? -(-GameScreen2.toScreenY(64) << 16) : GameScreen2.toScreenY(64) << 16);
        comboCount2 = posX[currentIndex];
        animFrame2 = posY[currentIndex];
        // The end point is (240 - baseX, 55.0) in 16.16, because 3604480 is 55 << 16.
        int endX = 240 - baseX < 0 ? -(-(240 - baseX) << 16) : 240 - baseX << 16;
        int endY = 3604480;
        dribbleTime = targetX < 0 ? -(-targetX >> 16) : targetX >> 16;
        endXTile = endX < 0 ? -(-endX >> 16) : endX >> 16;
        passTarget = targetY < 0 ? -(-targetY >> 16) : targetY >> 16;
        int deltaX = endX - targetX;
        int deltaY = endY - targetY;
        // Each step is the whole-pixel distance divided by capacity and rounded down, so the last
        // key point lands up to one step short of the end. For a start at x 40 and an end at x
        // 200, stepX is 10 and keyX runs 40, 50 … 190.
        int stepY = Math.abs(deltaY < 0 ? -(-deltaY >> 16) : deltaY >> 16) / capacity;
        int stepX = Math.abs(deltaX < 0 ? -(-deltaX >> 16) : deltaX >> 16) / capacity;
        // key points of the ball's arc and of its shadow
        for (int k = 0; k < capacity; k++) {
            // keyX walks towards the end whichever side it lies on. keyY always moves up the
            // screen by stepY, because stepY is an absolute value.
            if (endXTile < dribbleTime) {
                keyX[k] = dribbleTime - stepX * k;
            } else {
                keyX[k] = dribbleTime + stepX * k;
            }
            keyY[k] = passTarget - stepY * k - arcHeights[k];
            keyX2[k] = keyX[k];
            // The shadow follows the same line without the arc, shifted down by toScreenY(64).
            keyY2[k] = passTarget - stepY * k + GameScreen2.toScreenY(64);
        }
        try {
            if (stepX > 0) {
                // Dividing a 16.16 delta by the step in 16.16 gives the step count in 16.16, with
                // the sign of deltaX. In the example above, 160.0 over 10.0 gives 1048576, which
                // is 16.0.
                currentShot = (int) (((long) deltaX << 16) / (stepX < 0 ? -(-stepX << 16) : stepX << 16));
            }
            // A zero stepY is divided as a single unit step, so drag is always set. currentShot
            // is guarded and keeps its old value when stepX is 0.
            drag = (int) (((long) deltaY << 16) / (Math.max(stepY, 1) << 16));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The first index is blocked while bounceCount is at most 8, which also sets bounceCount
        // to 8; above 8 it attacks.
        if (currentIndex == 0) {
            if (bounceCount <= 8) {
                isBlocked = true;
                attacking = false;
                bounceCount = 8;
            } else {
                isBlocked = false;
                attacking = true;
            }
        } else if (roll > 0) {
            isBlocked = true;
            attacking = false;
            bounceCount = 8;
        } else {
            isBlocked = false;
            attacking = true;
        }
        // Phase 6 is set last, once the key points and flags are in place.
        phase = 6;
    }
}
