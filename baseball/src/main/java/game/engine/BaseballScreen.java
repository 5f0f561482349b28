/*
 * Runs the screen for one batting-and-bowling match. It loads sprite sheets and camera data,
 * projects 3D ball and player positions to screen pixels through a fixed-point view-projection
 * matrix, and paints the field, players, ball, meters, score and prompts each frame; key presses
 * become swing, aim, pitch, catch and pause input. Nearly all state is static and shared with the
 * gameState controller, whose positions, phase (gameState.state) and flags drive both paint and
 * the key handlers. The constructor must run first, because it loads the sheets, camera frames and
 * labels every other method uses. startInning then resets a match, reloads the animations and
 * projects the target corners, and setState prepares each phase.
 */
package game.engine;

import unnamed.FixedMath;

import unnamed.Rect;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Serves as the pause menu's owner, so menu selections come back through onMenuAction.
 */
public final class BaseballScreen extends Screen2 implements KeyHandler {

    // === Menu buttons ===
    public static Menu menu = new Menu();
    
    /**
     * Copied from ScreenManager.textFont in the constructor, so paint can use either one for the
     * same text.
     */
    public static Font font;
    /**
     * Pause-menu items, added to menu in this order; onMenuAction tells them apart by identity,
     * and buildMenus replaces their child labels.
     */
    private static ClippedWidget firstMenuItem = new ClippedWidget(false);
    
    private static ClippedWidget secondMenuItem = new ClippedWidget(true);
    
    private static ClippedWidget thirdMenuItem = new ClippedWidget(true);
    
    private static ClippedWidget fourthMenuItem = new ClippedWidget(true);
    
    public static boolean paused = false;               // --- True while the pause menu is active.
    /**
     * resumePending and resumeQueued are only set from each other (onMenuAction copies
     * resumeQueued into resumePending, keyPressed copies resumePending into resumeQueued), and
     * startInning clears both.
     */
    private static boolean resumePending = false;
    private static boolean resumeQueued = false;
    
    /**
     * Frame indices into bowlerAnim and batterAnim; paint wraps bowlerFrame to 0 once it reaches
     * the sheet's frame count but uses batterFrame as set.
     */
    public static int bowlerFrame = 0;
    public static int batterFrame  = 0;
    
    // === Game state ===
    public  static VehicleController gameState = null;
    public  int      ballSpeedScale = 98304;
    public  int      frameCounter = 0;
    public  int      frameTimer   = 0;
    public  int      pitchDelay   = 500;
    public  boolean  humanTurn    = false;

    /**
     * Sheets that paint draws for each player; only setBowlerFrame and setBatterFrame assign them,
     * picking from bowlerAnims and batterAnims.
     */
    public static SpriteSheet bowlerAnim  = null;
    public static SpriteSheet batterAnim  = null;
    /**
     * Indexed [side slot][pose] in the order loadAnimations fills them: batter swing, celebrate,
     * ouch; bowler run, stand, run-left, run-right, catch, drop, celebrate. Both stay null until
     * the first loadAnimations.
     */
    private static SpriteSheet[][] batterAnims;
    private static SpriteSheet[][] bowlerAnims;
    private static SpriteSheet ballSprite;
    private static SpriteSheet ballShadow;
    public static boolean threeFrameSheet = false;  // --- True if the first batter sheet has 3 frames.
    private static SpriteSheet bailIcon;
    private static SpriteSheet strikeBar;
    private static SpriteSheet scoreBar;
    public static SpriteSheet barArrows;

    /**
     * batterMeter is the vertical swing meter drawn for side 0, pitchMeter the horizontal one
     * drawn for side 1.
     */
    public static Transition batterMeter;
    public static Transition pitchMeter;
    /**
     * Labels reused every frame: paint resets, repositions and lays them out again before each
     * draw, so their bounds hold only the latest layout.
     */
    private static Timeline messageLabel;
    private static Timeline hintLabel;
    private static Timeline countLabel;
    private static Timeline resultLabel;
    /**
     * updateDisplay relays the menu whenever stage differs from this value.
     */
    public int      lastStage  = -1;
    /**
     * Copy of camera 0's eye position, written by resetCamera; drawBallMarkers draws the ball only
     * while its pos[1] is below cameraPos[1].
     */
    private static int[] cameraPos = {0, 0, 0};
    private static boolean cameraDirty = false;
    /**
     * Scratch output of Projection.transformVertex in drawBallMarkers; entries 0 and 1 come back
     * in 16.16 fixed point and the caller rounds them to pixels.
     */
    private static int[] screenPoint = new int[4];
    /**
     * batterScreen keeps the 16.16 result of transformVertex and paint rounds it each frame,
     * whereas setState(0) rounds pitcherScreen to whole pixels in place.
     */
    public static int[] batterScreen = new int[4];
    public static int[] pitcherScreen = new int[4];
    public static int bowlerIndex     = 0;
    public static int batterIndex     = 0;
    public static int timerTicks      = 0;
    public static int deliveryTimer   = 0;
    public static int pitchIndex      = 0;
    public static int swingIndex      = 0;
    public static boolean showScore   = false;      // --- When true, draws the score milestone label.
    private static int[][] viewMatrix = new int[4][4];      // --- 4x4 view matrix (world to camera-space).
    private static int[][] projMatrix = new int[4][4];      // --- 4x4 projection matrix (camera-space to clip-space).
    /**
     * Sheet-name prefix per side, set by loadAnimations to the player name plus a dash.
     */
    private static String[] sidePrefixes = {"", ""};
   
    public static boolean gameOver     = false;     // --- True when no match is being played.
    public static boolean swinging     = false;
    private static int flashTimer     = 327680;      // --- Countdown (FixedMath) driving the resume hint slide-out.
    public static boolean transitioning  = false;
    public static boolean showResults  = true;      // --- True while the match result is shown.
    public  static int   stage        = -1;
    public static boolean ended = false;
    /** Set when the match has ended (or a new one was asked for); GameApp then counts delayMs down
     * and leaves the match. startInning clears it. */
    public static boolean intro = false;
    public static boolean bonusRound = false;
    public static boolean slowAnim = false;
    public static int bowlerFrameCount = 0;
    
    public static AnimationFile gameSprites;
    public static AnimationFile ballSprites;
    
    /**
     * Entries 0 and 1 hold each side's batter file, entries 2 and 3 each side's bowler file;
     * switchSides plays one side's batter file with the other side's bowler file.
     */
    public  static AnimationFile[] animSets   = new AnimationFile[4];

    // === Constructor ===

    public BaseballScreen() 
    {
        // The order here matters. Camera frames must be loaded and scaled before resetCamera,
        // which reads frames[0] and frameCounts[0]. barArrows must be loaded before the meters,
        // whose sizes come from its frames. resultLabel must exist before buildMenus writes its
        // text and bounds. ready is set only after all of this is in place.
        gameState = new VehicleController();
        gameSprites  = new AnimationFile("/game.is.anim", false, false);
        // The cursor and bataim sheets are fetched without keeping the result; only sheets stored
        // in fields are used by this class.
        gameSprites.getSheet("cursor");
        bailIcon   = gameSprites.getSheet("bail-icon");
        strikeBar   = gameSprites.getSheet("ss-bar");
        scoreBar   = gameSprites.getSheet("sb-bar");
        gameSprites.getSheet("bataim");
        barArrows   = gameSprites.getSheet("bar-arrows");
        font       = ScreenManager.textFont;
        ballSprites = new AnimationFile("/balls.is.anim", false, false);
        ballSprite   = ballSprites.getSheet("ball");
        ballShadow   = ballSprites.getSheet("shadow");
        // The returned camera count bounds the scaling loop below.
        int camCount = Projection.loadFrames("/cameras.bin", 0);
        int fovScale = FixedMath.parse("1.28");
        // Scale the loaded camera angles by 1.28 (16.16 fixed point).
        for (int i = 0; i < camCount; i++) {
            int val = Projection.frameCounts[i];
            // Example: an entry of 65536 (1.0) becomes 65536 * 83886 >> 16 = 83886, about 1.28, if
            // parse gives 83886. The long cast keeps the 32-by-32-bit product from overflowing
            // before the shift.
            Projection.frameCounts[i] = ((val ^ fovScale) & 0x8000000) != 0
                    ? -(int) ((long) -val * fovScale >> 16)
                    : (int) ((long) val * fovScale >> 16);
        }
        
        // Has to follow the scaling, since the projection's scale is derived from the scaled
        // frameCounts[0].
        resetCamera();
        gameState.resetPositions();
        messageLabel  = new Timeline();
        // Spans the full width; paint sets its y for the swing or catch feedback lines.
        messageLabel.align = 1;
        messageLabel.lineHeight = ScreenManager.textFont.getHeight() - 1;
        messageLabel.bounds.x = 0;
        messageLabel.bounds.width = (short) screenWidth;

        hintLabel  = new Timeline();
        hintLabel.align = 1;
        hintLabel.lineHeight = font.getHeight();
        // Seven eighths of the width and half the height; paint sets x to a sixteenth of the width
        // and y near mid-screen.
        hintLabel.bounds.width  = (short)(screenWidth * 7 / 8);
        hintLabel.bounds.height  = (short)(screenHeight / 2);

        countLabel  = new Timeline();
        countLabel.align  = 1;
        countLabel.lineHeight = ScreenManager.textFont.getHeight() - 1;
        // Starting at one eighth with three quarters of the width leaves equal margins, so the
        // counter text is centred.
        countLabel.bounds.x = (short)(screenWidth / 8);
        countLabel.bounds.width  = (short)(screenWidth * 3 / 4);
        countLabel.bounds.height  = (short)(screenHeight / 2);

        resultLabel  = new Timeline();
        resultLabel.align  = 1;
        resultLabel.lineHeight = ScreenManager.textFont.getHeight() - 1;
        // Also centred, with a sixteenth on each side; buildMenus sets its height and y so it
        // rests on the bottom edge.
        resultLabel.bounds.x = (short)(screenWidth / 16);
        resultLabel.bounds.width  = (short)(screenWidth * 7 / 8);

        // === Initialise power meter transitions ===
        batterMeter   = new Transition();
        // Vertical meter at x 4, starting a quarter of the way down and half the screen tall, with
        // its width taken from arrow frame 0 less 6 pixels; paint stacks its segments from the
        // bottom up.
        batterMeter.init(4, screenHeight / 4, barArrows.getFrameWidth(0) - 6, screenHeight / 2, 24, false);
        // 983040 / 2 = 491520, which is 7.5 in 16.16, so this meter's speed is seven and a half
        // times pitchMeter's 65536.
        batterMeter.speed = 983040 / 2;
        batterMeter.reset();
        pitchMeter   = new Transition();
        // Horizontal meter half the screen wide, starting a quarter across and a sixth down, with
        // its height taken from arrow frame 2 less 6 pixels; paint lays its segments right to
        // left.
        pitchMeter.init(screenWidth / 4, screenHeight / 6, screenWidth / 2, barArrows.getFrameHeight(2) - 6, 19, true);
        pitchMeter.speed = 65536;
        pitchMeter.reset();
        menu.bounds.width = (short) screenWidth;
        menu.bounds.x      = 0;
        int rowHeight           = TribalGame.rowHeight;
        // Six rows tall and centred vertically. Example: rowHeight 20 on a 320-pixel screen gives
        // height 120 at y 100. updateDisplay repeats this layout when the stage changes.
        menu.bounds.height = (short)(6 * rowHeight);
        menu.bounds.y      = (short)((screenHeight - menu.bounds.height) / 2);

        buildMenus();
        
        menu.addItem(firstMenuItem);
        menu.addItem(secondMenuItem);
        menu.addItem(thirdMenuItem);
        menu.addItem(fourthMenuItem);
        // Clipping is switched off for the third and fourth items after they are added;
        // updateDisplay sets the same flags again.
        thirdMenuItem.clipEnabled = false;
        fourthMenuItem.clipEnabled = false;
        // Being the owner routes menu selections into onMenuAction.
        menu.owner = this;
        menu.layout();
        ready      = true;
        
    }

    /**
     * Rebuilds the four menu labels and the bottom result label from the string table, then
     * restarts flashTimer at 327680 (5.0) so paint shows the bottom-right hint again. Each new
     * label's update runs before menu.refresh. resultLabel must already exist, so the constructor
     * has to run before any call.
     */
    public static void buildMenus() {
        firstMenuItem.child = new TextLabel(ScreenManager.textFont,
                "" + Strings.get(197) + "");
        secondMenuItem.child = new TextLabel(ScreenManager.textFont,
                "" + Strings.get(198) + "");
        thirdMenuItem.child = new TextLabel(ScreenManager.textFont,
                "" + Strings.get(200) + "");
        fourthMenuItem.child = new TextLabel(ScreenManager.textFont,
                "" + Strings.get(201) + "");
        firstMenuItem.child.update();
        secondMenuItem.child.update();
        thirdMenuItem.child.update();
        fourthMenuItem.child.update();
        menu.refresh();
        resultLabel.reset();
        resultLabel.setText(ScreenManager.textFont, ""
                + Strings.get(205) + "");
        // Height is set first, then y, so the label's bottom lands on the screen's bottom edge.
        // Example: text 30 high on a 320-pixel screen gives y 290.
        resultLabel.bounds.height   = resultLabel.textBounds.height;
        resultLabel.bounds.y   = (short)(screenHeight - resultLabel.bounds.height);
        resultLabel.layout();
        flashTimer = 327680;
        
    }

    /**
     * Nothing to prepare when shown; match setup happens in startInning.
     */
    public final void onShow(Screen previous) {}

    /**
     * Reacts to a pause-menu choice by item identity. The second item clears paused. The third and
     * fourth both call GameApp.showMenu, and the third also moves TribalGame from its main menu to
     * the options menu. A queued resume pauses again with resumePending set. Whenever this leaves
     * the screen unpaused, flashTimer restarts at 5.0 so the hint reappears.
     */
    public final void onMenuAction(Screen target, ClippedWidget selected) {
        // --- 'Resume' item closes the pause menu.
        if (selected == secondMenuItem) 
        {
            paused = false;
        }
        
        if (selected == fourthMenuItem) 
        {
            GameApp.showMenu();
        }
        
        if (selected == thirdMenuItem) 
        {
            GameApp.showMenu();
            TribalGame.instance.onScreenEnterWith(TribalGame.mainMenu, TribalGame.optionsMenu);
        }
        
        if (resumeQueued) 
        {
            resumeQueued  = false;
            paused  = true;
            resumePending = true;
        }
        
        if (!paused) 
        {
            flashTimer = 327680;
        }
    }

    // === Side switching ===

    public static void switchSides() 
    {
        // Side 0 plays animation files 0 and 3 (side 0's batter, side 1's bowler) and stops 1 and
        // 2; any other side does the reverse. All four entries must have been loaded by
        // loadAnimations first.
        if (gameState.currentSide == 0) 
        {
            animSets[1].stop();
            animSets[2].stop();
            animSets[0].play();
            animSets[3].play();
            return;
        } 
        
        animSets[0].stop();
        animSets[3].stop();
        animSets[1].play();
        animSets[2].play();
    }

    /**
     * Relays the pause menu at most once per stage change while a match runs. Exceptions are
     * swallowed, and because lastStage is set before the layout, a layout that fails is not
     * retried for that stage.
     */
    public final void updateDisplay() 
    {
        // --- Refresh pause menu when stage changes during gameplay.
        try 
        {
            if (!gameOver && lastStage != stage) 
            {
                lastStage = stage;
                thirdMenuItem.clipEnabled = false;
                fourthMenuItem.clipEnabled = false;
                int rowHeight                 = TribalGame.rowHeight;
                menu.bounds.height = (short)(6 * rowHeight);
                menu.bounds.y      = (short)((screenHeight - menu.bounds.height) / 2);
                menu.layout();
            }
        } 

        catch (Exception e) {}
    }

    // === Inning lifecycle ===

    public static void startInning(int inning) {
        // Resets for a new match, or with -1 for no match. -1 sets gameOver and forces
        // TribalGame.mode to 0. Any other value sets transitioning, so the first key press only
        // clears the start prompt. The method then reloads animations, rebuilds the camera, resets
        // gameState's scores, counters, angles and start positions, and projects the four
        // throwTargets corners into the minX..maxY pixel bounds used by updateScreenLimits.
        // System.gc at the end asks the VM to collect the animation files that loadAnimations
        // released.
        stage   = inning;
        gameOver = (inning == -1);
        showResults    = false;
        showScore = false;
        transitioning  = !gameOver;
        timerTicks = 0;
        paused   = false;
        resumePending = false;
        resumeQueued = false;
        if (gameOver) {
            TribalGame.mode = 0;
        }

        ended = false;
        intro = false;
        // Releases and reloads all four animation files on every call, so no sheet from a previous
        // match is reused.
        loadAnimations();
        resetCamera();
        VehicleController gs = gameState;
        // Mode 2 starts gameState at stage 2. paint then draws 3 - 2 = 1 bail icon, and only on a
        // human turn, and it hides the strike and score bars in that mode.
        if (TribalGame.mode == 2)
        {
            gs.stage = 2;
        } else {
            gs.stage = 0;
        }
        gs.ballsFaced        = 0;
        gs.roundCount      = 0;
        gs.scores[0]   = 0;
        gs.scores[1]   = 0;
        gs.turnCount          = 0;
        gs.currentSide       = 0;
        gs.needsRestart      = false;   // the last match's end asked for a new half; a new match starts with the first
        gs.endDelay        = 3000;
        gs.matchDone      = false;
        // All four angles and tiltOffset start at 32768 (0.5 in 16.16); updateScreenLimits maps a
        // pitchAngle or rollAngle of 0.5 to the middle of the projected target bounds.
        gs.pitchAngle         = 32768;
        gs.rollAngle         = 32768;
        gs.tiltAngle          = 32768;
        gs.yawAngle         = 32768;
        gs.tiltOffset         = 32768;
        // Copied element by element, so later moves of gameState's positions leave hoverTarget and
        // cornerPos untouched.
        gs.startPos[0] = VehicleController.hoverTarget[0];
        gs.startPos[1] = VehicleController.hoverTarget[1];
        gs.startPos[2] = VehicleController.hoverTarget[2];
        gs.prevPos[0] = VehicleController.cornerPos[0];
        gs.prevPos[1] = VehicleController.cornerPos[1];
        gs.prevPos[2] = VehicleController.cornerPos[2];
        gs.penalty  = 0;
        gs.combo = 0;
        gs.setState(0);
        bowlerFrame  = 0;
        batterFrame  = 0;
        // Bounds start inverted (min at the screen size, max at 0) so the first projected corner
        // sets both ends of each range.
        minX = screenWidth;
        maxX = 0;
        minY = screenHeight;
        maxY = 0;

        // === Project the target corners and compute their screen bounds ===
        for (int corner = 0; corner < 4; corner++) 
        {
            // tmpTarget[0] receives the projected corner, with x and y in 16.16 fixed point.
            Projection.transformVertex(tmpTarget[0], throwTargets[corner]);
            // Shifting the magnitude rounds toward zero instead of down: -98304 (-1.5) becomes -1,
            // where a plain >> 16 would give -2.
            int sx = (screenTargets[corner][0] =
                    tmpTarget[0][0] < 0
                    ? -(-tmpTarget[0][0] >> 16)
                    : tmpTarget[0][0] >> 16);
            int sy = (screenTargets[corner][1] =
                    tmpTarget[0][1] < 0
                    ? -(-tmpTarget[0][1] >> 16)
                    : tmpTarget[0][1] >> 16);
            if (sx < minX) minX = sx;
            if (sx > maxX) maxX = sx;
            if (sy < minY) minY = sy;
            if (sy > maxY) maxY = sy;
        }

        System.gc();
    }

    /**
     * True while a match runs and either the result screen is off with a real stage, or a tier has
     * been chosen. && binds before ||, so tierChosen alone passes once gameOver is false.
     * saveState writes a full record only when this holds.
     */
    public static boolean isInPlay() {
        return !gameOver && (!showResults
                && stage != -1 || TribalGame.tierChosen);
    }

    /** Enters the given game phase. */
    public static void setState(int newState) {
        // Clears bit 0x10 of the shared key state on every phase change, so a press latched in an
        // earlier phase is not picked up by keyPressed's catch and throw checks, which test that
        // bit.
        Screen2.keyStates &= -17;
        // Phases 1, 2, 5 and 6 need no preparation, phase 4 only resets its timer, and numbers
        // above 7 are ignored.
        switch (newState) {
            case 0: {
                bowlerFrame  = 0;
                batterFrame  = 0;
                showScore   = false;
                // Phase 0 shows the batter's swing sheet and the bowler's stand sheet, each at
                // frame 0; before the first loadAnimations both calls do nothing.
                setBatterFrame(0, 0);
                setBowlerFrame(1, 0);
                batterMeter.reset();
                pitchMeter.reset();
                resetCamera();
                // Projects the batter at startPos and the bowler at prevPos. Only pitcherScreen is
                // rounded to pixels here; batterScreen stays in 16.16.
                Projection.transformVertex(batterScreen,
                        gameState.startPos);
                Projection.transformVertex(pitcherScreen,
                        gameState.prevPos);
                pitcherScreen[0] = pitcherScreen[0] < 0
                        ? -(-pitcherScreen[0] >> 16)
                        : pitcherScreen[0] >> 16;
                pitcherScreen[1] = pitcherScreen[1] < 0
                        ? -(-pitcherScreen[1] >> 16)
                        : pitcherScreen[1] >> 16;
                // Recomputes aimTarget and the aim edges from the current pitch and roll angles.
                updateScreenLimits();
                if (!gameOver) {
                    // On the last allowed turn outText becomes the last-round label; otherwise it
                    // counts the turns left, including this one. Example: a limit of 5 with
                    // turnCount 2 gives 5 - 2 + 1 = 4 followed by the counter label. When gameOver
                    // is set, outText keeps its old value.
                    if (VehicleController.turnLimits[TribalGame.mode]
                            == gameState.turnCount) {
                        outText = "" + Strings.get(216) + "";  // --- Label for the last round.
                        return;
                    }
                    outText = ""
                            + (VehicleController.turnLimits[TribalGame.mode]
                            - gameState.turnCount + 1) + " " + Strings.get(217) + "";
                    return;
                }
            }
            break;

            case 1:
                return;
            case 2:
                return;

            case 3: {
                // Phase 3 restarts the delivery: indices, frames and deliveryTimer go to 0, and
                // the bowler switches to its run sheet (entry 0).
                pitchIndex           = 0;
                swingIndex            = 0;
                bowlerFrame  = 0;
                batterFrame   = 0;
                deliveryTimer = 0;
                setBowlerFrame(0, 0);
            }
            return;

            case 4:
                deliveryTimer = 0;
                return;

            case 5:
                return;
            case 6:
                return;

            case 7: {
                // A hitQuality above 4 switches the batter to its celebrate sheet (entry 1), but
                // only when one exists. The second argument is the frame: autoPlay always uses 0,
                // and a human hit above 8 uses 1. Example: quality 9 gives frame 1, 6 gives frame
                // 0, and 4 leaves the batter unchanged.
                if (gameState.hitQuality > 4 && batterAnims[gameState.activeSlot][1] != null) {
                    int batterDir;
                    int batterVariant;
                    if (gameState.autoPlay) {
                        batterDir = 1;
                        batterVariant = 0;
                    } else {
                        batterDir = 1;
                        batterVariant = gameState.hitQuality > 8 ? 1 : 0;
                    }
                    setBatterFrame(batterDir, batterVariant);
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Rebuilds the camera from Projection.frames[0], using rows 0 to 2 as the camera axes and row
     * 3 as the eye. It writes the view matrix, a perspective projection between 3 and 50, their
     * product into Projection.matrixA, copies of that product in matrixB and the flat matrixTemp,
     * and the view and clip planes. Every product is a 16.16 multiply done in long and shifted
     * right by 16.
     */
    private static void resetCamera() {
        cameraDirty = false;
        int fovA    = FixedMath.parse("3");
        int fovB    = FixedMath.parse("50");
        // View matrix from the camera axes and eye position.
        int[][] view  = viewMatrix;
        int[]   eye   = Projection.frames[0][3];
        int[]   row1  = Projection.frames[0][0];
        int[]   row2  = Projection.frames[0][1];
        int[]   row3  = Projection.frames[0][2];
        // Each axis becomes a column (row1 into column 0, and so on), so the upper-left 3x3 block
        // is the transpose of the camera axes.
        view[0][0] = row1[0];
        view[1][0] = row1[1];
        view[2][0] = row1[2];
        view[0][1] = row2[0];
        view[1][1] = row2[1];
        view[2][1] = row2[2];
        view[0][2] = row3[0];
        view[1][2] = row3[1];
        view[2][2] = row3[2];
        // Row 3 holds minus the dot product of each axis with the eye, so the eye itself maps to
        // the origin. Example: axis (1, 0, 0) with eye (2, 5, 7) gives -2 in column 0.
        view[3][0] = -((((row1[0] ^ eye[0]) & 0x8000000) != 0
                ? -(int) ((long) -row1[0] * eye[0] >> 16)
                : (int) ((long) row1[0] * eye[0] >> 16))
                + (((row1[1] ^ eye[1]) & 0x8000000) != 0
                ? -(int) ((long) -row1[1] * eye[1] >> 16)
                : (int) ((long) row1[1] * eye[1] >> 16))
                + (((row1[2] ^ eye[2]) & 0x8000000) != 0
                ? -(int) ((long) -row1[2] * eye[2] >> 16)
                : (int) ((long) row1[2] * eye[2] >> 16)));
        view[3][1] = -((((row2[0] ^ eye[0]) & 0x8000000) != 0
                ? -(int) ((long) -row2[0] * eye[0] >> 16)
                : (int) ((long) row2[0] * eye[0] >> 16))
                + (((row2[1] ^ eye[1]) & 0x8000000) != 0
                ? -(int) ((long) -row2[1] * eye[1] >> 16)
                : (int) ((long) row2[1] * eye[1] >> 16))
                + (((row2[2] ^ eye[2]) & 0x8000000) != 0
                ? -(int) ((long) -row2[2] * eye[2] >> 16)
                : (int) ((long) row2[2] * eye[2] >> 16)));
        view[3][2] = -((((row3[0] ^ eye[0]) & 0x8000000) != 0
                ? -(int) ((long) -row3[0] * eye[0] >> 16)
                : (int) ((long) row3[0] * eye[0] >> 16))
                + (((row3[1] ^ eye[1]) & 0x8000000) != 0
                ? -(int) ((long) -row3[1] * eye[1] >> 16)
                : (int) ((long) row3[1] * eye[1] >> 16))
                + (((row3[2] ^ eye[2]) & 0x8000000) != 0
                ? -(int) ((long) -row3[2] * eye[2] >> 16)
                : (int) ((long) row3[2] * eye[2] >> 16)));
        view[0][3] = 0;
        view[1][3] = 0;
        view[2][3] = 0;
        // Column 3 is 0, 0, 0, 1 (65536), so the view matrix leaves w unchanged.
        view[3][3]     = 65536;
        // Perspective projection between the near (3) and far (50) planes.
        int[][] proj       = projMatrix;
        // frameCounts[0] is camera 0's value, already scaled by 1.28 in the constructor; rot << 15
        // >> 16 halves it.
        int rot            = Projection.frameCounts[0];
        int fovScale       = 49152;
        // cotTerm is FixedMath.sin at half of rot plus 4194304 divided by FixedMath.sin at half of
        // rot, kept in 16.16 because the numerator is shifted left 16 first. If the divisor's sin
        // is 0 the division throws.
        int cotTerm        = (int) (((long) FixedMath.sin((int) ((long) rot << 15 >> 16) + 4194304) << 16)
                / FixedMath.sin((int) ((long) rot << 15 >> 16)));
        // Dividing by 49152 (0.75) makes the x scale one and a third times the y scale: a cotTerm
        // of 65536 gives 87381.
        int scaleTerm      = (int) (((long) cotTerm << 16) / fovScale);
        // far / (far - near) in 16.16. With 3 and 50 parsed as 196608 and 3276800, this is 3276800
        // * 65536 / 3080192 = 69719, about 1.064.
        int depthTerm      = (int) (((long) fovB << 16) / (fovB - fovA));
        proj[0][0] = scaleTerm;
        proj[0][1] = 0;
        proj[0][2] = 0;
        proj[0][3] = 0;
        proj[1][0] = 0;
        proj[1][1] = cotTerm;
        proj[1][2] = 0;
        proj[1][3] = 0;
        proj[2][0] = 0;
        proj[2][1] = 0;
        proj[2][2] = depthTerm;
        // A 1 in row 2, column 3 copies camera-space depth into w, which supplies the perspective
        // divide.
        proj[2][3]  = 65536;
        proj[3][0] = 0;
        proj[3][1] = 0;
        // -near * far / (far - near): with the numbers above, -(69719 * 3) = -209157, about -3.19.
        proj[3][2]  = -(((depthTerm ^ fovA) & 0x8000000) != 0
                ? -(int) ((long) -depthTerm * fovA >> 16)
                : (int) ((long) depthTerm * fovA >> 16));
        proj[3][3] = 0;
        // Combined view-projection matrix.
        int[][] left  = projMatrix;
        // The product takes the view matrix as the left factor: row i of the result is view row i
        // multiplied by each projection column.
        int[][] right = viewMatrix;
        int[][] res   = Projection.matrixA;
        for (int i = 0; i < 4; i++) {
            res[i][0] = (((right[i][0] ^ left[0][0]) & 0x8000000) != 0
                    ? -(int) ((long) -right[i][0] * left[0][0] >> 16)
                    : (int) ((long) right[i][0] * left[0][0] >> 16))
                    + (((right[i][1] ^ left[1][0]) & 0x8000000) != 0
                    ? -(int) ((long) -right[i][1] * left[1][0] >> 16)
                    : (int) ((long) right[i][1] * left[1][0] >> 16))
                    + (((right[i][2] ^ left[2][0]) & 0x8000000) != 0
                    ? -(int) ((long) -right[i][2] * left[2][0] >> 16)
                    : (int) ((long) right[i][2] * left[2][0] >> 16))
                    + (((right[i][3] ^ left[3][0]) & 0x8000000) != 0
                    ? -(int) ((long) -right[i][3] * left[3][0] >> 16)
                    : (int) ((long) right[i][3] * left[3][0] >> 16));
            res[i][1] = (((right[i][0] ^ left[0][1]) & 0x8000000) != 0
                    ? -(int) ((long) -right[i][0] * left[0][1] >> 16)
                    : (int) ((long) right[i][0] * left[0][1] >> 16))
                    + (((right[i][1] ^ left[1][1]) & 0x8000000) != 0
                    ? -(int) ((long) -right[i][1] * left[1][1] >> 16)
                    : (int) ((long) right[i][1] * left[1][1] >> 16))
                    + (((right[i][2] ^ left[2][1]) & 0x8000000) != 0
                    ? -(int) ((long) -right[i][2] * left[2][1] >> 16)
                    : (int) ((long) right[i][2] * left[2][1] >> 16))
                    + (((right[i][3] ^ left[3][1]) & 0x8000000) != 0
                    ? -(int) ((long) -right[i][3] * left[3][1] >> 16)
                    : (int) ((long) right[i][3] * left[3][1] >> 16));
            res[i][2] = (((right[i][0] ^ left[0][2]) & 0x8000000) != 0
                    ? -(int) ((long) -right[i][0] * left[0][2] >> 16)
                    : (int) ((long) right[i][0] * left[0][2] >> 16))
                    + (((right[i][1] ^ left[1][2]) & 0x8000000) != 0
                    ? -(int) ((long) -right[i][1] * left[1][2] >> 16)
                    : (int) ((long) right[i][1] * left[1][2] >> 16))
                    + (((right[i][2] ^ left[2][2]) & 0x8000000) != 0
                    ? -(int) ((long) -right[i][2] * left[2][2] >> 16)
                    : (int) ((long) right[i][2] * left[2][2] >> 16))
                    + (((right[i][3] ^ left[3][2]) & 0x8000000) != 0
                    ? -(int) ((long) -right[i][3] * left[3][2] >> 16)
                    : (int) ((long) right[i][3] * left[3][2] >> 16));
            res[i][3] = (((right[i][0] ^ left[0][3]) & 0x8000000) != 0
                    ? -(int) ((long) -right[i][0] * left[0][3] >> 16)
                    : (int) ((long) right[i][0] * left[0][3] >> 16))
                    + (((right[i][1] ^ left[1][3]) & 0x8000000) != 0
                    ? -(int) ((long) -right[i][1] * left[1][3] >> 16)
                    : (int) ((long) right[i][1] * left[1][3] >> 16))
                    + (((right[i][2] ^ left[2][3]) & 0x8000000) != 0
                    ? -(int) ((long) -right[i][2] * left[2][3] >> 16)
                    : (int) ((long) right[i][2] * left[2][3] >> 16))
                    + (((right[i][3] ^ left[3][3]) & 0x8000000) != 0
                    ? -(int) ((long) -right[i][3] * left[3][3] >> 16)
                    : (int) ((long) right[i][3] * left[3][3] >> 16));
        }
        // cameraA takes column 2 of the view matrix, which is row3, the axis the projection uses
        // for depth.
        Projection.cameraA[0] = right[0][2];
        Projection.cameraA[1] = right[1][2];
        Projection.cameraA[2] = right[2][2];
        Projection.translation[0]  = eye[0];
        Projection.translation[1]  = eye[1];
        Projection.translation[2]  = eye[2];
        // The view plane shares the cameraA array as its normal, and its distance is the eye's dot
        // product with that normal, so the plane passes through the eye.
        Plane plane = Projection.viewPlane;
        int[] origin = Projection.translation;
        int[] normal = Projection.cameraA;
        plane.normal = normal;
        plane.distance = (((origin[0] ^ normal[0]) & 0x8000000) != 0
                ? -(int) ((long) -origin[0] * normal[0] >> 16)
                : (int) ((long) origin[0] * normal[0] >> 16))
                + (((origin[1] ^ normal[1]) & 0x8000000) != 0
                ? -(int) ((long) -origin[1] * normal[1] >> 16)
                : (int) ((long) origin[1] * normal[1] >> 16))
                + (((origin[2] ^ normal[2]) & 0x8000000) != 0
                ? -(int) ((long) -origin[2] * normal[2] >> 16)
                : (int) ((long) origin[2] * normal[2] >> 16));
        // matrixB receives an element-by-element copy of the combined matrix in matrixA.
        int[][] invTmp = Projection.matrixB;
        int[][] invSrc = Projection.matrixA;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                invTmp[i][j] = invSrc[i][j];
            }
        }

        // clipPlane shares viewPlane's normal array, so a later write to cameraA moves both
        // planes; the distance is copied by value.
        Projection.clipPlane.normal = Projection.viewPlane.normal;
        Projection.clipPlane.distance = Projection.viewPlane.distance;
        // Flattens matrixB row by row: element [i][j] lands at index i * 4 + j, so [2][3] goes to
        // 11.
        int[] temp = Projection.matrixTemp;
        int[][] srcInv = Projection.matrixB;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                temp[(i << 2) + j] = srcInv[i][j];
            }
        }

        // Kept for drawBallMarkers, which compares the ball's pos[1] with the eye's.
        cameraPos[0] = Projection.frames[0][3][0];
        cameraPos[1] = Projection.frames[0][3][1];
        cameraPos[2] = Projection.frames[0][3][2];
    }

    /**
     * Derives the aim point and two aim edges from pitchAngle and rollAngle. aimTarget[0] is
     * (pitchAngle - 0.5) * 154926 >> 16, about 2.36 times the offset, so 0.5 gives 0 and 1.0 gives
     * 77463. leftEdge moves from maxX at pitchAngle 0 to minX at 1.0 across the projected target
     * bounds, and rightEdge does the same over minY..maxY with rollAngle.
     */
    public static void updateScreenLimits() {
        gameState.aimTarget[0] =
            ((gameState.pitchAngle - 32768 ^ 0x25d2e) & 0x8000000) != 0
            ? -(int) (-(gameState.pitchAngle - 32768) * 154926L >> 16)
            : (int) ((gameState.pitchAngle - 32768) * 154926L >> 16);
        // y is centerTarget's plus 65536 (1.0), and z is centerTarget's unchanged.
        gameState.aimTarget[1]
            = VehicleController.centerTarget[1] + 65536;
        gameState.aimTarget[2]
            = VehicleController.centerTarget[2];

        // Example: minX 40, maxX 120 and pitchAngle 32768 give (32768 * 80) >> 16 = 40, so
        // leftEdge = 80, the midpoint. The int product stays in range while pitchAngle is within
        // 0..1.0 and the span is under 32768 pixels.
        leftEdge  = (65536 - gameState.pitchAngle) * (maxX - minX);
        leftEdge = minX + (leftEdge < 0 ? -(-leftEdge >> 16)
                : leftEdge >> 16);
        
        rightEdge = (65536 - gameState.rollAngle) * (maxY - minY);
        rightEdge = minY + (rightEdge < 0 ? -(-rightEdge >> 16)
                : rightEdge >> 16);
    }

    /**
     * Draws one frame in layers, later ones over earlier ones: sky and ground, ball markers
     * interleaved with bowler and batter by depth, phase hints, score, bail icons, both power
     * meters, the strike and score bars, then either the end-of-match text or the round banner and
     * feedback, and last the start label, pause menu or bottom-right hint. Besides label layouts
     * and the score cache, it changes showHint, flashTimer, bowlerFrame,
     * pitchMeter.selectedSegment and the clip flag.
     */
    public final void paint(Graphics g) {

        painting = false;
        
        // A clipped sprite draw can leave a clip set, as SpriteSheet.clipActive reports; widening
        // the clip to twice the screen size keeps the fills whole. The same check is repeated
        // before each later fill.
        if (SpriteSheet.clipActive) 
        {
            g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
            SpriteSheet.clipActive = false;
        }
        int horizonY = screenHeight >> 1;
        // stage indexes the five-entry colour tables, so paint needs stage in 0..4.
        // startInning(-1) leaves it at -1, which paints with entry 0.
        int colourStage = stage < 0 ? 0 : stage;
        // The upper half gets the stage's top colour and the rest its bottom colour; on an odd
        // height such as 321, horizonY is 160 and the lower part is 161 rows.
        g.setColor(topColors[colourStage]);
        g.fillRect(0, 0, screenWidth, horizonY);
        g.setColor(bottomColors[colourStage]);
        g.fillRect(0, horizonY, screenWidth, screenHeight - horizonY);

        // --- Draw the players and the ball in depth order.
        if (gameState.state <= 8)
        {
            // The ball is drawn at one of four depths set by pos[1]. Below prevPos[1] it is drawn
            // before the bowler, so it appears under it. Between prevPos[1] and startPos[1] it
            // goes between bowler and batter. Above startPos[1] it goes after the batter, split at
            // centerTarget[1]. Markers appear only from phase 4 on.
            if (gameState.state >= 4
                    && gameState.pos[1] < gameState.prevPos[1]) 
            {
                drawBallMarkers(g);
            }        
    
            if (bowlerAnim != null) 
            {
                // Wraps an index that is past the end of the current sheet, such as one left over
                // from a sheet with more frames.
                if (bowlerFrame >= bowlerAnim.frameCount) 
                {
                    bowlerFrame = 0;
                }
                // Anchors the bowler at bottom centre: half the frame width left and the full
                // height up from pitcherScreen, which is already in pixels.
                int bodyX = bowlerAnim.getFrameWidth(bowlerFrame) >> 1;
                int bodyY = bowlerAnim.getFrameHeight(bowlerFrame);
                bowlerAnim.draw(g, bowlerFrame, pitcherScreen[0] - bodyX, pitcherScreen[1] - bodyY);
            }
            
            if (gameState.state >= 4 
                    && gameState.pos[1] > gameState.prevPos[1]
                    && (gameState.pos[1] < gameState.startPos[1])) 
            {
                drawBallMarkers(g);
            }
            
            if (batterAnim != null) 
            {
                // batterScreen is still in 16.16, so it is rounded toward zero here. The sprite
                // hangs up from that point and is shifted left by only an eighth of its width.
                int batterX = batterScreen[0] < 0
                        ? -(-batterScreen[0] >> 16)
                        : batterScreen[0] >> 16;
                int batterY = batterScreen[1] < 0
                        ? -(-batterScreen[1] >> 16)
                        : batterScreen[1] >> 16;
                int frameHeight = batterAnim.getFrameHeight(batterFrame);
                int batterOffsetX = batterAnim.getFrameWidth(batterFrame) >> 3;
                batterAnim.draw(g, batterFrame, batterX - batterOffsetX, batterY - frameHeight);
            }
    
            if (gameState.state >= 4
                    && gameState.pos[1] > gameState.startPos[1]
                    && gameState.pos[1] < VehicleController.centerTarget[1]) {
                drawBallMarkers(g);
            }
 
            if (gameState.state >= 4
                    && gameState.pos[1] > VehicleController.centerTarget[1]) {
                drawBallMarkers(g);
            }
            // Batting hints appear only for side 0 in phases 3 and 4, two font heights above
            // mid-screen.
            if (gameState.currentSide == 0 
                    && gameState.state >= 3 
                    && gameState.state <= 4) 
            {
                int textY         = (screenHeight >> 1) - (font.getHeight() << 1);

                if (gameState.state == 3) 
                {
                    // The tilt is doubled, its whole part taken, reduced by 1 when positive and
                    // clamped to 0..1 to pick the hint. Example: tilt 98304 (1.5) doubles to
                    // 196608, whole part 3, minus 1 gives 2, clamped to 1. Tilt 16384 (0.25) gives
                    // 0, and any negative tilt clamps to 0.
                    int tiltRaw    = gameState.getTiltValue() << 1;
                    int absTilt    = tiltRaw < 0 ? -(-tiltRaw >> 16) : tiltRaw >> 16;
                    int directionSign   = absTilt > 0 ? absTilt - 1 : absTilt;
                    if (directionSign < 0) directionSign = 0;
                    else if (directionSign > 1) directionSign = 1;
    
                    int hintTextIndex = directionSign;
                    int originX    = 0 + (screenWidth >> 4);
                    hintLabel.reset();
                    hintLabel.bounds.x = (short) originX;
                    hintLabel.bounds.y = (short) textY;
                    hintLabel.setText(font, getHintText(hintTextIndex));
                    hintLabel.layout();
                    hintLabel.paint(g);
                } 
                else if (gameState.state == 4 
                        && gameState.stateTime < 32768) 
                {
                    // Phase 4 shows hint 1 only while stateTime is under 32768 (0.5).
                    hintLabel.reset();
                    hintLabel.bounds.x = (short) (screenWidth >> 4);
                    hintLabel.bounds.y = (short) textY;
                    hintLabel.setText(font, getHintText(1));
                    hintLabel.layout();
                    hintLabel.paint(g);
                }
            }
        }
        if (gameState.state >= 9 
                || gameState.state <= 8) 
        {

            // The score text and its width are rebuilt only when the sum of both scores changes,
            // and lastScoreSum starting at -1 forces the first build. The side now playing is
            // listed first.
            int currentTotal = gameState.scores[0] 
                    + gameState.scores[1];
            if (currentTotal != lastScoreSum) 
            {
                scoreText = "" + gameState.scores[gameState.currentSide]
                        + "-" + gameState.scores[1 - gameState.currentSide];
                scoreBox.width = ScreenManager.textFont.measure(scoreText);
                scoreBox.height   = ScreenManager.textFont.getHeight();
                lastScoreSum = currentTotal;
            }
            
            // Right-aligned with a 4-pixel margin at the top edge.
            int drawX = screenWidth - scoreBox.width - 4;

            ScreenManager.textFont.drawString(g, scoreText, drawX, 0, textAnchor);
        }

        if (gameState.currentSide == 0 
                && gameState.state == 3) 
        {
            // In phase 3 on side 0 the turn counter shows only while the doubled tilt's whole part
            // is positive, as in the hint logic above; prompts 209 and 210 then appear depending
            // on this screen's humanTurn.
            int tiltRaw   = gameState.getTiltValue() << 1;
            int absTilt   = tiltRaw < 0 ? -(-tiltRaw >> 16) : tiltRaw >> 16;
            if (absTilt > 0) {
                countLabel.reset();
                countLabel.bounds.y  = (short)(screenHeight / 6 - (ScreenManager.textFont.getHeight() >> 1));
                countLabel.setText(ScreenManager.textFont, outText);
                countLabel.layout();
                countLabel.paint(g);
                if (gameState.playerPrompt && humanTurn) 
                {
                    String youStrikeText = "" + Strings.get(209) + "";
                    // The - -30 adds 30, placing the prompt 30 pixels below two thirds of the
                    // height; the side 1 prompts further down sit at exactly two thirds.
                    drawCentered(g, ScreenManager.textFont, youStrikeText, (screenHeight << 1) / 3 - -30);
                }
                if (gameState.cpuPrompt && !humanTurn) 
                {
                    String popUpStrikeText = "" + Strings.get(210) + "";
                    drawCentered(g, ScreenManager.textFont, popUpStrikeText, (screenHeight << 1) / 3 - -30);
                }
            }
        }

        if (gameState.currentSide == 1 && gameState.state == 2) 
        {
            // On side 1 in phase 2 the counter sits a quarter of the way down and is hidden when
            // gameOver is set, while the prompts below appear either way.
            if (!gameOver) 
            {
                countLabel.reset();
                countLabel.bounds.y = (short) ((screenHeight >> 2) - (ScreenManager.textFont.getHeight() >> 1) - 8);
                countLabel.bounds.y  = (short)((screenHeight >> 2) - (ScreenManager.textFont.getHeight() >> 1));
                countLabel.setText(ScreenManager.textFont, outText);
                countLabel.layout();
                countLabel.paint(g);
            }

            if (gameState.playerPrompt && humanTurn) 
            {
                String youStrikeText = "" + Strings.get(209) + "";
                drawCentered(g, ScreenManager.textFont, youStrikeText, (screenHeight << 1) / 3);
            }
            if (gameState.cpuPrompt && !humanTurn) 
            {
                String popUpStrikeText = "" + Strings.get(210) + "";
                drawCentered(g, ScreenManager.textFont, popUpStrikeText, (screenHeight << 1) / 3);
            }
        }

        if ((gameState.state >= 11
                || gameState.state <= 8) 
                && !showResults) 
        {
            // Bail icons appear in phases up to 8, or from 11, while results are hidden: 3 -
            // gameState.stage icons, or none when stage is 2 or more on a non-human turn. Each
            // icon is a third of the frame width, and they step leftward four widths apart.
            // Example: iconWidth 10 on a 240-pixel screen puts them at x 210, 170 and 130.
            int iconWidth  = bailIcon.getFrameWidth(0) / 3;
            if (gameState.stage < 2 || humanTurn) 
            {
                int maxBails = 3;
                for (int b = 0; b < maxBails - gameState.stage; b++) 
                {
                    int drawX  = screenWidth - ((b + 1) * iconWidth << 2) + iconWidth;
                    bailIcon.draw(g, 0, drawX, ScreenManager.textFont.getHeight());
                }
            }
        }

        if (gameState.state <= 7 
                && !showResults) 
        {

            // --- Draw pitch meter across the width of the screen.
            if (gameState.currentSide == 1 
                    && gameState.state >= 2) 
            {
                // Meters show only up to phase 7 with results hidden; this one is for side 1 from
                // phase 2.
                Transition transition = pitchMeter;
                if (SpriteSheet.clipActive) 
                {
                    g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                    SpriteSheet.clipActive = false;
                }
                g.setColor(0);
                g.fillRect(transition.bounds.x, transition.bounds.y,
                        transition.bounds.width, transition.bounds.height);
                Rect br = transition.bounds;
                if (SpriteSheet.clipActive) 
                {
                    g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                    SpriteSheet.clipActive = false;
                }
                g.setColor(-16777216);

                // Three-pixel bands above and below the bar, each with a line one pixel inside,
                // frame the meter; arrow frames 2 and 3 sit just outside its left and right ends.
                g.fillRect(br.x, br.y - 3, br.width, 3);
                g.fillRect(br.x, br.y + br.height, br.width, 3);
                g.setColor(-8158333);

                g.drawLine(br.x, br.y - 2, br.x + br.width, br.y - 2);
                g.drawLine(br.x, br.y + br.height + 1, br.x + br.width, br.y + br.height + 1);
                
                barArrows.draw(g, 2, br.x - barArrows.getFrameWidth(2), br.y - 3);
                barArrows.draw(g, 3, br.x + br.width, br.y - 3);

                if (SpriteSheet.clipActive) 
                {
                    g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                    SpriteSheet.clipActive = false;
                }
                // getValue times the segment count, both in 16.16, gives the segment under the
                // marker, clamped to 0..segmentCount - 1 and stored in selectedSegment. Example:
                // with 19 segments and a value of 32768 (0.5), 32768 * 1245184 >> 16 = 622592,
                // whose whole part is 9.
                int meterWidthPx = transition.getValue();
                int target   = (meterWidthPx ^ (transition.segmentCount < 0
                        ? -(-transition.segmentCount << 16) : transition.segmentCount << 16));
                int fpScaled   = (target & 0x8000000) != 0
                        ? -(int) ((long) -meterWidthPx
                        * (transition.segmentCount < 0 ? -(-transition.segmentCount << 16) : transition.segmentCount << 16)
                        >> 16)
                        : (int) ((long) meterWidthPx
                        * (transition.segmentCount < 0 ? -(-transition.segmentCount << 16) : transition.segmentCount << 16)
                        >> 16);
                int numSegments = fpScaled < 0 ? -(-fpScaled >> 16) : fpScaled >> 16;
                int filledSegment  = numSegments < 0 ? 0 : numSegments > transition.segmentCount - 1
                        ? transition.segmentCount - 1 : numSegments;

                transition.selectedSegment = filledSegment;
                // Segment 0 is drawn at the right end, so index 9 of 19 lands at x + (19 - 9 - 1)
                // * segmentStep, nine steps in. Only the selected segment gets the highlight
                // colour.
                for (int seg = 0; seg < transition.segmentCount; seg++) 
                {

                    int segColour;
                    if (seg != filledSegment) 
                    {
                        segColour = 3092271;
                    } 
                    
                    else 
                    {
                        segColour = 65280;
                    }
                    
                    g.setColor(segColour);
                    g.fillRect(transition.bounds.x + (transition.segmentCount
                            - seg - 1) * transition.segmentStep,
                            transition.bounds.y, transition.segmentStep,
                            transition.bounds.height);
                }
            }

            // --- Draw batter meter along the height at the side of the screen.
            if (gameState.currentSide == 0 
                    && gameState.state >= 3) 
            {
                // Drawn for side 0 from phase 3, with the same frame turned upright: bands on the
                // left and right, arrow frames 0 and 1 above and below.
                Transition transition = batterMeter;
                if (SpriteSheet.clipActive) 
                {
                    g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                    SpriteSheet.clipActive = false;
                }
                g.setColor(0);
                g.fillRect(transition.bounds.x, transition.bounds.y, transition.bounds.width, transition.bounds.height);
                Rect meterRect = transition.bounds;
                if (SpriteSheet.clipActive) {
                    g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                    SpriteSheet.clipActive = false;
                }
                
                g.setColor(-16777216);
                g.fillRect(meterRect.x - 3, meterRect.y, 3, meterRect.height);
                g.fillRect(meterRect.x + meterRect.width, meterRect.y, 3, meterRect.height);
                g.setColor(-8158333);
                g.drawLine(meterRect.x - 2, meterRect.y, 
                        meterRect.x - 2, meterRect.y + meterRect.height);
                g.drawLine(meterRect.x + meterRect.width + 1,
                        meterRect.y, meterRect.x + meterRect.width + 1,
                        meterRect.y + meterRect.height);
                barArrows.draw(g, 0, meterRect.x - 3,
                meterRect.y - barArrows.getFrameHeight(0));
                barArrows.draw(g, 1,
                        meterRect.x - 3,
                        meterRect.y + meterRect.height);

                if (SpriteSheet.clipActive) 
                {
                    g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                    SpriteSheet.clipActive = false;
                }

                // Scaled the same way as the pitch meter but clamped to 0..segmentCount, because
                // here the value counts filled segments instead of naming one. Example: with 24
                // segments, a value of 16384 (0.25) gives 6, filling segments 0 to 5.
                int meterWidthPx  = transition.getValue();
                int target   = (meterWidthPx ^ (transition.segmentCount < 0
                        ? -(-transition.segmentCount << 16) : transition.segmentCount << 16));
                int fpScaled   = (target & 0x8000000) != 0
                        ? -(int) ((long) -meterWidthPx
                        * (transition.segmentCount < 0 ? -(-transition.segmentCount << 16) : transition.segmentCount << 16)
                        >> 16)
                        : (int) ((long) meterWidthPx
                        * (transition.segmentCount < 0 ? -(-transition.segmentCount << 16) : transition.segmentCount << 16)
                        >> 16);
                int numSegments = fpScaled < 0 ? -(-fpScaled >> 16) : fpScaled >> 16;
                int filledSegment  = numSegments < 0 ? 0 : numSegments > transition.segmentCount
                        ? transition.segmentCount : numSegments;
                
                for (int seg = 0; seg < transition.segmentCount; seg++) 
                {
                    
                    int segColour;
                    // Colour priority: meter state 3 paints every segment in one colour. Otherwise
                    // filled segments come next. Unfilled segments get the mistimed or waiting
                    // colour in phases below 3, and in phase 3 until stateTime passes 147456
                    // (2.25). All other unfilled segments get the idle colour.
                    if (transition.state == 3) 
                    {
                        segColour = 16711680;
                    } else if (seg < filledSegment) 
                    {
                        segColour = 65280;
                    } 
                    else if (gameState.state <= 3
                            && (gameState.state != 3
                            || gameState.stateTime <= 147456)) 
                    {
                        if (gameState.mistimed) 
                        {
                            segColour = 16711680;
                        } 
                        else 
                        {
                            segColour = 6225920;
                        }
                    } 
                    else 
                    {
                        segColour = 4144959;
                    }
                    
                    g.setColor(segColour);
                    // Segment 0 sits at the bottom, so the fill grows upward.
                    g.fillRect(transition.bounds.x,
                            transition.bounds.y + (transition.segmentCount
                            - seg - 1) * transition.segmentStep,
                            transition.bounds.width, transition.segmentStep);
                }
            }
        }

        if (gameState.state >= 12
                || gameState.state <= 8) 
        {
            if (TribalGame.mode != 2) 
            {
                // The strike bar is hidden in mode 2. Frame 0 is the outline; frame 1 is clipped
                // to penalty tenths of its width; at penalty 10 on a human turn, frame 2 is drawn
                // whole instead. Example: a frame 60 wide with penalty 4 shows 24 pixels.
                int barTop     = screenHeight - 4 - strikeBar.getFrameHeight(0);
                int fillTop = barTop + 9;
                strikeBar.draw(g, 0, 2, barTop - 2);
                
                if (gameState.penalty == 10 && humanTurn) 
                {
                    strikeBar.draw(g, 2, 19, fillTop - 2);
                } 
                
                else 
                {
                    int fillWidth = strikeBar.getFrameWidth(1) * gameState.penalty / 10;
                    int[] clipRect = {
                        19, fillTop - 2,
                        fillWidth,
                        strikeBar.getFrameHeight(1)
                    };
                    strikeBar.drawClipped(g, 1, 19,
                            fillTop - 2, clipRect);
                }
            }
        }

        if (gameState.state >= 13 
                || gameState.state <= 8) 
        {
            if (TribalGame.mode != 2) 
            {
                // Same scheme at the top-left using combo: a combo of 10 on a human turn draws
                // frame 2, and otherwise frame 1 is clipped to combo tenths of its width.
                scoreBar.draw(g, 0, 2, 2);

                if (gameState.combo == 10 && humanTurn) 
                {
                    scoreBar.draw(g, 2, 21, 6);
                } 
                else 
                {
                    int fillWidth = scoreBar.getFrameWidth(1)
                            * gameState.combo / 10;
                    int[] clipRect = {
                        21, 6,
                        fillWidth,
                        scoreBar.getFrameHeight(1)
                    };
                    scoreBar.drawClipped(g, 1, 21, 6, clipRect);
                }
            }
        }

        if (showResults) 
        {
            // End-of-match text appears only while results show and a match exists. Mode 2 at
            // gameState.stage 2 gets two lines. Other modes show string 239 when scores[0] is at
            // least scores[1], so a tie takes that branch. Everything else shows string 240,
            // including mode 2 at any other stage.
            if (!gameOver) 
            {
                if (TribalGame.mode == 2
                        && gameState.stage == 2) 
                {
                    String okText = "" + Strings.get(237) + "";
                    drawCentered(g, font, okText, screenHeight >> 1);
                    
                    String passText = "" + Strings.get(238) + "";
                    drawCentered(g, font, passText, font.getHeight() + (screenHeight >> 1));                    
                } 
                
                else if (TribalGame.mode != 2
                        && gameState.scores[0] 
                        >= gameState.scores[1]) 
                {
                    String playerWinText = ""
                            + Strings.get(239) + "";
                    drawCentered(g, font, playerWinText, screenHeight >> 1);
                } 
                else 
                {
                    String tryAgainText = ""
                            + Strings.get(240) + "";
                    drawCentered(g, font, tryAgainText, screenHeight >> 1);
                }
            }
        } 
        else 
        {
            // --- Draw the round result banner.
            if (gameState.state >= 7) 
            {
                // bannerY minus half the height is always 0, so the banner is painted at the top
                // edge from phase 7 on.
                int bannerY = screenHeight >> 1;
                Timeline transition = bannerLabel;
                transition.bounds.y = (short)(bannerY
                        - (screenHeight >> 1));
                transition.paint(g);
                
            } else if (gameState.currentSide == 1
                    && gameState.catchable && gameState.velocity[2] <= 0 
                    || gameState.missedCatch || gameState.mode == 1) 
            {

                // && binds before ||: the catch prompt needs side 1, catchable and a non-positive
                // velocity[2], but missedCatch or mode 1 alone also reach here. Mode 1 shows
                // string 189; otherwise missedCatch picks 218 over 219. The shift applies to
                // screenHeight minus the font height, which centres the line vertically.
                if (gameState.mode == 1) 
                {
                    String exitDoorText = ""
                            + Strings.get(189) + "";
                    drawCentered(g, font, exitDoorText,
                            screenHeight - font.getHeight() >> 1);
                } 
                else 
                {
                    String playAgainText = ""
                            + Strings.get(218) + "";
                    drawCentered(g, ScreenManager.textFont, gameState.missedCatch
                            ? playAgainText
                            : (""
                            + Strings.get(219) + ""), screenHeight - ScreenManager.textFont.getHeight() >> 1);
                }

            }
            // Feedback lines sit 12 pixels above three quarters of the height.
            int msgY       = (screenHeight * 3
                    >> 2) - 12;
            if (gameState.currentSide == 0) 
            {
                // For a human batter from phase 3, outside mode 4, the first set flag in the order
                // noBall, lateSwing, earlySwing, mistimed picks two strings joined by a space. The
                // label is laid out every frame but painted only when showHint is true, as decided
                // at the end of the previous paint.
                if (!gameState.autoPlay 
                        && gameState.state >= 3
                        && gameState.mode != 4
                        && (gameState.noBall || gameState.lateSwing 
                        || gameState.earlySwing || gameState.mistimed)) 
                {
                    String iceReason = "";
                    String iceCall   = "";
                    if (gameState.noBall) 
                    {
                        iceReason = ""
                                + Strings.get(229) + "";
                        iceCall   = "" + Strings.get(230)
                                + "";
                    } 
                    else if (gameState.lateSwing) 
                    {
                        iceReason = ""
                                + Strings.get(231) + "";
                        iceCall   = ""
                                + Strings.get(232) + "";
                    } 
                    else if (gameState.earlySwing) 
                    {
                        iceReason = ""
                                + Strings.get(233) + "";
                        iceCall   = ""
                                + Strings.get(234) + "";
                    } 
                    else if (gameState.mistimed) 
                    {
                        iceReason = ""
                                + Strings.get(235) + "";
                        iceCall   = "" + Strings.get(236) + "";
                    }
                    
                    messageLabel.reset();
                    messageLabel.bounds.y  = (short) msgY;
                    messageLabel.setText(ScreenManager.textFont, iceReason
                            + " " + iceCall);
                    messageLabel.layout();
                    if (showHint) 
                    {
                        messageLabel.paint(g);
                    }
                }
            } 
            else if (!gameState.humanTurn 
                    && gameState.state >= 3 
                    && gameState.missedCatch) 
            {
                // On side 1, when gameState's humanTurn is off and a catch was missed from phase 3
                // on, thrown takes precedence over dropped, and when neither is set, strings 224
                // and 225 are shown.
                String iceReason;
                String iceCall;
                if (gameState.thrown) 
                {
                    iceReason = "" + Strings.get(220) + "";
                    iceCall = "" + Strings.get(221) + "";
                } 
                else if (gameState.dropped) 
                {
                    iceReason = "" + Strings.get(222) + "";
                    iceCall   = "" + Strings.get(223) + "";
                } 
                else 
                {
                    iceReason = "" + Strings.get(224) + "";
                    iceCall   = "" + Strings.get(225) + "";
                }
                
                messageLabel.reset();
                messageLabel.bounds.y  = (short) msgY;
                messageLabel.setText(ScreenManager.textFont, iceReason + " " + iceCall);
                messageLabel.layout();
                if (showHint) 
                {
                    messageLabel.paint(g);
                }
            }
            if (gameState.state == 0) 
            {
                // Phase 0 shows a ready line chosen by side. After stateTime passes 98304 (1.5),
                // with no match end, pause or start prompt, resultLabel is shown as well.
                int readyY     = screenHeight - font.getHeight() >> 1;
                int trSaveIdx = gameState.currentSide;
                String readyText;
                switch (trSaveIdx) 
                {
                    case 0:
                        readyText = "" + Strings.get(226) + "";
                        break;
                    case 1:
                        readyText = "" + Strings.get(215) + "";
                        break;
                    default:
                        readyText = "";
                        break;
                }
                drawCentered(g, font, readyText, readyY);
                if (gameState.stateTime > 98304
                        && !gameOver && !paused 
                        && !transitioning) 
                {
                    resultLabel.paint(g);
                }
            }
            if (showScore 
                    && humanTurn) 
            {
                // The milestone entry is score / 50 - 1. Example: 120 gives index 1, "100"; scores
                // under 50 give -1, and 400 or more give 7 or above; both of those show nothing.
                int fpPoints = gameState.scores[gameState.currentSide];
                int labelIndex = fpPoints / 50 - 1;
                if (labelIndex < scoreLabels.length && labelIndex >= 0) 
                {
                    drawCentered(g, font, scoreLabels[labelIndex],
                            (screenHeight * 3 >> 2) - (font.getHeight() >> 1));
                }
            }
        }

        if (transitioning) 
        {
            // While transitioning, resultLabel is drawn on top as the start prompt that keyPressed
            // dismisses.
            resultLabel.paint(g);
        }
        
        // When phase 7 outlasts stateDuration during live play, resultLabel is shown and showHint
        // goes false, hiding the feedback message on the next frame; any other frame turns
        // showHint back on.
        if (gameState.state == 7
                && gameState.stateTime > gameState.stateDuration
                && !gameOver && !paused 
                && !transitioning && !showResults) 
        {
            resultLabel.paint(g);
            showHint = false;
        } 
        else 
        {
            showHint = true;
        }
        
        if (paused) 
        {
            // While paused, the menu is drawn last and the method returns, so the bottom-right
            // hint is skipped and flashTimer stops counting.
            ClippedWidget selected = (ClippedWidget)menu.items.elementAt(menu.selected);
            TribalGame.paintItems(g, menu);
            menu.paint(g);
            return;
        }
        
        if (!transitioning && flashTimer > 0) 
        {
            // flashTimer counts down by GameMidlet.elapsed and stops at 0. During its last 65536
            // (1.0) the hint slides down by up to one font height. Example: flashTimer 16384 with
            // a 16-pixel font gives (49152 * 16) >> 16 = 12 pixels lower.
            flashTimer  = (flashTimer -= GameMidlet.elapsed) > 0 ? flashTimer : 0;
            int breatheOffset = 0;
            if (flashTimer < 65536) 
            {
                int t = 65536 - flashTimer;
                breatheOffset = t
                        * ScreenManager.textFont.getHeight();
                breatheOffset = breatheOffset < 0
                        ? -(-breatheOffset >> 16)
                        : breatheOffset >> 16;
            }
            String resumeHint = "" + Strings.get(204) + "";
            String text = resumeHint;
            Font fnt = ScreenManager.textFont;
            int   py       = breatheOffset;
            // Right-aligned against the bottom edge before the slide offset is added.
            short hintX    = fnt.measure(text);
            short hintY    = fnt.getHeight();
            fnt.drawString(g, text, (short)(screenWidth - hintX), (short)(screenHeight - hintY + py), textAnchor);
        }
    }

    /**
     * Centres str horizontally; the shift applies to screenWidth minus the text width. Example: a
     * 240-pixel screen with text 100 wide gives x 70. y is passed unchanged with textAnchor.
     */
    public static void drawCentered(Graphics g, Font font, String str, int y) {
        short tw = font.measure(str);
        font.drawString(g, str, screenWidth - tw >> 1, y, textAnchor);
    }

    /**
     * Maps paint's clamped tilt index to string 227 or 228; any other value gives an empty string.
     */
    private static final String getHintText(int direction) {
        switch (direction) {
            case 0:
                return "" + Strings.get(227) + "";
            case 1:
                return "" + Strings.get(228) + "";
            default:
                return "";
        }
    }

    private static void drawBallMarkers(Graphics g) {
        // Mode 1 (a catch) hides both the ball and its shadow.
        if (gameState.mode == 1) 
        {
            return;
        }
        
        // Ball and shadow appear only while the ball's pos[1] is below the camera's cameraPos[1].
        if (gameState.pos[1] < cameraPos[1]) 
        {
            // The shadow is the ball projected onto the ground.
            tmpScreen[0] = gameState.pos[0];
            // tmpScreen[2] is never written here, so it keeps its default 0; both sprites are
            // centred on their projected points.
            tmpScreen[1] = gameState.pos[1];
            Projection.transformVertex(screenPoint, tmpScreen);
            int shadowX = screenPoint[0] < 0
                    ? -(-screenPoint[0] >> 16)
                    : screenPoint[0] >> 16;
            int shadowY = screenPoint[1] < 0
                    ? -(-screenPoint[1] >> 16)
                    : screenPoint[1] >> 16;
            ballShadow.draw(g,
                    0,
                    shadowX - (ballShadow.getFrameWidth(0) >> 1),
                    shadowY - (ballShadow.getFrameHeight(0) >> 1));

            // The ball is projected and drawn after the shadow, so it sits on top.
            Projection.transformVertex(screenPoint, gameState.pos);
            int targetX = screenPoint[0] < 0
                    ? -(-screenPoint[0] >> 16)
                    : screenPoint[0] >> 16;
            int targetY = screenPoint[1] < 0
                    ? -(-screenPoint[1] >> 16)
                    : screenPoint[1] >> 16;
            ballSprite.draw(g,
                    0,
                    targetX - (ballSprite.getFrameWidth(0) >> 1),
                    targetY - (ballSprite.getFrameHeight(0) >> 1));
        }
    }

    /**
     * Handles a press in a fixed order, each step returning early. It ignores keys while a repaint
     * is pending or the end-of-match delay runs, lets any key clear the start prompt, passes the
     * key to Screen2, pauses on key -22 or -11, and routes keys to the menu while paused. Only
     * after that does it apply batting or fielding input. Exceptions are swallowed, so a failing
     * step just drops the key.
     */
    public final void keyPressed(int keyCode) 
    {
        try 
        {
            if (GameApp.repaintPending) 
            {
                return;
            }
            // --- Ignore keys while the end-of-match delay runs.
            if (showResults && gameState.endDelay >= 0) 
            {
                return;
            }
            int action = -9999;
            try 
            {
                // If toGameAction throws, action stays -9999, which matches no game action, while
                // the numeric key codes still work.
                action = Screen2.toGameAction(keyCode);
            } 
            catch (Exception e) {}
            // --- Any key dismisses the start prompt.
            if (transitioning && !paused) 
            {
                // The key that clears the start prompt is consumed and reaches neither Screen2 nor
                // the game logic.
                transitioning = false;
                return;
            }
            // Screen2 sees the key before the pause and game checks below.
            super.keyPressed(keyCode);
            if ((keyCode == -22 || keyCode == -11) 
                    && (!paused || resumePending))
            {
                // Pausing copies resumePending into resumeQueued and clears resumePending, so
                // onMenuAction can restore the pending state on the next menu choice.
                paused     = true;
                resumeQueued    = resumePending;
                resumePending   = false;
                return;
            }
            
            if (paused && !resumePending) 
            {
                // While paused and not pending a resume, keys go only to the menu, passed as
                // Screen2's key bits with -1.
                menu.handleKeys(Screen2.keyStates, -1);
                return;
            }
            
            if (gameState.currentSide == 0 
                    && !gameState.autoPlay) 
            {
                if (gameState.state >= 3 
                        && gameState.state < 5 
                        && (keyCode == 53 || action == Canvas.FIRE)) 
                {
                    // Key 5 or FIRE in phases 3 and 4 starts the batter meter from the ball's
                    // pos[1] offset from originPos[1]. This happens only when the meter is idle
                    // and, in phase 3, after stateTime passes 147456 (2.25). Pressing earlier, or
                    // again while the meter runs, marks the swing mistimed. A started swing shows
                    // defaultBatterFrame and sets swingPower to 16384 (0.25) until release.
                    if (batterMeter.state == 0
                            && (gameState.state != 3 || gameState.stateTime > 147456)) 
                    {
                        batterMeter.startFrom(gameState.pos[1]
                                - VehicleController.originPos[1]);
                        batterFrame = defaultBatterFrame;
                        gameState.swingPower = 16384;
                        gameState.mistimed = false;
                    } 
                    else 
                    {
                        gameState.mistimed = true;
                    }
                }
                
                // While the meter runs and the aim is not locked, key 4 or LEFT aims -1, key 6 or
                // RIGHT aims 1, and key 2 or UP aims 0.
                if (batterMeter.state > 0 
                        && !gameState.aimLocked) 
                {
                    if (keyCode == 52 || action == 2) 
                    {
                        gameState.aimDirection = -1;
                    }
                    if (keyCode == 54 || action == 5) 
                    {
                        gameState.aimDirection = 1;
                    }
                    if (keyCode == 50 || action == 1) 
                    {
                        gameState.aimDirection = 0;
                    }
                }
            } 
            else if (gameState.currentSide == 1 
                    && !gameState.humanTurn) 
            {
                // On the fielding side, key 5 or FIRE (action 8) in phase 3 starts the pitch meter
                // from stateTime.
                if (gameState.state == 3
                        && (keyCode == 53 || action == 8)) 
                {
                    pitchMeter.startFrom(gameState.stateTime);
                }
                
                if (gameState.catchable 
                        && (Screen2.keyStates & 0x10) != 0) 
                {
                    // A catch counts only when pos[1] lies strictly between prevPos[1] and 458752
                    // (7.0) beyond it; any other distance, including 0, is a drop. Example: 196608
                    // (3.0) catches and 524288 (8.0) drops.
                    int distance = gameState.pos[1] - gameState.prevPos[1];
                    boolean highBall = distance < 458752 && distance > 0;
                    if (highBall) 
                    {
                        gameState.caught = true;
                    } 
                    else 
                    {
                        gameState.dropped = true;
                    }
                }
                
                // After a missed catch, bit 0x10 before phase 7 marks the ball thrown, which paint
                // reports with strings 220 and 221.
                if (gameState.missedCatch 
                        && (Screen2.keyStates & 0x10) != 0 
                        && gameState.state < 7) 
                {
                    gameState.thrown = true;
                }
            }
        } 
        catch (Exception e) {}
    }

    /**
     * Finishes a swing on release. For a human batter in phases 3 and 4, key 5 or FIRE ends a
     * running meter (state 1) at the ball's current offset, then swingPower takes the meter's
     * value. swingPower is set even when the meter was not running, so it copies whatever the
     * meter holds. Exceptions are swallowed.
     */
    public final void keyReleased(int keyCode) 
    {
        try 
        {
            // Screen2 sees the release first here, unlike keyPressed, where the ignore checks and
            // start prompt come before it.
            super.keyReleased(keyCode);
            
            int action = -9999;
            
            try 
            {
                action = Screen2.toGameAction(keyCode);
            } 
            
            catch (Exception e) {}
            if (gameState.currentSide == 0 
                    && !gameState.autoPlay) 
            {
                if (gameState.state >= 3 
                        && gameState.state < 5 
                        && (keyCode == 53 || action == 8)) 
                {
                    if (batterMeter.state == 1) 
                    {
                        batterMeter.startTo(gameState.pos[1]
                                - VehicleController.originPos[1]);
                    }
                    
                    gameState.swingPower = batterMeter.getValue();
                }
            }
        } 
        
        catch (Exception e) {}
    }

    /**
     * Writes true followed by the match record when isInPlay holds, and otherwise only false. The
     * record is 13 ints and then one boolean, in exactly this order, so a reader must follow it
     * field for field; with the flag that makes 1 + 52 + 1 = 54 bytes. An exception stops writing
     * silently and can leave a partial record in the stream.
     */
    public static void saveState(DataOutputStream out) {
        try {
            if (isInPlay()) {
                out.writeBoolean(true);
                out.writeInt(gameState.penalty);
                out.writeInt(gameState.combo);
                out.writeInt(gameState.scores[0]);
                out.writeInt(gameState.scores[1]);
                out.writeInt(gameState.stage);
                out.writeInt(gameState.turnCount);
                out.writeInt(gameState.roundCount);
                out.writeInt(gameState.currentSide);
                // This screen's stage, as opposed to gameState.stage written above.
                out.writeInt(stage);
                out.writeInt(TribalGame.matchIndex);
                out.writeInt(TribalGame.level);
                out.writeInt(TribalGame.tier);
                out.writeInt(TribalGame.mode);
                out.writeBoolean(TribalGame.tierChosen);
            } else {
                out.writeBoolean(false);
            }
        } catch (Exception ex) {}
    }

    /**
     * Selects bowler sheet dir for gameState.idleSlot and sets the frame; before loadAnimations
     * fills bowlerAnims it does nothing. dir follows loadAnimations' order (0 run, 1 stand, 4
     * catch and so on) and must be 0..6. The frame is not checked here; paint wraps it.
     */
    public static void setBowlerFrame(int dir, int frame) 
    {
        if (bowlerAnims == null) 
        {
            return;
        }

        bowlerIndex = dir;
        bowlerFrame      = frame;
        bowlerAnim  = bowlerAnims[gameState.idleSlot][bowlerIndex];
    }

    /**
     * Batter counterpart using gameState.activeSlot, where dir 0 is swing, 1 celebrate and 2 ouch.
     * paint does not wrap batterFrame, so the frame must be valid for the chosen sheet.
     */
    public static void setBatterFrame(int dir, int frame) 
    {
        if (batterAnims == null) 
        {
            return;
        }
        batterIndex = dir;
        batterFrame      = frame;
        batterAnim  = batterAnims[gameState.activeSlot][batterIndex];
    }

    /**
     * Reloads both sides' batter and bowler animation files, releasing earlier ones first, and
     * fills batterAnims and bowlerAnims. Both sides use the same name, so both files of each kind
     * come from the same path. Sheet names join the prefix, the role and the pose with dashes.
     */
    public static void loadAnimations() 
    {

        String playerName  = "alex";
        String firstFile   = "alex";
        
        sidePrefixes[0]
                = playerName + "-";
        String secondFile = playerName;
        sidePrefixes[1]
                = playerName + "-";

        batterAnims = new SpriteSheet[2][3];
        bowlerAnims = new SpriteSheet[2][7];

        for (int s = 0; s < 2; s++) 
        {
            if (animSets[s] != null) 
            {
                animSets[s].stop();
                animSets[s].release();
                animSets[s] = null;
            }
            
            // Batter files go in entries 0 and 1, named "/batter_" followed by the side's file
            // name.
            animSets[s] = new AnimationFile(
                    "/batter_" + ((s == 0) ? firstFile : secondFile) 
                    + ".is.anim", false, false);
            String batterPrefix = "batting";

            batterAnims[s][0] = animSets[s].getSheet(
                    sidePrefixes[s] + batterPrefix + "-swing");
            batterAnims[s][1] = animSets[s].getSheet(
                    sidePrefixes[s] + batterPrefix + "-celebrate");
            batterAnims[s][2] = animSets[s].getSheet(
                    sidePrefixes[s] + batterPrefix + "-ouch");
        }

        // Fill missing batter sheets from the other side.
        for (int s = 0; s < 2; s++) 
        {
            // Only batter sheets get this fallback. A missing bowler sheet stays null, and paint
            // skips a null bowlerAnim.
            for (int f = 0; f < 3; f++) 
            {
                if (batterAnims[s][f] == null) 
                {
                    batterAnims[s][f] = batterAnims
                            [1 - s][f];
                }
            }
        }

        for (int s = 0; s < 2; s++) 
        {
            if (animSets[s + 2] != null) 
            {
                animSets[s + 2].stop();
                animSets[s + 2].release();
                animSets[s + 2] = null;
            }
            
            AnimationFile.current = null;
            String bowlerPrefix = "bowler";
            // Bowler files go in entries 2 and 3, so entry s + 2 belongs to side s.
            animSets[s + 2] = new AnimationFile(
                    "/"
                    + bowlerPrefix + "_"
                    + ((s == 0) ? firstFile : secondFile) 
                    + ".is.anim", false, false);

            bowlerAnims[s][0] = animSets[s
                    + 2].getSheet(
                    sidePrefixes[s] + bowlerPrefix + "-run");
            bowlerAnims[s][1] = animSets[s
                    + 2].getSheet(
                    sidePrefixes[s] + bowlerPrefix + "-stand");
            bowlerAnims[s][2] = animSets[s
                    + 2].getSheet(
                    sidePrefixes[s] + bowlerPrefix + "-run-left");
            bowlerAnims[s][3] = animSets[s
                    + 2].getSheet(
                    sidePrefixes[s] + bowlerPrefix + "-run-right");
            bowlerAnims[s][4] = animSets[s
                    + 2].getSheet(
                    sidePrefixes[s] + bowlerPrefix + "-catch");
            bowlerAnims[s][5] = animSets[s
                    + 2].getSheet(
                    sidePrefixes[s] + bowlerPrefix + "-drop");
            bowlerAnims[s][6] = animSets[s
                    + 2].getSheet(
                    sidePrefixes[s] + bowlerPrefix + "-celebrate");
        }

        // Reads side 0's swing sheet without a null check, so at least one side's file must
        // provide a swing sheet.
        threeFrameSheet = batterAnims[0][0].frameCount
                == 3;
    }

    /**
     * Round result banner, painted at the top edge from phase 7 on while results are hidden.
     */
    static Timeline bannerLabel   = new Timeline();
    /**
     * Labels for every 50 points from 50 to 350; paint picks index score / 50 - 1.
     */
    private static final String[] scoreLabels = {
        "50", "100", "150", "200",
        "250", "300", "350"
    };
    /**
     * Cached score text and its size, rebuilt only when the score total differs from lastScoreSum.
     */
    private String scoreText;
    private Rect scoreBox = new Rect(0, 0, 0, 0);
    /**
     * Pixel bounds of the four projected throwTargets corners, set by startInning and read by
     * updateScreenLimits.
     */
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    /**
     * Turn counter text set by setState(0) and drawn through countLabel.
     */
    private static String outText;
    private int lastScoreSum  = -1;
    /**
     * Four world corners in 16.16: x at ±49152 (±0.75), y fixed at 851968 (13.0), z at 31129 or
     * 113049 (about 0.475 and 1.725). startInning projects them to find the screen rectangle they
     * cover.
     */
    private static int[][] throwTargets = {
        {-49152, 851968, 31129},
        {49152, 851968, 31129},
        {49152, 851968, 113049},
        {-49152, 851968, 113049}
    };
    /**
     * Rounded pixel x and y of each corner, filled by startInning.
     */
    private static int[][] screenTargets = new int[4][2];
    /**
     * Set at the end of each paint and read by the next, so feedback visibility lags by one frame.
     */
    private boolean showHint    = true;
    /**
     * Output buffer for transformVertex in startInning; only row 0 is used.
     */
    private static int[][] tmpTarget   = new int[2][4];
    /**
     * Shadow source point: entries 0 and 1 are overwritten on each draw, and entry 2 keeps its
     * default 0.
     */
    private static int[] tmpScreen   = new int[3];
    /**
     * Set by updateScreenLimits: leftEdge is a pixel x within minX..maxX, rightEdge a pixel y
     * within minY..maxY.
     */
    private static int leftEdge;
    private static int rightEdge;
    /**
     * Entry n of topColors fills the upper half and entry n of bottomColors the lower half for
     * stage n.
     */
    private static final int[] topColors ={ 
        3964352,
            15296331,
            16447468,
            3176910,
            10351615
    };
    private static final int[] bottomColors ={ 
        9025859,
            12764598,
            15776097,
            15458625,
        14714699
        };
    private boolean painting = false;
    /**
     * Frame the batter shows when keyPressed starts a swing.
     */
    private static int defaultBatterFrame = 1;
    static {
        int[] zero3D = {0, 0, 65536};
    }

}
