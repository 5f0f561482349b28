/*
 * Runs one street-basketball match between the player (slot 0 of posX, posY and jumpPower) and a
 * computer opponent (slot 1), with positions, speeds and the clock in 16.16 fixed point. Per
 * frame, handleInput runs either the pause menu (updateChasing) or updateRegular, whose live state
 * calls updateState3 for the ball, updateAi for keys, updateGame for the opponent's plan, then
 * applyDrift, mirrorStates, updateState and updateOpponent. render draws court, players, ball and
 * HUD, then overlay pages picked by shared flags. initMatch loads images and particle arrays
 * before play, and drawFrame2's first call creates the animators.
 */
package unnamed;

import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.game.Ball;
import com.dorbeno.j2me.game.GameApp;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.dorbeno.j2me.lib.sys.Application;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;




/**
 * Implements GameEventListener; onEvent compares each incoming command against the Command fields
 * below.
 */
public final class GameScreen extends Screen implements GameEventListener {
   /**
    * Court images, loaded once by loadImages and kept across matches because the field is static.
    * drawFrame2 draws entry 0 at the origin, and updateOpponent clamps the opponent's x to four
    * times its width minus the sprite width.
    */
   public static Image[] sprites;
   /**
    * Match length in whole seconds. resetGame copies it into currentAngle as courtWidth << 16, and
    * isOnPace compares the remaining seconds against it. The constructor sets it to 10 for
    * GameApp.bShortMatch after its own resetGame call, so the shorter clock first takes effect at
    * the next resetGame, such as the one in initMatch.
    */
   public static int courtWidth = 200;
   public static int frameCount = 0;
   /**
    * Computed once when the class loads, from the value courtWidth had then (200 - 5 = 195); later
    * changes to courtWidth do not move it. updateGame switches the opponent to aiMode 1 while at
    * least this many seconds remain and the player holds the ball in phase 0.
    */
   public static int courtCenter = GameScreen.courtWidth - 5;
   /**
    * Pause menu. setupScene adds actionButton, frontWheel, challengeLoadItem, item4, bottomList
    * and bottomSensor to it; hood, exitButton and angleResetButton get labels in buildMenuItems
    * but setupScene does not add them.
    */
   public MenuGroup ball = new MenuGroup();
   public Command actionButton = new Command(false);
   public Command frontWheel = new Command(true);
   public Command challengeLoadItem = new Command(true);
   public Command angleResetButton = new Command(true);
   public Command exitButton = new Command(true);
   public Command hood = new Command(true);
   public Command bottomSensor = new Command(true);
   public Command item4 = new Command(true);
   public Command bottomList = new Command(true);
   public ResourceBank gameSpriteSheet;
   public ResourceBank backgroundSprite;
   public GlyphSheet aimSprite;
   public GlyphSheet basketballShadowSprite;
   public GlyphSheet aimSource;
   public GlyphSheet accuracyArrowSprite;
   public GlyphSheet energyBarsFrameSprite;
   public GlyphSheet clockSprite;
   public GlyphSheet levelLayer;
   public int[][] laneData = {
         { 0, 0, 0, 0, 11, 0 },
         { 0, 0, 0, 0, 10, 0 },
         { 0, 0, 0, 0, 10, 0 },
         { 0, 0, 0, 0, 10, 0 }
   };
   /**
    * Match state read through static accessors. 0 runs the start countdown and 1 is live play;
    * updateRoundTimer sets 3 for a loss, 2 for a win, 5 for beating the last challenge opponent
    * and 6 for a draw. updateRegular keeps moving the ball in states 2, 3, 5 and 6 while the
    * result pages show.
    */
   public static int activeIndex = -1;
   /**
    * Scroll offsets in whole pixels. They are subtracted from world coordinates before drawing and
    * in the court-line tests; drawHud clamps offsetX to maxScrollX once cooldown reaches 0.
    */
   public int offsetX = 0;
   public int offsetY = 0;
   public int hudOffset = 0;
   public int maxScrollX = Screen2.screenWidth - 0;
   public int minAimRange = Screen2.toScreenX(5);
   public int centerRadius = Screen2.toScreenX(64);
   /**
    * World positions of the player (index 0) and the opponent (index 1) in 16.16 fixed point.
    * drawShadow and both animators are drawn at the converted whole-pixel point.
    */
   public int[] posX = new int[2];
   public int[] posY = new int[2];
   /**
    * Stamina in 16.16, full at 100 << 16. Slot activeIndex2 (0) belongs to the player and slot 2 +
    * roundIndex (2) to the opponent. Special moves need more than 20 (0x140000); they cost the
    * player 15 and the opponent 25. updateRegular refills 4 per second while standing and 2 while
    * walking.
    */
   public int[] energy = new int[4];
   /**
    * Both stay 0 after resetGame. They pick the stamina slots drawn by the bars and the number in
    * the label drawn above the player.
    */
   public int activeIndex2 = 0;
   public int roundIndex = 0;
   /**
    * Power bars in 16.16, from 0 to 100 << 16. A new special move adds 15 to its user's bar,
    * capped at 100; reaching the cap sets canAutoFire and makes the player's bar blink in
    * drawPowerBars. A full bar lets a double-tap store an extra move in updateAi, and resetRound
    * takes 75 from the scorer's bar when isOver is set.
    */
   public int[] jumpPower = new int[2];
   /**
    * Match score, player then opponent. endRound adds 1, 2 or 3 for point codes 0, 1 and 2, each
    * opponent recovery in aiMode 13 adds 1, and the save methods store both entries.
    */
   public int[] lapScores = new int[2];
   // 16.16 fixed point
   public int currentAngle = GameScreen.courtWidth < 0 ? -(-GameScreen.courtWidth << 16) : GameScreen.courtWidth << 16;
   /**
    * Countdown to the next once-per-second stamina refill in updateRegular; it is reset to 65536
    * (1.0) whenever it reaches 0.
    */
   public int fixedOne = 65536;
   /**
    * Which player holds or last touched the ball: 0 the player, 1 the opponent, and -1 after
    * updateGame marks a loose ball in phases 3 and 5. Many animation choices and the scoring code
    * branch on it.
    */
   public int actionIndex = 0;
   /**
    * Ball position in 16.16; drawTanks draws the ball sprite at this point.
    */
   public int targetX = 0;
   public int targetY = 0;
   /**
    * Point on the ground under the ball, in 16.16. drawTanks draws basketballShadowSprite at
    * targetX and this y, and the flight phases end when the ball falls to it.
    */
   public int ballStartX = 0;
   public int ballStartY = 0;
   /**
    * Ball velocity in 16.16: dragX is horizontal and delayTicks vertical, with negative values
    * moving up the screen. The falling phases add gravity2 (or a multiple of it) to delayTicks,
    * and bounces scale and negate both.
    */
   public int dragX = 0;
   public int delayTicks = 0;
   /**
    * Velocity of the ground point during a normal shot (phase 1). updateCarPhysics sets it so that
    * the ground point reaches y 75 in deltaY steps.
    */
   public int dirX = 0;
   public int dirY = 0;
   /**
    * Gravity added to delayTicks per update: once in phases 1, 4 and 5, and four times over in
    * phase 2.
    */
   public int gravity2 = FixedMath.parse("0.3");
   /**
    * Ball state machine run by updateState3: 0 held by actionIndex, 1 normal shot in flight, 2
    * falling from the hoop after a score, 3 resting loose, 4 deflected, 5 bouncing or rolling, 6
    * replaying the lob path built by updateState2. initPositions starts it at 3, and pickActiveCar
    * returns it to 0.
    */
   public int phase = 0;
   public int[] laneOffsets = new int[2];
   public int[] laneWidths = new int[2];
   /**
    * Player facing from the last direction key: 0 after key 1 (up), 1 after key 8 (down), 2 after
    * key 2 (left), 3 after key 4 (right). The idle, crouch and shot animations are chosen from it,
    * and startTurn sets it from a stored move.
    */
   public int aimIndex = 1;
   /**
    * updateAi reads input only while this is 0. startTurn sets it to 1, and resetRound returns it
    * to 0.
    */
   public int attackStep = 0;
   /**
    * Opponent movement speed in 16.16 pixels per second, multiplied by GameApp.fp_deltatime on
    * each step. updateGame re-parses it from lookupKeys on each update and adds 20 (1310720) while
    * the opponent does not hold the ball.
    */
   public int durationIdle = FixedMath.parse("60");
   /**
    * Player movement speed. updateAi sets it from animNames for the player's character, plus 20
    * (0x140000) while the player does not hold the ball; applyDrift uses it too.
    */
   public int baseX = FixedMath.parse("60");
   /**
    * Player speed during the vertical special moves 8 and 9 in updateState.
    */
   public int durationSwing = FixedMath.parse("60");
   /**
    * Player speed during the horizontal special moves 10 and 11 in updateState.
    */
   public int durationAlert = FixedMath.parse("92");
   /**
    * Vertical rate of both hops: the player's (grabFlag) and the opponent's (swingPhase).
    */
   public int countdown = FixedMath.parse("15");
   public int dashSpeed = FixedMath.parse("25");
   /**
    * Opponent facing: 0 up, 1 down, 2 left, 3 right, as moveToward sets it. setAnimation
    * overwrites it from walking and idle animation ids, and updateTurn reverses it outside the
    * centre area.
    */
   public int direction = 1;
   /**
    * Double-tap windows for the player's keys 2, 4, 8 and 1 and for key 16 in the end animation. A
    * first press sets the timer to 12; a second press while it is still above 0 fires the move and
    * clears it. tickTimers counts each down by one per update, so the second press must come
    * within 12 updates.
    */
   public int hitCooldown = 0;
   public int bounceCooldown = 0;
   public int blockTimer = 0;
   public int invulnTimer = 0;
   public int attackCount = 0;
   /**
    * Counts key-16 presses while the player holds the ball. drawHeightMeter draws nothing while it
    * is 0.
    */
   public int counter = 0;
   /**
    * Stored extra moves, at most 2. updateAi raises it on a full-power double-tap in the end
    * animation, and startTurn spends one per call, reading hitOrder[2 - bumpCount].
    */
   public int bumpCount = 0;
   public int comboIndex = 0;
   /**
    * Set by startTurn when the last stored move is spent. The next resetRound then takes 75
    * (4915200) from the scorer's power bar and clears it.
    */
   public boolean isOver = false;
   /**
    * Freeze in frames. initPositions and some player scores set it to 30. While it is above 0,
    * updateRegular skips the simulation and resetRound returns without doing anything. drawHud and
    * updateRegular both decrement it, so it falls by two per frame while both run.
    */
   public int cooldown = 0;
   /**
    * dead and pendingReset decide a shot: pendingReset makes it score when the ball reaches the
    * hoop line, and dead makes it miss. updateState3 starts by letting pendingReset win if both
    * are set.
    */
   public boolean dead = false;
   public int shotTimer = 0;
   /**
    * Animation id of the player, set through playAction and normalised by mirrorStates;
    * currentAnim is the opponent's, set through setAnimation. The isXxxState helpers near the end
    * group the ids.
    */
   public int currentAction = 0;
   public int currentAnim = 0;
   /**
    * Bit 0 of the last animator.advance result. The player's state code treats it as the cue that
    * the current animation has run through. aiReady holds the same bit for aiAnimator and is
    * cleared by each setAnimation.
    */
   public boolean actionLocked = false;
   public boolean aiReady = false;
   public int[] shiftTable = { 0, -2, 1, 2, -2, 3, -1 };
   public int stepIndex = 0;
   public int elapsedMs = 0;
   /**
    * Pre-match countdown, shown as 3, 2, 1 and then string 225. updateRegular lowers it every 500
    * ms once isIntro is false and restarts it at 3 when play begins.
    */
   public int countdown2 = 3;
   /**
    * Set while a shot is being lined up (chooseDirection) or during animation 29. While it is set,
    * drawPowerBars shows the height meter, and updateState halves the player's animation step
    * unless flashing is set.
    */
   public boolean dashing = false;
   /**
    * Set when the intro is dismissed. drawTitle slides the two names in while it is set, and
    * updateRegular clears it after about 40 updates.
    */
   public boolean flashActive = false;
   /**
    * isIntro shows the intro overlay and holds back the countdown; finished shows the result pages
    * from drawRanking; blingAwarded keeps isOnPace false after unlockRewards.
    */
   public boolean isIntro = true;
   public boolean finished = false;
   public boolean blingAwarded = false;
   /**
    * Set by the bottomSensor command. render then draws the confirmation page from drawResults,
    * and a confirm key in updateChasing leaves the match for the main menu.
    */
   public boolean isHalftime = false;
   public static boolean muted = false;
   /**
    * Static confirmation flags that render turns into pages. isDebug comes from challengeLoadItem
    * (confirm runs resetGame), challengeSaveDirty from item4 (confirm saves), and isMuted,
    * declared further down, from bottomList (confirm loads). The save and load methods clear all
    * three.
    */
   public static boolean isDebug = false;
   public static boolean challengeSaveDirty = false;
   public boolean hudVisible = true;
   /**
    * Swinging value behind the shot meter. While dashing, updateRegular adds gravity (0.6) on each
    * update and flips its sign at either end, keeping the whole part between 1 and 10.
    * drawHeightMeter shows five times the whole part, so releasing near the low end gives the
    * small meter that scores.
    */
   public int guardPush = 0;
   public int gravity = FixedMath.parse("0.6");
   /**
    * Opponent AI mode, dispatched by the switch in updateGame. Mode 14 freezes the opponent, and
    * resetGame starts it at mode 6.
    */
   public int aiMode = 0;
   /**
    * Picks the save slot, the highscore table, several labels and where returnToMenu goes.
    */
   public static int gameMode = FrontEnd.modeQuick;
   public static String firstName = "";
   public static String player2Name = "";
   public static int currentLevel = 1;
   /**
    * Player and opponent animators. loadAnimator creates them on the first drawFrame2 call,
    * releaseAnimators frees them, and the opponent's is copied from the player's.
    */
   public Ball animator;
   public Ball aiAnimator;
   /**
    * Per-character tables indexed by GameApp.playerIndices. attackChances and defenseChances are
    * percentage rolls for the opponent's steal attempts in updateGame modes 6 and 7.
    */
   public static int[] attackChances = { 40, 40, 80, 90, 60, 50, 60, 70 };
   public static int[] defenseChances = { 20, 18, 20, 12, 13, 17, 15, 10 };
   public static int[] teamSpeeds;
   public static int[] aimRange2;
   public static int[] reactionDelays;
   public static String[] animNames;
   public static String[] lookupKeys;
   public static int[] bonusPoints;
   public static int[] courtLengths;
   public static String[] spriteSheetNames;
   /**
    * Size of the shot meter, five times the whole part of guardPush. A value of 8 or less when the
    * shot is launched makes it score.
    */
   public int meterSize;
   /**
    * Blink state for the meter after a release. flashFrame counts 0 to 4 and the ring shows on
    * frames 1 and 2; after flashCount passes 3 the blinking stops.
    */
   public int flashFrame = 0;
   public int flashCount = 0;
   public boolean flashing = false;
   /**
    * Smallest live meter size. At or below it, drawHeightMeter marks the shot as scoring and
    * paints the ring green.
    */
   public int meterThreshold = 5;
   public int extraCounter = 0;
   public String statusText = "";
   public int budgetPoints;
   public boolean hintShown = false;
   /**
    * canAutoFire is set when a power bar fills and cleared by drawPowerBars's blinking when
    * autoSaveTimer is 0. canDash flips whenever the opponent scores and, while it is true, keeps
    * the opponent's aimRange at 5 to 10.
    */
   public boolean canAutoFire = true;
   public boolean canDash = true;
   /**
    * blinkCounter paces the full-power blink and blinkCycles counts the toggles. After 16 toggles
    * the bar stays lit until the power drops.
    */
   public int blinkCounter = 0;
   public int blinkCycles = 0;
   public int timerCountdown = 0;
   /**
    * Current x of firstName and player2Name in drawTitle. firstName starts just past the right
    * edge, player2Name starts its own width plus 2 to the left of the screen, and both slide 32
    * per frame.
    */
   public int hoopX = Screen2.screenWidth + 2;
   public int hoopY = 0 - (FrontEnd.smallFont.measureWidth(GameScreen.player2Name) + 2);
   /**
    * Intro letterbox. drawSlideIn grows bannerHeight by 16 per frame up to bannerMaxHeight and
    * then sets bannerPhase to 1 so the intro text appears; bannerX is the opponent portrait's
    * slide position.
    */
   public int bannerHeight = 0;
   public int bannerMaxHeight = 80;
   public int bannerPhase = 0;
   public int bannerTimer = 0;
   public int bannerX = Screen2.screenWidth;
   /**
    * Intro hold time. resetGame sets it to 0, which lets drawSlideIn start the letterbox at once.
    */
   public int introTimer = 300;
   public String messageText = "";
   public int messageX = 0;
   public int messageY = 0;
   /**
    * Stays 0 until drawFrame2 has created the animators. drawHud draws players and ball only once
    * it is positive, and releaseAnimators sets it back to 0 so the next frame reloads them.
    */
   public static int tickCounter;
   /**
    * Pause menu open. While it is set, handleInput runs updateChasing instead of the game, and
    * both handleInput and render drop it when isOnPace is false.
    */
   public static boolean chasing;
   public int effectIndex = 0;
   public int effectCount = 0;
   public int effectTimer = 0;
   public int effectLength = 16;
   public int[] effectX = new int[effectLength];
   public int[] effectY = new int[effectLength];
   public int[] effectAge = new int[effectLength];
   public int[] effectSize = new int[effectLength];
   public int[] heightProfile = { 0, 12, 24, 30, 32, 32, 32, 32, 32, 30, 28, 28, 22, 16, 12, 2 };
   public boolean effectActive = false;
   public boolean effectPending = false;
   public byte[] stageOrder = { 0, 1, 2 };
   public int swipeDistance = Screen2.toScreenX(50);
   public int swipeStart = 0;
   private int swipeTimer = 0;
   public int swipeDelta = 0;
   public int clockValue = GameScreen.courtWidth;
   public boolean pendingReset = false;
   /**
    * Frames since the clock reached 0. updateRoundTimer counts it and picks the result after it
    * passes 90; while it is above 0 the clock blinks and isOnPace keeps the menu closed.
    */
   public int cooldown2 = 0;
   /**
    * When set, paintMenu shows the front end's versus screen, and drawRanking hides its player
    * page and arrows.
    */
   public boolean frontEndShown = false;
   private int touchX = 0;
   private int touchY = 0;
   private int touchStartX = 0;
   private int touchStartY = 0;
   private int touchTime = 0;
   public int dragState = 0;
   public boolean dragging = false;
   /**
    * Frames the idle opponent waits in aiMode 1 before acting. The initializer reads
    * reactionDelays and GameApp.playerIndices, so both must be filled before a GameScreen is
    * created.
    */
   public int aiCooldown = GameScreen.reactionDelays[GameApp.playerIndices[1]];
   /**
    * Distance in whole pixels within which the opponent counts as having reached its goal point in
    * modes 2 and 9. randomizeAimRange and mode 9 reroll it.
    */
   public int aimRange = 15;
   /**
    * Eight points around the player, filled by setRingPoints; modes 15 and 17 walk the opponent
    * from point to point.
    */
   public int[] ringX = new int[8];
   public int[] ringY = new int[8];
   /**
    * Ring-walk state. candidateIndex is the point being walked to (-1 for none) and prevCandidate
    * the last one reached; candidateWait counts updates spent at a reached point against
    * candidateWaitMax, which startGrab rerolls between 3 and 12.
    */
   public int prevCandidate;
   public int candidateCount;
   public int candidateScore;
   public int candidateIndex;
   public int candidateWait;
   public int candidateWaitMax;
   /**
    * Updates spent in aiMode 12; after 30 the opponent gives up and returns to mode 1.
    */
   public int holdTicks;
   /**
    * Recoveries left. updateOpponent sets 3 or 2 when the power bar allows, and each startRecover
    * spends one; in mode 13 a positive value turns the end of the animation into another point.
    */
   public int aiPlan;
   public boolean aiIdle;
   /**
    * Player hop in the dead state. grabX is the take-off y in whole pixels and grabMinX the top,
    * one shadow-sprite height plus 3 above it; grabFlag is 1 while rising, 2 while falling and 0
    * when idle.
    */
   public int grabX;
   public int grabMinX;
   public int grabFlag;
   /**
    * Opponent hop in aiMode 12. hitY is the take-off y, swingTopY the top, and rightTargetY the
    * screen y where its shadow stays.
    */
   public int hitY;
   public int swingTopY;
   public int rightTargetY;
   public int hoopTransitionY;
   public int hoopTransitionX;
   public int hoopTransitionAnimate;
   /**
    * Player's screen x from the last drawTanks call. chooseDirection uses it to pick the shot
    * side, so that choice follows the last drawn frame.
    */
   public int leftScreenX;
   /**
    * Flipped on each key-16 press near the opponent while defending. A steal is attempted only on
    * presses made while it is true.
    */
   public boolean inStance;
   /**
    * Finished loops of a climb animation. The player returns to idle on the seventh finish.
    */
   public int idleCount;
   /**
    * Lets a finished crouch animation replay once before the player goes idle.
    */
   public int attackCooldown;
   public int waitCounter;
   /**
    * Sidestep in whole pixels per animation frame, applied while a special move passes the other
    * player. It is indexed by frameIndex, so those animations need at most 10 frames.
    */
   public int[] jumpOffsets;
   public int swingCounter;
   public int lastShotZ;
   public int leftTargetX;
   /**
    * 4 while the opponent's hop in aiMode 12 runs, otherwise 0. updateCarPhysics and applyDrift
    * test it.
    */
   public int gearStage;
   public int spinTicks;
   public boolean showParticles;
   /**
    * Particle pool of 32 parallel slots in 16.16: position, velocity, type, scale and a live flag
    * (1 live, 0 free). allocateArrays and releaseArrays replace all seven together.
    */
   public int[] particleX;
   public int[] particleY;
   public int[] particleVX;
   public int[] particleVY;
   public int[] particleType;
   public int[] particleScale;
   public int[] particleActive;
   /**
    * Palette for particle tints; renderParticles picks an entry at random for each particle on
    * each frame.
    */
   public int[] ballColors;
   public int spawnTimer;
   private int particleCursor;

   static {
      int[] unusedSkills = { 50, 20, 50, 45, 40, 30, 20, 75 };
      int[] unusedDefaults = { 50, 50, 50, 50, 50, 50, 50, 50 };
      // Tables indexed by character, eight entries each. teamSpeeds is the percent chance that the
      // opponent starts animation 29 once it reaches its aim point in aiMode 2.
      teamSpeeds = new int[] { 75, 80, 45, 25, 40, 45, 65, 30 };
      // aimRange2 is the chance, against a 0-90 roll, that a ball-carrying walk of the opponent
      // becomes special move 8 to 11.
      aimRange2 = new int[] { 50, 30, 35, 50, 55, 15, 20, 35 };
      // reactionDelays gives the aiCooldown frames, lowered by 5 per challenge level in
      // updateGame; for example 54 at level 2 gives 44.
      reactionDelays = new int[] { 50, 52, 54, 50, 50, 50, 55, 50 };
      // animNames holds the player's walk speed as a decimal string for FixedMath.parse.
      animNames = new String[] { "55", "65", "35", "40", "50", "45", "45", "50" };
      // lookupKeys holds the opponent's walk speed as a decimal string.
      lookupKeys = new String[] { "42", "52", "32", "52", "42", "52", "38", "52" };
      // bonusPoints shifts the player's home spot (110 plus the value, in screen units) that the
      // end animation 24 walks to.
      bonusPoints = new int[] { 10, 0, 20, 0, 8, -3, 0, 12 };
      // courtLengths is added to 18 for the holder's y when applyAction plays 24, and for the
      // opponent's parked spot in mode 14 and in its end animation.
      courtLengths = new int[] { 90, 95, 97, 95, 97, 93, 92, 93 };
      // Animation sheet loaded by loadAnimator for the player's character.
      spriteSheetNames = new String[] { "fatjoe-animations", "fatjoe-animations", "fatjoe-animations",
            "fatjoe-animations", "fatjoe-animations", "fatjoe-animations", "fatjoe-animations",
            "fatjoe-animations" };
      tickCounter = 0;
      chasing = false;
   }

   /**
    * Gets a status label. Language strings 211-218.
    */
   private static String getStatusLabel(int statusIndex) {
      // Wraps MultiLingual.get in a String. drawLevelIntro passes GameApp.iCurrentLevel, and an
      // index outside 0-7 gives an empty string.
      switch (statusIndex) {
         case 0:
            return "" + MultiLingual.get(211) + "";
         case 1:
            return "" + MultiLingual.get(212) + "";
         case 2:
            return "" + MultiLingual.get(213) + "";
         case 3:
            return "" + MultiLingual.get(214) + "";
         case 4:
            return "" + MultiLingual.get(215) + "";
         case 5:
            return "" + MultiLingual.get(216) + "";
         case 6:
            return "" + MultiLingual.get(217) + "";
         case 7:
            return "" + MultiLingual.get(218) + "";
         default:
            return "";
      }
   }

   /**
    * Gets one of two hint lines for an index 0-7; state 0 picks the first line.
    */
   private static String getHintLabel(int trackIndex, int trackState) {
      // drawSlideIn passes the player's character and lastShotZ. The string ids are not in index
      // order, so this mapping cannot be replaced by simple arithmetic; any other index gives an
      // empty string.
      switch (trackIndex) {
         case 0:
            return (trackState == 0) ? "" + MultiLingual.get(144) + "" : "" + MultiLingual.get(145) + "";
         case 1:
            return (trackState == 0) ? "" + MultiLingual.get(124) + "" : "" + MultiLingual.get(125) + "";
         case 2:
            return (trackState == 0) ? "" + MultiLingual.get(148) + "" : "" + MultiLingual.get(149) + "";
         case 3:
            return (trackState == 0) ? "" + MultiLingual.get(140) + "" : "" + MultiLingual.get(141) + "";
         case 4:
            return (trackState == 0) ? "" + MultiLingual.get(128) + "" : "" + MultiLingual.get(129) + "";
         case 5:
            return (trackState == 0) ? "" + MultiLingual.get(132) + "" : "" + MultiLingual.get(133) + "";
         case 6:
            return (trackState == 0) ? "" + MultiLingual.get(136) + "" : "" + MultiLingual.get(137) + "";
         case 7:
            return (trackState == 0) ? "" + MultiLingual.get(152) + "" : "" + MultiLingual.get(153) + "";
         default:
            return "";
      }
   }

   /**
    * Four lines per character, with ids not in index order. drawRanking passes the player's
    * character and aiChoice, which updateRoundTimer rolls with randomRange(0, 3). Out-of-range
    * values of either argument give an empty string.
    */
   private static String getShotLabel(int shotIndex, int lineIndex) {
      switch (shotIndex) {
         case 0:
            switch (lineIndex) {
               case 0:
                  return "" + MultiLingual.get(174) + "";
               case 1:
                  return "" + MultiLingual.get(175) + "";
               case 2:
                  return "" + MultiLingual.get(176) + "";
               case 3:
                  return "" + MultiLingual.get(177) + "";
               default:
                  return "";
            }
         case 1:
            switch (lineIndex) {
               case 0:
                  return "" + MultiLingual.get(154) + "";
               case 1:
                  return "" + MultiLingual.get(155) + "";
               case 2:
                  return "" + MultiLingual.get(156) + "";
               case 3:
                  return "" + MultiLingual.get(157) + "";
               default:
                  return "";
            }
         case 2:
            switch (lineIndex) {
               case 0:
                  return "" + MultiLingual.get(178) + "";
               case 1:
                  return "" + MultiLingual.get(179) + "";
               case 2:
                  return "" + MultiLingual.get(180) + "";
               case 3:
                  return "" + MultiLingual.get(181) + "";
               default:
                  return "";
            }
         case 3:
            switch (lineIndex) {
               case 0:
                  return "" + MultiLingual.get(170) + "";
               case 1:
                  return "" + MultiLingual.get(171) + "";
               case 2:
                  return "" + MultiLingual.get(172) + "";
               case 3:
                  return "" + MultiLingual.get(173) + "";
               default:
                  return "";
            }
         case 4:
            switch (lineIndex) {
               case 0:
                  return "" + MultiLingual.get(158) + "";
               case 1:
                  return "" + MultiLingual.get(159) + "";
               case 2:
                  return "" + MultiLingual.get(160) + "";
               case 3:
                  return "" + MultiLingual.get(161) + "";
               default:
                  return "";
            }
         case 5:
            switch (lineIndex) {
               case 0:
                  return "" + MultiLingual.get(162) + "";
               case 1:
                  return "" + MultiLingual.get(163) + "";
               case 2:
                  return "" + MultiLingual.get(164) + "";
               case 3:
                  return "" + MultiLingual.get(165) + "";
               default:
                  return "";
            }
         case 6:
            switch (lineIndex) {
               case 0:
                  return "" + MultiLingual.get(166) + "";
               case 1:
                  return "" + MultiLingual.get(167) + "";
               case 2:
                  return "" + MultiLingual.get(168) + "";
               case 3:
                  return "" + MultiLingual.get(169) + "";
               default:
                  return "";
            }
         case 7:
            switch (lineIndex) {
               case 0:
                  return "" + MultiLingual.get(182) + "";
               case 1:
                  return "" + MultiLingual.get(183) + "";
               case 2:
                  return "" + MultiLingual.get(184) + "";
               case 3:
                  return "" + MultiLingual.get(185) + "";
               default:
                  return "";
            }
         default:
            return "";
      }
   }

   // True while the state is -1, 2, 3, 5 or 6.
   public static boolean isWaitingState() {
      if (activeIndex != -1 && activeIndex != 2 && activeIndex != 3 && activeIndex != 6 && activeIndex != 5) {
         return false;
      }
      return true;
   }

   /**
    * Only state 5, the final challenge win set by updateRoundTimer.
    */
   public static boolean isResultState() {
      if (activeIndex == 5) {
         return true;
      }
      return false;
   }

   private static String getCountText(int count) {
      // countdown2 values 3, 2 and 1 print as digits and 0 prints string 225; any other value
      // gives an empty string.
      switch (count) {
         case 0:
            return "" + MultiLingual.get(225) + "";
         case 1:
            return "1";
         case 2:
            return "2";
         case 3:
            return "3";
         default:
            return "";
      }
   }

   // 0 loads the player's animations, 1 makes the opponent's copy of them.
   private void loadAnimator(int which) {
      if (which == 0 && animator == null) {
         animator = new Ball();
         animator.load(spriteSheetNames[GameApp.playerIndices[0]]);
         animator.prepare();
         animator.setAnimation(0);
      }
      // copyFrom reads animator, so this branch must run after which == 0 has loaded it, as
      // drawFrame2 does.
      if (which == 1 && aiAnimator == null) {
         aiAnimator = new Ball();
         aiAnimator.copyFrom(animator);
         aiAnimator.setAnimation(0);
      }
   }

   /**
    * Field initializers run first, so FrontEnd.smallFont, the Screen2 sizes, reactionDelays and
    * GameApp.playerIndices must already be usable. The body sets AI and particle defaults, loads
    * the game and HUD sprite banks, resets the match and builds the pause menu.
    */
   public GameScreen() {
      int[] candidateHistory = { 110, 110, 110 };
      int[] candidateAge = { 139, 203, 331 };
      prevCandidate = 0;
      candidateCount = 0;
      candidateScore = 0;
      candidateIndex = -1;
      candidateWait = 0;
      candidateWaitMax = 1;
      holdTicks = 0;
      aiPlan = 0;
      aiIdle = true;
      grabX = 0;
      grabMinX = 0;
      grabFlag = 0;
      hitY = 0;
      rightTargetY = 0;
      hoopTransitionY = 0;
      hoopTransitionAnimate = 0;
      inStance = true;
      idleCount = 0;
      attackCooldown = 0;
      waitCounter = 0;
      jumpOffsets = new int[] { 2, 4, 7, 0, 0, 0, -7, -4, -1, -1 };
      swingCounter = 0;
      lastShotZ = 0;
      leftTargetX = 0;
      gearStage = 0;
      spinTicks = 0;
      showParticles = true;
      particleX = new int[32];
      particleY = new int[32];
      particleVX = new int[32];
      particleVY = new int[32];
      particleType = new int[32];
      particleScale = new int[32];
      particleActive = new int[32];
      ballColors = new int[] { 16711680, 16770049, 16739585, 16756225, 12128541, 15296263, 16674890, 13440273 };
      spawnTimer = 0;
      particleCursor = 0;

      // Sprites come from two banks: game.is for the ball, the shadows and the arrow, hud.is for
      // the bars, clock and portraits. Each getSprite name must match an entry in its bank.
      gameSpriteSheet = new ResourceBank("/game.is", true);
      aimSprite = gameSpriteSheet.getSprite("basketball");
      backgroundSprite = new ResourceBank("/hud.is", true);
      energyBarsFrameSprite = backgroundSprite.getSprite("energy-bars-frame");
      clockSprite = backgroundSprite.getSprite("clock");
      accuracyArrowSprite = gameSpriteSheet.getSprite("accuracy-arrow");
      basketballShadowSprite = gameSpriteSheet.getSprite("basketball-shadow");
      levelLayer = backgroundSprite.getSprite("mini-portrait");
      VersusMenu.portrait = levelLayer; // the high-score header draws the same portraits, by rapper
      aimSource = gameSpriteSheet.getSprite("shadow");

      // resetState runs before courtWidth is shortened, so this first reset fills currentAngle
      // from the earlier courtWidth.
      resetState();
      if (GameApp.bShortMatch) {
         courtWidth = 10;
      }
      setupScene();
   }

   /**
    * Frees both animators and zeroes tickCounter, so drawFrame2 recreates them on the next frame
    * and drawTanks is skipped until then.
    */
   private void releaseAnimators() {
      if (animator != null) {
         animator.release();
      }
      if (aiAnimator != null) {
         aiAnimator.release();
      }
      animator = null;
      aiAnimator = null;
      tickCounter = 0;
   }

   private void resetState() {
      resetGame();
   }

   /**
    * Puts a match back to its start: fresh animators, starting spots, full stamina, empty power
    * bars and scores, countdown state 0, ball loose at the centre, full clock and intro shown. It
    * runs updateState3 once in phase 3, set by initPositions, which settles the ball on the court
    * line and checks whether a player is close enough to take it.
    */
   public final void resetGame() {
      releaseAnimators();
      canAutoFire = true;
      // positions in 16.16 fixed point: (50, 140) and (165, 140)
      posX[0] = 3276800;
      posY[0] = 9175040;
      posX[1] = 10813440;
      posY[1] = 9175040;
      laneWidths[0] = Screen2.screenHeight - Screen2.toScreenY(72);
      laneWidths[1] = laneWidths[0];
      laneOffsets[0] = 0;
      laneWidths[1] = Screen2.toScreenY(100);
      // 100 in 16.16 fixed point
      energy[0] = 6553600;
      energy[1] = 6553600;
      energy[2] = 6553600;
      energy[3] = 6553600;
      activeIndex2 = 0;
      roundIndex = 0;
      jumpPower[0] = 0;
      jumpPower[1] = 0;
      lapScores[0] = 0;
      lapScores[1] = 0;
      // State 0 starts the countdown, which runs once isIntro is cleared.
      activeIndex = 0;
      initPositions();
      // Mode 6 re-decides once the ball is held and falls back to chasing (mode 0) while it is
      // loose.
      aiMode = 6;
      currentAngle = courtWidth < 0 ? -(-courtWidth << 16) : courtWidth << 16;
      clearMotion();
      randomizeAimRange();
      // applyDrift moves a player only when standing at screen y 83 or higher, so the starting
      // spots at y 140 are normally left alone.
      applyDrift();
      updateState3();
      introTimer = 0;
      swingCounter = 0;
      hitY = 0;
      hoopTransitionAnimate = 0;
      // Takes the whole-number part of the opponent's speed string; updateGame re-parses the full
      // 16.16 value on its next run.
      durationIdle = FixedMath.parse(lookupKeys[GameApp.playerIndices[1]]) < 0
            ? -(-FixedMath.parse(lookupKeys[GameApp.playerIndices[1]]) >> 16)
            : FixedMath.parse(lookupKeys[GameApp.playerIndices[1]]) >> 16;
      baseX = FixedMath.parse(animNames[GameApp.playerIndices[0]]);
      chasing = false;
      cooldown2 = 0;
      isIntro = true;
      finished = false;
      frontEndShown = false;
      resetHint();
   }

   /**
    * Draws a horizontal bar whose filled length is width times fill, where fill is a 16.16
    * fraction from 0 to 1, blending column by column from fromColor to toColor. Example: width 40
    * and fill 0.5 (32768) give 20 columns; with alignRight they start at x + 20, so the bar grows
    * from the right edge.
    */
   private static void drawGradientBar(Graphics graphics, int x, int y, int width, int height, int fill,
         int fromColor, int toColor, boolean alignRight) {
      // GlyphSheet.clipDirty marks that sprite drawing changed the clip; it is widened to twice
      // the screen size before plain drawing. The same check recurs throughout this class.
      if (GlyphSheet.clipDirty) {
         graphics.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
         GlyphSheet.clipDirty = false;
      }

      int fullWidth = width;
      int barHeight = height;
      // Converts to 16.16, multiplies and converts back. The sign tests make both shifts act on
      // the magnitude, so a negative value truncates toward zero: -1.5 (-98304) becomes -1, where
      // a plain >> 16 would give -2. The same pattern appears wherever this class converts.
      int filled = FixedMath.mul(fullWidth < 0 ? -(-fullWidth << 16) : fullWidth << 16, fill) < 0
            ? -(-FixedMath.mul(fullWidth < 0 ? -(-fullWidth << 16) : fullWidth << 16, fill) >> 16)
            : FixedMath.mul(fullWidth < 0 ? -(-fullWidth << 16) : fullWidth << 16, fill) >> 16;
      int left = x;
      int top = y;
      if (alignRight) {
         left = left + fullWidth - filled;
      }

      // one-pixel columns blended from fromColor to toColor
      for (int column = 0; column < filled; column++) {
         // ratio runs from 0 up to just below 1.0. When filled is 0 the loop does not run, so the
         // division never sees a zero divisor.
         int ratio = FixedMath.div(column < 0 ? -(-column << 16) : column << 16,
               filled < 0 ? -(-filled << 16) : filled << 16);
         graphics.setColor(ColorUtil.blendColor(ratio, fromColor, toColor));
         graphics.fillRect(left + column, top, 1, barHeight);
      }
   }

   /**
    * Shot meter ring over the hoop, centred at x 110 - offsetX, y 24. While flashing it blinks the
    * ring from the last release; otherwise it shows the live size from guardPush and sets
    * pendingReset or dead to match. Example: a guardPush whole part of 3 gives meterSize 15 and
    * red 80, a red ring whose shot misses.
    */
   private void drawHeightMeter(Graphics graphics) {
      int green = 0;
      int blue = 0;
      // Blink cycle: flashFrame runs 0-4 with the ring drawn on frames 1 and 2. On the fifth wrap
      // flashCount is past 3, and flashing stops.
      if (flashing) {
         if (flashFrame < 4) {
            flashFrame++;
         } else {
            flashFrame = 0;
            if (flashCount > 3) {
               flashCount = 0;
               flashing = false;
            } else {
               flashCount++;
            }
         }
         int red = 5 + meterSize * 5;
         if (red < 0) {
            red = 0;
         }
         if (red > 255) {
            red = 255;
         }
         int flashGreen;
         // After a release the ring turns green at size 5 if the meter was 5 or less; otherwise it
         // is full red.
         if (meterSize <= 5) {
            pendingReset = true;
            dead = false;
            meterSize = 5;
            flashGreen = 255;
         } else {
            flashGreen = 0;
            red = 255;
            pendingReset = false;
            dead = true;
         }
         int size = meterSize;
         if (size < 8) {
            size = 8;
         }
         if (flashFrame > 0 && flashFrame <= 2) {
            if (GlyphSheet.clipDirty) {
               graphics.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
               GlyphSheet.clipDirty = false;
            }
            graphics.setColor(red, flashGreen, 0);
            drawThickEllipse(graphics, 110 - offsetX - (size >> 1), 24, size);
         }
      } else {
         // The live meter shows only while the player is in a shot animation (21-23) with at least
         // one key-16 press counted; otherwise dashing is cleared and nothing is drawn.
         if (!isAirState(currentAction) || counter == 0) {
            dashing = false;
            return;
         }
         meterSize = (guardPush < 0 ? -(-guardPush >> 16) : guardPush >> 16) * 5;
         // Deep positions, past toScreenY(280), raise the meter to at least 24, a size that
         // misses.
         if ((posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) > Screen2.toScreenY(280) && meterSize < 24) {
            meterSize = 24;
         }
         // meterThreshold is 5, so only the low end of the swing scores: a guardPush whole part of
         // 1 gives exactly 5.
         if (meterSize <= meterThreshold) {
            pendingReset = true;
            dead = false;
            meterSize = meterThreshold;
            green = 255;
         } else {
            pendingReset = false;
            dead = true;
         }
         // Colour grows with size: red = 5 + 5 * meterSize, clamped to 255, so a meter of 50
         // reaches full red.
         int red = 5 + meterSize * 5;
         if (red < 0) {
            red = 0;
         }
         if (red > 255) {
            red = 255;
         }
         // The ring is at least 8 wide, and its height is a quarter of the width, as
         // drawThickEllipse draws it.
         int size = meterSize;
         if (size < 8) {
            size = 8;
         }
         if (GlyphSheet.clipDirty) {
            graphics.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
            GlyphSheet.clipDirty = false;
         }
         graphics.setColor(red, green, 0);
         drawThickEllipse(graphics, 110 - offsetX - (size >> 1), 24, size);
      }
      if (GlyphSheet.clipDirty) {
         graphics.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
         GlyphSheet.clipDirty = false;
      }
   }

   // Flat ellipse drawn several times with small offsets to make the outline thicker.
   private static void drawThickEllipse(Graphics graphics, int x, int y, int size) {
      graphics.drawArc(x - 1, y, size, size >> 2, 0, 360);
      graphics.drawArc(x + 1, y, size, size >> 2, 0, 360);
      graphics.drawArc(x, y - 1, size, size >> 2, 0, 360);
      graphics.drawArc(x, y + 1, size, size >> 2, 0, 360);
      graphics.drawArc(x - 2, y, size, size >> 2, 0, 360);
      graphics.drawArc(x + 2, y, size, size >> 2, 0, 360);
      graphics.drawArc(x, y - 2, size, size >> 2, 0, 360);
      graphics.drawArc(x, y + 2, size, size >> 2, 0, 360);
      graphics.drawArc(x, y, size, size >> 2, 0, 360);
   }

   /**
    * Sets the ball loose at the court centre, one ball-sprite size up and left of (110, 140), puts
    * the ground point on it, and freezes play for 30 frames through cooldown.
    */
   private void initPositions() {
      phase = 3;
      targetX = 110 - aimSprite.frameWidth(0) < 0 ? -(-(110 - aimSprite.frameWidth(0)) << 16)
            : 110 - aimSprite.frameWidth(0) << 16;
      targetY = 140 - aimSprite.frameHeight(0) < 0 ? -(-(140 - aimSprite.frameHeight(0)) << 16)
            : 140 - aimSprite.frameHeight(0) << 16;
      ballStartX = targetX;
      ballStartY = targetY;
      cooldown = 30;
   }
    public ResourceBank background;
    /**
     * Full-screen rectangle pushed as the clip in render and passed to the text drawing calls.
     */
    public Rect clipArea = new Rect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
    public GlyphSheet overlaySprite;
    public int ballOffset = 0;
    public int moveCounter = 0;
    public int timeLimit = FixedMath.parse("60");
    /**
     * Load confirmation flag, set by the bottomList command when a save exists. render shows
     * drawGameOver while it is set, and updateChasing loads on confirm.
     */
    public static boolean isMuted = false;
    public static String leftPlayerName = "";
    public static String rightPlayerName = "";
    public static int stageNumber = 1;
    public int bumpTimer = 0;
    /**
     * Text appended to the label drawn above the player.
     */
    public String playerLabel = "";
    /**
     * Makes the first drawTanks call reset the round and the starting spots once.
     */
    public boolean needsInit = true;
    public boolean blinkOn = true;
    /**
     * Clock blink frame, 0 to 16, while time is up; the clock and scores show on frames 0 to 8.
     */
    public int pulseFrame = 0;
    /**
     * scrollX is eased in drawSlideIn; initMatch sets scrollMin to minus the player sprite's
     * width.
     */
    public int scrollX = 0;
    public int scrollY = 0;
    public int scrollMin = 0;
    public int scrollMax = Screen2.screenWidth;
    /**
     * Step index into the lob path during phase 6; drawTanks shows the ball only from step 2.
     */
    public int comboCount = 0;
    /**
     * Frames left for the notice overlays drawn by render (strings 264-267). While one runs,
     * onEvent undoes the matching command: pauseNoticeTimer after a save blocks item4,
     * restartTimer blocks challengeLoadItem, downHeld after a load blocks bottomList, and fireHeld
     * after a cancelled quit blocks bottomSensor.
     */
    private int highscoreFlashTimer = 0;
    private int pauseNoticeTimer = 0;
    private int restartTimer = 0;
    private int downHeld = 0;
    private int fireHeld = 0;
    /**
     * When set, the next render tries to reopen the menu through checkReset.
     */
    public boolean needsReset = false;
    /**
     * Screen y at which the player's shadow sprite stays during a hop or the end animation.
     */
    public int grabOffset;
    public int roundStat0;
    public int roundStat1;
    public int roundStat2;
    private int autoSaveTimer;

    /**
     * Prepares a new match: state 0, intro on, names from the chosen characters, start of the
     * intro portrait slide, stage number, then loadImages and resetGame. loadImages allocates the
     * particle arrays that the later updates and draws index.
     */
    public final void initMatch() {
        activeIndex = 0;
        isIntro = true;
        finished = false;
        firstName = VersusMenu.playerName(GameApp.playerIndices[0]);
        player2Name = VersusMenu.playerName(GameApp.playerIndices[1]);
        scrollX = 0;
        scrollY = 0;
        scrollMin = -VersusMenu.getPlayerSprite().frameWidth(0);
        scrollMax = Screen2.screenWidth;
        roundStat0 = 0;
        roundStat1 = 0;
        roundStat2 = 0;
        stageNumber = GameApp.iLocation + 1;
        loadImages();
        resetGame();
    }

    /**
     * Reopens the menu and refreshes its labels, but only while isOnPace allows a pause; otherwise
     * needsReset stays set and render retries on the next frame.
     */
    private void checkReset() {
        if (isOnPace()) {
            this.needsReset = false;
            chasing = true;
            buildMenuItems();
        }
    }

    /**
     * Handles menu selections. Most commands only raise a confirmation flag that render draws and
     * updateChasing resolves; the matching notice timer, while above 0, undoes the flag so a
     * command just acted on does not reopen at once.
     */
    public final void onEvent(Screen screen, Command item) {
        // Resume: closes the menu and clears the pause-menu flag.
        if (item == frontWheel) {
            chasing = false;
            GameApp.bShowPauseMenu = false;
        }
        if (item == bottomSensor) {
            isHalftime = true;
            if (fireHeld > 0) {
                isHalftime = false;
            }
        }
        // Restart confirmation opens only when no save or load confirmation is pending.
        if (item == challengeLoadItem && !challengeSaveDirty && !isMuted) {
            isDebug = true;
            if (restartTimer > 0) {
                isDebug = false;
            }
        }
        // Save confirmation; during the post-save notice it is undone and the menu stays open.
        if (item == item4) {
            challengeSaveDirty = true;
            if (pauseNoticeTimer > 0) {
                chasing = true;
                challengeSaveDirty = false;
            }
        }
        if (item == bottomList) {
            // loading needs a saved game of the current mode
            if (gameMode == FrontEnd.modeQuick) {
                if (GameApp.iQuickLoadAvailable == 0) {
                    return;
                }
            } else if (GameApp.iChallengeLoadAvailable == 0) {
                return;
            }
            // Load confirmation; during the post-load notice it is undone and the menu stays open.
            isMuted = true;
            if (downHeld > 0) {
                chasing = true;
                isMuted = false;
            }
        }
        // Toggles vibration, buzzing for 500 ms when it turns on, sets the sound option to match,
        // and rebuilds the menu so its labels show the new state.
        if (item == exitButton) {
            FrontEnd.vibrationOn = !FrontEnd.vibrationOn;
            if (FrontEnd.vibrationOn) {
                GameApp.iVibration = 1;
                if (GameApp.iVibration == 1) {
                    Application.display.vibrate(500);
                }
            } else {
                GameApp.iVibration = 0;
            }
            if (FrontEnd.vibrationOn) {
                FrontEnd.setSoundOption(1);
            } else {
                FrontEnd.setSoundOption(0);
            }
            buildMenuItems();
            ball.start();
            ball.layout();
        }
        // Sets a random score of 10-50 against 0 and zeroes the clock, then closes the menu;
        // updateRoundTimer declares the result about 90 frames later.
        if (item == angleResetButton) {
            lapScores[0] = FrontEnd.randomRange(10, 50);
            lapScores[1] = 0;
            currentAngle = 0;
            chasing = false;
        }
    }

    public final void onDismiss(Screen screen) {
    }

    /**
     * Drops the particle arrays, so loadImages must run again before the particle update or draw
     * code runs on this screen.
     */
    public final void stop() {
        releaseArrays();
    }

    /**
     * Court images load once per process because sprites is static; the particle arrays are
     * reallocated on each call, discarding live particles.
     */
    public final void loadImages() {
        if (sprites == null) {
            sprites = new Image[2];
            for (int index = 0; index < 2; index++) {
                sprites[index] = ResourceBank.loadImage(new StringBuffer().append("/level3-front").append(index).append(".png").toString());
            }
        }
        allocateArrays();
    }

    public final void start() {
        // Makes this the current screen in the inherited field.
        currentScreen = this;
    }

    public final void layout() {
    }

    public final void updateLogic() {
    }

    /**
     * Clears the screen to black and draws the shared versus-menu background under an overlay
     * page.
     */
    private static void drawBackground(Graphics g) {
        if (GlyphSheet.clipDirty) {
            g.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
            GlyphSheet.clipDirty = false;
        }
        g.setColor(0);
        g.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        VersusMenu.drawBackground(g);
    }

    /**
     * Draws one frame: court, players and ball through drawHud, then bars and clock, then the menu
     * or its icon inside clipArea. Overlay pages follow in the order intro, results, quit, load,
     * save and restart, each painted over the ones before. Finally the 60-frame notice timers
     * count down and draw their text.
     */
    public final void render(Graphics g) {
        if (this.needsReset) {
            chasing = true;
            checkReset();
        }
        Screen2.pushClip(this.clipArea);
        g.setColor(0);
        g.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        // Trims one pixel off each side of the clip for the court drawing.
        g.setClip(g.getClipX() + 1, g.getClipY(), g.getClipWidth() - 2, g.getClipHeight());
        drawHud(g);
        drawPowerBars(g);
        // The menu stays open only while isOnPace() holds. Otherwise chasing is dropped here, so
        // the next frame draws the menu sprites instead.
        if (chasing) {
            if (isOnPace()) {
                paintMenu(g);
            } else {
                chasing = false;
            }
        } else {
            // With the menu closed, FrontEnd.drawIcon draws frame 4 of FrontEnd.symbols in its
            // place.
            FrontEnd.drawIcon(g, 1, FrontEnd.symbols, 4);
        }
        Screen2.popClip();
        if (this.isIntro) {
            drawSlideIn(g);
        }
        if (this.finished) {
            drawRanking(g);
        }
        if (this.isHalftime) {
            drawResults(g);
        }
        if (isMuted) {
            drawGameOver(g);
        }
        if (challengeSaveDirty) {
            drawCongrats(g);
        }
        if (isDebug) {
            drawHighScores(g);
        }
        if (this.bumpTimer <= 0) {
            this.bumpTimer++;
        }
        if (this.pauseNoticeTimer > 0) {
            this.pauseNoticeTimer--;
            drawBackground(g);
            FrontEnd.drawCenteredText(g, FrontEnd.mainFont, new StringBuffer().append("").append(MultiLingual.get(264)).append("").toString(), Screen2.toScreenY(20));
        }
        if (this.highscoreFlashTimer > 0) {
            this.highscoreFlashTimer--;
            drawBackground(g);
            FrontEnd.drawCenteredText(g, FrontEnd.mainFont, new StringBuffer().append("").append(MultiLingual.get(265)).append("").toString(), Screen2.toScreenY(20));
        }
        if (this.restartTimer > 0) {
            this.restartTimer--;
            drawBackground(g);
            FrontEnd.drawCenteredText(g, FrontEnd.mainFont, new StringBuffer().append("").append(MultiLingual.get(266)).append("").toString(), Screen2.toScreenY(20));
        }
        // After a load, this notice keeps the menu open and clears the save and load confirmations
        // for its 60 frames.
        if (this.downHeld > 0) {
            this.downHeld--;
            drawBackground(g);
            FrontEnd.drawCenteredText(g, FrontEnd.mainFont, new StringBuffer().append("").append(MultiLingual.get(267)).append("").toString(), Screen2.toScreenY(20));
            if (!chasing) {
                chasing = true;
            }
            challengeSaveDirty = false;
            isMuted = false;
        }
        if (this.fireHeld > 0) {
            this.fireHeld--;
        }
    }

    /**
     * Draws the court through drawBackdrop, then players and ball once the animators exist, then
     * particles, and in state 0 the countdown number centred on screen.
     */
    private void drawHud(Graphics g) {
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        // Once the cooldown runs out, the horizontal scroll is clamped to maxScrollX.
        if (this.cooldown == 0 && this.offsetX > this.maxScrollX) {
            this.offsetX = this.maxScrollX;
        }
        drawBackdrop(g);
        if (tickCounter > 0) {
            drawTanks(g);
        }
        renderParticles(g);
        switch (activeIndex) {
            case 0:
                if (this.countdown2 >= 0 && !this.isIntro) {
                    if (GlyphSheet.clipDirty) {
                        g.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
                        GlyphSheet.clipDirty = false;
                    }
                    FrontEnd.drawCenteredText(g, FrontEnd.mainFont, getCountText(this.countdown2), (Screen2.screenHeight >> 1) - (FrontEnd.mainFont.getHeight() >> 1));
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Inside the court band between the two slanted side lines; the top and bottom limits are
     * tested separately.
     */
    private boolean isBetweenLines(int px, int py) {
        return isAboveLeftLine(px, py) && isBelowRightLine(px, py);
    }

    /**
     * Court test for a sprite centred at px: y between 75 and 165, with the left line tested at px
     * plus half a shadow-sprite width and the right line at px minus half. updateTurn uses it for
     * the opponent.
     */
    private boolean isInsideCenter(int px, int py) {
        return py >= 75 && py <= 165 && isAboveLeftLine(px + (this.aimSource.frameWidth(0) >> 1), py) && isBelowRightLine(px - (this.aimSource.frameWidth(0) >> 1), py);
    }

    /**
     * Left side-line test with x moved right by half a shadow-sprite width; the player's leftward
     * step must pass it.
     */
    private boolean isOnLeftHalf(int cx, int cy) {
        return isAboveLeftLine(cx + (this.aimSource.frameWidth(0) >> 1), cy);
    }

    /**
     * Right side-line test with x moved left by half a shadow-sprite width; the player's rightward
     * step must pass it.
     */
    private boolean isOnRightHalf(int cx, int cy) {
        return isBelowRightLine(cx - (this.aimSource.frameWidth(0) >> 1), cy);
    }

    /**
     * Top edge of the court at screen y 75; isUpperBound below is the bottom edge at 165.
     */
    private static boolean isLowerBound(int py) {
        return py >= 75;
    }

    private static boolean isUpperBound(int py) {
        return py <= 165;
    }

    // side of the slanted left line from (48, 75) to (10, 165), shifted by the scroll
    private boolean isAboveLeftLine(int px, int py) {
        // Cross-product sign test against the line through (48, 75) and (10, 165), both moved left
        // by offsetX; the offsetX terms in the second factor cancel to 38. With offsetX 0, (48,
        // 75) and (10, 165) give 0 and pass, while (0, 75) gives -4320 and fails.
        return (px - (48 - this.offsetX)) * 90 + (py - 75) * (-((10 - this.offsetX) - (48 - this.offsetX))) >= 0;
    }

    // side of the slanted right line from (175, 75) to (210, 165), shifted by the scroll
    private boolean isBelowRightLine(int px, int py) {
        // Same test against (175, 75) to (210, 165) but strict, so points on the line fail. With
        // offsetX 0, (100, 100) gives -6750 - 875 = -7625 and passes; (210, 165) gives 0 and
        // fails.
        return (px - (175 - this.offsetX)) * 90 + (py - 75) * (-((210 - this.offsetX) - (175 - this.offsetX))) < 0;
    }

    /**
     * Puts the player at (58, 145) and the opponent at (154, 145) in 16.16, the player in idle 0
     * (facing right) and the opponent in idle 2 (facing left), and resets the ball to the centre.
     */
    private void resetAimPoints() {
        this.posX[0] = 3801088;
        this.posY[0] = 9502720;
        this.posX[1] = 10092544;
        this.posY[1] = 9502720;
        playAction(0, 8);
        setAnimation(2);
        initPositions();
    }

    private void drawTanks(Graphics g) {
        // resetAimPoints runs second, so its spots replace the ones resetRound sets.
        if (this.needsInit) {
            resetRound();
            resetAimPoints();
            this.needsInit = false;
        }
        // leftScreenX feeds chooseDirection and is refreshed here on each draw.
        this.leftScreenX = (this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX;
        int sx = ((this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - (this.aimSource.frameWidth(0) >> 1)) - this.offsetX;
        int sy = ((this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) - this.aimSource.frameHeight(0)) - this.offsetY;
        // During a hop (dead state with grabFlag set) or the end animation, the shadow sprite
        // stays at grabOffset instead of following the raised player.
        if ((isDeadState(this.currentAction) && this.grabFlag != 0) || isEndState(this.currentAction)) {
            sy = this.grabOffset;
        }
        // The shadow sprite under the player shows in the end and dead states and in phase 2, with
        // drawShadow's ellipse offset to one side depending on the state.
        if (isEndState(this.currentAction) || isDeadState(this.currentAction) || this.phase == 2) {
            this.aimSource.drawFrame(g, 0, sx, sy);
            if (isDeadState(this.currentAction)) {
                drawShadow(g, sx + 4, sy + 2);
            } else {
                drawShadow(g, sx - 4, sy + 4);
            }
        }
        int sx2 = ((this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) - (this.aimSource.frameWidth(0) >> 1)) - this.offsetX;
        int sy2 = ((this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) - this.aimSource.frameHeight(0)) - this.offsetY;
        // Same for the opponent; rightTargetY holds the shadow's y during its end animation.
        if (isEndState(this.currentAnim) || isDeadState(this.currentAnim) || this.phase == 2) {
            if (isEndState(this.currentAnim)) {
                sy2 = this.rightTargetY;
            }
            this.aimSource.drawFrame(g, 0, sx2, sy2);
            if (isDeadState(this.currentAnim)) {
                drawShadow(g, sx2 + 4, sy2 + 2);
            } else {
                drawShadow(g, sx2 - 4, sy2 + 4);
            }
        }
        // Ring radius is 15 plus the whole part of 5 times a sine of ballStartX, so it varies with
        // the ball's ground x.
        int sAngle = FixedMath.mul(327680, FixedMath.sin(this.ballStartX < 0 ? -(-this.ballStartX << 16) : this.ballStartX << 16));
        int ballRadius = 15 + (sAngle < 0 ? -(-sAngle >> 16) : sAngle >> 16);
        int ringX;
        int ringY;
        // In phases 3 and 5, or with no active player, the ring follows the target point and is
        // flattened to half height vertically. In all other phases it sits on the active player.
        if (this.phase != 3 && this.phase != 5 && this.actionIndex > -1) {
            ringX = ((this.posX[this.actionIndex] < 0 ? -(-this.posX[this.actionIndex] >> 16) : this.posX[this.actionIndex] >> 16) - ballRadius) - this.offsetX;
            ringY = ((this.posY[this.actionIndex] < 0 ? -(-this.posY[this.actionIndex] >> 16) : this.posY[this.actionIndex] >> 16) - ballRadius) - this.offsetY;
        } else {
            ringX = ((this.targetX < 0 ? -(-this.targetX >> 16) : this.targetX >> 16) - ballRadius) - this.offsetX;
            ringY = ((this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16) - (ballRadius >> 1)) - this.offsetY;
        }
        // The ring is drawn only in phase 0 outside end animations: an outlined ring in green
        // tones when actionIndex is 1, in yellow tones when it is 0, and a plain red ring
        // otherwise.
        if (this.phase == 0 && !isEndState(this.currentAction) && !isEndState(this.currentAnim)) {
            if (this.actionIndex > -1) {
                if (this.activeIndex2 == 1) {
                    g.setColor(43520);
                    g.drawArc(ringX - 2, ringY - 2, (ballRadius + 2) << 1, ballRadius + 4, 0, 360);
                    g.setColor(65280);
                } else {
                    g.setColor(11184640);
                    g.drawArc(ringX - 2, ringY - 2, (ballRadius + 2) << 1, ballRadius + 4, 0, 360);
                    g.setColor(16776960);
                }
                g.drawArc(ringX, ringY, ballRadius << 1, ballRadius, 0, 360);
            } else {
                g.setColor(16711680);
                g.drawArc(ringX, ringY, ballRadius << 1, ballRadius, 0, 360);
            }
        }
        // The ball and its ground shadow show in phases 1 and 3-6, not while held (0) or after a
        // score (2); in phase 6 they wait until the second path step.
        if ((this.phase == 3 || this.phase == 1 || this.phase == 6 || this.phase == 4 || this.phase == 5) && (this.phase != 6 || this.comboCount >= 2)) {
            this.basketballShadowSprite.drawFrame(g, 0, (this.targetX < 0 ? -(-this.targetX >> 16) : this.targetX >> 16) - this.offsetX, ((this.ballStartY < 0 ? -(-this.ballStartY >> 16) : this.ballStartY >> 16) - this.offsetY) + Screen2.toScreenY(8));
            this.aimSprite.drawFrame(g, 0, (this.targetX < 0 ? -(-this.targetX >> 16) : this.targetX >> 16) - this.offsetX, (this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16) - this.offsetY);
        }
        // the player standing lower on screen is drawn last so it overlaps the other
        if ((this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) > (this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16)) {
            if (!isEndState(this.currentAnim) && !isDeadState(this.currentAnim) && this.phase != 2) {
                drawShadow(g, (this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) - this.offsetX, (this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) - this.offsetY);
            }
            // Each animator is drawn twice, the second time one pixel lower.
            this.aiAnimator.render(g, (this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) - this.offsetX, (this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) - this.offsetY, true);
            this.aiAnimator.render(g, (this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) - this.offsetX, ((this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) - this.offsetY) + 1, true);
            if (!isEndState(this.currentAction) && !isDeadState(this.currentAction) && this.phase != 2) {
                drawShadow(g, (this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX, (this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) - this.offsetY);
            }
            this.animator.render(g, (this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX, (this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) - this.offsetY, true);
            this.animator.render(g, (this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX, ((this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) - this.offsetY) + 1, true);
        } else {
            if (!isEndState(this.currentAction) && !isDeadState(this.currentAction) && this.phase != 2) {
                drawShadow(g, (this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX, (this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) - this.offsetY);
            }
            this.animator.render(g, (this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX, (this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) - this.offsetY, true);
            this.animator.render(g, (this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX, ((this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) - this.offsetY) + 1, true);
            if (!isEndState(this.currentAnim) && !isDeadState(this.currentAnim) && this.phase != 2) {
                drawShadow(g, (this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) - this.offsetX, (this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) - this.offsetY);
            }
            this.aiAnimator.render(g, (this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) - this.offsetX, (this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) - this.offsetY, true);
            this.aiAnimator.render(g, (this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) - this.offsetX, ((this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) - this.offsetY) + 1, true);
        }
        // Label made of string 241, the player number and playerLabel, drawn above the player's
        // sprite.
        FrontEnd.smallFont.drawText(g, new StringBuffer().append("").append(MultiLingual.get(241)).append("").append(this.activeIndex2 + 1).append(" ").append(this.playerLabel).toString(), (this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX, (((this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) - this.offsetY) - this.animator.height()) - 8, this.clipArea);
        if (this.activeIndex2 == 0) {
            FrontEnd.smallFont.drawText(g, new StringBuffer().append("").append(MultiLingual.get(241)).append("1").toString(), 2, (Screen2.screenHeight - FrontEnd.smallFont.getHeight()) - 16, this.clipArea);
        }
        if (this.roundIndex == 0) {
            FrontEnd.smallFont.drawText(g, new StringBuffer().append("").append(MultiLingual.get(242)).append("").toString(), (Screen2.screenWidth - FrontEnd.smallFont.measureWidth(new StringBuffer().append("").append(MultiLingual.get(242)).append("").toString())) - 2, (Screen2.screenHeight - FrontEnd.smallFont.getHeight()) - 16, this.clipArea);
        }
        // Small 10x10 black box with a white border and five horizontal lines in the bottom-right
        // corner.
        g.setColor(0);
        g.fillRect(Screen2.screenWidth - 12, Screen2.screenHeight - 12, 10, 10);
        g.setColor(16777215);
        g.drawRect(Screen2.screenWidth - 12, Screen2.screenHeight - 12, 10, 10);
        g.drawLine(Screen2.screenWidth - 12, Screen2.screenHeight - 10, Screen2.screenWidth - 2, Screen2.screenHeight - 10);
        g.drawLine(Screen2.screenWidth - 12, Screen2.screenHeight - 8, Screen2.screenWidth - 2, Screen2.screenHeight - 8);
        g.drawLine(Screen2.screenWidth - 12, Screen2.screenHeight - 6, Screen2.screenWidth - 2, Screen2.screenHeight - 6);
        g.drawLine(Screen2.screenWidth - 12, Screen2.screenHeight - 4, Screen2.screenWidth - 2, Screen2.screenHeight - 4);
        g.drawLine(Screen2.screenWidth - 12, Screen2.screenHeight - 2, Screen2.screenWidth - 2, Screen2.screenHeight - 2);
    }

    /**
     * Dark grey 16x8 filled ellipse centred on cx, spanning cy - 7 to cy + 1.
     */
    private static void drawShadow(Graphics g, int cx, int cy) {
        g.setColor(2105376);
        g.fillArc(cx - 8, cy - 7, 16, 8, 0, 360);
    }

    /**
     * Draws the HUD: power bars at y 4 and stamina bars at y 11 for both sides, the frame sprites
     * and portraits, the clock with both scores, and the shot meter and name slide when active.
     * The right-hand bars use alignRight and swapped colours so they mirror the left ones.
     */
    private void drawPowerBars(Graphics g) {
        if (GlyphSheet.clipDirty) {
            g.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
            GlyphSheet.clipDirty = false;
        }
        int soundManPosition = 0;
        int soundPower = 0;
        int soundBarPosition = 0;
        int sClockY = Screen2.toScreenY(6);
        int soundOffset = 0;
        // Below full power (100 << 16) the bar is drawn solid and the blink count restarts; at
        // full power it blinks until blinkCycles reaches 16.
        if (this.jumpPower[0] < 6553600) {
            soundManPosition = 1;
            this.blinkCycles = 0;
        }
        if (this.blinkCycles >= 16) {
            soundManPosition = 1;
        }
        if (soundManPosition != 0) {
            drawGradientBar(g, 7, 4, 40, sClockY, FixedMath.div(this.jumpPower[0], 6553600), 10371072, 16709497, false);
        } else {
            if (this.blinkOn) {
                drawGradientBar(g, 7, 4, 40, sClockY, FixedMath.div(this.jumpPower[0], 6553600), 10371072, 16709497, false);
            }
            // blinkOn flips on every sixth frame, and each flip counts one blink cycle.
            if (this.blinkCounter > 4) {
                this.blinkOn = !this.blinkOn;
                this.blinkCounter = 0;
                if (this.autoSaveTimer == 0 && this.canAutoFire) {
                    this.canAutoFire = false;
                }
                this.blinkCycles++;
            } else {
                this.blinkCounter++;
            }
        }
        drawGradientBar(g, 170, 4, 40, sClockY, FixedMath.div(this.jumpPower[1], 6553600), 16709497, 10371072, true);
        drawGradientBar(g, 20, 11, 40, sClockY, FixedMath.div(this.energy[this.activeIndex2], 6553600), 28113, 9937663, false);
        drawGradientBar(g, 157, 11, 40, sClockY, FixedMath.div(this.energy[2 + this.roundIndex], 6553600), 9937663, 28113, true);
        int minX = Screen2.toScreenX(4);
        int maxX = Screen2.screenWidth - (this.energyBarsFrameSprite.frameWidth(0) + Screen2.toScreenX(4));
        int sPlayerY = Screen2.toScreenX(1);
        this.levelLayer.drawFrame(g, GameApp.playerIndices[0], 4, sPlayerY + Screen2.toScreenY(16) + 2);
        this.energyBarsFrameSprite.drawFrame(g, 0, minX, sPlayerY);
        this.levelLayer.drawFrame(g, GameApp.playerIndices[1], 200, sPlayerY + Screen2.toScreenY(16) + 2);
        this.energyBarsFrameSprite.drawFrame(g, 0, maxX, sPlayerY, 2);
        int sBarY = Screen2.screenHeight - Screen2.toScreenY(27);
        // Once time is up, the clock, scores and time blink: pulseFrame runs 0-16 and the group
        // shows on 0-8.
        if (this.cooldown2 > 0) {
            if (this.pulseFrame < 16) {
                this.pulseFrame++;
            } else {
                this.pulseFrame = 0;
            }
            if (this.pulseFrame >= 0 && this.pulseFrame <= 8) {
                this.clockSprite.drawFrame(g, 0, (Screen2.screenWidth >> 1) - (this.clockSprite.frameWidth(0) >> 1) - 1, Screen2.screenHeight - this.clockSprite.frameHeight(0));
                int leftScoreX = ((Screen2.screenWidth >> 1) - Screen2.toScreenX(27)) - (FrontEnd.smallFont.measureWidth(new StringBuffer().append("").append(this.lapScores[0]).toString()) >> 1);
                FrontEnd.smallFont.drawText(g, new StringBuffer().append("").append(this.lapScores[0]).toString(), leftScoreX, sBarY - 4, this.clipArea);
                int rightScoreX = ((Screen2.screenWidth >> 1) + Screen2.toScreenX(27)) - (FrontEnd.smallFont.measureWidth(new StringBuffer().append("").append(this.lapScores[1]).toString()) >> 1);
                FrontEnd.smallFont.drawText(g, new StringBuffer().append("").append(this.lapScores[1]).toString(), rightScoreX, sBarY - 4, this.clipArea);
                FrontEnd.drawCenteredText(g, FrontEnd.smallFont, new StringBuffer().append("").append(this.currentAngle < 0 ? -(-this.currentAngle >> 16) : this.currentAngle >> 16).toString(), (Screen2.screenHeight - this.clockSprite.frameHeight(0)) + Screen2.toScreenY(12));
            }
        } else {
            this.clockSprite.drawFrame(g, 0, (Screen2.screenWidth >> 1) - (this.clockSprite.frameWidth(0) >> 1) - 1, Screen2.screenHeight - this.clockSprite.frameHeight(0));
            int leftScoreX = ((Screen2.screenWidth >> 1) - Screen2.toScreenX(27)) - (FrontEnd.smallFont.measureWidth(new StringBuffer().append("").append(this.lapScores[0]).toString()) >> 1);
            FrontEnd.smallFont.drawText(g, new StringBuffer().append("").append(this.lapScores[0]).toString(), leftScoreX, sBarY - 4, this.clipArea);
            int rightScoreX = ((Screen2.screenWidth >> 1) + Screen2.toScreenX(27)) - (FrontEnd.smallFont.measureWidth(new StringBuffer().append("").append(this.lapScores[1]).toString()) >> 1);
            FrontEnd.smallFont.drawText(g, new StringBuffer().append("").append(this.lapScores[1]).toString(), rightScoreX, sBarY - 4, this.clipArea);
            FrontEnd.drawCenteredText(g, FrontEnd.smallFont, new StringBuffer().append("").append(this.currentAngle < 0 ? -(-this.currentAngle >> 16) : this.currentAngle >> 16).toString(), (Screen2.screenHeight - this.clockSprite.frameHeight(0)) + Screen2.toScreenY(12));
        }
        if (this.dashing || this.flashing) {
            drawHeightMeter(g);
        }
        if (this.flashActive) {
            drawTitle(g);
        }
    }

    /**
     * Slides firstName in from the right and player2Name from the left by 32 per frame, until each
     * sits 32 screen units from its edge, one title-font line above and below the quarter-height
     * line.
     */
    private void drawTitle(Graphics g)
    {
        if (hoopX > Screen2.toScreenX(32))
            hoopX -= 32;
        else
            hoopX = Screen2.toScreenX(32);
        if (hoopY < (Screen2.screenWidth - FrontEnd.titleFont.measureWidth(player2Name)) - Screen2.toScreenX(32))
            hoopY += 32;
        else
            hoopY = (Screen2.screenWidth - FrontEnd.titleFont.measureWidth(player2Name)) - Screen2.toScreenX(32);
        if (hoopX == Screen2.toScreenX(32))
        {
            FrontEnd.titleFont.measureWidth(player2Name);
        }
        FrontEnd.drawTextAt(g, FrontEnd.titleFont, firstName, hoopX, (Screen2.screenHeight >> 2) - FrontEnd.titleFont.getHeight());
        FrontEnd.drawTextAt(g, FrontEnd.titleFont, player2Name, hoopY, (Screen2.screenHeight >> 2) + FrontEnd.titleFont.getHeight());
    }

    private void drawBackdrop(Graphics g)
    {
        drawFrame2(g);
    }

    /**
     * Level intro page: quick games show string 224 over black, challenges the status label for
     * the current level. Then come the city icon for GameApp.iLocation 0-3 (other values draw
     * none), the arrows and the location name. Every icon is centred using the first icon's width.
     */
    public final void drawLevelIntro(Graphics g)
    {
        drawBackground(g);
        if (GlyphSheet.clipDirty)
        {
            g.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
            GlyphSheet.clipDirty = false;
        }
        if (gameMode == FrontEnd.modeQuick)
        {
            g.setColor(0);
            g.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
            hintText = FrontEnd.wrapTextToWidth((new StringBuffer()).append("").append(MultiLingual.get(224)).append("").toString(), Screen2.screenWidth - Screen2.toScreenX(4));
        } else
        {
            hintText = FrontEnd.wrapTextToWidth(getStatusLabel(GameApp.iCurrentLevel), Screen2.screenWidth - Screen2.toScreenX(4));
        }
        FrontEnd.drawMultiline(g, FrontEnd.mainFont, hintText, Screen2.toScreenY(140));
        if (GameApp.iLocation == 0)
            FrontEnd.losAngelesIcon.drawFrame(g, 0, (Screen2.screenWidth >> 1) - (FrontEnd.losAngelesIcon.frameWidth(0) >> 1), Screen2.toScreenY(64));
        else
        if (GameApp.iLocation == 1)
            FrontEnd.newYorkIcon.drawFrame(g, 0, (Screen2.screenWidth >> 1) - (FrontEnd.losAngelesIcon.frameWidth(0) >> 1), Screen2.toScreenY(64));
        else
        if (GameApp.iLocation == 2)
            FrontEnd.miamiIcon.drawFrame(g, 0, (Screen2.screenWidth >> 1) - (FrontEnd.losAngelesIcon.frameWidth(0) >> 1), Screen2.toScreenY(64));
        else
        if (GameApp.iLocation == 3)
            FrontEnd.chicagoIcon.drawFrame(g, 0, (Screen2.screenWidth >> 1) - (FrontEnd.losAngelesIcon.frameWidth(0) >> 1), Screen2.toScreenY(64));
        FrontEnd.drawArrows(g, 1, 2, 0, 0xffffff);
        FrontEnd.drawCenteredText(g, FrontEnd.titleFont, LocationScreen.currentLabel(), Screen2.toScreenY(12));
    }

    /**
     * Intro overlay. Once introTimer is 0 the black letterbox bars grow 16 per frame to 80,
     * scanlines darken the area above the bottom bar, and after the bars are full the hint text
     * and the prompt (string 65) appear.
     */
    private void drawSlideIn(Graphics g)
    {
        g.setColor(0);
        if (fadeIn < 0)
            fadeIn++;
        if (introTimer <= 0)
        {
            switch (bannerPhase)
            {
            case 0:
                if (bannerHeight < bannerMaxHeight)
                {
                    bannerHeight += 16;
                    if (bannerHeight > bannerMaxHeight)
                        bannerHeight = bannerMaxHeight;
                } else
                {
                    bannerHeight = bannerMaxHeight;
                    bannerPhase++;
                }
                break;
            }
            if (bannerHeight == bannerMaxHeight)
            {
                g.setColor(0);
                // Every second row, from the top down to screenHeight - 80, is drawn black.
                drawScanlines(g, 0, Screen2.screenWidth, Screen2.screenHeight - bannerMaxHeight);
            }
            g.fillRect(0, 0, Screen2.screenWidth, bannerHeight);
            g.fillRect(0, Screen2.screenHeight - bannerHeight, Screen2.screenWidth, bannerHeight);
            if (bannerPhase != 0)
            {
                // Even dialogMode eases scrollX toward 0 by 32 per frame and puts the hint at a
                // quarter of the screen height; odd values slide the opponent portrait in from the
                // right by 32 per frame and put the hint at half height.
                if (dialogMode % 2 == 0)
                {
                    bannerX = Screen2.screenWidth;
                    if (scrollX < 0)
                        scrollX += 32;
                    else
                        scrollX = 0;
                    if (scrollX > 0)
                        scrollX = 0;
                    String hint = FrontEnd.wrapTextToWidth(getHintLabel(GameApp.playerIndices[0], lastShotZ), Screen2.screenWidth - 8);
                    FrontEnd.drawMultilineAt(g, FrontEnd.mainFont, hint, 4, Screen2.screenHeight >> 2);
                } else
                {
                    scrollX = 0 - VersusMenu.getPlayerSprite().frameWidth(0);
                    if (bannerX > Screen2.screenWidth - VersusMenu.getPlayerSprite().frameWidth(0))
                        bannerX -= 32;
                    else
                        bannerX = Screen2.screenWidth - VersusMenu.getPlayerSprite().frameWidth(0);
                    if (bannerX < Screen2.screenWidth - VersusMenu.getPlayerSprite().frameWidth(0))
                        bannerX = Screen2.screenWidth - VersusMenu.getPlayerSprite().frameWidth(0);
                    VersusMenu.drawOpponent(g, bannerX, Screen2.screenHeight - VersusMenu.getOpponentImage().getHeight() - FrontEnd.mainFont.getHeight());
                    String hint2 = FrontEnd.wrapTextToWidth(getHintLabel(GameApp.playerIndices[0], lastShotZ), Screen2.screenWidth - 8);
                    FrontEnd.drawMultilineAt(g, FrontEnd.mainFont, hint2, 4, Screen2.screenHeight >> 1);
                }
                // The prompt is wrapped onto two rows when it is wider than the screen minus three
                // symbol widths; otherwise it is centred on one row 14 above the bottom.
                if (FrontEnd.mainFont.measureWidth((new StringBuffer()).append("").append(MultiLingual.get(65)).append("").toString()) > (Screen2.screenWidth - FrontEnd.symbols.frameWidth(0) * 3))
                {
                    String shotAck = FrontEnd.wrapTextToWidth((new StringBuffer()).append("").append(MultiLingual.get(65)).append("").toString(), Screen2.screenWidth - FrontEnd.symbols.frameWidth(0));
                    FrontEnd.drawMultiline(g, FrontEnd.mainFont, shotAck, Screen2.screenHeight - 28);
                } else
                {
                    FrontEnd.drawCenteredText(g, FrontEnd.mainFont, (new StringBuffer()).append("").append(MultiLingual.get(65)).append("").toString(), Screen2.screenHeight - 14);
                }
            }
        }
        if (introTimer > 0)
        {
            FrontEnd.drawArrows(g, 1, 2, 0, 0xffffff);
        } else
        {
            FrontEnd.drawArrows(g, 1, 0, 0, 0xffffff);
        }
    }

    /**
     * Quit confirmation page, drawn while isHalftime is set.
     */
    private void drawResults(Graphics g)
    {
        drawBackground(g);
        FrontEnd.drawCenteredText(g, FrontEnd.titleFont, (new StringBuffer()).append("").append(MultiLingual.get(206)).append("").toString(), Screen2.toScreenY(20));
        FrontEnd.drawCenteredText(g, FrontEnd.titleFont, (new StringBuffer()).append("").append(MultiLingual.get(207)).append("").toString(), Screen2.toScreenY(48));
        FrontEnd.drawArrows(g, 1, 1, 0, 0xffffff);
    }

    /**
     * Load confirmation page, with its text chosen by game mode.
     */
    private void drawGameOver(Graphics g)
    {
        drawBackground(g);
        String label = "";
        BitmapFontMetrics font = FrontEnd.mainFont;
        FrontEnd.drawMultiline(g, font, label, Screen2.screenHeight - FrontEnd.titleFont.getHeight() * 4);
        if (gameMode == FrontEnd.modeChallenge)
            label = FrontEnd.wrapTextWithFont(font, (new StringBuffer()).append("").append(MultiLingual.get(257)).append("").toString(), Screen2.screenWidth - Screen2.toScreenX(8));
        else
            label = FrontEnd.wrapTextWithFont(font, (new StringBuffer()).append("").append(MultiLingual.get(258)).append("").toString(), Screen2.screenWidth - Screen2.toScreenX(8));
        FrontEnd.drawMultiline(g, font, label, Screen2.toScreenY(20));
        FrontEnd.drawArrows(g, 1, 1, 0, 0xffffff);
    }

    /**
     * Save confirmation page, with its text chosen by game mode.
     */
    private void drawCongrats(Graphics g)
    {
        drawBackground(g);
        String label = "";
        BitmapFontMetrics font = FrontEnd.mainFont;
        FrontEnd.drawMultiline(g, font, label, Screen2.screenHeight - FrontEnd.titleFont.getHeight() * 4);
        if (gameMode == FrontEnd.modeChallenge)
            label = FrontEnd.wrapTextWithFont(font, (new StringBuffer()).append("").append(MultiLingual.get(269)).append("").toString(), Screen2.screenWidth - Screen2.toScreenX(8));
        else
            label = FrontEnd.wrapTextWithFont(font, (new StringBuffer()).append("").append(MultiLingual.get(270)).append("").toString(), Screen2.screenWidth - Screen2.toScreenX(8));
        FrontEnd.drawMultiline(g, font, label, Screen2.toScreenY(20));
        FrontEnd.drawArrows(g, 1, 1, 0, 0xffffff);
    }

    /**
     * Restart confirmation page, drawn while isDebug is set.
     */
    private void drawHighScores(Graphics g)
    {
        drawBackground(g);
        FrontEnd.drawCenteredText(g, FrontEnd.titleFont, (new StringBuffer()).append("").append(MultiLingual.get(208)).append("").toString(), Screen2.toScreenY(20));
        FrontEnd.drawCenteredText(g, FrontEnd.titleFont, (new StringBuffer()).append("").append(MultiLingual.get(209)).append("").toString(), Screen2.toScreenY(42));
        FrontEnd.drawArrows(g, 1, 1, 0, 0xffffff);
    }

    private static void drawScanlines(Graphics g, int left, int right, int bottom)
    {
        g.setColor(0);
        for (int yy = 0; yy < bottom; yy += 2)
            g.drawLine(left, yy, right, yy);

    }

    /**
     * Result pages after the match. menuState 0 shows the player with a win text (states 2 and 5)
     * or a loss text; menuState 1 shows the scoreboard with names, scores, level and a sentence
     * from buildTitle, or the ending picture in state 5. A draw goes straight to page 1.
     */
    private void drawRanking(Graphics g)
    {
        int sy = Screen2.toScreenY(144);
        sy -= VersusMenu.sprites[0].frameHeight(0);
        // Character 3 draws its portrait lower, on a baseline of 160 instead of 144.
        if (GameApp.playerIndices[0] == 3)
        {
            sy = Screen2.toScreenY(160);
            sy -= VersusMenu.sprites[0].frameHeight(0);
        }
        if (lapScores[0] == lapScores[1])
            menuState = 1;
        switch (menuState)
        {
        default:
            break;

        case 1:
            if (activeIndex == 5)
            {
                drawCutscene(g);
                break;
            }
            drawBackground(g);
            FrontEnd.drawCenteredText(g, FrontEnd.titleFont, (new StringBuffer()).append("").append(MultiLingual.get(227)).append(" ").toString(), Screen2.toScreenY(8));
            FrontEnd.drawCenteredText(g, FrontEnd.titleFont, firstName, Screen2.toScreenY(40));
            FrontEnd.drawCenteredText(g, FrontEnd.titleFont, (new StringBuffer()).append("").append(lapScores[0]).toString(), Screen2.toScreenY(56));
            FrontEnd.drawCenteredText(g, FrontEnd.titleFont, player2Name, Screen2.toScreenY(80));
            FrontEnd.drawCenteredText(g, FrontEnd.titleFont, (new StringBuffer()).append("").append(lapScores[1]).toString(), Screen2.toScreenY(98));
            FrontEnd.drawCenteredText(g, FrontEnd.titleFont, buildLevelLabel(), Screen2.toScreenY(200) - 40);
            FrontEnd.drawMultiline(g, FrontEnd.mainFont, buildTitle(activeIndex), Screen2.toScreenY(232) - 25);
            break;

        case 0:
            drawBackground(g);
            if (activeIndex == 2 || activeIndex == 5)
            {
                if (!frontEndShown)
                {
                    FrontEnd.drawCenteredText(g, FrontEnd.mainFont, (new StringBuffer()).append("").append(MultiLingual.get(243)).append("").append(" ").append(firstName).toString(), 16);
                    VersusMenu.drawPlayer(g, Screen2.toScreenX(80), sy);
                    String shotMsg = FrontEnd.wrapTextToWidth(getShotLabel(GameApp.playerIndices[0], aiChoice), Screen2.toScreenY(200));
                    FrontEnd.drawMultiline(g, FrontEnd.mainFont, shotMsg, Screen2.toScreenY(224));
                }
            } else
            {
                FrontEnd.drawCenteredText(g, FrontEnd.titleFont, (new StringBuffer()).append("").append(MultiLingual.get(244)).append("").append(" ").append(firstName).toString(), 16);
                String shotMsg2 = FrontEnd.wrapTextToWidth((new StringBuffer()).append("").append(MultiLingual.get(226)).append("").toString(), Screen2.toScreenY(200));
                VersusMenu.drawPlayer(g, Screen2.toScreenX(80), sy);
                FrontEnd.drawMultiline(g, FrontEnd.mainFont, shotMsg2, Screen2.toScreenY(224) - 25);
            }
            break;
        }
        if (!frontEndShown)
            FrontEnd.drawArrows(g, 1, 0, 0, 0xffffff);
    }

    private void drawCutscene(Graphics g)
    {
        drawBackground(g);
        FrontEnd.endingSprite.drawFrame(g, 0, (Screen2.screenWidth >> 1) - (FrontEnd.endingSprite.frameWidth(0) >> 1), Screen2.toScreenY(80));
        String championsMsg = FrontEnd.wrapTextToWidth((new StringBuffer()).append("").append(MultiLingual.get(107)).append("").toString(), Screen2.screenWidth - Screen2.toScreenX(16));
        FrontEnd.drawMultilineAt(g, FrontEnd.mainFont, championsMsg, Screen2.toScreenX(8), Screen2.toScreenY(262));
    }

    private void drawFrame2(Graphics g)
    {
        try
        {
            // one-time setup on the first frame
            if (tickCounter == 0)
            {
                loadAnimator(0);
                loadAnimator(1);
                playAction(0, 8);
                setAnimation(2);
                tickCounter++;
            }
            int dx = 0;
            if (GlyphSheet.clipDirty)
            {
                g.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
                GlyphSheet.clipDirty = false;
            }
            if (sprites != null)
            {
                g.drawImage(sprites[0], 0, 0, 0);
            }
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    private boolean isOnPace()
    {
        if (cooldown2 > 0)
            return false;
        if (isIntro || finished || blingAwarded)
            return false;
        int cpuScore = currentAngle < 0 ? -(-currentAngle >> 16) : currentAngle >> 16;
        if (cpuScore < courtWidth)
            return true;
        return false;
    }

    public final void handleInput()
    {
        if (chasing && !isOnPace())
            chasing = false;
        if (!chasing)
        {
            updateRegular();
            return;
        } else
        {
            updateChasing();
            return;
        }
    }

    private void updateState2()
    {
        int shotChance = 0;
        int endY = 0;
        int dice = FrontEnd.randomRange(0, 100);
        comboCount = 0;
        // positions are 16.16 fixed point
        targetX = posX[actionIndex] - (offsetX < 0 ? -(-offsetX << 16) : offsetX << 16);
        targetY = posY[actionIndex] - (Screen2.toScreenY(64) < 0 ? -(-Screen2.toScreenY(64) << 16) : Screen2.toScreenY(64) << 16);
        ballStartX = posX[actionIndex];
        ballStartY = posY[actionIndex];
        int endX = (110 - offsetX) < 0 ? -(-(110 - offsetX) << 16) : (110 - offsetX) << 16;
        // 18.0 in fixed point
        endY = 1179648;
        pixelX = targetX < 0 ? -(-targetX >> 16) : targetX >> 16;
        pixelDestX = endX < 0 ? -(-endX >> 16) : endX >> 16;
        pixelY = targetY < 0 ? -(-targetY >> 16) : targetY >> 16;
        int dx = endX - targetX;
        int dy = endY - targetY;
        int deltaY = Math.abs(dy < 0 ? -(-dy >> 16) : dy >> 16) / pathLength;
        int deltaX = Math.abs(dx < 0 ? -(-dx >> 16) : dx >> 16) / pathLength;
        // precompute the arc of the lob, step by step
        for (int idx = 0; idx < pathLength; idx++)
        {
            if (pixelDestX < pixelX)
                pathPosX[idx] = pixelX - deltaX * idx;
            else
                pathPosX[idx] = pixelX + deltaX * idx;
            pathPosY[idx] = (pixelY - deltaY * idx) - arcHeights[idx];
            pathVelX[idx] = pathPosX[idx];
            pathVelY[idx] = (pixelY - deltaY * idx) + Screen2.toScreenY(64);
        }

        try
        {
            // Guarded because deltaX is 0 when the horizontal distance is under pathLength pixels.
            // A zero deltaY is divided as a single pixel step, so delayTicks is always set.
            if (deltaX > 0)
                dragX = FixedMath.div(dx, deltaX < 0 ? -(-deltaX << 16) : deltaX << 16);
            delayTicks = FixedMath.div(dy, Math.max(deltaY, 1) << 16);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (actionIndex == 0)
            if (meterSize <= 8)
            {
                pendingReset = true;
                dead = false;
                meterSize = 8;
            } else
            {
                pendingReset = false;
                dead = true;
            }
        else
        if (dice > shotChance)
        {
            pendingReset = true;
            dead = false;
            meterSize = 8;
        } else
        {
            pendingReset = false;
            dead = true;
        }
        phase = 6;
    }

    private void updateCarPhysics()
    {
        if (actionIndex == 0 && meterSize <= 8)
        {
            pendingReset = true;
            dead = false;
            meterSize = 8;
            updateState2();
            return;
        }
        dead = false;
        crashFlag = false;
        try
        {
            if (phase == 0)
            {
                targetX = posX[actionIndex];
                targetY = posY[actionIndex] - (80 < 0 ? -(-80 << 16) : 80 << 16);
                if (actionIndex == 0)
                {
                    if ((posY[actionIndex] < 0 ? -(-posY[actionIndex] >> 16) : posY[actionIndex] >> 16) >= 260)
                        targetY = posY[actionIndex] - (100 < 0 ? -(-100 << 16) : 100 << 16);
                    if ((posY[actionIndex] < 0 ? -(-posY[actionIndex] >> 16) : posY[actionIndex] >> 16) >= 300)
                        targetY = posY[actionIndex] - (120 < 0 ? -(-120 << 16) : 120 << 16);
                }
                ballStartX = posX[actionIndex];
                ballStartY = posY[actionIndex];
                int dice = meterSize * 2;
                if (actionIndex == 1)
                {
                    dice = FrontEnd.randomRange(2, 100);
                } else
                {
                    flashing = true;
                }
                FrontEnd.randomRange(0, 100);
                int dribbleThreshold = 0;
                int endX;
                if (dice <= 20)
                {
                    dribbleThreshold = 1;
                    endX = (Screen2.toScreenX(150) < 0 ? -(-Screen2.toScreenX(150) << 16) : Screen2.toScreenX(150) << 16) - offsetX;
                } else
                {
                    endX = (Screen2.toScreenX(150) < 0 ? -(-Screen2.toScreenX(150) << 16) : Screen2.toScreenX(150) << 16) - offsetX;
                }
                if (aiMode == 12 && posY[1] < posY[0] && gearStage == 4 && hasSpace())
                    crashFlag = true;
                if (actionIndex == 1 && (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) > (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) + basketballShadowSprite.frameHeight(0) && grabFlag > 0 && hasSpace())
                    crashFlag = true;
                int dx = endX - ballStartX;
                // 75.0 in fixed point
                int dy = 4915200 - ballStartY;
                int deltaY = Math.abs(dy < 0 ? -(-dy >> 16) : dy >> 16) / 5;
                if (deltaY < 10)
                    deltaY = 10;
                boostReady = deltaY > 15 && dribbleThreshold != 0;
                boolean lift = false;
                if (boostReady)
                {
                    int dribbleRoll = FrontEnd.randomRange(0, 100);
                    if (dribbleRoll < 50)
                        deltaY -= 8;
                    else
                        boostReady = false;
                }
                if ((posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) <= Screen2.toScreenY(270) && (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) > Screen2.toScreenY(240) && actionIndex == 0)
                {
                    int crashRoll = FrontEnd.randomRange(0, 100);
                    if (crashRoll > 50)
                        lift = true;
                }
                try
                {
                    dirX = FixedMath.div(dx, deltaY < 0 ? -(-deltaY << 16) : deltaY << 16);
                    dirY = FixedMath.div(dy, deltaY < 0 ? -(-deltaY << 16) : deltaY << 16);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                int dx1 = endX - targetX;
                // 18.0 in fixed point
                int dy1 = 1179648 - targetY;
                // The second leg's steps have a floor of 8. A boost subtracts 8 from that, but
                // stops at one step, so the divisions below never divide by zero.
                int deltaY2 = Math.abs(dy1 < 0 ? -(-dy1 >> 16) : dy1 >> 16) / 5;
                if (deltaY2 < 8)
                    deltaY2 = 8;
                if (boostReady)
                    deltaY2 = Math.max(deltaY2 - 8, 1);
                try
                {
                    dragX = FixedMath.div(dx1, deltaY2 < 0 ? -(-deltaY2 << 16) : deltaY2 << 16);
                    delayTicks = FixedMath.div(dy1, deltaY2 < 0 ? -(-deltaY2 << 16) : deltaY2 << 16);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (meterSize <= 8)
                {
                    pendingReset = true;
                    dead = false;
                    meterSize = 8;
                } else
                {
                    pendingReset = false;
                    dead = true;
                }
                // A dribble or the lift roll always requests a reset, after the height check.
                if (dribbleThreshold != 0 || lift)
                    pendingReset = true;
                ballSpeedTarget = Screen2.toScreenX(50);
                phase = 1;
            }
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    private void pickActiveCar()
    {
        for (int idx = 0; idx < 2; idx++)
        {
            int carX = posX[idx] < 0 ? -(-posX[idx] >> 16) : posX[idx] >> 16;
            int playerX = targetX < 0 ? -(-targetX >> 16) : targetX >> 16;
            int dx = playerX - carX;
            int carY = posY[idx] < 0 ? -(-posY[idx] >> 16) : posY[idx] >> 16;
            int playerY = targetY < 0 ? -(-targetY >> 16) : targetY >> 16;
            int dy = playerY - carY;
            int distance = dx * dx + dy * dy;
            // within 15 pixels
            if (distance <= 225)
            {
                phase = 0;
                actionIndex = idx;
                return;
            }
        }

    }

    public int posterChoice = 0;
    public String hintText = "";
    public int fadeIn = 0;
    public int menuState = 0;
    public int pixelX = 0;
    public int pixelY = 0;
    public int pixelDestX = 0;
    public int pathLength = 16;
    public int pathPosX[] = new int[pathLength];
    public int pathPosY[] = new int[pathLength];
    public int pathVelX[] = new int[pathLength];
    public int pathVelY[] = new int[pathLength];
    public int arcHeights[] = {
        0, 12, 24, 30, 32, 32, 32, 32, 32, 30, 
        28, 28, 22, 16, 12, 2
    };
    public boolean boostReady = false;
    public boolean crashFlag = false;
    public int aiChoice = 0;
    public int dialogMode;
   public byte[] hitOrder = {0, 1, 2};
   public int ballSpeedTarget = Screen2.toScreenX(50);
   private int currentPlayer = 0;
   public int timeSeconds = GameScreen.courtWidth;

   // Positions and speeds are 16.16 fixed point; the shifts by 16 convert them to whole pixels.
   private void updateState3() {
      int gr = 0;
      int gc = 0;
      int bl = 0;
      if (this.pendingReset) {
         this.dead = false;
      }

      if (this.dead) {
         this.pendingReset = false;
      }

      switch(this.phase) {
      case 0:
         return;
      case 1: {
         if (this.crashFlag) {
            int roll = FrontEnd.randomRange(0, 100);
            this.delayTicks = -roundFixed(FixedMath.mul(this.delayTicks, FixedMath.parse("0.3")));
            if (roll >= 0 && roll < 33) {
               this.dragX = FixedMath.mul(this.dragX, FixedMath.parse("0.3"));
            } else if (roll >= 34 && roll < 66) {
               // This branch sends the ball back the other way at 30% horizontal speed.
               this.dragX = FixedMath.mul(this.dragX, -FixedMath.parse("0.3"));
            } else {
               this.dragX = FixedMath.mul(this.dragX, FixedMath.parse("0.0"));
            }

            this.phase = 4;
            this.crashFlag = false;
            return;
         }

         this.delayTicks += this.gravity2;
         this.ballStartX += FixedMath.mul(GameApp.fp_deltatime, this.dirX * 15);
         this.targetX = this.ballStartX;
         if (this.actionIndex == 0 && this.meterSize >= 24) {
            this.pendingReset = false;
            this.dead = true;
         }

         if (this.actionIndex == 0 && this.meterSize <= 8) {
            this.pendingReset = true;
            this.dead = false;
         }

         if (this.ballStartY >= this.targetY) {
            if (this.pendingReset) {
               this.targetY += roundFixed(FixedMath.mul(GameApp.fp_deltatime, this.delayTicks * 75));
               this.ballStartY += roundFixed(FixedMath.mul(GameApp.fp_deltatime, this.dirY * 75));
            } else {
               this.targetY += roundFixed(FixedMath.mul(GameApp.fp_deltatime, this.delayTicks * 50));
               this.ballStartY += roundFixed(FixedMath.mul(GameApp.fp_deltatime, this.dirY * 50));
            }

            if ((this.ballStartY < 0 ? -(-this.ballStartY >> 16) : this.ballStartY >> 16) < 75) {
               this.ballStartY = 4915200;
            }
         } else {
            this.delayTicks = roundFixed(FixedMath.mul(this.delayTicks, FixedMath.parse("0.8")));
            this.phase = 5;
         }

         int screenX = Screen2.toScreenX(this.targetX < 0 ? -(-this.targetX >> 16) : this.targetX >> 16);
         int screenY = Screen2.toScreenY(this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16);
         int shadowY = Screen2.toScreenY(this.ballStartY < 0 ? -(-this.ballStartY >> 16) : this.ballStartY >> 16);
         if (this.pendingReset) {
            if (shadowY <= 75) {
               if (this.actionIndex == 0) {
                  if (this.isNearGoal(0)) {
                     this.endRound(1);
                     return;
                  }

                  this.endRound(2);
                  return;
               }

               if (this.isNearGoal(1)) {
                  this.endRound(1);
               } else {
                  this.endRound(2);
               }

               this.canDash = !this.canDash;
               return;
            }

            if (screenY - this.offsetY <= Screen2.screenHeight && screenY - this.offsetY >= 0 && screenX - this.offsetX >= 0 && screenX - this.offsetX <= Screen2.screenWidth) {
               break;
            }

            this.resetRound();
            this.randomizeAimRange();
            return;
         }

         if (!this.dead && screenY > 18 && screenY <= 32) {
            if (screenX >= 110 - Screen2.toScreenX(8) && screenX <= 110 + Screen2.toScreenX(8)) {
               if (this.actionIndex == 0) {
                  if (this.isNearGoal(0)) {
                     this.endRound(1);
                     return;
                  }

                  this.endRound(2);
                  return;
               }

               if (this.isNearGoal(1)) {
                  this.endRound(1);
               } else {
                  this.endRound(2);
               }

               this.canDash = !this.canDash;
               return;
            }

            break;
         }

         if (screenX >= 92 && screenX <= 128 && screenY <= 24 || screenY < 10) {
            this.delayTicks = -roundFixed(FixedMath.mul(this.delayTicks, FixedMath.parse("0.3")));
            this.dragX = FixedMath.mul(this.dragX, FixedMath.parse("0.3"));
            if (this.pendingReset) {
               if (this.actionIndex == 0) {
                  if (this.isNearGoal(0)) {
                     this.endRound(1);
                     return;
                  }

                  this.endRound(2);
               }

               return;
            }

            this.phase = 4;
         }

         if (screenY - this.offsetY <= Screen2.screenHeight && screenY - this.offsetY >= 0 && screenX - this.offsetX >= 0 && screenX - this.offsetX > Screen2.screenWidth) {
            return;
         }

         break;
      }
      case 2:
         this.targetX += this.dragX;
         this.targetY += this.delayTicks << 1;
         this.delayTicks += this.gravity2 << 2;
         if ((this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16) >= 75) {
            int landed = 0;
            if (this.currentPlayer == 0) {
               if (isEndState(this.currentAction)) {
               }
            } else {
               this.restartRound();
            }

            if (this.bumpCount > 0) {
               this.startTurn(this.hitOrder[2 - this.bumpCount]);
               break;
            }

            this.delayTicks = FixedMath.mul(this.delayTicks, FixedMath.parse("0.7"));
            this.restartRound();
            this.delayTicks = -this.delayTicks;
            return;
         }
         break;
      case 3:
         if ((this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16) < 75) {
            this.targetY = 4915200;
         }

         this.ballStartY = this.targetY;
         this.pickActiveCar();
         break;
      case 4:
         if (this.isBetweenLines((this.targetX + FixedMath.mul(GameApp.fp_deltatime, this.dragX * 50) < 0 ? -(-(this.targetX + FixedMath.mul(GameApp.fp_deltatime, this.dragX * 50)) >> 16) : this.targetX + FixedMath.mul(GameApp.fp_deltatime, this.dragX * 50) >> 16) - this.offsetX, this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16)) {
            this.targetX += FixedMath.mul(GameApp.fp_deltatime, this.dragX * 30);
         }

         this.targetY += roundFixed(FixedMath.mul(GameApp.fp_deltatime, this.delayTicks * 50));
         this.ballStartY += roundFixed(FixedMath.mul(GameApp.fp_deltatime, this.delayTicks * 5));
         this.delayTicks += this.gravity2;
         if (this.targetY >= this.ballStartY) {
            this.phase = 5;
            return;
         }
         break;
      case 5: {
         int nextX = (this.targetX + FixedMath.mul(GameApp.fp_deltatime, this.dragX * this.ballSpeedTarget) < 0 ? -(-(this.targetX + FixedMath.mul(GameApp.fp_deltatime, this.dragX * this.ballSpeedTarget)) >> 16) : this.targetX + FixedMath.mul(GameApp.fp_deltatime, this.dragX * this.ballSpeedTarget) >> 16) - this.offsetX;
         int bounced = 0;
         if (!this.isBetweenLines(nextX, this.ballStartY < 0 ? -(-this.ballStartY >> 16) : this.ballStartY >> 16)) {
            if (this.isBetweenLines(nextX, this.ballStartY < 0 ? -(-this.ballStartY >> 16) : this.ballStartY >> 16)) {
               this.dragX = FixedMath.mul(this.dragX, FixedMath.parse("0.6"));
            } else if (nextX > Screen2.toScreenX(150)) {
               if (this.dragX > FixedMath.parse("1.0")) {
                  this.dragX = -FixedMath.mul(this.dragX, FixedMath.parse("0.6"));
               } else {
                  this.dragX = FixedMath.parse("-0.6");
               }
            } else if (this.dragX < FixedMath.parse("-1.0")) {
               this.dragX = -FixedMath.mul(this.dragX, FixedMath.parse("0.6"));
            } else {
               this.dragX = FixedMath.parse("0.6");
            }
         }

         this.targetX += FixedMath.mul(GameApp.fp_deltatime, this.dragX * 30);
         this.targetY += FixedMath.mul(GameApp.fp_deltatime, this.delayTicks * Screen2.toScreenY(50));
         this.delayTicks += this.gravity2;
         if (this.targetY >= this.ballStartY && this.delayTicks > 0) {
            if (this.delayTicks < 131072) {
               this.targetY = this.ballStartY;
               if (this.ballSpeedTarget > 0) {
                  this.ballSpeedTarget -= 4;
                  return;
               }

               this.ballSpeedTarget = 0;
               this.phase = 3;
               return;
            }

            if (this.isBetweenLines(nextX, this.ballStartY < 0 ? -(-this.ballStartY >> 16) : this.ballStartY >> 16)) {
               this.dragX = FixedMath.mul(this.dragX, FixedMath.parse("0.6"));
            } else {
               this.dragX = -FixedMath.mul(this.dragX, FixedMath.parse("0.6"));
            }

            this.delayTicks = -FixedMath.mul(this.delayTicks, FixedMath.parse("0.75"));
            this.pickActiveCar();
            return;
         }
         break;
      }
      case 6: {
         int screenX = Screen2.toScreenX(this.targetX < 0 ? -(-this.targetX >> 16) : this.targetX >> 16) - this.offsetX;
         int screenY = Screen2.toScreenY(this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16);
         if (this.comboCount >= this.pathLength) {
            this.comboCount = 0;
            if (this.actionIndex == 0) {
               if (this.isNearGoal(0)) {
                  this.endRound(1);
               } else {
                  this.endRound(2);
               }
            } else {
               if (this.isNearGoal(1)) {
                  this.endRound(1);
               } else {
                  this.endRound(2);
               }

               this.canDash = !this.canDash;
            }
         } else {
            // Replay the recorded path, converting whole pixels back to fixed point.
            this.targetX = this.pathPosX[this.comboCount] + this.offsetX < 0 ? -(-(this.pathPosX[this.comboCount] + this.offsetX) << 16) : this.pathPosX[this.comboCount] + this.offsetX << 16;
            this.targetY = this.pathPosY[this.comboCount] - this.offsetY < 0 ? -(-(this.pathPosY[this.comboCount] - this.offsetY) << 16) : this.pathPosY[this.comboCount] - this.offsetY << 16;
            this.ballStartX = this.pathVelX[this.comboCount] + this.offsetX < 0 ? -(-(this.pathVelX[this.comboCount] + this.offsetX) << 16) : this.pathVelX[this.comboCount] + this.offsetX << 16;
            this.ballStartY = this.pathVelY[this.comboCount] - this.offsetY < 0 ? -(-(this.pathVelY[this.comboCount] - this.offsetY) << 16) : this.pathVelY[this.comboCount] - this.offsetY << 16;
            ++this.comboCount;
         }

         if (screenY - this.offsetY <= Screen2.screenHeight && screenY - this.offsetY >= 0 && screenX - this.offsetX >= 0 && screenX - this.offsetX > Screen2.screenWidth) {
            return;
         }
         break;
      }
      default:
         break;
      }

   }

   private void restartRound() {
      this.resetRound();
   }

   private void resetRound() {
      if (this.cooldown > 0) {
         return;
      }

      this.initPositions();
      this.phase = 0;
      if (this.currentPlayer == 0) {
         this.posX[1] = 7208960;
         this.posY[1] = 9830400;
         this.posX[0] = 7208960;
         this.posY[0] = 5898240;
         this.actionIndex = 1;
         this.setAnimation(3);
         this.playAction(1, 8);
      } else {
         this.posX[0] = 7208960;
         this.posY[0] = 9830400;
         this.posX[1] = 7208960;
         this.posY[1] = 5898240;
         this.actionIndex = 0;
         this.setAnimation(1);
         this.playAction(33, 8);
      }

      this.attackStep = 0;
      if (this.phase == 0) {
      }

      this.aiMode = 0;
      this.bumpCount = 0;
      this.comboIndex = 0;
      this.randomizeAimRange();
      if (this.isOver) {
         this.jumpPower[this.currentPlayer] -= 4915200;
         this.isOver = false;
      }

      if (this.jumpPower[this.currentPlayer] < 0) {
         this.jumpPower[this.currentPlayer] = 0;
      }

   }

   private void clearMotion() {
      this.dragX = 0;
      this.delayTicks = 0;
   }

   private void endRound(int points) {
      this.timeSeconds = this.currentAngle < 0 ? -(-this.currentAngle >> 16) : this.currentAngle >> 16;
      this.dragX = 0;
      this.delayTicks = 0;
      this.targetX = 110 - (this.aimSprite.frameWidth(0) >> 1) < 0 ? -(-(110 - (this.aimSprite.frameWidth(0) >> 1)) << 16) : 110 - (this.aimSprite.frameWidth(0) >> 1) << 16;
      this.targetY = 1179648;
      this.phase = 2;
      this.stepIndex = this.shiftTable.length - 1;
      this.currentPlayer = this.actionIndex;
      if (this.actionIndex == 1) {
         if (isClimbState(this.currentAnim)) {
            this.currentPlayer = 0;
         }
      } else if (isClimbState(this.currentAction)) {
         this.currentPlayer = 1;
      }

      if (points == 0) {
         this.lapScores[this.currentPlayer]++;
      } else if (points == 1) {
         this.lapScores[this.currentPlayer] += 2;
      } else if (points == 2) {
         this.lapScores[this.currentPlayer] += 3;
      }

      this.spawnTimed(110, 18, 16711680, 8);
      this.pendingReset = false;
      if (points > 0 && this.actionIndex == 0) {
         this.cooldown = 30;
      }

      this.candidateIndex = -1;
   }

   private void tickTimers() {
      if (this.invulnTimer > 0) {
         --this.invulnTimer;
      }

      if (this.blockTimer > 0) {
         --this.blockTimer;
      }

      if (this.hitCooldown > 0) {
         --this.hitCooldown;
      }

      if (this.bounceCooldown > 0) {
         --this.bounceCooldown;
      }

      if (this.attackCount > 0) {
         --this.attackCount;
      }

   }

   private void unlockRewards() {
      GameApp.blingUnlocked[GameApp.playerIndices[0]]++;
      if (GameApp.blingUnlocked[GameApp.playerIndices[0]] > 3) {
         GameApp.blingUnlocked[GameApp.playerIndices[0]] = 3;
      }

      if (GameApp.blingUnlocked[GameApp.playerIndices[0]] <= 3) {
         this.blingAwarded = true;
      }

      switch(GameApp.iCurrentLevel) {
      case 0:
         GameApp.unlockLevel(0);
         GameApp.iLocation = 0;
         break;
      case 1:
         GameApp.unlockLevel(1);
         GameApp.iLocation = 1;
         break;
      case 2:
         GameApp.unlockLevel(2);
         GameApp.iLocation = 2;
         break;
      case 3:
         GameApp.unlockLevel(3);
         GameApp.iLocation = 3;
         break;
      case 4:
         GameApp.unlockAllLevels();
         GameApp.iLocation = 0;
         break;
      case 5:
         GameApp.unlockAllLevels();
         GameApp.iLocation = 1;
         break;
      case 6:
         GameApp.unlockAllLevels();
         GameApp.iLocation = 2;
         break;
      default:
         break;
      }

      GameApp.autoSave();
   }

   private void updateRoundTimer() {
      this.currentAngle -= GameApp.fp_deltatime;
      if (GameApp.bAlwaysDraw) {
         this.lapScores[0] = 1;
         this.lapScores[1] = 1;
      }

      if (GameApp.bAlwaysWin) {
         this.lapScores[0] = 1;
         this.lapScores[1] = 0;
      }

      if (GameApp.bAlwaysLose) {
         this.lapScores[0] = 0;
         this.lapScores[1] = 1;
      }

      if (this.currentAngle <= 0) {
         this.currentAngle = 0;
         if (this.cooldown2 > 90) {
            this.cooldown2 = 0;
            this.autoSaveTimer = 0;
            if (this.lapScores[0] < this.lapScores[1]) {
               activeIndex = 3;
               GameApp.deleteGame();
            } else if (this.lapScores[0] > this.lapScores[1]) {
               activeIndex = 2;
               if (gameMode == FrontEnd.modeChallenge) {
                  if (GameApp.iCurrentLevel < VersusMenu.defaultOpponents[GameApp.playerIndices[0]].length - 1) {
                     GameApp.iCurrentLevel++;
                     this.unlockRewards();
                     this.saveHighscore(this.lapScores[0]);
                  } else {
                     GameApp.deleteGame();
                     activeIndex = 5;
                  }
               } else {
                  this.saveHighscore(this.lapScores[0]);
               }
            } else {
               if (gameMode == FrontEnd.modeChallenge) {
               }

               this.saveHighscore(this.lapScores[0]);
               activeIndex = 6;
            }

            this.bannerPhase = 0;
            this.aiChoice = FrontEnd.randomRange(0, 3);
            this.finished = true;
            return;
         }

         ++this.cooldown2;
      }

   }

   private void saveHighscore(int score) {
      if (gameMode == FrontEnd.modeQuick) {
         if (score > GameApp.highscoreQuickplay.minPriority(GameApp.playerIndices[0])) {
            GameApp.highscoreQuickplay.setEntry(GameApp.playerIndices[0], this.lapScores[0], this.lapScores[1], VersusMenu.playerName(GameApp.playerIndices[1]));
            GameApp.saveQuickScores();
            this.highscoreFlashTimer = 60;
         }
      } else if (score > GameApp.highscoreChallenge.minPriority(GameApp.playerIndices[0])) {
         GameApp.highscoreChallenge.setEntry(GameApp.playerIndices[0], this.lapScores[0], this.lapScores[1], VersusMenu.playerName(GameApp.playerIndices[1]));
         GameApp.saveChallengeScores();
         this.highscoreFlashTimer = 60;
      }

   }

   public static void readQuickSave(DataInputStream dis) throws IOException {
      try {
         GameApp.iLocation = dis.readInt();
         GameApp.iCurrentLevel = dis.readInt();
         GameApp.playerIndices[0] = dis.readInt();
         GameApp.playerIndices[1] = dis.readInt();
         VersusMenu.setPlayer(0, GameApp.playerIndices[0]);
         VersusMenu.setPlayer(1, GameApp.playerIndices[1]);
         firstName = VersusMenu.playerName(GameApp.playerIndices[0]);
         player2Name = VersusMenu.playerName(GameApp.playerIndices[1]);
         GameApp.iCurrentHeadgear = dis.readInt();
         GameApp.iCurrentEyewear = dis.readInt();
         GameApp.iCurrentTop = dis.readInt();
         GameApp.iCurrentBling = dis.readInt();
         currentLevel = GameApp.iLocation;
         GameApp.gameScreen.lapScores[0] = dis.readInt();
         GameApp.gameScreen.lapScores[1] = dis.readInt();
         frameCount = dis.readInt();
      } catch (Exception e) {
         e.printStackTrace();
      }

      isDebug = false;
      challengeSaveDirty = false;
      isMuted = false;
   }

   public static void writeQuickSave(DataOutputStream dos) {
      try {
         // The city (iLocation) is written first; readQuickSave also copies it into currentLevel.
         dos.writeInt(GameApp.iLocation);
         dos.writeInt(GameApp.iCurrentLevel);
         dos.writeInt(GameApp.playerIndices[0]);
         dos.writeInt(GameApp.playerIndices[1]);
         dos.writeInt(GameApp.iCurrentHeadgear);
         dos.writeInt(GameApp.iCurrentEyewear);
         dos.writeInt(GameApp.iCurrentTop);
         dos.writeInt(GameApp.iCurrentBling);
         dos.writeInt(GameApp.gameScreen.lapScores[0]);
         dos.writeInt(GameApp.gameScreen.lapScores[1]);
         dos.writeInt(frameCount);
         GameApp.iQuickLoadAvailable = 1;
      } catch (Exception e) {
         e.printStackTrace();
      }

      GameApp.autoSave();
      isDebug = false;
      challengeSaveDirty = false;
      isMuted = false;
   }

   public static void readChallengeSave(DataInputStream dis) throws IOException {
      try {
         GameApp.iLocation = dis.readInt();
         GameApp.iCurrentLevel = dis.readInt();
         GameApp.playerIndices[0] = dis.readInt();
         GameApp.playerIndices[1] = dis.readInt();
         GameApp.iCurrentHeadgear = dis.readInt();
         GameApp.iCurrentEyewear = dis.readInt();
         GameApp.iCurrentTop = dis.readInt();
         GameApp.iCurrentBling = dis.readInt();
         currentLevel = GameApp.iLocation;
         GameApp.gameScreen.lapScores[0] = dis.readInt();
         GameApp.gameScreen.lapScores[1] = dis.readInt();
         frameCount = dis.readInt();
      } catch (Exception e) {
         e.printStackTrace();
      }

      isDebug = false;
      challengeSaveDirty = false;
      isMuted = false;
   }

   public static void writeChallengeSave(DataOutputStream dos) {
      try {
         dos.writeInt(GameApp.iLocation);
         dos.writeInt(GameApp.iCurrentLevel);
         dos.writeInt(GameApp.playerIndices[0]);
         dos.writeInt(GameApp.playerIndices[1]);
         dos.writeInt(GameApp.iCurrentHeadgear);
         dos.writeInt(GameApp.iCurrentEyewear);
         dos.writeInt(GameApp.iCurrentTop);
         dos.writeInt(GameApp.iCurrentBling);
         dos.writeInt(GameApp.gameScreen.lapScores[0]);
         dos.writeInt(GameApp.gameScreen.lapScores[1]);
         dos.writeInt(frameCount);
         GameApp.iChallengeLoadAvailable = 1;
      } catch (Exception e) {
         e.printStackTrace();
      }

      GameApp.autoSave();
      isDebug = false;
      challengeSaveDirty = false;
      isMuted = false;
   }

   public static void writeLocation(DataOutputStream dos) {
      try {
         dos.writeInt(GameApp.iLocation);
         dos.writeInt(GameApp.iCurrentLevel);
         dos.writeInt(GameApp.playerIndices[0]);
         dos.writeInt(GameApp.playerIndices[1]);
         dos.writeInt(GameApp.iCurrentHeadgear);
         dos.writeInt(GameApp.iCurrentEyewear);
         dos.writeInt(GameApp.iCurrentTop);
         dos.writeInt(GameApp.iCurrentBling);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void readLocation(DataInputStream dis) throws IOException {
      try {
         GameApp.iLocation = dis.readInt();
         GameApp.iCurrentLevel = dis.readInt();
         GameApp.playerIndices[0] = dis.readInt();
         GameApp.playerIndices[1] = dis.readInt();
         GameApp.iCurrentHeadgear = dis.readInt();
         GameApp.iCurrentEyewear = dis.readInt();
         GameApp.iCurrentTop = dis.readInt();
         GameApp.iCurrentBling = dis.readInt();
         currentLevel = GameApp.iLocation + 1;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void recalcLayout() {
      this.ball.bounds.height = 0;

      for(int index = 0; index < this.ball.items.size(); ++index) {
         Command item;
         if (!(item = (Command)this.ball.items.elementAt(index)).hidden) {
            this.ball.bounds.height += FrontEnd.mainFont.getHeight();
         }
      }

   }

   private void setupScene() {
      this.buildMenuItems();
      this.ball.addItem(this.actionButton);
      this.ball.addItem(this.frontWheel);
      this.ball.addItem(this.challengeLoadItem);
      this.ball.addItem(this.item4);
      this.ball.addItem(this.bottomList);
      this.ball.addItem(this.bottomSensor);
      this.ball.currentScreen = this;
      this.recalcLayout();
      this.ball.bounds.width = (short)Screen2.screenWidth;
      this.ball.bounds.x = 0;
      this.ball.bounds.y = (short)((Screen2.screenHeight - this.ball.bounds.height) / 2);
      this.ball.start();
   }
    public int robotSrcX = 0;
    public int robotSrcY = 0;
    public int ballDstX = 0;
    public int ballDstY = 0;
    public int dashDelay = FixedMath.parse("60");
    public int dashTimer = FixedMath.parse("60");
    public int dashRate = FixedMath.parse("92");
    public int walkRate = FixedMath.parse("15");
    public int stepCounter = 0;
    public int menuTicks = 0;
    public int lastTargetX;
    public int lastTargetY;
    public int swingPhase;

    private void buildMenuItems()
    {
        actionButton.label = new TextLabel(FrontEnd.titleFont, "" + MultiLingual.get(198));
        angleResetButton.label = new TextLabel(FrontEnd.mainFont, "CHEAT: WIN");
        frontWheel.label = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(199));
        challengeLoadItem.label = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(200));
        hood.label = new TextLabel(FrontEnd.mainFont, (SoundManager.soundEnabled ? "" + MultiLingual.get(204) : "" + MultiLingual.get(205)));
        bottomSensor.label = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(201));
        item4.label = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(253));
        bottomList.label = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(254));
    }

    private void resetMenu()
    {
        buildMenuItems();
        ball.layout();
        ball.start();
    }

    private void updateChasing()
    {
        if (menuTicks < 4)
        {
            menuTicks++;
            resetMenu();
        }
        if (isKeyPressed(32768) || isKeyPressed(16))
        {
            if (isHalftime)
            {
                isHalftime = false;
                chasing = false;
                clearChannels();
                updateLogic();
                Application.setAppLoading();
                GameApp.bGameInProgress = false;
                GameApp.openMenu();
                menuTicks = 0;
            }
            else
            {
                if (challengeSaveDirty)
                {
                    challengeSaveDirty = false;
                    chasing = true;
                    Application.setAppLoading();
                    frameCount = (currentAngle < 0 ? -(-currentAngle >> 16) : currentAngle >> 16);
                    if (gameMode == FrontEnd.modeQuick)
                    {
                        GameApp.saveQuickGame();
                    }
                    else
                    {
                        GameApp.saveChallengeGame();
                    }
                    pauseNoticeTimer = 60;
                }
                else if (isMuted)
                {
                    isMuted = false;
                    chasing = true;
                    resetRound();
                    randomizeAimRange();
                    resetGame();
                    if (gameMode == FrontEnd.modeQuick)
                    {
                        GameApp.loadQuickGame();
                        currentAngle = (frameCount < 0 ? -(-frameCount << 16) : frameCount << 16);
                    }
                    else
                    {
                        GameApp.loadChallengeGame();
                        currentAngle = (frameCount < 0 ? -(-frameCount << 16) : frameCount << 16);
                    }
                    loadImages();
                    chasing = true;
                    downHeld = 60;
                }
                else if (isDebug)
                {
                    Application.setAppLoading();
                    isDebug = false;
                    resetGame();
                    menuTicks = 0;
                    chasing = true;
                    restartTimer = 60;
                }
            }
        }
        if (isKeyPressed(65536) && chasing)
        {
            if (isDebug)
            {
                isDebug = false;
            }
            if (isHalftime)
            {
                isHalftime = false;
                fireHeld = 60;
            }
            if (challengeSaveDirty)
            {
                challengeSaveDirty = false;
            }
            if (isMuted)
            {
                isMuted = false;
            }
            menuTicks = 0;
        }

        if (isKeyPressed(4) && chasing && Screen2.cheatUnlocked)
        {
            lapScores[0] = FrontEnd.randomRange(10, 50);
            lapScores[1] = 0;
            currentAngle = 0;
            chasing = false;
        }
        if (chasing)
        {
            ball.handleInput();
        }
    }

    private void paintMenu(Graphics g)
    {
        if (frontEndShown)
        {
            GameApp.frontEnd.paintVsScreen(g, true);
        }
        else
        {
            if (isHalftime || isDebug)
            {
                return;
            }
            if (GlyphSheet.clipDirty)
            {
                g.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
                GlyphSheet.clipDirty = false;
            }
            ColorUtil.setColor(g, 0);
            if (GlyphSheet.clipDirty)
            {
                g.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
                GlyphSheet.clipDirty = false;
            }
            g.fillRect(-8, -8, Screen2.screenWidth + 16, Screen2.screenHeight + 32);
            FrontEnd.drawSelection(g, ball);
            ball.render(g);
            FrontEnd.drawArrows(g, 1, 0, 0, 16777215);
        }
        if (ball.getSelected() == bottomList)
        {
            if (gameMode == FrontEnd.modeQuick)
            {
                if (GameApp.iQuickLoadAvailable == 0)
                {
                    if (Screen2.screenHeight < 160)
                    {
                        drawCross(g, 10);
                        return;
                    }
                    drawCross(g, 16);
                    return;
                }
            }
            else
            {
                if (GameApp.iChallengeLoadAvailable == 0)
                {
                    if (Screen2.screenHeight < 160)
                    {
                        drawCross(g, 10);
                        return;
                    }
                    drawCross(g, 16);
                    return;
                }
            }
        }
    }

    private static void drawCross(Graphics g, int dim)
    {
        int x = (Screen2.screenWidth >> 1) - (dim >> 1);
        int y = (Screen2.screenHeight >> 1) - (dim >> 1) + FrontEnd.mainFont.getHeight() + 8;
        g.setColor(16711680);
        g.drawLine(x, y, x + dim, y + dim);
        g.drawLine(x, y + dim, x + dim, y);
        g.drawLine(x - 1, y, x + dim - 1, y + dim);
        g.drawLine(x - 1, y + dim, x + dim - 1, y);
        g.drawLine(x - 2, y, x + dim - 2, y + dim);
        g.drawLine(x - 2, y + dim, x + dim - 2, y);
        g.drawLine(x + 1, y, x + dim + 1, y + dim);
        g.drawLine(x + 1, y + dim, x + dim + 1, y);
        g.drawLine(x + 2, y, x + dim + 2, y + dim);
        g.drawLine(x + 2, y + dim, x + dim + 2, y);
    }

    private void updateGame()
    {
        try
        {
            int ballX = 0;
            int ballDX = 0;
            int ballDY = 0;
            int ballISize = 0;
            int animFrameIndex = 0;
            final int xSelf = posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16;
            final int ySelf = posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16;
            final int xOther = posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16;
            final int pty2Anim = posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16;
            if (pty2Anim < 75)
            {
                posY[1] += FixedMath.mul(GameApp.fp_deltatime, durationIdle);
            }

            if (isSpecialState(currentAction) && !isCrouchState(currentAnim))
            {
                if (!isNearGoal(0))
                {
                    startGrab(xSelf, ySelf, xOther, pty2Anim);
                }
                else
                {
                    aiMode = 1;
                }
            }
            if ((currentAngle < 0 ? -(-currentAngle >> 16) : currentAngle >> 16) >= courtCenter
                    && phase == 0 && actionIndex == 0)
            {
                aiMode = 1;
            }
            if (actionIndex == 1)
            {
                durationIdle = FixedMath.parse(lookupKeys[GameApp.playerIndices[1]]);
            }
            else
            {
                durationIdle = FixedMath.parse(lookupKeys[GameApp.playerIndices[1]]) + 1310720;
            }
            if (aiMode == 14)
            {
                return;
            }

            if ((phase == 3 || phase == 5) && aiMode != 0)
            {
                actionIndex = -1;
                if (phase == 5)
                {
                    if (direction == 1)
                    {
                        setAnimation(1);
                    }
                    if (direction == 0)
                    {
                        setAnimation(3);
                    }
                    if (direction == 2)
                    {
                        setAnimation(2);
                    }
                    if (direction == 3)
                    {
                        setAnimation(0);
                    }
                }
                aiMode = 0;
            }
            else
            {
                if (phase == 4 || isEndState(currentAction))
                {
                    pickFacing(false);
                    return;
                }
                updateTurn();
                switch (aiMode)
                {
                    case 0:
                    {
                        final int xt = targetX;
                        final int yt = targetY;

                        if (phase != 0)
                        {
                            if (Math.abs(xt - posX[1]) > Math.abs(yt - posY[1]))
                            {
                                if (xt >= posX[1])
                                {
                                    walkForward();
                                }
                                else
                                {
                                    walkBackward();
                                }
                            }
                            else if (yt >= posY[1])
                            {
                                moveDown();
                            }
                            else
                            {
                                jumpUp();
                            }
                            if (!isMovingState(currentAnim))
                            {
                                if (direction == 1)
                                {
                                    setAnimation(5);
                                }
                                if (direction == 0)
                                {
                                    setAnimation(7);
                                }
                                if (direction == 2)
                                {
                                    setAnimation(6);
                                }
                                if (direction == 3)
                                {
                                    setAnimation(4);
                                }
                            }
                        }
                        else if (actionIndex == 1)
                        {
                            pickRandomTarget();
                        }
                        else
                        {
                            aiMode = 1;
                        }
                        break;
                    }
                    case 1:
                    {
                        if (isMovingState(currentAnim))
                        {
                            if (hasSpace())
                            {
                                updateStance(false);
                                break;
                            }
                            int aimX = posX[0];
                            int aimY = posY[0];
                            if (isFireState(currentAction))
                            {
                                aimX = posX[0] - (aimSource.getOffsetX(0) < 0 ? -(-aimSource.getOffsetX(0) << 16) : aimSource.getOffsetX(0) << 16);
                            }
                            else if (isLeftState(currentAction))
                            {
                                aimX = posX[0] + (aimSource.getOffsetX(0) < 0 ? -(-aimSource.getOffsetX(0) << 16) : aimSource.getOffsetX(0) << 16);
                            }
                            else if (isIdleState(currentAction))
                            {
                                aimY = posY[0] - (aimSource.getOffsetY(0) < 0 ? -(-aimSource.getOffsetY(0) << 16) : aimSource.getOffsetY(0) << 16);
                            }
                            else if (isRightState(currentAction))
                            {
                                aimY = posY[0] + (aimSource.getOffsetY(0) < 0 ? -(-aimSource.getOffsetY(0) << 16) : aimSource.getOffsetY(0) << 16);
                            }
                            if (Math.abs(aimX - posX[1]) > Math.abs(aimY - posY[1]))
                            {
                                if (aimX > posX[1])
                                {
                                    walkForward();
                                }
                                else
                                {
                                    walkBackward();
                                }
                            }
                            else if (aimY > posY[1])
                            {
                                moveDown();
                            }
                            else
                            {
                                jumpUp();
                            }
                            break;
                        }
                        else if (isGroundState(currentAnim))
                        {
                            if (aiCooldown == 0)
                            {
                                if (posY[0] > posY[1])
                                {
                                    direction = 0;
                                    setAnimation(7);
                                    aiMode = 9;
                                }
                                else
                                {
                                    pickRandomTarget();
                                }
                                aiCooldown = reactionDelays[GameApp.playerIndices[1]]
                                        - 5 * GameApp.iCurrentLevel;
                            }
                            else
                            {
                                aiCooldown--;
                            }
                        }
                        break;
                    }
                    case 2:
                    {
                        if (hasSpace() && (isDeadState(currentAction) || isGroundState(currentAction)) && isNearGoal(0) && isNearGoal(1))
                        {
                            aiMode = 3;
                            setAnimation(29);
                            break;
                        }
                        int n18 = 7208960;
                        int zt = 4915200;

                        int gapX = Math.abs(n18 - posX[1]);
                        int gapY = Math.abs(zt - posY[1]);
                        if (direction == 1)
                        {
                            setAnimation(26);
                        }
                        if (direction == 0)
                        {
                            setAnimation(28);
                        }
                        if (direction == 2)
                        {
                            setAnimation(27);
                        }
                        if (direction == 3)
                        {
                            setAnimation(25);
                        }
                        randomizeAimRange();
                        int gapUnitsX = (gapX < 0 ? -(-gapX >> 16) : gapX >> 16);
                        int gapUnitsY = (gapY < 0 ? -(-gapY >> 16) : gapY >> 16);
                        int roll;
                        if (gapUnitsX <= aimRange && gapUnitsY <= aimRange && (roll = FrontEnd.randomRange(0, 100)) < teamSpeeds[GameApp.playerIndices[1]])
                        {
                            aiMode = 3;
                            setAnimation(29);
                            break;
                        }
                        if (gapX > gapY)
                        {
                            if (n18 > posX[1])
                            {
                                walkForward();
                                break;
                            }
                            walkBackward();
                            break;
                        }
                        else
                        {
                            if (zt > posY[1])
                            {
                                moveDown();
                                break;
                            }
                            jumpUp();
                            break;
                        }
                    }
                    case 3:
                    {
                        if (!isWinState(currentAnim))
                        {
                            setAnimation(29);
                            break;
                        }
                        return;
                    }
                    case 4:
                    {
                        if (aiAnimator.frameIndex == aiAnimator.frameCount - 3)
                        {
                            updateCarPhysics();
                            break;
                        }
                        return;
                    }
                    case 6:
                    {
                        if (phase == 0)
                        {
                            if (actionIndex == 1)
                            {
                                randomizeAimRange();
                                aiMode = 2;
                                break;
                            }
                            if (hasSpace())
                            {
                                if (shouldTurn(aimIndex))
                                {
                                    int roll;
                                    if ((roll = FrontEnd.randomRange(0, 100)) < attackChances[GameApp.playerIndices[1]] && isGroundState(currentAction))
                                    {
                                        updateStance(false);
                                    }
                                    break;
                                }
                                break;
                            }
                            else
                            {
                                int roll;
                                // The roll >= 0 test is always true for a 0..100 range, so this is
                                // a plain 40% chance to go to mode 1.
                                if ((roll = FrontEnd.randomRange(0, 100)) >= 0 && roll < 40)
                                {
                                    aiMode = 1;
                                    break;
                                }
                                break;
                            }
                        }
                        else
                        {
                            if (phase != 3 && phase != 5)
                            {
                                break;
                            }
                            if (aiMode == 0)
                            {
                                return;
                            }
                            aiMode = 0;
                            break;
                        }
                    }
                    case 7:
                    {
                        if (!hasSpace())
                        {
                            pickRandomTarget();
                        }
                        else if (aiReady)
                        {
                            if (swingCounter < 1)
                            {
                                aiMode = 7;
                                setAnimation(currentAnim);
                                swingCounter++;
                                break;
                            }
                            swingCounter = 0;
                            int roll = FrontEnd.randomRange(0, 100);
                            if (roll < defenseChances[GameApp.playerIndices[1]] + GameApp.iCurrentLevel * 10)
                            {
                                actionIndex = 1;
                                pickRandomTarget();
                                int action = currentAction;
                                switch (aimIndex)
                                {
                                    case 0:
                                        action = 16;
                                        break;
                                    case 1:
                                        action = 13;
                                        break;
                                    case 2:
                                        action = 15;
                                        break;
                                    case 3:
                                        action = 14;
                                        break;
                                }
                                playAction(action, 8);
                            }
                            break;
                        }
                        break;
                    }
                    case 8:
                    {
                        if (aiReady)
                        {
                            if (waitCounter > 8)
                            {
                                if (direction == 1)
                                {
                                    setAnimation(1);
                                }
                                if (direction == 0)
                                {
                                    setAnimation(3);
                                }
                                if (direction == 2)
                                {
                                    setAnimation(2);
                                }
                                if (direction == 3)
                                {
                                    setAnimation(0);
                                }
                                aiMode = 1;
                                waitCounter = 0;
                                break;
                            }
                            waitCounter++;
                            break;
                        }
                        else
                        {
                            break;
                        }
                    }
                    case 9:
                    {
                        // 110 - offsetX converted to 16.16; offsetX 10 gives 100 << 16 = 6553600.
                        final int wlo = 110 - offsetX < 0 ? -(-(110 - offsetX) << 16) : 110 - offsetX << 16;
                        final int zlo = 4915200;
                        final int gapX = Math.abs(wlo - posX[1]);
                        final int gapY = Math.abs(zlo - posY[1]);
                        aimRange = FrontEnd.randomRange(5, 15);
                        if (posY[1] > posY[0])
                        {
                            aimRange = 5;
                        }
                        final int gapUnitsX = (gapX < 0 ? -(-gapX >> 16) : gapX >> 16);
                        final int gapUnitsY = (gapY < 0 ? -(-gapY >> 16) : gapY >> 16);
                        if (gapUnitsX <= aimRange && gapUnitsY <= aimRange)
                        {
                            if (aiMode != 12)
                            {
                                if (ySelf > pty2Anim)
                                {
                                    aiMode = 12;
                                    setAnimation(12);
                                    break;
                                }
                                moveToward(xSelf, ySelf + 32);
                                break;
                            }
                        }
                        else if (gapX > gapY)
                        {
                            if (wlo > posX[1])
                            {
                                walkForward();
                                break;
                            }
                            walkBackward();
                            break;
                        }
                        else
                        {
                            if (zlo > posY[1])
                            {
                                moveDown();
                                break;
                            }
                            jumpUp();
                            break;
                        }
                        break;
                    }
                    case 12:
                    {
                        if (holdTicks > 30)
                        {
                            holdTicks = 0;
                            direction = 1;
                            setAnimation(5);
                            aiMode = 1;
                            break;
                        }
                        holdTicks++;
                        FrontEnd.randomRange(0, 100);
                        if (!hasSpace())
                        {
                            if (!isNearGoal(0))
                            {
                                startGrab(xSelf, ySelf, xOther, pty2Anim);
                                break;
                            }
                            aiMode = 1;
                            break;
                        }
                        else
                        {
                            // Starts a hop only once: swingPhase 0 and gearStage not 4. hitY is the
                            // take-off Y; swingTopY is 12 screen units above it.
                            if (isAirState(currentAction) && gearStage != 4 && swingPhase == 0)
                            {
                                hitY = (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16);
                                swingTopY = hitY - Screen2.toScreenY(12);
                                rightTargetY = (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) - aimSource.getOffsetY(0) - offsetY;
                                swingPhase = 1;
                                gearStage = 4;
                            }
                            switch (gearStage)
                            {
                                case 0:
                                {
                                    return;
                                }
                                default:
                                {
                                    break;
                                }
                                case 4:
                                {
                                    if (swingPhase == 1)
                                    {
                                        setAnimation(34);
                                        // swingPhase 1 rises at countdown units per second until
                                        // swingTopY; swingPhase 2 falls back to hitY, then resets
                                        // gearStage and swingPhase to 0.
                                        if (posY[1] > (swingTopY < 0 ? -(-swingTopY << 16) : swingTopY << 16))
                                        {
                                            posY[1] -= FixedMath.mul(GameApp.fp_deltatime, countdown);
                                            break;
                                        }
                                        swingPhase = 2;
                                        break;
                                    }
                                    else
                                    {
                                        if (swingPhase == 2)
                                        {
                                            if (posY[1] < (hitY < 0 ? -(-hitY << 16) : hitY << 16))
                                            {
                                                posY[1] += FixedMath.mul(GameApp.fp_deltatime, countdown);
                                                break;
                                            }
                                            aiAnimator.frameIndex = 0;
                                            gearStage = 0;
                                            setAnimation(phase == 0 ? 12 : 1);
                                            aiMode = 12;
                                            swingPhase = 0;
                                            break;
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    case 13:
                    {
                        // Holds the animation on its second-last frame. With aiPlan (attack level) left it
                        // recovers and scores; otherwise the round ends and jumpPower[1] drops by
                        // 25 (1638400 in 16.16), floored at 0.
                        if (aiAnimator.frameIndex >= aiAnimator.frameCount - 2)
                        {
                            aiAnimator.frameIndex = aiAnimator.frameCount - 2;
                            if (aiPlan > 0)
                            {
                                startRecover();
                                lapScores[1]++;
                                break;
                            }
                            endRound(0);
                            jumpPower[1] -= 1638400;
                            if (jumpPower[1] < 0)
                            {
                                jumpPower[1] = 0;
                            }
                            aiMode = 14;
                            break;
                        }
                        else
                        {
                            break;
                        }
                    }
                    case 14:
                    case 16:
                    {
                        break;
                    }
                    case 15:
                    {
                        if (prevCandidate == candidateIndex)
                        {
                            if (candidateWait > candidateWaitMax)
                            {
                                if (prevCandidate == 0 && aimIndex == 0)
                                {
                                    candidateWait = 0;
                                    direction = 1;
                                    updateStance(false);
                                    candidateIndex = -1;
                                    break;
                                }
                                if (prevCandidate == 2 && aimIndex == 3)
                                {
                                    candidateWait = 0;
                                    direction = 2;
                                    updateStance(false);
                                    candidateIndex = -1;
                                    break;
                                }
                                if (prevCandidate == 4 && aimIndex == 1)
                                {
                                    candidateWait = 0;
                                    direction = 0;
                                    updateStance(false);
                                    candidateIndex = -1;
                                    break;
                                }
                                if (prevCandidate == 6 && aimIndex == 2)
                                {
                                    candidateWait = 0;
                                    direction = 3;
                                    updateStance(false);
                                    candidateIndex = -1;
                                    break;
                                }
                            }
                            else
                            {
                                candidateWait++;
                            }
                            aiMode = 15;
                            if (prevCandidate < 7)
                            {
                                candidateIndex++;
                            }
                            else
                            {
                                candidateIndex = 0;
                            }
                            if (candidateIndex > 7)
                            {
                                candidateIndex = 7;
                            }
                            if (!isBetweenLines(ringX[candidateIndex], ringY[candidateIndex]))
                            {
                                aiMode = 18;
                                if (ringX[candidateIndex] <= 48)
                                {
                                    setTarget(xOther + 64, pty2Anim + 2);
                                }
                                else if (ringX[candidateIndex] >= 175)
                                {
                                    setTarget(xOther - 64, pty2Anim + 2);
                                }
                                if (ringY[candidateIndex] <= 75)
                                {
                                    setTarget(xOther, pty2Anim + 48);
                                }
                                candidateIndex = -1;
                                break;
                            }
                            chooseFacing(candidateIndex);
                            if (!isGroundState(currentAction))
                            {
                                aiMode = 6;
                                candidateIndex = -1;
                                break;
                            }
                        }
                        if (!isNear(1, ringX[candidateIndex], ringY[candidateIndex]))
                        {
                            moveToward(ringX[candidateIndex], ringY[candidateIndex]);
                            break;
                        }
                        prevCandidate = candidateIndex;
                        break;
                    }
                    case 17:
                    {
                        if (!isNear(1, ringX[candidateIndex], ringY[candidateIndex]))
                        {
                            moveToward(ringX[candidateIndex], ringY[candidateIndex]);
                            break;
                        }
                        aiMode = 15;
                        if (!isGroundState(currentAction))
                        {
                            aiMode = 6;
                            candidateIndex = -1;
                            break;
                        }
                        prevCandidate = candidateIndex;
                        break;
                    }
                    case 18:
                    {
                        if (!isNear(1, lastTargetX, lastTargetY))
                        {
                            moveToward(lastTargetX, lastTargetY);
                            break;
                        }
                        if (phase == 0)
                        {
                            if (actionIndex == 0)
                            {
                                int roll;
                                if ((roll = FrontEnd.randomRange(0, 100)) > 0 && roll <= 33)
                                {
                                    pickRandomTarget();
                                    break;
                                }
                                if (roll > 34 && roll <= 66)
                                {
                                    pickFacing(false);
                                    break;
                                }
                                aiMode = 1;
                                break;
                            }
                            else
                            {
                                int roll;
                                if ((roll = FrontEnd.randomRange(0, 100)) > 0 && roll <= 33)
                                {
                                    pickRandomTarget();
                                    break;
                                }
                                if (roll > 34 && roll <= 66)
                                {
                                    pickFacing(false);
                                    break;
                                }
                                randomizeAimRange();
                                aiMode = 2;
                                break;
                            }
                        }
                        else
                        {
                            aiMode = 0;
                            break;
                        }
                    }
                    default:
                        break;
                }
            }
        }
        catch (Exception ex)
        {
            Exception ex2 = ex;
            ex.printStackTrace();
        }
    }

    private void randomizeAimRange()
    {
        if (canDash)
        {
            aimRange = FrontEnd.randomRange(5, 10);
            return;
        }
        final int n;
        if ((n = FrontEnd.randomRange(0, 100)) > 50)
        {
            aimRange = FrontEnd.randomRange(minAimRange, centerRadius);
            return;
        }
        aimRange = FrontEnd.randomRange(5, 10);
    }

    private void pickRandomTarget()
    {
        setTarget(FrontEnd.randomRange(48, 175), FrontEnd.randomRange(75 + (aiAnimator
                .height() >> 1), 165 - (aiAnimator.height() >> 1)));
    }

	public boolean airborne = false;
	public int frameTick;

	private void setTarget(int x, int y) {
		int pixelX;
		int pixelY;
		if (posX[1] < 0) {
			pixelX = -(-posX[1] >> 16);
		} else {
			pixelX = posX[1] >> 16;
		}
		if (posY[1] < 0) {
			pixelY = -(-posY[1] >> 16);
		} else {
			pixelY = posY[1] >> 16;
		}

		aiMode = 18;
		lastTargetX = x;
		lastTargetY = y;

		if (actionIndex == 1) {
			if (lastTargetX < pixelX) {
				direction = 2;
				setAnimation(27);
			} else if (lastTargetX > pixelX) {
				direction = 3;
				setAnimation(25);
			}

			if (lastTargetY > pixelY) {
				direction = 1;
				setAnimation(26);
			} else {
				direction = 0;
				setAnimation(28);
			}
		} else {
			if (lastTargetX < pixelX) {
				direction = 2;
				setAnimation(6);
			} else if (lastTargetX > pixelX) {
				direction = 3;
				setAnimation(4);
			}

			if (lastTargetY > pixelY) {
				direction = 1;
				setAnimation(5);
			} else {
				direction = 0;
				setAnimation(7);
			}
		}
	}

	private void startGrab(int x, int y, int fromX, int fromY) {
		candidateWaitMax = FrontEnd.randomRange(3, 12);
		setRingPoints(x, y);

		if (candidateIndex < 0 && hasSpace() && y > 87) {
			candidateIndex = pickDirection(fromX, fromY, x, y);
			chooseFacing(candidateIndex);
			aiMode = 17;
		}
	}

	private void moveToward(int tx, int ty) {
		if (isHurtState(currentAnim)) {
			return;
		}

		if (posX[1] < ((tx < 0) ? -(-tx << 16) : tx << 16)) {
			direction = 3;
			if (!isMovingState(currentAnim)) {
				setAnimation(4);
			}

			if (posX[1] + FixedMath.mul(GameApp.fp_deltatime, durationIdle) >= ((tx < 0) ? -(-tx << 16) : tx << 16)) {
				posX[1] = (tx < 0) ? -(-tx << 16) : tx << 16;
			} else {
				posX[1] += FixedMath.mul(GameApp.fp_deltatime, durationIdle);
			}
		} else if (posX[1] > ((tx < 0) ? -(-tx << 16) : tx << 16)) {
			direction = 2;
			if (!isMovingState(currentAnim)) {
				setAnimation(6);
			}

			if (posX[1] - FixedMath.mul(GameApp.fp_deltatime, durationIdle) <= ((tx < 0) ? -(-tx << 16) : tx << 16)) {
				posX[1] = (tx < 0) ? -(-tx << 16) : tx << 16;
			} else {
				posX[1] -= FixedMath.mul(GameApp.fp_deltatime, durationIdle);
			}
		} else if (posY[1] < ((ty < 0) ? -(-ty << 16) : ty << 16)) {
			direction = 1;
			if (!isMovingState(currentAnim)) {
				setAnimation(5);
			}

			if (posY[1] + FixedMath.mul(GameApp.fp_deltatime, durationIdle) >= ((ty < 0) ? -(-ty << 16) : ty << 16)) {
				posY[1] = (ty < 0) ? -(-ty << 16) : ty << 16;
			} else {
				posY[1] += FixedMath.mul(GameApp.fp_deltatime, durationIdle);
			}
		} else if (posY[1] > ((ty < 0) ? -(-ty << 16) : ty << 16)) {
			direction = 0;
			if (!isMovingState(currentAnim)) {
				setAnimation(7);
			}

			if (posY[1] - FixedMath.mul(GameApp.fp_deltatime, durationIdle) <= ((ty < 0) ? -(-ty << 16) : ty << 16)) {
				posY[1] = (ty < 0) ? -(-ty << 16) : ty << 16;
			} else {
				posY[1] -= FixedMath.mul(GameApp.fp_deltatime, durationIdle);
			}
		}
	}

	private void walkForward() {
		if (isGroundState(currentAnim) || isDeadState(currentAnim)) {
			return;
		}

		direction = 3;

		if (actionIndex == 1 && phase == 0) {
			setAnimation(25);
		} else {
			setAnimation(4);
		}

		if (hasSpace() && posX[1] + FixedMath.mul(GameApp.fp_deltatime, durationIdle) >= posX[0] - ((aimSource.frameWidth(0) < 0)
				? -(-aimSource.frameWidth(0) << 16)
				: aimSource.frameWidth(0) << 16)) {
			posY[1] += FixedMath.mul(GameApp.fp_deltatime, durationIdle);
		} else {
			posX[1] += FixedMath.mul(GameApp.fp_deltatime, durationIdle);
		}

		direction = 3;
	}

	private void updateStance(boolean keepState) {
		if (isHurtState(currentAction)) {
			return;
		}

		if (direction == 1) {
			setAnimation(17);
		}
		if (direction == 0) {
			setAnimation(20);
		}
		if (direction == 2) {
			setAnimation(18);
		}
		if (direction == 3) {
			setAnimation(19);
		}

		frameTick++;
		if (frameTick > 6) {
			frameTick = 0;
			dragX = FixedMath.mul(dragX, FixedMath.parse("2.8"));
			delayTicks = FixedMath.mul(delayTicks, FixedMath.parse("0.4"));
			targetX = posX[actionIndex];
			targetY = posY[actionIndex] - 4194304;
			ballStartX = posX[actionIndex];
			ballStartY = posY[actionIndex] - 0x100000;
			int minY = 0x4B0000;
			if (ballStartY < minY) {
				ballStartY = minY;
			}

			phase = 5;

			return;
		}

		if (!keepState) {
			aiMode = 7;
		}
	}

	private void walkBackward() {
		if (isGroundState(currentAnim)) {
			return;
		}

		if (actionIndex == 1 && phase == 0) {
			setAnimation(27);
		} else {
			setAnimation(6);
		}

		if (!hasSpace() || posX[1] - FixedMath.mul(GameApp.fp_deltatime, durationIdle) > posX[0] + ((aimSource.frameWidth(0) < 0)
				? -(-aimSource.frameWidth(0) << 16)
				: aimSource.frameWidth(0) << 16)) {
			posX[1] -= FixedMath.mul(GameApp.fp_deltatime, durationIdle);
		} else {
			posY[1] += FixedMath.mul(GameApp.fp_deltatime, durationIdle);
		}

		direction = 2;
	}

	private void pickFacing(boolean force) {
		if (force) {
			direction = FrontEnd.randomRange(0, 3);
		}

		if (actionIndex == 1) {
			if (direction == 1) {
				setAnimation(31);
			}
			if (direction == 0) {
				setAnimation(33);
			}
			if (direction == 2) {
				setAnimation(30);
			}
			if (direction == 3) {
				setAnimation(32);
			}
		} else {
			if (direction == 1) {
				setAnimation(1);
			}
			if (direction == 0) {
				setAnimation(3);
			}
			if (direction == 2) {
				setAnimation(2);
			}
			if (direction == 3) {
				setAnimation(0);
			}
		}

		aiMode = 6;
	}

	private void jumpUp() {
		if (isGroundState(currentAnim) || isDeadState(currentAnim)) {
			return;
		}

		direction = 0;

		if (actionIndex == 1 && phase == 0) {
			setAnimation(28);
		} else {
			setAnimation(7);
		}

		if (hasSpace()) {
			if (posY[1] - FixedMath.mul(GameApp.fp_deltatime, durationIdle) >= posY[0] + ((aimSource.frameHeight(0) < 0)
					? -(-aimSource.frameHeight(0) << 16)
					: aimSource.frameHeight(0) << 16) || posY[1] - FixedMath.mul(GameApp.fp_deltatime, durationIdle) <= 5963776) {
				posX[1] += FixedMath.mul(GameApp.fp_deltatime, durationIdle);
			} else {
				posY[1] -= FixedMath.mul(GameApp.fp_deltatime, durationIdle);
			}
		} else if (posY[1] - FixedMath.mul(GameApp.fp_deltatime, durationIdle) > 4915200) {
			posY[1] -= FixedMath.mul(GameApp.fp_deltatime, durationIdle);
		}

		direction = 0;
	}

	private void moveDown() {
		if (isGroundState(currentAnim)) {
			return;
		}

		if (actionIndex == 1 && phase == 0) {
			setAnimation(26);
		} else {
			setAnimation(5);
		}

		if (!hasSpace() || posY[1] + FixedMath.mul(GameApp.fp_deltatime, durationIdle) < posY[0] - ((aimSource.frameHeight(
				0) < 0) ? -(-aimSource.frameHeight(0) << 16) : aimSource.frameHeight(0) << 16)) {
			posY[1] += FixedMath.mul(GameApp.fp_deltatime, durationIdle);
		} else {
			posX[1] -= FixedMath.mul(GameApp.fp_deltatime, durationIdle);
		}

		direction = 1;
	}

	private void updateTurn() {
		int j;
		int k;
		if (posX[1] < 0) {
			j = -(-posX[1] >> 16);
		} else {
			j = posX[1] >> 16;
		}

		if (posY[1] < 0) {
			k = -(-posY[1] >> 16);
		} else {
			k = posY[1] >> 16;
		}

		if (isInsideCenter(j, k)) {
			return;
		}

		// Outside the centre the direction turns around (3 and 2, 0 and 1 swap). Nothing changes
		// while aiReady is false.
		if ((direction != 3) || !aiReady) {
		} else {
			direction = 2;
			return;
		}
		if ((direction != 2) || !aiReady) {
		} else {
			direction = 3;
			return;
		}
		if ((direction != 0) || !aiReady) {
		} else {
			direction = 1;
			return;
		}
		if ((direction != 1) || !aiReady) {
		} else {
			direction = 0;
		}
	}

	private void startRecover() {
		if (aiPlan > 0) {
			aiPlan--;
		}
		aiMode = 13;
		setAnimation(24);

		int j;
		if (posY[1] < 0) {
			j = -(-posY[1] >> 16);
		} else {
			j = posY[1] >> 16;
		}

		rightTargetY = j - aimSource.frameHeight(0) - offsetY;
		if (canDash) {
			canDash = false;
		}
	}

	private void startKnockdown() {
		aiMode = 4;
		setAnimation(21);
	}

	private void setAnimation(int i) {
		int j = i;

		if (isHurtState(j) && energy[2 + roundIndex] <= 0x140000) {
			return;
		}

		aiReady = false;

		if (GameApp.playerIndices[1] == 6) {
			if (j == 10) {
				j = 11;
			} else if (j == 11) {
				j = 10;
			}
		}

		if (GameApp.playerIndices[1] != 1) {
			if (j == 23) {
				j = 22;
			} else if (j == 22) {
				j = 23;
			}
		}

		if (aiAnimator == null) {
			return;
		}

		// walking animations only restart once the current one has finished
		if ((j == 4) || (j == 6) || (j == 7) || (j == 5) || (j == 25) || (j == 27) || (j == 28) || (j == 26)) {
			if (aiAnimator.frameIndex >= aiAnimator.frameCount - 1) {
			} else {
				return;
			}
		}

		currentAnim = j;

		switch (currentAnim) {
			case 11 :
				direction = 3;
				break;
			case 9 :
				direction = 1;
				break;
			case 10 :
				direction = 2;
				break;
			case 8 :
				direction = 0;
				break;
			case 4 :
				direction = 3;
				break;
			case 5 :
				direction = 1;
				break;
			case 6 :
				direction = 2;
				break;
			case 7 :
				direction = 0;
				break;
			case 1 :
				direction = 1;
				break;
			case 3 :
				direction = 0;
				break;
			case 2 :
				direction = 2;
				break;
			case 0 :
				direction = 3;
				break;
		}

		if (actionIndex == 0) {
			switch (currentAnim) {
				case 28 :
				case 8 :
					j = 7;
					break;
				case 26 :
				case 9 :
					j = 5;
					break;
				case 10 :
				case 27 :
					j = 6;
					break;
				case 11 :
				case 25 :
					j = 4;
					break;
				case 30 :
					j = 2;
					break;
				case 31 :
					j = 1;
					break;
				case 32 :
					j = 0;
					break;
				case 33 :
					j = 3;
					break;
			}
		}

		if (isHurtState(j)) {
			if (energy[2 + roundIndex] > 0) {
				energy[2 + roundIndex] -= 25 << 16;

				if (((energy[2 + roundIndex] < 0)
						? -(-energy[2 + roundIndex] >> 16)
						: energy[2 + roundIndex] >> 16) < 0) {
					energy[2 + roundIndex] = 0;
				}
			}

			jumpPower[1] += 15 << 16;
			if (((jumpPower[1] < 0) ? -(-jumpPower[1] >> 16) : jumpPower[1] >> 16) > 100) {
				jumpPower[1] = 100 << 16;
				canAutoFire = true;
			}
		}
		aiAnimator.setAnimation(j);
	}

	private void playAction(int action, int priority) {
		boolean flag = false;
		actionLocked = flag;

		if (GameApp.playerIndices[0] == 6) {
			if (action == 10) {
				action = 11;
			} else if (action == 11) {
				action = 10;
			}
		}

		if (GameApp.playerIndices[0] != 1) {
			if (action == 23) {
				action = 22;
			} else if (action == 22) {
				action = 23;
			}
		}

		if (animator == null) {
			return;
		}

		if ((actionIndex == 0) && (phase != 1) && (phase != 6) && (phase != 2) && (phase != 3) && (phase != 5)
				&& (phase != 4)) {
			flag = false;
		} else {
			flag = true;
		}

		if (flag) {
			switch (action) {
				case 25 :
					action = 4;
					break;
				case 27 :
					action = 6;
					break;
				case 28 :
					action = 7;
					break;
				case 26 :
					action = 5;
					break;
				case 31 :
					action = 1;
					break;
				case 33 :
					action = 3;
					break;
				case 32 :
					action = 0;
					break;
				case 30 :
					action = 2;
					break;
			}
		}

		animator.setAnimation(action);

		if (currentAction != action) {
			currentAction = action;

			if (isHurtState(currentAction)) {
				if (energy[activeIndex2] > 0) {
					energy[activeIndex2] -= 15 << 16;

					if (((energy[activeIndex2] < 0)
							? -(-energy[activeIndex2] >> 16)
							: energy[activeIndex2] >> 16) < 0) {
						energy[activeIndex2] = 0;
					}
				}

				jumpPower[0] += 15 << 16;
				if (((jumpPower[0] < 0) ? -(-jumpPower[0] >> 16) : jumpPower[0] >> 16) > 100) {
					canAutoFire = true;
					jumpPower[0] = 100 << 16;
				}
			}
		}
	}

	private void applyAction(int i) {
		int j = i;

		if (actionIndex == 0) {
			playAction(j, 8);
			posY[actionIndex] = (18
					+ Screen2.toScreenY(courtLengths[GameApp.playerIndices[0]])
					< 0)
					? -(-(18 + Screen2.toScreenY(courtLengths[GameApp.playerIndices[0]])) << 16)
					: (18 + Screen2.toScreenY(courtLengths[GameApp.playerIndices[0]])) << 16;
		} else {
			setAnimation(j);
			posY[actionIndex] = (18
					+ courtLengths[GameApp.playerIndices[1]] < 0)
					? -(-(18 + courtLengths[GameApp.playerIndices[1]]) << 16)
					: (18 + courtLengths[GameApp.playerIndices[1]]) << 16;
		}
	}

	private void updateAi() {
		if ((phase == 1) || (phase == 6) || (phase == 4)) {
			return;
		}

		if (actionIndex == 0) {
			baseX = FixedMath.parse(animNames[GameApp.playerIndices[0]]);
		} else {
			baseX = FixedMath.parse(animNames[GameApp.playerIndices[0]]) + 0x140000;
		}

		switch (attackStep) {
			case 0 :
				int k;
				int i1;
				int j1;
				int k1;

				if (!isMovingState(currentAction) && !isGroundState(currentAction)
						&& !isDeadState(currentAction)) {
					if (isAirState(currentAction)) {
						if (!isKeyHeld(16)) {
							flashing = true;
						}
					} else if (isWinState(currentAction)) {
						if (actionIndex != 0) {
							playAction(3, 8);
						} else {
							updateMovement();

							if (!isKeyHeld(16)) {
							}
						}
					} else if (isEndState(currentAction) && bumpCount < 2 && isKeyPressed(16)) {
						if (attackCount <= 0) {
							attackCount = 12;

							return;
						}

						if (jumpPower[0] >= 100 << 16) {
							bumpCount++;
							hitOrder[bumpCount] = 2;
							comboIndex = bumpCount;
						}

						attackCount = 0;

						return;
					}
				} else {
					if ((phase == 0) || (phase == 5)) {
						if (isKeyPressed(2)) {
							if (hitCooldown <= 0) {
								hitCooldown = 12;

								return;
							}

							if (energy[activeIndex2] > 0x140000 && actionIndex == 0) {
								playAction(10, 7);

								airborne = true;
							}

							hitCooldown = 0;

							return;
						} else if (isKeyPressed(4)) {
							if (bounceCooldown <= 0) {
								bounceCooldown = 12;

								return;
							}

							if (energy[activeIndex2] > 0x140000 && actionIndex == 0) {
								playAction(11, 7);

								airborne = true;
							}

							bounceCooldown = 0;

							return;
						} else if (isKeyPressed(1)) {
							if (isDeadState(currentAction)) {
								if (invulnTimer <= 0) {
									invulnTimer = 12;
								} else {
									if (grabFlag == 0) {
										if (posY[0] < 0) {
											grabX = -(-posY[0] >> 16);
										} else {
											grabX = posY[0] >> 16;
										}

										grabMinX = grabX - (aimSource.frameHeight(0) + 3);

										int flag = ((posY[0] < 0) ? -(-posY[0] >> 16) : posY[0] >> 16)
												- aimSource.frameHeight(0) - offsetY;

										grabOffset = flag;
										grabFlag = 1;
									}
								}
							} else if (invulnTimer <= 0) {
								invulnTimer = 12;
							} else {
								if (energy[activeIndex2] > 0x140000 && actionIndex == 0) {
									playAction(8, 7);

									airborne = true;
								}

								invulnTimer = 0;
							}

							return;
						} else if (isKeyPressed(8)) {
							if (blockTimer <= 0) {
								blockTimer = 12;

								return;
							}

							if (energy[activeIndex2] > 0x140000 && actionIndex == 0) {
								playAction(9, 7);
								airborne = true;
							}

							blockTimer = 0;

							return;
						}
					}

					if (isKeyPressed(16)) {
						if (actionIndex == 1) {
							i1 = Math.abs(posX[1] - posX[0]);
							j1 = Math.abs(posY[1] - posY[0]);
							if (((i1 < 0) ? -(-i1 >> 16) : i1 >> 16) <= Screen2.toScreenX(20)
									&& ((j1 < 0) ? -(-j1 >> 16) : j1 >> 16) <= Screen2.toScreenY(20)) {
								if (inStance && shouldTurn(aimIndex)) {
									switch (aimIndex) {
										case 0 :
											k1 = 20;
											break;
										case 2 :
											k1 = 18;
											break;
										case 3 :
											k1 = 19;
											break;
										case 1 :
											k1 = 17;
											break;
										default :
											k1 = currentAction;
											break;
									}

									playAction(k1, 8);

									actionIndex = 0;

									if (direction == 1) {
										setAnimation(13);
									}
									if (direction == 0) {
										setAnimation(16);
									}
									if (direction == 2) {
										setAnimation(15);
									}
									if (direction == 3) {
										setAnimation(14);
									}

									aiMode = 8;
								}

								inStance = inStance ? false : true;
							}
						} else {
							counter++;

							if ((actionIndex == 0) && (phase == 0)) {
								guardPush = 10 << 16;
								chooseDirection(false, false);
							}
						}
					}

					updateMovement();
				}

				if (!isKeyHeld(2) && !isKeyHeld(4) && !isKeyHeld(1) && !isKeyHeld(8)
						&& (isMovingState(currentAction) || isDeadState(currentAction))) {
					switch (aimIndex) {
						default :
							k = 0;
							break;

						case 0 :
							if (actionIndex == 0) {
								k = 33;
							} else {
								k = 3;
							}

							break;

						case 1 :
							if (actionIndex == 0) {
								k = 31;
							} else {
								k = 1;
							}

							break;

						case 2 :
							if (actionIndex == 0) {
								k = 30;
							} else {
								k = 2;
							}

							break;

						case 3 :
							if (actionIndex == 0) {
								k = 32;
							} else {
								k = 0;
							}

							break;
					}

					if (actionIndex == 0) {
						playAction(k, 8);

						return;
					}

					if (isNearGoal(0)) {
						if (isDeadState(currentAction) && !actionLocked) {
							break;
						}

						playAction(12, 2);

						return;
					}

					playAction(k, 2);
				}
				break;

			default :
				break;
		}
	}



	public int rallyCounter = 0;



	// Moves player 0 by the held direction keys; the other player blocks the way.
	private void updateMovement() {
		int screenX1 = posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16;
		int screenX = screenX1 - offsetX;
		int screenY1 = posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16;
		int screenY = screenY1 - offsetY;
		int targetScreenX = (posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) - offsetX;
		int targetScreenY = posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16;
		targetScreenY -= offsetY;
		short halfW = aimSource.frameWidth(0);
		short halfH = aimSource.frameHeight(0);
		if (isEndState(currentAction)) return;

		if (isKeyHeld(2) && !isKeyHeld(8) && !isKeyHeld(1)) {
			screenX1 = (posX[0] - FixedMath.mul(GameApp.fp_deltatime, baseX)) < 0 ? -(-(posX[0] - FixedMath.mul(GameApp.fp_deltatime, baseX)) >> 16) : (posX[0] - FixedMath.mul(GameApp.fp_deltatime, baseX)) >> 16;
			screenX1 -= offsetX;
			screenY1 = posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16;
			screenY1 -= aimSource.frameHeight(0);
			screenY1 -= offsetY;
			boolean blocked = screenX > targetScreenX - halfW;
			blocked = blocked && screenX < targetScreenX + halfW;
			blocked = blocked && screenY > targetScreenY - halfH;
			blocked = blocked && screenY < targetScreenY + halfH;
			blocked = blocked && screenX > targetScreenX;

			if (isOnLeftHalf(screenX1, screenY1) && !blocked) {
				posX[0] -= FixedMath.mul(GameApp.fp_deltatime, baseX);
			}

			aimIndex = 2;
			int action = phase == 0 && actionIndex == 0 ? 27 : 6;
			if (actionLocked || currentAction != action)
				playAction(action, 8);
		}
		if (isKeyHeld(4) && !isKeyHeld(8) && !isKeyHeld(1)) {
			screenX1 = (posX[0] + FixedMath.mul(GameApp.fp_deltatime, baseX)) < 0 ? -(-(posX[0] + FixedMath.mul(GameApp.fp_deltatime, baseX)) >> 16) : (posX[0] + FixedMath.mul(GameApp.fp_deltatime, baseX)) >> 16;
			screenX1 -= offsetX;
			screenY1 = posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16;
			screenY1 -= aimSource.frameHeight(0);
			screenY1 -= offsetY;
			boolean blocked = screenX > targetScreenX - halfW;
			blocked = blocked && screenX < targetScreenX + halfW;
			blocked = blocked && screenY > targetScreenY - halfH;
			blocked = blocked && screenY < targetScreenY + halfH;
			blocked = blocked && screenX < targetScreenX;

			if (isOnRightHalf(screenX1, screenY1) && !blocked) {
				posX[0] += FixedMath.mul(GameApp.fp_deltatime, baseX);
			}

			aimIndex = 3;
			int animState1 = phase == 0 && actionIndex == 0 ? 25 : 4;
			if (actionLocked || currentAction != animState1)
				playAction(animState1, 8);
		}
		// a downed player moves only once both timers have run out
		if (isKeyHeld(1) && (!isDeadState(currentAction) || invulnTimer <= 0 && grabFlag <= 0)) {
			screenY1 = posY[0] - FixedMath.mul(GameApp.fp_deltatime, baseX);
			screenY1 = (screenY1 < 0 ? -(-screenY1 >> 16) : screenY1 >> 16) - aimSource.frameHeight(0);
			screenY1 -= offsetY;
			screenX1 = (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX;
			if (isLowerBound(screenY1) && isOnLeftHalf(screenX1, screenY1)
					&& isOnRightHalf(screenX1, screenY1)) {
				// check collision
				if (screenX > targetScreenX - halfW && screenX < targetScreenX + halfW
						&& (screenY > targetScreenY - halfH && screenY < targetScreenY + halfH)) {
					if (screenY <= targetScreenY) {
						posY[0] -= FixedMath.mul(GameApp.fp_deltatime, baseX);
					}
				} else {
					posY[0] -= FixedMath.mul(GameApp.fp_deltatime, baseX);
				}
			} else {
				// slide sideways around the obstacle
				if (!isBelowRightLine(screenX1 - (aimSource.frameWidth(0) >> 1), screenY1)) {
					posX[0] -= FixedMath.mul(GameApp.fp_deltatime, baseX);
				}
				if (!isAboveLeftLine(screenX1 + (aimSource.frameWidth(0) >> 1), screenY1)) {
					posX[0] += FixedMath.mul(GameApp.fp_deltatime, baseX);
				}
			}

			aimIndex = 0;
			int action = phase == 0 && actionIndex == 0 ? 28 : 7;
			if (actionLocked || currentAction != action)
				playAction(action, 8);
		}
		if (isKeyHeld(8)) {
			screenY1 = (posY[0] + FixedMath.mul(GameApp.fp_deltatime, baseX)) < 0 ? -(-(posY[0] + FixedMath.mul(GameApp.fp_deltatime, baseX)) >> 16) : (posY[0] + FixedMath.mul(GameApp.fp_deltatime, baseX)) >> 16;
			screenY1 -= aimSource.frameHeight(0);
			screenY1 -= offsetY;

			// check collision
			boolean blocked = screenX > targetScreenX - halfW;
			blocked = blocked && screenX < targetScreenX + halfW;
			blocked = blocked && screenY > targetScreenY - halfH;
			blocked = blocked && screenY < targetScreenY + halfH;
			blocked = blocked && screenY < targetScreenY;

			if (isUpperBound(screenY1) && !blocked) {
				posY[0] += FixedMath.mul(GameApp.fp_deltatime, baseX);
			}

			aimIndex = 1;
			int animState1 = phase == 0 && actionIndex == 0 ? 26 : 5;
			if (actionLocked || currentAction != animState1)
				playAction(animState1, 8);
		}
	}

	private void startTurn(int direction) {
		if (direction == 0)
			aimIndex = 2;
		if (direction == 1)
			aimIndex = 3;
		if (direction == 2)
			aimIndex = 0;
		if (direction == 3)
			aimIndex = 1;

		phase = 0;
		targetY = posY[currentPlayer];
		delayTicks = 0;
		attackStep = 1;
		posY[currentPlayer] = (18 + animator.height() < 0 ? -(-(18 + animator.height()) << 16) : (18 + animator.height()) << 16);
		bumpCount--;
		chooseDirection(true, true);
		if (bumpCount == 0) isOver = true;
	}

	private static boolean isMovingState(int state) {
		return ((state >= 4 && state <= 7) || (state >= 25 && state <= 28));
	}

	private static boolean isLeftState(int state) {
		return (state == 4 || state == 25);
	}

	private static boolean isFireState(int state) {
		return (state == 6 || state == 27);
	}

	private static boolean isIdleState(int state) {
		return (state == 7 || state == 28);
	}

	private static boolean isRightState(int state) {
		return (state == 5 || state == 26);
	}

	private static boolean isDownAnimState(int state) {
		return (state >= 25 && state <= 28);
	}

	private static boolean isGroundState(int state) {
		return ((state >= 0 && state <= 3) || (state >= 30 && state <= 33));
	}

	private static boolean isSpecialState(int state) {
		return (state >= 30 && state <= 33);
	}

	private static boolean isDeadState(int state) {
		return (state == 12 || state == 34);
	}

	private static boolean isAirState(int state) {
		return (state >= 21 && state <= 23);
	}

	private static boolean isEndState(int state) {
		return (state == 24);
	}

	private static boolean isHurtState(int state) {
		return (state >= 8 && state <= 11);
	}

	private static boolean isCrouchState(int state) {
		return (state >= 17 && state <= 20);
	}

	private static boolean isClimbState(int state) {
		return (state >= 13 && state <= 16);
	}

	private static boolean isWinState(int state) {
		return (state == 29);
	}

	private void chooseDirection(boolean force, boolean checkBounds) {
		int action = 1;

		if (isNearTarget(0))
			action = 0;
		if (force)
			action = 0;

		if (aiMode == 12 && hasSpace())
			action = 1;

		int targetDist = 1179648 - posY[actionIndex];
		Math.abs(targetDist < 0 ? -(-targetDist >> 16) : targetDist >> 16);
		int targetSwitchDist = Screen2.toScreenX(300) >> 1;
		int targetSwitchDist2 = Screen2.toScreenX(80) >> 1;
		int leftBound = targetSwitchDist - targetSwitchDist2 - offsetX;
		int rightBound = targetSwitchDist + targetSwitchDist2 - offsetX;
		int midX = targetSwitchDist - offsetX;

		if (action == 0) {
			if (!checkBounds)
				grabOffset = (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - aimSource.frameHeight(0) - offsetY;
			if (!checkBounds) {
				aimIndex = 0;

				if (leftScreenX < midX - Screen2.toScreenX(20))
					aimIndex = 3;
				else if (leftScreenX >= midX - Screen2.toScreenX(20) && leftScreenX <= midX + Screen2.toScreenX(20))
					aimIndex = 0;
				else if (leftScreenX > midX + Screen2.toScreenX(20))
					aimIndex = 2;
			} else if (aimIndex == 1) {
			}
			applyAction(24);
		} else {
			aimIndex = 0;
			int i2;
			if (leftScreenX > rightBound) {
				i2 = 23;
				aimIndex = 2;
			} else if (leftScreenX < leftBound) {
				i2 = 22;
				aimIndex = 3;
			} else {
				i2 = 21;
				aimIndex = 0;
			}
			playAction(i2, 8);
			dashing = true;
		}
	}

	private boolean isNearGoal(int index) {
		int goalX = 7208960;
		int goalY = 75 - offsetY;
		goalY = goalY < 0 ? -(-goalY << 16) : goalY << 16;
		int dx = Math.abs(goalX - posX[index]);
		int dy = Math.abs(goalY - posY[index]);
		boolean condition = (dx < 0 ? -(-dx >> 16) : dx >> 16) <= Screen2.toScreenX(48) &&
				(dy < 0 ? -(-dy >> 16) : dy >> 16) <= Screen2.toScreenY(64);
		return condition;
	}

	private boolean isNear(int index, int x, int y) {
		int goalX = x < 0 ? -(-x << 16) : x << 16;
		int goalY = y < 0 ? -(-y << 16) : y << 16;
		int dx = Math.abs(goalX - posX[index]);
		int dy = Math.abs(goalY - posY[index]);
		boolean condition = (dx < 0 ? -(-dx >> 16) : dx >> 16) <= Screen2.toScreenX(2) &&
				(dy < 0 ? -(-dy >> 16) : dy >> 16) <= Screen2.toScreenY(2);
		return condition;
	}

	private boolean isNearTarget(int index) {
		// test if near goal.
		int goalX = 7208960;
		int goalY = 75 - offsetY;
		goalY = goalY < 0 ? -(-goalY << 16) : goalY << 16;
		int dx = Math.abs(goalX - posX[index]);
		int dy = Math.abs(goalY - posY[index]);
		boolean condition = (dx < 0 ? -(-dx >> 16) : dx >> 16) <= Screen2.toScreenX(30) &&
				(dy < 0 ? -(-dy >> 16) : dy >> 16) <= Screen2.toScreenY(30);
		return condition;
	}

	private boolean hasSpace() {
		int dx = Math.abs(posX[1] - posX[0]);
		int dy = Math.abs(posY[1] - posY[0]);
		boolean condition = (dx < 0 ? -(-dx >> 16) : dx >> 16) <= Screen2.toScreenX(20) &&
				(dy < 0 ? -(-dy >> 16) : dy >> 16) <= Screen2.toScreenY(20);
		return condition;
	}

	private boolean shouldTurn(int direction) {
		int dx = Math.abs(posX[1] - posX[0]);
		int dy = Math.abs(posY[1] - posY[0]);

		int x0 = posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16;
		int y0 = posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16;
		int x1 = posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16;
		int y1 = posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16;
		int roll = FrontEnd.randomRange(0, 100);
		if (roll > 25) {
			// otherwise only every third call while actionIndex is 1 goes on
			if (actionIndex != 1)
				return false;
			else {
				rallyCounter++;
				if (rallyCounter < 3)
					return false;
				rallyCounter = 0;
			}
		}

		if (isGroundState(1) && isGroundState(0)) {
			boolean ready = (dx < 0 ? -(-dx >> 16) : dx >> 16) <= Screen2.toScreenX(20) &&
					(dy < 0 ? -(-dy >> 16) : dy >> 16) <= Screen2.toScreenY(20);

			if (ready) {
				// determine if on correct side
				if (direction == 0 && y0 > y1)
					return true;
				else if (direction == 1 && y0 < y1)
					return true;
				else if (direction == 2 && x0 > x1)
					return true;
				else if (direction == 3 && x0 < x1)
					return true;
			}
		} else {
			if (isGroundState(1) && isHurtState(0))
				return true;
			else if (isGroundState(0) && isHurtState(1))
				return true;
		}
		return false;
	}
    public int spareCount = 0;

    private void updateState() {
        try {
            // positions are 16.16 fixed-point; ">> 16" and "<< 16" convert to and from pixels
            int deltaTime = GameApp.fp_deltatime;
            // Dashing halves the time step for the player animation unless flashing is set, so the
            // dash animation runs at half speed.
            if (this.dashing && !this.flashing) {
                deltaTime >>= 1;
            }
            this.actionLocked = (this.animator.advance(deltaTime) & 1) > 0;
            if (!GameScreen.isHurtState(this.currentAction)) {
                this.airborne = false;
            }
            if (!GameScreen.isMovingState(this.currentAction)) {
                if (GameScreen.isHurtState(this.currentAction)) {
                    this.airborne = true;
                    int startX = this.posX[0];
                    int startY = this.posY[0];
                    if (this.currentAction == 10 && GameApp.playerIndices[0] != 6 || this.currentAction == 11 && GameApp.playerIndices[0] == 6) {
                        this.posX[0] -= FixedMath.mul(GameApp.fp_deltatime, this.durationAlert);
                        if (this.posY[0] >= this.posY[1] - (this.aiAnimator.height() >> 1 < 0 ? -(-(this.aiAnimator.height() >> 1) << 16) : this.aiAnimator.height() >> 1 << 16)
                                && this.posY[0] <= this.posY[1] + (this.aiAnimator.height() >> 1 < 0 ? -(-(this.aiAnimator.height() >> 1) << 16) : this.aiAnimator.height() >> 1 << 16)
                                && this.hasSpace() && this.posX[0] > this.posX[1]) {
                            this.posY[0] += this.jumpOffsets[this.animator.frameIndex] < 0 ? -(-this.jumpOffsets[this.animator.frameIndex] << 16) : this.jumpOffsets[this.animator.frameIndex] << 16;
                        }
                        if (!this.isAboveLeftLine((this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - (this.animator.width() >> 1) - this.offsetX,
                                this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16)) {
                            this.posX[0] = startX;
                        }
                    }
                    if (this.currentAction == 11 && GameApp.playerIndices[0] != 6 || this.currentAction == 10 && GameApp.playerIndices[0] == 6) {
                        this.posX[0] += FixedMath.mul(GameApp.fp_deltatime, this.durationAlert);
                        if (this.posY[0] >= this.posY[1] - (this.aiAnimator.height() >> 1 < 0 ? -(-(this.aiAnimator.height() >> 1) << 16) : this.aiAnimator.height() >> 1 << 16)
                                && this.posY[0] <= this.posY[1] + (this.aiAnimator.height() >> 1 < 0 ? -(-(this.aiAnimator.height() >> 1) << 16) : this.aiAnimator.height() >> 1 << 16)
                                && this.hasSpace() && this.posX[0] < this.posX[1]) {
                            this.posY[0] -= this.jumpOffsets[this.animator.frameIndex] < 0 ? -(-this.jumpOffsets[this.animator.frameIndex] << 16) : this.jumpOffsets[this.animator.frameIndex] << 16;
                        }
                        if (!this.isBelowRightLine((this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX,
                                this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16)) {
                            this.posX[0] = startX;
                        }
                    }
                    if (this.currentAction == 8) {
                        this.posY[0] -= FixedMath.mul(GameApp.fp_deltatime, this.durationSwing);
                        if (this.posX[0] >= this.posX[1] - (this.aiAnimator.width() >> 1 < 0 ? -(-(this.aiAnimator.width() >> 1) << 16) : this.aiAnimator.width() >> 1 << 16)
                                && this.posX[0] <= this.posX[1] + (this.aiAnimator.width() >> 1 < 0 ? -(-(this.aiAnimator.width() >> 1) << 16) : this.aiAnimator.width() >> 1 << 16)
                                && this.hasSpace() && this.posY[0] > this.posY[1]) {
                            this.posX[0] += this.jumpOffsets[this.animator.frameIndex] < 0 ? -(-this.jumpOffsets[this.animator.frameIndex] << 16) : this.jumpOffsets[this.animator.frameIndex] << 16;
                        }
                        if ((this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) < 75) {
                            this.posY[0] = 4915200;
                        }
                        if (!this.isAboveLeftLine((this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX,
                                this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16)) {
                            this.posY[0] = startY;
                        }
                        if (!this.isBelowRightLine((this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX,
                                this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16)) {
                            this.posY[0] = startY;
                        }
                    }
                    if (this.currentAction == 9) {
                        this.posY[0] += FixedMath.mul(GameApp.fp_deltatime, this.durationSwing);
                        if (this.posX[0] >= this.posX[1] - (this.aiAnimator.width() >> 1 < 0 ? -(-(this.aiAnimator.width() >> 1) << 16) : this.aiAnimator.width() >> 1 << 16)
                                && this.posX[0] <= this.posX[1] + (this.aiAnimator.width() >> 1 < 0 ? -(-(this.aiAnimator.width() >> 1) << 16) : this.aiAnimator.width() >> 1 << 16)
                                && this.hasSpace() && this.posY[0] < this.posY[1]) {
                            this.posX[0] -= this.jumpOffsets[this.animator.frameIndex] < 0 ? -(-this.jumpOffsets[this.animator.frameIndex] << 16) : this.jumpOffsets[this.animator.frameIndex] << 16;
                        }
                        if ((this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) > 165) {
                            this.posY[0] = 10813440;
                        }
                    }
                    if (this.actionLocked) {
                        int action = 0;
                        switch (this.aimIndex) {
                            case 0: {
                                action = this.actionIndex == 0 && this.phase != 3 && this.phase != 5 ? 33 : 3;
                                break;
                            }
                            case 1: {
                                action = this.actionIndex == 0 && this.phase != 3 && this.phase != 5 ? 31 : 1;
                                break;
                            }
                            case 2: {
                                action = this.actionIndex == 0 && this.phase != 3 && this.phase != 5 ? 30 : 2;
                                break;
                            }
                            case 3: {
                                action = this.actionIndex == 0 && this.phase != 3 && this.phase != 5 ? 32 : 0;
                            }
                        }
                        this.playAction(action, 8);
                    }
                } else if (GameScreen.isEndState(this.currentAction)) {
                    if (this.actionLocked) {
                        this.animator.frameIndex = this.animator.frameCount - 2;
                        if (this.phase != 2) {
                            this.endRound(0);
                        }
                        return;
                    }
                    int homeX = 110 + Screen2.toScreenX(bonusPoints[GameApp.playerIndices[0]]) < 0 ? -(-(110 + Screen2.toScreenX(bonusPoints[GameApp.playerIndices[0]])) << 16) : 110 + Screen2.toScreenX(bonusPoints[GameApp.playerIndices[0]]) << 16;
                    if (this.posX[this.actionIndex] > homeX) {
                        // Moving left or right uses pixelRange(8) pixels per update; each is
                        // clamped so it never overshoots homeX.
                        this.posX[this.actionIndex] -= Screen2.toScreenX(8) < 0 ? -(-Screen2.toScreenX(8) << 16) : Screen2.toScreenX(8) << 16;
                        if (this.posX[this.actionIndex] < homeX) {
                            this.posX[this.actionIndex] = homeX;
                        }
                        return;
                    }
                    if (this.posX[this.actionIndex] < homeX) {
                        this.posX[this.actionIndex] += Screen2.toScreenX(8) < 0 ? -(-Screen2.toScreenX(8) << 16) : Screen2.toScreenX(8) << 16;
                        if (this.posX[this.actionIndex] > homeX) {
                            this.posX[this.actionIndex] = homeX;
                        }
                    }
                    return;
                } else if (GameScreen.isWinState(this.currentAction)) {
                    if (this.actionLocked) {
                        this.playAction(29, 8);
                    }
                } else if (GameScreen.isAirState(this.currentAction)) {
                    if (this.animator.frameIndex == this.animator.frameCount - 3) {
                        this.updateCarPhysics();
                        this.playBaseAction();
                    }
                } else if (GameScreen.isClimbState(this.currentAction)) {
                    if (this.actionLocked) {
                        if (this.idleCount > 5) {
                            this.playIdleAction();
                            this.idleCount = 0;
                        } else {
                            ++this.idleCount;
                        }
                    }
                } else if (GameScreen.isDeadState(this.currentAction)) {
                    if (this.grabFlag != 0) {
                        if (this.grabFlag == 1) {
                            this.playAction(34, 8);
                            if (this.posY[0] > (this.grabMinX < 0 ? -(-this.grabMinX << 16) : this.grabMinX << 16)) {
                                this.posY[0] = this.posY[0] - FixedMath.mul(GameApp.fp_deltatime, this.countdown);
                            } else {
                                this.grabFlag = 2;
                            }
                        } else if (this.grabFlag == 2) {
                            if (this.posY[0] < (this.grabX < 0 ? -(-this.grabX << 16) : this.grabX << 16)) {
                                this.posY[0] = this.posY[0] + FixedMath.mul(GameApp.fp_deltatime, this.countdown);
                            } else {
                                this.animator.frameIndex = 0;
                                this.playAction(this.phase == 0 ? 12 : 1, 8);
                                this.grabFlag = 0;
                            }
                        }
                    }
                } else if (GameScreen.isSpecialState(this.currentAction)) {
                    if (this.actionLocked) {
                        this.playIdleAction();
                    }
                } else if (GameScreen.isCrouchState(this.currentAction) && this.actionLocked) {
                    if (this.attackCooldown < 1) {
                        this.playAction(this.currentAction, 8);
                        ++this.attackCooldown;
                    } else {
                        this.attackCooldown = 0;
                        int action = 0;
                        switch (this.aimIndex) {
                            case 0: {
                                action = this.actionIndex == 0 ? 3 : 20;
                                break;
                            }
                            case 2: {
                                action = this.actionIndex == 0 ? 2 : 18;
                                break;
                            }
                            case 1: {
                                action = this.actionIndex == 0 ? 1 : 17;
                                break;
                            }
                            case 3: {
                                action = this.actionIndex == 0 ? 0 : 19;
                            }
                        }
                        this.playAction(action, 8);
                    }
                }
            }
            if (this.currentAction == 29) {
                this.dashing = true;
            } else if (!GameScreen.isAirState(this.currentAction)) {
                this.dashing = false;
            }
            if (!GameScreen.isDeadState(this.currentAction)) {
                this.grabX = 0;
            }
        } catch (Exception e) {
            // a failed update is skipped for this frame
        }
    }

    private void playIdleAction() {
        int action = 0;
        switch (this.aimIndex) {
            case 0: {
                action = this.actionIndex == 0 ? 33 : 3;
                break;
            }
            case 2: {
                action = this.actionIndex == 0 ? 30 : 2;
                break;
            }
            case 1: {
                action = this.actionIndex == 0 ? 31 : 1;
                break;
            }
            case 3: {
                action = this.actionIndex == 0 ? 32 : 0;
            }
        }
        this.playAction(action, 8);
    }

    private void playBaseAction() {
        int action = 0;
        switch (this.aimIndex) {
            case 0: {
                action = 3;
                break;
            }
            case 2: {
                action = 2;
                break;
            }
            case 1: {
                action = 1;
                break;
            }
            case 3: {
                action = 0;
            }
        }
        this.playAction(action, 8);
    }

    private void updateOpponent() {
        this.aiReady = (this.aiAnimator.advance(GameApp.fp_deltatime) & 1) > 0;
        try {
            if (this.aiMode == 14) {
                this.posX[1] = Screen2.toScreenX(150) < 0 ? -(-Screen2.toScreenX(150) << 16) : Screen2.toScreenX(150) << 16;
                this.posY[1] = 18 + Screen2.toScreenY(courtLengths[GameApp.playerIndices[1]]) < 0 ? -(-(18 + Screen2.toScreenY(courtLengths[GameApp.playerIndices[1]])) << 16) : 18 + Screen2.toScreenY(courtLengths[GameApp.playerIndices[1]]) << 16;
                return;
            }
            int roll = FrontEnd.randomRange(0, 90);
            if ((this.aiMode == 1 || this.aiMode == 2 || this.aiMode == 9 || this.aiMode == 0 || this.aiMode == 15 || this.aiMode == 16 || this.aiMode == 17 || this.aiMode == 18) && !GameScreen.isHurtState(this.currentAnim) && !GameScreen.isGroundState(this.currentAnim)) {
                int anim = 0;
                switch (this.direction) {
                    case 0: {
                        anim = this.actionIndex == 1 ? 28 : 7;
                        break;
                    }
                    case 1: {
                        anim = this.actionIndex == 1 ? 26 : 5;
                        break;
                    }
                    case 2: {
                        anim = this.actionIndex == 1 ? 27 : 6;
                        break;
                    }
                    case 3: {
                        anim = this.actionIndex == 1 ? 25 : 4;
                    }
                }
                if (this.aiReady || anim != this.currentAnim) {
                    if (anim == 28 && roll < aimRange2[GameApp.playerIndices[1]] && this.energy[2 + this.roundIndex] > 1310720) {
                        anim = 8;
                    }
                    if (anim == 26 && roll < aimRange2[GameApp.playerIndices[1]] && this.energy[2 + this.roundIndex] > 1310720) {
                        anim = 9;
                    }
                    if (anim == 27 && roll < aimRange2[GameApp.playerIndices[1]] && this.energy[2 + this.roundIndex] > 1310720) {
                        anim = 10;
                    }
                    if (anim == 25 && roll < aimRange2[GameApp.playerIndices[1]] && this.energy[2 + this.roundIndex] > 1310720) {
                        anim = 11;
                    }
                    this.setAnimation(anim);
                }
            }
            if (GameScreen.isHurtState(this.currentAnim)) {
                if (this.aiReady) {
                    if (this.actionIndex == 1) {
                        this.pickRandomTarget();
                    } else {
                        this.aiMode = 1;
                    }
                } else {
                    switch (this.currentAnim) {
                        case 8: {
                            if (this.direction != 0) break;
                            this.posY[1] = this.posY[1] - FixedMath.mul(GameApp.fp_deltatime, this.durationIdle);
                            if (this.hasSpace()) {
                                this.posX[1] += this.jumpOffsets[this.aiAnimator.frameIndex] < 0 ? -(-this.jumpOffsets[this.aiAnimator.frameIndex] << 16) : this.jumpOffsets[this.aiAnimator.frameIndex] << 16;
                            }
                            if ((this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) >= 75) break;
                            this.posY[1] = 4915200;
                            break;
                        }
                        case 9: {
                            if (this.direction != 1) break;
                            this.posY[1] = this.posY[1] + FixedMath.mul(GameApp.fp_deltatime, this.durationIdle);
                            if (this.hasSpace()) {
                                this.posX[1] -= this.jumpOffsets[this.aiAnimator.frameIndex] < 0 ? -(-this.jumpOffsets[this.aiAnimator.frameIndex] << 16) : this.jumpOffsets[this.aiAnimator.frameIndex] << 16;
                            }
                            if ((this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) <= Screen2.screenHeight) break;
                            this.posY[1] = Screen2.screenHeight < 0 ? -(-Screen2.screenHeight << 16) : Screen2.screenHeight << 16;
                            break;
                        }
                        case 10: {
                            if (this.direction != 2) break;
                            if (GameApp.playerIndices[1] == 6) {
                                this.posX[1] = this.posX[1] + FixedMath.mul(GameApp.fp_deltatime, this.durationIdle);
                                if (this.hasSpace()) {
                                    this.posY[1] -= this.jumpOffsets[this.aiAnimator.frameIndex] < 0 ? -(-this.jumpOffsets[this.aiAnimator.frameIndex] << 16) : this.jumpOffsets[this.aiAnimator.frameIndex] << 16;
                                }
                                if ((this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) <= sprites[0].getWidth() * 4 - this.aiAnimator.width()) break;
                                this.posX[1] = sprites[0].getWidth() * 4 - this.aiAnimator.width() < 0 ? -(-(sprites[0].getWidth() * 4 - this.aiAnimator.width()) << 16) : sprites[0].getWidth() * 4 - this.aiAnimator.width() << 16;
                                break;
                            }
                            this.posX[1] = this.posX[1] - FixedMath.mul(GameApp.fp_deltatime, this.durationIdle);
                            if (this.hasSpace()) {
                                this.posY[1] += this.jumpOffsets[this.aiAnimator.frameIndex] < 0 ? -(-this.jumpOffsets[this.aiAnimator.frameIndex] << 16) : this.jumpOffsets[this.aiAnimator.frameIndex] << 16;
                            }
                            if ((this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) >= 0) break;
                            this.posX[1] = 0;
                            break;
                        }
                        case 11: {
                            if (this.direction != 3) break;
                            if (GameApp.playerIndices[1] == 6) {
                                this.posX[1] = this.posX[1] - FixedMath.mul(GameApp.fp_deltatime, this.durationIdle);
                                if (this.hasSpace()) {
                                    this.posY[1] += this.jumpOffsets[this.aiAnimator.frameIndex] < 0 ? -(-this.jumpOffsets[this.aiAnimator.frameIndex] << 16) : this.jumpOffsets[this.aiAnimator.frameIndex] << 16;
                                }
                                if ((this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) >= 0) break;
                                this.posX[1] = 0;
                                break;
                            }
                            this.posX[1] = this.posX[1] + FixedMath.mul(GameApp.fp_deltatime, this.durationIdle);
                            if (this.hasSpace()) {
                                this.posY[1] -= this.jumpOffsets[this.aiAnimator.frameIndex] < 0 ? -(-this.jumpOffsets[this.aiAnimator.frameIndex] << 16) : this.jumpOffsets[this.aiAnimator.frameIndex] << 16;
                            }
                            if ((this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) <= sprites[0].getWidth() * 4 - this.aiAnimator.width()) break;
                            this.posX[1] = sprites[0].getWidth() * 4 - this.aiAnimator.width() < 0 ? -(-(sprites[0].getWidth() * 4 - this.aiAnimator.width()) << 16) : sprites[0].getWidth() * 4 - this.aiAnimator.width() << 16;
                        }
                    }
                }
            } else if (GameScreen.isMovingState(this.currentAnim)) {
                if (this.aiMode != 2) return;
            } else {
                if (!GameScreen.isGroundState(this.currentAnim) && !GameScreen.isCrouchState(this.currentAnim)) {
                    if (GameScreen.isWinState(this.currentAnim)) {
                        if (!this.aiReady) return;
                        if (this.canDash && this.isNearTarget(1)) {
                            if (this.jumpPower[1] >= 6553600) {
                                this.aiPlan = 3;
                            }
                            this.startRecover();
                            return;
                        }
                        int chance = FrontEnd.randomRange(0, 100);
                        if (chance > 50) {
                            if (this.isNearTarget(1)) {
                                if (this.jumpPower[1] >= 1638400) {
                                    this.aiPlan = 2;
                                }
                                this.startRecover();
                                return;
                            }
                            this.startKnockdown();
                            return;
                        }
                        this.startKnockdown();
                        return;
                    }
                    if (GameScreen.isAirState(this.currentAnim) || GameScreen.isDeadState(this.currentAnim)) return;
                    if (GameScreen.isEndState(this.currentAnim)) {
                        this.posX[1] = Screen2.toScreenX(150) < 0 ? -(-Screen2.toScreenX(150) << 16) : Screen2.toScreenX(150) << 16;
                        this.posY[1] = 18 + Screen2.toScreenY(courtLengths[GameApp.playerIndices[1]]) < 0 ? -(-(18 + Screen2.toScreenY(courtLengths[GameApp.playerIndices[1]])) << 16) : 18 + Screen2.toScreenY(courtLengths[GameApp.playerIndices[1]]) << 16;
                    }
                    return;
                }
            }
        } catch (Exception exception) {
            this.setAnimation(7);
            this.aiMode = 9;
            this.clearMotion();
        }
    }

    private void mirrorStates() {
        if (this.actionIndex == 0 || this.phase == 3 || this.phase == 5) {
            switch (this.currentAnim) {
                case 33: {
                    this.currentAnim = 3;
                    break;
                }
                case 31: {
                    this.currentAnim = 1;
                    break;
                }
                case 30: {
                    this.currentAnim = 2;
                    break;
                }
                case 32: {
                    this.currentAnim = 0;
                    break;
                }
                case 28: {
                    this.currentAnim = 7;
                    break;
                }
                case 26: {
                    this.currentAnim = 5;
                    break;
                }
                case 27: {
                    this.currentAnim = 6;
                    break;
                }
                case 25: {
                    this.currentAnim = 4;
                }
            }
        }
        if (this.actionIndex != 1 && this.phase != 3 && this.phase != 5) return;
        switch (this.currentAction) {
            case 31: {
                this.currentAction = 1;
                break;
            }
            case 30: {
                this.currentAction = 2;
                break;
            }
            case 32: {
                this.currentAction = 0;
                break;
            }
            case 28: {
                this.currentAction = 7;
                break;
            }
            case 26: {
                this.currentAction = 5;
                break;
            }
            case 27: {
                this.currentAction = 6;
                break;
            }
            case 33: {
                this.currentAction = 3;
                break;
            }
            case 25: {
                this.currentAction = 4;
            }
        }
    }

    private void applyDrift() {
        int playerY = this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16;
        int playerRelY = playerY - this.offsetY;
        int opponentY = this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16;
        if (playerRelY <= 83 && !GameScreen.isDeadState(this.currentAction) && !GameScreen.isEndState(this.currentAction)) {
            int[] ys = this.posY;
            ys[0] = ys[0] + FixedMath.mul(GameApp.fp_deltatime, this.baseX);
        }
        if (opponentY <= 83 && this.gearStage != 4 && !GameScreen.isEndState(this.currentAnim)) {
            int[] ys = this.posY;
            ys[1] = ys[1] + FixedMath.mul(GameApp.fp_deltatime, this.baseX);
        }
    }
    public int flashTicks; // 闪光计数
    public boolean needsRefresh; // 是否需要刷新
    private int hintTicks; // 提示计时

    private void updateRegular() {
        // 根据游戏状态执行不同的逻辑
        switch (activeIndex) {
            case 0: // 倒计时状态
                if (!isIntro) {
                    elapsedMs += GameApp.lastFrameTime; // 更新经过时间
                }
                if (elapsedMs > 500) { // 半秒钟
                    elapsedMs = 0; // 重置时间
                    countdown2--; // 减少倒计时
                    // 当倒计时结束
                    if (countdown2 < 0) {
                        // 生成一些粒子效果
                        spawnTimed(Screen2.screenWidth >> 1, Screen2.screenHeight >> 1, 0x00FFFFFF, 1);
                        stepIndex = shiftTable.length - 1; // 设置为移动表的最大索引
                        countdown2 = 3; // 重置倒计时
                        activeIndex = 1; // 切换到下一个状态
                    }
                }
                break;

            case 1: // 主游戏逻辑状态
                // 每隔定点数1.0的时间累加能量
                fixedOne -= GameApp.fp_deltatime;
                if (fixedOne <= 0) {
                    fixedOne = 65536; // 重置间隔（1.0的定点数表示）
                    if (activeIndex2 == 0) {
                        if (isSpecialState(currentAction) || isGroundState(currentAction)) {
                            energy[activeIndex2] += 4 << 16;
                        }
                        if (isDownAnimState(currentAction) || isMovingState(currentAction)) {
                            energy[activeIndex2] += 2 << 16;
                        }
                        if ((energy[activeIndex2] >= 0 ? energy[activeIndex2] >> 16 : -(-energy[activeIndex2] >> 16)) > 100) {
                            energy[activeIndex2] = 100 << 16;
                        }
                    }
                    if (roundIndex == 0) {
                        if (isSpecialState(currentAnim) || isGroundState(currentAnim)) {
                            energy[2 + roundIndex] += 4 << 16;
                        }
                        if (isDownAnimState(currentAnim) || isMovingState(currentAnim)) {
                            energy[2 + roundIndex] += 2 << 16;
                        }
                        if ((energy[2 + roundIndex] >= 0 ? energy[2 + roundIndex] >> 16 : -(-energy[2 + roundIndex] >> 16)) > 100) {
                            energy[2 + roundIndex] = 100 << 16;
                        }
                    }
                }

                // 处理冲刺时的往返摆动
                if (dashing) {
                    guardPush += gravity;
                    if ((guardPush >= 0 ? guardPush >> 16 : -(-guardPush >> 16)) > 10) {
                        guardPush = 10 << 16;
                        gravity = -gravity;
                    }
                    if ((guardPush >= 0 ? guardPush >> 16 : -(-guardPush >> 16)) < 1) {
                        guardPush = 1 << 16;
                        gravity = -gravity;
                    }
                }

                // 当不是引导、游戏未结束、无冷却阶段，或处于强制刷新状态时执行更新
                if (!isIntro && !finished && cooldown2 == 0 && cooldown == 0 || needsRefresh) {
                    needsRefresh = false;
                    updateState3(); // 更新游戏逻辑
                    // 当前非冷却阶段
                    if (cooldown == 0) {
                        updateAi(); // 更新AI控制的角色逻辑
                    }
                    // 当前非冷却阶段
                    if (cooldown == 0) {
                        updateGame(); // 更新游戏状态
                    }
                    applyDrift(); // 应用漂移效果
                    mirrorStates(); // 镜像状态处理
                    updateState(); // 更新场景状态
                    updateOpponent(); // 更新对手逻辑
                }

                updateRoundTimer();
                tickTimers();
                updateParticles();
                tickHint();
                break;

            case 2:
            case 3:
            case 5:
            case 6:
                // 持续执行通用更新逻辑
                updateState3();
                break;

            default:
                break;
        }

        if (isKeyPressed(1 << 16) && !chasing && isOnPace()) {
            chasing = true;
            checkReset();
        }

        // 结束后的确认按键处理
        if (finished && (isKeyPressed(16) || isKeyPressed(1 << 15)) && !frontEndShown) {
            if (menuState == 0) {
                menuState = 1;
            } else if (menuState == 1) {
                returnToMenu();
            } else if (menuState == 2) {
                menuState = 0;
                blingAwarded = false;
            }
        }

        // 减少共享冷却计时器
        if (cooldown > 0) {
            cooldown--;
        }

        // 闪光计时
        if (flashActive) {
            if (flashTicks > 40) {
                flashActive = false;
                flashTicks = 0;
            } else {
                flashTicks++;
            }
        }

        // 引导逻辑
        // 处理进入游戏引导场景
        if (isIntro && introTimer > 0) {
            if (isKeyPressed(16) || isKeyPressed(1 << 15)) {
                introTimer = 0;
                dialogMode = 2;
                isIntro = false;
                flashActive = true;
            }
            if (isKeyPressed(1 << 16)) {
                GameApp.openMenuScreen(GameApp.mapScreen);
            }
        }

        if (isIntro && introTimer > 0) {
            if ((isKeyPressed(16) || isKeyPressed(1 << 15)) && blingAwarded) {
                blingAwarded = false;
            }
        }
        if (isIntro && bannerPhase == 1) {
            if (isKeyPressed(16) || isKeyPressed(1 << 15)) {
                dialogMode = 2;
                isIntro = false;
                flashActive = true;
            }
            if (dialogMode >= 2) {
                isIntro = false;
                flashActive = true;
            }
        }

    }

    /**
     * 清空音频通道
     */
    public static void clearChannels() {
        SoundManager.stopChannel(0);
        SoundManager.stopChannel(1);
    }

    private void returnToMenu() {
        finished = false;
        elapsedMs = 0;
        cooldown2 = 0;
        menuState = 0;
        Application.setAppLoading(); // 显示加载模块
        if (activeIndex == 3) {
            GameApp.openMenu();
            GameApp.bGameInProgress = false;
        } else if (activeIndex == 5) {
            GameApp.openMenu();
        } else {
            if (gameMode == FrontEnd.modeQuick) {
                GameApp.openMenu();
                GameApp.bGameInProgress = false;
            } else {
                GameApp.openMenuScreen(GameApp.mapScreen);
            }
        }

    }


    private void releaseArrays() {
        particleX = null;
        particleY = null;
        particleVX = null;
        particleVY = null;
        particleType = null;
        particleScale = null;
        particleActive = null;
    }

    private void allocateArrays() {
        int i = 32;
        particleX = new int[i];
        particleY = new int[i];
        particleVX = new int[i];
        particleVY = new int[i];
        particleType = new int[i];
        particleScale = new int[i];
        particleActive = new int[i];
    }

    private void spawnParticle(int type, int x, int y) {
        int nextSlot = 0;
        while (true) {
            int slot = nextSlot;
            if (slot >= particleActive.length) {
                return;
            }
            if (particleActive[slot] == 0) {
                particleActive[slot] = 1;
                particleType[slot] = type;
                particleX[slot] = x << 16;
                particleY[slot] = y << 16;
                switch (particleType[slot]) {
                    case 0:
                        int randomInt = FrontEnd.randomRange(0, 255);
                        particleScale[slot] = 640 << 10;
                        int randomInt2 = 6 + FrontEnd.randomRange(1, 16);
                        particleVX[slot] = FixedMath.mul(randomInt2 << 16, FixedMath.sin(randomInt << 16));
                        particleVY[slot] = FixedMath.mul(randomInt2 << 16, FixedMath.sin((randomInt << 16) + 4194304));
                        break;
                }
                return;
            }
            nextSlot = slot + 1;
        }
    }

    private void updateParticles() {
        for (int i = 0; i < particleActive.length; i++) {
            if (particleActive[i] == 1) {
                switch (particleType[i]) {
                    case 0:
                        // 球状效果
                        particleX[i] += particleVX[i];
                        particleY[i] += particleVY[i];
                        particleVX[i] = FixedMath.mul(particleVX[i], FixedMath.parse("0.7"));
                        particleVY[i] = FixedMath.mul(particleVY[i], FixedMath.parse("0.7"));
                        particleScale[i] = FixedMath.mul(particleScale[i], FixedMath.parse("0.8"));
                        if ((particleScale[i] >= 0 ? particleScale[i] >> 16 : -(-particleScale[i] >> 16)) <= 0) {
                            particleActive[i] = 0;
                        }
                        break;
                }
            }
        }
    }

    private void renderParticles(Graphics graphics) {
        int r = FrontEnd.randomRange(20, 255);
        int g = FrontEnd.randomRange(20, 255);
        int b = FrontEnd.randomRange(20, 255);
        for (int i = 0; i < particleX.length; i++) {
            if (GlyphSheet.clipDirty) {
                // The clip is reset at most once per call, only when GlyphSheet marks it dirty.
                graphics.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
                GlyphSheet.clipDirty = false;
            }
            if (particleActive[i] == 1) {
                switch (particleType[i]) {
                    case 0:
                        int f = FixedMath.div(particleScale[i], 655360);
                        int color = ColorUtil.blendColor(f, 0x00FFFFFF, ballColors[FrontEnd.randomRange(0, ballColors.length - 1)]);
                        int r_s = particleScale[i]>=0 ? particleScale[i]>>16 : -(-particleScale[i]>>16);
                        if(r_s > 4){
                            r_s = 4;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(
                                ((particleX[i] >= 0 ? particleX[i] >> 16 : -(-particleX[i] >> 16)) - (r_s >> 1)) - offsetX - 1,
                                (particleY[i] >= 0 ? particleY[i] >> 16 : -(-particleY[i] >> 16)) - (r_s >> 1) - offsetY - 1,
                                r_s + 2,
                                r_s + 2
                        );
                        graphics.setColor(color);
                        graphics.fillRect(
                                ((particleX[i] >= 0 ? particleX[i] >> 16 : -(-particleX[i] >> 16)) - (r_s >> 1)) - offsetX,
                                (particleY[i] >= 0 ? particleY[i] >> 16 : -(-particleY[i] >> 16)) - (r_s >> 1) - offsetY,
                                r_s,
                                r_s
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // 计时器不为0时先递减到0，再生成一次粒子环
    private void spawnTimed(int x, int y, int color, int count) {
        int remaining = count;
        while (remaining > 0) {
            if (spawnTimer == 0) {
                spawnRing(x, y, color);
                spawnTimer = 60;
                remaining--;
                continue;
            }
            spawnTimer--;
        }
    }

    private void spawnRing(int x, int y, int color) {
        for (int n = 0; n < 16; n++) {
            spawnParticle(0, x, y);
        }
    }

    private void resetHint() {
        hintTicks = 0;
    }

    private void tickHint() {
        if (hintTicks > 0) {
            if (hintTicks < 60) {
                hintTicks++;
            } else {
                hintTicks = 0;
            }
        }
    }

    // 构建游戏场景标题
    private static String buildTitle(int i) {
        String str = firstName + " " + MultiLingual.get(230) + " " + player2Name + " " + MultiLingual.get(231) + "";
        if (i == 6) {
            str = "" + MultiLingual.get(232) + " " + firstName + " " + MultiLingual.get(235) + " " + player2Name + " " + MultiLingual.get(233) + "";
        } else if (i == 3) {
            str = player2Name + " " + MultiLingual.get(230) + " " + firstName + " " + MultiLingual.get(234) + "";
        }
        return FrontEnd.wrapTextToWidth(str, Screen2.screenWidth - Screen2.toScreenX(8));
    }

    private static String buildLevelLabel() {
        int i = GameApp.iCurrentLevel;
        String str = "" + MultiLingual.get(228) + " " + i + " " + MultiLingual.get(229) + "";
        if (gameMode == FrontEnd.modeQuick) {
            str = "" + MultiLingual.get(228) + "" + " " + MultiLingual.get(229) + "";
        }
        return str;
    }

    // 设置环上八个点的坐标位置
    private void setRingPoints(int x, int y) {
        ringX[0] = x;
        ringY[0] = y - Screen2.toScreenY(16);
        ringX[1] = x + Screen2.toScreenX(16);
        ringY[1] = y - Screen2.toScreenY(8);
        ringX[2] = x + Screen2.toScreenX(24);
        ringY[2] = y;
        ringX[3] = x + Screen2.toScreenX(16);
        ringY[3] = y + Screen2.toScreenY(8);
        ringX[4] = x;
        ringY[4] = y + Screen2.toScreenY(16);
        ringX[5] = x - Screen2.toScreenX(16);
        ringY[5] = y + Screen2.toScreenY(8);
        ringX[6] = x - Screen2.toScreenX(24);
        ringY[6] = y;
        ringX[7] = x - Screen2.toScreenX(16);
        ringY[7] = y - Screen2.toScreenY(8);
    }

    // 根据两点的相对位置随机选取一个方向
    private static int pickDirection(int fromX, int fromY, int toX, int toY) {
        int randomInt = FrontEnd.randomRange(0, 75);
        if (fromX <= toX) {
            if (fromY <= toY) {
                return (randomInt < 0 || randomInt > 25) ? (randomInt < 25 || randomInt > 50) ? 0 : 6 : 7;
            } else {
                return (randomInt < 0 || randomInt > 25) ? (randomInt < 25 || randomInt > 50) ? 4 : 6 : 5;
            }
        } else if (fromY <= toY) {
            return (randomInt < 0 || randomInt > 25) ? (randomInt < 25 || randomInt > 50) ? 0 : 2 : 1;
        } else {
            return (randomInt < 0 || randomInt > 25) ? (randomInt < 25 || randomInt > 50) ? 3 : 4 : 2;
        }
    }

    private void chooseFacing(int i) {
        if (aiMode == 17) {
            if (Math.abs(posX[0] - posX[1]) >= Math.abs(posY[0] - posY[1])) {
                if (posX[1] > posX[0]) {
                    direction = 2;
                    if (isMovingState(1)) {
                        return;
                    }
                    setAnimation(6);
                    return;
                }
                direction = 3;
                if (isMovingState(1)) {
                    return;
                }
                setAnimation(4);
                return;
            } else if (posY[1] > posY[0]) {
                direction = 0;
                if (isMovingState(1)) {
                    return;
                }
                setAnimation(7);
                return;
            } else {
                direction = 1;
                if (isMovingState(1)) {
                    return;
                }
                setAnimation(5);
                return;
            }
        }
        if (aiMode == 15) {
            switch (i) {
                case 0:
                case 1:
                case 6:
                case 7:
                    direction = 3;
                    setAnimation(4);
                    return;
                case 2:
                case 3:
                case 4:
                case 5:
                    direction = 2;
                    setAnimation(6);
                    return;
                default:
                    return;
            }
        }
    }

    // 将定点数的整数部分换算为屏幕Y坐标，再转回定点数
    private static int roundFixed(int i) {
        int i2 = (i >= 0 ? i >> 16 : -(-i >> 16));
        return (Screen2.toScreenY(i2) >= 0 ? Screen2.toScreenY(i2) << 16 : -(-Screen2.toScreenY(i2) << 16));
    }

}
