/*
 * Runs a timed shooting round over a layered 3D-projected scene of animals and scenery. The
 * constructor loads the sprite bundles, touch-pad rectangles and camera data, and reads the
 * per-level tables from "/arcademode.bin" and "/arcadepopulation.bin". g() then starts a round by
 * loading the location and spawning animals into gameState. d() is the per-call update: it turns
 * taps into key events, runs the pause panel, timer, aim physics and firing, and branches on
 * gameState.a_4. a(Graphics) paints the backdrop, the animals and scenery layer by layer from far
 * to near, then the foreground, gun and HUD, while a(int,int) answers shot hit tests in the same
 * layer order. Nearly all of this state is static and shared, so updateCamera must have filled the
 * matrices before project, c_2 or layoutGround run.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.b.a_2;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends com.dorbeno.j2me.lib.b.b.e implements com.dorbeno.j2me.lib.b.c.a
{
    /**
     * Shared object driving the round. This screen reads a_4 as the phase it branches on (0 to 4),
     * a_8[i] as animal i's type index into the per-type tables, a_7[i] as its position vector and
     * c_2 as the animal count.
     */
    private static d gameState;
    /**
     * One c per spawned animal, indexed like the gameState arrays and rebuilt by g(); c() rebinds
     * each entry's bundle after resources are reloaded.
     */
    c[] animals = null;

    /**
     * Per-animal fixed-point factor applied to Application.b_4 before it is passed to
     * animals[i].a_4 in d(); g() sets 0x10000 so the full step is used. The length 15 caps how
     * many animals these parallel arrays can hold.
     */
    public int[] a_7=new int[15];
    /**
     * Value returned by animals[i].a_4 on each d() call for animals that are still being advanced.
     */
    public int[] b_2=new int[15];
    /**
     * Popup label per animal set by a(int,boolean), for example "+100 X2" when the multiplier is
     * 2; g() blanks all fifteen entries.
     */
    private String[] scoreTexts=new String[15];
    private int[] popupScale=new int[15];
    /**
     * Cell bitmap read from the level's "_00.bin" file in loadLocation; hitScenery tests one bit
     * per cell to decide whether a scenery pixel is solid. If loading fails the previous map is
     * left in place.
     */
    private com.dorbeno.j2me.lib.c.c hitMap = null;
    /**
     * Side length of a hitMap cell in sprite pixels, read as the first byte of the "_00.bin" file.
     * A zero byte makes the division in hitScenery throw, and its catch then reports no hit.
     */
    private int hitCellSize = 1;
    /**
     * Foreground strip width, four times the screen width (e.h is the value also stored as
     * screenW); a(Graphics) scrolls it over foregroundWidth minus one screen as panX goes from 0
     * to 0x10000.
     */
    private static int foregroundWidth = com.dorbeno.j2me.lib.a.e.h << 2;
    /**
     * Height of the virtual scene; sceneHeight minus screenH is the vertical pan range that
     * project, drawBackground, loadLocation and the foreground use with pitchFactor().
     */
    private static int sceneHeight = com.dorbeno.j2me.lib.a.e.i + com.dorbeno.j2me.lib.a.e.b(80);
    /**
     * Per-levelGroup height, passed through e.b, that the horizon strip sits above the ground
     * image in drawBackground.
     */
    private static final int[] horizonOffsets = {150,148,134,114};
    /**
     * Per-levelGroup amount added to bgScroll on every background paint, so the horizon drifts
     * even while the aim is still.
     */
    private static final int[] horizonSpeeds = {com.dorbeno.j2me.lib.sys.b.a("0.5"),com.dorbeno.j2me.lib.sys.b.a("0.5"),com.dorbeno.j2me.lib.sys.b.a("0.5"),com.dorbeno.j2me.lib.sys.b.a("0.5")};
    /**
     * Resource prefix per levelGroup; loadLocation appends ".is" for the level bundle and
     * "_00.bin" for the scenery hit map.
     */
    private static String[] levelPaths = {"/plains","/plains","/plains","/plains"};
    private static String titleText = null;
    private static String infoText1 = "";
    private static String infoText2 = "";
    /**
     * Sprite bundle names per animal type (rows follow animalNames) and per depth layer (columns 0
     * to 2, layer 0 nearest); null means the type has no sprite on that layer. loadAnimalSprites
     * loads from it, and a(int type) and b(int type) find the first and last usable layer.
     */
    private static String[][] animalSprites = {{null, "deermid", null}, {null, null, null}, {null, null, null},{null,null,null}, {null, null, null}, {"duck", null, null}, {"deermid", null, null}, {null, null, null}, {null, null, null}, {null, "deermid", null}};
    /**
     * Name handed to the first c created for each type; later animals of the same type copy that
     * instance instead.
     */
    private static String[] animalNames = {"deer", "bear", "wolf", "cougar", "boar", "duck", "deer", "pheasant", "eagle", "stag"};
    private static String[] layerNames={"near","mid","far"};
    /**
     * Per type and layer, the value passed to animals[i].a(int) whenever an animal is bound to a
     * layer's bundle; the zero entries sit on layers where animalSprites has no bundle.
     */
    private static int[][] layerScales = { {65536, 32768, 0}, {0, 32768, com.dorbeno.j2me.lib.sys.b.a("0.25")}, {0, 32768, 0}, {0, 32768, com.dorbeno.j2me.lib.sys.b.a("0.25")}, {65536, 32768, 0}, {65536, 0, 0}, {32768, 0, 0}, {65536, 0, 0}, {0, 32768, 0}, {65536, 32768, 0} };
    /**
     * Depth limits of the three layers in 16.16 fixed point (16, 40 and 80). a(int[]) assigns a
     * position to the first layer whose limit is at least its depth, loadLocation places each
     * layer's scenery at its limit, and layoutGround uses them as band edges.
     */
    public static final int[] c_3 = {1048576,  2621440, 5242880};
    /**
     * Scenery frame indices per location (GameApp.e_3, 0 to 15), per layer and per item; each
     * inner array's length is the item count for that layer, and sceneryOffsets must give one
     * offset per entry.
     */
    private static final int[][][] scenerySlots = { {{1,0,1,1},{1,1,1,1},{1,1,1,1}}, {{0,0},{1,1,0,0,0},{1,1,0,1}}, {{0,1},{1,1,1},{1,1,1,1}}, {{0,1},{1,1,1},{1,1,1,1}}, {{1,0,1,1},{1,1,1,1,0},{1,1,1,0,1}}, {{0,0,0},{1,1,0,0},{1,1,0,1,0}}, {{0,1},{1,1,1},{1,1,1,0,1}}, {{0,1},{1,1,1},{1,1,1,0,1}}, {{1,1,1},{0,2,0,2,0,2},{0,2,0,2,0}}, {{1,1,1},{0,2,0,2,0,2},{0,2,0,2,0}}, {{1,1,1},{0,2,0,2,0,2},{0,2,0,2,0}}, {{1,1,1},{0,2,0,2,0,2},{0,2,0,2,0}}, {{1,1,1,1},{2,0,3,1,0},{0,2,0,2,0,3}}, {{1,1,1},{0,0,1,3},{0,2,0,2,0,1,3}}, {{0,1,0,0},{3,1,2,1,3,2},{3,1,2,1,3}}, {{0,1,0,0},{3,1,2,1,3,2},{3,1,2,1,3}} };
    /**
     * Horizontal placement of each scenery item on a 640-unit strip, parallel to scenerySlots.
     * loadLocation maps 0 to the left edge and 640 to the right edge of the visible width at that
     * layer's depth, so negative or larger values put an item partly off the strip.
     */
    private static final int[][][] sceneryOffsets = { {{30,170,270,550},{-30,180,300,530},{20,  220,  300,400}},
    { {-10  ,   230},{-30,64,  280,530,  600},{20  ,   220,  300,  400}},
    { {160 ,   440},{ 50,200,     600},{20 ,   220,  300,  320}},
    { {160 ,   440},{ 50,200,     600},{20 ,   220,  300,  320}},
    {  {30,170,270,550},{ -30,180,  300,  530,  600},{ 20,  220,  300, 400, 500}},
    {{-10, 230,  440},{-30,64, 280, 530},{20, 220,  300, 400, 500}},
    {{160, 440},{ 50,200,  600},{20, 220,  300, 320, 560}},
    {{160, 440},{ 50,200,  600},{20, 220,  300, 320, 560}},
    {{-10 ,160,  440},{-30,151, 250,  420, 500,  600},{20 ,135,  220,  450, 620}},
    {{-10 ,160,  440},{-30,151, 250,  420, 500,  600},{20 ,135,  220,  450, 620}},
    {{-10 ,160,  440},{-30,151, 250,  420, 500,  600},{20 ,135,  220,  450, 620}},
    {{-10 ,160,  440},{-30,151, 250,  420, 500,  600},{20 ,135,  220,  450, 620}},
    {{30,150,360,  600},{-10,74,180, 430,  600},{20, 100,  220, 220, 350, 560}},
    {{-10  ,   160,   440},{ 30,320,   500,   600},{ 20,   100,   220 ,   220 ,   350 ,   500,   560}},
    {{ 40,190,400,550},{ -5,80, 180, 250, 480, 600},{20 ,220,   350, 500, 560}},
    {{ 40,190,400,550},{ -5,80, 180, 250, 480, 600},{20 ,220,   350, 500, 560}}};
    /**
     * Points per animal type; a(int,boolean) multiplies the value by gameState.e_4 before adding
     * it to c_13.
     */
    private static short[] scoreValues={       100,        100,        150,                         180,             80,               250,         100,            200,                250,          100};
    /**
     * Per layer, one world position per scenery item (x, depth, 0) built by loadLocation; null
     * when the current location has no items on that layer, which both drawLayer and hitScenery
     * check first.
     */
    private static int[][][] sceneryLayout = new int[3][][];
    /**
     * Scenery frames that get extra overlay frames drawn on top; only levelGroup 2 has entries,
     * and drawLayer returns to the next item early for every other group.
     */
    private static int[][][] overlaySlots = { null, null, { null, {0, 2},     {0, 2} }, null };
    /**
     * For levelGroup 2, per layer and per scenery frame, the list of {x, y} points at which
     * drawLayer places the layer's anchor frame on top of that item.
     */
    private static int[][][][][] overlayPositions = {
            null,
            null,
            {
                    null,
                    {{{39, 4}, {160, -20}}, null, null, {{60, 30}}},
                    {{{0, 78}, {80, -20}}, null, null, {{-20, 30}}}
            },
            null
    };
    /**
     * Sprite frame drawn as the overlay for each layer of levelGroup 2.
     */
    private static int[][] overlayAnchors = { null, null, { -1, 3, 3 }, null };
    private static com.dorbeno.j2me.lib.a.b levelBundle;
    private static com.dorbeno.j2me.lib.a.b touchBundle;
    private static com.dorbeno.j2me.lib.a.a touchSprites = null;
    private static int slotZero=0, slotOne=1, slotTwo=2, slotThree=3, slotFour=4, slotSix=6, slotSeven=7, slotEight=8;
    /**
     * Touch targets: entries 0 to 4 are the pad built in the constructor and entry 6 is the pause
     * icon, created on first HUD paint and cleared outside phase 2. isTouched treats a null entry
     * as not touched.
     */
    private static com.dorbeno.j2me.lib.c.a[] touchRects = new com.dorbeno.j2me.lib.c.a[9];
    /**
     * Key code posted for a tap on touchRects at the same index; entry 6 posts -7, the same code
     * d() posts for a tap in the bottom-right corner.
     */
    private static int[] touchKeys={'2','8','4','6','5','0',-7,'4','6'};
    private static com.dorbeno.j2me.lib.a.b gameBundle;
    private static com.dorbeno.j2me.lib.a.b menuBarBundle;
    private static a_2 titleFont, font=null;
    /**
     * Loaded animal bundles per type and layer. The deer-like types share bundle objects, so f()
     * may release one object several times through different slots before nulling them.
     */
    private com.dorbeno.j2me.lib.a.b[][] animalBundles = new com.dorbeno.j2me.lib.a.b[10][3];
    /**
     * Slots 0, 1, 2 and 6 hold the horizon, background, ground and foreground images loaded by
     * loadBackdrops; slots 3 to 5 hold the far, mid and near scenery sheets taken from
     * levelBundle.
     */
    private static com.dorbeno.j2me.lib.a.a[] backdrops = new com.dorbeno.j2me.lib.a.a[7];
    private static com.dorbeno.j2me.lib.a.a gunSprite;
    private static com.dorbeno.j2me.lib.a.a crosshair;
    private static com.dorbeno.j2me.lib.a.a iconSprites;
    private static com.dorbeno.j2me.lib.a.a pauseIcon;
    private static com.dorbeno.j2me.lib.b.b.c textBox = new com.dorbeno.j2me.lib.b.b.c(5);
    private static com.dorbeno.j2me.lib.b.b.f mainBox = new com.dorbeno.j2me.lib.b.b.f();
    private static com.dorbeno.j2me.lib.b.b.f[] subBoxes = new com.dorbeno.j2me.lib.b.b.f[2];
    private static com.dorbeno.j2me.lib.b.b.f[] scoreBoxes = new com.dorbeno.j2me.lib.b.b.f[3];
    /**
     * Gun motion state: bobTime drives the idle bob, swayPhase the crosshair sway, swayAmount
     * eases toward swayTarget, and recoiling stays set after a shot until swayAmount reaches the
     * recoil target. selectWeapon zeroes all of it.
     */
    private int bobTime = 0;
    private int gunOffsetY = 0;
    private int swayPhase = 0;
    private int swayAmount = 0;
    private int swayTarget = 0;
    private boolean recoiling = false;
    /**
     * aimBase[1] value above which the gun sprite starts being lowered.
     */
    private static final int liftStart=com.dorbeno.j2me.lib.sys.b.a("0.5");
    /**
     * Upper clamp for aimBase[1]; the gun-lowering curve reaches its end at this value.
     */
    private static final int maxAimY=com.dorbeno.j2me.lib.sys.b.a("0.75");
    /**
     * Extra downward gun offset in pixels at maxAimY.
     */
    private static final int gunLift=com.dorbeno.j2me.lib.a.e.b(60);
    /**
     * Panel shown while panelState is 1; set by a(e) to either pausePanel or optionsPanel.
     */
    private static com.dorbeno.j2me.lib.b.b.b currentPanel=null;
    private static com.dorbeno.j2me.lib.b.b.b pausePanel=new com.dorbeno.j2me.lib.b.b.b();
    private static com.dorbeno.j2me.lib.b.c.d btnPauseTitle = new com.dorbeno.j2me.lib.b.c.d(false), btnResume = new com.dorbeno.j2me.lib.b.c.d(true), btnOptions = new com.dorbeno.j2me.lib.b.c.d(true), btnEnd = new com.dorbeno.j2me.lib.b.c.d(true), btnCheat=new com.dorbeno.j2me.lib.b.c.d(true);
    private static com.dorbeno.j2me.lib.b.b.b optionsPanel=new com.dorbeno.j2me.lib.b.b.b();
    private static com.dorbeno.j2me.lib.b.c.d btnOptionsTitle = new com.dorbeno.j2me.lib.b.c.d(false), btnBack = new com.dorbeno.j2me.lib.b.c.d(true), btnQuit = new com.dorbeno.j2me.lib.b.c.d(true);
    /**
     * panelState 0 means no overlay, 1 means a pause or options panel is open, and 3 is set by
     * b_4(4); isPanelOpen treats any nonzero value as open. panelTime grows while a panel is open
     * and is capped at 16384.
     */
    private static int panelState = 0, panelTime = 0;
    /**
     * Set when the round was ended from the pause panel; it switches phase 4 from the press-key
     * prompt to the two soft-key choices.
     */
    private static boolean resultShown = false;
    /**
     * Starts at 5 to size the per-slot tables; g() lowers it to 3 because only the first three
     * kill columns are filled from "/arcademode.bin", and updateScoreTexts reads killTypes for
     * each slot below slotCount.
     */
    private static int slotCount=5;
    /**
     * Tables read in the constructor, indexed [slot][level] or [level], with the level taken from
     * b_18.
     */
    private static byte[] locations = null;
    private static byte[][] killTypes = new byte[slotCount][], dontKillTypes = new byte[slotCount][];
    private static short[][] penaltyPoints = new short[slotCount][], clipsPerKill = new short[slotCount][];
    private static short[] timeSecs = null, totalCounts = null;
    /**
     * Five population columns from "/arcadepopulation.bin"; g() reads all five for the chosen
     * level, so each must be present.
     */
    private static byte[][] populationTypes = new byte[5][];
    private static short[][] chances = new short[5][], minCounts = new short[5][];
    /**
     * blinkOn toggles each time the summed Application.a_7 passes blinkPeriod; it drives the
     * press-key prompt and the clock in its last ten seconds.
     */
    private static int ticks = 0, blinkTimer = 0, blinkPeriod = 500;
    private static boolean blinkOn = false;
    private static int screenW, screenH;
    private static com.dorbeno.j2me.lib.c.a screenClip;
    private static int bannerHeight = 0, bannerPad = 0;
    /**
     * -1 until loadLocation maps a location to one of four groups; c() forces 0 so the per-group
     * arrays used while painting can be indexed.
     */
    private int levelGroup = -1;

    /**
     * Round time left in thousandths of a second: g() sets 180000, d() subtracts d_10 each call
     * while playing, and the clock shows 180000 as "3:00".
     */
    public static int a_30;
    /**
     * Level column into every table read from the two .bin files; g() sets it from d.a(0, 5).
     */
    public static int b_18 = 0;
    /**
     * Score of the current round; a(int,boolean) adds to it and b_4(3) copies it into GameApp's
     * stored values and the high-score table.
     */
    public static int c_13 = 0;
    private static int killCount=0;
    /**
     * Kills per animal type this round; updateScoreTexts shows the counts for the types named in
     * killTypes.
     */
    private static int[] killsPerType=new int[10];
    /**
     * Width in pixels of the widest of the four labels from d.a_4; the selection dialog widens
     * itself to fit it.
     */
    private int maxNameWidth=0;
    public static boolean a_31=false;
    /**
     * Number of animals of each type to spawn, filled by g() from the population tables and handed
     * to gameState.a.
     */
    private static int[] typeCounts = new int[10];
    private static int[][] viewMatrix = new int[4][4], projMatrix = new int[4][4];
    private static int fieldOfView = com.dorbeno.j2me.lib.sys.b.a("0.75");
    /**
     * Camera index read by c_2; it is -1 until updateCamera sets it to 0, so updateCamera must run
     * before any width is computed.
     */
    private static int currentCam = -1;
    /**
     * Set by d() when the horizontal aim moves; a(Graphics) rebuilds the camera only then, because
     * vertical aim is applied inside project rather than through the matrices.
     */
    private static boolean needsRefresh=false;
    private static int[] camVecA = new int[3], camVecB = new int[3], camEye = new int[3], camTarget = new int[3];
    private int locationId=0;
    /**
     * Scratch output of the transform in project; shared by every projection, so project's results
     * must be copied out before the next call.
     */
    private static int[] tmpVec = new int[4];
    private boolean showHud = true;
    /**
     * Amount taken off a_30 on each playing d() call.
     */
    public static int d_10;
    /**
     * Key posted for the last tap, kept as a field so the release on a later call posts the same
     * key that was pressed.
     */
    private int pendingKey;
    /**
     * True only while phase 2 runs with no panel; the touch pad icons are painted only then.
     */
    private boolean touchActive;
    private static int[] animalPos=new int[3];
    /**
     * Results of a(int,int): e_6 is 1 for scenery, 0 for an animal and -1 for a miss; f_5 is the
     * hit index, g_5 the layer, and h_4 the part code from the animal's test or 999.
     */
    public static int e_6=-1, f_5=-1, g_5=-1, h_4=-1;
    /**
     * Marks that the last animal hit came from the box-only test used for types 5, 7 and 8, which
     * lets it win over scenery on the same layer.
     */
    private boolean hitOnSprite=false;
    /**
     * Baseline for the press-key prompt and bottom of the text boxes: screen height minus two icon
     * heights minus one font line.
     */
    private static int hudY;
    /**
     * Time left for the two-line message set by a(String,String), counted down by Application.b_4
     * during play.
     */
    public static int i_2=0;
    private static String pendingMsg1, pendingMsg2;
    private static int hudX = com.dorbeno.j2me.lib.a.e.a(10), hudTop = com.dorbeno.j2me.lib.a.e.b(10);
    private String scoreText = null;
    private int scoreX;
    private String[] killTexts = new String[slotCount];
    private int[] killTextWidths=new int[slotCount];
    private int[] tmpPos=new int[3];
    /**
     * Animal indices ordered by projected depth by sortByDepth, with depths holding the sorted
     * keys; drawLayer walks it forward and a(int,int) walks it backward.
     */
    private int[] order = new int[15];
    private int[] depths = new int[15];
    /**
     * Horizon scroll in 16.16 fixed point, wrapped in drawBackground.
     */
    private static int bgScroll = 0;
    /**
     * Ground is split into five bands between six depth edges; layoutGround sets each band's
     * height in pixels and drawBackground interpolates depth inside each band.
     */
    private static int[] bandHeights = new int[5];
    private static int[] bandDepths = new int[6];
    private static int[] bandVec = new int[3];
    private static int[] depthVec = new int[3];
    private static int[] projected = new int[3];
    private static int[] sceneryPos = new int[3];
    /**
     * Aim point and its velocity, both as fractions of the screen in 16.16 fixed point; x is
     * clamped to 0..0x10000 and y to 0..maxAimY.
     */
    private static int[] aimBase = new int[2], aimVel = new int[2];
    /**
     * How long the key mask 495 has been held, used to detect a short tap for fine aiming.
     */
    private static int fireHeld;
    /**
     * aimBase plus the sway offset; the crosshair, the gun and the shot coordinates all come from
     * this.
     */
    private static int[] aimPos = new int[2];
    /**
     * Copies of aimBase used for panning the camera, backdrop and foreground; 0x8000 is the centre
     * of the range.
     */
    private static int panX=0x8000, panY=0x8000;
    /**
     * A hold of mask 495 shorter than tapTime, with both aim velocities under stillSpeed, divides
     * the aim acceleration by 8.
     */
    private static final int tapTime=com.dorbeno.j2me.lib.sys.b.a("0.10");
    private static final int stillSpeed=com.dorbeno.j2me.lib.sys.b.a("0.1");
    /**
     * Three tap rectangles, one third of the selection dialog each, rebuilt on every dialog paint
     * and read by d().
     */
    private static com.dorbeno.j2me.lib.c.a[] weaponButtons=new com.dorbeno.j2me.lib.c.a[3];
    private int menuBottom = com.dorbeno.j2me.lib.a.e.i - (com.dorbeno.j2me.lib.a.e.i / 3);
    private int unusedCounter=0;
    private static com.dorbeno.j2me.lib.b.b.f resultBox;
    private static com.dorbeno.j2me.lib.a.a unusedSprite = null;
    private static com.dorbeno.j2me.lib.a.a menuBar = null;
    private static int bannerMargin=8;
    /**
     * Vertical jitter per paint for the message lines, shrinking to 0; shakeStep advances once per
     * paint and stops on the last entry.
     */
    private int[] shakeOffsets;
    private static int shakeStep=0;

    /**
     * Also true for panelState 3, so everything gated on a closed panel also stops while the
     * result banner runs.
     */
    private static boolean isPanelOpen() {
            if (panelState!=0) {
                    return true;
            }
            return false;
    }

    public final void b() {
    }

    /**
     * Reacquires what f() released: bundles, backdrops and each spawned animal's sprite for its
     * current layer, in that order, since binding an animal needs its bundle loaded. A pause panel
     * that was open is relaid.
     */
    public final void c() {
            ((com.dorbeno.j2me.lib.b.b.d) f.a_21).a_13=null;
            com.dorbeno.j2me.lib.d.a.a_4(0);
            // Forced to 0 so the per-group arrays used when painting can be indexed if no location
            // has been loaded yet.
            if (levelGroup<0) {
                    levelGroup=0;
            }
            gameBundle.b();
            loadBackdrops();
            if (levelBundle!=null) {
                    levelBundle.b();
            }
            menuBarBundle.b();
            touchBundle.b();
            for (int i=0; i<gameState.c_2; i++) {
                    int type=gameState.a_8[i];
                    loadAnimalSprites(type);
                    int layer=a(gameState.a_7[i]);
                    animals[i].a(animalBundles[type][layer]);
            }
            if (panelState==1) {
                    pausePanel.e();
                    pausePanel.b();
            }
            Application.a("After gameScreen open");
    }

    /**
     * Releases the large images and bundles; backdrops 3 to 5 stay referenced. c() reloads only
     * what is null here, and the caught exception still lets f.a_21.f() run.
     */
    public final void f() {
            try {
                    backdrops[0] = null;
                    backdrops[1] = null;
                    backdrops[2] = null;
                    backdrops[6] = null;
                    if (levelBundle!=null) {
                            levelBundle.a();
                    }
                    menuBarBundle.a();
                    for (int i=0; i<10; i++) {
                            for (int j=0; j<3; j++) {
                                    if (animalBundles[i][j]!=null) {
                                            animalBundles[i][j].a();
                                            animalBundles[i][j]=null;
                                    }
                            }
                    }
            } catch (Exception ex) {
                    ex.printStackTrace();
            }
            f.a_21.f();
    }

    /**
     * Builds all static UI, loads camera data and reads both level tables; g() needs all of this
     * before starting a round.
     */
    public GameScreen() {
        new com.dorbeno.j2me.lib.b.b.f();

        // Used from index 0 for each message; shakeStep is reset when the message times out.
        shakeOffsets = new int[]{-10,9,-8,7,-6,5,-3,4,-1,2,-1,1,-1,1,-1,1,0,0};
        screenW=com.dorbeno.j2me.lib.a.e.h;
        screenH=com.dorbeno.j2me.lib.a.e.i;
        screenClip=com.dorbeno.j2me.lib.a.e.a_3;
        Application.f();
        gameState=new d();
        Application.f();
        // Measures the dialog labels before anything is painted.
        e();
        gameBundle=new com.dorbeno.j2me.lib.a.b("/game.is", false);
        menuBarBundle=new com.dorbeno.j2me.lib.a.b("/menubar.is", false);
        touchBundle=new com.dorbeno.j2me.lib.a.b("/touchscreen.is", false);
        touchSprites=touchBundle.a_4("touch-icon");
        // on-screen pad: up, down, left, right and fire buttons
        int hUp = touchSprites.f(0)*3, wUp = touchSprites.e(0)*3;
        int hDown = touchSprites.f(slotOne)*3, wDown = touchSprites.e(slotOne)*3;
        int hLeft = touchSprites.f(slotTwo)*3, wLeft = touchSprites.e(slotTwo)*3;
        int hRight = touchSprites.f(slotThree)*3, wRight = touchSprites.e(slotThree)*3;
        // The fire button is four icon heights tall; the other pad buttons are three icon sizes.
        int hFire = touchSprites.f(slotFour)<<2, wFire = touchSprites.e(slotFour)*3;

        // Up sits above the left/right row, which sits above down. If every icon were 20x20 (60
        // once scaled), up is at (60, H-180), left (0, H-120), right (120, H-120), down (60, H-60)
        // and fire at (W-60, H-80).
        touchRects[0]=new com.dorbeno.j2me.lib.c.a(wLeft, screenH-hDown-hLeft-hUp, wUp, hUp);
        touchRects[slotOne]=new com.dorbeno.j2me.lib.c.a(wLeft, screenH-hDown, wDown, hDown);
        touchRects[slotTwo]=new com.dorbeno.j2me.lib.c.a(0, screenH-hDown-hLeft, wLeft, hLeft);
        touchRects[slotThree]=new com.dorbeno.j2me.lib.c.a(wLeft+wUp, screenH-hDown-hLeft, wRight, hRight);
        touchRects[slotFour]=new com.dorbeno.j2me.lib.c.a(screenW-wFire , screenH-hFire, wFire, hFire);

        titleFont = com.dorbeno.j2me.lib.b.b.d.a_16;
        font = com.dorbeno.j2me.lib.b.b.d.b_7;
        iconSprites=gameBundle.a_4("gameicon");
        pauseIcon=gameBundle.a_4("pausemenu");
        gameBundle.a_4("WeaponIcon");
        // Leaves room for two icon rows and one text line at the bottom of the screen.
        hudY=screenH-(iconSprites.b(0)<<1)-font.a();
        // Both text boxes get the same a_3 values, so text laid out in either one ends above hudY.
        mainBox.a_5=3;
        mainBox.a_3.b=textBox.a_3.b=font.a();
        mainBox.a_3.d=textBox.a_3.d=(short)(hudY-mainBox.a_3.b);
        mainBox.a_3.a=textBox.a_3.a=(short)(screenW/24);
        mainBox.a_3.c=textBox.a_3.c=(short)((screenW*11)/12);
        menuBar=menuBarBundle.a_4("menubar");
        bannerPad=com.dorbeno.j2me.lib.a.e.b(8);
        // Minimum height for resultBox: one font line plus padding above and below.
        bannerHeight=(com.dorbeno.j2me.lib.b.b.d.b_7.a()+(bannerPad<<1));
        resultBox=new com.dorbeno.j2me.lib.b.b.f();
        resultBox.a_5=3;
        resultBox.a_3.c=(short)com.dorbeno.j2me.lib.a.e.a(160);
        for (int i=0; i<2; i++) {
            subBoxes[i]=new com.dorbeno.j2me.lib.b.b.f();
        }
        for (int i=0; i<3; i++) {
            scoreBoxes[i]=new com.dorbeno.j2me.lib.b.b.f();
        }
        // scale the loaded camera data
        for (int i=0, ii=com.dorbeno.j2me.lib.a.d.a("/cameras.bin", 0, 65536), r=com.dorbeno.j2me.lib.sys.b.a("1.32"); i<ii; i++) {
                com.dorbeno.j2me.lib.a.d.a_5[i]=((com.dorbeno.j2me.lib.a.d.a_5[i]^r)&0x8000000)!=0?-(int)((long)(-com.dorbeno.j2me.lib.a.d.a_5[i])*r>>16):(int)((long)com.dorbeno.j2me.lib.a.d.a_5[i]*r>>16);
        }
        // Builds the view and projection so later projections and c_2 have a camera.
        updateCamera(0);
        h();
        // Its a_6 flag is reset in d() before each pause, which controls whether layoutPanel
        // counts it.
        btnCheat.a_5=new com.dorbeno.j2me.lib.b.a.a(com.dorbeno.j2me.lib.b.b.d.b_7,"CHEAT: FORCE WIN");
        pausePanel.a(btnPauseTitle);
        pausePanel.a(btnResume);
        pausePanel.a(btnOptions);
        pausePanel.a(btnEnd);
        pausePanel.a(btnCheat);

        pausePanel.a_3.c=(short)screenW;
        pausePanel.a_3.a=0;
        pausePanel.a_3.b=(short)((screenH-pausePanel.a_3.d)/2);
        pausePanel.a_4=this;

        // Recomputes the panel height and recentres it; the b set just above is replaced here.
        layoutPanel(pausePanel);
        pausePanel.c();

        optionsPanel.a(btnOptionsTitle);
        optionsPanel.a(btnBack);
        optionsPanel.a(btnQuit);
        optionsPanel.a_4=this;
        layoutPanel(optionsPanel);
        optionsPanel.c();

        int ss;

        {
            Vector vector=new Vector();
            // Reads column names into sss and the matching columns into vector; byte columns come
            // from a() and short columns from a_4(), at the same index ss. Names not listed are
            // skipped.
            String[] sss=com.dorbeno.j2me.lib.c.a.a("/arcademode.bin", vector);
            for (ss=0; ss<sss.length; ss++) {
                if (sss[ss].compareTo("Location")==0) {
                    if ((locations=com.dorbeno.j2me.lib.c.a.a(vector, ss))==null);
                } else if (sss[ss].compareTo("TimeSecs")==0) {
                    if ((timeSecs=com.dorbeno.j2me.lib.c.a.a_4(vector, ss))==null);
                } else if (sss[ss].compareTo("KillType1")==0) {
                    killTypes[slotZero]=com.dorbeno.j2me.lib.c.a.a(vector, ss);
                    if (killTypes[slotZero]==null);
                } else if (sss[ss].compareTo("KillType2")==0) {
                    killTypes[slotOne]=com.dorbeno.j2me.lib.c.a.a(vector, ss);
                    if (killTypes[slotOne]==null);
                } else if (sss[ss].compareTo("KillType3")==0) {
                    killTypes[slotTwo]=com.dorbeno.j2me.lib.c.a.a(vector, ss);
                    if (killTypes[slotTwo]==null);
                } else if (sss[ss].compareTo("ClipsPerKill1")==0) {
                    clipsPerKill[slotZero]=com.dorbeno.j2me.lib.c.a.a_4(vector, ss);
                    if (clipsPerKill[slotZero]==null);
                } else if (sss[ss].compareTo("ClipsPerKill2")==0) {
                    clipsPerKill[slotOne]=com.dorbeno.j2me.lib.c.a.a_4(vector, ss);
                    if (clipsPerKill[slotOne]==null);
                } else if (sss[ss].compareTo("ClipsPerKill3")==0) {
                    clipsPerKill[slotTwo]=com.dorbeno.j2me.lib.c.a.a_4(vector, ss);
                    if (clipsPerKill[slotTwo]==null);
                } else if (sss[ss].compareTo("DontKillType1")==0) {
                    dontKillTypes[slotZero]=com.dorbeno.j2me.lib.c.a.a(vector, ss);
                    if (dontKillTypes[slotZero]==null);
                } else if (sss[ss].compareTo("DontKillType2")==0) {
                    dontKillTypes[slotOne]=com.dorbeno.j2me.lib.c.a.a(vector, ss);
                    if (dontKillTypes[slotOne]==null);
                } else if (sss[ss].compareTo("DontKillType3")==0) {
                    dontKillTypes[slotTwo]=com.dorbeno.j2me.lib.c.a.a(vector, ss);
                    if (dontKillTypes[slotTwo]==null);
                } else if (sss[ss].compareTo("PenaltyPoints1")==0) {
                    penaltyPoints[slotZero]=com.dorbeno.j2me.lib.c.a.a_4(vector, ss);
                    if (penaltyPoints[slotZero]==null);
                } else if (sss[ss].compareTo("PenaltyPoints2")==0) {
                    penaltyPoints[slotOne]=com.dorbeno.j2me.lib.c.a.a_4(vector, ss);
                    if (penaltyPoints[slotOne]==null);
                } else if (sss[ss].compareTo("PenaltyPoints3")==0) {
                    penaltyPoints[slotTwo]=com.dorbeno.j2me.lib.c.a.a_4(vector, ss);
                }
            }
            // Drops the parsed columns once the needed arrays have been taken out.
            vector.removeAllElements();

        }

        {
            Vector vector1=new Vector();
            // The population table uses the same name-then-column format; 10 in a Type column
            // marks an unused slot for that level.
            String[] sss=com.dorbeno.j2me.lib.c.a.a("/arcadepopulation.bin", vector1);
            for (ss=0; ss<sss.length; ss++) {
                if (sss[ss].compareTo("Total")==0) {
                    if ((totalCounts=com.dorbeno.j2me.lib.c.a.a_4(vector1, ss))==null);
                } else if (sss[ss].compareTo("Type1")==0) {
                    populationTypes[slotZero]=com.dorbeno.j2me.lib.c.a.a(vector1, ss);
                    if (populationTypes[slotZero]==null);
                } else if (sss[ss].compareTo("Type2")==0) {
                    populationTypes[slotOne]=com.dorbeno.j2me.lib.c.a.a(vector1, ss);
                    if (populationTypes[slotOne]==null);
                } else if (sss[ss].compareTo("Type3")==0) {
                    populationTypes[slotTwo]=com.dorbeno.j2me.lib.c.a.a(vector1, ss);
                    if (populationTypes[slotTwo]==null);
                } else if (sss[ss].compareTo("Type4")==0) {
                    populationTypes[slotThree]=com.dorbeno.j2me.lib.c.a.a(vector1, ss);
                    if (populationTypes[slotThree]==null);
                } else if (sss[ss].compareTo("Type5")==0) {
                    populationTypes[slotFour]=com.dorbeno.j2me.lib.c.a.a(vector1, ss);
                    if (populationTypes[slotFour]==null);
                } else if (sss[ss].compareTo("Chance1")==0) {
                    chances[slotZero]=com.dorbeno.j2me.lib.c.a.a_4(vector1, ss);
                    if (chances[slotZero]==null);
                } else if (sss[ss].compareTo("Chance2")==0) {
                    chances[slotOne]=com.dorbeno.j2me.lib.c.a.a_4(vector1, ss);
                    if (chances[slotOne]==null);
                } else if (sss[ss].compareTo("Chance3")==0) {
                    chances[slotTwo]=com.dorbeno.j2me.lib.c.a.a_4(vector1, ss);
                    if (chances[slotTwo]==null);
                } else if (sss[ss].compareTo("Chance4")==0) {
                    chances[slotThree]=com.dorbeno.j2me.lib.c.a.a_4(vector1, ss);
                    if (chances[slotThree]==null);
                } else if (sss[ss].compareTo("Chance5")==0) {
                    chances[slotFour]=com.dorbeno.j2me.lib.c.a.a_4(vector1, ss);
                    if (chances[slotFour]==null);
                } else if (sss[ss].compareTo("Min1")==0) {
                    minCounts[slotZero]=com.dorbeno.j2me.lib.c.a.a_4(vector1, ss);
                    if (minCounts[slotZero]==null);
                } else if (sss[ss].compareTo("Min2")==0) {
                    minCounts[slotOne]=com.dorbeno.j2me.lib.c.a.a_4(vector1, ss);
                    if (minCounts[slotOne]==null);
                } else if (sss[ss].compareTo("Min3")==0) {
                    minCounts[slotTwo]=com.dorbeno.j2me.lib.c.a.a_4(vector1, ss);
                    if (minCounts[slotTwo]==null);
                } else if (sss[ss].compareTo("Min4")==0) {
                    minCounts[slotThree]=com.dorbeno.j2me.lib.c.a.a_4(vector1, ss);
                    if (minCounts[slotThree]==null);
                } else if (sss[ss].compareTo("Min5")==0) {
                    minCounts[slotFour]=com.dorbeno.j2me.lib.c.a.a_4(vector1, ss);
                }
            }
            vector1.removeAllElements();
        }
    }

    /**
     * Keeps the largest width among the four labels so the selection dialog is never narrower than
     * any of them.
     */
    public final void e() {
            maxNameWidth=0;
            for (int i=0; i<4; i++) {
                    short rec=com.dorbeno.j2me.lib.b.b.d.b_7.a_4(d.a_4(i));
                    if (rec>maxNameWidth) {
                            maxNameWidth=rec;
                    }
            }
    }

    /**
     * Starts a round: resets timer, score and flags, loads the level's location, centres the aim,
     * then builds the spawn counts and one c per animal. GameApp.f_2 is set so the first paint and
     * input go to the selection dialog.
     */
    public final void g() {
            b_18=d.a(0, 5);
            gameState.a();
            a_30=0;
            ticks=0;
            a_31=false;
            GameApp.f_2=true;
            GameApp.j=false;
            slotCount=3;
            // 180000 shows as "3:00" on the clock.
            a_30+=180000;
            GameApp.c=0;
            GameApp.d_3=0;

            // A failure anywhere in location setup is printed and the round still continues with
            // whatever was loaded.
            try {
                    byte location=locations[b_18];
                    killCount=0;
                    for (int i=0; i<killsPerType.length; i++) {
                            killsPerType[i]=0;
                    }
                    c_13=0;
                    scoreText=null;
                    for (int i=0; i<slotCount; i++) {
                            killTexts[i]=null;
                    }
                    updateScoreTexts();
                    loadLocation(location);
                    gameState.b();
                    resetWeapon();

                    // 0x8000 is the middle of the aim range on both axes; panning starts from the
                    // centre.
                    aimBase[0]=0x8000;
                    aimBase[1]=0x8000;
                    aimVel[1]=0;
                    aimVel[0]=0;
                    fireHeld=0;
                    panY=0x8000;
                    panX=0x8000;
                    aimPos[0]=aimBase[0];
                    aimPos[1]=aimBase[1];
                    // The camera x depends on panX, so it is rebuilt after the reset.
                    updateCamera(0);
            } catch(Exception ex) {
                    ex.printStackTrace();
            }

            c_13=0;
        for (int i=0; i<scoreTexts.length; i++) {
                scoreTexts[i]="";
        }

            // Repeats the weapon reset after the try block, so it also runs if the location setup
            // threw.
            resetWeapon();
            gameState.b_3(1);
            int level=b_18;
            for (int i=0; i<typeCounts.length; i++) {
                    typeCounts[i]=0;
            }
            // 10 marks an unused population slot
            for (int i=0; i<5; i++) {
                    byte t;
                    if ((t=populationTypes[i][level])!=10) {
                            short min=minCounts[i][level];
                            typeCounts[t]+=min;
                    }
            }
            // One extra animal: r from 1 to 100 goes to the first active slot whose own chance is
            // at least r. With chances 30 and 60 and r = 45, slot 0 fails and slot 1 gets the
            // animal; the chances are not added up.
            for (int i=0; i<=0; i++) {
                    int r=d.a(1, 100);
                    for (int j=0; j<5; j++) {
                            short chance=chances[j][level];
                            byte t;
                            if ((t=populationTypes[j][level])!=10 && r<=chance) {
                                    typeCounts[t]++;
                                    break;
                            }
                    }
            }
            int[] pop=typeCounts;
            gameState.a(pop);

            // The count comes from gameState after gameState.a has used the spawn counts.
            animals=new c[gameState.c_2];
            for (int i=0; i<gameState.c_2; i++) {
                    int type=gameState.a_8[i];
                    c prev=null;
                    // Only earlier animals can match, since later entries are still null, so the
                    // first animal of a type is built by name and the rest copy it.
                    for (int j=0; j<gameState.c_2; j++) {
                            if (animals[j]!=null && gameState.a_8[j]==type) {
                                    prev=animals[j];
                                    break;
                            }
                    }
                    animals[i]=new c();
                    int layer=a(gameState.a_7[i]);
                    loadAnimalSprites(type);
                    if (prev==null) {
                            animals[i].a(animalNames[type], animalBundles[type][layer]);
                    } else {
                            animals[i].a(prev);
                            animals[i].a(animalBundles[type][layer]);
                    }
                    d.a(type, animals[i]);
                    animals[i].a(layerScales[type][layer]);
                    // Every animal starts with the same values passed to gameState.a(i, 0, 32767)
                    // and the full time factor 0x10000.
                    gameState.a(i, 0, 32767);
                    a_7[i]=0x10000;
                    b_2[i]=0;
            }
            gameState.e();
    }

    /**
     * True only in phase 3; d() uses it to trigger the phase change once when the timer reaches
     * zero.
     */
    private static boolean isFinished() {
            if (gameState.a_4==3) {
                    return true;
            }
            return false;
    }

    /**
     * Loads missing bundles for one type, so repeat calls only load what was freed. Types without
     * a sprite on a layer get null there.
     */
    private void loadAnimalSprites(int type) {
            // deer (0), stag (9) and the second deer (6) share one sprite bundle
            if (type==0 || type==9 || type==6) {
                    for (int i=0; i<3; i++) {
                            if (animalBundles[0][i]==null && animalSprites[0][i]!=null) {
                                    animalBundles[0][i]=new com.dorbeno.j2me.lib.a.b("/"+animalSprites[0][i]+".is", true);
                                    new StringBuffer().append("load ").append(animalSprites[0][i]);
                                    animalBundles[9][i]=animalBundles[0][i];
                            }
                    }
                    animalBundles[6][0]=animalBundles[0][1];
                    return;
            }
            for (int i=0; i<3; i++) {
                    if (animalSprites[type][i]!=null) {
                            if (animalBundles[type][i]==null) {
                                    animalBundles[type][i]=new com.dorbeno.j2me.lib.a.b("/"+animalSprites[type][i]+".is", true);
                                    new StringBuffer().append("load ").append(animalSprites[type][i]);
                            }
                    } else {
                            animalBundles[type][i]=null;
                    }
            }
    }

    /**
     * Layer of a position by its depth p[1]: 30 << 16 gives layer 1 and 50 << 16 gives layer 2.
     * Depths beyond the last limit fall back to layer 0.
     */
    public static int a(int[] p) {
            for (int i=0; i<3; i++) {
                    if (p[1]<=c_3[i]) {
                            return i;
                    }
            }
            return 0;
    }

    /**
     * First layer with a sprite for the type, or -1; types 1 to 4, 7 and 8 have none in
     * animalSprites.
     */
    public static int a(int type) {
            for (int i=0; i<3; i++) {
                    if (animalSprites[type][i]!=null) {
                            return i;
                    }
            }
            return -1;
    }

    /**
     * Last layer with a sprite for the type, or -1.
     */
    public static int b(int type) {
            for (int i=3-1; i>=0; i--) {
                    if (animalSprites[type][i]!=null) {
                            return i;
                    }
            }
            return -1;
    }

    /**
     * Rebinds an animal to the bundle and value of the layer its current depth falls in; the
     * bundle must have been loaded by loadAnimalSprites.
     */
    public final void a_5(int animalIdx) {
            int type=gameState.a_8[animalIdx];
            int layer=a(gameState.a_7[animalIdx]);
            animals[animalIdx].a(animalBundles[type][layer]);
            animals[animalIdx].a(layerScales[type][layer]);
    }

    private void resetWeapon() {
            GameApp.c=0;
            selectWeapon(GameApp.c);
    }

    /**
     * The sprites are looked up from GameApp.c rather than from the argument, so callers set
     * GameApp.c first. A missing crosshair frame set falls back to "crosshair-rifle".
     */
    private void selectWeapon(int weapon) {
            gameState.d_4(weapon);
            gameState.c_4(weapon);
            gunSprite=gameBundle.a_4(d.a_5[GameApp.c]);
            crosshair=gameBundle.a_4(d.b_3[GameApp.c]);
            if (crosshair==null) {
                    crosshair=gameBundle.a_4("crosshair-rifle");
            }
            this.bobTime=0;
            this.gunOffsetY=0;
            this.swayPhase=0;
            this.swayAmount=0;
            this.swayTarget=0;
            this.recoiling=false;
    }

    /**
     * Always rebuilds camera 0 whatever index is passed. The eye x is set from panX and the target
     * keeps the eye's x with y at 80 in fixed point, so the view stays parallel to the depth axis
     * while panning sideways.
     */
    private static void updateCamera(int camIndex) {
            currentCam=0;
            camEye[0]= com.dorbeno.j2me.lib.a.d.a_4[0][3][0];
            camEye[1]= com.dorbeno.j2me.lib.a.d.a_4[0][3][1];
            camEye[2]= com.dorbeno.j2me.lib.a.d.a_4[0][3][2];
            // pan the eye sideways with the horizontal aim
            camEye[0]=(((panX^0x280000)&0x8000000)!=0?-(int)(-panX*2621440L>>16):(int)(panX*2621440L>>16))-1310720;
            camTarget[0]=camEye[0];
            camTarget[1]=camEye[1];
            camTarget[2]=camEye[2];
            camTarget[0]=camEye[0];
            camTarget[1]=5242880;
            com.dorbeno.j2me.lib.a.d.a(viewMatrix, camEye, camTarget, com.dorbeno.j2me.lib.a.d.a_4[0][1]);
            com.dorbeno.j2me.lib.a.d.a(projMatrix, com.dorbeno.j2me.lib.a.d.b_3[0], com.dorbeno.j2me.lib.a.d.c[0], com.dorbeno.j2me.lib.a.d.a_5[0], fieldOfView);
            com.dorbeno.j2me.lib.a.d.a(viewMatrix, projMatrix, com.dorbeno.j2me.lib.a.d.a_4[0][3]);
            g.b(camVecA, com.dorbeno.j2me.lib.a.d.a_4[0][2]);
            com.dorbeno.j2me.lib.a.d.a(0, 0, screenW, screenH);
            g.b(camVecB, com.dorbeno.j2me.lib.a.d.a_4[0][0]);
    }

    /**
     * Maps a location id to its level group, swaps in that group's bundle and backdrops, positions
     * the scenery, loads the hit map and lays out the ground bands. An id outside 0 to 15 gives
     * levelGroup -1; the levelPaths lookup then throws into the outer catch, which returns with
     * the backdrops cleared.
     */
    private void loadLocation(int loc) {
        locationId=GameApp.e_3;
            try {
            GameApp.e_3=loc;
                    switch (loc) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                            levelGroup=0;
                            break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                            levelGroup=1;
                            break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                            levelGroup=2;
                            break;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                            levelGroup=3;
                            break;
                    default:
                            levelGroup=-1;
                            break;
                    }
                    // References are dropped before System.gc so the old images can be collected
                    // before the new bundle loads.
                    levelBundle=null;
        backdrops[0]=null;
        backdrops[1]=null;
        backdrops[2]=null;
        backdrops[6]=null;
        backdrops[3]=null;
        backdrops[4]=null;
        backdrops[5]=null;
            System.gc();
            levelBundle=new com.dorbeno.j2me.lib.a.b(levelPaths[levelGroup]+".is", true);
            loadBackdrops();
            backdrops[3]=levelBundle.a_4("mid-far");
            backdrops[4]=levelBundle.a_4("mid-mid");
            backdrops[5]=levelBundle.a_4("mid-near");
            for (int i=0; i<3; i++) {
                    locationId=GameApp.e_3;
                    if (scenerySlots[locationId][i].length<=0) {
                            sceneryLayout[i]=null;
                            continue;
                    }

                    // Scenery on each layer stands at that layer's depth limit, so a(int[])
                    // assigns it back to the same layer.
                    int depth=c_3[i];
                    int width=c_2(depth);
                    int[] slots=scenerySlots[locationId][i];
                    int[] offsets=sceneryOffsets[locationId][i];
                    sceneryLayout[i]=new int[slots.length][4];

                    for (int j=0; j<slots.length; j++) {
                            int[] pos=sceneryLayout[i][j];
                            // offsets are given across a 640-unit strip
                            int rel=(int)(((long)(offsets[j]<0?-(-offsets[j]<<16):offsets[j]<<16)<<16)/41943040L);
                            // Scales that fraction by the visible width and shifts left by half of
                            // it, so 320 lands at x 0 in the middle of the view and 0 at its left
                            // edge.
                            pos[0]=(((rel^width)&0x8000000)!=0?-(int)((long)(-rel)*width>>16):(int)((long)rel*width>>16))-(width>>1);
                            pos[1]=depth;
                            pos[2]=0;
                    }
            }
            String fn=levelPaths[levelGroup]+"_00.bin";
            try {
                    DataInputStream dis=new DataInputStream(getClass().getResourceAsStream(fn));
                    try {
                            // The first byte is the cell size; the rest of the stream is read by
                            // hitMap.a.
                            hitCellSize=dis.readByte();
                            hitMap=new com.dorbeno.j2me.lib.c.c(0);
                            hitMap.a(dis);
                    } finally {
                            try {
                                    dis.close();
                            } catch (Exception ce) {
                            }
                    }
            } catch (Exception ex) {
            }
            // Vertical pan range in fixed point and the ground offset for the current panY;
            // layoutGround fixes the band heights at this pitch.
            int range=sceneHeight-screenH<0?-(-(sceneHeight-screenH)<<16):sceneHeight-screenH<<16;
            int r=com.dorbeno.j2me.lib.sys.b.a((65536-pitchFactor()), 0, range);
            int y=r<0?-(-r>>16):r>>16;
            layoutGround(screenH-backdrops[2].b(0)+y, backdrops[2].b(0));
            return;
            } catch(Exception ex) {
                    return;
            }
    }

    /**
     * Loads only the slots that are null, so it is cheap after loadLocation or c() and reloads
     * what f() released.
     */
    private static void loadBackdrops() {
            if (backdrops[1]==null) {
                    backdrops[1]=com.dorbeno.j2me.lib.a.a.a_5("/plains-background.png");
            }
            if (backdrops[0]==null) {
                    backdrops[0]=com.dorbeno.j2me.lib.a.a.a_5("/plains-horizon.png");
            }
            if (backdrops[2]==null) {
                    backdrops[2]=com.dorbeno.j2me.lib.a.a.a_5("/plains-ground.png");
            }
            if (backdrops[6]==null) {
                    backdrops[6]=com.dorbeno.j2me.lib.a.a.a_5("/plains-foreground.png");
            }
    }

    // visible width of the scene at the given depth, from the camera's half angle
    public static int c_2(int depth) {
            // Ratio of the two lib.sys.b.a results for the camera's a_5 value halved, in 16.16.
            int tan=(int)(((long)com.dorbeno.j2me.lib.sys.b.a(com.dorbeno.j2me.lib.a.d.a_5[currentCam]>>1)<<16)/com.dorbeno.j2me.lib.sys.b.a((com.dorbeno.j2me.lib.a.d.a_5[currentCam]>>1)+4194304));
            // Twice the ratio times the depth plus 40 in fixed point; with a ratio of 1.0 at depth
            // 16 the width is 72.
            return ((((tan^depth)&0x8000000)!=0?-(int)((long)(-tan)*depth>>16):(int)((long)tan*depth>>16))<<1)+2621440;
    }

    /**
     * Converts a world position to screen pixels with the current matrices, then adds the vertical
     * pan: y moves by (1 - pitchFactor()) times the pan range. Results are truncated toward zero;
     * pos[2] is the depth key used for sorting.
     */
    private static void project(int[] pos, int[] spr) {
            com.dorbeno.j2me.lib.a.d.a(tmpVec, spr);

            pos[0]=tmpVec[0]<0?-(-tmpVec[0]>>16):tmpVec[0]>>16;
            int range=sceneHeight-screenH<0?-(-(sceneHeight-screenH)<<16):sceneHeight-screenH<<16;
            int y=tmpVec[1]+(((65536-pitchFactor()^range)&0x8000000)!=0?-(int)((long)(-65536-pitchFactor())*range>>16):(int)((long)(65536-pitchFactor())*range>>16));
            pos[1]=y<0?-(-y>>16):y>>16;
            pos[2]=tmpVec[2]<0?-(-tmpVec[2]>>16):tmpVec[2]>>16;
    }

    /**
     * panY scaled by 87381 / 65536, about 4/3; panY 0x8000 gives 0xAAAA.
     */
    private static int pitchFactor() {
            if (((panY^0x15555)&0x8000000)!=0) {
                    return -(int)(-panY*87381L>>16);
            }
            return (int)(panY*87381L>>16);
    }

    /**
     * Fills the pause and options labels from indexed strings; btnQuit reuses f.b_18's label
     * object, and both panels are refreshed after their labels change.
     */
    public static void h() {
            a_2 menuFont=com.dorbeno.j2me.lib.b.b.d.c_3;

            btnPauseTitle.a_5=new com.dorbeno.j2me.lib.b.a.a(com.dorbeno.j2me.lib.b.b.d.a_16, ""+com.dorbeno.j2me.lib.c.b.a_5(75)+"");
            btnResume.a_5=new com.dorbeno.j2me.lib.b.a.a(menuFont, ""+com.dorbeno.j2me.lib.c.b.a_5(77)+"");
            btnOptions.a_5=new com.dorbeno.j2me.lib.b.a.a(menuFont, ""+com.dorbeno.j2me.lib.c.b.a_5(18)+"");
            btnEnd.a_5=new com.dorbeno.j2me.lib.b.a.a(menuFont, ""+com.dorbeno.j2me.lib.c.b.a_5(76)+"");

            pausePanel.b();

            btnOptionsTitle.a_5=new com.dorbeno.j2me.lib.b.a.a(com.dorbeno.j2me.lib.b.b.d.a_16, ""+com.dorbeno.j2me.lib.c.b.a_5(18)+"");
            btnBack.a_5=new com.dorbeno.j2me.lib.b.a.a(com.dorbeno.j2me.lib.b.b.d.b_7, ""+com.dorbeno.j2me.lib.c.b.a_5(77)+"");
            btnQuit.a_5=f.b_18.a_5;

            optionsPanel.b();
    }

    /**
     * Sums one f.b_20 row height for each item whose a_6 is false, then centres the panel
     * vertically. Three counted rows of 30 on a 320 screen give height 90 and top 115.
     */
    private static void layoutPanel(com.dorbeno.j2me.lib.b.b.b p) {
            p.a_3.d=0;

            for (int i=0; i<p.a.size(); i++) {
                    com.dorbeno.j2me.lib.b.c.d item=(com.dorbeno.j2me.lib.b.c.d)p.a.elementAt(i);
                    if (!item.a_6) {
                            p.a_3.d+=f.b_20.b(0);
                    }
            }

            p.a_3.b=(short)((screenH-p.a_3.d)/2);
    }

    /**
     * Opens a panel: lays it out, resets its a_5 to 0 and refreshes it. d() sets panelState to 1
     * itself when opening the pause panel.
     */
    public final void a(com.dorbeno.j2me.lib.b.b.e p) {
            currentPanel=(com.dorbeno.j2me.lib.b.b.b)p;
            layoutPanel(currentPanel);
            currentPanel.a_5=0;
            currentPanel.c();
    }

    /**
     * Handles a chosen button. Resume and Back close the panel; Options swaps in the options panel
     * while panelState stays 1; End hides the HUD, sizes the result banner and moves gameState to
     * 4; the cheat adds 10000 points and empties the timer so the next playing update ends the
     * round.
     */
    public final void a(com.dorbeno.j2me.lib.b.b.e shown, com.dorbeno.j2me.lib.b.c.d button) {
            if (shown==pausePanel) {
                    if (button==btnResume) {
                            panelState=0;
                    }
                    if (button==btnEnd) {
                            panelState=0;
                            showHud = false;
                            String str="" + com.dorbeno.j2me.lib.c.b.a_5(61) + "";
                            resultShown = true;
                            // The banner spans the screen less bannerMargin on each side, and its
                            // height is the larger of bannerHeight and the text height plus half a
                            // line.
                            resultBox.a_3.c=(short)(screenW-(com.dorbeno.j2me.lib.a.e.a(bannerMargin)<<1));
                            resultBox.e();
                            resultBox.a(font, str);
                            resultBox.b();
                            resultBox.a_3.d = (short)((bannerHeight>resultBox.b_4.d + font.a()/2)?bannerHeight:resultBox.b_4.d + font.a()/2);
                            resultBox.b();
                            gameState.b_3(4);
                    }
                    if (button==btnOptions) {
                            a((com.dorbeno.j2me.lib.b.b.e)optionsPanel);
                    }
                    if (button==btnCheat) {
                            c_13 += 10000;
                            a_30 = 0;
                            panelState = 0;
                    }
            }
            if (shown==optionsPanel) {
                    if (button==btnQuit) {
                            f.a_21.a(f.b_13, f.b_18);
                    }
                    if (button==btnBack) {
                            panelState=0;
                    }
            }
        // Whenever the button leaves no panel open, pending messages are cleared and e.k() runs.
        if (!isPanelOpen()) {
            clearMessages(gameState.a_4);
            com.dorbeno.j2me.lib.a.e.k();
        }
    }

    public static void i() {
            com.dorbeno.j2me.lib.d.a.a_4(0);
    }

    /**
     * Reacts to a new phase: 1 builds the intro text, 2 clears the text cells, 3 records the score
     * and builds the high-score view, 4 sets panelState to 3 so the result banner animates.
     */
    public final void b_4(int newState) {
            if (com.dorbeno.j2me.lib.b.b.d.a_12==this && newState!=2) {
                    com.dorbeno.j2me.lib.a.e.k();
            }
            switch (newState) {
                    case 1:
                            showIntro();
                            break;
                    case 2:
                            mainBox.e();
                            mainBox.b();
                            for (int i=0; i<5; i++) {
                                    textBox.a(i, 0, 0);
                            }
                            break;
                    case 3:
                            mainBox.e();
                            mainBox.e();
                            mainBox.a(com.dorbeno.j2me.lib.b.b.d.a_16, ""+com.dorbeno.j2me.lib.c.b.a_5(120)+"\n");
                            scoreBoxes[0].e();
                            scoreBoxes[1].e();
                            scoreBoxes[2].e();
                            h hi=GameApp.a_11;
                            // Each weapon index has its own pair of GameApp fields: the score
                            // raises the first field if higher, and the first raises the second.
                            // Weapon 0 with score 500, g_2 300 and h_3 400 ends with both at 500.
                            switch (GameApp.c) {
                            default:
                                    if (c_13>GameApp.k) {
                                            GameApp.k=c_13;
                                    }
                                    if (GameApp.k>GameApp.l) {
                                            GameApp.l=GameApp.k;
                                    }
                                    break;
                            case 0:
                                    if (c_13>GameApp.g_2) {
                                            GameApp.g_2=c_13;
                                    }
                                    if (GameApp.g_2>GameApp.h_3) {
                                            GameApp.h_3=GameApp.g_2;
                                    }
                                    break;
                            case 1:
                                    if (c_13>GameApp.i_2) {
                                            GameApp.i_2=c_13;
                                    }
                                    if (GameApp.i_2>GameApp.j_2) {
                                            GameApp.j_2=GameApp.i_2;
                                    }
                                    break;
                            }

                            if (hi!=null) {
                                    // hi.b gives -1 when the score does not qualify; otherwise the
                                    // score is inserted under the placeholder name string 123, and
                                    // the first row with the same score and that name becomes the
                                    // rank to mark.
                                    int rank=hi.b(GameApp.c, c_13), entryCount=hi.a(GameApp.c);
                                    if (rank!=-1) {
                                            hi.a(GameApp.c, c_13, ""+com.dorbeno.j2me.lib.c.b.a_5(123)+"");
                                            rank=-1;
                                            for (int i=0; i<entryCount; i++) {
                                                    if (c_13==hi.a(GameApp.c, i) && hi.a_4(GameApp.c, i).compareTo(""+com.dorbeno.j2me.lib.c.b.a_5(123)+"")==0) {
                                                            rank=i;
                                                            break;
                                                    }
                                            }
                                            GameApp.m();
                                    }
                                    mainBox.a(font, "\n"+com.dorbeno.j2me.lib.c.b.a_5(122)+"");
                                    // Values go into scoreBoxes[0] and names into scoreBoxes[1],
                                    // one line per entry; the ranked row's name is wrapped in "> "
                                    // and " <".
                                    for (int i=0; i<entryCount; i++) {
                                            if (i==rank) {
                                                    scoreBoxes[1].a(font, "> ");
                                            }
                                            scoreBoxes[0].a(font, ""+hi.a(GameApp.c, i)+"\n");
                                            scoreBoxes[1].a(font, hi.a_4(GameApp.c, i));
                                            if (i==rank) {
                                                    scoreBoxes[1].a(font, " <\n");
                                            } else {
                                                    scoreBoxes[1].a(font, "\n");
                                            }
                                    }
                            }
                            mainBox.b();
                            for (int j=0; j<3; j++) {
                                    scoreBoxes[j].b();
                            }
                            for (int j=0; j<2; j++) {
                                    subBoxes[j].b();
                            }
                            // Assigns the five textBox rows and places mainBox and both score
                            // columns before textBox.b() lays them out.
                            textBox.a(0, 0, 2);
                            textBox.a(1, 1, 2);
                            textBox.a(2, 2, 3);
                            textBox.a(3, 0, 0);
                            textBox.a(4, 0, 2);
                            textBox.a(1, 0, mainBox, 1, 1);
                            textBox.a(2, 0, scoreBoxes[1], 4, 513);
                            textBox.a(2, 1, scoreBoxes[0], 1, 1);
                            textBox.b();
                            break;
                    case 4:
                            panelState=3;
                            break;
                    default:
                            break;
            }

            clearMessages(newState);
    }

    /**
     * Builds the intro text: heading, a weapon-specific string with two of GameApp's stored
     * values, then the time limit in whole seconds (a_30 180000 shows as 180).
     */
    private static void showIntro() {
            mainBox.e();
            mainBox.a(titleFont, ""+com.dorbeno.j2me.lib.c.b.a_5(122)+"\n\n");
            if (GameApp.c==0) {
                    mainBox.a(font, ""+com.dorbeno.j2me.lib.c.b.a_5(104)+"\n");
                    mainBox.a(font, ""+com.dorbeno.j2me.lib.c.b.a_5(277)+" "+GameApp.h_3+"\n");
                    mainBox.a(font, ""+com.dorbeno.j2me.lib.c.b.a_5(278)+" "+GameApp.g_2+"\n\n");
            } else if (GameApp.c==0x01) {
                    mainBox.a(font, ""+com.dorbeno.j2me.lib.c.b.a_5(105)+"\n");
                    mainBox.a(font, ""+com.dorbeno.j2me.lib.c.b.a_5(277)+" "+GameApp.j_2+"\n");
                    mainBox.a(font, ""+com.dorbeno.j2me.lib.c.b.a_5(278)+" "+GameApp.i_2+"\n\n");
            } else {
                    mainBox.a(font, ""+com.dorbeno.j2me.lib.c.b.a_5(106)+"\n");
                    mainBox.a(font, ""+com.dorbeno.j2me.lib.c.b.a_5(277)+" "+GameApp.l+"\n");
                    mainBox.a(font, ""+com.dorbeno.j2me.lib.c.b.a_5(278)+" "+GameApp.k+"\n\n");
            }
            mainBox.a(font, ""+com.dorbeno.j2me.lib.c.b.a_5(125)+" "+(a_30/1000)+" "+com.dorbeno.j2me.lib.c.b.a_5(126)+"\n");
            mainBox.b();
            layoutIntro();
    }

    /**
     * Only row 1 of textBox holds content here, and it holds mainBox.
     */
    private static void layoutIntro() {
            textBox.a(0, 0, 0);
            textBox.a(1, 1, 1);
            textBox.a(2, 0, 0);
            textBox.a(3, 0, 0);
            textBox.a(4, 0, 0);
            textBox.a(1, 0, mainBox, 1, 1);
            textBox.b();
    }

    /**
     * Subtracts the period instead of zeroing so leftover time carries over: 490 plus 30 gives
     * 520, which toggles and keeps 20.
     */
    private static void updateBlink() {
            if ((blinkTimer+=Application.a_7)>blinkPeriod) {
                    blinkOn=!blinkOn;
                    blinkTimer-=blinkPeriod;
            }
    }

    /**
     * Hit test of the pointer position (e.o, e.p) against a rectangle, edges included; a null
     * rectangle is never touched.
     */
    private static boolean isTouched(com.dorbeno.j2me.lib.c.a rc) {
            if (rc==null || com.dorbeno.j2me.lib.a.e.o<rc.a || com.dorbeno.j2me.lib.a.e.o>rc.a+rc.c || com.dorbeno.j2me.lib.a.e.p<rc.b || com.dorbeno.j2me.lib.a.e.p>rc.b+rc.d) {
                    return false;
            }
            return true;
    }

    /**
     * Per-call update. It turns taps into key presses, runs or opens the pause panel, advances
     * blinking, messages and animals while no panel is open, handles input for the current phase,
     * and finally steps gameState or the banner time.
     */
    public final void d() {
            if (Application.c) {
                    return;
            }
            // Marks whether the touch pad should be painted this frame.
            touchActive=false;
            if (!isPanelOpen() && gameState.a_4==2) {
                    touchActive=true;
            }
            if (com.dorbeno.j2me.lib.a.e.b_3(2048)) {
                    boolean pressed=false;
                    // Outside active play, or with a panel open, taps go to the panel and the
                    // bottom corners act as soft keys; on a 240-wide screen x below 60 posts -6
                    // and x above 180 posts -7.
                    if (gameState.a_4!=2 || isPanelOpen()) {
                            if (isPanelOpen() && gameState.a_4==2) {
                                    currentPanel.a(com.dorbeno.j2me.lib.a.e.p);
                            }
                            // taps on the bottom corners act as the soft keys
                            if (com.dorbeno.j2me.lib.a.e.p>com.dorbeno.j2me.lib.a.e.j) {
                                    if (com.dorbeno.j2me.lib.a.e.o < com.dorbeno.j2me.lib.a.e.h>>2) {
                                            pressed=true;
                                            pendingKey=-6;
                                    } else if (com.dorbeno.j2me.lib.a.e.o > com.dorbeno.j2me.lib.a.e.h-(com.dorbeno.j2me.lib.a.e.h>>2)) {
                                            pressed=true;
                                            pendingKey=-7;
                                    }
                            }
                    }
                    if (gameState.a_4==2 && !isPanelOpen()) {
                            // During play the first pad rectangle under the pointer, from 0 up to
                            // the pause icon at 6, posts its touchKeys code.
                            for (int i=0; i<=slotSix; i++) {
                                    if (isTouched(touchRects[i])) {
                                            pressed=true;
                                            pendingKey=touchKeys[i];
                                            break;
                                    }
                            }
                    }
                    if (gameState.a_4==0 || gameState.a_4==3) {
                            pressed=true;
                            pendingKey='5';
                    }
                    // In the selection dialog a tap on the highlighted weapon confirms it with '5'
                    // while a tap on another only selects it; with no dialog any tap posts '5'.
                    if ((gameState.a_4==4 && !resultShown) || gameState.a_4==1) {
                            if (GameApp.f_2) {
                                    for (int i=0; i<weaponButtons.length; i++) {
                                            if (isTouched(weaponButtons[i])) {
                                                    if (GameApp.c==i) {
                                                            pressed=true;
                                                            pendingKey='5';
                                                    } else {
                                                            GameApp.c=i;
                                                    }
                                            }
                                    }
                            } else {
                                    pressed=true;
                                    pendingKey='5';
                            }
                    }
                    if (pressed) {
                            com.dorbeno.j2me.lib.a.e.c_2(pendingKey);
                    }
            }
            // The release posts the same code as the last press so the key does not stay down.
            if (com.dorbeno.j2me.lib.a.e.c(2048)) {
                    com.dorbeno.j2me.lib.a.e.d(pendingKey);
            }
            if (panelState==1) {
                    currentPanel.d();
            } else if (panelState!=3 && gameState.a_4!=1 && gameState.a_4!=4 && gameState.a_4!=3 && gameState.a_4!=0 && !GameApp.f_2) {
                    if (com.dorbeno.j2me.lib.a.e.b_3(65536)) {
                            clearMessages(-1);
                            btnCheat.a_6=!com.dorbeno.j2me.lib.a.e.d_3;
                            layoutPanel(pausePanel);
                            a((com.dorbeno.j2me.lib.b.b.e)pausePanel);
                            panelState=1;
                            com.dorbeno.j2me.lib.a.e.k();
                    }
            }
            // gameState.d() runs on every call, whether or not a panel is open.
            gameState.d();
        if (isPanelOpen()) {
            // panelTime stops growing at 16384.
            panelTime=panelTime+Application.b_4<16384?panelTime+Application.b_4:16384;
            if (panelState==3) {
                    updateBlink();
            }
        } else {
            updateBlink();
            if (gameState.a_4==2) {
                    // When the message time runs out the shake restarts from the first offset for
                    // the next message and mainBox is cleared.
                    if (i_2>0 && (i_2-=Application.b_4)<=0) {
                            shakeStep=0;
                            mainBox.e();
                    }
            } else {
                    i_2=0;
            }
            for (int i=0; i<gameState.c_2; i++) {
                    // Animals for which gameState.b_5 or d.a_7 holds are not advanced; the others
                    // get the step scaled by their a_7 factor, so 0x8000 gives half a step.
                    if (!gameState.b_5(i) && !d.a_7(i)) {
                            b_2[i]=animals[i].a_4(((Application.b_4^a_7[i])&0x8000000)!=0?-(int)((long)(-Application.b_4)*a_7[i]>>16):(int)((long)Application.b_4*a_7[i]>>16));
                    }
            }
        }
            // Phase input is handled only when d.d_4 is 0 and no pause or options panel is up.
            if (d.d_4==0 && (panelState==3 || panelState==0)) {
                    switch (gameState.a_4) {
                    case 1:
                            // With the dialog open the first press confirms the weapon and shows
                            // the intro; the next press starts play in phase 2.
                            if (com.dorbeno.j2me.lib.a.e.b_3(16)) {
                                    if (GameApp.f_2) {
                                            GameApp.f_2=false;
                                            selectWeapon(GameApp.c);
                                            showIntro();
                                            com.dorbeno.j2me.lib.a.e.k();
                                            Application.i();
                                    } else {
                                            Application.i();
                                            showIntro();
                                            gameState.b_3(2);
                                    }
                            }
                            if (GameApp.f_2) {
                                    // Mask 1 lowers the weapon index and mask 8 raises it, kept
                                    // within 0 to 2.
                                    if (com.dorbeno.j2me.lib.a.e.b_3(1)) {
                                            if (GameApp.c>0) {
                                                    GameApp.c--;
                                                    showIntro();
                                            }
                                            break;
                                    }
                                    if (com.dorbeno.j2me.lib.a.e.b_3(8) && GameApp.c<2 && GameApp.c<2) {
                                            GameApp.c++;
                                            showIntro();
                                    }
                            }
                            break;
                    case 2:
                            if (!GameApp.f_2) {
                                    // The timer never goes below 0, and at 0 the switch to phase 3
                                    // is requested once, since isFinished then holds.
                                    if (a_30>0) {
                                        if (!GameApp.f_2) {
                                            a_30=0>a_30-d_10?0:a_30-d_10;
                                        } else {
                                            a_30=120000;
                                        }
                                    } else if (a_30==0 && !isFinished()) {
                                            gameState.a_5(3);
                                    }
                                // Top speed is the weapon's d.c value times 39321/65536 (about
                                // 0.6), divided by 100: d.c 50 gives 0.3 of the screen per unit
                                // step.
                                int speedFx=d.c[GameApp.c]<0?-(-d.c[GameApp.c]<<16):d.c[GameApp.c]<<16;
                                int maxSpeed=((0x9999^speedFx)&0x8000000)!=0?-(int)(-39321L*speedFx>>16):(int)(39321L*speedFx>>16);
                                maxSpeed=(int)(((long)maxSpeed<<16)/6553600L);
                                // Acceleration is d.d times 137625/65536 (about 2.1) over 100,
                                // scaled by the step; friction is four times that.
                                int accelFx=d.d[GameApp.c]<0?-(-d.d[GameApp.c]<<16):d.d[GameApp.c]<<16;
                                int accel=((0x21999^accelFx)&0x8000000)!=0?-(int)(-137625L*accelFx>>16):(int)(137625L*accelFx>>16);
                                accel=(int)(((long)accel<<16)/6553600L);
                                accel=((accel^Application.b_4)&0x8000000)!=0?-(int)((long)(-accel)*Application.b_4>>16):(int)((long)accel*Application.b_4>>16);
                                int friction=accel<<2;
                                if (com.dorbeno.j2me.lib.a.e.a_4(495)) {
                                    fireHeld+=Application.b_4;
                                } else {
                                    fireHeld=0;
                                }
                                // fine aiming while the fire key is only tapped
                                if (com.dorbeno.j2me.lib.a.e.a_4(495) && fireHeld<tapTime && (aimVel[0]<0?-aimVel[0]:aimVel[0])<stillSpeed && (aimVel[1]<0?-aimVel[1]:aimVel[1])<stillSpeed) {
                                    accel>>=3;
                                }
                                // Masks 162 and 324 push the x velocity down and up, and 97 and
                                // 392 do the same for y, each limited to top speed.
                                if (com.dorbeno.j2me.lib.a.e.a_4(162)) {
                                    aimVel[0]=-maxSpeed>aimVel[0]-accel?-maxSpeed:aimVel[0]-accel;
                                } else if (com.dorbeno.j2me.lib.a.e.a_4(324)) {
                                    aimVel[0]=maxSpeed<aimVel[0]+accel?maxSpeed:aimVel[0]+accel;
                                }
                                if (com.dorbeno.j2me.lib.a.e.a_4(97)) {
                                    aimVel[1]=-maxSpeed>aimVel[1]-accel?-maxSpeed:aimVel[1]-accel;
                                } else if (com.dorbeno.j2me.lib.a.e.a_4(392)) {
                                    aimVel[1]=maxSpeed<aimVel[1]+accel?maxSpeed:aimVel[1]+accel;
                                }
                                // The aim moves by velocity times the step, then is clamped to its
                                // range.
                                aimBase[0]=aimBase[0]+(((aimVel[0]^Application.b_4)&0x8000000)!=0?-(int)((long)(-aimVel[0])*Application.b_4>>16):(int)((long)aimVel[0]*Application.b_4>>16));
                                aimBase[1]=aimBase[1]+(((aimVel[1]^Application.b_4)&0x8000000)!=0?-(int)((long)(-aimVel[1])*Application.b_4>>16):(int)((long)aimVel[1]*Application.b_4>>16));
                                aimBase[0]=aimBase[0]<0?0:aimBase[0]>0x10000?0x10000:aimBase[0];
                                aimBase[1]=aimBase[1]<0?0:aimBase[1]>maxAimY?maxAimY:aimBase[1];
                                // Friction applies only while mask 495 is released, so the aim
                                // keeps drifting while it is held; velocity 0.3 with friction 0.05
                                // becomes 0.25, and it stops at 0 without changing sign.
                                if (!com.dorbeno.j2me.lib.a.e.a_4(495)) {
                                    if (aimVel[0]>0) {
                                        aimVel[0]=0>aimVel[0]-friction?0:aimVel[0]-friction;
                                    } else if (aimVel[0]<0) {
                                        aimVel[0]=0<aimVel[0]+friction?0:aimVel[0]+friction;
                                    }
                                    if (aimVel[1]>0) {
                                        aimVel[1]=0>aimVel[1]-friction?0:aimVel[1]-friction;
                                    } else if (aimVel[1]<0) {
                                        aimVel[1]=0<aimVel[1]+friction?0:aimVel[1]+friction;
                                    }
                                }
                                // Velocity into a clamped edge is cancelled so the aim does not
                                // stick there.
                                if (aimBase[0]<=0 && aimVel[0]<0) {
                                    aimVel[0]=0;
                                } else if (aimBase[0]>=0x10000 && aimVel[0]>0) {
                                    aimVel[0]=0;
                                }
                                if (aimBase[1]==0 && aimVel[1]<0) {
                                    aimVel[1]=0;
                                } else if (aimBase[1]>=maxAimY && aimVel[1]>0) {
                                    aimVel[1]=0;
                                }
                                panX=aimBase[0];
                                panY=aimBase[1];
                                bobTime+=Application.b_4;
                                bobTime&=0x3ffff;
                            int baseX=aimBase[0];
                            int baseY=aimBase[1];
                            // One crosshair size as a fraction of the screen; the sway amplitude
                            // is that fraction times swayAmount.
                            int unitX=(crosshair.a(0)<0?-(-crosshair.a(0)<<16):crosshair.a(0)<<16)/screenW;
                            int unitY=(crosshair.b(0)<0?-(-crosshair.b(0)<<16):crosshair.b(0)<<16)/screenH;
                            int wx=((unitX^swayAmount)&0x8000000)!=0?-(int)((long)(-unitX)*swayAmount>>16):(int)((long)unitX*swayAmount>>16);
                            int wy=((unitY^swayAmount)&0x8000000)!=0?-(int)((long)(-unitY)*swayAmount>>16):(int)((long)unitY*swayAmount>>16);
                            // The target comes from d.b while recoiling and from d.a otherwise;
                            // swayAmount moves toward it by the step each call without passing it.
                            swayTarget=(recoiling?d.b(GameApp.c):d.a(GameApp.c));
                            if (swayAmount<swayTarget) {
                                swayAmount+=((0x10000^Application.b_4)&0x8000000)!=0?-(int)(-65536L*Application.b_4>>16):(int)(65536L*Application.b_4>>16);
                                if (swayAmount>swayTarget) {
                                    swayAmount=swayTarget;
                                }
                            } else if (swayAmount>swayTarget) {
                                swayAmount-=((0x10000^Application.b_4)&0x8000000)!=0?-(int)(-65536L*Application.b_4>>16):(int)(65536L*Application.b_4>>16);
                                if (swayAmount<swayTarget) {
                                    swayAmount=swayTarget;
                                }
                            }
                            if (recoiling && swayAmount==swayTarget) {
                                     recoiling=false;
                            }
                            int swayScaleX=126;
                            int swayScaleY=109;
                            // When e.d_3 is set both phase scales are 0, so the sway arguments
                            // stay constant.
                            if (com.dorbeno.j2me.lib.a.e.d_3) {
                                    swayScaleY=0;
                                    swayScaleX=0;
                            }
                            int sinX=com.dorbeno.j2me.lib.sys.b.a(swayPhase*swayScaleX&0xffffff);
                            int cosY=com.dorbeno.j2me.lib.sys.b.a((swayPhase*swayScaleY&0xffffff)+4194304);
                            int sx=((wx^sinX)&0x8000000)!=0?-(int)((long)(-wx)*sinX>>16):(int)((long)wx*sinX>>16);
                            int sy=((wy^cosY)&0x8000000)!=0?-(int)((long)(-wy)*cosY>>16):(int)((long)wy*cosY>>16);
                            swayPhase+=Application.b_4;
                            aimPos[0]=baseX+sx;
                            aimPos[1]=baseY+sy;
                            // The camera is rebuilt when either horizontal mask is held or the x
                            // velocity is above 16 raw units.
                            if (!com.dorbeno.j2me.lib.a.e.a_4(162)) {
                                    if (com.dorbeno.j2me.lib.a.e.a_4(324) || (aimVel[0]<0?-aimVel[0]:aimVel[0])>16) {
                                            needsRefresh=true;
                                    }
                            } else {
                                    needsRefresh=true;
                            }
                            if (a_30>0) {
                                // A shot needs time left, mask 16 and gameState.a_8(); aimPos is
                                // scaled to pixels, so 0x8000 on a 240-wide screen gives x 120.
                                if (com.dorbeno.j2me.lib.a.e.a_4(16) && gameState.a_8()) {
                                    gameState.f();
                                    int wFx=screenW<0?-(-screenW<<16):screenW<<16;
                                    int hFx=screenH<0?-(-screenH<<16):screenH<<16;
                                    int shotX=((aimPos[0]^wFx)&0x8000000)!=0?-(int)((long)(-aimPos[0])*wFx>>16):(int)((long)aimPos[0]*wFx>>16);
                                    shotX=shotX<0?-(-shotX>>16):shotX>>16;
                                    int shotY=((aimPos[1]^hFx)&0x8000000)!=0?-(int)((long)(-aimPos[1])*hFx>>16):(int)((long)aimPos[1]*hFx>>16);
                                    shotY=shotY<0?-(-shotY>>16):shotY>>16;
                                    recoiling=true;
                                    gameState.a_10(shotX, shotY);
                                    if (f.b_12) {
                                            Application.a_4.vibrate(100);
                                    }
                                    com.dorbeno.j2me.lib.a.e.k();
                                }
                            }
                        }
                            break;
                    case 3:
                            // From phase 3 a press hands GameApp.a_10 the f.a_26 screen.
                            if (com.dorbeno.j2me.lib.a.e.b_3(16)) {
                                    com.dorbeno.j2me.lib.a.e.k();
                                    ((com.dorbeno.j2me.lib.b.b.d)GameApp.a_10).a((com.dorbeno.j2me.lib.b.b.e)f.a_26, (com.dorbeno.j2me.lib.b.b.e)null);
                            }
                            break;
                    case 4:
                            if (resultShown) {
                                    // Mask 32768 leaves to f.a_26 after GameApp.m() when f.g is
                                    // not -1; mask 65536 resumes play in phase 2. Both restore the
                                    // HUD.
                                    if (com.dorbeno.j2me.lib.a.e.a_4(32768)) {
                                            if (f.g!=-1) {
                                                    GameApp.m();
                                            }
                                            gameState.a_4=2;
                                            panelState=0;
                                            ((com.dorbeno.j2me.lib.b.b.d)GameApp.a_10).a(f.a_26);
                                            showHud = true;
                                            break;
                                    }
                                    if (com.dorbeno.j2me.lib.a.e.a_4(65536)) {
                                            com.dorbeno.j2me.lib.a.e.k();
                                            panelState=0;
                                            gameState.b_3(2);
                                            showHud = true;
                                    }
                            }
                            break;
                    default:
                            break;
                    }
            }
            // gameState.c_2() runs only with no panel; during panelState 3 gameState.b_2 instead
            // accumulates the step that drives the banner animation.
            if (!isPanelOpen()) {
                gameState.c_2();
                return;
            }
            if (panelState==3) {
                    gameState.b_2+=Application.b_4;
            }
    }


    /**
     * Adds points for a hit animal; kills are counted only when killed is set. A deer worth 100
     * with multiplier 2 adds 200 and shows "+100 X2".
     */
    public final void a(int animalIdx, boolean killed) {
            int type=gameState.a_8[animalIdx];
            if (killed) {
                    killCount++;
                    killsPerType[type]++;
            }
            short s=scoreValues[type];
            int mult=gameState.e_4;
            c_13+=(s*mult);
        if (mult>1)
            scoreTexts[animalIdx] = "+" + s + " X" + mult;
        else
            scoreTexts[animalIdx] = "+" + s;
            popupScale[animalIdx] = 65536;
        updateScoreTexts();
    }

    public final void j() {
            mainBox.e();
            mainBox.a(font, ""+com.dorbeno.j2me.lib.c.b.a_5(103)+"");
            mainBox.b();
            layoutIntro();
    }

    /**
     * Clears the intro box and relays out the text cells.
     */
    public static void k() {
            mainBox.e();
            mainBox.b();
            layoutIntro();
    }

    public static void l() {
            gameState.b_3(3);
    }

    /**
     * Tests a shot pixel layer by layer from 0 to 2 and stops at the first layer with any hit.
     * Animals are walked in reverse draw order, so the one drawn on top is tested first. The
     * result is 1 for scenery, 0 for an animal, -1 for a miss.
     */
    public final int a(int sx, int sy) {
            e_6=-1;
            g_5=-1;
            for (int i=0; i<3; i++) {
                    if (hitScenery(sx, sy, i)) {
                            e_6=1;
                            g_5=i;
                    }
                    boolean found=false;
                    // nearest animals are tested first
                    for (int j=0; j<gameState.c_2; j++) {
                            int idx=order[gameState.c_2-j-1];
                            if (a(gameState.a_7[idx])==i) {
                                    project(tmpPos, gameState.a_7[idx]);
                                    // The box comes from the sprite's a_12..b_5 and c_3..d_3
                                    // bounds around the projected point; a sinking animal loses
                                    // sink times its height, with the top moved down by half that
                                    // cut, matching the clip in drawLayer.
                                    int sw=animals[idx].b_5-animals[idx].a_12;
                                    int sh=animals[idx].d_3-animals[idx].c_3;
                                    int type=gameState.a_8[idx];
                                    int bx=tmpPos[0]+animals[idx].a_12;
                                    int by=tmpPos[1]+animals[idx].c_3;
                                    int sink=gameState.b_6[idx];
                                    if (sink>0) {
                                            int cut=((sink^sh)&0x8000000)!=0?-(int)((long)(-sink)*sh>>16):(int)((long)sink*sh>>16);
                                            by+=(cut>>1);
                                            sh-=cut;
                                    }
                                    // The part named by d.d_3 for this type is left out of the
                                    // pixel test, unless that entry is -1.
                                    int mask=-1;
                                    int part=d.d_3[gameState.a_8[idx]];
                                    if (part!=-1) {
                                            mask=~0&~(1<<part);
                                    }
                                    if (sx>bx && sx<bx+sw && sy>by && sy<by+sh) {
                                            // These three types count as hit anywhere inside their
                                            // box.
                                            if (type==5 || type==7 || type==8) {
                                                    f_5=idx;
                                                    g_5=i;
                                                    hitOnSprite=true;
                                                    found=true;
                                                    break;
                                            }
                                            int ax=sx-tmpPos[0];
                                            int ay=sy-tmpPos[1];
                                            int b=animals[idx].a(ax, ay, mask);
                                            if (b!=-1) {
                                                    // Hitting the type's d.c_5 part triggers a second,
                                                    // finer test; a hit there is reported as 999.
                                                    if (b==d.c_5[gameState.a_8[idx]]) {
                                                            int inner=animals[idx].a(ax, ay, b, 1, 2, 0, 0);
                                                            if (inner!=-1) {
                                                                    h_4=999;
                                                            } else {
                                                                    h_4=b;
                                                            }
                                                    } else {
                                                            h_4=b;
                                                    }
                                                    f_5=idx;
                                                    g_5=i;
                                                    found=true;
                                                    break;
                                            }
                                    }
                            }
                    }
                    // A box-only hit always wins; a pixel-tested animal counts only if no scenery
                    // was hit, matching drawLayer painting scenery over animals on the same layer.
                    if (found && (hitOnSprite || e_6==-1)) {
                            hitOnSprite=false;
                            e_6=0;
                            g_5=i;
                    }
                    if (g_5!=-1) {
                            break;
                    }
            }
            return e_6;
    }

    /**
     * Finds the first scenery item on the layer whose bottom-centred box contains the pixel and
     * whose hitMap cell is set. Any exception, such as a missing map or a zero cell size, counts
     * as no hit.
     */
    private boolean hitScenery(int sx, int sy, int layer) {
            try {
                    com.dorbeno.j2me.lib.a.a spr=scenerySprite(layer);
                    if (sceneryLayout[layer]==null) {
                            return false;
                    }
                    for (int j=0; j<sceneryLayout[layer].length; j++) {
                            int[] fi=sceneryLayout[layer][j];
                            project(sceneryPos, fi);
                            int idx=scenerySlots[GameApp.e_3][layer][j];
                            int bx=sceneryPos[0]-(spr.a(idx)>>1);
                            int by=sceneryPos[1]-spr.b(idx);
                            if (sx>=bx && sx<bx+spr.a(idx) && sy>=by && sy<by+spr.b(idx)) {
                                    // Cell coordinates in the full sheet use the frame's source
                                    // origin; rows are ceil(width / cell) cells long. With cell 2,
                                    // sheet width 101 and pixel (10, 4) at origin (0, 0), the
                                    // stride is 51 and the cell index is 107.
                                    int x=(spr.c(idx)+(sx-bx))/hitCellSize;
                                    int y=(spr.d(idx)+(sy-by))/hitCellSize;
                                    int w=spr.a_4(idx).getWidth();
                                    int wd1=(w/hitCellSize);
                                    int wd2=(w%hitCellSize==0 ? 0 : 0x1);
                                    if (hitMap.a_4(x+y*(wd1+wd2))) {
                                            e_6=1;
                                            f_5=j;
                                            g_5=layer;
                                            return true;
                                    }
                            }
                    }
                    return false;
            } catch(Exception ex) {
                    return false;
            }
    }

    /**
     * Shown only on the visible blink phase and never over the pause or options panels.
     */
    private static void drawPressKey(Graphics g, boolean blink) {
            a_2 keyFont=com.dorbeno.j2me.lib.b.b.d.b_7;
            if (panelState!=2 && panelState!=1 && blink) {
                    drawCentered(g, keyFont, ""+com.dorbeno.j2me.lib.c.b.a_5(79)+"", hudY);
            }
    }

    private static void drawCentered(Graphics g, a_2 textFont, String text, int y) {
            short w=textFont.a_4(text);
            textFont.a(g, text, (screenW-w)>>1, y, screenClip);
    }

    /**
     * Clears both pending messages whatever state is passed.
     */
    private static void clearMessages(int newState) {
            pendingMsg1=null;
            pendingMsg2=null;
    }

    /**
     * Right-aligns the score label with an e.a(4) margin and refreshes the kill count text for
     * each kill slot of the current level; type 10 leaves that slot blank.
     */
    private void updateScoreTexts() {
            scoreText = ""+com.dorbeno.j2me.lib.c.b.a_5(124)+" "+c_13;
            scoreX=screenW-(font.a_4(scoreText)+com.dorbeno.j2me.lib.a.e.a(4));
        for (int i=0; i<slotCount; i++) {
                        byte t;
                        if ((t=killTypes[i][b_18])!=10) {
                                killTexts[i] = ""+killsPerType[t];
                                killTextWidths[i]=(font.a_4(killTexts[i])+com.dorbeno.j2me.lib.a.e.a(4));
                        } else {
                            killTexts[i] = null;
                        }
                }
    }

    /**
     * Orders the animals by projected depth, ascending, with order carrying the indices. Only
     * gameState.c_2 entries are sorted, so stale values past that count are ignored.
     */
    private void sortByDepth() {
    for (int i=0; i<gameState.c_2; i++) {
        project(tmpPos, gameState.a_7[i]);
        depths[i]=tmpPos[2];
        order[i]=i;
    }
        int[] keys=depths;
        int[] values=order;
        boolean ascending=true;
        int[] tieKeys=null;
        // shell sort of the depths, carrying the animal indices along
        for (int gap=gameState.c_2/2; gap>0; gap/=2) {
            for (int start=0; start<gap; start++) {
                for (int pos=start+gap; pos<gameState.c_2; pos+=gap) {
                    for (int k=pos; k>=gap; k-=gap) {
                        int j=k-gap;
                        if ((ascending || keys[k]<=keys[j]) && (!ascending || keys[k]>=keys[j]) && (ascending || tieKeys==null || keys[k]!=keys[j] || tieKeys[k]<=tieKeys[j]) && (!ascending || tieKeys==null || keys[k]!=keys[j] || tieKeys[k]>=tieKeys[j])) {
                            break;
                        }
                        int t=keys[k];
                        keys[k]=keys[j];
                        keys[j]=t;
                        if (values!=null) {
                            int u=values[k];
                            values[k]=values[j];
                            values[j]=u;
                        }
                        if (tieKeys!=null) {
                            int u=tieKeys[k];
                            tieKeys[k]=tieKeys[j];
                            tieKeys[j]=u;
                        }
                    }
                }
            }
        }
    }

    /**
     * Paints the horizon, background and ground bands for the current pan; it must run before the
     * layers, which draw over it.
     */
    private void drawBackground(Graphics g) {
        int horizonW=(backdrops[0].a(0)<<1)-1;
        // Scroll wraps after one doubled horizon width, 2w - 1; tiles are drawn at half of each
        // doubled step, so with width 100 they land at x 0, 99 and 199.
        if ((bgScroll+=horizonSpeeds[levelGroup])>(horizonW<0?-(-horizonW<<16):horizonW<<16)) {
            bgScroll=0;
        }
        int hx=-bgScroll<0?-(bgScroll>>16):-bgScroll>>16;
        int range=sceneHeight-screenH<0?-(-(sceneHeight-screenH)<<16):sceneHeight-screenH<<16;
        int horizonR=com.dorbeno.j2me.lib.sys.b.a((65536-pitchFactor()), 0, range);
        int horizonY=horizonR<0?-(-horizonR>>16):horizonR>>16;
        short bottom=backdrops[2].b(0);
        // The horizon sits above the ground by the group offset and follows the pitch, clamped so
        // its top edge never drops below the screen top.
        int yHorizon=screenH-(bottom+com.dorbeno.j2me.lib.a.e.b(horizonOffsets[levelGroup])+backdrops[0].b(0))+horizonY;
        if (yHorizon>0) {
            yHorizon=0;
        }
        for (; hx<com.dorbeno.j2me.lib.a.e.h<<1; hx+=(backdrops[0].a(0)<<1)-1) {
                backdrops[0].a(g, 0, hx/2, yHorizon);
        }
        int bgWidth=backdrops[1].a(0)-com.dorbeno.j2me.lib.a.e.h;
        // The background pans over its extra width as panX goes from 0 to 0x10000.
        int bgScroll2=-com.dorbeno.j2me.lib.sys.b.a(panX, 0, bgWidth<0?-(-bgWidth<<16):bgWidth<<16);
        int bgx=bgScroll2<0?-(-bgScroll2>>16):bgScroll2>>16;
        while (bgx<backdrops[1].a(0)) {
                backdrops[1].a(g, 0, bgx, screenH-(bottom+backdrops[1].b(0))+horizonY);
                bgx+=backdrops[1].a(0);
        }

        // the ground is drawn in 4-pixel rows, each shifted by its own perspective offset
        com.dorbeno.j2me.lib.a.a ground=backdrops[2];
        int groundY=screenH-bottom+horizonY;
        int rowY=groundY;
        for (int band=0; band<bandHeights.length; band++) {
            // Each 4-pixel row takes its depth from row / band height between the band's edges; a
            // band of height 0 or less has no rows, so its division never runs.
            for (int row=0; row<bandHeights[band]; row+=4) {
                int rowFx=row<0?-(-row<<16):row<<16;
                int heightFx=bandHeights[band]<0?-(-bandHeights[band]<<16):bandHeights[band]<<16;
                int depth=com.dorbeno.j2me.lib.sys.b.a((int)(((long)rowFx<<16)/heightFx), bandDepths[band], bandDepths[band+1]);
                int halfW=c_2(depth)>>1;
                bandVec[0]=-halfW;
                bandVec[1]=depth;
                bandVec[2]=0;
                // Projecting the left edge of the visible width at that depth gives where the
                // ground tiles start in this row.
                project(projected, bandVec);
                int[] clip={0, rowY, com.dorbeno.j2me.lib.a.e.h, 4};
                for (int x=projected[0]; x<screenW; x+=ground.a(0)) {
                    if (x>-ground.a(0)) {
                        ground.a(g, 0, x, groundY, clip);
                    }
                }
                rowY+=4;
            }
        }
        // The clip is restored because each row drew through a 4-pixel strip.
        g.setClip(0, 0, com.dorbeno.j2me.lib.a.e.h, com.dorbeno.j2me.lib.a.e.i);
    }

    /**
     * Band edges are depths 150, 80, 40, 16, 10 and 10 in fixed point; each band's height is the
     * projected y gap from the previous edge. The equal last two edges give a zero fifth band,
     * which is then replaced by whatever height is left.
     */
    private static void layoutGround(int y, int height) {
            int prevY = y;
            bandDepths[0] = 9830400;
            bandDepths[1] = c_3[2];
            bandDepths[2] = c_3[1];
            bandDepths[3] = c_3[0];
            bandDepths[4] = 655360;
            bandDepths[5] = 655360;
            int spaceLeft = height;

            for (int i = 1; i < bandDepths.length; i++) {
                    depthVec[0] = 0;
                    depthVec[1] = bandDepths[i];
                    depthVec[2] = 0;
                    project(projected, depthVec);
                    bandHeights[i - 1] = projected[1] - prevY;
                    spaceLeft -= bandHeights[i - 1];
                    prevY = projected[1];
            }
            bandHeights[4] = spaceLeft;
    }

    /**
     * Layer 0 uses the near sheet and layer 2 the far one, matching the layer depth limits.
     */
    private static com.dorbeno.j2me.lib.a.a scenerySprite(int layer) {
            switch (layer) {
            case 0:
                    return backdrops[5];
            case 1:
                    return backdrops[4];
            case 2:
                    return backdrops[3];
            default:
                    return null;
            }
    }

    /**
     * Draws one layer's animals in ascending depth order, then its scenery over them, then the
     * overlay frames for levelGroup 2. Any exception during the scenery part simply ends the
     * layer.
     */
    private void drawLayer(Graphics g, int layer) {
            for (int i=0; i<gameState.c_2; i++) {
                    int idx=order[i];
                    if (gameState.b_5(idx) || a(gameState.a_7[idx])!=layer) {
                            continue;
                    }
                    // Copied into animalPos so the projection reads a stable position.
                    animalPos[0]= gameState.a_7[idx][0]; animalPos[1]= gameState.a_7[idx][1]; animalPos[2]= gameState.a_7[idx][2];
                    project(tmpPos, animalPos);
                    int ax=tmpPos[0];
                    int ay=tmpPos[1];
                    int sink;
                    // animals sinking into the ground are clipped
                    if ((sink=gameState.b_6[idx])>0) {
                            int top=ay+animals[idx].c_3;
                            int h=animals[idx].d_3-animals[idx].c_3;
                            int cut=((sink^h)&0x8000000)!=0?-(int)((long)(-sink)*h>>16):(int)((long)sink*h>>16);
                            ay+=(cut>>1);
                            g.setClip(0, top+(cut>>1), com.dorbeno.j2me.lib.a.e.h, h-cut);
                    }
                    animals[idx].a(g, ax, ay, false);
                    if (sink>0) {
                            g.setClip(0, 0, com.dorbeno.j2me.lib.a.e.h, com.dorbeno.j2me.lib.a.e.i);
                    }
            }
            try {
                    if (sceneryLayout[layer]==null) {
                            return;
                    }

                    for (int k=0; k<sceneryLayout[layer].length; k++) {
                    int[] fi=sceneryLayout[layer][k];
                    project(sceneryPos, fi);
                    int idx=scenerySlots[GameApp.e_3][layer][k];
                    com.dorbeno.j2me.lib.a.a spr=scenerySprite(layer);
                    // Items are drawn bottom-centred on their projected point, 4 pixels lower than
                    // the box hitScenery tests.
                    spr.a(g, idx, sceneryPos[0]-(spr.a(idx)>>1), sceneryPos[1]-spr.b(idx)+4);
                    if (levelGroup!=2) {
                            continue;
                    }
                    boolean contains=false;
                    if (overlaySlots[levelGroup]!=null && overlaySlots[levelGroup][layer]!=null) {
                    int[] sl=overlaySlots[levelGroup][layer];
                    for (int i3=0; i3<sl.length; i3++) {
                    if (sl[i3]==idx) {
                    contains=true;
                    break;
                    }
                    }
                    }
                    if (!contains) {
                            continue;
                    }
                    int[][] positions=overlayPositions[levelGroup][layer][idx];
                    int anchor=overlayAnchors[levelGroup][layer];
                    for (int i2=0; i2<positions.length; i2++) {
                        // Offset from the item's left and top by half the difference between the
                        // scaled point and the anchor frame's size.
                        spr.a(g, anchor, sceneryPos[0]-(spr.a(idx)>>1)+(com.dorbeno.j2me.lib.a.e.a(positions[i2][0])-spr.a(anchor)>>1), sceneryPos[1]-spr.b(idx)+(com.dorbeno.j2me.lib.a.e.b(positions[i2][1])-spr.b(anchor)>>1));
                    }
                    }
                    return;
            } catch (Exception ex) {
                    return;
            }
    }

    /**
     * Paints either the full-screen selection dialog or the scene: background, layers 2 to 0,
     * foreground, then the panel or HUD, then the phase text, then the touch pad.
     */
    public final void a(Graphics g) {
        if (GameApp.f_2) {
            Graphics gf=g;
            int yPos=com.dorbeno.j2me.lib.a.e.b(16);
            gf.setColor(0);
            gf.fillRect(0, 0, com.dorbeno.j2me.lib.a.e.h, com.dorbeno.j2me.lib.a.e.i);
            int pad=com.dorbeno.j2me.lib.a.e.a(8);
            int dialogW=com.dorbeno.j2me.lib.a.e.a(156);
            int dialogH=com.dorbeno.j2me.lib.a.e.b(212);
            // The dialog widens to the widest label plus four pads.
            if (dialogW-(pad<<2)<maxNameWidth) {
                    dialogW=maxNameWidth+(pad<<2);
            }
            int dx=com.dorbeno.j2me.lib.a.e.h/2-dialogW/2;
            int dy=com.dorbeno.j2me.lib.a.e.i/2-dialogH/2;
            int bottom=f.a_21.a_25.a_3.b;
            gf.setColor(13203748);
            gf.fillRect(dx, dy, dialogW, dialogH);
            gf.setColor(14157575);
            gf.fillRect(dx+pad, dy+pad, dialogW-(pad<<1), dialogH-(pad<<1));
            gf.setColor(0);
            gf.drawRect(dx, dy, dialogW, dialogH);
            drawCentered(gf, com.dorbeno.j2me.lib.b.b.d.a_16, ""+com.dorbeno.j2me.lib.c.b.a_5(235)+"", yPos);
            int iconY=dy+com.dorbeno.j2me.lib.a.e.b(28);
            for (int i=0; i<3; i++) {
                    // Each third of the dialog becomes a tap target for weapon i; d() reads these
                    // rectangles on its next call.
                    weaponButtons[i]=new com.dorbeno.j2me.lib.c.a(dx, dy+(dialogH/3)*i, dialogW, dialogH/3);
                    iconSprites.a(gf, i, com.dorbeno.j2me.lib.a.e.h/2-iconSprites.a(i)/2, iconY);
                    drawCentered(gf, com.dorbeno.j2me.lib.b.b.d.b_7, ""+d.a_4(i), iconY+iconSprites.b(i)+6);
                    if (GameApp.c==i) {
                            gf.setColor(15658734);
                            gf.drawRect(com.dorbeno.j2me.lib.a.e.h/2-iconSprites.a(i)/2-8, iconY-4, iconSprites.a(i)+16, iconSprites.b(i)+8);
                    }
                    iconY+=com.dorbeno.j2me.lib.a.e.b(60);
            }
            drawCentered(gf, com.dorbeno.j2me.lib.b.b.d.b_7, "TAP WEAPON TO SELECT", bottom-com.dorbeno.j2me.lib.b.b.d.b_5);
            new StringBuffer().append("Gamescreen paint()game.currentState = ").append(gameState.a_4);
            return;
        }
        if (needsRefresh) {
            updateCamera(0);
            needsRefresh=false;
        }
        // Depths must be sorted before drawing so drawLayer and later hit tests see the same
        // order.
        sortByDepth();
        drawBackground(g);
        // Code that narrows the clip sets a_10; wherever it is found set here the clip is reset to
        // twice the screen size and the flag cleared.
        if (com.dorbeno.j2me.lib.a.a.a_10) {
            g.setClip(0, 0, com.dorbeno.j2me.lib.a.e.h<<1, com.dorbeno.j2me.lib.a.e.i<<1);
            com.dorbeno.j2me.lib.a.a.a_10=false;
        }
        drawLayer(g, 0x2);
        drawLayer(g, 0x1);
        drawLayer(g, 0x0);
        com.dorbeno.j2me.lib.a.a foreground=backdrops[6];
        int range=sceneHeight-screenH<0?-(-(sceneHeight-screenH)<<16):sceneHeight-screenH<<16;
        int fgWidth=foregroundWidth-com.dorbeno.j2me.lib.a.e.h;
        // The foreground pans with panX over its extra width and rises by pitchFactor() times the
        // pan range; the do-while draws at least one tile.
        int x=-com.dorbeno.j2me.lib.sys.b.a(panX, 0, fgWidth<0?-(-fgWidth<<16):fgWidth<<16);
        int lift=((pitchFactor()^range)&0x8000000)!=0?-(int)((long)(-pitchFactor())*range>>16):(int)((long)pitchFactor()*range>>16);
        int y=sceneHeight-foreground.b(0)-(lift<0?-(-lift>>16):lift>>16);
        x=x<0?-(-x>>16):x>>16;
        do {
                foreground.a(g, 0, x, y);
        } while ((x+=foreground.a(0))<screenW);
        if (panelState==1) {
                if (com.dorbeno.j2me.lib.a.a.a_10) {
                        g.setClip(0, 0, com.dorbeno.j2me.lib.a.e.h<<1, com.dorbeno.j2me.lib.a.e.i<<1);
                        com.dorbeno.j2me.lib.a.a.a_10=false;
                }
                f.a_21.a(g, currentPanel, true);
                currentPanel.a(g);
                short bottom=f.a_21.a_25.a_3.b;
                com.dorbeno.j2me.lib.b.b.d.a(g, 0, ""+com.dorbeno.j2me.lib.c.b.a_5(72)+"", bottom, com.dorbeno.j2me.lib.b.b.d.b_5, 0, 0);
        } else {
                if (!isPanelOpen()) {
                        if (gameState.a_4==2) {
                                if (showHud) {
                                        int wFx=screenW<0?-(-screenW<<16):screenW<<16;
                                        int hFx=screenH<0?-(-screenH<<16):screenH<<16;
                                        int cx=((aimPos[0]^wFx)&0x8000000)!=0?-(int)((long)(-aimPos[0])*wFx>>16):(int)((long)aimPos[0]*wFx>>16);
                                        int cy=((aimPos[1]^hFx)&0x8000000)!=0?-(int)((long)(-aimPos[1])*hFx>>16):(int)((long)aimPos[1]*hFx>>16);
                                        int frame=0;
                                        boolean idle=true;
                                        crosshair.a(g, 0, (cx<0?-(-cx>>16):cx>>16)-(crosshair.a(0)>>1), (cy<0?-(-cy>>16):cy>>16)-(crosshair.b(0)>>1));
                                        int kick=0;
                                        // When gameState.a_8() is false the gun frame follows
                                        // gameState.b_7(): below 0x8000 and 0x10000 it picks
                                        // frames or a kick offset that moves the gun left and
                                        // down.
                                        if (!gameState.a_8()) {
                                                int reload=gameState.b_7();
                                                if (gunSprite.a_4==1) {
                                                        frame=0;
                                                        if (reload<32768) {
                                                                kick=10;
                                                        } else if (reload<65536) {
                                                                kick=5;
                                                        }
                                                } else if (gunSprite.a_4==2) {
                                                        frame=1;
                                                } else if (reload<32768) {
                                                        frame=1;
                                                } else if (reload<65536) {
                                                        frame=2;
                                                }
                                                idle=false;
                                        }
                                        int gunY=0;
                                        short gunH=gunSprite.b(frame);
                                        // While gameState.b_6() holds, the gun is lowered by a
                                        // fraction of its height computed from gameState.a_9().
                                        if (gameState.b_6()) {
                                                int lower=com.dorbeno.j2me.lib.sys.b.a(gameState.a_9()<<7);
                                                gunY=((lower^gunH)&0x8000000)!=0?-(int)((long)(-lower)*gunH>>16):(int)((long)lower*gunH>>16);
                                                idle=false;
                                        }
                                        if (idle) {
                                                // idle bobbing
                                                int bob=65536+com.dorbeno.j2me.lib.sys.b.a(bobTime<<6);
                                                gunY=((3^bob)&0x8000000)!=0?-(int)(-3L*bob>>16):(int)(3L*bob>>16);
                                        }
                                        // lower the gun when aiming high
                                        if (aimBase[1]>liftStart) {
                                                // t runs from 0 at liftStart to 0x10000 at maxAimY
                                                // and selects how much of gunLift is added.
                                                int span=maxAimY-liftStart;
                                                int t=(int)(((long)(aimBase[1]-liftStart)<<16)/span);
                                                int wave=com.dorbeno.j2me.lib.sys.b.a((t<<7)-4194304&0xffffff)+65536>>1;
                                                gunY+=gunLift*wave<0?-(-(gunLift*wave)>>16):gunLift*wave>>16;
                                        }
                                        gunOffsetY=gunY;
                                        // The gun's right edge sits on the crosshair, except
                                        // weapon 2, which is centred on it.
                                        int gx=(cx<0?-(-cx>>16):cx>>16)-gunSprite.a(0);
                                        if (GameApp.c==2) {
                                                gx=(cx<0?-(-cx>>16):cx>>16)-(gunSprite.a(0)>>1);
                                        }
                                        gunSprite.a(g, frame, gx-kick, screenH+gunY-gunH+kick);
                                }
                                int jx=hudX;
                                int jy=hudTop+com.dorbeno.j2me.lib.b.b.d.b_7.a()+5;
                                // The tap area is twice the icon's size, beginning half an icon up
                                // and left of where it is drawn; it is created once and cleared
                                // outside phase 2.
                                if (touchRects[slotSix]==null) {
                                        touchRects[slotSix]=new com.dorbeno.j2me.lib.c.a(jx-(pauseIcon.a(0)>>1), jy-(pauseIcon.b(0)>>1), pauseIcon.a(0)<<1, pauseIcon.b(0)<<1);
                                }
                                pauseIcon.a(g, 0, jx, jy);
                        } else {
                                touchRects[slotSix]=null;
                        }
                }
                if (gameState.a_4==2 || gameState.a_4==3) {
                        int yPos=com.dorbeno.j2me.lib.a.e.b(15);
                        if (scoreText!=null) {
                                font.a(g, scoreText, scoreX, yPos, screenClip);
                        }
                        // Both message lines share the current shake offset, and shakeStep stops
                        // at the last entry.
                        if (i_2>0) {
                                drawCentered(g, com.dorbeno.j2me.lib.b.b.d.a_16, infoText1, com.dorbeno.j2me.lib.a.e.i/3-16+shakeOffsets[shakeStep]);
                                drawCentered(g, com.dorbeno.j2me.lib.b.b.d.a_16, infoText2, com.dorbeno.j2me.lib.a.e.i/3+2+shakeOffsets[shakeStep]);
                                if (shakeStep<shakeOffsets.length-1) {
                                        shakeStep++;
                                }
                        }
                }
                // the clock blinks during the last ten seconds
                if (a_30>=0 && (a_30>10000 || blinkOn)) {
                        StringBuffer t=new StringBuffer("");
                        // 65000 becomes 65 seconds and shows as "1:05".
                        int secs=a_30/1000;
                        int rest=secs%60;
                        int mins=secs/60;
                        t.append(mins+":");
                        if (rest<10) {
                                t.append("0"+rest);
                        } else {
                                t.append(rest);
                        }
                        com.dorbeno.j2me.lib.b.b.d.b_7.a(g, ""+t, hudX, hudTop, screenClip);
                }
                switch (gameState.a_4) {
                case 0:
                case 1:
                        // In phases 0 and 1 a panel is filled behind the text box, extended 16
                        // pixels upward, before the text is drawn.
                        com.dorbeno.j2me.lib.a.f.a(g, 0, textBox.a_3.a, textBox.a_3.b-16, textBox.a_3.c, textBox.a_3.d+16);
                        textBox.a(g);
                        drawPressKey(g, blinkOn);
                        break;
                case 3:
                        textBox.a(g);
                        drawPressKey(g, blinkOn);
                        break;
                case 4:
                        if (panelState!=1 && panelState!=2) {
                            int maxX=screenW-resultBox.a_3.c;
                            int wpY=screenH/4;
                            // the banner slides in from the right
                            resultBox.a_3.a=(short)com.dorbeno.j2me.lib.sys.b.a((gameState.b_2<<2)-32768, screenW, maxX);
                            resultBox.a_3.b=(short)wpY;
                            if (com.dorbeno.j2me.lib.a.a.a_10) {
                                    g.setClip(0, 0, com.dorbeno.j2me.lib.a.e.h<<1, com.dorbeno.j2me.lib.a.e.i<<1);
                                    com.dorbeno.j2me.lib.a.a.a_10=false;
                            }
                            short top=resultBox.a_3.b;
                            short boxH=resultBox.a_3.d;
                            // b_2 times 8, clamped to 0..0x10000, opens the band around the
                            // banner's centre; 0x1000 gives half the box height.
                            int progR=gameState.b_2<<3<0?0:gameState.b_2<<3>65536?65536:gameState.b_2<<3;
                            int center=top+boxH/2;
                            int fw=boxH*progR<0?-(-(boxH*progR)>>16):boxH*progR>>16;
                            int fh=center-fw/2;
                            com.dorbeno.j2me.lib.a.f.a(g, 0, 0, fh, screenW, fw);
                            resultBox.a(g);
                            com.dorbeno.j2me.lib.a.f.a(g, 16777148);
                            // Menu-bar strips frame the band above and below.
                            drawMenuBar(g, 0, fh-menuBar.b(0), screenW+32);
                            drawMenuBar(g, 0, fh+fw, screenW+32);
                        }
                        if (resultShown) {
                                short bottom=f.a_21.a_25.a_3.b;
                                com.dorbeno.j2me.lib.b.b.d.a(g, 0, ""+com.dorbeno.j2me.lib.c.b.a_5(73)+"", bottom, com.dorbeno.j2me.lib.b.b.d.b_5, 0, 0);
                                com.dorbeno.j2me.lib.b.b.d.a(g, 1, ""+com.dorbeno.j2me.lib.c.b.a_5(74)+"", bottom, com.dorbeno.j2me.lib.b.b.d.b_5, 0, 1);
                                break;
                        }
                        drawPressKey(g, blinkOn);
                        break;
                default:
                        break;
                }
        }
        if (com.dorbeno.j2me.lib.a.a.a_10) {
                g.setClip(0, 0, com.dorbeno.j2me.lib.a.e.h<<1, com.dorbeno.j2me.lib.a.e.i<<1);
                com.dorbeno.j2me.lib.a.a.a_10=false;
        }
        g.setColor(16711680);
        // Pad icons are centred in their touch rectangles and drawn only while touchActive.
        for (int i=0; i<touchSprites.a_4; i++) {
                if (touchActive) {
                        touchSprites.a(g, i, touchRects[i].a+(touchRects[i].c-touchSprites.a(i)>>1), touchRects[i].b+(touchRects[i].d-touchSprites.b(i)>>1));
                }
        }
        new StringBuffer().append("Gamescreen paint()game.currentState = ").append(gameState.a_4);
    }

    /**
     * Tiles the bar across w with the clip narrowed to one bar row, then restores the clip and
     * clears the flag it set.
     */
    private static void drawMenuBar(Graphics g, int x, int y, int w) {
        if (menuBar!=null) {
                g.setClip(0, y, w, menuBar.b(0));
                com.dorbeno.j2me.lib.a.a.a_10=true;
                for (int mx=0; mx<w; mx+=menuBar.a(0)) {
                        menuBar.a(g, 0, mx, y);
                }
                if (com.dorbeno.j2me.lib.a.a.a_10) {
                        g.setClip(0, 0, com.dorbeno.j2me.lib.a.e.h<<1, com.dorbeno.j2me.lib.a.e.i<<1);
                        com.dorbeno.j2me.lib.a.a.a_10=false;
                }
        }
    }

    /**
     * Shows two centred lines until i_2, started at 131072, is counted down by d(); the shake
     * starts from shakeStep, which d() resets when the previous message expired.
     */
    public static void a(String s1, String s2) {
        i_2=131072;
        infoText1=s1;
        infoText2=s2;
    }
}
