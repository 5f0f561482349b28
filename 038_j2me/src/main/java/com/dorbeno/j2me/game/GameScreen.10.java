/*
 * Draws the in-game overlay over the fishing scene. It picks prompts from game.currentState, then
 * always adds the ticker, clock and place readouts and, when the softkeys are active, the softkey
 * icons. While paused it draws one of three panels chosen by pauseState instead: a sliding icon
 * menu, a lure picker strip with its description, or a fish-caught summary. Selections, timers and
 * the lure list live in static fields set outside drawGUI, which only reads them each frame.
 * drawTextBackgroundShadow supplies the hatched box behind panel text.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends ScreenLayout implements ControlHandler {
	public static GameLogic game;
	public static BitmapFont fontGame;
	public static BitmapFont speechFont = null;
	public static ImageSequence gfxGameMenu;
	public static ImageSequence	gfxPauseMenu;	
	public static ImageSequence gfxLureIcons;
	
	public static TextLayout textGameInfo = new TextLayout();
	public static TextLayout[] textHiScoreColumns = new TextLayout[2];
	public static TextLayout textFishCaught = new TextLayout();
	public static TextLayout textLureDesc = new TextLayout();
	
	/**
	 * Pause sub-panel: 2 draws the sliding game menu, 3 the lure picker and 4 the fish-caught
	 * panel; 3 and 4 also hide the state prompts.
	 */
	private static int	pauseState = 0;
	/**
	 * Fixed-point 16.16 time into the pause menu animation; the slide is complete at 16384, which
	 * is 0.25.
	 */
	private static int	fpPauseTimer = 0;
	
	/**
	 * Highlighted game menu icon, counted upward from the bottom; a negative value draws no
	 * highlight.
	 */
	private static int gameIconSel = 0;
	private static int gameLureIconSel = 0;
	/**
	 * Frame indices into gfxLureIcons for the offered lures; only the first gameLureCount entries
	 * are drawn, so the count must stay within 5.
	 */
	private static int[] gameLureList = new int[5]; 
	private static int gameLureCount = 0;
	public static TextLayout textPauseInfo = new TextLayout();
	
	/**
	 * Blink phase for flashing prompts; drawGUI only reads it.
	 */
	private static boolean flashOn = false;
	
	public static int displayWidth, displayHeight;
	
	public static boolean showingArcadeHiScoreTable = false;	
	private boolean bStartedCastingPowerBar = false;

	
	/**
	 * Margins, in scaled pixels, between the softkey icons and the screen edges.
	 */
	static final int cBorderX = getScaledX(3);
	static final int cBorderY = getScaledX(3);
	
	 public void drawGUI(Graphics g) {
		 
		// Drawn first so every other overlay lands on top of the power bar.
		if (bStartedCastingPowerBar)
			drawCastingPowerBar(g);			

    	boolean hideInfoText = false;
    	// These panels cover the middle of the screen, so the state prompts would clash with them.
    	if (pauseState == 3 || pauseState == 4) {
    		hideInfoText = true;
    	}
    	
    	if (isPaused())
    		hideInfoText = true;
    	
		
		switch (game.currentState) {
    	case 0:
    	case 9:
    	case 11:
    	case 12:
    		if (!hideInfoText) {
				textGameInfo.paint(g);
				drawPressFire(g, flashOn);
    		}    			
    		break;
    		
		case 1:
		case 2:
    		if (!hideInfoText)
    			textGameInfo.paint(g);
			break;			
			
		case 5:
			if (game.isPossibleToStrike() && !hideInfoText)
				drawCenteredText(g, fontGame, new StringBuffer().append("").append(MultiLingual.get(144)).append("").toString(), getScaledY(60));
			break;
			
		case 6:
			int fishOnY = getScaledY(60);
			boolean showReelText = true;
			if (!hideInfoText) {
				// Tension is compared in 16.16 fixed point; above 0.75 the warning and its
				// flashing hint replace the usual reel instructions.
				if (game.getFishFightTension() > FixedPoint.stringToFP("0.75")) {
					drawCenteredText(g, fontGame, new StringBuffer().append("").append(MultiLingual.get(143)).append("").toString(), fishOnY);
					drawCenteredText(g, fontGame, new StringBuffer().append("").append(MultiLingual.get(143)).append("").toString(), fishOnY);
	    			if (flashOn) {
	    				drawCenteredText(g, speechFont, new StringBuffer().append("").append(MultiLingual.get(151)).append("").toString(), fishOnY+getScaledY(32));
	    				drawCenteredText(g, speechFont, new StringBuffer().append("").append(MultiLingual.get(152)).append("").toString(), fishOnY+getScaledY(32)+speechFont.getFontHeight());	
	    		    }
	    			showReelText = false;
	    		}
				else if (game.fp_state_time<262144){
					if (flashOn) {
						drawCenteredText(g, fontGame, new StringBuffer().append("").append(MultiLingual.get(194)).append("").toString(), fishOnY);
					}	
				}
				
				if (showReelText) {
	    			drawCenteredText(g, speechFont, new StringBuffer().append("").append(MultiLingual.get(195)).append("").toString(), fishOnY+getScaledY(32));
	    			 drawCenteredText(g, speechFont, new StringBuffer().append("").append(MultiLingual.get(196)).append("").toString(), fishOnY+getScaledY(32)+speechFont.getFontHeight());	
	    		}
			}

			
			// Drawn even when prompts are hidden, so the fight meters stay visible while paused.
			drawFishFightGUI(g);
			break;
			
		case 8:
		case 13:
			if (!hideInfoText) {
				textGameInfo.paint(g);
				drawPressFire(g, flashOn);
			}
			break;
			
		case 10:
			if (!hideInfoText) {
				textGameInfo.paint(g);
					
				// Put the high score names over the top
				if (FrontEnd.gameType == 0) {
					if (showingArcadeHiScoreTable) {
						textHiScoreColumns[0].paint(g);
						textHiScoreColumns[1].paint(g);
					}
				}
												
				drawPressFire(g, flashOn);
			}
			break;			
		}
				
		
		drawTicker(g);
		drawGameTime(g);
		drawPlace(g);
    	
		
    	if (!isPaused()) {
    		if (this.areSoftkeysActive()) {
	    		// The pause icon sits bottom right with a double right margin; the game menu icon
	    		// is added bottom left only in state 1.
	    		int x = displayWidth - gfxPauseMenu.getRectWidth(0) - (cBorderX<<1);
	    		int y = displayHeight - gfxPauseMenu.getRectHeight(0) - cBorderY;
	    		gfxPauseMenu.drawImage(g, 0, x, y);

	    		if (game.currentState == 1) {
		    		x = cBorderX;
		    		y = displayHeight - gfxGameMenu.getRectHeight(0) - cBorderY;
		    		gfxGameMenu.drawImage(g, 0, x, y);
	    		}
    		}		
    	}
    	else {
    		if (pauseState == 2) {
    			// Each icon i targets a slot (icon height plus margin) times i+1 above the bottom
    			// and slides up to it from the lowest slot.
    			for (int i=gfxGameMenu.numFrames-1; i>=0; i--) {
    				int x = cBorderX;
    	    		int beginY = displayHeight - gfxGameMenu.getRectHeight(0) - cBorderY;		    		
    	    		int y = displayHeight - (gfxGameMenu.getRectHeight(0) + cBorderY)*(i+1);
    	    		// Maps the timer onto a 0..1 fixed-point fraction: fpPauseTimer 8192 gives t
    	    		// 32768, which places every icon halfway between the lowest slot and its own.
    	    		int t = (int)(((long)fpPauseTimer<<16)/16384L);		    		
    	    		int actualY = FixedPoint.linearInterpolate(t, beginY, y);

    				gfxGameMenu.drawImage(g, i, x, actualY);
    			}
    			
    			if (gameIconSel>=0) {
    				// The highlight waits for the slide to finish, because before that the icons
    				// are not yet at their slot positions.
    				if (fpPauseTimer>=16384) {
		    			int x = cBorderX;	    				    				
			    		int y = displayHeight - (gfxGameMenu.getRectHeight(0) + cBorderY)*(gameIconSel+1);
			    				    			
			    		GfxUtils.setColor(g, 0x0fffffff);
			    		g.drawRect(x-1, y-1, gfxGameMenu.getRectWidth(gameIconSel)+2, gfxGameMenu.getRectHeight(gameIconSel)+2);   		
		    		}		    				
    			}
    			
    			textPauseInfo.paint(g);
    		} else if (pauseState == 3) {
    			drawTextBackgroundShadow(g, textLureDesc);
    			textLureDesc.paint(g);
    			
    			int bottomBorder = getScaledY(12);
    		
    			int iconW = gfxLureIcons.getRectWidth(0);
    			int iconH = gfxLureIcons.getRectHeight(0);
    			int borderY = 2;
    			
    			// The strip covers every offered lure: three 20-pixel icons give 3*22 = 66 pixels
    			// of hatched background.
    			int stripHeight = (iconH+borderY) * gameLureCount;
    			
    			GfxUtils.drawCrossHatch(g, 0, cBorderX, (displayHeight - (stripHeight + bottomBorder)), iconW, stripHeight);
    			
    			// Reset the clip left by the image drawing
    			if (ImageSequence.clipSet) {
    				g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
    				// Cleared so the reset is not repeated until an image sets a clip again.
    				ImageSequence.clipSet = false;
    			}
    			
    			for (int i=0; i<gameLureCount; i++) {
		    		int x = cBorderX;
		    		int beginY = displayHeight - iconH - borderY;		    		
		    		// Lure i sits i+1 slots above the bottom border, so index 0 is lowest and the
		    		// list grows upward over the hatched strip.
		    		int y = displayHeight - bottomBorder - (iconH+borderY)*(i+1);
		    		
		    		// A black fill before the icon and a white outline after it mark
		    		// gameLureIconSel.
		    		if (i==gameLureIconSel) {
		    			g.setColor(0);
		    			g.fillRect(x, y, iconW, iconH);
		    		}		    		
		    		
		    		gfxLureIcons.drawImage(g, gameLureList[i], x, y);
		    		
		    		if (i==gameLureIconSel) {
		    			g.setColor(0xffffff);
		    			g.drawRect(x-1, y-1, iconW+2, iconH+1);		    			
		    		}
    			}
    			
    			// Centre button
  	    		int bar_y0 = FrontEnd.instance.iconMenuBar.clipRect.y0;
  	    		((ScreenStack)FrontEnd.instance).drawButton(g, 1, new StringBuffer().append("").append(MultiLingual.get(93)).append("").toString(), bar_y0, ScreenStack.menuButtonHeight, 0, 2);	
    		} else if (pauseState == 4) {
    			drawTextBackgroundShadow(g, textFishCaught);
    			textFishCaught.paint(g);
    			
    			// Continue button
  	    		int bar_y0 = FrontEnd.instance.iconMenuBar.clipRect.y0;
  	    		((ScreenStack)FrontEnd.instance).drawButton(g, 1, new StringBuffer().append("").append(MultiLingual.get(93)).append("").toString(), bar_y0, ScreenStack.menuButtonHeight, 0, 2);	
    		}
    	}    	    	
	}
	 
	 /**
	  * Takes the text's on-screen box as its document rectangle shifted by its clip origin. It
	  * grows the box by 8 scaled pixels on each side, clamps the corner to 0 and the size to the
	  * display, then draws a crosshatch with a white border. At a scale of 1, a 100x40 box at
	  * (20,30) becomes 116x56 at (12,22).
	  */
	 public void drawTextBackgroundShadow(Graphics g, TextLayout text) {
    		// Draw the rectangle on screen to where the text is to go
    		int x0 = text.rectDocument.x0 + text.clipRect.x0;
    		int y0 = text.rectDocument.y0 + text.clipRect.y0;
    		int w = text.rectDocument.w;
    		int h = text.rectDocument.h;
    		x0 -= getScaledX(8);
    		// Only the corner is pinned to the screen here; the width and height are limited
    		// separately below.
    		if (x0 < 0)
    			x0 = 0;
    		y0 -= getScaledY(8);
    		if (y0 < 0)
    			y0 = 0;
    		w += getScaledX(16);
    		if (w > displayWidth)
    			w = displayWidth;
    		h += getScaledY(16);
    		if (h > displayHeight)
    			h = displayHeight;

			GfxUtils.drawCrossHatch(g, 0, x0, y0, w, h);
			// The hatch drawing can leave a clip set, which would cut off the border drawn next.
			if (ImageSequence.clipSet) {
				g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
				ImageSequence.clipSet = false;
			}
			
			g.setColor(0xffffff);
			g.drawRect(x0, y0, w, h);
	 }
}
