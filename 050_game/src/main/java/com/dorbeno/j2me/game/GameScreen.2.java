package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.engine.Device;
import com.dorbeno.j2me.lib.engine.ImagePack;
import com.dorbeno.j2me.lib.engine.Projection;
import com.dorbeno.j2me.lib.engine.Sprite;
import com.dorbeno.j2me.lib.gfx.BitmapFont;
import com.dorbeno.j2me.lib.gfx.VectorMath;
import com.dorbeno.j2me.lib.gfx.menu.MenuItem;
import com.dorbeno.j2me.lib.gfx.menu.MenuListener;
import com.dorbeno.j2me.lib.gfx.text.TextLabel;
import com.dorbeno.j2me.lib.gfx.ui.Menu;
import com.dorbeno.j2me.lib.gfx.ui.Screen;
import com.dorbeno.j2me.lib.gfx.ui.TextBox;
import com.dorbeno.j2me.lib.gfx.ui.Theme;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.Rect;

import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Main play screen: loads the game's sprites, fonts, tuning tables and camera data, lays out its
 * text boxes and menus, and handles both menus through the MenuListener callback.
 */
public class GameScreen extends Screen implements MenuListener {
    public static FishSwarm gameState;
    private static ImagePack gamePack;
    public static BitmapFont titleFont;
    public static BitmapFont textFont = null;
    private static Sprite barSprite;
    private static Sprite spriteCache;
    private static Sprite imageCache;
    private static Sprite tensionGauge;
    private static Sprite barFrame;
    private static Sprite leftArrow;
    private static Sprite rightArrow;
    public static Sprite downArrow;
    private static Sprite reelSprite;
    private static Sprite sharkIcon;
    private static Sprite headerSprite;
    private static Sprite bronzeTrophy;
    private static Sprite silverTrophy;
    private static Sprite goldTrophy;
    public static TextBox messageBox = new TextBox();
    private static TextBox enemyBuffer = new TextBox();
    private static TextBox[] bufferPool = new TextBox[2];
    private static TextBox bulletBuffer = new TextBox();
    private static TextBox infoBox = new TextBox();
    private static Menu cursor = new Menu();
    private static MenuItem fishPool = new MenuItem(false);
    private static MenuItem leftPanel = new MenuItem(true);
    private static MenuItem dialogView = new MenuItem(true);
    private static MenuItem camera = new MenuItem(true);
    private static MenuItem helpView = new MenuItem(true);
    private static Menu pauseMenu = new Menu();
    private static MenuItem backButton = new MenuItem(false);
    private static MenuItem overlayView;
    private static MenuItem cameraTarget;
    public boolean paused;
    private static TextBox listLayer;
    public static TextBox activeFish;
    private int characterStage = 0;
    private static short[] tileData;
    private static short[][] mapLayers;
    private static short[] collisionData;
    private static short[] spawnData;
    private static short[] itemData;
    private static short[] scriptData;
    private static short[][] animFrames;
    private static int scrollOffset;
    private static int frameCounter2;
    private static int fixedHalf;
    private static int screenWidth;
    public static int screenHeight;
    private static Rect screenBounds;
    public static GameAssets layers;
    private int animState = -1;
    public static int elapsedMillis;
    public static int cursorX;
    private boolean visible = true;
    private static boolean bossActive;
    private static int[] angleIndices;
    protected static boolean debugGrid;
    private static int[][] projectionMatrix;
    private static int[][] viewMatrix;
    private static int cameraDistance;
    private static int cameraMaxDist;
    private static int lodFactor;
    private static int unitFixed2;
    private static int fixedFullCircle;
    private static int highlightIndex;
    private static int[] vertexBuffer;
    private static int[] normalBuffer;
    private static int[] projectedPoint;
    private Image[] backgroundImages = new Image[5];
    private Image[] spriteFrames = new Image[2];
    private boolean dragging;
    private boolean actionHeld;
    private boolean hasBackground;
    private int backgroundY;
    private long startTimeMillis;
    protected static int top;
    private int backgroundOffset;
    public int timerCount;
    private boolean firstUpdate;
    private static short[] rodTensionBonus;
    private static short[] lineWeights;
    private static short[] reelSpeeds;
    private int[] hitboxX;
    private int[] collisionFlags;
    private int[] hitboxY;
    private int[][] hitboxTable;
    private int[] damageTable;
    private int hookScreenX;
    private int hookScreenY;
    private final int rowHeight;
    private final Rect bounds;
    private static int barOffset;
    private int barWidth;
    private int[] hookPos;

    /**
     * The order of steps matters: textFont and barSprite must be set before top is computed, and
     * top must be set before any box height that depends on it.
     */
    public GameScreen() {
        super((byte) 0);
        int[] headOffsets = {-91, -98, -100, -89, -80, -80};
        int[] buttonWidths = {6, 6, 6, 6, 6, 6, 3, 3, 4, 6, 6, 6, 6, 6, 6};
        dragging = false;
        actionHeld = false;
        hasBackground = false;
        backgroundY = 0;
        startTimeMillis = 0L;
        backgroundOffset = 0;
        timerCount = 0;
        firstUpdate = true;
        hitboxX = new int[4];
        collisionFlags = new int[4];
        hitboxY = new int[3];
        hitboxTable = new int[4][2];
        damageTable = new int[3];
        hookScreenX = 0;
        hookScreenY = 0;
        // at least 2 pixels per row
        rowHeight = Device.scaleY(4) > 2 ? Device.scaleY(4) : 2;
        // Ten rows plus one extra pixel; with rowHeight 4 the height is 41.
        bounds = new Rect(0, Device.scaleY(140), 0, rowHeight * 10 + 1);
        barWidth = 60;
        hookPos = new int[3];
        screenWidth = Device.screenWidth;
        screenHeight = Device.screenHeight;
        screenBounds = Device.screenRect;

        Application.freeMemory();
        gameState = new FishSwarm();

        Application.freeMemory();
        gamePack = new ImagePack("/game.is", false);
        ImagePack title = new ImagePack("/gametext.is", true);

        titleFont = new BitmapFont(title, "gametext");
        titleFont.spacing = 0;
        textFont = Theme.defaultFont;

        leftArrow = gamePack.getSprite("left-arrow");
        rightArrow = gamePack.getSprite("right-arrow");
        downArrow = gamePack.getSprite("down-arrow");
        reelSprite = gamePack.getSprite("reel");
        sharkIcon = gamePack.getSprite("shark-icon");
        spriteCache = gamePack.getSprite("pausemenu");
        imageCache = gamePack.getSprite("gauge-energy");
        tensionGauge = gamePack.getSprite("gauge-tension");
        barFrame = gamePack.getSprite("gauge-icon");
        barSprite = gamePack.getSprite("gameicon");
        headerSprite = gamePack.getSprite("lure-icon");

        bronzeTrophy = Sprite.load("/trophy-bronze.png");
        silverTrophy = Sprite.load("/trophy-silver.png");
        goldTrophy = Sprite.load("/trophy-gold.png");

        short barHeight = barSprite.getFrameHeight(0);
        // top is the lowest y the text boxes may reach, leaving room for the icon bar and one line
        // of text below them.
        top = screenHeight - barHeight - textFont.getHeight();
        messageBox.anchor = 3;
        // Boxes start two text lines down from the top of the screen.
        messageBox.bounds.y = (short) (textFont.getHeight() << 1);
        messageBox.bounds.height = (short) (top - messageBox.bounds.y);
        // Left margin of 1/16 plus a width of 7/8 centres the box; on a 240 px screen x is 15,
        // width 210, and 15 px is left on each side.
        messageBox.bounds.x = (short) (screenWidth / 16);
        messageBox.bounds.width = (short) (screenWidth * 7 / 8);

        enemyBuffer.anchor = messageBox.anchor;
        enemyBuffer.bounds.y = messageBox.bounds.y;
        enemyBuffer.bounds.height = messageBox.bounds.height;
        enemyBuffer.bounds.x = messageBox.bounds.x;
        enemyBuffer.bounds.width = messageBox.bounds.width;

        bulletBuffer.anchor = messageBox.anchor;
        // Inset 8 px on every side, so width and height each lose 16.
        bulletBuffer.bounds.x = (short) (messageBox.bounds.x + 8);
        bulletBuffer.bounds.y = (short) (messageBox.bounds.y + 8);
        bulletBuffer.bounds.width = (short) (messageBox.bounds.width - 16);
        bulletBuffer.bounds.height = (short) (messageBox.bounds.height - 16);

        // leave room for the lure icon on the left
        infoBox.anchor = 1;
        short e1 = (short) (headerSprite.getFrameWidth(0) + (barOffset << 1));
        infoBox.bounds.x = (short) (e1 + 8);
        infoBox.bounds.y = (short) ((textFont.getHeight() << 1) + 8);
        infoBox.bounds.width = (short) (messageBox.bounds.width - e1 - 16);
        infoBox.bounds.height = (short) (top - infoBox.bounds.y - 16);

        for (int i = 0; i < 2; i++) {
            bufferPool[i] = new TextBox();
            bufferPool[i].bounds.width = (short) Device.scaleX(100);
            bufferPool[i].bounds.height = (short) Device.scaleY(120);
            if (i == 0) {
                bufferPool[0].anchor = 0;
                // x is computed from the scaled width before that width is replaced by the full
                // screen width, so the box's right edge lands on the centre line.
                bufferPool[0].bounds.x = (short) ((screenWidth >> 1) - bufferPool[0].bounds.width);
                bufferPool[0].bounds.width = (short) screenWidth;
            } else {
                bufferPool[1].anchor = 512;
                bufferPool[1].bounds.x = (short) (screenWidth >> 1);
            }

            bufferPool[i].bounds.y = (short) (Device.screenHeight >> 1);
        }

        listLayer.anchor = 3;
        listLayer.bounds.y = (short) (textFont.getHeight() << 1);
        listLayer.bounds.height = (short) (top - listLayer.bounds.y);

        messageBox.bounds.x = (short) (screenWidth / 16);
        messageBox.bounds.width = (short) (screenWidth * 7 / 8);

        activeFish.anchor = 3;
        activeFish.bounds.y = (short) (textFont.getHeight() << 1);
        activeFish.bounds.height = (short) (top - listLayer.bounds.y);

        activeFish.bounds.x = (short) (screenWidth / 16);
        activeFish.bounds.width = (short) (screenWidth * 7 / 8);

        // scale the camera data by the fixed-point factor 1.32
        int maxFrameIx = Projection.load("/cameras.bin", 0, 6553);
        int fx = FixedPoint.parse("1.32");

        for (int i = 0; i < maxFrameIx; i++) {
            // 16.16 multiply done in long so the product cannot overflow before the >> 16; a value
            // of 1.0 (65536) becomes about 86508.
            Projection.values[i] = ((Projection.values[i] ^ fx) & 0x8000000) != 0
                    ? -(int) ((long) -Projection.values[i] * fx >> 16)
                    : (int) ((long) Projection.values[i] * fx >> 16);
        }

        if (highlightIndex != 0) {
            highlightIndex = 0;
            Projection.buildMatrix(projectionMatrix, Projection.cameras[0][3], Projection.cameras[0][0],
                    Projection.cameras[0][1], Projection.cameras[0][2]);
            Projection.buildMatrix(viewMatrix, cameraDistance, cameraMaxDist, Projection.values[0], lodFactor);
            Projection.multiply(projectionMatrix, viewMatrix, Projection.cameras[0][3]);

            VectorMath.set(vertexBuffer, Projection.cameras[0][2]);
            Projection.setViewport(0, 0, unitFixed2, screenHeight);
            VectorMath.set(normalBuffer, Projection.cameras[0][0]);
        }

        initMenus();

        helpView.label = new TextLabel(Theme.defaultFont, "CHEAT: FORCE WIN");

        cursor.add(fishPool);
        cursor.add(camera);
        cursor.add(helpView);
        cursor.add(leftPanel);
        cursor.add(dialogView);

        cursor.bounds.width = (short) screenWidth;
        cursor.bounds.x = 0;
        cursor.bounds.y = (short) ((screenHeight - cursor.bounds.height) / 2);

        cursor.listener = this;
        centerMenu(cursor);
        cursor.layout();

        pauseMenu.add(backButton);
        pauseMenu.add(overlayView);
        pauseMenu.add(cameraTarget);

        pauseMenu.listener = this;
        centerMenu(pauseMenu);
        pauseMenu.layout();

        layers = new GameAssets();

        // readTable returns the column names and fills strings with the rows. Each column is
        // matched by exact name, unknown columns are ignored, and a column missing from the file
        // leaves its field unchanged.
        Vector strings = new Vector();
        String[] keys;
        keys = Rect.readTable("/itemeffects.bin", strings);
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].compareTo("RodTensionBonusPercent") == 0) {
                rodTensionBonus = Rect.readColumn(strings, i);
                if (rodTensionBonus == null) {

                }
            } else if (keys[i].compareTo("LineWeightLbs") == 0) {
                lineWeights = Rect.readColumn(strings, i);
                if (lineWeights == null) {

                }
            } else if (keys[i].compareTo("ReelSpeed") == 0) {
                reelSpeeds = Rect.readColumn(strings, i);
            }
        }
        // Rows are dropped before the next table is read, so both tables never need to be held at
        // once.
        strings.removeAllElements();

        strings = new Vector();
        keys = Rect.readTable("/arcademode.bin", strings);
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].compareTo("Location") == 0) {
                tileData = Rect.readColumn(strings, i);
                if (tileData == null) {

                }
            } else if (keys[i].compareTo("TimeSecs") == 0) {
                itemData = Rect.readColumn(strings, i);
                if (itemData == null) {

                }
            } else if (keys[i].compareTo("BonusPerPound") == 0) {
                collisionData = Rect.readColumn(strings, i);
                if (collisionData == null) {

                }
            } else if (keys[i].compareTo("PointsPerPound") == 0) {
                spawnData = Rect.readColumn(strings, i);
                if (spawnData == null) {

                }
            } else if (keys[i].compareTo("TargetPounds") == 0) {
                scriptData = Rect.readColumn(strings, i);
                if (scriptData == null) {

                }
            } else if (keys[i].compareTo("ReelEquiped") == 0) {
                // Equipment slots are indexed rod 0, reel 1, line 2, lure 3, which is not the
                // order of the columns here; startLevel copies row 0 of each slot into
                // angleIndices by this index.
                mapLayers[1] = Rect.readColumn(strings, i);
                if (mapLayers[1] == null) {

                }
            } else if (keys[i].compareTo("RodEquiped") == 0) {
                mapLayers[0] = Rect.readColumn(strings, i);
                if (mapLayers[0] == null) {

                }
            } else if (keys[i].compareTo("LureEquiped") == 0) {
                mapLayers[3] = Rect.readColumn(strings, i);
                if (mapLayers[3] == null) {

                }
            } else if (keys[i].compareTo("LineEquiped") == 0) {
                mapLayers[2] = Rect.readColumn(strings, i);
                if (mapLayers[2] == null) {

                }
            } else if (keys[i].compareTo("TinyFish") == 0) {
                // Fish sizes are indexed 0 to 5 from TinyFish to KempyFish; startLevel uses row 0
                // of each as that size's fish count.
                animFrames[0] = Rect.readColumn(strings, i);
                if (animFrames[0] == null) {

                }
            } else if (keys[i].compareTo("SmallFish") == 0) {
                animFrames[1] = Rect.readColumn(strings, i);
                if (animFrames[1] == null) {

                }
            } else if (keys[i].compareTo("MediumFish") == 0) {
                animFrames[2] = Rect.readColumn(strings, i);
                if (animFrames[2] == null) {

                }
            } else if (keys[i].compareTo("LargeFish") == 0) {
                animFrames[3] = Rect.readColumn(strings, i);
                if (animFrames[3] == null) {

                }
            } else if (keys[i].compareTo("HugeFish") == 0) {
                animFrames[4] = Rect.readColumn(strings, i);
                if (animFrames[4] == null) {

                }
            } else if (keys[i].compareTo("KempyFish") == 0) {
                animFrames[5] = Rect.readColumn(strings, i);
            }

        }
        strings.removeAllElements();

        visible = true;
    }

    public static void updateState() {
        gameState.update();
    }

    private void startLevel(boolean playCurtain) {
        // 32768 is 0.5 in 16.16; projectPoint multiplies the extra width by this, so at 0.5 the
        // view sits centred.
        frameCounter2 = 32768;
        paused = false;
        fixedHalf = frameCounter2;

        resetState();

        dragging = false;
        actionHeld = false;
        hasBackground = false;

        debugGrid = false;
        loadBackground(ChaseScene.currentLevel);

        // The swarm is reset before counts are set, and only sizes with a positive count are given
        // one; the rest keep whatever reset left.
        gameState.reset();
        for (int i = 0; i < animFrames.length; i++) {
            if (animFrames[i][0] > 0) {
                gameState.setFishCount(i, animFrames[i][0]);
            }
        }

        resetPlayer();

        gameState.setState(1);

        appendStatusText(GameSequence.getSequenceTitle(ChaseScene.currentLevel));

        for (int i = 0; i < mapLayers.length; i++) {
            angleIndices[i] = mapLayers[i][0];
        }

        setStatusText("");
        // The curtain state is used only by normal mode; timed mode goes straight to state 1.
        if (playCurtain) {
            gameState.setState(11);
        } else {
            gameState.setState(1);
        }

        bossActive = false;

        appendStatusText(GameSequence.getSequenceTitle(ChaseScene.currentLevel));
    }

    /**
     * catchLog is allocated only while visible is still true, which holds only for the first
     * start, because visible is cleared at the end. Later starts keep the existing log.
     */
    public final void startNormal() {
        resetAll();
        if (visible) {
            FishSwarm.catchLog = new int[1][50];
        }

        bossActive = false;
        startLevel(true);
        visible = false;
    }

    public final void startTimed() {
        resetAll();
        if (visible) {
            // Timed mode keeps two rows of 50 in the log and also zeroes the caught count and
            // weight, which normal mode leaves alone.
            FishSwarm.catchLog = new int[2][50];
            FishSwarm.caughtCount = 0;
            FishSwarm.caughtWeight = 0;
        }

        bossActive = false;
        startLevel(false);
        visible = false;
    }

    private static boolean isCursorReady() {
        // True only when no time has elapsed and cursorX is positive.
        if (elapsedMillis == 0 && cursorX > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Projects input into screen pixels as {x, y, z}, panning x across the part of the view that
     * is wider than the screen.
     */
    public static void projectPoint(int[] output, int[] input) {
        Projection.transform(projectedPoint, input);

        // dx is how much wider the projected view is than the screen; the shift is frameCounter2
        // times dx, and adding dx / 2 back cancels it at 0.5. With dx 80 the shift is 40 and the
        // net pan is 0.
        int dx = fixedFullCircle - Device.screenWidth;
        int dxFixed = dx < 0 ? -(-dx << 16) : dx << 16;
        int shift = ((frameCounter2 ^ dxFixed) & 0x8000000) != 0
                ? -(int) ((long) -frameCounter2 * dxFixed >> 16)
                : (int) ((long) frameCounter2 * dxFixed >> 16);
        int x = projectedPoint[0] - shift;

        // Negative values are negated before shifting so that the conversion from 16.16 rounds
        // toward zero; -1.5 gives -1, not -2.
        output[0] = (x < 0 ? -(-x >> 16) : x >> 16) + (dx >> 1);
        output[1] = projectedPoint[1] < 0 ? -(-projectedPoint[1] >> 16) : projectedPoint[1] >> 16;
        output[2] = projectedPoint[2] < 0 ? -(-projectedPoint[2] >> 16) : projectedPoint[2] >> 16;
    }

    /**
     * Slots 0, 1, 3 and 4 are cached and reloaded only when null. Slot 2 holds the per-level image
     * and is reloaded whenever the level changes.
     */
    private void loadBackground(int level) {
        if (level == 0) {
            // Level 0 clears the sky slot so that the next other level loads its own sky again,
            // and it uses its own pair of frame images.
            backgroundImages[0] = null;
            spriteFrames[0] = ImagePack.loadImage("/bg_5.png");
            spriteFrames[1] = ImagePack.loadImage("/bg_6.png");
        }

        if (level == 2) {
            if (backgroundImages[0] == null) backgroundImages[0] = ImagePack.loadImage("/bg-scrolling-sky.png");
            // A failure loading the second sky copy is ignored and leaves slot 1 null.
            try {
                if (backgroundImages[1] == null) backgroundImages[1] = ImagePack.loadImage("/bg-scrolling-sky.png");
            } catch (Exception e) {
            }
        } else if (level == 3) {
            if (backgroundImages[0] == null) backgroundImages[0] = ImagePack.loadImage("/bg-scrolling-sky3.png");
            try {
                if (backgroundImages[1] == null) backgroundImages[1] = ImagePack.loadImage("/bg-scrolling-sky3.png");
            } catch (Exception e) {
            }
        } else {
            if (backgroundImages[0] == null) backgroundImages[0] = ImagePack.loadImage("/bg-scrolling-sky2.png");
            try {
                if (backgroundImages[1] == null) backgroundImages[1] = ImagePack.loadImage("/bg-scrolling-sky2.png");
            } catch (Exception e) {
            }
        }

        if (backgroundImages[3] == null) backgroundImages[3] = ImagePack.loadImage("/bg-generic-water.png");
        // Level 3 always reloads its own water, replacing any cached one.
        if (level == 3) backgroundImages[3] = ImagePack.loadImage("/bg-generic-water2.png");

        if (backgroundImages[4] == null) backgroundImages[4] = ImagePack.loadImage("/boat_front_mid.png");
        // animState starts at -1, so the first call always loads bg_<level>.png.
        if (backgroundImages[2] == null || animState != level) {
            // The old image is released before the new one is loaded, so both are never held at
            // once.
            backgroundImages[2] = null;
            backgroundImages[2] = ImagePack.loadImage("/bg_" + level + ".png");
            animState = level;
        }
    }
}
