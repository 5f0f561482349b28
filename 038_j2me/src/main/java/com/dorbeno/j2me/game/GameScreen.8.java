/*
 * Draws the in-water parts of a fishing scene and finds the rod tip on screen. Each fish is built
 * as a rotated quad with round ends and a forked tail, and its corners are projected through
 * worldToScreenPos. The water below the horizon is redrawn one row at a time with a sine wobble,
 * and the rod is walked segment by segment from its base to its tip. The static game and
 * gameEffects supply the fish data and must be set before any drawing. Angles use 1<<24 as a full
 * sinLut turn (cos is sin at +1<<22), and values are 16.16 fixed point, multiplied with a sign
 * test on bit 27 that rounds toward zero.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends ScreenLayout implements ControlHandler {

	/**
	 * Shared by all instances; drawFishInWater reads numFish, fishState, fishPos, fishRot,
	 * fishSize, fishTailPhase and fishAlpha from it, so it must be non-null before drawing.
	 */
	public static GameLogic game = null;
	static int fpRodAngle = cfpRodAngleMin;
	/**
	 * Rod segment length range in 16.16 world units; getRodTipPos picks a value between these two
	 * from the current rod level.
	 */
	public static final int cfpRodSegLenMin = FixedPoint.stringToFP("4.0");
	public static final int cfpRodSegLenMax = FixedPoint.stringToFP("5.0");
	/**
	 * Read only for fishHeadOn and fishHeadDrawn, which together keep the current fish out of the
	 * water pass.
	 */
	public static GameEffects gameEffects = null;
	int fpAnglePull = 0;// Angle added to each successive rod segment.
	/**
	 * Screen position of the rod tip, written only by getRodTipPos and stale until it has run.
	 */
	int rodTipScrX, rodTipScrY;
	public static int[] rodPos = new int[3];// World position of the rod base.
	/**
	 * Pixel offset added to the screen y of every rod point, so the whole rod moves with it.
	 */
	public int bigBoatYwave = 0;

	/**
	 * Scratch output for worldToScreenPos in getRodTipPos; only elements 0 and 1 are read.
	 */
	int[] floatScreenPos = new int[4];

	/**
	 * Scratch buffers reused for every fish and every call, so drawing allocates nothing; fv holds
	 * the four projected body corners in pixels.
	 */
	private int[] fishInWaterScreenPos = new int[4];
	private int[] fishVertPos = new int[3];
	private int[][] fv = new int[4][2];
	private int[] fishTempPos = new int[3];

	public void drawFishInWater(final Graphics g) {

		int i;

		for (i = 0; i < game.numFish; i++) {

			// Fish in state 3 are not drawn at all.
			if (game.fishState[i] == 3)
				continue;

			// The hooked fish is drawn elsewhere while its head is shown.
			if ((gameEffects.fishHeadOn == true)
					&& (gameEffects.fishHeadDrawn == true)
					&& (game.currentFish == i))
				continue;

			// Fish colour depends on its alpha and on its distance.
			final int fishAlpha = game.fishAlpha[i];
			final int colNear = GfxUtils.lerpColour(fishAlpha, 0x24333C,
					0x1D2930);// Colour for near fish.
			final int colFar = GfxUtils.lerpColour( fishAlpha,0x446473, 0x2D414B );// Colour for far fish.
			// Depth fraction of the fish between cfpFishMinY and cfpFishMaxY as 16.16, computed in
			// long so the shift by 16 cannot overflow; a fish three quarters of the way across
			// gives 49152.
			int distLerp = (int) ((((long) (game.fishPos[i][1] - GameLogic.cfpFishMinY)) << 16) / (GameLogic.cfpFishMaxY - GameLogic.cfpFishMinY));
			// Clamped so the lerp factor never leaves 0..1.0, even for fish outside the depth
			// range.
			distLerp = (distLerp < 0) ? 0 : ((distLerp > 1 << 16) ? 1 << 16	: distLerp);
			final int col = GfxUtils.lerpColour(distLerp, colNear , colFar);

			g.setColor(col);

			// Body is a quad rendered as two triangles.
			final int fpRot = game.fishRot[i];
			final int fpLen = game.fishSize[i][1];
			final int fpWid = game.fishSize[i][0];
			final int fpRotSin = FixedPoint.sinLut(fpRot);// precalc sin
			final int fpRotCos = FixedPoint.sinLut(fpRot + (1 << 22));// precalc
																		// cos

			int fpT = FixedPoint.sinLut(game.fishTailPhase[i]);// Tail flap
																// 'beat'.

			// Sideways shift of the tail end.
			int fpTailOffset = ((fpWid ^ fpT) & (1 << 27)) != 0 ? -(int) ((-fpWid * (long) fpT) >> 16) : (int) ((fpWid * (long) fpT) >> 16);
			fpTailOffset>>= 1;
			// Each corner is a local point rotated by fishRot, as x = lx*cos - ly*sin and y =
			// lx*sin + ly*cos. Corners 0 and 1 are the head at (L, -W) and (L, W). Corners 2 and 3
			// are the tail at (-L, W/2 - off) and (-L, -W/2 - off), so the tail end is half as
			// wide and shifted by the flap.
			for (int j = 0; j < 4; j++) {

				// 4 corners

				switch (j) {
				// Rotate points at top left
				case 0:
					fishTempPos[0] = ((fpRotCos ^ fpLen) & (1 << 27))!= 0 ? -(int) ((-fpRotCos * (long) fpLen) >> 16) : (int) ((fpRotCos * (long) fpLen) >> 16);
					fishTempPos[0] += ((fpRotSin ^ fpWid) & (1 << 27))!= 0 ? -(int) ((-fpRotSin * (long) fpWid) >> 16) : (int) ((fpRotSin * (long) fpWid) >> 16);
					fishTempPos[1] = ((fpRotSin ^ fpLen) & (1 << 27))!= 0 ? -(int) ((-fpRotSin * (long) fpLen) >> 16) : (int) ((fpRotSin * (long) fpLen) >> 16);
					fishTempPos[1] -= ((fpRotCos ^ fpWid) & (1 << 27))!= 0 ? -(int) ((-fpRotCos * (long) fpWid) >> 16) : (int) ((fpRotCos * (long) fpWid) >> 16);
					// Only corner 0 clears z; the other corners keep this 0 in the shared buffer,
					// so the quad lies flat at the fish's own z.
					fishTempPos[2]  = 0;
					break;
				// Rotate points at Bottom left
				case 1:
					fishTempPos[0] = ((fpRotCos ^ fpLen) & (1 << 27))!= 0 ? -(int) ((-fpRotCos * (long) fpLen) >> 16) : (int) ((fpRotCos * (long) fpLen) >> 16);
					fishTempPos[0] += ((fpRotSin ^ (-fpWid)) & (1 << 27))!= 0 ? -(int) ((-fpRotSin * (long) (-fpWid)) >> 16) : (int) ((fpRotSin * (long) (-fpWid)) >> 16);
					fishTempPos[1] = ((fpRotSin ^ fpLen) & (1 << 27))!= 0 ? -(int) ((-fpRotSin * (long) fpLen) >> 16) : (int) ((fpRotSin * (long) fpLen) >> 16);
					fishTempPos[1] -= ((fpRotCos ^ (-fpWid)) & (1 << 27))!= 0 ? -(int) ((-fpRotCos * (long) (-fpWid)) >> 16) : (int) ((fpRotCos * (long) (-fpWid)) >> 16);
					break;
				// Rotate points at top Right
				case 2:
					fishTempPos[ 0] = ((fpRotCos ^ (-fpLen)) & (1 << 27))!= 0 ? -(int) ((-fpRotCos * (long) (-fpLen)) >> 16) : (int) ((fpRotCos * (long) (-fpLen)) >> 16);
					fishTempPos[ 0] += ((fpRotSin ^ (fpTailOffset - (fpWid>>1))) & (1 << 27))!= 0 ? -(int) ((-fpRotSin * (long) (fpTailOffset - (fpWid>>1))) >> 16) : (int) ((fpRotSin * (long) (fpTailOffset - (fpWid>>1))) >> 16);
					fishTempPos[ 1] = ((fpRotSin ^ (-fpLen)) & (1 << 27))!= 0 ? -(int) ((-fpRotSin * (long) (-fpLen)) >> 16) : (int) ((fpRotSin * (long) (-fpLen)) >> 16);
					fishTempPos[ 1] -= ((fpRotCos ^ (fpTailOffset - (fpWid>>1))) & (1 << 27))!= 0 ? -(int) ((-fpRotCos * (long) (fpTailOffset - (fpWid>>1))) >> 16) : (int) ((fpRotCos * (long) (fpTailOffset - (fpWid>>1))) >> 16);
					break;
				// Rotate points at Bottom Right
				case 3:
					fishTempPos[ 0] = ((fpRotCos ^ (-fpLen)) & (1 << 27))!= 0 ? -(int) ((-fpRotCos * (long) (-fpLen)) >> 16) : (int) ((fpRotCos * (long) (-fpLen)) >> 16);
					fishTempPos[ 0] += ((fpRotSin ^ ((fpWid>>1)+fpTailOffset)) & (1 << 27))!= 0 ? -(int) ((-fpRotSin * (long) ((fpWid>>1)+fpTailOffset)) >> 16) : (int) ((fpRotSin * (long) ((fpWid>>1)+fpTailOffset)) >> 16);
					fishTempPos[ 1] = ((fpRotSin ^ (-fpLen)) & (1 << 27))!= 0 ? -(int) ((-fpRotSin * (long) (-fpLen)) >> 16) : (int) ((fpRotSin * (long) (-fpLen)) >> 16);
					fishTempPos[ 1] -= ((fpRotCos ^ ((fpWid>>1)+fpTailOffset)) & (1 << 27))!= 0 ? -(int) ((-fpRotCos * (long) ((fpWid>>1)+fpTailOffset)) >> 16) : (int) ((fpRotCos * (long) ((fpWid>>1)+fpTailOffset)) >> 16);
					break;
				default:

					break;
				}
				
				// The rotated offset is moved to the fish's world position before projection.
				fishVertPos[0]= fishTempPos[0] + game.fishPos[i][0];
				fishVertPos[1]= fishTempPos[1] + game.fishPos[i][1];
				fishVertPos[2]= fishTempPos[2] + game.fishPos[i][2];
				// Need to convert this into screenspace.
				
				worldToScreenPos( fishInWaterScreenPos,fishVertPos);
				
				fv[j][0] =  fishInWaterScreenPos[0]; 
				fv[j][1] =  fishInWaterScreenPos[1] ;
			}
			
			 // Corners 0, 1, 2, 3 run around the outline in order, so two triangles fanned from
			 // corner 0 cover the quad.
			 g.fillTriangle(fv[0][0],fv[0][1],fv[1][0],fv[1][1],fv[2][0],fv[2][1] );
			 g.fillTriangle(fv[0][0],fv[0][1],fv[2][0],fv[2][1],fv[3][0],fv[3][1] );

			// Now let's draw front and back circles...

			int frontCircleX = (fv[0][0] + fv[1][0])>>1;
			int frontCircleY = (fv[0][1] + fv[1][1])>>1;
			int backCircleX = (fv[2][0] + fv[3][0])>>1;
			int backCircleY = (fv[2][1] + fv[3][1])>>1;
			
			int dx = (fv[0][0] - fv[1][0]);
			int dy = (fv[0][1] - fv[1][1]);
			// The squared length is shifted up to 16.16, and the root is shifted back to whole
			// pixels; an edge with dx 6 and dy 8 gives a diameter of 10.
			int rad = (int)FixedPoint.sqrt_bits( ( (dx*dx)<0 ? -((-(dx*dx))<<16) : (dx*dx)<<16 ) + 
											     ( (dy*dy)<0 ? -((-(dy*dy))<<16) : (dy*dy)<<16 ) );
			rad = (rad<0 ? -( (-rad) >> 16 ) : ( rad >>16 ));
			
			// Subtracting half the diameter centres the bounding box on the edge midpoint.
			g.fillArc( frontCircleX-(rad>>1),frontCircleY-(rad>>1),rad,rad, 0, 360 );
			
			 dx = (fv[2][0] - fv[3][0]);
			 dy = (fv[2][1] - fv[3][1]);
			 rad = (int)FixedPoint.sqrt_bits( ( (dx*dx)<0 ? -((-(dx*dx))<<16) : (dx*dx)<<16 ) + 
				     			 ( (dy*dy)<0 ? -((-(dy*dy))<<16) : (dy*dy)<<16 ) );
			rad = (rad<0 ? -( (-rad) >> 16 ) : ( rad >>16 ));
			
			g.fillArc( backCircleX-(rad>>1),backCircleY-(rad>>1),rad,rad, 0, 360 );

				// Tail triangles, fanned out from the back circle.
				int tailTopX = fv[2][0] - fv[0][0];
				int tailTopY = fv[2][1] - fv[0][1];
				int tailBotX = fv[3][0] - fv[1][0];
				int tailBotY = fv[3][1] - fv[1][1];
				int tailMidX = (( (tailTopX+tailBotX) ^ FixedPoint.stringToFP( "0.2" ) ) & (1 << 27) )!=0 ? -(int) ((( -(tailTopX+tailBotX) ) * (long) (FixedPoint.stringToFP( "0.2" ) )) >> 16) : (int) ((( tailTopX+tailBotX) * (long) (FixedPoint.stringToFP( "0.2" ) )) >> 16);
				int tailMidY = (( (tailTopY+tailBotY)  ^ (FixedPoint.stringToFP( "0.2" ) )) & (1 << 27))!=0 ? -(int) ((( -(tailTopY+tailBotY) ) * (long) (FixedPoint.stringToFP( "0.2" ) )) >> 16) : (int) ((( (tailTopY+tailBotY)) * (long) (FixedPoint.stringToFP( "0.2" ) )) >> 16);
				
				tailTopX>>=1;
				tailTopY>>=1;
				tailBotX>>=1;
				tailBotY>>=1;

				tailTopX += backCircleX;
				tailTopY += backCircleY;
				tailBotX += backCircleX;
				tailBotY += backCircleY;

				tailMidX += backCircleX;
				tailMidY += backCircleY;

				 g.fillTriangle(tailTopX,tailTopY,tailMidX,tailMidY,backCircleX,backCircleY  );
				 g.fillTriangle(tailMidX,tailMidY,tailBotX,tailBotY,backCircleX, backCircleY );
			
		}

	}

	static int fp_waterAngle = FixedPoint.stringToFP( "0.71" );
	static int fp_boatAngle = FixedPoint.stringToFP( "0.71" );

	/**
	 * Adds 50 times fp_deltatime and wraps to one turn; an fp_deltatime of 1311 adds 65550, about
	 * 1/256 of a turn.
	 */
	public void animateBoat() {
		fp_boatAngle  += (( FixedPoint.stringToFP( "50" ) ^ Application.fp_deltatime ) & (1 << 27) )!=0 ? -(int) (((-FixedPoint.stringToFP( "50" )) * (long) (Application.fp_deltatime)) >> 16) : (int) (( FixedPoint.stringToFP( "50" ) * (long) (Application.fp_deltatime)) >> 16);

		fp_boatAngle&=0xFFFFFF;

	}

	public void doWaterWave( Graphics g,Image currentImage, int Horizon, int yOffset,int iDistortStart, int waveAnglerate, int wavesize  )
	{
		int waveAngle = fp_waterAngle;
		int y;
		int xoffset;
		
		// Half of the image's extra width, so subtracting it centres a wider image horizontally.
		int viewScrollX = (currentImage.getWidth() - BaseScreen.displayWidth ) >> 1;
		int waterwob = 0;// Horizontal wave amplitude of the current row.
		
		g.setClip(0, 0, BaseScreen.displayWidth,BaseScreen.displayHeight);
		// A full unshifted pass comes first; each row from Horizon down is then overdrawn one at a
		// time.
		g.drawImage(currentImage, 0, Horizon+yOffset ,Graphics.TOP | Graphics.LEFT );

		// Redraw the image one row at a time, shifted by a sine wave.
		for(y=Horizon;y<BaseScreen.displayHeight;y++)
		{
			// Rows above iDistortStart get no wobble. At iDistortStart the amplitude restarts at
			// 1.0 pixel and then grows by wavesize per row, so with wavesize 0x4000 the row 8
			// below reaches 3 pixels.
			if(y<iDistortStart) waterwob=0; else if( y==iDistortStart ) waterwob=1<<16;

			xoffset  = (((FixedPoint.sinLut( waveAngle )^waterwob)&(1<<27))!=0 ? -(int)(( -FixedPoint.sinLut( waveAngle ) * (long)(waterwob)) >> 16 ) : (int)(( FixedPoint.sinLut( waveAngle ) * (long)(waterwob)) >> 16 ) ) ;
			// The fraction is dropped, rounding toward zero, to give a whole-pixel shift.
			xoffset = (xoffset<0 ? -(( -xoffset ) >> 16) : (int) (( xoffset ) >> 16) );
			// A one-row clip confines each drawImage to row y, which shows image row y - Horizon -
			// yOffset.
			g.setClip( 0,y, BaseScreen.displayWidth, 1 );
			g.drawImage(currentImage, xoffset-viewScrollX, Horizon+yOffset,Graphics.TOP | Graphics.LEFT );
			
			waterwob+=wavesize;
			
				// Each row moves waveAnglerate further along the sine, and the mask keeps the
				// angle within one turn.
				waveAngle+=waveAnglerate;
				waveAngle&=0xFFFFFF;
			
		}
		
		// The starting phase advances 1/256 of a turn per call, so the waves drift from frame to
		// frame.
		fp_waterAngle+=1<<16;
		fp_waterAngle&=0xFFFFFF;
	
		// The full-screen clip is restored so later drawing is not limited to the last row.
		g.setClip(0, 0, BaseScreen.displayWidth,BaseScreen.displayHeight);
						
	}

	/**
	 * World point walked from the rod base to the tip by getRodTipPos; it is static, so all
	 * instances share it.
	 */
	static int[] fpRodPos = new int[ 3 ];

	/**
	 * Projects the rod base, then steps through five segments in world y and z, projecting after
	 * each, and stores the last projected point, plus bigBoatYwave, in rodTipScrX and rodTipScrY.
	 */
	public void getRodTipPos(  ) {
		int x1, y1;
		x1 = BaseScreen.displayWidth>>1;
		y1 = BaseScreen.displayHeight>>1;
		int fpAngle = fpRodAngle;
		fpRodPos[0] = rodPos[0];
		fpRodPos[1] = rodPos[1];
		fpRodPos[2] = rodPos[2];
		
		worldToScreenPos( floatScreenPos,fpRodPos);
		x1 = floatScreenPos[ 0 ];
		y1 = floatScreenPos[ 1 ] + bigBoatYwave;
		fpAngle = fpRodAngle;
		// Rod level is (1 + getCurrentRod()) / 5 in 16.16, since 327680 is 5 << 16; the first rod
		// gives 13107, about 0.2.
		int fpLevel = (int) (((long) ((1 + getCurrentRod()) << 16) << 16) / 327680L);
		
		// Segment length grows with the rod level.
		int fpRodSegLen = cfpRodSegLenMin + ((( (cfpRodSegLenMax-cfpRodSegLenMin) ^ fpLevel ) & (1<<27) )!=0 ? -(int)(( ( -cfpRodSegLenMax - cfpRodSegLenMin) * (long) fpLevel) >> 16) : (int)((( cfpRodSegLenMax-cfpRodSegLenMin) * (long) fpLevel) >> 16));
		
		// Walk along the rod segments, bending by fpAnglePull each step.
		for (int i = 0; i < 5; i++) {
			// Sine times length comes off world y and cosine times length comes off world z, so an
			// angle of 0 points straight toward smaller z.
			int x2= (( (FixedPoint.sinLut( fpAngle ) ^ fpRodSegLen ) & (1<<27) )!=0 ? -(int)(( -FixedPoint.sinLut( fpAngle) * (long)(fpRodSegLen)) >> 16) : (int)(( FixedPoint.sinLut( fpAngle  ) * (long)(fpRodSegLen)) >> 16) );
			
			int y2 = (( (FixedPoint.sinLut( fpAngle + (1 << 22) ) ^ fpRodSegLen ) & (1<<27) )!=0 ? -(int)(( -FixedPoint.sinLut( fpAngle + (1 << 22) ) * (long)(fpRodSegLen)) >> 16) : (int)(( FixedPoint.sinLut( fpAngle + (1 << 22) ) * (long)(fpRodSegLen)) >> 16) );

			fpRodPos[ 1 ] -= x2;
			fpRodPos[ 2 ] -= y2;
			
			// Only the last projected point is kept; the earlier ones just pass through x1 and y1.
			worldToScreenPos( floatScreenPos,fpRodPos);
			int xrod = floatScreenPos[ 0 ];
			int yrod = floatScreenPos[ 1 ] + bigBoatYwave;
			x1 = xrod;
			y1 = yrod;
			
			// The bend accumulates, so segment n is turned n times fpAnglePull away from
			// fpRodAngle.
			fpAngle += fpAnglePull;

		}
		
		rodTipScrX = x1;
		rodTipScrY = y1;
		
	}

	private int fpSkyScrollingOffset = 0;
	private static final int cGaugeTop = 0;
	private static final int cGaugeBottom = 1;

}
