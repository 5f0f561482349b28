package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScreenUtil;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.event.Listener;
import com.dorbeno.j2me.lib.ui.screen.Font;
import com.dorbeno.j2me.lib.ui.screen.Screen;

public class GameScreen extends Screen implements Listener {

	private int elapsedTime = 0;
	public boolean busy = false;
	private boolean inConfirmationBar = false;
	private static Rect barZone = new Rect(0, 0, 0, 0);
	public static String[] playerNames = null;
	public static String[] playerNames2 = null;
	private static String[] nicknames = null;
	public static int[] playerIndices = new int[4];
	private static Sprite progressBar;
	private static Sprite backdrop;
	private static Sprite emblem;
	private static Sprite banner;

	private void paintMatchBeginSubstage0(Graphics g) {
		showMessage(new StringBuffer().append("").append(Strings.get(123)).append("").toString());
		drawScroll(g, 1);
		// elapsedTime is 16.16 fixed point. The bar waits until 3.0 and fills over the next 1.0,
		// so 3.5 with 9 frames shows frame 4.
		if(elapsedTime >= 196608) {
			int barWidth;
			if((barWidth = elapsedTime - 196608) > 65536) {
				barWidth = 65536;
			}

			// 16.16 fixed-point multiply of the progress by the last frame index
			int lastFrame = progressBar.frameCount - 1;
			int lastFrameFixed = lastFrame < 0 ? -(-lastFrame << 16) : lastFrame << 16;
			int scaled = ((barWidth ^ lastFrameFixed) & 0x8000000) != 0
					? -(int)((long)-barWidth * lastFrameFixed >> 16)
					: (int)((long)barWidth * lastFrameFixed >> 16);
			int frame = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
			if(frame > progressBar.frameCount - 1) {
				frame = progressBar.frameCount - 1;
			}

			if(!busy) {
				drawTiled(g, progressBar, frame, 0, 0, ScreenUtil.width, ScreenUtil.height);
			}
		}

	}

	private void paintMatchBeginSubstage1(Graphics g) {
		if(!busy) {
			drawMovingBar(g, backdrop, 0, 16384);
			drawMovingBar(g, backdrop, 65536, 16384);
			drawMovingBar(g, backdrop, 131072, 16384);
			drawMovingBar(g, backdrop, 196608, 16384);
			drawMovingBar(g, banner, 218453, 16384);
			drawMovingBar(g, emblem, 251221, 16384);
			drawMovingBar(g, backdrop, 267605, 16384);
		}

		// The extra 2 pixels keep integer division from leaving a gap: 320 high gives 22 per line,
		// 352 for all 16.
		int lineHeight = ScreenUtil.height / 16 + 2;
		int p;
		// All 16 lines are revealed by elapsed 3.0.
		if((p = (int)(((long)elapsedTime << 16) / 196608L)) > 65536) {
			p = 65536;
		}

		int ratio = currentRatio();
		int wipeOffset = ScreenUtil.scaleX(40) < 0 ? -(-ScreenUtil.scaleX(40) << 16)
				: ScreenUtil.scaleX(40) << 16;
		// 16 lines in 16.16 fixed point; the last visible line is only partly revealed
		int totalLines = ((p ^ 0x100000) & 0x8000000) != 0 ? -(int)(-p * 1048576L >> 16) : (int)(p * 1048576L >> 16);
		int lineCount = totalLines < 0 ? -(-totalLines >> 16) : totalLines >> 16;
		// Fractional part of totalLines, 0 to 65535. It sets the width of the last drawn line, so
		// 8.5 lines on a 240-wide screen give that line a 120-pixel wipe.
		int remainder = totalLines - (lineCount < 0 ? -(-lineCount << 16) : lineCount << 16);
		for(int y = 0; y < lineCount; y++) {
			ScreenUtil.setClip(0, y * lineHeight, ScreenUtil.width, lineHeight);
			int wipeWidth;
			if(y == lineCount - 1) {
				int widthFixed = ScreenUtil.width < 0 ? -(-ScreenUtil.width << 16) : ScreenUtil.width << 16;
				int scaledWidth = ((remainder ^ widthFixed) & 0x8000000) != 0
						? -(int)((long)-remainder * widthFixed >> 16)
						: (int)((long)remainder * widthFixed >> 16);
				wipeWidth = scaledWidth < 0 ? -(-scaledWidth >> 16) : scaledWidth >> 16;
			} else {
				wipeWidth = ScreenUtil.width;
			}

			int shift = ((ratio ^ wipeOffset) & 0x8000000) != 0
					? -(int)((long)-ratio * wipeOffset >> 16)
					: (int)((long)ratio * wipeOffset >> 16);
			// The x offset is the revealed width plus the ratio-scaled shift minus the screen
			// width, so the cell sits left of the screen by the unrevealed part.
			drawBoardCell(g, 0, 1, wipeWidth + (shift < 0 ? -(-shift >> 16) : shift >> 16) - ScreenUtil.width, ScreenUtil.height, 0, false, 0);
			ScreenUtil.resetClip();
		}

		// Each label slides in over 0.125.
		if((p = (int)(((long)elapsedTime << 16) / 8192L)) > 65536) {
			p = 65536;
		}

		// Each label slides in from the left edge to the screen centre
		int offset = -Font.mainFont.stringWidth(playerNames[playerIndices[0]]);
		int start = ScreenUtil.width / 2;
		int distanceFixed = start - offset < 0 ? -(-(start - offset) << 16) : start - offset << 16;
		int slide = ((p ^ distanceFixed) & 0x8000000) != 0
				? -(int)((long)-p * distanceFixed >> 16)
				: (int)((long)p * distanceFixed >> 16);
		int firstX = offset + (slide < 0 ? -(-slide >> 16) : slide >> 16);
		int firstY = ScreenUtil.scaleY(80) - Font.mainFont.getHeight();
		int secondY = ScreenUtil.scaleY(80);
		int thirdY = ScreenUtil.scaleY(80) + Font.mainFont.getHeight();
		drawLabel(g, Font.mainFont, playerNames[playerIndices[0]], firstX, firstY, false, 0);

		// The second label starts at 1.0 and the third at 2.0. Clamping p to 0 before then keeps
		// each label fully off the left edge.
		p = (int)(((long)(elapsedTime - 65536) << 16) / 8192L);
		p = p < 0 ? 0 : p > 65536 ? 65536 : p;
		String temp = new StringBuffer().append("'").append(nicknames[playerIndices[0]]).append("'").toString();
		offset = -Font.mainFont.stringWidth(temp);
		start = ScreenUtil.width / 2;
		distanceFixed = start - offset < 0 ? -(-(start - offset) << 16) : start - offset << 16;
		slide = ((p ^ distanceFixed) & 0x8000000) != 0
				? -(int)((long)-p * distanceFixed >> 16)
				: (int)((long)p * distanceFixed >> 16);
		drawLabel(g, Font.mainFont, temp, offset + (slide < 0 ? -(-slide >> 16) : slide >> 16), secondY, false, 0);

		p = (int)(((long)(elapsedTime - 131072) << 16) / 8192L);
		p = p < 0 ? 0 : p > 65536 ? 65536 : p;
		offset = -Font.mainFont.stringWidth(playerNames2[playerIndices[0]]);
		start = ScreenUtil.width / 2;
		distanceFixed = start - offset < 0 ? -(-(start - offset) << 16) : start - offset << 16;
		slide = ((p ^ distanceFixed) & 0x8000000) != 0
				? -(int)((long)-p * distanceFixed >> 16)
				: (int)((long)p * distanceFixed >> 16);
		drawLabel(g, Font.mainFont, playerNames2[playerIndices[0]], offset + (slide < 0 ? -(-slide >> 16) : slide >> 16), thirdY, false, 0);
	}

}
