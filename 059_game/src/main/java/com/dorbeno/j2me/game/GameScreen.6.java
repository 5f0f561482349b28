/*
 * Draws in-game overlay elements and prepares the label text they use, all through static state
 * shared with GameState, GameData and the rest of this class. The draw methods take the caller's
 * Graphics and read cursor, scroll, phase and timer fields; before drawing with raw Graphics
 * calls, each resets the clip to the full screen whenever Sprite.clipDirty is set, then clears the
 * flag. The text methods fill playerNames, labelWidths, unitNames and bestTimeText for later
 * drawing. Those three arrays get no initializer here, so they must be allocated before the text
 * methods run.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.graphics.GraphicsUtil;
import com.dorbeno.j2me.lib.graphics.ImageSet;
import com.dorbeno.j2me.lib.graphics.Rect;
import com.dorbeno.j2me.lib.graphics.ScreenMetrics;
import com.dorbeno.j2me.lib.graphics.Sprite;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.text.Localization;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.input.Control;
import com.dorbeno.j2me.lib.ui.input.InputHandler;
import com.dorbeno.j2me.lib.ui.view.Fonts;
import com.dorbeno.j2me.lib.ui.view.Panel;
import com.dorbeno.j2me.lib.ui.view.View;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends View implements InputHandler {
	private static Image backgroundImage;
	private static Image foregroundImage;
	private static Image overlayImage;
	public static GameState game;
	private static boolean loaded = false;
	public static int[] cachedValues = null;
	/**
	 * Two values that updateBestTimeText joins around the difficulty in parentheses.
	 */
	private static int[] bestTime = new int[2];
	public static int difficulty = 1;
	public static int cursorX = 0;
	public static int cursorY = 0;
	private static ImageSet fontBuffer;
	private static Sprite cursorSprite;
	private static Sprite ballSpinButton;
	private static Sprite cellSprite;
	/**
	 * Only index 0 is read here, for the stage bar width and the hint frame's vertical margins.
	 */
	private static Sprite[] barImages = new Sprite[2];
	private static Sprite barSprite;
	private static BitmapFont menuFont;
	public static boolean dialogOpen;
	private static Panel actionPanel;
	private static Control activeScreen;
	private static Control bufferSurface;
	/**
	 * Gates both the hint frame around the stage bars and the warning colour of the timer bar.
	 */
	private static boolean showBottomBar;
	/**
	 * One less than the number of lit rows in the four-row stage bar.
	 */
	private static int hasBonus;
	private static int screenWidth;
	private static int screenHeight;
	private static Rect textStyle;
	private static int barHeight;
	private static int coins;
	public static int phase;
	private static int originY;
	private static int currentScroll;
	private static int cameraOffsetX;
	private static int rowHeight;
	private static Rect barRect2;
	private static int defaultWidth;
	private static int backColor;
	private static int barColor;
	private static int warningColor;
	private static int promptColor;
	private static int minWidth;
	private static int messageY;
	public static String[] playerNames;
	private static String bestTimeText;
	private static int[] labelWidths;
	private static String[] unitNames;

	/**
	 * Paints the ballSpinButton frame, optionally slid left, then marks the one hex cell under the
	 * cursor with cellSprite, or with a filled and outlined square when no cell sprite is loaded.
	 */
	private static void drawTileGrid(Graphics graphics) {
		int cellSize = ballSpinButton.getWidth(0) / 7;
		// Subtraction binds before the shift, so this is (width - cellSize) / 2, the left edge of
		// a single centred cell.
		int left = ballSpinButton.getWidth(0) - cellSize >> 1;
		int top = ballSpinButton.getHeight(0) - cellSize >> 1;
		int offsetX = 0;
		// Only in these phase, shot and turn combinations does the grid slide left with originY.
		if ((game.shotState == 8 && phase == 1) || ((coins != 3 && coins != 4) && phase == 2) || (game.shotState == 2 && game.turnState == 3 && phase == 1)
				|| (game.turnState == 4 && coins != 3 && phase == 2)) {
			// Keeps the slide between one full button width to the left and no slide.
			offsetX = MathUtil.clamp(originY, -ballSpinButton.getWidth(0), 0);
		}
		ballSpinButton.paint(graphics, GameState.highlight ? 1 : 0, offsetX, 0);
		// Restores a full-screen clip, because the cell drawing below may be done with plain
		// Graphics calls.
		if (Sprite.clipDirty) {
			graphics.setClip(0, 0, ScreenMetrics.halfWidth << 1, ScreenMetrics.halfHeight << 1);
			Sprite.clipDirty = false;
		}
		// The shifted result is truncated toward zero for both signs, so equal positive and
		// negative cursor values give mirror columns. The row uses the negated cursorY, so a
		// positive cursorY gives a negative row.
		int column = ((fixedDivide(cursorX, 3) << 2) < 0) ? -(((-(fixedDivide(cursorX, 3) << 2)) >> 16)) : ((fixedDivide(cursorX, 3) << 2) >> 16);
		int row = ((-fixedDivide(cursorY, 3) << 2) < 0) ? -(((-(-fixedDivide(cursorY, 3) << 2)) >> 16)) : ((-fixedDivide(cursorY, 3) << 2) >> 16);
		// Limits both indices to the seven rows and the seven columns of the centre row.
		column = (column < -3) ? -3 : ((column > 3) ? 3 : column);
		row = (row < -3) ? -3 : ((row > 3) ? 3 : row);
		// Hexagonal layout: each row is shorter by one cell on both sides per step away from the centre row
		for (int rowIndex = -3; rowIndex < 4; rowIndex++) {
			for (int columnIndex = 0; columnIndex < 7 - (((rowIndex < 0) ? (-rowIndex) : rowIndex) << 1); columnIndex++) {
				int cellX = (left + columnIndex * cellSize) - (cellSize * (3 - ((rowIndex < 0) ? (-rowIndex) : rowIndex))) + offsetX;
				int cellY = top + rowIndex * cellSize;
				// Cells in a row are indexed from -(3 - |row|) to 3 - |row|. For row 2 that is
				// -1..1, so a cursor at column 3 on row 2 highlights no cell.
				if (column == columnIndex - (3 - ((rowIndex < 0) ? (-rowIndex) : rowIndex)) && row == rowIndex) {
					if (cellSprite != null) {
						cellSprite.paint(graphics, 0, cellX, cellY);
					} else {
						GraphicsUtil.setColor(graphics, 65280);
						graphics.fillRect(cellX, cellY, cellSize, cellSize);
						GraphicsUtil.setColor(graphics, 0);
						graphics.drawRect(cellX, cellY, cellSize, cellSize);
					}
				}
			}
		}
	}

	/**
	 * Positions the stage bar panel from the scroll distance, optionally outlines it as a hint,
	 * then draws four stacked rows lit according to hasBonus.
	 */
	private void drawStageBars(Graphics graphics) {
		int limit = originY;
		// Scroll distance in 16.16 fixed point, relative to the bar height
		int offset = currentScroll + cameraOffsetX;
		offset = ((offset < 0) ? (-offset) : offset);
		offset = (offset < 0) ? -(-offset << 16) : (offset << 16);
		offset /= barRect2.height;
		// The bar follows the scroll distance but never passes originY.
		int barX = (offset < limit) ? offset : limit;
		barRect2.width = barImages[0].getWidth(0);
		final Rect rectBounds = barRect2;
		int minX = -barRect2.width;
		// Clamped between fully off-screen on the left and a small scaled margin.
		rectBounds.x = (short) MathUtil.clamp(barX, minX, ScreenMetrics.scaleX(4));
		drawPanel(graphics, barRect2);
		if (showBottomBar && GameData.hintsEnabled && phase == 0 && game.speed < 327680) {
			GraphicsUtil.setColor(graphics, 16776960);
			if (Sprite.clipDirty) {
				graphics.setClip(0, 0, ScreenMetrics.halfWidth << 1, ScreenMetrics.halfHeight << 1);
				Sprite.clipDirty = false;
			}
			// The frame is inset by a few scaled pixels and grows by one bar image height above
			// and below, so it encloses the images around the bar.
			int frameX = barRect2.x - ScreenMetrics.scaleX(3);
			int frameY = barRect2.y - barImages[0].getHeight(0) - ScreenMetrics.scaleY(3);
			int frameWidth = barRect2.width + ScreenMetrics.scaleX(6);
			int frameHeight = barRect2.height + (barImages[0].getHeight(0) << 1) + ScreenMetrics.scaleY(6);
			graphics.drawRect(frameX, frameY, frameWidth, frameHeight);
		}
		// For example, hasBonus 1 lights rows 0 and 1 with their own colours, and rows 2 and 3 get
		// the unlit colour.
		int filledRows = hasBonus + 1;
		if (Sprite.clipDirty) {
			graphics.setClip(0, 0, ScreenMetrics.halfWidth << 1, ScreenMetrics.halfHeight << 1);
			Sprite.clipDirty = false;
		}
		for (int rowIndex = 0; rowIndex < 4; rowIndex++) {
			int color = 0;
			if (rowIndex < filledRows) {
				switch (rowIndex) {
				case 0:
					color = 244929;
					break;
				case 1:
					color = 2424777;
					break;
				case 2:
					color = 2293628;
					break;
				case 3:
					color = 2424648;
					break;
				}
			} else {
				color = 4144959;
			}
			GraphicsUtil.setColor(graphics, 0);
			// Row 0 sits at the bottom: its top is barRect2.y + 3 * rowHeight. Each row gets an
			// outline, then a fill inset by one pixel.
			graphics.drawRect(barRect2.x + 2, barRect2.y + ((4 - rowIndex) - 1) * rowHeight, barRect2.width - 5, rowHeight);
			GraphicsUtil.setColor(graphics, color);
			graphics.fillRect(barRect2.x + 3, barRect2.y + ((4 - rowIndex) - 1) * rowHeight + 1, barRect2.width - 6, rowHeight - 1);
		}
	}

	/**
	 * Draws the timer bar at the bottom centre. It shows either a prompt message, an mm:ss clock
	 * for game type 2, or a countdown with a progress fill beside the seconds label.
	 */
	private static void drawTimer(Graphics graphics, int time) {
		if (!GameState.timerHidden) {
			int warningSeconds = 5;
			int total;
			int remaining;
			int seconds;
			String string;
			// Game type 2 shows minutes from GameState.elapsedTime and seconds from time. Its fill
			// is never drawn, and the -1 threshold keeps the warning colour off for any time of
			// zero or more.
			if (GameState.gameType == 2) {
				total = 10;
				warningSeconds = -1;
				remaining = time + 999;
				seconds = remaining / 1000;
				int clockSeconds = (time / 1000) % 60;
				int clockMinutes = GameState.elapsedTime / 60000;
				string = new StringBuffer().append(Application.padLeft(clockMinutes, 2, '0')).append(":").append(Application.padLeft(clockSeconds, 2, '0')).toString();
			} else {
				total = GameState.getTimeLimit();
				// Adding 999 rounds the seconds up. With total 30000 and time 12500, remaining is
				// 18499 and the label reads 18.
				remaining = total - time + 999;
				seconds = remaining / 1000;
				string = Application.padLeft(seconds, 2, '0');
			}
			int barWidth = (barSprite != null) ? (int) barSprite.getWidth(0) : defaultWidth;
			short fontHeight = Fonts.hudFont.getHeight();
			short boxHeight = (barSprite != null) ? barSprite.getHeight(0) : fontHeight;
			int barY = screenHeight - (barHeight + boxHeight);
			int barX = (screenWidth - barWidth) / 2;
			// The label area is the string width plus 4, but at least minWidth.
			int labelWidth = Fonts.hudFont.stringWidth(string) + 4 > minWidth ? Fonts.hudFont.stringWidth(string) + 4 : minWidth;
			// While the timer message is shown, only the prompt colour and a centred localized
			// string are drawn, and the method returns early.
			if (GameState.timerMessageShown) {
				GraphicsUtil.setColor(graphics, promptColor);
				graphics.fillRect(barX, barY, barWidth, boxHeight);
				String string2 = new StringBuffer().append("").append(Localization.getString(176)).append("").toString();
				short messageWidth = Fonts.hudFont.stringWidth(string2);
				int messageTextY = barY + (boxHeight - fontHeight) / 2;
				Fonts.hudFont.drawString(graphics, string2, (screenWidth - messageWidth) / 2, messageTextY, textStyle);
				return;
			}
			if (barSprite != null) {
				barSprite.paint(graphics, 0, barX, barY);
			} else {
				GraphicsUtil.setColor(graphics, backColor);
				graphics.fillRect(barX, barY, barWidth, boxHeight);
			}
			// Remaining holds the +999, so the fill trails by almost a second. With barWidth 100,
			// labelWidth 20 and the numbers above, fillWidth is 80 * 11501 / 30000 = 30.
			int fillWidth = (barWidth - labelWidth) * (total - remaining) / total;
			if (seconds <= warningSeconds && showBottomBar) {
				GraphicsUtil.setColor(graphics, warningColor);
			} else {
				GraphicsUtil.setColor(graphics, barColor);
			}
			// The clock text is centred; the countdown text sits at the left of the bar with the
			// fill to its right, inset 4 pixels top and bottom.
			if (GameState.gameType == 2) {
				barX = (screenWidth - Fonts.hudFont.stringWidth(string)) / 2;
			} else {
				graphics.fillRect(barX + labelWidth, barY + 4, fillWidth, boxHeight - 8);
			}
			int textY = barY + (boxHeight - fontHeight) / 2;
			Fonts.hudFont.drawString(graphics, string, barX + 1, textY, textStyle);
		}
	}

	/**
	 * Resets the clip if needed, fills the triangle in one fixed colour and outlines its three
	 * edges in colour 0.
	 */
	private static void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int mode) {
		if (Sprite.clipDirty) {
			graphics.setClip(0, 0, ScreenMetrics.halfWidth << 1, ScreenMetrics.halfHeight << 1);
			Sprite.clipDirty = false;
		}
		GraphicsUtil.setColor(graphics, 16776960);
		GraphicsUtil.fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
		GraphicsUtil.setColor(graphics, 0);
		graphics.drawLine(x1, y1, x2, y2);
		graphics.drawLine(x2, y2, x3, y3);
		graphics.drawLine(x3, y3, x1, y1);
	}

	/**
	 * Shows localized string 169 only when no dialog is open and the flag is true. Game type 1
	 * with turn state 0 places it one font height above the screen centre; otherwise it goes at
	 * messageY.
	 */
	private static void drawMessage(Graphics graphics, boolean bool) {
		if (!dialogOpen && bool) {
			if (GameState.gameType == 1 && game.turnState == 0) {
				drawCenteredText(graphics, menuFont, new StringBuffer().append("").append(Localization.getString(169)).append("").toString(),
						ScreenMetrics.halfHeight - menuFont.getHeight());
			} else {
				drawCenteredText(graphics, menuFont, new StringBuffer().append("").append(Localization.getString(169)).append("").toString(), messageY);
			}
		}
	}

	/**
	 * Picks the two player labels from the character mode, opponent type and game type, then
	 * measures them with the label font.
	 */
	private static void updateLabels() {
		if (GameState.characterMode == 0) {
			if (GameState.gameType == 1) {
				playerNames[0] = "BREAK";
				playerNames[1] = "";
			} else {
				playerNames[0] = new StringBuffer().append("").append(Localization.getString(202)).append("").toString();
				playerNames[1] = new StringBuffer().append("").append(Localization.getString(203)).append("").toString();
				// This branch measures only playerCount entries and returns before the shared
				// two-entry measuring below.
				for (int i = 0; i < GameState.playerCount; i++) {
					labelWidths[i] = Fonts.labelFont.stringWidth(playerNames[i]);
				}
				return;
			}
		} else {
			playerNames[0] = PlayerSelectScreen.shortNames[GameState.playerCharacter];
			if (GameData.opponentType == 3) {
				playerNames[1] = new StringBuffer().append("").append(Localization.getString(205)).append("").toString();
			} else if (GameState.gameType == 2) {
				playerNames[1] = "$game.playername.fastestbreak$";
			} else if (GameState.gameType == 1) {
				playerNames[1] = "PRACTICE";
			} else {
				if (GameData.opponentType == 1) {
					playerNames[1] = PlayerSelectScreen.shortNames[GameState.opponentCharacter];
				} else {
					// For other opponent types the first label is also replaced with a localized
					// string.
					playerNames[0] = new StringBuffer().append("").append(Localization.getString(202)).append("").toString();
					playerNames[1] = PlayerSelectScreen.shortNames[GameState.opponentCharacter];
				}
			}
		}
		labelWidths[0] = Fonts.labelFont.stringWidth(playerNames[0]);
		labelWidths[1] = Fonts.labelFont.stringWidth(playerNames[1]);
	}

	/**
	 * Puts the same localized label in the first slot. The second slot gets that label too, or is
	 * blanked with width 0 when the flag is true.
	 */
	public static void showBreakLabels(boolean bool) {
		String label = new StringBuffer().append("").append(Localization.getString(205)).append("").toString();
		playerNames[0] = label;
		labelWidths[0] = Fonts.labelFont.stringWidth(playerNames[0]);
		if (bool) {
			playerNames[1] = "";
			labelWidths[1] = 0;
		} else {
			playerNames[1] = label;
			// Measures playerNames[0], which holds the same string as the second slot here.
			labelWidths[1] = Fonts.labelFont.stringWidth(playerNames[0]);
		}
	}

	/**
	 * Turns each player's score into text and, only for game type 0, builds the best-time line.
	 */
	public static void updateBestTimeText() {
		for (int i = 0; i < GameState.playerCount; i++) {
			unitNames[i] = new StringBuffer().append("").append(GameState.scores[i]).toString();
		}
		if (GameState.gameType == 0) {
			// For example, bestTime {12, 34} with difficulty 1 gives "12(1)34".
			bestTimeText = new StringBuffer().append("").append(bestTime[0]).append("(").append(difficulty).append(")").append(bestTime[1]).toString();
		} else {
			bestTimeText = "";
		}
	}
}
