/*
 * Moves and bends the fishing rod, records high scores and draws a few screen helpers. The
 * per-frame methods read key state and Application's frame delta, then write the shared static rod
 * position, velocity and angle. Values prefixed fp are 16.16 fixed point, with 65536 as 1.0. The
 * repeated inline expressions multiply two such values through a long before shifting back down.
 * The high-score methods add entries to GameApp.hiscoreTable, save through GameApp.autoSave and,
 * for arcade mode, lay out a two-column table in the static text layouts.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends ScreenLayout implements ControlHandler  {
	/**
	 * Shared game state read by every rod method; its currentState selects the movement limits, so
	 * it must be set before moveRodOnXAxis or moveRodBend runs.
	 */
	public static GameLogic game;	

	public static BitmapFont speechFont = null;

	public static TextLayout textGameInfo = new TextLayout();
	/**
	 * Both slots start null and setupArcadeHiScoreTable dereferences them, so they must be filled
	 * before that call.
	 */
	public static TextLayout[] textHiScoreColumns = new TextLayout[2];// name/score

	/**
	 * The plain set applies in most states, the Fight set in state 6 and the Fishing set in state
	 * 5, as chosen in moveRodOnXAxis.
	 */
	public static final int cfpRodMaxSpeed = FixedPoint.stringToFP("30");
	public static final int cfpRodMaxSpeedFight = FixedPoint.stringToFP("60");
	public static final int cfpRodMaxSpeedFishing = FixedPoint.stringToFP("5");
	public static final int cfpRodAcc = FixedPoint.stringToFP("60");
	public static final int cfpRodAccFight = FixedPoint.stringToFP("400");
	public static final int cfpRodAccFishing = FixedPoint.stringToFP("30");
	/**
	 * The last 1.5 units before either edge form the slow-down zone in moveRodOnXAxis, whatever
	 * the state.
	 */
	public static final int cfpRodMaxPos = FixedPoint.stringToFP("16.0");
	public static final int cfpRodMaxPosSlowDownMargin = FixedPoint.stringToFP("1.5");
	public static final int cfpRodMaxPosOffsetFight = FixedPoint.stringToFP("7.0");
	public static final int cfpRodMaxPosOffsetFishing = FixedPoint.stringToFP("20.0");
	    
	/**
	 * moveRodUp never takes fpRodAngle below the min and moveRodDown never above the max.
	 */
	public static final int cfpRodAngleMin = FixedPoint.stringToFP("140");
	public static final int cfpRodAngleMax = FixedPoint.stringToFP("185");

	public static final int cfpRodAngleSpeedBend = FixedPoint.stringToFP("200");

	static int fpRodAngle = cfpRodAngleMin;
	int fpAnglePull = 0;

	/**
	 * Index 0 is x and index 1 is y; moveRodOnXAxis writes x and moveRodBend compares y against
	 * floatPos[1].
	 */
	public static int[]	rodPos = new int[3];
	static int[] floatPos = new int[3];
	/**
	 * Horizontal velocity; it is set to zero whenever the rod hits a range limit.
	 */
	static int rodXVel = 0;

	public static ClipRect visibleRect;

	public void checkUpdateBiggestFishRecord(int weight)
	{
		
	    // The weight is stored even when it is zero or negative, before the guard below returns.
	    biggestFishWeight = weight;
	    	    
	    System.out.println("*************************************");
	    System.out.println("*************************************");
	    System.out.println("CHECKING WEIGHT:" + biggestFishWeight);
	    System.out.println("*************************************");
	    System.out.println("*************************************");
	    
		if(biggestFishWeight <= 0)
			return;
				
		HiscoreTable hiscoreTable = GameApp.hiscoreTable;
		// uninitialized
		if(hiscoreTable == null)
			return;
		
		// Score set 1 holds fish weights; the arcade table uses set 2.
		int scoreSet = 1;
		
		// A place of -1 means the weight does not qualify, so nothing is added or saved.
		int hp = hiscoreTable.getHiscorePlace(scoreSet, weight);
		if(hp != -1)
		{
			hiscoreTable.addHiscore(scoreSet, weight, "" + MultiLingual.get(315) + "");
			// save the scores to persistent store 
			GameApp.autoSave();
		}
	}	
	//-------------------------------------------------------------------------
	// Arcade High Score Table
	public static void setupArcadeHiScoreTable()
	{
		// Clearing first means a null table still leaves all three layouts empty but laid out.
		textGameInfo.clearText();
		textHiScoreColumns[0].clearText();
		textHiScoreColumns[1].clearText();
		
		HiscoreTable hiscoreTable = GameApp.hiscoreTable;

		if(hiscoreTable != null)
		{
			int scoreSet = 2;
			
			int displayLevel = (arcadeLevel + 1);
			// The one-based level is added to the score: score 1230 at arcadeLevel 2 gives 1233.
			// The display loop below zeroes the last digit, showing 1230.
			int theScore = arcadeScore + displayLevel;

			int hp = hiscoreTable.getHiscorePlace(scoreSet, theScore);
			int numScores = hiscoreTable.getNumScores(scoreSet);
			int yourPos = -1;

			if(hp != -1)
			{
				hiscoreTable.addHiscore(scoreSet, theScore, "" + MultiLingual.get(315) + "");
				
				// get position of score
				int i;
				// Finds the new row as the first entry in table order whose score equals theScore
				// and whose name is string 315. An earlier row with the same score and name would
				// be marked instead. yourPos stays -1 when nothing was added.
				for(i = 0; i < numScores; i++)
				{
					int sc = theScore;
					int s = hiscoreTable.getScore(scoreSet, i);
					
					if(sc == s)
					{
						int scmp = hiscoreTable.getName(scoreSet, i).compareTo("" + MultiLingual.get(315) + "");

						if(scmp == 0)
						{
							yourPos = i;
							break;
						}
					}
				}
				
				// save the scores to persistent store
				GameApp.autoSave();
			}
			// Every row ends with a newline in both columns so names and scores stay aligned.
			textGameInfo.formatText(speechFont, " " + MultiLingual.get(316) + "\n\n");

			for(int i = 0; i < numScores; i++)
			{
				String name = hiscoreTable.getName(scoreSet, i);			
				
				if(i == yourPos)
					textHiScoreColumns[0].formatText(speechFont, "> ");
	
				textHiScoreColumns[0].formatText(speechFont, name);
	
				int score = hiscoreTable.getScore(scoreSet, i);
				score -= (score % 10);// zero the last digit
	
				textHiScoreColumns[1].formatText(speechFont, "" + score + "\n");
				
				if(i == yourPos)
					textHiScoreColumns[0].formatText(speechFont, " <\n");
				else
					textHiScoreColumns[0].formatText(speechFont, "\n");
				
			}
		}

		// Layout runs only after all text is added; the flag is set even when the table is null.
		textGameInfo.layout();
		textHiScoreColumns[0].layout();
		textHiScoreColumns[1].layout();
		showingArcadeHiScoreTable = true;
	}
	
	/**
	 * Steps v toward d by s without passing it. With v=3, d=10, s=5 it returns 8, then 10 on the
	 * next call, then stays at 10.
	 */
	public static int moveValue(int v, int d, int s)
	{
		if(v < d)
		{
			v += s;
			v = (v < d) ? v : d;
		}
		else if(v > d)
		{
			v -= s;
			v = (v > d) ? v : d;
		}
		
		return v;
	}

	/**
	 * Works like moveValue, but within fpNormDampingDist of d the step is scaled by
	 * distance/fpNormDampingDist, clamped between fpMaxDampingScale and 1.0. With distance 0.5,
	 * damping distance 1.0 and step 2.0 the scale is 0.5, so the step is 1.0. The lower clamp
	 * keeps a minimum step near the target.
	 */
	public static int moveValueWithDamping(int v, int d, int s, int fpNormDampingDist, int fpMaxDampingScale)
	{
		if(v < d)
		{
			if((d - v) < fpNormDampingDist)// slow down near the target
			{
				int fpDampingScale = (int)(((long)(d - v) << 16) / fpNormDampingDist);
				fpDampingScale = (fpDampingScale < fpMaxDampingScale) ? fpMaxDampingScale : ((fpDampingScale > 65536) ? 65536 : fpDampingScale);
				// fixed-point multiply
				s = (((s ^ fpDampingScale) & 0x8000000) != 0) ? -(int)((long)-s * fpDampingScale >> 16) : (int)((long)s * fpDampingScale >> 16);
			}

			v += s;
			v = (v < d) ? v : d;
		}
		else if(v > d)
		{
			if((v - d) < fpNormDampingDist)// slow down near the target
			{
				int fpDampingScale = (int)(((long)(v - d) << 16) / fpNormDampingDist);
				fpDampingScale = (fpDampingScale < fpMaxDampingScale) ? fpMaxDampingScale : ((fpDampingScale > 65536) ? 65536 : fpDampingScale);
				s = (((s ^ fpDampingScale) & 0x8000000) != 0) ? -(int)((long)-s * fpDampingScale >> 16) : (int)((long)s * fpDampingScale >> 16);
			}

			v -= s;
			v = (v > d) ? v : d;
		}
		
		return v;
	}
	
	/**
	 * The timers are per instance but the flags are static, so every instance reads the same
	 * on/off state.
	 */
	private int flashTime = 0, flashDuration = 500;
	private static boolean flashOn = false;
	private int fastFlashTime = 0, fastFlashDuration = 150;
	private static boolean fastFlashOn = false;

	/**
	 * Subtracting the duration instead of zeroing keeps the leftover time, so the rate does not
	 * drift. At most one toggle happens per call, even after a long frame.
	 */
	public void updateFlashing()
	{

		flashTime += Application.lastFrameTime;
	
		if(flashTime > flashDuration)
		{
			flashOn = !flashOn;
			flashTime -= flashDuration;
		}

		fastFlashTime += Application.lastFrameTime;

		if(fastFlashTime > fastFlashDuration)
		{
			fastFlashOn = !fastFlashOn;
			fastFlashTime -= fastFlashDuration;
		}
	}		

	/**
	 * Key presses change velocity by acceleration times fp_deltatime, up to the state's max speed.
	 * Velocity is scaled down near the outer edge, then moves rodPos[0]. It decays to zero when no
	 * key is held and is zeroed at the range limit.
	 */
	public void moveRodOnXAxis()
	{
		int fpCurrMaxSpeed = cfpRodMaxSpeed;
		int fpCurrAcc = cfpRodAcc;
		int fpCurrMinPos = -cfpRodMaxPos;
		int fpCurrMaxPos = cfpRodMaxPos;
		
		// State 6 uses a ±7.0 window centred on the x where the fight started; this window is not
		// intersected with ±16.0.
		if(game.currentState == 6)
		{
			// reduce direction range while fighting fish
			fpCurrMaxSpeed = cfpRodMaxSpeedFight;
			fpCurrAcc = cfpRodAccFight;
			fpCurrMinPos = game.fpFishFightStartPosX - cfpRodMaxPosOffsetFight;
			fpCurrMaxPos = game.fpFishFightStartPosX + cfpRodMaxPosOffsetFight;
		}
		else if(game.currentState == 5)
		{
			fpCurrMaxSpeed = cfpRodMaxSpeedFishing;
			fpCurrAcc = cfpRodAccFishing;
			// State 5 keeps the ±16.0 range but also limits it to within 20.0 of the float's x.
			fpCurrMinPos = ((fpCurrMinPos > (floatPos[0] - cfpRodMaxPosOffsetFishing)) ? fpCurrMinPos : (floatPos[0] - cfpRodMaxPosOffsetFishing));
			fpCurrMaxPos = ((fpCurrMaxPos < (floatPos[0] + cfpRodMaxPosOffsetFishing)) ? fpCurrMaxPos : (floatPos[0] + cfpRodMaxPosOffsetFishing));
		}

		int dt = Application.fp_deltatime;
		// The flags let deceleration apply only when neither key is held. In state 4 keys are
		// ignored, so the rod only coasts and slows.
		boolean bMovingLeft = false, bMovingRight = false;

		//move from button
		if((game.currentState != 4)// in this state, lock acceleration
		&& (ScreenLayout.keysDown(2)))// left
		{
			bMovingLeft = true;
			// If both keys are held, the two changes cancel and no deceleration runs.
			rodXVel -= (((fpCurrAcc ^ dt) & 0x8000000) != 0) ? -(int)((long)-fpCurrAcc * dt >> 16) : (int)((long)fpCurrAcc * dt >> 16);
			
			if(rodXVel < -fpCurrMaxSpeed)
				rodXVel = -fpCurrMaxSpeed;
		}
		if((game.currentState != 4)// in this state, lock acceleration
		&& (ScreenLayout.keysDown(4)))// right		
		{
			bMovingRight = true;
			rodXVel += (((fpCurrAcc ^ dt) & 0x8000000) != 0) ? -(int)((long)-fpCurrAcc * dt >> 16) : (int)((long)fpCurrAcc * dt >> 16);
			
			if(rodXVel > fpCurrMaxSpeed)
				rodXVel = fpCurrMaxSpeed;
		}
		
		int fpActualVel = rodXVel;
		
		// if we're near the edge, reduce speed to fall slowly
		int fpSlowPosition = cfpRodMaxPos - cfpRodMaxPosSlowDownMargin;
		
		// The slow zone starts at 14.5. The scale falls from 1.0 across the 1.5 margin and never
		// drops below 0x2000 (1/8). At x=15.25 the scale is 1 - 0.75/1.5 = 0.5. Only the applied
		// speed shrinks and only when moving outward; rodXVel is unchanged.
		if((rodPos[0] > fpSlowPosition) && (rodXVel > 0))
		{
			// calculate fp value from distance from edge
			int fpSlowScale = 65536 - (int)(((long)(rodPos[0] - fpSlowPosition) << 16) / cfpRodMaxPosSlowDownMargin);
			fpSlowScale = (fpSlowScale < 0x2000) ? 0x2000 : ((fpSlowScale > 65536) ? 65536 : fpSlowScale);

			fpActualVel = (((fpActualVel ^ fpSlowScale) & 0x8000000) != 0) ? -(int)((long)-fpActualVel * fpSlowScale >> 16) : (int)((long)fpActualVel * fpSlowScale >> 16);
		}
		else if((rodPos[0] < -fpSlowPosition) && (rodXVel < 0))
		{
			// calculate fp value from distance from edge
			int fpSlowScale = 65536 - (int)(((long)(-rodPos[0] - fpSlowPosition) << 16) / cfpRodMaxPosSlowDownMargin);
			fpSlowScale = (fpSlowScale < 0x2000) ? 0x2000 : ((fpSlowScale > 65536) ? 65536 : fpSlowScale);

			fpActualVel = (((fpActualVel ^ fpSlowScale) & 0x8000000) != 0) ? -(int)((long)-fpActualVel * fpSlowScale >> 16) : (int)((long)fpActualVel * fpSlowScale >> 16);
		}

		rodPos[0] += (((fpActualVel ^ dt) & 0x8000000) != 0) ? -(int)((long)-fpActualVel * dt >> 16) : (int)((long)fpActualVel * dt >> 16);

		// decelerate
		if((!bMovingLeft) && (!bMovingRight))
		{
			// Deceleration uses the acceleration rate and stops at zero rather than reversing.
			if(rodXVel > 0)
			{
				rodXVel -= (((fpCurrAcc ^ dt) & 0x8000000) != 0) ? -(int)((long)-fpCurrAcc * dt >> 16) : (int)((long)fpCurrAcc * dt >> 16);
				if(rodXVel < 0)
					rodXVel = 0;
			}
			else if(rodXVel < 0)
			{
				rodXVel += (((fpCurrAcc ^ dt) & 0x8000000) != 0) ? -(int)((long)-fpCurrAcc * dt >> 16) : (int)((long)fpCurrAcc * dt >> 16);
				if(rodXVel > 0)
					rodXVel = 0;
			}
		}

		// Zeroing velocity at the limit stops stored speed from pushing past the limit again next
		// frame.
		if(rodPos[0] < fpCurrMinPos)
		{
			rodPos[0] = fpCurrMinPos;
			rodXVel = 0;
		}
		else if(rodPos[0] > fpCurrMaxPos)
		{
			rodPos[0] = fpCurrMaxPos;
			rodXVel = 0;
		}		
	}

	/**
	 * With no fish on, key 8 lowers the angle toward cfpRodAngleMin and key 1 raises it toward
	 * cfpRodAngleMax, scaled by the frame delta. With a fish on, the angle follows fight tension.
	 * While a fish is on, a new random fpAnglePull is drawn every call; otherwise it is cleared.
	 */
	public void moveRodBend()
	{
		if(!game.hasFishOn())
		{
			if(ScreenLayout.keysDown(8))
				moveRodUp((((cfpRodAngleSpeedBend ^ Application.fp_deltatime) & 0x8000000) != 0)
						? -(int)((long)-cfpRodAngleSpeedBend * Application.fp_deltatime >> 16)
						: (int)((long)cfpRodAngleSpeedBend * Application.fp_deltatime >> 16));
			else if(ScreenLayout.keysDown(1))
				moveRodDown((((cfpRodAngleSpeedBend ^ Application.fp_deltatime) & 0x8000000) != 0)
						? -(int)((long)-cfpRodAngleSpeedBend * Application.fp_deltatime >> 16)
						: (int)((long)cfpRodAngleSpeedBend * Application.fp_deltatime >> 16));
		}
		else
		{
			// fish is on
			fpRodAngle = FixedPoint.linearInterpolate(game.getFishFightTension(), cfpRodAngleMax, cfpRodAngleMin);

			// Within this y distance (18.0) the angle is blended toward the minimum with weight
			// (18.0 - yDist)/18.0, so yDist 9.0 gives 0.5. A negative distance counts as zero,
			// giving full weight.
			final int fpPullUpDist = 1179648;
			int yDist = floatPos[1] - rodPos[1];
	
			if(yDist < fpPullUpDist)
			{
				if(yDist < 0)
					yDist = 0;
				
				// limit delta
				int fpDelta = (int)(((long)(fpPullUpDist - yDist) << 16) / fpPullUpDist);
				
				fpRodAngle = FixedPoint.linearInterpolate(fpDelta, fpRodAngle, cfpRodAngleMin);
			}
		}

		if(game.hasFishOn())
		{
			final int MAX_HORIZONTAL_PULL_VALUE = 655360;

			// Types 0–1 pull 4.0–5.0, types 2–3 pull 7.0–10.0 and types 4–5 pull 10.0–15.0. Any
			// other type keeps the previous value.
			switch(game.fishType[game.currentFish])
			{
				case 0 :
				case 1 :
					fpAnglePull = GameLogic.randRange(262144, 327680);
					break;

				case 2 :
				case 3 :
					fpAnglePull = GameLogic.randRange(458752, 655360);
					break;

				case 4 :
				case 5 :
					fpAnglePull = GameLogic.randRange(655360, 983040);
					break;

				default :
					break;
			}

			// Only types 4–5 can exceed 10.0. Above float y 10.0 the pull is capped at 10.0.
			// Between -3.0 and 10.0 it is blended with weight (y + 3.0)/13.0, so y=3.5 gives 0.5.
			// At or below -3.0 the full random value is kept.
			if(fpAnglePull > MAX_HORIZONTAL_PULL_VALUE)
			{
				final int fpLowerBendPointFar = 655360;
				final int fpLowerBendPointNear = -196608;

				int yPos = floatPos[1];
				
				if(yPos > fpLowerBendPointFar)
				{
					fpAnglePull = MAX_HORIZONTAL_PULL_VALUE;
				}
				else if(yPos > fpLowerBendPointNear)
				{
					int fpDelta = (int)(((long)(yPos - fpLowerBendPointNear) << 16) / (fpLowerBendPointFar - fpLowerBendPointNear));

					fpAnglePull = FixedPoint.linearInterpolate(fpDelta, fpAnglePull, MAX_HORIZONTAL_PULL_VALUE);
				}
			}
		}
		else
			fpAnglePull = 0;
	}

	public void RodResetAngleToDown()
	{
		fpRodAngle = cfpRodAngleMax;
	}
	public void RodResetAngleToUp()
	{
		fpRodAngle = cfpRodAngleMin;
	}

	/**
	 * Subtracts the delta from the angle, stopping at cfpRodAngleMin; moveRodDown adds it,
	 * stopping at cfpRodAngleMax.
	 */
	public void moveRodUp(int fpDelta)
	{
		fpRodAngle = ((fpRodAngle - fpDelta) > cfpRodAngleMin) ? (fpRodAngle - fpDelta) : cfpRodAngleMin;
	}
	
	public void moveRodDown(int fpDelta)
	{
		fpRodAngle = ((fpRodAngle + fpDelta) < cfpRodAngleMax) ? (fpRodAngle + fpDelta) : cfpRodAngleMax;
	}
	
	/**
	 * If ImageSequence left a clip set, it is reset to twice the display size and the flag is
	 * cleared. The triangle is filled in col, then outlined in colour 0.
	 */
	public static void drawTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int col)
	{
		if(ImageSequence.clipSet)
		{
			g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);		
			ImageSequence.clipSet = false;		
		}
		
		GfxUtils.setColor(g, col);
		GfxUtils.drawTriangle(g, x0, y0, x1, y1, x2, y2);
		GfxUtils.setColor(g, 0);
		g.drawLine(x0, y0, x1, y1);	
		g.drawLine(x1, y1, x2, y2);	
		g.drawLine(x2, y2, x0, y0);			
	}
		
	private static String strScrollingMsg = "";
	
	public static int scrollMsgWidth = 0;

	public static int displayWidth;
	
	private static int[] dbgPos = new int[4];
	
	/**
	 * Projects the position into the shared dbgPos buffer, then truncates the 16.16 x and y toward
	 * zero, so negative values round like positive ones. Because the buffer is shared, calls must
	 * not overlap.
	 */
	public void debugDrawText3D(Graphics g, String txt, int[] pos)
	{
		GameScreen.worldToScreenPos(dbgPos, pos);
		
		int x, y;
		x = (dbgPos[0] < 0) ? -(-dbgPos[0] >> 16) : (dbgPos[0] >> 16);
		y = (dbgPos[1] < 0) ? -(-dbgPos[1] >> 16) : (dbgPos[1] >> 16);
		
		ScreenStack.fontSmall.drawText(g, txt, x, y, visibleRect);
	}
	
	//-----------------------------------------------------
	// MAIN RENDER

	private int fire_y0;


	/**
	 * The blend stays 1.0 until fp_state_time reaches 3.0, falls to 0 at 4.0 and is capped by
	 * GameLogic.transitionAmount; state time 3.5 gives 0.5. The incoming titleY is replaced by an
	 * interpolation between -fh and fh. Icons 2 and 3 are placed around the view token's width,
	 * centred on screen.
	 */
	private void drawTitle(Graphics g, String strTitleText, int titleY)
	{
		if(strTitleText != null)
		{
			int fh = ScreenStack.font.getFontHeight();
			
			// slide position from state time, limited by the transition amount
			int blend = 0;
			
			blend = (game.fp_state_time > 196608) ? (65536 - (game.fp_state_time - 196608)) : 65536;
			blend = (blend < 0) ? 0 : ((blend > 65536) ? 65536 : blend);
			blend = (blend < GameLogic.transitionAmount) ? blend : GameLogic.transitionAmount;
			
			titleY = FixedPoint.linearInterpolate(blend, -fh, fh);
			
			drawCenteredText(g, ScreenStack.font, strTitleText, titleY);

			if(strTitleText.indexOf("$game.title.view$") != -1)
			{
				int strW = ScreenStack.font.getTextWidth("$game.title.view$");
				int yp = titleY + (ScreenStack.font.getFontHeight() >> 1) - (ScreenStack.gfxButtonIcons.getRectHeight(3) >> 1);
				ScreenStack.gfxButtonIcons.drawImage(g, 2, (BaseScreen.displayWidth >> 1) - (strW >> 1) - ScreenStack.gfxButtonIcons.getRectWidth(2) - 1, yp);
				ScreenStack.gfxButtonIcons.drawImage(g, 3, (BaseScreen.displayWidth >> 1) + (strW >> 1) + 1, yp);
			}
		}
	}
	
	/**
	 * Draws prompt 131 at fire_y0 only when applyPaused is true and the screen is not paused.
	 */
	public void drawPressFire(Graphics g, boolean applyPaused)
	{
		BitmapFont pmFont = ScreenStack.fontSmall;
		
		if((!isPaused()) && (applyPaused))
		{
			drawCenteredText(g, pmFont, "" + MultiLingual.get(131) + "", fire_y0);
		}
	}

	// Arcade Mode
	public static int arcadeLevel = 0;
	/**
	 * arcadeLevel is zero-based; setupArcadeHiScoreTable adds one to it and adds that to
	 * arcadeScore.
	 */
	public static int arcadeScore = 0;
	public static boolean showingArcadeHiScoreTable = false;

	/**
	 * The last weight passed to checkUpdateBiggestFishRecord, not a running maximum.
	 */
	public int biggestFishWeight = 0;
}
