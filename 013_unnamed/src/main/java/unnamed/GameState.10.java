/*
 * Runs one match screen frame by frame: update2 switches on the static phase2 code, then handles
 * exit, confirm-dialog, skip and banner input that applies in every phase. Energy, timers,
 * positions and particle data are kept as 16.16 fixed-point ints, where 65536 is 1.0. Particles
 * live in a pool of 32 slots spread over the parallel ballHistory arrays: allocateArrays must run
 * before emitBurst, updateParticles or drawParticles, and releaseArrays empties the pool again.
 * drawParticles also reads ballTints, which nothing here allocates. The static helpers build the
 * score and status text from Strings.get entries and the player names.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Match screen state: per-frame update, particle bursts and status text helpers.
 */
public final class GameState extends Container implements Updatable
{
    // Phase codes for game loop
    private static final int PHASE_SIDE_DRIVE = 3;
    /**
     * update2 also treats the bare codes 5 and 6 like this one, only advancing and updating state;
     * onConfirm tells codes 3 and 5 apart.
     */
    private static final int PHASE_TICK_ONLY  = 2;
    private static final int PHASE_INTRO      = 0;
    private static final int PHASE_EXITING    = 5;
    private static final int PHASE_MAIN       = 1;

    /**
     * hintIndex is reset to this after the intro; starting from 3 it needs four 500 ms steps (3,
     * 2, 1, 0, then -1) before the main phase begins.
     */
    private static final int INTRO_STEPS   = 3;

    // -------------------------------------------------------------------------
    // Sprite animation data
    // -------------------------------------------------------------------------

    public static Image[] images;

    public int[][]  layoutTable = {
        {0,0,0,0,11,0},
        {0,0,0,0,10,0},
        {0,0,0,0,10,0},
        {0,0,0,0,10,0}
    };

    /**
     * Five units left of startX, fixed once when the class initializes.
     */
    public static int baseX = GameState.startX - 5;

    public WidgetWrapper cheatTwoItem = new WidgetWrapper(true);

    public WidgetWrapper blinkTimer2 = new WidgetWrapper(true);

    public WidgetWrapper centerPad = new WidgetWrapper(true);

    public Sprite ballSprite;

    /** Current phase of the update loop. */
    public static int phase2 = -1;

    /**
     * Subtracted from each particle's x in drawParticles, so it shifts the whole particle layer;
     * offsetY does the same for y.
     */
    public int offsetX = MainCanvas.scaleX(30);

    public int offsetY = 0;

    public static final int offsetCount = MainCanvas.scaleX(70);

    public static final int rightBound = MainCanvas.scaleX(220);

    public static final int bottomBound = MainCanvas.scaleX(32);

    public static final int dimWidth = MainCanvas.scaleX(125);
    public static final int dimHeight = MainCanvas.scaleX(54);

    public static final int cascadeHeight = MainCanvas.scaleY(32);

    public int[] posX = new int[2];

    public int[] posY = new int[2];

    /** Energy per slot, 16.16 fixed-point, capped at 100. */
    public int[] energy = new int[4];

    public int activeSlot = 0;

    public int activeRow = 0;

    /** startX in 16.16 fixed-point. */
    public int performance = (GameState.startX < 0 ? -((-GameState.startX) << 16) : (GameState.startX << 16));

    /**
     * A 1.0 countdown: PHASE_MAIN subtracts frameScale each frame, grants energy when it reaches
     * zero, then refills it to 65536.
     */
    public int durationMs = 65536;

    public int speedY = 0;

    public int speedX = 0;

    public int gravity = FixedMath.parse("0.3");

    public int direction2 = 1;

    public int animFrame = 0;

    public int comboCount = 0;

    public int comboTimer = 0;

    public int stepTimer = 0;

    public int waitTimer = 0;

    public boolean paused = false;

    public int cooldown = 0;

    public boolean finished = false;

    public int aiKey = 0;

    public int secondKey = 0;

    public boolean started = false;

    public boolean shown = false;

    /**
     * Seven entries; bounceTimer is set to the last index, 6, when the intro ends.
     */
    public int[] directionDelta = { 0, -2, 1, 2, -2, 3, -1 };

    public int bounceTimer = 0;

    public int elapsed = 0;

    public int hintIndex = 3;

    public boolean idleDone = false;

    public boolean isBackboard = false;

    public boolean hasShot = true;

    public boolean confirmPending = false;

    public boolean ignoreInput = false;

    public int frameCount = 0;

    /**
     * Added to frameCount each frame while idleDone is set; its sign flips whenever the pulse
     * reaches a bound.
     */
    public int pulseStep = FixedMath.parse("0.6");

    public int matchMode = 0;

    public static int gameMode = Draw.defaultMode;

    public static String playerName = "";

    public static String opponentName = "";

    public int bonus = 0;

    public int delayTimer = 300;

    public int confirmStage = 0;

    public static boolean exitRequested2;

    public int flashTimer = 0;

    public boolean holdingKey = false;

    /**
     * Eight outline points filled by setDiamondPoints.
     */
    public int[] ballTrailX = new int[8];

    public int[] ballTrailY = new int[8];

    public int skipCount;

    public int bestStars;

    public boolean isTrailVisible;

    /**
     * Particle pool: Alpha is the live flag (0 free, 1 live), Rot the shape, X/Y the 16.16
     * position, Z/Time the 16.16 velocity and Scale the size.
     */
    public int[] ballHistoryX;
    public int[] ballHistoryY;
    public int[] ballHistoryZ;
    public int[] ballHistoryTime;
    public int[] ballHistoryRot;
    public int[] ballHistoryScale;
    public int[] ballHistoryAlpha;
    public int[] ballTints;

    /**
     * Main state update dispatcher.
     */
    public final void update2()
    {
        // Phase-specific work; everything after the switch runs whatever the phase.
        switch (phase2)
        {
            case PHASE_INTRO:
                // Time only builds up while hasShot is false, so the intro countdown stays frozen
                // while a shot is pending.
                if (!this.hasShot) this.elapsed += Application.frameTime;
                if (this.elapsed > 500)
                {
                    this.elapsed = 0;
                    this.hintIndex--;
                    if (this.hintIndex < 0)
                    {
                        // When the countdown ends, one white (0xFFFFFF) burst goes off at half of
                        // MainCanvas.x and MainCanvas.y.
                        emitBurst(MainCanvas.x >> 1, MainCanvas.y >> 1, 16777215, 1);
                        this.bounceTimer = this.directionDelta.length - 1;
                        this.hintIndex = INTRO_STEPS;
                        phase2 = PHASE_MAIN;
                    }
                }
                break;
            case PHASE_MAIN:
                this.durationMs -= Application.frameScale;
                if (this.durationMs <= 0)
                {
                    int playerGain = 0;
                    int opponentGain = 0;

                    this.durationMs = 65536;
                    int killVar;
                    // Slot 0 gains 4.0 (262144) for a blink or idle pose and 2.0 (131072) for a
                    // moving pose; both can apply, giving 6.0.
                    if (this.activeSlot == 0)
                    {
                        if (isBlinkPose(this.aiKey) || isIdlePose(this.aiKey))
                        {
                            this.energy[this.activeSlot] += 262144;
                        }

                        if (isMovingPose(this.aiKey) || isMoveState(this.aiKey))
                        {
                            this.energy[this.activeSlot] += 131072;
                        }

                        // Integer part, truncated toward zero rather than floored: -1.5 gives -1.
                        // Above 100 the energy is clamped to 100.0 (6553600), so 99.0 plus 4.0
                        // becomes 100.0.
                        killVar = this.energy[this.activeSlot] < 0 ? -((-this.energy[this.activeSlot]) >> 16) : this.energy[this.activeSlot] >> 16;
                        if (killVar > 100)
                        {
                            this.energy[this.activeSlot] = 6553600;
                        }
                    }

                    // Same gain rules for the second key, written to energy[2] while activeRow is
                    // 0.
                    if (this.activeRow == 0)
                    {
                        if (isBlinkPose(this.secondKey) || isIdlePose(this.secondKey))
                        {
                            this.energy[2 + this.activeRow] += 262144;
                        }

                        if (isMovingPose(this.secondKey) || isMoveState(this.secondKey))
                        {
                            this.energy[2 + this.activeRow] += 131072;
                        }

                        killVar = this.energy[2 + this.activeRow] < 0 ? -((-this.energy[2 + this.activeRow]) >> 16) : this.energy[2 + this.activeRow] >> 16;
                        if (killVar > 100)
                        {
                            this.energy[2 + this.activeRow] = 6553600;
                        }
                    }
                }

                // Starting from zero, the first frame gives 0.6, which snaps to 1.0 and turns the
                // step negative. The next frame gives 0.4, which snaps to 1.0 again and restores
                // +0.6. From then on the value climbs until its integer part passes 10, where it
                // is pinned to 10.0 and the step reverses.
                if (this.idleDone)
                {
                    // Pulse value bounces between 1 and 10
                    this.frameCount += this.pulseStep;
                    int pulse = this.frameCount < 0 ? -((-this.frameCount) >> 16) : this.frameCount >> 16;
                    if (pulse > 10)
                    {
                        this.frameCount = 655360;
                        this.pulseStep = -this.pulseStep;
                    }

                    pulse = this.frameCount < 0 ? -((-this.frameCount) >> 16) : this.frameCount >> 16;
                    if (pulse < 1)
                    {
                        this.frameCount = 65536;
                        this.pulseStep = -this.pulseStep;
                    }
                }

                // Game logic runs only with no pending shot, dialog, flash or cooldown.
                // isTrailVisible forces a single run and is cleared at once, so it never forces
                // two frames.
                if ((!this.hasShot && !this.confirmPending && this.flashTimer == 0 && this.cooldown == 0) || this.isTrailVisible)
                {
                    this.isTrailVisible = false;
                    updateState();
                    // cooldown is read again after updateState and after handleInput2, so a
                    // cooldown set by either takes effect in this same frame.
                    if (this.cooldown == 0) {
                        handleInput2();
                    }

                    if (this.cooldown == 0) {
                        updateBallAI();
                    }

                    applyAcceleration();
                    advance();
                    mirrorActions();
                    updatePlayerAction();
                    updateEnemyAi();
                }

                // These run on every main-phase frame, even when the gate above blocks game logic,
                // so particles and timers keep animating behind dialogs.
                updateResult();
                decayTimers();
                updateParticles();
                updateHideTimer();
                break;
            // The last case has no break; it simply falls out of the switch.
            case PHASE_TICK_ONLY:
            case PHASE_SIDE_DRIVE:
            case 5:
            case 6:
                advance();
                this.updateState();
        }

        // Key mask 65536 starts the exit once; while exitRequested2 stays true this branch cannot
        // fire again.
        if (keyPressed(65536) && !exitRequested2 && canAct())
        {
            exitRequested2 = true;
            tickLevel();
        }

        // Either confirm key moves through the dialog stages: stage 0 goes to 1, stage 1 runs
        // onConfirm, and stage 2 returns to 0 and clears ignoreInput. Nothing happens while
        // holdingKey is set.
        if (this.confirmPending && (keyPressed(16) || keyPressed(32768)) && !this.holdingKey)
        {
            if (this.confirmStage == 0)
            {
                this.confirmStage = 1;
            }
            else if (this.confirmStage == 1)
            {
                this.onConfirm();
            }
            else if (this.confirmStage == 2)
            {
                this.confirmStage = 0;
                this.ignoreInput = false;
            }
        }

        // Decremented after the gate, so a cooldown of N blocks game logic for N frames.
        if (this.cooldown > 0) this.cooldown--;

        // bestStars counts frames while the flag is up: starting from 0, it increments up to 41,
        // and the next frame clears the flag, so it lasts 42 updates.
        if (this.isBackboard)
        {
            if (this.bestStars > 40)
            {
                this.isBackboard = false;
                this.bestStars = 0;
            }
            else
            {
                this.bestStars++;
            }
        }

        // While a shot waits with delay left, a confirm key skips the delay: it sets skipCount to
        // 2, clears hasShot and raises isBackboard. Key 65536 leaves for the menu.
        if (this.hasShot && this.delayTimer > 0)
        {
            if (keyPressed(16) || keyPressed(32768))
            {
                this.delayTimer = 0;
                this.skipCount = 2;
                this.hasShot = false;
                this.isBackboard = true;
            }

            if (keyPressed(65536))
            {
                GameApp.changeState(GameApp.menuScreen);
            }
        }

        if (this.hasShot && this.delayTimer > 0 && (keyPressed(16) || keyPressed(32768)) && this.ignoreInput)
        {
            this.ignoreInput = false;
        }

        // In bonus mode 1 a confirm key, or a skipCount already at 2 or more, ends the pending
        // shot and raises isBackboard.
        if (this.hasShot && this.bonus == 1)
        {
            if (keyPressed(16) || keyPressed(32768))
            {
                this.skipCount = 2;
                this.hasShot = false;
                this.isBackboard = true;
            }

            if (this.skipCount >= 2)
            {
                this.hasShot = false;
                this.isBackboard = true;
            }
        }
    }


    public final void clearAds()
    {
        Effects.reset(0);
        Effects.reset(1);
    }

    /**
     * Processes the confirm-key action from the pause/result dialog.
     * Pauses the application loop and navigates to the next state:
     * <ul>
     *   <li>phase2==3: end the game and clear the loaded flag
     *   <li>phase2==5: end the game
     *   <li>default game mode: end the game and clear the loaded flag
     *   <li>otherwise: return to main menu
     * </ul>
     */
    private void onConfirm() {
        // Dialog state is cleared before the loop pauses, so no branch below leaves a half-open
        // dialog behind.
        this.confirmPending = false;
        this.elapsed        = 0;
        this.flashTimer     = 0;
        this.confirmStage    = 0;

        Application.pauseLoop();

        // The phase checks come before the mode check, so in phase 3 or 5 the game ends even
        // outside the default mode.
        if (phase2 == PHASE_SIDE_DRIVE) {
            GameApp.endGame();
            GameApp.loaded = false;
        } else if (phase2 == PHASE_EXITING) {
            GameApp.endGame();
        } else if (gameMode == Draw.defaultMode) {
            GameApp.endGame();
            GameApp.loaded = false;
        } else {
            GameApp.changeState(GameApp.menuScreen);
        }
    }

    /**
     * Releases the particle arrays and resets their references to null.
     */
    public final void releaseArrays()
    {
        // ballTints is left alone here. Until allocateArrays runs again, any particle method that
        // indexes these arrays throws NullPointerException.
        this.ballHistoryX = null;
        this.ballHistoryY = null;
        this.ballHistoryZ = null;
        this.ballHistoryTime = null;
        this.ballHistoryRot = null;
        this.ballHistoryScale = null;
        this.ballHistoryAlpha = null;
    }

    public final void allocateArrays()
    {
        // Fresh int arrays are zero-filled, so all 32 slots start free, with Alpha at 0.
        this.ballHistoryX = new int[32];
        this.ballHistoryY = new int[32];
        this.ballHistoryZ = new int[32];
        this.ballHistoryTime = new int[32];
        this.ballHistoryRot = new int[32];
        this.ballHistoryScale = new int[32];
        this.ballHistoryAlpha = new int[32];
    }



    /**
     * Takes the first free slot only, then breaks; when all 32 are live the spawn is silently
     * dropped.
     */
    private void spawnParticle(int shape, int x, int y, int phase)
    {
        for (int i = 0; i < this.ballHistoryAlpha.length; ++i) {
            if (this.ballHistoryAlpha[i] == 0) {
                this.ballHistoryAlpha[i] = 1;
                this.ballHistoryRot[i] = shape;
                // Positions are stored in 16.16 so per-frame velocity fractions accumulate.
                this.ballHistoryX[i] = x < 0 ? -((-x) << 16) : x << 16;
                this.ballHistoryY[i] = y < 0 ? -((-y) << 16) : y << 16;
                switch (this.ballHistoryRot[i]) {
                    case 0: {
                        // Random angle (0..255) and speed; velocity split into two axes
                        int angle = Draw.randomRange(0, 255);
                        this.ballHistoryScale[i] = 655360;
                        int speed = 6 + Draw.randomRange(1, 16);
                        this.ballHistoryZ[i] = FixedMath.mulSigned(speed < 0 ? -((-speed) << 16) : speed << 16, FixedMath.sin(angle < 0 ? -((-angle) << 16) : angle << 16));
                        this.ballHistoryTime[i] = FixedMath.mulSigned(speed < 0 ? -((-speed) << 16) : speed << 16, FixedMath.sin((angle < 0 ? -((-angle) << 16) : angle << 16) + 4194304));
                    }
                }
                break;
            }
        }
    }

    /**
     * Each frame a particle moves by its velocity, then its velocity is multiplied by 0.7 and its
     * scale by 0.8. Total travel stays under about 3.3 times the initial speed. Scale falls 10.0,
     * 8.0, 6.4, 5.12, and so on, and its integer part first reaches 0 on about the eleventh update
     * (10 × 0.8^11 ≈ 0.86), which frees the slot.
     */
    private void updateParticles()
    {
        int size = 0;
        for (int i = 0; i < this.ballHistoryAlpha.length; ++i) {
            if (this.ballHistoryAlpha[i] == 1) {
                switch (this.ballHistoryRot[i]) {
                    case 0:

                        this.ballHistoryX[i] += this.ballHistoryZ[i];
                        this.ballHistoryY[i] += this.ballHistoryTime[i];
                        this.ballHistoryZ[i] = FixedMath.mulSigned(this.ballHistoryZ[i], FixedMath.parse("0.7"));
                        this.ballHistoryTime[i] = FixedMath.mulSigned(this.ballHistoryTime[i], FixedMath.parse("0.7"));
                        this.ballHistoryScale[i] = FixedMath.mulSigned(this.ballHistoryScale[i], FixedMath.parse("0.8"));
                        size = this.ballHistoryScale[i] < 0 ? -((-this.ballHistoryScale[i]) >> 16) : this.ballHistoryScale[i] >> 16;
                        if (size <= 0) {
                            this.ballHistoryAlpha[i] = 0;
                        }
                }
            }
        }
    }

    private void drawParticles(Graphics graphics)
    {
        Draw.randomRange(20, 255);
        Draw.randomRange(20, 255);
        Draw.randomRange(20, 255);

        for (int i = 0; i < this.ballHistoryX.length; ++i) {
            // Checked inside the loop, but the flag is cleared on first use, so the clip is reset
            // at most once per call, to twice the canvas size.
            if (Sprite.clipPending) {
                graphics.setClip(0, 0, MainCanvas.x * 2, MainCanvas.y * 2);
                Sprite.clipPending = false;
            }

            if (this.ballHistoryAlpha[i] == 1) {
                int size;
                int ratio;
                int color;
                switch (this.ballHistoryRot[i]) {
                    case 0:
                        // The ratio is the current scale divided by the starting 10.0, so it is
                        // 1.0 when the particle spawns and shrinks as the particle fades. The tint
                        // is picked again at random every draw.
                        ratio = FixedMath.div(this.ballHistoryScale[i], 655360);
                        color = ColorUtil.blendColor(ratio, 16777215, this.ballTints[Draw.randomRange(0, this.ballTints.length - 1)]);
                        // The drawn size is capped at 4 pixels, so every particle draws at 4 until
                        // its scale falls below 5.
                        size = this.ballHistoryScale[i] < 0 ? -((-this.ballHistoryScale[i]) >> 16) : this.ballHistoryScale[i] >> 16;
                        if (size > 4) {
                            size = 4;
                        }

                        // Black outline one pixel larger, then the colored square
                        graphics.setColor(0);
                        // The outline square is size + 2 wide and starts one pixel up and left, so
                        // it frames the colored square evenly; at size 4 the outline is 6×6.
                        graphics.fillRect((this.ballHistoryX[i] < 0 ? -((-this.ballHistoryX[i]) >> 16) : this.ballHistoryX[i] >> 16) - (size >> 1) - this.offsetX - 1, (this.ballHistoryY[i] < 0 ? -((-this.ballHistoryY[i]) >> 16) : this.ballHistoryY[i] >> 16) - (size >> 1) - this.offsetY - 1, size + 2, size + 2);
                        graphics.setColor(color);
                        graphics.fillRect((this.ballHistoryX[i] < 0 ? -((-this.ballHistoryX[i]) >> 16) : this.ballHistoryX[i] >> 16) - (size >> 1) - this.offsetX, (this.ballHistoryY[i] < 0 ? -((-this.ballHistoryY[i]) >> 16) : this.ballHistoryY[i] >> 16) - (size >> 1) - this.offsetY, size, size);
                }
            }
        }
    }
    // -------------------------------------------------------------------------
    // Internal helper methods
    // -------------------------------------------------------------------------

    public int burstTimer;
    /**
     * Emits bursts of particles from a given center point.
     * @param cx center x
     * @param cy center y
     * @param colorIdx color value
     * @param count number of bursts
     */
    public final void emitBurst(int cx, int cy, int colorIdx, int count) {
        // The bursts are spaced by counting burstTimer down inside this one call, not across
        // frames, so all count bursts come out before it returns. A timer left at 60 from an
        // earlier call is spun down first. A count of 0 or less emits nothing.
        int remaining = count;
        while (remaining > 0) {
            if (this.burstTimer == 0) {
                emitParticles(cx, cy, colorIdx);
                this.burstTimer = 60;
                remaining--;
            } else {
                this.burstTimer--;
            }
        }
    }

    /**
     * Spawns 16 particles at a given location.
     * @param cx center x
     * @param cy center y
     * @param colorIdx color value
     */
    public final void emitParticles(int cx, int cy, int colorIdx) {
        int i;
        // Sixteen spawns take 16 pool slots, so two bursts fill the 32-slot pool and any further
        // spawns are dropped until particles expire.
        for (i = 0; i < 16; i++) {
            spawnParticle(0, cx, cy, colorIdx);
        }
    }

    private int hideTimer;

    public final void resetHideTimer() {
        this.hideTimer = 0;
    }

    /**
     * Advances only once positive: a value of 1 climbs by one per call to 60 and then drops to 0,
     * so it stays positive for 60 calls. resetHideTimer stops it.
     */
    public final void updateHideTimer() {
        if (this.hideTimer > 0) {
            if (this.hideTimer < 60) {
                this.hideTimer++;
            } else {
                this.hideTimer = 0;
            }
        }
    }

    public static final String buildScoreLine(int mode)
    {
        // Default order is player, then opponent. Mode 6 adds a leading string, and mode 3 puts
        // the opponent first with string 234 at the end. The text wraps to the canvas width minus
        // a scaled 8.
        String line = GameState.playerName + " " + Strings.get(230) + " " + opponentName + " " + Strings.get(231) + "";
        String wrapped;
        if (mode == 6)
        {
            line = "" + Strings.get(232) + " " + GameState.playerName + " " + Strings.get(235) + " " + opponentName + " " + Strings.get(233) + "";
        }
        else if (mode == 3)
        {
            line = opponentName + " " + Strings.get(230) + " " + GameState.playerName + " " + Strings.get(234) + "";
        }

        wrapped = Draw.wrapText(line, MainCanvas.x - MainCanvas.scaleX(8));
        return wrapped;
    }

    public static final String buildStatusLine(int mode)
    {
        int score = GameApp.scoreB ;
        String line = "" + Strings.get(228) + " " + score + " " + Strings.get(229) + "";
        // In the default mode the score number is left out, and only strings 228 and 229 remain.
        if (gameMode == Draw.defaultMode)
        {
            line = "" + Strings.get(228) + "" + " " + Strings.get(229) + "";
        }

        return line;
    }

    /**
     * Fills eight points around the center, starting at the top and going clockwise on screen. The
     * shape reaches 24 sideways but 16 up and down; x offsets use scaleX and y offsets use scaleY.
     */
    public final void setDiamondPoints(int centerX, int centerY)
    {
        int x = centerX;
        int y = centerY;
        this.ballTrailX[0] = x;
        this.ballTrailY[0] = y - MainCanvas.scaleY(16);
        this.ballTrailX[1] = x + MainCanvas.scaleX(16);
        this.ballTrailY[1] = y - MainCanvas.scaleY(8);
        this.ballTrailX[2] = x + MainCanvas.scaleX(24);
        this.ballTrailY[2] = y;
        this.ballTrailX[3] = x + MainCanvas.scaleX(16);
        this.ballTrailY[3] = y + MainCanvas.scaleY(8);
        this.ballTrailX[4] = x;
        this.ballTrailY[4] = y + MainCanvas.scaleY(16);
        this.ballTrailX[5] = x - MainCanvas.scaleX(16);
        this.ballTrailY[5] = y + MainCanvas.scaleY(8);
        this.ballTrailX[6] = x - MainCanvas.scaleX(24);
        this.ballTrailY[6] = y;
        this.ballTrailX[7] = x - MainCanvas.scaleX(16);
        this.ballTrailY[7] = y - MainCanvas.scaleY(8);
    }

    // Picks a random direction code (0-7) biased by the relative position of two points
    public final int pickDirection(int x1, int y1, int x2, int y2)
    {
        // A roll of exactly 25 takes the first branch and exactly 50 the middle one, because the
        // earlier test wins. Each quadrant of (x2 - x1, y2 - y1) maps to its own three codes; for
        // example x1 <= x2 and y1 <= y2 gives 7, 6 or 0.
        int roll = Draw.randomRange(0, 75);
        if (x1 <= x2)
        {
            if (y1 <= y2)
            {
                if (roll >= 0 && roll <= 25)
                {
                    return 7;
                }
                else
                {
                    return roll >= 25 && roll <= 50 ? 6 : 0;
                }
            }
            else if (roll >= 0 && roll <= 25)
            {
                return 5;
            }
            else
            {
                return roll >= 25 && roll <= 50 ? 6 : 4;
            }
        }
        else if (y1 <= y2)
        {
            if (roll >= 0 && roll <= 25)
            {
                return 1;
            }
            else
            {
                return roll >= 25 && roll <= 50 ? 2 : 0;
            }
        }
        else if (roll >= 0 && roll <= 25)
        {
            return 2;
        }
        else
        {
            return roll >= 25 && roll <= 50 ? 4 : 3;
        }
    }

    // Translates a direction code into a facing and an action, depending on the match mode
    private void chooseSteer(int direction)
    {
        // Mode 17 ignores the direction argument and steers along the larger of the x and y gaps
        // between the two positions; equal gaps count as horizontal. The action changes only when
        // isMoveState(1) is false, but direction2 is always updated.
        if (this.matchMode == 17)
        {
            if (Math.abs(this.posX[0] - this.posX[1]) >= Math.abs(this.posY[0] - this.posY[1]))
            {
                if (this.posX[1] > this.posX[0])
                {
                    this.direction2 = 2;
                    if (!this.isMoveState(1))
                    {
                        this.setAction(6);
                    }
                }
                else
                {
                    this.direction2 = 3;
                    if (!this.isMoveState(1))
                    {
                        this.setAction(4);
                    }
                }
            }
            else if (this.posY[1] > this.posY[0])
            {
                this.direction2 = 0;
                if (!this.isMoveState(1))
                {
                    this.setAction(7);
                }
            }
            else
            {
                this.direction2 = 1;
                if (!this.isMoveState(1))
                {
                    this.setAction(5);
                }
            }
        }
        else if (this.matchMode == 15)
        {
            // Mode 15 sorts codes 0, 1, 6 and 7 to facing 3 with action 4, and codes 2 to 5 to
            // facing 2 with action 6. Other codes and other modes change nothing.
            switch (direction)
            {
                case 0:
                case 1:
                case 6:
                case 7:
                    this.direction2 = 3;
                    this.setAction(4);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    this.direction2 = 2;
                    this.setAction(6);
                    break;
            }
        }
    }

    public final int scaleByWidth(int dp)
    {
        // The fraction is dropped before scaling, so 5.75 becomes scaleY(5) shifted back into
        // 16.16.
        int whole = dp < 0 ? -(-dp >> 16) : dp >> 16;
        return MainCanvas.scaleY(whole) < 0 ? -(-MainCanvas.scaleY(whole) << 16) : MainCanvas.scaleY(whole) << 16;
    }
}
