/*
 * Runs the per-frame logic for two figures on a scrolling court and draws its particles.
 * handleInput advances figure 0's animation and acts on its action code, while updateEnemies does
 * the same for figure 1 using random rolls. updateCamera moves the horizontal view offset,
 * updateScroll pushes figures that sit near the top line, and drawParticles paints particles
 * relative to that offset. Both figures share the 16.16 fixed point arrays posX and posY, the
 * hitOffsets table, the bounds centerY and bottomBound, and offsetX. Each update method first
 * reads bit 0 of its SpritePlayer.update result, and most of that frame's action changes depend on
 * it.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ColorBlend;
import unnamed.GameScreen;
import unnamed.GroupSprite;
import unnamed.ImageBank;
import unnamed.Listener;
import unnamed.Menu;
import unnamed.PlatformInfo;
import unnamed.Screen;
import unnamed.SpriteSheet;

public final class GameScene extends Screen implements Listener {
    /**
     * Image whose width, less celebrationAnim's width, is figure 1's right limit in runs 10 and
     * 11.
     */
    private static Image sprite;
    private static int frameCounter2 = 0;
    private Menu input = new Menu();
    private GroupSprite effectsA = new GroupSprite(true);
    private GroupSprite effectsB = new GroupSprite(true);
    private GroupSprite effectsD = new GroupSprite(true);
    private ImageBank images;
    private SpriteSheet ballShadowSprite;
    private SpriteSheet arrowSprite;
    private SpriteSheet energyBarSprite;
    private SpriteSheet arrowSprite2;
    private int[][] gridCells;
    static int state = -1;
    /**
     * Horizontal view offset in pixels, subtracted from world X for court line tests and particle
     * drawing.
     */
    private int offsetX;
    private int frameCounter;
    /**
     * Lower bound updateCamera applies to offsetX while figure 0 is in the left zone.
     */
    private int lastTick;
    /**
     * Upper bound updateCamera applies to offsetX while figure 0 is in the right zone.
     */
    private int courtWidth;
    /**
     * Pixel values fixed at class load from the 150/150/300 design units: centerX anchors figure
     * 0's cast target, centerY is the top limit both figures are clamped to, and bottomBound is
     * figure 0's lower limit in action 9.
     */
    private static int centerX = GameScreen.scaleXToPixels(150);
    private static int centerY = GameScreen.scaleYToPixels(150);
    private static int bottomBound = GameScreen.scaleYToPixels(300);
    // positions are 16.16 fixed point values
    private int[] posX;
    /**
     * Index 0 is moved by handleInput and index 1 by updateEnemies; a pixel value p is stored as p
     * << 16 and read back with a shift that truncates toward zero, so -1.5 reads as -1.
     */
    private int[] posY;
    /**
     * Only index 2 is read here, and it must exceed 1310720 (20 << 16) before figure 1 can switch
     * into a run action.
     */
    private int[] energy;
    /**
     * Only index 1 is read, in updateEnemies, where 1638400 (25 << 16) and 6553600 (100 << 16)
     * select hitResult 2 or 3.
     */
    private int[] jumpCharge;
    /**
     * Selects which action numbers both figures pick, for example 30–33 instead of 0–3 for figure
     * 0 on side 0, and which figure the cast step moves.
     */
    private int playerSide;
    /**
     * Values 3 and 5 stop figure 0 from choosing actions 30–33, value 2 skips beginFall when a
     * cast finishes, and 0 picks action 12 over 1 when a hurt landing ends.
     */
    private int phase;
    /**
     * Direction 0–3, mapped to one action per direction; any other value leaves the chosen action
     * at 0.
     */
    private int facing;
    /**
     * 16.16 speed of figure 1 in run actions 8–11, multiplied by frameScale each frame.
     */
    private int maxPowerValue;
    private int driftSpeed;
    /**
     * 16.16 vertical speed of figure 0 in actions 8 and 9.
     */
    private int flashTime;
    /**
     * 16.16 horizontal speed of figure 0 in actions 10 and 11.
     */
    private int accelX;
    /**
     * 16.16 speed of figure 0's hurt rise and fall.
     */
    private int accelY;
    /**
     * Direction index 0–3 for figure 1: it chooses figure 1's action, and run actions 8, 9, 10 and
     * 11 only move it when this is 0, 1, 2 and 3 respectively.
     */
    private int difficulty;
    /**
     * Action code of figure 0, classified by the is*State helpers.
     */
    private int currentAction;
    /**
     * Action code of figure 1, classified by the same helpers.
     */
    private int currentAction2;
    /**
     * Bit 0 of the last animator.update result; most branches in handleInput only change action
     * when it is set.
     */
    private boolean firePressed;
    /**
     * Bit 0 of the last celebrationAnim.update result, the figure 1 counterpart of firePressed.
     */
    private boolean canAct;
    /**
     * Set while figure 0 is in action 29 and kept through jump actions; while set and blinking is
     * false, animator gets half the frame tick, so frameScale 6 becomes 3.
     */
    private boolean bouncing;
    /**
     * Value 14 pins figure 1 in place, and 0, 1, 2, 9 and 15–18 let it choose a new action. A
     * finished run on side 0 sets 1, and an exception in updateEnemies sets 9.
     */
    private int mode;
    public static int gameMode = 0;
    /**
     * Animation of figure 0; its currentFrame also indexes hitOffsets when figure 0 slides past
     * figure 1.
     */
    private SpritePlayer animator;
    /**
     * Animation of figure 1; its width and height set the overlap band used when either figure
     * slides past the other.
     */
    private SpritePlayer celebrationAnim;
    /**
     * Tables indexed by GameApp.tempPair: maxWaits[tempPair[1]] is the roll threshold for figure 1
     * starting a run, bonusValues[tempPair[0]] offsets the cast target from centerX, and
     * accuracyValues[tempPair[1]] sets figure 1's cast Y.
     */
    private static int[] maxWaits;
    private static int[] bonusValues;
    private static int[] accuracyValues;
    private boolean blinking;
    int counter;
    public static boolean paused;
    /**
     * Set to 2 or 3 just before onHit when figure 1's jumpCharge passes a threshold; otherwise
     * left as it was.
     */
    private int hitResult;
    /**
     * When true, figure 1 finishing a block goes straight to onHit if isNearTarget(1), with no
     * random roll.
     */
    private boolean canJump;
    /**
     * Pixel Y where the hurt fall (cooldown 2) stops; handleInput zeroes it at the end of any call
     * that is not in a hurt action and did not return early.
     */
    private int fadeStep;
    /**
     * Pixel Y where the hurt rise (cooldown 1) turns into the fall.
     */
    private int bounceStep2;
    /**
     * Hurt sub-stage: 0 does nothing, 1 rises toward bounceStep2, and 2 falls toward fadeStep.
     */
    private int cooldown;
    /**
     * Counts firePressed frames in a fall action; starting from 0, the seventh such frame calls
     * startAttack and resets it.
     */
    private int idleTimer;
    /**
     * Alternates slash finishes: at 0 or below the slash replays and the counter goes up,
     * otherwise it resets to 0 and figure 0 leaves the slash.
     */
    private int fireCooldown2;
    /**
     * Sideways shift in pixels per animation frame, indexed by the current frame of whichever
     * animation is moving, so it needs an entry for every frame of those animations.
     */
    private int[] hitOffsets;
    /**
     * Value 4 stops updateScroll from moving figure 1.
     */
    private int idleTimer2;
    /**
     * Parallel per-particle arrays whose length follows particleX: position and size are 16.16,
     * particleAlive 1 marks drawn entries, only particleType 0 is painted, and particleColors is
     * the palette.
     */
    private int[] particleX;
    private int[] particleY;
    private int[] particleType;
    private int[] particleSize;
    private int[] particleAlive;
    private int[] particleColors;

    /**
     * Advances figure 0's animation and then acts on its action code. Run actions move the figure
     * and undo a move, one axis at a time, when the new point fails a court line test. The other
     * action classes mostly react to the animation bit.
     */
    private void handleInput() {
        try {
            // bouncing halves the tick so figure 0 animates at half speed, unless blinking is set.
            int tick = Application.frameScale;
            if (bouncing && !blinking) {
                tick >>= 1;
            }
            firePressed = (animator.update(tick) & 1) > 0;
            // Walk actions skip all action logic and go straight to the bouncing and fadeStep
            // bookkeeping at the end.
            if (!isWalkState(currentAction)) {
                if (isRunState(currentAction)) {
                    // Kept so a move that leaves the court can be undone on that axis alone.
                    int prevX = posX[0];
                    int prevY = posY[0];
                    // Action 10 steps left and 11 steps right, but tempPair[0] value 6 swaps them;
                    // the step is the 16.16 product of frameScale and accelX.
                    if (currentAction == 10 && GameApp.tempPair[0] != 6 || currentAction == 11 && GameApp.tempPair[0] == 6) {
                        posX[0] -= ((Application.frameScale ^ accelX) & 0x8000000) != 0
                                ? -(int) ((long) -Application.frameScale * accelX >> 16)
                                : (int) ((long) Application.frameScale * accelX >> 16);
                        // While figure 0 is within half of celebrationAnim's height of figure 1
                        // and isAligned() holds, this frame's hitOffsets entry pushes it along Y
                        // so it slides past rather than through. On this side the push only
                        // applies when figure 0 is right of figure 1.
                        if (posY[0]
                                >= posY[1] - (celebrationAnim.getHeight() >> 1 < 0
                                        ? -(-(celebrationAnim.getHeight() >> 1) << 16)
                                        : celebrationAnim.getHeight() >> 1 << 16)
                                && posY[0]
                                        <= posY[1] + (celebrationAnim.getHeight() >> 1 < 0
                                                ? -(-(celebrationAnim.getHeight() >> 1) << 16)
                                                : celebrationAnim.getHeight() >> 1 << 16)
                                && isAligned()) {
                            if (posX[0] > posX[1]) {
                                posY[0] += (hitOffsets[animator.currentFrame] < 0
                                        ? -(-hitOffsets[animator.currentFrame] << 16)
                                        : hitOffsets[animator.currentFrame] << 16);
                            }
                        }
                        // The left line is tested with the figure's left edge in screen space; for
                        // example, center 120, animation width 20 and offsetX 30 test x 80.
                        if (!isAboveLeftLine(
                                (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16)
                                        - (animator.getWidth() >> 1)
                                        - offsetX,
                                posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16)) {
                            posX[0] = prevX;
                        }
                    }
                    // Mirror of the left step: move right, push the other way when figure 0 is
                    // left of figure 1, then test the right line with the center in screen space.
                    if (currentAction == 11 && GameApp.tempPair[0] != 6 || currentAction == 10 && GameApp.tempPair[0] == 6) {
                        posX[0] += ((Application.frameScale ^ accelX) & 0x8000000) != 0
                                ? -(int) ((long) -Application.frameScale * accelX >> 16)
                                : (int) ((long) Application.frameScale * accelX >> 16);
                        if (posY[0]
                                >= posY[1] - (celebrationAnim.getHeight() >> 1 < 0
                                        ? -(-(celebrationAnim.getHeight() >> 1) << 16)
                                        : celebrationAnim.getHeight() >> 1 << 16)
                                && posY[0]
                                        <= posY[1] + (celebrationAnim.getHeight() >> 1 < 0
                                                ? -(-(celebrationAnim.getHeight() >> 1) << 16)
                                                : celebrationAnim.getHeight() >> 1 << 16)
                                && isAligned()) {
                            if (posX[0] < posX[1]) {
                                posY[0] -= (hitOffsets[animator.currentFrame] < 0
                                        ? -(-hitOffsets[animator.currentFrame] << 16)
                                        : hitOffsets[animator.currentFrame] << 16);
                            }
                        }
                        if (!isAboveRightLine(
                                (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX,
                                posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16)) {
                            posX[0] = prevX;
                        }
                    }
                    // Action 8 moves up by flashTime; the side push uses celebrationAnim's width
                    // because the figures now pass each other vertically.
                    if (currentAction == 8) {
                        posY[0] -= ((Application.frameScale ^ flashTime) & 0x8000000) != 0
                                ? -(int) ((long) -Application.frameScale * flashTime >> 16)
                                : (int) ((long) Application.frameScale * flashTime >> 16);
                        if (posX[0]
                                >= posX[1] - (celebrationAnim.getWidth() >> 1 < 0
                                        ? -(-(celebrationAnim.getWidth() >> 1) << 16)
                                        : celebrationAnim.getWidth() >> 1 << 16)
                                && posX[0]
                                        <= posX[1] + (celebrationAnim.getWidth() >> 1 < 0
                                                ? -(-(celebrationAnim.getWidth() >> 1) << 16)
                                                : celebrationAnim.getWidth() >> 1 << 16)
                                && isAligned()) {
                            if (posY[0] > posY[1]) {
                                posX[0] += (hitOffsets[animator.currentFrame] < 0
                                        ? -(-hitOffsets[animator.currentFrame] << 16)
                                        : hitOffsets[animator.currentFrame] << 16);
                            }
                        }
                        // The clamp to centerY comes before the line tests, so the tests see the
                        // clamped Y, and a failed test restores the Y from before this frame.
                        if ((posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16)
                                < centerY) {
                            posY[0] = centerY < 0 ? -(-centerY << 16) : centerY << 16;
                        }
                        if (!isAboveLeftLine(
                                (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX,
                                posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16)) {
                            posY[0] = prevY;
                        }
                        if (!isAboveRightLine(
                                (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX,
                                posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16)) {
                            posY[0] = prevY;
                        }
                    }
                    // Action 9 moves down and is only clamped at bottomBound; unlike action 8 it
                    // runs no court line tests.
                    if (currentAction == 9) {
                        posY[0] += ((Application.frameScale ^ flashTime) & 0x8000000) != 0
                                ? -(int) ((long) -Application.frameScale * flashTime >> 16)
                                : (int) ((long) Application.frameScale * flashTime >> 16);
                        if (posX[0]
                                >= posX[1] - (celebrationAnim.getWidth() >> 1 < 0
                                        ? -(-(celebrationAnim.getWidth() >> 1) << 16)
                                        : celebrationAnim.getWidth() >> 1 << 16)
                                && posX[0]
                                        <= posX[1] + (celebrationAnim.getWidth() >> 1 < 0
                                                ? -(-(celebrationAnim.getWidth() >> 1) << 16)
                                                : celebrationAnim.getWidth() >> 1 << 16)
                                && isAligned()) {
                            if (posY[0] < posY[1]) {
                                posX[0] -= (hitOffsets[animator.currentFrame] < 0
                                        ? -(-hitOffsets[animator.currentFrame] << 16)
                                        : hitOffsets[animator.currentFrame] << 16);
                            }
                        }
                        if ((posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16)
                                > bottomBound) {
                            posY[0] = bottomBound < 0 ? -(-bottomBound << 16) : bottomBound << 16;
                        }
                    }
                    // When the run animation sets its bit, figure 0 takes the standing action for
                    // its facing: 30–33 on side 0 outside phases 3 and 5, otherwise 0–3.
                    if (firePressed) {
                        int anim = 0;
                        switch (facing) {
                            case 0:
                                if (playerSide == 0 && phase != 3 && phase != 5) {
                                    anim = 33;
                                    break;
                                }
                                anim = 3;
                                break;
                            case 1:
                                if (playerSide == 0 && phase != 3 && phase != 5) {
                                    anim = 31;
                                    break;
                                }
                                anim = 1;
                                break;
                            case 2:
                                if (playerSide == 0 && phase != 3 && phase != 5) {
                                    anim = 30;
                                    break;
                                }
                                anim = 2;
                                break;
                            case 3:
                                if (playerSide == 0 && phase != 3 && phase != 5) {
                                    anim = 32;
                                    break;
                                }
                                anim = 0;
                        }
                        setState(anim, 8);
                    }
                } else {
                    // Once a cast sets its bit, the animation jumps to two frames before its end
                    // and, outside phase 2, beginFall(0) starts; until then the playerSide figure
                    // walks toward the cast target.
                    if (isCastState(currentAction)) {
                        if (firePressed) {
                            animator.currentFrame = animator.frameCount - 2;
                            if (phase != 2) {
                                beginFall(0);
                            }
                            return;
                        }
                        // Cast target X in 16.16: centerX plus the tempPair[0] entry of
                        // bonusValues, converted to pixels.
                        int prevX = centerX + GameScreen.scaleXToPixels(bonusValues[GameApp.tempPair[0]]) < 0
                                ? -(-(centerX + GameScreen.scaleXToPixels(bonusValues[GameApp.tempPair[0]])) << 16)
                                : centerX + GameScreen.scaleXToPixels(bonusValues[GameApp.tempPair[0]]) << 16;
                        // Steps of scaleXToPixels(8) pixels per call, clamped so the target is
                        // never overshot: 10 pixels right of the target becomes 2, then exactly 0
                        // on the next call. The step does not use frameScale.
                        if (posX[playerSide] > prevX) {
                            posX[playerSide] -= GameScreen.scaleXToPixels(8) < 0
                                    ? -(-GameScreen.scaleXToPixels(8) << 16)
                                    : GameScreen.scaleXToPixels(8) << 16;
                            if (posX[playerSide] < prevX) {
                                posX[playerSide] = prevX;
                            }
                            return;
                        }
                        if (posX[playerSide] < prevX) {
                            // This step uses scaleXToPixels(8), the same as the leftward step.
                            posX[playerSide] += GameScreen.scaleXToPixels(8) < 0
                                    ? -(-GameScreen.scaleXToPixels(8) << 16)
                                    : GameScreen.scaleXToPixels(8) << 16;
                            if (posX[playerSide] > prevX) {
                                posX[playerSide] = prevX;
                            }
                        }
                        return;
                    }
                    // Block, jump, fall, hurt, dead and slash are tested in this order, so an
                    // action code that more than one helper accepts takes the first matching
                    // branch.
                    if (isBlockState(currentAction)) {
                        if (firePressed) {
                            setState(29, 8);
                        }
                    } else if (isJumpState(currentAction)) {
                        // The jump ends three frames before the animation's last frame: startPhase
                        // runs and figure 0 takes its plain facing action 0–3.
                        if (animator.currentFrame == animator.frameCount - 3) {
                            startPhase();
                            GameScene scene = this;
                            int anim = 0;
                            switch (scene.facing) {
                                case 0:
                                    anim = 3;
                                    break;
                                case 1:
                                    anim = 1;
                                    break;
                                case 2:
                                    anim = 2;
                                    break;
                                case 3:
                                    anim = 0;
                            }
                            scene.setState(anim, 8);
                        }
                    } else if (isFallState(currentAction)) {
                        if (firePressed) {
                            if (idleTimer > 5) {
                                startAttack();
                                idleTimer = 0;
                            } else {
                                idleTimer++;
                            }
                        }
                    } else if (isHurtState(currentAction)) {
                        // While cooldown is 1, action 34 is set on every call and figure 0 rises
                        // by accelY until its Y is at or above bounceStep2. Cooldown 2 then falls
                        // until Y reaches fadeStep or below, and the animation restarts on action
                        // 12 in phase 0, otherwise on 1.
                        if (cooldown != 0) {
                            if (cooldown == 1) {
                                setState(34, 8);
                                if (posY[0] > (bounceStep2 < 0 ? -(-bounceStep2 << 16) : bounceStep2 << 16)) {
                                    posY[0] -= ((Application.frameScale ^ accelY) & 0x8000000) != 0
                                            ? -(int) ((long) -Application.frameScale * accelY >> 16)
                                            : (int) ((long) Application.frameScale * accelY >> 16);
                                } else {
                                    cooldown = 2;
                                }
                            } else if (cooldown == 2) {
                                if (posY[0] < (fadeStep < 0 ? -(-fadeStep << 16) : fadeStep << 16)) {
                                    posY[0] += ((Application.frameScale ^ accelY) & 0x8000000) != 0
                                            ? -(int) ((long) -Application.frameScale * accelY >> 16)
                                            : (int) ((long) Application.frameScale * accelY >> 16);
                                } else {
                                    animator.currentFrame = 0;
                                    setState(phase == 0 ? 12 : 1, 8);
                                    cooldown = 0;
                                }
                            }
                        }
                    } else if (isDeadState(currentAction)) {
                        if (firePressed) {
                            startAttack();
                        }
                    } else if (isSlashState(currentAction) && firePressed) {
                        // The second finish in a row leaves the slash: 0–3 on side 0, 17–20
                        // otherwise.
                        if (fireCooldown2 <= 0) {
                            setState(currentAction, 8);
                            fireCooldown2++;
                        } else {
                            fireCooldown2 = 0;
                            int anim = 0;
                            switch (facing) {
                                case 0:
                                    if (playerSide == 0) {
                                        anim = 3;
                                        break;
                                    }
                                    anim = 20;
                                    break;
                                case 1:
                                    if (playerSide == 0) {
                                        anim = 1;
                                        break;
                                    }
                                    anim = 17;
                                    break;
                                case 2:
                                    if (playerSide == 0) {
                                        anim = 2;
                                        break;
                                    }
                                    anim = 18;
                                    break;
                                case 3:
                                    if (playerSide == 0) {
                                        anim = 0;
                                        break;
                                    }
                                    anim = 19;
                            }
                            setState(anim, 8);
                        }
                    }
                }
            }
            // bouncing survives into jump actions, so the half-speed tick started by action 29
            // carries through them.
            if (currentAction == 29) {
                bouncing = true;
            } else if (!isJumpState(currentAction)) {
                bouncing = false;
            }
            if (isHurtState(currentAction)) {
                return;
            }
            // Only hurt actions keep fadeStep across calls.
            fadeStep = 0;
        } catch (Exception ignored) {
        }
    }

    /**
     * Puts figure 0 in the standing action for its facing: 30–33 when playerSide is 0, else 0–3.
     * This is the run-finish choice without the phase check.
     */
    private void startAttack() {
        int anim = 0;
        switch (facing) {
            case 0:
                if (playerSide == 0) {
                    anim = 33;
                    break;
                }
                anim = 3;
                break;
            case 1:
                if (playerSide == 0) {
                    anim = 31;
                    break;
                }
                anim = 1;
                break;
            case 2:
                if (playerSide == 0) {
                    anim = 30;
                    break;
                }
                anim = 2;
                break;
            case 3:
                if (playerSide == 0) {
                    anim = 32;
                    break;
                }
                anim = 0;
        }
        setState(anim, 8);
    }

    /**
     * Drives figure 1 from its action code and random rolls. In mode 14 or a cast it is pinned to
     * its cast spot, and in the listed modes it picks a facing action or a run. Run actions move
     * it until the animation bit fires, and a finished block either hits through onHit or ends in
     * beginDeath.
     */
    private void updateEnemies() {
        // Read before any branch, so even the mode 14 early return advances figure 1's animation.
        canAct = (celebrationAnim.update(Application.frameScale) & 1) > 0;
        try {
            if (mode == 14) {
                posX[1] = GameScreen.scaleXToPixels(150) < 0
                        ? -(-GameScreen.scaleXToPixels(150) << 16)
                        : GameScreen.scaleXToPixels(150) << 16;
                // Cast spot Y is an unscaled 55 pixels plus the scaled accuracyValues entry; a
                // scaled 40 gives pixel 95, stored as 95 << 16.
                posY[1] = 55 + GameScreen.scaleYToPixels(accuracyValues[GameApp.tempPair[1]]) < 0
                        ? -(-(55 + GameScreen.scaleYToPixels(accuracyValues[GameApp.tempPair[1]])) << 16)
                        : 55 + GameScreen.scaleYToPixels(accuracyValues[GameApp.tempPair[1]]) << 16;
                return;
            }
            // One roll per call, shared by all four run tests below.
            int roll = RandomUtil.randomInt(0, 90);
            // New actions are chosen only in these modes, and only when figure 1 is neither
            // running nor idle.
            if ((mode == 1
                            || mode == 2
                            || mode == 9
                            || mode == 0
                            || mode == 15
                            || mode == 16
                            || mode == 17
                            || mode == 18)
                    && !isRunState(currentAction2)
                    && !isIdleState(currentAction2)) {
                // Side 1 gets 25–28 and side 0 gets 4–7 for difficulty 0–3; only 25–28 can turn
                // into runs below.
                int anim = 0;
                switch (difficulty) {
                    case 0:
                        if (playerSide == 1) {
                            anim = 28;
                            break;
                        }
                        anim = 7;
                        break;
                    case 1:
                        if (playerSide == 1) {
                            anim = 26;
                            break;
                        }
                        anim = 5;
                        break;
                    case 2:
                        if (playerSide == 1) {
                            anim = 27;
                            break;
                        }
                        anim = 6;
                        break;
                    case 3:
                        if (playerSide == 1) {
                            anim = 25;
                            break;
                        }
                        anim = 4;
                }
                // The action is sent only when the animation bit is set or the choice differs from
                // the current action. With roll under maxWaits and energy[2] above 20 << 16,
                // actions 28, 26, 27 and 25 become runs 8, 9, 10 and 11.
                if (canAct || anim != currentAction2) {
                    if (anim == 28
                            && roll < maxWaits[GameApp.tempPair[1]]
                            && energy[2] > 1310720) {
                        anim = 8;
                    }
                    if (anim == 26
                            && roll < maxWaits[GameApp.tempPair[1]]
                            && energy[2] > 1310720) {
                        anim = 9;
                    }
                    if (anim == 27
                            && roll < maxWaits[GameApp.tempPair[1]]
                            && energy[2] > 1310720) {
                        anim = 10;
                    }
                    if (anim == 25
                            && roll < maxWaits[GameApp.tempPair[1]]
                            && energy[2] > 1310720) {
                        anim = 11;
                    }
                    sendAction(anim);
                }
            }
            // When the run animation sets its bit, figure 1 heads for a random point on side 1 and
            // sets mode 1 on side 0; otherwise it moves this frame.
            if (isRunState(currentAction2)) {
                if (canAct) {
                    if (playerSide == 1) {
                        moveToRandomPoint();
                    } else {
                        mode = 1;
                    }
                    return;
                }
                // Each run moves only when difficulty matches it, by the 16.16 product of
                // frameScale and maxPowerValue, with the hitOffsets side push while isAligned()
                // holds.
                switch (currentAction2) {
                    case 8:
                        if (difficulty == 0) {
                            posY[1] -= ((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0
                                    ? -(int) ((long) -Application.frameScale * maxPowerValue >> 16)
                                    : (int) ((long) Application.frameScale * maxPowerValue >> 16);
                            if (isAligned()) {
                                posX[1] += hitOffsets[celebrationAnim.currentFrame] < 0
                                        ? -(-hitOffsets[celebrationAnim.currentFrame] << 16)
                                        : hitOffsets[celebrationAnim.currentFrame] << 16;
                            }
                            if ((posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16)
                                    < centerY) {
                                posY[1] = centerY < 0 ? -(-centerY << 16) : centerY << 16;
                            }
                        }
                        return;
                    case 9:
                        if (difficulty == 1) {
                            posY[1] += ((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0
                                    ? -(int) ((long) -Application.frameScale * maxPowerValue >> 16)
                                    : (int) ((long) Application.frameScale * maxPowerValue >> 16);
                            if (isAligned()) {
                                posX[1] -= hitOffsets[celebrationAnim.currentFrame] < 0
                                        ? -(-hitOffsets[celebrationAnim.currentFrame] << 16)
                                        : hitOffsets[celebrationAnim.currentFrame] << 16;
                            }
                            // Figure 1's floor in action 9 is GameScreen.height, not bottomBound.
                            if ((posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16)
                                    > GameScreen.height) {
                                posY[1] = GameScreen.height < 0 ? -(-GameScreen.height << 16) : GameScreen.height << 16;
                            }
                        }
                        return;
                    case 10:
                        if (difficulty == 2) {
                            // As in handleInput, value 6 swaps the directions of 10 and 11;
                            // rightward moves stop at sprite width minus celebrationAnim width and
                            // leftward moves at 0.
                            if (GameApp.tempPair[1] == 6) {
                                posX[1] += ((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0
                                        ? -(int) ((long) -Application.frameScale * maxPowerValue >> 16)
                                        : (int) ((long) Application.frameScale * maxPowerValue >> 16);
                                if (isAligned()) {
                                    posY[1] -= hitOffsets[celebrationAnim.currentFrame] < 0
                                            ? -(-hitOffsets[celebrationAnim.currentFrame] << 16)
                                            : hitOffsets[celebrationAnim.currentFrame] << 16;
                                }
                                if ((posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16)
                                        > sprite.getWidth() - celebrationAnim.getWidth()) {
                                    posX[1] = sprite.getWidth() - celebrationAnim.getWidth() < 0
                                            ? -(-(sprite.getWidth() - celebrationAnim.getWidth()) << 16)
                                            : sprite.getWidth()
                                                    - celebrationAnim.getWidth() << 16;
                                }
                            } else {
                                posX[1] -= ((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0
                                        ? -(int) ((long) -Application.frameScale * maxPowerValue >> 16)
                                        : (int) ((long) Application.frameScale * maxPowerValue >> 16);
                                if (isAligned()) {
                                    posY[1] += hitOffsets[celebrationAnim.currentFrame] < 0
                                            ? -(-hitOffsets[celebrationAnim.currentFrame] << 16)
                                            : hitOffsets[celebrationAnim.currentFrame] << 16;
                                }
                                // A pixel X below 0 resets to exactly 0; a raw -0.5 reads as 0 and
                                // is left unchanged.
                                if ((posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16)
                                        < 0) {
                                    posX[1] = 0;
                                }
                            }
                        }
                        return;
                    case 11:
                        if (difficulty == 3) {
                            if (GameApp.tempPair[1] == 6) {
                                posX[1] -= ((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0
                                        ? -(int) ((long) -Application.frameScale * maxPowerValue >> 16)
                                        : (int) ((long) Application.frameScale * maxPowerValue >> 16);
                                if (isAligned()) {
                                    posY[1] += hitOffsets[celebrationAnim.currentFrame] < 0
                                            ? -(-hitOffsets[celebrationAnim.currentFrame] << 16)
                                            : hitOffsets[celebrationAnim.currentFrame] << 16;
                                }
                                if ((posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16)
                                        < 0) {
                                    posX[1] = 0;
                                }
                            } else {
                                posX[1] += ((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0
                                        ? -(int) ((long) -Application.frameScale * maxPowerValue >> 16)
                                        : (int) ((long) Application.frameScale * maxPowerValue >> 16);
                                if (isAligned()) {
                                    posY[1] -= hitOffsets[celebrationAnim.currentFrame] < 0
                                            ? -(-hitOffsets[celebrationAnim.currentFrame] << 16)
                                            : hitOffsets[celebrationAnim.currentFrame] << 16;
                                }
                                if ((posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16)
                                        > sprite.getWidth() - celebrationAnim.getWidth()) {
                                    posX[1] = sprite.getWidth() - celebrationAnim.getWidth() < 0
                                            ? -(-(sprite.getWidth() - celebrationAnim.getWidth()) << 16)
                                            : sprite.getWidth()
                                                    - celebrationAnim.getWidth() << 16;
                                }
                            }
                        }
                }
                return;
            }
            // Walk, idle and slash actions of figure 1 need no per-frame work here.
            if (isWalkState(currentAction2) || isIdleState(currentAction2) || isSlashState(currentAction2)) {
                return;
            }
            // When the block bit fires, a figure with canJump that is near its target hits at
            // once, with hitResult 3 when jumpCharge[1] is at least 100 << 16. Otherwise a roll
            // above 50 hits when near, with hitResult 2 from 25 << 16, and every other case calls
            // beginDeath.
            if (isBlockState(currentAction2)) {
                if (canAct) {
                    if (canJump && isNearTarget(1)) {
                        if (jumpCharge[1] >= 6553600) {
                            hitResult = 3;
                        }
                        onHit();
                        return;
                    }
                    int roll2;
                    if ((roll2 = RandomUtil.randomInt(0, 100)) > 50) {
                        if (isNearTarget(1)) {
                            if (jumpCharge[1] >= 1638400) {
                                hitResult = 2;
                            }
                            onHit();
                            return;
                        }
                        beginDeath();
                    } else {
                        beginDeath();
                    }
                }
                return;
            }
            if (isJumpState(currentAction2) || isHurtState(currentAction2)) {
                return;
            }
            // A cast keeps figure 1 at the same spot as mode 14 on every call.
            if (isCastState(currentAction2)) {
                posX[1] = GameScreen.scaleXToPixels(150) < 0
                        ? -(-GameScreen.scaleXToPixels(150) << 16)
                        : GameScreen.scaleXToPixels(150) << 16;
                posY[1] = 55 + GameScreen.scaleYToPixels(accuracyValues[GameApp.tempPair[1]]) < 0
                        ? -(-(55 + GameScreen.scaleYToPixels(accuracyValues[GameApp.tempPair[1]])) << 16)
                        : 55 + GameScreen.scaleYToPixels(accuracyValues[GameApp.tempPair[1]]) << 16;
            }
        } catch (Exception ignored) {
            // Fallback for any exception in the update: action 7, mode 9 and resetOpponent.
            sendAction(7);
            mode = 9;
            resetOpponent();
        }
    }

    /**
     * Moves offsetX one pixel per call toward figure 0's pixel X minus a quarter of the screen
     * width. Right of scaleXToPixels(200) it can only grow and is capped at courtWidth; left of
     * scaleXToPixels(100) it can only shrink and is floored at lastTick. Between the two it holds,
     * and frameScale plays no part.
     */
    private void updateCamera() {
        // For example, width 176 with figure 0 at pixel 220 gives target 176, so offsetX 170
        // becomes 171 this call.
        int offset = (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - (GameScreen.width >> 2);
        if ((posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) > GameScreen.scaleXToPixels(200)) {
            if (offsetX < offset) {
                offsetX++;
            }
            if (offsetX > courtWidth) {
                offsetX = courtWidth;
            }
        }
        if ((posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) < GameScreen.scaleXToPixels(100)) {
            if (offsetX > offset) {
                offsetX--;
            }
            if (offsetX < lastTick) {
                offsetX = lastTick;
            }
        }
    }

    /**
     * Each figure whose pixel Y is at most centerY + 8 moves by the 16.16 product of frameScale
     * and driftSpeed. Figure 0 is exempt while hurt or casting, and figure 1 while casting or
     * while idleTimer2 is 4. Y grows downward on the canvas, so a positive driftSpeed pushes
     * figures off the top line.
     */
    private void updateScroll() {
        int y0 = posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16;
        int y1 = posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16;
        if (y0 <= centerY + 8 && !isHurtState(currentAction) && !isCastState(currentAction)) {
            posY[0] += ((Application.frameScale ^ driftSpeed) & 0x8000000) != 0
                    ? -(int) ((long) -Application.frameScale * driftSpeed >> 16)
                    : (int) ((long) Application.frameScale * driftSpeed >> 16);
        }
        if (y1 <= centerY + 8 && idleTimer2 != 4 && !isCastState(currentAction2)) {
            posY[1] += ((Application.frameScale ^ driftSpeed) & 0x8000000) != 0
                    ? -(int) ((long) -Application.frameScale * driftSpeed >> 16)
                    : (int) ((long) Application.frameScale * driftSpeed >> 16);
        }
    }

    public static void resetSounds() {
        PlatformInfo.setMode(0);
        PlatformInfo.setMode(1);
    }

    /**
     * Paints each live type 0 particle as a square of up to 4 pixels inside a one-pixel black
     * border, with world X shifted by offsetX and Y unshifted.
     */
    private void drawParticles(Graphics graphics) {
        RandomUtil.randomInt(20, 255);
        RandomUtil.randomInt(20, 255);
        RandomUtil.randomInt(20, 255);
        for (int i = 0; i < particleX.length; i++) {
            // A pending clipReset widens the clip to twice the screen size once and clears the
            // flag before the next particle is painted.
            if (SpriteSheet.clipReset) {
                graphics.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
                SpriteSheet.clipReset = false;
            }
            if (particleAlive[i] == 1) {
                switch (particleType[i]) {
                    case 0:
                        {
                            // Blend weight is particleSize / 10 in 16.16, computed as (size << 16)
                            // / 655360, so size 5.0 (327680) gives 32768. The palette entry is
                            // picked again on every draw, so a particle's color can change from
                            // frame to frame.
                            int color = ColorBlend.blendColors(
                                    (int) (((long) particleSize[i] << 16) / 655360L),
                                    16777215,
                                    particleColors[RandomUtil.randomInt(0, particleColors.length - 1)]);
                            int size;
                            // Pixel size is truncated and capped at 4; a size below 1.0 gives 0,
                            // which still draws the 2×2 black border.
                            if ((size = particleSize[i] < 0 ? -(-particleSize[i] >> 16) : particleSize[i] >> 16) > 4) {
                                size = 4;
                            }
                            // dark outline behind the particle
                            graphics.setColor(0);
                            // For example, size 4 at pixel (100, 50) with offsetX 20 draws the
                            // black 6×6 square at (77, 47) and the colored 4×4 square at (78, 48).
                            graphics.fillRect(
                                    (particleX[i] < 0 ? -(-particleX[i] >> 16) : particleX[i] >> 16)
                                            - (size >> 1)
                                            - offsetX
                                            - 1,
                                    (particleY[i] < 0 ? -(-particleY[i] >> 16) : particleY[i] >> 16)
                                            - (size >> 1)
                                            - 1,
                                    size + 2,
                                    size + 2);
                            graphics.setColor(color);
                            graphics.fillRect(
                                    (particleX[i] < 0 ? -(-particleX[i] >> 16) : particleX[i] >> 16)
                                            - (size >> 1)
                                            - offsetX,
                                    (particleY[i] < 0 ? -(-particleY[i] >> 16) : particleY[i] >> 16)
                                            - (size >> 1),
                                    size,
                                    size);
                        }
                }
            }
        }
    }
}
