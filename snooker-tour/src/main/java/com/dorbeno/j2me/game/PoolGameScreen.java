/*
 * Runs the match screen of a cue sports game on top of the shared PoolTable held in gameLogic.
 * Each frame, process reads the keys for the current state, advances the state fade and the
 * per-state behaviour, ticks the physics, and re-simulates the cue shot to build the aiming guide.
 * paint then scrolls the view, projects the table, balls, cue and guide through Software3D, and
 * draws the bottom bar, the meters, the messages and any open menu. State switches are requested
 * with setState and committed through gameLogic.changeState once a quarter-second fade ends, while
 * enterState holds the one-off setup for each state. Almost every field is static and shared with
 * PoolTable, MainMenuScreen and PlayerSelect, so the constructor must run before other static
 * methods touch gameLogic, and writeState and load must keep one field order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.Software3D;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;

/**
 * Game screen for the table view: owns the shared PoolTable instance, the camera and scroll state,
 * the aiming guide, the menus and the save/load of a match. Almost all state is static, so only
 * one instance is expected to exist at a time.
 */
public final class PoolGameScreen
  extends ScreenLayout
  implements ControlHandler
{
  /**
   * Created in the constructor; every static method that touches gameLogic relies on a screen
   * having been built first.
   */
  public static PoolTable gameLogic;
  /**
   * Only written to the save stream and read back from it in this class; writeState and load keep
   * it across a resume.
   */
  public static boolean playing = false;

  /**
   * Set last in the constructor. setCamera ignores every call until then, so the constructor's own
   * setCameraIndex(0) call loads no images and leaves currentCamera at −1.
   */
  private static boolean initialized = false;
  /**
   * Clock value handed to setTurnCount and saved with the match. In game types 3 and 4, state 6
   * keeps a copy around loadState, so restoring the snapshot does not rewind it.
   */
  public static int elapsedTime = 0;

  public static boolean holdingShot = false;
  /**
   * Cleared together with holdingShot by restartGame at the start of each frame.
   */
  public static int[] shotPath = null;
  /**
   * Frames won by player 0 and player 1 in the current match; cleared by setRounds.
   */
  public static int[] scores = new int[2];
  /**
   * Number of frames in the match, set by setRounds or load. The winner needs maxRounds / 2 + 1
   * frames, so a 5-frame match needs 3 wins and a 1-frame match needs 1.
   */
  private static int maxRounds = 1;
  /**
   * Aim direction as a 16.16 fraction of a full turn, kept in 0..65536 by wrapping in the aim
   * state. Shifted left by 8 it becomes the angle passed to FixedMath.sin.
   */
  private static int aimAngle = 64;

  /**
   * Horizontal spin in 16.16. State 3 holds it in −1..1 and inside the diamond |x| + |y| ≤ 1, and
   * it is snapped to thirds on key release and again when the shot is taken.
   */
  public static int spinX = 0;
  /**
   * Vertical spin in 16.16, limited and snapped like spinX. drawBallPanel shows it with the sign
   * inverted, so positive values appear higher on the panel.
   */
  public static int spinY = 0;
  /**
   * Cue elevation in 16.16, clamped to 0..65536 and snapped to steps of 1/28 before a shot. 32768
   * is the midpoint the value is reset to.
   */
  public static int cuePower = 32768;
  /**
   * Portrait height plus one small-font line plus twice hudPadding, set in the constructor.
   * setMessage never makes detailBox shorter than this.
   */
  private static int hudHeight = 0;
  private static int hudPadding = 0;
  /**
   * Sprite set loaded from /game.is. It is built once in the constructor; unload frees its images
   * and open reloads them.
   */
  private static ImageSet gameFile;
  /**
   * Picture for the current camera image, loaded by setCamera from cameraNames. It is null after
   * unload or a failed load; paint then skips it and fills the uncovered strip black, because
   * cameraImageHeight becomes 0.
   */
  private static Image backgroundImage;
  /**
   * Loaded and released together with backgroundImage, from the cushionNames entry of the same
   * image index.
   */
  private static Image cushionImage;
  private static boolean menuFlagA = false;
  private static boolean menuFlagB = false;
  /**
   * Ball sprites per colour index 0..7 used by the target banner in paint. The constructor fills
   * each empty slot from topdownBallsAlt.
   */
  private static ImageSequence[] topdownBalls = new ImageSequence[8];
  /**
   * Ball sprites per colour index. paint indexes them with PoolTable.clamp7 of the ball number
   * when it draws the balls on the table.
   */
  private static ImageSequence[] topdownBallsAlt = new ImageSequence[8];
  private static ImageSequence topShadow;
  private static ImageSequence ballSpinIcon;
  private static ImageSequence playerTurnIcon;
  /**
   * Cap sprites drawn above (index 0) and below (index 1) each side bar. Frame 1 is used while the
   * matching key, tracked in leftPressed or rightPressed, is held.
   */
  private static ImageSequence[] topBottomBars = new ImageSequence[2];
  private static BitmapFont gameFont;
  private static BitmapFont menuFont = null;
  /**
   * Suffixes for the topdown-<name> sprites. The constructor loops over this array, so it must not
   * be longer than the 8 slots of topdownBalls and topdownBallsAlt.
   */
  private static String[] colorNames = { "white", "yellow", "green", "brown", "blue", "pink", "black", "red" };

  static
  {
    String[] modeNames = { "", "practice", "time", "trick", "talent", "venue" };
    (new String[1][])[0] = new String[] { "6red", "10red", "15red" };
    int[] upVector = { 0, 0, 65536 };
    int[][] ballPairs = { { 7, 6 }, { 9, 10 }, { 4, 5 }, { 12, 11 }, { 2, 3 }, { 14, 13 } };
    int[] upVectorB = { 0, 0, 65536 };
    int[] unitX = { 65536, 0 };
  }

  /**
   * Match statistics in two rows of six slots. copyScores adds row 0 into row 1 at the end of each
   * frame. Slots 0–4 are counters, and slot 5 holds the highest shotPoints recorded by
   * updateMaxScore. All 12 values are saved and loaded slot by slot, row 0 before row 1.
   */
  private static int[][] scoreTable = new int[3][6];
  /**
   * Tip and butt points of the cue along cueOffset, rebuilt in paint on every frame where the cue
   * is shown.
   */
  private static int[][] pathPoints = new int[2][3];
  /**
   * Message waiting to be shown; hasPendingMessage is true while it is non-empty. enterState(15)
   * displays it, and states 6, 15, 17, 18 and 21 clear it when they move on.
   */
  private static String pendingMessage = new String();
  /**
   * Screen-level value kept in the save stream. It is separate from PoolTable.playerMode, which is
   * the value the rest of this class reads.
   */
  private static int playerMode = 1;
  private static int maxPlayers = 2;
  /**
   * Set by finishRound to whether the frame ended with result 0. setRounds clears it, and the save
   * stream keeps it.
   */
  public static boolean breakShot = false;
  /**
   * Menu that process feeds keys to and paint draws while menuOpen is set; pushScreen replaces it.
   */
  private static MenuLayout currentMenu = null;
  /**
   * Main in-game menu. The constructor fixes the item order; openMenu toggles the items' hidden
   * flags and layoutMenu resizes the menu to match.
   */
  public static MenuLayout mainMenu = new MenuLayout();
  private static GuiControl playItem = new GuiControl(false);
  private static GuiControl soundItem = new GuiControl(true);
  private static GuiControl quitItem = new GuiControl(true);
  private static GuiControl helpItem = new GuiControl(true);
  private static GuiControl exitItem = new GuiControl(true);
  private static GuiControl restartItem = new GuiControl(true);
  private static GuiControl cheatItem = new GuiControl(true);
  /**
   * Second menu, reached through the help item. Its second item forwards to MainMenuScreen.
   */
  private static MenuLayout pauseMenu = new MenuLayout();
  private static GuiControl resumeItem = new GuiControl(false);
  private static GuiControl menuItem = new GuiControl(true);

  /**
   * While true, process gives keys only to currentMenu and returns right after the fade timers, so
   * game logic and physics stop. paint draws the menu over the table.
   */
  public static boolean menuOpen = false;
  private static boolean gameOverFlag = false;
  private static TextLayout messageBox;
  private static TextLayout leftPanel = new TextLayout();
  private static TextLayout rightPanel = new TextLayout();
  private static CellLayout hud = new CellLayout(1);
  /**
   * Milliseconds since blinkState last flipped. Once the value passes blinkPeriod the flag toggles
   * and one period is subtracted, so a 30 ms overshoot carries into the next blink.
   */
  private int animTimer = 0;
  private int blinkPeriod = 500;
  private static boolean blinkState = false;
  /**
   * Aim speed level 0..3, indexing spinSpeedTable. State 1 resets it to 3, keys 8 and 1 step it in
   * state 2, and drawSpinMeter lights frameCounter + 1 rows.
   */
  private static int frameCounter = 0;
  private static int frameCounterB = 0;
  public static boolean turnsEnabled = true;
  /**
   * Ball moved in state 10 and ringed in states 9 and 10; in game type 1, paint keeps it in view.
   * In state 9, findNearestBall picks the next one.
   */
  private static int selectedBall = 0;
  private static int selectedPocket = -1;
  /**
   * State that state 15 moves to when its message is dismissed, or after 5 s.
   */
  public static int defaultState = -1;
  private static int screenWidth;
  private static int screenHeight;
  private static ClipRect textStyle;

  /**
   * Camera slot last applied by setCamera; −1 makes the next call apply the slot again and reload
   * its images.
   */
  private int currentCamera = -1;

  /**
   * Image path stems per loaded camera preset, built by loadCameras as /cam_<n>; setCamera appends
   * .png.
   */
  private static String[] cameraNames;

  private static String[] cushionNames;

  private static String[] backgroundNames;

  /**
   * Height of backgroundImage, or 0 when there is none. It sets scrollLimit and decides where
   * paint starts the black fill below the image.
   */
  private static int cameraImageHeight;

  private int currentCameraImage = -1;
  /**
   * Target state of the fade-out while subState is 2.
   */
  private static int nextState = -1;
  /**
   * Transition phase: 1 while fading in after enterState, 2 while fading out before nextState, 0
   * once settled. Most per-state key handling, the per-state behaviour in process and the physics
   * tick wait for 0.
   */
  public static int subState = 1;
  private static int subTimer = 0;
  /**
   * Fade level 0..1 in 16.16 that slides HUD pieces in and out; process sets it to 1 when no
   * transition is running.
   */
  private static int stateFade = 0;
  private static boolean pauseFlag = false;
  /**
   * Press counters for the hidden help combination in state 2; entering state 1 resets both.
   */
  private static int inputCountA = 0;
  private static int inputCountB = 0;

  /**
   * Table bytes from gameLogic.saveState, taken just before each shot. State 6 restores them in
   * game types 1, 3 and 4, and writeState restores them when saving mid-shot.
   */
  public static byte[] savedSnapshot = null;
  /**
   * Highest value passed to trackMaxTurns since restartGame; finishRound records a statistic when
   * it reaches 100.
   */
  private static int maxTurnCount = 0;
  /**
   * Saved table layouts as byte arrays. setTurnCount loads element 0 for game type 2, and several
   * input checks test whether the vector is empty.
   */
  private static Vector saveStates = new Vector();

  /**
   * Aim rotation speed per 16.16 second for each of the four speed levels chosen by frameCounter
   * (0..3).
   */
  private static int[] spinSpeedTable = { 64, 256, 2048, 16384 };

  /**
   * Millisecond countdown set to 2000 by resetTimer and lowered by the frame time in process.
   */
  private static int idleTimer = 0;

  /**
   * Number of frames whose time step process still sets to zero; setCamera sets it to 1.
   */
  private static int introTimer = 0;
  /**
   * Unit table direction matching screen up and down for the current camera: camera axis 1 for
   * slot 0, axis 2 for other slots. Keys 1 and 8 move and select along it.
   */
  private static int[] velocityA = new int[2];
  /**
   * Unit table direction from camera axis 0, matching screen left and right; keys 2 and 4 move and
   * select along it.
   */
  private static int[] velocityB = new int[2];
  private static int[] tmpVector = new int[2];
  /**
   * View matrix that makeView builds from the current slot's vectors and that is handed to
   * Software3D.setCamera.
   */
  private static int[][] cushionMatrix = new int[4][4];

  /**
   * The current slot's four 3-vectors. Entries 0–2 are the axes that loadCameras mirrors; entry 3
   * is passed first to makeView and last to Software3D.setCamera.
   */
  private static int[][] cameraSettings = null;
  private static int[][] cameraMatrix = new int[4][4];

  /**
   * Per camera image index: values passed to Projector.buildCameraMatrix together with tableSizes;
   * both arrays are indexed by cameraIndices[index], so they need at least as many entries as the
   * largest camera image index.
   */
  private static int[] ballSizes = { FixedPoint.stringToFP("240"), FixedPoint.stringToFP("150.0"), FixedPoint.stringToFP("44.5"), FixedPoint.stringToFP("41.0"), FixedPoint.stringToFP("34.0"), FixedPoint.stringToFP("100.28"), FixedPoint.stringToFP("24") };
  private static int[] tableSizes = { FixedPoint.stringToFP("400"), FixedPoint.stringToFP("300.0"), FixedPoint.stringToFP("300.0"), FixedPoint.stringToFP("216.0"), FixedPoint.stringToFP("160.0"), FixedPoint.stringToFP("200.35"), FixedPoint.stringToFP("144") };
  /**
   * 0.75 in 16.16, the last argument to makeProjection for every camera.
   */
  private static int tableScale = FixedPoint.stringToFP("0.75");
  /**
   * Vertical viewport offset in pixels, handed to Software3D.setViewport. setAimPoint moves it one
   * pixel at a time toward its target, while state 8 moves it directly with keys.
   */
  private static int scrollX = 0;
  /**
   * Half of how much taller the background image is than the board, in pixels. It is computed only
   * for camera slot 0.
   */
  private static int scrollLimit = 0;
  /**
   * Screen height minus one bottom bar image.
   */
  private static int boardHeight = 0;
  /**
   * Half the height the bottom bar takes. Adding it to scrollX gives the image offset used by
   * paint and by the state 8 clamp.
   */
  private static int scrollBase = 0;

  /**
   * 16 slots of four 3-vectors; loadCameras copies each slot's preset into it and mirrors some of
   * them.
   */
  private static int[][][] cameraSettingsAll = new int[16][4][3];
  /**
   * Maps a logical camera slot (0..15) to a camera preset and image index; its length sets how
   * many entries of cameraSettingsAll loadCameras fills.
   */
  private static int[] cameraIndices = { 0, 1, 3, 2, 4, 4, 2, 3, 1, 3, 2, 4, 4, 2, 3, 1 };
  private static int[] cameraFlags = { 0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1, 0 };
  /**
   * Per-axis multipliers for mirroring a preset: signsA negates x, signsB negates y, and signsC
   * negates both x and y. None of them changes z.
   */
  private static int[] signsA = { -65536, 65536, 65536 };
  private static int[] signsB = { 65536, -65536, 65536 };
  private static int[] signsC = { -65536, -65536, 65536 };

  /**
   * Slot last set by setCameraIndex. −1 forces the next call to rebuild the matrices, which
   * restartGame and open rely on.
   */
  private static int lastCameraIndex = -1;
  private static int[] tmpA = new int[2];
  private static int[] tmpB = new int[3];
  private static int[] tmpC = new int[3];
  /**
   * Whether keys 1 and 8 are held this frame, shown as the pressed frames of the side bar caps.
   */
  private static boolean leftPressed = false;
  private static boolean rightPressed = false;
  /**
   * Height of one of the 28 power meter rows, 4 scaled pixels.
   */
  private final int rowHeight;
  private final ClipRect leftBarRect;
  /**
   * Height of one of the 4 speed meter rows, 6 scaled pixels.
   */
  private final int columnWidth;
  private final ClipRect rightBarRect;
  /**
   * Top status text chosen by enterState from gameLogic.state; null hides the line.
   */
  private static String statusText = "";
  private static int statusY = 0;
  private static String messageText = "";
  private static String errorText = "";
  /**
   * Time within the 0..1 s pulse cycle that grows the highlight rings of states 13 and 14.
   */
  private static int pulseTime = 0;
  /**
   * Y of the hint line: one small-font line above two bottom bar heights. paint recomputes it each
   * frame.
   */
  private int menuY;
  private static int titleWidth = 2 * screenWidth / 5;
  /**
   * Seconds in 16.16 since the banner target last changed; the banner slides out once this passes
   * 7 s.
   */
  private static int titleTimer = 0;
  /**
   * dragScale is titleWidth in 16.16, the slide offset of the target-ball banner. titleWidth is
   * computed from screenWidth before the constructor sets it, so at class load both start at 0.
   */
  private static int dragScale = titleWidth < 0 ? -(-titleWidth << 16) : titleWidth << 16;

  /**
   * Ball index last shown in the target banner; a change restarts titleTimer.
   */
  private static int lastTarget = -1;
  /**
   * Display name per seat, built by updateMessages and read by the bottom bar and the notices.
   */
  private static String[] playerNames = new String[8];
  private static String scoreText = "";
  private static int[] playerNameWidths = new int[8];
  /**
   * Score string per seat, rebuilt from PoolTable.playerScores by updateBallText.
   */
  private static String[] playerLabels = new String[8];
  /**
   * Scratch clip rectangle reused for every text and icon placed in the bottom bar.
   */
  private static ClipRect drawRect = new ClipRect(0, 0, 0, 0);

  /**
   * Cue ball guide points from the prediction in process: where the shot starts, the end of the
   * first run (pathMid) and the end of the next run (pathEnd).
   */
  private static int[] pathStart = new int[2];
  private static int[] pathMid = new int[2];
  private static int[] pathEnd = new int[2];
  /**
   * Object ball guide points: the ball's position at contact (pathTarget), after its first run
   * (pathAlt) and after the next run (pathAltEnd).
   */
  private static int[] pathTarget = new int[2];
  private static int[] pathAlt = new int[2];
  private static int[] pathAltEnd = new int[2];
  /**
   * Cue ball position and velocity, saved before the prediction moves them and written back after
   * restoreBalls.
   */
  private static int[] savedCuePos = new int[2];
  private static int[] savedCueVel = new int[2];
  /**
   * Ball index returned by the prediction's first moveBall call. paint draws and follows the
   * object ball guide only when this is above 0.
   */
  private static int predictedTarget = -1;
  /**
   * True once a guide has been computed with no direction key held. process then skips the
   * prediction until aim, spin or elevation changes, or until state 1 or 2 begins.
   */
  private static boolean aimLocked = false;

  /**
   * Per difficulty level: the longest cue ball guide segment drawn before the first contact, in
   * 16.16 table units. For example, level 0 allows 2359296 / 65536 = 36 units.
   */
  private static int[] speedLimitA = { 2359296, 1966080, 1572864 };
  /**
   * Per difficulty level: the base from which the cue-to-target distance is subtracted to size the
   * object ball guide.
   */
  private static int[] speedLimitB = { 2752512, 2359296, 1966080 };
  /**
   * Per difficulty level: the clamp range for the length of the object ball guide, which shrinks
   * as the cue ball's distance to the target grows (speedLimitB minus that distance).
   */
  private static final int[] speedFloorA = { 1310720, 1048576, 786432 };
  private static final int[] speedFloorB = { 2097152, 1835008, 1572864 };
  /**
   * Scratch points for the start of each guide segment in paint.
   */
  private static int[] aimVecA = new int[3];
  private static int[] aimVecB = new int[3];
  /**
   * Unit aim vector in 16.16 built from aimAngle, with z left at 0. Both the shot and the
   * prediction read it, and paint places the cue behind the cue ball along −cueVector.
   */
  public static int[] cueVector = new int[3];
  private static int[] cueOffset = new int[3];
  private static int[] cueOffsetB = new int[3];
  /**
   * Points along the cue axis: the tip, two section joints and the butt, spanning 60 units behind
   * the tip offset.
   */
  private static int[][] cushionPolyA = new int[4][3];
  /**
   * Front cue outline: the two tip corners, the two corners at the first joint and the centre of
   * the second joint.
   */
  private static int[][] cushionPolyB = new int[5][3];
  /**
   * Index triples into cushionPolyB and cushionPolyC, which together describe the cue stick drawn
   * behind the cue ball.
   */
  private static final short[] triangleIndexA = { 0, 1, 2, 0, 2, 3, 2, 4, 3 };
  private static final short[] triangleIndexB = { 3, 0, 1, 2 };
  private static final short[] triangleIndexC = { 2, 4, 3 };
  /**
   * Rear cue outline: the two butt corners, the two corners at the second joint, then copies of
   * cushionPolyB points 4, 2 and 3, so triangleIndexD can join the two sections.
   */
  private static int[][] cushionPolyC = new int[7][3];
  private static final short[] triangleIndexD = { 0, 1, 5, 0, 6, 1 };
  private static final short[] triangleIndexE = { 6, 0, 1, 5 };
  /**
   * Cue half-width at the tip; maxPowerValue is the half-width at the butt.
   */
  private static final int minPowerValue = FixedPoint.stringToFP("0.3");
  private static final int maxPowerValue = FixedPoint.stringToFP("0.9");
  /**
   * Half-widths of the cue stick at its four sections, tapering from 0.3 at the tip to 0.9 at the
   * butt. The middle two are placed by the fraction of the cue length where the sections sit:
   * 42/60 and 59/60 (2752512 and 3866624 over 3932160).
   */
  private static final int[] powerSteps = { minPowerValue, minPowerValue + FixedPoint.fpMul(maxPowerValue - minPowerValue, VecMath.divFP(2752512, 3932160)), minPowerValue + FixedPoint.fpMul(maxPowerValue - minPowerValue, VecMath.divFP(3866624, 3932160)), maxPowerValue };

  /**
   * Scratch table points passed to Software3D.project.
   */
  private static int[] tmpScreen = new int[3];
  private static int[] tmpScreenB = new int[3];

  /**
   * Two-point buffer that drawSegment fills and passes to drawPolyline.
   */
  private static int[][] lineSegments = new int[2][3];
  /**
   * Straight baulk line across the table at y = -endZoneDepth, drawn together with the D from
   * buildPocketLines.
   */
  private static final int[][] railLines = { { -TrackGeometry.quarterLength + TrackGeometry.edgeMargin, -TrackGeometry.endZoneDepth, 0 }, { TrackGeometry.quarterLength - TrackGeometry.edgeMargin, -TrackGeometry.endZoneDepth, 0 } };
  /**
   * Eleven-point half-circle built by buildPocketLines; paint draws it together with railLines.
   */
  private static int[][] pocketLines;
  /**
   * Two projection slots that drawCircle and drawPolyline alternate between, so each new point can
   * be joined to the previous one.
   */
  private static int[][] screenPoints = new int[2][4];
  /**
   * Depth of each slot's point along Software3D.plane. A segment is drawn only when both of its
   * ends lie beyond Software3D.nearZ.
   */
  private static int[] pointVisible = new int[2];
  /**
   * Projected screen position per ball, 22 slots. Index 2 holds a depth or size value that paint
   * overwrites.
   */
  private static int[][] ballScreenPos = new int[22][4];
  private static int[] sortOrder = new int[22];
  /**
   * One bit per ball whose entry in ballScreenPos is current; paint draws only the balls whose bit
   * is set.
   */
  private static int visibleMask;

  private static int[] ballPosA = new int[PoolTable.ballCount];

  private static int[] ballPosB = new int[PoolTable.ballCount];
  /**
   * Per-ball unit orientation vector for its rolling texture, separate from PoolTable.ballPos.
   * restartGame randomises it and applySpin turns it.
   */
  private static int[][] ballPos = new int[PoolTable.ballCount][3];
  private static int[] ballVecA = new int[4];
  private static int[] ballVecB = new int[3];
  private static int[] ballVecC = new int[3];
  /**
   * Up axis (0, 0, 1). applySpin crosses it with a ball's direction of travel to get a horizontal
   * roll axis.
   */
  private static int[] ballVecD = { 0, 0, 65536 };
  private int[] workVecA;
  private int[] workVecB;
  private int[] workVecC;
  private static int[] cushionLimit = { 0, 65536 };
  /**
   * 46341 is about 0.7071 in 16.16 (cos 45°); the same threshold in findNearestBall accepts only
   * balls within 45° of the pressed direction.
   */
  private static int[] cushionSteps = { 46341, -46341 };

  private static int[] pathTmp = new int[3];

  /**
   * When set, paint reprojects every active ball instead of only the moving ones. Camera changes,
   * scrolling, restartGame and ball placement set it.
   */
  public static boolean dirtyFlag = true;

  /**
   * Screen box through the projections of TrackGeometry.cornerPoints 0 and 1, widened by 2 pixels
   * on each side; recomputed on every paint.
   */
  private static int[] labelRect = new int[4];

  /**
   * Left soft key text from setMessageKind; when it is null, no left button is drawn.
   */
  private static String titleKey;

  private static String subtitleKey;

  /**
   * Size arguments passed to drawButton with each soft key, set together with the label text.
   */
  private static int titleSize;

  private static int subtitleSize;

  /**
   * Set when a soft key label changes. paint fades the label in and clears both flags once the
   * fade completes.
   */
  private static boolean titleDirty = true;
  private static boolean subtitleDirty = true;
  /**
   * Alpha of new soft key labels: 1 − stateFade until 3 s into the state, then ramping up to 1
   * over the next second.
   */
  private static int fadeAlpha = 65536;
  /**
   * Message panel filled by setMessage and drawn by drawMessageBox.
   */
  private static TextLayout detailBox;
  private static TextLayout detailBoxB;
  /**
   * 0 puts the message panel two small-font lines from the top; any other value centres it
   * vertically.
   */
  private static int messageAnchor;
  /**
   * Frame of PlayerSelect.portraitCanvas drawn beside the message; both message setup methods set
   * it to 2.
   */
  private static int portraitFrame;
  private static boolean messageFlagA = false;

  private static boolean messageFlagB = false;

  /**
   * Unscaled margin between the screen edge and the portrait.
   */
  private static int smallMargin = 16;

  private static boolean showPortrait = true;

  /**
   * Returns the localised label for kind 0..2; value is not used, and any other kind yields an
   * empty string.
   */
  public static String formatLabel(int value, int kind)
  {
    String str = "";
    switch (kind)
    {
    case 0:
      str = "" + MultiLingual.get(21) + "";
      break;
    case 1:
      str = "" + MultiLingual.get(22) + "";
      break;
    case 2:
      str = "" + MultiLingual.get(23) + "";
    }

    return str;
  }

  public final void layout()
  {
  }

  /**
   * Resets the camera caches so setCamera reloads the images for the current view, then reloads
   * the resource file. Exceptions are only logged, so a failed load leaves the screen with null
   * images, which paint checks for.
   */
  public final void open()
  {
    lastCameraIndex = -1;
    this.currentCamera = -1;
    this.currentCameraImage = -1;
    // Lays the HUD out again, because unload closed it when the screen was hidden.
    hud.layout();
    try
    {
      initView();

      gameFile.reloadImages();
      ((ImageSet)null).reloadImages();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }

    // If the screen was hidden with the menu open, the main menu is reopened and laid out again.
    if (menuOpen) {
      mainMenu.open();
      mainMenu.layout();
    }
  }

  /**
   * Frees the images and the sprite file when the screen is hidden; onShow reloads them.
   */
  public final void close()
  {
    unload();
  }

  /**
   * Loads the sprites and fonts, builds the cameras and table outlines, and lays out the menus and
   * text boxes. The order matters: loadCameras must run before setCameraIndex, and the menus must
   * have items before layoutMenu measures them.
   */
  public PoolGameScreen()
  {
    this.rowHeight = BaseScreen.getScaledY(4);
    // Power meter frame: 28 rows of rowHeight plus 1 pixel for the last border. drawPowerMeter
    // overwrites its x and width every frame.
    this.leftBarRect = new ClipRect(BaseScreen.getScaledX(6), BaseScreen.getScaledY(90), BaseScreen.getScaledX(12), this.rowHeight * 28 + 1);
    this.columnWidth = BaseScreen.getScaledY(6);
    // Speed meter frame: 4 rows of columnWidth plus 1 pixel; drawSpinMeter sets its x and width.
    this.rightBarRect = new ClipRect(BaseScreen.getScaledX(4), BaseScreen.getScaledY(138), BaseScreen.getScaledX(12), (this.columnWidth << 2) + 1);
    this.workVecA = new int[3];
    this.workVecB = new int[3];
    this.workVecC = new int[3];
    // Screen size and visible rectangle are cached in statics that every draw helper here uses.
    screenWidth = BaseScreen.displayWidth;
    screenHeight = BaseScreen.displayHeight;
    textStyle = BaseScreen.visibleRect;
    System.out.println("Creating GameLogic");

    Application.printMemoryStatus();
    gameLogic = new PoolTable();
    Application.printMemoryStatus();
    System.out.println("Created GameLogic");

    // Of the sprites looked up here, only the font has a fallback when its lookup gives null.
    gameFile = new ImageSet("/game.is", false);
    ballSpinIcon = gameFile.getImageSequence("ballspin");
    topBottomBars[0] = gameFile.getImageSequence("topbar");
    topBottomBars[1] = gameFile.getImageSequence("bottombar");
    topShadow = gameFile.getImageSequence("topshadow");
    playerTurnIcon = gameFile.getImageSequence("playerturn");
    ImageSet localFile = new ImageSet("/gamefont.is", true);
    gameFont = new BitmapFont(localFile, "gamefont");

    // Falls back to the platform small font when the sprite sheet has no glyph sprite.
    if (localFile.getImageSequence("gamefont") == null) {
      gameFont = ScreenStack.fontSmall;
    }
    menuFont = ScreenStack.fontSmall;
    for (int i = 0; i < colorNames.length; i++) {
      topdownBallsAlt[i] = gameFile.getImageSequence("topdown-" + colorNames[i]);
      // The primary sprite array starts empty, so each slot takes the alternate sprite for that
      // colour.
      if (topdownBalls[i] == null) topdownBalls[i] = topdownBallsAlt[i];
    }

    loadCameras();
    setCameraIndex(0);

    // Builds the arc points for the table lines drawn in paint.
    buildPocketLines();
    TrackGeometry.initCornerTable();

    // The item images must exist before layoutMenu measures the items.
    buildMenuLabels();
    cheatItem.controlImage = new TextImage(ScreenStack.fontSmall, "CHEAT: FORCE WIN");
    mainMenu.addControl(playItem);
    mainMenu.addControl(soundItem);
    mainMenu.addControl(quitItem);
    mainMenu.addControl(cheatItem);
    mainMenu.addControl(helpItem);
    mainMenu.addControl(exitItem);
    // The main menu spans the full width; layoutMenu sets its vertical position again once the
    // height is known.
    mainMenu.clipRect.w = (short)screenWidth;
    mainMenu.clipRect.x0 = 0;
    mainMenu.clipRect.y0 = (short)((screenHeight - mainMenu.clipRect.h) / 2);
    mainMenu.controlHandler = this;
    layoutMenu(mainMenu);
    mainMenu.open();

    // The pause menu holds resumeItem and menuItem, and is laid out and centred the same way as
    // the main menu.
    pauseMenu.addControl(resumeItem);
    pauseMenu.addControl(menuItem);
    pauseMenu.controlHandler = this;
    layoutMenu(pauseMenu);
    pauseMenu.open();

    // Text line just above the two-bar-high strip at the bottom; paint recomputes it every frame.
    this.menuY = (screenHeight - (MainMenuScreen.barImage.getRectHeight(0) << 1) - ScreenStack.fontSmall.getFontHeight());
    // The message box sits between two small-font lines from the top and menuY. It is 7/8 of the
    // screen wide, with a 1/16 margin on each side.
    messageBox = new TextLayout();
    messageBox.iLayoutFlags = 3;
    messageBox.clipRect.y0 = (short)(ScreenStack.fontSmall.getFontHeight() << 1);
    messageBox.clipRect.h = (short)(this.menuY - messageBox.clipRect.y0);
    messageBox.clipRect.x0 = (short)(screenWidth / 16);
    messageBox.clipRect.w = (short)(screenWidth * 7 / 8);
    hud.clipRect.x0 = (short)(BaseScreen.displayWidth / 16);
    hud.clipRect.w = (short)(BaseScreen.displayWidth * 15 / 16);
    // Top of a block three portraits tall, centred on the screen. The HUD starts 3 pixels below
    // the first portrait, which matches where paint draws the portraits in state 0.
    int i = screenHeight / 2 - PlayerSelect.portraitCanvas.getRectHeight(0) * 3 / 2;
    hud.clipRect.y0 = (short)(i + PlayerSelect.portraitCanvas.getRectHeight(0) + 3);
    hud.clipRect.h = (short)(this.menuY - hud.clipRect.y0);
    leftPanel.iLayoutFlags = 2;
    rightPanel.iLayoutFlags = 2;
    // One row with two cells, holding the left and right text panels.
    hud.setRow(0, 2, 1, 0);
    hud.setCell(0, 0, leftPanel, 2, 0);
    hud.setCell(0, 1, rightPanel, 3, 0);
    hudPadding = BaseScreen.getScaledY(8);
    hudHeight = PlayerSelect.portraitCanvas.getRectHeight(0) + ScreenStack.fontSmall.getFontHeight() + (hudPadding << 1);
    // detailBox is 160 scaled pixels wide until setMessage resizes it; detailBoxB copies that
    // width.
    detailBox = new TextLayout();
    detailBox.iLayoutFlags = 3;
    detailBox.clipRect.w = ((short)BaseScreen.getScaledX(160));
    detailBoxB = new TextLayout();
    detailBoxB.iLayoutFlags = 1;
    detailBoxB.clipRect.w = detailBox.clipRect.w;
    detailBoxB.clipRect.y0 = (detailBox.clipRect.y0 = messageBox.clipRect.y0);
    detailBoxB.clipRect.h = (detailBox.clipRect.h = messageBox.clipRect.h);
    initialized = true;
  }

  /**
   * Creates the text images of the menu items from MultiLingual strings and lays out both menus.
   * The constructor calls it before adding the items, and the cheat item's label is set
   * separately.
   */
  public static void buildMenuLabels()
  {
    BitmapFont localFont = ScreenStack.fontSmall;
    playItem.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(146) + "");
    soundItem.controlImage = new TextImage(localFont, "" + MultiLingual.get(147) + "");
    quitItem.controlImage = new TextImage(localFont, "" + MultiLingual.get(149) + "");
    restartItem.controlImage = new TextImage(localFont, "" + MultiLingual.get(151) + "");
    helpItem.controlImage = new TextImage(localFont, "" + MultiLingual.get(11) + "");
    exitItem.controlImage = new TextImage(localFont, "" + MultiLingual.get(150) + "");
    mainMenu.layout();
    resumeItem.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(11) + "");
    // The pause menu's second item shares the main menu screen's sound button image.
    menuItem.controlImage = MainMenuScreen.soundButton.controlImage;
    pauseMenu.layout();
  }

  /**
   * Sets the menu height to the sum of its visible item heights and centres it vertically. Hidden
   * items take no space, so call this again after changing any item's hidden flag.
   */
  private static void layoutMenu(MenuLayout menu)
  {
    menu.clipRect.h = 0;
    for (int i = 0; i < menu.controlList.size(); i++) {
      GuiControl localMenuItem = (GuiControl)menu.controlList.elementAt(i);
      GuiContainer localWidget = localMenuItem;

      if (!localMenuItem.hidden) menu.clipRect.h = ((short)(menu.clipRect.h + localWidget.clipRect.h));
    }
    // Example: three items of 20 pixels on a 320-pixel screen give h = 60 and y0 = (320 − 60) / 2
    // = 130.
    menu.clipRect.y0 = (short)((screenHeight - menu.clipRect.h) / 2);
  }

  /**
   * Makes scene the current menu, sizes it and opens it. scene must be a MenuLayout, or the cast
   * throws.
   */
  public final void pushScreen(ScreenLayout scene, boolean flag)
  {
    currentMenu = ((MenuLayout)scene);
    layoutMenu(currentMenu);
    currentMenu.open();
  }

  /**
   * Opens the in-game menu, hiding items that do not apply. The help toggle appears only in the
   * shot states, and restart only in game type 3 when restarting is allowed and the state is not
   * 5. Game type 1 opens the main menu without updating which items are hidden.
   */
  private void openMenu()
  {
    // Kind −1 switches the soft keys to the menu labels; controlExecuted switches them back when
    // the menu closes.
    setMessageKind(-1);
    // Stops channel 1 while the menu is open.
    SoundBank.stop(1);
    if (PoolTable.gameMode != 1)
    {
      // The label of the help toggle depends on whether the overlay is shown at the moment.
      if (isShotState()) {
        TextImage localLabel = (TextImage)soundItem.controlImage;
        if (MainMenuScreen.showControls)
          localLabel.setText("" + MultiLingual.get(148) + "");
        else
          localLabel.setText("" + MultiLingual.get(147) + "");
        soundItem.hidden = false;
      }
      else {
        soundItem.hidden = true;
      }
      cheatItem.hidden = (!BaseScreen.cheatsEnabled);
      // Quit is hidden in menu mode 3 and while PoolTable.autoPlay is set.
      quitItem.hidden = ((MainMenuScreen.menuMode == 3) || (PoolTable.autoPlay));

      // Restart needs game type 3, PoolTable.canRepeatShot, and a state other than 5.
      restartItem.hidden = ((PoolTable.gameMode != 3) || (!PoolTable.canRepeatShot) || (gameLogic.state == 5));

      layoutMenu(mainMenu);
      pushScreen(mainMenu, true);
    }
    else {
      pushScreen(mainMenu, true);
    }

    menuOpen = true;
  }

  /**
   * Ends the current frame with the given result (0 means player 0 won). Skipped entirely in menu
   * mode 3. Statistics and the frame score change only when the state is not 7, then the screen
   * moves to state 12.
   */
  public static void finishRound(int result)
  {
    if (MainMenuScreen.menuMode == 3)
    {
      return;
    }

    // These shared flags are set first, so from here on canAct returns false and writeState stores
    // nothing for this frame.
    PoolTable.gameOver = true;
    PoolTable.result = result;
    breakShot = result == 0;

    if (gameLogic.state != 7)
    {
      // Break statistics are recorded only when player 0 is the one at the table.
      if (PoolTable.currentPlayer == 0)
      {
        updateMaxScore(0, 5, PoolTable.shotPoints);
        trackMaxTurns(PoolTable.shotPoints);

        // A break of 100 or more counts once toward statistics slot 2.
        if (maxTurnCount >= 100) {
          incrementScore(0, 2, 1);
        }
      }
      // Merges this frame's row 0 statistics into the running totals in row 1.
      copyScores(1, 0);

      // Slot 3 of the totals counts finished frames, and slot 4 counts those that ended with
      // result 0.
      incrementScore(1, 3, 1);
      if (result == 0) {
        scores[0] += 1;
        incrementScore(1, 4, 1);
      } else {
        scores[1] += 1;
      }
    }

    // During a challenge the result is passed on when isRoundOpen is true, which it always is for
    // game types other than 0.
    if ((ChallengeScreen.challengeStarted) && (isRoundOpen())) {
      ChallengeScreen.setTimeLimit(result);
    }

    // State 12 shows the result text that enterState builds.
    setState(12);
  }

  /**
   * Handles main and pause menu selections. After any choice that closes the menu, the soft key
   * labels switch back to those of the current game state.
   */
  public final void controlExecuted(ScreenLayout scene, GuiControl item)
  {
    if (scene == mainMenu)
    {
      // Exit leaves for the front end, saving first when a save slot is chosen.
      if (item == exitItem) {
        // Saves only when a save slot is in use, then marks the game over so writeState stores
        // nothing for this frame.
        if (MainMenuScreen.choice != -1)
        {
          GameApp.saveAll();
          PoolTable.gameOver = true;
        }
        GameApp.restartFrontEnd();
      }

      if (item == quitItem) {
        GameApp.restartFrontEnd();
        ((ScreenStack)MainMenuScreen.instance).openConfirmDialog("" + MultiLingual.get(80) + "", 23, 24, true);
      }

      // Help swaps the pause menu in as the current menu; menuOpen stays set.
      if (item == helpItem) {
        pushScreen(pauseMenu, false);
      }
      if (item == soundItem) {
        // Assigns and tests in one step: the help overlay is reset only when help has just been
        // turned on.
        if (MainMenuScreen.showControls = !MainMenuScreen.showControls) {
          resetMessageBox();
          gameLogic.stateTime = 0;
        }
        // Closes the menu after the toggle, so play continues.
        menuOpen = false;
      }

      // Debug option: records the break as if it counted, then ends the frame as a win for player
      // 0.
      if (item == cheatItem) {
        if (PoolTable.currentPlayer == 0) {
          trackMaxTurns(PoolTable.shotPoints);
        }
        if (PoolTable.currentPlayer == 0) {
          updateMaxScore(0, 5, PoolTable.shotPoints);
        }
        // Records why the frame ended before finishRound stores the result.
        PoolTable.endReason = 2;

        finishRound(0);
        menuOpen = false;
      }
    }

    // The pause menu's second item hands over to MainMenuScreen as if its sound button in
    // cheatMenu had been chosen.
    if ((scene == pauseMenu) && (item == menuItem)) {
      MainMenuScreen.instance.controlExecuted(MainMenuScreen.cheatMenu, MainMenuScreen.soundButton);
    }
    if (!menuOpen)
      setMessageKind(gameLogic.state);
  }

  /**
   * Leaves the game for the next front-end screen, but only while the application is in state 2. A
   * win in menu mode 0 unlocks the next opponent in playerOrder, and the save slot is deleted in
   * modes 0 and 4.
   */
  private static void gotoNextScreen()
  {
    if (GameApp.state != 2) {
      return;
    }

    if ((MainMenuScreen.menuMode == 0) && (PoolTable.result == 0))
    {
      // Position of the current opponent in playerOrder. Example: index 2 in an order of 5 unlocks
      // up to index 3, while index 4, the last, unlocks nothing.
      int i = PlayerSelect.indexOfOrder(PoolTable.opponent);

      int j = -1;

      // The last opponent in the order has no next one to unlock.
      if (i < PlayerSelect.playerOrder.length - 1) {
        j = i + 1;
      }

      if (j != -1) {
        MainMenuScreen.unlockUpTo(0, j);
      }
    }

    // A running challenge returns to level select before any save slot handling.
    if (ChallengeScreen.challengeStarted) {
      GameApp.showScene(MainMenuScreen.levelSelectScreen);
      return;
    }

    if (MainMenuScreen.menuMode == 0) {
      GameApp.deleteSaveSlot(MainMenuScreen.choice);

      // Menu mode 0 picks the next screen by game type. Type 0 goes to the main menu or the play
      // screen, types 2 and 3 go to emptyMenu, and other types restart the front end.
      switch (PoolTable.gameMode)
      {
      case 0:
        if (PoolTable.playerMode == 0) {
          GameApp.showScene(MainMenuScreen.mainMenu);
          return;
        }
        // Clears PlayerSelect.matchConfirmed before returning to the play screen.
        PlayerSelect.matchConfirmed = false;

        GameApp.showScene(MainMenuScreen.playScreen);
        return;
      case 2:
      case 3:
        GameApp.showScene(MainMenuScreen.emptyMenu);
        return;
      default:
        GameApp.restartFrontEnd();
        return;
      }
    }

    if (MainMenuScreen.menuMode == 4) {
      GameApp.deleteSaveSlot(MainMenuScreen.choice);
      GameApp.showScene(MainMenuScreen.emptyMenu);
      return;
    }

    GameApp.restartFrontEnd();
  }

  public final void unload()
  {
    // The HUD is closed first. The image release runs inside try, so a failure there is only
    // logged.
    hud.close();
    try {
      // Resetting the camera caches makes setCamera load the images again after the next open.
      this.currentCamera = -1;
      this.currentCameraImage = -1;
      backgroundImage = null;
      cushionImage = null;
      gameFile.unloadImages();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  private void initView()
  {
    try
    {
      // Slot 0 is the main camera. open resets currentCamera to −1 first, so this call reloads the
      // images even when slot 0 was already active.
      setCamera(0);

      layoutMenu(mainMenu);
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Switches to camera slot index. The background and cushion images reload only when the image
   * index changes. Does nothing until the constructor has finished, because the image names and
   * screen size are not set before then.
   */
  private void setCamera(int index)
  {
    if ((this.currentCamera != index) && (initialized)) {
      dirtyFlag = true;

      // Slots that share an image index in cameraIndices keep the loaded images when switching
      // between them.
      if (this.currentCameraImage != cameraIndices[index]) {
        backgroundImage = null;
        cushionImage = null;
        backgroundImage = ImageSet.loadImage(cameraNames[cameraIndices[index]] + ".png");
        cushionImage = ImageSet.loadImage(cushionNames[cameraIndices[index]] + ".png");
        this.currentCameraImage = cameraIndices[index];
      }
      if (backgroundImage != null) {
        // cameraImageHeight must match the loaded image, because scrollLimit and the black fill in
        // paint both depend on it.
        cameraImageHeight = backgroundImage.getHeight();
      } else {
        cameraImageHeight = 0;
      }
      // Only the main camera scrolls. The scroll range is half the image overflow: an 800-pixel
      // image on a 300-pixel board gives ±250.
      if (index == 0) {
        boardHeight = screenHeight - MainMenuScreen.barImage.getRectHeight(0);
        scrollLimit = (cameraImageHeight - boardHeight) / 2;
        scrollBase = (screenHeight - boardHeight) / 2;
      }
      this.currentCamera = index;
      // Zeroes the next frame's time step so the frame spent loading images does not jump the
      // animation forward.
      introTimer = 1;
    }
  }

  /**
   * Starts a match of the given number of frames; maxRounds / 2 + 1 wins end it.
   */
  public static void setRounds(int rounds)
  {
    // Clears both frame scores and breakShot for the new match.
    scores[0] = 0;
    scores[1] = 0;
    breakShot = false;
    maxRounds = rounds;
  }

  /**
   * Sets a fresh aim angle from PoolTable.randomRange(60, 68) and centres spin and elevation;
   * restartGame and setTurnCount both call it.
   */
  private static void resetRandomShot()
  {
    aimAngle = PoolTable.randomRange(60, 68);
    spinX = 0;
    spinY = 0;
    cuePower = 32768;
  }

  /**
   * Resets the table and the per-frame UI for a new frame. Each ball gets a random unit
   * orientation vector for its rolling texture.
   */
  public final void restartGame()
  {
    menuOpen = false;
    PoolTable.gameOver = false;
    dirtyFlag = true;
    // maxTurnCount is tracked per frame, so it restarts at 0.
    maxTurnCount = 0;

    resetRandomShot();
    // Forces the next setCameraIndex call to rebuild the view.
    lastCameraIndex = -1;
    frameCounterB = 0;
    shotPath = null;
    holdingShot = false;

    // Resets the table layout through gameLogic before the texture orientations are randomised.
    gameLogic.layoutBalls();
    for (int i = 0; i < PoolTable.ballCount; i++) {
      // Random 0..10 on each axis; normalize3 makes the vector unit length. If all three values
      // are zero, the result depends on normalize3.
      ballPos[i][0] = (65536 * PoolTable.randomRange(0, 10));
      ballPos[i][1] = (65536 * PoolTable.randomRange(0, 10));
      ballPos[i][2] = (65536 * PoolTable.randomRange(0, 10));
      VecMath.norm3d(ballPos[i], ballPos[i]);
    }

    // Refreshes playerNames before the HUD and the notices use them.
    updateMessages();

    // Menu mode 1 fills the two HUD panels: the player label text on the left and the opponent's
    // stats on the right.
    if (MainMenuScreen.menuMode == 1) {
      String labelText = PlayerSelect.buildLabelText();
      String statsText = PlayerSelect.buildStatsText(PoolTable.opponent);
      BitmapFont localFont = ScreenStack.fontSmallTight;
      leftPanel.clearText();
      rightPanel.clearText();
      leftPanel.formatText(localFont, labelText);
      rightPanel.formatText(localFont, statsText);
      leftPanel.layout();
      rightPanel.layout();
      hud.layout();
    }

    Application.resetFrameTime();
  }

  public static void stopMusic()
  {
    SoundBank.stop(0);
  }

  /**
   * Returns false once the frame is over; writeState then saves only a false flag.
   */
  public static boolean canAct()
  {
    if (!PoolTable.gameOver) {
      return true;
    }
    return false;
  }

  /**
   * Asks for a fade-out and then a switch to state; update calls changeState once the fade ends.
   * Repeated requests for the pending state, or for the current state while no switch is pending,
   * are ignored.
   */
  public static void setState(int state)
  {
    // Example: while fading out toward 6, setState(6) returns here, but setState(4) retargets the
    // pending switch without restarting the fade.
    if ((subState == 2) && (nextState == state)) {
      return;
    }
    if ((subState != 2) && (gameLogic.state == state)) {
      return;
    }
    // subState 2 makes process run the fade-out and then call gameLogic.changeState(nextState).
    nextState = state;
    subState = 2;
  }

  /**
   * Runs the one-off setup for entering a state: it resets the fade-in, builds messages, and picks
   * the starting player. It also updates the soft key labels and the top status line.
   */
  public static void enterState(int state)
  {
    // Key presses are cleared on entry, but only while the application is in state 2.
    if (GameApp.state == 2) BaseScreen.resetKeys();

    // Every entry restarts the fade-in from 0.
    subTimer = 0;
    subState = 1;
    stateFade = 0;
    switch (state)
    {
    case 1:
      titleTimer = 0;
      // Starts the target-ball banner fully slid out; the paint loop slides it in.
      dragScale = (titleWidth < 0 ? -(-titleWidth << 16) : titleWidth << 16);
      // lastTarget −1 makes paint treat the next banner target as new.
      lastTarget = -1;

      spinX = 0;
      spinY = 0;
      cuePower = 32768;
      // Each turn starts at the fastest aim speed level, 3.
      frameCounter = 3;

      aimLocked = false;
      inputCountA = 0;
      inputCountB = 0;
      // Refreshes the seat score strings and the frame score text for the new turn.
      updateBallText();

      frameCounterB = 0;
      break;

    case 2:
      // Arriving from state 1 clears frameCounterB; arriving from a later state keeps it.
      if (gameLogic.previousState == 1) frameCounterB = 0;

      // Clearing aimLocked makes process rebuild the guide in state 2.
      aimLocked = false;
      break;

    case 5:
      if (!PoolTable.autoPlay) {
        turnsEnabled = true;
      }
      // The help overlay is switched off once a shot is in play.
      MainMenuScreen.showControls = false;
      break;

    case 6:
      errorText = "";

      // Only foul codes −5 and −3..0 build text; any other code shows an empty notice.
      switch (PoolTable.foulCode)
      {
      case -5:
        errorText = errorText + "" + MultiLingual.get(227) + "";
        break;
      case -3:
      case -2:
      case -1:
      case 0:
        if (PoolTable.shotPoints == 0) {
          errorText = playerNames[PoolTable.currentPlayer] + ": " + MultiLingual.get(226) + "";
          // A zero break shows a separate text in place of the score.
          break;
        }
        errorText = playerNames[PoolTable.currentPlayer] + ": " + PoolTable.shotPoints;
        break;
      }

      showNotice(errorText);
      // Scores above 10 also play sound 7 on channel 1.
      if (PoolTable.shotPoints > 10) {
        SoundBank.play(1, 7, false, 0);
      }
      break;

    case 12:
      // Result 0 or 5, or a two-player game, plays sound 7.
      if ((PoolTable.result == 0) || (PoolTable.result == 5) || (PoolTable.playerMode == 0)) {
        SoundBank.play(1, 7, false, 0);
      }
      messageBox.clearText();
      if (MainMenuScreen.menuMode == 0)
      {
        // playerMode 0 picks the two-player wording for results 0 and 1.
        boolean twoPlayer = PoolTable.playerMode == 0;
        String str;
        switch (PoolTable.result)
        {
        case 0:
          str = twoPlayer ? "" + MultiLingual.get(247) + "" : "" + MultiLingual.get(241) + "";
          break;
        case 1:
          str = twoPlayer ? "" + MultiLingual.get(248) + "" : "" + MultiLingual.get(242) + "";
          break;
        case 4:
          // Results 4 and 5 show the name of player 0 or player 1 and add one more line.
          str = playerNames[0];
          break;
        case 5:
          str = playerNames[1];
          break;
        default:
          str = "ERROR!";
        }
        messageBox.formatText(gameFont, str + "\n");

        if ((PoolTable.result == 4) || (PoolTable.result == 5)) {
          messageBox.formatText(gameFont, "" + MultiLingual.get(246) + "\n");
        }
      }
      else if (MainMenuScreen.menuMode == 1)
      {
        if (PoolTable.result == 0) {
          messageBox.formatText(gameFont, "" + MultiLingual.get(241) + "\n\n");
        } else {
          messageBox.formatText(gameFont, "" + MultiLingual.get(242) + "\n\n");
        }
      }
      else if ((MainMenuScreen.menuMode == 4) && (PoolTable.gameMode == 2)) {
        if (PoolTable.result == 0)
          messageBox.formatText(gameFont, "" + MultiLingual.get(241) + "");
        else {
          messageBox.formatText(gameFont, "" + MultiLingual.get(242) + "");
        }
      }
      messageBox.layout();
      // Cancels running screen tasks before the result box transition starts.
      ScreenStack.clearTasks();
      messageBox.clipRect.y0 = (short)(ScreenStack.fontSmall.getFontHeight() << 1);
      ScreenStack.doTransition(messageBox, 17, 500, 500);
      break;
    case 15:
      // State 15 uses anchor 0, so drawMessageBox puts pendingMessage near the top.
      int i = 0; int k = 0;
      startBallAnimation(PlayerSelect.portraitCanvas, 2, i, k, 0);
      setMessage(pendingMessage, 2, i);
      break;
    case 17:
      // The heading is kept for events 2, 3, 4 and 8, while events 1 and 9 replace it.
      messageText = ("" + MultiLingual.get(203) + "" + "\n");
      switch (PoolTable.pendingEvent) {
      case 1:
        messageText = ("" + MultiLingual.get(220) + "");
        break;
      case 2:
        messageText = (messageText + "" + MultiLingual.get(221) + "");
        break;
      case 3:
        messageText = (messageText + "" + MultiLingual.get(224) + "");
        break;
      case 4:
        messageText = (messageText + "" + MultiLingual.get(223) + "");
        break;
      case 8:
        messageText = (messageText + "" + MultiLingual.get(225) + "");
        break;
      case 9:
        messageText = ("" + MultiLingual.get(222) + "");
      }

      messageText += "\n\n";
      // Game type 2 shows a fixed 10-point penalty; other types show foulPoints credited to the
      // other player.
      if (PoolTable.gameMode == 2)
        messageText = (messageText + "" + MultiLingual.get(213) + ": -" + 10 + "" + MultiLingual.get(322) + "");
      else {
        messageText = (messageText + playerNames[PoolTable.otherPlayer()] + " +" + PoolTable.foulPoints);
      }
      showNotice(messageText);
      break;
    case 18:
      // A random start player, except in menu mode 1, where player 0 always starts. The cue ball
      // is respotted in hand and the rack is rebuilt.
      PoolTable.currentPlayer = (PoolTable.randomRange(0, 100) > 50 ? 0 : 1);
      if (MainMenuScreen.menuMode == 1) {
        PoolTable.currentPlayer = 0;
      }
      // Puts the cue ball in hand, clears turnOver and passes the new positions to gameLogic.view.
      PoolTable.initFirstBall();
      PoolTable.cueBallInHand = true;
      PoolTable.turnOver = false;
      gameLogic.pocketCue(6);
      gameLogic.view.update(PoolTable.ballPos, PoolTable.activeMask, PoolTable.activeMask);
      // The notice names the player who does not start, then the one who does.
      String otherName = PoolTable.currentPlayer == 1 ? playerNames[0] : playerNames[1];

      String playerName = PoolTable.currentPlayer == 0 ? playerNames[0] : playerNames[1];

      showNotice(otherName + " " + MultiLingual.get(229) + " " + playerName + " " + MultiLingual.get(230) + ".");
      break;
    case 21:
      // In the first frame of the match a random player breaks.
      if ((scores[0] == 0) && (scores[1] == 0)) {
        PoolTable.currentPlayer = PoolTable.randomRange(0, 1);
        showNotice(playerNames[PoolTable.currentPlayer] + " " + MultiLingual.get(194) + "");
      }
      else {
        // After the first frame the break alternates away from whoever broke last.
        PoolTable.currentPlayer = (1 - gameLogic.turnStartPlayer);
        showNotice(playerNames[PoolTable.currentPlayer] + " " + MultiLingual.get(195) + "");
      }
      PoolTable.updateAutoFlag();
    }

    // With the help overlay on, entering a shot state clears the overlay text.
    if (MainMenuScreen.showControls) {
      resetMessageBox();
    }
    setMessageKind(state);
    // The status line follows gameLogic.state, not the state argument.
    switch (gameLogic.state) {
    case 2:
      statusText = ("" + MultiLingual.get(184) + "");
      break;
    case 3:
      statusText = ("" + MultiLingual.get(185) + "");
      break;
    case 4:
      statusText = ("" + MultiLingual.get(186) + "");
      break;
    case 8:
      statusText = ("" + MultiLingual.get(189) + "");
      break;
    case 9:
      statusText = ("" + MultiLingual.get(190) + "");
      break;
    case 10:
      statusText = ("" + MultiLingual.get(191) + "");
      break;
    // State 11 keeps whatever status text was set before it.
    case 11:
      break;
    case 13:
      statusText = ("" + MultiLingual.get(130) + "");
      break;
    case 14:
      statusText = ("" + MultiLingual.get(131) + "");
      break;
    case 19:
      // States 19 and 20 use literal strings rather than MultiLingual lookups.
      statusText = "$menu.game.select.killer$";
      break;
    case 20:
      statusText = "$game.killer.livesleft$";
      break;
    default:
      statusText = null;
    }
  }

  /**
   * Keeps the frame's highest shotPoints value passed in; finishRound compares it with 100.
   */
  public static void trackMaxTurns(int turns) {
    if (turns > maxTurnCount)
      maxTurnCount = turns;
  }

  /**
   * Sets the clock value and prepares the table for the game type. Type 2 restores the first saved
   * state, so saveStates must not be empty at that point, or elementAt throws.
   */
  public static void setTurnCount(int count)
  {
    elapsedTime = count;

    // Game type 0 resets the rounds with PoolTable.resetRounds(2) and loads the settings.
    if (PoolTable.gameMode == 0) {
      PoolTable.resetRounds(2);
      gameLogic.loadSettings();
    }

    if (PoolTable.gameMode == 2) {
      gameLogic.loadState((byte[])saveStates.elementAt(0));

      PoolTable.currentPlayer = 0;
      // The challenge's stage time becomes the pocket timer, which paint shows in states 1–6.
      PoolTable.pocketTimer = ChallengeScreen.currentStageTime();
      PoolTable.freeBall = false;
      resetRandomShot();

      PoolTable.saveLayout();
    }

    // Stage-based types show the stage and round titles, then enter state 11, which waits for key
    // 16 before moving to state 1.
    if ((PoolTable.gameMode == 3) || (PoolTable.gameMode == 4) || (PoolTable.gameMode == 2)) {
      messageBox.clearText();
      messageBox.formatText(gameFont, ChallengeScreen.currentStageTitle());

      messageBox.formatText(ScreenStack.fontSmallTight, "\n\n" + ChallengeScreen.currentRoundTitle());

      messageBox.layout();
      gameLogic.changeState(11);
    }
  }

  /**
   * True in states 2, 3, 4, 8 and 10; the help toggle and the help overlay are limited to these
   * states.
   */
  private static boolean isShotState()
  {
    if ((gameLogic.state != 2) && (gameLogic.state != 3) && (gameLogic.state != 4) && (gameLogic.state != 8) && (gameLogic.state != 10)) {
      return false;
    }
    return true;
  }

  /**
   * Clears the overlay text, but only in shot states.
   */
  private static void resetMessageBox()
  {
    if (isShotState())
      messageBox.clearText();
  }

  /**
   * Sets the idle countdown to 2000 ms; update subtracts frame time from it.
   */
  static void resetTimer()
  {
    idleTimer = 2000;
  }

  // scrolls the view so that the given table point stays visible
  private static void setAimPoint(int[] point)
  {
    // The point is projected at ball height with no scroll, so its screen y is relative to the
    // unscrolled board.
    tmpScreen[0] = point[0];
    tmpScreen[1] = point[1];
    tmpScreen[2] = TrackGeometry.halfLineWidth;
    Software3D.setViewport(0, 0, screenWidth, screenHeight);
    Software3D.project(screenPoints[0], tmpScreen);

    // Screen y of the point relative to the board centre, in whole pixels. The target scroll moves
    // against it at four times the ratio and is clamped to ±scrollLimit.
    int i = (screenPoints[0][1] < 0 ? -(-screenPoints[0][1] >> 16) : screenPoints[0][1] >> 16) - boardHeight / 2;

    // Example: boardHeight 300, scrollLimit 250 and a point 30 pixels below centre give j = −4 ×
    // 250 × 30 / 300 = −100, which is inside ±250.
    int j = -4 * scrollLimit * i / boardHeight;
    int k = FixedPoint.clamp(j, -scrollLimit, scrollLimit);

    // Subtracting scrollBase turns the image offset into a viewport offset.
    int l = k - (screenHeight - boardHeight) / 2;

    if (l != scrollX) {
      // Scrolls at least 75 pixels per second, or three times the remaining gap, stepping one
      // pixel at a time so it cannot overshoot.
      int speed = Math.max(75, Math.abs(scrollX - l) * 3);
      // Pixels per second times the frame step: 150 px/s at a 0.1 s step gives 15 one-pixel steps.
      int scaledSpeed = FixedPoint.fpMul(speed < 0 ? -(-speed << 16) : speed << 16, Application.fp_deltatime);

      int steps = scaledSpeed < 0 ? -(-scaledSpeed >> 16) : scaledSpeed >> 16;

      for (int step = 0; step < steps; step++) {
        if (l < scrollX)
          scrollX -= 1;
        else if (l > scrollX)
          scrollX += 1;
      }
    }
    // Applies the scroll to the projection even when scrollX did not change.
    Software3D.setViewport(0, scrollX, screenWidth, screenHeight);

    dirtyFlag = true;
  }

  /**
   * In game type 0, returns true when either player has reached the winning count or every frame
   * has been played. Other game types always return true. paint's state 12 branch and finishRound
   * use this to decide whether the match is over.
   */
  private static boolean isRoundOpen()
  {
    if (PoolTable.gameMode == 0) {
      // Example: maxRounds 5 needs 3 wins, so scores 2–2 return false and scores 3–1 return true.
      int i = maxRounds / 2 + 1;

      if ((scores[0] < i) && (scores[1] < i)) {
        if (scores[0] + scores[1] == maxRounds) {
          return true;
        }
        return false;
      }
      return true;
    }
    return true;
  }

  /**
   * Per-frame logic. Input first (menu, or state-specific keys), then the state fade timers, then
   * the state behaviour and physics. Last comes the aim prediction, which runs the physics ahead
   * and then restores the cue ball.
   */
  public final void process()
  {
    // Nothing runs while the application is paused, not even the fade timers.
    if (Application.applicationPaused) {
      return;
    }

    // Labelled block: break input skips the rest of the key handling but still runs the timers and
    // physics below.
    input: {
      if (menuOpen) {
        // Key 65536 closes the menu and restores the soft keys of the current state.
        if (BaseScreen.keysPressed(65536)) {
          menuOpen = false;
          setMessageKind(gameLogic.state);
        } else {
          currentMenu.process();
          // Keys are cleared so the game below does not also see the input meant for the menu.
          BaseScreen.resetKeys();
        }
      }
      else {
        switch (gameLogic.state) {
        case 0:
          // Key 16 starts the match: game type 0 first decides who breaks in state 21, while other
          // types begin a turn.
          if (BaseScreen.keysPressed(16)) {
            frameCounterB = 0;
            if (PoolTable.gameMode == 0) {
              setState(21);
              break;
            }
            setState(1);
          }
          break;
        case 2:
          // hidden key combination that switches the help overlay on
          if (BaseScreen.keysPressed(2)) {
            // Both counters must pass 5 (6 presses of each key) before a press of key 9 clears
            // them.
            inputCountA += 1;
          }
          if (BaseScreen.keysPressed(4)) {
            inputCountB += 1;
          }
          if (BaseScreen.keysPressed(9)) {
            inputCountA = 0;
            inputCountB = 0;
          }
          if ((inputCountA > 5) && (inputCountB > 5)) {
            resetMessageBox();
            MainMenuScreen.showControls = true;
            gameLogic.stateTime = 0;
            inputCountB = 0;
            inputCountA = 0;
          }
          // falls through
        case 3:
        case 4:
          if (BaseScreen.keysPressed(32768)) {
            setState(8);
            break input;
          }
          // Key 65536 steps back. State 2 opens the menu, or returns to placement when the cue
          // ball is in hand; states 3 and 4 go back one state.
          if (BaseScreen.keysPressed(65536)) {
            if (gameLogic.state == 2) {
              if (PoolTable.cueBallInHand) {
                setState(10);
                break input;
              }
              openMenu();
              break input;
            }
            if ((gameLogic.state > 2) && (gameLogic.state < 5)) {
              setState(gameLogic.state - 1);
            }
            break input;
          }
          break;
        case 5:
          if (BaseScreen.keysPressed(65536)) {
            openMenu();
            break input;
          }
          break;
        case 6:
          if ((MainMenuScreen.menuMode != 3) && (saveStates.size() > 0)) {
            if (BaseScreen.keysPressed(65536)) {
            }
          }
          break;
        case 8:
          // Keys 32768 and 16 both leave state 8 for the state it was entered from.
          if ((BaseScreen.keysPressed(32768)) || (BaseScreen.keysPressed(16))) {
            setState(gameLogic.previousState);
            break input;
          }
          if (BaseScreen.keysPressed(65536)) {
            openMenu();
            break input;
          }
          break;
        case 9:
          // Selection moves along the camera's table axes: keys 2 and 4 along velocityB, keys 1
          // and 8 along velocityA.
          if (BaseScreen.keysPressed(2))
            selectedBall = findNearestBall(selectedBall, velocityB, false);
          else if (BaseScreen.keysPressed(4))
            selectedBall = findNearestBall(selectedBall, velocityB, true);
          else if (BaseScreen.keysPressed(1))
            selectedBall = findNearestBall(selectedBall, velocityA, false);
          else if (BaseScreen.keysPressed(8)) {
            selectedBall = findNearestBall(selectedBall, velocityA, true);
          }
          break;
        case 10:
          if (BaseScreen.keysPressed(32768)) {
            setState(8);
            break input;
          }
          if (BaseScreen.keysPressed(65536)) {
            openMenu();
            break input;
          }
          break;
        case 12:
          if ((BaseScreen.keysPressed(65536)) && (saveStates.size() > 0)) {
          }
          break;
        case 13:
          // Ball nomination works like the selection in state 9. Key 16 moves on to the pocket,
          // and key 65536 goes back to state 4.
          if (BaseScreen.keysPressed(2))
            PoolTable.nominatedBall = findNearestBall(PoolTable.nominatedBall, velocityB, false);
          else if (BaseScreen.keysPressed(4))
            PoolTable.nominatedBall = findNearestBall(PoolTable.nominatedBall, velocityB, true);
          else if (BaseScreen.keysPressed(1))
            PoolTable.nominatedBall = findNearestBall(PoolTable.nominatedBall, velocityA, false);
          else if (BaseScreen.keysPressed(8))
            PoolTable.nominatedBall = findNearestBall(PoolTable.nominatedBall, velocityA, true);
          else if (BaseScreen.keysPressed(16))
            setState(14);
          else if (BaseScreen.keysPressed(65536)) {
            setState(4);
          }
          break;
        case 14:
          // Pockets are numbered 0..5 in two columns: even on one side, odd on the other, and ±2
          // moves along a side.
          if ((BaseScreen.keysPressed(2)) && (PoolTable.nominatedPocket % 2 != 0))
            PoolTable.nominatedPocket = FixedPoint.clamp(PoolTable.nominatedPocket - 1, 0, 4);
          if ((BaseScreen.keysPressed(4)) && (PoolTable.nominatedPocket % 2 == 0)) {
            PoolTable.nominatedPocket = FixedPoint.clamp(PoolTable.nominatedPocket + 1, 1, 5);
          }
          if ((BaseScreen.keysPressed(1)) && (PoolTable.nominatedPocket > 1)) {
            PoolTable.nominatedPocket = FixedPoint.clamp(PoolTable.nominatedPocket - 2, 0, 3);
          }
          if ((BaseScreen.keysPressed(8)) && (PoolTable.nominatedPocket < 4)) {
            PoolTable.nominatedPocket = FixedPoint.clamp(PoolTable.nominatedPocket + 2, 2, 5);
          }
          // Confirming the pocket saves a snapshot and enters state 5 directly, just as taking a
          // shot does.
          if (BaseScreen.keysPressed(16)) {
            PoolTable.cueBallInHand = false;
            savedSnapshot = gameLogic.saveState();
            setState(5);
          }
          else if (BaseScreen.keysPressed(65536)) {
            setState(13);
          }
          break;
        case 15:
          // 32784 is 32768 | 16, so either key dismisses the message.
          if (BaseScreen.keysPressed(32784)) {
            pendingMessage = "";
            setState(defaultState);
          }
          if (BaseScreen.keysPressed(65536)) {
            openMenu();
            break input;
          }
          break;
        case 17:
          if (BaseScreen.keysPressed(32784)) {
            pendingMessage = "";
            if (PoolTable.gameMode == 2)
              setState(1);
            else {
              setState(6);
            }
          }
          if ((BaseScreen.keysPressed(65536)) && (saveStates.size() > 0)) {
            break input;
          }
          break;
        case 19:
          // Clamped to exactly 2, so the player count cannot change here.
          if (BaseScreen.keysPressed(1))
            PoolTable.playerCount = FixedPoint.clamp(PoolTable.playerCount + 1, 2, 2);
          if (BaseScreen.keysPressed(8))
            PoolTable.playerCount = FixedPoint.clamp(PoolTable.playerCount - 1, 2, 2);
          break;
        case 21:
          if (BaseScreen.keysPressed(16)) {
            setState(1);
          }
          break;
        default:
          break;
        }

        // Single-step adjustments act only once the fade-in has finished.
        if (subState == 0)
        {
          if (gameLogic.state == 2) {
            // Keys 8 and 1 step the aim speed level down and up within 0..3.
            if ((BaseScreen.keysPressed(8)) && (frameCounter > 0))
            {
              frameCounter -= 1;
            }
            if ((BaseScreen.keysPressed(1)) && (frameCounter < 3))
            {
              frameCounter += 1;
            }
          }
          if (gameLogic.state == 3) {
            if (BaseScreen.keysPressed(8)) {
              // Each press moves the spin by 11946, about 0.18 of its range.
              spinY -= 11946;
            }
            else if (BaseScreen.keysPressed(1)) {
              spinY += 11946;
            }
            else if (BaseScreen.keysPressed(2)) {
              spinX -= 11946;
            }
            else if (BaseScreen.keysPressed(4)) {
              spinX += 11946;
            }
          }
          if (gameLogic.state == 4) {
            if (BaseScreen.keysPressed(8)) {
              // Each press changes the elevation by 512, 1/128 of its range.
              cuePower -= 512;
            }
            if (BaseScreen.keysPressed(1))
              cuePower += 512;
          }
        }
      }
    }

    // Release snapping runs even when the input block was left early.
    if (subState == 0) {
      if (gameLogic.state == 3) {
        if (BaseScreen.keysReleased(8)) {
          // On release, snaps the spin to thirds so that the ball panel shows a grid cell.
          spinY = scaleFixed(spinY, 3);
          aimLocked = false;
        }
        if (BaseScreen.keysReleased(1)) {
          spinY = scaleFixed(spinY, 3);
          aimLocked = false;
        }
        if (BaseScreen.keysReleased(2)) {
          spinX = scaleFixed(spinX, 3);
          aimLocked = false;
        }
        if (BaseScreen.keysReleased(4)) {
          spinX = scaleFixed(spinX, 3);
          aimLocked = false;
        }
      }
      if (gameLogic.state == 4) {
        if (BaseScreen.keysReleased(9)) {
          cuePower = scaleFixed(cuePower, 28);
          aimLocked = false;
        }
      }
    }
    leftPressed = BaseScreen.keysDown(1);
    rightPressed = BaseScreen.keysDown(8);
    // Keeps time frozen for the frames that setCamera requested.
    if (introTimer > 0) {
      Application.lastFrameTime = 0;
      Application.fp_deltatime = 0;
      introTimer -= 1;
    }

    // Fade timer runs to 16384 (0.25 s). Multiplying by 4 maps it to 0..1 for fading in (subState
    // 1) or out (subState 2); at the end it either commits nextState or settles to 0.
    if (subState != 0) {
      subTimer = FixedPoint.clamp(subTimer + Application.fp_deltatime, 0, 16384);
      if (subState == 1)
        stateFade = FixedPoint.fpMul(subTimer, 262144);
      else {
        stateFade = (65536 - FixedPoint.fpMul(subTimer, 262144));
      }
      if (subTimer >= 16384) {
        subTimer = 0;
        if (subState == 2)
          gameLogic.changeState(nextState);
        else
          subState = 0;
      }
    }
    else {
      stateFade = 65536;
    }
    // With the menu open only the fade timers advance; game logic and physics wait.
    if (menuOpen)
      return;
    this.animTimer += Application.lastFrameTime;
    if (this.animTimer > this.blinkPeriod)
    {
      blinkState = !blinkState;
      this.animTimer -= this.blinkPeriod;
    }
    idleTimer -= Application.lastFrameTime;
    // Gives roughly a 1-in-1000 chance per aiming frame (5 of 5001 values) of playing sound 6 on
    // channel 1, unless it is already playing.
    if (((gameLogic.state == 2) || (gameLogic.state == 3) || (gameLogic.state == 4)) && (PoolTable.randomRange(0, 5000) < 5) && (SoundBank.currentSound[1] != 6)) {
      PoolTable.randomRange(0, 70);
      SoundBank.play(1, 6, false, 0);
    }

    // k is this frame's step in 16.16 seconds, so the held-key rates below are per second.
    int k = Application.fp_deltatime;
    if (subState == 0) {
      switch (gameLogic.state) {
      case 1:
        PoolTable.updateAutoFlag();
        if ((PoolTable.autoPlay) && (!PoolTable.gameOver)) {
          // Gives the computer a short pause (2 s), unless no sound is playing, before planning
          // and then playing its shot.
          if ((gameLogic.stateTime <= 131072) && (SoundBank.currentSound[1] != -1)) {
            break;
          }
          // Once PoolTable.aiPlanned is set, later frames call prepareNextShot; until then the
          // shot is planned for the current player.
          if (PoolTable.aiPlanned) {
            gameLogic.prepareNextShot();
            break;
          }
          PoolTable.planComputerShot(PoolTable.currentPlayer);
          break;
        }
        // Key 16 starts a human turn: placement first when the cue ball is in hand, otherwise
        // aiming.
        if (BaseScreen.keysPressed(16))
        {
          if (PoolTable.cueBallInHand)
            setState(10);
          else
            setState(2);
        }
        break;
      case 2:
        if (BaseScreen.keysDown(2)) {
          // Example: level 3 turns the aim by 16384 per second, a quarter of 65536, so a full turn
          // takes 4 s; level 0, at 64, takes 1024 s.
          aimAngle += FixedPoint.fpMul(k, spinSpeedTable[frameCounter]);

          aimLocked = false;
        }
        if (BaseScreen.keysDown(4)) {
          aimAngle -= FixedPoint.fpMul(k, spinSpeedTable[frameCounter]);

          aimLocked = false;
        }
        while (aimAngle < 0) aimAngle += 65537;

        while (aimAngle > 65536) aimAngle -= 65537;

        // Key 16 moves on to choosing spin.
        if (BaseScreen.keysPressed(16))
          setState(3);
        break;
      case 3:
        // Held keys move the spin by 1.0 per second. Only one direction applies per frame, checked
        // in the order 1, 4, 2, 8.
        if (BaseScreen.keysDown(1))
          spinY += FixedPoint.fpMul(k, 65536);
        else if (BaseScreen.keysDown(4))
          spinX += FixedPoint.fpMul(k, 65536);
        else if (BaseScreen.keysDown(2))
          spinX -= FixedPoint.fpMul(k, 65536);
        else if (BaseScreen.keysDown(8))
          spinY -= FixedPoint.fpMul(k, 65536);
        spinX = FixedPoint.clamp(spinX, -65536, 65536);
        spinY = FixedPoint.clamp(spinY, -65536, 65536);
        int m = Math.abs(spinX);
        int n = Math.abs(spinY);

        // Keeps the spin point inside the diamond |x| + |y| ≤ 1 by shrinking the smaller axis: x =
        // 0.8, y = 0.5 becomes y = 0.2.
        if (m + n > 65536)
          if (m > n)
            spinY = (spinY > 0 ? 1 : spinY < 0 ? -1 : 0) * (65536 - m);
          else {
            spinX = (spinX > 0 ? 1 : spinX < 0 ? -1 : 0) * (65536 - n);
          }
        if (BaseScreen.keysPressed(16))
          setState(4);
        break;
      case 4:
        if (BaseScreen.keysPressed(16)) {
          // Aim direction as a unit vector: (−sin a, cos a), where a is aimAngle as an angle;
          // adding 4194304 (a quarter turn) turns the second sin into cos.
          cueVector[0] = (-FixedPoint.sinLut(aimAngle << 8));
          cueVector[1] = FixedPoint.sinLut((aimAngle << 8) + 4194304);

          // The values are snapped to the same grids the meters show before the shot uses them.
          cuePower = scaleFixed(cuePower, 28);
          spinX = scaleFixed(spinX, 3);
          spinY = scaleFixed(spinY, 3);
          PoolTable.cueBallInHand = false;
          // Snapshot taken before the shot so that writeState and practice replays can roll the
          // shot back.
          savedSnapshot = gameLogic.saveState();
          gameLogic.startShot(cueVector, cuePower, spinX, spinY);
          // Nominations are cleared once the shot has started.
          PoolTable.nominatedPocket = -1;
          PoolTable.nominatedBall = -1;
          setState(5);
          break;
        }
        // Held keys change the elevation by 0.5 per second, clamped to 0..1.
        if (BaseScreen.keysDown(1))
          cuePower += FixedPoint.fpMul(k, 32768);
        if (BaseScreen.keysDown(8))
          cuePower -= FixedPoint.fpMul(k, 32768);
        cuePower = FixedPoint.clamp(cuePower, 0, 65536);
        break;
      case 6:
        // Key 16 or 32768 continues after the shot's message.
        if (BaseScreen.keysPressed(32784)) {
          if (MainMenuScreen.menuMode == 3)
            gotoNextScreen();
          else if (PoolTable.gameOver) {
            setState(12);
          } else {
            switch (PoolTable.gameMode) {
            case 0:
            case 2:
              pendingMessage = "";
              if (PoolTable.respotBlack) {
                setState(18);
                break;
              }
              setState(1);
              break;
            case 1:
              // Game type 1 rewinds to the snapshot and returns to ball selection in state 9.
              gameLogic.loadState(savedSnapshot);
              setState(9);
              break;
            case 3:
            case 4:
              // Trick modes restore the table but keep the running clock.
              int i1 = elapsedTime;
              gameLogic.loadState(savedSnapshot);
              elapsedTime = i1;
              setState(1);
              break;
            default:
              setState(1);
            }
          }
        }
        // In game type 0 the computer continues by itself after 2.5 s (163840), or sooner when no
        // channel 1 sound is playing.
        if ((PoolTable.gameMode == 0) && (subState == 0) && ((gameLogic.stateTime > 163840) || (SoundBank.currentSound[1] == -1)) && (PoolTable.autoPlay) && (!PoolTable.turnOver) && (!PoolTable.gameOver) && (MainMenuScreen.menuMode != 3))
          gameLogic.prepareNextShot();
        break;
      case 8:
        // Keys 2 and 4 scroll 8 pixels per frame. The clamp keeps scrollX + scrollBase within
        // ±scrollLimit, so the top of the image stays between −2 × scrollLimit and 0.
        if (BaseScreen.keysDown(2)) {
          scrollX += 8;
          dirtyFlag = true;
        }
        if (BaseScreen.keysDown(4)) {
          scrollX -= 8;
          dirtyFlag = true;
        }
        scrollX = FixedPoint.clamp(scrollX, -scrollLimit - scrollBase, scrollLimit - scrollBase);

        Software3D.setViewport(0, scrollX, screenWidth, screenHeight);
        break;
      case 9:
        if (BaseScreen.keysPressed(16))
          setState(10);
        break;
      case 10:
        // The ball being placed is forced active and to resting height before it is moved.
        PoolTable.activeMask |= 1 << selectedBall;
        PoolTable.ballPos[selectedBall][2] = TrackGeometry.halfLineWidth;
        int i1 = 0; int i2 = 0;
        // Held keys move the ball 10 table units per second (655360) along the camera axes; only
        // one key applies per frame.
        if (BaseScreen.keysDown(1)) {
          i2 = 0 + FixedPoint.fpMul(k, 655360);
          dirtyFlag = true;
        } else if (BaseScreen.keysDown(2)) {
          i1 = 0 + FixedPoint.fpMul(k, 655360);
          dirtyFlag = true;
        } else if (BaseScreen.keysDown(4)) {
          i1 = 0 - FixedPoint.fpMul(k, 655360);
          dirtyFlag = true;
        } else if (BaseScreen.keysDown(8)) {
          i2 = 0 - FixedPoint.fpMul(k, 655360);
          dirtyFlag = true;
        }
        // Moves along the camera's screen axes so that the keys match on-screen directions.
        VecMath.addScaled(PoolTable.ballPos[selectedBall], PoolTable.ballPos[selectedBall], velocityA, i2);
        VecMath.addScaled(PoolTable.ballPos[selectedBall], PoolTable.ballPos[selectedBall], velocityB, i1);

        if (PoolTable.gameMode != 1) {
          // In baulk-area games the ball stays inside the D: within the baulk strip and no further
          // than fixedWidth from its centre.
          PoolTable.ballPos[selectedBall][0] = FixedPoint.clamp(PoolTable.ballPos[selectedBall][0], -TrackGeometry.fixedWidth, TrackGeometry.fixedWidth);

          PoolTable.ballPos[selectedBall][1] = FixedPoint.clamp(PoolTable.ballPos[selectedBall][1], -TrackGeometry.endZoneDepth - TrackGeometry.fixedWidth, -TrackGeometry.endZoneDepth);

          VecMath.sub(tmpVector, PoolTable.ballPos[selectedBall], TrackGeometry.endPoint);

          int i3 = VecMath.norm2d(tmpVector, tmpVector);

          if (i3 > TrackGeometry.fixedWidth) {
            VecMath.addScaled(PoolTable.ballPos[selectedBall], TrackGeometry.endPoint, tmpVector, TrackGeometry.fixedWidth);
          }
        }
        else if (PoolTable.gameMode != 1) {
          PoolTable.ballPos[selectedBall][1] = FixedPoint.clamp(PoolTable.ballPos[selectedBall][1], -TrackGeometry.yLimit, -TrackGeometry.endZoneDepth);

          PoolTable.ballPos[selectedBall][0] = FixedPoint.clamp(PoolTable.ballPos[selectedBall][0], -TrackGeometry.xLimit, TrackGeometry.xLimit);
        }
        else
        {
          // Game type 1 keeps the ball inside ±xLimit and ±yLimit.
          PoolTable.ballPos[selectedBall][0] = FixedPoint.clamp(PoolTable.ballPos[selectedBall][0], -TrackGeometry.xLimit, TrackGeometry.xLimit);

          PoolTable.ballPos[selectedBall][1] = FixedPoint.clamp(PoolTable.ballPos[selectedBall][1], -TrackGeometry.yLimit, TrackGeometry.yLimit);
        }

        PoolTable.separateFromBalls(PoolTable.ballPos[selectedBall], selectedBall);
        // Key 16 confirms: game type 1 returns to ball selection, other types go on to aiming.
        if (BaseScreen.keysPressed(16)) {
          if (PoolTable.gameMode == 1)
            setState(9);
          else {
            setState(2);
          }
        }
        break;
      case 11:
        if (BaseScreen.keysPressed(16)) {
          setState(1);
        }
        break;
      case 12:
        // The result screen takes key 16 or 32768 once it has been shown for 1 s.
        if ((BaseScreen.keysPressed(32784)) && (gameLogic.stateTime > 65536)) {
          if (MainMenuScreen.menuMode == 1)
          {
            // When isRoundOpen is false the frame is replayed and MainMenuScreen.startGame runs;
            // otherwise the screen is left.
            boolean bool = isRoundOpen();
            if (!bool) {
              restartGame();
              MainMenuScreen.startGame();
              break;
            }
            gotoNextScreen();
            break;
          }
          if (MainMenuScreen.menuMode == 0) {
            // A new frame follows until one player has reached a majority of maxRounds.
            if ((scores[0] < maxRounds / 2 + 1) && (scores[1] < maxRounds / 2 + 1)) {
              restartGame();
              break;
            }
            gotoNextScreen();
            break;
          }
          gotoNextScreen();
        }
        break;
      case 16:
        if ((BaseScreen.keysPressed(16)) && (gameLogic.stateTime > 65536))
        {
          gotoNextScreen();
        }
        break;
      case 18:
        if (BaseScreen.keysPressed(16)) {
          pendingMessage = "";
          PoolTable.respotBlack = false;
          setState(1);
        }
        break;
      case 19:
        // Waits 0.2 s (13107) before accepting key 16, then rebuilds the names for the chosen
        // player count.
        if ((BaseScreen.keysPressed(16)) && (gameLogic.stateTime > 13107)) {
          updateMessages();
          setState(1);
        }
        break;
      case 20:
        if ((BaseScreen.keysPressed(16)) && (gameLogic.stateTime > 65536)) {
          setState(1);
        }
        break;
      default:
        break;
      }
    }

    // The physics advance only once the state has settled.
    if (subState == 0) {
      gameLogic.tick();
    }

    // predicts the cue ball and first object ball paths for the aiming guide
    if (((subState == 0) || (subState == 1)) &&
      (!aimLocked) &&
      (!PoolTable.autoPlay) &&
      (gameLogic.state >= 2) && (gameLogic.state <= 4)) {
      cueVector[0] = (-FixedPoint.sinLut(aimAngle << 8));
      cueVector[1] = FixedPoint.sinLut((aimAngle << 8) + 4194304);

      // The cue ball's position and velocity are saved here and restored after endPrediction,
      // because simulate moves the real ball arrays.
      savedCuePos[0] = PoolTable.ballPos[0][0];
      savedCuePos[1] = PoolTable.ballPos[0][1];
      savedCueVel[0] = PoolTable.ballVel[0][0];
      savedCueVel[1] = PoolTable.ballVel[0][1];
      gameLogic.clearWork();
      // Mask 15 combines keys 1, 2, 4 and 8. While any of them is held only the first run is
      // simulated and aimLocked stays false, so the guide updates every frame.
      boolean bool2 = BaseScreen.keysDown(15);

      if (!bool2) aimLocked = true;

      gameLogic.setupShot(cueVector, cuePower, spinX, spinY);
      // First run of the cue ball; the returned j is treated as the contacted ball when it is
      // above 0.
      int j = gameLogic.moveBall(0, bool2);
      pathStart[0] = PoolTable.ballPos[0][0];
      pathStart[1] = PoolTable.ballPos[0][1];

      if (!bool2) {
        int level = PoolTable.difficulty;

        // Game type 2 always uses level 0, which has the longest guide.
        if (PoolTable.gameMode == 2) {
          level = 0;
        }
        // i7 caps the first segment; half of it both caps the second segment and decides whether
        // it is shown.
        int i7 = speedLimitA[level];
        int i8;
        // simulate returns −3 while the ball is still moving; loop until it stops or hits
        // something.
        while ((i8 = gameLogic.moveBall(0, false)) == -3) {}

        VecMath.sub(pathMid, PoolTable.ballPos[0], pathStart);

        int i9 = VecMath.len2d(pathMid);

        // Past the difficulty limit the guide is cut to the limit and there is no second segment.
        if (i9 > i7)
        {
          VecMath.norm2d(pathMid, pathMid);
          VecMath.addScaled(pathMid, pathStart, pathMid, i7);
          pathEnd[0] = pathMid[0];
          pathEnd[1] = pathMid[1];
        }
        else {
          // Takes the contact from the full run if the first, shorter pass found none.
          if ((i8 != -1) && (j == -1))
            j = i8;
          pathMid[0] = PoolTable.ballPos[0][0];
          pathMid[1] = PoolTable.ballPos[0][1];
          while (gameLogic.moveBall(0, true) == -3) {}

          VecMath.sub(pathEnd, PoolTable.ballPos[0], pathMid);

          int i11 = VecMath.len2d(pathEnd);

          // The second segment shows only if it is at least half the limit long, capped at half.
          if (i11 < i7 / 2)
          {
            pathEnd[0] = PoolTable.ballPos[0][0];
            pathEnd[1] = PoolTable.ballPos[0][1];
          }
          else {
            VecMath.norm2d(pathEnd, pathEnd);
            VecMath.addScaled(pathEnd, pathMid, pathEnd, i7 / 2);
          }
        }
        if (j > 0) {
          pathTarget[0] = PoolTable.ballPos[j][0];
          pathTarget[1] = PoolTable.ballPos[j][1];

          int i5 = VecMath.distance(savedCuePos, pathTarget);
          // Example at level 0: a distance of 20 units gives 42 − 20 = 22, inside the clamp of
          // 20..32, while a distance of 30 units would give 12, raised to 20.
          int i12 = FixedPoint.clamp(speedLimitB[level] - i5, speedFloorA[level], speedFloorB[level]);

          while (gameLogic.moveBall(j, false) == -3) {}

          VecMath.sub(pathAlt, PoolTable.ballPos[j], pathTarget);

          int i14 = VecMath.len2d(pathAlt);

          if (i14 > i12)
          {
            VecMath.norm2d(pathAlt, pathAlt);
            VecMath.addScaled(pathAlt, pathTarget, pathAlt, i12);
            pathAltEnd[0] = pathAlt[0];
            pathAltEnd[1] = pathAlt[1];
          }
          else {
            pathAlt[0] = PoolTable.ballPos[j][0];
            pathAlt[1] = PoolTable.ballPos[j][1];
            while (gameLogic.moveBall(j, true) == -3) {}

            VecMath.sub(pathAltEnd, PoolTable.ballPos[j], pathAlt);

            int i16 = VecMath.len2d(pathAltEnd);

            if (i16 < i12 / 2)
            {
              pathAltEnd[0] = PoolTable.ballPos[j][0];
              pathAltEnd[1] = PoolTable.ballPos[j][1];
            }
            else {
              VecMath.norm2d(pathAltEnd, pathAltEnd);
              VecMath.addScaled(pathAltEnd, pathAlt, pathAltEnd, i12 / 2);
            }
          }
          // The target ball is put back, since endPrediction is not shown restoring it.
          PoolTable.ballPos[j][0] = pathTarget[0];
          PoolTable.ballPos[j][1] = pathTarget[1];
        }
      }
      else {
        // With a direction key held, all guide points collapse onto the start and the target, so
        // only the contact point shows.
        if (j > 0) {
          pathTarget[0] = PoolTable.ballPos[j][0];
          pathTarget[1] = PoolTable.ballPos[j][1];
          pathAlt[0] = PoolTable.ballPos[j][0];
          pathAlt[1] = PoolTable.ballPos[j][1];
          pathAltEnd[0] = PoolTable.ballPos[j][0];
          pathAltEnd[1] = PoolTable.ballPos[j][1];
        }
        pathMid[0] = pathStart[0];
        pathMid[1] = pathStart[1];
        pathEnd[0] = pathStart[0];
        pathEnd[1] = pathStart[1];
      }
      // restoreBalls runs first; the cue ball's saved position and velocity are then written back
      // explicitly.
      gameLogic.restoreBalls();

      PoolTable.ballPos[0][0] = savedCuePos[0];
      PoolTable.ballPos[0][1] = savedCuePos[1];

      PoolTable.ballVel[0][0] = savedCueVel[0];
      PoolTable.ballVel[0][1] = savedCueVel[1];

      predictedTarget = j;
    }
  }

  /**
   * Loads the camera presets, then builds 16 slots from them by mirroring the axes with the sign
   * vectors. Mirrors that flip the handedness recompute axis 0 as a cross product. Cases 17–19
   * never occur, because the loop stops at cameraIndices.length.
   */
  private static void loadCameras()
  {
    // 1.0 in 16.16, passed to the camera loader together with the negated circle radius.
    int i = FixedPoint.stringToFP("1.0");
    int cameraCount = Software3D.loadCameras("/cameras.bin", -TrackGeometry.circleRadius, i);

    cameraNames = new String[cameraCount];
    cushionNames = new String[cameraCount];
    backgroundNames = new String[cameraCount];
    for (int j = 0; j < cameraCount; j++) {
      // Each preset gets three names: /cam_<n>, /cam_<n>-cushion and /bg_<n>a.png.
      cameraNames[j] = ("/cam_" + j);
      cushionNames[j] = (cameraNames[j] + "-cushion");
      backgroundNames[j] = ("/bg_" + j + "a.png");
    }

    for (int j = 0; j < cameraIndices.length; j++)
    {
      // Each slot starts as a copy of the preset that cameraIndices names for it.
      Software3D.copy(cameraSettingsAll[j], Software3D.loadedCameraMatrix[cameraIndices[j]]);

      switch (j) {
      case 4:
      case 6:
      case 7:
      case 19:
        // signsB negates y on axes 1 and 2 and on vector 3, then axis 0 is rebuilt as axis 1 ×
        // axis 2.
        VecMath.multiply(cameraSettingsAll[j][1], cameraSettingsAll[j][1], signsB);

        VecMath.multiply(cameraSettingsAll[j][2], cameraSettingsAll[j][2], signsB);
        VecMath.cross(cameraSettingsAll[j][0], cameraSettingsAll[j][1], cameraSettingsAll[j][2]);

        VecMath.multiply(cameraSettingsAll[j][3], cameraSettingsAll[j][3], signsB);

        break;

      case 8:
      case 9:
      case 10:
      case 12:
      case 17:
      case 18:
        // signsC negates x and y on all four vectors, which is a half turn about z, so no cross
        // product is needed.
        VecMath.multiply(cameraSettingsAll[j][0], cameraSettingsAll[j][0], signsC);

        VecMath.multiply(cameraSettingsAll[j][1], cameraSettingsAll[j][1], signsC);

        VecMath.multiply(cameraSettingsAll[j][2], cameraSettingsAll[j][2], signsC);

        VecMath.multiply(cameraSettingsAll[j][3], cameraSettingsAll[j][3], signsC);
        break;

      case 11:
      case 13:
      case 14:
      case 16:
        // signsA negates x, and is applied the same way as in the signsB case.
        VecMath.multiply(cameraSettingsAll[j][1], cameraSettingsAll[j][1], signsA);

        VecMath.multiply(cameraSettingsAll[j][2], cameraSettingsAll[j][2], signsA);
        VecMath.cross(cameraSettingsAll[j][0], cameraSettingsAll[j][1], cameraSettingsAll[j][2]);

        VecMath.multiply(cameraSettingsAll[j][3], cameraSettingsAll[j][3], signsA);

        break;
      default:
        break;
      }
    }
  }

  /**
   * Switches to camera slot index and rebuilds the projection matrices. Stores the screen-aligned
   * table directions in velocityA and velocityB, which are used for ball placement and selection.
   * Only slot 0 keeps the vertical scroll.
   */
  private void setCameraIndex(int index)
  {
    if (lastCameraIndex != index) {
      lastCameraIndex = index;
      setCamera(index);

      cameraSettings = cameraSettingsAll[index];
      int j = cameraIndices[index];

      // Builds the view from the slot's vectors, then a projection from the image index's two
      // sizes, its field of view and tableScale.
      Software3D.makeView(cushionMatrix, cameraSettings[3], cameraSettings[0], cameraSettings[1], cameraSettings[2]);

      Software3D.makeProjection(cameraMatrix, ballSizes[j], tableSizes[j], Software3D.loadedCameraFOV[j], tableScale);

      Software3D.setCamera(cushionMatrix, cameraMatrix, cameraSettings[3]);

      // Slot 0 takes velocityA from axis 1 and keeps scrollX; other slots use axis 2 and no
      // scroll.
      if (index == 0) {
        VecMath.norm2d(velocityA, cameraSettings[1]);
        Software3D.setViewport(0, scrollX, screenWidth, screenHeight);
      } else {
        VecMath.norm2d(velocityA, cameraSettings[2]);
        Software3D.setViewport(0, 0, screenWidth, screenHeight);
      }

      VecMath.norm2d(velocityB, cameraSettingsAll[index][0]);
    }
  }

  /**
   * Returns the closest active ball within 45° of dir (or −dir when reverse is true), or current
   * if none qualify.
   */
  private static int findNearestBall(int current, int[] dir, boolean reverse)
  {
    // Starts at the largest int, so the first qualifying ball always replaces it.
    int i = 2147483647; int j = current;
    for (int k = 0; k < PoolTable.ballCount; k++)
      if (((PoolTable.activeMask & 1 << k) != 0) && (k != current))
      {
        VecMath.sub(tmpC, PoolTable.ballPos[k], PoolTable.ballPos[current]);
        // norm2d leaves tmpC as a unit vector; its return value serves as the distance compared
        // below.
        int m = VecMath.norm2d(tmpC, tmpC);
        int n = VecMath.dot2d(tmpC, dir);

        if (reverse) n = -n;

        // Example: a ball straight ahead gives n = 65536 and qualifies, while one at 60° gives
        // 32768 and is skipped.
        if ((n >= 46341) && (m < i)) {
          i = m;
          j = k;
        }
      }
    return j;
  }

  private static void drawSideBar(Graphics g, ClipRect rect)
  {
    // Resets the clip to twice the display size when an ImageSequence draw left one set; the same
    // guard recurs before other direct Graphics draws in this class.
    if (ImageSequence.clipSet) {
      g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);

      ImageSequence.clipSet = false;
    }

    GfxUtils.setColor(g, 0);
    g.fillRect(rect.x0 - 3, rect.y0, 3, rect.h);

    g.fillRect(rect.x0 + rect.w, rect.y0, 3, rect.h);

    GfxUtils.setColor(g, 8618883);
    g.drawLine(rect.x0 - 2, rect.y0, rect.x0 - 2, rect.y0 + rect.h);

    g.drawLine(rect.x0 + rect.w + 1, rect.y0, rect.x0 + rect.w + 1, rect.y0 + rect.h);

    topBottomBars[0].drawImage(g, leftPressed ? 1 : 0, rect.x0 - 3, rect.y0 - topBottomBars[0].getRectHeight(0));

    topBottomBars[1].drawImage(g, rightPressed ? 1 : 0, rect.x0 - 3, rect.y0 + rect.h);
  }

  private void drawPowerMeter(Graphics g)
  {
    // Slides the bar in from −width to 4 scaled pixels as stateFade rises.
    this.leftBarRect.x0 = ((short)interpolate(stateFade, -this.leftBarRect.w, BaseScreen.getScaledX(4)));

    this.leftBarRect.w = ((short)(topBottomBars[0].getRectWidth(0) - 6));
    drawSideBar(g, this.leftBarRect);
    if (ImageSequence.clipSet) {
      g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);

      ImageSequence.clipSet = false;
    }

    // Rounds the elevation to 28ths and converts it to a count of lit rows; adding 64 nudges exact
    // values up before truncation.
    int i = scaleFixed(cuePower, 28) * 28 + 64;
    int j = i < 0 ? -(-i >> 16) : i >> 16;
    // Example: cuePower 0.5 snaps to 0.5; times 28 plus 64 gives 917568, and >> 16 gives 14 lit
    // rows.
    int k = FixedPoint.clamp(j, 0, 28);

    // Row m is drawn (27 − m) rows from the top, so lit rows fill up from the bottom.
    for (int m = 0; m < 28; m++) {
      // n is m / 27, which runs 0..1 across the 28 rows for the colour gradient.
      int n = VecMath.divFP(m < 0 ? -(-m << 16) : m << 16, 1769472);

      int i1; int i2;
      // Lit rows take a border gradient and a fill gradient that switches at the halfway row;
      // unlit rows use fixed colours.
      if (m < k) {
        i1 = GfxUtils.lerpColour(n, 707, 49980);
        if (n < 32768)
          i2 = GfxUtils.lerpColour(n << 1, 4337151, 3014653);
        else {
          i2 = GfxUtils.lerpColour((n << 1) - 65536, 3014653, 3014504);
        }
      }
      else {
        i2 = 4144959;
        i1 = 2039583;
      }
      GfxUtils.setColor(g, i1);
      g.drawRect(this.leftBarRect.x0, this.leftBarRect.y0 + (28 - m - 1) * this.rowHeight, this.leftBarRect.w - 1, this.rowHeight);

      GfxUtils.setColor(g, i2);
      g.fillRect(this.leftBarRect.x0 + 1, this.leftBarRect.y0 + (28 - m - 1) * this.rowHeight + 1, this.leftBarRect.w - 2, this.rowHeight - 1);
    }
  }

  private void drawBallPanel(Graphics g)
  {
    // The icon's width holds seven grid cells.
    int cell = ballSpinIcon.getRectWidth(0) / 7;
    // gridX and centreY are the top-left corner of the centre cell.
    int gridX = ballSpinIcon.getRectWidth(0) - cell >> 1;
    int centreY = ballSpinIcon.getRectHeight(0) - cell >> 1;
    int slideX = 0;
    // The panel slides with stateFade only during these transitions; otherwise it stays at x = 0.
    if (((gameLogic.previousState == 8) && (subState == 1)) || ((nextState != 3) && (nextState != 4) && (subState == 2)) || ((gameLogic.previousState == 2) && (gameLogic.state == 3) && (subState == 1)) || ((gameLogic.state == 4) && (nextState != 3) && (subState == 2)))
    {
      slideX = interpolate(stateFade, -ballSpinIcon.getRectWidth(0), 0);
    }
    ballSpinIcon.drawImage(g, 0, slideX, 0);

    if (ImageSequence.clipSet) {
      g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);

      ImageSequence.clipSet = false;
    }

    // Spin in thirds, scaled ×4 to whole units, so each axis maps to a cell from −3 to 3 of the
    // diamond grid.
    int spinCol = scaleFixed(spinX, 3) << 2 < 0 ? -(-(scaleFixed(spinX, 3) << 2) >> 16) : scaleFixed(spinX, 3) << 2 >> 16;
    int spinRow = -scaleFixed(spinY, 3) << 2 < 0 ? -(-(-scaleFixed(spinY, 3) << 2) >> 16) : -scaleFixed(spinY, 3) << 2 >> 16;

    // Example: spinX 1/3 (21845) gives 87380 >> 16 = 1, one cell to the right; a full 1.0 gives 4,
    // clamped to 3.
    int markCol = FixedPoint.clamp(spinCol, -3, 3);
    int markRow = FixedPoint.clamp(spinRow, -3, 3);

    // Draws a diamond of 7 rows, with 7 − 2|row| cells per row, and fills only the cell that
    // matches the spin.
    for (int row = -3; row < 4; row++)
      for (int col = 0; col < 7 - (Math.abs(row) << 1); col++) {
        int x = gridX + col * cell -
          cell * (3 - Math.abs(row)) + slideX;

        int y = centreY + row * cell;

        // col − (3 − |row|) turns the column into a centred offset, which runs −3..3 on the middle
        // row.
        if ((markCol == col - (3 - Math.abs(row))) && (markRow == row)) {
          GfxUtils.setColor(g, 65280);
          g.fillRect(x, y, cell, cell);

          GfxUtils.setColor(g, 0);
          g.drawRect(x, y, cell, cell);
        }
      }
  }

  /**
   * Linear blend from `from` to `to` by amount, with amount clamped to 0..1 in 16.16.
   */
  private static int interpolate(int amount, int from, int to)
  {
    int i = FixedPoint.clamp(amount, 0, 65536);

    int j = to - from;
    // Example: interpolate(32768, −40, 8) = 48 × 0.5 − 40 = −16.
    return FixedPoint.fpMul(j, i) + from;
  }

  private void drawSpinMeter(Graphics g)
  {
    // Slides the bar out when the view is scrolled, by taking the scroll distance as a fraction of
    // the bar height, and never further than the state fade.
    int i = Math.abs(scrollX + scrollBase) < 0 ? -(-Math.abs(scrollX + scrollBase) << 16) : Math.abs(scrollX + scrollBase) << 16;
    // Example: a scroll distance of 20 pixels on a 25-pixel bar gives 0.8.
    int k = Math.min(i / this.rightBarRect.h, stateFade);

    this.rightBarRect.x0 = ((short)interpolate(k, -this.rightBarRect.w, BaseScreen.getScaledX(4)));

    this.rightBarRect.w = ((short)(topBottomBars[0].getRectWidth(0) - 6));
    drawSideBar(g, this.rightBarRect);

    // Draws a blinking outline around the bar while the help overlay is on, during the first 5 s
    // of the state.
    if ((blinkState) && (MainMenuScreen.showControls) && (subState == 0) && (gameLogic.stateTime < 327680))
    {
      GfxUtils.setColor(g, 16776960);
      if (ImageSequence.clipSet) {
        g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);

        ImageSequence.clipSet = false;
      }

      g.drawRect(this.rightBarRect.x0 - BaseScreen.getScaledX(3), this.rightBarRect.y0 - BaseScreen.getScaledY(8), this.rightBarRect.w + BaseScreen.getScaledX(6), this.rightBarRect.h + BaseScreen.getScaledY(16));
    }

    // Levels 0..3 light 1..4 rows, counting from the bottom.
    int m = frameCounter + 1;

    if (ImageSequence.clipSet) {
      g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);

      ImageSequence.clipSet = false;
    }

    for (int n = 0; n < 4; n++) {
      int i1 = 0;
      if (n < m) {
        switch (n)
        {
        case 0:
          i1 = 244929;
          break;
        case 1:
          i1 = 2424777;
          break;
        case 2:
          i1 = 2293628;
          break;
        case 3:
          i1 = 2424648;
        }
      }
      else
      {
        i1 = 4144959;
      }
      GfxUtils.setColor(g, 0);
      g.drawRect(this.rightBarRect.x0, this.rightBarRect.y0 + (4 - n - 1) * this.columnWidth, this.rightBarRect.w - 1, this.columnWidth);

      GfxUtils.setColor(g, i1);
      g.fillRect(this.rightBarRect.x0 + 1, this.rightBarRect.y0 + (4 - n - 1) * this.columnWidth + 1, this.rightBarRect.w - 2, this.columnWidth - 1);
    }
  }

  private static void drawTimer(Graphics g, int timeMs)
  {
    // Nothing is drawn while the computer plays.
    if (PoolTable.autoPlay) return;
    // Time in milliseconds shown as m:ss.
    int seconds = timeMs / 1000 % 60;
    int minutes = timeMs / 60000;
    // Example: 125000 ms shows as 2:05.
    String str = "" + minutes + ":" + Application.formatNumber(seconds, 2, '0');
    ScreenStack.fontSmall.drawText(g, str, ballSpinIcon.getRectWidth(0), 0, textStyle);
  }

  /**
   * Fills the triangle in color and outlines it in black.
   */
  private static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color)
  {
    if (ImageSequence.clipSet) {
      g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);

      ImageSequence.clipSet = false;
    }

    GfxUtils.setColor(g, color);
    GfxUtils.drawTriangle(g, x1, y1, x2, y2, x3, y3);

    GfxUtils.setColor(g, 0);
    g.drawLine(x1, y1, x2, y2);
    g.drawLine(x2, y2, x3, y3);
    g.drawLine(x3, y3, x1, y1);
  }

  /**
   * Shows the hint text on the menuY line when visible is true and no menu is open; callers pass
   * blinkState, so the hint blinks.
   */
  private void drawHint(Graphics g, boolean visible)
  {
    BitmapFont font = ScreenStack.fontSmall;
    if ((!menuOpen) && (visible))
    {
      drawCentered(g, font, "" + MultiLingual.get(143) + "", this.menuY);
    }
  }

  /**
   * Fills playerNames and their text widths. Two-player games label every seat; otherwise seat 0
   * is the chosen character, and seat 1 depends on the menu mode and the game type.
   */
  public static void updateMessages()
  {
    if (PoolTable.playerMode == 0) {
      // Seats 2 and above get literal strings.
      for (int i = 0; i < PoolTable.playerCount; i++) {
        playerNames[i] = (i == 0 ? "" + MultiLingual.get(117) + "" : i == 1 ? "" + MultiLingual.get(118) + "" : i == 2 ? "$game.playername.2player.name2$" : i == 3 ? "$game.playername.2player.name3$" : i == 4 ? "$game.playername.2player.name4$" : i == 5 ? "$game.playername.2player.name5$" : i == 6 ? "$game.playername.2player.name6$" : i == 7 ? "$game.playername.2player.name7$" : "");

        playerNameWidths[i] = ScreenStack.fontSmallTight.getTextWidth(playerNames[i]);
      }
      return;
    }

    // Seat 0 shows the selected character's code from PlayerSelect.playerCodes.
    playerNames[0] = PlayerSelect.playerCodes[PoolTable.playerCharacter];

    if (MainMenuScreen.menuMode == 3) {
      playerNames[1] = ("" + MultiLingual.get(182) + "");
    }
    else if (PoolTable.gameMode == 2)
      playerNames[1] = ("" + MultiLingual.get(181) + "");
    else if (PoolTable.gameMode == 1) {
      playerNames[1] = "PRACTICE";
    }
    else {
      playerNames[1] = PlayerSelect.playerCodes[PoolTable.opponent];
    }

    playerNameWidths[0] = ScreenStack.fontSmallTight.getTextWidth(playerNames[0]);
    playerNameWidths[1] = ScreenStack.fontSmallTight.getTextWidth(playerNames[1]);
  }

  /**
   * Rebuilds the per-seat score strings and, in game type 0, the frame score text, such as 1 (5) 2
   * for scores 1 and 2 in a 5-frame match.
   */
  public static void updateBallText()
  {
    for (int i = 0; i < PoolTable.playerCount; i++) {
      playerLabels[i] = ("" + PoolTable.playerScores[i]);
    }

    if (PoolTable.gameMode == 0)
      scoreText = ("" + scores[0] + " (" + maxRounds + ") " + scores[1]);
    else
      scoreText = "";
  }

  /**
   * Guide colour per index. Indexes 0–6 each have their own value, and any other index falls
   * through to the last return.
   */
  private static int getPrimaryColor(int colorIndex)
  {
    switch (colorIndex)
    {
    case 0:
      return 14939352;
    case 1:
      return 16772669;
    case 2:
      return 24064;
    case 3:
      return 8272128;
    case 4:
      return 17630;
    case 5:
      return 16751268;
    case 6:
      return 789516;
    }

    return 14811136;
  }

  /**
   * Shadow colour for the same indexes, used for the offset lines under each guide segment.
   */
  private static int getShadowColor(int colorIndex)
  {
    switch (colorIndex)
    {
    case 0:
      return 9881722;
    case 1:
      return 8364077;
    case 2:
      return 2978575;
    case 3:
      return 6576655;
    case 4:
      return 1399423;
    case 5:
      return 8360252;
    case 6:
      return 3232534;
    }

    return 8346122;
  }

  // draws a circle of 16 segments around (x, y) at height z
  private static void drawCircle(Graphics g, int x, int y, int z, int radius, int color)
  {
    if (ImageSequence.clipSet) {
      g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);

      ImageSequence.clipSet = false;
    }

    GfxUtils.setColor(g, color);
    int i = 0;
    for (int j = 0; j < 17; j++) {
      // j << 20 steps a 16th of a turn (full turn = 1 << 24), so 17 points close the circle;
      // screenPoints alternates slots to keep the previous point.
      int i1 = FixedPoint.sinLut((j < 0 ? -(-j << 16) : j << 16) << 4);
      int i2 = FixedPoint.sinLut(((j < 0 ? -(-j << 16) : j << 16) << 4) + 4194304);

      // Each point lies at radius from the centre, on the plane at height z.
      tmpScreen[0] = (x + FixedPoint.fpMul(i1, radius));

      tmpScreen[1] = (y + FixedPoint.fpMul(i2, radius));

      tmpScreen[2] = z;

      Software3D.project(screenPoints[i], tmpScreen);

      if (j > 0) g.drawLine(screenPoints[i][0] < 0 ? -(-screenPoints[i][0] >> 16) : screenPoints[i][0] >> 16, screenPoints[i][1] < 0 ? -(-screenPoints[i][1] >> 16) : screenPoints[i][1] >> 16, screenPoints[(1 - i)][0] < 0 ? -(-screenPoints[(1 - i)][0] >> 16) : screenPoints[(1 - i)][0] >> 16, screenPoints[(1 - i)][1] < 0 ? -(-screenPoints[(1 - i)][1] >> 16) : screenPoints[(1 - i)][1] >> 16);

      i = 1 - i;
    }
  }

  /**
   * Projects the points in order and joins consecutive visible ones: two offset copies in
   * shadowColor, then the segment itself in primaryColor.
   */
  private static void drawPolyline(Graphics g, int[][] lines, int startIndex, int endIndex, int primaryColor, int shadowColor)
  {
    if (ImageSequence.clipSet) {
      g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);

      ImageSequence.clipSet = false;
    }

    int i = 0;
    // Draws only points 0..endIndex−1; the start index is ignored. A segment is skipped unless
    // both ends are beyond nearLimit in depth.
    int j = FixedPoint.clamp(endIndex, 0, lines.length);
    int k = FixedPoint.clamp(0, 0, j - 1);
    for (int m = k; m < j; m++) {
      // Projects into slot i while slot 1 − i still holds the previous point.
      Software3D.project(screenPoints[i], lines[m]);

      pointVisible[i] = Software3D.plane.dot(lines[m]);

      if ((m > k) && (pointVisible[i] > Software3D.nearZ) && (pointVisible[(1 - i)] > Software3D.nearZ))
      {
        int n = Math.abs(screenPoints[i][0] -
          screenPoints[(1 - i)][0]);

        int i1 = Math.abs(screenPoints[i][1] -
          screenPoints[(1 - i)][1]);

        GfxUtils.setColor(g, shadowColor);
        // n and i1 are the screen dx and dy in 16.16, and only their ratio is used. Example: dx 60
        // and dy 10 give 6 >> 1 = 3, clamped to 2.
        if (n > i1) {
          if (i1 > 0) {
            // Shadow lines are offset 1–2 pixels across the line's main axis to give it width.
            int i2 = FixedPoint.clamp(n / i1 >> 1, 1, 2);
            g.drawLine(
              (screenPoints[i][0] < 0 ? -(-screenPoints[i][0] >> 16) : screenPoints[i][0] >> 16) - i2,

              screenPoints[i][1] < 0 ? -(-screenPoints[i][1] >> 16) : screenPoints[i][1] >> 16,

              (screenPoints[(1 - i)][0] < 0 ? -(-screenPoints[(1 - i)][0] >> 16) : screenPoints[(1 - i)][0] >> 16) - i2,

              screenPoints[(1 - i)][1] < 0 ? -(-screenPoints[(1 - i)][1] >> 16) : screenPoints[(1 - i)][1] >> 16);

            g.drawLine(
              (screenPoints[i][0] < 0 ? -(-screenPoints[i][0] >> 16) : screenPoints[i][0] >> 16) + i2,

              screenPoints[i][1] < 0 ? -(-screenPoints[i][1] >> 16) : screenPoints[i][1] >> 16,

              (screenPoints[(1 - i)][0] < 0 ? -(-screenPoints[(1 - i)][0] >> 16) : screenPoints[(1 - i)][0] >> 16) + i2,

              screenPoints[(1 - i)][1] < 0 ? -(-screenPoints[(1 - i)][1] >> 16) : screenPoints[(1 - i)][1] >> 16);
          }
        }
        else if (n > 0) {
          int i2 = FixedPoint.clamp(i1 / n >> 1, 1, 2);
          g.drawLine(
            screenPoints[i][0] < 0 ? -(-screenPoints[i][0] >> 16) : screenPoints[i][0] >> 16,

            (screenPoints[i][1] < 0 ? -(-screenPoints[i][1] >> 16) : screenPoints[i][1] >> 16) - i2,

            screenPoints[(1 - i)][0] < 0 ? -(-screenPoints[(1 - i)][0] >> 16) : screenPoints[(1 - i)][0] >> 16,

            (screenPoints[(1 - i)][1] < 0 ? -(-screenPoints[(1 - i)][1] >> 16) : screenPoints[(1 - i)][1] >> 16) - i2);

          g.drawLine(
            screenPoints[i][0] < 0 ? -(-screenPoints[i][0] >> 16) : screenPoints[i][0] >> 16,

            (screenPoints[i][1] < 0 ? -(-screenPoints[i][1] >> 16) : screenPoints[i][1] >> 16) + i2,

            screenPoints[(1 - i)][0] < 0 ? -(-screenPoints[(1 - i)][0] >> 16) : screenPoints[(1 - i)][0] >> 16,

            (screenPoints[(1 - i)][1] < 0 ? -(-screenPoints[(1 - i)][1] >> 16) : screenPoints[(1 - i)][1] >> 16) + i2);
        }

        GfxUtils.setColor(g, primaryColor);
        g.drawLine(
          screenPoints[i][0] < 0 ? -(-screenPoints[i][0] >> 16) : screenPoints[i][0] >> 16,

          screenPoints[i][1] < 0 ? -(-screenPoints[i][1] >> 16) : screenPoints[i][1] >> 16,

          screenPoints[(1 - i)][0] < 0 ? -(-screenPoints[(1 - i)][0] >> 16) : screenPoints[(1 - i)][0] >> 16,

          screenPoints[(1 - i)][1] < 0 ? -(-screenPoints[(1 - i)][1] >> 16) : screenPoints[(1 - i)][1] >> 16);
      }

      // Copies the point into the other slot as well; with the swap below, the next iteration
      // joins from it.
      screenPoints[(1 - i)][0] = screenPoints[i][0];
      screenPoints[(1 - i)][1] = screenPoints[i][1];
      pointVisible[(1 - i)] = pointVisible[i];
      i = 1 - i;
    }
  }

  /**
   * Draws one line between two table points at ball height, through drawPolyline.
   */
  private static void drawSegment(Graphics g, int[] start, int[] end, int primaryColor, int shadowColor)
  {
    lineSegments[0][0] = start[0];
    lineSegments[0][1] = start[1];
    lineSegments[1][0] = end[0];
    lineSegments[1][1] = end[1];
    lineSegments[0][2] = (lineSegments[1][2] = TrackGeometry.halfLineWidth);

    drawPolyline(g, lineSegments, 0, 2, primaryColor, shadowColor);
  }

  // half circle of radius fixedWidth centred on the baulk line
  private static void buildPocketLines()
  {
    pocketLines = new int[11][3];

    int i = TrackGeometry.fixedWidth;
    // A step of 8388608/10 is a twentieth of a turn, so 11 points span half a turn. The second
    // sine is offset by half a turn so that the arc bulges toward −y.
    int j = VecMath.divFP(8388608, 10 << 16);
    int k = -TrackGeometry.endZoneDepth;
    for (int n = 0; n <= 10; n++) {
      int i2 = n < 0 ? -(-n << 16) : n << 16;
      int i1 = FixedPoint.sinLut(FixedPoint.fpMul(i2, j) +
        4194304);

      int i3 = FixedPoint.sinLut(FixedPoint.fpMul(i2, j) + 4194304 +
        4194304);

      // Example: n = 0 gives (fixedWidth, k), n = 5 gives (0, k − fixedWidth), and n = 10 gives
      // (−fixedWidth, k).
      pocketLines[n][0] = FixedPoint.fpMul(i1, i);
      pocketLines[n][1] = (FixedPoint.fpMul(i3, i) + k);

      pocketLines[n][2] = 0;
    }
  }

  /**
   * Turns each moving ball's texture orientation by its roll rates. Rates below 16 in size are
   * ignored; angles wrap into 0..16777216, one full turn.
   */
  public static void applySpin(int paramA)
  {
    // Only balls set in PoolTable.movingMask are turned.
    for (int i = 0; i < PoolTable.ballCount; i++)
      if ((PoolTable.movingMask & 1 << i) != 0) {
        int[] arrayOfInt = PoolTable.ballSpin[i];

        if ((arrayOfInt[0] <= -16) || (arrayOfInt[0] >= 16)) {
          // The first rate is scaled by 4 and turns the orientation through Software3D.rotate. A
          // rate of 1000 gives −199 before the wrap brings it into one turn.
          int k = arrayOfInt[0] << 2;

          int j = -FixedPoint.fpMul(k, 3276);

          while (j < 0)
            j += 16777217;
          while (j > 16777216) j -= 16777217;

          Software3D.rotate(ballPos[i], j);
        }
        if ((arrayOfInt[1] <= -16) || (arrayOfInt[1] >= 16)) {
          // The second rate is scaled by 16 and turns the orientation about the horizontal axis
          // across the ball's velocity.
          int k = arrayOfInt[1] << 4;

          int j = -FixedPoint.fpMul(k, 3276);

          while (j < 0)
            j += 16777217;
          while (j > 16777216) j -= 16777217;

          VecMath.norm3d(ballVecC, PoolTable.ballVel[i]);

          VecMath.cross(ballVecB, ballVecC, ballVecD);

          Software3D.rotateAxis(ballPos[i], ballVecB, j);
        }
      }
  }

  private static void drawCentered(Graphics g, BitmapFont font, String text, int y)
  {
    short s = font.getTextWidth(text);
    // Centres the text by subtracting its width from the screen width and halving the result.
    font.drawText(g, text, screenWidth - s >> 1, y, textStyle);
  }

  /**
   * Chooses the soft key labels and sizes for a state, where −1 means the menu is open. Marks a
   * label dirty only when its text changes, so paint fades in just the new labels.
   */
  private static void setMessageKind(int kind)
  {
    String leftText = null;
    String rightText = null;

    // Kinds that are not listed leave both labels null, so no soft keys are drawn while the menu
    // is closed.
    switch (kind)
    {
    case -1:
      leftText = "" + MultiLingual.get(160) + "";
      titleSize = 0;
      rightText = ("" + MultiLingual.get(156) + "");
      subtitleSize = 1;
      break;
    case 2:
    case 3:
    case 4:
      leftText = ("" + MultiLingual.get(157) + "");
      titleSize = 5;
      // In state 2 without the ball in hand, the right key shows text 159; in states 3 and 4, or
      // with the ball in hand, it shows text 158.
      if ((gameLogic.state <= 2) && (!PoolTable.cueBallInHand))
      {
        rightText = ("" + MultiLingual.get(159) + "");
        subtitleSize = 4;
        break;
      }
      rightText = ("" + MultiLingual.get(158) + "");
      subtitleSize = 2;
      break;
    case 5:
      rightText = ("" + MultiLingual.get(159) + "");
      subtitleSize = 4;
      break;
    case 6:
      leftText = ("" + MultiLingual.get(160) + "");
      titleSize = 0;
      break;
    case 7:
      leftText = ("" + MultiLingual.get(162) + "");
      titleSize = 6;
      if (MainMenuScreen.menuMode != 3) {
        rightText = ("" + MultiLingual.get(159) + "");
        subtitleSize = 4;
      }
      break;
    case 8:
      leftText = ("" + MultiLingual.get(163) + "");
      titleSize = 0;
      rightText = ("" + MultiLingual.get(159) + "");
      subtitleSize = 4;
      break;
    case 9:
    case 10:
      leftText = ("" + MultiLingual.get(157) + "");
      titleSize = 5;
      rightText = ("" + MultiLingual.get(159) + "");
      subtitleSize = 4;
      break;
    case 12:
      leftText = ("" + MultiLingual.get(160) + "");
      titleSize = 0;
      break;
    case 13:
    case 14:
      leftText = ("" + MultiLingual.get(90) + "");
      titleSize = 0;
      rightText = ("" + MultiLingual.get(89) + "");
      subtitleSize = 2;
      break;
    case 15:
      leftText = ("" + MultiLingual.get(160) + "");
      titleSize = 0;
      rightText = ("" + MultiLingual.get(159) + "");
      subtitleSize = 4;
      break;
    case 17:
      leftText = ("" + MultiLingual.get(160) + "");
      titleSize = 0;
      break;
    default:
      break;
    }
    if ((leftText != null) && (!leftText.equals(titleKey))) titleDirty = true;
    if ((rightText != null) && (!rightText.equals(subtitleKey))) subtitleDirty = true;
    titleKey = leftText;
    subtitleKey = rightText;
  }

  /**
   * Draws the table view: it scrolls to the point of interest, then draws the background, lines,
   * balls, cue and guide, HUD, per-state overlays, and the menu. The table is skipped only when
   * the state is 7 and the game is not over.
   */
  public final void paint(Graphics g)
  {
    if ((gameLogic.state != 7) || (PoolTable.gameOver)) {
      // Every frame uses camera slot 0; setCameraIndex does nothing when that slot is already set.
      setCameraIndex(0);
      if (!menuOpen) {
        try {
          // Chooses the point to keep in view: game type 1 follows the selected ball, states 13
          // and 14 follow the nomination, the aiming states follow the settled guide, and later
          // states other than 8 follow the ball from pickBestBall.
          if (PoolTable.gameMode == 1)
            setAimPoint(PoolTable.ballPos[selectedBall]);
          else if (gameLogic.state == 13)
            setAimPoint(PoolTable.ballPos[PoolTable.nominatedBall]);
          else if (gameLogic.state == 14)
            setAimPoint(TrackGeometry.cornerPositions[PoolTable.nominatedPocket]);
          else if (gameLogic.state < 5) {
            if (aimLocked)
            {
              int[] arrayOfInt1 = tmpA;
              int[] arrayOfInt2 = tmpB;

              VecMath.sub(arrayOfInt2, pathAlt, pathTarget);
              VecMath.norm2d(arrayOfInt2, arrayOfInt2);
              int i = VecMath.dot2d(arrayOfInt2, cueVector);

              // The object ball's path is followed only when it heads within about 75° of the aim
              // (dot above 0.25); otherwise the view follows pathStart, the end of the cue ball's
              // first run.
              if ((predictedTarget != -1) && (i > 16384)) {
                TrackGeometry.clipToBoundary(arrayOfInt1, pathTarget, arrayOfInt2);
              }
              else
              {
                VecMath.sub(arrayOfInt2, pathStart, PoolTable.ballPos[0]);
                VecMath.norm2d(arrayOfInt2, arrayOfInt2);
                arrayOfInt1[0] = pathStart[0];
                arrayOfInt1[1] = pathStart[1];
              }

              if (predictedTarget > 0) {
                // When there is a target, the followed y is kept within halfWidth of the target
                // ball's y.
                tmpA[1] = FixedPoint.clamp(tmpA[1], PoolTable.ballPos[predictedTarget][1] - TrackGeometry.halfWidth, PoolTable.ballPos[predictedTarget][1] + TrackGeometry.halfWidth);
              }

              setAimPoint(tmpA);
            }
          } else if (gameLogic.state != 8) {
            int j = gameLogic.pickBestBall();
            setAimPoint(PoolTable.ballPos[j]);
          }
        }
        catch (Exception localException) {
          // A failure while following the point resets the scroll and is logged, rather than
          // ending the frame.
          scrollX = 0;
          dirtyFlag = true;
          localException.printStackTrace();
        }
      }
      if (ImageSequence.clipSet) {
        g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);

        ImageSequence.clipSet = false;
      }

      // The background is centred and scrolled; any strip below the image is filled black.
      int imageY = -scrollLimit + scrollX + scrollBase;
      if (backgroundImage != null) {
        g.drawImage(backgroundImage, 0, imageY, 20);
      }

      if (imageY + cameraImageHeight < screenHeight)
      {
        GfxUtils.setColor(g, 0);
        g.fillRect(0, imageY + cameraImageHeight, screenWidth, screenHeight);
      }

      drawPolyline(g, railLines, 0, railLines.length, 14939352, 9881722);

      drawPolyline(g, pocketLines, 0, pocketLines.length, 14939352, 9881722);

      // A spot at (0, TrackGeometry.scale), drawn as a point in two colours.
      int spotY = TrackGeometry.scale;

      if (ImageSequence.clipSet) {
        g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);

        ImageSequence.clipSet = false;
      }

      tmpScreenB[0] = 0;
      tmpScreenB[1] = spotY;
      tmpScreenB[2] = 0;
      Software3D.project(screenPoints[0], tmpScreenB);

      int m = screenPoints[0][0] < 0 ? -(-screenPoints[0][0] >> 16) : screenPoints[0][0] >> 16;
      int n = screenPoints[0][1] < 0 ? -(-screenPoints[0][1] >> 16) : screenPoints[0][1] >> 16;
      GfxUtils.setColor(g, 9881722);
      GfxUtils.drawPoint(g, m, n);
      GfxUtils.setColor(g, 14939352);
      g.drawLine(m, n, m, n);
      // A dirty frame rebuilds the visibility of every ball.
      if (dirtyFlag) visibleMask = 0;
      for (int i1 = 0; i1 < PoolTable.ballCount; i1++) {
        if (dirtyFlag) sortOrder[i1] = i1;
        if ((PoolTable.activeMask & 1 << i1) != 0) {
          // Clean frames reproject only the moving balls; resting balls keep the previous frame's
          // position.
          if ((dirtyFlag) || ((PoolTable.movingMask & 1 << i1) != 0)) {
            ballScreenPos[i1][2] = 16777216;
            visibleMask &= ~(1 << i1);
            Software3D.project(ballScreenPos[i1], PoolTable.ballPos[i1]);
            visibleMask |= 1 << i1;
            // The depth-based value is overwritten at once by the fixed ball size.
            ballScreenPos[i1][2] = VecMath.divFP(131072 - (ballScreenPos[i1][2] + 65536), 131072);
            ballScreenPos[i1][2] = TrackGeometry.ballSize;
          }
        }
        else {
          ballScreenPos[i1][2] = 16777216;
          visibleMask &= ~(1 << i1);
        }
      }
      tmpScreen[0] = TrackGeometry.cornerPoints[0][0];
      tmpScreen[1] = TrackGeometry.cornerPoints[0][1];
      tmpScreen[2] = TrackGeometry.halfLineWidth;
      Software3D.project(screenPoints[0], tmpScreen);

      tmpScreen[0] = TrackGeometry.cornerPoints[1][0];
      tmpScreen[1] = TrackGeometry.cornerPoints[1][1];
      tmpScreen[2] = TrackGeometry.halfLineWidth;
      Software3D.project(screenPoints[1], tmpScreen);

      labelRect[0] = ((screenPoints[0][0] < 0 ? -(-screenPoints[0][0] >> 16) : screenPoints[0][0] >> 16) - 2);

      labelRect[1] = ((screenPoints[1][1] < 0 ? -(-screenPoints[1][1] >> 16) : screenPoints[1][1] >> 16) - 2);

      labelRect[2] = ((screenPoints[1][0] - screenPoints[0][0] < 0 ? -(-(screenPoints[1][0] - screenPoints[0][0]) >> 16) : screenPoints[1][0] - screenPoints[0][0] >> 16) + 4);

      labelRect[3] = ((screenPoints[0][1] - screenPoints[1][1] < 0 ? -(-(screenPoints[0][1] - screenPoints[1][1]) >> 16) : screenPoints[0][1] - screenPoints[1][1] >> 16) + 4);

      // Draws each visible ball's sprite centred on its projection; a sprite draw that fails is
      // skipped.
      for (int ball = 0; ball < PoolTable.ballCount; ball++) {
        if ((visibleMask & 1 << ball) != 0) {
          int sprite = PoolTable.clamp7(ball);
          int bx = ballScreenPos[ball][0] < 0 ? -(-ballScreenPos[ball][0] >> 16) : ballScreenPos[ball][0] >> 16;
          int by = ballScreenPos[ball][1] < 0 ? -(-ballScreenPos[ball][1] >> 16) : ballScreenPos[ball][1] >> 16;
          try {
            short ballWidth = topdownBallsAlt[sprite].getRectWidth(0);
            short ballHeight = topdownBallsAlt[sprite].getRectHeight(0);
            topdownBallsAlt[sprite].drawImage(g, 0, bx - (ballWidth >> 1), by - (ballHeight >> 1));
          } catch (Exception localException) {
          }
        }
      }

      // The cue shows in states up to 7, except state 6.
      if ((gameLogic.state <= 7) && (gameLogic.state != 6)) {
        cueOffset[0] = (-cueVector[0]);
        cueOffset[1] = (-cueVector[1]);
        cueOffset[2] = 0;
        // The cross product of the backward cue direction and camera axis 2 gives the sideways
        // vector for the cue's width.
        VecMath.cross(cueOffsetB, cueOffset, cameraSettingsAll[0][2]);

        // Cue offset from the ball: 12 units, plus up to 12 more for elevation, plus the ball
        // radius.
        int i2 = 786432 + cuePower * 12 + TrackGeometry.halfLineWidth;
        int i3 = 1;
        // Stroke animation in three equal phases of cueStrokeTime: pull back and push, hold, then
        // move away. After the third phase the cue is hidden.
        if ((gameLogic.state == 5) || (gameLogic.state == 7)) {
          // Each phase lasts shotDuration, and i7 below is the progress 0..1 through the phase.
          int i5 = gameLogic.shotDuration();

          if (gameLogic.stateTime < i5) {
            int i8 = FixedPoint.clamp(gameLogic.stateTime, 0, i5);
            int i7 = VecMath.divFP(i8, i5);
            int i6 = FixedPoint.fpMul(i7, 8388608);
            i7 = 65536 - FixedPoint.sinLut(i6);

            if (i6 > 4194304) i7 <<= 1;

            i2 += FixedPoint.fpMul(65536 - i7, i2);
          }
          else if (gameLogic.stateTime < i5 << 1)
          {
            // Hold phase: the offset is 0, so the tip sits at cueStartPos.
            i2 -= i2;
          }
          else if (gameLogic.stateTime < i5 * 3) {
            int i8 = FixedPoint.clamp(gameLogic.stateTime - (i5 << 1), 0, i5);
            int i7 = VecMath.divFP(i8, i5);
            int i6 = FixedPoint.fpMul(i7, 4194304);
            // The last phase eases the offset out to 96 units (6291456) along a quarter sine.
            i2 += FixedPoint.fpMul(FixedPoint.sinLut(i6), 6291456) - i2;
          }
          else
          {
            i3 = 0;
          }
        }
        if (i3 != 0) {
          // Tip at offset i2 behind the start point, butt 60 units (3932160) further back.
          VecMath.addScaled3(pathPoints[0], PoolTable.cueStartPos, cueOffset, i2);

          VecMath.addScaled3(pathPoints[1], PoolTable.cueStartPos, cueOffset, i2 + 3932160);

          cushionPolyA[0][0] = pathPoints[0][0];
          cushionPolyA[0][1] = pathPoints[0][1];
          cushionPolyA[0][2] = pathPoints[0][2];
          cushionPolyA[3][0] = pathPoints[1][0];
          cushionPolyA[3][1] = pathPoints[1][1];
          cushionPolyA[3][2] = pathPoints[1][2];
          // Joints at 42 and 59 units from the tip, the same fractions used to build powerSteps.
          VecMath.addScaled3(cushionPolyA[1], PoolTable.cueStartPos, cueOffset, i2 + 2752512);

          VecMath.addScaled3(cushionPolyA[2], PoolTable.cueStartPos, cueOffset, i2 + 3866624);

          VecMath.addScaled3(cushionPolyB[0], cushionPolyA[0], cueOffsetB, powerSteps[0]);

          VecMath.addScaled3(cushionPolyB[1], cushionPolyA[0], cueOffsetB, -powerSteps[0]);

          VecMath.addScaled3(cushionPolyB[2], cushionPolyA[1], cueOffsetB, -powerSteps[1]);

          VecMath.addScaled3(cushionPolyB[3], cushionPolyA[1], cueOffsetB, powerSteps[1]);

          cushionPolyB[4][0] = cushionPolyA[2][0];
          cushionPolyB[4][1] = cushionPolyA[2][1];
          cushionPolyB[4][2] = cushionPolyA[2][2];
          VecMath.addScaled3(cushionPolyC[0], cushionPolyA[3], cueOffsetB, powerSteps[3]);

          VecMath.addScaled3(cushionPolyC[1], cushionPolyA[3], cueOffsetB, -powerSteps[3]);

          VecMath.addScaled3(cushionPolyC[2], cushionPolyA[2], cueOffsetB, -powerSteps[2]);

          VecMath.addScaled3(cushionPolyC[3], cushionPolyA[2], cueOffsetB, powerSteps[2]);

          cushionPolyC[4][0] = cushionPolyB[4][0];
          cushionPolyC[4][1] = cushionPolyB[4][1];
          cushionPolyC[4][2] = cushionPolyB[4][2];
          cushionPolyC[5][0] = cushionPolyB[2][0];
          cushionPolyC[5][1] = cushionPolyB[2][1];
          cushionPolyC[5][2] = cushionPolyB[2][2];
          cushionPolyC[6][0] = cushionPolyB[3][0];
          cushionPolyC[6][1] = cushionPolyB[3][1];
          cushionPolyC[6][2] = cushionPolyB[3][2];
          if (ImageSequence.clipSet) {
            g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);

            ImageSequence.clipSet = false;
          }
          // Guide lines are drawn only while aiming.
          if ((gameLogic.state >= 2) && (gameLogic.state < 5)) {
            int i4 = getPrimaryColor(0);
            int i5 = getShadowColor(0);

            // The cue ball guide starts two halfLineWidths ahead of the ball, along the aim.
            VecMath.addScaled(aimVecA, PoolTable.ballPos[0], cueOffset, -TrackGeometry.halfLineWidth << 1);

            drawSegment(g, aimVecA, pathStart, i4, i5);

            drawCircle(g, pathStart[0], pathStart[1], TrackGeometry.halfLineWidth, TrackGeometry.halfLineWidth, i4);

            // pathEnd equals pathMid when the first segment hit its length cap or a direction key
            // is held, so only one segment is drawn.
            if ((pathEnd[0] == pathMid[0]) && (pathEnd[1] == pathMid[1])) {
              drawSegment(g, pathStart, pathMid, i4, i5);
            }
            else {
              drawSegment(g, pathStart, pathMid, i4, i5);
              drawCircle(g, pathMid[0], pathMid[1], TrackGeometry.halfLineWidth, TrackGeometry.halfLineWidth, i4);

              drawSegment(g, pathMid, pathEnd, i4, i5);
            }

            if (predictedTarget > 0) {
              int i6 = getPrimaryColor(predictedTarget);
              int i7 = getShadowColor(predictedTarget);

              VecMath.sub(aimVecB, pathAlt, pathTarget);
              VecMath.norm2d(aimVecB, aimVecB);

              // The object ball guide starts two halfLineWidths beyond the target, along its
              // direction of travel.
              VecMath.addScaled(aimVecA, pathTarget, aimVecB, TrackGeometry.halfLineWidth << 1);

              drawSegment(g, aimVecA, pathAlt, i6, i7);

              if ((pathAltEnd[0] != pathAlt[0]) || (pathAltEnd[1] != pathAlt[1]))
              {
                drawCircle(g, pathAlt[0], pathAlt[1], TrackGeometry.halfLineWidth, TrackGeometry.halfLineWidth, i4);

                drawSegment(g, pathAlt, pathAltEnd, i6, i7);
              }
            }
          }

          // The cue is outlined and filled in two parts: the front from cushionPolyB and the rear
          // from cushionPolyC.
          GfxUtils.setColor(g, 10454635);
          Software3D.drawLineStrip(g, cushionPolyB, triangleIndexB);

          GfxUtils.setColor(g, 7822915);
          Software3D.drawLineStrip(g, cushionPolyC, triangleIndexE);

          GfxUtils.setColor(g, 13744285);
          Software3D.fillTriangles(g, cushionPolyB, triangleIndexA);

          GfxUtils.setColor(g, 3092271);
          Software3D.drawLineStrip(g, cushionPolyB, triangleIndexC);

          GfxUtils.setColor(g, 5253892);
          Software3D.fillTriangles(g, cushionPolyC, triangleIndexD);
        }
      }

      short barHeight = MainMenuScreen.barImage.getRectHeight(0);
      int barY = screenHeight - barHeight;
      MainMenuScreen.barImage.drawImage(g, 0, 0, barY);

      int softKeyY = barY - barHeight;
      if (menuOpen) {
        fadeAlpha = 0;
        MainMenuScreen.instance.drawButton(g, 0, titleKey, softKeyY, barHeight, 0, titleSize);

        MainMenuScreen.instance.drawButton(g, 1, subtitleKey, softKeyY, barHeight, 0, subtitleSize);
      }
      else {
        fadeAlpha = 65536 - stateFade;
        // After 3 s the new labels fade in over one second, then stop counting as new.
        if ((gameLogic.stateTime > 196608) && ((fadeAlpha = FixedPoint.clamp(gameLogic.stateTime - 196608, 0, 65536)) == 65536)) {
          titleDirty = false;
          subtitleDirty = false;
        }
        if (titleKey != null) MainMenuScreen.instance.drawButton(g, 0, titleKey, softKeyY, barHeight, titleDirty ? fadeAlpha : 65536, titleSize);

        if (subtitleKey != null) MainMenuScreen.instance.drawButton(g, 1, subtitleKey, softKeyY, barHeight, subtitleDirty ? fadeAlpha : 65536, subtitleSize);
      }

      // The bottom bar shows names, seat scores and the frame score in every game type except 1,
      // and in every state except 0.
      if ((PoolTable.gameMode != 1) && (gameLogic.state != 0)) {
        short k = ScreenStack.fontSmallTight.getFontHeight();
        int barTop = screenHeight - MainMenuScreen.barImage.getRectHeight(0);
        int textY = barTop + (MainMenuScreen.barImage.getRectHeight(0) - k) / 2;
        int iconY = barTop + (MainMenuScreen.barImage.getRectHeight(0) - playerTurnIcon.getRectHeight(0)) / 2;

        // With two players, player 0 is always drawn on the left and the turn icon shows who
        // plays.
        int leftPlayer = PoolTable.playerCount <= 2 ? 0 : PoolTable.currentPlayer;
        int rightPlayer = PoolTable.playerCount <= 2 ? 1 : PoolTable.otherPlayer();
        boolean turnOnLeft = (PoolTable.playerCount <= 2) && (PoolTable.currentPlayer != 0) ? false : true;

        short w = ScreenStack.fontSmallTight.getTextWidth(playerNames[leftPlayer]);

        // The left name ends at scaled x 70 and its score at 98; on the right side the text starts
        // the same distances in from the right edge.
        drawRect.x0 = (short)(BaseScreen.getScaledX(70) - w);
        drawRect.y0 = (short)textY;
        drawRect.w = w;
        drawRect.h = k;
        ScreenStack.fontSmallTight.drawText(g, playerNames[leftPlayer], drawRect.x0, drawRect.y0, drawRect);

        // Game type 2 shows only the left seat and no frame score.
        if (PoolTable.gameMode != 2) {
          w = ScreenStack.fontSmallTight.getTextWidth(playerNames[rightPlayer]);

          drawRect.x0 = (short)(screenWidth - BaseScreen.getScaledX(70));

          drawRect.y0 = (short)textY;
          drawRect.w = w;
          drawRect.h = k;
          ScreenStack.fontSmallTight.drawText(g, playerNames[rightPlayer], drawRect.x0, drawRect.y0, drawRect);
        }

        w = ScreenStack.fontSmallTight.getTextWidth(playerLabels[leftPlayer]);

        drawRect.x0 = (short)(BaseScreen.getScaledX(98) - w);
        drawRect.y0 = (short)textY;
        drawRect.w = w;
        drawRect.h = k;
        ScreenStack.fontSmallTight.drawText(g, playerLabels[leftPlayer], drawRect.x0, drawRect.y0, drawRect);

        if (PoolTable.gameMode != 2) {
          w = ScreenStack.fontSmallTight.getTextWidth(playerLabels[rightPlayer]);

          drawRect.x0 = (short)(screenWidth - BaseScreen.getScaledX(98));

          drawRect.y0 = (short)textY;
          drawRect.w = w;
          drawRect.h = k;
          ScreenStack.fontSmallTight.drawText(g, playerLabels[rightPlayer], drawRect.x0, drawRect.y0, drawRect);
        }

        if (PoolTable.gameMode != 2) {
          w = ScreenStack.fontSmallTight.getTextWidth(scoreText);
          drawRect.x0 = (short)(screenWidth / 2 - w / 2);
          drawRect.y0 = (short)textY;
          drawRect.w = w;
          drawRect.h = k;
          ScreenStack.fontSmallTight.drawText(g, scoreText, drawRect.x0, drawRect.y0, drawRect);
        }

        if (turnOnLeft) {
          drawRect.x0 = (short)(0 + BaseScreen.getScaledX(4));
          drawRect.y0 = (short)iconY;
          drawRect.w = playerTurnIcon.getRectWidth(0);
          drawRect.h = playerTurnIcon.getRectHeight(0);
          playerTurnIcon.drawImage(g, 0, drawRect.x0, drawRect.y0);
        }
        else {
          drawRect.x0 = (short)(screenWidth - BaseScreen.getScaledX(4) - playerTurnIcon.getRectWidth(1));

          drawRect.y0 = (short)iconY;
          drawRect.w = playerTurnIcon.getRectWidth(0);
          drawRect.h = playerTurnIcon.getRectHeight(0);
          playerTurnIcon.drawImage(g, 1, drawRect.x0, drawRect.y0);
        }
      }

      // j is five small-font lines, the top of the player-count text block in state 19.
      int j = ScreenStack.fontSmall.getFontHeight() * 5;
      short k = ScreenStack.fontSmall.getFontHeight();

      this.menuY = (screenHeight - (MainMenuScreen.barImage.getRectHeight(0) << 1) - k);
      if (gameLogic.isAutoShot()) {
        switch (gameLogic.state) {
        case 2:
        case 3:
        case 4:
          drawTimer(g, PoolTable.autoShotTimer);
          break;
        default:
          break;
        }
      }

      // A negative pocketTimer hides the timer.
      if (PoolTable.pocketTimer >= 0) {
        switch (gameLogic.state) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
          drawTimer(g, PoolTable.pocketTimer);
          break;
        default:
          break;
        }
      }

      switch (gameLogic.state) {
      case 0:
        // Single-player game type 0 shows both portraits, both names and the match label, plus the
        // HUD panels.
        if ((PoolTable.gameMode == 0) && (PoolTable.playerMode == 1)) {
          GfxUtils.fillRect(g, 0, 0, this.clipRect.y0, screenWidth, this.clipRect.h);
          int i5 = BaseScreen.getScaledX(4);
          int i6 = screenHeight / 2 - PlayerSelect.portraitCanvas.getRectHeight(0) * 3 / 2;
          PlayerSelect.portraitCanvas.drawImage(g, 0, i5, i6);
          PlayerSelect.portraitCanvas.drawImage(g, 1, screenWidth - (i5 << 1) - PlayerSelect.portraitCanvas.getRectWidth(0), i6);
          int i7 = screenHeight / 2 - PlayerSelect.portraitCanvas.getRectHeight(0) - gameFont.getFontHeight() / 2;
          drawCentered(g, ScreenStack.fontSmallTight, playerNames[0], i7 - ScreenStack.fontSmallTight.getFontHeight());
          drawCentered(g, gameFont, "" + MultiLingual.get(216) + "", i7);
          drawCentered(g, ScreenStack.fontSmallTight, playerNames[1], i7 + gameFont.getFontHeight());
          hud.paint(g);
        }
        drawHint(g, blinkState);
        break;
      case 1:
        {
          // In game type 2, a human turn with a pending event shows an extra line five lines up
          // from the bottom.
          if ((!PoolTable.autoPlay) && (PoolTable.gameMode == 2) && (PoolTable.pendingEvent != 0)) {
            drawCentered(g, ScreenStack.fontSmall, "" + MultiLingual.get(231) + "", screenHeight - k * 5);
          }

          int i5 = screenWidth - PlayerSelect.portraitCanvas.getRectWidth(0) >> 1;
          int i6 = (screenHeight - PlayerSelect.portraitCanvas.getRectHeight(0) >> 1) - k;

          if (PoolTable.playerMode == 1) {
            PlayerSelect.portraitCanvas.drawImage(g, PoolTable.currentPlayer, i5, i6);
          }

          drawCentered(g, ScreenStack.fontSmall, playerNames[PoolTable.currentPlayer], i6 + PlayerSelect.portraitCanvas.getRectHeight(0) + 4);

          int i7 = this.menuY - (k << 1);

          if (PoolTable.cueBallInHand)
            drawCentered(g, ScreenStack.fontSmall, "" + MultiLingual.get(198) + "", i7);
          else if (PoolTable.fouled)
            drawCentered(g, ScreenStack.fontSmall, "" + MultiLingual.get(141) + "", i7);
          else if (PoolTable.canAim) {
            drawCentered(g, ScreenStack.fontSmall, "" + MultiLingual.get(199) + "", i7);
          }

          // Prompts wait until the fade-in passes its midpoint, 8192 of 16384.
          if ((subTimer <= 8192) && (subState != 0) && (subState != 2)) {
            break;
          }
          if (PoolTable.autoPlay) {
            drawCentered(g, ScreenStack.fontSmall, "" + MultiLingual.get(142) + "", this.menuY);
            break;
          }
          if (subState == 0) {
            drawHint(g, blinkState);
          }
          break;
        }
      case 2:
        drawSpinMeter(g);
        break;
      case 3:
        drawBallPanel(g);
        break;
      case 4:
        drawBallPanel(g);

        drawPowerMeter(g);
        break;
      case 5:
        // After PoolTable.tickReplayTimer, a positive replayTimer shows two lines, the second
        // including replayBuffer[replayIndex].
        PoolTable.tickReplayTimer();

        if (PoolTable.replayTimer > 0) {
          int i5 = screenHeight / 2 - k / 2;
          drawCentered(g, gameFont, "" + MultiLingual.get(232) + "", i5);

          drawCentered(g, gameFont, "+" + PoolTable.replayBuffer[PoolTable.replayIndex] + " " + MultiLingual.get(233) + "", i5 + k);
        }
        break;
      case 6:
        if (MainMenuScreen.menuMode == 3) {
          if (subState == 0) {
            drawHint(g, blinkState);
          }
          break;
        }
        drawMessageBox(g);

        if (PoolTable.gameMode == 0)
        {
          // In game type 0 the hint waits 1.25 s (81920), and during the computer's turn text 142
          // replaces it.
          if ((subState == 0) && (gameLogic.stateTime > 81920)) {
            if ((PoolTable.gameMode == 0) && (PoolTable.autoPlay) && (!PoolTable.gameOver) && (!PoolTable.turnOver) && (MainMenuScreen.menuMode != 3))
            {
              drawCentered(g, ScreenStack.fontSmall, "" + MultiLingual.get(142) + "", this.menuY);
              break;
            }
            drawHint(g, blinkState);
          }
          break;
        }
        drawHint(g, blinkState);
        break;
      case 9:
        // A ring of radius 2 × halfLineWidth marks the ball being chosen; state 10 uses 1.5 ×.
        drawCircle(g, PoolTable.ballPos[selectedBall][0], PoolTable.ballPos[selectedBall][1],
          TrackGeometry.halfLineWidth, TrackGeometry.halfLineWidth << 1, 14939352);
        break;
      case 10:
        drawCircle(g, PoolTable.ballPos[selectedBall][0], PoolTable.ballPos[selectedBall][1],
          TrackGeometry.halfLineWidth, TrackGeometry.halfLineWidth * 3 / 2, 14939352);
        break;
      case 12:
        // The result box appears after 0.5 s and the hint after 1 s.
        if (gameLogic.stateTime > 32768) {
          if (!menuOpen) {
            messageBox.paint(g);
          }
          if (gameLogic.stateTime > 65536) {
            drawHint(g, blinkState);
          }
        }
        break;
      case 13:
        {
          if ((pulseTime += Application.fp_deltatime) > 65536) pulseTime = 0;
          int pulse = VecMath.divFP(pulseTime, 65536);
          // The ring grows from 1× to 2× halfLineWidth during each second.
          int outerRadius = TrackGeometry.halfLineWidth + FixedPoint.fpMul(TrackGeometry.halfLineWidth, pulse);

          if (PoolTable.nominatedBall != -1) {
            drawCircle(g, PoolTable.ballPos[PoolTable.nominatedBall][0], PoolTable.ballPos[PoolTable.nominatedBall][1],
              TrackGeometry.halfLineWidth, outerRadius, 14939352);
          }
          break;
        }
      case 14:
        {
          if ((pulseTime += Application.fp_deltatime) > 65536) pulseTime = 0;
          int pulse = VecMath.divFP(pulseTime, 65536);
          int outerRadius = TrackGeometry.halfLineWidth + FixedPoint.fpMul(TrackGeometry.halfLineWidth, pulse);

          // A second ring grows from 0 at the same rate inside the first.
          int innerRadius = FixedPoint.fpMul(TrackGeometry.halfLineWidth, pulse);

          if (PoolTable.nominatedPocket != -1) {
            drawCircle(g, TrackGeometry.cornerPositions[PoolTable.nominatedPocket][0], TrackGeometry.cornerPositions[PoolTable.nominatedPocket][1],
              TrackGeometry.halfLineWidth, outerRadius, 14939352);

            drawCircle(g, TrackGeometry.cornerPositions[PoolTable.nominatedPocket][0], TrackGeometry.cornerPositions[PoolTable.nominatedPocket][1],
              TrackGeometry.halfLineWidth, innerRadius, 14939352);
          }
          break;
        }
      case 15:
        drawMessageBox(g);
        // The message closes by itself after 5 s (327680).
        if (gameLogic.stateTime > 327680) {
          pendingMessage = "";
          setState(defaultState);
        }
        drawHint(g, blinkState);
        break;
      case 17:
        drawMessageBox(g);
        break;
      case 18:
        drawMessageBox(g);
        break;
      case 19:
        {
          drawCentered(g, ScreenStack.fontSmall, "$game.killer.howmany1$", j + k * 3);
          drawCentered(g, ScreenStack.fontSmall, "$game.killer.howmany2$", j + (k << 2));
          drawCentered(g, ScreenStack.fontSmall, "" + PoolTable.playerCount, j + k * 5);

          short i6 = gameFont.getTextWidth("" + PoolTable.playerCount);

          int i7 = BaseScreen.getScaledX(8);
          int i10 = screenWidth / 2 - i6;
          int i11 = screenWidth / 2 + i6;
          // Two triangles beside the count: the left one points up and the right one points down.
          int i9 = j + k * 5 + i7 + k / 4;
          drawTriangle(g, i10 - i7 / 2, i9, i10 + i7 / 2, i9, i10, i9 - i7, 16776960);

          int i12 = j + k * 5 + k / 4;
          drawTriangle(g, i11 - i7 / 2, i12, i11 + i7 / 2, i12, i11, i12 + i7, 16776960);

          drawHint(g, blinkState);
          break;
        }
      case 20:
        if (gameLogic.stateTime > 98304) {
          drawHint(g, blinkState);
        }
        break;
      case 21:
        drawMessageBox(g);
        // The break notice closes by itself after 5 s.
        if (gameLogic.stateTime > 327680) {
          pendingMessage = "";
          setState(1);
        }
        break;
      default:
        break;
      }

      if (statusText != null) {
        short lineHeight = ScreenStack.fontSmall.getFontHeight();
        int i5 = stateFade;
        if ((gameLogic.state >= 2) && (gameLogic.state <= 4)) {
          // The status line slides away three seconds into the aiming states.
          int fade = FixedPoint.clamp(gameLogic.stateTime > 196608 ? 65536 - (gameLogic.stateTime - 196608) : 65536, 0, 65536);
          i5 = Math.min(fade, stateFade);
        }
        // statusY runs from −2 to +2 line heights as i5 goes from 0 to 1, so below 0.5 the line
        // starts above the screen.
        statusY = (interpolate(i5, -lineHeight, lineHeight) << 1);
        drawCentered(g, ScreenStack.fontSmall, statusText, statusY);

        // When the status contains text 189, button icons 2 and 3 are drawn on either side of it.
        if (statusText.indexOf("" + MultiLingual.get(189) + "") != -1) {
          short i6 = ScreenStack.fontSmall.getTextWidth("" + MultiLingual.get(189) + "");

          int i7 = statusY + (ScreenStack.fontSmall.getFontHeight() >> 1) - (ScreenStack.gfxButtonIcons.getRectHeight(3) >> 1);

          ScreenStack.gfxButtonIcons.drawImage(g, 2, (BaseScreen.displayWidth >> 1) - (i6 >> 1) - ScreenStack.gfxButtonIcons.getRectWidth(2) - 1, i7);

          ScreenStack.gfxButtonIcons.drawImage(g, 3, (BaseScreen.displayWidth >> 1) + (i6 >> 1) + 1, i7);
        }
      }
      // The target banner shows in game types 0 and 2, in states 1–5 and 10, unless a switch to
      // state 6 is pending.
      if ((PoolTable.gameMode == 0) || (PoolTable.gameMode == 2)) {
        if ((gameLogic.state != 0) && ((gameLogic.state < 6) || (gameLogic.state == 10)) && (nextState != 6))
        {
          BitmapFont localObject1 = ScreenStack.fontSmallTight;

          int i3 = gameLogic.currentMask();

          // Flags with "!" when the predicted first contact is not a legal target.
          boolean bool = (gameLogic.state >= 2) && (gameLogic.state <= 4) && (predictedTarget != -1) && ((i3 & 1 << predictedTarget) == 0);

          // The banner shows the lowest legal ball, or the computer's chosen target.
          int i4 = FixedPoint.getNextSetBit(i3, -1);
          if ((PoolTable.autoPlay) && (PoolTable.targetBall != -1)) i4 = PoolTable.targetBall;

          if (!bool) selectedPocket = predictedTarget;

          if ((PoolTable.gameMode == 0) || (PoolTable.gameMode == 2))
          {
            // Uses the sprite frame four sevenths of the way through the ball sequence.
            int i6 = (topdownBalls[0].numFrames << 2) / 7;
            short i5 = localObject1.getTextWidth("" + MultiLingual.get(144) + "");
            // The banner's width is the label plus the ball sprite, widened to the status text
            // when that is longer.
            titleWidth = i5 + topdownBalls[0].getRectWidth(i6);
            String str1 = "";
            if (PoolTable.fouled)
              str1 = "" + MultiLingual.get(141) + "";
            else if (PoolTable.freeBall)
              str1 = "" + MultiLingual.get(145) + "";
            else if ((PoolTable.freeBallMask & 1 << i4) != 0)
              str1 = "" + MultiLingual.get(136) + "";
            else if (i4 != -1)
            {
              switch (PoolTable.clamp7(i4)) {
              case 0:
                str1 = "" + MultiLingual.get(119) + "";
                break;
              case 1:
                str1 = "" + MultiLingual.get(120) + "";
                break;
              case 2:
                str1 = "" + MultiLingual.get(121) + "";
                break;
              case 3:
                str1 = "" + MultiLingual.get(122) + "";
                break;
              case 4:
                str1 = "" + MultiLingual.get(123) + "";
                break;
              case 5:
                str1 = "" + MultiLingual.get(124) + "";
                break;
              case 6:
                str1 = "" + MultiLingual.get(125) + "";
                break;
              case 7:
                str1 = "" + MultiLingual.get(126) + "";
                break;
              default:
                str1 = "";
              }
            }

            short textWidth = localObject1.getTextWidth(str1);
            if (textWidth > titleWidth) {
              titleWidth = textWidth;
            }
            if (subState == 0) {
              if ((i4 != lastTarget) || (bool)) {
                titleTimer = 0;
                lastTarget = i4;
              }
              // The target banner stays slid in for 7 s after the target changes, then slides back
              // out.
              if (((titleTimer += Application.fp_deltatime) > 458752) && (dragScale < titleWidth << 16))
                dragScale += titleWidth * Application.fp_deltatime << 1;

              if ((titleTimer < 458752) && (dragScale > 0)) dragScale -= titleWidth * Application.fp_deltatime << 1;

              dragScale = FixedPoint.clamp(dragScale, 0, titleWidth << 16);
            }
            // i7 is the banner's slide offset in whole pixels; 0 means fully shown.
            int i7 = dragScale < 0 ? -(-dragScale >> 16) : dragScale >> 16;

            short i8 = localObject1.getFontHeight();

            // The ball sprite sits at the right edge and the label just to its left; the status
            // text is right-aligned on the next line.
            int i9 = screenWidth - topdownBalls[0].getRectWidth(i6);
            if (i4 != -1) {
              int i10 = PoolTable.clamp7(i4);
              if ((PoolTable.freeBall) && (!PoolTable.autoPlay)) {
                int c2 = VecMath.divFP(gameLogic.stateTime, 32768);
                // With a free ball, the shown ball cycles through colours 1..6 every half
                // second.
                i10 = PoolTable.clamp7((c2 < 0 ? -(-c2 >> 16) : c2 >> 16) % 6 + 1);
              }

              topdownBalls[i10].drawImage(g, i6, i7 + i9, 0);
            }

            localObject1.drawText(g, "" + MultiLingual.get(144) + "", i7 + i9 - i5, 0, textStyle);

            short m2 = localObject1.getTextWidth(str1);
            localObject1.drawText(g, str1, i7 + screenWidth - m2, i8, textStyle);

            if (blinkState) {
              if (i4 == -1) {
                short m3 = localObject1.getTextWidth("?");
                localObject1.drawText(g, "?",
                  i7 + i9 + (topdownBalls[0].getRectWidth(i6) >> 1) - (m3 >> 1), 0, textStyle);
              }
              else if (bool) {
                short m3 = localObject1.getTextWidth("!");
                localObject1.drawText(g, "!",
                  i7 + i9 + (topdownBalls[0].getRectWidth(i6) >> 1) - (m3 >> 1), 0, textStyle);
              }
            }
          }
        }
      }
      // The help overlay shows during the first 5 s of a settled shot state.
      if ((MainMenuScreen.showControls) && (isShotState()) && (subState == 0) && (gameLogic.stateTime < 327680) && (messageBox != null) && (!menuOpen)) {
        messageBox.paint(g);
      }
    }
    if (menuOpen) {
      if (ImageSequence.clipSet) {
        g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);

        ImageSequence.clipSet = false;
      }

      GfxUtils.setColor(g, 8462881);
      // Menu panel with half a line of padding below, plus 2-pixel bands at its top and bottom.
      g.fillRect(currentMenu.clipRect.x0, currentMenu.clipRect.y0, currentMenu.clipRect.w, currentMenu.clipRect.h + ScreenStack.fontSmall.getFontHeight() / 2);

      GfxUtils.setColor(g, 5048842);
      g.fillRect(currentMenu.clipRect.x0, currentMenu.clipRect.y0, currentMenu.clipRect.w, 2);

      g.fillRect(currentMenu.clipRect.x0, currentMenu.clipRect.y0 + currentMenu.clipRect.h + ScreenStack.fontSmall.getFontHeight() / 2 - 2, currentMenu.clipRect.w, 2);

      MainMenuScreen.paintMenuCursor(g, currentMenu);
      currentMenu.paint(g);
    }
  }

  // rounds a 16.16 value to a multiple of 1/steps
  private static int scaleFixed(int value, int steps)
  {
    // Example with steps 3: 0.4 (26214) gives 78642 + 32768 = 111410, which masks to 65536 and
    // divides to 21845 (1/3); −0.4 gives −21845.
    int i = value * steps;
    // Values below one half, including all negatives, round down by −0.5; the rest round up by
    // +0.5. Masking then truncates toward zero.
    if (i < 32768) i -= 32768; else i += 32768;
    i = i < 0 ? -(-i & 0xFFFF0000) : i & 0xFFFF0000;
    return i / steps;
  }

  /**
   * Resets both message flags and sets the anchor and portrait frame that drawMessageBox reads.
   */
  private static void startBallAnimation(ImageSequence paramSprite, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    messageFlagA = false;
    messageFlagB = false;
    messageAnchor = paramInt2;
    portraitFrame = 2;
  }

  /**
   * Sizes detailBox to the text. The width leaves two margins, plus the portrait width and 3
   * pixels when the portrait is shown; the height is at least hudHeight.
   */
  private static void setMessage(String text, int paramInt1, int paramInt2) {
    if (showPortrait) {
      detailBox.clipRect.w = ((short)(screenWidth - (BaseScreen.getScaledX(smallMargin) << 1) - PlayerSelect.portraitCanvas.getRectWidth(0) - 3));
    }
    else
    {
      detailBox.clipRect.w = ((short)(screenWidth - (BaseScreen.getScaledX(smallMargin) << 1)));
    }
    detailBox.clearText();
    detailBox.formatText(menuFont, text);
    detailBox.layout();
    detailBox.clipRect.h = ((short)Math.max(hudHeight, detailBox.rectDocument.h + menuFont.getFontHeight() / 2));

    // A second layout applies the new height.
    detailBox.layout();
    messageFlagA = true;
    messageAnchor = paramInt2;
    portraitFrame = 2;
  }

  private static void drawMessageBox(Graphics g)
  {
    if (menuOpen) return;

    int i = BaseScreen.getScaledX(smallMargin);

    // j is the final x, 6 scaled pixels from the right edge. As the code computes it, the box
    // starts moving at 0.125 s and arrives at 0.375 s.
    int j = screenWidth - detailBox.clipRect.w - BaseScreen.getScaledX(6);

    int m;

    if (messageAnchor == 0)
      m = ScreenStack.fontSmall.getFontHeight() << 1;
    else {
      m = screenHeight / 2 - detailBox.clipRect.h / 2;
    }
    // The text box slides in from the right during the first quarter second of the state, while
    // the band opens over the first eighth.
    detailBox.clipRect.x0 = ((short)interpolate((gameLogic.stateTime << 2) - 32768, screenWidth, j));

    detailBox.clipRect.y0 = ((short)m);
    TextLayout localTextBox = detailBox;
    int n = 199168;

    if (ImageSequence.clipSet) {
      g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);

      ImageSequence.clipSet = false;
    }

    short i1 = localTextBox.clipRect.y0;
    short i2 = localTextBox.clipRect.h;
    // The band opens from 0 to the box height over the first 0.125 s, centred on the box.
    int i3 = FixedPoint.clamp(gameLogic.stateTime << 3, 0, 65536);

    int i4 = i1 + i2 / 2;
    int i5 = i2 * i3 < 0 ? -(-(i2 * i3) >> 16) : i2 * i3 >> 16;
    int i6 = i4 - i5 / 2;

    GfxUtils.setColor(g, n);
    g.fillRect(0, i6, screenWidth, i5);

    GfxUtils.setColor(g, 16777148);
    g.drawLine(0, i6, screenWidth, i6);

    g.drawLine(0, i6 + i5, screenWidth, i6 + i5);

    localTextBox.paint(g);

    short boxHeight = detailBox.clipRect.h;
    short frameHeight = PlayerSelect.portraitCanvas.getRectHeight(0);

    if (showPortrait)
    {
      PlayerSelect.portraitCanvas.drawImage(g, portraitFrame, i, m + (boxHeight - frameHeight) / 2);
    }
  }

  /**
   * Shows text with the anchor from PlayerSelect.indexOfCode("REF"): an anchor of 0 puts it at the
   * top, and other values centre it.
   */
  private static void showNotice(String text) {
    int i = PlayerSelect.indexOfCode("REF");
    startBallAnimation(PlayerSelect.portraitCanvas, 2, i, 0, 0);
    setMessage(text, 2, i);
  }

  public static boolean hasPendingMessage()
  {
    return pendingMessage.length() > 0;
  }

  /**
   * Stores the match so that it can resume. Writes false and nothing more when the game is over or
   * in menu mode 3. During a shot the table is rolled back to the snapshot and the shot count
   * undone, so the saved game resumes before the shot. The field order must match load exactly.
   */
  protected static void writeState(DataOutputStream dataOutputStream)
  {
    try
    {
      // A false flag here makes load return without touching the current game.
      if ((!canAct()) || (MainMenuScreen.menuMode == 3)) {
        dataOutputStream.writeBoolean(false);

        return;
      }

      dataOutputStream.writeBoolean(true);

      // Saving mid-shot rewinds the table to the pre-shot snapshot and takes back the shot count.
      if (gameLogic.state == 5) {
        gameLogic.loadState(savedSnapshot);
        PoolTable.shotCount -= 1;
      }

      // Field order: flags, match settings, extra seat scores, table, statistics, then timers.
      // load must mirror it field by field.
      dataOutputStream.writeBoolean(playing);
      dataOutputStream.writeBoolean(ChallengeScreen.challengeStarted);

      dataOutputStream.writeInt(PoolTable.gameMode);
      dataOutputStream.writeInt(elapsedTime);
      dataOutputStream.writeInt(maxRounds);
      dataOutputStream.writeInt(scores[0]);
      dataOutputStream.writeInt(scores[1]);
      dataOutputStream.writeInt(PoolTable.playerMode);
      dataOutputStream.writeInt(PoolTable.opponent);
      dataOutputStream.writeInt(PoolTable.playerCharacter);
      dataOutputStream.writeBoolean(PoolTable.freeBall);
      dataOutputStream.writeInt(PoolTable.shotCount);
      dataOutputStream.writeInt(PoolTable.shotPoints);
      dataOutputStream.writeInt(PoolTable.roundCounter);
      dataOutputStream.writeInt(PoolTable.playerCount);
      // Players 0 and 1 have no score written here; only extra players' scores are stored.
      for (int i = 2; i < PoolTable.playerCount; i++) {
        dataOutputStream.writeInt(PoolTable.playerScores[i]);
      }
      PoolTable.writeBalls(dataOutputStream);
      PoolTable.writeFlags(dataOutputStream);
      PoolTable.writeShotParams(dataOutputStream);

      // Statistics are written slot by slot, row 0 then row 1.
      for (int i = 0; i < 6; i++) {
        dataOutputStream.writeInt(scoreTable[0][i]);
        dataOutputStream.writeInt(scoreTable[1][i]);
      }

      dataOutputStream.writeInt(maxTurnCount);
      dataOutputStream.writeInt(maxPlayers);

      dataOutputStream.writeInt(playerMode);

      dataOutputStream.writeInt(PoolTable.difficulty);

      dataOutputStream.writeInt(PoolTable.pocketTimer);
      dataOutputStream.writeInt(PoolTable.autoShotTimer);
      dataOutputStream.writeInt(PoolTable.challengeProgress);
      dataOutputStream.writeInt(PoolTable.minShotPoints);
      dataOutputStream.writeBoolean(breakShot);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  /**
   * Reads the fields in the order writeState wrote them. restartGame and setTurnCount run partway
   * through, so the fields read after them overwrite the reset values. A false first flag leaves
   * the current game untouched.
   */
  protected final void load(DataInputStream dataInputStream)
  {
    try {
      boolean bool = dataInputStream.readBoolean();
      if (!bool) {
        return;
      }
      playing = dataInputStream.readBoolean();
      ChallengeScreen.challengeStarted = dataInputStream.readBoolean();

      PoolTable.gameMode = dataInputStream.readInt();
      // The clock is read here but applied by setTurnCount after restartGame.
      int i = dataInputStream.readInt();
      maxRounds = dataInputStream.readInt();
      scores[0] = dataInputStream.readInt();
      scores[1] = dataInputStream.readInt();
      PoolTable.playerMode = dataInputStream.readInt();
      int j = dataInputStream.readInt();
      PoolTable.setDifficulty(j);
      PoolTable.playerCharacter = dataInputStream.readInt();

      // restartGame resets the table, and readBallState below overwrites it with the saved balls.
      restartGame();
      setTurnCount(i);

      PoolTable.freeBall = dataInputStream.readBoolean();
      PoolTable.shotCount = dataInputStream.readInt();
      // Guards against the decrement in writeState leaving −1.
      if (PoolTable.shotCount < 0) {
        PoolTable.shotCount = 0;
      }
      PoolTable.shotPoints = dataInputStream.readInt();
      PoolTable.roundCounter = dataInputStream.readInt();
      PoolTable.playerCount = dataInputStream.readInt();
      for (int k = 2; k < PoolTable.playerCount; k++) {
        PoolTable.playerScores[k] = dataInputStream.readInt();
      }
      gameLogic.readBallState(dataInputStream);
      PoolTable.readFlags(dataInputStream);
      PoolTable.readShotParams(dataInputStream);

      // Resumes at the start of a turn.
      gameLogic.changeState(1);
      for (int k = 0; k < 6; k++) {
        scoreTable[0][k] = dataInputStream.readInt();
        scoreTable[1][k] = dataInputStream.readInt();
      }

      maxTurnCount = dataInputStream.readInt();
      maxPlayers = dataInputStream.readInt();

      playerMode = dataInputStream.readInt();

      PoolTable.difficulty = dataInputStream.readInt();
      PoolTable.setDifficulty(PoolTable.opponent);

      PoolTable.pocketTimer = dataInputStream.readInt();
      PoolTable.autoShotTimer = dataInputStream.readInt();
      PoolTable.challengeProgress = dataInputStream.readInt();
      PoolTable.minShotPoints = dataInputStream.readInt();
      breakShot = dataInputStream.readBoolean();

      // A match saved before its first shot resumes with the cue ball in hand.
      if ((PoolTable.shotCount == 0) && (PoolTable.firstShot))
        PoolTable.cueBallInHand = true;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  /**
   * Writes one statistic; incrementScore, updateMaxScore and copyScores all write through it.
   */
  private static void setScore(int row, int slot, int value)
  {
    scoreTable[row][slot] = value;
  }

  /**
   * Always adds 1; the amount argument is ignored.
   */
  public static void incrementScore(int row, int slot, int amount)
  {
    setScore(row, slot, scoreTable[row][slot] + 1);
  }

  /**
   * Keeps the highest value in row 0, slot 5; the row and slot arguments are ignored.
   */
  public static void updateMaxScore(int row, int slot, int value)
  {
    if (value > scoreTable[0][5])
      setScore(0, 5, value);
  }

  /**
   * Adds row 0 counts into row 1 for slots 0–4, and keeps the larger best value in slot 5.
   */
  public static void copyScores(int paramInt1, int paramInt2)
  {
    for (int i = 0; i < 5; i++) {
      setScore(1, i, scoreTable[1][i] + scoreTable[0][i]);
    }
    for (int i = 5; i < 6; i++)
      if (scoreTable[0][5] > scoreTable[1][5])
        setScore(1, 5, scoreTable[0][5]);
  }

  /**
   * Zeroes all six slots of one row.
   */
  public static void resetScoreRow(int row)
  {
    for (int i = 0; i < 6; i++)
      scoreTable[row][i] = 0;
  }
}
