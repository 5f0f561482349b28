/*
 * Runs the overworld lake map: the player steers a boat around a scrolling, collision-checked
 * lake, finds pulsing fishing spots and presses fire to start a fishing session at that spot's
 * location. The constructor loads graphics and collision data, places the location barriers and
 * fishing spots in map pixels scaled from a 360x480 layout, and builds the shared pause menu. Each
 * frame, process() handles pause and quit confirmation, the spot re-randomising timer, effects,
 * spot detection, boat movement, scrolling and the countdown, and paint() draws the result from
 * the same fields. Lock states, the current location and spot, and the fish population arrays are
 * static, so other classes read and change them. close() drops the images and open() must run
 * before painting again.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.BitVector;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.util.Rand;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//----------------------------------------------------------------------------
public class MapScreen extends ScreenLayout implements ControlHandler {
	// Misc.
	private static final int fpBoatThrustSlow = FixedPoint.stringToFP("25.0");

	/**
	 * Thrust values are fixed point and only used through getBoatThrust, which scales them by
	 * mapWidth/360, so boats keep the same relative speed on larger or smaller map images.
	 */
	private static final int fpBoatThrustMedium = FixedPoint.stringToFP("30.0");

	private static final int fpBoatThrustFast = FixedPoint.stringToFP("35.0");

	private static final int fpBoatSpecialThrust = FixedPoint.stringToFP("35.0");

	/**
	 * Angles in this class run 256 units per full turn (they wrap with the 0xffffff mask), so this
	 * rate is multiplied by fp_deltatime to give the turn step for one frame.
	 */
	private static final int fpBoatRotSpeed = FixedPoint.stringToFP("90.0");

	/**
	 * The bounce offset is subtracted from the drawn boat Y only; collision and spot tests use the
	 * unbounced position.
	 */
	private static final int fpBoatBounceAmplitude = FixedPoint
			.stringToFP("1.5");

	private static final int fpBoatBounceFrequency = FixedPoint
			.stringToFP("180");

	/**
	 * Applied once per process() call, not scaled by delta time, so velocity decays to 0.98^n of
	 * its value after n frames without thrust.
	 */
	private static final int fpBoatSlowRate = FixedPoint.stringToFP("0.98");

	/**
	 * Distance behind the boat centre, along the thrust direction, where particles and ripples are
	 * spawned.
	 */
	private static final int fpBoatSize = FixedPoint.stringToFP("4");

	/**
	 * Particle life is counted down once every third process() call, so a life of 10 lasts about
	 * 30 frames.
	 */
	private static final int maxParticleLife = 10;

	/**
	 * Particles live in fixed parallel arrays; when all ten slots are busy, new particles are
	 * dropped.
	 */
	private static final int maxParticles = 10;

	private static final int particleSize = 1;

	private static final int particleSpreadX = 3;

	private static final int particleSpreadY = 3;

	/**
	 * Particle colour is interpolated between these two values by the fraction of life remaining.
	 */
	private static final int particleColourStart = 0xB0D0FF;

	private static final int particleColourEnd = 0x1C323E;

	/**
	 * Ripples use a ring buffer of this size, so the seventeenth ripple overwrites the oldest
	 * slot.
	 */
	private static final int maxRipples = 16;

	/**
	 * Times and sizes here are fixed point; a ripple grows from the minimum to the maximum radius
	 * over its lifetime.
	 */
	private static final int fpRippleSpawnTime = FixedPoint
			.stringToFP("0.25");

	private static final int fpRippleLifeTime = FixedPoint.stringToFP("2");

	private static final int fpRippleSizeMin = FixedPoint.stringToFP("2");

	private static final int fpRippleSizeMax = FixedPoint.stringToFP("20");

	private static final int fpRippleSpread = FixedPoint.stringToFP("2");

	private static final int rippleArcDegrees = 120; // extent of each ripple arc

	private static final int rippleAngleSpreadDegrees = 90; // random offset of
															// the arc angle,
															// either way

	private static final int rippleColourStart = 0x80C0FF;

	private static final int rippleColourEnd = 0x1C323E;

	private static final int fpBoatHilightRadius = FixedPoint
			.stringToFP("6");

	private static final int fpBoatHilightExpandRadius = FixedPoint
			.stringToFP("16");

	/**
	 * Colour of the expanding sonar ring drawn around the boat.
	 */
	private static final int boatHilightColour = 0x02A202;

	// Fishing spots
	private static final int fpSpotRadius = FixedPoint.stringToFP("3");

	/**
	 * Spot ring radius is base + expand * (sin + 1) / 2, so an ordinary spot pulses between 3 and
	 * 5 pixels and the current spot between 4 and 11.
	 */
	private static final int fpSpotExpandRadius = FixedPoint
			.stringToFP("2");

	private static final int fpCurrSpotRadius = FixedPoint
			.stringToFP("4");

	private static final int fpCurrSpotExpandRadius = FixedPoint
			.stringToFP("7");

	private static final int spotCentreSize = 5;

	private static final int spotColour = 0xFF5B00;

	private static final int currSpotColour = 0x00FF00;

	private static final int spotCentreColour = 0xFF0000;

	/**
	 * Rate at which fpFlashAngle advances per unit of delta time; it drives the spot ring pulse.
	 */
	private static final int fpFlashFrequency = FixedPoint
			.stringToFP("100");

	// Blockades
	private static final int numLocations = 5;

	/**
	 * Sizes all per-spot arrays, including the population arrays other classes read.
	 */
	public static final int numFishingSpots = 9;

	/**
	 * Spot pick-up radius in display-scaled pixels; it is squared once so getFishingSpot can
	 * compare squared distances without a square root.
	 */
	private static final int fishingSpotRadius = BaseScreen
			.getScaledX(16);

	private static final int fishingSpotRadius2 = fishingSpotRadius
			* fishingSpotRadius;

	private static final int floatSize = 2;

	/**
	 * Spacing in map pixels between barrier floats, also used to work out how many floats a
	 * barrier needs.
	 */
	private static final int fpFloatGap = FixedPoint.stringToFP("5");

	private static final int fpFloatBounceHeight = FixedPoint
			.stringToFP("1.0");

	private static final int fpFloatBounceFrequency = FixedPoint
			.stringToFP("90");

	/**
	 * Each float along a barrier is this many angle units ahead of the previous one, so the line
	 * bobs as a travelling wave.
	 */
	private static final int fpFloatPhaseOffset = FixedPoint
			.stringToFP("22");

	// Locations
	public static final int cLocationIsland = 0;

	public static final int cLocationShack = 1;

	public static final int cLocationLighthouse = 2;

	public static final int cLocationMarina = 3;

	public static final int cLocationRiver = 4;

	/**
	 * Start position in the 360x480 layout coordinates; resetBoat scales it into map pixels.
	 */
	private static final int startX = 240, startY = 262;

	/**
	 * Start heading in angle units of 256 per turn.
	 */
	private static final int startRot = FixedPoint.stringToFP("224");

	private static final int startLocation = cLocationIsland;

	// Graphics
	private Image imgLake;

	private ImageSet isMap;

	private ImageSequence gfxSmallBoat;

	private ImageSequence gfxMidBoat;

	private ImageSequence gfxFastBoat;

	private ImageSequence gfxSonar;

	/**
	 * One bit per collision cell, row-major, with cells colGranularity pixels square; a set bit
	 * means the boat cannot enter.
	 */
	private BitVector colMap = null;

	/**
	 * Cell size read as the first byte of the collision file.
	 */
	private int colGranularity = 1;

	private ImageSequence gfxMenu;

	// State
	private int mapWidth, mapHeight;

	/**
	 * Boat position and velocity are 16.16 fixed-point map pixels.
	 */
	private int fpBoatX, fpBoatY;

	private int fpBoatVelX, fpBoatVelY;

	/**
	 * Top-left corner of the visible area within the map, in fixed point.
	 */
	private int fpScrollX, fpScrollY;

	/**
	 * Bounce and heading angles share the 256-per-turn convention; boatFrame is the sprite frame
	 * picked from the heading.
	 */
	private int fpBoatAngle, fpBoatBounceAngle, fpBoatBounceOffset,
			boatFrame, sonarFrame, sonarAnimDelay;

	private ImageSequence gfxBoat = null;

	/**
	 * Particle positions are stored in whole map pixels; a life of zero marks a free slot.
	 */
	private int[] particleXpos = new int[maxParticles];

	private int[] particleYpos = new int[maxParticles];

	private int[] particleLife = new int[maxParticles];

	private int particleClock = 0, particleInitClock = 0;

	/**
	 * Ripple positions and directions are fixed point; each ripple keeps the thrust direction it
	 * was spawned with for its collision probes.
	 */
	private int[][] fpRipplePos = new int[maxRipples][2];

	private int[][] fpRippleDir = new int[maxRipples][2];

	private int[] fpRippleLife = new int[maxRipples];

	private int[] fpRippleRadius = new int[maxRipples];

	private int[] rippleAngle = new int[maxRipples];

	private boolean[] rippleStopped = new boolean[maxRipples];

	/**
	 * nextRipple is the ring buffer's write index; fpRippleClock accumulates delta time between
	 * ripple spawns.
	 */
	private int nextRipple, fpRippleClock = 0;

	/**
	 * drawHilight is cleared by steering or thrust; useNewSonar switches spot and highlight
	 * drawing to the sonar style; bKeepSpot pauses spot re-randomising while a spot is on screen.
	 */
	private boolean drawHilight, useNewSonar, bKeepSpot;

	private int fpFlashAngle;

	/**
	 * Barrier end points are in map pixels; the direction is a fixed-point unit vector from start
	 * to end.
	 */
	private int[][] locationBoundaryStartPos = new int[numLocations][2];

	private int[][] locationBoundaryEndPos = new int[numLocations][2];

	private int[][] fpLocationBoundaryDir = new int[numLocations][2];

	private int[] locationBoundaryNumFloats = new int[numLocations];

	private int fpFloatBounceAngle;

	/**
	 * Static so that lock changes made through the static methods are seen by every instance and
	 * by other screens.
	 */
	private static boolean[] locationLocked = new boolean[numLocations];

	private static boolean[] locationDefaultLockState = new boolean[numLocations];

	/**
	 * Location of the spot the boat is on, or -1 when it is on none.
	 */
	public static int currentLocation = -1;

	/**
	 * Index of the locked barrier the boat touched this frame, or -1; paint shows its message.
	 */
	private int lockedLocationID = -1;

	public static int currentFishingSpot = -1;

	/**
	 * Per spot: [0],[1] current centre, [2],[3] minimum corner, [4],[5] maximum corner, all in map
	 * pixels.
	 */
	private int[][] fishingSpotPos = new int[numFishingSpots][6];

	private int[] fishingSpotLocation = new int[numFishingSpots];

	private int findFishingSpotTimer;

	private boolean showCatchFishWarning;

	/**
	 * Population arrays are created in the constructor, so resetPopulation needs a constructed
	 * instance first.
	 */
	public static boolean[] fishingSpotPopulated;

	public static int[][] fishingSpotPopulation;

	public static int[] fishingSpotPopulationSize;
	
	/**
	 * Menu currently shown while paused, set by pushScreen.
	 */
	public static MenuLayout currentMenu = null;

	/**
	 * Static menu controls, shared by every instance and matched by identity in controlExecuted.
	 */
	public static MenuLayout menuPause = new MenuLayout();

	public static GuiControl controlPauseTitle = new GuiControl(false);

	public static GuiControl controlResume = new GuiControl(true);

	public static GuiControl controlMainMenu = new GuiControl(true);

	/**
	 * isPaused selects the pause branch in process and paint; areYouSure switches it to the quit
	 * confirmation.
	 */
	private boolean isPaused = false;

	private boolean areYouSure = false;

	static final int cBorderX = BaseScreen.getScaledX(3);

	static final int cBorderY = BaseScreen.getScaledY(3);

	/**
	 * Created and seeded lazily by randRange.
	 */
	public static Rand random;

	/**
	 * Counts process() calls up to 600 before the spots are moved again.
	 */
	private int randomiseTimer;

	/**
	 * Number of spots drawn in the last paint; zero lets the randomise timer run.
	 */
	private int spotsShown;

	/**
	 * Set to a random 8 to 20 in the constructor; paint draws the current sonar spot with half
	 * this as its diameter.
	 */
	public static int fishPoulationArcade = 8; // 8-20

	/**
	 * Chooses between starting and continuing the quick game when fire is pressed.
	 */
	public static boolean bNewGame;

	//----------------------------------------------------------------------------
	public MapScreen() {
		bNewGame = true;
		// init must come first: it sets mapWidth and mapHeight from the lake image, and the
		// scaling used by initLocation and initFishingSpot below depends on them.
		init();

		// Arguments are id, start x/y, end x/y in layout coordinates and the default lock; only
		// the island is unlocked by default.
		initLocation(cLocationIsland, 184, 256, 266, 306, false);
		initLocation(cLocationShack, 258, 183, 315, 238, true);
		initLocation(cLocationLighthouse, 148, 221, 142, 274, true);
		initLocation(cLocationMarina, 159, 285, 185, 302, true);
		initLocation(cLocationRiver, 289, 365, 235, 435, true);

		// Fishing Spots: id, centre, min corner, max corner, location
		initFishingSpot(0, 195, 35, 179, 14, 255, 61, cLocationShack);
		initFishingSpot(1, 297, 134, 287, 64, 306, 207, cLocationShack);
		initFishingSpot(2, 277, 305, 207, 234, 294, 326, cLocationIsland);
		initFishingSpot(3, 184, 172, 157, 152, 211, 184,
				cLocationIsland);
		initFishingSpot(4, 75, 134, 45, 104, 110, 147, cLocationLighthouse);
		initFishingSpot(5, 65, 201, 54, 184, 107, 261, cLocationLighthouse);
		initFishingSpot(6, 125, 380, 78, 368, 143, 384, cLocationMarina);
		initFishingSpot(7, 285, 442, 267, 413, 323, 457, cLocationRiver);

		// Each initFishingSpot call re-rolls spot positions and resets this timer; it is set again
		// here to the same 300 paints of hint text.
		findFishingSpotTimer = 300;

		// Copies the default lock states just recorded by initLocation into the live lock array.
		lockDefaultLocations();

		createPauseMenu();

		// Fish
		fishingSpotPopulated = new boolean[numFishingSpots];
		// Up to 18 population entries per spot; fishingSpotPopulationSize holds how many are used.
		fishingSpotPopulation = new int[numFishingSpots][18];
		fishingSpotPopulationSize = new int[numFishingSpots];

		// randRange is inclusive, so any value from 8 to 20 can come out.
		fishPoulationArcade = randRange(8, 20);

	}

	//----------------------------------------------------------------------------
	private void initLocation(int id, int sx, int sy, int ex, int ey,
			boolean defaultLocked) {
		// End points are scaled from the 360x480 layout into map pixels before anything else uses
		// them.
		locationBoundaryStartPos[id][0] = getMapScaledX(sx);
		locationBoundaryStartPos[id][1] = getMapScaledY(sy);
		locationBoundaryEndPos[id][0] = getMapScaledX(ex);
		locationBoundaryEndPos[id][1] = getMapScaledY(ey);
		locationDefaultLockState[id] = defaultLocked;

		// Shifting by 16 turns the pixel difference into 16.16 fixed point.
		int dirX = (locationBoundaryEndPos[id][0] - locationBoundaryStartPos[id][0]) << 16;
		int dirY = (locationBoundaryEndPos[id][1] - locationBoundaryStartPos[id][1]) << 16;

		// Length of the barrier in fixed point; the small addition keeps the divisor above zero
		// when the square root comes out as zero.
		int len = FixedPoint.sqrt_bits(FixedPoint.mul(dirX, dirX)
				+ FixedPoint.mul(dirY, dirY)) + 2;

		// Unit direction used by drawLocked to step between floats and by getBarrierCollision to
		// project the boat onto the barrier.
		fpLocationBoundaryDir[id][0] = FixedPoint.div(dirX, len);
		fpLocationBoundaryDir[id][1] = FixedPoint.div(dirY, len);

		if (len <= 0) {
			System.out
					.println("Assertion Failure: len>0\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[311]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Floats needed to cover the barrier: whole length divided by the gap, plus two. For a
		// 40-pixel barrier with a 5-pixel gap that is 40/5 + 2 = 10.
		locationBoundaryNumFloats[id] = FixedPoint.fpToInt(len)
				/ FixedPoint.fpToInt(fpFloatGap) + 2;

		// Very short barriers still get three floats so they stay visible.
		if (3 > locationBoundaryNumFloats[id])
			locationBoundaryNumFloats[id] = 3;

		System.out.println("location: " + id + " has "
				+ locationBoundaryNumFloats[id] + " floats due to len: "
				+ FixedPoint.fpToInt(len));
	}

	//----------------------------------------------------------------------------
	private void initFishingSpot(int id, int px, int py, int minx,
			int miny, int maxx, int maxy, int location) {
		// Centre and bounding box are stored in map pixels; the centre is replaced straight away
		// by the random roll.
		fishingSpotPos[id][0] = getMapScaledX(px);
		fishingSpotPos[id][1] = getMapScaledY(py);
		fishingSpotPos[id][2] = getMapScaledX(minx);
		fishingSpotPos[id][3] = getMapScaledY(miny);
		fishingSpotPos[id][4] = getMapScaledX(maxx);
		fishingSpotPos[id][5] = getMapScaledY(maxy);
		fishingSpotLocation[id] = location;
		// Re-rolls spots 0 to 5 each time; spots later in the array that are not yet set roll from
		// zero bounds, and their own init call overwrites them.
		randomiseFishingSpots();
	}

	//----------------------------------------------------------------------------
	/** random value from a range inclusive */
	public static int randRange(int min, int max) {
		// The generator is created and seeded from the clock once, on the first call.
		if (random == null) {
			random = new Rand();
			int seed = (int) System.currentTimeMillis();
			random.setSeed(seed);
		}

		// Offset modulo the span plus min gives a value in [min, max]. Example randRange(8, 20):
		// span is 13, a raw value of -27 becomes 27 % 13 = 1, giving 9.
		return Math.abs(random.val()) % (max - min + 1) + min;
	}

	//----------------------------------------------------------------------------
	public void randomiseFishingSpots() {
		int x = 0;
		int y = 0;
		// Only spots 0 to 5 move; spots from index 6 on keep the centre set by initFishingSpot.
		for (int i = 0; i < 6; i++) {
			x = randRange(fishingSpotPos[i][2], fishingSpotPos[i][4]);
			y = randRange(fishingSpotPos[i][3], fishingSpotPos[i][5]);
			fishingSpotPos[i][0] = x;
			fishingSpotPos[i][1] = y;
		}

		// Restarting the timers gives a full 600-frame wait before the next move and shows the
		// find-a-spot hint again.
		randomiseTimer = 0;
		findFishingSpotTimer = 300;
	}

	//----------------------------------------------------------------------------
	private void init() {
		// The lake image gives the map size; the image set supplies the boat, sonar and menu icon
		// sequences by name.
		imgLake = ImageSet.loadImage("/lakemap.png");
		isMap = new ImageSet("/map.is", false);
		gfxSmallBoat = isMap.getImageSequence("map-boat");
		gfxMidBoat = isMap.getImageSequence("mid-boat");
		gfxFastBoat = isMap.getImageSequence("fast-boat");
		gfxSonar = isMap.getImageSequence("sonar");
		gfxMenu = isMap.getImageSequence("pausemenu");

		if (gfxSmallBoat == null) {
			System.out
					.println("Assertion Failure: gfxSmallBoat != null\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[384]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (gfxMidBoat == null) {
			System.out
					.println("Assertion Failure: gfxMidBoat != null\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[385]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (gfxFastBoat == null) {
			System.out
					.println("Assertion Failure: gfxFastBoat != null\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[386]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (gfxMenu == null) {
			System.out
					.println("Assertion Failure: gfxMenu != null\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[387]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Everything scaled by getMapScaledX/Y and getFPScaled depends on these two values.
		mapWidth = imgLake.getWidth();
		mapHeight = imgLake.getHeight();

		// resetBoat places the boat with the scaled start position, so it needs mapWidth and
		// mapHeight set above.
		loadCollisionData("/lakemap-heightmap.bin");
		resetBoat();

	}

	//----------------------------------------------------------------------------
	private void loadCollisionData(String filename) {
		DataInputStream is = null;
		try {
			is = new DataInputStream(getClass()
					.getResourceAsStream(filename));
			// The file starts with one byte giving the cell size, followed by the bit vector
			// itself.
			colGranularity = is.readByte();
			colMap = new BitVector(0);
			colMap.load(is);
			System.out
					.println("******** Loaded collision data for map ***** ");
		} catch (Exception ex) {
			System.out
					.println("\n\n*******************************************************\n"
							+ "Couldn't load the collision data from: "
							+ filename
							+ "\n"
							+ "*******************************************************\n\n");
			System.out.println(ex);
		} finally {
			// The stream is closed whether loading succeeded or not; errors while closing are
			// ignored.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	//----------------------------------------------------------------------------
	// map coordinates are authored for a 360x480 map image
	private int getFPScaled(int fpInitial) {
		// Scales a fixed-point length by mapWidth/360; with a 720-pixel-wide map, 25.0 becomes
		// about 50.0. Dividing first keeps the intermediate value small.
		return FixedPoint.mul(
				FixedPoint.div(fpInitial, FixedPoint.intToFP(360)),
				FixedPoint.intToFP(mapWidth));
	}

	//----------------------------------------------------------------------------
	private int getMapScaledX(int initialx) {
		// Converts an x in the 360-wide layout to map pixels; on a 720-pixel map, 240 becomes
		// about 480 after fixed-point rounding.
		int fpX = FixedPoint.mul(
				FixedPoint.div(FixedPoint.intToFP(initialx),
						FixedPoint.intToFP(360)),
				FixedPoint.intToFP(mapWidth));
		return FixedPoint.fpToInt(fpX);
	}

	//----------------------------------------------------------------------------
	private int getMapScaledY(int initialy) {
		// Same as getMapScaledX but against the 480-high layout and mapHeight.
		int fpY = FixedPoint.mul(
				FixedPoint.div(FixedPoint.intToFP(initialy),
						FixedPoint.intToFP(480)),
				FixedPoint.intToFP(mapHeight));
		return FixedPoint.fpToInt(fpY);
	}

	//----------------------------------------------------------------------------
	public void resetBoat() {
		// Position, motion, scroll and heading go back to the start values; the effects are
		// cleared so no old trail is drawn.
		fpBoatX = FixedPoint.intToFP(getMapScaledX(startX));
		fpBoatY = FixedPoint.intToFP(getMapScaledY(startY));
		fpBoatVelX = 0;
		fpBoatVelY = 0;
		fpScrollX = 0;
		fpScrollY = 0;
		fpBoatAngle = startRot;
		fpBoatBounceAngle = 0;
		fpBoatBounceOffset = 0;

		// Zero life marks a slot as free for both particles and ripples.
		for (int i = 0; i < maxParticles; ++i)
			particleLife[i] = 0;

		for (int i = 0; i < maxRipples; ++i)
			fpRippleLife[i] = 0;

		nextRipple = 0;
		fpRippleClock = 0;

		// useNewSonar only becomes true here, once the sonar sequence has loaded.
		if (gfxSonar != null)
			useNewSonar = true;

		sonarFrame = 0;
		sonarAnimDelay = 0;
		drawHilight = true;
		fpFlashAngle = 0;
		currentLocation = -1;
		currentFishingSpot = -1;
		showCatchFishWarning = false;

		refreshUnlockedStuff();
		// Picks the sprite of the best boat owned, using the same order as getBoatThrust; without
		// a shop screen the small boat is used.
		if (GameApp.frontEnd.shopScreen == null)
			gfxBoat = gfxSmallBoat;
		else if (ShopScreen.playerHasBoat2())
			gfxBoat = gfxFastBoat;
		else if (ShopScreen.playerHasBoat1())
			gfxBoat = gfxMidBoat;
		else
			gfxBoat = gfxSmallBoat;

		// Game type 0 always uses the small boat, matching the slow thrust getBoatThrust returns
		// for that type.
		if (FrontEnd.gameType == 0)
			gfxBoat = gfxSmallBoat;

	}

	//----------------------------------------------------------------------------
	public void setupPauseMenuText() {
		// Rebuilds the three control images from the localised strings, then lays the menu out
		// again so sizes match the new text.
		final BitmapFont pmFont = ScreenStack.fontSmallTight;

		controlPauseTitle.controlImage = new TextImage(ScreenStack.font,
				"" + MultiLingual.get(113) + "");
		controlResume.controlImage = new TextImage(pmFont, ""
				+ MultiLingual.get(117) + "");
		controlMainMenu.controlImage = new TextImage(pmFont, ""
				+ MultiLingual.get(116) + "");

		menuPause.layout();
	}

	//----------------------------------------------------------------------------
	public void createPauseMenu() {
		// Text images must exist before the controls are added and sized.
		setupPauseMenuText();

		menuPause.addControl(controlPauseTitle);
		menuPause.addControl(controlResume);
		menuPause.addControl(controlMainMenu);

		// full display width, centred vertically
		menuPause.clipRect.w = (short) BaseScreen.displayWidth;
		menuPause.clipRect.x0 = 0;
		// Centres the menu vertically using the height the layout produced.
		menuPause.clipRect.y0 = (short) ((BaseScreen.displayHeight - menuPause.clipRect.h) / 2);

		// Selections in this menu come back through controlExecuted below.
		menuPause.controlHandler = this;

		GameScreen.updateMenuHeight(menuPause);
		menuPause.open();
	}

	//----------------------------------------------------------------------------
	public void controlExecuted(ScreenLayout container, GuiControl control) {
		// Resume clears the pause; the main-menu choice only raises the confirmation, which
		// process then answers with key presses.
		if (container == menuPause) {
			if (control == controlResume) {
				isPaused = false;
			}
			if (control == controlMainMenu) {
				// ask for confirmation before leaving
				areYouSure = true;
			}
		}

	}

	//----------------------------------------------------------------------------
	public void open() {
		// Marks the app as loading while the images are brought back.
		Application.setAppLoading();

		// close() drops the lake image, so it is reloaded here if needed.
		if (imgLake == null)
			imgLake = ImageSet.loadImage("/lakemap.png");

		isMap.reloadImages();

		// Game type 0 unlocks all five areas (case 4); otherwise the competition number decides
		// which areas open.
		if (FrontEnd.gameType == 0) {
			unlockAreaForCompetition(4);
			fpBoatVelX = 0;
			fpBoatVelY = 0;
		} else {
			unlockAreaForCompetition(FrontEnd.instance.gameSequence.competition);

			// The boat is reset only when the game clock is zero, so returning mid-session keeps
			// the boat where it was.
			if (GameApp.gameScreen.gameTime == 0) {
				resetBoat();
				fpBoatVelX = 0;
				fpBoatVelY = 0;
			}
		}

		// Each visit starts with no spot held and fresh spot positions.
		spotsShown = 0;
		bKeepSpot = false;
		randomiseFishingSpots();

	}

	//----------------------------------------------------------------------------
	public void close() {

		// Frees image memory while the screen is not shown; open() restores it.
		imgLake = null;
		isMap.unloadImages();

	}

	//----------------------------------------------------------------------------
	public void layout() {
	}

	//----------------------------------------------------------------------------
	public boolean isObstructed(int screenX, int screenY) {
		// if off the map, trigger collision
		if ((screenX <= 0) || (screenX >= mapWidth - 1) || (screenY <= 0)
				|| (screenY >= mapHeight - 1))
			return true;

		// Converts pixel coordinates to collision-cell coordinates by integer division.
		int x = screenX / colGranularity, y = screenY / colGranularity;

		// Cell columns per row, rounded up for a partial last cell. Example mapWidth 250,
		// granularity 4: 62 + 1 = 63 columns.
		int colmapW = (mapWidth / colGranularity)
				+ ((mapWidth % colGranularity) == 0 ? 0 : 1);

		int pixel = x + y * colmapW; // just use a single 1-D BitVector (w * h)

		return colMap.isBitSet(pixel);
	}

	//----------------------------------------------------------------------------
	int expandMult = 3;

	/**
	 * The sonar ring diameter grows from sonarMin to sonarMax with a step that shrinks from 3 to
	 * 1, so it starts fast and slows: 4, 7, 9, 10, 11 and so on, then snaps back to 4.
	 */
	int sonarMax = 32;

	int sonarMin = 4;

	int sonarCurrent = sonarMin;

	/**
	 * Red level for the current spot pulses between 50 and 255 in steps of 5, one step per paint;
	 * redfade gives the direction.
	 */
	int red = 50;

	int redfade = 0;

	//----------------------------------------------------------------------------
	public void paint( Graphics g ) {

		// Whole-pixel scroll offsets; each world position is drawn at its map position minus
		// these.
		int backgroundOffsetX = FixedPoint.fpToInt(fpScrollX);
		int backgroundOffsetY = FixedPoint.fpToInt(fpScrollY);
		int boatPosX = FixedPoint.fpToInt(fpBoatX - fpScrollX);
		// The sprite uses the bounced Y; boatPosYNoBounce keeps the sonar ring steady.
		int boatPosY = FixedPoint.fpToInt(fpBoatY - fpScrollY - fpBoatBounceOffset);
		int boatPosYNoBounce = FixedPoint.fpToInt(fpBoatY - fpScrollY);

		// Drawing the lake at the negative scroll offset puts the visible part on screen.
		g.drawImage( imgLake, -backgroundOffsetX, -backgroundOffsetY,
				Graphics.TOP | Graphics.LEFT );

		// While paused only the barriers and menu are drawn over the lake; the menu is hidden
		// while the quit confirmation is up.
		if (isPaused) {
			drawLocked(g);
			if (!areYouSure) {
				FrontEnd.instance.drawMenuBars(g, currentMenu);
				currentMenu.paint(g);
			}
		} else {
			drawRipples(g);
			drawParticles(g);

			// With the sonar style the highlight is forced on every paint, even though steering
			// and thrust clear drawHilight.
			if (useNewSonar)
				drawHilight = true;

			if (drawHilight) {
				g.setColor(boatHilightColour); // solid outline ring
				// drawArc takes a bounding box, so half the diameter is subtracted to centre the
				// ring on the boat.
				g.drawArc((boatPosX - (sonarCurrent >> 1)),
						(boatPosYNoBounce - (sonarCurrent >> 1)) + 0,
						sonarCurrent, sonarCurrent, 0, 360);

				if (useNewSonar) {
					// The sonar sprite is centred on the boat, using the current frame's own width
					// and height.
					gfxSonar.drawImage(g, sonarFrame, boatPosX
							- (gfxSonar.getRectWidth(sonarFrame) >> 1),
							boatPosY
									- (gfxSonar.getRectHeight(sonarFrame) >> 1));

					// The ring grows only on even delay values, which is 5 of every 10 paints.
					if (sonarAnimDelay % 2 == 0) {
						if (sonarCurrent < sonarMax) {
							sonarCurrent += expandMult;

							if (expandMult > 1)
								expandMult--;
						} else {
							sonarCurrent = sonarMin;
							expandMult = 3;
						}
					}

					// The delay counts 0 to 8 and the frame advances when it passes 8, so the 8
					// sonar frames (0 to 7) each last 10 paints. All of this is counted per paint,
					// not per process call.
					if (sonarAnimDelay > 8) {
						if (sonarFrame < 7)
							sonarFrame++;
						else
							sonarFrame = 0;
						sonarAnimDelay = 0;
					} else
						sonarAnimDelay++;
				}
			}
			// A full rise from 50 to 255 takes 41 paints before the direction flips.
			if (redfade == 0) {
				if (red < 255)
					red += 5;
				else
					redfade = 1;
			} else {
				if (red > 50)
					red -= 5;
				else
					redfade = 0;
			}

			// Only spots in unlocked locations are drawn; the count is rebuilt on every paint.
			spotsShown = 0;
			for (int i = 0; i < numFishingSpots; i++) {
				if (!locationLocked[fishingSpotLocation[i]]) {
					int radius;
					int ringColour;
					if (i == currentFishingSpot) { // Current
						// With sine from -1 to 1 the current spot ring runs from 4 (sin -1: 0 + 4)
						// to 11 (sin 1: (7 + 7) / 2 + 4).
						int fpRadius = FixedPoint.mul(
								fpCurrSpotExpandRadius,
								FixedPoint.sinLut(fpFlashAngle))
								+ fpCurrSpotExpandRadius;
						fpRadius >>= 1;
						fpRadius += fpCurrSpotRadius;
						radius = FixedPoint.fpToInt(fpRadius);
						ringColour = currSpotColour;
					} else { // Not Current
						int fpRadius = FixedPoint.mul(fpSpotExpandRadius,
								FixedPoint.sinLut(fpFlashAngle))
								+ fpSpotExpandRadius;
						fpRadius >>= 1;
						fpRadius += fpSpotRadius;
						radius = FixedPoint.fpToInt(fpRadius);
						ringColour = spotColour;
					}

					int cx = fishingSpotPos[i][0] - backgroundOffsetX;
					int cy = fishingSpotPos[i][1] - backgroundOffsetY;

					// Sonar spot diameter: a population setting of 8 gives 4 pixels and 20 gives
					// 10.
					int spotsize = fishPoulationArcade / 2;

					if (!useNewSonar) {
						// centre
						g.setColor(spotCentreColour);
						g.fillRect(cx - (spotCentreSize >> 1), cy
								- (spotCentreSize >> 1), spotCentreSize,
								spotCentreSize);
						// ring
						g.setColor(ringColour);
						g.drawArc(cx - radius, (cy - radius) + 0, radius << 1,
								radius << 1, 0, 360);
					} else {
						// only the current spot is drawn
						if (i == currentFishingSpot) {
							// Filled disc in the pulsing red, drawn one pixel in from the outline,
							// with a grey ring of the same level around it.
							g.setColor(red, 0, 0);
							g.fillArc(cx - (spotsize >> 1) + 1, (cy
									- (spotsize >> 1) + 1), spotsize,
									spotsize, 0, 360);
							g.setColor(red, red, red);
							g.drawArc(cx - (spotsize >> 1), (cy
									- (spotsize >> 1) + 0), spotsize, spotsize,
									0, 360);

							// Holding the spot stops process() advancing the randomise timer while
							// the spot is on screen.
							bKeepSpot = true;

							spotsShown++;

						}
					}
				}
			}

			// With no spot drawn, the timer may run again.
			if (spotsShown == 0)
				bKeepSpot = false;

			// draw locked barrier
			drawLocked(g);

			// The boat is drawn after the spots and barriers so it sits on top of them.
			gfxBoat.drawImage(g, boatFrame, boatPosX
					- (gfxBoat.getRectWidth(boatFrame) >> 1), boatPosY
					- (gfxBoat.getRectHeight(boatFrame) >> 1));

			int locationTextY = BaseScreen.getScaledY(220);

			// On a spot the location name and fire prompt are shown; otherwise a barrier hit this
			// frame shows that location's locked message.
			if (currentLocation != -1) {
				GameScreen.drawCenteredText(g, ScreenStack.font,
						strLocations(currentLocation), locationTextY);
				GameApp.gameScreen.drawPressFire(g, true);
			} else if (lockedLocationID != -1) {
				GameScreen.drawCenteredText(g, ScreenStack.font,
						strLocationLockedMessages(lockedLocationID),
						locationTextY);

			}

			GameApp.gameScreen.drawTicker(g);
		}

		// Place and game time are drawn whether paused or not.
		GameApp.gameScreen.drawPlace(g);
		GameApp.gameScreen.drawGameTime(g);

		if (!isPaused) {
			// The menu icon sits in the bottom-right corner, inset by the border.
			final int x = BaseScreen.displayWidth
					- gfxMenu.getRectWidth(0) - cBorderX;
			final int y = BaseScreen.displayHeight
					- gfxMenu.getRectHeight(0) - cBorderY;
			gfxMenu.drawImage(g, 0, x, y );
		} else {
			if (areYouSure) {
				// The two confirmation lines are centred around the middle of the display, with
				// two buttons along the icon menu bar.
				int baseY = (BaseScreen.displayHeight - ScreenStack.font
						.getFontHeight()) >> 1;

				final String confirmQuit_1 = ""
						+ MultiLingual.get(80) + "";

				final String confirmQuit_2 = ""
						+ MultiLingual.get(81) + "";
				
				GameScreen.drawCenteredText(g, ScreenStack.fontSmall, confirmQuit_1, baseY);
				
				GameScreen.drawCenteredText(g, ScreenStack.fontSmall, confirmQuit_2, baseY
						+ ScreenStack.font.getFontHeight());

				final int bar_y0 = FrontEnd.instance.iconMenuBar.clipRect.y0;

				FrontEnd.instance.drawButton(g, 0, ""
						+ MultiLingual.get(95) + "", bar_y0,
						ScreenStack.menuButtonHeight, 0, 0);

				FrontEnd.instance.drawButton(g, 1, ""
						+ MultiLingual.get(96) + "", bar_y0,
						ScreenStack.menuButtonHeight, 0, 1);

			} else {
				// Outside the confirmation, a single button is drawn on the bar.
				final int bar_y0 = FrontEnd.instance.iconMenuBar.clipRect.y0;

				FrontEnd.instance.drawButton(g, 0, ""
						+ MultiLingual.get(94) + "", bar_y0,
						ScreenStack.menuButtonHeight, 0, 0);
			}

		}

		// Hint text for finding a spot; the timer drops once per unpaused paint, so 300 paints
		// after each re-randomise.
		if ((findFishingSpotTimer > 0) && !isPaused) {
			GameScreen.drawCenteredText(g, ScreenStack.fontSmall, ""
					+ MultiLingual.get(111) + "",
					(BaseScreen.displayHeight >> 2));
			GameScreen.drawCenteredText(g, ScreenStack.fontSmall, ""
					+ MultiLingual.get(112) + "",
					(BaseScreen.displayHeight >> 2)
							+ ScreenStack.font.getFontHeight());
			findFishingSpotTimer--;

		}

	}

	//----------------------------------------------------------------------------
	private void drawLocked(Graphics g) {
		int backgroundOffsetX = FixedPoint.fpToInt(fpScrollX);
		int backgroundOffsetY = FixedPoint.fpToInt(fpScrollY);
		// locked?
		g.setColor( 0xff0000 );
		for (int i = 0; i < numLocations; i++) {
			if (locationLocked[i]) {
				// Barrier start converted to screen position in 16.16 fixed point so each step can
				// add a fractional offset.
				int fpx = (locationBoundaryStartPos[i][0] - backgroundOffsetX) << 16;
				int fpy = (locationBoundaryStartPos[i][1] - backgroundOffsetY) << 16;

				g.setColor(0xffffff);
				// Step between floats: the unit direction times the gap.
				int addx = FixedPoint.mul(fpLocationBoundaryDir[i][0],
						fpFloatGap);
				int addy = FixedPoint.mul(fpLocationBoundaryDir[i][1],
						fpFloatGap);

				int numFloats = locationBoundaryNumFloats[i];
				// Each barrier starts from the shared bounce angle, and each following float is
				// offset by fpFloatPhaseOffset.
				int fpBounceAngle = fpFloatBounceAngle;

				for (int j = 0; j < numFloats; j++) {
					int fpBounceY = FixedPoint.mul(fpFloatBounceHeight,
							FixedPoint.sinLut(fpBounceAngle));

					g.fillRect(FixedPoint.fpToInt(fpx) - floatSize / 2,
							FixedPoint.fpToInt(fpy + fpBounceY) - floatSize / 2,
							floatSize, floatSize);
					fpx += addx;
					fpy += addy;
					fpBounceAngle += fpFloatPhaseOffset;
					// Keeps the phase in the 256-per-turn range expected by sinLut.
					fpBounceAngle &= 0xffffff;
				}
			}
		}

	}

	//----------------------------------------------------------------------------
	public void process() {

		GameScreen g = GameApp.gameScreen;

		// The paused branch returns before any movement or timers, so the boat and clock stay
		// frozen.
		if (isPaused) {
			if (areYouSure) {
				// The key tested with 32768 confirms leaving; the key tested with 65536 (the same
				// code that pauses) cancels.
				if (keysDown(32768)) {
					// leave game, auto-save first.
					if (FrontEnd.menuType != -1)
						GameApp.autoSave();

					GameApp.frontEnd.pushScreen(
							FrontEnd.menuMain, true);
					
					isPaused = false;
					areYouSure = false;
				} else if (keysDown(65536)) {
					// do nothing (resume)
					BaseScreen.resetKeys();
					
					// Cancelling closes the whole pause, not just the prompt, and restarts the map
					// music.
					isPaused = false;
					areYouSure = false;
					setupSound();
				}
			} else {
				currentMenu.process();
				BaseScreen.resetKeys(); // MUST reset the keys here
			}
			return;
		}

		// Called every frame; setupSound only starts the tune when it is not already playing.
		setupSound();

		if (keysPressed(65536)) // pause
		{
			// Makes the pause menu the current menu, selects its first item and opens it.
			pushScreen(menuPause, true);
			isPaused = true;
			areYouSure = false;

			setupSound();

			return;
		}

		// randomise the spots unless one is being shown
		if (randomiseTimer < 600) {
			// The timer stands still while bKeepSpot is set; at 600 the spots move.
			if (!bKeepSpot)
				randomiseTimer++;
		} else {
			randomiseFishingSpots();
			System.out.println("RANDOMISE !!");
			randomiseTimer = 0;
		}

		// Spot detection in updateHilights uses the position from the previous frame, before
		// updateBoatMovement moves the boat; scrolling then follows the new position.
		updateParticles();
		updateRipples();
		updateHilights();

		updateBoatMovement();
		updateScrolling();
		g.updateFlashing();

		if (FrontEnd.gameType == 0) {
			// count the game time down to zero
			if (g.gameTime > 0)
				g.gameTime = 0 > g.gameTime -Application.lastFrameTime ? 0
						: g.gameTime - Application.lastFrameTime;
			else {
				// Once quick-game time runs out, currentLocation is set to the island after
				// updateHilights each frame, so fire starts the island session from anywhere.
				if (currentLocation < 0)
					currentLocation = cLocationIsland;
			}

			// fire on a fishing spot starts the quick game
			if (keysPressed(16) && (currentLocation != -1)) {
				int background = 0;

				// The background index is not the location id: Marina maps to 2 and Lighthouse to
				// 3, the reverse of their constants.
				switch (currentLocation) {
				case cLocationIsland:
					background = 0;
					break;
				case cLocationShack:
					background = 1;
					break;
				case cLocationMarina:
					background = 2;
					break;
				case cLocationLighthouse:
					background = 3;
					break;
				case cLocationRiver:
					background = 4;
					break;
				default:
					break;
				}
				// bNewGame chooses whether the quick game restarts or continues.
				if (!bNewGame)
					GameApp.frontEnd.continueQuickGame(background);
				else
					GameApp.frontEnd.startQuickGame(background);
				return;
			}

		} else {
			// Competitor AI keeps running while the player moves on the map.
			GameScreen.game.processAI();

			// count the game time down to zero
			if (g.gameTime > 0)
				g.gameTime = 0 > g.gameTime -Application.lastFrameTime ? 0
						: g.gameTime - Application.lastFrameTime;
			else {// time's up
				// When time runs out the sequence ends and the screen stack is popped back to the
				// game sequence.
				FrontEnd.instance.gameSequence.gameOver(false);

				g.setGameOver();
				((ScreenStack) FrontEnd.instance).popScreenUntil(
						FrontEnd.instance.gameSequence, null);

			}

			// fire on a fishing spot starts the game
			if (keysPressed(16) && (currentLocation != -1)) {
				int background = 0;

				switch (currentLocation) {
				case cLocationIsland:
					background = 0;
					break;
				case cLocationShack:
					background = 1;
					break;
				case cLocationMarina:
					background = 2;
					break;
				case cLocationLighthouse:
					background = 3;
					break;
				case cLocationRiver:
					background = 4;
					break;
				default:
					break;
				}
				// Fire on a spot starts the session with the background for that location.
				GameApp.frontEnd.startGame(background);
				return;
			}

		}
	}

	//----------------------------------------------------------------------------
	public void setupSound() {
		if (isPaused) {
			// Channel 0 is stopped while paused when a sound is playing.
			if (SoundBank.currentSound != -1)
				SoundBank.stop(0);
		} else {
			int tune = 5;

			// Tune 5 loops only with sound on, no pause dialog shown and a different tune current,
			// so calling this every frame does not restart it.
			if (FrontEnd.sound && !BaseScreen.pauseDialogShown && SoundBank.currentSound != tune) {
				SoundBank.play(0, tune, true, 0);
			}
		}

	}

	//----------------------------------------------------------------------------
	public void pushScreen(ScreenLayout container, boolean transition) {
		// The container must be a MenuLayout; the selection returns to the first control each
		// time.
		currentMenu = (MenuLayout) container;
		GameScreen.updateMenuHeight(currentMenu);
		currentMenu.iSelected = 0;
		currentMenu.open();
	}

	//----------------------------------------------------------------------------
	private void updateHilights() {
		// Both angles advance by frequency times delta time and wrap at 256.
		fpFlashAngle += FixedPoint.mul(fpFlashFrequency,
				Application.fp_deltatime);
		fpFlashAngle &= 0xffffff;

		fpFloatBounceAngle += FixedPoint.mul(fpFloatBounceFrequency,
				Application.fp_deltatime);
		fpFloatBounceAngle &= 0xffffff;

		// which fishing spot is the boat on
		currentFishingSpot = getFishingSpot(FixedPoint.fpToInt(fpBoatX),
				FixedPoint.fpToInt(fpBoatY));

		// The location follows from the spot, so leaving every spot clears the location too.
		if (currentFishingSpot == -1)
			currentLocation = -1;
		else
			currentLocation = fishingSpotLocation[currentFishingSpot];
	}

	//----------------------------------------------------------------------------
	private int getFishingSpot(int posX, int posY) {
		// dist2 check, O(n)

		for (int i = 0; i < numFishingSpots; i++) {

			// Spots in locked locations can't be picked up.
			if (!locationLocked[fishingSpotLocation[i]]) {

				int dx = fishingSpotPos[i][0] - posX;
				int dy = fishingSpotPos[i][1] - posY;
				int dist2 = dx * dx + dy * dy;

				// Inclusive squared-distance test; with radius 16, an offset of (10, 12) gives 244
				// <= 256, a hit. Overlapping spots go to the lower index.
				if (dist2 <= fishingSpotRadius2) {
					return i;
				}
			}
		}

		return -1;
	}

	//----------------------------------------------------------------------------
	private boolean hasPlayerGotAnyFish() {
		// Without a competitor fish array there are no fish; otherwise the first entry's weight is
		// checked.
		if (GameLogic.competitorFish == null)
			return false;

		return (GameLogic.getFishWeight(GameLogic.competitorFish[0]) > 0);
	}

	//----------------------------------------------------------------------------
	private int getBarrierCollision(int px, int py, int radius) {
		// Only locked barriers block the boat.
		for (int i = 0; i < numLocations; i++) {
			if (locationLocked[i]) {
				// skip barriers whose bounding box doesn't contain the point

				int sx = locationBoundaryStartPos[i][0];
				int ex = locationBoundaryEndPos[i][0];

				// Points outside the x span of the end points are skipped (equal values still
				// pass).
				if (((px < sx) && (px < ex)) || ((px > sx) && (px > ex)))
				continue;

				int sy = locationBoundaryStartPos[i][1];
				int ey = locationBoundaryEndPos[i][1];

				if (((py < sy) && (py < ey)) || ((py > sy) && (py > ey)))
				continue;

				// Squared radius, compared below against the squared distance to the line.
				int radius2 = radius * radius;

				// distance from the point to its projection on the barrier line
				int dirX = fpLocationBoundaryDir[i][0];
				int dirY = fpLocationBoundaryDir[i][1];
				// Offset from the barrier start in fixed point, ready for the dot product with the
				// unit direction.
				int dx = (px - sx) << 16;
				int dy = (py - sy) << 16;
				// The dot product gives how far along the barrier the point's projection lies.
				int dot = FixedPoint.mul(dx, dirX) + FixedPoint.mul(dy, dirY);

				// Closest point on the barrier line: start plus direction times that distance,
				// back in whole pixels.
				dx = sx + FixedPoint.fpToInt(FixedPoint.mul(dirX, dot));
				dy = sy + FixedPoint.fpToInt(FixedPoint.mul(dirY, dot));

				dx = px - dx;
				dy = py - dy;

				// Example radius 3: an offset of (2, 2) gives 8 <= 9, so it counts as a hit.
				if ((dx * dx + dy * dy) > radius2)
				return -1;

				return i;
			}
		}

		return -1;
	}

	//----------------------------------------------------------------------------
	private void updateBoatMovement() {
		// The bounce offset uses the angle before it advances this frame.
		fpBoatBounceOffset = FixedPoint.mul(fpBoatBounceAmplitude,
				FixedPoint.sinLut(fpBoatBounceAngle));
		fpBoatBounceAngle += FixedPoint.mul(fpBoatBounceFrequency,
				Application.fp_deltatime);
		fpBoatBounceAngle &= 0xffffff;

		// Per-frame turn step, so the turn rate does not depend on frame rate.
		int fpRotSpeed = FixedPoint.mul(fpBoatRotSpeed,
				Application.fp_deltatime);
		boolean thrusted = false;

		// One key raises the heading and the other lowers it; both clear the highlight.
		if (keysDown(2)) {
			fpBoatAngle += fpRotSpeed;
			fpBoatAngle &= 0xffffff;

			drawHilight = false;
		}

		if (keysDown(4)) {
			fpBoatAngle -= fpRotSpeed;
			fpBoatAngle &= 0xffffff;

			drawHilight = false;
		}

		if (gfxBoat.numFrames != 16) {
			System.out
					.println("Assertion Failure: gfxBoat.numFrames == 16\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[1362]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 16 frames; add half a frame step so the angle rounds to the nearest
		boatFrame = FixedPoint.fpToInt((fpBoatAngle + 524288) >> 4);
		// Adding 8.0 and shifting right by 4 divides the 256-unit turn into 16 frames, rounded to
		// the nearest. Example heading 250.0: 258 / 16 = 16.125, giving 16, which the mask turns
		// into frame 0.
		boatFrame &= 15;

		int fpDirX = 0, fpDirY = 0;

		if (keysDown(1)) {
			// get angle of thrust
			fpDirX = FixedPoint.sinLut(fpBoatAngle);
			// Adding 64 units (a quarter turn) to the sine gives the cosine, so heading 0 points
			// along +y.
			fpDirY = FixedPoint.sinLut(fpBoatAngle + 4194304);

			int fpThrust = FixedPoint.mul(getBoatThrust(),
					Application.fp_deltatime);

			// Velocity is set, not added, so holding thrust gives a steady speed, and the drag
			// below slows the boat once thrust stops.
			fpBoatVelX = FixedPoint.mul(fpDirX, fpThrust);
			fpBoatVelY = FixedPoint.mul(fpDirY, fpThrust);

			// particle trail
			particleInitClock++;
			// Every seventh thrusting frame, three particles are spawned behind the boat.
			if (particleInitClock > 6) {
				particleInitClock = 0;
				int particleX = FixedPoint.fpToInt(fpBoatX - FixedPoint.mul(fpDirX, fpBoatSize));
				int particleY = FixedPoint.fpToInt(fpBoatY - FixedPoint.mul(fpDirY, fpBoatSize));
				initParticle(particleX, particleY);
				initParticle(particleX, particleY);
				initParticle(particleX, particleY);
			}

			thrusted = true;
			drawHilight = false;
		}

		boolean stopped = false;

		fpBoatX += fpBoatVelX;
		fpBoatY += fpBoatVelY;

		// Only the boat centre is tested against the collision map.
		if (isObstructed(FixedPoint.fpToInt(fpBoatX), FixedPoint.fpToInt(fpBoatY))) {
			stopped = true;
		}

		// a radius of 3 so the barrier is easier to hit than a single pixel
		lockedLocationID = getBarrierCollision(FixedPoint.fpToInt(fpBoatX),
				FixedPoint.fpToInt(fpBoatY), 3);

		if (lockedLocationID != -1) {
			stopped = true;
		}

		if (stopped) {

			// The move is undone and the boat bounces back at a quarter of its speed. Example:
			// velocity 4.0 becomes -1.0.
			fpBoatX -= fpBoatVelX;
			fpBoatY -= fpBoatVelY;
			fpBoatVelX = -fpBoatVelX >> 2;
			fpBoatVelY = -fpBoatVelY >> 2;
		}

		// Ripples are spawned only while thrusting freely, one per fpRippleSpawnTime of
		// accumulated delta time.
		if (thrusted && !stopped)
		{
			fpRippleClock += Application.fp_deltatime;

			if (fpRippleClock >= fpRippleSpawnTime) {
				fpRippleClock = 0;
				initRipple(fpBoatX - FixedPoint.mul(fpDirX, fpBoatSize),
						fpBoatY - FixedPoint.mul(fpDirY, fpBoatSize),
						fpBoatAngle, fpDirX, fpDirY);
			}
		}

		// Clamps the centre so half the current sprite frame stays inside the map.
		int fpBoatMinX = FixedPoint.intToFP(gfxBoat.getRectWidth(boatFrame) >> 1);
		int fpBoatMinY = FixedPoint.intToFP(gfxBoat.getRectHeight(boatFrame) >> 1);
		int fpBoatMaxX = FixedPoint.intToFP(mapWidth) - fpBoatMinX;
		int fpBoatMaxY = FixedPoint.intToFP(mapHeight) - fpBoatMinY;

		if (fpBoatX < fpBoatMinX) {
			fpBoatX = fpBoatMinX;
		} else if (fpBoatX > fpBoatMaxX) {
			fpBoatX = fpBoatMaxX;
		}

		if (fpBoatY < fpBoatMinY) {
			fpBoatY = fpBoatMinY;
		} else if (fpBoatY > fpBoatMaxY) {
			fpBoatY = fpBoatMaxY;
		}

		// Drag is applied after the move, including to the bounce-back velocity.
		fpBoatVelX = FixedPoint.mul(fpBoatVelX, fpBoatSlowRate);
		fpBoatVelY = FixedPoint.mul(fpBoatVelY, fpBoatSlowRate);
	}

	//----------------------------------------------------------------------------
	private int getBoatThrust() {
		// Uses the same boat choice as resetBoat, scaled to the map width; on a 360-wide map the
		// values stay 25, 30 and 35.
		if (FrontEnd.gameType == 0)
			return getFPScaled(fpBoatThrustSlow);
		if (ShopScreen.playerHasBoat2())
			return getFPScaled(fpBoatThrustFast);
		if (ShopScreen.playerHasBoat1())
			return getFPScaled(fpBoatThrustMedium);
		return getFPScaled(fpBoatThrustSlow);
	}

	//----------------------------------------------------------------------------
	private void updateScrolling() {
		// Largest scroll that still keeps the display inside the map.
		int fpMaxScrollX = FixedPoint.intToFP(mapWidth
				- BaseScreen.displayWidth), fpMaxScrollY = FixedPoint.intToFP(mapHeight
				- BaseScreen.displayHeight);

		// Centres the view on the boat, then clamps it to the map edges.
		fpScrollX = fpBoatX
				- FixedPoint.intToFP(BaseScreen.displayWidth >> 1);
		fpScrollY = fpBoatY
				- FixedPoint.intToFP(BaseScreen.displayHeight >> 1);

		if (fpScrollX < 0) {
			fpScrollX = 0;
		} else if (fpScrollX > fpMaxScrollX) {
			fpScrollX = fpMaxScrollX;
		}

		if (fpScrollY < 0) {
			fpScrollY = 0;
		} else if (fpScrollY > fpMaxScrollY) {
			fpScrollY = fpMaxScrollY;
		}
	}

	//----------------------------------------------------------------------------
	private void initParticle(int x, int y) {
		// Takes the first free slot and randomly offsets the position by up to the spread each
		// way.
		for (int i = 0; i < maxParticles; i++) {
			if (particleLife[i] <= 0) {
				particleXpos[i] = x + GameLogic.randRange(-particleSpreadX, particleSpreadX);
				particleYpos[i] = y + GameLogic.randRange(-particleSpreadY, particleSpreadY);

				particleLife[i] = maxParticleLife;
				break;
			}
		}
	}

	//----------------------------------------------------------------------------
	private void updateParticles() {
		// Life drops only on every third call, because the counter resets after passing 2.
		if (++particleClock > 2) {
			particleClock = 0;

			for (int i = 0; i < maxParticles; i++) {
				if (particleLife[i] > 0)
					particleLife[i]--;
			}
		}
	}

	//----------------------------------------------------------------------------
	private void drawParticles(Graphics g) {

		// Resets a clip left by ImageSequence drawing so particles anywhere on screen are drawn.
		if (ImageSequence.clipSet) {
			g.setClip(0, 0, BaseScreen.displayWidth * 2,
					BaseScreen.displayHeight * 2);
			ImageSequence.clipSet = false;
		}

		int drawColor;
		int scrollX = FixedPoint.fpToInt(fpScrollX);
		int scrollY = FixedPoint.fpToInt(fpScrollY);

		for (int i = 0; i < maxParticles; i++) {
			if (particleLife[i] > 0) {
				// Fraction of life left: 1.0 for a new particle, 0.5 at life 5.
				int t = FixedPoint.div(
						FixedPoint.intToFP(particleLife[i]),
						FixedPoint.intToFP(maxParticleLife));
				drawColor = GfxUtils.lerpColour(t, particleColourEnd,
						particleColourStart);
				g.setColor(drawColor);
				g.fillRect(particleXpos[i] - scrollX, particleYpos[i]
						- scrollY, particleSize, particleSize);
			}
		}
	}

	//----------------------------------------------------------------------------
	void initRipple(int fpX, int fpY, int fpAngle, int fpDirX, int fpDirY) {
		// The write index advances in a ring, overwriting the oldest ripple even when it is still
		// alive.
		int i = nextRipple;

		nextRipple++;
		if (nextRipple == maxRipples)
			nextRipple = 0;

		// The random offset is taken in raw fixed-point units, so the spread is up to 2.0 pixels
		// each way.
		fpRipplePos[i][0] = fpX
				+ GameLogic.randRange(-fpRippleSpread, fpRippleSpread);
		fpRipplePos[i][1] = fpY
				+ GameLogic.randRange(-fpRippleSpread, fpRippleSpread);

		// The spawn direction is kept for the collision probes in checkRippleCollision.
		fpRippleDir[i][0] = fpDirX;
		fpRippleDir[i][1] = fpDirY;

		fpRippleLife[i] = fpRippleLifeTime;
		fpRippleRadius[i] = fpRippleSizeMin;

		// boat angle (256 per turn) plus three quarters of a turn, in degrees
		rippleAngle[i] = FixedPoint.fpToInt(fpAngle + 12582912);

		// Turns 256-per-turn units into degrees; heading 0 gives 192 units, which becomes 270
		// degrees.
		rippleAngle[i] = (rippleAngle[i] * 360 >> 8);

		// Adds a random turn of up to 90 degrees either way so the arcs don't all line up.
		rippleAngle[i] += GameLogic.randRange(-rippleAngleSpreadDegrees, rippleAngleSpreadDegrees);

		// the slot may be reused while still marked as stopped
		rippleStopped[i] = false;
	}

	//----------------------------------------------------------------------------
	void updateRipples() {
		int dt = Application.fp_deltatime;

		for (int i = 0; i < maxRipples; i++) {
			if (fpRippleLife[i] > 0) {
				// Life falls by delta time and is clamped at zero, which frees the slot.
				fpRippleLife[i] -= dt;

				if (fpRippleLife[i] < 0)
					fpRippleLife[i] = 0;
				else {
					// check for collision
					rippleStopped[i] = checkRippleCollision(i);
				}
			}
		}
	}

	//----------------------------------------------------------------------------
	void drawRipples(Graphics g) {
		int fpRadius, radius, colour, angle, cx, cy;

		if (ImageSequence.clipSet) {
			g.setClip(0, 0, BaseScreen.displayWidth * 2,
					BaseScreen.displayHeight * 2);
			ImageSequence.clipSet = false;
		}

		for (int i = 0; i < maxRipples; i++) {
			if (fpRippleLife[i] > 0) {
				// Lerp runs from 0 at birth to 1.0 at the end of life.
				int fpLerp = 65536 - FixedPoint.div(fpRippleLife[i],
						fpRippleLifeTime);

				cx = FixedPoint.fpToInt(fpRipplePos[i][0] - fpScrollX);
				cy = FixedPoint.fpToInt(fpRipplePos[i][1] - fpScrollY);

				if (rippleStopped[i])
					fpRadius = fpRippleRadius[i];
				else {
					// Radius grows linearly from 2 to 20; halfway through life it is 18 * 0.5 + 2
					// = 11. It is stored so that collision tests and stopped ripples use it.
					fpRadius = FixedPoint.mul(fpRippleSizeMax
							- fpRippleSizeMin, fpLerp)
							+ fpRippleSizeMin;
					fpRippleRadius[i] = fpRadius;
				}

				radius = FixedPoint.fpToInt(fpRadius);
				colour = GfxUtils.lerpColour(fpLerp, rippleColourStart,
						rippleColourEnd);
				angle = rippleAngle[i];

				g.setColor(colour);
				// The arc spans 120 degrees, centred on the ripple angle.
				g.drawArc(cx - radius,
						(cy - radius) + 0, radius << 1, radius << 1, angle
								- (rippleArcDegrees >> 1),
								rippleArcDegrees);
			}
		}
	}

	//----------------------------------------------------------------------------
	private boolean checkRippleCollision(int i) {
		int fpRadius = fpRippleRadius[i], fpX = fpRipplePos[i][0], fpY = fpRipplePos[i][1], fpDirX = fpRippleDir[i][0], fpDirY = fpRippleDir[i][1];

		// Probes at the current radius straight ahead, then to each side (direction rotated 90
		// degrees, then negated), but not behind. For direction (0, 1) the probes are (0, 1), (1,
		// 0) and (-1, 0).
		for (int j = 0; j < 3; j++) {
			int fpTestX = fpX + FixedPoint.mul(fpDirX, fpRadius);
			int fpTestY = fpY + FixedPoint.mul(fpDirY, fpRadius);

			if (isObstructed(FixedPoint.fpToInt(fpTestX), FixedPoint.fpToInt(fpTestY))) {

				return true;
			}

			if (j == 0) {
				int tmp = -fpDirX;
				fpDirX = fpDirY;
				fpDirY = tmp;
			} else if (j == 1) {
				fpDirX = -fpDirX;
				fpDirY = -fpDirY;
			}
		}

		return false;
	}

	//----------------------------------------------------------------------------
	public static String strLocations(int i) {
		// An out-of-range index is only reported; the switch below then returns the empty string.
		if (!((i >= 0) && (i < numLocations))) {
			System.out
					.println("Assertion Failure: (i>=0) && (i<numLocations)\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[1673]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		// Maps each location id to its localised name.
		switch (i) {
		case cLocationIsland:
			return "" + MultiLingual.get(101) + "";
		case cLocationShack:
			return "" + MultiLingual.get(102) + "";
		case cLocationMarina:
			return "" + MultiLingual.get(104) + "";
		case cLocationLighthouse:
			return "" + MultiLingual.get(103) + "";
		case cLocationRiver:
			return "" + MultiLingual.get(105) + "";
		}

		return "";
	}

	//----------------------------------------------------------------------------
	private String strLocationLockedMessages(int i) {
		if (!((i >= 0) && (i < numLocations))) {
			System.out
					.println("Assertion Failure: (i>=0) && (i<numLocations)\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[1687]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Maps each location id to the localised message shown when its barrier blocks the boat.
		switch (i) {
		case cLocationIsland:
			return "" + MultiLingual.get(106) + "";
		case cLocationShack:
			return "" + MultiLingual.get(107) + "";
		case cLocationMarina:
			return "" + MultiLingual.get(109) + "";
		case cLocationLighthouse:
			return "" + MultiLingual.get(108) + "";
		case cLocationRiver:
			return "" + MultiLingual.get(110) + "";
		}

		return "";
	}

	//----------------------------------------------------------------------------
	public static void lockDefaultLocations() {
		// Restores the lock states given to initLocation in the constructor.
		for (int i = 0; i < numLocations; i++)
			locationLocked[i] = locationDefaultLockState[i];
	}

	//----------------------------------------------------------------------------
	public static void unlockAllLocations() {
		for (int i = 0; i < numLocations; i++)
			locationLocked[i] = false;
	}

	//----------------------------------------------------------------------------
	public static void unlockLocation(int i) {
		if (!((i >= 0) && (i < numLocations))) {
			System.out
					.println("Assertion Failure: (i>=0) && (i<numLocations)\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[1713]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Opens a single location; the range check above only prints.
		locationLocked[i] = false;
	}

	//----------------------------------------------------------------------------
	public static boolean isLocationLocked(int i) {
		if (!((i >= 0) && (i < numLocations))) {
			System.out
					.println("Assertion Failure: (i>=0) && (i<numLocations)\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[1719]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Reports whether a location's barrier is currently drawn and blocks the boat.
		return locationLocked[i];
	}

	//----------------------------------------------------------------------------
	private void refreshUnlockedStuff() {
	}

	//----------------------------------------------------------------------------
	public static void unlockAreaForCompetition(int comp) {

		// Each competition number opens locations in the order island, shack, lighthouse, marina,
		// river: number n opens the first n + 1. Other values leave the locks as they are.
		switch (comp) {
		case 0:
			locationLocked[cLocationIsland] = false;
			locationLocked[cLocationShack] = true;
			locationLocked[cLocationLighthouse] = true;
			locationLocked[cLocationMarina] = true;
			locationLocked[cLocationRiver] = true;
			break;
		case 1:
			locationLocked[cLocationIsland] = false;
			locationLocked[cLocationShack] = false;
			locationLocked[cLocationLighthouse] = true;
			locationLocked[cLocationMarina] = true;
			locationLocked[cLocationRiver] = true;
			break;
		case 2:
			locationLocked[cLocationIsland] = false;
			locationLocked[cLocationShack] = false;
			locationLocked[cLocationLighthouse] = false;
			locationLocked[cLocationMarina] = true;
			locationLocked[cLocationRiver] = true;
			break;
		case 3:
			locationLocked[cLocationIsland] = false;
			locationLocked[cLocationShack] = false;
			locationLocked[cLocationLighthouse] = false;
			locationLocked[cLocationMarina] = false;
			locationLocked[cLocationRiver] = true;
			break;
		case 4:
			locationLocked[cLocationIsland] = false;
			locationLocked[cLocationShack] = false;
			locationLocked[cLocationLighthouse] = false;
			locationLocked[cLocationMarina] = false;
			locationLocked[cLocationRiver] = false;
			break;
		default:
			break;
		}
	}

	//----------------------------------------------------------------------------
	public static void resetPopulation() {
		// Clears the populated flag for every spot so populations can be filled again; the array
		// comes from the constructor.
		for (int i = 0; i < MapScreen.numFishingSpots; i++)
			fishingSpotPopulated[i] = false;
	}
	//----------------------------------------------------------------------------
}
//----------------------------------------------------------------------------
