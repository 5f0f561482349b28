/*
 * Holds the state of one match screen and the tables that drive it. Static tables of eight entries
 * each are indexed by GameApp.pairScores[0] for the player's character and by
 * GameApp.pairScores[1] for the opponent's; those values must be 0..7. The constructor loads
 * sprites from the "/game.is" and "/hud.is" sheets and then calls resetGame. resetGame runs
 * resetLevel, which frees the animators, returns positions, energy and scores to their start
 * values, sets the static phase to 0 and runs the aim, velocity and layout helpers. Positions,
 * energy and most tuning values are 16.16 fixed point, where 65536 is 1.0. The remaining methods
 * map indices to localized strings or draw a gradient gauge.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Container implements Updatable {
   public static Image[] images;
   /**
    * Starting ball x in whole pixels. resetLevel converts it to 16.16, and initialBallX copies it
    * at construction. The constructor sets it to 10 in quickplay mode; because the field is
    * static, that value lasts for later resets and later instances.
    */
   public static int baseX = 200;
   public static int hitCount = 0;
   /**
    * Computed once when the class initializes, so it is 195 for the default baseX of 200. It does
    * not follow later changes to baseX.
    */
   public static int startOffset = GameState.baseX - 5;
   public MenuContainer hud = new MenuContainer();
   public WidgetWrapper playerSprite = new WidgetWrapper(false);
   public WidgetWrapper cheatOneItem = new WidgetWrapper(true);
   public WidgetWrapper cheatTwoItem = new WidgetWrapper(true);
   public WidgetWrapper cheatWinItem = new WidgetWrapper(true);
   public WidgetWrapper cooldownTimer = new WidgetWrapper(true);
   public WidgetWrapper bottomSprite = new WidgetWrapper(true);
   public WidgetWrapper blinkItem = new WidgetWrapper(true);
   public WidgetWrapper hintSprite = new WidgetWrapper(true);
   public WidgetWrapper centerPad = new WidgetWrapper(true);
   public ImageLoader backImage;
   public ImageLoader foreImage;
   public Sprite basketballSprite;
   public Sprite ballShadowSprite;
   public Sprite shadowSprite;
   public Sprite accuracyArrowSprite;
   public Sprite energyBarsSprite;
   public Sprite clockSprite;
   public Sprite portraitSprite;
   public int[][] statGrid = {{0, 0, 0, 0, 11, 0}, {0, 0, 0, 0, 10, 0}, {0, 0, 0, 0, 10, 0}, {0, 0, 0, 0, 10, 0}};
   /**
    * Shared by every instance and read by the static helpers below. It stays -1 until the first
    * resetLevel sets it to 0.
    */
   public static int phase = -1;
   public int leftMargin = MainCanvas.scaleX(30);
   public int scrollOffset = 0;
   public int padding = MainCanvas.scaleX(10);
   /**
    * Instance initializers run in textual order, so padding must be declared above this line. The
    * value is the scaled 270 minus MainCanvas.x minus padding.
    */
   public int rightEdge = MainCanvas.scaleX(270) - MainCanvas.x - padding;
   public int spacing = MainCanvas.scaleX(5);
   public int barWidth = MainCanvas.scaleX(64);
   /**
    * These static finals are computed once at class initialization. They keep whatever scaleY and
    * scaleX return at that moment.
    */
   public static final int groundY = MainCanvas.scaleY(136);
   public static final int playerOneX = MainCanvas.scaleX(70);
   public static final int playerTwoX = MainCanvas.scaleX(220);
   public static final int barInset = MainCanvas.scaleX(32);
   public static final int rightBarX = MainCanvas.scaleX(236);
   public static final int floorY = GameState.groundY;
   public static final int bottomY = MainCanvas.scaleY(300);
   public static final int midX = MainCanvas.scaleX(125);
   public static final int topY = MainCanvas.scaleY(40);
   public static final int labelWidth = MainCanvas.scaleX(54);
   public static final int labelHeight = MainCanvas.scaleY(32);
   /**
    * Player x and y in 16.16 fixed point, one slot per player. resetLevel sets them to the scaled
    * pairs (70, 270) and (220, 270).
    */
   public int[] posX = new int[2];
   public int[] posY = new int[2];
   /**
    * Four energy values. Each is set to 6553600 by resetLevel, which is 100 << 16, that is 100.0
    * in 16.16.
    */
   public int[] energy = new int[4];
   public int activeSlot = 0;
   public int activeRow = 0;
   public int[] distances = new int[2];
   public int[] scores = new int[2];
   // base x in 16.16 fixed point
   public int ballXFixed = GameState.baseX < 0 ? -(-GameState.baseX << 16) : GameState.baseX << 16;
   /**
    * 65536 is 1.0 in 16.16, so this starts as unit scale.
    */
   public int scale = 65536;
   public int velX = 0;
   public int velY = 0;
   public int velZ = 0;
   public int accelX = 0;
   public int accelY = 0;
   public int spin = 0;
   public int spinSpeed = 0;
   public int bounceCount = 0;
   public int airTime = 0;
   /**
    * The parsed tuning values here are treated as 16.16 fixed point, the format that resetLevel's
    * >> 16 conversion assumes.
    */
   public int friction = FixedMath.parse("0.3");
   public int frictionTimer = 0;
   public int[] barOffsets = new int[2];
   public int[] barLimits = new int[2];
   public int direction = 1;
   public int actionState = 0;
   /**
    * Starts as 60.0 in 16.16, but resetLevel replaces it with a whole number taken from the
    * opponent's accuracy label.
    */
   public int accuracy = FixedMath.parse("60");
   public int power = FixedMath.parse("60");
   public int actionTimer = FixedMath.parse("60");
   public int chargeTimer = FixedMath.parse("92");
   public int burstCount = FixedMath.parse("15");
   public int comboCount = FixedMath.parse("25");
   public int comboStep = 1;
   public int aimX = 0;
   public int aimY = 0;
   public int aimSpeed = 0;
   public int targetY = 0;
   public int swingTimer = 0;
   public int releaseTimer = 0;
   public int meterValue = 0;
   public int meterDirection = 0;
   public boolean finished = false;
   public int cooldown = 0;
   public boolean dragging = false;
   public int foulCount = 0;
   public int currentAction = 0;
   public int aiKey = 0;
   public boolean animEnded = false;
   public boolean allowAction = false;
   public int[] directionDelta = {0, -2, 1, 2, -2, 3, -1};
   public int bounceTimer = 0;
   public int elapsed = 0;
   public int hintIndex = 3;
   public boolean idleDone = false;
   public boolean isBackboard = false;
   public boolean hasShot = true;
   public boolean confirmPending = false;
   public boolean ignoreInput = false;
   public boolean isSwishing = false;
   public static boolean isTutorial = false;
   public static boolean isSoundOn = false;
   public static boolean exitRequested = false;
   public boolean blinkOn = true;
   public int frameCount = 0;
   public int pulseStep = FixedMath.parse("0.6");
   public int mode = 0;
   public static int gameMode = Settings.defaultMode;
   public static String playerName = "";
   public static String opponentName = "";
   public static int levelNum = 1;
   public SkeletonPlayer primaryAnimator;
   public SkeletonPlayer secondaryAnimator;
   /**
    * Like the tables filled in the static block, these have one entry per character index 0..7.
    */
   public static int[] hoopDistances = {40, 40, 80, 90, 60, 50, 60, 70};
   public static int[] passThreshold = {20, 18, 20, 12, 13, 17, 15, 10};
   public static int[] releaseAngles;
   public static int[] maxSpeeds;
   public static int[] keeperReact;
   public static String[] powerLabels;
   public static String[] accuracyLabels;
   public static int[] heightTable;
   public static int[] speedTable;
   public static String[] animationSheets;
   public int bounceHeight;
   public int crowdCheers = 0;
   public int flashCycle = 0;
   public boolean isFlashing = false;
   public int maxBounces = 5;
   public int idleCount = 0;
   public String roundText = "";
   public int angle;
   public boolean ballKicked = false;
   public boolean firstFrame = true;
   public boolean blinkPhase = true;
   public int blinkTimer = 0;
   public int blinkCount = 0;
   public int animStep = 0;
   public int bannerX = MainCanvas.x + 2;
   /**
    * Computed from the opponent name and font at construction, so both must be set up before a
    * GameState is built. For example, a name 40 pixels wide gives -42.
    */
   public int centerOffset = 0 - (Fonts.mainFont.stringWidth(GameState.opponentName) + 2);
   public int curtainH = 0;
   public int ballRadius = 80;
   public int bonus = 0;
   public int penalty = 0;
   public int screenCenterX = MainCanvas.x;
   /**
    * The constructor's resetLevel sets this to 0, so the 300 here does not survive construction.
    */
   public int delayTimer = 300;
   public String statusText = "";
   public int goalsScored = 0;
   public int confirmStage = 0;
   public static int frameCounter;
   public static boolean exitPending;
   public int curX = 0;
   public int comboTimer = 0;
   public int sparkCount = 0;
   /**
    * Must be declared before the four arrays below, which take their size from it when the
    * instance is built. Changing it later does not resize them.
    */
   public int particleCap = 16;
   public int[] pathX = new int[particleCap];
   public int[] pathY = new int[particleCap];
   public int[] particleVX = new int[particleCap];
   public int[] particleVY = new int[particleCap];
   /**
    * Sixteen heights, one per particle slot while particleCap keeps its initial value of 16.
    */
   public int[] arcHeights = {0, 12, 24, 30, 32, 32, 32, 32, 32, 30, 28, 28, 22, 16, 12, 2};
   public boolean hasAnimated = false;
   public boolean isBonus = false;
   public byte[] animOrder = {0, 1, 2};
   public int bounceSpeed = MainCanvas.scaleX(50);
   public int bounceIndex = 0;
   private int activeIndex = 0;
   public int pickIndex = 0;
   /**
    * Field initializers run before the constructor body, so this captures baseX before the
    * constructor's quickplay change to 10.
    */
   public int initialBallX = GameState.baseX;
   public boolean forceUp = false;
   public int flashTimer = 0;
   public boolean holdingKey = false;
   private int fadeDelay = 0;
   private int cheatTimer = 0;
   private int flashCount = 0;
   private int closeTimer = 0;
   public static int loadStep;
   public boolean isHoopShown = false;
   /**
    * keeperReact is filled by the static block, which runs when the class initializes, before any
    * instance exists. GameApp.pairScores[1] must be within 0..7.
    */
   public int delayCounter = GameState.keeperReact[GameApp.pairScores[1]];
   public int maxAim = 15;
   public int[] ballTrailX = new int[8];
   public int[] ballTrailY = new int[8];
   public int courtSide;
   public int courtPhase;
   public int currentTarget;
   public int grabTarget;
   public int scoreDisplay;
   public int multiplier;
   public int stepCount;
   public int dropTimer;
   public boolean canJump;
   public int frameTicks;
   public int ballX;
   public int ballXOffset;
   public int hitX;
   public int ballYOffset;
   public int ballTopY;
   public int dragStartX;
   public int ballHeight;
   public int dragEndX;
   public int dragEndY;
   public boolean isAiming;
   public int targetX;
   public int shotCounter;
   public int holdTimer;
   public int[] accelTable;
   public int comboTotal;
   public int dribbleCount;
   public int aimTimer;
   public int bestStars;
   public int bestBonus;
   public boolean isTrailVisible;
   public int[] ballHistoryX;
   public int[] ballHistoryY;
   public int[] ballHistoryZ;
   public int[] ballHistoryTime;
   public int[] ballHistoryRot;
   public int[] ballHistoryScale;
   public int[] ballHistoryAlpha;
   public int[] ballTints;
   public int burstTimer;
   private int hideTimer;

   static {
      int[] baseRatings = {50, 20, 50, 45, 40, 30, 20, 75};
      int[] evenRatings = {50, 50, 50, 50, 50, 50, 50, 50};
      // Each table has eight entries, one per character index. pairScores[0] selects the animation
      // sheet and power label; pairScores[1] selects the keeper reaction and accuracy label.
      releaseAngles = new int[]{75, 80, 45, 25, 40, 45, 65, 30};
      maxSpeeds = new int[]{50, 30, 35, 50, 55, 15, 20, 35};
      keeperReact = new int[]{50, 52, 54, 50, 50, 50, 55, 50};
      // These labels are text; resetLevel turns them into numbers with FixedMath.parse.
      powerLabels = new String[]{"55", "65", "35", "40", "50", "45", "45", "50"};
      accuracyLabels = new String[]{"42", "52", "32", "52", "42", "52", "38", "52"};
      heightTable = new int[]{10, 0, 20, 0, 8, -3, 0, 12};
      speedTable = new int[]{90, 95, 97, 95, 97, 93, 92, 93};
      // All eight entries name the same sheet, so every character index loads identical
      // animations.
      animationSheets = new String[]{"fatjoe-animations", "fatjoe-animations", "fatjoe-animations", "fatjoe-animations", "fatjoe-animations", "fatjoe-animations", "fatjoe-animations", "fatjoe-animations"};
      frameCounter = 0;
      exitPending = false;
      loadStep = 0;
   }

   /**
    * Maps indices 0..7 to consecutive string ids 211..218. Any other index gives an empty string.
    * The surrounding concatenation always yields a String object.
    */
   public final String getStatLabel(int index) {
      switch(index) {
      case 0:
         return "" + Strings.getString(211) + "";
      case 1:
         return "" + Strings.getString(212) + "";
      case 2:
         return "" + Strings.getString(213) + "";
      case 3:
         return "" + Strings.getString(214) + "";
      case 4:
         return "" + Strings.getString(215) + "";
      case 5:
         return "" + Strings.getString(216) + "";
      case 6:
         return "" + Strings.getString(217) + "";
      case 7:
         return "" + Strings.getString(218) + "";
      default:
         return "";
      }
   }

   /**
    * Each index has a pair of adjacent string ids. Variant 0 picks the first of the pair and any
    * other variant picks the next one. For example, index 1 gives id 124 for variant 0 and 125 for
    * variant 2. The pairs are not in index order (index 0 uses 144/145, index 7 uses 152/153).
    * Indices outside 0..7 give "".
    */
   private String getShotTitle(int index, int variant) {
      switch(index) {
      case 0:
         if(variant == 0) {
            return "" + Strings.getString(144) + "";
         }

         return "" + Strings.getString(145) + "";
      case 1:
         if(variant == 0) {
            return "" + Strings.getString(124) + "";
         }

         return "" + Strings.getString(125) + "";
      case 2:
         if(variant == 0) {
            return "" + Strings.getString(148) + "";
         }

         return "" + Strings.getString(149) + "";
      case 3:
         if(variant == 0) {
            return "" + Strings.getString(140) + "";
         }

         return "" + Strings.getString(141) + "";
      case 4:
         if(variant == 0) {
            return "" + Strings.getString(128) + "";
         }

         return "" + Strings.getString(129) + "";
      case 5:
         if(variant == 0) {
            return "" + Strings.getString(132) + "";
         }

         return "" + Strings.getString(133) + "";
      case 6:
         if(variant == 0) {
            return "" + Strings.getString(136) + "";
         }

         return "" + Strings.getString(137) + "";
      case 7:
         if(variant == 0) {
            return "" + Strings.getString(152) + "";
         }

         return "" + Strings.getString(153) + "";
      default:
         return "";
      }
   }

   private String buildLabel(int index, int line) {
      switch(index) {
      case 0:
         switch(line) {
         case 0:
            return "" + Strings.getString(174) + "";
         case 1:
            return "" + Strings.getString(175) + "";
         case 2:
            return "" + Strings.getString(176) + "";
         case 3:
            return "" + Strings.getString(177) + "";
         default:
            return "";
         }
      case 1:
         switch(line) {
         case 0:
            return "" + Strings.getString(154) + "";
         case 1:
            return "" + Strings.getString(155) + "";
         case 2:
            return "" + Strings.getString(156) + "";
         case 3:
            return "" + Strings.getString(157) + "";
         default:
            return "";
         }
      case 2:
         switch(line) {
         case 0:
            return "" + Strings.getString(178) + "";
         case 1:
            return "" + Strings.getString(179) + "";
         case 2:
            return "" + Strings.getString(180) + "";
         case 3:
            return "" + Strings.getString(181) + "";
         default:
            return "";
         }
      case 3:
         switch(line) {
         case 0:
            return "" + Strings.getString(170) + "";
         case 1:
            return "" + Strings.getString(171) + "";
         case 2:
            return "" + Strings.getString(172) + "";
         case 3:
            return "" + Strings.getString(173) + "";
         default:
            return "";
         }
      case 4:
         switch(line) {
         case 0:
            return "" + Strings.getString(158) + "";
         case 1:
            return "" + Strings.getString(159) + "";
         case 2:
            return "" + Strings.getString(160) + "";
         case 3:
            return "" + Strings.getString(161) + "";
         default:
            return "";
         }
      case 5:
         switch(line) {
         case 0:
            return "" + Strings.getString(162) + "";
         case 1:
            return "" + Strings.getString(163) + "";
         case 2:
            return "" + Strings.getString(164) + "";
         case 3:
            return "" + Strings.getString(165) + "";
         default:
            return "";
         }
      case 6:
         switch(line) {
         case 0:
            return "" + Strings.getString(166) + "";
         case 1:
            return "" + Strings.getString(167) + "";
         case 2:
            return "" + Strings.getString(168) + "";
         case 3:
            return "" + Strings.getString(169) + "";
         default:
            return "";
         }
      case 7:
         switch(line) {
         case 0:
            return "" + Strings.getString(182) + "";
         case 1:
            return "" + Strings.getString(183) + "";
         case 2:
            return "" + Strings.getString(184) + "";
         case 3:
            return "" + Strings.getString(185) + "";
         default:
            return "";
         }
      default:
         return "";
      }
   }

   /**
    * Returns true for phases -1, 2, 3, 5 and 6, and false for every other value, including 0, 1
    * and 4. So a freshly reset level (phase 0) counts as in play.
    */
   public static final boolean isOutOfPlay() {
      if(phase != -1 && phase != 2 && phase != 3 && phase != 6 && phase != 5) {
         return false;
      }

      return true;
   }

   /**
    * Phase 5 is also one of isOutOfPlay's values, so whenever this returns true, isOutOfPlay does
    * too.
    */
   public static final boolean isReplayState() {
      return phase == 5;
   }

   /**
    * Index 0 is a localized string (id 225), indices 1..3 are the literal digits, and anything
    * else gives "".
    */
   public final String getBadgeText(int index) {
      switch(index) {
      case 0:
         return "" + Strings.getString(225) + "";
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

   /**
    * Each animator is built only while its field is null, so repeated calls reuse it until
    * releaseAnimations clears both. The primary animator loads the sheet for the player's
    * character and seeks to frame 0.
    */
   public final void loadAnimations(int which) {
      if(which == 0 && this.primaryAnimator == null) {
         this.primaryAnimator = new SkeletonPlayer();
         this.primaryAnimator.load(animationSheets[GameApp.pairScores[0]]);
         this.primaryAnimator.flush();
         this.primaryAnimator.seek(0);
      }

      if(which == 1 && this.secondaryAnimator == null) {
         this.secondaryAnimator = new SkeletonPlayer();
         // The secondary animator copies from the primary, so this must be called with 0 before it
         // is called with 1.
         this.secondaryAnimator.copyFrom(this.primaryAnimator);
         this.secondaryAnimator.seek(0);
      }

   }

   /**
    * The local row arrays are not read. The method fills the remaining counters and history
    * buffers, loads both image sheets, resets the game, applies the quickplay start x and finally
    * lays out the screen.
    */
   public GameState() {
      int[] rowWidths = new int[]{110, 110, 110};
      int[] rowHeights = new int[]{groundY + 64, groundY + 128, groundY + 256};
      this.courtSide = 0;
      this.courtPhase = 0;
      this.currentTarget = 0;
      this.grabTarget = -1;
      this.scoreDisplay = 0;
      this.multiplier = 1;
      this.stepCount = 0;
      this.dropTimer = 0;
      this.canJump = true;
      this.frameTicks = 0;
      this.ballX = 0;
      this.ballXOffset = 0;
      this.hitX = 0;
      this.ballTopY = 0;
      this.dragStartX = 0;
      this.dragEndX = 0;
      this.isAiming = true;
      this.targetX = 0;
      this.shotCounter = 0;
      this.holdTimer = 0;
      this.accelTable = new int[]{2, 4, 7, 0, 0, 0, -7, -4, -1, -1};
      this.comboTotal = 0;
      this.dribbleCount = 0;
      this.aimTimer = 0;
      this.bestStars = 0;
      this.bestBonus = 0;
      this.isTrailVisible = true;
      this.ballHistoryX = new int[32];
      this.ballHistoryY = new int[32];
      this.ballHistoryZ = new int[32];
      this.ballHistoryTime = new int[32];
      this.ballHistoryRot = new int[32];
      this.ballHistoryScale = new int[32];
      this.ballHistoryAlpha = new int[32];
      this.ballTints = new int[]{16711680, 16770049, 16739585, 16756225, 12128541, 15296263, 16674890, 13440273};
      this.burstTimer = 0;
      this.hideTimer = 0;
      // Each sheet is loaded before any sprite is looked up from it by name. Ball, arrow and
      // shadow sprites come from "/game.is"; bars, clock and portrait come from "/hud.is".
      this.backImage = new ImageLoader("/game.is", true);
      this.basketballSprite = this.backImage.getSprite("basketball");
      this.foreImage = new ImageLoader("/hud.is", true);
      this.energyBarsSprite = this.foreImage.getSprite("energy-bars-frame");
      this.clockSprite = this.foreImage.getSprite("clock");
      this.accuracyArrowSprite = this.backImage.getSprite("accuracy-arrow");
      this.ballShadowSprite = this.backImage.getSprite("basketball-shadow");
      this.portraitSprite = this.foreImage.getSprite("mini-portrait");
      this.shadowSprite = this.backImage.getSprite("shadow");
      // Runs before the quickplay change below. On the first construction in quickplay, ballXFixed
      // therefore becomes 200 << 16, and only later resets use 10 << 16.
      this.resetGame();
      if(GameApp.quickplayMode) {
         baseX = 10;
      }

      this.initLayout();
   }

   /**
    * Releases whichever animators exist, then drops both references. loadAnimations will then
    * build fresh ones. It also zeroes the shared frameCounter.
    */
   private void releaseAnimations() {
      if(this.primaryAnimator != null) {
         this.primaryAnimator.release();
      }

      if(this.secondaryAnimator != null) {
         this.secondaryAnimator.release();
      }

      this.primaryAnimator = null;
      this.secondaryAnimator = null;
      frameCounter = 0;
   }

   public final void resetGame() {
      this.resetLevel(true);
   }

   /**
    * Restores per-level state. It runs the physics and state helpers in sequence after phase
    * becomes 0 and ballXFixed is set from the current baseX. The timers and counters set after
    * those calls override whatever the helpers left in them.
    */
   public final void resetLevel(boolean full) {
      this.releaseAnimations();
      this.firstFrame = true;
      // Each start position is converted to 16.16. For example, a scaled x of 70 becomes 70 << 16
      // = 4587520.
      this.posX[0] = MainCanvas.scaleX(70) < 0?-(-MainCanvas.scaleX(70) << 16):MainCanvas.scaleX(70) << 16;
      this.posY[0] = MainCanvas.scaleY(270) < 0?-(-MainCanvas.scaleY(270) << 16):MainCanvas.scaleY(270) << 16;
      this.posX[1] = MainCanvas.scaleX(220) < 0?-(-MainCanvas.scaleX(220) << 16):MainCanvas.scaleX(220) << 16;
      this.posY[1] = MainCanvas.scaleY(270) < 0?-(-MainCanvas.scaleY(270) << 16):MainCanvas.scaleY(270) << 16;
      this.barLimits[0] = MainCanvas.y - MainCanvas.scaleY(72);
      this.barLimits[1] = this.barLimits[0];
      this.barOffsets[0] = 0;
      this.barLimits[1] = MainCanvas.scaleY(100);
      // 6553600 is 100 << 16, so each of the four slots starts at 100.0.
      this.energy[0] = 6553600;
      this.energy[1] = 6553600;
      this.energy[2] = 6553600;
      this.energy[3] = 6553600;
      this.activeSlot = 0;
      this.activeRow = 0;
      this.distances[0] = 0;
      this.distances[1] = 0;
      this.scores[0] = 0;
      this.scores[1] = 0;
      // Phase 0 makes isOutOfPlay return false.
      phase = 0;
      this.resetAim();
      this.mode = 6;
      this.ballXFixed = baseX < 0?-(-baseX << 16):baseX << 16;
      this.resetVelocity();
      this.chooseIdleDelay();
      this.applyAcceleration();
      this.advance();
      this.updateState();
      this.delayTimer = 0;
      this.comboTotal = 0;
      this.hitX = 0;
      this.dragEndX = 0;
      // Parses the opponent's label and drops the fraction, truncating toward zero. For example,
      // "42" becomes 42 << 16 and then 42. For a negative value like -1.5 (-98304), the code gives
      // -1 where a plain >> 16 would give -2.
      this.accuracy = FixedMath.parse(accuracyLabels[GameApp.pairScores[1]]) < 0?-(-FixedMath.parse(accuracyLabels[GameApp.pairScores[1]]) >> 16):FixedMath.parse(accuracyLabels[GameApp.pairScores[1]]) >> 16;
      // Unlike accuracy, power is kept in 16.16 and comes from the player's own character index.
      this.power = FixedMath.parse(powerLabels[GameApp.pairScores[0]]);
      exitPending = false;
      this.flashTimer = 0;
      this.hasShot = true;
      this.confirmPending = false;
      this.holdingKey = false;
      this.resetHideTimer();
   }

   // Draws a horizontal gradient bar filled to the given 16.16 fraction of its width
   public static final void drawPowerGauge(Graphics graphics, int x, int y, int width, int height, int fill, int fromColor, int toColor, boolean alignRight) {
      // When a sprite has left a pending clip, the clip is widened to twice MainCanvas.x by twice
      // MainCanvas.y. The flag is cleared so later draws skip this step.
      if(Sprite.clipPending) {
         graphics.setClip(0, 0, MainCanvas.x * 2, MainCanvas.y * 2);
         Sprite.clipPending = false;
      }

      int fullWidth = width;
      int barHeight = height;
      // The width is converted to 16.16 and scaled by fill, then truncated to whole columns.
      // Taking mulSigned as a 16.16 multiply, width 64 with fill 32768 (0.5) gives 32 columns, and
      // a fill above 65536 gives more columns than width.
      int scaled = FixedMath.mulSigned(fullWidth < 0?-(-fullWidth << 16):fullWidth << 16, fill);
      int filled = scaled < 0?-(-scaled >> 16):scaled >> 16;
      int offset = 0;
      int drawX = x;
      int drawY = y;
      // For a right-aligned bar, the filled part ends at x + width. With the 32-of-64 example,
      // drawing starts at x + 32.
      if(alignRight) {
         drawX = drawX + fullWidth - filled;
      }

      // Draws one 1-pixel column per filled pixel. When filled is 0 or negative the loop never
      // runs, so the division below never sees a zero divisor.
      for(int column = 0; column < filled; ++column) {
         // The blend ratio is column / filled in 16.16. The first column gets ratio 0, which is
         // pure fromColor. The last column stops one step short of toColor; with 32 columns, the
         // last ratio is 31/32.
         int ratio = FixedMath.div(column < 0?-(-column << 16):column << 16, filled < 0?-(-filled << 16):filled << 16);
         graphics.setColor(ColorUtil.blendColor(ratio, fromColor, toColor));
         graphics.fillRect(drawX + column, drawY, 1, barHeight);
      }

   }
}
