/*
 * Keeps one match's state for a two-sided game, most of it in 16.16 fixed point where 65536 is
 * 1.0, and advances it once per frame through updateState. The static activeIndex picks the stage:
 * stage 0 counts down before play, stage 1 runs the gameplay helpers in a fixed order, and stages
 * 2, 3, 5 and 6 only run the state machine. Key handling for exit, menu confirmation and the intro
 * runs after the stage work on every frame. A 32-slot particle pool is held in parallel ballTrail
 * arrays that spawnParticle fills, updateParticles moves and paintParticles draws, so
 * allocateParticles must run before any of them. Text builders and direction helpers read the
 * static names, mode and positions.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

// Game screen: particle and ring effects, status and level text builders, movement and
// direction helpers and the per-frame state update.
public final class GameScreen extends BaseScreen implements ChoiceListener {

    public static int counter = 0;

    /**
     * Static initializer: computed once when the class loads, so later changes to matchLength do
     * not move this limit.
     */
    public static int limitScore = GameScreen.matchLength - 5;

    public Animator2 exitButton = new Animator2(true);

    public StringImage logoImage;
    public Sprite ballSprite;
    public Sprite accuracyArrowSprite;
    public Sprite backSprite;
    public Sprite hudPanel;
    public int shotTable[][] = {
            {0x00, 0x00, 0x00, 0x00, 0x0b, 0x00}, {0x00, 0x00, 0x00, 0x00, 0x0a, 0x00},
            {0x00, 0x00, 0x00, 0x00, 0x0a, 0x00}, {0x00, 0x00, 0x00, 0x00, 0x0a, 0x00}
    };

    /**
     * Static stage selector read by updateState and returnToMenu; at -1 no stage case matches, so
     * only the key and flag handling at the end of updateState runs.
     */
    public static int activeIndex = -1;
    /**
     * Subtracted from every particle's x when painting.
     */
    public int baseX = Screen.toScreenX(0);
    /**
     * Subtracted from the player's y in updatePositions and from each particle's y when painting.
     */
    public int bodyHeight = 0;
    public int jumpHeight = Screen.toScreenX(5);
    /**
     * Index 0 is the player and index 1 is the opponent; updatePositions treats these as 16.16
     * values.
     */
    public int posX[] = new int[2];
    public int posY[] = new int[2];
    /**
     * Four 16.16 slots, each capped at 100.0 by updateState; only index activePlayer (when it is
     * 0) and index 2 + activeSide are written there.
     */
    public int energy[] = new int[4];
    public int activePlayer = 0;
    public int activeSide = 0;
    public int ballVelocity[] = new int[2];
    /**
     * Starts at 1.0 and counts down by the frame delta in stage 1; each time it reaches zero,
     * energy gains one tick.
     */
    public int scale = 65536;
    public int animFrame2 = 0;
    public int drag = 0;
    public int direction = 1;
    /**
     * Parsed to 16.16 and multiplied by the frame delta to get the per-frame vertical step in
     * updatePositions.
     */
    public int accelerationFactor = FixedMath.parseFixed("90");
    public int decelerationFactor = FixedMath.parseFixed("122");
    public int facing = 1;
    public int comboCount = 0;
    public boolean dragging = false;
    public int attackPhase = 0;
    public int playerAnim = 0;
    public int currentAnim = 0;
    public boolean actionChanged = false;
    /**
     * Accumulates lastFrameTime in stage 0; each time it passes 500 it resets and hintLimit drops
     * by one.
     */
    public int bounceIndex = 0;
    /**
     * Counts down from 3 and triggers the switch to stage 1 only when it goes below zero, so stage
     * 0 needs four intervals of just over 500 each.
     */
    public int hintLimit = 3;
    public boolean animDone = false;
    public boolean flashing = false;
    public boolean inIntro = true;
    public boolean inMenu = false;
    public boolean aiming = false;
    /**
     * Swings between 1.0 and 10.0 by defenseSpeed per frame while animDone is set; defenseSpeed
     * flips sign at each bound.
     */
    public int chargeAmount = 0;
    public int defenseSpeed = FixedMath.parseFixed("0.6");
    public int aiState = 0;
    public static int gameMode = MathUtil.DEFAULT_MODE;
    public static String nameA = "";
    public static String nameB = "";
    public static int difficultyLevel = 1;
    public int auxCounter;
    public int assistCount = 0;
    public int barState = 0;
    public int introTimer = 300;
    /**
     * Step of the three-press confirm sequence handled while inMenu is set: 0, then 1, then 2 when
     * aiming.
     */
    public int comboTimer = 0;
    public static boolean exitRequested;
    public int blockedCount = 0;
    public boolean frontEndActive = false;
    /**
     * Eight points set by setRingPositions around a center.
     */
    public int[] ringX = new int[8];
    public int[] ringY = new int[8];
    public int dodgeMode;
    public int landingX;
    public int flashTimer;
    public boolean isLanding;
    /**
     * Parallel particle pool, by how the code uses it: X and Y are 16.16 positions, Z and Alpha
     * are x and y velocities, Scale is the type, Angle is remaining life starting at 10.0, and
     * Speed is the in-use flag (1 live, 0 free).
     */
    public int ballTrailX[];
    public int ballTrailY[];
    public int ballTrailZ[];
    public int ballTrailAlpha[];
    public int ballTrailScale[];
    public int ballTrailAngle[];
    public int ballTrailSpeed[];
    /**
     * Colour source for particles; paintParticles indexes it at random, so it must be non-null and
     * non-empty before painting.
     */
    public int palette[];
    /**
     * Countdown consumed by spawnTimedRings; it is left at 60 after each spawn.
     */
    public int pendingPoints;
    /**
     * Zero when idle; once set to 1 it counts up in updateStun.
     */
    private int endTimer;
    /**
     * Exclusive upper bound on key values that handleKey accepts outside keys 9 to 11.
     */
    private int animationSpeed;


    /**
     * Moves the player and opponent down by fp_deltatime times accelerationFactor, a 16.16 product
     * shifted back by 16. Example: a delta of 2184 (about 1/30) times 90.0 gives 196560, about 3.0
     * pixels.
     */
    private void updatePositions() {
        // Converts to whole pixels by truncating toward zero, so -1.5 gives -1 rather than the -2
        // a plain arithmetic shift would give.
        int playerY = posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16;
        playerY -= bodyHeight;
        int opponentY = posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16;
        // The empty statement is the skip case: no move once the player is below 153 or in a hurt
        // or fall pose.
        if (playerY > 153 || isHurtPose(playerAnim) || isFallPose(playerAnim))
            ;
        else
            posY[0]
                    += ((GameApp.fp_deltatime ^ accelerationFactor) & 0x08000000) != 0 ? -(int) ((long) -GameApp.fp_deltatime * (long) accelerationFactor >> 16)
                    : (int) ((long) GameApp.fp_deltatime * (long) accelerationFactor >> 16);
        // The opponent has its own stop conditions: dodgeMode 4 or a fall pose in currentAnim, and
        // its y is not offset by bodyHeight.
        if (opponentY > 153 || dodgeMode == 4 || isFallPose(currentAnim))
            ;
        else
            posY[1]
                    += ((GameApp.fp_deltatime ^ accelerationFactor) & 0x08000000) != 0 ? -(int) ((long) -GameApp.fp_deltatime * (long) accelerationFactor >> 16)
                    : (int) ((long) GameApp.fp_deltatime * (long) accelerationFactor >> 16);
    }

    /**
     * Per-frame driver: runs the work for the current stage, then handles exit, menu confirmation,
     * attack countdown, flash timing and intro keys in that order.
     */
    private void updateState() {
        switch (activeIndex) {
            case 0:
                // While inIntro, bounceIndex is frozen, so stage 0 cannot end until the intro is
                // over.
                if (!inIntro)
                    bounceIndex += GameApp.lastFrameTime;
                if (bounceIndex > 500) {
                    bounceIndex = 0;
                    --hintLimit;
                    if (hintLimit < 0) {
                        spawnTimedRings(Screen.screenWidth >> 1, Screen.screenHeight >> 1,
                                16777215, 1);
                        hintLimit = 3;
                        activeIndex = 1;
                    }
                }
                break;
            case 1:
                // Energy ticks once per accumulated 1.0 of delta time; the reset to exactly 1.0
                // drops any overshoot below zero.
                scale -= GameApp.fp_deltatime;
                if (scale <= 0) {
                    scale = 65536;
                    if (activePlayer == 0) {
                        // The pose tests are independent, so a pose that is both special and
                        // moving gains 6.0 in one tick.
                        if (isSpecialPose(playerAnim)
                                || isIdlePose(playerAnim))
                            energy[activePlayer] += (4 << 16);
                        if (isMovingPose(playerAnim)
                                || isWalking(playerAnim))
                            energy[activePlayer] += (2 << 16);
                        // Only the whole part is compared, so 98.0 plus 4.0 gives 102, which is
                        // clamped to 100.0; 100.5 would pass unclamped.
                        if ((energy[activePlayer] < 0 ? -(-energy[activePlayer] >> 16) : energy[activePlayer] >> 16) > 100)
                            energy[activePlayer] = (100 << 16);
                    }
                    // This block runs only when activeSide is 0, so the slot written here is
                    // always index 2.
                    if (activeSide == 0) {
                        if (isSpecialPose(currentAnim)
                                || isIdlePose(currentAnim))
                            energy[2 + activeSide] += (4 << 16);
                        if (isMovingPose(currentAnim)
                                || isWalking(currentAnim))
                            energy[2 + activeSide] += (2 << 16);
                        if ((energy[2 + activeSide] < 0 ? -(-energy[2 + activeSide] >> 16)
                                : energy[2 + activeSide] >> 16) > 100)
                            energy[2 + activeSide] = (100 << 16);
                    }
                }
                if (animDone) {
                    chargeAmount += defenseSpeed;
                    // Example rising: 10.4 has whole part 10 and passes, the next 11.0 has 11 and
                    // is clamped to 10.0 with the speed reversed; falling, 0.8 has whole part 0
                    // and is clamped to 1.0.
                    if ((chargeAmount < 0 ? -(-chargeAmount >> 16) : chargeAmount >> 16) > 10) {
                        chargeAmount = (10 << 16);
                        defenseSpeed = -defenseSpeed;
                    }
                    if ((chargeAmount < 0 ? -(-chargeAmount >> 16) : chargeAmount >> 16) < 1) {
                        chargeAmount = (1 << 16);
                        defenseSpeed = -defenseSpeed;
                    }
                }
                // Gameplay runs only when no intro, menu, block or attack phase is active, or for
                // one frame when isLanding is set; it is cleared first so it cannot repeat.
                if ((!inIntro && !inMenu && blockedCount == 0 && attackPhase == 0)
                        || isLanding) {
                    isLanding = false;
                    runStateMachine();
                    // attackPhase is read again after runStateMachine, so if that call starts an
                    // attack phase, input and AI are skipped this frame.
                    if (attackPhase == 0)
                        handleInput2();
                    if (attackPhase == 0)
                        updateAi();
                    // Positions are stepped before mirroring and movement, so those helpers see
                    // this frame's vertical step.
                    updatePositions();
                    mirrorStates();
                    updateMovement();
                    updateOpponent();
                }
                // These helpers run on every stage-1 frame, even when the gameplay block above was
                // skipped.
                updateRound();
                tickCounters();
                updateParticles();
                updateStun();
                break;
            case 2:
            case 3:
            case 5:
            case 6:
                // Non-play stages only advance the state machine; particles, stun and round logic
                // stay frozen.
                runStateMachine();
                break;
            default:
                break;
        }
        // exitRequested is static and nothing here clears it, so resumeIfReady is reached at most
        // once while it stays set.
        if (isKeyPressed(65536)) {
            if (!exitRequested && isIdle()) {
                exitRequested = true;
                resumeIfReady();
            }
        }
        if (inMenu && (isKeyPressed(16) || isKeyPressed(32768))) {
            // Confirm sequence: the first press arms it, the second either advances (when aiming)
            // or leaves through returnToMenu, the third opens the customizer and resets both
            // flags.
            if (!frontEndActive) {
                if (comboTimer == 0)
                    comboTimer = 1;
                else if (comboTimer == 1) {
                    if (aiming)
                        comboTimer = 2;
                    else
                        returnToMenu();
                } else if (comboTimer == 2) {
                    comboTimer = 0;
                    aiming = false;
                    GameApp.openMenuScreen(GameApp.customizerScreen);
                }
            }
        }
        // Counts down one per frame, so an attack phase of n blocks gameplay for n frames.
        if (attackPhase > 0)
            --attackPhase;
        if (flashing) {
            // Starting from 0, flashTimer counts up to 41 and the next frame clears it, so a flash
            // lasts 42 frames.
            if (flashTimer > 40) {
                flashing = false;
                flashTimer = 0;
            } else {
                ++flashTimer;
            }
        }
        // During the intro countdown a confirm key zeroes introTimer, and the exit key leaves to
        // the map screen.
        if (inIntro && introTimer > 0) {
            if (isKeyPressed(16) || isKeyPressed(32768))
                introTimer = 0;
            if (isKeyPressed(65536))
                GameApp.openMenuScreen(GameApp.mapScreen);
        }
        if (inIntro && introTimer > 0 && (isKeyPressed(16) || isKeyPressed(32768)))
            if (aiming)
                aiming = false;
        // With barState 1, a confirm press sets landingX to 2 and ends the intro; a landingX
        // already at 2 or more ends it too, and flashing starts the 42-frame flash above.
        if (inIntro && barState == 1) {
            if (isKeyPressed(16) || isKeyPressed(32768)) {
                landingX = 2;
                inIntro = false;
                flashing = true;
            }
            if (landingX >= 2) {
                inIntro = false;
                flashing = true;
            }
        }
    }

    /**
     * Stops both sound channels, 0 and 1.
     */
    public static void stopSounds() {
        SoundPlayer.stopAll(0);
        SoundPlayer.stopAll(1);
    }

    /**
     * Clears menu, stage-0 and confirm state and sets the app to loading before choosing a
     * destination. Stage 3 and the default mode also mark no game in progress; stage 5 keeps it;
     * any other case opens the customizer.
     */
    private void returnToMenu() {
        inMenu = false;
        bounceIndex = 0;
        blockedCount = 0;
        comboTimer = 0;
        Application.setAppLoading();
        if (activeIndex == 3) {
            GameApp.openMenu();
            GameApp.bGameInProgress = false;
            return;
        } else if (activeIndex == 5) {
            GameApp.openMenu();
            return;
        }
        if (gameMode == MathUtil.DEFAULT_MODE) {
            GameApp.openMenu();
            GameApp.bGameInProgress = false;
            return;
        }
        GameApp.openMenuScreen(GameApp.customizerScreen);
    }

    /**
     * Drops the pool; any spawn, update or paint after this and before allocateParticles throws
     * NullPointerException.
     */
    private void clearParticles() {
        ballTrailX = null;
        ballTrailY = null;
        ballTrailZ = null;
        ballTrailAlpha = null;
        ballTrailScale = null;
        ballTrailAngle = null;
        ballTrailSpeed = null;
    }

    /**
     * Creates a fresh 32-slot pool with every slot free, because new int arrays start at zero.
     */
    private void allocateParticles() {
        ballTrailX = new int[32];
        ballTrailY = new int[32];
        ballTrailZ = new int[32];
        ballTrailAlpha = new int[32];
        ballTrailScale = new int[32];
        ballTrailAngle = new int[32];
        ballTrailSpeed = new int[32];
    }

    /**
     * Takes the first slot whose in-use flag is 0; when all 32 are live, the particle is dropped
     * without notice. Pixel coordinates are stored as 16.16 with the sign handled symmetrically.
     */
    private void spawnParticle(int type, int x, int y) {
        for (int slot = 0; slot < ballTrailSpeed.length; slot++) {
            if (ballTrailSpeed[slot] == 0) {
                ballTrailSpeed[slot] = 1;
                ballTrailScale[slot] = type;
                ballTrailX[slot] = x < 0 ? -(-x << 16) : x << 16;
                ballTrailY[slot] = y < 0 ? -(-y << 16) : y << 16;
                switch (ballTrailScale[slot]) {
                    case 0:
                        // Type 0 gets 10.0 of life and a speed of 6 plus a random 1 to 16; its x
                        // velocity is speed times sampleCurve(angle) and its y velocity samples
                        // the curve 64 units further along.
                        int angle = MathUtil.random(0, 255);
                        ballTrailAngle[slot] = (10 << 16);
                        int speed = 6 + MathUtil.random(1, 16);
                        ballTrailZ[slot] = (((speed < 0 ? -(-speed << 16) : speed << 16)
                                ^ FixedMath.sampleCurve(angle < 0 ? -(-angle << 16)
                                : angle << 16)) & 0x08000000) != 0 ? -(int) ((long) -(speed < 0 ? -(-speed << 16) : speed << 16)
                                * (long) FixedMath.sampleCurve(angle < 0 ? -(-angle << 16) : angle << 16) >> 16)
                                : (int) ((long) (speed < 0 ? -(-speed << 16) : speed << 16)
                                * (long) FixedMath.sampleCurve(angle < 0 ? -(-angle << 16) : angle << 16) >> 16);
                        ballTrailAlpha[slot] = (((speed < 0 ? -(-speed << 16) : speed << 16)
                                ^ FixedMath.sampleCurve((angle < 0 ? -(-angle << 16) : angle << 16)
                                + (64 << 16))) & 0x08000000) != 0 ? -(int) ((long) -(speed < 0 ? -(-speed << 16) : speed << 16)
                                * (long) FixedMath.sampleCurve((angle < 0 ? -(-angle << 16) : angle << 16)
                                + (64 << 16)) >> 16)
                                : (int) ((long) (speed < 0 ? -(-speed << 16) : speed << 16)
                                * (long) FixedMath.sampleCurve((angle < 0 ? -(-angle << 16) : angle << 16)
                                + (64 << 16)) >> 16);
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Each live type-0 particle moves by its velocity, then its velocity is scaled by 0.7 and its
     * life by 0.8. Life goes 10, 8, 6.4 and so on until the whole part is 0, about 11 updates,
     * when the slot is freed.
     */
    private void updateParticles() {
        for (int particle = 0; particle < ballTrailSpeed.length; particle++) {
            if (ballTrailSpeed[particle] == 1) {
                switch (ballTrailScale[particle]) {
                    case 0:
                        ballTrailX[particle] += ballTrailZ[particle];
                        ballTrailY[particle] += ballTrailAlpha[particle];
                        ballTrailZ[particle] = ((ballTrailZ[particle]
                                ^ FixedMath.parseFixed("0.7")) & 0x08000000) != 0
                                ? -(int) ((long) -ballTrailZ[particle] * (long) FixedMath.parseFixed("0.7") >> 16)
                                : (int) ((long) ballTrailZ[particle] * (long) FixedMath.parseFixed("0.7") >> 16);
                        ballTrailAlpha[particle] = ((ballTrailAlpha[particle]
                                ^ FixedMath.parseFixed("0.7")) & 0x08000000) != 0
                                ? -(int) ((long) -ballTrailAlpha[particle] * (long) FixedMath.parseFixed("0.7")
                                >> 16)
                                : (int) ((long) ballTrailAlpha[particle] * (long) FixedMath.parseFixed("0.7")
                                >> 16);
                        ballTrailAngle[particle] = ((ballTrailAngle[particle]
                                ^ FixedMath.parseFixed("0.8")) & 0x08000000) != 0
                                ? -(int) ((long) -ballTrailAngle[particle] * (long) FixedMath.parseFixed("0.8")
                                >> 16)
                                : (int) ((long) ballTrailAngle[particle] * (long) FixedMath.parseFixed("0.8")
                                >> 16);
                        if ((ballTrailAngle[particle] < 0 ? -(-ballTrailAngle[particle] >> 16)
                                : ballTrailAngle[particle] >> 16) <= 0)
                            ballTrailSpeed[particle] = 0;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws each live particle as a colour square over a black square two pixels larger, both
     * offset by baseX and bodyHeight. Before drawing, it resets the clip to twice the screen size
     * whenever Sprite.clipDirty is set.
     */
    private void paintParticles(Graphics graphics) {
        int particleColor = 0;
        MathUtil.random(20, 255);
        MathUtil.random(20, 255);
        MathUtil.random(20, 255);
        for (int particle = 0; particle < ballTrailX.length; particle++) {
            if (Sprite.clipDirty) {
                graphics.setClip(0, 0, Screen.screenWidth * 2, Screen.screenHeight * 2);
                Sprite.clipDirty = false;
            }
            if (ballTrailSpeed[particle] == 1) {
                switch (ballTrailScale[particle]) {
                    case 0:
                        // Shifting the numerator by 16 keeps the quotient in 16.16, so life 10.0
                        // gives 1.0 and 5.0 gives 0.5 as the blend ratio.
                        int alpha = (int) (((long) ballTrailAngle[particle] << 16) / (10 << 16));
                        particleColor = ColorRamp.blend(alpha, 16777215, palette[MathUtil.random(0,
                                palette.length - 1)]);
                        // Size is the whole part of life capped at 4; life 3.28 draws a 3-pixel
                        // square inside a 5-pixel outline.
                        int size = ballTrailAngle[particle] < 0 ? -(-ballTrailAngle[particle] >> 16)
                                : ballTrailAngle[particle] >> 16;
                        if (size > 4)
                            size = 4;
                        graphics.setColor(0);
                        graphics.fillRect(
                                (ballTrailX[particle] < 0 ? -(-ballTrailX[particle] >> 16)
                                : ballTrailX[particle] >> 16)
                                        - (size >> 1) - baseX - 1,
                                (ballTrailY[particle] < 0 ? -(-ballTrailY[particle] >> 16)
                                : ballTrailY[particle] >> 16)
                                        - (size >> 1) - bodyHeight - 1,
                                size + 2, size + 2);
                        graphics.setColor(particleColor);
                        graphics.fillRect(
                                (ballTrailX[particle] < 0 ? -(-ballTrailX[particle] >> 16)
                                : ballTrailX[particle] >> 16)
                                        - (size >> 1) - baseX,
                                (ballTrailY[particle] < 0 ? -(-ballTrailY[particle] >> 16)
                                : ballTrailY[particle] >> 16)
                                        - (size >> 1) - bodyHeight,
                                size, size);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Spins pendingPoints down to zero inside the same call, then spawns a ring and sets it back
     * to 60, so all count rings appear in this one call. A count of zero or less spawns nothing.
     */
    private void spawnTimedRings(int x, int y, int type, int count) {
        for (int remaining = count; remaining > 0;) {
            if (pendingPoints == 0) {
                spawnRing(x, y, type);
                pendingPoints = 60;
                --remaining;
                continue;
            }
            --pendingPoints;
        }
    }

    /**
     * Spawns 16 type-0 particles at one point, half the 32-slot pool, so a third ring finds no
     * free slots until particles die.
     */
    private void spawnRing(int x, int y, int type) {
        for (int index = 0; index < 16; index++)
            spawnParticle(0, x, y);
    }

    /**
     * Keys 9, 10 and 11, or any key from 0 up to but not including animationSpeed, start endTimer
     * at 1; other keys are ignored.
     */
    private void handleKey(int key) {
        if (key != 9 && key != 10
                && key != 11) {
            if (key > -1 && key < animationSpeed) {
                MathUtil.random(0, animationSpeed - 5);
                endTimer = 1;
            }
        } else {
            endTimer = 1;
        }

    }

    private void resetStun() {
        endTimer = 0;
    }

    /**
     * Once started at 1, endTimer climbs to 60 and resets on the next call, so it stays nonzero
     * for 60 calls.
     */
    private void updateStun() {
        if (endTimer > 0) {
            if (endTimer < 60) {
                ++endTimer;
            } else {
                endTimer = 0;
            }
        }
    }

    /**
     * State 6 and state 3 each build their own order of names and strings; any other state uses
     * the default order. The result is fitted to the screen width less toScreenX(8).
     */
    private static String buildStatusText(int state) {
        String str = new StringBuffer().append(nameA).append(" ")
                .append(Strings.get(230)).append(" ").append(nameB).append(" ")
                .append(Strings.get(231)).append("").toString();
        if (state == 6)
            str = new StringBuffer().append("").append(Strings.get(232))
                    .append(" ").append(nameA).append(" ")
                    .append(Strings.get(235)).append(" ").append(nameB)
                    .append(" ").append(Strings.get(233)).append("").toString();
        else if (state == 3)
            str = new StringBuffer().append(nameB).append(" ")
                    .append(Strings.get(230)).append(" ").append(nameA)
                    .append(" ").append(Strings.get(234)).append("").toString();

        str = MathUtil.fitText(str, Screen.screenWidth
                - Screen.toScreenX(8));
        return str;
    }

    /**
     * In the default mode the level number is left out, leaving only the two strings.
     */
    private static String buildLevelText() {
        int display = GameApp.iCurrentLevel;
        String str = new StringBuffer().append("").append(Strings.get(228))
                .append(" ").append(display).append(" ")
                .append(Strings.get(229)).append("").toString();

        if (gameMode == MathUtil.DEFAULT_MODE)
            str = new StringBuffer().append("").append(Strings.get(228))
                    .append("").append(" ").append(Strings.get(229)).append("")
                    .toString();
        return str;
    }

    /**
     * Lays out eight points clockwise from the top: top, upper right, right, lower right, bottom,
     * lower left, left, upper left, reaching 24 units sideways and 16 up or down before screen
     * scaling.
     */
    private void setRingPositions(int centerX, int centerY) {
        int x = centerX;
        int y = centerY;
        ringX[0] = x;
        ringY[0] = y - Screen.toScreenY(16);
        ringX[1] = x + Screen.toScreenX(16);
        ringY[1] = y - Screen.toScreenY(8);
        ringX[2] = x + Screen.toScreenX(24);
        ringY[2] = y;
        ringX[3] = x + Screen.toScreenX(16);
        ringY[3] = y + Screen.toScreenY(8);
        ringX[4] = x;
        ringY[4] = y + Screen.toScreenY(16);
        ringX[5] = x - Screen.toScreenX(16);
        ringY[5] = y + Screen.toScreenY(8);
        ringX[6] = x - Screen.toScreenX(24);
        ringY[6] = y;
        ringX[7] = x - Screen.toScreenX(16);
        ringY[7] = y - Screen.toScreenY(8);
    }

    /**
     * Picks one of three indexes for the quadrant of the second point relative to the first. The
     * roll bands overlap at their edges, so 25 takes the first band, 50 the second, and 51 to 75
     * the third.
     */
    private static int chooseDirectionIndex(int x1, int y1, int x2, int y2) {
        int roll = MathUtil.random(0, 75);
        if (x1 <= x2) {
            if (y1 <= y2) {
                if (roll >= 0 && roll <= 25)
                    roll = 7;
                else if (roll >= 25 && roll <= 50)
                    roll = 6;
                else
                    roll = 0;
            } else if (roll >= 0 && roll <= 25)
                roll = 5;
            else if (roll >= 25 && roll <= 50)
                roll = 6;
            else
                roll = 4;
        } else if (y1 <= y2) {
            if (roll >= 0 && roll <= 25)
                roll = 1;
            else if (roll >= 25 && roll <= 50)
                roll = 2;
            else
                roll = 0;
        } else if (roll >= 0 && roll <= 25)
            roll = 2;
        else if (roll >= 25 && roll <= 50)
            roll = 4;
        else
            roll = 3;
        return roll;
    }

    /**
     * In AI state 17, faces the opponent along the larger axis gap, with ties going horizontal,
     * and sets the animation only when isWalking(1) is false. In state 15, the key decides the
     * facing; other states change nothing.
     */
    private void updateDirection(int key) {
        if (aiState == 17) {
            if (Math.abs(posX[0] - posX[1]) >= Math
                    .abs(posY[0] - posY[1]))
                if (posX[1] > posX[0]) {
                    facing = 2;
                    if (!isWalking(1))
                        setAnimation(6);
                } else {
                    facing = 3;
                    if (!isWalking(1))
                        setAnimation(4);
                }
            else if (posY[1] > posY[0]) {
                facing = 0;
                if (!isWalking(1))
                    setAnimation(7);
            } else {
                facing = 1;
                if (!isWalking(1))
                    setAnimation(5);
            }
            return;
        } else if (aiState == 15) {
            switch (key) {
                case 0:
                case 1:
                case 6:
                case 7:
                    facing = 3;
                    setAnimation(4);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    facing = 2;
                    setAnimation(6);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Truncates a 16.16 value toward zero, scales the whole part by toScreenY and returns it as
     * 16.16, so 2.75 becomes toScreenY(2) and the fraction is lost.
     */
    private static int roundToFixed(int value) {
        int whole = value < 0 ? -(-value >> 16) : value >> 16;
        return Screen.toScreenY(whole) < 0
                ? -(-Screen.toScreenY(whole) << 16)
                : Screen.toScreenY(whole) << 16;
    }
}
