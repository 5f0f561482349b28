/*
 * Runs one level screen: enter resets the per-level flags and names, loads the shared front images
 * and calls resetLevel, and renderFrame then draws every frame. Each frame draws the scrolled
 * field, hint text and top bar, then stacks overlay screens chosen by boolean flags, and counts
 * down the frames that timed messages stay up. onItemSelected turns HUD menu choices into those
 * flags, the vibration setting or score changes. The boundary tests check points against two
 * slanted lines between baseTargetY and bottomY2, and offsetX shifts both lines. Static fields
 * hold state shared by every instance.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Container implements Updatable {
	public static Image[] images;
	/**
	 * Computed once when the class initialises, so later changes to baseX do not move it.
	 */
	public static int startOffset = baseX - 5;
	public MenuContainer hud = new MenuContainer();

	public WidgetWrapper cheatOneItem = new WidgetWrapper(true);
	public WidgetWrapper cheatTwoItem = new WidgetWrapper(true);
	public WidgetWrapper cheatWinItem = new WidgetWrapper(true);
	public WidgetWrapper cooldownTimer = new WidgetWrapper(true);
	public WidgetWrapper bottomSprite = new WidgetWrapper(true);
	public WidgetWrapper blinkTimer2 = new WidgetWrapper(true);
	public WidgetWrapper hintSprite = new WidgetWrapper(true);
	public WidgetWrapper centerPad = new WidgetWrapper(true);

	public ImageLoader backImage;
	public ImageLoader foreImage;
	public Sprite playerSprite2;
	public Sprite ballShadowSprite;
	public Sprite hitSprite;

	/**
	 * Static and set to 0 by enter; drawSling draws the hint text only while it is 0.
	 */
	public static int phase2 = -1;
	public int offsetX = MainCanvas.scaleX(30);
	public int offsetY = 0;
	/**
	 * Upper limit that drawSling puts on offsetX once bounceTimer has reached zero.
	 */
	public int bottomY = MainCanvas.scaleX(270) - MainCanvas.x - barHeight;
	public int sideMargin = MainCanvas.scaleX(64);

	public static final int groundY = MainCanvas.scaleY(136);
	public static final int boundaryLeftX = MainCanvas.scaleX(70);
	public static final int bottomLimit = MainCanvas.scaleX(220);
	public static final int anchorLeft = MainCanvas.scaleX(32);
	public static final int anchorRight = MainCanvas.scaleX(236);
	public static final int baseTargetY = groundY;
	public static final int bottomY2 = MainCanvas.scaleY(300);
	public static final int buttonHeight = MainCanvas.scaleY(40);
	public static final int barHeight2 = MainCanvas.scaleY(32);

	public int[] posX = new int[2];
	public int[] posY = new int[2];
	public int[] scores = new int[2];
	/**
	 * baseX in 16.16 fixed point; a negative value has its magnitude shifted and is then negated,
	 * so the sign is kept (baseX 3 gives 0x30000).
	 */
	public int ballX2 = baseX < 0 ? -(-baseX << 16) : baseX << 16;
	public int aimX = 0;
	public int aimY = 0;
	public int currentY = 0;
	public int targetY = 0;
	public int phase = 0;
	public int burstCount = 0;
	public int cooldown = 0;
	public boolean dragging = false;
	public int foulCount = 0;
	public int currentAction = 0;
	/**
	 * Indexed by bounceTimer, so bounceTimer must stay within 0..6. Index 0 adds nothing, so
	 * offsetX settles once the timer runs out. A countdown from 6 adds -1, 3, -2, 2, 1, -2, which
	 * moves offsetX by +1 in all.
	 */
	public int[] directionDelta = { 0, -2, 1, 2, -2, 3, -1 };
	public int bounceTimer = 0;
	public int hintIndex = 3;
	public boolean idleDone = false;
	public boolean hasShot = true;
	public boolean confirmPending = false;
	public boolean isSwishing = false;
	public static boolean isTutorial = false;
	public static boolean isSoundOn = false;
	public static boolean exitRequested = false;
	public int frameCount = 0;
	public static int gameMode = Draw.roundMode;
	public static String playerName = "";
	public static String opponentName = "";
	public static int levelNum = 1;
	public int bounceHeight;
	public int crowdCheers = 0;
	public int flashCycle = 0;
	public boolean isFlashing = false;
	public int maxBounces = 5;
	public int idleCount = 0;
	public int curtainH = 0;
	public int bonus = 0;
	public int penalty = 0;
	public int screenCenterX = MainCanvas.x;
	public static int frameCounter;
	public static boolean exitRequested2;
	public boolean forceUp = false;
	private int closeTimer = 0;
	private int fadeDelay = 0;
	private int cheatTimer = 0;
	private int flashCount = 0;
	public boolean isHoopShown = false;
	public int aimTimer;
	public int bestStars;
	public int bestBonus;

	/**
	 * Draws an ellipse marker whose colour and size follow bounceHeight and sets forceUp/dragging.
	 * In flashing mode, crowdCheers cycles 0..4 and each wrap raises flashCycle. The wrap that
	 * finds flashCycle above 3 (the fifth) ends the flashing. The marker shows only while
	 * crowdCheers is 1 or 2, so it blinks.
	 */
	public final void drawPowerMeter(Graphics graphics, int x, int y) {
		int greenLevel = 0;
		int spare = 0;
		if (isFlashing) {
			if (crowdCheers < 4) {
				crowdCheers++;
			} else {
				crowdCheers = 0;
				if (flashCycle > 3) {
					flashCycle = 0;
					isFlashing = false;
				} else {
					flashCycle++;
				}
			}

			// Red grows with height and is clamped to 0..255: a bounceHeight of 10 gives 55.
			int redLevel = 5 + bounceHeight * 5;
			if (redLevel < 0) {
				redLevel = 0;
			}
			if (redLevel > 255) {
				redLevel = 255;
			}
			// At or below 5 the height is pinned to 5 and the marker turns yellow, (red, 255, 0).
			// Red was computed before pinning, so a height of 2 still gives red 15.
			if (bounceHeight <= 5) {
				forceUp = true;
				dragging = false;
				bounceHeight = 5;
				greenLevel = 255;
			} else {
				greenLevel = 0;
				redLevel = 255;
				forceUp = false;
				dragging = true;
			}
			// Width is at least 8; drawBlurredArc makes the height a quarter of it.
			int size = bounceHeight;
			if (bounceHeight < 8) {
				size = 8;
			}
			if (crowdCheers > 0 && crowdCheers <= 2) {
				// A pending Sprite clip is reset to twice the screen size before drawing, and the
				// flag is cleared so it is only done once.
				if (Sprite.clipPending) {
					graphics.setClip(0, 0, MainCanvas.x * 2, MainCanvas.y * 2);
					Sprite.clipPending = false;
				}
				graphics.setColor(redLevel, greenLevel, 0);
				drawBlurredArc(graphics, 110 - offsetX - (size >> 1), buttonHeight + barHeight2, size);
			}
		} else if (isHopPose(currentAction) && burstCount != 0) {
			// 16.16 fixed point to integer, rounding toward zero
			bounceHeight = (frameCount < 0 ? -(-frameCount >> 16) : frameCount >> 16) * 5;
			// The integer part of player 0's y is used here: below scaled 280, the height is
			// raised to at least 24.
			if ((posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) > MainCanvas.scaleY(280) && bounceHeight < 24) {
				bounceHeight = 24;
			}
			// Threshold here is maxBounces, not the fixed 5 used in flashing mode.
			if (bounceHeight <= maxBounces) {
				forceUp = true;
				dragging = false;
				bounceHeight = maxBounces;
				greenLevel = 255;
			} else {
				forceUp = false;
				dragging = true;
			}
			int redLevel;
			if (greenLevel < 0) {
				greenLevel = 0;
			}
			if (greenLevel > 255) {
				greenLevel = 255;
			}
			if (greenLevel < 0) {
				greenLevel = 0;
			}
			if (greenLevel > 255) {
				greenLevel = 255;
			}
			// Computed after pinning, so a frameCount whose integer part is 0 pins the height to
			// maxBounces 5 and draws colour (30, 255, 0).
			redLevel = 5 + bounceHeight * 5;
			if (redLevel < 0) {
				redLevel = 0;
			}
			if (redLevel > 255) {
				redLevel = 255;
			}
			int size = bounceHeight;
			if (bounceHeight < 8) {
				size = 8;
			}
			if (Sprite.clipPending) {
				graphics.setClip(0, 0, MainCanvas.x * 2, MainCanvas.y * 2);
				Sprite.clipPending = false;
			}
			graphics.setColor(redLevel, greenLevel, 0);
			drawBlurredArc(graphics, 110 - offsetX - (size >> 1), buttonHeight + barHeight2, size);
		} else {
			idleDone = false;
			return;
		}
		if (Sprite.clipPending) {
			graphics.setClip(0, 0, MainCanvas.x * 2, MainCanvas.y * 2);
			Sprite.clipPending = false;
		}
	}

	/**
	 * Draws the same ellipse nine times: once centred and at 1 and 2 pixels off on each axis,
	 * giving a thick soft outline. (x, y) is the top-left of a bounding box r wide and r/4 high,
	 * so r of 8 gives height 2.
	 */
	public final void drawBlurredArc(Graphics graphics, int x, int y, int r) {
		graphics.drawArc(x - 1, y, r, r >> 2, 0, 360);
		graphics.drawArc(x + 1, y, r, r >> 2, 0, 360);
		graphics.drawArc(x, y - 1, r, r >> 2, 0, 360);
		graphics.drawArc(x, y + 1, r, r >> 2, 0, 360);
		graphics.drawArc(x - 2, y, r, r >> 2, 0, 360);
		graphics.drawArc(x + 2, y, r, r >> 2, 0, 360);
		graphics.drawArc(x, y - 2, r, r >> 2, 0, 360);
		graphics.drawArc(x, y + 2, r, r >> 2, 0, 360);
		graphics.drawArc(x, y, r, r >> 2, 0, 360);
	}

	/**
	 * Both players start at y 166 in 16.16 fixed point, at integer x 58 and 154.
	 */
	private void initValues() {
		posX[0] = 0x3a0000;
		posY[0] = 0xa60000;
		posX[1] = 0x9a0000;
		posY[1] = 0xa60000;
		setArmAction(0, 8);
		setAction(2);
		resetAim();
	}

	/**
	 * Puts the aim point back at x 106 in 16.16. The subtraction binds tighter than the shift, so
	 * the whole sprite-top height is shifted and the sprite's bottom sits on scaled 270. cooldown
	 * starts at 30 frames.
	 */
	public final void resetAim() {
		phase = 3;
		aimX = 106 << 16;
		aimY = MainCanvas.scaleY(270) - playerSprite2.getHeight(0) << 16;
		currentY = aimX;
		targetY = aimY;
		cooldown = 30;
	}

	/**
	 * Clears the overlay flags and bonus counters and reads both fighter names from
	 * GameApp.pairScores. levelNum is one more than GameApp.scoreA. Images load before
	 * resetLevel(true), so they exist when it runs.
	 */
	public final void enter(boolean reload, int phase) {
		phase2 = 0;
		hasShot = true;
		confirmPending = false;
		playerName = VersusMenu.getFighterName(GameApp.pairScores[0]);
		opponentName = VersusMenu.getFighterName(GameApp.pairScores[1]);
		curtainH = 0;
		int index = 0;
		bonus = penalty = 0;
		screenCenterX = MainCanvas.x;
		aimTimer = 0;
		bestBonus = bestStars = 0;
		levelNum = GameApp.scoreA + 1;
		loadImages();
		resetLevel(true);
	}

	public final void tickLevel() {
		if (canAct()) {
			isHoopShown = false;
			exitRequested2 = true;
			updateMenuItems();
		}
	}

	/**
	 * Items are tested in turn, not as an else chain. Each opening flag stays off while its
	 * matching countdown (flashCount, fadeDelay, closeTimer, cheatTimer) is running.
	 */
	public final void onItemSelected(Container container, WidgetWrapper item) {
		if (item == cheatOneItem) {
			exitRequested2 = false;
		}
		if (item == blinkTimer2) {
			isSwishing = true;
			if (flashCount > 0) {
				isSwishing = false;
			}
		}
		// Only opens when neither the sound nor the tutorial overlay is showing.
		if (item == cheatTwoItem && !isSoundOn && !isTutorial) {
			exitRequested = true;
			if (fadeDelay > 0) {
				exitRequested = false;
			}
		}
		if (item == hintSprite) {
			isSoundOn = true;
			if (closeTimer > 0) {
				exitRequested2 = true;
				isSoundOn = false;
			}
		}
		// Does nothing while the current round counter (round mode) or stage counter (other modes)
		// is still 0.
		if (item == centerPad) {
			if (gameMode == Draw.roundMode) {
				if (GameApp.round == 0) {
					return;
				}
			} else if (GameApp.stage == 0) {
				return;
			}
			isTutorial = true;
			if (cheatTimer > 0) {
				exitRequested2 = true;
				isTutorial = false;
			}
		}
		if (item == bottomSprite) {
			// Flips vibration, mirrors it into GameApp.vibrationSetting, and vibrates for 500 ms
			// on enabling. It then saves the choice and rebuilds and lays out the HUD labels.
			Draw.vibrationEnabled = !Draw.vibrationEnabled;
			if (Draw.vibrationEnabled) {
				GameApp.vibrationSetting = 1;
				if (GameApp.vibrationSetting == 1) {
					Application.display.vibrate(500);
				}
			} else {
				GameApp.vibrationSetting = 0;
			}
			if (Draw.vibrationEnabled) {
				Draw.saveVibration(1);
			} else {
				Draw.saveVibration(0);
			}
			updateMenuItems();
			hud.layoutItems();
			hud.refresh();
		}
		if (item == cheatWinItem) {
			// Sets player 0 to a Draw.randomRange(10, 50) value and zeroes the opponent score and
			// ballX2.
			scores[0] = Draw.randomRange(10, 50);
			scores[1] = 0;
			ballX2 = 0;
			exitRequested2 = false;
		}
	}

	public final void onToggle(Container container, boolean flag) {
	}

	public final void reset() {
		releaseArrays();
	}

	/**
	 * images is static, so the five indexed front images load only once for all instances, while
	 * allocateArrays runs on every call.
	 */
	public final void loadImages() {
		if (images == null) {
			images = new Image[5];
			for (int z = 0; z < 5; z++) {
				images[z] = ImageLoader.load("/level3-front" + z + ".png");
			}
		}
		allocateArrays();
	}

	public final void attachTo() {
		super.listener = this;
	}

	public final void onEnter() {
	}

	public final void onExit() {
	}

	/**
	 * Black full-screen fill with the options screen painted over it; serves as the backdrop for
	 * the timed messages.
	 */
	public final void drawBackground(Graphics graphics) {
		if (Sprite.clipPending) {
			graphics.setClip(0, 0, MainCanvas.x * 2, MainCanvas.y * 2);
			Sprite.clipPending = false;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, MainCanvas.x, MainCanvas.y);
		GameApp.optionsScreen.paint(graphics);
	}

	public final void renderFrame(Graphics graphics) {
		// A pending hoop display forces the level tick before drawing.
		if (isHoopShown) {
			exitRequested2 = true;
			tickLevel();
		}
		MainCanvas.pushViewport(((Component) this).viewport);
		graphics.setColor(0);
		graphics.fillRect(0, 0, MainCanvas.x, MainCanvas.y);
		// Narrows the clip by one pixel at each side.
		graphics.setClip(graphics.getClipX() + 1, graphics.getClipY(), graphics.getClipWidth() - 2,
				graphics.getClipHeight());
		drawSling(graphics);
		drawTopBar(graphics);
		// drawScreen runs only while canAct holds; otherwise the flag is dropped and the next
		// frame shows the status label.
		if (exitRequested2) {
			if (canAct()) {
				drawScreen(graphics);
			} else {
				exitRequested2 = false;
			}
		} else {
			((Resources) Draw.defaultFont).drawText(graphics, 1, "", Draw.statusLabel, 0, 4);
		}
		MainCanvas.popViewport();
		// Overlays are drawn after the viewport is popped and in fixed order, so a later one
		// covers an earlier one.
		if (hasShot) {
			drawCurtain(graphics);
		}
		if (confirmPending) {
			drawState(graphics);
		}
		if (isSwishing) {
			drawHelpScreen(graphics);
		}
		if (isTutorial) {
			drawPromptScreen(graphics);
		}
		if (isSoundOn) {
			drawMessageScreen(graphics);
		}
		if (exitRequested) {
			drawInstructions(graphics);
		}
		if (idleCount <= 0) {
			idleCount++;
		}

		// Each countdown keeps its message on a full backdrop for as many frames as its starting
		// value.
		if (closeTimer > 0) {
			closeTimer--;
			drawBackground(graphics);
			Draw.drawCenteredText(graphics, Resources.smallFont, new StringBuffer().append("").append(Strings.get(264))
					.append("").toString(), MainCanvas.scaleY(20));
		}

		if (fadeDelay > 0) {
			fadeDelay--;
			drawBackground(graphics);
			Draw.drawCenteredText(graphics, Resources.smallFont, new StringBuffer().append("").append(Strings.get(266))
					.append("").toString(), MainCanvas.scaleY(20));
		}

		// Besides its message, this countdown shuts the sound and tutorial overlays.
		if (cheatTimer > 0) {
			cheatTimer--;
			drawBackground(graphics);
			Draw.drawCenteredText(graphics, Resources.smallFont, new StringBuffer().append("").append(Strings.get(267))
					.append("").toString(), MainCanvas.scaleY(20));
			if (!exitRequested2) {
				exitRequested2 = true;
			}
			isSoundOn = false;
			isTutorial = false;
		}

		if (flashCount > 0) {
			flashCount--;
		}
	}

	private void drawSling(Graphics graphics) {
		// Adds the bounce step before decrementing, so the step at the starting index is applied
		// first.
		offsetX += directionDelta[bounceTimer];
		if (bounceTimer > 0) {
			bounceTimer--;
		}
		// The clamp waits until the bounce is over, so offsetX may pass bottomY during it.
		if (bounceTimer == 0) {
			if (offsetX > bottomY) {
				offsetX = bottomY;
			}
		}
		drawField(graphics, offsetX, offsetY);
		if (frameCounter > 0) {
			drawOverlay(graphics);
		}
		drawParticles(graphics);

		// Hint text shows only in phase 0 when hintIndex is not negative and no shot is in
		// progress, centred vertically with the large font.
		switch (phase2) {
		case 0:
			if (hintIndex >= 0 && !hasShot) {
				if (Sprite.clipPending) {
					graphics.setClip(0, 0, MainCanvas.x * 2, MainCanvas.y * 2);
					Sprite.clipPending = false;
				}
				Draw.drawCenteredText(graphics, Resources.largeFont, hintText(hintIndex),
						(MainCanvas.y >> 1) - (Resources.largeFont.getHeight() >> 1));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks both slanted sides only; unlike isWithinBoundsAtWidth there is no vertical range
	 * test.
	 */
	public final boolean isWithinBounds(int i, int j) {
		if (isLeftOfLine(i, j) && isRightOfLine(i, j)) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isWithinBoundsAtWidth(int j, int k) {
		// After the vertical range check, the sprite's right edge is tested against the left line
		// and its left edge against the right line, so the whole half-width must fit.
		if (k >= baseTargetY && k <= bottomY2) {
			if (isLeftOfLine(j + (hitSprite.getOrigWidth(0) >> 1), k)
					&& isRightOfLine(j - (hitSprite.getOrigWidth(0) >> 1), k)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public final boolean isLeftClear(int i, int j) {
		return isLeftOfLine(i + (hitSprite.getOrigWidth(0) >> 1), j);
	}

	public final boolean isRightClear(int i, int j) {
		return isRightOfLine(i - (hitSprite.getOrigWidth(0) >> 1), j);
	}

	public final boolean isPastLeft(int j) {
		// Only the upper y limit is tested; x is ignored.
		if (j >= baseTargetY) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isPastRight(int j) {
		if (j <= bottomY2) {
			return true;
		} else {
			return false;
		}
	}

	// The sign of the cross product tells on which side of the left boundary the point lies.
	public final boolean isLeftOfLine(int i, int j) {
		// Line from (boundaryLeftX, baseTargetY) to (anchorLeft, bottomY2), both x values shifted
		// by offsetX. A zero product counts as inside, so points on the line pass.
		int startX = boundaryLeftX - offsetX;
		int baseY = baseTargetY;
		int endX = anchorLeft - offsetX;
		int endY = bottomY2;
		int dx = endX - startX;
		int dy = endY - baseY;
		int cross = (i - startX) * dy + (j - baseY) * -dx;
		if (cross < 0) {
			return false;
		} else {
			return true;
		}
	}

	// Same test against the right boundary.
	public final boolean isRightOfLine(int i, int j) {
		// Here the sign test is reversed and strict, so points exactly on the right line fail.
		int startX = bottomLimit - offsetX;
		int baseY = baseTargetY;
		int endX = anchorRight - offsetX;
		int endY = bottomY2;
		int dx = endX - startX;
		int dy = endY - baseY;
		int cross = (i - startX) * dy + (j - baseY) * -dx;
		if (cross < 0) {
			return true;
		} else {
			return false;
		}
	}
}
