/*
 * Simulates and draws the fishing line between the rod tip and the float as a chain of ten points
 * in 16.16 fixed point, and resets the rod, float and line state. drawFloatAndLine runs once per
 * drawn frame: it maps the float's world position to the screen, then either draws one straight
 * line when a fish is on, or moves the chain under gravity and pulls neighbouring points together
 * wherever a segment grows too long, then draws it with a colour fade and marks its end. The point
 * arrays and most rod and float values are static, so all instances share one line; resetRod
 * restores them and sets initLine so the next draw rebuilds the chain.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends ScreenLayout implements ControlHandler
{	
	public static GameLogic 		game;
	public static final int 		cfpRodAngleMax 			= FixedPoint.stringToFP("185");
	public static GameEffects		gameEffects;

	static int fpRodAngle = cfpRodAngleMin;
	int fpAnglePull = 0;
	/**
	 * World start of both rod and float in 16.16: (0, -24.0, 0), copied in by resetRod.
	 */
	static final int[] rodStartPos = {FixedPoint.stringToFP("0.0"), FixedPoint.stringToFP("-24.0"), FixedPoint.stringToFP("0.0")};
	public static int[] rodPos = new int[3];
	static int rodXVel = 0;
	public int bigBoatYwave = 0;
	static int[] floatPos = new int[3];
	static int[] floatVel = new int[3];

	boolean initLine = true;
	
	int rodTipScrX, rodTipScrY;

	static int lineDrawXoffset = 0;
	static int lineDrawYoffset = 0;

	
	/**
	 * Ten points give nine drawn segments; point 0 is pinned to the rod tip every frame.
	 */
	static int 		cNumLineElements		= 10;
	/**
	 * Longest allowed segment, 6.0 pixels scaled to the screen height, in 16.16; resetRod restores
	 * this value.
	 */
	static int		cfpMaxLineSegmentLen	= getScaledY(6 << 16);
	/**
	 * Point positions are screen pixels in 16.16; only Y carries a velocity, so X changes only
	 * through the length constraint or pinning.
	 */
	static int 		fpLineSegmentX[]		= new int[cNumLineElements];
	static int 		fpLineSegmentY[] 		= new int[cNumLineElements];
	static int 		fpLineSegmentYVel[]		= new int[cNumLineElements];
	
	static int		fpRodLineTension	= 0;
	private boolean			bLineStressed		= false;
	
	int floatScreenPos[] = new int[4];
	private int[] fishInWaterScreenPos = new int[4];
	private int[] fishVertPos = new int[3];

	private int[][] fv = new int[4][2];
	private int[] fishTempPos = new int[3];
	
	/**
	 * Phase fed to sinLut for the wave height at the float.
	 */
	static int fp_waterAngle = FixedPoint.stringToFP("0.71");
	
	public final static int cFishColourFar		= 0x2D414B;
	public final static int cWaterColourNear	= 0x24333C;
	public final static int cWaterColourFar		= 0x446473;
	public void drawFloatAndLine(Graphics g)
	{
		if(ImageSequence.clipSet)
		{
			// Widens the clip to twice the display so a clip left set by ImageSequence cannot cut
			// the line off, and clears the flag so this is done once.
			g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
			ImageSequence.clipSet = false;
		}
		
		// In these states nothing is drawn and the chain is not advanced.
		if(game.currentState == 0 || game.currentState == 1
				|| game.currentState == 2 || game.currentState == 10
				|| game.currentState == 11)
		{
			return;
		}
		
		int pushtowaterAdjustScrOffset = 0;
		worldToScreenPos(floatScreenPos, floatPos);
		
		// In states 8 and 7 the float's screen Y also follows bigBoatYwave.
		if(game.currentState == 8 || game.currentState == 7)
			floatScreenPos[1] += bigBoatYwave;
		
		// wave height at the float; it is not applied to the line end
		int fp_waveamplitude = BaseScreen.getScaledY(2) << 16;
		int fp_waveSin = FixedPoint.sinLut(fp_waterAngle);
		int fp_waveHeight = 0;
		
		fp_waveHeight = ((fp_waveSin ^ fp_waveamplitude) & 0x8000000) != 0
				? -(int) ((long) -fp_waveSin * fp_waveamplitude >> 16)
				: (int) ((long) fp_waveSin * fp_waveamplitude >> 16);
		fp_waveHeight = fp_waveHeight < 0 ? -(-fp_waveHeight >> 16) : fp_waveHeight >> 16;
		
		int dt = Application.fp_deltatime;
		
		int fp_tmpLineX = floatScreenPos[0] - pushtowaterAdjustScrOffset;
		int fp_tmpLineY = floatScreenPos[1];

		
		// With a fish on, a single straight line runs from rod tip to float and the simulation is
		// skipped for the frame.
		if(game.hasFishOn())
		{
			g.setColor(0x92B0A2);
			g.drawLine(rodTipScrX, rodTipScrY, fp_tmpLineX, fp_tmpLineY);
			return;
		}
			
		// 16.16 fixed-point multiply of 10.0 by the frame time
		int gravity = ((0xa0000 ^ dt) & 0x8000000) != 0 ? -(int) (-655360L * dt >> 16) : (int) (655360L * dt >> 16);

		
		
		// Initialise our line elements
		if(initLine)
		{
			System.out.println("initline!");
			initLine = false;
			
			// Rebuilds the chain at the rod tip's X with Y stepping 50, 40, 31, 23, 16, 10, 5, 1,
			// -2, -4 pixels; point 0 is overwritten by the rod tip right after.
			int fpInitLineY = 50;
			int ydelta = -10;
			
			for(int i = 0; i < cNumLineElements; i++)
			{
				fpLineSegmentX[i] = rodTipScrX << 16;
				fpLineSegmentY[i] = fpInitLineY << 16;
				fpLineSegmentYVel[i] = 0;
				fpInitLineY += ydelta;
				ydelta++;
			}
		}
		
		fpLineSegmentX[0] = rodTipScrX << 16;
		fpLineSegmentY[0] = rodTipScrY << 16;
		
		if(!isPaused())// -------------------------------- integrate line elements
		{
			// unless reeling, the lure's line element follows the float
			if(!game.isReelingIn())
			{
				// The offset is added before the shift, so the sum of float position and offset in
				// pixels becomes 16.16.
				fpLineSegmentX[cNumLineElements - 1] = fp_tmpLineX + lineDrawXoffset << 16;
				fpLineSegmentY[cNumLineElements - 1] = fp_tmpLineY + lineDrawYoffset << 16;
			}
			
			// shorten the line while playing a fish
			if(game.hasFishOn() && cfpMaxLineSegmentLen > 65536)
				cfpMaxLineSegmentLen 	-= 65536;
		
			for(int i = 1; i < cNumLineElements; i++)
			{
				int fpVel = ((fpLineSegmentYVel[i] ^ dt) & 0x8000000) != 0
						? -(int) ((long) -fpLineSegmentYVel[i] * dt >> 16)
						: (int) ((long) fpLineSegmentYVel[i] * dt >> 16);
				
				// the lure's line element only moves by its velocity while reeling
				if(game.isReelingIn() || i != cNumLineElements - 1)
					fpLineSegmentY[i] += fpVel;
				
				// Gravity, 10.0 scaled by frame time, builds up each point's velocity, so the
				// chain sags between its pinned ends.
				fpLineSegmentYVel[i] += gravity;
				
				int dx = fpLineSegmentX[i] - fpLineSegmentX[i-1];
				int dy = fpLineSegmentY[i] - fpLineSegmentY[i-1];
				
				// Squared length in 16.16 from the summed squares; the sum fits in an int only
				// while the segment is under about 181 pixels.
				int len = (int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16);
				
				len = FixedPoint.sqrt_bits(len);
				
				// constraint the line segments to a maximum length
				if(len > cfpMaxLineSegmentLen)
				{
					// rescale back to within max len
					int diff = (int) (((long) (len - cfpMaxLineSegmentLen) << 16) / len);
					// Example with dx 8.0, dy 0 and max 6.0: diff is 2/8 = 0.25, damped dx is 4.8,
					// correction 1.2; point i moves back 1.2 and point i-1 forward 1.2, so the gap
					// drops to 5.6.
					int fpDamp = FixedPoint.stringToFP("0.6");	// 0.6
				
					// stiffen the line when playing a fish or when it is stressed (set at 0.8)
					 if(game.hasFishOn() || bLineStressed)
						 fpDamp = FixedPoint.stringToFP("0.8");
					
					// while reeling, only the current line element is pulled back
					if(!game.isReelingIn())
					{
						int fpDampX = ((dx ^ fpDamp) & 0x8000000) != 0
								? -(int) ((long) -dx * fpDamp >> 16) : (int) ((long) dx * fpDamp >> 16);
						int fpDampY = ((dy ^ fpDamp) & 0x8000000) != 0
								? -(int) ((long) -dy * fpDamp >> 16) : (int) ((long) dy * fpDamp >> 16);
						int fpCorrX = ((fpDampX ^ diff) & 0x8000000) != 0
								? -(int) ((long) -fpDampX * diff >> 16) : (int) ((long) fpDampX * diff >> 16);
						int fpCorrY = ((fpDampY ^ diff) & 0x8000000) != 0
								? -(int) ((long) -fpDampY * diff >> 16) : (int) ((long) fpDampY * diff >> 16);
						
						// The last point stays on the float, and point 0 stays on the rod tip
						// through the i > 1 test.
						if(i != cNumLineElements - 1)
						{
							fpLineSegmentX[i]	-= fpCorrX;
							fpLineSegmentY[i]	-= fpCorrY;
						}
					
						if(i > 1)
						{
							fpLineSegmentX[i-1]	+= fpCorrX;
							fpLineSegmentY[i-1]	+= fpCorrY;
						}
					}
					else
					{
						// While reeling only point i is moved, at half damping, so the pull comes
						// from the rod side.
						fpDamp = FixedPoint.stringToFP("0.5");	// 0.5
						
						int fpDampX = ((dx ^ fpDamp) & 0x8000000) != 0
								? -(int) ((long) -dx * fpDamp >> 16) : (int) ((long) dx * fpDamp >> 16);
						int fpDampY = ((dy ^ fpDamp) & 0x8000000) != 0
								? -(int) ((long) -dy * fpDamp >> 16) : (int) ((long) dy * fpDamp >> 16);
						
						fpLineSegmentX[i]	-= ((fpDampX ^ diff) & 0x8000000) != 0
								? -(int) ((long) -fpDampX * diff >> 16) : (int) ((long) fpDampX * diff >> 16);
						fpLineSegmentY[i]	-= ((fpDampY ^ diff) & 0x8000000) != 0
								? -(int) ((long) -fpDampY * diff >> 16) : (int) ((long) fpDampY * diff >> 16);
					}
				}
			}
		}
		// -------------------------------- draw line
		
		if(game.currentState != 3)
			for(int i = 0; i < cNumLineElements - 1; i++)
			{	
				
				// Fade position i/10 in 16.16, e.g. i = 5 gives 32768 (0.5), blending from the
				// light to the dark line colour.
				int col = (int) (((long) (i << 16) << 16) / (cNumLineElements << 16));
				
				int drawColor = GfxUtils.lerpColour(col, 0x92B0A2, 0x3C534B);
				
				g.setColor(drawColor);
				// Each 16.16 value is cut toward zero, so -1.5 becomes -1 rather than -2.
				g.drawLine(fpLineSegmentX[i] < 0 ? -(-fpLineSegmentX[i] >> 16) : fpLineSegmentX[i] >> 16, 
							fpLineSegmentY[i] < 0 ? -(-fpLineSegmentY[i] >> 16) : fpLineSegmentY[i] >> 16, 
								fpLineSegmentX[i+1] < 0 ? -(-fpLineSegmentX[i+1] >> 16) : fpLineSegmentX[i+1] >> 16,
								fpLineSegmentY[i+1] < 0 ? -(-fpLineSegmentY[i+1] >> 16) : fpLineSegmentY[i+1] >> 16);
			}
		
		
		
		// A 2 by 1 white mark at the last point shows the line's end.
		g.setColor(0xFFFFFF);
		g.fillRect(fpLineSegmentX[fpLineSegmentX.length - 1] < 0
						? -(-fpLineSegmentX[fpLineSegmentX.length - 1] >> 16)
						: fpLineSegmentX[fpLineSegmentX.length - 1] >> 16, 
					fpLineSegmentY[fpLineSegmentX.length - 1] < 0
						? -(-fpLineSegmentY[fpLineSegmentX.length - 1] >> 16)
						: fpLineSegmentY[fpLineSegmentX.length - 1] >> 16, 2, 1);
	}
	
	public void resetRod()
	{
		gameEffects.killAllEffects();

		// Rod goes back to its maximum angle, with float and rod at the start position and all
		// velocities and pull cleared.
		fpRodAngle = cfpRodAngleMax;
		fpAnglePull = 0;
		floatVel[0] = floatVel[1] = floatVel[2] = 0;
		floatPos[0] = rodStartPos[0];
		floatPos[1] = rodStartPos[1];
		floatPos[2] = rodStartPos[2];
		rodPos[0] = rodStartPos[0];
		rodPos[1] = rodStartPos[1];
		rodPos[2] = rodStartPos[2];
		rodXVel = 0;
		cfpMaxLineSegmentLen = getScaledY(6 << 16);
		fpRodLineTension 	= 0;
		// Makes the next drawFloatAndLine rebuild the chain and clears the stressed flag that
		// selects the stiffer 0.8 damping.
		initLine = true;
		bLineStressed = false;
	
	
		BaseScreen.resetKeys();
	}
}
