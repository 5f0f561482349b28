package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dorbeno.j2me.lib.geom.Rect;
import com.dorbeno.j2me.lib.gfx.Colors;
import com.dorbeno.j2me.lib.gfx.ScreenMetrics;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.ui.control.Control;
import com.dorbeno.j2me.lib.ui.control.ControlListener;
import com.dorbeno.j2me.lib.ui.view.View;
import com.dorbeno.j2me.lib.ui.view.ViewLayer;

public class GameScreen extends View implements ControlListener {
	
	public static FishSwarm gameState;
	
	private static Sprite energyGaugeImage;
	private static Sprite tensionGaugeImage;
	private static Sprite barFrame;
	private static Sprite fishSprite;
	private static Sprite middleSprite;
	public static Sprite cursorSprite; 
	private static Sprite bubbleImage;
	private static Sprite headerSprite;
	private static Sprite cpuHighSprite;
	
	private static ViewLayer bulletBuffer = new ViewLayer();
	
	private static Control dialogView = new Control(true);
	
	// 16.16 fixed-point scroll position of the parallax layers
	private static int scrollOffset;
	private static int panelWidth;
	public static int panelBottom;
	
	private int screenState = -1;
	private Image[] backgroundImages = new Image[5];
	private Image[] blinkImages = new Image[2];
	private int backgroundScroll;
	private int blinkCounter;
	private final int segmentHeight;
	private final Rect gaugeRect;
	private static int sideMargin;
	
	public void drawBackground(Graphics graphics) {
		// The near layer's height and width are read below, so drawing stops and the view is
		// cleared if it is not loaded.
		if(backgroundImages[2] == null){
			removeAll();
			return;
		}
		if ((!isGoing()) && (backgroundImages[0] != null)) {
			this.backgroundScroll += FixedMath.parse("0.2");
			Image localImage = backgroundImages[0];
			int wrapWidth = (localImage.getWidth() << 1) - 1;
			// The scroll resets once it passes twice the tile width minus one. Positions here are
			// in doubled units and are halved when drawn.
			if (this.backgroundScroll > (wrapWidth < 0 ? -(-wrapWidth << 16) : wrapWidth << 16)) {
				this.backgroundScroll = 0;
			}
		}
		int i1 = -this.backgroundScroll < 0 ? -(this.backgroundScroll >> 16) : -this.backgroundScroll >> 16;
		int i2 = 0;
		// If the whole scroll position is odd, every tile that frame uses the second image,
		// provided it is loaded.
		if ((i1 & 0x1) != 0){
			if(backgroundImages[1] != null){
				i2 = 1;
			}
		}
		if(backgroundImages[0] != null) {
			for (int i3 = i1; i3 < ScreenMetrics.width << 1; i3 += (backgroundImages[0].getWidth() << 1) - 1) {
				if (i2 != 0) {
					graphics.drawImage(backgroundImages[1], i3 / 2, 0, 20);
				} else {
					graphics.drawImage(backgroundImages[0], i3 / 2, 0, 20);
				}
			}
		}
		int i3 = 0 + backgroundImages[2].getHeight();
		// far layer: scroll position scaled by how much wider the image is than the screen
		int farSpan = backgroundImages[3].getWidth() - ScreenMetrics.width;
		int farSpanFixed = farSpan < 0 ? -(-farSpan << 16) : farSpan << 16;
		int farOffset = ((scrollOffset ^ farSpanFixed) & 0x8000000) != 0
				? -(int) ((long) -scrollOffset * farSpanFixed >> 16)
				: (int) ((long) scrollOffset * farSpanFixed >> 16);
		int i4 = farOffset < 0 ? -(-farOffset >> 16) : farOffset >> 16;
		graphics.drawImage(backgroundImages[3], -i4, i3, 20);
		// near layer
		int nearSpan = backgroundImages[2].getWidth() - ScreenMetrics.width;
		int nearSpanFixed = nearSpan < 0 ? -(-nearSpan << 16) : nearSpan << 16;
		int nearOffset = ((scrollOffset ^ nearSpanFixed) & 0x8000000) != 0
				? -(int) ((long) -scrollOffset * nearSpanFixed >> 16)
				: (int) ((long) scrollOffset * nearSpanFixed >> 16);
		int i5 = -(nearOffset < 0 ? -(-nearOffset >> 16) : nearOffset >> 16);
		graphics.drawImage(backgroundImages[2], i5, 0, 20);
		if (screenState == 0) {
			int i6 = ScreenMetrics.scaleX(86);
			// The counter runs from 0 to 10, an 11-frame cycle: frames 0-2 show the first blink
			// image, 3-5 the second, and 6-10 show neither.
			if (blinkCounter > 9) {
				blinkCounter = 0;} else {
				blinkCounter += 1;
			}
			if ((blinkCounter >= 0) && (this.blinkCounter < 3)) {
				// The blink images are placed relative to the near layer's x, so they scroll with
				// it.
				graphics.drawImage(blinkImages[0], i5 + i6, 0, 20);
			} else {
				if ((blinkCounter >= 3) && (this.blinkCounter < 6)) {
					graphics.drawImage(blinkImages[1], i5 + i6, 0, 20);
				}
			}
		}
	}
	
	private void drawGauge(Graphics graphics, Sprite gauge, int hiddenX, int shownX, int value, boolean hot) {
		// The gauge slides between its hidden and shown x as the panel slides in.
		this.gaugeRect.x = (short) FixedMath.interpolate(FishSwarm.panelSlide, hiddenX, shownX);
		// Leaves room for the 3-pixel frame columns drawn on each side.
		this.gaugeRect.width = (short) (gauge.getFrameWidth(0) - 6);
		Rect rect = this.gaugeRect;
		if (Sprite.clipDirty) {
			graphics.setClip(0, 0, ScreenMetrics.width << 1, ScreenMetrics.height << 1);
			Sprite.clipDirty = false;
		}
		// frame around the bar
		Colors.setColor(graphics, 0);
		graphics.fillRect(rect.x - 3, rect.y, 3, rect.height);
		graphics.fillRect(rect.x + rect.width, rect.y, 3, rect.height);
		Colors.setColor(graphics, 8618883);
		graphics.drawLine(rect.x - 2, rect.y, rect.x - 2, rect.y + rect.height);
		graphics.drawLine(rect.x + rect.width + 1, rect.y, rect.x + rect.width + 1, rect.y + rect.height);
		gauge.drawFrame(graphics, 0, rect.x - 3, rect.y - gauge.getFrameHeight(0));
		gauge.drawFrame(graphics, 1, rect.x - 3, rect.y + rect.height);
		// The frame sprites drawn just above can mark the clip dirty, so it is reset again before
		// the segments are drawn.
		if (Sprite.clipDirty) {
			graphics.setClip(0, 0, ScreenMetrics.width << 1, ScreenMetrics.height << 1);
			Sprite.clipDirty = false;
		}
		int i1 = 10;
		// number of lit segments, from the 16.16 fixed-point value
		int rounded;
		// The value is scaled to tenths and rounded by half a unit before truncating, so each lit
		// segment stands for 0.1 of the 16.16 value. Small values round to zero lit segments.
		if ((rounded = value * 10) < 32768) {
			rounded -= 32768;
		} else {
			rounded += 32768;
		}
		int whole = (rounded < 0 ? -(-rounded & ~0xffff) : rounded & ~0xffff) / 10;
		// Adding 64 makes up for the truncation in the divide by 10: for 0.7 (45875), rounding
		// gives 7.0, /10 gives 45875, *10 gives 458750, and +64 gives 458814, which shifts down to
		// 7 instead of 6.
		int level = whole * 10 + 64;
		int i8 = level < 0 ? -(-level >> 16) : level >> 16;
		if (i8 < 0) {
			i8 = 0;
		} else if (i8 > 10) {
			i8 = 10;
		}
		int i9 = 707;
		int i10 = 49980;
		int i11 = 16744448;
		int i12 = 16776960;
		int i13 = 11645184;
		int i14 = 11206656;
		int i15 = 16711680;
		int i16 = 0;
		while (i16 < i1) {
			// position of the segment as a 16.16 fraction (589824 is 9 << 16)
			int i17 = (int) (((long) (i16 < 0 ? -(-i16 << 16) : i16 << 16) << 16) / 589824L);
			int i18;
			int i19;
			if (i16 < i8) {
				if (hot) {
					i18 = Colors.blend(i17, i13, i14);
					if (i17 < 32768) {
						i19 = Colors.blend((i17 << 1), i12, i11);
					} else {
						i19 = Colors.blend((i17 << 1) - 65536, i11, i15);
					}
				} else {
					i18 = Colors.blend(i17, i9, i10);
					if (i17 < 32768) {
						i19 = Colors.blend((i17 << 1), 4337151, 3014653);
					} else {
						i19 = Colors.blend((i17 << 1), 3014504, 3014653);
					}
				}
			} else {
				i19 = 4144959;
				i18 = 2039583;
			}
			Colors.setColor(graphics, i18);
			// Segment 0 is drawn at the bottom, so lit segments fill upward.
			graphics.drawRect(gaugeRect.x, gaugeRect.y + (i1 - i16 - 1) * segmentHeight, gaugeRect.width - 1, segmentHeight);
			Colors.setColor(graphics, i19);
			graphics.fillRect(gaugeRect.x + 1, gaugeRect.y + (i1 - i16 - 1) * segmentHeight + 1, gaugeRect.width - 2, segmentHeight - 1);
			i16++;
		}
	}
	
	private void drawBattleInfo(Graphics graphics) {
		int i1 = sideMargin;
		int i2 = (gaugeRect.y - barFrame.getFrameHeight(0));
		int i3 = i2 - ScreenMetrics.scaleY(16);
		barFrame.drawFrame(graphics, 0, i1, i3);

		i1 += (barFrame.getFrameWidth(0) - energyGaugeImage.getFrameWidth(0)) / 2;
		// The +3 skips the left frame column so the bar sits centred in the bar frame.
		drawGauge(graphics, energyGaugeImage, -ScreenMetrics.scaleX(20), i1 + 3, gameState.getEnergy(), false);

		i1 = panelWidth - sideMargin - barFrame.getFrameWidth(1);
		barFrame.drawFrame(graphics, 1, i1, i3);

		i1 += (barFrame.getFrameWidth(1) - tensionGaugeImage.getFrameWidth(0)) / 2;
		int tension = gameState.getTension();
		drawGauge(graphics, tensionGaugeImage, panelWidth + ScreenMetrics.scaleX(20), i1 + 3, tension, true);

		int imgHeight;
		imgHeight = 0;
		if (backgroundImages[4] != null) {
			imgHeight = backgroundImages[4].getHeight();
		}

		if(gameState.getEnergy() > 0) {
			int imcIndex = (gameState.frameTime < 0 ? -(-gameState.frameTime >> 16) : gameState.frameTime >> 16);
			// The whole part of the 16.16 frame time is clamped to the cursor sprite's frame
			// count, and that index is also used for the other two sprites.
			imcIndex = (imcIndex < 0 ? 0 : (imcIndex > cursorSprite.frameCount - 1 ? cursorSprite.frameCount - 1 : imcIndex));
			// A direction other than 0, 1 or 2 draws no sprite.
			if(gameState.direction == 0){
				cursorSprite.drawFrame(graphics, imcIndex, (panelWidth >> 1) - (cursorSprite.getFrameWidth(0) >> 1), 
						(panelBottom - (imgHeight + cursorSprite.getFrameHeight(0))));
			} else if(gameState.direction == 1){
				middleSprite.drawFrame(graphics, imcIndex, (panelWidth >> 1) - (middleSprite.getFrameWidth(0) >> 1) + middleSprite.getFrameWidth(0), 
						(panelBottom - (imgHeight + (middleSprite.getFrameHeight(0) << 1))));
			}
			else if(gameState.direction == 2){
				fishSprite.drawFrame(graphics, imcIndex, (panelWidth >> 1) - (fishSprite.getFrameWidth(0) >> 1) - fishSprite.getFrameWidth(0), 
						(panelBottom - (imgHeight + (fishSprite.getFrameHeight(0) << 1))));
			}
		}
	}



}
