/*
 * Draws one frame of a two-player court match and also advances most of its own animation state,
 * so each paint call is one tick of timers, slide-ins and blink cycles. The order is fixed. It
 * first clears the screen and draws the court through a camera offset. Then come the players,
 * ring, ball and particles, then the countdown, charge and energy bars, score box, gauge ellipse,
 * banner and pause menu, all inside the pushed clip. After popClip it draws the full-screen
 * overlays: the game-over cut-in, the result screens, four confirmation dialogs and three timed
 * toasts. Several static flags are shared with other screens, and paint itself calls onKeyInput(9)
 * and onKeyInput(10) when certain bar and power values are reached.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dorbeno.j2me.lib.sys.FixedMath;
import unnamed.ColorBlend;
import unnamed.GameScreen;
import unnamed.GameView;
import unnamed.GroupSprite;
import unnamed.Listener;
import unnamed.Menu;
import unnamed.Screen;
import unnamed.SpriteSheet;
import unnamed.TextFont;

// Match screen: draws the court, both players and the ball, the score and
// timer bars, and the intro, result and menu overlays.
public final class GameScene extends Screen implements Listener {
    private static Image sprite;
    private static int frameCounter2 = 0;
    /**
     * Pause menu; its bounds size the backing rectangle drawn behind it, and its current() entry
     * is compared against effectsG to decide whether a cross mark is drawn.
     */
    private Menu input = new Menu();
    /**
     * Of the three GroupSprite fields, paint only reads effectsG, as the menu entry that can carry
     * a cross mark.
     */
    private GroupSprite effectsA = new GroupSprite(true);
    private GroupSprite effectsD = new GroupSprite(true);
    private GroupSprite effectsG = new GroupSprite(true);
    /**
     * The ball and its shadow are drawn only in the ball phases described at the ball drawing step
     * below.
     */
    private SpriteSheet ballSprite;
    private SpriteSheet ballShadowSprite;
    /**
     * Frame 0 of body is drawn for either player while that player is in a jump or cast state, and
     * for both players in phase 2.
     */
    private SpriteSheet body;
    private SpriteSheet arrowSprite;
    /**
     * energyBarSprite supplies the width that places the right-hand panels and bars against the
     * right screen edge.
     */
    private SpriteSheet energyBarSprite;
    private SpriteSheet centerSprite;
    private SpriteSheet arrowSprite2;
    /**
     * Static round state. Value 0 shows the countdown text. Values 2, 3, 5 and 6 pick which result
     * heading and summary the result overlay shows.
     */
    static int state = -1;
    /**
     * Horizontal camera scroll in pixels. It is subtracted from every world x before drawing,
     * stepped by bounceTable and capped at courtWidth once the table is used up.
     */
    private int offsetX;
    private int lastTick;
    private int courtWidth;
    /**
     * Computed once when the class loads from fixed design coordinates scaled to the current
     * screen. Every instance shares these values, and they do not follow later size changes.
     */
    private static int centerX = GameScreen.scaleXToPixels(150);
    private static int centerY = GameScreen.scaleYToPixels(150);
    private static int gaugeY = GameScreen.scaleYToPixels(40);
    private static int boardHeight = GameScreen.scaleYToPixels(32);
    /**
     * Player positions in 16.16 fixed point; index 0 is the left side (player 1) and index 1 the
     * right side.
     */
    private int[] posX;
    private int[] posY;
    /**
     * Energy values in 16.16 where 6553600 (100 << 16) fills a bar; the left bar reads index 0 and
     * the right bar reads index 2.
     */
    private int[] energy;
    /**
     * Jump charge per side in 16.16. A value of 100 << 16 fills the bar, and reaching it on side 0
     * starts the blink cycle.
     */
    private int[] jumpCharge;
    /**
     * Scores for side 0 and side 1, drawn in the center box and on the result screen; equal scores
     * force the result layout 1.
     */
    private int[] counts;
    /**
     * 16.16 value whose integer part is printed under the scores; integer values 5 and 10 trigger
     * onKeyInput(9) on every frame they persist while deathFrames is 0.
     */
    private int power;
    /**
     * Index of the player the ring follows, or a negative value when no player is controlled, in
     * which case the ring follows the ball and is drawn red.
     */
    private int playerSide;
    /**
     * Ball world position in 16.16; startY is the 16.16 ground line the shadow is drawn on, offset
     * down by 8 scaled pixels.
     */
    private int ballWorldX;
    private int ballWorldY;
    private int startY;
    /**
     * Round phase. Phase 0 draws the ring, phases 1, 3, 4, 5 and 6 draw the ball, and phase 2
     * draws both bodies.
     */
    private int phase;
    private int countdown;
    private boolean descending;
    private int currentAction;
    private int currentAction2;
    /**
     * Per-frame camera deltas. paint adds bounceTable[frameIndex] to offsetX and then decrements
     * frameIndex toward 0. Once frameIndex reaches 0, entry 0 is still added every frame, so it
     * acts as a steady drift.
     */
    private int[] bounceTable;
    private int frameIndex;
    /**
     * Countdown digit shown in state 0; 3, 2 and 1 show digits, 0 shows the start string and any
     * other value shows nothing.
     */
    private int countdown2;
    /**
     * bouncing drives the live gauge from bounceScale while the player is hurt; blinking drives a
     * short flashing gauge instead and takes precedence.
     */
    private boolean bouncing;
    private boolean invulnerable;
    /**
     * When set, paint draws the game-over cut-in after the clip is popped; counter, dropPhase,
     * panelOffset and flashFrame control it.
     */
    private boolean gameOver;
    /**
     * When set, paint draws the result overlay chosen by phase2 with the scrolling strip.
     */
    private boolean isMusicOn;
    /**
     * When set, a two-line confirmation dialog covers the screen and the pause menu is not drawn.
     */
    private boolean isVibrating;
    /**
     * Static dialog flags that outlive an instance: isShootPressed and dirtyFlagA each select a
     * load or save confirmation text by gameMode, and dirtyFlagB selects a third dialog;
     * fadeTimer2 clears the first two.
     */
    private static boolean isShootPressed = false;
    private static boolean dirtyFlagA = false;
    private static boolean dirtyFlagB = false;
    private boolean animating;
    private int bounceScale;
    /**
     * Compared with MenuScreen.stateChallenge to pick dialog texts, and with 0 to pick the result
     * title and the pending flag that controls the cross mark.
     */
    public static int gameMode = 0;
    /**
     * Side names shown on the sliding banner and the result screens; both start as empty strings.
     */
    private static String rankTextA = "";
    private static String rankTextB = "";
    /**
     * animator draws player 0 and celebrationAnim draws player 1, both at their feet position.
     */
    private SpritePlayer animator;
    private SpritePlayer celebrationAnim;
    /**
     * Gauge ellipse diameter in pixels; lives is the floor it is clamped to in the live gauge,
     * which turns it green.
     */
    private int barLength;
    /**
     * blinkTick counts 0..4 within one flash cycle and blinkCount counts cycles; blinking ends
     * after blinkCount passes 3.
     */
    private int blinkTick;
    private int blinkCount;
    private boolean blinking;
    private int lives;
    private int hitTimer;
    private String playerName;
    /**
     * Blink state for the full left jump bar: blinkDelay times each toggle and blinkCounter counts
     * toggles up to 16.
     */
    private boolean blinkToggle;
    private int blinkDelay;
    private int blinkCounter;
    /**
     * Cycles 0..16 while delay is positive; the score box is drawn only on ticks 0..8, so it
     * flashes.
     */
    private int flashTick;
    /**
     * Banner x positions that slide toward their resting places while invulnerable is set.
     */
    private int bannerX1;
    private int bannerX2;
    /**
     * Height of the black bars in the game-over cut-in; it grows until it equals centerX2.
     */
    private int panelOffset;
    private int centerX2;
    /**
     * Game-over cut-in step: 0 while the bars close, nonzero once they are closed and the
     * portraits and lines appear.
     */
    private int dropPhase;
    /**
     * Slide offsets for the cut-in portraits: hintOffset moves the player portrait in from the
     * left, screenWidth moves the opponent in from the right.
     */
    private int hintOffset;
    private int screenWidth;
    /**
     * While positive, the cut-in bars and portraits are not drawn, and a different menu bar
     * variant is shown.
     */
    int counter;
    /**
     * Scroll offset for MenuScreen.scrollStrip. It runs from minus one strip width up to 0 and
     * then wraps, so two strip copies tile seamlessly.
     */
    private int pressCount;
    /**
     * Selects the result layout: 0 shows a heading, portrait and quote, 1 shows names, scores and
     * a summary, and 2 shows a single heading with the skip hint.
     */
    private int phase2;
    /**
     * Court content (players, ring, ball and labels) is drawn only when this is positive.
     */
    private static int currentLevel;
    /**
     * Static pause flag. While set, the pause menu is drawn if isReadyToPlay() holds; otherwise
     * the flag is cleared.
     */
    public static boolean paused;
    private int counter2;
    /**
     * Quote index 0..3 used with the character index to pick the result-screen line; other values
     * give an empty line.
     */
    private int netTimer;
    private boolean attacking;
    private int delay;
    /**
     * Frame counters for three toasts; each is decremented once per paint and its message is shown
     * while it is positive.
     */
    private int introTimer;
    private int restartToast;
    private int fadeTimer2;
    private int rightShotTimer;
    public static int clipDirty;
    private int cooldown;
    /**
     * Screen y values that replace the body y of the left and right player during cast states.
     */
    private int ballScreenY;
    private int armScreenY;
    /**
     * flashTimer receives player 0's screen x each frame; flashFrame's parity picks which side the
     * cut-in shows.
     */
    private int flashTimer;
    private int flashFrame;
    /**
     * While nonzero, paint does not fire the onKeyInput calls tied to the jump bar and power
     * value.
     */
    private int deathFrames;

    public final void paint(Graphics graphics) {
        // The clip pushed here is popped before the overlays, so everything up to popClip is
        // confined to clipRect.
        GameScreen.pushClip(clipRect);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
        // Narrows the clip by one pixel on the left and right before the court is drawn.
        graphics.setClip(graphics.getClipX() + 1, graphics.getClipY(), graphics.getClipWidth() - 2,
                graphics.getClipHeight());
        // Applies the camera delta for this frame. frameIndex stops at 0, and the cap at
        // courtWidth only applies after the table has run out.
        offsetX += bounceTable[frameIndex];
        if (frameIndex > 0) {
            frameIndex--;
        }
        if (frameIndex == 0 && offsetX > courtWidth) {
            offsetX = courtWidth;
        }
        // Draws the court background scrolled by offsetX; the players and ball drawn next use the
        // same offset so they stay aligned with it.
        drawCameraView(graphics, offsetX, 0);
        if (currentLevel > 0) {
            // Positions are 16.16 fixed point; the shifts convert them to pixels, truncating toward zero.
            flashTimer = (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX;
            // The body sprite is shifted left by half of body.getX(0) and up by body.getY(0)
            // relative to the player's feet.
            int leftX = (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - (body.getX(0) >> 1) - offsetX;
            int leftY = (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - body.getY(0);
            // && binds tighter than ||, so the override applies in a jump state only while
            // cooldown is nonzero, and in every cast state.
            if (isJumpState(currentAction) && cooldown != 0 || isCastState(currentAction)) {
                leftY = ballScreenY;
            }
            // Phase 2 draws the body for both players regardless of their action.
            if (isCastState(currentAction) || isJumpState(currentAction) || phase == 2) {
                body.drawFrame(graphics, 0, leftX, leftY);
            }
            int rightX = (posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) - (body.getX(0) >> 1) - offsetX;
            int rightY = (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) - body.getY(0);
            // Only a cast state replaces the right player's y; a jump state keeps the feet-based
            // y.
            if (isCastState(currentAction2) || isJumpState(currentAction2) || phase == 2) {
                if (isCastState(currentAction2)) {
                    rightY = armScreenY;
                }
                body.drawFrame(graphics, 0, rightX, rightY);
            }
            // pulse is 5.0 (0x50000) times FixedMath.interpolate(0), multiplied in 64 bits and
            // shifted back to 16.16. For example, an interpolate value of 0x10000 gives 0x50000,
            // i.e. 5.0.
            int pulse = ((0x50000 ^ FixedMath.interpolate(0)) & 0x8000000) != 0
                    ? -(int) (-327680L * FixedMath.interpolate(0) >> 16)
                    : (int) (327680L * FixedMath.interpolate(0) >> 16);
            // Continuing the example, a pulse of 5.0 gives ringSize 15 + 5 = 20, so the arc is 40
            // pixels wide and 20 tall.
            int ringSize = 15 + (pulse < 0 ? -(-pulse >> 16) : pulse >> 16);
            int ringX;
            int ringY;
            // The ring sits under the controlled player, except in phases 3 and 5 or when no
            // player is controlled, where it follows the ball.
            if (phase != 3 && phase != 5 && playerSide >= 0) {
                // Subtracting ringSize centers the 2*ringSize-wide arc on the player, and
                // subtracting ringSize vertically puts its bottom edge at the player's feet.
                ringX = (posX[playerSide] < 0 ? -(-posX[playerSide] >> 16) : posX[playerSide] >> 16) - ringSize
                        - offsetX;
                ringY = (posY[playerSide] < 0 ? -(-posY[playerSide] >> 16) : posY[playerSide] >> 16) - ringSize;
            } else {
                ringX = (ballWorldX < 0 ? -(-ballWorldX >> 16) : ballWorldX >> 16) - ringSize - offsetX;
                // For the ball the arc is centered vertically on it, hence half of ringSize.
                ringY = (ballWorldY < 0 ? -(-ballWorldY >> 16) : ballWorldY >> 16) - (ringSize >> 1);
            }
            // The ring appears only in phase 0 and disappears as soon as either player is casting.
            if (phase == 0 && !isCastState(currentAction) && !isCastState(currentAction2)) {
                if (playerSide >= 0) {
                    // With a controlled player the ring has two layers: a darker yellow (0xAAAA00)
                    // outer arc 2 pixels larger on each side, then a bright yellow (0xFFFF00)
                    // inner arc. With no controlled player there is a single red (0xFF0000) arc.
                    graphics.setColor(11184640);
                    graphics.drawArc(ringX - 2, ringY - 2, ringSize + 2 << 1, ringSize + 4, 0, 360);
                    graphics.setColor(16776960);
                    graphics.drawArc(ringX, ringY, ringSize << 1, ringSize, 0, 360);
                } else {
                    graphics.setColor(16711680);
                    graphics.drawArc(ringX, ringY, ringSize << 1, ringSize, 0, 360);
                }
            }
            // The ball is visible in phases 1, 3, 4, 5 and 6, but in phase 6 only once counter2
            // has reached 2.
            if ((phase == 3 || phase == 1 || phase == 6 || phase == 4 || phase == 5) && (phase != 6 || counter2 >= 2)) {
                // The shadow is drawn before the ball so the ball covers it. The shadow stays on
                // the ground line startY while the ball follows ballWorldY.
                ballShadowSprite.drawFrame(graphics, 0, (ballWorldX < 0 ? -(-ballWorldX >> 16) : ballWorldX >> 16) - offsetX,
                        (startY < 0 ? -(-startY >> 16) : startY >> 16) + GameScreen.scaleYToPixels(8));
                ballSprite.drawFrame(graphics, 0, (ballWorldX < 0 ? -(-ballWorldX >> 16) : ballWorldX >> 16) - offsetX,
                        ballWorldY < 0 ? -(-ballWorldY >> 16) : ballWorldY >> 16);
            }
            // The player further down the court is drawn last so it overlaps the other one.
            if ((posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) > (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16)) {
                celebrationAnim.paint(graphics, (posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) - offsetX,
                        posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16, true);
                animator.paint(graphics, (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX,
                        posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16, true);
            } else {
                animator.paint(graphics, (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX,
                        posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16, true);
                celebrationAnim.paint(graphics, (posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) - offsetX,
                        posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16, true);
            }
            // Player 0 gets a floating label, made of a fixed prefix, the digit 1 and playerName,
            // placed 8 pixels above the animator's height over its feet.
            GameView.dialogFont.drawPlain(graphics,
                    new StringBuffer("\u73a9\u5bb6").append(1).append(" ").append(playerName).toString(),
                    (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX,
                    (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - animator.getHeight() - 8);
            // Fixed side labels sit in the bottom corners, 16 pixels above the font's line height
            // from the bottom, with the right one right-aligned by its measured width.
            GameView.dialogFont.drawPlain(graphics, "\u73a9\u5bb61", 2,
                    GameScreen.height - GameView.dialogFont.getLineHeight() - 16);
            GameView.dialogFont.drawPlain(graphics, "\u7535\u8111",
                    GameScreen.width - GameView.dialogFont.stringWidth("\u7535\u8111") - 2,
                    GameScreen.height - GameView.dialogFont.getLineHeight() - 16);
        }
        // Particles are drawn after the players and ball so they appear on top of them.
        drawParticles(graphics);
        switch (state) {
            case 0:
                // The countdown text shows only in state 0 while countdown2 is non-negative and
                // the game is not over.
                if (countdown2 >= 0 && !gameOver) {
                    // When SpriteSheet.clipReset is set, the clip is widened to twice the screen
                    // size and the flag cleared, which also drops the one-pixel inset set at the
                    // top.
                    if (SpriteSheet.clipReset) {
                        graphics.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
                        SpriteSheet.clipReset = false;
                    }
                    TextFont textFont = GameView.font;
                    String string;
                    switch (countdown2) {
                        case 0:
                            string = "\u5f00\u59cb !!!";
                            break;
                        case 1:
                            string = "1";
                            break;
                        case 2:
                            string = "2";
                            break;
                        case 3:
                            string = "3";
                            break;
                        default:
                            string = "";
                            break;
                    }
                    // Centers the text vertically by subtracting half the font line height from
                    // half the screen height.
                    MenuScreen.drawCenteredText(graphics, textFont, string,
                            (GameScreen.height >> 1) - (GameView.font.getLineHeight() >> 1));
                }
                break;
            default:
                break;
        }
        if (SpriteSheet.clipReset) {
            graphics.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
            SpriteSheet.clipReset = false;
        }
        // Bar sizes and positions are in design units scaled to the screen; both the jump and
        // energy bars are 56 units wide and 6 tall.
        int jumpBarWidth = GameScreen.scaleXToPixels(56);
        int energyBarWidth = GameScreen.scaleXToPixels(56);
        boolean steadyBar = false;
        int barHeight = GameScreen.scaleYToPixels(6);
        int leftBarX = GameScreen.scaleXToPixels(9);
        // The right jump bar starts 20 units into the right panel, whose left edge is the panel
        // width plus 4 units in from the right screen edge.
        int rightBarX = GameScreen.width - (energyBarSprite.getOrigWidth(0) + GameScreen.scaleXToPixels(4))
                + GameScreen.scaleXToPixels(20);
        int jumpBarY = GameScreen.scaleYToPixels(3);
        // Below 100 << 16 the bar is not full, so it is drawn steadily and the blink count
        // restarts for the next time it fills.
        if (jumpCharge[0] < 6553600) {
            steadyBar = true;
            blinkCounter = 0;
        }
        // After 16 toggles the full bar stops blinking and stays drawn.
        if (blinkCounter >= 16) {
            steadyBar = true;
        }
        if (steadyBar) {
            // The fill fraction is charge / 100 in 16.16, computed in long because charge << 16
            // overflows int. For example, charge 50 << 16 gives (3276800 << 16) / 6553600 = 32768,
            // i.e. half full.
            fillGradientRect(graphics, leftBarX, jumpBarY, jumpBarWidth, barHeight,
                    (int) (((long) jumpCharge[0] << 16) / 6553600L), 10371072, 16709497, false);
        } else {
            // A full bar blinks for a while before it is drawn steadily.
            if (blinkToggle) {
                fillGradientRect(graphics, leftBarX, jumpBarY, jumpBarWidth, barHeight,
                        (int) (((long) jumpCharge[0] << 16) / 6553600L), 10371072, 16709497, false);
            }
            // blinkDelay counts 0..4 and the toggle happens on the next frame, so the bar changes
            // visibility every sixth frame.
            if (blinkDelay > 4) {
                blinkToggle = !blinkToggle;
                blinkDelay = 0;
                // On the first toggle with animating set and deathFrames at 0, onKeyInput(10) is
                // sent once and animating is cleared so it is not repeated.
                if (deathFrames == 0 && animating) {
                    onKeyInput(10);
                    animating = false;
                }
                blinkCounter++;
            } else {
                blinkDelay++;
            }
        }
        // The right jump bar uses the same fraction with the colors swapped and the last argument
        // true, so its gradient mirrors the left one.
        fillGradientRect(graphics, rightBarX, jumpBarY, jumpBarWidth, barHeight,
                (int) (((long) jumpCharge[1] << 16) / 6553600L), 16709497, 10371072, true);
        int leftEnergyX = GameScreen.scaleXToPixels(27);
        int rightEnergyX = GameScreen.width - (energyBarSprite.getOrigWidth(0) + GameScreen.scaleXToPixels(4))
                + GameScreen.scaleXToPixels(3);
        int energyBarY = GameScreen.scaleXToPixels(14);
        // Energy bars sit lower and further in than the jump bars, with their own pair of gradient
        // colors, swapped for the right side.
        fillGradientRect(graphics, leftEnergyX, energyBarY, energyBarWidth, barHeight,
                (int) (((long) energy[0] << 16) / 6553600L), 28113, 9937663, false);
        // The right energy bar reads energy[2], not energy[1]: side 1's runs spend energy[2].
        fillGradientRect(graphics, rightEnergyX, energyBarY, energyBarWidth, barHeight,
                (int) (((long) energy[2] << 16) / 6553600L), 9937663, 28113, true);
        int leftPanelX = GameScreen.scaleXToPixels(4);
        int rightPanelX = GameScreen.width - (energyBarSprite.getOrigWidth(0) + GameScreen.scaleXToPixels(4));
        int panelY = GameScreen.scaleXToPixels(1);
        // Panel icons use frame GameApp.tempPair[0] for the left side and tempPair[1] for the
        // right side, drawn just before each panel frame.
        arrowSprite2.drawFrame(graphics, GameApp.tempPair[0], leftPanelX + GameScreen.scaleXToPixels(2),
                panelY + GameScreen.scaleYToPixels(13));
        energyBarSprite.drawFrame(graphics, 0, leftPanelX, panelY);
        arrowSprite2.drawFrame(graphics, GameApp.tempPair[1], rightPanelX + GameScreen.scaleXToPixels(59),
                panelY + GameScreen.scaleYToPixels(13));
        energyBarSprite.drawFrameClipped(graphics, 0, rightPanelX, panelY, 2);
        // The score text baseline is 23 scaled units above the bottom; the center box is drawn
        // flush with the bottom edge.
        int scoreY = GameScreen.height - GameScreen.scaleYToPixels(23);
        // While delay is positive, flashTick runs through 17 values and the box, scores and power
        // are drawn for 9 of them, so the box flashes.
        if (delay > 0) {
            if (flashTick < 16) {
                flashTick++;
            } else {
                flashTick = 0;
            }
            if (flashTick >= 0 && flashTick <= 8) {
                centerSprite.drawFrame(graphics, 0, (GameScreen.width >> 1) - (centerSprite.getOrigWidth(0) >> 1) - 1,
                        GameScreen.height - centerSprite.getOrigHeight(0));
                // Each score is centered 27 scaled units left or right of the screen center using
                // its measured string width.
                int leftScoreX = (GameScreen.width >> 1) - GameScreen.scaleXToPixels(27)
                        - (GameView.dialogFont.stringWidth(new StringBuffer().append(counts[0]).toString()) >> 1);
                GameView.dialogFont.drawPlain(graphics, new StringBuffer().append(counts[0]).toString(), leftScoreX, scoreY);
                int rightScoreX = (GameScreen.width >> 1) + GameScreen.scaleXToPixels(27)
                        - (GameView.dialogFont.stringWidth(new StringBuffer().append(counts[1]).toString()) >> 1);
                GameView.dialogFont.drawPlain(graphics, new StringBuffer().append(counts[1]).toString(), rightScoreX, scoreY);
                // The power value is printed as its integer part, truncated toward zero, 11 scaled
                // units below the top of the box.
                MenuScreen.drawCenteredText(graphics, GameView.dialogFont,
                        new StringBuffer().append(power < 0 ? -(-power >> 16) : power >> 16).toString(),
                        GameScreen.height - centerSprite.getOrigHeight(0) + GameScreen.scaleYToPixels(11));
            }
        } else {
            // With no delay, the same box, scores and power value are drawn every frame.
            centerSprite.drawFrame(graphics, 0, (GameScreen.width >> 1) - (centerSprite.getOrigWidth(0) >> 1) - 1,
                    GameScreen.height - centerSprite.getOrigHeight(0));
            int leftScoreX = (GameScreen.width >> 1) - GameScreen.scaleXToPixels(27)
                    - (GameView.dialogFont.stringWidth(new StringBuffer().append(counts[0]).toString()) >> 1);
            GameView.dialogFont.drawPlain(graphics, new StringBuffer().append(counts[0]).toString(), leftScoreX, scoreY);
            int rightScoreX = (GameScreen.width >> 1) + GameScreen.scaleXToPixels(27)
                    - (GameView.dialogFont.stringWidth(new StringBuffer().append(counts[1]).toString()) >> 1);
            GameView.dialogFont.drawPlain(graphics, new StringBuffer().append(counts[1]).toString(), rightScoreX, scoreY);
            MenuScreen.drawCenteredText(graphics, GameView.dialogFont,
                    new StringBuffer().append(power < 0 ? -(-power >> 16) : power >> 16).toString(),
                    GameScreen.height - centerSprite.getOrigHeight(0) + GameScreen.scaleYToPixels(11));
        }
        // Checked every frame, so onKeyInput(9) repeats for as long as the integer power stays at
        // 5 or 10 and deathFrames is 0.
        if (((power < 0 ? -(-power >> 16) : power >> 16) == 10 || (power < 0 ? -(-power >> 16) : power >> 16) == 5)
                && deathFrames == 0) {
            onKeyInput(9);
        }
        // The labeled block lets the live-gauge branch leave early without drawing when its
        // conditions end.
        gauge: {
            if (bouncing || blinking) {
                int green = 0;
                if (blinking) {
                    // Each flash cycle lasts five frames (blinkTick 0..4). blinkCount increments
                    // once per cycle and blinking stops on the reset after it passes 3.
                    if (blinkTick < 4) {
                        blinkTick++;
                    } else {
                        blinkTick = 0;
                        if (blinkCount > 3) {
                            blinkCount = 0;
                            blinking = false;
                        } else {
                            blinkCount++;
                        }
                    }
                    int red;
                    // Red grows by 5 per pixel of barLength and is clamped to 0..255. For example,
                    // barLength 24 gives 125, and 51 or more gives 255.
                    if ((red = 5 + barLength * 5) < 0) {
                        red = 0;
                    }
                    if (red > 255) {
                        red = 255;
                    }
                    // A small gauge (5 or less) is pinned to 5, drawn green and sets attacking. A
                    // larger gauge is drawn full red and sets descending.
                    if (barLength <= 5) {
                        attacking = true;
                        descending = false;
                        barLength = 5;
                        green = 255;
                    } else {
                        green = 0;
                        red = 255;
                        attacking = false;
                        descending = true;
                    }
                    int size;
                    // The ellipse is never smaller than 8 pixels across, even when barLength is
                    // smaller.
                    if ((size = barLength) < 8) {
                        size = 8;
                    }
                    // During blinking the ellipse is visible only on ticks 1 and 2 of each
                    // five-frame cycle.
                    if (blinkTick > 0 && blinkTick <= 2) {
                        if (SpriteSheet.clipReset) {
                            graphics.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
                            SpriteSheet.clipReset = false;
                        }
                        graphics.setColor(red, green, 0);
                        // The ellipse is centered horizontally on centerX in court space and
                        // placed at gaugeY + boardHeight.
                        drawBlurredEllipse(graphics, centerX - offsetX - (size >> 1), gaugeY + boardHeight, size);
                    }
                } else {
                    // The live gauge ends, clearing bouncing, as soon as the player leaves the
                    // hurt state or countdown reaches 0.
                    if (!isHurtState(currentAction) || countdown == 0) {
                        bouncing = false;
                        break gauge;
                    }
                    // barLength is five pixels per whole unit of bounceScale; for example, a
                    // bounceScale of 3.0 (0x30000) gives 15.
                    barLength = (bounceScale < 0 ? -(-bounceScale >> 16) : bounceScale >> 16) * 5;
                    // When player 0 is below y 280 in scaled units, the gauge is raised to at
                    // least 24 pixels.
                    if ((posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) > GameScreen.scaleYToPixels(280)
                            && barLength < 24) {
                        barLength = 24;
                    }
                    // A gauge at or below lives is clamped up to lives and drawn green; a larger
                    // one keeps its size and sets descending.
                    if (barLength <= lives) {
                        attacking = true;
                        descending = false;
                        barLength = lives;
                        green = 255;
                    } else {
                        attacking = false;
                        descending = true;
                    }
                    int red;
                    if ((red = 5 + barLength * 5) < 0) {
                        red = 0;
                    }
                    if (red > 255) {
                        red = 255;
                    }
                    int size;
                    if ((size = barLength) < 8) {
                        size = 8;
                    }
                    if (SpriteSheet.clipReset) {
                        graphics.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
                        SpriteSheet.clipReset = false;
                    }
                    graphics.setColor(red, green, 0);
                    drawBlurredEllipse(graphics, centerX - offsetX - (size >> 1), gaugeY + boardHeight, size);
                }
                if (SpriteSheet.clipReset) {
                    graphics.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
                    SpriteSheet.clipReset = false;
                }
            }
        }
        // While invulnerable is set, two banner lines slide toward rest positions a quarter of the
        // way down the screen, one line above that point and one below it.
        if (invulnerable) {
            // Both banner lines slide in from opposite sides.
            if (bannerX1 > GameScreen.scaleXToPixels(32)) {
                // The slide step is 32 raw pixels per frame, not scaled, and the clamp stops it
                // exactly at the rest position.
                bannerX1 -= 32;
            } else {
                bannerX1 = GameScreen.scaleXToPixels(32);
            }
            // The second line rests right-aligned, 32 scaled units from the right edge, using the
            // measured width of rankTextB.
            if (bannerX2 < GameScreen.width - (GameView.font.stringWidth(rankTextB) + GameScreen.scaleXToPixels(32))) {
                bannerX2 += 32;
            } else {
                bannerX2 = GameScreen.width - (GameView.font.stringWidth(rankTextB) + GameScreen.scaleXToPixels(32));
            }
            if (bannerX1 == GameScreen.scaleXToPixels(32)) {
                GameView.font.stringWidth(rankTextB);
            }
            MenuScreen.drawText(graphics, GameView.font, rankTextA, bannerX1,
                    (GameScreen.height >> 2) - GameView.font.getLineHeight());
            MenuScreen.drawText(graphics, GameView.font, rankTextB, bannerX2,
                    (GameScreen.height >> 2) + GameView.font.getLineHeight());
        }
        // The pause menu needs isReadyToPlay(); when that fails, the pause flag is cleared
        // instead.
        if (paused) {
            if (isReadyToPlay()) {
                // The menu is hidden while either confirmation dialog flag isVibrating or
                // dirtyFlagB is set, since those dialogs cover the screen.
                if (!isVibrating && !dirtyFlagB) {
                    if (SpriteSheet.clipReset) {
                        graphics.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
                        SpriteSheet.clipReset = false;
                    }
                    // The menu background is filled in the color set by ColorBlend.setBlackColor.
                    // The fill reaches half a dialog line below the menu bounds.
                    ColorBlend.setBlackColor(graphics, 0);
                    if (SpriteSheet.clipReset) {
                        graphics.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
                        SpriteSheet.clipReset = false;
                    }
                    graphics.fillRect(input.bounds.x, input.bounds.y, input.bounds.width,
                            input.bounds.height + GameView.dialogFont.getLineHeight() / 2);
                    MenuScreen.drawSelectionHighlight(graphics, input);
                    input.paint(graphics);
                    MenuScreen.drawMenuBar(graphics, 1, 0, 0, 16777215);
                    // The cross mark is drawn only on the effectsG entry, and only when the
                    // pending flag for the current gameMode is 0.
                    if (input.current() == effectsG) {
                        if (gameMode == 0) {
                            if (GameApp.pendingMode == 0) {
                                // Screens shorter than 160 pixels get a cross of size 10, taller
                                // ones size 16.
                                if (GameScreen.height < 160) {
                                    drawCross(graphics, 10);
                                } else {
                                    drawCross(graphics, 16);
                                }
                            }
                        } else if (GameApp.pendingAction == 0) {
                            if (GameScreen.height < 160) {
                                drawCross(graphics, 10);
                            } else {
                                drawCross(graphics, 16);
                            }
                        }
                    }
                }
            } else {
                paused = false;
            }
        } else {
            // When not paused, the title strip is drawn at MenuScreen.bottomY instead of the menu.
            GameView.drawTitle(graphics, 1, MenuScreen.bottomY, 4);
        }
        // Everything after this point is drawn without the clip pushed at the top, so the overlays
        // can cover the full screen.
        GameScreen.popClip();
        if (gameOver) {
            graphics.setColor(0);
            // pressCount advances one pixel per frame and wraps back to minus one strip width when
            // it reaches 0.
            if (pressCount < 0) {
                pressCount++;
            } else {
                pressCount = -MenuScreen.scrollStrip.images[0].getWidth();
            }
            // The bars and portraits wait until counter is no longer positive.
            if (counter <= 0) {
                // Bar closing: panelOffset grows 16 pixels per frame up to centerX2, then
                // dropPhase advances. For example, with centerX2 40 the heights are 16, 32 and 40,
                // and dropPhase changes on the next frame.
                switch (dropPhase) {
                    case 0:
                        // Black bars close in from top and bottom.
                        if (panelOffset < centerX2) {
                            panelOffset += 16;
                            if (panelOffset > centerX2) {
                                panelOffset = centerX2;
                            }
                            break;
                        }
                        panelOffset = centerX2;
                        dropPhase++;
                        break;
                    default:
                        break;
                }
                // Once the bars are fully closed, scanlines are drawn over the band the bars leave
                // open.
                if (panelOffset == centerX2) {
                    graphics.setColor(0);
                    drawScanlines(graphics, 0, GameScreen.width, GameScreen.height - centerX2);
                }
                // The two bars are panelOffset tall, one along the top edge and one along the
                // bottom edge.
                graphics.fillRect(0, 0, GameScreen.width, panelOffset);
                graphics.fillRect(0, GameScreen.height - panelOffset, GameScreen.width, panelOffset);
                if (dropPhase != 0) {
                    // An even flashFrame shows the player's side (portrait plus a line above it);
                    // an odd one shows the opponent's side (image plus a line at the bottom).
                    if (flashFrame % 2 == 0) {
                        screenWidth = GameScreen.width;
                        // The player portrait slides in from the left by 32 pixels per frame, and
                        // both checks keep hintOffset from passing 0.
                        if (hintOffset < 0) {
                            hintOffset += 32;
                        } else {
                            hintOffset = 0;
                        }
                        if (hintOffset > 0) {
                            hintOffset = 0;
                        }
                        PlayerPortrait.draw(graphics, hintOffset, 0);
                        // The line is chosen by character index 0..7 from GameApp.tempPair[0]; any
                        // other index gives an empty string.
                        int character = GameApp.tempPair[0];
                        int lineIndex = 0;
                        String string;
                        switch (character) {
                            case 0:
                                string = lineIndex == 0 ? "\u5feb\u770b\u5440!" : "\u5feb\u8981\u6454\u5012\u4e86!";
                                break;
                            case 1:
                                string = lineIndex == 0 ? "\u6211\u7231\u8857\u5934\u7bee\u7403!"
                                        : "\u4f60\u51c6\u5907\u63a5\u53d7\u5931\u8d25\u5427!";
                                break;
                            case 2:
                                string = lineIndex == 0 ? "\u66b4\u98ce\u96e8\u6765\u88ad!" : "\u5b64\u6ce8\u4e00\u63b7!";
                                break;
                            case 3:
                                string = lineIndex == 0
                                        ? "\u6211\u4f1a\u8d62\u7684\uff01\u56e0\u4e3a\u6211\u5988\u5988\n\u6bd4\u4f60\u5988\u5988\u6f02\u4eae\u7684\u591a"
                                        : "\u4f60\u4e0d\u4f1a\u6709\u673a\u4f1a\u7684\uff0c\u6211\u624d\u662f\u6700\u68d2\u7684";
                                break;
                            case 4:
                                string = lineIndex == 0 ? "\u6211\u4f1a\u6253\u8d25\u4f60\u7684" : "\u6162\u6162\u6765";
                                break;
                            case 5:
                                string = lineIndex == 0 ? "\u4e0d\u662f\u4ec0\u4e48\u90fd\u80fd\u5e72\u6270\u6211\u7684!"
                                        : "\u5168\u5458\u90fd\u88ab\u6253\u8d25\u4e86!";
                                break;
                            case 6:
                                string = lineIndex == 0 ? "\u6211\u6ca1\u5728\u5f00\u73a9\u7b11"
                                        : "\u6211\u4eec\u4e00\u8d77\u6765\u6253\u8282\u594f";
                                break;
                            case 7:
                                string = lineIndex == 0 ? "\u4f5b\u7f57\u91cc\u8fbe\u6ca1\u6709\u9633\u5149\u5417?"
                                        : "\u9053\u9ad8\u4e00\u5c3a\u9b54\u9ad8\u4e00\u4e08!";
                                break;
                            default:
                                string = "";
                                break;
                        }
                        // The line is passed through plainText and wrapped starting at the x given
                        // by the player image's getX(0), at y 4.
                        String line = MenuScreen.plainText(string);
                        MenuScreen.drawWrappedText(graphics, GameView.dialogFont, line,
                                CharSelectScreen.getPlayerImage().getX(0), 4);
                    } else {
                        // hintOffset is reset off-screen by the player image's getX(0) so the next
                        // even frame slides the portrait in again.
                        hintOffset = 0 - CharSelectScreen.getPlayerImage().getX(0);
                        // The opponent slides left by 32 pixels per frame and is clamped so it
                        // stops at the screen width minus the player image's getX(0).
                        if (screenWidth > GameScreen.width - CharSelectScreen.getPlayerImage().getX(0)) {
                            screenWidth -= 32;
                        } else {
                            screenWidth = GameScreen.width - CharSelectScreen.getPlayerImage().getX(0);
                        }
                        if (screenWidth < GameScreen.width - CharSelectScreen.getPlayerImage().getX(0)) {
                            screenWidth = GameScreen.width - CharSelectScreen.getPlayerImage().getX(0);
                        }
                        // The opponent image is drawn with its bottom one dialog line above the
                        // screen bottom, leaving room for the skip hint.
                        CharSelectScreen.drawOpponent(graphics, screenWidth, GameScreen.height
                                - CharSelectScreen.getOpponentImage().getHeight() - GameView.dialogFont.getLineHeight());
                        // The opponent's line uses the character index in GameApp.tempPair[1] in
                        // the same way, with an empty string for unknown indexes.
                        int character = GameApp.tempPair[1];
                        int lineIndex = 0;
                        String string;
                        switch (character) {
                            case 0:
                                string = lineIndex == 0
                                        ? "\u6240\u6709\u7684\u7b79\u7801\u90fd\u538b\u5728\u827e\u65af\u5f97\u8eab\u4e0a\u4e86"
                                        : "\u8d85\u8d8a\u4ed6\u4eec\uff01";
                                break;
                            case 1:
                                string = lineIndex == 0
                                        ? "\u4f60\u51c6\u5907\u597d\u4e86\u5417? \u4ed6\u5df2\u7ecf\u70ed\u8840\u6cb8\u817e\u4e86\uff01 "
                                        : "\u5eb7\u666e\u987f\u5728\u573a\u4e0a!";
                                break;
                            case 2:
                                string = lineIndex == 0 ? "\u8ba9\u96e8\u5c3d\u60c5\u7684\u4e0b\u5427!"
                                        : "\u6559\u7236\u5361\u5854\u8d6b\u7eb3!";
                                break;
                            case 3:
                                string = lineIndex == 0 ? "\u4e3b\u5e2d\u4f1a\u5173\u6ce8\u4f60\u7684"
                                        : "\u5e03\u9c81\u6bd4\u4f60\u559c\u6b22\u7684\u7403\u5458\u8981\u597d\u7684\u591a";
                                break;
                            case 4:
                                string = lineIndex == 0 ? "\u90a3\u662f\u4ec0\u4e48?" : "\u8fd9\u5c31\u662f\u51a0\u519b";
                                break;
                            case 5:
                                string = lineIndex == 0 ? "\u8fd9\u662f\u6211\u7684\u5f3a\u9879"
                                        : "\u6ce8\u610f\u4f60\u7684\u8116\u5b50!";
                                break;
                            case 6:
                                string = lineIndex == 0 ? "\u542c\u6307\u6325" : "\u770b\u770b\u8c01\u5728\u540e\u9762?!";
                                break;
                            case 7:
                                string = lineIndex == 0 ? "\u4f60\u6700\u597d\u4f4e\u70b9\u5934!"
                                        : "\u50cf\u7535\u68af\u4e00\u6837\u5347\u8d77\u6765!";
                                break;
                            default:
                                string = "";
                                break;
                        }
                        String line = MenuScreen.plainText(string);
                        MenuScreen.drawWrappedText(graphics, GameView.dialogFont, line, GameScreen.scaleXToPixels(4),
                                GameScreen.scaleYToPixels(224));
                    }
                    if (GameView.dialogFont.stringWidth("\u63095\u6216\u786e\u5b9a\u952e\u8df3\u8fc7")
                            > GameScreen.width - GameView.icons.getX(0) * 3) {
                        String hint = MenuScreen.plainText("\u63095\u6216\u786e\u5b9a\u952e\u8df3\u8fc7");
                        MenuScreen.drawCenteredWrapped(graphics, GameView.dialogFont, hint, GameScreen.height - 28);
                    } else {
                        MenuScreen.drawCenteredText(graphics, GameView.dialogFont,
                                "\u63095\u6216\u786e\u5b9a\u952e\u8df3\u8fc7", GameScreen.height - 14);
                    }
                }
            }
            // While counter is positive, a different menu bar variant (second argument 2) is
            // shown.
            if (counter > 0) {
                MenuScreen.drawMenuBar(graphics, 1, 2, 0, 16777215);
            } else {
                MenuScreen.drawMenuBar(graphics, 1, 0, 0, 16777215);
            }
        }
        // The result overlay shares pressCount with the cut-in for its scrolling strip.
        if (isMusicOn) {
            if (pressCount < 0) {
                pressCount++;
            } else {
                pressCount = -MenuScreen.scrollStrip.images[0].getWidth();
            }
            // The portrait is placed so its bottom sits at y 144 in scaled units, or at y 160 for
            // character 3.
            int portraitY = GameScreen.scaleYToPixels(144) - CharSelectScreen.characterImages[0].getOrigHeight(0);
            if (GameApp.tempPair[0] == 3) {
                portraitY = GameScreen.scaleYToPixels(160) - CharSelectScreen.characterImages[0].getOrigHeight(0);
            }
            // A tie always switches to layout 1, whatever phase2 held before.
            if (counts[0] == counts[1]) {
                phase2 = 1;
            }
            switch (phase2) {
                case 0: {
                    paintBackground(graphics);
                    // In layout 0, states other than 2 and 5 show the first heading with
                    // rankTextA, a portrait and a fixed wrapped line, and then stop.
                    if (state != 2 && state != 5) {
                        MenuScreen.drawCenteredText(graphics, GameView.font,
                                new StringBuffer("\u8f93\u5bb6: ").append(rankTextA).toString(), 16);
                        String string = MenuScreen.plainText(
                                "\u4e0d\u53ef\u80fd !!\u6211\u4e0d\u53ef\u80fd\u8f93\u7ed9\u4f60\uff0c\u91cd\u65b0\u6253\u4e00\u573a....");
                        PlayerPortrait.draw(graphics, GameScreen.scaleXToPixels(80), portraitY);
                        MenuScreen.drawCenteredWrapped(graphics, GameView.dialogFont, string, (GameScreen.height >> 1) + 50);
                        break;
                    }
                    // States 2 and 5 show the other heading with rankTextA and a quote chosen by
                    // the character index and netTimer.
                    MenuScreen.drawCenteredText(graphics, GameView.font,
                            new StringBuffer("\u8d62\u5bb6: ").append(rankTextA).toString(), 16);
                    PlayerPortrait.draw(graphics, GameScreen.scaleXToPixels(80), portraitY);
                    // The quote comes from character index 0..7 and netTimer 0..3; any other value
                    // of either gives an empty line.
                    int character = GameApp.tempPair[0];
                    int quote = netTimer;
                    String string;
                    switch (character) {
                        case 0:
                            switch (quote) {
                                case 0:
                                    string = "\u90a3\u5c31\u662f\u827e\u65af\u5f97\uff01";
                                    break;
                                case 1:
                                    string = "\u6211\u786e\u5b9a\u4e00\u5b9a\u4ee5\u53ca\u80af\u5b9a!";
                                    break;
                                case 2:
                                    string = "\u6211\u5728\u8fd9\u91cc\u5d1b\u8d77\uff01";
                                    break;
                                case 3:
                                    string = "\u827e\u65af\u5f97\u4e0d\u4f1a\u653e\u5f03\u7684!";
                                    break;
                                default:
                                    string = "";
                                    break;
                            }
                            break;
                        case 1:
                            switch (quote) {
                                case 0:
                                    string = "\u7b14\u76f4\u7684\u897f\u6d77\u5cb8";
                                    break;
                                case 1:
                                    string = "\u4f60\u80fd\u5168\u529b\u53d1\u6325\u5417?";
                                    break;
                                case 2:
                                    string = "\u8fc5\u901f\u662f\u6211\u7684\u540d\u5b57!";
                                    break;
                                case 3:
                                    string = "\u4f60\u8fd8\u592a\u5ae9!";
                                    break;
                                default:
                                    string = "";
                                    break;
                            }
                            break;
                        case 2:
                            switch (quote) {
                                case 0:
                                    string = "\u540e\u4ef0\u8df3\u6295!";
                                    break;
                                case 1:
                                    string = "\u8fdc\u79bb\u4ed6!";
                                    break;
                                case 2:
                                    string = "\u52a0\u6cb9\u7ebd\u7ea6!";
                                    break;
                                case 3:
                                    string = "\u6211\u4e0d\u4f1a\u544a\u8bc9\u4f60\u7684!";
                                    break;
                                default:
                                    string = "";
                                    break;
                            }
                            break;
                        case 3:
                            switch (quote) {
                                case 0:
                                    string = "\u544a\u8bc9\u8fc7\u4f60\u6211\u5c31\u662f\u8857\u5934\u51fa\u8eab\u7684";
                                    break;
                                case 1:
                                    string = "\u591a\u7b11\u7b11\u4f60\u4f1a\u6253\u7684\u66f4\u597d";
                                    break;
                                case 2:
                                    string = "\u5fc5\u987b\u9009\u62e9";
                                    break;
                                case 3:
                                    string = "\u544a\u8bc9\u8fc7\u4f60\u6211\u5c31\u662f\u8857\u5934\u51fa\u8eab\u7684";
                                    break;
                                default:
                                    string = "";
                                    break;
                            }
                            break;
                        case 4:
                            switch (quote) {
                                case 0:
                                    string = "\u53c8\u56de\u5230\u67b6\u5b50\u4e0a\u4e86";
                                    break;
                                case 1:
                                    string = "\u518d\u6b21\u5f97\u5206";
                                    break;
                                case 2:
                                    string = "\u6211\u4ecd\u5728\u7ffb\u6eda\u7740";
                                    break;
                                case 3:
                                    string = "\u59cb\u7ec8\u5982\u4e00";
                                    break;
                                default:
                                    string = "";
                                    break;
                            }
                            break;
                        case 5:
                            switch (quote) {
                                case 0:
                                    string = "\u4f60\u88ab\u798f\u514b\u65af\u800d\u4e86";
                                    break;
                                case 1:
                                    string = "\u4f1a\u4e00\u76f4\u8fd9\u4e48\u7b80\u5355\u5417?";
                                    break;
                                case 2:
                                    string = "\u4ffa\u4e5f\u4e0d\u662f\u50bb\u5b50";
                                    break;
                                case 3:
                                    string = "\u8fd9\u662f\u6218\u672f";
                                    break;
                                default:
                                    string = "";
                                    break;
                            }
                            break;
                        case 6:
                            switch (quote) {
                                case 0:
                                    string = "\u522b\u53ea\u987e\u7740\u73a9\u5f04\u6280\u5de7";
                                    break;
                                case 1:
                                    string = "\u5b8c\u5168\u6709\u6548";
                                    break;
                                case 2:
                                    string = "\u6211\u662f\u6076\u9b54";
                                    break;
                                case 3:
                                    string = "\u6211\u60f3\u4f60\u4e0d\u77e5\u9053\u6a2a\u6863";
                                    break;
                                default:
                                    string = "";
                                    break;
                            }
                            break;
                        case 7:
                            switch (quote) {
                                case 0:
                                    string = "\u7a33\u5b9a\u7684\u8868\u73b0\u5982\u540c\u90ae\u9012\u5458\u9001\u4fe1\u822c\u98ce\u96e8\u65e0\u963b";
                                    break;
                                case 1:
                                    string = "\u4f4e\u5934!";
                                    break;
                                case 2:
                                    string = "\u7b11\u4e00\u4e2a?!";
                                    break;
                                case 3:
                                    string = "\u72d7\u4ed4\u961f\u5728\u62cd\u7167. ";
                                    break;
                                default:
                                    string = "";
                                    break;
                            }
                            break;
                        default:
                            string = "";
                            break;
                    }
                    // The chosen quote is centered and wrapped at y 224 in scaled units.
                    String line = MenuScreen.plainText(string);
                    MenuScreen.drawCenteredWrapped(graphics, GameView.dialogFont, line, GameScreen.scaleYToPixels(224));
                    break;
                }
                case 1: {
                    // Layout 1 in state 5 shows only the congratulations icon and one wrapped
                    // line.
                    if (state == 5) {
                        paintBackground(graphics);
                        MenuScreen.congratsIcon.drawFrame(graphics, 0,
                                (GameScreen.width >> 1) - (MenuScreen.congratsIcon.getOrigWidth(0) >> 1),
                                GameScreen.scaleYToPixels(80));
                        String string = MenuScreen.plainText("\u4f60\u7edd\u5bf9\u662f\u7bee\u7403\u573a\u4e0a\u7684\u9738\u738b.");
                        MenuScreen.drawWrappedText(graphics, GameView.dialogFont, string, GameScreen.scaleXToPixels(8),
                                GameScreen.scaleYToPixels(262));
                        break;
                    }
                    // Otherwise layout 1 lists rankTextA, score 0, rankTextB and score 1 down the
                    // screen, then a title and a summary.
                    paintBackground(graphics);
                    MenuScreen.drawCenteredText(graphics, GameView.font, "\u518d\u6ca1\u4ec0\u4e48\u53ef\u8bf4\u7684\u4e86... ",
                            GameScreen.scaleYToPixels(8));
                    MenuScreen.drawCenteredText(graphics, GameView.font, rankTextA, GameScreen.scaleYToPixels(40));
                    MenuScreen.drawCenteredText(graphics, GameView.font, new StringBuffer().append(counts[0]).toString(),
                            GameScreen.scaleYToPixels(56));
                    MenuScreen.drawCenteredText(graphics, GameView.font, rankTextB, GameScreen.scaleYToPixels(80));
                    MenuScreen.drawCenteredText(graphics, GameView.font, new StringBuffer().append(counts[1]).toString(),
                            GameScreen.scaleYToPixels(98));
                    // The title string is swapped for a different one when gameMode is 0.
                    String title = "\u6bd4\u8d5b \u7ed3\u679c:";
                    if (gameMode == 0) {
                        title = "\u6bd4\u8d5b\u7ed3\u679c:";
                    }
                    MenuScreen.drawCenteredText(graphics, GameView.font, title, GameScreen.scaleYToPixels(200));
                    TextFont textFont = GameView.dialogFont;
                    // The default summary puts rankTextA before rankTextB; state 6 uses a draw
                    // text naming both, and state 3 reverses the order.
                    String summary = new StringBuffer(String.valueOf(rankTextA)).append(" \u6253\u8d25\u4e86 ").append(rankTextB)
                            .append(" \u7cbe\u5f69\u7684\u6bd4\u8d5b").toString();
                    if (state == 6) {
                        summary = new StringBuffer("\u5e73\u5c40 !! ").append(rankTextA).append(" \u548c ").append(rankTextB)
                                .append(" \u6253\u6210\u5e73\u624b.\u91cd\u65b0\u518d\u6765.").toString();
                    } else if (state == 3) {
                        summary = new StringBuffer(String.valueOf(rankTextB)).append(" \u6253\u8d25\u4e86 ").append(rankTextA)
                                .append(" \u518d\u8bd5\u4e00\u6b21!").toString();
                    }
                    MenuScreen.drawCenteredWrapped(graphics, textFont, MenuScreen.plainText(summary),
                            GameScreen.scaleYToPixels(232));
                    break;
                }
                case 2: {
                    paintBackground(graphics);
                    MenuScreen.drawCenteredText(graphics, GameView.font, "\u89e3\u9501\u6210\u529f!!", GameScreen.scaleYToPixels(8));
                    // Here the skip hint's width is checked against the screen minus twice
                    // GameView.icons.getX(0), not three times as in the cut-in.
                    if (GameView.dialogFont.stringWidth("\u63095\u6216\u786e\u5b9a\u952e\u8df3\u8fc7")
                            > GameScreen.width - (GameView.icons.getX(0) << 1)) {
                        String hint = MenuScreen.plainText("\u63095\u6216\u786e\u5b9a\u952e\u8df3\u8fc7");
                        MenuScreen.drawCenteredWrapped(graphics, GameView.dialogFont, hint, GameScreen.height - 28);
                    } else {
                        MenuScreen.drawCenteredText(graphics, GameView.dialogFont,
                                "\u63095\u6216\u786e\u5b9a\u952e\u8df3\u8fc7", GameScreen.height - 14);
                    }
                    MenuScreen.drawMenuBar(graphics, 1, 0, 0, 16777215);
                    break;
                }
                default:
                    break;
            }
            // Two copies of the strip are drawn side by side, both shifted by pressCount, so it
            // scrolls without a gap. State 5 leaves the strip out.
            if (state != 5) {
                MenuScreen.scrollStrip.drawFrame(graphics, 0, 0 + pressCount, GameScreen.scaleYToPixels(180));
                MenuScreen.scrollStrip.drawFrame(graphics, 0, MenuScreen.scrollStrip.images[0].getWidth() + pressCount,
                        GameScreen.scaleYToPixels(180));
            }
            // The result overlay always ends with the default menu bar variant.
            MenuScreen.drawMenuBar(graphics, 1, 0, 0, 16777215);
        }
        // Each confirmation dialog repaints the background over everything drawn before it and
        // uses menu bar variant 1.
        if (isVibrating) {
            paintBackground(graphics);
            MenuScreen.drawCenteredText(graphics, GameView.font, "\u60f3\u9000\u51fa ", GameScreen.scaleYToPixels(20));
            MenuScreen.drawCenteredText(graphics, GameView.font, "\u6bd4\u8d5b?", GameScreen.scaleYToPixels(48));
            MenuScreen.drawMenuBar(graphics, 1, 1, 0, 16777215);
        }
        if (isShootPressed) {
            paintBackground(graphics);
            TextFont textFont = GameView.dialogFont;
            String string;
            // The load dialog text depends on whether gameMode equals MenuScreen.stateChallenge.
            if (gameMode == MenuScreen.stateChallenge) {
                // wrapText breaks the text to fit the screen width minus 8 scaled units before it
                // is centered.
                string = MenuScreen.wrapText(textFont, "\u8bfb\u53d6\u5df2\u4fdd\u5b58\u7684\u6311\u6218?",
                        GameScreen.width - GameScreen.scaleXToPixels(8));
            } else {
                string = MenuScreen.wrapText(textFont, "\u8bfb\u53d6\u5df2\u4fdd\u5b58\u7684\u5feb\u901f\u6e38\u620f?",
                        GameScreen.width - GameScreen.scaleXToPixels(8));
            }
            MenuScreen.drawCenteredWrapped(graphics, textFont, string, GameScreen.scaleYToPixels(20));
            MenuScreen.drawMenuBar(graphics, 1, 1, 0, 16777215);
        }
        // The save dialog picks one of two multi-line texts by gameMode, in the same way as the
        // load dialog.
        if (dirtyFlagA) {
            paintBackground(graphics);
            TextFont textFont = GameView.dialogFont;
            String string;
            if (gameMode == MenuScreen.stateChallenge) {
                string = MenuScreen.wrapText(textFont,
                        "\u4fdd\u5b58\u4f1a\u8986\u76d6\u5df2\u4fdd\u5b58\u7684\u6311\u6218\u8bb0\u5f55\n\n\u662f\u5426\u7ee7\u7eed?",
                        GameScreen.width - GameScreen.scaleXToPixels(8));
            } else {
                string = MenuScreen.wrapText(textFont,
                        "\u4fdd\u5b58\u4f1a\u8986\u76d6\u5df2\u4fdd\u5b58\u7684\u5feb\u901f\u6e38\u620f\n\n\u662f\u5426\u7ee7\u7eed?",
                        GameScreen.width - GameScreen.scaleXToPixels(8));
            }
            MenuScreen.drawCenteredWrapped(graphics, textFont, string, GameScreen.scaleYToPixels(20));
            MenuScreen.drawMenuBar(graphics, 1, 1, 0, 16777215);
        }
        // The third dialog draws two fixed lines in the large font.
        if (dirtyFlagB) {
            paintBackground(graphics);
            MenuScreen.drawCenteredText(graphics, GameView.font, "\u60f3 ", GameScreen.scaleYToPixels(20));
            MenuScreen.drawCenteredText(graphics, GameView.font, "\u91cd\u65b0\u5f00\u59cb?", GameScreen.scaleYToPixels(42));
            MenuScreen.drawMenuBar(graphics, 1, 1, 0, 16777215);
        }
        // hitTimer counts up toward 1 and then stays there, so any negative value set elsewhere
        // acts as a frame count.
        if (hitTimer <= 0) {
            hitTimer++;
        }
        // Each toast stays on screen for as many paints as its timer held, covering everything
        // drawn earlier.
        if (introTimer > 0) {
            introTimer--;
            paintBackground(graphics);
            MenuScreen.drawCenteredText(graphics, GameView.font, "\u6e38\u620f\u5df2\u4fdd\u5b58", GameScreen.scaleYToPixels(20));
        }
        if (restartToast > 0) {
            restartToast--;
            paintBackground(graphics);
            MenuScreen.drawCenteredText(graphics, GameView.dialogFont, "\u91cd\u65b0\u5f00\u59cb\u6e38\u620f",
                    GameScreen.scaleYToPixels(20));
        }
        // While the load toast runs, it forces paused on and clears the load and save dialog
        // flags, so those dialogs do not reappear under it.
        if (fadeTimer2 > 0) {
            fadeTimer2--;
            paintBackground(graphics);
            MenuScreen.drawCenteredText(graphics, GameView.font, "\u8bfb\u53d6\u6e38\u620f", GameScreen.scaleYToPixels(20));
            if (!paused) {
                paused = true;
            }
            dirtyFlagA = false;
            isShootPressed = false;
        }
        // rightShotTimer is only counted down here, once per frame, while it is positive.
        if (rightShotTimer > 0) {
            rightShotTimer--;
        }
    }
}
