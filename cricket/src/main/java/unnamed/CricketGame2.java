/*
 * Runs one cricket match screen. The constructor loads the shared sprite sets, the player and
 * pitch models, the meters and the pause menu; setLevel starts a level or the demo (level -1), and
 * loadResources pulls in that level's pictures and scenery. Each frame, update() turns key state
 * into batter, bowler and aim changes according to match.state, advances animations, then calls
 * match.updateState(); draw() picks the bonus-objects, overview, replay or main pitch view and
 * overlays the HUD, tutorial panels and pause menu. Nearly all state is static and shared with the
 * CricketGame held in match, which this code reads and writes directly. In a networked match
 * (GameData.matchState not 0) input values go out through GameData.sendValue and Storage.flush,
 * and save and load keep an unfinished single-player match in one fixed field order.
 */
package unnamed;

import com.dorbeno.j2me.*;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field is static, so the constructed screen and the static helpers work on the same
 * state; the per-instance fields are the replay camera vectors, effect ages, blink, sky, aim and
 * ambient timers.
 */
public final class CricketGame2 extends GameScreenBase implements Screen {
	static
	{
		new Vector<>();
	}

	/**
	 * Backdrop for the main view: the tutorial picture in demo mode or bg_<level>.png for a level;
	 * drawMain fills the screen with a flat colour when it is null.
	 */
	public static Image tutorialOrBgImage;
	/**
	 * Picture drawn first by the overview and bonus-objects views; cleared in demo mode and loaded
	 * as cutscene_<level>.png for a level.
	 */
	private static Image cutsceneImage;
	/**
	 * Indexed [side][set]: side 0 comes from the freddie files and side 1 from the cpu files, and
	 * the draw code picks the side with match.batterScore or match.bowlerScore. Batter sets are
	 * swing, celebrate and ouch; bowler sets are run, stand, run-left, run-right, catch, drop and
	 * celebrate, selected by bowlState.
	 */
	private static ImageSequence[][] batterAnims, bowlerAnims;
	private static ImageSequence stumpsSprite, bailSprite, cursorSprite, ballSprite,
			shadowSprite, impactSprite, dustSprite, splashSprite, hitObjectSprite, sbPowerupSprite, flameSprite, sparkleSprite, batAimSprite,
			arrowSprite, bubbleSprite, replaySprite, skySprite, bailIconSprite;
	/**
	 * Super-shot and super-ball gauges: frame 0 is the outline, frame 1 the fill clipped to the
	 * meter value, frame 2 the full gauge shown on the blink.
	 */
	public static ImageSequence ssBarSprite, sbBarSprite;
	public static BitmapFont gameTextFont;
	/**
	 * bowlBallMeter is only given a row height here and serves drawIntro as the vertical anchor of
	 * the network status line; shotMeterC and shotMeterB hold the two taunts that drawIntro paints
	 * as speech bubbles.
	 */
	public static TextBlock bowlBallMeter, shotMeterB, shotMeterC;
	/**
	 * batPowerBar follows how far the ball has travelled while the batter holds fire; bowlPowerBar
	 * shows the sweeping bowling meter and the value locked in by fire.
	 */
	public static ColorRamp batPowerBar, bowlPowerBar;
	public static TextBlock tutorialText;
	/**
	 * Pause menu; items are added in a fixed order, so index 1 is continueItem, which onEnter
	 * relies on when returning from the bonus screen.
	 */
	public static MenuScreen menu = new MenuScreen();
	public static Button gameMenuItem = new Button(false), continueItem = new Button(true),
			restartItem = new Button(true), skipTutorialItem = new Button(true), bonusItem = new Button(
					true), gameModeItem = new Button(true), mainMenuItem = new Button(true);
	/**
	 * paused shows the pause menu and freezes update(); pausedByOther shows the other-player pause
	 * message instead of the menu; pendingResume remembers that an other-player pause was covered
	 * by opening the local menu.
	 */
	public static boolean paused = false;
	public static boolean pausedByOther = false;
	public static boolean pendingResume = false;
	/**
	 * 2.0 in fixed point; update() multiplies the computer batter's sideways step by it, so that
	 * step is twice the raw skill-scaled value.
	 */
	public static final int versionFixed = FixedPoint.stringToFP("2.0");
	public static CricketGame match = new CricketGame();
	/**
	 * aimSpin is the bowling meter sweep speed, 1.5 per unit of speedFactor, its sign flipping at
	 * each end of the sweep; skyOffset is the sky scroll in 16.16 pixels.
	 */
	private int aimSpin = 98304, aimTimer = 0, skyOffset = 0;
	/**
	 * Velocities of the bowling aim point during state 3, which give the steering inertia in
	 * update().
	 */
	private static int ballSpinX = 0, ballSpinY = 0;
	/**
	 * blinkOn flips every blinkPeriod milliseconds of deltaTime and drives every flashing caption,
	 * icon and gauge.
	 */
	private int blinkAccum = 0, blinkPeriod = 500;
	private boolean blinkOn = false;
	private Rect scoreRect;
	/**
	 * -1 selects demo mode (setLevel derives isDemoMode from it); other values index the per-level
	 * tables below and name the level resource files.
	 */
	public static int level = -1;
	/**
	 * Set false by setLevel and true by clearBallFlag. While true outside demo mode the HUD shows
	 * the win or lose result, draw() uses the overview view, and keyPressed2 drops keys while
	 * match.timer is not negative.
	 */
	public static boolean inputLocked = true;
	public static boolean isDemoMode = false;
	public static boolean showTutorial = false;
	public static boolean tutorialWait = false;
	/**
	 * Grows with speedFactor while update() is frozen; drawZoneList reveals two bonus zones per
	 * unit of it, and setLevel and the bonus menu item reset it to 0.
	 */
	private static int idleTime = 0;
	/**
	 * Frame and set indexes read by drawBatter and drawBowler; bowlState indexes the bowler set
	 * and batterSet the batter set.
	 */
	public static int bowlerFrame = 0, bowlState = 0, batterFrame = 0, batterSet = 0;
	/**
	 * 0 leaves the stumps standing with the bails hidden; randomizeCamera sets 1, or 2 in wide
	 * mode, which makes the bails fly and spin and also selects the stumps sprite frame.
	 */
	private static int camMode = 0;
	/**
	 * Current frame of the bat impact sprite, or -1 when none is shown.
	 */
	private static int impactFrame = -1;
	/**
	 * Milliseconds accumulated by updateCamera and zeroed by randomizeCamera; drawStumps derives
	 * the bail spin frame from it.
	 */
	private static int camTime = 0;
	public static boolean showHint = false;
	/**
	 * Fixed-point time since the batter's swing started; update() maps it to a frame so the whole
	 * swing spans 0.25 units.
	 */
	private static int batterHoldTime = 0;
	/**
	 * Eye of the main camera, (0, 14.75, 3.0); drawBall also stops drawing the ball once its y
	 * reaches this eye's y in the main view.
	 */
	public static final int[] cameraDefault = new int[] { 0, FixedPoint.stringToFP("14.75"), 196608 };
	/**
	 * Eye of the overview camera last installed by setupReplayCamera.
	 */
	public static int[] cameraOffset = new int[3];
	/**
	 * True while the overview or replay camera is installed in Transform and false while the main
	 * camera is; each view checks it so it installs its own camera only when switching.
	 */
	private static boolean levelLoaded = false;
	/**
	 * Positions and velocities of the two bails, one row each, in world fixed point.
	 */
	private static int[][] camPos = new int[2][3], camVel = new int[2][3];
	/**
	 * camSpin and camSpinVel rotate the two bails; camWobble holds one tilt for each of the three
	 * stump models drawn in the replay.
	 */
	private static int[] camSpin = new int[2], camSpinVel = new int[2], camWobble = new int[3];
	/**
	 * Scratch model matrix reused for every model drawn in the replay.
	 */
	private static int[][] tmpMatrix = new int[4][4];
	/**
	 * World positions of the three stumps: the middle one at CricketGame.stumpTarget, the outer
	 * two moved left and right by two thirds of creaseHalfWidth in the constructor.
	 */
	private static int[][] viewOffsets = new int[3][3];
	/**
	 * Shared projection output; Popup reads it through screenPoint() right after projecting, and
	 * the effect and zone drawing reuse it.
	 */
	private static int[] tmpScreen = new int[4];
	/**
	 * Projected batter anchor, written by drawBatter and read by resetBallSpark.
	 */
	private static int[] ballScreen = new int[4];
	/**
	 * Projected bowler anchor, written by drawBowler and read by resetBowlSpark.
	 */
	private static int[] batScreen = new int[4];
	/**
	 * Projected aim point written by computeAimPoint.
	 */
	private static int[] cameraScreen = new int[4];
	/**
	 * Vertex tables and face index lists read from modeldata.bin; the pitch is drawn straight from
	 * its faces, while body, ball and bat also get models built by Transform.build.
	 */
	public static int[][] pitchVerts, bodyVerts, ballVerts, batVerts;
	public static short[] bodyFaces, pitchFaces, ballFaces, batFaces;
	public static int[][] bodyModel, ballModel, batModel;
	/**
	 * Sequence-name prefix per side: none for side 0, cpu- for side 1.
	 */
	private static final String[] cpuPrefixes = new String[]{"", "cpu-"};
	public static AnimationSet anim, gameTextAnim, ballAnim, levelAnim;
	/**
	 * Slots 0 and 1 hold the batter animation sets of the two sides, slots 2 and 3 the bowler
	 * sets.
	 */
	public static AnimationSet[] playerAnims = new AnimationSet[4];
	/**
	 * Level whose pictures and sprites are loaded, so restarting the same level skips the reload.
	 */
	public int loadedLevel = -1;
	/**
	 * The batter and bowler taunt arrays hold twelve lines each; the Cpu variants are read at
	 * Session.selectedIndex - 1 on the first ball and at a stored random index afterwards.
	 */
	public static final String[] batterTaunts = new String[]{
		"I'LL BLAST YOU INTO SPACE!",
		"YOU BOWL LIKE A GIRL!",
		"CAN YOU EVEN REACH ME FROM THERE?",
		"I HOPE YOU HAVE SOME RUNNING SHOES!",
		"YOU COULDN'T CATCH A COLD!",
		"I HOPE YOU'RE WEARING YOUR BOX!",
		"YOU DON'T HAVE THE GUTS FOR THIS!",
		"SLEDGING IS FOR THE WEAK MINDED!",
		"JUST GET ON WITH IT.",
		"YOU DISRESPECT ME, NOW PAY!",
		"YOUR LOOSE TONGUE WILL BE SILENCED!",
		"ARROGANCE WILL BE YOUR DOWNFALL!"
	};
	public static final String[] bowlerTaunts = new String[]{
		"MY BOWLING'S OUT OF THIS WORLD!",
		"YOU HAVE NO CHANCE!",
		"I'LL SPIN YOU INTO THE GROUND!",
		"THIS WON'T TAKE LONG!",
		"I'LL EMBARRASS YOU!",
		"GOOD LUCK, YOU'LL NEED IT!",
		"I HOPE WE HAVE SPARE STUMPS!",
		"THIS WILL BE OVER, IN AN OVER!",
		"YOU'RE NO MATCH FOR ME!",
		"I'M OUT OF YOUR LEAGUE!",
		"PREPARE TO BE HUMILIATED!",
		"WEAR SOME BODY ARMOUR!"
	};
	public static final String[] bowlerTauntsCpu = new String[]{
		"I MAY BE YOUNG, BUT I'LL SHOW YOU.",
		"I'M GONNA HIT YOU FOR SIX!",
		"NICE DAY FOR HUMILIATION!",
		"YOU WON'T COPE WITH MY FAST BOWLS.",
		"I ROCK AT CRICKET.",
		"GOOD LUCK YOUNG FELLOW!",
		"YOU'VE COME ALL THIS WAY JUST TO LOSE.",
		"I'LL SHOW YOU A TRICK OR TWO POMMY!",
		"RESPECT MAN, BUT I'M TOO STRONG FOR YOU.",
		"HAVE YOU COME TO SEEK MY INSIGHTS?",
		"YOU WILL BE DESTROYED!",
		"GRRR...NOT ANOTHER TIME WASTER."
	};
	public static final String[] batterTauntsCpu = new String[]{
		"TIME TO EAT HUMBLE PIE!",
		"IT'LL BE SNAKES EYES FOR YOU.",
		"DON'T BE SO HARD ON YOURSELF!",
		"BRAWN OVER BRAIN IS A LOSERS GAME.",
		"WHAT'S WITH THE 70'S HAIR-DO?",
		"THANKS, BUT I MAKE MY OWN LUCK.",
		"NO NEED TO GET RATTY.",
		"POMMY? THATS ORIGINAL.",
		"I'LL LET MY BAT DO THE TALKING.",
		"NO THANKS,\u00a0I'VE COME TO\u00a0BEAT YOU!",
		"CALM DOWN, ITS ONLY CRICKET!",
		"TIME TO HANG UP YOUR BAT OLD MAN!"
	};
	/**
	 * fielderTaunts and fielderTauntsCpu both hold thirteen lines, because pickBowlerTaunt replies
	 * with the Cpu line at the index pickBatterTaunt just chose.
	 */
	public static final String[] fielderTaunts = new String[]{
		"I HAVE THE MEASURE OF YOU NOW.",
		"YOU'RE FINISHED.",
		"YOU'VE SEEN NOTHING YET.",
		"YOU LACK FOCUS.",
		"HAVE IT!",
		"GIVE UP NOW!",
		"ENJOYING THIS?",
		"IS THE SUN IN YOUR EYES?",
		"HA HA, I CAN EXPLOIT YOUR WEAKNESS.",
		"NOT SO CLEVER NOW, ARE YOU?",
		"WHERE'S YOUR DEFENCE?",
		"YOU'RE A DISGRACE.",
		"I SENSE THE START OF A COLLAPSE."
	};
	public static final String[] fielderTauntsCpu = new String[]{
		"I DON'T THINK SO.",
		"I'M JUST GETTING STARTED",
		"I'VE SEEN ENOUGH.",
		"YOU JUST GOT LUCKY THAT TIME.",
		"NOT A CHANCE.",
		"I'M NOT DONE YET.",
		"I'LL ENJOY WATCHING YOU LOSE",
		"DON'T GET COCKY.",
		"MIND GAMES DON'T WORK ON ME.",
		"YOU'LL NEVER OUT SMART ME.",
		"ATTACK IS THE BEST FORM OF DEFENCE.",
		"THIS IS FAR FROM OVER.",
		"NO, THAT WAS JUST A TEMPORARY LAPSE.."
	};
	/**
	 * Index of the last random taunt picked by pickBatterTaunt, read by pickBowlerTaunt to pair
	 * the reply.
	 */
	private static int lastTauntIdx = -1;
	/**
	 * Up vector (0, 0, 1.0) passed to every lookAt call.
	 */
	private static final int[] unitOffset = new int[] { 0, 0, 65536 };
	/**
	 * Replay camera eye, look target and eye-to-ball vector, recomputed each frame by
	 * updateReplayCamera.
	 */
	private int[] cameraPos = new int[3], cameraTarget = new int[3], cameraDelta = new int[3];
	/**
	 * Trail segment found by the last sampleTrajectory call; drawTrajectory draws trail points up
	 * to it and drawReplay tests it for the start and end of the trail.
	 */
	private int sampleIndex;
	/**
	 * Multi-line result text built by showScoreText and painted by drawScoreText.
	 */
	private static TextBlock bonusText = new TextBlock();
	/**
	 * Milestone labels for 50 to 350 runs; drawMilestone maps runs / 50 - 1 to an index.
	 */
	private static final String[] bonusLabels = new String[]{
		"50", "100", "150", "200", "250", "300", "350"
	};
	/**
	 * World origins of the dust, splash and object-hit effects; the matching ages count
	 * milliseconds since the spawn, with -1 meaning idle.
	 */
	private static int[] dustOrigin = new int[3], splashOrigin = new int[3], hitOrigin = new int[3];
	private int dustAge = -1, splashAge = -1, hitAge = -1;
	/**
	 * Countdown captions for drawCountdown; index 4 is also the caption that slides away at the
	 * start of state 4.
	 */
	private static final String[] countdownLabels = new String[]{
		"READY?", "3", "2", "1", "GO!"
	};
	/**
	 * Caption built in setupLevelCamera with the number of balls left.
	 */
	private static String bowlsLeftText;
	/**
	 * Role caption for drawIntro, indexed by match.controlMode.
	 */
	private static final String[] roleLabels = new String[]{"BATTING", "BOWLING"};
	/**
	 * Live Popup objects; drawPopups removes each one once it expires.
	 */
	private static Vector popupList = new Vector<>();
	/**
	 * Design-pixel x offsets per [side][set][frame] that line each batter frame up with its
	 * projected anchor; side 0's celebrate set has two entries and side 1's has one.
	 */
	private static final int[][][] batterFrameOffsets = new int[][][] {
		{new int[] {11,33,17,19,25,35}, new int[] {34,31}, new int[] {31}},
		{new int[] {11,33,17,19,25,35}, new int[] {26}, new int[] {31}}
	};
	/**
	 * Fifteen sparkle particles around the batter, positions and velocities in 16.16 screen
	 * pixels, ages in fixed point.
	 */
	private static int[] ballSparkAge = new int[15];
	private static int[][] ballSparkPos = new int[15][2];
	private static int[][] ballSparkVel = new int[15][2];
	/**
	 * Design-pixel x offsets per [side][bowlState][frame] that line each bowler frame up with its
	 * projected anchor.
	 */
	private static final int[][][] bowlerFrameWidths = new int[][][]{
		{new int[]{5,5,5,5,5,6,5,5,5,6,5,5,5,5,5,8},new int[]{5},new int[]{6,5,6,6},new int[]{5,5,8,5},new int[]{5},new int[]{7},new int[]{10,8,8}},
		{new int[]{5,5,5,5,5,6,5,5,5,6,5,5,5,5,5,8},new int[]{5},new int[]{6,5,6,6},new int[]{5,5,8,5},new int[]{5},new int[]{7},new int[]{6,6,6}}
	};
	/**
	 * Seven sparkle particles around the bowler, kept the same way as the batter ones.
	 */
	private static int[] bowlSparkAge = new int[7];
	private static int[][] bowlSparkPos = new int[7][2];
	private static int[][] bowlSparkVel = new int[7][2];
	/**
	 * Unit-length light direction: 46341 / 65536 is about 0.7071, so the two equal parts give
	 * length 1.0.
	 */
	public static int[] lightDir = new int[] { -46341, -46341, 0 };
	private static int[] tmpVec = new int[3];
	/**
	 * Two-slot ping-pong buffer of projected points; drawTrajectory swaps slots each step so the
	 * previous point is always in the other slot, and drawZone reuses slot 0.
	 */
	private static int[][] trailPoints = new int[2][4];
	private static int[] trailValid = new int[2];
	/**
	 * When true, drawZones outlines every shot zone.
	 */
	public boolean showTrajectory = false;
	private static int[] tmpPos = new int[3], tmpDir = new int[3];
	/**
	 * Ends of the colour blend for the trail dots drawn in the overview camera.
	 */
	private static int colorHi = 16776960, colorLo = 16711680;
	/**
	 * Cursor screen position computed in drawCursorBack and reused by drawAimArrow and
	 * drawCursorFront, so the back pass has to run first in a frame.
	 */
	private static int batX, batY;
	/**
	 * jumpActive keeps the ground animals moving and drawn; jumpTimer counts entries into state 3
	 * until the next spawnAmbient.
	 */
	public static boolean jumpActive = false;
	public static int jumpTimer = 0;
	/**
	 * Per-level names of looping scenery sequences in the level animation set, null meaning none;
	 * this and the level tables below are indexed by level 0 to 4.
	 */
	public static final String[][] modelNames = new String[][] {
		null, new String[] {"walls","light"}, new String[] {"overlay1","overlay2"}, new String[] {"palm","sea"}, null
	};
	/**
	 * Design-pixel top-left corner of each scenery sprite, parallel to modelNames.
	 */
	public static final int[][][] spriteOffsets = new int[][][] {
		null, new int[][] {new int[] {0,50},new int[] {92,16}}, new int[][] {new int[] {12,44},new int[] {140,44}}, new int[][] {new int[] {0,6},new int[] {125,68}}, null
	};
	/**
	 * Sprites that cross the screen in each level; flapStartY gives their start row in design
	 * pixels and flapSpeeds their horizontal speed in design pixels per unit of speedFactor, the
	 * sign giving the direction.
	 */
	public static final String[][] flapSpriteNames = new String[][] {
		new String[] {"bird"}, new String[] {"rat"}, new String[] {"vulture-small","vulture-small-shadow","vulture-large","vulture-large-shadow"}, new String[] {"slgblimp"}, new String[] {"jumbojet"}
	};
	public static final int[][] flapStartY = new int[][] { new int[] {12}, new int[] {147}, new int[] {15,75,5,100}, new int[] {6}, new int[] {10} };
	public static final int[][] flapSpeeds = new int[][] { new int[] {15}, new int[] {-50}, new int[] {-15,-15,20,20}, new int[] {-1}, new int[] {5} };
	/**
	 * Position of each crossing sprite in 16.16 design pixels.
	 */
	private int[][] flapPos;
	/**
	 * Ground animals per level as (body, shadow) name pairs, so ambientPos gets half as many rows
	 * as there are names.
	 */
	public static final String[][] ambientSpriteNames = new String[][] {
		new String[] {"squirell","squirell-shadow"}, new String[] {"rickshaw",""}, new String[] {"elephant",""}, new String[] {"bird","bird-shadow"}, new String[] {"kangaroo-small","kangaroo-small-shadow","kangaroo","kangaroo-shadow"}
	};
	/**
	 * Speed of each ground animal along world x per unit of speedFactor; the sign sets both the
	 * direction and the side it starts from.
	 */
	public static final int[][] ambientSpeeds = new int[][] { new int[] {-131072}, new int[] {131072}, new int[] {131072}, new int[] {-131072}, new int[] {-131072,131072} };
	public static final int[][][] ambientRanges = new int[][][] {
		new int[][] {new int[] {65536,98304}}, new int[][] {new int[] {229376,163840}}, new int[][] {new int[] {229376,229376}}, new int[][] {new int[] {65536,65536}}, new int[][] {new int[] {131072,131072},new int[] {131072,131072}}
	};
	/**
	 * Starting world y of each ground animal.
	 */
	public static final int[][] ambientStart = new int[][] { new int[] {393216}, new int[] {-327680}, new int[] {-229376}, new int[] {458752}, new int[] {0,327680} };
	/**
	 * World position of each ground animal.
	 */
	public static int[][] ambientPos;
	private static ImageSequence[] levelSprites, flapSprites, ambientSprites;
	/**
	 * Fixed-point time driving the scenery, crossing-sprite and animal frames.
	 */
	private int animTime = 0;
	/**
	 * When true, the ground animals move at twice their speed.
	 */
	public static boolean ambientBack = false;
	/**
	 * True only when the level's first ground-animal sequence exists; updateAmbient does nothing,
	 * crossing sprites included, while it is false.
	 */
	public static boolean hasAmbient = false;
	private int[] tmpAmbient = new int[3];
	/**
	 * Design-pixel centre of the bonus-animal badge on the bonus-objects screen, per level.
	 */
	private static final int[][] mapBadgePos = new int[][] {
		new int[] {88,86},new int[] {88,97},new int[] {88,74},new int[] {28,72},new int[] {88,61}
	};
	/**
	 * Phase of the bouncing zone arrows, kept within 0 to 256.0.
	 */
	private int arrowPhase = 0;

	// A floating marker or text that rises from a world position and fades after a while.
	private static final class Popup
	{
		/**
		 * World position, copied by addPopup and raised every frame by draw.
		 */
		public int[] position;
		/**
		 * Caption, or null to draw the power-up icon instead.
		 */
		public String text;
		/**
		 * Fixed-point lifetime accumulated from speedFactor.
		 */
		public int age = 0;

		/**
		 * Rises 3.0 world units per unit of speedFactor, draws at the projected point and returns
		 * false once age reaches 5.0, which tells drawPopups to drop it. Example: a steady
		 * speedFactor of 0.5 (32768) gives ten drawn frames, the tenth returning false.
		 */
		public final boolean draw(Graphics graphics)
		{
			this.position[2] += ((GameApp2.speedFactor ^ 0x30000) & 0x8000000) != 0 ? -(int) (-GameApp2.speedFactor * 196608L >> 16)
					: (int) (GameApp2.speedFactor * 196608L >> 16);
			// Projects into the shared tmpScreen that screenPoint() returns; the next two lines
			// take the integer part of its 16.16 x and y.
			Transform.project(CricketGame2.screenPoint(), this.position);
			int x = CricketGame2.screenPoint()[0] < 0 ? -(-CricketGame2.screenPoint()[0] >> 16) : CricketGame2.screenPoint()[0] >> 16;
			int y = CricketGame2.screenPoint()[1] < 0 ? -(-CricketGame2.screenPoint()[1] >> 16) : CricketGame2.screenPoint()[1] >> 16;
			if (text == null)
			{
				CricketGame2.powerupSprite().draw(graphics, 0, x - (CricketGame2.powerupSprite().regions[0].width >> 1), y - (CricketGame2.powerupSprite().regions[0].height >> 1));
			}
			else
			{
				Rect size = Canvas2.bodyFont.measure(text);
				// Keeps the caption fully on screen horizontally. Example: x 5 with width 40 gives
				// 5 - 20 = -15, clamped to 0.
				int left = x - (size.width >> 1) < 0 ? 0
						: x - (size.width >> 1) > screenWidth - size.width ? screenWidth - size.width : x - (size.width >> 1);
				// Vertically the caption may go as far as its full height above the top, so a
				// rising popup can leave the screen, but never below the bottom edge.
				int top = y - (size.height >> 1) < -size.height ? -size.height
						: y - (size.height >> 1) > screenHeight - size.height ? screenHeight - size.height : y - (size.height >> 1);
				Canvas2.bodyFont.drawText(graphics, text, left, top, viewport);
			}
			age += GameApp2.speedFactor;
			if (age < 327680)
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Builds the state shared by every level: sprite sets, fonts, animation tables for both sides,
	 * models, meters and the pause menu; per-level assets are loaded later by
	 * loadLevelAnimsIfNeeded.
	 */
	public CricketGame2()
	{
		anim = new AnimationSet("/game.is.anim", true, false);
		stumpsSprite = anim.getSequence("stumps");
		cursorSprite = anim.getSequence("cursor");
		bailSprite = anim.getSequence("bail");
		bailIconSprite = anim.getSequence("bail-icon");
		ssBarSprite = anim.getSequence("ss-bar");
		sbBarSprite = anim.getSequence("sb-bar");
		impactSprite = anim.getSequence("impact");
		batAimSprite = anim.getSequence("bataim");
		arrowSprite = anim.getSequence("arrow");
		dustSprite = anim.getSequence("dust");
		splashSprite = anim.getSequence("splash");
		hitObjectSprite = anim.getSequence("hit-object");
		sbPowerupSprite = anim.getSequence("sb-powerup");
		bubbleSprite = anim.getSequence("bubble");
		flameSprite = anim.getSequence("flame");
		sparkleSprite = anim.getSequence("sparkle");
		replaySprite = anim.getSequence("replay");
		gameTextAnim = new AnimationSet("/gametext.is.anim", true, true);
		// Uses the gametext bitmap font when that sequence exists, else the body font;
		// paddingBottom then works out to 7 - (-5) = 12.
		if (gameTextAnim.getSequence("gametext") != null)
		{
			gameTextFont = new BitmapFont(gameTextAnim, "gametext");
			gameTextFont.paddingTop = -5;
			gameTextFont.paddingBottom = 7 - gameTextFont.paddingTop;
		}
		else
		{
			gameTextFont = Canvas2.bodyFont;
		}
		ballAnim = new AnimationSet("/balls.is.anim", true, false);
		ballSprite = ballAnim.getSequence("ball");
		shadowSprite = ballAnim.getSequence("shadow");
		batterAnims = new ImageSequence[2][3];
		bowlerAnims = new ImageSequence[2][7];
		// Side 0 comes from the freddie files and side 1 from the cpu files, whose sequence names
		// carry the cpu- prefix.
		for (int i = 0; i < 2; i++)
		{
			playerAnims[i] = new AnimationSet("/batter_" + (i == 0 ? "freddie" : "cpu") + ".is.anim", true, false);
			batterAnims[i][0] = playerAnims[i].getSequence(cpuPrefixes[i] + "batting-swing");
			batterAnims[i][1] = playerAnims[i].getSequence(cpuPrefixes[i] + "batting-celebrate");
			batterAnims[i][2] = playerAnims[i].getSequence(cpuPrefixes[i] + "batting-ouch");
		}
		// Fills a side's missing sequence with the other side's, so a set exists for both sides
		// whenever either file has it; a set missing from both stays null, which the draw code
		// checks before use.
		for (int i = 0; i < 2; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				if (batterAnims[i][j] == null)
				{
					batterAnims[i][j] = batterAnims[1 - i][j];
				}
			}
		}
		for (int i = 0; i < 2; i++)
		{
			playerAnims[i + 2] = new AnimationSet("/bowler_" + (i == 0 ? "freddie" : "cpu") + ".is.anim", true, false);
			bowlerAnims[i][0] = playerAnims[i + 2].getSequence(cpuPrefixes[i] + "bowler-run");
			bowlerAnims[i][1] = playerAnims[i + 2].getSequence(cpuPrefixes[i] + "bowler-stand");
			bowlerAnims[i][2] = playerAnims[i + 2].getSequence(cpuPrefixes[i] + "bowler-run-left");
			bowlerAnims[i][3] = playerAnims[i + 2].getSequence(cpuPrefixes[i] + "bowler-run-right");
			bowlerAnims[i][4] = playerAnims[i + 2].getSequence(cpuPrefixes[i] + "bowler-catch");
			bowlerAnims[i][5] = playerAnims[i + 2].getSequence(cpuPrefixes[i] + "bowler-drop");
			bowlerAnims[i][6] = playerAnims[i + 2].getSequence(cpuPrefixes[i] + "bowler-celebrate");
		}
		for (int i = 0; i < 2; i++)
		{
			for (int j = 0; j < 7; j++)
			{
				if (bowlerAnims[i][j] == null)
				{
					bowlerAnims[i][j] = bowlerAnims[1 - i][j];
				}
			}
		}
		// Installs the main camera, clearing levelLoaded, before the match resets its ball.
		initCameraValues();
		match.resetBallState();
		bowlBallMeter = new TextBlock();
		bowlBallMeter.alignFlags = 1;
		// Row heights follow the title font; the two taunt blocks share one box of 102 by 64
		// design pixels.
		bowlBallMeter.rowHeight = Canvas2.titleFont.getLineHeight() + 3;
		shotMeterB = new TextBlock();
		shotMeterB.alignFlags = 1;
		shotMeterB.rowHeight = Canvas2.titleFont.getLineHeight() - 2;
		shotMeterB.bounds.width = toScreenX(102);
		shotMeterB.bounds.height = toScreenY(64);
		shotMeterC = new TextBlock();
		shotMeterC.alignFlags = 1;
		shotMeterC.rowHeight = Canvas2.titleFont.getLineHeight() - 2;
		shotMeterC.bounds.width = shotMeterB.bounds.width;
		shotMeterC.bounds.height = shotMeterB.bounds.height;
		tutorialText = new TextBlock();
		tutorialText.alignFlags = 3;
		tutorialText.rowHeight = Canvas2.bodyFont.getLineHeight() - 2;
		// The bat meter sits on the left edge; the bowl meter, 7 pixels wide, sits 4 pixels in
		// from the right edge.
		batPowerBar = new ColorRamp();
		batPowerBar.init(4, screenHeight / 5, 12, screenHeight * 3 / 5, 16);
		// The bat meter saturates at half of CricketGame.maxRunDistance.
		batPowerBar.range = CricketGame.maxRunDistance / 2;
		batPowerBar.reset();
		bowlPowerBar = new ColorRamp();
		bowlPowerBar.init(screenWidth - 4 - 7, screenHeight / 6, 7, screenHeight * 2 / 3, 17);
		// Range 1.0 matches batAngle, which the bowling meter sweeps between 0 and 1.0.
		bowlPowerBar.range = 65536;
		bowlPowerBar.reset();
		// All three stump rows start as copies of stumpTarget; the next two lines then move the
		// outer stumps.
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				viewOffsets[i][j] = CricketGame.stumpTarget[j];
			}
		}
		viewOffsets[1][0] -= CricketGame.creaseHalfWidth * 2 / 3;
		viewOffsets[2][0] += CricketGame.creaseHalfWidth * 2 / 3;
		// Reads the model data; the models built from it are drawn only by the replay view.
		loadModelData("/modeldata.bin");
		gameMenuItem.target = new TextLabel(Canvas2.bodyFont, "GAME MENU");
		continueItem.target = new TextLabel(Canvas2.titleFont, "CONTINUE");
		restartItem.target = new TextLabel(Canvas2.titleFont, "RESTART");
		gameModeItem.target = new TextLabel(Canvas2.titleFont, "GAME MODE");
		mainMenuItem.target = new TextLabel(Canvas2.titleFont, "MAIN MENU");
		skipTutorialItem.target = new TextLabel(Canvas2.titleFont, "SKIP TUTORIAL");
		bonusItem.target = new TextLabel(Canvas2.titleFont, "VIEW BONUS OBJECTS");
		menu.bounds.width = screenWidth;
		menu.bounds.x = 0;
		// Six bar heights fit the level menu; loadLevelAnimsIfNeeded switches between this and a
		// four-bar demo layout.
		menu.bounds.height = 6 * GameData.barImage.regions[0].height;
		menu.bounds.y = (screenHeight - menu.bounds.height) / 2;
		menu.addItem(gameMenuItem);
		menu.addItem(continueItem);
		menu.addItem(restartItem);
		menu.addItem(skipTutorialItem);
		menu.addItem(bonusItem);
		menu.addItem(gameModeItem);
		menu.addItem(mainMenuItem);
		// Level layout by default: skip-tutorial enabled and the three demo-only items disabled.
		skipTutorialItem.enabled = true;
		bonusItem.enabled = false;
		gameModeItem.enabled = false;
		mainMenuItem.enabled = false;
		((Widget) menu).screen = this;
		menu.layout();
		ready = true;
	}

	/**
	 * Handles a chosen pause-menu item. The checks are separate ifs, so after an item's action the
	 * shared tail always runs: if play resumed, a networked peer gets message 18 with value 0, and
	 * a pause covered by an earlier other-player pause is restored.
	 */
	public final void onEnter(Widget scene, Button item)
	{
		if (item == continueItem)
		{
			paused = false;
		}
		if (item == restartItem)
		{
			// In a networked match the peer is sent message 20 before the level restarts.
			if (GameData.matchState != 0)
			{
				GameData.sendValue(20, 0);
				Storage.flush();
			}
			setLevel(level);
			paused = false;
		}
		if (item == mainMenuItem)
		{
			GameApp.showMainMenu();
		}
		if (item == gameModeItem)
		{
			GameApp.showMainMenu();
			Canvas2.pendingScreen = GameData.gameSelectMenu;
			GameApp.screen.activatePending();
		}
		if (item == bonusItem)
		{
			// Reopens the bonus-objects screen from the start of its reveal and puts the menu
			// cursor back on CONTINUE, index 1.
			showTutorial = true;
			idleTime = 0;
			paused = false;
			menu.selected = 1;
		}
		if (item == skipTutorialItem)
		{
			match.exitToMenu();
		}
		if (!paused && GameData.matchState != 0)
		{
			GameData.sendValue(18, 0);
			Storage.flush();
		}
		// If the menu was opened during an other-player pause, returns to that pause message
		// instead of play.
		if (pendingResume)
		{
			pendingResume = false;
			paused = true;
			pausedByOther = true;
		}
	}

	/**
	 * Marks the app as transitioning, which makes keyPressed2 ignore keys, loads the level's
	 * assets and then calls unloadAll on the game, ball and four player sets; exceptions are
	 * printed and swallowed.
	 */
	public final void loadResources()
	{
		GameApp.transitioning = true;
		try
		{
			loadLevelAnimsIfNeeded();
			anim.unloadAll();
			ballAnim.unloadAll();
			for (int i = 0; i < 4; i++)
			{
				playerAnims[i].unloadAll();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Demo mode always reloads: it drops the level sprites, shows the tutorial picture and
	 * switches the menu to a four-bar layout with the bonus, game-mode and main-menu items
	 * enabled. A level reloads only when loadedLevel differs, restoring the six-bar layout and
	 * loading the bg and cutscene pictures, the level animation set with its sky, and the scenery.
	 */
	private void loadLevelAnimsIfNeeded()
	{
		try
		{
			if (isDemoMode)
			{
				clearAnims();
				tutorialOrBgImage = AnimationSet.loadImage("/tutorial.png");
				cutsceneImage = null;
				skipTutorialItem.enabled = false;
				bonusItem.enabled = true;
				gameModeItem.enabled = true;
				mainMenuItem.enabled = true;
				menu.bounds.height = 4 * GameData.barImage.regions[0].height;
				menu.bounds.y = (screenHeight - menu.bounds.height) / 2;
				menu.layout();
				return;
			}
			if (loadedLevel == level)
			{
				return;
			}
			clearAnims();
			loadedLevel = level;
			loadLevelImages(2);
			skipTutorialItem.enabled = true;
			bonusItem.enabled = false;
			gameModeItem.enabled = false;
			mainMenuItem.enabled = false;
			menu.bounds.height = 6 * GameData.barImage.regions[0].height;
			menu.bounds.y = (screenHeight - menu.bounds.height) / 2;
			menu.layout();
			levelAnim = new AnimationSet("/level" + level + ".is.anim", true, false);
			skySprite = levelAnim.getSequence("sky");
			loadLevelSprites(levelAnim, level);
			// Shot zones are set up by the match once the level's sprites are in place.
			match.populateZones();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only mode 2 loads anything; draw() calls this every frame with 0 or 1, which leaves both
	 * pictures as they are.
	 */
	private static void loadLevelImages(int mode)
	{
		if (mode == 2)
		{
			// The old pictures are unreferenced before the new ones load, so both sets are not
			// held at once.
			tutorialOrBgImage = null;
			cutsceneImage = null;
			tutorialOrBgImage = AnimationSet.loadImage("/bg_" + level + ".png");
			cutsceneImage = AnimationSet.loadImage("/cutscene_" + level + ".png");
		}
	}

	/**
	 * Reads four face lists (body, ball, pitch, bat) and then four vertex tables in the same
	 * order, each prefixed by a 16-bit count. An IOException stops reading and leaves the
	 * remaining arrays at their previous values; the stream is closed either way and the body,
	 * ball and bat models are then built.
	 */
	private void loadModelData(String resourceName)
	{
		InputStream in = GameApp2.instance.getClass().getResourceAsStream(resourceName);
		DataInputStream dis = new DataInputStream(in);
		try
		{
			bodyFaces = readShortArray(dis);
			ballFaces = readShortArray(dis);
			pitchFaces = readShortArray(dis);
			batFaces = readShortArray(dis);
			bodyVerts = readIntTable(dis);
			ballVerts = readIntTable(dis);
			pitchVerts = readIntTable(dis);
			batVerts = readIntTable(dis);
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch (IOException e)
			{
			}
		}
		bodyModel = Transform.build(bodyVerts, bodyFaces);
		ballModel = Transform.build(ballVerts, ballFaces);
		batModel = Transform.build(batVerts, batFaces);
	}

	/**
	 * Each entry is stored as one signed byte and widened, so values lie in -128..127. Example:
	 * count 3 followed by bytes 0x05, 0xFF, 0x02 gives 5, -1, 2.
	 */
	private static short[] readShortArray(DataInputStream dis) throws IOException
	{
		short count = dis.readShort();
		short[] arr = new short[count];
		for (int i = 0; i < count; i++)
		{
			arr[i] = (short) dis.readByte();
		}
		return arr;
	}

	/**
	 * Each row is three 32-bit ints; a count of 2 consumes 2 + 24 bytes.
	 */
	private static int[][] readIntTable(DataInputStream dis) throws IOException
	{
		short count = dis.readShort();
		int[][] arr = new int[count][3];
		for (int i = 0; i < count; i++)
		{
			arr[i][0] = dis.readInt();
			arr[i][1] = dis.readInt();
			arr[i][2] = dis.readInt();
		}
		return arr;
	}

	/**
	 * Starts a level, or the demo for -1. The bonus-objects screen (showTutorial) comes first
	 * except in the demo and in game modes 4 and 5, and the demo forces game mode 0. Pause,
	 * camera, match (startLevel), animation frames, popups, ambient animals and held keys are all
	 * reset.
	 */
	public final void setLevel(int level)
	{
		CricketGame2.level = level;
		isDemoMode = level == -1;
		inputLocked = false;
		showHint = false;
		showTutorial = !isDemoMode && GameData.gameMode != 4 && GameData.gameMode != 5;
		idleTime = 0;
		paused = false;
		pausedByOther = false;
		pendingResume = false;
		if (isDemoMode)
		{
			GameData.gameMode = 0;
		}
		tutorialWait = false;
		// Reinstalling the main camera also clears levelLoaded, so the overview view sets its
		// camera up again when next shown.
		initCameraValues();
		match.startLevel();
		camMode = 0;
		bowlerFrame = 0;
		batterFrame = 0;
		jumpTimer = 0;
		popupList.removeAllElements();
		resetAmbient();
		GameScreenBase.resetKeys();
	}

	/**
	 * Handles music only: in a single-player level it stops slot 0 and queues track 5 + level with
	 * the loop flag; in a networked match it just stops slot 0; the demo leaves whatever is
	 * playing.
	 */
	public static void showPlayerHint()
	{
		if (GameData.matchState == 0)
		{
			if (level != -1)
			{
				SoundManager.queueStop(0);
				SoundManager.queueTrack(0, 5 + level, true);
			}
		}
		else
		{
			SoundManager.queueStop(0);
		}
	}

	/**
	 * True only for a real match in progress, or while a world tour cup is under way (GameData.pendingTutorial). save() keys off this.
	 */
	public static boolean isBallInPlay()
	{
		// The demo always yields false, even when pendingTutorial is set.
		if (!isDemoMode && (!inputLocked && level != -1 || GameData.pendingTutorial))
		{
			return true;
		}
		return false;
	}

	/**
	 * Locks input; the HUD then shows the final result instead of the play captions.
	 */
	public static void clearBallFlag()
	{
		inputLocked = true;
	}

	/**
	 * Puts the two bails 0.125 either side of stumpTarget at height 1.0 and at rest, with camMode
	 * 0 so they are hidden and the stumps show frame 0; drawReplay calls it at the start of each
	 * replay.
	 */
	public static void resetCamera()
	{
		camMode = 0;
		camPos[0][0] = CricketGame.stumpTarget[0] - 8192;
		camPos[0][1] = CricketGame.stumpTarget[1];
		camPos[0][2] = 65536;
		camPos[1][0] = CricketGame.stumpTarget[0] + 8192;
		camPos[1][1] = CricketGame.stumpTarget[1];
		camPos[1][2] = 65536;
		for (int i = 0; i < 3; i++)
		{
			camVel[0][i] = 0;
			camVel[1][i] = 0;
		}
	}

	/**
	 * Knocks the bails off: random launch velocities (x within -2..1 or -1..2, y 2..3, z 2..4),
	 * random spins of up to 512 either way and a random tilt of up to 8 for each stump, with
	 * camMode 1, or 2 in wide mode.
	 */
	public static void randomizeCamera()
	{
		resetCamera();
		camMode = match.isWideMode ? 2 : 1;
		camTime = 0;
		camVel[0][0] = CricketGame.randomBetween(-131072, 65536);
		camVel[0][1] = CricketGame.randomBetween(131072, 196608);
		camVel[0][2] = CricketGame.randomBetween(131072, 262144);
		camVel[1][0] = CricketGame.randomBetween(-65536, 131072);
		camVel[1][1] = CricketGame.randomBetween(131072, 196608);
		camVel[1][2] = CricketGame.randomBetween(131072, 262144);
		camSpin[0] = 0;
		camSpin[1] = 0;
		camSpinVel[0] = CricketGame.randomBetween(-33554432, 33554432);
		camSpinVel[1] = CricketGame.randomBetween(-33554432, 33554432);
		camWobble[0] = CricketGame.randomBetween(-524288, 524288);
		camWobble[1] = CricketGame.randomBetween(-524288, 524288);
		camWobble[2] = CricketGame.randomBetween(-524288, 524288);
	}

	/**
	 * Moves the two bails one frame as projectiles: gravity into z velocity, then position by
	 * velocity times speedFactor. On reaching the ground a bail stops at z 0, keeps a third of its
	 * horizontal speed, bounces up with a third of its vertical speed and spins back at half rate.
	 * Example: landing at vz -3.0 leaves vz +1.0.
	 */
	private static void updateCamera()
	{
		// camTime keeps counting even while camMode is 0.
		camTime += GameApp2.deltaTime;
		if (camMode > 0)
		{
			for (int c = 0; c < 2; c++)
			{
				camVel[c][2] += ((CricketGame.gravity ^ GameApp2.speedFactor) & 0x8000000) != 0
						? -(int) ((long) -CricketGame.gravity * GameApp2.speedFactor >> 16) : (int) ((long) CricketGame.gravity * GameApp2.speedFactor >> 16);
				camPos[c][0] = camPos[c][0] + (((camVel[c][0] ^ GameApp2.speedFactor) & 0x8000000) != 0
						? -(int) ((long) -camVel[c][0] * GameApp2.speedFactor >> 16)
						: (int) ((long) camVel[c][0] * GameApp2.speedFactor >> 16));
				camPos[c][1] = camPos[c][1] + (((camVel[c][1] ^ GameApp2.speedFactor) & 0x8000000) != 0
						? -(int) ((long) -camVel[c][1] * GameApp2.speedFactor >> 16)
						: (int) ((long) camVel[c][1] * GameApp2.speedFactor >> 16));
				camPos[c][2] = camPos[c][2] + (((camVel[c][2] ^ GameApp2.speedFactor) & 0x8000000) != 0
						? -(int) ((long) -camVel[c][2] * GameApp2.speedFactor >> 16)
						: (int) ((long) camVel[c][2] * GameApp2.speedFactor >> 16));
				if (camPos[c][2] < 0)
				{
					camPos[c][2] = 0;
					camVel[c][0] = camVel[c][0] / 3;
					camVel[c][1] = camVel[c][1] / 3;
					camVel[c][2] = (camVel[c][2] < 0 ? -camVel[c][2] : camVel[c][2]) / 3;
					camSpinVel[c] = -camSpinVel[c] / 2;
				}
				if (camMode > 0)
				{
					camSpin[c] += ((camSpinVel[c] ^ GameApp2.speedFactor) & 0x8000000) != 0
							? -(int) ((long) -camSpinVel[c] * GameApp2.speedFactor >> 16)
							: (int) ((long) camSpinVel[c] * GameApp2.speedFactor >> 16);
				}
			}
		}
	}

	/**
	 * Chooses the line shown in shotMeterC. The first ball without extras gives the opponent's own
	 * opening line from bowlerTauntsCpu; early balls that pass the ballsInOver test get a random
	 * fielder taunt; otherwise a random bowlerTaunts line. Each random pick is kept in
	 * lastTauntIdx for pickBowlerTaunt.
	 */
	private static String pickBatterTaunt()
	{
		if (isDemoMode)
		{
			return "I'M BOWLING";
		}
		// Session.selectedIndex counts from 1, so opponent 1 maps to index 0.
		if (match.ballsBowled == 1 && match.extraCount == 0)
		{
			return bowlerTauntsCpu[Session.selectedIndex - 1];
		}
		// Same test as in pickBowlerTaunt: fewer than 6 balls with any ballsInOver, or fewer than
		// 16 with more than one.
		if ((match.ballsBowled < 6 && match.ballsInOver > 0) || (match.ballsBowled < 16 && match.ballsInOver > 1))
		{
			lastTauntIdx = CricketGame.randomBetween(0, fielderTaunts.length - 1);
			return fielderTaunts[lastTauntIdx];
		}
		int hi = bowlerTaunts.length - 1;
		int lo = 0;
		// For opponents 1 to 7 the range narrows from 0..11 to 3..8; from opponent 8 on, all
		// twelve lines can appear.
		if (Session.selectedIndex < 8)
		{
			hi -= 3;
			lo += 3;
		}
		lastTauntIdx = CricketGame.randomBetween(lo, hi);
		return bowlerTaunts[lastTauntIdx];
	}

	/**
	 * Chooses the reply shown in shotMeterB. It has to run after pickBatterTaunt for the same
	 * ball, because the fielder branch answers with fielderTauntsCpu at the index just stored;
	 * setupLevelCamera calls them in that order.
	 */
	private static String pickBowlerTaunt()
	{
		if (isDemoMode)
		{
			return "I'M BATTING";
		}
		if (match.ballsBowled == 1 && match.extraCount == 0)
		{
			return batterTauntsCpu[Session.selectedIndex - 1];
		}
		if ((match.ballsBowled < 6 && match.ballsInOver > 0) || (match.ballsBowled < 16 && match.ballsInOver > 1))
		{
			// lastTauntIdx was set by pickBatterTaunt's identical branch just before.
			return fielderTauntsCpu[lastTauntIdx];
		}
		int hi = batterTaunts.length - 1;
		int lo = 0;
		if (Session.selectedIndex < 8)
		{
			hi -= 3;
			lo += 3;
		}
		// When the stored index is 0 the reply is always the first batterTaunts line; with the
		// narrowed range for opponents below 8 the bowlerTaunts pick cannot produce that index.
		if (lastTauntIdx == 0)
		{
			return batterTaunts[0];
		}
		int tauntIdx = CricketGame.randomBetween(lo, hi);
		return batterTaunts[tauntIdx];
	}

	/**
	 * Takes a match state number and resets the animations, meters and captions for that state; in
	 * demo mode it also loads that state's tutorial text.
	 */
	public static void setupLevelCamera(int state)
	{
		// Clears held bit 0x10 so a key still down from the previous state cannot act at once in
		// the next, for example through state 0's advance check in update().
		keyState &= ~0x10;
		switch (state)
		{
		// New ball: bowler standing, batter on the swing set, taunts refreshed when the match
		// awaits input, both meters reset, the bowls-left caption built and any super-shot or
		// super-ball sparkles placed.
		case 0:
			bowlerFrame = 0;
			batterFrame = 0;
			camMode = 0;
			showHint = false;
			batterSet = 0;
			bowlState = 1;
			if (match.isAwaitingInput)
			{
				shotMeterC.clear();
				shotMeterC.addText(Canvas2.titleFont, pickBatterTaunt());
				shotMeterC.layout();
				shotMeterB.clear();
				shotMeterB.addText(Canvas2.titleFont, pickBowlerTaunt());
				shotMeterB.layout();
			}
			batPowerBar.reset();
			bowlPowerBar.reset();
			// The demo counts three balls. Example: ballsBowled 1 gives 3 - 1 + 1 = 3 BOWLS LEFT,
			// and ballsBowled 3 gives LAST BOWL!
			if (isDemoMode)
			{
				if (match.ballsBowled == 3)
				{
					bowlsLeftText = "LAST BOWL!";
				}
				else
				{
					bowlsLeftText = "" + (3 - match.ballsBowled + 1) + " BOWLS LEFT";
				}
			}
			else if (CricketGame.oversPerDifficulty[GameData.gameMode] == match.ballsBowled)
			{
				bowlsLeftText = "LAST BOWL!";
			}
			else
			{
				// Outside the demo the total comes from oversPerDifficulty for the game mode; with
				// 6 balls and ballsBowled 4 this reads 3 BOWLS LEFT.
				bowlsLeftText = "" + (CricketGame.oversPerDifficulty[GameData.gameMode] - match.ballsBowled + 1) + " BOWLS LEFT";
			}
			if (match.isBigHit)
			{
				initBallPath();
			}
			if (match.isWideMode)
			{
				initBatterSparks();
			}
			SoundManager.queueStop(1);
			break;
		// Run-up: may start the ground animals, zeroes the aim inertia and selects the bowler run
		// set (bowlState 0).
		case 3:
			// jumpTimer is tested, then decremented; spawnAmbient resets it to 6, so in single
			// player the animals start on every seventh entry into this state, beginning with the
			// first entry after setLevel.
			if (jumpTimer-- <= 0 && GameData.matchState == 0)
			{
				spawnAmbient();
			}
			ballSpinX = 0;
			ballSpinY = 0;
			bowlerFrame = 0;
			batterFrame = 0;
			batterHoldTime = 0;
			bowlState = 0;
			break;
		case 4:
			batterFrame = 0;
			batterHoldTime = 0;
			break;
		// The celebrate set (1) is used only for a good shot, meaning shotCount above 4, bonusRuns
		// above 5 or a big hit, and only when that side has a celebrate animation.
		case 7:
			if (match.shotCount <= 4 && match.bonusRuns <= 5 && !match.isBigHit || batterAnims[match.batterScore][1] == null)
			{
				break;
			}
			batterSet = 1;
			if (match.isPlayerBatting)
			{
				batterFrame = 0;
				break;
			}
			// Frame 1 of the celebrate set is used for a combined score above 12, where that side's
			// set has one (the computer's has a single frame).
			batterFrame = match.shotCount + match.bonusRuns > 12 && batterFrameOffsets[match.batterScore][1].length > 1 ? 1 : 0;
			break;
		default:
			break;
		}
		if (isDemoMode)
		{
			showTutorialText(state);
		}
	}

	/**
	 * Per-frame logic. Every movement step is scaled by GameApp2.speedFactor (fixed-point time) or
	 * deltaMs.
	 */
	public final void update()
	{
		blinkAccum += GameApp2.deltaTime;
		// Subtracting the period keeps the overshoot. Example: 520 ms accumulated with a 500 ms
		// period flips blinkOn and leaves 20.
		if (blinkAccum > blinkPeriod)
		{
			blinkOn = !blinkOn;
			blinkAccum -= blinkPeriod;
		}
		// Halves the global speedFactor itself, so the rest of this frame, match.updateState()
		// included, runs at half speed while the demo ball is in state 4.
		if (isDemoMode && match.state == 4)
		{
			GameApp2.speedFactor >>= 1;
		}
		// Frozen frames: waiting on tutorial text before state 9, the bonus-objects screen, or
		// pause; only idleTime advances and match.updateState() is not called.
		if (tutorialWait && match.state < 9 || showTutorial || paused)
		{
			idleTime += GameApp2.speedFactor;
			return;
		}
		int dt = GameApp2.speedFactor;
		// The sky scrolls 5 pixels per unit of speedFactor and wraps within 0..screenWidth in
		// 16.16.
		skyOffset += (int) (dt * 327680L >> 16);
		while (skyOffset < 0)
		{
			skyOffset += (screenWidth << 16) + 1;
		}
		while (skyOffset > screenWidth << 16)
		{
			skyOffset -= (screenWidth << 16) + 1;
		}
		updateAmbient();
		// In states 2 to 4 the batter moves: wobble and trajectoryShift, each kept in 0..1.0,
		// place the batter on the pitch.
		if (match.state >= 2 && match.state < 5)
		{
			// Base speeds: 0.5 per unit sideways and 2.0 per unit along the pitch.
			int stepX = (int) (dt * 32768L >> 16);
			int stepY = (int) (dt * 131072L >> 16);
			// Computer side: eases wobble and trajectoryShift toward batAngleX and batAngleY.
			// Speed scales with the square of difficultyWeights[7] / 100, and the sideways step is
			// then doubled by versionFixed. Example: weight 80 gives 0.8, squared 0.64, so 0.64
			// per unit sideways and 1.28 along the pitch.
			if (match.isPlayerBatting)
			{
				int skill = (CricketGame.difficultyWeights[7] < 0 ? -(-CricketGame.difficultyWeights[7] << 16) : CricketGame.difficultyWeights[7] << 16) / 100;
				int skillSquared = (int) ((long) skill * skill >> 16);
				int scaled = ((stepX ^ skillSquared) & 0x8000000) != 0 ? -(int) ((long) -stepX * skillSquared >> 16)
						: (int) ((long) stepX * skillSquared >> 16);
				int aiStepX = ((scaled ^ versionFixed) & 0x8000000) != 0 ? -(int) ((long) -scaled * versionFixed >> 16)
						: (int) ((long) scaled * versionFixed >> 16);
				int aiStepY = ((stepY ^ skillSquared) & 0x8000000) != 0 ? -(int) ((long) -stepY * skillSquared >> 16) : (int) ((long) stepY * skillSquared >> 16);
				// Snaps to the target once it is within one step, so the value does not overshoot
				// back and forth.
				if ((match.batAngleX - match.wobble < 0 ? -(match.batAngleX - match.wobble) : match.batAngleX - match.wobble) < aiStepX)
				{
					match.wobble = match.batAngleX;
				}
				if (match.batAngleX < match.wobble)
				{
					match.wobble -= aiStepX;
				}
				if (match.batAngleX > match.wobble)
				{
					match.wobble += aiStepX;
				}
				if ((match.batAngleY - match.trajectoryShift < 0 ? -(match.batAngleY - match.trajectoryShift) : match.batAngleY - match.trajectoryShift) < aiStepY)
				{
					match.trajectoryShift = match.batAngleY;
				}
				if (match.batAngleY < match.trajectoryShift)
				{
					match.trajectoryShift -= aiStepY;
				}
				if (match.batAngleY > match.trajectoryShift)
				{
					match.trajectoryShift += aiStepY;
				}
			}
			else if (batPowerBar.mode == 0 && match.controlMode == 0)
			{
				// Human input: bits 2 and 4 move wobble and bits 1 and 8 move trajectoryShift,
				// accepted only while the bat power bar has not started.
				if ((keyState & 2) != 0)
				{
					match.wobble -= stepX;
				}
				if ((keyState & 4) != 0)
				{
					match.wobble += stepX;
				}
				if ((keyState & 1) != 0)
				{
					match.trajectoryShift -= stepY;
				}
				if ((keyState & 8) != 0)
				{
					match.trajectoryShift += stepY;
				}
				// A networked game sends the new values as messages 2 and 3 whenever any of the
				// four direction bits is held.
				if (GameData.matchState != 0 && (keyState & 0xf) != 0)
				{
					GameData.sendValue(2, match.wobble);
					GameData.sendValue(3, match.trajectoryShift);
				}
			}
			// Both values are clamped to 0..1.0, whichever side moved them.
			match.wobble = match.wobble < 0 ? 0 : match.wobble > 65536 ? 65536 : match.wobble;
			match.trajectoryShift = match.trajectoryShift < 0 ? 0 : match.trajectoryShift > 65536 ? 65536 : match.trajectoryShift;
			// Batter position: wobble 0.5 sits on the release line, while 0 and 1.0 shift it by
			// half of sideRange to either side; trajectoryShift moves it along y by (shift - 0.5)
			// times shortDistance. Example: shift 0.75 moves it a quarter of shortDistance.
			match.ballPosition[0] = CricketGame.releasePoint[0] + ((((32768 - match.wobble) ^ CricketGame.sideRange) & 0x8000000) != 0
					? -(int) ((long) -(32768 - match.wobble) * CricketGame.sideRange >> 16) : (int) ((long) (32768 - match.wobble) * CricketGame.sideRange >> 16));
			match.ballPosition[1] = CricketGame.releasePoint[1] + ((((match.trajectoryShift - 32768) ^ CricketGame.shortDistance) & 0x8000000) != 0
					? -(int) ((long) -(match.trajectoryShift - 32768) * CricketGame.shortDistance >> 16) : (int) ((long) (match.trajectoryShift - 32768) * CricketGame.shortDistance >> 16));
			// The bat meter always shows how far the ball has travelled from the release point.
			batPowerBar.current = match.ballPos[1] - CricketGame.releasePoint[1];
		}
		switch (match.state)
		{
		// Fire after 1.0 of state time starts the ball, provided CricketGame.isPlayable() allows
		// it.
		case 0:
			if ((keyState & 0x10) != 0 && match.stateTime > 65536 && CricketGame.isPlayable())
			{
				match.setState(2);
			}
			break;
		case 2:
			// Bowling meter: batAngle sweeps between 0 and 1.0 at aimSpin and reverses at each
			// end. Example: 0.9 plus a step of 0.15 gives 1.05, clamped to 1.0 with aimSpin turned
			// negative.
			if (match.controlMode == 1)
			{
				aimTimer -= dt;
				match.batAngle += ((aimSpin ^ dt) & 0x8000000) != 0 ? -(int) ((long) -aimSpin * dt >> 16)
						: (int) ((long) aimSpin * dt >> 16);
				if (match.batAngle > 65536)
				{
					aimSpin = -(aimSpin < 0 ? -aimSpin : aimSpin);
					match.batAngle = 65536;
				}
				if (match.batAngle < 0)
				{
					aimSpin = aimSpin < 0 ? -aimSpin : aimSpin;
					match.batAngle = 0;
				}
				bowlPowerBar.setStart(0);
				bowlPowerBar.setEnd(match.batAngle);
				// Fire locks the value in and moves to state 3; a networked game sends it as
				// message 6.
				if ((keyState & 0x10) != 0 && !match.isPlayerBowling)
				{
					match.setState(3);
					if (GameData.matchState != 0)
					{
						GameData.sendValue(6, match.batAngle);
					}
				}
			}
			break;
		case 3:
			// Run-up frames from frameIndex(40): values below 32 cycle frames 0..7, higher ones
			// cycle 8..15. Example: 35 gives 8 + 3 = 11.
			if (bowlState == 0)
			{
				bowlerFrame = match.frameIndex(40);
				if (bowlerFrame < 32)
				{
					bowlerFrame &= 7;
				}
				else
				{
					bowlerFrame = 8 + (bowlerFrame & 7);
				}
			}
			else
			{
				bowlerFrame = 0;
			}
			// During the first eight run-up frames the bowler's aim point is steered with inertia:
			// speed decays toward zero by 2.0 per unit and each held direction adds 4.0 per unit.
			// aimAngle and batPower are clamped to 0..1.0 and sent as messages 4 and 5 in a
			// networked game.
			if (match.controlMode == 1 && bowlerFrame < 8)
			{
				int accel = (int) (262144L * dt >> 16);
				int drag = (int) (131072L * dt >> 16);
				if ((ballSpinX < 0 ? -ballSpinX : ballSpinX) < drag)
				{
					ballSpinX = 0;
				}
				else
				{
					ballSpinX -= (ballSpinX > 0 ? 1 : ballSpinX < 0 ? -1 : 0) * drag;
				}
				if ((ballSpinY < 0 ? -ballSpinY : ballSpinY) < drag)
				{
					ballSpinY = 0;
				}
				else
				{
					ballSpinY -= (ballSpinY > 0 ? 1 : ballSpinY < 0 ? -1 : 0) * drag;
				}
				if ((keyState & 2) != 0)
				{
					ballSpinX += accel;
				}
				if ((keyState & 4) != 0)
				{
					ballSpinX -= accel;
				}
				if ((keyState & 1) != 0)
				{
					ballSpinY += accel;
				}
				if ((keyState & 8) != 0)
				{
					ballSpinY -= accel;
				}
				int moveX = ((ballSpinX ^ dt) & 0x8000000) != 0 ? -(int) ((long) -ballSpinX * dt >> 16) : (int) ((long) ballSpinX * dt >> 16);
				match.aimAngle = match.aimAngle + moveX < 0 ? 0 : match.aimAngle + moveX > 65536 ? 65536 : match.aimAngle + moveX;
				int moveY = ((ballSpinY ^ dt) & 0x8000000) != 0 ? -(int) ((long) -ballSpinY * dt >> 16) : (int) ((long) ballSpinY * dt >> 16);
				match.batPower = match.batPower + moveY < 0 ? 0 : match.batPower + moveY > 65536 ? 65536 : match.batPower + moveY;
				if (GameData.matchState != 0 && (keyState & 0xf) != 0)
				{
					GameData.sendValue(4, match.aimAngle);
					GameData.sendValue(5, match.batPower);
				}
			}
			// For the computer bowler, aimAngle and batPower ease toward fieldX and fieldY at 0.5
			// per unit, snapping once within a step.
			if (match.isPlayerBowling)
			{
				int step = (int) (32768L * dt >> 16);
				if ((match.aimAngle - match.fieldX < 0 ? -(match.aimAngle - match.fieldX) : match.aimAngle - match.fieldX) < step)
				{
					match.aimAngle = match.fieldX;
				}
				if ((match.batPower - match.fieldY < 0 ? -(match.batPower - match.fieldY) : match.batPower - match.fieldY) < step)
				{
					match.batPower = match.fieldY;
				}
				if (match.aimAngle < match.fieldX)
				{
					match.aimAngle += step;
				}
				if (match.aimAngle > match.fieldX)
				{
					match.aimAngle -= step;
				}
				if (match.batPower < match.fieldY)
				{
					match.batPower += step;
				}
				if (match.batPower > match.fieldY)
				{
					match.batPower -= step;
				}
				match.aimAngle = match.aimAngle < 0 ? 0 : match.aimAngle > 65536 ? 65536 : match.aimAngle;
				match.batPower = match.batPower < 0 ? 0 : match.batPower > 65536 ? 65536 : match.batPower;
			}
			break;
		case 4:
			// The swing starts in the last 0.125 of the state. The frame is batterHoldTime / 0.25
			// times the frame count, floored and held within 1..count-1. Example: count 6 after
			// 0.125 gives 0.5 x 6 = frame 3.
			if ((batterFrame > 0 || match.isPlayerBatting || GameData.matchState != 0 && match.controlMode == 1) && match.stateTime >= match.stateDuration - 8192)
			{
				batterHoldTime += GameApp2.speedFactor;
				if (batterAnims[match.batterScore][batterSet] != null)
				{
					int count = batterAnims[match.batterScore][batterSet].count;
					int countFixed = count < 0 ? -(-count << 16) : count << 16;
					batterFrame = (int) (((long) batterHoldTime << 16) / 16384L);
					batterFrame = ((batterFrame ^ countFixed) & 0x8000000) != 0
							? -(int) ((long) -batterFrame * countFixed >> 16)
							: (int) ((long) batterFrame * countFixed >> 16);
					batterFrame = batterFrame < 0 ? -(-batterFrame >> 16) : batterFrame >> 16;
					batterFrame = batterFrame < 1 ? 1 : batterFrame > count - 1 ? count - 1 : batterFrame;
				}
			}
			// Demo batting: the bat meter starts at 5.0 and then follows the ball once it has
			// travelled farther than that.
			if (isDemoMode)
			{
				if (batPowerBar.mode == 0)
				{
					batPowerBar.setStart(327680);
				}
				if (match.ballPos[1] - CricketGame.releasePoint[1] > 327680)
				{
					batPowerBar.current = match.ballPos[1] - CricketGame.releasePoint[1];
				}
			}
			break;
		case 5:
		// After the hit: the bails fly, the swing finishes on set 0 while other sets show frame 0,
		// the impact sprite runs at 15 frames per unit and ends at -1, and the side-run bowler
		// sets loop at 16 frames per unit.
		case 6:
			updateCamera();
			if (batterFrame > 0 || match.isPlayerBatting || GameData.matchState != 0 && match.controlMode == 1)
			{
				batterHoldTime += GameApp2.speedFactor;
				if (batterSet == 0 && batterAnims[match.batterScore][batterSet] != null)
				{
					int count = batterAnims[match.batterScore][batterSet].count;
					int countFixed = count < 0 ? -(-count << 16) : count << 16;
					batterFrame = (int) (((long) batterHoldTime << 16) / 16384L);
					batterFrame = ((batterFrame ^ countFixed) & 0x8000000) != 0
							? -(int) ((long) -batterFrame * countFixed >> 16)
							: (int) ((long) batterFrame * countFixed >> 16);
					batterFrame = batterFrame < 0 ? -(-batterFrame >> 16) : batterFrame >> 16;
					batterFrame = batterFrame < 1 ? 1 : batterFrame > count - 1 ? count - 1 : batterFrame;
				}
				else
				{
					batterFrame = 0;
				}
			}
			if (impactSprite != null)
			{
				impactFrame = match.stateTime * 15;
				impactFrame = impactFrame < 0 ? -(-impactFrame >> 16) : impactFrame >> 16;
				impactFrame = impactFrame < 0 ? 0 : impactFrame > impactSprite.count ? impactSprite.count : impactFrame;
				if (impactFrame == impactSprite.count)
				{
					impactFrame = -1;
				}
			}
			if (bowlerAnims[match.bowlerScore][bowlState] != null && (bowlState == 2 || bowlState == 3))
			{
				bowlerFrame = match.stateTime * 16;
				bowlerFrame = bowlerFrame < 0 ? -(-bowlerFrame >> 16) : bowlerFrame >> 16;
				// Masking by count - 1 cycles the frames; for a four-frame set, 0.3 of state time
				// gives 4.8, so 4 & 3 = frame 0.
				bowlerFrame &= bowlerAnims[match.bowlerScore][bowlState].count - 1;
			}
			break;
		case 7:
			updateCamera();
			// Fire moves to the next ball at state 0 unless input is locked.
			if ((keyState & 0x10) != 0 && !inputLocked)
			{
				match.setState(0);
			}
			break;
		case 8:
			updateCamera();
			if ((keyState & 0x10) != 0)
			{
				match.setState(0);
			}
			break;
		case 9:
		// Tutorial screens 9 to 13 advance one at a time as soon as a key clears tutorialWait; 14
		// ends them at state 0.
		case 10:
		case 11:
		case 12:
		case 13:
			if (!tutorialWait)
			{
				match.setState(match.state + 1);
			}
			break;
		case 14:
			if (!tutorialWait)
			{
				match.setState(0);
			}
			break;
		default:
			break;
		}
		// Match logic runs after input, so it sees this frame's changes.
		match.updateState();
		// Networked games flush pending messages every frame.
		if (GameData.matchState != 0)
		{
			Storage.flush();
		}
	}

	/**
	 * Installs the main camera: eye cameraDefault looking at (0, 4, 0) with up z, near 3, far 16,
	 * field of view 33 and aspect 0.8, and marks levelLoaded false.
	 */
	private static void initCameraValues()
	{
		levelLoaded = false;
		int[] target = {0, FixedPoint.stringToFP("4"), 0};
		int near = 196608;
		int far = 1048576;
		int fov = FixedPoint.stringToFP("33");
		int aspect = FixedPoint.stringToFP("0.8");
		Transform.lookAt(cameraDefault, target, unitOffset, near, far, fov, aspect);
	}

	/**
	 * Installs the overview camera for the current level and records its eye in cameraOffset.
	 * Levels 1, 3 and 4 use fixed eyes with explicit axis rows passed to setAxes; any other level
	 * looks from (0, -30, 15) at (0, -7, 0). Sets levelLoaded so callers install it only once.
	 */
	private static void setupReplayCamera()
	{
		levelLoaded = true;
		int near = 196608;
		int far = 1572864;
		int aspect = FixedPoint.stringToFP("0.8");
		int[][] view = new int[4][4];
		int[][] projection = new int[4][4];
		switch (level)
		{
		case 1:
			{
				int fov = FixedPoint.stringToFP("45.0");
				int[] eye;
				cameraOffset = eye = new int[]{FixedPoint.stringToFP("10.642"), FixedPoint.stringToFP("-19.352"), FixedPoint.stringToFP("37.562")};
				Transform.setAxes(view, eye, new int[]{FixedPoint.stringToFP("-0.7674"), FixedPoint.stringToFP("-0.6353"), FixedPoint.stringToFP(" 0.0868")},
						new int[]{FixedPoint.stringToFP("-0.5932"), FixedPoint.stringToFP(" 0.7548"), FixedPoint.stringToFP(" 0.2799")},
						new int[]{FixedPoint.stringToFP("-0.2434"), FixedPoint.stringToFP(" 0.1633"), FixedPoint.stringToFP("-0.9561")});
				Transform.perspective(projection, near, far, fov, aspect);
				Transform.setView(view, projection, eye);
				return;
			}
		case 3:
			{
				int[] eye;
				cameraOffset = eye = new int[]{FixedPoint.stringToFP("-20.987"), FixedPoint.stringToFP("-29.561"), FixedPoint.stringToFP("12.219")};
				int fov = FixedPoint.stringToFP("45");
				Transform.setAxes(view, eye, new int[]{FixedPoint.stringToFP("-0.5987"), FixedPoint.stringToFP(" 0.8010"), FixedPoint.stringToFP("-0.0000")},
						new int[]{FixedPoint.stringToFP(" 0.4479"), FixedPoint.stringToFP(" 0.3348"), FixedPoint.stringToFP(" 0.8290")},
						new int[]{FixedPoint.stringToFP(" 0.6641"), FixedPoint.stringToFP(" 0.4963"), FixedPoint.stringToFP("-0.5592")});
				Transform.perspective(projection, near, far, fov, aspect);
				Transform.setView(view, projection, eye);
				return;
			}
		case 4:
			{
				int[] eye;
				cameraOffset = eye = new int[]{FixedPoint.stringToFP("8.345"), FixedPoint.stringToFP("-46.771"), FixedPoint.stringToFP("17.506")};
				int fov = FixedPoint.stringToFP("55");
				Transform.setAxes(view, eye, new int[]{FixedPoint.stringToFP("-0.9183"), FixedPoint.stringToFP("-0.3955"), FixedPoint.stringToFP(" 0.0140")},
						new int[]{FixedPoint.stringToFP("-0.1846"), FixedPoint.stringToFP(" 0.4592"), FixedPoint.stringToFP(" 0.8689")},
						new int[]{FixedPoint.stringToFP("-0.3501"), FixedPoint.stringToFP(" 0.7954"), FixedPoint.stringToFP("-0.4947")});
				Transform.perspective(projection, near, far, fov, aspect);
				Transform.setView(view, projection, eye);
				return;
			}
		default:
			{
				int fov = FixedPoint.stringToFP("52.0");
				int[] target = {FixedPoint.stringToFP("0"), FixedPoint.stringToFP("-7"), FixedPoint.stringToFP("0")};
				cameraOffset = new int[]{FixedPoint.stringToFP("0"), FixedPoint.stringToFP("-30"), FixedPoint.stringToFP("15")};
				Transform.lookAt(cameraOffset, target, unitOffset, near, far, fov, aspect);
				return;
			}
		}
	}

	/**
	 * Moves the replay camera along a path driven by t and aims it at the ball sampled from the
	 * trail. x and y come from sinLut of t x 32, x with its argument shifted by 4194304; the
	 * height starts at 2.0 and rises by four times |x| before x is scaled by 3 and y by 6 about
	 * the midpoint of stumps and crease.
	 */
	private void updateReplayCamera(int t)
	{
		levelLoaded = true;
		cameraPos[0] = FixedPoint.sinLut((((t ^ 0x200000) & 0x8000000) != 0 ? -(int) (-t * 2097152L >> 16) : (int) (t * 2097152L >> 16))
				+ 4194304);
		cameraPos[1] = FixedPoint.sinLut(((t ^ 0x200000) & 0x8000000) != 0 ? -(int) (-t * 2097152L >> 16) : (int) (t * 2097152L >> 16));
		cameraPos[2] = 131072;
		cameraPos[2] += (cameraPos[0] < 0 ? -cameraPos[0] : cameraPos[0]) * 4;
		cameraPos[0] = ((cameraPos[0] ^ 0x30000) & 0x8000000) != 0 ? -(int) (-cameraPos[0] * 196608L >> 16)
				: (int) (cameraPos[0] * 196608L >> 16);
		cameraPos[1] = (((cameraPos[1] ^ 0x60000) & 0x8000000) != 0 ? -(int) (-cameraPos[1] * 393216L >> 16)
				: (int) (cameraPos[1] * 393216L >> 16)) + (CricketGame.stumpTarget[1] + CricketGame.creasePoint[1]) / 2;
		int near = 65536;
		int far = 1572864;
		int fov = FixedPoint.stringToFP("47.41");
		int aspect = FixedPoint.stringToFP("0.8");
		// Replay progress is stateTime / 8.0, kept within 0..1.0; stateTime 4.0 gives 0.5.
		int progress = (int) (((long) match.stateTime << 16) / 524288L);
		while (progress < 0)
		{
			progress += 65537;
		}
		while (progress > 65536)
		{
			progress -= 65537;
		}
		sampleTrajectory(progress);
		// The look target follows the ball until the last trail segment, then stays on its final
		// ground position at height 1.0.
		if (sampleIndex < match.lastTrail - 1)
		{
			cameraTarget[0] = match.ballPos[0];
			cameraTarget[1] = match.ballPos[1];
			cameraTarget[2] = 65536;
		}
		cameraDelta[0] = match.ballPos[0] - cameraPos[0];
		cameraDelta[1] = match.ballPos[1] - cameraPos[1];
		cameraDelta[2] = match.ballPos[2] - cameraPos[2];
		int length = VecMath.norm3d(cameraDelta, cameraDelta);
		// The allowed camera distance shrinks from 16.0 at the start to 8.0 at the end, 12.0 at
		// progress 0.5; when norm3d reports a larger distance, the eye moves along cameraDelta by
		// the excess.
		int maxDistance = (((65536 - progress ^ 0x80000) & 0x8000000) != 0 ? -(int) ((-65536 - progress) * 524288L >> 16)
				: (int) ((65536 - progress) * 524288L >> 16)) + 524288;
		if (length > maxDistance)
		{
			cameraPos[0] = cameraPos[0] + (((cameraDelta[0] ^ length - maxDistance) & 0x8000000) != 0 ? -(int) ((long) -cameraDelta[0] * (length - maxDistance) >> 16)
					: (int) ((long) cameraDelta[0] * (length - maxDistance) >> 16));
			cameraPos[1] = cameraPos[1] + (((cameraDelta[1] ^ length - maxDistance) & 0x8000000) != 0 ? -(int) ((long) -cameraDelta[1] * (length - maxDistance) >> 16)
					: (int) ((long) cameraDelta[1] * (length - maxDistance) >> 16));
			cameraPos[2] = cameraPos[2] + (((cameraDelta[2] ^ length - maxDistance) & 0x8000000) != 0 ? -(int) ((long) -cameraDelta[2] * (length - maxDistance) >> 16)
					: (int) ((long) cameraDelta[2] * (length - maxDistance) >> 16));
		}
		Transform.lookAt(cameraPos, cameraTarget, unitOffset, near, far, fov, aspect);
	}

	// Places the ball at fraction t (0..1 fixed point) along the recorded trajectory.
	private void sampleTrajectory(int t)
	{
		// trailIndex - 1 segments span t, and scaled is clamped to trailIndex - 2 so index + 1
		// stays inside the trail. Example: trailIndex 5 and t 0.5 give 2.0, index 2 with fraction
		// 0, so the ball sits exactly on trail point 2; t 1.0 gives 4.0, clamped to 3.0, trail
		// point 3.
		int lastFixed = match.trailIndex - 1 < 0 ? -(-(match.trailIndex - 1) << 16) : match.trailIndex - 1 << 16;
		int maxFixed = match.trailIndex - 2 < 0 ? -(-(match.trailIndex - 2) << 16) : match.trailIndex - 2 << 16;
		int scaled = ((t ^ lastFixed) & 0x8000000) != 0 ? -(int) ((long) -t * lastFixed >> 16) : (int) ((long) t * lastFixed >> 16);
		int clamped = scaled < 0 ? 0 : scaled > maxFixed ? maxFixed : scaled;
		int fraction = clamped < 0 ? -clamped & 0xffff : clamped & 0xffff;
		int index = clamped < 0 ? -(-clamped >> 16) : clamped >> 16;
		sampleIndex = index;
		// Each axis interpolates linearly between the two trail points by the 16-bit fraction.
		match.ballPos[0] = match.ballTrail[index][0] + (((match.ballTrail[index + 1][0] - match.ballTrail[index][0] ^ fraction) & 0x8000000) != 0
				? -(int) ((long) -(match.ballTrail[index + 1][0] - match.ballTrail[index][0]) * fraction >> 16)
				: (int) ((long) (match.ballTrail[index + 1][0] - match.ballTrail[index][0]) * fraction >> 16));
		match.ballPos[1] = match.ballTrail[index][1] + (((match.ballTrail[index + 1][1] - match.ballTrail[index][1] ^ fraction) & 0x8000000) != 0
				? -(int) ((long) -(match.ballTrail[index + 1][1] - match.ballTrail[index][1]) * fraction >> 16)
				: (int) ((long) (match.ballTrail[index + 1][1] - match.ballTrail[index][1]) * fraction >> 16));
		match.ballPos[2] = match.ballTrail[index][2] + (((match.ballTrail[index + 1][2] - match.ballTrail[index][2] ^ fraction) & 0x8000000) != 0
				? -(int) ((long) -(match.ballTrail[index + 1][2] - match.ballTrail[index][2]) * fraction >> 16)
				: (int) ((long) (match.ballTrail[index + 1][2] - match.ballTrail[index][2]) * fraction >> 16));
	}

	/**
	 * Maps aimAngle 0..1.0 to x from -halfWidth / 2 to +halfWidth / 2 and batPower 0..1.0 to y up
	 * to quarterDepth back from stumpTarget, then projects the point into cameraScreen. Example:
	 * aimAngle 0.75 gives x = 0.25 x halfWidth.
	 */
	private static void computeAimPoint()
	{
		match.targetPosition[0] = ((match.aimAngle - 32768 ^ CricketGame.halfWidth) & 0x8000000) != 0 ? -(int) ((long) -(match.aimAngle - 32768) * CricketGame.halfWidth >> 16)
				: (int) ((long) (match.aimAngle - 32768) * CricketGame.halfWidth >> 16);
		match.targetPosition[1] = CricketGame.stumpTarget[1] - (((match.batPower ^ CricketGame.quarterDepth) & 0x8000000) != 0 ? -(int) ((long) -match.batPower * CricketGame.quarterDepth >> 16)
				: (int) ((long) match.batPower * CricketGame.quarterDepth >> 16));
		Transform.project(cameraScreen, match.targetPosition);
	}

	private final void drawPowerBars(Graphics graphics)
	{
		// Meters appear only in play (states up to 7) with input unlocked: the bowling meter from
		// state 2 when bowling, the bat meter from state 3 when batting.
		if (match.state <= 7 && !inputLocked)
		{
			if (match.controlMode == 1 && match.state >= 2)
			{
				bowlPowerBar.paintWithMarker(graphics);
			}
			if (match.controlMode == 0 && match.state >= 3)
			{
				batPowerBar.paint(graphics);
			}
		}
		// The super-shot gauge at the bottom left is hidden in game mode 3 and in tutorial states
		// 9 to 11; state 12 points at it.
		if ((match.state >= 12 || match.state <= 8) && GameData.gameMode != 3)
		{
			int barY = screenHeight - 4 - ssBarSprite.regions[0].height;
			int fillY = barY + 13;
			if (match.state == 12)
			{
				drawPointer(graphics, 4 + (ssBarSprite.regions[0].width >> 1), barY + (ssBarSprite.regions[0].height >> 1));
			}
			ssBarSprite.draw(graphics, 0, 4, barY);
			if (match.momentum == 10 && blinkOn)
			{
				ssBarSprite.draw(graphics, 2, 26, fillY);
			}
			else
			{
				// The fill is clipped to momentum tenths of its width. Example: momentum 4 with a
				// 50-pixel fill shows 20 pixels; at 10 the full frame blinks instead.
				int[] clip = {26, fillY, ssBarSprite.regions[1].width * match.momentum / 10, ssBarSprite.regions[1].height};
				ssBarSprite.drawClipped(graphics, 1, 26, fillY, clip);
			}
		}
		// The super-ball gauge at the top left fills from pressure the same way and stays hidden
		// until tutorial state 13 points at it.
		if ((match.state >= 13 || match.state <= 8) && GameData.gameMode != 3)
		{
			if (match.state == 13)
			{
				drawPointer(graphics, 4 + (sbBarSprite.regions[0].width >> 1), 4 + (sbBarSprite.regions[0].height >> 1));
			}
			sbBarSprite.draw(graphics, 0, 4, 4);
			if (match.pressure == 10 && blinkOn)
			{
				sbBarSprite.draw(graphics, 2, 26, 9);
				return;
			}
			int[] clip = {26, 9, sbBarSprite.regions[1].width * match.pressure / 10, sbBarSprite.regions[1].height};
			sbBarSprite.drawClipped(graphics, 1, 26, 9, clip);
		}
	}

	/**
	 * Final screen: in game mode 3 with ballsInOver 2 it reads STAGE CLEARED; otherwise side 0's
	 * total at least equal to side 1's counts as a win, so a tie shows YOU WIN. Picture region 1
	 * goes with success and region 0 with defeat, each centred above its text.
	 */
	private static void drawResult(Graphics graphics)
	{
		int loseHeight = GameData.freddieImage != null ? GameData.freddieImage.regions[0].height : 0;
		int winHeight = GameData.freddieImage != null ? GameData.freddieImage.regions[1].height : 0;
		if (GameData.gameMode == 3 && match.ballsInOver == 2)
		{
			if (GameData.freddieImage != null)
			{
				GameData.freddieImage.draw(graphics, 1, screenWidth - GameData.freddieImage.regions[1].width >> 1, screenHeight - gameTextFont.getLineHeight() - winHeight >> 1);
			}
			drawCentered(graphics, gameTextFont, "STAGE", screenHeight + winHeight >> 1);
			drawCentered(graphics, gameTextFont, "CLEARED", gameTextFont.getLineHeight() + (screenHeight + winHeight >> 1));
			return;
		}
		if (GameData.gameMode != 3 && match.runTotals[0] >= match.runTotals[1])
		{
			if (GameData.freddieImage != null)
			{
				GameData.freddieImage.draw(graphics, 1, screenWidth - GameData.freddieImage.regions[1].width >> 1, screenHeight - gameTextFont.getLineHeight() - winHeight >> 1);
			}
			drawCentered(graphics, gameTextFont, "YOU WIN", screenHeight + winHeight >> 1);
			return;
		}
		if (GameData.freddieImage != null)
		{
			GameData.freddieImage.draw(graphics, 0, screenWidth - GameData.freddieImage.regions[0].width >> 1, screenHeight - gameTextFont.getLineHeight() - loseHeight >> 1);
		}
		drawCentered(graphics, gameTextFont, "YOU LOSE", screenHeight + loseHeight >> 1);
	}

	/**
	 * Builds the result text: the caption, then a BONUS line (MEGA when fielderHitDone) for
	 * positive bonusRuns, then SUPERSHOT BONUS! for a big hit. When shotCount is 0 the caption is
	 * dropped so the first bonus line leads without a blank line. Example: shotCount 0 and
	 * bonusRuns 3 give just BONUS: +3.
	 */
	public static void showScoreText(String text)
	{
		BitmapFont font = gameTextFont;
		// Shot states 3 and 4 use the smaller body font.
		if (match.shotState == 3 || match.shotState == 4)
		{
			font = Canvas2.bodyFont;
		}
		bonusText.alignFlags = 3;
		bonusText.rowHeight = gameTextFont.getLineHeight() * 5 / 4;
		bonusText.clear();
		bonusText.addText(font, text);
		String prefix = "\n";
		if (match.bonusRuns > 0)
		{
			if (match.shotCount == 0)
			{
				bonusText.clear();
				prefix = "";
			}
			bonusText.addText(font, prefix + (match.fielderHitDone ? "MEGA" : "") + "BONUS: " + "+" + match.bonusRuns);
			prefix = "\n";
		}
		if (match.isBigHit)
		{
			if (match.shotCount == 0 && match.bonusRuns == 0)
			{
				bonusText.clear();
				prefix = "";
			}
			bonusText.addText(font, prefix + "SUPERSHOT BONUS!");
		}
		bonusText.layout();
	}

	/**
	 * Moves the block so its y is the given y minus half the screen height, then paints it;
	 * drawHud passes the middle of the screen and drawReplay an eighth of the way down.
	 */
	private static void drawScoreText(Graphics graphics, int y)
	{
		bonusText.bounds.y = y - (screenHeight >> 1);
		bonusText.paint(graphics);
	}

	/**
	 * Shot state 1 shows HOWZAT! in the large font; otherwise DROPPED! when isOutFlag is set, else
	 * CATCH..., centred vertically.
	 */
	private static void drawCatchText(Graphics graphics)
	{
		if (match.shotState == 1)
		{
			drawCentered(graphics, gameTextFont, "HOWZAT!", screenHeight - gameTextFont.getLineHeight() >> 1);
			return;
		}
		drawCentered(graphics, Canvas2.bodyFont, match.isOutFlag ? "DROPPED!" : "CATCH...", screenHeight - Canvas2.bodyFont.getLineHeight() >> 1);
	}

	/**
	 * The controlled side's runs pick the label: 120 runs gives 120 / 50 - 1 = 1, showing 100.
	 * Under 50 gives -1 and 400 or more gives 7 or above, and nothing is drawn.
	 */
	private static void drawMilestone(Graphics graphics)
	{
		int index;
		if ((index = match.runTotals[match.controlMode] / 50 - 1) < bonusLabels.length && index >= 0)
		{
			drawCentered(graphics, gameTextFont, bonusLabels[index], (screenHeight * 3 >> 2) - (gameTextFont.getLineHeight() >> 1));
		}
	}

	/**
	 * Starts the object-hit effect at the ball's current position, height included.
	 */
	public final void spawnHitEffect()
	{
		hitOrigin[0] = match.ballPos[0];
		hitOrigin[1] = match.ballPos[1];
		hitOrigin[2] = match.ballPos[2];
		hitAge = 0;
	}

	/**
	 * Advances by real milliseconds at one frame per 128 ms and goes idle at -1 after the last
	 * frame. Example: 300 ms gives frame 2.
	 */
	private void drawHitEffect(Graphics graphics)
	{
		if (hitAge > -1)
		{
			hitAge += GameApp2.deltaTime;
			int frame;
			if ((frame = hitAge >> 7) < hitObjectSprite.count)
			{
				Transform.project(tmpScreen, hitOrigin);
				hitObjectSprite.draw(graphics, frame, (tmpScreen[0] < 0 ? -(-tmpScreen[0] >> 16) : tmpScreen[0] >> 16) - (hitObjectSprite.regions[0].width >> 1),
						(tmpScreen[1] < 0 ? -(-tmpScreen[1] >> 16) : tmpScreen[1] >> 16) - (hitObjectSprite.regions[0].height >> 1));
				return;
			}
			hitAge = -1;
		}
	}

	/**
	 * Starts dust on the ground under the ball (z 0).
	 */
	public final void spawnDust()
	{
		dustOrigin[0] = match.ballPos[0];
		dustOrigin[1] = match.ballPos[1];
		dustOrigin[2] = 0;
		dustAge = 0;
	}

	/**
	 * Dust frames last 256 ms each.
	 */
	private void drawDust(Graphics graphics)
	{
		if (dustAge > -1)
		{
			dustAge += GameApp2.deltaTime;
			int frame;
			if ((frame = dustAge >> 8) < dustSprite.count)
			{
				Transform.project(tmpScreen, dustOrigin);
				dustSprite.draw(graphics, frame, (tmpScreen[0] < 0 ? -(-tmpScreen[0] >> 16) : tmpScreen[0] >> 16) - (dustSprite.regions[0].width >> 1),
						(tmpScreen[1] < 0 ? -(-tmpScreen[1] >> 16) : tmpScreen[1] >> 16) - (dustSprite.regions[0].height >> 1));
				return;
			}
			dustAge = -1;
		}
	}

	/**
	 * The splash also sits on the ground under the ball.
	 */
	public final void spawnSplash()
	{
		splashOrigin[0] = match.ballPos[0];
		splashOrigin[1] = match.ballPos[1];
		splashOrigin[2] = 0;
		splashAge = 0;
	}

	/**
	 * Splash frames last 128 ms each.
	 */
	private void drawSplash(Graphics graphics)
	{
		if (splashAge > -1)
		{
			splashAge += GameApp2.deltaTime;
			int frame;
			if ((frame = splashAge >> 7) < splashSprite.count)
			{
				Transform.project(tmpScreen, splashOrigin);
				splashSprite.draw(graphics, frame, (tmpScreen[0] < 0 ? -(-tmpScreen[0] >> 16) : tmpScreen[0] >> 16) - (splashSprite.regions[0].width >> 1),
						(tmpScreen[1] < 0 ? -(-tmpScreen[1] >> 16) : tmpScreen[1] >> 16) - (splashSprite.regions[0].height >> 1));
				return;
			}
			splashAge = -1;
		}
	}

	/**
	 * During state 3, progress x 5 steps through the labels: the first fifth slides READY? in from
	 * the left, the next holds it, then 3, 2 and 1 follow, and GO! appears only at the very end.
	 * Example: progress 0.5 gives 2.5, count 2, index 1, so 3 is shown.
	 */
	private static void drawCountdown(Graphics graphics)
	{
		if (match.state == 3)
		{
			int time = match.progress() * 5;
			int fraction = time < 0 ? -time & 0xffff : time & 0xffff;
			int offset = 0;
			int count;
			if ((count = time < 0 ? -(-time >> 16) : time >> 16) == 0)
			{
				// Slide-in offset: at fraction 0.4, READY? sits 0.6 x 3/4 of the screen width to
				// the left.
				offset = -((65536 - fraction) * (screenWidth * 3) / 4);
			}
			if (count > 0)
			{
				count--;
			}
			int index = count < 0 ? 0 : count > 4 ? 4 : count;
			drawCenteredOffset(graphics, gameTextFont, countdownLabels[index], offset < 0 ? -(-offset >> 16) : offset >> 16, screenHeight - gameTextFont.getLineHeight() >> 1);
			return;
		}
		// In the first 0.5 of state 4, GO! slides out to the left across three quarters of the
		// screen.
		if (match.state == 4 && match.stateTime < 32768)
		{
			int fraction = match.stateTime * 2 < 0 ? -(match.stateTime * 2) & 0xffff : match.stateTime * 2 & 0xffff;
			int offset = -fraction * (screenWidth * 3) / 4;
			drawCenteredOffset(graphics, gameTextFont, countdownLabels[4], offset < 0 ? -(-offset >> 16) : offset >> 16, screenHeight - gameTextFont.getLineHeight() >> 1);
		}
	}

	// The logic's flags per ball: ballHitFlag fire not pressed, isCaughtFlag fire still held (meter
	// alert), slowBallFlag too little power; isOutFlag dropped, missedFlag pressed too early,
	// edgeFlag pressed after the drop.
	private static void drawHints(Graphics graphics)
	{
		// Hints sit a quarter of the screen up from the bottom. Batting hints need controlMode 0
		// with isPlayerBatting false and shot state other than 4; catching hints need controlMode
		// 1 with isPlayerBowling false and isOutFlag set. Both need state 3 or later, and the
		// first matching flag in the order checked wins.
		int textY = (screenHeight * 3 >> 2) - 12;
		if (match.controlMode == 0)
		{
			if (!match.isPlayerBatting && match.state >= 3 && match.shotState != 4 && (match.isCaughtFlag || match.ballHitFlag || match.slowBallFlag))
			{
				String line1 = "";
				String line2 = "";
				if (match.isCaughtFlag)
				{
					line1 = "RELEASED TOO";
					line2 = "LATE!";
				}
				else if (match.ballHitFlag)
				{
					line1 = "PRESS 5 OR FIRE";
					line2 = "TO HIT BALL";
				}
				else if (match.slowBallFlag)
				{
					line1 = "HOLD FIRE KEY TO";
					line2 = "INCREASE POWER!";
				}
				drawCentered(graphics, Canvas2.bodyFont, line1, textY);
				drawCentered(graphics, Canvas2.bodyFont, line2, textY + Canvas2.bodyFont.getLineHeight());
				return;
			}
		}
		else if (!match.isPlayerBowling && match.state >= 3 && match.isOutFlag)
		{
			String line1;
			String line2;
			if (match.edgeFlag)
			{
				line1 = "PRESSED TOO";
				line2 = "LATE TO CATCH!";
			}
			else if (match.missedFlag)
			{
				line1 = "PRESSED TOO";
				line2 = "EARLY TO CATCH!";
			}
			else
			{
				line1 = "PRESS 5 OR FIRE";
				line2 = "TO CATCH BALL";
			}
			drawCentered(graphics, Canvas2.bodyFont, line1, textY);
			drawCentered(graphics, Canvas2.bodyFont, line2, textY + Canvas2.bodyFont.getLineHeight());
		}
	}

	/**
	 * Draws a rounded box behind the panel, the tail sprite at its right or left bottom corner,
	 * then the panel text. Like the other direct Graphics drawing here, it first resets the clip
	 * to the whole screen when ImageSequence.clipDirty is set and clears the flag.
	 */
	private static void drawSpeechBubble(Graphics graphics, TextBlock panel, int color, boolean tailRight)
	{
		if (ImageSequence.clipDirty)
		{
			graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
			ImageSequence.clipDirty = false;
		}
		graphics.setColor(color);
		graphics.fillRoundRect(panel.bounds.x + panel.bounds.x - 2, panel.bounds.y + panel.bounds.y - 2, panel.bounds.width + 2, panel.bounds.height + 6, 16, 16);
		graphics.setColor(0);
		graphics.drawRoundRect(panel.bounds.x + panel.bounds.x - 2, panel.bounds.y + panel.bounds.y - 2, panel.bounds.width + 2, panel.bounds.height + 6, 16,
				16);
		int rightX = panel.bounds.x + panel.bounds.x + panel.bounds.width;
		int leftX = panel.bounds.x;
		int bottomY = panel.bounds.y + panel.bounds.y + panel.bounds.height + 5;
		if (tailRight)
		{
			bubbleSprite.draw(graphics, 0, rightX - (bubbleSprite.regions[0].width >> 1), bottomY - bubbleSprite.regions[0].height);
		}
		else
		{
			bubbleSprite.draw(graphics, 1, leftX - (bubbleSprite.regions[1].width >> 1), bottomY - bubbleSprite.regions[1].height);
		}
		panel.paint(graphics);
	}

	/**
	 * Clamps t to 0..1.0 and returns from + (to - from) x t. Example: t 0.25 from 0 to 40 gives
	 * 10.
	 */
	private static int lerp(int t, int from, int to)
	{
		int clamped = t < 0 ? 0 : t > 65536 ? 65536 : t;
		int range = to - from;
		return (((range ^ clamped) & 0x8000000) != 0 ? -(int) ((long) -range * clamped >> 16) : (int) ((long) range * clamped >> 16))
				+ from;
	}

	/**
	 * State-0 intro: role caption, the two portraits, taunt bubbles and prompts. With innsFlag the
	 * portraits swap rows over the first 0.5 of state time; the first taunt bubble appears after
	 * 0.5, the second after 1.5. The fire prompt needs isPlayable, otherwise a waiting message
	 * shows, and networked games add a status line.
	 */
	private final void drawIntro(Graphics graphics)
	{
		int textY = screenHeight - gameTextFont.getLineHeight() >> 1;
		drawCentered(graphics, gameTextFont, roleLabels[match.controlMode], textY);
		if (Session.portraitStrip != null)
		{
			int leftX = toScreenX(12);
			int rightX = screenWidth - Session.portraitImage.regions[0].width - 3 - toScreenX(12);
			int bubbleLeft = toScreenX(4);
			int bubbleRight = screenWidth - shotMeterB.bounds.width - toScreenX(4);
			int topY = textY - Session.portraitImage.regions[0].height - 8;
			int bottomY = textY + gameTextFont.getLineHeight() + 8;
			int firstY = match.innsFlag ? lerp(match.stateTime * 2, bottomY, topY) : topY;
			int secondY = match.innsFlag ? lerp(match.stateTime * 2, topY, bottomY) : bottomY;
			Session.portraitStrip.draw(graphics, 0, leftX, match.controlMode == 1 ? firstY : secondY);
			Session.portraitStrip.draw(graphics, 1, rightX, match.controlMode == 1 ? secondY : firstY);
			if (!isDemoMode && GameData.gameMode < 2 && match.isAwaitingInput)
			{
				if (match.stateTime > 32768)
				{
					shotMeterC.bounds.x = match.controlMode == 1 ? bubbleRight : bubbleLeft;
					shotMeterC.bounds.y = firstY;
					drawSpeechBubble(graphics, shotMeterC, match.controlMode == 0 ? 14121034 : 10472927, match.controlMode != 1);
				}
				if (match.stateTime > 98304)
				{
					shotMeterB.bounds.x = match.controlMode == 1 ? bubbleLeft : bubbleRight;
					shotMeterB.bounds.y = secondY;
					drawSpeechBubble(graphics, shotMeterB, match.controlMode == 1 ? 14121034 : 10472927, match.controlMode != 0);
				}
			}
		}
		if (CricketGame.isPlayable())
		{
			if (match.stateTime > 98304 && !isDemoMode && !paused && !showTutorial)
			{
				drawCentered(graphics, Canvas2.titleFont, "PRESS 5 OR FIRE", screenHeight - (Canvas2.titleFont.getLineHeight() * 5 >> 1));
			}
		}
		else if (match.stateTime > 98304 && !isDemoMode && !paused && !showTutorial)
		{
			drawCentered(graphics, Canvas2.titleFont, "WAITING FOR", screenHeight - (Canvas2.titleFont.getLineHeight() * 7 >> 1));
			drawCentered(graphics, Canvas2.titleFont, "OTHER PLAYER", screenHeight - (Canvas2.titleFont.getLineHeight() * 5 >> 1));
		}
		if (GameData.matchState != 0)
		{
			String status;
			if (CricketGame.shotResolved)
			{
				status = CricketGame.shotMatched ? "READY" : "CHECKSUM ERROR";
			}
			else
			{
				status = "WAITING...";
			}
			drawCentered(graphics, Canvas2.bodyFont, status, bowlBallMeter.bounds.y + bowlBallMeter.bounds.height);
		}
	}

	/**
	 * Overlays score, aim indicator, bowls-left caption, wicket icons and meters, then either the
	 * final result (input locked outside the demo) or the in-play captions.
	 */
	private void drawHud(Graphics graphics)
	{
		if (match.state >= 9 || match.state <= 8)
		{
			// The controlled side's runs come first: totals 12 and 30 with controlMode 1 read
			// 30-12.
			String score = "" + match.runTotals[match.controlMode] + "-" + match.runTotals[1 - match.controlMode];
			scoreRect = Canvas2.bodyFont.measure(score);
			int scoreX = screenWidth - scoreRect.width - 4;
			if (match.state == 10)
			{
				drawPointer(graphics, scoreX + (scoreRect.width >> 1), 0 + (scoreRect.height >> 1));
			}
			Canvas2.bodyFont.drawText(graphics, score, scoreX, 0, viewport);
		}
		// The aim indicator shows only in the main camera during states 4 to 7, and in tutorial
		// state 14.
		if (match.state >= 4 && match.state <= 7 && !levelLoaded || match.state == 14)
		{
			drawBatAim(graphics);
		}
		int progress;
		// Batting: the caption appears once the countdown passes its first fifth, with SUPER-BALL
		// and SUPER-SHOT alternating on the blink.
		if (match.controlMode == 0 && match.state == 3 && ((progress = match.progress() * 5) < 0 ? -(-progress >> 16) : progress >> 16) > 0)
		{
			drawCenteredOffset(graphics, Canvas2.titleFont, bowlsLeftText, 0, screenHeight / 6 - (Canvas2.titleFont.getLineHeight() >> 1));
			if (match.isWideMode && blinkOn)
			{
				drawCentered(graphics, Canvas2.bodyFont, "SUPER-BALL", screenHeight * 2 / 3);
			}
			if (match.isBigHit && !blinkOn)
			{
				drawCentered(graphics, Canvas2.bodyFont, "SUPER-SHOT", screenHeight * 2 / 3);
			}
		}
		if (match.controlMode == 1 && match.state == 2)
		{
			drawCenteredOffset(graphics, Canvas2.titleFont, bowlsLeftText, 0, (screenHeight >> 3) - (Canvas2.titleFont.getLineHeight() >> 1));
			if (match.isWideMode && blinkOn)
			{
				drawCentered(graphics, Canvas2.bodyFont, "SUPER-BALL", screenHeight * 2 / 3);
			}
			if (match.isBigHit && !blinkOn)
			{
				drawCentered(graphics, Canvas2.bodyFont, "SUPER-SHOT", screenHeight * 2 / 3);
			}
		}
		if (match.state >= 11 || match.state <= 8)
		{
			if (match.state == 11)
			{
				drawPointer(graphics, screenWidth - bailIconSprite.regions[0].width * 2, Canvas2.bodyFont.getLineHeight() + (bailIconSprite.regions[0].height >> 1));
			}
			// Wickets left are 3 - ballsInOver icons drawn right to left, blinking once two or
			// more are gone; hidden in game mode 2 and after input locks.
			if (GameData.gameMode != 2 && !inputLocked && (match.ballsInOver < 2 || blinkOn))
			{
				for (int i = 0; i < 3 - match.ballsInOver; i++)
				{
					bailIconSprite.draw(graphics, 0, screenWidth - (i + 1) * bailIconSprite.regions[0].width * 3 / 2, Canvas2.bodyFont.getLineHeight());
				}
			}
		}
		// Meters are drawn only in the main camera.
		if (!levelLoaded)
		{
			drawPowerBars(graphics);
		}
		if (inputLocked)
		{
			// With input locked in the demo nothing further is drawn.
			if (!isDemoMode)
			{
				drawResult(graphics);
				return;
			}
		}
		else
		{
			// From state 7 the result text; earlier, catch text while bowling when the ball is
			// coming down off the bat, or for isOutFlag or shot state 1.
			if (match.state >= 7)
			{
				drawScoreText(graphics, screenHeight >> 1);
			}
			else if (match.controlMode == 1 && match.ballHitsBat && match.ballVelocity[2] <= 0 || match.isOutFlag || match.shotState == 1)
			{
				drawCatchText(graphics);
			}
			drawHints(graphics);
			if (match.state == 0)
			{
				drawIntro(graphics);
			}
			if (showHint && blinkOn)
			{
				drawMilestone(graphics);
			}
		}
	}

	/**
	 * Copies the position so the popup's own rise leaves the caller's array untouched.
	 */
	public final void addPopup(int[] position, String text)
	{
		Popup popup = new Popup();
		popup.position = new int[]{position[0], position[1], position[2]};
		popup.text = text;
		popupList.addElement(popup);
	}

	/**
	 * Decrementing i after a removal keeps the popup that shifts into slot i from being skipped.
	 */
	private static void drawPopups(Graphics graphics)
	{
		for (int i = 0; i < popupList.size(); i++)
		{
			Popup popup = (Popup) popupList.elementAt(i);
			if (!popup.draw(graphics))
			{
				popupList.removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * Frame from curveBias: -1, 0 and 1 give frames 1, 2 and 3, and -999 gives frame 0. In
	 * tutorial state 14 it animates and gets a pointer.
	 */
	private void drawBatAim(Graphics graphics)
	{
		int frame = match.curveBias == -999 ? 0 : match.curveBias + 2;
		if (match.state == 14)
		{
			frame = match.frameIndex(batAimSprite.count);
		}
		batAimSprite.draw(graphics, frame, screenWidth - batAimSprite.regions[0].width >> 1, screenHeight - batAimSprite.regions[0].height);
		if (match.state == 14)
		{
			drawPointer(graphics, screenWidth >> 1, screenHeight - batAimSprite.regions[0].height);
		}
	}

	/**
	 * Draws the impact burst at shotPosition while the ball is in flight, then the batter with
	 * feet at the projected match.ballPosition, shifted left by that frame's offset; big hits add
	 * sparkles and the demo flashes arrows either side during state 3.
	 */
	private void drawBatter(Graphics graphics)
	{
		if (impactFrame != -1 && match.ballInFlight && impactSprite != null)
		{
			Transform.project(tmpScreen, match.shotPosition);
			impactSprite.draw(graphics, impactFrame, (tmpScreen[0] < 0 ? -(-tmpScreen[0] >> 16) : tmpScreen[0] >> 16) - (impactSprite.regions[0].width >> 1),
					(tmpScreen[1] < 0 ? -(-tmpScreen[1] >> 16) : tmpScreen[1] >> 16) - (impactSprite.regions[0].height * 3 >> 2));
		}
		// ballScreen is also the anchor resetBallSpark uses, so sparkles respawn where the batter
		// was last drawn.
		Transform.project(ballScreen, match.ballPosition);
		if (batterAnims[match.batterScore][batterSet] != null)
		{
			int x = ballScreen[0] < 0 ? -(-ballScreen[0] >> 16) : ballScreen[0] >> 16;
			int y = ballScreen[1] < 0 ? -(-ballScreen[1] >> 16) : ballScreen[1] >> 16;
			int height = batterAnims[match.batterScore][batterSet].regions[batterFrame].height;
			int offsetX = toScreenX(batterFrameOffsets[match.batterScore][batterSet][batterFrame]);
			batterAnims[match.batterScore][batterSet].draw(graphics, batterFrame, x - offsetX, y - height);
			if (match.isBigHit)
			{
				drawBallSparks(graphics);
			}
			if (isDemoMode && match.controlMode == 0 && match.state == 3)
			{
				GameData.leftTriImage.draw(graphics, blinkOn ? 1 : 0, x - toScreenX(24), y - (height >> 1));
				GameData.rightTriImage.draw(graphics, blinkOn ? 1 : 0, x + toScreenX(40), y - (height >> 1));
			}
		}
	}

	/**
	 * Respawns one sparkle within a third of the frame width either side of the batter anchor,
	 * rising at 32 to 64 pixels per unit, with a random age of -0.5 to 0.5 so the sparkles do not
	 * all restart together.
	 */
	private static void resetBallSpark(int index)
	{
		int third = batterAnims[match.batterScore][batterSet].regions[batterFrame].width / 3;
		int spread = third < 0 ? -(-third << 16) : third << 16;
		ballSparkPos[index][0] = ballScreen[0] + CricketGame.randomBetween(-spread, spread);
		ballSparkPos[index][1] = ballScreen[1];
		ballSparkVel[index][0] = 0;
		ballSparkVel[index][1] = CricketGame.randomBetween(-2097152, -4194304);
		ballSparkAge[index] = CricketGame.randomBetween(-32768, 32768);
	}

	/**
	 * Respawns all fifteen batter sparkles, only when that batter set exists.
	 */
	private static void initBallPath()
	{
		if (batterAnims[match.batterScore][batterSet] != null)
		{
			for (int i = 0; i < 15; i++)
			{
				resetBallSpark(i);
			}
		}
	}

	/**
	 * Moves each sparkle by its velocity, ages it and shows frame age x 3; when that reaches the
	 * sprite's count the sparkle respawns instead of drawing, and negative ages show frame 0.
	 */
	private static void drawBallSparks(Graphics graphics)
	{
		for (int i = 0; i < 15; i++)
		{
			ballSparkPos[i][0] = ballSparkPos[i][0] + (((ballSparkVel[i][0] ^ GameApp2.speedFactor) & 0x8000000) != 0
					? -(int) ((long) -ballSparkVel[i][0] * GameApp2.speedFactor >> 16)
					: (int) ((long) ballSparkVel[i][0] * GameApp2.speedFactor >> 16));
			ballSparkPos[i][1] = ballSparkPos[i][1] + (((ballSparkVel[i][1] ^ GameApp2.speedFactor) & 0x8000000) != 0
					? -(int) ((long) -ballSparkVel[i][1] * GameApp2.speedFactor >> 16)
					: (int) ((long) ballSparkVel[i][1] * GameApp2.speedFactor >> 16));
			ballSparkAge[i] += GameApp2.speedFactor;
			int frame;
			if ((frame = ballSparkAge[i] * 3 < 0 ? -(-(ballSparkAge[i] * 3) >> 16) : ballSparkAge[i] * 3 >> 16) >= sparkleSprite.count)
			{
				resetBallSpark(i);
			}
			else
			{
				sparkleSprite.draw(graphics, frame > 0 ? frame : 0, ballSparkPos[i][0] < 0 ? -(-ballSparkPos[i][0] >> 16) : ballSparkPos[i][0] >> 16,
						ballSparkPos[i][1] < 0 ? -(-ballSparkPos[i][1] >> 16) : ballSparkPos[i][1] >> 16);
			}
		}
	}

	/**
	 * Draws the bowler with feet at the projected match.batPosition, shifted left by that frame's
	 * design offset, plus sparkles in wide mode.
	 */
	private void drawBowler(Graphics graphics)
	{
		Transform.project(batScreen, match.batPosition);
		if (bowlerAnims[match.bowlerScore][bowlState] != null)
		{
			bowlerAnims[match.bowlerScore][bowlState]
					.draw(graphics, bowlerFrame, (batScreen[0] < 0 ? -(-batScreen[0] >> 16) : batScreen[0] >> 16) - toScreenX(bowlerFrameWidths[match.bowlerScore][bowlState][bowlerFrame]),
					(batScreen[1] < 0 ? -(-batScreen[1] >> 16) : batScreen[1] >> 16) - bowlerAnims[match.bowlerScore][bowlState].regions[bowlerFrame].height);
			if (match.isWideMode)
			{
				drawBowlSparks(graphics);
			}
		}
	}

	/**
	 * Like resetBallSpark, but around the bowler anchor and rising more slowly, 16 to 32 pixels
	 * per unit.
	 */
	private static void resetBowlSpark(int index)
	{
		int third = bowlerAnims[match.bowlerScore][bowlState].regions[bowlerFrame].width / 3;
		int spread = third < 0 ? -(-third << 16) : third << 16;
		bowlSparkPos[index][0] = batScreen[0] + CricketGame.randomBetween(-spread, spread);
		bowlSparkPos[index][1] = batScreen[1];
		bowlSparkVel[index][0] = 0;
		bowlSparkVel[index][1] = CricketGame.randomBetween(-1048576, -2097152);
		bowlSparkAge[index] = CricketGame.randomBetween(-32768, 32768);
	}

	/**
	 * Respawns all seven bowler sparkles, only when that bowler set exists.
	 */
	private static void initBatterSparks()
	{
		if (bowlerAnims[match.bowlerScore][bowlState] != null)
		{
			for (int i = 0; i < 7; i++)
			{
				resetBowlSpark(i);
			}
		}
	}

	/**
	 * Same lifecycle as drawBallSparks for the seven bowler sparkles.
	 */
	private static void drawBowlSparks(Graphics graphics)
	{
		for (int i = 0; i < 7; i++)
		{
			bowlSparkPos[i][0] = bowlSparkPos[i][0] + (((bowlSparkVel[i][0] ^ GameApp2.speedFactor) & 0x8000000) != 0
					? -(int) ((long) -bowlSparkVel[i][0] * GameApp2.speedFactor >> 16)
					: (int) ((long) bowlSparkVel[i][0] * GameApp2.speedFactor >> 16));
			bowlSparkPos[i][1] = bowlSparkPos[i][1] + (((bowlSparkVel[i][1] ^ GameApp2.speedFactor) & 0x8000000) != 0
					? -(int) ((long) -bowlSparkVel[i][1] * GameApp2.speedFactor >> 16)
					: (int) ((long) bowlSparkVel[i][1] * GameApp2.speedFactor >> 16));
			bowlSparkAge[i] += GameApp2.speedFactor;
			int frame;
			if ((frame = bowlSparkAge[i] * 3 < 0 ? -(-(bowlSparkAge[i] * 3) >> 16) : bowlSparkAge[i] * 3 >> 16) >= sparkleSprite.count)
			{
				resetBowlSpark(i);
			}
			else
			{
				sparkleSprite.draw(graphics, frame > 0 ? frame : 0, bowlSparkPos[i][0] < 0 ? -(-bowlSparkPos[i][0] >> 16) : bowlSparkPos[i][0] >> 16,
						bowlSparkPos[i][1] < 0 ? -(-bowlSparkPos[i][1] >> 16) : bowlSparkPos[i][1] >> 16);
			}
		}
	}

	/**
	 * Draws the stumps with camMode as the frame, bottom-centred on stumpTarget; once knocked,
	 * each bail turns one of four frames per 64 ms, the two bails one frame apart.
	 */
	private static void drawStumps(Graphics graphics)
	{
		graphics.setColor(255);
		Transform.project(tmpScreen, CricketGame.stumpTarget);
		int frame = camMode < 0 ? 0 : camMode > stumpsSprite.count - 1 ? stumpsSprite.count - 1 : camMode;
		stumpsSprite.draw(graphics, frame, (tmpScreen[0] < 0 ? -(-tmpScreen[0] >> 16) : tmpScreen[0] >> 16) - (stumpsSprite.regions[frame].width >> 1),
				(tmpScreen[1] < 0 ? -(-tmpScreen[1] >> 16) : tmpScreen[1] >> 16) - stumpsSprite.regions[frame].height);
		if (camMode > 0)
		{
			int spin = camTime >> 6;
			for (int i = 0; i < 2; i++)
			{
				Transform.project(tmpScreen, camPos[i]);
				bailSprite.draw(graphics, spin + i & 3, (tmpScreen[0] < 0 ? -(-tmpScreen[0] >> 16) : tmpScreen[0] >> 16) - (bailSprite.regions[0].width >> 1),
						(tmpScreen[1] < 0 ? -(-tmpScreen[1] >> 16) : tmpScreen[1] >> 16) - (bailSprite.regions[0].height >> 1));
			}
		}
	}

	/**
	 * tmpVec becomes the stumps-to-camera vector passed to drawModel with lightDir. Each stump and
	 * bail sets its matrix when its view depth is above -1.0 but is drawn only above 1.0, with
	 * tilts and spins applied once knocked; the model matrix is cleared at the end so later
	 * drawing is untransformed.
	 */
	private void drawReplayStumps(Graphics graphics)
	{
		tmpVec[0] = cameraPos[0] - CricketGame.stumpTarget[0];
		tmpVec[1] = cameraPos[1] - CricketGame.stumpTarget[1];
		tmpVec[2] = cameraPos[2] - CricketGame.stumpTarget[2];
		VecMath.norm3d(tmpVec, tmpVec);
		for (int i = 0; i < 3; i++)
		{
			int depth;
			if ((depth = Transform.viewDepth(viewOffsets[i])) > -65536)
			{
				Transform.translate(tmpMatrix, viewOffsets[i]);
				if (camMode > 0)
				{
					Transform.rotate(tmpMatrix, camWobble[i]);
				}
				Transform.setModelMatrix(tmpMatrix);
				if (depth > 65536)
				{
					Transform.drawModel(graphics, bodyVerts, bodyFaces, bodyModel, lightDir, tmpVec);
				}
			}
		}
		for (int i = 0; i < 2; i++)
		{
			int depth;
			if ((depth = Transform.viewDepth(camPos[i])) > -65536)
			{
				Transform.translate(tmpMatrix, camPos[i]);
				if (camMode > 0)
				{
					Transform.rotate(tmpMatrix, camSpin[i]);
				}
				Transform.setModelMatrix(tmpMatrix);
				if (depth > 65536)
				{
					Transform.drawModel(graphics, ballVerts, ballFaces, ballModel, lightDir, tmpVec);
				}
			}
		}
		Transform.setModelMatrix((int[][]) null);
	}

	/**
	 * Draws the pitch faces and the outline through its first four vertices, a marker at
	 * shotPosition, the bat model at x midway between ballLift and batMeter on the batter's y, and
	 * the aim marker at targetPosition.
	 */
	private void drawReplayPitch(Graphics graphics)
	{
		graphics.setColor(49152);
		Transform.drawFaces(graphics, pitchVerts, pitchFaces);
		graphics.setColor(36864);
		Transform.drawPolyline(graphics, pitchVerts, 0, 4);
		graphics.setColor(255);
		Transform.drawMarker(graphics, match.shotPosition, 1048576);
		tmpVec[0] = cameraPos[0] - match.ballPosition[0];
		tmpVec[1] = cameraPos[1] - match.ballPosition[1];
		tmpVec[2] = cameraPos[2] - match.ballPosition[2];
		VecMath.norm3d(tmpVec, tmpVec);
		int[] batCenter = new int[]{(match.ballLift + match.batMeter) / 2, match.ballPosition[1], 0};
		int depth;
		if ((depth = Transform.viewDepth(batCenter)) > -65536)
		{
			Transform.translate(tmpMatrix, batCenter);
			Transform.setModelMatrix(tmpMatrix);
			if (depth > 65536)
			{
				Transform.drawModel(graphics, batVerts, batFaces, batModel, lightDir, tmpVec);
			}
		}
		Transform.setModelMatrix((int[][]) null);
		graphics.setColor(16711680);
		Transform.drawMarker(graphics, match.targetPosition, 1048576);
	}

	/**
	 * Draws the trail up to sampleIndex as two-pixel-wide segments, then one more segment to the
	 * ball's current position. A segment is skipped when either end is not beyond
	 * Transform.nearClip, and its colour blends by height over 6.0, so a point 3.0 high uses 0.5.
	 */
	private void drawTrajectory(Graphics graphics)
	{
		int current = 0;
		if (ImageSequence.clipDirty)
		{
			graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
			ImageSequence.clipDirty = false;
		}
		for (int i = 0; i <= sampleIndex; i++)
		{
			Transform.project(trailPoints[current], match.ballTrail[i]);
			trailValid[current] = Transform.camera.depth(match.ballTrail[i]);
			if (i > 0 && trailValid[current] > Transform.nearClip && trailValid[1 - current] > Transform.nearClip)
			{
				int height = (int) (((long) match.ballTrail[i][2] << 16) / 393216L);
				graphics.setColor(ColorBlend.blendColor(height < 0 ? 0 : height > 65536 ? 65536 : height, 16776960, 65280));
				int x1 = trailPoints[current][0] < 0 ? -(-trailPoints[current][0] >> 16) : trailPoints[current][0] >> 16;
				int y1 = trailPoints[current][1] < 0 ? -(-trailPoints[current][1] >> 16) : trailPoints[current][1] >> 16;
				int x2 = trailPoints[1 - current][0] < 0 ? -(-trailPoints[1 - current][0] >> 16) : trailPoints[1 - current][0] >> 16;
				int y2 = trailPoints[1 - current][1] < 0 ? -(-trailPoints[1 - current][1] >> 16) : trailPoints[1 - current][1] >> 16;
				graphics.drawLine(x1, y1, x2, y2);
				graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
			}
			trailPoints[1 - current][0] = trailPoints[current][0];
			trailPoints[1 - current][1] = trailPoints[current][1];
			trailValid[1 - current] = trailValid[current];
			current = 1 - current;
		}
		Transform.project(trailPoints[current], match.ballPos);
		trailValid[current] = Transform.camera.depth(match.ballPos);
		if (trailValid[current] > Transform.nearClip && trailValid[1 - current] > Transform.nearClip)
		{
			int x1 = trailPoints[current][0] < 0 ? -(-trailPoints[current][0] >> 16) : trailPoints[current][0] >> 16;
			int y1 = trailPoints[current][1] < 0 ? -(-trailPoints[current][1] >> 16) : trailPoints[current][1] >> 16;
			int x2 = trailPoints[1 - current][0] < 0 ? -(-trailPoints[1 - current][0] >> 16) : trailPoints[1 - current][0] >> 16;
			int y2 = trailPoints[1 - current][1] < 0 ? -(-trailPoints[1 - current][1] >> 16) : trailPoints[1 - current][1] >> 16;
			graphics.drawLine(x1, y1, x2, y2);
			graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
		}
	}

	private void drawZones(Graphics graphics)
	{
		if (showTrajectory)
		{
			graphics.setColor(16711680);
			for (int i = 0; i < match.shotZones.size(); i++)
			{
				int[][] zone = (int[][]) match.shotZones.elementAt(i);
				Transform.drawPolyline(graphics, zone, 0, zone.length);
			}
		}
	}

	/**
	 * Draws the ball while its y is below the main eye's, or always in the overview camera. Shadow
	 * and ball choose frames from projected depth times frame count, clamped to the last frame;
	 * the shadow sits on the ground under the ball.
	 */
	private void drawBall(Graphics graphics)
	{
		if (match.ballPos[1] < cameraDefault[1] || levelLoaded)
		{
			int[] ground = {match.ballPos[0], match.ballPos[1], 0};
			if (Transform.project(tmpScreen, ground))
			{
				int x = tmpScreen[0] < 0 ? -(-tmpScreen[0] >> 16) : tmpScreen[0] >> 16;
				int y = tmpScreen[1] < 0 ? -(-tmpScreen[1] >> 16) : tmpScreen[1] >> 16;
				int scaled = tmpScreen[2] * shadowSprite.count;
				int frame = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
				frame = frame < 0 ? 0 : frame > shadowSprite.count - 1 ? shadowSprite.count - 1 : frame;
				shadowSprite.draw(graphics, frame, x - (shadowSprite.regions[frame].width >> 1), y - (shadowSprite.regions[frame].height >> 1));
			}
			// Trail for a super ball before the hit, or for a big hit in flight.
			if (match.isWideMode && !match.ballInFlight || match.isBigHit && match.ballInFlight)
			{
				drawBallTrail(graphics);
			}
			if (Transform.project(tmpScreen, match.ballPos))
			{
				int x = tmpScreen[0] < 0 ? -(-tmpScreen[0] >> 16) : tmpScreen[0] >> 16;
				int y = tmpScreen[1] < 0 ? -(-tmpScreen[1] >> 16) : tmpScreen[1] >> 16;
				int scaled = tmpScreen[2] * ballSprite.count;
				int frame = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
				frame = frame < 0 ? 0 : frame > ballSprite.count - 1 ? ballSprite.count - 1 : frame;
				ballSprite.draw(graphics, frame, x - (ballSprite.regions[frame].width >> 1), y - (ballSprite.regions[frame].height >> 1));
			}
		}
	}

	/**
	 * Three points step back from the ball by 0.5 each along tmpDir, which norm3d derives from the
	 * ball's velocity. The main camera draws flame frames cycling at 8 per unit; the overview
	 * draws small squares blended from colorHi toward colorLo.
	 */
	private static void drawBallTrail(Graphics graphics)
	{
		int phase = match.stateTime * 8 < 0 ? -(-(match.stateTime * 8) >> 16) : match.stateTime * 8 >> 16;
		tmpPos[0] = match.ballPos[0];
		tmpPos[1] = match.ballPos[1];
		tmpPos[2] = match.ballPos[2];
		VecMath.norm3d(tmpDir, match.ballVelocity);
		for (int i = 0; i < 3; i++)
		{
			tmpPos[0] = tmpPos[0] + (((tmpDir[0] ^ 0xffff8000) & 0x8000000) != 0 ? -(int) (-tmpDir[0] * -32768L >> 16)
					: (int) (tmpDir[0] * -32768L >> 16));
			tmpPos[1] = tmpPos[1] + (((tmpDir[1] ^ 0xffff8000) & 0x8000000) != 0 ? -(int) (-tmpDir[1] * -32768L >> 16)
					: (int) (tmpDir[1] * -32768L >> 16));
			tmpPos[2] = tmpPos[2] + (((tmpDir[2] ^ 0xffff8000) & 0x8000000) != 0 ? -(int) (-tmpDir[2] * -32768L >> 16)
					: (int) (tmpDir[2] * -32768L >> 16));
			if (Transform.project(tmpScreen, tmpPos))
			{
				int x = tmpScreen[0] < 0 ? -(-tmpScreen[0] >> 16) : tmpScreen[0] >> 16;
				int y = tmpScreen[1] < 0 ? -(-tmpScreen[1] >> 16) : tmpScreen[1] >> 16;
				int frame = phase + i & 7;
				if (levelLoaded)
				{
					int step = (i < 0 ? -(-i << 16) : i << 16) / 3;
					graphics.setColor(ColorBlend.blendColor(step, colorHi, colorLo));
					graphics.fillRect(x - 1, y - 1, 2, 2);
				}
				else
				{
					flameSprite.draw(graphics, frame, x - (flameSprite.regions[frame].width >> 1), y - (flameSprite.regions[frame].height >> 1));
				}
			}
		}
	}

	/**
	 * While a hit is pending it draws a downward triangle below the cursor. Otherwise a sideways
	 * arrow of length -(batCameraAngle - 0.5) times 64 pixels when batAngle is beyond swingLimit,
	 * else times 48, pointing left when negative. Example: batCameraAngle 0.25 at 64 gives 16
	 * pixels to the right. filled draws the solid shape, false the outline over it.
	 */
	private static void drawAimArrow(Graphics graphics, boolean filled)
	{
		if (ImageSequence.clipDirty)
		{
			graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
			ImageSequence.clipDirty = false;
		}
		int x = batX;
		int y = batY;
		if (match.isHitPending)
		{
			graphics.setColor(filled ? 16776960 : 16760576);
			int halfWidth = toScreenX(4);
			int length = toScreenY(12);
			int top = y + cursorSprite.regions[0].height / 3;
			if (filled)
			{
				graphics.fillTriangle(x - halfWidth, top, x + halfWidth, top, x, top + length);
			}
			else
			{
				graphics.drawLine(x - halfWidth, top, x, top + length);
				graphics.drawLine(x + halfWidth, top, x, top + length);
				graphics.drawLine(x - halfWidth - 1, top, x - 1, top + length);
				graphics.drawLine(x + halfWidth + 1, top, x + 1, top + length);
			}
			return;
		}
		int swing = -(match.batCameraAngle - 32768);
		int scaled;
		if (match.batAngle > CricketGame.swingLimit)
		{
			graphics.setColor(filled ? 65280 : 57088);
			scaled = swing * toScreenX(64);
		}
		else
		{
			graphics.setColor(filled ? 255 : 191);
			scaled = swing * toScreenX(48);
		}
		int length = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
		int halfHeight = toScreenY(6);
		int top = y - halfHeight;
		int bottom = y + halfHeight;
		int tipY = (bottom - top) * 2 / 3 + top;
		int baseX;
		if (length < 0)
		{
			baseX = x - cursorSprite.regions[0].width / 3;
		}
		else
		{
			baseX = x + cursorSprite.regions[0].width / 3;
		}
		if (filled)
		{
			graphics.fillTriangle(baseX, top, baseX, bottom, baseX + length, tipY);
			return;
		}
		graphics.drawLine(baseX, top, baseX + length, tipY);
		graphics.drawLine(baseX, bottom, baseX + length, tipY);
		graphics.drawLine(baseX, top + 1, baseX + length, tipY);
		graphics.drawLine(baseX, bottom - 1, baseX + length, tipY);
	}

	/**
	 * In states 1 to 6 computes the aim point and cursor position, then draws the filled arrow and
	 * the cursor's back frame; drawMain draws the bowler, batter and stumps between this and
	 * drawCursorFront.
	 */
	private void drawCursorBack(Graphics graphics)
	{
		if (match.state >= 1 && match.state < 7)
		{
			computeAimPoint();
			batX = cameraScreen[0] < 0 ? -(-cameraScreen[0] >> 16) : cameraScreen[0] >> 16;
			batY = cameraScreen[1] < 0 ? -(-cameraScreen[1] >> 16) : cameraScreen[1] >> 16;
			if (tutorialWait && match.controlMode == 1 && match.state == 3)
			{
				drawPointer(graphics, batX, batY);
			}
			drawAimArrow(graphics, true);
			cursorSprite.draw(graphics, 2, batX - (cursorSprite.regions[0].width >> 1), batY - (cursorSprite.regions[0].height >> 1));
		}
	}

	/**
	 * The front frame blinks to 1 while the bowler can still steer (state 3, run-up frame below
	 * 8), then the arrow outline is drawn.
	 */
	private void drawCursorFront(Graphics graphics)
	{
		if (match.state >= 1 && match.state < 7)
		{
			int frame = match.controlMode == 1 && match.state == 3 && bowlerFrame < 8 && blinkOn ? 1 : 0;
			cursorSprite.draw(graphics, frame, batX - (cursorSprite.regions[0].width >> 1), batY - (cursorSprite.regions[0].height >> 1));
			drawAimArrow(graphics, false);
		}
	}

	/**
	 * For the loaded level, returns crossing sprites to x 176 on their start rows and animals to x
	 * 8.0 at their start y, lifting level 3's first animal to 1.0; animTime restarts in every
	 * case.
	 */
	private void resetAmbient()
	{
		try
		{
			if (level != -1 && level == loadedLevel && hasAmbient)
			{
				if (flapSpriteNames[level] != null && flapPos != null)
				{
					for (int i = 0; i < flapPos.length; i++)
					{
						flapPos[i][0] = 11534336;
						flapPos[i][1] = flapStartY[level][i] < 0 ? -(-flapStartY[level][i] << 16) : flapStartY[level][i] << 16;
					}
				}
				if (ambientSpriteNames[level] != null && ambientPos != null)
				{
					for (int i = 0; i < ambientPos.length; i++)
					{
						ambientPos[i][0] = 524288;
						ambientPos[i][1] = ambientStart[level][i];
						ambientPos[i][2] = level == 3 && i == 0 ? 65536 : 0;
					}
				}
			}
			animTime = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the level's scenery, crossing and animal sequences by name and sizes flapPos and
	 * ambientPos to match, then resets their positions.
	 */
	private void loadLevelSprites(AnimationSet set, int levelIndex)
	{
		hasAmbient = false;
		if (modelNames[levelIndex] != null)
		{
			levelSprites = new ImageSequence[modelNames[levelIndex].length];
			for (int i = 0; i < modelNames[levelIndex].length; i++)
			{
				levelSprites[i] = set.getSequence(modelNames[levelIndex][i]);
			}
		}
		if (flapSpriteNames[levelIndex] != null)
		{
			flapSprites = new ImageSequence[flapSpriteNames[levelIndex].length];
			for (int i = 0; i < flapSpriteNames[levelIndex].length; i++)
			{
				flapSprites[i] = set.getSequence(flapSpriteNames[levelIndex][i]);
			}
			flapPos = new int[flapSpriteNames[levelIndex].length][2];
		}
		if (ambientSpriteNames[levelIndex] != null)
		{
			ambientSprites = new ImageSequence[ambientSpriteNames[levelIndex].length];
			for (int i = 0; i < ambientSpriteNames[levelIndex].length; i++)
			{
				ambientSprites[i] = set.getSequence(ambientSpriteNames[levelIndex][i]);
			}
			ambientPos = new int[ambientSpriteNames[levelIndex].length / 2][3];
			hasAmbient = ambientSprites[0] != null;
		}
		resetAmbient();
	}

	/**
	 * Drops every level sprite array and unloads and forgets the level set, turning ambient
	 * animation off.
	 */
	private static void clearAnims()
	{
		if (levelSprites != null)
		{
			for (int i = 0; i < levelSprites.length; i++)
			{
				levelSprites[i] = null;
			}
			levelSprites = null;
		}
		if (flapSprites != null)
		{
			for (int i = 0; i < flapSprites.length; i++)
			{
				flapSprites[i] = null;
			}
			flapSprites = null;
		}
		if (ambientSprites != null)
		{
			for (int i = 0; i < ambientSprites.length; i++)
			{
				ambientSprites[i] = null;
			}
			ambientSprites = null;
		}
		if (levelAnim != null)
		{
			levelAnim.unloadAll();
			levelAnim.unloadAll();
			levelAnim = null;
		}
		hasAmbient = false;
	}

	/**
	 * Moves crossing sprites by flapSpeeds pixels per unit, sending right-movers past x 1056 back
	 * to just off the left edge and left-movers past -(width + 880) back to 176. Level 4's first
	 * sprite also sinks 0.5 per unit once on screen. While jumpActive the animals move by their
	 * speeds, doubled with ambientBack, and all stop once any is more than 16.0 from the centre.
	 */
	private void updateAmbient()
	{
		try
		{
			if (level != -1 && hasAmbient)
			{
				animTime += GameApp2.speedFactor;
				if (flapPos != null)
				{
					for (int i = 0; i < flapPos.length; i++)
					{
						if (flapSprites[i] != null)
						{
							int speed = flapSpeeds[level][i] < 0 ? -(-flapSpeeds[level][i] << 16) : flapSpeeds[level][i] << 16;
							flapPos[i][0] += ((speed ^ GameApp2.speedFactor) & 0x8000000) != 0
									? -(int) ((long) -speed * GameApp2.speedFactor >> 16)
									: (int) ((long) speed * GameApp2.speedFactor >> 16);
							if (level == 4 && i == 0 && flapPos[i][0] > 0)
							{
								flapPos[i][1] += ((0x8000 ^ GameApp2.speedFactor) & 0x8000000) != 0
										? -(int) (-32768L * GameApp2.speedFactor >> 16)
										: (int) (32768L * GameApp2.speedFactor >> 16);
							}
							if (flapSpeeds[level][i] > 0 && flapPos[i][0] > 69206016)
							{
								flapPos[i][0] = -flapSprites[i].regions[0].width < 0 ? -(-(-flapSprites[i].regions[0].width) << 16)
										: -flapSprites[i].regions[0].width << 16;
								flapPos[i][1] = flapStartY[level][i] < 0 ? -(-flapStartY[level][i] << 16) : flapStartY[level][i] << 16;
							}
							if (flapSpeeds[level][i] < 0 && flapPos[i][0] < (-flapSprites[i].regions[0].width - 880 < 0
									? -(-(-flapSprites[i].regions[0].width - 880) << 16) : -flapSprites[i].regions[0].width - 880 << 16))
							{
								flapPos[i][0] = 11534336;
								flapPos[i][1] = flapStartY[level][i] < 0 ? -(-flapStartY[level][i] << 16) : flapStartY[level][i] << 16;
							}
						}
					}
				}
				if (jumpActive && ambientPos != null)
				{
					for (int i = 0; i < ambientPos.length; i++)
					{
						int step = ((ambientSpeeds[level][i] ^ GameApp2.speedFactor) & 0x8000000) != 0
								? -(int) ((long) -ambientSpeeds[level][i] * GameApp2.speedFactor >> 16)
								: (int) ((long) ambientSpeeds[level][i] * GameApp2.speedFactor >> 16);
						ambientPos[i][0] += ambientBack ? step * 2 : step;
						if ((ambientPos[i][0] < 0 ? -ambientPos[i][0] : ambientPos[i][0]) > 1048576)
						{
							jumpActive = false;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Starts each animal 6.0 to 8.0 away on the side opposite its travel, so a speed of -2.0
	 * starts at +6..+8, and re-arms jumpTimer at 6.
	 */
	private static void spawnAmbient()
	{
		if (ambientPos == null || level == -1)
		{
			return;
		}
		for (int i = 0; i < ambientPos.length; i++)
		{
			ambientPos[i][0] = -CricketGame.randomBetween(393216, 524288);
			ambientPos[i][0] *= ambientSpeeds[level][i] > 0 ? 1 : ambientSpeeds[level][i] < 0 ? -1 : 0;
			ambientPos[i][1] = ambientStart[level][i];
			ambientPos[i][2] = level == 3 && i == 0 ? 32768 : 0;
		}
		ambientBack = false;
		jumpActive = true;
		jumpTimer = 6;
	}

	/**
	 * Crossing sprites scale their 16.16 design positions by scaleX and scaleY and animate at 4
	 * frames per unit. Animals draw while jumpActive at their projected feet, with a level-4 hop
	 * from sinLut scaled by 8 or 16 design pixels and a ground shadow raised by half the hop;
	 * scenery loops at 4 frames per unit.
	 */
	private void drawAmbient(Graphics graphics)
	{
		if (level != -1)
		{
			for (int i = 0; i < flapPos.length; i++)
			{
				if (flapSprites[i] != null)
				{
					int x = ((flapPos[i][0] ^ scaleX) & 0x8000000) != 0 ? -(int) ((long) -flapPos[i][0] * scaleX >> 16)
							: (int) ((long) flapPos[i][0] * scaleX >> 16);
					int y = ((flapPos[i][1] ^ scaleY) & 0x8000000) != 0 ? -(int) ((long) -flapPos[i][1] * scaleY >> 16)
							: (int) ((long) flapPos[i][1] * scaleY >> 16);
					flapSprites[i].draw(graphics, (animTime * 4 < 0 ? -(-(animTime * 4) >> 16) : animTime * 4 >> 16) % flapSprites[i].count,
							x < 0 ? -(-x >> 16) : x >> 16, y < 0 ? -(-y >> 16) : y >> 16);
				}
			}
			if (jumpActive)
			{
				for (int i = 0; i < ambientPos.length; i++)
				{
					if (ambientSprites[i * 2] != null)
					{
						Transform.project(tmpScreen, ambientPos[i]);
						int time = level == 4 ? animTime * 4 : animTime * 6;
						int frame = (time < 0 ? -(-time >> 16) : time >> 16) % ambientSprites[i * 2].count;
						int hop = 0;
						if (level == 4)
						{
							int phase = (time / ambientSprites[i * 2].count & 0xffff) << 7;
							int height = FixedPoint.sinLut(phase) * toScreenY(i == 0 ? 8 : 16);
							hop = -(height < 0 ? -(-height >> 16) : height >> 16);
						}
						ambientSprites[i * 2]
								.draw(graphics, frame,
								(tmpScreen[0] < 0 ? -(-tmpScreen[0] >> 16) : tmpScreen[0] >> 16) - (ambientSprites[i * 2].regions[frame].width >> 1),
								(tmpScreen[1] < 0 ? -(-tmpScreen[1] >> 16) : tmpScreen[1] >> 16) - ambientSprites[i * 2].regions[frame].height + hop);
						if (ambientSprites[i * 2 + 1] != null)
						{
							tmpAmbient[0] = ambientPos[i][0];
							tmpAmbient[1] = ambientPos[i][1];
							tmpAmbient[2] = 0;
							Transform.project(tmpScreen, tmpAmbient);
							ambientSprites[i * 2 + 1]
									.draw(graphics, frame,
									(tmpScreen[0] < 0 ? -(-tmpScreen[0] >> 16) : tmpScreen[0] >> 16) - (ambientSprites[i * 2 + 1].regions[frame].width >> 1),
									(tmpScreen[1] < 0 ? -(-tmpScreen[1] >> 16) : tmpScreen[1] >> 16) - (hop >> 1));
						}
					}
				}
			}
			if (levelSprites != null)
			{
				for (int i = 0; i < levelSprites.length; i++)
				{
					if (levelSprites[i] != null)
					{
						int frame = (animTime * 4 < 0 ? -(-(animTime * 4) >> 16) : animTime * 4 >> 16) % levelSprites[i].count;
						// Level 3's second scenery sprite plays forward then back: the frame runs
						// modulo 2 x count - 1 and frames past the end are mirrored. Example:
						// count 4 gives modulo 7, and 5 maps to 8 - 5 - 1 = 2.
						if (level == 3 && i == 1 && (frame = (animTime * 4 < 0 ? -(-(animTime * 4) >> 16) : animTime * 4 >> 16)
								% (levelSprites[i].count * 2 - 1)) >= levelSprites[i].count)
						{
							frame = levelSprites[i].count * 2 - frame - 1 < 0 ? 0
									: levelSprites[i].count * 2 - frame - 1 > levelSprites[i].count - 1 ? levelSprites[i].count - 1
									: levelSprites[i].count * 2 - frame - 1;
						}
						// Level 1 scenery holds frame 0 while the animals are idle.
						if (level == 1 && !jumpActive)
						{
							frame = 0;
						}
						levelSprites[i].draw(graphics, frame, toScreenX(spriteOffsets[level][i][0]), toScreenY(spriteOffsets[level][i][1]));
					}
				}
			}
		}
	}

	/**
	 * Right-aligns the caption at x and centres it vertically on y.
	 */
	private static void drawLabelRight(Graphics graphics, String text, int x, int y)
	{
		Rect size = Canvas2.titleFont.measure(text);
		Canvas2.titleFont.drawText(graphics, text, x - size.width, y - (size.height >> 1), viewport);
	}

	/**
	 * Fills the tutorial panel for a state: per-ball advice at state 0, control help at states 2
	 * to 4, and the display tour at 9 to 14. Setting tutorialWait freezes update() until a key
	 * clears it. The panel covers the middle three quarters of the screen, moved to the top while
	 * bowling in state 3.
	 */
	private static void showTutorialText(int state)
	{
		tutorialText.clear();
		boolean bowling = match.controlMode == 1;
		switch (state)
		{
		case 0:
			if (bowling)
			{
				switch (match.ballsBowled)
				{
				case 1:
					tutorialText.addText(Canvas2.titleFont,
							"BOWL 1 OF 3\n\nSPIN BALLS CHANGE DIRECTION ON THE FIRST BOUNCE - THE SLOWEST BALL TYPE.");
					break;
				case 2:
					tutorialText.addText(Canvas2.titleFont,
							"BOWL 2 OF 3\n\nSEAM BALLS ARE FAST AND SWERVE IN THE AIR - HARD TO PREDICT.\n\nBALLS WHICH HIT THE EDGES OF THE BAT ARE HIT AT AN ANGLE.");
					break;
				case 3:
					tutorialText.addText(Canvas2.titleFont,
							"BOWL 3 OF 3\n\nFAST BALLS LEAVE LITTLE REACTION TIME AND CANNOT BE HIT WITH THE EDGES OF THE BAT.\n\nBALLS WHICH HIT THE CENTRE OF THE BAT WILL GO STRAIGHT FORWARD.");
					break;
				default:
					break;
				}
			}
			else
			{
				switch (match.ballsBowled)
				{
				case 1:
					tutorialText.addText(Canvas2.titleFont,
							"BAT 1 OF 3\n\nSPIN BALLS CHANGE DIRECTION ON THE FIRST BOUNCE.\n\nRELEASE FIRE BEFORE THE BALL REACHES THE BAT OR YOU WILL FUMBLE THE SHOT");
					break;
				case 2:
					tutorialText.addText(Canvas2.titleFont,
							"BAT 2 OF 3\n\nSEAM BALLS ARE FAST AND SWERVE IN THE AIR - HARD TO PREDICT.\n\nIF THE BATTER GETS HIT, HE LOSES SUPER-SHOT POWER AND MAY DEFLECT THE BALL INTO THE WICKETS.");
					break;
				case 3:
					tutorialText.addText(Canvas2.titleFont,
							"BAT 3 OF 3\n\nFAST BALLS FLY STRAIGHT BUT CANNOT BE HIT WITH THE EDGES OF THE BAT.\n\nIF THE BALL LANDS NEAR TO THE BOWLER YOU MAY BE CAUGHT OUT");
					break;
				default:
					break;
				}
			}
			tutorialWait = true;
			break;
		case 2:
			if (bowling)
			{
				tutorialText.addText(Canvas2.titleFont, "PRESS 5 OR FIRE TO CHOOSE BOWL TYPE");
				tutorialWait = true;
			}
			break;
		case 3:
			tutorialText.addText(Canvas2.titleFont,
					bowling ? "JOYSTICK OR 2468 TO MOVE BALL BOUNCE AIM POSITION"
					: "JOYSTICK OR 2468 TO MOVE BATTER TO INTERCEPT BALL");
			tutorialWait = true;
			break;
		case 4:
			if (!bowling)
			{
				tutorialText.addText(Canvas2.titleFont,
						"HOLD 5 OR FIRE TO POWER UP SHOT. RELEASE KEY WHEN THE POWER REACHES THE DESIRED AMOUNT.");
				tutorialWait = true;
			}
			break;
		case 9:
			tutorialText.addText(Canvas2.titleFont,
					"WELCOME TO THE TUTORIAL.\n\nHERE WE'LL GO THROUGH THE KEY PRESSES AND ON SCREEN ACTION, JUST SIT BACK AND WATCH\n\nPRESS FIRE OR 5 TO MOVE ONTO THE NEXT SCREEN.");
			tutorialWait = true;
			break;
		case 10:
			tutorialText.addText(Canvas2.titleFont, "RUNS SCORED.\n\nTHIS INDICATES THE RUNS YOU HAVE VS YOUR OPPONENT");
			tutorialWait = true;
			break;
		case 11:
			tutorialText.addText(Canvas2.titleFont,
					"NUMBER OF WICKETS.\nYOU START WITH 3.\n\nEACH TIME YOU ARE BOWLED OUT OR CAUGHT YOU LOSE A WICKET!");
			tutorialWait = true;
			break;
		case 12:
			tutorialText.addText(Canvas2.titleFont,
					"THIS IS THE SUPER SHOT POWER BAR:\n\nSCORING 4'S AND 6'S FILLS THE POWER UP.\nWHEN FULL A SUPER SHOT CAN BE MADE FOR MORE POINTS");
			tutorialWait = true;
			break;
		case 13:
			tutorialText.addText(Canvas2.titleFont,
					"THIS IS THE SUPER BALL POWER BAR:\n\nTHIS FILLS UP WITH EACH BOWLED NEAR MISS OR 0 SCORED.\nWHEN FULL A SUPER BOWL CAN BE MADE");
			tutorialWait = true;
			break;
		case 14:
			tutorialText.addText(Canvas2.titleFont,
					"WHEN BATTING YOU CAN DIRECT YOUR SHOTS \nBY PRESSING\nLEFT, UP OR RIGHT\nAFTER RELEASING FIRE");
			tutorialWait = true;
			break;
		default:
			break;
		}
		tutorialText.bounds.x = 0;
		tutorialText.bounds.y = screenHeight / 8;
		tutorialText.bounds.width = screenWidth;
		tutorialText.bounds.height = screenHeight * 6 / 8;
		if (bowling && match.state == 3)
		{
			tutorialText.bounds.y = 0;
		}
		tutorialText.layout();
	}

	/**
	 * Shown while tutorialWait holds or in states 9 and up. Copies the backdrop region behind the
	 * text, or fills the background colour, then paints the text between two bars under a title:
	 * DEMONSTRATION during play, TUTORIAL at 9, GAME DISPLAY after.
	 */
	private static void drawTutorialPanel(Graphics graphics)
	{
		if (!tutorialWait && match.state < 9)
		{
			return;
		}
		try
		{
			if (GameApp.screen.backdrop != null)
			{
				graphics.drawRegion(GameApp.screen.backdrop, 0, tutorialText.bounds.y + tutorialText.bounds.y - 4,
						GameApp.screen.backdrop.getWidth() < screenWidth ? GameApp.screen.backdrop.getWidth() : screenWidth, tutorialText.bounds.height + 16, 0, 0,
						tutorialText.bounds.y + tutorialText.bounds.y - 8, 20);
			}
			else
			{
				if (ImageSequence.clipDirty)
				{
					graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
					ImageSequence.clipDirty = false;
				}
				graphics.setColor(((Canvas2) GameApp.screen).backgroundColor);
				graphics.fillRect(0, tutorialText.bounds.y + tutorialText.bounds.y - 4, screenWidth, tutorialText.bounds.height + 16);
			}
		}
		catch (Exception e)
		{
		}
		tutorialText.paint(graphics);
		int headerY = tutorialText.bounds.y + tutorialText.bounds.y - GameData.barImage.regions[3].height - 2;
		GameData.barImage.draw(graphics, 0, 0, headerY);
		int titleY = headerY + (GameData.barImage.regions[3].height - Canvas2.titleFont.getLineHeight() >> 1);
		if (match.state <= 7)
		{
			drawCentered(graphics, Canvas2.titleFont, "DEMONSTRATION", titleY);
		}
		if (match.state == 9)
		{
			drawCentered(graphics, Canvas2.titleFont, "TUTORIAL", titleY);
		}
		if (match.state > 9)
		{
			drawCentered(graphics, Canvas2.titleFont, "GAME DISPLAY", titleY);
		}
		int footerY = tutorialText.bounds.y + tutorialText.bounds.y + tutorialText.bounds.height + 4;
		GameData.barImage.draw(graphics, 0, 0, footerY);
	}

	/**
	 * Draws a triangle from the tutorial panel's vertical middle to the given point, marking the
	 * item being explained.
	 */
	private static void drawPointer(Graphics graphics, int x, int y)
	{
		if (ImageSequence.clipDirty)
		{
			graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
			ImageSequence.clipDirty = false;
		}
		int baseY = tutorialText.bounds.y + tutorialText.bounds.y + tutorialText.bounds.height / 2;
		graphics.setColor(16776960);
		graphics.fillTriangle((screenWidth >> 1) - 8, baseY, (screenWidth >> 1) + 8, baseY, x, y);
	}

	/**
	 * State 2 while bowling labels the meter's three bands (seam top, fast middle, spin bottom)
	 * and state 4 while batting labels the power bar, each before the panel is drawn.
	 */
	private void drawTutorialOverlay(Graphics graphics)
	{
		switch (match.state)
		{
		case 0:
			drawTutorialPanel(graphics);
			return;
		case 2:
			if (match.controlMode == 1)
			{
				int right = bowlPowerBar.bounds.x - 2;
				int left = right - toScreenX(16);
				int top = bowlPowerBar.bounds.y;
				int bottom = bowlPowerBar.bounds.y + bowlPowerBar.bounds.height;
				int middle = top + (bowlPowerBar.bounds.height >> 1);
				int upper = middle - toScreenY(4);
				int lower = middle + toScreenY(4);
				if (ImageSequence.clipDirty)
				{
					graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
					ImageSequence.clipDirty = false;
				}
				graphics.setColor(65280);
				graphics.fillTriangle(left, top, right, top, right, upper);
				drawLabelRight(graphics, "SEAM BALL", left, (top * 2 + upper) / 3);
				graphics.setColor(16776960);
				graphics.fillTriangle(left, middle, right, upper, right, lower);
				drawLabelRight(graphics, "FAST BALL", left, middle);
				graphics.setColor(255);
				graphics.fillTriangle(right, lower, right, bottom, left, bottom);
				drawLabelRight(graphics, "SPIN BALL", left, (lower + bottom * 2) / 3);
				drawTutorialPanel(graphics);
				return;
			}
			break;
		case 3:
			drawTutorialPanel(graphics);
			return;
		case 4:
			{
				if (match.controlMode == 1)
				{
					return;
				}
				int left = batPowerBar.bounds.x + batPowerBar.bounds.width + 2;
				int right = left + toScreenX(16);
				int top = batPowerBar.bounds.y;
				int bottom = batPowerBar.bounds.y + batPowerBar.bounds.height;
				if (ImageSequence.clipDirty)
				{
					graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
					ImageSequence.clipDirty = false;
				}
				graphics.setColor(16383);
				graphics.fillTriangle(left, top, right, top, left, bottom);
				Canvas2.titleFont.drawText(graphics, "POWER", left, top - (Canvas2.titleFont.getLineHeight() >> 1), viewport);
				drawTutorialPanel(graphics);
				return;
			}
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			drawTutorialPanel(graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Overview view: installs its camera once, then draws the cutscene, zones, effects and ball,
	 * the trail in state 7 after a strong shot or a zone hit, bouncing arrows when bonus runs were
	 * earned, popups and HUD.
	 */
	private void drawOverview(Graphics graphics)
	{
		if (!levelLoaded)
		{
			setupReplayCamera();
		}
		if (cutsceneImage != null)
		{
			if (ImageSequence.clipDirty)
			{
				graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
				ImageSequence.clipDirty = false;
			}
			graphics.drawImage(cutsceneImage, 0, 0, 20);
		}
		drawZones(graphics);
		drawSplash(graphics);
		drawBall(graphics);
		if (match.state == 7 && (match.shotCount > 4 || match.hitMask > 0))
		{
			sampleTrajectory(match.progress());
			drawTrajectory(graphics);
		}
		if (match.bonusRuns > 0)
		{
			drawZoneArrows(graphics);
		}
		drawPopups(graphics);
		drawHud(graphics);
		drawDust(graphics);
		drawHitEffect(graphics);
	}

	/**
	 * Replay: places the camera for the current progress, resets the bails at the start of the
	 * trail and knocks them when the last trail point is reached with shot state 2, then draws
	 * backdrop, pitch, trail, stumps, ball, result text, hints and a blinking replay badge.
	 */
	private void drawReplay(Graphics graphics)
	{
		updateReplayCamera(match.progress());
		if (sampleIndex == 0)
		{
			resetCamera();
		}
		if (camMode == 0 && sampleIndex == match.lastTrail && match.shotState == 2)
		{
			randomizeCamera();
		}
		if (GameApp.screen.backdrop == null)
		{
			if (ImageSequence.clipDirty)
			{
				graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
				ImageSequence.clipDirty = false;
			}
			graphics.setColor(9482398);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		else
		{
			if (ImageSequence.clipDirty)
			{
				graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
				ImageSequence.clipDirty = false;
			}
			graphics.drawImage(GameApp.screen.backdrop, 0, 0, 20);
		}
		drawReplayPitch(graphics);
		drawTrajectory(graphics);
		drawReplayStumps(graphics);
		drawBall(graphics);
		drawScoreText(graphics, screenHeight >> 3);
		drawHints(graphics);
		if (blinkOn)
		{
			replaySprite.draw(graphics, 0, screenWidth - replaySprite.regions[0].width - toScreenX(8), screenHeight - replaySprite.regions[0].height - toScreenY(8));
		}
	}

	/**
	 * Main view: restores the main camera if another was installed and draws the sky twice, one
	 * screen apart, so the scroll wraps without a gap before the backdrop.
	 */
	private void drawMain(Graphics graphics)
	{
		if (levelLoaded)
		{
			initCameraValues();
		}
		if (skySprite != null)
		{
			int offset = skyOffset < 0 ? -(-skyOffset >> 16) : skyOffset >> 16;
			skySprite.draw(graphics, 0, offset, 0);
			skySprite.draw(graphics, 0, offset - screenWidth, 0);
		}
		if (tutorialOrBgImage != null)
		{
			if (ImageSequence.clipDirty)
			{
				graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
				ImageSequence.clipDirty = false;
			}
			graphics.drawImage(tutorialOrBgImage, 0, 0, 20);
		}
		else
		{
			if (ImageSequence.clipDirty)
			{
				graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
				ImageSequence.clipDirty = false;
			}
			graphics.setColor(3162270);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		if (match.state <= 8)
		{
			drawAmbient(graphics);
			drawZones(graphics);
			// In play states the ball is painted in one of four depth slots by its y against the
			// bowler, the batter and the stumps, so it appears in front of or behind each.
			if (match.state >= 4 && match.ballPos[1] < match.batPosition[1])
			{
				drawBall(graphics);
			}
			drawBowler(graphics);
			drawSplash(graphics);
			drawCursorBack(graphics);
			if (match.state >= 4 && match.ballPos[1] > match.batPosition[1] && match.ballPos[1] < match.ballPosition[1])
			{
				drawBall(graphics);
			}
			drawBatter(graphics);
			if (match.state >= 4 && match.ballPos[1] > match.ballPosition[1] && match.ballPos[1] < CricketGame.stumpTarget[1])
			{
				drawBall(graphics);
			}
			drawStumps(graphics);
			drawCursorFront(graphics);
			if (match.state >= 4 && match.ballPos[1] > CricketGame.stumpTarget[1])
			{
				drawBall(graphics);
			}
			drawPopups(graphics);
			if (match.controlMode == 0 && match.state >= 3 && match.state <= 4)
			{
				drawCountdown(graphics);
			}
		}
		drawHud(graphics);
		drawDust(graphics);
		drawHitEffect(graphics);
		if (isDemoMode)
		{
			drawTutorialOverlay(graphics);
		}
	}

	/**
	 * Centres text horizontally with its top at y.
	 */
	private static void drawCentered(Graphics graphics, BitmapFont font, String text, int y)
	{
		Rect size = font.measure(text);
		size.x = screenWidth - size.width >> 1;
		size.y = y;
		font.drawText(graphics, text, size.x, size.y, size);
	}

	/**
	 * Like drawCentered, shifted right by offsetX.
	 */
	private static void drawCenteredOffset(Graphics graphics, BitmapFont font, String text, int offsetX, int y)
	{
		Rect size = font.measure(text);
		size.x = offsetX + (screenWidth - size.width >> 1);
		size.y = y;
		font.drawText(graphics, text, size.x, size.y, size);
	}

	/**
	 * Bonus-objects screen shown while showTutorial is set: overview camera, cutscene, title and
	 * the zones revealed over time.
	 */
	private void drawBonusObjects(Graphics graphics)
	{
		if (!levelLoaded)
		{
			setupReplayCamera();
		}
		if (cutsceneImage != null)
		{
			if (ImageSequence.clipDirty)
			{
				graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
				ImageSequence.clipDirty = false;
			}
			graphics.drawImage(cutsceneImage, 0, 0, 20);
		}
		drawCentered(graphics, Canvas2.bodyFont, "BONUS OBJECTS", Canvas2.bodyFont.getLineHeight() >> 1);
		drawZoneList(graphics, true);
		drawZones(graphics);
	}

	/**
	 * Reveals one valued zone per half unit of idleTime: idleTime 1.5 gives a limit of 3. Once
	 * every valued zone is shown and more time passes, the level's animal badge with the power-up
	 * icon appears, and after a further step a blinking prompt.
	 */
	private void drawZoneList(Graphics graphics, boolean labels)
	{
		try
		{
			int shown = 0;
			int counted = 0;
			int limit = idleTime * 2 < 0 ? -(-(idleTime * 2) >> 16) : idleTime * 2 >> 16;
			for (int i = 0; i < match.shotZones.size(); i++)
			{
				if (shown >= limit)
				{
					return;
				}
				if (CricketGame.runValues[level][i] > 0)
				{
					drawZone(graphics, i, labels);
					shown++;
					counted++;
				}
			}
			if (limit > counted && ambientSpriteNames[level] != null && ambientSprites[0] != null)
			{
				int centerX = toScreenX(mapBadgePos[level][0]);
				int halfWidth = ambientSprites[0].regions[0].width + sbPowerupSprite.regions[0].width >> 1;
				int centerY = toScreenY(mapBadgePos[level][1]);
				ambientSprites[0].draw(graphics, 0, centerX - halfWidth, centerY - (ambientSprites[0].regions[0].height >> 1));
				sbPowerupSprite.draw(graphics, 0, centerX - halfWidth + ambientSprites[0].regions[0].width, centerY - (sbPowerupSprite.regions[0].height >> 1));
			}
			if (limit > counted + 1 && blinkOn)
			{
				drawCentered(graphics, Canvas2.titleFont, "PRESS 5 OR FIRE", screenHeight - Canvas2.titleFont.getLineHeight() * 2);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Draws the screen bounding box of a projected zone polygon as a rounded rectangle, labelled
	 * with its run value masked to its low byte and centred, clamped to the screen width.
	 */
	private static void drawZone(Graphics graphics, int index, boolean labels)
	{
		if (index >= 0 && index < match.shotZones.size())
		{
			int[][] zone = (int[][]) match.shotZones.elementAt(index);
			int minX = 67108864;
			int maxX = -67108864;
			int minY = 67108864;
			int maxY = -67108864;
			for (int i = 0; i < zone.length; i++)
			{
				Transform.project(trailPoints[0], zone[i]);
				if (trailPoints[0][0] < minX)
				{
					minX = trailPoints[0][0];
				}
				if (trailPoints[0][0] > maxX)
				{
					maxX = trailPoints[0][0];
				}
				if (trailPoints[0][1] < minY)
				{
					minY = trailPoints[0][1];
				}
				if (trailPoints[0][1] > maxY)
				{
					maxY = trailPoints[0][1];
				}
			}
			int left = minX < 0 ? -(-minX >> 16) : minX >> 16;
			int right = maxX < 0 ? -(-maxX >> 16) : maxX >> 16;
			int top = minY < 0 ? -(-minY >> 16) : minY >> 16;
			int bottom = maxY < 0 ? -(-maxY >> 16) : maxY >> 16;
			if (ImageSequence.clipDirty)
			{
				graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
				ImageSequence.clipDirty = false;
			}
			graphics.setColor(16777215);
			graphics.drawRoundRect(left, top, right - left, bottom - top, 10, 10);
			if (labels)
			{
				String text = "+" + (CricketGame.runValues[level][index] & 0xff);
				Rect size = Canvas2.bodyFont.measure(text);
				size.x = left + right - size.width >> 1;
				size.x = size.x < 0 ? 0 : size.x > screenWidth - size.width ? screenWidth - size.width : size.x;
				size.y = top + bottom - size.height >> 1;
				Canvas2.bodyFont.drawText(graphics, text, size.x, size.y, size);
			}
		}
	}

	/**
	 * The phase advances 128.0 per unit and wraps within 256.0; the bounce is (sinLut + 1.0) x
	 * toScreenY(4). Zones in fielderMask show frame 0 and only the lastFielder one bounces; the
	 * rest show frame 1 and all bounce.
	 */
	private void drawZoneArrows(Graphics graphics)
	{
		arrowPhase += ((GameApp2.speedFactor ^ 0x800000) & 0x8000000) != 0 ? -(int) (-GameApp2.speedFactor * 8388608L >> 16)
				: (int) (GameApp2.speedFactor * 8388608L >> 16);
		while (arrowPhase < 0)
		{
			arrowPhase += 16777217;
		}
		while (arrowPhase > 16777216)
		{
			arrowPhase -= 16777217;
		}
		int wave = (FixedPoint.sinLut(arrowPhase) + 65536) * toScreenY(4);
		int bounce = wave < 0 ? -(-wave >> 16) : wave >> 16;
		for (int i = 0; i < match.shotZones.size(); i++)
		{
			if (CricketGame.runValues[level][i] > 0)
			{
				int[][] zone = (int[][]) match.shotZones.elementAt(i);
				int minX = 67108864;
				int maxX = -67108864;
				int minY = 67108864;
				for (int k = 0; k < zone.length; k++)
				{
					Transform.project(trailPoints[0], zone[k]);
					if (trailPoints[0][0] < minX)
					{
						minX = trailPoints[0][0];
					}
					if (trailPoints[0][0] > maxX)
					{
						maxX = trailPoints[0][0];
					}
					if (trailPoints[0][1] < minY)
					{
						minY = trailPoints[0][1];
					}
				}
				int left = minX < 0 ? -(-minX >> 16) : minX >> 16;
				int right = maxX < 0 ? -(-maxX >> 16) : maxX >> 16;
				int top = minY < 0 ? -(-minY >> 16) : minY >> 16;
				if ((match.fielderMask & 1 << i) != 0)
				{
					arrowSprite.draw(graphics, 0, (left + right) / 2 - arrowSprite.regions[0].width / 2, top - arrowSprite.regions[0].height / 2 - (match.lastFielder == i ? bounce : 0));
				}
				else
				{
					arrowSprite.draw(graphics, 1, (left + right) / 2 - arrowSprite.regions[0].width / 2, top - bounce - arrowSprite.regions[0].height / 2);
				}
			}
		}
	}

	/**
	 * Picks one view per frame: bonus objects while showTutorial is set; outside the demo, the
	 * overview once the ball is past the batter with no catch or celebration pending, or after
	 * input locks; replay in state 8; otherwise the main view. The continue prompt and the pause
	 * overlay are drawn on top.
	 */
	public final void draw(Graphics graphics)
	{
		// offPitch is 1 when the ball's y is short of creasePoint or it is more than 6.0 to either
		// side.
		int offPitch = match.ballPos[1] >= CricketGame.creasePoint[1] && match.ballPos[0] >= -393216 && match.ballPos[0] <= 393216 ? 0 : 1;
		// bigHit counts a shot above 4, or bonus runs while in state 7.
		int bigHit = match.shotCount <= 4 && (match.bonusRuns <= 0 || match.state != 7) ? 0 : 1;
		// unhit is 1 when neither fielder zone was reached.
		int unhit = match.fielderZone[0] == 0 && match.fielderZone[1] == 0 ? 1 : 0;
		// notOut is 1 with no catch (shot state 1) and no out flag left standing after a fielder
		// hit.
		int notOut = match.shotState != 1 && (!match.isOutFlag || match.fielderHitDone) ? 1 : 0;
		// celebrating keeps the main view for the celebration once state 7 outlasts its duration.
		int celebrating = match.state == 7 && match.stateTime > match.stateDuration && batterSet == 1 ? 1 : 0;
		if (showTutorial)
		{
			loadLevelImages(1);
			drawBonusObjects(graphics);
		}
		else if ((match.state >= 4 && (bigHit != 0 || offPitch != 0) && unhit != 0 && notOut != 0 && celebrating == 0 || inputLocked) && !isDemoMode)
		{
			loadLevelImages(1);
			drawOverview(graphics);
		}
		else if (match.state == 8 && !inputLocked)
		{
			drawReplay(graphics);
		}
		else
		{
			loadLevelImages(0);
			drawMain(graphics);
		}
		if (match.state == 7 && match.stateTime > match.stateDuration && !isDemoMode && !paused && !showTutorial && !inputLocked)
		{
			drawCentered(graphics, Canvas2.titleFont, "PRESS 5 OR FIRE", screenHeight - (Canvas2.titleFont.getLineHeight() * 5 >> 1));
		}
		if (paused)
		{
			if (pausedByOther)
			{
				drawCentered(graphics, Canvas2.titleFont, "GAME PAUSED", screenHeight - Canvas2.titleFont.getLineHeight() >> 1);
				drawCentered(graphics, Canvas2.titleFont, "BY OTHER PLAYER", screenHeight + Canvas2.titleFont.getLineHeight() >> 1);
				return;
			}
			menu.refresh();
			GameData.paintMenuItems(graphics, menu);
			menu.paint(graphics);
		}
	}

	/**
	 * Key handling in order: ignore during transitions and, after locking, while match.timer is
	 * not negative; dismiss the bonus screen; pass the key to the base class; open pause; feed the
	 * menu; clear tutorial text; then the game actions.
	 */
	public final void keyPressed2(int key)
	{
		try
		{
			if (GameApp.transitioning)
			{
				return;
			}
			if (inputLocked && match.timer >= 0)
			{
				return;
			}
			int action = -9999;
			try
			{
				action = mapKey(key);
			}
			catch (Exception e)
			{
			}
			if (showTutorial && !paused)
			{
				showTutorial = false;
				return;
			}
			super.keyPressed2(key);
			// Keys -6 (outside the demo), -7 and -11 open the pause menu, also over an
			// other-player pause, which pendingResume remembers; networked games send message 18
			// with value 1.
			if ((key == -6 && !isDemoMode || key == -7 || key == -11) && (!paused || pausedByOther))
			{
				paused = true;
				pendingResume = pausedByOther;
				pausedByOther = false;
				if (GameData.matchState != 0)
				{
					GameData.sendValue(18, 1);
					Storage.flush();
				}
				return;
			}
			if (paused && !pausedByOther)
			{
				menu.handleEvent(keyState, -1);
				return;
			}
			if (tutorialWait && !paused)
			{
				tutorialWait = false;
				return;
			}
			// Batting: fire in state 4 starts the power bar at the ball's travel, shows the first
			// swing frame and sets throwSpeed to 0.25; afterwards, before the ball flies, 4, 6 and
			// 2 set the shot direction to -1, 1 and 0.
			if (match.controlMode == 0 && !match.isPlayerBatting)
			{
				if (match.state >= 4 && match.state < 5 && (key == Canvas.KEY_NUM5 || action == Canvas.FIRE) && batPowerBar.mode == 0)
				{
					batPowerBar.setStart(match.ballPos[1] - CricketGame.releasePoint[1]);
					batterFrame = 1;
					match.throwSpeed = 16384;
				}
				if (batPowerBar.mode > 0 && !match.ballInFlight)
				{
					if (key == Canvas.KEY_NUM4 || action == Canvas.LEFT)
					{
						match.curveBias = -1;
					}
					if (key == Canvas.KEY_NUM6 || action == Canvas.RIGHT)
					{
						match.curveBias = 1;
					}
					if (key == Canvas.KEY_NUM2 || action == Canvas.UP)
					{
						match.curveBias = 0;
					}
				}
			}
			else if (match.controlMode == 1 && !match.isPlayerBowling)
			{
				// Bowling: fire during the run-up starts the bowl meter at the current state time;
				// fire held while the ball hits the bat runs the stump check, and during a catch
				// chance before state 7 it sets edgeFlag.
				if (match.state == 3 && (key == Canvas.KEY_NUM5 || action == Canvas.FIRE))
				{
					bowlPowerBar.setStart(match.stateTime);
				}
				if (match.ballHitsBat && (keyState & 0x10) != 0)
				{
					match.checkStumpHit();
				}
				if (match.isOutFlag && (keyState & 0x10) != 0 && match.state < 7)
				{
					match.edgeFlag = true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Releasing fire in state 4 while batting ends a running power bar at the ball's travel and
	 * sets throwSpeed from the bar's value.
	 */
	public final void keyReleased2(int key)
	{
		try
		{
			super.keyReleased2(key);
			int action = -9999;
			try
			{
				action = mapKey(key);
			}
			catch (Exception e)
			{
			}
			if (match.controlMode == 0 && !match.isPlayerBatting && match.state >= 4 && match.state < 5 && (key == Canvas.KEY_NUM5 || action == Canvas.FIRE))
			{
				if (batPowerBar.mode == 1)
				{
					batPowerBar.setEnd(match.ballPos[1] - CricketGame.releasePoint[1]);
				}
				match.throwSpeed = batPowerBar.getValue();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes a flag, then, only for a single-player match in game mode 0 or 1 in progress, the
	 * match counters, level, opponent, location, cup and mode, nine statistics per side and
	 * pendingTutorial. load reads the same order, so the two must change together.
	 */
	public static void save(DataOutputStream stream)
	{
		try
		{
			if (isBallInPlay() && GameData.matchState == 0 && GameData.gameMode < 2)
			{
				stream.writeBoolean(true);
				stream.writeInt(match.momentum);
				stream.writeInt(match.pressure);
				stream.writeInt(match.runTotals[0]);
				stream.writeInt(match.runTotals[1]);
				stream.writeInt(match.ballsInOver);
				stream.writeInt(match.ballsBowled);
				stream.writeInt(match.extraCount);
				stream.writeInt(match.controlMode);
				stream.writeInt(match.fielderMask);
				stream.writeInt(match.lastFielder);
				stream.writeInt(match.hitMask);
				stream.writeInt(level);
				stream.writeInt(Session.selectedIndex);
				stream.writeInt(LocationSelectScreen.locationIndex);
				stream.writeInt(GameData.cupIndex);
				stream.writeInt(GameData.gameMode);
				for (int i = 0; i < 2; i++)
				{
					stream.writeInt(Statistics.runs[i]);
					stream.writeInt(Statistics.bowls[i]);
					stream.writeInt(Statistics.fours[i]);
					stream.writeInt(Statistics.sixes[i]);
					stream.writeInt(Statistics.wickets[i]);
					stream.writeInt(Statistics.catches[i]);
					stream.writeInt(Statistics.targets[i]);
					stream.writeInt(Statistics.strikeRate[i]);
					stream.writeInt(Statistics.economy[i]);
				}
				stream.writeBoolean(GameData.pendingTutorial);
			}
			else
			{
				stream.writeBoolean(false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Restores what save wrote; setLevel(0) first resets the screen and match, then the stored
	 * values, level included, overwrite them. Difficulty tables come from Session.STATS and
	 * STAT_BONUSES at selectedIndex - 1, and the match restarts at state 0 before the statistics
	 * are read.
	 */
	public final void load(DataInputStream stream) throws IOException
	{
		try
		{
			if (stream.readBoolean())
			{
				setLevel(0);
				match.momentum = stream.readInt();
				match.pressure = stream.readInt();
				match.runTotals[0] = stream.readInt();
				match.runTotals[1] = stream.readInt();
				match.ballsInOver = stream.readInt();
				match.ballsBowled = stream.readInt();
				match.extraCount = stream.readInt();
				match.controlMode = stream.readInt();
				match.fielderMask = stream.readInt();
				match.lastFielder = stream.readInt();
				match.hitMask = stream.readInt();
				level = stream.readInt();
				Session.selectedIndex = stream.readInt();
				LocationSelectScreen.locationIndex = stream.readInt();
				GameData.cupIndex = stream.readInt();
				GameData.gameMode = stream.readInt();
				CricketGame.difficultyWeights = Session.STATS[Session.selectedIndex - 1];
				CricketGame.fieldWeights = Session.STAT_BONUSES[Session.selectedIndex - 1];
				match.setState(0);
				for (int i = 0; i < 2; i++)
				{
					Statistics.runs[i] = stream.readInt();
					Statistics.bowls[i] = stream.readInt();
					Statistics.fours[i] = stream.readInt();
					Statistics.sixes[i] = stream.readInt();
					Statistics.wickets[i] = stream.readInt();
					Statistics.catches[i] = stream.readInt();
					Statistics.targets[i] = stream.readInt();
					Statistics.strikeRate[i] = stream.readInt();
					Statistics.economy[i] = stream.readInt();
				}
				GameData.pendingTutorial = stream.readBoolean();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the shared projection buffer itself, so its values change at the next projection.
	 */
	public static int[] screenPoint()
	{
		return tmpScreen;
	}

	/**
	 * Gives Popup the power-up sprite it draws for captionless popups.
	 */
	public static ImageSequence powerupSprite()
	{
		return sbPowerupSprite;
	}
}
