/*
 * Runs a level map and a timed boat chase round: paintScene draws the current state and also
 * advances the animation counters on every unpaused frame, while updateGame reads keys, moves
 * gameState between the map (0), the chase (1) and a result panel (2), counts the round down and
 * handles lives. Most of the state is static and shared by every instance: the level, the boat
 * counts, guardState, lives and the message timers. Level and state are kept separately for each
 * GameConfig.gameMode and are copied into currentLevel and gameState at the start of each update.
 * resetLevel works out the chase layout from sprite sizes, so the images must be loaded before it
 * runs.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.audio.Sound;
import com.dorbeno.j2me.lib.gfx.Device;
import com.dorbeno.j2me.lib.gfx.FrameRenderer;
import com.dorbeno.j2me.lib.gfx.ImageLoader;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.control.Button;
import com.dorbeno.j2me.lib.ui.control.ButtonListener;
import com.dorbeno.j2me.lib.ui.text.Label;
import com.dorbeno.j2me.lib.ui.widget.Menu;
import com.dorbeno.j2me.lib.ui.widget.MessageBox;
import com.dorbeno.j2me.lib.ui.widget.Skin;
import com.dorbeno.j2me.lib.ui.widget.TextPanel;
import com.dorbeno.j2me.lib.ui.widget.Widget;
import com.dorbeno.j2me.lib.util.RandomGenerator;
import com.dorbeno.j2me.lib.util.Rect;
import com.dorbeno.j2me.lib.util.TextBank;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Registers itself as the ButtonListener of menuScene in the constructor, so button clicks there
 * come back through onButtonClicked.
 */
public final class ChaseScene extends Widget implements ButtonListener {
	/**
	 * savedLevel belongs to gameMode 0 and savedLevelAlt to the other mode; the map branch of
	 * updateGame writes currentLevel back into whichever of the two is active.
	 */
	public static int savedLevelAlt = 0;
	public static int savedLevel = 0;
	/**
	 * Indexes laneX and laneY, so it must stay within 0..4 while on the map or in the chase, and
	 * be at least 1 in state 2.
	 */
	public static int currentLevel = 0;
	private Image backgroundImage;
	/**
	 * Milliseconds left in a chase round. It starts at 25000, drops by Application.frameDelta each
	 * update, and secondsLeft is its whole-second display value, for example 24999 gives 24.
	 */
	private int timeRemaining;
	private int secondsLeft;
	/**
	 * Eight flags created by the constructor; clearFlags needs that allocation to have happened
	 * first.
	 */
	private static boolean[] sceneFlags;
	/**
	 * The Menu most recently handed to switchScene.
	 */
	private static Menu activeScene = null;
	private static Menu menuScene;
	static {
		ChaseScene.menuScene = new Menu();
	}

	private static Button startButton;
	static {
		ChaseScene.startButton = new Button(false);
	}

	private static Button retryButton;
	/**
	 * Cleared by onButtonClicked when the retry button of menuScene is clicked.
	 */
	private boolean retryPending;
	private static Button exitButton;
	static {
		ChaseScene.retryButton = new Button(true);
		ChaseScene.exitButton = new Button(true);
	}

	private static RandomGenerator randomGen;
	/**
	 * boatCount is reloaded on every update from normalBoatCount (gameMode 0) or altBoatCount. It
	 * limits which lanes the map allows and how many text-150 labels are drawn.
	 */
	public static int normalBoatCount = 3;
	public static int altBoatCount = 3;
	public static int boatCount = 3;
	/**
	 * gameState 0 is the map, 1 the chase and 2 the result panel. Outside gameMode 0, gameState is
	 * copied from pendingState on each update, so any lasting change has to be written to
	 * pendingState as well.
	 */
	public static int STATE_INTRO = 0;
	public static int STATE_GAME = 1;
	private static int STATE_GAME_OVER = 2;
	public static int gameState = 0;
	public static int pendingState = 0;
	/**
	 * Lane coordinates before Device scaling. Entries 0 to 3 are map markers, and entry 4 anchors
	 * the fin that swings on the map.
	 */
	private static int[] laneX = new int[] { 190, 201, 105, 30, 130 };
	private static int[] laneY = new int[] { 200, 96, 33, 170, 260 };
	private static Sprite boatIcon;
	private static Sprite skyImage;
	private static Sprite boatImage0;
	private static Sprite boatImage1;
	public static Sprite sharkImage0;
	private static Sprite sharkRevImage;
	public static Sprite sharkImage1;
	private static Sprite mouthImage;
	private static Sprite leftArrowImage;
	private static Sprite rightArrowImage;
	private static Sprite downArrowImage;
	private static Image waterImage;
	/**
	 * waterLineY is the last row of the sky image. The boat and the fin are placed relative to it.
	 */
	private int waterLineY;
	/**
	 * boatX and finX are centre x positions. Each sprite is drawn half its width to the left of
	 * that centre.
	 */
	private int boatX = 0;
	private int boatY = 0;
	private int boatWidth = 0;
	private int iconHeight = 0;
	private int finX = 0;
	private int finY = 0;
	/**
	 * Holds the width of sharkImage0, set in resetLevel, and is used as the fin's horizontal
	 * extent.
	 */
	private int finHeight = 0;
	/**
	 * Jitter offsets of 0 or 1 pixel, chosen again on every unpaused chase frame.
	 */
	private int boatOffsetX = 0;
	private int boatOffsetY = 0;
	private int finOffsetX = 0;
	private int finOffsetY = 0;
	/**
	 * Counts frames so that the boat drifts left by swingSpeed on every third unpaused frame.
	 */
	private int waveCounter = 0;
	private int skyOffset;
	private int waterOffset;
	/**
	 * arrowIndex 0, 1 and 2 select the left, right and down arrow. It is drawn only while
	 * warningShown is true.
	 */
	private int arrowIndex;
	private boolean warningShown;
	private int initialDelay;
	/**
	 * Milliseconds until warningShown next flips. A key press scores only while this is still
	 * positive.
	 */
	private int nextEventTimer;
	/**
	 * Grows by 10 per flip while below 125, so it stops at 130 and shortens the arrow window by
	 * that much.
	 */
	private int difficultyStep;
	/**
	 * 0 means idle, 1 means the boat is being pushed after a correct key, and 2 means the fin has
	 * caught the boat.
	 */
	private static int guardState = 0;
	/**
	 * While guardState is 1, swingStep grows by swingSpeed each frame up to swingMax and is added
	 * to boatX. With swingSpeed 1 it runs 1 to 6, moving the boat 21 pixels before it returns to
	 * 0.
	 */
	private int swingStep;
	private int swingSpeed;
	private int swingMax;
	/**
	 * Milliseconds since the catch. The result texts appear at 3000, and the softkeys and the
	 * confirm key become active at 4000.
	 */
	private int elapsedScore;
	/**
	 * Drives the fin on the map, which moves 1 pixel per frame between -swingRange and
	 * +swingRange.
	 */
	private int swingDirection;
	private int swingPos;
	private static final int swingRange = Device.scaleX(48);
	/**
	 * Values 0 to 3 draw sharkImage0 and values 4 to 8 draw sharkImage1, which gives a 9-frame
	 * cycle.
	 */
	private int finFrame;
	/**
	 * Pulses the marker colour between 32 and 240 in steps of 4.
	 */
	private int redLevel;
	private int redDirection;
	private static int shadowX = Device.scaleX(3);
	private static int shadowY = Device.scaleY(3);
	/**
	 * showHitLeft is set by a correct key and shows text 25; showHitRight is set by any other
	 * press and shows text 26.
	 */
	private static boolean showHitLeft = false;
	private static boolean showHitRight = false;
	/**
	 * Frames left for the blinking message lines. setMessageIndex sets it to 60 and each chase
	 * update lowers it by one.
	 */
	private static int messageTimer = 60;
	/**
	 * Set by resetLevel. While it stays true in state 1, the intro messageBox is drawn instead of
	 * the chase.
	 */
	protected static boolean showIntro = true;
	protected static MessageBox messageBox;

	/**
	 * flashTimer counts the frames during which the most recently lost life icon blinks.
	 * blinkCount paces that blink.
	 */
	private static int flashTimer = 0;
	private static int blinkCount = 0;
	private static TextPanel textPanel;

	static {
		messageBox = new MessageBox();
		ChaseScene.textPanel = new TextPanel();
	}

	/**
	 * Runs a 17-frame cycle in which the message lines are visible on 7 frames.
	 */
	private static int blinkTimer = 0;
	private static String messageLine1 = "";
	private static String messageLine2 = "";
	private static int messageIndex = 0;
	/**
	 * Restored to 3 whenever it drops below 0.
	 */
	public static int lives = 3;

	// Reseeds a fresh generator from the clock on every call.
	private static int randomInt(int min, int max) {
		ChaseScene.randomGen = new RandomGenerator();
		// The cast keeps only the low 32 bits of the millisecond clock.
		int rand = (int) System.currentTimeMillis();
		ChaseScene.randomGen.setSeed(rand);
		rand = ChaseScene.randomGen.nextInt();
		// Gives a value in the inclusive range min..max. For example, randomInt(0, 2) maps abs(n)
		// % 3 to 0, 1 or 2.
		rand = Math.abs(rand) % (max - min + 1) + min;
		return rand;
	}

	/**
	 * Fills the start, retry and exit labels from TextBank ids 115, 114 and 113, then resumes
	 * menuScene. The constructor calls it before the buttons are added.
	 */
	public static void setupMenu() {
		final BitmapFont resources = Skin.buttonFont;
		final String start = new StringBuffer("").append(TextBank.get(115)).append("").toString();
		ChaseScene.startButton.label = new Label(Skin.mediumFont, start);
		final String retry = new StringBuffer("").append(TextBank.get(114)).append("").toString();
		ChaseScene.retryButton.label = new Label(resources, retry);
		final String exit = new StringBuffer("").append(TextBank.get(113)).append("").toString();
		ChaseScene.exitButton.label = new Label(resources, exit);
		ChaseScene.menuScene.onResume();
	}

	public final void onButtonClicked(final Widget scene, final Button button) {
		// Only the retry button of menuScene is handled; every other click is ignored.
		if (scene == ChaseScene.menuScene && button == ChaseScene.retryButton) {
			this.retryPending = false;
		}
	}

	/**
	 * Restarts the clock and restores level and state for the active mode. Mode 0 always opens on
	 * the map; the other mode resumes pendingState and, if that is the chase, starts a fresh round
	 * through resetLevel.
	 */
	public final void onShow() {
		Application.resetClock();
		if (GameConfig.gameMode == 0) {
			ChaseScene.currentLevel = ChaseScene.savedLevel;
			ChaseScene.gameState = 0;
		} else {
			ChaseScene.currentLevel = ChaseScene.savedLevelAlt;
			ChaseScene.gameState = ChaseScene.pendingState;
		}
		GameScreen.reset();
		if (ChaseScene.gameState == ChaseScene.STATE_GAME) {
			this.resetLevel();
		}
	}

	public final void onPause() {
	}

	public final void onResume() {
	}

	/**
	 * Every counter step in here is skipped while GameScreen.pauseState is 1, so a paused frame
	 * redraws the same picture. The branches are: map or result, intro, running or caught chase,
	 * and then either the pause overlay or the corner icon.
	 */
	public final void paintScene(final Graphics g) {
		int slotX = 0;
		int slotY = 0;
		if (ChaseScene.gameState == ChaseScene.STATE_GAME_OVER) {
			// In state 2, updateGame has already moved currentLevel past the finished lane, so the
			// icon stays on the previous lane.
			slotX = Device.scaleX(ChaseScene.laneX[ChaseScene.currentLevel - 1]);
			slotY = Device.scaleY(ChaseScene.laneY[ChaseScene.currentLevel - 1]);
		} else {
			slotX = Device.scaleX(ChaseScene.laneX[ChaseScene.currentLevel]);
			slotY = Device.scaleY(ChaseScene.laneY[ChaseScene.currentLevel]);
		}
		final BitmapFont font = Skin.smallFont;
		if (ChaseScene.gameState == 0 || ChaseScene.gameState == ChaseScene.STATE_GAME_OVER) {
			g.drawImage(this.backgroundImage, 0, 0, 20);
			// The red value climbs 4 per frame from 32 to 240, then falls back to 32, which takes
			// 52 frames each way.
			if (this.redDirection == 0) {
				if (this.redLevel < 240) {
					if (GameScreen.pauseState != 1) {
						this.redLevel += 4;
					}
				} else {
					this.redDirection = 1;
				}
			} else if (this.redLevel > 32) {
				if (GameScreen.pauseState != 1) {
					this.redLevel -= 4;
				}
			} else {
				this.redDirection = 0;
			}
			g.setColor(this.redLevel, 0, 0);
			// The loop stops at length - 1, so only lanes 0 to 3 get a marker and a name.
			for (int i = 0; i < ChaseScene.laneX.length - 1; ++i) {
				final int startPixelX = Device.scaleX(ChaseScene.laneX[i]);
				final int startPixelY = Device.scaleY(ChaseScene.laneY[i]);
				g.fillArc(startPixelX, startPixelY, 12, 12, 0, 360);
				// Centres the name under the marker, then clamps it inside a 2-pixel margin. A
				// marker at x 10 with a 40-pixel name gives -10, which is clamped to 2.
				int labelX = startPixelX - (font.stringWidth(this.getLaneName(i)) >> 1);
				if (labelX < 2) {
					labelX = 2;
				}
				if (labelX + font.stringWidth(this.getLaneName(i)) > Device.width - 2) {
					labelX = Device.width - 2 - font.stringWidth(this.getLaneName(i));
				}
				if (GameScreen.pauseState != 1) {
					font.drawString(g, this.getLaneName(i), labelX, startPixelY + this.iconHeight, Device.textAnchor);
				}
			}
			g.setColor(0);
			// One text-150 label is added for each threshold that boatCount passes: above 0 at
			// lane 3, above 1 at lane 2, and above 2 right-aligned at the height of lane 1.
			if (ChaseScene.boatCount > 0 && GameScreen.pauseState != 1) {
				font.drawString(g, new StringBuffer("").append(TextBank.get(150)).append("").toString(), Device.scaleX(ChaseScene.laneX[3]), Device.scaleY(ChaseScene.laneY[3]), Device.textAnchor);
			}
			if (ChaseScene.boatCount > 1 && GameScreen.pauseState != 1) {
				font.drawString(g, new StringBuffer("").append(TextBank.get(150)).append("").toString(), Device.scaleX(ChaseScene.laneX[2]), Device.scaleY(ChaseScene.laneY[2]), Device.textAnchor);
			}
			final String known = new StringBuffer("").append(TextBank.get(150)).append("").toString();
			final int knownWidth = font.stringWidth(known);
			int knownX = Device.width - 2 - knownWidth;
			if (ChaseScene.boatCount > 2 && GameScreen.pauseState != 1) {
				font.drawString(g, new StringBuffer("").append(TextBank.get(150)).append("").toString(), knownX, Device.scaleY(ChaseScene.laneY[1]), Device.textAnchor);
			}
			// The fin on the map uses sharkImage0 while moving right and sharkRevImage while
			// moving left, reversing at ±swingRange.
			if (this.swingDirection == 0) {
				if (this.swingPos < ChaseScene.swingRange) {
					if (GameScreen.pauseState != 1) {
						++this.swingPos;
					}
				} else {
					this.swingDirection = 1;
				}
				final int frameX = Device.scaleX(ChaseScene.laneX[4]) + this.swingPos;
				final int frameY = Device.scaleY(ChaseScene.laneY[4]);
				ChaseScene.sharkImage0.draw(g, 0, frameX, frameY);
			} else {
				if (this.swingPos > -ChaseScene.swingRange) {
					if (GameScreen.pauseState != 1) {
						--this.swingPos;
					}
				} else {
					this.swingDirection = 0;
				}
				final int frameX = Device.scaleX(ChaseScene.laneX[4]) + this.swingPos;
				final int frameY = Device.scaleY(ChaseScene.laneY[4]);
				ChaseScene.sharkRevImage.draw(g, 0, frameX, frameY);
			}
			// Centres the boat icon horizontally on the selected lane.
			final int iconX = slotX - (ChaseScene.boatIcon.getWidth(0) >> 1);
			final int iconY = slotY;
			ChaseScene.boatIcon.draw(g, 0, iconX, iconY);
			if (ChaseScene.gameState == ChaseScene.STATE_GAME_OVER && GameScreen.pauseState != 1) {
				// The result backing box extends 10 scaled pixels above the panel text and is 20
				// scaled pixels taller than it, over the full panel width.
				final int backRectX = this.textPanel.bounds.x;
				final int backRectY = this.textPanel.textBounds.y - Device.scaleY(10);
				final int backRectW = this.textPanel.bounds.width;
				final int backRectH = this.textPanel.textBounds.height + Device.scaleY(20);
				g.setColor(11184810);
				g.fillRect(backRectX, backRectY, backRectW, backRectH);
				g.setColor(0);
				g.drawRect(backRectX, backRectY, backRectW - 1, backRectH - 1);
				FrameRenderer.drawFrame(g, 0, backRectX, backRectY, backRectW, backRectH);
				this.textPanel.paintScene(g);
			}
			GameScreen.drawSoftkeys(g, true);
		} else if (ChaseScene.showIntro) {
			GameApp.stage.drawBackground(g);
			FrameRenderer.drawFrame(g, 0, 0, 0, Device.width, Device.height);
			messageBox.paintScene(g);
			GameScreen.drawSoftkeys(g, true);
		} else {
			if (ChaseScene.guardState < 2) {
				GameApp.stage.drawBackground(g);
				if (GameScreen.pauseState != 1) {
					// A single roll from 1 to 100 sets four jitters through divisibility. For
					// example, 36 is divisible by 12 and 9 but not by 7 or 16, so only boatOffsetY
					// and finOffsetX become 1.
					final int timerCheck = this.randomInt(1, 100);
					this.boatOffsetY = ((timerCheck % 12 == 0) ? 1 : 0);
					this.finOffsetY = ((timerCheck % 7 == 0) ? 1 : 0);
					this.boatOffsetX = ((timerCheck % 16 == 0) ? 1 : 0);
					this.finOffsetX = ((timerCheck % 9 == 0) ? 1 : 0);
					if (this.waveCounter < 2) {
						++this.waveCounter;
					} else {
						this.waveCounter = 0;
						this.boatX -= this.swingSpeed;
					}
					// The water moves 2 pixels per frame and the sky 1, each wrapping at its image
					// width. Two copies drawn one width apart keep each strip continuous.
					if (this.waterOffset > -ChaseScene.waterImage.getWidth()) {
						this.waterOffset -= 2;
					} else {
						this.waterOffset = 0;
					}
					if (this.skyOffset > -ChaseScene.skyImage.getWidth(0)) {
						--this.skyOffset;
					} else {
						this.skyOffset = 0;
					}
					// In the push state, swingStep ramps up and then guardState returns to 0 on
					// the frame it reaches swingMax. In any other state the step is forced to 0,
					// so only the drift moves the boat.
					if (ChaseScene.guardState == 1) {
						if (this.swingStep < this.swingMax) {
							this.swingStep += this.swingSpeed;
						} else {
							this.swingStep = 0;
							ChaseScene.guardState = 0;
						}
					} else {
						this.swingStep = 0;
					}
					this.boatX += this.swingStep;
				}
				ChaseScene.skyImage.draw(g, 0, 0 + this.skyOffset, 0);
				ChaseScene.skyImage.draw(g, 0, ChaseScene.skyImage.getWidth(0) + this.skyOffset, 0);
				GameScreen.renderer.drawImage(g, ChaseScene.waterImage, 0 + this.waterOffset, this.waterLineY, 0, FixedPoint.parse("1.0"), FixedPoint.parse("0.02"), false);
				GameScreen.renderer.drawImage(g, ChaseScene.waterImage, ChaseScene.waterImage.getWidth() + this.waterOffset, this.waterLineY, 0, FixedPoint.parse("1.0"), FixedPoint.parse("0.02"), false);
				if (this.finFrame < 4) {
					ChaseScene.sharkImage0.draw(g, 0, this.finX - (this.finHeight >> 1) + this.finOffsetX, this.finY + this.finOffsetY);
				} else {
					ChaseScene.sharkImage1.draw(g, 0, this.finX - (this.finHeight >> 1) + this.finOffsetX, this.finY + this.finOffsetY);
				}
				// The reset to 0 happens even while paused; only the increment waits for the pause
				// to end.
				if (this.finFrame < 8) {
					if (GameScreen.pauseState != 1) {
						++this.finFrame;
					}
				} else {
					this.finFrame = 0;
				}
				// The boat sits 2 pixels lower while idle than while being pushed.
				int boatYOffset = 0;
				if (ChaseScene.guardState == 0) {
					boatYOffset = 2;
				}
				final int timerCheck2 = this.randomInt(0, 100);
				// Picks one of two boat frames at random each frame; while paused it always shows
				// boatImage0.
				if (timerCheck2 > 50 || GameScreen.pauseState == 1) {
					ChaseScene.boatImage0.draw(g, 0, this.boatX - (this.boatWidth >> 1) + this.boatOffsetX, this.boatY + this.boatOffsetY + boatYOffset);
				} else {
					ChaseScene.boatImage1.draw(g, 0, this.boatX - (this.boatWidth >> 1) + this.boatOffsetX, this.boatY + this.boatOffsetY + boatYOffset);
				}
				// The catch happens once the boat's centre plus 24 scaled pixels falls below the
				// fin's right edge. Music channel 0 is stopped and sound 15 plays once.
				final int biteCheckX = Device.scaleX(24);
				if (this.boatX + biteCheckX < this.finX + this.finHeight) {
					ChaseScene.guardState = 2;
					Sound.stop(0);
					Sound.play(0, 15, false);
				}
				// Calls setMessageIndex(1) on every frame of this overlap, which keeps
				// messageTimer at 60 so the message keeps blinking.
				if (this.finX - (this.finHeight >> 1) + this.finOffsetX + this.finHeight > this.boatX - this.boatWidth + this.boatOffsetX) {
					setMessageIndex(1);
				}
				final int arrowY = Device.height - (Device.height >> 2);
				if (this.warningShown) {
					if (this.arrowIndex == 0) {
						// The subtraction binds before the shift, so this is (width - arrowWidth)
						// / 2, which centres the arrow.
						final int arrowX = Device.width - ChaseScene.leftArrowImage.getWidth(0) >> 1;
						ChaseScene.leftArrowImage.draw(g, 0, arrowX, arrowY);
					} else if (this.arrowIndex == 1) {
						final int arrowX = Device.width - ChaseScene.rightArrowImage.getWidth(0) >> 1;
						ChaseScene.rightArrowImage.draw(g, 0, arrowX, arrowY);
					} else if (this.arrowIndex == 2) {
						final int arrowX = Device.width - ChaseScene.downArrowImage.getWidth(0) >> 1;
						ChaseScene.downArrowImage.draw(g, 0, arrowX, arrowY);
					}
				}
				final int timerX = 8;
				final String timerText = "" + this.secondsLeft;
				GameScreen.drawCentered(g, Skin.mediumFont, timerText, timerX);
				// The hit and miss texts shake by 0 to 2 pixels vertically.
				final int hitYOffset = this.randomInt(0, 2);
				if (ChaseScene.showHitLeft) {
					final BitmapFont hitFont = GameScreen.titleFont;
					final String hitText = "" + TextBank.get(25);
					GameScreen.drawCentered(g, hitFont, hitText, (Device.height >> 2) + hitYOffset);
				}
				if (ChaseScene.showHitRight) {
					final BitmapFont hitFont = GameScreen.titleFont;
					final String hitText = "" + TextBank.get(26);
					GameScreen.drawCentered(g, hitFont, hitText, (Device.height >> 2) + hitYOffset);
				}
				if (GameScreen.pauseState != 1 && ChaseScene.messageTimer > 0) {
					if (ChaseScene.blinkTimer < 16) {
						++ChaseScene.blinkTimer;
						if (ChaseScene.blinkTimer < 8) {
							final BitmapFont msgFont = GameScreen.textFont;
							final String msg1 = "" + ChaseScene.messageLine1;
							GameScreen.drawCentered(g, msgFont, msg1, Device.height >> 3);
							final BitmapFont msgFont2 = GameScreen.textFont;
							final String msg2 = "" + ChaseScene.messageLine2;
							GameScreen.drawCentered(g, msgFont2, msg2, (Device.height >> 3) + GameScreen.textFont.getHeight());
						}
					} else {
						ChaseScene.blinkTimer = 0;
					}
				}
			} else {
				// After a catch, the result texts wait until 3000 ms have passed. lives is lowered
				// only when the round is confirmed, so a value of 0 here means this catch used the
				// last life.
				ChaseScene.mouthImage.draw(g, 0, 0, 0);
				if (this.elapsedScore >= 3000) {
					if (ChaseScene.lives <= 0) {
						final BitmapFont gameOverFont = GameScreen.titleFont;
						final String gameOver = "" + TextBank.get(85);
						final int marginX = (Device.height >> 1) - (GameScreen.titleFont.getHeight() >> 1);
						GameScreen.drawCentered(g, gameOverFont, gameOver, marginX);
					} else {
						final BitmapFont missedFont = GameScreen.titleFont;
						final String missedText = "" + TextBank.get(68);
						final int missedX = (Device.height >> 1) - GameScreen.titleFont.getHeight();
						GameScreen.drawCentered(g, missedFont, missedText, missedX);
						final BitmapFont lostFont = Skin.mediumFont;
						final String lostText = "" + TextBank.get(99);
						final int lostX = (Device.height >> 1) + Skin.mediumFont.getHeight();
						GameScreen.drawCenteredWrapped(g, lostFont, lostText, lostX);
					}
				}
				if (this.elapsedScore >= 4000) {
					GameScreen.drawSoftkeys(g, true);
				}
			}
			// Life icons run along the bottom-left corner, each spaced its width plus 2 pixels
			// from the previous one.
			if (GameScreen.pauseState != 1 && ChaseScene.guardState < 2) {
				if (ChaseScene.flashTimer > 0) {
					// The newest life icon blinks while the flash timer runs.
					for (int lifeIndex = 0; lifeIndex < ChaseScene.lives + 1; ++lifeIndex) {
						// The extra icon at index lives is hidden while blinkCount counts 1 to 3,
						// shown at 4 to 6, and hidden again on the frame that resets it to 0,
						// which makes a 7-frame cycle.
						if (lifeIndex == ChaseScene.lives) {
							if (ChaseScene.blinkCount >= 6) {
								ChaseScene.blinkCount = 0;
								continue;
							}
							++ChaseScene.blinkCount;
							if (ChaseScene.blinkCount <= 3) {
								continue;
							}
						}
						final int boatIconX = 2 + (ChaseScene.boatIcon.getWidth(0) + 2) * lifeIndex;
						final int boatIconY = Device.height - (ChaseScene.boatIcon.getHeight(0) + 2);
						ChaseScene.boatIcon.draw(g, 0, boatIconX, boatIconY);
					}
					// The flash countdown waits until the intro has been dismissed.
					if (!ChaseScene.showIntro) {
						--ChaseScene.flashTimer;
					}
				} else {
					for (int lifeIndex = 0; lifeIndex < ChaseScene.lives; ++lifeIndex) {
						final int boatIconX = 2 + (ChaseScene.boatIcon.getWidth(0) + 2) * lifeIndex;
						final int boatIconY = Device.height - (ChaseScene.boatIcon.getHeight(0) + 2);
						ChaseScene.boatIcon.draw(g, 0, boatIconX, boatIconY);
					}
				}
			}
		}
		if (GameScreen.pauseState == 1) {
			if (Sprite.clipDirty) {
				// Resets the clip to twice the screen size whenever Sprite reports it as changed,
				// so the overlay is not cut off.
				g.setClip(0, 0, Device.width << 1, Device.height << 1);
				Sprite.clipDirty = false;
			}
			final int gapX = GameConfig.softkeyIcons.getHeight(0);
			final int dialogsX = GameScreen.softkeyBarY - gapX;
			if (!GameApp.menuController.dialogOpen) {
				// Only during the chase does the pause menu get a backing panel. Its width is
				// contentWidth, plus half of (icon width + 5 scaled pixels), plus four times
				// shadowX, and it is centred on the screen.
				if (ChaseScene.gameState == ChaseScene.STATE_GAME) {
					final Rect panelRect = GameScreen.pauseMenu.bounds;
					final int clampX = GameConfig.softkeyIcons.getWidth(0) + Device.scaleX(5) >> 1;
					final int panelW = GameScreen.pauseMenu.contentWidth + clampX + (ChaseScene.shadowX << 2);
					final int panelX = Device.width - panelW >> 1;
					final int panelY = panelRect.y - (ChaseScene.shadowY << 1);
					final int panelDrawW = panelW;
					final int panelDrawH = panelRect.height + (ChaseScene.shadowX << 2);
					g.setColor(11184810);
					g.fillRect(panelX, panelY, panelDrawW, panelDrawH);
					g.setColor(0);
					g.drawRect(panelX, panelY, panelDrawW, panelDrawH);
					FrameRenderer.drawFrame(g, 0, panelX, panelY, panelDrawW, panelDrawH);
				}
				GameConfig.panelFrame.drawAround(g, GameScreen.pauseMenu);
				GameScreen.pauseMenu.paintScene(g);
				final int titleX = 0;
				final String untouchedText = "" + TextBank.get(154);
				final int titleFill = 0;
				final int titleStroke = 0;
				Skin.drawSoftkey(g, titleX, untouchedText, dialogsX, Skin.softkeyStyle, titleFill, titleStroke);
				// The text-151 softkey is added only while a confirmation is pending.
				if (GameScreen.confirmPending) {
					final int firstArrowX = 1;
					final String firstArrowFile = "" + TextBank.get(151);
					final int hitFill = 0;
					final int hitStroke = 2;
					Skin.drawSoftkey(g, firstArrowX, firstArrowFile, dialogsX, Skin.softkeyStyle, hitFill, hitStroke);
				}
			} else {
				// On the map the dialog uses the menuController's panel; in the chase and result
				// states it gets a plain filled background instead.
				if (ChaseScene.gameState != ChaseScene.STATE_GAME && ChaseScene.gameState != ChaseScene.STATE_GAME_OVER) {
					GameApp.menuController.drawPanel(g, GameScreen.dialog);
				} else {
					GameScreen.drawPanelBackground(g, GameScreen.dialog, 11184810);
				}
				GameScreen.dialog.paintScene(g);
				final int titleX2 = 0;
				final String untouchedText2 = "" + TextBank.get(158);
				final int titleFill2 = 0;
				final int titleStroke2 = 0;
				Skin.drawSoftkey(g, titleX2, untouchedText2, dialogsX, Skin.softkeyStyle, titleFill2, titleStroke2);
				final int firstArrowX2 = 1;
				final String firstArrowFile2 = "" + TextBank.get(155);
				final int hitFill2 = 0;
				final int hitStroke2 = 1;
				Skin.drawSoftkey(g, firstArrowX2, firstArrowFile2, dialogsX, Skin.softkeyStyle, hitFill2, hitStroke2);
			}
		} else {
			// Unpaused frames show frame 4 of Skin.icons in the bottom-right corner, inset by the
			// shadow offsets.
			final int bannerW = Skin.icons.getWidth(4);
			final int bannerH = Skin.icons.getHeight(4);
			final int bannerX = Device.width - bannerW - ChaseScene.shadowX;
			final int bannerY = Device.height - bannerH - ChaseScene.shadowY;
			Skin.icons.draw(g, 4, bannerX, bannerY);
		}
	}

	/**
	 * Pause keys are handled first. While paused, the method returns right after the pause or
	 * dialog handling. Otherwise it reloads mode state, updates the music and runs the branch for
	 * gameState.
	 */
	public final void updateGame() {
		// Key mask 65536 pauses an unpaused scene; while paused with a confirmation pending, it
		// cancels that confirmation and unpauses.
		if (Device.isKeyPressed(65536)) {
			if (GameScreen.pauseState == 0) {
				Sound.stop(0);
				GameApp.menuController.togglePause();
				return;
			}
			if (GameScreen.pauseState == 1 && GameScreen.confirmPending) {
				GameScreen.confirmPending = false;
				GameScreen.pauseState = 0;
				GameApp.menuController.dialogOpen = false;
				GameApp.menuController.togglePause();
				return;
			}
		}
		if (GameScreen.pauseState == 1) {
			if (GameApp.menuController.dialogOpen) {
				// Mask 32768 confirms the dialog. From the result it returns to the map. From a
				// caught chase it takes a life: dropping below 0 sends the player to the map with
				// 3 lives, otherwise the lost icon flashes.
				if (Device.isKeyPressed(32768)) {
					if (ChaseScene.gameState == ChaseScene.STATE_GAME_OVER) {
						ChaseScene.pendingState = 0;
						ChaseScene.gameState = 0;
					} else if (ChaseScene.gameState == ChaseScene.STATE_GAME && ChaseScene.guardState == 2) {
						--ChaseScene.lives;
						if (ChaseScene.lives < 0) {
							ChaseScene.pendingState = 0;
							ChaseScene.gameState = 0;
							GameScreen.reset();
							ChaseScene.lives = 3;
						} else {
							ChaseScene.flashTimer = 60;
						}
					}
					GameScreen.closeDialog(true);
				} else if (Device.isKeyPressed(65536)) {
					GameApp.menuController.dialogOpen = false;
				}
			} else {
				// The pause menu consumes this frame's keys, and they are then cleared.
				GameScreen.pauseMenu.updateGame();
				Device.clearKeys();
			}
			return;
		}
		// Runs on every unpaused frame. In gameMode 0 it forces gameState to 0, so only the map
		// branch below runs in that mode.
		if (GameConfig.gameMode == 0) {
			ChaseScene.boatCount = ChaseScene.normalBoatCount;
			ChaseScene.currentLevel = ChaseScene.savedLevel;
			ChaseScene.gameState = 0;
		} else {
			ChaseScene.boatCount = ChaseScene.altBoatCount;
			ChaseScene.currentLevel = ChaseScene.savedLevelAlt;
			ChaseScene.gameState = ChaseScene.pendingState;
		}
		// Music is left alone only while the chase intro is showing. The chase uses track 5, the
		// map and result use 6, with 12, 13 and 14 for levels 0, 1 and 3. A track restarts only
		// when it differs and the boat has not been caught.
		if (!ChaseScene.showIntro || ChaseScene.gameState != ChaseScene.STATE_GAME) {
			int musicId = 5;
			if (ChaseScene.gameState == 0 || ChaseScene.gameState == ChaseScene.STATE_GAME_OVER) {
				musicId = 6;
				if (ChaseScene.currentLevel == 0) {
					musicId = 12;
				}
				if (ChaseScene.currentLevel == 1) {
					musicId = 13;
				}
				if (ChaseScene.currentLevel == 3) {
					musicId = 14;
				}
			}
			if (GameConfig.musicOn && !Device.suspended) {
				if (Sound.currentTrack != musicId && ChaseScene.guardState < 2) {
					Sound.play(0, musicId, true);
				}
			}
		}
		if (ChaseScene.gameState == 0) {
			// Mask 2 jumps from levels 0 to 2 to level 3, but only when boatCount is 0 or less.
			if (Device.isKeyPressed(2)) {
				switch (ChaseScene.currentLevel) {
					case 0: {
						if (ChaseScene.boatCount <= 0) {
							ChaseScene.currentLevel = 3;
							break;
						}
						break;
					}
					case 1: {
						if (ChaseScene.boatCount <= 0) {
							ChaseScene.currentLevel = 3;
							break;
						}
						break;
					}
					case 2: {
						if (ChaseScene.boatCount <= 0) {
							ChaseScene.currentLevel = 3;
							break;
						}
						break;
					}
				}
			} else if (Device.isKeyPressed(4)) {
				switch (ChaseScene.currentLevel) {
					case 1: {
						ChaseScene.currentLevel = 0;
						break;
					}
					case 2: {
						ChaseScene.currentLevel = 1;
						break;
					}
					case 3: {
						ChaseScene.currentLevel = 0;
						break;
					}
				}
			} else if (Device.isKeyPressed(8)) {
				switch (ChaseScene.currentLevel) {
					case 1: {
						ChaseScene.currentLevel = 0;
						break;
					}
					case 2: {
						ChaseScene.currentLevel = 1;
						break;
					}
				}
			} else if (Device.isKeyPressed(1)) {
				// Mask 1 advances through the lanes as boatCount falls. With boatCount 3, level 0
				// stays put; with 2 it moves to 1; from level 1 it moves to 2 only when boatCount
				// is below 2.
				switch (ChaseScene.currentLevel) {
					case 0: {
						if (ChaseScene.boatCount < 3) {
							ChaseScene.currentLevel = 1;
							break;
						}
						break;
					}
					case 1: {
						if (ChaseScene.boatCount < 2) {
							ChaseScene.currentLevel = 2;
							break;
						}
						break;
					}
					case 3: {
						ChaseScene.currentLevel = 2;
						break;
					}
					case 4: {
						ChaseScene.currentLevel = 0;
						break;
					}
				}
			}
			// The chosen lane is stored for the active mode so that the next update reloads it.
			if (GameConfig.gameMode == 0) {
				ChaseScene.savedLevel = ChaseScene.currentLevel;
			} else {
				ChaseScene.savedLevelAlt = ChaseScene.currentLevel;
			}
			if (GameConfig.gameMode == 0) {
				// In mode 0 a boatCount above 2 calls startLevel(0, false) straight away.
				// Otherwise mask 16 starts the chosen level, and the cheat key 4096 raises
				// boatCount and stores it in normalBoatCount.
				if (ChaseScene.boatCount <= 2) {
					if (Device.isKeyPressed(16)) {
						GameApp.stage.startLevel(ChaseScene.currentLevel, true);
						return;
					}
					if (Device.cheatsEnabled && Device.isKeyPressed(4096)) {
						if (ChaseScene.boatCount < 3) {
							++ChaseScene.boatCount;
						} else {
							ChaseScene.boatCount = 0;
						}
						ChaseScene.normalBoatCount = ChaseScene.boatCount;
						return;
					}
				} else {
					GameApp.stage.startLevel(0, false);
				}
			} else if (Device.isKeyPressed(16)) {
				GameApp.stage.startStoryLevel(ChaseScene.currentLevel, true);
				return;
			}
		} else if (ChaseScene.gameState == ChaseScene.STATE_GAME_OVER) {
			// Mask 16 dismisses the result panel and returns to the map.
			if (Device.isKeyPressed(16)) {
				ChaseScene.textPanel.clear();
				ChaseScene.pendingState = 0;
				ChaseScene.gameState = 0;
				return;
			}
		} else if (ChaseScene.showIntro) {
			if (Device.isKeyPressed(16)) {
				ChaseScene.showIntro = false;
				return;
			}
		} else if (ChaseScene.guardState == 2) {
			// Accumulates time since the catch and clamps it to 4000. For example, 3990 + 50 gives
			// 4040 on one frame and 4000 on the next.
			if (this.elapsedScore > 4000) {
				this.elapsedScore = 4000;
			} else {
				this.elapsedScore += Application.frameDelta;
			}
			// Confirming starts a new round, which brings the intro back, and costs a life.
			// Dropping below 0 resets lives to 3 and leaves the player on the map; otherwise play
			// continues in the chase with the flash running.
			if (Device.isKeyPressed(16) && this.elapsedScore >= 4000) {
				ChaseScene.pendingState = 0;
				ChaseScene.gameState = 0;
				this.resetLevel();
				Application.resetClock();
				--ChaseScene.lives;
				if (ChaseScene.lives < 0) {
					ChaseScene.lives = 3;
					GameScreen.reset();
					GameScreen.closeDialog(true);
				} else {
					ChaseScene.flashTimer = 60;
					ChaseScene.pendingState = ChaseScene.STATE_GAME;
					ChaseScene.gameState = ChaseScene.STATE_GAME;
					this.resetLevel();
					Application.resetClock();
				}
				return;
			}
		} else {
			this.timeRemaining -= Application.frameDelta;
			// The clamp keeps secondsLeft from going negative.
			if (this.timeRemaining < 0) {
				this.timeRemaining = 0;
			}
			this.secondsLeft = this.timeRemaining / 1000;
			// Surviving the full 25 seconds ends the round. Mode 0 restarts the level through
			// startLevel when the level is below 3 and returns to the map.
			if (this.timeRemaining <= 0) {
				if (GameConfig.gameMode == 0) {
					if (ChaseScene.currentLevel < 3) {
						GameApp.stage.startLevel(ChaseScene.currentLevel, true);
					}
					ChaseScene.pendingState = 0;
					ChaseScene.gameState = 0;
				} else {
					// The other mode lowers boatCount to 2, 1 or 0 for levels 0, 1 or 2, adding
					// panel text 86, 87 or 88 only if the count was higher. For example, level 1
					// with boatCount 3 shows text 87 and leaves 1.
					if (ChaseScene.currentLevel == 0) {
						if (ChaseScene.boatCount > 2) {
							ChaseScene.textPanel.clear();
							ChaseScene.textPanel.addText(GameScreen.textFont, "" + TextBank.get(86));
						}
						ChaseScene.boatCount = 2;
					} else if (ChaseScene.currentLevel == 1) {
						if (ChaseScene.boatCount > 1) {
							ChaseScene.textPanel.clear();
							ChaseScene.textPanel.addText(GameScreen.textFont, "" + TextBank.get(87));
						}
						ChaseScene.boatCount = 1;
					} else if (ChaseScene.currentLevel == 2) {
						if (ChaseScene.boatCount > 0) {
							ChaseScene.textPanel.clear();
							ChaseScene.textPanel.addText(GameScreen.textFont, "" + TextBank.get(88));
						}
						ChaseScene.boatCount = 0;
					}
					ChaseScene.textPanel.onResume();
					// Moves to the next lane, syncs both modes' level and boat counts, enters
					// state 2 and saves progress.
					final int nextLevel = ++ChaseScene.currentLevel;
					ChaseScene.savedLevelAlt = nextLevel;
					ChaseScene.savedLevel = nextLevel;
					ChaseScene.altBoatCount = ChaseScene.boatCount;
					ChaseScene.normalBoatCount = ChaseScene.altBoatCount;
					ChaseScene.pendingState = ChaseScene.STATE_GAME_OVER;
					ChaseScene.gameState = ChaseScene.pendingState;
					GameApp.saveProgress();
				}
				this.resetLevel();
				return;
			}
			if (ChaseScene.messageTimer > 0) {
				--ChaseScene.messageTimer;
			}
			boolean isHit = false;
			// Mask 14 covers 2, 4 and 8. A press counts as a hit only when the arrow is showing,
			// its window is still open, the boat is idle and the matching mask is held. Any other
			// press gives the longer vibration, sets guardState back to 0 and shows the miss text.
			if (Device.isKeyPressed(14)) {
				if (this.warningShown && this.nextEventTimer > 0 && ChaseScene.guardState == 0) {
					if ((Device.isKeyPressed(2) && this.arrowIndex == 0) || (Device.isKeyPressed(4) && this.arrowIndex == 1) || (Device.isKeyPressed(8) && this.arrowIndex == 2)) {
						isHit = true;
					}
				}
				if (isHit) {
					Application.display.vibrate(50);
					ChaseScene.guardState = 1;
					ChaseScene.showHitLeft = true;
					ChaseScene.showHitRight = false;
				} else {
					Application.display.vibrate(200);
					ChaseScene.guardState = 0;
					ChaseScene.showHitLeft = false;
					ChaseScene.showHitRight = true;
				}
			}
			// When the timer expires, the arrow phase toggles. A shown phase picks a new arrow,
			// clears the hit texts and lasts 500 + (125..250) - difficultyStep ms. A hidden phase
			// lasts 800 + (200..400) ms.
			if (this.nextEventTimer <= 0) {
				this.warningShown = !this.warningShown;
				if (this.warningShown) {
					this.arrowIndex = this.randomInt(0, 2);
					ChaseScene.showHitLeft = false;
					ChaseScene.showHitRight = false;
					this.nextEventTimer = 500 + (this.randomInt(125, 250) - this.difficultyStep);
				} else {
					this.nextEventTimer = 800 + this.randomInt(200, 400);
				}
				if (this.difficultyStep < 125) {
					this.difficultyStep += 10;
				}
			}
			// The timer can go negative here; the next update then handles the expiry.
			this.nextEventTimer -= Application.frameDelta;
		}
	}

	/**
	 * Reads sizes from skyImage, boatIcon and sharkImage0, so those must already be loaded. The
	 * boat starts three quarters across the screen (x 180 on a 240-wide screen) and the fin at x
	 * finHeight. It also sets up the intro box and result panel and restarts the 25000 ms timer.
	 */
	private void resetLevel() {
		this.waterLineY = ChaseScene.skyImage.getHeight(0) - 1;
		ChaseScene.waterImage.getHeight();
		this.boatWidth = ChaseScene.boatIcon.getWidth(0);
		this.iconHeight = ChaseScene.boatIcon.getHeight(0);
		this.finHeight = ChaseScene.sharkImage0.getWidth(0);
		this.boatX = Device.width - (Device.width >> 2);
		this.boatY = this.waterLineY - (this.iconHeight >> 1);
		this.finX = this.finHeight;
		this.finY = this.waterLineY - (this.iconHeight >> 2);
		this.boatOffsetX = 0;
		this.boatOffsetY = 0;
		this.finOffsetX = 0;
		this.finOffsetY = 0;
		this.waveCounter = 0;
		this.skyOffset = 0;
		this.waterOffset = 0;
		this.arrowIndex = this.randomInt(0, 2);
		this.difficultyStep = 0;
		this.nextEventTimer = 500 + this.randomInt(125, 250);
		ChaseScene.guardState = 0;
		this.warningShown = true;
		ChaseScene.showHitLeft = false;
		ChaseScene.showHitRight = false;
		this.swingStep = 0;
		ChaseScene.showIntro = true;
		ChaseScene.messageBox.textArea.clear();
		ChaseScene.messageBox.textArea.style = 1;
		ChaseScene.messageBox.bounds.x = 0;
		ChaseScene.messageBox.bounds.y = 0;
		ChaseScene.messageBox.bounds.width = (short) Device.width;
		// The height expression works out to GameScreen.contentHeight.
		ChaseScene.messageBox.bounds.height = (short) (Device.height - (Device.height - GameScreen.contentHeight));
		ChaseScene.messageBox.onResume();
		final String message = "" + TextBank.get(179) + "\n";
		ChaseScene.messageBox.textArea.addText(Skin.smallFont, message);
		ChaseScene.messageBox.onResume();
		ChaseScene.textPanel.style = 3;
		ChaseScene.textPanel.bounds.x = (short) Device.scaleX(10);
		ChaseScene.textPanel.bounds.y = 0;
		ChaseScene.textPanel.bounds.width = (short) (Device.width - Device.scaleX(20));
		ChaseScene.textPanel.bounds.height = (short) (Device.height - (Device.height - GameScreen.contentHeight));
		this.timeRemaining = 25000;
		this.elapsedScore = 0;
	}

	/**
	 * The cast needs scene to be a Menu. The menu becomes the GameScreen menu with style 0 and is
	 * then shown.
	 */
	public final void switchScene(final Widget scene, final boolean animate) {
		GameScreen.setMenu(ChaseScene.activeScene = (Menu) scene);
		ChaseScene.activeScene.style = 0;
		ChaseScene.activeScene.onShow();
	}

	/**
	 * Sets the starting counters, loads every image, builds and registers menuScene, and calls
	 * resetLevel last because it reads the loaded sprite sizes.
	 */
	public ChaseScene() {
		super((byte) 0);
		final int[] pattern = new int[] { 0, 1, 2, 2, 1, 1, 2 };
		this.skyOffset = 0;
		this.waterOffset = 0;
		this.arrowIndex = this.randomInt(0, 2);
		this.warningShown = false;
		this.initialDelay = 500;
		this.nextEventTimer = this.initialDelay;
		this.difficultyStep = 0;
		this.swingStep = 0;
		// Keeps swingSpeed at least 1, so the drift and the push still move when scaleX(1) rounds
		// down to 0.
		this.swingSpeed = ((Device.scaleX(1) > 0) ? Device.scaleX(1) : 1);
		this.swingMax = 6;
		this.elapsedScore = 0;
		this.swingDirection = 0;
		this.swingPos = 0;
		this.finFrame = 0;
		this.redLevel = 32;
		this.redDirection = 0;
		ChaseScene.currentLevel = 0;
		this.backgroundImage = ImageLoader.load("/map.png");
		ChaseScene.skyImage = Sprite.load("/chase-sky.png");
		ChaseScene.boatImage0 = Sprite.load("/chase-boat0.png");
		ChaseScene.boatImage1 = Sprite.load("/chase-boat1.png");
		ChaseScene.sharkImage0 = Sprite.load("/chase-fin0.png");
		ChaseScene.sharkRevImage = Sprite.load("/chase-finrev0.png");
		ChaseScene.sharkImage1 = Sprite.load("/chase-fin1.png");
		Sprite.load("/chase-finrev1.png");
		ChaseScene.boatIcon = Sprite.load("/boat-icon.png");
		ChaseScene.waterImage = ImageLoader.load("/chase-water.png");
		ChaseScene.leftArrowImage = Sprite.load("/left-arrow.png");
		ChaseScene.rightArrowImage = Sprite.load("/right-arrow.png");
		ChaseScene.downArrowImage = Sprite.load("/down-arrow.png");
		ChaseScene.mouthImage = Sprite.load("/chase-mouth.png");
		this.timeRemaining = 25000;
		final ChaseScene chaseScene = this;
		setupMenu();
		ChaseScene.menuScene.addButton(ChaseScene.startButton);
		ChaseScene.menuScene.addButton(ChaseScene.retryButton);
		ChaseScene.menuScene.addButton(ChaseScene.exitButton);
		ChaseScene.menuScene.bounds.width = (short) Device.width;
		ChaseScene.menuScene.bounds.x = 0;
		// Centres menuScene vertically using whatever height it has at this point.
		ChaseScene.menuScene.bounds.y = (short) ((Device.height - ChaseScene.menuScene.bounds.height) / 2);
		ChaseScene.menuScene.listener = chaseScene;
		GameScreen.setMenu(ChaseScene.menuScene);
		ChaseScene.menuScene.onShow();
		ChaseScene.sceneFlags = new boolean[8];
		this.randomInt(16, 32);
		this.resetLevel();
	}

	/**
	 * Indices 0 to 4 choose TextBank lines, with 2, 3 and 4 having a single line. Any other index
	 * keeps the previous lines. Every call restarts the 60-frame message timer.
	 */
	public static void setMessageIndex(final int index) {
		ChaseScene.messageIndex = index;
		switch (index) {
			case 0: {
				ChaseScene.messageLine1 = new StringBuffer("").append(TextBank.get(71)).append("").toString();
				ChaseScene.messageLine2 = new StringBuffer("").append(TextBank.get(72)).append("").toString();
				break;
			}
			case 1: {
				ChaseScene.messageLine1 = new StringBuffer("").append(TextBank.get(66)).append("").toString();
				ChaseScene.messageLine2 = new StringBuffer("").append(TextBank.get(67)).append("").toString();
				break;
			}
			case 2: {
				ChaseScene.messageLine1 = new StringBuffer("").append(TextBank.get(69)).append("").toString();
				ChaseScene.messageLine2 = "";
				break;
			}
			case 3: {
				ChaseScene.messageLine1 = new StringBuffer("").append(TextBank.get(70)).append("").toString();
				ChaseScene.messageLine2 = "";
				break;
			}
			case 4: {
				ChaseScene.messageLine1 = new StringBuffer("").append(TextBank.get(73)).append("").toString();
				ChaseScene.messageLine2 = "";
				break;
			}
		}
		ChaseScene.messageTimer = 60;
	}

	/**
	 * Lanes 0 to 4 map to TextBank ids 145 to 149; any other index returns an empty string.
	 */
	private static String getLaneName(final int laneIndex) {
		switch (laneIndex) {
			case 0: {
				return new StringBuffer("").append(TextBank.get(145)).append("").toString();
			}
			case 1: {
				return new StringBuffer("").append(TextBank.get(146)).append("").toString();
			}
			case 2: {
				return new StringBuffer("").append(TextBank.get(147)).append("").toString();
			}
			case 3: {
				return new StringBuffer("").append(TextBank.get(148)).append("").toString();
			}
			case 4: {
				return new StringBuffer("").append(TextBank.get(149)).append("").toString();
			}
			default: {
				return "";
			}
		}
	}

	/**
	 * Needs sceneFlags, which only the constructor allocates.
	 */
	public static void clearFlags() {
		for (int i = 0; i < 8; ++i) {
			ChaseScene.sceneFlags[i] = false;
		}
	}
}
