/*
 * Draws the in-game fishing HUD and keeps the shared state it reads. That state covers the
 * scrolling ticker text, the place and score readouts, the countdown clock, and a rod drawn as
 * five bending segments with its line and rings. Almost all state is static, so other game code
 * sets selected items, the rod position and angle, the clock and the flash flags, and the draw
 * methods read them each frame. Positions and tensions use 16.16 fixed point, where 65536 is 1.0.
 * The per-item tables must be assigned before tension or rod pull is asked for.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;

import javax.microedition.lcdui.Graphics;

/**
 * Acts as both a screen layout and a control handler; all drawing goes through the speech font,
 * the small font and visibleRect.
 */
public class GameScreen extends ScreenLayout implements ControlHandler
{	

	// rod segment length range and starting rod angle
	public static final int cfpRodSegLenMin	= FixedPoint.stringToFP("4.0");
	public static final int cfpRodSegLenMax = FixedPoint.stringToFP("5.0");
	public static final int cfpRodAngleMin	= FixedPoint.stringToFP("140");
	
	// default rod tip position
	private static final int cfpRodTipDefaultY = FixedPoint.stringToFP("0.0");
	private static final int cfpRodTipDefaultZ = FixedPoint.stringToFP("15.0");
	

	// the main game sequence controller
	public static GameLogic game;

	public static ImageSequence gfxPauseMenu;
	public static ImageSequence gfxReel;

	private static boolean flashOn = false;
	private static boolean fastFlashOn = false;

	// screen width
	public static int displayWidth;
	public static ClipRect visibleRect;
	public static int gameTime;
	public static int arcadeScore = 0;

	// selected item per type: 0 rod, 1 reel, 2 line, 3 lure
	public static int[] selectedItems = new int[5];
	
	public static BitmapFont speechFont = null;

	private static String strScrollingMsg = "";
	public static int scrollMsgWidth = 0;

	static int[] fpRodPos = new int[3];

	static final int cBorderX = getScaledX(3);
	static final int cBorderY = getScaledX(3);
	public static int scrollMessageXpos = 0;
	
	/**
	 * Starts the text just past the right edge of the screen, and drawTicker then moves it left
	 * one pixel per unpaused frame; the width is cached so callers can tell when it has scrolled
	 * off.
	 */
	public static void setTickerMessage(String string)
	{
		System.out.println("SetTickerMessage: " + string);
		strScrollingMsg = string;
		scrollMsgWidth = speechFont.getTextWidth(strScrollingMsg);
		scrollMessageXpos = BaseScreen.displayWidth; 
	}

	private static String weightStr = "";

	/**
	 * Splits a weight held in sixteenths into whole units plus sixteenths, and drops the remainder
	 * part when it is zero; for example, 37 gives "2 <unit> 5 <sub-unit>" and 32 gives just "2
	 * <unit>".
	 */
	public static String getWeightString(int weight)
	{
		weightStr = "" + weight / 16 + " " 	+ MultiLingual.get(188) + "";
		if ((weight % 16) > 0) weightStr += " " + weight % 16 + " " + MultiLingual.get(189) + "";
		return weightStr;
	}

	private static String strWeight = "";
	private static String strCutoff = "";
	static final int cNumRodJoints = 5;

	/**
	 * Rebuilds the ticker text on day 2 with the weight only, and on other days with both the
	 * weight and the current cut-off catch.
	 */
	public static void updateTickerMsg(int weight)
	{
		strWeight = getWeightString(weight);
		strCutoff = getWeightString(GameLogic.cutOffCatch);
		if (GameSequence.day == 2) strScrollingMsg = FrontEnd.instance.gameSequence.getDayName() + " " + "" + MultiLingual.get(290) + "...  " +
		MultiLingual.get(291) + ": " + strWeight + "   ";  
		else strScrollingMsg = FrontEnd.instance.gameSequence.getDayName() + " " + "" + MultiLingual.get(290) + "...  " +
		MultiLingual.get(292) + ": " + strWeight + "   " + MultiLingual.get(293) + ": " + strCutoff + " "; 
		scrollMsgWidth = speechFont.getTextWidth(strScrollingMsg);
		// Restarts the scroll from the right edge only once the start of the text has passed the
		// left edge; otherwise the new text replaces the old in place so the scroll is not
		// interrupted.
		if (scrollMessageXpos < 0)
		{
			scrollMessageXpos = BaseScreen.displayWidth; 
		}
		System.out.println("updateTickerMsg: " + strScrollingMsg);
	}
	
	public static int getCurrentRod()	
	{ 
		return selectedItems[0]; 
	}

	public static int getCurrentReel()	
	{ 
		return selectedItems[1]; 
	}

	/**
	 * Logs a stack trace for an item type outside 0..3 but still reads the array, so a bad index
	 * is not blocked here.
	 */
	public static int getCurrent(int item)
	{
		if (item < 0 || item >= 4)
		{
			System.out.println("Assertion Failure: item >= cItemRod && item < cItemSpecial with msg: You can't select items of type "
					+ item + "\n"
					+ "D:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java"
					+ "[" + 2953 + "]");
			try
			{
				throw new Exception();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return selectedItems[item]; 	
	}

	public static void setCurrentLure(int lureNo)
	{ 
		selectedItems[3] = lureNo; 
	}

	/**
	 * Skips the move while paused so the text freezes in place.
	 */
	public void drawTicker(Graphics g)
	{	
		// move the ticker message
		if (!isPaused()) scrollMessageXpos--;
		speechFont.drawText(g, strScrollingMsg, scrollMessageXpos, cBorderY, visibleRect);			
	}
	
	/**
	 * Places the line one speech-font height below the ticker row and right-aligns it against the
	 * border.
	 */
	public void drawPlace(Graphics g)
	{	
		int y = cBorderY + speechFont.getFontHeight();
		// Draws nothing in game type 0; it draws only in type 1 when competitor fish exist and the
		// game is not paused.
		if (FrontEnd.gameType == 0) return;
		// only in a tournament with opposition fish in this round
		else if (FrontEnd.gameType == 1 
					&& GameLogic.competitorFish != null && !isPaused()) 
		{
			String strPos;
			strPos = "" + MultiLingual.get(146) + ": " + "" + GameLogic.currentPlace + "/" + GameSequence.cPlayersInRound[GameSequence.day];
			// Shows day 2 steadily. On other days the place is shown steadily when it is at or
			// above the advancing position, and otherwise it blinks with flashOn.
			if (GameSequence.day == 2)
			{
				speechFont.drawText(g, strPos, 
						BaseScreen.displayWidth - speechFont.getTextWidth(strPos) - cBorderX, y, visibleRect);			
			}
			else
			{		
				// flash the place when not in an advancing position
				if (flashOn || (GameLogic.currentPlace <= GameSequence.cPositionToAdvance[GameSequence.day]))
				{		
					speechFont.drawText(g, strPos, 
							BaseScreen.displayWidth - speechFont.getTextWidth(strPos) - cBorderX, y, visibleRect);			
				}
			}
		}
	}


	public void drawScore(Graphics g)
	{	
		if (FrontEnd.gameType == 0)
		{
			String strScore = "" + MultiLingual.get(147) + ": " + "" + arcadeScore; 

			drawCenteredText(g, speechFont, strScore, cBorderY);
		}
	}

	/**
	 * Centres using this class's displayWidth field rather than BaseScreen's; for example, width
	 * 176 and text width 60 give x = 58.
	 */
	public static void drawCenteredText(Graphics g, BitmapFont font,
			String text, int y)
	{
		int strWidth = font.getTextWidth(text);
		int xPos = (displayWidth - strWidth) >> 1;
		font.drawText(g, text, xPos, y, visibleRect); 
	}

	public static void drawCenteredText(Graphics g, BitmapFont font,
			String text, int xOffset, int y)
	{
		int strWidth = font.getTextWidth(text);
		int xPos = xOffset + ((displayWidth - strWidth) >> 1);
		font.drawText(g, text, xPos, y, visibleRect); 
	}

	// -----------------------------------------------------------------------------------

	static int	fpRodAngle	= cfpRodAngleMin;
	static int	fpRodLineTension = 0;
	int			fpAnglePull = 0;



	int		rodTipScrX		= 0;
	int		rodTipScrY		= 0;

	// initial rod position
	final static int[] rodStartPos =
		{ FixedPoint.stringToFP("0.0"), // x
			FixedPoint.stringToFP("-24.0"), // y
		FixedPoint.stringToFP("0.0") // z
		};

	// current rod position
	public static int rodPos[] =
	{0,0,0};

	// current rod x velocity
	static int  rodXVel	= 0;

	public int bigBoatYwave = 0;
	
	// ordered x, y, z
	static int[]	floatPos	= new int[3];
	static int[]	floatVel	= new int[3];


	static int[] rodTip = {0, cfpRodTipDefaultY, cfpRodTipDefaultZ};
		
	boolean  initLine		= true;

	// coords for the line's curve
	static int cNumLineElements = 10;
	static int cfpMaxLineSegmentLen = getScaledY(393216); // 6.0f	

	static int[] fpLineSegmentX = new int[cNumLineElements];
	static int[] fpLineSegmentY = new int[cNumLineElements];
	static int[] fpLineSegmentYVel = new int[cNumLineElements];
	
	static int lineDrawXoffset = 0;
	static int lineDrawYoffset = 0;

	// reel animation
	static int reelFrame = 0;
	static final int cReelSpeed = 30;
	static int reelTimer = 30;

	static final int[] cRodColours =
		{ 0x000c1a,
			0x20486d,
			0x395a3b,
			0xae9962,
			0xc9520a };

	/**
	 * These tables stay null until assigned, and calculateNormalisedTension and getRodPull index
	 * them by rod, line and reel without checking.
	 */
	private static short[] cRodTensionBonus = null;
	private static short[] cLineWeightLimit = null;
	private static short[] cRodMaxPull = null;

	// tension of the hooked fish relative to the line's weight limit, clamped to 0..1 (fixed point)
	public static int calculateNormalisedTension()
	{
		// Scales the line limit by the rod's percentage bonus and by 16 to match weights held in
		// sixteenths, then divides the fish weight by that. For example, limit 10 with bonus 20
		// gives fpBonus 78643 (1.2) and a top weight of 192, so a weight of 96 gives 32768 (0.5).
		if (game.hasFishOn())
		{
			// rod bonus is a percentage on top of the line limit
			int fpBonus = 65536 + (int) ((((long) (cRodTensionBonus[getCurrentRod()] << 16)) << 16) / 6553600L);

			int fpLimit = cLineWeightLimit[getCurrent(2)] << 16;
			int fpTopWeight = ((((fpLimit ^ fpBonus) & 0x8000000) != 0)
					? -(int) (((long) -fpLimit * fpBonus) >> 16)
					: (int) (((long) fpLimit * fpBonus) >> 16)) * 16;

			int fpTension = (int) ((((long) (game.getCurrentFishWeight() << 16)) << 16) / fpTopWeight);
			// Clamps so a fish heavier than the top weight reads as full tension 65536 rather than
			// more.
			fpTension = fpTension < 0 ? 0 : (fpTension > 65536 ? 65536 : fpTension);
			return fpTension;
		}
		return 0;
	}

	/**
	 * Indexed by the current reel, and returns the table's whole value as fixed point.
	 */
	public static int getRodPull()
	{
		return cRodMaxPull[getCurrentReel()] << 16;
	}
	
	int[] floatScreenPos = new int[4];

	static final int cRodColDark	= 0x6b1e0b;
	static final int cRodColLight	= 0x774e44;

	public void drawRodBend(Graphics g)
	{						
		final int fpLineOffset = FixedPoint.stringToFP("0.7");
		final int fpReelOffset = FixedPoint.stringToFP("1.0");	
		final int ringMaxSize = getScaledX(5);
		
		// middle point of screen
		int x1 = BaseScreen.displayWidth >> 1;
		int y1 = BaseScreen.displayHeight >> 1;

		// Widens the clip to cover the whole screen when ImageSequence left one set, so the rod
		// lines are not cut off, and clears the flag to match.
		if (ImageSequence.clipSet)
		{
			g.setClip(0,0,BaseScreen.displayWidth*2,BaseScreen.displayHeight*2);
			ImageSequence.clipSet = false;
		}
		
		int fpAngle = fpRodAngle;

		// start from the rod base
		int[] fpRodPos =
			{ rodPos[0], rodPos[1], rodPos[2] };

		// Projects the rod base to find the start of the first segment; bigBoatYwave shifts every
		// projected y so the rod bobs with the boat.
		worldToScreenPos(floatScreenPos, fpRodPos);
		
		// reset rod x, y
		x1 = floatScreenPos[0];
		y1 = floatScreenPos[1] + bigBoatYwave;
		
		// draw line at reel position
		fpRodPos[0] += fpReelOffset;
		worldToScreenPos(floatScreenPos, fpRodPos);
		fpRodPos[0] -= fpReelOffset;
		
		int linex1 = floatScreenPos[0];
		int liney1 = floatScreenPos[1] + bigBoatYwave;
		
		fpAngle = fpRodAngle;
		
		// vary rod length based on level...
		int fpLevel = (int) ((((long) ((getCurrentRod() + 1) << 16)) << 16) / 327680L);	
		
		int fpRodSegLen = cfpRodSegLenMin 
				+ (((((cfpRodSegLenMax - cfpRodSegLenMin) ^ fpLevel) & 0x8000000) != 0)
					? -(int) (((long) (-cfpRodSegLenMax - cfpRodSegLenMin) * fpLevel) >> 16)
					: (int) (((long) (cfpRodSegLenMax - cfpRodSegLenMin) * fpLevel) >> 16));		

		int x2 = 0;
		int y2 = 0;
		
		// Walks five segments from the base. Each step moves y and z by the segment length times
		// the sine at the current angle and at an offset phase, and the angle then grows by
		// fpAnglePull so a larger pull bends the rod more.
		for (int i = 0; i < 5 ; i++)
		{
			// segment offsets (fixed point multiply)
			int fpSinX = FixedPoint.sinLut(fpAngle);
			int fpSinY = FixedPoint.sinLut(fpAngle + 4194304);
			x2 = (((fpSinX ^ fpRodSegLen) & 0x8000000) != 0)
					? -(int) (((long) -fpSinX * fpRodSegLen) >> 16)
					: (int) (((long) fpSinX * fpRodSegLen) >> 16);						
			y2 = (((fpSinY ^ fpRodSegLen) & 0x8000000) != 0)
					? -(int) (((long) -fpSinY * fpRodSegLen) >> 16)
					: (int) (((long) fpSinY * fpRodSegLen) >> 16);						
			fpRodPos[1] -= x2;
			fpRodPos[2] -= y2;

			worldToScreenPos(floatScreenPos, fpRodPos);
			
			g.setColor(0x3b380c);
			
			// end of this rod segment
			int xrod = floatScreenPos[0]; 
			int yrod = floatScreenPos[1] + bigBoatYwave;

			// Projects a point just below the rod joint in z for the line, and restores z so the
			// next segment starts from the rod itself.
			fpRodPos[2] -= fpLineOffset;
			worldToScreenPos(floatScreenPos, fpRodPos);
			fpRodPos[2] += fpLineOffset; //restore			
			int xline = floatScreenPos[0]; 
			int yline = floatScreenPos[1] + bigBoatYwave;
			
			// Draws segment 0 five pixels wide in the selected rod's colour with a grey centre,
			// and middle segments three pixels wide in dark and light. The last segment narrows to
			// a single tip point, and every segment except the last gets a ring between the rod
			// and the line, with its size capped at ringMaxSize.
			if (i < 4)
			{			
				if (i == 0)
				{
					g.setColor(0x92b0a2);
					g.drawLine(linex1, liney1, xline, yline);
					// draw the line ring
					
					
					int cx = ((xline+xrod)>>1);
					int cy=((yline+yrod)>>1);
					int r=(Math.abs(xline - xrod) > Math.abs(yline-yrod))? Math.abs(xline - xrod) : Math.abs(yline-yrod);					
					r= (r < ringMaxSize)? r: ringMaxSize;
					g.drawArc(cx-(r>>1), cy-(r>>1), r, r, 0, 360);	 
					

					g.setColor(cRodColours[getCurrentRod()]);
					g.drawLine(x1 - 2, y1, xrod - 2, yrod);
					g.setColor(cRodColours[getCurrentRod()]);
					g.drawLine(x1 - 1, y1, xrod - 1, yrod);
					g.setColor(0x404040);
					g.drawLine(x1, y1, xrod, yrod);
					g.setColor(cRodColours[getCurrentRod()]);
					g.drawLine(x1 + 1, y1, xrod + 1, yrod);
					g.setColor(cRodColours[getCurrentRod()]);
					g.drawLine(x1 + 2, y1, xrod + 2, yrod);
				}
				else
				{
					g.setColor(0x92b0a2);
					g.drawLine(linex1, liney1, xline, yline);
					// draw the line ring
					
					int cx = ((xline+xrod)>>1);
					int cy=((yline+yrod)>>1);
					int r=(Math.abs(xline - xrod) > Math.abs(yline-yrod))? Math.abs(xline - xrod) : Math.abs(yline-yrod);					
					r= (r < ringMaxSize)? r: ringMaxSize;
					g.drawArc(cx-(r>>1), cy-(r>>1), r, r, 0, 360);	 
					
					
					g.setColor(cRodColDark);
					g.drawLine(x1 - 1, y1, xrod - 1, yrod);
					g.setColor(cRodColLight);
					g.drawLine(x1, y1, xrod, yrod);
					g.setColor(cRodColDark);
					g.drawLine(x1 + 1, y1, xrod + 1, yrod);
				}
			}
			else
			{
				g.setColor(0x92b0a2);
				g.drawLine(linex1, liney1, xrod, yrod);
				
				g.setColor(cRodColDark);
				g.drawLine(x1 - 1, y1, xrod, yrod);
				g.setColor(cRodColLight);
				g.drawLine(x1, y1, xrod, yrod);
				g.setColor(cRodColDark);
				g.drawLine(x1 + 1, y1, xrod, yrod);
			}

			x1 = xrod;
			y1 = yrod;
						
			linex1 = xline; 
			liney1 = yline;
						
			// calculate next segment
			fpAngle += fpAnglePull;
				
		}

		// store the rod tip screen coords
		rodTipScrX = x1;
		rodTipScrY = y1;
		
		// Places the reel at the bottom right, raised by the pause-menu graphic's height so the
		// two do not overlap.
		gfxReel.drawImage(g, reelFrame, 
				BaseScreen.displayWidth-(gfxReel.getRectWidth(0)+cBorderX), 
				BaseScreen.displayHeight - (gfxReel.getRectHeight(0) + gfxPauseMenu.getRectHeight(0)+cBorderY));
	}
	
		// -----------------------------------------------------------------------------------

	public String getGameTime()
	{
		StringBuffer str_time = new StringBuffer(""); 

		int time_count_down = gameTime/1000;
		
		int secs = time_count_down % 60;
		int mins =time_count_down  / 60;
				
		str_time.append( mins + ":");
		
		if( secs < 10 )
			str_time.append("0" + secs);
		else
			str_time.append(secs);
	
		return "" + str_time;
	}
	
	public void drawGameTime(Graphics g)
	{	
		// Game type 2 shows no clock.
		if (FrontEnd.gameType == 2) return;
		StringBuffer str_time = new StringBuffer(""); 

		int time_count_down = gameTime/1000;
		
		int secs = time_count_down % 60;
		int mins =time_count_down  / 60;
				
		str_time.append( mins + ":");
		
		if( secs < 10 )
			str_time.append("0" + secs);
		else
			str_time.append(secs);
		
		// flash the time in the last 30 seconds of a tournament
		boolean draw = true;
		// In a tournament's last 30 seconds, adds a suffix to the time and lets fastFlashOn blink
		// it; a time of zero or less is drawn steadily.
		if (FrontEnd.gameType == 1 && gameTime < 30000 && gameTime > 0)
		{
			str_time.append(" - " + MultiLingual.get(153)  + "");
			draw = fastFlashOn; 
		}

		int x = cBorderX;
		// Sits one small-font height below the top border, on the row under the ticker.
		int y = cBorderY + ScreenStack.fontSmall.getFontHeight();
		
		if (draw)
			ScreenStack.fontSmall.drawText(g, "" + str_time, x, y, visibleRect);
		
	} 

	private int postPauseDelay = 0;

	public static final int cFishColourNear = 0x1d2930;
}
