/*
 * Runs the basketball match screen: it loads the game, effect and HUD sprite banks, keeps all
 * match state in 16.16 fixed-point fields, and acts as the listener for its own pause menu. The
 * constructor builds the menu and calls resetRound, which puts players, ball, energy and timers
 * back to their starting values. startLevel picks the level image and character names and then
 * calls resetRound again. Per-character tables are indexed by GameApp.tempPair[0] and tempPair[1].
 * The static state code is shared by every instance and read through isIdleState and isEndState.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ColorBlend;
import unnamed.GameScreen;
import unnamed.GameView;
import unnamed.GroupSprite;
import unnamed.ImageBank;
import unnamed.Listener;
import unnamed.Menu;
import unnamed.PlatformInfo;
import unnamed.Screen;
import unnamed.SpriteSheet;

public final class GameScene extends Screen implements Listener {

    private static Image sprite;
    /**
     * Top speed in whole units; power starts at maxSpeed << 16 (200 << 16 = 13107200), and
     * maxValue and displayLevel are derived from it when the class or object is set up.
     */
    private static int maxSpeed = 200;

    private static int frameCounter2 = 0;
    /**
     * Computed once when the class loads, so with maxSpeed at 200 it is 195; later changes to
     * maxSpeed do not update it.
     */
    private static int maxValue = maxSpeed - 5;

    /**
     * Pause menu that holds the GroupSprite entries added in the constructor; onSelect compares
     * the chosen item by reference against these fields.
     */
    private Menu input = new Menu();
    private GroupSprite backButton = new GroupSprite(false);
    private GroupSprite effectsA = new GroupSprite(true);
    private GroupSprite effectsB = new GroupSprite(true);
    private GroupSprite attackTimer = new GroupSprite(true);
    private GroupSprite cheatWinItem = new GroupSprite(true);
    private GroupSprite musicButton = new GroupSprite(true);
    private GroupSprite effectsD = new GroupSprite(true);
    private GroupSprite effectsE = new GroupSprite(true);
    private GroupSprite bottomSegments = new GroupSprite(true);
    private GroupSprite effectsG = new GroupSprite(true);

    private ImageBank gameSprites;
    private ImageBank body2;
    private ImageBank hudSprites;
    private SpriteSheet ballSprite;
    private SpriteSheet ballShadowSprite;
    private SpriteSheet body;

    private SpriteSheet arrowSprite;
    private SpriteSheet energyBarSprite;
    private SpriteSheet centerSprite;
    private SpriteSheet arrowSprite2;

    /**
     * Four rows of six cells; each row has a nonzero value only in column 4.
     */
    private int[][] gridCells = new int[][]{
            {0, 0, 0, 0, 11, 0},
            {0, 0, 0, 0, 10, 0},
            {0, 0, 0, 0, 10, 0},
            {0, 0, 0, 0, 10, 0}};

    /**
     * Static match state shared by all instances. isIdleState returns true for -1, 2, 3, 5 and 6,
     * isEndState only for 5, and resetRound and startLevel set it to 0.
     */
    static int state = -1;
    private int offsetX = GameScreen.scaleXToPixels(30);

    private int frameCounter;
    private int lastTick = GameScreen.scaleXToPixels(10);
    /**
     * Scrollable width: the scaled 300-unit court, minus the visible screen width, minus the
     * lastTick margin.
     */
    private int courtWidth = GameScreen.scaleXToPixels(300) - GameScreen.width - lastTick;
    private int marginY = GameScreen.scaleXToPixels(5);

    private int hoopHeight = GameScreen.scaleXToPixels(64);
    private static int centerX = GameScreen.scaleXToPixels(150);
    private static int centerY = GameScreen.scaleYToPixels(150);
    private static int goalLeftX = GameScreen.scaleXToPixels(70);

    private static int goalRightX = GameScreen.scaleXToPixels(236);
    private static int edgeOffsetX = GameScreen.scaleXToPixels(24);
    private static int courtRightX = GameScreen.scaleXToPixels(276);
    /**
     * Starts equal to centerY, the scaled 150 on the vertical axis.
     */
    private static int baseY = centerY;

    private static int bottomBound = GameScreen.scaleYToPixels(300);
    private static int hoopX = GameScreen.scaleXToPixels(125);
    private static int gaugeY = GameScreen.scaleYToPixels(40);
    private static int boardWidth = GameScreen.scaleXToPixels(54);
    private static int boardHeight = GameScreen.scaleYToPixels(32);
    /**
     * Two player positions in 16.16 fixed point; resetRound puts them at scaled x 70 and 220, both
     * at y 270.
     */
    private int[] posX = new int[2];
    private int[] posY = new int[2];

    /**
     * Four energy values in 16.16 fixed point; resetRound fills each with 6553600, which is 100 <<
     * 16.
     */
    private int[] energy = new int[4];

    private int bounceCount2 = 0;
    private int bounceFlag = 0;
    private int[] jumpCharge = new int[2];
    private int[] counts = new int[2];
    /**
     * Starts at 200 << 16 and is reset to that value in resetRound; the cheatWinItem menu action
     * sets it to 0.
     */
    private int power = maxSpeed << 16;

    private int frameTimer = 65536;
    private int playerSide;
    private int ballWorldX;
    private int ballWorldY;
    private int startX;
    private int startY;
    private int flightTime;

    private int shotTimer;
    private int gravityFactor;

    private int comboCount2;
    /**
     * Fixed-point constants parsed from decimal text, so 0.3 becomes about 0.3 * 65536.
     */
    private int gravity = FixedMath.parse("0.3");
    private int phase;
    private int[] trailX = new int[2];
    private int[] trailY = new int[2];
    private int facing = 1;

    private int hitCount2;
    /**
     * Parsed as 80.0 in fixed point here, but resetRound overwrites it with the integer part of
     * the opponent's rankTexts entry, so afterwards it holds a plain integer.
     */
    private int maxPowerValue = FixedMath.parse("80");
    private int driftSpeed = FixedMath.parse("80");
    private int flashTime = FixedMath.parse("80");
    private int accelX = FixedMath.parse("112");
    private int accelY = FixedMath.parse("35");
    private int sliderY = FixedMath.parse("45");
    private int difficulty = 1;
    private int hitCount;
    private int missCount;
    private int fireCooldown;
    private int bonusTimer;

    private int pauseTimer;
    private int countdown;
    private int bounceCount;
    private int comboCount;
    private boolean isScored;
    private int aimTimer;
    private boolean descending;
    private int dragX;
    private int currentAction;
    private int currentAction2;
    private boolean firePressed;
    private boolean canAct;
    /**
     * Seven small signed offsets; the sequence stops once it reaches frame index 6.
     */
    private int[] bounceTable = {0, -2, 1, 2, -2, 3, -1};
    private int frameIndex;
    private int nextHit;
    private int countdown2 = 3;
    private boolean bouncing;
    private boolean invulnerable;
    /**
     * Starts true, and resetRound sets it to true again. While it is true, playSound returns
     * without starting music.
     */
    private boolean gameOver = true;

    private boolean isMusicOn;
    private boolean advanceReady;
    private boolean isVibrating;

    /**
     * Static menu flags that outlive any single GameScene. onSelect sets them, and the fadeTimer2,
     * restartToast and introTimer checks can clear them again.
     */
    private static boolean isShootPressed = false;
    private static boolean dirtyFlagA = false;
    private static boolean dirtyFlagB = false;

    private boolean animating = true;
    private int bounceScale;
    private int bounceStep = FixedMath.parse("0.6");

    private int mode;

    public static int gameMode = 0;

    private static String rankTextA = "";
    private static String rankTextB = "";
    private static int levelNumber = 1;

    private SpritePlayer animator;
    private SpritePlayer celebrationAnim;

    /**
     * Eight-entry per-character tables, one slot per animationNames entry, indexed by
     * GameApp.tempPair values; keyStrings and rankTexts hold numbers as text for FixedMath.parse.
     */
    private static int[] attackChance = {40, 40, 80, 90, 60, 50, 60, 70};
    private static int[] chargeChance = {20, 18, 20, 12, 13, 17, 15, 10};
    private static int[] hitChance = {75, 80, 45, 25, 40, 45, 65, 30};
    private static int[] maxWaits = {50, 30, 35, 50, 55, 15, 20, 35};
    private static int[] baseSpeeds = {50, 52, 54, 50, 50, 50, 55, 50};
    private static String[] keyStrings = {"75", "85", "55", "60", "70", "65", "65", "70"};
    private static String[] rankTexts = {"62", "72", "52", "72", "62", "72", "58", "72"};
    private static int[] bonusValues = {10, 0, 20, 0, 8, -3, 0, 12};
    private static int[] accuracyValues = {90, 95, 97, 95, 97, 93, 92, 93};
    /**
     * Resource names that loadAnimation passes to SpritePlayer.load; tempPair[0] selects the first
     * player's set and tempPair[1] the second's.
     */
    private static String[] animationNames = {"acehood-animations", "djmurs-animations", "djquik-animations", "raekwon-animations", "rakim-animations", "fatjoe-animations", "paulwall-animations", "florida-animations"};

    private int barLength;
    private int blinkTick;
    private int blinkCount;

    private boolean blinking;

    private int lives = 5;
    private int hitTimer;

    private String playerName = "";

    private boolean blinkToggle = true;
    private int blinkDelay;
    private int blinkCounter;

    private int flashTick;
    /**
     * Banner start positions: the first begins 2 pixels past the right edge. The second begins
     * left of x = 0 by the width of rankTextB as it stands when the object is built, so with the
     * initial empty name it is -2.
     */
    private int bannerX1 = GameScreen.width + 2;
    private int bannerX2 = 0 - (GameView.font.stringWidth(rankTextB) + 2);

    private int panelOffset;
    private int centerX2 = GameScreen.height / 3;
    private int buttonGap;
    private int dropPhase;

    private int hintOffset;
    private int screenWidth = GameScreen.width;

    /**
     * Starts at 300, but the constructor's resetRound call sets it to 0.
     */
    int counter = 300;

    private String infoText = "";

    private int pressCount;

    private int phase2;
    private static int currentLevel = 0;
    public static boolean paused = false;

    private int bestScore;
    private int lastCombo;
    private int comboBonus;

    /**
     * Sets the length of the four path arrays; heightTable also has 16 entries, so one index can
     * address all of them.
     */
    private int landingCount = 16;
    private int[] pathX = new int[landingCount];
    private int[] pathY = new int[landingCount];
    private int[] pathXAlt = new int[landingCount];
    private int[] pathYAlt = new int[landingCount];

    private int[] heightTable = new int[]{0, 12, 24, 30, 32, 32, 32, 32, 32, 30, 28, 28, 22, 16, 12, 2};
    private boolean isBallVisible;

    private boolean alerted;

    private byte[] ballFlags = new byte[]{0, 1, 2};

    private int bounceDecay = GameScreen.scaleXToPixels(50);
    private int counter2;
    private int activeSlot;
    private int netTimer;

    private int displayLevel = maxSpeed;
    private boolean attacking;
    private int delay;
    private boolean isDunk;
    private int introTimer;
    private int restartToast;
    private int fadeTimer2;

    private int rightShotTimer;

    public static int clipDirty = 0;

    private boolean isAnimating;
    /**
     * Read once at construction from the opponent slot of GameApp.tempPair, so it needs
     * tempPair[1] to be a valid index 0 to 7 before the scene is built.
     */
    private int speed = baseSpeeds[GameApp.tempPair[1]];
    private int maxHeight = 15;
    private int[] targetX = new int[8];
    private int[] targetY = new int[8];
    private int ballStartX;
    private int ballStartY;
    private int hitType;
    private int lastHitIndex = -1;
    private int spinCount;
    private int targetIndex = 1;
    private int spinSpeed;
    private int hitResult;
    private boolean canJump = true;
    private int fadeTimer;
    private int fadeStep;
    private int bounceStep2;
    private int cooldown;
    private int ballScreenY;
    private int wobble;
    private int wobbleTime;
    private int armScreenY;
    private int shakeTimer;
    private int flashTimer;
    private boolean guardToggle = true;
    private int idleTimer;
    private int fireCooldown2;
    private int pointsGain;

    private int[] hitOffsets = new int[]{2, 4, 7, 0, 0, 0, -7, -4, -1, -1};
    private int idleTimer2;
    private int idleFrame;
    private int flashFrame;
    private int bounceFrame;
    private int wobbleFrame;
    private int spinFrame;
    private boolean forceUpdate = true;

    /**
     * Fixed pool of 32 particles stored as parallel arrays, so index i in each array describes the
     * same particle. releaseResources nulls the arrays and loadLevelImage allocates them again.
     */
    private int[] particleX = new int[32];
    private int[] particleY = new int[32];
    private int[] particleVX = new int[32];
    private int[] particleVY = new int[32];
    private int[] particleType = new int[32];
    private int[] particleSize = new int[32];
    private int[] particleAlive = new int[32];
    /**
     * Packed 0xRRGGBB values, eight in all.
     */
    private int[] particleColors = {16711680, 16770049, 16739585, 16756225, 12128541, 15296263, 16674890, 13440273};
    private int particleCount;
    private int deathFrames;
    private int emitInterval = 12;

    /**
     * Sprite sets are fetched by name from the three banks. resetRound must come after ballSprite
     * is assigned because resetBall reads its original size. The menu is sized only after all
     * items are added.
     */
    public GameScene() {
        this.gameSprites = new ImageBank("/game.is", true);
        this.ballSprite = this.gameSprites.getSet("basketball");
        this.body2 = new ImageBank("/sfx.is", true);
        this.body2.getSet("flip-effect");
        this.hudSprites = new ImageBank("/hud.is", true);
        this.energyBarSprite = this.hudSprites.getSet("energy-bars-frame");
        this.centerSprite = this.hudSprites.getSet("clock");
        this.arrowSprite = this.gameSprites.getSet("accuracy-arrow");
        this.ballShadowSprite = this.gameSprites.getSet("basketball-shadow");
        this.arrowSprite2 = this.hudSprites.getSet("mini-portrait");
        this.body = this.gameSprites.getSet("shadow");
        this.resetRound();
        this.initMenuItems();
        // Nine entries go into the menu; cheatWinItem is not added here.
        this.input.add(this.backButton);
        this.input.add(this.effectsA);
        this.input.add(this.effectsB);
        this.input.add(this.bottomSegments);
        this.input.add(this.effectsG);
        this.input.add(this.attackTimer);
        this.input.add(this.musicButton);
        this.input.add(this.effectsD);
        this.input.add(this.effectsE);
        this.input.owner = this;
        this.input.bounds.height = 0;

        // Menu height is one line plus 5 pixels per item. With 9 items and a 14-pixel font that is
        // 9 * 19 = 171; on a 320-pixel screen, y becomes (320 - 171) / 2 = 74, which centres the
        // menu.
        for(int i = 0; i < this.input.items.size(); ++i) {
            this.input.items.elementAt(i);
            this.input.bounds.height += GameView.font.lineHeight() + 5;
        }

        this.input.bounds.width = (short) GameScreen.width;
        this.input.bounds.x = 0;
        this.input.bounds.y = (short)((GameScreen.height - this.input.bounds.height) / 2);
        this.input.onShow();
    }

    /**
     * Unloads both character animations and clears the references, so the next loadAnimation call
     * creates fresh players. It also sets the static currentLevel back to 0.
     */
    private void releaseAnimations() {
        if(this.animator != null) {
            this.animator.unload();
        }

        if(this.celebrationAnim != null) {
            this.celebrationAnim.unload();
        }

        this.animator = null;
        this.celebrationAnim = null;
        currentLevel = 0;
    }

    public static boolean isIdleState() {
        if(state == -1 || state == 2 || state == 3 || state == 6 || state == 5) {
            return true;
        }

        return false;
    }

    public static boolean isEndState() {
        if(state == 5) {
            return true;
        }

        return false;
    }

    /**
     * Creates the player for index 0 from tempPair[0] and the one for index 1 from tempPair[1].
     * Each is created only while its field is null, so repeated calls reuse the loaded player
     * until releaseAnimations clears it. Other index values do nothing.
     */
    private void loadAnimation(int index) {
        if(index == 0 && this.animator == null) {
            this.animator = new SpritePlayer();
            this.animator.load(animationNames[GameApp.tempPair[0]]);
            this.animator.flush();
            this.animator.setFrame(0);
        }

        if(index == 1 && this.celebrationAnim == null) {
            this.celebrationAnim = new SpritePlayer();
            this.celebrationAnim.load(animationNames[GameApp.tempPair[1]]);
            this.celebrationAnim.flush();
            this.celebrationAnim.setFrame(0);
        }

    }

    /**
     * Puts the match back to its starting values without reloading sprite banks. It releases
     * animations first, then positions, sets energy to 100 << 16, sets state to 0 and re-centres
     * the ball. Only after that does it run updateState, pickTimer, updateCamera and updateScroll,
     * and then it clears the timers that those helpers run before.
     */
    public final void resetRound() {
        this.releaseAnimations();
        this.posX[0] = GameScreen.scaleXToPixels(70) << 16;
        this.posY[0] = GameScreen.scaleYToPixels(270) << 16;
        this.posX[1] = GameScreen.scaleXToPixels(220) << 16;
        this.posY[1] = GameScreen.scaleYToPixels(270) << 16;
        this.trailY[0] = GameScreen.height - GameScreen.scaleYToPixels(72);
        this.trailY[1] = this.trailY[0];
        this.trailX[0] = 0;
        this.trailY[1] = GameScreen.scaleYToPixels(100);
        this.energy[0] = 6553600;
        this.energy[1] = 6553600;
        this.energy[2] = 6553600;
        this.energy[3] = 6553600;
        this.bounceCount2 = 0;
        this.bounceFlag = 0;
        this.jumpCharge[0] = 0;
        this.jumpCharge[1] = 0;
        this.counts[0] = 0;
        this.counts[1] = 0;
        state = 0;
        this.resetBall();
        this.mode = 6;
        this.power = maxSpeed << 16;
        this.flightTime = 0;
        this.shotTimer = 0;
        this.updateState();
        this.pickTimer();
        this.updateCamera();
        this.updateScroll();
        this.counter = 0;
        this.idleTimer2 = 0;
        this.cooldown = 0;
        this.shakeTimer = 0;
        // integer part of the fixed-point value, rounded toward zero
        int rankFixed = FixedMath.parse(rankTexts[GameApp.tempPair[1]]);
        this.maxPowerValue = rankFixed < 0 ? -(-rankFixed >> 16) : rankFixed >> 16;
        // Unlike maxPowerValue, this stays in 16.16 fixed point and is indexed by tempPair[0], not
        // tempPair[1].
        this.driftSpeed = FixedMath.parse(keyStrings[GameApp.tempPair[0]]);
        paused = false;
        this.delay = 0;
        this.gameOver = true;
        this.isMusicOn = false;
        this.isDunk = false;
        this.deathFrames = 0;
    }

    /**
     * Draws a horizontal gradient bar whose length is width times fillRatio, where fillRatio is
     * 16.16. For width 40 and fillRatio 32768 (0.5): 40 << 16 times 32768, shifted right by 16,
     * gives 20 << 16, so scale is 20 columns. With alignRight the bar starts at x + 20, so it
     * grows from the right edge.
     */
    private static void fillGradientRect(Graphics canvas, int x, int y, int width, int height, int fillRatio, int colorFrom, int colorTo, boolean alignRight) {
        // Resets the clip to a region twice the screen size when the shared SpriteSheet flag says
        // another draw changed it, then clears the flag.
        if(SpriteSheet.clipChanged) {
            canvas.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
            SpriteSheet.clipChanged = false;
        }

        int widthFixed = width < 0 ? -(-width << 16) : width << 16;
        int scaledFixed = ((widthFixed ^ fillRatio) & 0x8000000) != 0
                ? -(int)((long) -widthFixed * fillRatio >> 16)
                : (int)((long) widthFixed * fillRatio >> 16);
        int scale = scaledFixed < 0 ? -(-scaledFixed >> 16) : scaledFixed >> 16;

        int startX = x;
        if(alignRight) {
            startX = x + width - scale;
        }

        // Each 1-pixel column gets a blend factor of step / scale in 16.16. With scale 20, step 10
        // gives 32768, halfway between colorFrom and colorTo. A scale of 0 or less draws nothing.
        for(int step = 0; step < scale; ++step) {
            int stepFixed = step < 0 ? -(-step << 16) : step << 16;
            int blend = (int)(((long) stepFixed << 16) / (scale < 0 ? -(-scale << 16) : scale << 16));
            canvas.setColor(ColorBlend.blendColors(blend, colorFrom, colorTo));
            canvas.fillRect(startX + step, y, 1, height);
        }

    }

    /**
     * Draws one ellipse outline, radius wide and radius / 4 tall, nine times: at the centre and
     * shifted by 1 and 2 pixels in each of the four directions. This gives a thick, soft-edged
     * ring, for example for a shadow.
     */
    private static void drawBlurredEllipse(Graphics canvas, int x, int y, int radius) {
        canvas.drawArc(x - 1, y, radius, radius >> 2, 0, 360);
        canvas.drawArc(x + 1, y, radius, radius >> 2, 0, 360);
        canvas.drawArc(x, y - 1, radius, radius >> 2, 0, 360);
        canvas.drawArc(x, y + 1, radius, radius >> 2, 0, 360);
        canvas.drawArc(x - 2, y, radius, radius >> 2, 0, 360);
        canvas.drawArc(x + 2, y, radius, radius >> 2, 0, 360);
        canvas.drawArc(x, y - 2, radius, radius >> 2, 0, 360);
        canvas.drawArc(x, y + 2, radius, radius >> 2, 0, 360);
        canvas.drawArc(x, y, radius, radius >> 2, 0, 360);
    }

    /**
     * Places the ball at the scaled point (150, 270), offset by the ball image's original size,
     * and stores it in 16.16 by multiplying by 65536. The start point is copied from it, phase is
     * set to 3 and the aim timer to 30 frames.
     */
    private void resetBall() {
        this.phase = 3;
        this.ballWorldX = (GameScreen.scaleXToPixels(150) - this.ballSprite.getOrigWidth(0)) * 65536;
        this.ballWorldY = (GameScreen.scaleYToPixels(270) - this.ballSprite.getOrigHeight(0)) * 65536;
        this.startX = this.ballWorldX;
        this.startY = this.ballWorldY;
        this.aimTimer = 30;
    }

    /**
     * Sets up a new level. Names come from the character-select screen for both tempPair slots.
     * levelNumber is GameApp.timerA + 1, so timerA 0 loads the level1 image. resetRound runs last
     * and sets state to 0 again.
     */
    public final void startLevel() {
        state = 0;
        this.gameOver = true;
        this.isMusicOn = false;
        rankTextA = CharSelectScreen.getCharacterName(GameApp.tempPair[0]);
        rankTextB = CharSelectScreen.getCharacterName(GameApp.tempPair[1]);
        this.panelOffset = 0;
        this.dropPhase = 0;
        // hintOffset is the negated return value of setFrame(0) on the player image, or 0 when
        // there is no player image.
        if(CharSelectScreen.getPlayerImage() == null) {
            this.hintOffset = 0;
        } else {
            this.hintOffset = -CharSelectScreen.getPlayerImage().setFrame(0);
        }

        this.screenWidth = GameScreen.width;
        this.flashFrame = 0;
        this.bounceFrame = 0;
        this.wobbleFrame = 0;
        this.spinFrame = 0;
        levelNumber = GameApp.timerA + 1;
        this.loadLevelImage();
        this.resetRound();
    }

    /**
     * Each menu item is checked in its own if statement rather than an else chain, and the item is
     * matched by reference identity.
     */
    public final void onSelect(Screen screen, GroupSprite item) {
        if(item == this.effectsA) {
            paused = false;
            if(!this.gameOver) {
                this.playSound();
            }
        }

        // Leaves the match for the help screen: it flags the exit, sets screenState to 1, makes
        // helpScreen the current view, saves the front end and initialises the help menu.
        if(item == this.attackTimer) {
            MenuScreen.exitRequested = true;
            GameApp.screenState = 1;
            GameView.current = MenuScreen.helpScreen;
            MenuScreen.saveFrontEnd();
            MenuScreen.helpScreen.menu.init();
            MenuScreen.helpScreen.init();
        }

        if(item == this.effectsE) {
            this.isVibrating = true;
            if(this.rightShotTimer > 0) {
                this.isVibrating = false;
            }
        }

        // Only takes effect while neither dirtyFlagA nor isShootPressed is set. A running
        // restartToast cancels the request straight away.
        if(item == this.effectsB && !dirtyFlagA && !isShootPressed) {
            dirtyFlagB = true;
            if(this.restartToast > 0) {
                dirtyFlagB = false;
            }
        }

        // While introTimer is running, the request is dropped and the game stays paused.
        if(item == this.bottomSegments) {
            dirtyFlagA = true;
            if(this.introTimer > 0) {
                paused = true;
                dirtyFlagA = false;
            }
        }

        // The item needs a pending value: pendingMode when gameMode is 0, otherwise pendingAction.
        // If it is 0, the method returns before reaching the musicButton, effectsD and
        // cheatWinItem checks. When a quick save or game screen exists, isShootPressed is set,
        // unless fadeTimer2 is still running, in which case the game pauses instead.
        if(item == this.effectsG) {
            if(gameMode == 0) {
                if(GameApp.pendingMode == 0) {
                    return;
                }

                if(GameApp.saveQuickExists()) {
                    isShootPressed = true;
                    if(this.fadeTimer2 > 0) {
                        paused = true;
                        isShootPressed = false;
                    }
                }
            } else if(GameApp.pendingAction == 0) {
                return;
            }

            if(GameApp.gameScreenExists()) {
                if(gameMode == 0) {
                    if(GameApp.pendingMode == 0) {
                        return;
                    }
                } else if(GameApp.pendingAction == 0) {
                    return;
                }

                isShootPressed = true;
                if(this.fadeTimer2 > 0) {
                    paused = true;
                    isShootPressed = false;
                }
            }
        }

        // Toggles sound, passes the new setting to the platform and stores it as 1 or 0. It then
        // rebuilds the menu items and calls init and onShow again on the menu.
        if(item == this.musicButton) {
            MenuScreen.soundEnabled = !MenuScreen.soundEnabled;
            PlatformInfo.setEnabled(MenuScreen.soundEnabled);
            if(MenuScreen.soundEnabled) {
                MenuScreen.setSoundState(1);
            } else {
                MenuScreen.setSoundState(0);
            }

            this.initMenuItems();
            this.input.init();
            this.input.onShow();
        }

        // Turning vibration on sets speedLevel to 1 and vibrates the display for 500 ms as
        // feedback. Turning it off sets speedLevel to 0. Either way the setting is stored as 1 or
        // 0 and the menu is rebuilt.
        if(item == this.effectsD) {
            MenuScreen.vibrationEnabled = !MenuScreen.vibrationEnabled;
            if(MenuScreen.vibrationEnabled) {
                GameApp.speedLevel = 1;
                if(GameApp.speedLevel == 1) {
                    Application.display.vibrate(500);
                }
            } else {
                GameApp.speedLevel = 0;
            }

            if(MenuScreen.vibrationEnabled) {
                MenuScreen.setVibrationState(1);
            } else {
                MenuScreen.setVibrationState(0);
            }

            this.initMenuItems();
            this.input.init();
            this.input.onShow();
        }

        // Gives player 0 a random count between 10 and 50, sets the opponent's count and power to
        // 0, and unpauses.
        if(item == this.cheatWinItem) {
            this.counts[0] = MenuScreen.randomInt(10, 50);
            this.counts[1] = 0;
            this.power = 0;
            paused = false;
        }

    }

    public final void onChange(Screen screen, boolean value) {
    }

    /**
     * Starts the looping music track numbered tempPair[1] + 2 only when the match is not over,
     * screenState is 2 and the platform status is not 1.
     */
    public final void playSound() {
        if(this.gameOver) {
            return;
        }

        if(GameApp.screenState == 2 && PlatformInfo.getStatus() != 1) {
            PlatformInfo.playTrack(0, GameApp.tempPair[1] + 2, true, 0, 100);
        }

    }

    /**
     * Drops the static level image and all particle arrays. loadLevelImage must run again before
     * the particles are used, or the array accesses throw a NullPointerException.
     */
    public final void releaseResources() {
        sprite = null;
        this.particleX = null;
        this.particleY = null;
        this.particleVX = null;
        this.particleVY = null;
        this.particleType = null;
        this.particleSize = null;
        this.particleAlive = null;
    }

    /**
     * The level image is static and loaded only while it is null, so a new levelNumber takes
     * effect only after releaseResources clears it. The particle arrays are recreated empty on
     * every call.
     */
    public final void loadLevelImage() {
        if(sprite == null) {
            String path = "/level" + levelNumber + "-front.png";
            sprite = ImageBank.findImage(path);
        }

        this.particleX = new int[32];
        this.particleY = new int[32];
        this.particleVX = new int[32];
        this.particleVY = new int[32];
        this.particleType = new int[32];
        this.particleSize = new int[32];
        this.particleAlive = new int[32];
    }

    public final void onShow() {
        this.owner = this;
    }

    public final void onHide() {
    }

    public final void init() {
    }

    /**
     * Resets the clip when needed, clears the screen to black (colour 0), and then draws the
     * character-select background on top.
     */
    private static void paintBackground(Graphics canvas) {
        if(SpriteSheet.clipChanged) {
            canvas.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
            SpriteSheet.clipChanged = false;
        }

        canvas.setColor(0);
        canvas.fillRect(0, 0, GameScreen.width, GameScreen.height);
        CharSelectScreen.drawBackground(canvas);
    }

}
