/*
 * Runs the lake map screen. The player steers a boat over a scrolled map image, is stopped by land
 * cells read from a height-map resource and by line-segment barriers, and picks a fishing spot by
 * sailing near it and pressing input 16. update moves the boat, camera, wake arcs and ripples, and
 * chooses the spot each tick. paint draws that state and also advances the sonar ping and blink
 * animations, so both must run every frame. Positions, speeds and angles are 16.16 fixed point;
 * angles run 256 units per turn and wrap with a 0xFFFFFF mask. Barrier flags, the selection and
 * the pause menu are static, so other screens share them.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.AudioPlayer;
import unnamed.Color;
import unnamed.Device;
import unnamed.Font;
import unnamed.GameFonts;
import unnamed.HeightMap;
import unnamed.Label;
import unnamed.Listener2;
import unnamed.Menu;
import unnamed.MenuItem;
import unnamed.MenuListener;
import unnamed.ResourceLoader;
import unnamed.SeededRandom;
import unnamed.StringTable;

/** Fishing map screen with boat movement, water effects, and barrier overlays. */
public final class LakeMapScreen extends Listener2 implements MenuListener {

	/**
	 * Thrust speeds in layout pixels per unit of deltaTime. currentBoatSpeed picks one by the shop
	 * upgrades owned and scales it to the map width.
	 */
	private static final int baseSpeed  = FixedPoint.parse("25.0");

	private static final int midSpeed  = FixedPoint.parse("30.0");

	private static final int fastSpeed  = FixedPoint.parse("35.0");

	/**
	 * Heading change per unit of deltaTime while a turn input is held, on the 256-units-per-turn
	 * scale.
	 */
	private static final int turnRate  = FixedPoint.parse("90.0");

	/**
	 * Peak vertical bob of the boat sprite in pixels: tilt is this times the sine of spinAngle.
	 */
	private static final int swayFactor  = FixedPoint.parse("1.5");

	/**
	 * Rate at which spinAngle, the bob phase, advances per unit of deltaTime.
	 */
	private static final int spinRate  = FixedPoint.parse("180");

	/**
	 * Velocity is multiplied by this on every update, so with no thrust the speed decays two
	 * percent per tick.
	 */
	private static final int waterDrag  = FixedPoint.parse("0.98");

	/**
	 * Distance in pixels behind the boat at which ripples and wake arcs spawn.
	 */
	private static final int moveScale  = FixedPoint.parse("4");

	/**
	 * Initial heading of 224 of 256 units; at 16 frames per turn this selects boat frame 14.
	 */
	private static final int startHeading  = FixedPoint.parse("224");

	private Image mapImage;

	/**
	 * Archive that every animation is loaded from; onExit releases it and onEnter reloads it.
	 */
	private ResourceLoader mapData;

	private Animation mapBoatSprite;

	private Animation midBoatSprite;

	private Animation fastBoatSprite;

	private Animation sonarSprite;

	/**
	 * Land flags per cell, read from the height-map resource; isBlocked indexes it row by row.
	 */
	private HeightMap heightMap = null;

	/**
	 * Cell size in map pixels, taken from the first byte of the height-map resource. It stays 1 if
	 * reading fails before that byte.
	 */
	private int heightCell = 1;

	private Animation pauseMenuSprite;

	/**
	 * Map size in pixels, taken from mapImage. It must be set before any toMapX, toMapY or
	 * scaleToMapWidth call.
	 */
	private int mapWidth;

	private int mapHeight;

	/**
	 * One wake arc spawns each time the deltaTime accumulated in wakeTimer reaches this.
	 */
	private static final int wakeInterval  = FixedPoint.parse("0.25");

	/**
	 * Lifetime of a wake arc: trailLife starts here and counts down by deltaTime.
	 */
	private static final int pulseLife  = FixedPoint.parse("2");

	/**
	 * Starting radius of a wake arc; the radius grows toward pulseRadiusMax as the arc ages.
	 */
	private static final int pulseSpeed  = FixedPoint.parse("2");

	/**
	 * Radius a wake arc reaches at the end of its life, unless land stops it first.
	 */
	private static final int pulseRadiusMax  = FixedPoint.parse("20");

	/**
	 * Largest random offset, either way on each axis, added to a new wake arc's position.
	 */
	private static final int wakeJitter  = FixedPoint.parse("2");

	/**
	 * Boat position in map pixels, 16.16 fixed point.
	 */
	private int boatX;

	private int boatY;

	/**
	 * Displacement per tick. It is overwritten while thrusting and multiplied by waterDrag on each
	 * update.
	 */
	private int velX;

	private int velY;

	/**
	 * Top-left of the view in map pixels, 16.16, clamped in update so the view stays over the map.
	 */
	private int camX;

	private int camY;

	/**
	 * Boat heading, 0 to 256 units in 16.16, wrapped with 0xFFFFFF.
	 */
	private int heading;

	private int spinAngle;

	/**
	 * Vertical bob offset in 16.16, subtracted from the boat's screen y.
	 */
	private int tilt;

	/**
	 * Boat animation frame, 0 to 15, derived from heading.
	 */
	private int frameIndex;

	/**
	 * Sonar animation frame, 0 to 7, and the paint counter that advances it.
	 */
	private int pingFrame;

	private int pingTick;

	/**
	 * Base radius and pulse span of unselected spot markers in 16.16 pixels; the radius swings
	 * between 3 and 5.
	 */
	private static final int markerRadius  = FixedPoint.parse("3");

	private static final int markerScaleCoef  = FixedPoint.parse("2");

	/**
	 * Base radius and pulse span of the selected spot marker; the radius swings between 4 and 11
	 * pixels.
	 */
	private static final int selectedMarkerRadius  = FixedPoint.parse("4");

	private static final int selectedMarkerScale  = FixedPoint.parse("7");

	/**
	 * Sonar ring state in pixels. The ring grows from pingMinRadius to pingMaxRadius by
	 * pingGrowStep, and the step shrinks as the ring grows.
	 */
	private int pingGrowStep;

	private int pingMaxRadius;

	private int pingMinRadius;

	private int pingRadius;

	/**
	 * Counts updates so that ripple lives drop once every third update.
	 */
	private int frameCounter = 0;

	/**
	 * Counts thrusting updates; every seventh one spawns three ripples.
	 */
	private int stepCounter = 0;

	/**
	 * Brightness that pulses between 50 and 255 in steps of 5 per paint; blinkDirection 0 means
	 * rising.
	 */
	private int blinkAlpha;

	private int blinkDirection = 0;

	/**
	 * Spot pick radius in device-scaled pixels, and its square, which is compared with squared
	 * distances so no square root is needed.
	 */
	private static final int hitRadiusBase;

	private static final int hitRadiusSq;

	/**
	 * Boat animation, chosen in resetState by the upgrades owned.
	 */
	private Animation currentBoatSprite = null;

	/**
	 * Pool of ten one-pixel ripples: positions in map pixels and a life counting down from 10. A
	 * slot with life 0 is free.
	 */
	private int[] rippleX = new int[10];

	private int[] rippleY;

	private int[] rippleLife;

	/**
	 * Ring of 16 wake arcs. Each holds a 16.16 position and direction, remaining life, current
	 * radius (trailColorPhase), drawing angle in degrees, and whether land has stopped its growth.
	 */
	private int[][] trailPos = new int[16][2];

	private int[][] trailVel = new int[16][2];

	private int[]   trailLife;

	private int[]   trailColorPhase;

	private int[]   trailAngle;

	private boolean[] trailHit;

	/**
	 * Next wake slot to fill. It wraps from 15 to 0, so the oldest arc is overwritten even if it
	 * is still alive.
	 */
	private int   trailIndex;

	private int   wakeTimer = 0;

	/**
	 * pinging is set when the sonar animation exists. pingActive is cleared by steering or thrust
	 * in update, and paint sets it again while pinging.
	 */
	private boolean pingActive;

	private boolean pinging;

	/**
	 * Set when paint draws the selected spot during a ping; while it is set, idleTimer does not
	 * count.
	 */
	private boolean targetInRange;

	/**
	 * Phase of the marker pulse, advanced by waveRate per unit of deltaTime.
	 */
	private int wavePhase;

	private static final int waveRate  = FixedPoint.parse("100");

	/**
	 * Five barrier segments in map pixels. barrierNormal holds the segment's unit direction from
	 * start to end, in 16.16.
	 */
	private int[][] barrierStart = new int[5][2];

	private int[][] barrierEnd = new int[5][2];

	private int[][] barrierNormal = new int[5][2];

	/**
	 * Which barriers currently block. The array is static, so the static barrier methods can
	 * change it without an instance.
	 */
	private static boolean[] barrierEnabled = new boolean[5];

	/**
	 * Per-barrier state that restoreBarriers copies back; defineBarrier fills it.
	 */
	private static boolean[] barrierDefault = new boolean[5];

	/**
	 * Group index (from spotIndex) of the selected spot, or -1. It selects the label and the level
	 * started by input 16.
	 */
	private static int hoveredBoat = -1;

	/**
	 * Index of the barrier the boat touched on this update, or -1.
	 */
	private int hoveredBarrier = -1;

	/**
	 * Index of the spot within pick range, or -1; when several are in range, the lowest index
	 * wins.
	 */
	public static int selectedSpot = -1;

	/**
	 * For each spot: the current position in slots 0 and 1, and the two corners of its random box
	 * in slots 2-3 and 4-5, all in map pixels.
	 */
	private int[][] spotPos = new int[8][6];

	/**
	 * Group of each spot, 0 to 4. A spot is hidden and cannot be picked while the barrier with the
	 * same index is enabled.
	 */
	private int[] spotIndex = new int[8];

	/**
	 * Paints left during which the two hint lines are shown; each re-roll of the spots resets it
	 * to 300.
	 */
	private int hintTimer;

	/**
	 * Per-spot tables that the constructor allocates for 8 spots; spotStats holds 18 values per
	 * spot.
	 */
	public static boolean[] spotVisited;

	public static int[][] spotStats;

	public static int[] spotTimer;

	/**
	 * Menu shown while paused; openPauseMenu sets it.
	 */
	private static Menu pausePanel = null;

	private static Menu mainMenu = new Menu();

	private static MenuItem continueItem = new MenuItem(false);

	private static MenuItem restartItem = new MenuItem(true);

	private static MenuItem exitItem = new MenuItem(true);

	private boolean pauseShown = false;

	private boolean confirmShown = false;

	/**
	 * Margin between the pause sprite and the bottom-right corner of the screen, scaled to the
	 * device.
	 */
	private static int menuOffsetX;

	private static int menuOffsetY;

	/**
	 * Created and seeded from the clock on the first call to randomInRange.
	 */
	private static SeededRandom randomSource;

	/**
	 * Updates since the last re-roll during which no target was in range; at 600 the spots move.
	 */
	private int idleTimer;

	/**
	 * Number of spots drawn as a target in the current paint.
	 */
	private int activeSpotCount;

	/**
	 * Sets the size of the selected-spot dot during a ping: spotCount/2 pixels, which is 4 to 10
	 * for the 8 to 20 range drawn in the constructor.
	 */
	private static int spotCount = 8;

	/**
	 * When true, picking a spot in screen mode 0 calls startNewGame; otherwise it calls
	 * resumeGame. The constructor sets it to true.
	 */
	public static boolean manualControl;

	static {
		// hitRadiusBase is assigned inside the expression, so both finals are set in one
		// statement. If scaleX(16) returns 16, the squared radius is 256.
		hitRadiusSq = (hitRadiusBase = Device.scaleX(16)) * hitRadiusBase;
		menuOffsetX = Device.scaleX(3);
		menuOffsetY = Device.scaleY(3);
	}

	public LakeMapScreen() {
		super((byte) 0);
		this.rippleY = new int[10];
		this.rippleLife = new int[10];
		this.trailLife = new int[16];
		this.trailColorPhase = new int[16];
		this.trailAngle = new int[16];
		this.trailHit = new boolean[16];
		this.pingGrowStep = 3;
		this.pingMaxRadius = 32;
		this.pingMinRadius = 4;
		this.pingRadius = this.pingMinRadius;
		this.blinkAlpha = 50;
		LakeMapScreen.manualControl = true;
		LakeMapScreen map = this;
		// mapWidth and mapHeight come from this image, and every layout conversion below depends
		// on them.
		map.mapImage = ResourceLoader.load("/lakemap.png");
		map.mapData = new ResourceLoader("/map.is", false);
		map.mapBoatSprite = map.mapData.loadAnimation("map-boat");
		map.midBoatSprite = map.mapData.loadAnimation("mid-boat");
		map.fastBoatSprite = map.mapData.loadAnimation("fast-boat");
		map.sonarSprite = map.mapData.loadAnimation("sonar");
		map.pauseMenuSprite = map.mapData.loadAnimation("pausemenu");
		map.mapWidth = map.mapImage.getWidth();
		map.mapHeight = map.mapImage.getHeight();
		// Land cells load first; resetState then places the boat and picks a sprite from the
		// animations loaded above.
		map.loadMapResource("/lakemap-heightmap.bin");
		map.resetState();
		// Barrier ends are given in the 360 by 480 layout and converted to map pixels. Only
		// barrier 0 defaults to open.
		defineBarrier(0, 184, 256, 266, 306, false);
		defineBarrier(1, 258, 183, 315, 238,  true);
		defineBarrier(2, 148, 221, 142,274,  true);
		defineBarrier(3, 159, 285, 185, 302,  true);
		defineBarrier(4, 289, 365, 235, 435,  true);
		// Each spot gets a home point, a box for random placement and a group index. defineSpot
		// re-rolls spots 0 to 5 on every call, so the last call leaves all six at points drawn
		// from their real boxes.
		defineSpot(0,195, 35, 179, 14, 255, 61, 1);
		defineSpot(1,297, 134, 287, 64, 306,207, 1);
		defineSpot(2,277,305,207,234,294,326, 0);
		defineSpot(3,184,172,157,152,211,184, 0);
		defineSpot(4, 75, 134, 45, 104, 110,147, 2);
		defineSpot(5, 65, 201, 54, 184, 107,261, 2);
		defineSpot(6, 125, 380, 78, 368, 143,384, 3);
		defineSpot(7,285, 442, 267, 413, 323,457, 4);
		hintTimer = 300;
		// Sets every barrier to its default before the screen is used.
		restoreBarriers();
		LakeMapScreen owner = this;
		initMenus();
		mainMenu.addItem(continueItem);
		mainMenu.addItem(restartItem);
		mainMenu.addItem(exitItem);
		// The menu spans the device width and is centred vertically, using the height computed by
		// layout.
		mainMenu.bounds.width = (short)Device.width;
		mainMenu.bounds.x = 0;
		mainMenu.bounds.y = (short)((Device.height - mainMenu.bounds.height) / 2);
		mainMenu.listener = owner;
		FishingScreen.setActivePanel(mainMenu);
		mainMenu.open();
		// The per-spot tables are allocated again on each construction, which discards earlier
		// values.
		LakeMapScreen.spotVisited = new boolean[8];
		LakeMapScreen.spotStats = new int[8][18];
		LakeMapScreen.spotTimer = new int[8];
		// Both bounds are inclusive, so spotCount is 8 to 20.
		LakeMapScreen.spotCount = randomInRange(8, 20);
	}

	/**
	 * Builds a barrier from layout coordinates. It stores the ends in map pixels, its default
	 * flag, and the unit direction from start to end.
	 */
	private void defineBarrier(final int index,final int x1,final int y1,final int x2,final int y2,final boolean isNormal) {
		this.barrierStart[index][0] = this.toMapX(x1);
		this.barrierStart[index][1] = this.toMapY(y1);
		this.barrierEnd[index][0] = this.toMapX(x2);
		this.barrierEnd[index][1] = this.toMapY(y2);
		LakeMapScreen.barrierDefault[index] = isNormal;
		// The deltas become 16.16, and their squares are shifted back so that the sum stays a
		// 16.16 value for the square root.
		final int dx = this.barrierEnd[index][0] - this.barrierStart[index][0] << 16;
		final int dy = this.barrierEnd[index][1] - this.barrierStart[index][1] << 16;
		// The +2 adds 2/65536 to the length, so a zero-length segment cannot divide by zero.
		// Example: a 3-by-4 segment has length 5.0 and direction (0.6, 0.8).
		final int len = FixedPoint.sqrt((int)((long)dx * dx >> 16) + (int)((long)dy * dy >> 16)) + 2;
		this.barrierNormal[index][0] = (int)(((long)dx << 16) / len);
		this.barrierNormal[index][1] = (int)(((long)dy << 16) / len);
	}

	/**
	 * Stores a spot's home point, its placement box and its group, all converted from layout to
	 * map pixels, then re-rolls spots 0 to 5.
	 */
	private void defineSpot(final int index,final int x1,final int y1,final int x2,final int y2,final int x3,final int y3,final int boatIndex) {
		// Spots 6 and 7 keep this home point, because randomizeSpots only moves spots 0 to 5.
		this.spotPos[index][0] = this.toMapX(x1);
		this.spotPos[index][1] = this.toMapY(y1);
		this.spotPos[index][2] = this.toMapX(x2);
		this.spotPos[index][3] = this.toMapY(y2);
		this.spotPos[index][4] = this.toMapX(x3);
		this.spotPos[index][5] = this.toMapY(y3);
		this.spotIndex[index] = boatIndex;
		this.randomizeSpots();
	}

	private static int randomInRange(final int low,final int high) {
		if (LakeMapScreen.randomSource == null) {
			LakeMapScreen.randomSource = new SeededRandom();
			final int seed = (int)System.currentTimeMillis();
			LakeMapScreen.randomSource.setSeed(seed);
		}
		// The generator is seeded from the clock on the first call only. Later calls continue the
		// same sequence, so each value is a fresh draw. Math.abs
		// keeps the modulus non-negative except for Integer.MIN_VALUE. Both bounds are inclusive.
		return Math.abs(LakeMapScreen.randomSource.next()) % (high - low + 1) + low;
	}

	/**
	 * Moves spots 0 to 5 to uniform random points inside their boxes, edges included. Example: a
	 * box spanning x 10 to 12 gives 10, 11 or 12.
	 */
	private void randomizeSpots() {
		for (int i = 0; i < 6; i++) {
			final int a1 = randomInRange(this.spotPos[i][2], this.spotPos[i][4]);
			final int a2 = randomInRange(this.spotPos[i][3], this.spotPos[i][5]);
			this.spotPos[i][0] = a1;
			this.spotPos[i][1] = a2;
		}
		// A re-roll restarts the idle count and shows the hint lines for another 300 paints.
		this.idleTimer = 0;
		this.hintTimer = 300;
	}

	private void loadMapResource(final String resource) {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(this.getClass().getResourceAsStream(resource));
			// The first byte is the cell size; HeightMap.load reads the rest of the stream.
			this.heightCell = stream.readByte();
			this.heightMap = new HeightMap(0);
			this.heightMap.load(stream);
		}
		catch (final Exception ex) {}
		finally {
			// The stream is closed whether or not reading succeeded; exceptions from reading or
			// closing are ignored.
			if (stream != null) {
				try {
					stream.close();
				}
				catch (final Exception ex) {}
			}
		}
	}

	// Scales a fixed-point value from the 360-unit layout width to the map width.
	private int scaleToMapWidth(final int value) {
		// Divides by 360 in 16.16 to get a fraction of the layout width, then multiplies by the
		// map width. Example: 25.0 on a 720-pixel map gives 50.0.
		final int n = (int)(((long)value << 16) / 23592960L);
		final int n2 = this.mapWidth << 16;
		final int product = (n ^ n2) & 0x8000000;
		final int n3 = n;
		final int n4 = n2;
		return (product != 0) ? -(int)((long)-n3 * n4 >> 16) : (int)((long)n3 * n4 >> 16);
	}

	// Maps an x coordinate from the 360-pixel layout to map pixels.
	private int toMapX(final int value) {
		// Converts the integer to 16.16, scales it as scaleToMapWidth does, then truncates toward
		// zero. Example: x = 180 on a 240-wide map gives 0.5 × 240 = 120.
		final int n = (int)(((long)(value << 16) << 16) / 23592960L);
		final int n2 = this.mapWidth << 16;
		final int product = (n ^ n2) & 0x8000000;
		final int n3 = n;
		final int n4 = n2;
		final int result = (product != 0) ? -(int)((long)-n3 * n4 >> 16) : (int)((long)n3 * n4 >> 16);
		return (result < 0) ? (-(-result >> 16)) : (result >> 16);
	}

	// Maps a y coordinate from the 480-pixel layout to map pixels.
	private int toMapY(final int value) {
		// Same as toMapX, but divides by 480 in 16.16 and scales by the map height. Example: y =
		// 240 on a 320-high map gives 160.
		final int n = (int)(((long)(value << 16) << 16) / 31457280L);
		final int n2 = this.mapHeight << 16;
		final int product = (n ^ n2) & 0x8000000;
		final int n3 = n;
		final int n4 = n2;
		final int result = (product != 0) ? -(int)((long)-n3 * n4 >> 16) : (int)((long)n3 * n4 >> 16);
		return (result < 0) ? (-(-result >> 16)) : (result >> 16);
	}

	public final void resetState() {
		// The boat starts at layout point (240, 262), converted to map pixels and then to 16.16.
		this.boatX = this.toMapX(240) << 16;
		this.boatY = this.toMapY(262) << 16;
		this.velX = 0;
		this.velY = 0;
		this.camX = 0;
		this.camY = 0;
		this.heading = LakeMapScreen.startHeading;
		this.spinAngle = 0;
		this.tilt = 0;
		for (int i = 0; i < 10; ++i) {
			this.rippleLife[i] = 0;
		}
		for (int i = 0; i < 16; ++i) {
			this.trailLife[i] = 0;
		}
		this.trailIndex = 0;
		this.wakeTimer = 0;
		// Pinging is only switched on when the sonar animation loaded; otherwise it keeps its
		// previous value.
		if (this.sonarSprite != null) {
			this.pinging = true;
		}
		this.pingFrame = 0;
		this.pingTick = 0;
		this.pingActive = true;
		this.wavePhase = 0;
		// Clears the static selection, which stays -1 until update finds a spot again.
		LakeMapScreen.hoveredBoat = -1;
		LakeMapScreen.selectedSpot = -1;
		// The faster sprites need a select screen and an owned upgrade. Screen mode 0 then
		// overrides the choice with the base sprite.
		if (GameApp.currentScreen.selectScreen != null) {
			if (ShopScreen.isSecondSpecialOwned())
				this.currentBoatSprite = this.fastBoatSprite;
			else
			if (ShopScreen.isSpecialOwned())
				this.currentBoatSprite = this.midBoatSprite;
			else
				this.currentBoatSprite = this.mapBoatSprite;
		}
		else {
			this.currentBoatSprite = this.mapBoatSprite;
		}
		if (MainMenuScreen.screenMode == 0) {
			this.currentBoatSprite = this.mapBoatSprite;
		}
	}

	/**
	 * Sets the three item labels from the string table and lays out the menu again. It is static,
	 * so it can run without an instance.
	 */
	public static void initMenus() {
		final Font titleFont = GameFonts.titleFont;
		LakeMapScreen.continueItem.label = new Label(GameFonts.uiFont, StringTable.getString(113));
		LakeMapScreen.restartItem.label = new Label(titleFont, StringTable.getString(117));
		LakeMapScreen.exitItem.label = new Label(titleFont, StringTable.getString(116));
		LakeMapScreen.mainMenu.layout();
	}

	/**
	 * Only selections from mainMenu are handled: restartItem closes the pause overlay, and
	 * exitItem raises the confirmation that paint draws and update handles. Any other item or menu
	 * is ignored.
	 */
	@Override
	public final void onMenuItemSelected(final Listener2 screen, final MenuItem item) {
		if (screen == LakeMapScreen.mainMenu) {
			if (item == LakeMapScreen.restartItem) {
				this.pauseShown = false;
			}
			if (item == LakeMapScreen.exitItem) {
				this.confirmShown = true;
			}
		}
	}

	@Override
	public final void onEnter() {
		Application.resetClock();
		// onExit drops the image, so it is loaded again on return.
		if (this.mapImage == null) {
			this.mapImage = ResourceLoader.load("/lakemap.png");
		}
		this.mapData.reload();
		// Mode 0 opens every barrier and stops the boat. Other modes set barriers by competition
		// index and restart the boat only once the time has run out.
		if (MainMenuScreen.screenMode == 0) {
			setBarrierLevel(4);
			this.velX = 0;
			this.velY = 0;
		}
		else {
			setBarrierLevel(GameSequence.competitionIndex);
			if (FishingScreen.timeLeft == 0) {
				this.resetState();
				this.velX = 0;
				this.velY = 0;
			}
		}
		// Clears the target state and moves the spots, which also resets the idle count and the
		// hint timer.
		this.activeSpotCount = 0;
		this.targetInRange = false;
		this.randomizeSpots();
	}

	@Override
	public final void onExit() {
		this.mapImage = null;
		this.mapData.release();
	}

	@Override
	public final void onHide() {
	}

	/**
	 * Reports land at a map pixel: any pixel on or beyond the map edge, or any pixel whose
	 * height-map cell is solid.
	 */
	private boolean isBlocked(final int x, final int y) {
		if (x <= 0 || x >= this.mapWidth - 1 || y <= 0 || y >= this.mapHeight - 1) {
			return true;
		}
		final int cellX = x / this.heightCell;
		final int cellY = y / this.heightCell;
		// The column count rounds up so a partial last cell still has a slot. Example: width 100
		// with cell 8 gives 13 columns, and pixel (20, 9) maps to cell 2 + 1 × 13 = 15.
		final int cols = this.mapWidth / this.heightCell + ((this.mapWidth % this.heightCell == 0) ? 0 : 1);
		return this.heightMap.isSolid(cellX + cellY * cols);
	}

	public final void paint(Graphics graphics) {
		// Each pixel conversion truncates toward zero, unlike >>16 alone: -1.5 in 16.16 becomes
		// -1, not -2.
		int camPxX = (this.camX < 0) ? (-(-this.camX >> 16)) : (this.camX >> 16);
		int camPxY = (this.camY < 0) ? (-(-this.camY >> 16)) : (this.camY >> 16);
		final int boatPxX = ((this.boatX - this.camX < 0) ? (-(-(this.boatX - this.camX) >> 16)) : ((this.boatX - this.camX) >> 16));
		// The boat and sonar sprites are drawn at shadowPxY, lifted by tilt; boatPxY, without
		// tilt, centres the ping ring.
		final int shadowPxY = (((this.boatY - this.camY) - this.tilt < 0) ? (-(-((this.boatY - this.camY) - this.tilt) >> 16)) : (((this.boatY - this.camY) - this.tilt) >> 16));
		final int boatPxY = (((this.boatY - this.camY) < 0) ? (-(-(this.boatY - this.camY) >> 16)) : ((this.boatY - this.camY) >> 16));
		// Anchor 20 is TOP|LEFT in MIDP, so the map's top-left corner is drawn at minus the camera
		// offset.
		graphics.drawImage(this.mapImage, -camPxX, -camPxY, 20);
		// While paused, only the barriers and the pause menu appear over the map, and the menu is
		// hidden while the exit confirmation shows.
		if (this.pauseShown) {
			this.drawBarriers(graphics);
			if (!this.confirmShown) {
				MainMenuScreen.instance.paintMenuItems(graphics, LakeMapScreen.pausePanel);
				LakeMapScreen.pausePanel.paint(graphics);
			}
		}
		else {
			Graphics trailGraphics = graphics;
			LakeMapScreen trails = this;
			// When the Animation code has flagged the clip as changed, it is reset to twice the
			// device size and the flag is cleared.
			if (Animation.clipDirty) {
				trailGraphics.setClip(0, 0, Device.width << 1, Device.height << 1);
				Animation.clipDirty = false;
			}
			for (int i = 0; i < 16; ++i) {
				if (trails.trailLife[i] > 0) {
					// alpha is the fraction of the arc's life used up: 0 when new, 1.0 when its
					// life reaches zero.
					final int alpha = 65536 - (int)(((long)trails.trailLife[i] << 16) / LakeMapScreen.pulseLife);
					final int trailX = (trails.trailPos[i][0] - trails.camX < 0) ? (-(-(trails.trailPos[i][0] - trails.camX) >> 16)) : ((trails.trailPos[i][0] - trails.camX) >> 16);
					final int trailY = (trails.trailPos[i][1] - trails.camY < 0) ? (-(-(trails.trailPos[i][1] - trails.camY) >> 16)) : ((trails.trailPos[i][1] - trails.camY) >> 16);
					int phase;
					// An arc that hit land keeps its stored radius; otherwise radius = 2 + 18 ×
					// alpha pixels. Example: an arc halfway through its life gets 2 + 9 = 11.
					if (trails.trailHit[i]) {
						phase = trails.trailColorPhase[i];
					}
					else {
						final int n3 = LakeMapScreen.pulseRadiusMax - LakeMapScreen.pulseSpeed;
						final int n4 = alpha;
						final int product = (n3 ^ n4) & 0x8000000;
						final int n5 = n3;
						final int n6 = n4;
						phase = LakeMapScreen.pulseSpeed + ((product != 0) ? -(int)((long)-n5 * n6 >> 16) : (int)((long)n5 * n6 >> 16));
						trails.trailColorPhase[i] = phase;
					}
					final int radius = (phase < 0) ? (-(-phase >> 16)) : (phase >> 16);
					// The colour blends between two fixed colours by alpha, and a 120-degree arc
					// is drawn centred on the stored angle.
					final int color = Color.blend(alpha, 8438015, 1847870);
					final int angle = trails.trailAngle[i];
					trailGraphics.setColor(color);
					trailGraphics.drawArc(trailX - radius, trailY - radius, radius << 1, radius << 1, angle - 60, 120);
				}
			}
			Graphics rippleGraphics = graphics;
			LakeMapScreen ripples = this;
			if (Animation.clipDirty) {
				rippleGraphics.setClip(0, 0, Device.width << 1, Device.height << 1);
				Animation.clipDirty = false;
			}
			final int rippleCamX = (ripples.camX < 0) ? (-(-ripples.camX >> 16)) : (ripples.camX >> 16);
			final int rippleCamY = (ripples.camY < 0) ? (-(-ripples.camY >> 16)) : (ripples.camY >> 16);
			for (int i = 0; i < 10; ++i) {
				if (ripples.rippleLife[i] > 0) {
					// shade is life/10 in 16.16, so a ripple fades from one colour toward the
					// other as its life drops. Example: life 5 gives 0.5.
					final int n7 = (ripples.rippleLife[i] < 0) ? (-(-ripples.rippleLife[i] << 16)) : (ripples.rippleLife[i] << 16);
					final int shade = (int)(((long)n7 << 16) / 655360L);
					rippleGraphics.setColor(Color.blend(shade, 1847870, 11587839));
					rippleGraphics.fillRect(ripples.rippleX[i] - rippleCamX, ripples.rippleY[i] - rippleCamY, 1, 1);
				}
			}
			// While pinging, pingActive is restored here on every paint, which undoes the clear
			// made in update.
			if (this.pinging) {
				this.pingActive = true;
			}
			if (this.pingActive) {
				graphics.setColor(172546);
				graphics.drawArc(boatPxX - (this.pingRadius >> 1), boatPxY - (this.pingRadius >> 1), this.pingRadius, this.pingRadius, 0, 360);
				if (this.pinging) {
					this.sonarSprite.draw(graphics, this.pingFrame, boatPxX - (this.sonarSprite.frameWidth(this.pingFrame) >> 1), shadowPxY - (this.sonarSprite.frameHeight(this.pingFrame) >> 1));
					// On every second paint the ring grows by a shrinking step of 3, then 2, then
					// 1. From 4 it goes 7, 9, 10, 11 and onward until it reaches 32, then restarts
					// at 4 with step 3.
					if (this.pingTick % 2 == 0) {
						if (this.pingRadius < this.pingMaxRadius) {
							this.pingRadius += this.pingGrowStep;
							if (this.pingGrowStep > 1) {
								--this.pingGrowStep;
							}
						}
						else {
							this.pingRadius = this.pingMinRadius;
							this.pingGrowStep = 3;
						}
					}
					// pingTick counts 0 to 9, so the sonar frame advances every tenth paint and
					// cycles 0 to 7.
					if (this.pingTick > 8) {
						if (this.pingFrame < 7) {
							++this.pingFrame;
						}
						else {
							this.pingFrame = 0;
						}
						this.pingTick = 0;
					}
					else {
						++this.pingTick;
					}
				}
			}
			// Bounces blinkAlpha between 50 and 255 in steps of 5, holding one paint at each end
			// while the direction flips.
			if (this.blinkDirection == 0) {
				if (this.blinkAlpha < 255) {
					this.blinkAlpha += 5;
				}
				else {
					this.blinkDirection = 1;
				}
			}
			else if (this.blinkAlpha > 50) {
				this.blinkAlpha -= 5;
			}
			else {
				this.blinkDirection = 0;
			}
			// Counted again on each paint; if no spot is drawn as a target, targetInRange is
			// cleared after the loop.
			this.activeSpotCount = 0;
			for (int i = 0; i < 8; ++i) {
				// A spot whose group barrier is enabled is skipped entirely.
				if (!LakeMapScreen.barrierEnabled[this.spotIndex[i]]) {
					int radius;
					int color;
					// Marker radius = base + scale × (1 + sin) / 2, pulsing with wavePhase.
					// Example: at sin 0 the selected marker gets 4 + 3.5, truncated to 7 pixels.
					if (i == LakeMapScreen.selectedSpot) {
						final int n8 = LakeMapScreen.selectedMarkerScale;
						final int wave = FixedPoint.sin(this.wavePhase);
						final int product2 = (n8 ^ wave) & 0x8000000;
						final int n9 = n8;
						final int n10 = wave;
						final int n11 = ((product2 != 0) ? -(int)((long)-n9 * n10 >> 16) : (int)((long)n9 * n10 >> 16)) + LakeMapScreen.selectedMarkerScale >> 1;
						radius = (n11 + LakeMapScreen.selectedMarkerRadius < 0) ? (-(-(n11 + LakeMapScreen.selectedMarkerRadius) >> 16)) : ((n11 + LakeMapScreen.selectedMarkerRadius) >> 16);
						color = 65280;
					}
					else {
						final int n12 = LakeMapScreen.markerScaleCoef;
						final int wave = FixedPoint.sin(this.wavePhase);
						final int product3 = (n12 ^ wave) & 0x8000000;
						final int n13 = n12;
						final int n14 = wave;
						final int n15 = ((product3 != 0) ? -(int)((long)-n13 * n14 >> 16) : (int)((long)n13 * n14 >> 16)) + LakeMapScreen.markerScaleCoef >> 1;
						radius = (n15 + LakeMapScreen.markerRadius < 0) ? (-(-(n15 + LakeMapScreen.markerRadius) >> 16)) : ((n15 + LakeMapScreen.markerRadius) >> 16);
						color = 16734976;
					}
					final int spotX = this.spotPos[i][0] - camPxX;
					final int spotY = this.spotPos[i][1] - camPxY;
					final int spotSize = LakeMapScreen.spotCount / 2;
					// Without sonar, each shown spot gets a square and a pulsing circle. With
					// sonar, only the selected spot is drawn, as a blinking dot, and drawing it
					// marks a target in range.
					if (!this.pinging) {
						graphics.setColor(16711680);
						graphics.fillRect(spotX - 2, spotY - 2, 5, 5);
						graphics.setColor(color);
						graphics.drawArc(spotX - radius, spotY - radius, radius << 1, radius << 1, 0, 360);
					}
					else if (i == LakeMapScreen.selectedSpot) {
						graphics.setColor(this.blinkAlpha, 0, 0);
						graphics.fillArc(spotX - (spotSize >> 1) + 1, spotY - (spotSize >> 1) + 1, spotSize, spotSize, 0, 360);
						graphics.setColor(this.blinkAlpha, this.blinkAlpha, this.blinkAlpha);
						graphics.drawArc(spotX - (spotSize >> 1), spotY - (spotSize >> 1), spotSize, spotSize, 0, 360);
						this.targetInRange = true;
						++this.activeSpotCount;
					}
				}
			}
			if (this.activeSpotCount == 0) {
				this.targetInRange = false;
			}
			this.drawBarriers(graphics);
			this.currentBoatSprite.draw(graphics, this.frameIndex, boatPxX - (this.currentBoatSprite.frameWidth(this.frameIndex) >> 1), shadowPxY - (this.currentBoatSprite.frameHeight(this.frameIndex) >> 1));
			// Draws the label for the spot group, or for a touched barrier plus that barrier's own
			// message on the line below.
			final int labelY = Device.scaleY(220);
			if (LakeMapScreen.hoveredBoat != -1) {
				FishingScreen.drawLabel(graphics, GameFonts.uiFont, spotLabel(LakeMapScreen.hoveredBoat), labelY);
				GameApp.fishingScreen.paintOverlay(graphics, true);
			}
			else if (this.hoveredBarrier != -1) {
				FishingScreen.drawLabel(graphics, GameFonts.uiFont, spotLabel(this.hoveredBarrier), labelY);
				final String barrierText;
				// Each barrier index picks its own message; any other index gives an empty string.
				switch (this.hoveredBarrier) {
					case 0: {
						barrierText = StringTable.getString(106);
						break;
					}
					case 1: {
						barrierText = StringTable.getString(107);
						break;
					}
					case 2: {
						barrierText = StringTable.getString(108);
						break;
					}
					case 3: {
						barrierText = StringTable.getString(109);
						break;
					}
					case 4: {
						barrierText = StringTable.getString(110);
						break;
					}
					default: {
						barrierText = "";
						break;
					}
				}
				FishingScreen.drawLabel(graphics, GameFonts.uiFont, barrierText, labelY + GameFonts.uiFont.getHeight());
			}
			FishingScreen.drawHud(graphics);
		}
		FishingScreen.drawHints(graphics);
		FishingScreen.drawCursor(graphics);
		// The bottom-right pause sprite shows only outside pause. While paused, the confirmation
		// text or a single header string takes its place.
		if (!this.pauseShown) {
			final int pauseX = Device.width - this.pauseMenuSprite.frameWidth(0) - LakeMapScreen.menuOffsetX;
			final int pauseY = Device.height - this.pauseMenuSprite.frameHeight(0) - LakeMapScreen.menuOffsetY;
			this.pauseMenuSprite.draw(graphics, 0, pauseX, pauseY);
		}
		else if (this.confirmShown) {
			// The confirmation shows two lines around mid-height and two header strings.
			final int textY = Device.height - GameFonts.uiFont.getHeight() >> 1;
			final String label10 = StringTable.getString(80);
			final String label11 = StringTable.getString(81);
			FishingScreen.drawLabel(graphics, GameFonts.bodyFont, label10, textY);
			FishingScreen.drawLabel(graphics, GameFonts.bodyFont, label11, textY + GameFonts.uiFont.getHeight());
			final short headerY = MainMenuScreen.instance.headerItem.bounds.y;
			GameFonts.drawText(graphics, 0, StringTable.getString(95), headerY, GameFonts.smallFont, 0, 0);
			GameFonts.drawText(graphics, 1, StringTable.getString(96), headerY, GameFonts.smallFont, 0, 1);
		}
		else {
			final short headerY = MainMenuScreen.instance.headerItem.bounds.y;
			GameFonts.drawText(graphics, 0, StringTable.getString(94), headerY, GameFonts.smallFont, 0, 0);
		}
		// The hint timer counts down per paint, not per update.
		if (this.hintTimer > 0 && !this.pauseShown) {
			FishingScreen.drawLabel(graphics, GameFonts.bodyFont, StringTable.getString(111), Device.height >> 2);
			FishingScreen.drawLabel(graphics, GameFonts.bodyFont, StringTable.getString(112), (Device.height >> 2) + GameFonts.uiFont.getHeight());
			--this.hintTimer;
		}
	}

	/**
	 * Draws each enabled barrier as a line, offset by the same truncated camera position as the
	 * map image.
	 */
	private void drawBarriers(final Graphics graphics) {
		final int camPxX = (this.camX < 0) ? (-(-this.camX >> 16)) : (this.camX >> 16);
		final int camPxY = (this.camY < 0) ? (-(-this.camY >> 16)) : (this.camY >> 16);
		graphics.setColor(16711680);
		for (int i = 0; i < 5; ++i) {
			if (LakeMapScreen.barrierEnabled[i]) {
				graphics.drawLine(this.barrierStart[i][0] - camPxX, this.barrierStart[i][1] - camPxY, this.barrierEnd[i][0] - camPxX, this.barrierEnd[i][1] - camPxY);
			}
		}
	}

	@Override
	public final void update() {
		final FishingScreen fishingScreen = GameApp.fishingScreen;
		// While paused the world freezes, and only the menu or the confirmation handles input.
		if (this.pauseShown) {
			if (this.confirmShown) {
				// Input 32768 confirms: it resets the game only if a main menu choice exists, then
				// shows the main menu. Input 65536 cancels back to the map.
				if (Device.isHeld(32768)) {
					if (MainMenuScreen.menuChoice != -1) {
						GameApp.resetGame();
					}
					((GameFonts)GameApp.currentScreen).showScreen(MainMenuScreen.mainMenu, true);
					this.pauseShown = false;
					this.confirmShown = false;
					MainMenuScreen.instance.reloadMenuAssets();
					return;
				}
				if (Device.isHeld(65536)) {
					Device.clearInput();
					this.pauseShown = false;
					this.confirmShown = false;
					this.updateHints();
					return;
				}
			}
			else {
				LakeMapScreen.pausePanel.update();
				// Input is cleared after the menu uses it on each paused tick.
				Device.clearInput();
			}
			return;
		}
		// Outside pause, the music is kept running. Input 65536 opens mainMenu as the pause panel;
		// the second updateHints call runs after pauseShown is set, so it stops the track.
		this.updateHints();
		if (Device.wasPressed(65536)) {
			this.openPauseMenu(LakeMapScreen.mainMenu, true);
			this.pauseShown = true;
			this.confirmShown = false;
			this.updateHints();
			return;
		}
		// idleTimer counts only while no target is in range; after 600 counted updates the spots
		// move.
		if (this.idleTimer < 600) {
			if (!this.targetInRange) {
				++this.idleTimer;
			}
		}
		else {
			this.randomizeSpots();
			System.out.println("RANDOMISE !!");
			this.idleTimer = 0;
		}
		LakeMapScreen ripples = this;
		// Ripple lives drop on every third update, so a ripple lasts about 30 updates.
		if (++ripples.frameCounter > 2) {
			ripples.frameCounter = 0;
			for (int i = 0; i < 10; ++i) {
				if (ripples.rippleLife[i] > 0) {
					final int[] rippleLife = ripples.rippleLife;
					final int n4 = i;
					--rippleLife[n4];
				}
			}
		}
		LakeMapScreen trails = this;
		final int deltaTime = Application.deltaTime;
		// Wake arcs age by deltaTime, and a life that drops below zero is set to zero. An arc
		// still alive probes for land along its direction at its current radius.
		for (int i = 0; i < 16; ++i) {
			if (trails.trailLife[i] > 0) {
				final int[] trailLife = trails.trailLife;
				final int n5 = i;
				trailLife[n5] -= deltaTime;
				if (trails.trailLife[i] >= 0) {
					final boolean[] trailHits = trails.trailHit;
					final int hitIndex = i;
					final int phaseIndex = i;
					final LakeMapScreen hitMap = trails;
					final int phase = trails.trailColorPhase[phaseIndex];
					final int px = trails.trailPos[phaseIndex][0];
					final int py = trails.trailPos[phaseIndex][1];
					int vx = trails.trailVel[phaseIndex][0];
					int vy = trails.trailVel[phaseIndex][1];
					int step = 0;
					boolean hit;
					// Probes forward, then sideways, then backwards for land.
					while (true) {
						if (step >= 3) {
							hit = false;
							break;
						}
						// Probe point = arc position + direction × current radius, truncated to
						// pixels for isBlocked. The direction vector is turned after each miss.
						final int probeX = px + ((((vx ^ phase) & 0x8000000) != 0) ? -(int)((long)-vx * phase >> 16) : (int)((long)vx * phase >> 16));
						final int probeY = py + ((((vy ^ phase) & 0x8000000) != 0) ? -(int)((long)-vy * phase >> 16) : (int)((long)vy * phase >> 16));
						if (hitMap.isBlocked((probeX < 0) ? (-(-probeX >> 16)) : (probeX >> 16), (probeY < 0) ? (-(-probeY >> 16)) : (probeY >> 16))) {
							hit = true;
							break;
						}
						if (step == 0) {
							final int tmp = -vx;
							vx = vy;
							vy = tmp;
						}
						else if (step == 1) {
							vx = -vx;
							vy = -vy;
						}
						++step;
					}
					// Once the flag is set, paint stops growing the radius, so later probes test
					// the same points and keep finding land.
					trailHits[hitIndex] = hit;
				}
				else {
					trails.trailLife[i] = 0;
				}
			}
		}
		LakeMapScreen waves = this;
		// Advances the marker pulse and masks it to one 256-unit turn, so it never overflows.
		waves.wavePhase += (((LakeMapScreen.waveRate ^ Application.deltaTime) & 0x8000000) != 0) ? -(int)((long)-LakeMapScreen.waveRate * Application.deltaTime >> 16) : (int)((long)LakeMapScreen.waveRate * Application.deltaTime >> 16);
		waves.wavePhase &= 0xFFFFFF;
		final int boatPxX = (waves.boatX < 0) ? (-(-waves.boatX >> 16)) : (waves.boatX >> 16);
		final int boatPxY = (waves.boatY < 0) ? (-(-waves.boatY >> 16)) : (waves.boatY >> 16);
		int nearest = -1;
		int spotPxX = boatPxX;
		LakeMapScreen spots = waves;
		int spotLoop = 0;
		// Picks the first open spot, in index order, within the pick radius of the boat, using
		// whole map pixels.
		while (true) {
			if (spotLoop >= 8) {
				nearest = -1;
				break;
			}
			if (!LakeMapScreen.barrierEnabled[spots.spotIndex[spotLoop]]) {
				final int dx = spots.spotPos[spotLoop][0] - spotPxX;
				final int dy = spots.spotPos[spotLoop][1] - boatPxY;
				final int distSq = dx * dx + dy * dy;
				if (distSq <= LakeMapScreen.hitRadiusSq) {
					nearest = spotLoop;
					break;
				}
			}
			++spotLoop;
		}
		// hoveredBoat mirrors the selection as a group index, for labels and for the level choice.
		LakeMapScreen.selectedSpot = nearest;
		if (LakeMapScreen.selectedSpot == -1) {
			LakeMapScreen.hoveredBoat = -1;
		}
		else {
			LakeMapScreen.hoveredBoat = waves.spotIndex[LakeMapScreen.selectedSpot];
		}
		LakeMapScreen boat = this;
		// tilt = 1.5 × sin(spinAngle) in 16.16; the phase then advances by spinRate × deltaTime.
		final int sway = FixedPoint.sin(boat.spinAngle);
		boat.tilt = (((LakeMapScreen.swayFactor ^ sway) & 0x8000000) != 0) ? -(int)((long)-LakeMapScreen.swayFactor * sway >> 16) : (int)((long)LakeMapScreen.swayFactor * sway >> 16);
		boat.spinAngle += (((LakeMapScreen.spinRate ^ Application.deltaTime) & 0x8000000) != 0) ? -(int)((long)-LakeMapScreen.spinRate * Application.deltaTime >> 16) : (int)((long)LakeMapScreen.spinRate * Application.deltaTime >> 16);
		boat.spinAngle &= 0xFFFFFF;
		// Inputs 2 and 4 turn the heading in opposite directions, and each hides the ping ring.
		final int turnAmount = (((LakeMapScreen.turnRate ^ Application.deltaTime) & 0x8000000) != 0) ? -(int)((long)-LakeMapScreen.turnRate * Application.deltaTime >> 16) : (int)((long)LakeMapScreen.turnRate * Application.deltaTime >> 16);
		if (Device.isHeld(2)) {
			boat.heading += turnAmount;
			boat.heading &= 0xFFFFFF;
			boat.pingActive = false;
		}
		if (Device.isHeld(4)) {
			boat.heading -= turnAmount;
			boat.heading &= 0xFFFFFF;
			boat.pingActive = false;
		}
		// Maps the heading to one of 16 frames, rounding to the nearest 16-unit sector. Example:
		// heading 224 gives (224 + 8) / 16 = 14.5, truncated to frame 14.
		boat.frameIndex = (((boat.heading + 524288) >> 4) < 0) ? (-(-((boat.heading + 524288) >> 4) >> 16)) : (((boat.heading + 524288) >> 4) >> 16);
		boat.frameIndex &= 15;
		int accelerating = 0;
		int thrustX = 0;
		int thrustY = 0;
		// Thrust (input 1) replaces velocity with speed × deltaTime along the heading. sin(heading
		// + 64 units), a quarter turn later, gives the y component.
		if (Device.isHeld(1)) {
			final int boatSpeed = boat.currentBoatSpeed();
			final int speed = (((boatSpeed ^ Application.deltaTime) & 0x8000000) != 0) ? -(int)((long)-boatSpeed * Application.deltaTime >> 16) : (int)((long)boatSpeed * Application.deltaTime >> 16);
			thrustX = FixedPoint.sin(boat.heading);
			thrustY = FixedPoint.sin(boat.heading + 4194304);
			boat.velX = (((thrustX ^ speed) & 0x8000000) != 0) ? -(int)((long)-thrustX * speed >> 16) : (int)((long)thrustX * speed >> 16);
			boat.velY = (((thrustY ^ speed) & 0x8000000) != 0) ? -(int)((long)-thrustY * speed >> 16) : (int)((long)thrustY * speed >> 16);
			++boat.stepCounter;
			// Every seventh thrusting update drops three ripples 4 pixels behind the boat.
			if (boat.stepCounter > 6) {
				boat.stepCounter = 0;
				final int backX = (((thrustX ^ LakeMapScreen.moveScale) & 0x8000000) != 0) ? -(int)((long)-thrustX * LakeMapScreen.moveScale >> 16) : (int)((long)thrustX * LakeMapScreen.moveScale >> 16);
				final int backY = (((thrustY ^ LakeMapScreen.moveScale) & 0x8000000) != 0) ? -(int)((long)-thrustY * LakeMapScreen.moveScale >> 16) : (int)((long)thrustY * LakeMapScreen.moveScale >> 16);
				final int spawnX = (boat.boatX - backX < 0) ? (-(-(boat.boatX - backX) >> 16)) : ((boat.boatX - backX) >> 16);
				final int spawnY = (boat.boatY - backY < 0) ? (-(-(boat.boatY - backY) >> 16)) : ((boat.boatY - backY) >> 16);
				boat.spawnRipple(spawnX, spawnY);
				boat.spawnRipple(spawnX, spawnY);
				boat.spawnRipple(spawnX, spawnY);
			}
			accelerating = 1;
			boat.pingActive = false;
		}
		// The boat moves first and is tested after; a blocked move is undone below. Land is
		// checked only at the boat's centre pixel.
		boat.boatX += boat.velX;
		boat.boatY += boat.velY;
		int blocked = 0;
		if (boat.isBlocked((boat.boatX < 0) ? (-(-boat.boatX >> 16)) : (boat.boatX >> 16), (boat.boatY < 0) ? (-(-boat.boatY >> 16)) : (boat.boatY >> 16))) {
			blocked = 1;
		}
		final int boatPxX2 = (boat.boatX < 0) ? (-(-boat.boatX >> 16)) : (boat.boatX >> 16);
		final int boatPxY2 = (boat.boatY < 0) ? (-(-boat.boatY >> 16)) : (boat.boatY >> 16);
		int hitBarrier;
		int barrierX = boatPxX2;
		int barrierY = boatPxY2;
		LakeMapScreen barrierBoat = boat;
		int barrierLoop = 0;
		// Only the first enabled barrier whose bounds contain the boat is tested for contact.
		while (true) {
			if (barrierLoop < 5) {
				if (!LakeMapScreen.barrierEnabled[barrierLoop]) {
					++barrierLoop;
					continue;
				}
				final int startX = barrierBoat.barrierStart[barrierLoop][0];
				final int endX = barrierBoat.barrierEnd[barrierLoop][0];
				if ((barrierX < startX && barrierX < endX) || (barrierX > startX && barrierX > endX)) {
					++barrierLoop;
					continue;
				}
				final int startY = barrierBoat.barrierStart[barrierLoop][1];
				final int endY = barrierBoat.barrierEnd[barrierLoop][1];
				if ((barrierY < startY && barrierY < endY) || (barrierY > startY && barrierY > endY)) {
					++barrierLoop;
					continue;
				}
				final int normX = barrierBoat.barrierNormal[barrierLoop][0];
				final int normY = barrierBoat.barrierNormal[barrierLoop][1];
				final int offX = (barrierX - startX < 0) ? (-(-(barrierX - startX) << 16)) : ((barrierX - startX) << 16);
				final int offY = (barrierY - startY < 0) ? (-(-(barrierY - startY) << 16)) : ((barrierY - startY) << 16);
				final int dot = ((((offX ^ normX) & 0x8000000) != 0) ? -(int)((long)-offX * normX >> 16) : (int)((long)offX * normX >> 16))
						+ ((((offY ^ normY) & 0x8000000) != 0) ? -(int)((long)-offY * normY >> 16) : (int)((long)offY * normY >> 16));
				final int alongX = (((normX ^ dot) & 0x8000000) != 0) ? -(int)((long)-normX * dot >> 16) : (int)((long)normX * dot >> 16);
				final int alongY = (((normY ^ dot) & 0x8000000) != 0) ? -(int)((long)-normY * dot >> 16) : (int)((long)normY * dot >> 16);
				final int projX = startX + ((alongX < 0) ? (-(-alongX >> 16)) : (alongX >> 16));
				final int projY = startY + ((alongY < 0) ? (-(-alongY >> 16)) : (alongY >> 16));
				final int diffX = barrierX - projX;
				final int diffY = barrierY - projY;
				if (diffX * diffX + diffY * diffY <= 9) {
					hitBarrier = barrierLoop;
					break;
				}
			}
			hitBarrier = -1;
			break;
		}
		// Touching a barrier shows its label and blocks the boat just as land does.
		boat.hoveredBarrier = hitBarrier;
		if (boat.hoveredBarrier != -1) {
			blocked = 1;
		}
		// A blocked move is reversed, and velocity bounces back at a quarter. Example: 2.0 pixels
		// per tick becomes -0.5.
		if (blocked != 0) {
			boat.boatX -= boat.velX;
			boat.boatY -= boat.velY;
			boat.velX = -boat.velX >> 2;
			boat.velY = -boat.velY >> 2;
		}
		// Wake arcs spawn only while thrusting unblocked, once per wakeInterval of accumulated
		// deltaTime.
		if (accelerating != 0 && blocked == 0) {
			boat.wakeTimer += Application.deltaTime;
			if (boat.wakeTimer >= LakeMapScreen.wakeInterval) {
				boat.wakeTimer = 0;
				final int wakeX = boat.boatX - ((((thrustX ^ LakeMapScreen.moveScale) & 0x8000000) != 0) ? -(int)((long)-thrustX * LakeMapScreen.moveScale >> 16) : (int)((long)thrustX * LakeMapScreen.moveScale >> 16));
				final int wakeY = boat.boatY - ((((thrustY ^ LakeMapScreen.moveScale) & 0x8000000) != 0) ? -(int)((long)-thrustY * LakeMapScreen.moveScale >> 16) : (int)((long)thrustY * LakeMapScreen.moveScale >> 16));
				final int slot = boat.trailIndex;
				++boat.trailIndex;
				if (boat.trailIndex == 16) {
					boat.trailIndex = 0;
				}
				boat.trailPos[slot][0] = wakeX + GameRandom.between(-LakeMapScreen.wakeJitter, LakeMapScreen.wakeJitter);
				boat.trailPos[slot][1] = wakeY + GameRandom.between(-LakeMapScreen.wakeJitter, LakeMapScreen.wakeJitter);
				boat.trailVel[slot][0] = thrustX;
				boat.trailVel[slot][1] = thrustY;
				boat.trailLife[slot] = LakeMapScreen.pulseLife;
				boat.trailColorPhase[slot] = LakeMapScreen.pulseSpeed;
				// Arc angle is heading + 192 units, converted from 256 units per turn to degrees,
				// then turned up to 90 degrees either way. Example: heading 0 gives 192 × 360 /
				// 256 = 270 degrees before the random turn.
				boat.trailAngle[slot] = ((boat.heading + 12582912 < 0) ? (-(-(boat.heading + 12582912) >> 16)) : ((boat.heading + 12582912) >> 16)) * 360 >> 8;
				boat.trailAngle[slot] += GameRandom.between(-90, 90);
				boat.trailHit[slot] = false;
			}
		}
		// Clamps the boat so that half of its current frame stays inside the map on each side.
		final int halfW = (boat.currentBoatSprite.frameWidth(boat.frameIndex) >> 1) << 16;
		final int halfH = (boat.currentBoatSprite.frameHeight(boat.frameIndex) >> 1) << 16;
		final int maxX = (boat.mapWidth << 16) - halfW;
		final int maxY = (boat.mapHeight << 16) - halfH;
		if (boat.boatX < halfW) {
			boat.boatX = halfW;
		}
		else if (boat.boatX > maxX) {
			boat.boatX = maxX;
		}
		if (boat.boatY < halfH) {
			boat.boatY = halfH;
		}
		else if (boat.boatY > maxY) {
			boat.boatY = maxY;
		}
		// Drag applies on every update after the clamp, so momentum decays even when no input is
		// held.
		boat.velX = (((boat.velX ^ LakeMapScreen.waterDrag) & 0x8000000) != 0) ? -(int)((long)-boat.velX * LakeMapScreen.waterDrag >> 16) : (int)((long)boat.velX * LakeMapScreen.waterDrag >> 16);
		boat.velY = (((boat.velY ^ LakeMapScreen.waterDrag) & 0x8000000) != 0) ? -(int)((long)-boat.velY * LakeMapScreen.waterDrag >> 16) : (int)((long)boat.velY * LakeMapScreen.waterDrag >> 16);
		LakeMapScreen camera = this;
		final int camMaxX = (camera.mapWidth - Device.width) << 16;
		final int camMaxY = (camera.mapHeight - Device.height) << 16;
		// The camera centres on the boat, then is clamped to the range 0 to map size minus screen
		// size on each axis.
		camera.camX = camera.boatX - ((Device.width >> 1) << 16);
		camera.camY = camera.boatY - ((Device.height >> 1) << 16);
		if (camera.camX < 0) {
			camera.camX = 0;
		}
		else if (camera.camX > camMaxX) {
			camera.camX = camMaxX;
		}
		if (camera.camY < 0) {
			camera.camY = 0;
		}
		else if (camera.camY > camMaxY) {
			camera.camY = camMaxY;
		}
		fishingScreen.updateOverlay();
		// Screen mode 0 runs a countdown. Once it reaches zero, group 0 is forced whenever nothing
		// is selected, so input 16 then picks group 0 from anywhere.
		if (MainMenuScreen.screenMode == 0) {
			if (FishingScreen.timeLeft > 0) {
				FishingScreen.timeLeft = (0 > FishingScreen.timeLeft - Application.elapsedTime) ? 0 : (FishingScreen.timeLeft - Application.elapsedTime);
			}
			else if (LakeMapScreen.hoveredBoat < 0) {
				LakeMapScreen.hoveredBoat = 0;
			}
			if (Device.wasPressed(16) && LakeMapScreen.hoveredBoat != -1) {
				// Groups 2 and 3 map to levels 3 and 2; the other groups keep their own number.
				int n237 = 0;
				switch (LakeMapScreen.hoveredBoat) {
					case 0: {
						n237 = 0;
						break;
					}
					case 1: {
						n237 = 1;
						break;
					}
					case 2: {
						n237 = 3;
						break;
					}
					case 3: {
						n237 = 2;
						break;
					}
					case 4: {
						n237 = 4;
						break;
					}
				}
				// manualControl decides between starting a new game and resuming.
				if (!LakeMapScreen.manualControl) {
					GameApp.currentScreen.resumeGame(n237);
					return;
				}
				GameApp.currentScreen.startNewGame(n237);
				return;
			}
		}
		else {
			// In the other modes, fish timers run and the clock counts down. At zero, the round
			// ends and the fishing screen takes over; picking a spot starts a level with the same
			// group mapping.
			FishingScreen.gameLogic.updateFishTimers();
			if (FishingScreen.timeLeft > 0) {
				FishingScreen.timeLeft = ((0 > FishingScreen.timeLeft - Application.elapsedTime) ? 0 : (FishingScreen.timeLeft - Application.elapsedTime));
			}
			else {
				GameSequence.enterRoundResults();
				FishingScreen.setStateEnd();
				((GameFonts)MainMenuScreen.instance).setScreen((Listener2)MainMenuScreen.instance.fishingScreen, (Listener2)null);
			}
			if (Device.wasPressed(16) && LakeMapScreen.hoveredBoat != -1) {
				int n240 = 0;
				switch (LakeMapScreen.hoveredBoat) {
					case 0: {
						n240 = 0;
						break;
					}
					case 1: {
						n240 = 1;
						break;
					}
					case 2: {
						n240 = 3;
						break;
					}
					case 3: {
						n240 = 2;
						break;
					}
					case 4: {
						n240 = 4;
						break;
					}
				}
				GameApp.currentScreen.startLevel(n240);
				return;
			}
		}
	}

	/**
	 * Manages the music: any playing track stops while paused. Otherwise track 5 starts looping if
	 * sound is on, input is not locked and that track is not already playing.
	 */
	private void updateHints() {
		if (this.pauseShown) {
			if (AudioPlayer.currentTrack != -1) {
				AudioPlayer.stop(0);
			}
		}
		else if (MainMenuScreen.soundOn && !Device.inputLocked && AudioPlayer.currentTrack != 5) {
			AudioPlayer.play(0, 5, true);
		}
	}

	/**
	 * Makes the given menu the static pause panel, selects its first item, makes it the active
	 * panel and opens it.
	 */
	public final void openPauseMenu(final Listener2 screen, final boolean animated) {
		FishingScreen.setActivePanel(LakeMapScreen.pausePanel = (Menu)screen);
		LakeMapScreen.pausePanel.selectedIndex = 0;
		LakeMapScreen.pausePanel.open();
	}

	/**
	 * Picks the speed for the best owned upgrade and scales it from the 360-wide layout to the map
	 * width.
	 */
	private int currentBoatSpeed() {
		if (ShopScreen.isSecondSpecialOwned()) {
			return this.scaleToMapWidth(LakeMapScreen.fastSpeed);
		}
		if (ShopScreen.isSpecialOwned()) {
			return this.scaleToMapWidth(LakeMapScreen.midSpeed);
		}
		return this.scaleToMapWidth(LakeMapScreen.baseSpeed);
	}

	/**
	 * Fills the first free slot, with up to 3 pixels of jitter on each axis. When all ten ripples
	 * are alive, the new one is dropped.
	 */
	private void spawnRipple(final int x,final int y) {
		for (int i = 0; i < 10; ++i) {
			if (this.rippleLife[i] <= 0) {
				this.rippleX[i] = x + GameRandom.between(-3, 3);
				this.rippleY[i] = y + GameRandom.between(-3, 3);
				this.rippleLife[i] = 10;
				return;
			}
		}
	}

	/**
	 * Maps groups 0 to 4 to string ids 101 to 105; any other value gives an empty string.
	 */
	private static String spotLabel(final int index) {
		switch (index) {
			case 0: {
				return StringTable.getString(101);
			}
			case 1: {
				return StringTable.getString(102);
			}
			case 2: {
				return StringTable.getString(103);
			}
			case 3: {
				return StringTable.getString(104);
			}
			case 4: {
				return StringTable.getString(105);
			}
			default: {
				return "";
			}
		}
	}

	/**
	 * Copies the defaults that defineBarrier stores. Before any constructor has run, every default
	 * is false, so every barrier opens.
	 */
	public static void restoreBarriers() {
		for (int i = 0; i < 5; ++i) {
			LakeMapScreen.barrierEnabled[i] = LakeMapScreen.barrierDefault[i];
		}
	}

	/**
	 * Opens every barrier, with the same effect as setBarrierLevel(4).
	 */
	public static void clearBarriers() {
		for (int i = 0; i < 5; ++i) {
			LakeMapScreen.barrierEnabled[i] = false;
		}
	}

	/**
	 * Level n opens barriers 0 to n and closes the rest: barrier 0 is open at every level, and
	 * level 4 opens all five. Values outside 0 to 4 leave the flags unchanged.
	 */
	public static void setBarrierLevel(final int level) {
		switch (level) {
			case 0: {
				LakeMapScreen.barrierEnabled[0] = false;
				LakeMapScreen.barrierEnabled[1] = true;
				LakeMapScreen.barrierEnabled[2] = true;
				LakeMapScreen.barrierEnabled[3] = true;
				LakeMapScreen.barrierEnabled[4] = true;
				break;
			}
			case 1: {
				LakeMapScreen.barrierEnabled[0] = false;
				LakeMapScreen.barrierEnabled[1] = false;
				LakeMapScreen.barrierEnabled[2] = true;
				LakeMapScreen.barrierEnabled[3] = true;
				LakeMapScreen.barrierEnabled[4] = true;
				break;
			}
			case 2: {
				LakeMapScreen.barrierEnabled[0] = false;
				LakeMapScreen.barrierEnabled[1] = false;
				LakeMapScreen.barrierEnabled[2] = false;
				LakeMapScreen.barrierEnabled[3] = true;
				LakeMapScreen.barrierEnabled[4] = true;
				break;
			}
			case 3: {
				LakeMapScreen.barrierEnabled[0] = false;
				LakeMapScreen.barrierEnabled[1] = false;
				LakeMapScreen.barrierEnabled[2] = false;
				LakeMapScreen.barrierEnabled[3] = false;
				LakeMapScreen.barrierEnabled[4] = true;
				break;
			}
			case 4: {
				LakeMapScreen.barrierEnabled[0] = false;
				LakeMapScreen.barrierEnabled[1] = false;
				LakeMapScreen.barrierEnabled[2] = false;
				LakeMapScreen.barrierEnabled[3] = false;
				LakeMapScreen.barrierEnabled[4] = false;
				break;
			}
		}
	}

	/**
	 * Clears the visited flags of all 8 spots; the constructor allocates the array, so one must
	 * have run first.
	 */
	public static void resetSpotVisits() {
		for (int i = 0; i < 8; ++i) {
			LakeMapScreen.spotVisited[i] = false;
		}
	}

}
