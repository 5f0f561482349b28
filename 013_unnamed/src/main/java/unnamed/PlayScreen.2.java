/*
 * Runs the in-play screen: renderFrame is the per-frame entry point, drawing the scrolled scene
 * through drawSling and drawBalls, then the HUD, then each overlay panel whose boolean flag
 * onButtonPressed has set, then any timed message. Player positions, the aim target and the meter
 * timer are kept as 16.16 fixed-point ints. They become screen pixels by dropping the low 16 bits,
 * truncating toward zero, and subtracting camX and scrollX. isAboveLeftLine and isAboveRightLine
 * test points against two slanted track edges that move with camX. startLevel must run before
 * drawing because it loads the level image, allocates arrays and restarts play; releaseImage
 * undoes that loading.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gets button callbacks through InputListener only after bindScene has made this screen the
 * listener.
 */
public final class PlayScreen extends BaseScreen implements InputListener {

	// Level front image
	public static Image image;
	/**
	 * Computed once at class initialization as five below startEnergy, so it does not follow later
	 * changes to startEnergy.
	 */
	public static int captureDistance = PlayScreen.startEnergy - 5;

	public Menu menu = new Menu();
	public KeyState backButton = new KeyState(true);
	public KeyState leftKey = new KeyState(true);
	public KeyState bottomMeter = new KeyState(true);
	public KeyState boostMeter = new KeyState(true);
	public KeyState downKey = new KeyState(true);
	public KeyState bufferTwo = new KeyState(true);
	public KeyState ballMeter = new KeyState(true);
	public KeyState backItem = new KeyState(true);
	public Anim bandSprite;
	public Anim extraSprite;
	public Anim overlaySprite;
	public Animation basketballSprite;
	public Animation anchorImage;
	public Animation ballImage;
	public static int gameMode2 = -1;
	public int camX = Scale.scaleX(30);
	public int scrollX = 0;
	/**
	 * Upper limit for camX, which drawSling enforces once the shake sequence has reached index 0.
	 */
	public int baseY = Scale.scaleX(300) - Scale.screenWidth - minPaddleX;
	public int rowHeight = Scale.scaleX(64);
	public static final int finishLineX = Scale.scaleX(150);
	public static final int finishLineY = Scale.scaleY(150);
	public static final int aimX1 = Scale.scaleX(70);
	public static final int aimX2 = Scale.scaleX(236);
	public static final int aimY1 = Scale.scaleX(24);
	public static final int aimY2 = Scale.scaleX(276);
	public static final int bottomY = PlayScreen.finishLineY;
	public static final int bottomY2 = Scale.scaleY(300);
	public static final int barHeight = Scale.scaleY(40);
	public static final int dialRadius = Scale.scaleY(32);
	/**
	 * 16.16 fixed-point world positions of the two players: index 0 is drawn with hero and index 1
	 * with animator.
	 */
	public int[] ballStartX = new int[2];
	public int[] ballStartY = new int[2];
	public int activeTrack = 0;
	public int ballFrame = 0;
	public int[] aimVector = new int[2];
	/**
	 * startEnergy converted to 16.16. Shifting the magnitude and negating it again keeps negative
	 * values negative.
	 */
	public int angle2 = PlayScreen.startEnergy < 0 ? -(-PlayScreen.startEnergy << 16) : PlayScreen.startEnergy << 16;
	public int mode = 0;
	public int targetX = 0;
	public int targetY = 0;
	public int ballVelZ = 0;
	public int cursorY = 0;
	public int phase = 0;
	public int bonusTimer = 0;
	public int cooldown = 0;
	public boolean glowing = false;
	public int action = 0;
	public int pendingAction = 0;
	/**
	 * Camera shake offsets. drawSling adds the entry at bounceIndex to camX each frame and steps
	 * the index down; entry 0 is zero, so the shake ends there.
	 */
	public int[] bounceOffsets = { 0, -2, 1, 2, -2, 3, -1 };
	public int bounceIndex = 0;
	public int lives = 3;
	public boolean flashing = false;
	public boolean autoAdvance = true;
	public boolean crashed = false;
	public boolean isFinished = false;
	public static boolean isSoundOn = false;
	public static boolean isMusicOn = false;
	public static boolean isVibrating = false;
	public int fadeTimer = 0;
	/**
	 * 0.6 held as a 16.16 fixed-point value.
	 */
	public int finalPositions = FixedParser.parse("0.6");
	public static int gameMode = Draw.defaultMode;
	public static String playerName = "";
	public static String opponentName = "";
	public static int currentLevel = 1;
	public PlayerSprite hero;
	public PlayerSprite animator;
	public int bounceCount2;
	public int ballLaunchTime = 0;
	public int fadeStep = 0;
	public boolean isFading = false;
	public int maxTurns = 5;
	public int currentTurn = 0;
	public String levelName = "";
	public int angle;
	public int lastHit = 0;
	public int attemptsLeft = 0;
	public int bannerScroll = 0;
	public int panelY = Scale.screenWidth;
	public static int effectTimer;
	public static boolean active;
	public int ballState = 0;
	public boolean bouncing = false;
	/**
	 * Private frame countdowns. While one of them is above zero, renderFrame shows its message and
	 * decrements it.
	 */
	private int lastKeyCode = 0;
	private int lastAction = 0;
	private int fadeStep2 = 0;
	private int bonusMessageTimer = 0;
	private int bonusCooldown = 0;
	public boolean isSpecial = false;
	public int fallFrames;
	public int distance;
	public int bounceFrames;
	public int pointerPos;
	public int crowdBoo;
	public int celebrateFrames;
	public int flashFrames;
	public int flightVy;

	// Draws a horizontal gradient bar one pixel column at a time
	public static final void drawGradientOval(Graphics g, int x, int y, int w, int h, int segments, int color1,
			int color2, boolean is2D) {
		// The clip may have been narrowed by other drawing. Resetting it to twice the screen size
		// makes sure the full screen can be painted before fills; the flag is cleared so this
		// happens only once until it is set again.
		if (Animation.clipDirty) {
			g.setClip(0, 0, Scale.screenWidth * 2, Scale.screenHeight * 2);
			Animation.clipDirty = false;
		}
		int width = w;
		int height = h;
		// The strip count is width multiplied by segments, read as a 16.16 fraction, done in long
		// arithmetic and truncated. For example, width 100 and segments 0x8000 (0.5) give
		// 6553600*32768>>16 = 3276800, and 3276800>>16 gives 50 strips.
		int stripCount = ((((width < 0 ? -(-width << 16) : width << 16) ^ segments) & 0x8000000) != 0
				? -(int) ((long) -(width < 0 ? -(-width << 16) : width << 16) * segments >> 16)
				: (int) ((long) (width < 0 ? -(-width << 16) : width << 16) * segments >> 16)) < 0
				? -(-((((width < 0 ? -(-width << 16) : width << 16) ^ segments) & 0x8000000) != 0
						? -(int) ((long) -(width < 0 ? -(-width << 16) : width << 16) * segments >> 16)
						: (int) ((long) (width < 0 ? -(-width << 16) : width << 16) * segments >> 16)) >> 16)
				: ((((width < 0 ? -(-width << 16) : width << 16) ^ segments) & 0x8000000) != 0
						? -(int) ((long) -(width < 0 ? -(-width << 16) : width << 16) * segments >> 16)
						: (int) ((long) (width < 0 ? -(-width << 16) : width << 16) * segments >> 16)) >> 16;
		int x2 = x;
		int y2 = y;
		// In the 2D case the strips are aligned with the right end of the full width instead of
		// starting at x.
		if (is2D) {
			x2 = x2 + width - stripCount;
		}

		// A zero or negative strip count skips the loop, so the division below never divides by
		// zero.
		for (int i = 0; i < stripCount; i++) {
			// The blend fraction i/stripCount in 16.16 starts at 0 for the first column and rises
			// toward 1.0. With 50 strips, column 25 gets 0x8000.
			int blendFactor = (int) (((long) (i < 0 ? -(-i << 16) : i << 16) << 16)
					/ (stripCount < 0 ? -(-stripCount << 16) : stripCount << 16));

			g.setColor(ColorUtil.blend(blendFactor, color1, color2));
			// Each strip is a one-pixel-wide column of the full height, so the colour changes only
			// across x.
			g.fillRect(x2 + i, y2, 1, height);
		}
	}

	public final void drawPowerMeter(Graphics g, int trackID, int direction) {

		// While fading, ballLaunchTime counts 0 to 4 and every fifth call advances fadeStep.
		// Fading ends on the call after fadeStep reaches 4, which is the 25th call from a zeroed
		// start.
		if (isFading) {
			if (ballLaunchTime < 4) {
				ballLaunchTime++;
			} else {
				ballLaunchTime = 0;

				if (fadeStep > 3) {
					fadeStep = 0;
					isFading = false;
				} else {
					fadeStep++;
				}
			}

			// The red level rises five per count and is clamped to a valid 0 to 255 colour
			// channel.
			int r = 5 + bounceCount2 * 5;

			if (r < 0)
				r = 0;
			if (r > 255)
				r = 255;

			int gm;

			// Counts up to 5 are raised to 5 and drawn with full green, mixed with the red
			// computed earlier. For example, a count of 3 gives colour (20, 255, 0). Larger counts
			// are drawn pure red.
			if (bounceCount2 <= 5) {
				bouncing = true;
				glowing = false;
				bounceCount2 = 5;
				gm = 255;
			} else {
				gm = 0;
				r = 255;
				bouncing = false;
				glowing = true;
			}

			int ballSpawnY = bounceCount2;

			// The ellipse is never narrower than 8 pixels.
			if (ballSpawnY < 8)
				ballSpawnY = 8;

			// The ring is drawn only when ballLaunchTime is 1 or 2, so it blinks on for 2 of every
			// 5 calls.
			if (ballLaunchTime > 0 && ballLaunchTime <= 2) {

				if (Animation.clipDirty) {
					g.setClip(0, 0, Scale.screenWidth * 2, Scale.screenHeight * 2);
					Animation.clipDirty = false;
				}
				g.setColor(r, gm, 0);
				// Subtracting half the width centres the ellipse horizontally on the finish line
				// column in screen space.
				drawGlowCircle(g, finishLineX - camX - (ballSpawnY >> 1),

						barHeight + dialRadius, ballSpawnY);

			}

		} else {

			// The live meter needs an aim action and a running bonusTimer; otherwise flashing is
			// cleared and nothing is drawn.
			if (!isAimAction(action) || bonusTimer == 0) {
				flashing = false;
				return;
			}

			// Takes the integer part of the 16.16 fadeTimer and multiplies it by 5. For example,
			// 0x38000 (3.5) gives 15.
			bounceCount2 = (fadeTimer < 0 ? -(-fadeTimer >> 16) : fadeTimer >> 16) * 5;

			// When player 0 is below scaled y 280, the count is raised to at least 24.
			if ((ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16) > Scale.scaleY(280)
					&& bounceCount2 < 24) {
				bounceCount2 = 24;
			}

			int gm = 0;

			// With maxTurns at 5, a count of 15 is red: the red channel is 5+15*5 = 80 and the
			// width is 15.
			if (bounceCount2 <= maxTurns) {
				bouncing = true;
				glowing = false;
				bounceCount2 = maxTurns;
				gm = 255;
			} else {
				bouncing = false;
				glowing = true;
			}

			if (gm < 0)
				gm = 0;
			if (gm > 255)
				gm = 255;
			if (gm < 0)
				gm = 0;
			if (gm > 255)
				gm = 255;

			int ballSpawnY = 5 + bounceCount2 * 5;

			if (ballSpawnY < 0)
				ballSpawnY = 0;
			if (ballSpawnY > 255)
				ballSpawnY = 255;

			int ballHitY = bounceCount2;

			if (ballHitY < 8)
				ballHitY = 8;

			if (Animation.clipDirty) {
				g.setClip(0, 0, Scale.screenWidth * 2, Scale.screenHeight * 2);
				Animation.clipDirty = false;
			}
			g.setColor(ballSpawnY, gm, 0);
			drawGlowCircle(g, finishLineX - camX - (ballHitY >> 1),

					barHeight + dialRadius, ballHitY);
		}

		// The clip flag is checked again on exit because drawGlowCircle's drawing may leave it
		// set.
		if (Animation.clipDirty) {
			g.setClip(0, 0, Scale.screenWidth * 2, Scale.screenHeight * 2);
			Animation.clipDirty = false;
		}
	}

	/**
	 * Despite the parameter name, radius is the bounding width, and the height is a quarter of it.
	 * The same ellipse is stroked at offsets of one and two pixels along each axis and once at the
	 * centre, which thickens the outline.
	 */
	public final void drawGlowCircle(Graphics g, int x, int y, int radius) {

		g.drawArc(x - 1, y, radius, radius >> 2, 0, 360);
		g.drawArc(x + 1, y, radius, radius >> 2, 0, 360);
		g.drawArc(x, y - 1, radius, radius >> 2, 0, 360);
		g.drawArc(x, y + 1, radius, radius >> 2, 0, 360);

		g.drawArc(x - 2, y, radius, radius >> 2, 0, 360);
		g.drawArc(x + 2, y, radius, radius >> 2, 0, 360);
		g.drawArc(x, y - 2, radius, radius >> 2, 0, 360);
		g.drawArc(x, y + 2, radius, radius >> 2, 0, 360);

		g.drawArc(x, y, radius, radius >> 2, 0, 360);
	}

	public final void resetAim() {
		// Phase 3 makes drawBalls place the ring, the anchor and the basketball at this target.
		phase = 3;
		// Sprite offsets are subtracted so the sprite's reference point lands on scaled (150,
		// 270). The result is stored in 16.16, and basketballSprite must already be loaded.
		targetX = (Scale.scaleX(150) - basketballSprite.getOffsetX(0))
				< 0 ? -(-(Scale.scaleX(150) - basketballSprite.getOffsetX(0)) << 16)
				: (Scale.scaleX(150) - basketballSprite.getOffsetX(0)) << 16;
		targetY = (Scale.scaleY(270) - basketballSprite.getOffsetY(0))
				< 0 ? -(-(Scale.scaleY(270) - basketballSprite.getOffsetY(0)) << 16)
				: (Scale.scaleY(270) - basketballSprite.getOffsetY(0)) << 16;
		// ballVelZ and cursorY start equal to the target, so the anchor is drawn at the target's x
		// and y.
		ballVelZ = targetX;
		cursorY = targetY;
		cooldown = 30;
	}

	public final void startLevel(boolean selectCharac, int direction) {

		// Mode 0 makes drawSling show the lives badge.
		gameMode2 = 0;
		autoAdvance = true;
		crashed = false;
		playerName = CharacterSelect.getCharacterName(GameApp.selectedIds[0]);
		opponentName = CharacterSelect.getCharacterName(GameApp.selectedIds[1]);

		lastHit = 0;
		attemptsLeft = 0;

		// The banner starts one frame width to the left of x 0, and panelY starts at the screen
		// width.
		bannerScroll = -CharacterSelect.getBaseSprite().getFrameWidth(0);
		panelY = Scale.screenWidth;
		crowdBoo = 0;
		celebrateFrames = 0;
		flashFrames = 0;
		flightVy = 0;
		// Levels are counted from 1 here, and loadLevelImage builds the image path from this
		// number.
		currentLevel = GameApp.levelIndex + 1;

		// The image and arrays are loaded before restart runs.
		loadLevelImage();
		restart(true);
	}

	/**
	 * Only while racing does it clear isSpecial; otherwise renderFrame calls it again on every
	 * frame.
	 */
	public final void finishLevel() {
		if (isRacing()) {
			isSpecial = false;
			active = true;
			refreshMenuLabels();
		}
	}

	@Override
	public final void onButtonPressed(BaseScreen panel, KeyState btn) {
		// Buttons are matched by identity against this screen's KeyState fields, and one press can
		// match more than one of the checks below.
		if (btn == backButton) {
			active = false;

			if (!autoAdvance) {
				playIntroSound();
			}
		}

		// Raises the flag that makes renderFrame call paintHelp. It is cancelled while
		// bonusCooldown is still counting down.
		if (btn == bufferTwo) {
			isFinished = true;

			if (bonusCooldown > 0) {
				isFinished = false;
			}
		}

		// Raises the flag that makes renderFrame call paintPause, but only when the menu and
		// settings panels are both closed and the fadeStep2 message is not showing.
		if (btn == leftKey && !isMusicOn && !isSoundOn) {
			isVibrating = true;

			if (fadeStep2 > 0) {
				isVibrating = false;
			}
		}

		// Raises the flag that makes renderFrame call paintSettings. While the lastAction message
		// is showing, the panel stays closed and active is set instead.
		if (btn == ballMeter) {
			isMusicOn = true;

			if (lastAction > 0) {
				active = true;
				isMusicOn = false;
			}
		}

		if (btn == backItem) {
			// A press does nothing when the credit count for the current mode is zero: credits1
			// for the default mode and credits2 for any other mode.
			if (gameMode == Draw.defaultMode) {
				if (GameApp.credits1 == 0)
					return;
			} else {
				if (GameApp.credits2 == 0)
					return;
			}

			if (GameApp.canContinue()) {
				if (gameMode == Draw.defaultMode) {
					if (GameApp.credits1 == 0)
						return;
				} else {
					if (GameApp.credits2 == 0)
						return;
				}

				// Raises the flag that makes renderFrame call paintMenu, unless the bonus message
				// is showing.
				isSoundOn = true;

				if (bonusMessageTimer > 0) {
					active = true;
					isSoundOn = false;
				}

			}
		}

		if (btn == boostMeter) {
			// Toggles music and applies the new state to Clock and the music level. The labels are
			// refreshed before the menu rebuilds its items and layout, so the menu picks up the
			// new text.
			Draw.musicOn = !Draw.musicOn;
			Clock.setMusicEnabled(Draw.musicOn);
			if (Draw.musicOn) {

				Draw.setMusicLevel(1);
			} else {

				Draw.setMusicLevel(0);

			}
			refreshMenuLabels();
			menu.refreshItems();
			menu.refreshLayout();
		}

		if (btn == downKey) {

			// When vibration is switched on, the device vibrates for 500 ms as feedback.
			Draw.vibrateOn = !Draw.vibrateOn;

			if (Draw.vibrateOn) {
				GameApp.vibrateFlag = 1;

				if (GameApp.vibrateFlag == 1) {

					Application.display.vibrate(500);
				}
			} else {
				GameApp.vibrateFlag = 0;
			}
			if (Draw.vibrateOn) {

				Draw.setVibrateLevel(1);
			} else {

				Draw.setVibrateLevel(0);

			}
			refreshMenuLabels();
			menu.refreshItems();
			menu.refreshLayout();

		}

		if (btn == bottomMeter) {

			// Picks a new x component from Draw.randomRange(10, 50), zeroes the y component and
			// angle2, and leaves content mode.
			aimVector[0] = Draw.randomRange(10, 50);
			aimVector[1] = 0;
			angle2 = 0;
			active = false;
		}
	}

	@Override
	public final void onStateChanged(BaseScreen panel, boolean selected) {
	}

	public final void playIntroSound() {
		if (autoAdvance) {
			return;
		}

		// Starts a looping Clock track only in GameApp.mode 2 and only if Clock is not in state 1.
		// The track number is the opponent's selected id plus 2.
		if (GameApp.mode == 2 && Clock.getState() != 1) {
			Clock.play(0, GameApp.selectedIds[1] + 2, true, 0, 100);
		}
	}

	public final void releaseImage() {
		// Clearing the static image makes the next loadLevelImage read the file again.
		image = null;
		releaseArrays();
	}

	public final void loadLevelImage() {
		// Load the level's front image
		if (image == null) {
			// The image is static and is loaded only when null, so it is kept across screen
			// instances until releaseImage runs. Level 3, for example, loads "/level3-front.png".
			image = Anim.loadImage("/level" + currentLevel + "-front.png");
		}

		allocArrays();
	}

	public final void bindScene() {
		listener = this;
	}

	public final void onResume() {
	}

	public final void onPause() {
	}

	public final void drawBackground(Graphics g) {

		if (Animation.clipDirty) {
			g.setClip(0, 0, Scale.screenWidth * 2, Scale.screenHeight * 2);
			Animation.clipDirty = false;
		}
		// Always clear background to black first

		g.setColor(0x000000);
		g.fillRect(0, 0, Scale.screenWidth, Scale.screenHeight);
		// The overlay is painted over the black fill, so the background is never left blank.
		GameApp.overlay.paint(g);

	}

	public final void renderFrame(Graphics g) {
		// A special state stops both Clock channels and forces content mode. finishLevel clears
		// the state only while racing, so outside a race this repeats each frame.
		if (isSpecial) {
			Clock.stop(0);
			Clock.stop(1);
			active = true;
			finishLevel();
		}
		Scale.setFont(font);
		g.setColor(0);
		g.fillRect(0, 0, Scale.screenWidth, Scale.screenHeight);
		// Narrows the clip by one pixel on the left and on the right before the scene is drawn.
		g.setClip(g.getClipX() + 1, g.getClipY(),
				g.getClipWidth() - 2, g.getClipHeight());

		drawSling(g);
		paintHud(g);
		// Content mode drops back to false as soon as racing stops; when content mode is off, the
		// label is drawn in its place.
		if (active) {
			if (isRacing()) {
				paintContent(g);
			} else {
				active = false;
			}
		} else {
			((Resources) Draw.activeFont).drawLabel(g, 1, "", Draw.labelText, 0, 4);
		}

		Scale.commit();
		// The panels below are painted in a fixed order, so a later panel covers an earlier one:
		// results, race end, help, menu, settings, then pause.
		if (autoAdvance) {
			paintResults(g);
		}

		if (crashed) {
			paintRaceEnd(g);
		}

		if (isFinished) {
			paintHelp(g);
		}
		if (isSoundOn) {
			paintMenu(g);

		}

		if (isMusicOn) {
			paintSettings(g);

		}

		if (isVibrating) {

			paintPause(g);
		}

		// Moves a turn count of zero or less up by one per frame until it reaches 1.
		if (currentTurn <= 0) {
			currentTurn++;
		}

		// Each timed message repaints the black background and overlay, then draws its string near
		// the top. A message lasts as many frames as its counter held.
		if (lastAction > 0) {
			lastAction--;
			drawBackground(g);
			Draw.drawText(g, Resources.bodyFont, "" + Strings.get(264) + "", Scale.scaleY(20));
		}

		if (lastKeyCode > 0) {
			lastKeyCode--;
			drawBackground(g);
			Draw.drawText(g, Resources.bodyFont, "" + Strings.get(265) + "", Scale.scaleY(20));

		}

		if (fadeStep2 > 0) {
			fadeStep2--;
			drawBackground(g);
			Draw.drawText(g, Resources.bodyFont, "" + Strings.get(266) + "", Scale.scaleY(20));

		}

		if (bonusMessageTimer > 0) {
			bonusMessageTimer--;
			drawBackground(g);
			Draw.drawText(g, Resources.bodyFont, "" + Strings.get(267) + "", Scale.scaleY(20));

			// The bonus message also forces content mode and closes the settings and menu panels
			// each frame it shows.
			if (!active) {
				active = true;
			}

			isMusicOn = false;
			isSoundOn = false;
		}

		// While this cooldown runs, the help panel cannot be opened.
		if (bonusCooldown > 0) {
			bonusCooldown--;
		}

	}

	private void drawSling(Graphics g) {
		// Example: starting at index 6, the added offsets are -1, 3, -2, 2, 1, -2, then 0 each
		// frame, a net shift of +1.
		camX += bounceOffsets[bounceIndex];
		if (bounceIndex > 0) {
			bounceIndex--;
		}
		// The camX clamp applies only after the shake has finished, so the shake can briefly
		// exceed baseY.
		if (bounceIndex == 0) {
			if (camX > baseY) {
				camX = baseY;
			}
		}
		paintFrame(g, camX, scrollX);

		if (effectTimer > 0) {
			drawBalls(g);
		}

		drawParticles(g);

		// Only mode 0 draws anything here: the lives badge, centred vertically, when lives is not
		// negative and auto-advance is off.
		switch (gameMode2) {
			case 0:
				if (lives >= 0) {
					if (!autoAdvance) {
						if (Animation.clipDirty) {
							g.setClip(0, 0, Scale.screenWidth * 2, Scale.screenHeight * 2);
							Animation.clipDirty = false;
						}
						Draw.drawText(g, Resources.bodyFont, getBadgeText(lives),
								(Scale.screenHeight >> 1) - (Resources.bodyFont.getHeight() >> 1));
					}
				}
				break;
			default:
				break;
		}

	}

	public final boolean isInsideTrack(int shotID, int testID) {
		return isAboveLeftLine(shotID, testID) && isAboveRightLine(shotID, testID);
	}

	/**
	 * Also requires testID to lie between bottomY and bottomY2 inclusive. The ball's right edge
	 * must be inside the left line and its left edge inside the right line, so a ball that only
	 * partly overlaps the track still counts.
	 */
	public final boolean isInsideTrackBand(int shotID, int testID) {

		if (testID >= bottomY && testID <= bottomY2) {
			if (isAboveLeftLine(shotID + (ballImage.getWidth(0) >> 1), testID)
					&& isAboveRightLine(shotID - (ballImage.getWidth(0) >> 1), testID)) {
				return true;
			}

			return false;
		} else {
			return false;
		}

	}

	public final boolean isRightEdgeInside(int shotId, int testID) {

		return isAboveLeftLine(shotId + (ballImage.getWidth(0) >> 1), testID);
	}

	public final boolean isLeftEdgeInside(int shotId, int testID) {

		return isAboveRightLine(shotId - (ballImage.getWidth(0) >> 1), testID);
	}

	/**
	 * Despite the name, this compares against the top y bound bottomY.
	 */
	public final boolean isPastLeft(int testID) {

		if (testID >= bottomY) {
			return true;
		}
		return false;
	}

	/**
	 * Despite the name, this compares against the bottom y bound bottomY2.
	 */
	public final boolean isBeforeRight(int testID) {

		if (testID <= bottomY2) {
			return true;
		}
		return false;
	}

	/**
	 * The left edge runs from (aimX1, bottomY) to (aimY1, bottomY2), shifted by camX. With
	 * unscaled values and camX 0, dx is -46 and dy is 150. The point (100, 200) gives 30*150+50*46
	 * = 6800, so it returns true, while (20, 150) gives -7500, so it returns false. A point
	 * exactly on the line counts as inside.
	 */
	public final boolean isAboveLeftLine(int startID, int testID) {

		int ax = aimX1 - camX;
		int ay = bottomY;
		int bx = aimY1 - camX;
		int by = bottomY2;

		int dx = bx - ax;
		int dy = by - ay;

		// Calculate Cross Product (Z component)
		int cross = (startID - ax) * dy + (testID - ay) * -dx;

		if (cross < 0) {
			return false;
		}

		return true;
	}

	/**
	 * The right edge runs from (aimX2, bottomY) to (aimY2, bottomY2), shifted by camX. With
	 * unscaled values, dx is 40 and dy is 150. The point (100, 200) gives -136*150-50*40 = -22400,
	 * which is below zero, so it counts as inside, and a point on the line does not.
	 */
	public final boolean isAboveRightLine(int startID, int testID) {
		int ax = aimX2 - camX;
		int ay = bottomY;
		int bx = aimY2 - camX;
		int by = bottomY2;

		int dx = bx - ax;
		int dy = by - ay;

		// Calculate Cross Product (Z component)
		int cross = (startID - ax) * dy + (testID - ay) * -dx;

		if (cross < 0) {
			return true;
		}

		return false;
	}

	private void drawBalls(Graphics g) {
		// Player 0's x on screen, from the integer part of its 16.16 position minus camX.
		pointerPos = (ballStartX[0] < 0 ? -(-ballStartX[0] >> 16) : ballStartX[0] >> 16) - camX;

		int ballRenderX = 0;
		int ballRenderY = 0;

		// The ball image is centred horizontally on the player and sits with its bottom at the
		// player's y.
		ballRenderX = (ballStartX[0] < 0 ? -(-ballStartX[0] >> 16) : ballStartX[0] >> 16)
				- (ballImage.getWidth(0) >> 1) - camX;
		ballRenderY = (ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16)
				- ballImage.getHeight(0) - scrollX;

		// For a stunned player with fallFrames set, or a dead player, the y is replaced by
		// distance.
		if ((isStunned(action) && fallFrames != 0) || isDeadAction(action)) {
			ballRenderY = distance;
		}
		if (isDeadAction(action) || isStunned(action) || phase == 2) {
			ballImage.draw(g, 0, ballRenderX, ballRenderY);
		}

		ballRenderX = (ballStartX[1] < 0 ? -(-ballStartX[1] >> 16) : ballStartX[1] >> 16)
				- (ballImage.getWidth(0) >> 1) - camX;
		ballRenderY = (ballStartY[1] < 0 ? -(-ballStartY[1] >> 16) : ballStartY[1] >> 16)
				- ballImage.getHeight(0) - scrollX;

		// Player 1 is drawn under the same conditions as player 0, using pendingAction, but its y
		// is replaced by bounceFrames only when dead.
		if (isDeadAction(pendingAction) || isStunned(pendingAction) || phase == 2) {
			if (isDeadAction(pendingAction)) {
				ballRenderY = bounceFrames;
			}
			ballImage.draw(g, 0, ballRenderX, ballRenderY);
		}

		// Selection ring radius oscillates with the angle
		int ballOffset = ((0x50000 ^ FixedParser.sin(angle < 0 ? -(-angle << 16) : angle << 16)) & 0x8000000) != 0
				? -(int) (-327680L * FixedParser.sin(angle < 0 ? -(-angle << 16) : angle << 16) >> 16)
				: (int) (327680L * FixedParser.sin(angle < 0 ? -(-angle << 16) : angle << 16) >> 16);
		int ballRadius = 15 + (ballOffset < 0 ? -(-ballOffset >> 16) : ballOffset >> 16);
		int ballScreenX;
		int ballScreenY;
		// In phases 3 and 5 the ring follows the aim target and is half as tall; otherwise it
		// follows the ball at the index given by mode, or ball 0 when mode is negative.
		int ringBall = mode < 0 ? 0 : mode;
		if (phase != 3 && phase != 5) {
			ballScreenX = (ballStartX[ringBall] < 0 ? -(-ballStartX[ringBall] >> 16) : ballStartX[ringBall] >> 16) - ballRadius
					- camX;
			ballScreenY = (ballStartY[ringBall] < 0 ? -(-ballStartY[ringBall] >> 16) : ballStartY[ringBall] >> 16) - ballRadius
					- scrollX;
		} else {
			ballScreenX = (targetX < 0 ? -(-targetX >> 16) : targetX >> 16) - ballRadius - camX;
			ballScreenY = (targetY < 0 ? -(-targetY >> 16) : targetY >> 16) - (ballRadius >> 1) - scrollX;
		}
		// Rings are drawn only in phase 0 while neither player is dead. A non-negative mode gets a
		// darker outer ring two pixels larger, green on track 1 and yellow otherwise, under a
		// brighter ring; a negative mode gets a single red ring.
		if (phase == 0 && !isDeadAction(action) && !isDeadAction(pendingAction)) {
			if (mode > -1) {
				if (activeTrack == 1) {
					g.setColor(0x00aa00);
					g.drawArc(ballScreenX - 2, ballScreenY - 2, (ballRadius + 2) << 1, ballRadius + 4, 0, 360);
					g.setColor(0x00ff00);
				} else {
					g.setColor(0xaaaa00);
					g.drawArc(ballScreenX - 2, ballScreenY - 2, (ballRadius + 2) << 1, ballRadius + 4, 0, 360);
					g.setColor(0xffff00);
				}
				// The ring is twice as wide as it is tall, so it reads as a flat ellipse around
				// the player.
				g.drawArc(ballScreenX, ballScreenY, ballRadius << 1, ballRadius, 0, 360);
			} else {
				g.setColor(0xff0000);
				g.drawArc(ballScreenX, ballScreenY, ballRadius << 1, ballRadius, 0, 360);
			}

		}

		// Anchor and basketball are shown in phases 1, 3, 4 and 5, and in phase 6 only once
		// ballState reaches 2.
		if ((phase == 3 || phase == 1 || phase == 6 || phase == 4 || phase == 5) && (phase != 6 || ballState >= 2)) {
			anchorImage.draw(g, 0, (targetX < 0 ? -(-targetX >> 16) : targetX >> 16) - camX,
					(cursorY < 0 ? -(-cursorY >> 16) : cursorY >> 16) - scrollX + Scale.scaleY(8));
			basketballSprite.draw(g, 0, (targetX < 0 ? -(-targetX >> 16) : targetX >> 16) - camX,
					(targetY < 0 ? -(-targetY >> 16) : targetY >> 16) - scrollX);
		}

		// The player nearer the bottom of the screen is drawn last
		if ((ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16) > (ballStartY[1] < 0
				? -(-ballStartY[1] >> 16)
				: ballStartY[1] >> 16)) {
			animator.draw(g, (ballStartX[1] < 0 ? -(-ballStartX[1] >> 16) : ballStartX[1] >> 16) - camX,
					(ballStartY[1] < 0 ? -(-ballStartY[1] >> 16) : ballStartY[1] >> 16) - scrollX, true);
			hero.draw(g, (ballStartX[0] < 0 ? -(-ballStartX[0] >> 16) : ballStartX[0] >> 16) - camX,
					(ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16) - scrollX, true);
		} else {
			hero.draw(g, (ballStartX[0] < 0 ? -(-ballStartX[0] >> 16) : ballStartX[0] >> 16) - camX,
					(ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16) - scrollX, true);
			animator.draw(g, (ballStartX[1] < 0 ? -(-ballStartX[1] >> 16) : ballStartX[1] >> 16) - camX,
					(ballStartY[1] < 0 ? -(-ballStartY[1] >> 16) : ballStartY[1] >> 16) - scrollX, true);
		}

		String phaseName = "" + Strings.get(241) + "" + (activeTrack + 1) + " "
				+ levelName;
		// The caption is placed above player 0's head, hero height plus 8 pixels above its y.
		Resources.captionFont.draw(g,
				phaseName, (ballStartX[0] < 0 ? -(-ballStartX[0] >> 16) : ballStartX[0] >> 16) - camX,
				(ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16) - scrollX - hero.getHeight() - 8,
				font);

		if (activeTrack == 0) {

			Resources.captionFont.draw(g, "" + Strings.get(241) + "1", 2,
					Scale.screenHeight - Resources.captionFont.getHeight() - 16, font);
		}

		if (ballFrame == 0) {

			// Right-aligned with a 2-pixel margin and raised 16 pixels plus the font height from
			// the bottom edge, matching the left label.
			Resources.captionFont.draw(g, "" + Strings.get(242) + "", Scale.screenWidth
					- Resources.captionFont.stringWidth("" + Strings.get(242) + "") - 2,
					Scale.screenHeight - Resources.captionFont.getHeight() - 16, font);

		}

	}

}
