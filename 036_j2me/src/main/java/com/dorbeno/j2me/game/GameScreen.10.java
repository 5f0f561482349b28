package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.InputState;
import com.dorbeno.j2me.lib.sys.Application;

public class GameScreen extends InputState implements ControlListener {

	public int stage = -1;
	public int duration = 0;
	
	public boolean paused = false;
	public boolean backgroundLoaded = false;
	
	public static Rect dartsArea = new Rect(0, 0, 0, 0);
	
	public BaseDarts playerOne;
	public BaseDarts playerTwo;
		
	public static int lastTouchX;
	public static int lastTouchY;
	static boolean aimAdjusted = false, goingToAccuracy = false, aimLocked = false;
	static boolean busy = false;
	
	public final void pointerPressed(int x, int y) {

		if ((Application.paused) || (paused) || (busy))
			return;
		
		lastTouchX = x;
		lastTouchY = y;

		BaseDarts darts = null;

		// stage 4: second player's turn, stage 3: first player's turn
		if (stage == 4)
			darts = playerTwo;
		else if (stage == 3)
			darts = playerOne;

		// The stage test runs before darts.isBusy(), so darts, which is null outside stages 3 and
		// 4, is never dereferenced.
		if ((!backgroundLoaded) && ((stage == 4) || (stage == 3)) && (!darts.isBusy())) {
			if ((y > dartsArea.y) && (y < dartsArea.y + dartsArea.height)) { // are we touching darts area?

				if ((darts.state == 1) && (darts.throwPhase == 0)) { // still aiming

					if ((!aimLocked) && (!goingToAccuracy)) {
						if (x < dartsArea.x + dartsArea.width) { // if on the board
							aimLocked = true; // locked!

							int scaledX, scaledY, worldTouchX, worldTouchY, touchX, touchY, dx, dy;
						
							// fixed-point cursor * scale, then back to an integer
							scaledX = ((darts.cursorX ^ darts.scale) & 0x8000000) != 0
									? -(int) ((long) -darts.cursorX * darts.scale >> 16)
									: (int) ((long) darts.cursorX * darts.scale >> 16);
							scaledY = ((darts.cursorY ^ darts.scale) & 0x8000000) != 0
									? -(int) ((long) -darts.cursorY * darts.scale >> 16)
									: (int) ((long) darts.cursorY * darts.scale >> 16);
							// Shifting the magnitude truncates toward zero: -98304 (-1.5 in 16.16)
							// gives -1, where a plain >> 16 would give -2.
							worldTouchX = scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16;
							worldTouchY = scaledY < 0 ? -(-scaledY >> 16) : scaledY >> 16;

							// we want to aim the darts on the centre of the board surface (wherever they touched) but
							// adjust it by the centre of the player marker
								
							touchX = worldTouchX - (x - dartsArea.x - (dartsArea.width >> 1)); touchY = worldTouchY - (y - dartsArea.y - (dartsArea.height >> 1));
							
							// Back to 16.16, then (dx << 16) / scale undoes the earlier multiply:
							// with scale 0x20000 (2.0), touchX 10 gives target 5 << 16. scale must
							// be non-zero or the division throws ArithmeticException.
							dx = touchX < 0 ? -(-touchX << 16) : touchX << 16;
							dy = touchY < 0 ? -(-touchY << 16) : touchY << 16;
							
							// back from board space to cursor space
							darts.targetX = (int) (((long) dx << 16) / darts.scale);
							darts.targetY = (int) (((long) dy << 16) / darts.scale);
							
							return;
						}
					}
					else { // aim is locked, this is the second selection to 'lock' accuracy
						
						// The first tap locks the aim and the second starts the accuracy phase;
						// once aimAdjusted is set, a second tap proceeds only if goingToAccuracy
						// is already true.
						if (!aimAdjusted) { // the aim was not dragged, go straight on
							goingToAccuracy = true;
						}
						
						if (goingToAccuracy) {
							System.out.println("going to accuracy...");
							aimLocked = false;

							darts.setAiming(false);
							
							darts.throwPhase = 1; // no more selection necessary

						}
					}
				}
				
				return; // we interacted with the board but didn't really do anything that warrants continuing
			}
		}
	}

	public final void pointerDragged(int x, int y) {

		if ((Application.paused) || (paused))
			return;

		BaseDarts darts = null;

		if (stage == 4)
			darts = playerTwo;
		else if (stage == 3)
			darts = playerOne;

		// Same short-circuit guard as in pointerPressed, so darts is only used in stages 3 and 4.
		if ((!backgroundLoaded) && ((stage == 4) || (stage == 3))
				&& ((darts.state == 1) && (darts.throwPhase == 0)) && (!darts.isBusy())
				&& (y > dartsArea.y) && (y < dartsArea.y + dartsArea.height)) { // are we touching darts area?

			int scaledX, scaledY, worldTouchX, worldTouchY, touchX, touchY, dx, dy;
			
			scaledX = ((darts.cursorX ^ darts.scale) & 0x8000000) != 0
					? -(int) ((long) -darts.cursorX * darts.scale >> 16)
					: (int) ((long) darts.cursorX * darts.scale >> 16);
			scaledY = ((darts.cursorY ^ darts.scale) & 0x8000000) != 0
					? -(int) ((long) -darts.cursorY * darts.scale >> 16)
					: (int) ((long) darts.cursorY * darts.scale >> 16);
			worldTouchX = scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16;
			worldTouchY = scaledY < 0 ? -(-scaledY >> 16) : scaledY >> 16;

			touchX = worldTouchX; touchY = worldTouchY;				

			// nudge the cursor by a fixed step against the drag direction
			if (lastTouchX - x > 0)
				touchX += 3;
			else
				touchX -= 3;
			
			// Only the sign of the movement matters; no vertical movement counts as downward and
			// steps by -3.
			if (lastTouchY - y > 0)
				touchY += 3;
			else
				touchY -= 3;

			dx = touchX < 0 ? -(-touchX << 16) : touchX << 16;
			dy = touchY < 0 ? -(-touchY << 16) : touchY << 16;
			
			darts.cursorX = darts.targetX = (int) (((long) dx << 16) / darts.scale);
			darts.cursorY = darts.targetY = (int) (((long) dy << 16) / darts.scale);

			aimAdjusted = true;
		}

		// Updated even when the drag is ignored, so the next drag's direction is measured from the
		// newest point.
		lastTouchX = x;
		lastTouchY = y;
	}
}
