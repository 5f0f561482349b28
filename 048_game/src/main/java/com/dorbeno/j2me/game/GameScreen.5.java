/*
 * Draws the overlays of the battle screen each frame, on top of whatever View paints, driven by
 * static state in BattleState and GameMenu. drawFrame paints the menu text, then the bottom name,
 * score and clock strip unless canReturnToMenu is set or screenState is 0, then drawCurrentState.
 * drawCurrentState switches on battle.screenState to pick prompts, timers, portraits, aim and
 * power displays, pulsing zigzag highlights or the HUD, and in states 15 and 21 it moves to the
 * next screen. Before the strip is drawn, loadOptionLabels and buildTimeText must fill
 * playerNames, valueTexts and timeText. drawSpeedBar slides a target-colour indicator in from the
 * right edge.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Draw;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Screen;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.Button;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.image.ImageDraw;
import com.dorbeno.j2me.lib.gui.layout.Container;
import com.dorbeno.j2me.lib.gui.layout.Fonts;
import com.dorbeno.j2me.lib.gui.layout.Panel;
import com.dorbeno.j2me.lib.gui.layout.Popup;
import com.dorbeno.j2me.lib.gui.layout.View;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.util.Text;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends View implements ControlListener
{
	private static Image screenImage;
	
	public static BattleState battle;
	public static boolean cheatEnabled = false;
	public static boolean paused = false;
	public static boolean animating = false;
	public static boolean canReturnToMenu = false;
	/**
	 * Joined by buildTimeText as clockParts[0], then clockIndex in brackets, then clockParts[1].
	 */
	public static int[] clockParts = new int[2];
	public static int clockIndex = 1;
	
	public static int angle = 64;
	public static int cueY = 0;
	public static int zoom = 32768;

	private static Sprite[] sprites = new Sprite[8];
	private static Sprite[] animFrames = new Sprite[8];
	private static Sprite ballSpinImage;
	private static Sprite buttonSprite;
	
	private static Sprite background;
	
	public static BitmapFont currentPanel;
	public static BitmapFont titleFont;
	public static Container rootLayout;
	public static int[][] boardCells;
	public static boolean menuOpen;
	public static Popup currentPanel2;
	public static Button cheatWinButton;
	public static Button cheatWinAllButton;
	public static Button centerButton;
	public static boolean paused2, flashing;
	public static Panel hud;
	public static Panel scorePanel;
	private static boolean blinkOn;
	public static boolean finished;
	public static int activeUnit, activeMask, lastLevel;
	private static int panelWidth;

	public static int screenWidth;
	public static int screenHeight;
	
	public static Rect menuFont;

	private static int bottomMargin;
	private static int columnWidth;

	public static int mode;
	public static int phase;
	public static int elapsed;

	public static boolean ignoreInput;
	private static boolean flagDirty;
	private static int[] cursorPos;

	public static int displayState;
	private static int[] axisX;
	public static int DEFAULT_LIMIT;
	public static int cameraBaseY;
	public static int cameraPadY;
	public static int cameraOffsetX;
	public static int cameraOffset;
	private static int[] colorIndexes;
	static boolean pendingUpdate;
	private static int animTicks;
	/**
	 * Frames left to show the countdown text in states 2 and 3. Set from the frame rate when
	 * needsSync is true, then lowered once per drawn frame.
	 */
	int countdown;
	private static int barMax;
	private static int fillTicks;
	/**
	 * The indicator's rightward offset in 16.16 pixels. Zero is fully shown and barMax << 16 is
	 * pushed off the right edge by the whole bar width.
	 */
	private static int fillLevel;
	private static int lastFill;
	public static String[] playerNames;
	public static String timeText;
	public static int[] nameIds;
	private static String[] valueTexts;
	/**
	 * One rectangle reused as position and clip for each string and button in the bottom strip, so
	 * each draw sets its x and y again.
	 */
	private static Rect clipRect;

	private static int focusIndex2;
	private static boolean needsSync;
	/**
	 * Returns at once while paused2 is set or blink is false. Callers pass blinkOn or a status
	 * flag that toggles, so the prompt flashes. In battle type 1 at screenState 0 it sits on the
	 * bottom line, otherwise at y panelWidth.
	 */
	private void drawStatus(Graphics gfx, boolean blink)
	{
		if (paused2 || !blink)
			return;

		if (BattleState.battleType == 1 && battle.screenState == 0)
			drawCenteredText(gfx, titleFont, "" + Text.get(70) + "", Screen.height - titleFont.getHeight());
		else
			drawCenteredText(gfx, titleFont, "" + Text.get(70) + "", panelWidth);
	}


	private void drawCurrentState(Graphics g)
	{
		// Local y positions and widths from the current font heights. usableWidth is passed below
		// as a y position for notice text.
		int topMargin = Fonts.bodyFont.getHeight() * 3;

		short spacing = Fonts.smallFont.getHeight();
		int usableWidth = panelWidth - 2 * spacing;

		// On the player's turn in states 2, 3, 4 and 8, the prompt blinks with
		// BattleState.statusVisible instead of blinkOn. Other states may draw it a second time
		// further down.
		if (battle.isPlayerTurn())
		{
			switch (battle.screenState)
			{
				case 2:
				case 3:
				case 4:
				case 8:
					drawStatus(g, BattleState.statusVisible);
					break;
				default:
					break;
			}
		}

		// A negative timerValue hides the timer. A value of 0 or more shows it in states 1 to 6.
		if (BattleState.timerValue >= 0)
		{
			switch (battle.screenState)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					drawTimer(g, BattleState.timerValue);
				break;
				default:
				break;
			}
		}

		switch (battle.screenState)
		{
			case 0:
				if ((BattleState.battleType == 0 || BattleState.battleType == 1 || BattleState.battleType == 2) && GameMenu.menuState != 0)
				{
					if (BattleState.battleType != 2)
						drawPortrait(g);
					// The score panel runs from mid-screen down to panelWidth. It is repositioned
					// every frame, but flagDirty decides whether it is painted.
					scorePanel.bounds.y = (short)(screenHeight / 2);
					scorePanel.bounds.height = (short)(panelWidth - scorePanel.bounds.y);
					if (flagDirty)
						scorePanel.paint(g);
				}
				drawStatus(g, blinkOn);
				break;
			case 1:
			{
				if (!BattleState.waiting && BattleState.battleType == 2 && BattleState.breakScore != 0)
					drawCenteredText(g, Fonts.smallFont, "" + Text.get(62) + "", screenHeight - spacing * 5);
				// Subtraction binds tighter than the shift, so this is (screenWidth - frame width)
				// / 2. For example 240 and 64 give x 88.
				int portraitX = screenWidth - PlayerSelectScreen.portraits.getFrameWidth(0) >> 1;
				int portraitY = (screenHeight - PlayerSelectScreen.portraits.getFrameHeight(0) >> 1) - spacing;
				ImageDraw.drawFrame(g, PlayerSelectScreen.portraits, BattleState.playerIndex, portraitX, portraitY, null);
				drawCenteredText(g, Fonts.bodyFont, playerNames[BattleState.playerIndex], portraitY + PlayerSelectScreen.portraits.getFrameHeight(0) + 4);
				BitmapFont font = Fonts.bodyFont;
				// Only one notice is shown, in order of priority: miss, then penalty, then foul.
				if (BattleState.showMissNotice)
					drawCenteredText(g, font, "" + Text.get(79) + "", usableWidth);
				else if (BattleState.showPenalty)
					drawCenteredText(g, font, "" + Text.get(33) + "", usableWidth);
				else if (BattleState.showFoulNotice)
					drawCenteredText(g, font, "" + Text.get(80) + "", usableWidth);
				// While elapsed is at most 8192 (0.125 in 16.16), only phases 0 and 2 go on to the
				// waiting or status text.
				if (elapsed <= 8192 && phase != 0 && phase != 2)
					break;
				if (BattleState.waiting)
				{
					drawCenteredText(g, Fonts.smallFont, "" + Text.get(89) + "", panelWidth);
					break;
				}
				if (phase == 0)
					drawStatus(g, blinkOn);
			}
			break;
			case 2:
				drawPlayerPanel(g);
				if (BattleState.countdownActive)
				{
					if (needsSync)
					{
						// 65536 / frameTime is frames per time unit. Its integer part doubled
						// gives about two units of frames. With frameTime 4096, a quotient of 16.0
						// makes countdown 32. A zero frameTime gives 0, so nothing is shown.
						int syncedTicks = (Application.frameTime != 0) ? FixedMath.div(65536, Application.frameTime) : 0;
						// 16.16 fixed point to integer, rounding toward zero
						countdown = (((syncedTicks < 0) ? -((-syncedTicks) >> 16) : (syncedTicks >> 16)) * 2);
						needsSync = false;
					}
					if (countdown > 0)
					{
						String text = "" + Text.get(78) + "";
						drawCenteredText(g, Fonts.bodyFont, text, usableWidth);
						countdown--;
					}
				}
				break;

			case 3:
				drawAimGrid(g);
				// Same countdown as state 2, drawn over the aim grid instead of the player panel.
				if (BattleState.countdownActive)
				{
					if (needsSync)
					{
						int syncedTicks = (Application.frameTime != 0) ? FixedMath.div(65536, Application.frameTime) : 0;
						countdown = (((syncedTicks < 0) ? -((-syncedTicks) >> 16) : (syncedTicks >> 16)) * 2);
						needsSync = false;
					}
					if (countdown > 0)
					{
						String text = "" + Text.get(78) + "";
						drawCenteredText(g, Fonts.bodyFont, text, usableWidth);
						countdown--;
					}
				}
				break;
			case 4:
				drawAimGrid(g);
				drawPowerBar(g);
				break;
			case 5:
				// Called from drawing, so the phase transition advances once per painted frame in
				// this state.
				BattleState.updatePhaseTransition();
				// The award overlay is two lines around mid-screen: a heading, then "+" with the
				// shot count for shotIndex and a label.
				if (BattleState.pendingShots > 0)
				{
					int overlayY = screenHeight / 2 - (spacing / 2);
					drawCenteredText(g, currentPanel, "" + Text.get(63) + "", overlayY);
					drawCenteredText(g, currentPanel, "" + "+" + BattleState.shotCounts[BattleState.shotIndex] + " " + Text.get(65) + "" + "", overlayY + spacing);
				}
				break;

			case 6:
				// Under menu state 3 this state only blinks the prompt in phase 0 and skips the
				// portrait.
				if (GameMenu.menuState == 3)
				{
					if (phase == 0)
						drawStatus(g, blinkOn);
					break;
				}
				drawPortrait(g);
				if (BattleState.battleType == 0)
				{
					// In battle type 0 the prompt waits until tickCount passes 81920 (1.25 in
					// 16.16). If waiting, not busy and not locked, text 89 replaces it.
					if (phase == 0 && battle.tickCount > 81920)
					{
						if ((BattleState.battleType == 0) && BattleState.waiting && (!BattleState.busy) && (!BattleState.locked) && (GameMenu.menuState != 3))
						{
							drawCenteredText(g, Fonts.smallFont, "" + Text.get(89) + "", panelWidth);
							break;
						}
						drawStatus(g, blinkOn);
					}
					break;
				}
				drawStatus(g, blinkOn);
				break;
			case 9:
				// States 9 and 10 draw a zigzag around the active unit's point at fixed outer
				// radii: twice unitSize in state 9, one and a half unitSize in state 10.
				drawZigzag(g, BattleState.pointPositions[activeUnit][0], BattleState.pointPositions[activeUnit][1], GameConstants.unitSize, GameConstants.unitSize * 2, getPathColor(0));
				break;
			case 10:
				drawZigzag(g, BattleState.pointPositions[activeUnit][0], BattleState.pointPositions[activeUnit][1], GameConstants.unitSize, (GameConstants.unitSize * 3) / 2, getPathColor(0));
				break;
			case 12:
				// After tickCount 32768 (0.5) the HUD or portrait appears. After 65536 (1.0) the
				// prompt is added.
				if (battle.tickCount > 32768)
				{
					if (!paused2)
					{
						if (GameMenu.menuState == 1)
						{
							if (BattleState.battleType == 2)
								hud.paint(g);
							else
								drawPortrait(g);
						}
						else
						{
							hud.paint(g);
						}
					}
					if (battle.tickCount > 65536)
					{
						drawStatus(g, blinkOn);
					}
				}
				break;
			case 13:
			{
				// animTicks runs from 0 to 65536 and wraps, so pulse is a 0 to 1 fraction. The
				// outer radius grows from unitSize to twice unitSize. At animTicks 32768 it is 1.5
				// unitSize.
				animTicks += Application.frameTime;
				if (animTicks > 65536) animTicks = 0;
				int pulse = FixedMath.div(animTicks, 65536);
				int outerRadius = GameConstants.unitSize + FixedMath.mul(GameConstants.unitSize, pulse);
				if (BattleState.selectedIdx != -1)
					drawZigzag(g, BattleState.pointPositions[BattleState.selectedIdx][0], BattleState.pointPositions[BattleState.selectedIdx][1], GameConstants.unitSize, outerRadius, getPathColor(0));
			}
			break;
			case 14:
			{
				animTicks += Application.frameTime;
				if (animTicks > 65536) animTicks = 0;
				int pulse = FixedMath.div(animTicks, 65536);
				int outerRadius = GameConstants.unitSize + FixedMath.mul(GameConstants.unitSize, pulse);
				// Two rings around the selected slot. The inner one grows from 0 to unitSize, the
				// outer from unitSize to twice unitSize.
				int innerRadius = FixedMath.mul(GameConstants.unitSize, pulse);
				if (BattleState.selectedPair != -1)
				{
					drawZigzag(g, GameConstants.slotPositions[BattleState.selectedPair][0], GameConstants.slotPositions[BattleState.selectedPair][1], GameConstants.unitSize, outerRadius, getPathColor(0));
					drawZigzag(g, GameConstants.slotPositions[BattleState.selectedPair][0], GameConstants.slotPositions[BattleState.selectedPair][1], GameConstants.unitSize, innerRadius, getPathColor(0));
				}
			}
			break;
			case 15:
				drawPortrait(g);
				// After tickCount 327680 (5.0) pending text is cleared and the game moves to
				// lastLevel. The prompt is still drawn for this frame.
				if (battle.tickCount > 327680)
				{
					clearPendingText();
					setNextScreen(lastLevel);
				}
				drawStatus(g, blinkOn);
				break;
			case 16:
				// Blacks out the root layout's area before painting it, so the old frame does not
				// show through.
				Draw.fillRect(g, 0x0, rootLayout.bounds.x, rootLayout.bounds.y, rootLayout.bounds.width, rootLayout.bounds.height);
				rootLayout.paint(g);
				if (battle.tickCount > 65536)
					drawStatus(g, blinkOn);
				break;
			case 17:
				drawPortrait(g);
				break;
			case 18:
				drawPortrait(g);
				break;

			case 19:
			{
				// Player-count picker: the count is centred. An up arrow sits left of it and a
				// down arrow right of it, each offset by the count's width and sized
				// scaleByDensity(8).
				int dy = 0;
				drawCenteredText(g, Fonts.smallFont, "$game.killer.howmany1$", topMargin + spacing * 3);
				drawCenteredText(g, Fonts.smallFont, "$game.killer.howmany2$", topMargin + spacing * 4);
				drawCenteredText(g, Fonts.smallFont, "" + BattleState.playerCount, topMargin + spacing * 5);
				short countWidth = currentPanel.stringWidth("" + BattleState.playerCount);
				int arrowSize = scaleByDensity(8);
				int leftX = screenWidth / 2 - countWidth;
				int rightX = screenWidth / 2 + countWidth;
				int upY = topMargin + spacing * 5 + arrowSize + spacing / 4;
				// Apex above the base: the left triangle points up.
				drawTriangle(g, leftX - arrowSize / 2, upY, leftX + arrowSize / 2, upY, leftX, upY - arrowSize, 0xffff00);
				int downY = topMargin + spacing * 5 + spacing / 4;
				// Apex below the base: the right triangle points down.
				drawTriangle(g, rightX - arrowSize / 2, downY, rightX + arrowSize / 2, downY, rightX, downY + arrowSize, 0xffff00);
				drawStatus(g, blinkOn);
			}
			break;

			case 20:
			{
				if (battle.tickCount > 98304)
				{
					drawStatus(g, blinkOn);
				}
			}
			break;
			case 21:
				drawPortrait(g);
				// Same five-unit delay as state 15, but it always goes to screen 1.
				if (battle.tickCount > 327680)
				{
					clearPendingText();
					setNextScreen(1);
				}
				break;
			default:
				break;
		}
		// The hint and the colour indicator draw after the state overlays in every state, so they
		// stay on top.
		drawHint(g);
		if ((BattleState.battleType == 0) || (BattleState.battleType == 2) || (BattleState.battleType == 1))
		{
			drawSpeedBar(g);
		}
		// In cup play the HUD covers the first 5.0 units of phase 0 and ends drawing there.
		// Otherwise it is moved to x = width/16 and given 7/8 of the width, for example x 15 and
		// width 210 on a 240-pixel screen.
		if (GameMenu.cupsAvailable && isActiveMode())
		{
			if (phase == 0 && (battle.tickCount < 327680))
			{
				if (hud != null && !paused2)
				{
					hud.paint(g);
					return;
				}
			}
			else
			{
				hud.bounds.x = (short)(screenWidth / 16);
				hud.bounds.width = (short)(screenWidth * 7 / 8);
			}
		}
	}
	/**
	 * Puts the indicator fully off-screen to the right. Setting lastFill to -1 makes the first
	 * known colour restart the slide-in timer.
	 */
	public final static void resetFillAnimation()
	{
		fillTicks = 0;
		fillLevel = barMax < 0 ? -(-barMax << 16) : (barMax << 16);
		lastFill = -1;
	}
	
	public final void drawSpeedBar(Graphics gfx)
	{
		// Hidden when input is ignored, one or no ball remains, in state 0, in states 6 and up
		// except 10, and in mode 6.
		if (ignoreInput || BattleState.remaining <= 1 || battle.screenState == 0 || (battle.screenState >= 6 && battle.screenState != 10) || mode == 6)
			return;
		
		BitmapFont font = Fonts.scoreFont;
		int mask = battle.getColorMask();
		// priority marks aiming (states 2 to 4) at a focused colour whose bit is not in the legal
		// mask. It restarts the slide and shows "!". When priority is off, activeMask follows
		// focusIndex2.
		boolean priority = ((battle.screenState >= 2 && battle.screenState <= 4) && (focusIndex2 != -1) && (mask & (1 << focusIndex2)) == 0);
		// -1 is treated below as no known colour: no ball icon is drawn and "?" blinks instead. A
		// waiting forcedColor overrides it.
		int balledColor = FixedMath.lowestBit(mask, -1);
		if (BattleState.waiting && (BattleState.forcedColor != -1))
			balledColor = BattleState.forcedColor;
		if (!priority)
			activeMask = focusIndex2;
		if (BattleState.battleType == 0 || BattleState.battleType == 2 || BattleState.battleType == 1)
		{
			int iconTargetH = animFrames[0].frameCount * 4 / 7;
			short labelWidth = font.stringWidth("" + Text.get(51) + "");
			int padY = 0;
			short ballSize = animFrames[0].getFrameWidth(iconTargetH);
			// The bar is wide enough for the label, two ball widths and 2.2 more. For example a
			// label of 30 and a ball of 10 give 72. The text below can widen it.
			barMax = labelWidth + ballSize * 2 + ((ballSize * 22) / 10);
			{
				String text = "";
				if (BattleState.showPenalty)
					text = "" + Text.get(33) + "";
				else if (BattleState.hintShown)
					text = "" + Text.get(18) + "";
				else if ((BattleState.redMask & balledColor) != 0)
					text = "$game.reds$";
				else if (balledColor != -1)
					text = getColourName(BattleState.colorIndex(balledColor));
				short textW = font.stringWidth(text);
				if (textW > barMax)
					barMax = textW;
				// In phase 0 a new colour resets fillTicks, and the panel slides in at 2 * barMax
				// * frameTime per frame. Once fillTicks passes 196608 (3.0) it slides back out. A
				// full slide takes half a time unit either way.
				if (phase == 0)
				{
					if (balledColor != lastFill || priority)
					{
						fillTicks = 0;
						lastFill = balledColor;
					}
					fillTicks += Application.frameTime;
					if (fillTicks > 196608 && fillLevel < (barMax << 16))
						fillLevel += barMax * Application.frameTime * 2;
					if (fillTicks < 196608 && fillLevel > 0)
						fillLevel -= barMax * Application.frameTime * 2;
					fillLevel = FixedMath.clamp(fillLevel, 0, barMax << 16);
				}
				// Integer pixel offset, truncated toward zero. It is added to every x below, so
				// the icon, label and text move together.
				int panX = (fillLevel < 0) ? -((-fillLevel) >> 16) : (fillLevel >> 16);
				int ball2Y = 0;
				short fontHeight = font.getHeight();
				int ballPosX = screenWidth - ballSize;
				{
					if (balledColor != -1)
					{
						int idx = BattleState.colorIndex(balledColor);
						if (BattleState.hintShown && !BattleState.waiting)
						{
							// cycle through the six colours while the hint is shown
							int cycle = FixedMath.div(battle.tickCount, 32768);
							// While the hint is shown, the icon steps every half unit through
							// colour numbers 1 to 6. At tickCount 81920 the step is 2, which gives
							// colour 3.
							idx = BattleState.colorIndex(1 + ((cycle < 0) ? -((-cycle) >> 16) : (cycle >> 16)) % 6);
						}
						// A ball frame shorter than the font is centred on the first text line,
						// plus one pixel.
						if (font.getHeight() > animFrames[idx].getFrameHeight(iconTargetH))
							padY = (font.getHeight() - animFrames[idx].getFrameHeight(iconTargetH) >> 1) + 1;
						animFrames[idx].drawFrame(gfx, iconTargetH, (int)(panX + ballPosX), padY);
					}
					short fontHeight2 = fontHeight;
					font.drawString(gfx, "" + Text.get(51) + "", (int)(panX + ballPosX - labelWidth), (int)ball2Y, menuFont);
					short textWidth = font.stringWidth(text);
					font.drawString(gfx, text, (int)(panX + screenWidth - textWidth), (int)fontHeight2, menuFont);
					if (blinkOn)
					{
						if (balledColor == -1)
						{
							font.drawString(gfx, "?", (int)(panX + ballPosX + (ballSize >> 1) - (font.stringWidth("?") >> 1)), (int)ball2Y, menuFont);
						}
						else
						{
							if (priority)
							{
								font.drawString(gfx, "!", (int)(panX + ballPosX + (ballSize >> 1) - (font.stringWidth("!") >> 1)), (int)ball2Y, menuFont);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Picks the two strip names from the mode. nameIds gets each name's nameFont pixel width. With
	 * subState 0, battle type 1 shows a single name. Otherwise the loop measures only the first
	 * playerCount names.
	 */
	public final static void loadOptionLabels()
	{
		if (BattleState.subState != 0)
		{
			playerNames[0] = PlayerSelectScreen.shortNames[BattleState.leftIndex];
			if (GameMenu.menuState == 3)
			{
				playerNames[1] = "" + Text.get(68) + "";
			}
			else if (BattleState.battleType == 2)
			{
				playerNames[1] = "$game.playername.fastestbreak$";
			}
			else if (BattleState.battleType == 1)
			{
				playerNames[1] = "PRACTICE";
			}
			else if (GameMenu.menuState == 1)
			{
				playerNames[1] = PlayerSelectScreen.shortNames[BattleState.rightIndex];
			}
			else
			{
				playerNames[0] = "" + Text.get(66) + "";
				playerNames[1] = PlayerSelectScreen.shortNames[BattleState.rightIndex];
			}
			nameIds[0] = Fonts.nameFont.stringWidth(playerNames[0]);
			nameIds[1] = Fonts.nameFont.stringWidth(playerNames[1]);
		}
		else
		{
			if (BattleState.battleType == 1)
			{
				playerNames[0] = "BREAK";
				playerNames[1] = "";
				nameIds[0] = Fonts.nameFont.stringWidth(playerNames[0]);
				nameIds[1] = Fonts.nameFont.stringWidth(playerNames[1]);
				return;
			}
			playerNames[0] = "" + Text.get(66) + "";
			playerNames[1] = "" + Text.get(67) + "";
			for (int i = 0; i < BattleState.playerCount; i++)
				nameIds[i] = Fonts.nameFont.stringWidth(playerNames[i]);
		}
	}
	/**
	 * Score strings are made for each of the playerCount players. Only battle type 0 has a clock
	 * text: clockParts {3,2} with clockIndex 1 gives "3(1)2".
	 */
	public final static void buildTimeText()
	{
		for (int i = 0; i < BattleState.playerCount; i++)
			valueTexts[i] = "" + BattleState.scores[i];
		if (BattleState.battleType == 0)
			timeText = "" + clockParts[0] + "(" + clockIndex + ")" + clockParts[1];
		else
			timeText = "";
	}
	
	public final void drawLabelsAndValues(Graphics gfx)
	{
		// Battle types 1 and 2 show only one side, so the right name and score are skipped.
		boolean canEliminate = (BattleState.battleType != 2 && BattleState.battleType != 1);
		short th = Fonts.nameFont.getHeight();
		int barTop = screenHeight - bottomMargin;
		int nameY = barTop + (bottomMargin - th) / 2;
		int buttonY = barTop + (bottomMargin - buttonSprite.getFrameHeight(0)) / 2;
		// With two players or fewer the sides are fixed as 0 and 1. With more, the left is the
		// current player and the right is battle.getLastIndex().
		int leftIndex = (BattleState.playerCount <= 2) ? 0 : BattleState.playerIndex;
		int rightIndex = (BattleState.playerCount <= 2) ? 1 : battle.getLastIndex();
		boolean singlePlayerBuy = (BattleState.playerCount <= 2) ? (BattleState.playerIndex == 0) : true;
		short leftNameWidth = Fonts.nameFont.stringWidth(playerNames[leftIndex]);
		// The left name is right-aligned to end at scaleByDensity(78). The right name starts that
		// far from the right edge.
		clipRect.x = (short)(scaleByDensity(78) - leftNameWidth);
		clipRect.y = (short)nameY;
		clipRect.width = (short)screenWidth;
		clipRect.height = (short)bottomMargin;
		Fonts.nameFont.drawString(gfx, playerNames[leftIndex], clipRect.x, clipRect.y, clipRect);
		if (canEliminate)
		{
			Fonts.nameFont.stringWidth(playerNames[rightIndex]);
			clipRect.x = (short)(screenWidth - scaleByDensity(78));
			clipRect.y = (short)nameY;
			Fonts.nameFont.drawString(gfx, playerNames[rightIndex], clipRect.x, clipRect.y, clipRect);
		}
		short scoreWidth = Fonts.scoreFont.stringWidth(valueTexts[leftIndex]);
		// The left score is right-aligned to scaleByDensity(103). The right score starts that far
		// from the right edge.
		clipRect.x = (short)(scaleByDensity(103) - scoreWidth);
		clipRect.y = (short)nameY;
		Fonts.scoreFont.drawString(gfx, valueTexts[leftIndex], clipRect.x, clipRect.y, clipRect);
		if (canEliminate)
		{
			Fonts.scoreFont.stringWidth(valueTexts[rightIndex]);
			clipRect.y = (short)nameY;
			clipRect.x = (short)(screenWidth - scaleByDensity(103));
			Fonts.scoreFont.drawString(gfx, valueTexts[rightIndex], clipRect.x, clipRect.y, clipRect);
		}
		short timeW;
		if (BattleState.battleType != 2)
		{
			timeW = Fonts.scoreFont.stringWidth(timeText);
			clipRect.x = (short)(screenWidth / 2 - (timeW / 2));
			clipRect.y = (short)nameY;
			Fonts.scoreFont.drawString(gfx, timeText, clipRect.x, clipRect.y, clipRect);
		}
		// With two players or fewer, the button is drawn at the left as frame 0 on player 0's
		// turn, and otherwise at the right as frame 1. With more players it is always at the left.
		if (singlePlayerBuy)
		{
			clipRect.x = (short)(0 + scaleByDensity(1));
			clipRect.y = (short)buttonY;
			clipRect.width = buttonSprite.getFrameWidth(0);
			clipRect.height = buttonSprite.getFrameHeight(0);

			buttonSprite.drawFrame(gfx, 0, clipRect.x, clipRect.y);
			return;
		}
		clipRect.x = (short)(screenWidth - scaleByDensity(1) - buttonSprite.getFrameWidth(1));
		clipRect.y = (short)buttonY;
		clipRect.width = buttonSprite.getFrameWidth(0);
		clipRect.height = buttonSprite.getFrameHeight(0);

		buttonSprite.drawFrame(gfx, 1, clipRect.x, clipRect.y);
	}
	/**
	 * Paint order matters: menu text first, then the strip, then the state overlays on top of
	 * both.
	 */
	public final void drawFrame(Graphics g)
	{
		paintMenuText(g);
		if (!canReturnToMenu && battle.screenState != 0)
		{
			drawLabelsAndValues(g);
		}
		int show = 0;
		drawCurrentState(g);
	}
}
