/*
 * Runs an animated weigh-in screen in one of two modes, chosen by FrontEnd.gameType. In the
 * four-finalist mode, each fire press handled by process (or an automatic step after a few ticks)
 * moves a cursor to the next finalist and adds that player's next fish to a target weight.
 * Meanwhile paint counts the shown weight up by one ounce per frame, drops a fish into a tank with
 * a splash, and slides the rows when the ranking changes. In arcade mode (type 0), processArcade
 * and paintArcade step through the single player's caught fish and show each weight, a running
 * total and the score. open must run first: it loads images, sizes the per-player arrays and
 * resets the cursors, and close unloads the images. The timers and animation state are static
 * fields, so they are shared between instances and carry over between opens unless open resets
 * them.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class WeighInScreen extends ScreenLayout {

/*————————————————————————————————————————

    STATIC DATA ...

————————————————————————————————————————*/

    private TextImage		textTitle;

    /**
     * Number of bar rows and the length of every per-player array. open sets it to 1 in arcade
     * mode and to 4 otherwise.
     */
    private static int		cNumFinalists = /*NUMFINALISTS*/4;

    private static final int	cNumFish = 3;

    /**
     * Durations in the same units as Application.lastFrameTime, which the paint and process code
     * subtracts from the timers each frame.
     */
    private static final int	cDropTime = 400;
    private static final int	cSplashTime = 200;
    private static final int	cFishWiggleTime = 200;
    private static final int	cBlinkTime = 500;

    /**
     * Countdown for the fish drop. The value -1 means no drop has started yet, and paint draws the
     * tournament fish only while it is at least 0. It counts down to 0, and 0 means the fish has
     * landed.
     */
    private static int		dropTimer = -1;
    private static int		fishTimer = 0;
    /**
     * Countdown for the row-slide animation after a re-sort. While it is above zero, counting,
     * highlighting and the round intro text are held back.
     */
    private static int		swapTimer = 0;
    private static int		blinkTimer = 0;

    private static int		fishFrame = 0;
    /**
     * Index into gfxTankFish (0 small, 1 medium, 2 large), chosen from the current fish's type.
     */
    private static int		drawFishSize = /*BASS_SIZE_SMALL*/0;
    private static final int	cSwapTime = 1000;
    /**
     * Current fish top-edge baseline in screen pixels. The arcade paint slides it down frame by
     * frame, and the tournament paint recomputes it from dropTimer.
     */
    private static int		fishY = 0;
    
    /**
     * Pool of opponent names. usedNames tracks them with one bit per index, so the list must stay
     * within 32 entries.
     */
    private static final String[]	cNames = 
    {
	"F. Miller",
	"F. Sala",
	"M. Lewis",
	"K. Harris",
	"S. Green",
	"H. Hill",
	"F. Lopez",
	"A. Carter",
	"I. King",
	"J. Price",
	"V. Cox",
	"N. Wood",
    };

/*————————————————————————————————————————

    GLOBAL DATA ...

————————————————————————————————————————*/

    private static final String	cFishIntro( int fish ){ switch( fish )
    {
	// Localized intro line for fish rounds 0 to 2. Any other index gives an empty string, so paint
	// only asks for indexes below 3.
	case 0:	return "" + MultiLingual.get( 369 );
	case 1:	return "" + MultiLingual.get( 370 );
	case 2:	return "" + MultiLingual.get( 371 );
	default:
	    return "";
    }}
    
/*————————————————————————————————————————

    MISC ...

————————————————————————————————————————*/

    private static final String	cSourcePath =
	"D:\\FLWBF2_CODE\\FLWBF2_F500\\FLWBF2_SonyEricsson_F500i_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/game/WeighInScreen.java";

    // report a failed assertion together with a stack trace
    private static void ASSERT( boolean condition, String message )
    {
	// Only reports the failure: it prints the message and a stack trace from a locally thrown and
	// caught exception, and then execution continues.
	if ( !condition ) {
	    System.out.println( "Assertion Failure: " + message );
	    try {
		throw new Exception();
	    } catch ( Exception ex ) {
		ex.printStackTrace();
	    }
	}
    }

    /**
     * Row in iPaintOrder whose player is being counted, not a player id. The value -1 means
     * nothing has been selected yet, which hasCounterReachedTargetWeight treats as done.
     */
    private int			iWeightCounterToProcess = -1;
    /**
     * Fish round for the tournament (-1 before the first press, 3 once all fish are weighed), or
     * the index of the current fish in arcade mode.
     */
    private int			iFishToProcess = -1;

    /**
     * Weight shown for each player in ounces, indexed by player id. paint moves it toward
     * weightCounterTargets.
     */
    private int[]		weightCounterAmounts;
    /**
     * Allocated per player but not read or written elsewhere in this class.
     */
    private int[]		weightIncrements;
    /**
     * Running total of each player's weighed fish in ounces, raised by process at the start of
     * each round.
     */
    private int[]		weightCounterTargets;
    /**
     * Maps a display row (0 at the top, the heaviest) to a player id. iOldOrder keeps the mapping
     * from before the last re-sort for the slide animation.
     */
    private int[]		iPaintOrder;
    private int[]		iOldOrder;
    private String[]		strPlayerNames;

    /**
     * Bitmask of the cNames indexes already handed out. open clears it so opponent names are
     * unique within one weigh-in.
     */
    private int			usedNames = 0;

    private String getUnusedName()
    {
	if ( FrontEnd.gameType == /*SIM_ARCADE*/0 )	return "";
	// whichName is a random starting index, and the search below takes the first free name at or
	// after it, wrapping past the end.
	int	whichName = GameLogic.randRange( 0, cNames.length - 1 );
	// Number of names still free. The loop below only ends when a free name exists, so at least
	// one must remain.
	int	left = cNames.length - FixedPoint.getBitCount( usedNames );
	ASSERT(( left > 0 ), "left > 0\n" + cSourcePath + "[231]" );
	int	name;
	// Example with 12 names, whichName 10, and indexes 10 and 11 taken: count 10 and 11 are
	// skipped as used, and count 12 wraps to name 0, which is free and past whichName, so it is
	// chosen.
	for ( int count = 0 ; ; count++ ) {
	    name = count % cNames.length;
	    if ((( usedNames & ( 1 << name )) == 0 ) && ( count >= whichName ))
		break;
	}
	usedNames |= 1 << name;
	return cNames[ name ];
    }
    
/*————————————————————————————————————————

    GFX ...

————————————————————————————————————————*/

    private static ImageSet		isWeigh;
    private static ImageSet		isSplash;
    private static ImageSet		isDigits;
    private static ImageSequence	gfxTankOverlay;
    private static ImageSequence	gfxTankNumbers;
    private static ImageSequence	gfxTankBars;
    private static ImageSequence[]	gfxTankFish =
    {
	null, null, null
    };
    private static ImageSequence	gfxSplashLeft;
    private static ImageSequence	gfxSplashRight;

    private Image		weighInBG;

/*————————————————————————————————————————
    
    FONTS ...
    
————————————————————————————————————————*/

    private static BitmapFont		fontDigits;

/*————————————————————————————————————————
    
    CONSTRUCTOR ...

————————————————————————————————————————*/

    public WeighInScreen()
    {
	super( "WeighInScreen" );
	System.out.println( "WeighinScreen Constructor" );
	// Builds the image sets and looks up every animation sequence by name. Only the lookup is done
	// here; load brings the images back in each time the screen opens.
	isWeigh = new ImageSet( "/weigh.is", false );
	gfxTankFish[0] = isWeigh.getImageSequence( "tank-fish-small" );
	gfxTankFish[1] = isWeigh.getImageSequence( "tank-fish" );
	gfxTankFish[2] = isWeigh.getImageSequence( "tank-fish-big" );
	gfxTankOverlay = isWeigh.getImageSequence( "tank-overlay" );
	gfxTankNumbers = isWeigh.getImageSequence( "weigh-in-numbers" );
	gfxTankBars = isWeigh.getImageSequence( "weigh-in-bars" );
	
	ASSERT(( gfxTankNumbers != null ), "gfxTankNumbers != null\n" + cSourcePath + "[116]" );
	ASSERT(( gfxTankBars != null ), "gfxTankBars != null\n" + cSourcePath + "[117]" );
	ASSERT(( gfxTankFish[0] != null ), "gfxTankFish[0] != null\n" + cSourcePath + "[118]" );
	ASSERT(( gfxTankFish[1] != null ), "gfxTankFish[1] != null\n" + cSourcePath + "[119]" );
	ASSERT(( gfxTankFish[2] != null ), "gfxTankFish[2] != null\n" + cSourcePath + "[120]" );
	ASSERT(( gfxTankOverlay != null ), "gfxTankOverlay != null\n" + cSourcePath + "[121]" );
	
	isSplash = new ImageSet( "/effects.is", false );
	gfxSplashLeft = isSplash.getImageSequence( "splash-big-left" );
	gfxSplashRight = isSplash.getImageSequence( "splash-big-right" );
	
	ASSERT(( gfxSplashLeft != null ), "gfxSplashLeft != null\n" + cSourcePath + "[126]" );
	ASSERT(( gfxSplashRight != null ), "gfxSplashRight != null\n" + cSourcePath + "[127]" );
	
	// setup text image for title	
	BaseScreen.getScaledY( 10 );
	textTitle = new TextImage( ScreenStack.font, "" + MultiLingual.get( 368 ));
	
	// Weight digits are drawn with the small stack font, and the static flag records that no
	// dedicated digits font is in use.
	bHaveDigitsFont = false;
	fontDigits = ScreenStack.fontSmall;	  
    }

/*————————————————————————————————————————

    GFX UNLOAD/LOAD ...

————————————————————————————————————————*/

    static boolean		bHaveDigitsFont = true;
    private static String strPound;
    private static String strOunce;

    public void load()
    {
	System.out.println( "WeighInScreen.load()" );
	Application.setAppLoading();
	// Loads the full-screen background, which paint draws when present. If it is null, paint fills
	// the screen with a flat colour.
	weighInBG = ImageSet.loadImage( "/weigh-in.png" );
	
	try {
	    // A failure here is printed and then ignored, so paint may still run with whatever images
	    // were loaded.
	    isWeigh.reloadImages();
	    isSplash.reloadImages();
	} catch ( Exception ex ) {
	    System.out.println(
		"\n\n*******************************************************\n" +
		"WeighInScreen.load() - exception: " + ex + 
		"\n*******************************************************\n\n" );
	    ex.printStackTrace();
	}
	
	// set positioning of graphics
	cTankX = BaseScreen.getScaledX( 107 );
	cTankY = BaseScreen.getScaledY( 83 );
	
	numberX = BaseScreen.getScaledX( 5 );
	
	// Puts the weigh-in numbers panel one pixel above the bottom edge. The bar rows in paint are
	// laid out from this y.
	numberY = BaseScreen.displayHeight - gfxTankNumbers.getRectHeight( 0 ) - 1;
    }
    public void unload()
    {
	System.out.println( "WeighInScreen.unload()" );
	// Drops the background and image data. The positions computed in load are left as they are.
	weighInBG = null;
	
	try {
	    isWeigh.unloadImages();
	    isSplash.unloadImages();
	} catch ( Exception ex ) {
	    System.out.println(
		"\n\n*******************************************************\n" +
		"WeighInScreen.load() - exception: " + ex + 
		"\n*******************************************************\n\n" );
	    ex.printStackTrace();
	}
    }

/*————————————————————————————————————————

    SETUP ...

————————————————————————————————————————*/

    public void open()
    {
	// Loads images before the mode setup, because both branches below rely on the tank graphics
	// being present.
	load();
	if(( FrontEnd.gameType == /*SIM_ARCADE*/0 ))
	    cNumFinalists = 1;
	else
	    cNumFinalists = /*NUMFINALISTS*/4;	
	// Arrays are reallocated on every open, so the counts and order from an earlier weigh-in never
	// leak into this one.
	weightCounterAmounts = new int[ cNumFinalists ];
	weightIncrements = new int[ cNumFinalists ];
	weightCounterTargets = new int[ cNumFinalists ];
	iPaintOrder = new int[ cNumFinalists ];
	iOldOrder = new int[ cNumFinalists ];
	strPlayerNames = new String[ cNumFinalists ];
	System.out.println( "WeighInScreen.open" );
	// Clears the arcade running total that paintArcade accumulates and prints.
	totalWeight = 0; totalpounds =0; totalounces = 0;
	if(( FrontEnd.gameType == /*SIM_ARCADE*/0 )) {
	    super.open();
	    
	    usedNames = 0;
	    // Arcade mode has a single row for player 0. It starts at zero, and process does not raise
	    // its target; paintArcade reads the fish weights directly.
	    iPaintOrder[0] = 0;
	    weightCounterTargets[0] = 0;
	    weightCounterAmounts[0] = 0;
	    // debug
	    for ( int f=0; f<GameLogic.competitorFish[0].length; f++ )
		{
		    System.out.println( "FISH: " + GameLogic.competitorFish[0][f] );
		}
	    iWeightCounterToProcess = -1;
	    iFishToProcess = -1;
	    
	    // setup text image for title
	    BaseScreen.getScaledY( 10 );
	    textTitle = new TextImage( ScreenStack.font, "" + MultiLingual.get( 368 ));
	
	    // position title	
	    textTitle.clipRect.x0 = (short)(( BaseScreen.displayWidth - textTitle.clipRect.w ) >> 1 );

	    // Resets the arcade drop and restarts the prompt state: sequenceTimer -1 shows the
	    // press-key text, and startedCounting false lets the first presses through.
	    fishY = 0;
	    fishFrame = 0;
	    sequenceTimer = -1;
	    startedCounting = false;
	   
	} else {
	    // The tournament flow reads GameLogic.competitorFish[i] for every finalist i, so it
	    // expects exactly four fish lists.
	    ASSERT(( GameLogic.competitorFish.length == /*NUMFINALISTS*/4 ),
		"GameLogic.competitorFish.length == 4\n" + cSourcePath + "[305]" );
	    super.open();
	    
	    usedNames = 0;
	    iPaintOrder[0] = 0;
	    iPaintOrder[1] = 1;
	    iPaintOrder[2] = 2;
	    iPaintOrder[3] = 3;
	    
	    // Player 0 gets a localized label and the others get random unique names. Each player's
	    // fish list is also reordered with GameLogic.SORT_shellSortNC, which decides the order in
	    // which fish are revealed round by round.
	    for ( int i=0 ; i<cNumFinalists ; i++ ) {
		weightCounterTargets[i] = 0;
		weightCounterAmounts[i] = 0;
		strPlayerNames[i] = (( i == 0 ) ?
		    ( "" + MultiLingual.get( 322 )) : getUnusedName());

		// sort fish data
		GameLogic.SORT_shellSortNC( GameLogic.competitorFish[i], null, true, null );
		System.out.println("Player: " + strPlayerNames[i] +" HAS FISH " );
		for ( int f=0; f<GameLogic.competitorFish[i].length; f++  )
		{
		    System.out.println( "FISH: " + GameLogic.competitorFish[i][f] );
		}
	    }
	    
	    iWeightCounterToProcess = -1;
	    iFishToProcess = -1;
	   
	    // setup text image for title
	    BaseScreen.getScaledY( 10 );
	    textTitle = new TextImage( ScreenStack.font, "" + MultiLingual.get( 368 ));
	
	    // position title	
	    textTitle.clipRect.x0 = (short)(( BaseScreen.displayWidth - textTitle.clipRect.w ) >> 1 );

	    fishFrame = 0;
	}
	    // Runs in both modes. The value -1 keeps the "press key" prompt on screen and stops
	    // automatic stepping until the first press.
	    sequenceTimer = -1;
    }
    
/*————————————————————————————————————————

    TEAR-DOWN ...

————————————————————————————————————————*/

    public void close()
    {
	// The superclass closes first, and then the images loaded by open are released.
	super.close();
	unload();
    }

/*————————————————————————————————————————

    LAYOUT ...

————————————————————————————————————————*/

    public void layout()
    {
	super.layout();
    }

/*————————————————————————————————————————

    PROCESSING ...

————————————————————————————————————————*/

    private boolean hasCounterReachedTargetWeight() {
	// True when no row is selected yet, or when the selected row's shown weight has reached its
	// target and the drop animation has landed. process blocks advancing until this holds.
	return (( iWeightCounterToProcess == -1 ) ||
		(( weightCounterAmounts[iPaintOrder[iWeightCounterToProcess]] >= weightCounterTargets[iPaintOrder[iWeightCounterToProcess]] ) &&
		 ( dropTimer <= 0 )));
    }
    
    private int lerpPercent( int percent, int startValue, int endValue ) {
	if (( percent < 0 ) || ( percent > 100 ))
	    ASSERT(( percent >= 0 && percent <= 100 ),
		"percent >= 0 && percent <= 100 with msg: " + percent + " is invalid\n" + cSourcePath + "[377]" );
	
	// Returns the offset from startValue rather than the value itself, so callers add startValue.
	// For example, percent 25 from 40 to 120 gives 20, and the caller places the item at 60.
	int res = ( endValue - startValue ) * percent;
	res /= 100;

	return res;
    }
    
    /**
     * Row index at which player appears in the given order. The swap animation uses it on
     * iOldOrder to find where a player's row started.
     */
    private int findPlace( int[] places, int player ) {
	for ( int i = 0 ; i < places.length ; i++ )
	    if ( places[i] == player )
		return i;
	ASSERT(( false ), "false\n" + cSourcePath + "[386]" );
	return -1;
    }

    /**
     * Arcade running total in ounces, and its zero-padded pound and ounce strings.
     */
    private static String	totalstrPound = "0";
    private static String	totalstrOunce = "0";
    private static int		totalWeight = 0;
    private static int		totalpounds = 0;
    private static int		totalounces = 0;

//*————————————————————————————————————————
/*
    PAINTING
*/
//-----------------------------------------

    int cTankX, cTankY;
    /**
     * Top-left of the numbers panel, set in load. The bar rows stack downward from numberY.
     */
    int numberX;
    int numberY;
    
    public void paint( Graphics g )
    {
	if ( FrontEnd.gameType == /*SIM_ARCADE*/0 )
	    paintArcade( g );
	else {
            
        // Before a full-screen draw, the clip is widened to twice the display size if an
        // ImageSequence left one set, and the flag is cleared.
        if ( weighInBG != null ) {
            if ( ImageSequence.clipSet ) {
                g.setClip( 0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1 );
                ImageSequence.clipSet = false;
            }
	    g.drawImage( weighInBG, 0, 0, Graphics.LEFT | Graphics.TOP );
        }
        else {
            if ( ImageSequence.clipSet ) {
                g.setClip( 0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1 );
                ImageSequence.clipSet = false;
            }
            g.setColor( 0x86B7C2 );
            g.fillRect( 0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight );
        }
	
	// The bars are spread over the numbers panel height: spacingY = (panel height - 4 bar heights)
	// / 3. For example, a 70 px panel with 13 px bars gives 6 px between rows.
	super.paint( g );
	
	// gfxTank Y distribution
	int spacingY = ( gfxTankNumbers.getRectHeight( 0 ) - ( 4 * gfxTankBars.getRectHeight( 0 ))) / 3;
	
	// draw tank graphics
	gfxTankNumbers.drawImage( g, 0, numberX, numberY );
	
	// Tank animation and counting only happen while a valid row is selected.
	if (( iWeightCounterToProcess >= 0 ) && ( iWeightCounterToProcess < cNumFinalists )) {
	    // show overlay text 
	    if (( swapTimer == 0 ) && ( iWeightCounterToProcess == 0 ) && ( iFishToProcess < /*cNumFish*/3 )) {
		// The round intro text appears only at the first row of a round, after any row slide has
		// finished. It is centred below the title.
		int w = ScreenStack.font.getTextWidth( cFishIntro( iFishToProcess ));
		ScreenStack.font.drawText( g, cFishIntro( iFishToProcess ),
		    BaseScreen.displayWidth / 2 - w / 2, textTitle.clipRect.y0 + ( 3 * textTitle.clipRect.h / 2 ),
		    BaseScreen.visibleRect );
	    }
	    // iIndex is the player id on the selected row.
	    int iIndex = iPaintOrder[iWeightCounterToProcess];
	    
	    // wait for the "swap" animation to be completed first
	    if ( swapTimer == 0 ) {
		// count up towards the target weight
		weightCounterAmounts[iIndex] = ( weightCounterTargets[iIndex] < ( weightCounterAmounts[iIndex] + 1 )) ?
					weightCounterTargets[iIndex] : (weightCounterAmounts[iIndex] + 1 );
		// tick dropTimer
		if ( dropTimer > 0 ) {
		    // dropTimer is clamped at 0, so a long frame cannot make it negative and hide the
		    // fish, since the draw below needs dropTimer >= 0.
		    dropTimer = ( 0 > ( dropTimer - Application.lastFrameTime )) ? 0 : ( dropTimer - Application.lastFrameTime );
		}
	    }
	    
	    // Once the drop has landed and the count has reached the target, the shown value is pinned
	    // to the target.
	    if ( hasCounterReachedTargetWeight() ) {
		weightCounterAmounts[iIndex] = weightCounterTargets[iIndex];
	    }
	    
	    // tick fish animation
	    ImageSequence isFish = gfxTankFish[drawFishSize];
	    // Steps the fish wiggle frame every cFishWiggleTime, wrapping to 0 past the last frame.
	    // Adding rather than assigning the period keeps the timing even across uneven frames.
	    fishTimer -= Application.lastFrameTime;
	    if ( fishTimer <= 0 ) {
		fishTimer += cFishWiggleTime;
		fishFrame++;
		if ( fishFrame >= isFish.numFrames )
		    fishFrame = 0;
	    }
	    
	    int fishIndex = fishFrame;
	    
	    // draw the fish
	    int fishOffset = 0;
	    // Horizontal inset of the fish inside the tank, scaled from base pixels. Larger fish sit
	    // further left.
	    if ( drawFishSize == /*BASS_SIZE_SMALL*/0 )	fishOffset = 36;
	    else if ( drawFishSize == /*BASS_SIZE_MEDIUM*/1 )	fishOffset = 28;
	    else						fishOffset = 20;
	    fishOffset = BaseScreen.getScaledX( fishOffset );
	    
	    // The fish is drawn only while a fish round is running, no row slide is active and a drop
	    // has started.
	    if (( iFishToProcess < /*cNumFish*/3 ) && ( swapTimer == 0 ) && ( dropTimer >= 0 ) && ( gfxTankOverlay != null )) {

		// fish X is fixed
		int fishX = cTankX + fishOffset;
		
		// fish Y
		int fishDestY = ( cTankY + gfxTankOverlay.getRectHeight( 0 ) -
				    ( isFish.getRectHeight( fishIndex ) + BaseScreen.getScaledY( 10 )) + 
					isFish.getRectHeight( fishIndex ));
		// The fish height cancels out of fishDestY, leaving tank top + overlay height - scaled 10.
		// Drop progress is (400 - dropTimer) * 100 / 400, so dropTimer 300 gives 25% and puts
		// fishY at a quarter of fishDestY.
		fishY = lerpPercent( ((( cDropTime - dropTimer ) * 100 ) / cDropTime ), 0, fishDestY );
		
		isFish.drawImage( g, fishIndex, fishX, fishY - isFish.getRectHeight( fishIndex ));

		// The splash plays during the last cSplashTime of the drop. With dropTimer 100 and a
		// 5-frame splash, progress is 50%, which picks frame 2 of 0 to 4.
		if (( gfxSplashLeft != null ) && ( dropTimer > 0 ) && ( dropTimer < cSplashTime )) {
		    int splashFrame = lerpPercent( ((( cSplashTime - dropTimer ) * 100 ) / cSplashTime ), 0, gfxSplashLeft.numFrames-1 );
		    gfxSplashLeft.drawImage( g, splashFrame, fishX, cTankY - BaseScreen.getScaledY( 5 ));
		    gfxSplashRight.drawImage( g, splashFrame, fishX, cTankY - BaseScreen.getScaledY( 5 ));
		}
	    }
	    
	    // ALWAYS draw overlay LAST
	    if ( gfxTankOverlay != null )
		gfxTankOverlay.drawImage( g, 0, cTankX, cTankY );
	}
	
	// Text offsets inside each bar: the name indent and the x positions of the pound and ounce
	// digits, scaled from base pixels.
	int cIndent = BaseScreen.getScaledX( 3 );
	int cDigitPound = BaseScreen.getScaledX( 105 );
	int cDigitOunce = BaseScreen.getScaledX( 157 );
	int placeX = numberX + gfxTankNumbers.getRectWidth( 0 );
	// A negative spacingY would mean four bars do not fit in the numbers panel height.
	ASSERT(( spacingY >= 0 ), "spacingY >= 0\n" + cSourcePath + "[555]" );
	
	// paint all weights
	BitmapFont textFont = ScreenStack.fontSmall;
	
	// The row slide timer ticks once per paint and is clamped at 0.
	swapTimer = ( 0 > ( swapTimer - Application.lastFrameTime )) ? 0 : ( swapTimer - Application.lastFrameTime );
	
	// Starts the highlight just above the screen, so the rectangle stays out of view when no row
	// is selected or a slide is in progress.
	int currentPlayerY = -( gfxTankBars.getRectHeight( 0 ) + 1 );
	// Rows are drawn from the bottom up, and each row i draws the player iPaintOrder[i] at its row
	// y.
	for ( int i=cNumFinalists-1; i>=0; i-- ) {
	    int player = iPaintOrder[i];
	    int placeY = numberY + ( i * ( gfxTankBars.getRectHeight( 0 ) + spacingY ));
	    
	    // if we're doing the swap
	    if ( swapTimer > 0 ) {
		// interpolate toward the new position
		int oldplace = findPlace( iOldOrder, player );
		// A sliding row moves from its old row y toward its new one. With swapTimer 250 of 1000,
		// per is 75, so the row is 75% of the way there.
		int per = (( cSwapTime - swapTimer ) * 100 ) / cSwapTime;
		int oldY = numberY + ( oldplace * ( gfxTankBars.getRectHeight( 0 ) + spacingY ));
		int diff = lerpPercent( per, oldY, placeY );
		placeY = oldY + diff;
	    }

	    int currentFishPlayer = ( iWeightCounterToProcess == -1 ? -1 : iPaintOrder[iWeightCounterToProcess] );
	    
	    // draw the bar gfx
	    gfxTankBars.drawImage( g, 0, placeX, placeY );
	    
	    // highlight this guy
	    if (( currentFishPlayer == player ) && ( swapTimer == 0 ))
		currentPlayerY = placeY;
	    
	    // convert counter for display
	    int pounds = weightCounterAmounts[player] / 16;
	    // Weights are stored in ounces. For example, 37 shows as pounds 2 and ounces 5, padded
	    // below to "02" and "05".
	    int ounces = weightCounterAmounts[player] % 16;
	    
	    // Centres the text vertically in the bar and then raises it by a pixel.
	    int textY = placeY + (( gfxTankBars.getRectHeight( 0 ) - textFont.getFontHeight()) / 2);
	    textY--;
	    if(pounds>=10) strPound = ""+pounds;
	    	else
	    		strPound = "0" + pounds;
	    if(ounces>=10) strOunce = ""+ounces;
	    	else
	    		strOunce = "0" + ounces;
	    // write player name/weight to bar
	textFont.drawText( g, strPlayerNames[player],
		    placeX + cIndent, textY + 1, BaseScreen.visibleRect );

	fontDigits.drawText( g, strPound,
		    placeX + cDigitPound + BaseScreen.getScaledX( 4 ), textY + 1, BaseScreen.visibleRect );

	fontDigits.drawText( g, strOunce,
		    placeX + cDigitOunce + BaseScreen.getScaledX( 4 ), textY + 1, BaseScreen.visibleRect );
	}
	
	// hilite current fish bar
	GfxUtils.setColor( g, 0xFFFF00 );
	// Draws a yellow frame one pixel outside the highlighted bar.
	g.drawRect( placeX - 1, currentPlayerY - 1, gfxTankBars.getRectWidth( 0 ) + 1, gfxTankBars.getRectHeight( 0 ) + 1 );

	if ( iWeightCounterToProcess != -1 ) {
	    int	player=iPaintOrder[iWeightCounterToProcess];	
	    // Shows the localized notice when the selected player's total so far is zero.
	    if ( weightCounterTargets[player] <= 0 )
	    {
		int w= ScreenStack.fontSmall.getTextWidth( "" + MultiLingual.get( 372 ));
		ScreenStack.fontSmall.drawText( g, "" + MultiLingual.get( 372 ),
			BaseScreen.displayWidth / 2 - w / 2,
			textTitle.clipRect.y0 + ( 3 * textTitle.clipRect.h / 2 ) + ScreenStack.font.getFontHeight(), BaseScreen.visibleRect );
	    }
	}
	
	// The key prompt is shown only until the first press turns sequenceTimer on.
	if ( sequenceTimer == -1 ) {
	int	ypos= textTitle.clipRect.y0 + ( 5 * textTitle.clipRect.h / 2 );
	ypos+= ScreenStack.fontSmall.getFontHeight();
	    GameScreen.drawCenteredText( g, ScreenStack.fontSmall, "" + MultiLingual.get( 131 ), ypos );
    }
	}
    }
    
    public void process()
    {
    	
    	// The first fire press starts sequenceTimer. After that it counts process calls, and the
    	// count is used to step forward automatically.
    	if( ScreenLayout.keysPressed( 16 ) && sequenceTimer==-1) sequenceTimer=0;
    	if(sequenceTimer >-1)sequenceTimer++;
	if ( FrontEnd.gameType != /*SIM_ARCADE*/0 ) {
	    try {
		blinkTimer -= Application.lastFrameTime;
		// Keeps blinkTimer cycling through a period of twice cBlinkTime. It is not read anywhere
		// else in this class.
		if ( blinkTimer <= 0 )
		    blinkTimer += cBlinkTime << 1;
	    
		// return from screen
		boolean	lbLayout = false;

			// Steps on a fire press, or automatically when more than 8 ticks pass without one. The
			// press that starts sequenceTimer also reaches this test in the same call.
			if ( ScreenLayout.keysPressed( 16 ) || sequenceTimer>8){
				sequenceTimer=0;

				// can't select while doing count up
				if ( swapTimer > 0 || !hasCounterReachedTargetWeight())
					return;
			    
				System.out.println( "FirePRESSED: iWeightCounterToProcess " + iWeightCounterToProcess + " iFishToProcess " + iFishToProcess );
				// After the last round, iFishToProcess equals cNumFish. The next step stores the
				// record, reports player 0's final row as the placing, and leaves the screen.
				if ( iFishToProcess == cNumFish ) {
					int	playerPlace = findPlace( iPaintOrder, /*PLAYER_ID*/0 );
					// nab the biggest fish stat
					checkBiggestCatchRecord();
					
					GameSequence.weighInOver( playerPlace );
					((ScreenStack)FrontEnd.instance).popScreen( true );
				} else {
					// Advances the row cursor cyclically. Starting from -1 the first step gives
					// row 0, and each return to row 0 begins a new fish round.
					int player;

					// move to next position
					iWeightCounterToProcess = ( iWeightCounterToProcess + 1 ) % cNumFinalists;
					// read out player data from counter position
					player =iPaintOrder[iWeightCounterToProcess];

					// next fish - hit target
					if ( iWeightCounterToProcess == 0 ) {
					    // Starting at -1, the first round is fish 0. Each round takes four steps
					    // (rows 0 to 3), so the thirteenth step sets round 3, which re-sorts only,
					    // and the fourteenth step ends the screen.
					    iFishToProcess++;

					    System.out.println( "SWAPPING: iWeightCounterToProcess " + iWeightCounterToProcess + " iFishToProcess " + iFishToProcess );

					    // store old order
					    for ( int i=0 ; i<iOldOrder.length ; i++ ) {
						// Keeps the pre-sort order so paint can slide each row from its old place.
						iOldOrder[i] = iPaintOrder[i];
					    }

					    	System.out.println( "DOING SORT!" );
							// bubble sort - incase ordering has changed
							boolean	anythingMoved = false;
							// Sorts rows by shown weight, heaviest first, before this round's fish
							// are added. Because it compares with a strict less-than, tied players
							// keep their relative order.
							for (boolean	bPerformedSwap; ; )
							{
								bPerformedSwap = false;
								for ( int i=0 ; i<cNumFinalists-1 ; i++ )
								{

									if ( weightCounterAmounts[ iPaintOrder[i] ] < weightCounterAmounts[ iPaintOrder[i+1] ] ) {
										int	iTemp = iPaintOrder[i];
										iPaintOrder[i] = iPaintOrder[i+1];
										iPaintOrder[i+1] = iTemp;

										bPerformedSwap = true;

										anythingMoved = true;
									}
								}
								if ( bPerformedSwap == false )	break;
							}
							// Starts the slide animation only if some row changed place.
							if ( anythingMoved ) {
								System.out.println( "MOVE NEEDED" );
								swapTimer = cSwapTime;
							}
							else {
								System.out.println( "NO MOVE NEEDED" );
							}

					    // set next fish weight
					    if (( iFishToProcess != -1 ) && ( iFishToProcess < cNumFish )) {
						// Adds this round's fish to every player's target at once. The shown
						// counters then climb toward it row by row as the cursor reaches each one.
						System.out.println( "UPDATING FISH TARGETS - ADDING FISH " + iFishToProcess );
						for ( int i=0 ; i<cNumFinalists ; i++ ) {
							System.out.println( "Player " + i + " name: " + strPlayerNames[i] + " adding fish: " + GameLogic.competitorFish[i][iFishToProcess] );
						    weightCounterTargets[i] += GameLogic.competitorFish[i][iFishToProcess];
						}
					    }
					}

					// read out player data again, the order may have changed
					player =iPaintOrder[iWeightCounterToProcess];
					// only if we have fish left
					if ( iFishToProcess < cNumFish ) {
						System.out.println( "PLAYER: " + player );
						System.out.println( "FISHTOPROCESS: " + iFishToProcess );
						
						// Looks up the fish on the selected row. Its type chooses the tank sprite:
						// type 3 or more is large, type 2 is medium, and anything else is small.
						int thisFishWeight = GameLogic.competitorFish[player][iFishToProcess];
						int thisFishType = GameLogic.getFishTypeFromWeight( thisFishWeight );
						GameApp.gameScreen.checkUpdateBiggestFishRecord( thisFishWeight );
						if (( thisFishType >= 3 ) )	drawFishSize = /*BASS_SIZE_LARGE*/2;
						else if (thisFishType== 2 )	drawFishSize = /*BASS_SIZE_MEDIUM*/1;
						else				drawFishSize = /*BASS_SIZE_SMALL*/0;
						System.out.println( "Setting fish size to " + drawFishSize + ", from weight " + ( thisFishWeight >> 4 ));
						// only if weight != 0, show drop animation
						if ( weightCounterTargets[player] > weightCounterAmounts[player] ) {
							dropTimer = cDropTime;
						}
						else {
							System.out.println( "Fish for " + strPlayerNames[player] + " weighs nothing" );
						}
					}
				}
			}

		// lbLayout is never set to true in this method, so layout is not called from here.
		if ( lbLayout )
		    layout();
		} catch (Exception ex) {
		
		}
		
	}else processArcade();
		    
	}

/**
 * Frame index of the arcade splash. It advances once per frame after the fish passes the tank top
 * and stops at the last frame.
 */
int splashFrame=0;
public void paintArcade( Graphics g )
    {
	// Same background and clip reset as the tournament paint.
	if ( weighInBG != null ) {
            if ( ImageSequence.clipSet ) {
                g.setClip( 0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1 );
                ImageSequence.clipSet = false;
            }
	    g.drawImage( weighInBG, 0, 0, Graphics.LEFT | Graphics.TOP );
        }
        else {
            if ( ImageSequence.clipSet ) {
                g.setClip( 0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1 );
                ImageSequence.clipSet = false;
            }
            g.setColor( 0x86B7C2 );
            g.fillRect( 0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight );
        }
	    
	    // tick fish animation
	    ImageSequence isFish = gfxTankFish[drawFishSize];
	    fishTimer -= Application.lastFrameTime;
	    if ( fishTimer <= 0 ) {
		fishTimer += cFishWiggleTime;
		fishFrame++;
		if ( fishFrame >= isFish.numFrames )
		    fishFrame = 0;
	    }
	    
	    int fishIndex = fishFrame;
	    
	    // draw the fish
	    int fishOffset = 0;
	    if ( drawFishSize == /*BASS_SIZE_SMALL*/0 )	fishOffset = 36;
	    else if ( drawFishSize == /*BASS_SIZE_MEDIUM*/1 )	fishOffset = 28;
	    else						fishOffset = 20;
	    fishOffset = BaseScreen.getScaledX( fishOffset );
	    
	    // A fish is drawn only after the first press, and only for a fish with positive weight.
	    if (( iFishToProcess > -1 ) && ( gfxTankOverlay != null ) && (GameLogic.competitorFish[0][iFishToProcess]>0) ) {

		// fish X is fixed
		int fishX = cTankX + fishOffset;
		
		// fish Y
		int fishDestY = ( cTankY + gfxTankOverlay.getRectHeight( 0 ) -
				    ( isFish.getRectHeight( fishIndex ) + BaseScreen.getScaledY( 10 )) + 
					isFish.getRectHeight( fishIndex ));
		// The fish falls by scaled 16 px per frame and then snaps to its resting y.
		if ( fishY >= fishDestY) fishY = fishDestY;
		else fishY += BaseScreen.getScaledY( 16 )   ;
		
		isFish.drawImage( g, fishIndex, fishX, fishY - isFish.getRectHeight( fishIndex ));

		// The splash starts once the fish reaches the tank top, plays through once, and stays
		// hidden after reaching the last frame. It is centred on the tank.
		if (( gfxSplashLeft != null )  && ( fishY >= cTankY) && (splashFrame < (gfxSplashLeft.numFrames-1))) {
			if (splashFrame <  (gfxSplashLeft.numFrames-1)) splashFrame++;
			else
			splashFrame = 0;
			int splx = (cTankX + gfxTankOverlay.getRectWidth( 0 )/2)-gfxSplashLeft.getRectWidth( splashFrame )/2;

		    gfxSplashLeft.drawImage( g, splashFrame, splx , cTankY  - BaseScreen.getScaledY( 5 ));
		    gfxSplashRight.drawImage( g, splashFrame,  splx, cTankY  - BaseScreen.getScaledY( 5 ));
		}
	    }
	    
	    // ALWAYS draw overlay LAST
	    if ( gfxTankOverlay != null )
		gfxTankOverlay.drawImage( g, 0, cTankX, cTankY );

	// Weight text is placed relative to the numbers panel, one line every scaled 30 px.
	int weightX=numberX+BaseScreen.getScaledX( 15 );
	int weightY=numberY+BaseScreen.getScaledY( 22 );
	// paint all weights
	BitmapFont textFont = ScreenStack.fontSmall;
	
	swapTimer = ( 0 > ( swapTimer - Application.lastFrameTime )) ? 0 : ( swapTimer - Application.lastFrameTime );
	if ( iFishToProcess > -1 ){
		// Arcade weights are read directly from the catch list in ounces and shown as a
		// zero-padded "lb" and "oz" text.
		int weight = GameLogic.competitorFish[0][iFishToProcess]; 
		int pounds = weight / 16;
		int ounces = weight % 16;
		if(pounds>=10) strPound = ""+pounds;
	    	else
	    		strPound = "0" + pounds;
	    if(ounces>=10) strOunce = ""+ounces;
	    	else
	    		strOunce = "0" + ounces;
	    
	    // Skips the per-fish line when the index has moved past the number of fish caught.
	    if(iFishToProcess<GameScreen.arcadeFishCaught)
	    textFont.drawText( g, MultiLingual.get( 375 ) +" "+ strPound + "lb " + strOunce + "oz" ,
		    weightX, weightY
		     , BaseScreen.visibleRect );
	    
	    // sequenceTimer is 0 only on the frame after processArcade moves to a new fish, so each
	    // weight is added once. For example, 37 and 50 give 87, shown as "05lb 07oz".
	    if (sequenceTimer==0 && iFishToProcess>=0) {
	    	totalWeight +=weight; 
		totalpounds = totalWeight / 16;
		totalounces = totalWeight % 16;
		System.out.println( "totalWeight" + totalWeight);	
	    }
	    	
		if(totalpounds>=10) totalstrPound = ""+totalpounds;
	    	else
	    		totalstrPound = "0" + totalpounds;
	    	
	    if(totalounces>=10) totalstrOunce = ""+totalounces;
	    	else
	    		totalstrOunce = "0" + totalounces;
	    
	    textFont.drawText( g, MultiLingual.get( 376 ) +" "+ MultiLingual.get( 375 ) +" "+ totalstrPound + "lb " + totalstrOunce + "oz" ,
		    weightX, weightY+BaseScreen.getScaledY( 30 ) , BaseScreen.visibleRect );
	    
	    // The score line appears with the last caught fish.
	    if (iFishToProcess==GameScreen.arcadeFishCaught-1	)
		{		
			textFont.drawText( g, MultiLingual.get( 376 ) +" "+ MultiLingual.get( 377 ) +" "+ GameScreen.arcadeScore,
				weightX, weightY+BaseScreen.getScaledY( 60 )  , BaseScreen.visibleRect );	
		}
	    
	    // In arcade mode the row cursor stays at -1, as open leaves it, so this notice is not
	    // shown unless it is set elsewhere.
	    if (( iWeightCounterToProcess != -1 ) ) {
			int	player = 0 ;
	    	if ( weightCounterTargets[player] <= 0 )
	    	{
			int w= ScreenStack.fontSmall.getTextWidth( "" + MultiLingual.get( 372 ));
			ScreenStack.fontSmall.drawText( g, "" + MultiLingual.get( 372 ),
				BaseScreen.displayWidth / 2 - w / 2,
				textTitle.clipRect.y0 + ( 3 * textTitle.clipRect.h / 2 ) + ScreenStack.font.getFontHeight(), BaseScreen.visibleRect );
	    	}
	    }
	}
	
		// Shows the key prompt until the first press.
		if ( sequenceTimer == -1 ) {
			int	ypos= textTitle.clipRect.y0 + ( 5 * textTitle.clipRect.h / 2 ) ;
			ypos+= ScreenStack.fontSmall.getFontHeight();
		    GameScreen.drawCenteredText( g, ScreenStack.fontSmall, "" + MultiLingual.get( 131 ), ypos );
		}
	}
/**
 * -1 means waiting for the first press. Otherwise it counts process calls since the last step, and
 * both paint methods read it.
 */
int sequenceTimer=-1;
/**
 * Set after the first real fish step. From then on key presses are ignored and fish advance only
 * when sequenceTimer passes 45.
 */
private boolean startedCounting = false;
public void processArcade()
    {
	blinkTimer -= Application.lastFrameTime;
	if ( blinkTimer <= 0 )
	    blinkTimer += cBlinkTime << 1;

	boolean	lbLayout = false;
	int	thisFishWeight = 0;
	int	thisFishType = 0;
	// Recomputes the sprite size each tick from the current arcade fish, using the same type
	// thresholds as the tournament mode.
	if ( iFishToProcess > -1 ){
		thisFishWeight = GameLogic.competitorFish[0][iFishToProcess];
		thisFishType = GameLogic.getFishTypeFromWeight( thisFishWeight );
	
		if (( thisFishType >= 3 ) )	drawFishSize = /*BASS_SIZE_LARGE*/2;
		else if (thisFishType== 2 )	drawFishSize = /*BASS_SIZE_MEDIUM*/1;
		else				drawFishSize = /*BASS_SIZE_SMALL*/0;
	}
	// next fish
	if ( (ScreenLayout.keysPressed( 16 ) && !startedCounting) || sequenceTimer > 45 ){
		// The first accepted step only moves from -1 to fish 0 and restarts the drop. Later steps
		// record the current fish and move on.
		if ( iFishToProcess > -1 ) {
	
	    startedCounting = true;
	    System.out.println( "PROCESS ARCADE - NEXT !!!" );
			System.out.println( "FirePRESSED: iWeightCounterToProcess " + iWeightCounterToProcess + " iFishToProcess " + iFishToProcess );
			sequenceTimer=0;
			// Once every caught fish has been shown, the arcade hiscore table is prepared and the
			// screen is popped.
			if ( iFishToProcess == GameScreen.arcadeFishCaught ) {
				GameScreen.setupArcadeHiScoreTable( );
				((ScreenStack)FrontEnd.instance).popScreen( true );
			} else {
					System.out.println( "FISH WEIGHT:" + thisFishWeight );
					
					System.out.println( "Setting fish size to " + drawFishSize + ", from weight " + ( thisFishWeight >> 4 ));
					// The biggest-fish record is checked for the fish being left, before the index
					// moves on.
					GameApp.gameScreen.checkUpdateBiggestFishRecord( thisFishWeight );
					// only if weight != 0, show drop animation
					if ( thisFishWeight >0 )
					{
						// Sets dropTimer for a positive weight. The arcade drop is actually driven
						// by fishY and splashFrame, which are reset below.
						dropTimer = cDropTime;
					}
					else
					{
						System.out.println( "Fish weighs nothing" );
					}
					iFishToProcess++;
				fishY = 0;
				splashFrame = 0;
				}
			}
		else{
			// The first press starts at fish 0, clears the fall and splash, and restarts the
			// auto-step count.
			iFishToProcess++;
			fishY = 0;
			splashFrame = 0;
			sequenceTimer= 0;
		}
	}
	
	if ( lbLayout )
	    layout();
    }
    
    void checkBiggestCatchRecord()
    {
	// Uses player 0's final shown total, which the last round has already pinned to its target.
	int	playerCatch = weightCounterAmounts[ /*PLAYER_ID*/0 ];
	HiscoreTable	table = GameApp.hiscoreTable;
	if(table==null)
	{
		return;
	}
	int	tableIndex = /*HSID_BIGGEST_FISH*/0;
	// A place of -1 means the total does not make the table. Otherwise it is added under a
	// localized name and the game is saved.
	int	hiscorePlace = table.getHiscorePlace( tableIndex, playerCatch );
	    if ( hiscorePlace != -1 ) {
		table.addHiscore( tableIndex, playerCatch, "" + MultiLingual.get( 315 ));
		GameApp.autoSave();
	    }
    }
}
