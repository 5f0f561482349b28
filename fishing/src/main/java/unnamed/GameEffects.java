package unnamed;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Utilty code for handling special effects

/**
 * The Class GameEffects.
 */
public class GameEffects {

//Methods and data relating to game effects

	/** ImageSet containing all effect frames/sprites. */
	public static ImageSet isEffects;

	/** ImageSequences to control animated effects. */
	private ImageSequence[] gfxEffects = new ImageSequence[15];

	//Names of the ImageSequences in effects.is

	/** The names of the effects available. */
	private String[] fxNames = new String[] {
			"ripple-big",//0
			"ripple-small",
			"splash-medium",
			"splash-big-left",
			"splash-big-right",

			"fish-head-splash-big",//5
			"fish-head-splash-mid",
			"fish-head-splash-small",

			"money-shot-small",
			"money-shot-med",
			"money-shot-large",//10
			"money-shot-vlarge",

			"bubble-small",//12
			"bubble-medium",
			"bubble-large"
	};

	// Effect Status
	/** The Constant effectStateDead. */
	static final int effectStateDead	=	0;
	
	/** The Constant effectStateAlive. */
	static final int effectStateAlive	=	1;

	// Effect Types
	
	/** The Constant cEffectIdRippleBig. */
	public static final int cEffectIdRippleBig			= 0;
	
	/** The Constant cEffectIdRippleSmall. */
	public static final int cEffectIdRippleSmall		= 1;

	// Fish Splash!
	/** The Constant cEffectIdSplashMedium. */
	public static final int cEffectIdSplashMedium		= 2;
	
	/** The Constant cEffectIdBigSplashLeft. */
	public static final int cEffectIdBigSplashLeft		= 3;
	
	/** The Constant cEffectIdBigSplashRight. */
	public static final int cEffectIdBigSplashRight		= 4;

	// Effects relating to fish on the hook
	/** The Constant cEffectFishHeadL. */
	public static final int cEffectFishHeadL			= 5;
	
	/** The Constant cEffectFishHeadM. */
	public static final int cEffectFishHeadM			= 6;
	
	/** The Constant cEffectFishHeadS. */
	public static final int cEffectFishHeadS			= 7;
	
	/** The Constant cEffectFishMoneyShotS. */
	public static final int cEffectFishMoneyShotS		= 8;
	
	/** The Constant cEffectFishMoneyShotM. */
	public static final int cEffectFishMoneyShotM		= 9;
	
	/** The Constant cEffectFishMoneyShotL. */
	public static final int cEffectFishMoneyShotL		= 10;
	
	/** The Constant cEffectFishMoneyShotXL. */
	public static final int cEffectFishMoneyShotXL		= 11;
	
	/** The Constant cEffectFishBubbleS. */
	public static final int cEffectFishBubbleS			= 12;
	
	/** The Constant cEffectFishBubbleM. */
	public static final int cEffectFishBubbleM			= 13;
	
	/** The Constant cEffectFishBubbleL. */
	public static final int cEffectFishBubbleL			= 14;
	
	/** The Constant cEffectNumTypes. */
	public static final int cEffectNumTypes				= 15;


	//Effect drawing alignments
	/** The Constant eCentre. */
	public static final int eCentre		=	0;
	
	/** The Constant eLeft. */
	public static final int eLeft		=	1;
	
	/** The Constant eTop. */
	public static final int eTop		=	1;
	
	/** The Constant eRight. */
	public static final int eRight		=	2;
	
	/** The Constant eBottom. */
	public static final int eBottom		=	2;

	/** The Constant anchor. */
	public static final int[][] anchor = {
			{eCentre,eCentre},
			{eCentre,eCentre},
			{eCentre,eCentre},
			{eCentre,eCentre},
			{eCentre,eCentre},

			{eCentre,eRight},
			{eCentre,eRight},
			{eCentre,eRight},

			{eCentre,eLeft},
			{eCentre,eLeft},
			{eCentre,eLeft},
			{eCentre,eLeft},

			{eCentre,eCentre},
			{eCentre,eCentre},
			{eCentre,eCentre}
	};

	//What effects should Loop
	/** The Constant isLooping. */
	public static final boolean[] isLooping = {
			false,//0
			false,

			false,//2
			false,
			false,

			true,//5
			true,
			true,

			true,//8
			true,
			true,//10
			true,

			false,//12
			false,
			false
	};
	
	// Animation Speed Settings
	/** The Constant eAnimSpeedFast. */
	public static final int eAnimSpeedFast		=	5000;
	
	/** The Constant eAnimSpeedDefault. */
	public static final int eAnimSpeedDefault	=	7500;
	
	/** The Constant eAnimSpeedSlow. */
	public static final int eAnimSpeedSlow		=	10000;

	//Animation Speed for Effects correlated to constants
	/** The Constant cAnimSpeed. */
	public static final int[] cAnimSpeed = {
			eAnimSpeedFast,//00

			eAnimSpeedFast,//01

			eAnimSpeedDefault,//02
			eAnimSpeedDefault,
			eAnimSpeedDefault,

			eAnimSpeedDefault,//05
			eAnimSpeedDefault,
			eAnimSpeedDefault,

			eAnimSpeedDefault,//08
			eAnimSpeedDefault,
			eAnimSpeedDefault,//10
			eAnimSpeedDefault,

			eAnimSpeedSlow,//12
			eAnimSpeedSlow,
			eAnimSpeedSlow,


	};

	// Fish head drawing flags
	/** The fish head on. */
	public boolean fishHeadOn	=	false;
	
	/** The fish head drawn. */
	public boolean fishHeadDrawn = false;

	/**
	 * Kill any fish head effects that are playing.
	 */
	public void hideFightingFishHead()	{

		// Without a fish head on, nothing is scanned.
		if (fishHeadOn == true){
			int len = effectState.length;
			for (int i = 0; i < len; i++){
				switch (effectId[i]){
				case cEffectFishHeadL:
				case cEffectFishHeadM:
				case cEffectFishHeadS:
					effectState[i] = effectStateDead;
					break;
				default:
					break;
				}
			}
			// Clearing this lets addEffect accept a new fish head.
			fishHeadOn = false;
		}
	}

	// ///////////////////////////////
	// EFFECT DATA
	// ///////////////////////////////

	/** The Constant cMaxEffects. */
	static final int cMaxEffects = 10;

	/** The effect xpos. */
	int[] effectXpos		=	new int[cMaxEffects];
	
	/** The effect ypos. */
	int[] effectYpos		=	new int[cMaxEffects];
	
	/** The effect id. */
	int[] effectId			=	new int[cMaxEffects];
	
	/** The effect state. */
	int[] effectState		=	new int[cMaxEffects];
	
	/** The effect curr frame. */
	int[] effectCurrFrame 	=	new int[cMaxEffects];
	
	/** The effect anim clock. */
	int[] effectAnimClock	=	new int[cMaxEffects];
	
	/** The effect anim speed. */
	int[] effectAnimSpeed	=	new int[cMaxEffects];
	
	/** The effect anim dir. */
	boolean[] effectAnimDir =	new boolean[cMaxEffects];

	/** The effect general var. */
	int[] effectGeneralVar	=	new int[cMaxEffects];
	
	/** The effect layer. */
	int[] effectLayer 		= 	new int[cMaxEffects];

	/** The effects attached to fish, -1 for no attached fish. */
	int[] attachedFish 		= 	new int[cMaxEffects];

	
	/*
	 * GameEffects() 
	 * Constructor creates ImageSet and sets base variables
	 */
	public GameEffects(){
		// Load Effects ImageSet
		isEffects = new ImageSet("/effects.is",false);

		// gfxEffects and fxNames are indexed by the cEffect ids, so the three must stay in the
		// same order.
		for (int i = 0; i < cEffectNumTypes; i++){
			// Find ImageSequence associated with name
			gfxEffects[i] = isEffects.getImageSequence(fxNames[i]);

			// A missing sequence is only reported. Its effects still take a slot but never animate
			// or draw.
			if (gfxEffects[i] == null){
				System.out.println("Assertion Failure: gfxEffects[i] != null\nD:\\FLWBF2_CODE\\FLWBF2_F500\\FLWBF2_SonyEricsson_F500i_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/game/GameEffects.java[198]");
				try {
					throw new Exception();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		for (int i = 0; i < cMaxEffects; i++){
			effectCurrFrame[i]	=	0;
			effectAnimClock[i]	=	0;
			effectAnimSpeed[i]	=	eAnimSpeedDefault;
			effectAnimDir[i]	=	true;
		}

		// Every slot starts dead, so addEffect can use them.
		killAllEffects();
	}

	/** The fixed point water angle. */
	int fp_waterAngle = FixedPoint.stringToFP("0.71");


	/**
	 * Hide money shot.
	 * currently do nothing for this game
	 * 
	 */
	public void hideMoneyShot()	{
	}


	// Holds mouth pos info
	/** The fish in water screen pos. */
	int[] fishInWaterScreenPos		= new int[4];

	/**
	 * Attach effect to fish mouth.
	 * 
	 * @param id effect id
	 * @param fishID fish to attach to
	 */
	public void attachEffect(int id, int fishID){

		if (fishID < 0){
			System.out.println("Assertion Failure: fishID >= 0\nD:\\FLWBF2_CODE\\FLWBF2_F500\\FLWBF2_SonyEricsson_F500i_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/game/GameEffects.java[242]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Get mouth position and transform into screen pos
		GameLogic.computeCameraPos(fishInWaterScreenPos,
				GameLogic.stateMachine.fishPositions[fishID]);

		int sx = fishInWaterScreenPos[0];
		int sy = fishInWaterScreenPos[1];

		addEffect(id,sx,sy,fishID);
	}


	/**
	 * Add an effect that is not attached to a fish.
	 * 
	 * @param id effect id
	 * @param x screen x pos
	 * @param y screen y pos
	 */
	public void addEffect(int id, int x, int y){
		addEffect(id,x,y,-1);
	}

	/**
	 * Add an effect in a free effect slot.
	 * 
	 * @param id effect id
	 * @param x screen x pos
	 * @param y screen y pos
	 * @param attach fish attached to (or -1)
	 */
	public void addEffect(int id, int x, int y, int attach){

		// Find free effect slot; nothing is added if all slots are in use
		for (int i = 0; i < effectState.length; i++){
			// The test does not depend on i. While a fish head is on, a new fish head finds no
			// slot at all, so only one exists at a time.
			if ((fishHeadOn == false) || (id != cEffectFishHeadL && 
					id != cEffectFishHeadM &&
					id != cEffectFishHeadS)){	//only one fish head at a time
				if (effectState[i] == effectStateDead){

					// Setup effect
					effectState[i]		= effectStateAlive;
					effectXpos[i]		= x;
					effectYpos[i]		= y;
					effectId[i]			= id;
					effectCurrFrame[i] 	= 0;	// always begin on frame 0
					// The clock starts full, so frame 0, or the random start frame, is held for
					// one whole period before it advances.
					effectAnimClock[i]	= cAnimSpeed[id];
					effectAnimSpeed[i]	= cAnimSpeed[id];
					effectAnimDir[i]	= true;
					effectLayer[i]		= 0;
					attachedFish[i]		= attach;

					// Perform specific set up for certain 'one off' effects
					ImageSequence gfx = gfxEffects[id];
					if (gfx != null){
						switch (id){
						case cEffectIdBigSplashLeft:	//left and right both splash
						case cEffectIdBigSplashRight:
							// Random frame start
							effectCurrFrame[i]	= FishingGame.randomRange(0,
									gfxEffects[cEffectIdBigSplashLeft].numFrames-1);
							break;
						case cEffectFishHeadL:
						case cEffectFishHeadM:
						case cEffectFishHeadS:
							fishHeadOn = true;
							fishHeadDrawn = false;
							// The counter starts at 10-20, so the head is visible at first unless
							// the draw happens with exactly 10.
							effectGeneralVar[i]	= FishingGame.randomRange(10,20);
							break;


						default:
							break;
						}
					}

					// Only the first dead slot is filled. If all cMaxEffects slots are alive, the
					// effect is dropped silently.
					break;
				}
			}
		}
	}


	/**
	 * Add money shot.
	 * 
	 * @param fishType the fish type
	 * @param x the x
	 * @param y the y
	 */
	public void addMoneyShot(int fishType,int x,int y){
		int fx = cEffectFishMoneyShotS;		// small default

		// Depending on fish type, we set appropriate effect pic
		switch (fishType){
		case 0:
		case 1:
			fx = cEffectFishMoneyShotS;
			break;
		case 2:
			fx = cEffectFishMoneyShotM;
			break;
		case 3:
		case 4:
			fx = cEffectFishMoneyShotL;
			break;
		case 5:
			fx = cEffectFishMoneyShotXL;
			break;
		default:
			break;
		}

		// The 0 attaches the money shot to fish 0, so it takes the mouth position update in
		// moveEffects before the float position replaces it.
		addEffect(fx,x,y,0);
	}


	/**
	 * Sets the money shot layer, so that shot can be displayed behind fish.
	 * 
	 * @param layer the new money shot layer
	 */
	public void setMoneyShotLayer(int layer){
		for (int i = 0; i < effectState.length; i++){
			if (effectState[i] != effectStateDead){
				// Only the first live money shot found is moved to the layer.
				if (effectId[i] >= cEffectFishMoneyShotS && effectId[i] <= cEffectFishMoneyShotXL){
					effectLayer[i]		= layer;
					break;
				}
			}
		}
	}

	/**
	 * Add fish head effect.
	 * 
	 * @param fishType the fish type
	 * @param x the x
	 * @param y the y
	 */
	public void addFishHead(int fishType,int x,int y){
		int fx = cEffectFishHeadS;		// small default

		// Depending on fish type, we set appropriate effect pic
		switch (fishType){
		case 0:
		case 1:
			fx = cEffectFishHeadS;
			break;
		case 2:
		case 3:
			fx = cEffectFishHeadM;
			break;
		case 4:
		case 5:
			fx = cEffectFishHeadL;
			break;
		default:
			break;
		}

		addEffect(fx,x,y);
	}


	/**
	 * Kill all effects.
	 */
	public void killAllEffects(){
		for (int i = 0; i < effectState.length; i++){
			effectState[i]	=	effectStateDead;
		}
	}


	/**
	 * Move, animate and transform all effects.
	 */
	public void moveEffects(){

		ImageSequence gfx = null;

		for (int i = 0; i < effectState.length; i++){
			if (effectState[i] != effectStateDead){
				// New id, new gfx
				int id = effectId[i];

				gfx = gfxEffects[id];

				if (gfx != null){

					// attachedFish must index GameLogic.fishMouthPos. The -1 from the
					// three-argument addEffect skips this.
					if (attachedFish[i] != -1){

						//recalculate our position
						GameLogic.computeCameraPos(fishInWaterScreenPos,
								GameLogic.stateMachine.fishPositions[attachedFish[i]]);

						effectXpos[i] = fishInWaterScreenPos[0];
						effectYpos[i] = fishInWaterScreenPos[1];
					}

					// The clock is clamped at 0 and never stored negative. Time left over from a
					// long frame is therefore lost, not carried into the next period.
					effectAnimClock[i] = ((effectAnimClock[i] - 
											Application.fp_deltatime) > 0) ? 
													(effectAnimClock[i] - 
															Application.fp_deltatime) :  0;

					// Update animation
					if (effectAnimClock[i] <= 0){
						effectAnimClock[i]	= effectAnimSpeed[i];	// reset clock

						// Animate effect
						boolean done = false;
						
						
						if (effectAnimDir[i] == true){
							effectCurrFrame[i]++;
							// When done, frame equals numFrames. It must be changed before
							// drawing, which the looping branch or the kill below does.
							if (effectCurrFrame[i] >= gfx.numFrames){
								done = true;
							}


						}else{
							effectCurrFrame[i]--;
							if (effectCurrFrame[i] < 0){
								done = true;
							}
						}

						// Effect finished animation, what to do
						if (done){
							if (isLooping[id]){
								// Bouncing effects play back and forth instead of restarting
								boolean flip = false;

								// Check if of bouncing type
								switch (id){
								case cEffectFishMoneyShotS:
								case cEffectFishMoneyShotM:
								case cEffectFishMoneyShotL:
								case cEffectFishMoneyShotXL:
									flip = true;
									// This replaces the clock reset done above, so a bouncing
									// money shot holds its end frame for a random 5000-10000
									// before it turns around.
									effectAnimClock[i]	= FishingGame.randomRange(5000,10000);	//random pause before bouncing back
									break;
								default:
									break;
								}



								if (flip == true){

									// Flip round
									if (effectAnimDir[i] == true){
										// After running forward, the frame equals numFrames, so
										// stepping back 2 gives the second-to-last frame and the
										// end frame is not shown twice. With 6 frames, 6 becomes
										// 4. The clamp keeps sequences of one or two frames at
										// frame 0.
										effectCurrFrame[i] -= 2;	// step back past the end frame
										effectCurrFrame[i] = ((effectCurrFrame[i] > 0) ? effectCurrFrame[i] : 0);
										effectAnimDir[i] = false;
									}else{
										// After running backward, the frame is -1, so adding 2
										// gives frame 1. The clamp keeps short sequences inside
										// numFrames-1.
										effectCurrFrame[i] += 2;	// step forward past the first frame
										effectCurrFrame[i] = ((effectCurrFrame[i] < 
												(gfx.numFrames-1)) ? effectCurrFrame[i] : (gfx.numFrames-1));
										effectAnimDir[i] = true;
									}
								}else{
									// Just loop
									effectCurrFrame[i] = 0;
								}

								// Check for special updates on looping effects
								switch (id){
								case cEffectFishHeadL:
								case cEffectFishHeadM:
								case cEffectFishHeadS:
									// This counts completed loops of a fish head. Line 725 hides
									// the head while the count is 10 or less, so the head shows
									// for counts above 10 and is hidden for ten loops. At 0 it
									// restarts at 15-20.
									effectGeneralVar[i]--;
									if (effectGeneralVar[i] <= 0){
										effectGeneralVar[i]	= FishingGame.randomRange(15,20);
									}

									// Add splash whenever reaches focal point of anim
									if (effectGeneralVar[i] == 10){
										addEffect(cEffectIdSplashMedium,
												effectXpos[i],effectYpos[i]);
									}
									break;

								default:
									break;
								}
							}else{
								// Kill effect
								effectState[i]	= effectStateDead;

								// Add ripple after splash
								if (id == cEffectIdSplashMedium){
									// The ripple reuses the position of the splash that just died.
									// The slot freed above may be chosen for it.
									addEffect(cEffectIdRippleBig,effectXpos[i],effectYpos[i]);
								}
							}
						}
					}
				}

				// Effects that follow the float
				switch (id){
				// This runs whether or not gfx is null. It overrides the position set from the
				// fish mouth above, so fish heads and money shots always sit on the float
				// position.
				case cEffectFishHeadL:
				case cEffectFishHeadM:
				case cEffectFishHeadS:
				case cEffectFishMoneyShotS:
				case cEffectFishMoneyShotM:
				case cEffectFishMoneyShotL:
				case cEffectFishMoneyShotXL:
					// transform float pos into screen pos
					GameLogic.computeCameraPos(floatScreenPos,
							GameLogic.lurePos);

					//update the x/y pos for this effect with the new screenPos
					this.effectXpos[i] = floatScreenPos[0];
					this.effectYpos[i] = floatScreenPos[1];

					//if splash is playing we need to offset some more
					if (GameLogic.stateMachine.state == 8 ||
							GameLogic.stateMachine.state == 7)
						this.effectYpos[i] += 0; // this build has no boat wave to ride
					break;
				default:
					break;
				}
			}
		}
	}

	/** The float screen pos. */
	private static int[] floatScreenPos = new int[4];

	/**
	 * Draw all active effects.
	 */
	public void drawEffects(Graphics g, int layer){

		ImageSequence gfx = null;

		for (int i = 0; i < effectState.length; i++){
			if (effectState[i] != effectStateDead){

				// Is this effect on the layer we're interested in?

				if (effectLayer[i] == layer){

					// New id, new gfx
					int id = effectId[i];

					gfx = gfxEffects[id];

					// Get pos
					int ex = effectXpos[i];
					int ey = effectYpos[i];

					if (gfx != null){
						// Offset position by the anchor of the graphic
						int anchorX = anchor[id][0];
						int anchorY = anchor[id][1];

						if (anchorX == eCentre){
							// The anchor offsets use frame 0's size for every frame, so all frames
							// of a sequence are assumed to share it.
							ex -= gfx.getRectWidth(0)>>1;
						}else if (anchorX == eRight){
							ex -= (gfx.getRectWidth(0));
						}

						if (anchorY == eCentre){
							ey -= gfx.getRectHeight(0)>>1;
						}else if (anchorY == eBottom){
							ey -= gfx.getRectHeight(0);
						}
					}

					// Draw
					switch (id){
					case cEffectFishHeadL:
					case cEffectFishHeadM:
					case cEffectFishHeadS:
						// This must stay in step with the threshold of 10 at line 625, or the
						// splash will not line up with the head vanishing. fishHeadDrawn reports
						// whether the head is visible this frame.
						if (effectGeneralVar[i] <= 10){
							gfx	= null;
							fishHeadDrawn = false;
						}else{
							fishHeadDrawn = true;
						}
						break;
					case cEffectFishMoneyShotS:
					case cEffectFishMoneyShotM:
					case cEffectFishMoneyShotL:
						ey -= BaseScreen.getScaledY(4);
						break;

					case cEffectFishMoneyShotXL:
						ey -= BaseScreen.getScaledY(4);
						break;


					default:
						break;
					}

					if (gfx != null){
						gfx.drawImage(g, effectCurrFrame[i],ex,ey);
					}
				}
			}

		}
	}

	/**
	 * Fixed point (16.16) multiply.
	 */
	private static int FixedMul(int a, int b) {
		// Multiplies two 16.16 values by widening to long so the product cannot overflow before
		// the shift back down by 16.
		return ((a ^ b) & 0x80000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
	}

	/**
	 * Fixed point (16.16) to integer, dropping the fraction (rounds toward zero).
	 */
	private static int FixedFloor(int a) {
		// For example, -1.5 (-0x18000) gives -1, not -2, because the magnitude is shifted and then
		// negated.
		return a < 0 ? -(-a >> 16) : a >> 16;
	}
	
	/**
	 * Draw water with in out animation.
	 * 
	 * @param g graphics
	 * @param img water image
	 * @param startx start x
	 * @param yStart screen start y
	 * @param yOffset initial y offset
	 * @param iDistortStart distortion at start
	 * @param fpAngleUpdate change in water angle
	 * @param amplitude amplitude of water distortion
	 */
	public void DrawWaterWithInOutAnimation(Graphics g,Image img,int startx, int yStart, 
			int yOffset, int iDistortStart, int fpAngleUpdate, int amplitude, boolean paused) {

		int amplitudeX = 0;
		int amplitudeY = 0;
		int fp_ang = fp_waterAngle;
		int up_down_animation_offset;

		// The image is drawn once per row with a 1-pixel clip. Each scanline therefore shows the
		// whole image shifted by that row's sine offset, which makes the wave.
		for (int y = 0; y < img.getHeight(); y++) { //max for position is 2PI
			// Calculate the offset for this scanline
			amplitudeX = FixedPoint.stringToFP("2.0");
			up_down_animation_offset = FixedMul(FixedPoint.sinLut(fp_ang),amplitudeX);
			// This truncates toward zero, so negative offsets round up in magnitude the same way
			// positive ones round down.
			up_down_animation_offset = FixedFloor(up_down_animation_offset);	// works when -v
			g.setClip(0,yStart + yOffset + y,BaseScreen.displayWidth,1);

			g.drawImage(img,startx, yStart+yOffset+up_down_animation_offset,Graphics.TOP|Graphics.LEFT);
			amplitudeX += amplitude;
			amplitudeY += amplitude;

			fp_ang += fpAngleUpdate;
			// The angle is kept to 24 bits, so it wraps and never overflows as it grows.
			fp_ang = fp_ang & 0xffffff;
		}
		if (!paused) {
			// The phase advances 50 per second of delta time in 16.16 units. It is frozen while
			// paused, so the water holds still.
			fp_waterAngle += FixedMul(50 << 16,Application.fp_deltatime);
			fp_waterAngle = fp_waterAngle & 0xffffff;
		}
		// This restores the full-screen clip that the per-row clipping replaced.
		g.setClip(0,0,BaseScreen.displayWidth,BaseScreen.displayHeight);
	}	


	/** The fixed point trophy phase0. */
	private int fpTrophyPhase0 = 0;
    
    /** The fixed point trophy phase1 (0.5). */
    private int fpTrophyPhase1 = 32768;
    
    /** The trophy colours. */
    private int[] trophyColours = new int[]{
        			0xff0000,0xff0080,0xff00ff,0x8000ff,
        			0x0000ff,0x0000ff,0x8000ff,0xff00ff,0xff0080 };
    
    /** The trophy colour index. */
    private int trophyColourIndex = 0;

	/** The number of confetti pieces. */
	private static final int numConfetti = 30;
	
	/**
	 * Draw trophy background.
	 * 
	 * @param g graphics
	 */
	public void drawTrophyBackground(Graphics g) {
		int w = BaseScreen.displayWidth;
		int h = BaseScreen.displayHeight;
		int cx = w >> 1;
		int cy = h >> 1;
		// Both radii use the larger side, so the circles stay round and grow past the screen
		// corners at phase 1.0.
		if (w > h) {
			h = w;
		} else {
			w = h;
		}
		int rx0,rx1,ry0,ry1;

        // The phases are 16.16 fractions of 0..1, so each diameter grows from 0 to the longer
        // side.
        rx0 = FixedMul(w,fpTrophyPhase0);
        ry0 = FixedMul(h,fpTrophyPhase0);
        rx1 = FixedMul(w,fpTrophyPhase1);
        ry1 = FixedMul(h,fpTrophyPhase1);
		
        int numCols = trophyColours.length;
        
        int trophyCol0 = trophyColours[trophyColourIndex];
        // The second ring uses the previous colour, wrapping from index 0 to the last entry.
        int nextIndex = (trophyColourIndex-1);
        if (nextIndex < 0) {
        	nextIndex = numCols-1;
        }
        int trophyCol1 = trophyColours[nextIndex];
        int col0,col1;
        
		// The ring with the larger phase is larger and is drawn first, so the smaller ring stays
		// visible on top.
		if (fpTrophyPhase0 < fpTrophyPhase1) {
			col1 = GfxUtils.lerpColour(fpTrophyPhase1,trophyCol1,0);
			col0 = GfxUtils.lerpColour(fpTrophyPhase0,trophyCol0,col1);
			g.setColor(col1);
			g.fillArc(cx-(rx1>>1),cy-(ry1>>1),rx1,ry1, 0, 360);
			g.setColor(col0);
			g.fillArc(cx-(rx0>>1),cy-(ry0>>1),rx0,ry0, 0, 360);
		} else {
			col0 = GfxUtils.lerpColour(fpTrophyPhase0,trophyCol0,0);
	        col1 = GfxUtils.lerpColour(fpTrophyPhase1,trophyCol1,col0);
			g.setColor(col0);
			g.fillArc(cx-(rx0>>1),cy-(ry0>>1),rx0,ry0, 0, 360);
			g.setColor(col1);
			g.fillArc(cx-(rx1>>1),cy-(ry1>>1),rx1,ry1, 0, 360);			
		}

		int fpAdd = 1000;
		fpTrophyPhase0 += fpAdd;
		// The colour advances only when phase0 passes 1.0, once every 66 frames with a step of
		// 1000.
		if (fpTrophyPhase0 >= (1<<16)) {
			trophyColourIndex++;
			if (trophyColourIndex >= numCols) {
				trophyColourIndex = 0;
			}
		}
		fpTrophyPhase0 &= 0xffff;	//mod 1.0
		// phase1 starts at 0.5, so the two rings stay half a cycle apart.
		fpTrophyPhase1 += fpAdd;
		fpTrophyPhase1 &= 0xffff;	//mod 1.0
	}

	/** The confetti_time. */
	private static int confetti_time = 0;
	
	/** The confetti_pos. */
	private static int confetti_pos[][] = new int[numConfetti][2];
	
	/** The confetti_vel. */
	private static int confetti_vel[][] = new int[numConfetti][2];
	
	/**
	 * Reset confetti.
	 * 
	 * @param i index
	 */
	public static void resetConfetti(int i) {
		// Positions are in 16.16. Each piece restarts at a random x and between 16 pixels and a
		// screen height above the top.
		confetti_pos[i][0] = FishingGame.randomRange(0,BaseScreen.displayWidth<<16);
		confetti_pos[i][1] = -(FishingGame.randomRange(16<<16,BaseScreen.displayHeight<<16));
		// Horizontal drift is up to ±16 pixels per unit of delta time, and the fall speed is
		// 24-40.
		confetti_vel[i][0] = FishingGame.randomRange(-(1<<20),1<<20);
		confetti_vel[i][1] = FishingGame.randomRange(24<<16,40<<16);
	}
	
	/**
	 * Init confetti.
	 */
	public static void initConfetti() {
		for (int i = 0; i < numConfetti; ++i) {
			resetConfetti(i);
		}
		confetti_time = 0;
	}
	
	/**
	 * Draw confetti.
	 * 
	 * @param g graphics
	 * @param confetti confetti graphics
	 */
	public static void drawConfetti(Graphics g,ImageSequence[] confetti) {
		confetti_time += Application.lastFrameTime;
		// This is a 500 cycle of lastFrameTime. Frame 1 shows for its second half and frame 0 for
		// its first.
		if (confetti_time > 500) {
			confetti_time = 0;
		}
			for (int i = 0; i < numConfetti; ++i) {
				confetti_pos[i][0] += FixedMul(confetti_vel[i][0],Application.fp_deltatime);
				confetti_pos[i][1] += FixedMul(confetti_vel[i][1],Application.fp_deltatime);
				// A piece respawns only after it leaves the screen by more than 8 pixels sideways
				// or below. Pieces above the top are kept so they can fall in.
				if (confetti_pos[i][0] < -(8<<16) || confetti_pos[i][0] > ((BaseScreen.displayWidth+8)<<16) ||
					confetti_pos[i][1] > ((BaseScreen.displayHeight+8)<<16)) {
					resetConfetti(i);
				}
				// i&3 picks among four sequences, so the array passed in needs at least 4 entries
				// with 2 frames each.
				confetti[i&3].drawImage(g,(confetti_time > 250 ? 1 : 0),FixedFloor(confetti_pos[i][0]), FixedFloor(confetti_pos[i][1]));
			}
	}


	// Free up memory
	/**
	 * Unload.
	 * 
	 * free the effect images
	 */
	public void unload()	{

		// Effects must not be drawn until reload restores the images.
		isEffects.unloadImages();
	}
	
	
	/**
	 * Reload.
	 */
	public void reload()	{
		isEffects.reloadImages();
	}
}
