/*
 * Runs the play screen of a shooting game whose targets are the animal kinds listed in
 * animalFiles. It loads stage, animal and interface resources, advances aiming, the round timer,
 * shots and menus once per frame in d(), and draws the scene and overlays in a(Graphics). The
 * round state in a_5.a_4 (the STATE_ values) and the overlay mode (the MODE_ values) decide which
 * input d() reads and what a(Graphics) draws. Arcade rounds start in h(), which picks a location
 * from the tables the constructor parsed, loads the level through a_5(int) and places animals
 * through j(); career counts come from other objects. World positions are 16.16 values that
 * project() maps to pixels with the camera built in setupCamera, and the hit test a(int, int)
 * relies on the draw order that sortDrawOrder fills while painting.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.b.a_2;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The class listens to its own menus: the constructor stores this instance in pauseMenu.a_4 and
 * optionsMenu.a_4, and a(e, d) acts on the menu and item it receives. Instance fields hold
 * per-round drawing and hit state, while menus, resources and round tables are static and shared
 * with other classes through the public fields.
 */
public class GameScreen extends com.dorbeno.j2me.lib.b.b.e implements com.dorbeno.j2me.lib.b.c.a {
	/**
	 * Overlay mode kept in mode. MODE_GAME means no overlay, so a_4() is false and gameplay
	 * updates run; MODE_PAUSE draws and steers activeMenu; MODE_POPUP is entered from
	 * c_3(STATE_MESSAGE) and keeps the blink and the popup animation going. Drawing and status
	 * checks also exclude MODE_SHOP.
	 */
	private static final int MODE_GAME = 0;
	private static final int MODE_PAUSE = 1;
	private static final int MODE_SHOP = 2;
	private static final int MODE_POPUP = 3;

	/**
	 * Compared against i.f_5; any other value takes the else branches, for example j() then calls
	 * a_5.c_4(9) instead of building counts.
	 */
	private static final int PLAY_ARCADE = 0;
	private static final int PLAY_CAREER = 1;

	/**
	 * Round states kept in a_5.a_4 and passed to c_3(int). d() reads input differently for each,
	 * and a(Graphics) draws the crosshair and gun only in STATE_PLAYING.
	 */
	private static final int STATE_SETUP = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_PLAYING = 2;
	private static final int STATE_OVER = 3;
	private static final int STATE_MESSAGE = 4;

	/**
	 * Shared round object, replaced each time the constructor runs; the static methods of this
	 * class read it, so a GameScreen must exist before they are called.
	 */
	public static e a_5;
	/**
	 * One animated sprite per live slot, rebuilt by j() with a_5.c_2 entries; later slots of a
	 * kind copy the first sprite of that kind.
	 */
	d[] a_6 = null;

	/**
	 * Per-slot animation speed factor in 16.16: j() sets 65536, so d() passes the frame time
	 * unchanged to a_6[idx].a_4, while 32768 would halve it. b_3 keeps what that call returned.
	 * These arrays, like labels and drawOrder, hold 15 slots, so a_5.c_2 must stay at or below 15.
	 */
	public int[] a_7 = new int[15];
	public int[] b_3 = new int[15];

	/**
	 * Score popups written by a(int, boolean), such as "+150 X3", with labelAlpha set to 65536 at
	 * the same time.
	 */
	private String[] labels = new String[15];

	private int[] labelAlpha = new int[15];

	/**
	 * Scenery mask read by loadMask; hitScenery reads one entry per cellSize by cellSize block of
	 * a frame image.
	 */
	private com.dorbeno.j2me.lib.c.c mask = null;

	private int cellSize = 1;

	/**
	 * Four times e.i; the foreground is shifted across the part of this width beyond e.i as the
	 * aim moves sideways.
	 */
	private static int paddedWidth = com.dorbeno.j2me.lib.a.e.i << 2;
	/**
	 * horizonBase minus screenHeight, taken in 16.16 and scaled by the tilt term, is the vertical
	 * shift that project(), drawBackdrop and a_5(int) apply, so aiming up or down moves the whole
	 * scene together.
	 */
	private static int horizonBase = com.dorbeno.j2me.lib.a.e.j + com.dorbeno.j2me.lib.a.e.c(80);
	/**
	 * One entry per stage index, passed through e.c before the horizon image is placed above the
	 * ground.
	 */
	private static final int[] HORIZON_OFFSETS = { 150, 148, 134, 114 };
	/**
	 * Per-stage amount added to scrollPos on every paint, so the horizon drifts even while the aim
	 * is still.
	 */
	private static final int[] PARALLAX_SPEED = { com.dorbeno.j2me.lib.sys.b.a("0.5"),
			com.dorbeno.j2me.lib.sys.b.a("0.5"), com.dorbeno.j2me.lib.sys.b.a("0.5"),
			com.dorbeno.j2me.lib.sys.b.a("0.5") };

	/**
	 * Folder tables indexed by stageIndex 0 to 3. Stages reuse each other's art where a folder
	 * repeats, for example stage 3 takes its ground from "/forest"; loadLayers falls back to
	 * "/plains-horizon.png" and "/river-foreground.png" when a horizon or foreground frame is
	 * missing.
	 */
	private static String[] BG_FOLDERS = { "/plains", "/river", "/forest", "/mountain" };

	private static String[] GROUND_FOLDERS = { "/plains", "/river", "/forest", "/forest" };

	private static String[] FG_FOLDERS = { "/river", "/river", "/forest", "/mountain" };

	private static String[] HORIZON_FOLDERS = { "/plains", "/plains", "/forest", "/mountain" };

	private static String[] levelDirs = { "/plains", "/river", "/forest", "/mountain" };

	private static String deerName = "deer";
	private static String boarName = "boar";
	private static String bearMidName = "bearmid";
	private static String cougarMidName = "cougarmid";
	private static String hintLine1 = "", hintLine2 = "";

	/**
	 * Art files per kind 0 to 9 and per depth band 0 (near), 1 (mid) and 2 (far); null means the
	 * kind has no art in that band. a(int) and b(int) return the first and last non-null band.
	 * Kinds 0, 6 and 9 are loaded through the deer row in j(), and row 6 names "deermid" in its
	 * near column, which j() covers by pointing animalRes[6][0] at the mid deer resource.
	 */
	private static String[][] animalFiles = {
			{ deerName, "deermid", null },
			{ null, bearMidName, "bearfar" },
			{ null, "wolfmid", null },
			{ null, cougarMidName, "cougarfar" },
			{ boarName, "boarmid", null },
			{ "duck", null, null },
			{ "deermid", null, null },
			{ "pheasant", null, null },
			{ null, "eaglemid", null },
			{ deerName, "deermid", null } };
	/**
	 * Name given to the first sprite of each kind in j(); later sprites of that kind copy the
	 * first one instead.
	 */
	private static String[] animalNames = {
			"deer", "bear", "wolf", "cougar", "boar",
			"duck", "deer", "pheasant", "eagle", "stag"
	};
	/**
	 * 16.16 scale per kind and band applied in j() and b_4(int): 65536 draws full size, 32768
	 * half, and 0 appears only where animalFiles has no file.
	 */
	private static int[][] animalScales = {
			{ 65536, 32768, 0 },
			{ 0, 32768, com.dorbeno.j2me.lib.sys.b.a("0.25") },
			{ 0, 32768, 0 },
			{ 0, 32768, com.dorbeno.j2me.lib.sys.b.a("0.25") },
			{ 65536, 32768, 0 },
			{ 65536, 0, 0 },
			{ 32768, 0, 0 },
			{ 65536, 0, 0 },
			{ 0, 32768, 0 },
			{ 65536, 32768, 0 }
	};

	// Far limits of the near, mid and far depth bands.
	public static final int[] c_3 = { 1048576, 2621440, 5242880 };

	/**
	 * Scenery frame numbers per level GameApp.e_3 (16 rows, levels 0 to 15) and per band;
	 * spritePositions holds the matching horizontal positions, so each of its rows needs at least
	 * as many entries as the ids row.
	 */
	private static final int[][][] spriteIds = {
			{ { 1, 0, 1, 1 }, { 0, 3, 2, 3 }, { 0, 2, 0, 2 } },
			{ { 0, 0 }, { 0, 3, 1, 1, 1 }, { 0, 0, 1, 0 } },
			{ { 0, 1 }, { 0, 3, 0 }, { 0, 0, 0, 2 } },
			{ { 0, 1 }, { 0, 3, 0 }, { 0, 0, 0, 2 } },
			{ { 1, 0, 1, 1 }, { 0, 3, 2, 3, 1 }, { 0, 2, 0, 1, 2 } },
			{ { 0, 0, 0 }, { 0, 3, 1, 1 }, { 0, 0, 1, 0, 1 } },
			{ { 0, 1 }, { 0, 3, 0 }, { 0, 0, 0, 1, 2 } },
			{ { 0, 1 }, { 0, 3, 0 }, { 0, 0, 0, 1, 2 } },
			{ { 2, 1, 1 }, { 0, 3, 0, 3, 0, 3 }, { 0, 3, 0, 3, 0 } },
			{ { 2, 1, 1 }, { 0, 3, 0, 3, 0, 3 }, { 0, 3, 0, 3, 0 } },
			{ { 2, 1, 1 }, { 0, 3, 0, 3, 0, 3 }, { 0, 3, 0, 3, 0 } },
			{ { 2, 1, 1 }, { 0, 3, 0, 3, 0, 3 }, { 0, 3, 0, 3, 0 } },
			{ { 1, 1, 1, 1 }, { 2, 0, 3, 1, 0 }, { 0, 2, 0, 2, 0, 3 } },
			{ { 1, 1, 1 }, { 0, 0, 1, 3 }, { 0, 2, 0, 2, 0, 1, 3 } },
			{ { 0, 1, 0, 0 }, { 3, 1, 2, 1, 3, 2 }, { 3, 1, 2, 1, 3 } },
			{ { 0, 1, 0, 0 }, { 3, 1, 2, 1, 3, 2 }, { 3, 1, 2, 1, 3 } }
	};
	/**
	 * Horizontal positions on a 0 to 640 scale. a_5(int) turns each into pos*65536/640 and then
	 * into a world x across the visible width at the band depth: 320 gives 32768, which lands at
	 * width/2 - width/2 = 0, the centre, while 0 lands on the left edge and 640 on the right. Each
	 * row is in ascending order, which a(int, int[], int) needs.
	 */
	private static final int[][][] spritePositions = {
			{ { 30, 170, 270, 550 }, { -30, 180, 300, 530 }, { 20, 220, 300, 400 } },
			{ { -10, 230 }, { -30, 64, 280, 530, 600 }, { 20, 220, 300, 400 } },
			{ { 160, 440 }, { 50, 200, 600 }, { 20, 220, 300, 320 } },
			{ { 160, 440 }, { 50, 200, 600 }, { 20, 220, 300, 320 } },
			{ { 30, 170, 270, 550 }, { -30, 180, 300, 530, 600 }, { 20, 220, 300, 400, 500 } },
			{ { -10, 230, 440 }, { -30, 64, 280, 530 }, { 20, 220, 300, 400, 500 } },
			{ { 160, 440 }, { 50, 200, 600 }, { 20, 220, 300, 320, 560 } },
			{ { 160, 440 }, { 50, 200, 600 }, { 20, 220, 300, 320, 560 } },
			{ { -10, 160, 440 }, { -30, 151, 250, 420, 500, 600 }, { 20, 135, 220, 450, 620 } },
			{ { -10, 160, 440 }, { -30, 151, 250, 420, 500, 600 }, { 20, 135, 220, 450, 620 } },
			{ { -10, 160, 440 }, { -30, 151, 250, 420, 500, 600 }, { 20, 135, 220, 450, 620 } },
			{ { -10, 160, 440 }, { -30, 151, 250, 420, 500, 600 }, { 20, 135, 220, 450, 620 } },
			{ { 30, 150, 360, 600 }, { -10, 74, 180, 430, 600 }, { 20, 100, 220, 220, 350, 560 } },
			{ { -10, 160, 440 }, { 30, 320, 500, 600 }, { 20, 100, 220, 220, 350, 500, 560 } },
			{ { 40, 190, 400, 550 }, { -5, 80, 180, 250, 480, 600 }, { 20, 220, 350, 500, 560 } },
			{ { 40, 190, 400, 550 }, { -5, 80, 180, 250, 480, 600 }, { 20, 220, 350, 500, 560 } }
	};

	/**
	 * Arcade points per kind, multiplied by a_5.e_5 in a(int, boolean).
	 */
	private static short[] killScores = { 100, 100, 150, 180, 80, 250, 100, 200, 250, 100 };

	/**
	 * World boxes of scenery per band, each holding x, depth and 0, filled by a_5(int); a null
	 * band has no scenery.
	 */
	private static int[][][] sceneryPos = new int[3][][];
	/**
	 * Decoration data used only when stageIndex is 2, as drawLayer checks first. Bands 1 and 2
	 * decorate frames 0 and 3; decorationOffsets[stage][band][frame] lists the offsets at which
	 * decorationFrames[stage][band] is drawn over that frame.
	 */
	private static int[][][] decoratedFrames = {
			null, null,
			{ null, { 0, 3 }, { 0, 3 } },
			null };

	private static int[][][][][] decorationOffsets = {
			null, null,
			{
					null,
					{ { { 39, 4 }, { 160, -20 } }, null, null, { { 60, 30 } } },
					{ { { 0, 78 }, { 80, -20 } }, null, null, { { -20, 30 } } } },
			null
	};
	private static int[][] decorationFrames = { null, null, { -1, 4, 4 }, null };

	/**
	 * stageRes is replaced per stage in a_5(int); gameRes and menuRes are loaded once by the
	 * constructor, menuRes is released in f(), and c() calls b() on both.
	 */
	private static com.dorbeno.j2me.lib.a.b stageRes;
	private static com.dorbeno.j2me.lib.a.b gameRes;
	private static com.dorbeno.j2me.lib.a.b menuRes;
	private static a_2 fontTitle;
	private static a_2 fontLabel = null;

	/**
	 * Loaded lazily by j() and kept across rounds; c() and f() call b() and a() on every non-null
	 * entry. Rows 6 and 9 can point at the same objects as row 0.
	 */
	private com.dorbeno.j2me.lib.a.b[][] animalRes = new com.dorbeno.j2me.lib.a.b[10][3];

	/**
	 * Layer slots: 0 horizon, 1 background, 2 ground and 6 foreground are loaded by loadLayers; 3,
	 * 4 and 5 are the far, mid and near scenery taken from stageRes and reached through
	 * layerForBand.
	 */
	private static com.dorbeno.j2me.lib.a.a[] layers = new com.dorbeno.j2me.lib.a.a[7];

	private static com.dorbeno.j2me.lib.a.a gunSprite;

	private static com.dorbeno.j2me.lib.a.a crosshair;

	private static com.dorbeno.j2me.lib.a.a menuIcons;

	private static com.dorbeno.j2me.lib.a.a pauseSprite;

	private static com.dorbeno.j2me.lib.a.a animalIcons;

	public static com.dorbeno.j2me.lib.a.a a_19;

	private static Image gunCaseImage;

	private static com.dorbeno.j2me.lib.a.a[] upgradeIcons = new com.dorbeno.j2me.lib.a.a[8];

	/**
	 * Layout for the round text: showDefaultMenu and c_3 configure its five entries with panel.a
	 * and place textWindow and the column windows in it. textWindow and panel share the box the
	 * constructor sets.
	 */
	private static com.dorbeno.j2me.lib.b.b.c panel = new com.dorbeno.j2me.lib.b.b.c(5);
	private static com.dorbeno.j2me.lib.b.b.f textWindow = new com.dorbeno.j2me.lib.b.b.f();
	private static com.dorbeno.j2me.lib.b.b.f[] smallWindows = new com.dorbeno.j2me.lib.b.b.f[2];
	private static com.dorbeno.j2me.lib.b.b.f[] columnWindows = new com.dorbeno.j2me.lib.b.b.f[3];

	/**
	 * bobPhase advances by frame time and wraps at 0x40000; recoilOffset holds the gun offset
	 * computed at the last paint and is added to the muzzle flash height of the next shot.
	 */
	private int bobPhase = 0;
	private int recoilOffset = 0;
	private int swayPhase = 0;
	/**
	 * currentAim moves toward targetAim by the frame time each frame and scales the crosshair
	 * sway; targetAim is e.b(weapon) right after a shot (useAltAim) and e.a(weapon) otherwise.
	 */
	private int currentAim = 0;
	private int targetAim = 0;
	private boolean useAltAim = false;
	/**
	 * aimPos[1] is capped at tiltLimit; above tiltThreshold the gun sinks by up to gunDrop pixels.
	 */
	private static final int tiltThreshold = com.dorbeno.j2me.lib.sys.b.a("0.5");
	private static final int tiltLimit = com.dorbeno.j2me.lib.sys.b.a("0.75");
	private static final int gunDrop = com.dorbeno.j2me.lib.a.e.c(60);

	/**
	 * Menu currently shown while paused, set by a(e, boolean).
	 */
	private static com.dorbeno.j2me.lib.b.b.b activeMenu = null;
	private static com.dorbeno.j2me.lib.b.b.b pauseMenu = new com.dorbeno.j2me.lib.b.b.b();
	private static com.dorbeno.j2me.lib.b.c.d pauseTitle = new com.dorbeno.j2me.lib.b.c.d(false);
	private static com.dorbeno.j2me.lib.b.c.d resumeItem = new com.dorbeno.j2me.lib.b.c.d(true);
	private static com.dorbeno.j2me.lib.b.c.d optionsItem = new com.dorbeno.j2me.lib.b.c.d(true);
	private static com.dorbeno.j2me.lib.b.c.d quitItem = new com.dorbeno.j2me.lib.b.c.d(true);
	private static com.dorbeno.j2me.lib.b.c.d cheatItem = new com.dorbeno.j2me.lib.b.c.d(true);
	private static com.dorbeno.j2me.lib.b.b.b optionsMenu = new com.dorbeno.j2me.lib.b.b.b();
	private static com.dorbeno.j2me.lib.b.c.d optionsTitle = new com.dorbeno.j2me.lib.b.c.d(false);
	private static com.dorbeno.j2me.lib.b.c.d backItem = new com.dorbeno.j2me.lib.b.c.d(true);
	private static com.dorbeno.j2me.lib.b.c.d helpItem = new com.dorbeno.j2me.lib.b.c.d(true);

	/**
	 * Static, so the overlay mode outlives a screen instance.
	 */
	private static int mode = MODE_GAME;
	/**
	 * Grows by frame time while an overlay is up, capped at 16384.
	 */
	private static int fadeTime = 0;
	/**
	 * Set by a(String, boolean); while true, STATE_MESSAGE waits for the e.a(32768) check to quit
	 * or the e.a(65536) check to resume.
	 */
	private static boolean confirmingQuit = false;
	/**
	 * Number of kill slots shown: 5 only sizes killTypes and the other slot tables at class load;
	 * g() sets 1 for career and h() sets 3 for arcade.
	 */
	private static int slotCount = 5;
	/**
	 * Arcade tables from /arcademode.bin, indexed by location d_10: locations maps it to a level,
	 * killTypes[slot] gives the kind shown in each slot, and timeSecs, dontKillTypes,
	 * penaltyPoints and clipsPerKill are stored alongside.
	 */
	private static byte[] locations = null;
	private static byte[][] killTypes = new byte[slotCount][];
	private static byte[][] dontKillTypes = new byte[slotCount][];
	private static short[][] penaltyPoints = new short[slotCount][];
	private static short[][] clipsPerKill = new short[slotCount][];
	/**
	 * Arcade population from /arcadepopulation.bin, five entries per location: the kind (10 means
	 * no entry), the guaranteed minimum, and the chance threshold j() uses for one extra animal.
	 */
	private static short[] timeSecs = null;
	private static short[] populationTotals = null;
	private static byte[][] populationTypes = new byte[5][];
	private static short[][] populationChances = new short[5][];
	private static short[][] populationMins = new short[5][];
	public static int a_29 = 0;
	/**
	 * Round result read by c_3(STATE_OVER) in career play: 0 when a kill leaves h.a(d_11) true
	 * with time left or from the pause cheat item, 1 when the timer runs out, 2 when a(int,
	 * boolean) ends the round through h.a_8, and 3 from p().
	 */
	public static int b_19 = 0;
	/**
	 * m() adds Application.a_7 to blinkTimer and flips blinkOn each time it passes blinkPeriod.
	 */
	private static int blinkTimer = 0;
	private static int blinkPeriod = 500;
	private static boolean blinkOn = false;

	private static int screenWidth;
	private static int screenHeight;

	private static com.dorbeno.j2me.lib.c.a textStyle;

	/**
	 * Smallest popup height, set in the constructor from willySprite when present.
	 */
	private static int minPopupHeight = 0;
	private static int popupMargin = 0;
	/**
	 * Shot effect helper created in the constructor; if creation throws, a_30 keeps its previous
	 * value.
	 */
	public static b a_30;

	/**
	 * Stays -1 until a_5(int) or c() sets it; loadLayers indexes the folder tables with it.
	 */
	private int stageIndex = -1;

	/**
	 * Round timer in milliseconds, as the m:ss display divides it by 1000: h() sets 180000, shown
	 * as 3:00, and starting play from setup or a message sets 120000, shown as 2:00.
	 */
	public static int c_13;
	/**
	 * d_10 is the arcade location, e_7 the arcade score, f_7 the number of kills and d_11 the
	 * kills per kind.
	 */
	public static int d_10 = 0;
	public static int e_7 = 0;
	public static int f_7 = 0;
	public static int[] d_11 = new int[10];
	/**
	 * Makes the next paint fill the screen white once.
	 */
	private static boolean flashWhite = false;
	/**
	 * Widest of the four weapon names e.a_4(0..3) in font b_9, measured by e().
	 */
	private int highWidth = 0;
	/**
	 * Set by g() for a new career game so the next a_5(int) copies the chosen weapon once, then
	 * cleared.
	 */
	public static boolean a_31 = false;
	/**
	 * Per-kind spawn counts built by j() in arcade play.
	 */
	private static int[] typeCounts = new int[10];
	private static int[][] viewMatrix = new int[4][4];
	private static int[][] projectionMatrix = new int[4][4];
	private static int cameraFov = com.dorbeno.j2me.lib.sys.b.a("0.75");
	/**
	 * -1 until setupCamera sets 0; c(int) indexes d.a_5 with it, so c must not run before the
	 * constructor has called setupCamera.
	 */
	private static int cameraIndex = -1;
	/**
	 * Set when the aim moves sideways; the next game paint rebuilds the camera through setupCamera
	 * and clears it.
	 */
	private static boolean needCamReset = false;
	private static int[] cameraEye = new int[3];
	private static int[] cameraTarget = new int[3];
	private static int[] camFrom = new int[3];
	private static int[] camTo = new int[3];
	private int lastLevel = 0;
	private static int[] scratchVec = new int[4];
	private boolean showCrosshair = true;
	private boolean playedAlarm = false;
	/**
	 * Subtracted from c_13 and toastTimer each frame; it is assigned outside this class.
	 */
	public static int g_6;
	private static int[] spriteWorld = new int[3];
	/**
	 * Hit results of a(int, int): h_5 is -1 for nothing, 0 for an animal and 1 for scenery; i_3 is
	 * the slot or scenery index, j_3 the band, and k_3 the part found or 999 when the second test
	 * on e.c_5's part succeeds.
	 */
	public static int h_5 = -1;
	public static int i_3 = -1;
	public static int j_3 = -1;
	public static int k_3 = -1;
	private boolean birdHit = false;
	/**
	 * y of the centred status line; a(Graphics) moves it above the menu bar on the weapon screen.
	 */
	private static int bottomY;
	/**
	 * Hint timer: a(String, String) sets 131072; d() lowers it by frame time while playing, and by
	 * one per frame once h.a(d_11) holds, ending the round when it runs out. While it is above
	 * zero the two hint lines are drawn.
	 */
	public static int l_2 = 0;
	private static String statusA;
	private static String statusB;
	private static int timerX = com.dorbeno.j2me.lib.a.e.b(10);
	private static int timerY = com.dorbeno.j2me.lib.a.e.c(10);
	/**
	 * Arcade score line; null in other modes.
	 */
	private String scoreText = null;
	private int scoreX;
	private String[] slotLabels = new String[slotCount];
	private int[] slotLabelWidths = new int[slotCount];
	/**
	 * drawOrder lists slot indices sorted by projected depth and is filled by sortDrawOrder on
	 * every game paint; a(int, int) walks it backwards, so hit testing follows the last painted
	 * order.
	 */
	private int[] spritePos = new int[3];
	private int[] drawOrder = new int[15];
	private int[] depthKeys = new int[15];
	/**
	 * Horizon scroll offset in 16.16 pixels, wrapped in drawBackdrop.
	 */
	private static int scrollPos = 0;
	/**
	 * bandHeights are the pixel heights of five ground strips and bandDepths the six world depths
	 * bounding them, both filled by computeBands.
	 */
	private static int[] bandHeights = new int[5];
	private static int[] bandDepths = new int[6];
	private static int[] tmpCoord = new int[3];
	private static int[] tmpCoordB = new int[3];
	private static int[] projected = new int[3];
	private static int[] spriteProjected = new int[3];
	/**
	 * aimPos holds the aim as 16.16 fractions of the screen, x in 0..65536 and y in 0..tiltLimit;
	 * aimVel is its velocity and aimIdle how long aim input has been held. crosshairPos adds the
	 * sway, and aimX and aimY copy aimPos for the camera and tilt.
	 */
	private static int[] aimPos = new int[2];
	private static int[] aimVel = new int[2];
	private static int aimIdle;
	private static int[] crosshairPos = new int[2];
	private static int aimX = 32768;
	private static int aimY = 32768;
	private static final int idleThreshold = com.dorbeno.j2me.lib.sys.b.a("0.10");
	private static final int velocityThreshold = com.dorbeno.j2me.lib.sys.b.a("0.1");
	private static int pauseOffsetX = com.dorbeno.j2me.lib.a.e.b(5);
	private static int pauseOffsetY = com.dorbeno.j2me.lib.a.e.b(5);
	/**
	 * Upgrade levels by upgradeIndex 0 to 6: entry 0 counts charges (five per purchase, one used
	 * by the e.b_4(4096) check in career play), entry 1 is bought once, and entries 2 to 6 rise
	 * from 0 to 3.
	 */
	public static short[] a_32 = { 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Base star cost; for entries 2 and up the cost becomes 5 at level 1 and 7 at level 2.
	 */
	private static short[] upgradeCost = { 5, 5, 3, 3, 3, 3, 3 };
	private static int upgradeIndex = 0;
	private static int upgradeCount = 0;
	/**
	 * Shop box geometry; shopX starts at e.i, past the right edge, and drawUpgradeShop slides it
	 * left.
	 */
	private int shopWidth = com.dorbeno.j2me.lib.a.e.i - com.dorbeno.j2me.lib.a.e.i / 4;
	private int shopHeight = com.dorbeno.j2me.lib.a.e.j - com.dorbeno.j2me.lib.a.e.j / 3;
	private int shopX = com.dorbeno.j2me.lib.a.e.i;
	private int shopY = com.dorbeno.j2me.lib.a.e.j / 2 - shopHeight / 2;
	/**
	 * Set to 4000 by showToast and lowered by g_6 per paint; pause, menu and shop input in d()
	 * waits for it to reach zero.
	 */
	private int toastTimer = 0;
	private com.dorbeno.j2me.lib.b.b.f toast = new com.dorbeno.j2me.lib.b.b.f();
	private static com.dorbeno.j2me.lib.b.b.f popupWindow;
	private static com.dorbeno.j2me.lib.a.a willySprite = null;
	private static com.dorbeno.j2me.lib.a.a menuBar = null;
	private static int barPad = 8;
	/**
	 * Vertical jitter for the hint lines; bounceIdx advances one step per paint and stops on the
	 * last entry, 0.
	 */
	private int[] bounceOffsets = { -10, 9, -8, 7, -6, 5, -3, 4, -1, 2, -1, 1, -1, 1, -1, 1, 0, 0 };
	private static int bounceIdx = 0;

	static {
		// Text ids 240 to 247 and 248 to 254 appear here in the same order as drawUpgradeShop's
		// name and description switches for upgradeIndex 0 to 6.
		String[] upgradeNames = { com.dorbeno.j2me.lib.c.b.a_5(240) + "", com.dorbeno.j2me.lib.c.b.a_5(242) + "",
				com.dorbeno.j2me.lib.c.b.a_5(245) + "", com.dorbeno.j2me.lib.c.b.a_5(246) + "",
				com.dorbeno.j2me.lib.c.b.a_5(243) + "", com.dorbeno.j2me.lib.c.b.a_5(247) + "",
				com.dorbeno.j2me.lib.c.b.a_5(244) + "" };
		String[] upgradeTexts = { com.dorbeno.j2me.lib.c.b.a_5(248) + "", com.dorbeno.j2me.lib.c.b.a_5(249) + "",
				com.dorbeno.j2me.lib.c.b.a_5(252) + "", com.dorbeno.j2me.lib.c.b.a_5(253) + "",
				com.dorbeno.j2me.lib.c.b.a_5(250) + "", com.dorbeno.j2me.lib.c.b.a_5(254) + "",
				com.dorbeno.j2me.lib.c.b.a_5(251) + "" };
		String[] upgradeExtras = { com.dorbeno.j2me.lib.c.b.a_5(259) + "", com.dorbeno.j2me.lib.c.b.a_5(260) + "",
				com.dorbeno.j2me.lib.c.b.a_5(263) + "", com.dorbeno.j2me.lib.c.b.a_5(264) + "",
				com.dorbeno.j2me.lib.c.b.a_5(261) + "", com.dorbeno.j2me.lib.c.b.a_5(265) + "",
				com.dorbeno.j2me.lib.c.b.a_5(262) + "" };
	}

	/**
	 * True whenever an overlay mode is set; d() then stops sprite animation, the round object's
	 * c_2() step and the effect update.
	 */
	public static boolean a_4() {
		if (mode != MODE_GAME)
			return true;
		else
			return false;
	}

	public final void b() {

	}

	/**
	 * Reopens the screen after f(): calls l(), forces stageIndex to 0 when no level was loaded so
	 * loadLayers can index its tables, reloads the layer images f() dropped, and calls b() on
	 * every resource. When paused, the pause menu is laid out again.
	 */
	public final void c() {
		l();
		if (this.stageIndex < 0)
			this.stageIndex = 0;
		gameRes.b();
		loadLayers();

		if (stageRes != null)
			stageRes.b();
		menuRes.b();
		b.c();

		for (int kind = 0; kind < 10; kind++)
			for (int band = 0; band < 3; band++)
				if (this.animalRes[kind][band] != null)
					this.animalRes[kind][band].b();

		if (mode == MODE_PAUSE) {
			pauseMenu.e();
			pauseMenu.b();
		}
		Application.a("After gameScreen open");
	}

	/**
	 * Releases what c() restores: layers 0, 1, 2 and 6 are dropped so loadLayers loads them again,
	 * and a() is called on the stage, menu, b and animal resources. Scenery layers 3 to 5 stay
	 * referenced. An exception is printed and the rest of the release is skipped.
	 */
	public final void f() {
		try {
			layers[0] = null;
			layers[1] = null;
			layers[2] = null;
			layers[6] = null;
			if (stageRes != null)
				stageRes.a();
			menuRes.a();
			b.b();

			for (int kind = 0; kind < 10; kind++)
				for (int band = 0; band < 3; band++)
					if (this.animalRes[kind][band] != null)
						this.animalRes[kind][band].a();

		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	/**
	 * Order matters: the round object is created first, the camera table is loaded and scaled
	 * before setupCamera(0) builds the matrices that c(int) and project() use, and menu items are
	 * added before a(menu) measures them.
	 */
	public GameScreen() {
		super((byte) 0);
		screenWidth = com.dorbeno.j2me.lib.a.e.i;
		screenHeight = com.dorbeno.j2me.lib.a.e.j;
		textStyle = com.dorbeno.j2me.lib.a.e.b_3;
		Application.f();

		a_5 = new e();

		Application.f();
		e();

		gameRes = new com.dorbeno.j2me.lib.a.b("/game.is", false);
		menuRes = new com.dorbeno.j2me.lib.a.b("/menubar.is", false);

		fontTitle = com.dorbeno.j2me.lib.b.b.d.a_16;
		fontLabel = com.dorbeno.j2me.lib.b.b.d.b_9;

		menuIcons = gameRes.a_4("gameicon");
		pauseSprite = gameRes.a_4("pausemenu");
		gameRes.a_4("WeaponIcon");
		animalIcons = gameRes.a_4("AnimalIcon");
		upgradeIcons[0] = gameRes.a_4("ug-flashbang");
		upgradeIcons[1] = gameRes.a_4("ug-camoflage");
		upgradeIcons[2] = gameRes.a_4("ug-rifle-grip");
		upgradeIcons[3] = gameRes.a_4("ug-shotgun-grip");
		upgradeIcons[4] = gameRes.a_4("ug-shotgun-reload");
		upgradeIcons[5] = gameRes.a_4("ug-crossbow-grip");
		upgradeIcons[6] = gameRes.a_4("ug-crossbow-range");
		a_19 = gameRes.a_4("iconstar");
		willySprite = gameRes.a_4("willy");
		gunCaseImage = com.dorbeno.j2me.lib.a.b.a("/guncase.png");
		// The status line sits two menu icon heights and one text line above the bottom.
		bottomY = screenHeight - (menuIcons.b(0) << 1) - fontLabel.a();
		textWindow.a_5 = 3;
		// textWindow and panel share one box: a_3.b is one text line from the top, a_3.d reaches
		// down to bottomY, and a_3.a and a_3.c give a left margin of screenWidth/24 and a width of
		// 11/12 of the screen. Example: on 240 pixels that is x 10 and width 220.
		textWindow.a_3.b = panel.a_3.b = fontLabel.a();
		textWindow.a_3.d = panel.a_3.d = (short) (bottomY - textWindow.a_3.b);
		textWindow.a_3.a = panel.a_3.a = (short) (screenWidth / 24);
		textWindow.a_3.c = panel.a_3.c = (short) (screenWidth * 11 / 12);
		menuBar = menuRes.a_4("menubar");
		popupMargin = com.dorbeno.j2me.lib.a.e.c(8);
		if (willySprite != null) {
			minPopupHeight = willySprite.b(0) + com.dorbeno.j2me.lib.b.b.d.b_9.a() + (popupMargin << 1);
		} else
			minPopupHeight = com.dorbeno.j2me.lib.b.b.d.b_9.a() + (popupMargin << 1);
		popupWindow = new com.dorbeno.j2me.lib.b.b.f();
		popupWindow.a_5 = 3;
		popupWindow.a_3.c = (short) com.dorbeno.j2me.lib.a.e.b(160);

		for (int idx = 0; idx < 2; idx++)
			smallWindows[idx] = new com.dorbeno.j2me.lib.b.b.f();
		for (int idx = 0; idx < 3; idx++) {
			columnWindows[idx] = new com.dorbeno.j2me.lib.b.b.f();
		}

		// Reads /cameras.bin and scales each of the returned number of d.a_5 entries by factor
		// with a 16.16 multiply, before any projection is built.
		int cameraCount = com.dorbeno.j2me.lib.a.d.a("/cameras.bin", 0, 65536);

		int factor = com.dorbeno.j2me.lib.sys.b.a("1.32");
		for (int idx = 0; idx < cameraCount; idx++) {
			com.dorbeno.j2me.lib.a.d.a_5[idx] = ((com.dorbeno.j2me.lib.a.d.a_5[idx] ^ factor) & 0x8000000) != 0
					? -(int) ((long) -com.dorbeno.j2me.lib.a.d.a_5[idx] * factor >> 16)
					: (int) ((long) com.dorbeno.j2me.lib.a.d.a_5[idx] * factor >> 16);
		}
		setupCamera(0);
		k();

		// cheatItem is added last; its a_6 flag is set from e.e_3 each time the game pauses, and
		// a(menu) counts only items whose a_6 is false.
		cheatItem.a_5 = new com.dorbeno.j2me.lib.b.a.a(com.dorbeno.j2me.lib.b.b.d.b_9, "CHEAT: FORCE WIN");
		pauseMenu.a(pauseTitle);
		pauseMenu.a(resumeItem);
		pauseMenu.a(optionsItem);
		pauseMenu.a(quitItem);
		pauseMenu.a(cheatItem);
		// Full width; a(menu) later recentres it vertically from the measured height.
		pauseMenu.a_3.c = (short) screenWidth;
		pauseMenu.a_3.a = 0;
		pauseMenu.a_3.b = (short) ((screenHeight - pauseMenu.a_3.d) / 2);
		pauseMenu.a_4 = this;
		a(pauseMenu);
		pauseMenu.c();
		optionsMenu.a(optionsTitle);
		optionsMenu.a(backItem);
		optionsMenu.a(helpItem);
		optionsMenu.a_4 = this;
		a(optionsMenu);
		optionsMenu.c();

		try {
			a_30 = new b();
		} catch (Exception localException1) {

		}

		// Each bin yields a list of column names; v holds the columns, read by position idx into
		// byte or short arrays. Unknown names are skipped and a missing name leaves its table
		// null, which h(), j() and slotKind index directly, so the file must provide every column
		// they read.
		Vector v = new Vector();
		String[] sa = com.dorbeno.j2me.lib.c.a.a("/arcademode.bin", v);
		for (int idx = 0; idx < sa.length; idx++) {
			if (sa[idx].compareTo("Location") == 0) {
				locations = com.dorbeno.j2me.lib.c.a.a(v, idx);
				if (locations == null)
					;
			} else if (sa[idx].compareTo("TimeSecs") == 0) {
				timeSecs = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
				if (timeSecs == null)
					;
			} else if (sa[idx].compareTo("KillType1") == 0) {
				killTypes[0] = com.dorbeno.j2me.lib.c.a.a(v, idx);
				if (killTypes[0] == null)
					;
			} else if (sa[idx].compareTo("KillType2") == 0) {
				killTypes[1] = com.dorbeno.j2me.lib.c.a.a(v, idx);
				if (killTypes[1] == null)
					;
			} else if (sa[idx].compareTo("KillType3") == 0) {
				killTypes[2] = com.dorbeno.j2me.lib.c.a.a(v, idx);
				if (killTypes[2] == null)
					;
			} else if (sa[idx].compareTo("ClipsPerKill1") == 0) {
				clipsPerKill[0] = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
				if (clipsPerKill[0] == null)
					;
			} else if (sa[idx].compareTo("ClipsPerKill2") == 0) {
				clipsPerKill[1] = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
				if (clipsPerKill[1] == null)
					;
			} else if (sa[idx].compareTo("ClipsPerKill3") == 0) {
				clipsPerKill[2] = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
				if (clipsPerKill[2] == null)
					;
			} else if (sa[idx].compareTo("DontKillType1") == 0) {
				dontKillTypes[0] = com.dorbeno.j2me.lib.c.a.a(v, idx);
				if (dontKillTypes[0] == null)
					;
			} else if (sa[idx].compareTo("DontKillType2") == 0) {
				dontKillTypes[1] = com.dorbeno.j2me.lib.c.a.a(v, idx);
				if (dontKillTypes[1] == null)
					;
			} else if (sa[idx].compareTo("DontKillType3") == 0) {
				dontKillTypes[2] = com.dorbeno.j2me.lib.c.a.a(v, idx);
				if (dontKillTypes[2] == null)
					;
			} else if (sa[idx].compareTo("PenaltyPoints1") == 0) {
				penaltyPoints[0] = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
				if (penaltyPoints[0] == null)
					;
			} else if (sa[idx].compareTo("PenaltyPoints2") == 0) {
				penaltyPoints[1] = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
				if (penaltyPoints[1] == null)
					;
			} else if (sa[idx].compareTo("PenaltyPoints3") == 0) {
				penaltyPoints[2] = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
			}
		}
		v.removeAllElements();

		v = new Vector();
		// Population columns: five types with a chance and a minimum each, one value per location.
		sa = com.dorbeno.j2me.lib.c.a.a("/arcadepopulation.bin", v);
		for (int idx = 0; idx < sa.length; idx++) {
			if (sa[idx].compareTo("Total") == 0) {
				populationTotals = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
				if (populationTotals == null)
					;
			} else if (sa[idx].compareTo("Type1") == 0) {
				populationTypes[0] = com.dorbeno.j2me.lib.c.a.a(v, idx);
				if (populationTypes[0] == null)
					;
			} else if (sa[idx].compareTo("Type2") == 0) {
				populationTypes[1] = com.dorbeno.j2me.lib.c.a.a(v, idx);
				if (populationTypes[1] == null)
					;
			} else if (sa[idx].compareTo("Type3") == 0) {
				populationTypes[2] = com.dorbeno.j2me.lib.c.a.a(v, idx);
				if (populationTypes[2] == null)
					;
			} else if (sa[idx].compareTo("Type4") == 0) {
				populationTypes[3] = com.dorbeno.j2me.lib.c.a.a(v, idx);
				if (populationTypes[3] == null)
					;
			} else if (sa[idx].compareTo("Type5") == 0) {
				populationTypes[4] = com.dorbeno.j2me.lib.c.a.a(v, idx);
				if (populationTypes[4] == null)
					;
			} else if (sa[idx].compareTo("Chance1") == 0) {
				populationChances[0] = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
				if (populationChances[0] == null)
					;
			} else if (sa[idx].compareTo("Chance2") == 0) {
				populationChances[1] = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
				if (populationChances[1] == null)
					;
			} else if (sa[idx].compareTo("Chance3") == 0) {
				populationChances[2] = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
				if (populationChances[2] == null)
					;
			} else if (sa[idx].compareTo("Chance4") == 0) {
				populationChances[3] = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
				if (populationChances[3] == null)
					;
			} else if (sa[idx].compareTo("Chance5") == 0) {
				populationChances[4] = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
				if (populationChances[4] == null)
					;
			} else if (sa[idx].compareTo("Min1") == 0) {
				populationMins[0] = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
				if (populationMins[0] == null)
					;
			} else if (sa[idx].compareTo("Min2") == 0) {
				populationMins[1] = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
				if (populationMins[1] == null)
					;
			} else if (sa[idx].compareTo("Min3") == 0) {
				populationMins[2] = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
				if (populationMins[2] == null)
					;
			} else if (sa[idx].compareTo("Min4") == 0) {
				populationMins[3] = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
				if (populationMins[3] == null)
					;
			} else if (sa[idx].compareTo("Min5") == 0) {
				populationMins[4] = com.dorbeno.j2me.lib.c.a.a_4(v, idx);
			}
		}
		v.removeAllElements();
	}

	/**
	 * Measures each weapon name e.a_4(idx) for idx 0 to 3 in font b_9 and keeps the widest.
	 */
	public final void e() {
		highWidth = 0;
		for (int idx = 0; idx < 4; idx++) {
			short w;
			if ((w = com.dorbeno.j2me.lib.b.b.d.b_9.a_4(e.a_4(idx))) > highWidth) {
				highWidth = w;
			}
		}
	}

	/**
	 * Resets the round object and timer for a new career game; any non-arcade play sets a_31 so
	 * the next a_5(int) copies the chosen weapon. Career rounds show one kill slot.
	 */
	public static void g() {
		a_5.a();
		c_13 = 0;
		a_29 = 0;
		if (i.f_5 != PLAY_ARCADE) {
			a_31 = true;
			System.out.println("XXXXXXXXXXXXX  GameScreen.new CAREER Game   XXXXXXXXXXXXXXXX  campaign = "
					+ GameApp.d_4);
		}
		slotCount = 1;
	}

	/**
	 * Starts an arcade round: picks location d_10 with e.a(0, 5), resets score and flags, loads
	 * the level that locations gives for it, selects the weapon, enters STATE_READY and spawns
	 * animals through j(). The timer becomes 0 plus 180000, shown as 3:00. A failing a_5(int),
	 * such as with a null locations table, is printed and the remaining steps still run.
	 */
	public final void h() {
		d_10 = e.a(0, 5);
		a_5.a();
		c_13 = 0;
		a_29 = 0;
		a_31 = false;
		GameApp.e_2 = true;
		GameApp.i_2 = false;

		slotCount = 3;

		c_13 += 180000;
		GameApp.c_4 = 0;
		GameApp.d_4 = 0;
		try {
			a_5(locations[d_10]);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		e_7 = 0;
		for (int idx = 0; idx < 15; idx++)
			labels[idx] = "";
		selectWeapon();
		a_5.b_4(STATE_READY);
		j();
	}

	private static boolean isRoundOver() {
		if (a_5.a_4 == STATE_OVER)
			return true;
		return false;
	}

	public static void i() {
		a_5.a_4 = STATE_OVER;
	}

	/**
	 * Band of a world position by its depth pos[1]: the first band whose limit in c_3 is not
	 * exceeded. Example: 2000000 is above 1048576 but within 2621440, so band 1. Depths past the
	 * last limit fall back to band 0.
	 */
	public static int a(int[] pos) {
		for (int band = 0; band < 3; band++)
			if (pos[1] <= c_3[band])
				return band;
		return 0;
	}

	public static int a(int kind) {
		for (int band = 0; band < 3; band++)
			if (animalFiles[kind][band] != null)
				return band;
		return -1;
	}

	public static int b(int kind) {
		for (int band = 2; band >= 0; band--)
			if (animalFiles[kind][band] != null)
				return band;
		return -1;
	}

	/**
	 * Prepares a level: clears counters in arcade or passes h.a_6() to a(int, boolean) with killed
	 * false in career, maps the level to a stage, reloads the stage resources, lays out scenery,
	 * loads the mask and ground strips, then centres the aim and rebuilds the camera.
	 */
	public final void a_5(int level) {
		if (i.f_5 == PLAY_ARCADE) {
			f_7 = 0;
			for (int idx = 0; idx < d_11.length; idx++)
				d_11[idx] = 0;
		} else {
			a(h.a_6(), false);
		}
		e_7 = 0;
		scoreText = null;
		for (int idx = 0; idx < slotCount; idx++) {
			slotLabels[idx] = null;
		}
		refreshLabels();

		lastLevel = GameApp.e_3;
		try {
			if (i.f_5 == PLAY_ARCADE) {
				GameApp.e_3 = level;
			}
			int stage;
			// Four consecutive levels per stage, in levelDirs order: 0 to 3 plains, 4 to 7 river,
			// 8 to 11 forest, 12 to 15 mountain. Any other level gives -1; the levelDirs lookup
			// below then throws, the empty catch skips the rest of the loading, and only the steps
			// after the catch run.
			switch (level) {
				case 0:
				case 1:
				case 2:
				case 3:
					stage = 0;
					break;
				case 4:
				case 5:
				case 6:
				case 7:
					stage = 1;
					break;
				case 8:
				case 9:
				case 10:
				case 11:
					stage = 2;
					break;
				case 12:
				case 13:
				case 14:
				case 15:
					stage = 3;
					break;
				default:
					stage = -1;
					break;
			}
			this.stageIndex = stage;
			stageRes = null;
			layers[0] = null;
			layers[1] = null;
			layers[2] = null;
			layers[6] = null;
			layers[3] = null;
			layers[4] = null;
			layers[5] = null;
			// Old stage references are cleared and collection requested before the new stage files
			// are read, so both sets need not be held at once.
			System.gc();

			stageRes = new com.dorbeno.j2me.lib.a.b(levelDirs[this.stageIndex] + ".is", true);
			loadLayers();

			layers[3] = stageRes.a_4("mid-far");
			layers[4] = stageRes.a_4("mid-mid");
			layers[5] = stageRes.a_4("mid-near");

			// Scenery layout per band from spriteIds and spritePositions of level GameApp.e_3; a
			// band without ids gets null, which the drawing and hit code treat as empty.
			for (int band = 0; band < 3; band++) {
				this.lastLevel = GameApp.e_3;
				if (spriteIds[this.lastLevel][band].length > 0) {
					int depth = c_3[band];
					int width = c(depth);

					int[] ids = spriteIds[this.lastLevel][band];

					int[] positions = spritePositions[this.lastLevel][band];

					sceneryPos[band] = new int[ids.length][4];
					for (int n1 = 0; n1 < ids.length; n1++) {
						int[] box = sceneryPos[band][n1];
						// pos*65536/640 as a 16.16 fraction (41943040 is 640 shifted by 16),
						// multiplied by the visible width at this depth and moved left by half of
						// it so 0 maps to the left edge. Example: 160 gives 16384, a quarter,
						// placed at width/4 - width/2 = -width/4.
						int fraction = (int) (((long) (positions[n1] < 0 ? -(-positions[n1] << 16)
								: positions[n1] << 16) << 16) / 41943040L);
						box[0] = (((fraction ^ width) & 0x8000000) != 0 ? -(int) ((long) -fraction * width >> 16)
								: (int) ((long) fraction * width >> 16)) - (width >> 1);
						box[1] = depth;
						box[2] = 0;
					}
				} else {
					sceneryPos[band] = null;
				}
			}
			loadMask(levelDirs[this.stageIndex] + "_00.bin");
			// The ground top uses the tilt shift at the current aimY, the same formula as
			// drawBackdrop, so computeBands measures the strips for that tilt.
			int tilt = 65536 - tiltFactor();
			int shift = com.dorbeno.j2me.lib.sys.b.a(tilt, 0,
					horizonBase - screenHeight < 0 ? -(-(horizonBase - screenHeight) << 16)
							: horizonBase - screenHeight << 16) < 0
									? -(-com.dorbeno.j2me.lib.sys.b.a(tilt, 0, horizonBase - screenHeight < 0
											? -(-(horizonBase - screenHeight) << 16)
											: horizonBase - screenHeight << 16) >> 16)
									: com.dorbeno.j2me.lib.sys.b.a(tilt, 0, horizonBase - screenHeight < 0
											? -(-(horizonBase - screenHeight) << 16)
											: horizonBase - screenHeight << 16) >> 16;
			// computeBands gets the ground image top, screenHeight minus its height plus the
			// shift, and the ground height.
			computeBands(screenHeight - layers[2].b(0) + shift, layers[2].b(0));
		} catch (Exception localException1) {

		}
		a_5.b();

		// Career re-selects the weapon only for the first level after g(); arcade does it every
		// time.
		if (i.f_5 != PLAY_ARCADE) {
			if (a_31) {
				selectWeapon();
				a_31 = false;
			}
		} else {
			selectWeapon();
		}
		// Centres aim and crosshair at 32768 on both axes and stops all motion, then rebuilds the
		// camera for that x.
		aimPos[0] = 32768;
		aimPos[1] = 32768;
		aimVel[1] = 0;
		aimVel[0] = 0;
		aimIdle = 0;
		aimY = 32768;
		aimX = 32768;
		crosshairPos[0] = aimPos[0];
		crosshairPos[1] = aimPos[1];
		setupCamera(0);
	}

	/**
	 * Builds the animal sprites for the round: per-kind counts come from the career object, or in
	 * arcade from the population tables for location d_10, and a_5.a(counts) fills the slots that
	 * the loop below dresses with art, scale and speed.
	 */
	public final void j() {
		if (i.f_5 == PLAY_CAREER) {
			int[] counts = i.a_22.a_23.a(GameApp.e_3);
			a_5.a(counts);
		} else if (i.f_5 == PLAY_ARCADE) {
			int location = d_10;

			for (int idx = 0; idx < typeCounts.length; idx++)
				typeCounts[idx] = 0;

			// Each population entry whose kind is not 10 adds its minimum for this location.
			for (int popIndex = 0; popIndex < 5; popIndex++) {
				byte type;
				if ((type = populationTypes[popIndex][location]) != 10) {
					short min = populationMins[popIndex][location];
					typeCounts[type] += min;
				}
			}

			// One extra animal: a roll of 1 to 100 goes to the first entry whose chance is at
			// least the roll. Example: chances 30 and 60 with roll 45 skip the first entry and add
			// one of the second entry's kind; a roll above every chance adds nothing.
			for (int round = 0; round <= 0; round++) {
				int roll = e.a(1, 100);
				for (int popIndex = 0; popIndex < 5; popIndex++) {
					short chance = populationChances[popIndex][location];
					byte type;
					if ((type = populationTypes[popIndex][location]) != 10 && roll <= chance) {
						typeCounts[type]++;
						break;
					}
				}
			}

			int[] counts = typeCounts;
			a_5.a(counts);
		} else {
			a_5.c_4(9);
		}
		a_6 = new d[a_5.c_2];

		for (int idx = 0; idx < a_5.c_2; idx++) {
			int kind = a_5.a_8[idx];

			// An earlier sprite of the same kind is searched in the new array; entries from idx on
			// are still null, so only the first sprite of a kind is set up by name.
			d prev = null;
			for (int n1 = 0; n1 < a_5.c_2; n1++) {
				if (this.a_6[n1] != null && a_5.a_8[n1] == kind) {
					prev = this.a_6[n1];
					break;
				}
			}
			a_6[idx] = new d();

			// The slot's band from its depth picks which resource and scale it uses.
			int band = a(a_5.a_7[idx]);

			// Kinds 0, 6 and 9 share the deer resources.
			if (kind != 0 && kind != 9 && kind != 6) {
				for (int slot = 0; slot < 3; slot++) {
					if (animalFiles[kind][slot] != null) {
						if (this.animalRes[kind][slot] == null) {
							this.animalRes[kind][slot] = new com.dorbeno.j2me.lib.a.b(
									"/" + animalFiles[kind][slot] + ".is", true);
							new StringBuffer().append("load ").append(animalFiles[kind][slot]);
						}
					} else
						this.animalRes[kind][slot] = null;
				}
			} else {
				// Deer resources are loaded once under row 0; on that first load each is also
				// stored under row 9, and kind 6 always takes the mid deer resource as its near
				// one.
				for (int slot = 0; slot < 3; slot++) {
					if (this.animalRes[0][slot] == null && animalFiles[0][slot] != null) {
						this.animalRes[0][slot] = new com.dorbeno.j2me.lib.a.b(
								"/" + animalFiles[0][slot] + ".is", true);
						new StringBuffer().append("load ").append(animalFiles[0][slot]);
						this.animalRes[9][slot] = this.animalRes[0][slot];
					}
				}

				this.animalRes[6][0] = this.animalRes[0][1];
			}

			// A first sprite of a kind is set up from its name and resource; later ones copy prev
			// and then take the resource of their own band.
			if (prev == null)
				a_6[idx].a(animalNames[kind], animalRes[kind][band]);
			else {
				a_6[idx].a(prev);
				a_6[idx].a(animalRes[kind][band]);
			}
			e.a(kind, a_6[idx]);
			a_6[idx].a(animalScales[kind][band]);

			// Every slot starts with a_5.a(idx, 0, 32767), a full speed factor and a cleared
			// animation result.
			a_5.a(idx, 0, 32767);
			a_7[idx] = 65536;
			b_3[idx] = 0;
		}
		a_5.e();
	}

	/**
	 * Re-dresses a slot after its depth changes band: resource and scale are looked up again for
	 * its current band.
	 */
	public final void b_4(int slot) {
		int kind = a_5.a_8[slot];
		int band = a(a_5.a_7[slot]);
		a_6[slot].a(animalRes[kind][band]);
		a_6[slot].a(animalScales[kind][band]);
	}

	/**
	 * Makes the chosen weapon GameApp.d_4 the current one in GameApp.c_4 and sets it up.
	 */
	private void selectWeapon() {
		GameApp.c_4 = GameApp.d_4;
		setupWeapon(GameApp.c_4);
	}

	/**
	 * Passes the weapon to the round object (arcade also calls d_5), loads gun and crosshair
	 * sprites for GameApp.c_4 with "crosshair-rifle" as fallback, and resets all gun motion so no
	 * sway or recoil carries over.
	 */
	private void setupWeapon(int weapon) {
		a_5.e_4(weapon);
		if (i.f_5 == PLAY_ARCADE) {
			a_5.d_5(weapon);
		}
		gunSprite = gameRes.a_4(e.a_5[GameApp.c_4]);

		if ((crosshair = gameRes.a_4(e.b_4[GameApp.c_4])) == null) {
			crosshair = gameRes.a_4("crosshair-rifle");
		}
		bobPhase = 0;
		recoilOffset = 0;
		swayPhase = 0;
		currentAim = 0;
		targetAim = 0;
		useAltAim = false;
	}

	/**
	 * Rebuilds view and projection from camera 0 of the d tables. The eye x follows aimX: aimX*40
	 * - 20 in 16.16 world units (2621440 and 1310720 are 40 and 20 shifted by 16), so 0 gives
	 * -20.0, 32768 gives 0 and 65536 gives +20.0. The target keeps that x and sits at depth
	 * 5242880, the far band limit, so the view shifts sideways without turning.
	 */
	private static void setupCamera(int camera) {
		cameraIndex = 0;
		camFrom[0] = com.dorbeno.j2me.lib.a.d.a_4[0][3][0];
		camFrom[1] = com.dorbeno.j2me.lib.a.d.a_4[0][3][1];
		camFrom[2] = com.dorbeno.j2me.lib.a.d.a_4[0][3][2];

		// The camera pans sideways with the horizontal aim.
		camFrom[0] = (((aimX ^ 0x280000) & 0x8000000) != 0 ? -(int) (-aimX * 2621440L >> 16)
				: (int) (aimX * 2621440L >> 16)) - 1310720;
		camTo[0] = camFrom[0];
		camTo[1] = camFrom[1];
		camTo[2] = camFrom[2];

		camTo[0] = camFrom[0];
		camTo[1] = 5242880;
		com.dorbeno.j2me.lib.a.d.a(viewMatrix, camFrom, camTo, com.dorbeno.j2me.lib.a.d.a_4[0][1]);

		com.dorbeno.j2me.lib.a.d.a(projectionMatrix, com.dorbeno.j2me.lib.a.d.b_4[0],
				com.dorbeno.j2me.lib.a.d.c[0], com.dorbeno.j2me.lib.a.d.a_5[0], cameraFov);
		com.dorbeno.j2me.lib.a.d.a(viewMatrix, projectionMatrix, com.dorbeno.j2me.lib.a.d.a_4[0][3]);
		j.b(cameraEye, com.dorbeno.j2me.lib.a.d.a_4[0][2]);
		com.dorbeno.j2me.lib.a.d.a(0, 0, screenWidth, screenHeight);
		j.b(cameraTarget, com.dorbeno.j2me.lib.a.d.a_4[0][0]);
	}

	/**
	 * Loads only null layers, so c() after f() reloads just the dropped images. A horizon or
	 * foreground whose frame 0 image is null is replaced by the plains or river file.
	 */
	private void loadLayers() {
		if (layers[1] == null) {
			layers[1] = com.dorbeno.j2me.lib.a.a.a_5(BG_FOLDERS[stageIndex] + "-background.png");
		}
		if (layers[2] == null) {
			layers[2] = com.dorbeno.j2me.lib.a.a.a_5(GROUND_FOLDERS[stageIndex] + "-ground.png");
		}
		if (layers[0] == null) {
			layers[0] = com.dorbeno.j2me.lib.a.a.a_5(HORIZON_FOLDERS[stageIndex] + "-horizon.png");
			if (layers[0].a_7[0] == null) {
				layers[0] = com.dorbeno.j2me.lib.a.a.a_5("/plains-horizon.png");
			}
		}
		if (layers[6] == null) {
			layers[6] = com.dorbeno.j2me.lib.a.a.a_5(FG_FOLDERS[stageIndex] + "-foreground.png");
			if (layers[6].a_7[0] == null) {
				layers[6] = com.dorbeno.j2me.lib.a.a.a_5("/river-foreground.png");
			}
		}
	}

	/**
	 * The mask file starts with one byte, the cell size, followed by data read by mask.a. A
	 * failure on that first byte, for example a missing resource, leaves cellSize and mask
	 * unchanged; later failures are ignored as well, and the stream is closed either way.
	 */
	private void loadMask(String path) {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(getClass().getResourceAsStream(path));
			cellSize = stream.readByte();
			mask = new com.dorbeno.j2me.lib.c.c(0);
			mask.a(stream);
		} catch (Exception localException) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception closeException) {
				}
			}
		}
	}

	// Visible world width at the given depth.
	public static int c(int depth) {
		// The result is twice the 16.16 product of ratio and depth plus 2621440, a fixed 40.0;
		// ratio comes from the d.a_5 entry of the current camera.
		int ratio = (int) (((long) com.dorbeno.j2me.lib.sys.b.a(com.dorbeno.j2me.lib.a.d.a_5[cameraIndex] >> 1) << 16)
				/ com.dorbeno.j2me.lib.sys.b.a((com.dorbeno.j2me.lib.a.d.a_5[cameraIndex] >> 1) + 4194304));
		return ((((ratio ^ depth) & 0x8000000) != 0 ? -(int) ((long) -ratio * depth >> 16)
				: (int) ((long) ratio * depth >> 16)) << 1) + 2621440;
	}

	// Projects a world position to screen pixels, shifted down by the current tilt.
	private static void project(int[] out, int[] in) {
		// d.a fills scratchVec from the world position; each output is converted from 16.16 to
		// whole pixels, truncating toward zero, and y first gets the tilt shift (1.0 -
		// tiltFactor()) times (horizonBase - screenHeight). Example: tiltFactor 43690 leaves
		// 21846, and a 30 pixel difference adds 21846*30, which is 10 pixels after the shift.
		com.dorbeno.j2me.lib.a.d.a(scratchVec, in);

		out[0] = scratchVec[0] < 0 ? -(-scratchVec[0] >> 16) : scratchVec[0] >> 16;

		out[1] = scratchVec[1] + (((65536 - tiltFactor() ^ (horizonBase - screenHeight < 0
				? -(-(horizonBase - screenHeight) << 16)
				: horizonBase - screenHeight << 16)) & 0x8000000) != 0
						? -(int) ((long) (-65536 - tiltFactor()) * (horizonBase - screenHeight < 0
								? -(-(horizonBase - screenHeight) << 16)
								: horizonBase - screenHeight << 16) >> 16)
						: (int) ((long) (65536 - tiltFactor()) * (horizonBase - screenHeight < 0
								? -(-(horizonBase - screenHeight) << 16)
								: horizonBase - screenHeight << 16) >> 16));
		out[1] = out[1] < 0 ? -(-out[1] >> 16) : out[1] >> 16;

		out[2] = scratchVec[2] < 0 ? -(-scratchVec[2] >> 16) : scratchVec[2] >> 16;
	}

	/**
	 * aimY times 87381 (0x15555) shifted down by 16, about four thirds of aimY. Example: the
	 * centred 32768 gives 43690, and 49152 gives 65535, just under 1.0.
	 */
	private static int tiltFactor() {
		if (((aimY ^ 0x15555) & 0x8000000) != 0)
			return -(int) (-aimY * 87381L >> 16);
		return (int) (aimY * 87381L >> 16);
	}

	/**
	 * Sets the pause and options labels from text ids and lays out both menus again; the
	 * constructor runs it before the items are added to the menus.
	 */
	public static void k() {
		a_2 font = com.dorbeno.j2me.lib.b.b.d.c_3;
		pauseTitle.a_5 = new com.dorbeno.j2me.lib.b.a.a(com.dorbeno.j2me.lib.b.b.d.a_16,
				com.dorbeno.j2me.lib.c.b.a_5(75) + "");
		resumeItem.a_5 = new com.dorbeno.j2me.lib.b.a.a(font,
				com.dorbeno.j2me.lib.c.b.a_5(77) + "");
		optionsItem.a_5 = new com.dorbeno.j2me.lib.b.a.a(font,
				com.dorbeno.j2me.lib.c.b.a_5(18) + "");
		quitItem.a_5 = new com.dorbeno.j2me.lib.b.a.a(font,
				com.dorbeno.j2me.lib.c.b.a_5(76) + "");
		pauseMenu.b();

		optionsTitle.a_5 = new com.dorbeno.j2me.lib.b.a.a(com.dorbeno.j2me.lib.b.b.d.a_16,
				com.dorbeno.j2me.lib.c.b.a_5(18) + "");
		backItem.a_5 = new com.dorbeno.j2me.lib.b.a.a(com.dorbeno.j2me.lib.b.b.d.b_9,
				com.dorbeno.j2me.lib.c.b.a_5(77) + "");
		helpItem.a_5 = i.b_20.a_5;
		optionsMenu.b();
	}

	/**
	 * Height is i.b_22.b(0) per item whose a_6 is false, and the menu is then centred. Example:
	 * four counted items of 20 pixels on a 320 pixel screen give height 80 and top 120.
	 */
	public static void a(com.dorbeno.j2me.lib.b.b.b menu) {
		menu.a_3.d = 0;
		for (int idx = 0; idx < menu.a.size(); idx++) {
			com.dorbeno.j2me.lib.b.c.d item;
			if (!(item = (com.dorbeno.j2me.lib.b.c.d) menu.a.elementAt(idx)).a_6)
				menu.a_3.d += i.b_22.b(0);
		}
		menu.a_3.b = (short) ((screenHeight - menu.a_3.d) / 2);
	}

	/**
	 * Shows a menu: it becomes activeMenu, is measured and centred, its a_5 is set to 0 and c() is
	 * called.
	 */
	public final void a(com.dorbeno.j2me.lib.b.b.e menu, boolean modal) {
		a(activeMenu = (com.dorbeno.j2me.lib.b.b.b) menu);
		activeMenu.a_5 = 0;
		activeMenu.c();
	}

	/**
	 * Menu callback. Resume and back return to play; quit hides the crosshair and opens a confirm
	 * popup through a(String, true), whose answer d() reads in STATE_MESSAGE; options opens the
	 * options menu. The cheat item in career play sets the slot kind's kills to the h.b_4 target
	 * and ends the round, and in arcade adds 10000 points and zeroes the timer, which d() then
	 * turns into the end of the round.
	 */
	public final void a(com.dorbeno.j2me.lib.b.b.e menu, com.dorbeno.j2me.lib.b.c.d item) {
		if (menu == pauseMenu) {
			if (item == resumeItem) {
				mode = MODE_GAME;
			}
			if (item == quitItem) {
				mode = MODE_GAME;
				showCrosshair = false;
				a(com.dorbeno.j2me.lib.c.b.a_5(61) + "", true);
			}
			if (item == optionsItem) {
				a(optionsMenu, false);
			}
			if (item == cheatItem) {
				if (i.f_5 == PLAY_CAREER) {
					b_19 = 0;
					d_11[slotKind(0)] = h.b_4();
					h.c_2 = (h.b_10 = d_11[slotKind(0)]) << 1;
					a_5.a_5(STATE_OVER);
				} else {
					e_7 += 10000;
					c_13 = 0;
				}
				mode = MODE_GAME;
			}
		}
		if (menu == optionsMenu) {
			if (item == helpItem) {
				i.a_22.a(i.b_15, i.b_20);
			}
			if (item == backItem)
				mode = MODE_GAME;
		}
		// Once back in play, the status text is cleared and e.j() is called.
		if (!a_4()) {
			clearStatus(a_5.a_4);
			com.dorbeno.j2me.lib.a.e.j();
		}
	}

	public static void l() {
		com.dorbeno.j2me.lib.d.a.a(0);
		com.dorbeno.j2me.lib.d.a.a(0, false);
		com.dorbeno.j2me.lib.d.a.a(1, true);
	}

	public final boolean b_5() {
		if (!isRoundOver())
			return true;
		else
			return false;
	}

	/**
	 * Reacts to a round state id. e.j() is called first when this screen is d.a_12 and the id is
	 * not STATE_PLAYING. READY shows the summary, PLAYING clears the text and collapses the panel,
	 * OVER builds the result text, and MESSAGE switches to the popup mode; status text is cleared
	 * at the end.
	 */
	public final void c_3(int id) {
		if (com.dorbeno.j2me.lib.b.b.d.a_12 == this && id != STATE_PLAYING) {
			com.dorbeno.j2me.lib.a.e.j();
		}
		switch (id) {
			case STATE_READY:
				showRoundSummary();
				break;
			case STATE_PLAYING:
				textWindow.e();
				textWindow.b();
				for (int idx = 0; idx < 5; idx++)
					panel.a(idx, 0, 0);
				break;
			case STATE_OVER:
				textWindow.e();
				if (i.f_5 == PLAY_ARCADE) {
					textWindow.e();
					textWindow.a(com.dorbeno.j2me.lib.b.b.d.a_16,
							com.dorbeno.j2me.lib.c.b.a_5(117) + "\n");
					columnWindows[0].e();
					columnWindows[1].e();
					columnWindows[2].e();

					k table = GameApp.a_12;
					// Per weapon two fields keep the best arcade scores: the first rises to this
					// round's e_7 if higher, the second to the first. Weapon 0 uses i_3 and j,
					// weapon 1 k_2 and l, any other m and n.
					switch (GameApp.c_4) {
						case 0:
							if (e_7 > GameApp.i_3)
								GameApp.i_3 = e_7;
							if (GameApp.i_3 > GameApp.j)
								GameApp.j = GameApp.i_3;
							break;
						case 1:
							if (e_7 > GameApp.k_2)
								GameApp.k_2 = e_7;
							if (GameApp.k_2 > GameApp.l)
								GameApp.l = GameApp.k_2;
							break;
						default:
							if (e_7 > GameApp.m)
								GameApp.m = e_7;
							if (GameApp.m > GameApp.n)
								GameApp.n = GameApp.m;
							break;
					}
					// When table.b returns something other than -1, the score is inserted with
					// name text 120, the row holding that score and name is found to mark with ">
					// " and " <", and GameApp.n() runs. Rows are laid out with scores in column 0
					// and names in column 1.
					if (table != null) {
						int highlight = table.b(GameApp.c_4, e_7);
						int count = table.a(GameApp.c_4);
						if (highlight != -1) {
							table.a(GameApp.c_4, e_7, com.dorbeno.j2me.lib.c.b.a_5(120) + "");
							highlight = -1;
							for (int row = 0; row < count; row++) {
								if (e_7 == table.a(GameApp.c_4, row)
										&& table.a_4(GameApp.c_4, row)
												.compareTo(com.dorbeno.j2me.lib.c.b.a_5(120) + "") == 0) {
									highlight = row;
									break;
								}
							}
							GameApp.n();
						}
						textWindow.a(fontLabel, "\n" + com.dorbeno.j2me.lib.c.b.a_5(119));
						for (int row = 0; row < count; row++) {
							if (row == highlight)
								columnWindows[1].a(fontLabel, "> ");
							columnWindows[0].a(fontLabel, table.a(GameApp.c_4, row) + "\n");
							columnWindows[1].a(fontLabel, table.a_4(GameApp.c_4, row));
							if (row == highlight)
								columnWindows[1].a(fontLabel, " <\n");
							else
								columnWindows[1].a(fontLabel, "\n");
						}
					}

					textWindow.b();

					for (int idx = 0; idx < 3; idx++)
						columnWindows[idx].b();
					for (int idx = 0; idx < 2; idx++)
						smallWindows[idx].b();
					panel.a(0, 0, 2);
					panel.a(1, 1, 2);
					panel.a(2, 2, 3);
					panel.a(3, 0, 0);
					panel.a(4, 0, 2);
					panel.a(1, 0, textWindow, 1, 1);
					panel.a(2, 0, columnWindows[1], 4, 513);
					panel.a(2, 1, columnWindows[0], 1, 1);
					panel.b();
					// Arcade ends here, so the career texts below are only for career play; any
					// other play mode gets just an empty text window.
					break;
				}
				// Career result text by b_19: 0 uses texts 125 and 126, while 2 and 1 share title
				// 127 with texts 128 and 129; other values add nothing.
				if (i.f_5 == PLAY_CAREER) {
					if (b_19 == 0) {
						textWindow.a(fontTitle, com.dorbeno.j2me.lib.c.b.a_5(125) + "\n");
						textWindow.a(fontLabel, com.dorbeno.j2me.lib.c.b.a_5(126) + "\n");
					} else if (b_19 == 2) {
						textWindow.a(fontTitle, com.dorbeno.j2me.lib.c.b.a_5(127) + "\n");
						textWindow.a(fontLabel, com.dorbeno.j2me.lib.c.b.a_5(128) + "\n");
					} else if (b_19 == 1) {
						textWindow.a(fontTitle, com.dorbeno.j2me.lib.c.b.a_5(127) + "\n");
						textWindow.a(fontLabel, com.dorbeno.j2me.lib.c.b.a_5(129) + "\n");
					}
					textWindow.b();

					showDefaultMenu();
				}
				break;
			case STATE_MESSAGE:
				mode = MODE_POPUP;
				break;
			default:
				break;
		}
		clearStatus(id);
	}

	/**
	 * Writes the summary for the current weapon: its label (101, 102 or 103) and its two best
	 * scores, the pairs c_3 updates, then the remaining time in whole seconds, so c_13 of 180000
	 * prints 180.
	 */
	private static void showRoundSummary() {
		textWindow.e();
		textWindow.a(fontTitle, com.dorbeno.j2me.lib.c.b.a_5(119) + "\n\n");
		if (GameApp.c_4 == 0) {
			textWindow.a(fontLabel, com.dorbeno.j2me.lib.c.b.a_5(101) + "\n");
			textWindow.a(fontLabel, com.dorbeno.j2me.lib.c.b.a_5(274) + " " + GameApp.j + "\n");
			textWindow.a(fontLabel, com.dorbeno.j2me.lib.c.b.a_5(275) + " " + GameApp.i_3 + "\n\n");
		} else if (GameApp.c_4 == 1) {
			textWindow.a(fontLabel, com.dorbeno.j2me.lib.c.b.a_5(102) + "\n");
			textWindow.a(fontLabel, com.dorbeno.j2me.lib.c.b.a_5(274) + " " + GameApp.l + "\n");
			textWindow.a(fontLabel, com.dorbeno.j2me.lib.c.b.a_5(275) + " " + GameApp.k_2 + "\n\n");
		} else {
			textWindow.a(fontLabel, com.dorbeno.j2me.lib.c.b.a_5(103) + "\n");
			textWindow.a(fontLabel, com.dorbeno.j2me.lib.c.b.a_5(274) + " " + GameApp.n + "\n");
			textWindow.a(fontLabel, com.dorbeno.j2me.lib.c.b.a_5(275) + " " + GameApp.m + "\n\n");
		}

		textWindow.a(fontLabel, com.dorbeno.j2me.lib.c.b.a_5(122) + " " + c_13 / 1000 + " "
				+ com.dorbeno.j2me.lib.c.b.a_5(123) + "\n");

		textWindow.b();

		showDefaultMenu();
	}

	/**
	 * Panel layout with textWindow alone in entry 1.
	 */
	private static void showDefaultMenu() {
		panel.a(0, 0, 0);
		panel.a(1, 1, 1);
		panel.a(2, 0, 0);
		panel.a(3, 0, 0);
		panel.a(4, 0, 0);
		panel.a(1, 0, textWindow, 1, 1);
		panel.b();
	}

	/**
	 * Subtracting the period keeps the remainder, so long frames don't slow the blink. Example:
	 * period 500, timer 480 plus 40 gives 520, blinkOn flips and 20 carries over.
	 */
	public static void m() {
		if ((blinkTimer += Application.a_7) > blinkPeriod) {
			blinkOn = !blinkOn;
			blinkTimer -= blinkPeriod;
		}
	}

	/**
	 * Per-frame update. A charge can be used first; if Application.c is set nothing else runs.
	 * Then come the pause check, the round object's d(), animation, input for the current state
	 * and the effect update, in that order; the state input runs only when e.d_5 is 0 and the mode
	 * is MODE_GAME or MODE_POPUP.
	 */
	public final void d() {
		if (i.f_5 == PLAY_CAREER && a_5.a_4 == STATE_PLAYING && !GameApp.e_2 && !GameApp.f && !GameApp.h_2) {
			// The e.b_4(4096) check uses one charge from a_32[0] in career play while playing and
			// outside the weapon screen, shop and black frame; the white frame follows on the next
			// paint.
			if (com.dorbeno.j2me.lib.a.e.b_4(4096) && a_32[0] > 0) {
				a_5.g();
				a_32[0]--;
				flashWhite = true;
			}
		}
		if (Application.c) {
			return;
		}

		// Pausing needs no toast, no overlay and a round in STATE_PLAYING outside the weapon
		// screen; it clears status, calls d.a.a(1), updates cheatItem's flag, lays out pauseMenu
		// and shows it.
		if (toastTimer == 0) {
			if (mode == MODE_PAUSE) {
				activeMenu.d();
			} else if (mode != MODE_POPUP && a_5.a_4 != STATE_READY && a_5.a_4 != STATE_MESSAGE
					&& a_5.a_4 != STATE_OVER && a_5.a_4 != STATE_SETUP && !GameApp.f && !GameApp.e_2) {
				if (com.dorbeno.j2me.lib.a.e.b_4(65536)) {
					clearStatus(-1);
					com.dorbeno.j2me.lib.d.a.a(1);
					cheatItem.a_6 = !com.dorbeno.j2me.lib.a.e.e_3;
					a(pauseMenu);
					a(pauseMenu, true);
					mode = MODE_PAUSE;
					com.dorbeno.j2me.lib.a.e.j();
				}
			}
		}
		a_5.d();
		if (a_4()) {
			// With an overlay up only fadeTime and, for the popup, the blink advance; otherwise
			// the blink, the hint timer and the animation of every shown sprite.
			fadeTime = fadeTime + Application.b_5 < 16384 ? fadeTime + Application.b_5 : 16384;
			if (mode == MODE_POPUP)
				m();
		} else {
			m();
			if (a_5.a_4 == STATE_PLAYING) {
				// The hint timer counts down by frame time; when it crosses zero the bounce
				// restarts and the text window is cleared. Outside STATE_PLAYING it is zeroed.
				if (l_2 > 0 && (l_2 -= Application.b_5) <= 0) {
					bounceIdx = 0;
					textWindow.e();
				}
			} else {
				l_2 = 0;
			}
			for (int idx = 0; idx < a_5.c_2; idx++) {
				if (!a_5.b_6(idx) && !e.a_7(idx)) {
					// Frame time scaled by the slot's a_7 factor: 65536 passes the full frame
					// time, 32768 half. Slots flagged by a_5.b_6 or e.a_7 are not animated.
					b_3[idx] = a_6[idx].a_4(((Application.b_5 ^ a_7[idx]) & 0x8000000) != 0
							? -(int) ((long) -Application.b_5 * a_7[idx] >> 16)
							: (int) ((long) Application.b_5 * a_7[idx] >> 16));
				}
			}
		}

		if (e.d_5 == 0 && (mode == MODE_POPUP || mode == MODE_GAME)) {
			switch (a_5.a_4) {
				case STATE_SETUP: {
					// On the weapon screen (GameApp.e_2) the e.b_4(1) and e.b_4(8) checks move the
					// upgrade selection while the shop is open, else the weapon. The weapon index
					// rises only while below 2 - GameApp.h_3, so h_3 of 1 allows weapons 0 and 1,
					// matching the 3 - h_3 icons drawn.
					if (GameApp.e_2) {
						if (toastTimer == 0) {
							if (com.dorbeno.j2me.lib.a.e.b_4(1)) {
								if (GameApp.h_2) {
									if (upgradeIndex > 0)
										upgradeIndex--;
								} else if (GameApp.c_4 > 0) {
									GameApp.c_4--;
								}
							} else if (com.dorbeno.j2me.lib.a.e.b_4(8)) {
								if (GameApp.h_2) {
									if (upgradeIndex < upgradeCount - 1)
										upgradeIndex++;
								} else if (GameApp.c_4 < 2 && GameApp.c_4 < 2 - GameApp.h_3) {
									GameApp.c_4++;
								}
							}
						}
						break;
					}
					// Outside the weapon screen the e.b_4(16) check starts play with two minutes
					// on the timer.
					if (com.dorbeno.j2me.lib.a.e.b_4(16)) {
						com.dorbeno.j2me.lib.a.e.j();
						if (c_13 != 120000) {
							c_13 = 120000;
						}
						Application.i();
						a_5.b_4(STATE_PLAYING);
					}
					break;
				}
				case STATE_READY: {
					// On the weapon screen this check closes it, applies the chosen weapon and
					// refreshes the summary while staying in STATE_READY; otherwise it starts play
					// with the timer unchanged.
					if (com.dorbeno.j2me.lib.a.e.b_4(16)) {
						if (GameApp.e_2) {
							GameApp.e_2 = false;
							setupWeapon(GameApp.c_4);
							showRoundSummary();
							com.dorbeno.j2me.lib.a.e.j();
							Application.i();
						} else {
							Application.i();
							showRoundSummary();
							a_5.b_4(STATE_PLAYING);
						}
					}
					// Changing weapon here refreshes the summary so its best scores follow the
					// selection.
					if (GameApp.e_2) {
						if (com.dorbeno.j2me.lib.a.e.b_4(1)) {
							if (GameApp.c_4 > 0) {
								GameApp.c_4--;
								showRoundSummary();
							}
						} else if (com.dorbeno.j2me.lib.a.e.b_4(8) && GameApp.c_4 < 2
								&& GameApp.c_4 < 2 - GameApp.h_3) {
							GameApp.c_4++;
							showRoundSummary();
						}
					}
					break;
				}
				case STATE_PLAYING:
					if (!GameApp.e_2) {
						// The timer falls by g_6 and never below 0; with GameApp.f or GameApp.h_2
						// set it is held at 120000. At exactly 0 the round ends with result 1.
						if (c_13 > 0) {
							if (!GameApp.e_2 && !GameApp.f && !GameApp.h_2)
								c_13 = 0 > c_13 - g_6 ? 0 : c_13 - g_6;
							else
								c_13 = 120000;
						} else if (c_13 == 0 && !isRoundOver()) {
							b_19 = 1;
							a_5.a_5(STATE_OVER);
						}
						// Once h.a(d_11) holds, the round ends only after l_2 is used up, so a
						// running hint finishes first.
						if (h.a(d_11)) {
							if (l_2 <= 0) {
								a_5.a_5(STATE_OVER);
								l_2 = 0;
							} else {
								l_2--;
							}
						} else {
							// The alarm sound plays at most once, when a_5.b_7() holds and d.a.a()
							// returns -1; n() clears playedAlarm again.
							if (!playedAlarm && a_5.b_7() && com.dorbeno.j2me.lib.d.a.a() == -1) {
								com.dorbeno.j2me.lib.d.a.a(1, 8, false, 5, 100);
								playedAlarm = true;
							}
							// Limits from the weapon tables: maxSpeed is e.c[weapon]*0.6/100 and
							// accel e.d[weapon]*2.1/100, both 16.16 (0x9999 and 0x21999 are about
							// 0.6 and 2.1; 6553600 is 100 shifted by 16). Example: e.c of 50 gives
							// 19660, about 0.3. step is accel times frame time, and friction four
							// times that.
							int maxSpeed = (int) (((long) (((0x9999
									^ (e.c[GameApp.c_4] < 0 ? -(-e.c[GameApp.c_4] << 16) : e.c[GameApp.c_4] << 16))
									& 0x8000000) != 0
											? -(int) (-39321L * (e.c[GameApp.c_4] < 0 ? -(-e.c[GameApp.c_4] << 16)
													: e.c[GameApp.c_4] << 16) >> 16)
											: (int) (39321L * (e.c[GameApp.c_4] < 0 ? -(-e.c[GameApp.c_4] << 16)
													: e.c[GameApp.c_4] << 16) >> 16))
									<< 16) / 6553600L);
							int accel = (int) (((long) (((0x21999
									^ (e.d[GameApp.c_4] < 0 ? -(-e.d[GameApp.c_4] << 16) : e.d[GameApp.c_4] << 16))
									& 0x8000000) != 0
											? -(int) (-137625L * (e.d[GameApp.c_4] < 0 ? -(-e.d[GameApp.c_4] << 16)
													: e.d[GameApp.c_4] << 16) >> 16)
											: (int) (137625L * (e.d[GameApp.c_4] < 0 ? -(-e.d[GameApp.c_4] << 16)
													: e.d[GameApp.c_4] << 16) >> 16))
									<< 16) / 6553600L);
							int step = ((accel ^ Application.b_5) & 0x8000000) != 0
									? -(int) ((long) -accel * Application.b_5 >> 16)
									: (int) ((long) accel * Application.b_5 >> 16);
							int friction = step << 2;

							if (com.dorbeno.j2me.lib.a.e.a(495))
								aimIdle += Application.b_5;
							else
								aimIdle = 0;

							// Fine aiming for a short moment after the keys are first pressed.
							if (com.dorbeno.j2me.lib.a.e.a(495) && aimIdle < idleThreshold
									&& (aimVel[0] < 0 ? -aimVel[0] : aimVel[0]) < velocityThreshold
									&& (aimVel[1] < 0 ? -aimVel[1] : aimVel[1]) < velocityThreshold) {
								step >>= 3;
							}
							// Each axis accelerates toward its input and is clamped to plus or
							// minus maxSpeed; the e.a(162) and e.a(97) checks push negative,
							// e.a(324) and e.a(392) positive.
							if (com.dorbeno.j2me.lib.a.e.a(162))
								aimVel[0] = -maxSpeed > aimVel[0] - step ? -maxSpeed : aimVel[0] - step;
							else if (com.dorbeno.j2me.lib.a.e.a(324))
								aimVel[0] = maxSpeed < aimVel[0] + step ? maxSpeed : aimVel[0] + step;
							if (com.dorbeno.j2me.lib.a.e.a(97))
								aimVel[1] = -maxSpeed > aimVel[1] - step ? -maxSpeed : aimVel[1] - step;
							else if (com.dorbeno.j2me.lib.a.e.a(392))
								aimVel[1] = maxSpeed < aimVel[1] + step ? maxSpeed : aimVel[1] + step;
							aimPos[0] = aimPos[0] + (((aimVel[0] ^ Application.b_5) & 0x8000000) != 0
									? -(int) ((long) -aimVel[0] * Application.b_5 >> 16)
									: (int) ((long) aimVel[0] * Application.b_5 >> 16));
							aimPos[1] = aimPos[1] + (((aimVel[1] ^ Application.b_5) & 0x8000000) != 0
									? -(int) ((long) -aimVel[1] * Application.b_5 >> 16)
									: (int) ((long) aimVel[1] * Application.b_5 >> 16));
							// x stays in 0..65536 and y in 0..tiltLimit, so the aim cannot leave
							// the screen or tilt past the limit.
							aimPos[0] = aimPos[0] < 0 ? 0 : aimPos[0] > 65536 ? 65536 : aimPos[0];
							aimPos[1] = aimPos[1] < 0 ? 0 : aimPos[1] > tiltLimit ? tiltLimit : aimPos[1];
							// With none of the aim input held, friction brings each velocity
							// toward 0 without crossing it.
							if (!com.dorbeno.j2me.lib.a.e.a(495)) {
								if (aimVel[0] > 0)
									aimVel[0] = 0 > aimVel[0] - friction ? 0 : aimVel[0] - friction;
								else if (aimVel[0] < 0)
									aimVel[0] = 0 < aimVel[0] + friction ? 0 : aimVel[0] + friction;
								if (aimVel[1] > 0)
									aimVel[1] = 0 > aimVel[1] - friction ? 0 : aimVel[1] - friction;
								else if (aimVel[1] < 0)
									aimVel[1] = 0 < aimVel[1] + friction ? 0 : aimVel[1] + friction;
							}
							// A velocity pushing into a clamped edge is zeroed; otherwise the aim
							// would stay pinned until that velocity had been worn down.
							if (aimPos[0] <= 0 && aimVel[0] < 0)
								aimVel[0] = 0;
							else if (aimPos[0] >= 65536 && aimVel[0] > 0) {
								aimVel[0] = 0;
							}
							if (aimPos[1] == 0 && aimVel[1] < 0)
								aimVel[1] = 0;
							else if (aimPos[1] >= tiltLimit && aimVel[1] > 0) {
								aimVel[1] = 0;
							}
							aimX = aimPos[0];
							aimY = aimPos[1];
							this.bobPhase += Application.b_5;
							this.bobPhase &= 0x3ffff;
							int baseX = aimPos[0];
							int baseY = aimPos[1];
							// Sway amplitude is the crosshair size as a 16.16 fraction of the
							// screen, scaled by currentAim. Example: a 24 pixel crosshair on 240
							// pixels gives 6553, a tenth, and a currentAim of 32768 halves that.
							int swayWidth = (crosshair.a(0) < 0 ? -(-crosshair.a(0) << 16) : crosshair.a(0) << 16)
									/ screenWidth;
							int swayHeight = (crosshair.b(0) < 0 ? -(-crosshair.b(0) << 16) : crosshair.b(0) << 16)
									/ screenHeight;
							int swayX = ((swayWidth ^ this.currentAim) & 0x8000000) != 0
									? -(int) ((long) -swayWidth * this.currentAim >> 16)
									: (int) ((long) swayWidth * this.currentAim >> 16);
							int swayY = ((swayHeight ^ this.currentAim) & 0x8000000) != 0
									? -(int) ((long) -swayHeight * this.currentAim >> 16)
									: (int) ((long) swayHeight * this.currentAim >> 16);
							// currentAim steps toward the weapon's target by the frame time and
							// stops on it; after a shot the target is e.b, and once it is reached
							// useAltAim clears and the target returns to e.a.
							this.targetAim = this.useAltAim ? e.b(GameApp.c_4) : e.a(GameApp.c_4);
							if (this.currentAim < this.targetAim) {
								this.currentAim += ((0x10000 ^ Application.b_5) & 0x8000000) != 0
										? -(int) (-65536L * Application.b_5 >> 16)
										: (int) (65536L * Application.b_5 >> 16);
								if (this.currentAim > this.targetAim)
									this.currentAim = this.targetAim;
							} else if (this.currentAim > this.targetAim) {
								this.currentAim -= ((0x10000 ^ Application.b_5) & 0x8000000) != 0
										? -(int) (-65536L * Application.b_5 >> 16)
										: (int) (65536L * Application.b_5 >> 16);
								if (this.currentAim < this.targetAim)
									this.currentAim = this.targetAim;
							}
							if (this.useAltAim && this.currentAim == this.targetAim)
								this.useAltAim = false;
							// Horizontal and vertical sway use rates 126 and 109; when e.e_3 is
							// set both become 0, so the sway terms no longer change with
							// swayPhase.
							int freqX = 126;
							int freqY = 109;
							if (com.dorbeno.j2me.lib.a.e.e_3) {
								freqY = 0;
								freqX = 0;
							}
							int offsetX = ((swayX ^ com.dorbeno.j2me.lib.sys.b.a(this.swayPhase * freqX & 0xffffff))
									& 0x8000000) != 0
											? -(int) ((long) -swayX
													* com.dorbeno.j2me.lib.sys.b.a(this.swayPhase * freqX & 0xffffff) >> 16)
											: (int) ((long) swayX
													* com.dorbeno.j2me.lib.sys.b.a(this.swayPhase * freqX & 0xffffff) >> 16);
							int offsetY = ((swayY
									^ com.dorbeno.j2me.lib.sys.b.a((this.swayPhase * freqY & 0xffffff) + 4194304))
									& 0x8000000) != 0
											? -(int) ((long) -swayY * com.dorbeno.j2me.lib.sys.b
													.a((this.swayPhase * freqY & 0xffffff) + 4194304) >> 16)
											: (int) ((long) swayY * com.dorbeno.j2me.lib.sys.b
													.a((this.swayPhase * freqY & 0xffffff) + 4194304) >> 16);
							this.swayPhase += Application.b_5;
							crosshairPos[0] = baseX + offsetX;
							crosshairPos[1] = baseY + offsetY;
							// Any sideways input or a horizontal speed above 16 flags the camera
							// for a rebuild on the next paint.
							if (!com.dorbeno.j2me.lib.a.e.a(162)) {
								if (com.dorbeno.j2me.lib.a.e.a(324) || (aimVel[0] < 0 ? -aimVel[0] : aimVel[0]) > 16)
									needCamReset = true;
							} else {
								needCamReset = true;
							}
							// Shots need at least 999 ms left, the e.a(16) check and a_5.a_8();
							// a_5.f() is called before the shot is resolved.
							if (c_13 >= 999) {
								if (com.dorbeno.j2me.lib.a.e.a(16) && a_5.a_8()) {
									a_5.f();
									// Crosshair fractions become 16.16 pixel positions; the muzzle
									// flash starts from the gun drawn right-aligned on the
									// crosshair.
									int scaledX = ((crosshairPos[0] ^ (screenWidth < 0 ? -(-screenWidth << 16)
											: screenWidth << 16)) & 0x8000000) != 0
													? -(int) ((long) -crosshairPos[0] * (screenWidth < 0
															? -(-screenWidth << 16)
															: screenWidth << 16) >> 16)
													: (int) ((long) crosshairPos[0] * (screenWidth < 0
															? -(-screenWidth << 16)
															: screenWidth << 16) >> 16);
									int scaledY = ((crosshairPos[1] ^ (screenHeight < 0 ? -(-screenHeight << 16)
											: screenHeight << 16)) & 0x8000000) != 0
													? -(int) ((long) -crosshairPos[1] * (screenHeight < 0
															? -(-screenHeight << 16)
															: screenHeight << 16) >> 16)
													: (int) ((long) crosshairPos[1] * (screenHeight < 0
															? -(-screenHeight << 16)
															: screenHeight << 16) >> 16);
									int gunX = (scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16) - gunSprite.a(0);
									int gunY = screenHeight - gunSprite.b(0);
									// Muzzle offsets e.a_6 and e.b_5 are rescaled by 240/320 and
									// 320/480 (20971520 and 31457280 are 320 and 480 shifted by
									// 16). Example: e.a_6 of 100 gives 75 pixels and e.b_5 of 60
									// gives 40.
									short muzzleX = e.a_6[GameApp.c_4];
									int ratioX = (int) (((long) (muzzleX < 0 ? -(-muzzleX << 16) : muzzleX << 16)
											<< 16) / 20971520L);
									int muzzleOffsetX = ((ratioX ^ 0xf00000) & 0x8000000) != 0
											? -(int) (-ratioX * 15728640L >> 16)
											: (int) (ratioX * 15728640L >> 16);
									int flashX = gunX + (muzzleOffsetX < 0 ? -(-muzzleOffsetX >> 16)
											: muzzleOffsetX >> 16);
									short muzzleY = e.b_5[GameApp.c_4];
									int ratioY = (int) (((long) (muzzleY < 0 ? -(-muzzleY << 16) : muzzleY << 16)
											<< 16) / 31457280L);
									int muzzleOffsetY = ((ratioY ^ 0x1400000) & 0x8000000) != 0
											? -(int) (-ratioY * 20971520L >> 16)
											: (int) (ratioY * 20971520L >> 16);
									// Adding recoilOffset, the gun offset from the last paint,
									// keeps the flash on the drawn gun.
									int flashY = gunY + (muzzleOffsetY < 0 ? -(-muzzleOffsetY >> 16)
											: muzzleOffsetY >> 16) + this.recoilOffset;
									a_30.a(GameApp.c_4, flashX, flashY, 3);
									int shotX = scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16;
									int shotY = scaledY < 0 ? -(-scaledY >> 16) : scaledY >> 16;
									this.useAltAim = true;
									// If this weapon's sound is what d.a.a() reports, d.a.a(1) is
									// called before starting it again; a_5.a_10 then resolves the
									// shot at the crosshair pixel.
									if (com.dorbeno.j2me.lib.d.a.a() == weaponSoundId()) {
										com.dorbeno.j2me.lib.d.a.a(1);
									}
									com.dorbeno.j2me.lib.d.a.a(1, weaponSoundId(), false, 10, 100);
									a_5.a_10(shotX, shotY);
									com.dorbeno.j2me.lib.a.e.j();
								}
							}
						}
					}
					break;
				// The e.b_4(16) check leaves the finished round: career runs h.g() and shows
				// i.a_22.a_24, arcade shows i.a_29, and any other mode calls i.a_22.a(false).
				case STATE_OVER: {
					if (com.dorbeno.j2me.lib.a.e.b_4(16)) {
						com.dorbeno.j2me.lib.a.e.j();
						if (i.f_5 == PLAY_CAREER) {
							h.g();
							((com.dorbeno.j2me.lib.b.b.d) i.a_22).a((com.dorbeno.j2me.lib.b.b.e) i.a_22.a_24,
									(com.dorbeno.j2me.lib.b.b.e) null);
						} else if (i.f_5 == PLAY_ARCADE) {
							((com.dorbeno.j2me.lib.b.b.d) GameApp.a_11).a((com.dorbeno.j2me.lib.b.b.e) i.a_29,
									(com.dorbeno.j2me.lib.b.b.e) null);
						} else {
							((com.dorbeno.j2me.lib.b.b.d) i.a_22).a(false);
						}
					}
					break;
				}
				case STATE_MESSAGE: {
					// Quit confirmation: the e.a(32768) check calls GameApp.n() when i.g is not
					// -1, sets STATE_PLAYING directly and shows i.a_29; the e.a(65536) check
					// resumes play through a_5.b_4.
					if (confirmingQuit) {
						if (com.dorbeno.j2me.lib.a.e.a(32768)) {
							if (i.g != -1)
								GameApp.n();
							a_5.a_4 = STATE_PLAYING;
							mode = MODE_GAME;
							((com.dorbeno.j2me.lib.b.b.d) GameApp.a_11).a(i.a_29, true);
							showCrosshair = true;
							break;
						}
						if (com.dorbeno.j2me.lib.a.e.a(65536)) {
							com.dorbeno.j2me.lib.a.e.j();
							mode = MODE_GAME;
							a_5.b_4(STATE_PLAYING);
							showCrosshair = true;
						}
						break;
					}
					// Weapon screen and shop. Before confirming (i_2 false) the e.b_4(16) check
					// fixes the weapon in d_4, marks a black frame and calls GameApp.n(); after
					// confirming, the e.b_4(32768) check buys the selected upgrade while the shop
					// is open, or opens it.
					if (GameApp.e_2) {
						if (toastTimer == 0) {
							if (com.dorbeno.j2me.lib.a.e.b_4(16) && !GameApp.i_2) {
								GameApp.e_2 = false;
								GameApp.i_2 = true;
								GameApp.d_4 = GameApp.c_4;
								setupWeapon(GameApp.c_4);
								GameApp.f = true;
								GameApp.n();
							}
							if (com.dorbeno.j2me.lib.a.e.b_4(32768) && GameApp.i_2) {
								if (GameApp.h_2) {
									GameApp.h_2 = false;
									int upgrade = upgradeIndex;
									// Cost by level for entries 2 and up: 3 at level 0, 5 at level
									// 1, 7 at level 2; at level 3 text 255 is shown and nothing is
									// bought. Example: entry 3 at level 1 with 6 stars leaves 1
									// star and level 2.
									short cost = upgradeCost[upgrade];
									int oldStars = GameApp.g_3;
									if (upgrade >= 2) {
										if (a_32[upgrade] == 1)
											cost = 5;
										if (a_32[upgrade] == 2)
											cost = 7;
									}
									if (GameApp.g_3 < cost) {
										showToast(com.dorbeno.j2me.lib.c.b.a_5(256) + "");
									} else if (upgrade >= 2) {
										for (int level = 2; level < 5; level++) {
											if (a_32[upgrade] == 0) {
												cost = 3;
											} else if (a_32[upgrade] == 1) {
												cost = 5;
											} else if (a_32[upgrade] == 2) {
												cost = 7;
											}
											if (a_32[upgrade] == 3) {
												showToast(com.dorbeno.j2me.lib.c.b.a_5(255) + "");
											}
										}
										if (a_32[upgrade] < 3) {
											GameApp.g_3 -= cost;
											a_32[upgrade]++;
											showToast(com.dorbeno.j2me.lib.c.b.a_5(273) + "");
										}
									} else if (upgrade == 0) {
										a_32[upgrade] += 5;
										GameApp.g_3 -= cost;
										showToast(com.dorbeno.j2me.lib.c.b.a_5(273) + "");
									} else if (a_32[upgrade] > 0) {
										showToast(com.dorbeno.j2me.lib.c.b.a_5(255) + "");
									} else {
										a_32[upgrade] = 1;
										GameApp.g_3 -= cost;
										showToast(com.dorbeno.j2me.lib.c.b.a_5(273) + "");
									}
									// Progress is saved through GameApp.n() only when the star
									// count changed.
									if (oldStars != GameApp.g_3)
										GameApp.n();
								} else {
									// Outside the shop this opens it, unless fewer than 3 stars
									// are held; shopX is reset so the box slides in again.
									GameApp.h_2 = !GameApp.h_2;
									if (GameApp.g_3 < 3)
										GameApp.h_2 = false;
									shopX = com.dorbeno.j2me.lib.a.e.i;
								}
							}
							// The e.b_4(65536) check closes an open shop, or confirms the weapon
							// as the e.b_4(16) check does.
							if (com.dorbeno.j2me.lib.a.e.b_4(65536) && GameApp.i_2) {
								if (GameApp.h_2) {
									GameApp.h_2 = !GameApp.h_2;
									if (GameApp.g_3 < 3)
										GameApp.h_2 = false;
									shopX = com.dorbeno.j2me.lib.a.e.i;
								} else {
									GameApp.e_2 = false;
									GameApp.i_2 = true;
									GameApp.d_4 = GameApp.c_4;
									setupWeapon(GameApp.c_4);
									GameApp.f = true;
									GameApp.n();
								}
							}
							// e.b_4(2) and e.b_4(4) step the upgrade selection; e.b_4(1) and
							// e.b_4(8) change weapon until it is confirmed.
							if (com.dorbeno.j2me.lib.a.e.b_4(2) && GameApp.h_2 && upgradeIndex > 0)
								upgradeIndex--;
							if (com.dorbeno.j2me.lib.a.e.b_4(4) && upgradeIndex < upgradeCount - 1)
								upgradeIndex++;
							if (com.dorbeno.j2me.lib.a.e.b_4(1)) {
								if (GameApp.c_4 > 0 && !GameApp.i_2)
									GameApp.c_4--;
							} else if (com.dorbeno.j2me.lib.a.e.b_4(8) && GameApp.c_4 < 2
									&& GameApp.c_4 < 2 - GameApp.h_3 && !GameApp.i_2) {
								GameApp.c_4++;
							}
						}
						break;
					}
					// A pending black frame is cleared here and, with no toast showing,
					// GameApp.a_11.c() is called.
					if (GameApp.f) {
						GameApp.f = false;
						if (toastTimer == 0)
							GameApp.a_11.c();
						break;
					}
					// Any other message is dismissed by the e.b_4(16) check, and play starts with
					// two minutes.
					if (com.dorbeno.j2me.lib.a.e.b_4(16)) {
						com.dorbeno.j2me.lib.a.e.j();
						mode = MODE_GAME;
						if (c_13 != 120000) {
							c_13 = 120000;
						}
						a_5.b_4(STATE_PLAYING);
					}
					break;
				}
				default:
					break;
			}
		}
		// The round object and effects advance only without an overlay; with the popup up, a_5.b_3
		// grows by frame time, which a(Graphics) uses to slide and open it.
		if (!a_4()) {
			a_5.c_2();
			a_30.a();
			return;
		}
		if (mode == MODE_POPUP)
			a_5.b_3 += Application.b_5;
	}

	/**
	 * Records a hit on a slot. A kill raises f_7 and d_11 for the slot's kind. Arcade adds the
	 * kind's points times a_5.e_5 whether killed or not: kind 2 with multiplier 3 adds 450 and
	 * labels the slot "+150 X3". Career reports the kind to i.a_22.a_23 and, on a kill, sets
	 * result 0 when h.a(d_11) holds with time left, or ends the round with result 2 when
	 * h.a_8(kind) holds. Labels are rebuilt at the end.
	 */
	public final void a(int slot, boolean killed) {
		int kind = a_5.a_8[slot];
		if (killed) {
			f_7++;
			d_11[kind]++;
		}
		if (i.f_5 == PLAY_ARCADE) {
			short points = killScores[kind];
			int multiplier = a_5.e_5;
			e_7 += points * multiplier;
			if (multiplier > 1) {
				labels[slot] = "+" + points + " X" + multiplier;
			} else
				labels[slot] = "+" + points;
			labelAlpha[slot] = 65536;

		} else if (i.f_5 == PLAY_CAREER) {
			try {
				i.a_22.a_23.a_4(kind);
			} catch (Exception localException) {

			}
			if (killed) {
				if (h.a(d_11) && c_13 > 0) {
					b_19 = 0;
				} else if (h.a_8(kind)) {
					if (l_2 > 0)
						l_2 = 0;
					b_19 = 2;
					a_5.a_5(STATE_OVER);
				}
			}
		}
		refreshLabels();
	}

	/**
	 * Shows message text 100 in the default panel and lets the alarm play again.
	 */
	public final void n() {
		textWindow.e();
		textWindow.a(fontLabel, com.dorbeno.j2me.lib.c.b.a_5(100) + "");
		textWindow.b();
		showDefaultMenu();
		playedAlarm = false;
	}

	/**
	 * Empties the text window and restores the default panel.
	 */
	public static void o() {
		textWindow.e();
		textWindow.b();
		showDefaultMenu();
	}

	/**
	 * Ends the round with result 3 through a_5.b_4.
	 */
	public static void p() {
		b_19 = 3;
		a_5.b_4(STATE_OVER);
	}

	/**
	 * Sound id per weapon: 10 for weapon 0, 11 for weapon 1, 9 for the others.
	 */
	private static int weaponSoundId() {
		switch (GameApp.c_4) {
			case 0:
				return 10;
			case 1:
				return 11;
			default:
				return 9;
		}
	}

	/**
	 * Hit test at pixel (px, py). Bands are tried near to far and the search stops at the first
	 * band that set j_3. In each band scenery is tested against the mask first, then animals in
	 * reverse draw order. An animal hit becomes the result when it is a bird kind or no scenery
	 * was hit so far; otherwise the scenery result stands. Returns h_5, with i_3, j_3 and k_3
	 * describing the hit.
	 */
	public final int a(int px, int py) {
		h_5 = -1;
		j_3 = -1;

		for (int band = 0; band < 3; band++) {
			if (hitScenery(px, py, band)) {
				h_5 = 1;
				j_3 = band;
			}
			boolean hitAnimal = false;
			// Front-most sprites are tested first.
			for (int n1 = 0; n1 < a_5.c_2; n1++) {
				int slot = drawOrder[a_5.c_2 - n1 - 1];
				if (a(a_5.a_7[slot]) == band) {
					project(spritePos, a_5.a_7[slot]);

					int width = a_6[slot].b_6 - a_6[slot].a_12;
					int height = a_6[slot].d_3 - a_6[slot].c_3;
					int kind = a_5.a_8[slot];
					int left = spritePos[0] + a_6[slot].a_12;
					int top = spritePos[1] + a_6[slot].c_3;

					int sink;
					// A sinking sprite loses the hidden share of its box, half of it from the top.
					// Example: sink 32768 and height 40 hide 20 pixels, so top moves down 10 and
					// height becomes 20.
					if ((sink = a_5.b_7[slot]) > 0) {
						int hidden = ((sink ^ height) & 0x8000000) != 0 ? -(int) ((long) -sink * height >> 16)
								: (int) ((long) sink * height >> 16);
						top += hidden >> 1;
						height -= hidden;
					}

					// Part e.d_3[kind] is masked out of the part test when the table gives one.
					int partMask = -1;
					int excluded;
					if ((excluded = e.d_3[a_5.a_8[slot]]) != -1) {
						partMask = ~0 & ~(1 << excluded);
					}
					if (px > left && px < left + width && py > top && py < top + height) {
						// Kinds 5, 7 and 8 ("duck", "pheasant" and "eagle" in animalNames) count
						// as hit anywhere in the box; other kinds need a part under the point.
						if (kind == 5 || kind == 7 || kind == 8) {
							i_3 = slot;
							j_3 = band;
							this.birdHit = true;
							hitAnimal = true;
							break;
						}
						int localX = px - spritePos[0];
						int localY = py - spritePos[1];
						int part;
						if ((part = a_6[slot].a(localX, localY, partMask)) != -1) {
							// On the part e.c_5 lists for the kind, a second test with arguments
							// 1, 2, 0, 0 decides between 999 and the part number in k_3.
							if (part == e.c_5[a_5.a_8[slot]]) {
								if (a_6[slot].a(localX, localY, part, 1, 2, 0, 0) != -1) {
									k_3 = 999;
								} else
									k_3 = part;
							} else
								k_3 = part;

							i_3 = slot;
							j_3 = band;
							hitAnimal = true;
							break;
						}
					}
				}
			}

			// birdHit is cleared here so it does not carry into later tests.
			if (hitAnimal && (this.birdHit || h_5 == -1)) {
				this.birdHit = false;
				h_5 = 0;
				j_3 = band;
			}
			if (j_3 != -1)
				break;
		}
		return h_5;
	}

	/**
	 * Pixel-accurate scenery test for one band: each frame is anchored at its bottom centre, and a
	 * point inside its box is checked against the mask cell at that point, offset by the frame's
	 * c(frame) and d(frame) position in its image. Any exception, such as a null mask, counts as a
	 * miss.
	 */
	private boolean hitScenery(int px, int py, int band) {
		try {
			com.dorbeno.j2me.lib.a.a scenery = layerForBand(band);
			if (sceneryPos[band] == null) {
				return false;
			}
			for (int n1 = 0; n1 < sceneryPos[band].length; n1++) {
				int[] pos = sceneryPos[band][n1];
				project(spriteProjected, pos);
				int frame = spriteIds[GameApp.e_3][band][n1];
				int left = spriteProjected[0] - (scenery.a(frame) >> 1);
				int top = spriteProjected[1] - scenery.b(frame);
				if (px >= left && px < left + scenery.a(frame) && py >= top && py < top + scenery.b(frame)) {
					int localX = px - left;
					int localY = py - top;

					// Mask rows span the whole image width in cells, rounded up. Example: a 100
					// pixel image with cellSize 8 has 12 full cells plus one partial, so rows are
					// 13 cells apart.
					int col = (scenery.c(frame) + localX) / cellSize;
					int row = (scenery.d(frame) + localY) / cellSize;
					int width;
					int cols = (width = scenery.a_4(frame).getWidth()) / cellSize;
					int extra = width % cellSize == 0 ? 0 : 1;
					if (mask.a_4(col + row * (cols + extra))) {
						h_5 = 1;
						i_3 = n1;
						j_3 = band;
						return true;
					}
				}
			}
			return false;
		} catch (Exception localException) {
			return false;
		}
	}

	/**
	 * Draws text 79 centred at bottomY when visible is true and neither the shop nor the pause
	 * mode is set.
	 */
	private static void drawStatusLine(Graphics g, boolean visible) {
		a_2 font = com.dorbeno.j2me.lib.b.b.d.b_9;
		if (mode != MODE_SHOP && mode != MODE_PAUSE && visible) {
			a(g, font, com.dorbeno.j2me.lib.c.b.a_5(79) + "", bottomY);
		}
	}

	/**
	 * (screenWidth - w) >> 1 centres the text; a 60 pixel string on 240 pixels starts at 90.
	 */
	public static void a(Graphics g, a_2 font, String s, int y) {
		short w = font.a_4(s);
		font.a(g, s, screenWidth - w >> 1, y, textStyle);
	}

	/**
	 * Same centring moved by offset, so text follows the sliding shop box.
	 */
	private static void drawTextOffset(Graphics g, a_2 font, String s, int offset, int y) {
		short w = font.a_4(s);
		font.a(g, s, offset + (screenWidth - w >> 1), y, textStyle);
	}

	private static void clearStatus(int state) {
		statusA = null;
		statusB = null;
	}

	/**
	 * Rebuilds the score line and slot labels: career shows kills over the target h.b_4(), such as
	 * "3/5", arcade only the kills; widths include e.b(4) padding for right alignment. Kind 10
	 * leaves the slot without a label.
	 */
	private void refreshLabels() {
		if (i.f_5 == PLAY_ARCADE) {
			scoreText = com.dorbeno.j2me.lib.c.b.a_5(121) + " " + e_7;
			scoreX = screenWidth - (fontLabel.a_4(scoreText) + com.dorbeno.j2me.lib.a.e.b(4));
		} else {
			scoreText = null;
		}
		for (int idx = 0; idx < slotCount; idx++) {
			int kind;
			if ((kind = slotKind(idx)) != 10) {
				if (i.f_5 == PLAY_CAREER) {
					slotLabels[idx] = "" + d_11[kind] + "/" + h.b_4();
				} else {
					slotLabels[idx] = "" + d_11[kind];
				}
				slotLabelWidths[idx] = fontLabel.a_4(slotLabels[idx]) + com.dorbeno.j2me.lib.a.e.b(4);
			} else {
				slotLabels[idx] = null;
			}
		}
	}

	/**
	 * Kind shown in a slot: arcade reads killTypes for location d_10, career asks h.a_7() for
	 * every slot, and other modes use 10, meaning none.
	 */
	private static int slotKind(int slot) {
		if (i.f_5 == PLAY_ARCADE)
			return killTypes[slot][d_10];
		if (i.f_5 == PLAY_CAREER)
			return h.a_7();
		return 10;
	}

	/**
	 * Score at the top right, then outside arcade one row per labelled slot: the kind's icon at
	 * the right edge with its label to its left, each row as tall as the taller of icon and text
	 * plus e.c(4).
	 */
	private void drawSlots(Graphics g) {
		int y = com.dorbeno.j2me.lib.a.e.c(15);
		if (scoreText != null) {
			fontLabel.a(g, scoreText, scoreX, y, textStyle);
			y += fontLabel.a();
		}
		com.dorbeno.j2me.lib.a.a icons = animalIcons;
		if (i.f_5 != PLAY_ARCADE) {
			for (int idx = 0; idx < slotCount; idx++) {
				int kind;
				if ((kind = slotKind(idx)) != 10 && slotLabels[idx] != null) {
					int iconX = screenWidth - icons.a(kind);
					icons.a(g, kind, iconX, y);
					int labelX = iconX - slotLabelWidths[idx];
					fontLabel.a(g, slotLabels[idx], labelX, y, textStyle);
					short rowHeight = icons.b(kind) > fontLabel.a() ? icons.b(kind) : fontLabel.a();
					y += rowHeight + com.dorbeno.j2me.lib.a.e.c(4);
				}
			}
		}
	}

	// Shell sort of the sprites by depth, carrying their indices along.
	private void sortDrawOrder() {
		// Keys are the projected depths spritePos[2]; sorting ascending lets drawLayer paint lower
		// values first and a(int, int) test the higher ones first.
		for (int idx = 0; idx < a_5.c_2; idx++) {
			project(spritePos, a_5.a_7[idx]);
			depthKeys[idx] = spritePos[2];
			drawOrder[idx] = idx;
		}
		int[] keys = depthKeys;
		int[] order = drawOrder;

		// Shell sort over the c_2 live entries, halving the gap each pass. Keys and indices are
		// swapped together so the order stays matched.
		int count = a_5.c_2;
		for (int gap = count / 2; gap > 0; gap /= 2) {
			for (int start = 0; start < gap; start++) {
				for (int n1 = start + gap; n1 < count; n1 += gap) {
					for (int n2 = n1; n2 >= gap; n2 -= gap) {
						int prev = n2 - gap;
						if (keys[n2] >= keys[prev])
							break;
						int swap = keys[n2];
						keys[n2] = keys[prev];
						keys[prev] = swap;
						swap = order[n2];
						order[n2] = order[prev];
						order[prev] = swap;
					}
				}
			}
		}
	}

	/**
	 * Draws horizon, background and ground, all moved by the same tilt shift so they rise and fall
	 * with the aim.
	 */
	private void drawBackdrop(Graphics g) {
		// scrollPos wraps to 0 once it passes twice the horizon width minus one, in 16.16. The
		// horizon is laid out at doubled coordinates and drawn at half of them, so tiles sit just
		// under one image width apart, it scrolls at half of scrollPos, and the wrap moves it by
		// one tile spacing.
		if ((scrollPos += PARALLAX_SPEED[this.stageIndex]) > ((layers[0].a(0) << 1) - 1 < 0
				? -(-((layers[0].a(0) << 1) - 1) << 16)
				: (layers[0].a(0) << 1) - 1 << 16))
			scrollPos = 0;
		int horizonX = -scrollPos < 0 ? -(scrollPos >> 16) : -scrollPos >> 16;
		int tilt = 65536 - tiltFactor();
		int shift = com.dorbeno.j2me.lib.sys.b.a(tilt, 0,
				horizonBase - screenHeight < 0 ? -(-(horizonBase - screenHeight) << 16)
						: horizonBase - screenHeight << 16) < 0
								? -(-com.dorbeno.j2me.lib.sys.b.a(tilt, 0, horizonBase - screenHeight < 0
										? -(-(horizonBase - screenHeight) << 16)
										: horizonBase - screenHeight << 16) >> 16)
								: com.dorbeno.j2me.lib.sys.b.a(tilt, 0, horizonBase - screenHeight < 0
										? -(-(horizonBase - screenHeight) << 16)
										: horizonBase - screenHeight << 16) >> 16;
		short groundHeight = layers[2].b(0);
		int horizonY;
		// The horizon is placed above the ground by the stage offset; if that would leave its top
		// below the screen top it is pinned at 0.
		if ((horizonY = screenHeight - (groundHeight + com.dorbeno.j2me.lib.a.e.c(HORIZON_OFFSETS[this.stageIndex])
				+ layers[0].b(0)) + shift) > 0)
			horizonY = 0;
		for (; horizonX < com.dorbeno.j2me.lib.a.e.i << 1; horizonX += (layers[0].a(0) << 1) - 1) {
			layers[0].a(g, 0, horizonX / 2, horizonY);
		}
		// The background scrolls across its width beyond e.i as aimX changes.
		int bgOffset = -com.dorbeno.j2me.lib.sys.b.a(aimX, 0,
				layers[1].a(0) - com.dorbeno.j2me.lib.a.e.i < 0 ? -(-(layers[1].a(0) - com.dorbeno.j2me.lib.a.e.i) << 16)
						: layers[1].a(0) - com.dorbeno.j2me.lib.a.e.i << 16);
		int bgX = bgOffset < 0 ? -(-bgOffset >> 16) : bgOffset >> 16;
		while (bgX < layers[1].a(0)) {
			layers[1].a(g, 0, bgX, screenHeight - (groundHeight + layers[1].b(0)) + shift);
			bgX += layers[1].a(0);
		}
		com.dorbeno.j2me.lib.a.a ground = layers[2];
		int groundY = screenHeight - groundHeight + shift;
		int rowY = groundY;
		// The ground is drawn in 4 pixel rows, each scrolled to match its depth.
		for (int band = 0; band < bandHeights.length; band++) {
			for (int row = 0; row < bandHeights[band]; row += 4) {
				// Each 4 pixel row gets a depth between its strip's two bounds by its share of the
				// strip height; projecting the left edge at that depth gives where the ground
				// tiles start, and the clip lets only that row of the full ground image through.
				int ratio = (int) (((long) (row < 0 ? -(-row << 16) : row << 16) << 16)
						/ (bandHeights[band] < 0 ? -(-bandHeights[band] << 16) : bandHeights[band] << 16));
				int depth = com.dorbeno.j2me.lib.sys.b.a(ratio, bandDepths[band], bandDepths[band + 1]);
				int halfWidth = c(depth) >> 1;
				tmpCoord[0] = -halfWidth;
				tmpCoord[1] = depth;
				tmpCoord[2] = 0;
				project(projected, tmpCoord);
				int tileX = projected[0];
				int[] clip = { 0, rowY, com.dorbeno.j2me.lib.a.e.i, 4 };
				for (; tileX < screenWidth; tileX += ground.a(0)) {
					if (tileX > -ground.a(0)) {
						ground.a(g, 0, tileX, groundY, clip);
					}
				}
				rowY += 4;
			}
		}
		// Clip reset to the whole screen so later drawing is not cut to the last row.
		g.setClip(0, 0, com.dorbeno.j2me.lib.a.e.i, com.dorbeno.j2me.lib.a.e.j);
	}

	/**
	 * Ground strips far to near: bandDepths are 150.0, the c_3 limits 80.0, 40.0 and 16.0, and
	 * 10.0 twice, all 16.16. Each strip height is the projected y distance from the previous
	 * bound, the first measured from groundTop. The last strip takes whatever is left of
	 * groundHeight, so the five heights always sum to it.
	 */
	private static void computeBands(int groundTop, int groundHeight) {
		int prevY = groundTop;
		bandDepths[0] = 9830400;
		bandDepths[1] = c_3[2];
		bandDepths[2] = c_3[1];
		bandDepths[3] = c_3[0];
		bandDepths[4] = 655360;
		bandDepths[5] = 655360;
		int remaining = groundHeight;
		for (int idx = 1; idx < bandDepths.length; idx++) {
			tmpCoordB[0] = 0;
			tmpCoordB[1] = bandDepths[idx];
			tmpCoordB[2] = 0;
			project(projected, tmpCoordB);
			bandHeights[idx - 1] = projected[1] - prevY;
			remaining -= bandHeights[idx - 1];
			prevY = projected[1];
		}
		bandHeights[4] = remaining;
	}

	/**
	 * Band 0 uses layer 5, band 1 layer 4, band 2 layer 3; other values give null.
	 */
	private static com.dorbeno.j2me.lib.a.a layerForBand(int band) {
		switch (band) {
			case 0:
				return layers[5];
			case 1:
				return layers[4];
			case 2:
				return layers[3];
			default:
				return null;
		}
	}

	/**
	 * Tells whether pos has room in a band: true when the band has no scenery, or when pos lies
	 * between two neighbouring scenery items and its projected x keeps e.b(20) plus margin pixels
	 * from both. Only neighbours are compared, so it relies on items sorted by x, as
	 * spritePositions lists them.
	 */
	public final boolean a(int band, int[] pos, int margin) {
		if (sceneryPos[band] == null) {
			return true;
		}
		for (int idx = 0; idx < sceneryPos[band].length - 1; idx++) {
			if (pos[0] > sceneryPos[band][idx][0] && pos[0] < sceneryPos[band][idx + 1][0]) {
				project(spriteProjected, sceneryPos[band][idx]);
				int leftX = spriteProjected[0];
				project(spriteProjected, sceneryPos[band][idx + 1]);
				int rightX = spriteProjected[0];
				project(spriteProjected, pos);
				int posX = spriteProjected[0];
				int padLeft = com.dorbeno.j2me.lib.a.e.b(20);
				int padRight = com.dorbeno.j2me.lib.a.e.b(20);
				if (posX >= leftX + padLeft + margin && posX <= rightX - (padRight + margin)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Draws one band: its shown sprites in drawOrder, then its scenery frames anchored at bottom
	 * centre and 4 pixels lower, then stage 2 decorations, then the band's effects unless weapon 2
	 * is current.
	 */
	private void drawLayer(Graphics g, int band) {
		for (int idx = 0; idx < a_5.c_2; idx++) {
			int slot = drawOrder[idx];
			if (!a_5.b_6(slot) && a(a_5.a_7[slot]) == band) {
				spriteWorld[0] = a_5.a_7[slot][0];
				spriteWorld[1] = a_5.a_7[slot][1];
				spriteWorld[2] = a_5.a_7[slot][2];
				project(spritePos, spriteWorld);
				int sx = spritePos[0];
				int sy = spritePos[1];
				int sink;
				// Sinking sprites are clipped so they vanish into the ground.
				if ((sink = a_5.b_7[slot]) > 0) {
					int top = sy + a_6[slot].c_3;
					int height = a_6[slot].d_3 - a_6[slot].c_3;
					int hidden = ((sink ^ height) & 0x8000000) != 0 ? -(int) ((long) -sink * height >> 16)
							: (int) ((long) sink * height >> 16);
					sy += hidden >> 1;
					// The clip keeps only the part of the box still above ground and is restored
					// right after drawing.
					g.setClip(0, top + (hidden >> 1), com.dorbeno.j2me.lib.a.e.i, height - hidden);
				}
				a_6[slot].a(g, sx, sy, false);
				if (sink > 0)
					g.setClip(0, 0, com.dorbeno.j2me.lib.a.e.i, com.dorbeno.j2me.lib.a.e.j);
			}
		}

		try {
			if (sceneryPos[band] != null) {
				for (int idx = 0; idx < sceneryPos[band].length; idx++) {
					int[] pos = sceneryPos[band][idx];
					project(spriteProjected, pos);
					int frame = spriteIds[GameApp.e_3][band][idx];
					com.dorbeno.j2me.lib.a.a scenery = layerForBand(band);
					scenery.a(g, frame, spriteProjected[0] - (scenery.a(frame) >> 1),
							spriteProjected[1] - scenery.b(frame) + 4);

					if (this.stageIndex == 2) {
						boolean decorated = false;
						if (decoratedFrames[this.stageIndex] != null
								&& decoratedFrames[this.stageIndex][band] != null) {
							int[] frames = decoratedFrames[this.stageIndex][band];
							for (int n1 = 0; n1 < frames.length; n1++) {
								if (frames[n1] == frame) {
									decorated = true;
									break;
								}
							}
						}
						if (decorated) {
							// Each decoration is drawn at the frame's top-left corner plus half of
							// the scaled offset minus half the decoration's size on each axis.
							int[][] offsets = decorationOffsets[this.stageIndex][band][frame];
							int extraFrame = decorationFrames[this.stageIndex][band];
							for (int n1 = 0; n1 < offsets.length; n1++) {
								scenery.a(g, extraFrame,
										spriteProjected[0] - (scenery.a(frame) >> 1)
												+ (com.dorbeno.j2me.lib.a.e.b(offsets[n1][0]) - scenery.a(extraFrame) >> 1),
										spriteProjected[1] - scenery.b(frame)
												+ (com.dorbeno.j2me.lib.a.e.c(offsets[n1][1]) - scenery.b(extraFrame) >> 1));
							}
						}
					}
				}
			}
		} catch (Exception localException) {

		}

		if (GameApp.c_4 != 2)
			a_30.a(g, band);
	}

	/**
	 * Paint. A pending black frame is drawn and cleared; on the weapon screen the gun case, weapon
	 * list or shop is drawn; otherwise the camera is rebuilt when flagged, sprites are sorted, and
	 * backdrop, bands 2 to 0, foreground, effects and then HUD or pause menu follow. In the last
	 * two cases the white flash, star count and toast go on top.
	 */
	public final void a(Graphics g) {
		if (GameApp.f) {
			g.setColor(0);
			g.fillRect(0, 0, com.dorbeno.j2me.lib.a.e.i, com.dorbeno.j2me.lib.a.e.j);
			GameApp.f = false;
			GameApp.a_11.c();
		} else {
			if (GameApp.e_2) {
				int titleY = com.dorbeno.j2me.lib.a.e.c(16);
				h.b(g);
				int width = gunCaseImage.getWidth();
				int height = gunCaseImage.getHeight();
				int caseX = com.dorbeno.j2me.lib.a.e.i / 2 - width / 2;
				int caseY = com.dorbeno.j2me.lib.a.e.j / 2 - height / 2;
				short barY = i.a_22.a_28.a_3.b;
				if (i.f_5 == PLAY_ARCADE) {
					g.drawImage(gunCaseImage, caseX, caseY, 20);
					a(g, com.dorbeno.j2me.lib.b.b.d.a_16, com.dorbeno.j2me.lib.c.b.a_5(232) + "", titleY);
				} else if (!GameApp.i_2) {
					g.drawImage(gunCaseImage, caseX, caseY, 20);
					a(g, com.dorbeno.j2me.lib.b.b.d.a_16, com.dorbeno.j2me.lib.c.b.a_5(233) + "", titleY);
				}
				// After the weapon is confirmed in career play, texts 269 to 272 show while the
				// shop is closed and at least 3 stars are held, and the menu bar offers opening
				// the shop or its own two labels.
				if (i.f_5 == PLAY_CAREER && GameApp.i_2) {
					if (!GameApp.h_2 && GameApp.g_3 >= 3) {
						a(g, com.dorbeno.j2me.lib.b.b.d.b_9, com.dorbeno.j2me.lib.c.b.a_5(269) + "",
								com.dorbeno.j2me.lib.a.e.j / 3 + com.dorbeno.j2me.lib.b.b.d.b_9.a());
						a(g, com.dorbeno.j2me.lib.b.b.d.b_9, com.dorbeno.j2me.lib.c.b.a_5(270) + "",
								com.dorbeno.j2me.lib.a.e.j / 3 + (com.dorbeno.j2me.lib.b.b.d.b_9.a() << 1));
						a(g, com.dorbeno.j2me.lib.b.b.d.b_9, com.dorbeno.j2me.lib.c.b.a_5(271) + "",
								com.dorbeno.j2me.lib.a.e.j / 3 + com.dorbeno.j2me.lib.b.b.d.b_9.a() * 3);
						a(g, com.dorbeno.j2me.lib.b.b.d.b_9, com.dorbeno.j2me.lib.c.b.a_5(272) + "",
								com.dorbeno.j2me.lib.a.e.j / 3 + (com.dorbeno.j2me.lib.b.b.d.b_9.a() << 2));
					}

					if (GameApp.g_3 > 0) {
						if (GameApp.h_2) {
							drawUpgradeShop(g);
							com.dorbeno.j2me.lib.b.b.d.a(g, 1, com.dorbeno.j2me.lib.c.b.a_5(71) + "", barY,
									com.dorbeno.j2me.lib.b.b.d.b_7, 0, 2);
							com.dorbeno.j2me.lib.b.b.d.a(g, 0, com.dorbeno.j2me.lib.c.b.a_5(238) + "", barY,
									com.dorbeno.j2me.lib.b.b.d.b_7, 0, 0);
						} else if (GameApp.g_3 >= 3) {
							com.dorbeno.j2me.lib.b.b.d.a(g, 0, com.dorbeno.j2me.lib.c.b.a_5(239) + "", barY,
									com.dorbeno.j2me.lib.b.b.d.b_7, 0, 0);
							com.dorbeno.j2me.lib.b.b.d.a(g, 1, com.dorbeno.j2me.lib.c.b.a_5(74) + "", barY,
									com.dorbeno.j2me.lib.b.b.d.b_7, 0, 1);
						}
					}
				} else {
					int iconY = caseY + com.dorbeno.j2me.lib.a.e.b(28);
					// One icon per allowed weapon, 3 - GameApp.h_3 of them, each e.b(60) lower,
					// with the selected one framed.
					for (int weapon = 0; weapon < 3 - GameApp.h_3; weapon++) {
						menuIcons.a(g, weapon, com.dorbeno.j2me.lib.a.e.i / 2 - menuIcons.a(weapon) / 2, iconY);
						a(g, com.dorbeno.j2me.lib.b.b.d.b_9, "" + e.a_4(weapon), iconY + menuIcons.b(weapon) + 6);
						if (GameApp.c_4 == weapon) {
							g.setColor(15658734);
							g.drawRect(com.dorbeno.j2me.lib.a.e.i / 2 - menuIcons.a(weapon) / 2 - 8, iconY - 4,
									menuIcons.a(weapon) + 16, menuIcons.b(weapon) + 8);
						}
						iconY += com.dorbeno.j2me.lib.a.e.b(60);
					}
					if (!GameApp.h_2) {
						bottomY = barY - com.dorbeno.j2me.lib.b.b.d.b_7;
						drawStatusLine(g, blinkOn);
					}
				}
			} else {
				if (needCamReset) {
					setupCamera(0);
					needCamReset = false;
				}
				// Sorting runs before any band is drawn and before the next hit test, which reuses
				// drawOrder.
				sortDrawOrder();
				drawBackdrop(g);
				if (com.dorbeno.j2me.lib.a.a.a_10) {
					g.setClip(0, 0, com.dorbeno.j2me.lib.a.e.i << 1, com.dorbeno.j2me.lib.a.e.j << 1);
					com.dorbeno.j2me.lib.a.a.a_10 = false;
				}

				// Far band first, so nearer sprites and scenery cover farther ones.
				drawLayer(g, 2);
				drawLayer(g, 1);
				drawLayer(g, 0);

				com.dorbeno.j2me.lib.a.a foreground = layers[6];
				// The foreground shifts sideways across paddedWidth as aimX changes and sits at
				// horizonBase minus its height minus tiltFactor times (horizonBase -
				// screenHeight); the do-while draws at least one tile and repeats until the row
				// passes screenWidth.
				int fgOffset = -com.dorbeno.j2me.lib.sys.b.a(aimX, 0,
						paddedWidth - com.dorbeno.j2me.lib.a.e.i < 0 ? -(-(paddedWidth - com.dorbeno.j2me.lib.a.e.i) << 16)
								: paddedWidth - com.dorbeno.j2me.lib.a.e.i << 16);
				int drop = ((tiltFactor() ^ (horizonBase - screenHeight < 0 ? -(-(horizonBase - screenHeight) << 16)
						: horizonBase - screenHeight << 16)) & 0x8000000) != 0
								? -(int) ((long) -tiltFactor() * (horizonBase - screenHeight < 0
										? -(-(horizonBase - screenHeight) << 16)
										: horizonBase - screenHeight << 16) >> 16)
								: (int) ((long) tiltFactor() * (horizonBase - screenHeight < 0
										? -(-(horizonBase - screenHeight) << 16)
										: horizonBase - screenHeight << 16) >> 16);
				int fgY = horizonBase - foreground.b(0) - (drop < 0 ? -(-drop >> 16) : drop >> 16);
				int fgX = fgOffset < 0 ? -(-fgOffset >> 16) : fgOffset >> 16;
				do {
					foreground.a(g, 0, fgX, fgY);
				} while ((fgX += foreground.a(0)) < screenWidth);

				if (GameApp.c_4 != 2)
					a_30.a(g, 3);

				if (mode == MODE_PAUSE) {
					if (com.dorbeno.j2me.lib.a.a.a_10) {
						g.setClip(0, 0, com.dorbeno.j2me.lib.a.e.i << 1, com.dorbeno.j2me.lib.a.e.j << 1);
						com.dorbeno.j2me.lib.a.a.a_10 = false;
					}
					i.a_22.a(g, activeMenu, true);
					activeMenu.a(g);
					short barY = i.a_22.a_28.a_3.b;
					com.dorbeno.j2me.lib.b.b.d.a(g, 0, com.dorbeno.j2me.lib.c.b.a_5(72) + "", barY,
							com.dorbeno.j2me.lib.b.b.d.b_7, 0, 0);
				} else {
					if (!a_4() && a_5.a_4 == STATE_PLAYING) {
						if (showCrosshair) {
							int scaledX = ((crosshairPos[0] ^ (screenWidth < 0 ? -(-screenWidth << 16)
									: screenWidth << 16)) & 0x8000000) != 0
											? -(int) ((long) -crosshairPos[0]
													* (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16)
											: (int) ((long) crosshairPos[0]
													* (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16);
							int scaledY = ((crosshairPos[1] ^ (screenHeight < 0 ? -(-screenHeight << 16)
									: screenHeight << 16)) & 0x8000000) != 0
											? -(int) ((long) -crosshairPos[1]
													* (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16)
											: (int) ((long) crosshairPos[1]
													* (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16);
							int gunFrame = 0;
							boolean idle = true;
							crosshair.a(g, 0, (scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16) - (crosshair.a(0) >> 1),
									(scaledY < 0 ? -(-scaledY >> 16) : scaledY >> 16) - (crosshair.b(0) >> 1));
							int kick = 0;
							// While a_5.a_8() is false, a gun whose gunSprite.a_4 is 1 keeps frame
							// 0 and kicks 10 pixels while a_5.b_8() is below 32768 and 5 below
							// 65536; a_4 of 2 shows frame 1; others show frame 1, then frame 2.
							if (!a_5.a_8()) {
								int reload = a_5.b_8();
								if (gunSprite.a_4 == 1) {
									gunFrame = 0;
									if (reload < 32768) {
										kick = 10;
									} else if (reload < 65536) {
										kick = 5;
									}
								} else if (gunSprite.a_4 == 2) {
									gunFrame = 1;
								} else if (reload < 32768) {
									gunFrame = 1;
								} else if (reload < 65536) {
									gunFrame = 2;
								}
								idle = false;
							}
							int bob = 0;
							short gunHeight = gunSprite.b(gunFrame);
							// Vertical gun offset: with a_5.b_7() it wobbles by a share of the gun
							// height; when otherwise idle it bobs by 3 times (1.0 plus the value
							// taken from bobPhase) pixels.
							if (a_5.b_7()) {
								int wobble;
								bob = (((wobble = com.dorbeno.j2me.lib.sys.b.a(a_5.a_9() << 7)) ^ gunHeight) & 0x8000000) != 0
										? -(int) ((long) -wobble * gunHeight >> 16)
										: (int) ((long) wobble * gunHeight >> 16);
								idle = false;
							}
							if (idle) {
								bob = ((3 ^ 65536 + com.dorbeno.j2me.lib.sys.b.a(bobPhase << 6)) & 0x8000000) != 0
										? -(int) (-3L * (65536 + com.dorbeno.j2me.lib.sys.b.a(bobPhase << 6)) >> 16)
										: (int) (3L * (65536 + com.dorbeno.j2me.lib.sys.b.a(bobPhase << 6)) >> 16);
							}
							// The gun sinks out of view when aiming high.
							if (aimPos[1] > tiltThreshold) {
								// Above tiltThreshold the gun lowers by gunDrop times a weight
								// from how far the aim lies between tiltThreshold and tiltLimit.
								int range = tiltLimit - tiltThreshold;
								int ratio = (int) (((long) (aimPos[1] - tiltThreshold) << 16) / range);
								int lower = com.dorbeno.j2me.lib.sys.b.a((ratio << 7) - 4194304 & 0xffffff) + 65536 >> 1;
								bob += gunDrop * lower < 0 ? -(-(gunDrop * lower) >> 16) : gunDrop * lower >> 16;
							}
							// Kept for the muzzle flash of the next shot.
							recoilOffset = bob;
							// The gun's right edge meets the crosshair x, except weapon 2, whose
							// gun is centred on it; kick moves it left and down.
							int gunX = (scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16) - gunSprite.a(0);
							if (GameApp.c_4 == 2) {
								gunX = (scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16) - (gunSprite.a(0) >> 1);
							}
							gunSprite.a(g, gunFrame, gunX - kick, screenHeight + bob - gunHeight + kick);
						}

						pauseSprite.a(g, 0, screenWidth - pauseSprite.a(0) - pauseOffsetX,
								screenHeight - pauseSprite.b(0) - pauseOffsetY);

						// Career play shows the remaining charges from a_32[0] at the bottom left.
						if (i.f_5 == PLAY_CAREER && a_32[0] > 0) {
							String count = "X " + a_32[0];
							upgradeIcons[0].a(g, 0, -12, com.dorbeno.j2me.lib.a.e.j - upgradeIcons[0].b(0));
							com.dorbeno.j2me.lib.b.b.d.b_9.a(g, count, upgradeIcons[0].a(0) >> 1,
									com.dorbeno.j2me.lib.a.e.j - com.dorbeno.j2me.lib.b.b.d.b_9.a(), textStyle);
						}
					}
					if (a_5.a_4 == STATE_PLAYING || a_5.a_4 == STATE_OVER) {
						drawSlots(g);
						if (l_2 > 0) {
							a(g, com.dorbeno.j2me.lib.b.b.d.a_16, hintLine1,
									com.dorbeno.j2me.lib.a.e.j / 3 - 16 + bounceOffsets[bounceIdx]);
							a(g, com.dorbeno.j2me.lib.b.b.d.a_16, hintLine2,
									com.dorbeno.j2me.lib.a.e.j / 3 + 2 + bounceOffsets[bounceIdx]);
							if (bounceIdx < bounceOffsets.length - 1)
								bounceIdx++;
						}
					}
					// Timer as m:ss, blinking through blinkOn in the last 10 seconds. Example:
					// 75000 prints "1:15", and 5000 prints "0:05" only while blinkOn is true.
					if (c_13 >= 0 && (c_13 > 10000 || blinkOn)) {
						StringBuffer buffer = new StringBuffer("");
						int totalSecs;
						int secs = (totalSecs = c_13 / 1000) % 60;
						int mins = totalSecs / 60;
						buffer.append(mins + ":");
						if (secs < 10) {
							buffer.append("0" + secs);
						} else
							buffer.append(secs);
						com.dorbeno.j2me.lib.b.b.d.b_9.a(g, "" + buffer, timerX, timerY, textStyle);
					}

					switch (a_5.a_4) {
						case STATE_SETUP:
						case STATE_READY:
							com.dorbeno.j2me.lib.a.f.a(g, 0, panel.a_3.a, panel.a_3.b - 16, panel.a_3.c,
									panel.a_3.d + 16);
							panel.a(g);
							drawStatusLine(g, blinkOn);
							break;
						case STATE_OVER:
							panel.a(g);
							drawStatusLine(g, blinkOn);
							break;
						case STATE_MESSAGE: {
							if (mode != MODE_PAUSE && mode != MODE_SHOP) {
								int iconX = com.dorbeno.j2me.lib.a.e.b(barPad);
								int hiddenX = screenWidth - popupWindow.a_3.c;
								int popupY = screenHeight / 4;
								if (willySprite != null) {
									popupY = (screenHeight - willySprite.b(0)) / 2;
								}
								// The popup slides in from the right edge.
								popupWindow.a_3.a = (short) com.dorbeno.j2me.lib.sys.b.a((a_5.b_3 << 2) - 32768,
										screenWidth, hiddenX);
								popupWindow.a_3.b = (short) popupY;
								if (com.dorbeno.j2me.lib.a.a.a_10) {
									g.setClip(0, 0, com.dorbeno.j2me.lib.a.e.i << 1, com.dorbeno.j2me.lib.a.e.j << 1);
									com.dorbeno.j2me.lib.a.a.a_10 = false;
								}
								short top = popupWindow.a_3.b;
								short boxHeight = popupWindow.a_3.d;
								// The box opens from its centre: open is a_5.b_3 times 8, clamped
								// to 0..65536, and scales the height. Example: a_5.b_3 of 4096
								// gives 32768, half the height.
								int open = a_5.b_3 << 3 < 0 ? 0 : a_5.b_3 << 3 > 65536 ? 65536 : a_5.b_3 << 3;
								int centerY = top + boxHeight / 2;
								int openHeight = boxHeight * open < 0 ? -(-(boxHeight * open) >> 16)
										: boxHeight * open >> 16;
								int boxY = centerY - openHeight / 2;
								com.dorbeno.j2me.lib.a.f.a(g, 0, 0, boxY, screenWidth, openHeight);
								popupWindow.a(g);
								com.dorbeno.j2me.lib.a.f.a(g, 16777148);
								// Menu bar strips frame the opening box above and below.
								drawMenuBar(g, 0, boxY - menuBar.b(0), screenWidth + 32);
								drawMenuBar(g, 0, boxY + openHeight, screenWidth + 32);
								if (willySprite != null) {
									short windowHeight = popupWindow.a_3.d;
									short spriteHeight = willySprite.b(0);
									com.dorbeno.j2me.lib.b.a.b.a(g, willySprite, 0, iconX,
											popupY + (windowHeight - spriteHeight) / 2, null);
								}
							}
							// The quit confirmation replaces the status line with texts 73 and 74
							// on the menu bar.
							if (confirmingQuit) {
								short barY = i.a_22.a_28.a_3.b;
								com.dorbeno.j2me.lib.b.b.d.a(g, 0, com.dorbeno.j2me.lib.c.b.a_5(73) + "", barY,
										com.dorbeno.j2me.lib.b.b.d.b_7, 0, 0);
								com.dorbeno.j2me.lib.b.b.d.a(g, 1, com.dorbeno.j2me.lib.c.b.a_5(74) + "", barY,
										com.dorbeno.j2me.lib.b.b.d.b_7, 0, 1);
								break;
							}
							drawStatusLine(g, blinkOn);
							break;
						}
						default:
							break;
					}
				}
			}
			if (flashWhite) {
				g.setColor(16777215);
				g.fillRect(0, 0, com.dorbeno.j2me.lib.a.e.i, com.dorbeno.j2me.lib.a.e.j);
				flashWhite = false;
			}
			if (i.f_5 != PLAY_ARCADE) {
				drawStarCount(g);
			}
			// The toast counts down by g_6 here and is drawn over h.b(g) and the star count; when
			// it ends with fewer than 3 stars, GameApp.f is set so a black frame and
			// GameApp.a_11.c() follow.
			if (toastTimer > 0) {
				toastTimer = 0 > toastTimer - g_6 ? 0 : toastTimer - g_6;
				h.b(g);
				drawStarCount(g);
				g.setColor(0);
				g.fillRect(0, toast.b_5.b - 5, com.dorbeno.j2me.lib.a.e.i, toast.b_5.d + 10);
				toast.a(g);
				if (toastTimer == 0 && GameApp.g_3 < 3)
					GameApp.f = true;
			}
		}

		new StringBuffer().append("Gamescreen paint()game.currentState = ").append(a_5.a_4);
	}

	/**
	 * Draws the shop box for upgradeIndex. upgradeCount is 3, plus 2 when GameApp.h_3 is below 2
	 * and 2 more when it is 0 or less, so h_3 of 0, 1 and 2 offers 7, 5 and 3 upgrades. The box
	 * slides left by e.b(32) per paint until restX.
	 */
	private void drawUpgradeShop(Graphics g) {
		upgradeCount = 0;
		for (int idx = 0; idx < 2; idx++) {
			upgradeCount++;
		}
		upgradeCount++;
		if (GameApp.h_3 < 2) {
			upgradeCount += 2;
		}
		if (GameApp.h_3 <= 0) {
			upgradeCount += 2;
		}
		if (menuBar != null) {
			shopWidth = menuBar.a(0) * 6;
		}
		int restX = com.dorbeno.j2me.lib.a.e.i / 2 - shopWidth / 2;
		if (shopX > restX) {
			shopX -= com.dorbeno.j2me.lib.a.e.b(32);
		}
		if (shopX < restX) {
			shopX = restX;
		}
		g.setColor(6684672);
		g.fillRect(shopX, shopY, shopWidth, shopHeight);
		com.dorbeno.j2me.lib.a.f.a(g, 0, shopX, shopY, shopWidth, shopHeight);
		int boxX = shopWidth / 2 - upgradeIcons[upgradeIndex].a(0) / 2 - 2;
		int boxY = com.dorbeno.j2me.lib.a.e.j / 2 - upgradeIcons[upgradeIndex].b(0) / 2 - 2;
		int boxW = upgradeIcons[upgradeIndex].a(0) + 4;
		int boxH = upgradeIcons[upgradeIndex].b(0) + 4;
		g.setColor(6710886);
		g.fillRect(shopX + boxX, boxY, boxW, boxH);
		g.setColor(16777215);
		g.drawRect(shopX + boxX, boxY, boxW, boxH);
		// Arrows pointing to further upgrades.
		if (upgradeIndex < upgradeCount - 1) {
			// Eight vertical lines, each two pixels shorter than the last, form a right-pointing
			// triangle 15 pixels tall; the loop below mirrors it to the left.
			for (int n1 = 0; n1 <= 7; n1++) {
				g.drawLine(shopX + boxX + boxW + n1 + 2, boxY + boxH / 2 - 7 + n1, shopX + boxX + boxW + n1 + 2,
						boxY + boxH / 2 - 7 + (15 - n1));
			}
		}
		if (upgradeIndex > 0) {
			for (int n1 = 0; n1 <= 7; n1++) {
				g.drawLine(shopX + boxX - 7 - 2 + n1, boxY + boxH / 2 - n1, shopX + boxX - 7 - 2 + n1,
						boxY + boxH / 2 - n1 + ((n1 << 1) + 1));
			}
		}
		String name;
		switch (upgradeIndex) {
			case 0:
				name = com.dorbeno.j2me.lib.c.b.a_5(240) + "";
				break;
			case 1:
				name = com.dorbeno.j2me.lib.c.b.a_5(242) + "";
				break;
			case 2:
				name = com.dorbeno.j2me.lib.c.b.a_5(245) + "";
				break;
			case 3:
				name = com.dorbeno.j2me.lib.c.b.a_5(246) + "";
				break;
			case 4:
				name = com.dorbeno.j2me.lib.c.b.a_5(243) + "";
				break;
			case 5:
				name = com.dorbeno.j2me.lib.c.b.a_5(247) + "";
				break;
			case 6:
				name = com.dorbeno.j2me.lib.c.b.a_5(244) + "";
				break;
			default:
				name = "";
				break;
		}
		drawTextOffset(g, com.dorbeno.j2me.lib.b.b.d.b_9, name, shopX - restX, shopY + com.dorbeno.j2me.lib.b.b.d.b_9.a());
		String description;
		switch (upgradeIndex) {
			case 0:
				description = com.dorbeno.j2me.lib.c.b.a_5(248) + "";
				break;
			case 1:
				description = com.dorbeno.j2me.lib.c.b.a_5(249) + "";
				break;
			case 2:
				description = com.dorbeno.j2me.lib.c.b.a_5(252) + "";
				break;
			case 3:
				description = com.dorbeno.j2me.lib.c.b.a_5(253) + "";
				break;
			case 4:
				description = com.dorbeno.j2me.lib.c.b.a_5(250) + "";
				break;
			case 5:
				description = com.dorbeno.j2me.lib.c.b.a_5(254) + "";
				break;
			case 6:
				description = com.dorbeno.j2me.lib.c.b.a_5(251) + "";
				break;
			default:
				description = "";
				break;
		}
		drawTextOffset(g, com.dorbeno.j2me.lib.b.b.d.b_9, description, shopX - restX,
				shopY + com.dorbeno.j2me.lib.b.b.d.b_9.a() * 3);
		upgradeIcons[upgradeIndex].a(g, 0, shopX + shopWidth / 2 - upgradeIcons[upgradeIndex].a(0) / 2,
				shopY + shopHeight / 2 - upgradeIcons[upgradeIndex].b(0) / 2);
		drawTextOffset(g, com.dorbeno.j2me.lib.b.b.d.b_9, com.dorbeno.j2me.lib.c.b.a_5(237) + "", shopX - restX,
				shopY + shopHeight - (com.dorbeno.j2me.lib.b.b.d.b_9.a() << 2));
		// Stars drawn match the cost: the base cost, or for entries 2 and up 5 at level 1 and 7
		// from level 2.
		short stars = upgradeCost[upgradeIndex];
		if (upgradeIndex >= 2) {
			if (a_32[upgradeIndex] == 1) {
				stars = 5;
			}
			if (a_32[upgradeIndex] >= 2) {
				stars = 7;
			}
		}
		for (int n1 = 0; n1 < stars; n1++) {
			a(g, shopX + shopWidth / 2 - a_19.a(0) * stars / 2 + a_19.a(0) * n1,
					shopY + shopHeight - (com.dorbeno.j2me.lib.b.b.d.b_9.a() << 1) - a_19.b(0) / 2, true);
		}
		if (upgradeIndex == 0) {
			drawTextOffset(g, com.dorbeno.j2me.lib.b.b.d.b_9, com.dorbeno.j2me.lib.c.b.a_5(276) + "", shopX - restX,
					shopY + shopHeight - com.dorbeno.j2me.lib.b.b.d.b_9.a());
		}
		g.setColor(5059599);
		g.drawRect(shopX, shopY, shopWidth, shopHeight);
		drawMenuBar(g, shopX, shopY, shopWidth);
		drawMenuBar(g, shopX, shopY + shopHeight, shopWidth);
	}

	/**
	 * Shows the star count centred at the top, except while a black frame is pending or on the
	 * weapon screen, where it shows only with the shop open.
	 */
	private static void drawStarCount(Graphics g) {
		if (!GameApp.f && !GameApp.e_2 || GameApp.h_2) {
			int width = com.dorbeno.j2me.lib.b.b.d.b_9.a_4("X " + GameApp.g_3 + " ") + a_19.a(0);
			int x = (com.dorbeno.j2me.lib.a.e.i >> 1) - width / 2;
			a(g, x, 2, true);
			com.dorbeno.j2me.lib.b.b.d.b_9.a(g, "X " + GameApp.g_3 + " ", x + a_19.a(0), 2, textStyle);
		}
	}

	/**
	 * Tiles the bar across w with the clip limited to the bar's height, then resets the clip to
	 * twice the screen size; a.a_10 marks a clip that still needs this reset, and other drawing
	 * that finds it set resets the clip the same way.
	 */
	private static void drawMenuBar(Graphics g, int x, int y, int w) {
		if (menuBar != null) {
			g.setClip(x, y, w, menuBar.b(0));
			com.dorbeno.j2me.lib.a.a.a_10 = true;
			for (int off = 0; off < w; off += menuBar.a(0)) {
				menuBar.a(g, 0, x + off, y);
			}
			if (com.dorbeno.j2me.lib.a.a.a_10) {
				g.setClip(0, 0, com.dorbeno.j2me.lib.a.e.i << 1, com.dorbeno.j2me.lib.a.e.j << 1);
				com.dorbeno.j2me.lib.a.a.a_10 = false;
			}
		}
	}

	/**
	 * Replaces the toast text and shows it for 4000 units of g_6.
	 */
	private void showToast(String str) {
		toast.e();
		toast.a_5 = 3;
		toast.a(com.dorbeno.j2me.lib.b.b.d.b_9, str);
		toast.b();
		toastTimer = 4000;
	}

	/**
	 * Opens the message popup: width leaves e.b(barPad) on both sides plus room for willySprite
	 * when present, the height is at least minPopupHeight or the text height plus half a line, and
	 * the window is laid out again after the height is set. STATE_MESSAGE follows; ask makes it a
	 * quit confirmation.
	 */
	public static void a(String s, boolean ask) {
		confirmingQuit = ask;

		if (willySprite != null)
			popupWindow.a_3.c = (short) (screenWidth - (com.dorbeno.j2me.lib.a.e.b(barPad) << 1) - willySprite.a(0));
		else
			popupWindow.a_3.c = (short) (screenWidth - (com.dorbeno.j2me.lib.a.e.b(barPad) << 1));
		popupWindow.e();
		popupWindow.a(fontLabel, s);
		popupWindow.b();

		popupWindow.a_3.d = (short) (minPopupHeight > popupWindow.b_5.d + fontLabel.a() / 2 ? minPopupHeight
				: popupWindow.b_5.d + fontLabel.a() / 2);

		popupWindow.b();
		a_5.b_4(STATE_MESSAGE);
	}

	/**
	 * Shows two hint lines for 131072 units of frame time, counted down in l_2.
	 */
	public static void a(String s1, String s2) {
		l_2 = 131072;
		hintLine1 = s1;
		hintLine2 = s2;
	}

	/**
	 * Three concentric filled discs at (x, y): outer colour, inner colour, outer again. size 1
	 * uses larger diameters and other colours, size 2 only other colours.
	 */
	public static void a(Graphics g, int x, int y, boolean flag, int size) {
		int outer = 5781009;
		int inner = 15976825;
		int d1 = com.dorbeno.j2me.lib.a.e.b(17);
		int d2 = com.dorbeno.j2me.lib.a.e.b(12);
		int d3 = com.dorbeno.j2me.lib.a.e.b(6);
		if (size == 1) {
			outer = 12954891;
			inner = 16768513;
			d1 = com.dorbeno.j2me.lib.a.e.b(19);
			d2 = com.dorbeno.j2me.lib.a.e.b(15);
			d3 = com.dorbeno.j2me.lib.a.e.b(9);
		}
		if (size == 2) {
			outer = 7387144;
			inner = 9959691;
		}
		drawCircle(g, x, y, d1, -1, outer, true);
		drawCircle(g, x, y, d2, -1, inner, true);
		drawCircle(g, x, y, d3, -1, outer, true);
	}

	/**
	 * Star icon frame 0, with frame 1 drawn over it when filled.
	 */
	public static void a(Graphics g, int x, int y, boolean filled) {
		a_19.a(g, 0, x, y);
		if (filled) {
			a_19.a(g, 1, x, y);
		}
	}

	/**
	 * Fills a circle centred on (x, y) when color is not negative.
	 */
	private static void drawCircle(Graphics g, int x, int y, int dia, int w, int color, boolean fill) {
		if (color >= 0) {
			g.setColor(color);
			g.fillArc(x - dia / 2, y - dia / 2, dia, dia, 0, 360);
		}
	}

	/**
	 * Resets upgrade levels for entries 0 to length - 2; with seven entries, the last one, entry
	 * 6, keeps its value.
	 */
	public static void q() {
		for (int idx = 0; idx < a_32.length - 1; idx++)
			a_32[idx] = 0;
	}
}
