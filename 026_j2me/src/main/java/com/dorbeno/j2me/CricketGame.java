/*
 * Runs the in-match cricket screen. The constructor loads sprite banks and builds the HUD boxes,
 * two meters and the pause menu. update() moves per-phase input and animation forward against the
 * shared static match object and then calls match.update(). render() lazily loads the background
 * and draws the world back to front, then the overlay and pause menu. Nearly all state is static
 * and shared with CricketGame2, MatchSetup, LevelData and Fixed, and match.phase decides which
 * input, motion and drawing steps run each frame. Positions, rates and timers are 16.16 fixed
 * point (65536 = 1.0) scaled by FrameTimer.delta, and saveState/loadState must write and read the
 * same sequence of values.
 */
package com.dorbeno.j2me;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as both the view and the listener of its own pause menu: the constructor sets
 * mainMenu.listener to this, so menu choices come back through onMenuSelect.
 */
public final class CricketGame extends GameView implements GameHandler {

    // -----------------------------------------------------------------------
    // Fields — sprites
    // -----------------------------------------------------------------------

    public static Image backgroundImage;
    // [side: 0=freddie 1=cpu][0=swing 1=celebrate 2=ouch]
    private static Sprite2[][] battingSprites;
    // [side][0=run 1=stand 2=run-left 3=run-right 4=catch 5=drop 6=celebrate]
    private static Sprite2[][] bowlingSprites;
    /**
     * Its frame is chosen by outcomeStage, clamped to the sprite's last frame in drawWicket.
     */
    private static Sprite2 stumpsSprite;
    /**
     * Drawn once for each of the two flying bails, with frame ((swingTime >> 6) + bail index) & 3.
     */
    private static Sprite2 bailSprite;
    /**
     * Frame 2 is drawn behind the batter and frame 0 or 1 in front; the size of frame 0 also
     * offsets the aim arrow in drawAimLine.
     */
    private static Sprite2 cursorSprite;
    /**
     * The frame comes from the projected depth times frameCount, clamped to the last frame.
     */
    private static Sprite2 ballSprite;
    /**
     * Drawn at the ball's ground point (z = 0), using the same depth-to-frame rule as the ball.
     */
    private static Sprite2 ballShadowSprite;
    /**
     * Frame index comes from arrowTarget; -1 hides it.
     */
    private static Sprite2 impactSprite;
    /**
     * A one-shot effect at ground level that advances one frame per 256 units of
     * FrameTimer.elapsed.
     */
    private static Sprite2 dustSprite;
    /**
     * A one-shot effect at ground level that advances one frame per 128 units of
     * FrameTimer.elapsed.
     */
    private static Sprite2 splashSprite;
    /**
     * A one-shot effect at the ball's 3D position at trigger time, one frame per 128 units of
     * elapsed.
     */
    private static Sprite2 hitSprite;
    /**
     * Drawn by a FloatingText whose text is null, in place of a text label.
     */
    private static Sprite2 powerupSprite;
    /**
     * Drawn at three points trailing the ball; the frame is (order + i) & 7.
     */
    private static Sprite2 flameSprite;
    /**
     * Shared by the super-shot sparks and the super-ball drops; each particle respawns once its
     * frame passes frameCount.
     */
    private static Sprite2 sparkleSprite;
    /**
     * The frame is aimShift + 2, so shifts -1, 0 and 1 use frames 1 to 3, and the marker -999 uses
     * frame 0.
     */
    private static Sprite2 batAimSprite;
    /**
     * Frame 0 marks bonus shapes whose bit is set in match.bonusMask; frame 1 marks the rest.
     */
    private static Sprite2 arrowSprite;
    /**
     * Drawn twice side by side, one screen width apart, so the scrolling sky has no gap.
     */
    private static Sprite2 skySprite;
    /**
     * One icon is drawn per remaining wicket, i.e. 3 - match.wickets icons.
     */
    private static Sprite2 bailIconSprite;
    /**
     * Frame 0 is the bar frame, frame 1 the fill clipped to ballPower/10, and frame 2 the flashing
     * full bar.
     */
    public static Sprite2 ssBarSprite;
    /**
     * Same frame layout as ssBarSprite, but driven by match.spinPower.
     */
    public static Sprite2 sbBarSprite;
    /**
     * Built from the gametext bank when that sprite exists, otherwise the same object as
     * GameScene.titleFont.
     */
    public static BitmapFont gameFont;

    // -----------------------------------------------------------------------
    // Fields — menus and HUD
    // -----------------------------------------------------------------------

    public static Menu overBox;
    public static Menu scoreBox;
    public static Menu wicketBox;
    /**
     * Timing meter shown to the batting side from phase 3; onKeyPressed and onKeyReleased set its
     * start and end from the ball's distance to the camera.
     */
    public static MeterBar timingMeter;
    /**
     * Power meter shown to the bowling side from phase 2; its end tracks match.swingPower while
     * that value sweeps.
     */
    public static MeterBar powerMeter;
    public static MenuList mainMenu;
    public static MenuItem gameMenuItem;
    public static MenuItem continueItem;
    public static MenuItem restartItem;
    public static MenuItem skipTutorialItem;
    public static MenuItem viewBonusItem;
    public static MenuItem gameModeItem;
    public static MenuItem mainMenuItem;
    // true while the pause menu is displayed
    public static boolean inGameMenu;
    // true while the game is paused by the other player
    public static boolean remotePaused;
    /**
     * Set when a soft key reopens the menu while the game is remotely paused; the next
     * onMenuSelect turns it back into a remote pause.
     */
    public static boolean pauseQueued;
    /**
     * 2.0 in fixed point; multiplies the batter's automatic sideways step when match.outBall is
     * set.
     */
    public static final int aimSpinSpeed;

    // -----------------------------------------------------------------------
    // Fields — match / level state
    // -----------------------------------------------------------------------

    public static Fixed match;
    /**
     * Sweep speed of swingPower in phase 2, 1.5 per unit of delta; the sign flips at 0 and 1.
     */
    private int meterSpeed = 98304;
    private int powerTimer = 0;
    /**
     * Sky offset in 16.16 pixels; update keeps it within [0, screenWidth].
     */
    private int skyScrollX = 0;
    /**
     * Aim cursor velocity while bowling; drag and key acceleration change it in phase 3, and it is
     * zeroed on entering that phase.
     */
    private static int aimVelX;
    private static int aimVelY;
    /**
     * Accumulates FrameTimer.elapsed; each time it passes blinkPeriod (500), flashOn flips and the
     * period is subtracted.
     */
    private int blinkTimer = 0;
    private int blinkPeriod = 500;
    /**
     * Shared flashing toggle for bars, banners, cursor and prompts.
     */
    private boolean flashOn = false;
    private Rect scoreTextSize;
    // current level; -1 = no level
    public static int levelIndex;
    /**
     * True until startLevel clears it; endRound sets it again. While it is true, the HUD meters,
     * wicket icons and hints are hidden.
     */
    public static boolean roundOver;
    /**
     * True when startLevel was given -1; it blocks level and background loading and the result
     * banner.
     */
    public static boolean noLevel;
    /**
     * While true, render shows the bonus screen and update only advances bonusScroll; any key
     * press clears it.
     */
    public static boolean bonusScreen;
    /**
     * While true and the phase is below 9, update is frozen; the next key press clears it.
     */
    public static boolean inTransition;
    /**
     * Fixed-point time since the bonus view opened; drawBonusObjects reveals two shapes per 1.0 of
     * it.
     */
    private static int bonusScroll;
    /**
     * Frame index into bowlingSprites[bowlerSide][bowlerAnim], and also into bowlerOffsets.
     */
    public static int bowlerFrame;
    /**
     * Row of bowlingSprites: 0 run, 1 stand, 2 and 3 run left or right, up to 6 celebrate.
     */
    public static int bowlerAnim;
    /**
     * Frame index into battingSprites[batterSide][shotType]; a non-zero value is what lets the
     * swing animation run in update.
     */
    public static int swingFrame;
    /**
     * Row of battingSprites: 0 swing, 1 celebrate; phase 7 switches to 1 after a big score.
     */
    public static int shotType;
    // stumps state: 0 = standing, otherwise bails are flying
    private static int outcomeStage;
    /**
     * Impact sprite frame derived from ballHeight in phases 5 and 6, or -1 when hidden.
     */
    private static int arrowTarget;
    /**
     * Accumulated elapsed time since the bails started flying; drawWicket derives the bail frame
     * from it.
     */
    private static int swingTime;
    /**
     * Gates drawRunsLabel together with flashOn; cleared by startLevel and by the start of each
     * ball.
     */
    public static boolean showDebugHints;
    /**
     * Fixed-point time since the swing started; reset in phases 3 and 4 and advanced while the
     * swing plays.
     */
    private static int animTimer;
    /**
     * Passed to VectorMath.setupPerspective; drawBallShadows compares the ball's world y with
     * element 1.
     */
    public static final int[] cameraBounds;
    /**
     * When true, drawWorld rebuilds the camera every frame, the HUD and aim sprite are skipped,
     * and flames are drawn as small dots.
     */
    private static boolean lowDetail;
    /**
     * World positions [x, y, z] of the two flying bails.
     */
    private static int[][] stumpsPos;
    /**
     * Per-bail velocities applied each frame by updateBails.
     */
    private static int[][] stumpsVel;
    /**
     * Per-bail rotation angle and rate; the rate reverses and halves on each ground bounce.
     */
    private static int[] swayAngle;
    private static int[] swayRate;
    private static int[] bailVel;
    /**
     * Shared output of most projections. FloatingText reads it through getScratchVec right after
     * projecting, so no other projection may run between the two.
     */
    private static int[] scratchVec;
    /**
     * Projected batter position; spawnSpark starts sparks from it, so it must be projected before
     * sparks spawn.
     */
    private static int[] batterScreen;
    /**
     * Projected bowler position; spawnDrop starts drops from it.
     */
    private static int[] bowlerScreen;
    /**
     * Projected aim target; drawCursorBack turns it into stumpScreenX/Y.
     */
    private static int[] stumpScreen;
    /**
     * Side 1 sprite names take the "cpu-" prefix, e.g. "cpu-batting-swing"; side 0 uses the bare
     * name.
     */
    private static final String[] sidePrefixes;
    public static AnimBank gameAnim;
    public static AnimBank gameTextAnim;
    public static AnimBank ballAnim;
    public static AnimBank levelAnim;
    /**
     * Slots 0 and 1 hold the batter banks and slots 2 and 3 the bowler banks, one per side.
     */
    public static AnimBank[] batterAnims;
    /**
     * loadLevel reloads level data only when levelIndex differs from this; unloadLevel resets it
     * to -1 to force a reload.
     */
    public int lastLevel = -1;
    /**
     * -1 nothing loaded, 0 level background, 1 cutscene; loadBackground skips work when the
     * requested id matches.
     */
    private int loadedBgId = -1;
    /**
     * The point the camera looks at, (0, 0, 1.0), as passed to setupPerspective.
     */
    private static final int[] origin;
    /**
     * Multi-line result text built by showMessage and drawn by drawMessageBox from phase 7.
     */
    private static Menu resultBox;
    /**
     * Milestone labels; drawRunsLabel picks index score / 50 - 1.
     */
    private static final String[] scoreLabels;
    private static int[] dustPos;
    private static int[] splashPos;
    private static int[] hitPos;
    /**
     * Effect timers: -1 means idle; a trigger method sets the timer to 0 and the draw method
     * counts up until the last frame.
     */
    private int dustTimer = -1;
    private int splashTimer = -1;
    private int hitTimer = -1;
    /**
     * Indexed 0 to 4 by drawCountdown; entry 4 ("GO!") is also shown early in phase 4.
     */
    private static final String[] countdownLabels;
    /**
     * Built when phase 0 starts and shown while waiting for the next delivery.
     */
    private static String bowlResult;
    private static final String[] sideLabels;
    /**
     * Live FloatingText entries; drawMessages removes each one when its draw returns false.
     */
    private static Vector messages;
    /**
     * Unscaled x offsets per [side][shotType][frame]; drawBatter clamps the frame to the last
     * entry, so a one-entry row serves every frame.
     */
    private static final int[][][] batterOffsets;
    /**
     * Per-spark animation time; a negative start value delays the first visible frame.
     */
    private static int[] sparkPhase;
    private static int[][] sparkPos;
    private static int[][] sparkVel;
    /**
     * Unscaled x offsets per [side][bowlerAnim][frame], indexed directly by bowlerFrame.
     */
    private static final int[][][] bowlerOffsets;
    private static int[] dropPhase;
    private static int[][] dropPos;
    private static int[][] dropVel;
    /**
     * Only row 0 is used, as the output when projecting bonus shape vertices.
     */
    private static int[][] scratchBox;
    /**
     * Running position of the flame trail, stepped back from the ball position.
     */
    private static int[] spinOffset;
    /**
     * The ball's spin vector after Transform.transform, used as the step direction of the trail.
     */
    private static int[] spinDir;
    private static int colourWarm;
    private static int colourCool;
    /**
     * Screen position of the aim cursor set in drawCursorBack and reused by drawAimLine and
     * drawCursorFront in the same frame.
     */
    private static int stumpScreenX;
    private static int stumpScreenY;
    /**
     * Counts down by one each time phase 3 starts; startLevel resets it to 0.
     */
    public static int bowlCount;
    /**
     * Phase of the bonus-arrow bob, advanced by 128.0 per unit of delta and kept within [0,
     * 256.0].
     */
    private int bonusPhase = 0;

    static {
        new Vector();
        mainMenu = new MenuList();
        gameMenuItem = new MenuItem(false);
        continueItem = new MenuItem(true);
        restartItem = new MenuItem(true);
        skipTutorialItem = new MenuItem(true);
        viewBonusItem = new MenuItem(true);
        gameModeItem = new MenuItem(true);
        mainMenuItem = new MenuItem(true);
        inGameMenu = false;
        remotePaused = false;
        pauseQueued = false;
        // Bootstrap.parseFixed turns decimal text into the 16.16 value used elsewhere, so "2.0"
        // becomes 131072.
        aimSpinSpeed = Bootstrap.parseFixed("2.0");
        match = new Fixed();
        aimVelX = 0;
        aimVelY = 0;
        levelIndex = -1;
        roundOver = true;
        noLevel = false;
        bonusScreen = false;
        inTransition = false;
        bonusScroll = 0;
        bowlerFrame = 0;
        bowlerAnim = 0;
        swingFrame = 0;
        shotType = 0;
        outcomeStage = 0;
        arrowTarget = -1;
        swingTime = 0;
        showDebugHints = false;
        animTimer = 0;
        // Elements are 0, 14.75 and 3.0 in fixed point until setupPerspective uses the array.
        cameraBounds = new int[]{0, Bootstrap.parseFixed("14.75"), 196608};
        lowDetail = false;
        stumpsPos = new int[2][3];
        stumpsVel = new int[2][3];
        swayAngle = new int[2];
        swayRate = new int[2];
        bailVel = new int[3];
        scratchVec = new int[4];
        batterScreen = new int[4];
        bowlerScreen = new int[4];
        stumpScreen = new int[4];
        sidePrefixes = new String[]{"", "cpu-"};
        batterAnims = new AnimBank[4];
        origin = new int[]{0, 0, 65536};
        resultBox = new Menu();
        scoreLabels = new String[]{"50", "100", "150", "200", "250", "300", "350"};
        dustPos = new int[3];
        splashPos = new int[3];
        hitPos = new int[3];
        countdownLabels = new String[]{"READY?", "3", "2", "1", "GO!"};
        sideLabels = new String[]{"BATTING", "BOWLING"};
        messages = new Vector();
        // For both sides the swing row has four offsets; side 0 celebrates with {34, 31} and side
        // 1 with {26}.
        batterOffsets = new int[][][]{{{11, 33, 19, 25}, {34, 31}, {31}}, {{11, 33, 19, 25}, {26}, {31}}};
        sparkPhase = new int[15];
        sparkPos = new int[15][2];
        sparkVel = new int[15][2];
        // The two sides differ only in the celebrate row (anim 6).
        bowlerOffsets = new int[][][]{{{5, 5, 5, 5, 5, 5, 5, 5}, {5}, {6, 6}, {5, 8}, {5}, {7}, {10, 8, 8}},
                {{5, 5, 5, 5, 5, 5, 5, 5}, {5}, {6, 6}, {5, 8}, {5}, {7}, {6, 6, 6}}};
        dropPhase = new int[7];
        dropPos = new int[7][2];
        dropVel = new int[7][2];
        scratchBox = new int[2][4];
        spinOffset = new int[3];
        spinDir = new int[3];
        colourWarm = 16776960;
        colourCool = 16711680;
        bowlCount = 0;
        int[][] points = {{88, 86}, {88, 97}, {88, 74}, {28, 72}, {88, 61}};
    }

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------
    public CricketGame() {
        // getSprite can return null, which is why the sprite tables below get fallbacks and later
        // draws test for null.
        gameAnim = new AnimBank("/game.is.anim", false, false);
        stumpsSprite = gameAnim.getSprite("stumps");
        cursorSprite = gameAnim.getSprite("cursor");
        bailSprite = gameAnim.getSprite("bail");
        bailIconSprite = gameAnim.getSprite("bail-icon");
        ssBarSprite = gameAnim.getSprite("ss-bar");
        sbBarSprite = gameAnim.getSprite("sb-bar");
        impactSprite = gameAnim.getSprite("impact");
        batAimSprite = gameAnim.getSprite("bataim");
        arrowSprite = gameAnim.getSprite("arrow");
        dustSprite = gameAnim.getSprite("dust");
        splashSprite = gameAnim.getSprite("splash");
        hitSprite = gameAnim.getSprite("hit-object");
        powerupSprite = gameAnim.getSprite("sb-powerup");
        gameAnim.getSprite("bubble");
        flameSprite = gameAnim.getSprite("flame");
        sparkleSprite = gameAnim.getSprite("sparkle");
        gameAnim.getSprite("replay");

        // Font
        gameTextAnim = new AnimBank("/gametext.is.anim", true, true);
        // Without the gametext sprite, the title font is used for all game text.
        if (gameTextAnim.getSprite("gametext") != null) {
            gameFont = new BitmapFont(gameTextAnim, "gametext");
            // Negative spacing pulls glyphs 4 px closer; lineHeight is then 7 - (-4) = 11.
            gameFont.spacing = -4;
            gameFont.lineHeight = 7 - gameFont.spacing;
        } else {
            gameFont = GameScene.titleFont;
        }

        // Ball + shadow
        ballAnim = new AnimBank("/balls.is.anim", false, false);
        ballSprite = ballAnim.getSprite("ball");
        ballShadowSprite = ballAnim.getSprite("shadow");

        // Tables indexed [side][action], filled from the per-side banks below.
        battingSprites = new Sprite2[2][3];
        bowlingSprites = new Sprite2[2][7];
        // Batting sprites per side
        for (int side = 0; side < 2; side++) {
            String sideName = (side == 0) ? "freddie" : "cpu";
            // Loads "/batter_freddie.is.anim" for side 0 and "/batter_cpu.is.anim" for side 1.
            batterAnims[side] = new AnimBank("/batter_" + sideName + ".is.anim", false, false);

            String prefix = sidePrefixes[side];
            battingSprites[side][0] = batterAnims[side].getSprite(prefix + "batting-swing");
            battingSprites[side][1] = batterAnims[side].getSprite(prefix + "batting-celebrate");
            battingSprites[side][2] = batterAnims[side].getSprite(prefix + "batting-ouch");
        }

        // Fall back to opposite side's batting sprite if one is missing
        for (int side = 0; side < 2; side++) {
            // After this pass a slot is null only when neither side's bank has that sprite.
            for (int verb = 0; verb < 3; verb++) {
                if (battingSprites[side][verb] == null) {
                    battingSprites[side][verb] = battingSprites[1 - side][verb];
                }
            }
        }

        // Bowling sprites per side
        for (int side = 0; side < 2; side++) {
            String sideName = (side == 0) ? "freddie" : "cpu";
            // Bowler banks occupy slots 2 and 3, after the two batter banks.
            batterAnims[side + 2] = new AnimBank("/bowler_" + sideName + ".is.anim", false, false);

            String prefix = sidePrefixes[side];
            bowlingSprites[side][0] = batterAnims[side + 2].getSprite(prefix + "bowler-run");
            bowlingSprites[side][1] = batterAnims[side + 2].getSprite(prefix + "bowler-stand");
            bowlingSprites[side][2] = batterAnims[side + 2].getSprite(prefix + "bowler-run-left");
            bowlingSprites[side][3] = batterAnims[side + 2].getSprite(prefix + "bowler-run-right");
            bowlingSprites[side][4] = batterAnims[side + 2].getSprite(prefix + "bowler-catch");
            bowlingSprites[side][5] = batterAnims[side + 2].getSprite(prefix + "bowler-drop");
            bowlingSprites[side][6] = batterAnims[side + 2].getSprite(prefix + "bowler-celebrate");
        }

        // Fall back to opposite side's bowling sprite if one is missing
        for (int side = 0; side < 2; side++) {
            // Same fallback as for batting: a side without an action uses the other side's sprite.
            for (int verb = 0; verb < 7; verb++) {
                if (bowlingSprites[side][verb] == null) {
                    bowlingSprites[side][verb] = bowlingSprites[1 - side][verb];
                }
            }
        }

        // Camera and match are set up before the HUD boxes are sized from fonts and screen size.
        resetCamera();
        match.reset();

        // HUD boxes
        overBox = new Menu();
        overBox.align = 1;
        overBox.lineSpacing = GameScene.bodyFont.height() + 3;

        scoreBox = new Menu();
        scoreBox.align = 1;
        // Tighter line spacing than overBox (body font height - 2 against + 3).
        scoreBox.lineSpacing = GameScene.bodyFont.height() - 2;
        // Width and height are design sizes run through GameView.scaleX/scaleY for the actual
        // screen.
        scoreBox.bounds.width = GameView.scaleX(102);
        scoreBox.bounds.height = GameView.scaleY(64);

        wicketBox = new Menu();
        wicketBox.align = 1;
        wicketBox.lineSpacing = GameScene.bodyFont.height() - 2;
        // The wicket box reuses the score box's scaled size.
        wicketBox.bounds.width = scoreBox.bounds.width;
        wicketBox.bounds.height = scoreBox.bounds.height;

        // Timing meter (batting)
        timingMeter = new MeterBar();
        timingMeter.init(4, GameView.screenHeight / 5, 12, GameView.screenHeight * 3 / 5, 16);
        // The timing meter runs at half the shared Fixed.meterRate.
        timingMeter.rate = Fixed.meterRate / 2;
        timingMeter.reset();

        // Power meter (strip at the right side of the screen, bowling)
        powerMeter = new MeterBar();
        powerMeter.init(GameView.screenWidth - 4 - 7, GameView.screenHeight / 6 + 8, 7,
                GameView.screenHeight * 2 / 3, 17);
        // The power meter rate is 1.0.
        powerMeter.rate = 65536;
        powerMeter.reset();

        // In-game pause menu items
        gameMenuItem.label = new Label(GameScene.titleFont, "GAME MENU");
        continueItem.label = new Label(GameScene.bodyFont, "CONTINUE");
        restartItem.label = new Label(GameScene.bodyFont, "RESTART");
        gameModeItem.label = new Label(GameScene.bodyFont, "GAME MODE");
        mainMenuItem.label = new Label(GameScene.bodyFont, "MAIN MENU");
        skipTutorialItem.label = new Label(GameScene.bodyFont, "SKIP TUTORIAL");
        viewBonusItem.label = new Label(GameScene.bodyFont, "VIEW BONUS OBJECTS");
        mainMenu.bounds.width = GameView.screenWidth;
        mainMenu.bounds.x = 0;
        // Six item heights tall and centred vertically; loadLevel repeats this layout after a
        // level change.
        mainMenu.bounds.height = 6 * CricketGame2.menuItemSprite.frames[0].height;
        mainMenu.bounds.y = (GameView.screenHeight - mainMenu.bounds.height) / 2;
        mainMenu.add(gameMenuItem);
        mainMenu.add(continueItem);
        mainMenu.add(restartItem);
        mainMenu.add(skipTutorialItem);
        mainMenu.add(viewBonusItem);
        mainMenu.add(gameModeItem);
        mainMenu.add(mainMenuItem);
        skipTutorialItem.visible = true;
        // Only the tutorial skip is shown besides continue and restart; the other options start
        // hidden.
        viewBonusItem.visible = false;
        gameModeItem.visible = false;
        mainMenuItem.visible = false;
        mainMenu.listener = this;
        mainMenu.layout();
        // Inherited readiness flag, set only once every resource and menu is built.
        ready = true;
    }

    /**
     * Each item check is independent, so a single choice triggers only its own branch. The
     * pauseQueued check runs after any choice and puts the game back into the remote-pause
     * display.
     */
    public final void onMenuSelect(Callback callback, MenuItem item) {
        if (item == continueItem) {
            inGameMenu = false;
        }
        if (item == restartItem) {
            // Restart replays the current level through the full startLevel reset of view and
            // match state.
            startLevel(levelIndex);
            inGameMenu = false;
        }
        if (item == mainMenuItem) {
            GameApp.showMenu();
        }
        if (item == gameModeItem) {
            GameApp.showMenu();
            // Returns to the mode-select layer of CricketGame2's menu with its nextMode value.
            GameScene.state = 1;
            CricketGame2.instance.initLayerWith(CricketGame2.mainMenu, CricketGame2.nextMode);
        }
        if (item == viewBonusItem) {
            // Opens the bonus view from the start of its reveal and closes the pause menu.
            bonusScreen = true;
            bonusScroll = 0;
            inGameMenu = false;
            mainMenu.state = 1;
        }
        if (pauseQueued) {
            pauseQueued = false;
            inGameMenu = true;
            remotePaused = true;
        }
    }

    // -----------------------------------------------------------------------
    // Resource loading
    // -----------------------------------------------------------------------

    public final void load() {
        // screenChanging makes onKeyPressed ignore keys until it is cleared elsewhere; any
        // exception here is only printed.
        GameApp.screenChanging = true;
        try {
            loadLevel();
            gameAnim.release();
            ballAnim.release();
            for (int i = 0; i < 4; i++) {
                batterAnims[i].release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void unload() {
        // Mirrors load: level data is dropped first, then each sprite bank's prepare is called.
        GameApp.screenChanging = true;
        try {
            unloadLevel();
            gameAnim.prepare();
            ballAnim.prepare();
            for (int i = 0; i < 4; i++) {
                batterAnims[i].prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadLevel() {
        try {
            // Without a level there is no level bank or background to load.
            if (noLevel) {
                return;
            }
            if (lastLevel != levelIndex) {
                lastLevel = levelIndex;
                // A non-zero id selects the cutscene branch, which clears backgroundImage; the
                // next render's loadBackground(0) then loads the level background.
                loadBackground(2);
                skipTutorialItem.visible = true;
                viewBonusItem.visible = false;
                gameModeItem.visible = false;
                mainMenuItem.visible = false;
                // Recomputes the pause menu height and position for the reset item visibility.
                mainMenu.bounds.height = 6 * CricketGame2.menuItemSprite.frames[0].height;
                mainMenu.bounds.y = (GameView.screenHeight - mainMenu.bounds.height) / 2;
                mainMenu.layout();
                // The bank name follows the level number, e.g. level 3 loads "/level3.is.anim".
                levelAnim = new AnimBank("/level" + levelIndex + ".is.anim", true, false);
                skySprite = levelAnim.getSprite("sky");
                match.prepareLevel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 0 loads the level background; anything else drops it and loads the cutscene image
    private void loadBackground(int sub) {
        // render calls this every frame with 0, so the image is loaded only on the first call
        // after the stored id changes.
        if (loadedBgId != sub && !noLevel) {
            GameApp.screenChanging = true;
            if (sub == 0) {
                backgroundImage = AnimBank.loadImage("/bg_" + levelIndex + ".png");
                loadedBgId = 0;
            } else {
                backgroundImage = null;
                // Any non-zero sub records id 1; backgroundImage stays null, so drawWorld fills a
                // plain colour until the level background is loaded.
                AnimBank.loadImage("/cutscene_" + levelIndex + ".png");
                loadedBgId = 1;
            }
        }
    }

    private void unloadLevel() {
        // Resetting both ids forces loadLevel and loadBackground to reload on the next use.
        loadedBgId = -1;
        lastLevel = -1;
        skySprite = null;
        backgroundImage = null;
        FrameTimer.reset();
    }

    // -----------------------------------------------------------------------
    // Level lifecycle
    // -----------------------------------------------------------------------

    public final void startLevel(int newLevel) {
        levelIndex = newLevel;
        // -1 means no level; noLevel then blocks loading, the bonus screen and the result banner.
        noLevel = (newLevel == -1);
        roundOver = false;
        showDebugHints = false;
        // Real levels open on the bonus-object view unless gameMode is 4 or 5.
        bonusScreen = !noLevel && CricketGame2.gameMode != 4 && CricketGame2.gameMode != 5;
        bonusScroll = 0;
        inGameMenu = false;
        remotePaused = false;
        pauseQueued = false;
        if (noLevel) {
            // Without a level the game mode falls back to 0.
            CricketGame2.gameMode = 0;
        }
        inTransition = false;
        resetCamera();
        match.clear();
        outcomeStage = 0;
        bowlerFrame = 0;
        swingFrame = 0;
        bowlCount = 0;
        // Pending floating texts from the previous level are dropped.
        messages.removeAllElements();
        FrameTimer.reset();
    }

    public static void playMusic() {
        // Music plays only while CricketGame2.outcome is 0; any other outcome just stops channel
        // 0.
        if (CricketGame2.outcome == 0) {
            if (levelIndex != -1) {
                SoundManager.queueStop(0);
                // The looping track number is offset by the level, e.g. level 2 queues track 7 on
                // channel 0.
                SoundManager.queueTrack(0, 5 + levelIndex, true);
            }
        } else {
            SoundManager.queueStop(0);
        }
    }

    public static boolean isRoundActive() {
        // True when a level exists and either the round is running with a valid levelIndex or
        // CricketGame2's in-game menu is open; saveState writes a record only when this holds.
        if (!noLevel && (!roundOver && levelIndex != -1 || CricketGame2.inGameMenu)) {
            return true;
        }
        return false;
    }

    public static void endRound() {
        roundOver = true;
    }

    // -----------------------------------------------------------------------
    // Stumps bail physics
    // -----------------------------------------------------------------------

    public static void resetStumps() {
        outcomeStage = 0;
        // The bails start 0.125 either side of the centre x, at centre y and height 1.0, with zero
        // velocity.
        stumpsPos[0][0] = Fixed.centerPos[0] - 8192;
        stumpsPos[0][1] = Fixed.centerPos[1];
        stumpsPos[0][2] = 65536;
        stumpsPos[1][0] = Fixed.centerPos[0] + 8192;
        stumpsPos[1][1] = Fixed.centerPos[1];
        stumpsPos[1][2] = 65536;
        for (int i = 0; i < 3; i++) {
            stumpsVel[0][i] = 0;
            stumpsVel[1][i] = 0;
        }
    }

    /**
     * Sends the bails flying with randomised velocities.
     */
    public static void startRound() {
        // Stumps are reset first so the random velocities below start from the rest positions.
        resetStumps();
        // Stage 2 (super ball) or 1 picks the broken-stumps frame in drawWicket, and any stage
        // above 0 makes the bails fly.
        outcomeStage = match.superBall ? 2 : 1;
        swingTime = 0;
        // Bail 0 flies with x velocity between -2.0 and 1.0 and bail 1 between -1.0 and 2.0; both
        // get y between 2.0 and 3.0 and upward z between 2.0 and 4.0.
        stumpsVel[0][0] = Fixed.randomRange(-131072, 65536);
        stumpsVel[0][1] = Fixed.randomRange(131072, 196608);
        stumpsVel[0][2] = Fixed.randomRange(131072, 262144);
        stumpsVel[1][0] = Fixed.randomRange(-65536, 131072);
        stumpsVel[1][1] = Fixed.randomRange(131072, 196608);
        stumpsVel[1][2] = Fixed.randomRange(131072, 262144);
        swayAngle[0] = 0;
        swayAngle[1] = 0;
        // Spin rates between -512.0 and 512.0 per unit of delta.
        swayRate[0] = Fixed.randomRange(-33554432, 33554432);
        swayRate[1] = Fixed.randomRange(-33554432, 33554432);
        bailVel[0] = Fixed.randomRange(-524288, 524288);
        bailVel[1] = Fixed.randomRange(-524288, 524288);
        bailVel[2] = Fixed.randomRange(-524288, 524288);
    }

    private static void updateBails() {
        // Time keeps counting even with the stumps standing; drawWicket derives the bail frame
        // from it.
        swingTime += FrameTimer.elapsed;
        if (outcomeStage > 0) {
            for (int i = 0; i < 2; i++) {
                // Gravity changes the vertical velocity before the position is updated, so a bail
                // starts to fall in the same frame it rises. Each product here is value * delta >>
                // 16.
                stumpsVel[i][2] += ((Fixed.gravity ^ FrameTimer.delta) & 0x8000000) != 0
                        ? -(int) ((long) -Fixed.gravity * FrameTimer.delta >> 16)
                        : (int) ((long) Fixed.gravity * FrameTimer.delta >> 16);
                stumpsPos[i][0] = stumpsPos[i][0] + (((stumpsVel[i][0] ^ FrameTimer.delta) & 0x8000000) != 0
                        ? -(int) ((long) -stumpsVel[i][0] * FrameTimer.delta >> 16)
                        : (int) ((long) stumpsVel[i][0] * FrameTimer.delta >> 16));
                stumpsPos[i][1] = stumpsPos[i][1] + (((stumpsVel[i][1] ^ FrameTimer.delta) & 0x8000000) != 0
                        ? -(int) ((long) -stumpsVel[i][1] * FrameTimer.delta >> 16)
                        : (int) ((long) stumpsVel[i][1] * FrameTimer.delta >> 16));
                stumpsPos[i][2] = stumpsPos[i][2] + (((stumpsVel[i][2] ^ FrameTimer.delta) & 0x8000000) != 0
                        ? -(int) ((long) -stumpsVel[i][2] * FrameTimer.delta >> 16)
                        : (int) ((long) stumpsVel[i][2] * FrameTimer.delta >> 16));
                // bounce off the ground
                if (stumpsPos[i][2] < 0) {
                    // A landing clamps height to 0, cuts horizontal speed to a third and turns
                    // vertical speed into a third of its size going up; e.g. vz -3.0 becomes +1.0.
                    // The spin reverses at half rate.
                    stumpsPos[i][2] = 0;
                    stumpsVel[i][0] = stumpsVel[i][0] / 3;
                    stumpsVel[i][1] = stumpsVel[i][1] / 3;
                    stumpsVel[i][2] = (stumpsVel[i][2] < 0 ? -stumpsVel[i][2] : stumpsVel[i][2]) / 3;
                    swayRate[i] = -swayRate[i] / 2;
                }
                if (outcomeStage > 0) {
                    swayAngle[i] += ((swayRate[i] ^ FrameTimer.delta) & 0x8000000) != 0
                            ? -(int) ((long) -swayRate[i] * FrameTimer.delta >> 16)
                            : (int) ((long) swayRate[i] * FrameTimer.delta >> 16);
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Phase changes
    // -----------------------------------------------------------------------

    public static void onPhaseChange(int phase) {
        // Clears the 0x10 key bit so a press that caused the phase change is not read again by the
        // fire checks in update.
        GameView.keysHeld &= ~0x10;
        switch (phase) {
            case 0:
                // Phase 0 resets every per-ball animation value and both meters before the next
                // delivery.
                bowlerFrame = 0;
                swingFrame = 0;
                outcomeStage = 0;
                showDebugHints = false;
                shotType = 0;
                bowlerAnim = 1;
                timingMeter.reset();
                powerMeter.reset();
                if (!noLevel) {
                    // With ballsPerMode 6: after 6 balls the text is "LAST BOWL!"; after 4 balls
                    // it is "3 BOWLS LEFT" (6 - 4 + 1).
                    bowlResult = Fixed.ballsPerMode[CricketGame2.gameMode] == match.ballsBowled ? "LAST BOWL!"
                            : "" + (Fixed.ballsPerMode[CricketGame2.gameMode] - match.ballsBowled + 1)
                            + " BOWLS LEFT";
                }
                // Particles are spawned up front so they are already moving when the batter or
                // bowler is drawn.
                if (match.superShotFlag) {
                    spawnAllSparks();
                }
                if (match.superBall) {
                    spawnAllDrops();
                }
                SoundManager.queueStop(1);
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                // Phase 3 starts the run-up: the aim velocity and animation counters restart and
                // bowlerAnim 0 selects the run animation.
                bowlCount--;
                aimVelX = 0;
                aimVelY = 0;
                bowlerFrame = 0;
                swingFrame = 0;
                animTimer = 0;
                bowlerAnim = 0;
                return;
            case 4:
                swingFrame = 0;
                animTimer = 0;
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                // The batter celebrates only after more than 4 runs, more than 5 bonus runs or a
                // supershot bonus, and only if a celebrate sprite exists.
                if (match.ballRuns <= 4 && match.bonusRuns <= 5 && !match.supershotBonus
                        || battingSprites[match.batterSide][1] == null) {
                    break;
                }
                shotType = 1;
                // The second celebrate frame needs a ball that is not out and a total above 12;
                // e.g. 6 runs + 8 bonus = 14 gives frame 1.
                swingFrame = match.outBall || match.ballRuns + match.bonusRuns <= 12 ? 0 : 1;
                break;
            default:
                break;
        }
    }

    // -----------------------------------------------------------------------
    // Game loop
    // -----------------------------------------------------------------------

    public final void update() {
        blinkTimer += FrameTimer.elapsed;
        // flashOn toggles each time blinkTimer passes blinkPeriod; subtracting the period keeps
        // the remainder, so the rhythm does not drift.
        if (blinkTimer > blinkPeriod) {
            flashOn = !flashOn;
            blinkTimer -= blinkPeriod;
        }
        // While a transition is running below phase 9, or the bonus view or pause menu is up, only
        // bonusScroll advances and the match itself is frozen.
        if (inTransition && match.phase < 9 || bonusScreen || inGameMenu) {
            bonusScroll += FrameTimer.delta;
            return;
        }
        int delta = FrameTimer.delta;
        // sky scrolls at 5 px/s and wraps around the screen width
        skyScrollX += (int) (delta * 327680L >> 16);
        while (skyScrollX < 0) {
            // Wrapping by width + 1 keeps the offset inside [0, screenWidth] even after a large
            // delta.
            skyScrollX += (GameView.screenWidth << 16) + 1;
        }
        while (skyScrollX > GameView.screenWidth << 16) {
            skyScrollX -= (GameView.screenWidth << 16) + 1;
        }
        // During phases 2 to 4 the batter moves 0.5 per unit of delta sideways and 2.0 forward, or
        // is steered automatically when match.outBall is set.
        if (match.phase >= 2 && match.phase < 5) {
            int stepX = (int) (delta * 32768L >> 16);
            int stepY = (int) (delta * 131072L >> 16);
            if (match.outBall) {
                // Level parameter 7 is treated as a percentage and squared; e.g. 50 gives 0.5,
                // then 0.25, so the sideways step is 0.5 * 0.25 * 2.0 = 0.25 per unit of delta.
                int skill = (Fixed.levelParams[7] < 0 ? -(-Fixed.levelParams[7] << 16) : Fixed.levelParams[7] << 16) / 100;
                int skillSquared = (int) ((long) skill * skill >> 16);
                int scaledX = ((stepX ^ skillSquared) & 0x8000000) != 0 ? -(int) ((long) -stepX * skillSquared >> 16)
                        : (int) ((long) stepX * skillSquared >> 16);
                int autoStepX = ((scaledX ^ aimSpinSpeed) & 0x8000000) != 0 ? -(int) ((long) -scaledX * aimSpinSpeed >> 16)
                        : (int) ((long) scaledX * aimSpinSpeed >> 16);
                stepY = ((stepY ^ skillSquared) & 0x8000000) != 0 ? -(int) ((long) -stepY * skillSquared >> 16)
                        : (int) ((long) stepY * skillSquared >> 16);
                if ((match.batterTargetX - match.batterX < 0 ? -(match.batterTargetX - match.batterX)
                        : match.batterTargetX - match.batterX) < autoStepX) {
                    match.batterX = match.batterTargetX;
                }
                if (match.batterTargetX < match.batterX) {
                    match.batterX -= autoStepX;
                }
                if (match.batterTargetX > match.batterX) {
                    match.batterX += autoStepX;
                }
                if ((match.batterTargetY - match.batterY < 0 ? -(match.batterTargetY - match.batterY)
                        : match.batterTargetY - match.batterY) < stepY) {
                    match.batterY = match.batterTargetY;
                }
                if (match.batterTargetY < match.batterY) {
                    match.batterY -= stepY;
                }
                if (match.batterTargetY > match.batterY) {
                    match.batterY += stepY;
                }
            } else if (timingMeter.state == 0 && match.side == 0) {
                if ((GameView.keysHeld & 2) != 0) {
                    match.batterX -= stepX;
                }
                if ((GameView.keysHeld & 4) != 0) {
                    match.batterX += stepX;
                }
                if ((GameView.keysHeld & 1) != 0) {
                    match.batterY -= stepY;
                }
                if ((GameView.keysHeld & 8) != 0) {
                    match.batterY += stepY;
                }
            }
            // Batter position is kept within 0 to 1.0 on both axes.
            match.batterX = match.batterX < 0 ? 0 : match.batterX > 65536 ? 65536 : match.batterX;
            match.batterY = match.batterY < 0 ? 0 : match.batterY > 65536 ? 65536 : match.batterY;
            // World x is mirrored around the centre: base + (0.5 - batterX) * rangeX, so batterX 0
            // gives base + 0.5 * range. World y uses batterY - 0.5.
            match.batterWorld[0] = Fixed.batterBasePos[0] + (((32768 - match.batterX ^ Fixed.batterRangeX) & 0x8000000) != 0
                    ? -(int) ((long) -(32768 - match.batterX) * Fixed.batterRangeX >> 16)
                    : (int) ((long) (32768 - match.batterX) * Fixed.batterRangeX >> 16));
            match.batterWorld[1] = Fixed.batterBasePos[1] + (((match.batterY - 32768 ^ Fixed.batterRangeY) & 0x8000000) != 0
                    ? -(int) ((long) -(match.batterY - 32768) * Fixed.batterRangeY >> 16)
                    : (int) ((long) (match.batterY - 32768) * Fixed.batterRangeY >> 16));
            // The timing meter follows the ball's y distance from the camera, the same value the
            // key handlers use for its start and end.
            timingMeter.position = match.ballWorld[1] - Fixed.cameraPos[1];
        }
        switch (match.phase) {
            case 0:
                // Bowling begins only with fire held, ballHeight above 1.0 and
                // Fixed.isButtonHeld() true.
                if ((GameView.keysHeld & 0x10) != 0 && match.ballHeight > 65536 && Fixed.isButtonHeld()) {
                    match.setPhase(2);
                }
                break;
            case 2:
                if (match.side == 1) {
                    powerTimer -= delta;
                    // power meter sweeps up and down between 0 and 1
                    match.swingPower += ((meterSpeed ^ delta) & 0x8000000) != 0
                            ? -(int) ((long) -meterSpeed * delta >> 16)
                            : (int) ((long) meterSpeed * delta >> 16);
                    if (match.swingPower > 65536) {
                        meterSpeed = -(meterSpeed < 0 ? -meterSpeed : meterSpeed);
                        match.swingPower = 65536;
                    }
                    if (match.swingPower < 0) {
                        meterSpeed = meterSpeed < 0 ? -meterSpeed : meterSpeed;
                        match.swingPower = 0;
                    }
                    // The power meter mirrors swingPower from 0 each frame so the bar tracks the
                    // sweep.
                    powerMeter.setStart(0);
                    powerMeter.setEnd(match.swingPower);
                    // Fire locks in the power and starts the run-up, unless the catch has already
                    // been decided.
                    if ((GameView.keysHeld & 0x10) != 0 && !match.catchDone) {
                        match.setPhase(3);
                    }
                }
                break;
            case 3: {
                int frame;
                if (bowlerAnim == 0) {
                    // The run counter cycles frames 0 to 3 for the first 16 steps and 4 to 7
                    // after; e.g. 17 gives 4 + (17 & 3) = 5.
                    bowlerFrame = match.frameAt(20);
                    frame = bowlerFrame < 16 ? bowlerFrame & 3 : 4 + (bowlerFrame & 3);
                } else {
                    frame = 0;
                }
                bowlerFrame = frame;
                // The bowler can aim only during the first four run-up frames.
                if (match.side == 1 && bowlerFrame < 4) {
                    int accel = (int) (262144L * delta >> 16);
                    int drag = (int) (131072L * delta >> 16);
                    // Drag of 2.0 per unit of delta pulls each velocity toward zero, stopping it
                    // once smaller than one drag step; each held key then adds 4.0 per unit of
                    // delta.
                    aimVelX = (aimVelX < 0 ? -aimVelX : aimVelX) < drag ? 0
                            : aimVelX - (aimVelX > 0 ? 1 : aimVelX < 0 ? -1 : 0) * drag;
                    aimVelY = (aimVelY < 0 ? -aimVelY : aimVelY) < drag ? 0
                            : aimVelY - (aimVelY > 0 ? 1 : aimVelY < 0 ? -1 : 0) * drag;
                    if ((GameView.keysHeld & 2) != 0) {
                        // Key bit 2 raises x and bit 4 lowers it, the reverse of the batter
                        // controls, matching the mirrored world x of projectStumps.
                        aimVelX += accel;
                    }
                    if ((GameView.keysHeld & 4) != 0) {
                        aimVelX -= accel;
                    }
                    if ((GameView.keysHeld & 1) != 0) {
                        aimVelY += accel;
                    }
                    if ((GameView.keysHeld & 8) != 0) {
                        aimVelY -= accel;
                    }
                    // The new fielder position is value + velocity * delta clamped to 0 to 1.0;
                    // the ternary repeats the sum for each bound.
                    match.fielderX = match.fielderX + (((aimVelX ^ delta) & 0x8000000) != 0 ? -(int) ((long) -aimVelX * delta >> 16)
                            : (int) ((long) aimVelX * delta >> 16)) < 0 ? 0
                            : match.fielderX + (((aimVelX ^ delta) & 0x8000000) != 0 ? -(int) ((long) -aimVelX * delta >> 16)
                            : (int) ((long) aimVelX * delta >> 16)) > 65536 ? 65536
                            : match.fielderX + (((aimVelX ^ delta) & 0x8000000) != 0 ? -(int) ((long) -aimVelX * delta >> 16)
                            : (int) ((long) aimVelX * delta >> 16));
                    match.fielderY = match.fielderY + (((aimVelY ^ delta) & 0x8000000) != 0 ? -(int) ((long) -aimVelY * delta >> 16)
                            : (int) ((long) aimVelY * delta >> 16)) < 0 ? 0
                            : match.fielderY + (((aimVelY ^ delta) & 0x8000000) != 0 ? -(int) ((long) -aimVelY * delta >> 16)
                            : (int) ((long) aimVelY * delta >> 16)) > 65536 ? 65536
                            : match.fielderY + (((aimVelY ^ delta) & 0x8000000) != 0 ? -(int) ((long) -aimVelY * delta >> 16)
                            : (int) ((long) aimVelY * delta >> 16));
                }
                // After the catch is decided the cursor glides to the fielder target at 0.5 per
                // unit of delta, snapping when closer than one step.
                if (match.catchDone) {
                    int step = (int) (32768L * delta >> 16);
                    if ((match.fielderX - match.fielderTargetX < 0 ? -(match.fielderX - match.fielderTargetX)
                            : match.fielderX - match.fielderTargetX) < step) {
                        match.fielderX = match.fielderTargetX;
                    }
                    if ((match.fielderY - match.fielderTargetY < 0 ? -(match.fielderY - match.fielderTargetY)
                            : match.fielderY - match.fielderTargetY) < step) {
                        match.fielderY = match.fielderTargetY;
                    }
                    if (match.fielderX < match.fielderTargetX) {
                        match.fielderX += step;
                    }
                    if (match.fielderX > match.fielderTargetX) {
                        match.fielderX -= step;
                    }
                    if (match.fielderY < match.fielderTargetY) {
                        match.fielderY += step;
                    }
                    if (match.fielderY > match.fielderTargetY) {
                        match.fielderY -= step;
                    }
                    match.fielderX = match.fielderX < 0 ? 0 : match.fielderX > 65536 ? 65536 : match.fielderX;
                    match.fielderY = match.fielderY < 0 ? 0 : match.fielderY > 65536 ? 65536 : match.fielderY;
                }
                break;
            }
            case 4:
                // The swing advances only once started (swingFrame > 0), out, or for a bowling
                // side with an outcome set, and only once ballHeight reaches ballHeightMax -
                // 0.125.
                if (swingFrame <= 0 && !match.outBall && (CricketGame2.outcome == 0 || match.side != 1)
                        || match.ballHeight < match.ballHeightMax - 8192) {
                    break;
                }
                animTimer += FrameTimer.delta;
                if (battingSprites[match.batterSide][shotType] != null) {
                    // animTimer / 0.25 gives swing progress, multiplied by frameCount and
                    // truncated; e.g. animTimer 0.125 with 8 frames gives 0.5 * 8 = 4, and the
                    // result is clamped to 1 to frameCount - 1.
                    swingFrame = (int) (((long) animTimer << 16) / 16384L);
                    swingFrame = ((swingFrame ^ (battingSprites[match.batterSide][shotType].frameCount < 0
                            ? -(-battingSprites[match.batterSide][shotType].frameCount << 16)
                            : battingSprites[match.batterSide][shotType].frameCount << 16)) & 0x8000000) != 0
                            ? -(int) ((long) -swingFrame * (battingSprites[match.batterSide][shotType].frameCount < 0
                            ? -(-battingSprites[match.batterSide][shotType].frameCount << 16)
                            : battingSprites[match.batterSide][shotType].frameCount << 16) >> 16)
                            : (int) ((long) swingFrame * (battingSprites[match.batterSide][shotType].frameCount < 0
                            ? -(-battingSprites[match.batterSide][shotType].frameCount << 16)
                            : battingSprites[match.batterSide][shotType].frameCount << 16) >> 16);
                    swingFrame = swingFrame < 0 ? -(-swingFrame >> 16) : swingFrame >> 16;
                    swingFrame = swingFrame < 1 ? 1 : swingFrame > battingSprites[match.batterSide][shotType].frameCount - 1
                            ? battingSprites[match.batterSide][shotType].frameCount - 1 : swingFrame;
                }
                break;
            case 5:
            case 6:
                updateBails();
                // After the ball is hit only the swing row keeps animating; any other row is held
                // at frame 0.
                if (swingFrame > 0 || match.outBall || CricketGame2.outcome != 0 && match.side == 1) {
                    animTimer += FrameTimer.delta;
                    if (shotType == 0 && battingSprites[match.batterSide][shotType] != null) {
                        swingFrame = (int) (((long) animTimer << 16) / 16384L);
                        swingFrame = ((swingFrame ^ (battingSprites[match.batterSide][shotType].frameCount < 0
                                ? -(-battingSprites[match.batterSide][shotType].frameCount << 16)
                                : battingSprites[match.batterSide][shotType].frameCount << 16)) & 0x8000000) != 0
                                ? -(int) ((long) -swingFrame * (battingSprites[match.batterSide][shotType].frameCount < 0
                                ? -(-battingSprites[match.batterSide][shotType].frameCount << 16)
                                : battingSprites[match.batterSide][shotType].frameCount << 16) >> 16)
                                : (int) ((long) swingFrame * (battingSprites[match.batterSide][shotType].frameCount < 0
                                ? -(-battingSprites[match.batterSide][shotType].frameCount << 16)
                                : battingSprites[match.batterSide][shotType].frameCount << 16) >> 16);
                        swingFrame = swingFrame < 0 ? -(-swingFrame >> 16) : swingFrame >> 16;
                        swingFrame = swingFrame < 1 ? 1 : swingFrame > battingSprites[match.batterSide][shotType].frameCount - 1
                                ? battingSprites[match.batterSide][shotType].frameCount - 1 : swingFrame;
                    } else {
                        swingFrame = 0;
                    }
                }
                if (impactSprite != null) {
                    // Impact frame = ballHeight * 15 truncated, e.g. 0.5 gives 7; reaching
                    // frameCount hides the marker by setting -1.
                    arrowTarget = match.ballHeight * 15;
                    arrowTarget = arrowTarget < 0 ? -(-arrowTarget >> 16) : arrowTarget >> 16;
                    arrowTarget = arrowTarget < 0 ? 0 : arrowTarget > impactSprite.frameCount ? impactSprite.frameCount : arrowTarget;
                    if (arrowTarget == impactSprite.frameCount) {
                        arrowTarget = -1;
                    }
                }
                if (bowlingSprites[match.bowlerSide][bowlerAnim] != null && (bowlerAnim == 2 || bowlerAnim == 3)) {
                    // Side-run frames come from ballHeight * 8 masked by frameCount - 1; with two
                    // frames, 0.75 gives 6 & 1 = 0.
                    bowlerFrame = match.ballHeight * 8;
                    bowlerFrame = bowlerFrame < 0 ? -(-bowlerFrame >> 16) : bowlerFrame >> 16;
                    bowlerFrame &= bowlingSprites[match.bowlerSide][bowlerAnim].frameCount - 1;
                }
                break;
            case 7:
                updateBails();
                // Fire starts the next delivery unless the round is over.
                if ((GameView.keysHeld & 0x10) != 0 && !roundOver) {
                    match.setPhase(0);
                }
                break;
            default:
                break;
        }
        // Match logic runs after the view's per-phase step, once per unfrozen frame.
        match.update();
    }

    // -----------------------------------------------------------------------
    // Camera
    // -----------------------------------------------------------------------

    private static void resetCamera() {
        lowDetail = false;
        // Camera at height 4.0 with pitch 33, zoom 0.8, fovY 3.0 and distance 16.0, aimed at
        // origin.
        int[] pos = {0, Bootstrap.parseFixed("4"), 0};
        int fovY = 196608;
        int camDist = 1048576;
        int pitch = Bootstrap.parseFixed("33");
        int zoom = Bootstrap.parseFixed("0.8");
        VectorMath.setupPerspective(cameraBounds, pos, origin, fovY, camDist, pitch, zoom);
    }

    // Aim target: world position from the aim cursor, then projected to the screen
    private static void projectStumps() {
        // Aim target x is (fielderX - 0.5) * aimRangeX, e.g. 0.75 with range 4.0 gives 1.0; y runs
        // back from the centre as fielderY grows.
        match.stumpsWorld[0] = ((match.fielderX - 32768 ^ Fixed.aimRangeX) & 0x8000000) != 0
                ? -(int) ((long) -(match.fielderX - 32768) * Fixed.aimRangeX >> 16)
                : (int) ((long) (match.fielderX - 32768) * Fixed.aimRangeX >> 16);
        match.stumpsWorld[1] = Fixed.centerPos[1] - (((match.fielderY ^ Fixed.aimRangeY) & 0x8000000) != 0
                ? -(int) ((long) -match.fielderY * Fixed.aimRangeY >> 16)
                : (int) ((long) match.fielderY * Fixed.aimRangeY >> 16));
        VectorMath.project(stumpScreen, match.stumpsWorld);
    }

    // -----------------------------------------------------------------------
    // HUD
    // -----------------------------------------------------------------------

    private final void drawHud(Graphics g) {
        // Meters show only in live phases up to 7: power for the bowling side from phase 2, timing
        // for the batting side from phase 3.
        if (match.phase <= 7 && !roundOver) {
            if (match.side == 1 && match.phase >= 2) {
                powerMeter.drawPower(g);
            }
            if (match.side == 0 && match.phase >= 3) {
                timingMeter.draw(g);
            }
        }
        if ((match.phase >= 12 || match.phase <= 8) && CricketGame2.gameMode != 3) {
            // The bar sits 12 px above the bottom edge, with its fill 9 px below the bar's top.
            int barY = GameView.screenHeight - 12 - ssBarSprite.frames[0].height;
            int fillY = barY + 9;
            ssBarSprite.draw(g, 0, 2, barY);
            // A full bar (10) alternates between the flashing frame and no fill; otherwise the
            // fill clip is width * ballPower / 10, e.g. 60 px at power 4 gives 24 px.
            if (match.ballPower == 10 && flashOn) {
                ssBarSprite.draw(g, 2, 18, fillY);
            } else {
                int[] clip = {18, fillY, ssBarSprite.frames[1].width * match.ballPower / 10, ssBarSprite.frames[1].height};
                ssBarSprite.draw(g, 1, 18, fillY, clip);
            }
        }
        if ((match.phase >= 13 || match.phase <= 8) && CricketGame2.gameMode != 3) {
            sbBarSprite.draw(g, 0, 4, 4);
            if (match.spinPower == 10 && flashOn) {
                sbBarSprite.draw(g, 2, 20, 9);
                // Returning here ends drawHud, which is correct only because this bar is drawn
                // last.
                return;
            }
            int[] clip = {20, 9, sbBarSprite.frames[1].width * match.spinPower / 10, sbBarSprite.frames[1].height};
            sbBarSprite.draw(g, 1, 20, 9, clip);
        }
    }

    // Centre screen banner at end of round
    private static void drawResultBanner(Graphics g) {
        // Heights fall back to 0 when there is no score sprite, so the text still centres.
        int loseHeight = CricketGame2.scoreSprite != null ? CricketGame2.scoreSprite.frames[0].height : 0;
        int winHeight = CricketGame2.scoreSprite != null ? CricketGame2.scoreSprite.frames[1].height : 0;
        // In mode 3, two wickets mean the stage is cleared; in other modes the player wins when
        // their score is at least the opponent's, so a tie counts as a win.
        if (CricketGame2.gameMode == 3 && match.wickets == 2) {
            // Stage cleared
            if (CricketGame2.scoreSprite != null) {
                // The sprite is centred in the space above one text line, and the text starts at
                // (screenHeight + spriteHeight) / 2, right under it.
                CricketGame2.scoreSprite.draw(g, 1, GameView.screenWidth - CricketGame2.scoreSprite.frames[1].width >> 1,
                        GameView.screenHeight - gameFont.height() - winHeight >> 1);
            }
            drawTextAt(g, gameFont, "STAGE", GameView.screenHeight + winHeight >> 1);
            drawTextAt(g, gameFont, "CLEARED", gameFont.height() + (GameView.screenHeight + winHeight >> 1));
        } else if (CricketGame2.gameMode != 3 && match.scores[0] >= match.scores[1]) {
            // Player wins
            if (CricketGame2.scoreSprite != null) {
                CricketGame2.scoreSprite.draw(g, 1, GameView.screenWidth - CricketGame2.scoreSprite.frames[1].width >> 1,
                        GameView.screenHeight - gameFont.height() - winHeight >> 1);
            }
            drawTextAt(g, gameFont, "YOU WIN", GameView.screenHeight + winHeight >> 1);
        } else {
            // Opponent wins
            if (CricketGame2.scoreSprite != null) {
                CricketGame2.scoreSprite.draw(g, 0, GameView.screenWidth - CricketGame2.scoreSprite.frames[0].width >> 1,
                        GameView.screenHeight - gameFont.height() - loseHeight >> 1);
            }
            drawTextAt(g, gameFont, "YOU LOSE", GameView.screenHeight + loseHeight >> 1);
        }
    }

    public static void showMessage(String msg) {
        BitmapFont f = gameFont;
        // Outcomes 3 and 4 use the title font instead of the game font.
        if (match.outcome == 3 || match.outcome == 4) {
            f = GameScene.titleFont;
        }
        resultBox.align = 3;
        resultBox.lineSpacing = gameFont.height() * 5 / 4;
        resultBox.clear();
        resultBox.append(f, msg);
        String sep = "\n";
        // A bonus with no ball runs replaces the main message, e.g. bonusRuns 5 gives only "BONUS:
        // +5", or "MEGABONUS: +5" when megaBonus is set.
        if (match.bonusRuns > 0) {
            if (match.ballRuns == 0) {
                resultBox.clear();
                sep = "";
            }
            resultBox.append(f, sep + (match.megaBonus ? "MEGA" : "") + "BONUS: " + "+" + match.bonusRuns);
            sep = "\n";
        }
        // The supershot line replaces everything only when there were neither runs nor bonus;
        // otherwise it is added on a new line.
        if (match.supershotBonus) {
            if (match.ballRuns == 0 && match.bonusRuns == 0) {
                resultBox.clear();
                sep = "";
            }
            resultBox.append(f, sep + "SUPERSHOT BONUS!");
        }
        resultBox.layout();
    }

    private static void drawMessageBox(Graphics g, int y) {
        // Called with screenHeight / 2, so bounds.y becomes 0.
        resultBox.bounds.y = y - (GameView.screenHeight >> 1);
        resultBox.draw(g);
    }

    // Catch / appeal banner
    private static void drawCatchBanner(Graphics g) {
        if (match.outcome == 1) {
            drawTextAt(g, gameFont, "HOWZAT!", GameView.screenHeight - gameFont.height() >> 1);
        } else {
            drawTextAt(g, GameScene.titleFont, match.dropped ? "DROPPED!" : "CATCH...",
                    GameView.screenHeight - GameScene.titleFont.height() >> 1);
        }
    }

    /**
     * Draws the "50", "100", ... label for the batting side's current score.
     */
    private static void drawRunsLabel(Graphics g) {
        // Example: a score of 120 gives 120 / 50 - 1 = 1, i.e. "100"; scores below 50 give -1 and
        // 400 or more fall past the table, and both draw nothing.
        int milestoneIndex = match.scores[match.side] / 50 - 1;
        if (milestoneIndex < scoreLabels.length && milestoneIndex >= 0) {
            drawTextAt(g, gameFont, scoreLabels[milestoneIndex],
                    (GameView.screenHeight * 3 >> 2) - (gameFont.height() >> 1));
        }
    }

    // -----------------------------------------------------------------------
    // On-hit effects (hit object, dust, splash)
    // -----------------------------------------------------------------------

    public final void triggerHitEffect() {
        // The position is copied, so the effect stays where the hit happened while the ball moves
        // on.
        hitPos[0] = match.ballWorld[0];
        hitPos[1] = match.ballWorld[1];
        hitPos[2] = match.ballWorld[2];
        hitTimer = 0;
    }

    private void drawHitEffect(Graphics g) {
        if (hitTimer > -1) {
            hitTimer += FrameTimer.elapsed;
            // One frame per 128 units of elapsed; after the last frame the timer returns to -1.
            int frame = hitTimer >> 7;
            if (frame < hitSprite.frameCount) {
                VectorMath.project(scratchVec, hitPos);
                hitSprite.draw(g, frame,
                        (scratchVec[0] < 0 ? -(-scratchVec[0] >> 16) : scratchVec[0] >> 16) - (hitSprite.frames[0].width >> 1),
                        (scratchVec[1] < 0 ? -(-scratchVec[1] >> 16) : scratchVec[1] >> 16) - (hitSprite.frames[0].height >> 1));
                return;
            }
            hitTimer = -1;
        }
    }

    public final void triggerDust() {
        dustPos[0] = match.ballWorld[0];
        dustPos[1] = match.ballWorld[1];
        // Dust is pinned to the ground under the ball.
        dustPos[2] = 0;
        dustTimer = 0;
    }

    private void drawDust(Graphics g) {
        if (dustTimer > -1) {
            dustTimer += FrameTimer.elapsed;
            int frame = dustTimer >> 8;
            if (frame < dustSprite.frameCount) {
                VectorMath.project(scratchVec, dustPos);
                dustSprite.draw(g, frame,
                        (scratchVec[0] < 0 ? -(-scratchVec[0] >> 16) : scratchVec[0] >> 16) - (dustSprite.frames[0].width >> 1),
                        (scratchVec[1] < 0 ? -(-scratchVec[1] >> 16) : scratchVec[1] >> 16) - (dustSprite.frames[0].height >> 1));
                return;
            }
            dustTimer = -1;
        }
    }

    public final void triggerSplash() {
        splashPos[0] = match.ballWorld[0];
        splashPos[1] = match.ballWorld[1];
        splashPos[2] = 0;
        splashTimer = 0;
    }

    private void drawSplash(Graphics g) {
        if (splashTimer > -1) {
            splashTimer += FrameTimer.elapsed;
            int frame = splashTimer >> 7;
            if (frame < splashSprite.frameCount) {
                VectorMath.project(scratchVec, splashPos);
                splashSprite.draw(g, frame,
                        (scratchVec[0] < 0 ? -(-scratchVec[0] >> 16) : scratchVec[0] >> 16) - (splashSprite.frames[0].width >> 1),
                        (scratchVec[1] < 0 ? -(-scratchVec[1] >> 16) : scratchVec[1] >> 16) - (splashSprite.frames[0].height >> 1));
                return;
            }
            splashTimer = -1;
        }
    }

    // -----------------------------------------------------------------------
    // Countdown and hints
    // -----------------------------------------------------------------------

    private static void drawCountdown(Graphics g) {
        if (match.phase == 3) {
            // Ball speed * 5 is split into whole and fraction parts; whole values above 0 map to
            // label whole - 1, e.g. 3.x shows "2", clamped to 0 to 4.
            int countdownFixed = match.getBallSpeed() * 5;
            int fractionalPart = (countdownFixed < 0 ? -countdownFixed : countdownFixed) & 0xffff;
            int textOffset = 0;
            int integerSeconds = countdownFixed < 0 ? -(-countdownFixed >> 16) : countdownFixed >> 16;
            // the last label slides in from the left
            if (integerSeconds == 0) {
                // With a whole part of 0 the label is pushed left by (1 - fraction) * 3/4 of the
                // width; e.g. fraction 0.5 on a 176 px screen gives 66 px.
                textOffset = -((65536 - fractionalPart) * (GameView.screenWidth * 3) / 4);
            }
            if (integerSeconds > 0) {
                integerSeconds--;
            }
            int label = integerSeconds < 0 ? 0 : integerSeconds > 4 ? 4 : integerSeconds;
            drawCenteredText(g, gameFont, countdownLabels[label],
                    textOffset < 0 ? -(-textOffset >> 16) : textOffset >> 16,
                    GameView.screenHeight - gameFont.height() >> 1);
        } else {
            // In phase 4 the "GO!" label shows only while ballHeight is below 0.5.
            if (match.phase != 4 || match.ballHeight >= 32768) {
                return;
            }
            int readyOffset = 0;
            // The fraction of 2 * ballHeight sets how far the label is pushed left.
            int fractionalPart = (match.ballHeight * 2 < 0 ? -(match.ballHeight * 2) : match.ballHeight * 2) & 0xffff;
            int textOffset = -fractionalPart * (GameView.screenWidth * 3) / 4;
            drawCenteredText(g, gameFont, countdownLabels[4],
                    textOffset < 0 ? -(-textOffset >> 16) : textOffset >> 16,
                    GameView.screenHeight - gameFont.height() >> 1);
        }
    }

    private static void drawHint(Graphics g) {
        int centreY = (GameView.screenHeight * 3 >> 2) - 12;
        String line1;
        String line2;
        if (match.side == 0) {
            // The batting hint needs a live, not-out ball from phase 3 and one of the flags below;
            // the flags are checked in that priority.
            if (match.outBall || match.phase < 3 || match.outcome == 4
                    || !match.releasedTooLate && !match.canHit && !match.canPowerUp) {
                return;
            }
            line1 = "";
            line2 = "";
            if (match.releasedTooLate) {
                line1 = "RELEASED TOO";
                line2 = "LATE!";
            } else if (match.canHit) {
                line1 = "PRESS 5 OR FIRE";
                line2 = "TO HIT BALL";
            } else if (match.canPowerUp) {
                line1 = "HOLD FIRE KEY TO";
                line2 = "INCREASE POWER!";
            }
        } else {
            // The bowling side gets catch hints only after a drop and before the catch is decided.
            if (match.catchDone || match.phase < 3 || !match.dropped) {
                return;
            }
            if (match.catchTooLate) {
                line1 = "PRESSED TOO";
                line2 = "LATE TO CATCH!";
            } else if (match.catchTooEarly) {
                line1 = "PRESSED TOO";
                line2 = "EARLY TO CATCH!";
            } else {
                line1 = "PRESS 5 OR FIRE";
                line2 = "TO CATCH BALL";
            }
        }
        drawTextAt(g, GameScene.titleFont, line1, centreY - 10);
        drawTextAt(g, GameScene.titleFont, line2, centreY + GameScene.titleFont.height() - 10);
    }

    private static void drawBatSide(Graphics g) {
        int y = GameView.screenHeight - gameFont.height() >> 1;
        drawTextAt(g, gameFont, sideLabels[match.side], y);
        // The fire prompt appears only once ballHeight passes 1.5, outside menus and the bonus
        // view.
        if (Fixed.isButtonHeld() && match.ballHeight > 98304 && !noLevel && !inGameMenu && !bonusScreen) {
            drawTextAt(g, GameScene.bodyFont, "PRESS 5 OR FIRE",
                    GameView.screenHeight - (GameScene.bodyFont.height() * 5 >> 1) - 10);
        }
    }

    private void drawOverlay(Graphics g) {
        if (match.phase >= 9 || match.phase <= 8) {
            // The score reads from the current side first, e.g. side 1 shows scores[1]-scores[0],
            // right-aligned 4 px from the edge.
            String scoreStr = "" + match.scores[match.side] + "-" + match.scores[1 - match.side];
            scoreTextSize = GameScene.titleFont.measure(scoreStr);
            int scoreX = GameView.screenWidth - scoreTextSize.width - 4;
            GameScene.titleFont.drawText(g, scoreStr, scoreX, 0, GameView.screenRect);
        }
        // The bat aim sprite shows in phases 4 to 7 or 14, unless lowDetail is set.
        if (match.phase >= 4 && match.phase <= 7 && !lowDetail || match.phase == 14) {
            drawAimSprite(g);
        }
        int ballSpeed;
        int countdown;
        // The batting side sees the balls-left text only while the countdown's whole part is above
        // 0; the super labels alternate with flashOn.
        if (match.side == 0 && match.phase == 3
                && (countdown = (ballSpeed = match.getBallSpeed() * 5) < 0 ? -(-ballSpeed >> 16) : ballSpeed >> 16) > 0) {
            drawCenteredText(g, GameScene.bodyFont, bowlResult, 0,
                    GameView.screenHeight / 6 - (GameScene.bodyFont.height() >> 1));
            if (match.superBall && flashOn) {
                drawTextAt(g, GameScene.titleFont, "SUPER-BALL", GameView.screenHeight * 2 / 3);
            }
            if (match.superShotFlag && !flashOn) {
                drawTextAt(g, GameScene.titleFont, "SUPER-SHOT", GameView.screenHeight * 2 / 3);
            }
        }
        if (match.side == 1 && match.phase == 2) {
            drawCenteredText(g, GameScene.bodyFont, bowlResult, 0,
                    (GameView.screenHeight >> 3) - (GameScene.bodyFont.height() >> 1));
            if (match.superBall && flashOn) {
                drawTextAt(g, GameScene.titleFont, "SUPER-BALL", GameView.screenHeight * 2 / 3);
            }
            if (match.superShotFlag && !flashOn) {
                drawTextAt(g, GameScene.titleFont, "SUPER-SHOT", GameView.screenHeight * 2 / 3);
            }
        }
        // remaining wickets
        if ((match.phase >= 11 || match.phase <= 8) && CricketGame2.gameMode != 2 && !roundOver
                && (match.wickets < 2 || flashOn)) {
            for (int slot = 0; slot < 3 - match.wickets; slot++) {
                bailIconSprite.draw(g, 0,
                        GameView.screenWidth - (slot + 1) * bailIconSprite.frames[0].width * 3 / 2,
                        GameScene.titleFont.height());
            }
        }
        if (!lowDetail) {
            drawHud(g);
        }
        // A finished round shows only the result banner, skipping hints and prompts; without a
        // level nothing more is drawn.
        if (roundOver) {
            if (!noLevel) {
                drawResultBanner(g);
                return;
            }
        } else {
            if (match.phase >= 7) {
                drawMessageBox(g, GameView.screenHeight >> 1);
            } else if (match.side == 1 && match.fielderReady && match.spinVector[2] <= 0 || match.dropped
                    || match.outcome == 1) {
                drawCatchBanner(g);
            }
            drawHint(g);
            if (match.phase == 0) {
                drawBatSide(g);
            }
            if (showDebugHints && flashOn) {
                drawRunsLabel(g);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Floating texts (score pops / power-up icons)
    // -----------------------------------------------------------------------

    private static final class FloatingText {
        /**
         * World position of the pop-up, copied in addFloatingText and raised each frame.
         */
        public int[] position;
        public String text;
        public int age = 0;

        // rises for 5 seconds; returns false once expired
        public final boolean draw(Graphics g) {
            // Rises at 3.0 world units per unit of delta.
            position[2] += ((FrameTimer.delta ^ 0x30000) & 0x8000000) != 0
                    ? -(int) (-FrameTimer.delta * 196608L >> 16)
                    : (int) (FrameTimer.delta * 196608L >> 16);
            VectorMath.project(CricketGame.getScratchVec(), position);
            int x = CricketGame.getScratchVec()[0] < 0 ? -(-CricketGame.getScratchVec()[0] >> 16)
                    : CricketGame.getScratchVec()[0] >> 16;
            int y = CricketGame.getScratchVec()[1] < 0 ? -(-CricketGame.getScratchVec()[1] >> 16)
                    : CricketGame.getScratchVec()[1] >> 16;
            if (text == null) {
                CricketGame.getPowerupSprite().draw(g, 0,
                        x - (CricketGame.getPowerupSprite().frames[0].width >> 1),
                        y - (CricketGame.getPowerupSprite().frames[0].height >> 1));
            } else {
                Rect size = GameScene.titleFont.measure(text);
                int left;
                // The label is centred on the projected point but kept inside the screen
                // horizontally, and vertically between -height and screenHeight - height.
                if (x - (size.width >> 1) < 0) {
                    left = 0;
                } else if (x - (size.width >> 1) > GameView.screenWidth - size.width) {
                    left = GameView.screenWidth - size.width;
                } else {
                    left = x - (size.width >> 1);
                }
                int top;
                if (y - (size.height >> 1) < -size.height) {
                    top = -size.height;
                } else if (y - (size.height >> 1) > GameView.screenHeight - size.height) {
                    top = GameView.screenHeight - size.height;
                } else {
                    top = y - (size.height >> 1);
                }
                GameScene.titleFont.drawText(g, text, left, top, GameView.screenRect);
            }
            this.age += FrameTimer.delta;
            if (this.age < 327680) {
                return true;
            }
            return false;
        }
    }

    public final void addFloatingText(int[] position, String text) {
        FloatingText entry = new FloatingText();
        // The caller's array is copied, so the caller may reuse it after this call.
        entry.position = new int[]{position[0], position[1], position[2]};
        entry.text = text;
        messages.addElement(entry);
    }

    private static void drawMessages(Graphics g) {
        for (int i = 0; i < messages.size(); i++) {
            FloatingText msg = (FloatingText) messages.elementAt(i);
            if (!msg.draw(g)) {
                // Stepping i back after removing keeps the element that slides into slot i from
                // being skipped.
                messages.removeElementAt(i);
                i--;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Batter, bowler and particles
    // -----------------------------------------------------------------------

    private static void drawAimSprite(Graphics g) {
        // -999 is the no-direction marker; shifts -1, 0 and 1 select frames 1, 2 and 3.
        int frame = match.aimShift == -999 ? 0 : match.aimShift + 2;
        batAimSprite.draw(g, frame, GameView.screenWidth - batAimSprite.frames[0].width >> 1,
                GameView.screenHeight - batAimSprite.frames[0].height);
    }

    private void drawBatter(Graphics g) {
        // The impact marker is anchored three quarters down its frame at the projected impactWorld
        // point.
        if (arrowTarget != -1 && match.showImpact && impactSprite != null) {
            VectorMath.project(scratchVec, match.impactWorld);
            impactSprite.draw(g, arrowTarget,
                    (scratchVec[0] < 0 ? -(-scratchVec[0] >> 16) : scratchVec[0] >> 16) - (impactSprite.frames[0].width >> 1),
                    (scratchVec[1] < 0 ? -(-scratchVec[1] >> 16) : scratchVec[1] >> 16) - (impactSprite.frames[0].height * 3 >> 2));
        }
        VectorMath.project(batterScreen, match.batterWorld);
        if (battingSprites[match.batterSide][shotType] != null) {
            int x = batterScreen[0] < 0 ? -(-batterScreen[0] >> 16) : batterScreen[0] >> 16;
            int y = batterScreen[1] < 0 ? -(-batterScreen[1] >> 16) : batterScreen[1] >> 16;
            // The batter is anchored at the feet: x minus the scaled per-frame offset, y minus the
            // frame height.
            int frameH = battingSprites[match.batterSide][shotType].frames[swingFrame].height;
            // The offset index is clamped; e.g. side 1 celebrating has only {26}, so every frame
            // uses 26.
            int xOffset = GameView.scaleX(batterOffsets[match.batterSide][shotType][Math.min(swingFrame,
                    batterOffsets[match.batterSide][shotType].length - 1)]);
            battingSprites[match.batterSide][shotType].draw(g, swingFrame, x - xOffset, y - frameH);
            if (match.superShotFlag) {
                drawBatSparks(g);
            }
        }
    }

    private static void spawnSpark(int i) {
        // Sparks start within a third of the current frame width either side of the projected
        // batter, in 16.16 screen coordinates.
        int third = battingSprites[match.batterSide][shotType].frames[swingFrame].width / 3;
        int halfWidth = third < 0 ? -(-third << 16) : third << 16;
        sparkPos[i][0] = batterScreen[0] + Fixed.randomRange(-halfWidth, halfWidth);
        sparkPos[i][1] = batterScreen[1];
        sparkVel[i][0] = 0;
        // Upward screen velocity of 32 to 64 px per unit of delta; the random start phase of ±0.5
        // staggers when sparks appear.
        sparkVel[i][1] = Fixed.randomRange(-2097152, -4194304);
        sparkPhase[i] = Fixed.randomRange(-32768, 32768);
    }

    private static void spawnAllSparks() {
        if (battingSprites[match.batterSide][shotType] != null) {
            for (int i = 0; i < 15; i++) {
                spawnSpark(i);
            }
        }
    }

    private static void drawBatSparks(Graphics g) {
        for (int i = 0; i < 15; i++) {
            sparkPos[i][0] = sparkPos[i][0] + (((sparkVel[i][0] ^ FrameTimer.delta) & 0x8000000) != 0
                    ? -(int) ((long) -sparkVel[i][0] * FrameTimer.delta >> 16)
                    : (int) ((long) sparkVel[i][0] * FrameTimer.delta >> 16));
            sparkPos[i][1] = sparkPos[i][1] + (((sparkVel[i][1] ^ FrameTimer.delta) & 0x8000000) != 0
                    ? -(int) ((long) -sparkVel[i][1] * FrameTimer.delta >> 16)
                    : (int) ((long) sparkVel[i][1] * FrameTimer.delta >> 16));
            sparkPhase[i] += FrameTimer.delta;
            // Frame = phase * 3, e.g. phase 0.5 gives 1; a spark respawns once it passes the last
            // frame, and negative phases show frame 0.
            int frame = sparkPhase[i] * 3 < 0 ? -(-(sparkPhase[i] * 3) >> 16) : sparkPhase[i] * 3 >> 16;
            if (frame >= sparkleSprite.frameCount) {
                spawnSpark(i);
            } else {
                sparkleSprite.draw(g, frame > 0 ? frame : 0,
                        sparkPos[i][0] < 0 ? -(-sparkPos[i][0] >> 16) : sparkPos[i][0] >> 16,
                        sparkPos[i][1] < 0 ? -(-sparkPos[i][1] >> 16) : sparkPos[i][1] >> 16);
            }
        }
    }

    private void drawBowler(Graphics g) {
        // Projected every draw so spawnDrop starts from the current bowler position.
        VectorMath.project(bowlerScreen, match.bowlerWorld);
        if (bowlingSprites[match.bowlerSide][bowlerAnim] != null) {
            bowlingSprites[match.bowlerSide][bowlerAnim].draw(g, bowlerFrame,
                    (bowlerScreen[0] < 0 ? -(-bowlerScreen[0] >> 16) : bowlerScreen[0] >> 16)
                            - GameView.scaleX(bowlerOffsets[match.bowlerSide][bowlerAnim][bowlerFrame]),
                    (bowlerScreen[1] < 0 ? -(-bowlerScreen[1] >> 16) : bowlerScreen[1] >> 16)
                            - bowlingSprites[match.bowlerSide][bowlerAnim].frames[bowlerFrame].height);
            if (match.superBall) {
                updateDrops(g);
            }
        }
    }

    private static void spawnDrop(int i) {
        int third = bowlingSprites[match.bowlerSide][bowlerAnim].frames[bowlerFrame].width / 3;
        int halfWidth = third < 0 ? -(-third << 16) : third << 16;
        dropPos[i][0] = bowlerScreen[0] + Fixed.randomRange(-halfWidth, halfWidth);
        dropPos[i][1] = bowlerScreen[1];
        dropVel[i][0] = 0;
        // Drops rise 16 to 32 px per unit of delta, half the spark speed.
        dropVel[i][1] = Fixed.randomRange(-1048576, -2097152);
        dropPhase[i] = Fixed.randomRange(-32768, 32768);
    }

    private static void spawnAllDrops() {
        if (bowlingSprites[match.bowlerSide][bowlerAnim] != null) {
            for (int i = 0; i < 7; i++) {
                spawnDrop(i);
            }
        }
    }

    private static void updateDrops(Graphics g) {
        for (int i = 0; i < 7; i++) {
            dropPos[i][0] = dropPos[i][0] + (((dropVel[i][0] ^ FrameTimer.delta) & 0x8000000) != 0
                    ? -(int) ((long) -dropVel[i][0] * FrameTimer.delta >> 16)
                    : (int) ((long) dropVel[i][0] * FrameTimer.delta >> 16));
            dropPos[i][1] = dropPos[i][1] + (((dropVel[i][1] ^ FrameTimer.delta) & 0x8000000) != 0
                    ? -(int) ((long) -dropVel[i][1] * FrameTimer.delta >> 16)
                    : (int) ((long) dropVel[i][1] * FrameTimer.delta >> 16));
            dropPhase[i] += FrameTimer.delta;
            int frame = dropPhase[i] * 3 < 0 ? -(-(dropPhase[i] * 3) >> 16) : dropPhase[i] * 3 >> 16;
            if (frame >= sparkleSprite.frameCount) {
                spawnDrop(i);
            } else {
                sparkleSprite.draw(g, frame > 0 ? frame : 0,
                        dropPos[i][0] < 0 ? -(-dropPos[i][0] >> 16) : dropPos[i][0] >> 16,
                        dropPos[i][1] < 0 ? -(-dropPos[i][1] >> 16) : dropPos[i][1] >> 16);
            }
        }
    }

    private static void drawWicket(Graphics g) {
        g.setColor(255);
        VectorMath.project(scratchVec, Fixed.centerPos);
        // outcomeStage selects standing (0) or a broken frame, clamped to the frames that exist.
        int frame = outcomeStage < 0 ? 0 : outcomeStage > stumpsSprite.frameCount - 1 ? stumpsSprite.frameCount - 1 : outcomeStage;
        stumpsSprite.draw(g, frame,
                (scratchVec[0] < 0 ? -(-scratchVec[0] >> 16) : scratchVec[0] >> 16) - (stumpsSprite.frames[frame].width >> 1),
                (scratchVec[1] < 0 ? -(-scratchVec[1] >> 16) : scratchVec[1] >> 16) - stumpsSprite.frames[frame].height);
        // flying bails
        if (outcomeStage > 0) {
            // Each bail spins through four frames with the two bails one frame apart; e.g.
            // swingTime 200 gives 3 for bail 0 and (3 + 1) & 3 = 0 for bail 1.
            int bailFrame = swingTime >> 6;
            for (int i = 0; i < 2; i++) {
                VectorMath.project(scratchVec, stumpsPos[i]);
                bailSprite.draw(g, bailFrame + i & 3,
                        (scratchVec[0] < 0 ? -(-scratchVec[0] >> 16) : scratchVec[0] >> 16) - (bailSprite.frames[0].width >> 1),
                        (scratchVec[1] < 0 ? -(-scratchVec[1] >> 16) : scratchVec[1] >> 16) - (bailSprite.frames[0].height >> 1));
            }
        }
    }

    // -----------------------------------------------------------------------
    // Ball shadow + ball sprite
    // -----------------------------------------------------------------------

    private void drawBallShadows(Graphics g) {
        // The shadow and ball are drawn only while the ball's y is below cameraBounds[1], or in
        // low detail.
        if (match.ballWorld[1] < cameraBounds[1] || lowDetail) {
            int[] groundPos = {match.ballWorld[0], match.ballWorld[1], 0};
            // Drawing happens only when project returns true for the point.
            if (VectorMath.project(scratchVec, groundPos)) {
                int screenX = scratchVec[0] < 0 ? -(-scratchVec[0] >> 16) : scratchVec[0] >> 16;
                int screenY = scratchVec[1] < 0 ? -(-scratchVec[1] >> 16) : scratchVec[1] >> 16;
                // Projected depth times frameCount picks the frame, clamped to the valid range.
                int depth = scratchVec[2] * ballShadowSprite.frameCount;
                int rawFrame = depth < 0 ? -(-depth >> 16) : depth >> 16;
                int frame = rawFrame < 0 ? 0 : rawFrame > ballShadowSprite.frameCount - 1 ? ballShadowSprite.frameCount - 1 : rawFrame;
                ballShadowSprite.draw(g, frame, screenX - (ballShadowSprite.frames[frame].width >> 1),
                        screenY - (ballShadowSprite.frames[frame].height >> 1));
            }
            // Super-ball flames trail the delivery before impact; super-shot flames trail the hit
            // ball after it.
            if (match.superBall && !match.showImpact || match.superShotFlag && match.showImpact) {
                drawFlames(g);
            }
            if (VectorMath.project(scratchVec, match.ballWorld)) {
                int screenX = scratchVec[0] < 0 ? -(-scratchVec[0] >> 16) : scratchVec[0] >> 16;
                int screenY = scratchVec[1] < 0 ? -(-scratchVec[1] >> 16) : scratchVec[1] >> 16;
                int depth = scratchVec[2] * ballSprite.frameCount;
                int rawFrame = depth < 0 ? -(-depth >> 16) : depth >> 16;
                int frame = rawFrame < 0 ? 0 : rawFrame > ballSprite.frameCount - 1 ? ballSprite.frameCount - 1 : rawFrame;
                ballSprite.draw(g, frame, screenX - (ballSprite.frames[frame].width >> 1),
                        screenY - (ballSprite.frames[frame].height >> 1));
            }
        }
    }

    // Flame trail: three points stepped back along the ball's direction of travel
    private static void drawFlames(Graphics g) {
        // ballHeight * 8 shifts the flame frames along as the ball flies.
        int order = match.ballHeight * 8 < 0 ? -(-(match.ballHeight * 8) >> 16) : match.ballHeight * 8 >> 16;
        spinOffset[0] = match.ballWorld[0];
        spinOffset[1] = match.ballWorld[1];
        spinOffset[2] = match.ballWorld[2];
        Transform.transform(spinDir, match.spinVector);
        for (int i = 0; i < 3; i++) {
            // Each step adds the direction times -0.5, so the three points sit 0.5, 1.0 and 1.5
            // behind the ball.
            spinOffset[0] = spinOffset[0] + (((spinDir[0] ^ 0xffff8000) & 0x8000000) != 0
                    ? -(int) (-spinDir[0] * -32768L >> 16) : (int) (spinDir[0] * -32768L >> 16));
            spinOffset[1] = spinOffset[1] + (((spinDir[1] ^ 0xffff8000) & 0x8000000) != 0
                    ? -(int) (-spinDir[1] * -32768L >> 16) : (int) (spinDir[1] * -32768L >> 16));
            spinOffset[2] = spinOffset[2] + (((spinDir[2] ^ 0xffff8000) & 0x8000000) != 0
                    ? -(int) (-spinDir[2] * -32768L >> 16) : (int) (spinDir[2] * -32768L >> 16));
            if (VectorMath.project(scratchVec, spinOffset)) {
                int x = scratchVec[0] < 0 ? -(-scratchVec[0] >> 16) : scratchVec[0] >> 16;
                int y = scratchVec[1] < 0 ? -(-scratchVec[1] >> 16) : scratchVec[1] >> 16;
                int frame = order + i & 7;
                if (lowDetail) {
                    // In low detail each point is a 2 px square coloured between the two flame
                    // colours by i / 3.
                    g.setColor(ColorUtil.lerpColor((i < 0 ? -(-i << 16) : i << 16) / 3, colourWarm, colourCool));
                    g.fillRect(x - 1, y - 1, 2, 2);
                } else {
                    flameSprite.draw(g, frame, x - (flameSprite.frames[frame].width >> 1),
                            y - (flameSprite.frames[frame].height >> 1));
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Aim arrow triangle
    // -----------------------------------------------------------------------

    private static void drawAimLine(Graphics g, boolean climb) {
        // Sprite drawing can leave a clip set; before drawing primitives the clip is widened to
        // twice the screen size.
        if (Sprite2.clipDirty) {
            g.setClip(0, 0, GameView.screenWidth * 2, GameView.screenHeight * 2);
            Sprite2.clipDirty = false;
        }
        int cx = stumpScreenX;
        int cy = stumpScreenY;
        // With climb true a filled shape is drawn behind the cursor; with false only its outline
        // lines are drawn over it.
        if (match.aimDown) {
            g.setColor(climb ? 16776960 : 16760576);
            int size = GameView.scaleX(4);
            int height = GameView.scaleY(12);
            // The downward arrow starts a third of the cursor height below its centre.
            int fromY = cy + cursorSprite.frames[0].height / 3;
            if (climb) {
                g.fillTriangle(cx - size, fromY, cx + size, fromY, cx, fromY + height);
                return;
            }
            g.drawLine(cx - size, fromY, cx, fromY + height);
            g.drawLine(cx + size, fromY, cx, fromY + height);
        } else {
            // angle = 0.5 - aimAngle, so the arrow points right for aimAngle below 0.5.
            int angle = -(match.aimAngle - 32768);
            int len;
            // Above the power threshold the arrow is longer (64 against 48 px before scaling) and
            // drawn in another colour.
            if (match.swingPower > Fixed.powerThreshold) {
                g.setColor(climb ? 65280 : 57088);
                len = 64;
            } else {
                g.setColor(climb ? 255 : 191);
                len = 48;
            }
            int scaled = angle * GameView.scaleX(len);
            // e.g. aimAngle 0.25 gives 0.25 * 48 = 12 px at scale 1.
            int tip = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
            int height = GameView.scaleY(6);
            int negY = cy - height;
            int posY = cy + height;
            // The tip sits two thirds down between the base corners; with height 6 that is cy + 2.
            int midY = (posY - negY) * 2 / 3 + negY;
            // The arrow base starts a third of the cursor width out, on the side the tip points
            // to.
            int x = tip < 0 ? cx - cursorSprite.frames[0].width / 3 : cx + cursorSprite.frames[0].width / 3;
            if (climb) {
                g.fillTriangle(x, negY, x, posY, x + tip, midY);
                return;
            }
            g.drawLine(x, negY, x + tip, midY);
            g.drawLine(x, posY, x + tip, midY);
        }
    }

    private void drawCursorBack(Graphics g) {
        if (match.phase >= 1 && match.phase < 7) {
            // Must run before drawCursorFront in the same frame, because it sets stumpScreenX/Y.
            projectStumps();
            stumpScreenX = stumpScreen[0] < 0 ? -(-stumpScreen[0] >> 16) : stumpScreen[0] >> 16;
            stumpScreenY = stumpScreen[1] < 0 ? -(-stumpScreen[1] >> 16) : stumpScreen[1] >> 16;
            drawAimLine(g, true);
            cursorSprite.draw(g, 2, stumpScreenX - (cursorSprite.frames[0].width >> 1),
                    stumpScreenY - (cursorSprite.frames[0].height >> 1));
        }
    }

    private void drawCursorFront(Graphics g) {
        if (match.phase >= 1 && match.phase < 7) {
            // Frame 1 flashes while the bowler can still aim (run-up frames 0 to 3).
            int cursorFrame = match.side == 1 && match.phase == 3 && bowlerFrame < 4 && flashOn ? 1 : 0;
            cursorSprite.draw(g, cursorFrame != 0 ? 1 : 0, stumpScreenX - (cursorSprite.frames[0].width >> 1),
                    stumpScreenY - (cursorSprite.frames[0].height >> 1));
            drawAimLine(g, false);
        }
    }

    // -----------------------------------------------------------------------
    // World drawing
    // -----------------------------------------------------------------------

    private void drawWorld(Graphics g) {
        if (lowDetail) {
            resetCamera();
        }
        if (skySprite != null) {
            // Sky drawn at the offset and one screen width to its left, so the two copies cover
            // the screen as it wraps.
            int scroll = skyScrollX < 0 ? -(-skyScrollX >> 16) : skyScrollX >> 16;
            skySprite.draw(g, 0, scroll, 0);
            skySprite.draw(g, 0, scroll - GameView.screenWidth, 0);
        }
        if (backgroundImage != null) {
            if (Sprite2.clipDirty) {
                g.setClip(0, 0, GameView.screenWidth * 2, GameView.screenHeight * 2);
                Sprite2.clipDirty = false;
            }
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            if (Sprite2.clipDirty) {
                g.setClip(0, 0, GameView.screenWidth * 2, GameView.screenHeight * 2);
                Sprite2.clipDirty = false;
            }
            g.setColor(0x30409E);
            g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        }
        // the ball is drawn between whichever objects it is in front of / behind
        if (match.phase <= 8) {
            // Painter's order by world y: the ball is drawn in the gap between bowler, batter and
            // wicket that matches its depth.
            if (match.phase >= 4 && match.ballWorld[1] < match.bowlerWorld[1]) {
                drawBallShadows(g);
            }
            drawBowler(g);
            drawSplash(g);
            drawCursorBack(g);
            if (match.phase >= 4 && match.ballWorld[1] > match.bowlerWorld[1]
                    && match.ballWorld[1] < match.batterWorld[1]) {
                drawBallShadows(g);
            }
            drawBatter(g);
            if (match.phase >= 4 && match.ballWorld[1] > match.batterWorld[1]
                    && match.ballWorld[1] < Fixed.centerPos[1]) {
                drawBallShadows(g);
            }
            drawWicket(g);
            drawCursorFront(g);
            if (match.phase >= 4 && match.ballWorld[1] > Fixed.centerPos[1]) {
                drawBallShadows(g);
            }
            if (match.bonusRuns > 0) {
                drawBonusMarkers(g);
            }
            drawMessages(g);
            if (match.side == 0 && match.phase >= 3 && match.phase <= 4) {
                drawCountdown(g);
            }
        }
        // Overlay, dust and hit effects are drawn last, on top of the world.
        drawOverlay(g);
        drawDust(g);
        drawHitEffect(g);
    }

    // Draws text horizontally centred at the given y
    private static void drawTextAt(Graphics g, BitmapFont f, String text, int y) {
        // The measured rect also serves as the clip passed to drawText.
        Rect ds = f.measure(text);
        ds.x = GameView.screenWidth - ds.width >> 1;
        ds.y = y;
        f.drawText(g, text, ds.x, ds.y, ds);
    }

    // Draws text horizontally centred, shifted by x
    private static void drawCenteredText(Graphics g, BitmapFont f, String text, int x, int y) {
        Rect ds = f.measure(text);
        // The centred position is shifted by x, which can be negative for text sliding in from the
        // left.
        ds.x = x + (GameView.screenWidth - ds.width >> 1);
        ds.y = y;
        f.drawText(g, text, ds.x, ds.y, ds);
    }

    // -----------------------------------------------------------------------
    // Bonus screen drawing
    // -----------------------------------------------------------------------

    private void drawBonusScreen(Graphics g) {
        if (backgroundImage != null) {
            if (Sprite2.clipDirty) {
                g.setClip(0, 0, GameView.screenWidth * 2, GameView.screenHeight * 2);
                Sprite2.clipDirty = false;
            }
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        drawTextAt(g, GameScene.titleFont, "BONUS OBJECTS", GameScene.titleFont.height() >> 1);
        drawBonusObjects(g, true);
    }

    /** Draws the level's bonus shapes one by one as the screen scrolls, optionally with their score values. */
    private void drawBonusObjects(Graphics g, boolean showScores) {
        try {
            int shown = 0;
            int drawn = 0;
            // Two shapes per 1.0 of bonusScroll, e.g. 1.6 gives 3; only shapes with a positive
            // bonus amount are counted.
            int maxShown = bonusScroll * 2 < 0 ? -(-(bonusScroll * 2) >> 16) : bonusScroll * 2 >> 16;
            for (int i = 0; i < match.bonusShapes.size(); i++) {
                if (shown >= maxShown) {
                    return;
                }
                if (Fixed.bonusAmounts[levelIndex][i] > 0) {
                    drawBonusOutline(g, i, showScores);
                    shown++;
                    drawn++;
                }
            }
            // The prompt appears once maxShown goes past the drawn count + 1, i.e. a short beat
            // after the last shape.
            if (maxShown > drawn + 1 && flashOn) {
                drawTextAt(g, GameScene.bodyFont, "PRESS 5 OR FIRE",
                        GameView.screenHeight - GameScene.bodyFont.height() * 2 - 10);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws the screen-space bounds of a single bonus shape and optionally its "+N" label.
     */
    private static void drawBonusOutline(Graphics g, int i, boolean showScore) {
        if (i >= 0 && i < match.bonusShapes.size()) {
            int[][] verts = (int[][]) match.bonusShapes.elementAt(i);
            // The bounds start at ±1024.0 so the first projected vertex replaces them.
            int minSX = 67108864;
            int maxSX = -67108864;
            int minSY = 67108864;
            int maxSY = -67108864;
            for (int v = 0; v < verts.length; v++) {
                VectorMath.project(scratchBox[0], verts[v]);
                if (scratchBox[0][0] < minSX) {
                    minSX = scratchBox[0][0];
                }
                if (scratchBox[0][0] > maxSX) {
                    maxSX = scratchBox[0][0];
                }
                if (scratchBox[0][1] < minSY) {
                    minSY = scratchBox[0][1];
                }
                if (scratchBox[0][1] > maxSY) {
                    maxSY = scratchBox[0][1];
                }
            }
            int left = minSX < 0 ? -(-minSX >> 16) : minSX >> 16;
            int right = maxSX < 0 ? -(-maxSX >> 16) : maxSX >> 16;
            int top = minSY < 0 ? -(-minSY >> 16) : minSY >> 16;
            int bottom = maxSY < 0 ? -(-maxSY >> 16) : maxSY >> 16;
            if (Sprite2.clipDirty) {
                g.setClip(0, 0, GameView.screenWidth * 2, GameView.screenHeight * 2);
                Sprite2.clipDirty = false;
            }
            g.setColor(0xFFFFFF);
            g.drawRoundRect(left, top, right - left, bottom - top, 10, 10);
            if (showScore) {
                // Only the low 8 bits of the bonus amount are shown.
                String label = "+" + (Fixed.bonusAmounts[levelIndex][i] & 0xFF);
                Rect s = GameScene.titleFont.measure(label);
                s.x = left + right - s.width >> 1;
                // The label is centred in the box and then kept within the screen width.
                s.x = s.x < 0 ? 0 : s.x > GameView.screenWidth - s.width ? GameView.screenWidth - s.width : s.x;
                s.y = top + bottom - s.height >> 1;
                GameScene.titleFont.drawText(g, label, s.x, s.y, s);
            }
        }
    }

    /**
     * Draws a bobbing arrow above each of the level's bonus shapes.
     */
    private void drawBonusMarkers(Graphics g) {
        // Advances 128.0 per unit of delta and wraps by 256.0 + 1 ulp in both directions.
        bonusPhase += ((FrameTimer.delta ^ 0x800000) & 0x8000000) != 0
                ? -(int) (-FrameTimer.delta * 8388608L >> 16)
                : (int) (FrameTimer.delta * 8388608L >> 16);
        while (bonusPhase < 0) {
            bonusPhase += 16777217;
        }
        while (bonusPhase > 16777216) {
            bonusPhase -= 16777217;
        }
        // sin + 1.0, scaled by scaleY(4), gives the bob offset in pixels.
        int wave = Bootstrap.sin(bonusPhase) + 65536;
        int scaled = wave * GameView.scaleY(4);
        int bob = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
        for (int i = 0; i < match.bonusShapes.size(); i++) {
            if (Fixed.bonusAmounts[levelIndex][i] > 0) {
                int[][] verts = (int[][]) match.bonusShapes.elementAt(i);
                int minSX = 67108864;
                int maxSX = -67108864;
                int minSY = 67108864;
                for (int v = 0; v < verts.length; v++) {
                    VectorMath.project(scratchBox[0], verts[v]);
                    if (scratchBox[0][0] < minSX) {
                        minSX = scratchBox[0][0];
                    }
                    if (scratchBox[0][0] > maxSX) {
                        maxSX = scratchBox[0][0];
                    }
                    if (scratchBox[0][1] < minSY) {
                        minSY = scratchBox[0][1];
                    }
                }
                int left = minSX < 0 ? -(-minSX >> 16) : minSX >> 16;
                int right = maxSX < 0 ? -(-maxSX >> 16) : maxSX >> 16;
                int top = minSY < 0 ? -(-minSY >> 16) : minSY >> 16;
                // Shapes whose bit is set in bonusMask use frame 0 and bob only when they are
                // bonusIndex; the others use frame 1 and always bob.
                if ((match.bonusMask & 1 << i) != 0) {
                    arrowSprite.draw(g, 0, (left + right) / 2 - arrowSprite.frames[0].width / 2,
                            top - arrowSprite.frames[0].height / 2 - (match.bonusIndex == i ? bob : 0));
                } else {
                    arrowSprite.draw(g, 1, (left + right) / 2 - arrowSprite.frames[0].width / 2,
                            top - bob - arrowSprite.frames[0].height / 2);
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Render
    // -----------------------------------------------------------------------

    public final void render(Graphics g) {
        if (bonusScreen) {
            // Both views request the level background first; after a cutscene load this is where
            // the background comes back.
            loadBackground(0);
            drawBonusScreen(g);
        } else {
            loadBackground(0);
            drawWorld(g);
        }
        // In phase 7 the fire prompt appears once ballHeight passes ballHeightMax, outside menus,
        // the bonus view and a finished round.
        if (match.phase == 7 && match.ballHeight > match.ballHeightMax && !noLevel && !inGameMenu && !bonusScreen
                && !roundOver) {
            drawTextAt(g, GameScene.bodyFont, "PRESS 5 OR FIRE",
                    GameView.screenHeight - (GameScene.bodyFont.height() * 5 >> 1) - 10);
        }
        if (inGameMenu) {
            // When paused from the other side only the message is drawn, and the menu is not
            // updated.
            if (remotePaused) {
                drawTextAt(g, GameScene.bodyFont, "GAME PAUSED", GameView.screenHeight - GameScene.bodyFont.height() >> 1);
                drawTextAt(g, GameScene.bodyFont, "BY OTHER PLAYER", GameView.screenHeight + GameScene.bodyFont.height() >> 1);
                return;
            }
            mainMenu.update();
            CricketGame2.drawMenuItems(g, mainMenu);
            mainMenu.draw(g);
        }
    }

    // -----------------------------------------------------------------------
    // Input
    // -----------------------------------------------------------------------

    public final void onKeyPressed(int key) {
        try {
            // Keys are ignored while screenChanging is set and after the round has ended with
            // lastDigit at 0 or above.
            if (GameApp.screenChanging) {
                return;
            }
            if (roundOver && match.lastDigit >= 0) {
                return;
            }
            // -9999 remains when getKeyAction throws, so only raw key code tests can match.
            int mappedKey = -9999;
            try {
                mappedKey = GameView.getKeyAction(key);
            } catch (Exception ignored) {
            }
            // Any key closes the bonus view and is consumed.
            if (bonusScreen && !inGameMenu) {
                bonusScreen = false;
                return;
            }
            super.onKeyPressed(key);
            // soft keys open the pause menu
            if ((key == -21 && !noLevel || key == -22 || key == -11) && (!inGameMenu || remotePaused)) {
                inGameMenu = true;
                pauseQueued = remotePaused;
                remotePaused = false;
                return;
            }
            // While the menu is open it takes every key.
            if (inGameMenu && !remotePaused) {
                mainMenu.handleKeys(GameView.keysHeld, -1);
                return;
            }
            if (inTransition && !inGameMenu) {
                inTransition = false;
                return;
            }
            // The bowling side (or an out batter) only gets bowl and catch input.
            if (match.side != 0 || match.outBall) {
                if (match.side == 1 && !match.catchDone) {
                    // In phase 3 key 5 (or action 8) marks the power meter start at the current
                    // ballHeight.
                    if (match.phase == 3 && (key == 53 || mappedKey == 8)) {
                        powerMeter.setStart(match.ballHeight);
                    }
                    if (match.fielderReady && (GameView.keysHeld & 0x10) != 0) {
                        match.triggerBowl();
                    }
                    // Fire after a drop and before phase 7 records a late catch attempt.
                    if (match.dropped && (GameView.keysHeld & 0x10) != 0 && match.phase < 7) {
                        match.catchTooLate = true;
                        return;
                    }
                }
                return;
            }
            // Pressing 5 in phase 4 starts the timing meter at the ball's distance to the camera,
            // begins the swing (swingFrame 1) and sets aim power to 0.25 until release.
            if (match.phase >= 4 && match.phase < 5 && (key == 53 || mappedKey == 8) && timingMeter.state == 0) {
                timingMeter.setStart(match.ballWorld[1] - Fixed.cameraPos[1]);
                swingFrame = 1;
                match.aimPower = 16384;
            }
            // Direction keys count only while the meter runs and before the impact marker shows.
            if (timingMeter.state <= 0 || match.showImpact) {
                return;
            }
            // Keys 4, 6 and 2 (or actions 2, 5 and 1) set aimShift to -1, 1 and 0.
            if (key == 52 || mappedKey == 2) {
                match.aimShift = -1;
            }
            if (key == 54 || mappedKey == 5) {
                match.aimShift = 1;
            }
            if (key != 50 && mappedKey != 1) {
                return;
            }
            match.aimShift = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onKeyReleased(int key) {
        try {
            super.onKeyReleased(key);
            int mappedKey = -9999;
            try {
                mappedKey = GameView.getKeyAction(key);
            } catch (Exception ignored) {
            }
            // Releasing 5 in phase 4 while batting closes the meter at the ball's current distance
            // and takes the timing as aim power.
            if (match.side == 0 && !match.outBall && match.phase >= 4 && match.phase < 5
                    && (key == 53 || mappedKey == 8)) {
                if (timingMeter.state == 1) {
                    timingMeter.setEnd(match.ballWorld[1] - Fixed.cameraPos[1]);
                }
                // aimPower is read from the meter even when it was not running.
                match.aimPower = timingMeter.getTiming();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -----------------------------------------------------------------------
    // Save / load
    // -----------------------------------------------------------------------

    public static void saveState(DataOutputStream out) {
        try {
            // A record is written only for an active round with no outcome and gameMode below 2;
            // otherwise only a false flag is written.
            if (isRoundActive() && CricketGame2.outcome == 0 && CricketGame2.gameMode < 2) {
                // Layout: flag, 16 ints of match and progress state, 9 ints per side for two
                // sides, then the menu flag; loadState reads the same order.
                out.writeBoolean(true);
                out.writeInt(match.ballPower);
                out.writeInt(match.spinPower);
                out.writeInt(match.scores[0]);
                out.writeInt(match.scores[1]);
                out.writeInt(match.wickets);
                out.writeInt(match.ballsBowled);
                out.writeInt(match.overBalls);
                out.writeInt(match.side);
                out.writeInt(match.bonusMask);
                out.writeInt(match.bonusIndex);
                out.writeInt(match.catchState);
                out.writeInt(levelIndex);
                out.writeInt(LevelData.currentLevel);
                out.writeInt(WorldMapScreen.selectedIndex);
                out.writeInt(CricketGame2.cupIndex);
                out.writeInt(CricketGame2.gameMode);
                for (int w = 0; w < 2; w++) {
                    out.writeInt(MatchSetup.wickets[w]);
                    out.writeInt(MatchSetup.overs[w]);
                    out.writeInt(MatchSetup.runs[w]);
                    out.writeInt(MatchSetup.balls[w]);
                    out.writeInt(MatchSetup.bonus[w]);
                    out.writeInt(MatchSetup.dismissals[w]);
                    out.writeInt(MatchSetup.fours[w]);
                    out.writeInt(MatchSetup.sixes[w]);
                    out.writeInt(MatchSetup.bestScore[w]);
                }
                out.writeBoolean(CricketGame2.inGameMenu);
                return;
            }
            out.writeBoolean(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadState(DataInputStream in) throws IOException {
        try {
            boolean saved = in.readBoolean();
            if (saved) {
                // startLevel(0) clears view and match state first; the fields are then
                // overwritten, including levelIndex.
                startLevel(0);
                match.ballPower = in.readInt();
                match.spinPower = in.readInt();
                match.scores[0] = in.readInt();
                match.scores[1] = in.readInt();
                match.wickets = in.readInt();
                match.ballsBowled = in.readInt();
                match.overBalls = in.readInt();
                match.side = in.readInt();
                match.bonusMask = in.readInt();
                match.bonusIndex = in.readInt();
                match.catchState = in.readInt();
                levelIndex = in.readInt();
                LevelData.currentLevel = in.readInt();
                WorldMapScreen.selectedIndex = in.readInt();
                CricketGame2.cupIndex = in.readInt();
                CricketGame2.gameMode = in.readInt();
                // Level tables are indexed by currentLevel - 1, so the saved level number is
                // 1-based.
                Fixed.levelParams = LevelData.paramTable[LevelData.currentLevel - 1];
                Fixed.levelExtras = LevelData.extraTable[LevelData.currentLevel - 1];
                // Play resumes at phase 0 with the restored counts, before the per-side statistics
                // are read.
                match.setPhase(0);
                for (int w = 0; w < 2; w++) {
                    MatchSetup.wickets[w] = in.readInt();
                    MatchSetup.overs[w] = in.readInt();
                    MatchSetup.runs[w] = in.readInt();
                    MatchSetup.balls[w] = in.readInt();
                    MatchSetup.bonus[w] = in.readInt();
                    MatchSetup.dismissals[w] = in.readInt();
                    MatchSetup.fours[w] = in.readInt();
                    MatchSetup.sixes[w] = in.readInt();
                    MatchSetup.bestScore[w] = in.readInt();
                }
                CricketGame2.inGameMenu = in.readBoolean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the shared array itself, so a caller sees and overwrites the same buffer that other
     * projections use.
     */
    public static int[] getScratchVec() {
        return scratchVec;
    }

    public static Sprite2 getPowerupSprite() {
        return powerupSprite;
    }
}
