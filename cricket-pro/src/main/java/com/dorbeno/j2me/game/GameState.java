/*
 * Runs a cricket match on a BaseCanvas: the constructor loads every sprite file, point table and
 * camera, and builds the pause and restart menus; tickGame then moves the match forward each
 * frame, paint2 draws it, and keyPressed2, keyReleased2 and onItemChanged turn keys and menu picks
 * into changes to the shared CricketMatch in matchState. Both tickGame and paint2 branch first on
 * activeMenu, where 0 means no modal screen is open, and then on matchState.phase. handleAction
 * uses the same phase numbers to prepare what each phase shows. Most state is static and shared,
 * such as the chosen animations, the camera view built through MatrixMath, and the timers. One
 * table widget serves every list screen: a fill method writes cellTexts column by column, layout
 * sizes the table and clears the row flags, the fill method then marks the selectable rows, and
 * selectNextRow or handleNavigation moves keeperFielderIndex among those rows.
 */
package com.dorbeno.j2me.game;

import unnamed.SpriteLoader;
import unnamed.FrameSet;
import unnamed.GameEngine;
import app.render.MatrixMath;
import unnamed.ClippedView;
import unnamed.TextItem;
import unnamed.BaseCanvas;
import unnamed.Navigator;
import unnamed.BitmapFont;
import unnamed.Rect;
import unnamed.CricketMatch;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import com.dorbeno.j2me.lib.sys.Application;
import unnamed.SoundPlayer;
import unnamed.Widget2;
import unnamed.FixedMath;
import javax.microedition.lcdui.Graphics;
import unnamed.ColorBlend;
import unnamed.ChartView;
import unnamed.TextFlow;
import unnamed.ScrollScreen;
import unnamed.Listener;
import unnamed.MainScreen;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

/**
 * The constructor makes this object the owner of both Navigators, and onItemChanged works out what
 * was picked by comparing the ClippedView it receives with the menu items held in the fields
 * below. Key state comes from BaseCanvas's keyFlags and frameKeyFlags, and screen sizes come from
 * its screenWidth, screenHeight, scaleX and scaleY.
 */
public final class GameState extends BaseCanvas implements Listener {



  /**
   * Set in the constructor when the "batting-coverdrive" group does not have six frames. When it
   * is true, paintOverlays reads the offsets of frame n from row 2n of the batter.bin and
   * keeper.bin point lists instead of from row n.
   */
  private boolean mirrored = false;

  /**
   * Sixteen group names in batter.is.anim. Each index is an action number for setBatterAnim and
   * setRunnerAnim, and the same string is the key of that animation's offsets in batterBin.
   * handleAction starts each ball with action 11 for the batter and action 14 for the runner.
   * paint2 pairs 12 with 13 and 14 with 15 when it draws two runners.
   */
  private static final String[] batterAnimNames =
    {"batting-idle",
     "batting-hold",
     "batting-leave",
     "batting-straightdrive",
     "batting-pullshot",
     "batting-coverdrive",
     "batting-block",
     "batting-crouch",
     "batting-hookshot",
     "batting-squarecut",
     "batting-straightloft",
     "batting-shuffle",
     "batting-runup",
     "batting-rundown",
     "batting-runup-hold",
     "batting-rundown-hold"
  };

  /**
   * Groups of bowler.is.anim. setBatter picks one of them by its first argument and stores it in
   * batterFrames, which paintOverlays draws in a bottom corner during phases 5 to 11.
   */
  private static final String[] bowlerAnimNames =
    {"bowler-run",
     "bowler-action",
     "bowler-celebrate"
  };

  /**
   * The last part of each fielder group name and the last index of animationFrames. setFielderAnim
   * passes a direction from 0 to 3 in this order, and the standing sprite always uses index 2,
   * "down".
   */
  private static final String[] DIRECTION_NAMES =
    {"up",
     "left",
     "down",
     "right"
  };

  /**
   * The first part of each fielder group name and the first index of animationFrames.
   * setFielderAnim uses row 1 only while currentView is 2.
   */
  private static final String[] FIELDER_PREFIXES = {
    "fielder-medium-", "topdown-fielder-"
  };

  /**
   * The middle part of each fielder group name and the second index of animationFrames.
   * setFielderAnim passes 0 for the standing pose and 1 for the running pose, and missing poses
   * fall back to index 1.
   */
  private static final String[] BOWLER_ACTIONS =
    {"stand",
     "run",
     "throw"
  };

  /**
   * Group names in keeper.is.anim and keys into the keeper.bin table. setStumpsAnim uses index 0
   * and 1 for the dives that tickGame and handleAction choose from the ball's side, and index 2
   * for the hold pose each ball starts with.
   */
  private static final String[] keeperAnimNames =
    {"keeper-diveleft",
     "keeper-diveright",
     "keeper-hold"
  };

  /**
   * Umpire signals loaded into dismissalSprites. They run parallel to RESULT_TEXTS, so one
   * dismissalIndex picks both the text and the signal. Entries 1 and 2 name the same group.
   */
  private static final String[] UMPIRE_ANIMATIONS =
      {"umpire-idle",
       "umpire-out",
       "umpire-out",
       "umpire-wide",
       "umpire-four",
       "umpire-six"
  };

  /**
   * Indexed by dismissalIndex from 0 to 5. Case 8 of handleAction sets 1 for ball outcome 3, 2 for
   * outcome 2 and 3 for outcome 5. Phase 11 sets 4 for outcome 6, 5 for outcome 7 and 1 for
   * outcome 1. Any value other than -1 makes paint2 draw the text at the top right.
   */
  private static final String[] RESULT_TEXTS =
    {"LBW!",
     "OUT!",
     "OUT - LBW!",
     "WIDE!",
     "FOUR!",
     "SIX!"
  };

  /**
   * The animations in use right now. batterFrames comes from bowlerAnims through setBatter,
   * bowlerSprite from batterAnims through setBatterAnim, ballFrames and fielderSprite from
   * animationFrames through setFielderAnim, coinFont from the keeper groups through setStumpsAnim,
   * and batsmanSprite from batterAnims through setRunnerAnim.
   */
  private static FrameSet batterFrames,
          bowlerSprite,
          ballFrames,
          coinFont,
          fielderSprite,
          batsmanSprite;

  private static int[][] replayData,
          videoFrames;

  /**
   * The background of the loaded camera, read from "/cam_N.png" by loadCamera and set to null by
   * stop so it can be freed.
   */
  private static Image pitchImage;

  /**
   * Filled in the constructor in the order of batterAnimNames, so index 5 is the cover drive that
   * decides the mirrored flag.
   */
  private static FrameSet[] batterAnims;

  /**
   * Maps each batter group name to its scaled int[rows][2] offsets, read by loadTable.
   * setBatterAnim copies the entry for the chosen action into batOffsets.
   */
  private static Hashtable batterBin;

  private static FrameSet[] bowlerAnims;

  /**
   * Indexed as [side from FIELDER_PREFIXES][pose from BOWLER_ACTIONS][direction from
   * DIRECTION_NAMES]. After the constructor's fallback loop, every slot holds the running clip
   * when its own clip is missing.
   */
  private static FrameSet[][][]
          animationFrames;

  /**
   * The three keeper.is.anim groups in keeperAnimNames order. setStumpsAnim and paintOverlays
   * index them by bowlSpriteIndex.
   */
  private static FrameSet[] ballSprites;

  private static FrameSet[] dismissalSprites;

  /**
   * Offsets of the keeper animations, keyed by keeperAnimNames and read from /keeper.bin.
   * setStumpsAnim copies the chosen entry into bowlOffsets.
   */
  private static Hashtable spriteCache;

  /**
   * Single groups from the game, overlay, ball and crowd files. Every draw method that uses one of
   * them expects the constructor to have found it. Only headerBarSprite and infoBarSprite are
   * checked for null before drawing.
   */
  private static FrameSet stumpsSprite,
          bailSprite,
          cursorSprite,
          ballSprite,
          ballShadowSprite,
          impactSprite,
          bowlingTypeSprite,
          bowlingArrowSprite,
          headerBarSprite,
          infoBarSprite,
          presenterSprite,
          runoutLightsSprite,
          crowdSprite2,
          crowdSprite;

  /**
   * The /crowd.bin point table. Its two crowd entries go into crowdData2 and crowdData.
   */
  private static Hashtable crowdBin;

  private static int[][] crowdData2,
          crowdData;

  /**
   * Set to GameEngine.loadingFont in the constructor, so that font has to be loaded before a
   * GameState is built.
   */
  private static BitmapFont menuFont;

  /**
   * The text block that showMessage fills. drawOverlay paints it directly when the message fits in
   * five mainFont lines.
   */
  private static TextFlow hud;

  /**
   * Replaced by showMessage on every call, so each message starts at the top of its scroll.
   * drawOverlay paints it when the text is taller than five mainFont lines.
   */
  private static ScrollScreen dialogBox = new ScrollScreen();

  /**
   * Per instance, not static. start stops both of these loaders and stop starts them, together
   * with the static loaders.
   */
  private SpriteLoader coinTossAnimFile;

  private SpriteLoader crowdAnimFile;

  /**
   * The coin strip that paint2 plays in intro step 4. When it is null, the toss shows only text
   * and is placed using a default height of scaleY(64).
   */
  private FrameSet coinTossAnim;

  /**
   * The coin toss frame counter. paint2 adds one per paint while dragPosition is 1, until the
   * counter reaches lastFrame.
   */
  private int animationFrame = 0;

  /**
   * dragPosition is the toss stage: 0 while the player calls, 1 while the coin spins, 2 while the
   * result shows. choiceA is the side the coin lands on, drawn at random by tickGame when the spin
   * starts.
   */
  private int dragPosition, choiceA = 0;

  /**
   * True when the player's call, held in animTimer, equals choiceA. Phase 0 reads it to choose
   * between letting the player pick bat or bowl and applying the CPU's battingChoice.
   */
  private boolean coinTossDone;

  private int tossTimer = 0;

  private int tossResult;

  static {
    new Vector<>();
  }

  /**
   * The pause menu. Its items are added in the constructor in this order: title, CONTINUE,
   * RESTART, MATCH SUMMARY, CONTROLS, VIEW CHALLENGE, GAME MODE, MAIN MENU. paint2 draws it while
   * activeMenu is SCREEN_MATCH and gameOver is false.
   */
  public static Navigator inputMenu = new Navigator();

  private static ClippedView menuTitleItem = new ClippedView(false),
          continueItem = new ClippedView(true),
          restartItem = new ClippedView(true);

  static {
    new ClippedView(true);
  }

  private static ClippedView summaryItem = new ClippedView(true),
          gameModeItem = new ClippedView(true),
          mainMenuItem = new ClippedView(true),
          controlsItem = new ClippedView(true),
          challengeItem = new ClippedView(true);

  /**
   * The RESTART? confirmation. paint2 draws it in the pause menu's box, and keyReleased2 sends
   * keys to it instead of inputMenu, while gameOver is true.
   */
  private static Navigator restartMenu = new Navigator();

  private static ClippedView restartTitleItem = new ClippedView(false),
                            restartNoItem = new ClippedView(true),
                            restartYesItem = new ClippedView(true);

  /**
   * Tip texts. Intro step 1 shows a random one. Case 18 of handleAction shows messages[tipIndex]
   * to the batting player when tipIndex is not 0.
   */
  private static String[] messages = {
    "POSITION YOURSELF EARLY TO MAKE WELL-TIMED STROKES.",
    "WHEN BATTING, KEEP AN EYE ON THE FIELD AND LOOK FOR GAPS.",
    "PLACE YOUR SHOTS IN GAPS TO TAKE QUICK SINGLES.",
    "KEEP AN EYE ON THE BALL IN THE RADAR WHEN TAKING SINGLES.",
    "POSITION THE PITCH CURSOR FOR GOOD LINE AND LENGTH.",
    "PRESS THE FIRE OR 5 KEY IN TIME TO CATCH THE BALL IN THE OUTFIELD.",
    "PRESS THE FIRE OR 5 KEY TO START RUNNING BETWEEN WICKETS."};

  /**
   * Static, but the constructor sets it through this.headerHeight to scaleY(16). drawHeader and
   * drawScoreboard centre their text within this height, and showMessage keeps the hud below it.
   */
  private static int headerHeight = 0;

  private int infoBarHeight = 0;

  /**
   * The default colours are used for team 0's tables and the ground, crowd and accent colours for
   * team 1's. The fill methods copy one set into activeTopColour (header row), activeBottomColour
   * (selectable rows) and activeAccentColour (the selected row).
   */
  private int defaultTopColour = 34816;

  private int groundColor = 34816;

  private int defaultBottomColour = 5601109;

  private int crowdColor = 5601109;

  private int defaultAccentColour = 13387305;

  private int accentColor = 6389943;

  /**
   * The run comparison chart. layoutPlayfield fills it, and paint2 draws it at innings step 2 and
   * match step 4.
   */
  private ChartView playerStats = new ChartView();


  /**
   * Values built with FixedMath.parse are 16.16 fixed point. 1.0 is 65536, which is the value
   * timeScale starts with.
   */
  private static int shotInput = FixedMath.parse("2.0");

  /**
   * Created in the constructor before anything that reads it, including the setView call, which
   * looks at activeFielder. Almost every method reads or changes it.
   */
  public static CricketMatch matchState = null;

  /**
   * While the bowling player sets up a ball in phase 4, ballsBowled counts FIRE presses. At 0 LEFT
   * and RIGHT change the bowler's line, at 1 they change the delivery type, and at 2 tickGame
   * moves on to phase 5. Case 2 of handleAction sets it back to 0.
   */
  private static int ballsBowled = 0,
          shadowSize = 0,
          ballHeight;

  /**
   * The projected pitch cursor from updateBallPosition. Entries 0 and 1 hold the screen x and y in
   * 16.16, which paintOverlays turns into whole pixels to draw cursorSprite.
   */
  private static int[] keeperZ = new int[4];

  /**
   * Starts true and is cleared by startMatch. showDialog sets it, as does MAIN MENU in practice
   * mode 5. While it is true, isInProgress returns false, drawScoreboard shows only the caption,
   * and keyPressed2 ignores keys unless resultsDelay is below zero.
   */
  private static boolean autoPlay = true;

  private static String caption = null;

  private static int menuSelection = 0;

  /**
   * The activeMenu values, with 0 meaning no modal screen. SCREEN_MATCH is the pause menu, TEAMS
   * the fielders view, STATS the match summary table, SCORECARD the deliveries table and HELP the
   * instructions or challenge text. These are plain statics, and the paint2 ids further down are
   * copies of them.
   */
  public static int SCREEN_MATCH = 1;

  private static int SCREEN_TEAMS = 2,
          SCREEN_STATS = 3,
          SCREEN_SCORECARD = 4,
          SCREEN_HELP = 5;

  private static int activeMenu = 0;

  /**
   * Counts FIRE presses in phase 5 while the player bowls. At 0 the line cursor sways, at 1 the
   * length cursor sways, and after that both stay fixed. Case 2 of handleAction resets it.
   */
  public static int cameraMode;

  /**
   * The step in phase 17. The first FIRE press uses the 0 branch, which can open a screen for the
   * batting player. Any later press goes to phase 1.
   */
  private static int bowlingTurn;

  /**
   * Case 2 of handleAction sets it to -65536, and keyPressed2 stores matchState.matchClock in it
   * on each FIRE press while batting. The gap from that stored time picks the stroke set, so a
   * value far in the past always gives the plain set.
   */
  private static int ballSpeed;

  /**
   * In phase 5, batterRuns is the frame of batterFrames, worked out from accumulator. setBatter
   * also stores its second argument here.
   */
  private static int batterRuns = 0,
          batterBalls = 0;

  /**
   * batFrame is the frame of bowlerSprite, the batter animation, and actionPhase is that
   * animation's index. ballFrame and ballPhase are the frame and pose of the active fielder.
   * bowlFrame is the keeper frame, which only animates once setStumpsAnim has set it above 0.
   */
  private static int batFrame = 0,
          actionPhase = 0,
          ballFrame = 0,
          ballPhase = 0,
          bowlFrame = 0,
          bowlPhase = 0,
          extrasCount = 0;

  /**
   * byeCount is the runner animation index. bowlerReady is 1 while the bails fly, and its value is
   * also the frame drawn for crowdSprite. aimIndex is the impact frame, or -1 when there is none.
   * animTick times the bail frames. runTimer, overTimer, accumulator and inningsTimer are the
   * 16.16 clocks of the batter, runner, bowler strip and keeper animations.
   */
  private static int byeCount = 0,
          dismissalIndex = -1,
          bowlerReady = 0,
          aimIndex = -1,
          animTick = 0,
          accumulator = 0,
          runTimer = 0,
          overTimer = 0,
          inningsTimer = 0;


  /**
   * fielderOffsets holds the positions of the two flying bails, pitchTargets their velocities,
   * bowlerPos their spin rates, and batterPos the spin each has built up. resetBalls and case 8 of
   * handleAction set them, and updateBalls moves them.
   */
  private static int[][] fielderOffsets = new int[2][3];

  private static int[][] pitchTargets = new int[2][3];

  private static int[] batterPos = new int[2],
                       bowlerPos = new int[2],
                       ballVelocity = new int[3];

  /**
   * A copy of the current view's point MatrixMath.frames[v][3], made by setView. drawFielders and
   * drawBallMarker use it as the camera origin for their in-front tests. ballSpin holds the view's
   * axis frames[v][2].
   */
  public static int[] ballDirection = new int[3];

  private static int[] ballSpin = new int[3];

  /**
   * True for every view except 0. drawBallMarker then draws the ball whatever its y, not only when
   * it is beyond the camera point.
   */
  private static boolean ballInAir = false;

  /**
   * Work matrices that setView and isInView fill through setFromBasis and setFrustum and then
   * combine. Because isInView fills them too, they hold whichever view was tested or set last.
   */
  private static int[][] fieldPositions = new int[4][4];

  private static int[][] fieldTargets = new int[4][4];

  static {
    int[] unitZ = {0, 0, 65536};
  }

  /**
   * The field of view, 0.75 in 16.16, passed to every setFrustum call.
   */
  private static final int FOV = FixedMath.parse("0.75");

  private static int[] fielderX = new int[4];

  private static int[] fielderY = new int[4];

  private static int[] cameraBounds = new int[4];

  private static int[] keeperX = new int[4];

  /**
   * After case 2 of handleAction, and in phases 9 and 16, it holds the stumps' screen position in
   * whole pixels. drawFielders and paint2 also use it as scratch space for projections.
   */
  public static int[] ballScreenPos = new int[4];

  private static int[] shadowScreenPos = new int[4];


  private static SpriteLoader gameAnimFile,
          ballSpriteFile,
          overlayAnimFile;

  /**
   * Indexed 0 batter, 1 bowler, 2 fielder, 3 keeper, 4 umpire, in the order the constructor opens
   * them. loadPanels and stop walk all five.
   */
  private static SpriteLoader[] characterAnimFiles = new SpriteLoader[5];

  /**
   * The position in matchState.fielderOrder of the chosen delivery type. Every change clamps it to
   * 0 to fielderOrderCount - 1 before it indexes fielderOrder. onOverEnd sets it back to 0.
   */
  private static int bowlerCursor = 0;

  /**
   * Column headers of the batting side's table in fillBowlerRows. Their count, three, sets the
   * number of columns there.
   */
  private static String[] batterHeaders =
    {"Name",
     "L/R",
     "Runs"
  };

  private static String[] bowlerHeaders =
    {"Name",
     "Style"
  };

  private static String[] fieldHeaders =
    {"#",
     "Name",
     "L/R"
  };

  private static String[] standingsHeaders =
    {"Team",
     "M",
     "W",
     "L",
     "NR",
     "NRR"
  };

  private static String[] fixtureHeaders =
    {"Team",
     "vs",
     "Team"
  };

  private static String[] optionHeaders =
    {"Delivery Style",
     "Enabled"
  };

  /**
   * The stroke table for a batter whose batterHandedness is not 1. Compared with altStrokeCodes,
   * it swaps entries 1 with 2 and 6 with 7, so LEFT and RIGHT give each other's strokes.
   * keyPressed2 reads indexes 1 to 8.
   */
  private static int[] normalStrokeCodes = {
    0, 2, 1, 3, 4, 5, 7, 6, 8, 9
  };

  private static int[] altStrokeCodes = {
    0, 1, 2, 3, 4, 5, 6, 7, 8, 9
  };


  /**
   * True while the RESTART? confirmation replaces the pause menu. RESTART sets it, and YES or NO
   * clears it.
   */
  private static boolean gameOver = false;

  /**
   * The camera whose image is loaded, or -1. stop sets it to -1 so the next loadCamera call always
   * loads an image.
   */
  private static int cameraIndex = -1;

  private static boolean ballInFlight = false;

  private static TextFlow infoPanel;

  private int[] scratchVec = new int[3];


  /**
   * 200.0 and 50.0 in 16.16. Phase 5 adds the bowler's missing accuracy times aimScale to aimBaseX
   * to get the cursor's sway speed.
   */
  private static final int aimBaseX = FixedMath.parse("200.0"),
          aimScale = FixedMath.parse("50.0");

  /**
   * The factor that tickGame applies to Application.frameDelta to get frameDelta. 65536 is normal
   * speed, and 32768 would run the match clocks at half speed.
   */
  private static int timeScale = 65536;

  /**
   * The scaled frame time for this tick. tickGame sets it before anything else reads it, so the
   * clocks of the pending view, the bowler strip and the runner all follow timeScale.
   */
  public static int frameDelta = 0;

  private static int flags = 0;

  private static int labelOffsetX = 0;


  /**
   * Set by startMatch in mode 5 so that setView, setPending and clampView return at once and the
   * view cannot change. startMatch turns it off again for every other mode.
   */
  private static boolean locked = false;


  /**
   * A view switch waiting to happen, set by setPending. tickGame takes frameDelta off focusOffset
   * each tick and calls setView(focusIndex) once the offset drops below zero. setView then sets
   * both back to -1 and 0.
   */
  private static int focusIndex = -1,
          focusOffset = 0;

  private static int[] teamScores = new int[4];

  /**
   * Case 2 of handleAction clears it. The END OF OVER summary in phase 11 is drawn only while it
   * is true.
   */
  public static boolean ballInFlight2 = true;

  /**
   * The segment of pathHistory that the phase 11 replay has reached. drawTrail stops the trail
   * there when limitToRow is true.
   */
  private static int rowIndex = 0;

  /**
   * Indexed by battingSide and drawn in the middle of the screen during phase 2.
   */
  private static final String[] inningsLabels = {
    "BATTING",
    "BOWLING"
  };

  public static int[] aimPos = new int[4];

  private int[] tempVec3 = new int[3];

  private int[] tempVec4 = new int[4];


  /**
   * Scratch space. drawFielders puts each fielder's offset from the camera in deltaPos, and
   * paintOverlays puts the projected wicket zone and keeper spot in ballPosB and ballPosA.
   */
  private static int[] deltaPos = new int[3],
          ballPosA = new int[4],
          ballPosB = new int[4];

  /**
   * Two projected trail points that drawTrail swaps each step, so every point is projected only
   * once. paint2 also projects fielder positions into row 0.
   */
  private static int[][] cameraPaths = new int[2][4];

  /**
   * The camera depths of the two trail points, measured with MatrixMath.camera.distance. A segment
   * is drawn only when both are positive.
   */
  private static int[] inningsTotals = new int[2];

  private static int[] markerPos = new int[3];


  /**
   * While it is true, drawBallMarker draws nothing. suspendDrawing sets it, resumeDrawing clears
   * it, and phase 8 sets it once the ball crosses the line in front of the wicket zone.
   */
  private static boolean ballReached = false;

  /**
   * The screen pixel where paintOverlays last drew the pitch cursor. marginValue holds the y.
   */
  private static int overlayX;

  private static int marginValue;

  /**
   * How far, in 16.16, the two team names have slid in intro step 1. Case 0 of handleAction resets
   * it, and paint2 adds frameDelta on every paint.
   */
  private int labelSlideOffset = 0;


  static {
    int[][] pitchGrid = {
      {
        88,
        86
      },
      {
        88,
        97
      },
      {
        88,
        74
      },
      {
        28,
        72
      },
      {
        88,
        61
      }
    };
  }


  /**
   * -1 until the first tick, which sets it to the current time plus 1000 ms. Both key handlers
   * ignore keys until that time, so a key still held when the match starts does nothing. stop sets
   * it back to -1, which arms the same one-second delay for the next start.
   */
  private static long lastTickTime = -1;


  /**
   * One row per team index, giving the 16.16 scale for red, green and blue. tintPixels uses the
   * row for pixels with no green and no blue. There are ten rows, so the team index passed in must
   * be 0 to 9.
   */
  private static final int[][] batterPalette = {
    {
      FixedMath.parse("59.0"),
      FixedMath.parse("124.0"),
      FixedMath.parse("16.0")
    },
    {
      FixedMath.parse("228.0"),
      FixedMath.parse("15.0"),
      FixedMath.parse("16.0")
    },
    {
      FixedMath.parse("212.0"),
      FixedMath.parse("198.0"),
      FixedMath.parse("38.0")
    },
    {
      FixedMath.parse("143.0"),
      FixedMath.parse("210.0"),
      FixedMath.parse("254.0")
    },
    {
      FixedMath.parse("58.0"),
      FixedMath.parse("102.0"),
      FixedMath.parse("200.0")
    },
    {
      FixedMath.parse("207.0"),
      FixedMath.parse("228.0"),
      FixedMath.parse("112.0")
    },
    {
      FixedMath.parse("85.0"),
      FixedMath.parse("85.0"),
      FixedMath.parse("85.0")
    },
    {
      FixedMath.parse("130.0"),
      FixedMath.parse("0.0"),
      FixedMath.parse("70.0")
    },
    {
      FixedMath.parse("200.0"),
      FixedMath.parse("22.0"),
      FixedMath.parse("3.0")
    },
    {
      FixedMath.parse("45.0"),
      FixedMath.parse("50.0"),
      FixedMath.parse("100.0")
    }
  };

  /**
   * The row tintPixels uses for pixels with no red and no green, indexed by team like
   * batterPalette.
   */
  private static final int[][] blueRamp = {
    {
      FixedMath.parse("254.0"),
      FixedMath.parse("254.0"),
      FixedMath.parse("1.0")
    },
    {
      FixedMath.parse("58.0"),
      FixedMath.parse("102.0"),
      FixedMath.parse("169.0")
    },
    {
      FixedMath.parse("16.0"),
      FixedMath.parse("93.0"),
      FixedMath.parse("21.0")
    },
    {
      FixedMath.parse("143.0"),
      FixedMath.parse("210.0"),
      FixedMath.parse("254.0")
    },
    {
      FixedMath.parse("58.0"),
      FixedMath.parse("102.0"),
      FixedMath.parse("200.0")
    },
    {
      FixedMath.parse("207.0"),
      FixedMath.parse("228.0"),
      FixedMath.parse("112.0")
    },
    {
      FixedMath.parse("85.0"),
      FixedMath.parse("85.0"),
      FixedMath.parse("85.0")
    },
    {
      FixedMath.parse("130.0"),
      FixedMath.parse("0.0"),
      FixedMath.parse("70.0")
    },
    {
      FixedMath.parse("59.0"),
      FixedMath.parse("124.0"),
      FixedMath.parse("16.0")
    },
    {
      FixedMath.parse("71.0"),
      FixedMath.parse("212.0"),
      FixedMath.parse("131.0")
    }
  };

  /**
   * The row tintPixels uses for pixels with no red and no blue, indexed by team.
   */
  private static final int[][] fielderPalette = {
    {
      FixedMath.parse("119.0"),
      FixedMath.parse("123.0"),
      FixedMath.parse("1.0")
    },
    {
      FixedMath.parse("46.0"),
      FixedMath.parse("80.0"),
      FixedMath.parse("100.0")
    },
    {
      FixedMath.parse("16.0"),
      FixedMath.parse("93.0"),
      FixedMath.parse("21.0")
    },
    {
      FixedMath.parse("143.0"),
      FixedMath.parse("210.0"),
      FixedMath.parse("254.0")
    },
    {
      FixedMath.parse("58.0"),
      FixedMath.parse("102.0"),
      FixedMath.parse("200.0")
    },
    {
      FixedMath.parse("207.0"),
      FixedMath.parse("228.0"),
      FixedMath.parse("112.0")
    },
    {
      FixedMath.parse("85.0"),
      FixedMath.parse("85.0"),
      FixedMath.parse("85.0")
    },
    {
      FixedMath.parse("130.0"),
      FixedMath.parse("0.0"),
      FixedMath.parse("70.0")
    },
    {
      FixedMath.parse("150.0"),
      FixedMath.parse("200.0"),
      FixedMath.parse("100.0")
    },
    {
      FixedMath.parse("60.0"),
      FixedMath.parse("180.0"),
      FixedMath.parse("111.0")
    }
  };

  /**
   * The row tintPixels uses for pixels whose green and blue are both 255. These rows only scale,
   * with no added base and no clamp.
   */
  private static final int[][] umpirePalette = {
    {
      FixedMath.parse("254.0"),
      FixedMath.parse("156.0"),
      FixedMath.parse("105.0")
    },
    {
      FixedMath.parse("254.0"),
      FixedMath.parse("156.0"),
      FixedMath.parse("105.0")
    },
    {
      FixedMath.parse("254.0"),
      FixedMath.parse("156.0"),
      FixedMath.parse("105.0")
    },
    {
      FixedMath.parse("207.0"),
      FixedMath.parse("174.0"),
      FixedMath.parse("116.0")
    },
    {
      FixedMath.parse("207.0"),
      FixedMath.parse("174.0"),
      FixedMath.parse("116.0")
    },
    {
      FixedMath.parse("207.0"),
      FixedMath.parse("174.0"),
      FixedMath.parse("116.0")
    },
    {
      FixedMath.parse("254.0"),
      FixedMath.parse("156.0"),
      FixedMath.parse("105.0")
    },
    {
      FixedMath.parse("135.0"),
      FixedMath.parse("113.0"),
      FixedMath.parse("76.0")
    },
    {
      FixedMath.parse("135.0"),
      FixedMath.parse("113.0"),
      FixedMath.parse("76.0")
    },
    {
      FixedMath.parse("254.0"),
      FixedMath.parse("156.0"),
      FixedMath.parse("105.0")
    }
  };

  private String[] tableHeaders = null;

  private String[] tableCells = null;

  private boolean[] rowEnabled = null;

  private int tableColumnCount = 1;

  private int[] columnWidths = null;

  private int visibleRows = 10;

  private int cellPaddingX = scaleX(10);

  private int cellPaddingY = scaleX(6);

  private int tableHeaderColour = 34816;

  private int tableRowColour = 5601109;

  private int tableTextColour = 0;

  private int tableAltRowColour = 21760;

  private int tableHighlightColour = 1910790;

  private int tableSelectColour = 13387305;

  private int tableBorderColour = 4473924;

  private int selectedRow = -1;

  private Rect tableClip = new Rect(0, 0, 0, 0);


  /**
   * The order matters. matchState comes first, then the sprite files and tables, then the cameras,
   * whose frames setView needs, and last the text widgets and menus. Nothing catches a failed
   * resource load here, so whatever fails stops construction.
   */
  public GameState() {
    super(false);
    matchState = new CricketMatch();
    // The loader is stored in gameAnimFile and its first group is taken in the same statement. The
    // groups after it reuse the stored loader.
    stumpsSprite = (gameAnimFile = new SpriteLoader("/game.is.anim", false, false, false)).getGroup("stumps");
    cursorSprite = gameAnimFile.getGroup("cursor");
    bailSprite = gameAnimFile.getGroup("bail");
    impactSprite = gameAnimFile.getGroup("impact");
    gameAnimFile.getGroup("bubble");
    gameAnimFile.getGroup("replay");
    bowlingTypeSprite = gameAnimFile.getGroup("bowling-type-icon");
    bowlingArrowSprite = gameAnimFile.getGroup("bowling-position-arrow");
    presenterSprite = gameAnimFile.getGroup("ingame-vaughan");
    runoutLightsSprite = gameAnimFile.getGroup("runout-decision-lights");
    this.crowdAnimFile = new SpriteLoader("/crowd.is.anim", false, false, false);
    crowdSprite2 = this.crowdAnimFile.getGroup("background2-crowd-noise");
    crowdSprite = this.crowdAnimFile.getGroup("background1-crowd-noise");
    // Loads /crowd.bin, keeps the table in crowdBin and reads its first entry in one expression.
    crowdData2 = (int[][]) (crowdBin = loadTable("/crowd.bin")).get("background2-crowd-noise");
    crowdData = (int[][]) crowdBin.get("background1-crowd-noise");
    menuFont = GameEngine.loadingFont;


    headerBarSprite = (overlayAnimFile = new SpriteLoader("/gameoverlays.is.anim", false, false, false)).getGroup("ingame-header-bar");
    // The header and info bar heights are fixed at 16 scaled pixels, not measured from the
    // sprites.
    this.headerHeight = scaleY(16);
    infoBarSprite = overlayAnimFile.getGroup("ingame-info-bar");
    this.infoBarHeight = scaleY(16);
    ballSprite = (ballSpriteFile = new SpriteLoader("/balls.is.anim", false, false, false)).getGroup("ball");
    ballShadowSprite = ballSpriteFile.getGroup("shadow");
    this.coinTossAnimFile = new SpriteLoader("/cointoss.is.anim", false, false, false);
    this.coinTossAnim = this.coinTossAnimFile.getGroup("cointoss");

    batterAnims = new FrameSet[16];
    bowlerAnims = new FrameSet[3];
    animationFrames = new FrameSet[2][3][4];
    ballSprites = new FrameSet[3];
    dismissalSprites = new FrameSet[6];
    characterAnimFiles[0] = new SpriteLoader("/batter.is.anim", false, false, false);

    for (int index = 0; index < 16; index++) {
      batterAnims[index] = characterAnimFiles[0].getGroup(batterAnimNames[index]);
    }
    // Must run after the loop above has filled batterAnims. A missing cover drive group would
    // leave index 5 null here.
    this.mirrored = batterAnims[5].frameCount != 6;
    batterBin = loadTable("/batter.bin");
    characterAnimFiles[1] = new SpriteLoader("/bowler.is.anim", false, false, false);

    for (int index = 0; index < 3; index++) {
      bowlerAnims[index] = characterAnimFiles[1].getGroup(bowlerAnimNames[index]);
    }
    characterAnimFiles[2] = new SpriteLoader("/fielder.is.anim", false, false, false);

    for (int side = 0; side < 2; side++) {
      for (int phase = 0; phase < 3; phase++) {
        for (int dir = 0; dir < 4; dir++) {
          // SpriteLoader names are built by plain concatenation with no separator between action and
          // direction. For example, side 0, phase 1 and dir 1 give "fielder-medium-runleft". The
          // clips in fielder.is.anim must use exactly that form, or getClip will miss them.
          String spriteName = FIELDER_PREFIXES[side] + BOWLER_ACTIONS[phase] + DIRECTION_NAMES[dir];
          // A name the file does not contain leaves null in this slot, and the loop below then
          // fills it with the running clip for the same side and direction.
          animationFrames[side][phase][dir] = characterAnimFiles[2].getGroup(spriteName);
        }
      }
      // missing poses fall back to the running animation
      for (int phase = 0; phase < 3; phase++) {
        for (int dir = 0; dir < 4; dir++) {
          if (animationFrames[side][phase][dir] == null) {
            animationFrames[side][phase][dir] = animationFrames[side][1][dir];
          }
        }
      }
    }
    characterAnimFiles[3] = new SpriteLoader("/keeper.is.anim", false, false, false);

    for (int index = 0; index < 3; index++) {
      ballSprites[index] = characterAnimFiles[3].getGroup(keeperAnimNames[index]);
    }
    // Loaded just after the keeper groups. setStumpsAnim looks up the same keeperAnimNames in it.
    spriteCache = loadTable("/keeper.bin");
    characterAnimFiles[4] = new SpriteLoader("/umpire.is.anim", false, false, false);

    for (int index = 0; index < 6; index++) {
      dismissalSprites[index] = characterAnimFiles[4].getGroup(UMPIRE_ANIMATIONS[index]);
    }
    // The return value bounds the rescaling loop below. Only the first cameraCount entries of
    // MatrixMath.startTimes are touched.
    int cameraCount = MatrixMath.loadFrames("/cameras.bin", 0, FixedMath.parse("1.0"));

    int fixedOne = FixedMath.parse("1.0");

    // fixed-point scale of every loaded camera value
    for (int index = 0; index < cameraCount; index++) {
      // Multiplying by fixedOne and shifting right by 16 is exact, so each entry comes out equal
      // to what went in, whichever branch is taken. For example, 98304 (1.5) times 65536, shifted
      // by 16, is 98304 again.
      MatrixMath.startTimes[index] = ((MatrixMath.startTimes[index] ^ fixedOne) & 0x8000000) != 0 ? -(int) ((long) -MatrixMath.startTimes[index] * fixedOne >> 16) : (int) ((long) MatrixMath.startTimes[index] * fixedOne >> 16);

    }

    // Needs matchState and the loaded camera frames. currentView starts at 0, so this always
    // builds the matrices for view 2, and it loads the camera image only if GameApp.mode is 2.
    setView(2);
    (hud = new TextFlow()).flags = 1;
    // The hud spans the screen less 6 pixels, and its height is ten pauseFont lines, scaled.
    // showMessage later recomputes its y and height for each message.
    hud.lineSpacing = GameEngine.pauseFont.getLineHeight() - 2;
    hud.bounds.width = (short) (screenWidth - 6);
    hud.bounds.height = (short) scaleY(GameEngine.pauseFont.getLineHeight() * 10);
    menuTitleItem.child = new TextItem(GameEngine.loadingFont, "GAME MENU");
    continueItem.child = new TextItem(GameEngine.pauseFont, "CONTINUE");
    restartItem.child = new TextItem(GameEngine.pauseFont, "RESTART");
    gameModeItem.child = new TextItem(GameEngine.pauseFont, "GAME MODE");
    mainMenuItem.child = new TextItem(GameEngine.pauseFont, "MAIN MENU");
    summaryItem.child = new TextItem(GameEngine.pauseFont, "MATCH SUMMARY");
    controlsItem.child = new TextItem(GameEngine.pauseFont, "CONTROLS");
    challengeItem.child = new TextItem(GameEngine.pauseFont, "VIEW CHALLENGE");
    // active hides an item: of the items after RESTART only VIEW CHALLENGE starts hidden.
    challengeItem.active = true;
    inputMenu.bounds.width = (short) screenWidth;
    inputMenu.bounds.x = 0;
    // The menu is the larger of a third of the screen and six pauseFont lines plus one loadingFont
    // line. On a 320-pixel screen with 12- and 16-pixel fonts, that is max(106, 88) = 106.
    inputMenu.bounds.height = (short) (screenHeight / 3 > GameEngine.pauseFont.getLineHeight() * 6 + GameEngine.loadingFont.getLineHeight() ? screenHeight / 3 : GameEngine.pauseFont.getLineHeight() * 6 + GameEngine.loadingFont.getLineHeight());
    // The subtraction binds before the shift, so the box is centred: (320 - 106) >> 1 = 107.
    inputMenu.bounds.y = (short) (screenHeight - inputMenu.bounds.height >> 1);
    // The order of these calls fixes where each item sits in the menu. onItemChanged sets
    // inputMenu.index to 1 after opening the summary or controls screen.
    inputMenu.addItem(menuTitleItem);
    inputMenu.addItem(continueItem);
    inputMenu.addItem(restartItem);
    inputMenu.addItem(summaryItem);
    inputMenu.addItem(controlsItem);
    inputMenu.addItem(challengeItem);
    inputMenu.addItem(gameModeItem);
    inputMenu.addItem(mainMenuItem);
    // showScreen(SCREEN_MATCH) recomputes the active flags of the summary, challenge and game mode
    // items every time the menu opens. The flags of CONTROLS and MAIN MENU are set only here.
    summaryItem.active = false;
    gameModeItem.active = false;
    mainMenuItem.active = false;
    controlsItem.active = false;
    inputMenu.owner = this;
    inputMenu.onShow();
    restartTitleItem.child = new TextItem(GameEngine.loadingFont, "RESTART?");
    restartNoItem.child = new TextItem(GameEngine.pauseFont, "NO");
    restartYesItem.child = new TextItem(GameEngine.pauseFont, "YES");
    restartMenu.addItem(restartTitleItem);
    restartMenu.addItem(restartNoItem);
    restartMenu.addItem(restartYesItem);
    restartMenu.bounds.width = (short) screenWidth;
    restartMenu.bounds.x = 0;
    // The same rule as the pause menu, but with room for two pauseFont lines under the title.
    restartMenu.bounds.height = (short) (screenHeight / 3 > (GameEngine.pauseFont.getLineHeight() << 1) + GameEngine.loadingFont.getLineHeight() ? screenHeight / 3 : (GameEngine.pauseFont.getLineHeight() << 1) + GameEngine.loadingFont.getLineHeight());
    restartMenu.bounds.y = (short) (screenHeight - restartMenu.bounds.height >> 1);
    restartMenu.onHide();
    restartMenu.owner = this;
    restartMenu.onShow();
    // Set only after every load and menu above has been set up.
    initialized = true;
  }



    /**
     * The offset rows of the current batter animation, copied by setBatterAnim. paintOverlays
     * reads row batFrame, or row 2·batFrame when mirrored is set.
     */
    private static int[][] batOffsets;

    /**
     * The offset rows of the current keeper animation, copied by setStumpsAnim and read the same
     * way as batOffsets.
     */
    private static int[][] bowlOffsets;

    private static FrameSet[] batterSprites;



    private static ClippedView cachedRectA;


    /**
     * bowlSpriteIndex is the keeper animation index. ballSpriteIndex is the runner frame:
     * setRunnerAnim sets it to 0, updateBatterMotion advances it, and paint2 also uses it as the
     * frame of the keeper clip in view 2.
     */
    private static int bowlSpriteIndex;

    private static int ballSpriteIndex;



    // Panel images that are reloaded together.

    private static TextFlow captionRenderer;


    // Table header and cell texts.
    private String[] headerRow = null;

    /**
     * Stored column by column: cell (col, row) is at col * rowCount + row. With 11 rows, column 2
     * row 3 is at index 25. getColumnCount and layout depend on the length being exactly columns
     * times rowCount.
     */
    private String[] cellTexts = null;

    // Flags used by input when selecting rows.
    private boolean[] fielderLocked = null;

    // Row count of the table.
    private int rowCount = 1;


    // Colours of the table on screen.
    private int activeTopColour = 34816;

    private int activeAccentColour = 13387305;

    private int activeBottomColour = 5601109;


    /**
     * True while the pause menu is open. drawOverlay then stops scrolling the dialog, and paint2
     * leaves out the VIEW FIELDING label.
     */
    private static boolean isMatchScreen() {
        if (activeMenu == SCREEN_MATCH) return true;
        return false;
    }


    public final void onDismiss(Widget2 viewport) {
    }


    /**
     * The checks are separate ifs, not an else chain. Each item is a distinct ClippedView, so at
     * most one branch runs, except that the repaint at the end always runs.
     */
    public final void onItemChanged(Widget2 handler, ClippedView item) {
        if (item == continueItem) {
            // CONTINUE closes the menu through showScreen(0), so the cleanup for the screen being
            // left still runs.
            this.showScreen(0);
        }

        // YES restarts in the current game mode, closes the menu and lets inputMenu be drawn
        // again.
        if (item == restartYesItem) {
            Application.showMessage("");
            startMatch(matchState.gameMode);
            this.showScreen(0);
            gameOver = false;
        } else if (item == restartNoItem) {
            gameOver = false;
        } else if (item == restartItem) {
            // RESTART only sets gameOver. paint2 and keyReleased2 then use restartMenu in place of
            // inputMenu until YES or NO clears it.
            gameOver = true;
        }

        if (item == mainMenuItem) {
            // In practice mode, leaving sets autoPlay, so isInProgress reports that no match is
            // running.
            if (matchState.gameMode == 5)
                autoPlay = true;
            GameApp.startMenu();
        }
        // GAME MODE goes back to the main menu, sets GameEngine.state to 1 and passes MainScreen
        // its start item as if that item had been chosen there.
        if (item == gameModeItem) {
            GameApp.startMenu();
            GameEngine.state = 1;
            MainScreen.instance.onItemChanged(MainScreen.mainMenu, MainScreen.startItem);
        }
        if (item == summaryItem) {
            this.showScreen(SCREEN_STATS);
            // Done after showScreen has switched screens. The index is set for when the pause menu
            // comes back.
            inputMenu.index = 1;
        }

        if (item == controlsItem) {
            this.showScreen(SCREEN_HELP);
            inputMenu.index = 1;
        }

        if (item == challengeItem) {
            // Sets activeMenu directly instead of calling showScreen, so the controls text is not
            // built and the challenge brief is shown instead.
            activeMenu = SCREEN_HELP;
            showMessage(CricketMatch.challengeBriefs[matchState.currentChallenge]);
        }

        BaseCanvas.serviceRepaints2();
    }


    /**
     * The cleanup for the screen being left runs first and tests the old activeMenu. activeMenu is
     * assigned last, so that test sees the screen being closed. Asking for the screen already open
     * does nothing.
     */
    public final void showScreen(int screen) {
        if (screen == activeMenu)
            return;

        if (activeMenu == SCREEN_TEAMS) {
            // Leaving the fielders view returns the camera to view 0 unless locked is set.
            GameState.setView(0);
        } else if (activeMenu == SCREEN_SCORECARD) {
            int count = 0;
            for (int i = 0; i < rowCount; i++) {
                String v;
                // Rows whose column 1 reads ON are copied into fielderOrder in row order. If rows
                // 0, 3 and 7 are ON, fielderOrder starts {0, 3, 7} and the count is 3.
                if ((v = getCell(1, i)) == "ON") {
                    matchState.fielderOrder[count] = i;
                    count++;
                }
            }

            // If nothing is enabled, fall back to the first delivery.
            if (count == 0) {

                matchState.fielderOrder[count] = 0;
                count = 1;
            }

            // Save selected delivery count.
            matchState.fielderOrderCount = count;
        }

        if (screen == SCREEN_MATCH) {
            // The stats entry shows only in the middle phases 2 to 12 of a normal match.
            if (matchState.phase > 1 && matchState.phase < 13 && matchState.gameMode != 5)
                summaryItem.active = false;
            else
                summaryItem.active = true;

            // Because active hides an item, VIEW CHALLENGE shows only in game mode 1 and GAME MODE
            // shows in every mode except 5.
            if (matchState.gameMode == 1) challengeItem.active = false;
            else challengeItem.active = true;

            if (matchState.gameMode == 5) gameModeItem.active = true;
            else gameModeItem.active = false;

            inputMenu.onShow();

            // Stops sound channels 0 and 1 whenever the pause menu opens.
            SoundPlayer.stop(0);
            SoundPlayer.stop(1);
        } else if (screen == SCREEN_TEAMS) {
            GameState.setView(2);
        } else if (screen == SCREEN_STATS) {
            // Match summary table.
            headerRow = new String[]{
                    "Stats",
                    CricketMatch.oppositionCodes[matchState.teamAIndex],
                    CricketMatch.oppositionCodes[matchState.teamBIndex]};
            // Seven stat rows and three columns give 21 cells. Labels fill 0 to 6, the first team
            // 7 to 13 and the second 14 to 20.
            rowCount = 7;

            cellTexts = new String[headerRow.length * rowCount];

            activeTopColour = defaultTopColour;
            activeBottomColour = defaultBottomColour;
            activeAccentColour = defaultAccentColour;

            // Rows.
            cellTexts[0] = "Runs";
            cellTexts[1] = "Fours";
            cellTexts[2] = "Sixes";
            cellTexts[3] = "Run Rate";
            cellTexts[4] = "Wickets";
            cellTexts[5] = "Overs";
            cellTexts[6] = "Extras";

            // Column one.
            cellTexts[7] = "" + matchState.runsByTeam[0];
            cellTexts[8] = "" + matchState.fours[0];
            cellTexts[9] = "" + matchState.sixes[0];
            int rr;
            // Runs per over in 16.16 fixed point.
            if (matchState.ballsFaced[0] > 0) {
                // The balls are turned into overs in 16.16 (balls / 6.0) and the runs are divided
                // by that. For 30 runs off 12 balls, the divisor is 131072 (2.0) and the result is
                // 983040 (15.0). With no balls faced, the rate is 0.
                rr = (int) (((long) (matchState.runsByTeam[0] << 16) << 16) / (int) (((long) (matchState.ballsFaced[0] << 16) << 16) / 393216L));
            } else
                rr = 0;
            cellTexts[10] = "" + FixedMath.formatFixedPrecision(rr, 1);
            cellTexts[11] = "" + matchState.wickets[0];
            // The overs are shown as whole overs dot balls, so 45 balls reads "7.3".
            cellTexts[12] = "" + (matchState.ballsFaced[0] / 6) + "." + (matchState.ballsFaced[0] % 6);

            // Extras are the team total minus every batter's runs. A total of 150 with batters
            // summing to 142 shows 8.
            int extras = matchState.runsByTeam[0];
            for (int i = 0; i < 11; i++)
                extras -= matchState.runsByBatter[0][i];

            cellTexts[13] = "" + extras;

            // Column two.
            cellTexts[14] = "" + matchState.runsByTeam[1];
            cellTexts[15] = "" + matchState.fours[1];
            cellTexts[16] = "" + matchState.sixes[1];
            int trr;
            if (matchState.ballsFaced[1] > 0) {
                // The same runs-per-over division as for the first team.
                trr = (int) (((long) (matchState.runsByTeam[1] << 16) << 16) / (int) (((long) (matchState.ballsFaced[1] << 16) << 16) / 393216L));
            } else
                trr = 0;
            cellTexts[17] = "" + FixedMath.formatFixedPrecision(trr, 1);
            cellTexts[18] = "" + matchState.wickets[1];
            cellTexts[19] = "" + (matchState.ballsFaced[1] / 6) + "." + (matchState.ballsFaced[1] % 6);
            int extras2 = matchState.runsByTeam[1];
            for (int i = 0; i < 11; i++) {
                extras2 -= matchState.runsByBatter[1][i];
            }
            cellTexts[20] = "" + extras2;

            // Update dimensions.
            layout();
            // Unlock cells.
            for (int i = 0; i < 6; i++)
                fielderLocked[i] = false;
        } else if (screen == SCREEN_SCORECARD) {
            // Delivery selection table.
            this.fillOptionRows();
        } else if (screen == SCREEN_HELP) {
            // Long instructions message.
            if (matchState.battingSide == 0) {
                // The batting player's controls. The other branch lists the bowling controls.
                showMessage(
                        "\n\nBatting before ball is released\n" +
                                "Move batsman left: LEFT\n" +
                                "Move batsman right: RIGHT\n" +
                                "Move batsman up: UP\n" +
                                "Move batsman down: DOWN\n\n" +
                                "Batting after ball is bowled\n" +
                                "Forward defence: UP\n" +
                                "Crouch: FIRE UP\n" +
                                "Pull shot: RIGHT\n" +
                                "Hook Shot: FIRE RIGHT\n" +
                                "Straight Drive: DOWN\n" +
                                "Loft: FIRE DOWN\n" +
                                "Cover drive: LEFT\n" +
                                "Square cut: FIRE LEFT\n" +
                                "Start a single: FIRE or 5 KEY\n" +
                                "Cancel a single: FIRE or 5 KEY\n\n");
            } else {
                showMessage(
                        "Bowling before running\n" +
                                "Select left or right side for run-up\n" +
                                "LEFT/RIGHT\n\n" +
                                "Set side FIRE or 5 KEY\n\n" +
                                "Scroll through the balls available\n" +
                                "LEFT/RIGHT\n\n" +
                                "Move bounce cursor\n" +
                                "UP/DOWN/LEFT/RIGHT\n\n" +
                                "Set bounce position / start run\n" +
                                "FIRE or 5 KEY\n\n");
            }
        }

        // Assigned only after both the leave and enter steps, so every check above saw the
        // previous screen.
        activeMenu = screen;
    }


    // Reloads the panel images while the application is in state 2.
    public static void loadPanels() {
        // Does nothing outside GameApp.mode 2. In mode 2 each character loader has startAll and
        // then stopAll called, in the order the existing comment gives.
        if (GameApp.mode == 2) {
            Application.showMessage("");

            // The release order matches the load order below; all five characterAnimFiles are reloaded
            // together, and nothing happens outside state 2.
            characterAnimFiles[0].startAll();
            characterAnimFiles[2].startAll();
            characterAnimFiles[1].startAll();
            characterAnimFiles[3].startAll();
            characterAnimFiles[4].startAll();
            characterAnimFiles[0].stopAll();
            characterAnimFiles[2].stopAll();
            characterAnimFiles[1].stopAll();
            characterAnimFiles[3].stopAll();
            characterAnimFiles[4].stopAll();
        }
    }


    // Selects the batter animation.
    public static void setBatter(int balls, int runs) {
        // Picks bowlerAnims[balls] into batterFrames, the strip that phase 5 animates and
        // paintOverlays draws in the corner. runs is only stored here.
        batterBalls = balls;
        batterRuns = runs;
        batterFrames = bowlerAnims[batterBalls];
    }


    /**
     * Picks the batter animation and its offsets under the same name. Hashtable.get returns null
     * for a name that batter.bin lacks.
     */
    public static void setBatterAnim(int action, int ball) {
        actionPhase = action;
        batFrame = ball;
        bowlerSprite = batterAnims[actionPhase];
        batOffsets = (int[][]) batterBin.get(batterAnimNames[actionPhase]);
    }


    // Selects the keeper animation and its frame offsets.
    public static void setStumpsAnim(int swing, int ball) {
        // swing picks the keeper animation: 0 and 1 are the dives, 2 the hold. A frame above 0
        // lets updateFielderMotion animate it.
        bowlSpriteIndex = swing;
        bowlFrame = ball;
        coinFont = ballSprites[bowlSpriteIndex];
        bowlOffsets = (int[][]) spriteCache.get(keeperAnimNames[bowlSpriteIndex]);
    }


    /**
     * Setting ballSpriteIndex to 0 starts the runner animation from its first frame. variant is
     * not used.
     */
    public static void setRunnerAnim(int index, int variant) {
        byeCount = index;
        // Restart the animation.
        ballSpriteIndex = 0;

        batsmanSprite = batterAnims[byeCount];
    }


    /**
     * index is the pose (0 standing, 1 running) and variant the direction from 0 to 3. The side
     * row depends on currentView, so setView calls this again whenever the view changes.
     */
    public static void setFielderAnim(int index, int variant) {
        // Reset the animation when the shot changes.
        if (ballPhase != index)
            ballFrame = 0;
        ballPhase = index;
        int w = 0;
        if (currentView == 2) w = 1;
        ballFrames = animationFrames[w][ballPhase][variant];
        // The standing sprite for every other fielder always faces down (direction 2) and is on
        // the same side row.
        fielderSprite = animationFrames[w][0][2];
    }


    // Loads the camera image and the panel images.
    public final void start() {
        // The camera loads first, using camera 3 in practice mode 5. An exception anywhere in the
        // block is printed and the remaining steps are skipped.
        Application.showMessage("");

        try {
            loadCamera(matchState.gameMode == 5 ? 3 : currentView);

            gameAnimFile.stopAll();

            overlayAnimFile.stopAll();

            ballSpriteFile.stopAll();

            coinTossAnimFile.stopAll();

            crowdAnimFile.stopAll();

            GameState.loadPanels();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Release graphics/resource state.
    public final void stop() {
        // pitchImage and cameraIndex are cleared first, so the next start reloads the camera
        // image.
        Application.showMessage("");
        try {
            pitchImage = null;
            cameraIndex = -1;

            gameAnimFile.startAll();

            overlayAnimFile.startAll();

            ballSpriteFile.startAll();

            coinTossAnimFile.startAll();

            crowdAnimFile.startAll();

            for (int i = 0; i < characterAnimFiles.length; i++) {
                if (characterAnimFiles[i] != null) {
                    characterAnimFiles[i].startAll();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Outside the try, so it happens even when a loader throws. Keys are then held off for one
        // second after the next first tick.
        lastTickTime = -1L;
    }


    // Loads the background image of a camera, falling back to camera 0 for camera 3.
    private static void loadCamera(int cam) {
        // The cached camera is kept; stop sets cameraIndex to -1 so the next call always
        // reloads.
        if (cameraIndex == cam) return;
        // Outside GameApp.mode 2 nothing changes, not even cameraIndex, so a later call tries
        // again. Inside mode 2, cam is recorded even when no image was found.
        if (GameApp.mode == 2) {
            Application.showMessage("");

            pitchImage = null;
            if ((pitchImage = SpriteLoader.loadImage("/cam_" + cam + ".png")) == null) {
                if (cam == 3)
                    pitchImage = SpriteLoader.loadImage("/cam_" + 0 + ".png");
            }
            cameraIndex = cam;
        }
    }


    // Starts a match in the given mode and resets the animation state.
    public static void startMatch(int mode) {
        // The progress messages go through Application.showMessage, and the empty string at the
        // end clears them.
        Application.showMessage("10%");

        MainScreen.instance.pause();

        autoPlay = false;
        // Set directly instead of through showScreen, so no screen cleanup runs when a restart
        // comes from the pause menu.
        activeMenu = 0;

        if (mode == 5) {
            Application.showMessage("30%");
            // setView comes before locked is set because setView returns early while locked.
            // loadCamera(3) is called directly afterwards, so the practice background replaces
            // view 0's image.
            GameState.setView(0);
            locked = true;
            loadCamera(3);
        } else {
            Application.showMessage("40%");
            // The lock is cleared first so that setView(2) is not ignored.
            locked = false;

            GameState.setView(2);
        }

        Application.showMessage("50%");

        // Runs after the view is set, so a setView the match makes while starting sees the right
        // locked state.
        matchState.startMode(mode);

        Application.showMessage("100%");

        bowlerReady = 0;
        batterRuns = 0;
        batFrame = 0;

        Application.showMessage("");
    }


    public static void reset() {
        SoundPlayer.stop(0);

            }


    // True while no dialog is shown.
    public static boolean isInProgress() {
        if (!autoPlay) return true;
        else return false;
    }


    public static void noticeIfNotReady() {
        if (matchState.inningsEnded) {
        } else {
            ballInFlight = true;
        }
    }


    /**
     * While autoPlay is set, keys are ignored until resultsDelay drops below zero. A new
     * captionRenderer is built on each call, centred vertically and four menuFont lines tall.
     */
    public static void showDialog(String msg) {
        autoPlay = true;

        caption = msg;

        matchState.resultsDelay = 3000;
        matchState.matchOver = false;

        (captionRenderer = new TextFlow()).flags = 1;
        captionRenderer.lineSpacing = menuFont.getLineHeight();

        captionRenderer.bounds.width =(short)(BaseCanvas.screenWidth - 8);
        captionRenderer.bounds.y =(short)(BaseCanvas.screenHeight >> 1);
        captionRenderer.bounds.height =(short)(captionRenderer.lineSpacing << 2);

        captionRenderer.clear();
        // Set the font and the text.
        captionRenderer.appendText(menuFont, caption);
        captionRenderer.onShow();
    }


    // Places the two objects either side of the crease and stops them.
    private static void resetBalls() {
        // 8192 is 0.125 in 16.16. The bails start 0.125 either side of the batting crease at
        // height 1.0 and do not move. bowlerReady 0 hides them until case 8 of handleAction throws
        // them.
        bowlerReady = 0;
        fielderOffsets[0][0] = CricketMatch.battingCrease[0] - 8192;
        fielderOffsets[0][1] = CricketMatch.battingCrease[1];
        fielderOffsets[0][2] = 65536;
        fielderOffsets[1][0] = CricketMatch.battingCrease[0] + 8192;
        fielderOffsets[1][1] = CricketMatch.battingCrease[1];
        fielderOffsets[1][2] = 65536;
        for (int w = 0; w < 3; w++) {
            pitchTargets[0][w] = 0;
            pitchTargets[1][w] = 0;
        }
    }


    // Moves the two objects in 16.16 fixed point while either still moves fast enough vertically.
    private static void updateBalls() {
        // Runs only while the bails are thrown and at least one still moves vertically faster than
        // 0.125. Once both slow below that, they stay where they landed.
        if (bowlerReady > 0
                && ((pitchTargets[0][2] < 0 ? -pitchTargets[0][2] : pitchTargets[0][2]) > 8192
                || (pitchTargets[1][2] < 0 ? -pitchTargets[1][2] : pitchTargets[1][2]) > 8192)) {
            // The bail frame in paintOverlays is animTick >> 6, so it advances with frame time
            // rather than with the number of ticks.
            animTick += Application.frameDelta;
            for (int w = 0; w < 2; w++) {
                int fall;
                // Gravity is added to each bail's vertical speed before its position moves, so
                // this frame's fall is included in the step.
                fall = ((CricketMatch.gravity ^ Application.frameTicks) & 0x8000000) != 0 ? -(int) ((long) (-CricketMatch.gravity) * (long) Application.frameTicks >> 16) : (int) ((long) (CricketMatch.gravity) * (long) Application.frameTicks >> 16);
                pitchTargets[w][2] += fall;
                final int stepX;
                stepX = (((pitchTargets[w][0] ^ Application.frameTicks) & 0x8000000) != 0 ? -(int) ((long) (-pitchTargets[w][0]) * (long) Application.frameTicks >> 16) : (int) ((long) (pitchTargets[w][0]) * (long) Application.frameTicks >> 16));
                fielderOffsets[w][0] += stepX;
                final int stepY;
                stepY = (((pitchTargets[w][1] ^ Application.frameTicks) & 0x8000000) != 0 ? -(int) ((long) (-pitchTargets[w][1]) * (long) Application.frameTicks >> 16) : (int) ((long) (pitchTargets[w][1]) * (long) Application.frameTicks >> 16));
                fielderOffsets[w][1] += stepY;
                final int stepZ;
                stepZ = (((pitchTargets[w][2] ^ Application.frameTicks) & 0x8000000) != 0 ? -(int) ((long) (-pitchTargets[w][2]) * (long) Application.frameTicks >> 16) : (int) ((long) (pitchTargets[w][2]) * (long) Application.frameTicks >> 16));
                fielderOffsets[w][2] += stepZ;
                // Bounce off the ground, losing speed.
                if (fielderOffsets[w][2] < 0) {
                    fielderOffsets[w][2] = 0;
                    pitchTargets[w][0] = pitchTargets[w][0] / 3;
                    pitchTargets[w][1] = pitchTargets[w][1] / 3;
                    pitchTargets[w][2] = (pitchTargets[w][2] < 0 ? -pitchTargets[w][2] : pitchTargets[w][2]) / 3;
                    bowlerPos[w] = -bowlerPos[w] / 2;
                }

                if (bowlerReady > 0) {
                    final int spin;
                    spin = (((bowlerPos[w] ^ Application.frameTicks) & 0x8000000) != 0 ? -(int) ((long) (-bowlerPos[w]) * (long) Application.frameTicks >> 16) : (int) ((long) (bowlerPos[w]) * (long) Application.frameTicks >> 16));
                    batterPos[w] += spin;
                }
            }
        }
    }


    // Fills the table with the batting side's players.
    private void fillBowlerRows() {
        // Three columns of 11 rows in batting order: names at 0 to 10, hands at 11 to 21 and runs
        // at 22 to 32. c is the batting team, and its index picks the table colours.
        headerRow = GameState.batterHeaders;
        cellTexts = new String[headerRow.length * 11];

        int c;

        if (matchState.battingSide == 0) {
            c = 0;
        } else c = 1;

        this.activeTopColour = c == 0 ? this.defaultTopColour : this.groundColor;
        this.activeBottomColour = c == 0 ? this.defaultBottomColour : this.crowdColor;
        this.activeAccentColour = c == 0 ? this.defaultAccentColour : this.accentColor;

        String[] name = CricketMatch.playerNames[c];
        byte[] swg = CricketMatch.batterHandedness[c];
        int[] runs = matchState.runsByBatter[c];

        // Names in batting order.
        for (int i = 0; i < 11; i++)
            cellTexts[i] = name[matchState.orderIndex[c][i]];

        // Then the batting hands.
        for (int i = 0; i < 11; i++)
            if (swg[matchState.orderIndex[c][i]] == 0)
                cellTexts[11 + i] = "L";
            else
                cellTexts[11 + i] = "R";
        // Then the runs.
        for (int i = 0; i < 11; i++)
            cellTexts[22 + i] = "" + runs[matchState.orderIndex[c][i]];

        // Set rows count.
        rowCount = 11;

        // Build screen.
        this.layout();

        // Only available players can be selected.
        for (int i = 0; i < 11; i++) {
            // The flags are set after layout, which rebuilds fielderLocked as all false. Only
            // batters the match says are available can be picked.
            fielderLocked[i] = matchState.isBatterAvailable(matchState.orderIndex[c][i]);
        }

        // Select first available row.
        this.selectNextRow();
    }


    // Fills the table with the bowling side's players.
    private void fillBatterRows() {
        // The fielding team's names and bowling styles. c is the team that is not batting, so
        // battingSide 1 lists team 0.
        headerRow = bowlerHeaders;
        cellTexts = new String[headerRow.length * 11];

        int c;

        if (matchState.battingSide == 1)
            c = 0;
        else c = 1;

        this.activeTopColour = c == 0 ? this.defaultTopColour : this.groundColor;

        this.activeBottomColour = c == 0 ? this.defaultBottomColour : this.crowdColor;
        this.activeAccentColour = c == 0 ? this.defaultAccentColour : this.accentColor;

        String[] name = CricketMatch.playerNames[c];
        // Then the bowling styles.
        byte[] style = CricketMatch.batterStyle[c];

        for (int i = 0; i < 11; i++)
            cellTexts[i] = name[matchState.orderIndex[c][i + 0]];

        for (int i = 0; i < 11; i++)
            cellTexts[11 + i] = CricketMatch.bowlingStyles[style[matchState.orderIndex[c][i + 0]]];

        // Set rows count.
        rowCount = 11;

        // Build screen.
        this.layout();

        // Players without a bowling style and the last bowler cannot be selected.
        for (int i = 0; i < 11; i++) {
            if (style[matchState.orderIndex[c][i + 0]] == 0)
                fielderLocked[i] = false;
            else if (matchState.orderIndex[c][i + 0] == matchState.currentDelivery)
                fielderLocked[i] = false;
            else
                fielderLocked[i] = true;
        }

        // Select first available row.
        this.selectNextRow();
    }


    // Fills the table with the first team's batting order.
    private void fillFieldRows(int n) {
        // Always lists team 0 and ignores n. The position, name and hand columns let the player
        // reorder the batting order in intro step 3.
        headerRow = GameState.fieldHeaders;
        cellTexts = new String[headerRow.length * 11];

        this.activeTopColour = this.defaultTopColour;
        this.activeBottomColour = this.defaultBottomColour;
        this.activeAccentColour = this.defaultAccentColour;

        String[] name = CricketMatch.playerNames[0];
        byte[] swg = CricketMatch.batterHandedness[0];

        // Positions.
        for (int i = 0; i < 11; i++)
            cellTexts[0 + i] = "" + (i + 1);

        // Then the names.
        for (int i = 0; i < 11; i++)
            cellTexts[11 + i] = name[matchState.orderIndex[0][i]];

        // Then the batting hands.
        for (int i = 0; i < 11; i++)
            if (swg[matchState.orderIndex[0][i]] == 0)
                cellTexts[22 + i] = "L";
            else
                cellTexts[22 + i] = "R";
        // Set rows count.
        rowCount = 11;

        // Build screen.
        this.layout();

        // All entries can be selected.
        for (int i = 0; i < 11; i++) {
            fielderLocked[i] = true;
        }

        // Select first available row.
        this.selectNextRow();
    }


    // Fills the table of deliveries with their ON/OFF state.
    private void fillOptionRows() {
        // Ten delivery rows with an ON/OFF column. When this screen closes, showScreen reads that
        // column back into fielderOrder.
        headerRow = GameState.optionHeaders;
        cellTexts = new String[headerRow.length * 10];

        this.activeTopColour = this.defaultTopColour;
        this.activeBottomColour = this.defaultBottomColour;
        this.activeAccentColour = this.defaultAccentColour;

        // Delivery labels.
        for (int i = 0; i < 10; i++) cellTexts[0 + i] = CricketMatch.shotNames[i];
        // Untick the option cells and mark enabled deliveries.

        for (int i = 0; i < 10; i++) cellTexts[10 + i] = "OFF";

        // Each enabled delivery marks its row. fielderOrder {2, 5} turns cells 12 and 15 to ON.
        for (int i = 0; i < matchState.fielderOrderCount; i++)
            cellTexts[10 + matchState.fielderOrder[i]] = "ON";

        // Set rows count.
        rowCount = 10;

        // Build screen.
        this.layout();

        // All entries can be selected.
        for (int i = 0; i < 10; i++) {
            fielderLocked[i] = true;
        }

        // Select first available row.
        this.selectNextRow();
    }


    // Fills the batting statistics table of a team.
    private void fillBattingStats(int n) {
        // Five columns of 11 rows, taken straight by player index, not by batting order. No row
        // can be picked.
        headerRow = new String[]{"Batter", "Runs", "Balls", "4s", "6s"};

        this.activeTopColour = n == 0 ? this.defaultTopColour : this.groundColor;
        this.activeBottomColour = n == 0 ? this.defaultBottomColour : this.crowdColor;
        this.activeAccentColour = n == 0 ? this.defaultAccentColour : this.accentColor;

        // Set rows count.
        rowCount = 11;

        cellTexts = new String[headerRow.length * rowCount];

        String[] name = CricketMatch.playerNames[n];

        // Names.
        for (int i = 0; i < 11; i++)
            cellTexts[0 + i] = name[i];

        // Runs.
        for (int i = 0; i < 11; i++)
            cellTexts[11 + i] = "" + matchState.runsByBatter[n][i];

        // Balls.
        for (int i = 0; i < 11; i++)
            cellTexts[22 + i] = "" + matchState.ballsByBatter[n][i];

        // Fours.
        for (int i = 0; i < 11; i++)
            cellTexts[33 + i] = "" + matchState.foursByBatter[n][i];

        // Sixes.
        for (int i = 0; i < 11; i++)
            cellTexts[44 + i] = "" + matchState.sixesByBatter[n][i];

        // Build screen.
        this.layout();

        // No entry can be selected.
        for (int i = 0; i < 11; i++)
            fielderLocked[i] = false;
    }


    // Fills the bowling statistics table of a team.
    private void fillBowlingStats(int n) {
        // The same layout as the batting table, with balls bowled shown as overs.
        headerRow = new String[]{"Bowler", "O", "M", "R", "W"};

        // Set rows count.
        rowCount = 11;

        cellTexts = new String[headerRow.length * rowCount];

        this.activeTopColour = n == 0 ? this.defaultTopColour : this.groundColor;

        this.activeBottomColour = n == 0 ? this.defaultBottomColour : this.crowdColor;
        this.activeAccentColour = n == 0 ? this.defaultAccentColour : this.accentColor;

        String[] name = CricketMatch.playerNames[n];

        // Names.
        for (int i = 0; i < 11; i++)
            cellTexts[0 + i] = name[i];

        // Overs.
        for (int i = 0; i < 11; i++) {
            // Whole overs dot balls, so 20 balls reads "3.2".
            cellTexts[11 + i] = "" + (matchState.ballsBowled[n][i] / 6) + "." + (matchState.ballsBowled[n][i] % 6);
        }

        // Maidens.
        for (int i = 0; i < 11; i++)
            cellTexts[22 + i] = "" + matchState.wicketsByBowler[n][i];

        // Runs.
        for (int i = 0; i < 11; i++)
            cellTexts[33 + i] = "" + matchState.runsConceded[n][i];

        // Wickets.
        for (int i = 0; i < 11; i++)
            cellTexts[44 + i] = "" + matchState.wicketsTaken[n][i];

        // Build screen.
        this.layout();

        // No entry can be selected.
        for (int i = 0; i < 11; i++)
            fielderLocked[i] = false;
    }




	/**
	 * The pre-match step in phase 0, as paint2 draws it. 0 is the fixtures or standings table, 1
	 * the teams, 2 a tip, 3 the batting order, 4 the coin toss and 5 the bat or bowl choice. Step
	 * 6 and above draw no intro.
	 */
	private static int introStep;

	/**
	 * The summary step in phases 13 and 15. tickGame moves it on with each FIRE, and paint2 picks
	 * the table, chart or caption from it.
	 */
	private static int endStep;

	/**
	 * Phase 5 uses it to choose how the bowler strip moves: 0 loops at double speed and switches
	 * strip at frame 40, 1 plays once at normal speed, and any other value holds frame 0.
	 */
	private static int deliveryType;

	/**
	 * The player's choice in intro steps 4 and 5. 0 is heads or bat, 1 is tails or bowl, and
	 * keyPressed2 flips it on LEFT or RIGHT.
	 */
	private int animTimer = 0;

	private static String[] batsmanCommentary = {"Team", "M", "W", "L", "NR", "NRR"};

	private static String[] batsmanOptions = {"Team", "vs", "Team"};

	/**
	 * The three team indexes of the triangle series, taken from the first two fixtures. The
	 * standings loops compare every played fixture with them.
	 */
	private int[] batterScores = new int[3];


	/**
	 * Builds the run comparison chart from zoneRuns, one point per over for each team. Both axes
	 * are in 16.16.
	 */
	private void layoutPlayfield() {
		// Set up viewport dimensions for graph panel
		this.playerStats.bounds.height = (short) (3 * BaseCanvas.screenWidth / 4);
		this.playerStats.bounds.width = (short) BaseCanvas.screenWidth;
		this.playerStats.bounds.x = 0;
		this.playerStats.bounds.y = (short) ((BaseCanvas.screenHeight - this.playerStats.bounds.height >> 1) - BaseCanvas.scaleY(15));

		int[][] byTeam = new int[2][];

		// Format: [colour, startX, startY, x1, y1, x2, y2, ...], points in 16.16 fixed point
		int numBatters = (matchState.ballsFaced[0] + 5) / 6;
		byTeam[0] = new int[(numBatters << 1) + 3];
		byTeam[0][0] = 8947967;
		byTeam[0][1] = 0;
		byTeam[0][2] = 0;

		// The y range starts at 5.0, so a low-scoring chart still gets an axis of at least 8 runs.
		int maxY = 327680;
		// Rounds the over count up to an even number of overs and converts it to 16.16. Five overs
		// give 6 << 16.
		int maxX = (numBatters + 1) / 2 << 1 < 0 ? -(-((numBatters + 1) / 2 << 1) << 16) : (numBatters + 1) / 2 << 1 << 16;
		int cumulativeRuns = 0;

		// Cumulative runs per over for the first team
		for (int batter = 0; batter < numBatters; batter++) {
			// zoneRuns[team][over] holds that over's runs. Adding them up gives the cumulative
			// score plotted at x = over + 1.
			cumulativeRuns += matchState.zoneRuns[0][batter];
			byTeam[0][(batter << 1) + 3] = batter + 1 < 0 ? -(-(batter + 1) << 16) : batter + 1 << 16;
			byTeam[0][(batter << 1) + 4] = cumulativeRuns < 0 ? -(-cumulativeRuns << 16) : cumulativeRuns << 16;
			maxY = maxY > (cumulativeRuns < 0 ? -(-cumulativeRuns << 16) : cumulativeRuns << 16) ? maxY
					: cumulativeRuns < 0 ? -(-cumulativeRuns << 16) : cumulativeRuns << 16;
		}

		int numBowlers = (matchState.ballsFaced[1] + 5) / 6;
		byTeam[1] = new int[(numBowlers << 1) + 3];
		byTeam[1][0] = 16746615;
		byTeam[1][1] = 0;
		byTeam[1][2] = 0;

		// The x axis covers the longer of the two innings, rounded up to an even number of overs
		int xScale = (numBowlers + 1) / 2 << 1 < 0 ? -(-((numBowlers + 1) / 2 << 1) << 16) : (numBowlers + 1) / 2 << 1 << 16;
		if (xScale > maxX) {
			maxX = xScale;
		}
		cumulativeRuns = 0;

		// Cumulative runs per over for the second team
		for (int bowler = 0; bowler < numBowlers; bowler++) {
			cumulativeRuns += matchState.zoneRuns[1][bowler];
			byTeam[1][(bowler << 1) + 3] = bowler + 1 < 0 ? -(-(bowler + 1) << 16) : bowler + 1 << 16;
			byTeam[1][(bowler << 1) + 4] = cumulativeRuns < 0 ? -(-cumulativeRuns << 16) : cumulativeRuns << 16;
			maxY = maxY > (cumulativeRuns < 0 ? -(-cumulativeRuns << 16) : cumulativeRuns << 16) ? maxY
					: cumulativeRuns < 0 ? -(-cumulativeRuns << 16) : cumulativeRuns << 16;
		}

		// Tick spacing along the x axis
		this.playerStats.xScale = 131072;

		// The y axis is split into eight steps, each rounded up to a whole number
		int yTicks = 524288;
		// Splits the largest score into eight steps. A top score of 83 gives 10.375.
		int yStep = (int) (((long) maxY << 16) / yTicks);
		// A step with a fraction is rounded up to the next whole number, so 10.375 becomes 11.0
		// and the axis reaches 88.
		if ((yStep < 0 ? -yStep & 0xffff : yStep & 0xffff) != 0) {
			yStep = 65536 + (yStep < 0 ? -(-yStep & ~0xffff) : yStep & ~0xffff);
		}
		if (yStep == 0) {
			yStep = 65536;
		}
		this.playerStats.yScale = yStep;
		// The top of the axis is the rounded step times eight.
		int yMaxValue = ((yStep ^ yTicks) & 0x8000000) != 0 ? -(int) ((long) -yStep * yTicks >> 16)
				: (int) ((long) yStep * yTicks >> 16);

		this.playerStats.setFontAndSeries(GameEngine.mainFont, byTeam);
		this.playerStats.setRange(0, maxX, 0, yMaxValue);

		// Create legend labels for the two series
		String[] seriesLabels = new String[2];
		seriesLabels[0] = CricketMatch.oppositionNames[matchState.teamAIndex];
		seriesLabels[1] = CricketMatch.oppositionNames[matchState.teamBIndex];

		// Set up legend
		this.playerStats.labels = seriesLabels;
		this.playerStats.showLegend = true;

		// Position legend at bottom
		this.playerStats.legendOffset = this.playerStats.bounds.y + this.playerStats.bounds.height + BaseCanvas.scaleY(6);
	}


	/**
	 * The case numbers match the phase numbers that tickGame and paint2 switch on, and each case
	 * sets up what that phase shows. Actions with no case do nothing.
	 */
	public final void handleAction(int action) {
		if (GameApp.mode == 2) {
			// In GameApp.mode 2, clears bit 16 of MainScreen's flags before any action is handled.
			MainScreen.instance.flags &= -17;
		}
		switch (action) {
			case 0:
				setView(2);
				labelSlideOffset = 0;
				// In tournament mode the intro opens on the next fixtures. The number of rows
				// depends on where fixtureIndex stands: 0 gives 4, 4 gives 2, 6 gives 1 and any
				// other value gives none. At fixtureIndex 4 the rows are fixtures 4 and 5.
				if (matchState.gameMode == 4) {
					introStep = 0;
					this.headerRow = batsmanOptions;
					this.activeTopColour = this.defaultTopColour;
					this.activeBottomColour = this.defaultBottomColour;
					this.activeAccentColour = this.defaultAccentColour;

					int pairOffset = matchState.fixtureIndex;
					int iterationBound = (matchState.fixtureIndex == 0) ? 4 : (matchState.fixtureIndex == 4) ? 2 : (matchState.fixtureIndex == 6) ? 1 : 0;
					this.cellTexts = new String[iterationBound * batsmanOptions.length];

					int col = 0;
					while (col < iterationBound) {
						this.cellTexts[iterationBound * 0 + col] = CricketMatch.oppositionCodes[matchState.fixtureTeams[pairOffset + col][0]];
						col++;
					}
					col = 0;
					while (col < iterationBound) {
						this.cellTexts[iterationBound * 1 + col] = "vs";
						col++;
					}
					col = 0;
					while (col < iterationBound) {
						this.cellTexts[iterationBound * 2 + col] = CricketMatch.oppositionCodes[matchState.fixtureTeams[pairOffset + col][1]];
						col++;
					}
					this.rowCount = iterationBound;
					// layout runs after cellTexts and rowCount are set and before the flags. It
					// clears every flag, and the loop below leaves them all false, so no row can
					// be picked.
					layout();
					int col2 = 0;
					while (col2 < iterationBound) {
						this.fielderLocked[col2] = false;
						col2++;
					}
					return;
				}
				// In the triangle series the intro opens on standings for the three series teams.
				// Only fixtures already played count, up to the smaller of fixtureCount and
				// fixtureIndex.
				if (matchState.gameMode == 3) {
					introStep = 0;
					this.headerRow = batsmanCommentary;
					this.cellTexts = new String[batsmanCommentary.length * 3];
					this.activeTopColour = this.defaultTopColour;
					this.activeBottomColour = this.defaultBottomColour;
					this.activeAccentColour = this.defaultAccentColour;
					this.batterScores[0] = matchState.fixtureTeams[0][0];
					this.batterScores[1] = matchState.fixtureTeams[0][1];
					this.batterScores[2] = matchState.fixtureTeams[1][1];
					this.cellTexts[0] = CricketMatch.oppositionNames[this.batterScores[0]];
					this.cellTexts[1] = CricketMatch.oppositionNames[this.batterScores[1]];
					this.cellTexts[2] = CricketMatch.oppositionNames[this.batterScores[2]];

					for (int t = 0; t < 3; t++) {
						int count = 0;
						int limit = matchState.fixtureCount < matchState.fixtureIndex ? matchState.fixtureCount : matchState.fixtureIndex;
						for (int m = 0; m < limit; m++) {
							if (matchState.fixtureTeams[m][0] == this.batterScores[t] || matchState.fixtureTeams[m][1] == this.batterScores[t]) {
								count++;
							}
						}
						this.cellTexts[t + 3] = "" + count;
					}

					for (int t = 0; t < 3; t++) {
						int count = 0;
						int limit = matchState.fixtureCount < matchState.fixtureIndex ? matchState.fixtureCount : matchState.fixtureIndex;
						for (int m = 0; m < limit; m++) {
							// A win is a result of 1 as the first team or 2 as the second. The
							// next loop counts the opposite pairs as losses.
							if ((matchState.fixtureTeams[m][0] == this.batterScores[t] && matchState.fixtureResults[m] == 1)
									|| (matchState.fixtureTeams[m][1] == this.batterScores[t] && matchState.fixtureResults[m] == 2)) {
								count++;
							}
						}
						this.cellTexts[t + 6] = "" + count;
					}

					for (int t = 0; t < 3; t++) {
						int count = 0;
						int limit = matchState.fixtureCount < matchState.fixtureIndex ? matchState.fixtureCount : matchState.fixtureIndex;
						for (int m = 0; m < limit; m++) {
							if ((matchState.fixtureTeams[m][0] == this.batterScores[t] && matchState.fixtureResults[m] == 2)
									|| (matchState.fixtureTeams[m][1] == this.batterScores[t] && matchState.fixtureResults[m] == 1)) {
								count++;
							}
						}
						this.cellTexts[t + 9] = "" + count;
					}

					// This column holds each team's total runs across the played fixtures.
					for (int t = 0; t < 3; t++) {
						int totalRuns = 0;
						int limit = matchState.fixtureCount < matchState.fixtureIndex ? matchState.fixtureCount : matchState.fixtureIndex;
						for (int m = 0; m < limit; m++) {
							if (matchState.fixtureTeams[m][0] == this.batterScores[t]) {
								totalRuns += matchState.fixtureRuns[m][0];
							} else if (matchState.fixtureTeams[m][1] == this.batterScores[t]) {
								totalRuns += matchState.fixtureRuns[m][1];
							}
						}
						this.cellTexts[t + 12] = "" + totalRuns;
					}

					for (int t = 0; t < 3; t++) {
						int totalRuns = 0;
						int totalOvers = 0;
						int limit = matchState.fixtureCount < matchState.fixtureIndex ? matchState.fixtureCount : matchState.fixtureIndex;
						for (int m = 0; m < limit; m++) {
							if (matchState.fixtureTeams[m][0] == this.batterScores[t]) {
								totalRuns += matchState.fixtureRuns[m][0];
								totalOvers += matchState.fixtureBalls[m][0];
							} else if (matchState.fixtureTeams[m][1] == this.batterScores[t]) {
								totalRuns += matchState.fixtureRuns[m][1];
								totalOvers += matchState.fixtureBalls[m][1];
							}
						}
						// Runs per over in 16.16 fixed point
						int avg = 0;
						if (totalOvers > 0) {
							// The same runs-per-over division as the summary table, using the
							// total runs and total balls of the played fixtures.
							avg = (int) (((long) (totalRuns < 0 ? -(-totalRuns << 16) : totalRuns << 16) << 16)
									/ (int) (((long) (totalOvers < 0 ? -(-totalOvers << 16) : totalOvers << 16) << 16) / 393216L));
						}
						this.cellTexts[t + 15] = FixedMath.formatFixedPrecision(avg, 1);
					}

					this.rowCount = 3;
					layout();
					int row = 0;
					while (row < 3) {
						this.fielderLocked[row] = false;
						row++;
					}
					return;
				}
				// Practice mode skips the fixtures, teams, tip, order and toss, and starts at the
				// bat or bowl choice.
				if (matchState.gameMode == 5) {
					introStep = 5;
					return;
				}
				introStep = 1;
				return;
			case 1:
				dismissalIndex = -1;
				// Phase 1 needs two batters and a bowler. When a batter is missing, the batting
				// side's table opens. With both batters set and no bowler, the bowling table opens
				// and assignFielders preselects a row.
				if (matchState.currentBatter() != -1 && matchState.otherBatter() != -1) {
					if (matchState.currentBowler == -1) {
						fillBatterRows();
						assignFielders();
						return;
					}
					break;
				}
				fillBowlerRows();
				return;
			case 3:
				return;
			case 4:
				return;
			case 10:
				return;
			case 11:
				// Up to 0.75 of the swing, the camera follows the ball only when
				// matchState.isBatting is set.
				if (matchState.swingProgress <= 49152 && !matchState.isBatting) {
					break;
				}
				clampView(matchState.ballPosition);
				return;
			case 14:
				return;
			case 15:
				setView(2);
				// Modes 1 and 5 skip the summary tables. endStep 5 makes paint2 draw only the
				// caption.
				if (matchState.gameMode == 1 || matchState.gameMode == 5) {
					endStep = 5;
				} else {
					fillBattingStats(0);
					endStep = 0;
				}
				return;
			case 16:
				return;
			case 17:
				if (matchState.battingSide == 0) {
					showMessage("Batting\n\nBatting is about keeping your eyes on the ball's line and length, timing and choice of stroke.\n\nIn the Practice Nets use the 'Deliveries' table to let the bowler know what kind of bowls you would like to receive.");
				} else {
					showMessage("Bowling\n\nBowling is as much about strategy as it is about good technique. Whether you're a Spin or Fast Bowler, try and vary your bowls and make the batsman play a certain way. A predictable bowler will be hit all over the ground!");
				}
				bowlingTurn = 0;
				return;
			case 18:
				// With no tip set, or when the player bowls, play goes straight to phase 2.
				// Otherwise the tip is shown first.
				if (matchState.tipIndex != 0) {
					if (matchState.battingSide != 0) {
						matchState.setPhase(2);
						return;
					} else {
						showMessage(messages[matchState.tipIndex]);
						return;
					}
				}
				matchState.setPhase(2);
				return;
			// Sets up each new ball: every animation back to its first pose, view 0, bails reset,
			// and sound channel 1 started after both channels are stopped.
			case 2:
				batterRuns = 0;
				batFrame = 0;
				bowlerReady = 0;
				cameraMode = 0;
				ballsBowled = 0;
				// -1.0 puts the last FIRE far in the past, so the first stroke of a ball uses the
				// plain stroke set.
				ballSpeed = -65536;
				setBatterAnim(11, 0);
				setRunnerAnim(14, 0);
				setFielderAnim(0, 0);
				setStumpsAnim(2, 0);
				setView(0);
				ballInFlight2 = false;
				// These projections run after setView(0), so they use view 0's matrices. The
				// stumps are turned into whole pixels.
				MatrixMath.projectPoint(cameraBounds, matchState.batterPos);
				MatrixMath.projectPoint(ballScreenPos, CricketMatch.stumpsPos);
				ballScreenPos[0] = ballScreenPos[0] < 0 ? -(-ballScreenPos[0] >> 16) : ballScreenPos[0] >> 16;
				ballScreenPos[1] = ballScreenPos[1] < 0 ? -(-ballScreenPos[1] >> 16) : ballScreenPos[1] >> 16;
				updateBallPosition();
				dismissalIndex = -1;
				ballInFlight = false;
				resetBalls();
				SoundPlayer.stop(1);
				SoundPlayer.stop(0);
				SoundPlayer.play(1, 0, false, 0);
				return;
			case 5:
				batterRuns = 0;
				batFrame = 0;
				runTimer = 0;
				overTimer = 0;
				accumulator = 0;
				// Starts bowler strip 0 with the frame clock reset.
				setBatter(0, 1);
				return;
			case 6:
				batFrame = 0;
				runTimer = 0;
				return;
			case 7: {
				// A stroke count of 2 makes the keeper dive one way (animation 0) and 3 the other
				// way (animation 1).
				if (matchState.strokeCount != 0) {
					if (matchState.strokeCount == 2) {
						setStumpsAnim(0, 1);
					} else if (matchState.strokeCount == 3) {
						setStumpsAnim(1, 1);
					}
				}
				// Starts the keeper clock partway into its animation when the catch time is later
				// than half a unit before dropStamp. With dropStamp 1.5 and catchStamp 1.25, the
				// clock starts at 0.25.
				int releaseTime = matchState.dropStamp - 32768;
				if (releaseTime < matchState.catchStamp) {
					inningsTimer = matchState.catchStamp - releaseTime;
					return;
				}
				inningsTimer = 0;
				return;
			}
			case 8:
				// Outcome 3 throws both bails. Each starts upward at 2.0 to 4.0 and forward at 2.0
				// to 3.0, with sideways speeds in different ranges so the two bails tend to part.
				if (matchState.ballOutcome == 3) {
					resetBalls();
					bowlerReady = 1;
					animTick = 0;
					int row = 0;
					pitchTargets[row][0] = CricketMatch.randomRange(-131072, 65536);
					pitchTargets[row][1] = CricketMatch.randomRange(131072, 196608);
					pitchTargets[row][2] = CricketMatch.randomRange(131072, 262144);
					int row2 = 1;
					pitchTargets[row2][0] = CricketMatch.randomRange(-65536, 131072);
					pitchTargets[row2][1] = CricketMatch.randomRange(131072, 196608);
					pitchTargets[row2][2] = CricketMatch.randomRange(131072, 262144);
					batterPos[0] = 0;
					batterPos[1] = 0;
					// Spin rates between -512.0 and 512.0. updateBalls halves them and reverses
					// them at each bounce.
					bowlerPos[0] = CricketMatch.randomRange(-33554432, 33554432);
					bowlerPos[1] = CricketMatch.randomRange(-33554432, 33554432);
					ballVelocity[0] = CricketMatch.randomRange(-524288, 524288);
					ballVelocity[1] = CricketMatch.randomRange(-524288, 524288);
					ballVelocity[2] = CricketMatch.randomRange(-524288, 524288);
				}
				inningsTimer = 0;
				if (matchState.ballOutcome == 3) {
					dismissalIndex = 1;
					return;
				} else if (matchState.ballOutcome == 2) {
					dismissalIndex = 2;
					return;
				} else if (matchState.ballOutcome == 5) {
					dismissalIndex = 3;
					return;
				} else {
					return;
				}
			// Opens the innings summary on the batting table of the side that just batted.
			case 13:
				endStep = 0;
				fillBattingStats((matchState.battingSide == 0) ? 0 : 1);
				return;
			default:
				break;
		}
	}


	// Advances the batsman's swing frame and the running bowler's frame
	private static void updateBatterMotion() {
		// The idle stance (action 11) follows the aim. Any other action animates only once
		// batFrame has been set above 0. The frame count comes from batsmanSprite, which has to
		// exist.
		if ((matchState.phase <= 11 || matchState.phase == 16) && (batFrame > 0 || actionPhase == 11) && batsmanSprite != null) {
			if (actionPhase == 11) {
				// The idle stance follows the batsman's sideways aim: the aim times 8 in 16.16
				// picks one of eight frames plus one.
				int scaledAngle = ((matchState.strokeSpinX ^ 0x80000) & 0x8000000) != 0
						? -(int) (-matchState.strokeSpinX * 524288L >> 16)
						: (int) (matchState.strokeSpinX * 524288L >> 16);
				// An aim of 0.5 gives 4.0, so frame 5. Across the 0 to 1 range this gives frames 1
				// to 9, and the loops below wrap any frame past the end.
				batFrame = (scaledAngle < 0 ? -(-scaledAngle >> 16) : scaledAngle >> 16) + 1;

				while (batFrame < 0) {
					batFrame += batsmanSprite.frameCount - 1 + 1;
				}
				while (batFrame > batsmanSprite.frameCount - 1) {
					batFrame -= batsmanSprite.frameCount - 1 + 1;
				}
			} else {
				runTimer += Application.frameDelta;
				int spriteFrames = batsmanSprite.frameCount < 0 ? -(-batsmanSprite.frameCount << 16) : batsmanSprite.frameCount << 16;
				// The swing plays its whole strip in half a unit of runTimer. At 0.25 with 8
				// frames, 0.25 × 2 × 8 = 4.0, so frame 4. After that the frame is clamped to the
				// last one, so it holds.
				batFrame = ((runTimer ^ 0x20000) & 0x8000000) != 0
						? -(int) (-runTimer * 131072L >> 16)
						: (int) (runTimer * 131072L >> 16);
				batFrame = ((batFrame ^ spriteFrames) & 0x8000000) != 0
						? -(int) ((long) -batFrame * spriteFrames >> 16)
						: (int) ((long) batFrame * spriteFrames >> 16);
				batFrame = batFrame < 0 ? -(-batFrame >> 16) : batFrame >> 16;
				batFrame = batFrame < 1 ? 1 : batFrame > batsmanSprite.frameCount - 1 ? batsmanSprite.frameCount - 1 : batFrame;
			}
		}
		// The runner strip loops at double frameDelta speed. The frame wraps instead of clamping.
		if (matchState.fielderChasing && bowlerSprite != null) {
			overTimer += ((frameDelta ^ 0x20000) & 0x8000000) != 0
					? -(int) (-frameDelta * 131072L >> 16)
					: (int) (frameDelta * 131072L >> 16);
			int spriteFrames = bowlerSprite.frameCount < 0 ? -(-bowlerSprite.frameCount << 16) : bowlerSprite.frameCount << 16;
			ballSpriteIndex = ((overTimer ^ spriteFrames) & 0x8000000) != 0
					? -(int) ((long) -overTimer * spriteFrames >> 16)
					: (int) ((long) overTimer * spriteFrames >> 16);
			ballSpriteIndex = ballSpriteIndex < 0 ? -(-ballSpriteIndex >> 16) : ballSpriteIndex >> 16;

			while (ballSpriteIndex < 0) {
				ballSpriteIndex += bowlerSprite.frameCount - 1 + 1;
			}
			while (ballSpriteIndex > bowlerSprite.frameCount - 1) {
				ballSpriteIndex -= bowlerSprite.frameCount - 1 + 1;
			}
		}
	}


	private static void updateFielderMotion() {
		// The keeper dive plays once, at double speed, and holds on its last frame. It runs only
		// in phase 8, or in phase 7 after a stroke, once a dive has set bowlFrame above 0.
		if ((matchState.phase == 8 || matchState.phase == 7 && matchState.strokeCount != 0) && bowlFrame > 0) {
			inningsTimer += Application.frameDelta;
			if (coinFont != null) {
				int spriteFrames = coinFont.frameCount < 0 ? -(-coinFont.frameCount << 16) : coinFont.frameCount << 16;
				bowlFrame = ((inningsTimer ^ 0x20000) & 0x8000000) != 0
						? -(int) (-inningsTimer * 131072L >> 16)
						: (int) (inningsTimer * 131072L >> 16);
				bowlFrame = ((bowlFrame ^ spriteFrames) & 0x8000000) != 0
						? -(int) ((long) -bowlFrame * spriteFrames >> 16)
						: (int) ((long) bowlFrame * spriteFrames >> 16);
				bowlFrame = bowlFrame < 0 ? -(-bowlFrame >> 16) : bowlFrame >> 16;
				bowlFrame = bowlFrame < 1 ? 1 : bowlFrame > coinFont.frameCount - 1 ? coinFont.frameCount - 1 : bowlFrame;
			}
		}
	}


	private static void updateKeeperMotion() {
		if (batFrame > 0 || matchState.isBatting) {
			runTimer += Application.frameDelta;
		}
		if (impactSprite != null) {
			// The impact frame is timer × 15. A timer of 0.5 gives frame 7. When it reaches the
			// frame count it becomes -1 and the impact is no longer drawn.
			aimIndex = matchState.timer * (7 + 7 + 1);
			aimIndex = aimIndex < 0 ? -(-aimIndex >> 16) : (aimIndex >> 16);
			aimIndex = aimIndex < 0 ? 0 : aimIndex;
			aimIndex = aimIndex > impactSprite.frameCount ? impactSprite.frameCount : aimIndex;

			if (aimIndex == impactSprite.frameCount) {
				aimIndex = -1;
			}
		}
		if (ballFrames != null && ballPhase == 1) {
			// While the active fielder runs, the frame is timer × 8, wrapped by one less than the
			// frame count.
			ballFrame = (matchState.timer << 3);
			ballFrame = ballFrame < 0 ? -(-ballFrame >> 16) : (ballFrame >> 16);
			ballFrame %= ballFrames.frameCount - 1;
		}
	}


	/**
	 * The hud is shared, but dialogBox is rebuilt. The size of presenterSprite's frame 0 places
	 * the text, so that sprite must be loaded.
	 */
	public static void showMessage(String msg) {
		hud.clear();
		hud.appendText(GameEngine.mainFont, msg);
		hud.onTick();

		hud.bounds.x = 3;

		// Centre the text around two fifths of the screen height
		hud.bounds.y = (short) (((BaseCanvas.screenHeight << 1) / 5)
				- ((hud.contentBounds.height + presenterSprite.getHeight2(0)) >> 1)
				+ presenterSprite.getHeight2(0));

		// Keep the text below the banner and header
		if (hud.bounds.y < presenterSprite.getHeight2(0) + headerHeight) {
			hud.bounds.y = (short) (presenterSprite.getHeight2(0) + headerHeight);
		}

		// Keep the text from running off the bottom of the screen
		hud.bounds.height = (short) (hud.contentBounds.height + 4);
		if (hud.bounds.y + hud.bounds.height + 4 > BaseCanvas.screenHeight - (GameEngine.mainFont.getLineHeight() << 1)) {
			hud.bounds.height = (short) (BaseCanvas.screenHeight - (GameEngine.mainFont.getLineHeight() << 1) - hud.bounds.y);
			hud.bounds.height -= 8;
		}
		// The banner starts off the left edge by the presenter's width, in 16.16. drawOverlay then
		// eases it in.
		labelOffsetX = -(presenterSprite.getWidth2(0) < 0 ? -(-presenterSprite.getWidth2(0) << 16) : (presenterSprite.getWidth2(0) << 16));

		// A new ScrollScreen starts at the top of the text and takes the size of the hud, less 6
		// pixels of height.
		dialogBox = new ScrollScreen();
		dialogBox.flow.flags = 3;
		dialogBox.bounds.y = hud.bounds.y;
		dialogBox.bounds.x = hud.bounds.x;
		dialogBox.bounds.height = (short) (hud.bounds.height - 6);
		dialogBox.bounds.width = hud.bounds.width;

		dialogBox.flow.clear();
		dialogBox.flow.appendText(GameEngine.mainFont, msg);
		dialogBox.onTick();
	}



	private static final String[] directionNames = { "up", "left", "down", "right" };

	private static final String fielderPrefixes[] = { "fielder-medium-", "topdown-fielder-" };

	private static final String[] resultMessages = { "LBW!", "OUT!", "OUT - LBW!", "WIDE!", "FOUR!", "SIX!" };

	private static FrameSet batterImages;

	private static FrameSet bowlerFrames[];

	private static int aiAimSpeed;

	private static int scorecardScreen;



	private int battingChoice;

	public static int currentView;

	public static boolean autoCamera;

	private int keeperFielderIndex = -1;


	/**
	 * Draws the banner sliding toward a third of the screen width. The message box appears only
	 * once the banner is within two pixels of its place.
	 */
	private void drawOverlay(Graphics graphics) {
		int cwx;

		Graphics gfx = graphics;
		GameState self = this;
		int color = 5601109;

		int y;
		// The box starts 2 pixels above the hud text and never above the top of the screen.
		if ((y = hud.bounds.y + hud.contentBounds.y - 2) < 0) {
			y = 0;
		}

		if (BaseCanvas.screenWidth / 3 - crowdSprite2.getWidth2(0) / 2 < 0) {
			cwx = -(-(BaseCanvas.screenWidth / 3 - crowdSprite2.getWidth2(0) / 2) << 16);
		} else {
			cwx = BaseCanvas.screenWidth / 3 - crowdSprite2.getWidth2(0) / 2 << 16;
		}
		// Each paint closes half the gap, so a start at -40.0 aiming for 60.0 goes to 10, then 35,
		// then 47.5. How fast it settles therefore depends on how often paint runs.
		self.labelOffsetX += cwx - self.labelOffsetX >> 1;
		int posX = self.labelOffsetX < 0 ? -(-self.labelOffsetX >> 16) : self.labelOffsetX >> 16;
		crowdSprite2.drawFrame(gfx, 0, posX, y - crowdSprite2.getHeight2(0));
		int x = cwx - self.labelOffsetX < 0
				? -(-(cwx - self.labelOffsetX) >> 16)
				: cwx - self.labelOffsetX >> 16;
		if (Math.abs(x) <= 2) {
			// Where FrameSet has left clipReset set, the clip is widened to twice the screen and
			// the flag is cleared before drawing shapes. Every shape-drawing method here does the
			// same.
			if (FrameSet.clipReset) {
				gfx.setClip(0, 0, BaseCanvas.screenWidth << 1, BaseCanvas.screenHeight << 1);
				FrameSet.clipReset = false;
			}

			gfx.setColor(color);
			gfx.fillRect(
				hud.bounds.x - 2,
				y,
				hud.bounds.width + 2,
				hud.bounds.height + 2);

			gfx.setColor(0);
			gfx.drawRect(
				hud.bounds.x - 2,
				y,
				hud.bounds.width + 2,
				hud.bounds.height + 2);
			gfx.setColor(21760);
			gfx.drawRect(
				hud.bounds.x - 1,
				y + 1,
				hud.bounds.width,
				hud.bounds.height + 2);

			// A message taller than five lines goes through the scroll box, which scrolls only
			// while the pause menu is not open. A shorter one is painted from the hud.
			if (hud.bounds.height > GameEngine.mainFont.getLineHeight() * 5) {
				if (!isMatchScreen()) {
					MainScreen.scrollText(dialogBox);
				}
				dialogBox.paint(gfx);
			} else {
				hud.paint(gfx);
			}
		}
	}


	/**
	 * The order of steps: arm the one-second key delay, stop while paused, scale the frame time,
	 * and stop again while any screen is open. After that come the pending view, the aim cursor,
	 * the phase's own logic and matchState.update.
	 */
	protected final void tickGame() {
		int a;
		int b;

		if (lastTickTime == -1L) {
			lastTickTime = System.currentTimeMillis() + 1000L;
		}
		if (BaseCanvas.paused) {
			return;
		}

		// 16.16 fixed-point multiply of the frame time by the time scale
		a = Application.frameDelta;
		if (((a ^ timeScale) & 0x8000000) != 0) {
			frameDelta = -((int)((long)-a * timeScale >> 16));
		} else {
			frameDelta = (int)((long)a * timeScale >> 16);
		}

		flags++;
		// Returning here also skips matchState.update, so the match is frozen behind every modal
		// screen.
		if (activeMenu != 0) {
			return;
		}

		if (focusIndex != -1 && (focusOffset -= frameDelta) < 0) {
			setView(focusIndex);
		}
		// Before the ball is ready in phases 4 and 5, the aim moves about 0.833 of the frame time
		// across and twice the frame time up or down. With frameDelta 0.06, that is 0.05 and 0.12.
		if (matchState.phase >= 4 && matchState.phase < 6 && !matchState.ballPrepared) {
			a = (int) ((long) Application.frameDelta * 54613L >> 16);
			b = (int) ((long) Application.frameDelta * 131072L >> 16);

			int mva;
			int step;
			int scaledA;
			int stepY;
			if (matchState.isBatting) {
				// The fielding rating is taken as a percentage and squared. A rating of 80 gives
				// 0.8, so 0.64. That factor scales how fast the aim moves toward its target.
				mva = CricketMatch.fieldingRatings[7];
				if (mva < 0)
					mva = -(-mva << 16);
				else
					mva <<= 16;
				mva /= 100;
				int scaled = (int) ((long) mva * mva >> 16);

				int r2 = (a ^ scaled) & 0x8000000;
				if (r2 != 0) {
					scaledA = -((int) ((long) -a * scaled >> 16));
				}
				else {
					scaledA = (int) ((long) a * scaled >> 16);
				}

				int r3 = (scaledA ^ aiAimSpeed) & 0x8000000;
				 if (r3 != 0) {
					step = -((int) ((long) -scaledA * aiAimSpeed >> 16));
				} else {
					step = (int) ((long) scaledA * aiAimSpeed >> 16);
				}

				int r3b = (b ^ scaled) & 0x8000000;
				if (r3b != 0) {
					stepY = -((int) ((long) -b * scaled >> 16));
				} else {
					stepY = (int) ((long) b * scaled >> 16);
				}

				int absDiff = matchState.spinReset - matchState.strokeSpinX;
				if (absDiff < 0) {
					absDiff = -absDiff;
				}
				// Within one step the aim snaps onto the target. The two comparisons after the
				// snap are then false, so it does not overshoot.
				if (absDiff < step) {
					matchState.strokeSpinX = matchState.spinReset;
				}

				if (matchState.spinReset < matchState.strokeSpinX) {
					matchState.strokeSpinX -= step;
				}

				if (matchState.spinReset > matchState.strokeSpinX) {
					matchState.strokeSpinX += step;
				}

				int diffB = matchState.spinA - matchState.strokeSpinY;
				if (diffB < 0) {
					diffB = -diffB;
				}
				if (diffB < stepY) {
					matchState.strokeSpinY = matchState.spinA;
				}

				if (matchState.spinA < matchState.strokeSpinY) {
					matchState.strokeSpinY -= stepY;
				}

				if (matchState.spinA > matchState.strokeSpinY) {
					matchState.strokeSpinY += stepY;
				}

			} else if (matchState.battingSide == 0 && !matchState.ballPrepared) {
				// The batting player moves the aim directly with direction key bits 2, 4, 1 and 8.
				if ((BaseCanvas.keyFlags & 2) != 0) {
					matchState.strokeSpinX += a;
				}
				if ((BaseCanvas.keyFlags & 4) != 0) {
					matchState.strokeSpinX -= a;
				}
				if ((BaseCanvas.keyFlags & 1) != 0) {
					matchState.strokeSpinY += b;
				}
				if ((BaseCanvas.keyFlags & 8) != 0) {
					matchState.strokeSpinY -= b;
				}

			}

			// Clamped to 0 to 1 in both axes before it is turned into a pitch position.
			matchState.strokeSpinX =
				matchState.strokeSpinX < 0
					? 0
					: matchState.strokeSpinX > 65536
					? 65536
					: matchState.strokeSpinX;

			matchState.strokeSpinY =
				matchState.strokeSpinY < 0
					? 0
					: matchState.strokeSpinY > 65536
					? 65536
					: matchState.strokeSpinY;

			// A 0.5 aim is the middle of the pitch, and the range is stretched by the camera
			// scales. An x aim of 0.25 moves the point +0.25 × camScaleX from the bowling crease.
			int offsetXScaled = 32768 - matchState.strokeSpinX;
			if (((offsetXScaled ^ CricketMatch.camScaleX) & 0x8000000) != 0) {
				offsetXScaled = -((int) ((long) -offsetXScaled * CricketMatch.camScaleX >> 16));
			} else {
				offsetXScaled = (int) ((long) offsetXScaled * CricketMatch.camScaleX >> 16);
			}

			int offsetYScaled = matchState.strokeSpinY - 32768;
			if (((offsetYScaled ^ CricketMatch.camScaleY) & 0x8000000) != 0) {
				offsetYScaled = -((int) ((long) -offsetYScaled * CricketMatch.camScaleY >> 16));
			} else {
				offsetYScaled = (int) ((long) offsetYScaled * CricketMatch.camScaleY >> 16);
			}

			int newBallX = CricketMatch.bowlingCrease[0] + offsetXScaled;
			int newBallY = CricketMatch.bowlingCrease[1] + offsetYScaled;

			// Writes to ballPos only when the point has changed.
			if (matchState.ballPos[0] != newBallX || matchState.ballPos[1] != newBallY) {
				matchState.ballPos[0] = newBallX;
				matchState.ballPos[1] = newBallY;
			}
		}

		switch(matchState.phase) {
			case 0:
				// Each intro step moves on when FIRE goes back up, because the mask uses
				// frameKeyFlags. Holding FIRE therefore does not skip several steps.
				if (((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.frameKeyFlags & 0x10) != 0) {
					if (introStep == 0) {
						introStep = introStep + 1;
					} else if (introStep == 1) {
						int v1 = CricketMatch.randomRange(0, messages.length - 1);
						showMessage(messages[v1]);
						introStep = introStep + 1;
					} else if (introStep == 2) {
						fillFieldRows(0);
						introStep = introStep + 1;
					} else if (introStep == 3) {
						animationFrame = 0;
						dragPosition = 0;
						animTimer = 0;
						coinTossDone = false;
						introStep = introStep + 1;
					} else if (introStep == 4) {
						if (dragPosition == 0) {
							dragPosition = 1;
							// The first press in step 4 starts the spin and draws the landing side
							// at random: below 25 on 0 to 50 gives 0. It also draws the CPU's
							// choice: above 50 on 0 to 100 gives 0, else 1.
							int v1 = CricketMatch.randomRange(0, 50);
							int startVal = 0;
							if (v1 < 25) {
								startVal = 0;
							} else {
								startVal = 1;
							}
							choiceA = startVal;
							v1 = CricketMatch.randomRange(0, 100);
							if (v1 > 50) {
								startVal = 0;
							} else {
								startVal = 1;
							}
							battingChoice = startVal;
						} else if (dragPosition == 2) {
							// After the toss, a winner goes to step 5 to choose. A loser gets the
							// CPU's battingChoice, skips step 5 and goes straight to phase 1.
							if (coinTossDone) {
								animTimer = 0;
								introStep = introStep + 1;
							} else {
								matchState.setInnings(battingChoice);
								introStep = introStep + 2;
								matchState.setPhase(1);
							}
						}
					} else if (introStep == 5) {
						int v1;
						if (animTimer == 0) {
							v1 = 0;
						} else {
							v1 = 1;
						}
						// animTimer 0 (BAT) passes innings 0, and BOWL passes 1. Practice mode
						// goes on to the tips in phase 17 instead of the selection in phase 1.
						matchState.setInnings(v1);
						introStep = introStep + 1;
						if (matchState.gameMode == 5) {
							matchState.setPhase(17);
						} else {
							matchState.setPhase(1);
						}
					}
				} else if (((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.frameKeyFlags & 0x10000) != 0) {
					// The key bit 0x10000 swaps players in step 3. The first press marks the
					// selected row. The second press swaps the marked player's order entry with
					// the selected one and rebuilds the table, keeping the cursor. Picking row 2
					// and then row 5 swaps those two batters.
					if (introStep == 3 && keeperFielderIndex != -1) {
						int r7 = -1;
						int r6 = 0;
						int len = fielderLocked.length;

						while (true) {
							if (r6 >= len) break;

							if (!fielderLocked[r6]) {
								r7 = r6;
								break;
							} else {
								r6++;
							}
						}

						if (r7 == -1) {
							fielderLocked[keeperFielderIndex] = false;
							selectNextRow();
						} else {
							int tmp = matchState.orderIndex[0][r7];
							matchState.orderIndex[0][r7] = matchState.orderIndex[0][keeperFielderIndex];
							matchState.orderIndex[0][keeperFielderIndex] = tmp;
							int top = keeperFielderIndex;
							fillFieldRows(0);
							keeperFielderIndex = top;
						}
					}
				}
			break;
			case 2:
				// Here the mask uses keyFlags, so phase 2 waits for a FIRE press after timer 1.0.
				if (((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags & 0x10) != 0
					&& matchState.timer > 65536) {
					matchState.setPhase(4);
				}
			break;
			case 4:
				if (matchState.battingSide != 1) {
					break;
				}
				// The bowling player's third setup step: two FIRE presses in phase 4 start the
				// run-up in phase 5.
				if (ballsBowled != 2 || matchState.isBowling != false) {
					break;
				}
				matchState.setPhase(5);
			break;
			case 5:
					int accumulatorValue;
					int product;
					int limit;

					if (deliveryType == 0 || deliveryType == 1) {
						if (deliveryType == 0) {
							// Type 0 advances the strip clock at twice frameDelta, and type 1 at
							// exactly frameDelta.
							if (((frameDelta ^ 0x20000) & 0x8000000) != 0) {
								accumulatorValue = -(int) (-frameDelta * 131072L >> 16);
							} else {
								accumulatorValue = (int) (frameDelta * 131072L >> 16);
							}
						} else { // == 1
							if (((frameDelta ^ 0x10000) & 0x8000000) != 0) {
								accumulatorValue = -(int) ((long) -frameDelta << 16 >> 16);
							} else {
								accumulatorValue = (int)((long) frameDelta << 16 >> 16);
							}
						}

						int newAccumulator = accumulator + accumulatorValue;
						accumulator = newAccumulator;
						batterRuns = accumulator;

						int frameLimit = batterFrames.frameCount;
						int scaledLimit = frameLimit < 0 ? -(-frameLimit << 16) : ((frameLimit << 16));

						int xor = (batterRuns ^ scaledLimit) & 0x8000000;
						if (xor != 0) {
							batterRuns = -(int)((long) -batterRuns * scaledLimit >> 16);
						} else {
							batterRuns = (int)((long) batterRuns * scaledLimit >> 16);
						}

						batterRuns = batterRuns < 0 ? -(-batterRuns >> 16) : batterRuns >> 16;
						// When the computed frame is exactly 40, type 0 switches to strip 1 and
						// restarts its clock. Type 1 clamps to the last frame, and type 0
						// otherwise wraps so the strip loops.
						if (batterRuns == 40 && deliveryType == 0) {
							accumulator = 0;
							setBatter(1, 1);
						} else if (deliveryType == 1) {
							limit = batterFrames.frameCount - 1;
							batterRuns = batterRuns < 0 ? 0 : batterRuns > limit ? limit : batterRuns;
						} else {
							while (batterRuns < 0) {
								batterRuns += batterFrames.frameCount - 1 + 1;
							}
							while (batterRuns > batterFrames.frameCount - 1) {
								batterRuns -= batterFrames.frameCount - 1 + 1;
							}
						}
					} else {
						batterRuns = 0;
					}

					updateBatterMotion();

					if (matchState.battingSide == 1) {
						// A less accurate bowler gets a faster sweep: the sway frequency is
						// aimBaseX plus the missing accuracy times aimScale.
						int inaccuracy = 65536 - matchState.lineTarget;
						if (((inaccuracy ^ aimScale) & 0x8000000) != 0) {
							inaccuracy = -(int)((long) -inaccuracy * aimScale >> 16);
						} else {
							inaccuracy = (int)((long) inaccuracy * aimScale >> 16);
						}
						int swaySpeed = aimBaseX + inaccuracy;
							// While cameraMode is 0 the line cursor sways. At 1 the length cursor
							// sways instead. At 2 and above neither moves.
							if (cameraMode == 0) {
							int offset = matchState.timer;
							if (((offset ^ swaySpeed) & 0x8000000) != 0) {
								offset = -(int)((long) -offset * swaySpeed >> 16);
							} else {
								offset = (int)((long) offset * swaySpeed >> 16);
							}
							// The cursor is (sin + 1) halved, so it stays within 0 to 1. A sine of
							// 0 puts it at 0.5, the middle.
							matchState.strokeAngleX = FixedMath.sin(offset) + 65536;

							product = matchState.strokeAngleX ^ 0x8000;
							if ((product & 0x8000000) != 0) {
								matchState.strokeAngleX = -((int)((long) -matchState.strokeAngleX << 15 >> 16));
							} else {
								matchState.strokeAngleX = (int)((long) matchState.strokeAngleX << 15 >> 16);
							}
						} else if (cameraMode == 1) {
							int offset = matchState.timer;
							if (((offset ^ swaySpeed) & 0x8000000) != 0) {
								offset = -(int)((long) -offset * swaySpeed >> 16);
							} else {
								offset = (int)((long) offset * swaySpeed >> 16);
							}
							matchState.strokeAngleY = FixedMath.sin(offset) + 65536;

							product = matchState.strokeAngleY ^ 0x8000;
							if ((product & 0x8000000) != 0) {
								matchState.strokeAngleY = -((int)((long) -matchState.strokeAngleY << 15 >> 16));
							} else {
								matchState.strokeAngleY = (int)((long) matchState.strokeAngleY << 15 >> 16);
							}
						}
					}

					if (matchState.isBowling) {
						// The CPU bowler's cursor moves toward spinB and spinC by half the frame
						// time per tick. It snaps within one step and is then clamped to 0 to 1.
						product = (int)((long) Application.frameDelta * 32768 >> 16); // speed
						int dx = matchState.strokeAngleX - matchState.spinB; // dx
						if (dx < 0) {
							dx = -dx;
						}
						if (dx < product) {
							matchState.strokeAngleX = matchState.spinB;
						}

						int dy = matchState.strokeAngleY - matchState.spinC; // dy
						if (dy < 0) {
							dy = -dy;
						}
						if (dy < product) {
							matchState.strokeAngleY = matchState.spinC;
						}

						if (matchState.strokeAngleX < matchState.spinB) {
							matchState.strokeAngleX += product;
						}
						if (matchState.strokeAngleX > matchState.spinB) {
							matchState.strokeAngleX -= product;
						}
						if (matchState.strokeAngleY < matchState.spinC) {
							matchState.strokeAngleY += product;
						}
						if (matchState.strokeAngleY > matchState.spinC) {
							matchState.strokeAngleY -= product;
						}

						matchState.strokeAngleX = matchState.strokeAngleX < 0
							? 0
							: matchState.strokeAngleX > 65536
							? 65536
							: matchState.strokeAngleX;
						matchState.strokeAngleY = matchState.strokeAngleY < 0
							? 0
							: matchState.strokeAngleY > 65536
							? 65536
							: matchState.strokeAngleY;
					}
					updateBallPosition();

				break;
			case 6:
				updateBatterMotion();
				break;
			case 7:
				// With no shot zone, phase 7 falls through into the phase 8 check, which does not
				// match, and then into phase 9's work.
				if (matchState.shotZone != 0) {
					updateFielderMotion();
					updateBatterMotion();
					break;
				}
			case 8:
				if (matchState.phase == 8) {
					int wicketTargetY = CricketMatch.wicketZone[1] - 65536;
					int stumpMinY = CricketMatch.previousBallPos[1];
					int ballPosY = matchState.ballPosition[1];

					if (stumpMinY <= wicketTargetY && ballPosY >= wicketTargetY) {
						// The time to reach the wicket zone's y. A distance of 1.0 at speed 4.0
						// gives 0.25. An x speed of 2.0 then moves it 0.5 sideways.
						int t = (int)(((long) (CricketMatch.wicketZone[1] - ballPosY) << 16) / matchState.ballVelocity[1]);
						int deltaX;
						if (((t ^ matchState.ballVelocity[0]) & 0x8000000) != 0) {
							deltaX = -((int)((long) -t * matchState.ballVelocity[0] >> 16));
						} else {
							deltaX = (int)((long) t * matchState.ballVelocity[0] >> 16);
						}
						int predictedX = matchState.ballPosition[0] + deltaX;
						int diff = predictedX - CricketMatch.wicketZone[0];
						if (diff < 0) {
							diff = -diff;
						}

						// The keeper dives only when the ball will pass more than 0.9 to one side,
						// and toward that side.
						if (diff > FixedMath.parse("0.9")) {
							if (predictedX > CricketMatch.wicketZone[0]) {
								setStumpsAnim(1, 1);
							} else {
								setStumpsAnim(0, 1);
							}
						}
						// Hides the ball marker from here on. Case 8 then falls into phase 9.
						ballReached = true;
					}
				}
			case 9:
				clampView(matchState.ballPosition);
				updateBalls();
				updateFielderMotion();
				updateBatterMotion();
				updateKeeperMotion();
				a = matchState.ballVelocity[0];
				// The stumps are projected again only while the ball still moves sideways by at
				// least 16 raw units.
				if (!(a > -16) || !(a < 16)) {
					MatrixMath.projectPoint(ballScreenPos, CricketMatch.stumpsPos);
					a = ballScreenPos[0] < 0 ? -(-ballScreenPos[0] >> 16) : ballScreenPos[0] >> 16;
					ballScreenPos[0] = a;

					a = ballScreenPos[1] < 0 ? -(-ballScreenPos[1] >> 16) : ballScreenPos[1] >> 16;
					ballScreenPos[1] = a;
				}
				break;
			case 11:
				if (matchState.swingProgress > 49152 || matchState.isBatting) {
					clampView(matchState.ballPosition);
				}

				if (matchState.ballOutcome == 6) {
					dismissalIndex = 4;
				} else if (matchState.ballOutcome == 7) {
					dismissalIndex = 5;
				} else if (matchState.ballOutcome == 1 || matchState.ballOutcome == 3) {
					dismissalIndex = 1;
				} else if (matchState.ballOutcome == 2) {
					dismissalIndex = 2;
				}

				updateBalls();
				// FIRE after the ball ends: the next ball in phase 1, the innings summary in phase
				// 13 if the innings is closed, or the match summary in phase 15 once the innings
				// has ended.
				if (((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags & 0x10) != 0) {
					if (!matchState.inningsEnded) {
						if (matchState.inningsClosed) {
							matchState.setPhase(13);
						} else {
							matchState.setPhase(1);
						}
					} else {
						matchState.setPhase(15);
					}
				}
				break;
			case 13:
				if (((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags & 0x10) != 0) {
					// Step 0 shows the fielding team's bowling, step 1 the chart and step 2 moves
					// to step 3. At step 3, the next press moves to phase 14.
					if (endStep == 0) {
						a = 1;
						if (matchState.battingSide == 1) {
							a = 0;
						}
						fillBowlingStats(a);
						endStep = endStep + 1;
					} else if (endStep == 1) {
						endStep = endStep + 1;
						layoutPlayfield();
					} else if (endStep != 2) {
						endStep = endStep + 1;
						matchState.setPhase(14);
					} else {
						endStep = endStep + 1;
					}
				}
				break;
			case 15:
				if (((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags & 0x10) != 0) {
					if (endStep == 0) {
						fillBattingStats(1);
						endStep = endStep + 1;
						break;
					} else if (endStep == 1) {
						fillBowlingStats(0);
						endStep = endStep + 1;
						break;
					} else if (endStep == 2) {
						fillBowlingStats(1);
						endStep = endStep + 1;
						break;
					} else if (endStep == 3) {
						layoutPlayfield();
						endStep = endStep + 1;
						break;
					} else {

						boolean hasNextFixture;
						boolean knockedOut;

						a = matchState.fixtureIndex;
						knockedOut = false;
						// In a tournament, a result of 2 for the current fixture knocks the player
						// out. This is read before advanceFixtureIndex moves the index on.
						if (matchState.gameMode == 4 && matchState.fixtureResults[a] == 2) {
							knockedOut = true;
						}

						hasNextFixture = matchState.advanceFixtureIndex();
						if (knockedOut) {
							showDialog("YOU WERE KNOCKED OUT!");
							matchState.resultsDelay = 3000;
						} else {
							if (!hasNextFixture) {

								if (matchState.gameMode == 4) {
									showDialog("YOU WON THE TOURNAMENT!");
								} else if (matchState.gameMode == 3) {
									// series
									if (matchState.fixtureResults[0] == 1 && matchState.fixtureResults[1] == 1) {
										showDialog("YOU WON THE SERIES!");
									} else {
										showDialog("YOU LOST! ");
									}
								} else if (matchState.gameMode != 3
									&& matchState.gameMode != 4
									&& matchState.fixtureResults[0] == 1) {
									showDialog("YOU WON! ");
								} else {
									showDialog("YOU LOST! ");
								}
								matchState.resultsDelay = 3000;
							} else {
								// When another fixture follows, play returns to phase 0 for the
								// next intro.
								matchState.setPhase(0);
							}
						}
						endStep = endStep + 1;
					}
					break;
				}
				break;
			case 16:
				updateBalls();
				updateBatterMotion();
				updateKeeperMotion();
				a = matchState.ballVelocity[0];
				if (!(a > -16) || !(a < 16)) {
					MatrixMath.projectPoint(ballScreenPos, CricketMatch.stumpsPos);
					a = ballScreenPos[0] < 0 ? -(-ballScreenPos[0] >> 16) : ballScreenPos[0] >> 16;
					ballScreenPos[0] = a;
					a = ballScreenPos[1] < 0 ? -(-ballScreenPos[1] >> 16) : ballScreenPos[1] >> 16;
					ballScreenPos[1] = a;
				}
				// Practice mode: FIRE moves on to phase 18, as paint2 also does once the ball
				// settles.
				if (((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags & 0x10) != 0) {
					matchState.setPhase(18);
				}
				break;
			case 17:
				if (((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags & 0x10) != 0) {
					// The first press shows scorecardScreen to the batting player, or starts phase
					// 1 for the bowling player. Any later press starts phase 1.
					if (bowlingTurn == 0) {
						if (matchState.battingSide == 0) {
							showScreen(scorecardScreen);
						} else {
							matchState.setPhase(1);
						}
						bowlingTurn = bowlingTurn + 1;
					} else {
						matchState.setPhase(1);
					}
				}
			break;
			case 18:
				if (((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags & 0x10) != 0) {
					matchState.setPhase(2);
				}
			break;
			default:
			break;
		}
		// Called on every unpaused tick without a modal screen, after the phase's input, so
		// changes made this tick take effect at once.
		matchState.update();
	}



	/**
	 * The matrices, the camera origin and axis, and the fielder animation are rebuilt only when
	 * the view actually changes. Any pending switch is dropped either way, unless locked makes the
	 * method return first.
	 */
	public static void setView(int index) {
		int v1;

		if (locked) {
			return;
		}
		v1 = index;
		if (currentView != v1) {
			loadCamera(v1);
			MatrixMath.setFromBasis(
				fieldPositions,
				MatrixMath.frames[v1][3],
				MatrixMath.frames[v1][0],
				MatrixMath.frames[v1][1],
				MatrixMath.frames[v1][2]);
			MatrixMath.setFrustum(
				fieldTargets,
				MatrixMath.startTimes[v1],
				MatrixMath.endTimes[v1],
				MatrixMath.frameIds[v1],
				FOV);
			MatrixMath.combineMatrices(
				fieldPositions,
				fieldTargets,
				MatrixMath.frames[v1][3],
				MatrixMath.startTimes[v1]);

			ballDirection[0] = MatrixMath.frames[v1][3][0];
			ballDirection[1] = MatrixMath.frames[v1][3][1];
			ballDirection[2] = MatrixMath.frames[v1][3][2];
			ballSpin[0] = MatrixMath.frames[v1][2][0];
			ballSpin[1] = MatrixMath.frames[v1][2][1];
			ballSpin[2] = MatrixMath.frames[v1][2][2];
			currentView = v1;
			// ballInAir is true for every view except 0.
			ballInAir = v1 != 0;

			// The running fielder's clip is picked again for the direction of the ball's velocity,
			// so it uses the new view's side row.
			if (matchState.activeFielder != -1) {
				int shotState = CricketMatch.directionIndex(
					matchState.fielderPos[matchState.activeFielder],
					matchState.ballVelocity);
				setFielderAnim(1, shotState);
			} else {
				setFielderAnim(0, 0);
			}
		}

		focusIndex = -1;
		focusOffset = 0;
	}


	/**
	 * The delay is counted down in the same 16.16 units as frameDelta.
	 */
	public static void setPending(int view, int delay) {
		if (locked) {
			return;
		}
		focusIndex = view;
		focusOffset = delay;
	}


	/**
	 * Rebuilds the shared matrices for the tested view as a side effect. A point counts as visible
	 * when its pixel x is more than 32 from both sides and its y is on screen.
	 */
	private static boolean isInView(int view, int[] point) {
		int screenX;
		int screenY;
		MatrixMath.setFromBasis(fieldPositions, MatrixMath.frames[view][3], MatrixMath.frames[view][0], MatrixMath.frames[view][1], MatrixMath.frames[view][2]);
		MatrixMath.setFrustum(fieldTargets, MatrixMath.startTimes[view], MatrixMath.endTimes[view], MatrixMath.frameIds[view], FOV);
		MatrixMath.combineMatrices(fieldPositions, fieldTargets, MatrixMath.frames[view][3], MatrixMath.startTimes[view]);
		MatrixMath.combineMatrices(fieldPositions, fieldTargets, MatrixMath.frames[view][3], MatrixMath.startTimes[view]);
		MatrixMath.projectPoint(teamScores, point);
		if (teamScores[0] < 0) {
			screenX = -(-teamScores[0] >> 16);
		} else {
			screenX = teamScores[0] >> 16;
		}
		if (teamScores[1] < 0) {
			screenY = -(-teamScores[1] >> 16);
		} else {
			screenY = teamScores[1] >> 16;
		}
		if (screenX <= 32 || screenX >= BaseCanvas.screenWidth - 32 || screenY <= 0 || screenY >= BaseCanvas.screenHeight) {
			return false;
		} else {
			return true;
		}
	}


	public static void clampView(int[] point) {
		if (locked) {
			return;
		}
		// Only when autoCamera is on. From the current view it tries each higher view in turn: if
		// view 0 is off but view 2 shows the point, view 2 is chosen. When none does, it falls
		// back to view 2.
		if (!isInView(currentView, point) && autoCamera) {
			int view = currentView == -1 ? 0 : currentView;
			// try the next views until one shows the point
			while (!isInView(view, point) && view < 3) {
				view++;
			}
			if (view > 2) {
				view = 2;
			}
			// Setting -1 makes setView rebuild even when it is asked for the view it had, since
			// isInView has changed the shared matrices.
			currentView = -1;
			setView(view);
		}
	}


	public static void updateBallPosition() {
		// The cursor point: (aim - 0.5) scaled by keeperScaleX across, and keeperOffsetY plus the
		// scaled length aim along the pitch. An aim of 0.5 sits on x 0. landingCache[2] is left as
		// it is.
		int offsetX = matchState.strokeAngleX - 32768;
		if (((offsetX ^ CricketMatch.keeperScaleX) & 0x8000000) != 0) {
			offsetX = -(int)((long) -offsetX * CricketMatch.keeperScaleX >> 16);
		} else {
			offsetX = (int)((long) offsetX * CricketMatch.keeperScaleX >> 16);
		}

		matchState.landingCache[0] = offsetX;

		int offsetY = matchState.strokeAngleY - 32768;
		if (((offsetY ^ CricketMatch.keeperScaleY) & 0x8000000) != 0) {
			offsetY = -(int)((long) -offsetY * CricketMatch.keeperScaleY >> 16);
		} else {
			offsetY = (int)((long) offsetY * CricketMatch.keeperScaleY >> 16);
		}

		matchState.landingCache[1] = CricketMatch.keeperOffsetY + offsetY;

		MatrixMath.projectPoint(keeperZ, matchState.landingCache);
	}


	private static void drawCaption(Graphics graphics) {
		if (caption != null) {
			captionRenderer.paint(graphics);
		}
	}


	/**
	 * Without the header sprite, a bar one mainFont line tall is filled instead. The title is
	 * always centred in headerHeight.
	 */
	private void drawHeader(Graphics graphics, String text) {
		if (headerBarSprite != null) {
			headerBarSprite.drawFrame(graphics, 0, 0, 0);
		} else {
			boolean bl = FrameSet.clipReset;
			if (true == bl) {
				graphics.setClip(0, 0, BaseCanvas.screenWidth << 1, BaseCanvas.screenHeight << 1);
				FrameSet.clipReset = false;
			}
			int color = 1916509;
			graphics.setColor(color);
			graphics.fillRect(0, 0, BaseCanvas.screenWidth, GameEngine.mainFont.getLineHeight());
		}
		drawCenteredText(graphics, GameEngine.mainFont, text, headerHeight - GameEngine.mainFont.getLineHeight() >> 1);
	}



   private static FrameSet teamSprites[];

   private static FrameSet overlaySprite;

   private static FrameSet boundarySprite;

   private static FrameSet boundaryMarkSprite;


   /**
    * The table's screen rectangle, set by layout. Titles go in the middle of the space above it.
    */
   private Rect bounds = new Rect(0, 0, 0, 0);

   private static int[][] boundaryPositions;

   private static int[][] boundaryMarkPositions;


   private void drawScoreboard(Graphics g) {
      if (matchState.phase <= 12 && matchState.gameMode != 5) {
         if (infoBarSprite != null) {
            infoBarSprite.drawFrame(g, 0, 0, 0);
         }

         // Overs in the header read "OVERS o-b", so 45 balls gives "OVERS 7-3". Nothing is drawn
         // before phase 2.
         String oversText = new StringBuffer().append("OVERS ").append(matchState.ballsFaced[matchState.battingSide] / 6).append("-")
               .append(matchState.ballsFaced[matchState.battingSide] % 6).toString();
         int oversX = screenWidth - GameEngine.mainFont.measureWidth(oversText) - 4;
         int textY = this.headerHeight - GameEngine.mainFont.getLineHeight() >> 1;
         if (matchState.phase > 1) {
            GameEngine.mainFont.drawText(g, oversText, oversX, textY, BaseCanvas.currentClip);
         }

         // The score includes runsThisBall, so runs show before the match adds them.
         String scoreText = new StringBuffer().append("").append(matchState.runsByTeam[matchState.battingSide] + matchState.runsThisBall).append("-")
               .append(matchState.wickets[matchState.battingSide]).toString();
         if (matchState.battingSide == 0) {
            if (matchState.currentOrNextBatter() != -1) {
               scoreText = new StringBuffer().append(scoreText).append(" ").append(CricketMatch.playerNames[0][matchState.currentOrNextBatter()]).toString();
            }
         } else if (matchState.currentOrNextBatter() != -1) {
            scoreText = new StringBuffer().append(scoreText).append(" ").append(CricketMatch.playerNames[1][matchState.currentOrNextBatter()]).toString();
         }

         if (matchState.phase > 1) {
            GameEngine.mainFont.drawText(g, scoreText, 4, textY, BaseCanvas.currentClip);
         }
      }

      // The running prompt shows to the batting player while the ball is in play in phases 7 to 9.
      if (matchState.ballInPlay && matchState.phase > 6 && matchState.phase < 11 && matchState.phase != 10 && matchState.battingSide == 0 && matchState.gameMode != 5) {
         if (matchState.fielderChasing && !matchState.fieldingCompleted) {
            drawCenteredText(g, GameEngine.mainFont, "PRESS 5 OR FIRE", screenHeight / 5);
            drawCenteredText(g, GameEngine.mainFont, "TO ABORT RUNNING", screenHeight / 5 + GameEngine.mainFont.getLineHeight());
         } else {
            drawCenteredText(g, GameEngine.mainFont, "PRESS 5 OR FIRE", screenHeight / 5);
            drawCenteredText(g, GameEngine.mainFont, "TO START RUNNING", screenHeight / 5 + GameEngine.mainFont.getLineHeight());
         }
      }

      if (autoPlay) {
         drawCaption(g);
      } else {
         if (matchState.phase < 11 && (matchState.isStateFielding() && matchState.ballVelocity[2] <= 0 || matchState.fielderInPlay || matchState.ballOutcome == 1)) {
            if (matchState.ballOutcome == 1) {
               drawCenteredText(g, menuFont, "CAUGHT!", screenHeight - menuFont.getLineHeight() >> 1);
            } else {
               // Counts the catch message timer down by frame time on each paint. It never goes
               // below zero.
               matchState.fieldingTimer = 0 > matchState.fieldingTimer - Application.frameDelta ? 0 : matchState.fieldingTimer - Application.frameDelta;
               if (matchState.battingSide == 1) {
                  if (matchState.fieldingTimer > 0) {
                     drawCenteredText(g, GameEngine.loadingFont, matchState.fielderInPlay ? "DROPPED!" : "CATCH...", screenHeight - GameEngine.loadingFont.getLineHeight() >> 1);
                  } else if (!matchState.fielderInPlay) {
                     int promptY = screenHeight / 5;
                     drawCenteredText(g, GameEngine.mainFont, "PRESS 5 OR FIRE", promptY);
                     drawCenteredText(g, GameEngine.mainFont, "TO CATCH BALL", promptY + GameEngine.mainFont.getLineHeight());
                  }
               } else if (matchState.fieldingTimer > 0) {
                  drawCenteredText(g, GameEngine.loadingFont, matchState.fielderInPlay ? "DROPPED!" : "CATCHING!", screenHeight - GameEngine.loadingFont.getLineHeight() >> 1);
               }
            }
         }

         int hintY = (screenHeight * 3 >> 2) - 12;
         if (matchState.battingSide == 1 && matchState.phase >= 5 && matchState.fielderInPlay) {
            String firstLine = "";
            String secondLine = "";
            // After a failed catch by the bowling player, explains whether FIRE was pressed too
            // early or too late.
            if (matchState.lbwCheck) {
               firstLine = "PRESSED TOO";
               secondLine = "EARLY TO CATCH!";
            } else if (matchState.edgeCheck) {
               firstLine = "PRESSED TOO";
               secondLine = "LATE TO CATCH!";
            }

            drawCenteredText(g, GameEngine.loadingFont, firstLine, hintY);
            drawCenteredText(g, GameEngine.loadingFont, secondLine, hintY + GameEngine.loadingFont.getLineHeight());
         }

         if (matchState.phase == 2 && activeMenu == 0) {
            int labelY = screenHeight - menuFont.getLineHeight() >> 1;
            drawCenteredText(g, menuFont, inningsLabels[matchState.battingSide], labelY);
            if (matchState.timer > 98304) {
               drawCenteredText(g, GameEngine.mainFont, "PRESS 5 OR FIRE", screenHeight - (GameEngine.mainFont.getLineHeight() * 5 >> 1));
            }
         }

         // The lines slide in one after another. The first finishes at timer 2/3 and the others
         // start there and finish at 4/3. At timer 0.4 the first line is still 0.4 of the screen
         // width off centre.
         if (matchState.phase == 11 && ballInFlight2 && activeMenu == 0) {
            int summaryY = screenHeight - 4 * menuFont.getLineHeight() >> 1;
            if (matchState.inningsNumber == 0) {
               summaryY += menuFont.getLineHeight();
            }

            // slide-in progress of the summary lines, 16.16 fixed point clamped to [0, 1]
            int lateProgress = matchState.timer * 3 / 2 - 65536 < 0 ? 0
                  : matchState.timer * 3 / 2 - 65536 > 65536 ? 65536 : matchState.timer * 3 / 2 - 65536;
            int lateOffset = (65536 - lateProgress) * screenWidth < 0 ? -(-((65536 - lateProgress) * screenWidth) >> 16)
                  : (65536 - lateProgress) * screenWidth >> 16;
            int earlyProgress = matchState.timer * 3 / 2 < 0 ? 0
                  : matchState.timer * 3 / 2 > 65536 ? 65536 : matchState.timer * 3 / 2;
            int earlyOffset = (65536 - earlyProgress) * screenWidth < 0 ? -(-((65536 - earlyProgress) * screenWidth) >> 16)
                  : (65536 - earlyProgress) * screenWidth >> 16;
            int runs = matchState.runsByTeam[matchState.battingSide];
            int wickets = matchState.wickets[matchState.battingSide];
            drawTextAt(g, GameEngine.pauseFont, "END OF OVER", screenWidth / 2 + earlyOffset, summaryY - menuFont.getLineHeight());
            drawTextAt(g, menuFont, new StringBuffer().append("").append(runs).append(" / ").append(wickets).toString(),
                  screenWidth / 2 - lateOffset, summaryY + menuFont.getLineHeight());
            if (matchState.inningsNumber == 1) {
               int target = matchState.runsByTeam[1 - matchState.battingSide];
               drawTextAt(g, menuFont, new StringBuffer().append("Target: ").append(target).toString(), screenWidth / 2 + lateOffset,
                     summaryY + (menuFont.getLineHeight() << 1));
            }
         }
      }

      if (matchState.phase == 1) {
         this.drawTable(g);
         // The subtraction binds before the shift, so the team name is centred in the space above
         // the table.
         int titleY = this.bounds.y - GameEngine.loadingFont.getLineHeight() >> 1;
         if (matchState.currentBatter() == -1 || matchState.otherBatter() == -1) {
            int team = matchState.battingSide == 0 ? matchState.teamAIndex : matchState.teamBIndex;
            drawCenteredText(g, GameEngine.loadingFont, CricketMatch.oppositionNames[team], titleY);
            if (matchState.battingSide == 0) {
               this.drawHeader(g, "BATTING ORDER");
            } else {
               this.drawHeader(g, "CPU BATTING ORDER");
            }
         } else if (matchState.currentBowler == -1) {
            int team = matchState.battingSide == 1 ? matchState.teamAIndex : matchState.teamBIndex;
            drawCenteredText(g, GameEngine.loadingFont, CricketMatch.oppositionNames[team], titleY);
            if (matchState.battingSide == 1) {
               this.drawHeader(g, "SELECT YOUR BOWLER");
            } else {
               this.drawHeader(g, "CPU SELECTING BOWLER");
            }
         }

         drawCenteredText(g, GameEngine.mainFont, "PRESS 5 OR FIRE", MainScreen.footerY);
      }

      if (matchState.phase == 10) {
         int decisionTime = matchState.currentOver(50);
         int lightFrame;
         // Until 40 units of currentOver(50) have passed, the lights flash, showing frame 0 for 0
         // to 3 and frame 1 for 4 to 7 of each 8. After that the frame shows runOutFlag's
         // decision.
         if (decisionTime > 39) {
            lightFrame = 1 - matchState.runOutFlag;
         } else {
            // flash the lights until the decision is shown
            lightFrame = decisionTime % 8 / 4;
         }

         int lightsX = screenWidth - runoutLightsSprite.getWidth2(0) >> 1;
         int lightsY = BaseCanvas.scaleY(10);
         runoutLightsSprite.drawFrame(g, lightFrame, lightsX, lightsY);
         drawCenteredText(g, GameEngine.mainFont, "THIRD UMPIRE DECISION", lightsY + runoutLightsSprite.getHeight2(0));
      }

      if (activeMenu == SCREEN_STATS) {
         this.drawTable(g);
         this.drawHeader(g, "MATCH SUMMARY");
      }

   }


   /**
    * Draws the fielders, their feet anchored at the projected position. In view 0, players 0 and 1
    * are left to paintOverlays.
    */
   private static void drawFielders(Graphics g) {
      if (ballFrames != null) {
         int halfWidth = 0;
         short height = 0;

         for (int index = 0; index < 11; ++index) {
            // In view 0, players 0 and 1 are not drawn here.
            if ((index != 0 || currentView != 0) && (index != 1 || currentView != 0)) {
               FrameSet sprite;
               int frame;
               // Only the active fielder uses the running clip and its frame. The rest use frame 0
               // of the standing sprite.
               if (index == matchState.activeFielder) {
                  sprite = ballFrames;
                  frame = ballFrame;
               } else {
                  sprite = fielderSprite;
                  frame = 0;
               }

               if (frame > sprite.frameCount - 1) {
                  frame = 0;
               }

               // If the size lookup throws, the previous player's size is kept and the sprite is
               // still drawn.
               try {
                  halfWidth = sprite.getWidth2(frame) >> 1;
                  height = sprite.getHeight2(frame);
               } catch (Exception e) {
               }

               deltaPos[0] = matchState.fielderPos[index][0] - ballDirection[0];
               deltaPos[1] = matchState.fielderPos[index][1] - ballDirection[1];
               deltaPos[2] = matchState.fielderPos[index][2] - ballDirection[2];
               // fixed-point dot product: only players in front of the camera are drawn
               if ((((deltaPos[0] ^ ballSpin[0]) & 0x8000000) != 0 ? -(int) ((long) -deltaPos[0] * ballSpin[0] >> 16)
                     : (int) ((long) deltaPos[0] * ballSpin[0] >> 16)) + (((deltaPos[1] ^ ballSpin[1]) & 0x8000000) != 0
                     ? -(int) ((long) -deltaPos[1] * ballSpin[1] >> 16) : (int) ((long) deltaPos[1] * ballSpin[1] >> 16)) + (((deltaPos[2]
                     ^ ballSpin[2]) & 0x8000000) != 0 ? -(int) ((long) -deltaPos[2] * ballSpin[2] >> 16)
                     : (int) ((long) deltaPos[2] * ballSpin[2] >> 16)) > 0) {
                  MatrixMath.projectPoint(ballScreenPos, matchState.fielderPos[index]);
                  ballScreenPos[0] = ballScreenPos[0] < 0 ? -(-ballScreenPos[0] >> 16) : ballScreenPos[0] >> 16;
                  ballScreenPos[1] = ballScreenPos[1] < 0 ? -(-ballScreenPos[1] >> 16) : ballScreenPos[1] >> 16;
                  sprite.drawFrame(g, frame, ballScreenPos[0] - halfWidth, ballScreenPos[1] - height);
               }
            }
         }
      }

   }


   private static void drawTrail(Graphics g, boolean limitToRow, int x, int y) {
      int current = 0;
      if (FrameSet.clipReset) {
         g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
         FrameSet.clipReset = false;
      }

      // Either the whole recorded path or, during the replay, the points up to the segment
      // rowIndex has reached.
      int count = limitToRow ? rowIndex + 1 : matchState.pathCount;

      for (int point = 0; point < count; ++point) {
         MatrixMath.projectPoint(cameraPaths[current], matchState.pathHistory[point]);
         inningsTotals[current] = MatrixMath.camera.distance(matchState.pathHistory[point]);
         // A segment is drawn only from the second point on, and only when both ends have positive
         // depth, that is, both lie in front of the camera.
         if (point > 0 && inningsTotals[current] > 0 && inningsTotals[1 - current] > 0) {
            // shade by the height of the ball, 16.16 fixed point
            int height = (int) (((long) matchState.pathHistory[point][2] << 16) / 393216L);
            // The colour follows the ball's height divided by 6.0, clamped to 0 to 1 and then
            // squared. A height of 3.0 gives 0.25. That value mixes the two colours passed in.
            int shade = height < 0 ? 0 : height > 65536 ? 65536 : height;
            g.setColor(ColorBlend.blendColor(((shade ^ shade) & 0x8000000) != 0 ? -(int) ((long) -shade * shade >> 16)
                  : (int) ((long) shade * shade >> 16), x, y));
            int fromX = cameraPaths[current][0] < 0 ? -(-cameraPaths[current][0] >> 16) : cameraPaths[current][0] >> 16;
            int fromY = cameraPaths[current][1] < 0 ? -(-cameraPaths[current][1] >> 16) : cameraPaths[current][1] >> 16;
            int toX = cameraPaths[1 - current][0] < 0 ? -(-cameraPaths[1 - current][0] >> 16) : cameraPaths[1 - current][0] >> 16;
            int toY = cameraPaths[1 - current][1] < 0 ? -(-cameraPaths[1 - current][1] >> 16) : cameraPaths[1 - current][1] >> 16;
            g.drawLine(fromX, fromY, toX, toY);
            // A second line one pixel to the right makes the trail two pixels wide.
            g.drawLine(fromX + 1, fromY, toX + 1, toY);
         }

         cameraPaths[1 - current][0] = cameraPaths[current][0];
         cameraPaths[1 - current][1] = cameraPaths[current][1];
         inningsTotals[1 - current] = inningsTotals[current];
         current = 1 - current;
      }

      // Closes the trail with a segment from the last recorded point to the ball's current
      // position.
      MatrixMath.projectPoint(cameraPaths[current], matchState.ballPosition);
      inningsTotals[current] = MatrixMath.camera.distance(matchState.ballPosition);
      if (inningsTotals[current] > 0 && inningsTotals[1 - current] > 0) {
         int fromX = cameraPaths[current][0] < 0 ? -(-cameraPaths[current][0] >> 16) : cameraPaths[current][0] >> 16;
         int fromY = cameraPaths[current][1] < 0 ? -(-cameraPaths[current][1] >> 16) : cameraPaths[current][1] >> 16;
         int toX = cameraPaths[1 - current][0] < 0 ? -(-cameraPaths[1 - current][0] >> 16) : cameraPaths[1 - current][0] >> 16;
         int toY = cameraPaths[1 - current][1] < 0 ? -(-cameraPaths[1 - current][1] >> 16) : cameraPaths[1 - current][1] >> 16;
         g.drawLine(fromX, fromY, toX, toY);
         g.drawLine(fromX + 1, fromY, toX + 1, toY);
      }

   }


   public static void suspendDrawing() {
      ballReached = true;
   }


   public static void resumeDrawing() {
      ballReached = false;
   }


   // At the end of an over the bowler step starts again from the first delivery.
   public static void onOverEnd() {
      bowlerCursor = 0;
   }


   private static void drawBallMarker(Graphics g) {
      if (ballReached) {
         return;
      }

      // Drawn when the ball is beyond the camera point, or in any view other than 0. The ball
      // frame grows with its projected size.
      if (matchState.ballPosition[1] > ballDirection[1] || ballInAir) {
         // half of the perspective scale, 16.16 fixed point
         int offset = ((CricketMatch.perspectiveScale ^ 0x8000) & 0x8000000) != 0 ? -(int) ((long) -CricketMatch.perspectiveScale << 15 >> 16)
               : (int) ((long) CricketMatch.perspectiveScale << 15 >> 16);
         // Offsets the ball by half perspectiveScale along the view's axis frames[v][1]. How far
         // that moves on screen becomes the size.
         markerPos[0] = matchState.ballPosition[0] + (((MatrixMath.frames[currentView][1][0] ^ offset) & 0x8000000) != 0
               ? -(int) ((long) -MatrixMath.frames[currentView][1][0] * offset >> 16)
               : (int) ((long) MatrixMath.frames[currentView][1][0] * offset >> 16));
         markerPos[1] = matchState.ballPosition[1] + (((MatrixMath.frames[currentView][1][1] ^ offset) & 0x8000000) != 0
               ? -(int) ((long) -MatrixMath.frames[currentView][1][1] * offset >> 16)
               : (int) ((long) MatrixMath.frames[currentView][1][1] * offset >> 16));
         markerPos[2] = matchState.ballPosition[2] + (((MatrixMath.frames[currentView][1][2] ^ offset) & 0x8000000) != 0
               ? -(int) ((long) -MatrixMath.frames[currentView][1][2] * offset >> 16)
               : (int) ((long) MatrixMath.frames[currentView][1][2] * offset >> 16));
         MatrixMath.projectPoint(fielderX, markerPos);
         int offsetY = fielderX[1];
         MatrixMath.projectPoint(fielderX, matchState.ballPosition);
         int ballX = fielderX[0] < 0 ? -(-fielderX[0] >> 16) : fielderX[0] >> 16;
         int ballY = fielderX[1] < 0 ? -(-fielderX[1] >> 16) : fielderX[1] >> 16;
         // sprite frame follows the projected size of the offset
         int screenSize = fielderX[1] - offsetY < 0 ? -(fielderX[1] - offsetY) : fielderX[1] - offsetY;
         int frameSize = screenSize < 0 ? -(-screenSize >> 16) : screenSize >> 16;
         // A projected difference of 5 pixels gives frame 5. The frame is kept between 2 and the
         // last frame.
         int frame = frameSize < 2 ? 2 : frameSize > ballSprite.frameCount - 1 ? ballSprite.frameCount - 1 : frameSize;
         markerPos[0] = matchState.ballPosition[0];
         markerPos[1] = matchState.ballPosition[1];
         markerPos[2] = matchState.ballPosition[2];
         // The shadow sits on the ground below the ball (z 0) and uses the same frame.
         markerPos[2] = 0;
         MatrixMath.projectPoint(fielderY, markerPos);
         int shadowX = fielderY[0] < 0 ? -(-fielderY[0] >> 16) : fielderY[0] >> 16;
         int shadowY = fielderY[1] < 0 ? -(-fielderY[1] >> 16) : fielderY[1] >> 16;
         ballShadowSprite.drawFrame(g, frame, shadowX - (ballShadowSprite.getWidth2(frame) >> 1), shadowY - (ballShadowSprite.getHeight2(frame) >> 1));
         ballSprite.drawFrame(g, frame, ballX - (ballSprite.getWidth2(frame) >> 1), ballY - (ballSprite.getHeight2(frame) >> 1));
      }

   }


   private static void drawOverlaySprites(Graphics g) {
      if (FrameSet.clipReset) {
         g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
         FrameSet.clipReset = false;
      }

      if (pitchImage != null) {
         g.drawImage(pitchImage, 0, screenHeight - pitchImage.getHeight(), 20);
      }

      int index;
      if (cameraIndex == 2 && (flags & 8) != 0) {
         if (boundarySprite != null) {
            for (index = 0; index < boundarySprite.frameCount; ++index) {
               if (screenWidth == 240) {
                  boundarySprite.drawFrame(g, index, boundaryPositions[index][0], boundaryPositions[index][1]);
               }
            }
         }
      } else if (cameraIndex == 1 && (flags & 8) != 0 && boundaryMarkSprite != null) {
         for (index = 0; index < boundaryMarkSprite.frameCount; ++index) {
            if (screenWidth == 240) {
               boundaryMarkSprite.drawFrame(g, index, boundaryMarkPositions[index][0], boundaryMarkPositions[index][1]);
            }
         }
      }

   }



    private int dismissalOffset = 0;


    /**
     * Multiplies two 16.16 fixed-point values.
     */
    private static int fixedMul(int a, int b) {
        // Rounds toward zero: raw -1 times 0.5 gives 0 here, where a plain shift would give -1.
        // The sign test reads bit 27, which matches the sign while both values lie between -2048.0
        // and 2048.0. The same expression appears written out throughout this class.
        return ((a ^ b) & 0x8000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
    }


    /**
     * Converts a 16.16 fixed-point value to an int, rounding toward zero.
     */
    private static int fixedToInt(int value) {
        // Rounds toward zero, so -1.5 gives -1 where >> 16 alone would give -2.
        return value < 0 ? -(-value >> 16) : value >> 16;
    }


    /**
     * A minimap of the ground in a bottom corner, with yellow fielders and a red ball from phase
     * 6.
     */
    private static void drawFieldMarkers(Graphics g2d) {
        // Field size in 16.16 fixed point
        int mapSizeX = 7864320;
        int mapSizeY = 8650752;
        // The zoom is scaleY(96) times 546/65536. At scale 1 that is 52416, about 0.8, so the
        // 120.0 by 132.0 field maps to 96 by 105 pixels.
        final int mapZoom = fixedMul(scaleY(96) << 16, 546);

        int scaledW = fixedToInt(fixedMul(mapSizeX, mapZoom));
        int scaledH = fixedToInt(fixedMul(mapSizeY, mapZoom));

        int borderX = scaleY(10);
        // The two screenWidth terms cancel where the oval is drawn, so its left edge sits borderX
        // from the left side.
        int mapX = scaledW - screenWidth + borderX;
        int mapY = screenHeight - scaledH - scaleY(10);

        if (FrameSet.clipReset) {
            g2d.setClip(0, 0, screenWidth << 1, screenHeight << 1);
            FrameSet.clipReset = false;
        }
        g2d.setColor(0xCCCCCC);
        g2d.drawRoundRect(screenWidth - scaledW + mapX, mapY, scaledW, scaledH, scaledW, scaledH);
        int mapCenterX = screenWidth - scaledW / 2 + mapX;
        int mapCenterY = mapY + scaledH / 2;
        int mapLengthX = fixedToInt(fixedMul(CricketMatch.pitchLength, mapZoom));
        int mapLengthY = fixedToInt(fixedMul(CricketMatch.halfWidth, mapZoom));
        g2d.drawRect(mapCenterX - mapLengthX / 2, mapCenterY - mapLengthY / 2, mapLengthX, mapLengthY);
        // Fielder positions (yellow)
        g2d.setColor(0xFFFF00);
        for (int i = 0; i < 11; i++) {
            int fx = mapCenterX + fixedToInt(fixedMul(matchState.fielderPos[i][0], mapZoom));
            // The y axis is flipped, so larger field y values are drawn higher on the map.
            int fy = mapCenterY - fixedToInt(fixedMul(matchState.fielderPos[i][1], mapZoom));
            g2d.fillRect(fx - 1, fy - 1, 2, 2);
        }
        // Ball position (red)
        if (matchState.phase >= 6) {
            g2d.setColor(0xFF0000);
            int bx = mapCenterX + fixedToInt(fixedMul(matchState.ballPos[0], mapZoom));
            int by = mapCenterY - fixedToInt(fixedMul(matchState.ballPos[1], mapZoom));
            g2d.fillRect(bx - 2, by - 2, 3, 3);
        }
    }


    private void paintOverlays(Graphics g2d) {

        // The ball is drawn once, just before the first figure that stands in front of it.
        boolean ballDrawn=false;
        if (matchState.gameMode != 5) {
            if (matchState.ballPos[1] > matchState.fielderPos[1][1]) {
                drawBallMarker(g2d);
                ballDrawn=true;
            }
            // The keeper is drawn at the screen offset between the wicket zone and player 1's
            // position, plus that animation frame's keeper.bin offset.
            MatrixMath.projectPoint(ballPosB, CricketMatch.wicketZone);
            MatrixMath.projectPoint(ballPosA, matchState.fielderPos[1]);

            int snx = fixedToInt(ballPosA[0] - ballPosB[0]);
            int sny = fixedToInt(ballPosA[1] - ballPosB[1]);
            int fx = bowlFrame;
            if (mirrored) fx <<= 1; // *2
            ballSprites[bowlSpriteIndex].drawFrame(
                g2d,
                bowlFrame,
                snx + bowlOffsets[fx][0],
                sny + scaleY(bowlOffsets[fx][1])
            );
        }

        if (matchState.ballPos[1] > CricketMatch.battingCrease[1] && ballDrawn==false) {
            drawBallMarker(g2d);
            ballDrawn=true;
        }

        g2d.setColor(0xFF);

        // Crowd sprite
        MatrixMath.projectPoint(fielderY, CricketMatch.battingCrease);

        // The frame is bowlerReady clamped to the strip. It is drawn at the projected batting
        // crease, feet down.
        int c = bowlerReady;
        if (c < 0) c = 0;
        else if (c > crowdSprite.frameCount - 1) c = crowdSprite.frameCount - 1;

        int cx = fixedToInt(fielderY[0]);
        int cy = fixedToInt(fielderY[1]);

        crowdSprite.drawFrame(
            g2d,
            c,
            cx - (crowdSprite.getWidth2(c) >> 1),
            cy - crowdSprite.getHeight2(c)
        );

        if (bowlerReady > 0) {
            int bs = (animTick >> 6);
            for (int i = 0; i < 2; i++) {
                MatrixMath.projectPoint(fielderY, fielderOffsets[i]);

                // The two bails show different frames of four, stepping every 64 units of
                // animTick.
                int bailFrame = (bs + i) & 0x3;
                int px = fixedToInt(fielderY[0]);
                int py = fixedToInt(fielderY[1]);

                bailSprite.drawFrame(
                    g2d,
                    bailFrame,
                    px - (bailSprite.getWidth2(0) >> 1),
                    py - (bailSprite.getHeight2(0) >> 1)
                );
            }
        }

        if (matchState.ballPos[1] > matchState.batterPos[1] && ballDrawn==false) {
            drawBallMarker(g2d);
            ballDrawn=true;
        }

        if (matchState.phase != 1
            && matchState.phase != 13
            && matchState.phase != 14
            && matchState.phase != 15
            && matchState.phase != 11) {

            // Show manual indicator when toggle is on
            if (aimIndex != -1 && matchState.shotFlag && impactSprite != null) {
            // aimPos holds 16.16 screen values and is turned into pixels here.
            int aimDisplayX = fixedToInt(aimPos[0]);
            int aimDisplayY = fixedToInt(aimPos[1]);

                impactSprite.drawFrame(g2d, aimIndex, aimDisplayX - (impactSprite.getWidth2(0) >> 1), aimDisplayY - (impactSprite.getHeight2(0) >> 2));
            }

            int batterIdx = matchState.currentOrNextBatter();
            if (bowlerSprite != null && batterIdx != -1) {
                MatrixMath.projectPoint(keeperX, CricketMatch.bowlingCrease);
                MatrixMath.projectPoint(cameraBounds, matchState.batterPos);

                // The batter is drawn at the offset between the bowling crease and the batter,
                // projected, plus that frame's batter.bin offset. The frame is clamped to the
                // strip first.
                int bw = fixedToInt(cameraBounds[0] - keeperX[0]);
                int bh = fixedToInt(cameraBounds[1] - keeperX[1]);

                int side = (matchState.battingSide == 0) ? 0 : 1;

                if (batFrame > bowlerSprite.frameCount - 1) batFrame = bowlerSprite.frameCount - 1;

                int idx = batFrame;

                if (mirrored) idx = (idx << 1); // *2

                // A batter with handedness 1 is drawn as loaded. Any other batter is drawn with
                // transform 2, and the x offset is reflected across the screen width.
                if (CricketMatch.batterHandedness[side][batterIdx] == 1) {
                    int offX = batOffsets[idx][0];
                    int offY = batOffsets[idx][1];
                    bowlerSprite.drawFrame(
                        g2d,
                        batFrame,
                        bw + offX,
                        bh + offY
                    );
                } else {
                    // Mirrored drawing
                    int mirX = screenWidth - batOffsets[idx][0] - bowlerSprite.getWidth2(batFrame);
                    int offY = batOffsets[idx][1];
                    int tf = 2;
                    bowlerSprite.drawFrameTransformed(
                        g2d,
                        batFrame,
                        bw + mirX,
                        bh + offY,
                        tf
                    );
                }
            }
        }

        if (ballDrawn==false) {
            drawBallMarker(g2d);
            ballDrawn=true;
        }

        // The delivery name, icon, pitch cursor and line arrow are drawn only once both a bowler
        // and a batter are set.
        if (matchState.currentBowler != -1 && matchState.currentOrNextBatter() != -1) {
            if (matchState.phase == 4) {
                if (!matchState.isBowling) {
                    if (ballsBowled == 0) {
                        int arrows = 0;
                        // Bit 256 shows there is a lower choice and 0x200 a higher one, so the
                        // arrows appear only where a move is possible.
                        if (matchState.deliveryLine > 0) arrows |= 256;
                        if (matchState.deliveryLine < 3) arrows |= 0x200;
                        drawBoxedText(g2d, GameEngine.mainFont, "BOWLER POSITION", (screenHeight - GameEngine.mainFont.getLineHeight()) >> 1, arrows);
                    } else if (ballsBowled == 1) {
                        int arrows = 0;
                        if (bowlerCursor > 0) arrows |= 256;
                        if (bowlerCursor < matchState.fielderOrderCount - 1) arrows |= 0x200;
                        drawBoxedText(g2d, GameEngine.mainFont, "CHOOSE BOWL TYPE", (screenHeight - GameEngine.mainFont.getLineHeight()) >> 1, arrows);
                    }
                }
            }

            int side = (matchState.battingSide == 0) ? 0 : 1;

            boolean lhBat = CricketMatch.batterHandedness[side][matchState.currentOrNextBatter()] == 1;

            int yVal = scaleY(5) + dismissalOffset;
            // The name table depends on the batter's hand, so the same delivery can read
            // differently for left and right handers.
            String mt = lhBat ? CricketMatch.shotNames[matchState.deliveryType]
                : CricketMatch.shotNamesAlt[matchState.deliveryType];
            if (matchState.gameMode == 5) {
                // Mode 5: text drawn on a dark box
                int textX = scaleX(5);
                int textY = yVal;
                BitmapFont fnt = GameEngine.mainFont;
                short tw = fnt.measureWidth(mt);
                short th = fnt.getLineHeight();
                int pad = 1;
                g2d.setColor(0x444444);
                g2d.fillRect(textX - pad, textY, tw + 3, th);
                g2d.setColor(0x000000);
                g2d.drawRect(textX - pad, textY - pad, tw + 2, th);
                fnt.drawText(g2d, mt, (short) textX, (short) textY, BaseCanvas.currentClip);
            } else if (matchState.phase != 1
                && matchState.phase != 13
                && matchState.phase != 14
                && matchState.phase != 15
                && matchState.phase != 11) {
                GameEngine.mainFont.drawText(g2d, mt, (short) scaleX(5), (short) yVal, BaseCanvas.currentClip);
            }
            int bannerY = yVal + GameEngine.mainFont.getLineHeight() + 3;

            bowlingTypeSprite.drawFrame(g2d, matchState.deliveryType, 5, bannerY);
            // The cursor is drawn from the second setup press on, or from phase 5. It is projected
            // again each paint only in phases 5 to 10.
            if (ballsBowled > 1 || matchState.phase >= 5) {
                if (matchState.phase >= 5 && matchState.phase < 11) {
                    updateBallPosition();
                    overlayX = fixedToInt(keeperZ[0]);

                    marginValue = fixedToInt(keeperZ[1]);

                    cursorSprite.drawFrame(g2d, 0, overlayX - (cursorSprite.getWidth2(0) >> 1), marginValue - (cursorSprite.getHeight2(0) >> 1));
                }
            }
            int step = (screenWidth >> 1) / 5;
            int seg = (matchState.deliveryLine > 1) ? (matchState.deliveryLine - 1) : (matchState.deliveryLine - 2);
            int arrowX = (screenWidth >> 1) + seg * step - (bowlingArrowSprite.getWidth2(0) >> 1);
            if (matchState.phase >= 5 && matchState.phase <= 11 && batterFrames != null) {
                // The bowler strip goes in the left corner for the two lines left of centre and in
                // the right corner otherwise. It is mirrored when the bowler's handedness is not
                // 1.
                int sfx = seg < 0 ? 5 : (screenWidth - 5) - batterFrames.getWidth2(0);
                int sfy = screenHeight - batterFrames.getHeight2(0) - 15;
                boolean bhLeft = CricketMatch.bowlerHandedness[1 - side][matchState.currentBowler] == 1;
                if (bhLeft) {
                    batterFrames.drawFrame(g2d, batterRuns, sfx, sfy);
                } else {
                    batterFrames.drawFrameTransformed(g2d, batterRuns, sfx, sfy, 2);
                }
                if (FrameSet.clipReset) {
                    g2d.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                    FrameSet.clipReset = false;
                }
                g2d.setColor(0xFFFFFF);
                g2d.drawRect(sfx, sfy, batterFrames.getWidth2(batterRuns) - 1, batterFrames.getHeight2(batterRuns) - 1);
            }
            if (matchState.phase >= 2 && matchState.phase <= 6) {
                int arrowFrame = 3 - matchState.deliveryLine >> 1;
                bowlingArrowSprite.drawFrame(
                    g2d, arrowFrame,
                    arrowX,
                    screenHeight - bowlingArrowSprite.getHeight2(0) - 15);
            }

        }
    }


    /**
     * Draws text centred horizontally on the screen at the given y.
     */
    public static void drawCenteredText(Graphics g2d, BitmapFont f, String s, int y) {
        // Centres by measured width. The subtraction binds before the shift.
        short w = f.measureWidth(s);
        f.drawText(g2d, s, (short) (screenWidth - w >> 1), (short) y, BaseCanvas.currentClip);
    }


    /**
     * Draws text centred horizontally on x, with its top at y.
     */
    private static void drawTextAt(Graphics g2d, BitmapFont f, String s, int x, int y) {
        short w = f.measureWidth(s);
        f.drawText(g2d, s, (short) (x - (w >> 1)), (short) y, BaseCanvas.currentClip);
    }


    /**
     * Draw text centered with arrows
     */
    private static void drawBoxedCenteredText(Graphics g2d, BitmapFont f, String s, int y) {
        short w = f.measureWidth(s);
        short h = f.getLineHeight();
        int x = (screenWidth - w) >> 1;
        f.drawText(g2d, s, (short) x, (short) y, BaseCanvas.currentClip);
        // 768 is 256 | 0x200, so both arrows are always drawn.
        MainScreen.paintArrows(g2d, x, y, w, h, 768);
    }


    /**
     * Draws text centred on the screen with the arrows selected by mask.
     */
    private static void drawBoxedText(Graphics g2d, BitmapFont f, String s, int y, int mask) {
        short w = f.measureWidth(s);
        short h = f.getLineHeight();
        int x = (screenWidth - w) >> 1;
        f.drawText(g2d, s, (short) x, (short) y, BaseCanvas.currentClip);
        MainScreen.paintArrows(g2d, x, y, w, h, mask);
    }



    private static FrameSet[] keeperAnims;

    private static FrameSet coinSprite;

    private static ClippedView teamLabel;

    private static ClippedView scoreLabel;

    private static ClippedView commentaryLabel;

    private static ClippedView ballLabel;

    private static ClippedView deliveryLabel;

    public static int menuScreenId = SCREEN_MATCH;

    private static int fieldersScreenId = SCREEN_TEAMS;

    private static int infoScreenId = SCREEN_STATS;

    private static int bowlingScreenId = SCREEN_SCORECARD;

    private static int tipScreenId = SCREEN_HELP;


    /**
     * Scratch space in paint2 for the ball position reflected through the origin and its
     * projection.
     */
    private int[] bowlerScores = new int[3];

    private int[] fielderScores = new int[4];


    /**
     * Draws one frame. Modal screens (fielders, menu, tip, bowling, info) are chosen by
     * activeMenu; otherwise matchState.phase chooses the view. This method also changes state:
     * it advances the coin and label animations, updates the open menu, and moves phase 16 on to
     * 18. Calling it more often per tick therefore speeds those up.
     */
    public final void paint2(Graphics graphics) {
        if (activeMenu == fieldersScreenId) {
            drawOverlay(graphics);
            if (matchState.battingSide == 1) {
                drawCenteredText(graphics, GameEngine.loadingFont, "CHANGE FIELDERS", GameEngine.loadingFont.getLineHeight() >> 1);
                // The bowling player steps through six field styles, and the arrows show which way
                // is still open.
                int arrows = 0;
                if (matchState.bowlerIndex > 0) {
                    arrows = 256;
                }
                if (matchState.bowlerIndex < 5) {
                    arrows |= 0x200;
                }
                drawBoxedText(graphics, GameEngine.mainFont, CricketMatch.styleNames[matchState.bowlerIndex],
                        GameEngine.loadingFont.getLineHeight() << 1, arrows);
            } else {
                drawCenteredText(graphics, GameEngine.loadingFont, "VIEWING FIELDERS", GameEngine.loadingFont.getLineHeight() >> 1);
            }
            // Every fielder is drawn centred with a 10-pixel ring, not feet-anchored as in
            // drawFielders.
            for (int fielder = 0; fielder < 11; fielder++) {
                int[] position = matchState.fielderPos[fielder];
                MatrixMath.projectPoint(cameraPaths[0], position);
                int screenX = cameraPaths[0][0] < 0 ? -(-cameraPaths[0][0] >> 16) : cameraPaths[0][0] >> 16;
                int screenY = cameraPaths[0][1] < 0 ? -(-cameraPaths[0][1] >> 16) : cameraPaths[0][1] >> 16;
                int halfWidth = fielderSprite.getWidth2(0) >> 1;
                int halfHeight = fielderSprite.getHeight2(0) >> 1;
                fielderSprite.drawFrame(graphics, 0, screenX - halfWidth, screenY - halfHeight);
                graphics.setColor(16777215);
                graphics.drawArc(screenX - 5, screenY - 5, 10, 10, 0, 360);
            }
        } else {
            drawOverlay(graphics);
            if (matchState.phase == 0 && !autoPlay) {
                String title = null;
                if (introStep == 0) {
                    this.drawTable(graphics);
                    title = "FIXTURES";
                } else if (introStep == 1) {
                    int topY = BaseCanvas.screenHeight - 3 * menuFont.getLineHeight() >> 1;
                    // The slide is tied to paint calls through frameDelta. Each name starts a full
                    // screen width off centre, on opposite sides, and reaches the centre at 1.0.
                    this.labelSlideOffset += Application.frameDelta;
                    int slide = this.labelSlideOffset < 0 ? 0 : this.labelSlideOffset > 65536 ? 65536 : this.labelSlideOffset;
                    int offsetX = (65536 - slide) * BaseCanvas.screenWidth < 0
                            ? -(-((65536 - slide) * BaseCanvas.screenWidth) >> 16)
                            : (65536 - slide) * BaseCanvas.screenWidth >> 16;
                    drawTextAt(graphics, menuFont, CricketMatch.oppositionNames[matchState.teamAIndex], BaseCanvas.screenWidth / 2 - offsetX, topY);
                    drawCenteredText(graphics, menuFont, "VS", topY + menuFont.getLineHeight());
                    drawTextAt(graphics, menuFont, CricketMatch.oppositionNames[matchState.teamBIndex], BaseCanvas.screenWidth / 2 + offsetX,
                            topY + (menuFont.getLineHeight() << 1));
                    if (matchState.gameMode == 0) {
                        title = "ONE DAY INTERNATIONAL";
                    } else if (matchState.gameMode == 4) {
                        title = "TOURNAMENT";
                    } else if (matchState.gameMode == 2) {
                        title = "20-20";
                    } else if (matchState.gameMode == 3) {
                        title = "TRIANGLE SERIES";
                    }
                } else if (introStep == 2) {
                    this.drawOverlay(graphics);
                    title = "PRE-MATCH TIP";
                } else if (introStep == 3) {
                    this.drawTable(graphics);
                    title = "DECIDE BATTING ORDER";
                } else if (introStep == 4) {
                    // A call of tails (animTimer 1) starts three frames further into the spin
                    // strip.
                    int startFrame = this.animTimer == 1 ? 3 : 0;
                    // The spin runs 18 frames, or 21 when the coin lands on side 1. Both numbers
                    // are taken modulo the strip length, so the last frame shows that side.
                    int lastFrame = (this.choiceA == 1 ? 3 : 0) + 18;
                    int coinHeight = BaseCanvas.scaleY(64);
                    if (this.coinTossAnim != null) {
                        coinHeight = this.coinTossAnim.getHeight2(0);
                        int frame;
                        int restY;
                        int drawY;
                        if (this.animationFrame >= lastFrame) {
                            frame = lastFrame % this.coinTossAnim.frameCount;
                            restY = BaseCanvas.screenHeight - this.coinTossAnim.getHeight2(frame) >> 1;
                            drawY = restY;
                        } else {
                            frame = (startFrame + this.animationFrame) % this.coinTossAnim.frameCount;
                            // 16.16 fixed point: the coin rises then falls back to the centre line
                            int centerY;
                            int baseY = (centerY = BaseCanvas.screenHeight - this.coinTossAnim.getHeight2(frame) >> 1) < 0
                                    ? -(-centerY << 16) : centerY << 16;
                            int lift = -BaseCanvas.scaleY(100) < 0 ? -(BaseCanvas.scaleY(100) << 16) : -BaseCanvas.scaleY(100) << 16;
                            int progress;
                            // progress is frame / lastFrame. For the first half, remaining = 1 -
                            // 2·progress, and the coin rises by (1 - remaining³) of scaleY(100).
                            // At progress 0.25 it is 87.5% of the way up, and at 0.5 it is at the
                            // top.
                            if ((progress = (int) (((long) (this.animationFrame < 0 ? -(-this.animationFrame << 16) : this.animationFrame << 16) << 16)
                                    / (lastFrame < 0 ? -(-lastFrame << 16) : lastFrame << 16))) < 32768) {
                                int remaining = 65536 - (((progress ^ 0x20000) & 0x8000000) != 0 ? -(int) (-progress * 131072L >> 16)
                                        : (int) (progress * 131072L >> 16));
                                int ease;
                                drawY = ((((ease = 65536 - (((remaining ^ (((remaining ^ remaining) & 0x8000000) != 0
                                        ? -(int) ((long) -remaining * remaining >> 16) : (int) ((long) remaining * remaining >> 16)))
                                        & 0x8000000) != 0
                                        ? -(int) ((long) -remaining * (((remaining ^ remaining) & 0x8000000) != 0
                                        ? -(int) ((long) -remaining * remaining >> 16) : (int) ((long) remaining * remaining >> 16)) >> 16)
                                        : (int) ((long) remaining * (((remaining ^ remaining) & 0x8000000) != 0
                                        ? -(int) ((long) -remaining * remaining >> 16) : (int) ((long) remaining * remaining >> 16)) >> 16)))
                                        ^ lift) & 0x8000000) != 0 ? -(int) ((long) -ease * lift >> 16)
                                        : (int) ((long) ease * lift >> 16)) + baseY < 0
                                        ? -(-((((ease ^ lift) & 0x8000000) != 0 ? -(int) ((long) -ease * lift >> 16)
                                        : (int) ((long) ease * lift >> 16)) + baseY) >> 16)
                                        : (((ease ^ lift) & 0x8000000) != 0 ? -(int) ((long) -ease * lift >> 16)
                                        : (int) ((long) ease * lift >> 16)) + baseY >> 16;
                            } else {
                                int scaled;
                                // In the second half remaining is 2·progress - 1, so the same ease
                                // brings the coin back down to centre by the last frame.
                                int remaining = 65536 - (65536 - ((scaled = ((progress ^ 0x20000) & 0x8000000) != 0
                                        ? -(int) (-progress * 131072L >> 16) : (int) (progress * 131072L >> 16)) - 65536));
                                int ease;
                                restY = ((((ease = 65536 - (((remaining ^ (((remaining ^ remaining) & 0x8000000) != 0
                                        ? -(int) ((long) -remaining * remaining >> 16) : (int) ((long) remaining * remaining >> 16)))
                                        & 0x8000000) != 0
                                        ? -(int) ((long) -remaining * (((remaining ^ remaining) & 0x8000000) != 0
                                        ? -(int) ((long) -remaining * remaining >> 16) : (int) ((long) remaining * remaining >> 16)) >> 16)
                                        : (int) ((long) remaining * (((remaining ^ remaining) & 0x8000000) != 0
                                        ? -(int) ((long) -remaining * remaining >> 16) : (int) ((long) remaining * remaining >> 16)) >> 16)))
                                        ^ lift) & 0x8000000) != 0 ? -(int) ((long) -ease * lift >> 16)
                                        : (int) ((long) ease * lift >> 16)) + baseY < 0
                                        ? -(-((((ease ^ lift) & 0x8000000) != 0 ? -(int) ((long) -ease * lift >> 16)
                                        : (int) ((long) ease * lift >> 16)) + baseY) >> 16)
                                        : (((ease ^ lift) & 0x8000000) != 0 ? -(int) ((long) -ease * lift >> 16)
                                        : (int) ((long) ease * lift >> 16)) + baseY >> 16;
                                drawY = restY;
                            }
                        }
                        this.coinTossAnim.drawFrame(graphics, frame, BaseCanvas.screenWidth - this.coinTossAnim.getWidth2(frame) >> 1, drawY);
                    }
                    // The spin moves one frame per paint, and on the last frame the toss result is
                    // decided.
                    if (this.dragPosition == 1) {
                        this.animationFrame++;
                        if (this.animationFrame >= lastFrame) {
                            this.dragPosition = 2;
                            // The player wins when the call (animTimer) equals the side the
                            // coin lands on (choiceA).
                            this.coinTossDone = this.animTimer == this.choiceA;
                        }
                    }
                    if (this.dragPosition == 0) {
                        if (this.animTimer == 0) {
                            drawBoxedCenteredText(graphics, GameEngine.loadingFont, "HEADS",
                                    BaseCanvas.screenHeight + GameEngine.loadingFont.getLineHeight() + coinHeight >> 1);
                        } else {
                            drawBoxedCenteredText(graphics, GameEngine.loadingFont, "TAILS",
                                    BaseCanvas.screenHeight + GameEngine.loadingFont.getLineHeight() + coinHeight >> 1);
                        }
                    } else if (this.dragPosition == 2) {
                        String winner;
                        String wonLine;
                        String choiceLine;
                        // The player winning says only that they won. A CPU win also says what
                        // battingChoice picked: 1 is bat, otherwise bowl.
                        if (this.coinTossDone) {
                            winner = "YOU";
                            wonLine = "WON THE TOSS!";
                            choiceLine = null;
                        } else {
                            winner = CricketMatch.oppositionNames[matchState.teamBIndex];
                            wonLine = "WON THE TOSS";
                            choiceLine = "AND CHOSE " + (this.battingChoice == 1 ? "TO BAT!" : "TO BOWL!");
                        }
                        short winnerWidth = GameEngine.loadingFont.measureWidth(winner);
                        GameEngine.loadingFont.drawText(graphics, winner, (short) (BaseCanvas.screenWidth - winnerWidth >> 1),
                                (short) BaseCanvas.scaleY(200), BaseCanvas.currentClip);
                        short wonWidth = GameEngine.loadingFont.measureWidth(wonLine);
                        GameEngine.loadingFont.drawText(graphics, wonLine, (short) (BaseCanvas.screenWidth - wonWidth >> 1),
                                (short) (BaseCanvas.scaleY(200) + GameEngine.loadingFont.getLineHeight()), BaseCanvas.currentClip);
                        if (choiceLine != null) {
                            short choiceWidth = GameEngine.loadingFont.measureWidth(choiceLine);
                            GameEngine.loadingFont.drawText(graphics, choiceLine, (short) (BaseCanvas.screenWidth - choiceWidth >> 1),
                                    (short) (BaseCanvas.scaleY(200) + (GameEngine.loadingFont.getLineHeight() << 1)), BaseCanvas.currentClip);
                        }
                    }
                    title = "COIN TOSS";
                } else if (introStep == 5) {
                    if (this.animTimer == 0) {
                        drawBoxedCenteredText(graphics, GameEngine.loadingFont, "BAT", BaseCanvas.screenHeight - GameEngine.loadingFont.getLineHeight() >> 1);
                    } else {
                        drawBoxedCenteredText(graphics, GameEngine.loadingFont, "BOWL", BaseCanvas.screenHeight - GameEngine.loadingFont.getLineHeight() >> 1);
                    }
                    title = "BOWL OR BAT?";
                }
                if (title != null) {
                    this.drawHeader(graphics, title);
                }
                drawCenteredText(graphics, GameEngine.mainFont, "PRESS 5 OR FIRE", MainScreen.footerY);
            } else if (matchState.phase == 13) {
                // Innings steps 0 and 1 show the batting and bowling tables, 2 the chart and 3
                // which team bats next.
                int nameY = this.bounds.y - GameEngine.loadingFont.getLineHeight() >> 1;
                if (endStep == 0) {
                    int team = matchState.battingSide == 0 ? matchState.teamAIndex : matchState.teamBIndex;
                    this.drawTable(graphics);
                    drawCenteredText(graphics, GameEngine.loadingFont, CricketMatch.oppositionNames[team], nameY);
                    this.drawHeader(graphics, "INNINGS SUMMARY");
                } else if (endStep == 1) {
                    int team = matchState.battingSide == 1 ? matchState.teamAIndex : matchState.teamBIndex;
                    this.drawTable(graphics);
                    drawCenteredText(graphics, GameEngine.loadingFont, CricketMatch.oppositionNames[team], nameY);
                    this.drawHeader(graphics, "INNINGS SUMMARY");
                } else if (endStep == 2) {
                    this.playerStats.paint(graphics);
                    this.drawHeader(graphics, "RUN COMPARISON");
                } else if (endStep == 3) {
                    int team = matchState.battingSide == 0 ? matchState.teamBIndex : matchState.teamAIndex;
                    int textY = BaseCanvas.screenHeight - GameEngine.loadingFont.getLineHeight() >> 1;
                    drawCenteredText(graphics, GameEngine.loadingFont, CricketMatch.oppositionNames[team], textY);
                    int nextY = textY + (GameEngine.loadingFont.getLineHeight() + 1);
                    drawCenteredText(graphics, GameEngine.loadingFont, "TO BAT!", nextY);
                    this.drawHeader(graphics, "INNINGS OVER!");
                }
                drawCenteredText(graphics, GameEngine.mainFont, "PRESS 5 OR FIRE", MainScreen.footerY);
            } else if (matchState.phase == 15) {
                // Steps 0 to 3 show the four tables and step 4 the chart. From step 5 on, only the
                // result caption is drawn.
                if (endStep < 5) {
                    int nameY = this.bounds.y - GameEngine.loadingFont.getLineHeight() >> 1;
                    String summaryTitle = "MATCH SUMMARY";
                    if (endStep == 0) {
                        int team = matchState.battingSide == 1 ? matchState.teamAIndex : matchState.teamBIndex;
                        this.drawTable(graphics);
                        drawCenteredText(graphics, GameEngine.loadingFont, CricketMatch.oppositionNames[team], nameY);
                        this.drawHeader(graphics, summaryTitle);
                    } else if (endStep == 1) {
                        this.drawTable(graphics);
                        drawCenteredText(graphics, GameEngine.loadingFont, CricketMatch.oppositionNames[matchState.teamBIndex], nameY);
                        this.drawHeader(graphics, summaryTitle);
                    } else if (endStep == 2) {
                        int team = matchState.battingSide == 1 ? matchState.teamAIndex : matchState.teamBIndex;
                        this.drawTable(graphics);
                        drawCenteredText(graphics, GameEngine.loadingFont, CricketMatch.oppositionNames[team], nameY);
                        this.drawHeader(graphics, summaryTitle);
                    } else if (endStep == 3) {
                        int team = matchState.battingSide == 1 ? matchState.teamBIndex : matchState.teamAIndex;
                        this.drawTable(graphics);
                        drawCenteredText(graphics, GameEngine.loadingFont, CricketMatch.oppositionNames[team], nameY);
                        this.drawHeader(graphics, summaryTitle);
                    } else if (endStep == 4) {
                        this.playerStats.paint(graphics);
                        this.drawHeader(graphics, "RUN COMPARISON");
                    }
                } else {
                    drawCaption(graphics);
                }
            } else if (matchState.gameMode != 5) {
                if (matchState.phase < 12) {
                    // View 0 draws the close scene. Views 1 and 2 draw the fielders and the ball,
                    // and view 1 adds the minimap.
                    if (currentView == 0) {
                        this.paintOverlays(graphics);
                    } else if (currentView == 1) {
                        drawFielders(graphics);
                        if (batsmanSprite != null) {
                            MatrixMath.projectPoint(cameraBounds, matchState.ballPosition);
                            int spriteX = cameraBounds[0] < 0 ? -(-cameraBounds[0] >> 16) : cameraBounds[0] >> 16;
                            int spriteY = cameraBounds[1] < 0 ? -(-cameraBounds[1] >> 16) : cameraBounds[1] >> 16;
                            short spriteHeight = batsmanSprite.getHeight2(ballSpriteIndex);
                            int halfWidth = batsmanSprite.getWidth2(ballSpriteIndex) >> 1;
                            batsmanSprite.drawFrame(graphics, ballSpriteIndex, spriteX - halfWidth, spriteY - spriteHeight);
                            FrameSet mirrorSprite = null;
                            // The second runner uses the matching up or down run clip, 12 with 13
                            // and 14 with 15. It is drawn at the ball position reflected through
                            // the origin.
                            if (byeCount == 12) {
                                mirrorSprite = batterAnims[13];
                            } else if (byeCount == 14) {
                                mirrorSprite = batterAnims[15];
                            } else if (byeCount == 13) {
                                mirrorSprite = batterAnims[12];
                            } else if (byeCount == 15) {
                                mirrorSprite = batterAnims[14];
                            }
                            this.bowlerScores[0] = -matchState.ballPosition[0];
                            this.bowlerScores[1] = -matchState.ballPosition[1];
                            this.bowlerScores[2] = -matchState.ballPosition[2];
                            MatrixMath.projectPoint(this.fielderScores, this.bowlerScores);
                            int mirrorX = this.fielderScores[0] < 0 ? -(-this.fielderScores[0] >> 16) : this.fielderScores[0] >> 16;
                            int mirrorY = this.fielderScores[1] < 0 ? -(-this.fielderScores[1] >> 16) : this.fielderScores[1] >> 16;
                            short mirrorHeight = mirrorSprite.getHeight2(ballSpriteIndex);
                            int mirrorHalfWidth = mirrorSprite.getWidth2(ballSpriteIndex) >> 1;
                            mirrorSprite.drawFrame(graphics, ballSpriteIndex, mirrorX - mirrorHalfWidth, mirrorY - mirrorHeight);
                        }
                        if (matchState.phase >= 6) {
                            drawBallMarker(graphics);
                        }
                        drawFieldMarkers(graphics);
                    } else if (currentView == 2) {
                        drawFielders(graphics);
                        FrameSet keeperFrame;
                        // View 2 draws the top-down running clip for side 1 and direction 1, both
                        // at the ball and at its reflection.
                        if ((keeperFrame = animationFrames[1][1][1]) != null) {
                            MatrixMath.projectPoint(cameraBounds, matchState.ballPosition);
                            int spriteX = cameraBounds[0] < 0 ? -(-cameraBounds[0] >> 16) : cameraBounds[0] >> 16;
                            int spriteY = cameraBounds[1] < 0 ? -(-cameraBounds[1] >> 16) : cameraBounds[1] >> 16;
                            short spriteHeight = keeperFrame.getHeight2(ballSpriteIndex);
                            int halfWidth = keeperFrame.getWidth2(ballSpriteIndex) >> 1;
                            keeperFrame.drawFrame(graphics, ballSpriteIndex, spriteX - halfWidth, spriteY - spriteHeight);
                            this.bowlerScores[0] = -matchState.ballPosition[0];
                            this.bowlerScores[1] = -matchState.ballPosition[1];
                            this.bowlerScores[2] = -matchState.ballPosition[2];
                            MatrixMath.projectPoint(this.fielderScores, this.bowlerScores);
                            int mirrorX = this.fielderScores[0] < 0 ? -(-this.fielderScores[0] >> 16) : this.fielderScores[0] >> 16;
                            int mirrorY = this.fielderScores[1] < 0 ? -(-this.fielderScores[1] >> 16) : this.fielderScores[1] >> 16;
                            short mirrorHeight = keeperFrame.getHeight2(ballSpriteIndex);
                            int mirrorHalfWidth = keeperFrame.getWidth2(ballSpriteIndex) >> 1;
                            keeperFrame.drawFrame(graphics, ballSpriteIndex, mirrorX - mirrorHalfWidth, mirrorY - mirrorHeight);
                        }
                        if (matchState.phase >= 7 && matchState.shotFlag) {
                            // Outcome 7 draws the whole recorded path. Outcome 6 in phase 11
                            // replays the path instead.
                            if (matchState.ballOutcome == 7) {
                                drawTrail(graphics, false, 20992, 65280);
                            } else if (matchState.ballOutcome == 6 && matchState.phase == 11) {
                                // position along the recorded ball path, split into segment and 16-bit fraction
                                int progress;
                                int scaledPos;
                                int clampedPos;
                                // The replay position is timeRatio times (pathCount - 1), clamped
                                // to pathCount - 2 so the next point always exists. With 11 points
                                // and a ratio of 0.5 it is 5.0, so segment 5 at fraction 0.
                                int fraction = (clampedPos = (scaledPos = (((progress = matchState.timeRatio())
                                        ^ (matchState.pathCount - 1 < 0 ? -(-(matchState.pathCount - 1) << 16) : matchState.pathCount - 1 << 16)) & 0x8000000)
                                        != 0
                                        ? -(int) ((long) -progress
                                        * (matchState.pathCount - 1 < 0 ? -(-(matchState.pathCount - 1) << 16) : matchState.pathCount - 1 << 16) >> 16)
                                        : (int) ((long) progress
                                        * (matchState.pathCount - 1 < 0 ? -(-(matchState.pathCount - 1) << 16) : matchState.pathCount - 1 << 16) >> 16)) < 0 ? 0
                                        : scaledPos > (matchState.pathCount - 2 < 0 ? -(-(matchState.pathCount - 2) << 16) : matchState.pathCount - 2 << 16)
                                        ? matchState.pathCount - 2 < 0 ? -(-(matchState.pathCount - 2) << 16) : matchState.pathCount - 2 << 16 : scaledPos) < 0
                                        ? -clampedPos & 0xffff : clampedPos & 0xffff;
                                int segment;
                                rowIndex = segment = clampedPos < 0 ? -(-clampedPos >> 16) : clampedPos >> 16;
                                // Paint moves the ball here to the point between the two path
                                // entries, in place, and drawTrail then stops at rowIndex.
                                matchState.ballPosition[0] = matchState.pathHistory[segment][0] + (((matchState.pathHistory[segment + 1][0] - matchState.pathHistory[segment][0] ^ fraction) & 0x8000000) != 0
                                        ? -(int) ((long) -(matchState.pathHistory[segment + 1][0] - matchState.pathHistory[segment][0]) * fraction >> 16)
                                        : (int) ((long) (matchState.pathHistory[segment + 1][0] - matchState.pathHistory[segment][0]) * fraction >> 16));
                                matchState.ballPosition[1] = matchState.pathHistory[segment][1] + (((matchState.pathHistory[segment + 1][1] - matchState.pathHistory[segment][1] ^ fraction) & 0x8000000) != 0
                                        ? -(int) ((long) -(matchState.pathHistory[segment + 1][1] - matchState.pathHistory[segment][1]) * fraction >> 16)
                                        : (int) ((long) (matchState.pathHistory[segment + 1][1] - matchState.pathHistory[segment][1]) * fraction >> 16));
                                matchState.ballPosition[2] = matchState.pathHistory[segment][2] + (((matchState.pathHistory[segment + 1][2] - matchState.pathHistory[segment][2] ^ fraction) & 0x8000000) != 0
                                        ? -(int) ((long) -(matchState.pathHistory[segment + 1][2] - matchState.pathHistory[segment][2]) * fraction >> 16)
                                        : (int) ((long) (matchState.pathHistory[segment + 1][2] - matchState.pathHistory[segment][2]) * fraction >> 16));
                                drawTrail(graphics, true, 15658751, 68);
                            }
                        }
                        if (matchState.phase >= 6) {
                            drawBallMarker(graphics);
                        }
                        if (matchState.phase < 11) {
                            // While a fielder is chasing, a ring marks them, drawn higher while
                            // they are running. DROPPED! replaces it once the ball is back in
                            // play.
                            if (matchState.activeFielder != -1 && matchState.isStateFielding()) {
                                MatrixMath.projectPoint(ballScreenPos, matchState.fielderPos[matchState.activeFielder]);
                                ballScreenPos[0] = ballScreenPos[0] < 0 ? -(-ballScreenPos[0] >> 16) : ballScreenPos[0] >> 16;
                                ballScreenPos[1] = ballScreenPos[1] < 0 ? -(-ballScreenPos[1] >> 16) : ballScreenPos[1] >> 16;
                                int markerRadius = BaseCanvas.scaleX(5);
                                if (matchState.ballInPlay) {
                                    drawCenteredText(graphics, GameEngine.mainFont, "DROPPED!", BaseCanvas.screenHeight / 5 + GameEngine.mainFont.getLineHeight());
                                } else if (matchState.ballOutcome != 1) {
                                    if (FrameSet.clipReset) {
                                        graphics.setClip(0, 0, BaseCanvas.screenWidth << 1, BaseCanvas.screenHeight << 1);
                                        FrameSet.clipReset = false;
                                    }
                                    graphics.setColor(16711680);
                                    if (ballPhase == 1) {
                                        graphics.drawArc(ballScreenPos[0] - markerRadius, ballScreenPos[1] - markerRadius - BaseCanvas.scaleY(2),
                                                (markerRadius << 1) + BaseCanvas.scaleX(1), (markerRadius << 1) + BaseCanvas.scaleY(1), 0, 360);
                                    } else {
                                        graphics.drawArc(ballScreenPos[0] - markerRadius, ballScreenPos[1] - markerRadius - BaseCanvas.scaleY(4),
                                                (markerRadius << 1) + BaseCanvas.scaleX(1), (markerRadius << 1) + BaseCanvas.scaleY(1), 0, 360);
                                    }
                                }
                            }
                        }
                    }
                    if (dismissalIndex != -1) {
                        int resultY = 5 + this.dismissalOffset;
                        String resultText = RESULT_TEXTS[dismissalIndex];
                        short resultWidth = GameEngine.mainFont.measureWidth(resultText);
                        GameEngine.mainFont.drawText(graphics, resultText, (short) (BaseCanvas.screenWidth - resultWidth - 5), (short) resultY,
                                BaseCanvas.currentClip);
                        if (dismissalSprites[dismissalIndex] != null) {
                            int spriteY = resultY + GameEngine.mainFont.getLineHeight() + 3;
                            dismissalSprites[dismissalIndex].drawFrame(graphics, 0,
                                    BaseCanvas.screenWidth - dismissalSprites[dismissalIndex].getWidth2(0) - 5, spriteY);
                        }
                    }
                }
                this.drawScoreboard(graphics);
            } else {
                this.paintOverlays(graphics);
                this.drawScoreboard(graphics);
                // shotZone is bounded to 0..8 before indexing shotTypeNames. The label shows only
                // while shotTimer is running.
                if (matchState.shotZone >= 0 && matchState.shotZone < 9 && matchState.shotTimer > 0) {
                    int labelY = BaseCanvas.scaleY(5);
                    String shotName = CricketMatch.shotTypeNames[matchState.shotZone];
                    short labelWidth = GameEngine.mainFont.measureWidth(shotName);
                    int labelX = BaseCanvas.screenWidth - labelWidth >> 1;
                    short labelHeight = GameEngine.mainFont.getLineHeight();
                    graphics.setColor(4473924);
                    graphics.fillRect(labelX - 1, labelY, labelWidth + 3, labelHeight);
                    graphics.setColor(0);
                    graphics.drawRect(labelX - 1, labelY - 1, labelWidth + 2, labelHeight);
                    GameEngine.mainFont.drawText(graphics, shotName, (short) labelX, (short) labelY, BaseCanvas.currentClip);
                }
                if (activeMenu == bowlingScreenId) {
                    this.drawTable(graphics);
                    this.drawHeader(graphics, "CHOOSE BOWLING CONFIGURATION");
                    drawCenteredText(graphics, GameEngine.mainFont, "PRESS 5 OR FIRE",
                            MainScreen.footerY - BaseCanvas.scaleY(GameEngine.mainFont.getLineHeight() * 3));
                } else if (matchState.phase == 16) {
                    // The ball counts as settled when every velocity component is within ±0.25.
                    // paint then moves the match from phase 16 to 18.
                    boolean settled = matchState.ballVelocity[0] > -16384 && matchState.ballVelocity[0] < 16384
                            && matchState.ballVelocity[1] > -16384 && matchState.ballVelocity[1] < 16384
                            && matchState.ballVelocity[2] > -16384 && matchState.ballVelocity[2] < 16384;
                    if (settled) {
                        matchState.setPhase(18);
                    }
                } else if (matchState.phase == 17) {
                    if (bowlingTurn == 0) {
                        this.drawOverlay(graphics);
                    }
                    drawCenteredText(graphics, GameEngine.mainFont, "PRESS 5 OR FIRE", MainScreen.footerY);
                } else if (matchState.phase == 18) {
                    this.drawOverlay(graphics);
                    drawCenteredText(graphics, GameEngine.mainFont, "PRESS 5 OR FIRE", MainScreen.footerY);
                }
            }
        }
        // Once the end-of-ball timer passes its timeout, the prompt asks for FIRE.
        if (matchState.phase == 11 && matchState.timer > matchState.timeout && activeMenu == 0 && !autoPlay) {
            drawCenteredText(graphics, GameEngine.mainFont, "PRESS 5 OR FIRE",
                    BaseCanvas.screenHeight - (GameEngine.mainFont.getLineHeight() * 5 >> 1));
        }
        if (activeMenu == menuScreenId) {
            if (FrameSet.clipReset) {
                graphics.setClip(0, 0, BaseCanvas.screenWidth << 1, BaseCanvas.screenHeight << 1);
                FrameSet.clipReset = false;
            }
            // vertical gradient behind the menu, one line per row
            int step = (int) (4294967296L / (inputMenu.bounds.height < 0 ? -(-inputMenu.bounds.height << 16) : inputMenu.bounds.height << 16));
            int topColor = 1122884;
            int bottomColor = 2241518;
            // step is 1 / height in 16.16. With a height of 106 it is 618, so row 53 blends about
            // halfway between the two colours.
            for (int row = 0; row < inputMenu.bounds.height; row++) {
                graphics.setColor(ColorBlend.blendColor((((row < 0 ? -(-row << 16) : row << 16) ^ step) & 0x8000000) != 0
                        ? -(int) ((long) -(row < 0 ? -(-row << 16) : row << 16) * step >> 16)
                        : (int) ((long) (row < 0 ? -(-row << 16) : row << 16) * step >> 16), topColor, bottomColor));
                graphics.fillRect(inputMenu.bounds.x, inputMenu.bounds.y + row, inputMenu.bounds.width, 1);
            }
            graphics.setColor(16777215);
            graphics.drawLine(inputMenu.bounds.x, inputMenu.bounds.y, inputMenu.bounds.x + inputMenu.bounds.width, inputMenu.bounds.y);
            graphics.drawLine(inputMenu.bounds.x, inputMenu.bounds.y + inputMenu.bounds.height,
                    inputMenu.bounds.x + inputMenu.bounds.width, inputMenu.bounds.y + inputMenu.bounds.height);
            // While gameOver is set, restartMenu replaces inputMenu in the same box.
            if (gameOver) {
                // onTick runs here in paint, so the menu's animation moves at the paint rate.
                restartMenu.onTick();
                MainScreen.instance.paintMenuItems(graphics, restartMenu);
                restartMenu.paint(graphics);
            } else {
                inputMenu.onTick();
                MainScreen.instance.paintMenuItems(graphics, inputMenu);
                inputMenu.paint(graphics);
            }
        } else if (activeMenu == tipScreenId) {
            drawOverlay(graphics);
        }
        // Each modal screen draws its own softkey label and returns, so the match softkeys below
        // appear only with no screen open.
        int softkeyY = BaseCanvas.screenHeight - GameEngine.itemHeight + BaseCanvas.scaleY(6);
        if (activeMenu == bowlingScreenId) {
            MainScreen.instance.drawLabelWithIcon(graphics, 1, "CLOSE", softkeyY, 0, 0);
            return;
        }
        if (activeMenu == tipScreenId) {
            MainScreen.instance.drawLabelWithIcon(graphics, 1, "CLOSE", softkeyY, 0, 0);
            return;
        }
        if (activeMenu == fieldersScreenId) {
            MainScreen.instance.drawLabelWithIcon(graphics, 1, "SELECT", softkeyY, 0, 0);
            return;
        }
        if (activeMenu == menuScreenId) {
            MainScreen.instance.drawLabelWithIcon(graphics, 0, "SELECT", softkeyY, 0, 0);
            return;
        }
        if (activeMenu == infoScreenId) {
            MainScreen.instance.drawLabelWithIcon(graphics, 1, "CLOSE", softkeyY, 0, 0);
            return;
        }
        if (isInProgress()) {
            MainScreen.instance.drawLabelWithIcon(graphics, 0, "MENU", softkeyY, 0, 0);
        }
        if (matchState.gameMode == 5) {
            if (matchState.phase != 17 && matchState.phase > 0 && matchState.battingSide == 0) {
                MainScreen.instance.drawLabelWithIcon(graphics, 1, "DELIVERIES", softkeyY, 0, 0);
                return;
            }
        } else {
            if (matchState.phase == 0 && introStep == 3) {
                int swapY = softkeyY + (GameEngine.itemHeight - GameEngine.mainFont.getLineHeight()) / 2;
                int margin = GameEngine.itemHeight;
                GameEngine.scratchRect.width = GameEngine.mainFont.measureWidth("SWAP");
                GameEngine.scratchRect.height = GameEngine.mainFont.getLineHeight();
                GameEngine.scratchRect.y = (short) swapY;
                GameEngine.scratchRect.x = (short) (BaseCanvas.screenWidth - GameEngine.scratchRect.width - margin);
                // A width below 65536 shifts to 0, so swapX equals scratchRect.x: the SWAP box
                // sits one item height from the right edge.
                int widthWhole = GameEngine.scratchRect.width < 0 ? -(-GameEngine.scratchRect.width >> 16) : GameEngine.scratchRect.width >> 16;
                int swapX = BaseCanvas.screenWidth - GameEngine.scratchRect.width - margin + widthWhole;
                short swapWidth = GameEngine.mainFont.measureWidth("SWAP");
                short swapHeight = GameEngine.mainFont.getLineHeight();
                graphics.setColor(8624234);
                graphics.fillRect(swapX - 1, swapY, swapWidth + 3, swapHeight);
                GameEngine.mainFont.drawText(graphics, "SWAP", (short) swapX, (short) swapY, BaseCanvas.currentClip);
            }
            // The bowling player gets FIELDING in phases 2 to 4, and the batting player gets VIEW
            // FIELDING in phase 5. keyReleased2 opens the fielders view in those same cases.
            if (matchState.phase > 1 && matchState.phase < 13) {
                if (matchState.battingSide == 1) {
                    if (matchState.phase > 1 && matchState.phase < 5) {
                        MainScreen.instance.drawLabelWithIcon(graphics, 1, "FIELDING", softkeyY, 0, 2);
                        return;
                    }
                } else if (matchState.phase == 5 && !isMatchScreen()) {
                    MainScreen.instance.drawLabelWithIcon(graphics, 1, "VIEW FIELDING", softkeyY, 0, 0);
                }
            }
        }
    }



    private static ClippedView hintSprite;

    private static int keyNavDir;

    public static boolean incrementBalls;


    /**
     * Picks the CPU's bowler row in the table that fillBatterRows has just built, so its flags are
     * already set. This happens only while the player bats.
     */
    private void assignFielders() {
        int index, count, step;

        if (matchState.battingSide == 0) {
            // In the first over the first bowler of style 3 in the fielding order is chosen. That
            // row is chosen even when its flag is false. Without one, the first selectable row is
            // used.
            if (matchState.ballsFaced[matchState.battingSide] < 6) {

                byte[] styles;
                step = 0;
                styles = CricketMatch.batterStyle[1 - matchState.battingSide];
                keeperFielderIndex = -1;
                for (index = 0; index < 11; index++) {
                    if (styles[matchState.orderIndex[1 - matchState.battingSide][index]] == 3) {
                        keeperFielderIndex = index;
                        break;
                    }
                }
                if (keeperFielderIndex == -1) {
                    selectNextRow();
                }
            } else {
                // After the first over, 1 to rowCount steps of selectNextRow give a random
                // selectable row.
                count = CricketMatch.randomRange(1, rowCount);
                for (step = 0; step < count; step++) {
                    selectNextRow();
                }
            }
        }
    }


    public final void keyPressed2(int keyCode) {
        int bothSelected;
        int side;
        int holdTime;
        int[] autoplayTargetRing;
        try {
            // The guards run in order: paused, a dialog showing (unless resultsDelay is below
            // zero), the first second after start, and any modal screen.
            if (Application.paused) {
                return;
            }
            if (!autoPlay || matchState.resultsDelay < 0) {
                super.keyPressed2(keyCode);
                if (System.currentTimeMillis() < lastTickTime) {
                    return;
                }
                if (activeMenu != 0) {
                    return;
                }
                if (matchState.phase == 0) {
                    // Steps 0 to 2 only react to FIRE in tickGame. Step 3 moves the order cursor.
                    // In steps 4 and 5, LEFT or RIGHT going down flips the call or choice.
                    if (introStep != 0 && introStep != 1 && introStep != 2) {
                        if (introStep == 3) {
                            handleNavigation();
                            return;
                        }
                        if (introStep != 4 && introStep != 5 || ((keyFlags ^ frameKeyFlags) & keyFlags & 2) == 0 && ((keyFlags ^ frameKeyFlags) & keyFlags & 4) == 0) {
                            return;
                        }
                        animTimer ^= 1;
                    }
                    return;
                }
                if (matchState.phase == 1) {
                    bothSelected = 0;
                    // When the player is the fielding side, the bowler row is moved by hand. In
                    // the other cases the row assignFielders or selectNextRow picked is confirmed
                    // with FIRE.
                    if (matchState.battingSide == 1 && matchState.currentBatter() != -1 && matchState.otherBatter() != -1) {
                        bothSelected = 1;
                    }
                    if (bothSelected != 0) {
                        handleNavigation();
                    }
                    // FIRE fills the first empty slot: first batter, other batter, then bowler.
                    // The labelled blocks skip building the bowler table once a bowler is already
                    // set.
                    if (keeperFielderIndex != -1 && ((keyFlags ^ frameKeyFlags) & keyFlags & 16) != 0) {
                        GameState screen = this;
                        if (matchState.currentBatter() == -1) {
                            keywork:
                            {
                                int team = matchState.battingSide == 0 ? 0 : 1;
                                // The chosen row's flag is cleared so the same player cannot be
                                // picked again, and the cursor moves on.
                                matchState.setBatter(matchState.claimBatter(matchState.orderIndex[team][screen.keeperFielderIndex]));
                                screen.fielderLocked[screen.keeperFielderIndex] = false;
                                screen.selectNextRow();
                                if (matchState.otherBatter() == -1) {
                                    break keywork;
                                }
                                if (matchState.currentBowler != -1) {
                                    break keywork;
                                }
                                screen.fillBatterRows();
                            }
                        } else if (matchState.otherBatter() == -1) {
                            keywork:
                            {
                                int team = matchState.battingSide == 0 ? 0 : 1;
                                matchState.setOtherBatter(matchState.claimBatter(matchState.orderIndex[team][screen.keeperFielderIndex]));
                                screen.fielderLocked[screen.keeperFielderIndex] = false;
                                screen.selectNextRow();
                                if (matchState.currentBowler != -1) {
                                    break keywork;
                                }
                                screen.fillBatterRows();
                                screen.assignFielders();
                            }
                        } else if (matchState.currentBowler == -1) {
                            int team = matchState.battingSide == 1 ? 0 : 1;
                            // Choosing a bowler also sets the delivery type from the clamped
                            // cursor, so it is always a valid fielderOrder entry.
                            matchState.setBowlingDelivery(matchState.batterSlot(matchState.orderIndex[team][screen.keeperFielderIndex]));
                            bowlerCursor = bowlerCursor < 0 ? 0 : bowlerCursor > matchState.fielderOrderCount - 1 ? matchState.fielderOrderCount - 1 : bowlerCursor;
                            matchState.deliveryType = matchState.fielderOrder[bowlerCursor];
                        }
                        // With all three chosen, the ball starts in phase 2.
                        if (matchState.currentBatter() != -1 && matchState.otherBatter() != -1 && matchState.currentBowler != -1) {
                            matchState.setPhase(2);
                            return;
                        }
                        return;
                    }
                    return;
                }
                // This block handles the bowling player and the CPU's batting. The player's own
                // strokes are handled below it.
                if (matchState.battingSide != 0 || matchState.isBatting) {
                    if (matchState.battingSide == 1 && !matchState.isBowling) {
                        if (matchState.phase == 4) {
                            // The expression (keyFlags ^ frameKeyFlags) & keyFlags is true only on
                            // the tick a key goes down, so holding a key moves the selection once.
                            if (((keyFlags ^ frameKeyFlags) & keyFlags & 2) != 0) {
                                // At the first setup step the line moves within 0 to 3. At the
                                // second the cursor moves within the enabled deliveries.
                                if (ballsBowled == 0) {
                                    matchState.deliveryLine = matchState.deliveryLine - 1 < 0 ? 0 : matchState.deliveryLine - 1 > 3 ? 3 : matchState.deliveryLine - 1;
                                } else if (ballsBowled == 1) {
                                    bowlerCursor = bowlerCursor - 1 < 0 ? 0 : bowlerCursor - 1 > matchState.fielderOrderCount - 1 ? matchState.fielderOrderCount - 1 : bowlerCursor - 1;
                                    matchState.deliveryType = matchState.fielderOrder[bowlerCursor];
                                }
                            }
                            if (((keyFlags ^ frameKeyFlags) & keyFlags & 4) != 0) {
                                if (ballsBowled == 0) {
                                    matchState.deliveryLine = matchState.deliveryLine + 1 < 0 ? 0 : matchState.deliveryLine + 1 > 3 ? 3 : matchState.deliveryLine + 1;
                                } else if (ballsBowled == 1) {
                                    bowlerCursor = bowlerCursor + 1 < 0 ? 0 : bowlerCursor + 1 > matchState.fielderOrderCount - 1 ? matchState.fielderOrderCount - 1 : bowlerCursor + 1;
                                    matchState.deliveryType = matchState.fielderOrder[bowlerCursor];
                                }
                            }
                            if (((keyFlags ^ frameKeyFlags) & keyFlags & 16) != 0) {
                                ballsBowled++;
                            }
                        } else if (matchState.phase == 5 && ((keyFlags ^ frameKeyFlags) & keyFlags & 16) != 0) {
                            // Each FIRE in the run-up fixes the current sway axis and moves on to
                            // the next.
                            cameraMode++;
                        }
                        // A catch is tried on every key event while FIRE is held, not only when it
                        // is pressed.
                        if (matchState.isStateFielding() && (keyFlags & 16) != 0) {
                            matchState.attemptCatch();
                        }
                    }
                    return;
                }
                // Strokes count only in phase 6, once the ball is prepared.
                if (matchState.phase < 6 || matchState.phase >= 7 || !matchState.ballPrepared) {
                    return;
                }
                if (((keyFlags ^ frameKeyFlags) & keyFlags & 16) != 0) {
                    ballSpeed = matchState.matchClock;
                }
                side = matchState.battingSide == 0 ? 0 : 1;
                // A batter with handedness 1 uses altStrokeCodes, where each index is its own
                // stroke. Any other batter uses the mirrored table.
                autoplayTargetRing = CricketMatch.batterHandedness[side][matchState.currentBatter()] == 1 ? altStrokeCodes : normalStrokeCodes;
                // time since fire was pressed picks the stroke set
                holdTime = matchState.matchClock - ballSpeed;
                // 21845 is a third of 65536. A direction more than that after the last FIRE uses
                // indexes 1 to 4. Within it, the FIRE strokes at 5 to 8 are used. FIRE at 90000
                // and UP at 100000 gives a FIRE stroke.
                if (holdTime > 21845) {
                    if (((keyFlags ^ frameKeyFlags) & keyFlags & 2) != 0) {
                        matchState.recordStroke(autoplayTargetRing[1]);
                    } else if (((keyFlags ^ frameKeyFlags) & keyFlags & 4) != 0) {
                        matchState.recordStroke(autoplayTargetRing[2]);
                    } else if (((keyFlags ^ frameKeyFlags) & keyFlags & 8) != 0) {
                        matchState.recordStroke(autoplayTargetRing[3]);
                    } else if (((keyFlags ^ frameKeyFlags) & keyFlags & 1) != 0) {
                        matchState.recordStroke(autoplayTargetRing[4]);
                    }
                    return;
                }
                if (((keyFlags ^ frameKeyFlags) & keyFlags & 2) != 0) {
                    matchState.recordStroke(autoplayTargetRing[7]);
                } else if (((keyFlags ^ frameKeyFlags) & keyFlags & 4) != 0) {
                    matchState.recordStroke(autoplayTargetRing[6]);
                } else if (((keyFlags ^ frameKeyFlags) & keyFlags & 8) != 0) {
                    matchState.recordStroke(autoplayTargetRing[8]);
                } else if (((keyFlags ^ frameKeyFlags) & keyFlags & 1) != 0) {
                    matchState.recordStroke(autoplayTargetRing[5]);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    public final void keyReleased2(int keyCode) {
        try {
            // Keys are handled here only after the press logic and the first-second guard.
            super.keyReleased2(keyCode);
            if (System.currentTimeMillis() < lastTickTime) {
                return;
            }
            if (activeMenu == 0) {
                // -6 opens the pause menu while a match is running.
                if (keyCode == -6 && isInProgress()) {
                    showScreen(SCREEN_MATCH);
                } else if (keyCode == -7) {
                    if (matchState.gameMode == 5) {
                        if (matchState.phase != 17 && matchState.phase > 0 && matchState.battingSide == 0) {
                            showScreen(SCREEN_SCORECARD);
                        }
                    } else if ((matchState.battingSide != 1 || matchState.phase <= 1 || matchState.phase >= 5) && (matchState.battingSide != 0 || matchState.phase != 5)) {
                    } else {
                        showScreen(SCREEN_TEAMS);
                    }
                }
            } else if (activeMenu == SCREEN_MATCH) {
                // In the pause menu the keys go to whichever Navigator paint2 is drawing.
                if (gameOver) {
                    restartMenu.contains(keyFlags, -1);
                } else {
                    inputMenu.contains(keyFlags, -1);
                }
            } else if (activeMenu == SCREEN_TEAMS) {
                if (matchState.battingSide == 1 && matchState.phase > 1 && matchState.phase < 5) {
                    // Here the mask uses frameKeyFlags, so the side changes when the key is
                    // released, not when it is pressed.
                    if (((keyFlags ^ frameKeyFlags) & frameKeyFlags & 2) != 0) {
                        matchState.setBowlerIndex(matchState.bowlerIndex - 1);
                    } else if (((keyFlags ^ frameKeyFlags) & frameKeyFlags & 4) != 0) {
                        matchState.setBowlerIndex(matchState.bowlerIndex + 1);
                    }
                }
                if (keyCode == -7) {
                    showScreen(0);
                }
            } else if (activeMenu == SCREEN_STATS) {
                if (keyCode == -7) {
                    showScreen(SCREEN_MATCH);
                }
            } else if (activeMenu == SCREEN_SCORECARD) {
                // Closing with -7 first runs showScreen's cleanup, which reads the ON rows. The
                // navigation and toggle below still run in the same call.
                if (keyCode == -7) {
                    showScreen(0);
                }
                handleNavigation();
                // FIRE going up flips the selected delivery between ON and OFF and moves to the
                // next row.
                if (((keyFlags ^ frameKeyFlags) & frameKeyFlags & 16) != 0 && keeperFielderIndex != -1) {
                    if (getCell(1, keeperFielderIndex) == "ON") {
                        setCell(1, keeperFielderIndex, "OFF");
                    } else {
                        setCell(1, keeperFielderIndex, "ON");
                    }
                    selectNextRow();
                }
            } else if (activeMenu == SCREEN_HELP && keyCode == -7) {
                showScreen(SCREEN_MATCH);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * A match is written only when one is running outside practice mode. Otherwise a single true
     * is written, which loadState reads back as no match.
     */
    protected static void saveState(DataOutputStream stream) {
        try {
            // without a running match only the flag is stored
            if (!isInProgress() || matchState.gameMode == 5) {
                stream.writeBoolean(true);
            } else {
                stream.writeBoolean(autoPlay);
                matchState.saveMatch(stream);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    protected static void loadState(DataInputStream stream) {
        try {
            // The flag is read into autoPlay, so loading also restores whether a dialog was
            // showing. The match follows only when that leaves isInProgress true.
            autoPlay = stream.readBoolean();
            if (isInProgress()) {
                matchState.loadMatch(stream);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }



    
    /**
     * Tints the RGB triplets in pixels[offset, offset + length) in 16.16 fixed point:
     * pure red, pure green and pure blue entries are remapped through the matching
     * table row (scale plus a quarter of it as base), red entries with full green
     * and blue are scaled through the umpire row.
     */
    private static void tintPixels(byte[] pixels, int offset, int length, int tintIndex) {
        // Each team row is split into a scale T and a base of a quarter of T, and each channel
        // becomes T × (0.25 + c/256), clamped to 0 to 255. The range should be whole RGB triplets
        // inside the array.
        int batterR = batterPalette[tintIndex][0];
        int batterG = batterPalette[tintIndex][1];
        int batterB = batterPalette[tintIndex][2];
        int batterOffR = ((0x4000 ^ batterPalette[tintIndex][0]) & 0x8000000) != 0 ? -(int) ((long) -16384 * batterPalette[tintIndex][0] >> 16)
                : (int) ((long) 16384 * batterPalette[tintIndex][0] >> 16);
        int batterOffG = ((0x4000 ^ batterPalette[tintIndex][1]) & 0x8000000) != 0 ? -(int) ((long) -16384 * batterPalette[tintIndex][1] >> 16)
                : (int) ((long) 16384 * batterPalette[tintIndex][1] >> 16);
        int batterOffB = ((0x4000 ^ batterPalette[tintIndex][2]) & 0x8000000) != 0 ? -(int) ((long) -16384 * batterPalette[tintIndex][2] >> 16)
                : (int) ((long) 16384 * batterPalette[tintIndex][2] >> 16);
        int fielderR = fielderPalette[tintIndex][0];
        int fielderG = fielderPalette[tintIndex][1];
        int fielderB = fielderPalette[tintIndex][2];
        int fielderOffR = ((0x4000 ^ fielderPalette[tintIndex][0]) & 0x8000000) != 0 ? -(int) ((long) -16384 * fielderPalette[tintIndex][0] >> 16)
                : (int) ((long) 16384 * fielderPalette[tintIndex][0] >> 16);
        int fielderOffG = ((0x4000 ^ fielderPalette[tintIndex][1]) & 0x8000000) != 0 ? -(int) ((long) -16384 * fielderPalette[tintIndex][1] >> 16)
                : (int) ((long) 16384 * fielderPalette[tintIndex][1] >> 16);
        int fielderOffB = ((0x4000 ^ fielderPalette[tintIndex][2]) & 0x8000000) != 0 ? -(int) ((long) -16384 * fielderPalette[tintIndex][2] >> 16)
                : (int) ((long) 16384 * fielderPalette[tintIndex][2] >> 16);
        int blueR = blueRamp[tintIndex][0];
        int blueG = blueRamp[tintIndex][1];
        int blueB = blueRamp[tintIndex][2];
        int blueOffR = ((0x4000 ^ blueRamp[tintIndex][0]) & 0x8000000) != 0 ? -(int) ((long) -16384 * blueRamp[tintIndex][0] >> 16)
                : (int) ((long) 16384 * blueRamp[tintIndex][0] >> 16);
        int blueOffG = ((0x4000 ^ blueRamp[tintIndex][1]) & 0x8000000) != 0 ? -(int) ((long) -16384 * blueRamp[tintIndex][1] >> 16)
                : (int) ((long) 16384 * blueRamp[tintIndex][1] >> 16);
        int blueOffB = ((0x4000 ^ blueRamp[tintIndex][2]) & 0x8000000) != 0 ? -(int) ((long) -16384 * blueRamp[tintIndex][2] >> 16)
                : (int) ((long) 16384 * blueRamp[tintIndex][2] >> 16);
        int umpireR = umpirePalette[tintIndex][0];
        int umpireG = umpirePalette[tintIndex][1];
        int umpireB = umpirePalette[tintIndex][2];
        for (int pos = offset; pos < offset + length; pos += 3) {
            int red = pixels[pos] & 0xFF;
            int green = pixels[pos + 1] & 0xFF;
            int blue = pixels[pos + 2] & 0xFF;
            
            // Pure black also passes this first test, so it becomes a quarter of the row. Row
            // 59.0, 124.0, 16.0 gives 14, 31, 4. Full red gives 73, 154, 19.
            if (green == 0 && blue == 0) {
                int level = red << 8;
                pixels[pos] = (byte) ((batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16)) < 0
                        ? -(-(batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16))) >> 16)
                        : batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16)) >> 16) < 0 ? 0
                        : (batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16)) < 0
                        ? -(-(batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16))) >> 16)
                        : batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16)) >> 16) > 0xFF ? 0xFF
                        : batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16)) < 0
                        ? -(-(batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16))) >> 16)
                        : batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16)) >> 16);
                pixels[pos + 1] = (byte) ((batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16)) < 0
                        ? -(-(batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16))) >> 16)
                        : batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16)) >> 16) < 0 ? 0
                        : (batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16)) < 0
                        ? -(-(batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16))) >> 16)
                        : batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16)) >> 16) > 0xFF ? 0xFF
                        : batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16)) < 0
                        ? -(-(batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16))) >> 16)
                        : batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16)) >> 16);
                pixels[pos + 2] = (byte) ((batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16)) < 0
                        ? -(-(batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16))) >> 16)
                        : batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16)) >> 16) < 0 ? 0
                        : (batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16)) < 0
                        ? -(-(batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16))) >> 16)
                        : batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16)) >> 16) > 0xFF ? 0xFF
                        : batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16)) < 0
                        ? -(-(batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16))) >> 16)
                        : batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16)) >> 16);
            } else if (red == 0 && blue == 0) {
                // Pure green pixels use the fielder row with the same scale plus base.
                int level = green << 8;
                pixels[pos] = (byte) ((fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16)) < 0
                        ? -(-(fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16))) >> 16)
                        : fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16)) >> 16) < 0 ? 0
                        : (fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16)) < 0
                        ? -(-(fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16))) >> 16)
                        : fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16)) >> 16) > 0xFF ? 0xFF
                        : fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16)) < 0
                        ? -(-(fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16))) >> 16)
                        : fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16)) >> 16);
                pixels[pos + 1] = (byte) ((fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16)) < 0
                        ? -(-(fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16))) >> 16)
                        : fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16)) >> 16) < 0 ? 0
                        : (fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16)) < 0
                        ? -(-(fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16))) >> 16)
                        : fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16)) >> 16) > 0xFF ? 0xFF
                        : fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16)) < 0
                        ? -(-(fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16))) >> 16)
                        : fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16)) >> 16);
                pixels[pos + 2] = (byte) ((fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16)) < 0
                        ? -(-(fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16))) >> 16)
                        : fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16)) >> 16) < 0 ? 0
                        : (fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16)) < 0
                        ? -(-(fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16))) >> 16)
                        : fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16)) >> 16) > 0xFF ? 0xFF
                        : fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16)) < 0
                        ? -(-(fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16))) >> 16)
                        : fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16)) >> 16);
            } else if (red == 0 && green == 0) {
                // Pure blue pixels use the blueRamp row.
                int level = blue << 8;
                pixels[pos] = (byte) ((blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16)) < 0
                        ? -(-(blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16))) >> 16)
                        : blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16)) >> 16) < 0 ? 0
                        : (blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16)) < 0
                        ? -(-(blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16))) >> 16)
                        : blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16)) >> 16) > 0xFF ? 0xFF
                        : blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16)) < 0
                        ? -(-(blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16))) >> 16)
                        : blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16)) >> 16);
                pixels[pos + 1] = (byte) ((blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16)) < 0
                        ? -(-(blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16))) >> 16)
                        : blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16)) >> 16) < 0 ? 0
                        : (blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16)) < 0
                        ? -(-(blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16))) >> 16)
                        : blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16)) >> 16) > 0xFF ? 0xFF
                        : blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16)) < 0
                        ? -(-(blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16))) >> 16)
                        : blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16)) >> 16);
                pixels[pos + 2] = (byte) ((blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16)) < 0
                        ? -(-(blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16))) >> 16)
                        : blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16)) >> 16) < 0 ? 0
                        : (blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16)) < 0
                        ? -(-(blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16))) >> 16)
                        : blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16)) >> 16) > 0xFF ? 0xFF
                        : blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16)) < 0
                        ? -(-(blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16))) >> 16)
                        : blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16)) >> 16);
            } else if (green == 0xFF && blue == 0xFF) {
                // Pixels with full green and blue, white among them, are only scaled: T × c/256,
                // with no base and no clamp. With rows up to 254.0 the result stays below 255.
                int level = red << 8;
                pixels[pos] = (byte) ((((level ^ umpireR) & 0x8000000) != 0 ? -(int) ((long) -level * umpireR >> 16)
                        : (int) ((long) level * umpireR >> 16)) < 0
                        ? -(-(((level ^ umpireR) & 0x8000000) != 0 ? -(int) ((long) -level * umpireR >> 16)
                        : (int) ((long) level * umpireR >> 16)) >> 16)
                        : (((level ^ umpireR) & 0x8000000) != 0 ? -(int) ((long) -level * umpireR >> 16)
                        : (int) ((long) level * umpireR >> 16)) >> 16);
                pixels[pos + 1] = (byte) ((((level ^ umpireG) & 0x8000000) != 0 ? -(int) ((long) -level * umpireG >> 16)
                        : (int) ((long) level * umpireG >> 16)) < 0
                        ? -(-(((level ^ umpireG) & 0x8000000) != 0 ? -(int) ((long) -level * umpireG >> 16)
                        : (int) ((long) level * umpireG >> 16)) >> 16)
                        : (((level ^ umpireG) & 0x8000000) != 0 ? -(int) ((long) -level * umpireG >> 16)
                        : (int) ((long) level * umpireG >> 16)) >> 16);
                pixels[pos + 2] = (byte) ((((level ^ umpireB) & 0x8000000) != 0 ? -(int) ((long) -level * umpireB >> 16)
                        : (int) ((long) level * umpireB >> 16)) < 0
                        ? -(-(((level ^ umpireB) & 0x8000000) != 0 ? -(int) ((long) -level * umpireB >> 16)
                        : (int) ((long) level * umpireB >> 16)) >> 16)
                        : (((level ^ umpireB) & 0x8000000) != 0 ? -(int) ((long) -level * umpireB >> 16)
                        : (int) ((long) level * umpireB >> 16)) >> 16);
            }
        }
    }



    /**
     * Set to the mainFont line height by layout before any table is drawn.
     */
    private int rowHeight = 10;

    /**
     * Every column is at least this wide, and cellPadding is added to the widest text.
     */
    private int minColumnWidth = scaleX(10);

    private int cellPadding = scaleX(6);

    private int borderColor = 0x5500;

    private int gridColor = 0x1D2806;

    private int cellColor = 0x444444;


    /**
     * Team rows come from battingSide: the batter uses the batting team's row, and the bowler,
     * fielders and keeper use the other team's. A role matching none of the four names is left as
     * it is.
     */
    public static void applyPalette(String role, byte[] pixels, int offset, int length) {
        int teamA = matchState.battingSide == 0
                ? matchState.teamAIndex
                : matchState.teamBIndex;
        int teamB = matchState.battingSide == 1
                ? matchState.teamAIndex
                : matchState.teamBIndex;

        if (role.indexOf("batter") != -1) {
            tintPixels(pixels, offset, length, teamA);
        } else if (role.indexOf("bowler") != -1) {
            tintPixels(pixels, offset, length, teamB);
        } else if (role.indexOf("fielder") != -1) {
            tintPixels(pixels, offset, length, teamB);
        } else if (role.indexOf("keeper") != -1) {
            tintPixels(pixels, offset, length, teamB);
        }
    }


    // Reads named point lists: an entry count, then per entry a name and scaled (x, y) pairs.
    private static Hashtable loadTable(String name) {
        // Returns null if anything fails, and the caller stores that null. Counts are single
        // bytes, so there are at most 255 names and 255 points each, and every point is scaled to
        // the screen.
        InputStream in = Application.instance.getClass().getResourceAsStream(name);
        DataInputStream dis = new DataInputStream(in);
        try {
            int count = dis.readUnsignedByte();
            Hashtable map = new Hashtable();
            for (int t = 0; t < count; t++) {
                byte[] buf = new byte[dis.readUnsignedByte()];
                dis.read(buf);
                String key = new String(buf);
                int rows = dis.readUnsignedByte();
                int[][] points = new int[rows][2];
                map.put(key, points);
                for (int r = 0; r < rows; r++) {
                    int xVal = dis.readUnsignedShort();
                    int yVal = dis.readUnsignedShort();
                    points[r][0] = scaleX(xVal);
                    points[r][1] = scaleY(yVal);
                }
            }
            in.close();
            return map;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Column-major, as cellTexts is laid out.
     */
    private String getCell(int col, int row) {
        return cellTexts[col * rowCount + row];
    }


    private void setCell(int col, int row, String text) {
        cellTexts[1 * rowCount + row] = text;
    }


    /**
     * Assumes cellTexts.length is a whole multiple of rowCount: 33 cells of 11 rows give 3
     * columns.
     */
    private int getColumnCount() {
        return cellTexts.length / rowCount;
    }


    /**
     * Sizes the table from its texts and centres it. It then replaces fielderLocked with all false
     * and clears the selection, so callers have to set the flags after calling it.
     */
    private void layout() {
        rowHeight = GameEngine.mainFont.getLineHeight();
        if (headerRow != null) {
            bounds.height = (short) (rowHeight * (rowCount + 1));
        } else {
            bounds.height = (short) (rowHeight * rowCount);
        }
        bounds.width = 0;
        columnWidths = new int[getColumnCount()];
        for (int col = 0; col < getColumnCount(); col++) {
            columnWidths[col] = 0;
            if (headerRow != null) {
                columnWidths[col] = columnWidths[col] > GameEngine.mainFont.measureWidth(headerRow[col])
                        ? columnWidths[col] : GameEngine.mainFont.measureWidth(headerRow[col]);
            }
            for (int row = 0; row < rowCount; row++) {
                columnWidths[col] = columnWidths[col] > GameEngine.mainFont.measureWidth(getCell(col, row))
                        ? columnWidths[col] : GameEngine.mainFont.measureWidth(getCell(col, row));
            }
            // A column is its widest text plus padding, but never narrower than minColumnWidth.
            // Text 40 pixels wide gives 46.
            columnWidths[col] = minColumnWidth > columnWidths[col] + cellPadding
                    ? minColumnWidth : columnWidths[col] + cellPadding;
            bounds.width += columnWidths[col];
        }
        int tx = screenWidth - bounds.width >> 1;
        int ty = screenHeight - bounds.height >> 1;
        bounds.x = (short) tx;
        bounds.y = (short) ty;
        fielderLocked = new boolean[rowCount];
        keeperFielderIndex = -1;
    }


    /**
     * Rows are shaded by state: unselectable rows in cellColor, the selected row in the accent
     * colour, and other selectable rows in the bottom colour. Text is centred in each column and
     * clipped to the table.
     */
    private void drawTable(Graphics g) {
        if (FrameSet.clipReset) {
            g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
            FrameSet.clipReset = false;
        }
        int headerOffset = bounds.y + 1;
        if (headerRow != null) {
            g.setColor(activeTopColour);
            g.fillRect(bounds.x, bounds.y + 1, bounds.width, rowHeight);
            headerOffset += rowHeight;
        }
        for (int row = 0; row < rowCount; row++) {
            if (!fielderLocked[row]) {
                g.setColor(cellColor);
                g.fillRect(bounds.x, headerOffset + rowHeight * row, bounds.width, rowHeight);
            } else if (row == keeperFielderIndex) {
                g.setColor(activeAccentColour);
                g.fillRect(bounds.x, headerOffset + rowHeight * row, bounds.width, rowHeight);
            } else {
                g.setColor(activeBottomColour);
                g.fillRect(bounds.x, headerOffset + rowHeight * row, bounds.width, rowHeight);
            }
        }
        g.setColor(0);
        g.drawRect(bounds.x - 1, bounds.y - 1, bounds.width + 2, bounds.height + 2);
        g.setColor(borderColor);
        g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g.setColor(gridColor);
        int lineX = bounds.x;
        for (int col = 0; col < getColumnCount() - 1; col++) {
            lineX += columnWidths[col];
            g.drawLine(lineX, bounds.y, lineX, bounds.y + bounds.height);
        }
        g.setColor(gridColor);
        for (int row = 0; row < rowCount; row++) {
            g.drawLine(bounds.x, headerOffset - 1 + row * rowHeight,
                    bounds.x + bounds.width, headerOffset - 1 + row * rowHeight);
        }
        int textX = 1 + bounds.x;
        for (int col = 0; col < getColumnCount(); col++) {
            int textY = bounds.y + 1;
            if (headerRow != null) {
                int centered = (columnWidths[col] - GameEngine.mainFont.measureWidth(headerRow[col])) / 2;
                GameEngine.mainFont.drawText(g, headerRow[col], textX + centered, textY, bounds);
                textY += rowHeight;
            }
            for (int row = 0; row < rowCount; row++) {
                int centered = (columnWidths[col] - GameEngine.mainFont.measureWidth(getCell(col, row))) / 2;
                GameEngine.mainFont.drawText(g, getCell(col, row), textX + centered, textY + rowHeight * row, bounds);
            }
            textX += columnWidths[col];
        }
    }


    /**
     * Searches forward from the row after the current one and wraps around, making rowCount tries
     * at most. With 11 rows and rows 2 and 10 selectable, 9 goes to 10 and 10 goes to 2. From -1
     * it finds the first selectable row, and with none the selection is unchanged.
     */
    private void selectNextRow() {
        int row = keeperFielderIndex;
        for (int i = 0; i < rowCount; i++) {
            row++;
            while (row < 0) row += (rowCount - 1) + 1;
            while (row > rowCount - 1) row -= (rowCount - 1) + 1;
            if (fielderLocked[row]) {
                keeperFielderIndex = row;
                return;
            }
        }
    }


    // Moves the selection to the previous (key bit 1) or next (key bit 8) enabled row.
    private boolean handleNavigation() {
        // Accepts the press edge and the release edge of bit 1 and bit 8, so the same routine
        // serves keyPressed2's tables and keyReleased2's deliveries table. It moves to the nearest
        // selectable row and does not wrap, so at either end it stays put.
        if (((keyFlags ^ frameKeyFlags) & keyFlags & 1) != 0
                || ((keyFlags ^ frameKeyFlags) & frameKeyFlags & 1) != 0) {
            for (int row = keeperFielderIndex - 1; row >= 0; --row) {
                if (fielderLocked[row]) {
                    keeperFielderIndex = row;
                    break;
                }
            }
        }
        if (((keyFlags ^ frameKeyFlags) & keyFlags & 8) != 0
                || ((keyFlags ^ frameKeyFlags) & frameKeyFlags & 8) != 0) {
            for (int row = keeperFielderIndex + 1; row < rowCount; ++row) {
                if (fielderLocked[row]) {
                    keeperFielderIndex = row;
                    break;
                }
            }
        }
        return true;
    }
}
