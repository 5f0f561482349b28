/*
 * Moves two bodies around a scene and picks their animation actions. Positions are kept in
 * posX/posY as 16.16 fixed point and are turned into pixels by a shift of 16 that truncates toward
 * zero. Index 0 is moved by held keys in movePlayer, and index 1 is the other body it may not walk
 * into. Action ids in currentAction fall into numeric ranges tested by the static predicates, and
 * setState or sendAction changes them. updateTarget picks an action and facing from flashTimer and
 * from how near body 0 is to a fixed centre point. Once action 24 is set, movePlayer makes no
 * moves until the action changes.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import javax.microedition.lcdui.Image;

import unnamed.GameScreen;
import unnamed.GroupSprite;
import unnamed.Listener;
import unnamed.Menu;
import unnamed.Screen;
import unnamed.SpriteSheet;

/**
 * Screen that also acts as a Listener; the static fields below are shared by every instance, the
 * rest are per scene.
 */
public final class GameScene extends Screen implements Listener {

    private static Image sprite;

    private static int frameCounter2 = 0;

    private Menu input = new Menu();

    private GroupSprite effectsA = new GroupSprite(true);
    private GroupSprite effectsB = new GroupSprite(true);
    private GroupSprite attackTimer = new GroupSprite(true);

    private SpriteSheet body;

    private SpriteSheet centerSprite;
    private SpriteSheet arrowSprite2;

    static int state = -1;

    /**
     * Horizontal pixel offset subtracted from every pixel x before bounds and overlap comparisons.
     */
    private int offsetX;

    /**
     * Pixel point that the distance helpers shift left by 16 so they can compare it with
     * posX/posY.
     */
    private static int centerX = GameScreen.scaleXToPixels(150);
    private static int centerY = GameScreen.scaleYToPixels(150);
    /**
     * Upward moves of body 0 are allowed only while the proposed top edge stays at or below this
     * y.
     */
    private static int baseY = centerY;
    /**
     * Downward moves of body 0 are allowed only while the proposed top edge stays at or above this
     * y.
     */
    private static int bottomBound = GameScreen.scaleYToPixels(300);

    /**
     * 16.16 fixed-point positions; index 0 is driven by keys, index 1 is the body that body 0 is
     * kept from walking into.
     */
    private int[] posX;
    private int[] posY;
    private int playerSide;
    private int phase;
    /**
     * 0 after a move toward smaller y, 1 toward larger y, 2 toward smaller x, 3 toward larger x.
     */
    private int facing;
    /**
     * Per-frame speed; each step is its 16.16 product with Application.frameScale.
     */
    private int driftSpeed;
    /**
     * bonusTimer and cooldown must both be at or below zero for key 1 to move body 0 while a hurt
     * action (12 or 34) is active.
     */
    private int bonusTimer;
    private int dragX;
    private int currentAction;
    /**
     * When true, setState is called again even if the walk action is already current.
     */
    private boolean firePressed;
    private boolean bouncing;
    private int mode;
    /**
     * Indexed through GameApp.tempPair; the scaled value plus 55 becomes a body's y in
     * updateTarget.
     */
    private static int[] accuracyValues;
    int counter;
    public static boolean paused;
    private int cooldown;
    private int ballScreenY;
    private int flashTimer;

    private void movePlayer() {
        // 16.16 to pixel with truncation toward zero: 0x58000 (5.5) gives 5, and -0x58000 gives -5
        // rather than -6.
        int px = (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX;
        int py = posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16;
        int tx = (posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) - offsetX;
        int ty = posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16;
        // Body extents used as the half-size of the overlap box around body 1 and subtracted from
        // y for bounds checks.
        short halfW = body.getX(0);
        short halfH = body.getY(0);
        // During action 24 no key moves body 0, but the pixel values above are still computed.
        if (isCastState(currentAction)) {
            return;
        }
        // Runs only when neither key 8 nor key 1 is held, so vertical keys win when a diagonal is
        // pressed.
        if (GameScreen.isKeyHeld(2) && !GameScreen.isKeyHeld(8) && !GameScreen.isKeyHeld(1)) {
            // Checks the pixel x after one step left, with y minus the body height. The step is
            // frameScale times driftSpeed in 16.16: 0x10000 (1.0) times 0x20000 (2.0) gives
            // 0x20000, two pixels.
            if (isWithinRightBound((posX[0] - (((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16)) < 0 ? -(-(posX[0] - (((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16))) >> 16) : posX[0] - (((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16)) >> 16) - offsetX, (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - body.getY(0))) {
                // When body 0 is inside the box around body 1, a step is taken only if it moves
                // body 0 away: here px at or left of tx.
                if (px > tx - halfW && px < tx + halfW && py > ty - halfH && py < ty + halfH) {
                    if (px <= tx) {
                        posX[0] -= ((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16);
                    }
                } else {
                    posX[0] -= ((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16);
                }
            }
            facing = 2;
            // Side 0 in phase 0 uses the 25–28 walk set; every other case uses 4–7.
            int anim = playerSide == 0 && phase == 0 ? 27 : 6;
            // Skipping setState when the action is unchanged keeps a held key from restarting the
            // animation every frame.
            if (firePressed || currentAction != anim) {
                setState(anim, 8);
            }
        }
        // Mirror of the key 2 branch toward larger x. If keys 2 and 4 are both held, both branches
        // run and facing ends as 3.
        if (GameScreen.isKeyHeld(4) && !GameScreen.isKeyHeld(8) && !GameScreen.isKeyHeld(1)) {
            if (isWithinLeftBound((posX[0] + (((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16)) < 0 ? -(-(posX[0] + (((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16))) >> 16) : posX[0] + (((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16)) >> 16) - offsetX, (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - body.getY(0))) {
                if (px > tx - halfW && px < tx + halfW && py > ty - halfH && py < ty + halfH) {
                    if (px >= tx) {
                        posX[0] += ((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16);
                    }
                } else {
                    posX[0] += ((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16);
                }
            }
            facing = 3;
            int anim = playerSide == 0 && phase == 0 ? 25 : 4;
            if (firePressed || currentAction != anim) {
                setState(anim, 8);
            }
        }
        // Key 1 is ignored during a hurt action unless bonusTimer and cooldown have both run out.
        if (GameScreen.isKeyHeld(1) && (!isHurtState(currentAction) || bonusTimer <= 0 && cooldown <= 0)) {
            int curX = (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX;
            // Proposed pixel y after one upward step, minus the body height; dxB is not read
            // afterwards.
            int dx = (posY[0] - (((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16)) < 0 ? -(-(posY[0] - (((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16))) >> 16) : posY[0] - (((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16)) >> 16) - body.getY(0);
            int dxA = dx;
            int dxB = dx;
            // An upward step needs the proposed top at or below baseY and both side bound checks
            // passing at the current x.
            if ((dx >= baseY ? 1 : 0) != 0 && isWithinRightBound(curX, dxA) && isWithinLeftBound(curX, dxA)) {
                if (px > tx - halfW && px < tx + halfW && py > ty - halfH && py < ty + halfH) {
                    if (py <= ty) {
                        posY[0] -= ((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16);
                    }
                } else {
                    posY[0] -= ((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16);
                }
            } else {
                // When the upward step is refused, the body's left and right edges (x minus or
                // plus half of getX(0)) are tested on their own, and x shifts one step where a
                // test fails, so the body slides sideways instead.
                if (!isAboveRightLine(curX - (body.getX(0) >> 1), dxA)) {
                    posX[0] -= ((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16);
                }
                if (!isAboveLeftLine(curX + (body.getX(0) >> 1), dxA)) {
                    posX[0] += ((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16);
                }
            }
            facing = 0;
            int anim = playerSide == 0 && phase == 0 ? 28 : 7;
            if (firePressed || currentAction != anim) {
                setState(anim, 8);
            }
        }
        // Key 8 has no hurt gate and no side-bound check; only bottomBound limits it, plus the
        // overlap rule.
        if (GameScreen.isKeyHeld(8)) {
            int dx = (posY[0] + (((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16)) < 0 ? -(-(posY[0] + (((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16))) >> 16) : posY[0] + (((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16)) >> 16) - body.getY(0);
            int dxA = dx;
            int dxB = dx;
            if ((dx <= bottomBound ? 1 : 0) != 0) {
                if (px > tx - halfW && px < tx + halfW && py > ty - halfH && py < ty + halfH) {
                    if (py >= ty) {
                        posY[0] += ((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16);
                    }
                } else {
                    posY[0] += ((Application.frameScale ^ driftSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * driftSpeed >> 16) : (int) ((long) Application.frameScale * driftSpeed >> 16);
                }
            }
            facing = 1;
            int anim = playerSide == 0 && phase == 0 ? 26 : 5;
            if (firePressed || currentAction != anim) {
                setState(anim, 8);
            }
        }
    }

    /**
     * 4–7 and 25–28; the upper range also satisfies isAttackState.
     */
    private static boolean isWalkState(int action) {
        if (action >= 4 && action <= 7 || action >= 25 && action <= 28) {
            return true;
        }
        return false;
    }

    private static boolean isAttackState(int action) {
        if (action >= 25 && action <= 28) {
            return true;
        }
        return false;
    }

    /**
     * 0–3 and 30–33; the upper range also satisfies isDeadState.
     */
    private static boolean isIdleState(int action) {
        if (action >= 0 && action <= 3 || action >= 30 && action <= 33) {
            return true;
        }
        return false;
    }

    private static boolean isDeadState(int action) {
        if (action >= 30 && action <= 33) {
            return true;
        }
        return false;
    }

    /**
     * True only for action ids 12 and 34.
     */
    private static boolean isHurtState(int action) {
        if (action != 12 && action != 34) {
            return false;
        }
        return true;
    }

    private static boolean isJumpState(int action) {
        if (action >= 21 && action <= 23) {
            return true;
        }
        return false;
    }

    private static boolean isCastState(int action) {
        if (action == 24) {
            return true;
        }
        return false;
    }

    private static boolean isRunState(int action) {
        if (action >= 8 && action <= 11) {
            return true;
        }
        return false;
    }

    private static boolean isSlashState(int action) {
        if (action >= 17 && action <= 20) {
            return true;
        }
        return false;
    }

    private static boolean isBlockState(int action) {
        if (action >= 13 && action <= 16) {
            return true;
        }
        return false;
    }

    private static boolean isFallState(int action) {
        if (action == 29) {
            return true;
        }
        return false;
    }

    /**
     * Chooses between a jump action 21–23 and action 24 for the active side, then places that
     * side's y from accuracyValues.
     */
    private void updateTarget(boolean forceIdle, boolean keepFacing) {
        // Nonzero selects the 21–23 branch. It is cleared when body 0 is within 30×30 pixels of
        // the centre or when forceIdle is set.
        int idle = 1;
        if (isNearTarget(0)) {
            idle = 0;
        }
        if (forceIdle) {
            idle = 0;
        }
        // Checked last, so mode 12 with the two bodies within 20 pixels wins over both clearing
        // conditions.
        if (mode == 12 && isAligned()) {
            idle = 1;
        }
        int dist;
        Math.abs((dist = 3604480 - posY[playerSide]) < 0 ? -(-dist >> 16) : dist >> 16);
        // With scaled values 300 and 80 and offsetX 0, the band is 110 to 190 and the centre line
        // is 150.
        int courtW = GameScreen.scaleXToPixels(300);
        int bandH = GameScreen.scaleXToPixels(80);
        int lowerBound = (courtW >> 1) - (bandH >> 1) - offsetX;
        int upperBound = (courtW >> 1) + (bandH >> 1) - offsetX;
        int centerLine = (courtW >> 1) - offsetX;
        // flashTimer above the band picks 23 with facing 2, below it picks 22 with facing 3, and
        // otherwise 21; bouncing is then set and the method returns before any y is changed.
        if (idle != 0) {
            facing = 0;
            int anim;
            if (flashTimer > upperBound) {
                anim = 23;
                facing = 2;
            } else if (flashTimer < lowerBound) {
                anim = 22;
                facing = 3;
            } else {
                anim = 21;
                facing = 0;
            }
            setState(anim, 8);
            bouncing = true;
            return;
        }
        // The body-0 top edge is saved only when facing is recomputed.
        if (!keepFacing) {
            ballScreenY = (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - body.getY(0);
        }
        if (keepFacing) {
            if (facing == 1) {
            }
        } else {
            // Within 20 scaled pixels of the centre line faces 0. Left of that faces 3 and right
            // of it faces 2, for example flashTimer 100 against centre 150 gives 3.
            facing = 0;
            if (flashTimer < centerLine - GameScreen.scaleXToPixels(20)) {
                facing = 3;
            } else if (flashTimer >= centerLine - GameScreen.scaleXToPixels(20) && flashTimer <= centerLine + GameScreen.scaleXToPixels(20)) {
                facing = 0;
            } else if (flashTimer > centerLine + GameScreen.scaleXToPixels(20)) {
                facing = 2;
            }
        }
        // Once action 24 is active, movePlayer returns at once, so keys stop moving body 0 until
        // the action changes.
        int anim = 24;
        GameScene self = this;
        // Side 0 sets its own state directly. The other side goes through sendAction. Both scale
        // the y offset from accuracyValues with scaleYToPixels.
        if (playerSide == 0) {
            self.setState(24, 8);
            self.posY[self.playerSide] = 55 + GameScreen.scaleYToPixels(accuracyValues[GameApp.tempPair[0]]) < 0 ? -(-(55 + GameScreen.scaleYToPixels(accuracyValues[GameApp.tempPair[0]])) << 16) : 55 + GameScreen.scaleYToPixels(accuracyValues[GameApp.tempPair[0]]) << 16;
        } else {
            self.sendAction(24);
            self.posY[self.playerSide] = 55 + GameScreen.scaleYToPixels(accuracyValues[GameApp.tempPair[1]]) < 0 ? -(-(55 + GameScreen.scaleYToPixels(accuracyValues[GameApp.tempPair[1]])) << 16) : 55 + GameScreen.scaleYToPixels(accuracyValues[GameApp.tempPair[1]]) << 16;
        }
    }

    /**
     * True when body index is within 48 scaled pixels in x and 64 in y of the centre point.
     */
    private boolean isNearTargetX(int index) {
        int targetX = centerX < 0 ? -(-centerX << 16) : centerX << 16;
        int targetY = centerY < 0 ? -(-centerY << 16) : centerY << 16;
        int abs = Math.abs(targetX - posX[index]);
        int abs1 = Math.abs(targetY - posY[index]);
        if ((abs < 0 ? -(-abs >> 16) : abs >> 16) <= GameScreen.scaleXToPixels(48) && (abs1 < 0 ? -(-abs1 >> 16) : abs1 >> 16) <= GameScreen.scaleYToPixels(64)) {
            return true;
        }
        return false;
    }

    /**
     * Ignores slot and tests body 1 against the pixel point (x, y), which is shifted to 16.16
     * first; the tolerance is 2 scaled pixels on each axis.
     */
    private boolean isInRange(int slot, int x, int y) {
        int tx = x < 0 ? -(-x << 16) : x << 16;
        int ty = y < 0 ? -(-y << 16) : y << 16;
        int abs = Math.abs(tx - posX[1]);
        int abs1 = Math.abs(ty - posY[1]);
        if ((abs < 0 ? -(-abs >> 16) : abs >> 16) <= GameScreen.scaleXToPixels(2) && (abs1 < 0 ? -(-abs1 >> 16) : abs1 >> 16) <= GameScreen.scaleYToPixels(2)) {
            return true;
        }
        return false;
    }

    /**
     * Same test as isNearTargetX but with a 30×30 pixel tolerance; updateTarget uses it for body
     * 0.
     */
    private boolean isNearTarget(int index) {
        int targetX = centerX < 0 ? -(-centerX << 16) : centerX << 16;
        int targetY = centerY < 0 ? -(-centerY << 16) : centerY << 16;
        int abs = Math.abs(targetX - posX[index]);
        int abs1 = Math.abs(targetY - posY[index]);
        if ((abs < 0 ? -(-abs >> 16) : abs >> 16) <= GameScreen.scaleXToPixels(30) && (abs1 < 0 ? -(-abs1 >> 16) : abs1 >> 16) <= GameScreen.scaleYToPixels(30)) {
            return true;
        }
        return false;
    }

    /**
     * True when bodies 0 and 1 are within 20 scaled pixels of each other on both axes.
     */
    private boolean isAligned() {
        int abs = Math.abs(posX[1] - posX[0]);
        int abs1 = Math.abs(posY[1] - posY[0]);
        if ((abs < 0 ? -(-abs >> 16) : abs >> 16) <= GameScreen.scaleXToPixels(20) && (abs1 < 0 ? -(-abs1 >> 16) : abs1 >> 16) <= GameScreen.scaleYToPixels(20)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when body 1 lies in direction dir from body 0 (0 smaller y, 1 larger y, 2
     * smaller x, 3 larger x) while the two are within 20 pixels, after a random gate.
     */
    private boolean shouldTurn(int dir) {
        int abs = Math.abs(posX[1] - posX[0]);
        int abs1 = Math.abs(posY[1] - posY[0]);
        int px = posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16;
        int py = posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16;
        int tx = posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16;
        int ty = posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16;
        int roll;
        // A roll above 25 returns false for side 0. For side 1, it passes only on every third such
        // roll, counted in dragX and reset on the third.
        if ((roll = RandomUtil.randomInt(0, 100)) > 25) {
            if (playerSide != 1) {
                return false;
            }
            dragX++;
            if (dragX < 3) {
                return false;
            }
            dragX = 0;
        }
        if (isIdleState(1) && isIdleState(0)) {
            if ((abs < 0 ? -(-abs >> 16) : abs >> 16) <= GameScreen.scaleXToPixels(20) && (abs1 < 0 ? -(-abs1 >> 16) : abs1 >> 16) <= GameScreen.scaleYToPixels(20)) {
                // For dir 0, py greater than ty means body 1 sits toward smaller y, which is the
                // direction that facing 0 moves.
                if (dir == 0 && py > ty) {
                    return true;
                }
                if (dir == 1 && py < ty) {
                    return true;
                }
                if (dir == 2 && px > tx) {
                    return true;
                }
                if (dir == 3 && px < tx) {
                    return true;
                }
            }
            return false;
        }
        if (isIdleState(1) && isRunState(0) || isIdleState(0) && isRunState(1)) {
            return true;
        }
        return false;
    }
}
