/*
 * Runs the fishing game's play screen: update() advances ScoreTable's state machine and the rod,
 * lure, line and view physics, and paint() draws them under the HUD or a menu. handleInput() first
 * serves whichever overlay uiMode selects, and the timer and the per-state branch run only when no
 * overlay is open. Positions are 16.16 fixed-point triples kept in the shared static arrays
 * rodPose, lurePos, lureRest and rodVelocity, and projectPoint() turns them into pixels with the
 * matrices selectCamera() builds. onStateChanged() refills mainPanel for each new state. The
 * constructor must run first, since it loads every image, layout and table the other methods
 * index.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the ScreenHost for its own menus: mainMenu and pauseMenu get this object as their
 * listener, so their commands come back through onCommand(). Almost all state is static, so the
 * static tables and sprites below are only usable after one instance has been constructed.
 */
public final class TextPainter extends Screen implements ScreenHost {
  /**
   * Shared game state. Its state value picks the branch taken in update(), paintHud(),
   * paintLine(), isPlaying() and refreshStateText(), and it indexes stateBackgroundIds, which has
   * fourteen entries.
   */
  public static ScoreTable gameState;
  public static ImagePack gameData;
  public static BitmapFont gameFont;
  public static BitmapFont smallFont = null;
  public static AnimatedSprite gameIcon;
  public static AnimatedSprite pauseMenuImage;
  public static AnimatedSprite gaugeEnergyImage;
  public static AnimatedSprite gaugeTensionImage;
  public static AnimatedSprite gaugeIconImage;
  public static AnimatedSprite leftArrowImage;
  public static AnimatedSprite rightArrowImage;
  public static AnimatedSprite downArrowImage;
  public static AnimatedSprite reelImage;
  public static AnimatedSprite lureIconImage;
  /**
   * Central message panel. onStateChanged(), refreshStateText() and showHighScores() clear and
   * refill it, and some of them switch align to 1 for one layout() and then put it back to 3.
   */
  public static Panel mainPanel = new Panel();
  /**
   * Two columns for the high-score list built by showHighScores(): index 0 holds the names and
   * markers, index 1 the rounded scores. paintHud() draws them only in state 10 of arcade mode
   * once logShown is set.
   */
  public static Panel[] statusPanels = new Panel[2];
  public static Panel infoPanel = new Panel();
  public static Panel menuPanel = new Panel();
  /**
   * Menu drawn and fed input while uiMode is 1. showScreen() sets it to mainMenu or pauseMenu.
   */
  public static MenuScreen currentScreen = null;
  public static MenuScreen mainMenu = new MenuScreen();
  public static Command startButton = new Command(false);
  public static Command lureButton = new Command(true);
  public static Command pauseButton = new Command(true);
  public static Command quitButton = new Command(true);
  /**
   * Shown only when GameEngine.debugMode is set, because openPauseMenu() recomputes its hidden
   * flag every time the menu opens.
   */
  public static Command cheatButton = new Command(true);
  public static MenuScreen pauseMenu = new MenuScreen();
  public static Command resumeButton = new Command(false);
  public static Command restartButton = new Command(true);
  public static Command settingsButton = new Command(true);
  public static Command optionsButton = new Command(true);
  /**
   * Overlay selector: 0 is normal play, 1 the main/pause menu, 2 the icon menu, 3 the lure list
   * and 4 the catch list. Any non-zero value makes update() return before the timer, the blink
   * toggles and the state machine run, which freezes the round.
   */
  private static int uiMode = 0;
  /**
   * Opening progress of the uiMode 2 icon menu. update() counts it up by frameDelta to 16384,
   * paintHud() divides it by 16384 to get how far the icons have fanned out, and handleInput()
   * ignores selection keys until it reaches 16384.
   */
  private static int castPower = 0;
  /**
   * True while the quit confirmation (summaryPanel with two softkeys) replaces mainMenu. The
   * pauseButton command sets it, and handleInput() clears it on either answer.
   */
  private boolean confirmShown;
  /**
   * Highlighted icon in the uiMode 2 menu, kept between 0 and gameIcon.frameCount - 1. Icon i is
   * drawn (i + 1) slots above the bottom edge.
   */
  private static int menuSelection = 0;
  /**
   * Index into itemIds of the lure highlighted in the uiMode 3 list.
   */
  private static int selectedItem = 0;
  /**
   * Ids of the unlocked lures, gathered in catalogue order when the lure list opens. Only the
   * first itemCount entries are valid, and five slots match the five ids checked.
   */
  private static int[] itemIds = new int[5];
  private static int itemCount = 0;
  public static Panel skillPanel = new Panel();
  public static Panel summaryPanel = new Panel();
  /**
   * Per-level columns read from /arcademode.bin, each indexed by levelIndex. They stay null until
   * loadEffects() runs, and they also stay null if the file lacks the matching column.
   */
  public static short[] locations = null;
  /**
   * Per-level equipment columns filled by loadEffects(): slot 0 rod, 1 reel, 2 line, 3 lure.
   * startLevel() copies one row of these into equipStats for the level.
   */
  public static short[][] equippedItems = new short[4][];
  public static short[] bonusPerPound = null;
  public static short[] pointsPerPound = null;
  public static short[] timeSecs = null;
  public static short[] targetPounds = null;
  /**
   * Per-level fish counts by kind, 0 (TinyFish) up to 5 (KempyFish). loadLevel() reads them to
   * stock the water outside mode 1.
   */
  public static short[][] fishTypes = new short[6][];
  /**
   * Sway tuning in 16.16 (FixedMath.parse). updateSway() uses moveLimit/maxDelta as the default
   * cap and acceleration, moveRate/maxDelta2 while state is 6, and rateA/rate while state is 5.
   */
  public static final int moveLimit = FixedMath.parse("30");
  public static final int moveRate = FixedMath.parse("60");
  public static final int rateA = FixedMath.parse("5");
  public static final int maxDelta = FixedMath.parse("60");
  public static final int maxDelta2 = FixedMath.parse("400");
  public static final int rate = FixedMath.parse("30");
  /**
   * Sets the sideways range of lurePos[0], -16 to +16, and the mapping of that range onto
   * viewScale 0 to 1 in update().
   */
  public static final int rodLength = FixedMath.parse("16.0");
  /**
   * Width of the band just inside ±rodLength where updateSway() damps outward sway, so the band
   * starts at 14.5.
   */
  public static final int rodStep = FixedMath.parse("1.5");
  /**
   * Half-width of the range around gameState.fishX that lurePos[0] is clamped to while state is 6.
   */
  public static final int fishSpread = FixedMath.parse("7.0");
  /**
   * Half-width of the range around rodPose[0] that lurePos[0] is clamped to while state is 5, on
   * top of the ±rodLength limit.
   */
  public static final int tipRange = FixedMath.parse("20.0");
  /**
   * Rate at which keys 2 and 4 shift lureRest[0] during state 6. sideLimit clamps the result to
   * ±7.0.
   */
  public static final int sideForce = FixedMath.parse("25");
  public static final int sideLimit = FixedMath.parse("7.0");
  /**
   * Per-unit-of-dt rate at which viewScale eases toward targetViewScale while state is 6.
   */
  public static final int rollSpeed = FixedMath.parse("0.5");
  /**
   * Shortest rod segment length. paintRod() and updateRodTip() grow it toward scaleMax as the rod
   * index rises.
   */
  public static final int minSegment = FixedMath.parse("4.0");
  public static final int scaleMax = FixedMath.parse("5.0");
  /**
   * rodAngle is always kept between minLine and maxLine by decreaseRodAngle() and
   * increaseRodAngle(). maxRod caps the rise in state 3, and startLine is the angle that state 6
   * starts from.
   */
  public static final int minLine = FixedMath.parse("140");
  public static final int maxLine = FixedMath.parse("185");
  public static final int maxRod = FixedMath.parse("160");
  public static final int startLine = minLine;
  /**
   * Rate per unit of dt at which keys 8 and 1 lower or raise the rod in updateRodAngle().
   */
  public static final int lineLimit = FixedMath.parse("200");
  /**
   * Rate at which holding key 8 in state 1 lowers the rod while the cast charges.
   */
  public static final int lineCap = FixedMath.parse("100");
  /**
   * Rod swing rate during the cast flight in state 4. riseSpeed is the rise rate in state 3.
   */
  public static final int castSpeed = FixedMath.parse("80");
  public static final int riseSpeed = FixedMath.parse("80");
  /**
   * Horizontal pan in 16.16. 32768 (0.5) centres the scene, and 0 and 65536 are the two extremes.
   * projectPoint() and the sky, water, ground and boat layers all use it.
   */
  private static int viewScale = 32768;
  private static int targetViewScale = viewScale;
  /**
   * Blink clocks in milliseconds: blinkOn flips every 500 ms and blinkOn2 every 150 ms. Each timer
   * subtracts its period instead of resetting, so a long frame leaves the surplus for the next
   * toggle.
   */
  private int blinkTimer = 0;
  private int blinkPeriod = 500;
  private static boolean blinkOn = false;
  private int blinkTimer2 = 0;
  private int blinkPeriod2 = 150;
  private static boolean blinkOn2 = false;
  public static int screenWidth;
  public static int screenHeight;
  public static Rect fontColor;
  public static FishTank fishTank;
  public int lastBgIndex = -1;
  /**
   * Milliseconds left in the round. update() counts it down and requests state 10 once it reaches
   * zero.
   */
  public static int timeRemaining;
  private boolean forcedWin = false;
  /**
   * Heaviest fish of the run in ounces (the pounds * 16 + ounces form used by hookedWeight()).
   * saveBestCatch() submits it as a high score.
   */
  public int bestCatch = 0;
  public static int levelIndex = 0;
  public static int totalScore = 0;
  /**
   * Compared against targetPounds[levelIndex] * 16, so it counts ounces.
   */
  public static int progress = 0;
  /**
   * Final-level sequence flags. lineFlagged marks that the closing message has been shown, and
   * logShown that the high-score list has been shown. Each later key press in state 10 moves one
   * step further.
   */
  private boolean lineFlagged;
  private boolean logShown;
  /**
   * Landing animation targets set by onStateChanged(7) and chased in update() state 7. rodTargetX
   * is the target rodAngle, rodTargetY the target rodBend, rodTargetZ the target lurePos[0],
   * rodVelZ the target gap rodPose[0] - lurePos[0], lureTargetX the target rodPose[1] and
   * lureTargetY the target rodPose[2]. phase is 0, then 1.
   */
  private int rodTargetX;
  private int rodTargetY;
  private int rodTargetZ;
  private int rodVelZ;
  private int lureTargetX;
  private int lureTargetY;
  private int phase;
  /**
   * Equipment ids in use: 0 rod, 1 reel, 2 line, 3 lure. They index the effect tables, lineColors
   * and the lure icon frames.
   */
  public static int[] equipStats = new int[5];
  private static int[][] cameraMatrix = new int[4][4];
  private static int[][] projMatrix = new int[4][4];
  public static final int cameraHeight = FixedMath.parse("8.5");
  public static final int cameraDistance = FixedMath.parse("400.0");
  public static final int cameraFov = FixedMath.parse("0.75");
  public static final int halfWidth = GameEngine.screenWidth;
  public static final int horizonY = GameEngine.scaleX(240);
  /**
   * Camera last built by selectCamera(). The -1 start guarantees that the first call builds the
   * matrices.
   */
  private static int cachedCamera = -1;
  private static int[] leftRodPoints = new int[3];
  private static int[] rightRodPoints = new int[3];
  /**
   * Scratch output of Camera.transform in projectPoint(). It is static and shared, so
   * projectPoint() must not be re-entered.
   */
  public static int[] tmpRenderPoint = new int[4];
  /**
   * Image slots by load path: 0 and 1 sky tiles, 2 the current location backdrop, 3 water and 4
   * the boat front. disposeAssets() nulls them all.
   */
  private Image[] backgroundImages = new Image[5];
  /**
   * Vertical adjustment of the backdrop per location. It is indexed by lastBgIndex and scaled by
   * scaleHeight() in paintBackground().
   */
  private final int[] horizonOffsets = {-91, -98, -100, -89, -80, -80};
  /**
   * Music track per ScoreTable state, indexed by gameState.state in updateMusic().
   */
  public int[] stateBackgroundIds = {6, 6, 6, 6, 6, 6, 3, 4, 4, 6, 6, 6, 6, 6};
  /**
   * Depth and distance toward which lureRest eases in state 3 before the cast starts.
   */
  private static final int restDepth;
  private static final int restDistance;
  /**
   * reeling stiffens the simulated line in paintLine(). hookSet marks that the charge in state 1
   * has begun and makes paintHud() show the cast gauge. lineActive drives the reel animation.
   */
  private boolean reeling = false;
  private boolean lineActive = false;
  private boolean hookSet = false;
  /**
   * Cast charge from 0 to 65536 (1.0). It grows while key 8 is held in state 1 and scales the
   * launch speed.
   */
  private int rodHold = 0;
  /**
   * Launch inputs. The rod index picks a power between restPitch (5.5) and restYawMax (8.0), and
   * rodHold then picks between restYaw (0) and that power.
   */
  private static final int restYaw;
  private static final int restPitch;
  private static final int restYawMax;
  /**
   * Width of the angle window below maxLine in which the cast swing slows down, worked through in
   * state 4.
   */
  private static final int timeBlock;
  /**
   * Time of the last ripple spawn, used to allow at most one every 350 ms.
   */
  private long lastCastTime = 0L;
  /**
   * Top of the bottom status strip: screen height minus the game icon height and one small-font
   * line. Panels end here.
   */
  private int statusBarY;
  /**
   * Scrolling ticker text, its pixel width and its current x. paintTicker() moves it left one
   * pixel per paint.
   */
  private static String infoText;
  public static int textWidth;
  public static int textScrollX;
  private static String levelText;
  private static String timeText;
  private static String recordText;
  public static String pendingText;
  public static String pendingText2;
  /**
   * Rod elevation angle in 16.16 angle units. paintRod() walks the rod from it.
   */
  public static int rodAngle;
  /**
   * Extra angle added after each of the five rod segments, which bends the rod toward the tip.
   */
  public int rodBend = 0;
  /**
   * Screen pixel of the rod tip, written by updateRodTip() and paintRod(). paintLine() pins the
   * first line segment here.
   */
  public int lureX;
  public int lureY;
  /**
   * Start position shared by rodPose and lurePos after resetRod().
   */
  public static final int[] initialPose;
  /**
   * World point the rod is drawn from. Its x moves with sway, and it serves as the reference depth
   * that the line end is compared with in state 5.
   */
  public static int[] lurePos;
  /**
   * Sideways velocity of lurePos[0]. updateSway() accelerates it while keys 2 or 4 are held and
   * decays it toward zero otherwise.
   */
  public static int sway;
  /**
   * Vertical bob in pixels computed in paint() and added to the rod, boat and landed fish so they
   * rise and fall together.
   */
  public int swayOffset = 0;
  /**
   * rodPose is the world point the line ends at. Splashes spawn there, it follows the hooked fish,
   * and clampLure() bounds its x. rodVelocity is its per-frame velocity, and lureRest the eased
   * point used before and during the cast.
   */
  public static int[] rodPose;
  public static int[] rodVelocity;
  public static int[] lureRest;
  /**
   * When set, paintLine() re-seeds every segment before simulating. resetRod() sets it.
   */
  public boolean resetLine = true;
  /**
   * Number of simulated line points. The arrays below are sized from it once, in the static block.
   */
  public static int segmentCount;
  public static int lineLimit2;
  public static int[] segX;
  public static int[] segY;
  public static int[] segVel;
  /**
   * Pixel offset added to the line's end pin in paintLine().
   */
  public static int lureOffsetX;
  public static int lureOffsetY;
  /**
   * Reel sprite frame and the milliseconds left before it advances. It advances every 30 ms while
   * lineActive is set.
   */
  public static int reelFrame;
  public static int reelFrameTimer;
  /**
   * Outer strand colours of the first rod segment, indexed by rod id.
   */
  public static final int[] lineColors;
  /**
   * Per-item effect columns from /itemeffects.bin, indexed by rod, line and reel id respectively.
   */
  private static short[] rodTensionTable;
  private static short[] lineWeightTable;
  private static short[] reelSpeedTable;
  public int[] screenPos = new int[4];
  private int[] screenPoint = new int[4];
  private int[] tmpPoint = new int[3];
  private int[][] tipPoints = new int[4][2];
  private int[] tipOffset = new int[3];
  /**
   * Phases that wrap at 24 bits (masked with 0xffffff). waterPhase scrolls the row ripple and
   * waterSeed drives the boat bob.
   */
  public static int waterPhase;
  public static int waterSeed;
  public static int[] tmpScreenPos;
  private int skyOffset = 0;
  /**
   * Height of one gauge cell, never below 2 pixels. barRect is ten cells plus a one-pixel border
   * tall.
   */
  private final int panelRows = scaleHeight(4) > 2 ? scaleHeight(4) : 2;
  private final Rect barRect = new Rect(0, scaleHeight(140), 0, panelRows * 10 + 1);
  /**
   * Screen-scaled gap used for HUD edges and line offsets.
   */
  public static final int margin;
  public static final int lineSpacing;

  static {
    int[] unusedValues = {102, 107, 120, 108, 120};
    restDepth = FixedMath.parse("0.0");
    restDistance = FixedMath.parse("15.0");
    restYaw = FixedMath.parse("0.0");
    restPitch = FixedMath.parse("5.5");
    restYawMax = FixedMath.parse("8.0");
    timeBlock = FixedMath.parse("16");
    infoText = "";
    textWidth = 0;
    textScrollX = 0;
    levelText = "";
    timeText = "";
    recordText = "";
    // The rod starts fully lowered, at minLine.
    rodAngle = minLine;
    initialPose = new int[]{FixedMath.parse("0.0"), FixedMath.parse("-24.0"), FixedMath.parse("0.0")};
    lurePos = new int[3];
    sway = 0;
    rodPose = new int[3];
    rodVelocity = new int[3];
    // lureRest starts at the rest point, so state 3 has nothing to ease until state 2 kicks it
    // away.
    lureRest = new int[]{0, restDepth, restDistance};
    // segmentCount sizes the three line arrays right here, so changing it later would not resize
    // them.
    segmentCount = 10;
    // Largest allowed distance between neighbouring line points, in the 16.16 pixel units
    // paintLine() measures with. resetRod() restores it.
    lineLimit2 = scaleHeight(393216);
    segX = new int[segmentCount];
    segY = new int[segmentCount];
    segVel = new int[segmentCount];
    lureOffsetX = 0;
    lureOffsetY = 0;
    reelFrame = 0;
    // Milliseconds per reel animation frame.
    reelFrameTimer = 30;
    lineColors = new int[]{3098, 2115693, 3758651, 11442530, 13193738};
    rodTensionTable = null;
    lineWeightTable = null;
    reelSpeedTable = null;
    waterPhase = FixedMath.parse("0.71");
    waterSeed = FixedMath.parse("0.71");
    tmpScreenPos = new int[3];
    // margin and lineSpacing both scale three design pixels to the screen width.
    margin = scaleWidth(3);
    lineSpacing = scaleWidth(3);
  }

  private static boolean isOverlayOpen() {
    // Any non-zero uiMode counts as an open overlay, including the catch and lure lists.
    if (uiMode != 0) {
      return true;
    }
    return false;
  }

  public static final int scaleWidth(int value) {
    // Converts a design-space x size to screen pixels via GameEngine.
    return GameEngine.scaleX(value);
  }

  public static final int scaleHeight(int value) {
    // Converts a design-space y size to screen pixels via GameEngine.
    return GameEngine.scaleY(value);
  }

  public final void onEnter() {
  }

  public final void onShow() {
    // Reloads what onHide() released. When the pause menu was up, it is reset and refreshed so it
    // redraws correctly on return.
    loadAssets();
    if (uiMode == 1) {
      mainMenu.reset();
      mainMenu.refresh();
    }
  }

  public final void onHide() {
    // Drops the images so another screen can use the memory. onShow() brings them back.
    disposeAssets();
  }

  public TextPainter() {
    // Screen metrics are copied into statics first, because the panel layout below depends on
    // them.
    screenWidth = GameEngine.screenWidth;
    screenHeight = GameEngine.screenHeight;
    fontColor = GameEngine.screenClip;
    System.out.println("Creating GameLogic");
    // Garbage is collected around the ScoreTable allocation so that it starts with as much free
    // heap as possible.
    Application.collectGarbage();
    gameState = new ScoreTable();
    Application.collectGarbage();
    System.out.println("Created GameLogic");
    gameData = new ImagePack("/game.is", false);
    ImagePack fontPack = new ImagePack("/gamefont.is", true);
    // Falls back to ScreenManager.largeFont when the pack has no "gamefont" entry.
    gameFont = new BitmapFont(fontPack, "gamefont");
    if (fontPack.get("gamefont") == null) {
      gameFont = ScreenManager.largeFont;
    }
    smallFont = ScreenManager.smallFont;
    leftArrowImage = gameData.get("left-arrow");
    rightArrowImage = gameData.get("right-arrow");
    downArrowImage = gameData.get("down-arrow");
    reelImage = gameData.get("reel");
    pauseMenuImage = gameData.get("pausemenu");
    gaugeEnergyImage = gameData.get("gauge-energy");
    gaugeTensionImage = gameData.get("gauge-tension");
    gaugeIconImage = gameData.get("gauge-icon");
    gameIcon = gameData.get("gameicon");
    lureIconImage = gameData.get("lure-icon");
    short iconHeight = gameIcon.frameHeight(0);
    // Example: a 320-pixel screen, a 24-pixel icon and a 12-pixel font put the status strip at y =
    // 284.
    statusBarY = screenHeight - iconHeight - smallFont.getHeight();
    // mainPanel sits below two font lines, is inset by 1/16 of the width and spans 7/8 of it. On a
    // 240-pixel screen that gives x = 15 and width 210.
    mainPanel.align = 3;
    mainPanel.bounds.y = (short) (smallFont.getHeight() * 2);
    mainPanel.bounds.height = (short) (statusBarY - mainPanel.bounds.y);
    mainPanel.bounds.x = (short) (screenWidth / 16);
    mainPanel.bounds.width = (short) (screenWidth * 7 / 8);
    infoPanel.align = mainPanel.align;
    // infoPanel is mainPanel shrunk by 8 pixels on every side.
    infoPanel.bounds.x = (short) (mainPanel.bounds.x + 8);
    infoPanel.bounds.y = (short) (mainPanel.bounds.y + 8);
    infoPanel.bounds.width = (short) (mainPanel.bounds.width - 16);
    infoPanel.bounds.height = (short) (mainPanel.bounds.height - 16);
    menuPanel.align = 1;
    // menuPanel starts to the right of the lure icon column (icon width plus two margins, plus 8)
    // so the list and the description do not overlap.
    short s1 = (short) (lureIconImage.frameWidth(0) + margin * 2);
    menuPanel.bounds.x = (short) (s1 + 8);
    menuPanel.bounds.y = (short) (smallFont.getHeight() * 2 + 8);
    menuPanel.bounds.width = (short) (mainPanel.bounds.width - s1 - 16);
    menuPanel.bounds.height = (short) (statusBarY - menuPanel.bounds.y - 16);
    // Two high-score columns meet at the horizontal centre of the screen, starting halfway down.
    // Column 1 starts at the centre and column 0 is placed one column width to its left.
    for (int idx = 0; idx < 2; idx++) {
      statusPanels[idx] = new Panel();
      statusPanels[idx].bounds.width = (short) scaleWidth(100);
      statusPanels[idx].bounds.height = (short) scaleHeight(120);
      if (idx == 0) {
        statusPanels[idx].align = 0;
        statusPanels[idx].bounds.x = (short) ((screenWidth >> 1) - statusPanels[idx].bounds.width);
        statusPanels[idx].bounds.width = (short) screenWidth;
      }
      else {
        statusPanels[idx].align = 512;
        statusPanels[idx].bounds.x = (short) (screenWidth >> 1);
      }
      statusPanels[idx].bounds.y = (short) (GameEngine.screenHeight >> 1);
    }
    skillPanel.align = 3;
    skillPanel.bounds.y = (short) (smallFont.getHeight() * 2);
    skillPanel.bounds.height = (short) (statusBarY - skillPanel.bounds.y);
    skillPanel.bounds.x = (short) (screenWidth / 16);
    skillPanel.bounds.width = (short) (screenWidth * 7 / 8);
    summaryPanel.align = 3;
    summaryPanel.bounds.y = (short) (smallFont.getHeight() * 2);
    // Reuses skillPanel's y, which was set from the same font height, so the height matches.
    summaryPanel.bounds.height = (short) (statusBarY - skillPanel.bounds.y);
    summaryPanel.bounds.x = (short) (screenWidth / 16);
    summaryPanel.bounds.width = (short) (screenWidth * 7 / 8);
    // Order matters: loadCameras() fills Camera.fovs before selectCamera(0) reads them,
    // initMenus() needs the fonts, and loadEffects() fills the tables used by getReelSpeed() and
    // startLevel().
    loadCameras();
    selectCamera(0);
    initMenus();
    fishTank = new FishTank();
    loadEffects();
  }

  private void loadEffects() {
    Vector vector = new Vector();
    // loadColumns returns the header names and fills the vector with the rows. Each wanted column
    // is then taken out by its header position.
    String[] names = ResourceLoader.loadColumns("/itemeffects.bin", vector);
    for (int idx = 0; idx < names.length; idx++) {
      // Headers are matched exactly by name. Unknown headers are ignored, and a header that is
      // absent leaves its field at its previous value, null at start.
      if (names[idx].compareTo("RodTensionBonusPercent") == 0) {
        rodTensionTable = ResourceLoader.getColumn(vector, idx);
        if (rodTensionTable == null) {
        }
      }
      else if (names[idx].compareTo("LineWeightLbs") == 0) {
        lineWeightTable = ResourceLoader.getColumn(vector, idx);
        if (lineWeightTable == null) {
        }
      }
      else if (names[idx].compareTo("ReelSpeed") == 0) {
        reelSpeedTable = ResourceLoader.getColumn(vector, idx);
      }
    }
    // The row vector is emptied once every wanted column has been taken out.
    vector.removeAllElements();
    Vector vector1 = new Vector();
    String[] names1 = ResourceLoader.loadColumns("/arcademode.bin", vector1);
    for (int idx = 0; idx < names1.length; idx++) {
      if (names1[idx].compareTo("Location") == 0) {
        locations = ResourceLoader.getColumn(vector1, idx);
        if (locations == null) {
        }
      }
      else if (names1[idx].compareTo("TimeSecs") == 0) {
        timeSecs = ResourceLoader.getColumn(vector1, idx);
        if (timeSecs == null) {
        }
      }
      else if (names1[idx].compareTo("BonusPerPound") == 0) {
        bonusPerPound = ResourceLoader.getColumn(vector1, idx);
        if (bonusPerPound == null) {
        }
      }
      else if (names1[idx].compareTo("PointsPerPound") == 0) {
        pointsPerPound = ResourceLoader.getColumn(vector1, idx);
        if (pointsPerPound == null) {
        }
      }
      else if (names1[idx].compareTo("TargetPounds") == 0) {
        targetPounds = ResourceLoader.getColumn(vector1, idx);
        if (targetPounds == null) {
        }
      }
      else if (names1[idx].compareTo("ReelEquiped") == 0) {
        equippedItems[1] = ResourceLoader.getColumn(vector1, idx);
        if (equippedItems[1] == null) {
        }
      }
      else if (names1[idx].compareTo("RodEquiped") == 0) {
        equippedItems[0] = ResourceLoader.getColumn(vector1, idx);
        if (equippedItems[0] == null) {
        }
      }
      else if (names1[idx].compareTo("LureEquiped") == 0) {
        equippedItems[3] = ResourceLoader.getColumn(vector1, idx);
        if (equippedItems[3] == null) {
        }
      }
      else if (names1[idx].compareTo("LineEquiped") == 0) {
        equippedItems[2] = ResourceLoader.getColumn(vector1, idx);
        if (equippedItems[2] == null) {
        }
      }
      else if (names1[idx].compareTo("TinyFish") == 0) {
        fishTypes[0] = ResourceLoader.getColumn(vector1, idx);
        if (fishTypes[0] == null) {
        }
      }
      else if (names1[idx].compareTo("SmallFish") == 0) {
        fishTypes[1] = ResourceLoader.getColumn(vector1, idx);
        if (fishTypes[1] == null) {
        }
      }
      else if (names1[idx].compareTo("MediumFish") == 0) {
        fishTypes[2] = ResourceLoader.getColumn(vector1, idx);
        if (fishTypes[2] == null) {
        }
      }
      else if (names1[idx].compareTo("LargeFish") == 0) {
        fishTypes[3] = ResourceLoader.getColumn(vector1, idx);
        if (fishTypes[3] == null) {
        }
      }
      else if (names1[idx].compareTo("HugeFish") == 0) {
        fishTypes[4] = ResourceLoader.getColumn(vector1, idx);
        if (fishTypes[4] == null) {
        }
      }
      else if (names1[idx].compareTo("KempyFish") == 0) {
        fishTypes[5] = ResourceLoader.getColumn(vector1, idx);
      }
    }
    vector1.removeAllElements();
  }

  public final void stopGame() {
    // Resets the state machine and zeroes the clock. With timeRemaining at 0, any later update()
    // that runs would request state 10.
    gameState.reset();
    timeRemaining = 0;
  }

  public final void startLevel() {
    // Seconds become milliseconds: a TimeSecs of 90 gives 90000.
    timeRemaining = timeSecs[levelIndex] * 1000;
    loadLevel(locations[levelIndex]);
    progress = 0;
    // Copies this level's rod, reel, line and lure into equipStats. Slot 4 is left untouched.
    for (int idx = 0; idx < equippedItems.length; idx++) {
      equipStats[idx] = equippedItems[idx][levelIndex];
    }
    setMessage("");
    // The first level starts in state 0 and later levels go straight to state 11. onStateChanged()
    // shows a different panel for each.
    if (levelIndex == 0) {
      gameState.setState(0);
      return;
    }
    gameState.setState(11);
  }

  public final void startArcade() {
    // Clears the run totals before starting level 0. timeRemaining is reset here and then set
    // properly by startLevel().
    levelIndex = 0;
    timeRemaining = 0;
    totalScore = 0;
    bestCatch = 0;
    startLevel();
  }

  public final void buildCatchList() {
    infoPanel.clear();
    // Heading line in the large font, followed by one small-font line per catch.
    infoPanel.append(gameFont, new StringBuffer().append("").append(StringTable.get(121)).append(":\n").toString());
    int count = 0;
    int fishCode;
    // Stops at the end of the row or at the first zero entry, so catches are packed from index 0.
    // Each entry holds pounds in the high bits and ounces in the low four: 0x53 reads as 5 pounds
    // 3 ounces.
    for (int idx = 0; idx < ScoreTable.catches[0].length && (fishCode = ScoreTable.catches[0][idx]) != 0; idx++) {
      count++;
      int pounds = fishCode >> 4;
      int ounces = fishCode & 0xf;
      int kind = ScoreTable.fishKindOf(fishCode);
      infoPanel.append(smallFont, new StringBuffer().append("").append(ScoreTable.fishName(kind)).append(", ").append(pounds).append(" ")
          .append(StringTable.get(188)).append(" ").append(ounces).append(" ").append(StringTable.get(189)).append("\n").toString());
    }
    // With no catches, a single placeholder line is shown instead.
    if (count == 0) {
      infoPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(122)).append("").toString());
    }
    infoPanel.layout();
  }

  public final void buildLureInfo() {
    menuPanel.clear();
    menuPanel.append(gameFont, new StringBuffer().append("").append(StringTable.get(123)).append("\n\n").toString());
    // The lure id comes from itemIds, so the list must already have been built by handleInput().
    int item = itemIds[selectedItem];
    menuPanel.append(smallFont, new StringBuffer().append(ItemCatalog.getName(3, item)).append("\n\n").toString());
    menuPanel.append(smallFont, new StringBuffer().append(ItemCatalog.getDescription(3, item)).append("\n\n").toString());
    // Three mutually exclusive notes: already equipped; equippable now, which is only possible in
    // state 1 because handleInput() refuses a change elsewhere; or not changeable at the moment.
    if (getEquipped(3) == item) {
      menuPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(126)).append("").toString());
    }
    else if (gameState.state == 1) {
      menuPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(124)).append("").toString());
    }
    else {
      menuPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(127)).append("").toString());
    }
    menuPanel.layout();
  }

  public final void endRound() {
    gameState.state = 10;
  }

  public final boolean isRoundOver() {
    if (gameState.state == 10) {
      return true;
    }
    return false;
  }

  public final boolean isTargetReached() {
    // progress is in ounces, so a 5-pound target needs progress >= 80.
    if (progress >= targetPounds[levelIndex] * 16) {
      return true;
    }
    return false;
  }

  public final void loadLevel(int location) {
    // Re-centres the view and clears the per-cast flags so nothing from the previous level carries
    // over.
    viewScale = 32768;
    confirmShown = false;
    targetViewScale = viewScale;
    forcedWin = false;
    resetRod();
    reeling = false;
    lineActive = false;
    hookSet = false;
    // Loads the backdrop for this location before any painting, since paintBackground() reads slot
    // 2 unconditionally.
    loadBackgrounds(location);
    gameState.clearFish();
    // Mode 1 hands stocking over to gameScreen.startRound(). Other modes stock from the per-level
    // fish counts.
    if (Game.mode == 1) {
      GameApp.manager.gameScreen.startRound();
    }
    else {
      for (int idx = 0; idx < fishTypes.length; idx++) {
        // Kind 5 is added as kind 4 while the bonus fish is locked. A count of 2 in the KempyFish
        // column would then add two kind-4 fish.
        if (fishTypes[idx][levelIndex] > 0) {
          int kind = idx;
          if (idx == 5 && !Game.bonusFishUnlocked) {
            kind--;
          }
          gameState.addFish(kind, fishTypes[idx][levelIndex]);
        }
      }
    }
    // Every level load ends in state 1, overriding whatever state startLevel() later sets only
    // where that runs afterwards.
    gameState.setState(1);
  }

  public final void loadEquipment() {
    // Fills all five slots from the player's inventory, unlike startLevel(), which copies only
    // four.
    for (int idx = 0; idx < equipStats.length; idx++) {
      equipStats[idx] = GameApp.manager.inventory.getEquipped(idx);
    }
  }

  public final void loadCameras() {
    // Loads the camera table and scales every field of view by 1.32 in 16.16. A value of 1.0
    // (65536) becomes 86507.
    int count = Camera.load("/cameras.bin", 0, 6553);
    int scale = FixedMath.parse("1.32");
    for (int idx = 0; idx < count; idx++) {
      Camera.fovs[idx] = ((Camera.fovs[idx] ^ scale) & 0x8000000) != 0 ? -(int) ((long) -Camera.fovs[idx] * scale >> 16)
          : (int) ((long) Camera.fovs[idx] * scale >> 16);
    }
  }

  public final void selectCamera(int camera) {
    // Rebuilds the matrices only when the camera changes. cachedCamera starts at -1 so the first
    // call always builds them.
    if (cachedCamera != camera) {
      cachedCamera = camera;
      // Builds the view matrix, then the projection, then combines them. The viewport and the two
      // copied point triples come after.
      Camera.lookAt(cameraMatrix, Camera.settings[camera][3], Camera.settings[camera][0], Camera.settings[camera][1], Camera.settings[camera][2]);
      Camera.perspective(projMatrix, cameraHeight, cameraDistance, Camera.fovs[camera], cameraFov);
      Camera.combine(cameraMatrix, projMatrix, Camera.settings[camera][3]);
      MathUtil.copy(leftRodPoints, Camera.settings[camera][2]);
      Camera.setViewport(0, 0, halfWidth, screenHeight);
      MathUtil.copy(rightRodPoints, Camera.settings[camera][0]);
    }
  }

  public static final void projectPoint(int[] out, int[] in) {
    // The transformed x is treated as 16.16. The x pan is viewScale * delta subtracted, plus delta
    // / 2 added back, so viewScale 0.5 leaves x unchanged. With delta = 80, viewScale 0 shifts the
    // point 40 pixels one way and 65536 shifts it 40 pixels the other.
    Camera.transform(tmpRenderPoint, in);
    int delta = horizonY - GameEngine.screenWidth;
    out[0] = (tmpRenderPoint[0] - (((viewScale ^ (delta < 0 ? -(-delta << 16) : delta << 16)) & 0x8000000) != 0
        ? -(int) ((long) -viewScale * (delta < 0 ? -(-delta << 16) : delta << 16) >> 16)
        : (int) ((long) viewScale * (delta < 0 ? -(-delta << 16) : delta << 16) >> 16)) < 0
        ? -(-(tmpRenderPoint[0] - (((viewScale ^ (delta < 0 ? -(-delta << 16) : delta << 16)) & 0x8000000) != 0
        ? -(int) ((long) -viewScale * (delta < 0 ? -(-delta << 16) : delta << 16) >> 16)
        : (int) ((long) viewScale * (delta < 0 ? -(-delta << 16) : delta << 16) >> 16))) >> 16)
        : tmpRenderPoint[0] - (((viewScale ^ (delta < 0 ? -(-delta << 16) : delta << 16)) & 0x8000000) != 0
        ? -(int) ((long) -viewScale * (delta < 0 ? -(-delta << 16) : delta << 16) >> 16)
        : (int) ((long) viewScale * (delta < 0 ? -(-delta << 16) : delta << 16) >> 16)) >> 16) + (delta >> 1);
    // y and z are truncated toward zero to whole pixels.
    out[1] = tmpRenderPoint[1] < 0 ? -(-tmpRenderPoint[1] >> 16) : tmpRenderPoint[1] >> 16;
    out[2] = tmpRenderPoint[2] < 0 ? -(-tmpRenderPoint[2] >> 16) : tmpRenderPoint[2] >> 16;
  }

  public final void loadBackgrounds(int bgIndex) {
    // The sky, water and boat images are loaded once and survive level changes. Only
    // disposeAssets() clears them.
    if (backgroundImages[0] == null) {
      backgroundImages[0] = ImagePack.loadImage("/bg-scrolling-sky.png");
    }
    if (backgroundImages[1] == null) {
      backgroundImages[1] = ImagePack.loadImage("/bg-scrolling-sky2.png");
    }
    if (backgroundImages[3] == null) {
      backgroundImages[3] = ImagePack.loadImage("/bg-generic-water.png");
    }
    if (backgroundImages[4] == null) {
      backgroundImages[4] = ImagePack.loadImage("/boat_front.png");
    }
    // The location backdrop is reloaded when the location changes. Nulling it first drops the old
    // image before the new one is allocated, so both are never held together. Location 3 loads
    // "/bg_3.png".
    if (backgroundImages[2] == null || lastBgIndex != bgIndex) {
      backgroundImages[2] = null;
      backgroundImages[2] = ImagePack.loadImage(new StringBuffer().append("/bg_").append(bgIndex).append(".png").toString());
      lastBgIndex = bgIndex;
    }
  }

  public final void buildMenus() {
    // Rebuilds every label from StringTable and refreshes both menus and the panel text. Calling
    // it again picks up changed strings.
    BitmapFont font = ScreenManager.smallFont;
    startButton.label = new TextLabel(ScreenManager.largeFont, new StringBuffer().append("").append(StringTable.get(116)).append("").toString());
    lureButton.label = new TextLabel(font, new StringBuffer().append("").append(StringTable.get(16)).append("").toString());
    pauseButton.label = new TextLabel(font, new StringBuffer().append("").append(StringTable.get(119)).append("").toString());
    quitButton.label = new TextLabel(font, new StringBuffer().append("").append(StringTable.get(120)).append("").toString());
    mainMenu.refresh();
    resumeButton.label = new TextLabel(ScreenManager.largeFont, new StringBuffer().append("").append(StringTable.get(16)).append("").toString());
    restartButton.label = new TextLabel(font, new StringBuffer().append("").append(StringTable.get(120)).append("").toString());
    settingsButton.label = Game.settingsCommand.label;
    optionsButton.label = Game.optionsCommand.label;
    pauseMenu.refresh();
    summaryPanel.clear();
    summaryPanel.append(font, new StringBuffer().append("").append(StringTable.get(79)).append("").toString());
    summaryPanel.layout();
    refreshStateText();
  }

  private void initMenus() {
    buildMenus();
    // The cheat label is a literal string rather than a StringTable entry.
    cheatButton.label = new TextLabel(ScreenManager.smallFont, "CHEAT: FORCE WIN");
    // The add order is the on-screen order. Each command reports back through listener = this.
    mainMenu.add(startButton);
    mainMenu.add(quitButton);
    mainMenu.add(cheatButton);
    mainMenu.add(lureButton);
    mainMenu.add(pauseButton);
    mainMenu.bounds.width = (short) screenWidth;
    mainMenu.bounds.x = 0;
    // This centring is redone by layoutMenu() below once the height is known.
    mainMenu.bounds.y = (short) ((screenHeight - mainMenu.bounds.height) / 2);
    mainMenu.listener = this;
    layoutMenu(mainMenu);
    mainMenu.updateLayout();
    pauseMenu.add(resumeButton);
    pauseMenu.add(restartButton);
    pauseMenu.add(settingsButton);
    pauseMenu.listener = this;
    layoutMenu(pauseMenu);
    pauseMenu.updateLayout();
  }

  public final boolean isPlaying() {
    // States 0, 8, 9, 10, 11 and 12 count as not playing. In them the pause icon is hidden and the
    // menu keys do not open overlays.
    switch (gameState.state) {
      case 0:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
        return false;
      default:
        return true;
    }
  }

  public static final void layoutMenu(MenuScreen menu) {
    // Sums a height for each visible command: the softkey image height plus 2 when that image
    // exists, otherwise the command's own height plus 5. The menu is then centred vertically.
    menu.bounds.height = 0;
    for (int idx = 0; idx < menu.items.size(); idx++) {
      Command cmd = (Command) menu.items.elementAt(idx);
      Widget widget = cmd;
      if (!cmd.hidden) {
        if (Game.softkeyImage != null) {
          menu.bounds.height += Game.softkeyImage.frameHeight(0) + 2;
        }
        else {
          menu.bounds.height += widget.bounds.height + 5;
        }
      }
    }
    menu.bounds.y = (short) ((screenHeight - menu.bounds.height) / 2);
  }

  public final void showScreen(Screen screen, boolean show) {
    // Switches the visible menu, recomputes its height and moves the selection back to the first
    // item.
    currentScreen = (MenuScreen) screen;
    layoutMenu(currentScreen);
    currentScreen.selection = 0;
    currentScreen.updateLayout();
  }

  public final void openPauseMenu() {
    // Opening the menu silences audio channel 1 and re-evaluates whether the cheat entry is
    // visible before laying out.
    clearPendingText(-1);
    Navigator.stop(1);
    cheatButton.hidden = !GameEngine.debugMode;
    layoutMenu(mainMenu);
    showScreen(mainMenu, true);
    confirmShown = false;
    uiMode = 1;
  }

  public final void onCommand(Screen screen, Command cmd) {
    // Commands are matched by identity, and several ifs are tested in a row, not a chain.
    if (screen == mainMenu) {
      if (cmd == pauseButton) {
        // pauseButton does not leave the menu. It raises the confirmation that handleInput()
        // answers with keys 32768 and 65536.
        confirmShown = true;
      }
      if (cmd == quitButton) {
        uiMode = 0;
        clearPendingText(gameState.state);
      }
      if (cmd == lureButton) {
        // lureButton swaps to the second menu without leaving uiMode 1.
        showScreen(pauseMenu, false);
      }
      if (cmd == cheatButton) {
        if (Game.mode == 1) {
          // Fills three catches using the encoding buildCatchList() reads: 64 is 4 pounds 0
          // ounces, 80 is 5 pounds and 192 is 12 pounds. The other rows get random values from 0
          // to 16, and 30 s remain on the clock.
          ScoreTable.catches[0][0] = 64;
          ScoreTable.catches[0][1] = 80;
          ScoreTable.catches[0][2] = 192;
          ScoreTable.catches[1][0] = ScoreTable.random(0, 16);
          ScoreTable.catches[1][1] = ScoreTable.random(0, 16);
          ScoreTable.catches[1][2] = ScoreTable.random(0, 16);
          ScoreTable.catches[2][0] = ScoreTable.random(0, 16);
          ScoreTable.catches[2][1] = ScoreTable.random(0, 16);
          ScoreTable.catches[2][2] = ScoreTable.random(0, 16);
          ScoreTable.catches[3][0] = ScoreTable.random(0, 16);
          ScoreTable.catches[3][1] = ScoreTable.random(0, 16);
          ScoreTable.catches[3][2] = ScoreTable.random(0, 16);
          timeRemaining = 30000;
          uiMode = 0;
        }
        else if (Game.mode == 0) {
          // Sets progress exactly to the target and empties the clock, so the next update()
          // requests state 10 and isTargetReached() is true there.
          progress = targetPounds[levelIndex] * 16;
          timeRemaining = 0;
          uiMode = 0;
        }
      }
    }
    if (screen == pauseMenu) {
      if (cmd == restartButton) {
        uiMode = 0;
        clearPendingText(gameState.state);
      }
      if (cmd == settingsButton) {
        Game.manager.onCommand(Game.settingsScreen, Game.settingsCommand);
      }
      if (cmd == optionsButton) {
        Game.manager.onCommand(Game.settingsScreen, Game.optionsCommand);
      }
    }
    // Whenever a command leaves the overlay closed, pending texts are dropped.
    if (!isOverlayOpen()) {
      clearPendingText(gameState.state);
    }
  }

  public final void loadAssets() {
    // Reloads the last location's backdrop along with the sprite pack and the effect images.
    loadBackgrounds(lastBgIndex);
    gameData.load();
    fishTank.load();
  }

  public final void disposeAssets() {
    try {
      // Exceptions during unloading are only printed, so onHide() never throws.
      gameData.unload();
      fishTank.unload();
      for (int idx = 0; idx < 5; idx++) {
        backgroundImages[idx] = null;
      }
    }
    catch (Exception e1) {
      e1.printStackTrace();
    }
  }

  public final void updateMusic() {
    // The track comes from the current state. It is never started while any overlay is open, and
    // while one is open, a playing track is stopped.
    int track = stateBackgroundIds[gameState.state];
    boolean loop = GameApp.musicLoops[track];
    if (uiMode != 0) {
      if (Navigator.currentTrack != -1) {
        Navigator.stop(0);
        return;
      }
    } else if (Game.soundEnabled && !GameEngine.soundMuted && Navigator.currentTrack != track) {
      Navigator.play(0, track, loop, 0);
    }
  }

  public static final boolean isRoundActive() {
    if (gameState.state != 10) {
      return true;
    }
    return false;
  }

  public final void onStateChanged(int action) {
    // Pending key presses are dropped so the input that caused the change is not applied again in
    // the new state.
    if (ScreenManager.activeScreen == this) {
      GameEngine.clearKeys();
    }
    switch (action) {
      case 0:
        // State 0 shows an intro text only in arcade mode (mode 0).
        if (Game.mode == 0) {
          mainPanel.clear();
          mainPanel.append(gameFont, new StringBuffer().append("").append(StringTable.get(294)).append("\n").toString());
          mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(295)).append("\n").toString());
          mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(296)).append("\n").toString());
          mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(297)).append("\n\n").toString());
          mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(298)).append("\n").toString());
          mainPanel.layout();
        }
        break;
      case 1:
        // Keys are cleared again here even when this screen is not active, and the rod is put back
        // at rest.
        GameEngine.clearKeys();
        resetRod();
        mainPanel.clear();
        mainPanel.align = 1;
        mainPanel.append(smallFont, new StringBuffer().append("\n\n").append(StringTable.get(156)).append("").toString());
        mainPanel.layout();
        mainPanel.align = 3;
        break;
      case 10:
        // Entering state 10 first records the best catch and clears effects, then writes the
        // outcome text for the mode.
        saveBestCatch();
        fishTank.reset();
        mainPanel.clear();
        logShown = false;
        if (Game.mode == 0) {
          if (isTargetReached()) {
            // Level bonus is whole seconds left times the level number, rounded up to a multiple
            // of 10. For 37 s left on the third level: 37 * 3 = 111, + 9 = 120, so 120 is added.
            int pts = timeRemaining / 1000 * (levelIndex + 1);
            pts += 9;
            int rounded = pts - pts % 10;
            totalScore += rounded;
            mainPanel.append(gameFont, new StringBuffer().append("").append(StringTable.get(306)).append("\n").toString());
            mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(307)).append(" ").append(levelIndex + 1).append(" ").append(StringTable.get(308)).append("\n\n").toString());
            mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(317)).append(": ").append(rounded).append("\n").toString());
            mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(309)).append(" ").append(totalScore).append("\n").toString());
            // Clearing lineFlagged here means the final-level message in update() state 10 is
            // shown before anything else.
            lineFlagged = false;
          }
          else {
            mainPanel.append(gameFont, new StringBuffer().append("").append(StringTable.get(310)).append("\n").toString());
            mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(311)).append(" ").append(targetPounds[levelIndex]).append(" ").append(StringTable.get(312)).append("\n").toString());
          }
        }
        else if (Game.mode == 1) {
          // In mode 1 a forced win gets a literal text, and any other result gets the StringTable
          // pair.
          if (forcedWin) {
            mainPanel.append(smallFont, "Forced win");
          }
          else {
            mainPanel.append(gameFont, new StringBuffer().append("").append(StringTable.get(171)).append("\n").toString());
            mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(174)).append("").toString());
          }
        }
        else {
          mainPanel.append(gameFont, new StringBuffer().append("").append(StringTable.get(172)).append("").toString());
        }
        mainPanel.layout();
        break;
      case 11:
        mainPanel.clear();
        mainPanel.append(gameFont, new StringBuffer().append("").append(StringTable.get(299)).append(" ").append(levelIndex + 1).append("\n").toString());
        // Briefing for the next level: target pounds, time in seconds, bonus per pound and points
        // per pound.
        mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(300)).append(" ").append(targetPounds[levelIndex]).append("").append(StringTable.get(190)).append("\n").toString());
        mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(301)).append(" ").append(timeRemaining / 1000).append(" ").append(StringTable.get(192)).append("\n").toString());
        mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(302)).append(" ").append(bonusPerPound[levelIndex]).append(" ").append(StringTable.get(192)).append("\n").toString());
        mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(303)).append(" ").append(pointsPerPound[levelIndex]).append("\n").toString());
        mainPanel.layout();
        break;
      case 12:
        // The lure's velocity is zeroed before resetRod(), then the panel shows one of two texts
        // depending on whether escapeRatio reached 1.0. The hooked fish is released last.
        rodVelocity[2] = 0;
        rodVelocity[1] = 0;
        rodVelocity[0] = 0;
        resetRod();
        mainPanel.clear();
        mainPanel.append(gameFont, new StringBuffer().append("").append(StringTable.get(144)).append("\n").toString());
        if (gameState.escapeRatio >= 65536) {
          mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(158)).append("").toString());
        }
        else {
          mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(159)).append("").toString());
        }
        mainPanel.layout();
        gameState.releaseFish(gameState.hookedFish);
        break;
      case 6:
        // A new fight starts with the rod at startLine and the view recentred.
        rodAngle = startLine;
        reeling = true;
        gameState.placeLure(rodPose, 0, true);
        targetViewScale = 32768;
        break;
      case 7: {
        // The landing burst spawns four effects at the lure's screen position before the per-kind
        // targets are chosen.
        projectPoint(screenPoint, rodPose);
        int sx = screenPoint[0];
        int sy = screenPoint[1];
        int fishKind = gameState.fishKinds[gameState.hookedFish];
        fishTank.clear();
        fishTank.spawn(2, sx, sy);
        fishTank.spawn(3, sx, sy);
        fishTank.spawn(4, sx, sy);
        fishTank.spawnCatch(fishKind, sx, sy);
        // Bigger kinds get a larger final bend (5.0, 7.0, 10.0, 12.0), a wider offset of the lure
        // from the rod (2.0 up to 2.5) and a lift height of 18.0 or 19.0.
        switch (fishKind) {
          case 0:
          case 1:
            rodTargetX = minLine;
            rodTargetY = 327680;
            rodTargetZ = -196608;
            rodVelZ = 131072;
            lureTargetX = lurePos[1];
            lureTargetY = 1179648;
            break;
          case 2:
            rodTargetX = minLine;
            rodTargetY = 458752;
            rodTargetZ = -196608;
            rodVelZ = FixedMath.parse("2.3");
            lureTargetX = lurePos[1];
            lureTargetY = 1245184;
            break;
          case 3:
          case 4:
            rodTargetX = minLine;
            rodTargetY = 655360;
            rodTargetZ = -196608;
            rodVelZ = 163840;
            lureTargetX = lurePos[1];
            lureTargetY = 1245184;
            break;
          case 5:
            rodTargetX = minLine;
            rodTargetY = 786432;
            rodTargetZ = -196608;
            rodVelZ = FixedMath.parse("2.5");
            lureTargetX = lurePos[1];
            lureTargetY = 1245184;
            break;
          default:
            break;
        }
        phase = 0;
        // The targets are mirrored when the rod is right of centre, so the fish swings toward the
        // middle.
        if (lurePos[0] > 0) {
          rodTargetZ = -rodTargetZ;
          rodVelZ = -rodVelZ;
        }
        // The velocity is zeroed so update() state 7 moves the lure only through its approach
        // calls.
        rodVelocity[0] = 0;
        rodVelocity[1] = 0;
        rodVelocity[2] = 0;
        break;
      }
      case 8: {
        fishTank.setMode(1);
        mainPanel.clear();
        // The weight is in ounces: 83 splits into 5 pounds 3 ounces. bestCatch keeps the maximum.
        int weight = gameState.hookedWeight();
        int pounds = weight / 16;
        int ounces = weight % 16;
        int fishKind = gameState.fishKinds[gameState.hookedFish];
        if (weight > bestCatch) {
          bestCatch = weight;
        }
        String s1 = new StringBuffer().append("").append(pounds).append(" ").append(StringTable.get(188)).append(" ").append(ounces).append(" ").append(StringTable.get(189)).append("\n").toString();
        if (Game.mode == 0) {
          mainPanel.append(smallFont, "\n\n");
        }
        mainPanel.append(smallFont, new StringBuffer().append(ScoreTable.fishName(fishKind)).append("\n").toString());
        mainPanel.append(gameFont, new StringBuffer().append(s1).append("\n").toString());
        boolean printed = false;
        if (Game.mode == 0) {
          // In arcade mode, bonus seconds and points are whole pounds times the level's rates.
          // Ounces do not count.
          mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(304)).append(" ").append(bonusPerPound[levelIndex] * pounds).append(" ").append(StringTable.get(192)).append("\n").toString());
          mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(305)).append(" ").append(pointsPerPound[levelIndex] * pounds).toString());
          printed = true;
        }
        if (printed) {
          mainPanel.align = 1;
        }
        mainPanel.layout();
        mainPanel.align = 3;
        break;
      }
      default:
        break;
    }
    // Every state change drops pending texts, whatever the action.
    clearPendingText(action);
  }

  public final void refreshStateText() {
    // Only states 1 and 12 have text that is rebuilt here. The others keep or lack a panel that
    // this method does not touch.
    switch (gameState.state) {
      case 0:
      case 11:
        return;
      case 1:
        mainPanel.clear();
        mainPanel.align = 1;
        mainPanel.append(smallFont, new StringBuffer().append("\n\n").append(StringTable.get(156)).append("").toString());
        mainPanel.layout();
        mainPanel.align = 3;
        return;
      case 2:
      case 3:
      case 5:
      case 6:
        return;
      case 7:
      case 8:
      case 10:
        return;
      case 12:
        mainPanel.clear();
        mainPanel.append(gameFont, new StringBuffer().append("").append(StringTable.get(144)).append("\n").toString());
        if (gameState.escapeRatio >= 65536) {
          mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(158)).append("").toString());
        }
        else {
          mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(159)).append("").toString());
        }
        mainPanel.layout();
        break;
      default:
        break;
    }
  }

  public final void clampLure() {
    // Keeps the line end's x between ScoreTable.minX and ScoreTable.maxX. Only x is clamped.
    if (rodPose[0] < ScoreTable.minX) {
      rodPose[0] = ScoreTable.minX;
    }
    if (rodPose[0] > ScoreTable.maxX) {
      rodPose[0] = ScoreTable.maxX;
    }
  }

  public final void update() {
    // Nothing advances while the application is paused, including music and input.
    if (Application.paused) {
      return;
    }
    updateMusic();
    handleInput();
    gameState.update();
    // With an overlay open, the only thing that moves is the icon menu's opening counter. The
    // round clock, effects and physics all freeze.
    if (isOverlayOpen()) {
      castPower = castPower + Application.frameDelta < 16384 ? castPower + Application.frameDelta : 16384;
      return;
    }
    blinkTimer += Application.frameMillis;
    if (blinkTimer > blinkPeriod) {
      blinkOn = !blinkOn;
      blinkTimer -= blinkPeriod;
    }
    blinkTimer2 += Application.frameMillis;
    if (blinkTimer2 > blinkPeriod2) {
      blinkOn2 = !blinkOn2;
      blinkTimer2 -= blinkPeriod2;
    }
    if (timeRemaining > 0) {
      // The clock runs only in modes other than 2 and only in states where play is under way.
      // Intro, briefing, landing, catch display and round over do not count down. It is floored at
      // 0.
      if (!isRoundOver() && Game.mode != 2 && gameState.state != -1 && gameState.state != 0 && gameState.state != 11 && gameState.state != 7 && gameState.state != 8) {
        timeRemaining = 0 > timeRemaining - Application.frameMillis ? 0 : timeRemaining - Application.frameMillis;
      }
    }
    else if (gameState.state != 10) {
      // An empty clock asks for state 10 once, since the check skips when state 10 is already set.
      gameState.requestState(10);
    }
    int dt = Application.frameDelta;
    // The state machine runs only while ScoreTable.busy is 0. gameState.postUpdate() and the
    // effects below still run every frame.
    if (ScoreTable.busy == 0) {
      switch (gameState.state) {
        case 0:
          // Key code 16 leaves the intro: arcade mode goes to the briefing (11), other modes
          // straight to state 1.
          if (Screen.isKeyDown(16)) {
            if (Game.mode == 0) {
              gameState.setState(11);
            }
            else {
              gameState.setState(1);
            }
          }
          break;
        case 1:
          // The rod can still sway while charging, and lureRest follows its sideways position so
          // the cast leaves from there.
          updateSway();
          lureRest[0] = lurePos[0];
          if (Screen.isKeyDown(8)) {
            // The first frame of the press starts a fresh charge and raises the rod to maxLine.
            // hookSet then stops later frames from restarting it.
            if (!hookSet) {
              rodHold = 0;
              raiseRod();
            }
            hookSet = true;
            // The charge grows by dt each frame and is capped at 1.0, so it fills in one unit of
            // dt time. The rod lowers meanwhile.
            rodHold += ((0x10000 ^ dt) & 0x8000000) != 0 ? -(int) (-65536L * dt >> 16) : (int) (65536L * dt >> 16);
            if (rodHold > 65536) {
              rodHold = 65536;
            }
            decreaseRodAngle(((lineCap ^ dt) & 0x8000000) != 0 ? -(int) ((long) -lineCap * dt >> 16) : (int) ((long) lineCap * dt >> 16));
          }
          else if (Screen.wasKeyReleased(8) && hookSet) {
            gameState.setState(2);
          }
          break;
        case 2:
          // A one-frame kick of 20.0 * dt down in y and out in z, copied into rodPose. The state
          // then moves straight on to 3.
          lureRest[1] -= ((0x140000 ^ dt) & 0x8000000) != 0 ? -(int) (-1310720L * dt >> 16) : (int) (1310720L * dt >> 16);
          lureRest[2] += ((0x140000 ^ dt) & 0x8000000) != 0 ? -(int) (-1310720L * dt >> 16) : (int) (1310720L * dt >> 16);
          rodPose[0] = lurePos[0];
          rodPose[1] = lureRest[1];
          rodPose[2] = lureRest[2];
          gameState.setState(3);
          break;
        case 3: {
          // lureRest closes half the remaining gap each frame: a gap of 8 goes 4, 2, 1.
          int d1 = restDepth - lureRest[1];
          int d2 = restDistance - lureRest[2];
          lureRest[1] += d1 >> 1;
          lureRest[2] += d2 >> 1;
          rodPose[0] = lureRest[0];
          rodPose[1] = lureRest[1];
          rodPose[2] = lureRest[2];
          rodAngle += ((riseSpeed ^ dt) & 0x8000000) != 0 ? -(int) ((long) -riseSpeed * dt >> 16) : (int) ((long) riseSpeed * dt >> 16);
          rodAngle = rodAngle < maxRod ? rodAngle : maxRod;
          // Stays in state 3 only while both gaps exceed one whole unit. As soon as either is
          // within 1, the cast flight starts.
          if (Math.abs(d1 < 0 ? -(-d1 >> 16) : d1 >> 16) > 1 && Math.abs(d2 < 0 ? -(-d2 >> 16) : d2 >> 16) > 1) {
            break;
          }
          gameState.setState(4);
          rodPose[0] = lureRest[0];
          rodPose[1] = lureRest[1];
          rodPose[2] = lureRest[2];
          rodVelocity[0] = 0;
          // The rod id becomes a fraction rodIndex/4, which picks a launch power between 5.5 and
          // 8.0. Rod 2 gives 0.5, halfway, which is 6.75.
          int power = FixedMath.lerp((int) (((long) (getRodIndex() < 0 ? -(-getRodIndex() << 16) : getRodIndex() << 16) << 16) / 262144L),
              restPitch, restYawMax);
          // rodHold picks the upward speed between restYaw and that power: a half charge with rod
          // 2 gives 3.375. The forward speed is fixed at 2.0.
          rodVelocity[1] = FixedMath.lerp(rodHold, restYaw, power);
          rodVelocity[2] = 131072;
          break;
        }
        case 4: {
          // Within timeBlock (16) of maxLine the swing slows in proportion, but never below 1/8.
          // At 8 units short the ratio is 0.5 and speed drops from 80 to 40.
          int speed = castSpeed;
          if (maxLine - rodAngle < timeBlock) {
            int ratio;
            int clamped = (ratio = (int) (((long) (maxLine - rodAngle) << 16) / timeBlock)) < 8192 ? 8192 : ratio > 65536 ? 65536 : ratio;
            speed = ((speed ^ clamped) & 0x8000000) != 0 ? -(int) ((long) -speed * clamped >> 16) : (int) ((long) speed * clamped >> 16);
          }
          increaseRodAngle(((speed ^ dt) & 0x8000000) != 0 ? -(int) ((long) -speed * dt >> 16) : (int) ((long) speed * dt >> 16));
          // Simple Euler step of the line end, followed by gravity of 10.0 per unit of dt on its z
          // speed.
          rodPose[0] = rodPose[0] + (((rodVelocity[0] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -rodVelocity[0] * dt >> 16) : (int) ((long) rodVelocity[0] * dt >> 16));
          rodPose[1] = rodPose[1] + (((rodVelocity[1] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -rodVelocity[1] * dt >> 16) : (int) ((long) rodVelocity[1] * dt >> 16));
          rodPose[2] = rodPose[2] + (((rodVelocity[2] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -rodVelocity[2] * dt >> 16) : (int) ((long) rodVelocity[2] * dt >> 16));
          rodVelocity[2] -= ((0xa0000 ^ dt) & 0x8000000) != 0 ? -(int) (-655360L * dt >> 16) : (int) (655360L * dt >> 16);
          // Touching z = 0 ends the flight: a type 0 splash at the projected point, all motion
          // zeroed, charging cleared and state 5.
          if (rodPose[2] <= 0) {
            projectPoint(screenPoint, rodPose);
            int sx = screenPoint[0];
            int sy = screenPoint[1];
            fishTank.spawn(0, sx, sy);
            rodPose[2] = 0;
            rodVelocity[0] = 0;
            rodVelocity[1] = 0;
            rodVelocity[2] = 0;
            hookSet = false;
            gameState.setState(5);
          }
          break;
        }
        case 5: {
          updateSway();
          // One reel step for this frame, scaled by dt from the equipped reel's speed.
          int step = ((getReelSpeed() ^ dt) & 0x8000000) != 0 ? -(int) ((long) -getReelSpeed() * dt >> 16) : (int) ((long) getReelSpeed() * dt >> 16);
          // With nothing hooked, key 16 pulls the line end in y and keys 2 and 4 nudge it
          // sideways. Each nudge tries to spawn a ripple.
          if (gameState.hookedFish == -1) {
            if (Screen.isKeyDown(16)) {
              rodVelocity[1] = -step;
            }
            boolean moved = false;
            if (Screen.wasKeyPressed(2)) {
              rodVelocity[0] = -step;
              moved = true;
            }
            else if (Screen.wasKeyPressed(4)) {
              rodVelocity[0] = step;
              moved = true;
            }
            if (moved) {
              long now = System.currentTimeMillis();
              // At most one ripple per 350 ms. A stored time later than now, for example after a
              // clock change, also allows a spawn.
              if (lastCastTime == 0L || lastCastTime > now || now - lastCastTime > 350L) {
                lastCastTime = now;
                projectPoint(screenPos, rodPose);
                int sx = screenPos[0];
                int sy = screenPos[1];
                fishTank.spawn(1, sx, sy);
              }
            }
          }
          else if (Screen.wasKeyPressed(8)) {
            projectPoint(screenPos, rodPose);
            int sx = screenPos[0];
            int sy = screenPos[1];
            fishTank.spawn(2, sx, sy);
            if (gameState.hasBite()) {
              gameState.placeLure(rodPose, 0, true);
              gameState.setState(6);
            }
            else {
              gameState.releaseFish(gameState.hookedFish);
              gameState.placeLure(rodPose, 0, true);
              gameState.setState(13);
              mainPanel.clear();
              mainPanel.append(gameFont, new StringBuffer().append("").append(StringTable.get(152)).append("\n").toString());
              mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(163)).append("").toString());
              mainPanel.layout();
            }
          }
          // rodVelocity is added once per frame without a dt factor, since the steps already
          // include dt.
          rodPose[0] = rodPose[0] + rodVelocity[0];
          rodPose[1] = rodPose[1] + rodVelocity[1];
          rodPose[2] = rodPose[2] + rodVelocity[2];
          clampLure();
          // Velocity decays by 0.95 each frame: 1.0, then 0.95, then 0.9025.
          int damp = FixedMath.parse("0.95");
          rodVelocity[0] = ((rodVelocity[0] ^ damp) & 0x8000000) != 0 ? -(int) ((long) -rodVelocity[0] * damp >> 16) : (int) ((long) rodVelocity[0] * damp >> 16);
          rodVelocity[1] = ((rodVelocity[1] ^ damp) & 0x8000000) != 0 ? -(int) ((long) -rodVelocity[1] * damp >> 16) : (int) ((long) rodVelocity[1] * damp >> 16);
          rodVelocity[2] = ((rodVelocity[2] ^ damp) & 0x8000000) != 0 ? -(int) ((long) -rodVelocity[2] * damp >> 16) : (int) ((long) rodVelocity[2] * damp >> 16);
          // Once the line end's y drops below the rod's y, the cast is over and state 9 follows,
          // freeing any hooked fish.
          if (rodPose[1] < lurePos[1]) {
            if (gameState.hookedFish != -1) {
              gameState.releaseFish(gameState.hookedFish);
            }
            gameState.setState(9);
            mainPanel.clear();
            mainPanel.layout();
          }
          break;
        }
        case 6:
          // x and y are reset from the fish target each frame, so the velocity added below acts as
          // a one-frame offset on them instead of piling up.
          rodPose[0] = ScoreTable.fishTargets[gameState.hookedFish][0];
          rodPose[1] = ScoreTable.fishTargets[gameState.hookedFish][1];
          if (Screen.isKeyDown(16)) {
            int step;
            // Reeling force is the reel step times (1 - tension): a step of 4.0 at tension 0.25
            // pulls 3.0.
            int pull = (((step = ((getReelSpeed() ^ dt) & 0x8000000) != 0 ? -(int) ((long) -getReelSpeed() * dt >> 16)
                : (int) ((long) getReelSpeed() * dt >> 16)) ^ 65536 - gameState.tension) & 0x8000000) != 0
                ? -(int) ((long) -step * (65536 - gameState.tension) >> 16)
                : (int) ((long) step * (65536 - gameState.tension) >> 16);
            gameState.reel(pull);
            if (gameState.isLanded()) {
              // Landing requests state 7 and returns at once, skipping postUpdate and the view and
              // effect updates for this frame.
              gameState.requestState(7);
              return;
            }
            reeling = true;
          }
          if (Screen.isKeyDown(8)) {
            reeling = false;
          }
          // Keys 2 and 4 pull the lure sideways at reel speed and shift lureRest[0] by sideForce *
          // dt, clamped to ±7.0.
          if (Screen.isKeyDown(2)) {
            rodVelocity[0] = ((-getReelSpeed() ^ dt) & 0x8000000) != 0 ? -(int) ((long) -(-getReelSpeed()) * dt >> 16)
                : (int) ((long) -getReelSpeed() * dt >> 16);
            lureRest[0] -= ((sideForce ^ dt) & 0x8000000) != 0 ? -(int) ((long) -sideForce * dt >> 16) : (int) ((long) sideForce * dt >> 16);
            if (lureRest[0] < -sideLimit) {
              lureRest[0] = -sideLimit;
            }
            reeling = true;
          }
          else if (Screen.isKeyDown(4)) {
            rodVelocity[0] = ((getReelSpeed() ^ dt) & 0x8000000) != 0 ? -(int) ((long) -getReelSpeed() * dt >> 16)
                : (int) ((long) getReelSpeed() * dt >> 16);
            lureRest[0] += ((sideForce ^ dt) & 0x8000000) != 0 ? -(int) ((long) -sideForce * dt >> 16) : (int) ((long) sideForce * dt >> 16);
            if (lureRest[0] > sideLimit) {
              lureRest[0] = sideLimit;
            }
            reeling = true;
          }
          rodPose[0] = rodPose[0] + rodVelocity[0];
          rodPose[1] = rodPose[1] + rodVelocity[1];
          rodPose[2] = rodPose[2] + rodVelocity[2];
          // The lure is projected before updateRodAngle() and updateSway() run, so screenPoint
          // holds this frame's position.
          projectPoint(screenPoint, rodPose);
          updateRodAngle();
          updateSway();
          break;
        case 7: {
          int angleSpeed = FixedMath.parse("30");
          int bendSpeed = FixedMath.parse("30");
          int baseSpeed = FixedMath.parse("50");
          int offsetSpeed = FixedMath.parse("50");
          int heightSpeed = FixedMath.parse("50");
          int liftSpeed = FixedMath.parse("40");
          // offset is the current sideways gap between the line end and the rod. Phase 0 moves it
          // toward rodVelZ.
          int offset = rodPose[0] - lurePos[0];
          if (phase == 0) {
            // Phase 0 brings the angle, rod x, lure height and sideways gap to their targets
            // together. Only when all four match exactly does phase 1 begin.
            rodAngle = approach(rodAngle, rodTargetX,
                ((angleSpeed ^ dt) & 0x8000000) != 0 ? -(int) ((long) -angleSpeed * dt >> 16) : (int) ((long) angleSpeed * dt >> 16));
            lurePos[0] = approachLimited(lurePos[0], rodTargetZ,
                ((baseSpeed ^ dt) & 0x8000000) != 0 ? -(int) ((long) -baseSpeed * dt >> 16) : (int) ((long) baseSpeed * dt >> 16), 327680, 8192);
            rodPose[1] = approach(rodPose[1], lureTargetX,
                ((heightSpeed ^ dt) & 0x8000000) != 0 ? -(int) ((long) -heightSpeed * dt >> 16) : (int) ((long) heightSpeed * dt >> 16));
            int newOffset = approach(offset, rodVelZ,
                ((offsetSpeed ^ dt) & 0x8000000) != 0 ? -(int) ((long) -offsetSpeed * dt >> 16) : (int) ((long) offsetSpeed * dt >> 16));
            rodPose[0] = lurePos[0] + newOffset;
            if (rodAngle == rodTargetX && lurePos[0] == rodTargetZ && newOffset == rodVelZ && rodPose[1] == lureTargetX) {
              phase = 1;
            }
          }
          else if (phase == 1) {
            // Phase 1 bends the rod and lifts the fish with easing near the end. Arrival on both
            // moves to state 8.
            rodBend = approachLimited(rodBend, rodTargetY,
                ((bendSpeed ^ dt) & 0x8000000) != 0 ? -(int) ((long) -bendSpeed * dt >> 16) : (int) ((long) bendSpeed * dt >> 16), 1048576, 8192);
            rodPose[2] = approachLimited(rodPose[2], lureTargetY,
                ((liftSpeed ^ dt) & 0x8000000) != 0 ? -(int) ((long) -liftSpeed * dt >> 16) : (int) ((long) liftSpeed * dt >> 16), 327680, 8192);
            if (rodBend == rodTargetY && rodPose[2] == lureTargetY) {
              gameState.setState(8);
            }
          }
          break;
        }
        case 8:
          // The hooked fish is drawn where the lure is, so it hangs from the line while the catch
          // is shown.
          gameState.fishPositions[gameState.hookedFish][0] = rodPose[0];
          gameState.fishPositions[gameState.hookedFish][1] = rodPose[1];
          gameState.fishPositions[gameState.hookedFish][2] = rodPose[2];
          if (Screen.isKeyDown(16)) {
            // In arcade mode, reaching the target ends the round, otherwise play returns to state
            // 1.
            if (Game.mode == 0 && isTargetReached()) {
              gameState.requestState(10);
            }
            else {
              gameState.setState(1);
            }
          }
          break;
        case 9:
          if (Screen.isKeyDown(16)) {
            gameState.setState(1);
          }
          break;
        case 10:
          if (Screen.wasKeyPressed(16)) {
            if (Game.mode == 1) {
              // Mode 1 reports the result (not counted as won when forced), clears the flag and
              // switches screens.
              Player.finishCompetition(!forcedWin);
              forcedWin = false;
              ((ScreenManager) Game.manager).switchScreen((Screen) Game.manager.gameScreen, (Screen) null);
            }
            else if (isTargetReached()) {
              // The last level (index 4) takes three presses: the closing message, then the
              // high-score list, then the return to the menu.
              if (levelIndex == 4) {
                if (!lineFlagged) {
                  mainPanel.clear();
                  mainPanel.append(gameFont, new StringBuffer().append("").append(StringTable.get(164)).append("\n").toString());
                  mainPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(313)).append(" ").append(totalScore).append("!\n").toString());
                  mainPanel.layout();
                  lineFlagged = true;
                }
                else if (logShown) {
                  ((ScreenManager) Game.manager).returnToMenu(true);
                }
                else {
                  showHighScores();
                }
              }
              else {
                // Any earlier level that met its target moves straight on to the next level.
                levelIndex++;
                startLevel();
              }
            }
            else if (logShown) {
              ((ScreenManager) Game.manager).returnToMenu(true);
            }
            else {
              showHighScores();
            }
          }
          break;
        case 11:
          if (Screen.isKeyDown(16)) {
            gameState.requestState(1);
          }
          break;
        case 12:
          if (Screen.isKeyDown(16)) {
            gameState.setState(1);
          }
          break;
        case 13:
          // After a missed strike, key code 16 returns to drifting (state 5).
          if (Screen.wasKeyPressed(16)) {
            gameState.setState(5);
          }
          break;
        default:
          break;
      }
    }
    gameState.postUpdate();
    // The reel spins while key 16 is held in states 5 or 6, or while the fish struggles with
    // stamina below 1.0.
    lineActive = Screen.isKeyDown(16) && (gameState.state == 5 || gameState.state == 6) || gameState.isStruggling() && gameState.stamina < 65536;
    if (lineActive) {
      reelFrameTimer -= Application.frameMillis;
      // One reel frame every 30 ms, wrapping at reelImage.frameCount.
      if (reelFrameTimer < 0) {
        reelFrameTimer = 30;
        reelFrame++;
        if (reelFrame >= reelImage.frameCount) {
          reelFrame = 0;
        }
      }
    }
    if (lineActive && gameState.state == 5) {
      long now = System.currentTimeMillis();
      if (lastCastTime == 0L || lastCastTime > now || now - lastCastTime > 350L) {
        lastCastTime = now;
        projectPoint(screenPos, rodPose);
        int sx = screenPos[0];
        int sy = screenPos[1];
        fishTank.spawn(1, sx, sy);
      }
    }
    if (gameState.state != 6) {
      // Outside the fight, the view snaps to the rod's position: lurePos[0] from -16 to +16 maps
      // to 0..1, so x = 8 gives 24/32 = 0.75.
      targetViewScale = (int) (((long) (lurePos[0] + rodLength) << 16) / (rodLength << 1));
      targetViewScale = targetViewScale < 0 ? 0 : targetViewScale > 65536 ? 65536 : targetViewScale;
      viewScale = targetViewScale;
    }
    else if (viewScale < targetViewScale) {
      viewScale += ((rollSpeed ^ dt) & 0x8000000) != 0 ? -(int) ((long) -rollSpeed * dt >> 16) : (int) ((long) rollSpeed * dt >> 16);
      viewScale = viewScale < targetViewScale ? viewScale : targetViewScale;
    }
    else if (viewScale > targetViewScale) {
      viewScale -= ((rollSpeed ^ dt) & 0x8000000) != 0 ? -(int) ((long) -rollSpeed * dt >> 16) : (int) ((long) rollSpeed * dt >> 16);
      viewScale = viewScale > targetViewScale ? viewScale : targetViewScale;
    }
    updateWater();
    fishTank.update();
  }

  private void showHighScores() {
    mainPanel.clear();
    statusPanels[0].clear();
    statusPanels[1].clear();
    HighScoreTable table;
    if ((table = GameApp.highScores) != null) {
      // The table score is totalScore plus the level number. totalScore only grows in multiples of
      // 10, so the level fits in the units digit: 340 after level 5 is stored as 345.
      int key = totalScore + levelIndex + 1;
      int found = table.findInsertIndex(2, key);
      int count = table.count(2);
      // A score that qualifies is inserted under the StringTable 314 name. The list is then
      // searched for that exact score and name to mark the new row, and the data is saved.
      if (found != -1) {
        table.insert(2, key, new StringBuffer().append("").append(StringTable.get(314)).append("").toString());
        found = -1;
        for (int idx = 0; idx < count; idx++) {
          if (key == table.scoreAt(2, idx) && table.nameAt(2, idx).compareTo(new StringBuffer().append("").append(StringTable.get(314)).append("").toString()) == 0) {
            found = idx;
            break;
          }
        }
        GameApp.saveData();
      }
      mainPanel.append(smallFont, new StringBuffer().append(" ").append(StringTable.get(315)).append("\n\n").toString());
      for (int idx = 0; idx < count; idx++) {
        if (idx == found) {
          statusPanels[0].append(smallFont, "> ");
        }
        statusPanels[0].append(smallFont, table.nameAt(2, idx));
        int score;
        // Shown scores drop the units digit that carries the level: 345 is displayed as 340.
        int rounded = (score = table.scoreAt(2, idx)) - score % 10;
        statusPanels[1].append(smallFont, new StringBuffer().append("").append(rounded).append("\n").toString());
        if (idx == found) {
          statusPanels[0].append(smallFont, new StringBuffer().append(" < - ").append(StringTable.get(316)).append("\n").toString());
        }
        else {
          statusPanels[0].append(smallFont, "\n");
        }
      }
    }
    mainPanel.layout();
    statusPanels[0].layout();
    statusPanels[1].layout();
    logShown = true;
  }

  public final void saveBestCatch() {
    // Nothing is saved without a catch or without a loaded score table. Table 1 holds the best
    // single fish in ounces.
    if (bestCatch <= 0) {
      return;
    }
    HighScoreTable table;
    if ((table = GameApp.highScores) == null) {
      return;
    }
    if (table.findInsertIndex(1, bestCatch) != -1) {
      table.insert(1, bestCatch, new StringBuffer().append("").append(StringTable.get(314)).append("").toString());
      GameApp.saveData();
    }
  }

  public static final int approach(int current, int target, int step) {
    // Moves current toward target by at most step and never overshoots: approach(10, 12, 5)
    // returns 12, and approach(10, 2, 5) returns 5.
    if (current < target) {
      int next;
      current = (next = current + step) < target ? next : target;
    }
    else if (current > target) {
      int next;
      current = (next = current - step) > target ? next : target;
    }
    return current;
  }

  // Like approach(), but the step shrinks (down to stepMax of full speed) within stepMin of the target.
  public static final int approachLimited(int current, int target, int step, int stepMin, int stepMax) {
    // Example with stepMin 5.0 and stepMax 0.125: at 2.5 from the target the step is halved, and
    // at 0.1 away the ratio 0.02 is raised to 0.125.
    if (current < target) {
      if (target - current < stepMin) {
        int raw;
        int ratio = (raw = (int) (((long) (target - current) << 16) / stepMin)) < stepMax ? stepMax : raw > 65536 ? 65536 : raw;
        step = ((step ^ ratio) & 0x8000000) != 0 ? -(int) ((long) -step * ratio >> 16) : (int) ((long) step * ratio >> 16);
      }
      int next;
      current = (next = current + step) < target ? next : target;
    }
    else if (current > target) {
      if (current - target < stepMin) {
        int raw;
        int ratio = (raw = (int) (((long) (current - target) << 16) / stepMin)) < stepMax ? stepMax : raw > 65536 ? 65536 : raw;
        step = ((step ^ ratio) & 0x8000000) != 0 ? -(int) ((long) -step * ratio >> 16) : (int) ((long) step * ratio >> 16);
      }
      int next;
      current = (next = current - step) > target ? next : target;
    }
    return current;
  }

  public final void updateBlink() {
    // Same blink logic as in update(), usable where update() returns early.
    blinkTimer += Application.frameMillis;
    if (blinkTimer > blinkPeriod) {
      blinkOn = !blinkOn;
      blinkTimer -= blinkPeriod;
    }
    blinkTimer2 += Application.frameMillis;
    if (blinkTimer2 > blinkPeriod2) {
      blinkOn2 = !blinkOn2;
      blinkTimer2 -= blinkPeriod2;
    }
  }

  public final void updateSway() {
    // Defaults allow ±16 of x. The fight narrows this to 7.0 around the fish, and drifting keeps x
    // within 20.0 of the line end as well as within ±16.
    int limit = moveLimit;
    int rate2 = maxDelta;
    int lo = -rodLength;
    int hi = rodLength;
    if (gameState.state == 6) {
      limit = moveRate;
      rate2 = maxDelta2;
      lo = gameState.fishX - fishSpread;
      hi = gameState.fishX + fishSpread;
    }
    else if (gameState.state == 5) {
      limit = rateA;
      rate2 = rate;
      lo = lo > rodPose[0] - tipRange ? lo : rodPose[0] - tipRange;
      hi = hi < rodPose[0] + tipRange ? hi : rodPose[0] + tipRange;
    }
    int dt = Application.frameDelta;
    boolean pressed = false;
    // During the cast flight the keys are ignored, but the existing sway still moves and decays
    // below.
    if (gameState.state != 4) {
      if (Screen.isKeyDown(2)) {
        sway -= ((rate2 ^ dt) & 0x8000000) != 0 ? -(int) ((long) -rate2 * dt >> 16) : (int) ((long) rate2 * dt >> 16);
        if (sway < -limit) {
          sway = -limit;
        }
        pressed = true;
      }
      if (Screen.isKeyDown(4)) {
        sway += ((rate2 ^ dt) & 0x8000000) != 0 ? -(int) ((long) -rate2 * dt >> 16) : (int) ((long) rate2 * dt >> 16);
        if (sway > limit) {
          sway = limit;
        }
        pressed = true;
      }
    }
    int swayApplied = sway;
    // In the outer 1.5 units, sway toward the edge is scaled down, to 1/8 at least: at x = 15.25
    // the factor is 1 - 0.75 / 1.5 = 0.5.
    int band = rodLength - rodStep;
    if (lurePos[0] > band && sway > 0) {
      int scaleV;
      int factor = (scaleV = 65536 - (int) (((long) (lurePos[0] - band) << 16) / rodStep)) < 8192 ? 8192 : scaleV > 65536 ? 65536 : scaleV;
      swayApplied = ((swayApplied ^ factor) & 0x8000000) != 0 ? -(int) ((long) -swayApplied * factor >> 16) : (int) ((long) swayApplied * factor >> 16);
    }
    else if (lurePos[0] < -band && sway < 0) {
      int scaleV;
      int factor = (scaleV = 65536 - (int) (((long) (-lurePos[0] - band) << 16) / rodStep)) < 8192 ? 8192 : scaleV > 65536 ? 65536 : scaleV;
      swayApplied = ((swayApplied ^ factor) & 0x8000000) != 0 ? -(int) ((long) -swayApplied * factor >> 16) : (int) ((long) swayApplied * factor >> 16);
    }
    lurePos[0] += ((swayApplied ^ dt) & 0x8000000) != 0 ? -(int) ((long) -swayApplied * dt >> 16) : (int) ((long) swayApplied * dt >> 16);
    // Without a key held, sway falls toward 0 at the same rate it builds and stops at exactly 0.
    if (!pressed) {
      if (sway > 0) {
        sway -= ((rate2 ^ dt) & 0x8000000) != 0 ? -(int) ((long) -rate2 * dt >> 16) : (int) ((long) rate2 * dt >> 16);
        if (sway < 0) {
          sway = 0;
        }
      }
      else if (sway < 0) {
        sway += ((rate2 ^ dt) & 0x8000000) != 0 ? -(int) ((long) -rate2 * dt >> 16) : (int) ((long) rate2 * dt >> 16);
        if (sway > 0) {
          sway = 0;
        }
      }
    }
    // Hitting a limit clamps x and kills the sway, so it does not keep pushing.
    if (lurePos[0] < lo) {
      lurePos[0] = lo;
      sway = 0;
    }
    else if (lurePos[0] > hi) {
      lurePos[0] = hi;
      sway = 0;
    }
  }

  public final void updateRodAngle() {
    // Outside a fight, keys 8 and 1 lower and raise the rod at lineLimit * frameDelta, within
    // minLine..maxLine.
    if (!gameState.isFighting()) {
      if (Screen.isKeyDown(8)) {
        decreaseRodAngle(((lineLimit ^ Application.frameDelta) & 0x8000000) != 0 ? -(int) ((long) -lineLimit * Application.frameDelta >> 16)
            : (int) ((long) lineLimit * Application.frameDelta >> 16));
      }
      else if (Screen.isKeyDown(1)) {
        increaseRodAngle(((lineLimit ^ Application.frameDelta) & 0x8000000) != 0 ? -(int) ((long) -lineLimit * Application.frameDelta >> 16)
            : (int) ((long) lineLimit * Application.frameDelta >> 16));
      }
    }
    else {
      // During a fight, tension sets the angle between maxLine and minLine. A fish less than 18.0
      // above the rod pushes it further toward minLine: at height 9 it is halfway.
      rodAngle = FixedMath.lerp(gameState.tension, maxLine, minLine);
      int height = rodPose[1] - lurePos[1];
      int threshold = 1179648;
      if (height < threshold) {
        if (height < 0) {
          height = 0;
        }
        rodAngle = FixedMath.lerp((int) (((long) (threshold - height) << 16) / threshold), rodAngle, minLine);
      }
    }
    if (gameState.isFighting()) {
      // Each frame picks a random bend by fish kind: 4–5, 7–10 or 10–15 units.
      switch (gameState.fishKinds[gameState.hookedFish]) {
        case 0:
        case 1:
          rodBend = ScoreTable.random(262144, 327680);
          break;
        case 2:
        case 3:
          rodBend = ScoreTable.random(458752, 655360);
          break;
        case 4:
        case 5:
          rodBend = ScoreTable.random(655360, 983040);
          break;
        default:
          break;
      }
      int maxBend = 655360;
      int topHeight = 655360;
      int bottomHeight = -196608;
      // A bend above 10 is allowed only while the fish is low. Above height 10 it is capped at 10,
      // and between -3 and 10 it is interpolated: at height 3.5 it is halfway between the random
      // bend and 10.
      if (rodBend > maxBend) {
        int height;
        if ((height = rodPose[1]) > topHeight) {
          rodBend = maxBend;
        }
        else if (height > bottomHeight) {
          rodBend = FixedMath.lerp((int) (((long) (height - bottomHeight) << 16) / (topHeight - bottomHeight)), rodBend, maxBend);
        }
      }
    }
    else {
      // No fight means a straight rod.
      rodBend = 0;
    }
  }

  public final void raiseRod() {
    // Raises the rod fully. Used when a charge begins.
    rodAngle = maxLine;
  }

  public final void decreaseRodAngle(int delta) {
    // Lowers the rod by delta and stops at minLine.
    rodAngle = rodAngle - delta > minLine ? rodAngle - delta : minLine;
  }

  public final void increaseRodAngle(int delta) {
    // Raises the rod by delta and stops at maxLine.
    rodAngle = rodAngle + delta < maxLine ? rodAngle + delta : maxLine;
  }

  public final void paintContinuePrompt(Graphics graphics, boolean flag) {
    BitmapFont font = ScreenManager.smallFont;
    // Drawn only when the blink flag passed in is on and no overlay is open.
    if (!isOverlayOpen() && flag) {
      paintCentered(graphics, font, new StringBuffer().append("").append(StringTable.get(134)).append("").toString(), statusBarY);
    }
  }

  public static final void setMessage(String text) {
    // Restarts the ticker from the right edge with its width measured for the new text.
    infoText = text;
    textWidth = smallFont.stringWidth(infoText);
    textScrollX = GameEngine.screenWidth;
  }

  public static final String formatWeight(int weight) {
    // Writes pounds, and ounces only when non-zero: 83 gives "5 <lb> 3 <oz>" and 80 gives "5
    // <lb>". The result is also kept in levelText.
    levelText = new StringBuffer().append("").append(weight / 16).append(" ").append(StringTable.get(188)).append("").toString();
    if (weight % 16 > 0) {
      levelText = new StringBuffer().append(levelText).append(" ").append(weight % 16).append(" ").append(StringTable.get(189)).append("").toString();
    }
    return levelText;
  }

  public static final void setRecordMessage(int weight) {
    timeText = formatWeight(weight);
    recordText = formatWeight(ScoreTable.recordWeight);
    // Difficulty 3 shows only the catch weight. Other difficulties also show the record weight.
    if (Player.difficulty == 3) {
      infoText = new StringBuffer().append(Game.manager.gameScreen.getLocationName()).append(" ").append("").append(StringTable.get(289)).append("...  ")
          .append(StringTable.get(290)).append(": ").append(timeText).append("   ").toString();
    }
    else {
      infoText = new StringBuffer().append(Game.manager.gameScreen.getLocationName()).append(" ").append("").append(StringTable.get(289)).append("...  ")
          .append(StringTable.get(291)).append(": ").append(timeText).append("   ").append(StringTable.get(292)).append(": ")
          .append(recordText).append(" ").toString();
    }
    textWidth = smallFont.stringWidth(infoText);
    // Scrolling restarts from the right edge only if the old text had already moved past the left
    // edge.
    if (textScrollX < 0) {
      textScrollX = GameEngine.screenWidth;
    }
  }

  public final void paintTicker(Graphics graphics) {
    if (!isOverlayOpen()) {
      // The ticker moves one pixel per paint, and it pauses while a menu is open.
      textScrollX--;
    }
    smallFont.drawString(graphics, infoText, textScrollX, lineSpacing, fontColor);
  }

  public final void paintProgress(Graphics graphics) {
    int y = smallFont.getHeight() + lineSpacing;
    if (Game.mode == 0) {
      // Arcade mode shows whole pounds caught over the target, right-aligned under the ticker.
      String s1 = new StringBuffer().append(progress / 16).append("/").append(targetPounds[levelIndex]).toString();
      smallFont.drawString(graphics, s1, GameEngine.screenWidth - smallFont.stringWidth(s1) - margin, y, fontColor);
      return;
    }
    // In mode 1 the count is always shown up to half the limit. Past half it blinks. Difficulty 3
    // hides the count behind "?".
    if (Game.mode == 1 && ScoreTable.catches != null && !isOverlayOpen() && (blinkOn || ScoreTable.catchCount <= Player.catchLimits[Player.difficulty] / 2)) {
      String s1 = new StringBuffer().append("").append(StringTable.get(148)).append(": ")
          .append(Player.difficulty != 3 ? new StringBuffer().append("").append(ScoreTable.catchCount).toString() : "?").append("/")
          .append(Player.catchLimits[Player.difficulty]).toString();
      smallFont.drawString(graphics, s1, GameEngine.screenWidth - smallFont.stringWidth(s1) - margin, y, fontColor);
    }
  }

  public final void paintScore(Graphics graphics) {
    if (Game.mode == 0) {
      String s1 = new StringBuffer().append("").append(StringTable.get(149)).append(": ").append(totalScore).toString();
      paintCentered(graphics, smallFont, s1, lineSpacing);
    }
  }

  public static final void paintCentered(Graphics graphics, BitmapFont font, String text, int y) {
    short width = font.stringWidth(text);
    // Centres by half the free width: a 100-pixel string on a 240-pixel screen starts at x = 70.
    font.drawString(graphics, text, screenWidth - width >> 1, y, fontColor);
  }

  public static final void clearPendingText(int action) {
    // The action argument is not read. Both pending texts are always dropped.
    pendingText = null;
    pendingText2 = null;
  }

  public static final int getRodIndex() {
    return equipStats[0];
  }

  public static final int getReelIndex() {
    return equipStats[1];
  }

  public static final int getEquipped(int idx) {
    return equipStats[idx];
  }

  public static final void setLure(int item) {
    equipStats[3] = item;
  }

  public static final int getLineStrain() {
    // Only meaningful while fighting. Otherwise the strain is 0.
    if (gameState.isFighting()) {
      // The rod bonus is a percentage: 20 gives a factor of 1.2.
      int bonus = 65536
          + (int) (((long) (rodTensionTable[getRodIndex()] < 0 ? -(-rodTensionTable[getRodIndex()] << 16) : rodTensionTable[getRodIndex()] << 16) << 16) / 6553600L);
      // Line strength is line pounds times the rod factor times 16, in ounces: 10 lb with 1.2
      // gives 192.
      int lineWeight = ((((lineWeightTable[getEquipped(2)] < 0 ? -(-lineWeightTable[getEquipped(2)] << 16) : lineWeightTable[getEquipped(2)] << 16) ^ bonus) & 0x8000000) != 0
          ? -(int) ((long) -(lineWeightTable[getEquipped(2)] < 0 ? -(-lineWeightTable[getEquipped(2)] << 16) : lineWeightTable[getEquipped(2)] << 16) * bonus >> 16)
          : (int) ((long) (lineWeightTable[getEquipped(2)] < 0 ? -(-lineWeightTable[getEquipped(2)] << 16) : lineWeightTable[getEquipped(2)] << 16) * bonus >> 16)) * 16;
      int strain;
      // Strain is the hooked weight over that strength, clamped to 0..1. A 96-ounce fish on 192
      // gives 0.5.
      return (strain = (int) (((long) (gameState.hookedWeight() < 0 ? -(-gameState.hookedWeight() << 16) : gameState.hookedWeight() << 16) << 16) / lineWeight)) < 0
          ? 0 : strain > 65536 ? 65536 : strain;
    }
    return 0;
  }

  public static final int getReelSpeed() {
    // Converts the reel's table value to 16.16.
    if (reelSpeedTable[getReelIndex()] < 0) {
      return -(-reelSpeedTable[getReelIndex()] << 16);
    }
    return reelSpeedTable[getReelIndex()] << 16;
  }

  public final void paintRod(Graphics graphics) {
    int hookDrop = FixedMath.parse("0.7");
    int guideOffset = FixedMath.parse("1.0");
    int maxRing = scaleWidth(5);
    // Sprites can leave a narrowed clip. When AnimatedSprite.clipDirty is set, the clip is widened
    // again before any primitive is drawn. The same guard recurs throughout the painting code.
    if (AnimatedSprite.clipDirty) {
      graphics.setClip(0, 0, GameEngine.screenWidth * 2, GameEngine.screenHeight * 2);
      AnimatedSprite.clipDirty = false;
    }
    // The rod butt and a guide point 1.0 to the side are projected first. The guide point traces
    // the line running along the rod.
    int[] point = {lurePos[0], lurePos[1], lurePos[2]};
    projectPoint(screenPos, point);
    int baseX = screenPos[0];
    int baseY = screenPos[1] + swayOffset;
    point[0] += guideOffset;
    projectPoint(screenPos, point);
    point[0] -= guideOffset;
    int guideX = screenPos[0];
    int guideY = screenPos[1] + swayOffset;
    int angle = rodAngle;
    // The rod id becomes (id + 1) / 5, so segments range from 4.2 long for rod 0 to 5.0 for rod 4.
    int rodFactor = (int) (((long) (getRodIndex() + 1 < 0 ? -(-(getRodIndex() + 1) << 16) : getRodIndex() + 1 << 16) << 16) / 327680L);
    int segLength = minSegment + (((scaleMax - minSegment ^ rodFactor) & 0x8000000) != 0 ? -(int) ((long) (-scaleMax - minSegment) * rodFactor >> 16)
        : (int) ((long) (scaleMax - minSegment) * rodFactor >> 16));
    for (int seg = 0; seg < 5; seg++) {
      // Each segment steps back and up along the current angle, using sin and the sine a quarter
      // turn later (+4194304) as the two components.
      int dy = ((FixedMath.sin(angle) ^ segLength) & 0x8000000) != 0 ? -(int) ((long) -FixedMath.sin(angle) * segLength >> 16)
          : (int) ((long) FixedMath.sin(angle) * segLength >> 16);
      int dz = ((FixedMath.sin(angle + 4194304) ^ segLength) & 0x8000000) != 0 ? -(int) ((long) -FixedMath.sin(angle + 4194304) * segLength >> 16)
          : (int) ((long) FixedMath.sin(angle + 4194304) * segLength >> 16);
      point[1] -= dy;
      point[2] -= dz;
      projectPoint(screenPos, point);
      graphics.setColor(3880972);
      int tipX = screenPos[0];
      int tipY = screenPos[1] + swayOffset;
      // A hang point 0.7 below each joint gives the line's path and the guide ring position.
      point[2] -= hookDrop;
      projectPoint(screenPos, point);
      point[2] += hookDrop;
      int hangX = screenPos[0];
      int hangY = screenPos[1] + swayOffset;
      // The first segment is drawn five pixels wide in the rod colour, the middle ones three
      // pixels wide, and the last converges to a point at the tip.
      if (seg < 4) {
        if (seg == 0) {
          graphics.setColor(9613474);
          graphics.drawLine(guideX, guideY, hangX, hangY);
          int midX = hangX + tipX >> 1;
          int midY = hangY + tipY >> 1;
          int span;
          int ring = (span = Math.abs(hangX - tipX) > Math.abs(hangY - tipY) ? Math.abs(hangX - tipX) : Math.abs(hangY - tipY)) < maxRing ? span : maxRing;
          graphics.drawArc(midX - (ring >> 1), midY - (ring >> 1), ring, ring, 0, 360);
          graphics.setColor(lineColors[getRodIndex()]);
          graphics.drawLine(baseX - 2, baseY, tipX - 2, tipY);
          graphics.setColor(lineColors[getRodIndex()]);
          graphics.drawLine(baseX - 1, baseY, tipX - 1, tipY);
          graphics.setColor(4210752);
          graphics.drawLine(baseX, baseY, tipX, tipY);
          graphics.setColor(lineColors[getRodIndex()]);
          graphics.drawLine(baseX + 1, baseY, tipX + 1, tipY);
          graphics.setColor(lineColors[getRodIndex()]);
          graphics.drawLine(baseX + 2, baseY, tipX + 2, tipY);
        }
        else {
          graphics.setColor(9613474);
          graphics.drawLine(guideX, guideY, hangX, hangY);
          int midX = hangX + tipX >> 1;
          int midY = hangY + tipY >> 1;
          int span;
          int ring = (span = Math.abs(hangX - tipX) > Math.abs(hangY - tipY) ? Math.abs(hangX - tipX) : Math.abs(hangY - tipY)) < maxRing ? span : maxRing;
          graphics.drawArc(midX - (ring >> 1), midY - (ring >> 1), ring, ring, 0, 360);
          graphics.setColor(7020043);
          graphics.drawLine(baseX - 1, baseY, tipX - 1, tipY);
          graphics.setColor(7818820);
          graphics.drawLine(baseX, baseY, tipX, tipY);
          graphics.setColor(7020043);
          graphics.drawLine(baseX + 1, baseY, tipX + 1, tipY);
        }
      }
      else {
        graphics.setColor(9613474);
        graphics.drawLine(guideX, guideY, tipX, tipY);
        graphics.setColor(7020043);
        graphics.drawLine(baseX - 1, baseY, tipX, tipY);
        graphics.setColor(7818820);
        graphics.drawLine(baseX, baseY, tipX, tipY);
        graphics.setColor(7020043);
        graphics.drawLine(baseX + 1, baseY, tipX, tipY);
      }
      // Each segment starts where the previous one ended, and the bend accumulates per segment.
      baseX = tipX;
      baseY = tipY;
      guideX = hangX;
      guideY = hangY;
      angle += rodBend;
    }
    // The final joint is the rod tip that paintLine() attaches to next frame.
    lureX = baseX;
    lureY = baseY;
    reelImage.paint(graphics, reelFrame, GameEngine.screenWidth - (reelImage.frameWidth(0) + margin),
        GameEngine.screenHeight - (reelImage.frameHeight(0) + pauseMenuImage.frameHeight(0) + lineSpacing));
  }

  public final void paintTimer(Graphics graphics) {
    if (Game.mode == 2) {
      return;
    }
    StringBuffer buffer = new StringBuffer("");
    int totalSecs;
    // Milliseconds become m:ss: 125000 shows "2:05".
    int secs = (totalSecs = timeRemaining / 1000) % 60;
    int mins = totalSecs / 60;
    buffer.append(new StringBuffer().append(mins).append(":").toString());
    if (secs < 10) {
      buffer.append(new StringBuffer().append("0").append(secs).toString());
    }
    else {
      buffer.append(secs);
    }
    boolean show = true;
    // In mode 1, the last 30 s add a warning and the whole timer blinks fast with blinkOn2.
    if (Game.mode == 1 && timeRemaining < 30000) {
      buffer.append(new StringBuffer().append(" - ").append(StringTable.get(155)).append("").toString());
      show = blinkOn2;
    }
    int left = margin;
    int y = ScreenManager.smallFont.getHeight() + lineSpacing;
    if (show) {
      ScreenManager.smallFont.drawString(graphics, new StringBuffer().append("").append((Object) buffer).toString(), left, y, fontColor);
    }
  }

  // Simulates and draws the fishing line as a chain of segments from the rod tip to the lure.
  public final void paintLine(Graphics graphics) {
    if (AnimatedSprite.clipDirty) {
      graphics.setClip(0, 0, GameEngine.screenWidth * 2, GameEngine.screenHeight * 2);
      AnimatedSprite.clipDirty = false;
    }
    // No line exists before the cast or while the round is over or being introduced.
    if (gameState.state == 0 || gameState.state == 1 || gameState.state == 2 || gameState.state == 10 || gameState.state == 11) {
      return;
    }
    projectPoint(screenPos, rodPose);
    // During landing and the catch display, the end follows the boat's bob.
    if (gameState.state == 8 || gameState.state == 7) {
      screenPos[1] += swayOffset;
    }
    int dt = Application.frameDelta;
    int endX = screenPos[0] - 0;
    int endY = screenPos[1];
    // While fighting, the line is a straight taut segment and the simulation is skipped.
    if (gameState.isFighting()) {
      graphics.setColor(9613474);
      graphics.drawLine(lureX, lureY, endX, endY);
      return;
    }
    // Gravity adds 10.0 * dt to each point's fall speed per frame.
    int gravity = ((0xa0000 ^ dt) & 0x8000000) != 0 ? -(int) (-655360L * dt >> 16) : (int) (655360L * dt >> 16);
    // Re-seeding stacks the points down from y = 50 with shrinking gaps (-10, -9, …), giving 50,
    // 40, 31, 23, 16, 10, 5, 1, -2, -4 at the tip's x.
    if (resetLine) {
      resetLine = false;
      endY = 50;
      int step = -10;
      for (int seg = 0; seg < segmentCount; seg++) {
        segX[seg] = lureX < 0 ? -(-lureX << 16) : lureX << 16;
        segY[seg] = endY < 0 ? -(-endY << 16) : endY << 16;
        segVel[seg] = 0;
        endY += step;
        step++;
      }
    }
    // Point 0 is always pinned to the rod tip.
    segX[0] = lureX < 0 ? -(-lureX << 16) : lureX << 16;
    segY[0] = lureY < 0 ? -(-lureY << 16) : lureY << 16;
    if (!isOverlayOpen()) {
      // The last point is pinned to the lure unless the fish is struggling, in which case it hangs
      // free.
      if (!gameState.isStruggling()) {
        segX[segmentCount - 1] = endX + lureOffsetX < 0 ? -(-(endX + lureOffsetX) << 16) : endX + lureOffsetX << 16;
        segY[segmentCount - 1] = endY + lureOffsetY < 0 ? -(-(endY + lureOffsetY) << 16) : endY + lureOffsetY << 16;
      }
      if (gameState.isFighting() && lineLimit2 > 65536) {
        lineLimit2 -= 65536;
      }
      for (int seg = 1; seg < segmentCount; seg++) {
        int fall = ((segVel[seg] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -segVel[seg] * dt >> 16) : (int) ((long) segVel[seg] * dt >> 16);
        // The pinned last point does not fall, but every other point does.
        if (gameState.isStruggling() || seg != segmentCount - 1) {
          segY[seg] += fall;
        }
        segVel[seg] += gravity;
        // Neighbouring points more than lineLimit2 apart are pulled back by a share of the excess:
        // length 8 against a limit of 6 gives excess 0.25.
        int dx = segX[seg] - segX[seg - 1];
        int dy = segY[seg] - segY[seg - 1];
        int len;
        if ((len = FixedMath.sqrt((((dx ^ dx) & 0x8000000) != 0 ? -(int) ((long) -dx * dx >> 16) : (int) ((long) dx * dx >> 16))
            + (((dy ^ dy) & 0x8000000) != 0 ? -(int) ((long) -dy * dy >> 16) : (int) ((long) dy * dy >> 16)))) > lineLimit2) {
          int excess = (int) (((long) (len - lineLimit2) << 16) / len);
          int stiffness = FixedMath.parse("0.6");
          // A taut line corrects 0.8 of the overshoot per pass instead of 0.6.
          if (gameState.isFighting() || reeling) {
            stiffness = FixedMath.parse("0.8");
          }
          if (!gameState.isStruggling()) {
            // The current point moves back toward the previous one. Point 1's neighbour is the
            // pinned tip, so only points 2 and up also pull their predecessor forward.
            if (seg != segmentCount - 1) {
              segX[seg] -= (((((dx ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dx * stiffness >> 16)
                  : (int) ((long) dx * stiffness >> 16)) ^ excess) & 0x8000000) != 0
                  ? -(int) ((long) -(((dx ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dx * stiffness >> 16)
                  : (int) ((long) dx * stiffness >> 16)) * excess >> 16)
                  : (int) ((long) (((dx ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dx * stiffness >> 16)
                  : (int) ((long) dx * stiffness >> 16)) * excess >> 16);
              segY[seg] -= (((((dy ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dy * stiffness >> 16)
                  : (int) ((long) dy * stiffness >> 16)) ^ excess) & 0x8000000) != 0
                  ? -(int) ((long) -(((dy ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dy * stiffness >> 16)
                  : (int) ((long) dy * stiffness >> 16)) * excess >> 16)
                  : (int) ((long) (((dy ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dy * stiffness >> 16)
                  : (int) ((long) dy * stiffness >> 16)) * excess >> 16);
            }
            if (seg > 1) {
              segX[seg - 1] += (((((dx ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dx * stiffness >> 16)
                  : (int) ((long) dx * stiffness >> 16)) ^ excess) & 0x8000000) != 0
                  ? -(int) ((long) -(((dx ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dx * stiffness >> 16)
                  : (int) ((long) dx * stiffness >> 16)) * excess >> 16)
                  : (int) ((long) (((dx ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dx * stiffness >> 16)
                  : (int) ((long) dx * stiffness >> 16)) * excess >> 16);
              segY[seg - 1] += (((((dy ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dy * stiffness >> 16)
                  : (int) ((long) dy * stiffness >> 16)) ^ excess) & 0x8000000) != 0
                  ? -(int) ((long) -(((dy ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dy * stiffness >> 16)
                  : (int) ((long) dy * stiffness >> 16)) * excess >> 16)
                  : (int) ((long) (((dy ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dy * stiffness >> 16)
                  : (int) ((long) dy * stiffness >> 16)) * excess >> 16);
            }
          }
          else {
            // A struggling fish gives a slacker correction, 0.5, applied only to the current
            // point.
            int slack = FixedMath.parse("0.5");
            segX[seg] -= (((((dx ^ slack) & 0x8000000) != 0 ? -(int) ((long) -dx * slack >> 16)
                : (int) ((long) dx * slack >> 16)) ^ excess) & 0x8000000) != 0
                ? -(int) ((long) -(((dx ^ slack) & 0x8000000) != 0 ? -(int) ((long) -dx * slack >> 16)
                : (int) ((long) dx * slack >> 16)) * excess >> 16)
                : (int) ((long) (((dx ^ slack) & 0x8000000) != 0 ? -(int) ((long) -dx * slack >> 16)
                : (int) ((long) dx * slack >> 16)) * excess >> 16);
            segY[seg] -= (((((dy ^ slack) & 0x8000000) != 0 ? -(int) ((long) -dy * slack >> 16)
                : (int) ((long) dy * slack >> 16)) ^ excess) & 0x8000000) != 0
                ? -(int) ((long) -(((dy ^ slack) & 0x8000000) != 0 ? -(int) ((long) -dy * slack >> 16)
                : (int) ((long) dy * slack >> 16)) * excess >> 16)
                : (int) ((long) (((dy ^ slack) & 0x8000000) != 0 ? -(int) ((long) -dy * slack >> 16)
                : (int) ((long) dy * slack >> 16)) * excess >> 16);
          }
        }
      }
    }
    // The segments are hidden while the lure settles in state 3, but the end pixel is still drawn.
    if (gameState.state != 3) {
      for (int seg = 0; seg < segmentCount - 1; seg++) {
        // Colour fades along the line by index over segmentCount.
        graphics.setColor(Highlighter.blend((int) (((long) (seg < 0 ? -(-seg << 16) : seg << 16) << 16)
            / (segmentCount < 0 ? -(-segmentCount << 16) : segmentCount << 16)), 9613474, 3953483));
        graphics.drawLine(segX[seg] < 0 ? -(-segX[seg] >> 16) : segX[seg] >> 16,
            segY[seg] < 0 ? -(-segY[seg] >> 16) : segY[seg] >> 16,
            segX[seg + 1] < 0 ? -(-segX[seg + 1] >> 16) : segX[seg + 1] >> 16,
            segY[seg + 1] < 0 ? -(-segY[seg + 1] >> 16) : segY[seg + 1] >> 16);
      }
    }
    // The lure is a 2-by-1 pixel mark at the last point.
    graphics.setColor(16777215);
    graphics.fillRect(segX[segX.length - 1] < 0 ? -(-segX[segX.length - 1] >> 16) : segX[segX.length - 1] >> 16,
        segY[segX.length - 1] < 0 ? -(-segY[segX.length - 1] >> 16) : segY[segX.length - 1] >> 16, 2, 1);
  }

  public final void resetRod() {
    // Puts everything about the rod and line back to the start: no effects, raised straight rod,
    // both points at initialPose, no sway, full line limit and a re-seeded line.
    fishTank.reset();
    rodAngle = maxLine;
    rodBend = 0;
    rodVelocity[2] = 0;
    rodVelocity[1] = 0;
    rodVelocity[0] = 0;
    rodPose[0] = initialPose[0];
    rodPose[1] = initialPose[1];
    rodPose[2] = initialPose[2];
    lurePos[0] = initialPose[0];
    lurePos[1] = initialPose[1];
    lurePos[2] = initialPose[2];
    sway = 0;
    lineLimit2 = scaleHeight(393216);
    resetLine = true;
    reeling = false;
    GameEngine.clearKeys();
  }

  public final void paintFish(Graphics graphics) {
    for (int fish = 0; fish < gameState.fishCount; fish++) {
      // Skips fish in state 3, and skips the hooked fish while the effect tank is showing its own
      // copy.
      if (gameState.fishStates[fish] != 3 && (!fishTank.active || !fishTank.visible || gameState.hookedFish != fish)) {
        int shade;
        // Body colour blends two shade-based tints by depth: (y - minDepth) / (maxDepth -
        // minDepth), clamped to 0..1.
        int darkColor = Highlighter.blend(shade = gameState.fishShade[fish], 2372412, 1911088);
        int lightColor = Highlighter.blend(shade, 4482163, 2965835);
        int depth;
        graphics.setColor(Highlighter.blend((depth = (int) (((long) (gameState.fishPositions[fish][1] - ScoreTable.minDepth) << 16) / (ScoreTable.maxDepth - ScoreTable.minDepth))) < 0 ? 0
            : depth > 65536 ? 65536 : depth, darkColor, lightColor));
        int angle = gameState.fishAngles[fish];
        int halfLength = gameState.fishSizes[fish][1];
        int bodyWidth = gameState.fishSizes[fish][0];
        int sin = FixedMath.sin(angle);
        int cos = FixedMath.sin(angle + 4194304);
        // The tail swings sideways by half the body width times sin of the wiggle phase.
        int tail = (((bodyWidth ^ FixedMath.sin(gameState.fishWiggle[fish])) & 0x8000000) != 0 ? -(int) ((long) -bodyWidth * FixedMath.sin(gameState.fishWiggle[fish]) >> 16)
            : (int) ((long) bodyWidth * FixedMath.sin(gameState.fishWiggle[fish]) >> 16)) >> 1;
        // Corners 0 and 1 are the head, a full width either side. Corners 2 and 3 are the tail,
        // half as wide and shifted by the swing. All sit in the plane of fixed z.
        for (int corner = 0; corner < 4; corner++) {
          switch (corner) {
            case 0:
              tipOffset[0] = (((cos ^ halfLength) & 0x8000000) != 0 ? -(int) ((long) -cos * halfLength >> 16)
                  : (int) ((long) cos * halfLength >> 16)) + (((sin ^ bodyWidth) & 0x8000000) != 0
                  ? -(int) ((long) -sin * bodyWidth >> 16) : (int) ((long) sin * bodyWidth >> 16));
              tipOffset[1] = (((sin ^ halfLength) & 0x8000000) != 0 ? -(int) ((long) -sin * halfLength >> 16)
                  : (int) ((long) sin * halfLength >> 16)) - (((cos ^ bodyWidth) & 0x8000000) != 0
                  ? -(int) ((long) -cos * bodyWidth >> 16) : (int) ((long) cos * bodyWidth >> 16));
              tipOffset[2] = 0;
              break;
            case 1:
              tipOffset[0] = (((cos ^ halfLength) & 0x8000000) != 0 ? -(int) ((long) -cos * halfLength >> 16)
                  : (int) ((long) cos * halfLength >> 16)) + (((sin ^ -bodyWidth) & 0x8000000) != 0
                  ? -(int) ((long) -sin * -bodyWidth >> 16) : (int) ((long) sin * -bodyWidth >> 16));
              tipOffset[1] = (((sin ^ halfLength) & 0x8000000) != 0 ? -(int) ((long) -sin * halfLength >> 16)
                  : (int) ((long) sin * halfLength >> 16)) - (((cos ^ -bodyWidth) & 0x8000000) != 0
                  ? -(int) ((long) -cos * -bodyWidth >> 16) : (int) ((long) cos * -bodyWidth >> 16));
              break;
            case 2:
              tipOffset[0] = (((cos ^ -halfLength) & 0x8000000) != 0 ? -(int) ((long) -cos * -halfLength >> 16)
                  : (int) ((long) cos * -halfLength >> 16)) + (((sin ^ tail - (bodyWidth >> 1)) & 0x8000000) != 0
                  ? -(int) ((long) -sin * (tail - (bodyWidth >> 1)) >> 16)
                  : (int) ((long) sin * (tail - (bodyWidth >> 1)) >> 16));
              tipOffset[1] = (((sin ^ -halfLength) & 0x8000000) != 0 ? -(int) ((long) -sin * -halfLength >> 16)
                  : (int) ((long) sin * -halfLength >> 16)) - (((cos ^ tail - (bodyWidth >> 1)) & 0x8000000) != 0
                  ? -(int) ((long) -cos * (tail - (bodyWidth >> 1)) >> 16)
                  : (int) ((long) cos * (tail - (bodyWidth >> 1)) >> 16));
              break;
            case 3:
              tipOffset[0] = (((cos ^ -halfLength) & 0x8000000) != 0 ? -(int) ((long) -cos * -halfLength >> 16)
                  : (int) ((long) cos * -halfLength >> 16)) + (((sin ^ (bodyWidth >> 1) + tail) & 0x8000000) != 0
                  ? -(int) ((long) -sin * ((bodyWidth >> 1) + tail) >> 16)
                  : (int) ((long) sin * ((bodyWidth >> 1) + tail) >> 16));
              tipOffset[1] = (((sin ^ -halfLength) & 0x8000000) != 0 ? -(int) ((long) -sin * -halfLength >> 16)
                  : (int) ((long) sin * -halfLength >> 16)) - (((cos ^ (bodyWidth >> 1) + tail) & 0x8000000) != 0
                  ? -(int) ((long) -cos * ((bodyWidth >> 1) + tail) >> 16)
                  : (int) ((long) cos * ((bodyWidth >> 1) + tail) >> 16));
              break;
            default:
              break;
          }
          tmpPoint[0] = tipOffset[0] + gameState.fishPositions[fish][0];
          tmpPoint[1] = tipOffset[1] + gameState.fishPositions[fish][1];
          tmpPoint[2] = tipOffset[2] + gameState.fishPositions[fish][2];
          // Each corner is projected to pixels before the quad is filled.
          projectPoint(screenPoint, tmpPoint);
          tipPoints[corner][0] = screenPoint[0];
          tipPoints[corner][1] = screenPoint[1];
        }
        // Two triangles, 0-1-2 and 0-2-3, fill the body quad.
        graphics.fillTriangle(tipPoints[0][0], tipPoints[0][1], tipPoints[1][0], tipPoints[1][1], tipPoints[2][0], tipPoints[2][1]);
        graphics.fillTriangle(tipPoints[0][0], tipPoints[0][1], tipPoints[2][0], tipPoints[2][1], tipPoints[3][0], tipPoints[3][1]);
        int headX = tipPoints[0][0] + tipPoints[1][0] >> 1;
        int headY = tipPoints[0][1] + tipPoints[1][1] >> 1;
        int tailX = tipPoints[2][0] + tipPoints[3][0] >> 1;
        int tailY = tipPoints[2][1] + tipPoints[3][1] >> 1;
        int headDx = tipPoints[0][0] - tipPoints[1][0];
        int headDy = tipPoints[0][1] - tipPoints[1][1];
        int headLen;
        // The head and tail get round caps whose diameter equals the projected width of that end.
        int headSize = (headLen = FixedMath.sqrt((headDx * headDx < 0 ? -(-(headDx * headDx) << 16) : headDx * headDx << 16)
            + (headDy * headDy < 0 ? -(-(headDy * headDy) << 16) : headDy * headDy << 16))) < 0 ? -(-headLen >> 16) : headLen >> 16;
        graphics.fillArc(headX - (headSize >> 1), headY - (headSize >> 1), headSize, headSize, 0, 360);
        int tailDx = tipPoints[2][0] - tipPoints[3][0];
        int tailDy = tipPoints[2][1] - tipPoints[3][1];
        int tailLen;
        int tailSize = (tailLen = FixedMath.sqrt((tailDx * tailDx < 0 ? -(-(tailDx * tailDx) << 16) : tailDx * tailDx << 16)
            + (tailDy * tailDy < 0 ? -(-(tailDy * tailDy) << 16) : tailDy * tailDy << 16))) < 0 ? -(-tailLen >> 16) : tailLen >> 16;
        graphics.fillArc(tailX - (tailSize >> 1), tailY - (tailSize >> 1), tailSize, tailSize, 0, 360);
        int side1X = tipPoints[2][0] - tipPoints[0][0];
        int side1Y = tipPoints[2][1] - tipPoints[0][1];
        int side2X = tipPoints[3][0] - tipPoints[1][0];
        int side2Y = tipPoints[3][1] - tipPoints[1][1];
        // The tail fin tip lies 0.2 of the summed side vectors beyond the tail centre. Two
        // triangles fan from the centre to it.
        int finX = ((side1X + side2X ^ FixedMath.parse("0.2")) & 0x8000000) != 0
            ? -(int) ((long) -(side1X + side2X) * FixedMath.parse("0.2") >> 16)
            : (int) ((long) (side1X + side2X) * FixedMath.parse("0.2") >> 16);
        int finY = ((side1Y + side2Y ^ FixedMath.parse("0.2")) & 0x8000000) != 0
            ? -(int) ((long) -(side1Y + side2Y) * FixedMath.parse("0.2") >> 16)
            : (int) ((long) (side1Y + side2Y) * FixedMath.parse("0.2") >> 16);
        int fin1X = (side1X >> 1) + tailX;
        int fin1Y = (side1Y >> 1) + tailY;
        int fin2X = (side2X >> 1) + tailX;
        int fin2Y = (side2Y >> 1) + tailY;
        int finTipX = finX + tailX;
        int finTipY = finY + tailY;
        graphics.fillTriangle(fin1X, fin1Y, finTipX, finTipY, tailX, tailY);
        graphics.fillTriangle(finTipX, finTipY, fin2X, fin2Y, tailX, tailY);
      }
    }
  }

  public final void updateWater() {
    // Advances the bob phase by 50 * dt per frame and wraps it at 24 bits.
    waterSeed += ((FixedMath.parse("50") ^ Application.frameDelta) & 0x8000000) != 0 ? -(int) ((long) -FixedMath.parse("50") * Application.frameDelta >> 16)
        : (int) ((long) FixedMath.parse("50") * Application.frameDelta >> 16);
    waterSeed &= 0xffffff;
  }

  public final void paintWaterImage(Graphics graphics, Image image, int top, int imageOffsetY, int startRow, int phaseStep, int amplitudeStep) {
    int amplitude = 0;
    int phase = waterPhase;
    // Centres an image wider than the screen. Each row is then redrawn through a one-pixel clip,
    // shifted by sin(phase) * amplitude.
    int offset = image.getWidth() - GameEngine.screenWidth >> 1;
    graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    graphics.drawImage(image, 0, top + imageOffsetY, 20);
    for (int row = top; row < GameEngine.screenHeight; row++) {
      // Rows above startRow are unshifted, startRow starts at amplitude 1.0, and the amplitude
      // grows by amplitudeStep per row below it.
      if (row < startRow) {
        amplitude = 0;
      }
      else if (row == startRow) {
        amplitude = 65536;
      }
      int shift = (((FixedMath.sin(phase) ^ amplitude) & 0x8000000) != 0 ? -(int) ((long) -FixedMath.sin(phase) * amplitude >> 16)
          : (int) ((long) FixedMath.sin(phase) * amplitude >> 16)) < 0
          ? -(-(((FixedMath.sin(phase) ^ amplitude) & 0x8000000) != 0 ? -(int) ((long) -FixedMath.sin(phase) * amplitude >> 16)
          : (int) ((long) FixedMath.sin(phase) * amplitude >> 16)) >> 16)
          : (((FixedMath.sin(phase) ^ amplitude) & 0x8000000) != 0 ? -(int) ((long) -FixedMath.sin(phase) * amplitude >> 16)
          : (int) ((long) FixedMath.sin(phase) * amplitude >> 16)) >> 16;
      graphics.setClip(0, row, GameEngine.screenWidth, 1);
      graphics.drawImage(image, shift - offset, top + imageOffsetY, 20);
      amplitude += amplitudeStep;
      phase = (phase + phaseStep) & 0xffffff;
    }
    // The ripple pattern moves one unit per call and wraps at 24 bits.
    waterPhase += 65536;
    waterPhase &= 0xffffff;
    graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
  }

  public final void updateRodTip() {
    // Repeats paintRod()'s segment walk without drawing. paint() needs the tip for the line before
    // the boat and rod are painted over it.
    tmpScreenPos[0] = lurePos[0];
    tmpScreenPos[1] = lurePos[1];
    tmpScreenPos[2] = lurePos[2];
    projectPoint(screenPos, tmpScreenPos);
    int tipX = screenPos[0];
    int tipY = screenPos[1] + swayOffset;
    int angle = rodAngle;
    int rodFactor = (int) (((long) (getRodIndex() + 1 < 0 ? -(-(getRodIndex() + 1) << 16) : getRodIndex() + 1 << 16) << 16) / 327680L);
    int segLength = minSegment + (((scaleMax - minSegment ^ rodFactor) & 0x8000000) != 0 ? -(int) ((long) (-scaleMax - minSegment) * rodFactor >> 16)
        : (int) ((long) (scaleMax - minSegment) * rodFactor >> 16));
    for (int seg = 0; seg < 5; seg++) {
      int dy = ((FixedMath.sin(angle) ^ segLength) & 0x8000000) != 0 ? -(int) ((long) -FixedMath.sin(angle) * segLength >> 16)
          : (int) ((long) FixedMath.sin(angle) * segLength >> 16);
      int dz = ((FixedMath.sin(angle + 4194304) ^ segLength) & 0x8000000) != 0 ? -(int) ((long) -FixedMath.sin(angle + 4194304) * segLength >> 16)
          : (int) ((long) FixedMath.sin(angle + 4194304) * segLength >> 16);
      tmpScreenPos[1] -= dy;
      tmpScreenPos[2] -= dz;
      projectPoint(screenPos, tmpScreenPos);
      int nextX = screenPos[0];
      int nextY = screenPos[1] + swayOffset;
      tipX = nextX;
      tipY = nextY;
      angle += rodBend;
    }
    lureX = tipX;
    lureY = tipY;
  }

  public final void paintBackground(Graphics graphics) {
    if (!isOverlayOpen()) {
      // The sky drifts 0.2 per paint while unpaused and wraps after two image widths.
      skyOffset += FixedMath.parse("0.2");
      if (skyOffset > ((backgroundImages[0].getWidth() << 1) - 1 < 0 ? -(-((backgroundImages[0].getWidth() << 1) - 1) << 16)
          : (backgroundImages[0].getWidth() << 1) - 1 << 16)) {
        skyOffset = 0;
      }
    }
    int skyX;
    // Sky x is kept in half pixels, so it moves one pixel every 10 paints. Odd half-pixel
    // positions use the second sky image when it is loaded.
    boolean alternate = ((skyX = -skyOffset < 0 ? -(-(-skyOffset) >> 16) : -skyOffset >> 16) & 1) != 0 && backgroundImages[1] != null;
    int skyY = -scaleHeight(40);
    for (; skyX < GameEngine.screenWidth << 1; skyX += (backgroundImages[0].getWidth() << 1) - 1) {
      if (alternate) {
        graphics.drawImage(backgroundImages[1], skyX / 2, skyY, 20);
      }
      else {
        graphics.drawImage(backgroundImages[0], skyX / 2, skyY, 20);
      }
    }
    // The backdrop's top is the sky's bottom plus the per-location offset.
    int horizon = backgroundImages[0].getHeight() + skyY + scaleHeight(horizonOffsets[lastBgIndex]);
    backgroundImages[2].getHeight();
    // The water and backdrop pan by viewScale times their excess width: a 320-pixel image on a
    // 240-pixel screen moves 40 pixels at viewScale 0.5.
    int waterX = -((((viewScale
        ^ (backgroundImages[3].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[3].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[3].getWidth() - GameEngine.screenWidth << 16))
        & 0x8000000) != 0
        ? -(int) ((long) -viewScale
        * (backgroundImages[3].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[3].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[3].getWidth() - GameEngine.screenWidth << 16)
        >> 16)
        : (int) ((long) viewScale
        * (backgroundImages[3].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[3].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[3].getWidth() - GameEngine.screenWidth << 16)
        >> 16)) < 0
        ? -(-(((viewScale
        ^ (backgroundImages[3].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[3].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[3].getWidth() - GameEngine.screenWidth << 16))
        & 0x8000000) != 0
        ? -(int) ((long) -viewScale
        * (backgroundImages[3].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[3].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[3].getWidth() - GameEngine.screenWidth << 16)
        >> 16)
        : (int) ((long) viewScale
        * (backgroundImages[3].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[3].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[3].getWidth() - GameEngine.screenWidth << 16)
        >> 16)) >> 16)
        : (((viewScale
        ^ (backgroundImages[3].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[3].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[3].getWidth() - GameEngine.screenWidth << 16))
        & 0x8000000) != 0
        ? -(int) ((long) -viewScale
        * (backgroundImages[3].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[3].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[3].getWidth() - GameEngine.screenWidth << 16)
        >> 16)
        : (int) ((long) viewScale
        * (backgroundImages[3].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[3].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[3].getWidth() - GameEngine.screenWidth << 16)
        >> 16)) >> 16);
    int waterOffset = scaleHeight(10);
    graphics.drawImage(backgroundImages[3], waterX, backgroundImages[0].getHeight() + skyY + waterOffset, 20);
    int groundX = (((viewScale
        ^ (backgroundImages[2].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[2].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[2].getWidth() - GameEngine.screenWidth << 16))
        & 0x8000000) != 0
        ? -(int) ((long) -viewScale
        * (backgroundImages[2].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[2].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[2].getWidth() - GameEngine.screenWidth << 16)
        >> 16)
        : (int) ((long) viewScale
        * (backgroundImages[2].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[2].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[2].getWidth() - GameEngine.screenWidth << 16)
        >> 16)) < 0
        ? -(-(((viewScale
        ^ (backgroundImages[2].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[2].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[2].getWidth() - GameEngine.screenWidth << 16))
        & 0x8000000) != 0
        ? -(int) ((long) -viewScale
        * (backgroundImages[2].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[2].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[2].getWidth() - GameEngine.screenWidth << 16)
        >> 16)
        : (int) ((long) viewScale
        * (backgroundImages[2].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[2].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[2].getWidth() - GameEngine.screenWidth << 16)
        >> 16)) >> 16)
        : (((viewScale
        ^ (backgroundImages[2].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[2].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[2].getWidth() - GameEngine.screenWidth << 16))
        & 0x8000000) != 0
        ? -(int) ((long) -viewScale
        * (backgroundImages[2].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[2].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[2].getWidth() - GameEngine.screenWidth << 16)
        >> 16)
        : (int) ((long) viewScale
        * (backgroundImages[2].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[2].getWidth() - GameEngine.screenWidth) << 16) : backgroundImages[2].getWidth() - GameEngine.screenWidth << 16)
        >> 16)) >> 16;
    graphics.drawImage(backgroundImages[2], -groundX, horizon, 20);
  }

  private void paintGaugeFrame(Graphics graphics, Rect rect, AnimatedSprite sprite) {
    // Black 3-pixel bars flank the gauge with a lighter inner line, and sprite frames 0 and 1 cap
    // its top and bottom.
    if (AnimatedSprite.clipDirty) {
      graphics.setClip(0, 0, GameEngine.screenWidth * 2, GameEngine.screenHeight * 2);
      AnimatedSprite.clipDirty = false;
    }
    Highlighter.setColor(graphics, 0);
    graphics.fillRect(rect.x - 3, rect.y, 3, rect.height);
    graphics.fillRect(rect.x + rect.width, rect.y, 3, rect.height);
    Highlighter.setColor(graphics, 8618883);
    graphics.drawLine(rect.x - 2, rect.y, rect.x - 2, rect.y + rect.height);
    graphics.drawLine(rect.x + rect.width + 1, rect.y, rect.x + rect.width + 1, rect.y + rect.height);
    sprite.paint(graphics, 0, rect.x - 3, rect.y - sprite.frameHeight(0));
    sprite.paint(graphics, 1, rect.x - 3, rect.y + rect.height);
  }

  private void paintGauge(Graphics graphics, AnimatedSprite sprite, int from, int to, int value, boolean hot) {
    // The gauge slides from `from` to `to` as ScoreTable.gaugeSlide runs.
    barRect.x = (short) FixedMath.lerp(ScoreTable.gaugeSlide, from, to);
    barRect.width = (short) (sprite.frameWidth(0) - 6);
    paintGaugeFrame(graphics, barRect, sprite);
    if (AnimatedSprite.clipDirty) {
      graphics.setClip(0, 0, GameEngine.screenWidth * 2, GameEngine.screenHeight * 2);
      AnimatedSprite.clipDirty = false;
    }
    // The value is rounded to tenths and turned into a cell count. The +64 makes up for the
    // truncated division: 0.3 gives 196600 + 64, which is 3 cells rather than 2.
    int scaled = roundToSteps(value, 10) * 10 + 64;
    int raw = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
    int filled = raw < 0 ? 0 : raw > 10 ? 10 : raw;
    for (int cell = 0; cell < 10; cell++) {
      // Each lit cell's colour is picked by cell / 9, so the bottom is 0 and the top is 1.
      int ratio = (int) (((long) (cell < 0 ? -(-cell << 16) : cell << 16) << 16) / 589824L);
      int borderColor;
      int fillColor;
      if (cell < filled) {
        if (hot) {
          borderColor = Highlighter.blend(ratio, 1052688, 4210752);
        }
        else {
          borderColor = Highlighter.blend(ratio, 707, 49980);
        }
        if (hot) {
          if (ratio < 32768) {
            fillColor = Highlighter.blend(ratio * 2, 16776960, 16744448);
          }
          else {
            fillColor = Highlighter.blend(ratio * 2 - 65536, 16744448, 16711680);
          }
        }
        else if (ratio < 32768) {
          fillColor = Highlighter.blend(ratio * 2, 4337151, 3014653);
        }
        else {
          fillColor = Highlighter.blend(ratio * 2 - 65536, 3014504, 3014653);
        }
      }
      else {
        fillColor = 4144959;
        borderColor = 2039583;
      }
      Highlighter.setColor(graphics, borderColor);
      // Cells are drawn bottom-up, with cell 0 at the lowest row.
      graphics.drawRect(barRect.x, barRect.y + (10 - cell - 1) * panelRows, barRect.width - 1, panelRows);
      Highlighter.setColor(graphics, fillColor);
      graphics.fillRect(barRect.x + 1, barRect.y + (10 - cell - 1) * panelRows + 1, barRect.width - 2, panelRows - 1);
    }
  }

  public final void paintCastGauge(Graphics graphics) {
    int mg = margin;
    int gaugeX = mg + (gaugeIconImage.frameWidth(0) - gaugeEnergyImage.frameWidth(0)) / 2;
    // The charge gauge does not slide (from equals to) and shows rodHold.
    paintGauge(graphics, gaugeEnergyImage, gaugeX + 3, gaugeX + 3, rodHold, false);
  }

  public final void paintFightHud(Graphics graphics) {
    int mg = margin;
    // The icons sit just above the gauge bar with a scaled gap.
    int iconY = barRect.y - gaugeIconImage.frameHeight(0) - 6 - scaleHeight(10);
    gaugeIconImage.paint(graphics, 0, mg, iconY);
    int energyX = mg + (gaugeIconImage.frameWidth(0) - gaugeEnergyImage.frameWidth(0)) / 2;
    // The energy gauge slides in from off the left edge and the tension gauge from off the right
    // edge. Tension uses the hot colour ramp.
    paintGauge(graphics, gaugeEnergyImage, -scaleWidth(20), energyX + 3, gameState.energy, false);
    int rightIconX = screenWidth - margin - gaugeIconImage.frameWidth(1);
    gaugeIconImage.paint(graphics, 1, rightIconX, iconY);
    int tensionX = rightIconX + (gaugeIconImage.frameWidth(1) - gaugeTensionImage.frameWidth(0)) / 2;
    int tension = gameState.tension;
    paintGauge(graphics, gaugeTensionImage, screenWidth + scaleWidth(20), tensionX + 3, tension, true);
    int boatHeight = 0;
    if (backgroundImages[4] != null) {
      boatHeight = backgroundImages[4].getHeight();
    }
    if (gameState.energy > 0) {
      int raw;
      // The arrow frame is the whole part of arrowFrame, clamped to the sprite's frames. Direction
      // 0 centres a down arrow above the boat, and 1 and 2 place side arrows one width right or
      // left.
      int frame = (raw = gameState.arrowFrame < 0 ? -(-gameState.arrowFrame >> 16) : gameState.arrowFrame >> 16) < 0 ? 0
          : raw > downArrowImage.frameCount - 1 ? downArrowImage.frameCount - 1 : raw;
      if (gameState.arrowDirection == 0) {
        downArrowImage.paint(graphics, frame, (screenWidth >> 1) - (downArrowImage.frameWidth(0) >> 1), screenHeight - (boatHeight + downArrowImage.frameHeight(0)));
        return;
      }
      if (gameState.arrowDirection == 1) {
        rightArrowImage.paint(graphics, frame, (screenWidth >> 1) - (rightArrowImage.frameWidth(0) >> 1) + rightArrowImage.frameWidth(0),
            screenHeight - (boatHeight + (rightArrowImage.frameHeight(0) << 1)));
        return;
      }
      if (gameState.arrowDirection == 2) {
        leftArrowImage.paint(graphics, frame, (screenWidth >> 1) - (leftArrowImage.frameWidth(0) >> 1) - leftArrowImage.frameWidth(0),
            screenHeight - (boatHeight + (leftArrowImage.frameHeight(0) << 1)));
      }
    }
  }

  public final void paintHud(Graphics graphics) {
    if (hookSet) {
      paintCastGauge(graphics);
    }
    boolean overlayActive = false;
    // Any open overlay hides the state panels and prompts below, not only the lure and catch
    // lists.
    if (uiMode == 3 || uiMode == 4) {
      overlayActive = true;
    }
    if (isOverlayOpen()) {
      overlayActive = true;
    }
    switch (gameState.state) {
      case 1:
      case 2:
        if (!overlayActive) {
          mainPanel.paint(graphics);
        }
        break;
      case 0:
      case 9:
      case 11:
      case 12:
        if (!overlayActive) {
          mainPanel.paint(graphics);
          paintContinuePrompt(graphics, blinkOn);
        }
        break;
      case 8:
      case 13:
        if (!overlayActive) {
          mainPanel.paint(graphics);
          paintContinuePrompt(graphics, blinkOn);
        }
        break;
      case 10:
        if (!overlayActive) {
          mainPanel.paint(graphics);
          if (Game.mode == 0 && logShown) {
            statusPanels[0].paint(graphics);
            statusPanels[1].paint(graphics);
          }
          paintContinuePrompt(graphics, blinkOn);
        }
        break;
      case 6: {
        int top = scaleHeight(60);
        boolean showControls = !overlayActive;
        if (!overlayActive) {
          // Above 0.75 tension, a warning plus blinking help replaces the control hints. Otherwise
          // low stamina (under 4.0) blinks its own warning while the hints stay.
          if (gameState.tension > FixedMath.parse("0.75")) {
            paintCentered(graphics, gameFont, new StringBuffer().append("").append(StringTable.get(145)).append("").toString(), top);
            paintCentered(graphics, gameFont, new StringBuffer().append("").append(StringTable.get(145)).append("").toString(), top);
            if (blinkOn) {
              paintCentered(graphics, smallFont, new StringBuffer().append("").append(StringTable.get(153)).append("").toString(), top + scaleHeight(32));
              paintCentered(graphics, smallFont, new StringBuffer().append("").append(StringTable.get(154)).append("").toString(), top + scaleHeight(32) + smallFont.getHeight());
            }
            showControls = false;
          }
          else if (gameState.stamina < 262144 && blinkOn) {
            paintCentered(graphics, gameFont, new StringBuffer().append("").append(StringTable.get(193)).append("").toString(), top);
          }
          if (showControls) {
            paintCentered(graphics, smallFont, new StringBuffer().append("").append(StringTable.get(194)).append("").toString(), top + scaleHeight(32));
            paintCentered(graphics, smallFont, new StringBuffer().append("").append(StringTable.get(195)).append("").toString(), top + scaleHeight(32) + smallFont.getHeight());
          }
        }
        paintFightHud(graphics);
        break;
      }
      case 5:
        // While drifting, a message appears when a fish is biting.
        if (gameState.hasBite() && !overlayActive) {
          paintCentered(graphics, gameFont, new StringBuffer().append("").append(StringTable.get(146)).append("").toString(), scaleHeight(60));
        }
        break;
      default:
        break;
    }
    paintTicker(graphics);
    paintTimer(graphics);
    paintProgress(graphics);
    paintScore(graphics);
    // The pause icon shows during play. Mode 1 also shows the game icon, which opens the icon
    // menu.
    if (!isOverlayOpen()) {
      if (isPlaying()) {
        pauseMenuImage.paint(graphics, 0, screenWidth - pauseMenuImage.frameWidth(0) - margin, screenHeight - pauseMenuImage.frameHeight(0) - lineSpacing);
      }
      if (Game.mode == 1 && isPlaying()) {
        gameIcon.paint(graphics, 0, margin, screenHeight - gameIcon.frameHeight(0) - lineSpacing);
        return;
      }
    }
    else {
      if (uiMode == 2) {
        // Icons are drawn from the top frame down and fan upward from the rest position as
        // castPower rises. At 16384 each reaches its open slot.
        for (int icon = gameIcon.frameCount - 1; icon >= 0; icon--) {
          int mg = margin;
          int restY = screenHeight - gameIcon.frameHeight(0) - lineSpacing;
          int openY = screenHeight - (gameIcon.frameHeight(0) + lineSpacing) * (icon + 1);
          int iconY = FixedMath.lerp((int) (((long) castPower << 16) / 16384L), restY, openY);
          gameIcon.paint(graphics, icon, mg, iconY);
        }
        // The highlight appears only once the fan is fully open, at the same slot formula.
        if (menuSelection >= 0 && castPower >= 16384) {
          int mg = margin;
          int iconY = screenHeight - (gameIcon.frameHeight(0) + lineSpacing) * (menuSelection + 1);
          Highlighter.setColor(graphics, 268435455);
          graphics.drawRect(mg - 1, iconY - 1, gameIcon.frameWidth(menuSelection) + 2, gameIcon.frameHeight(menuSelection) + 2);
        }
        skillPanel.paint(graphics);
        return;
      }
      if (uiMode == 3) {
        paintPanelBox(graphics, menuPanel);
        menuPanel.paint(graphics);
        int bottom = scaleHeight(12);
        short iconWidth = lureIconImage.frameWidth(0);
        short iconHeight = lureIconImage.frameHeight(0);
        // The lure list grows upward from a scaled bottom margin, one icon plus 2 pixels per item,
        // over a shaded backing.
        int listHeight = (iconHeight + 2) * itemCount;
        Highlighter.fillShaded(graphics, 0, margin, screenHeight - (listHeight + bottom), iconWidth, listHeight);
        if (AnimatedSprite.clipDirty) {
          graphics.setClip(0, 0, GameEngine.screenWidth * 2, GameEngine.screenHeight * 2);
          AnimatedSprite.clipDirty = false;
        }
        for (int item = 0; item < itemCount; item++) {
          int mg = margin;
          int itemY = screenHeight - bottom - (iconHeight + 2) * (item + 1);
          if (item == selectedItem) {
            graphics.setColor(0);
            graphics.fillRect(mg, itemY, iconWidth, iconHeight);
          }
          lureIconImage.paint(graphics, itemIds[item], mg, itemY);
          if (item == selectedItem) {
            graphics.setColor(16777215);
            graphics.drawRect(mg - 1, itemY - 1, iconWidth + 2, iconHeight + 1);
          }
        }
        short softkeyY = Game.manager.softkeyPanel.bounds.y;
        ((ScreenManager) Game.manager).paintSoftkey(graphics, 1, new StringBuffer().append("").append(StringTable.get(93)).append("").toString(), softkeyY, ScreenManager.softkeyColor, 0, 2);
        return;
      }
      if (uiMode == 4) {
        paintPanelBox(graphics, infoPanel);
        infoPanel.paint(graphics);
        short softkeyY = Game.manager.softkeyPanel.bounds.y;
        ((ScreenManager) Game.manager).paintSoftkey(graphics, 1, new StringBuffer().append("").append(StringTable.get(93)).append("").toString(), softkeyY, ScreenManager.softkeyColor, 0, 2);
      }
    }
  }

  public final void paintPanelBox(Graphics graphics, Panel panel) {
    // Frames a panel's laid-out content with 8 scaled pixels of padding, clamped to the screen,
    // and draws it on a shaded fill.
    int panelX = panel.contentBounds.x + panel.bounds.x;
    int panelY = panel.contentBounds.y + panel.bounds.y;
    short contentWidth = panel.contentBounds.width;
    int contentHeight = panel.contentBounds.height;
    int left;
    if ((left = panelX - scaleWidth(8)) < 0) {
      left = 0;
    }
    int top;
    if ((top = panelY - scaleHeight(8)) < 0) {
      top = 0;
    }
    int width;
    if ((width = contentWidth + scaleHeight(16)) > screenWidth) {
      width = screenWidth;
    }
    int height;
    if ((height = contentHeight + scaleHeight(16)) > screenHeight) {
      height = screenHeight;
    }
    Highlighter.fillShaded(graphics, 0, left, top, width, height);
    if (AnimatedSprite.clipDirty) {
      graphics.setClip(0, 0, GameEngine.screenWidth * 2, GameEngine.screenHeight * 2);
      AnimatedSprite.clipDirty = false;
    }
    graphics.setColor(16777215);
    graphics.drawRect(left, top, width, height);
  }

  public final void paint(Graphics graphics) {
    // Draw order: background, fish, line, effects layer 0, boat, rod, effects layer 1, then the
    // menu or the HUD on top.
    paintBackground(graphics);
    paintFish(graphics);
    int bob = GameEngine.scaleY(10);
    // The bob is sin(waterSeed) times 10 scaled pixels, stored in swayOffset so the rod and line
    // move with the boat.
    int wave = (((FixedMath.sin(waterSeed) ^ (bob < 0 ? -(-bob << 16) : bob << 16)) & 0x8000000) != 0
        ? -(int) ((long) -FixedMath.sin(waterSeed) * (bob < 0 ? -(-bob << 16) : bob << 16) >> 16)
        : (int) ((long) FixedMath.sin(waterSeed) * (bob < 0 ? -(-bob << 16) : bob << 16) >> 16)) < 0
        ? -(-(((FixedMath.sin(waterSeed) ^ (bob < 0 ? -(-bob << 16) : bob << 16)) & 0x8000000) != 0
        ? -(int) ((long) -FixedMath.sin(waterSeed) * (bob < 0 ? -(-bob << 16) : bob << 16) >> 16)
        : (int) ((long) FixedMath.sin(waterSeed) * (bob < 0 ? -(-bob << 16) : bob << 16) >> 16)) >> 16)
        : (((FixedMath.sin(waterSeed) ^ (bob < 0 ? -(-bob << 16) : bob << 16)) & 0x8000000) != 0
        ? -(int) ((long) -FixedMath.sin(waterSeed) * (bob < 0 ? -(-bob << 16) : bob << 16) >> 16)
        : (int) ((long) FixedMath.sin(waterSeed) * (bob < 0 ? -(-bob << 16) : bob << 16) >> 16)) >> 16;
    swayOffset = wave;
    if (AnimatedSprite.clipDirty) {
      graphics.setClip(0, 0, GameEngine.screenWidth * 2, GameEngine.screenHeight * 2);
      AnimatedSprite.clipDirty = false;
    }
    if (!isOverlayOpen()) {
      // The tip is recomputed before the line is drawn, because the rod itself is painted later
      // over the boat.
      updateRodTip();
      paintLine(graphics);
    }
    fishTank.paint(graphics, 0);
    if (backgroundImages[4] != null) {
      // The boat pans with viewScale like the water, is anchored to the bottom edge and rides the
      // bob.
      int boatX = (((viewScale ^ (backgroundImages[4].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[4].getWidth() - GameEngine.screenWidth) << 16)
          : backgroundImages[4].getWidth() - GameEngine.screenWidth << 16)) & 0x8000000) != 0
          ? -(int) ((long) -viewScale * (backgroundImages[4].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[4].getWidth() - GameEngine.screenWidth) << 16)
          : backgroundImages[4].getWidth() - GameEngine.screenWidth << 16) >> 16)
          : (int) ((long) viewScale * (backgroundImages[4].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[4].getWidth() - GameEngine.screenWidth) << 16)
          : backgroundImages[4].getWidth() - GameEngine.screenWidth << 16) >> 16)) < 0
          ? -(-(((viewScale ^ (backgroundImages[4].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[4].getWidth() - GameEngine.screenWidth) << 16)
          : backgroundImages[4].getWidth() - GameEngine.screenWidth << 16)) & 0x8000000) != 0
          ? -(int) ((long) -viewScale * (backgroundImages[4].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[4].getWidth() - GameEngine.screenWidth) << 16)
          : backgroundImages[4].getWidth() - GameEngine.screenWidth << 16) >> 16)
          : (int) ((long) viewScale * (backgroundImages[4].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[4].getWidth() - GameEngine.screenWidth) << 16)
          : backgroundImages[4].getWidth() - GameEngine.screenWidth << 16) >> 16)) >> 16)
          : (((viewScale ^ (backgroundImages[4].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[4].getWidth() - GameEngine.screenWidth) << 16)
          : backgroundImages[4].getWidth() - GameEngine.screenWidth << 16)) & 0x8000000) != 0
          ? -(int) ((long) -viewScale * (backgroundImages[4].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[4].getWidth() - GameEngine.screenWidth) << 16)
          : backgroundImages[4].getWidth() - GameEngine.screenWidth << 16) >> 16)
          : (int) ((long) viewScale * (backgroundImages[4].getWidth() - GameEngine.screenWidth < 0 ? -(-(backgroundImages[4].getWidth() - GameEngine.screenWidth) << 16)
          : backgroundImages[4].getWidth() - GameEngine.screenWidth << 16) >> 16)) >> 16;
      graphics.drawImage(backgroundImages[4], -boatX, bob + (GameEngine.screenHeight - backgroundImages[4].getHeight()) + wave, 20);
    }
    else {
      // Without a boat image, two flat bands stand in for the deck at the same bob.
      if (AnimatedSprite.clipDirty) {
        graphics.setClip(0, 0, GameEngine.screenWidth * 2, GameEngine.screenHeight * 2);
        AnimatedSprite.clipDirty = false;
      }
      graphics.setColor(11842997);
      int deckHeight = GameEngine.scaleY(48);
      int deckY = bob + (GameEngine.screenHeight - deckHeight) + wave;
      graphics.fillRect(0, deckY, GameEngine.screenWidth, GameEngine.screenHeight - deckY);
      graphics.setColor(15132647);
      graphics.fillRect(0, deckY + 4, GameEngine.screenWidth, GameEngine.screenHeight - deckY);
    }
    if (!isOverlayOpen()) {
      // The rod is hidden on the intro, the briefing and the round-over screens.
      if (gameState.state != 0 && gameState.state != 11 && gameState.state != 10) {
        paintRod(graphics);
      }
      fishTank.paint(graphics, 1);
    }
    // While the menu is open, it replaces the HUD entirely.
    if (uiMode == 1) {
      if (AnimatedSprite.clipDirty) {
        graphics.setClip(0, 0, GameEngine.screenWidth * 2, GameEngine.screenHeight * 2);
        AnimatedSprite.clipDirty = false;
      }
      short softkeyHeight = Game.softkeyImage.frameHeight(0);
      int softkeyY = screenHeight - softkeyHeight;
      // The confirmation shows summaryPanel with two softkeys. Otherwise the current menu is drawn
      // over its background with one softkey.
      if (confirmShown) {
        paintPanelBox(graphics, summaryPanel);
        summaryPanel.paint(graphics);
        ((ScreenManager) Game.manager).paintSoftkey(graphics, 0, new StringBuffer().append("").append(StringTable.get(95)).append("").toString(), softkeyY, ScreenManager.softkeyColor, 0, 0);
        ((ScreenManager) Game.manager).paintSoftkey(graphics, 1, new StringBuffer().append("").append(StringTable.get(96)).append("").toString(), softkeyY, ScreenManager.softkeyColor, 0, 1);
      }
      else {
        Game.manager.paintMenuBackground(graphics, currentScreen);
        currentScreen.paint(graphics);
        ((ScreenManager) Game.manager).paintSoftkey(graphics, 0, new StringBuffer().append("").append(StringTable.get(94)).append("").toString(), softkeyY, ScreenManager.softkeyColor, 0, 0);
      }
      return;
    }
    paintHud(graphics);
  }

  // Rounds a 16.16 value to the nearest multiple of 1/steps.
  public final int roundToSteps(int value, int steps) {
    int scaled;
    // Scales by steps, adds or subtracts half, then truncates toward zero and divides back. With
    // 10 steps, 0.5 gives 327680 + 32768 truncated to 327680, divided by 10 is 32768, which is 0.5
    // again.
    if ((scaled = value * steps) < 32768) {
      scaled -= 32768;
    }
    else {
      scaled += 32768;
    }
    return (scaled < 0 ? -(-scaled & ~0xffff) : scaled & ~0xffff) / steps;
  }

  public final void buildPauseDescription() {
    // Describes the highlighted icon menu entry in skillPanel. Entries other than 0 to 3 get the
    // heading only.
    skillPanel.clear();
    skillPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(4)).append(":\n").toString());
    switch (menuSelection) {
      case 0:
        skillPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(6)).append("").toString());
        break;
      case 1:
        skillPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(7)).append("").toString());
        break;
      case 2:
        skillPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(8)).append("").toString());
        break;
      case 3:
        skillPanel.append(smallFont, new StringBuffer().append("").append(StringTable.get(9)).append("").toString());
        break;
      default:
        break;
    }
    skillPanel.layout();
  }

  public final void handleInput() {
    // The main/pause menu takes all input. With the confirmation up, 32768 saves when a slot is
    // set and leaves to the main menu, and 65536 cancels.
    if (uiMode == 1) {
      if (confirmShown) {
        if (Screen.wasKeyPressed(32768)) {
          if (Game.saveSlot != -1) {
            GameApp.saveData();
          }
          uiMode = 0;
          confirmShown = false;
          ((ScreenManager) GameApp.manager).showScreen(Game.mainMenuScreen, true);
          return;
        }
        if (Screen.wasKeyPressed(65536)) {
          uiMode = 0;
          confirmShown = false;
          return;
        }
      }
      else {
        // Otherwise the menu handles the keys, and clearing them afterwards stops them reaching
        // play this frame.
        currentScreen.handleInput();
        GameEngine.clearKeys();
      }
      return;
    }
    if (uiMode == 2) {
      // Key 32768 closes the icon menu at any time. The other keys work only once it is fully
      // open.
      if (Screen.wasKeyPressed(32768)) {
        uiMode = 0;
      }
      if (castPower >= 16384) {
        if (Screen.wasKeyPressed(1)) {
          // Key 1 moves up the stack and key 8 down. Both are clamped, and the description is
          // rebuilt.
          menuSelection = gameIcon.frameCount - 1 < menuSelection + 1 ? gameIcon.frameCount - 1 : menuSelection + 1;
          buildPauseDescription();
          return;
        }
        if (Screen.wasKeyPressed(8)) {
          menuSelection = 0 > menuSelection - 1 ? 0 : menuSelection - 1;
          buildPauseDescription();
          return;
        }
        if (Screen.wasKeyPressed(16)) {
          // Entry 0 resumes, 1 restarts the competition level, 2 opens the catch list and 3 opens
          // the lure list.
          switch (menuSelection) {
            case 0:
              uiMode = 0;
              break;
            case 1:
              Player.setCompetition(CompetitionRecords.current);
              GameApp.manager.restartLevel();
              uiMode = 0;
              return;
            case 2:
              uiMode = 4;
              buildCatchList();
              return;
            case 3:
              uiMode = 3;
              itemCount = 0;
              selectedItem = 0;
              // Collects the unlocked lures among ids 0 to 4 in order and preselects the equipped
              // one.
              for (int item = 0; item < 5; item++) {
                if (ItemCatalog.isUnlocked(item)) {
                  if (getEquipped(3) == item) {
                    selectedItem = itemCount;
                  }
                  itemIds[itemCount++] = item;
                }
              }
              buildLureInfo();
              return;
            default:
              break;
          }
        }
      }
      return;
    }
    if (uiMode == 4) {
      // Key 65536 goes back from the catch list to the icon menu.
      if (Screen.wasKeyPressed(65536)) {
        uiMode = 2;
      }
      return;
    }
    if (uiMode == 3) {
      if (Screen.wasKeyPressed(65536)) {
        uiMode = 2;
        return;
      }
      if (Screen.wasKeyPressed(1)) {
        // Keys 1 and 8 move through the list within 0..itemCount-1 and refresh the description.
        selectedItem = itemCount - 1 < selectedItem + 1 ? itemCount - 1 : selectedItem + 1;
        buildLureInfo();
        return;
      }
      if (Screen.wasKeyPressed(8)) {
        selectedItem = 0 > selectedItem - 1 ? 0 : selectedItem - 1;
        buildLureInfo();
        return;
      }
      if (Screen.wasKeyPressed(16)) {
        // A new lure is accepted only if it differs from the equipped one and the state is 1. The
        // list then closes.
        if (getEquipped(3) == itemIds[selectedItem]) {
          return;
        }
        if (gameState.state != 1) {
          return;
        }
        uiMode = 0;
        setLure(itemIds[selectedItem]);
        GameEngine.clearKeys();
      }
      return;
    }
    // During play, key 65536 opens the menu, and key 32768 opens the icon menu in mode 1 with its
    // animation restarted from 0.
    if (Screen.wasKeyPressed(65536) && isPlaying()) {
      openPauseMenu();
      return;
    }
    if (Screen.wasKeyPressed(32768) && Game.mode == 1 && isPlaying()) {
      uiMode = 2;
      menuSelection = 0;
      castPower = 0;
      buildPauseDescription();
      return;
    }
  }
}
