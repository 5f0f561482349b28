/*
 * Drives the in-match screen of a cricket game. The constructor loads sprite bundles, cameras and
 * batter offset data. Each frame, update() turns key state into aim, bowling and intro steps on
 * the shared MatchState in game, then calls game.update(); paint() projects world positions
 * through Camera to draw the pitch, players, ball, HUD and tables. onPhaseChange prepares tables,
 * timers and cameras whenever a new phase begins, and the screen field lays menus, fielding,
 * summary, delivery setup or controls over play while freezing the match. One reusable table
 * (cellTexts, rowEnabled, selRow) serves batting orders, bowler choice, scorecards and fixtures,
 * and most values are 16.16 fixed point.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.Fixed;
import com.dorbeno.j2me.lib.sys.VectorMath;

import ex.Anim;
import ex.AnimBundle;
import ex.BaseScreen;
import ex.BitmapFont;
import ex.Camera;
import ex.ColorUtil;
import ex.Menu;
import ex.MenuItem;
import ex.MenuListener;
import ex.Rect;
import ex.ScrollBox;
import ex.TextBox;
import ex.TextLabel;
import ex.Ui;
import ex.Widget;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the game view and as the MenuListener for its own pause and restart menus. Nearly all
 * state is static, so the public fields such as game, mainMenu and cameraIndex are shared with the
 * rest of the program and outlive any one instance.
 */
public final class CricketMatch extends BaseScreen implements MenuListener {
    /**
     * Set in the constructor to true when the cover-drive animation (index 5) does not have
     * exactly six frames.
     */
    private boolean useAltBatterFrame = false;
    /**
     * The order matters. batterSprites, setBatterAnim and setShot use these positions as indices:
     * 11 is the stance that follows the aim, and 12 to 15 are the run animations that paint pairs
     * up. Each name is also the key of that animation's offset list in batterTable.
     */
    private static final String[] batterAnimNames = {"batting-idle", "batting-hold", "batting-leave", "batting-straightdrive",
            "batting-pullshot", "batting-coverdrive", "batting-block", "batting-crouch", "batting-hookshot",
            "batting-squarecut", "batting-straightloft", "batting-shuffle", "batting-runup", "batting-rundown",
            "batting-runup-hold", "batting-rundown-hold"};
    /**
     * Joined with fielderPrefixes and fielderPoses, with no separator, to name each fielder
     * animation; prefix 0, pose 1 and direction 1 give "fielder-medium-runleft".
     */
    private static final String[] directionNames;
    private static final String[] fielderPrefixes;
    private static final String[] fielderPoses;
    /**
     * Banner texts indexed by outcomeIndex, which is -1 while none is shown; onPhaseChange and the
     * phase 11 branch of update map game.outcome onto these slots.
     */
    private static final String[] outcomeTexts;
    private static Anim batterAnim;
    private static Anim fielderAnim;
    private static Anim defaultFielderAnim;
    private static Anim shotAnim;
    /**
     * Per-frame pixel offsets for the current batter animation, looked up in batterTable by name
     * and already scaled to the screen by loadBatterTable.
     */
    private static int[][] batterPoints;
    /**
     * Background image for the active camera, loaded by loadCamera from /cam_N.png and drawn by
     * drawHelpImage; null until loaded and again after unloadAnimations.
     */
    private static Image camImage;
    private static Anim[] batterSprites;
    private static Hashtable batterTable;
    /**
     * Indexed [view][pose][direction]. View 0 is the fielder-medium- set and view 1 the
     * topdown-fielder- set; pose follows fielderPoses and direction follows directionNames.
     */
    private static Anim[][][] fielderSprites;
    private static Anim stumpsSprite;
    private static Anim cursorSprite;
    private static Anim ballSprite;
    private static Anim impactSprite;
    private static Anim bowlingArrowSprite;
    private static Anim headerBarSprite;
    private static Anim vaughanSprite;
    private static Anim runoutLightsSprite;
    private static BitmapFont font;
    private static TextBox helpPanel;
    private static ScrollBox helpTip;
    public static Menu mainMenu;
    private static MenuItem gameMenuItem;
    private static MenuItem continueItem;
    private static MenuItem restartItem;
    private static MenuItem summaryItem;
    private static MenuItem gameModeItem;
    private static MenuItem mainMenuItem;
    private static MenuItem controlsItem;
    private static MenuItem challengeItem;
    private static Menu restartMenu;
    private static MenuItem restartPrompt;
    private static MenuItem noItem;
    private static MenuItem yesItem;
    /**
     * Fixed-point 2.0, applied in update as an extra factor on the CPU batter's horizontal aim
     * step.
     */
    private static int versionCode;
    /**
     * The single MatchState that every phase handler, draw routine and key handler reads and
     * writes; the constructor replaces it.
     */
    public static MatchState game;
    /**
     * Sub-step of user bowling in phase 4. 0 picks the run-up side, 1 picks the delivery type, and
     * 2 or more lets update move on to phase 5. Phase 2 resets it to 0.
     */
    private static int bowlerStep;
    /**
     * Counts fire presses in phase 5. At 0 the bounce target swings along X, at 1 along Y, and
     * from 2 onward both axes stay where the player stopped them.
     */
    private static int aimStep;
    /**
     * Step of the help panels in phases 17 and 18; 0 means the first panel is still showing.
     */
    private static int helpStep;
    /**
     * The shotClock value at the last fire press while batting; keyPressed compares the current
     * shotClock with it to choose between the normal and the alternative stroke. Phase 2 sets it
     * to -1.0, so a plain direction press gives the normal stroke.
     */
    private static int lastAimX;
    /**
     * Starts true and stays true until startMatch; showMessage sets it again. While true,
     * isPlaying is false, save writes no match, drawHud shows the banner, and keyPressed ignores
     * keys until game.messageTimer drops below zero.
     */
    private static boolean gameOver;
    private static String bannerText;
    private static int userSide;
    /**
     * Values for screen. 0 is the plain play view; any other value lays a screen over it and stops
     * update from advancing the match.
     */
    public static int SCREEN_MENU;
    private static int SCREEN_FIELDERS;
    private static int SCREEN_SUMMARY;
    private static int SCREEN_BOWLING_CONFIG;
    private static int SCREEN_CONTROLS;
    private static int screen;
    /**
     * Pre-match step in phase 0: 0 fixtures or points table, 1 team names, 2 pre-match tip, 3
     * batting order, 4 coin toss, 5 bat-or-bowl choice, 6 finished.
     */
    private static int introStep;
    /**
     * Page of the end-of-match sequence in phase 15; paint shows scorecards for values below 5 and
     * the result banner from 5 on.
     */
    private static int summaryStep;
    /**
     * Page of the end-of-innings sequence in phase 13: batting card, bowling card, run comparison,
     * then the announcement of the side batting next.
     */
    private static int inningsStep;
    private AnimBundle coinTossBundle;
    private Anim coinTossSprite;
    private int coinTicks = 0;
    /**
     * Coin toss state: 0 waits for the first fire press, 1 means the coin is in the air (paint
     * advances coinTicks), 2 means it has landed and waits for the next press.
     */
    private int coinState;
    /**
     * Face the coin lands on, 0 or 1. It is chosen at random when the toss starts and compared
     * with batOrBowl.
     */
    private int coinChoice = 0;
    /**
     * True when the user's call matched coinChoice, meaning the user won the toss.
     */
    private boolean coinResolved;
    /**
     * Two-way choice flipped by a new press of key bit 2 or 4. It holds heads or tails during the
     * toss (introStep 4) and bat or bowl afterwards (introStep 5).
     */
    private int batOrBowl = 0;
    /**
     * The CPU's decision after winning the toss, passed straight to game.setBattingSide; paint
     * shows 1 as "TO BAT!".
     */
    private int tossWinnerChoice;
    private static int batterFrame;
    private static int batterIndex;
    private static int fielderFrame;
    private static int fielderGroup;
    /**
     * updateDelay advances timerC only while this value is above zero.
     */
    private static int catchTimer;
    private static int shotFrame;
    private static int shotIndex;
    private static int outcomeIndex;
    /**
     * 0 while the stumps stand. Phase 8 sets it to 1 when game.outcome is 3, which starts
     * updateBounce; clamped to the sprite's frames, it also selects the stumps frame.
     */
    private static int cameraStep;
    /**
     * Frame of the impact sprite, computed from phaseTime by updateTimers; -1 once the animation
     * has run past its last frame.
     */
    private static int impactFrame;
    /**
     * Milliseconds accumulated while the bounce simulation runs.
     */
    private static int bounceTicks;
    /**
     * Timers in 16.16 seconds. timerB drives the non-idle batter frames, timerA the running
     * animation, and timerC the delay measured in phases 7 and 8.
     */
    private static int timerB;
    private static int timerA;
    private static int timerC;
    /**
     * Positions of two bodies that resetCameraTrack places either side of the stumps and that
     * phase 8 throws when game.outcome is 3; updateBounce integrates them with cameraVel.
     */
    private static int[][] cameraPos;
    private static int[][] cameraVel;
    /**
     * Spin angle of each body and its rate; the rate is reversed and halved on every bounce.
     */
    private static int[] camRot;
    private static int[] camRotVel;
    /**
     * Random offset rolled alongside the velocities in phase 8.
     */
    private static int[] camOffset;
    /**
     * Position of the active camera (basis row 3). drawFielders and drawBallTrail compare points
     * against it to decide what lies in front of the camera.
     */
    public static int[] cameraTarget;
    /**
     * Basis row 2 of the active camera. A positive dot product between it and a point's offset
     * from cameraTarget means the point is in front.
     */
    private static int[] camTargetOffset;
    /**
     * True for every camera except 0; drawBallTrail then draws the ball whatever its depth.
     */
    private static boolean useBowlerCam;
    /**
     * Scratch matrices that Camera.buildRotation and buildProjection fill and Camera.combine
     * merges whenever a camera is selected or tested.
     */
    private static int[][] projMatrix;
    private static int[][] viewMatrix;
    /**
     * Fixed-point 0.75, the scale passed to Camera.buildProjection.
     */
    private static final int viewScale;
    /**
     * Projection outputs in 16.16 screen coordinates, reused across draw calls. ballPrev also
     * serves as a general projected-point scratch after its values are cut down to whole pixels.
     */
    private static int[] scratchB;
    private static int[] stumpsScreen;
    private static int[] batterScreen;
    private static int[] creaseScreen;
    private static int[] ballPrev;
    private static int[] targetScreen;
    private static AnimBundle gameAnimBundle;
    private static AnimBundle ballAnimBundle;
    private static AnimBundle overlayAnimBundle;
    /**
     * Slot 0 holds the batter bundle and slot 2 the fielder bundle; the other slots stay null, and
     * unloadAnimations skips them.
     */
    private static AnimBundle[] animBundles;
    /**
     * Position within game.enabledDeliveries of the delivery the user bowls, kept within 0 to
     * enabledDeliveryCount - 1.
     */
    private static int bowlTypeCursor;
    private static String[] battingHeaders;
    private static String[] styleHeaders;
    private static String[] orderHeaders;
    private static String[] tableHeaders;
    private static String[] fixtureHeaders;
    private static String[] ballTypeHeaders;
    /**
     * Stroke tables for keyPressed. B is used when the striker's hand value is 1 and A otherwise.
     * A swaps entries 1 and 2 and entries 6 and 7, so the same keys play mirrored strokes for the
     * other hand.
     */
    private static int[] ballTypeOrderA;
    private static int[] ballTypeOrderB;
    /**
     * Heights of the header and info bars, both set to scaleY(16) in the constructor.
     */
    private int headerH = 0;
    private int infoBarH = 0;
    /**
     * Table colours for team 0 (Bat) and team 1 (Bowl); each fill method copies one set into
     * headerColor, rowColor and selColor.
     */
    private int headerColorBat = 34816;
    private int headerColorBowl = 34816;
    private int rowColorBat = 5601109;
    private int rowColorBowl = 5601109;
    private int selColorBat = 13387305;
    private int selColorBowl = 6389943;
    /**
     * While true, the menu screen draws restartMenu and keyReleased sends keys to it instead of to
     * mainMenu.
     */
    private static boolean restartOpen;
    /**
     * Number of the camera whose image is in camImage; -1 forces loadCamera to load again.
     */
    private static int loadedCamera;
    /**
     * Set by flagHint unless the innings is over, and cleared in phase 2; it gates the end-of-over
     * slide-in that drawHud draws in phase 11.
     */
    private static boolean hintReady;
    private static TextBox bannerPanel;
    /**
     * The three teams of the points table, taken from the first two fixtures.
     */
    private int[] tableTeams = new int[3];
    /**
     * The bowling aim in phase 5 swings at ballSpeedBase + (1 - bowlerAccuracy) * ballSpeedRange,
     * so accuracy 1.0 gives 200 and accuracy 0 gives 250.
     */
    private static final int ballSpeedBase;
    private static final int ballSpeedRange;
    /**
     * Multiplier from Application.deltaTime to frameDelta; 1.0 keeps real time.
     */
    private static int timeScale;
    public static int frameDelta;
    private static int frameCount;
    /**
     * Presenter sprite X in 16.16. showBanner puts it one sprite width off the left edge, and
     * drawCameraPanel eases it in.
     */
    private int arcX = 0;
    /**
     * Active camera, -1 before the first selection. 0 is the batting view; paint draws different
     * content for 1 and 2.
     */
    public static int cameraIndex;
    /**
     * Set by startMatch for practice, so that setCamera, setPendingCamera and
     * updateCameraTargetFor leave camera 0 in place.
     */
    private static boolean cameraLocked;
    /**
     * Camera queued by setPendingCamera and the 16.16 time left before update switches to it; -1
     * means no camera is queued.
     */
    private static int pendingCam;
    private static int pendingTimer;
    /**
     * Projection output used only by isOnScreen.
     */
    private static int[] screenPoint;
    /**
     * When false, updateCameraTargetFor never changes camera; phase 2 clears it for each ball.
     */
    public static boolean allowCameraSwitch;
    /**
     * Trajectory segment reached by the replay; in replay mode drawTrailLine draws bowlSegment + 1
     * points.
     */
    private static int bowlSegment;
    /**
     * Labels for phase 2 indexed by battingSide: 0 is BATTING and 1 is BOWLING.
     */
    private static final String[] sideNames;
    public static int[] ballScreenPos;
    /**
     * The batter position with all three axes negated. It is projected to place the second running
     * figure, mirrored through the origin.
     */
    private int[] negBall = new int[3];
    private int[] negBallScreen = new int[4];
    /**
     * Fielder offset from the camera, used in drawFielders.
     */
    private static int[] scratchA;
    /**
     * Two alternating slots for the previous and the current projected trail point, their
     * depth-plane distances, and a scratch vector for the ball-size probe.
     */
    private static int[][] trailPtsArr;
    private static int[] trailLen;
    private static int[] trailTmp;
    /**
     * When true, drawBallTrail draws nothing. It is set by enableHint and when the ball passes the
     * crease line in phase 8, and cleared by disableHint.
     */
    private static boolean ballHidden;
    /**
     * Screen pixel position of the bounce-target cursor.
     */
    private static int ballSx;
    private static int ballSy;
    /**
     * Time in 16.16 seconds since the team names began sliding in on introStep 1.
     */
    private int tipTimer = 0;
    /**
     * Earliest time in milliseconds at which the next key event is accepted. -1 means unset, and
     * update then seeds it one second ahead; each accepted key pushes it 120 ms ahead.
     */
    private static long nextTick;
    private static boolean unusedFlag;
    /**
     * When set, the next paint requests a full repaint, clears the flag and blocks key handling
     * for one second; the key handlers ignore input until then.
     */
    public static boolean repaintPending;
    /**
     * Ten rows of three fixed-point channel values, indexed by team in tintBytes. A recolours pure
     * red shades, C pure green, B pure blue and D red-on-cyan entries.
     */
    private static final int[][] spinTableA;
    private static final int[][] spinTableB;
    private static final int[][] spinTableC;
    private static final int[][] spinTableD;
    /**
     * The reusable table. colHeaders may be null; cellTexts is stored column by column, with cell
     * (column, row) at column * rowCount + row; rowEnabled marks selectable rows; selRow is the
     * cursor, -1 for none.
     */
    private String[] colHeaders = null;
    private String[] cellTexts = null;
    private boolean[] rowEnabled = null;
    /**
     * Rows in the current table; tableRows divides cellTexts.length by it to get the column count.
     */
    private int rowCount = 1;
    private int[] colWidths = null;
    private int rowHeight = 10;
    /**
     * layoutTable makes each column at least cellPadX wide and adds cellPadY to its widest text.
     */
    private int cellPadX = BaseScreen.scaleX(10);
    private int cellPadY = BaseScreen.scaleX(5);
    private int headerColor = 34816;
    private int rowColor = 5601109;
    private int unusedColor = 0;
    private int gridColor = 21760;
    private int gridLineColor = 1910790;
    private int selColor = 13387305;
    /**
     * Fill for rows whose rowEnabled entry is false; it takes precedence over the selection
     * colour.
     */
    private int disabledColor = 4473924;
    private int selRow = -1;
    /**
     * Screen rectangle of the table, centred by layoutTable; it also clips the cell text.
     */
    private Rect tableRect = new Rect(0, 0, 0, 0);

    static {
        String[] bowlerAnimNames = {"bowler-run", "bowler-action", "bowler-celebrate"};
        directionNames = new String[]{"up", "left", "down", "right"};
        fielderPrefixes = new String[]{"fielder-medium-", "topdown-fielder-"};
        fielderPoses = new String[]{"stand", "run", "throw"};
        outcomeTexts = new String[]{"LBW!", "OUT!", "OUT - LBW!", "WIDE!", "FOUR!", "SIX!"};
        new Vector<>();
        mainMenu = new Menu();
        gameMenuItem = new MenuItem(false);
        continueItem = new MenuItem(true);
        restartItem = new MenuItem(true);
        new MenuItem(true);
        summaryItem = new MenuItem(true);
        gameModeItem = new MenuItem(true);
        mainMenuItem = new MenuItem(true);
        controlsItem = new MenuItem(true);
        challengeItem = new MenuItem(true);
        restartMenu = new Menu();
        restartPrompt = new MenuItem(false);
        noItem = new MenuItem(true);
        yesItem = new MenuItem(true);
        versionCode = Fixed.fromString("2.0");
        game = null;
        bowlerStep = 0;
        aimStep = 0;
        helpStep = 0;
        // No match is running until startMatch.
        gameOver = true;
        bannerText = null;
        userSide = 0;
        SCREEN_MENU = 1;
        SCREEN_FIELDERS = 2;
        SCREEN_SUMMARY = 3;
        SCREEN_BOWLING_CONFIG = 4;
        SCREEN_CONTROLS = 5;
        screen = 0;
        batterFrame = 0;
        batterIndex = 0;
        fielderFrame = 0;
        fielderGroup = 0;
        catchTimer = 0;
        shotFrame = 0;
        shotIndex = 0;
        // -1 means no outcome banner is shown.
        outcomeIndex = -1;
        cameraStep = 0;
        // -1 hides the impact sprite.
        impactFrame = -1;
        bounceTicks = 0;
        timerB = 0;
        timerA = 0;
        timerC = 0;
        cameraPos = new int[2][3];
        cameraVel = new int[2][3];
        camRot = new int[2];
        camRotVel = new int[2];
        camOffset = new int[3];
        cameraTarget = new int[3];
        camTargetOffset = new int[3];
        useBowlerCam = false;
        projMatrix = new int[4][4];
        viewMatrix = new int[4][4];
        int[] upVector = {0, 0, 65536};
        viewScale = Fixed.fromString("0.75");
        scratchB = new int[4];
        stumpsScreen = new int[4];
        batterScreen = new int[4];
        creaseScreen = new int[4];
        ballPrev = new int[4];
        targetScreen = new int[4];
        animBundles = new AnimBundle[5];
        bowlTypeCursor = 0;
        battingHeaders = new String[]{"Name", "L/R", "Runs"};
        styleHeaders = new String[]{"Name", "Style"};
        orderHeaders = new String[]{"#", "Name", "L/R"};
        tableHeaders = new String[]{"Team", "M", "W", "L", "NR", "NRR"};
        fixtureHeaders = new String[]{"Team", "vs", "Team"};
        ballTypeHeaders = new String[]{"Delivery Style", "Enabled"};
        ballTypeOrderA = new int[]{0, 2, 1, 3, 4, 5, 7, 6, 8, 9};
        ballTypeOrderB = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        restartOpen = false;
        // -1 makes the first loadCamera always load an image.
        loadedCamera = -1;
        hintReady = false;
        ballSpeedBase = Fixed.fromString("200.0");
        ballSpeedRange = Fixed.fromString("50.0");
        timeScale = 65536;
        frameDelta = 0;
        frameCount = 0;
        // -1 makes the first setCamera always build the matrices.
        cameraIndex = -1;
        cameraLocked = false;
        pendingCam = -1;
        pendingTimer = 0;
        screenPoint = new int[4];
        allowCameraSwitch = true;
        bowlSegment = 0;
        sideNames = new String[]{"BATTING", "BOWLING"};
        ballScreenPos = new int[4];
        scratchA = new int[3];
        trailPtsArr = new int[2][4];
        trailLen = new int[2];
        trailTmp = new int[3];
        ballHidden = false;
        int[][] badgePositions = {{88, 86}, {88, 97}, {88, 74}, {28, 72}, {88, 61}};
        // -1 tells update to seed the key clock on its first frame.
        nextTick = -1L;
        unusedFlag = false;
        repaintPending = false;
        // Each entry is a triple of fixed-point channel values; the row index is a team number
        // passed in by tintPalette.
        spinTableA = new int[][]{{Fixed.fromString("59.0"), Fixed.fromString("124.0"),
                Fixed.fromString("16.0")},
                {Fixed.fromString("228.0"), Fixed.fromString("15.0"), Fixed.fromString("16.0")},
                {Fixed.fromString("212.0"), Fixed.fromString("198.0"), Fixed.fromString("38.0")},
                {Fixed.fromString("143.0"), Fixed.fromString("210.0"), Fixed.fromString("254.0")},
                {Fixed.fromString("58.0"), Fixed.fromString("102.0"), Fixed.fromString("200.0")},
                {Fixed.fromString("207.0"), Fixed.fromString("228.0"), Fixed.fromString("112.0")},
                {Fixed.fromString("85.0"), Fixed.fromString("85.0"), Fixed.fromString("85.0")},
                {Fixed.fromString("130.0"), Fixed.fromString("0.0"), Fixed.fromString("70.0")},
                {Fixed.fromString("200.0"), Fixed.fromString("22.0"), Fixed.fromString("3.0")},
                {Fixed.fromString("45.0"), Fixed.fromString("50.0"), Fixed.fromString("100.0")}};
        spinTableB = new int[][]{{Fixed.fromString("254.0"), Fixed.fromString("254.0"),
                Fixed.fromString("1.0")},
                {Fixed.fromString("58.0"), Fixed.fromString("102.0"), Fixed.fromString("169.0")},
                {Fixed.fromString("16.0"), Fixed.fromString("93.0"), Fixed.fromString("21.0")},
                {Fixed.fromString("143.0"), Fixed.fromString("210.0"), Fixed.fromString("254.0")},
                {Fixed.fromString("58.0"), Fixed.fromString("102.0"), Fixed.fromString("200.0")},
                {Fixed.fromString("207.0"), Fixed.fromString("228.0"), Fixed.fromString("112.0")},
                {Fixed.fromString("85.0"), Fixed.fromString("85.0"), Fixed.fromString("85.0")},
                {Fixed.fromString("130.0"), Fixed.fromString("0.0"), Fixed.fromString("70.0")},
                {Fixed.fromString("59.0"), Fixed.fromString("124.0"), Fixed.fromString("16.0")},
                {Fixed.fromString("71.0"), Fixed.fromString("212.0"), Fixed.fromString("131.0")}};
        spinTableC = new int[][]{{Fixed.fromString("119.0"), Fixed.fromString("123.0"),
                Fixed.fromString("1.0")},
                {Fixed.fromString("46.0"), Fixed.fromString("80.0"), Fixed.fromString("100.0")},
                {Fixed.fromString("16.0"), Fixed.fromString("93.0"), Fixed.fromString("21.0")},
                {Fixed.fromString("143.0"), Fixed.fromString("210.0"), Fixed.fromString("254.0")},
                {Fixed.fromString("58.0"), Fixed.fromString("102.0"), Fixed.fromString("200.0")},
                {Fixed.fromString("207.0"), Fixed.fromString("228.0"), Fixed.fromString("112.0")},
                {Fixed.fromString("85.0"), Fixed.fromString("85.0"), Fixed.fromString("85.0")},
                {Fixed.fromString("130.0"), Fixed.fromString("0.0"), Fixed.fromString("70.0")},
                {Fixed.fromString("150.0"), Fixed.fromString("200.0"), Fixed.fromString("100.0")},
                {Fixed.fromString("60.0"), Fixed.fromString("180.0"), Fixed.fromString("111.0")}};
        spinTableD = new int[][]{{Fixed.fromString("254.0"), Fixed.fromString("156.0"),
                Fixed.fromString("105.0")},
                {Fixed.fromString("254.0"), Fixed.fromString("156.0"),
                Fixed.fromString("105.0")},
                {Fixed.fromString("254.0"), Fixed.fromString("156.0"), Fixed.fromString("105.0")},
                {Fixed.fromString("207.0"), Fixed.fromString("174.0"), Fixed.fromString("116.0")},
                {Fixed.fromString("207.0"), Fixed.fromString("174.0"), Fixed.fromString("116.0")},
                {Fixed.fromString("207.0"), Fixed.fromString("174.0"), Fixed.fromString("116.0")},
                {Fixed.fromString("254.0"), Fixed.fromString("156.0"), Fixed.fromString("105.0")},
                {Fixed.fromString("135.0"), Fixed.fromString("113.0"), Fixed.fromString("76.0")},
                {Fixed.fromString("135.0"), Fixed.fromString("113.0"), Fixed.fromString("76.0")},
                {Fixed.fromString("254.0"), Fixed.fromString("156.0"), Fixed.fromString("105.0")}};
    }

    /**
     * Loads every bundle and sprite the match draws, builds both menus and selects camera 2. game
     * is created first because setCamera reads game.catcherIndex, and ready is set only after
     * everything else is in place.
     */
    public CricketMatch() {
        game = new MatchState();
        // The bundles are kept in static fields so that loadAnimations and unloadAnimations can
        // bring them back later.
        stumpsSprite = (gameAnimBundle = new AnimBundle("/game.is.anim", false, false)).get("stumps");
        cursorSprite = gameAnimBundle.get("cursor");
        impactSprite = gameAnimBundle.get("impact");
        gameAnimBundle.get("bubble");
        bowlingArrowSprite = gameAnimBundle.get("bowling-position-arrow");
        vaughanSprite = gameAnimBundle.get("ingame-vaughan");
        runoutLightsSprite = gameAnimBundle.get("runout-decision-lights");
        font = Ui.titleFont;
        headerBarSprite = (overlayAnimBundle = new AnimBundle("/gameoverlays.is.anim", false, false)).get("ingame-header-bar");
        headerH = BaseScreen.scaleY(16);
        overlayAnimBundle.get("ingame-info-bar");
        infoBarH = BaseScreen.scaleY(16);
        ballSprite = (ballAnimBundle = new AnimBundle("/balls.is.anim", false, false)).get("ball");
        ballAnimBundle.get("shadow");
        coinTossBundle = new AnimBundle("/cointoss.is.anim", false, false);
        coinTossSprite = coinTossBundle.get("cointoss");
        batterSprites = new Anim[16];
        fielderSprites = new Anim[2][3][4];
        animBundles[0] = new AnimBundle("/batter.is.anim", false, false);
        // Indices here line up with batterAnimNames, which setBatterAnim and setShot rely on.
        for (int i = 0; i < 16; i++) {
            batterSprites[i] = animBundles[0].get(batterAnimNames[i]);
        }
        useAltBatterFrame = batterSprites[5].frameCount != 6;
        // The offsets must exist before setBatterAnim looks them up by animation name.
        batterTable = loadBatterTable("/batter.bin");
        animBundles[2] = new AnimBundle("/fielder.is.anim", false, false);
        // All twelve pose and direction entries of a prefix are filled before the fallback pass,
        // so the run animation for each direction is available; if it is missing too, the entry
        // stays null.
        for (int prefix = 0; prefix < 2; prefix++) {
            for (int pose = 0; pose < 3; pose++) {
                for (int dir = 0; dir < 4; dir++) {
                    String animName = new StringBuffer().append(fielderPrefixes[prefix]).append(fielderPoses[pose])
                            .append(directionNames[dir]).toString();
                    fielderSprites[prefix][pose][dir] = animBundles[2].get(animName);
                }
            }
            // missing poses fall back to the running animation
            for (int pose = 0; pose < 3; pose++) {
                for (int dir = 0; dir < 4; dir++) {
                    if (fielderSprites[prefix][pose][dir] == null) {
                        fielderSprites[prefix][pose][dir] = fielderSprites[prefix][1][dir];
                    }
                }
            }
        }
        // Each loaded camera's zoom is multiplied by zoomScale; at 1.0 every zoom keeps its loaded
        // value.
        int cameraCount = Camera.loadCameras("/cameras.bin", 0, Fixed.fromString("1.0"));
        int zoomScale = Fixed.fromString("1.0");
        for (int i = 0; i < cameraCount; i++) {
            Camera.zoom[i] = Fixed.mul(Camera.zoom[i], zoomScale);
        }
        // Starts on camera 2, the view in which setFielderAnim picks the top-down fielder set.
        setCamera(2);
        (helpPanel = new TextBox()).align = 1;
        helpPanel.lineHeight = Ui.textFont.height() - 2;
        helpPanel.bounds.width = (short) (BaseScreen.width - 6);
        helpPanel.bounds.height = (short) BaseScreen.scaleY(Ui.textFont.height() * 10);
        gameMenuItem.label = new TextLabel(Ui.titleFont, "GAME MENU");
        continueItem.label = new TextLabel(Ui.textFont, "CONTINUE");
        restartItem.label = new TextLabel(Ui.textFont, "RESTART");
        gameModeItem.label = new TextLabel(Ui.textFont, "GAME MODE");
        mainMenuItem.label = new TextLabel(Ui.textFont, "MAIN MENU");
        summaryItem.label = new TextLabel(Ui.textFont, "MATCH SUMMARY");
        controlsItem.label = new TextLabel(Ui.textFont, "CONTROLS");
        challengeItem.label = new TextLabel(Ui.textFont, "VIEW CHALLENGE");
        challengeItem.enabled = true;
        mainMenu.bounds.width = (short) BaseScreen.width;
        mainMenu.bounds.x = 0;
        // The menu is a third of the screen tall, or tall enough for six text rows plus the title
        // if that is larger, and is centred vertically.
        mainMenu.bounds.height = (short) Fixed.max(BaseScreen.height / 3, Ui.textFont.height() * 6 + Ui.titleFont.height());
        mainMenu.bounds.y = (short) (BaseScreen.height - mainMenu.bounds.height >> 1);
        mainMenu.addItem(gameMenuItem);
        mainMenu.addItem(continueItem);
        mainMenu.addItem(restartItem);
        mainMenu.addItem(summaryItem);
        mainMenu.addItem(controlsItem);
        mainMenu.addItem(challengeItem);
        mainMenu.addItem(gameModeItem);
        mainMenu.addItem(mainMenuItem);
        // setScreen re-evaluates summary, challenge and game-mode availability each time the menu
        // opens.
        summaryItem.enabled = false;
        gameModeItem.enabled = false;
        mainMenuItem.enabled = false;
        controlsItem.enabled = false;
        mainMenu.listener = this;
        mainMenu.build();
        restartPrompt.label = new TextLabel(Ui.titleFont, "RESTART?");
        noItem.label = new TextLabel(Ui.textFont, "NO");
        yesItem.label = new TextLabel(Ui.textFont, "YES");
        restartMenu.addItem(restartPrompt);
        restartMenu.addItem(noItem);
        restartMenu.addItem(yesItem);
        restartMenu.bounds.width = (short) BaseScreen.width;
        restartMenu.bounds.x = 0;
        // Room for the prompt and the two answers, at least a third of the screen tall, centred.
        restartMenu.bounds.height = (short) Fixed.max(BaseScreen.height / 3, (Ui.textFont.height() << 1) + Ui.titleFont.height());
        restartMenu.bounds.y = (short) (BaseScreen.height - restartMenu.bounds.height >> 1);
        restartMenu.reset();
        restartMenu.listener = this;
        restartMenu.build();
        ready = true;
    }

    /**
     * True while the pause menu is the active screen.
     */
    private static boolean isMenuScreen() {
        if (screen == SCREEN_MENU) {
            return true;
        }
        return false;
    }

    public final void onMenuChanged(Widget widget) {
    }

    /**
     * Each test is independent, and only one branch acts for any given item. CONTINUE returns to
     * play. RESTART opens the confirmation menu, whose YES restarts the same match type and NO
     * closes it. MAIN MENU and GAME MODE leave through GameApp. MATCH SUMMARY and CONTROLS open
     * their screens and reset the menu cursor to 1, the CONTINUE entry below the title. A full
     * repaint always follows.
     */
    public final void onItemSelected(Widget widget, MenuItem item) {
        if (item == continueItem) {
            setScreen(0);
        }
        if (item == yesItem) {
            Application.setProgress("");
            startMatch(game.matchType);
            setScreen(0);
            restartOpen = false;
        } else if (item == noItem) {
            restartOpen = false;
        } else if (item == restartItem) {
            restartOpen = true;
        }
        if (item == mainMenuItem) {
            // Leaving a practice match (matchType 5, the mode that shows practiceMessages) marks
            // it over, so isPlaying turns false and save stores no match.
            if (game.matchType == 5) {
                gameOver = true;
            }
            GameApp.returnToMenu();
        }
        if (item == gameModeItem) {
            GameApp.returnToMenu();
            Frontend.instance.showScreen(Frontend.gameModeMenu, Frontend.gameModeTransition);
        }
        if (item == summaryItem) {
            setScreen(SCREEN_SUMMARY);
            mainMenu.selection = 1;
        }
        if (item == controlsItem) {
            setScreen(SCREEN_CONTROLS);
            mainMenu.selection = 1;
        }
        BaseScreen.repaintAll();
    }

    /**
     * Switches the overlay screen. The leaving effects run first, while screen still holds the old
     * value and the table still holds the old rows: leaving the fielding view returns to camera 0,
     * and leaving delivery setup saves the rows marked ON. The entering effects then build the new
     * content, and screen is assigned last.
     */
    public final void setScreen(int newScreen) {
        if (newScreen == screen) {
            return;
        }
        if (screen == SCREEN_FIELDERS) {
            setCamera(0);
        } else if (screen == SCREEN_BOWLING_CONFIG) {
            // Rows marked ON are packed in row order; ON at rows 0, 3 and 7 gives
            // enabledDeliveries {0, 3, 7} and a count of 3. If every row is OFF, delivery 0 is
            // kept so the bowler always has one type.
            int count = 0;
            for (int row = 0; row < rowCount; row++) {
                String value;
                if ((value = getCell(1, row)) == "ON") {
                    game.enabledDeliveries[count] = row;
                    count++;
                }
            }
            if (count == 0) {
                game.enabledDeliveries[count] = 0;
                count = 1;
            }
            game.enabledDeliveryCount = count;
        }
        if (newScreen == SCREEN_MENU) {
            // The summary is offered except during the ball-by-ball phases 2 to 12 of a
            // non-practice match.
            if (game.phase > 1 && game.phase < 13 && game.matchType != 5) {
                summaryItem.enabled = false;
            } else {
                summaryItem.enabled = true;
            }
            // The challenge view is hidden for matchType 1, and game mode is offered only in
            // practice.
            if (game.matchType == 1) {
                challengeItem.enabled = false;
            } else {
                challengeItem.enabled = true;
            }
            if (game.matchType == 5) {
                gameModeItem.enabled = true;
            } else {
                gameModeItem.enabled = false;
            }
            mainMenu.reset();
        } else if (newScreen == SCREEN_FIELDERS) {
            setCamera(2);
        } else if (newScreen == SCREEN_SUMMARY) {
            // Three columns of seven rows give 21 cells, stored column by column: cells 0 to 6 are
            // the labels, 7 to 13 the first team and 14 to 20 the second.
            colHeaders = new String[]{"Stats", MatchState.teamNames[game.userTeam], MatchState.teamNames[game.cpuTeam]};
            rowCount = 7;
            cellTexts = new String[21];
            headerColor = headerColorBat;
            rowColor = rowColorBat;
            selColor = selColorBat;
            cellTexts[0] = "Runs";
            cellTexts[1] = "4S";
            cellTexts[2] = "6S";
            cellTexts[3] = "Run Rate";
            cellTexts[4] = "Wickets";
            cellTexts[5] = "Overs";
            cellTexts[6] = "Extras";
            cellTexts[7] = new StringBuffer().append("").append(game.runs[0]).toString();
            cellTexts[8] = new StringBuffer().append("").append(game.fours[0]).toString();
            cellTexts[9] = new StringBuffer().append("").append(game.sixes[0]).toString();
            int runRate;
            // Run rate is runs divided by overs, with overs taken as balls / 6 in 16.16 (393216 is
            // 6.0); 45 runs off 30 balls gives 45 / 5.0 = 9.0. The sign-aware shifts convert the
            // ints to 16.16, and zero balls gives 0 instead of a division by zero.
            if (game.balls[0] > 0) {
                runRate = Fixed.div(game.runs[0] < 0 ? -(-game.runs[0] << 16) : game.runs[0] << 16,
                        Fixed.div(game.balls[0] < 0 ? -(-game.balls[0] << 16) : game.balls[0] << 16, 393216));
            } else {
                runRate = 0;
            }
            cellTexts[10] = new StringBuffer().append("").append(Fixed.format(runRate, 1)).toString();
            cellTexts[11] = new StringBuffer().append("").append(game.wickets[0]).toString();
            // Overs are shown as completed overs and balls, so 47 balls gives "7.5".
            cellTexts[12] = new StringBuffer().append("").append(game.balls[0] / 6).append(".").append(game.balls[0] % 6).toString();
            // Extras are the part of the team total that is not credited to any of the eleven
            // batters.
            int extras = game.runs[0];
            for (int i = 0; i < 11; i++) {
                extras -= game.batterRuns[0][i];
            }
            cellTexts[13] = new StringBuffer().append("").append(extras).toString();
            cellTexts[14] = new StringBuffer().append("").append(game.runs[1]).toString();
            cellTexts[15] = new StringBuffer().append("").append(game.fours[1]).toString();
            cellTexts[16] = new StringBuffer().append("").append(game.sixes[1]).toString();
            int cpuRunRate;
            if (game.balls[1] > 0) {
                cpuRunRate = Fixed.div(game.runs[1] < 0 ? -(-game.runs[1] << 16) : game.runs[1] << 16,
                        Fixed.div(game.balls[1] < 0 ? -(-game.balls[1] << 16) : game.balls[1] << 16, 393216));
            } else {
                cpuRunRate = 0;
            }
            cellTexts[17] = new StringBuffer().append("").append(Fixed.format(cpuRunRate, 1)).toString();
            cellTexts[18] = new StringBuffer().append("").append(game.wickets[1]).toString();
            cellTexts[19] = new StringBuffer().append("").append(game.balls[1] / 6).append(".").append(game.balls[1] % 6).toString();
            int cpuExtras = game.runs[1];
            for (int i = 0; i < 11; i++) {
                cpuExtras -= game.batterRuns[1][i];
            }
            cellTexts[20] = new StringBuffer().append("").append(cpuExtras).toString();
            layoutTable();
            // Every row is display-only, so no cursor appears.
            for (int i = 0; i < 6; i++) {
                rowEnabled[i] = false;
            }
        } else if (newScreen == SCREEN_BOWLING_CONFIG) {
            fillBallTypeTable();
        } else if (newScreen == SCREEN_CONTROLS) {
            // The controls text depends on whether the user is batting (battingSide 0) or bowling.
            if (game.battingSide == 0) {
                showBanner("\n\nBatting before ball is released\nMove batsman left: LEFT\nMove batsman right: RIGHT\nMove batsman up: UP\nMove batsman down: DOWN\n\nBatting after ball is bowled\nForward defence: UP\nCrouch: FIRE UP\nPull shot: RIGHT\nHook Shot: FIRE RIGHT\nStraight Drive: DOWN\nLoft: FIRE DOWN\nCover drive: LEFT\nSquare cut: FIRE LEFT\nStart a single: FIRE or 5 KEY\nCancel a single: FIRE or 5 KEY\n\n");
            } else {
                showBanner("Bowling before running\nSelect left or right side for run-up\nLEFT/RIGHT\n\nSet side FIRE or 5 KEY\n\nScroll through the balls available\nLEFT/RIGHT\n\nMove bounce cursor\nUP/DOWN/LEFT/RIGHT\n\nSet bounce position / start run\nFIRE or 5 KEY\n\n");
            }
        }
        // Assigned last so that the leaving branch above saw the previous screen.
        screen = newScreen;
    }

    /**
     * Reloads the batter and fielder bundles from their resources, but only while GameApp.state is
     * 2; the other bundles are left alone.
     */
    public static void reloadAnimations() {
        if (GameApp.state == 2) {
            Application.setProgress("");
            animBundles[0].unload();
            animBundles[2].unload();
            animBundles[0].load();
            animBundles[2].load();
        }
    }

    /**
     * Selects a batter animation and frame. batterPoints is looked up under the same name, so the
     * offsets match the frames.
     */
    public static void setBatterAnim(int index, int frame) {
        batterIndex = index;
        batterFrame = frame;
        batterAnim = batterSprites[batterIndex];
        batterPoints = (int[][]) batterTable.get(batterAnimNames[batterIndex]);
    }

    /**
     * Selects the animation used for the running figures and restarts it at frame 0.
     */
    public static void setShot(int index, int frame) {
        shotIndex = index;
        shotFrame = 0;
        shotAnim = batterSprites[shotIndex];
    }

    /**
     * Fielder frames restart only when the pose group changes, so a change of direction within a
     * run keeps the cycle going. Camera 2 uses the top-down set. defaultFielderAnim, the standing
     * pose facing direction 2, is used for every fielder except the catcher.
     */
    public static void setFielderAnim(int group, int direction) {
        if (fielderGroup != group) {
            fielderFrame = 0;
        }
        fielderGroup = group;
        int view = cameraIndex == 2 ? 1 : 0;
        fielderAnim = fielderSprites[view][fielderGroup][direction];
        defaultFielderAnim = fielderSprites[view][0][2];
    }

    /**
     * Brings the camera image and all sprite bundles back into memory. Practice always uses camera
     * image 3 and other types the current camera. Failures are printed and swallowed.
     */
    public static void loadAnimations() {
        Application.setProgress("");
        try {
            loadCamera(game.matchType == 5 ? 3 : cameraIndex);
            gameAnimBundle.load();
            overlayAnimBundle.load();
            ballAnimBundle.load();
            reloadAnimations();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Releases the images and bundles. loadedCamera -1 makes the next loadCamera reload, and
     * nextTick -1 makes update reseed the key clock.
     */
    public static void unloadAnimations() {
        Application.setProgress("");
        try {
            camImage = null;
            loadedCamera = -1;
            gameAnimBundle.unload();
            overlayAnimBundle.unload();
            ballAnimBundle.unload();
            for (int i = 0; i < animBundles.length; i++) {
                if (animBundles[i] != null) {
                    animBundles[i].unload();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        nextTick = -1L;
    }

    /**
     * Loads /cam_N.png only when the camera differs from the one already loaded and GameApp.state
     * is 2. Camera 3 falls back to /cam_0.png when its own image is missing; for other cameras
     * camImage stays null.
     */
    private static void loadCamera(int camera) {
        if (loadedCamera != camera && GameApp.state == 2) {
            Application.setProgress("");
            camImage = null;
            if ((camImage = AnimBundle.loadImage(new StringBuffer().append("/cam_").append(camera).append(".png").toString())) == null && camera == 3) {
                camImage = AnimBundle.loadImage("/cam_0.png");
            }
            loadedCamera = camera;
            return;
        }
    }

    /**
     * Starts a match of the given type and reports progress along the way. Practice selects camera
     * 0 before setting cameraLocked, because setCamera returns early once locked, and then shows
     * camera image 3. Other types unlock first so that setCamera(2) takes effect.
     */
    public static void startMatch(int type) {
        Application.setProgress("10%");
        Frontend.instance.prepareGame();
        gameOver = false;
        screen = 0;
        if (type == 5) {
            Application.setProgress("30%");
            setCamera(0);
            cameraLocked = true;
            loadCamera(3);
        } else {
            Application.setProgress("40%");
            cameraLocked = false;
            setCamera(2);
        }
        Application.setProgress("50%");
        // game.startMatch runs after the camera is settled, and the drawing counters are reset
        // afterwards.
        game.startMatch(type);
        Application.setProgress("100%");
        cameraStep = 0;
        batterFrame = 0;
        Application.loadingDone();
    }

    /**
     * True between startMatch and the next game over.
     */
    public static boolean isPlaying() {
        if (!gameOver) {
            return true;
        }
        return false;
    }

    /**
     * Asks for the end-of-over panel, unless the innings has ended.
     */
    public static void flagHint() {
        if (!game.inningsOver) {
            hintReady = true;
        }
    }

    /**
     * Ends play and shows the text in a four-line banner at mid-screen. A messageTimer of 3000
     * keeps keyPressed blocked until game.messageTimer falls below zero.
     */
    public static void showMessage(String text) {
        gameOver = true;
        bannerText = text;
        game.messageTimer = 3000;
        game.messageDismissed = false;
        (bannerPanel = new TextBox()).align = 1;
        bannerPanel.lineHeight = font.height();
        bannerPanel.bounds.width = (short) (BaseScreen.width - 8);
        bannerPanel.bounds.y = (short) (BaseScreen.height >> 1);
        bannerPanel.bounds.height = (short) (bannerPanel.lineHeight << 2);
        bannerPanel.clear();
        bannerPanel.setText(font, bannerText);
        bannerPanel.layout();
    }

    /**
     * Places the two bodies at the stumps, 8192 (0.125) either side in X, at height 1.0 and at
     * rest, and sets cameraStep back to 0.
     */
    private static void resetCameraTrack() {
        cameraStep = 0;
        cameraPos[0][0] = MatchState.stumpsPos[0] - 8192;
        cameraPos[0][1] = MatchState.stumpsPos[1];
        cameraPos[0][2] = 65536;
        cameraPos[1][0] = MatchState.stumpsPos[0] + 8192;
        cameraPos[1][1] = MatchState.stumpsPos[1];
        cameraPos[1][2] = 65536;
        for (int i = 0; i < 3; i++) {
            cameraVel[0][i] = 0;
            cameraVel[1][i] = 0;
        }
    }

    /**
     * Integrates the two bodies once cameraStep is positive, as long as either has a vertical
     * speed above 0.125. When a body reaches the ground it is clamped to height 0, keeps a third
     * of its horizontal speed, rebounds upward at a third of its vertical speed, and reverses its
     * spin at half the rate; landing at -0.9 rebounds at 0.3.
     */
    private static void updateBounce() {
        if (cameraStep > 0 && (Fixed.abs(cameraVel[0][2]) > 8192 || Fixed.abs(cameraVel[1][2]) > 8192)) {
            bounceTicks += Application.deltaMillis;
            for (int i = 0; i < 2; i++) {
                cameraVel[i][2] += Fixed.mul(MatchState.gravity, Application.deltaTime);
                VectorMath.addScaled(cameraPos[i], cameraPos[i], cameraVel[i], Application.deltaTime);
                if (cameraPos[i][2] < 0) {
                    cameraPos[i][2] = 0;
                    cameraVel[i][0] = cameraVel[i][0] / 3;
                    cameraVel[i][1] = cameraVel[i][1] / 3;
                    cameraVel[i][2] = Fixed.abs(cameraVel[i][2]) / 3;
                    camRotVel[i] = -camRotVel[i] / 2;
                }
                if (cameraStep > 0) {
                    camRot[i] += Fixed.mul(camRotVel[i], Application.deltaTime);
                }
            }
        }
    }

    /**
     * Builds the batter picker for the batting side (team 0 when battingSide is 0): name, hand and
     * runs, in batting order. Rows are enabled only for batters that game.isBatterAvailable
     * accepts, and rowEnabled is filled after layoutTable because that call reallocates it. The
     * cursor then lands on the first enabled row.
     */
    private void fillBatterTable() {
        colHeaders = battingHeaders;
        cellTexts = new String[11 * battingHeaders.length];
        int team = game.battingSide == 0 ? 0 : 1;
        headerColor = team == 0 ? headerColorBat : headerColorBowl;
        rowColor = team == 0 ? rowColorBat : rowColorBowl;
        selColor = team == 0 ? selColorBat : selColorBowl;
        String[] names = MatchState.playerNames[team];
        byte[] hands = MatchState.battingHands[team];
        int[] scores = game.batterRuns[team];
        for (int i = 0; i < 11; i++) {
            // Column 0 holds rows 0 to 10; column 1 starts at cell 11 and column 2 at cell 22.
            cellTexts[i] = names[game.battingOrder[team][i]];
        }
        for (int i = 0; i < 11; i++) {
            // Hand value 0 is shown as L and any other value as R.
            if (hands[game.battingOrder[team][i]] == 0) {
                cellTexts[i + 11] = "L";
            } else {
                cellTexts[i + 11] = "R";
            }
        }
        for (int i = 0; i < 11; i++) {
            cellTexts[i + 22] = new StringBuffer().append("").append(scores[game.battingOrder[team][i]]).toString();
        }
        rowCount = 11;
        layoutTable();
        for (int i = 0; i < 11; i++) {
            rowEnabled[i] = game.isBatterAvailable(game.battingOrder[team][i]);
        }
        moveCursorToNext();
    }

    /**
     * Builds the bowler picker for the fielding side. Rows are disabled for players whose style is
     * 0 and for game.previousBowler, so neither can be picked.
     */
    private void fillBowlerTable() {
        colHeaders = styleHeaders;
        cellTexts = new String[11 * styleHeaders.length];
        int team = game.battingSide == 1 ? 0 : 1;
        headerColor = team == 0 ? headerColorBat : headerColorBowl;
        rowColor = team == 0 ? rowColorBat : rowColorBowl;
        selColor = team == 0 ? selColorBat : selColorBowl;
        String[] names = MatchState.playerNames[team];
        byte[] styles = MatchState.bowlingStyles[team];
        for (int i = 0; i < 11; i++) {
            cellTexts[i] = names[game.battingOrder[team][i + 0]];
        }
        for (int i = 0; i < 11; i++) {
            // Style names come from bowlingStyleNames, indexed by the player's style value.
            cellTexts[i + 11] = MatchState.bowlingStyleNames[styles[game.battingOrder[team][i]]];
        }
        rowCount = 11;
        layoutTable();
        for (int i = 0; i < 11; i++) {
            if (styles[game.battingOrder[team][i]] == 0) {
                rowEnabled[i] = false;
            } else if (game.battingOrder[team][i] == game.previousBowler) {
                rowEnabled[i] = false;
            } else {
                rowEnabled[i] = true;
            }
        }
        moveCursorToNext();
    }

    /**
     * Shows team 0's batting order, with position numbers starting at 1. Every row is enabled, so
     * any player can be picked for a swap.
     */
    private void fillOrderTable(int team) {
        colHeaders = orderHeaders;
        cellTexts = new String[11 * orderHeaders.length];
        headerColor = headerColorBat;
        rowColor = rowColorBat;
        selColor = selColorBat;
        String[] names = MatchState.playerNames[0];
        byte[] hands = MatchState.battingHands[0];
        for (int i = 0; i < 11; i++) {
            cellTexts[i + 0] = new StringBuffer().append("").append(i + 1).toString();
        }
        for (int i = 0; i < 11; i++) {
            cellTexts[i + 11] = names[game.battingOrder[0][i]];
        }
        for (int i = 0; i < 11; i++) {
            if (hands[game.battingOrder[0][i]] == 0) {
                cellTexts[i + 22] = "L";
            } else {
                cellTexts[i + 22] = "R";
            }
        }
        rowCount = 11;
        layoutTable();
        for (int i = 0; i < 11; i++) {
            rowEnabled[i] = true;
        }
        moveCursorToNext();
    }

    /**
     * Lists all ten deliveries as OFF, then marks the enabled ones ON; setScreen reads column 1
     * back when the screen closes.
     */
    private void fillBallTypeTable() {
        colHeaders = ballTypeHeaders;
        cellTexts = new String[10 * ballTypeHeaders.length];
        headerColor = headerColorBat;
        rowColor = rowColorBat;
        selColor = selColorBat;
        for (int i = 0; i < 10; i++) {
            cellTexts[i] = MatchState.deliveryNames[i];
        }
        for (int i = 0; i < 10; i++) {
            cellTexts[i + 10] = "OFF";
        }
        for (int i = 0; i < game.enabledDeliveryCount; i++) {
            cellTexts[10 + game.enabledDeliveries[i]] = "ON";
        }
        rowCount = 10;
        layoutTable();
        for (int i = 0; i < 10; i++) {
            rowEnabled[i] = true;
        }
        moveCursorToNext();
    }

    /**
     * Batting scorecard for one team in player index order rather than batting order: runs, balls,
     * fours and sixes. All rows are display-only.
     */
    private void fillBattingTable(int team) {
        colHeaders = new String[]{"Batter", "Rs", "Bs", "4s", "6s"};
        headerColor = team == 0 ? headerColorBat : headerColorBowl;
        rowColor = team == 0 ? rowColorBat : rowColorBowl;
        selColor = team == 0 ? selColorBat : selColorBowl;
        rowCount = 11;
        cellTexts = new String[11 * colHeaders.length];
        String[] names = MatchState.playerNames[team];
        for (int i = 0; i < 11; i++) {
            cellTexts[i + 0] = names[i];
        }
        for (int i = 0; i < 11; i++) {
            cellTexts[i + 11] = new StringBuffer().append("").append(game.batterRuns[team][i]).toString();
        }
        for (int i = 0; i < 11; i++) {
            cellTexts[i + 22] = new StringBuffer().append("").append(game.batterBalls[team][i]).toString();
        }
        for (int i = 0; i < 11; i++) {
            cellTexts[i + 33] = new StringBuffer().append("").append(game.batterFours[team][i]).toString();
        }
        for (int i = 0; i < 11; i++) {
            cellTexts[i + 44] = new StringBuffer().append("").append(game.batterSixes[team][i]).toString();
        }
        layoutTable();
        for (int i = 0; i < 11; i++) {
            rowEnabled[i] = false;
        }
    }

    /**
     * Bowling scorecard: overs as balls / 6 and balls % 6, then maidens, runs and wickets, all
     * display-only.
     */
    private void fillBowlingTable(int team) {
        colHeaders = new String[]{"Bowler", "O", "M", "R", "W"};
        rowCount = 11;
        cellTexts = new String[11 * colHeaders.length];
        headerColor = team == 0 ? headerColorBat : headerColorBowl;
        rowColor = team == 0 ? rowColorBat : rowColorBowl;
        selColor = team == 0 ? selColorBat : selColorBowl;
        String[] names = MatchState.playerNames[team];
        for (int i = 0; i < 11; i++) {
            cellTexts[i + 0] = names[i];
        }
        for (int i = 0; i < 11; i++) {
            cellTexts[i + 11] = new StringBuffer().append("").append(game.bowlerBalls[team][i] / 6).append(".")
                    .append(game.bowlerBalls[team][i] % 6).toString();
        }
        for (int i = 0; i < 11; i++) {
            cellTexts[i + 22] = new StringBuffer().append("").append(game.bowlerMaidens[team][i]).toString();
        }
        for (int i = 0; i < 11; i++) {
            cellTexts[i + 33] = new StringBuffer().append("").append(game.bowlerRuns[team][i]).toString();
        }
        for (int i = 0; i < 11; i++) {
            cellTexts[i + 44] = new StringBuffer().append("").append(game.bowlerWickets[team][i]).toString();
        }
        layoutTable();
        for (int i = 0; i < 11; i++) {
            rowEnabled[i] = false;
        }
    }

    /**
     * Prepares the screen state for the phase just entered. While GameApp.state is 2, the fire bit
     * 0x10 is first cleared from BaseScreen.keys, so the press that ended the old phase cannot
     * count as a fresh press in the new one.
     */
    public final void onPhaseChange(int phase) {
        if (GameApp.state == 2) {
            BaseScreen.keys &= ~0x10;
        }
        switch (phase) {
            case 0:
                setCamera(2);
                tipTimer = 0;
                // Fixtures intro for matchType 4, showing the current round starting at
                // fixtureIndex: index 0 gives four rows, 4 gives two, 6 gives one, and any other
                // index gives none.
                if (game.matchType == 4) {
                    introStep = 0;
                    colHeaders = fixtureHeaders;
                    headerColor = headerColorBat;
                    rowColor = rowColorBat;
                    selColor = selColorBat;
                    int firstFixture = game.fixtureIndex;
                    int fixtureRows = 0;
                    if (game.fixtureIndex == 0) {
                        fixtureRows = 4;
                    } else if (game.fixtureIndex == 4) {
                        fixtureRows = 2;
                    } else if (game.fixtureIndex == 6) {
                        fixtureRows = 1;
                    }
                    cellTexts = new String[fixtureRows * fixtureHeaders.length];
                    for (int i = 0; i < fixtureRows; i++) {
                        cellTexts[fixtureRows * 0 + i] = MatchState.teamNames[game.fixtures[firstFixture + i][0]];
                    }
                    for (int i = 0; i < fixtureRows; i++) {
                        cellTexts[fixtureRows * 1 + i] = "vs";
                    }
                    for (int i = 0; i < fixtureRows; i++) {
                        cellTexts[fixtureRows * 2 + i] = MatchState.teamNames[game.fixtures[firstFixture + i][1]];
                    }
                    rowCount = fixtureRows;
                    layoutTable();
                    for (int i = 0; i < fixtureRows; i++) {
                        rowEnabled[i] = false;
                    }
                    return;
                }
                // Points table intro for matchType 3, with one row for each team of the first two
                // fixtures. Only fixtures before min(fixtureCount, fixtureIndex), the ones already
                // reached, are counted.
                if (game.matchType == 3) {
                    introStep = 0;
                    colHeaders = tableHeaders;
                    cellTexts = new String[3 * tableHeaders.length];
                    headerColor = headerColorBat;
                    rowColor = rowColorBat;
                    selColor = selColorBat;
                    tableTeams[0] = game.fixtures[0][0];
                    tableTeams[1] = game.fixtures[0][1];
                    tableTeams[2] = game.fixtures[1][1];
                    cellTexts[0] = MatchState.teamNames[tableTeams[0]];
                    cellTexts[1] = MatchState.teamNames[tableTeams[1]];
                    cellTexts[2] = MatchState.teamNames[tableTeams[2]];
                    for (int team = 0; team < 3; team++) {
                        int played = 0;
                        // A team counts as having played when it is either side of a fixture.
                        int fixturesPlayed = Fixed.min(game.fixtureCount, game.fixtureIndex);
                        for (int fixture = 0; fixture < fixturesPlayed; fixture++) {
                            if (game.fixtures[fixture][0] == tableTeams[team] || game.fixtures[fixture][1] == tableTeams[team]) {
                                played++;
                            }
                        }
                        cellTexts[team + 3] = new StringBuffer().append("").append(played).toString();
                    }
                    for (int team = 0; team < 3; team++) {
                        // A results value of 1 credits the first-listed team and 2 the second; the
                        // loss count below is the mirror case.
                        int won = 0;
                        int fixturesPlayed = Fixed.min(game.fixtureCount, game.fixtureIndex);
                        for (int fixture = 0; fixture < fixturesPlayed; fixture++) {
                            if (game.fixtures[fixture][0] == tableTeams[team] && game.results[fixture] == 1) {
                                won++;
                            } else if (game.fixtures[fixture][1] == tableTeams[team] && game.results[fixture] == 2) {
                                won++;
                            }
                        }
                        cellTexts[team + 6] = new StringBuffer().append("").append(won).toString();
                    }
                    for (int team = 0; team < 3; team++) {
                        int lost = 0;
                        int fixturesPlayed = Fixed.min(game.fixtureCount, game.fixtureIndex);
                        for (int fixture = 0; fixture < fixturesPlayed; fixture++) {
                            if (game.fixtures[fixture][0] == tableTeams[team] && game.results[fixture] == 2) {
                                lost++;
                            } else if (game.fixtures[fixture][1] == tableTeams[team] && game.results[fixture] == 1) {
                                lost++;
                            }
                        }
                        cellTexts[team + 9] = new StringBuffer().append("").append(lost).toString();
                    }
                    for (int team = 0; team < 3; team++) {
                        // This column holds the team's total runs over the counted fixtures.
                        int totalRuns = 0;
                        int fixturesPlayed = Fixed.min(game.fixtureCount, game.fixtureIndex);
                        for (int fixture = 0; fixture < fixturesPlayed; fixture++) {
                            if (game.fixtures[fixture][0] == tableTeams[team]) {
                                totalRuns += game.fixtureRuns[fixture][0];
                            } else if (game.fixtures[fixture][1] == tableTeams[team]) {
                                totalRuns += game.fixtureRuns[fixture][1];
                            }
                        }
                        cellTexts[team + 12] = new StringBuffer().append("").append(totalRuns).toString();
                    }
                    for (int team = 0; team < 3; team++) {
                        int totalRuns = 0;
                        int totalBalls = 0;
                        int fixturesPlayed = Fixed.min(game.fixtureCount, game.fixtureIndex);
                        for (int fixture = 0; fixture < fixturesPlayed; fixture++) {
                            if (game.fixtures[fixture][0] == tableTeams[team]) {
                                totalRuns += game.fixtureRuns[fixture][0];
                                totalBalls += game.fixtureBalls[fixture][0];
                            } else if (game.fixtures[fixture][1] == tableTeams[team]) {
                                totalRuns += game.fixtureRuns[fixture][1];
                                totalBalls += game.fixtureBalls[fixture][1];
                            }
                        }
                        int runRate = 0;
                        // Runs per over across all counted fixtures; 280 runs off 240 balls gives
                        // 280 / 40.0 = 7.0.
                        if (totalBalls > 0) {
                            runRate = Fixed.div(totalRuns < 0 ? -(-totalRuns << 16) : totalRuns << 16,
                                    Fixed.div(totalBalls < 0 ? -(-totalBalls << 16) : totalBalls << 16, 393216));
                        }
                        cellTexts[team + 15] = Fixed.format(runRate, 1);
                    }
                    rowCount = 3;
                    layoutTable();
                    for (int team = 0; team < 3; team++) {
                        rowEnabled[team] = false;
                    }
                    return;
                }
                // Practice skips straight to the bat-or-bowl choice; the other types begin with
                // the team names.
                if (game.matchType == 5) {
                    introStep = 5;
                    return;
                }
                introStep = 1;
                return;
            case 1:
                outcomeIndex = -1;
                // Batters are chosen first. Once both are set, the bowler table appears if no
                // bowler is chosen yet; otherwise nothing changes.
                if (game.getFirstBatter() != -1 && game.getSecondBatter() != -1) {
                    if (game.getBowler() == -1) {
                        fillBowlerTable();
                        updateBowlerSelection();
                        return;
                    }
                    break;
                }
                fillBatterTable();
                return;
            case 2:
                {
                    // Resets everything for a new ball: the batter in the shuffle stance at frame
                    // 0, the running animation on run-up-hold, fielders standing, camera 0 with
                    // automatic switching off, and fresh screen positions for batter and bowler.
                    batterFrame = 0;
                    cameraStep = 0;
                    aimStep = 0;
                    bowlerStep = 0;
                    lastAimX = -65536;
                    setBatterAnim(11, 0);
                    setShot(14, 0);
                    setFielderAnim(0, 0);
                    setCamera(0);
                    allowCameraSwitch = false;
                    Camera.project(batterScreen, game.batterPos);
                    Camera.project(ballPrev, game.bowlerPos);
                    // Projected values are 16.16; the sign-aware shift keeps whole pixels, so
                    // later code can add sprite offsets directly.
                    ballPrev[0] = ballPrev[0] < 0 ? -(-ballPrev[0] >> 16) : ballPrev[0] >> 16;
                    ballPrev[1] = ballPrev[1] < 0 ? -(-ballPrev[1] >> 16) : ballPrev[1] >> 16;
                    updateCameraTarget();
                    outcomeIndex = -1;
                    hintReady = false;
                    resetCameraTrack();
                    return;
                }
            case 3:
                return;
            case 4:
                return;
            case 5:
                batterFrame = 0;
                timerB = 0;
                timerA = 0;
                return;
            case 6:
                batterFrame = 0;
                timerB = 0;
                return;
            case 7:
                {
                    int arrival;
                    // timerC starts at the amount by which shotClock has passed the point half a
                    // second before the ball arrives. An arrival of 2.0 with shotClock 1.8 gives
                    // 1.8 - 1.5 = 0.3; otherwise it is 0.
                    if ((arrival = game.ballArrival - 32768) < game.shotClock) {
                        timerC = game.shotClock - arrival;
                        return;
                    }
                    timerC = 0;
                    return;
                }
            case 8:
                // Outcome 3 throws the two bodies with random velocities sideways, forward and up,
                // random spins and a random offset.
                if (game.outcome == 3) {
                    resetCameraTrack();
                    cameraStep = 1;
                    bounceTicks = 0;
                    cameraVel[0][0] = MatchState.randomRange(-131072, 65536);
                    cameraVel[0][1] = MatchState.randomRange(131072, 196608);
                    cameraVel[0][2] = MatchState.randomRange(131072, 262144);
                    cameraVel[1][0] = MatchState.randomRange(-65536, 131072);
                    cameraVel[1][1] = MatchState.randomRange(131072, 196608);
                    cameraVel[1][2] = MatchState.randomRange(131072, 262144);
                    camRot[0] = 0;
                    camRot[1] = 0;
                    camRotVel[0] = MatchState.randomRange(-33554432, 33554432);
                    camRotVel[1] = MatchState.randomRange(-33554432, 33554432);
                    camOffset[0] = MatchState.randomRange(-524288, 524288);
                    camOffset[1] = MatchState.randomRange(-524288, 524288);
                    camOffset[2] = MatchState.randomRange(-524288, 524288);
                }
                timerC = 0;
                // Outcome 3 shows OUT!, 2 shows OUT - LBW! and 5 shows WIDE!; for other outcomes
                // the banner is left to the phase 11 handling in update.
                if (game.outcome == 3) {
                    outcomeIndex = 1;
                    return;
                }
                if (game.outcome == 2) {
                    outcomeIndex = 2;
                    return;
                }
                if (game.outcome == 5) {
                    outcomeIndex = 3;
                    return;
                }
                break;
            case 10:
                return;
            case 11:
                // Weak shots (hitPower up to 0.75) by a human batter keep the current camera;
                // otherwise the camera follows the ball.
                if (game.hitPower <= 49152 && !game.autoBat) {
                    break;
                }
                updateCameraTargetFor(game.ballPos);
                return;
            case 13:
                inningsStep = 0;
                fillBattingTable(game.battingSide == 0 ? 0 : 1);
                return;
            case 14:
                return;
            case 15:
                setCamera(2);
                // Match type 1 and practice skip the scorecards and go straight to the result
                // banner step.
                if (game.matchType != 1 && game.matchType != 5) {
                    fillBattingTable(0);
                    summaryStep = 0;
                    return;
                }
                summaryStep = 5;
                return;
            case 16:
                return;
            case 17:
                // Opening help for practice, chosen by side; helpStep 0 means it is still showing.
                if (game.battingSide == 0) {
                    showBanner("Batting\n\nBatting is about keeping your eyes on the ball's line and length, timing and choice of stroke.\n\nIn the Practice Nets use the 'Deliveries' table to let the bowler know what kind of bowls you would like to receive.");
                    helpStep = 0;
                    return;
                }
                showBanner("Bowling\n\nBowling is as much about strategy as it is about good technique. Whether you're a Spin or Fast Bowler, try and vary your bowls and make the batsman play a certain way. A predictable bowler will be hit all over the ground!");
                helpStep = 0;
                return;
            case 18:
                // A tip is shown only when tipIndex is non-zero and the user bats; otherwise the
                // next ball starts at phase 2.
                if (game.tipIndex != 0) {
                    if (game.battingSide == 0) {
                        showBanner(MatchState.tips[game.tipIndex]);
                        return;
                    }
                    game.setPhase(2);
                    return;
                }
                game.setPhase(2);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the batter frame for aiming and swinging, then advances the running figures' frame. The
     * batter part runs only up to phase 11 or in phase 16, and only while the batter is already
     * animating or standing in the shuffle stance.
     */
    private static void updateAim() {
        if ((game.phase <= 11 || game.phase == 16) && (batterFrame > 0 || batterIndex == 11) && batterAnim != null) {
            if (batterIndex == 11) {
                // the idle stance follows the horizontal aim
                batterFrame = (Fixed.mul(game.aimX, 524288) < 0 ? -(-Fixed.mul(game.aimX, 524288) >> 16)
                        : Fixed.mul(game.aimX, 524288) >> 16) + 1;
                // The frame is floor(aimX * 8) + 1, wrapped into the animation; aimX 0.5 gives 4 +
                // 1 = 5.
                while (batterFrame < 0) {
                    batterFrame += batterAnim.frameCount - 1 + 1;
                }
                while (batterFrame > batterAnim.frameCount - 1) {
                    batterFrame -= batterAnim.frameCount - 1 + 1;
                }
            } else {
                // Other batter animations play once over half a second of timerB and then hold on
                // the last frame. The frame is floor(timerB * 2 * frameCount), so timerB 0.25 with
                // 8 frames gives frame 4.
                batterFrame = Fixed.clamp((batterFrame = Fixed.mul(batterFrame = Fixed.mul(timerB += Application.deltaTime,
                        131072), batterAnim.frameCount < 0 ? -(-batterAnim.frameCount << 16) : batterAnim.frameCount << 16)) < 0
                        ? -(-batterFrame >> 16) : batterFrame >> 16, 0, batterAnim.frameCount - 1);
            }
        }
        // While the batters run, timerA advances at twice frameDelta and the frame is floor(timerA
        // * frameCount), wrapped into range, so the cycle repeats every half second of scaled
        // time.
        if (game.running && shotAnim != null) {
            int elapsed = timerA + Fixed.mul(frameDelta, 131072);
            timerA = elapsed;
            shotFrame = elapsed;
            int frame = (shotFrame = Fixed.mul(elapsed, shotAnim.frameCount < 0 ? -(-shotAnim.frameCount << 16)
                    : shotAnim.frameCount << 16)) < 0 ? -(-shotFrame >> 16) : shotFrame >> 16;
            while (true) {
                shotFrame = frame;
                if (frame >= 0) {
                    break;
                }
                frame = shotFrame + (shotAnim.frameCount - 1 + 1);
            }
            while (shotFrame > shotAnim.frameCount - 1) {
                shotFrame -= shotAnim.frameCount - 1 + 1;
            }
            return;
        }
    }

    /**
     * timerC grows only in phase 8, or in phase 7 after a shot, and only while catchTimer is
     * positive.
     */
    private static void updateDelay() {
        if ((game.phase == 8 || game.phase == 7 && game.shotPlayed != 0) && catchTimer > 0) {
            timerC += Application.deltaTime;
        }
    }

    /**
     * Advances the batter, impact and catcher frames from elapsed time.
     */
    private static void updateTimers() {
        if (batterFrame > 0 || game.autoBat) {
            timerB += Application.deltaTime;
        }
        // The impact frame is floor(phaseTime * 15) clamped to frameCount, so phaseTime 0.2 gives
        // frame 3. Reaching frameCount means the animation has ended, and the frame becomes -1.
        if (impactSprite != null && (impactFrame = Fixed.clamp(impactFrame = (impactFrame = game.phaseTime * 15) < 0
                ? -(-impactFrame >> 16) : impactFrame >> 16, 0, impactSprite.frameCount)) == impactSprite.frameCount) {
            impactFrame = -1;
        }
        // A catcher in the run group cycles at eight frames per second of phaseTime over
        // frameCount - 1 frames.
        if (fielderAnim != null && fielderGroup == 1) {
            fielderFrame = (fielderFrame = (fielderFrame = game.phaseTime << 3) < 0 ? -(-fielderFrame >> 16)
                    : fielderFrame >> 16) % (fielderAnim.frameCount - 1);
        }
    }

    /**
     * Loads the text into both the fixed panel and its scrolling copy and places them under the
     * presenter sprite. The top sits near two fifths of the screen height but never above the
     * presenter plus the header. The height is trimmed to leave two text lines and 8 pixels at the
     * bottom, and arcX is reset so the presenter slides in again.
     */
    private void showBanner(String text) {
        helpPanel.clear();
        helpPanel.setText(Ui.textFont, text);
        helpPanel.layout();
        helpPanel.bounds.x = 3;
        helpPanel.bounds.y = (short) ((BaseScreen.height << 1) / 5 - (helpPanel.content.height + vaughanSprite.frameHeight(0) >> 1)
                + vaughanSprite.frameHeight(0));
        if (helpPanel.bounds.y < vaughanSprite.frameHeight(0) + headerH) {
            helpPanel.bounds.y = (short) (vaughanSprite.frameHeight(0) + headerH);
        }
        helpPanel.bounds.height = (short) (helpPanel.content.height + 4);
        if (helpPanel.bounds.y + helpPanel.bounds.height + 4 > BaseScreen.height - (Ui.textFont.height() << 1)) {
            helpPanel.bounds.height = (short) (BaseScreen.height - (Ui.textFont.height() << 1) - helpPanel.bounds.y);
            helpPanel.bounds.height -= 8;
        }
        arcX = -(vaughanSprite.frameWidth(0) < 0 ? -(-vaughanSprite.frameWidth(0) << 16) : vaughanSprite.frameWidth(0) << 16);
        (helpTip = new ScrollBox()).text.align = 3;
        helpTip.bounds.y = helpPanel.bounds.y;
        helpTip.bounds.x = helpPanel.bounds.x;
        helpTip.bounds.height = (short) (helpPanel.bounds.height - 6);
        helpTip.bounds.width = helpPanel.bounds.width;
        helpTip.text.clear();
        helpTip.text.setText(Ui.textFont, text);
        helpTip.layout();
    }

    /**
     * Draws the presenter and, once it has arrived, the text panel. Short text uses helpPanel.
     * Text taller than five lines uses the scrolling helpTip, which is attached to Frontend for
     * scrolling except while the pause menu is up.
     */
    private void drawCameraPanel(Graphics graphics) {
        int panelColor = 5601109;
        int top;
        if ((top = helpPanel.bounds.y + helpPanel.content.y - 2) < 0) {
            top = 0;
        }
        // Target X in 16.16: the presenter centred on one third of the screen width.
        int targetX = BaseScreen.width / 3 - vaughanSprite.frameWidth(0) / 2 < 0
                ? -(-(BaseScreen.width / 3 - vaughanSprite.frameWidth(0) / 2) << 16)
                : BaseScreen.width / 3 - vaughanSprite.frameWidth(0) / 2 << 16;
        // slide the presenter in, then show the text once it has arrived
        arcX += targetX - arcX >> 1;
        vaughanSprite.draw(graphics, 0, arcX < 0 ? -(-arcX >> 16) : arcX >> 16, top - vaughanSprite.frameHeight(0));
        // Each paint halves the remaining gap; a 64 px gap becomes 32, 16, 8, 4 and then 2, so the
        // panel appears after five paints.
        if (Math.abs(targetX - arcX < 0 ? -(-(targetX - arcX) >> 16) : targetX - arcX >> 16) <= 2) {
            if (Anim.clipDirty) {
                graphics.setClip(0, 0, BaseScreen.width << 1, BaseScreen.height << 1);
                Anim.clipDirty = false;
            }
            graphics.setColor(panelColor);
            graphics.fillRect(helpPanel.bounds.x - 2, top, helpPanel.bounds.width + 2, helpPanel.bounds.height);
            graphics.setColor(0);
            graphics.drawRect(helpPanel.bounds.x - 2, top, helpPanel.bounds.width + 2, helpPanel.bounds.height);
            graphics.setColor(21760);
            graphics.drawRect(helpPanel.bounds.x - 1, top + 1, helpPanel.bounds.width, helpPanel.bounds.height);
            if (helpPanel.bounds.height > Ui.textFont.height() * 5) {
                if (!isMenuScreen()) {
                    Frontend.attachScroll(helpTip);
                }
                helpTip.draw(graphics);
                return;
            }
            helpPanel.draw(graphics);
        }
    }

    /**
     * Per-frame logic, in this order: seed the key clock, stop while paused, scale the frame time,
     * stop while an overlay screen is open, apply a pending camera that is due, move the aim, run
     * the current phase's input, and finally advance MatchState so it sees this frame's changes.
     */
    protected final void update() {
        if (nextTick == -1L) {
            nextTick = System.currentTimeMillis() + 1000L;
        }
        if (BaseScreen.paused) {
            return;
        }
        frameDelta = Fixed.mul(Application.deltaTime, timeScale);
        frameCount++;
        if (screen != 0) {
            return;
        }
        // The pending delay counts down by frameDelta, and the switch happens once it falls below
        // zero.
        if (pendingCam != -1 && (pendingTimer -= frameDelta) < 0) {
            setCamera(pendingCam);
        }
        // Before the swing in phases 4 and 5 the batter's aim moves. The CPU eases toward cpuAimX
        // and cpuAimY, and the user steers with key bits 2, 4, 1 and 8.
        if (game.phase >= 4 && game.phase < 6 && !game.swingStarted) {
            int deltaTime;
            int stepX = Fixed.scale(deltaTime = Application.deltaTime, 54613);
            int stepY = Fixed.scale(deltaTime, 131072);
            if (game.autoBat) {
                int skill;
                // Step sizes scale with cpuSkill[7] taken as a fraction of 100. When the gap is
                // smaller than one step the aim snaps to the target, so it never overshoots.
                int skillFactor = Fixed.scale(skill = (MatchState.cpuSkill[7] < 0 ? -(-MatchState.cpuSkill[7] << 16)
                        : MatchState.cpuSkill[7] << 16) / 100, skill);
                int scaledX;
                int cpuStepX = Fixed.mul(scaledX = Fixed.mul(stepX, skillFactor), versionCode);
                int cpuStepY = Fixed.mul(stepY, skillFactor);
                if (Fixed.abs(game.cpuAimX - game.aimX) < cpuStepX) {
                    game.aimX = game.cpuAimX;
                }
                if (game.cpuAimX < game.aimX) {
                    game.aimX -= cpuStepX;
                }
                if (game.cpuAimX > game.aimX) {
                    game.aimX += cpuStepX;
                }
                if (Fixed.abs(game.cpuAimY - game.aimY) < cpuStepY) {
                    game.aimY = game.cpuAimY;
                }
                if (game.cpuAimY < game.aimY) {
                    game.aimY -= cpuStepY;
                }
                if (game.cpuAimY > game.aimY) {
                    game.aimY += cpuStepY;
                }
            } else if (game.battingSide == 0 && !game.swingStarted) {
                if ((BaseScreen.keys & 2) != 0) {
                    game.aimX += stepX;
                }
                if ((BaseScreen.keys & 4) != 0) {
                    game.aimX -= stepX;
                }
                if ((BaseScreen.keys & 1) != 0) {
                    game.aimY += stepY;
                }
                if ((BaseScreen.keys & 8) != 0) {
                    game.aimY -= stepY;
                }
            }
            // The aim stays within 0 to 1 and maps onto the crease: X = creasePos + (0.5 - aimX) *
            // creaseRangeX, so aimX 0 is half a range to one side and 1.0 half a range to the
            // other. Y grows with aimY.
            game.aimX = Fixed.clamp(game.aimX, 0, 65536);
            game.aimY = Fixed.clamp(game.aimY, 0, 65536);
            int batterX = MatchState.creasePos[0] + Fixed.mul(32768 - game.aimX, MatchState.creaseRangeX);
            int batterY = MatchState.creasePos[1] + Fixed.mul(game.aimY - 32768, MatchState.creaseRangeY);
            if (game.batterPos[0] != batterX || game.batterPos[1] != batterY) {
                game.batterPos[0] = batterX;
                game.batterPos[1] = batterY;
            }
        }
        switch (game.phase) {
            case 0:
                // The intro advances on a fire release (bit 0x10 set last frame and clear now);
                // the other checks in update use the press edge, (keys ^ lastKeys) & keys.
                if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.lastKeys & 0x10) != 0) {
                    if (introStep == 0) {
                        introStep++;
                        break;
                    }
                    if (introStep == 1) {
                        showBanner("Enjoy the game.");
                        introStep++;
                        break;
                    }
                    if (introStep == 2) {
                        fillOrderTable(0);
                        introStep++;
                        break;
                    }
                    if (introStep == 3) {
                        coinTicks = 0;
                        coinState = 0;
                        batOrBowl = 0;
                        coinResolved = false;
                        introStep++;
                        break;
                    }
                    if (introStep == 4) {
                        // The first press tosses the coin: coinChoice is random and the CPU's
                        // bat-or-bowl decision is rolled at the same time. After landing, a user
                        // who won picks at introStep 5; a user who lost gets the CPU's decision
                        // applied and skips to step 6 and phase 1.
                        if (coinState == 0) {
                            coinState = 1;
                            coinChoice = MatchState.randomRange(0, 50) < 25 ? 0 : 1;
                            tossWinnerChoice = MatchState.randomRange(0, 100) > 50 ? 0 : 1;
                            break;
                        }
                        if (coinState == 2) {
                            if (coinResolved) {
                                batOrBowl = 0;
                                introStep++;
                                break;
                            }
                            game.setBattingSide(tossWinnerChoice);
                            introStep += 2;
                            game.setPhase(1);
                        }
                        break;
                    }
                    if (introStep == 5) {
                        int side = batOrBowl == 0 ? 0 : 1;
                        game.setBattingSide(side);
                        introStep++;
                        // Practice goes to its help phase 17 instead of the normal selection phase
                        // 1.
                        if (game.matchType == 5) {
                            game.setPhase(17);
                            break;
                        }
                        game.setPhase(1);
                    }
                    break;
                }
                // A release of key bit 0x10000 on the batting order, where paint shows SWAP. The
                // first press disables the selected row to mark that player. The second press
                // swaps the marked row's player with the selected one, rebuilds the table and
                // keeps the cursor where it was.
                if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.lastKeys & 0x10000) != 0 && introStep == 3 && this.selRow != -1) {
                    int swapRow = -1;
                    for (int row = 0; row < rowEnabled.length; row++) {
                        if (!rowEnabled[row]) {
                            swapRow = row;
                            break;
                        }
                    }
                    if (swapRow == -1) {
                        rowEnabled[this.selRow] = false;
                        moveCursorToNext();
                    } else {
                        int player = game.battingOrder[0][swapRow];
                        game.battingOrder[0][swapRow] = game.battingOrder[0][this.selRow];
                        game.battingOrder[0][this.selRow] = player;
                        int selRow = this.selRow;
                        fillOrderTable(0);
                        this.selRow = selRow;
                    }
                }
                break;
            case 2:
                // Phase 2 waits until phaseTime passes one second before fire starts the ball.
                if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 0x10) != 0 && game.phaseTime > 65536) {
                    game.setPhase(4);
                }
                break;
            case 4:
                // User bowling leaves phase 4 once the side and delivery steps are done.
                if (game.battingSide == 1 && (bowlerStep == 2 && !game.cpuBowling)) {
                    game.setPhase(5);
                }
                break;
            case 5:
                updateAim();
                if (game.battingSide == 1) {
                    // The aim sweeps back and forth as (sin(phaseTime * speed) + 1) / 2, always
                    // within 0 to 1, until the fire press that stops that axis.
                    int speed = ballSpeedBase + Fixed.mul(65536 - game.bowlerAccuracy, ballSpeedRange);
                    if (aimStep == 0) {
                        game.targetX = Fixed.sin(Fixed.mul(game.phaseTime, speed)) + 65536;
                        game.targetX = Fixed.mul(game.targetX, 32768);
                    } else if (aimStep == 1) {
                        game.targetY = Fixed.sin(Fixed.mul(game.phaseTime, speed)) + 65536;
                        game.targetY = Fixed.mul(game.targetY, 32768);
                    }
                }
                // CPU bowling moves the target toward cpuTargetX and cpuTargetY by a step scaled
                // from deltaTime, snapping when within one step.
                if (game.cpuBowling) {
                    int step = Fixed.scale(32768, Application.deltaTime);
                    if (Fixed.abs(game.targetX - game.cpuTargetX) < step) {
                        game.targetX = game.cpuTargetX;
                    }
                    if (Fixed.abs(game.targetY - game.cpuTargetY) < step) {
                        game.targetY = game.cpuTargetY;
                    }
                    if (game.targetX < game.cpuTargetX) {
                        game.targetX += step;
                    }
                    if (game.targetX > game.cpuTargetX) {
                        game.targetX -= step;
                    }
                    if (game.targetY < game.cpuTargetY) {
                        game.targetY += step;
                    }
                    if (game.targetY > game.cpuTargetY) {
                        game.targetY -= step;
                    }
                    game.targetX = Fixed.clamp(game.targetX, 0, 65536);
                    game.targetY = Fixed.clamp(game.targetY, 0, 65536);
                }
                updateCameraTarget();
                break;
            case 6:
                updateAim();
                break;
            // Phase 7 with no shot played falls through to the handling of phases 8 and 9.
            case 7:
                if (game.shotPlayed != 0) {
                    updateDelay();
                    updateAim();
                    break;
                }
            case 8:
                if (game.phase == 8) {
                    int creaseY = MatchState.bowlingCrease[1] - 65536;
                    if (MatchState.prevBallPos[1] <= creaseY && game.ballPos[1] >= creaseY) {
                        Fixed.fromString("0.9");
                        ballHidden = true;
                    }
                }
            case 9:
                // Phases 8 and 9, and phase 7 without a shot, keep the ball in view, run the
                // bounce and advance the timers and batter frames.
                updateCameraTargetFor(game.ballPos);
                updateBounce();
                updateDelay();
                updateAim();
                updateTimers();
                // The bowler's screen position is projected again whenever ballDelta X is at least
                // 16 in either direction.
                if (game.ballDelta[0] <= -16 || game.ballDelta[0] >= 16) {
                    Camera.project(ballPrev, game.bowlerPos);
                    ballPrev[0] = ballPrev[0] < 0 ? -(-ballPrev[0] >> 16) : ballPrev[0] >> 16;
                    ballPrev[1] = ballPrev[1] < 0 ? -(-ballPrev[1] >> 16) : ballPrev[1] >> 16;
                }
                break;
            case 11:
                if (game.hitPower > 49152 || game.autoBat) {
                    updateCameraTargetFor(game.ballPos);
                }
                // Outcomes 6 and 7 show FOUR! and SIX!, 1 and 3 show OUT!, and 2 shows OUT - LBW!;
                // any other outcome keeps the current banner.
                if (game.outcome == 6) {
                    outcomeIndex = 4;
                } else if (game.outcome == 7) {
                    outcomeIndex = 5;
                } else if (game.outcome != 1 && game.outcome != 3) {
                    if (game.outcome == 2) {
                        outcomeIndex = 2;
                    }
                } else {
                    outcomeIndex = 1;
                }
                updateBounce();
                // Fire moves on: to the match summary if the match is over, to the innings summary
                // if the innings is over, and otherwise to the selection phase for the next ball.
                if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 0x10) != 0) {
                    if (game.matchOver) {
                        game.setPhase(15);
                        break;
                    }
                    if (game.inningsOver) {
                        game.setPhase(13);
                        break;
                    }
                    game.setPhase(1);
                }
                break;
            case 13:
                if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 0x10) != 0) {
                    // Pages: 0 is the batting card; fire loads the bowling card at 1; the next
                    // press jumps to 3 (++ then + 1); the press after that sets 4 and enters phase
                    // 14.
                    if (inningsStep == 0) {
                        fillBowlingTable(game.battingSide == 1 ? 0 : 1);
                        inningsStep++;
                        break;
                    }
                    if (inningsStep == 1) {
                        inningsStep = ++inningsStep + 1;
                        break;
                    }
                    if (inningsStep == 2) {
                        inningsStep++;
                        break;
                    }
                    inningsStep++;
                    game.setPhase(14);
                }
                break;
            case 15:
                if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 0x10) != 0) {
                    // Pages: 0 is the first batting card, 1 the second batting card and 2 the
                    // first bowling card. The press at 2 loads the second bowling card and sets
                    // summaryStep to 5 (2 + 1 + 1 + 1), and the press after that shows the result
                    // message.
                    if (summaryStep == 0) {
                        fillBattingTable(1);
                        summaryStep++;
                        break;
                    }
                    if (summaryStep == 1) {
                        fillBowlingTable(0);
                        summaryStep++;
                        break;
                    }
                    if (summaryStep == 2) {
                        fillBowlingTable(1);
                        summaryStep = (summaryStep = ++summaryStep + 1) + 1;
                        break;
                    }
                    if (summaryStep == 3) {
                        summaryStep++;
                        break;
                    }
                    int lostFinal;
                    // lostFinal is 1 only when the matchType 4 result at fixtureIndex is 2.
                    // Otherwise, types other than 3 and 4 show a win or a loss from results[0],
                    // and messageTimer is set for every type.
                    if ((lostFinal = game.matchType == 4 && game.results[game.fixtureIndex] == 2 ? 1 : 0) == 0) {
                        if (game.matchType != 4 && game.matchType != 3) {
                            if (game.results[0] == 1) {
                                showMessage("YOU WON! ");
                            } else {
                                showMessage("YOU LOST! ");
                            }
                        }
                        game.messageTimer = 3000;
                    }
                    summaryStep++;
                }
                break;
            case 16:
                updateBounce();
                updateAim();
                updateTimers();
                // Practice after a shot: the bounce, batter frames and timers advance, and fire
                // moves on to phase 18.
                if (game.ballDelta[0] <= -16 || game.ballDelta[0] >= 16) {
                    Camera.project(ballPrev, game.bowlerPos);
                    ballPrev[0] = ballPrev[0] < 0 ? -(-ballPrev[0] >> 16) : ballPrev[0] >> 16;
                    ballPrev[1] = ballPrev[1] < 0 ? -(-ballPrev[1] >> 16) : ballPrev[1] >> 16;
                }
                if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 0x10) != 0) {
                    game.setPhase(18);
                }
                break;
            case 17:
                if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 0x10) != 0) {
                    // On the first press a batting user opens delivery setup and a bowling user
                    // starts selection; the next press starts selection.
                    if (helpStep == 0) {
                        if (game.battingSide == 0) {
                            setScreen(SCREEN_BOWLING_CONFIG);
                        } else {
                            game.setPhase(1);
                        }
                        helpStep++;
                        break;
                    }
                    game.setPhase(1);
                }
                break;
            case 18:
                if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 0x10) != 0) {
                    game.setPhase(2);
                }
                break;
            default:
                break;
        }
        game.update();
    }

    /**
     * Selects a camera unless locked. The matrices, camera position, forward vector and fielder
     * animation are rebuilt only when the camera actually changes, and the catcher is turned to
     * face the ball's direction of travel. Any pending switch is cancelled in either case.
     */
    public static void setCamera(int camera) {
        if (cameraLocked) {
            return;
        }
        int cam = camera;
        if (cameraIndex != cam) {
            loadCamera(cam);
            Camera.buildRotation(projMatrix, Camera.basis[cam][3], Camera.basis[cam][0], Camera.basis[cam][1], Camera.basis[cam][2]);
            Camera.buildProjection(viewMatrix, Camera.fov[cam], Camera.aspect[cam], Camera.zoom[cam], viewScale);
            Camera.combine(projMatrix, viewMatrix, Camera.basis[cam][3], Camera.fov[cam]);
            cameraTarget[0] = Camera.basis[cam][3][0];
            cameraTarget[1] = Camera.basis[cam][3][1];
            cameraTarget[2] = Camera.basis[cam][3][2];
            camTargetOffset[0] = Camera.basis[cam][2][0];
            camTargetOffset[1] = Camera.basis[cam][2][1];
            camTargetOffset[2] = Camera.basis[cam][2][2];
            cameraIndex = cam;
            useBowlerCam = cam != 0;
            if (game.catcherIndex != -1) {
                setFielderAnim(1, MatchState.facing(game.fielderPos[game.catcherIndex], game.ballDelta));
            } else {
                setFielderAnim(0, 0);
            }
        }
        pendingCam = -1;
        pendingTimer = 0;
    }

    /**
     * Queues a switch that update performs once delay, in 16.16 seconds scaled by timeScale, has
     * run out; ignored while the camera is locked.
     */
    public static void setPendingCamera(int camera, int delay) {
        if (cameraLocked) {
            return;
        }
        pendingCam = camera;
        pendingTimer = delay;
    }

    /**
     * Projects point through the given camera and reports whether it lands on screen, within a 32
     * pixel margin at each side. This rebuilds the shared matrices for that camera, so they no
     * longer match cameraIndex if the two differ.
     */
    private static boolean isOnScreen(int camera, int[] point) {
        Camera.buildRotation(projMatrix, Camera.basis[camera][3], Camera.basis[camera][0], Camera.basis[camera][1], Camera.basis[camera][2]);
        Camera.buildProjection(viewMatrix, Camera.fov[camera], Camera.aspect[camera], Camera.zoom[camera], viewScale);
        Camera.combine(projMatrix, viewMatrix, Camera.basis[camera][3], Camera.fov[camera]);
        Camera.combine(projMatrix, viewMatrix, Camera.basis[camera][3], Camera.fov[camera]);
        Camera.project(screenPoint, point);
        int x = screenPoint[0] < 0 ? -(-screenPoint[0] >> 16) : screenPoint[0] >> 16;
        int y = screenPoint[1] < 0 ? -(-screenPoint[1] >> 16) : screenPoint[1] >> 16;
        if (x > 32 && x < BaseScreen.width - 32 && y > 0 && y < BaseScreen.height) {
            return true;
        }
        return false;
    }

    private static void updateCameraTargetFor(int[] point) {
        if (cameraLocked) {
            return;
        }
        // When the point leaves the current view and switching is allowed, the cameras from the
        // current one upward are tried and the first that shows the point is taken, or camera 2 if
        // none does. cameraIndex is cleared first so that setCamera rebuilds the matrices that
        // isOnScreen overwrote.
        if (!isOnScreen(cameraIndex, point) && allowCameraSwitch) {
            int camera;
            for (camera = cameraIndex == -1 ? 0 : cameraIndex; !isOnScreen(camera, point) && camera < 3; camera++) {}
            if (camera > 2) {
                camera = 2;
            }
            cameraIndex = -1;
            setCamera(camera);
            return;
        }
    }

    /**
     * Converts the 0 to 1 target into a bounce point: X = (targetX - 0.5) * targetRangeX and Y =
     * targetOffsetY + (targetY - 0.5) * targetRangeY. targetScreen receives its projection for the
     * cursor.
     */
    private static void updateCameraTarget() {
        game.bounceTarget[0] = Fixed.mul(game.targetX - 32768, MatchState.targetRangeX);
        game.bounceTarget[1] = MatchState.targetOffsetY + Fixed.mul(game.targetY - 32768, MatchState.targetRangeY);
        Camera.project(targetScreen, game.bounceTarget);
    }

    private static void drawBannerPanel(Graphics graphics) {
        if (bannerText != null) {
            bannerPanel.draw(graphics);
        }
    }

    /**
     * Draws the header sprite, or a plain bar one text line tall when the sprite is missing, then
     * centres the title at y 1.
     */
    private static void drawTitle(Graphics graphics, String title) {
        if (headerBarSprite != null) {
            headerBarSprite.draw(graphics, 0, 0, 0);
        } else {
            if (Anim.clipDirty) {
                graphics.setClip(0, 0, BaseScreen.width << 1, BaseScreen.height << 1);
                Anim.clipDirty = false;
            }
            graphics.setColor(1916509);
            graphics.fillRect(0, 0, BaseScreen.width, Ui.textFont.height());
        }
        drawCentered(graphics, Ui.textFont, title, 1);
    }

    /**
     * Draws the score line, the running and catching prompts, the end-of-over panel, the selection
     * titles, the third-umpire lights and the summary overlay.
     */
    private void drawHud(Graphics graphics) {
        if (game.phase <= 12 && game.matchType != 5) {
            // Overs are shown as overs-balls, so 14 balls gives "2-2"; the score adds game.extras
            // to the batting side's runs.
            String overs = new StringBuffer().append(game.balls[game.battingSide] / 6).append("-")
                    .append(game.balls[game.battingSide] % 6).toString();
            int oversX = BaseScreen.width - Ui.textFont.stringWidth(overs) - 4;
            int unusedY = 0;
            if (game.phase > 1) {
                Ui.textFont.drawString(graphics, overs, oversX, 0, BaseScreen.clipRect);
            }
            String score = new StringBuffer().append("").append(game.runs[game.battingSide] + game.extras).append("-")
                    .append(game.wickets[game.battingSide]).toString();
            if (game.battingSide == 0) {
                if (game.getStriker() != -1) {
                    score = new StringBuffer().append(score).append(" ").append(MatchState.playerNames[0][game.getStriker()]).toString();
                }
            } else if (game.getStriker() != -1) {
                score = new StringBuffer().append(score).append(" ").append(MatchState.playerNames[1][game.getStriker()]).toString();
            }
            if (game.phase > 1) {
                Ui.textFont.drawString(graphics, score, 4, 0, BaseScreen.clipRect);
            }
        }
        // The running prompt appears only for a batting user during a live ball in phases 7 to 9,
        // and not when Frontend.mode is 5.
        if (game.ballLive && game.phase > 6 && game.phase < 11 && game.phase != 10 && game.battingSide == 0 && Frontend.mode != 5) {
            if (game.running && !game.runCommitted) {
                drawCentered(graphics, Ui.textFont, "PRESS 5 OR FIRE", BaseScreen.height / 5);
                drawCentered(graphics, Ui.textFont, "TO ABORT RUNNING", BaseScreen.height / 5 + Ui.textFont.height());
            } else {
                drawCentered(graphics, Ui.textFont, "PRESS 5 OR FIRE", BaseScreen.height / 5);
                drawCentered(graphics, Ui.textFont, "TO START RUNNING", BaseScreen.height / 5 + Ui.textFont.height());
            }
        }
        if (gameOver) {
            drawBannerPanel(graphics);
        } else {
            // Catch messages are shown before phase 11 while a catchable ball is falling, after a
            // drop, or after outcome 1.
            if (game.phase < 11 && (game.isCatchable() && game.ballVelocity[2] <= 0 || game.dropped || game.outcome == 1)) {
                if (game.outcome == 1) {
                    drawCentered(graphics, font, "CAUGHT!", BaseScreen.height - font.height() >> 1);
                } else {
                    // game.catchTimer is counted down here, during drawing, by the frame's
                    // milliseconds and never below 0.
                    game.catchTimer = Fixed.max(0, game.catchTimer - Application.deltaMillis);
                    // A bowling user sees CATCH... or DROPPED! while the timer runs and then the
                    // prompt to catch; a batting user sees CATCHING! or DROPPED! while it runs.
                    if (game.battingSide == 1) {
                        if (game.catchTimer > 0) {
                            drawCentered(graphics, Ui.titleFont, game.dropped ? "DROPPED!" : "CATCH...", BaseScreen.height - Ui.titleFont.height() >> 1);
                        } else if (!game.dropped) {
                            String firstLine = "PRESS 5 OR FIRE";
                            String secondLine = "TO CATCH BALL";
                            int promptY = BaseScreen.height / 5;
                            drawCentered(graphics, Ui.textFont, firstLine, promptY);
                            drawCentered(graphics, Ui.textFont, secondLine, promptY + Ui.textFont.height());
                        }
                    } else if (game.catchTimer > 0) {
                        drawCentered(graphics, Ui.titleFont, game.dropped ? "DROPPED!" : "CATCHING!", BaseScreen.height - Ui.titleFont.height() >> 1);
                    }
                }
            }
            int catchTextY = (BaseScreen.height * 3 >> 2) - 12;
            // A bowling user who dropped the ball is told whether the press came too early or too
            // late; both lines are empty when neither flag is set.
            if (game.battingSide == 1 && game.phase >= 5 && game.dropped) {
                String firstLine = "";
                String secondLine = "";
                if (game.pressedEarly) {
                    firstLine = "PRESSED TOO";
                    secondLine = "EARLY TO CATCH!";
                } else if (game.pressedLate) {
                    firstLine = "PRESSED TOO";
                    secondLine = "LATE TO CATCH!";
                }
                drawCentered(graphics, Ui.titleFont, firstLine, catchTextY);
                drawCentered(graphics, Ui.titleFont, secondLine, catchTextY + Ui.titleFont.height());
            }
            if (game.phase == 2) {
                if (screen == 0) {
                    int sideY = BaseScreen.height - font.height() >> 1;
                    drawCentered(graphics, font, sideNames[game.battingSide], sideY);
                    // The continue prompt appears once phaseTime passes 1.5 s (98304 is 1.5 in
                    // 16.16).
                    if (game.phaseTime > 98304) {
                        drawCentered(graphics, Ui.textFont, "PRESS 5 OR FIRE", BaseScreen.height - (Ui.textFont.height() * 5 >> 1));
                    }
                }
            }
            // End-of-over panel, with offsets of (1 - slide) * screen width. The title slides in
            // from the right over the first 2/3 s; then the score slides in from the left and, in
            // the second innings, the target from the right over the next 2/3 s. At phaseTime 0.4
            // the title is still 0.4 of a screen width out.
            if (game.phase == 11 && hintReady) {
                if (screen == 0) {
                    int y = BaseScreen.height - 4 * font.height() >> 1;
                    // The first innings has no target line, so the block moves down by one line.
                    if (game.innings == 0) {
                        y += font.height();
                    }
                    int slideOut = Fixed.clamp(game.phaseTime * 3 / 2 - 65536, 0, 65536);
                    int offsetOut = (65536 - slideOut) * BaseScreen.width < 0 ? -(-((65536 - slideOut) * BaseScreen.width) >> 16)
                            : (65536 - slideOut) * BaseScreen.width >> 16;
                    int slideIn = Fixed.clamp(game.phaseTime * 3 / 2, 0, 65536);
                    int offsetIn = (65536 - slideIn) * BaseScreen.width < 0 ? -(-((65536 - slideIn) * BaseScreen.width) >> 16)
                            : (65536 - slideIn) * BaseScreen.width >> 16;
                    int inningsRuns = game.runs[game.battingSide];
                    int inningsWickets = game.wickets[game.battingSide];
                    drawCenteredAt(graphics, Ui.largeFont, "END OF OVER", BaseScreen.width / 2 + offsetIn, y - font.height());
                    drawCenteredAt(graphics, font, new StringBuffer().append("").append(inningsRuns).append(" / ").append(inningsWickets).toString(),
                            BaseScreen.width / 2 - offsetOut, y + font.height());
                    if (game.innings == 1) {
                        // In the second innings the target is the other side's runs.
                        int target = game.runs[1 - game.battingSide];
                        drawCenteredAt(graphics, font, new StringBuffer().append("Target: ").append(target).toString(), BaseScreen.width / 2 + offsetOut,
                                y + (font.height() << 1));
                    }
                }
            }
        }
        // Phase 1 shows the selection table, with a title saying whose pick it is.
        if (game.phase == 1) {
            drawTable(graphics);
            int teamY = tableRect.y - Ui.titleFont.height() - 8;
            if (game.getFirstBatter() != -1 && game.getSecondBatter() != -1) {
                if (game.getBowler() == -1) {
                    int team = game.battingSide == 1 ? game.userTeam : game.cpuTeam;
                    drawCentered(graphics, Ui.titleFont, MatchState.teamTitles[team], teamY);
                    if (game.battingSide == 1) {
                        drawTitle(graphics, "SELECT YOUR BOWLER");
                    } else {
                        drawTitle(graphics, "CPU SELECTING BOWLER");
                    }
                }
            } else {
                int unusedTeam = 0;
                if (game.battingSide == 0) {
                    drawTitle(graphics, "BATTING ORDER");
                } else {
                    drawTitle(graphics, "CPU BATTING ORDER");
                }
            }
            drawCentered(graphics, Ui.textFont, "5/FIRE", Frontend.promptY);
        }
        // The third-umpire lights flicker: a roll below 40 picks frame 0 or 1 from the roll
        // itself, and any other roll shows the decision frame 1 - thirdUmpireResult.
        if (game.phase == 10) {
            int flicker = game.randomInt(50);
            int lightFrame = 1 - game.thirdUmpireResult;
            if (flicker < 40) {
                int step;
                lightFrame = (step = flicker % 8) / 4;
            }
            int lightsX = BaseScreen.width - runoutLightsSprite.frameWidth(0) >> 1;
            int lightsY = BaseScreen.scaleY(10);
            runoutLightsSprite.draw(graphics, lightFrame, lightsX, lightsY);
            drawCentered(graphics, Ui.textFont, "THIRD UMPIRE DECISION", lightsY + runoutLightsSprite.frameHeight(0));
        }
        if (screen == SCREEN_SUMMARY) {
            drawTable(graphics);
            drawTitle(graphics, "MATCH SUMMARY");
        }
    }

    /**
     * Draws every fielder at its projected feet, skipping any that lie behind the camera.
     */
    private static void drawFielders(Graphics graphics) {
        if (fielderAnim != null) {
            int halfWidth = 0;
            short height = 0;
            for (int fielder = 0; fielder < 11; fielder++) {
                // the first two fielders are hidden in the batting view
                if ((fielder != 0 || cameraIndex != 0) && (fielder != 1 || cameraIndex != 0)) {
                    Anim anim;
                    int frame;
                    // Only the catcher animates; the others use frame 0 of the standing pose, and
                    // a frame beyond the end of the animation falls back to 0.
                    if (fielder == game.catcherIndex) {
                        anim = fielderAnim;
                        frame = fielderFrame;
                    } else {
                        anim = defaultFielderAnim;
                        frame = 0;
                    }
                    if (frame > anim.frameCount - 1) {
                        frame = 0;
                    }
                    // If the size lookup throws, the previous fielder's sizes are reused.
                    try {
                        halfWidth = anim.frameWidth(frame) >> 1;
                        height = anim.frameHeight(frame);
                    } catch (Exception ex) {}
                    int[] pos = game.fielderPos[fielder];
                    scratchA[0] = pos[0] - cameraTarget[0];
                    scratchA[1] = pos[1] - cameraTarget[1];
                    scratchA[2] = pos[2] - cameraTarget[2];
                    // A positive dot product with the camera's forward vector means the fielder is
                    // in front of the camera.
                    if (VectorMath.dot(scratchA, camTargetOffset) > 0) {
                        Camera.project(ballPrev, game.fielderPos[fielder]);
                        ballPrev[0] = ballPrev[0] < 0 ? -(-ballPrev[0] >> 16) : ballPrev[0] >> 16;
                        ballPrev[1] = ballPrev[1] < 0 ? -(-ballPrev[1] >> 16) : ballPrev[1] >> 16;
                        anim.draw(graphics, frame, ballPrev[0] - halfWidth, ballPrev[1] - height);
                    }
                }
            }
        }
    }

    /**
     * Draws the ball's path as two-pixel-wide segments between consecutive projected points,
     * skipping any segment that has an end behind the depth plane. Replay draws points up to
     * bowlSegment; otherwise the whole recorded trajectory is drawn. A final segment joins the
     * last point to the ball.
     */
    private static void drawTrailLine(Graphics graphics, boolean replay, int colorA, int colorB) {
        int current = 0;
        if (Anim.clipDirty) {
            graphics.setClip(0, 0, BaseScreen.width << 1, BaseScreen.height << 1);
            Anim.clipDirty = false;
        }
        int pointCount = replay ? bowlSegment + 1 : game.trajectoryLength;
        for (int i = 0; i < pointCount; i++) {
            Camera.project(trailPtsArr[current], game.trajectory[i]);
            trailLen[current] = Camera.depthPlane.distance(game.trajectory[i]);
            if (i > 0 && trailLen[current] > 0 && trailLen[1 - current] > 0) {
                // The colour blends from colorA toward colorB by (height / 6)², clamped; a point
                // at height 3.0 uses 0.25.
                int heightFactor;
                int fade;
                graphics.setColor(ColorUtil.blend(Fixed.mul(fade = Fixed.clamp(heightFactor = Fixed.div(game.trajectory[i][2],
                        393216), 0, 65536), fade), colorA, colorB));
                graphics.drawLine(trailPtsArr[current][0] < 0 ? -(-trailPtsArr[current][0] >> 16) : trailPtsArr[current][0] >> 16,
                        trailPtsArr[current][1] < 0 ? -(-trailPtsArr[current][1] >> 16) : trailPtsArr[current][1] >> 16,
                        trailPtsArr[1 - current][0] < 0 ? -(-trailPtsArr[1 - current][0] >> 16) : trailPtsArr[1 - current][0] >> 16,
                        trailPtsArr[1 - current][1] < 0 ? -(-trailPtsArr[1 - current][1] >> 16) : trailPtsArr[1 - current][1] >> 16);
                graphics.drawLine((trailPtsArr[current][0] < 0 ? -(-trailPtsArr[current][0] >> 16) : trailPtsArr[current][0] >> 16) + 1,
                        trailPtsArr[current][1] < 0 ? -(-trailPtsArr[current][1] >> 16) : trailPtsArr[current][1] >> 16,
                        (trailPtsArr[1 - current][0] < 0 ? -(-trailPtsArr[1 - current][0] >> 16) : trailPtsArr[1 - current][0] >> 16) + 1,
                        trailPtsArr[1 - current][1] < 0 ? -(-trailPtsArr[1 - current][1] >> 16) : trailPtsArr[1 - current][1] >> 16);
            }
            // The current point is copied into the other slot and the slots swap, so the next pass
            // draws its segment from this point.
            trailPtsArr[1 - current][0] = trailPtsArr[current][0];
            trailPtsArr[1 - current][1] = trailPtsArr[current][1];
            trailLen[1 - current] = trailLen[current];
            current = 1 - current;
        }
        // The closing segment uses whatever colour was set last.
        Camera.project(trailPtsArr[current], game.ballPos);
        trailLen[current] = Camera.depthPlane.distance(game.ballPos);
        if (trailLen[current] > 0 && trailLen[1 - current] > 0) {
            graphics.drawLine(trailPtsArr[current][0] < 0 ? -(-trailPtsArr[current][0] >> 16) : trailPtsArr[current][0] >> 16,
                    trailPtsArr[current][1] < 0 ? -(-trailPtsArr[current][1] >> 16) : trailPtsArr[current][1] >> 16,
                    trailPtsArr[1 - current][0] < 0 ? -(-trailPtsArr[1 - current][0] >> 16) : trailPtsArr[1 - current][0] >> 16,
                    trailPtsArr[1 - current][1] < 0 ? -(-trailPtsArr[1 - current][1] >> 16) : trailPtsArr[1 - current][1] >> 16);
            graphics.drawLine((trailPtsArr[current][0] < 0 ? -(-trailPtsArr[current][0] >> 16) : trailPtsArr[current][0] >> 16) + 1,
                    trailPtsArr[current][1] < 0 ? -(-trailPtsArr[current][1] >> 16) : trailPtsArr[current][1] >> 16,
                    (trailPtsArr[1 - current][0] < 0 ? -(-trailPtsArr[1 - current][0] >> 16) : trailPtsArr[1 - current][0] >> 16) + 1,
                    trailPtsArr[1 - current][1] < 0 ? -(-trailPtsArr[1 - current][1] >> 16) : trailPtsArr[1 - current][1] >> 16);
        }
    }

    /**
     * Hides the ball from drawBallTrail.
     */
    public static void enableHint() {
        ballHidden = true;
    }

    /**
     * Lets drawBallTrail draw the ball again.
     */
    public static void disableHint() {
        ballHidden = false;
    }

    /**
     * Draws the ball sprite when the ball lies beyond the camera's Y position or when a camera
     * other than 0 is active.
     */
    private static void drawBallTrail(Graphics graphics) {
        if (ballHidden) {
            return;
        }
        if (game.ballPos[1] > cameraTarget[1] || useBowlerCam) {
            // The probe point sits half a ball size along the camera's basis row 1; the pixel gap
            // between its projection and the ball's, clamped to 2..frameCount - 1, is the frame,
            // so a 5 px gap picks frame 5.
            int radius = Fixed.mul(MatchState.ballSize, 32768);
            VectorMath.addScaled(trailTmp, game.ballPos, Camera.basis[cameraIndex][1], radius);
            Camera.project(scratchB, trailTmp);
            int topY = scratchB[1];
            Camera.project(scratchB, game.ballPos);
            int ballX = scratchB[0] < 0 ? -(-scratchB[0] >> 16) : scratchB[0] >> 16;
            int ballY = scratchB[1] < 0 ? -(-scratchB[1] >> 16) : scratchB[1] >> 16;
            // the on-screen size picks the ball frame
            int frame = Fixed.clamp(Fixed.abs(scratchB[1] - topY) < 0
                    ? -(-Fixed.abs(scratchB[1] - topY) >> 16) : Fixed.abs(scratchB[1] - topY) >> 16, 2,
                    ballSprite.frameCount - 1);
            ballSprite.draw(graphics, frame, ballX - (ballSprite.frameWidth(frame) >> 1), ballY - (ballSprite.frameHeight(frame) >> 1));
        }
    }

    /**
     * Draws the camera background with its bottom edge on the bottom of the screen; anchor 20 is
     * Graphics.TOP | Graphics.LEFT.
     */
    private static void drawHelpImage(Graphics graphics) {
        if (Anim.clipDirty) {
            graphics.setClip(0, 0, BaseScreen.width << 1, BaseScreen.height << 1);
            Anim.clipDirty = false;
        }
        if (camImage != null) {
            graphics.drawImage(camImage, 0, BaseScreen.height - camImage.getHeight(), 20);
        }
    }

    /**
     * Mini-map of the field: an ellipse for the boundary, a rectangle for the pitch, a 2x2 mark
     * for each fielder and, from phase 6, a 3x3 mark for the ball. World Y grows upward on the
     * map.
     */
    private static void drawPitchRadar(Graphics graphics) {
        // The field is 60.0 x 2 = 120.0 wide and 66.0 x 2 = 132.0 long; scale maps the width onto
        // scaleY(96) pixels.
        int fieldWidth = Fixed.mul(3932160, 131072);
        int fieldLength = Fixed.mul(4325376, 131072);
        int scale = Fixed.mul(BaseScreen.scaleY(96) << 16, Fixed.div(65536, fieldWidth));
        int radarWidth = Fixed.mul(fieldWidth, scale) < 0 ? -(-Fixed.mul(fieldWidth, scale) >> 16)
                : Fixed.mul(fieldWidth, scale) >> 16;
        int radarHeight = Fixed.mul(fieldLength, scale) < 0 ? -(-Fixed.mul(fieldLength, scale) >> 16)
                : Fixed.mul(fieldLength, scale) >> 16;
        // The left edge works out to BaseScreen.width - radarWidth + offsetX = scaleY(10), so the
        // map sits that far from both the left and the bottom edge.
        int offsetX = radarWidth - BaseScreen.width + BaseScreen.scaleY(10);
        int radarY = BaseScreen.height - radarHeight - BaseScreen.scaleY(10);
        if (Anim.clipDirty) {
            graphics.setClip(0, 0, BaseScreen.width << 1, BaseScreen.height << 1);
            Anim.clipDirty = false;
        }
        graphics.setColor(13421772);
        graphics.drawRoundRect(BaseScreen.width - radarWidth + offsetX, radarY, radarWidth, radarHeight, radarWidth, radarHeight);
        int centerX = BaseScreen.width - radarWidth / 2 + offsetX;
        int centerY = radarY + radarHeight / 2;
        int pitchW = Fixed.mul(MatchState.pitchWidth, scale) < 0 ? -(-Fixed.mul(MatchState.pitchWidth, scale) >> 16)
                : Fixed.mul(MatchState.pitchWidth, scale) >> 16;
        int pitchH = Fixed.mul(MatchState.pitchLength, scale) < 0 ? -(-Fixed.mul(MatchState.pitchLength, scale) >> 16)
                : Fixed.mul(MatchState.pitchLength, scale) >> 16;
        graphics.drawRect(centerX - pitchW / 2, centerY - pitchH / 2, pitchW, pitchH);
        graphics.setColor(16776960);
        for (int fielder = 0; fielder < 11; fielder++) {
            graphics.fillRect(centerX + (Fixed.mul(game.fielderPos[fielder][0], scale) < 0
                    ? -(-Fixed.mul(game.fielderPos[fielder][0], scale) >> 16)
                    : Fixed.mul(game.fielderPos[fielder][0], scale) >> 16) - 1,
                    centerY - (Fixed.mul(game.fielderPos[fielder][1], scale) < 0
                    ? -(-Fixed.mul(game.fielderPos[fielder][1], scale) >> 16)
                    : Fixed.mul(game.fielderPos[fielder][1], scale) >> 16) - 1, 2, 2);
        }
        if (game.phase >= 6) {
            graphics.setColor(16711680);
            graphics.fillRect(centerX + (Fixed.mul(game.ballPos[0], scale) < 0
                    ? -(-Fixed.mul(game.ballPos[0], scale) >> 16) : Fixed.mul(game.ballPos[0], scale) >> 16) - 2,
                    centerY - (Fixed.mul(game.ballPos[1], scale) < 0 ? -(-Fixed.mul(game.ballPos[1], scale) >> 16)
                    : Fixed.mul(game.ballPos[1], scale) >> 16) - 2, 3, 3);
        }
    }

    /**
     * Draws the batting view: stumps, batter, delivery label, bowling prompts, target cursor and
     * run-up arrow, with the ball inserted at its depth.
     */
    private void drawFieldMarkers(Graphics graphics) {
        // the ball is drawn once, behind or in front of the stumps and batter depending on depth
        int ballDrawn = 0;
        // The checks go from farthest to nearest: past fielder 1 (not in practice), past the
        // stumps, past the batter, or otherwise last, on top of everything.
        if (game.matchType != 5 && game.ballPos[1] > game.fielderPos[1][1]) {
            drawBallTrail(graphics);
            ballDrawn = 1;
        }
        if (game.ballPos[1] > MatchState.stumpsPos[1] && ballDrawn == 0) {
            drawBallTrail(graphics);
            ballDrawn = 1;
        }
        graphics.setColor(255);
        Camera.project(stumpsScreen, MatchState.stumpsPos);
        // The stumps frame follows cameraStep, so the thrown state shows frame 1 when the sprite
        // has one.
        int stumpsFrame = Fixed.clamp(cameraStep, 0, stumpsSprite.frameCount - 1);
        stumpsSprite.draw(graphics, stumpsFrame, (stumpsScreen[0] < 0 ? -(-stumpsScreen[0] >> 16) : stumpsScreen[0] >> 16) - (stumpsSprite.frameWidth(stumpsFrame) >> 1),
                (stumpsScreen[1] < 0 ? -(-stumpsScreen[1] >> 16) : stumpsScreen[1] >> 16) - stumpsSprite.frameHeight(stumpsFrame));
        if (game.ballPos[1] > game.batterPos[1] && ballDrawn == 0) {
            drawBallTrail(graphics);
            ballDrawn = 1;
        }
        if (game.phase != 1 && game.phase != 13 && game.phase != 14 && game.phase != 15 && game.phase != 11) {
            int striker = game.getStriker();
            if (batterAnim != null && striker != -1) {
                Camera.project(creaseScreen, MatchState.creasePos);
                Camera.project(batterScreen, game.batterPos);
                // The batter is drawn relative to the crease projection, shifted 5 px right and 10
                // px down plus an entry of batterPoints, with the frame clamped to the last one.
                int batterX = batterScreen[0] - creaseScreen[0] < 0 ? -(-(batterScreen[0] - creaseScreen[0]) >> 16) : batterScreen[0] - creaseScreen[0] >> 16;
                int batterY = batterScreen[1] - creaseScreen[1] < 0 ? -(-(batterScreen[1] - creaseScreen[1]) >> 16) : batterScreen[1] - creaseScreen[1] >> 16;
                batterY += 10;
                batterX += 5;
                if (batterFrame > batterAnim.frameCount - 1) {
                    batterFrame = batterAnim.frameCount - 1;
                }
                int unusedX = 0;
                int unusedY = 0;
                int progress;
                int pointIndex;
                int point = pointIndex = Fixed.mul(progress = Fixed.div(batterFrame + 1 < 0 ? -(-(batterFrame + 1) << 16)
                        : batterFrame + 1 << 16, batterAnim.frameCount < 0 ? -(-batterAnim.frameCount << 16) : batterAnim.frameCount << 16),
                        batterPoints.length < 0 ? -(-batterPoints.length >> 16) : batterPoints.length >> 16) < 0
                        ? -(-Fixed.mul(progress, batterPoints.length < 0 ? -(-batterPoints.length >> 16) : batterPoints.length >> 16) >> 16)
                        : Fixed.mul(progress, batterPoints.length < 0 ? -(-batterPoints.length >> 16) : batterPoints.length >> 16) >> 16;
                batterAnim.draw(graphics, batterFrame, batterX + batterPoints[point][0], batterY + batterPoints[point][1]);
            }
        }
        if (ballDrawn == 0) {
            drawBallTrail(graphics);
        }
        if (game.getBowler() != -1 && game.getStriker() != -1) {
            if (game.phase == 4 && !game.cpuBowling) {
                // Arrow flags for Frontend.drawArrows: 256 is set when the value can still
                // decrease and 0x200 when it can still increase, here for bowlerSide within 0 to
                // 3.
                if (bowlerStep == 0) {
                    int arrows = 0;
                    if (game.bowlerSide > 0) {
                        arrows = 256;
                    }
                    if (game.bowlerSide < 3) {
                        arrows |= 0x200;
                    }
                    drawBoxed(graphics, Ui.textFont, "BOWLER POSITION", BaseScreen.height - Ui.textFont.height() >> 1, arrows);
                } else if (bowlerStep == 1) {
                    int arrows = 0;
                    if (bowlTypeCursor > 0) {
                        arrows = 256;
                    }
                    if (bowlTypeCursor < game.enabledDeliveryCount - 1) {
                        arrows |= 0x200;
                    }
                    drawBoxed(graphics, Ui.textFont, "CHOOSE BOWL TYPE", BaseScreen.height - Ui.textFont.height() >> 1, arrows);
                }
            }
            int team = game.battingSide == 0 ? 0 : 1;
            int hand;
            // Delivery names depend on the striker's hand: value 1 uses deliveryNames and any
            // other value leftDeliveryNames.
            int rightHanded = (hand = MatchState.battingHands[team][game.getStriker()] == 1 ? 1 : 0) != 0 ? 1 : 0;
            int labelY = BaseScreen.scaleY(5) + infoBarH;
            String deliveryName = rightHanded != 0 ? MatchState.deliveryNames[game.deliveryType] : MatchState.leftDeliveryNames[game.deliveryType];
            // Practice draws the name in a filled box; the other types draw it plain, except in
            // the summary phases.
            if (game.matchType == 5) {
                BitmapFont labelFont = Ui.textFont;
                int labelX = BaseScreen.scaleX(5);
                int boxColor = 4473924;
                int boxY = labelY + 4;
                short labelWidth = labelFont.stringWidth(deliveryName);
                short labelHeight = labelFont.height();
                graphics.setColor(boxColor);
                graphics.fillRect(labelX - 1, boxY, labelWidth + 3, labelHeight);
                graphics.setColor(0);
                graphics.drawRect(labelX - 1, boxY - 1, labelWidth + 2, labelHeight);
                labelFont.drawString(graphics, deliveryName, (short) labelX, (short) boxY, BaseScreen.clipRect);
            } else if (game.phase != 1 && game.phase != 13 && game.phase != 14 && game.phase != 15 && game.phase != 11) {
                Ui.textFont.drawString(graphics, deliveryName, (short) BaseScreen.scaleX(5), (short) labelY, BaseScreen.clipRect);
            }
            // From phase 5 to phase 10 the bounce-target cursor is drawn at the projected target.
            if (bowlerStep > 1 || game.phase >= 5) {
                if (game.phase >= 5 && game.phase < 11) {
                    updateCameraTarget();
                    ballSx = targetScreen[0] < 0 ? -(-targetScreen[0] >> 16) : targetScreen[0] >> 16;
                    ballSy = targetScreen[1] < 0 ? -(-targetScreen[1] >> 16) : targetScreen[1] >> 16;
                    cursorSprite.draw(graphics, 0, ballSx - (cursorSprite.frameWidth(0) >> 1), ballSy - (cursorSprite.frameHeight(0) >> 1));
                }
            }
            // Run-up arrow slots are a tenth of the width apart around the centre, with the centre
            // skipped: bowlerSide 0, 1, 2 and 3 map to slots -2, -1, 1 and 2. The frame (3 - side)
            // >> 1 is 1 for sides 0 and 1 and 0 for sides 2 and 3.
            int spacing = (BaseScreen.width >> 1) / 5;
            int slot = game.bowlerSide > 1 ? game.bowlerSide - 1 : game.bowlerSide - 2;
            int arrowX = (BaseScreen.width >> 1) + slot * spacing - (bowlingArrowSprite.frameWidth(0) >> 1);
            if (game.phase >= 2 && game.phase <= 6) {
                int arrowFrame = 3 - game.bowlerSide >> 1;
                bowlingArrowSprite.draw(graphics, arrowFrame, arrowX, BaseScreen.height - bowlingArrowSprite.frameHeight(0) - 15);
            }
        }
    }

    /**
     * Centres the text horizontally at the given y.
     */
    public static void drawCentered(Graphics graphics, BitmapFont textFont, String text, int y) {
        short textWidth = textFont.stringWidth(text);
        textFont.drawString(graphics, text, (short) (BaseScreen.width - textWidth >> 1), (short) y, BaseScreen.clipRect);
    }

    private static void drawCenteredAt(Graphics graphics, BitmapFont textFont, String text, int x, int y) {
        textFont.drawString(graphics, text, (short) (x - (textFont.stringWidth(text) >> 1)), (short) y, BaseScreen.clipRect);
    }

    /**
     * Centred text with both side arrows (256 | 512 = 768).
     */
    private static void drawBoxedCentered(Graphics graphics, BitmapFont textFont, String text, int y) {
        short textWidth = textFont.stringWidth(text);
        short textHeight = textFont.height();
        int x = BaseScreen.width - textWidth >> 1;
        textFont.drawString(graphics, text, (short) x, (short) y, BaseScreen.clipRect);
        Frontend.drawArrows(graphics, x, y, textWidth, textHeight, 768);
    }

    private static void drawBoxed(Graphics graphics, BitmapFont textFont, String text, int y, int arrows) {
        short textWidth = textFont.stringWidth(text);
        short textHeight = textFont.height();
        int x = BaseScreen.width - textWidth >> 1;
        textFont.drawString(graphics, text, (short) x, (short) y, BaseScreen.clipRect);
        Frontend.drawArrows(graphics, x, y, textWidth, textHeight, arrows);
    }

    /**
     * Draws the whole frame in layers: the camera background; then either the fielding overlay or
     * the content of the current phase; then the phase 11 prompt, the pause menu or the controls,
     * and the softkeys; and finally any pending full repaint.
     */
    public final void paint(Graphics graphics) {
        if (screen == SCREEN_FIELDERS) {
            drawHelpImage(graphics);
            if (game.battingSide == 1) {
                drawCentered(graphics, Ui.titleFont, "CHANGE FIELDERS", Ui.titleFont.height() >> 1);
                int arrows = 0;
                // The arrows appear only when the field setting can still move down or up within 0
                // to 5.
                if (game.fieldSetting() > 0) {
                    arrows = 256;
                }
                if (game.fieldSetting() < 5) {
                    arrows |= 0x200;
                }
                drawBoxed(graphics, Ui.textFont, MatchState.fieldSettingNames[game.fieldSetting()], Ui.titleFont.height() << 1, arrows);
            } else {
                drawCentered(graphics, Ui.titleFont, "VIEWING FIELDERS", Ui.titleFont.height() >> 1);
            }
            // Each fielder is drawn centred on its position, with a 10 px ring around it.
            for (int fielder = 0; fielder < 11; fielder++) {
                int[] pos = game.fielderPos[fielder];
                Camera.project(trailPtsArr[0], pos);
                int x = trailPtsArr[0][0] < 0 ? -(-trailPtsArr[0][0] >> 16) : trailPtsArr[0][0] >> 16;
                int y = trailPtsArr[0][1] < 0 ? -(-trailPtsArr[0][1] >> 16) : trailPtsArr[0][1] >> 16;
                int halfWidth = defaultFielderAnim.frameWidth(0) >> 1;
                int halfHeight = defaultFielderAnim.frameHeight(0) >> 1;
                defaultFielderAnim.draw(graphics, 0, x - halfWidth, y - halfHeight);
                graphics.setColor(16777215);
                graphics.drawArc(x - 5, y - 5, 10, 10, 0, 360);
            }
        } else {
            drawHelpImage(graphics);
            if (game.phase == 15 && summaryStep > 3) {
                drawCentered(graphics, Ui.textFont, "5/FIRE", Frontend.promptY);
            }
            if (game.phase == 0 && !gameOver) {
                String title = null;
                if (introStep == 0) {
                    drawTable(graphics);
                    title = "FIXTURES";
                } else if (introStep == 1) {
                    int y = BaseScreen.height - 3 * font.height() >> 1;
                    // tipTimer advances by deltaTime on each paint, and the team names slide in
                    // from both sides over one second.
                    tipTimer += Application.deltaTime;
                    int slide = Fixed.clamp(tipTimer, 0, 65536);
                    int offset = (65536 - slide) * BaseScreen.width < 0 ? -(-((65536 - slide) * BaseScreen.width) >> 16) : (65536 - slide) * BaseScreen.width >> 16;
                    drawCenteredAt(graphics, font, MatchState.teamTitles[game.userTeam], BaseScreen.width / 2 - offset, y);
                    drawCentered(graphics, font, "VS", y + font.height());
                    drawCenteredAt(graphics, font, MatchState.teamTitles[game.cpuTeam], BaseScreen.width / 2 + offset, y + (font.height() << 1));
                    if (game.matchType == 0) {
                        title = "ONE DAY INTERNATIONAL";
                    }
                } else if (introStep == 2) {
                    drawCameraPanel(graphics);
                    title = "PRE-MATCH TIP";
                } else if (introStep == 3) {
                    drawTable(graphics);
                    title = "DECIDE BATTING ORDER";
                } else if (introStep == 4) {
                    // The coin starts on frame 3 when the user called tails. It flies for 18
                    // ticks, or 21 when coinChoice is 1, and after landing it shows frame
                    // tossLength % frameCount.
                    int startFrame = batOrBowl == 1 ? 3 : 0;
                    int tossLength = (coinChoice == 1 ? 3 : 0) + 18;
                    int coinHeight = BaseScreen.scaleY(64);
                    if (coinTossSprite != null) {
                        coinHeight = coinTossSprite.frameHeight(0);
                        int unusedX = 0;
                        int unusedY = 0;
                        int frame;
                        int restY;
                        int coinY;
                        if (coinTicks >= tossLength) {
                            frame = tossLength % coinTossSprite.frameCount;
                            restY = BaseScreen.height - coinTossSprite.frameHeight(frame) >> 1;
                            int landedY = restY;
                            coinY = restY;
                        } else {
                            frame = (startFrame + coinTicks) % coinTossSprite.frameCount;
                            int centerY;
                            int baseY = (centerY = BaseScreen.height - coinTossSprite.frameHeight(frame) >> 1) < 0 ? -(-centerY << 16) : centerY << 16;
                            int lift = -BaseScreen.scaleY(100) < 0 ? -(BaseScreen.scaleY(100) << 16) : -BaseScreen.scaleY(100) << 16;
                            int progress;
                            // the coin rises during the first half of the toss and falls back in the second
                            if ((progress = Fixed.div(coinTicks < 0 ? -(-coinTicks << 16) : coinTicks << 16,
                                    tossLength < 0 ? -(-tossLength << 16) : tossLength << 16)) < 32768) {
                                // On the rising half, with r = 1 - 2p, the height is (1 - r³) of
                                // the lift; p 0.25 gives r 0.5 and 0.875 of the lift.
                                int remaining = 65536 - Fixed.mul(progress, 131072);
                                int eased;
                                coinY = Fixed.mul(eased = 65536
                                        - Fixed.mul(remaining, Fixed.mul(remaining, remaining)), lift) + baseY
                                        < 0 ? -(-(Fixed.mul(eased, lift) + baseY) >> 16)
                                        : Fixed.mul(eased, lift) + baseY >> 16;
                            } else {
                                int doubled;
                                // On the falling half, remaining works out to 2p - 1, so the
                                // height is 1 - (2p - 1)³ of the lift: 1.0 at p 0.5 and 0 at p 1.
                                int remaining = 65536 - (65536 - ((doubled = Fixed.mul(progress, 131072)) - 65536));
                                int eased;
                                restY = Fixed.mul(eased = 65536
                                        - Fixed.mul(remaining, Fixed.mul(remaining, remaining)), lift) + baseY
                                        < 0 ? -(-(Fixed.mul(eased, lift) + baseY) >> 16)
                                        : Fixed.mul(eased, lift) + baseY >> 16;
                                coinY = restY;
                            }
                        }
                        coinTossSprite.draw(graphics, frame, BaseScreen.width - coinTossSprite.frameWidth(frame) >> 1, coinY);
                    }
                    // coinTicks advances once per paint while the coin is in the air. On the last
                    // tick the coin lands and coinResolved compares the call with coinChoice.
                    if (coinState == 1) {
                        coinTicks++;
                        if (coinTicks >= tossLength) {
                            coinState = 2;
                            coinResolved = batOrBowl == coinChoice;
                        }
                    }
                    if (coinState == 0) {
                        if (batOrBowl == 0) {
                            // Before the toss, the user's current call is shown with arrows below
                            // the coin.
                            drawBoxedCentered(graphics, Ui.largeFont, "HEADS", BaseScreen.height + Ui.largeFont.height() + coinHeight >> 1);
                        } else {
                            drawBoxedCentered(graphics, Ui.largeFont, "TAILS", BaseScreen.height + Ui.largeFont.height() + coinHeight >> 1);
                        }
                    } else if (coinState == 2) {
                        String winner;
                        String wonText;
                        String choiceText;
                        // A winning user gets a single line; a CPU win adds the CPU's choice.
                        if (coinResolved) {
                            winner = "YOU";
                            wonText = "WON THE TOSS!";
                            choiceText = null;
                        } else {
                            winner = MatchState.teamTitles[game.cpuTeam];
                            wonText = "WON THE TOSS";
                            choiceText = new StringBuffer().append("AND CHOSE ").append(tossWinnerChoice == 1 ? "TO BAT!" : "TO BOWL!")
                                    .toString();
                        }
                        short winnerWidth = Ui.largeFont.stringWidth(winner);
                        Ui.largeFont.drawString(graphics, winner, (short) (BaseScreen.width - winnerWidth >> 1), (short) BaseScreen.scaleY(200), BaseScreen.clipRect);
                        short wonWidth = Ui.largeFont.stringWidth(wonText);
                        Ui.largeFont.drawString(graphics, wonText, (short) (BaseScreen.width - wonWidth >> 1), (short) (BaseScreen.scaleY(200) + Ui.largeFont.height()), BaseScreen.clipRect);
                        if (choiceText != null) {
                            short choiceWidth = Ui.largeFont.stringWidth(choiceText);
                            Ui.largeFont.drawString(graphics, choiceText, (short) (BaseScreen.width - choiceWidth >> 1), (short) (BaseScreen.scaleY(200) + (Ui.largeFont.height() << 1)), BaseScreen.clipRect);
                        }
                    }
                    title = "COIN TOSS";
                } else if (introStep == 5) {
                    if (batOrBowl == 0) {
                        drawBoxedCentered(graphics, Ui.largeFont, "BAT", BaseScreen.height - Ui.largeFont.height() >> 1);
                    } else {
                        drawBoxedCentered(graphics, Ui.largeFont, "BOWL", BaseScreen.height - Ui.largeFont.height() >> 1);
                    }
                    title = "BOWL OR BAT?";
                }
                if (title != null) {
                    drawTitle(graphics, title);
                }
                drawCentered(graphics, Ui.textFont, "5/FIRE", Frontend.promptY);
            } else if (game.phase == 13) {
                // Innings pages: each card is captioned with the team it belongs to, and page 3
                // announces the side batting next.
                int teamY = tableRect.y - Ui.titleFont.height() - 6;
                if (inningsStep == 0) {
                    int team = game.battingSide == 0 ? game.userTeam : game.cpuTeam;
                    drawTable(graphics);
                    drawCentered(graphics, Ui.titleFont, MatchState.teamTitles[team], teamY);
                    drawTitle(graphics, "INNINGS SUMMARY");
                } else if (inningsStep == 1) {
                    int team = game.battingSide == 1 ? game.userTeam : game.cpuTeam;
                    drawTable(graphics);
                    drawCentered(graphics, Ui.titleFont, MatchState.teamTitles[team], teamY);
                    drawTitle(graphics, "INNINGS SUMMARY");
                } else if (inningsStep == 2) {
                    drawTitle(graphics, "RUN COMPARISON");
                } else if (inningsStep == 3) {
                    int team = game.battingSide == 0 ? game.cpuTeam : game.userTeam;
                    int nameY = BaseScreen.height - Ui.titleFont.height() >> 1;
                    drawCentered(graphics, Ui.titleFont, MatchState.teamTitles[team], nameY);
                    int toBatY = nameY + (Ui.titleFont.height() + 1);
                    drawCentered(graphics, Ui.titleFont, "TO BAT!", toBatY);
                    drawTitle(graphics, "INNINGS OVER!");
                }
                drawCentered(graphics, Ui.textFont, "5/FIRE", Frontend.promptY);
            } else if (game.phase == 15) {
                // Pages 0 to 4 caption the cards with team names; from 5 on only the result banner
                // is drawn.
                if (summaryStep < 5) {
                    int teamY = tableRect.y - Ui.titleFont.height() - 6;
                    String title = "MATCH SUMMARY";
                    if (summaryStep == 0) {
                        int team = game.battingSide == 1 ? game.userTeam : game.cpuTeam;
                        drawTable(graphics);
                        drawCentered(graphics, Ui.titleFont, MatchState.teamTitles[team], teamY);
                        drawTitle(graphics, title);
                    } else if (summaryStep == 1) {
                        int unusedTeam = 0;
                        drawTable(graphics);
                        drawCentered(graphics, Ui.titleFont, MatchState.teamTitles[game.cpuTeam], teamY);
                        drawTitle(graphics, title);
                    } else if (summaryStep == 2) {
                        int team = game.battingSide == 1 ? game.userTeam : game.cpuTeam;
                        drawTable(graphics);
                        drawCentered(graphics, Ui.titleFont, MatchState.teamTitles[team], teamY);
                        drawTitle(graphics, title);
                    } else if (summaryStep == 3) {
                        int team = game.battingSide == 1 ? game.cpuTeam : game.userTeam;
                        drawTable(graphics);
                        drawCentered(graphics, Ui.titleFont, MatchState.teamTitles[team], teamY);
                        drawTitle(graphics, title);
                    } else if (summaryStep == 4) {
                        drawTitle(graphics, "RUN COMPARISON");
                    }
                } else {
                    drawBannerPanel(graphics);
                }
            } else if (game.matchType != 5) {
                // Play view before phase 12. Camera 0 draws the batting view. Camera 1 draws the
                // fielders, running figures, ball and mini-map. Camera 2 draws the fielders,
                // running figures, ball path and catch marker.
                if (game.phase < 12) {
                    if (cameraIndex == 0) {
                        drawFieldMarkers(graphics);
                    } else if (cameraIndex == 1) {
                        drawFielders(graphics);
                        if (shotAnim != null) {
                            Camera.project(batterScreen, game.batterPos);
                            int x = batterScreen[0] < 0 ? -(-batterScreen[0] >> 16) : batterScreen[0] >> 16;
                            int y = batterScreen[1] < 0 ? -(-batterScreen[1] >> 16) : batterScreen[1] >> 16;
                            short height = shotAnim.frameHeight(shotFrame);
                            int halfWidth = shotAnim.frameWidth(shotFrame) >> 1;
                            shotAnim.draw(graphics, shotFrame, x - halfWidth, y - height);
                            Anim partnerAnim = null;
                            // The run-up and run-down animations are paired so that the partner
                            // runs the opposite way: 12 with 13 and 14 with 15.
                            if (shotIndex == 12) {
                                partnerAnim = batterSprites[13];
                            } else if (shotIndex == 14) {
                                partnerAnim = batterSprites[15];
                            } else if (shotIndex == 13) {
                                partnerAnim = batterSprites[12];
                            } else if (shotIndex == 15) {
                                partnerAnim = batterSprites[14];
                            }
                            // The partner is placed at the batter's position mirrored through the
                            // origin.
                            negBall[0] = -game.batterPos[0];
                            negBall[1] = -game.batterPos[1];
                            negBall[2] = -game.batterPos[2];
                            Camera.project(negBallScreen, negBall);
                            int partnerX = negBallScreen[0] < 0 ? -(-negBallScreen[0] >> 16) : negBallScreen[0] >> 16;
                            int partnerY = negBallScreen[1] < 0 ? -(-negBallScreen[1] >> 16) : negBallScreen[1] >> 16;
                            short partnerHeight = partnerAnim.frameHeight(shotFrame);
                            int partnerHalfWidth = partnerAnim.frameWidth(shotFrame) >> 1;
                            partnerAnim.draw(graphics, shotFrame, partnerX - partnerHalfWidth, partnerY - partnerHeight);
                        }
                        if (game.phase >= 6) {
                            drawBallTrail(graphics);
                        }
                        drawPitchRadar(graphics);
                    } else if (cameraIndex == 2) {
                        drawFielders(graphics);
                        Anim runnerAnim;
                        if ((runnerAnim = fielderSprites[1][1][1]) != null) {
                            Camera.project(batterScreen, game.batterPos);
                            int x = batterScreen[0] < 0 ? -(-batterScreen[0] >> 16) : batterScreen[0] >> 16;
                            int y = batterScreen[1] < 0 ? -(-batterScreen[1] >> 16) : batterScreen[1] >> 16;
                            short height = runnerAnim.frameHeight(shotFrame);
                            int halfWidth = runnerAnim.frameWidth(shotFrame) >> 1;
                            runnerAnim.draw(graphics, shotFrame, x - halfWidth, y - height);
                            negBall[0] = -game.batterPos[0];
                            negBall[1] = -game.batterPos[1];
                            negBall[2] = -game.batterPos[2];
                            Camera.project(negBallScreen, negBall);
                            int partnerX = negBallScreen[0] < 0 ? -(-negBallScreen[0] >> 16) : negBallScreen[0] >> 16;
                            int partnerY = negBallScreen[1] < 0 ? -(-negBallScreen[1] >> 16) : negBallScreen[1] >> 16;
                            short partnerHeight = runnerAnim.frameHeight(shotFrame);
                            int partnerHalfWidth = runnerAnim.frameWidth(shotFrame) >> 1;
                            runnerAnim.draw(graphics, shotFrame, partnerX - partnerHalfWidth, partnerY - partnerHeight);
                        }
                        // A six (outcome 7) draws the live path; a four in phase 11 replays it.
                        if (game.phase >= 7 && game.ballLive) {
                            if (game.outcome == 7) {
                                drawTrailLine(graphics, false, 20992, 65280);
                            } else if (game.outcome == 6 && game.phase == 11) {
                                int replayTime;
                                int scaled;
                                int position;
                                // Replay position = clamp(replayTime * (length - 1), 0, length -
                                // 2). Its integer part is the segment and its low 16 bits the
                                // fraction, so length 11 with replayTime 0.35 gives 3.5: segment
                                // 3, halfway along. ballPos is overwritten with the interpolated
                                // point.
                                int fraction = (position = Fixed.clamp(scaled = Fixed.mul(replayTime = game.replayTime(),
                                        game.trajectoryLength - 1 < 0 ? -(-(game.trajectoryLength - 1) << 16) : game.trajectoryLength - 1 << 16), 0,
                                        game.trajectoryLength - 2 < 0 ? -(-(game.trajectoryLength - 2) << 16) : game.trajectoryLength - 2 << 16)) < 0 ? -position & 0xffff
                                        : position & 0xffff;
                                int segment;
                                bowlSegment = segment = position < 0 ? -(-position >> 16) : position >> 16;
                                game.ballPos[0] = game.trajectory[segment][0] + Fixed.mul(game.trajectory[segment + 1][0] - game.trajectory[segment][0], fraction);
                                game.ballPos[1] = game.trajectory[segment][1] + Fixed.mul(game.trajectory[segment + 1][1] - game.trajectory[segment][1], fraction);
                                game.ballPos[2] = game.trajectory[segment][2] + Fixed.mul(game.trajectory[segment + 1][2] - game.trajectory[segment][2], fraction);
                                drawTrailLine(graphics, true, 15658751, 68);
                            }
                        }
                        if (game.phase >= 6) {
                            drawBallTrail(graphics);
                        }
                        if (game.phase < 11) {
                            // While the ball is catchable, a marker circles the catcher, raised 2
                            // scaled pixels for the run group and 4 otherwise; after a drop, text
                            // replaces the marker.
                            if (game.catcherIndex != -1 && game.isCatchable()) {
                                Camera.project(ballPrev, game.fielderPos[game.catcherIndex]);
                                ballPrev[0] = ballPrev[0] < 0 ? -(-ballPrev[0] >> 16) : ballPrev[0] >> 16;
                                ballPrev[1] = ballPrev[1] < 0 ? -(-ballPrev[1] >> 16) : ballPrev[1] >> 16;
                                int radius = BaseScreen.scaleX(5);
                                if (game.dropped) {
                                    drawCentered(graphics, Ui.textFont, "DROPPED!", BaseScreen.height / 5 + Ui.textFont.height());
                                } else if (game.outcome != 1) {
                                    if (Anim.clipDirty) {
                                        graphics.setClip(0, 0, BaseScreen.width << 1, BaseScreen.height << 1);
                                        Anim.clipDirty = false;
                                    }
                                    graphics.setColor(16711680);
                                    if (fielderGroup == 1) {
                                        graphics.drawArc(ballPrev[0] - radius, ballPrev[1] - radius - BaseScreen.scaleY(2), (radius << 1) + BaseScreen.scaleX(1),
                                                (radius << 1) + BaseScreen.scaleY(1), 0, 360);
                                    } else {
                                        graphics.drawArc(ballPrev[0] - radius, ballPrev[1] - radius - BaseScreen.scaleY(4), (radius << 1) + BaseScreen.scaleX(1),
                                                (radius << 1) + BaseScreen.scaleY(1), 0, 360);
                                    }
                                }
                            }
                        }
                    }
                    // Outcome banner at the top right, below the info bar.
                    if (outcomeIndex != -1) {
                        int outcomeY = 5 + infoBarH;
                        BitmapFont outcomeFont = Ui.textFont;
                        String outcomeText = outcomeTexts[outcomeIndex];
                        short outcomeWidth = outcomeFont.stringWidth(outcomeText);
                        outcomeFont.drawString(graphics, outcomeText, (short) (BaseScreen.width - outcomeWidth - 5), (short) outcomeY, BaseScreen.clipRect);
                    }
                }
                drawHud(graphics);
            } else {
                // Practice view: the batting view and HUD, a boxed tip while practiceTipTimer
                // runs, then delivery setup, the stop check or the help panels.
                drawFieldMarkers(graphics);
                drawHud(graphics);
                if (game.practiceTipIndex >= 0 && game.practiceTipIndex < 9 && game.practiceTipTimer > 0) {
                    int messageY = BaseScreen.scaleY(5);
                    BitmapFont messageFont = Ui.textFont;
                    String message = MatchState.practiceMessages[game.practiceTipIndex];
                    int boxColor = 4473924;
                    short messageWidth = messageFont.stringWidth(message);
                    int messageX = BaseScreen.width - messageWidth >> 1;
                    short messageHeight = messageFont.height();
                    graphics.setColor(boxColor);
                    graphics.fillRect(messageX - 1, messageY, messageWidth + 3, messageHeight);
                    graphics.setColor(0);
                    graphics.drawRect(messageX - 1, messageY - 1, messageWidth + 2, messageHeight);
                    messageFont.drawString(graphics, message, (short) messageX, (short) messageY, BaseScreen.clipRect);
                }
                if (screen == SCREEN_BOWLING_CONFIG) {
                    drawTable(graphics);
                    drawTitle(graphics, "BOWLING CONFIGURATION");
                    drawCentered(graphics, Ui.textFont, "5/FIRE", Frontend.promptY);
                } else if (game.phase == 16) {
                    // Phase 16 is ended from paint once every velocity component is below 0.25 in
                    // magnitude.
                    int ballStopped;
                    if ((ballStopped = game.ballVelocity[0] > -16384 && game.ballVelocity[0] < 16384 && game.ballVelocity[1] > -16384
                            && game.ballVelocity[1] < 16384 && game.ballVelocity[2] > -16384
                            && game.ballVelocity[2] < 16384 ? 1 : 0) != 0) {
                        game.setPhase(18);
                    }
                } else if (game.phase == 17) {
                    if (helpStep == 0) {
                        drawCameraPanel(graphics);
                    }
                    drawCentered(graphics, Ui.textFont, "5/FIRE", Frontend.promptY);
                } else if (game.phase == 18) {
                    drawCameraPanel(graphics);
                    drawCentered(graphics, Ui.textFont, "5/FIRE", Frontend.promptY - Ui.textFont.height());
                }
            }
        }
        // The continue prompt in phase 11 appears after promptDelay, only on the play view and
        // only while the match is running.
        if (game.phase == 11 && game.phaseTime > game.promptDelay && screen == 0 && !gameOver) {
            drawCentered(graphics, Ui.textFont, "PRESS 5 OR FIRE", BaseScreen.height - (Ui.textFont.height() * 5 >> 1));
        }
        if (screen == SCREEN_MENU) {
            if (Anim.clipDirty) {
                graphics.setClip(0, 0, BaseScreen.width << 1, BaseScreen.height << 1);
                Anim.clipDirty = false;
            }
            int unusedIndex = 0;
            // The menu backdrop is a gradient of one-pixel lines: step is 1 / height, so line k
            // blends k / height of the way from the top colour to the bottom colour.
            int step = Fixed.div(65536, mainMenu.bounds.height < 0 ? -(-mainMenu.bounds.height << 16) : mainMenu.bounds.height << 16);
            int topColor = 1122884;
            int bottomColor = 2241518;
            for (int line = 0; line < mainMenu.bounds.height; line++) {
                graphics.setColor(ColorUtil.blend(Fixed.mul(line < 0 ? -(-line << 16) : line << 16, step), topColor, bottomColor));
                graphics.fillRect(mainMenu.bounds.x, mainMenu.bounds.y + line, mainMenu.bounds.width, 1);
            }
            graphics.setColor(16777215);
            graphics.drawLine(mainMenu.bounds.x, mainMenu.bounds.y, mainMenu.bounds.x + mainMenu.bounds.width, mainMenu.bounds.y);
            graphics.drawLine(mainMenu.bounds.x, mainMenu.bounds.y + mainMenu.bounds.height, mainMenu.bounds.x + mainMenu.bounds.width, mainMenu.bounds.y + mainMenu.bounds.height);
            // Only one menu is updated and drawn, restartMenu while its confirmation is open.
            if (restartOpen) {
                restartMenu.update();
                Frontend.drawMenuBackground(graphics, restartMenu);
                restartMenu.draw(graphics);
            } else {
                mainMenu.update();
                Frontend.drawMenuBackground(graphics, mainMenu);
                mainMenu.draw(graphics);
            }
        } else if (screen == SCREEN_CONTROLS) {
            drawCameraPanel(graphics);
        }
        // The softkey labels follow the overlay screen; on the play view they depend on the match
        // type and the phase.
        int softkeyY = BaseScreen.height - Ui.softkeyHeight + BaseScreen.scaleY(6);
        if (screen == SCREEN_BOWLING_CONFIG) {
            Ui.drawSoftkey(graphics, 1, "CLOSE", softkeyY, 0, 0);
        } else if (screen == SCREEN_CONTROLS) {
            Ui.drawSoftkey(graphics, 1, "CLOSE", softkeyY, 0, 0);
        } else if (screen == SCREEN_FIELDERS) {
            Ui.drawSoftkey(graphics, 1, "SELECT", softkeyY, 0, 0);
        } else if (screen == SCREEN_MENU) {
            Ui.drawSoftkey(graphics, 0, "SELECT", softkeyY, 0, 0);
        } else if (screen == SCREEN_SUMMARY) {
            Ui.drawSoftkey(graphics, 1, "CLOSE", softkeyY, 0, 0);
        } else {
            if (isPlaying()) {
                Ui.drawSoftkey(graphics, 0, "MENU", softkeyY, 0, 0);
            }
            if (game.matchType == 5) {
                if (game.phase != 17 && game.phase > 0 && game.battingSide == 0) {
                    Ui.drawSoftkey(graphics, 1, "DELIVERIES", softkeyY, 0, 0);
                }
            } else {
                // The SWAP label at the bottom right marks the swap key during batting-order
                // selection, and its bounds are stored in Ui.swapRect.
                if (game.phase == 0 && introStep == 3) {
                    int swapY = softkeyY + (Ui.softkeyHeight - Ui.textFont.height()) / 2;
                    int softkeyHeight = Ui.softkeyHeight;
                    Ui.swapRect.width = Ui.textFont.stringWidth("SWAP");
                    Ui.swapRect.height = Ui.textFont.height();
                    Ui.swapRect.y = (short) swapY;
                    Ui.swapRect.x = (short) (BaseScreen.width - Ui.swapRect.width - softkeyHeight);
                    int widthInt = Ui.swapRect.width < 0 ? -(-Ui.swapRect.width >> 16) : Ui.swapRect.width >> 16;
                    int swapX = BaseScreen.width - Ui.swapRect.width - softkeyHeight + widthInt;
                    String swapText = "SWAP";
                    short swapWidth = Ui.textFont.stringWidth(swapText);
                    short swapHeight = Ui.textFont.height();
                    graphics.setColor(8624234);
                    graphics.fillRect(swapX - 1, swapY, swapWidth + 3, swapHeight);
                    Ui.textFont.drawString(graphics, swapText, (short) swapX, (short) swapY, BaseScreen.clipRect);
                }
                // FIELDING is offered to a bowling user in phases 2 to 4 and VIEW FIELDING to a
                // batting user in phase 5; keyReleased opens the fielding screen under the same
                // conditions.
                if (game.phase > 1 && game.phase < 13) {
                    if (game.battingSide == 1) {
                        if (game.phase > 1 && game.phase < 5) {
                            Ui.drawSoftkey(graphics, 1, "FIELDING", softkeyY, 0, 2);
                        }
                    } else if (game.phase == 5 && !isMenuScreen()) {
                        Ui.drawSoftkey(graphics, 1, "VIEW FIELDING", softkeyY, 0, 0);
                    }
                }
            }
        }
        // A pending repaint is flushed here, and key handling is held off for one second.
        if (repaintPending) {
            repaintPending = false;
            BaseScreen.repaintAll();
            nextTick = System.currentTimeMillis() + 1000L;
        }
    }

    /**
     * Picks the CPU's bowler when the user bats. In the first over (fewer than six balls), the
     * first player in order with style 3 is chosen, or the first enabled row if there is none. In
     * later overs the cursor advances over enabled rows a random number of times between 1 and
     * rowCount.
     */
    private void updateBowlerSelection() {
        if (game.battingSide == 0) {
            if (game.balls[game.battingSide] < 6) {
                int unusedIndex = 0;
                byte[] styles = MatchState.bowlingStyles[1];
                selRow = -1;
                for (int row = 0; row < 11; row++) {
                    if (styles[game.battingOrder[1][row]] == 3) {
                        selRow = row;
                        break;
                    }
                }
                if (selRow == -1) {
                    moveCursorToNext();
                }
                return;
            }
            int skips = MatchState.randomRange(1, rowCount);
            for (int i = 0; i < skips; i++) {
                moveCursorToNext();
            }
        }
    }

    /**
     * Handles key presses after several gates: none while suspended or while a game-over message
     * is timing; at most one every 120 ms; none during a pending repaint; and none on overlay
     * screens, which keyReleased handles.
     */
    public final void keyPressed(int key) {
        try {
            if (Application.suspended) {
                return;
            }
            // While a game-over message is timing, presses are swallowed before BaseScreen sees
            // them.
            if (gameOver && game.messageTimer >= 0) {
                return;
            }
            super.keyPressed(key);
            // Presses inside the 120 ms window still reach BaseScreen but do nothing here.
            if (System.currentTimeMillis() < nextTick) {
                return;
            }
            nextTick = System.currentTimeMillis() + 120L;
            if (repaintPending) {
                return;
            }
            if (screen != 0) {
                return;
            }
            if (game.phase == 0) {
                // Intro: the batting order uses the cursor keys; the coin call and the bat-or-bowl
                // choice flip on a new press of bit 2 or 4; the other steps ignore presses here.
                if (introStep != 0 && introStep != 1 && introStep != 2) {
                    if (introStep == 3) {
                        handleCursorKeys();
                        return;
                    }
                    if (introStep != 4 && introStep != 5 || ((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 2) == 0 && ((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 4) == 0) {
                        return;
                    }
                    batOrBowl ^= 1;
                }
                return;
            }
            if (game.phase == 1) {
                // The cursor keys move only while the user picks a bowler (user bowling, both
                // batters set); batters are confirmed at the row the cursor moved to
                // automatically.
                int cpuPicking = 0;
                if (game.battingSide == 1 && game.getFirstBatter() != -1 && game.getSecondBatter() != -1) {
                    cpuPicking = 1;
                }
                if (cpuPicking != 0) {
                    handleCursorKeys();
                }
                // Fire fills the first empty slot in order: first batter, second batter, then
                // bowler. The chosen row is disabled and the cursor moves on; once all three are
                // set, the ball phase starts.
                if (selRow != -1 && ((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 0x10) != 0) {
                    if (game.getFirstBatter() == -1) {
                        int team = game.battingSide == 0 ? 0 : 1;
                        game.setFirstBatter(game.resolveBatter(game.battingOrder[team][selRow]));
                        rowEnabled[selRow] = false;
                        moveCursorToNext();
                        // The second batter may already be set, in which case the bowler table
                        // follows at once.
                        if (game.getSecondBatter() != -1 && game.getBowler() == -1) {
                            fillBowlerTable();
                        }
                    } else if (game.getSecondBatter() == -1) {
                        int team = game.battingSide == 0 ? 0 : 1;
                        game.setSecondBatter(game.resolveBatter(game.battingOrder[team][selRow]));
                        rowEnabled[selRow] = false;
                        moveCursorToNext();
                        if (game.getBowler() == -1) {
                            fillBowlerTable();
                            updateBowlerSelection();
                        }
                    } else if (game.getBowler() == -1) {
                        int team = game.battingSide == 1 ? 0 : 1;
                        game.setBowler(MatchState.resolveBowler(game.battingOrder[team][selRow]));
                        // The delivery cursor is clamped to the enabled list, which may have
                        // shrunk in delivery setup.
                        bowlTypeCursor = Fixed.clamp(bowlTypeCursor, 0, game.enabledDeliveryCount - 1);
                        game.deliveryType = game.enabledDeliveries[bowlTypeCursor];
                    }
                    if (game.getFirstBatter() != -1 && game.getSecondBatter() != -1 && game.getBowler() != -1) {
                        game.setPhase(2);
                        return;
                    }
                }
                return;
            }
            // When the user is not batting by hand, only the bowling keys of phases 4 and 5 and
            // catch attempts apply; the batting code below is skipped.
            if (game.battingSide != 0 || game.autoBat) {
                if (game.battingSide == 1 && !game.cpuBowling) {
                    if (game.phase == 4) {
                        // In phase 4 the side keys move bowlerSide (0 to 3) or the delivery
                        // cursor, depending on bowlerStep, and fire advances bowlerStep.
                        if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 2) != 0) {
                            if (bowlerStep == 0) {
                                game.bowlerSide = Fixed.clamp(game.bowlerSide - 1, 0, 3);
                            } else if (bowlerStep == 1) {
                                bowlTypeCursor = Fixed.clamp(bowlTypeCursor - 1, 0, game.enabledDeliveryCount - 1);
                                game.deliveryType = game.enabledDeliveries[bowlTypeCursor];
                            }
                        } else if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 4) != 0) {
                            if (bowlerStep == 0) {
                                game.bowlerSide = Fixed.clamp(game.bowlerSide + 1, 0, 3);
                            } else if (bowlerStep == 1) {
                                bowlTypeCursor = Fixed.clamp(bowlTypeCursor + 1, 0, game.enabledDeliveryCount - 1);
                                game.deliveryType = game.enabledDeliveries[bowlTypeCursor];
                            }
                        } else if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 0x10) != 0) {
                            bowlerStep++;
                        }
                    } else if (game.phase == 5 && ((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 0x10) != 0) {
                        aimStep++;
                    }
                    // Catching tests the held fire bit rather than the press edge, and ends the
                    // handling.
                    if (game.isCatchable() && (BaseScreen.keys & 0x10) != 0) {
                        game.attemptCatch();
                        return;
                    }
                }
                return;
            }
            // Strokes are played only in phase 6, after the swing has started.
            if (game.phase < 6 || game.phase >= 7 || !game.swingStarted) {
                return;
            }
            if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 0x10) != 0) {
                lastAimX = game.shotClock;
            }
            int team = game.battingSide == 0 ? 0 : 1;
            // The stroke table is chosen by the striker's hand; see ballTypeOrderA.
            int[] shots = MatchState.battingHands[team][game.getStriker()] == 1 ? ballTypeOrderB : ballTypeOrderA;
            int heldTime;
            // holding fire before the direction selects the alternative stroke
            if ((heldTime = game.shotClock - lastAimX) > 21845) {
                // For normal strokes, bits 2, 4, 8 and 1 play entries 1, 2, 3 and 4; within a
                // third of a second of fire (21845), the same keys play entries 7, 6, 8 and 5.
                if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 2) != 0) {
                    game.playShot(shots[1]);
                    return;
                }
                if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 4) != 0) {
                    game.playShot(shots[2]);
                    return;
                }
                if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 8) != 0) {
                    game.playShot(shots[3]);
                    return;
                }
                if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 1) != 0) {
                    game.playShot(shots[4]);
                    return;
                }
            } else {
                if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 2) != 0) {
                    game.playShot(shots[7]);
                    return;
                }
                if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 4) != 0) {
                    game.playShot(shots[6]);
                    return;
                }
                if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 8) != 0) {
                    game.playShot(shots[8]);
                    return;
                }
                if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 1) != 0) {
                    game.playShot(shots[5]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lets the next key event through at once.
     */
    public static void resetTickClock() {
        nextTick = System.currentTimeMillis();
    }

    /**
     * Handles key releases behind the same 120 ms gate. From play it opens the menu, the fielding
     * view or delivery setup; on overlays it drives the menus, the field setting, scorecard
     * closing and the delivery toggles.
     */
    public final void keyReleased(int key) {
        try {
            super.keyReleased(key);
            if (System.currentTimeMillis() < nextTick) {
                return;
            }
            nextTick = System.currentTimeMillis() + 120L;
            if (repaintPending) {
                return;
            }
            if (screen == 0) {
                // Key code -1 opens the pause menu during a match; -4 opens the fielding view or,
                // in practice, delivery setup.
                if (key == -1 && isPlaying()) {
                    setScreen(SCREEN_MENU);
                    return;
                }
                if (key == -4) {
                    if (game.matchType != 5) {
                        if (game.battingSide == 1 && game.phase > 1 && game.phase < 5 || game.battingSide == 0 && game.phase == 5) {
                            setScreen(SCREEN_FIELDERS);
                            return;
                        }
                        return;
                    }
                    if (game.phase != 17 && game.phase > 0 && game.battingSide == 0) {
                        setScreen(SCREEN_BOWLING_CONFIG);
                    }
                    return;
                }
                return;
            }
            if (screen == SCREEN_MENU) {
                if (restartOpen) {
                    restartMenu.handleKeys(BaseScreen.keys, -1);
                    return;
                }
                mainMenu.handleKeys(BaseScreen.keys, -1);
                return;
            }
            if (screen == SCREEN_FIELDERS) {
                // A bowling user changes the field setting by releasing bit 2 or 4 in phases 2 to
                // 4.
                if (game.battingSide == 1 && game.phase > 1 && game.phase < 5) {
                    if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.lastKeys & 2) != 0) {
                        game.setFieldSetting(game.fieldSetting() - 1);
                    } else if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.lastKeys & 4) != 0) {
                        game.setFieldSetting(game.fieldSetting() + 1);
                    }
                }
                if (key == -4) {
                    setScreen(0);
                }
                return;
            }
            if (screen == SCREEN_SUMMARY) {
                if (key == -4) {
                    setScreen(SCREEN_MENU);
                }
                return;
            }
            // Remaining screens: on controls, -4 goes back to the menu; on delivery setup, -4
            // returns to play, and a fire release toggles the selected row between ON and OFF and
            // moves the cursor on.
            if (screen != SCREEN_BOWLING_CONFIG) {
                if (screen == SCREEN_CONTROLS && key == -4) {
                    setScreen(SCREEN_MENU);
                }
                return;
            }
            if (key == -4) {
                setScreen(0);
            }
            handleCursorKeys();
            if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.lastKeys & 0x10) != 0 && selRow != -1) {
                if (getCell(1, selRow) == "ON") {
                    setCell(1, selRow, "OFF");
                } else {
                    setCell(1, selRow, "ON");
                }
                moveCursorToNext();
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Writes the gameOver flag and then the match, but only for a running non-practice match;
     * otherwise it writes true, so load reads nothing more. The format must stay in step with
     * load.
     */
    protected static void save(DataOutputStream stream) {
        try {
            if (isPlaying() && game.matchType != 5) {
                stream.writeBoolean(gameOver);
                game.save(stream);
                return;
            }
            stream.writeBoolean(true);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Reads the flag written by save and, when it says a match is running, loads that match into
     * game.
     */
    protected static void load(DataInputStream stream) {
        try {
            gameOver = stream.readBoolean();
            if (isPlaying()) {
                game.load(stream);
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Recolours the palette's RGB triplets from offset to offset + length using the team's rows.
     * Pure red, green or blue entries become 0.25 x colour + level / 256 x colour, clamped to
     * 0..255; red-on-cyan entries become r / 256 x the D colour; every other entry is left as it
     * is.
     */
    private static void tintBytes(byte[] palette, int offset, int length, int team) {
        int redR = spinTableA[team][0];
        int redG = spinTableA[team][1];
        int redB = spinTableA[team][2];
        int redBaseR = Fixed.mul(16384, spinTableA[team][0]);
        int redBaseG = Fixed.mul(16384, spinTableA[team][1]);
        int redBaseB = Fixed.mul(16384, spinTableA[team][2]);
        int greenR = spinTableC[team][0];
        int greenG = spinTableC[team][1];
        int greenB = spinTableC[team][2];
        int greenBaseR = Fixed.mul(16384, spinTableC[team][0]);
        int greenBaseG = Fixed.mul(16384, spinTableC[team][1]);
        int greenBaseB = Fixed.mul(16384, spinTableC[team][2]);
        int blueR = spinTableB[team][0];
        int blueG = spinTableB[team][1];
        int blueB = spinTableB[team][2];
        int blueBaseR = Fixed.mul(16384, spinTableB[team][0]);
        int blueBaseG = Fixed.mul(16384, spinTableB[team][1]);
        int blueBaseB = Fixed.mul(16384, spinTableB[team][2]);
        int whiteR = spinTableD[team][0];
        int whiteG = spinTableD[team][1];
        int whiteB = spinTableD[team][2];
        // pure red, green and blue shades and red-on-cyan entries are remapped to the team colours
        for (int i = offset; i < offset + length; i += 3) {
            int r = palette[i] & 0xff;
            int g = palette[i + 1] & 0xff;
            int b = palette[i + 2] & 0xff;
            byte[] target;
            int targetIndex;
            int value;
            // For example, r 128 with a table channel of 200 gives 200 x 0.25 + 200 x 0.5 = 150.
            // Black (0, 0, 0) matches this first test and becomes a quarter of the A colour.
            if (g == 0 && b == 0) {
                int shade = r << 8;
                palette[i] = (byte) Fixed.clamp(redBaseR + Fixed.mul(shade, redR) < 0
                        ? -(-(redBaseR + Fixed.mul(shade, redR)) >> 16)
                        : redBaseR + Fixed.mul(shade, redR) >> 16, 0, 255);
                palette[i + 1] = (byte) Fixed.clamp(redBaseG + Fixed.mul(shade, redG) < 0
                        ? -(-(redBaseG + Fixed.mul(shade, redG)) >> 16)
                        : redBaseG + Fixed.mul(shade, redG) >> 16, 0, 255);
                target = palette;
                targetIndex = i + 2;
                value = Fixed.clamp(redBaseB + Fixed.mul(shade, redB) < 0
                        ? -(-(redBaseB + Fixed.mul(shade, redB)) >> 16)
                        : redBaseB + Fixed.mul(shade, redB) >> 16, 0, 255);
            } else if (r == 0 && b == 0) {
                int shade = g << 8;
                palette[i] = (byte) Fixed.clamp(greenBaseR + Fixed.mul(shade, greenR) < 0
                        ? -(-(greenBaseR + Fixed.mul(shade, greenR)) >> 16)
                        : greenBaseR + Fixed.mul(shade, greenR) >> 16, 0, 255);
                palette[i + 1] = (byte) Fixed.clamp(greenBaseG + Fixed.mul(shade, greenG) < 0
                        ? -(-(greenBaseG + Fixed.mul(shade, greenG)) >> 16)
                        : greenBaseG + Fixed.mul(shade, greenG) >> 16, 0, 255);
                target = palette;
                targetIndex = i + 2;
                value = Fixed.clamp(greenBaseB + Fixed.mul(shade, greenB) < 0
                        ? -(-(greenBaseB + Fixed.mul(shade, greenB)) >> 16)
                        : greenBaseB + Fixed.mul(shade, greenB) >> 16, 0, 255);
            } else if (r == 0 && g == 0) {
                int shade = b << 8;
                palette[i] = (byte) Fixed.clamp(blueBaseR + Fixed.mul(shade, blueR) < 0
                        ? -(-(blueBaseR + Fixed.mul(shade, blueR)) >> 16)
                        : blueBaseR + Fixed.mul(shade, blueR) >> 16, 0, 255);
                palette[i + 1] = (byte) Fixed.clamp(blueBaseG + Fixed.mul(shade, blueG) < 0
                        ? -(-(blueBaseG + Fixed.mul(shade, blueG)) >> 16)
                        : blueBaseG + Fixed.mul(shade, blueG) >> 16, 0, 255);
                target = palette;
                targetIndex = i + 2;
                value = Fixed.clamp(blueBaseB + Fixed.mul(shade, blueB) < 0
                        ? -(-(blueBaseB + Fixed.mul(shade, blueB)) >> 16)
                        : blueBaseB + Fixed.mul(shade, blueB) >> 16, 0, 255);
            } else {
                // Entries with g and b both at 255 scale the D colour by r / 256, with no base
                // term and no clamp; anything else is skipped.
                if (g != 255 || b != 255) {
                    continue;
                }
                int shade = r << 8;
                palette[i] = (byte) (Fixed.mul(shade, whiteR) < 0 ? -(-Fixed.mul(shade, whiteR) >> 16)
                        : Fixed.mul(shade, whiteR) >> 16);
                palette[i + 1] = (byte) (Fixed.mul(shade, whiteG) < 0
                        ? -(-Fixed.mul(shade, whiteG) >> 16) : Fixed.mul(shade, whiteG) >> 16);
                target = palette;
                targetIndex = i + 2;
                value = Fixed.mul(shade, whiteB) < 0 ? -(-Fixed.mul(shade, whiteB) >> 16)
                        : Fixed.mul(shade, whiteB) >> 16;
            }
            target[targetIndex] = (byte) value;
        }
    }

    /**
     * Tints a palette by resource name. Names containing "batter" get the batting team's colours;
     * "bowler", "fielder" or "keeper" get the fielding team's. The first match wins, and other
     * names are left untouched.
     */
    public static void tintPalette(String resourceName, byte[] palette, int offset, int length) {
        int battingTeam = game.battingSide == 0 ? game.userTeam : game.cpuTeam;
        int fieldingTeam = game.battingSide == 1 ? game.userTeam : game.cpuTeam;
        if (resourceName.indexOf("batter") != -1) {
            tintBytes(palette, offset, length, battingTeam);
            return;
        }
        if (resourceName.indexOf("bowler") != -1) {
            tintBytes(palette, offset, length, fieldingTeam);
            return;
        }
        if (resourceName.indexOf("fielder") != -1) {
            tintBytes(palette, offset, length, fieldingTeam);
            return;
        }
        if (resourceName.indexOf("keeper") != -1) {
            tintBytes(palette, offset, length, fieldingTeam);
        }
    }

    /**
     * Reads the batter offset file: an unsigned byte entry count, then for each entry a
     * name-length byte, the name bytes, a point-count byte and that many unsigned 16-bit x, y
     * pairs, which are scaled to the screen. Any read error returns null.
     */
    private static Hashtable loadBatterTable(String path) {
        InputStream resourceAsStream = Application.instance.getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            int entryCount = stream.readUnsignedByte();
            Hashtable hashtable = new Hashtable<>();
            for (int i = 0; i < entryCount; i++) {
                int nameLength;
                byte[] nameBytes = new byte[nameLength = stream.readUnsignedByte()];
                stream.read(nameBytes);
                String name = new String(nameBytes);
                int pointCount;
                int[][] points = new int[pointCount = stream.readUnsignedByte()][2];
                hashtable.put(name, points);
                for (int j = 0; j < pointCount; j++) {
                    int x = stream.readUnsignedShort();
                    int y = stream.readUnsignedShort();
                    points[j][0] = BaseScreen.scaleX(x);
                    points[j][1] = BaseScreen.scaleY(y);
                }
            }
            resourceAsStream.close();
            return hashtable;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Cells are stored column by column: with 11 rows, column 2 row 3 is cell 25.
     */
    private String getCell(int column, int row) {
        return cellTexts[column * rowCount + row];
    }

    /**
     * Writes the second column (index 1) of the given row, where delivery setup keeps ON and OFF.
     */
    private void setCell(int column, int row, String text) {
        cellTexts[1 * rowCount + row] = text;
    }

    /**
     * Column count; 33 cells over 11 rows gives 3.
     */
    private int tableRows() {
        return cellTexts.length / rowCount;
    }

    /**
     * Sizes and centres the table from the current cells and headers, then allocates a fresh
     * all-false rowEnabled and clears selRow. Callers must therefore set the rows and the cursor
     * after calling it.
     */
    private void layoutTable() {
        rowHeight = Ui.textFont.height();
        if (colHeaders != null) {
            tableRect.height = (short) (rowHeight * (rowCount + 1));
        } else {
            tableRect.height = (short) (rowHeight * rowCount);
        }
        tableRect.width = 0;
        colWidths = new int[tableRows()];
        for (int column = 0; column < tableRows(); column++) {
            colWidths[column] = 0;
            if (colHeaders != null) {
                colWidths[column] = Fixed.max(colWidths[column], Ui.textFont.stringWidth(colHeaders[column]));
            }
            for (int row = 0; row < rowCount; row++) {
                colWidths[column] = Fixed.max(colWidths[column], Ui.textFont.stringWidth(getCell(column, row)));
            }
            // Column width is the widest text plus cellPadY, and at least cellPadX.
            colWidths[column] = Fixed.max(cellPadX, colWidths[column] + cellPadY);
            tableRect.width += colWidths[column];
        }
        int x = BaseScreen.width - tableRect.width >> 1;
        int y = BaseScreen.height - tableRect.height >> 1;
        tableRect.x = (short) x;
        tableRect.y = (short) y;
        rowEnabled = new boolean[rowCount];
        selRow = -1;
    }

    /**
     * Draws a gradient backdrop, then the header and row bands, the borders, the grid lines and
     * the centred cell text clipped to tableRect.
     */
    private void drawTable(Graphics graphics) {
        int topColor = 1122884;
        int bottomColor = 2241518;
        // The backdrop is 176 one-pixel lines, 132 px wide. Line k blends k x 372 / 65536 of the
        // way, reaching 65472, just short of 1.0, on the last line.
        for (int line = 0; line < 176; line++) {
            graphics.setColor(ColorUtil.blend((((line < 0 ? -(-line << 16) : line << 16) ^ 0x174) & 0x8000000) != 0
                    ? -(int) ((long) -(line < 0 ? -(-line << 16) : line << 16) * 372 >> 16)
                    : (int) ((long) (line < 0 ? -(-line << 16) : line << 16) * 372 >> 16), topColor, bottomColor));
            graphics.fillRect(0, line + 0, 132, 1);
        }
        if (Anim.clipDirty) {
            graphics.setClip(0, 0, BaseScreen.width << 1, BaseScreen.height << 1);
            Anim.clipDirty = false;
        }
        int rowsTop = tableRect.y + 1;
        if (colHeaders != null) {
            graphics.setColor(headerColor);
            graphics.fillRect(tableRect.x, tableRect.y + 1, tableRect.width, rowHeight);
            rowsTop += rowHeight;
        }
        // Row fill precedence: disabled grey first, then the selection colour, then the normal
        // colour.
        for (int row = 0; row < rowCount; row++) {
            if (!rowEnabled[row]) {
                graphics.setColor(disabledColor);
                graphics.fillRect(tableRect.x, rowsTop + rowHeight * row, tableRect.width, rowHeight);
            } else if (row == selRow) {
                graphics.setColor(selColor);
                graphics.fillRect(tableRect.x, rowsTop + rowHeight * row, tableRect.width, rowHeight);
            } else {
                graphics.setColor(rowColor);
                graphics.fillRect(tableRect.x, rowsTop + rowHeight * row, tableRect.width, rowHeight);
            }
        }
        graphics.setColor(0);
        graphics.drawRect(tableRect.x - 1, tableRect.y - 1, tableRect.width + 2, tableRect.height + 2);
        graphics.setColor(gridColor);
        graphics.drawRect(tableRect.x, tableRect.y, tableRect.width, tableRect.height);
        graphics.setColor(gridLineColor);
        int lineX = tableRect.x;
        // Vertical lines sit between columns, so there is one fewer than the column count.
        for (int column = 0; column < tableRows() - 1; column++) {
            lineX += colWidths[column];
            graphics.drawLine(lineX, tableRect.y, lineX, tableRect.y + tableRect.height);
        }
        graphics.setColor(gridLineColor);
        for (int row = 0; row < rowCount; row++) {
            graphics.drawLine(tableRect.x, rowsTop - 1 + row * rowHeight, tableRect.x + tableRect.width, rowsTop - 1 + row * rowHeight);
        }
        int columnX = 1 + tableRect.x;
        for (int column = 0; column < tableRows(); column++) {
            int textY = tableRect.y + 1;
            if (colHeaders != null) {
                short headerWidth = Ui.textFont.stringWidth(colHeaders[column]);
                Ui.textFont.drawString(graphics, colHeaders[column], columnX + (colWidths[column] - headerWidth) / 2, textY, tableRect);
                textY += rowHeight;
            }
            for (int row = 0; row < rowCount; row++) {
                short cellWidth = Ui.textFont.stringWidth(getCell(column, row));
                Ui.textFont.drawString(graphics, getCell(column, row), columnX + (colWidths[column] - cellWidth) / 2, textY + rowHeight * row, tableRect);
            }
            columnX += colWidths[column];
        }
    }

    /**
     * Moves selRow to the next enabled row after it, wrapping to row 0; from -1 it finds the first
     * enabled row. With 11 rows, 10 moves to 0. If no row is enabled after rowCount tries, selRow
     * stays where it was.
     */
    private void moveCursorToNext() {
        int row = this.selRow;
        for (int tries = 0; tries < rowCount; tries++) {
            row++;
            for (; row < 0; row += rowCount - 1 + 1) {
            }
            while (row > rowCount - 1) {
                row -= rowCount - 1 + 1;
            }
            if (rowEnabled[row]) {
                this.selRow = row;
                return;
            }
        }
    }

    /**
     * Moves the cursor up on bit 1 or down on bit 8 to the nearest enabled row, stopping at either
     * end without wrapping. Either edge of the key counts, so the same routine serves both
     * keyPressed and keyReleased. It always returns true.
     */
    private boolean handleCursorKeys() {
        moveUp: {
            if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 1) != 0 || ((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.lastKeys & 1) != 0) {
                int row = this.selRow;
                do {
                    if (--row < 0) {
                        break moveUp;
                    }
                } while (!rowEnabled[row]);
                this.selRow = row;
            }
        }
        if (((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.keys & 8) != 0 || ((BaseScreen.keys ^ BaseScreen.lastKeys) & BaseScreen.lastKeys & 8) != 0) {
            int row = this.selRow;
            do {
                row++;
                if (row >= rowCount) {
                    return true;
                }
            } while (!rowEnabled[row]);
            this.selRow = row;
        }
        return true;
    }
}
