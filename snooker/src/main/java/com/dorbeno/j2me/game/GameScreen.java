/*
 * Runs the in-game screen of a snooker table. Each frame, process() turns key and pointer input
 * into changes of aim, spin, power, ball placement and camera for the numbered state held in
 * game.currentState. paint() then draws the table through Software3D cameras, followed by a 2D
 * overlay of bars, prompts, banners and menus. Nearly all data is static and shared with
 * GameLogic, GameSequence, FrontEnd and GameApp, so the constructor must run once, loading images
 * and camera matrices, before any other method. State changes are requested through
 * transitionToNextState, which starts a fade that process() completes by calling game.nextState;
 * nextState(int) sets up the texts, default cameras and per-turn values of a new state.
 * Coordinates, angles, times and fades are mostly 16.16 fixed point, where 65536 is 1.0.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gfx.Software3D;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
  extends ScreenLayout
  implements ControlHandler {

	public static GuiControl controlTimeout = new GuiControl(true);


	// --- static fields ---

	public static GameLogic game;
	public static boolean isPaused = false;
	public static boolean isVenueGame = false;
	public static boolean isSequenceGame = false;
	private static boolean loaded = false;
	/**
	 * Table setup number passed to game.initGame. The practice menu maps its four setup buttons to
	 * 0, 1, 2 and 3, and setupMatch uses 0 for its one-player table and 2 for its two-player
	 * table.
	 */
	public static int gameIndex = 0;
	public static boolean isIntroReplay = false;
	public static int[] afterReplayScore = null;
	/**
	 * Frames won by each of the two players in the current match, reset by setNumFrames.
	 * isMatchOver and the state 12 handler compare them with numFrames / 2 + 1, so with numFrames
	 * 3 the first player to win 2 frames wins the match.
	 */
	public static int[] playerGames = new int[2];
	public static int numFrames = 1;
	/**
	 * Aim angle where 65536 is a full turn; process() wraps it back into 0..65536 after every
	 * change. Shifted left by 8 it becomes a sinLut angle, on which 4194304 is a quarter turn, so
	 * 16384 here points a quarter of the way round.
	 */
	public static int fp_aim_dx = 64;
	/**
	 * Horizontal and vertical cue-tip offsets. Each is kept within -65536..65536 and, while
	 * aiming, inside the diamond |x| + |y| <= 65536. Releasing a key or finishing a drag rounds
	 * them to thirds with roundToUnit, which matches the 7 by 7 spin grid.
	 */
	public static int fp_spin_dx = 0;
	public static int fp_spin_dy = 0;
	/**
	 * Shot power from 0 to 65536. A new turn restores 32768, half power, and releases and shots
	 * snap it to 1/28 steps so it always matches what the 28-segment power bar shows.
	 */
	public static int fp_power_dx = 32768;
	/**
	 * Set once by the constructor to the portrait height plus a small-font line plus two scaled
	 * 8-unit margins. drawMessage(String, int, int) uses it as the smallest height of the
	 * scoreView popup, so a portrait always fits beside short texts.
	 */
	private static int lastTick = 0;
	private static int angle = 0;
	/**
	 * The image archives are created by the constructor. close() unloads their images and open()
	 * reloads them, so nothing from them should be drawn between those two calls.
	 */
	private static ImageSet archive;
	private static ImageSet matrixRes;
	private static ImageSet[] spriteArchives;
	private static Image bgImage;
	private static Image wallImage;
	private static boolean inGame = false;
	private static boolean isAIMove = false;
	/**
	 * Top-down sprites, one per ball colour, drawn on the overview camera 0. ballImages holds the
	 * perspective sprite strips used by the other cameras and falls back to these when a colour
	 * archive lacks its strip.
	 */
	private static ImageSequence[] ballSprites = new ImageSequence[8];
	private static ImageSequence shadowSprite;
	private static ImageSequence[] ballImages = new ImageSequence[8];
	private static ImageSequence ballShadowImage;
	private static Image backImage;
	/**
	 * Flashed in the top left corner during state 7 while a replay runs.
	 */
	private static ImageSequence cursorFrame;
	private static ImageSequence ballSpinImage;
	public static ImageSequence gfxTurnIndicator;
	private static ImageSequence crosshairSprite;
	/**
	 * Arrow images drawn above ([0]) and below ([1]) the vertical bars. Frame 1 is used while the
	 * matching up or down key is held, so the arrows light up with the keys.
	 */
	private static ImageSequence[] arrowSprites = new ImageSequence[2];
	public static ImageSequence gfxTimer;
	/**
	 * Holds ScreenStack.font from the constructor; headings in messageBox and bottomLayout are
	 * drawn with it.
	 */
	private static BitmapFont graphicsContext;
	/**
	 * Font of the text in the scoreView popup used by referee, commentator and status messages.
	 */
	private static BitmapFont indicatorBar = null;
	private static BitmapFont menuFont;
	private static String[] ballColors;
	/**
	 * Three rows of seven counters. Row 0 belongs to the current frame; endShot adds it into row 1
	 * with assimilateStats(1, 0), and handleGameEnd adds row 1 into row 2. Column 6 holds a
	 * maximum, the highest break, rather than a sum, and is never added up.
	 */
	public static int[][] stats;
	/**
	 * One row of three cells for the statistics page of state 16: labels in pagePanel, an empty
	 * spacer cell, then values in bottomBarLayout.
	 */
	private static CellLayout layoutManager;
	private static TextLayout pagePanel;
	private static TextLayout bottomBarLayout;
	/**
	 * Two points on the cue axis, at the tip distance and 60.0 behind it, copied into cueVertices
	 * 0 and 3.
	 */
	private static int[][] vertexBuffer;
	/**
	 * Cleared whenever a message state is left; isSetComment reports whether it holds any text.
	 */
	private static String statusText;
	public static boolean p1WonLastMatch;
	/**
	 * Projected screen position, in 16.16 pixels, of the ball the shot camera follows in states 5
	 * and 7.
	 */
	private static int[] originOffset;
	/**
	 * Menu currently shown as a dialog. pushScreen sets it and paint() draws it while dialogOpen
	 * is true.
	 */
	private static MenuLayout dialog;
	public static MenuLayout menuPause;
	public static GuiControl controlPauseTitle;
	public static GuiControl controlShowControls;
	public static GuiControl controlConcede;
	public static GuiControl controlMainMenu;
	public static GuiControl controlShowDemo;
	public static GuiControl controlSound;
	/**
	 * Extra pause menu buttons that are shown only while BaseScreen.cheatsEnabled is set.
	 */
	private static GuiControl forceWinButton;
	private static GuiControl forceWinAllButton;
	private static GuiControl returnButton;
	/**
	 * While true, process() lets only the open dialog handle input and runs
	 * processControlExecuted, and paint() draws the dialog over the table.
	 */
	public static boolean dialogOpen;
	private static boolean hasOverlay;
	private static MenuLayout menuPractice;
	public static GuiControl controlPracticeTitle;
	public static GuiControl controlPracticeSetupTable6;
	public static GuiControl controlPracticeSetupTable10;
	public static GuiControl controlPracticeSetupTable15;
	public static GuiControl controlPracticeSetupTableColours;
	public static GuiControl controlPracticeRespotColours;
	public static GuiControl controlPracticeUndo;
	public static GuiControl controlPracticeMoveCue;
	public static GuiControl controlPracticeExit;
	private static TextLayout messageBox;
	private static TextLayout bottomLayout;
	public static MenuLayout menuReplay;
	public static GuiControl controlReplayTitle;
	public static GuiControl controlReplayLastShot;
	public static GuiControl controlReplayLastBreak;
	public static GuiControl controlReplaySave;

	// --- instance fields ---
	private int frameTime = 0;
	private int frameLimit = 500;

	/**
	 * Blink phase toggled by process(); prompts, highlights and warning colours are drawn only
	 * while it is true.
	 */
	public static boolean flashOn;
	/**
	 * Aim speed level 0..3, an index into scaleTable. Up and down keys in state 2 change it, and
	 * the level bar lights lineStart + 1 of its four segments.
	 */
	private static int lineStart;
	/**
	 * Current camera index used by selectIndex and paintTable: 0 is the scrollable overview, 1..8
	 * are the cameras around the table and 9 is a further view. initLimits, showReferee and
	 * showStatus pick 5 or 9 as defaults.
	 */
	private static int lineCount;
	/**
	 * Remembered when a human's shot starts (state 5) so that the next aim state reopens in the
	 * overview if that is where the last shot was played.
	 */
	public static boolean wasInTopDownView;
	/**
	 * Camera remembered when state 8 switches from a placed camera to the overview, and restored
	 * when the down key switches back.
	 */
	private static int pageIndex;
	/**
	 * View mode in state 8: 0 while the overview is shown, 1 while a placed camera is shown. It
	 * decides which arrow keys act and which arrows paintOverlay draws.
	 */
	private static int modeIndex;
	private static int frameIndex;
	/**
	 * Index of the ball being placed in state 10 or picked in state 9; 0 is the cue ball.
	 */
	private static int lastSlot;
	/**
	 * State to enter when the state 15 message is dismissed with a key or times out.
	 */
	public static int afterChatState;
	public static int displayWidth;
	public static int displayHeight;
	public static ClipRect visibleRect;
	/**
	 * Height of the bottom bar image, rect 0 of FrontEnd.gfxBar.
	 */
	private static int footerHeight;
	/**
	 * Height of the softkey row: the larger of the small font height and the button icon height,
	 * so both fit.
	 */
	private static int softKeyHeight;
	private static short rowGap;
	private static short freeHeight;
	/**
	 * The menu and control from the last controlExecuted call. processControlExecuted handles them
	 * on the next frame and then clears both, so each control runs once.
	 */
	private ScreenLayout parentScreen;
	private GuiControl ballView;
	/**
	 * Set when the sound control is executed; processControlExecuted then forwards the toggle to
	 * FrontEnd's options menu so the setting changes there too.
	 */
	private boolean focusOnBack;
	/**
	 * Camera index whose background setImageIndex has loaded, or -1 when none, so a camera is
	 * never loaded twice in a row.
	 */
	private int currentLevel;
	/**
	 * Per camera tier, the base name of each background image, made from the tier prefix and the
	 * camera number; cushionNames holds the same names with -cushion added.
	 */
	private static String[][] levelImageNames;
	private static String[][] cushionNames;
	private static int bgHeight;
	/**
	 * Image type, a frameSequence value, whose pictures are loaded; cameras that share an image
	 * type do not reload anything.
	 */
	private int hoverIndex;
	/**
	 * Target state of the fade in progress; process() passes it to game.nextState when the
	 * fade-out ends.
	 */
	private static int frameCount;
	/**
	 * 0 when no fade is running, 1 while a newly entered state fades in, 2 while the old state
	 * fades out before switching to frameCount.
	 */
	public static int transitionState;
	/**
	 * Fade clock, raised by fp_deltatime and held within 0..16384 (0.25 in 16.16); a fade ends
	 * when it reaches 16384.
	 */
	private static int elapsedMs;
	/**
	 * Fade progress 0..65536 derived from elapsedMs; bars, arrows, hints and text slide in or out
	 * by it.
	 */
	private static int fadeLevel;
	/**
	 * Set by the first select press in state 0, which then shows the commentator; the next press
	 * starts play.
	 */
	private static boolean introShown;
	private static int animFrame;
	private static int cursorY;
	/**
	 * Chooses between the commentator's setting line (true) and intro line (false) in loadPending.
	 */
	private static boolean showHints;
	private static int[] tempVector2;
	private static int[] aimVector;
	private static int[] tempVector3;
	/**
	 * Table snapshot taken before each shot or ball placement. The practice undo, the retries of
	 * game types 3 and 4, and saveState during a running shot all restore it.
	 */
	public static byte[] dataBeforeShot;
	/**
	 * Player 0's score before the last shot, put back by the practice undo.
	 */
	private static int lastValue;
	/**
	 * Highest break of the current game; checkBiggestBreak raises it and copies the strokes that
	 * made it into vecBestBreak.
	 */
	public static int bestBreak;
	public static byte[] dataReplay;
	public static byte[] dataAfterReplay;
	/**
	 * Snapshots (byte arrays from saveTableState) of each stroke of the current break, one per
	 * stroke. The replay menu, hiscore saving and saveState read them.
	 */
	public static Vector vecBreak;
	public static Vector vecBestBreak;
	/**
	 * Aim speeds for lineStart 0..3, multiplied by the frame delta each frame a turn key is held;
	 * each speed is four to eight times the one before.
	 */
	private static int[] scaleTable;
	/**
	 * Countdown, in Application.lastFrameTime units, before the shot camera may change again.
	 * zeroCameraTimer sets it high but also sets isReady, which forces an immediate choice anyway.
	 */
	private static int delayTicks;
	private int pendingIndex;
	/**
	 * Forces the shot camera code in process() to choose a camera on the next frame even when the
	 * focus ball is still on screen.
	 */
	private static boolean isReady;
	/**
	 * While positive, process() zeroes the frame time and delta for one frame and counts it down.
	 */
	private static int stallFrames;
	/**
	 * Horizontal unit axes of the current camera, set by selectIndex. Ball placement moves along
	 * them and the pick states search along them.
	 */
	private static int[] forwardAxis;
	private static int[] sideAxis;
	private static int[] zoneOffset;
	/**
	 * View and projection matrices built by selectIndex; savedMatrix points at the selected
	 * camera's 4x3 matrix in ballQuads.
	 */
	private static int[][] viewMatrix;
	private static int[][] savedMatrix;
	private static int[][] projMatrix;
	/**
	 * For each pocket index 0..5, the camera that may show a ball heading into it; every entry
	 * holds one camera.
	 */
	private static final int[][] keyGroups;
	/**
	 * Per tier and loaded camera, the field-of-view value read by Software3D.loadCameras, passed
	 * to makeProjection.
	 */
	private static int[][] shotPaths;
	/**
	 * Per tier and image type, the values passed as the second and third arguments of
	 * Software3D.makeProjection by selectIndex; both tiers hold the same numbers.
	 */
	private static int[][] smallScreenCamera;
	private static int[][] largeScreenCamera;
	private static int zoomFactor;
	/**
	 * Vertical scroll of the overview in pixels. State 8 clamps it to baseOffset either side of
	 * -scrollBase, and updatePosition eases it toward a target.
	 */
	private static int currentOffset;
	/**
	 * Half the extra height of the overview background over the menu area, the furthest the
	 * overview may scroll either way.
	 */
	private static int baseOffset;
	private static int menuHeight;
	private static int scrollBase;
	/**
	 * Camera set in use: 1 for game types 1 and 2, which use the practice_ files, 0 otherwise.
	 * showMainMenu sets it.
	 */
	private static int cameraTier;
	/**
	 * Per tier, ten 4x3 camera matrices in 16.16, built by initSection from the loaded cameras.
	 */
	private static int[][][][] ballQuads;
	/**
	 * Maps each camera index to the loaded camera and image it is built from: cameras 4, 6 and 8
	 * reuse 2, camera 5 reuses 1, camera 7 reuses 3 and camera 9 uses 4.
	 */
	private static int[] frameSequence;
	/**
	 * 1 for cameras whose background is drawn mirrored, 4 and 8, because initSection builds their
	 * matrices as mirrored copies of camera 2.
	 */
	private static int[] frameFlips;
	/**
	 * Per-axis sign multipliers used by initSection: leftVector negates x, rightVector negates y
	 * and backVector negates both, which is a half turn about the vertical axis.
	 */
	private static int[] leftVector;
	private static int[] rightVector;
	private static int[] backVector;
	/**
	 * Camera index last built by selectIndex; -1 forces the next selectIndex call to rebuild the
	 * view.
	 */
	private static int selectedCamera;
	private static int[] screenPoint;
	private static int[] worldPoint;
	private static int[] projectedPoint;
	private static int[] rayOrigin;
	private static int[] rayDirection;
	/**
	 * Up and down key state for this frame, used by drawPanel to light the bar arrows.
	 */
	private static boolean upHeld;
	private static boolean downHeld;
	/**
	 * Scaled y of the top of the power bar; computeDirection also requires it not to be -1 before
	 * asking for a cushion position.
	 */
	private static int panelTop;
	/**
	 * Height of one of the 28 power bar segments.
	 */
	private static final int rowHeight;
	/**
	 * Power bar rectangle: 28 segments tall plus 1 pixel. Its x slides in with fadeLevel on every
	 * paint.
	 */
	private static final ClipRect listRect;
	private static final int lineHeight;
	/**
	 * Aim speed bar rectangle: 4 segments of lineHeight plus 1 pixel.
	 */
	private static final ClipRect footerRect;
	/**
	 * Scaled size of the state 8 arrows, also used as the message inset in state 8.
	 */
	private static int barSize;
	/**
	 * Timer bar width used when no gfxTimer image exists.
	 */
	private static int labelWidth;
	private static int panelColour;
	private static int highlightColour;
	private static int textColour;
	private static int successColour;
	/**
	 * Smallest width of the digit box at the left end of the timer bar.
	 */
	private static int indentX;
	/**
	 * Hint line drawn near the top of the screen; null hides it. nextState chooses it from the
	 * current state.
	 */
	private static String titleText;
	/**
	 * Current y of the hint line, interpolated from the fade in paintOverlay.
	 */
	private static int titleWidth;
	private static String messageText;
	private static String subMessageText;
	/**
	 * Pulse phase for the nomination rings, 0..65536, reset after passing 65536.
	 */
	private static int messageTimer;
	/**
	 * Y of the bottom prompt line, one small-font line above the end of freeHeight.
	 */
	private static int messageLine;
	/**
	 * Frames left to show the AI thinking text; set to about two time units' worth of frames.
	 */
	private int countdown;
	/**
	 * Target-ball banner: sliderWidth is its width in pixels, sliderPos the time since the target
	 * changed, and sliderWidthFixed how far, in 16.16 pixels, it is pushed off the right edge.
	 */
	private static int sliderWidth;
	private static int sliderPos;
	private static int sliderWidthFixed;
	/**
	 * Target ball the banner last showed; a different ball restarts sliderPos so the banner slides
	 * in again.
	 */
	private static int highlightedRow;
	public static String[] strPlayerName;
	public static String strScore;
	/**
	 * Text widths of strPlayerName in the tight small font.
	 */
	public static int[] playerNameWidth;
	public static String[] scorePoints;
	/**
	 * Clip rectangle reused for every text drawn in the bottom bar.
	 */
	private static ClipRect dirtyRect;
	/**
	 * Prediction results from updatePrediction: cueGhostPos is where the cue ball meets the first
	 * ball, cueGhostDir ends its first leg and cueGhostDir2 its second leg, equal to cueGhostDir
	 * when no second leg is drawn.
	 */
	public static int[] cueGhostPos;
	public static int[] cueGhostDir;
	public static int[] cueGhostDir2;
	/**
	 * The same three points for the ball the cue ball hits: its position, the end of its first leg
	 * and the end of its second leg.
	 */
	public static int[] cueTargetPos;
	public static int[] cueTargetDir;
	public static int[] cueTargetDir2;
	/**
	 * Cue ball position and velocity saved by updatePrediction before simulating and put back
	 * afterwards, so the real table is untouched.
	 */
	public static int[] oldCueBallPos;
	public static int[] oldCueBallVel;
	/**
	 * Ball the predicted shot hits first, -1 or 0 when none; paintTable draws its lines only when
	 * it is above 0.
	 */
	public static int cueTargetBallNum;
	/**
	 * True once updatePrediction has run for the current aim. Any input change clears it so
	 * process() predicts again on the same frame.
	 */
	public static boolean predictedStroke;
	/**
	 * Per difficulty 0..3, the longest leg of the cue ball's guide; 3276800 is 50.0 in 16.16.
	 */
	public static int[] cCueBallLineDist;
	/**
	 * Per difficulty, the base length of the hit ball's guide. The ball's distance from the cue
	 * ball is subtracted and the result clamped between cAbsoluteMinLimit and cAbsoluteMaxLimit.
	 */
	public static int[] cHitBallLineDist;
	public static final int[] cAbsoluteMinLimit;
	public static final int[] cAbsoluteMaxLimit;
	private static boolean powerRising;
	private static int[] cueTip;
	private static int[] cueBase;
	/**
	 * Unit aim direction on the table, rebuilt from fp_aim_dx before predicting and before
	 * shooting.
	 */
	public static int[] vecAim;
	/**
	 * cueSide points from the cue ball back along the cue; cueUp is perpendicular to it and to the
	 * camera's forward axis, and gives the drawn cue its width.
	 */
	private static int[] cueSide;
	private static int[] cueUp;
	/**
	 * Four points along the cue axis, the tip first.
	 */
	private static int[][] cueVertices;
	/**
	 * Five outline points of the cue's front part; guideTriangles fills it, and guideOutline and
	 * guideTip draw its edges.
	 */
	private static int[][] guideVertices;
	private static final short[] guideTriangles;
	private static final short[] guideOutline;
	private static final short[] guideTip;
	/**
	 * Seven outline points of the cue's butt, three of them copied from guideVertices so the two
	 * parts join.
	 */
	private static int[][] arrowVertices;
	private static final short[] arrowTriangles;
	private static final short[] arrowOutline;
	/**
	 * Half widths of the cue in 16.16, rising from gaugeMin at the tip to gaugeMax at the butt.
	 */
	private static final int gaugeMin;
	private static final int gaugeMax;
	private static final int[] gaugeSteps;
	private static int[] contactPoint;
	private static int[] contactNormal;
	/**
	 * Two-point buffer that drawSegment fills and passes to drawPolyline.
	 */
	private static int[][] pocketPoints;
	/**
	 * Two points at y = -cHalfTableLength inset by the cushion depth, drawn as a line across the
	 * table end in paintTable.
	 */
	private static final int[][] pocketOffsets;
	/**
	 * Eleven points of the half circle of the D behind the baulk line, filled by buildCircleTable.
	 */
	private static int[][] railSegments;
	/**
	 * Two projected-point buffers that the drawing loops alternate between, holding the current
	 * and the previous point; railCounts holds their depths.
	 */
	private static int[][] railBounds;
	private static int[] railCounts;
	/**
	 * Per ball: projected x and y in 16.16 pixels, and a depth remapped to 0..65536 that picks the
	 * sprite frame.
	 */
	private static int[][] collisionLines;
	/**
	 * Ball draw order, re-sorted by depth when resort is set or any ball moved.
	 */
	private static int[] collisionFlags;
	/**
	 * Bit mask of balls projected and visible in this paint; bit i is ball i.
	 */
	private static int collisionCount;
	private static int[] ballOrder;
	private static int[] ballDepths;
	/**
	 * Per ball, a unit vector that updateBallAxes turns with the ball's spin; newGame gives each
	 * ball a random one.
	 */
	private static int[][] ballScreenPos;
	private static int[] spinPad;
	private static int[] aimStart;
	private static int[] aimEnd;
	/**
	 * Up axis used for the rolling rotation in updateBallAxes.
	 */
	private static int[] upVector;
	/**
	 * Scratch vectors for the camera choice in state 8.
	 */
	private int[] cameraXs;
	private int[] cameraYs;
	private int[] cameraZs;
	private static int[] unitY;
	private static int[] diagonal;
	private static int[] shotVector;
	/**
	 * Forces paintTable to reproject and re-sort every ball on the next paint. It is set whenever
	 * the camera, the scroll or a placed ball changes.
	 */
	public static boolean resort;
	/**
	 * Screen rectangle of the table on the overview, as x, y, width and height, used to clip the
	 * overview shadows.
	 */
	private static int[] clipBounds;
	/**
	 * Title and footer texts shown in the bottom bar, with their icon indices; the changed flags
	 * make a new text fade in.
	 */
	private static String shownTitle;
	private static String shownFooter;
	private static int titleIcon;
	private static int footerIcon;
	private static boolean titleChanged;
	private static boolean footerChanged;
	/**
	 * Opacity passed to the bottom bar buttons, 0..65536.
	 */
	private static int fadeAmount;
	private static TextLayout hintView;
	private static TextLayout scoreView;
	/**
	 * Popup state: popupX holds the portrait id, popupY the portrait frame, popupSpeed the margin
	 * in design units before scaling, and popupVisible whether a portrait is drawn.
	 */
	private static int popupX;
	private static int popupY;
	private static int popupSpeed;
	private static boolean popupVisible;
	/**
	 * Pointer state: the last press or drag position, whether the next drag should be dropped,
	 * whether a double tap is active, the time of the last press, and whether the next aim drag is
	 * the first after a press.
	 */
	private static int pointerX;
	private static int pointerY;
	private static boolean keyHeld;
	private static boolean keyRepeat;
	private static long lastFrameTime;
	private static boolean firstFrame;

	static {
		int[] colourValues = {16250871, 15455531, 2201105, 9588224, 2974448, 16751008, 2763306, 15550794};
		// Colour order fixes each colour index: it names the balls-<colour>.is archives and the
		// sprite sequences, and GameLogic.getBallColour values index ballImages in this order.
		ballColors = new String[]{"white", "yellow", "green", "brown", "blue", "pink", "black", "red"};
		String[] modeNames = {"", "practice", "time", "trick", "talent", "venue"};
		(new String[1][])[0] = new String[]{"6red", "10red", "15red", "Colours", "BlackOnly"};
		stats = new int[3][7];
		layoutManager = new CellLayout(1);
		pagePanel = new TextLayout();
		bottomBarLayout = new TextLayout();
		vertexBuffer = new int[2][3];
		statusText = new String();
		p1WonLastMatch = false;
		originOffset = new int[4];
		dialog = null;
		menuPause = new MenuLayout();
		controlPauseTitle = new GuiControl(false);
		controlShowControls = new GuiControl(true);
		controlConcede = new GuiControl(true);
		controlMainMenu = new GuiControl(true);
		controlShowDemo = new GuiControl(true);
		controlSound = new GuiControl(true);
		forceWinButton = new GuiControl(true);
		forceWinAllButton = new GuiControl(true);
		returnButton = new GuiControl(true);
		dialogOpen = false;
		hasOverlay = false;
		menuPractice = new MenuLayout();
		controlPracticeTitle = new GuiControl(false);
		controlPracticeSetupTable6 = new GuiControl(true);
		controlPracticeSetupTable10 = new GuiControl(true);
		controlPracticeSetupTable15 = new GuiControl(true);
		controlPracticeSetupTableColours = new GuiControl(true);
		controlPracticeRespotColours = new GuiControl(true);
		controlPracticeUndo = new GuiControl(true);
		controlPracticeMoveCue = new GuiControl(true);
		controlPracticeExit = new GuiControl(true);
		bottomLayout = new TextLayout();
		menuReplay = new MenuLayout();
		controlReplayTitle = new GuiControl(false);
		controlReplayLastShot = new GuiControl(true);
		controlReplayLastBreak = new GuiControl(true);
		controlReplaySave = new GuiControl(true);
		flashOn = false;
		lineStart = 0;
		lineCount = 0;
		wasInTopDownView = true;
		pageIndex = 1;
		modeIndex = 0;
		lastSlot = 0;
		frameIndex = -1;
		afterChatState = -1;
		rowGap = 6;
		// screenHeight is read before anything in this initialiser assigns it, so it holds its
		// default 0 here, and freeHeight starts at 0.
		freeHeight = (short) displayHeight;
		levelImageNames = new String[2][];
		cushionNames = new String[2][];
		frameCount = -1;
		transitionState = 1;
		elapsedMs = 0;
		fadeLevel = 0;
		introShown = false;
		animFrame = 0;
		cursorY = 0;
		showHints = true;
		tempVector2 = new int[2];
		aimVector = new int[2];
		tempVector3 = new int[3];
		lastValue = 0;
		bestBreak = 0;
		vecBreak = new Vector();
		vecBestBreak = new Vector();
		// Aim speeds for lineStart 0..3. At 8192 and a frame delta of 3276 (about 0.05 in 16.16)
		// the aim turns by 8192 * 3276 >> 16 = 409, about 1/160 of a turn, per frame.
		scaleTable = new int[]{64, 256, 1024, 8192};
		delayTicks = 0;
		isReady = false;
		stallFrames = 0;
		forwardAxis = new int[2];
		sideAxis = new int[2];
		zoneOffset = new int[2];
		int[] defaultNormal = {0, 0, 65536};
		viewMatrix = new int[4][4];
		savedMatrix = null;
		projMatrix = new int[4][4];
		// One entry per pocket index 0..5, each naming one candidate camera.
		keyGroups = new int[][]{{4}, {6}, {3}, {7}, {2}, {8}};
		shotPaths = new int[2][];
		smallScreenCamera = new int[][]{{FixedPoint.stringToFP("240"), FixedPoint.stringToFP("150.0"),
				FixedPoint.stringToFP("44.5"), FixedPoint.stringToFP("34.0"), FixedPoint.stringToFP("100.28"),
				FixedPoint.stringToFP("24")},
				{FixedPoint.stringToFP("240"), FixedPoint.stringToFP("150.0"), FixedPoint.stringToFP("44.5"),
				FixedPoint.stringToFP("34.0"), FixedPoint.stringToFP("100.28"), FixedPoint.stringToFP("24")}};
		largeScreenCamera = new int[][]{{FixedPoint.stringToFP("400"), FixedPoint.stringToFP("300.0"),
				FixedPoint.stringToFP("300.0"), FixedPoint.stringToFP("160.0"),
				FixedPoint.stringToFP("200.35"), FixedPoint.stringToFP("144")},
				{FixedPoint.stringToFP("400"), FixedPoint.stringToFP("300.0"), FixedPoint.stringToFP("300.0"),
				FixedPoint.stringToFP("160.0"), FixedPoint.stringToFP("200.35"), FixedPoint.stringToFP("144")}};
		// 0.75 in fixed point; fadeAmount below starts at 65536, which is 1.0.
		zoomFactor = FixedPoint.stringToFP("0.75");
		currentOffset = 0;
		baseOffset = 0;
		menuHeight = 0;
		scrollBase = 0;
		cameraTier = 0;
		// Two tiers, ten cameras, four rows of three coordinates each.
		ballQuads = new int[2][10][4][3];
		// frameSequence and frameFlips are both indexed by camera 0..9.
		frameSequence = new int[]{0, 1, 2, 3, 2, 1, 2, 3, 2, 4};
		frameFlips = new int[]{0, 0, 0, 0, 1, 0, 0, 0, 1, 0};
		leftVector = new int[]{-65536, 65536, 65536};
		rightVector = new int[]{65536, -65536, 65536};
		backVector = new int[]{-65536, -65536, 65536};
		selectedCamera = -1;
		screenPoint = new int[2];
		worldPoint = new int[3];
		projectedPoint = new int[2];
		rayOrigin = new int[3];
		rayDirection = new int[3];
		upHeld = false;
		downHeld = false;
		int panelTopUnits = 90;
		// The bar rectangles are laid out in design units that BaseScreen scales to the screen.
		panelTop = BaseScreen.getScaledY(90);
		int rowUnits = 4;
		rowHeight = BaseScreen.getScaledY(4);
		int listXUnits = 6;
		int listX = BaseScreen.getScaledX(6);
		int listY = panelTop;
		int listWidthUnits = 12;
		// 28 segments of rowHeight plus a 1-pixel bottom edge.
		listRect = new ClipRect(listX, listY, BaseScreen.getScaledX(12), rowHeight * 28 + 1);
		int lineUnits = 6;
		lineHeight = BaseScreen.getScaledY(6);
		int footerXUnits = 4;
		int footerX = BaseScreen.getScaledX(4);
		int footerYUnits = 138;
		int footerY = BaseScreen.getScaledY(138);
		int footerWidthUnits = 12;
		footerRect = new ClipRect(footerX, footerY, BaseScreen.getScaledX(12), (lineHeight << 2) + 1);
		int marginUnits = 20;
		barSize = BaseScreen.getScaledX(20);
		int labelUnits = 70;
		labelWidth = BaseScreen.getScaledX(70);
		// Timer bar colours: panelColour fills it when there is no image, highlightColour and
		// textColour draw its fill, and successColour fills it on timeout.
		panelColour = 27364;
		highlightColour = 15076887;
		textColour = 16770048;
		successColour = 65280;
		int indentUnits = 20;
		indentX = BaseScreen.getScaledX(20);
		titleText = "";
		titleWidth = 0;
		messageText = "";
		subMessageText = "";
		messageTimer = 0;
		// displayWidth is still 0 here because only the constructor sets it, so the banner starts
		// at width 0 until paintOverlay recomputes sliderWidth.
		sliderWidth = 2 * displayWidth / 5;
		sliderPos = 0;
		// slider width as 16.16 fixed point
		sliderWidthFixed = sliderWidth < 0 ? -(-sliderWidth << 16) : sliderWidth << 16;
		highlightedRow = -1;
		strPlayerName = new String[8];
		strScore = "";
		playerNameWidth = new int[8];
		scorePoints = new String[8];
		dirtyRect = new ClipRect(0, 0, 0, 0);
		cueGhostPos = new int[2];
		cueGhostDir = new int[2];
		cueGhostDir2 = new int[2];
		cueTargetPos = new int[2];
		cueTargetDir = new int[2];
		cueTargetDir2 = new int[2];
		oldCueBallPos = new int[2];
		oldCueBallVel = new int[2];
		cueTargetBallNum = -1;
		predictedStroke = false;
		// cCueBallLineDist and cHitBallLineDist are indexed by GameLogic.currDiff; game type 2 and
		// FrontEnd type 2 always use index 0.
		cCueBallLineDist = new int[]{3276800, 2752512, 2752512, 1179648};
		cHitBallLineDist = new int[]{3276800, 2752512, 2752512, 2359296};
		// Bounds for the hit ball's guide: 1310720 is 20.0 and 2752512 is 42.0 in 16.16.
		cAbsoluteMinLimit = new int[]{1310720, 1310720, 1310720, 1310720};
		cAbsoluteMaxLimit = new int[]{2752512, 2359296, 2097152, 1835008};
		cueTip = new int[3];
		cueBase = new int[3];
		vecAim = new int[3];
		cueSide = new int[3];
		cueUp = new int[3];
		cueVertices = new int[4][4];
		guideVertices = new int[5][3];
		// Three triangles over the five guide points: 0-1-2, 0-2-3 and 2-4-3.
		guideTriangles = new short[]{0, 1, 2, 0, 2, 3, 2, 4, 3};
		guideOutline = new short[]{3, 0, 1, 2};
		guideTip = new short[]{2, 4, 3};
		arrowVertices = new int[7][3];
		arrowTriangles = new short[]{0, 1, 5, 0, 6, 1};
		arrowOutline = new short[]{6, 0, 1, 5};
		// 0.3 and 0.9 in 16.16, the cue's half width at its tip and at its butt.
		gaugeMin = FixedPoint.stringToFP("0.3");
		gaugeMax = FixedPoint.stringToFP("0.9");
		// fixed-point steps at 0.7 and about 0.98 of the range
		gaugeSteps = new int[]{gaugeMin,
				gaugeMin + (((gaugeMax - gaugeMin ^ 0xb333) & 0x8000000) != 0 ? -(int) (-(gaugeMax - gaugeMin) * 45875L >> 16)
				: (int) ((gaugeMax - gaugeMin) * 45875L >> 16)),
				gaugeMin + (((gaugeMax - gaugeMin ^ 0xfbbb) & 0x8000000) != 0 ? -(int) (-(gaugeMax - gaugeMin) * 64443L >> 16)
				: (int) ((gaugeMax - gaugeMin) * 64443L >> 16)), gaugeMax};
		contactPoint = new int[3];
		contactNormal = new int[3];
		pocketPoints = new int[2][3];
		// Both points lie across the table end at y = -cHalfTableLength.
		pocketOffsets = new int[][]{{-Geometry.cHalfTableWidth + Geometry.cCushionDepth, -Geometry.cHalfTableLength, 0},
				{Geometry.cHalfTableWidth - Geometry.cCushionDepth, -Geometry.cHalfTableLength, 0}};
		railBounds = new int[2][4];
		railCounts = new int[2];
		collisionLines = new int[22][4];
		collisionFlags = new int[22];
		ballOrder = new int[GameLogic.numBalls];
		ballDepths = new int[GameLogic.numBalls];
		ballScreenPos = new int[GameLogic.numBalls][3];
		spinPad = new int[4];
		aimStart = new int[3];
		aimEnd = new int[3];
		upVector = new int[]{0, 0, 65536};
		int[] defaultUp = {0, 0, 65536};
		unitY = new int[]{0, 65536};
		diagonal = new int[]{46341, -46341};
		int[] defaultRight = {65536, 0};
		shotVector = new int[3];
		// The first paint reprojects and sorts every ball.
		resort = true;
		clipBounds = new int[4];
		titleChanged = true;
		footerChanged = true;
		// Bottom bar texts start fully shown.
		fadeAmount = 65536;
		popupSpeed = 8;
		popupVisible = true;
		keyHeld = false;
		keyRepeat = false;
		lastFrameTime = System.currentTimeMillis();
		firstFrame = true;
	}

	/**
	 * Returns the localized title for gameMode 0, 1 or 2 and an empty string for any other value.
	 */
	public static String gameTitles(final int modeIndex, final int gameMode) {
		switch (gameMode) {
			case 0:
				return "" + MultiLingual.get(21) + "";
			case 1:
				return "" + MultiLingual.get(22) + "";
			case 2:
				return "" + MultiLingual.get(23) + "";
			default:
				return "";
		}
	}

	/**
	 * Returns the localized label of statistic column 0..6, as listed on the state 16 page, or an
	 * empty string for any other index.
	 */
	public static String statNames(final int colourIndex) {
		switch (colourIndex) {
			case 0:
				return "" + MultiLingual.get(221) + "";
			case 1:
				return "" + MultiLingual.get(222) + "";
			case 2:
				return "" + MultiLingual.get(223) + "";
			case 3:
				return "" + MultiLingual.get(224) + "";
			case 4:
				return "" + MultiLingual.get(225) + "";
			case 5:
				return "" + MultiLingual.get(226) + "";
			case 6:
				return "" + MultiLingual.get(227) + "";
			default:
				return "";
		}
	}

	public final void layout() {
	}

	/**
	 * Clears selectedCamera, currentLevel and hoverIndex so the next paint rebuilds the camera and
	 * reloads the background, then reloads the images close() unloaded. A dialog that was open is
	 * closed and reopened so its layout is redone.
	 */
	public final void open() {
		GameScreen.selectedCamera = -1;
		this.currentLevel = -1;
		this.hoverIndex = -1;
		bottomLayout.clearText();
		try {
			// showMainMenu picks the camera tier from the game type and loads camera 0's
			// background.
			showMainMenu();
			GameScreen.archive.reloadImages();
			for (int i = 0; i < GameScreen.spriteArchives.length; ++i) {
				GameScreen.spriteArchives[i].reloadImages();
			}
			GameScreen.matrixRes.reloadImages();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Game type 1 uses menuPractice; every other type uses menuPause.
		if (GameScreen.dialogOpen) {
			if (GameLogic.gameType == 1) {
				GameScreen.menuPractice.close();
				GameScreen.menuPractice.open();
			} else {
				GameScreen.menuPause.close();
				GameScreen.menuPause.open();
			}
		}
	}

	/**
	 * Frees the backgrounds and archive images; open() brings them back.
	 */
	public final void close() {
		unload();
	}

  /**
   * Builds the whole screen once: display metrics, GameLogic, image archives, both camera sets,
   * the D arc, the three menus and the text areas. Later calls only reload images.
   */
  public GameScreen() {
    int[] is = {
        -1, -1, -1, -1, -1
    };
    this.parentScreen = null;
    this.ballView = null;
    this.focusOnBack = false;
    this.currentLevel = -1;
    this.hoverIndex = -1;
    this.pendingIndex = 0;
    this.cameraXs = new int[3];
    this.cameraYs = new int[3];
    this.cameraZs = new int[3];

    // Cached copies of BaseScreen's metrics; the static initialiser ran before these were set.
    displayWidth = BaseScreen.displayWidth;
    displayHeight = BaseScreen.displayHeight;
    visibleRect = BaseScreen.visibleRect;
    Application.setAppLoading();
    game = new GameLogic();
    Application.setAppLoading();
    // The main archive supplies the replay marker, spin grid, crosshair, bar arrows, shadow, turn
    // marker and clock.
    cursorFrame = (archive = new ImageSet("/game.is", false)).getImageSequence("replay");
    ballSpinImage = archive.getImageSequence("ballspin");
    crosshairSprite = archive.getImageSequence("cuetip");
    arrowSprites[0] = archive.getImageSequence("topbar");
    arrowSprites[1] = archive.getImageSequence("bottombar");
    shadowSprite = archive.getImageSequence("topshadow");
    gfxTurnIndicator = archive.getImageSequence("playerturn");
    gfxTimer = archive.getImageSequence("clock");
    graphicsContext = ScreenStack.font;
    indicatorBar = ScreenStack.fontSmall;
    footerHeight = FrontEnd.gfxBar.getRectHeight(0);
    // The softkey row must fit both the small font and the button icons.
    softKeyHeight = ScreenStack.fontSmall.getFontHeight() > ScreenStack.gfxButtonIcons.getRectHeight(2) ? ScreenStack.fontSmall.getFontHeight()
        : ScreenStack.gfxButtonIcons.getRectHeight(2);
    // freeHeight is the free vertical space: screen height minus the bar image and the
    // softkey row. Panels are centred inside it.
    freeHeight = (short) (displayHeight - footerHeight - softKeyHeight);
    // One archive per ball colour, named from ballColors.
    spriteArchives = new ImageSet[ballColors.length];

    for (int i = 0; i < spriteArchives.length; ++i) {
      spriteArchives[i] = new ImageSet(
          new StringBuffer().append("/balls-").append(ballColors[i]).append(".is").toString(),
          false);
    }

    for (int i = 0; i < ballColors.length; ++i) {
      ballImages[i] = spriteArchives[i].getImageSequence(new StringBuffer().append("ball-").append(ballColors[i]).toString());
      ballSprites[i] = archive.getImageSequence(new StringBuffer().append("topdown-").append(ballColors[i]).toString());
      // Without a perspective strip, a colour falls back to its top-down sprite.
      if (ballImages[i] == null) {
        ballImages[i] = ballSprites[i];
      }
    }

    matrixRes = new ImageSet("/shadow.is", false);
    ballShadowImage = matrixRes.getImageSequence("ball-shadow");
    // Tier 0 uses the cam_ images and cameras.bin, tier 1 the practice_ images and
    // practice_cameras.bin; both must be loaded before selectIndex reads ballQuads.
    this.initSection(0, "/cam_", "/cameras.bin");
    this.initSection(1, "/practice_", "/practice_cameras.bin");
    // Builds camera 0's matrices. loaded is still false here, so no background is loaded until
    // open() runs showMainMenu.
    this.selectIndex(0);

    try {
      // Extra picture that paintTable draws on mirrored cameras 4 and 8 in game type 0; if loading
      // fails it stays null.
      backImage = Image.createImage("/cam2_flipped.png");
    } catch (Exception ignored) {
    }

    // Precomputes the D arc and the cushion geometry used for drawing.
    this.buildCircleTable();
    Geometry.make3dCushion();
    GameScreen screen = this;
    setMenuLabels();
    forceWinButton.controlImage = new TextImage(ScreenStack.fontSmall, "CHEAT: FORCE WIN");
    forceWinAllButton.controlImage = new TextImage(
        ScreenStack.fontSmall, "CHEAT: FORCE WIN ALL");
    returnButton.controlImage = new TextImage(ScreenStack.fontSmall, "CHEAT: FORCE BLACK");
    // Item 0 of each menu is its title, which layoutPanel counts separately from the rows.
    menuPause.addControl(controlPauseTitle);
    menuPause.addControl(controlShowControls);
    menuPause.addControl(controlConcede);
    menuPause.addControl(forceWinButton);
    menuPause.addControl(forceWinAllButton);
    menuPause.addControl(returnButton);
    menuPause.addControl(controlSound);
    menuPause.addControl(controlMainMenu);
    // The pause menu spans the full width; layoutPanel sets its height and centres it in
    // freeHeight.
    menuPause.clipRect.w = (short) displayWidth;
    menuPause.clipRect.x0 = 0;
    layoutPanel(menuPause);
    menuPause.clipRect.y0 = (short) ((freeHeight - menuPause.clipRect.h) / 2);
    menuPause.controlHandler = screen;
    menuPause.layout();
    GameScreen screen1 = this;
    setOptionLabels();
    menuPractice.clipRect.w = (short) displayWidth;
    menuPractice.clipRect.x0 = 0;
    // This height is replaced by layoutPanel below, which counts only the visible rows, using half
    // the gap.
    menuPractice.clipRect.h = (short) (ScreenStack.font.getFontHeight() + 9 * (FrontEnd.gfxChalk.getRectHeight(0) + rowGap));
    menuPractice.clipRect.y0 = (short) ((freeHeight - menuPractice.clipRect.h) / 2);
    menuPractice.addControl(controlPracticeTitle);
    menuPractice.addControl(controlPracticeMoveCue);
    menuPractice.addControl(controlPracticeSetupTable6);
    menuPractice.addControl(controlPracticeSetupTable10);
    menuPractice.addControl(controlPracticeSetupTable15);
    menuPractice.addControl(controlPracticeSetupTableColours);
    menuPractice.addControl(controlPracticeRespotColours);
    menuPractice.addControl(controlPracticeUndo);
    menuPractice.addControl(controlSound);
    menuPractice.addControl(controlPracticeExit);
    menuPractice.controlHandler = screen1;
    layoutPanel(menuPractice);
    menuPractice.layout();
    GameScreen screen2 = this;
    setSubLabels();
    menuReplay.clipRect.w = (short) displayWidth;
    menuReplay.clipRect.x0 = 0;
    menuReplay.clipRect.h = (short) (ScreenStack.font.getFontHeight() + 3 * (FrontEnd.gfxChalk.getRectHeight(0) + rowGap));
    menuReplay.clipRect.y0 = (short) ((freeHeight - menuReplay.clipRect.h) / 2);
    menuReplay.addControl(controlReplayTitle);
    menuReplay.addControl(controlReplayLastShot);
    menuReplay.addControl(controlReplayLastBreak);
    menuReplay.addControl(controlReplaySave);
    menuReplay.controlHandler = screen2;
    layoutPanel(menuReplay);
    menuReplay.layout();
    menuFont = ScreenStack.fontSmall;
    // The bottom prompt line sits one small-font line above the end of the free area.
    messageLine = freeHeight - menuFont.getFontHeight();
    messageBox = new TextLayout();
    messageBox.iLayoutFlags = 3;
    // The message area starts two title lines down and ends at baseY, one item-font line above the
    // bottom of freeHeight.
    messageBox.clipRect.y0 = (short) (graphicsContext.getFontHeight() << 1);
    messageBox.clipRect.h = (short) (messageLine - messageBox.clipRect.y0);
    messageBox.clipRect.x0 = (short) (displayWidth / 16);
    messageBox.clipRect.w = (short) (displayWidth * 7 / 8);
    // bottomLayout shares messageBox's horizontal extent and fills the lower half of the screen
    // down to messageLine.
    bottomLayout.clipRect.x0 = messageBox.clipRect.x0;
    bottomLayout.clipRect.w = messageBox.clipRect.w;
    bottomLayout.clipRect.y0 = (short) (displayHeight / 2);
    bottomLayout.clipRect.h = (short) (messageLine - bottomLayout.clipRect.y0);
    bottomLayout.iLayoutFlags = 3;
    int padding = 8;
    // lastTick becomes the portrait height plus a small-font line plus two scaled 8-unit margins,
    // the smallest popup height.
    lastTick = BaseScreen.getScaledY(8);
    lastTick = VersusScreen.gfxSelectedPortraits.getRectHeight(0) + ScreenStack.fontSmall.getFontHeight() + (lastTick << 1);
    hintView = new TextLayout();
    hintView.iLayoutFlags = 3;
    ClipRect bounds = hintView.clipRect;
    int baseWidth = 160;
    short scaledWidth;
    // The hint and score popups are 160 design units wide, scaled to the screen.
    scaledWidth = (short) BaseScreen.getScaledX(160);
    bounds.w = scaledWidth;
    scoreView = new TextLayout();
    scoreView.iLayoutFlags = 1;
    scoreView.clipRect.w = hintView.clipRect.w;
    // Both popups take messageBox's vertical extent.
    scoreView.clipRect.y0 = hintView.clipRect.y0 = messageBox.clipRect.y0;
    scoreView.clipRect.h = hintView.clipRect.h = messageBox.clipRect.h;
    pagePanel.iLayoutFlags = 768;
    bottomBarLayout.iLayoutFlags = 256;
    // One row of three cells: labels, an empty spacer and values for the statistics page.
    layoutManager.setRow(0, 3, 1, 0);
    layoutManager.setCell(0, 0, pagePanel, 4, 2);
    layoutManager.setCell(0, 1, null, 1, 2);
    layoutManager.setCell(0, 2, bottomBarLayout, 2, 2);
    // setImageIndex does nothing until this is true.
    loaded = true;
  }

  /**
   * Fills the pause menu labels from localized strings; the title uses the large font and the rows
   * the small one.
   */
  public static void setMenuLabels() {
    BitmapFont font = ScreenStack.fontSmall;
    controlPauseTitle.controlImage = new TextImage(ScreenStack.font, new StringBuffer().append("").append(MultiLingual.get(172)).append("")
        .toString());
    controlShowControls.controlImage = new TextImage(
        font, new StringBuffer().append("").append(MultiLingual.get(173)).append("").toString());
    controlConcede.controlImage = new TextImage(
        font, new StringBuffer().append("").append(MultiLingual.get(175)).append("").toString());
    controlShowDemo.controlImage = new TextImage(
        font,
        "$menu.showdemo$");
    controlMainMenu.controlImage = new TextImage(
        font,
        new StringBuffer().append("").append(MultiLingual.get(177)).append("").toString());
    // Shares FrontEnd's sound option image so both menus show the same setting.
    controlSound.controlImage = FrontEnd.controlOptionsSound.controlImage;
  }

  /**
   * Fills the practice menu labels; the title uses the large font.
   */
  public static void setOptionLabels() {
    BitmapFont font = ScreenStack.fontSmall;
    controlPracticeTitle.controlImage = new TextImage(
        ScreenStack.font, new StringBuffer().append("").append(MultiLingual.get(48)).append("")
            .toString());
    controlPracticeSetupTable6.controlImage = new TextImage(
        font, new StringBuffer().append("").append(MultiLingual.get(49)).append("")
            .toString());
    controlPracticeSetupTable10.controlImage = new TextImage(
        font,
        new StringBuffer().append("").append(MultiLingual.get(50)).append("").toString());
    controlPracticeSetupTable15.controlImage = new TextImage(
        font, new StringBuffer().append("").append(MultiLingual.get(51)).append("")
            .toString());
    controlPracticeUndo.controlImage = new TextImage(
        font, new StringBuffer().append("").append(MultiLingual.get(54)).append("")
            .toString());
    controlPracticeMoveCue.controlImage = new TextImage(
        font, new StringBuffer().append("").append(MultiLingual.get(55)).append("")
            .toString());
    controlPracticeExit.controlImage = new TextImage(
        font, new StringBuffer().append("").append(MultiLingual.get(56)).append("")
            .toString());
    controlPracticeSetupTableColours.controlImage = new TextImage(
        font, new StringBuffer().append("").append(MultiLingual.get(52)).append("")
            .toString());
    controlPracticeRespotColours.controlImage = new TextImage(
        font, new StringBuffer().append("").append(MultiLingual.get(53)).append("")
            .toString());
    controlSound.controlImage = FrontEnd.controlOptionsSound.controlImage;
  }

  /**
   * Fills the replay menu labels; the title uses the large font.
   */
  public static void setSubLabels() {
    BitmapFont font = ScreenStack.fontSmall;
    controlReplayTitle.controlImage = new TextImage(
        ScreenStack.font, new StringBuffer().append("").append(MultiLingual.get(181)).append("")
            .toString());
    controlReplayLastShot.controlImage = new TextImage(
        font, new StringBuffer().append("").append(MultiLingual.get(182)).append("")
            .toString());
    controlReplayLastBreak.controlImage = new TextImage(
        font, new StringBuffer().append("").append(MultiLingual.get(183)).append("")
            .toString());
    controlReplaySave.controlImage = new TextImage(
        font, new StringBuffer().append("").append(MultiLingual.get(184)).append("")
            .toString());
  }

  /**
   * Height is the title line plus one chalk row and gap for each visible item after the first,
   * because item 0 is the title. The panel is then centred vertically in freeHeight. The options
   * panel uses half the gap so its longer list fits.
   */
  private static void layoutPanel(MenuLayout panel) {
    int gap = rowGap;
    if (panel == menuPractice) {
      gap = rowGap >> 1;
    }

    panel.clipRect.h = ScreenStack.font.getFontHeight();

    // Example: a 20-pixel title, chalk rows 14 high and a gap of 6 give 20 + 3 * 20 = 80 for three
    // visible rows; hidden rows add nothing.
    for (int i = 1; i < panel.controlList.size(); ++i) {
      GuiControl widget;
      if (!(widget = (GuiControl) panel.controlList.elementAt(i)).hidden) {
        panel.clipRect.h = (short) (panel.clipRect.h + (short) (FrontEnd.gfxChalk.getRectHeight(0) + gap));
      }
    }

    panel.clipRect.y0 = (short) ((freeHeight - panel.clipRect.h) / 2);
  }

  /**
   * Makes the given menu the dialog; it must be a MenuLayout. Its size is recalculated before
   * opening because refreshMenu may have hidden rows.
   */
  public final void pushScreen(ScreenLayout screen, boolean visible) {
    layoutPanel(dialog = (MenuLayout) screen);
    dialog.open();
    dialog.layout();
  }

  /**
   * Opens the pause or practice menu over the game, hiding rows that do not apply, and sets the
   * bottom bar to the menu texts. Any sound on channel 1 is stopped.
   */
  private void refreshMenu() {
    updateTitles(-1);
    SoundBank.stop(1);
    if (GameLogic.gameType == 1) {
      // Undo needs a snapshot, at least one stroke in the break and a table at rest, so it is
      // hidden during state 5.
      controlPracticeUndo.hidden = dataBeforeShot == null || game.currentState == 5
          || vecBreak.size() == 0;
      pushScreen(menuPractice, true);
    } else {
      // The controls help toggle appears only in the aiming, spin, power, look and placement
      // states.
      if (isPlayingState()) {
        TextImage label = (TextImage) controlShowControls.controlImage;
        // The label offers to hide the help while it is shown and to show it otherwise.
        if (FrontEnd.oneTimeShowControls) {
          label.setText(
              new StringBuffer().append("").append(MultiLingual.get(174)).append("").toString());
        } else {
          label.setText(
              new StringBuffer().append("").append(MultiLingual.get(173)).append("").toString());
        }
        controlShowControls.hidden = false;
      } else {
        controlShowControls.hidden = true;
      }

      forceWinButton.hidden = !BaseScreen.cheatsEnabled;
      forceWinAllButton.hidden = !BaseScreen.cheatsEnabled;
      returnButton.hidden = !BaseScreen.cheatsEnabled;
      // FrontEnd game types 3 and 4 cannot be conceded.
      controlConcede.hidden = FrontEnd.gameType == 4 || FrontEnd.gameType == 3;
      controlShowDemo.hidden = GameLogic.gameType != 3 || !GameLogic.showTrickDemo
          || game.currentState == 5;
      pushScreen(menuPause, true);
    }

    // Set last, after the menu is open, so process() starts routing input to it from the next
    // frame.
    dialogOpen = true;
  }

  /**
   * Opens the replay menu over the table after a visit or a frame.
   */
  private void showOptionsPanel() {
    dialogOpen = true;
    updateTitles(-1);
    pushScreen(menuReplay, true);
  }

  /**
   * Ends a frame with result mode (0 is a player 0 win, which p1WonLastMatch records) unless
   * FrontEnd game type 3 is running. Outside a replay it folds the frame's statistics into the
   * match, counts the frame won, may store the best break as a hiscore with its replay, and then
   * fades to state 12.
   */
  public static void endShot(int mode) {
    if (FrontEnd.gameType != 3) {
      GameLogic.gameOver = true;
      GameLogic.gameResult = mode;
      p1WonLastMatch = mode == 0;
      // State 7 is a replay, so no statistics or frames are counted during one.
      if (game.currentState != 7) {
        // Break and century statistics are kept for player 0 only.
        if (GameLogic.playerTurn == 0) {
          testStat(0, 6, GameLogic.breakScore);
          checkBiggestBreak(GameLogic.breakScore);
          // A best break of 100 or more counts once in column 3 of row 0.
          if (bestBreak >= 100) {
            incStat(0, 3, 1);
          }
        }

        assimilateStats(1, 0);
        incStat(1, 4, 1);
        if (mode == 0) {
          ++playerGames[0];
          incStat(1, 5, 1);
        } else {
          ++playerGames[1];
        }
      }

      // In a sequence of games the sequence is told once the match is decided.
      if (isSequenceGame && isMatchOver()) {
        GameSequence.gameOver(mode);
      }

      // Hiscores and their replays are kept only in playerMode 1 of game type 0.
      if (game.currentState != 7 && GameLogic.playerMode == 1
          && GameLogic.gameType == 0) {
        GameApp.hiscoreTable.getLowestPlace(0);
        int minValue = GameApp.hiscoreTable.getLowestScore(0);
        // The break must beat the lowest listed score and be at least 2.
        if (bestBreak > minValue && bestBreak >= 2) {
          // vecBreak is the transfer buffer for RMS reads and writes, so the current break is
          // saved first and restored at the end.
          Vector saved = new Vector();
          copyVector(vecBreak, saved);
          int count = GameApp.hiscoreTable.getNumScores(0);
          Vector[] vectors = new Vector[count];
          String route = "BestBreak";

          int i;
          int ballValue;
          // Loads the replay of every listed score from RMS slots 5 upward before the hiscore
          // table changes.
          for (i = 0; i < vectors.length; ++i) {
            if ((ballValue = GameApp.hiscoreTable.getScore(0, i)) > 0) {
              vectors[i] = new Vector();
              if (GameApp.loadReplayFromRMS(i + 5)) {
                copyVector(vecBreak, vectors[i]);
              }
            }
          }

          // Place the new score will take; addHiscore then inserts it.
          int brk = GameApp.hiscoreTable.getHiscorePlace(0, bestBreak);
          GameApp.hiscoreTable.addHiscore(0, bestBreak, strPlayerName[1]);

          // Shift the stored replays down to make room for the new best break.
          for (i = 0; i < vectors.length; ++i) {
            if ((ballValue = GameApp.hiscoreTable.getScore(0, i)) > 0) {
              // Example with places 0..2 and brk 1: slot 0 keeps its replay, slot 1 gets the best
              // break and slot 2 gets the replay that was in slot 1.
              if (i < brk) {
                copyVector(vectors[i], vecBreak);
              } else if (i == brk) {
                copyVector(vecBestBreak, vecBreak);
              } else if (i > brk) {
                copyVector(vectors[i - 1], vecBreak);
              }

              // Each filled place is written back to its own slot, 5 plus the place.
              GameApp.saveReplayToRMS(route, i + 5);
            }
          }

          copyVector(saved, vecBreak);
        }
      }

      // Fades to the end-of-frame state.
      transitionToNextState(12);
    }
  }

  /**
   * Only records the menu and the control; processControlExecuted acts on them on the next frame,
   * called from process().
   */
  public final void controlExecuted(ScreenLayout screen, GuiControl widget) {
    this.parentScreen = screen;
    this.ballView = widget;
    if (widget == controlSound) {
      this.focusOnBack = true;
    }
  }

    /**
     * Acts on the control recorded by controlExecuted. It returns at once while FrontEnd is wiping
     * or nothing is pending; otherwise it handles the control for whichever of the three menus
     * raised it, restores the bottom bar texts once the dialog is closed, and clears the pending
     * control.
     */
    public void processControlExecuted()
    {
        if (FrontEnd.wipeInProgress) return;
        if (parentScreen == null || ballView == null) return;
        ScreenLayout prevScreen = parentScreen;
        GuiControl clickedButton = ballView;
        // A pending sound toggle is passed on as if executed in FrontEnd's options menu.
        if (focusOnBack)
        {
            focusOnBack = false;
            FrontEnd.instance.controlExecuted(FrontEnd.menuOptions, FrontEnd.controlOptionsSound);
        }
        if (prevScreen == menuPause)
        {
            // Main menu: the game is saved first, then FrontEnd's dialog asks for confirmation.
            if (clickedButton == controlMainMenu)
            {
                GameApp.autoSave();
                GameApp.openMenu();
                ((ScreenStack)FrontEnd.instance).openConfirmDialog("" + MultiLingual.get(116) + "", 31, 32, true);
            }
            if (clickedButton == controlConcede)
            {
                GameApp.openMenu();
                ((ScreenStack)FrontEnd.instance).openConfirmDialog("" + MultiLingual.get(178) + "", 23, 24, true);
            }
            if (clickedButton == controlShowControls)
            {
                // Switching the help on shows its text and restarts the state clock, because
                // paintOverlay shows the help only while fp_state_time is under 327680 (5.0).
                if (FrontEnd.oneTimeShowControls = !FrontEnd.oneTimeShowControls)
                {
                    updateMessage();
                    game.fp_state_time = 0;
                }
                dialogOpen = false;
            }
            // Force-win buttons record player 0's break as if the frame ended; the match variant
            // also gives player 0 numFrames / 2 frames before the frame is ended through
            // GameScreenSupport.gameOver(0).
            if (clickedButton == forceWinButton || clickedButton == forceWinAllButton)
            {
                if (GameLogic.playerTurn == 0)
                {
                    checkBiggestBreak(GameLogic.breakScore);
                }
                if (GameLogic.playerTurn == 0)
                {
                    testStat(0, 6, GameLogic.breakScore);
                }
                GameLogic.trickState = 2;
                if (clickedButton == forceWinAllButton)
                {
                    playerGames[0] = numFrames / 2;
                }
                GameScreenSupport.gameOver(0);
                dialogOpen = false;
            }
            // inplay 65 sets bits 0 and 6, so only balls 0 and 6 stay in play, and the scores
            // become 7 to 0.
            if (clickedButton == returnButton)
            {
                GameLogic.inplay = 65;
                GameLogic.playerScore[0] = 7;
                GameLogic.playerScore[1] = 0;
            }
        }
        if (prevScreen == menuReplay)
        {
            // Keeps the current table in dataAfterReplay so it can be restored when the replay
            // ends; game type 3 keeps the pre-shot snapshot instead. breakStroke points at the
            // last stroke, so only that shot replays.
            if (clickedButton == controlReplayLastShot)
            {
                if (GameLogic.gameType == 3)
                {
                    dataAfterReplay = dataBeforeShot;
                }
                else
                {
                    dataAfterReplay = game.saveTableState();
                }
                GameLogic.breakStroke = vecBreak.size() - 1;
                nextReplayStroke();
                dialogOpen = false;
            }
            if (clickedButton == controlReplayLastBreak)
            {
                if (GameLogic.gameType == 3)
                {
                    dataAfterReplay = dataBeforeShot;
                }
                else
                {
                    dataAfterReplay = game.saveTableState();
                }
                // Replays the whole break from its first stroke.
                GameLogic.breakStroke = 0;
                nextReplayStroke();
                dialogOpen = false;
            }
            if (clickedButton == controlReplaySave)
            {
                // Tells FrontEnd that the replays screen is opened to save the current replay.
                FrontEnd.savingReplay = true;
                GameApp.openMenuScreen(FrontEnd.menuRecordsReplays);
                dialogOpen = false;
            }
        }
        if (prevScreen == menuPractice)
        {
            if (clickedButton == controlPracticeExit)
            {
                GameApp.autoSave();
                GameApp.openMenu();
                ((ScreenStack)FrontEnd.instance).openConfirmDialog("" + MultiLingual.get(116) + "", 31, 32, true);
            }
            // Undo drops the last stroke, restores the pre-shot table and player 0's score, and
            // forces a camera choice. The snapshot is cleared afterwards, so undo works only once
            // per shot.
            if (clickedButton == controlPracticeUndo)
            {
                if (dataBeforeShot != null && vecBreak.size() > 0)
                {
                    vecBreak.removeElement(vecBreak.lastElement());
                    GameLogic.breakStroke = vecBreak.size();
                    game.loadTableState(dataBeforeShot);
                    GameLogic.playerScore[0] = lastValue;
                    GameLogic.breakScore = lastValue;
                    updateScoreText();
                    zeroCameraTimer();
                    dataBeforeShot = null;
                }
                dialogOpen = false;
            }
            if (clickedButton == controlPracticeMoveCue)
            {
                // Starts ball placement with the cue ball, slot 0.
                GameLogic.moveCueBall = true;
                lastSlot = 0;
                transitionToNextState(10);
                dialogOpen = false;
            }
            if (clickedButton == controlPracticeSetupTable6 || clickedButton == controlPracticeSetupTable10 || clickedButton == controlPracticeSetupTable15 || clickedButton == controlPracticeSetupTableColours)
            {
                // Maps the four setup buttons to table setups 0..3 before starting a fresh game
                // against AI setting 1, with the cue ball in hand.
                gameIndex = (clickedButton == controlPracticeSetupTable6 ? 0 : (clickedButton == controlPracticeSetupTable10 ? 1 : (clickedButton == controlPracticeSetupTable15 ? 2 : 3)));
                newGame();
                GameLogic.setAIOpponent(1);
                game.resetMasks();
                game.newGame();
                GameLogic.moveCueBall = true;
                lastSlot = 0;
                transitionToNextState(10);
                dialogOpen = false;
            }
            if (clickedButton == controlPracticeRespotColours)
            {
                // Takes colour balls 1..6 out of play and then respots each one.
                for (int bit = 1; bit < 7; bit++)
                {
                    GameLogic.inplay &= ~(1 << bit);
                }
                for (int slot = 1; slot < 7; slot++)
                {
                    game.forceRespotBall(slot);
                }
                dialogOpen = false;
            }
        }
        // Once the dialog is closed, the bottom bar returns to the current state's texts.
        if (!dialogOpen)
        {
            updateTitles(game.currentState);
        }
        // Clears the pending control so it runs only once.
        parentScreen = null;
        ballView = null;
    }

    /**
     * Leaves the game screen for the menu that fits the mode, and does nothing unless the
     * application is in state 2. Replay viewing (FrontEnd type 3) rebuilds the records menus;
     * otherwise statistics are folded into row 2 and, depending on the mode, the saved game is
     * deleted and a menu opened.
     */
    private static void handleGameEnd()
    {
        if (GameApp.applicationState != 2)
        {
            return;
        }
        if (FrontEnd.gameType == 3)
        {
            GameLogic.gameOver = true;
            GameApp.setApplicationState(1);
            ((ScreenStack)FrontEnd.instance).popScreen(false);
            ((ScreenStack)FrontEnd.instance).pushScreen(FrontEnd.menuRecords, false);
            // Returns to the replays list after a saved replay and to the breaks list otherwise.
            if (FrontEnd.playingSavedReplay)
            {
                ((ScreenStack)FrontEnd.instance).pushScreen(FrontEnd.menuRecordsReplays, false);
            }
            else
            {
                ((ScreenStack)FrontEnd.instance).pushScreen(FrontEnd.menuRecordsBreaks, false);
            }
            FrontEnd.instance.setupButtons(ScreenStack.currentContainer);
            return;
        }
        if (FrontEnd.gameType == 0 || FrontEnd.gameType == 1)
        {
            assimilateStats(2, 1);
        }
        if (GameLogic.playerMode == 0)
        {
            // In playerMode 0 the result is added as frames played and frames won by player 0.
            FrontEnd.instance.addMultiplayerScore(strPlayerName[1], playerGames[0] + playerGames[1], playerGames[0]);
        }
        if (isSequenceGame)
        {
            GameApp.openMenuScreen(FrontEnd.gameSequence);
            return;
        }
        if (FrontEnd.gameType == 0)
        {
            // The finished game's save store is deleted before leaving.
            GameApp.deleteStore(FrontEnd.menuType);
            switch (GameLogic.gameType)
            {
                case 0:
                    if (GameLogic.playerMode == 0)
                    {
                        GameApp.openMenuScreen(FrontEnd.menuMain);
                        return;
                    }
                    GameApp.openMenuScreen(FrontEnd.menuMain);
                    return;
                case 2:
                case 3:
                    GameApp.openMenuScreen(FrontEnd.menuSurvival);
                    return;
                default:
                    GameApp.openMenu();
                    return;
            }
        }
        if (FrontEnd.gameType == 2)
        {
            GameApp.openMenuScreen(FrontEnd.menuMain);
            return;
        }
        if (FrontEnd.gameType == 4)
        {
            GameApp.deleteStore(FrontEnd.menuType);
            GameApp.openMenuScreen(FrontEnd.menuSurvival);
            return;
        }
        GameApp.openMenu();
    }

    /**
     * Frees the backgrounds and archive images; currentLevel and hoverIndex are cleared so
     * setImageIndex reloads the pictures later.
     */
    public final void unload()
    {
        bottomLayout.clearText();
        try
        {
            currentLevel = -1;
            hoverIndex = -1;
            bgImage = null;
            wallImage = null;
            archive.unloadImages();
            for (int i = 0; i < spriteArchives.length; i++)
            {
                spriteArchives[i].unloadImages();
            }
            matrixRes.unloadImages();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the camera set for the game type and loads camera 0's background; errors are
     * printed, not thrown.
     */
    private void showMainMenu()
    {
        try
        {
            cameraTier = GameLogic.gameType == 1 || GameLogic.gameType == 2 ? 1 : 0;
            setImageIndex(0);
            layoutPanel(menuPause);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the pictures for camera poolIndex if it differs from the loaded camera and the screen
     * is constructed. Cameras sharing an image type, such as 2, 4, 6 and 8, reuse the loaded
     * pictures. For camera 0 it also derives the overview scroll range.
     */
    private void setImageIndex(int poolIndex)
    {
        if (currentLevel == poolIndex || !loaded) return;
        resort = true;
        if (hoverIndex != frameSequence[poolIndex])
        {
            bgImage = null;
            wallImage = null;
            int currentType = frameSequence[poolIndex];
            // Background names come from the tier and the image type, for example the cam_ prefix
            // followed by 2 for image type 2 in tier 0, plus .png.
            bgImage = ImageSet.loadImage(new StringBuffer().append(levelImageNames[cameraTier][currentType]).append(".png").toString());
            int imageIndex;
            // Only image types 1 to 4 have a cushion overlay
            wallImage = (imageIndex = frameSequence[poolIndex]) == 1 || imageIndex == 2 || imageIndex == 3 || imageIndex == 4 ? ImageSet.loadImage(new StringBuffer().append(cushionNames[cameraTier][imageIndex]).append(".png").toString()) : null;
            hoverIndex = frameSequence[poolIndex];
        }
        // A missing background counts as height 0.
        bgHeight = bgImage != null ? bgImage.getHeight() : 0;
        if (poolIndex == 0)
        {
            menuHeight = displayHeight - footerHeight;
            // baseOffset is half the extra height: a 400-pixel background over a 300-pixel area
            // gives 50.
            baseOffset = (bgHeight - menuHeight) / 2;
            // Centres the menu area within the screen. A screen 320 high with a 20-pixel footer
            // gives menuHeight 300 and scrollBase 10.
            scrollBase = (displayHeight - menuHeight) / 2;
        }
        currentLevel = poolIndex;
        delayTicks = 1;
    }

    /**
     * Starts a new match of scale frames; frames won and the last winner are reset.
     */
    public static void setNumFrames(int scale)
    {
        playerGames[0] = 0;
        playerGames[1] = 0;
        p1WonLastMatch = false;
        GameScreen.numFrames = scale;
    }

    /**
     * Per-turn defaults: a slightly random aim start of 60..68 out of 65536, no spin and half
     * power.
     */
    private static void initRandomParams()
    {
        fp_aim_dx = GameLogic.randRange(60, 68);
        fp_spin_dx = 0;
        fp_spin_dy = 0;
        fp_power_dx = 32768;
    }

    /**
     * Resets per-game screen state and starts a new game in GameLogic. Names are set up before
     * game.newGame runs, and then every ball gets a random orientation for the rolling effect.
     */
    public static void newGame()
    {
        dialogOpen = false;
        hasOverlay = false;
        resort = true;
        vecBreak.removeAllElements();
        bestBreak = 0;
        initRandomParams();
        selectedCamera = -1;
        initLimits();
        afterReplayScore = null;
        isIntroReplay = false;
        setupPlayerNames();
        game.newGame();
        for (int i = 0; i < GameLogic.numBalls; i++)
        {
            // Random components 0..10 in 16.16, normalised into a unit orientation.
            ballScreenPos[i][0] = 65536 * GameLogic.randRange(0, 10);
            ballScreenPos[i][1] = 65536 * GameLogic.randRange(0, 10);
            ballScreenPos[i][2] = 65536 * GameLogic.randRange(0, 10);
            VecMath.norm3d(ballScreenPos[i], ballScreenPos[i]);
        }
        Application.gc();
    }

    /**
     * Stops channel 0 and leaves only channel 1 enabled for game sounds.
     */
    public static void setupSound()
    {
        SoundBank.stop(0);
        SoundBank.enableChannel(0, false);
        SoundBank.enableChannel(1, true);
    }

    public static boolean isGameInProgress()
    {
        if (!GameLogic.gameOver)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Requests a fade into sceneIndex. A fade already heading to the same state is not restarted,
     * and with no fade running a request for the current state is ignored. Otherwise process()
     * fades out and then calls game.nextState(sceneIndex).
     */
    public static void transitionToNextState(int sceneIndex)
    {
        if (transitionState == 2 && frameCount == sceneIndex) return;
        if (transitionState != 2 && game.currentState == sceneIndex) return;
        frameCount = sceneIndex;
        transitionState = 2;
    }

    /**
     * Shows the commentator's setting line when showHints is set and the intro line otherwise,
     * unless the commentator is already talking.
     */
    private static void loadPending()
    {
        if (!showHints)
        {
            if (!GameSequence.isRonnieTalking())
            {
                showCommentator(GameSequence.getCommentatorIntro());
            }
        }
        else
        {
            if (!GameSequence.isRonnieTalking())
            {
                showCommentator(GameSequence.getCommentatorSetting());
            }
        }
    }

    /**
     * Returns the nearest ball of the playable mask that the cue ball would hit first on a
     * straight line to it, or -1 when there is none. Distances are compared squared in 16.16, and
     * only a ball closer than the best so far needs the line test.
     */
    private static int findClosestNeighbor()
    {
        int bestId = -1;
        int count = game.getPlayableBalls();
        int i = 0;
        int bestDist = Integer.MAX_VALUE;
        int[] cue = GameLogic.ballPos[0];
        // getNextSetBit walks the set bits of the playable mask; -1 ends the walk.
        while ((i = FixedPoint.getNextSetBit(count, i)) != -1)
        {
            int[] ball = GameLogic.ballPos[i];
            int dist = (int)((long)(ball[0] - cue[0]) * (long)(ball[0] - cue[0]) >> 16) + (int)((long)(ball[1] - cue[1]) * (long)(ball[1] - cue[1]) >> 16);
            if (dist < bestDist)
            {
                int ballId = i;
                int[] from = cue;
                int[] to = ball;
                tempVector2[0] = to[0] - from[0];
                tempVector2[1] = to[1] - from[1];
                VecMath.norm2d(tempVector2, tempVector2);
                // Only accept a ball the cue ball would hit first along this line
                int fromId = GameLogic.getFirstBallIntersect(GameLogic.ballPos, from, tempVector2, null, GameLogic.inplay);
                if (fromId == ballId)
                {
                    bestId = i;
                    bestDist = dist;
                }
            }
        }
        return bestId;
    }

    /**
     * Sets up a state the game has just entered: resets keys and the fade (transitionState 1 fades
     * in), runs the state's own setup, shows the controls help if enabled, and sets the bottom bar
     * texts and the hint line for game.currentState.
     */
    public static void nextState(int newState)
    {
        if(GameApp.applicationState == 2)
        {
            BaseScreen.resetKeys();
        }

        elapsedMs = 0;
        transitionState = 1;
        fadeLevel = 0;

        switch (newState)
        {
            case 0:
                // Only FrontEnd type 1 keeps this value, which depends on whether a frame has been
                // played; the other branches set hints on.
                showHints = playerGames[0] > 0 || playerGames[1] > 0;
                if(FrontEnd.gameType == 1)
                {
                    loadPending();
                    break;
                }
                if(FrontEnd.gameType == 2)
                {
                    showHints = true;
                    showStatus("" + MultiLingual.get(57) + "");
                    break;
                }
                if(FrontEnd.gameType == 4)
                {
                    showHints = true;
                    break;
                }
                showHints = true;
                break;

            // Start of a turn: the banner is pushed off screen, and spin, power and aim speed
            // return to their defaults so the prediction is redone.
            case 1:
            {
                sliderPos = 0;
                // initial offset converted to 16.16 fixed point
                sliderWidthFixed = sliderWidth < 0?-(-sliderWidth << 16):sliderWidth << 16;
                highlightedRow = -1;
                fp_spin_dx = 0;
                fp_spin_dy = 0;
                fp_power_dx = 32768;
                lineStart = 3;
                predictedStroke = false;
                animFrame = 0;
                cursorY = 0;
                initLimits();

                // With the ball in hand, or when a human last played from the overview, the turn
                // starts in the overview; otherwise on camera 5 with the placed-camera mode.
                if(!GameLogic.moveCueBall && (!wasInTopDownView || GameLogic.aiPlayer))
                {
                    lineCount = 5;
                    modeIndex = 1;
                }
                else
                {
                    lineCount = 0;
                    modeIndex = 0;
                }

                int targetIndex;
                // Outside the break the aim starts pointing at the nearest directly hittable ball.
                if(!game.isBreaking() && (targetIndex = findClosestNeighbor()) != -1)
                {
                    int[] target = GameLogic.ballPos[targetIndex];

                    aimVector[0] = target[0] - GameLogic.ballPos[0][0];
                    aimVector[1] = target[1] - GameLogic.ballPos[0][1];

                    // The vector's angle is divided by 256 (shifted by 16, divided by 16777216)
                    // and taken from 65536, so it runs the other way round: an angle of 4194304
                    // gives 65536 - 16384 = 49152.
                    fp_aim_dx = 65536 - (int) (((long) Geometry.getAngleOfVector2D(aimVector) << 16) / 16777216L);
                }
                break;
            }

            case 2:
                // Coming from state 1, a human who used the overview keeps camera 0; otherwise the
                // camera nearest the cue ball is chosen.
                if(game.lastState == 1)
                {
                    if(wasInTopDownView && !GameLogic.aiPlayer)
                        lineCount = 0;
                    else
                        lineCount = findNearestKeyframe(GameLogic.ballPos[0], 1, 8);
                }
                predictedStroke = false;
                break;

            case 5:
                // Remembers for the next turn whether a human shot was played from the overview;
                // help that was shown once is then switched off.
                if(!GameLogic.aiPlayer)
                {
                    wasInTopDownView = lineCount == 0;
                }
                FrontEnd.oneTimeShowControls = false;
                break;

            case 6:
                // Game type 1 praises the break with a text chosen by its size and adds the break
                // score; for example a break of 45 falls in the 40..79 band, string 261.
                if(GameLogic.gameType == 1)
                {
                    subMessageText = "";
                    switch(GameLogic.outcome)
                    {
                        case -5:
                        case -3:
                        case -2:
                        case -1:
                        case 0:
                            if(GameLogic.breakScore < 20)
                                subMessageText = "" + MultiLingual.get(259) + "";
                            else if(GameLogic.breakScore < 40)
                                subMessageText = "" + MultiLingual.get(260) + "";
                            else if(GameLogic.breakScore < 80)
                                subMessageText = "" + MultiLingual.get(261) + "";
                            else if(GameLogic.breakScore < 100)
                                subMessageText = "" + MultiLingual.get(262) + "";
                            else if(GameLogic.breakScore >= 100 && GameLogic.breakScore < 140)
                                subMessageText = "" + MultiLingual.get(263) + "";
                            else if(GameLogic.breakScore < 147)
                                subMessageText = "" + MultiLingual.get(264) + "";
                            else
                                subMessageText = "" + MultiLingual.get(265) + "";
                            subMessageText += "\n" + MultiLingual.get(269) + ": " + GameLogic.breakScore;
                            break;
                        default:
                            break;
                    }
                    showStatus(subMessageText);
                }
                else
                {
                    subMessageText = "";
                    // Other types show the referee with the player's break, or string 275 when the
                    // break was 0; outcomes -8 and -5 have their own texts.
                    switch(GameLogic.outcome)
                    {
                        case -8:
                            subMessageText = "" + MultiLingual.get(277) + "";
                            break;
                        case -5:
                            subMessageText += "" + MultiLingual.get(276) + "";
                            break;
                        case -3:
                        case -2:
                        case -1:
                        case 0:
                            if(GameLogic.breakScore == 0)
                                subMessageText = strPlayerName[GameLogic.playerTurn] + ": " + MultiLingual.get(275) + "";
                            else
                                subMessageText = strPlayerName[GameLogic.playerTurn] + ": " + GameLogic.breakScore;
                            break;
                        default:
                            break;
                    }
                    showReferee(subMessageText);
                }
                // Breaks above 10 get a sound.
                if(GameLogic.breakScore > 10)
                {
                    SoundBank.play(1, 7, false, 5, 70);
                }
                break;

            // Placement starts from the overview with a fresh snapshot for undo.
            case 10:
                lineCount = 0;
                modeIndex = 0;
                dataBeforeShot = null;
                dataBeforeShot = game.saveTableState();
                break;

            case 12:
                // Frame-end sound for a player 0 win, result 5, or any two-player game.
                if(GameLogic.gameResult == 0 || GameLogic.gameResult == 5 || GameLogic.playerMode == 0)
                {
                    SoundBank.play(1, 7, false, 8, 100);
                }

                updateScoreText();
                messageBox.clearText();

                // FrontEnd type 0: in two-player mode the winner is named, otherwise strings 287
                // and 288 are used; results 4 and 5 name a player and add string 292.
                if(FrontEnd.gameType == 0)
                {
                    boolean humanTurn = GameLogic.playerMode == 0;
                    String bannerText;

                    switch(GameLogic.gameResult)
                    {
                        case 0:
                            bannerText = humanTurn?"" + MultiLingual.get(295) + " " + strPlayerName[0]:"" + MultiLingual.get(287) + "";
                            break;
                        case 1:
                            bannerText = humanTurn?"" + MultiLingual.get(295) + " " + strPlayerName[1]:"" + MultiLingual.get(288) + "";
                            break;
                        case 4:
                            bannerText = strPlayerName[0];
                            break;
                        case 5:
                            bannerText = strPlayerName[1];
                            break;
                        default:
                            bannerText = "ERROR!";
                            break;
                    }

                    messageBox.formatText(graphicsContext, bannerText + "\n");

                    if(GameLogic.gameResult == 4 || GameLogic.gameResult == 5)
                    {
                        messageBox.formatText(graphicsContext, "" + MultiLingual.get(292) + "" + "\n");
                    }
                }
                else if(FrontEnd.gameType == 1)
                {
                    // FrontEnd type 1: game type 2 writes its texts into messageBox, while other
                    // types let the commentator speak.
                    boolean isBot = GameLogic.gameType == 2;
                    String space = "\n\n";
                    if(GameLogic.gameResult == 0)
                    {
                        if(isBot)
                        {
                            messageBox.formatText(graphicsContext, "" + MultiLingual.get(297) + "" + space);
                        }
                        else
                        {
                            showCommentator(GameSequence.getCommentatorOutro(true));
                        }
                        if(GameLogic.gameConceded)
                        {
                            messageBox.formatText(ScreenStack.fontSmall, strPlayerName[1] + " " + MultiLingual.get(292) + "\n");
                        }
                    }
                    else
                    {
                        if(isBot)
                        {
                            messageBox.formatText(graphicsContext, "" + MultiLingual.get(297) + "" + space);
                            messageBox.formatText(graphicsContext, "" + MultiLingual.get(301) + "" + space);
                        }
                        else
                        {
                            showCommentator(GameSequence.getCommentatorOutro(false));
                        }
                        if(isBot)
                        {
                            messageBox.formatText(ScreenStack.fontSmall, "\n" + MultiLingual.get(302) + "\n");
                        }
                    }
                }
                else if(FrontEnd.gameType == 4 && GameLogic.gameType == 2)
                {
                    if(GameLogic.gameResult == 0)
                    {
                        messageBox.formatText(graphicsContext, "" + MultiLingual.get(300) + "");
                    }
                    else
                    {
                        messageBox.formatText(graphicsContext, "" + MultiLingual.get(288) + "");
                    }
                }

                messageBox.layout();
                // The message box is laid out, then placed two large-font lines down and faded in.
                ScreenStack.clearTasks();
                messageBox.clipRect.y0 = (short)(ScreenStack.font.getFontHeight() << 1);
                ScreenStack.doTransition(messageBox, 17, 500, 500);
                break;

            case 15:
                setView(VersusScreen.gfxSelectedPortraits, 1, 0, 0, 0);
                drawMessage(statusText, 1, 0);
                break;

            case 16:
            {
                pagePanel.clearText();
                bottomBarLayout.clearText();

                // Builds the statistics page from row 1, skipping columns 4 and 5. Column 1
                // becomes a percentage of column 0 and column 2 an average per column 0; for
                // example stats[1][0] 4 and stats[1][1] 3 give 75%.
                for(int i = 0;i < 7;i++)
                {
                    // stats 4 and 5 are not listed
                    if(i != 4 && i != 5)
                    {
                        int statistic = stats[1][i];
                        boolean isPercent = false;
                        if(i == 1)
                        {
                            statistic = statistic > 0?statistic * 100 / stats[1][0]:0;
                            isPercent = true;
                        }
                        else if(i == 2)
                        {
                            statistic = statistic > 0?statistic / stats[1][0]:0;
                        }

                        pagePanel.formatText(ScreenStack.fontSmall, statNames(i) + "\n");
                        bottomBarLayout.formatText(ScreenStack.fontSmall, "" + statistic + (isPercent?"%":""));

                        if(i == 2)
                        {
                            bottomBarLayout.formatText(ScreenStack.fontSmall, " " + MultiLingual.get(250) + "");
                        }

                        bottomBarLayout.formatText(ScreenStack.fontSmall, "\n");
                    }
                }

                // The page starts 100 scaled units down and keeps the same margin at the bottom.
                ClipRect bounds = layoutManager.clipRect;
                int fullPercent = 100;
                bounds.y0 = (short)BaseScreen.getScaledX(100);
                layoutManager.clipRect.h = (short)(displayHeight - (layoutManager.clipRect.y0 << 1));
                layoutManager.layout();
                break;
            }

            case 17:
                // Game type 1 uses its own foul texts and showStatus; foul 1 replaces the heading,
                // while the other listed fouls are appended to it.
                if(GameLogic.gameType == 1)
                {
                    messageText = "" + MultiLingual.get(254) + "" + "\n";
                    switch(GameLogic.foul)
                    {
                        case 1:
                            messageText = "" + MultiLingual.get(255) + "";
                            break;
                        case 2:
                            messageText += "" + MultiLingual.get(256) + "";
                            break;
                        case 3:
                            messageText += "" + MultiLingual.get(258) + "";
                            break;
                        case 4:
                            messageText += "" + MultiLingual.get(257) + "";
                            break;
                        default:
                            break;
                    }

                    showStatus(messageText);
                    break;
                }

                messageText = "" + MultiLingual.get(238) + "" + "\n";
                switch(GameLogic.foul)
                {
                    case 1:
                        messageText = "" + MultiLingual.get(270) + "";
                        break;
                    case 2:
                        messageText += "" + MultiLingual.get(271) + "";
                        break;
                    case 3:
                        messageText += "" + MultiLingual.get(274) + "";
                        break;
                    case 4:
                        messageText += "" + MultiLingual.get(273) + "";
                        break;
                    case 8:
                        messageText += "$game.outcome.notnominated$";
                        break;
                    case 9:
                        messageText = "" + MultiLingual.get(272) + "";
                        break;
                    default:
                        break;
                }
                messageText += "\n\n";

                // The penalty line: game type 2 shows a fixed 10 with string 250, game type 1
                // shows string 253, and the others show the next player and the foul value.
                if(GameLogic.gameType == 2)
                {
                    messageText += "" + MultiLingual.get(246) + ": +" + 10 + "" + MultiLingual.get(250) + "";
                }
                else if(GameLogic.gameType != 1)
                {
                    messageText += strPlayerName[game.getNextPlayer()] + " +" + GameLogic.foulValue;
                }
                else
                {
                    messageText += "" + MultiLingual.get(253) + "";
                }
                showReferee(messageText);
                break;

            case 18:
            {
                // Respotted black: a random player starts, or always player 0 in FrontEnd type 1;
                // the cue ball may be placed and the AI's view of the table is refreshed.
                GameLogic.playerTurn = GameLogic.randRange(0, 100) > 50?0:1;
                if(FrontEnd.gameType == 1)
                    GameLogic.playerTurn = 0;

                game.checkAITurn();

                GameLogic.moveCueBall = true;
                GameLogic.swapPlayers = false;
                game.forceRespotBall(GameLogic.cBlackBall);
                game.m_aiTableInfo.updateBalls(GameLogic.ballPos, GameLogic.inplay, GameLogic.inplay);

                String firstLabel = GameLogic.playerTurn == 1?strPlayerName[0]:strPlayerName[1];
                String secondLabel = GameLogic.playerTurn == 0?strPlayerName[0]:strPlayerName[1];
                showReferee(firstLabel + " " + MultiLingual.get(278) + " " + secondLabel + " " + MultiLingual.get(279) + ".");
                break;
            }

            case 21:
                // Who breaks: player 0 when FrontEnd type 1 does not let the winner break, a
                // random player before any frame, and otherwise the player who did not break last.
                if(FrontEnd.gameType == 1 && !GameSequence.winnerBreaks())
                {
                    GameLogic.playerTurn = 0;
                    showReferee(strPlayerName[0] + " to play");
                }
                else if(playerGames[0] == 0 && playerGames[1] == 0)
                {
                    GameLogic.playerTurn = GameLogic.randRange(0, 1);
                    showReferee(strPlayerName[GameLogic.playerTurn] + " " + MultiLingual.get(228) + "");
                }
                else
                {
                    GameLogic.playerTurn = 1 - game.whoBrokeLast;
                    showReferee(strPlayerName[GameLogic.playerTurn] + " " + MultiLingual.get(229) + "");
                }

                game.checkAITurn();
                break;

            default:
                break;
        }

        if(FrontEnd.oneTimeShowControls)
        {
            updateMessage();
        }

        updateTitles(newState);

        // Hint line for the state the game is now in; states without a case hide it.
        switch(game.currentState)
        {
            case 2:
                titleText = "" + MultiLingual.get(211) + "";
                break;
            case 3:
                titleText = "" + MultiLingual.get(212) + "";
                break;
            case 4:
                titleText = "" + MultiLingual.get(213) + "";
                break;
            case 8:
                titleText = "" + MultiLingual.get(216) + "";
                break;
            case 9:
                titleText = "" + MultiLingual.get(217) + "";
                break;
            case 10:
                titleText = "" + MultiLingual.get(218) + "";
                break;
            case 11:
                // otherwise the previous hint stays
                if(GameLogic.gameType == 2)
                {
                    titleText = "" + MultiLingual.get(17) + "";
                }
                break;
            case 13:
                titleText = "$game.nominateball$";
                break;
            case 14:
                titleText = "$game.nominatepocket$";
                break;
            case 16:
                titleText = "" + MultiLingual.get(220) + "";
                break;
            case 19:
                titleText = "$menu.game.select.killer$";
                break;
            case 20:
                titleText = "$game.killer.livesleft$";
                break;
            default:
                titleText = null;
                break;
        }
    }

    // Compares the direction from the path point to the ball with the path direction (16.16 fixed point).
    private static boolean isBallNear(int ballIndex, int posIndex)
    {
        tempVector3[0] = GameLogic.ballPos[posIndex][0] - ballQuads[cameraTier][ballIndex][3][0];
        tempVector3[1] = GameLogic.ballPos[posIndex][1] - ballQuads[cameraTier][ballIndex][3][1];
        tempVector3[2] = GameLogic.ballPos[posIndex][2] - ballQuads[cameraTier][ballIndex][3][2];
        VecMath.norm3d(tempVector3, tempVector3);

        int distance;
        // The sum is the dot product of that unit direction with the camera's forward row. 4194304
        // minus its arcsine gives the angle between them, and the ball counts as near when that
        // angle is under 1572864, which is 0.09375 of the 16777216 full turn, about 34 degrees.
        if((distance = 4194304 - FixedPoint.asinLut((((tempVector3[0] ^ ballQuads[cameraTier][ballIndex][2][0]) & 0x8000000) != 0
                ? -(int) ((long) -tempVector3[0] * ballQuads[cameraTier][ballIndex][2][0] >> 16) : (int) ((long) tempVector3[0] * ballQuads[cameraTier][ballIndex][2][0] >> 16))
                + (((tempVector3[1] ^ ballQuads[cameraTier][ballIndex][2][1]) & 0x8000000) != 0 ? -(int) ((long) -tempVector3[1] * ballQuads[cameraTier][ballIndex][2][1] >> 16)
                : (int) ((long) tempVector3[1] * ballQuads[cameraTier][ballIndex][2][1] >> 16)) + (((tempVector3[2] ^ ballQuads[cameraTier][ballIndex][2][2]) & 0x8000000) != 0
                ? -(int) ((long) -tempVector3[2] * ballQuads[cameraTier][ballIndex][2][2] >> 16) : (int) ((long) tempVector3[2] * ballQuads[cameraTier][ballIndex][2][2] >> 16))))
                < 1572864)
        {
            return true;
        }
        return false;
    }

    /**
     * Copies the element references of source into target after clearing it, so the byte arrays
     * themselves are shared. Null on either side does nothing.
     */
    public static void copyVector(Vector source, Vector target)
    {
        if(source == null || target == null)
        {
            return;
        }

        target.removeAllElements();

        for(int i = 0;i < source.size();i++)
        {
            target.addElement(source.elementAt(i));
        }
    }

    /**
     * Keeps the highest break and a copy of the strokes that made it.
     */
    public static void checkBiggestBreak(int breakCount)
    {
        if(breakCount > bestBreak)
        {
            bestBreak = breakCount;
            copyVector(vecBreak, vecBestBreak);
        }
    }

    /**
     * Adds a snapshot of the table before a stroke. With breakStroke or breakScore at 0 a new
     * break begins, so the earlier strokes are dropped first.
     */
    public static void storeStateForReplay()
    {
        if(GameLogic.breakStroke == 0 || GameLogic.breakScore == 0)
        {
            vecBreak.removeAllElements();
        }

        dataReplay = game.saveTableState();
        vecBreak.addElement(dataReplay);
    }

    // Layout: entry count byte, then per entry a length byte followed by its bytes.
    public static byte[] getReplayBytes()
    {
        // The count and each length are single bytes, so the format holds up to 255 snapshots of
        // up to 255 bytes each; loadReplay reads them back with & 255. Example: snapshots of 40
        // and 38 bytes give 1 + 41 + 39 = 81 bytes.
        int i;
        int totalSize = 0;

        i = 0;
        while(i < vecBreak.size())
        {
            totalSize = totalSize + (((byte []) vecBreak.elementAt(i)).length + 1);
            i++;
        }

        totalSize++;
        byte[] buffer = new byte[totalSize];
        buffer[0] = (byte)vecBreak.size();

        int p = 1;
        i = 0;

        while(i < vecBreak.size())
        {
            byte[] value = (byte [])vecBreak.elementAt(i);
            buffer[p] = (byte)value.length;
            p++;

            System.arraycopy(value, 0, buffer, p, value.length);
            p = p + value.length;
            i++;
        }
        return buffer;
    }

    /**
     * Replaces vecBreak with the snapshots read from in, in the getReplayBytes layout; a read
     * error stops reading and keeps what was read so far.
     */
    public static void loadReplay(DataInputStream in)
    {
        vecBreak.removeAllElements();

        try
        {
        int count = in.readByte() & 255;

        for(int i = 0;i < count;i++)
        {
            int length;
            byte[] value = new byte[length = in.readByte() & 255];
            in.readFully(value, 0, length);
            vecBreak.addElement(value);
        }
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Plays stroke breakStroke of vecBreak: loads its snapshot, enters state 7, hits with vecAim,
     * fp_power_dx and the spin values as they stand after the load, and advances breakStroke.
     * Returns false when no strokes are left.
     */
    public static boolean nextReplayStroke()
    {
        if(GameLogic.breakStroke < vecBreak.size())
        {
            game.loadTableState((byte[])vecBreak.elementAt(GameLogic.breakStroke));
            game.nextState(7);
            // The harder cue sound, 5, is used above half power.
            GameLogic.playCueSound = fp_power_dx > 32768?5:4;

            // In replay viewing (FrontEnd type 3) the score counts up from 0 again at the first
            // stroke.
            if(GameLogic.breakStroke == 0 && FrontEnd.gameType == 3)
            {
                GameLogic.breakScore = 0;
            }

            game.cueBallWithVector(vecAim, fp_power_dx, fp_spin_dx, fp_spin_dy);
            GameLogic.breakStroke++;
            return true;
        }
        return false;
    }

    /**
     * Starts replaying the stored break from its first stroke, with dialogs closed and the camera
     * rebuilt.
     */
    public static void showReplay() {
        GameLogic.breakStroke = 0;
        dialogOpen = false;
        selectedCamera = -1;
        GameLogic.currentBonus = 0;
        nextReplayStroke();
    }

    /**
     * Starts game gameIndex for the current game type. Types 2, 3 and 4 first load their strokes
     * from the JAR file named by GameSequence, and type 2 starts from the first stroke's table.
     * These types then show their title and description in state 11.
     */
    public static void initGame(int mode) {
        gameIndex = mode;
        if(GameLogic.gameType == 2 || GameLogic.gameType == 3 || GameLogic.gameType == 4) {
            GameApp.loadReplayFromJAR(GameSequence.getGameFilename());
        }
        if(GameLogic.gameType == 1) {
            game.initGame(gameIndex, 1);
            game.newGame();
            game.nextState(0);
        }
        if(GameLogic.gameType == 0) {
            game.initGame(gameIndex, 2);
            game.newGame();
        }
        if(GameLogic.gameType == 2) {
            game.initGame(gameIndex, 1);
            game.newGame();
            initRandomParams();
            game.loadTableState((byte[])vecBreak.elementAt(0));
            GameLogic.challengeTime = GameSequence.getGameTimeLimit() * 1000;
        }
        if(GameLogic.gameType == 2 || GameLogic.gameType == 3 || GameLogic.gameType == 4) {
            messageBox.clearText();
            messageBox.formatText(graphicsContext, GameSequence.getGameTitle());
            messageBox.formatText(ScreenStack.fontSmall, "\n\n" + GameSequence.getGameDesc());
            messageBox.layout();
            game.nextState(11);
        }
    }

    /**
     * Minutes and seconds from milliseconds, for example 125000 gives 02:05.
     */
    public static String formatTime(int millis) {
        int seconds = millis / 1000 % 60;
        int minutes = millis / 60000;
        return "" + Application.formatNumber(minutes, 2, '0') + ":" + Application.formatNumber(seconds, 2, '0');
    }

    /**
     * Sets up a challenge: with scoreText, a one-player table 0 of game type 2; otherwise a
     * two-player table 2 of game type 0. levelId 0 switches the challenge timer off (-1) and other
     * levels start it at 0. bottomLayout then gets the heading, the description and the score or
     * time target.
     */
    public static void setupMatch(String scoreText, int levelId, int levelPhase) {
        GameLogic.gameType = 0;
        if(scoreText != null) {
            GameLogic.gameType = 2;
            gameIndex = 0;
            game.initGame(gameIndex, 1);
            game.resetMasks();
            game.newGame();
            GameLogic.gameType = 2;
            gameIndex = 0;
            GameLogic.shotAttempts = 0;
        } else {
            gameIndex = 2;
            game.initGame(gameIndex, 2);
            game.resetMasks();
            game.newGame();
            GameLogic.shotAttempts = 0;
        }
        if(levelId == 0) {
            GameLogic.challengeTime = -1;
        } else {
            GameLogic.challengeTime = 0;
        }
        GameLogic.shotClockType = 3;
        String contentText = "";
        bottomLayout.clearText();
        if(GameLogic.gameType == 2) {
            bottomLayout.formatText(graphicsContext, "" + MultiLingual.get(207) + "\n");
            bottomLayout.formatText(ScreenStack.fontSmall, GameSequence.getGameDesc() + "\n");
            int referenceTime = GameSequence.getGameTimeLimit() * 1000;
            contentText = contentText + "" + MultiLingual.get(209) + ": " + formatTime(referenceTime) + "\n";
        } else {
            if(GameLogic.scoreRequired > 0 || levelId > 0) {
                bottomLayout.formatText(graphicsContext, "" + MultiLingual.get(207) + "\n");
                bottomLayout.formatText(ScreenStack.fontSmall, GameSequence.getGameDesc() + "\n");
            }
            if(GameLogic.scoreRequired > 0) {
                contentText = contentText + "" + MultiLingual.get(208) + ": " + GameLogic.scoreRequired + "\n";
            } else if(levelId > 0) {
                // Same minutes:seconds layout as formatTime, but the minutes are not padded.
                int seconds = GameLogic.challengeTime / 1000 % 60;
                int minutes = GameLogic.challengeTime / 60000;
                contentText = contentText + "" + MultiLingual.get(209) + ": " + minutes + ":" + Application.formatNumber(seconds, 2, '0') + "\n";
            }
        }
        bottomLayout.formatText(ScreenStack.fontSmall, contentText);
        bottomLayout.layout();
        isIntroReplay = false;
        afterReplayScore = (int[])null;
        updateScoreText();
    }

    /**
     * True for aiming, spin, power, look and placement, states 2, 3, 4, 8 and 10.
     */
    private static boolean isPlayingState() {
        int status = game.currentState;
        if((status==2 || status==3 || status==4 || status==8 || status==10)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fills messageBox with the controls help for the current playing state, moved right of the
     * bars where they are shown, and fades it in.
     */
    private static void updateMessage() {
        if(isPlayingState()) {
            messageBox.clearText();
        }
        if(isPlayingState()) {
            String messageText = "";
            switch(game.currentState) {
            case 2:
                // In the aim and power states the text starts past the bar plus a scaled gap.
                messageBox.clipRect.x0 = (short)(arrowSprites[0].getRectWidth(0) + BaseScreen.getScaledX(8));
                messageBox.clipRect.w = (short)(displayWidth - messageBox.clipRect.x0);
                messageText = messageText + MultiLingual.get(194) + "";
                break;
            case 3:
                messageText = messageText + MultiLingual.get(195) + "";
                break;
            case 4:
                messageBox.clipRect.x0 = (short)(arrowSprites[0].getRectWidth(0) + BaseScreen.getScaledX(12));
                messageBox.clipRect.w = (short)(displayWidth - messageBox.clipRect.x0);
                messageText = messageText + MultiLingual.get(196) + "";
                break;
            case 8:
                messageBox.clipRect.x0 = (short)(barSize + 2);
                messageBox.clipRect.w = (short)(displayWidth - (messageBox.clipRect.x0 << 1));
                if(lineCount == 0) {
                    messageText = messageText + MultiLingual.get(198) + "" + MultiLingual.get(199) + "";
                } else {
                    messageText = messageText + MultiLingual.get(200) + "";
                }
                break;
            case 10:
                messageText = messageText + MultiLingual.get(201) + "";
                break;
            default:
                break;
            }
            messageBox.clipRect.h = (short)(messageLine - messageBox.clipRect.y0);
            messageBox.formatText(ScreenStack.fontSmall, messageText);
            messageBox.layout();
            ScreenStack.clearTasks();
            messageBox.clipRect.y0 = (short)(graphicsContext.getFontHeight() << 1);
            ScreenStack.doTransition(messageBox, 24, 0, 500);
        }
    }

    /**
     * Makes the shot camera choose a new view on the next frame and then hold it for a while.
     */
    public static void zeroCameraTimer() {
        delayTicks = 2000;
        isReady = true;
    }

    /**
     * Sets the 3D viewport. With flag, the band is displayWidth / zoomFactor high, centred and
     * shifted by offsetY: a 240-pixel width at 0.75 gives 320. Without flag the viewport is the
     * whole screen.
     */
    private static void drawBand(int offsetY, boolean flag) {
        if (flag) {
            // Fixed-point (16.16) division of the screen width by the scale factor
            int bandHeight = (int) (((long) (displayWidth < 0 ? -(-displayWidth << 16) : displayWidth << 16) << 16) / zoomFactor) < 0
                    ? -(-(int) (((long) (displayWidth < 0 ? -(-displayWidth << 16) : displayWidth << 16) << 16) / zoomFactor) >> 16)
                    : (int) (((long) (displayWidth < 0 ? -(-displayWidth << 16) : displayWidth << 16) << 16) / zoomFactor) >> 16;
            Software3D.setViewport(0, offsetY + ((displayHeight - bandHeight) >> 1), displayWidth, bandHeight);
            return;
        }
        Software3D.setViewport(0, offsetY, displayWidth, displayHeight);
    }

    /**
     * Scrolls the overview to follow position. The point is projected at ball height with the
     * unshifted band, and its distance from the middle of the menu area sets a target offset,
     * which currentOffset then approaches step by step before the band is applied.
     */
    private void updatePosition(int[] position) {
        cueUp[0] = position[0];
        cueUp[1] = position[1];
        cueUp[2] = Geometry.cBallRadius;
        drawBand(0, true);
        Software3D.project(cueVertices[0], cueUp);
        int deltaY = 0;
        deltaY = (cueVertices[0][1] < 0 ? -(-cueVertices[0][1] >> 16) : cueVertices[0][1] >> 16);
        deltaY -= menuHeight / 2;
        // Example: baseOffset 50, menuHeight 300 and a point 30 pixels below the middle give -4 *
        // 50 * 30 / 300 = -20; the result is clamped to plus or minus baseOffset.
        int clampedOffset = -4 * baseOffset * deltaY / menuHeight;
        if(clampedOffset < -baseOffset) {
            clampedOffset = -baseOffset;
        }
        else if(clampedOffset > baseOffset) {
            clampedOffset = baseOffset;
        }

        int targetOffset = clampedOffset - (displayHeight - menuHeight) / 2;
        if (targetOffset != currentOffset) {
            // The speed is three times the distance, at least 75 pixels per 65536 of fp_deltatime;
            // for example 40 pixels away gives 120, and a delta of 3277 moves 6 pixels this frame.
            int numBandSteps = 3 * Math.abs(currentOffset - targetOffset);
            if (75 > numBandSteps) {
                numBandSteps = 75;
            }
            // Fixed-point (16.16) multiplication by the application's time scale
            int scaledSteps = (((numBandSteps < 0 ? -(-numBandSteps << 16) : numBandSteps << 16) ^ Application.fp_deltatime) & 0x8000000)
                    != 0 ? -(int) ((long) -(numBandSteps < 0 ? -(-numBandSteps << 16) : numBandSteps << 16) * Application.fp_deltatime >> 16)
                    : (int) ((long) (numBandSteps < 0 ? -(-numBandSteps << 16) : numBandSteps << 16) * Application.fp_deltatime >> 16);
            int numBandStepsScaled = scaledSteps < 0 ? -(-scaledSteps >> 16) : scaledSteps >> 16;
            for (int step = 0; step < numBandStepsScaled; ++step) {
                if (targetOffset < currentOffset) {
                    --currentOffset;
                    continue;
                }
                if(targetOffset <= currentOffset) continue;
                ++currentOffset;
            }
        }
        drawBand(currentOffset, true);
        resort = true;
    }

    /**
     * Best of numFrames: the match is over when a player has more than half the frames, or when
     * all frames are played. With numFrames 3 the target is 2, so 1-1 is not over and 2-0 is.
     */
    public static boolean isMatchOver() {
        boolean over = false;
        int target = numFrames / 2 + 1;
        if(playerGames[0] >= target || playerGames[1] >= target) {
            over = true;
        }
        if(over || playerGames[0] + playerGames[1] == numFrames) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Per-frame update. Order matters: keys first, then release rounding, the fade clock, the
     * dialog (which stops everything else), blink and timers, the state's input handling (only
     * with no fade), GameLogic's own processing, and finally the aiming prediction.
     */
    public final void process() {
        if (Application.applicationPaused) {
            return;
        }
        processKeyPressed();
        // Releasing a spin or power key snaps the value to the steps the grid and bar show, and
        // marks the prediction stale.
        if (transitionState == 0) {
            if (game.currentState == 3) {
                if (BaseScreen.keysReleased(8)) {
                    fp_spin_dy = roundToUnit(fp_spin_dy, 3);
                    predictedStroke = false;
                }
                if (BaseScreen.keysReleased(1)) {
                    fp_spin_dy = roundToUnit(fp_spin_dy, 3);
                    predictedStroke = false;
                }
                if (BaseScreen.keysReleased(2)) {
                    fp_spin_dx = roundToUnit(fp_spin_dx, 3);
                    predictedStroke = false;
                }
                if (BaseScreen.keysReleased(4)) {
                    fp_spin_dx = roundToUnit(fp_spin_dx, 3);
                    predictedStroke = false;
                }
            }
            if (game.currentState == 4) {
                if (BaseScreen.keysReleased(9)) {
                    fp_power_dx = roundToUnit(fp_power_dx, 28);
                    predictedStroke = false;
                }
            }
        }
        upHeld = BaseScreen.keysDown(1);
        downHeld = BaseScreen.keysDown(8);
        if (stallFrames > 0) {
            Application.lastFrameTime = 0;
            Application.fp_deltatime = 0;
            stallFrames--;
        }
        // Fade clock: at 16384 a fade-in ends, while a fade-out commits the pending state through
        // game.nextState.
        if (transitionState != 0) {
            elapsedMs = elapsedMs + Application.fp_deltatime < 0 ? 0
                    : elapsedMs + Application.fp_deltatime > 16384 ? 16384
                    : elapsedMs + Application.fp_deltatime;
            // 16.16 fixed-point scaling of the transition time to the 0..65536 range
            if (transitionState == 1) {
                // fadeLevel is elapsedMs times 4 (262144 is 4.0): 8192, halfway, gives 32768, and
                // 16384 gives 65536. Fading out runs the same value backwards.
                fadeLevel = ((elapsedMs ^ 0x40000) & 0x8000000) != 0
                        ? -(int) (-elapsedMs * 262144L >> 16) : (int) (elapsedMs * 262144L >> 16);
            } else {
                fadeLevel = 65536 - (((elapsedMs ^ 0x40000) & 0x8000000) != 0
                        ? -(int) (-elapsedMs * 262144L >> 16) : (int) (elapsedMs * 262144L >> 16));
            }
            if (elapsedMs >= 16384) {
                elapsedMs = 0;
                if (transitionState == 2) {
                    game.nextState(frameCount);
                } else {
                    transitionState = 0;
                }
            }
        } else {
            fadeLevel = 65536;
        }
        // With a dialog open only the pending menu control is processed.
        if (dialogOpen) {
            processControlExecuted();
            return;
        }
        frameTime += Application.lastFrameTime;
        if (frameTime > frameLimit) {
            flashOn = !flashOn;
            frameTime -= frameLimit;
        }
        // Counts the shot camera hold time down by the frame time.
        delayTicks -= Application.lastFrameTime;
        // A rare ambient sound while aiming: about 5 in 5001 frames, unless that sound is already
        // playing.
        if ((game.currentState == 2 || game.currentState == 3 || game.currentState == 4)
                && GameLogic.randRange(0, 5000) < 5 && SoundBank.getCurrentSound() != 6) {
            SoundBank.play(1, 6, false, 3, 30 + GameLogic.randRange(0, 70));
        }
        int step = Application.fp_deltatime;
        if (transitionState == 0) {
            switch (game.currentState) {
                case 1:
                    {
                        // The AI waits while fewer than 131072 (2.0) have passed in the state and
                        // a sound is still playing, then shoots. A human presses select to aim, or
                        // to place the ball first when it is in hand.
                        GameLogic.processBonus();
                        if (GameLogic.aiPlayer && !GameLogic.gameOver) {
                            if (game.fp_state_time <= 131072 && SoundBank.getCurrentSound() != -1) {
                                break;
                            }
                            if (GameLogic.gameOver) {
                                game.doOutcome();
                                break;
                            }
                            game.doAIShot();
                            break;
                        }
                        if (BaseScreen.keysPressed(16)) {
                            if (GameLogic.moveCueBall) {
                                transitionToNextState(10);
                                break;
                            }
                            transitionToNextState(2);
                        }
                        break;
                    }
                case 2:
                    {
                        // Aiming: a held key turns the aim by the frame delta times the speed for
                        // lineStart.
                        if (BaseScreen.keysDown(2)) {
                            fp_aim_dx += ((step ^ scaleTable[lineStart]) & 0x8000000) != 0
                                    ? -(int) ((long) -step * scaleTable[lineStart] >> 16)
                                    : (int) ((long) step * scaleTable[lineStart] >> 16);
                            predictedStroke = false;
                        }
                        if (BaseScreen.keysDown(4)) {
                            fp_aim_dx -= ((step ^ scaleTable[lineStart]) & 0x8000000) != 0
                                    ? -(int) ((long) -step * scaleTable[lineStart] >> 16)
                                    : (int) ((long) step * scaleTable[lineStart] >> 16);
                            predictedStroke = false;
                        }
                        // The angle wraps into 0..65536 inclusive, a full turn being 65536.
                        while (fp_aim_dx < 0) {
                            fp_aim_dx += 65536;
                        }
                        while (fp_aim_dx > 65536) {
                            fp_aim_dx -= 65536;
                        }
                        if (BaseScreen.keysPressed(16)) {
                            transitionToNextState(3);
                        }
                        break;
                    }
                case 3:
                    {
                        // Spin moves one full unit per 65536 of delta. Left lowers dx, right
                        // raises it, up raises dy and down lowers it.
                        if (BaseScreen.keysDown(2)) {
                            fp_spin_dx -= ((step ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -step << 16 >> 16)
                                    : (int) ((long) step << 16 >> 16);
                        }
                        if (BaseScreen.keysDown(4)) {
                            fp_spin_dx += ((step ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -step << 16 >> 16)
                                    : (int) ((long) step << 16 >> 16);
                        }
                        if (BaseScreen.keysDown(1)) {
                            fp_spin_dy += ((step ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -step << 16 >> 16)
                                    : (int) ((long) step << 16 >> 16);
                        }
                        if (BaseScreen.keysDown(8)) {
                            fp_spin_dy -= ((step ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -step << 16 >> 16)
                                    : (int) ((long) step << 16 >> 16);
                        }
                        fp_spin_dx = fp_spin_dx < -65536 ? -65536 : fp_spin_dx > 65536 ? 65536 : fp_spin_dx;
                        // With awkward cueing the tip may not go below the centre, so dy is
                        // floored at 0.
                        fp_spin_dy = fp_spin_dy < (GameLogic.awkwardCueing ? 0 : -65536) ? GameLogic.awkwardCueing ? 0 : -65536
                                : fp_spin_dy > 65536 ? 65536 : fp_spin_dy;
                        // keep the spin point inside the diamond |x| + |y| <= 1
                        int absX = fp_spin_dx < 0 ? -fp_spin_dx : fp_spin_dx;
                        int absY = fp_spin_dy < 0 ? -fp_spin_dy : fp_spin_dy;
                        // Example: dx 52429 (0.8) and dy 32768 (0.5) sum past 1.0; x is larger, so
                        // dy becomes 65536 - 52429 = 13107 with its sign kept.
                        if (absX + absY > 65536) {
                            if (absX > absY) {
                                fp_spin_dy = (fp_spin_dy > 0 ? 1 : fp_spin_dy < 0 ? -1 : 0) * (65536 - absX);
                            } else {
                                fp_spin_dx = (fp_spin_dx > 0 ? 1 : fp_spin_dx < 0 ? -1 : 0) * (65536 - absY);
                            }
                        }
                        if (BaseScreen.keysPressed(16)) {
                            transitionToNextState(4);
                        }
                        break;
                    }
                case 4:
                    {
                        // Select shoots: the aim vector comes from the angle, the inputs are
                        // rounded to the steps shown, a snapshot is kept for undo, and the shot
                        // starts before the fade into state 5.
                        if (BaseScreen.keysPressed(16)) {
                            GameLogic.shotAttempts++;
                            vecAim[0] = -FixedPoint.sinLut(fp_aim_dx << 8);
                            vecAim[1] = FixedPoint.sinLut((fp_aim_dx << 8) + 4194304);
                            fp_power_dx = roundToUnit(fp_power_dx, 28);
                            fp_spin_dx = roundToUnit(fp_spin_dx, 3);
                            fp_spin_dy = roundToUnit(fp_spin_dy, 3);
                            GameLogic.moveCueBall = false;
                            dataBeforeShot = game.saveTableState();
                            lastValue = GameLogic.playerScore[0];
                            game.cueBallWithVector(vecAim, fp_power_dx, fp_spin_dx, fp_spin_dy);
                            GameLogic.firstPocketIn = -1;
                            transitionToNextState(5);
                            break;
                        }
                        if (BaseScreen.keysDown(1)) {
                            // Power changes by half a unit per 65536 of delta.
                            fp_power_dx += ((step ^ 0x8000) & 0x8000000) != 0 ? -(int) ((long) -step << 15 >> 16)
                                    : (int) ((long) step << 15 >> 16);
                        }
                        if (BaseScreen.keysDown(8)) {
                            fp_power_dx -= ((step ^ 0x8000) & 0x8000000) != 0 ? -(int) ((long) -step << 15 >> 16)
                                    : (int) ((long) step << 15 >> 16);
                        }
                        fp_power_dx = fp_power_dx < 0 ? 0 : fp_power_dx > 65536 ? 65536 : fp_power_dx;
                        break;
                    }
                case 5:
                case 7:
                    {
                        // Shot camera: while the hold time runs and no choice is forced, the
                        // camera stays where it is.
                        if (delayTicks >= 0 && !isReady) {
                            break;
                        }
                        // With five or more balls moving, camera 5 is held for 4000.
                        if (FixedPoint.getBitCount(GameLogic.movingBalls) >= 5) {
                            lineCount = 5;
                            delayTicks = 4000;
                            break;
                        }
                        int target;
                        if ((target = game.determineBallToFocusOn()) != pendingIndex) {
                            pendingIndex = target;
                        }
                        // The camera is kept while the focus ball is on screen outside 32-pixel
                        // side margins.
                        Software3D.project(originOffset, GameLogic.ballPos[target]);
                        int targetX = originOffset[0] < 0 ? -(-originOffset[0] >> 16) : originOffset[0] >> 16;
                        int targetY = originOffset[1] < 0 ? -(-originOffset[1] >> 16) : originOffset[1] >> 16;
                        boolean onScreen = targetX > 32 && targetX < displayWidth - 32 && targetY > 0
                                && targetY < displayHeight;
                        if (!isReady && onScreen) {
                            break;
                        }
                        isReady = false;
                        int pocket;
                        int mode;
                        // When the focus ball is heading for a pocket, that pocket's camera is
                        // used if it sees the focus ball or the cue ball, and camera 0 otherwise;
                        // with no pocket, camera 5.
                        if ((pocket = GameLogic.getIntersectionPocket(target, 327680)) != -1) {
                            // pick the camera that sees both the target ball and the cue ball
                            int count = keyGroups[pocket].length;
                            int bestScore = 0;
                            int best = -1;
                            for (int n = 0; n < count; n++) {
                                int option = keyGroups[pocket][n];
                                int score = (isBallNear(option, target) ? 1 : 0)
                                        + (isBallNear(option, 0) ? 1 : 0);
                                if (score > bestScore) {
                                    best = option;
                                    bestScore = score;
                                }
                            }
                            mode = best == -1 ? 0 : best;
                        } else {
                            mode = 5;
                        }
                        lineCount = mode;
                        delayTicks = 1000;
                        break;
                    }
                case 6:
                    {
                        // State 6 ends on select or on mask 32784, which is 32768 | 16.
                        if (BaseScreen.keysPressed(32784)) {
                            // Replay viewing leaves the screen, a finished game goes to state 12,
                            // and otherwise the next turn depends on the game type.
                            if (FrontEnd.gameType == 3) {
                                handleGameEnd();
                            } else if (GameLogic.gameOver) {
                                transitionToNextState(12);
                            } else {
                                switch (GameLogic.gameType) {
                                    case 0:
                                    case 2:
                                        statusText = "";
                                        // A respotted black goes through state 18 first.
                                        if (GameLogic.respotBlack) {
                                            transitionToNextState(18);
                                            break;
                                        }
                                        transitionToNextState(1);
                                        break;
                                    case 1:
                                        statusText = "";
                                        // Game type 1: each visit starts a new break at 0, and
                                        // with only the cue ball left (inplay 1) the table is
                                        // reset for a new placement.
                                        GameLogic.breakStroke = 0;
                                        GameLogic.playerScore[0] = 0;
                                        if (GameLogic.inplay == 1) {
                                            game.resetBalls();
                                            game.resetMasks();
                                            game.resetCue();
                                            GameLogic.moveCueBall = true;
                                            lastSlot = 0;
                                            transitionToNextState(10);
                                        } else {
                                            transitionToNextState(1);
                                        }
                                        updateScoreText();
                                        break;
                                    case 3:
                                    case 4:
                                        {
                                            // Retry types reload the pre-shot table; gameIndex is
                                            // saved and put back around the load.
                                            int index = GameScreen.gameIndex;
                                            game.loadTableState(dataBeforeShot);
                                            GameScreen.gameIndex = index;
                                            transitionToNextState(1);
                                            break;
                                        }
                                    default:
                                        transitionToNextState(1);
                                        break;
                                }
                            }
                        }
                        if (GameLogic.gameType == 0 && transitionState == 0
                                && (game.fp_state_time > 163840 || SoundBank.getCurrentSound() == -1) && GameLogic.aiPlayer
                                && !GameLogic.aiPlayer && !GameLogic.gameOver && FrontEnd.gameType != 3) {
                            game.doOutcome();
                        }
                        break;
                    }
                case 8:
                    // In the overview, left and right scroll it 8 pixels per frame.
                    if (lineCount == 0) {
                        if (BaseScreen.keysDown(2)) {
                            currentOffset += 8;
                            resort = true;
                        }
                        if (BaseScreen.keysDown(4)) {
                            currentOffset -= 8;
                            resort = true;
                        }
                        // The scroll position is clamped to plus or minus baseOffset around
                        // -scrollBase before it is applied.
                        drawBand(currentOffset = currentOffset < -baseOffset - scrollBase ? -baseOffset - scrollBase
                                : currentOffset > baseOffset - scrollBase ? baseOffset - scrollBase : currentOffset, true);
                    }
                    break;
                case 9:
                    {
                        if (BaseScreen.keysPressed(16)) {
                            transitionToNextState(10);
                        }
                        break;
                    }
                case 10:
                    {
                        // The placed ball is put in play at table height before it moves.
                        GameLogic.inplay |= 1 << lastSlot;
                        GameLogic.ballPos[lastSlot][2] = Geometry.cBallRadius;
                        int lateral = 0;
                        int forward = 0;
                        // Keys move the ball 10.0 (655360) per 65536 of delta along the camera's
                        // side and forward axes.
                        if (BaseScreen.keysDown(2)) {
                            lateral = 0 + (((step ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-step * 655360L >> 16)
                                    : (int) (step * 655360L >> 16));
                            resort = true;
                        }
                        if (BaseScreen.keysDown(4)) {
                            lateral -= ((step ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-step * 655360L >> 16)
                                    : (int) (step * 655360L >> 16);
                            resort = true;
                        }
                        if (BaseScreen.keysDown(1)) {
                            forward = 0 + (((step ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-step * 655360L >> 16)
                                    : (int) (step * 655360L >> 16));
                            resort = true;
                        }
                        if (BaseScreen.keysDown(8)) {
                            forward -= ((step ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-step * 655360L >> 16)
                                    : (int) (step * 655360L >> 16);
                            resort = true;
                        }
                        int[] ball = GameLogic.ballPos[lastSlot];
                        GameLogic.ballPos[lastSlot][0] = GameLogic.ballPos[lastSlot][0]
                                + (((forwardAxis[0] ^ forward) & 0x8000000) != 0
                                        ? -(int) ((long) -forwardAxis[0] * forward >> 16)
                                        : (int) ((long) forwardAxis[0] * forward >> 16));
                        GameLogic.ballPos[lastSlot][1] = GameLogic.ballPos[lastSlot][1]
                                + (((forwardAxis[1] ^ forward) & 0x8000000) != 0
                                        ? -(int) ((long) -forwardAxis[1] * forward >> 16)
                                        : (int) ((long) forwardAxis[1] * forward >> 16));
                        GameLogic.ballPos[lastSlot][0] = GameLogic.ballPos[lastSlot][0]
                                + (((sideAxis[0] ^ lateral) & 0x8000000) != 0
                                        ? -(int) ((long) -sideAxis[0] * lateral >> 16)
                                        : (int) ((long) sideAxis[0] * lateral >> 16));
                        GameLogic.ballPos[lastSlot][1] = GameLogic.ballPos[lastSlot][1]
                                + (((sideAxis[1] ^ lateral) & 0x8000000) != 0
                                        ? -(int) ((long) -sideAxis[1] * lateral >> 16)
                                        : (int) ((long) sideAxis[1] * lateral >> 16));
                        // In game types other than 1 the ball stays in the D: first inside its
                        // bounding box, then inside the circle.
                        if (GameLogic.gameType != 1) {
                            GameLogic.ballPos[lastSlot][0] = GameLogic.ballPos[lastSlot][0] < -Geometry.cDRadius
                                    ? -Geometry.cDRadius
                                    : GameLogic.ballPos[lastSlot][0] > Geometry.cDRadius ? Geometry.cDRadius
                                    : GameLogic.ballPos[lastSlot][0];
                            GameLogic.ballPos[lastSlot][1] = GameLogic.ballPos[lastSlot][1] < -Geometry.cBaulkLine - Geometry.cDRadius
                                    ? -Geometry.cBaulkLine - Geometry.cDRadius
                                    : GameLogic.ballPos[lastSlot][1] > -Geometry.cBaulkLine ? -Geometry.cBaulkLine
                                    : GameLogic.ballPos[lastSlot][1];
                            zoneOffset[0] = GameLogic.ballPos[lastSlot][0] - Geometry.vCentreOfD[0];
                            zoneOffset[1] = GameLogic.ballPos[lastSlot][1] - Geometry.vCentreOfD[1];
                            // keep the ball within the placement zone radius
                            int length;
                            // norm2d leaves a unit vector and returns the length; beyond cDRadius
                            // the ball is put on the circle in that direction.
                            if ((length = VecMath.norm2d(zoneOffset, zoneOffset)) > Geometry.cDRadius) {
                                GameLogic.ballPos[lastSlot][0] = Geometry.vCentreOfD[0]
                                        + (((zoneOffset[0] ^ Geometry.cDRadius) & 0x8000000) != 0
                                                ? -(int) ((long) -zoneOffset[0] * Geometry.cDRadius >> 16)
                                                : (int) ((long) zoneOffset[0] * Geometry.cDRadius >> 16));
                                GameLogic.ballPos[lastSlot][1] = Geometry.vCentreOfD[1]
                                        + (((zoneOffset[1] ^ Geometry.cDRadius) & 0x8000000) != 0
                                                ? -(int) ((long) -zoneOffset[1] * Geometry.cDRadius >> 16)
                                                : (int) ((long) zoneOffset[1] * Geometry.cDRadius >> 16));
                            }
                        } else if (GameLogic.gameType != 1) {
                            GameLogic.ballPos[lastSlot][1] = GameLogic.ballPos[lastSlot][1] < -Geometry.cHalfTableLength
                                    ? -Geometry.cHalfTableLength
                                    : GameLogic.ballPos[lastSlot][1] > -Geometry.cBaulkLine ? -Geometry.cBaulkLine
                                    : GameLogic.ballPos[lastSlot][1];
                            GameLogic.ballPos[lastSlot][0] = GameLogic.ballPos[lastSlot][0] < -Geometry.cHalfTableWidth
                                    ? -Geometry.cHalfTableWidth
                                    : GameLogic.ballPos[lastSlot][0] > Geometry.cHalfTableWidth ? Geometry.cHalfTableWidth
                                    : GameLogic.ballPos[lastSlot][0];
                        } else {
                            // Game type 1 allows the whole table.
                            GameLogic.ballPos[lastSlot][0] = GameLogic.ballPos[lastSlot][0] < -Geometry.cHalfTableWidth
                                    ? -Geometry.cHalfTableWidth
                                    : GameLogic.ballPos[lastSlot][0] > Geometry.cHalfTableWidth ? Geometry.cHalfTableWidth
                                    : GameLogic.ballPos[lastSlot][0];
                            GameLogic.ballPos[lastSlot][1] = GameLogic.ballPos[lastSlot][1] < -Geometry.cHalfTableLength
                                    ? -Geometry.cHalfTableLength
                                    : GameLogic.ballPos[lastSlot][1] > Geometry.cHalfTableLength ? Geometry.cHalfTableLength
                                    : GameLogic.ballPos[lastSlot][1];
                        }
                        // Keeps the placed ball from overlapping the others.
                        game.moveBallOutOfWay(GameLogic.ballPos[lastSlot], lastSlot);
                        // Select confirms the place and starts aiming.
                        if (BaseScreen.keysPressed(16)) {
                            transitionToNextState(2);
                        }
                        break;
                    }
                case 11:
                    {
                        if (BaseScreen.keysPressed(16)) {
                            transitionToNextState(1);
                        }
                        break;
                    }
                case 12:
                    {
                        // The frame-end state waits 65536 (1.0) before accepting a press.
                        if (BaseScreen.keysPressed(32784) && game.fp_state_time > 65536) {
                            if (FrontEnd.gameType == 1) {
                                // FrontEnd type 1: an unfinished match starts the next frame and
                                // saves, a finished game type 0 shows statistics, and otherwise
                                // the screen is left.
                                if (!isMatchOver()) {
                                    newGame();
                                    GameApp.autoSave();
                                    break;
                                }
                                if (GameLogic.gameType == 0) {
                                    transitionToNextState(16);
                                    break;
                                }
                                handleGameEnd();
                                break;
                            }
                            if (FrontEnd.gameType == 0) {
                                // FrontEnd type 0 uses the same best-of rule as isMatchOver
                                // without the all-frames clause.
                                if (playerGames[0] < numFrames / 2 + 1 && playerGames[1] < numFrames / 2 + 1) {
                                    newGame();
                                    break;
                                }
                                transitionToNextState(16);
                                break;
                            }
                            handleGameEnd();
                        }
                        break;
                    }
                case 16:
                    {
                        if (BaseScreen.keysPressed(16) && game.fp_state_time > 65536) {
                            // Frees the turn marker and crosshair images before leaving.
                            gfxTurnIndicator.unload();
                            crosshairSprite.unload();
                            handleGameEnd();
                        }
                        break;
                    }
                case 18:
                    {
                        if (BaseScreen.keysPressed(16)) {
                            statusText = "";
                            GameLogic.respotBlack = false;
                            transitionToNextState(1);
                        }
                        break;
                    }
                case 19:
                    {
                        // Waits 13107 (0.2) before accepting a press.
                        if (BaseScreen.keysPressed(16) && game.fp_state_time > 13107) {
                            setupPlayerNames();
                            transitionToNextState(1);
                        }
                        break;
                    }
                case 20:
                    {
                        if (BaseScreen.keysPressed(16) && game.fp_state_time > 65536) {
                            transitionToNextState(1);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        // GameLogic advances only when no fade is running.
        if (transitionState == 0) {
            game.process();
        }
        // The prediction is recomputed only when stale, for a human player, in states 2 to 4.
        if ((transitionState == 0 || transitionState == 1) && !predictedStroke && !GameLogic.aiPlayer
                && game.currentState >= 2 && game.currentState <= 4) {
            updatePrediction();
        }
    }

    /**
     * Default camera: FrontEnd types 1 and 2 start on camera 9 with the placed-camera mode, others
     * on camera 5 with mode 0.
     */
    private static void initLimits() {
        if (FrontEnd.gameType == 1 || FrontEnd.gameType == 2) {
            if (FrontEnd.gameType == 3) {
                lineCount = 5;
                modeIndex = 0;
                return;
            }
            lineCount = 9;
            modeIndex = 1;
            return;
        }
        lineCount = 5;
        modeIndex = 0;
    }

    /**
     * Loads the label's frame data, then fills the names and deltas for this tier and builds one
     * scaled 4x4 matrix per entry of frameIndices. The loaded cameras are let go only after every frame
     * has been copied, because the copies read Transform.frameMatrices.
     */
    private static void initSection(int tier, String tierName, String label) {
        int maxIter = FixedPoint.stringToFP("1.0");
        // Loads the camera file with the table height as offset and returns how many cameras it
        // holds.
        int count = Software3D.loadCameras(label, -Geometry.cHeightOfTable, maxIter);
        levelImageNames[tier] = new String[count];
        cushionNames[tier] = new String[count];
        shotPaths[tier] = new int[count];
        for (int i = 0; i < count; i++) {
            // Names follow the pattern prefix plus number, for example /cam_3 and /cam_3-cushion.
            levelImageNames[tier][i] = new StringBuffer().append(tierName).append(i).toString();
            cushionNames[tier][i] = new StringBuffer().append(levelImageNames[tier][i]).append("-cushion").toString();
            shotPaths[tier][i] = Software3D.loadedCameraFOV[i];
        }
        // Matrix entries are 16.16 fixed-point; rows 0..2 are axes, row 3 the origin
        for (int i = 0; i < frameSequence.length; i++) {
            // Each camera index starts as a copy of the loaded camera it maps to.
            Software3D.copy(ballQuads[tier][i], Software3D.loadedCameraMatrix[frameSequence[i]]);
            switch (i) {
                case 4: {
                    ballQuads[tier][i][1][0] = ((ballQuads[tier][i][1][0] ^ rightVector[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][0] * rightVector[0] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][0] * rightVector[0] >> 16);
                    ballQuads[tier][i][1][1] = ((ballQuads[tier][i][1][1] ^ rightVector[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][1] * rightVector[1] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][1] * rightVector[1] >> 16);
                    ballQuads[tier][i][1][2] = ((ballQuads[tier][i][1][2] ^ rightVector[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][2] * rightVector[2] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][2] * rightVector[2] >> 16);
                    ballQuads[tier][i][2][0] = ((ballQuads[tier][i][2][0] ^ rightVector[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][2][0] * rightVector[0] >> 16)
                            : (int) ((long) ballQuads[tier][i][2][0] * rightVector[0] >> 16);
                    ballQuads[tier][i][2][1] = ((ballQuads[tier][i][2][1] ^ rightVector[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][2][1] * rightVector[1] >> 16)
                            : (int) ((long) ballQuads[tier][i][2][1] * rightVector[1] >> 16);
                    ballQuads[tier][i][2][2] = ((ballQuads[tier][i][2][2] ^ rightVector[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][2][2] * rightVector[2] >> 16)
                            : (int) ((long) ballQuads[tier][i][2][2] * rightVector[2] >> 16);
                    ballQuads[tier][i][0][0] = (((ballQuads[tier][i][1][1] ^ ballQuads[tier][i][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][1] * ballQuads[tier][i][2][2] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][1] * ballQuads[tier][i][2][2] >> 16)) - (((ballQuads[tier][i][1][2]
                            ^ ballQuads[tier][i][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][2] * ballQuads[tier][i][2][1] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][2] * ballQuads[tier][i][2][1] >> 16));
                    ballQuads[tier][i][0][1] = (((ballQuads[tier][i][1][2] ^ ballQuads[tier][i][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][2] * ballQuads[tier][i][2][0] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][2] * ballQuads[tier][i][2][0] >> 16)) - (((ballQuads[tier][i][1][0]
                            ^ ballQuads[tier][i][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][0] * ballQuads[tier][i][2][2] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][0] * ballQuads[tier][i][2][2] >> 16));
                    ballQuads[tier][i][0][2] = (((ballQuads[tier][i][1][0] ^ ballQuads[tier][i][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][0] * ballQuads[tier][i][2][1] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][0] * ballQuads[tier][i][2][1] >> 16)) - (((ballQuads[tier][i][1][1]
                            ^ ballQuads[tier][i][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][1] * ballQuads[tier][i][2][0] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][1] * ballQuads[tier][i][2][0] >> 16));
                    ballQuads[tier][i][3][0] = ((ballQuads[tier][i][3][0] ^ rightVector[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][3][0] * rightVector[0] >> 16)
                            : (int) ((long) ballQuads[tier][i][3][0] * rightVector[0] >> 16);
                    ballQuads[tier][i][3][1] = ((ballQuads[tier][i][3][1] ^ rightVector[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][3][1] * rightVector[1] >> 16)
                            : (int) ((long) ballQuads[tier][i][3][1] * rightVector[1] >> 16);
                    ballQuads[tier][i][3][2] = ((ballQuads[tier][i][3][2] ^ rightVector[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][3][2] * rightVector[2] >> 16)
                            : (int) ((long) ballQuads[tier][i][3][2] * rightVector[2] >> 16);
                    break;
                }
                case 5:
                case 6:
                case 7: {
                    ballQuads[tier][i][0][0] = ((ballQuads[tier][i][0][0] ^ backVector[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][0][0] * backVector[0] >> 16)
                            : (int) ((long) ballQuads[tier][i][0][0] * backVector[0] >> 16);
                    ballQuads[tier][i][0][1] = ((ballQuads[tier][i][0][1] ^ backVector[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][0][1] * backVector[1] >> 16)
                            : (int) ((long) ballQuads[tier][i][0][1] * backVector[1] >> 16);
                    ballQuads[tier][i][0][2] = ((ballQuads[tier][i][0][2] ^ backVector[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][0][2] * backVector[2] >> 16)
                            : (int) ((long) ballQuads[tier][i][0][2] * backVector[2] >> 16);
                    ballQuads[tier][i][1][0] = ((ballQuads[tier][i][1][0] ^ backVector[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][0] * backVector[0] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][0] * backVector[0] >> 16);
                    ballQuads[tier][i][1][1] = ((ballQuads[tier][i][1][1] ^ backVector[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][1] * backVector[1] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][1] * backVector[1] >> 16);
                    ballQuads[tier][i][1][2] = ((ballQuads[tier][i][1][2] ^ backVector[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][2] * backVector[2] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][2] * backVector[2] >> 16);
                    ballQuads[tier][i][2][0] = ((ballQuads[tier][i][2][0] ^ backVector[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][2][0] * backVector[0] >> 16)
                            : (int) ((long) ballQuads[tier][i][2][0] * backVector[0] >> 16);
                    ballQuads[tier][i][2][1] = ((ballQuads[tier][i][2][1] ^ backVector[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][2][1] * backVector[1] >> 16)
                            : (int) ((long) ballQuads[tier][i][2][1] * backVector[1] >> 16);
                    ballQuads[tier][i][2][2] = ((ballQuads[tier][i][2][2] ^ backVector[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][2][2] * backVector[2] >> 16)
                            : (int) ((long) ballQuads[tier][i][2][2] * backVector[2] >> 16);
                    ballQuads[tier][i][3][0] = ((ballQuads[tier][i][3][0] ^ backVector[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][3][0] * backVector[0] >> 16)
                            : (int) ((long) ballQuads[tier][i][3][0] * backVector[0] >> 16);
                    ballQuads[tier][i][3][1] = ((ballQuads[tier][i][3][1] ^ backVector[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][3][1] * backVector[1] >> 16)
                            : (int) ((long) ballQuads[tier][i][3][1] * backVector[1] >> 16);
                    ballQuads[tier][i][3][2] = ((ballQuads[tier][i][3][2] ^ backVector[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][3][2] * backVector[2] >> 16)
                            : (int) ((long) ballQuads[tier][i][3][2] * backVector[2] >> 16);
                    break;
                }
                case 8: {
                    ballQuads[tier][i][1][0] = ((ballQuads[tier][i][1][0] ^ leftVector[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][0] * leftVector[0] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][0] * leftVector[0] >> 16);
                    ballQuads[tier][i][1][1] = ((ballQuads[tier][i][1][1] ^ leftVector[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][1] * leftVector[1] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][1] * leftVector[1] >> 16);
                    ballQuads[tier][i][1][2] = ((ballQuads[tier][i][1][2] ^ leftVector[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][2] * leftVector[2] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][2] * leftVector[2] >> 16);
                    ballQuads[tier][i][2][0] = ((ballQuads[tier][i][2][0] ^ leftVector[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][2][0] * leftVector[0] >> 16)
                            : (int) ((long) ballQuads[tier][i][2][0] * leftVector[0] >> 16);
                    ballQuads[tier][i][2][1] = ((ballQuads[tier][i][2][1] ^ leftVector[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][2][1] * leftVector[1] >> 16)
                            : (int) ((long) ballQuads[tier][i][2][1] * leftVector[1] >> 16);
                    ballQuads[tier][i][2][2] = ((ballQuads[tier][i][2][2] ^ leftVector[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][2][2] * leftVector[2] >> 16)
                            : (int) ((long) ballQuads[tier][i][2][2] * leftVector[2] >> 16);
                    ballQuads[tier][i][0][0] = (((ballQuads[tier][i][1][1] ^ ballQuads[tier][i][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][1] * ballQuads[tier][i][2][2] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][1] * ballQuads[tier][i][2][2] >> 16)) - (((ballQuads[tier][i][1][2]
                            ^ ballQuads[tier][i][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][2] * ballQuads[tier][i][2][1] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][2] * ballQuads[tier][i][2][1] >> 16));
                    ballQuads[tier][i][0][1] = (((ballQuads[tier][i][1][2] ^ ballQuads[tier][i][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][2] * ballQuads[tier][i][2][0] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][2] * ballQuads[tier][i][2][0] >> 16)) - (((ballQuads[tier][i][1][0]
                            ^ ballQuads[tier][i][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][0] * ballQuads[tier][i][2][2] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][0] * ballQuads[tier][i][2][2] >> 16));
                    ballQuads[tier][i][0][2] = (((ballQuads[tier][i][1][0] ^ ballQuads[tier][i][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][0] * ballQuads[tier][i][2][1] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][0] * ballQuads[tier][i][2][1] >> 16)) - (((ballQuads[tier][i][1][1]
                            ^ ballQuads[tier][i][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][1][1] * ballQuads[tier][i][2][0] >> 16)
                            : (int) ((long) ballQuads[tier][i][1][1] * ballQuads[tier][i][2][0] >> 16));
                    ballQuads[tier][i][3][0] = ((ballQuads[tier][i][3][0] ^ leftVector[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][3][0] * leftVector[0] >> 16)
                            : (int) ((long) ballQuads[tier][i][3][0] * leftVector[0] >> 16);
                    ballQuads[tier][i][3][1] = ((ballQuads[tier][i][3][1] ^ leftVector[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][3][1] * leftVector[1] >> 16)
                            : (int) ((long) ballQuads[tier][i][3][1] * leftVector[1] >> 16);
                    ballQuads[tier][i][3][2] = ((ballQuads[tier][i][3][2] ^ leftVector[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballQuads[tier][i][3][2] * leftVector[2] >> 16)
                            : (int) ((long) ballQuads[tier][i][3][2] * leftVector[2] >> 16);
                    break;
                }
                default:
                    break;
            }
        }
        Software3D.loadedCameraMatrix = null;
    }

    private void selectIndex(int idx) {
        if (selectedCamera == idx) {
            return;
        }
        selectedCamera = idx;
        setImageIndex(idx);
        savedMatrix = ballQuads[cameraTier][idx];
        int imgIdx = frameSequence[idx];
        Software3D.makeView(viewMatrix, savedMatrix[3], savedMatrix[0], savedMatrix[1], savedMatrix[2]);
        Software3D.makeProjection(projMatrix, smallScreenCamera[cameraTier][imgIdx], largeScreenCamera[cameraTier][imgIdx], shotPaths[cameraTier][imgIdx], zoomFactor);
        Software3D.setCamera(viewMatrix, projMatrix, savedMatrix[3]);
        if (idx == 0) {
            VecMath.norm2d(forwardAxis, savedMatrix[1]);
            drawBand(currentOffset, true);
        } else {
            VecMath.norm2d(forwardAxis, savedMatrix[2]);
            drawBand(0, false);
        }
        VecMath.norm2d(sideAxis, ballQuads[cameraTier][idx][0]);
    }

    private static int findNearestPoint(int ballIdx, int[] dir, boolean reverse) {
        int minLength = Integer.MAX_VALUE;
        int bestIdx = ballIdx;
        for (int i = 0; i < GameLogic.numBalls; i++) {
            if ((GameLogic.inplay & 1 << i) != 0 && i != ballIdx) {
                screenPoint[0] = GameLogic.ballPos[i][0] - GameLogic.ballPos[ballIdx][0];
                screenPoint[1] = GameLogic.ballPos[i][1] - GameLogic.ballPos[ballIdx][1];
                int length = VecMath.norm2d(screenPoint, screenPoint);
                int dotProd = (((screenPoint[0] ^ dir[0]) & 0x8000000) != 0 ? -(int) ((long) -screenPoint[0] * dir[0] >> 16)
                        : (int) ((long) screenPoint[0] * dir[0] >> 16)) + (((screenPoint[1] ^ dir[1]) & 0x8000000) != 0
                        ? -(int) ((long) -screenPoint[1] * dir[1] >> 16) : (int) ((long) screenPoint[1] * dir[1] >> 16));
                if (reverse) {
                    dotProd = -dotProd;
                }
                // 46341 is about cos(45 degrees) in 16.16 fixed point
                if (dotProd >= 46341 && length < minLength) {
                    minLength = length;
                    bestIdx = i;
                }
            }
        }
        return bestIdx;
    }

    private static void computeDirection(int[] curPos, int[] resultDir) {
        resultDir[0] = rayDirection[0] - rayOrigin[0];
        resultDir[1] = rayDirection[1] - rayOrigin[1];
        VecMath.norm2d(resultDir, resultDir);
        int alignment = (((resultDir[0] ^ vecAim[0]) & 0x8000000) != 0 ? -(int) ((long) -resultDir[0] * vecAim[0] >> 16)
                : (int) ((long) resultDir[0] * vecAim[0] >> 16)) + (((resultDir[1] ^ vecAim[1]) & 0x8000000) != 0
                ? -(int) ((long) -resultDir[1] * vecAim[1] >> 16) : (int) ((long) resultDir[1] * vecAim[1] >> 16));
        if (panelTop != -1 && alignment > 16384) {
            Geometry.getShotCushionPosition(curPos, rayOrigin, resultDir);
        } else {
            resultDir[0] = projectedPoint[0] - GameLogic.ballPos[0][0];
            resultDir[1] = projectedPoint[1] - GameLogic.ballPos[0][1];
            VecMath.norm2d(resultDir, resultDir);
            curPos[0] = projectedPoint[0];
            curPos[1] = projectedPoint[1];
        }
    }

    private static int findNearestKeyframe(int[] pos, int imgIdx, int candIdx) {
        int minDist = Integer.MAX_VALUE;
        int bestFrame = 0;
        for (int i = 1; i < 8; i++) {
            VecMath.norm2d(worldPoint, ballQuads[cameraTier][i][2]);
            if (i == 1 || i == 8) {
                screenPoint[0] = ballQuads[cameraTier][i][3][0] + (((worldPoint[0] ^ Geometry.cBallRadius * 3 / 4) & 0x8000000) != 0
                        ? -(int) ((long) -worldPoint[0] * (Geometry.cBallRadius * 3 / 4) >> 16)
                        : (int) ((long) worldPoint[0] * (Geometry.cBallRadius * 3 / 4) >> 16));
                screenPoint[1] = ballQuads[cameraTier][i][3][1] + (((worldPoint[1] ^ Geometry.cBallRadius * 3 / 4) & 0x8000000) != 0
                        ? -(int) ((long) -worldPoint[1] * (Geometry.cBallRadius * 3 / 4) >> 16)
                        : (int) ((long) worldPoint[1] * (Geometry.cBallRadius * 3 / 4) >> 16));
            } else {
                screenPoint[0] = ballQuads[cameraTier][i][3][0] + (((worldPoint[0] ^ Geometry.cBallDiameter) & 0x8000000) != 0
                        ? -(int) ((long) -worldPoint[0] * Geometry.cBallDiameter >> 16)
                        : (int) ((long) worldPoint[0] * Geometry.cBallDiameter >> 16));
                screenPoint[1] = ballQuads[cameraTier][i][3][1] + (((worldPoint[1] ^ Geometry.cBallDiameter) & 0x8000000) != 0
                        ? -(int) ((long) -worldPoint[1] * Geometry.cBallDiameter >> 16)
                        : (int) ((long) worldPoint[1] * Geometry.cBallDiameter >> 16));
            }
            screenPoint[0] = pos[0] - screenPoint[0];
            screenPoint[1] = pos[1] - screenPoint[1];
            int dist = VecMath.dot2d(screenPoint, screenPoint);
            if (dist < minDist) {
                minDist = dist;
                bestFrame = i;
            }
        }
        return bestFrame;
    }

    /**
     * Draws the frame of a bar indicator with an arrow above and below it.
     * @param graphics The graphics buffer
     * @param indicator The indicator geometry
     */
    private static void drawPanel(Graphics graphics, ClipRect indicator) {
        if(ImageSequence.clipSet) {
            graphics.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
            ImageSequence.clipSet = false;
        }

        GfxUtils.setColor(graphics, 0);
        graphics.fillRect(indicator.x0, indicator.y0,
            indicator.w, indicator.h);

        // Draw the side lines
        GfxUtils.setColor(graphics, 0x00429e);
        graphics.drawLine(indicator.x0+1, indicator.y0,
            indicator.x0+1,
            indicator.y0 + indicator.h);

        graphics.drawLine(indicator.x0+indicator.w - 2,
            indicator.y0,
            indicator.x0+indicator.w - 2,
            indicator.y0 + indicator.h);

        arrowSprites[0].drawImage(graphics, upHeld? 1: 0,
            indicator.x0,
            indicator.y0 - arrowSprites[0].getRectHeight(0));

        arrowSprites[1].drawImage(graphics, downHeld? 1: 0,
            indicator.x0, indicator.y0 + indicator.h);
    }

    /**
     * Draws the power bar.
     * @param graphics The double buffer for rendering
     */
    private void drawPowerBar(Graphics graphics) {
        listRect.x0 = (short) FixedPoint.linearInterpolate(fadeLevel,
            -listRect.w,
            BaseScreen.getScaledX(4));

        // This is the fixed size of the control
        listRect.w = arrowSprites[0].getRectWidth(0);
        
        drawPanel(graphics, listRect);

        if(ImageSequence.clipSet) {
            graphics.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
            ImageSequence.clipSet = false;
        }

        // Number of filled segments, rounded from 16.16 fixed point
        int filled = roundToUnit(fp_power_dx, 28) * 28 + 64;
        filled = filled < 0? -(-filled >> 16): filled >> 16;
        filled = filled < 0? 0: filled > 28? 28: filled;

        for(int i = 0; i < 28; i++) {
            // Position of the segment as a 16.16 fraction of 27
            int fraction = (int) (((long) (i < 0? -(-i << 16): i << 16) << 16)
                / 1769472L);

            int color;

            if(i < filled) {
                // Blend the colour along the bar
                color = GfxUtils.lerpColour(fraction, 0x5e080f, 0xff0214);
            } else {
                color = 0x3f3f3f;
            }

            GfxUtils.setColor(graphics, 0x1f1f1f);
            graphics.drawRect(listRect.x0 + 2,
                listRect.y0 +
                ((28 - i - 1) * rowHeight),
                listRect.w - 5,
                rowHeight);

            GfxUtils.setColor(graphics, color);
            graphics.fillRect(listRect.x0 + 3,
                listRect.y0 +
                ((28 - i - 1) * rowHeight) + 1,
                listRect.w - 6,
                rowHeight - 1);
        }
    }

    private static void drawAimGrid(Graphics g) {
        int cueBallSize = ballSpinImage.getRectWidth(0) / 7;
        int halfWidth = (ballSpinImage.getRectWidth(0) - cueBallSize) >> 1;
        int halfHeight = (ballSpinImage.getRectHeight(0) - cueBallSize) >> 1;
        int offsetX = 0;

        if((game.gameType == 8 &&
            transitionState == 1)
            || (frameCount != 3 && frameCount != 4 &&
            transitionState == 2) ||
            (game.gameType == 2 &&
            game.currentState == 3 &&
            transitionState == 1) ||
            (game.currentState == 4 &&
            frameCount != 3 && transitionState == 2)) {
            offsetX = FixedPoint.linearInterpolate(fadeLevel,
                -ballSpinImage.getRectWidth(0), 0);
        }

        // Draw the background
        ballSpinImage.drawImage(g, GameLogic.awkwardCueing? 1: 0, offsetX, 0);

        if(ImageSequence.clipSet) {
            g.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
            ImageSequence.clipSet = false;
        }

        // Spin as a grid cell, rounded from 16.16 fixed point
        int spinCol = roundToUnit(fp_spin_dx, 3) << 2 < 0?
            -(-(roundToUnit(fp_spin_dx, 3) << 2) >> 16):
            roundToUnit(fp_spin_dx, 3) << 2 >> 16;
        int spinRow = -roundToUnit(fp_spin_dy, 3) << 2 < 0?
            -(-(-roundToUnit(fp_spin_dy, 3) << 2) >> 16):
            -roundToUnit(fp_spin_dy, 3) << 2 >> 16;

        spinCol = spinCol < -3? -3: spinCol > 3? 3: spinCol;
        spinRow = spinRow < -3? -3: spinRow > 3? 3: spinRow;

        for(int row = -3; row < 4; row++) {
            for(int col = 0; col < (7 -((row < 0? -row: row) << 1)); col++) {

                int cellX = halfWidth + (col * cueBallSize) -
                    (cueBallSize*
                    (3-(row < 0? -row: row)))
                    + offsetX;
                int cellY = halfHeight + row * cueBallSize;

                // Mark the cell of the current spin
                if((spinCol == (col-(3-(row < 0? -row: row)))) && (spinRow == row)) {

                    // Draw a crosshair image if one exists.
                    if(crosshairSprite != null) {
                        crosshairSprite.drawImage(g, 0, cellX, cellY);
                    } else {
                        // Without an image, draw a plain square
                        GfxUtils.setColor(g, 0x00ff00);
                        g.fillRect(cellX, cellY, cueBallSize, cueBallSize);
                        GfxUtils.setColor(g, 0);
                        g.drawRect(cellX, cellY, cueBallSize, cueBallSize);
                    }
                }
            }
        }
    }

    /**
     * Draws the level indicator.
     * @param g The graphics instance for double buffering
     */
    private void drawLevelBar(Graphics g) {
        int position = fadeLevel;
        if(lineCount == 0) {
            int offset = currentOffset + scrollBase < 0?
                -(currentOffset + scrollBase):
                currentOffset + scrollBase;
            int scaled = (offset < 0?
                -(-offset << 16):
                offset << 16) / footerRect.h;
            position = scaled < position? scaled: position;
        }

        int end = arrowSprites[0].getRectWidth(0) + BaseScreen.getScaledX(4);
        footerRect.x0 = (short) FixedPoint.linearInterpolate(position, -BaseScreen.getScaledX(4), end);

        System.out.println(" aimClipRect.x0 = " + footerRect.x0);

        footerRect.w = arrowSprites[0].getRectWidth(0);
        drawPanel(g, footerRect);

        if(flashOn && FrontEnd.oneTimeShowControls &&
            transitionState == 0 && game.fp_state_time < 0x50000) {
            GfxUtils.setColor(g, 0xffff00);

            if(ImageSequence.clipSet) {
                g.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
                ImageSequence.clipSet = false;
            }

            // Highlight frame around the bar and its arrows
            g.drawRect(footerRect.x0 - BaseScreen.getScaledX(3),
                footerRect.y0 -
                arrowSprites[0].getRectHeight(0) - BaseScreen.getScaledY(3),
                footerRect.w + BaseScreen.getScaledX(6),
                footerRect.h +
                (arrowSprites[0].getRectHeight(0) << 1)
                + BaseScreen.getScaledY(6));
        }

        // Fill in the level indicators
        int levels = lineStart + 1;

        if(ImageSequence.clipSet) {
            g.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
            ImageSequence.clipSet = false;
        }

        for(int level = 0; level < 4; level++) {

            // Each element is a unique color
            int color = 0;
            if(level < levels) {
                switch(level) {
                    case 0:
                        color = 0x03bcc1;
                        break;
                    case 1:
                        color = 0x24ffc9;
                        break;
                    case 2:
                        color = 0x22ff7c;
                        break;
                    case 3:
                        color = 0x24ff48;
                        break;
                    default:
                        break;
                }
            } else {
                color = 0x3f3f3f;
            }

            GfxUtils.setColor(g, 0x00);
            g.drawRect(footerRect.x0 + 2,
                footerRect.y0 +
                ((4 - level - 1) * lineHeight),
                footerRect.w - 5, lineHeight);

            GfxUtils.setColor(g, color);
            g.fillRect(footerRect.x0 + 3,
                footerRect.y0 +
                ((4 - level - 1) * lineHeight) + 1,
                footerRect.w - 6, lineHeight - 1);
        }
    }

    /**
     * Draws the timer bar at the bottom of the screen, or a notice in
     * its place.
     */
    private static void drawTimer(Graphics g, int remaining) {
        if(GameLogic.aiPlayer) {
            return;
        }

        // The message string
        String message;
        int time;
        int adjusted;
        int seconds;
        int limit = 5;

        // This mode counts up and shows minutes and seconds
        if(GameLogic.gameType == 2) {
            time = 10;
            limit = -1;

            adjusted = remaining + 999;
            seconds = adjusted / 1000;
            int secondsPart = (remaining / 1000) % 60;
            int minutes = (GameLogic.challengeTime / 60000);
            message = new StringBuffer().
                append(Application.formatNumber(minutes, 2, '0')).
                append(":").
                append(Application.formatNumber(secondsPart, 2, '0')).toString();
        } else {
            time = GameLogic.getShotClockTime();
            adjusted = time - remaining + 999;
            seconds = adjusted / 1000;

            message = Application.formatNumber(seconds, 2, '0');
        }

        int barWidth = (gfxTimer != null?
            (int)gfxTimer.getRectWidth(0): labelWidth);

        short fontHeight = ScreenStack.fontSmall.getFontHeight();

        short barHeight = (gfxTimer != null?
            gfxTimer.getRectHeight(0): fontHeight);

        int barY = displayHeight - ((barHeight) + footerHeight);

        int centeredX = (displayWidth - barWidth) / 2;
        int blinkWidth = (ScreenStack.fontSmall.getTextWidth(message) + 4)
            > indentX?
            (ScreenStack.fontSmall.getTextWidth(message) + 4): indentX;

        if(GameLogic.timeout) {
            GfxUtils.setColor(g, successColour);
            g.fillRect(centeredX, barY, barWidth, barHeight);

            message = new StringBuffer().
                append("").
                append(MultiLingual.get(176)).
                append("").toString();

            int mw = ScreenStack.fontSmall.getTextWidth(message);
            int my = barY + ((barHeight - fontHeight) / 2);

            ScreenStack.fontSmall.drawText(g, message, (displayWidth - mw) / 2, my, visibleRect);
            return;
        }

        if(gfxTimer != null) {
            gfxTimer.drawImage(g, 0, centeredX, barY);
        } else {
            // If no timer bar image is set, then paint rects
            GfxUtils.setColor(g, panelColour);
            g.fillRect(centeredX, barY, barWidth, barHeight);
        }

        // Length of the filled part of the bar
        int measure = (((barWidth - blinkWidth) * (time -
            adjusted)) / time);

        // Warning colour near the limit
        if(seconds <= limit && flashOn) {
            GfxUtils.setColor(g, textColour);
        } else {
            GfxUtils.setColor(g, highlightColour);
        }

        if(GameLogic.gameType == 2) {
            centeredX = (displayWidth -
                ScreenStack.fontSmall.getTextWidth(message)) / 2;
        } else {
            g.fillRect(centeredX + blinkWidth,
                barY + 4, measure, barHeight - 8);
        }
        
        barY += (barHeight - fontHeight) / 2;

        ScreenStack.fontSmall.drawText(g, message,
            centeredX + 1, barY, visibleRect);
    }

    private static void drawTriangle(Graphics graphics, int p1z, int p1y,
        int p2z, int p2y, int p3z, int p3y, int rgb) {
        if(ImageSequence.clipSet) {
            graphics.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
            ImageSequence.clipSet = false;
        }

        GfxUtils.setColor(graphics, rgb);
        GfxUtils.drawTriangle(graphics, p1z, p1y, p2z, p2y, p3z, p3y);

        // Draw the outline.
        GfxUtils.setColor(graphics, 0);
        graphics.drawLine(p1z, p1y, p2z, p2y);
        graphics.drawLine(p2z, p2y, p3z, p3y);
        graphics.drawLine(p3z, p3y, p1z, p1y);
    }

    private static void drawMessage(Graphics g, boolean blink) {

        // Nothing is drawn while a dialog is open or when not asked to
        if(dialogOpen || !blink) {
            return;
        }

        String message;

        // In this mode the message goes to the bottom of the screen
        if(GameLogic.gameType == 1 && game.currentState == 0) {
            message = new StringBuffer().
                append("").
                append(MultiLingual.get(169)).
                append("").toString();
            drawCenteredText(g, menuFont, message,
                (BaseScreen.displayHeight >> 1) -
                menuFont.getFontHeight());
        } else {
            message = new StringBuffer().
                append("").
                append(MultiLingual.get(169)).
                append("").toString();
            drawCenteredText(g, menuFont, message, messageLine);
        }
    }

    public static void setupPlayerNames() {
        if(GameLogic.playerMode == 0) {

            if(GameLogic.gameType != 1) {
                strPlayerName[0] = new StringBuffer().
                    append("").
                    append(MultiLingual.get(202)).
                    append("").toString();
                
                strPlayerName[1] = new StringBuffer().
                    append("").
                    append(MultiLingual.get(203)).
                    append("").toString();

                for(int i = 0; i < GameLogic.numPlayers; i++) {
                    playerNameWidth[i] = ScreenStack.fontSmallTight.getTextWidth(strPlayerName[i]);
                }

                return;
            }
            strPlayerName[0] = "BREAK";
            strPlayerName[1] = "";
        } else {
            strPlayerName[0] = VersusScreen.playerNames[GameLogic.playerCharacter];

            if(FrontEnd.gameType == 3) {
                String temp = new StringBuffer().
                    append("").
                    append(MultiLingual.get(205)).
                    append("").toString();
                
                strPlayerName[1] = temp;
            } else {
                if(GameLogic.gameType == 2) {
                    strPlayerName[1] = "$game.playername.fastestbreak$";
                } else if(GameLogic.gameType == 1) {
                    strPlayerName[1] = "PRACTICE";
                } else {
                    if(FrontEnd.gameType == 1) {
                        strPlayerName[1] = VersusScreen.playerNames[GameLogic.opponentCharacter];
                    } else {
                        strPlayerName[0] = new StringBuffer().
                            append("").
                            append(MultiLingual.get(202)).
                            append("").toString();

                        strPlayerName[1] = VersusScreen.playerNames[GameLogic.opponentCharacter];
                    }
                }
            }
        }

        playerNameWidth[0] = ScreenStack.fontSmallTight.getTextWidth(strPlayerName[0]);
        playerNameWidth[1] = ScreenStack.fontSmallTight.getTextWidth(strPlayerName[1]);
    }

    /**
     * Shows the same label for both players, or only for the first one.
     */
    public static void setPlayerNameForReplay(boolean first) {
        String breaking = new StringBuffer().
                    append("").
                    append(MultiLingual.get(205)).
                    append("").toString();


        strPlayerName[0] = breaking;
        playerNameWidth[0] = ScreenStack.fontSmallTight.getTextWidth(strPlayerName[0]);

        // Only one label when the flag is set
        if(first) {
            strPlayerName[1] = "";
            playerNameWidth[1] = 0;
        } else {
            strPlayerName[1] = breaking;
            playerNameWidth[1] = ScreenStack.fontSmallTight.getTextWidth(strPlayerName[0]);
        }
    }

    public static void updateScoreText() {
        for(int i = 0; i < GameLogic.numPlayers; i++) {
            scorePoints[i] = new StringBuffer().
                append("").
                append(GameLogic.playerScore[i]).
                toString();
        }

        if(GameLogic.gameType == 0) {
            strScore = new StringBuffer().
                append("").
                append(playerGames[0]).
                append("(").
                append(numFrames).
                append(")").
                append(playerGames[1]).
                toString();
        } else {
            strScore = "";
        }
    }

	// Times and fades are 16.16 fixed point: 65536 is 1.0
	private void paintOverlay(Graphics graphics) {
		Graphics bgGraphics = graphics;
		int panelHeight = displayHeight - footerHeight;
		int lineH = softKeyHeight;
		if (game.currentState != 0) {
			FrontEnd.gfxBar.drawImage(bgGraphics, 0, 0, panelHeight);
			panelHeight -= lineH;
		}
		Graphics textGraphics;
		int fontIndex;
		String footer;
		int panelWidth;
		int textLineH;
		int textOffset;
		if (dialogOpen) {
			fadeAmount = 0;
			if (shownTitle != null) FrontEnd.instance.drawButton(bgGraphics, 0, shownTitle, panelHeight, lineH, 0, titleIcon);
			textGraphics = bgGraphics;
			fontIndex = 1;
			footer = shownFooter;
			panelWidth = panelHeight;
			textLineH = lineH;
			textOffset = 0;
			if (footer != null) FrontEnd.instance.drawButton(textGraphics, fontIndex, footer, panelWidth, textLineH, textOffset, footerIcon);
		} else {
			fadeAmount = 65536 - fadeLevel;
			if (game.fp_state_time > 196608) {
				if ((fadeAmount = game.fp_state_time - 196608 < 0 ? 0
						: game.fp_state_time - 196608 > 65536 ? 65536 : game.fp_state_time - 196608) == 65536) {
					titleChanged = false;
					footerChanged = false;
				}
			}
			if (shownTitle != null) {
				FrontEnd.instance.drawButton(bgGraphics, 0, shownTitle, panelHeight, lineH, titleChanged ? fadeAmount : 65536,
						titleIcon);
			}
			if (shownFooter != null) {
				textGraphics = bgGraphics;
				fontIndex = 1;
				footer = shownFooter;
				panelWidth = panelHeight;
				textLineH = lineH;
				textOffset = footerChanged ? fadeAmount : 65536;
				FrontEnd.instance.drawButton(textGraphics, fontIndex, footer, panelWidth, textLineH, textOffset, footerIcon);
			}
		}

		if (game.currentState != 0) {
			Graphics sceneGraphics = graphics;
			int stepEnabled = GameLogic.gameType != 2 && GameLogic.gameType != 1 ? 1 : 0;
			short fontHeight = ScreenStack.fontSmallTight.getFontHeight();
			int centreY;
			int centreY2 = (centreY = displayHeight - footerHeight) + ((footerHeight - fontHeight) / 2);
			int rowY = centreY + ((footerHeight - gfxTurnIndicator.getRectHeight(0)) / 2);
			int leftIdx = GameLogic.numPlayers <= 2 ? 0 : GameLogic.playerTurn;
			int rightIdx = GameLogic.numPlayers <= 2 ? 1 : game.getNextPlayer();
			int markerOnLeft = GameLogic.numPlayers <= 2 && GameLogic.playerTurn != 0 ? 0 : 1;

			short leftW = ScreenStack.fontSmallTight.getTextWidth(strPlayerName[leftIdx]);
			dirtyRect.x0 = (short) (BaseScreen.getScaledX(78) - leftW);
			dirtyRect.y0 = (short) centreY2;
			dirtyRect.w = (short) displayWidth;
			dirtyRect.h = (short) footerHeight;

			ScreenStack.fontSmallTight.drawText(sceneGraphics, strPlayerName[leftIdx], dirtyRect.x0, dirtyRect.y0, dirtyRect);

			if (stepEnabled != 0) {
				ScreenStack.fontSmallTight.getTextWidth(strPlayerName[rightIdx]);
				dirtyRect.x0 = (short) (displayWidth - BaseScreen.getScaledX(78));
				dirtyRect.y0 = (short) centreY2;

				ScreenStack.fontSmallTight.drawText(sceneGraphics, strPlayerName[rightIdx], dirtyRect.x0, dirtyRect.y0,
						dirtyRect);
			}

			short hintW = ScreenStack.fontSmallTight.getTextWidth(scorePoints[leftIdx]);
			dirtyRect.x0 = (short) (BaseScreen.getScaledX(103) - hintW);
			dirtyRect.y0 = (short) centreY2;

			ScreenStack.fontSmallTight.drawText(sceneGraphics, scorePoints[leftIdx], dirtyRect.x0, dirtyRect.y0, dirtyRect);

			if (stepEnabled != 0) {
				ScreenStack.fontSmallTight.getTextWidth(scorePoints[rightIdx]);
				dirtyRect.y0 = (short) centreY2;
				dirtyRect.x0 = (short) (displayWidth - BaseScreen.getScaledX(103));

				ScreenStack.fontSmallTight.drawText(sceneGraphics, scorePoints[rightIdx], dirtyRect.x0, dirtyRect.y0,
						dirtyRect);
			}

			if (GameLogic.gameType != 2) {
				short subW = ScreenStack.fontSmallTight.getTextWidth(strScore);
				dirtyRect.x0 = (short) (displayWidth / 2 - subW / 2);
				dirtyRect.y0 = (short) centreY2;

				ScreenStack.fontSmallTight.drawText(sceneGraphics, strScore, dirtyRect.x0, dirtyRect.y0, dirtyRect);
			}

			if (markerOnLeft != 0) {
				dirtyRect.x0 = (short) (0 + BaseScreen.getScaledX(1));
				dirtyRect.y0 = (short) rowY;
				dirtyRect.w = gfxTurnIndicator.getRectWidth(0);
				dirtyRect.h = gfxTurnIndicator.getRectHeight(0);

				gfxTurnIndicator.drawImage(sceneGraphics, 0, dirtyRect.x0, dirtyRect.y0);
			} else {
				dirtyRect.x0 = (short) (displayWidth
						- BaseScreen.getScaledX(1) - gfxTurnIndicator.getRectWidth(1));
				dirtyRect.y0 = (short) rowY;
				dirtyRect.w = gfxTurnIndicator.getRectWidth(0);
				dirtyRect.h = gfxTurnIndicator.getRectHeight(0);

				gfxTurnIndicator.drawImage(sceneGraphics, 1, dirtyRect.x0, dirtyRect.y0);
			}
		}

		Graphics g = graphics;
		GameScreen screen = this;
		int gapPx = ScreenStack.font.getFontHeight() * 5;
		short menuHeight = ScreenStack.fontSmall.getFontHeight();
		int yHigh = messageLine - (menuHeight << 1);

		if (game.isShotClockActive()) {
			switch (game.currentState) {
				case 2:
				case 3:
				case 4:
				case 8:
					drawTimer(g, GameLogic.shotClock);
					break;
				default:
					break;
			}
		}

		if (GameLogic.challengeTime >= 0) {
			switch (game.currentState) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					drawTimer(g, GameLogic.challengeTime);
					break;
				default:
					break;
			}
		}

		switch (game.currentState) {
			case 0:
				if ((GameLogic.gameType == 0 || GameLogic.gameType == 1 || GameLogic.gameType == 2)
						&& FrontEnd.gameType != 0) {
					if (GameLogic.gameType != 2) {
						drawScoreboard(g);
					}
					bottomLayout.clipRect.y0 = (short) (displayHeight / 2);
					bottomLayout.clipRect.h = (short) (messageLine - bottomLayout.clipRect.y0);
					if (introShown) {
						bottomLayout.paint(g);
					}
				}
				drawMessage(g, flashOn);
				break;
			case 1:
				if (!GameLogic.gameOver && GameLogic.gameType == 2 && GameLogic.scoreRequired != 0) {
					drawCenteredText(
							g,
							ScreenStack.fontSmall,
							new StringBuffer().append("").append(MultiLingual.get(280)).append("")
									.toString(),
							displayHeight - menuHeight * 5);
				}

				int pieceX = displayWidth - VersusScreen.gfxSelectedPortraits.getRectWidth(0) >> 1;
				int pieceY = (displayHeight
						- VersusScreen.gfxSelectedPortraits.getRectHeight(0) >> 1)
						- menuHeight;
				VersusScreen.gfxSelectedPortraits.drawImage(g, GameLogic.playerTurn, pieceX,
						pieceY);
				drawCenteredText(g, ScreenStack.font,
						strPlayerName[GameLogic.playerTurn], pieceY
								+ VersusScreen.gfxSelectedPortraits.getRectHeight(0) + 4);

				BitmapFont fontYellow = ScreenStack.font;
				if (GameLogic.freeBall) {
					drawCenteredText(g, fontYellow,
							new StringBuffer().append("").append(MultiLingual.get(232)).append("")
									.toString(), yHigh);
				} else if (GameLogic.snookered) {
					drawCenteredText(g, fontYellow,
							new StringBuffer().append("").append(MultiLingual.get(167)).append("")
									.toString(), yHigh);
				} else if (GameLogic.moveCueBall) {
					drawCenteredText(g, fontYellow,
							new StringBuffer().append("").append(MultiLingual.get(233)).append("")
									.toString(), yHigh);
				}

				if (elapsedMs > 8192 || transitionState == 0 || transitionState == 2) {
					if (GameLogic.gameOver) {
						drawCenteredText(g, ScreenStack.fontSmall,
								new StringBuffer().append("").append(MultiLingual.get(168)).append("")
										.toString(),
								messageLine);
					} else if (transitionState == 0) {
						drawMessage(g, flashOn);
					}
				}
				break;
			case 2:
				screen.drawLevelBar(g);
				if (GameLogic.aiPlayer) {
					if (predictedStroke) {
						int freq = Application.fp_deltatime;
						int fhz = (freq != 0)
								? (int) (0x100000000L / freq)
								: 0;
						screen.countdown = ((fhz < 0) ? -((-fhz) >> 16)
								: (fhz >> 16)) << 1;
						predictedStroke = false;
					}
					if (screen.countdown > 0) {
						drawCenteredText(
								g,
								ScreenStack.font,
								new StringBuffer().append("").append(MultiLingual.get(237)).append("")
										.toString(), yHigh);
						screen.countdown--;
					}
				}
				break;
			case 3:
				drawAimGrid(g);
				if (GameLogic.aiPlayer) {
					if (predictedStroke) {
						int freq2 = Application.fp_deltatime;
						int fhz2 = (freq2 != 0) ? (int) (0x100000000L / freq2)
								: 0;
						screen.countdown = ((fhz2 < 0) ? -((-fhz2) >> 16)
								: (fhz2 >> 16)) << 1;
						predictedStroke = false;
					}
					if (screen.countdown > 0) {
						drawCenteredText(
								g,
								ScreenStack.font,
								new StringBuffer().append("").append(MultiLingual.get(237)).append("")
										.toString(), yHigh);
						screen.countdown--;
					}
				}
				break;
			case 4:
				drawAimGrid(g);
				screen.drawPowerBar(g);
				break;
			case 5:
				GameLogic.processBonus();
				if (GameLogic.numBonuses > 0) {
					int textY = displayHeight / 2 - menuHeight
							/ 2;
					drawCenteredText(
							g,
							graphicsContext,
							new StringBuffer().append("").append(MultiLingual.get(281)).append("")
									.toString(), textY);
					drawCenteredText(
							g,
							graphicsContext,
							new StringBuffer().append("+")
									.append(GameLogic.bonusValues[GameLogic.currentBonus]).append(" ")
									.append(MultiLingual.get(282)).append("")
									.toString(),
							textY + menuHeight);
				}
				break;
			case 6:
				if (FrontEnd.gameType == 3) {
					if (transitionState == 0) {
						drawMessage(g, flashOn);
					}
				} else {
					drawScoreboard(g);
					if (GameLogic.gameType != 0) {
						drawMessage(g, flashOn);
					} else if (transitionState == 0
							&& game.fp_state_time > 81920) {
						if (GameLogic.gameType == 0 && GameLogic.gameOver
								&& !GameLogic.gameConceded && !GameLogic.aiPlayer
								&& FrontEnd.gameType != 3) {
							drawCenteredText(
									g,
									ScreenStack.fontSmall,
									new StringBuffer().append("")
											.append(MultiLingual.get(168)).append("").toString(),
									messageLine);
						} else {
							drawMessage(g, flashOn);
						}
					}
				}
				break;

			case 8:
				int col = flashOn ? 16711708 : 13107983;
				int dir;
				if (modeIndex == 0) {
					int y = FixedPoint.linearInterpolate(fadeLevel, displayHeight,
							displayHeight - footerHeight - barSize);
					drawTriangle(g, (displayWidth / 2) - (barSize / 2),
							y, (displayWidth / 2) + (barSize / 2), y,
							displayWidth / 2, y + barSize, col);
				}
				if (modeIndex == 1 || modeIndex == 2) {
					dir = FixedPoint.linearInterpolate(fadeLevel, -barSize, 0);
					drawTriangle(g, (displayWidth / 2) - (barSize / 2),
							dir + barSize, (displayWidth / 2)
									+ (barSize / 2), dir + barSize,
							displayWidth / 2, dir, col);
				}
				if (modeIndex == 1 || modeIndex == 2 || modeIndex == 0) {
					dir = FixedPoint.linearInterpolate(fadeLevel, -barSize, 0);
					int x = FixedPoint.linearInterpolate(fadeLevel, displayWidth + barSize,
							displayWidth);
					drawTriangle(g, dir + barSize,
							(displayHeight / 2) - (barSize / 2), dir + barSize,
							(displayHeight / 2) + (barSize / 2), dir,
							displayHeight / 2, col);
					drawTriangle(g, x - barSize,
							(displayHeight / 2) - (barSize / 2), x
									- barSize, (displayHeight / 2)
									+ (barSize / 2), x, displayHeight / 2, col);
				}
				break;
			case 9:
				drawCircle(g, GameLogic.ballPos[lastSlot][0],
						GameLogic.ballPos[lastSlot][1], Geometry.cBallRadius,
						Geometry.cBallRadius << 1, lightColor(0));
				break;
			case 10:
				drawCircle(g, GameLogic.ballPos[lastSlot][0],
						GameLogic.ballPos[lastSlot][1], Geometry.cBallRadius,
						Geometry.cBallRadius * 3 / 2, lightColor(0));
				break;
			case 11:
				if (transitionState == 2 || game.fp_state_time > 32768) {
					messageBox.paint(g);
					if (game.fp_state_time > 65536) {
						drawMessage(g, flashOn);
					}
				}
				break;
			case 12:
				if (game.fp_state_time > 32768) {
					if (!dialogOpen) {
						if (FrontEnd.gameType == 1
								&& GameLogic.gameType != 2) {
							drawScoreboard(g);
						} else {
							messageBox.paint(g);
						}
					}
					if (game.fp_state_time > 65536) {
						drawMessage(g, flashOn);
					}
				}
				break;
			case 13:
				int step = Application.fp_deltatime;
				if ((messageTimer += step) > 65536) {
					messageTimer = 0;
				}
				int amp = (int) (((long) messageTimer << 16) / 65536L);
				int sign = Geometry.cBallRadius ^ amp;
				int scale = (sign & 0x8000000) != 0
						? -(int) ((long) -Geometry.cBallRadius * amp >> 16)
						: (int) ((long) Geometry.cBallRadius * amp >> 16);
				int radius = Geometry.cBallRadius + scale;
				if (GameLogic.nominatedBall != -1) {
					drawCircle(g, GameLogic.ballPos[GameLogic.nominatedBall][0],
							GameLogic.ballPos[GameLogic.nominatedBall][1], Geometry.cBallRadius, radius, lightColor(0));
				}
				break;
			case 14:
				int step2 = Application.fp_deltatime;
				if ((messageTimer += step2) > 65536) {
					messageTimer = 0;
				}
				int amp2 = (int) (((long) messageTimer << 16) / 65536L);
				int sign2 = Geometry.cBallRadius ^ amp2;
				int scale2 = (sign2 & 0x8000000) != 0
						? -(int) ((long) -Geometry.cBallRadius * amp2 >> 16)
						: (int) ((long) Geometry.cBallRadius * amp2 >> 16);
				int radius2 = Geometry.cBallRadius + scale2;
				int scale3 = (sign2 & 0x8000000) != 0
						? -(int) ((long) -Geometry.cBallRadius * amp2 >> 16)
						: (int) ((long) Geometry.cBallRadius * amp2 >> 16);
				if (GameLogic.nominatedPocket != -1) {
					drawCircle(g, Geometry.posPocket[GameLogic.nominatedPocket][0], Geometry.posPocket[GameLogic.nominatedPocket][1],
							Geometry.cBallRadius, radius2, lightColor(0));
					drawCircle(g, Geometry.posPocket[GameLogic.nominatedPocket][0], Geometry.posPocket[GameLogic.nominatedPocket][1],
							Geometry.cBallRadius, scale3, lightColor(0));
				}
				break;
			case 15:
				drawScoreboard(g);
				if (game.fp_state_time > 327680) {
					statusText = "";
					transitionToNextState(afterChatState);
				}
				drawMessage(g, flashOn);
				break;
			case 16:
				GfxUtils.fillRect(g, 0, layoutManager.clipRect.x0, layoutManager.clipRect.y0,
						layoutManager.clipRect.w, layoutManager.clipRect.h);
				layoutManager.paint(g);
				if (game.fp_state_time > 65536) {
					drawMessage(g, flashOn);
				}
				break;
			case 17:
				drawScoreboard(g);
				break;
			case 18:
				drawScoreboard(g);
				break;
			case 19:
				int yBase = gapPx;
				int gapBetween = menuHeight;

				drawCenteredText(g, ScreenStack.fontSmall, "$game.killer.howmany1$",
						yBase + gapBetween * 3);
				drawCenteredText(g, ScreenStack.fontSmall, "$game.killer.howmany2$",
						yBase + (gapBetween << 2));
				drawCenteredText(
						g,
						ScreenStack.fontSmall,
						new StringBuffer().append("").append(GameLogic.numPlayers).toString(),
						yBase + gapBetween * 5);

				short numWidth = graphicsContext.getTextWidth(new StringBuffer()
						.append("").append(GameLogic.numPlayers).toString());

				int sizeI = BaseScreen.getScaledX(8);
				int centerX = displayWidth / 2;
				int leftX = centerX - numWidth;
				int rightX = displayWidth / 2 + numWidth;
				int yPivotB = yBase + gapBetween * 5 + sizeI
						+ (gapBetween / 4);

				drawTriangle(g, (leftX - (sizeI / 2)), yPivotB,
						(leftX + (sizeI / 2)), yPivotB, leftX, yPivotB
								- sizeI, 16776960);
				int yPivotC = yBase + gapBetween * 5
						+ (gapBetween / 4);

				drawTriangle(g, (rightX - (sizeI / 2)), yPivotC,
						(rightX + (sizeI / 2)), yPivotC, rightX, yPivotC
								+ sizeI, 16776960);

				drawMessage(g, flashOn);
				break;
			case 20:
				if (game.fp_state_time > 98304) {
					drawMessage(g, flashOn);
				}
				break;
			case 21:
				drawScoreboard(g);

				if (game.fp_state_time > 327680) {
					statusText = "";

					transitionToNextState(1);
				}

				break;
			default:
				break;
		}

		Graphics hintGraphics = g;
		if (titleText != null) {
			short hintH = ScreenStack.fontSmall.getFontHeight();
			int hintFade = fadeLevel;
			if (game.currentState >= 2 && game.currentState <= 4) {
				int hintY;
				int hintY2;
				hintY = game.fp_state_time > 196608 ? 65536 - (game.fp_state_time - 196608) : 65536;
				hintFade = (hintY2 = hintY < 0 ? 0 : hintY > 65536 ? 65536 : hintY) < fadeLevel ? hintY2 : fadeLevel;
			}

			if (ScreenStack.fontSmall == ScreenStack.font) {
				switch (game.currentState) {
				case 11:
					titleWidth = FixedPoint.linearInterpolate(hintFade + 5, -hintH, 0);
					break;
				case 16:
					titleWidth = FixedPoint.linearInterpolate(hintFade + 5, -hintH, hintH >> 1);
					break;
				default:
					titleWidth = FixedPoint.linearInterpolate(hintFade + 5, -hintH, hintH << 1);
					break;
				}
			} else {
				titleWidth = FixedPoint.linearInterpolate(hintFade + 5, -hintH, ScreenStack.font.getFontHeight() << 1);
			}

			drawCenteredText(hintGraphics, ScreenStack.fontSmall, titleText, titleWidth);
			if (titleText.indexOf(new StringBuffer().append("").append(MultiLingual.get(216)).append("").toString()) != -1) {
				short hintTextW = ScreenStack.fontSmall
						.getTextWidth(new StringBuffer().append("").append(MultiLingual.get(216)).append("").toString());
				int iconY = titleWidth + (ScreenStack.fontSmall.getFontHeight() >> 1)
						- (ScreenStack.gfxButtonIcons.getRectHeight(3) >> 1);
				ScreenStack.gfxButtonIcons.drawImage(hintGraphics, 2,
						(BaseScreen.displayWidth >> 1) - (hintTextW >> 1) - ScreenStack.gfxButtonIcons.getRectWidth(2) - 1, iconY);
				ScreenStack.gfxButtonIcons.drawImage(hintGraphics, 3, (BaseScreen.displayWidth >> 1) + (hintTextW >> 1) + 1,
						iconY);
			}
		}

		if (GameLogic.gameType == 0 || GameLogic.gameType == 2 || GameLogic.gameType == 1) {
			Graphics scoreGraphics = g;
			if (GameLogic.numPlayers > 1 && game.currentState != 0
					&& (game.currentState < 6 || game.currentState == 10) && frameCount != 6) {
				BitmapFont scoreFont = ScreenStack.fontSmallTight;
				int ballMask = game.getPlayableBalls();
				int slotMissing = game.currentState >= 2 && game.currentState <= 4 && cueTargetBallNum != -1
						&& (ballMask & 1 << cueTargetBallNum) == 0 ? 1 : 0;
				int targetBall = FixedPoint.getNextSetBit(ballMask, -1);
				if (GameLogic.gameOver && GameLogic.gameWonPotBall != -1) {
					targetBall = GameLogic.gameWonPotBall;
				}

				if (slotMissing == 0) {
					frameIndex = cueTargetBallNum;
				}

				if (GameLogic.gameType == 0 || GameLogic.gameType == 2 || GameLogic.gameType == 1) {
					int ballLevelY = (ballImages[0].numFrames << 2) / 7;
					short titleW = scoreFont
							.getTextWidth(new StringBuffer().append("").append(MultiLingual.get(170)).append("").toString());
					int ballOffsetY = 0;
					short ballW = ballImages[0].getRectWidth(ballLevelY);
					sliderWidth = titleW + (ballW << 1) + ballW * 22 / 10;
					String labelText = "";
					if (GameLogic.snookered) {
						labelText = new StringBuffer().append("").append(MultiLingual.get(167)).append("").toString();
					} else if (GameLogic.freeBall) {
						labelText = new StringBuffer().append("").append(MultiLingual.get(171)).append("").toString();
					} else if (targetBall != -1 && (GameLogic.cRedsMask & 1 << targetBall) != 0) {
						labelText = "$game.reds$";
					} else if (targetBall != -1) {
						switch (GameLogic.getBallColour(targetBall)) {
							case 0:
								labelText = new StringBuffer().append("").append(MultiLingual.get(153)).append("").toString();
								break;
							case 1:
								labelText = new StringBuffer().append("").append(MultiLingual.get(154)).append("").toString();
								break;
							case 2:
								labelText = new StringBuffer().append("").append(MultiLingual.get(155)).append("").toString();
								break;
							case 3:
								labelText = new StringBuffer().append("").append(MultiLingual.get(156)).append("").toString();
								break;
							case 4:
								labelText = new StringBuffer().append("").append(MultiLingual.get(157)).append("").toString();
								break;
							case 5:
								labelText = new StringBuffer().append("").append(MultiLingual.get(158)).append("").toString();
								break;
							case 6:
								labelText = new StringBuffer().append("").append(MultiLingual.get(159)).append("").toString();
								break;
							case 7:
								labelText = new StringBuffer().append("").append(MultiLingual.get(160)).append("").toString();
								break;
							default:
								labelText = "";
								break;
						}
					}

					short labelW;
					if ((labelW = scoreFont.getTextWidth(labelText)) > sliderWidth) {
						sliderWidth = labelW;
					}

					if (transitionState == 0) {
						if (targetBall != highlightedRow || slotMissing != 0) {
							sliderPos = 0;
							highlightedRow = targetBall;
						}

						if ((sliderPos += Application.fp_deltatime) > 196608 && sliderWidthFixed < sliderWidth << 16) {
							sliderWidthFixed += sliderWidth * Application.fp_deltatime << 1;
						}
						if (sliderPos < 196608 && sliderWidthFixed > 0) {
							sliderWidthFixed -= sliderWidth * Application.fp_deltatime << 1;
						}

						sliderWidthFixed = sliderWidthFixed < 0 ? 0
								: sliderWidthFixed > sliderWidth << 16 ? sliderWidth << 16 : sliderWidthFixed;
					}

					int offsetPx = sliderWidthFixed < 0 ? -(-sliderWidthFixed >> 16) : sliderWidthFixed >> 16;
					short lineW = scoreFont.getFontHeight();
					int rightX = displayWidth - ballW;
					int ballSlot = 0;
					if (targetBall != -1) {
						ballSlot = GameLogic.getBallColour(targetBall);
						if (GameLogic.freeBall && !GameLogic.gameOver) {
							int c1 = (int) (((long) game.fp_state_time << 16) / 32768L);
							int c3 = c1 < 0 ? -(-c1 >> 16) : c1 >> 16;
							ballSlot = GameLogic.getBallColour(c3 % 6 + 1);
						}

						if (scoreFont.getFontHeight() > ballImages[ballSlot].getRectHeight(ballLevelY)) {
							ballOffsetY = (scoreFont.getFontHeight() - ballImages[ballSlot].getRectHeight(ballLevelY) >> 1) + 1;
						}
						ballImages[ballSlot].drawImage(scoreGraphics, ballLevelY, offsetPx + rightX, ballOffsetY);
					}

					int labelY = 0;
					short labelLineY = lineW;
					short barW;
					if ((barW = ballImages[ballSlot].getRectHeight(ballLevelY)) > lineW) {
						labelY = barW - lineW >> 1;
						labelLineY = barW;
					}

					scoreFont.drawText(scoreGraphics, new StringBuffer().append("").append(MultiLingual.get(170)).append("")
							.toString(), offsetPx + rightX - titleW, labelY, visibleRect);

					short labelW2 = scoreFont.getTextWidth(labelText);
					scoreFont.drawText(scoreGraphics, labelText, offsetPx + displayWidth - labelW2,
							labelLineY, visibleRect);
					if (flashOn) {
						if (targetBall == -1) {
							scoreFont.drawText(scoreGraphics, "?",
									offsetPx + rightX + (ballW >> 1) - (scoreFont.getTextWidth("?") >> 1),
									0, visibleRect);
						} else if (slotMissing != 0) {
							scoreFont.drawText(scoreGraphics, "!",
									offsetPx + rightX + (ballW >> 1) - (scoreFont.getTextWidth("!") >> 1),
									labelY, visibleRect);
						}
					}
				}
			}
		}

		if (FrontEnd.oneTimeShowControls && isPlayingState()) {
			if (transitionState == 0 && game.fp_state_time < 327680) {
				if (messageBox != null && !dialogOpen) {
					messageBox.paint(g);
					return;
				}
			} else {
				messageBox.clipRect.x0 = (short) (displayWidth / 16);
				messageBox.clipRect.w = (short) (displayWidth * 7 / 8);
			}
		}

	}

    /** Simulates the next moves on a saved state and stores the predicted path points. */
    private static void updatePrediction() {
        // adding a quarter turn (4194304) turns the sine into a cosine
        vecAim[0] = -FixedPoint.sinLut(fp_aim_dx << 8);
        vecAim[1] = FixedPoint.sinLut((fp_aim_dx << 8) + 4194304);
        oldCueBallPos[0] = GameLogic.ballPos[0][0];
        oldCueBallPos[1] = GameLogic.ballPos[0][1];
        oldCueBallVel[0] = GameLogic.ballVel[0][0];
        oldCueBallVel[1] = GameLogic.ballVel[0][1];
        game.checkAwkwardCueing(vecAim);
        if (GameLogic.awkwardCueing) {
            powerRising = true;
        }
        game.initBallPredictions();
        boolean skipPrediction = BaseScreen.keysDown(15);
        if (!skipPrediction) {
            predictedStroke = true;
        }
        game.cueBallWithVectorInternal(vecAim, fp_power_dx, fp_spin_dx, fp_spin_dy);
        int target = game.nextBallPosition(0, skipPrediction);
        cueGhostPos[0] = GameLogic.ballPos[0][0];
        cueGhostPos[1] = GameLogic.ballPos[0][1];
        if (!skipPrediction) {
            int level = GameLogic.currDiff;
            if (GameLogic.gameType == 2 || FrontEnd.gameType == 2) {
                level = 0;
            }
            int maxStep = cCueBallLineDist[level];
            if (GameLogic.awkwardCueing) {
                maxStep >>= 1;
            }
            int result;
            while ((result = game.nextBallPosition(0, false)) == -3) {}
            cueGhostDir[0] = GameLogic.ballPos[0][0] - cueGhostPos[0];
            cueGhostDir[1] = GameLogic.ballPos[0][1] - cueGhostPos[1];
            if (VecMath.len2d(cueGhostDir) > maxStep) {
                VecMath.norm2d(cueGhostDir, cueGhostDir);
                cueGhostDir[0] = cueGhostPos[0] + (((cueGhostDir[0] ^ maxStep) & 0x8000000) != 0 ? -(int) ((long) -cueGhostDir[0] * maxStep >> 16)
                        : (int) ((long) cueGhostDir[0] * maxStep >> 16));
                cueGhostDir[1] = cueGhostPos[1] + (((cueGhostDir[1] ^ maxStep) & 0x8000000) != 0 ? -(int) ((long) -cueGhostDir[1] * maxStep >> 16)
                        : (int) ((long) cueGhostDir[1] * maxStep >> 16));
                Geometry.limitPointToTable(cueGhostDir);
                cueGhostDir2[0] = cueGhostDir[0];
                cueGhostDir2[1] = cueGhostDir[1];
            } else {
                if (result != -1 && target == -1) {
                    target = result;
                }
                cueGhostDir[0] = GameLogic.ballPos[0][0];
                cueGhostDir[1] = GameLogic.ballPos[0][1];
                while (game.nextBallPosition(0, true) == -3) {}
                cueGhostDir2[0] = GameLogic.ballPos[0][0] - cueGhostDir[0];
                cueGhostDir2[1] = GameLogic.ballPos[0][1] - cueGhostDir[1];
                if (VecMath.len2d(cueGhostDir2) < maxStep / 2) {
                    cueGhostDir2[0] = GameLogic.ballPos[0][0];
                    cueGhostDir2[1] = GameLogic.ballPos[0][1];
                } else {
                    VecMath.norm2d(cueGhostDir2, cueGhostDir2);
                    cueGhostDir2[0] = cueGhostDir[0] + (((cueGhostDir2[0] ^ maxStep) & 0x8000000) != 0 ? -(int) ((long) -cueGhostDir2[0] * maxStep >> 16)
                            : (int) ((long) cueGhostDir2[0] * maxStep >> 16));
                    cueGhostDir2[1] = cueGhostDir[1] + (((cueGhostDir2[1] ^ maxStep) & 0x8000000) != 0 ? -(int) ((long) -cueGhostDir2[1] * maxStep >> 16)
                            : (int) ((long) cueGhostDir2[1] * maxStep >> 16));
                    Geometry.limitPointToTable(cueGhostDir2);
                }
            }
            if (target > 0) {
                cueTargetPos[0] = GameLogic.ballPos[target][0];
                cueTargetPos[1] = GameLogic.ballPos[target][1];
                int distance = FixedPoint.sqrt_bits((int) ((long) (oldCueBallPos[0] - cueTargetPos[0]) * (oldCueBallPos[0] - cueTargetPos[0]) >> 16)
                        + (int) ((long) (oldCueBallPos[1] - cueTargetPos[1]) * (oldCueBallPos[1] - cueTargetPos[1]) >> 16));
                int range = cHitBallLineDist[level] - distance;
                int maxTargetStep = range < cAbsoluteMinLimit[level] ? cAbsoluteMinLimit[level] : range > cAbsoluteMaxLimit[level] ? cAbsoluteMaxLimit[level] : range;
                if (GameLogic.awkwardCueing) {
                    maxTargetStep >>= 1;
                }
                while (game.nextBallPosition(target, false) == -3) {}
                cueTargetDir[0] = GameLogic.ballPos[target][0] - cueTargetPos[0];
                cueTargetDir[1] = GameLogic.ballPos[target][1] - cueTargetPos[1];
                if (VecMath.len2d(cueTargetDir) > maxTargetStep) {
                    VecMath.norm2d(cueTargetDir, cueTargetDir);
                    cueTargetDir[0] = cueTargetPos[0] + (((cueTargetDir[0] ^ maxTargetStep) & 0x8000000) != 0 ? -(int) ((long) -cueTargetDir[0] * maxTargetStep >> 16)
                            : (int) ((long) cueTargetDir[0] * maxTargetStep >> 16));
                    cueTargetDir[1] = cueTargetPos[1] + (((cueTargetDir[1] ^ maxTargetStep) & 0x8000000) != 0 ? -(int) ((long) -cueTargetDir[1] * maxTargetStep >> 16)
                            : (int) ((long) cueTargetDir[1] * maxTargetStep >> 16));
                    Geometry.limitPointToTable(cueTargetDir);
                    cueTargetDir2[0] = cueTargetDir[0];
                    cueTargetDir2[1] = cueTargetDir[1];
                } else {
                    cueTargetDir[0] = GameLogic.ballPos[target][0];
                    cueTargetDir[1] = GameLogic.ballPos[target][1];
                    while (game.nextBallPosition(target, true) == -3) {}
                    cueTargetDir2[0] = GameLogic.ballPos[target][0] - cueTargetDir[0];
                    cueTargetDir2[1] = GameLogic.ballPos[target][1] - cueTargetDir[1];
                    if (VecMath.len2d(cueTargetDir2) < maxTargetStep / 2) {
                        cueTargetDir2[0] = GameLogic.ballPos[target][0];
                        cueTargetDir2[1] = GameLogic.ballPos[target][1];
                    } else {
                        VecMath.norm2d(cueTargetDir2, cueTargetDir2);
                        cueTargetDir2[0] = cueTargetDir[0] + (((cueTargetDir2[0] ^ maxTargetStep) & 0x8000000) != 0 ? -(int) ((long) -cueTargetDir2[0] * maxTargetStep >> 16)
                                : (int) ((long) cueTargetDir2[0] * maxTargetStep >> 16));
                        cueTargetDir2[1] = cueTargetDir[1] + (((cueTargetDir2[1] ^ maxTargetStep) & 0x8000000) != 0 ? -(int) ((long) -cueTargetDir2[1] * maxTargetStep >> 16)
                                : (int) ((long) cueTargetDir2[1] * maxTargetStep >> 16));
                        Geometry.limitPointToTable(cueTargetDir2);
                    }
                }
                GameLogic.ballPos[target][0] = cueTargetPos[0];
                GameLogic.ballPos[target][1] = cueTargetPos[1];
            }
        } else {
            if (target > 0) {
                cueTargetPos[0] = GameLogic.ballPos[target][0];
                cueTargetPos[1] = GameLogic.ballPos[target][1];
                cueTargetDir[0] = GameLogic.ballPos[target][0];
                cueTargetDir[1] = GameLogic.ballPos[target][1];
                cueTargetDir2[0] = GameLogic.ballPos[target][0];
                cueTargetDir2[1] = GameLogic.ballPos[target][1];
            }
            cueGhostDir[0] = cueGhostPos[0];
            cueGhostDir[1] = cueGhostPos[1];
            cueGhostDir2[0] = cueGhostPos[0];
            cueGhostDir2[1] = cueGhostPos[1];
        }
        game.clearBallPredictions();
        GameLogic.ballPos[0][0] = oldCueBallPos[0];
        GameLogic.ballPos[0][1] = oldCueBallPos[1];
        GameLogic.ballVel[0][0] = oldCueBallVel[0];
        GameLogic.ballVel[0][1] = oldCueBallVel[1];
        cueTargetBallNum = target;
    }

    private static int lightColor(int index) {
        switch (index) {
            case 0:
                return 14939352;
            case 1:
                return 16772669;
            case 2:
                return 4325185;
            case 3:
                return 8272128;
            case 4:
                return 17630;
            case 5:
                return 16751268;
            case 6:
                return 789516;
            default:
                return 14811136;
        }
    }

    private static int darkColor(int index) {
        switch (index) {
            case 0:
                if (GameLogic.gameType == 1) {
                    return 14483441;
                }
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
            default:
                return 8346122;
        }
    }

    private static void drawCircle(Graphics graphics, int centerX, int centerY, int centerZ, int radius, int color) {
        if (ImageSequence.clipSet) {
            graphics.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
            ImageSequence.clipSet = false;
        }
        GfxUtils.setColor(graphics, color);
        int current = 0;
        for (int i = 0; i < 17; i++) {
            int sin = FixedPoint.sinLut((i < 0 ? -(-i << 16) : i << 16) << 4);
            int cos = FixedPoint.sinLut(((i < 0 ? -(-i << 16) : i << 16) << 4) + 4194304);
            cueSide[0] = centerX + (((sin ^ radius) & 0x8000000) != 0 ? -(int) ((long) -sin * radius >> 16) : (int) ((long) sin * radius >> 16));
            cueSide[1] = centerY + (((cos ^ radius) & 0x8000000) != 0 ? -(int) ((long) -cos * radius >> 16) : (int) ((long) cos * radius >> 16));
            cueSide[2] = centerZ;
            Software3D.project(railBounds[current], cueSide);
            if (i > 0) {
                graphics.drawLine(railBounds[current][0] < 0 ? -(-railBounds[current][0] >> 16) : railBounds[current][0] >> 16,
                        railBounds[current][1] < 0 ? -(-railBounds[current][1] >> 16) : railBounds[current][1] >> 16,
                        railBounds[1 - current][0] < 0 ? -(-railBounds[1 - current][0] >> 16) : railBounds[1 - current][0] >> 16,
                        railBounds[1 - current][1] < 0 ? -(-railBounds[1 - current][1] >> 16) : railBounds[1 - current][1] >> 16);
            }
            current = 1 - current;
        }
    }

    /** Draws the points as connected lines, with a thicker outline behind them. */
    private static void drawPolyline(Graphics graphics, int[][] points, int from, int count, int color, int outlineColor) {
        if (ImageSequence.clipSet) {
            graphics.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
            ImageSequence.clipSet = false;
        }
        int current = 0;
        int end = count < 0 ? 0 : count > points.length ? points.length : count;
        int start = 0 > end - 1 ? end - 1 : 0;
        for (int i = start; i < end; i++) {
            Software3D.project(railBounds[current], points[i]);
            railCounts[current] = Software3D.plane.dot(points[i]);
            if (i > start && railCounts[current] > Software3D.nearZ && railCounts[1 - current] > Software3D.nearZ) {
                int dx = railBounds[current][0] - railBounds[1 - current][0] < 0 ? -(railBounds[current][0] - railBounds[1 - current][0]) : railBounds[current][0] - railBounds[1 - current][0];
                int dy = railBounds[current][1] - railBounds[1 - current][1] < 0 ? -(railBounds[current][1] - railBounds[1 - current][1]) : railBounds[current][1] - railBounds[1 - current][1];
                GfxUtils.setColor(graphics, outlineColor);
                if (dx > dy) {
                    if (dy > 0) {
                        int ratio = dx / dy >> 1;
                        int offset = ratio <= 0 ? 1 : ratio > 2 ? 2 : ratio;
                        graphics.drawLine(
                                (railBounds[current][0] < 0 ? -(-railBounds[current][0] >> 16) : railBounds[current][0] >> 16) - offset,
                                railBounds[current][1] < 0 ? -(-railBounds[current][1] >> 16) : railBounds[current][1] >> 16,
                                (railBounds[1 - current][0] < 0 ? -(-railBounds[1 - current][0] >> 16) : railBounds[1 - current][0] >> 16) - offset,
                                railBounds[1 - current][1] < 0 ? -(-railBounds[1 - current][1] >> 16) : railBounds[1 - current][1] >> 16);
                        graphics.drawLine(
                                (railBounds[current][0] < 0 ? -(-railBounds[current][0] >> 16) : railBounds[current][0] >> 16) + offset,
                                railBounds[current][1] < 0 ? -(-railBounds[current][1] >> 16) : railBounds[current][1] >> 16,
                                (railBounds[1 - current][0] < 0 ? -(-railBounds[1 - current][0] >> 16) : railBounds[1 - current][0] >> 16) + offset,
                                railBounds[1 - current][1] < 0 ? -(-railBounds[1 - current][1] >> 16) : railBounds[1 - current][1] >> 16);
                    }
                } else if (dx > 0) {
                    int ratio = dy / dx >> 1;
                    int offset = ratio <= 0 ? 1 : ratio > 2 ? 2 : ratio;
                    graphics.drawLine( railBounds[current][0] < 0 ? -(-railBounds[current][0] >> 16) : railBounds[current][0] >> 16,
                            (railBounds[current][1] < 0 ? -(-railBounds[current][1] >> 16) : railBounds[current][1] >> 16) - offset,
                            railBounds[1 - current][0] < 0 ? -(-railBounds[1 - current][0] >> 16) : railBounds[1 - current][0] >> 16,
                            (railBounds[1 - current][1] < 0 ? -(-railBounds[1 - current][1] >> 16) : railBounds[1 - current][1] >> 16) - offset);
                    graphics.drawLine( railBounds[current][0] < 0 ? -(-railBounds[current][0] >> 16) : railBounds[current][0] >> 16,
                            (railBounds[current][1] < 0 ? -(-railBounds[current][1] >> 16) : railBounds[current][1] >> 16) + offset,
                            railBounds[1 - current][0] < 0 ? -(-railBounds[1 - current][0] >> 16) : railBounds[1 - current][0] >> 16,
                            (railBounds[1 - current][1] < 0 ? -(-railBounds[1 - current][1] >> 16) : railBounds[1 - current][1] >> 16) + offset);
                }
                GfxUtils.setColor(graphics, color);
                graphics.drawLine( railBounds[current][0] < 0 ? -(-railBounds[current][0] >> 16) : railBounds[current][0] >> 16,
                        railBounds[current][1] < 0 ? -(-railBounds[current][1] >> 16) : railBounds[current][1] >> 16,
                        railBounds[1 - current][0] < 0 ? -(-railBounds[1 - current][0] >> 16) : railBounds[1 - current][0] >> 16,
                        railBounds[1 - current][1] < 0 ? -(-railBounds[1 - current][1] >> 16) : railBounds[1 - current][1] >> 16);
            }
            railBounds[1 - current][0] = railBounds[current][0];
            railBounds[1 - current][1] = railBounds[current][1];
            railCounts[1 - current] = railCounts[current];
            current = 1 - current;
        }
    }

    private static void drawSegment(Graphics graphics, int[] from, int[] to, int color, int outlineColor) {
        pocketPoints[0][0] = from[0];
        pocketPoints[0][1] = from[1];
        pocketPoints[1][0] = to[0];
        pocketPoints[1][1] = to[1];
        pocketPoints[0][2] = pocketPoints[1][2] = Geometry.cBallRadius;
        drawPolyline(graphics, pocketPoints, 0, 2, color, outlineColor);
    }

    private static void buildCircleTable() {
        railSegments = new int[11][3];
        int radius = Geometry.cDRadius;
        int offsetY = -Geometry.cBaulkLine;
        for (int i = 0; i <= 10; i++) {
            int step;
            int cos = FixedPoint.sinLut(((((step = i < 0 ? -(-i << 16) : i << 16) ^ 0xccccc) & 0x8000000) != 0
                    ? -(int) (-step * 838860L >> 16) : (int) (step * 838860L >> 16)) + 4194304);
            int sin = FixedPoint.sinLut((((step ^ 0xccccc) & 0x8000000) != 0 ? -(int) (-step * 838860L >> 16)
                    : (int) (step * 838860L >> 16)) + 4194304 + 4194304);
            railSegments[i][0] = ((cos ^ radius) & 0x8000000) != 0 ? -(int) ((long) -cos * radius >> 16) : (int) ((long) cos * radius >> 16);
            railSegments[i][1] = (((sin ^ radius) & 0x8000000) != 0 ? -(int) ((long) -sin * radius >> 16) : (int) ((long) sin * radius >> 16))
                    + offsetY;
            railSegments[i][2] = 0;
        }
    }

    public static void updateBallAxes(int time) {
        for (int i = 0; i < GameLogic.numBalls; i++) {
            if ((GameLogic.inplay & 1 << i) != 0) {
                int[] spin;
                if ((spin = GameLogic.ballSpin[i])[0] <= -16 || spin[0] >= 16) {
                    int scaled;
                    int angle;
                    // wrap the angle into 0..16777216
                    for (angle = -((((scaled = spin[0] << 2) ^ 0xccc) & 0x8000000) != 0 ? -(int) (-scaled * 3276L >> 16)
                            : (int) (scaled * 3276L >> 16)); angle < 0; angle += 16777217) {}
                    for (; angle > 16777216; angle -= 16777217) {}
                    Software3D.rotate(ballScreenPos[i], angle);
                }
                if (spin[1] <= -16 || spin[1] >= 16) {
                    int scaled;
                    int angle;
                    for (angle = -((((scaled = spin[1] << 4) ^ 0xccc) & 0x8000000) != 0 ? -(int) (-scaled * 3276L >> 16)
                            : (int) (scaled * 3276L >> 16)); angle < 0; angle += 16777217) {}
                    for (; angle > 16777216; angle -= 16777217) {}
                    VecMath.copy(aimEnd, GameLogic.ballVel[i]);
                    // rotation axis is the cross product of the direction and the up vector
                    aimStart[0] = (((aimEnd[1] ^ upVector[2]) & 0x8000000) != 0 ? -(int) ((long) -aimEnd[1] * upVector[2] >> 16)
                            : (int) ((long) aimEnd[1] * upVector[2] >> 16)) - (((aimEnd[2] ^ upVector[1]) & 0x8000000) != 0
                            ? -(int) ((long) -aimEnd[2] * upVector[1] >> 16) : (int) ((long) aimEnd[2] * upVector[1] >> 16));
                    aimStart[1] = (((aimEnd[2] ^ upVector[0]) & 0x8000000) != 0 ? -(int) ((long) -aimEnd[2] * upVector[0] >> 16)
                            : (int) ((long) aimEnd[2] * upVector[0] >> 16)) - (((aimEnd[0] ^ upVector[2]) & 0x8000000) != 0
                            ? -(int) ((long) -aimEnd[0] * upVector[2] >> 16) : (int) ((long) aimEnd[0] * upVector[2] >> 16));
                    aimStart[2] = (((aimEnd[0] ^ upVector[1]) & 0x8000000) != 0 ? -(int) ((long) -aimEnd[0] * upVector[1] >> 16)
                            : (int) ((long) aimEnd[0] * upVector[1] >> 16)) - (((aimEnd[1] ^ upVector[0]) & 0x8000000) != 0
                            ? -(int) ((long) -aimEnd[1] * upVector[0] >> 16) : (int) ((long) aimEnd[1] * upVector[0] >> 16));
                    Software3D.rotateAxis(ballScreenPos[i], aimStart, angle);
                }
            }
        }
    }

	private void paintTable(Graphics graphics) {
		selectIndex(lineCount);
		if (!dialogOpen) {
			if (lineCount == 0) {
				try {
					if (game.currentState != 9 && game.currentState != 10) {
						if (game.currentState == 13) {
							updatePosition(GameLogic.ballPos[GameLogic.cameraBall]);
						} else if (game.currentState == 14) {
							updatePosition(Geometry.posPocket[GameLogic.nominatedPocket]);
						} else if (game.currentState < 5) {
							if (predictedStroke) {
								computeDirection(frameFlips, leftVector);
								if (cueTargetBallNum > 0) {
									// keep the camera within range of the target ball
									frameFlips[1] = frameFlips[1] < GameLogic.ballPos[cueTargetBallNum][1] - Geometry.cBallDiameter
											? GameLogic.ballPos[cueTargetBallNum][1] - Geometry.cBallDiameter
											: frameFlips[1] > GameLogic.ballPos[cueTargetBallNum][1] + Geometry.cBallDiameter
													? GameLogic.ballPos[cueTargetBallNum][1] + Geometry.cBallDiameter : frameFlips[1];
								}
								updatePosition(frameFlips);
							}
						} else if (game.currentState != 8) {
							int focus = game.determineBallToFocusOn();
							updatePosition(GameLogic.ballPos[focus]);
						}
					} else {
						updatePosition(GameLogic.ballPos[lastSlot]);
					}
				} catch (Exception ex) {
					currentOffset = 0;
					resort = true;
					ex.printStackTrace();
				}
			}
		}

		if (ImageSequence.clipSet) {
			graphics.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
			ImageSequence.clipSet = false;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, displayWidth, displayHeight);

		if (lineCount != 0) {
			int transform = frameFlips[lineCount] == 1 ? 2 : 0;
			if (bgImage != null) {
				try {
					graphics.drawRegion(bgImage, 0, 0, displayWidth, bgHeight, transform, 0, 0, 20);
				} catch (Exception ex) {
				}
			}
		} else {
			int top = -baseOffset + currentOffset + scrollBase;
			if (bgImage != null) {
				graphics.drawImage(bgImage, 0, top, 20);
			}
			if (top + bgHeight < displayHeight) {
				GfxUtils.setColor(graphics, 0);
				graphics.fillRect(0, top + bgHeight, displayWidth, displayHeight);
			}
		}

		drawPolyline(graphics, pocketOffsets, 0, pocketOffsets.length, lightColor(0), darkColor(0));
		drawPolyline(graphics, railSegments, 0, railSegments.length, lightColor(0), darkColor(0));

		// table spot
		int spotY = Geometry.cBlackSpot;
		if (ImageSequence.clipSet) {
			graphics.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
			ImageSequence.clipSet = false;
		}
		contactNormal[0] = 0;
		contactNormal[1] = spotY;
		contactNormal[2] = 0;
		Software3D.project(railBounds[0], contactNormal);
		int spotScreenX = railBounds[0][0] < 0 ? -(-railBounds[0][0] >> 16) : railBounds[0][0] >> 16;
		int spotScreenY = railBounds[0][1] < 0 ? -(-railBounds[0][1] >> 16) : railBounds[0][1] >> 16;
		GfxUtils.setColor(graphics, darkColor(0));
		GfxUtils.drawPoint(graphics, spotScreenX, spotScreenY);
		GfxUtils.setColor(graphics, lightColor(0));
		graphics.drawLine(spotScreenX, spotScreenY, spotScreenX, spotScreenY);

		// project the balls
		if (resort) {
			collisionCount = 0;
		}
		int changed = 0;
		for (int i = 0; i < GameLogic.numBalls; i++) {
			if (resort) {
				collisionFlags[i] = i;
			}
			if ((GameLogic.inplay & 1 << i) != 0) {
				if (resort || (GameLogic.movingBalls & 1 << i) != 0) {
					collisionLines[i][2] = 16777216;
					collisionCount &= ~(1 << i);
					Software3D.project(collisionLines[i], GameLogic.ballPos[i]);
					collisionCount |= 1 << i;
					changed++;
					collisionLines[i][2] = (int) (((long) (131072 - (collisionLines[i][2] + 65536)) << 16) / 131072L);
					if (lineCount == 0) {
						collisionLines[i][2] = Geometry.cBallRadius;
					} else if (GameLogic.ballPos[i][2] < 0) {
						// hide balls that dropped far from the viewed pocket
						int dx = GameLogic.ballPos[i][0] - ballQuads[cameraTier][lineCount][3][0] < 0
								? -(GameLogic.ballPos[i][0] - ballQuads[cameraTier][lineCount][3][0])
								: GameLogic.ballPos[i][0] - ballQuads[cameraTier][lineCount][3][0];
						int dy = GameLogic.ballPos[i][1] - ballQuads[cameraTier][lineCount][3][1] < 0
								? -(GameLogic.ballPos[i][1] - ballQuads[cameraTier][lineCount][3][1])
								: GameLogic.ballPos[i][1] - ballQuads[cameraTier][lineCount][3][1];
						if ((dx > dy ? dx : dy) > 2359296) {
							collisionCount &= ~(1 << i);
							changed--;
						}
					}
				}
			} else {
				collisionLines[i][2] = 16777216;
				collisionCount &= ~(1 << i);
			}
		}

		if (lineCount == 0) {
			contactPoint[0] = Geometry.posPocket[0][0];
			contactPoint[1] = Geometry.posPocket[0][1];
			contactPoint[2] = Geometry.cBallRadius;
			Software3D.project(railBounds[0], contactPoint);
			contactPoint[0] = Geometry.posPocket[1][0];
			contactPoint[1] = Geometry.posPocket[1][1];
			contactPoint[2] = Geometry.cBallRadius;
			Software3D.project(railBounds[1], contactPoint);
			clipBounds[0] = (railBounds[0][0] < 0 ? -(-railBounds[0][0] >> 16) : railBounds[0][0] >> 16) - 2;
			clipBounds[1] = (railBounds[1][1] < 0 ? -(-railBounds[1][1] >> 16) : railBounds[1][1] >> 16) - 2;
			clipBounds[2] = (railBounds[1][0] - railBounds[0][0] < 0 ? -(-(railBounds[1][0] - railBounds[0][0]) >> 16)
					: railBounds[1][0] - railBounds[0][0] >> 16) + 4;
			clipBounds[3] = (railBounds[0][1] - railBounds[1][1] < 0 ? -(-(railBounds[0][1] - railBounds[1][1]) >> 16)
					: railBounds[0][1] - railBounds[1][1] >> 16) + 4;
		} else if (resort || changed > 0) {
			// sort the draw order back to front by depth
			int low = 0;
			int high = GameLogic.numBalls - 1;
			while (low < high) {
				int end = high;
				int start = low;
				low = collisionFlags.length;
				for (int k = start; k < end; k++) {
					if (collisionLines[collisionFlags[k]][2] < collisionLines[collisionFlags[k + 1]][2]) {
						int swap = collisionFlags[k];
						collisionFlags[k] = collisionFlags[k + 1];
						collisionFlags[k + 1] = swap;
						if (k < low) {
							if ((low = k - 1) < 0) {
								low = 0;
							}
						} else if (k > high) {
							high = k + 1;
						}
					}
				}
			}
			resort = false;
		}

		// shadows, or markers on the overview map
		for (int i = 0; i < GameLogic.numBalls; i++) {
			int ball = lineCount == 0 ? i : collisionFlags[i];
			if ((collisionCount & 1 << ball) != 0) {
				int x2 = collisionLines[ball][0] < 0 ? -(-collisionLines[ball][0] >> 16) : collisionLines[ball][0] >> 16;
				int y2 = collisionLines[ball][1] < 0 ? -(-collisionLines[ball][1] >> 16) : collisionLines[ball][1] >> 16;
				if (lineCount != 0) {
					if (ballShadowImage != null && GameLogic.ballPos[ball][2] == Geometry.cBallRadius) {
						try {
							int scaled = collisionLines[ball][2] * ballShadowImage.numFrames;
							int index = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
							int clamped = index < 0 ? 0
									: index > ballShadowImage.numFrames - 1 ? ballShadowImage.numFrames - 1 : index;
							int frame = ballShadowImage.numFrames - 1 - clamped;
							int x = x2 - (ballShadowImage.getRectWidth(frame) >> 1);
							int y = y2 + (ballImages[0].getRectHeight(frame) - ballShadowImage.getRectHeight(frame) >> 1);
							ballShadowImage.drawImage(graphics, frame, x, y);
						} catch (Exception ex) {
						}
					}
				} else {
					int x = x2 + ((GameLogic.ballPos[ball][0] < 0 ? -(-GameLogic.ballPos[ball][0] >> 16)
							: GameLogic.ballPos[ball][0] >> 16) / 12 - (shadowSprite.getRectWidth(0) >> 1));
					int y = y2 + (-(GameLogic.ballPos[ball][1] < 0 ? -(-GameLogic.ballPos[ball][1] >> 16)
							: GameLogic.ballPos[ball][1] >> 16) / 18 - (shadowSprite.getRectHeight(0) >> 1));
					shadowSprite.drawImageClipped(graphics, 0, x, y, clipBounds);
				}
			}
		}

		// balls
		for (int i = 0; i < GameLogic.numBalls; i++) {
			int ball = lineCount == 0 ? i : collisionFlags[i];
			if ((collisionCount & 1 << ball) != 0) {
				int colorIndex = GameLogic.getBallColour(ball);
				int x2 = collisionLines[ball][0] < 0 ? -(-collisionLines[ball][0] >> 16) : collisionLines[ball][0] >> 16;
				int y2 = collisionLines[ball][1] < 0 ? -(-collisionLines[ball][1] >> 16) : collisionLines[ball][1] >> 16;
				int scaled = collisionLines[ball][2] * ballImages[colorIndex].numFrames;
				int index = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
				int clamped = index < 0 ? 0
						: index > ballImages[colorIndex].numFrames - 1 ? ballImages[colorIndex].numFrames - 1 : index;
				int frame = ballImages[colorIndex].numFrames - 1 - clamped;
				ImageSequence[] sprites = ballImages;
				if (lineCount == 0) {
					sprites = ballSprites;
					frame = 0;
				}
				try {
					short width = sprites[colorIndex].getRectWidth(frame);
					short height = sprites[colorIndex].getRectHeight(frame);
					sprites[colorIndex].drawImage(graphics, frame, x2 - (width >> 1), y2 - (height >> 1));
				} catch (Exception ex) {
				}
			}
		}

		if (lineCount != 0) {
			int transform = frameFlips[lineCount] == 1 ? 2 : 0;
			if (wallImage != null) {
				try {
					graphics.drawRegion(wallImage, 0, 0, wallImage.getWidth(), wallImage.getHeight(),
							transform, 0, displayHeight - wallImage.getHeight(), 20);
					if ((transform & 2) == 2 && GameLogic.gameType == 0 && (lineCount == 4 || lineCount == 8)) {
						graphics.drawImage(backImage, 0, BaseScreen.getScaledY(128), 20);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// cue stick and aiming guides
		if (lineCount != 9 && game.currentState <= 7 && game.currentState != 6) {
			cueSide[0] = -vecAim[0];
			cueSide[1] = -vecAim[1];
			cueSide[2] = 0;
			cueUp[0] = (((cueSide[1] ^ ballQuads[cameraTier][lineCount][2][2]) & 0x8000000) != 0
					? -(int) ((long) -cueSide[1] * ballQuads[cameraTier][lineCount][2][2] >> 16)
					: (int) ((long) cueSide[1] * ballQuads[cameraTier][lineCount][2][2] >> 16))
					- (((cueSide[2] ^ ballQuads[cameraTier][lineCount][2][1]) & 0x8000000) != 0
							? -(int) ((long) -cueSide[2] * ballQuads[cameraTier][lineCount][2][1] >> 16)
							: (int) ((long) cueSide[2] * ballQuads[cameraTier][lineCount][2][1] >> 16));
			cueUp[1] = (((cueSide[2] ^ ballQuads[cameraTier][lineCount][2][0]) & 0x8000000) != 0
					? -(int) ((long) -cueSide[2] * ballQuads[cameraTier][lineCount][2][0] >> 16)
					: (int) ((long) cueSide[2] * ballQuads[cameraTier][lineCount][2][0] >> 16))
					- (((cueSide[0] ^ ballQuads[cameraTier][lineCount][2][2]) & 0x8000000) != 0
							? -(int) ((long) -cueSide[0] * ballQuads[cameraTier][lineCount][2][2] >> 16)
							: (int) ((long) cueSide[0] * ballQuads[cameraTier][lineCount][2][2] >> 16));
			cueUp[2] = (((cueSide[0] ^ ballQuads[cameraTier][lineCount][2][1]) & 0x8000000) != 0
					? -(int) ((long) -cueSide[0] * ballQuads[cameraTier][lineCount][2][1] >> 16)
					: (int) ((long) cueSide[0] * ballQuads[cameraTier][lineCount][2][1] >> 16))
					- (((cueSide[1] ^ ballQuads[cameraTier][lineCount][2][0]) & 0x8000000) != 0
							? -(int) ((long) -cueSide[1] * ballQuads[cameraTier][lineCount][2][0] >> 16)
							: (int) ((long) cueSide[1] * ballQuads[cameraTier][lineCount][2][0] >> 16));

			int distance = 786432 + fp_power_dx * 12 + Geometry.cBallRadius;
			int drawCue = 1;
			// animate the cue during the stroke
			if (game.currentState == 5 || game.currentState == 7) {
				int duration = game.getCueDuration();
				if (game.fp_state_time < duration) {
					int time = game.fp_state_time < 0 ? 0 : game.fp_state_time > duration ? duration : game.fp_state_time;
					int fraction = (int) (((long) time << 16) / duration);
					int angle = ((fraction ^ 0x800000) & 0x8000000) != 0 ? -(int) (-fraction * 8388608L >> 16)
							: (int) (fraction * 8388608L >> 16);
					int ease = 65536 - FixedPoint.sinLut(angle);
					if (angle > 4194304) {
						ease <<= 1;
					}
					int factor = 65536 - ease;
					distance += ((factor ^ distance) & 0x8000000) != 0 ? -(int) ((long) -factor * distance >> 16)
							: (int) ((long) factor * distance >> 16);
				} else if (game.fp_state_time < duration << 1) {
					distance = 0;
				} else if (game.fp_state_time < duration * 3) {
					int time = game.fp_state_time - (duration << 1) < 0 ? 0
							: game.fp_state_time - (duration << 1) > duration ? duration : game.fp_state_time - (duration << 1);
					int fraction = (int) (((long) time << 16) / duration);
					int angle = ((fraction ^ 0x400000) & 0x8000000) != 0 ? -(int) (-fraction * 4194304L >> 16)
							: (int) (fraction * 4194304L >> 16);
					int wave = FixedPoint.sinLut(angle);
					distance += (((wave ^ 0x600000) & 0x8000000) != 0 ? -(int) (-wave * 6291456L >> 16)
							: (int) (wave * 6291456L >> 16)) - distance;
				} else {
					drawCue = 0;
				}
			}

			if (drawCue != 0) {
				vertexBuffer[0][0] = GameLogic.vCuePos[0] + (((cueSide[0] ^ distance) & 0x8000000) != 0
						? -(int) ((long) -cueSide[0] * distance >> 16) : (int) ((long) cueSide[0] * distance >> 16));
				vertexBuffer[0][1] = GameLogic.vCuePos[1] + (((cueSide[1] ^ distance) & 0x8000000) != 0
						? -(int) ((long) -cueSide[1] * distance >> 16) : (int) ((long) cueSide[1] * distance >> 16));
				vertexBuffer[0][2] = GameLogic.vCuePos[2] + (((cueSide[2] ^ distance) & 0x8000000) != 0
						? -(int) ((long) -cueSide[2] * distance >> 16) : (int) ((long) cueSide[2] * distance >> 16));
				vertexBuffer[1][0] = GameLogic.vCuePos[0] + (((cueSide[0] ^ distance + 3932160) & 0x8000000) != 0
						? -(int) ((long) -cueSide[0] * (distance + 3932160) >> 16)
						: (int) ((long) cueSide[0] * (distance + 3932160) >> 16));
				vertexBuffer[1][1] = GameLogic.vCuePos[1] + (((cueSide[1] ^ distance + 3932160) & 0x8000000) != 0
						? -(int) ((long) -cueSide[1] * (distance + 3932160) >> 16)
						: (int) ((long) cueSide[1] * (distance + 3932160) >> 16));
				vertexBuffer[1][2] = GameLogic.vCuePos[2] + (((cueSide[2] ^ distance + 3932160) & 0x8000000) != 0
						? -(int) ((long) -cueSide[2] * (distance + 3932160) >> 16)
						: (int) ((long) cueSide[2] * (distance + 3932160) >> 16));
				cueVertices[0][0] = vertexBuffer[0][0];
				cueVertices[0][1] = vertexBuffer[0][1];
				cueVertices[0][2] = vertexBuffer[0][2];
				cueVertices[3][0] = vertexBuffer[1][0];
				cueVertices[3][1] = vertexBuffer[1][1];
				cueVertices[3][2] = vertexBuffer[1][2];
				cueVertices[1][0] = GameLogic.vCuePos[0] + (((cueSide[0] ^ distance + 2752512) & 0x8000000) != 0
						? -(int) ((long) -cueSide[0] * (distance + 2752512) >> 16)
						: (int) ((long) cueSide[0] * (distance + 2752512) >> 16));
				cueVertices[1][1] = GameLogic.vCuePos[1] + (((cueSide[1] ^ distance + 2752512) & 0x8000000) != 0
						? -(int) ((long) -cueSide[1] * (distance + 2752512) >> 16)
						: (int) ((long) cueSide[1] * (distance + 2752512) >> 16));
				cueVertices[1][2] = GameLogic.vCuePos[2] + (((cueSide[2] ^ distance + 2752512) & 0x8000000) != 0
						? -(int) ((long) -cueSide[2] * (distance + 2752512) >> 16)
						: (int) ((long) cueSide[2] * (distance + 2752512) >> 16));
				cueVertices[2][0] = GameLogic.vCuePos[0] + (((cueSide[0] ^ distance + 3866624) & 0x8000000) != 0
						? -(int) ((long) -cueSide[0] * (distance + 3866624) >> 16)
						: (int) ((long) cueSide[0] * (distance + 3866624) >> 16));
				cueVertices[2][1] = GameLogic.vCuePos[1] + (((cueSide[1] ^ distance + 3866624) & 0x8000000) != 0
						? -(int) ((long) -cueSide[1] * (distance + 3866624) >> 16)
						: (int) ((long) cueSide[1] * (distance + 3866624) >> 16));
				cueVertices[2][2] = GameLogic.vCuePos[2] + (((cueSide[2] ^ distance + 3866624) & 0x8000000) != 0
						? -(int) ((long) -cueSide[2] * (distance + 3866624) >> 16)
						: (int) ((long) cueSide[2] * (distance + 3866624) >> 16));
				guideVertices[0][0] = cueVertices[0][0] + (((cueUp[0] ^ gaugeSteps[0]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[0] * gaugeSteps[0] >> 16) : (int) ((long) cueUp[0] * gaugeSteps[0] >> 16));
				guideVertices[0][1] = cueVertices[0][1] + (((cueUp[1] ^ gaugeSteps[0]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[1] * gaugeSteps[0] >> 16) : (int) ((long) cueUp[1] * gaugeSteps[0] >> 16));
				guideVertices[0][2] = cueVertices[0][2] + (((cueUp[2] ^ gaugeSteps[0]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[2] * gaugeSteps[0] >> 16) : (int) ((long) cueUp[2] * gaugeSteps[0] >> 16));
				guideVertices[1][0] = cueVertices[0][0] + (((cueUp[0] ^ -gaugeSteps[0]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[0] * -gaugeSteps[0] >> 16) : (int) ((long) cueUp[0] * -gaugeSteps[0] >> 16));
				guideVertices[1][1] = cueVertices[0][1] + (((cueUp[1] ^ -gaugeSteps[0]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[1] * -gaugeSteps[0] >> 16) : (int) ((long) cueUp[1] * -gaugeSteps[0] >> 16));
				guideVertices[1][2] = cueVertices[0][2] + (((cueUp[2] ^ -gaugeSteps[0]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[2] * -gaugeSteps[0] >> 16) : (int) ((long) cueUp[2] * -gaugeSteps[0] >> 16));
				guideVertices[2][0] = cueVertices[1][0] + (((cueUp[0] ^ -gaugeSteps[1]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[0] * -gaugeSteps[1] >> 16) : (int) ((long) cueUp[0] * -gaugeSteps[1] >> 16));
				guideVertices[2][1] = cueVertices[1][1] + (((cueUp[1] ^ -gaugeSteps[1]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[1] * -gaugeSteps[1] >> 16) : (int) ((long) cueUp[1] * -gaugeSteps[1] >> 16));
				guideVertices[2][2] = cueVertices[1][2] + (((cueUp[2] ^ -gaugeSteps[1]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[2] * -gaugeSteps[1] >> 16) : (int) ((long) cueUp[2] * -gaugeSteps[1] >> 16));
				guideVertices[3][0] = cueVertices[1][0] + (((cueUp[0] ^ gaugeSteps[1]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[0] * gaugeSteps[1] >> 16) : (int) ((long) cueUp[0] * gaugeSteps[1] >> 16));
				guideVertices[3][1] = cueVertices[1][1] + (((cueUp[1] ^ gaugeSteps[1]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[1] * gaugeSteps[1] >> 16) : (int) ((long) cueUp[1] * gaugeSteps[1] >> 16));
				guideVertices[3][2] = cueVertices[1][2] + (((cueUp[2] ^ gaugeSteps[1]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[2] * gaugeSteps[1] >> 16) : (int) ((long) cueUp[2] * gaugeSteps[1] >> 16));
				guideVertices[4][0] = cueVertices[2][0];
				guideVertices[4][1] = cueVertices[2][1];
				guideVertices[4][2] = cueVertices[2][2];
				arrowVertices[0][0] = cueVertices[3][0] + (((cueUp[0] ^ gaugeSteps[3]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[0] * gaugeSteps[3] >> 16) : (int) ((long) cueUp[0] * gaugeSteps[3] >> 16));
				arrowVertices[0][1] = cueVertices[3][1] + (((cueUp[1] ^ gaugeSteps[3]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[1] * gaugeSteps[3] >> 16) : (int) ((long) cueUp[1] * gaugeSteps[3] >> 16));
				arrowVertices[0][2] = cueVertices[3][2] + (((cueUp[2] ^ gaugeSteps[3]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[2] * gaugeSteps[3] >> 16) : (int) ((long) cueUp[2] * gaugeSteps[3] >> 16));
				arrowVertices[1][0] = cueVertices[3][0] + (((cueUp[0] ^ -gaugeSteps[3]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[0] * -gaugeSteps[3] >> 16) : (int) ((long) cueUp[0] * -gaugeSteps[3] >> 16));
				arrowVertices[1][1] = cueVertices[3][1] + (((cueUp[1] ^ -gaugeSteps[3]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[1] * -gaugeSteps[3] >> 16) : (int) ((long) cueUp[1] * -gaugeSteps[3] >> 16));
				arrowVertices[1][2] = cueVertices[3][2] + (((cueUp[2] ^ -gaugeSteps[3]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[2] * -gaugeSteps[3] >> 16) : (int) ((long) cueUp[2] * -gaugeSteps[3] >> 16));
				arrowVertices[2][0] = cueVertices[2][0] + (((cueUp[0] ^ -gaugeSteps[2]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[0] * -gaugeSteps[2] >> 16) : (int) ((long) cueUp[0] * -gaugeSteps[2] >> 16));
				arrowVertices[2][1] = cueVertices[2][1] + (((cueUp[1] ^ -gaugeSteps[2]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[1] * -gaugeSteps[2] >> 16) : (int) ((long) cueUp[1] * -gaugeSteps[2] >> 16));
				arrowVertices[2][2] = cueVertices[2][2] + (((cueUp[2] ^ -gaugeSteps[2]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[2] * -gaugeSteps[2] >> 16) : (int) ((long) cueUp[2] * -gaugeSteps[2] >> 16));
				arrowVertices[3][0] = cueVertices[2][0] + (((cueUp[0] ^ gaugeSteps[2]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[0] * gaugeSteps[2] >> 16) : (int) ((long) cueUp[0] * gaugeSteps[2] >> 16));
				arrowVertices[3][1] = cueVertices[2][1] + (((cueUp[1] ^ gaugeSteps[2]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[1] * gaugeSteps[2] >> 16) : (int) ((long) cueUp[1] * gaugeSteps[2] >> 16));
				arrowVertices[3][2] = cueVertices[2][2] + (((cueUp[2] ^ gaugeSteps[2]) & 0x8000000) != 0
						? -(int) ((long) -cueUp[2] * gaugeSteps[2] >> 16) : (int) ((long) cueUp[2] * gaugeSteps[2] >> 16));
				arrowVertices[4][0] = guideVertices[4][0];
				arrowVertices[4][1] = guideVertices[4][1];
				arrowVertices[4][2] = guideVertices[4][2];
				arrowVertices[5][0] = guideVertices[2][0];
				arrowVertices[5][1] = guideVertices[2][1];
				arrowVertices[5][2] = guideVertices[2][2];
				arrowVertices[6][0] = guideVertices[3][0];
				arrowVertices[6][1] = guideVertices[3][1];
				arrowVertices[6][2] = guideVertices[3][2];
				if (ImageSequence.clipSet) {
					graphics.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
					ImageSequence.clipSet = false;
				}
				if (game.currentState >= 2 && game.currentState < 5) {
					int color = lightColor(0);
					int shade = darkColor(0);
					cueTip[0] = GameLogic.ballPos[0][0] + (((cueSide[0] ^ -Geometry.cBallRadius << 1) & 0x8000000) != 0
							? -(int) ((long) -cueSide[0] * (-Geometry.cBallRadius << 1) >> 16)
							: (int) ((long) cueSide[0] * (-Geometry.cBallRadius << 1) >> 16));
					cueTip[1] = GameLogic.ballPos[0][1] + (((cueSide[1] ^ -Geometry.cBallRadius << 1) & 0x8000000) != 0
							? -(int) ((long) -cueSide[1] * (-Geometry.cBallRadius << 1) >> 16)
							: (int) ((long) cueSide[1] * (-Geometry.cBallRadius << 1) >> 16));
					drawSegment(graphics, cueTip, cueGhostPos, color, shade);
					drawCircle(graphics, cueGhostPos[0], cueGhostPos[1], Geometry.cBallRadius, Geometry.cBallRadius, color);
					if (cueGhostDir2[0] == cueGhostDir[0] && cueGhostDir2[1] == cueGhostDir[1]) {
						drawSegment(graphics, cueGhostPos, cueGhostDir, color, shade);
					} else {
						drawSegment(graphics, cueGhostPos, cueGhostDir, color, shade);
						drawCircle(graphics, cueGhostDir[0], cueGhostDir[1], Geometry.cBallRadius, Geometry.cBallRadius, color);
						drawSegment(graphics, cueGhostDir, cueGhostDir2, color, shade);
					}
					if (cueTargetBallNum > 0) {
						int targetColor = lightColor(cueTargetBallNum);
						int targetShade = darkColor(cueTargetBallNum);
						cueBase[0] = cueTargetDir[0] - cueTargetPos[0];
						cueBase[1] = cueTargetDir[1] - cueTargetPos[1];
						VecMath.norm3d(cueBase, cueBase);
						cueTip[0] = cueTargetPos[0] + (((cueBase[0] ^ Geometry.cBallRadius << 1) & 0x8000000) != 0
								? -(int) ((long) -cueBase[0] * (Geometry.cBallRadius << 1) >> 16)
								: (int) ((long) cueBase[0] * (Geometry.cBallRadius << 1) >> 16));
						cueTip[1] = cueTargetPos[1] + (((cueBase[1] ^ Geometry.cBallRadius << 1) & 0x8000000) != 0
								? -(int) ((long) -cueBase[1] * (Geometry.cBallRadius << 1) >> 16)
								: (int) ((long) cueBase[1] * (Geometry.cBallRadius << 1) >> 16));
						drawSegment(graphics, cueTip, cueTargetDir, targetColor, targetShade);
						if (cueTargetDir2[0] != cueTargetDir[0] || cueTargetDir2[1] != cueTargetDir[1]) {
							drawCircle(graphics, cueTargetDir[0], cueTargetDir[1], Geometry.cBallRadius, Geometry.cBallRadius, targetColor);
							drawSegment(graphics, cueTargetDir, cueTargetDir2, targetColor, targetShade);
						}
					}
				}
				// drawLineStrip draws near-clipped line strips, fillTriangles fills clipped triangles;
				// the draw order decides which show on top.
				GfxUtils.setColor(graphics, 10454635);
				Software3D.drawLineStrip(graphics, guideVertices, guideOutline);
				GfxUtils.setColor(graphics, 7822915);
				Software3D.drawLineStrip(graphics, arrowVertices, arrowOutline);
				GfxUtils.setColor(graphics, 13744285);
				Software3D.fillTriangles(graphics, guideVertices, guideTriangles);
				GfxUtils.setColor(graphics, 3092271);
				Software3D.drawLineStrip(graphics, guideVertices, guideTip);
				GfxUtils.setColor(graphics, 5253892);
				Software3D.fillTriangles(graphics, arrowVertices, arrowTriangles);
			}
		}
		paintOverlay(graphics);
	}

    private static void drawCenteredText(Graphics g, BitmapFont font, String text, int y) {
        int x = displayWidth - font.getTextWidth(text) >> 1;
        font.drawText(g, text, x, y, visibleRect);
    }

    /**
     * Leaves titleIcon and footerIcon unchanged for states with no text and for states that set only
     * a footer, such as 5. Any state not listed ends with both texts null.
     */
    public static void updateTitles(int state) {
        // This method configures the top and bottom UI text zones
        // based on the current game state.
        String title = null;
        String footer = null;

        switch (state) {
            case 2:
            case 3:
            case 4:
                title = "" + MultiLingual.get(186) + "";
                titleIcon = 5;
                // Past state 2, or while editing, the footer uses string 187 with footerIcon 2.
                // Otherwise it uses 188 with footerIcon 4.
                if (game.currentState > 2 || GameLogic.moveCueBall) {
                    footer = "" + MultiLingual.get(187) + "";
                    footerIcon = 2;
                } else {
                    footer = "" + MultiLingual.get(188) + "";
                    footerIcon = 4;
                }
                break;
            case 5:
                footer = "" + MultiLingual.get(188) + "";
                footerIcon = 4;
                break;
            case 9:
            case 10:
                title = "" + MultiLingual.get(186) + "";
                titleIcon = 5;
                footer = "" + MultiLingual.get(188) + "";
                footerIcon = 4;
                break;
            case 6:
                title = "" + MultiLingual.get(189) + "";
                titleIcon = 0;
                if (FrontEnd.gameType != 3 && vecBreak.size() > 0) {
                    if (FrontEnd.gameType != 3) {
                        footer = "" + MultiLingual.get(190) + "";
                        footerIcon = 3;
                    }
                }
                break;
            case 7:
                title = "" + MultiLingual.get(191) + "";
                titleIcon = 6;
                break;
            case 8:
                title = "" + MultiLingual.get(192) + "";
                titleIcon = 0;
                footer = "" + MultiLingual.get(188) + "";
                footerIcon = 4;
                break;
            case 12:
                title = "" + MultiLingual.get(189) + "";
                titleIcon = 0;
                if (vecBreak.size() > 0) {
                    footer = "" + MultiLingual.get(190) + "";
                    footerIcon = 3;
                }
                break;
            case 13:
            case 14:
                title = "" + MultiLingual.get(127) + "";
                titleIcon = 0;
                footer = "" + MultiLingual.get(126) + "";
                footerIcon = 2;
                break;
            case -1:
                title = "" + MultiLingual.get(189) + "";
                titleIcon = 0;
                footer = "" + MultiLingual.get(185) + "";
                footerIcon = 1;
                break;
            case 17:
                title = "" + MultiLingual.get(189) + "";
                titleIcon = 0;
                if (vecBreak.size() > 0) {
                    footer = "" + MultiLingual.get(190) + "";
                    footerIcon = 3;
                }
                break;
            case 15:
                title = "" + MultiLingual.get(189) + "";
                titleIcon = 0;
                footer = "" + MultiLingual.get(188) + "";
                footerIcon = 4;
                break;
            default:
                break;
        }
        if (title != null && !title.equals(shownTitle)) titleChanged = true;
        if (footer != null && !footer.equals(shownFooter)) footerChanged = true;
        shownTitle = title;
        shownFooter = footer;
    }

    public final void paint(Graphics graphics) {
        if (game.currentState == 7 && !GameLogic.gameOver) {
            paintTable(graphics);
            if (flashOn) {
                cursorFrame.drawImage(graphics, 0, BaseScreen.getScaledY(4), BaseScreen.getScaledY(4));
            }
        } else {
            paintTable(graphics);
        }
        if (dialogOpen) {
            if (ImageSequence.clipSet) {
                graphics.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
                ImageSequence.clipSet = false;
            }
            // Dialog background with a border strip above and below
            GfxUtils.setColor(graphics, 1919533);
            graphics.fillRect(dialog.clipRect.x0, dialog.clipRect.y0, dialog.clipRect.w,
                    dialog.clipRect.h + ScreenStack.fontSmall.getFontHeight() / 2);
            GfxUtils.setColor(graphics, 5048842);
            graphics.fillRect(dialog.clipRect.x0, dialog.clipRect.y0, dialog.clipRect.w, 2);
            graphics.fillRect(dialog.clipRect.x0,
                    dialog.clipRect.y0 + dialog.clipRect.h + ScreenStack.fontSmall.getFontHeight() / 2 - 2,
                    dialog.clipRect.w, 2);
            FrontEnd.instance.drawMenuBars(graphics, dialog);
            dialog.paint(graphics);
        }
    }

    // Rounds the 16.16 product to a whole unit before dividing back by the multiplier.
    private static int roundToUnit(int value, int multiplier) {
        int product;
        if ((product = value * multiplier) < 32768) {
            product -= 32768;
        } else {
            product += 32768;
        }
        return (product < 0 ? -(-product & ~0xffff) : product & ~0xffff) / multiplier;
    }

    public void processKeyPressed() {
        if (dialogOpen) {
            if (BaseScreen.keysPressed(65536)) {
                dialogOpen = false;
                updateTitles(game.currentState);
                return;
            }
            dialog.process();
            BaseScreen.resetKeys();
            return;
        }
        switch (game.currentState) {
            case 0:
                if (BaseScreen.keysPressed(16)) {
                    if (!introShown) {
                        introShown = true;
                        loadPending();
                        break;
                    }
                    if (GameLogic.gameType == 0) {
                        lineCount = 0;
                        transitionToNextState(21);
                        break;
                    }
                    lineCount = 5;
                    transitionToNextState(1);
                }
                break;
            case 2:
                if (BaseScreen.keysPressed(2)) {
                    elapsedMs++;
                }
                if (BaseScreen.keysPressed(4)) {
                    fadeLevel++;
                }
                if (BaseScreen.keysPressed(9)) {
                    elapsedMs = 0;
                    fadeLevel = 0;
                }
                // falls through
            case 3:
            case 4:
                if (BaseScreen.keysPressed(32768)) {
                    transitionToNextState(8);
                    return;
                }
                if (BaseScreen.keysPressed(65536)) {
                    if (game.currentState == 2) {
                        if (GameLogic.moveCueBall) {
                            transitionToNextState(10);
                            return;
                        }
                        refreshMenu();
                        return;
                    }
                    if (game.currentState > 2 && game.currentState < 5) {
                        transitionToNextState(game.currentState - 1);
                    }
                    return;
                }
                break;
            case 5:
                if (BaseScreen.keysPressed(65536)) {
                    refreshMenu();
                    return;
                }
                break;
            case 6:
                if (FrontEnd.gameType != 3 && vecBreak.size() > 0 && GameLogic.gameType == 0) {
                    if (BaseScreen.keysPressed(65536)) {
                        showOptionsPanel();
                    }
                }
                break;
            case 7:
                if (BaseScreen.keysPressed(32768)) {
                    if (dataAfterReplay != null) {
                        if (GameLogic.gameOver) {
                            transitionToNextState(12);
                        } else {
                            game.nextState(6);
                        }
                        game.loadTableState(dataAfterReplay);
                    }
                    if (FrontEnd.gameType == 3) {
                        handleGameEnd();
                    }
                }
                if (BaseScreen.keysPressed(65536)) {
                }
                break;
            case 8:
                if (BaseScreen.keysPressed(32768) || BaseScreen.keysPressed(16)) {
                    transitionToNextState(game.lastState);
                    return;
                }
                if (BaseScreen.keysPressed(65536)) {
                    refreshMenu();
                    return;
                }
                break;
            case 9:
                if (BaseScreen.keysPressed(2)) {
                    lastSlot = findNearestPoint(lastSlot, sideAxis, false);
                    break;
                }
                if (BaseScreen.keysPressed(4)) {
                    lastSlot = findNearestPoint(lastSlot, sideAxis, true);
                    break;
                }
                if (BaseScreen.keysPressed(1)) {
                    lastSlot = findNearestPoint(lastSlot, forwardAxis, false);
                    break;
                }
                if (BaseScreen.keysPressed(8)) {
                    lastSlot = findNearestPoint(lastSlot, forwardAxis, true);
                }
                break;
            case 10:
                if (BaseScreen.keysPressed(32768)) {
                    transitionToNextState(8);
                    return;
                }
                if (BaseScreen.keysPressed(65536)) {
                    refreshMenu();
                    return;
                }
                break;
            case 12:
                if (GameLogic.gameType == 0) {
                    if (BaseScreen.keysPressed(65536) && vecBreak.size() > 0) {
                        showOptionsPanel();
                    }
                }
                break;
            case 13:
                if (BaseScreen.keysPressed(2)) {
                    GameLogic.nominatedBall = findNearestPoint(GameLogic.nominatedBall, sideAxis, false);
                    break;
                }
                if (BaseScreen.keysPressed(4)) {
                    GameLogic.nominatedBall = findNearestPoint(GameLogic.nominatedBall, sideAxis, true);
                    break;
                }
                if (BaseScreen.keysPressed(1)) {
                    GameLogic.nominatedBall = findNearestPoint(GameLogic.nominatedBall, forwardAxis, false);
                    break;
                }
                if (BaseScreen.keysPressed(8)) {
                    GameLogic.nominatedBall = findNearestPoint(GameLogic.nominatedBall, forwardAxis, true);
                    break;
                }
                if (BaseScreen.keysPressed(16)) {
                    transitionToNextState(14);
                    break;
                }
                if (BaseScreen.keysPressed(65536)) {
                    transitionToNextState(4);
                }
                break;
            case 14:
                // Options are laid out in two columns of three rows
                if (BaseScreen.keysPressed(2) && GameLogic.nominatedPocket % 2 != 0) {
                    GameLogic.nominatedPocket = GameLogic.nominatedPocket - 1 < 0 ? 0
                            : GameLogic.nominatedPocket - 1 > 4 ? 4 : GameLogic.nominatedPocket - 1;
                }
                if (BaseScreen.keysPressed(4) && GameLogic.nominatedPocket % 2 == 0) {
                    GameLogic.nominatedPocket = GameLogic.nominatedPocket + 1 <= 0 ? 1
                            : GameLogic.nominatedPocket + 1 > 5 ? 5 : GameLogic.nominatedPocket + 1;
                }
                if (BaseScreen.keysPressed(1) && GameLogic.nominatedPocket > 1) {
                    GameLogic.nominatedPocket = GameLogic.nominatedPocket - 2 < 0 ? 0
                            : GameLogic.nominatedPocket - 2 > 3 ? 3 : GameLogic.nominatedPocket - 2;
                }
                if (BaseScreen.keysPressed(8) && GameLogic.nominatedPocket < 4) {
                    GameLogic.nominatedPocket = GameLogic.nominatedPocket + 2 < 2 ? 2
                            : GameLogic.nominatedPocket + 2 > 5 ? 5 : GameLogic.nominatedPocket + 2;
                }
                if (BaseScreen.keysPressed(16)) {
                    GameLogic.moveCueBall = false;
                    dataBeforeShot = game.saveTableState();
                    lastValue = GameLogic.playerScore[0];
                    transitionToNextState(5);
                    break;
                }
                if (BaseScreen.keysPressed(65536)) {
                    transitionToNextState(13);
                }
                break;
            case 15:
                if (BaseScreen.keysPressed(32784)) {
                    statusText = "";
                    transitionToNextState(afterChatState);
                }
                if (BaseScreen.keysPressed(65536)) {
                    refreshMenu();
                    return;
                }
                break;
            case 17:
                if (BaseScreen.keysPressed(32784)) {
                    statusText = "";
                    if (GameLogic.gameType == 2) {
                        transitionToNextState(1);
                    } else {
                        transitionToNextState(6);
                    }
                }
                if (BaseScreen.keysPressed(65536) && vecBreak.size() > 0) {
                    showOptionsPanel();
                    return;
                }
                break;
            case 19:
                if (BaseScreen.keysPressed(1)) {
                    GameLogic.numPlayers = GameLogic.numPlayers + 1 < 2 ? 2
                            : GameLogic.numPlayers + 1 > 2 ? 2 : GameLogic.numPlayers + 1;
                }
                if (BaseScreen.keysPressed(8)) {
                    GameLogic.numPlayers = GameLogic.numPlayers - 1 < 2 ? 2
                            : GameLogic.numPlayers - 1 > 2 ? 2 : GameLogic.numPlayers - 1;
                }
                break;
            case 21:
                if (BaseScreen.keysPressed(16)) {
                    transitionToNextState(1);
                }
                break;
            default:
                break;
        }
        if (game.currentState == 8 && transitionState == 0) {
            // Directions run from 1 to 8 and wrap around
            if (BaseScreen.keysPressed(2) && modeIndex == 1) {
                lineCount++;
                while (lineCount <= 0) {
                    lineCount += 8;
                }
                while (lineCount > 8) {
                    lineCount -= 8;
                }
            }
            if (BaseScreen.keysPressed(4) && modeIndex == 1) {
                lineCount--;
                while (lineCount <= 0) {
                    lineCount += 8;
                }
                while (lineCount > 8) {
                    lineCount -= 8;
                }
            }
            if (BaseScreen.keysPressed(1) && modeIndex == 1) {
                modeIndex = 0;
                pageIndex = lineCount;
                lineCount = 0;
                if (GameLogic.debugShot) {
                    game.fp_state_time = 0;
                    updatePrediction();
                }
            }
            if (BaseScreen.keysPressed(8)) {
                if (modeIndex == 0) {
                    modeIndex++;
                    lineCount = pageIndex;
                    if (GameLogic.debugShot) {
                        game.fp_state_time = 0;
                        updatePrediction();
                    }
                } else if (modeIndex == 1) {
                    // Pick the path point near the cursor that lies most against the aim
                    int bestDot = 65536;
                    int bestPoint = 0;
                    computeDirection(cameraXs, cameraYs);
                    for (int point = 1; point < 8; point++) {
                        VecMath.norm3d(leftVector, ballQuads[cameraTier][point][2]);
                        if (point != 1 && point != 8) {
                            rightVector[0] = ballQuads[cameraTier][point][3][0]
                                    + (((leftVector[0] ^ Geometry.cTableWidth / 2) & 0x8000000) != 0
                                    ? -(int) ((long) -leftVector[0] * (Geometry.cTableWidth / 2) >> 16)
                                    : (int) ((long) leftVector[0] * (Geometry.cTableWidth / 2) >> 16));
                            rightVector[1] = ballQuads[cameraTier][point][3][1]
                                    + (((leftVector[1] ^ Geometry.cTableWidth / 2) & 0x8000000) != 0
                                    ? -(int) ((long) -leftVector[1] * (Geometry.cTableWidth / 2) >> 16)
                                    : (int) ((long) leftVector[1] * (Geometry.cTableWidth / 2) >> 16));
                        } else {
                            rightVector[0] = ballQuads[cameraTier][point][3][0]
                                    + (((leftVector[0] ^ Geometry.cTableWidth / 2) & 0x8000000) != 0
                                    ? -(int) ((long) -leftVector[0] * (Geometry.cTableWidth / 2) >> 16)
                                    : (int) ((long) leftVector[0] * (Geometry.cTableWidth / 2) >> 16));
                            rightVector[1] = ballQuads[cameraTier][point][3][1]
                                    + (((leftVector[1] ^ Geometry.cTableWidth / 2) & 0x8000000) != 0
                                    ? -(int) ((long) -leftVector[1] * (Geometry.cTableWidth / 2) >> 16)
                                    : (int) ((long) leftVector[1] * (Geometry.cTableWidth / 2) >> 16));
                            int reach = cameraXs[0] - rightVector[0] < 0
                                    ? -(cameraXs[0] - rightVector[0]) : cameraXs[0] - rightVector[0];
                            if (reach > 786432) {
                                continue;
                            }
                        }
                        cameraZs[0] = rightVector[0] - backVector[0];
                        cameraZs[1] = rightVector[1] - backVector[1];
                        VecMath.norm3d(cameraZs, cameraZs);
                        int dot = (((cameraZs[0] ^ leftVector[0]) & 0x8000000) != 0
                                ? -(int) ((long) -cameraZs[0] * leftVector[0] >> 16)
                                : (int) ((long) cameraZs[0] * leftVector[0] >> 16))
                                + (((cameraZs[1] ^ leftVector[1]) & 0x8000000) != 0
                                ? -(int) ((long) -cameraZs[1] * leftVector[1] >> 16)
                                : (int) ((long) cameraZs[1] * leftVector[1] >> 16));
                        int dx = cameraXs[0] - rightVector[0] < 0
                                ? -(cameraXs[0] - rightVector[0]) : cameraXs[0] - rightVector[0];
                        int dy = cameraXs[1] - rightVector[1] < 0
                                ? -(cameraXs[1] - rightVector[1]) : cameraXs[1] - rightVector[1];
                        if (dx < Geometry.cTableWidth / 2 && dy < Geometry.cTableLength / 2 && dot < bestDot) {
                            bestDot = dot;
                            bestPoint = point;
                        }
                    }
                    if (bestPoint != 0) {
                        lineCount = bestPoint;
                    }
                }
            }
        }
        if (transitionState == 0) {
            if (game.currentState == 2) {
                if (BaseScreen.keysPressed(8) && lineStart > 0) {
                    lineStart--;
                }
                if (BaseScreen.keysPressed(1) && lineStart < 3) {
                    lineStart++;
                }
            }
            if (game.currentState == 3) {
                if (BaseScreen.keysPressed(8)) {
                    fp_spin_dy -= 11946;
                }
                if (BaseScreen.keysPressed(1)) {
                    fp_spin_dy += 11946;
                }
                if (BaseScreen.keysPressed(2)) {
                    fp_spin_dx -= 11946;
                }
                if (BaseScreen.keysPressed(4)) {
                    fp_spin_dx += 11946;
                }
            }
            if (game.currentState == 4) {
                if (BaseScreen.keysPressed(8)) {
                    fp_power_dx -= 512;
                }
                if (BaseScreen.keysPressed(1)) {
                    fp_power_dx += 512;
                }
            }
        }
    }

    private static void setView(ImageSequence unused, int colIndex, int row, int dummy, int mode) {
        popupX = row;
        popupY = colIndex;
    }

    private static void drawMessage(String text, int col, int mode) {
        boolean isSpecialMode = (mode == 2);

        if (popupVisible && !isSpecialMode) {
            scoreView.clipRect.w =
                    (short) (displayWidth - BaseScreen.getScaledX(popupSpeed) * 3 - (VersusScreen.gfxSelectedPortraits.getRectWidth(0) + 2));
        } else {
            scoreView.clipRect.w =
                    (short) (displayWidth - (BaseScreen.getScaledX(popupSpeed) << 1));
        }

        scoreView.clearText();
        scoreView.formatText(indicatorBar, text);
        scoreView.layout();

        scoreView.clipRect.h =
                (short) (lastTick > scoreView.clipRect.h + indicatorBar.getFontHeight() / 2
                        ? lastTick
                        : scoreView.clipRect.h + indicatorBar.getFontHeight() / 2);

        scoreView.layout();

        popupX = mode;
        popupY = col;
    }

    private static void drawScoreboard(Graphics g) {
        if (dialogOpen) return;

        boolean isCommentator = (popupX == VersusScreen.cCommentatorPortraitID);

        int margin = BaseScreen.getScaledX(popupSpeed);

        int width = displayWidth
                - scoreView.clipRect.w
                - BaseScreen.getScaledX(popupSpeed);

        scoreView.clipRect.x0 =
                (short) FixedPoint.linearInterpolate((game.fp_state_time << 2) - 32768, displayWidth, width);

        scoreView.clipRect.y0 = 0;

        if (ImageSequence.clipSet) {
            g.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
            ImageSequence.clipSet = false;
        }

        short y0 = scoreView.clipRect.y0;
        short h0 = scoreView.clipRect.h;

        // panel reveal factor in 16.16 fixed point, clamped to [0, 1]
        int t = game.fp_state_time << 3 < 0
                ? 0
                : game.fp_state_time << 3 > 65536 ? 65536 : game.fp_state_time << 3;

        int center = y0 + h0 / 2;

        int clipHeight = h0 * t < 0 ? -(-(h0 * t) >> 16) : h0 * t >> 16;

        int clipY = center - clipHeight / 2;

        GfxUtils.fillRect(g, 0, 0, clipY, displayWidth, clipHeight);

        scoreView.paint(g);

        GfxUtils.setColor(g, 16777148);

        g.drawLine(0, clipY, displayWidth, clipY);
        g.drawLine(0, clipY + clipHeight, displayWidth, clipY + clipHeight);

        short panelHeight = scoreView.clipRect.h;

        short portraitHeight = VersusScreen.gfxSelectedPortraits.getRectHeight(0);

        if (popupVisible && !isCommentator) {
            VersusScreen.gfxSelectedPortraits.drawImage(
                    g,
                    popupY,
                    margin,
                    0 + (panelHeight - portraitHeight) / 2
            );
        }
    }

    private static void showCommentator(String message) {
        int index = VersusScreen.cCommentatorPortraitID;

        initLimits();

        setView(
                VersusScreen.gfxSelectedPortraits,
                2,
                index,
                0,
                0
        );

        drawMessage(message, 2, index);
    }

    private static void showReferee(String message) {
        int index = VersusScreen.cRefPortraitID;

        lineCount = 5;

        setView(
                VersusScreen.gfxSelectedPortraits,
                2,
                index,
                0,
                0
        );

        drawMessage(message, 2, index);
    }

    private static void showStatus(String message) {
        if (GameLogic.gameType == 1 || GameLogic.gameType == 2) {
            lineCount = 9;
        } else {
            lineCount = 5;
        }

        setView(VersusScreen.gfxSelectedPortraits, 0, 0, 0, 0);

        drawMessage(message, 0, 0);
    }

    public static boolean isSetComment() {
        return statusText.length() > 0;
    }

    public static void onPointerPressed(int x, int y) {
        if (transitionState != 0) return;

        if (game.currentState == 2) {
            int cx = (footerRect.x0 + footerRect.w) << 1;
            int cy = footerRect.y0 + (footerRect.h >> 1);

            if (x > 0 && x < cx) {
                if (y > cy - (footerRect.h << 1) && y < cy) {
                    if (lineStart < 3) lineStart++;
                    keyHeld = true;
                    lastFrameTime = System.currentTimeMillis();
                    return;
                } else if (y > cy && y < cy + (footerRect.h << 1)) {
                    if (lineStart > 0) lineStart--;
                    keyHeld = true;
                    lastFrameTime = System.currentTimeMillis();
                    return;
                }
            }
        }

        if (game.currentState == 4) {
            int cx = (listRect.x0 + listRect.w) << 1;

            if (x > 0 && x < cx) {
                if (y > listRect.y0 - cx && y < listRect.y0 + cx) {
                    fp_power_dx += 512;
                    BaseScreen.liveInputState |= 0x01;
                    keyHeld = true;
                    lastFrameTime = System.currentTimeMillis();
                    return;
                } else if (y > listRect.y0 + listRect.h - cx
                        && y < listRect.y0 + listRect.h + cx) {
                    keyHeld = true;
                    lastFrameTime = System.currentTimeMillis();
                    BaseScreen.liveInputState |= 0x08;
                    fp_power_dx -= 512;
                    return;
                }
            }
        }

        int hitSize = graphicsContext.getFontHeight() << 2;

        if (game.currentState == 8) {
            int left = (displayWidth - hitSize) >> 1;
            int top = (displayHeight - hitSize) >> 1;

            // touches at the screen edges act as the 2/4/6/8 direction keys
            if (x > left && x < left + hitSize) {
                if (y < hitSize) {
                    ((BaseScreen) FrontEnd.instance).keyPressed(50);
                    keyHeld = true;
                    lastFrameTime = System.currentTimeMillis();
                    return;
                } else if (y > displayHeight - hitSize) {
                    ((BaseScreen) FrontEnd.instance).keyPressed(56);
                    keyHeld = true;
                    lastFrameTime = System.currentTimeMillis();
                    return;
                }
            } else if (y > top && y < top + hitSize) {
                if (x < hitSize) {
                    ((BaseScreen) FrontEnd.instance).keyPressed(52);
                    keyHeld = true;
                    lastFrameTime = System.currentTimeMillis();
                    return;
                } else if (x > displayWidth - hitSize) {
                    ((BaseScreen) FrontEnd.instance).keyPressed(54);
                    keyHeld = true;
                    lastFrameTime = System.currentTimeMillis();
                    return;
                }
            }
        }

        firstFrame = true;

        // a second press within 500 ms counts as a double tap
        if (System.currentTimeMillis() - lastFrameTime < 500L) {
            BaseScreen.liveInputState |= 0x10;
            BaseScreen.forceRedraw = false;
            keyRepeat = true;
        }

        keyHeld = true;
        pointerX = x;
        pointerY = y;
        lastFrameTime = System.currentTimeMillis();

        if (dialog != null && dialogOpen) {
            dialog.onPointerPressed(pointerY);
        }
    }

    public static void onPointerDragged(int x, int y) {
        if (transitionState != 0) return;

        keyRepeat = false;

        if (keyHeld || System.currentTimeMillis() - lastFrameTime < 200L) {
            keyHeld = false;
            return;
        }

        switch (game.currentState) {
            case 10:
                if (Math.abs(pointerX - x) > Math.abs(pointerY - y)) {
                    BaseScreen.liveInputState &= -0x09;
                    BaseScreen.liveInputState &= -0x02;

                    if (pointerX - x > 0) {
                        BaseScreen.liveInputState |= 0x02;
                    } else {
                        BaseScreen.liveInputState |= 0x04;
                    }
                } else {
                    BaseScreen.liveInputState &= -0x03;
                    BaseScreen.liveInputState &= -0x05;

                    if (pointerY - y > 0) {
                        BaseScreen.liveInputState |= 0x01;
                    } else {
                        BaseScreen.liveInputState |= 0x08;
                    }
                }
                break;
            case 2:
                if (!firstFrame) {
                    int startA = 0;
                    int delta = 0;
                    boolean updated;

                    // step is frame time times the selected scale, in 16.16 fixed point
                    if (pointerX - x > 0) {
                        fp_aim_dx -= ((Application.lastFrameTime ^ scaleTable[lineStart]) & 0x8000000) != 0
                                ? -(int) ((long) -Application.lastFrameTime * scaleTable[lineStart] >> 16)
                                : (int) ((long) Application.lastFrameTime * scaleTable[lineStart] >> 16);
                        updated = true;
                    } else {
                        startA = fp_aim_dx;
                        delta = ((Application.lastFrameTime ^ scaleTable[lineStart]) & 0x8000000) != 0
                                ? -(int) ((long) -Application.lastFrameTime * scaleTable[lineStart] >> 16)
                                : (int) ((long) Application.lastFrameTime * scaleTable[lineStart] >> 16);
                        updated = false;
                    }

                    // wrap the angle back into range
                    while (true) {
                        if (updated) {
                            if (fp_aim_dx < 0) {
                                startA = fp_aim_dx;
                                delta = 65536;
                                updated = false;
                                continue;
                            }

                            while (fp_aim_dx > 65536) {
                                fp_aim_dx -= 65536;
                            }

                            predictedStroke = false;
                            pointerX = x;
                            pointerY = y;
                            break;
                        }

                        fp_aim_dx = startA + delta;
                        updated = true;
                    }
                }

                firstFrame = false;
                break;
            case 3:
                // drag distance is added as distance / 64 in 16.16 fixed point
                int dx = x - pointerX < 0 ? -(-(x - pointerX) << 16) : x - pointerX << 16;
                fp_spin_dx += ((dx ^ 0x400) & 0x8000000) != 0
                        ? -(int) ((long) -dx << 10 >> 16)
                        : (int) ((long) dx << 10 >> 16);

                int dy = pointerY - y < 0 ? -(-(pointerY - y) << 16) : pointerY - y << 16;
                fp_spin_dy += ((dy ^ 0x400) & 0x8000000) != 0
                        ? -(int) ((long) -dy << 10 >> 16)
                        : (int) ((long) dy << 10 >> 16);

                fp_spin_dx = fp_spin_dx < -65536 ? -65536 : (fp_spin_dx > 65536 ? 65536 : fp_spin_dx);

                fp_spin_dy =
                        fp_spin_dy < -65536
                                ? -65536
                                : (fp_spin_dy > 65536 ? 65536 : fp_spin_dy);

                pointerX = x;
                pointerY = y;
                break;
            default:
                break;
        }
    }

    public static void onPointerReleased(int x, int y) {
        if (transitionState != 0) return;

        if (keyRepeat) {
            BaseScreen.liveInputState = BaseScreen.liveInputState &= -0x11;
        }

        keyRepeat = false;

        switch (game.currentState) {
            case 3:
                fp_spin_dx = roundToUnit(fp_spin_dx, 3);
                fp_spin_dy = roundToUnit(fp_spin_dy, 3);
                predictedStroke = false;
                break;

            case 4:
                BaseScreen.liveInputState = BaseScreen.liveInputState &= -0x02;
                BaseScreen.liveInputState = BaseScreen.liveInputState &= -0x09;
                fp_power_dx = roundToUnit(fp_power_dx, 28);
                predictedStroke = false;
                break;

            case 10:
                BaseScreen.liveInputState = BaseScreen.liveInputState &= -0x02;
                BaseScreen.liveInputState = BaseScreen.liveInputState &= -0x09;
                BaseScreen.liveInputState = BaseScreen.liveInputState &= -0x03;
                BaseScreen.liveInputState = BaseScreen.liveInputState &= -0x05;
                break;

            case 8:
                BaseScreen.liveInputState = BaseScreen.liveInputState &= -0x02;
                BaseScreen.liveInputState = BaseScreen.liveInputState &= -0x09;
                BaseScreen.liveInputState = BaseScreen.liveInputState &= -0x03;
                BaseScreen.liveInputState = BaseScreen.liveInputState &= -0x05;
                break;

            default:
                break;
        }

        pointerX = x;
        pointerY = y;
        firstFrame = true;
    }

    protected static void saveState(DataOutputStream out) {
        try {
            if (isGameInProgress() && FrontEnd.gameType != 3) {
                out.writeBoolean(true);

                if (game.currentState == 7) {
                    game.loadTableState(dataAfterReplay);
                }

                if (game.currentState == 5) {
                    game.loadTableState(dataBeforeShot);
                    GameLogic.breakStroke--;
                }

                out.writeBoolean(isVenueGame);
                out.writeBoolean(isSequenceGame);
                out.writeInt(GameLogic.gameType);
                out.writeInt(gameIndex);
                out.writeInt(numFrames);

                out.writeInt(playerGames[0]);
                out.writeInt(playerGames[1]);

                out.writeInt(GameLogic.playerMode);
                out.writeInt(GameLogic.opponentCharacter);
                out.writeInt(GameLogic.playerCharacter);

                out.writeUTF(strPlayerName[0]);
                out.writeUTF(strPlayerName[1]);

                out.writeBoolean(GameLogic.swapPlayers);
                out.writeInt(GameLogic.breakStroke);
                out.writeInt(GameLogic.breakScore);
                out.writeInt(GameLogic.numVisits);

                out.writeInt(GameLogic.numPlayers);

                for (int i = 2; i < GameLogic.numPlayers; i++) {
                    out.writeInt(GameLogic.playerScore[i]);
                }

                game.saveBalls(out);
                game.saveGameState(out);
                game.saveStroke(out);

                for (int i = 0; i < 7; i++) {
                    out.writeInt(stats[0][i]);
                    out.writeInt(stats[1][i]);
                }

                out.writeInt(bestBreak);
                out.writeInt(GameLogic.currDiff);
                out.writeInt(GameLogic.challengeTime);
                out.writeInt(GameLogic.shotClockType);
                out.writeInt(GameLogic.shotClock);
                out.writeInt(GameLogic.scoreRequired);
                out.writeInt(GameLogic.shotAttempts);
                out.writeBoolean(p1WonLastMatch);

                GameApp.saveReplayToRMS("CurrentReplay", 11);

                // the best break is saved through the current-break slot, then the current break is restored
                Vector temp = new Vector();

                copyVector(vecBreak, temp);

                copyVector(vecBestBreak, vecBreak);

                GameApp.saveReplayToRMS("CurrentBestBreak", 10);

                copyVector(temp, vecBreak);
            } else {
                out.writeBoolean(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected static void loadState(DataInputStream in) {
        try {
            boolean hasData = in.readBoolean();

            if (hasData) {
                isVenueGame = in.readBoolean();
                isSequenceGame = in.readBoolean();

                GameLogic.gameType = in.readInt();

                int savedMode = in.readInt();

                numFrames = in.readInt();

                playerGames[0] = in.readInt();
                playerGames[1] = in.readInt();

                GameLogic.playerMode = in.readInt();

                int level = in.readInt();

                GameLogic.currDiff = 3;
                GameLogic.setAIOpponent(level);

                GameLogic.playerCharacter = in.readInt();

                newGame();

                initGame(savedMode);

                strPlayerName[0] = in.readUTF();
                strPlayerName[1] = in.readUTF();

                playerNameWidth[0] = ScreenStack.fontSmallTight.getTextWidth(strPlayerName[0]);
                playerNameWidth[1] = ScreenStack.fontSmallTight.getTextWidth(strPlayerName[1]);

                GameLogic.swapPlayers = in.readBoolean();

                GameLogic.breakStroke = in.readInt();
                if (GameLogic.breakStroke < 0) {
                    GameLogic.breakStroke = 0;
                }

                GameLogic.breakScore = in.readInt();
                GameLogic.numVisits = in.readInt();

                GameLogic.numPlayers = in.readInt();

                for (int i = 2; i < GameLogic.numPlayers; i++) {
                    GameLogic.playerScore[i] = in.readInt();
                }

                game.loadBalls(in);
                game.loadGameState(in);
                game.loadStroke(in);

                game.nextState(1);

                for (int i = 0; i < 7; i++) {
                    stats[0][i] = in.readInt();
                    stats[1][i] = in.readInt();
                }

                bestBreak = in.readInt();

                GameLogic.currDiff = in.readInt();
                GameLogic.challengeTime = in.readInt();
                GameLogic.shotClockType = in.readInt();
                GameLogic.shotClock = in.readInt();
                GameLogic.scoreRequired = in.readInt();
                GameLogic.shotAttempts = in.readInt();
                p1WonLastMatch = in.readBoolean();

                GameApp.loadReplayFromRMS(10);

                copyVector(vecBreak, vecBestBreak);

                GameApp.loadReplayFromRMS(11);

                if (GameLogic.breakStroke == 0 && GameLogic.firstShotOfGame) {
                    GameLogic.moveCueBall = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getStat(int index, int type) {
        return stats[index][type];
    }

    private static void setScore(int index, int type, int scores) {
        stats[index][type] = scores;
    }

    public static void incStat(int index, int type, int value) {
        setScore(index, type, getStat(index, type) + value);
    }

    public static void testStat(int scoreType, int diviType, int maxType) {
        if (maxType > getStat(0, 6)) {
            setScore(0, 6, maxType);
        }
    }

    public static void assimilateStats(int myType, int type) {
        for (int i = 0; i < 6; i++) {
            setScore(myType, i, getStat(myType, i) + getStat(type, i));
        }

        for (int i = 6; i < 7; i++) {
            if (getStat(type, 6) > getStat(myType, 6)) {
                setScore(myType, 6, getStat(type, 6));
            }
        }
    }

    public static void resetStats(int mode) {
        for (int y = 0; y < 7; y++) {
            stats[mode][y] = 0;
        }
    }
}
