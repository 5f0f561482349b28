/*
 * Runs one in-game screen of a J2ME game. Static helpers save and restore shared progress values
 * kept in GameApp, instance code builds menu labels, and updateLogic runs a per-tick state machine
 * that steers the character stored at index 1 of posX/posY. Positions, power and rates are 16.16
 * fixed-point ints, cut to whole pixels before they are compared with the static screen bounds.
 * Each updateLogic call first runs shared pre-steps and early exits, then switches on mode; each
 * branch picks actions, moves the character and sets the next mode. readState must read the same
 * eleven ints, in the same order, that writeState wrote, and readRecord mirrors writeRecord's
 * eight in the same way.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameScreen;
import unnamed.GameView;
import unnamed.GroupSprite;
import unnamed.ImageBank;
import unnamed.Listener;
import unnamed.Screen;
import unnamed.SpriteSheet;
import unnamed.TextLabel;

/**
 * Static fields such as levelNumber and frameCounter2 are the ones the save and load helpers
 * touch. Instance fields hold the per-scene motion and AI state that updateLogic advances.
 */
public final class GameScene extends Screen implements Listener
{
    private static Image sprite;
    private static int frameCounter2 = 0;
    /**
     * Threshold in whole units that updateLogic compares with the integer part of power. It is
     * fixed once, when the class is initialized, at five below maxSpeed.
     */
    private static int maxValue = GameScene.maxSpeed - 5;
    private GroupSprite backButton = new GroupSprite(false);
    private GroupSprite effectsA = new GroupSprite(true);
    private GroupSprite effectsB = new GroupSprite(true);
    private GroupSprite attackTimer = new GroupSprite(true);
    private GroupSprite cheatWinItem = new GroupSprite(true);
    private GroupSprite musicButton = new GroupSprite(true);
    private GroupSprite effectsD = new GroupSprite(true);
    private GroupSprite effectsE = new GroupSprite(true);
    private GroupSprite bottomSegments = new GroupSprite(true);
    private GroupSprite effectsG = new GroupSprite(true);
    
    private ImageBank gameSprites;
    private ImageBank body2;
    private ImageBank hudSprites;
    private SpriteSheet ballSprite;
    private SpriteSheet ballShadowSprite;
    private SpriteSheet body;
    private SpriteSheet arrowSprite;
    private SpriteSheet arrowSprite2;
    
    static int state = -1;
    private int offsetX;
    
    /**
     * These anchors are scaled to pixels once, at class initialization, so they keep the sizes
     * GameScreen reported at that moment. centerX and centerY form the point used by modes 2 and
     * 9.
     */
    private static int centerX = GameScreen.scaleXToPixels(150);
    private static int centerY = GameScreen.scaleYToPixels(150);
    /**
     * goalLeftX and goalRightX are the x limits that mode 15 compares a rejected waypoint against,
     * to decide which way to push the new target.
     */
    private static int goalLeftX = GameScreen.scaleXToPixels(70);
    private static int goalRightX = GameScreen.scaleXToPixels(236);
    /**
     * Static initializers run in declaration order, so baseY gets centerY's computed value only
     * while it stays declared below centerY; moved above it, it would copy 0. It is the smallest
     * pixel y allowed by the bounds test.
     */
    private static int baseY = GameScene.centerY;
    /**
     * Largest pixel y allowed by the bounds test in updateLogic.
     */
    private static int bottomBound = GameScreen.scaleYToPixels(300);
    
    /**
     * Two entries in 16.16 fixed point. updateLogic moves entry 1 by one step per tick and uses
     * entry 0 as the point it aims at or compares heights with.
     */
    private int[] posX;
    private int[] posY;
    /**
     * 16.16 value. A missed result in mode 13 subtracts 25.0 (1638400) from entry 1 and clamps it
     * at zero.
     */
    private int[] jumpCharge;
    /**
     * counts[1] grows by one for each tick mode 13 resolves as a hit.
     */
    private int[] counts;
    
    /**
     * 16.16 value. When its whole part reaches maxValue in phase 0 with playerSide 0, mode is
     * forced to 1.
     */
    private int power;
    private int playerSide;
    /**
     * ballWorldX/ballWorldY form the 16.16 point that mode 0 chases outside phase 0.
     */
    private int ballWorldX;
    private int ballWorldY;
    /**
     * Phases 0, 3, 4 and 5 change the flow. Phase 4 only ticks the timer, phases 3 and 5 reset
     * mode to 0, and phase 0 enables the idle, attack and charge choices.
     */
    private int phase;
    /**
     * facing 0..3 selects the action mode 7 launches and which waypoint may end a mode 15 sweep.
     */
    private int facing;
    /**
     * 16.16 per-tick rate, scaled by Application.frameScale, that pushes posY[1] down while it is
     * above centerY. It is recomputed from rankTexts on every tick.
     */
    private int maxPowerValue;
    /**
     * 16.16 per-tick speed of the mode 12 hop, applied with the same frameScale scaling.
     */
    private int sliderY;
    /**
     * The assignments shown keep it in 0..3. Each action table in updateLogic maps these four
     * values to four actions; for example, 1 gives 5 when walking and 26 when running to the
     * centre.
     */
    private int difficulty;
    private int currentAction;
    /**
     * Both actions are tested by the is*State helpers. currentAction also decides which side mode
     * 1 offsets its aim to.
     */
    private int currentAction2;
    /**
     * Gates the bounds reset of difficulty and every step of modes 7 and 8.
     */
    private boolean canAct;
    
    private static boolean isShootPressed = false;
    private static boolean dirtyFlagA = false;
    private static boolean dirtyFlagB = false;
    /**
     * Selector for the updateLogic switch. Mode 14 makes the method return after the shared
     * pre-steps, and values with no case do nothing beyond those pre-steps.
     */
    private int mode;
    public static int gameMode = 0;
    /**
     * Starts at 1. readState sets it to the saved timerA, readRecord sets it to timerA + 1, and
     * writeState stores it in the slot where writeRecord puts timerA.
     */
    private static int levelNumber = 1;
    /**
     * The frame counter of this animation drives the waits in modes 4, 12 and 13.
     */
    private SpritePlayer celebrationAnim;
    /**
     * Percent thresholds indexed by GameApp.tempPair[1] and compared with MenuScreen.randomInt(0,
     * 100). Both tables have eight entries, so that index must stay within 0..7.
     */
    private static int[] attackChance = { 40, 40, 80, 90, 60, 50, 60, 70 };
    /**
     * In mode 7 the threshold gains 10 points per GameApp.timerB; for example, entry 0 with timerB
     * 1 gives 20 + 10 = 30.
     */
    private static int[] chargeChance = { 20, 18, 20, 12, 13, 17, 15, 10 };
    /**
     * These tables are also indexed by tempPair[1]. hitChance is a percent for the mode 2 roll,
     * baseSpeeds is a tick count for mode 1, and rankTexts are parsed by FixedMath.parseFixed into
     * maxPowerValue.
     */
    private static int[] hitChance;
    private static int[] baseSpeeds;
    private static String[] rankTexts;
    int counter;
    public static boolean paused;
    /**
     * Countdown of idle ticks in mode 1, reloaded once it reaches 0.
     */
    private int speed;
    /**
     * Pixel tolerance for reaching the centre point in modes 2 and 9.
     */
    private int maxHeight;
    /**
     * Up to eight waypoints in pixels, since they are compared with goalLeftX and baseY. Modes 15
     * and 17 address them through lastHitIndex 0..7.
     */
    private int[] targetX;
    private int[] targetY;
    /**
     * Return point that mode 18 walks to before it chooses the next behaviour.
     */
    private int ballStartX;
    private int ballStartY;
    /**
     * Set equal to lastHitIndex once the current waypoint is reached; mode 15 takes that equality
     * as the signal to pick the next one.
     */
    private int hitType;
    /**
     * Current waypoint index, or -1 when no sweep is running.
     */
    private int lastHitIndex;
    /**
     * spinCount counts the waypoints passed; a sweep may end only after it exceeds targetIndex.
     */
    private int spinCount;
    private int targetIndex;
    /**
     * Ticks spent in mode 12. Once it passes 30, the mode gives up and walks off.
     */
    private int spinSpeed;
    /**
     * A positive value makes mode 13 credit a hit; any other value makes the character fall.
     */
    private int hitResult;
    /**
     * wobble is the pixel y where the mode 12 hop started, and wobbleTime is its peak, 12 scaled
     * units higher.
     */
    private int wobble;
    private int wobbleTime;
    /**
     * Pixel y of the top of the body when the hop starts: the current y minus body.getY(0).
     */
    private int armScreenY;
    /**
     * Hop stage: 0 when no hop is running, 1 while rising, 2 while falling back.
     */
    private int shakeTimer;
    /**
     * Ticks waited in mode 8 before it acts.
     */
    private int pointsGain;
    /**
     * Holds 4 while a mode 12 hop runs and 0 after it ends.
     */
    private int idleTimer2;
    /**
     * Alternates between 0 and 1 in mode 7, so the charge roll happens on every other tick.
     */
    private int idleFrame;
    
    /**
     * Restores, in order, the eleven ints written by writeState into GameApp's shared counters and
     * this scene's level and frame counter. A failed read is printed and stops the remaining
     * reads, so the fields after it keep their old values.
     */
    public static void readState(final DataInputStream dataInputStream) {
        try {
            GameApp.timerA = dataInputStream.readInt();
            GameApp.timerB = dataInputStream.readInt();
            GameApp.tempPair[0] = dataInputStream.readInt();
            GameApp.tempPair[1] = dataInputStream.readInt();
            GameApp.counterA = dataInputStream.readInt();
            GameApp.counterB = dataInputStream.readInt();
            GameApp.counterC = dataInputStream.readInt();
            GameApp.counterD = dataInputStream.readInt();
            // The first saved int is the level itself, because writeState stores levelNumber in
            // that slot.
            GameScene.levelNumber = GameApp.timerA;
            // gameState must already exist, because the saved counts go straight into its array.
            GameApp.gameState.counts[0] = dataInputStream.readInt();
            GameApp.gameState.counts[1] = dataInputStream.readInt();
            GameScene.frameCounter2 = dataInputStream.readInt();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // This runs outside the try, so the input flags are cleared even when loading stops part
        // way.
        GameScene.dirtyFlagA = (GameScene.dirtyFlagB = false);
        GameScene.isShootPressed = false;
    }
    
    /**
     * Writes the eleven ints that readState expects, then hands persistence to
     * GameApp.saveFrontEnd.
     */
    public static void writeState(final DataOutputStream dataOutputStream) {
        try {
            // levelNumber takes timerA's slot, which is why readState copies the first int back
            // into levelNumber.
            dataOutputStream.writeInt(GameScene.levelNumber);
            dataOutputStream.writeInt(GameApp.timerB);
            dataOutputStream.writeInt(GameApp.tempPair[0]);
            dataOutputStream.writeInt(GameApp.tempPair[1]);
            dataOutputStream.writeInt(GameApp.counterA);
            dataOutputStream.writeInt(GameApp.counterB);
            dataOutputStream.writeInt(GameApp.counterC);
            dataOutputStream.writeInt(GameApp.counterD);
            dataOutputStream.writeInt(GameApp.gameState.counts[0]);
            dataOutputStream.writeInt(GameApp.gameState.counts[1]);
            dataOutputStream.writeInt(GameScene.frameCounter2);
            // Reached only when every write succeeds, so a failed save leaves pendingAction
            // unchanged.
            GameApp.pendingAction = 1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs whether or not the writes succeeded.
        GameApp.saveFrontEnd();
        GameScene.dirtyFlagA = (GameScene.dirtyFlagB = false);
        GameScene.isShootPressed = false;
    }
    
    /**
     * Eight-int record of GameApp's counters. readRecord reads the same eight in the same order
     * and leaves out this scene's fields.
     */
    public static void writeRecord(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(GameApp.timerA);
            dataOutputStream.writeInt(GameApp.timerB);
            dataOutputStream.writeInt(GameApp.tempPair[0]);
            dataOutputStream.writeInt(GameApp.tempPair[1]);
            dataOutputStream.writeInt(GameApp.counterA);
            dataOutputStream.writeInt(GameApp.counterB);
            dataOutputStream.writeInt(GameApp.counterC);
            dataOutputStream.writeInt(GameApp.counterD);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Mirror of writeRecord. Unlike readState, it does not touch the gameState counts or
     * frameCounter2.
     */
    public static void readRecord(final DataInputStream dataInputStream) {
        try {
            GameApp.timerA = dataInputStream.readInt();
            GameApp.timerB = dataInputStream.readInt();
            GameApp.tempPair[0] = dataInputStream.readInt();
            GameApp.tempPair[1] = dataInputStream.readInt();
            GameApp.counterA = dataInputStream.readInt();
            GameApp.counterB = dataInputStream.readInt();
            GameApp.counterC = dataInputStream.readInt();
            GameApp.counterD = dataInputStream.readInt();
            // The level is one past the stored timerA, where readState takes it as stored; for
            // example, a stored 3 gives level 4.
            GameScene.levelNumber = GameApp.timerA + 1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds one TextLabel per menu item. The sound and vibration labels are chosen from
     * MenuScreen's flags at call time, and their text stays fixed once built.
     */
    private void initMenuLabels() {
        backButton.target = new TextLabel(GameView.font, "\u6682\u505c\u83dc\u5355");
        cheatWinItem.target = new TextLabel(GameView.dialogFont, "CHEAT: WIN");
        effectsA.target = new TextLabel(GameView.dialogFont, "\u7ee7\u7eed\u6e38\u620f");
        effectsB.target = new TextLabel(GameView.dialogFont, "\u91cd\u65b0\u5f00\u59cb");
        attackTimer.target = new TextLabel(GameView.dialogFont, "\u5e2e\u52a9");
        musicButton.target = new TextLabel(GameView.dialogFont, MenuScreen.soundEnabled ? "\u58f0\u97f3 \u5f00" : "\u58f0\u97f3 \u5173");
        effectsD.target = new TextLabel(GameView.dialogFont, MenuScreen.vibrationEnabled ? "\u9707\u52a8 \u5f00" : "\u9707\u52a8 \u5173");
        effectsE.target = new TextLabel(GameView.dialogFont, "\u4e3b\u83dc\u5355");
        bottomSegments.target = new TextLabel(GameView.dialogFont, "\u4fdd\u5b58");
        effectsG.target = new TextLabel(GameView.dialogFont, "\u8bfb\u53d6");
    }
    
    /**
     * Draws a red X of side n, centred horizontally and shifted down by the dialog font height
     * minus 15. Five pairs of diagonals, offset from -2 to +2 pixels in x, give strokes five
     * pixels wide.
     */
    private static void drawCross(final Graphics graphics, final int n) {
        // Top-left corner of the X: for a 240-pixel-wide screen and n = 20, x is 120 - 10 = 110.
        final int[] array = { (GameScreen.width >> 1) - (n >> 1), (GameScreen.height >> 1) - (n >> 1) + GameView.dialogFont.getHeight() - 15 };
        // 0xFF0000, pure red in the 24-bit RGB form that setColor takes.
        graphics.setColor(16711680);
        graphics.drawLine(array[0], array[1], array[0] + n, array[1] + n);
        graphics.drawLine(array[0], array[1] + n, array[0] + n, array[1]);
        graphics.drawLine(array[0] - 1, array[1], array[0] + n - 1, array[1] + n);
        graphics.drawLine(array[0] - 1, array[1] + n, array[0] + n - 1, array[1]);
        graphics.drawLine(array[0] - 2, array[1], array[0] + n - 2, array[1] + n);
        graphics.drawLine(array[0] - 2, array[1] + n, array[0] + n - 2, array[1]);
        graphics.drawLine(array[0] + 1, array[1], array[0] + n + 1, array[1] + n);
        graphics.drawLine(array[0] + 1, array[1] + n, array[0] + n + 1, array[1]);
        graphics.drawLine(array[0] + 2, array[1], array[0] + n + 2, array[1] + n);
        graphics.drawLine(array[0] + 2, array[1] + n, array[0] + n + 2, array[1]);
    }

    /**
     * Advances the AI by one tick. It derives whole-pixel positions, applies the vertical drift,
     * runs the dead-state and power checks and recomputes maxPowerValue. It then leaves early for
     * mode 14, for phases 3 and 5, and for phase 4 or a cast action; only otherwise does it run
     * the bounds check and the mode switch.
     */
    private void updateLogic() {
        try {
            // positions are 16.16 fixed point; these are the whole-pixel parts
            final int x0 = (this.posX[0] < 0) ? (-(-this.posX[0] >> 16)) : (this.posX[0] >> 16);
            final int y0 = (this.posY[0] < 0) ? (-(-this.posY[0] >> 16)) : (this.posY[0] >> 16);
            final int x1 = (this.posX[1] < 0) ? (-(-this.posX[1] >> 16)) : (this.posX[1] >> 16);
            final int y1 = (this.posY[1] < 0) ? (-(-this.posY[1] >> 16)) : (this.posY[1] >> 16);
            // While entry 1 is above the centre line (smaller y), it drifts down by maxPowerValue
            // scaled by frameScale. The rate used here is the one computed on the previous call,
            // because the recompute comes further down.
            if (y1 < GameScene.centerY) {
                if (((Application.frameScale ^ this.maxPowerValue) & 0x8000000) != 0x0) {
                    // The product is formed as a long and shifted right by 16 to stay in 16.16.
                    // This branch shifts the negated product and negates the result, so a negative
                    // product rounds toward zero.
                    this.posY[1] += -(int)(-Application.frameScale * (long)this.maxPowerValue >> 16);
                }
                else {
                    this.posY[1] += (int)(Application.frameScale * (long)this.maxPowerValue >> 16);
                }
            }
            // This check runs before the switch in every mode. While currentAction is a dead state
            // and currentAction2 is not a slash, entry 1 is repositioned through setRingPoints
            // from the pixel positions until isNearTargetX(0) holds; after that, mode 1 takes
            // over.
            if (isDeadState(this.currentAction) && !isSlashState(this.currentAction2)) {
                if (!this.isNearTargetX(0)) {
                    this.setRingPoints(x0, y0, x1, y1);
                }
                else {
                    this.mode = 1;
                }
            }
            // The whole part rounds toward zero the same way as the positions; for example, power
            // 0x18000 (1.5) counts as 1.
            if (((this.power < 0) ? (-(-this.power >> 16)) : (this.power >> 16)) >= GameScene.maxValue && this.phase == 0 && this.playerSide == 0) {
                this.mode = 1;
            }
            // rankTexts gives the rate for tempPair[1]. When playerSide is not 1, the rate is 20.0
            // higher (1310720 in 16.16), so the drift is faster.
            if (this.playerSide == 1) {
                this.maxPowerValue = FixedMath.parseFixed(GameScene.rankTexts[GameApp.tempPair[1]]);
            }
            else {
                this.maxPowerValue = FixedMath.parseFixed(GameScene.rankTexts[GameApp.tempPair[1]]) + 1310720;
            }
            // Mode 14, set after a miss in mode 13, keeps only the shared pre-steps above.
            if (this.mode == 14) {
                return;
            }
            // In phases 3 and 5, any non-zero mode is forced back to 0 and playerSide is set to
            // -1. Phase 5 also sends an action chosen by difficulty: 1 gives 1, 0 gives 3, 2 gives
            // 2 and 3 gives 0, the same table mode 8 uses.
            if ((this.phase == 3 || this.phase == 5) && this.mode != 0) {
                this.playerSide = -1;
                if (this.phase == 5) {
                    if (this.difficulty == 1) {
                        this.sendAction(1);
                    }
                    if (this.difficulty == 0) {
                        this.sendAction(3);
                    }
                    if (this.difficulty == 2) {
                        this.sendAction(2);
                    }
                    if (this.difficulty == 3) {
                        this.sendAction(0);
                    }
                }
                this.mode = 0;
                return;
            }
            // Phase 4 or a cast action only advances the timer and skips the bounds check and the
            // mode switch.
            if (this.phase == 4 || isCastState(this.currentAction)) {
                this.tickTimer(false);
                return;
            }
            // Rounded the same way as y1, but taken after the drift above may have moved posY[1].
            final int checkX = (this.posX[1] < 0) ? (-(-this.posX[1] >> 16)) : (this.posX[1] >> 16);
            final int checkY = (this.posY[1] < 0) ? (-(-this.posY[1] >> 16)) : (this.posY[1] >> 16);
            // The character is out of bounds when it is above baseY, below bottomBound, or past
            // either side line. The left-line test uses the point shifted right by half of
            // body.getX(0), and the right-line test uses the point shifted left by the same
            // amount.
            if (checkY < GameScene.baseY || checkY > GameScene.bottomBound || !this.isAboveLeftLine(checkX + (this.body.getX(0) >> 1), checkY) || !this.isAboveRightLine(checkX - (this.body.getX(0) >> 1), checkY)) {
                // The four checks run in sequence, each seeing the previous result, and they
                // change difficulty only when canAct is set. For example, starting from 0, the
                // first check sets 2, the third then sets 1, and the other two leave it.
                if (this.difficulty != 3 && this.canAct) {
                    this.difficulty = 2;
                }
                if (this.difficulty != 2 && this.canAct) {
                    this.difficulty = 3;
                }
                if (this.difficulty != 0 && this.canAct) {
                    this.difficulty = 1;
                }
                if (this.difficulty != 1 && this.canAct) {
                    this.difficulty = 0;
                }
            }
            switch (this.mode) {
                // Mode 0 chases the ball point outside phase 0. In phase 0 it wanders when
                // playerSide is 1 and otherwise hands over to mode 1.
                case 0: {
                    final int ballWorldX = this.ballWorldX;
                    final int ballWorldY = this.ballWorldY;
                    if (this.phase != 0) {
                        // Steps along whichever axis has the larger 16.16 gap, so movement is on
                        // one axis per tick; a tie goes to the vertical axis.
                        if (Math.abs(ballWorldX - this.posX[1]) > Math.abs(ballWorldY - this.posY[1])) {
                            if (ballWorldX >= this.posX[1]) {
                                this.stepForward();
                            }
                            else {
                                this.stepBackward();
                            }
                        }
                        else if (ballWorldY >= this.posY[1]) {
                            this.moveDown();
                        }
                        else {
                            this.moveUp();
                        }
                        // A walk action starts only when the character is not already walking.
                        // difficulty 1 gives 5, 0 gives 7, 2 gives 6 and 3 gives 4.
                        if (!isWalkState(this.currentAction2)) {
                            if (this.difficulty == 1) {
                                this.sendAction(5);
                            }
                            if (this.difficulty == 0) {
                                this.sendAction(7);
                            }
                            if (this.difficulty == 2) {
                                this.sendAction(6);
                            }
                            if (this.difficulty == 3) {
                                this.sendAction(4);
                            }
                        }
                        break;
                    }
                    if (this.playerSide == 1) {
                        this.moveToRandomPoint();
                        break;
                    }
                    this.mode = 1;
                    break;
                }
                // Mode 1 walks to a spot beside entry 0 until aligned. When idle, it waits out the
                // speed countdown before choosing the next move.
                case 1: {
                    if (isWalkState(this.currentAction2)) {
                        if (this.isAligned()) {
                            this.setIdleAnim(false);
                            break;
                        }
                        // The aim is entry 0 offset by one body extent, converted to 16.16, on the
                        // side that matches the current walk or run action. Any other action aims
                        // at entry 0 itself.
                        int aimX = this.posX[0];
                        int aimY = this.posY[0];
                        if (this.currentAction == 6 || this.currentAction == 27) {
                            aimX = this.posX[0] - ((this.body.getX(0) < 0) ? (-(-this.body.getX(0) << 16)) : (this.body.getX(0) << 16));
                        }
                        else if (this.currentAction == 4 || this.currentAction == 25) {
                            aimX = this.posX[0] + ((this.body.getX(0) < 0) ? (-(-this.body.getX(0) << 16)) : (this.body.getX(0) << 16));
                        }
                        else if (this.currentAction == 7 || this.currentAction == 28) {
                            aimY = this.posY[0] - ((this.body.getY(0) < 0) ? (-(-this.body.getY(0) << 16)) : (this.body.getY(0) << 16));
                        }
                        else if (this.currentAction == 5 || this.currentAction == 26) {
                            aimY = this.posY[0] + ((this.body.getY(0) < 0) ? (-(-this.body.getY(0) << 16)) : (this.body.getY(0) << 16));
                        }
                        // The comparisons here are strict, so an equal coordinate steps backward
                        // or up.
                        if (Math.abs(aimX - this.posX[1]) > Math.abs(aimY - this.posY[1])) {
                            if (aimX > this.posX[1]) {
                                this.stepForward();
                                break;
                            }
                            this.stepBackward();
                            break;
                        }
                        else {
                            if (aimY > this.posY[1]) {
                                this.moveDown();
                                break;
                            }
                            this.moveUp();
                            break;
                        }
                    }
                    else if (isIdleState(this.currentAction2)) {
                        // When the countdown runs out and entry 0 is lower on screen (larger y),
                        // the character sends action 7 with difficulty 0 and switches to mode 9.
                        // Otherwise it picks a random point.
                        if (this.speed == 0) {
                            if (this.posY[0] > this.posY[1]) {
                                this.difficulty = 0;
                                this.sendAction(7);
                                this.mode = 9;
                            }
                            else {
                                this.moveToRandomPoint();
                            }
                            // Reload example: a base of 30 with timerB 2 gives 30 - 10 = 20 ticks
                            // until the next choice.
                            this.speed = GameScene.baseSpeeds[GameApp.tempPair[1]] - 5 * GameApp.timerB;
                        }
                        else {
                            --this.speed;
                        }
                        break;
                    }
                    break;
                }
                // Mode 2 runs toward the centre point. It switches to mode 3 with action 29 at
                // once when aligned, hurt or idle, and near the target on both checks. Otherwise
                // it rolls hitChance once it is within maxHeight pixels on both axes.
                case 2: {
                    if (this.isAligned() && (isHurtState(this.currentAction) || isIdleState(this.currentAction)) && this.isNearTargetX(0) && this.isNearTargetX(1)) {
                        this.mode = 3;
                        this.sendAction(29);
                        break;
                    }
                    // centerX and centerY are converted from pixels to 16.16 so they can be
                    // compared with posX and posY.
                    final int goalX = (GameScene.centerX < 0) ? (-(-GameScene.centerX << 16)) : (GameScene.centerX << 16);
                    final int goalY = (GameScene.centerY < 0) ? (-(-GameScene.centerY << 16)) : (GameScene.centerY << 16);
                    final int abs = Math.abs(goalX - this.posX[1]);
                    final int abs2 = Math.abs(goalY - this.posY[1]);
                    if (this.difficulty == 1) {
                        this.sendAction(26);
                    }
                    if (this.difficulty == 0) {
                        this.sendAction(28);
                    }
                    if (this.difficulty == 2) {
                        this.sendAction(27);
                    }
                    if (this.difficulty == 3) {
                        this.sendAction(25);
                    }
                    this.pickTimer();
                    // The 16.16 gaps are cut to whole pixels before the tolerance test; for
                    // example, a gap of 0x50000 is 5 pixels and passes a maxHeight of 5.
                    if (((abs < 0) ? (-(-abs >> 16)) : (abs >> 16)) <= this.maxHeight && ((abs2 < 0) ? (-(-abs2 >> 16)) : (abs2 >> 16)) <= this.maxHeight) {
                        // The roll is repeated on every tick spent in range, so the chance of
                        // switching grows with the time the character stays close.
                        final int randomInt = MenuScreen.randomInt(0, 100);
                        if (randomInt < GameScene.hitChance[GameApp.tempPair[1]]) {
                            this.mode = 3;
                            this.sendAction(29);
                            break;
                        }
                    }
                    // Otherwise the character steps along the larger gap, with strict comparisons
                    // as in mode 1.
                    if (abs > abs2) {
                        if (goalX > this.posX[1]) {
                            this.stepForward();
                            break;
                        }
                        this.stepBackward();
                        break;
                    }
                    else {
                        if (goalY > this.posY[1]) {
                            this.moveDown();
                            break;
                        }
                        this.moveUp();
                        break;
                    }
                }
                // Mode 3 keeps resending action 29 until currentAction2 reports a shot state.
                case 3: {
                    if (!isShotState(this.currentAction2)) {
                        this.sendAction(29);
                    }
                    break;
                }
                // Mode 4 waits for the animation to sit exactly on its third-to-last frame and
                // then starts the next phase.
                case 4: {
                    if (this.celebrationAnim.currentFrame == this.celebrationAnim.frameCount - 3) {
                        this.startPhase();
                        break;
                    }
                    break;
                }
                // In phase 0, playerSide 1 goes straight to mode 2. Otherwise, once aligned, a
                // turn check plus an attackChance roll may reset the idle animation; while not
                // aligned, a roll below 40 falls back to mode 1.
                case 6: {
                    if (this.phase == 0) {
                        if (this.playerSide == 1) {
                            this.pickTimer();
                            this.mode = 2;
                            break;
                        }
                        if (this.isAligned()) {
                            if (this.shouldTurn(this.facing)) {
                                final int randomInt2 = MenuScreen.randomInt(0, 100);
                                if (randomInt2 < GameScene.attackChance[GameApp.tempPair[1]] && isIdleState(this.currentAction)) {
                                    this.setIdleAnim(false);
                                }
                            }
                            break;
                        }
                        final int randomInt3 = MenuScreen.randomInt(0, 100);
                        if (randomInt3 >= 0 && randomInt3 < 40) {
                            this.mode = 1;
                            break;
                        }
                        break;
                    }
                    else if (this.phase == 3 || this.phase == 5) {
                        if (this.mode == 0) {
                            break;
                        }
                        this.mode = 0;
                        break;
                    }
                    break;
                }
                // Mode 7 wanders until aligned. Then, while canAct is set, ticks alternate between
                // resending currentAction2 and rolling chargeChance plus 10 per timerB to launch a
                // charge.
                case 7: {
                    if (!this.isAligned()) {
                        this.moveToRandomPoint();
                    }
                    else if (this.canAct) {
                        if (this.idleFrame <= 0) {
                            this.mode = 7;
                            this.sendAction(this.currentAction2);
                            ++this.idleFrame;
                        }
                        else {
                            this.idleFrame = 0;
                            final int randomInt4 = MenuScreen.randomInt(0, 100);
                            if (randomInt4 < GameScene.chargeChance[GameApp.tempPair[1]] + GameApp.timerB * 10) {
                                this.playerSide = 1;
                                this.moveToRandomPoint();
                                int nextAction = this.currentAction;
                                // The charge action depends on facing: 0 gives 16, 1 gives 13, 2
                                // gives 15 and 3 gives 14. Any other facing keeps currentAction.
                                switch (this.facing) {
                                    case 0: {
                                        nextAction = 16;
                                        break;
                                    }
                                    case 1: {
                                        nextAction = 13;
                                        break;
                                    }
                                    case 2: {
                                        nextAction = 15;
                                        break;
                                    }
                                    case 3: {
                                        nextAction = 14;
                                        break;
                                    }
                                }
                                // Display.vibrate takes a duration in milliseconds, so the device
                                // vibrates for half a second when speedLevel is 1.
                                if (GameApp.speedLevel == 1) {
                                    Application.display.vibrate(500);
                                }
                                this.setState(nextAction, 8);
                            }
                        }
                    }
                    break;
                }
                // While canAct is set, mode 8 counts up until pointsGain passes 8, which happens
                // on the tenth such tick. It then sends the action from the phase 5 table and
                // returns to mode 1 with the counter cleared.
                case 8: {
                    if (this.canAct) {
                        if (this.pointsGain > 8) {
                            if (this.difficulty == 1) {
                                this.sendAction(1);
                            }
                            if (this.difficulty == 0) {
                                this.sendAction(3);
                            }
                            if (this.difficulty == 2) {
                                this.sendAction(2);
                            }
                            if (this.difficulty == 3) {
                                this.sendAction(0);
                            }
                            this.mode = 1;
                            this.pointsGain = 0;
                        }
                        else {
                            ++this.pointsGain;
                        }
                        break;
                    }
                    break;
                }
                // Mode 9 heads for the point centerX minus offsetX at centerY. Its tolerance is
                // drawn fresh from randomInt(5, 15) on each tick, or is 5 when entry 1 is below
                // entry 0.
                case 9: {
                    final int homeX = (GameScene.centerX - this.offsetX < 0) ? (-(-(GameScene.centerX - this.offsetX) << 16)) : ((GameScene.centerX - this.offsetX) << 16);
                    final int homeY = (GameScene.centerY < 0) ? (-(-GameScene.centerY << 16)) : (GameScene.centerY << 16);
                    final int abs3 = Math.abs(homeX - this.posX[1]);
                    final int abs4 = Math.abs(homeY - this.posY[1]);
                    this.maxHeight = MenuScreen.randomInt(5, 15);
                    if (this.posY[1] > this.posY[0]) {
                        this.maxHeight = 5;
                    }
                    if (((abs3 < 0) ? (-(-abs3 >> 16)) : (abs3 >> 16)) <= this.maxHeight && ((abs4 < 0) ? (-(-abs4 >> 16)) : (abs4 >> 16)) <= this.maxHeight) {
                        if (this.mode != 12) {
                            // On arrival, if entry 0 is lower than entry 1 in pixels, the
                            // character enters mode 12 with action 12. Otherwise it moves toward a
                            // point 32 pixels below entry 0.
                            if (y0 > y1) {
                                this.mode = 12;
                                this.sendAction(12);
                            }
                            else {
                                this.approachTarget(x0, y0 + 32);
                            }
                        }
                    }
                    else if (abs3 > abs4) {
                        if (homeX > this.posX[1]) {
                            this.stepForward();
                        }
                        else {
                            this.stepBackward();
                        }
                    }
                    else {
                        if (homeY > this.posY[1]) {
                            this.moveDown();
                        }
                        else {
                            this.moveUp();
                        }
                    }
                    break;
                }
                // Counting from spinSpeed 0, the 32nd consecutive tick in mode 12 clears the
                // counter and walks off in mode 1 with action 5.
                case 12: {
                    if (this.spinSpeed > 30) {
                        this.spinSpeed = 0;
                        this.difficulty = 1;
                        this.sendAction(5);
                        this.mode = 1;
                        break;
                    }
                    ++this.spinSpeed;
                    MenuScreen.randomInt(0, 100);
                    // While not aligned, the character repositions through setRingPoints until
                    // near the target and then leaves for mode 1. A hop starts only from an
                    // aligned position.
                    if (!this.isAligned()) {
                        if (!this.isNearTargetX(0)) {
                            this.setRingPoints(x0, y0, x1, y1);
                        }
                        else {
                            this.mode = 1;
                        }
                        break;
                    }
                    // A jump action starts a hop only when none is running. It records the start
                    // y, the peak 12 scaled units higher and the body top, then enters stage 1.
                    if (isJumpState(this.currentAction) && this.idleTimer2 != 4 && this.shakeTimer == 0) {
                        this.wobble = ((this.posY[1] < 0) ? (-(-this.posY[1] >> 16)) : (this.posY[1] >> 16));
                        this.wobbleTime = this.wobble - GameScreen.scaleYToPixels(12);
                        this.armScreenY = (this.posY[1] < 0) ? (-(-this.posY[1] >> 16)) : (this.posY[1] >> 16);
                        this.armScreenY -= this.body.getY(0);
                        this.shakeTimer = 1;
                        this.idleTimer2 = 4;
                    }
                    switch (this.idleTimer2) {
                        case 4: {
                            // Stage 1 sends action 34 and lifts posY[1] by sliderY times
                            // frameScale on each tick until it is no longer below the peak in
                            // 16.16, then switches to stage 2.
                            if (this.shakeTimer == 1) {
                                this.sendAction(34);
                                if (this.posY[1] > ((this.wobbleTime < 0) ? (-(-this.wobbleTime << 16)) : (this.wobbleTime << 16))) {
                                    if (((Application.frameScale ^ this.sliderY) & 0x8000000) != 0x0) {
                                        this.posY[1] -= -(int)(-Application.frameScale * (long)this.sliderY >> 16);
                                    }
                                    else {
                                        this.posY[1] -= (int)(Application.frameScale * (long)this.sliderY >> 16);
                                    }
                                    break;
                                }
                                this.shakeTimer = 2;
                                break;
                            }
                            else if (this.shakeTimer == 2) {
                                // Stage 2 lowers the character until it reaches the start y. It
                                // then restarts the animation, sends action 12 in phase 0 or
                                // action 1 otherwise, and clears the hop state while staying in
                                // mode 12.
                                if (this.posY[1] < ((this.wobble < 0) ? (-(-this.wobble << 16)) : (this.wobble << 16))) {
                                    if (((Application.frameScale ^ this.sliderY) & 0x8000000) != 0x0) {
                                        this.posY[1] += -(int)(-Application.frameScale * (long)this.sliderY >> 16);
                                    }
                                    else {
                                        this.posY[1] += (int)(Application.frameScale * (long)this.sliderY >> 16);
                                    }
                                    break;
                                }
                                this.celebrationAnim.currentFrame = 0;
                                this.idleTimer2 = 0;
                                this.sendAction((this.phase == 0) ? 12 : 1);
                                this.mode = 12;
                                this.shakeTimer = 0;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                // Mode 13 holds the animation at its second-to-last frame and, from then on,
                // resolves hitResult on each tick while mode stays 13. The miss branch leaves
                // through mode 14.
                case 13: {
                    if (this.celebrationAnim.currentFrame >= this.celebrationAnim.frameCount - 2) {
                        this.celebrationAnim.currentFrame = this.celebrationAnim.frameCount - 2;
                        if (this.hitResult > 0) {
                            this.onHit();
                            ++this.counts[1];
                        }
                        else {
                            this.beginFall(0);
                            // Subtracts 25.0 in 16.16 and clamps at zero; for example, 30.0
                            // becomes 5.0 and 10.0 becomes 0.
                            this.jumpCharge[1] -= 1638400;
                            if (this.jumpCharge[1] < 0) {
                                this.jumpCharge[1] = 0;
                            }
                            this.mode = 14;
                        }
                        break;
                    }
                    break;
                }
                // Mode 15 walks through the eight waypoints. When hitType equals lastHitIndex, the
                // current waypoint was reached, so the mode decides whether to stop and then
                // advances.
                case 15: {
                    if (this.hitType == this.lastHitIndex) {
                        // A sweep can end only once spinCount exceeds targetIndex and the reached
                        // waypoint matches facing: index 0 with facing 0, 2 with 3, 4 with 1, or 6
                        // with 2. Each match sets its own difficulty and resets the idle
                        // animation.
                        if (this.spinCount > this.targetIndex) {
                            if (this.hitType == 0 && this.facing == 0) {
                                this.spinCount = 0;
                                this.difficulty = 1;
                                this.setIdleAnim(false);
                                this.lastHitIndex = -1;
                                break;
                            }
                            if (this.hitType == 2 && this.facing == 3) {
                                this.spinCount = 0;
                                this.difficulty = 2;
                                this.setIdleAnim(false);
                                this.lastHitIndex = -1;
                                break;
                            }
                            if (this.hitType == 4 && this.facing == 1) {
                                this.spinCount = 0;
                                this.difficulty = 0;
                                this.setIdleAnim(false);
                                this.lastHitIndex = -1;
                                break;
                            }
                            if (this.hitType == 6 && this.facing == 2) {
                                this.spinCount = 0;
                                this.difficulty = 3;
                                this.setIdleAnim(false);
                                this.lastHitIndex = -1;
                                break;
                            }
                        }
                        else {
                            ++this.spinCount;
                        }
                        this.mode = 15;
                        // Moves to the next index and wraps from 7 to 0; for example, hitType 3
                        // gives 4.
                        if (this.hitType < 7) {
                            ++this.lastHitIndex;
                        }
                        else {
                            this.lastHitIndex = 0;
                        }
                        if (this.lastHitIndex > 7) {
                            this.lastHitIndex = 7;
                        }
                        // A waypoint outside the court is dropped for mode 18, with a new target
                        // 64 pixels away from the side limit it crossed. When the waypoint lies at
                        // or above baseY, the target is instead set 48 pixels down, and both calls
                        // can run.
                        if (!this.isInsideCourt(this.targetX[this.lastHitIndex], this.targetY[this.lastHitIndex])) {
                            this.mode = 18;
                            if (this.targetX[this.lastHitIndex] <= GameScene.goalLeftX) {
                                setTarget(x1 + 64, y1 + 2);
                            }
                            else if (this.targetX[this.lastHitIndex] >= GameScene.goalRightX) {
                                setTarget(x1 - 64, y1 + 2);
                            }
                            if (this.targetY[this.lastHitIndex] <= GameScene.baseY) {
                                setTarget(x1, y1 + 48);
                            }
                            this.lastHitIndex = -1;
                            break;
                        }
                        // After chooseSwipeDirection, a non-idle action drops the sweep and
                        // switches to mode 6.
                        this.chooseSwipeDirection(this.lastHitIndex);
                        if (!isIdleState(this.currentAction)) {
                            this.mode = 6;
                            this.lastHitIndex = -1;
                            break;
                        }
                    }
                    // The character walks to the waypoint until isInRange(1, ...) holds and then
                    // marks arrival. lastHitIndex must be 0..7 here because it indexes the
                    // waypoint arrays.
                    if (!this.isInRange(1, this.targetX[this.lastHitIndex], this.targetY[this.lastHitIndex])) {
                        this.approachTarget(this.targetX[this.lastHitIndex], this.targetY[this.lastHitIndex]);
                        break;
                    }
                    this.hitType = this.lastHitIndex;
                    break;
                }
                case 16: {
                    break;
                }
                // Mode 17 walks to the current waypoint, then hands it to mode 15 as already
                // reached, or to mode 6 if the character is not idle.
                case 17: {
                    if (!this.isInRange(1, this.targetX[this.lastHitIndex], this.targetY[this.lastHitIndex])) {
                        this.approachTarget(this.targetX[this.lastHitIndex], this.targetY[this.lastHitIndex]);
                        break;
                    }
                    this.mode = 15;
                    if (!isIdleState(this.currentAction)) {
                        this.mode = 6;
                        this.lastHitIndex = -1;
                        break;
                    }
                    this.hitType = this.lastHitIndex;
                    break;
                }
                // Mode 18 returns to ballStartX/ballStartY. In phase 0, a roll of 1..33 wanders
                // and 35..66 ticks the timer. Any other roll, including 0 and 34, goes to mode 1,
                // or to mode 2 after pickTimer when playerSide is not 0. Other phases reset to
                // mode 0.
                case 18: {
                    if (!this.isInRange(1, this.ballStartX, this.ballStartY)) {
                        this.approachTarget(this.ballStartX, this.ballStartY);
                        break;
                    }
                    if (this.phase == 0) {
                        if (this.playerSide == 0) {
                            final int randomInt5 = MenuScreen.randomInt(0, 100);
                            if (randomInt5 > 0 && randomInt5 <= 33) {
                                this.moveToRandomPoint();
                            }
                            else if (randomInt5 > 34 && randomInt5 <= 66) {
                                this.tickTimer(false);
                            }
                            else {
                                this.mode = 1;
                            }
                            break;
                        }
                        final int randomInt6 = MenuScreen.randomInt(0, 100);
                        if (randomInt6 > 0 && randomInt6 <= 33) {
                            this.moveToRandomPoint();
                            break;
                        }
                        if (randomInt6 > 34 && randomInt6 <= 66) {
                            this.tickTimer(false);
                            break;
                        }
                        this.pickTimer();
                        this.mode = 2;
                        break;
                    }
                    else {
                        this.mode = 0;
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            // An exception is printed and skips the remaining steps of that tick, while changes
            // made before it stay in place.
            ex.printStackTrace();
        }
    }
}
