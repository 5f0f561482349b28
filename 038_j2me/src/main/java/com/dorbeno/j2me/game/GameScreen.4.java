/*
 * Drives the fishing game one frame at a time: process() reads keys, advances the flash and game
 * timers, then runs a state machine on game.currentState. The states move the rod butt, rod tip
 * and float through dropping tackle, casting, the float's flight, drifting, fighting and lifting a
 * fish, then branch to game over. Positions are 16.16 fixed-point (x, y, z) triples held in static
 * arrays shared across the class. State changes go through game.nextState or
 * game.transitionToNextState, and the switch runs only while GameLogic.transitionState is 0. After
 * the switch, game.process(), reel animation, scrolling, boat animation and effects run in that
 * order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;

// Runs the fishing game screen: key handling, the rod and float state machine,
// fish fighting, money-shot transitions, scrolling and effects.
public class GameScreen extends ScreenLayout implements ControlHandler 
{
	// Game logic handle.
	public static GameLogic game;
	
	// Fonts.
	public static BitmapFont fontGame;
	/**
	 * Stays null until assigned elsewhere; state 5 passes it to formatText for the second line of
	 * the missed-strike message.
	 */
	public static BitmapFont speechFont = null;
	
	// Sprite animations.
	public static ImageSequence gfxReel;		// Reel animation.
	
	/**
	 * Shared message box, refilled on a missed strike and emptied when the lure comes back to the
	 * boat.
	 */
	public static TextLayout textGameInfo = new TextLayout();
	
	// Pause timer.
	private static int fpPauseTimer = 0;
	
	/**
	 * Half the horizontal range used for scrolling: rodPos[0] in [-16, 16] maps to a scroll of 0
	 * to 1.
	 */
	public static final int cfpRodMaxPos = FixedPoint.stringToFP("16.0");
	/**
	 * Rod tip sideways speed per second during a fight, multiplied by the frame delta t before
	 * use.
	 */
	public static final int cfpRodTipSpeed = FixedPoint.stringToFP("25");
	/**
	 * The rod tip's x is clamped to plus or minus this value while steering a fish.
	 */
	public static final int cfpRodTipMaxPos = FixedPoint.stringToFP("7.0");
	/**
	 * Scroll glide rate during a fight, in scroll units per second, so 0.5 crosses the whole range
	 * in two seconds.
	 */
	public static final int cfpBoatAnimSpeed = FixedPoint.stringToFP("0.5");
	/**
	 * Rod angle that the lure drop in state 4 slows toward, over the last
	 * cfpDroppingRodDampingRange of travel.
	 */
	public static final int cfpRodAngleMax = FixedPoint.stringToFP("185");
	/**
	 * Upper clamp for the rod angle while the tip is flicking in state 3.
	 */
	public static final int cfpRodAngleMaxCasting = FixedPoint.stringToFP("160");
	
	/**
	 * Wind-up speed per second applied while the power bar is held in state 1.
	 */
	public static final int cfpRodAngleSpeedIdle = FixedPoint.stringToFP("100");
	public static final int cfpRodAngleSpeedLureDrop = FixedPoint.stringToFP("80");	// speed at which the rod moves while the lure drops
	/**
	 * Per-second rod swing during the flick in state 3, scaled by t each frame.
	 */
	public static final int cfpRodAngleSpeedCasting = FixedPoint.stringToFP("80");
	
	// Scroll position, between 0 and 1.
	private static int fpScrollX = 32768;
	/**
	 * Starts equal to fpScrollX so the fight-time glide has nothing to catch up on at first.
	 */
	private static int fpWantedScrollX = GameScreen.fpScrollX;
	
	// For text flashing.
	private int flashTime = 0;
	/**
	 * Milliseconds between toggles of flashOn, so one full on/off cycle takes twice this.
	 */
	private int flashDuration = 500;
	/**
	 * Toggled by process() and left unchanged while paused, because the pause branch returns
	 * first.
	 */
	private static boolean flashOn = false;
	
	/**
	 * Same scheme as flashTime, but with a 150 ms half period.
	 */
	private int fastFlashTime = 0;
	private int fastFlashDuration = 150;
	private static boolean fastFlashOn = false;
	
	// Screen effects.
	public static GameEffects gameEffects;
	
	// Game time left (in milliseconds).
	public static int gameTime;
	
	/**
	 * Passed inverted to gameOver() in state 10 and reset to false right after, so it affects only
	 * that one report.
	 */
	private boolean forcedWin = false;
	/**
	 * The weigh-in screen is started in state 10 only when this is above zero.
	 */
	public static int arcadeCatch = 0;
	
	/**
	 * Read in state 10 to tell whether the next press should leave the table or open it.
	 */
	public static boolean showingArcadeHiScoreTable;
	
	// Targets for reeling in a caught fish. World coordinates.
	private int fpMoneyShotWantedRodAngle;
	/**
	 * Phase 1 eases fpAnglePull toward this value.
	 */
	private int fpMoneyShotWantedAnglePull;
	private int fpMoneyShotWantedRodX;
	private int fpMoneyShotWantedFloatOffsetX;
	private int fpMoneyShotWantedFloatY;
	private int fpMoneyShotWantedFloatZ;
	/**
	 * Phase 0 must finish, with all four targets matched exactly, before phase 1 starts.
	 */
	private int moneyShotTransitionPhase; // 0=move rod angle, rod x and float x/y, 1=move angle pull and float z
	
	// The locations of everything we care about.
	// 0=x, 1=y, 2=z
	private static final int cfpRodTipDefaultY = FixedPoint.stringToFP("0.0");
	/**
	 * State 3 halves the tip's distance to these defaults each frame.
	 */
	private static final int cfpRodTipDefaultZ = FixedPoint.stringToFP("15.0");
	
	/**
	 * Set while reeling or steering in a fight and cleared while key 8 is down, in that order
	 * within each frame.
	 */
	private boolean bLineStressed = false;
	/**
	 * Recomputed every frame after game.process(); it drives the reel animation and the drift
	 * splashes.
	 */
	private boolean bLineBeingReeled = false;
	/**
	 * Set on the first frame the power bar is held. It blocks a casting release until set and is
	 * cleared when the float lands.
	 */
	private boolean bStartedCastingPowerBar = false;
	/**
	 * Fixed-point power from 0 to 65536 that grows with held time and sets the casting range in
	 * state 3.
	 */
	private int fCastingPowerVelocity = 0;
	
	// Casting range, depending on the rod in use.
	private static final int constfpMinCastingRange = FixedPoint.stringToFP("0.0");
	/**
	 * With constfpMaxCastingRangeAceRod, the ends of the rod-dependent maximum range interpolated
	 * in state 3.
	 */
	private static final int constfpMaxCastingRangeCrapRod = FixedPoint.stringToFP("5.5");
	private static final int constfpMaxCastingRangeAceRod = FixedPoint.stringToFP("8.0");
	/**
	 * Angle distance from cfpRodAngleMax inside which the lure-drop rod speed is scaled down.
	 */
	private static final int cfpDroppingRodDampingRange = FixedPoint.stringToFP("16");
	
	/**
	 * Zero means no splash yet; splashes are spaced at least 350 ms apart using this wall-clock
	 * time.
	 */
	private long lastTimeDragged = 0L;
	/**
	 * Keeps the arcade weigh-in from being started a second time in state 10.
	 */
	private static boolean bShowWeighInScreen = false;
	
	static int fpRodAngle = GameScreen.cfpRodAngleMin;
	/**
	 * Blended toward fpMoneyShotWantedAnglePull in phase 1 of state 7.
	 */
	int fpAnglePull = 0;
	
	// 0=x, 1=y, 2=z
	public static int[] rodPos = new int[3];		// The rod butt.
	/**
	 * Float world position; after landing, drift and fight updates keep changing it.
	 */
	static int[] floatPos = new int[3];
	/**
	 * In states 5 and 6 the velocity is added to floatPos per frame unscaled, because t was
	 * already applied when it was set.
	 */
	static int[] floatVel = new int[3];
	/**
	 * Tip x follows the butt in state 1, while y and z ease back to the defaults in state 3.
	 */
	static int[] rodTip = {0, GameScreen.cfpRodTipDefaultY, GameScreen.cfpRodTipDefaultZ};
	/**
	 * Current reel animation frame, wrapped against gfxReel.numFrames.
	 */
	static int reelFrame = 0;
	/**
	 * Milliseconds left before the reel frame advances.
	 */
	static int reelTimer = 30;

	/**
	 * Output buffer for worldToScreenPos; only entries 0 and 1 are read here.
	 */
	int[] floatScreenPos = new int[4];
	
	// Post pause delay, stops the game continuing instantly after unpausing.
	private int postPauseDelay = 0;
	
	/**
	 * Second output buffer for worldToScreenPos, used for the landing splash and the fight
	 * position.
	 */
	private int[] fishInWaterScreenPos = new int[4];

	// --------------------- MAIN PROCESS ---------------------
	
	public void process()
	{
		// While loading, nothing runs, not even key handling.
		if (Application.isLoading)
		{
			return;
		}

		// Sound and key state update before any logic reads keys this frame.
		updateSound();
		processKeyPressed();
		processKeyReleased();
		
		// Runs even when paused, since the pause check comes after it.
		game.processTransition();
		
		// ----- If paused, don't run normal game process. -----
		if (isPaused())
		{
			// Adds the frame delta to the pause timer, capped at 16384 so it stops growing.
			fpPauseTimer = (fpPauseTimer + Application.fp_deltatime < 16384) ? fpPauseTimer + Application.fp_deltatime : 16384;
			// Returning here freezes the flash timers, game clock, state machine and effects while
			// paused.
			return;
		}
		
		// ----------------------------------------------------
		
		// ----- Text flashing. -----
		
		flashTime += Application.lastFrameTime;
		// Subtracting the duration keeps the overrun: at 520 ms with a 500 ms period, the next
		// period starts at 20.
		if (flashTime > flashDuration)
		{
			flashOn = !flashOn;
			flashTime -= flashDuration;
		}
		
		// Same carry-over scheme as the slow flash, with a 150 ms period.
		fastFlashTime += Application.lastFrameTime;
		if (fastFlashTime > fastFlashDuration)
		{
			fastFlashOn = !fastFlashOn;
			fastFlashTime -= fastFlashDuration;
		}
		
		// --------------------------
		
		// ----- Decrement timer when playing. -----
		
		if (gameTime > 0)
		{
			// The clock stops during states -1, 0, 11, 7 and 8, so the title, the arcade start and
			// lifting a caught fish cost no time.
			if ((!isGameOver()) && (game.currentState != -1 && game.currentState != 0 && game.currentState != 11 && game.currentState != 7 && game.currentState != 8))
			{
				// Clamps at zero, so 20 ms left with a 33 ms frame gives 0, not -13.
				gameTime = ((0 > (gameTime - Application.lastFrameTime)) ? 0 : (gameTime - Application.lastFrameTime));
			}
		}
		else
		{
			// The check stops the game-over transition from restarting on every frame once the
			// time is out.
			if (game.currentState != 10)
			{
				game.transitionToNextState(10);
			}
		}
		
		// --------------------------
		
		// ---- Main game logic. -----
		
		final int t = Application.fp_deltatime;
		
		// State logic is skipped while a transition between states is running.
		if (GameLogic.transitionState == 0)
		{
			switch (game.currentState)
			{
				// Title screen.
				case 0:
					if (keysDown(16))
					{
						// Game type 0 goes through the arcade start state 11 first.
						if (FrontEnd.gameType == 0)
						{//arcade mode goes to its start state, otherwise start dropping tackle
							game.nextState(11);
						}
						else
						{
							game.nextState(1);
						}
					}
					break;
				
				// Dropping tackle.
				case 1:
					// The butt moves first, then the tip's x is copied from it so the tip stays
					// above the butt.
					moveRodOnXAxis();
					
					rodTip[0] = rodPos[0];	
					
					// On the first frame the key is held, power and rod angle are reset. Later
					// frames only add to them.
					if (keysDown(8))
					{
						if (!bStartedCastingPowerBar)
						{
							// Reset the velocity.
							fCastingPowerVelocity = 0;
							
							// This also resets the power bar.
							RodResetAngleToDown();
						}
						
						// Set after the reset so the reset runs once per hold.
						bStartedCastingPowerBar = true;
						
						// Haul up on the power bar.
						fCastingPowerVelocity += (((0x10000 ^ t) & 0x8000000) != 0) ? -(int)((-65536L * t) >> 16) : (int)((65536L * t) >> 16);
						
						// Make sure velocity is still limited from the first time.
						if (fCastingPowerVelocity > 65536)
						{
							fCastingPowerVelocity = 65536;
						}
						
						// Wind the rod up a notch.
						moveRodUp((((cfpRodAngleSpeedIdle ^ t) & 0x8000000) != 0) ? -(int)(((long)-cfpRodAngleSpeedIdle * t) >> 16) : (int)(((long)cfpRodAngleSpeedIdle * t) >> 16));
					}
					else if (keysReleased(8))
					{
						// A release counts only after a hold has started, so a key released from
						// an earlier state does not cast.
						if (bStartedCastingPowerBar)
						{
							game.nextState(2);
						}
					}
					break;
				
				// Start of casting. (Flicks the rod tip.)
				case 2:
					
					// Set the Y and Z. (The rest occurs in the next state.)
					rodTip[1] -= (((0x140000 ^ t) & 0x8000000) != 0) ? -(int)((-1310720L * t) >> 16) : (int)((1310720L * t) >> 16);
					// State 2 lasts a single frame. It jolts the tip down in y and up in z by a
					// t-scaled step, which state 3 then eases back.
					rodTip[2] += (((0x140000 ^ t) & 0x8000000) != 0) ? -(int)((-1310720L * t) >> 16) : (int)((1310720L * t) >> 16);

					// Start the float at the rod tip.
					floatPos[0] = rodPos[0];
					// The float is placed at the tip before it is launched.
					floatPos[1] = rodTip[1];
					floatPos[2] = rodTip[2];
					
					// Moves straight on to the flick on the next frame.
					game.nextState(3);
					break;
				
				// Flicking the rod tip.
				case 3:
					{
						// Resettle the rod tip.
						int fDiffy = cfpRodTipDefaultY - rodTip[1];
						// Halving each frame gives a curve that depends on frame rate. A tip 5
						// above its default z moves 2.5, then 1.25, and so on.
						int fDiffz = cfpRodTipDefaultZ - rodTip[2];
						rodTip[1] += fDiffy >> 1;
						rodTip[2] += fDiffz >> 1;
						
						// Start the float at the rod tip. (Y and Z will be different each iteration).
						floatPos[0] = rodTip[0];
						// The float rides the tip until launch, so it launches from wherever the
						// tip is on that frame.
						floatPos[1] = rodTip[1];
						floatPos[2] = rodTip[2];
								
						fpRodAngle += (((cfpRodAngleSpeedCasting ^ t) & 0x8000000) != 0) ? -(int)(((long)-cfpRodAngleSpeedCasting * t) >> 16) : (int)(((long)cfpRodAngleSpeedCasting * t) >> 16);
						// The swing stops at cfpRodAngleMaxCasting, not at the full
						// cfpRodAngleMax.
						fpRodAngle = (fpRodAngle < cfpRodAngleMaxCasting) ? fpRodAngle : cfpRodAngleMaxCasting;
						
						// Compares whole units of each gap, for example 1.5 truncates to 1. The
						// flick ends as soon as either axis is within one unit.
						if (Math.abs((fDiffy < 0) ? -(-fDiffy >> 16) : fDiffy >> 16) <= 1 || Math.abs((fDiffz < 0) ? -(-fDiffz >> 16) : fDiffz >> 16) <= 1)
						{
							int rodOffset = 0;
							
							game.nextState(4);
							
							// Start the float at the rod tip. (Y and Z will be different each iteration).
							floatPos[0] = rodTip[0];
							floatPos[1] = rodTip[1];
							floatPos[2] = rodTip[2];
							
							// No sideways velocity, so the cast goes straight out in y.
							floatVel[0] = 0;
							
							// decide range thrown based on rod being used
							final int fpRodValue = (int)((((long)((getCurrentRod() < 0) ? -(-getCurrentRod() << 16) : (getCurrentRod() << 16) )) << 16) / 262144L);	//0-1
							// The rod index times 65536, divided by 4, gives a value from 0 to 1.
							// Rod 2 gives 0.5 and a maximum range of 5.5 + 0.5 × 2.5 = 6.75.
							int fpMaxRange = FixedPoint.linearInterpolate(fpRodValue, constfpMaxCastingRangeCrapRod, constfpMaxCastingRangeAceRod);
								
							// Throw distance scales with the casting power.
							floatVel[1] = FixedPoint.linearInterpolate(fCastingPowerVelocity, constfpMinCastingRange, fpMaxRange);
							
							// The float starts moving upwards; gravity in the next state curves its path.
							floatVel[2] = 131072;
						}
					}
					break;
				
				// Settling the lure.
				case 4:
					{
						// The lure drop lowers the rod at this base speed, slowed near the angle
						// limit.
						int fpDropSpeed = cfpRodAngleSpeedLureDrop;
	
						// Inside the damping range the speed is scaled by the remaining distance
						// divided by 16, clamped to between 0.125 and 1. With 4 left, 80 becomes
						// 20; it never drops below 10.
						if ((cfpRodAngleMax - fpRodAngle) < cfpDroppingRodDampingRange)
						{
							int slowdown = (int) (((long)(cfpRodAngleMax - fpRodAngle) << 16) / cfpDroppingRodDampingRange);
							slowdown = (slowdown < 8192) ? 8192 : ((slowdown > 65536) ? 65536 : slowdown);
							fpDropSpeed = (((fpDropSpeed ^ slowdown) & 0x8000000) != 0) ? -(int)(((long)-fpDropSpeed * slowdown) >> 16) : (int)(((long)fpDropSpeed * slowdown) >> 16);
						}
						
						// The per-second speed is multiplied by t before lowering the rod.
						moveRodDown((((fpDropSpeed ^ t) & 0x8000000) != 0) ? -(int)(((long)-fpDropSpeed * t) >> 16) : (int)(((long)fpDropSpeed * t) >> 16));
						
						floatPos[0] += (((floatVel[0] ^ t) & 0x8000000) != 0) ? -(int)(((long)-floatVel[0] * t) >> 16) : (int)(((long)floatVel[0] * t) >> 16);
						floatPos[1] += (((floatVel[1] ^ t) & 0x8000000) != 0) ? -(int)(((long)-floatVel[1] * t) >> 16) : (int)(((long)floatVel[1] * t) >> 16);
						// Euler steps: position moves by velocity times t, and gravity then takes
						// a t-scaled amount off vertical velocity, giving an arc.
						floatPos[2] += (((floatVel[2] ^ t) & 0x8000000) != 0) ? -(int)(((long)-floatVel[2] * t) >> 16) : (int)(((long)floatVel[2] * t) >> 16);
						floatVel[2] -= (((0xa0000 ^ t) & 0x8000000) != 0) ? -(int)((-655360L * t) >> 16) : (int)((655360L * t) >> 16);
						
						// The float has landed once z reaches or passes the water surface.
						if (floatPos[2] <= 0)
						{
							// The world position is converted to screen coordinates so the landing
							// splash (effect 0) appears at the float.
							worldToScreenPos( fishInWaterScreenPos, floatPos);
							int sx = fishInWaterScreenPos[0];
							int sy = fishInWaterScreenPos[1];
							gameEffects.addEffect(0, sx, sy);
							
							// Snaps z to the surface and stops all motion, so drift starts from
							// rest.
							floatPos[2] = 0;
							floatVel[0] = 0;
							floatVel[1] = 0;
							floatVel[2] = 0;
							
							// The rod can now only reel in.
							bStartedCastingPowerBar = false;
							
							// Moves on to drifting, where the float floats and fish can bite.
							game.nextState(5);
						}
					}
					break;
					
				// Drifting the lure (left/right) and trying to catch a fish.
				case 5:
								
					// The rod can still slide sideways while the lure drifts.
					moveRodOnXAxis();					
					
					// Pull per frame: the rod pull multiplied by t.
					final int scaledRodPull  = (((getRodPull() ^ t) & 0x8000000) != 0) ? -(int)(((long)-getRodPull() * t) >> 16) : (int)(((long)getRodPull() * t) >> 16);
					
					if (game.currentFish == -1)		// Not already caught.
					{
						// After unpausing, the held key must be released and pressed again. The
						// release clears the keys and the delay, so the hold does not keep
						// reeling.
						if (keysReleased(16) && postPauseDelay > 0)
						{
							BaseScreen.resetKeys();
							postPauseDelay = 0;
						}
						// Reeling sets y velocity negative, toward the rod butt, which is where
						// the retrieval check below looks.
						if (keysDown(16) && postPauseDelay == 0)
						{
							floatVel[1] = -scaledRodPull;
						}
						
						boolean dragged = false;
						
						// Sideways drags each set x velocity to the scaled pull and ask for a
						// splash.
						if (keysPressed(2))
						{
								floatVel[0] = -scaledRodPull;
								dragged = true;
								
						}
						else if (keysPressed(4))
						{
								floatVel[0] = scaledRodPull;
								dragged = true;
						}
						
						if (dragged)
						{
							long currentTime = System.currentTimeMillis();
							// Splash if none has happened yet, the clock has gone backwards, or
							// more than 350 ms have passed.
							if (lastTimeDragged == 0 || lastTimeDragged > currentTime || (currentTime - lastTimeDragged) > 350)	// Prevent too many particle effects.
							{
								lastTimeDragged = currentTime;
								worldToScreenPos(floatScreenPos, floatPos);
								int sx = floatScreenPos[0];
								int sy = floatScreenPos[1];
								gameEffects.addEffect(1, sx, sy);
							}
						}
					}
					else		// A fish is at the lure.
					{
						// Key 8 tries to strike. The splash (effect 2) shows whether or not the
						// strike succeeds.
						if (keysPressed(8))
						{
							worldToScreenPos(floatScreenPos, floatPos);
							int sx = floatScreenPos[0];
							int sy = floatScreenPos[1];
							gameEffects.addEffect(2, sx, sy);
							
							// A good strike scares other fish from the float and starts the fight.
							if (game.isPossibleToStrike())
							{
								game.scareFishAwayFromPoint(floatPos, 0, true);
								game.nextState(6);
							}
							else
							{
								if (game.currentFish == -1)
								{
									System.out.println("Assertion Failure: game.currentFish != -1\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[1917]");
									try
									{
										throw new Exception();
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
								
								// Spook the fish.
								game.releaseFish(game.currentFish);
								
								// Scare the fish strike point.
								game.scareFishAwayFromPoint(floatPos, 0, true);
								
								// A missed strike goes to state 13, which waits for a press before
								// drifting resumes.
								game.nextState(13);
								
								// The message box is cleared, filled with two lines in two fonts,
								// then laid out.
								textGameInfo.clearText();
								textGameInfo.formatText(fontGame, "" + MultiLingual.get(150) + "\n");
								textGameInfo.formatText(speechFont, "" + MultiLingual.get(162) + "");
								textGameInfo.layout();
							}
						}
					}
					
					// Resolve surface drift.
					floatPos[0] += floatVel[0];
					// Velocities already carry t, so they are added as they are.
					floatPos[1] += floatVel[1];
					floatPos[2] += floatVel[2];
					
					// limitFloat runs after the move and before friction.
					limitFloat();

					// Friction.
					final int fWaterFriction = FixedPoint.stringToFP("0.95");//95% damping on the line
					// The 0.95 damping is applied per frame, not per second, so speed falls 1.0,
					// 0.95, 0.9025 whatever the frame rate.
					floatVel[0] = (((floatVel[0] ^ fWaterFriction) & 0x8000000) != 0) ? -(int)(((long)-floatVel[0] * fWaterFriction) >> 16) : (int)(((long)floatVel[0] * fWaterFriction) >> 16);
					floatVel[1] = (((floatVel[1] ^ fWaterFriction) & 0x8000000) != 0) ? -(int)(((long)-floatVel[1] * fWaterFriction) >> 16) : (int)(((long)floatVel[1] * fWaterFriction) >> 16);
					floatVel[2] = (((floatVel[2] ^ fWaterFriction) & 0x8000000) != 0) ? -(int)(((long)-floatVel[2] * fWaterFriction) >> 16) : (int)(((long)floatVel[2] * fWaterFriction) >> 16);
					
					// Retrieved lure. (The player is back to the boat.)
					if (floatPos[1] < rodPos[1])
					{
						// Spook the fish if one has been hooked.
						if (game.currentFish != -1)
						{
							// A fish at the lure is released if the float reaches the boat first.
							game.releaseFish(game.currentFish);
						}
						
						// State 9 waits for a key press before a new drop.
						game.nextState(9);
						
						// Clearing and laying out an empty text hides any leftover message.
						textGameInfo.clearText();
						textGameInfo.layout();
					}
					break;
				
				// Fight a fish.
				case 6:
					
					// Some sort of error occurred.
					if (!game.hasFishOn())
					{
						System.out.println("Assertion Failure: game.hasFishOn()\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[1953]");
						try
						{
							throw new Exception();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					
					// Fish is fighting.
					floatPos[0] = GameLogic.fishMouthPos[game.currentFish][0];
					// The float is pinned to the hooked fish's mouth in x and y, so the steering
					// velocity added below moves it from there.
					floatPos[1] = GameLogic.fishMouthPos[game.currentFish][1];

					// Reeling in.
					if (keysDown(16))
					{
						// Reeling in. (More difficult when fish is fighting hard.)
						int fpCurrRodPull = (((getRodPull() ^ t) & 0x8000000) != 0) ? -(int)(((long)-getRodPull() * t) >> 16) : (int)(((long)getRodPull() * t) >> 16);
						// Pull is scaled by (1 − tension): at tension 0.75 only a quarter of the
						// pull is applied.
						fpCurrRodPull = (((fpCurrRodPull ^ (65536 - game.getFishFightTension())) & 0x8000000) != 0)
								? -(int)(((long)-fpCurrRodPull * (65536 - game.getFishFightTension())) >> 16)
								: (int)(((long)fpCurrRodPull * (65536 - game.getFishFightTension())) >> 16);

						// GameLogic applies the pull to the fish.
						game.reelInFish(fpCurrRodPull);
						
						// Fish is reeled in.
						if (game.isFishReeledIn())
						{
							// Returning here skips steering, game.process(), scrolling and effects
							// for this frame.
							game.transitionToNextState(7);
							return;
						}
						else bLineStressed = true;		
					}
					
					// Runs after the reel check, so holding both keys leaves the line unstressed
					// unless the fish is being steered.
					if (keysDown(8))
					{
						bLineStressed = false;
					}
					
					if (keysDown(2))
					{
						// The velocity is the negated rod pull times t, moving the float in
						// negative x.
						floatVel[0] = (((-getRodPull() ^ t) & 0x8000000) != 0) ? -(int)(((long)getRodPull() * t) >> 16) : (int)(((long)-getRodPull() * t) >> 16);
						// The tip leans toward the steer direction by a t-scaled step, clamped at
						// plus or minus cfpRodTipMaxPos.
						rodTip[0] -= (((cfpRodTipSpeed ^ t) & 0x8000000) != 0) ? -(int)(((long)-cfpRodTipSpeed * t) >> 16) : (int)(((long)cfpRodTipSpeed * t) >> 16);
						if (rodTip[0] < -cfpRodTipMaxPos)
						{
							rodTip[0] = -cfpRodTipMaxPos;
						}
						bLineStressed = true;
					}
					else if (keysDown(4))
					{
						// Mirror of the branch above, moving in positive x.
						floatVel[0] = (((getRodPull() ^ t) & 0x8000000) != 0) ? -(int)(((long)-getRodPull() * t) >> 16) : (int)(((long)getRodPull() * t) >> 16);
						rodTip[0] += (((cfpRodTipSpeed ^ t) & 0x8000000) != 0) ? -(int)(((long)-cfpRodTipSpeed * t) >> 16) : (int)(((long)cfpRodTipSpeed * t) >> 16);
						if (rodTip[0] > cfpRodTipMaxPos)
						{
							rodTip[0] = cfpRodTipMaxPos;
						}
						bLineStressed = true;
					}
					
					// Move the float.
					floatPos[0] += floatVel[0];
					// Velocity carries over between fight frames, since no friction is applied in
					// this state.
					floatPos[1] += floatVel[1];
					floatPos[2] += floatVel[2];
					// Screen position of the fish is refreshed after the move.
					worldToScreenPos(fishInWaterScreenPos, floatPos);
					
					// Update the rod bend.
					moveRodBend();
					// The bend is updated before the rod's sideways move.
					moveRodOnXAxis();
					break;
	
				// Lifting the caught fish into the boat.
				case 7:
					
					// Fast enough to appear more free-flowing rather than straight reeling.
					final int fpRodAngleBlendSpeed = FixedPoint.stringToFP("30");
					// All blend speeds are per second and are scaled by t below.
					final int fpAnglePullBlendSpeed = FixedPoint.stringToFP("30");
					final int fpRodXBlendSpeed = FixedPoint.stringToFP("50");
					final int fpFloatOffsetXBlendSpeed = FixedPoint.stringToFP("50");
					final int fpFloatYBlendSpeed = FixedPoint.stringToFP("50");
					final int fpFloatZBlendSpeed = FixedPoint.stringToFP("40");
					
					// The float's x is kept relative to the butt, so it travels with the rod as
					// the rod moves toward its target.
					int floatOffset = floatPos[0] - rodPos[0];
					
					if (moneyShotTransitionPhase == 0)
					{
						// Phase 0 blends rod angle, rod x, float y and float offset together. Rod
						// x uses a damped move.
						fpRodAngle = moveValue(fpRodAngle, fpMoneyShotWantedRodAngle, (((fpRodAngleBlendSpeed ^ t) & 0x8000000) != 0) ? -(int)(((long)-fpRodAngleBlendSpeed * t) >> 16) : (int)(((long)fpRodAngleBlendSpeed * t) >> 16));
						rodPos[0] = moveValueWithDamping(rodPos[0], fpMoneyShotWantedRodX, (((fpRodXBlendSpeed ^ t) & 0x8000000) != 0) ? -(int)(((long)-fpRodXBlendSpeed * t) >> 16) : (int)(((long)fpRodXBlendSpeed * t) >> 16), 327680, 8192);							
						floatPos[1] = moveValue(floatPos[1], fpMoneyShotWantedFloatY, (((fpFloatYBlendSpeed ^ t) & 0x8000000) != 0) ? -(int)(((long)-fpFloatYBlendSpeed * t) >> 16) : (int)(((long)fpFloatYBlendSpeed * t) >> 16));
						floatOffset = moveValue(floatOffset, fpMoneyShotWantedFloatOffsetX, (((fpFloatOffsetXBlendSpeed ^ t) & 0x8000000) != 0) ? -(int)(((long)-fpFloatOffsetXBlendSpeed * t) >> 16) : (int)(((long)fpFloatOffsetXBlendSpeed * t) >> 16));
						// Rebuilds the float's x from the new butt position and the blended
						// offset.
						floatPos[0] = rodPos[0] + floatOffset;
						
						// Phase 1 starts only once all four values equal their targets exactly.
						if (fpRodAngle == fpMoneyShotWantedRodAngle && rodPos[0] == fpMoneyShotWantedRodX && floatOffset == fpMoneyShotWantedFloatOffsetX && floatPos[1] == fpMoneyShotWantedFloatY)
						{		
							moneyShotTransitionPhase = 1;
						}
					}
					else if (moneyShotTransitionPhase == 1)
					{
						// Phase 1 lifts the fish: the angle pull and float height ease in with
						// damping.
						fpAnglePull = moveValueWithDamping(fpAnglePull, fpMoneyShotWantedAnglePull, (((fpAnglePullBlendSpeed ^ t) & 0x8000000) != 0) ? -(int)(((long)-fpAnglePullBlendSpeed * t) >> 16) : (int)(((long)fpAnglePullBlendSpeed * t) >> 16), 1048576, 8192);
						floatPos[2] = moveValueWithDamping(floatPos[2], fpMoneyShotWantedFloatZ, (((fpFloatZBlendSpeed ^ t) & 0x8000000) != 0) ? -(int)(((long)-fpFloatZBlendSpeed * t) >> 16) : (int)(((long)fpFloatZBlendSpeed * t) >> 16), 327680, 8192);
						
						if (fpAnglePull == fpMoneyShotWantedAnglePull && floatPos[2] == fpMoneyShotWantedFloatZ)
						{
							// Both targets reached, so the fish is shown out of the water.
							game.nextState(8);
						}
					}
					break;
		
				// The fish is out of the water.
				case 8:
					// The caught fish is placed at the float every frame, so it hangs where the
					// lift left it.
					game.fishPos[game.currentFish][0] = floatPos[0];
					game.fishPos[game.currentFish][1] = floatPos[1];
					game.fishPos[game.currentFish][2] = floatPos[2];
					
					if (keysDown(16))
					{
						// In arcade mode a finished level ends the game; otherwise the player
						// drops tackle again.
						if ((FrontEnd.gameType == 0) && hasCompletedArcadeLevel())		// Arcade mode only.
						{
							game.transitionToNextState(10);
						}
						else
						{
							game.nextState(1);
						}
					}
					break;
					
				// Lure retrieved back to the boat.
				case 9:
					if (keysDown(16))
					{
						game.nextState(1);
					}
					break;

				// Game over.
				case 10:
					// Each press advances one step of the end-of-game screens.
					if (keysPressed(16))
					{
						// Game type 1 reports a win unless forcedWin is set, then pops screens
						// back to the game sequence.
						if (FrontEnd.gameType == 1)
						{
							GameSequence gameSequence = FrontEnd.instance.gameSequence;
							gameSequence.gameOver(!forcedWin);
							forcedWin = false;
							((ScreenStack)FrontEnd.instance).popScreenUntil(FrontEnd.instance.gameSequence, null);
						}
						else
						{
							if (hasCompletedArcadeLevel())
							{
								// Arcade success goes through three presses: weigh-in if anything
								// was caught, then the high-score table, then the main menu.
								if (!bShowWeighInScreen && arcadeCatch > 0)
								{
									FrontEnd.instance.startWeighIn();
									bShowWeighInScreen = true;
								}
								else if (showingArcadeHiScoreTable)
								{
									bShowWeighInScreen = false;
									backToMainMenu();
								}
								else
								{
									setupArcadeHiScoreTable();
								}
							}
							else
							{
								System.out.println("You failed the arcade mode");
								
								// Arcade failure skips the weigh-in: the table first, then popping
								// this screen.
								if (showingArcadeHiScoreTable)
								{
									((ScreenStack)FrontEnd.instance).popScreen(true);
								}
								else
								{
									setupArcadeHiScoreTable();
								}
							}
						}
					}
					break;
					
				// For arcade mode.
				case 11:
					// Arcade start leaves through a transition, not a direct state change.
					if (keysDown(16))
					{
						game.transitionToNextState(1);
					}
					break;
				
				case 12:
					// Like state 9, a key press returns to dropping tackle.
					if (keysDown(16))
					{
						game.nextState(1);
					}
					break;

				// Missed hook strike.
				case 13:
					// After a missed strike, a press resumes drifting.
					if (keysPressed(16))
					{
						game.nextState(5);
					}
					break;
				
				// States with no case wait here without logic.
				default:
					break;					
			}
		}

		// --------------------------

		game.process();
		
		//setup for sounds (inc animate the reel)
		bLineBeingReeled = ((keysDown(16) && ((game.currentState == 5) || (game.currentState == 6))) || (game.isReelingIn() && (game.fp_state_time < 65536)));
			
		// Reeling counts when the key is down in state 5 or 6, or during the first second of a
		// reel-in reported by GameLogic. The reel frame then advances every 30 ms.
		if (bLineBeingReeled)	//animate reel
		{
			reelTimer -= Application.lastFrameTime;
			if (reelTimer < 0)
			{
				// The timer is reset to 30, not carried over, so a long frame still advances only
				// one frame.
				reelTimer = 30;	//msec per frame
				reelFrame++;
				if (reelFrame >= gfxReel.numFrames)
				{
					reelFrame = 0;
				}
					
			}
		}
		// While reeling during drift, splashes share the 350 ms throttle and lastTimeDragged with
		// the sideways drags.
		if (bLineBeingReeled && (game.currentState == 5))
		{
			long currentTime = System.currentTimeMillis();
			if (lastTimeDragged == 0 || lastTimeDragged > currentTime || (currentTime - lastTimeDragged) > 350)	// Prevent too many particle effects.
			{
				lastTimeDragged = currentTime;
				worldToScreenPos(floatScreenPos, floatPos);
				int sx = floatScreenPos[0];
				int sy = floatScreenPos[1];
				gameEffects.addEffect(1, sx, sy);
			}
		}
				
		// ----- Calculate the scrolling. -----
		
		if (game.currentState != 6)
		{
			// Maps rod x to a scroll position: 0 gives 16/32 = 0.5, -16 gives 0, and 8 gives 0.75.
			fpWantedScrollX = (int)(((long)(rodPos[0] + cfpRodMaxPos) << 16) / (long)((cfpRodMaxPos << 1)));
			// Keeps the scroll within 0 and 1 when the rod goes past cfpRodMaxPos.
			fpWantedScrollX = (fpWantedScrollX < 0) ? 0 : ((fpWantedScrollX > 65536) ? 65536 : fpWantedScrollX);
			// Outside a fight the scroll snaps to the rod.
			fpScrollX = fpWantedScrollX;
		}
		else
		{
			// During a fight fpWantedScrollX is not recomputed, so the scroll glides toward the
			// last value set before the fight.
			if (fpScrollX < fpWantedScrollX)
			{
				fpScrollX += (((cfpBoatAnimSpeed ^ t) & 0x8000000) != 0) ? -(int)(((long)-cfpBoatAnimSpeed * t) >> 16) : (int)(((long)cfpBoatAnimSpeed * t) >> 16);
				// The min and max stop the glide from overshooting the target.
				fpScrollX = (fpScrollX < fpWantedScrollX) ? fpScrollX : fpWantedScrollX;
			}
			else if (fpScrollX > fpWantedScrollX)
			{
				fpScrollX -= (((cfpBoatAnimSpeed ^ t) & 0x8000000) != 0) ? -(int)(((long)-cfpBoatAnimSpeed * t) >> 16) : (int)(((long)cfpBoatAnimSpeed * t) >> 16);
				fpScrollX = (fpScrollX > fpWantedScrollX) ? fpScrollX : fpWantedScrollX;
			}
		}
		
		// ----------------------------------
		
		animateBoat();

		// Effects move last, so splashes added this frame move straight away.
		gameEffects.moveEffects();
	}
	

}
