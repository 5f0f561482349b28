package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dorbeno.j2me.lib.gfx.Font;
import com.dorbeno.j2me.lib.gfx.GraphicsUtil;
import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.TextRenderer;
import com.dorbeno.j2me.lib.gui.control.Button;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.InputState;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.gui.layout.MessageBox;
import com.dorbeno.j2me.lib.util.StringTable;

/**
 * Screen that draws the top message bar, the darts area, the left board panel and the active
 * strip. The other player's scene is painted last, on top.
 */
public class GameScreen extends InputState implements ControlListener {
	public int stage = -1;
	public static int counter = 0;
	public boolean paused = false;
    public boolean backgroundLoaded = false;
	public static Font font;
	public static Font rectTop = new Font(0, 0, 0, 0);
	public static Font dartsArea = new Font(0, 0, 0, 0);
	public static Font rectLeft = new Font(0, 0, 0, 0);
	public static Font activeRect = new Font(0, 0, 0, 0);
	public static Font boardArea = new Font(0, 0, 0, 0);
	public static Button buttonPlayerAdd = new Button(true);
	public static Button buttonPlayerRemove = new Button(true);
	private static String label;
	private static String[] labels = new String[8];
	private static int messageLineCount;
	private static int messageStartTime;
	private static int maxValue;
	private static int messageFlags;
	public BaseDarts playerTwo;
	public static int currentTurn;
	public static SpriteSheet imageBackground;
	public static Sprite[] leftFrames = new Sprite[4];
	public static Sprite[] centerFrames = new Sprite[4];
	public static Sprite[] centerHitFrames = new Sprite[4];
	public static Sprite[] boardSprites = new Sprite[4];
	public static Sprite[] missFrames = new Sprite[4];
	public static Sprite[] arrowFrames = new Sprite[4];
	public static Sprite[] digitSprites = new Sprite[4];
	public static Sprite[] iconSprites = new Sprite[4];
	public static Sprite dartIcon;
	public static int[] colors = {873357, 5542460, 13979692, 9672591, 9672591};
	public static Sprite dartboardImage;
	public static Sprite bubble;
	public static Sprite barFrame;
	public static Sprite dartFrame;
	public static Sprite aimingArm;
	public static Sprite armNeutral;
	public static Sprite brightFrame;
	public static Sprite armLeft;
	private Image backgroundImage;
	public static MessageBox messageBox;
	private static Sprite leftSprite;
	private static int highlightStart;
	private static int highlightLength;
	int focusIndex = 0;

	/**
	 * x is the label's centre. bottomY is its left edge: width 40 at x 100 gives 80. The optional
	 * box starts one pixel further left and is width + 3 wide.
	 */
	public static final void drawCenteredLabel(Graphics g, TextRenderer tr, String message, int x, int y,
			boolean backgrounded, int backgroundColor) {
		short width = tr.measureWidth(message);
		int bottomY = x - (width >> 1);
		if (backgrounded) {
			short height = tr.getHeight();
			g.setColor(backgroundColor);
			g.fillRect(bottomY - 1, y, width + 3, height);
			g.setColor(0);
			g.drawRect(bottomY - 1, y - 1, width + 2, height);
		}
		tr.drawText(g, message, (short) bottomY, (short) y, font);
    }

	/**
	 * The shift binds after the minus, so this centres on the screen and then adds x. Screen 176
	 * and width 40 give x + 68.
	 */
	public static final void drawCenteredText(Graphics g, TextRenderer textRenderer, String message, int x, int y) {
		short width = textRenderer.measureWidth(message);
		int bottomY = (x + (ScaledCanvas.screenWidth - width >> 1));
		textRenderer.drawText(g, message, (short) bottomY, (short) y, font);
    }

	/**
	 * Sets the start to the frame width, negated and in 16.16. Width 50 gives -3276800.
	 */
	public final void prepareScroll() {
		if (leftSprite.sheet == null) {
			imageBackground.load();
		}
		if (leftSprite != null) {
			focusIndex = -(leftSprite.frameWidth(0) < 0 ? -(-leftSprite.frameWidth(0) << 16)
					: leftSprite.frameWidth(0) << 16);
		}
	}

	/**
	 * The area is full screen width and toScreenY(56) high, sitting directly above the HUD sprite.
	 * The box is laid out after the area is set.
	 */
	public final void layoutMessage(String message) {
		messageBox.text.clear();
		messageBox.text.addLine(LayoutFonts.normal, message);
		messageBox.text.layout();
		messageBox.text.alignment = 3;
		messageBox.area.width = (short) ScaledCanvas.screenWidth;
		messageBox.area.height = (short) ScaledCanvas.toScreenY(56);
		messageBox.area.x = 0;
		messageBox.area.y = (short) (ScaledCanvas.screenHeight - Player.hudSprite.frameHeight(0) - messageBox.area.height);
		messageBox.text.clear();
		messageBox.text.addLine(LayoutFonts.normal, message);
		messageBox.layout();
	}

	private void drawScrollPanel(Graphics g, int frame) {
		int outerColor = 16777215;
		int fillColor = 12657443;
		int borderColor = 6422528;
		if (leftSprite != null) {
			g.drawImage(backgroundImage, 0, 0, 20);
			// target position in 16.16 fixed point; focusIndex eases halfway towards it each frame
			int targetX = ((ScaledCanvas.screenWidth - leftSprite.frameWidth(frame) >> 1) < 0
					? -(-(ScaledCanvas.screenWidth - leftSprite.frameWidth(frame) >> 1) << 16)
					: ScaledCanvas.screenWidth - leftSprite.frameWidth(frame) >> 1 << 16) + 1966080;
			// Adds half the remaining gap, since 32768 is 0.5 in 16.16. A 10 px gap (655360) moves
			// it 5 px.
			focusIndex += (((targetX - focusIndex ^ 32768L) & 134217728) != 0L
					? -(int) ((long) (-(targetX - focusIndex) * 32768L) >> 16)
					: (int) ((long) ((targetX - focusIndex) * 32768L) >> 16));
			// A clip twice the screen size is in effect no clip. The flag is cleared so the reset
			// is skipped until a narrower clip is set again.
			if (Sprite.clipDirty) {
				g.setClip(0, 0, ScaledCanvas.screenWidth * 2, ScaledCanvas.screenHeight * 2);
				Sprite.clipDirty = false;
			}
			// The sprite is right-aligned, with its bottom resting on the top of the message box.
			leftSprite.drawFrame(g, frame, ScaledCanvas.screenWidth - leftSprite.frameWidth(frame),
					messageBox.area.y - leftSprite.frameHeight(frame));
		}
		// The hatch goes first so the box text is drawn over it.
		GraphicsUtil.drawHatch(g, messageBox.area.x, messageBox.area.y, messageBox.area.width, messageBox.area.height, fillColor,
				borderColor, 0);
		messageBox.draw(g);
		// White 2 px bars: one just above the box, and one on the box's last two rows.
		g.setColor(outerColor);
		g.fillRect(messageBox.area.x, messageBox.area.y - 2, messageBox.area.width, 2);
		g.fillRect(messageBox.area.x, messageBox.area.y + messageBox.area.height - 2, messageBox.area.width, 2);
    }

	/**
	 * drawX and drawY come from baseFrame minus toScreenX(80) and partA minus the dart frame
	 * height. slot must be 0..3. Nothing is drawn when that slot has no arrow sprite.
	 */
	public static final void drawStack(Graphics g, int slot, int mode, int baseFrame, int partA, int partB, boolean bright,
			int flashValue) {
		int drawX = baseFrame
				- ScaledCanvas.toScreenX(80);
		int drawY = partA
				- dartFrame.frameHeight(0);
		if (arrowFrames[slot] != null) {
			for (int i = 0; i < arrowFrames[slot].frameCount; ++i) {
				arrowFrames[slot].drawFrame(g, i, drawX, drawY);
			}
			armLeft.drawFrame(g, 0, drawX, drawY);
			Sprite missSprite = null;
			Sprite boardSprite = null;
			Sprite topSprite;
			Sprite frameSprite;
			Sprite armSprite;
			if (mode == 0) {
				topSprite = digitSprites[slot];
				frameSprite = centerFrames[slot];
				armSprite = armNeutral;
				boardSprite = boardSprites[slot];
			} else if (mode == 1) {
				topSprite = iconSprites[slot];
				frameSprite = leftFrames[slot];
				armSprite = brightFrame;
			} else if (mode == 2) {
				topSprite = digitSprites[slot];
				if (bright) {
					frameSprite = centerHitFrames[slot];
				} else {
					frameSprite = centerFrames[slot];
					boardSprite = boardSprites[slot];
				}
				armSprite = aimingArm;
			} else {
				topSprite = iconSprites[slot];
				frameSprite = centerFrames[slot];
				armSprite = dartFrame;
				missSprite = missFrames[slot];
			}
			// Frame indices are clamped to 0..frameCount-1. With partB 7 and 5 frames, frame 4 is
			// used.
			topSprite.drawFrame(g, (partB < 0 ? 0 : (partB > topSprite.frameCount - 1 ? topSprite.frameCount - 1 : partB)),
					drawX, drawY);
			frameSprite.drawFrame(g, (flashValue < 0 ? 0 : (flashValue > frameSprite.frameCount - 1 ? frameSprite.frameCount - 1 : flashValue)),
					drawX, drawY);
			armSprite.drawFrame(g, (partB < 0 ? 0 : (partB > armSprite.frameCount - 1 ? armSprite.frameCount - 1 : partB)),
					drawX, drawY);
			if (boardSprite != null) {
				// The board overlay shows only while counter is within
				// highlightStart..highlightStart+highlightLength, both ends included.
				if (GameScreen.counter >= highlightStart && GameScreen.counter <= highlightStart + highlightLength) {
					boardSprite.drawFrame(g, (partB < 0 ? 0
							: (partB > boardSprite.frameCount - 1 ? boardSprite.frameCount - 1 : partB)), drawX, drawY);
				} else if (missSprite != null) {
					missSprite.drawFrame(g, 0, drawX, drawY);
				}
			} else if (missSprite != null) {
				missSprite.drawFrame(g, 0, drawX, drawY);
			}
        }
    }

	/**
	 * One extra row and column cover the partial tile at the edge, and the clip hides the
	 * overflow. Width 100 with 30 px tiles gives 4 columns. A zero tile width or height throws
	 * ArithmeticException.
	 */
	public static final void tileFill(Graphics g, Sprite tile, int frame, int x, int y, int width, int height, int colorUnused) {
		ScaledCanvas.pushClip(x, y, width, height);
		int columns = width / tile.frameWidth(frame) + 1;
		int rows = height / tile.frameHeight(frame) + 1;
		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < columns; ++col) {
				tile.drawFrame(g, frame, x + col * tile.frameWidth(frame), y + row * tile.frameHeight(frame));
			}
		}
		ScaledCanvas.popClip();
	}

	public final void render(Graphics g, BaseDarts state) {
		// The layout is only updated while neither paused nor showing the loaded background.
		if (!paused && !backgroundLoaded) {
			updateLayout();
		}
		ScaledCanvas.pushClip(rectTop);
		tileFill(g, barFrame, 0, 0, 0, ScaledCanvas.screenWidth, barFrame.frameHeight(0), 0);
		if (!paused && !backgroundLoaded) {
			if (hasMessage()) {
				// (bar height - text height) >> 1 centres the text vertically in the bar.
				int textY = barFrame.frameHeight(0)
						- Player.textRenderer.getHeight() >> 1;
				// elapsed fraction of the message time, 16.16 fixed point
				int progress = (int) (((long) (counter - messageStartTime) << 16)
						/ (maxValue - messageStartTime));
				// Mode 0 scrolls the label linearly from the right edge until it is fully off the
				// left. Screen 176, width 40 and progress 0.5 give x = 176 - 108 = 68.
				if (messageFlags == 0) {
					short w = Player.textRenderer.measureWidth(label);
					int startX = (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
							: ScaledCanvas.screenWidth << 16);
					int endX = (-w < 0 ? -(-(-w) << 16) : -w << 16);
					int currentX = startX + ((((progress ^ endX - startX) & 134217728) != 0L
							? -(int) ((long) (-progress * (long) (endX - startX)) >> 16)
							: (int) ((long) (progress * (long) (endX - startX)) >> 16)));
					// Back to whole pixels, truncating toward zero.
					currentX = (currentX < 0 ? -(-currentX >> 16) : currentX >> 16);
					Player.textRenderer.drawText(g, label, currentX, textY, font);
				} else if (messageFlags == 1) {
					int fixedCount = messageLineCount < 0 ? -(-messageLineCount << 16) : messageLineCount << 16;
					int scaledCount = ((fixedCount ^ progress) & 134217728) != 0L
									? -(int) ((long) (-fixedCount * (long) progress)
											>> 16)
									: (int) ((long) (fixedCount * (long) progress)
											>> 16);
					int currentLine = (scaledCount < 0 ? -(-scaledCount >> 16) : scaledCount >> 16);
					// At progress exactly 1.0 the index equals the count, so this check skips the
					// draw.
					if (currentLine < messageLineCount) {
						short lineWidth = Player.textRenderer.measureWidth(labels[currentLine]);
						if (Player.showNumber) {
							int lineX = (ScaledCanvas.screenWidth - lineWidth
									>> 1);
							Player.textRenderer.drawText(g, labels[currentLine], lineX, textY, font);
                        }
                    }
                }
				// Cleared only once counter is past maxValue, so the frame where they are equal is
				// still drawn.
				if (maxValue < counter) {
					GameScreen.clearMessage();
                }
			}
		} else {
			String pauseText;
			if (paused) {
				pauseText = "" + StringTable.get(121) + "";
			} else {
				pauseText = "" + StringTable.get(122) + "";
			}
			Player.textRenderer.measureWidth(pauseText);
			int pauseX = (ScaledCanvas.screenWidth - Player.textRenderer.measureWidth(pauseText)
					>> 1);
			int pauseY = barFrame.frameHeight(0)
					- Player.textRenderer.getHeight() >> 1;
			Player.textRenderer.drawText(g, pauseText, pauseX, pauseY, font);
        }
		// Restores the clip and marks it dirty, so the next sprite draw resets it first.
		g.setClip(ScaledCanvas.clipRect.x, ScaledCanvas.clipRect.y, ScaledCanvas.clipRect.width,
				ScaledCanvas.clipRect.height);
		Sprite.clipDirty = true;
		// A light line on the bar's last row, with a black line above it.
		g.setColor(14540253);
		g.drawLine(rectTop.x, rectTop.y + rectTop.height - 1, rectTop.x + rectTop.width,
				rectTop.y + rectTop.height - 1);
		g.setColor(0);
		g.drawLine(rectTop.x, rectTop.y + rectTop.height - 2, rectTop.x + rectTop.width,
				rectTop.y + rectTop.height - 2);
		ScaledCanvas.popClip();
		ScaledCanvas.pushClip(dartsArea);
		if (backgroundLoaded) {
			int rotation = 0;
			// From turn 3 on, the bubble is raised by toScreenY(32).
			if (currentTurn > 2) {
				rotation = ScaledCanvas.toScreenY(32);
            }
			int centerX = dartsArea.x + dartsArea.width / 2;
			int centerY = dartsArea.y + dartsArea.height / 2;
			// The tiled backdrop is the area plus one board frame in each dimension, centred on
			// the area. colors has 5 entries, so colorIndex must be 0..4.
			int bgWidth = dartboardImage.frameWidth(1) + dartsArea.width;
			int bgHeight = dartboardImage.frameHeight(1) + dartsArea.height;
			int offsetX = 0;
			int offsetY = 0;
			if (Player.mode != 1) {
				GameScreen.tileFill(g, dartIcon, 4, centerX - bgWidth / 2, centerY - bgHeight / 2, bgWidth,
						bgHeight, GameScreen.colors[Player.colorIndex]);
				bubble.drawFrame(g, 1, offsetX, offsetY - rotation);
			} else {
				GameScreen.tileFill(g, dartIcon, Player.colorIndex, centerX - bgWidth / 2, centerY - bgHeight / 2,
						bgWidth, bgHeight, GameScreen.colors[Player.colorIndex]);
				dartboardImage.drawFrame(g, 1, offsetX, ScaledCanvas.toScreenY(70));
            }
		} else {
			state.drawDart(g, dartsArea.x + dartsArea.width / 2, dartsArea.y + dartsArea.height / 2 - 2);
        }
		ScaledCanvas.popClip();
		ScaledCanvas.pushClip(rectLeft);
		state.drawBoard(g,
				rectLeft.x + ScaledCanvas.toScreenX(
						80)
						+ (rectLeft.width - GameScreen.dartFrame.frameWidth(0)) / 2,
				rectLeft.y + rectLeft.height);
		g.setClip(ScaledCanvas.clipRect.x, ScaledCanvas.clipRect.y, ScaledCanvas.clipRect.width,
				ScaledCanvas.clipRect.height);
		Sprite.clipDirty = true;
		// The double black separator is drawn only when the panel does not start at x 0.
		if (rectLeft.x > 0) {
			g.setColor(0);
			g.drawLine(rectLeft.x, rectLeft.y, rectLeft.x, rectLeft.y + rectLeft.height);
			g.drawLine(rectLeft.x + 1, rectLeft.y, rectLeft.x + 1, rectLeft.y + rectLeft.height);
        }
		ScaledCanvas.popClip();
        if (Sprite.clipDirty) {
			g.setClip(0, 0, ScaledCanvas.screenWidth * 2, ScaledCanvas.screenHeight * 2);
			Sprite.clipDirty = false;
        }
		ScaledCanvas.pushClip(activeRect);
		g.setColor(2621440);
		g.fillRect(activeRect.x, activeRect.y, activeRect.width, activeRect.height * 2);
		g.setClip(ScaledCanvas.clipRect.x, ScaledCanvas.clipRect.y, ScaledCanvas.clipRect.width,
				ScaledCanvas.clipRect.height);
		Sprite.clipDirty = true;
		g.setColor(14540253);
		g.drawLine(activeRect.x, activeRect.y, activeRect.x + activeRect.width, activeRect.y);
		g.setColor(0);
		g.drawLine(activeRect.x, activeRect.y + 1, activeRect.x + activeRect.width, activeRect.y + 1);
		ScaledCanvas.popClip();
		// This is painted last, so it appears over every panel.
		playerTwo.paintScene(g);
    }
}
