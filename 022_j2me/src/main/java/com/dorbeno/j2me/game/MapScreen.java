/*
 * Runs the lake map screen, where the player steers a boat across a scrolling lake picture and
 * picks a fishing spot to start a fishing session. The constructor loads the images and a
 * collision bitmap, scales positions written for a 360x480 map to the real image size, and sets up
 * the barrier lines and fishing spots; open() and close() reload and release the images around
 * each visit. Each frame process() handles pause and confirmation, input, timers and the update
 * chain (particles, ripples, highlights, boat movement, scrolling), and paint() draws the result.
 * paint() also advances the sonar, red pulse and hint-timer animations, so their speed follows the
 * number of paint calls. Lock states, the current location and spot, and the pause menu are static
 * and shared with other screens; positions and velocities are 16.16 fixed point, and angles wrap
 * at 0x1000000, which is 256 whole units per turn.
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
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.BitVector;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.util.Rand;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Also acts as the pause menu's control handler. Because locationLocked, currentLocation,
 * currentFishingSpot and the menu controls are static, every instance and the other screens read
 * and write the same lock and selection state.
 */
public class MapScreen extends ScreenLayout implements ControlHandler
{
	// CONSTANTS
	// Boat /////////////////////////////////////////////////////////////////////
	private static final int fpBoatThrustSlow			= FixedPoint.stringToFP( "25.0" );
	/**
	 * Thrust values are in pixels per second for a 360 pixel wide map; getBoatThrust passes them
	 * through getFPScaled so the speed follows the real map width.
	 */
	private static final int fpBoatThrustMedium 		= FixedPoint.stringToFP( "30.0" );
	private static final int fpBoatThrustFast 			= FixedPoint.stringToFP( "35.0" );
	private static final int fpBoatSpecialThrust 		= FixedPoint.stringToFP( "35.0" );
	/**
	 * Multiplied by the frame delta and added to an angle that wraps at 256 whole units, so the
	 * rate is in those units per second whatever the trailing note says.
	 */
	private static final int fpBoatRotSpeed 			= FixedPoint.stringToFP( "90.0" ); // degs/sec
	private static final int fpBoatBounceAmplitude 		= FixedPoint.stringToFP( "1.5" );
	private static final int fpBoatBounceFrequency 		= FixedPoint.stringToFP( "180" ); // s/sec
	/**
	 * Applied once per update rather than per second, so each frame keeps 98% of the previous
	 * velocity.
	 */
	private static final int fpBoatSlowRate 			= FixedPoint.stringToFP( "0.98" );
	
	/**
	 * Distance behind the boat centre, along its heading, where engine particles and ripples are
	 * spawned.
	 */
	private static final int fpBoatSize 				= FixedPoint.stringToFP( "4" );

	// Boat Engine Particles ////////////////////////////////////////////////////
	private static final int maxParticleLife 			= 10; // frames
	private static final int maxParticles 				= 10;
	private static final int particleSize 				= 1;
	private static final int particleSpreadX 			= 3;
	private static final int particleSpreadY 			= 3;
	
	/**
	 * Colours are 0xRRGGBB; drawParticles blends between these two by remaining life.
	 */
	private static final int particleColourStart 		= 0x00B0D0FF;
	private static final int particleColourEnd 			= 0x001C323E;

	// Boat Water Ripples ///////////////////////////////////////////////////////
	private static final int maxRipples 					= 16;
	/**
	 * A new ripple is spawned at most once per 0.25 seconds of thrusting without a collision.
	 */
	private static final int fpRippleSpawnTime 				= FixedPoint.stringToFP( "0.25" ); // sec
	private static final int fpRippleLifeTime 				= FixedPoint.stringToFP( "2" ); // sec
	private static final int fpRippleSizeMin 				= FixedPoint.stringToFP( "2" ); // pix
	private static final int fpRippleSizeMax 				= FixedPoint.stringToFP( "20" ); // pix
	private static final int fpRippleSpread 				= FixedPoint.stringToFP( "2" ); // pix
	
	/**
	 * Each ripple is drawn as a 120 degree arc centred on its angle, which is randomised by up to
	 * 90 degrees either side.
	 */
	private static final int rippleArcDegrees 				= 120;
	private static final int rippleAngleSpreadDegrees 		= 90;
	
	private static final int rippleColourStart 				= 0x0080C0FF;
	private static final int rippleColourEnd 				= 0x001C323E;
	
	// Boat hilight /////////////////////////////////////////////////////////////////////
	private static final int fpBoatHilightRadius 		= FixedPoint.stringToFP( "6" );
	private static final int fpBoatHilightExpandRadius 	= FixedPoint.stringToFP( "16" );

	private static final int boatHilightColour			= 0x0002A202;
	
	// Lockable location hilights ////////////////////////////////////////////////////
	private static final int fpSpotRadius 				= FixedPoint.stringToFP( "3" );
	/**
	 * Ring radius swings between the base radius and base plus this value as the flash angle's
	 * sine goes from -1 to 1, giving 3 to 5 pixels here and 4 to 11 pixels for the current spot.
	 */
	private static final int fpSpotExpandRadius 		= FixedPoint.stringToFP( "2" );
	private static final int fpCurrSpotRadius 			= FixedPoint.stringToFP( "4" );
	private static final int fpCurrSpotExpandRadius 	= FixedPoint.stringToFP( "7" );

	private static final int spotCentreSize				= 5;
	private static final int spotColour					= 0x00FF5B00;
	private static final int currSpotColour				= 0x0000FF00;
	private static final int spotCentreColour			= 0x00FF0000;
	
	private static final int fpFlashFrequency 			= FixedPoint.stringToFP( "100" ); // s/sec
	
	// Lockable locations ///////////////////////////////////////////////////////
	private static final int numLocations = 5;
	// Lockable fishing spots ///////////////////////////////////////////////////////
	public static final int numFishingSpots = 8;
	
	/**
	 * Distance, in map pixels scaled to the display, within which the boat counts as being at a
	 * spot; the squared value lets getFishingSpot compare without a square root.
	 */
	private static final int fishingSpotRadius = BaseScreen.getScaledX( 16 );
	private static final int fishingSpotRadius2 = fishingSpotRadius * fishingSpotRadius;
	
	// Location barrier floats ///////////////////////////////////////////////////////
	private static final int floatSize				= 2; // pix
	/**
	 * Spacing along the barrier between floats; also used to work out how many floats a barrier
	 * needs.
	 */
	private static final int fpFloatGap			 	= FixedPoint.stringToFP( "5" ); // pix
	private static final int fpFloatBounceHeight	= FixedPoint.stringToFP( "1.0" ); // pix
	private static final int fpFloatBounceFrequency	= FixedPoint.stringToFP( "90" ); // s/sec
	/**
	 * Each float's bounce phase is this much ahead of the previous one, so the row ripples instead
	 * of bobbing in step.
	 */
	private static final int fpFloatPhaseOffset		= FixedPoint.stringToFP( "22" ); // degs
	
	// Locations //////////////////////////////////////////////////////////////////////
	public static final int cLocationIsland 		= 0;
	public static final int cLocationShack 			= 1;
	public static final int cLocationLighthouse 	= 2;
	public static final int cLocationMarina 		= 3;
	public static final int cLocationRiver 			= 4;
	
	/**
	 * Start position in the authored 360x480 coordinates; resetBoat scales it to the real map.
	 */
	private static final int startX 					= 240;
	private static final int startY 					= 262;
	private static final int startRot 					= FixedPoint.stringToFP( "224" );
	private static final int startLocation				= cLocationIsland;
	
	// VARIABLES
	private Image imgLake;  
	private ImageSet isMap;
	
	private ImageSequence gfxSmallBoat, gfxMidBoat, gfxFastBoat;
	private ImageSequence gfxSonar;
	
	/**
	 * One bit per collision cell, row-major; a set bit means the cell is blocked. Stays null if
	 * the collision file cannot be opened.
	 */
	private BitVector	colMap				= null;
	/**
	 * Side of one collision cell in map pixels, read as the first byte of the collision file.
	 */
	private int			colGranularity		= 1;
	
	private ImageSequence gfxMenu;
	
	private int mapWidth;
	private int mapHeight;
	
	// Boat /////////////////////////////////////////////////
	private int fpBoatX;
	private int fpBoatY;
	private int fpBoatVelX,fpBoatVelY;
	private int fpScrollX;
	private int fpScrollY;
	private int fpBoatAngle;
	/**
	 * fpBoatBounceOffset is subtracted from the boat's drawn y only, so bobbing never affects
	 * collision or scrolling.
	 */
	private int fpBoatBounceAngle, fpBoatBounceOffset;

	private ImageSequence gfxBoat = null;
	private int boatFrame;
	private int sonarFrame,sonarAnimDelay;
	
	// Boat engine particles ////////////////////////////////////
	private int[] particleXpos	= new int[maxParticles];
	private int[] particleYpos	= new int[maxParticles];
	private int[] particleLife	= new int[maxParticles];
	private int particleClock		= 0;
	private int particleInitClock	= 0; 
	
	// Boat trail ripples /////////////////////////////////////////////////////////
	private int[][] fpRipplePos = new int[maxRipples][2];
	private int[][] fpRippleDir = new int[maxRipples][2];
	private int[] fpRippleLife = new int[maxRipples];
	private int[] fpRippleRadius = new int[maxRipples];
	private int[] rippleAngle = new int[maxRipples];
	/**
	 * A stopped ripple keeps the radius it had when it hit something instead of growing further.
	 */
	private boolean[] rippleStopped = new boolean[maxRipples]; // has this ripple collided with a barrier
	
	private int nextRipple;
	private int fpRippleClock = 0;

	// hilights at location /////////////////////////////////////////////////////
	private boolean drawHilight;
	private boolean useNewSonar;
	/**
	 * Set by paint whenever a sonar-mode spot is drawn; while it is true process() holds the
	 * re-randomise timer still.
	 */
	private boolean bKeepSpot;
	private int fpFlashAngle;
	
	// start pos, end pos, unit direction and float count of each location barrier
	private int[][] locationBoundaryStartPos = new int[numLocations][2];
	private int[][] locationBoundaryEndPos = new int[numLocations][2];
	private int[][] fpLocationBoundaryDir = new int[numLocations][2];
	private int[] locationBoundaryNumFloats = new int[numLocations];
	private int fpFloatBounceAngle;
	/**
	 * Static so lock state survives a new MapScreen and can be changed by other screens through
	 * the static unlock methods.
	 */
	private static boolean[] locationLocked = new boolean[numLocations];
	private static boolean[] locationDefaultLockState = new boolean[numLocations];
	public static int currentLocation = -1;
	/**
	 * Barrier the boat is touching this frame, or -1; paint uses it to show that location's locked
	 * message.
	 */
	private int lockedLocationID = -1;
	
	// fishing spots /////////////////////////////////////////////////////
	public static int currentFishingSpot = -1;
	/**
	 * Per spot: centre x and y, then minimum x and y, then maximum x and y, all in scaled map
	 * pixels; the centre is re-chosen inside the box each time spots are randomised.
	 */
	private int[][] fishingSpotPos = new int[numFishingSpots][6];
	// centrepos, minpos, maxpos
	private int[] fishingSpotLocation = new int[numFishingSpots];
	/**
	 * Number of paint calls left during which the find-a-fishing-spot hint is shown.
	 */
	private int findFishingSpotTimer;
	private boolean showCatchFishWarning;
	private boolean waitingToCheckIn;
	public static boolean[] fishingSpotPopulated;
	public static int[][] fishingSpotPopulation;
	public static int[] fishingSpotPopulationSize;
	
	// components ////////////////////////////////////////////////////////////////////////
	public static MenuLayout currentMenu = null;
	public static MenuLayout menuPause = new MenuLayout();
	public static GuiControl controlPauseTitle		= new GuiControl( false );
	public static GuiControl controlResume		= new GuiControl( true );
	public static GuiControl controlMainMenu	= new GuiControl( true );
	
	private boolean isPaused = false;
	private boolean areYouSure = false;
	
	private TextLayout textCheckInWarning = new TextLayout();
	private TextLayout textCheckInWaiting = new TextLayout();
	
	static final	int	cBorderX = BaseScreen.getScaledX(3);
	static final	int	cBorderY = BaseScreen.getScaledY(3);

    /**
     * Replaced with a new instance on every randRange call.
     */
    public static Rand random;
    
	private int randomiseTimer;
	private int spotsShown;
	/**
	 * Set once in the constructor to a value from 8 to 20; half of it is the diameter of the
	 * sonar-mode spot markers.
	 */
	public static int fishPoulationArcade = 8;
	public static boolean bNewGame;

	// METHODS
	public MapScreen()
	{
		// init() must run before initLocation and initFishingSpot because the map scaling reads
		// mapWidth and mapHeight, which init() takes from the lake image.
		bNewGame = true;
		init();
		initLocation( cLocationIsland	, 184,256, 266,306, false );
		initLocation( cLocationShack	, 258,183, 315,238, true );
		initLocation( cLocationLighthouse,148,221, 142,274, true );
		initLocation( cLocationMarina	, 159,285, 185,302, true );
		initLocation( cLocationRiver	, 289,365, 235,435, true );
		
		initFishingSpot( 0, 195,35,  179,14,  255,61, cLocationShack ); 
		
		initFishingSpot( 1, 297,134,  287,64,  306,207, cLocationShack ); 
		initFishingSpot( 2, 277,305,  207,234,  294,326, cLocationIsland ); 
		
		initFishingSpot( 3, 184,172, 157,152,  211,184, cLocationIsland ); 
		
		initFishingSpot( 4, 75,134,   45,104,  110,147, cLocationLighthouse ); 
		initFishingSpot( 5, 65,201,   54,184,  107,261, cLocationLighthouse ); 
		
		initFishingSpot( 6, 125,380,   78,368,  143,384, cLocationMarina ); 
		
		initFishingSpot( 7, 285,442,   267,413,  323,457, cLocationRiver ); 
		
		// Shows the spot hint for 300 paint calls.
		findFishingSpotTimer = 300; // num frames
		
		// Applies the default lock flags that the initLocation calls above have just recorded.
		lockDefaultLocations();
		
		createPauseMenu();
		createText();
		
		// The population arrays are static and are reallocated by every new MapScreen;
		// resetPopulation depends on them having been allocated here.
		fishingSpotPopulated = new boolean[numFishingSpots];
		fishingSpotPopulation = new int[numFishingSpots][18];
		fishingSpotPopulationSize = new int[numFishingSpots];
		fishPoulationArcade = randRange(8,20);
	}
	
	// 16.16 fixed point multiply
	private static int fpMult( int a, int b )
	{
		// Multiplies two 16.16 values by forming the product in a long and dropping the 16
		// fraction bits, for example 1.5 (98304) times 2.0 (131072) gives 3.0 (196608).
		return ((a^b) & 0x8000000) != 0 ? -(int)(((long)-a*b)>>16) : (int)(((long)a*b)>>16);
	}
	
	/**
	 * Stores a barrier line in scaled map pixels, its unit direction and its float count. Example:
	 * a line whose length comes out at 96 pixels gets 96/5+2 = 21 floats; any line shorter than 5
	 * pixels still gets at least 3.
	 */
	private void initLocation( int id, int sx, int sy, int ex, int ey, boolean defaultLocked )
	{
		locationBoundaryStartPos[id][0] = getMapScaledX( sx );
		locationBoundaryStartPos[id][1] = getMapScaledY( sy );
		locationBoundaryEndPos[id][0] = getMapScaledX( ex );
		locationBoundaryEndPos[id][1] = getMapScaledY( ey );
		locationDefaultLockState[id] = defaultLocked;
		
		// Converts the endpoint differences to 16.16 by shifting the magnitude, keeping the sign
		// separately.
		int dirX = ((locationBoundaryEndPos[id][0]-locationBoundaryStartPos[id][0])<0) ? -((-(locationBoundaryEndPos[id][0]-locationBoundaryStartPos[id][0]))<<16) : ((locationBoundaryEndPos[id][0]-locationBoundaryStartPos[id][0])<<16);
		int dirY = ((locationBoundaryEndPos[id][1]-locationBoundaryStartPos[id][1])<0) ? -((-(locationBoundaryEndPos[id][1]-locationBoundaryStartPos[id][1]))<<16) : ((locationBoundaryEndPos[id][1]-locationBoundaryStartPos[id][1])<<16);

		// Length of the line as 16.16; the small +2 keeps it above zero for a degenerate line, so
		// the divisions below do not divide by zero.
		int len = FixedPoint.sqrt_bits(fpMult(dirX,dirX)+fpMult(dirY,dirY)) + 2;
		
		// Dividing each component, widened and shifted, by the length gives a 16.16 unit
		// direction.
		fpLocationBoundaryDir[id][0] = (int)(((long)dirX << 16)/len);
		fpLocationBoundaryDir[id][1] = (int)(((long)dirY << 16)/len);
		
		if( len <= 0 )
		{
			System.out.println("Assertion Failure: len>0\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[310]");
			try { throw new Exception(); } catch( Exception e ) { e.printStackTrace(); }
		}
		// Integer length divided by the integer float gap, plus 2 so both ends carry a float.
		locationBoundaryNumFloats[id] = ((len)<0 ? -((-(len))>>16) : ((len)>>16)) / ((fpFloatGap )<0 ? -((-(fpFloatGap ))>>16) : ((fpFloatGap )>>16)) + 2;

		// ensure there's always at least 3 floats in a barrier
		locationBoundaryNumFloats[id] = (3 > locationBoundaryNumFloats[id]) ? 3 : locationBoundaryNumFloats[id];
		
		System.out.println("location: "+id+" has "+locationBoundaryNumFloats[id]+" floats due to len: "+((len)<0 ? -((-(len))>>16) : ((len)>>16)));
	}
	
	/**
	 * Records one fishing spot's centre and bounding box scaled to the map, plus the location that
	 * owns it.
	 */
	private void initFishingSpot( int id, int px, int py, int minx, int miny, int maxx, int maxy, int location )
	{
		fishingSpotPos[id][0] = getMapScaledX( px );
		fishingSpotPos[id][1] = getMapScaledY( py );
		fishingSpotPos[id][2] = getMapScaledX( minx );
		fishingSpotPos[id][3] = getMapScaledY( miny );
		fishingSpotPos[id][4] = getMapScaledX( maxx );
		fishingSpotPos[id][5] = getMapScaledY( maxy );

		fishingSpotLocation[id] = location;
		// randomise each run
		randomiseFishingSpots();
	}
	 
	/**
	 * Returns a value from min to max inclusive, using a new generator seeded from the current
	 * time; for example min 8 and max 20 gives abs(val) % 13 + 8.
	 */
	public static int randRange(int min, int max) {
	    	random = new Rand();
	        int seed;
			seed = (int) System.currentTimeMillis();
	        random.setSeed(seed);      	    	
	        return Math.abs(random.val())%(max-min + 1) + min;
	        }

	/**
	 * Moves the first six spots to new random centres inside their bounding boxes and restarts the
	 * re-randomise timer and the hint timer.
	 */
	public void randomiseFishingSpots()
	{
		// 6 fish spots
		int x = 0;
		int y = 0;
		for( int i=0; i<6; i++ )
		{
			// pick a new position inside the spot's bounds
			x = randRange(fishingSpotPos[i][2],fishingSpotPos[i][4]);
	        y = randRange(fishingSpotPos[i][3],fishingSpotPos[i][5]);

			fishingSpotPos[i][0] = x; 
			fishingSpotPos[i][1] = y; 
		}
		randomiseTimer=0;
		findFishingSpotTimer = 300;
	}
	
	/**
	 * Loads the lake image and the map image set, looks up the boat, sonar and menu sequences,
	 * reads the collision bitmap and puts the boat at the start.
	 */
	private void init()
	{
		imgLake = ImageSet.loadImage( "/lakemap.png" );
		isMap = new ImageSet( "/map.is", false );

		gfxSmallBoat	= isMap.getImageSequence( "map-boat" );
		gfxMidBoat		= isMap.getImageSequence( "mid-boat" );
		gfxFastBoat		= isMap.getImageSequence( "fast-boat" );
		
		gfxSonar		= isMap.getImageSequence( "sonar" );
		gfxMenu			= isMap.getImageSequence( "pausemenu" );

		if( gfxSmallBoat == null )
		{
			System.out.println("Assertion Failure: gfxSmallBoat != null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[379]");
			try { throw new Exception(); } catch( Exception e ) { e.printStackTrace(); }
		}
		if( gfxMidBoat == null )
		{
			System.out.println("Assertion Failure: gfxMidBoat != null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[380]");
			try { throw new Exception(); } catch( Exception e ) { e.printStackTrace(); }
		}
		if( gfxFastBoat == null )
		{
			System.out.println("Assertion Failure: gfxFastBoat != null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[381]");
			try { throw new Exception(); } catch( Exception e ) { e.printStackTrace(); }
		}
		if( gfxMenu == null )
		{
			System.out.println("Assertion Failure: gfxMenu != null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[382]");
			try { throw new Exception(); } catch( Exception e ) { e.printStackTrace(); }
		}
		
		// Map size comes from the lake image, so every scaled position and clamp depends on this
		// image loading first.
		mapWidth = imgLake.getWidth();
		mapHeight = imgLake.getHeight();
		
		loadCollisionData( "/lakemap-heightmap.bin" );

		resetBoat();
	}

	/**
	 * Reads a granularity byte followed by a bit vector from a resource. A failure is only logged;
	 * colGranularity and colMap keep whatever values were assigned before the exception.
	 */
	private void loadCollisionData( String filename )
	{
		DataInputStream is = null;
		try
		{
			is = new DataInputStream( getClass().getResourceAsStream( filename ) );
			colGranularity	= is.readByte();
			colMap			= new BitVector( 0 );
			
			colMap.load( is );

			System.out.println( "******** Loaded collision data for map ***** " );
		}
		catch( Exception ex )
		{
			System.out.println( 
					"\n\n*******************************************************\n" +
					"Couldn't load the collision data from: " + filename +
					"\n*******************************************************\n\n" );
			System.out.println( ex );
		}
		finally
		{
			// Closes the stream in every case, ignoring any error from the close.
			if( is != null )
			{
				try { is.close(); } catch( Exception e ) { }
			}
		}
	}
	
	// scales a fixed point value authored for a 360 pixel wide map to the actual map width
	private int getFPScaled( int fpInitial )
	{
		// Scales by mapWidth/360: the value is divided by 360 in 16.16 (23592960) and then
		// multiplied by the map width, so 30.0 on a 240 pixel map becomes 20.0.
		int fpMapWidth = (mapWidth)<0 ? -((-(mapWidth))<<16) : ((mapWidth)<<16);
		return fpMult( (int)(((long)fpInitial << 16)/23592960L), fpMapWidth );
	}
	
	// positions are authored for a 360 x 480 map
	private int getMapScaledX( int initialx )
	{
		// Divides by 360 in 16.16 (23592960) and multiplies by the width; for example 180 on a 240
		// pixel wide map gives 0.5 times 240, which is 120.
		int fpInitial = (initialx)<0 ? -((-(initialx))<<16) : ((initialx)<<16);
		int fpMapWidth = (mapWidth)<0 ? -((-(mapWidth))<<16) : ((mapWidth)<<16);
		
		int fpX = fpMult( (int)(((long)fpInitial << 16)/23592960L), fpMapWidth );
		return (fpX)<0 ? -((-(fpX))>>16) : ((fpX)>>16);
	}
	
	/**
	 * Same as getMapScaledX but divides by 480 (31457280 in 16.16) and multiplies by the map
	 * height.
	 */
	private int getMapScaledY( int initialy )
	{
		int fpInitial = (initialy)<0 ? -((-(initialy))<<16) : ((initialy)<<16);
		int fpMapHeight = (mapHeight)<0 ? -((-(mapHeight))<<16) : ((mapHeight)<<16);
		
		int fpY = fpMult( (int)(((long)fpInitial << 16)/31457280L), fpMapHeight );
		return (fpY)<0 ? -((-(fpY))>>16) : ((fpY)>>16);
	}
	
	/**
	 * Puts the boat back at the scaled start with no velocity or scroll, clears all particles and
	 * ripples, restores the sonar and highlight state, clears the current location and spot, and
	 * picks the boat graphic.
	 */
	public void resetBoat()
	{
		fpBoatX			= (getMapScaledX( startX )<0) ? -((-getMapScaledX( startX ))<<16) : (getMapScaledX( startX )<<16);
		fpBoatY			= (getMapScaledY( startY )<0) ? -((-getMapScaledY( startY ))<<16) : (getMapScaledY( startY )<<16);
		fpBoatVelX		= 0;
		fpBoatVelY		= 0;
		fpScrollX		= 0;
		fpScrollY		= 0;
		fpBoatAngle		= startRot;
		fpBoatBounceAngle = 0;
		fpBoatBounceOffset = 0;

		for( int i=0; i<maxParticles; i++ )
		{
			particleLife[i] = 0;
		}
		for( int i=0; i<maxRipples; i++ )
		{
			fpRippleLife[i] = 0;
		}
		nextRipple = 0;
		fpRippleClock = 0;
		useNewSonar = true;
		sonarFrame = 0;
		sonarAnimDelay = 0;

		drawHilight		= true;

		fpFlashAngle = 0;

		currentLocation = -1;
		currentFishingSpot = -1;
		showCatchFishWarning = false;
		waitingToCheckIn = false;
		
		refreshUnlockedStuff();

		// Without a shop screen the small boat is used; otherwise the better owned boat wins, and
		// a quick game (gameType 0) always uses the small boat.
		if( GameApp.frontEnd.shopScreen == null )
		{
			gfxBoat = gfxSmallBoat;
		}
		else if( ShopScreen.playerHasBoat2() )
		{
			gfxBoat = gfxFastBoat;
		}
		else if( ShopScreen.playerHasBoat1() )
		{
			gfxBoat = gfxMidBoat;
		}
		else
		{
			gfxBoat = gfxSmallBoat;
		}
		if( FrontEnd.gameType == 0 )
		{
			gfxBoat = gfxSmallBoat;
		}
	}
	
	/**
	 * Rebuilds the title and both button images from the current language strings and re-lays out
	 * the menu, so it can be called again after a language change.
	 */
	public void setupPauseMenuText()
	{
		BitmapFont pmFont = ScreenStack.fontSmallTight;

		controlPauseTitle.controlImage	= new TextImage( ScreenStack.font,	"" +MultiLingual.get(119)+ "" );
		controlResume.controlImage	= new TextImage( pmFont,	"" +MultiLingual.get(123)+ "" );
		controlMainMenu.controlImage	= new TextImage( pmFont,	"" +MultiLingual.get(122)+ "" );

		menuPause.layout();
	}

	
	/**
	 * Adds the three controls, spans the menu across the display, centres it vertically from the
	 * height worked out by layout, and makes this screen the handler that receives selections.
	 */
	public void createPauseMenu()
	{
		setupPauseMenuText();
		
		menuPause.addControl( controlPauseTitle );
		menuPause.addControl( controlResume );
		menuPause.addControl( controlMainMenu );
		
		menuPause.clipRect.w = (short) BaseScreen.displayWidth;
		menuPause.clipRect.x0 = 0;
		menuPause.clipRect.y0 = (short) ((BaseScreen.displayHeight-menuPause.clipRect.h) / 2);
		menuPause.controlHandler = this;
		
		GameScreen.updateMenuHeight(menuPause);
		menuPause.open();
	}
	
	
	/**
	 * Resume clears the pause; Main Menu only sets areYouSure, which swaps the menu for a
	 * confirmation that process() resolves on the next key press.
	 */
	public void controlExecuted( ScreenLayout container, GuiControl control )
	{
		if( container == menuPause )
		{
			if( control == controlResume )
			{
				isPaused = false;
			}
			if( control == controlMainMenu )
			{
				areYouSure = true;
			}
		}
	}
	
	/**
	 * Prepares the two centred text blocks, each allowing six small-font lines starting at scaled
	 * y 100; the warning is built from two strings and the waiting text from one.
	 */
	public void createText()
	{
		textCheckInWarning.iLayoutFlags = 1;
		textCheckInWarning.clipRect.x0 = 0;
		textCheckInWarning.clipRect.w = (short)BaseScreen.displayWidth;
		textCheckInWarning.clipRect.y0 = (short)BaseScreen.getScaledY( 100 );
		textCheckInWarning.clipRect.h = (short)(ScreenStack.fontSmall.getFontHeight()*6);

		textCheckInWaiting.iLayoutFlags = 1;
		textCheckInWaiting.clipRect.x0 = 0;
		textCheckInWaiting.clipRect.w = (short)BaseScreen.displayWidth;
		textCheckInWaiting.clipRect.y0 = (short)BaseScreen.getScaledY( 100 );
		textCheckInWaiting.clipRect.h = (short)(ScreenStack.fontSmall.getFontHeight()*6);

		textCheckInWarning.clearText();
		textCheckInWarning.formatText( ScreenStack.fontSmall, ""+MultiLingual.get(113)+"" );
		textCheckInWarning.formatText( ScreenStack.fontSmall, ""+MultiLingual.get(114)+"" );
		textCheckInWarning.layout();
		
		textCheckInWaiting.clearText();
		textCheckInWaiting.formatText( ScreenStack.fontSmall, ""+MultiLingual.get(115)+"" );
		textCheckInWaiting.layout();
	}
	
	/**
	 * Shows the loading state, reloads images released by close(), and applies the lock set for
	 * the current mode: a quick game unlocks everything, otherwise the lock set follows the
	 * competition number. The boat is reset only when gameTime is 0, so returning mid-competition
	 * keeps its position.
	 */
	public void open()
	{
		Application.setAppLoading();
		
		if( imgLake == null )
		{
			imgLake = ImageSet.loadImage( "/lakemap.png" );
		}
				
		isMap.reloadImages();

		if( FrontEnd.gameType == 0 )
		{
			unlockAreaForCompetition( 4 );
			fpBoatVelX = 0;
			fpBoatVelY = 0;
		}
		else
		{
			unlockAreaForCompetition( GameSequence.competition );
			if( GameScreen.gameTime == 0 )
			{
				resetBoat();
				fpBoatVelX = 0;
				fpBoatVelY = 0;
			}
		}
		
		spotsShown = 0;
		bKeepSpot = false;
		
		// Fresh spot positions on every visit; spotsShown and bKeepSpot are cleared first so the
		// re-randomise timer is not held.
		randomiseFishingSpots();
	}
	
	/**
	 * Releases the lake image and the image set's images; open() must run again before the next
	 * paint.
	 */
	public void close()
	{
		imgLake = null;
		isMap.unloadImages();
	}
	
	public void layout()
	{
	}

	/**
	 * Returns true for any point on or outside the map's one-pixel border, otherwise the collision
	 * bit for the cell holding the point. Example with granularity 2 and width 241: a row holds
	 * 121 cells, so point (10,6) reads bit 5 + 3*121 = 368.
	 */
	public boolean isObstructed( int screenX, int screenY )
	{
		boolean obstructed = true;
		
		if( (screenX > 0) &&(screenX < (mapWidth-1)) &&
			(screenY > 0) && (screenY < (mapHeight-1)) )
		{
			// Within map range
	
			int x = screenX / colGranularity;
			int y = screenY / colGranularity;

			// Rounds the row width up so a partial cell at the right edge still has a column.
			int colmapW = (mapWidth / colGranularity) + ((mapWidth % colGranularity) == 0 ? 0 : 1);
			int pixel = x + (y * colmapW);
			
			obstructed = colMap.isBitSet( pixel );
		}

		return obstructed;
	}
	
	/**
	 * Sonar ring state advanced inside paint: the diameter grows from 4 toward 32 by 3, then 2,
	 * then 1 per step, and restarts at 4.
	 */
	int expandMult = 3;
	int sonarMax = 32;
	int sonarMin = 4;
	int sonarCurrent = sonarMin;
	
	/**
	 * Red channel of the pulsing spot markers, moving between 50 and 255 in steps of 5; redfade is
	 * 0 while rising and 1 while falling.
	 */
	int red,redfade;
	{ red = 50; redfade = 0; }

	// rendering
	public void paint( Graphics g )
	{
		// Each ternary of this form shifts the magnitude and restores the sign, so fixed point
		// values truncate toward zero: -1.5 becomes -1, not -2. Screen positions are map positions
		// minus the scroll.
		int backgroundOffsetX	= ((fpScrollX)<0 ? -((-(fpScrollX))>>16) : ((fpScrollX)>>16));
		int backgroundOffsetY	= ((fpScrollY)<0 ? -((-(fpScrollY))>>16) : ((fpScrollY)>>16));
		
		int boatPosX			= ((fpBoatX-fpScrollX)<0 ? -((-(fpBoatX-fpScrollX))>>16) : ((fpBoatX-fpScrollX)>>16));
		int boatPosY			= ((fpBoatY-fpScrollY-fpBoatBounceOffset)<0 ? -((-(fpBoatY-fpScrollY-fpBoatBounceOffset))>>16) : ((fpBoatY-fpScrollY-fpBoatBounceOffset)>>16));
		int boatPosYNoBounce	= ((fpBoatY-fpScrollY)<0 ? -((-(fpBoatY-fpScrollY))>>16) : ((fpBoatY-fpScrollY)>>16));
		
		// Draw background
		{
			g.drawImage( imgLake, -backgroundOffsetX, -backgroundOffsetY, Graphics.TOP|Graphics.LEFT );
		}
		
		// While paused only the lake, the locked barriers and the pause menu are drawn; the menu
		// is hidden when the confirmation is showing.
		if( isPaused )
		{
			drawLocked( g );
			if (!areYouSure)
			{
			FrontEnd.instance.drawMenuBars( g, currentMenu );
				currentMenu.paint( g );
			}	
		}
		else
		{
			// Draw ripples
			drawRipples( g );
	
			// Draw particles
			drawParticles( g );
			// In sonar mode the boat ring is always drawn, even after steering or thrust have
			// cleared drawHilight.
			if (useNewSonar)
				drawHilight = true;
			
			if( drawHilight )
			{
				g.setColor( boatHilightColour );
		    	// Ring centred on the boat without its bounce offset, so it stays level while the
		    	// boat bobs.
		    	g.drawArc( boatPosX-(sonarCurrent>>1), (boatPosYNoBounce-(sonarCurrent>>1))+0, sonarCurrent, sonarCurrent, 0,360);
				
			     if (useNewSonar)
			     {
					 // boat screen pos, not starting pos
					 gfxSonar.drawImage(g, sonarFrame, boatPosX-(gfxSonar.getRectWidth(sonarFrame)>>1),boatPosY-(gfxSonar.getRectHeight(sonarFrame)>>1));
					 // The ring grows on every other paint call, and the sonar frame moves on
					 // after the delay passes 8, which is once per ten paint calls, cycling frames
					 // 0 to 7.
					 if (sonarAnimDelay%2 == 0)
					 {
						 if (sonarCurrent < sonarMax)
						 {
							 sonarCurrent += expandMult;
							 if (expandMult > 1)
								 expandMult--;
						 }
						 else
						 {
							 sonarCurrent = sonarMin;
							 expandMult = 3;
						 }
					 }
					 if (sonarAnimDelay > 8)   
					 {
						 if (sonarFrame < 7)
							 sonarFrame++;
						 else
							 sonarFrame=0;
						 sonarAnimDelay = 0; // reset
					 }
					 else
						 sonarAnimDelay++;
			     }
			}

			// red pulse for fish finder
			if (redfade == 0 )
			{
				// One full pulse takes about 82 paint calls: 41 steps up to 255 and 41 back down
				// to 50.
				if (red < 255)
					red+=5;
				else
					redfade = 1;
			}
			else 
			{
				if (red > 50)
					red-=5;
				else
					redfade = 0;
			}
			
		     // Counts the markers drawn this frame; a count of 0 releases bKeepSpot so process()
		     // can advance the re-randomise timer again.
		     spotsShown = 0;
			for( int i=0; i<numFishingSpots; i++ )
			{
				// Spots belonging to locked locations are neither drawn nor selectable.
				if( !locationLocked[fishingSpotLocation[i]] )
				{
					int radius;
				    int ringColour;
				    if( i == currentFishingSpot )
				    {
				    	radius = fpMult( fpCurrSpotExpandRadius, FixedPoint.sinLut(fpFlashAngle) );
				    	// Maps the sine, which lies from -1 to 1, onto 0 to the expand radius,
				    	// then adds the base radius; for the current spot this gives 4 to 11
				    	// pixels.
				    	radius = (((radius+fpCurrSpotExpandRadius)>>1)+fpCurrSpotRadius)<0 ? -((-((radius+fpCurrSpotExpandRadius)>>1)-fpCurrSpotRadius)>>16) : (((radius+fpCurrSpotExpandRadius)>>1)+fpCurrSpotRadius)>>16;
				    	ringColour = currSpotColour;
				    }
				    else
				    {
				    	radius = fpMult( fpSpotExpandRadius, FixedPoint.sinLut(fpFlashAngle) );
				    	radius = (((radius+fpSpotExpandRadius)>>1)+fpSpotRadius)<0 ? -((-((radius+fpSpotExpandRadius)>>1)-fpSpotRadius)>>16) : (((radius+fpSpotExpandRadius)>>1)+fpSpotRadius)>>16;
				    	ringColour = spotColour;
				    }
				  
					int cx = fishingSpotPos[i][0] - backgroundOffsetX;
					int cy = fishingSpotPos[i][1] - backgroundOffsetY;
					// With fishPoulationArcade from 8 to 20 this gives a marker diameter from 4 to
					// 10 pixels.
					int spotsize = (int)(fishPoulationArcade/2);

						if (useNewSonar == false)
						{
							g.setColor( spotCentreColour );
							g.fillRect( cx-(spotCentreSize>>1),cy-(spotCentreSize>>1), spotCentreSize,spotCentreSize );
							g.setColor( ringColour );
							g.drawArc( cx-radius, (cy-radius)+0, radius<<1, radius<<1, 0,360);
						}
						else
						{
							g.setColor(red,0,0);
							g.fillArc(cx-(spotsize>>1)+1,cy-(spotsize>>1)+1,spotsize,spotsize,0,360);
							g.setColor(red,red,red);
							g.drawArc(cx-(spotsize>>1), (cy-(spotsize>>1))+0, spotsize,spotsize,0,360);
							bKeepSpot = true;
							spotsShown++;
						}
					
				}
			}
			
			if (spotsShown == 0)
				bKeepSpot = false;			
			
			// Draw boat
			{ 
				// Barriers are drawn after the spot markers and before the boat, so the boat is on
				// top.
				drawLocked( g );
				
				gfxBoat.drawImage(
						g, boatFrame,
						boatPosX-(gfxBoat.getRectWidth(boatFrame)>>1),
						boatPosY-(gfxBoat.getRectHeight(boatFrame)>>1) );
			}
			
			int locationTextY=BaseScreen.getScaledY( 220 );

			// Being at a spot takes priority: its location name and the fire prompt are shown;
			// otherwise touching a locked barrier shows that location's locked message one font
			// line lower.
			if( currentLocation != -1 )
			{
				GameScreen.drawCenteredText( g, ScreenStack.font, strLocations(currentLocation), locationTextY );
				GameApp.gameScreen.drawPressFire(g, true);
			}
			else if( lockedLocationID != -1 )
			{
				// For language 4, the river location gets a fixed two-line message instead of the
				// localised locked text.
				if (MultiLingual.lang == 4)
				{
					System.out.println("cLocationRiver == 4  lockedLocationID=="+lockedLocationID);
					if (lockedLocationID == 4 )
					{
						GameScreen.drawCenteredText( g, ScreenStack.font,"Cueva de la colina", locationTextY+ScreenStack.font.getFontHeight() );
						GameScreen.drawCenteredText( g, ScreenStack.font,"bloqueado", locationTextY+20+ScreenStack.font.getFontHeight());
					}
					else	
						GameScreen.drawCenteredText( g, ScreenStack.font, strLocationLockedMessages(lockedLocationID), locationTextY+ScreenStack.font.getFontHeight() );
				}
				else
					GameScreen.drawCenteredText( g, ScreenStack.font, strLocationLockedMessages(lockedLocationID), locationTextY+ScreenStack.font.getFontHeight() );
					
			}
			if( waitingToCheckIn==true )
			{
				textCheckInWaiting.paint(g);
			}

			GameApp.gameScreen.drawTicker(g);
		}
		GameApp.gameScreen.drawPlace(g);
		GameApp.gameScreen.drawGameTime(g);

		// The menu icon is drawn bottom right when not paused; while paused the button bar shows
		// either the two confirmation buttons or a single button.
		if( !isPaused )	
		{
		int x =  BaseScreen.displayWidth - gfxMenu.getRectWidth(0) - cBorderX;
		int y =  BaseScreen.displayHeight - gfxMenu.getRectHeight(0) - cBorderY;
		gfxMenu.drawImage( g, 0, x, y );
		}
		else
		{
			if (areYouSure)
			{
				int baseY = (BaseScreen.displayHeight-ScreenStack.font.getFontHeight())>>1;
				GameScreen.drawCenteredText( g, ScreenStack.fontSmall, (""+MultiLingual.get(80)+""), baseY);
				
				int bar_y0 = FrontEnd.instance.iconMenuBar.clipRect.y0;
				((ScreenStack)FrontEnd.instance).drawButton(g,0, (""+MultiLingual.get(96)+""),bar_y0, ScreenStack.menuButtonHeight, 0, 0);
				((ScreenStack)FrontEnd.instance).drawButton(g,1, (""+MultiLingual.get(97)+""),bar_y0, ScreenStack.menuButtonHeight, 0, 1);
			}
			else
			{
				int bar_y0 = FrontEnd.instance.iconMenuBar.clipRect.y0;
				((ScreenStack)FrontEnd.instance).drawButton(g,0, (""+MultiLingual.get(95)+""),bar_y0, ScreenStack.menuButtonHeight, 0, 0);
			}
		}
		// The hint shows for the first 300 unpaused paint calls, and the countdown only runs while
		// it is shown.
		if( findFishingSpotTimer > 0 && !isPaused )
		{
			GameScreen.drawCenteredText( g, ScreenStack.fontSmall, (""+MultiLingual.get(117)+""),BaseScreen.displayHeight>>2);
			GameScreen.drawCenteredText( g, ScreenStack.fontSmall, (""+MultiLingual.get(118)+""),(BaseScreen.displayHeight>>2)+ScreenStack.font.getFontHeight());
			findFishingSpotTimer--;
		}
	}
	
	/**
	 * Draws a row of bobbing white floats along each locked location's barrier, starting at the
	 * barrier start and stepping by the float gap along its unit direction.
	 */
	private void drawLocked( Graphics g )
	{
		int backgroundOffsetX	= ((fpScrollX)<0 ? -((-(fpScrollX))>>16) : ((fpScrollX)>>16));
		int backgroundOffsetY	= ((fpScrollY)<0 ? -((-(fpScrollY))>>16) : ((fpScrollY)>>16));
	
		g.setColor( spotCentreColour );
		// float barriers at locked locations /////////////////////////////////////////////////////
		for( int i=0; i<numLocations; i++ )
		{
			if( locationLocked[i] )
			{
				{
					int fpx = locationBoundaryStartPos[i][0];
					int fpy = locationBoundaryStartPos[i][1];
					
					// convert to screen pos
					fpx -= backgroundOffsetX;
					fpy -= backgroundOffsetY;
					// The start point is converted to screen pixels first and then to 16.16, so
					// stepping by the fractional gap does not build up rounding error.
					fpx = (fpx<0) ? -((-fpx)<<16) : (fpx<<16);
					fpy = (fpy<0) ? -((-fpy)<<16) : (fpy<<16);
	    				
					g.setColor( 0x00FFFFFF );
					
					int addx = fpMult( fpLocationBoundaryDir[i][0], fpFloatGap );
					int addy = fpMult( fpLocationBoundaryDir[i][1], fpFloatGap );
				
					int numFloats = locationBoundaryNumFloats[i];
					int fpBounceAngle = fpFloatBounceAngle;
					 
					for( int j=0; j<numFloats; j++ )
					{
						int fpBounceY = fpMult( fpFloatBounceHeight, FixedPoint.sinLut(fpBounceAngle) );
						g.fillRect( ((fpx)<0 ? -((-(fpx))>>16) : ((fpx)>>16))-(floatSize>>1), ((fpy+fpBounceY)<0 ? -((-(fpy+fpBounceY))>>16) : ((fpy+fpBounceY)>>16))-(floatSize>>1), floatSize, floatSize );
						fpx += addx;
						fpy += addy;
						fpBounceAngle += fpFloatPhaseOffset;
						// Each float's phase is wrapped at a full turn, just like the shared
						// bounce angle.
						fpBounceAngle &= 0xffffff;
					}
				}
				
			}
		}
	}

	
	/**
	 * Per-frame logic. While paused it only handles the menu or the confirmation and returns;
	 * otherwise it keeps the music going, opens the pause menu on the pause key, runs the timers
	 * and updates in order, and then applies the mode's timer and fire-key rules.
	 */
	public void process()
	{
		GameScreen g = GameApp.gameScreen;
		if( isPaused )
		{
			if (areYouSure )
			{
				// On confirmation the game is autosaved unless menuType is -1, and the main menu
				// is pushed; the other key cancels, clears keys and restarts the music.
				if( ScreenLayout.keysDown( 32768 ) )
				{
					if (FrontEnd.menuType != -1) 
						GameApp.autoSave();
					GameApp.frontEnd.pushScreen( FrontEnd.menuMain, true );
					isPaused = false;
					areYouSure = false;
				}
				else if( ScreenLayout.keysDown( 65536 ) )
				{
					BaseScreen.resetKeys();
					isPaused = false;
					areYouSure = false;
					setupSound();
				}
			}
			else
			{
				currentMenu.process();
				BaseScreen.resetKeys();
			}
			
			return;
		}

		setupSound();
		// pushScreen sets currentMenu, which the paused branches of paint and process depend on,
		// so it has to run before isPaused becomes true.
		if( ScreenLayout.keysPressed( 65536 ) )
		{
			pushScreen(menuPause, true);
			isPaused = true;
			areYouSure = false;
			setupSound();
			return;
		}
		
		// randomise timer
		if( randomiseTimer < 600 )
		{
			if (bKeepSpot == false)
				randomiseTimer++;
		}
		else
		{
			randomiseFishingSpots();
			System.out.println("RANDOMISE !!");
			randomiseTimer = 0;
		}

		// updateHilights runs before updateBoatMovement, so the current spot and location come
		// from the previous frame's boat position; scrolling follows the movement so the camera
		// uses the new position.
		updateParticles();
		updateRipples();
		updateHilights();
		
		updateBoatMovement();
		updateScrolling();

		// update flashing text
		g.updateFlashing();
		
		// Quick game: the clock counts down to 0 and then forces the island as the current
		// location, so fire can start a session even away from a spot.
		if( FrontEnd.gameType == 0 ) 
		{
			if( GameScreen.gameTime > 0 )
			{
				GameScreen.gameTime = 0 > (GameScreen.gameTime - Application.lastFrameTime) ? 0 : (GameScreen.gameTime - Application.lastFrameTime);
			}
			else if (currentLocation < 0 )
			{
				currentLocation = 0;
			}
		
			// Fire key 16 maps the location to a background index in which lighthouse and marina
			// are swapped (lighthouse 3, marina 2); bNewGame selects between starting and
			// continuing the quick game.
			if( ScreenLayout.keysPressed(16) == true && currentLocation != -1 )
			{
				{
					 int background = 0; switch(currentLocation) { case MapScreen.cLocationIsland: background = 0; break;
					case MapScreen.cLocationShack: 	background = 1; break;
					case MapScreen.cLocationLighthouse:	background = 3; break;
					case MapScreen.cLocationMarina:	background = 2; break;
					case MapScreen.cLocationRiver: 	background = 4; break;
											} 
					if (!bNewGame)
						GameApp.frontEnd.continueQuickGame( background );						
					else
						GameApp.frontEnd.startQuickGame( background );
				}
				return;
			}
		}
		else
		{
			// Competition: the rivals' AI runs every frame and the game ends and unwinds to the
			// game sequence when the clock reaches 0.
			GameScreen.game.processAI();
	
			if( GameScreen.gameTime > 0 )
			{
				GameScreen.gameTime = 0 > (GameScreen.gameTime - Application.lastFrameTime) ? 0 : (GameScreen.gameTime - Application.lastFrameTime);
			}
			else
			{
				GameSequence gameSequence = FrontEnd.instance.gameSequence;
				gameSequence.gameOver(false);
				GameApp.gameScreen.setGameOver();
				((ScreenStack)FrontEnd.instance).popScreenUntil( FrontEnd.instance.gameSequence, null );
			}
	        
			if( ScreenLayout.keysPressed(16) == true )
			{
				// With the fire key, a pending check-in ends the game, and being at a location
				// starts a session there; the method returns either way, so the rest of the frame
				// is skipped.
				if( waitingToCheckIn==true )
				{
					GameScreen.game.notifyPlayerCheckedIn();
					GameApp.gameScreen.setGameOver();
					GameSequence gameSequence = FrontEnd.instance.gameSequence;
					gameSequence.gameOver(false);
					((ScreenStack)FrontEnd.instance).popScreenUntil( FrontEnd.instance.gameSequence, null );
				}
				if (currentLocation != -1)
				{
					{
						 int background = 0; switch(currentLocation) { case MapScreen.cLocationIsland: background = 0; break;
						case MapScreen.cLocationShack: 	background = 1; break;
						case MapScreen.cLocationLighthouse:	background = 3; break;
						case MapScreen.cLocationMarina:	background = 2; break;
						case MapScreen.cLocationRiver: 	background = 4; break;
												} 
						GameApp.frontEnd.startGame( background );
					}
				}
				return;
			}

			// check competitor stopped catching message
			if( waitingToCheckIn==true && GameScreen.gameTime < GameLogic.competitorStopCatchingTimer )
			{
				GameSequence gameSequence = FrontEnd.instance.gameSequence;
				gameSequence.gameOver(false);
				GameApp.gameScreen.setGameOver();
				((ScreenStack)FrontEnd.instance).popScreenUntil( FrontEnd.instance.gameSequence, null );
			}
		}
	}

	/**
	 * Paused: stops channel 0 if anything is playing. Otherwise it starts tune 5 looping on
	 * channel 0 only when sound is on, no pause dialog is shown and that tune is not already
	 * current, so the per-frame call does not restart it.
	 */
	public void setupSound()
	{
		if( isPaused )
		{
			if( SoundBank.currentSound != -1 )
			{
				SoundBank.stop( 0 );
			}
		}
		else
		{
			int tune;
			tune = 5;
			if ( FrontEnd.sound && !BaseScreen.pauseDialogShown && SoundBank.currentSound != tune )
			{
				SoundBank.play( 0, tune, true, 0 );
			}
		}
	}
	
	/**
	 * Makes the container the current menu, which must be a MenuLayout or the cast fails, resizes
	 * it, selects its first control and opens it.
	 */
	public void pushScreen( ScreenLayout container, boolean transition )
	{
		currentMenu = (MenuLayout) container;
		GameScreen.updateMenuHeight(currentMenu);	
		currentMenu.iSelected = 0;
		currentMenu.open();
	}
	
	/**
	 * Advances the spot flash and float bounce angles by frequency times frame time, wrapping at a
	 * full turn, then derives the current spot and its location from the boat position.
	 */
	private void updateHilights()
	{
		fpFlashAngle += fpMult( fpFlashFrequency, Application.fp_deltatime );
		fpFlashAngle &= 0xffffff;

		fpFloatBounceAngle += fpMult( fpFloatBounceFrequency, Application.fp_deltatime );
		fpFloatBounceAngle &= 0xffffff;
		
		currentFishingSpot = getFishingSpot( ((fpBoatX)<0 ? -((-(fpBoatX))>>16) : ((fpBoatX)>>16)), ((fpBoatY)<0 ? -((-(fpBoatY))>>16) : ((fpBoatY)>>16)) );
		if( currentFishingSpot == -1 )
		{
			currentLocation = -1;
		}
		else
		{
			currentLocation = fishingSpotLocation[currentFishingSpot];
		}
	}
	
	/**
	 * Returns the lowest-index unlocked spot whose centre lies within fishingSpotRadius of the
	 * point, or -1. Example with a radius of 16: an offset of (10,12) gives 244, which is within
	 * 256.
	 */
	private int getFishingSpot( int posX, int posY )
	{
		for( int i=0; i<numFishingSpots; i++ )
		{
			// ignore if the location is locked
			if( !locationLocked[fishingSpotLocation[i]] )
			{
				int dx = fishingSpotPos[i][0] - posX;
				int dy = fishingSpotPos[i][1] - posY;
				
				int dist2 = (dx * dx) + (dy * dy);
				if( dist2 <= fishingSpotRadius2 )
				{
					return i;
				}
			}
		}
		
		return -1;
	}
	
	// Returns true if the player has caught any fish
	private boolean hasPlayerGotAnyFish()
	{
		// Without a competitor fish array there is nothing to weigh, so it returns false;
		// otherwise only the first entry is checked.
		if( GameLogic.competitorFish == null )
		{
			return false;
		}
		
		return GameLogic.getFishWeight( GameLogic.competitorFish[0] ) > 0;
	}
	
	/**
	 * Looks for a locked barrier near a point in map pixels: the point must lie inside the
	 * barrier's bounding box, and then its distance from the line is compared with the radius. The
	 * first locked barrier whose box holds the point decides the result, its index or -1.
	 */
	private int getBarrierCollision( int px, int py, int radius )
	{
		for( int i=0; i<numLocations; i++ )
		{
			if( locationLocked[i] )
			{
				int sx = locationBoundaryStartPos[i][0];
				int ex = locationBoundaryEndPos[i][0];
				
				if( (px < sx && px < ex) || (px > sx && px > ex) )
				{
					// outside the segment's x range means no collision
					continue;
				}

				int sy = locationBoundaryStartPos[i][1];
				int ey = locationBoundaryEndPos[i][1];

				if( (py < sy && py < ey) || (py > sy && py > ey) )
				{
					// outside the segment's y range means no collision
					continue;
				}
	
				int radius2 = (radius * radius);
	
				int dirX = fpLocationBoundaryDir[i][0];
				int dirY = fpLocationBoundaryDir[i][1];
				int dx = (px-sx)<0 ? -((-(px-sx))<<16) : ((px-sx)<<16);
				int dy = (py-sy)<0 ? -((-(py-sy))<<16) : ((py-sy)<<16);
	
				// project the point onto the barrier line
				int dot = fpMult( dx, dirX ) + fpMult( dy, dirY );
	
				dx = sx + ((fpMult( dirX, dot ))<0 ? -((-(fpMult( dirX, dot )))>>16) : ((fpMult( dirX, dot ))>>16));
				dy = sy + ((fpMult( dirY, dot ))<0 ? -((-(fpMult( dirY, dot )))>>16) : ((fpMult( dirY, dot ))>>16));
	
				// The offset from the foot of the perpendicular to the point, in whole pixels, is
				// then squared and compared with the squared radius.
				dx = px - dx;
				dy = py - dy;
	
				int dist2 = (dx * dx) + (dy * dy);
				if( dist2 > radius2 )
				{
					return -1;
				}
				
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Moves the boat one frame: bounce, steering, sprite frame, thrust with exhaust particles,
	 * position step, collision with undo and rebound, ripple spawning, edge clamping and drag, in
	 * that order.
	 */
	private void updateBoatMovement()
	{
		// Add bounce first
		fpBoatBounceOffset = fpMult( fpBoatBounceAmplitude, FixedPoint.sinLut(fpBoatBounceAngle) );
		fpBoatBounceAngle += fpMult( fpBoatBounceFrequency, Application.fp_deltatime );
		fpBoatBounceAngle &= 0xffffff;

		// While waiting to check in the boat still bobs but takes no input and does not move.
		if( waitingToCheckIn==true )
		{
			return;
		}
		
		int fpRotSpeed = fpMult( fpBoatRotSpeed, Application.fp_deltatime );
		// Key masks 2 and 4 turn the boat in opposite directions; turning hides the highlight
		// ring.
		if( ScreenLayout.keysDown( 2 ) )
		{
			fpBoatAngle += fpRotSpeed;
			fpBoatAngle &= 0xffffff;
			
			drawHilight	= false;
		}
		if( ScreenLayout.keysDown( 4 ) )
		{
			fpBoatAngle -= fpRotSpeed;
			fpBoatAngle &= 0xffffff;

			drawHilight = false;
		}
		
		// Calculate boat frame
		if( gfxBoat.numFrames != 16 )
		{
			System.out.println("Assertion Failure: gfxBoat.numFrames == 16\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[1353]");
			try { throw new Exception(); } catch( Exception e ) { e.printStackTrace(); }
		}
		
		// offset by half a frame, then map the angle onto one of 16 frames
		boatFrame = fpBoatAngle + 524288;
		boatFrame >>= 4;
		boatFrame = (boatFrame<0) ? -((-boatFrame)>>16) : (boatFrame>>16);
		boatFrame &= 15;
		
		boolean thrusted = false;
		int fpDirX = 0;
		int fpDirY = 0;

		// Thrust replaces the velocity with heading times thrust times frame time instead of
		// adding to it; the heading cosine is the sine a quarter turn (64 units, 4194304) later.
		if( ScreenLayout.keysDown( 1 ) )
		{
			int fpThrust = fpMult( getBoatThrust(), Application.fp_deltatime );
			
			fpDirX = FixedPoint.sinLut( fpBoatAngle );
			fpDirY = FixedPoint.sinLut( fpBoatAngle + 4194304 );

			fpBoatVelX = fpMult( fpDirX, fpThrust );
			fpBoatVelY = fpMult( fpDirY, fpThrust );

			particleInitClock++;
			// Every seventh thrusting frame, three particles are spawned fpBoatSize pixels behind
			// the boat; when the pool is full the extra ones are dropped.
			if( particleInitClock > 6 )
			{
				particleInitClock = 0;

				int particleX = ((fpBoatX - fpMult( fpDirX, fpBoatSize ))<0) ? -((-(fpBoatX - fpMult( fpDirX, fpBoatSize )))>>16) : ((fpBoatX - fpMult( fpDirX, fpBoatSize ))>>16);
				int particleY = ((fpBoatY - fpMult( fpDirY, fpBoatSize ))<0) ? -((-(fpBoatY - fpMult( fpDirY, fpBoatSize )))>>16) : ((fpBoatY - fpMult( fpDirY, fpBoatSize ))>>16);

				initParticle( particleX, particleY );
				initParticle( particleX, particleY );
				initParticle( particleX, particleY );
			}

			thrusted = true;
			drawHilight = false;
		}

		fpBoatX += fpBoatVelX;
		fpBoatY += fpBoatVelY;

		boolean stopped = false;

		// The boat stops on a blocked collision cell or on a locked barrier within 3 pixels; the
		// barrier id is kept for the locked message in paint.
		if( isObstructed( ((fpBoatX)<0 ? -((-(fpBoatX))>>16) : ((fpBoatX)>>16)), ((fpBoatY)<0 ? -((-(fpBoatY))>>16) : ((fpBoatY)>>16))) )
		{
			stopped = true;
		}
		lockedLocationID = getBarrierCollision(	((fpBoatX)<0 ? -((-(fpBoatX))>>16) : ((fpBoatX)>>16)), ((fpBoatY)<0 ? -((-(fpBoatY))>>16) : ((fpBoatY)>>16)), (3) );
		if( lockedLocationID != -1 )
		{
			stopped = true;
		}

		if( stopped )
		{
			// step back out of the obstruction
			fpBoatX -= fpBoatVelX;
			fpBoatY -= fpBoatVelY;
			// bounce back at a quarter of the speed
			fpBoatVelX = -fpBoatVelX>>2;
			fpBoatVelY = -fpBoatVelY>>2;
		}
		// Ripples are only spawned while the boat is being driven and did not hit anything this
		// frame.
		if( thrusted && !stopped )
		{
			// clock for initRipple
			fpRippleClock += Application.fp_deltatime;
			if( fpRippleClock >= fpRippleSpawnTime )
			{
				fpRippleClock = 0;
				initRipple(
					fpBoatX - fpMult( fpDirX, fpBoatSize ),
					fpBoatY - fpMult( fpDirY, fpBoatSize ),
					fpBoatAngle,
					fpDirX, fpDirY );
			}
		}
		
		// The boat centre is kept at least half its current sprite frame from each map edge.
		int fpBoatMinX = ((gfxBoat.getRectWidth(boatFrame)>>1)<0) ? -(-(gfxBoat.getRectWidth(boatFrame)>>1)<<16) : ((gfxBoat.getRectWidth(boatFrame)>>1)<<16);
		int fpBoatMinY = ((gfxBoat.getRectHeight(boatFrame)>>1)<0) ? -(-(gfxBoat.getRectHeight(boatFrame)>>1)<<16) : ((gfxBoat.getRectHeight(boatFrame)>>1)<<16);
		int fpBoatMaxX = ((mapWidth)<0 ? -((-(mapWidth))<<16) : ((mapWidth)<<16)) - fpBoatMinX;
		int fpBoatMaxY = ((mapHeight)<0 ? -((-(mapHeight))<<16) : ((mapHeight)<<16)) - fpBoatMinY;
		
		if( fpBoatX < fpBoatMinX )
		{
			fpBoatX = fpBoatMinX;
		}
		else if( fpBoatX > fpBoatMaxX )
		{
			fpBoatX = fpBoatMaxX; 
		}
		if( fpBoatY < fpBoatMinY )
		{
			fpBoatY = fpBoatMinY;
		}
		else if( fpBoatY > fpBoatMaxY )
		{
			fpBoatY = fpBoatMaxY; 
		}

		fpBoatVelX = fpMult( fpBoatVelX, fpBoatSlowRate );
		fpBoatVelY = fpMult( fpBoatVelY, fpBoatSlowRate );
	}
	
	/**
	 * Picks the slow, medium or fast thrust from shop ownership alone and scales it to the map
	 * width.
	 */
	private int getBoatThrust()
	{
		if( ShopScreen.playerHasBoat2() )
		{
			return getFPScaled( fpBoatThrustFast );
		}
		else if( ShopScreen.playerHasBoat1() )
		{
			return getFPScaled( fpBoatThrustMedium );
		}
		else
		{
			return getFPScaled( fpBoatThrustSlow );
		}
	}
	
	/**
	 * Centres the view on the boat and clamps it to the map. The lower limit is checked first, so
	 * when the map is smaller than the display the scroll stays at 0.
	 */
	private void updateScrolling()
	{
		int fpMaxScrollX = ((mapWidth-BaseScreen.displayWidth)<0) ? -((BaseScreen.displayWidth-mapWidth)<<16) : ((mapWidth-BaseScreen.displayWidth)<<16);
		int fpMaxScrollY = ((mapHeight-BaseScreen.displayHeight)<0) ? -((BaseScreen.displayHeight-mapHeight)<<16) : ((mapHeight-BaseScreen.displayHeight)<<16);

		fpScrollX = fpBoatX - ((BaseScreen.displayWidth>>1)<0 ? -((-(BaseScreen.displayWidth>>1))<<16) : ((BaseScreen.displayWidth>>1)<<16));
		fpScrollY = fpBoatY - ((BaseScreen.displayHeight>>1)<0 ? -((-(BaseScreen.displayHeight>>1))<<16) : ((BaseScreen.displayHeight>>1)<<16));
		
		if( fpScrollX < 0 )
		{
			fpScrollX = 0;
		}
		else if( fpScrollX > fpMaxScrollX )
		{
			fpScrollX = fpMaxScrollX;
		}
		
		if( fpScrollY < 0 )
		{
			fpScrollY = 0;
		}
		else if( fpScrollY > fpMaxScrollY )
		{
			fpScrollY = fpMaxScrollY;
		}
	}
	
	/**
	 * Puts a particle, randomly offset up to 3 pixels each way, into the first free slot; when no
	 * slot is free nothing happens.
	 */
	private void initParticle( int x, int y )
	{
		for( int i=0; i<maxParticles; i++ )
		{
			if( particleLife[i]<=0 )
			{
				particleXpos[i] = x + GameLogic.randRange( -particleSpreadX, particleSpreadX );
				particleYpos[i] = y + GameLogic.randRange( -particleSpreadY, particleSpreadY );
				
				particleLife[i] = maxParticleLife;
				break;
			}
		}
	}
	
	/**
	 * Ages every live particle by one only on every third call.
	 */
	private void updateParticles()
	{
		if( ++particleClock > 2 )
		{
			particleClock = 0;

			for( int i=0; i<maxParticles; i++ )
			{
				if( particleLife[i]>0 )
				{
					particleLife[i]--;
				}
			}
		}
	}

	/**
	 * Resets a clip left by image drawing, then draws each live particle as one pixel with a
	 * colour blended by remaining life.
	 */
	private void drawParticles( Graphics g )
	{
		if( ImageSequence.clipSet )
		{
			g.setClip( 0, 0, BaseScreen.displayWidth*2, BaseScreen.displayHeight*2 );
			ImageSequence.clipSet = false;
		}
		
		int scrollX = ((fpScrollX)<0 ? -((-(fpScrollX))>>16) : ((fpScrollX)>>16));
		int scrollY = ((fpScrollY)<0 ? -((-(fpScrollY))>>16) : ((fpScrollY)>>16));

		for( int i=0; i<maxParticles; i++ )
		{
			if( particleLife[i]>0 )
			{
				// Life divided by 10 (655360) in 16.16 gives a blend factor of 1.0 at spawn that
				// falls by 0.1 every 3 frames.
				int t = (int)(((long)((particleLife[i])<0 ? -((-(particleLife[i]))<<16) : ((particleLife[i])<<16)) << 16)/655360L);
				int drawColor = GfxUtils.lerpColour( t, particleColourEnd, particleColourStart );

				g.setColor( drawColor );
				g.fillRect( particleXpos[i]-scrollX, particleYpos[i]-scrollY, particleSize, particleSize );
			}
		}
	}
	

	/**
	 * Overwrites the next slot in the ripple ring with a new ripple at the given 16.16 position,
	 * jittered by up to 2 pixels, storing the heading for collision tests and a drawing angle in
	 * degrees.
	 */
	void initRipple( int fpX, int fpY, int fpAngle, int fpDirX, int fpDirY )
	{
		int i = nextRipple;
		nextRipple++;
		if( nextRipple == maxRipples )
		{
			nextRipple = 0;
		}

		fpRipplePos[i][0] = fpX + GameLogic.randRange( -fpRippleSpread, fpRippleSpread );
		fpRipplePos[i][1] = fpY + GameLogic.randRange( -fpRippleSpread, fpRippleSpread );
		fpRippleDir[i][0] = fpDirX;
		fpRippleDir[i][1] = fpDirY;

		fpRippleLife[i] = fpRippleLifeTime;
		fpRippleRadius[i] = fpRippleSizeMin;
		// convert the boat angle to degrees for the arc
		rippleAngle[i] = ((((fpAngle + 12582912)<0) ? -((-(fpAngle + 12582912))>>16) : ((fpAngle + 12582912)>>16))*360);
		rippleAngle[i] >>= 8;
		
		rippleAngle[i] += GameLogic.randRange( -rippleAngleSpreadDegrees, rippleAngleSpreadDegrees );

		rippleStopped[i] = false;
	}
	
	/**
	 * Ages live ripples by the frame time; a ripple whose life would go negative is marked dead at
	 * 0, and each survivor rechecks whether it has hit something.
	 */
	void updateRipples()
	{
		int dt = Application.fp_deltatime;

		for( int i=0; i<maxRipples; i++ )
		{
			if( fpRippleLife[i]>0 )
			{
				fpRippleLife[i] -= dt;
				if( fpRippleLife[i] < 0 )
				{
					fpRippleLife[i] = 0;
				}
				else
				{
					// The check uses the radius stored by the last drawRipples call, so growth and
					// collision depend on paint running between updates.
					rippleStopped[i] = checkRippleCollision( i );
				}
			}
		}
	}
	
	/**
	 * Draws each live ripple as an arc that grows and fades with age, centred on its angle; a
	 * stopped ripple is drawn at its frozen radius.
	 */
	void drawRipples( final Graphics g )
	{
		if( ImageSequence.clipSet )
		{
			g.setClip( 0, 0, BaseScreen.displayWidth*2, BaseScreen.displayHeight*2 );
			ImageSequence.clipSet = false;
		}

		for( int i=0; i<maxRipples; i++ )
		{
			if( fpRippleLife[i]>0 )
			{
				// Blend factor goes from 0 at spawn to 1.0 at death; halfway through the 2 second
				// life it is 0.5, which gives a radius of 2 + 0.5*18 = 11 pixels.
				int fpLerp = 65536 - (int)(((long)fpRippleLife[i] << 16) / fpRippleLifeTime);

				int cx = (fpRipplePos[i][0] - fpScrollX)<0 ? -((-(fpRipplePos[i][0] - fpScrollX))>>16) : ((fpRipplePos[i][0] - fpScrollX)>>16);
				int cy = (fpRipplePos[i][1] - fpScrollY)<0 ? -((-(fpRipplePos[i][1] - fpScrollY))>>16) : ((fpRipplePos[i][1] - fpScrollY)>>16);
				
				int fpRadius;
				
				if( rippleStopped[i] == false )
				{
					fpRadius = fpMult( fpRippleSizeMax - fpRippleSizeMin, fpLerp );
					fpRadius += (fpRippleSizeMin);
					
					fpRippleRadius[i] = fpRadius;			
				}
				else
				{
					fpRadius = fpRippleRadius[i];
				}
				
				int radius = ((fpRadius)<0 ? -((-(fpRadius))>>16) : ((fpRadius)>>16));

				int colour = GfxUtils.lerpColour( fpLerp, rippleColourStart, rippleColourEnd );
				int angle = (rippleAngle[i]-(rippleArcDegrees>>1));

				g.setColor( colour );
				g.drawArc( cx-radius, (cy-radius)+0, radius<<1, radius<<1, angle, rippleArcDegrees );
			}
		}
	}
	
	/**
	 * Tests three points at the ripple's current radius: ahead along its direction, then at both
	 * perpendiculars. Any blocked point stops the ripple.
	 */
	private boolean checkRippleCollision( int i )
	{
		int fpRadius = fpRippleRadius[i];
		
		int fpX = fpRipplePos[i][0];
		int fpY = fpRipplePos[i][1];
		int fpDirX = fpRippleDir[i][0];
		int fpDirY = fpRippleDir[i][1];
		
		for( int j=0; j<3; j++ )
		{
			// test along the direction, then along both perpendiculars
			int fpTestX = fpX + fpMult( fpDirX, fpRadius );
			int fpTestY = fpY + fpMult( fpDirY, fpRadius );

			if( isObstructed( ((fpTestX)<0 ? -((-(fpTestX))>>16) : ((fpTestX)>>16)), ((fpTestY)<0 ? -((-(fpTestY))>>16) : ((fpTestY)>>16)) ) )
			{
				return true;
			}
			if( j==0 )
			{
				// Turns the direction a quarter turn, (x,y) to (y,-x); the next step negates it to
				// get the opposite side.
				int	tmp = -fpDirX;
				fpDirX = fpDirY;
				fpDirY = tmp;
			}
			else if( j==1 )
			{
				fpDirX = -fpDirX;
				fpDirY = -fpDirY;
			}
		}
		
		return false;
	}
	
	/**
	 * Gives the localised name of a location; an id out of range prints a stack trace and returns
	 * an empty string.
	 */
	public static String strLocations( int i )
	{
		if( i < 0 || i >= numLocations )
		{
			System.out.println("Assertion Failure: (i>=0) && (i<numLocations)\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[1664]");
			try { throw new Exception(); } catch( Exception e ) { e.printStackTrace(); }
		}
		switch( i )
		{
			case cLocationIsland	: return ""+MultiLingual.get(102)+"";
			case cLocationShack		: return ""+MultiLingual.get(103)+"";
			case cLocationLighthouse: return ""+MultiLingual.get(104)+"";
			case cLocationMarina	: return ""+MultiLingual.get(105)+"";
			case cLocationRiver		: return ""+MultiLingual.get(106)+"";
		}
		return "";
	}

	/**
	 * Gives the localised locked message for a location, with the same out-of-range behaviour as
	 * strLocations.
	 */
	private String strLocationLockedMessages( int i )
	{
		if( i < 0 || i >= numLocations )
		{
			System.out.println("Assertion Failure: (i>=0) && (i<numLocations)\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[1678]");
			try { throw new Exception(); } catch( Exception e ) { e.printStackTrace(); }
		}
		switch( i )
		{
			case cLocationIsland	: return ""+MultiLingual.get(107)+"";
			case cLocationShack		: return ""+MultiLingual.get(108)+"";
			case cLocationLighthouse: return ""+MultiLingual.get(109)+"";
			case cLocationMarina	: return ""+MultiLingual.get(110)+"";
			case cLocationRiver		: return ""+MultiLingual.get(111)+"";
		}
		return "";
	}

	
	/**
	 * Restores every location to the default lock flag recorded by initLocation.
	 */
	public static void lockDefaultLocations()
	{
		for( int i=0; i<numLocations; i++ )
		{
			locationLocked[i] = locationDefaultLockState[i];
		}
	}
	
	public static void unlockAllLocations()
	{
		for( int i=0; i<numLocations; i++ )
		{
			locationLocked[i] = false;
		}
	}
	
	/**
	 * An out-of-range id prints a stack trace and then still indexes the array, which throws.
	 */
	public static void unlockLocation( int i )
	{
		if( i < 0 || i >= numLocations )
		{
			System.out.println("Assertion Failure: (i>=0) && (i<numLocations)\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[1704]");
			try { throw new Exception(); } catch( Exception e ) { e.printStackTrace(); }
		}
		locationLocked[i] = false;
	}
	
	public static boolean isLocationLocked( int i )
	{
		if( i < 0 || i >= numLocations )
		{
			System.out.println("Assertion Failure: (i>=0) && (i<numLocations)\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/MapScreen.java[1710]");
			try { throw new Exception(); } catch( Exception e ) { e.printStackTrace(); }
		}
		return locationLocked[i];
	}
	
	private void refreshUnlockedStuff()
	{
	}
	
	/**
	 * Competitions 0 to 4 unlock one more location each, in the order island, shack, lighthouse,
	 * marina, river; 4 unlocks all of them and any other value changes nothing.
	 */
	public static void unlockAreaForCompetition( int comp )
	{
		switch( comp )
		{
			case 0: 
				locationLocked[MapScreen.cLocationIsland] = false; 
				locationLocked[MapScreen.cLocationShack] = true;
				locationLocked[MapScreen.cLocationLighthouse] = true;
				locationLocked[MapScreen.cLocationMarina] = true;
				locationLocked[MapScreen.cLocationRiver] = true;
				break;
			case 1:
				locationLocked[MapScreen.cLocationIsland] = false;
				locationLocked[MapScreen.cLocationShack] = false;
				locationLocked[MapScreen.cLocationLighthouse] = true;
				locationLocked[MapScreen.cLocationMarina] = true;
				locationLocked[MapScreen.cLocationRiver] = true;
				break;
			case 2: 
				locationLocked[MapScreen.cLocationIsland] = false;
				locationLocked[MapScreen.cLocationShack] = false;
				locationLocked[MapScreen.cLocationLighthouse] = false; 
				locationLocked[MapScreen.cLocationMarina] = true;
				locationLocked[MapScreen.cLocationRiver] = true;
				break;
			case 3: 
				locationLocked[MapScreen.cLocationIsland] = false;
				locationLocked[MapScreen.cLocationShack] = false;
				locationLocked[MapScreen.cLocationLighthouse] = false; 
				locationLocked[MapScreen.cLocationMarina] = false; 
				locationLocked[MapScreen.cLocationRiver] = true;
				break;
			case 4: 
				locationLocked[MapScreen.cLocationIsland] = false;
				locationLocked[MapScreen.cLocationShack] = false;
				locationLocked[MapScreen.cLocationLighthouse] = false; 
				locationLocked[MapScreen.cLocationMarina] = false; 
				locationLocked[MapScreen.cLocationRiver] = false;
				break;

		}	
	}
	
	/**
	 * Marks every spot as unpopulated without touching the stored populations; it needs a
	 * MapScreen to have been built so that the array exists.
	 */
	public static void resetPopulation()
	{
		for( int i=0; i<numFishingSpots; i++ )
		{
			fishingSpotPopulated[i] = false;
		}
	}

}
