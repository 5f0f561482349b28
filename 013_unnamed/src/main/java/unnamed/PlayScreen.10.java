/*
 * Runs one play screen of a two-sided game and draws its particle effects. updateFrame is the
 * per-frame step: it branches on the static phase and, in phase 1, runs the round logic in a fixed
 * order, then handles the pause menu, the intro and celebration flags. Positions, energy, fade and
 * particle values are 16.16 fixed-point numbers, and their integer parts are taken with a
 * sign-preserving shift by 16. Particles live in a 32-slot pool of parallel arrays that
 * allocArrays must create before any spawn, update or draw, and releaseArrays drops them again.
 * Static helpers build status and score strings from the shared player names.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen
        extends BaseScreen
        implements InputListener {
    public static Image image;
    /**
     * Five below limit, computed once when the class is initialised.
     */
    public static int lowerLimit = PlayScreen.limit - 5;
    public Actor entity = new Actor(true);
    public Level level;
    public Animation firstAnimation;
    public Animation secondAnimation;
    public int[][] layoutTable = {{0, 0, 0, 0, 11, 0}, {0, 0, 0, 0, 10, 0}, {0, 0, 0, 0, 10, 0}, {0, 0, 0, 0, 10, 0}};
    /**
     * Static, so it is shared by every instance. Values -1 and 4 fall to the default branch of
     * updateFrame, where nothing is updated.
     */
    public static int phase = -1;
    /**
     * Subtracted from each particle's horizontal position when drawing.
     */
    public int cameraX = Scale.scaleX(30);
    /**
     * Subtracted from each particle's vertical position when drawing, and from the first side's Y
     * in applyDrift.
     */
    public int scrollX = 0;

    public int remainingWidth = Scale.scaleX(300) - Scale.screenWidth - minPaddleX;
    public int rowHeight = Scale.scaleX(64);
    /**
     * applyDrift moves a side only while its integer Y is at most this value plus 8.
     */
    public static final int finishLineY = Scale.scaleY(150);
    public static final int aimX1 = Scale.scaleX(70);
    public static final int aimX2 = Scale.scaleX(236);
    public static final int aimY1 = Scale.scaleX(24);
    public static final int goalY = PlayScreen.finishLineY;

    public static final int panelHeight = Scale.scaleY(40);
    public static final int panelWidth = Scale.scaleX(54);

    /**
     * Fixed-point positions of the two sides, index 0 and 1. chooseDirection compares these raw
     * values directly.
     */
    public int[] ballStartX = new int[2];
    public int[] ballStartY = new int[2];
    /**
     * Fixed-point energy values. Index activeTrack and index 2 + ballFrame are raised in phase 1
     * and capped at 100 (6553600 is 100 << 16).
     */
    public int[] energy = new int[4];

    public int activeTrack = 0;
    public int ballFrame = 0;
    public int[] boostTimers = new int[2];
    /**
     * 1.0 in 16.16. In phase 1 it counts down by speedFactor, and each time it reaches zero energy
     * is awarded and it restarts at 1.0.
     */
    public int ballScale = 65536;
    public int cursorY = 0;

    public int comboCount = 0;

    public int hitCount = 0;

    public int chaseSpeed = FixedParser.parse("80");

    public int direction = 1;

    public int blockTimer = 0;
    public int fouls = 0;
    public int bonusTimer = 0;
    public int comboCount2 = 0;
    public int bonusCount = 0;

    public boolean drawFlag = false;
    public int cooldown = 0;
    public boolean autoTurn = false;
    public int action = 0;
    public int pendingAction = 0;
    public boolean highlighted = false;
    public boolean markerShown = false;
    /**
     * Seven entries. When lives run out, bounceIndex is set to the last index, 6.
     */
    public int[] bounceOffsets = {0, -2, 1, 2, -2, 3, -1};
    public int bounceIndex = 0;

    /**
     * Accumulates frameDelta in phase 0, and each time it passes 500 one life is lost.
     */
    public int bounceCount2 = 0;
    public int lives = 3;

    public boolean flashing = false;
    public boolean isScored = false;

    public boolean autoAdvance = true;
    public boolean crashed = false;

    public boolean confirmExit = false;

    /**
     * While flashing, friction is added every frame so the integer part swings between 1 and 10.
     * The sign of friction flips at each end.
     */
    public int fadeTimer = 0;
    public int friction = FixedParser.parse("0.6");
    public int state = 0;
    public static int gameMode = Draw.defaultMode;

    public static String playerName = "";
    public static String opponentName = "";

    public int attemptsLeft = 0;
    public int introTimer = 300;
    /**
     * Crash menu step: 0 closed, 1 open, 2 awaiting the final exit. It advances on confirm keys in
     * updateFrame.
     */
    public int menuState = 0;
    public static boolean active;

    public int pauseFrames = 0;
    public boolean busy = false;

    /**
     * Filled by setShapePoints with eight points around a centre.
     */
    public int[] candidateX = new int[8];
    public int[] candidateY = new int[8];
    public int raceStage;
    public int crowdBoo;
    public int celebrateFrames;
    public boolean isNetVisible;

    /**
     * Particle pool arrays indexed by slot. They stay null until allocArrays, and updateParticles
     * or drawParticles would throw NullPointerException before then.
     */
    public int[] particleX2;
    public int[] particleY2;
    public int[] particleVX2;
    public int[] particleVY;
    public int[] particleKind;
    public int[] particleLife;
    public int[] particleAlive;
    /**
     * Palette that drawParticles picks from at random. It must be non-null before particles are
     * drawn.
     */
    public int[] ballColors;
    public int burstTimer;

    /**
     * A counter despite its name: onKeyEvent sets it to 1, tickTimer runs it up to 60 and back to
     * 0, and resetTimer clears it.
     */
    private int menuIndex;
    private int frameDelay;

    public final void applyDrift() {
        // Integer part of the first side's Y, minus scrollX. Negative values are negated, shifted
        // and negated back so they truncate toward zero, e.g. -98304 (-1.5) gives -1, not -2.
        int driftLeft = (this.ballStartY[0] < 0 ?
                -(-this.ballStartY[0] >> 16) :
                this.ballStartY[0] >> 16) - this.scrollX;
        int driftRight = this.ballStartY[1] < 0 ?
                -(-this.ballStartY[1] >> 16) :
                this.ballStartY[1] >> 16;
        int timerValue;

        // The first side advances only below the limit and while its action is neither stunned nor
        // dead.
        if (driftLeft <= finishLineY + 8 && !isStunned(this.action) && !isDeadAction(this.action)) {
            timerValue = Application.speedFactor;

            // Fixed-point product of speedFactor and chaseSpeed: the 64-bit product is shifted
            // right 16 to stay in 16.16. For example, speedFactor 2.0 (131072) times 0.5 (32768)
            // adds 65536, one pixel.
            timerValue = ((timerValue ^ this.chaseSpeed) & 0x8000000) != 0 ?
                    -(int) (((long) -timerValue * this.chaseSpeed) >> 16) :
                    (int) (((long) timerValue * this.chaseSpeed) >> 16);
            this.ballStartY[0] += timerValue;
        }

        // The second side also stops when raceStage is 4 or its pendingAction is a dead action.
        if (driftRight <= finishLineY + 8 && this.raceStage != 4 && !isDeadAction(this.pendingAction)) {
            timerValue = Application.speedFactor;

            timerValue = ((timerValue ^ this.chaseSpeed) & 0x8000000) != 0 ?
                    -(int) (((long) -timerValue * this.chaseSpeed) >> 16) :
                    (int) (((long) timerValue * this.chaseSpeed) >> 16);
            this.ballStartY[1] += timerValue;
        }
    }

    /**
     * Per-frame update. Phase selects which steps run, then menu keys, cooldown, the celebration
     * and intro flags are handled for every phase.
     */
    public final void updateFrame() {
        switch (phase) {
            // Countdown phase. bounceCount2 only grows while autoAdvance is off.
            case 0:
                if (!this.autoAdvance) {
                    this.bounceCount2 += Application.frameDelta;
                }
                if (this.bounceCount2 > 500) {
                    this.bounceCount2 = 0;
                    this.lives--;
                    // Starting from 3 lives, the fourth expiry takes lives to -1. A white burst
                    // (16777215 is 0xFFFFFF) then fires at screen centre, lives reset to 3 and
                    // play moves to phase 1.
                    if (this.lives < 0) {
                        emitBurstTimed(Scale.screenWidth >> 1, Scale.screenHeight >> 1, 16777215, 1);
                        this.bounceIndex = this.bounceOffsets.length - 1;
                        this.lives = 3;
                        phase = 1;
                    }
                }
                break;
            case 1:
                this.ballScale -= Application.speedFactor;

                // Each time the ballScale countdown expires, energy is awarded from the current
                // actions.
                if (this.ballScale <= 0) {
                    this.ballScale = 65536;

                    // The two checks can both match, so one expiry can add up to 6 whole units.
                    if (this.activeTrack == 0) {
                        if (isTurning(this.action) || isIdleOrTurn(this.action)) {
                            this.energy[this.activeTrack] += 4 << 16;
                        }
                        if (isFacingAction(this.action) || isMoveAction(this.action)) {
                            this.energy[this.activeTrack] += 2 << 16;
                        }
                        // The cap applies only once the integer part passes 100, and it then sets
                        // exactly 100.0. For example, 101.5 becomes 100.0.
                        if ((this.energy[this.activeTrack] < 0 ?
                                -(-this.energy[this.activeTrack] >> 16) :
                                this.energy[this.activeTrack] >> 16) > 100) {
                            this.energy[this.activeTrack] = 6553600;
                        }
                    }
                    // Same award for the second side, taken from pendingAction into energy[2 +
                    // ballFrame].
                    if (this.ballFrame == 0) {
                        if (isTurning(this.pendingAction) || isIdleOrTurn(this.pendingAction)) {
                            this.energy[2 + this.ballFrame] += 4 << 16;
                        }
                        if (isFacingAction(this.pendingAction) || isMoveAction(this.pendingAction)) {
                            this.energy[2 + this.ballFrame] += 2 << 16;
                        }
                        if ((this.energy[2 + this.ballFrame] < 0 ?
                                -(-this.energy[2 + this.ballFrame] >> 16) :
                                this.energy[2 + this.ballFrame] >> 16) > 100) {
                            this.energy[2 + this.ballFrame] = 6553600;
                        }
                    }
                }

                if (this.flashing) {
                    this.fadeTimer += this.friction;
                    int fadeValue = this.fadeTimer < 0 ?
                            -(-this.fadeTimer >> 16) :
                            this.fadeTimer >> 16;
                    // Past 10 the value is pinned to 10.0 and the step reverses. Below 1 it is
                    // pinned to 1.0 and reverses again.
                    if (fadeValue > 10) {
                        this.fadeTimer = 655360;
                        this.friction = -this.friction;
                    }
                    fadeValue = this.fadeTimer < 0 ?
                            -(-this.fadeTimer >> 16) :
                            this.fadeTimer >> 16;

                    if (fadeValue < 1) {
                        this.fadeTimer = 65536;
                        this.friction = -this.friction;
                    }
                }

                // The round logic runs only when play is live, or for one pass when isNetVisible
                // is set. That flag is cleared at once, so it forces a single step.
                if ((!this.autoAdvance &&
                        !this.crashed &&
                        this.pauseFrames == 0 &&
                        this.cooldown == 0) ||
                        this.isNetVisible) {
                    this.isNetVisible = false;
                    updateState();
                    // cooldown is re-checked after updateState because that call may set it, and
                    // then input and update2 are skipped for this frame.
                    if (this.cooldown == 0) {
                        handleInput2();
                    }
                    if (this.cooldown == 0) {
                        update2();
                    }
                    applyDrift();
                    updatePaddle();
                    remapActions();
                    updateHero();
                    updateOpponent();
                }
                // These run every phase-1 frame, even while play is paused or crashed, so timers
                // and particles keep moving.
                updateRound();
                updateTimers();
                updateParticles();
                tickTimer();
                break;
            // In these phases only the paddle and state machine advance.
            case 2:
            case 3:
            case 5:
            case 6:
                updatePaddle();
                updateState();
                break;
            default:
                break;
        }

        // The static active flag makes this finish happen once. The first press stops both clocks
        // and calls finishLevel.
        if (BaseScreen.isKeyPressed(65536) &&
                !active &&
                isRacing()) {
            clearInput();
            active = true;
            finishLevel();
        }
        // Crash menu: each confirm press steps menuState. From step 1, the code leaves directly
        // unless confirmExit asks for the extra step 2.
        if (this.crashed &&
                (BaseScreen.isKeyPressed(16) ||
                        BaseScreen.isKeyPressed(32768)) &&
                !this.busy) {
            if (this.menuState == 0) {
                this.menuState = 1;
            } else if (this.menuState == 1) {
                if (this.confirmExit) {
                    this.menuState = 2;
                } else {
                    exitToMenu();
                }
            } else if (this.menuState == 2) {
                this.menuState = 0;
                this.confirmExit = false;
                GameApp.changeState(GameApp.exitState);
            }
        }
        // Counts down to zero and never below it.
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        // isScored stays set while celebrateFrames counts from 0 to 41, then both reset.
        if (this.isScored) {
            if (this.celebrateFrames > 40) {
                this.isScored = false;
                this.celebrateFrames = 0;
            } else {
                this.celebrateFrames++;
            }
        }
        // During the intro, a confirm key ends it at once and the key 65536 returns to the
        // previous state.
        if (this.autoAdvance && this.introTimer > 0) {
            if (BaseScreen.isKeyPressed(16) || BaseScreen.isKeyPressed(32768)) {
                this.confirmExit = false;
                this.introTimer = 0;
            }
            if (BaseScreen.isKeyPressed(65536)) {
                GameApp.changeState(GameApp.backState);
            }
        }
        if ((this.autoAdvance) && (this.introTimer > 0) && (
                (BaseScreen.isKeyPressed(16)) || (BaseScreen.isKeyPressed(32768))) &&
                (this.confirmExit)) {
            this.confirmExit = false;
        }
        // With one attempt left, a confirm key or a crowdBoo of 2 or more turns off autoAdvance
        // and starts the celebration.
        if ((this.autoAdvance) && (this.attemptsLeft == 1)) {
            if ((BaseScreen.isKeyPressed(16)) || (BaseScreen.isKeyPressed(32768))) {
                this.crowdBoo = 2;
                this.autoAdvance = false;
                this.isScored = true;
            }
            if (this.crowdBoo >= 2) {
                this.autoAdvance = false;

                this.isScored = true;
            }
        }
    }

    /**
     * Stops Clock timers 0 and 1.
     */
    public final void clearInput() {
        Clock.stop(0);
        Clock.stop(1);
    }

    /**
     * Clears the crash menu state and suspends the game before leaving.
     */
    private void exitToMenu() {
        this.crashed = false;
        this.bounceCount2 = 0;
        this.pauseFrames = 0;
        this.menuState = 0;
        Application.suspendGame();
        // Phase 3 and the default game mode also end the session, phase 5 leaves but keeps it, and
        // any other case switches to exitState.
        if (phase == 3) {
            GameApp.leaveGame();
            GameApp.sessionActive = false;
        } else if (phase == 5) {
            GameApp.leaveGame();
        } else if (gameMode == Draw.defaultMode) {
            GameApp.leaveGame();
            GameApp.sessionActive = false;
        } else {
            GameApp.changeState(GameApp.exitState);
        }
    }

    /**
     * Drops the seven pool arrays but keeps ballColors. allocArrays must run again before
     * particles are used.
     */
    public final void releaseArrays() {
        this.particleX2 = null;
        this.particleY2 = null;
        this.particleVX2 = null;
        this.particleVY = null;
        this.particleKind = null;
        this.particleLife = null;
        this.particleAlive = null;
    }

    /**
     * Fresh arrays are zero-filled, so all 32 slots start free.
     */
    public final void allocArrays() {
        this.particleX2 = new int[32];
        this.particleY2 = new int[32];
        this.particleVX2 = new int[32];
        this.particleVY = new int[32];
        this.particleKind = new int[32];
        this.particleLife = new int[32];
        this.particleAlive = new int[32];
    }

    /**
     * Fills the first free slot. When all 32 are alive, the particle is silently dropped.
     */
    private void spawnParticle(int kind, int x, int y, int color) {
        int value;
        for (int i = 0; i < this.particleAlive.length; i++) {
            if (this.particleAlive[i] == 0) {
                this.particleAlive[i] = 1;
                this.particleKind[i] = kind;
                value = x;
                // Converts whole pixels to 16.16 by shifting the magnitude, so negative
                // coordinates keep their sign.
                this.particleX2[i] = (value >= 0 ? value << 16 : -(-value << 16));
                value = y;
                this.particleY2[i] = (value >= 0 ? value << 16 : -(-value << 16));
                switch (this.particleKind[i]) {
                    // Kind 0 flies off at a random angle on a 256-step circle with life 10.0. For
                    // other kinds only the slot, kind and position are written.
                    case 0: {
                        int angle = Draw.random(0, 255);
                        this.particleLife[i] = 655360;
                        // Speed is 6 plus a random 1 to 16 pixels per frame, in fixed point.
                        value = 6 + Draw.random(1, 16);
                        int speed = (value >= 0 ? value << 16 : -(-value << 16));
                        int fixedAngle = (angle >= 0 ? angle << 16 : -(-angle << 16));
                        // 4194304 is a quarter turn on the 256-step circle
                        int sinValue = FixedParser.sin(fixedAngle);
                        if (((speed ^ sinValue) & 0x8000000) != 0) {
                            this.particleVX2[i] = (-(int) (((long) -speed * sinValue) >> 16));
                        } else {
                            this.particleVX2[i] = ((int) (((long) speed * sinValue) >> 16));
                        }
                        // Sine shifted by a quarter turn gives the cosine, used for the vertical
                        // velocity.
                        int cosValue = FixedParser.sin(fixedAngle + 4194304);
                        if (((speed ^ cosValue) & 0x8000000) != 0) {
                            this.particleVY[i] = (-(int) (((long) -speed * cosValue) >> 16));
                        } else {
                            this.particleVY[i] = ((int) (((long) speed * cosValue) >> 16));
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Moves each live kind-0 particle, damps its velocity by 0.7 and its life by 0.8 each frame.
     */
    private void updateParticles() {
        for (int i = 0; i < this.particleAlive.length; i++) {
            if (this.particleAlive[i] == 1) {
                switch (this.particleKind[i]) {
                    case 0: {
                        this.particleX2[i] += this.particleVX2[i];
                        this.particleY2[i] += this.particleVY[i];

                        int value = this.particleVX2[i];
                        int factor = FixedParser.parse("0.7");
                        if (((value ^ factor) & 0x8000000) != 0) {
                            this.particleVX2[i] = (-(int) (((long) -value * factor) >> 16));
                        } else {
                            this.particleVX2[i] = ((int) (((long) value * factor) >> 16));
                        }
                        value = this.particleVY[i];
                        factor = FixedParser.parse("0.7");
                        if (((value ^ factor) & 0x8000000) != 0) {
                            this.particleVY[i] = (-(int) (((long) -value * factor) >> 16));
                        } else {
                            this.particleVY[i] = ((int) (((long) value * factor) >> 16));
                        }
                        // Life decays geometrically from 10.0: 8.0, 6.4, 5.12 and so on, until the
                        // integer part reaches 0 after about 11 updates.
                        value = this.particleLife[i];
                        factor = FixedParser.parse("0.8");
                        if (((value ^ factor) & 0x8000000) != 0) {
                            this.particleLife[i] = (-(int) (((long) -value * factor) >> 16));
                        } else {
                            this.particleLife[i] = ((int) (((long) value * factor) >> 16));
                        }
                        // Once its whole part is 0, the slot is freed for spawnParticle to reuse.
                        value = this.particleLife[i] < 0 ?
                                -(-this.particleLife[i] >> 16) :
                                this.particleLife[i] >> 16;
                        if (value <= 0) this.particleAlive[i] = 0;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws each live particle as a black square one pixel larger on every side, with the coloured
     * square on top.
     */
    private void drawParticles(Graphics g) {
        Draw.random(20, 255);
        Draw.random(20, 255);
        Draw.random(20, 255);
        for (int i = 0; i < this.particleX2.length; i++) {
            // Resets the clip to twice the screen size whenever Animation flags it as dirty.
            if (Animation.clipDirty) {
                g.setClip(0, 0, Scale.screenWidth * 2, Scale.screenHeight * 2);
                Animation.clipDirty = false;
            }
            if (this.particleAlive[i] == 1) {
                switch (this.particleKind[i]) {
                    case 0: {
                        // Life divided by its starting 10.0, giving 1.0 (65536) for a new particle
                        // and falling toward 0 as it fades. This is the blend weight between white
                        // and a random palette colour.
                        int fade = (int) (((long) this.particleLife[i] << 16) / 655360L);
                        int color = ColorUtil.blend(fade, 16777215,
                                this.ballColors[Draw.random(0, this.ballColors.length - 1)]);
                        // Size is the integer life capped at 4. For a new particle, the black
                        // square is 6 by 6 at x - 3 and the coloured one 4 by 4 at x - 2.
                        int size = this.particleLife[i] < 0 ?
                                -(-this.particleLife[i] >> 16) :
                                this.particleLife[i] >> 16;
                        if (size > 4) {
                            size = 4;
                        }
                        // The position is shifted left by cameraX and up by scrollX, and centred
                        // by half the size.
                        g.setColor(0);

                        g.fillRect((this.particleX2[i] < 0 ?
                                        -(-this.particleX2[i] >> 16) :
                                        this.particleX2[i] >> 16) -
                                        (size >> 1) -
                                        this.cameraX - 1,

                                (this.particleY2[i] < 0 ?
                                        -(-this.particleY2[i] >> 16) :
                                        this.particleY2[i] >> 16) -
                                        (size >> 1) -
                                        this.scrollX - 1,
                                size + 2, size + 2);

                        g.setColor(color);
                        g.fillRect((this.particleX2[i] < 0 ?
                                        -(-this.particleX2[i] >> 16) :
                                        this.particleX2[i] >> 16) -
                                        (size >> 1) -
                                        this.cameraX,

                                (this.particleY2[i] < 0 ?
                                        -(-this.particleY2[i] >> 16) :
                                        this.particleY2[i] >> 16) -
                                        (size >> 1) -
                                        this.scrollX, size, size);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Emits count bursts, spinning the wait inside this call rather than across frames. With
     * burstTimer at 60 and count 1, the loop decrements 60 times, emits, and leaves burstTimer at
     * 60. A count of zero or less emits nothing.
     */
    public final void emitBurstTimed(int x, int y, int color, int count) {
        int i = count;
        while (i > 0) {
            if (this.burstTimer == 0) {
                emitBurst(x, y, color);
                this.burstTimer = 60;
                i--;
            } else {
                this.burstTimer -= 1;
            }
        }
    }

    /**
     * Sixteen kind-0 particles from one point, or fewer if the pool has fewer free slots.
     */
    public final void emitBurst(int x, int y, int color) {
        int i = 16;
        for (int j = 0; j < i; j++) {
            spawnParticle(0, x, y, color);
        }
    }

    /**
     * Keys 9 to 11, and any other key from 0 up to frameDelay - 1, start the tickTimer counter.
     */
    public final void onKeyEvent(int key) {
        switch (key) {
            case 9:
            case 10:
            case 11:
                this.menuIndex = 1;
                break;
            default:
                if ((key > -1) && (key < this.frameDelay)) {
                    Draw.random(0, this.frameDelay - 5);
                    this.menuIndex = 1;
                }
                break;
        }
    }

    public final void resetTimer() {
        this.menuIndex = 0;
    }

    /**
     * Counts from 1 up to 60, then resets to 0. At 0 it stays idle until onKeyEvent sets it again.
     */
    public final void tickTimer() {
        if (this.menuIndex > 0) {
            if (this.menuIndex < 60) {
                this.menuIndex += 1;
                return;
            }
            this.menuIndex = 0;
        }
    }

    /**
     * Default text is player, string 230, opponent, string 231. Mode 6 uses strings 232, 235 and
     * 233, and mode 3 swaps the names and ends with string 234.
     */
    public static final String buildStatusText(int mode) {
        String result = new StringBuffer().
                append(playerName).
                append(" ").
                append(Strings.get(230)).
                append(" ").
                append(opponentName).
                append(" ").
                append(Strings.get(231)).
                toString();
        if (mode == 6) {
            result = new StringBuffer().
                    append(Strings.get(232)).
                    append(" ").
                    append(playerName).
                    append(" ").
                    append(Strings.get(235)).
                    append(" ").
                    append(opponentName).
                    append(" ").
                    append(Strings.get(233)).
                    toString();
        } else if (mode == 3) {
            result = new StringBuffer().
                    append(opponentName).
                    append(" ").
                    append(Strings.get(230)).
                    append(" ").
                    append(playerName).
                    append(" ").
                    append(Strings.get(234)).
                    toString();
        }

        // Wrapped to the screen width less 8 scaled pixels of margin.
        result = Draw.wrapText(result, Scale.screenWidth - Scale.scaleX(8));
        return result;
    }

    /**
     * Text from strings 228 and 229 around GameApp.scoreValue. In the default game mode the score
     * is left out.
     */
    public static final String buildScoreText(int mode) {
        int tmp = GameApp.scoreValue;
        String result = new StringBuffer().
                append(Strings.get(228)).
                append(" ").
                append(tmp).
                append(" ").
                append(Strings.get(229)).
                toString();
        if (gameMode == Draw.defaultMode) {
            result = new StringBuffer().
                    append(Strings.get(228)).
                    append(" ").
                    append(Strings.get(229)).
                    toString();
        }
        return result;
    }

    /**
     * Eight points clockwise from the top: top, upper right, right, lower right, bottom, lower
     * left, left, upper left. Side points reach 24 scaled pixels horizontally, diagonals 16 across
     * and 8 up or down, and top and bottom 16 vertically.
     */
    public final void setShapePoints(int centerX, int centerY) {
        int x = centerX;
        int y = centerY;
        this.candidateX[0] = x;
        this.candidateY[0] = (y - Scale.scaleY(16));
        this.candidateX[1] = (x + Scale.scaleX(16));
        this.candidateY[1] = (y - Scale.scaleY(8));
        this.candidateX[2] = (x + Scale.scaleX(24));
        this.candidateY[2] = y;
        this.candidateX[3] = (x + Scale.scaleX(16));
        this.candidateY[3] = (y + Scale.scaleY(8));
        this.candidateX[4] = x;
        this.candidateY[4] = (y + Scale.scaleY(16));
        this.candidateX[5] = (x - Scale.scaleX(16));
        this.candidateY[5] = (y + Scale.scaleY(8));
        this.candidateX[6] = (x - Scale.scaleX(24));
        this.candidateY[6] = y;
        this.candidateX[7] = (x - Scale.scaleX(16));
        this.candidateY[7] = (y - Scale.scaleY(8));
    }

    /**
     * Picks one of three results for the quadrant given by comparing the two points. k from 0 to
     * 25 gives the first, 26 to 50 the second (25 is taken by the first test), and above 50 the
     * third. For example, with x1 > x2 and y1 > y2, the results are 2, 4 and 3.
     */
    public final int pickDirection(int x1, int y1, int x2, int y2) {
        int k = Draw.random(0, 75);
        if (x1 <= x2) {
            if (y1 <= y2) {
                if ((k >= 0) && (k <= 25)) {
                    return 7;
                }
                if ((k >= 25) && (k <= 50)) return 6;
                return 0;
            }
            if ((k >= 0) && (k <= 25)) {
                return 5;
            }
            if ((k >= 25) && (k <= 50)) return 6;
            return 4;
        }
        if (y1 <= y2) {
            if ((k >= 0) && (k <= 25)) {
                return 1;
            }
            if ((k >= 25) && (k <= 50)) return 2;
            return 0;
        }
        if ((k >= 0) && (k <= 25)) {
            return 2;
        }
        if ((k >= 25) && (k <= 50)) return 4;
        return 3;
    }

    /**
     * State 17 faces along the larger separation of the two sides, with ties going to the
     * horizontal axis. State 15 maps the slot to left or right, and any other state changes
     * nothing.
     */
    private void chooseDirection(int slot) {
        if (this.state == 17) {
            // Horizontal wins: direction 2 with animation 6 when side 1 is to the right, otherwise
            // direction 3 with animation 4. Vertically, side 1 below gives 0 with animation 7,
            // otherwise 1 with animation 5. Animations play only while isMoveAction(1) is false.
            if (Math.abs(this.ballStartX[0] - this.ballStartX[1]) >= Math.abs(this.ballStartY[0] - this.ballStartY[1])) {
                if (this.ballStartX[1] > this.ballStartX[0]) {
                    this.direction = 2;
                    if (!isMoveAction(1)) playAnimation(6);
                } else {
                    this.direction = 3;
                    if (!isMoveAction(1)) playAnimation(4);
                }
            } else if (this.ballStartY[1] > this.ballStartY[0]) {
                this.direction = 0;
                if (!isMoveAction(1)) playAnimation(7);
            } else {
                this.direction = 1;
                if (!isMoveAction(1)) playAnimation(5);
            }
        } else if (this.state == 15) {
            // Slots 0, 1, 6 and 7 give direction 3 and slots 2 to 5 give direction 2. Any other
            // slot leaves the direction unchanged.
            switch (slot) {
                case 0:
                case 1:
                case 6:
                case 7:
                    this.direction = 3;
                    playAnimation(4);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    this.direction = 2;
                    playAnimation(6);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scales a 16.16 value by Scale.scaleY through its integer part, so the fraction is lost. For
     * example, 163840 (2.5) scales 2 and returns scaleY(2) << 16, with a negative result shifted
     * as a magnitude.
     */
    public final int scaleFixed(int value) {
        int x = value < 0 ? -(-value >> 16) : value >> 16;
        int y = Scale.scaleY(x);
        if (y < 0) y = -(-y << 16);
        else y <<= 16;
        return y;
    }
}
