package unnamed;
import com.dorbeno.j2me.lib.util.MultiLingual;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen implements GameEventListener {
   public static Image[] sprites;
   public static int courtWidth = 200;
   public static int frameCount = 0;
   /**
    * This is computed once, when the class is initialised, from the starting courtWidth (200 - 5 =
    * 195). Later changes to courtWidth, such as the short-match value, do not update it.
    */
   public static int courtCenter = GameScreen.courtWidth - 5;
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
   public static int activeIndex = -1;
   public int offsetX = 0;
   public int offsetY = 0;
   public int hudOffset = 0;
   public int maxScrollX = Screen2.screenWidth - 0;
   public int minAimRange = Screen2.toScreenX(5);
   public int centerRadius = Screen2.toScreenX(64);
   public int[] posX = new int[2];
   public int[] posY = new int[2];
   public int[] energy = new int[4];
   public int activeIndex2 = 0;
   public int roundIndex = 0;
   public int[] jumpPower = new int[2];
   public int[] lapScores = new int[2];
   // 16.16 fixed point
   public int currentAngle = GameScreen.courtWidth < 0 ? -(-GameScreen.courtWidth << 16) : GameScreen.courtWidth << 16;
   public int fixedOne = 65536;
   public int actionIndex = 0;
   public int targetX = 0;
   public int targetY = 0;
   public int ballStartX = 0;
   public int ballStartY = 0;
   public int dragX = 0;
   public int delayTicks = 0;
   public int dirX = 0;
   public int dirY = 0;
   /**
    * This is parsed into the same 16.16 format as the positions, so it can be added to them
    * directly.
    */
   public int gravity2 = FixedMath.parse("0.3");
   public int phase = 0;
   public int[] laneOffsets = new int[2];
   public int[] laneWidths = new int[2];
   public int aimIndex = 1;
   public int attackStep = 0;
   public int durationIdle = FixedMath.parse("60");
   public int baseX = FixedMath.parse("60");
   public int durationSwing = FixedMath.parse("60");
   public int durationAlert = FixedMath.parse("92");
   /**
    * The same holds for the timings above: they are stored as 16.16 values, not plain ticks.
    */
   public int countdown = FixedMath.parse("15");
   public int dashSpeed = FixedMath.parse("25");
   public int direction = 1;
   public int hitCooldown = 0;
   public int bounceCooldown = 0;
   public int blockTimer = 0;
   public int invulnTimer = 0;
   public int attackCount = 0;
   public int counter = 0;
   public int bumpCount = 0;
   public int comboIndex = 0;
   public boolean isOver = false;
   public int cooldown = 0;
   public boolean dead = false;
   public int shotTimer = 0;
   public int currentAction = 0;
   public int currentAnim = 0;
   public boolean actionLocked = false;
   public boolean aiReady = false;
   public int[] shiftTable = { 0, -2, 1, 2, -2, 3, -1 };
   public int stepIndex = 0;
   public int elapsedMs = 0;
   public int countdown2 = 3;
   public boolean dashing = false;
   public boolean flashActive = false;
   public boolean isIntro = true;
   public boolean finished = false;
   public boolean blingAwarded = false;
   public boolean isHalftime = false;
   public static boolean muted = false;
   public static boolean isDebug = false;
   public static boolean challengeSaveDirty = false;
   public boolean hudVisible = true;
   public int guardPush = 0;
   /**
    * This is also 16.16, at twice gravity2.
    */
   public int gravity = FixedMath.parse("0.6");
   public int aiMode = 0;
   public static int gameMode = Globals.modeNormal;
   public static String firstName = "";
   public static String player2Name = "";
   public static int currentLevel = 1;
   public Ball animator;
   public Ball aiAnimator;
   public static int[] attackChances = { 40, 40, 80, 90, 60, 50, 60, 70 };
   public static int[] defenseChances = { 20, 18, 20, 12, 13, 17, 15, 10 };
   public static int[] teamSpeeds;
   public static int[] stealValues;
   public static int[] reactionDelays;
   public static String[] animNames;
   public static String[] lookupKeys;
   public static int[] bonusPoints;
   public static int[] courtLengths;
   public static String[] spriteSheetNames;
   public int meterSize;
   public int flashFrame = 0;
   public int flashCount = 0;
   public boolean flashing = false;
   public int meterThreshold = 5;
   public int extraCounter = 0;
   public String statusText = "";
   public int budgetPoints;
   public boolean hintShown = false;
   public boolean canAutoFire = true;
   public boolean canDash = true;
   public int blinkCounter = 0;
   public int blinkCycles = 0;
   public int timerCountdown = 0;
   public int hoopX = Screen2.screenWidth + 2;
   /**
    * The hoop starts above the top edge, off screen by the width of the second player's name plus
    * 2 pixels.
    */
   public int hoopY = 0 - (Globals.smallFont.measureWidth(GameScreen.player2Name) + 2);
   public int bannerHeight = 0;
   public int bannerMaxHeight = 80;
   public int bannerPhase = 0;
   public int bannerTimer = 0;
   public int bannerX = Screen2.screenWidth;
   public int messageTimer = 300;
   public String messageText = "";
   public int messageX = 0;
   public int messageY = 0;
   public static int tickCounter;
   public static boolean quitRequested;
   public int effectIndex = 0;
   public int effectCount = 0;
   public int effectTimer = 0;
   public int effectLength = 16;
   /**
    * These arrays are sized from effectLength when the object is created. Changing effectLength
    * afterwards does not resize them.
    */
   public int[] effectX = new int[effectLength];
   public int[] effectY = new int[effectLength];
   public int[] effectAge = new int[effectLength];
   public int[] effectSize = new int[effectLength];
   /**
    * There are 16 entries, one per slot of the effect arrays (effectLength 16).
    */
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
   public int shotBonus = 0;
   public boolean frontEndShown = false;
   private int touchX = 0;
   private int touchY = 0;
   private int touchStartX = 0;
   private int touchStartY = 0;
   private int touchTime = 0;
   public int dragState = 0;
   public boolean dragging = false;
   /**
    * This reads a static table, so it depends on the static block having filled reactionDelays and
    * on GameApp.playerIndices[1] being in 0..7 when the screen is constructed.
    */
   public int aiCooldown = GameScreen.reactionDelays[GameApp.playerIndices[1]];
   public int aimRange = 15;
   public int[] ringX = new int[8];
   public int[] ringY = new int[8];
   public int prevCandidate;
   public int candidateCount;
   public int candidateScore;
   public int candidateIndex;
   public int candidateWait;
   public int candidateWaitMax;
   public int holdTicks;
   public int aiPlan;
   public boolean aiIdle;
   public int grabX;
   public int grabMinX;
   public int grabFlag;
   public int hitY;
   public int swingTopY;
   public int rightTargetY;
   public int hoopTransitionY;
   public int hoopTransitionX;
   public int hoopTransitionAnimate;
   public int leftScreenX;
   public boolean inStance;
   public int idleCount;
   public int attackCooldown;
   public int waitCounter;
   public int[] jumpOffsets;
   public int swingCounter;
   public int lastShotZ;
   public int leftTargetX;
   public int gearStage;
   public int spinTicks;
   public boolean showParticles;
   public int[] particleX;
   public int[] particleY;
   public int[] particleVX;
   public int[] particleVY;
   public int[] particleType;
   public int[] particleScale;
   public int[] particleActive;
   public int[] ballColors;
   public int spawnTimer;
   private int particleCursor;

   static {
      int[] unusedSkills = { 50, 20, 50, 45, 40, 30, 20, 75 };
      int[] unusedDefaults = { 50, 50, 50, 50, 50, 50, 50, 50 };
      teamSpeeds = new int[] { 75, 80, 45, 25, 40, 45, 65, 30 };
      stealValues = new int[] { 50, 30, 35, 50, 55, 15, 20, 35 };
      reactionDelays = new int[] { 50, 52, 54, 50, 50, 50, 55, 50 };
      animNames = new String[] { "55", "65", "35", "40", "50", "45", "45", "50" };
      lookupKeys = new String[] { "42", "52", "32", "52", "42", "52", "38", "52" };
      bonusPoints = new int[] { 10, 0, 20, 0, 8, -3, 0, 12 };
      courtLengths = new int[] { 90, 95, 97, 95, 97, 93, 92, 93 };
      spriteSheetNames = new String[] { "fatjoe-animations", "fatjoe-animations", "fatjoe-animations",
            "fatjoe-animations", "fatjoe-animations", "fatjoe-animations", "fatjoe-animations",
            "fatjoe-animations" };
      tickCounter = 0;
      quitRequested = false;
   }

   /**
    * Gets a status label. Language strings 211-218.
    */
   private static String getStatusLabel(int statusIndex) {
      // Any index outside 0..7 gives an empty string.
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
      // Any trackState other than 0 selects the second line. An index outside 0..7 gives an empty
      // string.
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
    * Each of the 8 shots has 4 lines. An unknown shot or line gives an empty string.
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
      // -1 counts as waiting, so this is also true before resetGame first sets the state to 0.
      if (activeIndex != -1 && activeIndex != 2 && activeIndex != 3 && activeIndex != 6 && activeIndex != 5) {
         return false;
      }
      return true;
   }

   public static boolean isResultState() {
      if (activeIndex == 5) {
         return true;
      }
      return false;
   }

   private static String getCountText(int count) {
      // 0 maps to a language string; 1 to 3 are shown as plain digits, and anything else is empty.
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
      // Each animator is created only while its field is null, so repeated calls reuse the loaded
      // one. Call 0 must come before 1, because the opponent copies from the player's animator.
      if (which == 0 && animator == null) {
         animator = new Ball();
         animator.load(spriteSheetNames[GameApp.playerIndices[0]]);
         animator.prepare();
         animator.setAnimation(0);
      }
      if (which == 1 && aiAnimator == null) {
         aiAnimator = new Ball();
         aiAnimator.copyFrom(animator);
         aiAnimator.setAnimation(0);
      }
   }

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

      // The sprite sheets have to be loaded before resetState, because initPositions measures
      // aimSprite.
      gameSpriteSheet = new ResourceBank("/game.is", true);
      aimSprite = gameSpriteSheet.getSprite("basketball");
      backgroundSprite = new ResourceBank("/hud.is", true);
      energyBarsFrameSprite = backgroundSprite.getSprite("energy-bars-frame");
      clockSprite = backgroundSprite.getSprite("clock");
      accuracyArrowSprite = gameSpriteSheet.getSprite("accuracy-arrow");
      basketballShadowSprite = gameSpriteSheet.getSprite("basketball-shadow");
      levelLayer = backgroundSprite.getSprite("mini-portrait");
      aimSource = gameSpriteSheet.getSprite("shadow");

      // resetState reads courtWidth before the short-match override just below. That override only
      // shows up in currentAngle on a later reset.
      resetState();
      if (GameApp.bShortMatch) {
         courtWidth = 10;
      }
      setupScene();
   }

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

   public final void resetGame() {
      // Animators are released and nulled first so that loadAnimator builds fresh ones. The shared
      // tickCounter also restarts at 0.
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
      activeIndex = 0;
      initPositions();
      aiMode = 6;
      // This re-derives the 16.16 angle from courtWidth as it stands at this call.
      currentAngle = courtWidth < 0 ? -(-courtWidth << 16) : courtWidth << 16;
      clearMotion();
      randomizeAimRange();
      applyDrift();
      updateState3();
      messageTimer = 0;
      swingCounter = 0;
      hitY = 0;
      hoopTransitionAnimate = 0;
      // The integer part of the parsed key for the second player, truncated toward zero. For
      // example, "42" gives 42. baseX below keeps its full 16.16 value instead.
      durationIdle = FixedMath.parse(lookupKeys[GameApp.playerIndices[1]]) < 0
            ? -(-FixedMath.parse(lookupKeys[GameApp.playerIndices[1]]) >> 16)
            : FixedMath.parse(lookupKeys[GameApp.playerIndices[1]]) >> 16;
      baseX = FixedMath.parse(animNames[GameApp.playerIndices[0]]);
      quitRequested = false;
      shotBonus = 0;
      isIntro = true;
      finished = false;
      frontEndShown = false;
      resetHint();
   }

   private static void drawGradientBar(Graphics graphics, int x, int y, int width, int height, int fill,
         int fromColor, int toColor, boolean alignRight) {
      // This resets the clip to twice the screen size so that a clip left by sprite drawing cannot
      // cut off the bar. The flag is cleared so the reset happens only once.
      if (GlyphSheet.clipDirty) {
         graphics.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
         GlyphSheet.clipDirty = false;
      }

      int fullWidth = width;
      int barHeight = height;
      // The filled width is width times fill, where fill is a 16.16 fraction, with the result
      // truncated to whole pixels. For example, width 60 with fill 32768 (one half) gives 30.
      int filled = FixedMath.mul(fullWidth < 0 ? -(-fullWidth << 16) : fullWidth << 16, fill) < 0
            ? -(-FixedMath.mul(fullWidth < 0 ? -(-fullWidth << 16) : fullWidth << 16, fill) >> 16)
            : FixedMath.mul(fullWidth < 0 ? -(-fullWidth << 16) : fullWidth << 16, fill) >> 16;
      int left = x;
      int top = y;
      if (alignRight) {
         // When aligned right, the bar grows leftward from the right edge of its box.
         left = left + fullWidth - filled;
      }

      // one-pixel columns blended from fromColor to toColor
      for (int column = 0; column < filled; column++) {
         // The ratio runs from 0 up to just under 65536 across the filled columns. The loop body
         // never runs when filled is 0, so it never divides by zero.
         int ratio = FixedMath.div(column < 0 ? -(-column << 16) : column << 16,
               filled < 0 ? -(-filled << 16) : filled << 16);
         graphics.setColor(ColorUtil.blendColor(ratio, fromColor, toColor));
         graphics.fillRect(left + column, top, 1, barHeight);
      }
   }

   private void drawHeightMeter(Graphics graphics) {
      int green = 0;
      int blue = 0;
      if (flashing) {
         // flashFrame cycles through 0..4, and the ellipse shows only on frames 1 and 2, giving a
         // blink. Each wrap counts one cycle, and flashing stops at the wrap after flashCount
         // passes 3.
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
         // The red channel grows 5 per meter step, clamped to 0..255. For example, meterSize 24
         // gives 125, and any size from 51 up saturates at 255.
         int red = 5 + meterSize * 5;
         if (red < 0) {
            red = 0;
         }
         if (red > 255) {
            red = 255;
         }
         int flashGreen;
         // At or below 5 the meter snaps to 5, turns green and marks pendingReset. Any larger size
         // is drawn full red and sets dead.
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
         // The size has a floor of 8, so the ellipse (height size / 4) stays at least 2 pixels
         // tall.
         if (size < 8) {
            size = 8;
         }
         if (flashFrame > 0 && flashFrame <= 2) {
            if (GlyphSheet.clipDirty) {
               graphics.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
               GlyphSheet.clipDirty = false;
            }
            graphics.setColor(red, flashGreen, 0);
            // The ellipse is centred on x = 110, shifted by the scroll offset.
            drawThickEllipse(graphics, 110 - offsetX - (size >> 1), 24, size);
         }
      } else {
         // The meter is shown only during an air action with counter non-zero. Otherwise it clears
         // dashing and draws nothing.
         if (!isAirState(currentAction) || counter == 0) {
            dashing = false;
            return;
         }
         // Five meter units for each whole unit of guardPush, truncated toward zero.
         meterSize = (guardPush < 0 ? -(-guardPush >> 16) : guardPush >> 16) * 5;
         // Below the screen line for y 280, the meter is forced to at least 24, which is above the
         // threshold and so always the red, dead branch.
         if ((posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) > Screen2.toScreenY(280) && meterSize < 24) {
            meterSize = 24;
         }
         // Values at or under meterThreshold clamp to it and show green with pendingReset set.
         // Anything larger shows red and sets dead.
         if (meterSize <= meterThreshold) {
            pendingReset = true;
            dead = false;
            meterSize = meterThreshold;
            green = 255;
         } else {
            pendingReset = false;
            dead = true;
         }
         int red = 5 + meterSize * 5;
         if (red < 0) {
            red = 0;
         }
         if (red > 255) {
            red = 255;
         }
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
      // The clip is left reset on every path that draws, so later drawing starts from the
      // full-screen clip.
      if (GlyphSheet.clipDirty) {
         graphics.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
         GlyphSheet.clipDirty = false;
      }
   }

   // Flat ellipse drawn several times with small offsets to make the outline thicker.
   private static void drawThickEllipse(Graphics graphics, int x, int y, int size) {
      // The arc height is a quarter of its width, drawn nine times at offsets of up to 2 pixels.
      // This gives an outline about 5 pixels thick.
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

   private void initPositions() {
      phase = 3;
      // Subtracting the sprite size from the point (110, 140) anchors the ball by its top-left
      // corner, stored in 16.16. For example, a 20-pixel-wide sprite gives (110 - 20) << 16 =
      // 5898240.
      targetX = 110 - aimSprite.frameWidth(0) < 0 ? -(-(110 - aimSprite.frameWidth(0)) << 16)
            : 110 - aimSprite.frameWidth(0) << 16;
      targetY = 140 - aimSprite.frameHeight(0) < 0 ? -(-(140 - aimSprite.frameHeight(0)) << 16)
            : 140 - aimSprite.frameHeight(0) << 16;
      // The start position equals the target, so the ball begins at rest on it.
      ballStartX = targetX;
      ballStartY = targetY;
      // The 30-tick cooldown starts from every position reset.
      cooldown = 30;
   }
}
