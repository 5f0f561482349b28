/*
 * Draws the fishing game's backdrop and its gauge overlays every frame. drawBackground tiles a
 * slowly drifting sky, then the water and a facade, both scrolled by the shared fpScrollX fraction
 * of their spare width. drawPowerBar positions the single shared powerClipRect, frames it with
 * drawGauge and fills ten coloured segments from a 16.16 level. drawCastingPowerBar and
 * drawFishFightGUI pick positions and levels, and the fight GUI reads the static GameLogic for
 * energy, tension and arrow state. Layers and sequences must be loaded before any draw call.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends ScreenLayout implements ControlHandler
{
    /**
     * Shared game state; the fight GUI reads its energy, tension, arrow frame and fishFightDir.
     */
    public static GameLogic game;
    /**
     * Index use: 0 sky, 1 optional in-between sky frame, 2 facade, 3 water, 4 optional boat whose
     * height only lifts the arrows.
     */
    private Image []bgLayers = new Image[5];

	/**
	 * 16.16 value of 0.5, so the water and facade show the middle of their extra width.
	 */
	private static int fpScrollX = (0x00010000 >> 1);

	public static int displayWidth;
	public static int displayHeight;

    private int fpSkyScrollingOffset = 0;

    public void drawBackground(Graphics g)
    {
        if (!isPaused())
        {
            // The drift only advances while unpaused, so a paused frame redraws the same sky.
            fpSkyScrollingOffset += FixedPoint.stringToFP("0.2");
            int skyWidth = bgLayers[0].getWidth() * 2 - 1;
            // The wrap limit is the tile step converted to 16.16, because the offset is counted in
            // half pixels.
            if (fpSkyScrollingOffset > (skyWidth < 0 ? -(-skyWidth << 16) : skyWidth << 16))
                fpSkyScrollingOffset = 0;
        }
        // Negated and truncated toward zero to whole half-pixels, e.g. an offset of 3.0 gives -3.
        int skyOffset = -fpSkyScrollingOffset < 0 ? -(fpSkyScrollingOffset >> 16) : -fpSkyScrollingOffset >> 16;
        // Odd half-pixel offsets use the second sky frame when it exists, so the drift looks
        // smoother than whole pixels.
        boolean bUseInterpolatedSky = (skyOffset & 1) != 0 && bgLayers[1] != null;
        int skyBottom = 0;
        int y_offset = 0;
        // draw stretched background image for the sky:
        while (skyOffset < BaseScreen.displayWidth * 2)
        {
            // y_offset is the same on every pass; the sky is lifted by a scaled 40 pixels.
            y_offset = -(getScaledY(40));

            if (bUseInterpolatedSky)
                g.drawImage(bgLayers[1], skyOffset / 2, y_offset, Graphics.TOP | Graphics.LEFT);
            else
                g.drawImage(bgLayers[0], skyOffset / 2, y_offset, Graphics.TOP | Graphics.LEFT);

            // The step is the tile width in half pixels less one, matching the wrap limit above.
            skyOffset += bgLayers[0].getWidth() * 2 - 1;
        }
        // skyBottom stays 0, so the water and facade are placed from the top of the screen.
        int oceanTop = skyBottom;

        // ocean:
        int backgroundBottom = oceanTop + bgLayers[2].getHeight();

        // fixed-point product of the scroll fraction and the scrollable width, converted back to pixels
        int fpRange = bgLayers[3].getWidth() - BaseScreen.displayWidth;
        // Spare width in 16.16, e.g. a 400-pixel image on a 240-pixel display gives 160<<16.
        fpRange = fpRange < 0 ? -(-fpRange << 16) : fpRange << 16;
        // Multiplies in 64 bits before shifting back so the 16.16 product does not overflow; 0.5
        // times 160<<16 gives 80<<16.
        int fpScroll = ((fpScrollX ^ fpRange) & 0x8000000) != 0 ? -(int) ((long) -fpScrollX * fpRange >> 16) : (int) ((long) fpScrollX * fpRange >> 16);
        // Back to pixels and negated, so the image shifts left by 80 in the example.
        int scrollX = -(fpScroll < 0 ? -(-fpScroll >> 16) : fpScroll >> 16);
        y_offset = getScaledY(10);

        // The water gets the facade's bottom less a scaled 10 as its y, and isPaused() so its
        // animation can hold.
        gameEffects.DrawWaterWithInOutAnimation(g, bgLayers[3], scrollX, backgroundBottom - y_offset, 0, 0, FixedPoint.stringToFP("1.0"), FixedPoint.stringToFP("0.02"), isPaused());

        // draw the facade
        fpRange = bgLayers[2].getWidth() - BaseScreen.displayWidth;
        fpRange = fpRange < 0 ? -(-fpRange << 16) : fpRange << 16;
        fpScroll = ((fpScrollX ^ fpRange) & 0x8000000) != 0 ? -(int) ((long) -fpScrollX * fpRange >> 16) : (int) ((long) fpScrollX * fpRange >> 16);
        scrollX = -(fpScroll < 0 ? -(-fpScroll >> 16) : fpScroll >> 16);
        // Drawn after the water so the facade covers it.
        g.drawImage(bgLayers[2], (scrollX) ,0, Graphics.TOP | Graphics.LEFT);
    }

    public static GameEffects gameEffects;

    private final ClipRect powerClipRect;

    public static ImageSequence gfxGaugeEnergy;
    public static ImageSequence gfxGaugeTension;
    public static ImageSequence gfxGaugeIcons;

    public static ImageSequence gfxLeftArrow;
    public static ImageSequence gfxRightArrow;
    public static ImageSequence gfxDownArrow;

    private void drawGauge(Graphics g, ClipRect rect, ImageSequence bars)
    {
        // ImageSequence may leave a clip set; the clip is reset to twice the display size so the
        // frame fills are not cut off.
        if (ImageSequence.clipSet)
        {
            g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
            ImageSequence.clipSet = false;
        }
        GfxUtils.setColor(g, 0x000000);
        // Three-pixel black borders on both sides of the bar area, with grey lines one pixel
        // inside them.
        g.fillRect(rect.x0 - 3, rect.y0, 3, rect.h);
        g.fillRect(rect.x0 + rect.w, rect.y0, 3, rect.h);
        GfxUtils.setColor(g, 0x838383);
        g.drawLine(rect.x0 - 2, rect.y0, rect.x0 - 2, rect.y0 + rect.h);
        g.drawLine(rect.x0 + rect.w + 1, rect.y0, rect.x0 + rect.w + 1, rect.y0 + rect.h);

        // Frame 0 caps the top and frame 1 the bottom, aligned to the outer border.
        bars.drawImage(g, 0, rect.x0-3, rect.y0 - bars.getRectHeight(0));
        bars.drawImage(g, 1, rect.x0 - 3, rect.y0 + rect.h);
    }

    private int fCastingPowerVelocity = 0;
    /**
     * Segment height is a scaled 4 pixels, but never below 2.
     */
    private final int cPowerBarHeight = ((getScaledY(4) > 2) ? getScaledY(4) : 2);
    private final int cPowerLevels;

    private void drawPowerBar(Graphics g, ImageSequence bars, int hiddenX, int destX, int fpNorm, boolean altColours)
    {
        ClipRect powerClipRect = this.powerClipRect;
        // x slides from hiddenX to destX as transitionAmount grows, and only x0 and w are
        // rewritten on the shared rect.
        powerClipRect.x0 = (short)FixedPoint.linearInterpolate(GameLogic.transitionAmount, hiddenX, destX);
        // Inner width is the cap image width less the two 3-pixel borders.
        powerClipRect.w = ((short)(bars.getRectWidth(0) - 6));
        drawGauge(g, powerClipRect, bars);
        // drawGauge draws images that may set a clip again, so it is cleared before the segments.
        if (ImageSequence.clipSet)
        {
            g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
            ImageSequence.clipSet = false;
        }
        int tick = quantize(fpNorm, 10);
        tick = tick * 10 + 64;
        // The scaled level is turned into whole lit segments, rounding toward zero, then clamped
        // to 0..10.
        tick = tick < 0 ? -(-tick >> 16) : tick >> 16;
        tick = tick < 0 ? 0 : tick > 10 ? 10 : tick;
        for (int i = 0; i < 10; i++)
        {
            // fixed-point i / 9
            int pos = (int) (((long) (i << 16) << 16) / (9L << 16));
            int bg_col, fg_col;
            if (i < tick)
            {
                bg_col = (altColours) ? GfxUtils.lerpColour(pos, 0x101010, 0x404040) : GfxUtils.lerpColour(pos, 0x0002c3, 0x00c33c);
                // Alternate colours use a two-part ramp: the lower half goes yellow to orange and
                // the upper half orange to red, with pos doubled to cover each half.
                if (altColours)
                    fg_col = (pos < 0x00008000) ? GfxUtils.lerpColour(pos << 1, 0x00ffff00, 0x00ff8000) : GfxUtils.lerpColour((pos << 1) - 0x00010000, 0x00ff8000, 0x00ff0000);
                else
                    fg_col = (pos < 0x00008000) ? GfxUtils.lerpColour(pos << 1, 0x422dff, 0x2dfffd) : GfxUtils.lerpColour((pos << 1) - 0x00010000, 0x2dfffd, 0x2dff68);
            }
            else
            {
                // Unlit segments are plain dark grey.
                fg_col = 0x3f3f3f;
                bg_col = 0x1f1f1f;
            }
            GfxUtils.setColor(g, bg_col);
            // Segment i sits (9 - i) rows below y0, so i=0 is the bottom row and the bar fills
            // upward.
            g.drawRect(powerClipRect.x0, powerClipRect.y0 + (((10 - i) - 1) * cPowerBarHeight),  powerClipRect.w - 1, cPowerBarHeight);
            GfxUtils.setColor(g, fg_col);
            g.fillRect(powerClipRect.x0 + 1, powerClipRect.y0 + (((10 - i) - 1) * cPowerBarHeight) + 1, powerClipRect.w - 2, cPowerBarHeight - 1);
        }
    }

    public void drawCastingPowerBar(Graphics g)
    {
        int iconX = cBorderX;
        int iconY = powerClipRect.y0 - gfxGaugeIcons.getRectHeight(0) - getScaledY(10);

        // Centres the gauge under the icon's width.
        int gaugeX = iconX + (gfxGaugeIcons.getRectWidth(0) - gfxGaugeEnergy.getRectWidth(0)) / 2;
        // The same hidden and destination x means this bar never slides.
        drawPowerBar(g, gfxGaugeEnergy, gaugeX + 3, gaugeX + 3, fCastingPowerVelocity, false);
    }


    public void drawFishFightGUI(Graphics g)
    {
        int iconX = cBorderX;
        int iconY = powerClipRect.y0 - gfxGaugeIcons.getRectHeight(0) - 6 - getScaledY(10);

        gfxGaugeIcons.drawImage(g, 0,  iconX, iconY);
        int gaugeX = iconX + (gfxGaugeIcons.getRectWidth(0) - gfxGaugeEnergy.getRectWidth(0)) / 2;
        // Energy gauge slides in from a scaled 20 pixels off the left edge.
        drawPowerBar(g, gfxGaugeEnergy, -getScaledX(20), gaugeX + 3, game.getFishFightEnergy(), false);

        iconX = displayWidth - cBorderX - gfxGaugeIcons.getRectWidth(1);
        gfxGaugeIcons.drawImage(g, 1, iconX, iconY);
        gaugeX = iconX + (gfxGaugeIcons.getRectWidth(1) - gfxGaugeTension.getRectWidth(0)) / 2;

        int fRodTensionNormalised = game.getFishFightTension();
        // Tension gauge slides in from past the right edge and uses the alternate colours.
        drawPowerBar(g, gfxGaugeTension, displayWidth + getScaledX(20), gaugeX + 3, fRodTensionNormalised, true);

        int boatHeight = 0;
        if (bgLayers[4] != null)
            boatHeight = bgLayers[4].getHeight();
        if (game.getFishFightEnergy() > 0)
        {
            // 16.16 frame counter to a whole frame, clamped to the frames the arrow sequence has.
            int iCurrentFrame = (game.fpFishFightArrowFrame < 0) ? -(-game.fpFishFightArrowFrame >> 16) : game.fpFishFightArrowFrame >> 16;
            iCurrentFrame = (iCurrentFrame < 0) ? 0 : (iCurrentFrame > gfxDownArrow.numFrames - 1) ? gfxDownArrow.numFrames - 1 : iCurrentFrame;
            // Direction 0 shows a centred down arrow just above the boat; 1 and 2 place the right
            // or left arrow one width off centre and two heights above the boat.
            if (game.fishFightDir == 0)
                gfxDownArrow.drawImage(g, iCurrentFrame, (displayWidth >> 1) - (gfxDownArrow.getRectWidth(0) >> 1), displayHeight - (boatHeight + gfxDownArrow.getRectHeight(0)));
            else if (game.fishFightDir == 1)
                gfxRightArrow.drawImage(g, iCurrentFrame, (displayWidth >> 1) - (gfxRightArrow.getRectWidth(0) >> 1) + gfxRightArrow.getRectWidth(0), displayHeight - (boatHeight + (gfxRightArrow.getRectHeight(0) << 1)));
            else if (game.fishFightDir == 2)
                gfxLeftArrow.drawImage(g, iCurrentFrame, (displayWidth >> 1) - (gfxLeftArrow.getRectWidth(0) >> 1) - gfxLeftArrow.getRectWidth(0), displayHeight - (boatHeight + (gfxLeftArrow.getRectHeight(0) << 1)));
        }
    }

    /**
     * Scaled 3-pixel margin used to place the gauge icons against both side edges.
     */
    static final int cBorderX = getScaledX(3);
    static final int cBorderY = getScaledX(3);
}
