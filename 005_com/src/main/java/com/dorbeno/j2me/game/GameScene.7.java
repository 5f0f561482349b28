/*
 * Drives movement and animation for two figures in a scene, indexed 0 and 1 in the posX and posY
 * arrays, whose coordinates are kept in 16.16 fixed point and turned into pixels with shifts of
 * 16. The movement helpers (approachTarget, stepForward, stepBackward, moveUp, moveDown) move
 * figure 1 by Application.frameScale times maxPowerValue per call and store a facing in
 * difficulty, which setIdleAnim and tickTimer later read to pick directional action codes.
 * sendAction plays codes on celebrationAnim and spends energy[2] and jumpCharge[1], while setState
 * plays codes on animator and spends energy[0] and jumpCharge[0]. Both first swap some codes
 * according to GameApp.tempPair. The mode and phase fields carry the current step between calls,
 * and setTarget, setRingPoints, tickTimer and the action helpers each overwrite one of them for
 * the following frame.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import javax.microedition.lcdui.Image;

import unnamed.GameScreen;
import unnamed.GroupSprite;
import unnamed.ImageBank;
import unnamed.Listener;
import unnamed.Menu;
import unnamed.Screen;
import unnamed.SpriteSheet;

public final class GameScene extends Screen implements Listener {
    private static Image sprite;
    private Menu input = new Menu();
    private GroupSprite effectsA = new GroupSprite(true);
    private GroupSprite effectsE = new GroupSprite(true);
    private ImageBank gameSprites;
    private ImageBank body2;
    private ImageBank hudSprites;
    private SpriteSheet ballSprite;
    private SpriteSheet ballShadowSprite;
    private SpriteSheet body;
    private SpriteSheet arrowSprite;
    private SpriteSheet energyBarSprite;
    private SpriteSheet arrowSprite2;
    static int state = -1;
    private int marginY;
    private int hoopHeight;
    /**
     * Scene bounds in pixels, computed once at class load through GameScreen scaling; baseY is the
     * same value as centerY and is used as the upper limit that moveUp and tickTimer keep
     * positions below.
     */
    private static int centerY = GameScreen.scaleYToPixels(150);
    private static int goalLeftX = GameScreen.scaleXToPixels(70);
    private static int goalRightX = GameScreen.scaleXToPixels(236);
    private static int baseY = centerY;
    private static int bottomBound = GameScreen.scaleYToPixels(300);
    /**
     * Positions in 16.16 fixed point; index 1 is the figure the helpers move, index 0 is the
     * figure it is kept clear of whenever isAligned holds.
     */
    private int[] posX;
    private int[] posY;
    /**
     * Only indices 0 and 2 of energy and 0 and 1 of jumpCharge are used here, all in 16.16; each
     * run action lowers energy and adds 15.0 to jumpCharge, which is capped at 100.0.
     */
    private int[] energy;
    private int[] jumpCharge;
    /**
     * Either 0 or 1; picks the action code set (side 1 uses 25 to 33 for its moves) and the array
     * index tickTimer launches from.
     */
    private int playerSide;
    private int ballWorldX;
    private int ballWorldY;
    private int startX;
    private int startY;
    private int flightTime;
    private int shotTimer;
    private int phase;
    /**
     * Speed in 16.16; the step per call is frameScale * maxPowerValue >> 16, so with frameScale
     * 1.0 and maxPowerValue 2.0 each call moves 2 pixels.
     */
    private int maxPowerValue;
    /**
     * Facing set by the movement helpers and by sendAction: 0 while Y decreases, 1 while Y
     * increases, 2 while X decreases, 3 while X increases.
     */
    private int difficulty;
    /**
     * currentAction is the last code sent to animator by setState, after remapping; currentAction2
     * is the last code accepted by sendAction, before its side 0 remapping.
     */
    private int currentAction;
    private int currentAction2;
    private boolean firePressed;
    private boolean canAct;
    private boolean animating;
    private int mode;
    private SpritePlayer animator;
    private SpritePlayer celebrationAnim;
    int counter;
    public static boolean paused;
    private int maxHeight;
    /**
     * Eight pixel points around a ring centre, filled by setRingPoints in clockwise order starting
     * from the top.
     */
    private int[] targetX;
    private int[] targetY;
    private int ballStartX;
    private int ballStartY;
    /**
     * Negative means no ring point has been picked; setRingPoints only chooses a new one while it
     * is negative.
     */
    private int lastHitIndex;
    private int targetIndex;
    private int hitResult;
    private boolean canJump;
    /**
     * Counts tickTimer calls; the seventh call in a row launches the shot and resets it.
     */
    private int fadeTimer;
    private int armScreenY;

    /**
     * Chooses maxHeight: 5 to 10 while canJump is set, otherwise a value between marginY and
     * hoopHeight when the roll is above 50, else 5 to 10 again.
     */
    private void pickTimer() {
        if (canJump) {
            maxHeight = RandomUtil.randomInt(5,10);
            return;
        }
        int i = RandomUtil.randomInt(0,100);

        if (i > 50) {
            maxHeight = RandomUtil.randomInt(marginY, hoopHeight);
            return;
        }

        maxHeight = RandomUtil.randomInt(5,10);
    }

    /**
     * Picks a point inside the play band, inset by half the animation height at top and bottom so
     * the whole sprite stays between baseY and bottomBound, then heads there via setTarget.
     */
    private void moveToRandomPoint() {
        int xx = RandomUtil.randomInt(goalLeftX, goalRightX);
        int yy = RandomUtil.randomInt(baseY + (celebrationAnim.getHeight() >> 1), bottomBound - (celebrationAnim.getHeight() >> 1));

        setTarget(xx, yy);
    }

    /**
     * Converts figure 1's fixed position to pixels (truncating toward zero) and compares it with
     * the target to start a walk animation and facing. The vertical test always runs after the
     * horizontal one and always assigns difficulty, so the final facing is vertical; for example,
     * on side 0 with w = 80, h = 150 and a target of (100, 200) it sends 4 then 5 and ends with
     * difficulty 1. An equal Y counts as upward (0).
     */
    private void setTarget(int xx, int yy) {
        int w = (posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16);
        int h = (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16);

        mode = 18;
        ballStartX = xx;
        ballStartY = yy;

        if (playerSide == 1) {
            if (ballStartX < w) {
                difficulty = 2;
                sendAction(27);
            }
            else if (ballStartX > w) {
                difficulty = 3;
                sendAction(25);
            }

            if (ballStartY > h) {
                difficulty = 1;
                sendAction(26);
            } else {
                difficulty = 0;
                sendAction(28);
            }
        } else {
            if (ballStartX < w) {
                difficulty = 2;
                sendAction(6);
            }
            else if (ballStartX > w) {
                difficulty = 3;
                sendAction(4);
            }

            if (ballStartY > h) {
                difficulty = 1;
                sendAction(5);
            } else {
                difficulty = 0;
                sendAction(7);
            }
        }
    }

    /**
     * Lays out the ring: index 0 is 16 above the centre, 2 is 24 to the right, 4 is 16 below, 6 is
     * 24 to the left, and the odd indices are the diagonals at 16 across and 8 up or down.
     * targetIndex gets a random value of 3 to 12 on every call.
     */
    private void setRingPoints(int x, int y, int ballx, int bally) {
        targetIndex = RandomUtil.randomInt(3,12);

        targetX[0] = x;
        targetY[0] = y - GameScreen.scaleYToPixels(16);
        targetX[1] = x + GameScreen.scaleXToPixels(16);
        targetY[1] = y - GameScreen.scaleYToPixels(8);
        targetX[2] = x + GameScreen.scaleXToPixels(24);
        targetY[2] = y;
        targetX[3] = x + GameScreen.scaleXToPixels(16);
        targetY[3] = y + GameScreen.scaleYToPixels(8);
        targetX[4] = x;
        targetY[4] = y + GameScreen.scaleYToPixels(16);
        targetX[5] = x - GameScreen.scaleXToPixels(16);
        targetY[5] = y + GameScreen.scaleYToPixels(8);
        targetX[6] = x - GameScreen.scaleXToPixels(24);
        targetY[6] = y;
        targetX[7] = x - GameScreen.scaleXToPixels(16);
        targetY[7] = y - GameScreen.scaleYToPixels(8);

        // A ring point is chosen only once, only when isAligned holds and only when the ring
        // centre lies more than 12 pixels below centerY.
        if ((lastHitIndex < 0) && (isAligned()) && (y > centerY + 12)) {
            // The roll is split into three buckets: 0 to 25, 26 to 50 (a roll of exactly 25 falls
            // into the first), and the rest. The ball's quadrant relative to the centre picks
            // three candidate points on that side of the ring.
            int rndx = RandomUtil.randomInt(0, 75);

            // Ball to the left: upper picks 7, 6 or 0, lower picks 5, 6 or 4. For example, a ball
            // at (50, 40), a ring at (60, 50) and a roll of 30 give index 6, the left point.
            if (ballx <= x) {
                if (bally <= y) {
                    if ((rndx >= 0) && (rndx <= 25)) {
                        lastHitIndex = 7;
                    }
                    else if ((rndx >= 25) && (rndx <= 50)) {
                        lastHitIndex = 6;
                    }
                    else {
                        lastHitIndex = 0;
                    }
                }
                else if ((rndx >= 0) && (rndx <= 25)) {
                    lastHitIndex = 5;
                }
                else if ((rndx >= 25) && (rndx <= 50)) {
                    lastHitIndex = 6;
                }
                else {
                    lastHitIndex = 4;
                }

            }
            else if (bally <= y) {
                if ((rndx >= 0) && (rndx <= 25)) {
                    lastHitIndex = 1;
                }
                else if ((rndx >= 25) && (rndx <= 50)) {
                    lastHitIndex = 2;
                }
                else {
                    lastHitIndex = 0;
                }
            }
            else if ((rndx >= 0) && (rndx <= 25)) {
                lastHitIndex = 2;
            }
            else if ((rndx >= 25) && (rndx <= 50)) {
                lastHitIndex = 4;
            }
            else {
                lastHitIndex = 3;
            }

            // Mode 17 is set only when a point was chosen; otherwise mode is left as it was.
            chooseSwipeDirection(lastHitIndex);
            mode = 17;
        }
    }

    /**
     * Moves figure 1 one axis at a time: X is closed first, and Y only moves once X matches
     * exactly. Each step is clamped to the target so it never overshoots; for example, from 100.0
     * toward 102 with a 1.5 step it reaches 101.5, then 103.0 would pass 102.0 so it is set to
     * 102.0.
     */
    private void approachTarget(int xx, int yy) {
        // Nothing moves while a run action is playing for this figure.
        if (isRunState(currentAction2)) {
            return;
        }

        if (posX[1] < (xx < 0 ? -(-xx << 16) : xx << 16)) {
            difficulty = 3;

            // The walk animation is restarted only when the figure is not already walking, so the
            // running cycle is not cut short each frame.
            if (!isWalkState(currentAction2)) {
                sendAction(4);
            }

            if (posX[1] + (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                    -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                    (int) ((long) Application.frameScale * (long) maxPowerValue >> 16)) >= (xx < 0 ? -(-xx << 16) : xx << 16)) {
                posX[1] = (xx < 0 ? -(-xx << 16) : xx << 16);
            } else {
                posX[1] += (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                        -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                        (int) ((long) Application.frameScale * (long) maxPowerValue >> 16));
            }
        } else if (posX[1] > (xx < 0 ? -(-xx << 16) : xx << 16)) {
            difficulty = 2;

            if (!isWalkState(currentAction2)) {
                sendAction(6);
            }

            if (posX[1] - (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                    -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                    (int) ((long) Application.frameScale * (long) maxPowerValue >> 16)) <= (xx < 0 ? -(-xx << 16) : xx << 16)) {
                posX[1] = (xx < 0 ? -(-xx << 16) : xx << 16);
            } else {
                posX[1] -= (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                        -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                        (int) ((long) Application.frameScale * (long) maxPowerValue >> 16));
            }
        } else if (posY[1] < (yy < 0 ? -(-yy << 16) : yy << 16)) {
            difficulty = 1;

            if (!isWalkState(currentAction2)) {
                sendAction(5);
            }

            if (posY[1] + (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                    -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                    (int) ((long) Application.frameScale * (long) maxPowerValue >> 16)) >= (yy < 0 ? -(-yy << 16) : yy << 16)) {
                posY[1] = (yy < 0 ? -(-yy << 16) : yy << 16);
            } else {
                posY[1] += (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                        -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                        (int) ((long) Application.frameScale * (long) maxPowerValue >> 16));
            }
        } else if (posY[1] > (yy < 0 ? -(-yy << 16) : yy << 16)) {
            difficulty = 0;

            if (!isWalkState(currentAction2)) {
                sendAction(7);
            }

            if (posY[1] - (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                    -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                    (int) ((long) Application.frameScale * (long) maxPowerValue >> 16)) <= (yy < 0 ? -(-yy << 16) : yy << 16)) {
                posY[1] = (yy < 0 ? -(-yy << 16) : yy << 16);
            } else {
                posY[1] -= (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                        -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                        (int) ((long) Application.frameScale * (long) maxPowerValue >> 16));
            }
        }
    }

    /**
     * Moves figure 1 right with action 4, or 25 for side 1 in phase 0; it does nothing while the
     * figure is idle or hurt.
     */
    private void stepForward() {
        if (!isIdleState(currentAction2) && !isHurtState(currentAction2)) {
            difficulty = 3;

            if ((playerSide == 1) && (phase == 0)) {
                sendAction(25);
            } else {
                sendAction(4);
            }

            // When aligned, the figure may only move right while the step keeps it left of figure
            // 0 minus the body's X offset in frame 0; otherwise it slides down instead, so it goes
            // around figure 0 rather than into it.
            if (isAligned()) {
                int b = body.getX(0);
                int bod = b < 0 ? -(-b << 16) : b << 16;

                if (posX[1] + (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                        -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                        (int) ((long) Application.frameScale * (long) maxPowerValue >> 16)) < posX[0] - bod) {
                    posX[1] += (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                            -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                            (int) ((long) Application.frameScale * (long) maxPowerValue >> 16));
                } else {
                    posY[1] += (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                            -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                            (int) ((long) Application.frameScale * (long) maxPowerValue >> 16));
                }
            } else {
                posX[1] += (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                        -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                        (int) ((long) Application.frameScale * (long) maxPowerValue >> 16));
            }

            // Set again because sendAction's switch may change difficulty, and callers expect 3
            // after a forward step.
            difficulty = 3;
        }
    }

    /**
     * Turns the current facing into a throw action (1 gives 17, 0 gives 20, 2 gives 18, 3 gives
     * 19), then counts calls. Each of the first six calls sets mode 7, and the seventh launches.
     */
    private void tickTimer(boolean fromTop) {
        if (isRunState(currentAction)) {
            return;
        }

        if (difficulty == 1) {
            sendAction(17);
        }

        if (difficulty == 0) {
            sendAction(20);
        }

        if (difficulty == 2) {
            sendAction(18);
        }

        if (difficulty == 3) {
            sendAction(19);
        }

        fadeTimer++;

        // On launch, flightTime is scaled by 2.8 and shotTimer by 0.4 with the same fixed-point
        // multiply used for movement, and the ball is placed 64.0 above the figure.
        if (fadeTimer > 6) {
            fadeTimer = 0;

            flightTime = (((flightTime ^ FixedMath.parseFixed("2.8")) & 0x8000000) != 0 ? 
                -(int) ((long) -flightTime * (long) FixedMath.parseFixed("2.8") >> 16) : 
                (int) ((long) flightTime * (long) FixedMath.parseFixed("2.8") >> 16));

            shotTimer = (((shotTimer ^ FixedMath.parseFixed("0.4")) & 0x8000000) != 0 ? 
                    -(int) ((long) -shotTimer * (long) FixedMath.parseFixed("0.4") >> 16) : 
                    (int) ((long) shotTimer * (long) FixedMath.parseFixed("0.4") >> 16));

            ballWorldX = posX[playerSide];
            ballWorldY = posY[playerSide] - 4194304;
            startX = posX[playerSide];
            // The start point sits 16.0 above the figure but never above baseY; for example, with
            // posY 160.0 and baseY 150 it would be 144.0, so it is raised to 150.0.
            startY = posY[playerSide] - 1048576;

            int v = baseY < 0 ? -(-baseY << 16) : baseY << 16;

            if (startY < v) {
                startY = v;
            }

            // Phase 5 is set on launch, while mode is left unchanged.
            phase = 5;
        } else {
            mode = 7;
        }
    }

    /**
     * Mirror of stepForward for leftward motion with action 6, or 27 for side 1 in phase 0. Unlike
     * stepForward, only the idle state blocks it.
     */
    private void stepBackward() {
        if (isIdleState(currentAction2)) {
            return;
        }

        if ((playerSide == 1) && (phase == 0)) {
            sendAction(27);
        } else {
            sendAction(6);
        }

        if (isAligned()) {
            int b = body.getX(0);
            int bod = b < 0 ? -(-b << 16) : b << 16;

            // When aligned, it steps left only while the new X stays below figure 0 plus the
            // body's X offset, otherwise it moves down.
            if (posX[1] - (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                    -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                    (int) ((long) Application.frameScale * (long) maxPowerValue >> 16)) < posX[0] + bod) {
                posX[1] -= (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                        -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                        (int) ((long) Application.frameScale * (long) maxPowerValue >> 16));
            } else {
                posY[1] += (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                        -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                        (int) ((long) Application.frameScale * (long) maxPowerValue >> 16));
            }
        } else {
            posX[1] -= (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                    -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                    (int) ((long) Application.frameScale * (long) maxPowerValue >> 16));
        }

        difficulty = 2;
    }

    /**
     * Plays the standing pose that matches the facing: codes 30 to 33 for side 1 and 0 to 3 for
     * side 0. It then sets mode 6.
     */
    private void setIdleAnim(boolean flag) {
        if (playerSide == 1) {
            if (difficulty == 1) {
                sendAction(31);
            }

            if (difficulty == 0) {
                sendAction(33);
            }

            if (difficulty == 2) {
                sendAction(30);
            }

            if (difficulty == 3) {
                sendAction(32);
            }
        } else {
            if (difficulty == 1) {
                sendAction(1);
            }

            if (difficulty == 0) {
                sendAction(3);
            }

            if (difficulty == 2) {
                sendAction(2);
            }

            if (difficulty == 3) {
                sendAction(0);
            }
        }

        mode = 6;
    }

    /**
     * Moves figure 1 up with action 7, or 28 for side 1 in phase 0. It is blocked while the figure
     * is idle or hurt.
     */
    private void moveUp() {
        if (isIdleState(currentAction2) || isHurtState(currentAction2)) {
            return;
        }

        difficulty = 0;

        if ((playerSide == 1) && (phase == 0)) {
            sendAction(28);
        } else {
            sendAction(7);
        }

        // Upper limit for the aligned case: 16 pixels below baseY, in fixed point.
        int w = baseY + 16;
        int k = w < 0 ? -(-w << 16) : w << 16;

        if (isAligned()) {
            int b = body.getY(0);
            int bod = b < 0 ? -(-b << 16) : b << 16;

            // When aligned, the move up happens only if the new Y is both above figure 0 plus the
            // body's Y offset and below the limit; otherwise the figure steps right instead.
            if ((posY[1] - (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                    -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                    (int) ((long) Application.frameScale * (long) maxPowerValue >> 16)) < posY[0] + bod) && 
                    ((posY[1] - (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                    -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                    (int) ((long) Application.frameScale * (long) maxPowerValue >> 16)) > k))) {
                posY[1] -= (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                        -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                        (int) ((long) Application.frameScale * (long) maxPowerValue >> 16));
            } else {
                posX[1] += (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                        -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                        (int) ((long) Application.frameScale * (long) maxPowerValue >> 16));
            }
        } else {
            // When not aligned, the figure moves up only while the new Y stays below baseY. With
            // baseY 150, posY 151.0 and a step of 2.0 the result would be 149.0, so it stays put.
            int f = baseY < 0 ? -(-baseY << 16) : baseY << 16;

            if (posY[1] - (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                    -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                    (int) ((long) Application.frameScale * (long) maxPowerValue >> 16)) > f) {
                posY[1] -= (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                        -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                        (int) ((long) Application.frameScale * (long) maxPowerValue >> 16));
            }
        }

        difficulty = 0;
    }

    /**
     * Moves figure 1 down with action 5, or 26 for side 1 in phase 0. When aligned, it steps down
     * only while the new Y stays above figure 0 minus the body's Y offset, otherwise it steps
     * left.
     */
    private void moveDown() {
        if (isIdleState(currentAction2)) {
            return;
        }

        if ((playerSide == 1) && (phase == 0)) {
            sendAction(26);
        } else {
            sendAction(5);
        }

        if (isAligned()) {
            int b = body.getY(0);
            int bod = b < 0 ? -(-b << 16) : b << 16;

            if (posY[1] + (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                    -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                    (int) ((long) Application.frameScale * (long) maxPowerValue >> 16)) < posY[0] - bod) {
                posY[1] += (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                        -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                        (int) ((long) Application.frameScale * (long) maxPowerValue >> 16));
            } else {
                posX[1] -= (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                        -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                        (int) ((long) Application.frameScale * (long) maxPowerValue >> 16));
            }
        } else {
            posY[1] += (((Application.frameScale ^ maxPowerValue) & 0x8000000) != 0 ? 
                    -(int) ((long) -Application.frameScale * (long) maxPowerValue >> 16) : 
                    (int) ((long) Application.frameScale * (long) maxPowerValue >> 16));
        }

        difficulty = 1;
    }

    /**
     * Lowers hitResult by one but not below zero, plays action 24 in mode 13, and records the
     * pixel Y minus the body's frame 0 Y offset in armScreenY. It also clears canJump.
     */
    private void onHit() {
        if (hitResult > 0) {
            hitResult--;
        }

        mode = 13;
        sendAction(24);
        int y = (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16);
        armScreenY = y - body.getY(0);

        if (canJump) {
            canJump = false;
        }
    }

    private void beginDeath() {
        mode = 4;
        sendAction(21);
    }

    /**
     * Plays an action on celebrationAnim for figure 1. A run action is refused while energy[2] is
     * 20.0 or less; this check uses the code as passed in, before any swaps.
     */
    private void sendAction(int action) {
        if ((isRunState(action)) && (energy[2] <= 1310720)) {
            return;
        }

        // canAct is cleared even when the call returns early below.
        canAct = false;

        // When GameApp.tempPair[1] is 6, codes 10 and 11 trade places; when it is not 1, codes 22
        // and 23 trade places.
        if (GameApp.tempPair[1] == 6) {
            if (action == 10) {
                action = 11;
            } else if (action == 11) {
                action = 10;
            }
        }

        if (GameApp.tempPair[1] != 1) {
            if (action == 23) {
                action = 22;
            } else if (action == 22) {
                action = 23;
            }
        }

        if (celebrationAnim == null) {
            return;
        }

        // movement animations are only replaced once the current one has played through
        if (action == 4 || action == 6 || action == 7 || action == 5 || 
                action == 25 || action == 27 || action == 28 || action == 26) {
            if (!(celebrationAnim.currentFrame >= celebrationAnim.frameCount - 1)) {
                return;
            }
        }

        // The code is recorded here before the side 0 remapping, so currentAction2 can hold 8 to
        // 11, 25 to 28 or 30 to 33 even on side 0.
        currentAction2 = action;

        // Codes 0 to 11 also set the facing: 0, 4 and 11 face right, 1, 5 and 9 face down, 2, 6
        // and 10 face left, and 3, 7 and 8 face up.
        switch (currentAction2) {
            case 0:
                difficulty = 3;
                break;
            case 1:
                difficulty = 1;
                break;
            case 2:
                difficulty = 2;
                break;
            case 3:
                difficulty = 0;
                break;
            case 4:
                difficulty = 3;
                break;
            case 5:
                difficulty = 1;
                break;
            case 6:
                difficulty = 2;
                break;
            case 7:
                difficulty = 0;
                break;
            case 8:
                difficulty = 0;
                break;
            case 9:
                difficulty = 1;
                break;
            case 10:
                difficulty = 2;
                break;
            case 11:
                difficulty = 3;
                break;
        }

        // side 0 maps these animations onto its basic set
        if (playerSide == 0) {
            switch (currentAction2) {
                case 8:
                case 28:
                    action = 7;
                    break;
                case 9:
                case 26:
                    action = 5;
                    break;
                case 10:
                case 27:
                    action = 6;
                    break;
                case 11:
                case 25:
                    action = 4;
                    break;
                case 30:
                    action = 2;
                    break;
                case 31:
                    action = 1;
                    break;
                case 32:
                    action = 0;
                    break;
                case 33:
                    action = 3;
                    break;
            }
        }

        // A run costs 25.0 energy when any is left, and a negative integer part is clamped to
        // zero. For example, 40.0 drops to 15.0, and further runs are then refused by the check at
        // the top.
        if (isRunState(action)) {
            if (energy[2] > 0) {
                energy[2] -= 1638400;

                if ((energy[2] < 0 ? -(-energy[2] >> 16) : energy[2] >> 16) < 0) {
                    energy[2] = 0;
                }
            }

            // Each run adds 15.0 charge. Once the integer part passes 100 it is set to exactly
            // 100.0 and animating is raised; for example, 90.0 becomes 105.0 and is cut back to
            // 100.0.
            jumpCharge[1] += 983040;

            if ((jumpCharge[1] < 0 ? -(-jumpCharge[1] >> 16) : jumpCharge[1] >> 16) > 100) {
                jumpCharge[1] = 6553600;
                animating = true;
            }
        }

        celebrationAnim.setFrame(action);
    }

    /**
     * Counterpart of sendAction for animator and figure 0, using GameApp.tempPair[0] for the same
     * swaps. The side argument is not read.
     */
    private void setState(int action, int side) {
        firePressed = false;

        if (GameApp.tempPair[0] == 6) {
            if (action == 10) {
                action = 11;
            } else if (action == 11) {
                action = 10;
            }
        }

        if (GameApp.tempPair[0] != 1) {
            if (action == 23) {
                action = 22;
            } else if (action == 22) {
                action = 23;
            }
        }

        if (animator == null) {
            return;
        }

        // The side 1 codes 25 to 28 and 30 to 33 are folded into the basic set except when
        // playerSide is 0 and phase lies outside 1 to 6.
        if ((playerSide != 0) || (phase == 1) || (phase == 6) || (phase == 2) || (phase == 3) || (phase == 5) || (phase == 4)) {
            switch (action) {
                case 25:
                    action = 4;
                    break;
                case 26:
                    action = 5;
                    break;
                case 27:
                    action = 6;
                    break;
                case 28:
                    action = 7;
                    break;
                case 30:
                    action = 2;
                    break;
                case 31:
                    action = 1;
                    break;
                case 32:
                    action = 0;
                    break;
                case 33:
                    action = 3;
                    break;
            }
        }

        // The frame is set on every call, but energy and charge change only when the action
        // differs from the last one. Repeating the same run action therefore costs nothing more.
        animator.setFrame(action);

        if (currentAction == action) {
            return;
        }

        currentAction = action;

        // A run here costs 15.0 energy, less than sendAction's 25.0, and it adds the same 15.0
        // charge with the same cap at 100.0.
        if (isRunState(currentAction)) {
            if (energy[0] > 0) {
                energy[0] -= 983040;

                if ((energy[0] < 0 ? -(-energy[0] >> 16) : energy[0] >> 16) < 0) {
                    energy[0] = 0;
                }
            }

            jumpCharge[0] += 983040;

            if ((jumpCharge[0] < 0 ? -(-jumpCharge[0] >> 16) : jumpCharge[0] >> 16) > 100) {
                animating = true;
                jumpCharge[0] = 6553600;
            }
        }
    }
}
