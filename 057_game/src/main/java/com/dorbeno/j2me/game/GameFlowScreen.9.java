/*
 * Drives the in-match screen: it picks soft-key labels and action codes per game state, paints the
 * game with an optional menu overlay, lays out and paints a dialog banner, turns pointer events
 * into game changes, and saves and restores a running match. Press, drag and release handlers
 * share the static fields lastPointerX/Y, lastPointerTime, pointerHandled and skipNextDrag, so
 * each handler depends on what the one before it recorded. The saved stream starts with a presence
 * flag, and when it is true a fixed sequence of match fields follows it.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ColorUtil;
import unnamed.Input;
import unnamed.Label;
import unnamed.Listener;
import unnamed.Rect;
import unnamed.Sprite;
import unnamed.SpriteRenderer;
import unnamed.TextFont;
import unnamed.TextTable;

/**
 * Game screen: soft-key labels, the dialog banner, touch input and saving and
 * restoring of the running match.
 */
public final class GameFlowScreen extends PoolGame implements Listener
{
	/**
	 * When true, and only in state 7 with no dialog open, render draws the pocket sprite over the
	 * game.
	 */
	private static boolean showOverlaySprite = false;
	private static Image menuBackground;
	private static String[] menuTexts;
	private static String[] hintTexts;
	private static byte[][] dataBlocks;
	// Aim rotation speed per speed level (16.16 fixed point).
	private static int[] dragSpeeds = {64, 256, 2048, 16384};
	private static boolean initialized = false;
	private static int[][] positions;
	private static int[][] layoutTable;
	private static int[] scratchValues;
	private static Rect powerBar;
	private static Rect speedSlider;
	private static String dialogTitle;
	private static int dialogAreaHeight;
	/**
	 * Y position of the ball-count row; state 19 press hit tests measure from it.
	 */
	private static int ballCountRowY;
	private static boolean dragActive;
	private static String leftSoftKeyLabel;
	private static String rightSoftKeyLabel;
	/**
	 * Action codes change only together with a non-null label, so a label that becomes null keeps
	 * its previous code.
	 */
	private static int leftSoftKeyAction;
	private static int rightSoftKeyAction;
	/**
	 * Set when a new non-null label differs from the old one; nothing here clears these flags.
	 */
	private static boolean leftSoftKeyChanged;
	private static boolean rightSoftKeyChanged;
	private static Label dialogLabel;
	private static boolean dialogShowsPortrait;
	private static int dialogMargin;
	private static int lastPointerX;
	private static int lastPointerY;
	/**
	 * True after a press is taken; the next drag event only clears it.
	 */
	private static boolean pointerHandled;
	private static long lastPointerTime;
	/**
	 * Set on every unhandled press and on every release, so the first qualifying drag after either
	 * one moves nothing.
	 */
	private static boolean skipNextDrag;

	/**
	 * The x position is (timerTicks - width) >> 1, because the shift binds after the subtraction;
	 * for example, 240 and 100 give 70.
	 */
	private static void drawCentered(Graphics g, TextFont font, String s, int y)
	{
		short sw = font.width(s);
		font.drawString(g, s, PoolGame.timerTicks - sw >> 1, y, PoolGame.ballLayout);
	}

	/**
	 * States not listed in the switch leave both labels null.
	 */
	private static void setMenuState(int state)
	{
		String newLeft = null;
		String newRight = null;
		switch (state) {
		case -1:
			// Wrapping the text with empty strings gives a String with the same characters as the
			// table text.
			newLeft = new StringBuffer().append("").append(
					TextTable.getText(190)).append("").toString();
			leftSoftKeyAction = 0;
			newRight = new StringBuffer().append("").append(
					TextTable.getText(186)).append("").toString();
			rightSoftKeyAction = 1;
			break;
		case 15:
			newLeft = new StringBuffer().append("").append(
					TextTable.getText(190)).append("").toString();
			leftSoftKeyAction = 0;
			newRight = new StringBuffer().append("").append(
					TextTable.getText(189)).append("").toString();
			rightSoftKeyAction = 4;
			break;
		case 12:
			newLeft = new StringBuffer().append("").append(
					TextTable.getText(190)).append("").toString();
			leftSoftKeyAction = 0;
			// The right key (action 3) appears only when at least one snapshot is stored;
			// otherwise its label becomes null.
			if (PoolGame.snapshots.size() > 0) {
				newRight = new StringBuffer().append("").append(
						TextTable.getText(191)).append("").toString();
				rightSoftKeyAction = 3;
			}
			break;
		case 6:
			newLeft = new StringBuffer().append("").append(
					TextTable.getText(190)).append("").toString();
			leftSoftKeyAction = 0;
			// In game mode 3 the right key stays null even when snapshots exist.
			if (MainMenu.gameMode != 3) {
				if (PoolGame.snapshots.size() > 0) {
					newRight = new StringBuffer().append("").append(
							TextTable.getText(191)).append("").toString();
					rightSoftKeyAction = 3;
				}
			}
			break;
		case 17:
			newLeft = new StringBuffer().append("").append(
					TextTable.getText(190)).append("").toString();
			leftSoftKeyAction = 0;
			if (PoolGame.snapshots.size() > 0) {
				newRight = new StringBuffer().append("").append(
						TextTable.getText(191)).append("").toString();
				rightSoftKeyAction = 3;
			}
			break;
		case 13:
		case 14:
			newLeft = new StringBuffer().append("").append(
					TextTable.getText(100)).append("").toString();
			leftSoftKeyAction = 0;
			newRight = new StringBuffer().append("").append(
					TextTable.getText(99)).append("").toString();
			rightSoftKeyAction = 2;
			break;
		case 10:
		case 9:
			newLeft = new StringBuffer().append("").append(
					TextTable.getText(187)).append("").toString();
			leftSoftKeyAction = 5;
			newRight = new StringBuffer().append("").append(
					TextTable.getText(189)).append("").toString();
			rightSoftKeyAction = 4;
			break;
		case 4:
		case 3:
		case 2:
			newLeft = new StringBuffer().append("").append(
					TextTable.getText(187)).append("").toString();
			leftSoftKeyAction = 5;
			// Action 4 is used while the state is at most 2 and no replay exists; otherwise the
			// right key uses action 2 with text 188.
			if (PoolGame.stateManager.state <= 2 && !GameSession.hasReplay) {
				newRight = new StringBuffer().append("").append(
						TextTable.getText(189)).append("").toString();
				rightSoftKeyAction = 4;
			} else {
				newRight = new StringBuffer().append("").append(
						TextTable.getText(188)).append("").toString();
				rightSoftKeyAction = 2;
			}
			break;
		case 7:
			// State 7 never has a right label, and it has a left label only when something has
			// been unlocked.
			if (GameSession.unlockedCount != 0) {
				newLeft = new StringBuffer().append("").append(
						TextTable.getText(192)).append("").toString();
				leftSoftKeyAction = 6;
			}
			break;
		case 8:
			newLeft = new StringBuffer().append("").append(
					TextTable.getText(193)).append("").toString();
			leftSoftKeyAction = 0;
			newRight = new StringBuffer().append("").append(
					TextTable.getText(189)).append("").toString();
			rightSoftKeyAction = 4;
			break;
		}
		// Switching a label to null does not set its changed flag.
		if (newLeft != null && !newLeft.equals(leftSoftKeyLabel)) {
			leftSoftKeyChanged = true;
		}
		if (newRight != null && !newRight.equals(rightSoftKeyLabel)) {
			rightSoftKeyChanged = true;
		}
		// The labels are assigned without a condition, so a null here removes the previous label.
		leftSoftKeyLabel = newLeft;
		rightSoftKeyLabel = newRight;
	}

	public final void render(Graphics g)
	{
		// Both branches paint the game; the state-7 branch can also add the pocket sprite at
		// (getBallWeight(4), getBallWeight(4)).
		if (PoolGame.stateManager.state == 7 && !GameSession.isDialogOpen) {
			paintGame(g);
			if (showOverlaySprite) {
				PoolGame.pocketSprite.draw(g, 0, PoolGame.getBallWeight(4),
						PoolGame.getBallWeight(4));
			}
		} else {
			paintGame(g);
		}
		// The menu overlay is drawn over the game only while isBallMoving is set and input is not
		// locked.
		if (PoolGame.isBallMoving && !Input.locked) {
			// A dirty clip from sprite drawing is reset to twice the screen size before the
			// overlay is painted.
			if (Sprite.clipDirty) {
				g.setClip(0, 0, Input.screenWidth << 1, Input.screenHeight << 1);
				Sprite.clipDirty = false;
			}
			// Anchor 20 is TOP|LEFT in MIDP Graphics. With no image, the fill reaches half a font
			// height below the list bounds.
			if (menuBackground != null) {
				g.drawImage(menuBackground, PoolGame.menuItems.bounds.x,
						PoolGame.menuItems.bounds.y, 20);
			} else {
				ColorUtil.setColor(g, 2840715);
				g.fillRect(PoolGame.menuItems.bounds.x,
						PoolGame.menuItems.bounds.y,
						PoolGame.menuItems.bounds.width,
						PoolGame.menuItems.bounds.height + PoolGame.sfxPlayer.getHeight() / 2);
			}
			// Two 2-pixel rules mark the top and bottom edges of the same area that the background
			// covers.
			ColorUtil.setColor(g, 928846);
			g.fillRect(PoolGame.menuItems.bounds.x,
					PoolGame.menuItems.bounds.y,
					PoolGame.menuItems.bounds.width, 2);
			g.fillRect(
					PoolGame.menuItems.bounds.x,
					PoolGame.menuItems.bounds.y + PoolGame.menuItems.bounds.height
							+ PoolGame.sfxPlayer.getHeight() / 2 - 2,
					PoolGame.menuItems.bounds.width, 2);
			MainMenu.paintMenuList(g, PoolGame.menuItems);
			PoolGame.menuItems.paint(g);
			return;
		}
	}

	/**
	 * Rounds a*b to the nearest multiple of 65536, with ties going away from zero, and then
	 * divides by b. This snaps a onto a grid of 65536/b, and it expects a*b to fit in an int.
	 * Example: a=100000, b=3 gives 300000+32768=332768, which masks to 327680, and 327680/3 =
	 * 109226. A product from 0 to 32767 returns 0.
	 */
	private static int divFixed(int a, int b)
	{
		int i2;
		if ((i2 = a * b) < 32768) {
			i2 -= 32768;
		} else {
			i2 += 32768;
		}
		return (i2 < 0 ? -(-i2 & ~0xffff) : i2 & ~0xffff) / b;
	}

	private static void showDialog(String msg, int x, int y)
	{
		// The portrait flag is only ever cleared here, when no portrait image is loaded.
		if (PlayerSelectScene.portrait == null || PlayerSelectScene.portrait.image == null) {
			dialogShowsPortrait = false;
		}
		if (dialogShowsPortrait) {
			// The text width is the span minus twice the margin; with a portrait, it also loses
			// the portrait frame width and a 3-pixel gap.
			dialogLabel.bounds.width = (short) (PoolGame.timerTicks
					- (PoolGame.getBallWeight(dialogMargin) << 1)
					- PlayerSelectScene.portrait.getFrameWidth(0) - 3);
		} else {
			dialogLabel.bounds.width = (short) (PoolGame.timerTicks
					- (PoolGame.getBallWeight(dialogMargin) << 1));
		}
		dialogLabel.clear();
		dialogLabel.setText(PoolGame.currentMusic, msg);
		dialogLabel.layout();
		// The height is the larger of lastResult and the measured text height plus half a line.
		// For example, lastResult 40, text 30 and font 12 give max(40, 36) = 40. The second layout
		// then applies this height.
		dialogLabel.bounds.height = (short) (PoolGame.lastResult > dialogLabel.minBounds.height
				+ PoolGame.currentMusic.getHeight() / 2 ? PoolGame.lastResult
				: dialogLabel.minBounds.height + PoolGame.currentMusic.getHeight() / 2);
		dialogLabel.layout();
	}

	private static void paintDialog(Graphics g)
	{
		// The banner is hidden whenever the menu overlay is showing or input is locked.
		if (PoolGame.isBallMoving || Input.locked) {
			return;
		}
		int i3 = PoolGame.getBallWeight(dialogMargin);
		int i4;
		if (dialogShowsPortrait) {
			// With a portrait, the label is right-aligned inside the margin; without one, it is
			// centred.
			i4 = PoolGame.timerTicks - dialogLabel.bounds.width
					- PoolGame.getBallWeight(dialogMargin);
		} else {
			i4 = PoolGame.timerTicks - dialogLabel.bounds.width >> 1;
		}
		int i5;
		// A title reserves space at the top: one bgMusic line when bgMusic is the same object as
		// sfxPlayer, and two sfxPlayer lines otherwise. The label is centred in the rest. Without
		// a title, a 200-pixel area and a 40-pixel label give 80.
		if (dialogTitle != null) {
			if (PoolGame.bgMusic == PoolGame.sfxPlayer) {
				i5 = PoolGame.bgMusic.getHeight()
						+ (dialogAreaHeight - dialogLabel.bounds.height - PoolGame.bgMusic
								.getHeight() >> 1);
			} else {
				i5 = (PoolGame.sfxPlayer.getHeight() << 1)
						+ (dialogAreaHeight - dialogLabel.bounds.height - (PoolGame.sfxPlayer
								.getHeight() << 1) >> 1);
			}
		} else {
			i5 = dialogAreaHeight - dialogLabel.bounds.height >> 1;
		}
		// The x position comes from clampPosition, which gets the tilt-derived value, the span and
		// the target x in i4.
		dialogLabel.bounds.x = (short) clampPosition(
				(PoolGame.stateManager.tilt << 2) - 32768, PoolGame.timerTicks,
				i4);
		dialogLabel.bounds.y = (short) (i5 + 3);
		if (Sprite.clipDirty) {
			g.setClip(0, 0, Input.screenWidth << 1, Input.screenHeight << 1);
			Sprite.clipDirty = false;
		}
		// Background band, scaled vertically around the dialog's centre.
		short top = dialogLabel.bounds.y;
		short height = dialogLabel.bounds.height;
		// The scale is tilt << 3 clamped to 0..65536, a 16.16 value where 65536 means full height.
		int scale = PoolGame.stateManager.tilt << 3 < 0 ? 0
				: PoolGame.stateManager.tilt << 3 > 65536 ? 65536
						: PoolGame.stateManager.tilt << 3;
		int centerY = top + height / 2;
		// The product is truncated toward zero. For example, height 40 at scale 32768 gives a
		// 20-pixel band centred on the label's middle.
		int bandHeight = height * scale < 0 ? -(-(height * scale) >> 16) : height * scale >> 16;
		int bandY = centerY - bandHeight / 2;
		ColorUtil.setColor(g, 928846);
		g.fillRect(0, bandY, PoolGame.timerTicks, bandHeight);
		ColorUtil.setColor(g, 16777148);
		g.drawLine(0, bandY, PoolGame.timerTicks, bandY);
		g.drawLine(0, bandY + bandHeight, PoolGame.timerTicks, bandY + bandHeight);
		dialogLabel.paint(g);
		if (dialogShowsPortrait) {
			// The portrait sits at the margin and is vertically centred against the label using
			// i5, without the 3-pixel offset that the label gets.
			SpriteRenderer.draw(g, PlayerSelectScene.portrait, 0, i3, i5
					+ (dialogLabel.bounds.height - PlayerSelectScene.portrait
							.getFrameHeight(0)) / 2, null);
		}
	}

	/**
	 * True only when the player name has at least one character.
	 */
	public static boolean hasText()
	{
		if (PoolGame.playerName.length() > 0) {
			return true;
		}
		return false;
	}

	public static void onPointerPressed(int x, int y)
	{
		// Pointer input is ignored unless screenState is 0.
		if (PoolGame.screenState != 0) {
			return;
		}
		int i4;
		if (PoolGame.stateManager.state == 2) {
			// Because + binds before <<, i4 is twice the slider's right edge. The slider's
			// vertical centre, i6, splits the tap zone: above it roundIndex steps up to at most 3,
			// and below it steps down to at least 0, which matches the four dragSpeeds entries.
			i4 = speedSlider.x + speedSlider.width << 1;
			int i6 = speedSlider.y + (speedSlider.height >> 1);
			if (x > 0 && x < i4) {
				if (y > i6 - (speedSlider.height << 1) && y < i6) {
					if (PoolGame.roundIndex < 3) {
						PoolGame.roundIndex++;
					}
					// Every region hit records the time and returns early, so later regions and
					// the double-tap check are skipped.
					pointerHandled = true;
					lastPointerTime = System.currentTimeMillis();
					return;
				} else if (y > i6 && y < i6 + (speedSlider.height << 1)) {
					if (PoolGame.roundIndex > 0) {
						PoolGame.roundIndex--;
					}
					pointerHandled = true;
					lastPointerTime = System.currentTimeMillis();
					return;
				}
			}
		}
		// The power bar also needs isReady. i4 serves as both the horizontal limit and the
		// vertical half-size of the zones around the bar's top and bottom edges. The top zone adds
		// 512 and sets key bit 1; the bottom zone subtracts 512 and sets bit 8.
		if (PoolGame.stateManager.state == 4 && PoolGame.stateManager.isReady()) {
			i4 = powerBar.x + powerBar.width << 1;
			if (x > 0 && x < i4) {
				if (y > powerBar.y - i4 && y < powerBar.y + i4) {
					PoolGame.scaleFactor += 512;
					Input.keyFlags |= 1;
					pointerHandled = true;
					lastPointerTime = System.currentTimeMillis();
					System.out.println("power up");
					return;
				}
				if (y > powerBar.y + powerBar.height - i4
						&& y < powerBar.y + powerBar.height + i4) {
					pointerHandled = true;
					lastPointerTime = System.currentTimeMillis();
					Input.keyFlags |= 8;
					PoolGame.scaleFactor -= 512;
					System.out.println("power down");
					return;
				}
			}
		}
		// The touch target is four font lines in size.
		int i7 = PoolGame.bgMusic.getHeight() << 2;
		if (PoolGame.stateManager.state == 19) {
			// The left half of the centred row adds a ball and the right half removes one, clamped
			// to 2..maxBalls(displayMode). Example: a ballCount of 2 tapped on the right gives 1,
			// which clamps back to 2.
			int i8 = ballCountRowY - PoolGame.bgMusic.getHeight();
			if (y > i8 && y < i8 + i7) {
				int i9 = PoolGame.timerTicks >> 1;
				if (x > i9 - i7 && x < i9) {
					GameSession.ballCount = GameSession.ballCount + 1 < 2 ? 2
							: GameSession.ballCount + 1 > GameSession
									.maxBalls(PoolGame.displayMode) ? GameSession
									.maxBalls(PoolGame.displayMode)
									: GameSession.ballCount + 1;
					pointerHandled = true;
					lastPointerTime = System.currentTimeMillis();
					return;
				} else if (x > i9 && x < i9 + i7) {
					GameSession.ballCount = GameSession.ballCount - 1 < 2 ? 2
							: GameSession.ballCount - 1 > GameSession
									.maxBalls(PoolGame.displayMode) ? GameSession
									.maxBalls(PoolGame.displayMode)
									: GameSession.ballCount - 1;
					pointerHandled = true;
					lastPointerTime = System.currentTimeMillis();
					return;
				}
			}
		}
		if (PoolGame.stateManager.state == 8) {
			// i9 is a centred column and i10 a centred row, with menuSelection used as the
			// vertical extent. Edge strips send the keypad codes '2', '8', '4' and '6' to the
			// menu.
			int i9 = PoolGame.timerTicks - i7 >> 1;
			int i10 = PoolGame.menuSelection - i7 >> 1;
			if (x > i9 && x < i9 + i7) {
				if (y < i7) {
					System.out.println("UP");
					((Input) MainMenu.instance).keyPressed(50);
					pointerHandled = true;
					lastPointerTime = System.currentTimeMillis();
					return;
				} else if (y > PoolGame.menuSelection - i7) {
					System.out.println("DOWN");
					((Input) MainMenu.instance).keyPressed(56);
					pointerHandled = true;
					lastPointerTime = System.currentTimeMillis();
					return;
				}
			} else if (y > i10 && y < i10 + i7) {
				if (x < i7) {
					System.out.println("LEFT");
					((Input) MainMenu.instance).keyPressed(52);
					pointerHandled = true;
					lastPointerTime = System.currentTimeMillis();
					return;
				} else if (x > PoolGame.timerTicks - i7) {
					System.out.println("RIGHT");
					((Input) MainMenu.instance).keyPressed(54);
					pointerHandled = true;
					lastPointerTime = System.currentTimeMillis();
					return;
				}
			}
		}
		// Any press that hits no region is taken as a plain tap; it arms skipNextDrag and records
		// the position that drags are measured from.
		skipNextDrag = true;
		// A second press within 500 ms counts as a double tap.
		if (System.currentTimeMillis() - lastPointerTime < 500L) {
			Input.keyFlags |= 0x10;
			Input.tapPending = false;
		}
		pointerHandled = true;
		lastPointerX = x;
		lastPointerY = y;
		lastPointerTime = System.currentTimeMillis();
		// While the overlay is showing, the menu list scrolls to the pressed y.
		if (PoolGame.menuItems != null && PoolGame.isBallMoving) {
			PoolGame.menuItems.scrollTo(lastPointerY);
		}
	}

	public static void onPointerDragged(int x, int y)
	{
		if (PoolGame.screenState != 0) {
			return;
		}
		// Drag events within 200 ms of the last recorded press time are ignored. lastPointerTime
		// does not change while dragging, so once 200 ms have passed every drag event acts.
		if (!pointerHandled && System.currentTimeMillis() - lastPointerTime >= 200) {
			switch (PoolGame.stateManager.state) {
			case 2:
				if (!skipNextDrag) {
					int i3 = 0;
					int i4 = 0;
					boolean z6 = false;
					// Only the sign of the horizontal move counts. The step is frameDelta times
					// the speed for the current level, computed in long and shifted by 16; for
					// example, frameDelta 65536 at level 1 gives 256. A leftward drag subtracts
					// the step and a rightward drag adds it.
					if (lastPointerX - x > 0) {
						PoolGame.speedLimit -= ((Application.frameDelta
								^ dragSpeeds[PoolGame.roundIndex]) & 0x8000000) != 0 ? -(int) ((long) -Application.frameDelta
								* dragSpeeds[PoolGame.roundIndex] >> 16)
								: (int) ((long) Application.frameDelta
										* dragSpeeds[PoolGame.roundIndex] >> 16);
						z6 = true;
					} else {
						i3 = PoolGame.speedLimit;
						i4 = ((Application.frameDelta
								^ dragSpeeds[PoolGame.roundIndex]) & 0x8000000) != 0 ? -(int) ((long) -Application.frameDelta
								* dragSpeeds[PoolGame.roundIndex] >> 16)
								: (int) ((long) Application.frameDelta
										* dragSpeeds[PoolGame.roundIndex] >> 16);
					}
					// Keep the value wrapped into 0..65536.
					for (;;) {
						if (z6) {
							if (PoolGame.speedLimit < 0) {
								i3 = PoolGame.speedLimit;
								i4 = 65537;
								z6 = false;
							} else {
								break;
							}
						} else {
							PoolGame.speedLimit = i3 + i4;
							z6 = true;
						}
					}
					for (; PoolGame.speedLimit > 65536; PoolGame.speedLimit -= 65537)
						;
					dragActive = false;
					lastPointerX = x;
					lastPointerY = y;
				}
				skipNextDrag = false;
				break;
			case 10:
			case 13:
			case 14:
				// The larger axis of movement from the last recorded position wins. The opposite
				// axis bits are cleared, then bit 2 (left) or 4 (right), or bit 1 (up) or 8
				// (down), is set.
				if (Math.abs(lastPointerX - x) > Math.abs(lastPointerY - y)) {
					Input.keyFlags &= -9;
					Input.keyFlags &= -2;
					if (lastPointerX - x > 0) {
						Input.keyFlags |= 2;
					} else {
						Input.keyFlags |= 4;
					}
				} else {
					Input.keyFlags &= -3;
					Input.keyFlags &= -5;
					if (lastPointerY - y > 0) {
						Input.keyFlags |= 1;
					} else {
						Input.keyFlags |= 8;
					}
				}
				break;
			case 3:
				// The horizontal move is turned into 16.16 and multiplied by 0x400/65536, so each
				// pixel adds 1024. An upward move feeds startOffset in the same way.
				PoolGame.volumeLevel += (((x - lastPointerX < 0 ? -(-(x - lastPointerX) << 16)
						: x - lastPointerX << 16) ^ 0x400) & 0x8000000) != 0 ? -(int) ((long) -(x
						- lastPointerX < 0 ? -(-(x - lastPointerX) << 16) : x - lastPointerX << 16) << 10 >> 16)
						: (int) ((long) (x - lastPointerX < 0 ? -(-(x - lastPointerX) << 16)
								: x - lastPointerX << 16) << 10 >> 16);
				PoolGame.startOffset += (((lastPointerY - y < 0 ? -(-(lastPointerY - y) << 16)
						: lastPointerY - y << 16) ^ 0x400) & 0x8000000) != 0 ? -(int) ((long) -(lastPointerY
						- y < 0 ? -(-(lastPointerY - y) << 16) : lastPointerY - y << 16) << 10 >> 16)
						: (int) ((long) (lastPointerY - y < 0 ? -(-(lastPointerY - y) << 16)
								: lastPointerY - y << 16) << 10 >> 16);
				// Both values are clamped to ±65536, which is about 64 pixels of travel from zero.
				// The position is recorded after every event, so each event adds only the latest
				// step.
				PoolGame.volumeLevel = PoolGame.volumeLevel < -65536 ? -65536
						: PoolGame.volumeLevel > 65536 ? 65536
								: PoolGame.volumeLevel;
				PoolGame.startOffset = PoolGame.startOffset < -65536 ? -65536
						: PoolGame.startOffset > 65536 ? 65536
								: PoolGame.startOffset;
				lastPointerX = x;
				lastPointerY = y;
				break;
			}
			return;
		}
		// Reached only when the drag is ignored; it releases the press so that later drags can
		// act.
		pointerHandled = false;
	}

	public static void onPointerReleased(int i3, int i4)
	{
		if (PoolGame.screenState != 0) {
			return;
		}
		switch (PoolGame.stateManager.state) {
		case 3:
			// On release, both offsets snap to the divFixed grid of 65536/3; for example, 100000
			// becomes 109226.
			PoolGame.volumeLevel = divFixed(PoolGame.volumeLevel, 3);
			PoolGame.startOffset = divFixed(PoolGame.startOffset, 3);
			dragActive = false;
			break;
		case 4:
			// Releasing clears the power key bits and snaps scaleFactor onto the grid of 65536/28.
			Input.keyFlags &= -2;
			Input.keyFlags &= -9;
			PoolGame.scaleFactor = divFixed(PoolGame.scaleFactor, 28);
			dragActive = false;
			break;
		case 8:
		case 10:
		case 13:
		case 14:
			Input.keyFlags &= -2;
			Input.keyFlags &= -9;
			Input.keyFlags &= -3;
			Input.keyFlags &= -5;
			break;
		}
		// A release is not gated by pointerHandled. It always records the position and arms
		// skipNextDrag.
		lastPointerX = i3;
		lastPointerY = i4;
		skipNextDrag = true;
	}

	protected static void saveState(DataOutputStream dos)
	{
		try {
			// Mode 3 and inactive games write only a false flag.
			if (PoolGame.isActive() && MainMenu.gameMode != 3) {
				dos.writeBoolean(true);
				// State 7 applies restoreSnapshot and state 5 applies savedState to the live state
				// before saving; state 5 also decrements undoCount, which loadState clamps at
				// zero.
				if (PoolGame.stateManager.state == 7) {
					PoolGame.stateManager
							.apply(PoolGame.restoreSnapshot);
				}
				if (PoolGame.stateManager.state == 5) {
					PoolGame.stateManager
							.apply(PoolGame.savedState);
					GameSession.undoCount--;
				}
				dos.writeBoolean(PoolGame.isPaused);
				dos.writeBoolean(PoolGame.roundEnded);
				dos.writeInt(GameSession.matchType);
				dos.writeInt(PoolGame.displayMode);
				dos.writeInt(PoolGame.gamesPerMatch);
				dos.writeInt(PoolGame.playerWins[0]);
				dos.writeInt(PoolGame.playerWins[1]);
				dos.writeInt(GameSession.totalWins);
				dos.writeInt(GameSession.rallyCount);
				dos.writeInt(GameSession.shotCount);
				dos.writeBoolean(GameSession.replayFlag);
				dos.writeInt(GameSession.undoCount);
				dos.writeInt(GameSession.hintCount);
				dos.writeInt(GameSession.spinCount);
				dos.writeInt(GameSession.ballCount);
				// Ball values start at index 2, matching the ballCount loop in loadState.
				for (int i2 = 2; i2 < GameSession.ballCount; i2++) {
					dos.writeInt(GameSession.ballValues[i2]);
				}
				GameSession.syncBallStats(dos);
				GameSession.syncRackStats(dos);
				GameSession.syncExtras(dos);
				// Each of the six score rows stores player 0 and then player 1, interleaved.
				for (int i2 = 0; i2 < 6; i2++) {
					dos.writeInt(PoolGame.scoreTable[0][i2]);
					dos.writeInt(PoolGame.scoreTable[1][i2]);
				}
				dos.writeInt(PoolGame.bestScore);
				dos.writeInt(PoolGame.playerCount);
				dos.writeInt(PoolGame.firstPlayer);
				dos.writeInt(GameSession.maxPockets);
				dos.writeInt(GameSession.bestStreak);
				dos.writeInt(GameSession.streak);
				dos.writeInt(GameSession.bestBreaks);
				dos.writeInt(GameSession.breakCount);
				dos.writeBoolean(PoolGame.lastWinnerIsA);
				dos.writeBoolean(GameSession.canResume);
				// Record 11 is written from the current snapshots. Record 10 is written while
				// snapshots temporarily holds bestSnapshots, and the saved copy in vector2 then
				// puts the current list back.
				GameApp.writeRecord("CurrentReplay", 11);
				// Store the best break under its own record, then put the current snapshots back.
				Vector vector2 = new Vector();
				PoolGame.copyVector(PoolGame.snapshots,
						vector2);
				PoolGame.copyVector(
						PoolGame.bestSnapshots,
						PoolGame.snapshots);
				GameApp.writeRecord("BestBreak", 10);
				PoolGame.copyVector(vector2,
						PoolGame.snapshots);
			} else {
				dos.writeBoolean(false);
			}
		} catch (Exception exception2) {
			exception2.printStackTrace();
		}
	}

	protected final void loadState(DataInputStream dis)
	{
		try {
			boolean z3;
			if (z3 = dis.readBoolean()) {
				PoolGame.isPaused = dis.readBoolean();
				PoolGame.roundEnded = dis.readBoolean();
				GameSession.matchType = dis.readInt();
				// displayMode is kept in i2 and passed to reloadTrickShot after resetMatch, so the
				// fields read afterwards are assigned once those two calls have run.
				int i2 = dis.readInt();
				PoolGame.gamesPerMatch = dis.readInt();
				PoolGame.playerWins[0] = dis.readInt();
				PoolGame.playerWins[1] = dis.readInt();
				GameSession.totalWins = dis.readInt();
				GameSession.setMatchLength(dis.readInt());
				GameSession.shotCount = dis.readInt();
				resetMatch();
				reloadTrickShot(i2);
				GameSession.replayFlag = dis.readBoolean();
				GameSession.undoCount = dis.readInt();
				// A negative undo count from the decrement in saveState is raised to 0.
				if (GameSession.undoCount < 0) {
					GameSession.undoCount = 0;
				}
				GameSession.hintCount = dis.readInt();
				GameSession.spinCount = dis.readInt();
				GameSession.ballCount = dis.readInt();
				for (int i4 = 2; i4 < GameSession.ballCount; i4++) {
					GameSession.ballValues[i4] = dis.readInt();
				}
				PoolGame.stateManager.readFrom(dis);
				GameSession.syncBallStats(dis);
				GameSession.syncExtras(dis);
				PoolGame.stateManager.setMode(1);
				for (int i4 = 0; i4 < 6; i4++) {
					PoolGame.scoreTable[0][i4] = dis.readInt();
					PoolGame.scoreTable[1][i4] = dis.readInt();
				}
				PoolGame.bestScore = dis.readInt();
				PoolGame.playerCount = dis.readInt();
				PoolGame.firstPlayer = dis.readInt();
				GameSession.maxPockets = dis.readInt();
				GameSession.bestStreak = dis.readInt();
				GameSession.streak = dis.readInt();
				GameSession.bestBreaks = dis.readInt();
				GameSession.breakCount = dis.readInt();
				PoolGame.lastWinnerIsA = dis.readBoolean();
				GameSession.canResume = dis.readBoolean();
				System.out.println("55555");
				PoolGame.updateScoreLabels();
				// Record 10 is read first and snapshots is then copied into bestSnapshots, before
				// record 11 is read.
				GameApp.readRecord(10);
				PoolGame.copyVector(
						PoolGame.snapshots,
						PoolGame.bestSnapshots);
				GameApp.readRecord(11);
				// A replay is offered only when no undo was used, canResume is set and the match
				// type is not 3.
				if (GameSession.undoCount == 0 && GameSession.canResume
						&& GameSession.matchType != 3) {
					GameSession.hasReplay = true;
				} else {
					GameSession.hasReplay = false;
				}
			}
		} catch (Exception exception3) {
			exception3.printStackTrace();
		}
	}
}
