package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.render.Projector;
import com.dorbeno.j2me.lib.render.Rasterizer;
import com.dorbeno.j2me.lib.render.Renderer;
import com.dorbeno.j2me.lib.render.VectorUtil;
import com.dorbeno.j2me.lib.render.Viewport;
import com.dorbeno.j2me.lib.res.Strings;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.Trig;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.event.WidgetListener;
import com.dorbeno.j2me.lib.ui.widget.TextPainter;

import javax.microedition.lcdui.Graphics;

/**
 * The game screen.
 */
public class GameScreen extends PoolGame implements WidgetListener {

	private int blinkPeriod = 500;

	/**
	 * The blinking flag.
	 */
	private static boolean blinkOn = false;

    private static byte[][] byteTable;

    private static int[][] constTable;

	private static int[] angleCache;

	private static int[] ballFlags;

	private static int[] accum3;
	
	/**
	 * The panel width.
	 */
	private static int panelWidth;

	/**
	 * The time since the shown item last changed.
	 */
	private static int angleCounter;

	/**
	 * The panel scroll offset.
	 */
	private static int scrollOffset;

	/**
	 * The last shown item.
	 */
	private static int lastHit;

	/**
	 * The label rectangle used when drawing the bar (to optimize memory allocation).
	 */
	private static VectorUtil cueRect;

	/**
	 * The cue ball trace points used for calculation (to optimize memory allocation).
	 */
	private static int[] lineStart;
	private static int[] lineEnd;
	private static int[] endPoint;

	/**
	 * The target ball trace points used for calculation (to optimize memory allocation).
	 */
	private static int[] anchorPoint;
	private static int[] anchorMid;
	private static int[] anchorEnd;

	/**
	 * The saved cue ball position and velocity.
	 */
	private static int[] angles;
	private static int[] powers;

 	/**
	 * The ball hit by the traced shot.
	 */
	private static int activeIndex;
	private static boolean cueActive;

	/**
	 * The cue ball trace length limit.
	 */
	private static int[] distanceLimit;

 	/**
	 * The target ball trace length base.
	 */
	private static int[] shotDirB;

	/**
	 * The circle point being projected.
	 */
	private static int[] pocketPos;
	
	/**
	 * The projected circle points.
	 */
	private static int[][] screenPoints;
	
	/**
	 * The header text.
	 */
	private static String fontName;

	/**
	 * The footer text.
	 */
	private static String footerText;

	/**
	 * The color to draw within the header.
	 */
	private static int headerColor;

	/**
	 * The color to draw within the footer.
	 */
	private static int footerColor;

	/**
	 * Whether the header text fades.
	 */
	private static boolean cameraEnabled;

	/**
	 * Whether the footer text fades.
	 */
	private static boolean autoAim;

	/**
	 * The text fade level.
	 */
	private static int cameraScale;

	/**
	 * Renders the sliding panel with the ball to play.
	 * @param g canvas.
	 */
	private void paintItemPanel(Graphics g) {
		// leave unless a shot is being played and the menu is not shown.
        if (engine.state == 0 || (engine.state >= 6 && engine.state != 10) || screenId == 6)
            return;

        BitmapFont font = TextPainter.panelFont;
	    int mask = BallSet.getBallMask();
		// A hit is marked as an error only while the state is between 2 and 4, a ball is hit, and
		// that ball's bit is not in the current shot mask.
		boolean error = engine.state >= 2 && engine.state <= 4 && activeIndex != -1 && (mask & 1 << activeIndex) == 0;
		int item1 = Trig.nextBit(mask, -1);
		if (BallSet.hasSelection && BallSet.selectedBall != -1)
			item1 = BallSet.selectedBall;
		if (!error)
			lastPocket = activeIndex;
        
		if (BallSet.mode != 0 && BallSet.mode != 2)
			return;
			
		int frameCount2 = ballSprites[0].frameCount << 2;
		int frameCount = frameCount2 / 7;

		short labelWidth = font.stringWidth("" + Strings.get(174));
		int itemY = 0;
		short ballWidth = ballSprites[0].width(frameCount);
		// the panel fits the label and the balls.
		panelWidth = labelWidth + (ballWidth << 1) + ballWidth * 22 / 10;

		// set the panel text.
		String panelText = "";
		if (BallSet.noShot)
			panelText = "" + Strings.get(171);
		else if (item1 != -1) {
			PoolGame.ballColorName(BallSet.ballIndexOf(item1));
			if (BallSet.canShoot())
				if (BallSet.isSpecial)
                    panelText = "" + Strings.get(169);
                else if (lastResult == 0)
                    panelText = PoolGame.ballColorName(BallSet.ballIndexOf(item1));
				else if (item1 == 8)
					panelText = item1 + " " + Strings.get(155);
                else if (BallSet.isWildcard(item1))
                    panelText = "" + Strings.get(164);
                else
                    panelText = "" + Strings.get(163);
			else if (lastResult == 2)
				panelText = item1 + " " + Strings.get(155);
			else
				panelText = "" + Strings.get(156);
		}
				
		int rhsSize;
        if ((rhsSize = font.stringWidth(panelText)) > panelWidth)
			panelWidth = rhsSize;

		// slide the panel in a while after the item changes.
		if (screenLayer == 0) {
			// A new ball to play or an error restarts the timer, which slides the panel out and
			// then back in.
			if (item1 != lastHit || error) {
				angleCounter = 0;
				lastHit = item1;
			}
			// After 0x70000 of elapsed time (7.0 in 16.16) the panel slides in at twice its width
			// per unit of frame time; before that it slides out. The offset is then clamped to 0
			// through panelWidth in 16.16.
			if ((angleCounter += Application.frameTime) > 0x70000 && scrollOffset < panelWidth << 16)
				scrollOffset += panelWidth * Application.frameTime << 1;
			if (angleCounter < 0x70000 && scrollOffset > 0)
				scrollOffset -= panelWidth * Application.frameTime << 1;
			scrollOffset = scrollOffset < 0 ? 0 : scrollOffset > panelWidth << 16 ? panelWidth << 16 : scrollOffset;
		}
		int minX = scrollOffset < 0 ? -(-scrollOffset >> 16) : scrollOffset >> 16;
		
		// the second ball shown beside the first one.
		int item1b = lastResult == 2 ? Trig.nextBit(BallSet.pairMask, item1) : -1;

		// draw the balls.
		int itemHtStage = font.height();
		int textX1 = PoolGame.shotType - ballWidth;
		if (item1b != -1)
			textX1 = PoolGame.shotType - ballWidth * 22 / 10;
		int poolIndex = PoolGame.shotType - ballWidth;
		if (item1 != -1) {
			int ballStage = BallSet.ballIndexOf(item1);
			// pick a ball from the state time.
			int diamond = (int) (((long) engine.stateTime << 16) / 32768L);
			if (BallSet.isSpecial) {
				if (lastResult == 0)
					item1 = ((diamond < 0 ? -(-diamond >> 16) : diamond >> 16) % 2 == 0) ? 1 : 9;
				else
					item1 = (diamond < 0 ? -(-diamond >> 16) : diamond >> 16) % 14 + 1;
				// The shown index skips 8, so the special cycle covers 1 to 7 and 9 to 15.
				if (lastResult != 0 && item1 >= 8)
					item1++;
				ballStage = BallSet.ballIndexOf(item1);
			} else if (lastResult == 1) {
				// Picks the (digit + 1)-th set bit of the mask, cycling through all legal balls
				// over time.
				int digit = (diamond < 0 ? -(-diamond >> 16) : diamond >> 16) % Trig.bitCount(mask);
				int item2b = -1;
				for (int i = 0; i <= digit; i++)
					item2b = Trig.nextBit(mask, item2b);
				item1 = item2b;
				ballStage = BallSet.ballIndexOf(item1);
			}
			if (font.height() > ballSprites[ballStage].height(frameCount))
				itemY = (font.height() - ballSprites[ballStage].height(frameCount) >> 1) + 1;
			ballSprites[ballStage].draw(g, frameCount, minX + textX1, itemY);
			// Draw the ball colour pattern.
			if (BallSet.isWildcard(item1)) {
				int j;
				// Wildcard pattern frame cycles through 8 steps at sixteen times the state-time
				// rate.
				int frameMask = ((j = (int) (((long) engine.stateTime << 16) / 4096L)) < 0 ? -(-j >> 16) : j >> 16) % 8;
				
				int frameNumber = packFrameIndex(0, frameMask);
				int frameFlags2 = getMirrorFlags(0, frameMask);
				int frameLimit2 = frameNumber < 0 ? 0 : frameNumber > patternSprites[frameCount].frameCount - 1 ? patternSprites[frameCount].frameCount - 1 : frameNumber;
				if (showDrawer || showOverlay) {
					// show the first frame unanimated.
					frameLimit2 = 0;
					frameFlags2 = 0;
				}
				patternSprites[frameCount].drawTransformed(g, frameLimit2, minX + textX1, itemY, frameFlags2);
			}
			if (item1b != -1) {
				int ballStage2 = BallSet.ballIndexOf(item1b);
				ballSprites[ballStage2].draw(g, frameCount, minX + poolIndex, itemY);
				// Draw the ball colour pattern.
				if (BallSet.isWildcard(item1b))
					patternSprites[frameCount].draw(g, 0, minX + poolIndex, itemY);
			}
		}
		// draw the panel texts and the error mark.
		font.drawString(g, "" + Strings.get(174), minX + textX1 - labelWidth,
            0, renderer);
		short textWidth = font.stringWidth(panelText);
		font.drawString(g, panelText, minX + PoolGame.shotType - textWidth, itemHtStage, renderer);
		if (blinkOn && item1 != -1 && error)
			font.drawString(g, "!", minX + textX1 + (ballWidth >> 1)
        	- (font.stringWidth("!") >> 1), 0, renderer);
	}

	/**
	 * Renders the title bar and header text.
	 * @param gc the graphics context to render to.
	 */
	private void paintTitleAndButtons(Graphics gc) {
		short height = MainMenuScreen.barImage.height(0);
		int oldY = timeElapsed - height;

		// the bar background.
		MainMenuScreen.barImage.draw(gc, 0, 0, oldY);
		oldY -= height;

        if (turnEnded) {
			cameraScale = 0;
	        if (menuScreen != gameScreen || gameScreen.getSelected() != soundButton)
    	        TextPainter.drawBarText(gc, 0, fontName, oldY, height,
    	      		0, headerColor);
			TextPainter.drawBarText(gc, 1, footerText, oldY, height,
				0, footerColor);
		} else {
			cameraScale = 0x10000 - fadeProgress;
			if (engine.stateTime > 0x30000)
				if ((cameraScale = ((engine.stateTime - 0x30000) < 0 ? 0 : ((engine.stateTime - 0x30000) > 0x10000 ? 0x10000 : (engine.stateTime - 0x30000)))) == 0x10000) {
					cameraEnabled = false;
					autoAim = false;
				}
            if (fontName != null)
    			TextPainter.drawBarText(gc, 0, fontName, oldY, height,
    	    		cameraEnabled ? cameraScale : 0x10000,
                    headerColor);
			if (footerText != null)
				TextPainter.drawBarText(gc, 1, footerText, oldY, height,
					autoAim ? cameraScale : 0x10000,
					footerColor);
		}
		
        // draw the player labels.
    	BitmapFont font = TextPainter.barFont;
		int obj = font.height();
        int rid = (timeElapsed - MainMenuScreen.barImage.height(0)) +
            ((MainMenuScreen.barImage.height(0) - obj) / 2);
		// Draw the player name.
		int playerNum = BallSet.playerIndex;
		short alen = font.stringWidth(playerNames[playerNum]);
		short pix = (short) lookupFlag(5);
		cueRect.x = (short) pix;
		cueRect.y = (short) rid;
		cueRect.width = (short) alen;
		cueRect.height = (short) obj;
        TextPainter.barFont.drawString(gc, playerNames[playerNum], cueRect.x, cueRect.y, cueRect);
		// Draw the player score label.
		alen = font.stringWidth(scoreLabels[playerNum]);
		pix = (short) (lookupFlag(175) - (alen - lookupFlag(5)));
		cueRect.x = (short) pix;
		cueRect.y = (short) rid;
		cueRect.width = (short) alen;
		cueRect.height = (short) obj;
		if (!playerNames[playerNum].startsWith("" + Strings.get(204))) {
            TextPainter.barFont.drawString(gc, scoreLabels[playerNum], cueRect.x, cueRect.y, cueRect);
		}
		// Draw the total score.
		if (BallSet.mode != 2) {
			alen = font.stringWidth(scoreText);
			pix = (short) (lookupFlag(235) - (alen - lookupFlag(5)));
			cueRect.x = (short) pix;
			cueRect.y = (short) rid;
			cueRect.width = (short) alen;
			cueRect.height = (short) obj;
			if (!playerNames[playerNum].startsWith("" + Strings.get(204))) {
        	    TextPainter.barFont.drawString(gc, scoreText, cueRect.x, cueRect.y, cueRect);
			}
		}
		
		// draw the frame panel.
		drawHud(gc);
	}
	
	/**
	 * Traces the aimed shot and stores the path points of the cue ball and of the ball it hits.
	 */
	private static void updateTrackPoints() {
        // Aim direction as a unit vector from sizeLimit: adding 0x400000 to the sine angle gives
        // the cosine.
        ballPositions[0] = -Trig.sin(sizeLimit << 8);
        ballPositions[1] = Trig.sin((sizeLimit << 8)
        	+ 0x400000);
        angles[0] = BallSet.positions[0][0];
        angles[1] = BallSet.positions[0][1];
        powers[0] = BallSet.velocities[0][0];
        powers[1] = BallSet.velocities[0][1];

        // The traces below move balls through the engine, so its state is saved here and restored
        // at the end; the cue ball position and velocity are also kept in angles and powers and
        // written back after the restore.
        engine.saveState();
	    int timeSlice = 15;
		boolean flag;
		if (!(flag = Viewport.isEnabled(15)))
			cueActive = true;
		engine.prepareShot(ballPositions, volumeLevel, offsetX, offsetY);
	// Stage 1: trace the cue ball.
	// The hit ball index.
	int targetIndex = engine.traceBall(0, flag);
	// Set the cue ball start point.
	lineStart[0] = BallSet.positions[0][0];
	lineStart[1] = BallSet.positions[0][1];
		if (!flag) {
			// get the maximum trace length.
			int v = distanceLimit[0];
			int result;
			while ((result = engine.traceBall(0, false)) == -3);
			// Set the cue ball new coordinates.
			lineEnd[0] = BallSet.positions[0][0] - lineStart[0];
			lineEnd[1] = BallSet.positions[0][1] - lineStart[1];
			// Scale the vector.
			int vectorLength; 
            if ((vectorLength = VectorUtil.length(lineEnd)) > v) {
				VectorUtil.normalize(lineEnd, lineEnd);
				// The scaled end is start plus unit direction times v in 16.16 fixed point; the
				// product is taken in long so the multiply cannot overflow before the shift.
				// Negative products are shifted as positive and negated so the result truncates
				// toward zero rather than toward minus infinity.
				lineEnd[0] = lineStart[0] + (((lineEnd[0] ^ v) & 0x8000000) != 0 ? -(int) ((long) -lineEnd[0] * v >> 16) : (int) ((long) lineEnd[0] * v >> 16));
				lineEnd[1] = lineStart[1] + (((lineEnd[1] ^ v) & 0x8000000) != 0 ? -(int) ((long) -lineEnd[1] * v >> 16) : (int) ((long) lineEnd[1] * v >> 16));
				endPoint[0] = lineEnd[0];
				endPoint[1] = lineEnd[1];
			} else {
				// If the trace hit a ball then set the target.
				if (result != -1 && targetIndex == -1)
					targetIndex = result;
				// Set the cue ball new coordinates.
				lineEnd[0] = BallSet.positions[0][0];
				lineEnd[1] = BallSet.positions[0][1];
				// Trace the cue ball on.
				while ((result = engine.traceBall(0, true)) == -3);
				// Set the cue ball new coordinates.
				endPoint[0] = BallSet.positions[0][0] - lineEnd[0];
				endPoint[1] = BallSet.positions[0][1] - lineEnd[1];
				// Scale the vector.
				if ((vectorLength = VectorUtil.length(endPoint)) < v / 2) {
					endPoint[0] = BallSet.positions[0][0];
					endPoint[1] = BallSet.positions[0][1];
				} else {
					VectorUtil.normalize(endPoint, endPoint);
					endPoint[0] = lineEnd[0] + (((endPoint[0] ^ v / 2) & 0x8000000) != 0 ? -(int) ((long) -endPoint[0] * (v / 2) >> 16) : (int) ((long) endPoint[0] * (v / 2) >> 16));
					endPoint[1] = lineEnd[1] + (((endPoint[1] ^ v / 2) & 0x8000000) != 0 ? -(int) ((long) -endPoint[1] * (v / 2) >> 16) : (int) ((long) endPoint[1] * (v / 2) >> 16));
				}
			}
	
	// Stage 2: trace the hit ball.
	if (targetIndex > 0) {
		anchorPoint[0] = BallSet.positions[targetIndex][0];
		anchorPoint[1] = BallSet.positions[targetIndex][1];
		// The trace limit shrinks with the distance from the cue ball.
		int r = Trig.sqrt((int) ((long) (angles[0] - anchorPoint[0]) * (angles[0] - anchorPoint[0]) >> 16)
			+ (int) ((long) (angles[1] - anchorPoint[1]) * (angles[1] - anchorPoint[1]) >> 16));
		int limit; 
		// The hit ball trace limit is shotDirB[0] minus that distance, held between 6.0 and 18.0
		// in 16.16 fixed point, so a far ball still gets a short trace and a near one is not
		// traced too far.
		if ((limit = shotDirB[0] - r) < 0x60000)
			limit = 0x60000;
		else
			if (limit > 0x120000)
				limit = 0x120000;
		int result2;
		while ((result2 = engine.traceBall(targetIndex, false)) == -3);
		// Set the ball 2 new coordinates.
		anchorMid[0] = BallSet.positions[targetIndex][0] - anchorPoint[0];
		anchorMid[1] = BallSet.positions[targetIndex][1] - anchorPoint[1];
		// Scale the vector.
		if ((r = VectorUtil.length(anchorMid)) > limit) {
			VectorUtil.normalize(anchorMid, anchorMid);
			anchorMid[0] = anchorPoint[0] + (((anchorMid[0] ^ limit) & 0x8000000) != 0 ? -(int) ((long) -anchorMid[0] * limit >> 16) : (int) ((long) anchorMid[0] * limit >> 16));
			anchorMid[1] = anchorPoint[1] + (((anchorMid[1] ^ limit) & 0x8000000) != 0 ? -(int) ((long) -anchorMid[1] * limit >> 16) : (int) ((long) anchorMid[1] * limit >> 16));
			// Set the ball 2 new coordinates.
			anchorEnd[0] = anchorMid[0];
			anchorEnd[1] = anchorMid[1];
		} else {
			// Set the ball 2 new coordinates.
			anchorMid[0] = BallSet.positions[targetIndex][0];
			anchorMid[1] = BallSet.positions[targetIndex][1];
			// Trace the ball 2 on.
			while ((result2 = engine.traceBall(targetIndex, true)) == -3);
			// Set the ball 2 new coordinates.
			anchorEnd[0] = BallSet.positions[targetIndex][0] - anchorMid[0];
			anchorEnd[1] = BallSet.positions[targetIndex][1] - anchorMid[1];
			// Calculate the scaled vector.
			if ((r = VectorUtil.length(anchorEnd)) < limit / 2) {
				anchorEnd[0] = BallSet.positions[targetIndex][0];
				anchorEnd[1] = BallSet.positions[targetIndex][1];
			} else {
				VectorUtil.normalize(anchorEnd, anchorEnd);
				anchorEnd[0] = anchorMid[0] + (((anchorEnd[0] ^ limit / 2) & 0x8000000) != 0 ? -(int) ((long) -anchorEnd[0] * (limit / 2) >> 16) : (int) ((long) anchorEnd[0] * (limit / 2) >> 16));
				anchorEnd[1] = anchorMid[1] + (((anchorEnd[1] ^ limit / 2) & 0x8000000) != 0 ? -(int) ((long) -anchorEnd[1] * (limit / 2) >> 16) : (int) ((long) anchorEnd[1] * (limit / 2) >> 16));
			}
		}
		// Put the ball 2 back.
		BallSet.positions[targetIndex][0] = anchorPoint[0];
		BallSet.positions[targetIndex][1] = anchorPoint[1];
	}

		} else {
			// With the trace disabled, every path point collapses onto the ball's current position
			// so the drawn path has zero length.
			if (targetIndex > 0) {
				anchorPoint[0] = BallSet.positions[targetIndex][0];
				anchorPoint[1] = BallSet.positions[targetIndex][1];
				anchorMid[0] = BallSet.positions[targetIndex][0];
				anchorMid[1] = BallSet.positions[targetIndex][1];
				anchorEnd[0] = BallSet.positions[targetIndex][0];
				anchorEnd[1] = BallSet.positions[targetIndex][1];
			}
			lineEnd[0] = lineStart[0];
			lineEnd[1] = lineStart[1];
			endPoint[0] = lineStart[0];
			endPoint[1] = lineStart[1];
		}
        engine.restoreState();
        BallSet.positions[0][0] = angles[0];
        BallSet.positions[0][1] = angles[1];
        BallSet.velocities[0][0] = powers[0];
        BallSet.velocities[0][1] = powers[1];
        // Index of the ball hit by the traced cue ball, or a non-positive value when none; the
        // panel uses it to flag a hit on a ball outside the shot mask.
        activeIndex = targetIndex;
	}

	/**
	 * Returns the first colour for the given index.
	 * @param index the index.
	 * @return the RGB colour.
	 */
	private static int primaryColor(int index) {
		switch (index) {
			case 0:
				return 14939352;
			default:
				return 15673344;
		}
	}

	/**
	 * Returns the second colour for the given index.
	 * @param index the index.
	 * @return the RGB colour.
	 */
	private static int secondaryColor(int index) {
		switch (index) {
			case 0:
				return 10272722;
			default:
				return 7827875;
		}
	}

	/**
	 * Draws a projected circle around a point.
	 * @param graphics the graphics context.
	 * @param x the centre x.
	 * @param y the centre y.
	 * @param z the centre z.
	 * @param radius the radius.
	 * @param color the line colour.
	 */
	private static void drawCircle(Graphics graphics, int x, int y, int z, int radius, int color) {
		// The clip is reset to the full viewport only when the rasterizer has marked it dirty.
		if (Rasterizer.clipDirty) {
			graphics.setClip(0, 0, Viewport.halfWidth << 1, Viewport.halfHeight << 1);
			Rasterizer.clipDirty = false;
		}
		Renderer.setColor(graphics, color);
		int current = 0;
		// 16 segments around the circle.
		for (int step = 0; step < 17; step++) {
			int sin = Trig.sin((step < 0 ? -(-step << 16) : step << 16) << 4);
			int cos = Trig.sin(((step < 0 ? -(-step << 16) : step << 16) << 4) + 4194304);
			pocketPos[0] = x + (((sin ^ radius) & 0x8000000) != 0 ? -(int) ((long) -sin * radius >> 16) : (int) ((long) sin * radius >> 16));
			pocketPos[1] = y + (((cos ^ radius) & 0x8000000) != 0 ? -(int) ((long) -cos * radius >> 16) : (int) ((long) cos * radius >> 16));
			pocketPos[2] = z;
			Projector.project(screenPoints[current], pocketPos);
			if (step > 0) {
				graphics.drawLine(screenPoints[current][0] < 0 ? -(-screenPoints[current][0] >> 16) : screenPoints[current][0] >> 16,
						screenPoints[current][1] < 0 ? -(-screenPoints[current][1] >> 16) : screenPoints[current][1] >> 16,
						screenPoints[1 - current][0] < 0 ? -(-screenPoints[1 - current][0] >> 16) : screenPoints[1 - current][0] >> 16,
						screenPoints[1 - current][1] < 0 ? -(-screenPoints[1 - current][1] >> 16) : screenPoints[1 - current][1] >> 16);
			}
			// The two screenPoints slots alternate, so each segment joins this projected point to
			// the previous one without allocating.
			current = 1 - current;
		}
	}

}
