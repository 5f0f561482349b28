/*
 * Runs the lake map screen in 16.16 fixed point: the player steers a boat sprite over a scrolling
 * map image, a heightmap decides where land blocks it, and dotted line segments act as hazard
 * barriers. Each tick() ages wake dots and ripples, updates marker selection, moves and collides
 * the boat, and then centres the camera. paint() draws the map, effects, markers, hazards, boat
 * and labels from that shared state. Angles wrap at 256.0 (mask 0xffffff), so a quarter turn is
 * 64.0. Hazard flags, marker progress tables and the menus are static and shared by every
 * instance.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the ButtonListener for its own main menu, but only the resume and quit commands change
 * any state here.
 */
public final class LakeMapScreen extends Screen
        implements ButtonListener {

    /**
     * Movement speeds are set for a layout 360 units wide and are rescaled to the real map width
     * by currentSpeed through scaleX.
     */
    private static final int SPEED_NORMAL   = Fixed.parse("15.0");
    private static final int SPEED_FAST     = Fixed.parse("20.0");
    private static final int SPEED_BOOST    = Fixed.parse("30.0");
    /**
     * Rates such as TURN_RATE, WAVE_SPEED, HEADING_SPEED and PULSE_RATE are multiplied by
     * Application.frameDelta each tick and added to phases that wrap at 256.0.
     */
    private static final int TURN_RATE      = Fixed.parse("90.0");
    private static final int WAVE_AMPLITUDE = Fixed.parse("1.5");
    private static final int WAVE_SPEED     = Fixed.parse("180");
    /**
     * Velocity is multiplied by DRAG once per tick, so without thrust about 0.98^50, roughly 36
     * percent, of the speed remains after 50 ticks.
     */
    private static final int DRAG           = Fixed.parse("0.98");
    private static final int TRAIL_OFFSET = Fixed.parse("4");
    /**
     * wakeAccum sums frameDelta, and a new ripple may spawn only once that sum reaches this
     * interval.
     */
    private static final int MIN_WAKE_INTERVAL = Fixed.parse("0.25");
    /**
     * A ripple lives for 2.0 of accumulated frameDelta, and over that time its radius grows
     * linearly from 2 to 20 pixels.
     */
    private static final int RIPPLE_LIFE = Fixed.parse("2");
    private static final int RIPPLE_START_SIZE = Fixed.parse("2");
    private static final int RIPPLE_END_SIZE = Fixed.parse("20");
    private static final int WAKE_JITTER = Fixed.parse("2");
    /**
     * Each pulse ring has the radius (R*sin + R)/2 + pad, so with sin between -1 and 1 it swings
     * between pad and pad+R. For the boat ring that is 6 to 18 pixels.
     */
    private static final int RADIUS_PAD = Fixed.parse("6");
    private static final int PULSE_RADIUS = Fixed.parse("12");
    private static final int MARKER_RADIUS = Fixed.parse("3");
    private static final int MARKER_RADIUS_SMALL = Fixed.parse("2");
    private static final int SELECTED_RADIUS_PAD = Fixed.parse("4");
    private static final int SELECTED_PULSE_RADIUS = Fixed.parse("7");
    private static final int PULSE_RATE = Fixed.parse("600");

    /**
     * Touch tests compare squared integer pixel distances against this square, so no square root
     * is needed.
     */
    private static final int TOUCH_RADIUS = Display.scaleX(16);
    private static final int TOUCH_RADIUS_SQ = TOUCH_RADIUS * TOUCH_RADIUS;

    /**
     * Sets both the pixel spacing between hazard dots and the divisor used to work out how many
     * dots a segment gets.
     */
    private static final int SPRITE_SCALE = Fixed.parse("5");
    private static final int PARTICLE_SCALE = Fixed.parse("1.0");

    private static final int HEADING_SPEED = Fixed.parse("90");
    /**
     * Each dot along a hazard gets this much extra sine phase, so the wobble runs along the
     * segment as a wave.
     */
    private static final int PARTICLE_PHASE_STEP = Fixed.parse("22");
    /**
     * With this heading, the frame formula gives (224+8)/16 = 14.5, truncated to frame 14.
     */
    private static final int START_HEADING = Fixed.parse("224");

    private Image mapImage;

    private ImageBank mapSheet;

    private IconStrip boatSprite;

    private IconStrip midBoatSprite;

    private IconStrip fastBoatSprite;

    /**
     * Stays null until loadHeightmap succeeds. mapScale is the number of map pixels per heightmap
     * cell and is read from the first byte of the resource.
     */
    private Heightmap heightmap = null;

    private int mapScale = 1;

    private IconStrip pauseMenuSprite;

    private int mapWidth;

    private int mapHeight;

    /**
     * Boat position in 16.16 map pixels. boatVX and boatVY hold the displacement for one tick in
     * the same units.
     */
    private int boatX;

    private int boatY;

    private int boatVX;

    private int boatVY;

    /**
     * Top-left corner of the view in 16.16 map pixels, set each tick by clampCamera.
     */
    private int cameraX;

    private int cameraY;

    private int heading;

    private int wavePhase;

    /**
     * Vertical bob in 16.16 that is subtracted only from the sprite's y, so the pulse ring stays
     * at the unbobbed position.
     */
    private int waveOffset;

    /**
     * Sprite frame from 0 to 15, derived from heading in updatePhysics.
     */
    private int headingFrame;

    private IconStrip currentBoatSprite = null;

    /**
     * Parallel arrays for 10 wake dots in integer map pixels. A wakeLife of 0 marks a free slot.
     */
    private int[] wakeX = new int[10];

    private int[] wakeY = new int[10];

    private int[] wakeLife = new int[10];

    /**
     * wakeTimer spaces out the ageing of wake dots. trailTimer counts thrust ticks between bursts
     * of the trail.
     */
    private int wakeTimer = 0;

    private int trailTimer = 0;

    /**
     * A ring buffer of 16 ripples. Position is in 16.16, velocity is the unit heading vector at
     * spawn, the timer is the life remaining, the radius is the last drawn 16.16 radius, and the
     * angle is in degrees.
     */
    private int[][] ripplePos = new int[16][2];

    private int[][] rippleVel = new int[16][2];

    private int[] rippleTimer = new int[16];

    private int[] rippleRadius = new int[16];

    private int[] rippleAngle = new int[16];

    private boolean[] rippleFrozen = new boolean[16];

    /**
     * Next ripple slot to overwrite; it wraps from 15 back to 0.
     */
    private int rippleIndex;

    private int wakeAccum = 0;

    /**
     * Cleared once the player turns or thrusts, and always in mode 1.
     */
    private boolean showPulse;

    private int pulsePhase;

    /**
     * Hazard segments. The ends are integer map pixels, hazardDir is the 16.16 unit direction from
     * start to end, and hazardSteps is the number of dots drawn.
     */
    private int[][] hazardStart = new int[5][2];

    private int[][] hazardEnd = new int[5][2];

    private int[][] hazardDir = new int[5][2];

    private int[] hazardSteps = new int[5];

    /**
     * Advanced with HEADING_SPEED in updateBoat, and used only to animate the wobble of the hazard
     * dots.
     */
    private int headingPhase;

    /**
     * While a hazard is active, every marker whose markerTarget names it is hidden and cannot be
     * selected.
     */
    private static boolean[] hazardActive = new boolean[5];

    private static boolean[] hazardDefault = new boolean[5];

    /**
     * Holds the markerTarget of the marker under the boat, or -1. selectedIndex holds that
     * marker's own index.
     */
    public static int hoveredIndex = -1;

    /**
     * Index of the hazard segment the boat is touching, or -1. It is set in updatePhysics.
     */
    private int hazardHover = -1;

    public static int selectedIndex = -1;

    /**
     * Marker centres in integer map pixels. markerTarget is the hazard index that controls each
     * marker's visibility.
     */
    private int[][] markerPos = new int[8][2];

    private int[] markerTarget = new int[8];

    /**
     * Fixed spot in map pixels, converted from the same reference point as the boat's start.
     * isNearBoat tests against it, and paint draws a shape there in mode 1.
     */
    private int[] boatPos = new int[2];

    private boolean atMarker;

    private boolean showActionPanel;

    private boolean boatMenuOpen;

    /**
     * Sized 8 to match the markers, and allocated only in the constructor.
     */
    public static boolean[] markerCompleted;

    public static int[][] scoreTable;

    public static int[] mapFlags;

    /**
     * Set by openScreen. While menuOpen is true, paint and tick go through it.
     */
    public static Menu activeDialog = null;

    public static Menu mainMenu = new Menu();

    public static Command startButton = new Command(false);

    public static Command resumeButton = new Command(true);

    public static Command quitButton = new Command(true);

    /**
     * Together these give three states: the menu is closed, the menu is open showing activeDialog,
     * or the menu is open showing the quit prompt.
     */
    private boolean menuOpen = false;

    private boolean confirmQuit = false;

    /**
     * boatMenu is drawn as the action panel when showActionPanel is set. secondaryMenu is drawn
     * while boatMenuOpen is set.
     */
    private MessageBox boatMenu = new MessageBox();

    private MessageBox secondaryMenu = new MessageBox();

    public static final int PAUSE_MARGIN_X = Display.scaleX(3);

    public static final int PAUSE_MARGIN_Y = Display.scaleY(3);

    /**
     * loadAssets must run first: toMapX and toMapY scale by mapWidth and mapHeight, which are
     * still 0 until the map image has been read.
     */
    public LakeMapScreen() {
        loadAssets();
        // The arguments are the zone index, then the start x and y, then the end x and y, all on
        // the 360x480 reference layout.
        setHazardZone(0, 161, 319, 199, 329, true);
        setHazardZone(1, 209, 326, 252, 293, false);
        setHazardZone(2, 200, 240, 200, 250, false);
        setHazardZone(3, 274, 166, 303, 181, true);
        setHazardZone(4, 135, 168, 156, 160, true);
        setMarker(0, 318, 444, 1);
        setMarker(1, 85, 380, 0);
        setMarker(2, 131, 431, 0);
        setMarker(3, 173, 226, 2);
        setMarker(4, 217, 270, 2);
        setMarker(5, 310, 70, 3);
        setMarker(6, 119, 126, 4);
        setMarker(7, 172, 41, 4);
        boatPos[0] = toMapX(311);
        boatPos[1] = toMapY(299);
        // Runs after every zone is set up, so the defaults it copies are complete.
        restoreHazards();
        initMainMenu();
        initActionMenus();
        // clearMarkers relies on these tables, so it needs at least one instance to have been
        // built.
        markerCompleted = new boolean[8];
        scoreTable = new int[8][10];
        mapFlags = new int[8];
    }

    /**
     * Converts a segment to map pixels and derives its unit direction and dot count. For example,
     * a 50-pixel segment gets 50/5 + 2 = 12 dots, with a minimum of 3.
     */
    private void setHazardZone(int x1, int y1, int x2, int y2, int x3, boolean enabled) {
        hazardStart[x1][0] = toMapX(y1);
        hazardStart[x1][1] = toMapY(x2);
        hazardEnd[x1][0] = toMapX(y2);
        hazardEnd[x1][1] = toMapY(x3);
        hazardDefault[x1] = enabled;
        // Each end-to-end difference is widened to 16.16 while keeping its sign.
        int dxFixed = hazardEnd[x1][0] - hazardStart[x1][0] < 0 ? -(-(hazardEnd[x1][0] - hazardStart[x1][0]) << 16) : hazardEnd[x1][0] - hazardStart[x1][0] << 16;
        int dyFixed = hazardEnd[x1][1] - hazardStart[x1][1] < 0 ? -(-(hazardEnd[x1][1] - hazardStart[x1][1]) << 16) : hazardEnd[x1][1] - hazardStart[x1][1] << 16;
        // Squares each 16.16 difference with a 64-bit product and takes Fixed.sqrt of the sum. The
        // added 2, a tiny 16.16 amount, keeps the divisor above zero when both ends map to the
        // same pixel.
        int length = Fixed.sqrt((((dxFixed ^ dxFixed) & 0x8000000) != 0 ? -(int) ((long) -dxFixed * dxFixed >> 16) : (int) ((long) dxFixed * dxFixed >> 16)) + (((dyFixed ^ dyFixed) & 0x8000000) != 0 ? -(int) ((long) -dyFixed * dyFixed >> 16) : (int) ((long) dyFixed * dyFixed >> 16))) + 2;
        // For a difference of (30, 40) the length is about 50, so the direction is about (0.6,
        // 0.8) in 16.16.
        hazardDir[x1][0] = (int) (((long) dxFixed << 16) / length);
        hazardDir[x1][1] = (int) (((long) dyFixed << 16) / length);
        hazardSteps[x1] = (length < 0 ? -(-length >> 16) : length >> 16) / (SPRITE_SCALE < 0 ? -(-SPRITE_SCALE >> 16) : SPRITE_SCALE >> 16) + 2;
        hazardSteps[x1] = 3 > hazardSteps[x1] ? 3 : hazardSteps[x1];
        // Every call also writes these three entries, so zones 0, 3 and 4 end with 8, 7 and 5 dots
        // whatever their length.
        hazardSteps[0] = 8;
        hazardSteps[3] = 7;
        hazardSteps[4] = 5;
    }

    private void setMarker(int index, int mx, int my, int target) {
        markerPos[index][0] = toMapX(mx);
        markerPos[index][1] = toMapY(my);
        markerTarget[index] = target;
    }

    /**
     * The image size is read before loadHeightmap and resetLevel, because both of them use
     * mapWidth and mapHeight.
     */
    private void loadAssets() {
        mapImage = ImageBank.loadImage("/lakemap.png");
        mapSheet = new ImageBank("/map.is", false);
        boatSprite = mapSheet.getSprite("map-boat");
        midBoatSprite = mapSheet.getSprite("mid-boat");
        fastBoatSprite = mapSheet.getSprite("fast-boat");
        pauseMenuSprite = mapSheet.getSprite("pausemenu");
        mapWidth = mapImage.getWidth();
        mapHeight = mapImage.getHeight();
        loadHeightmap("/lakemap-heightmap.bin");
        resetLevel();
    }

    /**
     * Reads one scale byte and then the heightmap body. Any exception ends the load without a
     * report, leaving whatever had been set up to that point, and the finally block closes the
     * stream.
     */
    private void loadHeightmap(String path) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(
                    getClass().getResourceAsStream(path));
            mapScale = stream.readByte();
            heightmap = new Heightmap(0);
            heightmap.load(stream);
            return;
        } catch (Exception e1) {
            return;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    // Scales a fixed-point value from the 360-unit reference width to the map image width.
    private int scaleX(int value) {
        // Computes value/360 in 16.16 and multiplies it by mapWidth. For example, SPEED_NORMAL
        // 15.0 on a 720-pixel map becomes 30.0.
        if ((((int) (((long) value << 16) / 23592960L) ^ (mapWidth < 0 ? -(-mapWidth << 16) : mapWidth << 16)) & 0x8000000) != 0) {
            return -(int) ((long) -(int) (((long) value << 16) / 23592960L) * (mapWidth < 0 ? -(-mapWidth << 16) : mapWidth << 16) >> 16);
        }
        return (int) ((long) (int) (((long) value << 16) / 23592960L) * (mapWidth < 0 ? -(-mapWidth << 16) : mapWidth << 16) >> 16);
    }

    // Converts an x coordinate on the 360-unit reference layout to a map pixel column.
    private int toMapX(int value) {
        int result;
        // Computes value/360 in 16.16, multiplies it by mapWidth, and truncates to an integer. For
        // example, 180 on a map 720 pixels wide gives 360.
        return (result = (((int)(((long) (value < 0 ? -(-value << 16) : value << 16) << 16) / 23592960L) ^ (mapWidth < 0 ? -(-mapWidth << 16) : mapWidth << 16)) & 0x8000000) != 0 ? -(int) ((long) -(int)(((long) (value < 0 ? -(-value << 16) : value << 16) << 16) / 23592960L) * (mapWidth < 0 ? -(-mapWidth << 16) : mapWidth << 16) >> 16) : (int) ((long) (int)(((long) (value < 0 ? -(-value << 16) : value << 16) << 16) / 23592960L) * (mapWidth < 0 ? -(-mapWidth << 16) : mapWidth << 16) >> 16)) < 0 ? -(-result >> 16) : result >> 16;
    }

    // Converts a y coordinate on the 480-unit reference layout to a map pixel row.
    private int toMapY(int value) {
        int result;
        // Same as toMapX but over 480 units. For example, 240 on a map 960 pixels high gives 480.
        return (result = (((int)(((long) (value < 0 ? -(-value << 16) : value << 16) << 16) / 31457280L) ^ (mapHeight < 0 ? -(-mapHeight << 16) : mapHeight << 16)) & 0x8000000) != 0 ? -(int) ((long) -(int)(((long) (value < 0 ? -(-value << 16) : value << 16) << 16) / 31457280L) * (mapHeight < 0 ? -(-mapHeight << 16) : mapHeight << 16) >> 16) : (int) ((long) (int)(((long) (value < 0 ? -(-value << 16) : value << 16) << 16) / 31457280L) * (mapHeight < 0 ? -(-mapHeight << 16) : mapHeight << 16) >> 16)) < 0 ? -(-result >> 16) : result >> 16;
    }

    /**
     * Puts the boat back at its fixed start facing START_HEADING, clears all wake dots, ripples
     * and selections, and then picks the boat sprite.
     */
    public final void resetLevel() {
        boatX = toMapX(311) < 0 ? -(-toMapX(311) << 16) : toMapX(311) << 16;
        boatY = toMapY(299) < 0 ? -(-toMapY(299) << 16) : toMapY(299) << 16;
        boatVX = 0;
        boatVY = 0;
        cameraX = 0;
        cameraY = 0;
        heading = START_HEADING;
        wavePhase = 0;
        waveOffset = 0;
        for (int i = 0; i < 10; i++) {
            wakeLife[i] = 0;
        }
        for (int i = 0; i < 16; i++) {
            rippleTimer[i] = 0;
        }
        rippleIndex = 0;
        wakeAccum = 0;
        showPulse = true;
        pulsePhase = 0;
        hoveredIndex = -1;
        selectedIndex = -1;
        atMarker = false;
        showActionPanel = false;
        boatMenuOpen = false;
        // Without save data the base sprite is used and Progress is not consulted. Otherwise the
        // boosted flag takes priority over the fast flag.
        if (GameApp.screenManager.saveData == null) {
            currentBoatSprite = boatSprite;
            return;
        }
        if (Progress.isBoosted()) {
            currentBoatSprite = fastBoatSprite;
            return;
        }
        if (Progress.isFast()) {
            currentBoatSprite = midBoatSprite;
            return;
        }
        currentBoatSprite = boatSprite;
    }

    /**
     * Rebuilds the three button labels from Text, then resets mainMenu.
     */
    public final void initMenus() {
        Font font = ScreenManager.labelFont;
        startButton.label = new Label(ScreenManager.titleFont, "" + Text.get(116) + "");
        resumeButton.label = new Label(font, "" + Text.get(120) + "");
        quitButton.label = new Label(font, "" + Text.get(119) + "");
        mainMenu.reset();
    }

    /**
     * Registering this screen as owner is what routes button presses to onButton. The menu spans
     * the full display width and is centred vertically.
     */
    public final void initMainMenu() {
        initMenus();
        mainMenu.addCommand(startButton);
        mainMenu.addCommand(resumeButton);
        mainMenu.addCommand(quitButton);
        mainMenu.bounds.width = (short) Display.width;
        mainMenu.bounds.x = 0;
        mainMenu.bounds.y = (short) ((Display.height - mainMenu.bounds.height) / 2);
        mainMenu.owner = this;
        World.setScreen(mainMenu);
        mainMenu.show();
    }

    /**
     * Screens other than mainMenu, and the start command, fall through with no effect.
     */
    public final void onButton(Screen screen, Command command) {
        if (screen == mainMenu) {
            if (command == resumeButton) {
                menuOpen = false;
            }
            if (command == quitButton) {
                confirmQuit = true;
            }
            return;
        }
    }

    /**
     * Both panels share the same geometry: full width, at scaled y 100, and six body-font lines
     * tall.
     */
    public final void initActionMenus() {
        boatMenu.columns = 1;
        boatMenu.bounds.x = 0;
        boatMenu.bounds.width = (short) Display.width;
        boatMenu.bounds.y = (short) Display.scaleY(100);
        boatMenu.bounds.height = (short) (ScreenManager.bodyFont.height() * 6);
        secondaryMenu.columns = 1;
        secondaryMenu.bounds.x = 0;
        secondaryMenu.bounds.width = (short) Display.width;
        secondaryMenu.bounds.y = (short) Display.scaleY(100);
        secondaryMenu.bounds.height = (short) (ScreenManager.bodyFont.height() * 6);
        boatMenu.clear();
        boatMenu.addLine(ScreenManager.bodyFont, "" + Text.get(112) + "");
        boatMenu.addLine(ScreenManager.bodyFont, "" + Text.get(113) + "");
        boatMenu.layout();
        secondaryMenu.clear();
        secondaryMenu.addLine(ScreenManager.bodyFont, "" + Text.get(114) + "");
        secondaryMenu.layout();
    }

    /**
     * Restarts the application timer, then reloads the map image if hide dropped it, and reloads
     * the sprite sheet.
     */
    public final void show() {
        Application.resetTimer();
        if (mapImage == null) {
            mapImage = ImageBank.loadImage("/lakemap.png");
        }
        mapSheet.load();
    }

    /**
     * Drops the map image and unloads the sheet; show restores both.
     */
    public final void hide() {
        mapImage = null;
        mapSheet.unload();
    }

    public final void reset() {
    }

    /**
     * Points on or outside the map border count as blocked. Cells are indexed row by row, with the
     * column count rounded up. For example, a 250-pixel width with mapScale 4 gives a row stride
     * of 63, so pixel (10, 9) maps to cell 2 + 2*63 = 128.
     */
    public final boolean isBlocked(int x, int y) {
        if (x > 0 && x < mapWidth - 1 && y > 0 && y < mapHeight - 1) {
            int cellX = x / mapScale;
            int cellY = y / mapScale;
            int cols = mapWidth / mapScale;
            int extra = mapWidth % mapScale == 0 ? 0 : 1;
            return heightmap.isBlocked(cellX + cellY * (cols + extra));
        }
        return true;
    }

    public final void paint(Graphics graphics) {
        // Shifting a negated value keeps truncation toward zero, so -1.5 becomes -1 rather than
        // -2. This pattern recurs throughout for 16.16 to pixel conversion.
        int camX = cameraX < 0 ? -(-cameraX >> 16) : cameraX >> 16;
        int camY = cameraY < 0 ? -(-cameraY >> 16) : cameraY >> 16;
        int boatScreenX = boatX - cameraX < 0 ? -(-(boatX - cameraX) >> 16) : boatX - cameraX >> 16;
        // Only the sprite position includes waveOffset. boatBaseY leaves it out, so the pulse ring
        // does not bob.
        int boatScreenY = boatY - cameraY - waveOffset < 0 ? -(-(boatY - cameraY - waveOffset) >> 16) : boatY - cameraY - waveOffset >> 16;
        int boatBaseY = boatY - cameraY < 0 ? -(-(boatY - cameraY) >> 16) : boatY - cameraY >> 16;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image is drawn shifted by the camera
        // offset.
        graphics.drawImage(mapImage, -camX, -camY, 20);
        // While a menu is open, only the map and the dialog are drawn, unless the quit prompt is
        // showing, in which case only the map is drawn.
        if (menuOpen) {
            if (!confirmQuit) {
                Game.screens.drawBackdrop(graphics, activeDialog);
                activeDialog.paint(graphics);
            }
        } else {
            drawRipples(graphics);
            drawWakeDots(graphics);
            if (showPulse) {
                int pulseBase;
                // The radius swings between 6 and 18 pixels as pulsePhase advances.
                int pulseRadius = (pulseBase = (((PULSE_RADIUS ^ Fixed.sin(pulsePhase)) & 0x8000000) != 0 ? -(int) ((long) -PULSE_RADIUS * Fixed.sin(pulsePhase) >> 16) : (int) ((long) PULSE_RADIUS * Fixed.sin(pulsePhase) >> 16)) + PULSE_RADIUS >> 1) + RADIUS_PAD < 0 ? -(-(pulseBase + RADIUS_PAD) >> 16) : pulseBase + RADIUS_PAD >> 16;
                graphics.setColor(1681151);
                graphics.drawArc(boatScreenX - pulseRadius, boatBaseY - pulseRadius, pulseRadius << 1, pulseRadius << 1, 0, 360);
            }
            // Markers whose target hazard is active are skipped. The selected marker gets a larger
            // pulsing ring in its own color.
            for (int m = 0; m < 8; m++) {
                if (!hazardActive[markerTarget[m]]) {
                    int radius;
                    int color;
                    if (m == selectedIndex) {
                        int sel;
                        // The selected ring swings between 4 and 11 pixels, and the other markers'
                        // rings between 3 and 5.
                        radius = (sel = (((SELECTED_PULSE_RADIUS ^ Fixed.sin(pulsePhase)) & 0x8000000) != 0 ? -(int) ((long) -SELECTED_PULSE_RADIUS * Fixed.sin(pulsePhase) >> 16) : (int) ((long) SELECTED_PULSE_RADIUS * Fixed.sin(pulsePhase) >> 16)) + SELECTED_PULSE_RADIUS >> 1) + SELECTED_RADIUS_PAD < 0 ? -(-(sel + SELECTED_RADIUS_PAD) >> 16) : sel + SELECTED_RADIUS_PAD >> 16;
                        color = 65280;
                    } else {
                        int mk;
                        radius = (mk = (((MARKER_RADIUS_SMALL ^ Fixed.sin(pulsePhase)) & 0x8000000) != 0 ? -(int) ((long) -MARKER_RADIUS_SMALL * Fixed.sin(pulsePhase) >> 16) : (int) ((long) MARKER_RADIUS_SMALL * Fixed.sin(pulsePhase) >> 16)) + MARKER_RADIUS_SMALL >> 1) + MARKER_RADIUS < 0 ? -(-(mk + MARKER_RADIUS) >> 16) : mk + MARKER_RADIUS >> 16;
                        color = 16711680;
                    }
                    int mx = markerPos[m][0] - camX;
                    int my = markerPos[m][1] - camY;
                    graphics.setColor(16711680);
                    // A 3x3 square centred on the marker pixel.
                    graphics.fillRect(mx - 1, my - 1, 3, 3);
                    graphics.setColor(color);
                    graphics.drawArc(mx - radius, my - radius, radius << 1, radius << 1, 0, 360);
                }
            }
            // In mode 1 a house-like shape is drawn at boatPos. Its color shows whether isCanCast
            // holds.
            if (Game.mode == 1) {
                int bx = boatPos[0] - camX;
                int by = boatPos[1] - camY;
                int bw = Display.scaleX(12);
                int bh = Display.scaleY(9);
                // pulsePhase is at most 256.0, so the shift adds up to 0.5 and the scale ranges
                // from 1.0 to 1.5. A phase of 128.0 gives 1.25.
                int pulse = 65536 + (pulsePhase >> 9);
                if (atMarker || World.fadeTimer < Player.fadeDuration) {
                    bw = ((bw ^ pulse) & 0x8000000) != 0 ? -(int) ((long) -bw * pulse >> 16) : (int) ((long) bw * pulse >> 16);
                    bh = ((bh ^ pulse) & 0x8000000) != 0 ? -(int) ((long) -bh * pulse >> 16) : (int) ((long) bh * pulse >> 16);
                }
                int halfW = bw >> 1;
                int halfH = bh >> 1;
                // The roof tip sits 1.15 times the body height above centre; for bh 9 that is 10
                // pixels.
                int tip = ((bh ^ Fixed.parse("1.15")) & 0x8000000) != 0 ? -(int) ((long) -bh * Fixed.parse("1.15") >> 16) : (int) ((long) bh * Fixed.parse("1.15") >> 16);
                if (isCanCast()) {
                    graphics.setColor(32768);
                } else {
                    graphics.setColor(8388608);
                }
                graphics.fillRect(bx - halfW, by - halfH, bw, bh);
                graphics.fillTriangle(bx - halfW, by - halfH, bx + halfW, by - halfH, bx, by - tip);
                graphics.setColor(16777215);
                graphics.drawLine(bx - halfW, by + halfH, bx + halfW, by + halfH);
                graphics.drawLine(bx + halfW, by + halfH, bx + halfW, by - halfH);
                graphics.drawLine(bx - halfW, by + halfH, bx - halfW, by - halfH);
                graphics.drawLine(bx - halfW, by - halfH, bx, by - tip);
                graphics.drawLine(bx + halfW, by - halfH, bx, by - tip);
            }
            graphics.setColor(16711680);
            // Each active hazard is drawn as steps dots spaced 5 pixels along its direction, with
            // a vertical wobble of up to one pixel.
            for (int h = 0; h < 5; h++) {
                if (hazardActive[h]) {
                    int hx = hazardStart[h][0] - camX < 0 ? -(-(hazardStart[h][0] - camX) << 16) : hazardStart[h][0] - camX << 16;
                    int hy = hazardStart[h][1] - camY < 0 ? -(-(hazardStart[h][1] - camY) << 16) : hazardStart[h][1] - camY << 16;
                    graphics.setColor(16777215);
                    int stepX = ((hazardDir[h][0] ^ SPRITE_SCALE) & 0x8000000) != 0 ? -(int) ((long) -hazardDir[h][0] * SPRITE_SCALE >> 16) : (int) ((long) hazardDir[h][0] * SPRITE_SCALE >> 16);
                    int stepY = ((hazardDir[h][1] ^ SPRITE_SCALE) & 0x8000000) != 0 ? -(int) ((long) -hazardDir[h][1] * SPRITE_SCALE >> 16) : (int) ((long) hazardDir[h][1] * SPRITE_SCALE >> 16);
                    int steps = hazardSteps[h];
                    int phase = headingPhase;
                    for (int s = 0; s < steps; s++) {
                        int wobble = ((PARTICLE_SCALE ^ Fixed.sin(phase)) & 0x8000000) != 0 ? -(int) ((long) -PARTICLE_SCALE * Fixed.sin(phase) >> 16) : (int) ((long) PARTICLE_SCALE * Fixed.sin(phase) >> 16);
                        graphics.fillRect((hx < 0 ? -(-hx >> 16) : hx >> 16) - 1, (hy + wobble < 0 ? -(-(hy + wobble) >> 16) : hy + wobble >> 16) - 1, 2, 2);
                        hx += stepX;
                        hy += stepY;
                        int nextPhase;
                        // The phase wraps at 256.0, like the other angles.
                        phase = (nextPhase = phase + PARTICLE_PHASE_STEP) & 0xffffff;
                    }
                }
            }
            // The frame is centred on the bobbed boat position, using that frame's own size.
            currentBoatSprite.drawFrame(graphics, headingFrame,
                    boatScreenX - (currentBoatSprite.frameWidth(headingFrame) >> 1),
                    boatScreenY - (currentBoatSprite.frameHeight(headingFrame) >> 1));
            int labelY = Display.scaleY(220);
            // Only one label shows, in this priority: marker target, then touched hazard, then the
            // marker prompt. The action panel appears only in the last case.
            if (hoveredIndex != -1) {
                World.drawText(graphics, ScreenManager.titleFont, hazardLabel(hoveredIndex), labelY);
                GameApp.world.drawHud(graphics, true);
            } else if (hazardHover != -1) {
                World.drawText(graphics, ScreenManager.titleFont, markerLabel(hazardHover), labelY);
            } else if (atMarker) {
                World.drawText(graphics, ScreenManager.titleFont, "" + Text.get(111) + "", labelY);
                GameApp.world.drawHud(graphics, true);
                if (showActionPanel) {
                    boatMenu.paint(graphics);
                }
            }
            // Closes the action panel whenever the boat has left the spot, so it does not reappear
            // on the next arrival.
            if (!atMarker) {
                showActionPanel = false;
            }
            if (boatMenuOpen) {
                secondaryMenu.paint(graphics);
            }
            GameApp.world.drawLabels(graphics);
        }
        // Panels and status are drawn in every state. After them comes either the pause icon at
        // the bottom-right corner or the prompt texts.
        GameApp.world.drawPanels(graphics);
        GameApp.world.drawStatus(graphics);
        if (!menuOpen) {
            pauseMenuSprite.drawFrame(graphics, 0, Display.width - pauseMenuSprite.frameWidth(0) - PAUSE_MARGIN_X, Display.height - pauseMenuSprite.frameHeight(0) - PAUSE_MARGIN_Y);
            return;
        }
        // The quit prompt draws a centred message and two icon choices at the focused screen's y
        // position.
        if (confirmQuit) {
            int titleY = Display.height - ScreenManager.titleFont.height() >> 1;
            World.drawText(graphics, ScreenManager.bodyFont, "" + Text.get(79) + "", titleY);
            short boxY = Game.screens.focusedScreen.bounds.y;
            ((ScreenManager) Game.screens).drawTextWithIcon(graphics, 0, "" + Text.get(95) + "", boxY, ScreenManager.hudMargin, 0, 0);
            ((ScreenManager) Game.screens).drawTextWithIcon(graphics, 1, "" + Text.get(96) + "", boxY, ScreenManager.hudMargin, 0, 1);
            return;
        }
        short boxY = Game.screens.focusedScreen.bounds.y;
        ((ScreenManager) Game.screens).drawTextWithIcon(graphics, 0, "" + Text.get(94) + "", boxY, ScreenManager.hudMargin, 0, 0);
    }

    /**
     * Handles input and updates for one frame. While a menu is open, only that menu is serviced
     * and nothing in the world moves.
     */
    public final void tick() {
        World world = GameApp.world;
        if (menuOpen) {
            if (confirmQuit) {
                // The first key confirms quitting, finishing the game if a state is set, and
                // returns to gameplay. The second key dismisses the prompt.
                if (Screen.isKeyDown(32768)) {
                    if (Game.gameState != -1) {
                        GameApp.finishGame();
                    }
                    ((ScreenManager) GameApp.screenManager).pushScreen(Game.gameplayScreen, true);
                    menuOpen = false;
                    confirmQuit = false;
                    return;
                }
                if (Screen.isKeyDown(65536)) {
                    Display.refresh();
                    menuOpen = false;
                    confirmQuit = false;
                    handleHint();
                }
            } else {
                activeDialog.tick();
                Display.refresh();
            }
            return;
        }
        handleHint();
        // Opens the main menu and skips the world update for this tick.
        if (Screen.isKeyPressed(65536)) {
            openScreen(mainMenu, true);
            menuOpen = true;
            confirmQuit = false;
            handleHint();
            return;
        }
        // The order matters: clampCamera runs after updatePhysics so the camera centres on this
        // tick's boat position, and updateBoat selects markers from the position before the move.
        ageWake();
        updateRipples();
        updateBoat();
        updatePhysics();
        clampCamera();
        world.update();
        if (Game.mode == 1) {
            World.music.stop();
            if (World.fadeTimer > 0) {
                // Counts down by frameMillis and clamps at 0; for example, 10 minus 16 gives 0.
                // The round starts on the first tick that finds the timer at 0.
                World.fadeTimer = 0 > World.fadeTimer - Application.frameMillis ? 0 : World.fadeTimer - Application.frameMillis;
            } else {
                FishingRound.setActive(true);
                ((ScreenManager) Game.screens).navigateTo((Screen)Game.screens.activeScreen, (Screen)null);
            }
        }
        if (Screen.isKeyPressed(16)) {
            // This branch does not return, so the hover and marker checks below still run in the
            // same tick.
            if (boatMenuOpen) {
                World.music.play();
                GameApp.world.reset();
                FishingRound.setActive(false);
                ((ScreenManager) Game.screens).navigateTo((Screen)Game.screens.activeScreen, (Screen)null);
            }
            if (hoveredIndex != -1) {
                int action = 0;
                // Marker targets map to hazard actions one to one, except that 2 and 3 are
                // swapped.
                switch(hoveredIndex) {
                case 0:
                    action = 0;
                    break;
                case 1:
                    action = 1;
                    break;
                case 2:
                    action = 3;
                    break;
                case 3:
                    action = 2;
                    break;
                case 4:
                    action = 4;
                }
                GameApp.screenManager.setHazard(action);
                return;
            }
            // With a catch available, a timer below fadeDuration leaves at once, and otherwise the
            // boat menu opens. Without a catch the action panel shows.
            if (atMarker) {
                if (isCanCast()) {
                    if (World.fadeTimer < Player.fadeDuration) {
                        FishingRound.setActive(false);
                        GameApp.world.reset();
                        ((ScreenManager) Game.screens).navigateTo((Screen)Game.screens.activeScreen, (Screen)null);
                        return;
                    }
                    boatMenuOpen = true;
                    return;
                }
                showActionPanel = true;
                return;
            }
        } else if (boatMenuOpen && World.fadeTimer < Player.fadeDuration) {
            FishingRound.setActive(false);
            GameApp.world.reset();
            ((ScreenManager) Game.screens).navigateTo((Screen)Game.screens.activeScreen, (Screen)null);
        }
    }

    /**
     * While a menu is open, the hint navigator is reset to its first item. Otherwise it moves to
     * item 5 once, if hints are allowed and the display is idle.
     */
    public final void handleHint() {
        if (menuOpen) {
            if (Navigator.current != -1) {
                Navigator.select(0);
                return;
            }
            return;
        }
        if (Game.hintAllowed && !Display.busy && Navigator.current != 5) {
            Navigator.go(0, 5, true, 0);
        }
    }

    /**
     * The screen passed in must be a Menu. Its selection restarts at the first command each time
     * it opens.
     */
    public final void openScreen(Screen screen, boolean flag) {
        activeDialog = (Menu) screen;
        World.setScreen(activeDialog);
        activeDialog.selected = 0;
        activeDialog.show();
    }

    /**
     * Advances the pulse and wobble phases, then derives the selection and hover state from the
     * boat's pixel position.
     */
    private void updateBoat() {
        pulsePhase += ((PULSE_RATE ^ Application.frameDelta) & 0x8000000) != 0 ? -(int) ((long) -PULSE_RATE * Application.frameDelta >> 16) : (int) ((long) PULSE_RATE * Application.frameDelta >> 16);
        pulsePhase &= 0xffffff;
        headingPhase += ((HEADING_SPEED ^ Application.frameDelta) & 0x8000000) != 0 ? -(int) ((long) -HEADING_SPEED * Application.frameDelta >> 16) : (int) ((long) HEADING_SPEED * Application.frameDelta >> 16);
        headingPhase &= 0xffffff;
        selectedIndex = findMarkerAt(boatX < 0 ? -(-boatX >> 16) : boatX >> 16, boatY < 0 ? -(-boatY >> 16) : boatY >> 16);
        if (selectedIndex == -1) {
            hoveredIndex = -1;
        } else {
            // hoveredIndex becomes the hazard index that the marker is tied to, not the marker
            // index.
            hoveredIndex = markerTarget[selectedIndex];
        }
        if (Game.mode == 1) {
            // Mode 1 uses the fixed boatPos spot instead of markers, and the spot cannot be
            // reached while the boat menu is open.
            atMarker = isNearBoat(boatX < 0 ? -(-boatX >> 16) : boatX >> 16, boatY < 0 ? -(-boatY >> 16) : boatY >> 16) && !boatMenuOpen;
            showPulse = false;
            return;
        }
        atMarker = false;
    }

    /**
     * Returns the first visible marker in index order that lies within TOUCH_RADIUS, so where
     * markers overlap the lower index wins.
     */
    private int findMarkerAt(int x, int y) {
        for (int i = 0; i < 8; i++) {
            if (!hazardActive[markerTarget[i]]) {
                int dx = markerPos[i][0] - x;
                int dy = markerPos[i][1] - y;
                int dist;
                if ((dist = dx * dx + dy * dy) <= TOUCH_RADIUS_SQ) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Tests whether the point lies within TOUCH_RADIUS of boatPos, comparing squared pixel
     * distances.
     */
    private boolean isNearBoat(int x, int y) {
        int dx = boatPos[0] - x;
        int dy = boatPos[1] - y;
        int dist;
        if ((dist = dx * dx + dy * dy) <= TOUCH_RADIUS_SQ) {
            return true;
        }
        return false;
    }

    /**
     * Returns false while catchCounts is null, and otherwise whether the first catch entry has a
     * positive count.
     */
    private boolean isCanCast() {
        if (Player.catchCounts == null) {
            return false;
        }
        if (Player.count(Player.catchCounts[0]) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Finds the first active hazard whose bounding box contains the point and then checks the
     * point's distance to the segment line. That first box match decides the result, even when the
     * distance is too large.
     */
    private int findHazardAt(int x, int y, int radius) {
        for (int h = 0; h < 5; h++) {
            if (hazardActive[h]) {
                int sx = hazardStart[h][0];
                int ex = hazardEnd[h][0];
                // These tests accept either order of the ends, with both limits inclusive.
                if ((x >= sx || x >= ex) && (x <= sx || x <= ex)) {
                    int sy = hazardStart[h][1];
                    int ey = hazardEnd[h][1];
                    if ((y >= sy || y >= ey) && (y <= sy || y <= ey)) {
                        int r2 = radius * radius;
                        int dirX = hazardDir[h][0];
                        int dirY = hazardDir[h][1];
                        int fx = x - sx < 0 ? -(-(x - sx) << 16) : x - sx << 16;
                        int fy = y - sy < 0 ? -(-(y - sy) << 16) : y - sy << 16;
                        // Projects the point's offset from the start onto the unit direction,
                        // giving the distance along the segment in 16.16.
                        int proj = (((fx ^ dirX) & 0x8000000) != 0 ? -(int) ((long) -fx * dirX >> 16) : (int) ((long) fx * dirX >> 16)) + (((fy ^ dirY) & 0x8000000) != 0 ? -(int) ((long) -fy * dirY >> 16) : (int) ((long) fy * dirY >> 16));
                        // The nearest point on the line is start + direction*projection, truncated
                        // to pixels. The offset from it is then compared with radius squared.
                        int nx = sx + ((((dirX ^ proj) & 0x8000000) != 0 ? -(int) ((long) -dirX * proj >> 16) : (int) ((long) dirX * proj >> 16)) < 0 ? -(-(((dirX ^ proj) & 0x8000000) != 0 ? -(int) ((long) -dirX * proj >> 16) : (int) ((long) dirX * proj >> 16)) >> 16) : (((dirX ^ proj) & 0x8000000) != 0 ? -(int) ((long) -dirX * proj >> 16) : (int) ((long) dirX * proj >> 16)) >> 16);
                        int ny = sy + ((((dirY ^ proj) & 0x8000000) != 0 ? -(int) ((long) -dirY * proj >> 16) : (int) ((long) dirY * proj >> 16)) < 0 ? -(-(((dirY ^ proj) & 0x8000000) != 0 ? -(int) ((long) -dirY * proj >> 16) : (int) ((long) dirY * proj >> 16)) >> 16) : (((dirY ^ proj) & 0x8000000) != 0 ? -(int) ((long) -dirY * proj >> 16) : (int) ((long) dirY * proj >> 16)) >> 16);
                        int ox = x - nx;
                        int oy = y - ny;
                        if (ox * ox + oy * oy > r2) {
                            return -1;
                        }
                        return h;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Advances the wave, then applies turning, thrust, collision, clamping and drag. An open boat
     * menu freezes the boat, but the wave keeps moving.
     */
    private void updatePhysics() {
        // The offset swings by up to 1.5 pixels and uses the phase from before this tick's
        // advance.
        waveOffset = ((WAVE_AMPLITUDE ^ Fixed.sin(wavePhase)) & 0x8000000) != 0 ? -(int) ((long) -WAVE_AMPLITUDE * Fixed.sin(wavePhase) >> 16) : (int) ((long) WAVE_AMPLITUDE * Fixed.sin(wavePhase) >> 16);
        wavePhase += ((WAVE_SPEED ^ Application.frameDelta) & 0x8000000) != 0 ? -(int) ((long) -WAVE_SPEED * Application.frameDelta >> 16) : (int) ((long) WAVE_SPEED * Application.frameDelta >> 16);
        wavePhase &= 0xffffff;
        if (boatMenuOpen) {
            return;
        }
        int turn = ((TURN_RATE ^ Application.frameDelta) & 0x8000000) != 0 ? -(int) ((long) -TURN_RATE * Application.frameDelta >> 16) : (int) ((long) TURN_RATE * Application.frameDelta >> 16);
        if (Screen.isKeyDown(2)) {
            heading += turn;
            heading &= 0xffffff;
            showPulse = false;
        }
        if (Screen.isKeyDown(4)) {
            heading -= turn;
            heading &= 0xffffff;
            showPulse = false;
        }
        // Round the heading to one of the 16 sprite frames.
        headingFrame = heading + 524288 >> 4 < 0 ? -(-(heading + 524288 >> 4) >> 16) : heading + 524288 >> 4 >> 16;
        headingFrame &= 0xf;
        int moved = 0;
        int thrustX = 0;
        int thrustY = 0;
        if (Screen.isKeyDown(1)) {
            // The heading supplies sine for x and, after a quarter-turn shift of 64.0, cosine for
            // y.
            int speed = ((currentSpeed() ^ Application.frameDelta) & 0x8000000) != 0 ? -(int) ((long) -currentSpeed() * Application.frameDelta >> 16) : (int) ((long) currentSpeed() * Application.frameDelta >> 16);
            thrustX = Fixed.sin(heading);
            thrustY = Fixed.sin(heading + 4194304);
            // Thrust replaces the velocity instead of adding to it, so the top speed is reached at
            // once.
            boatVX = ((thrustX ^ speed) & 0x8000000) != 0 ? -(int) ((long) -thrustX * speed >> 16) : (int) ((long) thrustX * speed >> 16);
            boatVY = ((thrustY ^ speed) & 0x8000000) != 0 ? -(int) ((long) -thrustY * speed >> 16) : (int) ((long) thrustY * speed >> 16);
            trailTimer++;
            // Every seventh thrust tick drops three wake dots, 4 pixels behind the boat.
            if (trailTimer > 6) {
                trailTimer = 0;
                int wakeX0 = boatX - (((thrustX ^ TRAIL_OFFSET) & 0x8000000) != 0 ? -(int) ((long) -thrustX * TRAIL_OFFSET >> 16) : (int) ((long) thrustX * TRAIL_OFFSET >> 16)) < 0 ? -(-(boatX - (((thrustX ^ TRAIL_OFFSET) & 0x8000000) != 0 ? -(int) ((long) -thrustX * TRAIL_OFFSET >> 16) : (int) ((long) thrustX * TRAIL_OFFSET >> 16))) >> 16) : boatX - (((thrustX ^ TRAIL_OFFSET) & 0x8000000) != 0 ? -(int) ((long) -thrustX * TRAIL_OFFSET >> 16) : (int) ((long) thrustX * TRAIL_OFFSET >> 16)) >> 16;
                int wakeY0 = boatY - (((thrustY ^ TRAIL_OFFSET) & 0x8000000) != 0 ? -(int) ((long) -thrustY * TRAIL_OFFSET >> 16) : (int) ((long) thrustY * TRAIL_OFFSET >> 16)) < 0 ? -(-(boatY - (((thrustY ^ TRAIL_OFFSET) & 0x8000000) != 0 ? -(int) ((long) -thrustY * TRAIL_OFFSET >> 16) : (int) ((long) thrustY * TRAIL_OFFSET >> 16))) >> 16) : boatY - (((thrustY ^ TRAIL_OFFSET) & 0x8000000) != 0 ? -(int) ((long) -thrustY * TRAIL_OFFSET >> 16) : (int) ((long) thrustY * TRAIL_OFFSET >> 16)) >> 16;
                // Each call claims a separate free slot. When no slot is free, the dot is dropped.
                spawnWake(wakeX0, wakeY0);
                spawnWake(wakeX0, wakeY0);
                spawnWake(wakeX0, wakeY0);
            }
            moved = 1;
            showPulse = false;
        }
        // The boat moves first and is then tested. Land, or a hazard within 3 pixels, undoes the
        // whole move for this tick.
        boatX += boatVX;
        boatY += boatVY;
        int blocked = 0;
        if (isBlocked(boatX < 0 ? -(-boatX >> 16) : boatX >> 16, boatY < 0 ? -(-boatY >> 16) : boatY >> 16)) {
            blocked = 1;
        }
        hazardHover = findHazardAt(boatX < 0 ? -(-boatX >> 16) : boatX >> 16, boatY < 0 ? -(-boatY >> 16) : boatY >> 16, 3);
        if (hazardHover != -1) {
            blocked = 1;
        }
        if (blocked != 0) {
            boatX -= boatVX;
            boatY -= boatVY;
            // Reverses the velocity and quarters it, so a velocity of 4.0 bounces back as -1.0.
            boatVX = -boatVX >> 2;
            boatVY = -boatVY >> 2;
        }
        // Ripples spawn only while moving freely, at most once per MIN_WAKE_INTERVAL.
        if (moved != 0 && blocked == 0) {
            wakeAccum += Application.frameDelta;
            if (wakeAccum >= MIN_WAKE_INTERVAL) {
                wakeAccum = 0;
                addRipple(boatX - (((thrustX ^ TRAIL_OFFSET) & 0x8000000) != 0 ? -(int) ((long) -thrustX * TRAIL_OFFSET >> 16) : (int) ((long) thrustX * TRAIL_OFFSET >> 16)), boatY - (((thrustY ^ TRAIL_OFFSET) & 0x8000000) != 0 ? -(int) ((long) -thrustY * TRAIL_OFFSET >> 16) : (int) ((long) thrustY * TRAIL_OFFSET >> 16)), heading, thrustX, thrustY);
            }
        }
        // Keeps the sprite centre at least half a frame inside the map edges.
        int halfW = currentBoatSprite.frameWidth(headingFrame) >> 1 < 0 ? -(-(currentBoatSprite.frameWidth(headingFrame) >> 1) << 16) : currentBoatSprite.frameWidth(headingFrame) >> 1 << 16;
        int halfH = currentBoatSprite.frameHeight(headingFrame) >> 1 < 0 ? -(-(currentBoatSprite.frameHeight(headingFrame) >> 1) << 16) : currentBoatSprite.frameHeight(headingFrame) >> 1 << 16;
        int maxX = (mapWidth < 0 ? -(-mapWidth << 16) : mapWidth << 16) - halfW;
        int maxY = (mapHeight < 0 ? -(-mapHeight << 16) : mapHeight << 16) - halfH;
        if (boatX < halfW) {
            boatX = halfW;
        } else if (boatX > maxX) {
            boatX = maxX;
        }
        if (boatY < halfH) {
            boatY = halfH;
        } else if (boatY > maxY) {
            boatY = maxY;
        }
        boatVX = ((boatVX ^ DRAG) & 0x8000000) != 0 ? -(int) ((long) -boatVX * DRAG >> 16) : (int) ((long) boatVX * DRAG >> 16);
        boatVY = ((boatVY ^ DRAG) & 0x8000000) != 0 ? -(int) ((long) -boatVY * DRAG >> 16) : (int) ((long) boatVY * DRAG >> 16);
    }

    /**
     * The speed tier comes from the Progress flags on every call, so it changes as soon as
     * progress changes.
     */
    private int currentSpeed() {
        if (Progress.isBoosted()) {
            return scaleX(SPEED_BOOST);
        }
        if (Progress.isFast()) {
            return scaleX(SPEED_FAST);
        }
        return scaleX(SPEED_NORMAL);
    }

    /**
     * Centres the boat on screen and clamps to the map. For example, with a 240-pixel display, a
     * boat at x 100 gives -20, which clamps to 0.
     */
    private void clampCamera() {
        int viewW = mapWidth - Display.width < 0 ? -(-(mapWidth - Display.width) << 16) : mapWidth - Display.width << 16;
        int viewH = mapHeight - Display.height < 0 ? -(-(mapHeight - Display.height) << 16) : mapHeight - Display.height << 16;
        cameraX = boatX - (Display.width >> 1 < 0 ? -(-(Display.width >> 1) << 16) : Display.width >> 1 << 16);
        cameraY = boatY - (Display.height >> 1 < 0 ? -(-(Display.height >> 1) << 16) : Display.height >> 1 << 16);
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > viewW) {
            cameraX = viewW;
        }
        if (cameraY < 0) {
            cameraY = 0;
            return;
        }
        if (cameraY > viewH) {
            cameraY = viewH;
        }
    }

    /**
     * Places one dot, jittered by up to 3 pixels, in the first free slot, with a life of 10.
     */
    private void spawnWake(int x, int y) {
        for (int i = 0; i < 10; i++) {
            if (wakeLife[i] <= 0) {
                wakeX[i] = x + Player.randomInt(-3, 3);
                wakeY[i] = y + Player.randomInt(-3, 3);
                wakeLife[i] = 10;
                return;
            }
        }
    }

    /**
     * Life drops by one every third tick, so a fresh dot lasts about 30 ticks.
     */
    private void ageWake() {
        if (++wakeTimer > 2) {
            wakeTimer = 0;
            for (int i = 0; i < 10; i++) {
                if (wakeLife[i] > 0) {
                    wakeLife[i]--;
                }
            }
        }
    }

    /**
     * When IconStrip.dirty is set, the clip is widened and the flag is cleared, so only the first
     * drawing method in a frame resets it.
     */
    private void drawWakeDots(Graphics graphics) {
        if (IconStrip.dirty) {
            graphics.setClip(0, 0, Display.width * 2, Display.height * 2);
            IconStrip.dirty = false;
        }
        int camX = cameraX < 0 ? -(-cameraX >> 16) : cameraX >> 16;
        int camY = cameraY < 0 ? -(-cameraY >> 16) : cameraY >> 16;
        for (int i = 0; i < 10; i++) {
            if (wakeLife[i] > 0) {
                // The blend fraction is life/10 in 16.16, so a dot with life 5 is halfway between
                // the two colors.
                graphics.setColor(ColorUtil.blend((int) (((long) (wakeLife[i] < 0 ? -(-wakeLife[i] << 16) : wakeLife[i] << 16) << 16) / 655360L), 1847870, 11587839));
                graphics.fillRect(wakeX[i] - camX, wakeY[i] - camY, 1, 1);
            }
        }
    }

    /**
     * Overwrites the oldest slot, so more than 16 live ripples replace the earliest ones.
     */
    public final void addRipple(int x, int y, int angle, int dx, int dy) {
        int slot = rippleIndex;
        rippleIndex++;
        if (rippleIndex == 16) {
            rippleIndex = 0;
        }
        ripplePos[slot][0] = x + Player.randomInt(-WAKE_JITTER, WAKE_JITTER);
        ripplePos[slot][1] = y + Player.randomInt(-WAKE_JITTER, WAKE_JITTER);
        rippleVel[slot][0] = dx;
        rippleVel[slot][1] = dy;
        rippleTimer[slot] = RIPPLE_LIFE;
        rippleRadius[slot] = RIPPLE_START_SIZE;
        // Turns a 256-unit angle rotated by 192.0 into degrees. For example, heading 224 gives
        // (416*360)>>8 = 585, which drawArc treats the same as 225.
        rippleAngle[slot] = (angle + 12582912 < 0 ? -(-(angle + 12582912) >> 16) : angle + 12582912 >> 16) * 360 >> 8;
        // Spreads each ripple's arc by up to 90 degrees either way.
        rippleAngle[slot] += Player.randomInt(-90, 90);
        rippleFrozen[slot] = false;
    }

    /**
     * Timers that overshoot are clamped to 0. The land check runs only while a ripple is still
     * alive.
     */
    public final void updateRipples() {
        int step = Application.frameDelta;
        for (int i = 0; i < 16; i++) {
            if (rippleTimer[i] > 0) {
                rippleTimer[i] -= step;
                if (rippleTimer[i] < 0) {
                    rippleTimer[i] = 0;
                } else {
                    rippleFrozen[i] = rippleHitsWater(i);
                }
            }
        }
    }

    /**
     * Draws each live ripple as a 120-degree arc facing rippleAngle, with its color and radius
     * both set by how much of its life has passed.
     */
    public final void drawRipples(Graphics graphics) {
        if (IconStrip.dirty) {
            graphics.setClip(0, 0, Display.width * 2, Display.height * 2);
            IconStrip.dirty = false;
        }
        for (int i = 0; i < 16; i++) {
            if (rippleTimer[i] > 0) {
                // alpha is the fraction of life used. A timer of 1.0 out of 2.0 gives 0.5, so the
                // radius is 2 + 18*0.5 = 11 pixels.
                int alpha = 65536 - (int) (((long) rippleTimer[i] << 16) / RIPPLE_LIFE);
                int rx = ripplePos[i][0] - cameraX < 0 ? -(-(ripplePos[i][0] - cameraX) >> 16) : ripplePos[i][0] - cameraX >> 16;
                int ry = ripplePos[i][1] - cameraY < 0 ? -(-(ripplePos[i][1] - cameraY) >> 16) : ripplePos[i][1] - cameraY >> 16;
                int radiusFixed;
                // A frozen ripple keeps its last stored radius. Otherwise the new radius is stored
                // so that a later freeze holds it.
                if (rippleFrozen[i]) {
                    radiusFixed = rippleRadius[i];
                } else {
                    radiusFixed = (((RIPPLE_END_SIZE - RIPPLE_START_SIZE ^ alpha) & 0x8000000) != 0 ? -(int) ((long) -(RIPPLE_END_SIZE - RIPPLE_START_SIZE) * alpha >> 16) : (int) ((long) (RIPPLE_END_SIZE - RIPPLE_START_SIZE) * alpha >> 16)) + RIPPLE_START_SIZE;
                    rippleRadius[i] = radiusFixed;
                }
                int radius = radiusFixed < 0 ? -(-radiusFixed >> 16) : radiusFixed >> 16;
                int col = ColorUtil.blend(alpha, 8438015, 1847870);
                int angle = rippleAngle[i];
                graphics.setColor(col);
                graphics.drawArc(rx - radius, ry - radius, radius << 1, radius << 1, angle - 60, 120);
            }
        }
    }

    // Checks ahead, left and right of the ripple for land; the ripple stops growing when one is hit.
    private boolean rippleHitsWater(int i) {
        int radius = rippleRadius[i];
        int px = ripplePos[i][0];
        int py = ripplePos[i][1];
        int vx = rippleVel[i][0];
        int vy = rippleVel[i][1];
        for (int k = 0; k < 3; k++) {
            // Each probe is one radius along the current direction, in 16.16 map pixels.
            int tx = px + (((vx ^ radius) & 0x8000000) != 0 ? -(int) ((long) -vx * radius >> 16) : (int) ((long) vx * radius >> 16));
            int ty = py + (((vy ^ radius) & 0x8000000) != 0 ? -(int) ((long) -vy * radius >> 16) : (int) ((long) vy * radius >> 16));
            if (isBlocked(tx < 0 ? -(-tx >> 16) : tx >> 16, ty < 0 ? -(-ty >> 16) : ty >> 16)) {
                return true;
            }
            // After the first probe the direction turns 90 degrees, and after the second it flips,
            // so the third probe tests the opposite side.
            if (k == 0) {
                int tmp = -vx;
                vx = vy;
                vy = tmp;
            } else if (k == 1) {
                vx = -vx;
                vy = -vy;
            }
        }
        return false;
    }

    /**
     * Picks the label for hoveredIndex, the hazard index a selected marker is tied to.
     */
    private String hazardLabel(int index) {
        switch(index) {
        case 0:
            return "" + Text.get(101) + "";
        case 1:
            return "" + Text.get(102) + "";
        case 2:
            return "" + Text.get(103) + "";
        case 3:
            return "" + Text.get(104) + "";
        case 4:
            return "" + Text.get(105) + "";
        default:
            return "";
        }
    }

    /**
     * Picks the label for hazardHover, the hazard segment the boat is touching.
     */
    private String markerLabel(int index) {
        switch(index) {
        case 0:
            return "" + Text.get(106) + "";
        case 1:
            return "" + Text.get(107) + "";
        case 2:
            return "" + Text.get(108) + "";
        case 3:
            return "" + Text.get(109) + "";
        case 4:
            return "" + Text.get(110) + "";
        default:
            return "";
        }
    }

    /**
     * Resets every hazard to the default given in setHazardZone.
     */
    public static final void restoreHazards() {
        for (int i = 0; i < 5; i++) {
            hazardActive[i] = hazardDefault[i];
        }
    }

    public static final void clearHazards() {
        for (int i = 0; i < 5; i++) {
            hazardActive[i] = false;
        }
    }

    /**
     * Clearing one action switches off other zones: 0 clears zones 1 and 2, 1 clears 0, 2 clears
     * 3, and 3 clears 4. Any other index has no effect.
     */
    public static final void disableHazard(int index) {
        switch(index) {
        case 0:
            hazardActive[1] = false;
            hazardActive[2] = false;
            return;
        case 1:
            hazardActive[0] = false;
            return;
        case 2:
            hazardActive[3] = false;
            return;
        case 3:
            hazardActive[4] = false;
        }
    }

    /**
     * Requires the constructor to have allocated markerCompleted.
     */
    public static final void clearMarkers() {
        for (int i = 0; i < 8; i++) {
            markerCompleted[i] = false;
        }
    }
}
