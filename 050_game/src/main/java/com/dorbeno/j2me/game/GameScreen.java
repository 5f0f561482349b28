package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.res.FixedMath;
import com.dorbeno.j2me.lib.res.Player;
import com.dorbeno.j2me.lib.res.Sound;
import com.dorbeno.j2me.lib.scene.SceneAsset;
import com.dorbeno.j2me.lib.scene.anim.Animator;
import com.dorbeno.j2me.lib.scene.anim.AnimatorListener;
import com.dorbeno.j2me.lib.scene.node.Layer;
import com.dorbeno.j2me.lib.scene.node.Screen;
import com.dorbeno.j2me.lib.scene.node.Transform;
import com.dorbeno.j2me.lib.sys.Fixed;
import com.dorbeno.j2me.lib.text.Font;
import javax.microedition.lcdui.Image;

/**
 * Screen that also receives animator callbacks. Nearly all of its state is static, so every
 * instance shares it and it outlives dispose().
 */
public class GameScreen extends Screen implements AnimatorListener {
    public static FishSwarm swarm;
    private static Player audio;
    public static SceneAsset mainAsset;
    public static SceneAsset overlayAsset = null;
    private static Sound castSound;
    private static Sound reelSound;
    private static Sound splashSound;
    private static Sound biteSound;
    private static Sound snapSound;
    private static Sound catchSound;
    private static Sound missSound;
    public static Sound menuSound;
    private static Sound tickSound;
    private static Sound bonusSound;
    private static Sound alertSound;
    private static Sound winSound;
    private static Sound loseSound;
    private static Sound bubbleSound;
    public static Transform worldTransform = new Transform();
    private static Transform cameraTransform = new Transform();
    private static Transform[] layerTransforms = new Transform[2];
    private static Transform lightTransform = new Transform();
    private static Transform targetTransform = new Transform();
    public static Layer activeLayer = null;
    private static Layer cursor = new Layer();
    private static Animator introAnimator = new Animator(false);
    private static Animator castAnimator = new Animator(true);
    private static Animator reelAnimator = new Animator(true);
    private static Animator fadeAnimator = new Animator(true);
    private static Animator shakeAnimator = new Animator(true);
    private static Layer hudLayer = new Layer();
    private static Animator titleAnimator = new Animator(false);
    private static Animator bobberAnimator;
    private static Animator lineAnimator;
    public static int gameMode;
    private static int frameCount;
    public boolean started;
    private static int levelIndex;
    private static int stageIndex;
    private static Transform tempTransform;
    public static Transform hookTransform;
    public static String statusText;
    public static boolean paused;
    private int actionTimer = 0;
    private static short[] levelData;
    private static short[][] layerData;
    private static short[] spawnData;
    private static short[] pathData;
    private static short[] angleData;
    private static short[] depthData;
    private static short[][] stageData;
    private static int castSpeed;
    private static int maxCastSpeed;
    private static int minCastSpeed;
    private static int reelSpeed;
    private static int maxLineLength;
    private static int lineStep;
    private static int gravity;
    private static int drag;
    private static int bobberSpeed;
    private static int hookDepth;
    private static int fishSpeed;
    private static int fishTurnSpeed;
    private static int fishAccel;
    private static int fightForce;
    private static int pullForce;
    private static int cameraDistance;
    private static int cameraMaxDistance;
    private static int cameraMinDistance;
    private static int currentCameraDistance;
    private static int cameraHeight;
    private static int cameraMinHeight;
    private static int viewAngle;
    private static int targetViewAngle;
    private static int blendFactor;
    private static int targetBlendFactor;
    private int tickCounter = 0;
    private int physicsTimer = 500;
    private static boolean shaking;
    private int flashTimer = 0;
    private int flashDuration = 150;
    private static boolean flashing;
    private static int screenHeight;
    public static int accelFactor;
    private static Font textStyle;
    public static GameAssets backdrop;
    private int selectedIndex = -1;
    public static int downTime;
    public static int fadeAlpha;
    private static int fadeTarget;
    public static int counterValue;
    public static int cursorX;
    public static int blinkPhase;
    private static boolean confirmed;
    private int touchStartX;
    private int touchStartY;
    private int touchX;
    private int touchY;
    private int dragDeltaX;
    private int dragDeltaY;
    private int touchTime;
    private boolean visible = true;
    private static int cursorDelay;
    private static int counterMax;
    private static int dragOffset;
    private static int scrollOffset;
    private static int messageDuration;
    private static int maxMessages;
    private static int messageTimer;
    private static int messageIndex;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTarget;
    private static int scrollSpeed;
    private static int scale;
    private static int rotation;
    private static final int CAMERA_OFFSET_X;
    private static final int CAMERA_OFFSET_Y;
    private static final int CAMERA_OFFSET_Z;
    private static final int[] CAMERA_OFFSET;
    private static int[] cameraPosition;
    private static int[] viewport;
    private static int shakeTimer;
    private static int shakeIndex;
    private static int shakeAmount;
    public static int score;
    private static boolean scoreChanged;
    private static int[] digits;
    private static int fullTurn;
    protected static boolean debugGrid;
    private static int[][] viewMatrix;
    private static int[][] projectionMatrix;
    private static int focalLength;
    private static int farPlane;
    private static int aspectRatio;
    private static int zoom;
    private static int maxAngle;
    private static int lastAngle;
    private static int[] eyePosition;
    private static int[] lookTarget;
    private static int[] clipRect;
    private Image[] backgroundImages = new Image[5];
    private Image[] spriteFrames = new Image[2];
    public static boolean showHelp;
    private static final int tensionThreshold;
    private static final int fightThreshold;
    private boolean dragging;
    private boolean actionHeld;
    private boolean longPress;
    private int holdTime;
    private static final int exhaustionThreshold;
    private static final int snapThreshold;
    private static final int drawThreshold;
    private static final int hookThreshold;
    private long elapsedStart;
    private static boolean isActive;
    protected static int frameDelay;
    private static String dialogueText;
    private static int dialogueIndex;
    private static String dialogueTitle;
    public static int selectedItem;
    private static int cameraDistanceTarget;
    private int pointerX;
    private int pointerY;
    private int pointerState;
    private static int[] hookOffset;
    public static int[] hookPosition;
    private static int hookState;
    public int lineLength;
    static int[] bobberPosition;
    private static int[] bobberVelocity;
    private static int[] tensionRange;
    private boolean reeling;
    private static int trailLength;
    private static int trailSpacing;
    private static int[] trailX;
    private static int[] trailY;
    private static int[] trailZ;
    private static int trailHead;
    private static int trailCount;
    private static int trailTimer;
    private static int uiAnimPhase;
    private static int[] colorPalette;
    private static short[] _cos;
    private static short[] _sin;
    private static short[] angleTable;
    private int[] waveOffsets;
    private static int boundsLeft;
    private static int boundsRight;
    private static int boundsTop;
    private static int boundsBottom;
    private int[] projectedX;
    private int[] projectedY;
    private int[][] projectedPoints;
    private int[] depthOrder;
    private static int diagonalX;
    private static int diagonalY;
    private static int[] lightDirection;
    private int scrollStart;
    private int scrollEnd;
    private final int lineNameWidth;
    private final Font font;
    private static int depthStep;
    private static int heightStep;
    private int fadeLevel;
    private static int backdropAlpha;
    private static int maxAlpha;
    private static int alphaStep;
    private static int alphaTimer;
    private int[] layerOrder;
    public static String playerName;
    public static int rank;
    private static int displayTime;
    private static int eraseTimer;
    private static String nameBuffer;
    private static int nameCursor;
    private static Image highScoreImage;

    // Tuning values are parsed into fixed-point numbers
    static {
        new Animator(true);
        bobberAnimator = new Animator(true);
        lineAnimator = new Animator(true);
        gameMode = 0;
        frameCount = 0;
        levelIndex = 0;
        stageIndex = 0;
        tempTransform = new Transform();
        hookTransform = new Transform();
        statusText = "";
        paused = false;
        levelData = null;
        // Only the outer arrays are made here. Each row stays null until it is filled, so a row
        // must be checked before it is read.
        layerData = new short[4][];
        spawnData = null;
        pathData = null;
        angleData = null;
        depthData = null;
        stageData = new short[6][];
        castSpeed = Fixed.parse("30");
        maxCastSpeed = Fixed.parse("60");
        minCastSpeed = Fixed.parse("5");
        reelSpeed = Fixed.parse("60");
        maxLineLength = Fixed.parse("400");
        lineStep = Fixed.parse("30");
        gravity = Fixed.parse("16.0");
        drag = Fixed.parse("1.5");
        bobberSpeed = Fixed.parse("7.0");
        hookDepth = Fixed.parse("20.0");
        fishSpeed = Fixed.parse("25");
        fishTurnSpeed = Fixed.parse("7.0");
        fishAccel = Fixed.parse("0.5");
        fightForce = Fixed.parse("4.0");
        pullForce = Fixed.parse("5.0");
        cameraDistance = Fixed.parse("140");
        cameraMaxDistance = Fixed.parse("185");
        cameraMinDistance = Fixed.parse("160");
        // Copies the value parsed just above, 140 in fixed point. It must stay after that line.
        currentCameraDistance = cameraDistance;
        cameraHeight = Fixed.parse("200");
        cameraMinHeight = Fixed.parse("100");
        viewAngle = Fixed.parse("80");
        targetViewAngle = Fixed.parse("80");
        blendFactor = 32768;
        targetBlendFactor = 32768;
        shaking = false;
        flashing = false;
        fadeAlpha = 0;
        fadeTarget = 0;
        counterValue = 0;
        cursorX = 0;
        blinkPhase = 0;
        cursorDelay = Fixed.parse("8");
        counterMax = -1;
        dragOffset = 0;
        scrollOffset = 0;
        messageDuration = 3000;
        maxMessages = 8;
        messageTimer = 0;
        messageIndex = 0;
        scrollX = 0;
        scrollY = 0;
        scrollTarget = 0;
        scrollSpeed = 0;
        scale = FixedMath.ONE;
        rotation = 0;
        // The three final offsets can be assigned only here, once each. They must be set before
        // they are packed into CAMERA_OFFSET below.
        CAMERA_OFFSET_X = Fixed.parse("-40");
        // Taken from FishSwarm when this class initializes, which may force FishSwarm to
        // initialize first.
        CAMERA_OFFSET_Y = FishSwarm.offsetY;
        CAMERA_OFFSET_Z = Fixed.parse("0.0");
        // The array holds copies of the three ints. A later change to FishSwarm.offsetY does not
        // reach it.
        CAMERA_OFFSET = new int[]{CAMERA_OFFSET_X, CAMERA_OFFSET_Y, CAMERA_OFFSET_Z};
        cameraPosition = new int[3];
        viewport = new int[4];
        shakeTimer = 0;
        shakeIndex = -1;
        shakeAmount = 0;
        score = 0;
        scoreChanged = false;
        digits = new int[5];
        fullTurn = 360;
        debugGrid = false;
        viewMatrix = new int[4][4];
        projectionMatrix = new int[4][4];
        focalLength = Fixed.parse("8.5");
        farPlane = Fixed.parse("400.0");
        aspectRatio = Fixed.parse("0.75");
        zoom = FixedMath.ONE;
        // The same full turn is kept in two forms: fullTurn as a plain integer 360, and maxAngle
        // as the fixed-point form of 360. Do not mix them in arithmetic without converting.
        maxAngle = FixedMath.toFixed(360);
        lastAngle = -1;
        eyePosition = new int[3];
        lookTarget = new int[3];
        clipRect = new int[4];
        int[] delays = {200, 200, 200, 200, 200};
        showHelp = false;
        tensionThreshold = Fixed.parse("0.0");
        fightThreshold = Fixed.parse("15.0");
        exhaustionThreshold = Fixed.parse("0.0");
        snapThreshold = Fixed.parse("5.5");
        drawThreshold = Fixed.parse("8.0");
        hookThreshold = Fixed.parse("16");
        isActive = false;
        dialogueText = "";
        dialogueIndex = 0;
        dialogueTitle = "";
        selectedItem = -1;
        // Starts equal to cameraDistance, 140, so it must follow that assignment.
        cameraDistanceTarget = cameraDistance;
        hookOffset = new int[]{Fixed.parse("0.0"), Fixed.parse("-24.0"),
                Fixed.parse("0.0")};
        hookPosition = new int[3];
        hookState = 0;
        bobberPosition = new int[3];
        bobberVelocity = new int[3];
        // Built from the two final thresholds, so it must come after them; Java rejects reading a
        // blank final before it is assigned. It holds 0, then 0.0 and 15.0 in fixed point.
        tensionRange = new int[]{0, tensionThreshold, fightThreshold};
        trailLength = 10;
        int spacingBits = 393216;
        trailSpacing = FixedMath.sqrt(393216);
        // The three trail arrays are parallel and all sized by trailLength, 10. Changing
        // trailLength after this point does not resize them.
        trailX = new int[trailLength];
        trailY = new int[trailLength];
        trailZ = new int[trailLength];
        trailHead = 0;
        trailCount = 0;
        trailTimer = 0;
        uiAnimPhase = 30;
        colorPalette = new int[]{3098, 2115693, 3758651, 11442530, 13193738};
        _cos = null;
        _sin = null;
        angleTable = null;
        boundsLeft = 77891;
        boundsRight = 77891;
        boundsTop = 77891;
        boundsBottom = 77891;
        diagonalX = Fixed.parse("0.71");
        diagonalY = Fixed.parse("0.71");
        lightDirection = new int[3];
        int depthUnits = 3;
        depthStep = FixedMath.toFixed(3);
        int heightUnits = 3;
        heightStep = FixedMath.toFixed(3);
        backdropAlpha = 0;
        maxAlpha = 255;
        alphaStep = 0;
        alphaTimer = 0;
        playerName = null;
        rank = 0;
        displayTime = 3000;
        eraseTimer = 4000;
        // The name starts with a default, padded with trailing spaces.
        nameBuffer = "P1       ";
        nameCursor = 0;
        char[] letters = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
                'U', 'V', 'W', 'X', 'Y', 'Z'};
        highScoreImage = null;
    }

    /**
     * Any nonzero mode counts as running; only mode 0 means idle.
     */
    private static boolean isRunning() {
        return gameMode != 0;
    }

    public final void onShow() {
    }

    /**
     * exitLevel runs on every update, whatever the mode. The cursor work happens only in mode 1.
     */
    public final void update() {
        this.exitLevel();

        if (gameMode == 1) {
            // prepare comes before apply within the same update, so apply works on freshly
            // prepared state.
            cursor.prepare();
            cursor.apply();
        }
    }

    /**
     * Releases audio, shared assets and background images in that order. A throw at any step skips
     * the steps after it. The exception is only printed and never rethrown, so the caller cannot
     * tell that a release failed.
     */
    public final void dispose() {
        try {
            audio.release();
            GameAssets.releaseAll();

            // The bound 5 matches the length of backgroundImages. Dropping the references lets the
            // images be collected once nothing else holds them.
            for (int i = 0; i < 5; i++) {
                this.backgroundImages[i] = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
