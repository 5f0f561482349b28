package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.a.Buffer;
import com.dorbeno.j2me.lib.a.Geometry;
import com.dorbeno.j2me.lib.a.GraphicsUtil;
import com.dorbeno.j2me.lib.a.Input;
import com.dorbeno.j2me.lib.a.Layer;
import com.dorbeno.j2me.lib.b.BitmapFont;
import com.dorbeno.j2me.lib.b.a.SpriteRenderer;
import com.dorbeno.j2me.lib.b.b.BaseScreen;
import com.dorbeno.j2me.lib.b.b.Dialog;
import com.dorbeno.j2me.lib.b.b.Panel;
import com.dorbeno.j2me.lib.b.b.UiResources;
import com.dorbeno.j2me.lib.b.b.View;
import com.dorbeno.j2me.lib.b.c.Renderable;
import com.dorbeno.j2me.lib.b.c.Widget;
import com.dorbeno.j2me.lib.c.Strings;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements Renderable {
	public static GameState gameState;
	public static boolean inMenu = false;
	public static boolean aimingEnabled = false;
	private static boolean loaded = false;
	public static int[] cursorPos = null;
	public static int frameScale = 1;
	public static int aimX = 0;
	public static int aimY = 0;
	private static int lastTick = 0;
	private static Buffer gameArchive;
	private static boolean hasTimer = false;
	private static boolean isPlayerTurn = false;
	private static Layer[] ballSprites = new Layer[8];
	private static Layer[] ballImages = new Layer[8];
	private static Image backImage;
	private static Layer cursorFrame;
	private static Layer ballSpinImage;
	private static Layer markerFrame;
	private static Layer crosshairSprite;
	private static BitmapFont graphicsContext;
	private static Panel layoutManager;
	private static View pagePanel;
	private static String statusText;
	private static Dialog dialog;
	private static Widget forceWinAllButton;
	public static boolean dialogOpen;
	private static boolean hasOverlay;
	private static Widget cameraB;
	private static Widget cameraC;
	private static Widget menuSecondary;
	private static View messageBox;
	private static View bottomLayout;
	private static Widget downButton;
	private static Widget buttonPanel;
	private static boolean isFinal;
	public static boolean isBreakShot;
	private static int pageIndex;
	private static int modeIndex;
	private static int lastSlot;
	private static int lastActiveSlot;
	public static int lastScene;
	private static int screenWidth;
	private static int screenHeight;
	public static Geometry textClip;
	private static int footerHeight;
	private static int lineHeight;
	private static int hudMode;
	public static int messageStage;
	private static int elapsedMs;
	private static int fadeLevel;
	private static boolean showBottomLayout;
	private static int auxCounter;
	private static int barSize;
	private static String hintText;
	private static int hintTextY;
	private static int blinkOffset;
	private static int baseY;
	private int countdown;
	private static int labelPanelWidth;
	private static int holdTime;
	private static int offsetFixed;
	private static int lastHitPocket;
	public static String[] labels;
	private static String subtitle;
	private static String[] hints;
	private static Geometry layoutRect;
	private static int activeSlot;
	private static boolean countdownPending;
	private static String lastTitle;
	private static String footerText;
	private static int titleKind;
	private static int footerKind;
	private static boolean titleChanged;
	private static boolean messageChanged;
	private static int fadeAmount;

	// Times and fades are 16.16 fixed point: 65536 is 1.0
	private void paintOverlay(Graphics graphics) {
		Graphics bgGraphics = graphics;
		int panelHeight = screenHeight - footerHeight;
		int lineH = lineHeight;
		// Outside scene type 0 the bar image takes the bottom line, so the banners are drawn one
		// line higher.
		if (gameState.sceneType != 0) {
			GameMenuScreen.barImage.drawFrame(bgGraphics, 0, 0, panelHeight);
			panelHeight -= lineH;
		}
		Graphics textGraphics;
		int fontIndex;
		String footer;
		int panelWidth;
		int textLineH;
		int textOffset;
		// While the dialog is open, both banners are drawn with fade offset 0 and fadeAmount is
		// reset.
		if (dialogOpen) {
			fadeAmount = 0;
			UiResources.drawBanner(bgGraphics, 0, lastTitle, panelHeight, lineH, 0, titleKind);
			textGraphics = bgGraphics;
			fontIndex = 1;
			footer = footerText;
			panelWidth = panelHeight;
			textLineH = lineH;
			textOffset = 0;
			UiResources.drawBanner(textGraphics, fontIndex, footer, panelWidth, textLineH, textOffset, footerKind);
		} else {
			// The banners fade in as fadeLevel rises. After 3.0 s of scene time (196608) the fade
			// is driven by scene time instead, clamped to 0..65536.
			fadeAmount = 65536 - fadeLevel;
			if (gameState.sceneTime > 196608) {
				if ((fadeAmount = gameState.sceneTime - 196608 < 0 ? 0
						: gameState.sceneTime - 196608 > 65536 ? 65536 : gameState.sceneTime - 196608) == 65536) {
					titleChanged = false;
					messageChanged = false;
				}
			}
			if (lastTitle != null) {
				UiResources.drawBanner(bgGraphics, 0, lastTitle, panelHeight, lineH, titleChanged ? fadeAmount : 65536,
						titleKind);
			}
			if (footerText != null) {
				textGraphics = bgGraphics;
				fontIndex = 1;
				footer = footerText;
				panelWidth = panelHeight;
				textLineH = lineH;
				textOffset = messageChanged ? fadeAmount : 65536;
				UiResources.drawBanner(textGraphics, fontIndex, footer, panelWidth, textLineH, textOffset, footerKind);
			}
		}

		if (gameState.sceneType != 0) {
			Graphics sceneGraphics = graphics;
			// The right-hand label and hint are drawn only when the phase is neither 1 nor 2.
			int stepEnabled = GameState.phase != 2 && GameState.phase != 1 ? 1 : 0;
			short fontHeight = UiResources.labelFont.getHeight();
			int centreY;
			int centreY2 = (centreY = screenHeight - footerHeight) + ((footerHeight - fontHeight) / 2);
			int rowY = centreY + ((footerHeight - markerFrame.frameHeight(0)) / 2);
			// For rounds 1 and 2, the footer shows entries 0 and 1. From round 3, it shows the
			// selected row against the index returned by getCount().
			int leftIdx = GameState.round <= 2 ? 0 : GameState.selectedRow;
			int rightIdx = GameState.round <= 2 ? 1 : GameState.getCount();
			// The marker sits on the right only in rounds 1 and 2 with row 0 not selected. In
			// every other case it is drawn on the left.
			int markerOnLeft = GameState.round <= 2 && GameState.selectedRow != 0 ? 0 : 1;

			short leftW = UiResources.labelFont.stringWidth(labels[leftIdx]);
			// Left label and hint are right-aligned against scaled x 78 and 103. The right ones
			// start at the same distances from the right edge, so their measured widths are not
			// used.
			layoutRect.x = (short) (Input.scale(78) - leftW);
			layoutRect.y = (short) centreY2;
			layoutRect.width = (short) screenWidth;
			layoutRect.height = (short) footerHeight;

			UiResources.labelFont.drawString(sceneGraphics, labels[leftIdx], layoutRect.x, layoutRect.y, layoutRect);

			if (stepEnabled != 0) {
				// This width result is discarded. Only the left column needs its width, for right
				// alignment.
				UiResources.labelFont.stringWidth(labels[rightIdx]);
				layoutRect.x = (short) (screenWidth - Input.scale(78));
				layoutRect.y = (short) centreY2;

				UiResources.labelFont.drawString(sceneGraphics, labels[rightIdx], layoutRect.x, layoutRect.y,
						layoutRect);
			}

			short hintW = UiResources.smallFont.stringWidth(hints[leftIdx]);
			layoutRect.x = (short) (Input.scale(103) - hintW);
			layoutRect.y = (short) centreY2;

			UiResources.smallFont.drawString(sceneGraphics, hints[leftIdx], layoutRect.x, layoutRect.y, layoutRect);

			if (stepEnabled != 0) {
				UiResources.smallFont.stringWidth(hints[rightIdx]);
				layoutRect.y = (short) centreY2;
				layoutRect.x = (short) (screenWidth - Input.scale(103));

				UiResources.smallFont.drawString(sceneGraphics, hints[rightIdx], layoutRect.x, layoutRect.y,
						layoutRect);
			}

			if (GameState.phase != 2) {
				short subW = UiResources.smallFont.stringWidth(subtitle);
				layoutRect.x = (short) (screenWidth / 2 - subW / 2);
				layoutRect.y = (short) centreY2;

				UiResources.smallFont.drawString(sceneGraphics, subtitle, layoutRect.x, layoutRect.y, layoutRect);
			}

			if (markerOnLeft != 0) {
				layoutRect.x = (short) (0 + Input.scale(1));
				layoutRect.y = (short) rowY;
				layoutRect.width = markerFrame.frameWidth(0);
				layoutRect.height = markerFrame.frameHeight(0);

				markerFrame.drawFrame(sceneGraphics, 0, layoutRect.x, layoutRect.y);
			} else {
				// The right marker is positioned with frame 1's width, because frame 1 is the one
				// drawn there.
				layoutRect.x = (short) (screenWidth
						- Input.scale(1) - markerFrame.frameWidth(1));
				layoutRect.y = (short) rowY;
				layoutRect.width = markerFrame.frameWidth(0);
				layoutRect.height = markerFrame.frameHeight(0);

				markerFrame.drawFrame(sceneGraphics, 1, layoutRect.x, layoutRect.y);
			}
		}

		Graphics g = graphics;
		GameScreen screen = this;
		// Scene 19 starts its text block five large-font lines down.
		int gapPx = UiResources.largeFont.getHeight() * 5;
		short menuHeight = UiResources.messageFont.getHeight();
		// The result banner line sits two message-font lines above baseY.
		int yHigh = baseY - (menuHeight << 1);

		if (gameState.isAnimating()) {
			switch (gameState.sceneType) {
				case 2:
				case 3:
				case 4:
				case 8:
					// The running timer shows only while animating, and only for scene types 2, 3,
					// 4 and 8.
					drawTimer(g, GameState.timerValue);
					break;
				default:
					break;
			}
		}

		// A negative hintLevel hides the hint timer.
		if (GameState.hintLevel >= 0) {
			switch (gameState.sceneType) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					drawTimer(g, GameState.hintLevel);
					break;
				default:
					break;
			}
		}

		switch (gameState.sceneType) {
			case 0:
				if ((GameState.phase == 0 || GameState.phase == 1 || GameState.phase == 2)
						&& GameMenuScreen.menuMode != 0) {
					if (GameState.phase != 2) {
						drawScoreboard(g);
					}
					// The bottom layout is resized on every paint to fill from mid-screen down to
					// baseY, even when it is not shown.
					bottomLayout.bounds.y = (short) (screenHeight / 2);
					bottomLayout.bounds.height = (short) (baseY - bottomLayout.bounds.y);
					if (showBottomLayout) {
						bottomLayout.paint(g);
					}
				}
				drawMessage(g, isFinal);
				break;
			case 1:
				if (!GameState.isOver && GameState.phase == 2 && GameState.remaining != 0) {
					drawCenteredText(
							g,
							UiResources.messageFont,
							new StringBuffer().append("").append(Strings.get(280)).append("")
									.toString(),
							screenHeight - menuHeight * 5);
				}

				// The shift binds after the subtraction, so the portrait is centred and then
				// lifted by one message-font line.
				int pieceX = screenWidth - Assets.portraits.frameWidth(0) >> 1;
				int pieceY = (screenHeight
						- Assets.portraits.frameHeight(0) >> 1)
						- menuHeight;
				SpriteRenderer.draw(g, Assets.portraits, GameState.selectedRow, pieceX,
						pieceY, null);
				drawCenteredText(g, UiResources.largeFont,
						labels[GameState.selectedRow], pieceY
								+ Assets.portraits.frameHeight(0) + 4);

				BitmapFont fontYellow = UiResources.largeFont;
				if (GameState.isBroken) {
					drawCenteredText(g, fontYellow,
							new StringBuffer().append("").append(Strings.get(232)).append("")
									.toString(), yHigh);
				} else if (GameState.isFoul) {
					drawCenteredText(g, fontYellow,
							new StringBuffer().append("").append(Strings.get(167)).append("")
									.toString(), yHigh);
				} else if (GameState.isSafe) {
					drawCenteredText(g, fontYellow,
							new StringBuffer().append("").append(Strings.get(233)).append("")
									.toString(), yHigh);
				}

				// The win text or message is delayed until 0.125 s (8192) unless messageStage is 0
				// or 2.
				if (elapsedMs > 8192 || messageStage == 0 || messageStage == 2) {
					if (GameState.isOver) {
						drawCenteredText(g, UiResources.messageFont,
								new StringBuffer().append("").append(Strings.get(168)).append("")
										.toString(),
								baseY);
					} else if (messageStage == 0) {
						drawMessage(g, isFinal);
					}
				}
				break;
			case 2:
				screen.drawLevelBar(g);
				if (GameState.isWaiting) {
					if (countdownPending) {
						int freq = Application.frameDelta;
						// The countdown is set once per wait and counts frames, not time. 2^32 /
						// frameDelta gives frames per second in 16.16. The integer part is then
						// doubled to cover about two seconds. Example: frameDelta 3277 (about 0.05
						// s) gives 1310640, whose integer part is 19, so the countdown is 38
						// frames. A zero frameDelta gives a countdown of 0, so the text is
						// skipped.
						int fhz = (freq != 0)
								? (int) (0x100000000L / freq)
								: 0;
						screen.countdown = ((fhz < 0) ? -((-fhz) >> 16)
								: (fhz >> 16)) << 1;
						countdownPending = false;
					}
					if (screen.countdown > 0) {
						drawCenteredText(
								g,
								UiResources.largeFont,
								new StringBuffer().append("").append(Strings.get(237)).append("")
										.toString(), yHigh);
						// The countdown drops by one per painted frame, so the text lasts a number
						// of frames rather than a fixed time.
						screen.countdown--;
					}
				}
				break;
			case 3:
				drawAimGrid(g);
				if (GameState.isWaiting) {
					if (countdownPending) {
						int freq2 = Application.frameDelta;
						int fhz2 = (freq2 != 0) ? (int) (0x100000000L / freq2)
								: 0;
						screen.countdown = ((fhz2 < 0) ? -((-fhz2) >> 16)
								: (fhz2 >> 16)) << 1;
						countdownPending = false;
					}
					if (screen.countdown > 0) {
						drawCenteredText(
								g,
								UiResources.largeFont,
								new StringBuffer().append("").append(Strings.get(237)).append("")
										.toString(), yHigh);
						screen.countdown--;
					}
				}
				break;
			case 4:
				drawAimGrid(g);
				screen.drawPowerBar(g);
				break;
			case 5:
				// Painting scene 5 advances GameState, so every repaint moves that state forward.
				GameState.advance();
				if (GameState.count > 0) {
					int textY = screenHeight / 2 - menuHeight
							/ 2;
					drawCenteredText(
							g,
							graphicsContext,
							new StringBuffer().append("").append(Strings.get(281)).append("")
									.toString(), textY);
					drawCenteredText(
							g,
							graphicsContext,
							new StringBuffer().append("+")
									.append(GameState.values[GameState.valueIndex]).append(" ")
									.append(Strings.get(282)).append("")
									.toString(),
							textY + menuHeight);
				}
				break;
			case 6:
				if (GameMenuScreen.menuMode == 3) {
					if (messageStage == 0) {
						drawMessage(g, isFinal);
					}
				} else {
					drawScoreboard(g);
					if (GameState.phase != 0) {
						drawMessage(g, isFinal);
					} else if (messageStage == 0
							&& gameState.sceneTime > 81920) {
						if (GameState.phase == 0 && GameState.isOver
								&& !GameState.isCapped && !GameState.isBusy
								&& GameMenuScreen.menuMode != 3) {
							drawCenteredText(
									g,
									UiResources.messageFont,
									new StringBuffer().append("")
											.append(Strings.get(168)).append("").toString(),
									baseY);
						} else {
							drawMessage(g, isFinal);
						}
					}
				}
				break;

			case 8:
				// The arrow colour depends on isFinal.
				int col = isFinal ? 16711708 : 13107983;
				int dir;
				if (modeIndex == 0) {
					// Mode 0 slides a downward arrow from below the screen up to just above the
					// footer as fadeLevel goes 0..65536.
					int y = MathUtil.lerp(fadeLevel, screenHeight,
							screenHeight - footerHeight - barSize);
					drawTriangle(g, (screenWidth / 2) - (barSize / 2),
							y, (screenWidth / 2) + (barSize / 2), y,
							screenWidth / 2, y + barSize, col);
				}
				if (modeIndex == 1 || modeIndex == 2) {
					// Modes 1 and 2 slide an upward arrow in from above the top edge.
					dir = MathUtil.lerp(fadeLevel, -barSize, 0);
					drawTriangle(g, (screenWidth / 2) - (barSize / 2),
							dir + barSize, (screenWidth / 2)
									+ (barSize / 2), dir + barSize,
							screenWidth / 2, dir, col);
				}
				if (modeIndex == 1 || modeIndex == 2 || modeIndex == 0) {
					dir = MathUtil.lerp(fadeLevel, -barSize, 0);
					// The side arrows slide in from beyond the left and right edges in all three
					// modes.
					int x = MathUtil.lerp(fadeLevel, screenWidth + barSize,
							screenWidth);
					drawTriangle(g, dir + barSize,
							(screenHeight / 2) - (barSize / 2), dir + barSize,
							(screenHeight / 2) + (barSize / 2), dir,
							screenHeight / 2, col);
					drawTriangle(g, x - barSize,
							(screenHeight / 2) - (barSize / 2), x
									- barSize, (screenHeight / 2)
									+ (barSize / 2), x, screenHeight / 2, col);
				}
				break;
			case 9:
				// The ring around the ball in lastSlot is twice the ball radius in scene 9 and 1.5
				// times in scene 10.
				drawCircleOutline(g, GameState.points[lastSlot][0],
						GameState.points[lastSlot][1], Bounds.ballRadius,
						Bounds.ballRadius << 1, getSpriteColor(0));
				break;
			case 10:
				drawCircleOutline(g, GameState.points[lastSlot][0],
						GameState.points[lastSlot][1], Bounds.ballRadius,
						Bounds.ballRadius * 3 / 2, getSpriteColor(0));
				break;
			case 11:
				if (messageStage == 2 || gameState.sceneTime > 32768) {
					messageBox.paint(g);
					if (gameState.sceneTime > 65536) {
						drawMessage(g, isFinal);
					}
				}
				break;
			case 12:
				if (gameState.sceneTime > 32768) {
					if (!dialogOpen) {
						if (GameMenuScreen.menuMode == 1
								&& GameState.phase != 2) {
							drawScoreboard(g);
						} else {
							messageBox.paint(g);
						}
					}
					if (gameState.sceneTime > 65536) {
						drawMessage(g, isFinal);
					}
				}
				break;
			case 13:
				int step = Application.frameDelta;
				// blinkOffset wraps to 0 after each second, so the ring pulses once per second.
				if ((blinkOffset += step) > 65536) {
					blinkOffset = 0;
				}
				// Multiplying by 65536 and dividing by 65536 leaves amp equal to blinkOffset. The
				// radius therefore grows from ballRadius to twice ballRadius. Example: ballRadius
				// 10 and blinkOffset 32768 give scale 5 and radius 15.
				int amp = (int) (((long) blinkOffset << 16) / 65536L);
				int sign = Bounds.ballRadius ^ amp;
				int scale = (sign & 0x8000000) != 0
						? -(int) ((long) -Bounds.ballRadius * amp >> 16)
						: (int) ((long) Bounds.ballRadius * amp >> 16);
				int radius = Bounds.ballRadius + scale;
				if (GameState.hoverA != -1) {
					drawCircleOutline(g, GameState.points[GameState.hoverA][0],
							GameState.points[GameState.hoverA][1], Bounds.ballRadius, radius, getSpriteColor(0));
				}
				break;
			case 14:
				int step2 = Application.frameDelta;
				if ((blinkOffset += step2) > 65536) {
					blinkOffset = 0;
				}
				int amp2 = (int) (((long) blinkOffset << 16) / 65536L);
				int sign2 = Bounds.ballRadius ^ amp2;
				int scale2 = (sign2 & 0x8000000) != 0
						? -(int) ((long) -Bounds.ballRadius * amp2 >> 16)
						: (int) ((long) Bounds.ballRadius * amp2 >> 16);
				int radius2 = Bounds.ballRadius + scale2;
				// The second ring uses the growth alone, so it expands from 0 to ballRadius inside
				// the first ring.
				int scale3 = (sign2 & 0x8000000) != 0
						? -(int) ((long) -Bounds.ballRadius * amp2 >> 16)
						: (int) ((long) Bounds.ballRadius * amp2 >> 16);
				if (GameState.hoverB != -1) {
					drawCircleOutline(g, Bounds.corners[GameState.hoverB][0], Bounds.corners[GameState.hoverB][1],
							Bounds.ballRadius, radius2, getSpriteColor(0));
					drawCircleOutline(g, Bounds.corners[GameState.hoverB][0], Bounds.corners[GameState.hoverB][1],
							Bounds.ballRadius, scale3, getSpriteColor(0));
				}
				break;
			case 15:
				drawScoreboard(g);
				// After 5.0 s (327680) the status text is cleared and the menu returns to
				// lastScene. Scene 21 does the same but always returns to 1.
				if (gameState.sceneTime > 327680) {
					statusText = "";
					setMenuTarget(lastScene);
				}
				drawMessage(g, isFinal);
				break;
			case 16:
				GraphicsUtil.fillRect(g, 0, layoutManager.bounds.x, layoutManager.bounds.y,
						layoutManager.bounds.width, layoutManager.bounds.height);
				layoutManager.paint(g);
				if (gameState.sceneTime > 65536) {
					drawMessage(g, isFinal);
				}
				break;
			case 17:
				drawScoreboard(g);
				break;
			case 18:
				drawScoreboard(g);
				break;
			case 19:
				int yBase = gapPx;
				int gapBetween = menuHeight;

				drawCenteredText(g, UiResources.messageFont, "$game.killer.howmany1$",
						yBase + gapBetween * 3);
				drawCenteredText(g, UiResources.messageFont, "$game.killer.howmany2$",
						yBase + (gapBetween << 2));
				drawCenteredText(
						g,
						UiResources.messageFont,
						new StringBuffer().append("").append(GameState.round).toString(),
						yBase + gapBetween * 5);

				// Arrow spacing is measured with graphicsContext even though the number is drawn
				// with messageFont, so the spacing follows the wider or narrower font.
				short numWidth = graphicsContext.stringWidth(new StringBuffer()
						.append("").append(GameState.round).toString());

				int sizeI = Input.scale(8);
				int centerX = screenWidth / 2;
				int leftX = centerX - numWidth;
				int rightX = screenWidth / 2 + numWidth;
				int yPivotB = yBase + gapBetween * 5 + sizeI
						+ (gapBetween / 4);

				// An upward arrow is drawn left of the number and a downward arrow right of it,
				// both at its row.
				drawTriangle(g, (leftX - (sizeI / 2)), yPivotB,
						(leftX + (sizeI / 2)), yPivotB, leftX, yPivotB
								- sizeI, 16776960);
				int yPivotC = yBase + gapBetween * 5
						+ (gapBetween / 4);

				drawTriangle(g, (rightX - (sizeI / 2)), yPivotC,
						(rightX + (sizeI / 2)), yPivotC, rightX, yPivotC
								+ sizeI, 16776960);

				drawMessage(g, isFinal);
				break;
			case 20:
				if (gameState.sceneTime > 98304) {
					drawMessage(g, isFinal);
				}
				break;
			case 21:
				drawScoreboard(g);

				if (gameState.sceneTime > 327680) {
					statusText = "";

					setMenuTarget(1);
				}

				break;
			default:
				break;
		}

		Graphics hintGraphics = g;
		if (hintText != null) {
			short hintH = UiResources.messageFont.getHeight();
			int hintFade = fadeLevel;
			if (gameState.sceneType >= 2 && gameState.sceneType <= 4) {
				int hintY;
				int hintY2;
				// In scenes 2 to 4 the hint fades out over the second after 3 s. The lower of that
				// value and fadeLevel is used, so the hint never shows brighter than fadeLevel
				// allows.
				hintY = gameState.sceneTime > 196608 ? 65536 - (gameState.sceneTime - 196608) : 65536;
				hintFade = (hintY2 = hintY < 0 ? 0 : hintY > 65536 ? 65536 : hintY) < fadeLevel ? hintY2 : fadeLevel;
			}

			if (UiResources.messageFont == UiResources.largeFont) {
				switch (gameState.sceneType) {
				case 11:
					// The hint slides down from one line above the top. Its resting y depends on
					// the scene when the message font is the large font.
					hintTextY = MathUtil.lerp(hintFade + 5, -hintH, 0);
					break;
				case 16:
					hintTextY = MathUtil.lerp(hintFade + 5, -hintH, hintH >> 1);
					break;
				default:
					hintTextY = MathUtil.lerp(hintFade + 5, -hintH, hintH << 1);
					break;
				}
			} else {
				hintTextY = MathUtil.lerp(hintFade + 5, -hintH, UiResources.largeFont.getHeight() << 1);
			}

			drawCenteredText(hintGraphics, UiResources.messageFont, hintText, hintTextY);
			// When the hint contains string 216, arrow frames 2 and 3 are drawn just outside that
			// string's width, centred on the screen. Their vertical centring uses frame 3's
			// height.
			if (hintText.indexOf(new StringBuffer().append("").append(Strings.get(216)).append("").toString()) != -1) {
				short hintTextW = UiResources.messageFont
						.stringWidth(new StringBuffer().append("").append(Strings.get(216)).append("").toString());
				int iconY = hintTextY + (UiResources.messageFont.getHeight() >> 1)
						- (UiResources.arrowIcons.frameHeight(3) >> 1);
				UiResources.arrowIcons.drawFrame(hintGraphics, 2,
						(Input.screenWidth >> 1) - (hintTextW >> 1) - UiResources.arrowIcons.frameWidth(2) - 1, iconY);
				UiResources.arrowIcons.drawFrame(hintGraphics, 3, (Input.screenWidth >> 1) + (hintTextW >> 1) + 1,
						iconY);
			}
		}

		if (GameState.phase == 0 || GameState.phase == 2 || GameState.phase == 1) {
			Graphics scoreGraphics = g;
			// The target panel shows after the first shot outside scene type 0, only in scene
			// types below 6 or equal to 10, and only when hudMode is not 6.
			if (GameState.shots > 1 && gameState.sceneType != 0
					&& (gameState.sceneType < 6 || gameState.sceneType == 10) && hudMode != 6) {
				BitmapFont scoreFont = UiResources.smallFont;
				int ballMask = gameState.getBallMask();
				// slotMissing is set in scenes 2 to 4 when activeSlot is set but its bit is not in
				// the ball mask.
				int slotMissing = gameState.sceneType >= 2 && gameState.sceneType <= 4 && activeSlot != -1
						&& (ballMask & 1 << activeSlot) == 0 ? 1 : 0;
				int targetBall = MathUtil.firstBit(ballMask, -1);
				// A finished game with an override slot shows that ball instead of the lowest set
				// bit.
				if (GameState.isOver && GameState.overrideSlot != -1) {
					targetBall = GameState.overrideSlot;
				}

				if (slotMissing == 0) {
					lastActiveSlot = activeSlot;
				}

				if (GameState.phase == 0 || GameState.phase == 2 || GameState.phase == 1) {
					// Uses the frame four sevenths of the way through the ball strip. Example: 14
					// frames gives frame 8.
					int ballLevelY = (ballImages[0].frameCount << 2) / 7;
					short titleW = scoreFont
							.stringWidth(new StringBuffer().append("").append(Strings.get(170)).append("").toString());
					int ballOffsetY = 0;
					short ballW = ballImages[0].frameWidth(ballLevelY);
					// The panel width is the title width plus 4.2 ball widths. Example: title 40
					// and ball 10 give 40 + 20 + 22 = 82. A wider label text replaces that width.
					labelPanelWidth = titleW + (ballW << 1) + ballW * 22 / 10;
					String labelText = "";
					if (GameState.isFoul) {
						labelText = new StringBuffer().append("").append(Strings.get(167)).append("").toString();
					} else if (GameState.isPenalty) {
						labelText = new StringBuffer().append("").append(Strings.get(171)).append("").toString();
					} else if ((GameState.colourMask & targetBall) != 0) {
						labelText = "$game.reds$";
					} else if (targetBall != -1) {
						switch (GameState.getSlot(targetBall)) {
							case 0:
								labelText = new StringBuffer().append("").append(Strings.get(153)).append("").toString();
								break;
							case 1:
								labelText = new StringBuffer().append("").append(Strings.get(154)).append("").toString();
								break;
							case 2:
								labelText = new StringBuffer().append("").append(Strings.get(155)).append("").toString();
								break;
							case 3:
								labelText = new StringBuffer().append("").append(Strings.get(156)).append("").toString();
								break;
							case 4:
								labelText = new StringBuffer().append("").append(Strings.get(157)).append("").toString();
								break;
							case 5:
								labelText = new StringBuffer().append("").append(Strings.get(158)).append("").toString();
								break;
							case 6:
								labelText = new StringBuffer().append("").append(Strings.get(159)).append("").toString();
								break;
							case 7:
								labelText = new StringBuffer().append("").append(Strings.get(160)).append("").toString();
								break;
							default:
								labelText = "";
								break;
						}
					}

					short labelW;
					if ((labelW = scoreFont.stringWidth(labelText)) > labelPanelWidth) {
						labelPanelWidth = labelW;
					}

					if (messageStage == 0) {
						// A new target ball, or a missing slot, restarts the hold. This brings the
						// panel back on screen.
						if (targetBall != lastHitPocket || slotMissing != 0) {
							holdTime = 0;
							lastHitPocket = targetBall;
						}

						// After 3 s of hold, the panel slides off to the right at two panel widths
						// per second. Before 3 s it slides back. offsetFixed is 16.16 and kept
						// within 0..labelPanelWidth.
						if ((holdTime += Application.frameDelta) > 196608 && offsetFixed < labelPanelWidth << 16) {
							offsetFixed += labelPanelWidth * Application.frameDelta << 1;
						}
						if (holdTime < 196608 && offsetFixed > 0) {
							offsetFixed -= labelPanelWidth * Application.frameDelta << 1;
						}

						offsetFixed = offsetFixed < 0 ? 0
								: offsetFixed > labelPanelWidth << 16 ? labelPanelWidth << 16 : offsetFixed;
					}

					// Rounds toward zero when converting the 16.16 offset to pixels.
					int offsetPx = offsetFixed < 0 ? -(-offsetFixed >> 16) : offsetFixed >> 16;
					short lineW = scoreFont.getHeight();
					int rightX = screenWidth - ballW;
					int ballSlot = 0;
					if (targetBall != -1) {
						ballSlot = GameState.getSlot(targetBall);
						if (GameState.isPenalty && !GameState.isOver) {
							// During a penalty the ball image cycles through the slots of balls 1
							// to 6, changing every half second. Example: sceneTime 98304 (1.5 s)
							// gives 3, so ball 4's slot is shown.
							int c1 = (int) (((long) gameState.sceneTime << 16) / 32768L);
							int c3 = c1 < 0 ? -(-c1 >> 16) : c1 >> 16;
							ballSlot = GameState.getSlot(c3 % 6 + 1);
						}

						// A ball shorter than the font is vertically centred against the text,
						// plus 1 px.
						if (scoreFont.getHeight() > ballImages[ballSlot].frameHeight(ballLevelY)) {
							ballOffsetY = (scoreFont.getHeight() - ballImages[ballSlot].frameHeight(ballLevelY) >> 1) + 1;
						}
						ballImages[ballSlot].drawFrame(scoreGraphics, ballLevelY, offsetPx + rightX, ballOffsetY);
					}

					int labelY = 0;
					short labelLineY = lineW;
					short barW;
					// The label line goes below whichever is taller, the ball image or a text
					// line. The title is centred in that height.
					if ((barW = ballImages[ballSlot].frameHeight(ballLevelY)) > lineW) {
						labelY = barW - lineW >> 1;
						labelLineY = barW;
					}

					scoreFont.drawString(scoreGraphics, new StringBuffer().append("").append(Strings.get(170)).append("")
							.toString(), offsetPx + rightX - titleW, labelY, textClip);

					short labelW2 = scoreFont.stringWidth(labelText);
					scoreFont.drawString(scoreGraphics, labelText, offsetPx + screenWidth - labelW2,
							labelLineY, textClip);
					// In final mode, "?" is drawn over the ball spot when there is no target, and
					// "!" when the slot is missing.
					if (isFinal) {
						if (targetBall == -1) {
							scoreFont.drawString(scoreGraphics, "?",
									offsetPx + rightX + (ballW >> 1) - (scoreFont.stringWidth("?") >> 1),
									0, textClip);
						} else if (slotMissing != 0) {
							scoreFont.drawString(scoreGraphics, "!",
									offsetPx + rightX + (ballW >> 1) - (scoreFont.stringWidth("!") >> 1),
									labelY, textClip);
						}
					}
				}
			}
		}

		if (GameMenuScreen.panelVisible && getPlayingFlag()) {
			// During the first 5 s of message stage 0, the message box paints last and the method
			// returns. Otherwise the box is reset to span the middle seven eighths of the width.
			if (messageStage == 0 && gameState.sceneTime < 327680) {
				if (messageBox != null && !dialogOpen) {
					messageBox.paint(g);
					return;
				}
			} else {
				messageBox.bounds.x = (short) (screenWidth / 16);
				messageBox.bounds.width = (short) (screenWidth * 7 / 8);
			}
		}

	}

}
