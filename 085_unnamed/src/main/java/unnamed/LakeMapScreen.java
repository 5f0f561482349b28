/*
 * Runs a lake map screen where a boat is steered over a map image and can open a site when it
 * comes near a buoy. Each update reads keys, moves the boat in 16.16 fixed point, and stops it on
 * blocked cells of a bit grid and on short line obstacles. It then finds the buoy in capture
 * range, and a press of key mask 16 opens that buoy's site. Rendering draws the map, sonar pulse,
 * wake dots, sonar rings, buoy markers and dotted obstacle lines, then prompts, soft keys and a
 * pause or exit-confirm menu. Layout coordinates are given for a 360 by 480 layout and scaled to
 * the map size, which loadResources must set before obstacles and buoys are defined. Obstacle
 * activity is static state picked by a stage number, and it also hides every buoy whose type
 * equals an active obstacle's index.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LakeMapScreen extends BaseScreen implements MenuListener {
    /**
     * The three boat speeds are 16.16 values, and boatSpeed scales them by map width over 360
     * before they become per-update velocity.
     */
    private static final int boatSpeedSlow = FixedMath.parse("25.0");
    private static final int boatSpeedMid = FixedMath.parse("30.0");
    private static final int boatSpeedFast = FixedMath.parse("35.0");
    /**
     * Angle values are kept within 0..256.0 by masking with 0xffffff, and each rate constant here
     * is multiplied by Application.frameTime once per update.
     */
    private static final int turnSpeed = FixedMath.parse("90.0");
    private static final int waveHeight = FixedMath.parse("1.5");
    private static final int waveSpeed = FixedMath.parse("180");
    /**
     * Applied to both velocity parts at the end of every physics update, so a velocity of 1.0
     * falls to 0.98 and then to about 0.96.
     */
    private static final int waterDrag = FixedMath.parse("0.98");
    /**
     * Distance behind the boat, measured along its heading, where wake dots and sonar rings are
     * spawned.
     */
    private static final int probeOffset = FixedMath.parse("4");
    private static final int pingInterval = FixedMath.parse("0.25");
    /**
     * A ring lives for ringLifetime in frameTime units and its radius grows linearly from
     * ringStartRadius to ringEndRadius as that life runs out.
     */
    private static final int ringLifetime = FixedMath.parse("2");
    private static final int ringStartRadius = FixedMath.parse("2");
    private static final int ringEndRadius = FixedMath.parse("20");
    private static final int ringJitter = FixedMath.parse("2");
    /**
     * markerOutline and markerPadding give other buoys a circle radius of 3 to 5 pixels, and
     * pulseBase with selectedPulseBase give the in-range buoy 4 to 11 pixels.
     */
    private static final int markerOutline = FixedMath.parse("3");
    private static final int markerPadding = FixedMath.parse("2");
    private static final int pulseBase = FixedMath.parse("4");
    private static final int selectedPulseBase = FixedMath.parse("7");
    private static final int currentSpeed = FixedMath.parse("100");
    /**
     * Compared against squared pixel distances in findNearestBuoy, so no square root is needed.
     */
    private static final int captureRadius = Viewport.scaleX(16);
    private static final int captureRadiusSq = captureRadius * captureRadius;
    /**
     * trailScale is both the pixel spacing between obstacle dots and the divisor that turns an
     * obstacle's length into its dot count.
     */
    private static final int trailScale = FixedMath.parse("5");
    private static final int trailJitter = FixedMath.parse("1.0");
    private static final int currentRotation = FixedMath.parse("90");
    /**
     * Phase advance between neighbouring obstacle dots, so the sine wobble runs as a wave along
     * each line.
     */
    private static final int trailPhaseStep = FixedMath.parse("22");
    /**
     * With the rounding in updatePhysics, 224.0 maps to heading frame 14, because (224 + 8) / 16
     * rounds down to 14.
     */
    private static final int startHeading = FixedMath.parse("224");

    private Image mapImage;
    private SpriteSheet mapSprites;
    private Sprite mapBoatSprite;
    private Sprite midBoatSprite;
    private Sprite fastBoatSprite;
    private Sprite sonarSprite;

    /* heightMap holds the blocked cells of the lake; heightScale is the size of one cell in pixels */
    private BitGrid heightMap = null;
    /**
     * Taken from the first byte of the height map resource, and stays 1 if loading fails before
     * that byte is read.
     */
    private int heightScale = 1;

    private Sprite pauseMenuSprite;

    /**
     * Set to the viewport size in loadResources, and every 360 by 480 layout coordinate is scaled
     * by these two values.
     */
    private int mapWidth;
    private int mapHeight;

    /**
     * Boat position and velocity are 16.16 map pixels, and the velocity is added to the position
     * once per physics update.
     */
    private int boatX;
    private int boatY;
    private int velocityX;
    private int velocityY;

    /**
     * Top-left of the view in 16.16 pixels, recomputed and clamped by clampCamera after each
     * physics update.
     */
    private int cameraX;
    private int cameraY;

    /**
     * wavePhase drives waveOffset, a vertical bob that is added only to the drawn boat sprite,
     * never to its collision position, and headingFrame is the 0..15 sprite frame derived from
     * heading.
     */
    private int heading;
    private int wavePhase;
    private int waveOffset;
    private int headingFrame;

    /**
     * sonarFrame cycles 0..7, and sonarTick counts render calls between frame changes.
     */
    private int sonarFrame;
    private int sonarTick;

    private Sprite selectedBoatSprite = null;

    /**
     * Wake dots use a pool of ten slots in whole pixels, and a slot is free when its ttl is zero
     * or less.
     */
    private int[] dotX = new int[10];
    private int[] dotY = new int[10];
    private int[] dotTtl = new int[10];

    /**
     * tickCounter makes dots age only on every third update, and probeCounter spaces out the
     * bursts of wake dots while thrusting.
     */
    private int tickCounter = 0;
    private int probeCounter = 0;

    /**
     * Sixteen ring slots form a circular buffer where ringIndex is the next slot to overwrite.
     * Positions are 16.16, velocities hold the unit heading vector, ringAngle is in degrees, and
     * ringDone freezes a ring's radius.
     */
    private int[][] ringPos = new int[16][2];
    private int[][] ringVel = new int[16][2];
    private int[] ringLife = new int[16];
    private int[] ringRadius = new int[16];
    private int[] ringAngle = new int[16];
    private boolean[] ringDone = new boolean[16];
    private int ringIndex;

    /**
     * Accumulates frameTime only while the boat moves without colliding, and a ring is spawned
     * each time it reaches pingInterval.
     */
    private int pingTimer = 0;

    /**
     * boatVisible is cleared by turning or thrusting but is set again in render while sonarActive
     * holds. targetFound is set when the sonar marker for the in-range buoy is drawn, and it
     * pauses the probeStep count in update.
     */
    private boolean boatVisible;
    private boolean sonarActive;
    private boolean targetFound;

    /**
     * Phase for the marker size pulse, advanced in updateTarget.
     */
    private int currentAngle;
    /**
     * Five obstacle segments each store start and end in map pixels, a 16.16 unit direction from
     * start to end, and the number of dots drawn along them.
     */
    private int[][] obstacleMin = new int[5][2];
    private int[][] obstacleMax = new int[5][2];
    private int[][] obstacleNormal = new int[5][2];
    private int[] obstacleCount = new int[5];
    private int trailPhase;
    /**
     * These flags are static and shared by all instances, and obstacleActive also hides and
     * disables the buoys whose type equals an active index.
     */
    private static boolean[] obstacleActive = new boolean[5];
    private static boolean[] obstacleDefault = new boolean[5];
    /**
     * Both nearestBuoy fields are -1 when no buoy is in capture range, and updateTarget recomputes
     * them every update.
     */
    public static int nearestBuoyType = -1;
    /**
     * Set by each physics update to the index of the obstacle the boat touches, and render uses it
     * to pick the subtitle prompt.
     */
    private int obstacleHitIndex = -1;
    public static int nearestBuoyIndex = -1;
    /**
     * Per slot, entries 0 and 1 are the buoy's current position, while 2 and 3 and then 4 and 5
     * are the low and high corners of the box that resetBuoys picks positions from.
     */
    private int[][] buoyCoords = new int[8][6];
    private int[] buoyType = new int[8];

    /**
     * Counts render calls left for the two hint lines, and resetBuoys sets it back to 300.
     */
    private int hintTimer;

    /**
     * While parked, physics leaves the boat in place but keeps the wave bob going, render shows
     * overlayPanel, and in career mode key mask 16 ends the session.
     */
    private boolean parked;
    /**
     * These static arrays are allocated by the constructor, so clearMarkers needs an instance to
     * have been built first.
     */
    public static boolean[] markerDirty;
    public static int[][] tileCache;
    public static int[] tileFlags;

    /** The active menu screen. */
    public static Menu activeScreen = null; // Current menu

    public static Menu mainMenu = new Menu(); // Main menu

    public static MenuItem startItem = new MenuItem(false);

    public static MenuItem optionItem = new MenuItem(true);

    public static MenuItem exitItem = new MenuItem(true); // Exit menu item

    private boolean menuOpen = false;     // Indicates if game is paused

    private boolean confirmExit = false;  // Indicates if confirming exit

    private TextPanel hudPanel = new TextPanel();

    /**
     * Holds a single line of text and is drawn only while the boat is parked.
     */
    private TextPanel overlayPanel = new TextPanel();

    /**
     * Inset of the pause sprite from the bottom-right corner of the viewport.
     */
    public static final int pauseOffsetX = Viewport.scaleX(3);
    public static final int pauseOffsetY = Viewport.scaleY(3);

    /**
     * Shared generator that randomInRange creates on its first call.
     */
    public static RandomGenerator random;

    private int probeStep; // frames until the buoys are moved again (at 600)

    private int visibleTargets; // highlighted targets drawn this frame
    /**
     * The constructor picks a value in 8..20, and half of it is the diameter of the sonar marker
     * drawn for the in-range buoy.
     */
    public static int markerRadius = 8;
    public static boolean firstRun = false;
    /**
     * pulseRadius grows by pulseStep while the step shrinks to 1, and it resets at pulseMax, so
     * the circle goes 4, 7, 9, 10, 11 and on up to 32, then back to 4.
     */
    public int pulseStep = 3;
    public int pulseMax = 32;
    public int pulseMin = 4;
    public int pulseRadius = pulseMin ;
    /**
     * alpha moves between 50 and 255 in steps of 5 per render call, rising while alphaDirection is
     * 0 and falling while it is 1.
     */
    public int alpha = 50;
    public int alphaDirection = 0;

    public LakeMapScreen() {
        firstRun = true;
        // Must run first, because it sets mapWidth and mapHeight, which toMapX and toMapY need to
        // scale the obstacle and buoy coordinates below.
        loadResources();
        defineObstacle(0, 184, 256, 266, 306, false);
        defineObstacle(1, 258, 183, 315, 238, true);
        defineObstacle(2, 148, 221, 142, 274, true);
        defineObstacle(3, 159, 285, 185, 302, true);
        defineObstacle(4, 289, 365, 235, 435, true);
        defineBuoy(0, 195, 35, 179, 14, 255, 61, 1);
        defineBuoy(1, 297, 134, 287, 64, 306, 207, 1);
        defineBuoy(2, 277, 305, 207, 234, 294, 326, 0);
        defineBuoy(3, 184, 172, 157, 152, 211, 184, 0);
        defineBuoy(4, 75, 134, 45, 104, 110, 147, 2);
        defineBuoy(5, 65, 201, 54, 184, 107, 261, 2);
        defineBuoy(6, 125, 380, 78, 368, 143, 384, 3);
        defineBuoy(7, 285, 442, 267, 413, 323, 457, 4);
        hintTimer = 300;
        // Copies the defaults just defined into the static active flags, and onShow later replaces
        // them with a stage.
        restoreObstacles();
        createMenus();
        setupHud();
        LakeMapScreen.markerDirty = new boolean[8];
        LakeMapScreen.tileCache = new int[8][18];
        LakeMapScreen.tileFlags = new int[8];
        // Picked once per construction, so every sonar marker on this screen has the same size.
        markerRadius = randomInRange(8, 20);
    }

    /**
     * Converts the segment ends to map pixels and stores a unit direction from start to end, then
     * derives how many 5-pixel dots to draw along it.
     */
    private void defineObstacle(int index, int x1, int y1, int x2, int y2, boolean enabled) {
        obstacleMin[index][0] = toMapX(x1);
        obstacleMin[index][1] = toMapY(y1);
        obstacleMax[index][0] = toMapX(x2);
        obstacleMax[index][1] = toMapY(y2);
        obstacleDefault[index] = enabled;

        int dx = intToFixed(obstacleMax[index][0] - obstacleMin[index][0]);
        int dy = intToFixed(obstacleMax[index][1] - obstacleMin[index][1]);
        // The two added raw units keep the length above zero, so the divisions below never divide
        // by zero when both ends coincide.
        int length = FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy)) + 2;
        obstacleNormal[index][0] = FixedMath.div(dx, length);
        obstacleNormal[index][1] = FixedMath.div(dy, length);

        // Whole-pixel length divided by whole trailScale, truncated toward zero. On a 360 by 480
        // map, obstacle 1 spans 57 by 55 pixels, so its length is about 79, giving 15 steps and 17
        // dots.
        int steps = (length < 0 ? -(-length >> 16) : length >> 16) / (trailScale < 0 ? -(-trailScale >> 16) : trailScale >> 16);
        obstacleCount[index] = steps + 2;
        // Each obstacle line gets at least three dots.
        obstacleCount[index] = FixedMath.max(3, obstacleCount[index]);
    }

    /**
     * Stores a buoy's position and spawn box, scaled to the map, along with the type that links it
     * to the obstacle of the same index.
     */
    private void defineBuoy(int slot, int x1, int y1, int x2, int y2, int x3, int y3, int type) {
        buoyCoords[slot][0] = toMapX(x1);
        buoyCoords[slot][1] = toMapY(y1);
        buoyCoords[slot][2] = toMapX(x2);
        buoyCoords[slot][3] = toMapY(y2);
        buoyCoords[slot][4] = toMapX(x3);
        buoyCoords[slot][5] = toMapY(y3);
        buoyType[slot] = type;
        // This re-randomizes the first six slots on every call. Slots not yet defined still have
        // all-zero boxes and sit at 0 until their own call, while slots 6 and 7 keep the positions
        // given here.
        resetBuoys();
    }

    /**
     * Returns a value from min to max inclusive, so randomInRange(8, 20) reduces by a span of 13
     * and yields 8 through 20, and max must not be below min.
     */
    public static final int randomInRange(int min, int max) {
        // The generator is created and seeded from the clock once, then reused by later calls.
        if (random == null) {
            random = new RandomGenerator();
            int seed = (int) System.currentTimeMillis();
            random.setSeed(seed);
        }
        return Math.abs(random.nextInt())
                % (max - min + 1) + min;
    }
    // Moves the first six buoys to a random spot inside their areas and restarts the timers
    public final void resetBuoys() {
        int randX = 0;
        int randY = 0;
        for(int i=0; i<6; i++){
            // Each coordinate is drawn inclusively between the two box corners, so for slot 4 x
            // lies between the scaled values of 45 and 110.
            randX = randomInRange(buoyCoords[i][2], buoyCoords[i][4]);
            randY = randomInRange(buoyCoords[i][3], buoyCoords[i][5]);
            buoyCoords[i][0] = randX;
            buoyCoords[i][1] = randY;
        }

        // Restarts the 600-frame count toward the next reposition and shows the hint text again.
        probeStep = 0;
        hintTimer = 300;
    }

    private void loadResources() {
        mapSprites = new SpriteSheet("/map.is", false);
        mapBoatSprite = mapSprites.getSprite("map-boat");
        midBoatSprite = mapSprites.getSprite("mid-boat");
        fastBoatSprite = mapSprites.getSprite("fast-boat");
        sonarSprite = mapSprites.getSprite("sonar");
        pauseMenuSprite = mapSprites.getSprite("pausemenu");
        // The map is drawn at viewport size, which makes the camera bounds in clampCamera zero.
        mapWidth = Viewport.width;
        mapHeight = Viewport.height;
        loadHeightMap("/lakemap-heightmap.bin");
        // Needs the sprites loaded above and the map size just set, because it scales its start
        // point and picks a boat sprite.
        resetBoat();
    }

    private void loadHeightMap(String resourcePath) {
        DataInputStream input = null;
        // The resource holds one byte of cell size followed by the bit grid data. Exceptions are
        // swallowed, and the finally block closes the stream whether or not reading succeeded.
        try {
            input = new DataInputStream(getClass().getResourceAsStream(resourcePath));
            heightScale = input.readByte();
            heightMap = new BitGrid(0);
            heightMap.read(input);
        } catch (Exception ignored) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // integer to 16.16 fixed point
    private static int intToFixed(int value) {
        // Converts a whole number to 16.16 by shifting its magnitude, so -3 becomes -3.0 and 3
        // becomes 3.0.
        return value < 0 ? -(-value << 16) : value << 16;
    }

    // scales a fixed point value given for a 360 pixel wide layout to the map width
    private int toFixedX(int value) {
        // 23592960 is 360.0 in 16.16, so the result is value times mapWidth over 360, which turns
        // 25.0 into about 16.67 on a 240-pixel-wide map.
        return FixedMath.mul(FixedMath.div(value, 23592960), intToFixed(mapWidth));
    }

    // scales an x given for a 360 pixel wide layout to the map width
    private int toMapX(int value) {
        int fixed = intToFixed(value);
        int scaled = FixedMath.mul(FixedMath.div(fixed, 23592960), intToFixed(mapWidth));
        // Truncates toward zero, so layout x 240 on a 240-pixel-wide map becomes 160.
        return scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
    }

    // scales a y given for a 480 pixel high layout to the map height
    private int toMapY(int value) {
        int fixed = intToFixed(value);
        // 31457280 is 480.0 in 16.16, so y is scaled by mapHeight over 480.
        int scaled = FixedMath.mul(FixedMath.div(fixed, 31457280), intToFixed(mapHeight));
        return scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
    }

    /**
     * Puts the boat at layout point (240, 262) facing startHeading, empties the dot and ring
     * pools, clears target state, and chooses the boat sprite from upgrades.
     */
    public final void resetBoat() {
        boatX = intToFixed(toMapX(240));
        boatY = intToFixed(toMapY(262));
        velocityX = 0;
        velocityY = 0;
        cameraX = 0;
        cameraY = 0;
        heading = startHeading;
        wavePhase = 0;
        waveOffset = 0;
        int i = 0;
        while (i < 10) {
            dotTtl[i] = 0;
            i = i + 1;
        }
        i = 0;
        while (i < 16) {
            ringLife[i] = 0;
            i = i + 1;
        }
        ringIndex = 0;
        pingTimer = 0;
        // Sonar is switched on only when its sprite exists, because render draws that sprite
        // whenever sonarActive is true.
        if (sonarSprite != null) {
            sonarActive = true;
        }
        sonarFrame = 0;
        sonarTick = 0;
        boatVisible = true;
        currentAngle = 0;
        nearestBuoyType = -1;
        nearestBuoyIndex = -1;
        parked = false;
        // With no profile the basic boat is used, and otherwise the fast upgrade wins over the mid
        // one.
        if (GameApp.game.profile == null) {
            selectedBoatSprite = mapBoatSprite;
        } else if (Upgrades.hasFastBoat()) {
            selectedBoatSprite = fastBoatSprite;
        } else if (Upgrades.hasMidBoat()) {
            selectedBoatSprite = midBoatSprite;
        } else {
            selectedBoatSprite = mapBoatSprite;
        }
        // Game mode 0 always uses the basic boat, whatever upgrades were found above.
        if (GameState.gameMode == 0) {
            selectedBoatSprite = mapBoatSprite;
        }
    }

    public final void setupMenu() {
        GameFont menuBase = GameController.menuFont;
        // Builds the three labels from localized strings, with the first item in the title font
        // and the others in the menu font.
        startItem.label = new TextLabel(GameController.titleFont, "" + Lang.get(119) + "");
        optionItem.label = new TextLabel(menuBase, "" + Lang.get(123) + "");
        exitItem.label = new TextLabel(menuBase, "" + Lang.get(122) + "");
        mainMenu.refresh();
    }

    /**
     * Builds the pause menu once, spanning the viewport width and centered vertically using its
     * current bounds height.
     */
    public final void createMenus() {
        setupMenu();
        mainMenu.addItem(startItem);
        mainMenu.addItem(optionItem);
        mainMenu.addItem(exitItem);
        mainMenu.bounds.width = (short)Viewport.width;
        mainMenu.bounds.x = 0;
        mainMenu.bounds.y = (short)((Viewport.height - mainMenu.bounds.height) / 2);
        // Registers this screen so onMenuAction receives item selections from the pause menu.
        mainMenu.listener = this;
        MainCanvas.attach(mainMenu);
        mainMenu.onShow();
    }

    /**
     * Choosing the option item closes the pause menu, and choosing the exit item switches render
     * and update into the exit confirmation.
     */
    public final void onMenuAction(BaseScreen menu, MenuItem item) {

        if (menu == mainMenu) {
            if (item == optionItem){
                menuOpen = false;
            }
            if (item == exitItem){
                confirmExit = true;
            }
        }
    }

    /**
     * Gives both text panels the same full-width position at scaled y 100, each six text lines
     * tall, and fills them with localized lines.
     */
    public final void setupHud() {
        hudPanel.mode = 1;
        hudPanel.bounds.x = 0;
        hudPanel.bounds.width = (short) Viewport.width;
        hudPanel.bounds.y = (short) Viewport.scaleY(100);
        hudPanel.bounds.height = (short) (GameController.textFont.height() * 6);

        overlayPanel.mode = 1;
        overlayPanel.bounds.x = 0;
        overlayPanel.bounds.width = (short) Viewport.width;
        overlayPanel.bounds.y = (short) Viewport.scaleY(100);
        overlayPanel.bounds.height = (short) (GameController.textFont.height() * 6);

        hudPanel.clear();
        hudPanel.addLine(GameController.textFont, "" + Lang.get(113) + "");
        hudPanel.addLine(GameController.textFont, "" + Lang.get(114) + "");
        hudPanel.refresh();

        overlayPanel.clear();
        overlayPanel.addLine(GameController.textFont, "" + Lang.get(115) + "");
        overlayPanel.refresh();
    }

    /**
     * Reloads the assets released by onHide, applies the obstacle stage for the current mode, then
     * clears target state and re-randomizes the buoys.
     */
    public final void onShow() {
        Application.resetClock();
        // The image is loaded lazily because onHide sets it to null.
        if (mapImage == null) {
            mapImage = SpriteSheet.loadImage("/lakemap.png");
        }
        mapSprites.load();
        if(GameState.gameMode == 0){
            // Stage 4 turns every obstacle off, so in mode 0 all buoys are shown and no obstacle
            // blocks the boat.
            setObstacleStage(4);
            velocityX = 0;
            velocityY = 0;
        }else{
            setObstacleStage(Career.stage);
            // In career mode the boat is reset only when the timer is zero, so returning with time
            // left keeps its position.
            if(MainCanvas.timer == 0){
                resetBoat();
                velocityX = 0;
                velocityY = 0;
            }
        }

        visibleTargets = 0;
        targetFound = false;
        resetBuoys();
    }


    public final void onHide() {
        mapImage = null;
        mapSprites.unload();
    }


    public final void refresh() {
    }

    /**
     * Reports whether a pixel is blocked: the outer border row and column count as blocked, and
     * inside them the bit grid is read with rows rounded up to whole cells. For a 242-pixel-wide
     * map with 4-pixel cells a row holds 61 cells, so pixel (10, 9) reads index 2 + 2 * 61 = 124.
     * heightScale must be nonzero and heightMap must be loaded.
     */
    public final boolean isBlocked(int screenX, int screenY) {
        int scaledWidth = mapWidth;
        int scaledHeight = mapHeight;
        if (screenX <= 0 || screenX >= scaledWidth - 1 || screenY <= 0 || screenY >= scaledHeight - 1) {
            return true;
        }
        int gridX = screenX / heightScale;
        int gridY = screenY / heightScale;
        int mapWidthTiles = mapWidth / heightScale;
        int extra = (mapWidth % heightScale == 0) ? 0 : 1;
        int index = gridX + gridY * (mapWidthTiles + extra);
        return heightMap.get(index);
    }

    public final void render(Graphics g) {
        // Camera and boat positions are turned into whole pixels relative to the view, truncating
        // toward zero.
        int camX = cameraX < 0 ? -(-cameraX >> 16) : cameraX >> 16;
        int camY = cameraY < 0 ? -(-cameraY >> 16) : cameraY >> 16;
        int boatScreenX = boatX - cameraX < 0 ? -(-(boatX - cameraX) >> 16) : boatX - cameraX >> 16;
        // The sprite's y includes the wave bob, while boatBaseY below leaves it out, so the pulse
        // circle stays still as the boat bobs.
        int boatScreenY = boatY - cameraY - waveOffset < 0 ? -(-(boatY - cameraY - waveOffset) >> 16) : boatY - cameraY - waveOffset >> 16;
        int boatBaseY = boatY - cameraY < 0 ? -(-(boatY - cameraY) >> 16) : boatY - cameraY >> 16;

        // Anchor 20 is the MIDP combination of TOP and LEFT.
        g.drawImage(mapImage, -camX, -camY, 20);
        // While paused, obstacles are still drawn under the menu, and the menu itself is hidden
        // during the exit confirmation.
        if (menuOpen) {
            drawObstacles(g);
            if (!confirmExit) {
                GameState.controller.drawBackdrop(g, activeScreen);
                activeScreen.render(g);
            }
        } else {
            drawRings(g);
            drawDots(g);
            if (sonarActive) {
                boatVisible = true;
            }
            if (boatVisible) {
                g.setColor(172546);
                // Draws a circle of diameter pulseRadius centered on the boat's unbobbed position.
                g.drawArc(boatScreenX - (pulseRadius >> 1), boatBaseY - (pulseRadius >> 1) + 0, pulseRadius, pulseRadius, 0, 360);
                if (sonarActive) {
                    sonarSprite.draw(g, sonarFrame, boatScreenX - (sonarSprite.frameWidth(sonarFrame) >> 1), boatScreenY - (sonarSprite.frameHeight(sonarFrame) >> 1));
                    // The pulse grows only on even sonar ticks, which is five times per sonar
                    // frame.
                    if (sonarTick % 2 == 0) {
                        if (pulseRadius < pulseMax) {
                            pulseRadius += pulseStep;
                            if (pulseStep > 1) {
                                pulseStep--;
                            }
                        } else {
                            pulseRadius = pulseMin; // reset
                            pulseStep = 3; // reset speed
                        }
                    }

                    // sonarTick counts 0 through 9, so each of the eight sonar frames lasts ten
                    // render calls.
                    if (sonarTick > 8) {
                        if (sonarFrame < 7) {
                            sonarFrame++;
                        } else {
                            sonarFrame = 0;
                        }
                        sonarTick = 0;
                    } else {
                        sonarTick++;
                    }
                }
            }
            if (alphaDirection == 0) {
                if (alpha < 255) alpha += 5;
                else alphaDirection = 1;
            } else {
                if (alpha > 50) alpha -= 5;
                else alphaDirection = 0;
            }
            // Recounted on every render call, and if no sonar marker is drawn targetFound is
            // cleared after the loop.
            visibleTargets = 0;
            for (int buoy = 0; buoy < 8; buoy++) {
                // Buoys whose type matches an active obstacle index are neither drawn nor
                // capturable in findNearestBuoy.
                if(obstacleActive[ buoyType[buoy] ]){
                    continue;
                }
                int markerRadiusFixed;
                int color;
                if (buoy == nearestBuoyIndex) {
                    // Radius is (base + base * sin) / 2 plus an offset, giving 4 to 11 pixels for
                    // the in-range buoy, and the else branch gives 3 to 5 pixels.
                    markerRadiusFixed = selectedPulseBase + FixedMath.mul(selectedPulseBase, FixedMath.sin(currentAngle));
                    markerRadiusFixed = markerRadiusFixed >> 1;
                    markerRadiusFixed = markerRadiusFixed + pulseBase < 0 ? -(-(markerRadiusFixed + pulseBase) >> 16) : markerRadiusFixed + pulseBase >> 16;
                    color = 65280;
                } else {
                    markerRadiusFixed = markerPadding + FixedMath.mul(markerPadding, FixedMath.sin(currentAngle));
                    markerRadiusFixed = markerRadiusFixed >> 1;
                    markerRadiusFixed = markerRadiusFixed + markerOutline < 0 ? -(-(markerRadiusFixed + markerOutline) >> 16) : markerRadiusFixed + markerOutline >> 16;
                    color = 16734976;
                }
                int markerX = buoyCoords[buoy][0] - camX;
                int markerY = buoyCoords[buoy][1] - camY;
                int pulse = markerRadius / 2;
                // Without sonar every visible buoy gets a 5 by 5 square and a pulsing circle,
                // while with sonar only the in-range buoy is drawn, as a filled marker whose shade
                // follows alpha.
                if(!sonarActive){
                    g.setColor(16711680);
                    g.fillRect(markerX - 2, markerY - 2, 5, 5);
                    g.setColor(color);
                    g.drawArc(markerX - markerRadiusFixed, markerY - markerRadiusFixed + 0, markerRadiusFixed * 2, markerRadiusFixed * 2, 0, 360);
                }else {
                    if (buoy == nearestBuoyIndex) {
                        g.setColor(alpha,0,0);
                        g.fillArc(markerX - (pulse / 2) + 1, markerY - (pulse / 2) + 1, pulse, pulse, 0, 360);
                        g.setColor(alpha, alpha, alpha);
                        g.drawArc(markerX - (pulse / 2), markerY - (pulse / 2) + 0, pulse, pulse, 0, 360); // outline
                        targetFound = true;
                        visibleTargets += 1;
                    }
                }
            }
            if(visibleTargets == 0){
                targetFound = false;
            }
            drawObstacles(g);
            selectedBoatSprite.draw(g, headingFrame, boatScreenX - (selectedBoatSprite.frameWidth(headingFrame) >> 1), boatScreenY - (selectedBoatSprite.frameHeight(headingFrame) >> 1));
            int promptY = Viewport.scaleY(220);
            // A buoy in range shows its title and the action hint, otherwise touching an obstacle
            // shows that obstacle's subtitle.
            if (nearestBuoyType != -1) {
                MainCanvas.drawCenteredText(g, GameController.titleFont, titleForType(nearestBuoyType), promptY);

                GameApp.canvas.drawActionHint(g, true);
            } else if (obstacleHitIndex != -1) {
                MainCanvas.drawCenteredText(g, GameController.titleFont, subtitleForType(obstacleHitIndex), promptY);
            }
            if (parked) {
                overlayPanel.render(g);
            }
            GameApp.canvas.drawHud(g);
        }
        GameApp.canvas.drawMessages(g);
        GameApp.canvas.drawFade(g);
        // Outside the menu the pause sprite sits at the bottom-right corner, the exit confirmation
        // shows two text lines and two soft keys, and the plain pause menu shows one soft key.
        if (!menuOpen) {
            int pauseX = Viewport.width - pauseMenuSprite.frameWidth(0) - pauseOffsetX;
            int pauseY = Viewport.height - pauseMenuSprite.frameHeight(0) - pauseOffsetY;
            pauseMenuSprite.draw(g, 0, pauseX, pauseY);
        } else if (confirmExit) {
            // Subtraction binds tighter than the shift, so this is half of the viewport height
            // minus one title line.
            int lineY = Viewport.height - GameController.titleFont.height() >> 1;
            String first = "" + Lang.get(81) + "";
            String second = "" + Lang.get(82) + "";
            MainCanvas.drawCenteredText(g, GameController.textFont, first, lineY);
            MainCanvas.drawCenteredText(g, GameController.textFont, second, lineY + GameController.titleFont.height());
            short menuY = GameState.controller.softKeyBar.bounds.y;
            ((GameController)GameState.controller).drawSoftKey(g, 0, "" + Lang.get(96) + "", menuY, GameController.softKeyStyle, 0, 0);
            ((GameController)GameState.controller).drawSoftKey(g, 1, "" + Lang.get(97) + "", menuY, GameController.softKeyStyle, 0, 1);
        } else {
            short menuY = GameState.controller.softKeyBar.bounds.y;
            ((GameController)GameState.controller).drawSoftKey(g, 0, "" + Lang.get(95) + "", menuY, GameController.softKeyStyle, 0, 0);
        }
        if (hintTimer > 0 && !menuOpen) {
            MainCanvas.drawCenteredText(g, GameController.textFont, "" + Lang.get(117) + "", Viewport.height >> 2);
            MainCanvas.drawCenteredText(g, GameController.textFont, "" + Lang.get(118) + "", (Viewport.height >> 2) + GameController.titleFont.height());
            // The hint counts down in render, so 300 means 300 drawn frames.
            hintTimer--;
        }
    }

    /**
     * Draws each active obstacle as a row of 2 by 2 white squares stepping trailScale pixels along
     * its direction, with a sine wobble in y that moves over time through trailPhase.
     */
    private void drawObstacles(Graphics g) {
        int camX = cameraX < 0 ? -(-cameraX >> 16) : cameraX >> 16;
        int camY = cameraY < 0 ? -(-cameraY >> 16) : cameraY >> 16;
        g.setColor(16711680);
        for (int i = 0; i < 5; i++) {
            if (!obstacleActive[i]) {
                continue;
            }
            int startX = obstacleMin[i][0] - camX < 0 ? -(-(obstacleMin[i][0] - camX) << 16) : obstacleMin[i][0] - camX << 16;
            int startY = obstacleMin[i][1] - camY < 0 ? -(-(obstacleMin[i][1] - camY) << 16) : obstacleMin[i][1] - camY << 16;
            int dotCount;
            g.setColor(16777215);
            int stepX = FixedMath.mul(obstacleNormal[i][0], trailScale);
            int stepY = FixedMath.mul(obstacleNormal[i][1], trailScale);
            dotCount = obstacleCount[i];
            int phase = trailPhase;
            for (int step = 0; step < dotCount; step++) {
                int wobble = FixedMath.mul(trailJitter, FixedMath.sin(phase));
                g.fillRect((startX < 0 ? -(-startX >> 16) : startX >> 16) - 1, (startY + wobble < 0 ? -(-(startY + wobble) >> 16) : startY + wobble >> 16) - 1, 2, 2);
                startX += stepX;
                startY += stepY;
                // The mask keeps the per-dot phase within the same 0..256.0 range as the other
                // angles.
                phase = (phase + trailPhaseStep) & 0xffffff;
            }
        }
    }


    /**
     * Handles the pause and exit flow first and returns while the menu is open. Otherwise it
     * advances buoy repositioning, dots, rings, target detection, physics and camera, then the
     * timer and site actions for the current mode.
     */
    public final void update() {
        MainCanvas canvas = GameApp.canvas;
        if (menuOpen) {
            if (confirmExit) {
                // Key mask 32768 confirms exit: the game is saved when a save slot is set, the
                // menu screen opens, and the title menu is reset.
                if (BaseScreen.isKeyDown(32768)) {
                    if (GameState.saveSlot != -1) {
                        GameApp.save();
                    }
                    ((GameController)GameApp.game).openScreen(GameState.menuScreen, true);
                    menuOpen = false;
                    confirmExit = false;
                    GameState.titleMenu.reset();
                    return;
                }
                if (BaseScreen.isKeyDown(65536)) {
                    // Key state is cleared so the cancelling press does not also reach the map on
                    // the next update.
                    Viewport.resetKeys();
                    menuOpen = false;
                    confirmExit = false;
                    updateMusic();
                    return;
                }
            } else {
                activeScreen.update();
                Viewport.resetKeys();
            }
            return;
        }
        updateMusic();
        // Key mask 65536 opens the pause menu, and updateMusic then stops the track because
        // menuOpen is now true.
        if (BaseScreen.isKeyPressed(65536)) {
            switchTo(mainMenu, true);
            menuOpen = true;
            confirmExit = false;
            updateMusic();
            return;
        }
        // Buoys move to new spots after 600 updates in which no sonar marker was drawn, since
        // targetFound pauses the count.
        if (probeStep < 600) {
            // counts frames while no buoy is highlighted
            if(!targetFound)
                probeStep++;
        } else {
            // time is up: move the buoys to new positions
            resetBuoys();
            System.out.println("RANDOMISE !!");
            probeStep = 0;
        }
        // Rings test collisions using the radius stored by the last drawRings, and updateTarget
        // uses the boat position from before this update's move.
        tickDots();
        updateRings();
        updateTarget();
        updatePhysics();
        clampCamera();
        canvas.updateHud();
        if(GameState.gameMode == 0){
            if(MainCanvas.timer > 0){
                // Counts down by real frame milliseconds and never goes below zero.
                MainCanvas.timer = FixedMath.max(0, MainCanvas.timer - Application.frameMillis) ;
            }else{
                // When the timer runs out in mode 0 the type is forced to 0, so key mask 16 opens
                // a site even away from any buoy.
                if(nearestBuoyType < 0) nearestBuoyType = 0;
            }

            if(BaseScreen.isKeyPressed(16) && nearestBuoyType != -1){
                int targetType = 0;
                // Buoy types 2 and 3 swap here, and the other types pass through unchanged.
                switch (nearestBuoyType){
                    case 0 :
                        targetType = 0;
                        break;
                    case 1 :
                        targetType = 1;
                        break;
                    case 2 :
                        targetType = 3;
                        break;
                    case 3 :
                        targetType = 2;
                        break;
                    case 4 :
                        targetType = 4;
                        break;
                }
                // firstRun is set by the constructor and chooses the intro version of the site.
                if(!firstRun)
                    GameApp.game.openSite(targetType);
                else
                    GameApp.game.openSiteIntro(targetType);
            }
        }else{
            MainCanvas.session.tick();
            if(MainCanvas.timer > 0){
                MainCanvas.timer = FixedMath.max(0, MainCanvas.timer - Application.frameMillis) ;
            }else{
                // When the career timer runs out, the career is deactivated, the HUD is closed,
                // and the controller returns to its previous screen.
                Career.setActive(false);
                GameApp.canvas.closeHud();
                ((GameController)GameState.controller).changeScreen((BaseScreen)GameState.controller.returnScreen, null);
            }

            if(BaseScreen.isKeyPressed(16)){
                // A press while parked ends the session and leaves the map, and a press near a
                // buoy opens that buoy's career site with the same type mapping.
                if(parked){
                    MainCanvas.session.end();
                    GameApp.canvas.closeHud();
                    Career.setActive(false);
                    ((GameController)GameState.controller).changeScreen((BaseScreen)GameState.controller.returnScreen, null);
                }
                if(nearestBuoyType != -1){
                    int targetType = 0;
                    switch (nearestBuoyType){
                        case 0 :
                            targetType = 0;
                            break;
                        case 1 :
                            targetType = 1;
                            break;
                        case 2 :
                            targetType = 3;
                            break;
                        case 3 :
                            targetType = 2;
                            break;
                        case 4 :
                            targetType = 4;
                            break;
                    }
                    GameApp.game.openCareerSite(targetType);
                }
            }else{
                // While parked without a press, the map is left automatically once the timer drops
                // below Utils.exitTime.
                if(parked && MainCanvas.timer < Utils.exitTime){
                    Career.setActive(false);
                    GameApp.canvas.closeHud();
                    ((GameController)GameState.controller).changeScreen((BaseScreen)GameState.controller.returnScreen, null);
                }
            }
        }
    }


    /**
     * While the menu is open, any playing track is stopped. Otherwise track group 5 starts looping
     * if sound is on, the app is not suspended, and that track is not already playing.
     */
    public final void updateMusic() {
        if (menuOpen) {
            if (Sound.currentTrack != -1) {
                Sound.stop(0);
                return;
            }
        } else {
            int pos = 0;
            if (GameState.soundOn && !Viewport.suspended) {
                int groupId = 5;
                if (Sound.currentTrack != groupId) {
                    Sound.play(pos, groupId, true, 0);
                }
            }
        }
    }

    public final void switchTo(BaseScreen screen, boolean allowMusic) {

        // The screen must be a Menu, because it is stored as the active menu, attached to the
        // canvas, set to mode 0 and shown.
        activeScreen = (Menu)screen;
        MainCanvas.attach(activeScreen);
        activeScreen.mode = 0;
        activeScreen.onShow();
    }

    private void updateTarget() {
        // Both phases advance by rate times frame time and are masked into 0..256.0, with
        // currentAngle driving the marker pulse and trailPhase the obstacle wobble.
        currentAngle += FixedMath.mul(currentSpeed, Application.frameTime);
        currentAngle &= 0xffffff;
        trailPhase += FixedMath.mul(currentRotation, Application.frameTime);
        trailPhase &= 0xffffff;
        int boatScreenX = boatX < 0 ? -(-boatX >> 16) : boatX >> 16;
        int boatScreenY = boatY < 0 ? -(-boatY >> 16) : boatY >> 16;
        // The boat's whole-pixel position picks the capture, and the type stays -1 when no buoy is
        // in range.
        nearestBuoyIndex = findNearestBuoy(boatScreenX, boatScreenY);
        if(nearestBuoyIndex == -1){
            nearestBuoyType = -1;
        }else{
            nearestBuoyType = buoyType[nearestBuoyIndex];
        }

    }

    /**
     * Returns the first slot in index order whose buoy is visible and within captureRadius, so the
     * result is not always the closest buoy.
     */
    private int findNearestBuoy(int boatX, int boatY) {
        for (int i = 0; i < 8; i++) {
            if(obstacleActive[ buoyType[i] ]){
                continue;
            }
            int dx = buoyCoords[i][0] - boatX;
            int dy = buoyCoords[i][1] - boatY;
            int distSq = dx * dx + dy * dy;
            if (distSq <= captureRadiusSq) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tests whether a point lies within radius pixels of an active obstacle segment, using a box
     * check and then the projection of the point onto the segment's direction.
     */
    private int findObstacleHit(int boatScreenX, int boatScreenY, int radius) {
        for (int oi = 0; oi < 5; oi++) {
            if (!obstacleActive[oi]) {
                continue;
            }
            int minX = obstacleMin[oi][0];
            int maxX = obstacleMax[oi][0];
            // The box test rejects a point only when it lies beyond both ends, so it works
            // whichever end has the smaller coordinate.
            if ((boatScreenX < minX && boatScreenX < maxX) || (boatScreenX > minX && boatScreenX > maxX)) {
                continue;
            }
            int minY = obstacleMin[oi][1];
            int maxY = obstacleMax[oi][1];
            if ((boatScreenY < minY && boatScreenY < maxY) || (boatScreenY > minY && boatScreenY > maxY)) {
                continue;
            }
            int radiusSq = radius * radius;
            int nx = obstacleNormal[oi][0];
            int ny = obstacleNormal[oi][1];
            int startX = boatScreenX - minX < 0 ? -(-(boatScreenX - minX) << 16) : boatScreenX - minX << 16;
            int startY = boatScreenY - minY < 0 ? -(-(boatScreenY - minY) << 16) : boatScreenY - minY << 16;
            // t is the 16.16 distance along the segment to the point's projection, and the closest
            // point is the start plus direction times t.
            int t = FixedMath.mul(startX, nx) + FixedMath.mul(startY, ny);
            int closestX = minX + (FixedMath.mul(nx, t) < 0 ? -(-FixedMath.mul(nx, t) >> 16) : FixedMath.mul(nx, t) >> 16);
            int closestY = minY + (FixedMath.mul(ny, t) < 0 ? -(-FixedMath.mul(ny, t) >> 16) : FixedMath.mul(ny, t) >> 16);
            int dx = boatScreenX - closestX;
            int dy = boatScreenY - closestY;
            // The radius is compared in squared whole pixels, so updatePhysics' radius of 3 hits
            // within 9 squared pixels.
            if (dx * dx + dy * dy > radiusSq) {
                return -1;
            }
            return oi;
        }
        return -1;
    }

    private void updatePhysics() {
        // The bob uses the phase from before this update's advance and keeps running while parked.
        waveOffset = FixedMath.mul(waveHeight, FixedMath.sin(wavePhase));
        wavePhase += FixedMath.mul(waveSpeed, Application.frameTime);
        wavePhase &= 0xffffff;
        if (parked) {
            return;
        }
        int turnRate = FixedMath.mul(turnSpeed, Application.frameTime);
        // Key masks 2 and 4 turn the boat at turnSpeed per frame time and hide the boat until
        // render shows it again.
        if (BaseScreen.isKeyDown(2)) {
            heading += turnRate;
            heading &= 0xffffff;
            boatVisible = false;
        }
        if (BaseScreen.isKeyDown(4)) {
            heading -= turnRate;
            heading &= 0xffffff;
            boatVisible = false;
        }
        // Adding 8.0 before dividing by 16 rounds the heading to the nearest of 16 sprite frames,
        // and the mask wraps 256.0 back to frame 0.
        headingFrame = (heading + 524288) >> 4 < 0 ? -(-((heading + 524288) >> 4) >> 16) : (heading + 524288) >> 4 >> 16;
        headingFrame &= 0xf;
        boolean isMoving = false;
        int forwardX = 0;
        int forwardY = 0;
        if (BaseScreen.isKeyDown(1)) {
            // Thrust sets velocity rather than adding to it, so holding key mask 1 gives a steady
            // speed and drag only slows the boat after release.
            int accel = FixedMath.mul(boatSpeed(), Application.frameTime);
            forwardX = FixedMath.sin(heading);
            // The offset of 64.0 is a quarter of the 256.0 angle range, which gives the second
            // axis of the heading vector.
            forwardY = FixedMath.sin(heading + 4194304);
            velocityX = FixedMath.mul(forwardX, accel);
            velocityY = FixedMath.mul(forwardY, accel);
            probeCounter += 1;
            // Every seventh thrusting update drops three jittered wake dots probeOffset pixels
            // behind the boat.
            if (probeCounter > 6) {
                probeCounter = 0;
                int offsetX = boatX - FixedMath.mul(forwardX, probeOffset) < 0 ? -(-(boatX - FixedMath.mul(forwardX, probeOffset)) >> 16)
                        : boatX - FixedMath.mul(forwardX, probeOffset) >> 16;
                int offsetY = boatY - FixedMath.mul(forwardY, probeOffset) < 0 ? -(-(boatY - FixedMath.mul(forwardY, probeOffset)) >> 16)
                        : boatY - FixedMath.mul(forwardY, probeOffset) >> 16;
                spawnWakeDot(offsetX, offsetY);
                spawnWakeDot(offsetX, offsetY);
                spawnWakeDot(offsetX, offsetY);
            }
            isMoving = true;
            boatVisible = false;
        }
        boatX += velocityX;
        boatY += velocityY;
        boolean collided = false;
        // Both the bit grid and the active obstacle segments can block the move.
        if (isBlocked(boatX < 0 ? -(-boatX >> 16) : boatX >> 16, boatY < 0 ? -(-boatY >> 16) : boatY >> 16)) {
            collided = true;
        }
        int boatScreenX = boatX < 0 ? -(-boatX >> 16) : boatX >> 16;
        int boatScreenY = boatY < 0 ? -(-boatY >> 16) : boatY >> 16;
        obstacleHitIndex = findObstacleHit(boatScreenX, boatScreenY, 3);
        if (obstacleHitIndex != -1) {
            collided = true;
        }
        if (collided) {
            // A blocked move is undone and velocity reverses at a quarter, so 2.0 becomes -0.5,
            // with the shift rounding toward negative infinity.
            boatX -= velocityX;
            boatY -= velocityY;
            velocityX = -velocityX >> 2;
            velocityY = -velocityY >> 2;
        }
        // Rings are spawned only while thrusting without a collision, one each time pingTimer
        // reaches 0.25.
        if (isMoving && !collided) {
            pingTimer += Application.frameTime;
            if (pingTimer >= pingInterval) {
                pingTimer = 0;
                spawnRing(boatX - FixedMath.mul(forwardX, probeOffset), boatY - FixedMath.mul(forwardY, probeOffset), heading, forwardX, forwardY);
            }
        }
        // Keeps the whole sprite inside the map by clamping the center at least half a frame size
        // from each edge.
        int halfWidth = selectedBoatSprite.frameWidth(headingFrame) >> 1 < 0 ? -(-(selectedBoatSprite.frameWidth(headingFrame) >> 1) << 16)
                : selectedBoatSprite.frameWidth(headingFrame) >> 1 << 16;
        int halfHeight = selectedBoatSprite.frameHeight(headingFrame) >> 1 < 0 ? -(-(selectedBoatSprite.frameHeight(headingFrame) >> 1) << 16)
                : selectedBoatSprite.frameHeight(headingFrame) >> 1 << 16;
        int maxBoundX = (mapWidth < 0 ? -(-mapWidth << 16) : mapWidth << 16) - halfWidth;
        int maxBoundY = (mapHeight < 0 ? -(-mapHeight << 16) : mapHeight << 16) - halfHeight;
        if (boatX < halfWidth) {
            boatX = halfWidth;
        } else if (boatX > maxBoundX) {
            boatX = maxBoundX;
        }
        if (boatY < halfHeight) {
            boatY = halfHeight;
        } else if (boatY > maxBoundY) {
            boatY = maxBoundY;
        }
        velocityX = FixedMath.mul(velocityX, waterDrag);
        velocityY = FixedMath.mul(velocityY, waterDrag);
    }

    /**
     * Returns the speed for the best owned upgrade, scaled to the map width by toFixedX.
     */
    private int boatSpeed() {
        if (Upgrades.hasFastBoat()) {
            return toFixedX(boatSpeedFast);
        }
        if (Upgrades.hasMidBoat()) {
            return toFixedX(boatSpeedMid);
        }
        return toFixedX(boatSpeedSlow);
    }

    /**
     * Centers the view on the boat and clamps it to the range from 0 to map size minus viewport
     * size. While the map equals the viewport, as loadResources sets it, both limits are zero and
     * the camera stays at 0.
     */
    private void clampCamera() {
        int maxCamX = mapWidth - Viewport.width < 0 ? -(-(mapWidth - Viewport.width) << 16) : mapWidth - Viewport.width << 16;
        int maxCamY = mapHeight - Viewport.height < 0 ? -(-(mapHeight - Viewport.height) << 16) : mapHeight - Viewport.height << 16;
        cameraX = boatX - (Viewport.width >> 1 < 0 ? -(-(Viewport.width >> 1) << 16) : Viewport.width >> 1 << 16);
        cameraY = boatY - (Viewport.height >> 1 < 0 ? -(-(Viewport.height >> 1) << 16) : Viewport.height >> 1 << 16);
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > maxCamX) {
            cameraX = maxCamX;
        }
        if (cameraY < 0) {
            // A camera y of 0 cannot exceed a maximum that is zero or more, so the upper check is
            // skipped.
            cameraY = 0;
            return;
        }
        if (cameraY > maxCamY) {
            cameraY = maxCamY;
        }
    }

    /**
     * Uses the first free slot with a life of 10 ageing ticks, and the dot is dropped if all ten
     * slots are in use.
     */
    private void spawnWakeDot(int x, int y) {
        for (int i = 0; i < 10; i++) {
            if (dotTtl[i] <= 0) {
                dotX[i] = x + Utils.randomBetween(-3, 3);
                dotY[i] = y + Utils.randomBetween(-3, 3);
                dotTtl[i] = 10;
                return;
            }
        }
    }

    private void tickDots() {
        tickCounter += 1;
        // Returns on the first two calls and ages dots on the third, so a dot lasts about 30
        // updates.
        if (tickCounter <= 2) {
            return;
        }
        tickCounter = 0;
        for (int i = 0; i < 10; i++) {
            if (dotTtl[i] > 0) {
                dotTtl[i] -= 1;
            }
        }
    }

    private void drawDots(Graphics g) {
        // When Sprite.clipDirty is set, the clip is widened to twice the viewport before drawing.
        if (Sprite.clipDirty ) {
            g.setClip(0, 0, Viewport.width * 2, Viewport.height * 2);
            Sprite.clipDirty = false;
        }
        int camX = cameraX < 0 ? -(-cameraX >> 16) : cameraX >> 16;
        int camY = cameraY < 0 ? -(-cameraY >> 16) : cameraY >> 16;
        for (int i = 0; i < 10; i++) {
            if (dotTtl[i] > 0) {
                int alpha = intToFixed(dotTtl[i]);
                // ttl / 10 is the blend factor, so a dot with ttl 5 is drawn halfway between the
                // two colors.
                int blend = FixedMath.div(alpha, 655360);
                int color = ColorUtils.blend(blend, 1847870, 11587839);
                g.setColor(color);
                g.fillRect(dotX[i] - camX, dotY[i] - camY, 1, 1);
            }
        }
    }

    /**
     * Overwrites the slot at ringIndex, wrapping after 16, so the oldest ring is replaced when the
     * pool is full.
     */
    public final void spawnRing(int x, int y, int heading, int velocityX, int velocityY) {
        int i = ringIndex;
        ringIndex += 1;
        if (ringIndex == 16) {
            ringIndex = 0;
        }
        ringPos[i][0] = x + Utils.randomBetween(-ringJitter, ringJitter);
        ringPos[i][1] = y + Utils.randomBetween(-ringJitter, ringJitter);
        ringVel[i][0] = velocityX;
        ringVel[i][1] = velocityY;
        ringLife[i] = ringLifetime;
        ringRadius[i] = ringStartRadius;
        // Adds 192.0, keeps the whole part and converts 256 units to 360 degrees, so heading 224.0
        // gives 416 * 360 / 256 = 585 degrees before the random ±90 spread.
        heading = heading + 12582912 < 0 ? -(-(heading + 12582912) >> 16) : heading + 12582912 >> 16;
        ringAngle[i] = (heading * 360) >> 8;
        ringAngle[i] += Utils.randomBetween(-90, 90);
        ringDone[i] = false;
    }

    /**
     * Ages each live ring by frame time and clamps it at zero. While a ring lives, ringDone is
     * recomputed from the radius stored by the last draw.
     */
    public final void updateRings() {
        int dt = Application.frameTime;
        for (int i = 0; i < 16; i++) {
            if (ringLife[i] > 0) {
                ringLife[i] -= dt;
                if (ringLife[i] < 0) {
                    ringLife[i] = 0;
                } else {
                    ringDone[i] = ringHitsObstacle(i);
                }
            }
        }
    }

    public final void drawRings(Graphics g) {
        if (Sprite.clipDirty ) {
            g.setClip(0, 0, Viewport.width * 2, Viewport.height * 2);
            Sprite.clipDirty = false;
        }
        for (int i = 0; i < 16; i++) {
            if (ringLife[i] > 0) {
                // u runs from 0 at spawn to 1.0 at expiry, so a ring with 1.0 of its 2.0 life left
                // has a radius of 2 + 18 * 0.5 = 11 pixels.
                int u = 65536 - FixedMath.div(ringLife[i], ringLifetime);
                int screenX = ringPos[i][0] - cameraX < 0 ? -(-(ringPos[i][0] - cameraX) >> 16) : ringPos[i][0] - cameraX >> 16;
                int screenY = ringPos[i][1] - cameraY < 0 ? -(-(ringPos[i][1] - cameraY) >> 16) : ringPos[i][1] - cameraY >> 16;
                int radiusFixed;
                int radius;
                // A ring that touched blocked ground keeps its last radius instead of growing.
                if (ringDone[i]) {
                    radiusFixed = ringRadius[i];
                } else {
                    radiusFixed = ringStartRadius + FixedMath.mul(ringEndRadius - ringStartRadius, u);
                    ringRadius[i] = radiusFixed;
                }
                radius = radiusFixed < 0 ? -(-radiusFixed >> 16) : radiusFixed >> 16;
                int color = ColorUtils.blend(u, 8438015, 1847870);
                int alpha = ringAngle[i];
                g.setColor(color);
                // Draws a 120-degree arc centered on the ring's angle, while its color blends
                // between two values as u grows.
                g.drawArc(screenX - radius, screenY - radius + 0, radius * 2, radius * 2, alpha - 60, 120);
            }
        }
    }

    /**
     * Samples three points at the current radius from the ring's center: one along its velocity
     * and one on each side at right angles, reporting true on the first blocked pixel.
     */
    private boolean ringHitsObstacle(int index) {
        int speed = ringRadius[index];
        int originX = ringPos[index][0];
        int originY = ringPos[index][1];
        int velX = ringVel[index][0];
        int velY = ringVel[index][1];
        for (int angle = 0; angle < 3; angle++) {
            int sampleX = originX + FixedMath.mul(velX, speed);
            int sampleY = originY + FixedMath.mul(velY, speed);
            int screenX = sampleX < 0 ? -(-sampleX >> 16) : sampleX >> 16;
            int screenY = sampleY < 0 ? -(-sampleY >> 16) : sampleY >> 16;
            if (isBlocked(screenX, screenY)) {
                return true;
            }
            if (angle == 0) {
                // The first rotation turns (x, y) into (y, -x), and negating it afterward gives
                // the opposite side.
                int t = -velX;
                velX = velY;
                velY = t;
            } else if (angle == 1) {
                velX = -velX;
                velY = -velY;
            }
        }
        return false;
    }


    /**
     * Maps buoy types 0..4 to localized titles and returns an empty string for any other value.
     */
    public static final String titleForType(int type) {
        switch (type) {
            case 0:
                return "" + Lang.get(102) + "";
            case 1:
                return "" + Lang.get(103) + "";
            case 2:
                return "" + Lang.get(104) + "";
            case 3:
                return "" + Lang.get(105) + "";
            case 4:
                return "" + Lang.get(106) + "";
            default:
                return "";
        }
    }

    /**
     * Called with an obstacle index, not a buoy type, and returns an empty string outside 0..4.
     */
    private String subtitleForType(int type) {
        switch (type) {
            case 0:
                return "" + Lang.get(107) + "";
            case 1:
                return "" + Lang.get(108) + "";
            case 2:
                return "" + Lang.get(109) + "";
            case 3:
                return "" + Lang.get(110) + "";
            case 4:
                return "" + Lang.get(111) + "";
            default:
                return "";
        }
    }

    /**
     * Restores the defaults stored by defineObstacle, in which obstacle 0 starts inactive.
     */
    public static final void restoreObstacles() {
        for (int i = 0; i < 5; i++) {
            obstacleActive[i] = obstacleDefault[i];
        }
    }

    public static final void clearObstacles() {
        for (int i = 0; i < 5; i++) {
            obstacleActive[i] = false;
        }
    }

    /**
     * Stage n turns off obstacles 0 through n and leaves the rest on, so stage 2 keeps obstacles 3
     * and 4 and thereby hides buoy slots 6 and 7. Stage 4 turns all off, and any other stage
     * leaves the flags unchanged.
     */
    public static final void setObstacleStage(int stage) {
        switch (stage) {
            case 0:
                obstacleActive[0] = false;
                obstacleActive[1] = true;
                obstacleActive[2] = true;
                obstacleActive[3] = true;
                obstacleActive[4] = true;
                return;
            case 1:
                obstacleActive[0] = false;
                obstacleActive[1] = false;
                obstacleActive[2] = true;
                obstacleActive[3] = true;
                obstacleActive[4] = true;
                return;
            case 2:
                obstacleActive[0] = false;
                obstacleActive[1] = false;
                obstacleActive[2] = false;
                obstacleActive[3] = true;
                obstacleActive[4] = true;
                return;
            case 3:
                obstacleActive[0] = false;
                obstacleActive[1] = false;
                obstacleActive[2] = false;
                obstacleActive[3] = false;
                obstacleActive[4] = true;
                return;
            case 4:
                obstacleActive[0] = false;
                obstacleActive[1] = false;
                obstacleActive[2] = false;
                obstacleActive[3] = false;
                obstacleActive[4] = false;
                return;
            default:
                return;
        }
    }

    /**
     * Clears the dirty flag of all eight marker slots.
     */
    public static final void clearMarkers() {
        for (int i = 0; i < 8; i++) {
            LakeMapScreen.markerDirty[i] = false;
        }
    }

}
