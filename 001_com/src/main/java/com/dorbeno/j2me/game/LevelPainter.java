/*
 * Draws the tournament bracket inside the band between the menu bar and the soft-key bar, as
 * columns of match boxes that slide sideways to the current round and scroll up and down. After
 * the final, it draws a full-screen result display over the bracket. Each paint reads the round,
 * phase and bracket arrays from TournamentScreen and advances its own scroll state. resetScroll
 * jumps the bracket straight to the current column. Locals left over from the bracket loop carry
 * the last match's players and scores into the result banners.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.ui.BitmapFont;

import javax.microedition.lcdui.Graphics;

// Paints the scrolling tournament bracket and, after the final, the result screen.
final class LevelPainter extends com.dorbeno.j2me.lib.ui.view.Painter {

	private final TournamentScreen game;

	/**
	 * Box sizes come from the bracket box image, split into three rows. Example: a frame 45 pixels
	 * high gives rowHeight 14 and cellSize 56, so a box sits in a 56-pixel slot.
	 */
	LevelPainter(TournamentScreen game) {
		this.game = game;
		labelFont = com.dorbeno.j2me.lib.ui.style.Theme.labelFont;
		textFont = com.dorbeno.j2me.lib.ui.style.Theme.textFont;
		topY = MenuState.menuBarHeight;
		rowHeight = this.game.champBoxImage.frameHeight(0) / 3 - 1;
		cellSize = rowHeight << 2;
		columnWidth = com.dorbeno.j2me.lib.core.Screen.scale(130);
		padding = com.dorbeno.j2me.lib.core.Screen.scale(20);
		savedClip = new int[4];
		idleTimer = 0;
		animUp = true;
	}

	/**
	 * Places the bracket at the current round's column with no sideways slide. This happens when
	 * the round is 0, when the phase is 5, or when the phase is 3 and no exit is pending (&& binds
	 * tighter than ||). It also sets idleTimer back to 0, which turns automatic scrolling on
	 * again.
	 */
	public final void resetScroll() {
		if (TournamentScreen.roundIndex == 0 || TournamentScreen.phase == 5 || TournamentScreen.phase == 3 && !TournamentScreen.isExitRequested()) {
			scrollX = -TournamentScreen.roundIndex * columnWidth;
			scrollY = 0;
			scrollReverse = false;
			idleTimer = 0;
			if (TournamentScreen.phase != 0) TournamentScreen.requestExit(true);
		}
	}

	/**
	 * Called once per frame, so the scroll changes below are animation steps. The caller's clip is
	 * saved and restored so that the bracket cannot draw over the bars.
	 */
	public final void paint(Graphics g) {
		TournamentScreen.awaitingInput = true;
		LayoutState.contentBottom = (short) (com.dorbeno.j2me.lib.core.Screen.height - com.dorbeno.j2me.lib.ui.style.Theme.softKeyBarHeight);
		savedClip[0] = g.getClipX();
		savedClip[1] = g.getClipY();
		savedClip[2] = g.getClipWidth();
		savedClip[3] = g.getClipHeight();
		g.setClip(0, topY, com.dorbeno.j2me.lib.core.Screen.width, LayoutState.contentBottom - topY);
		int totalRounds = TournamentScreen.matchCounts[TournamentScreen.stageIndex][TournamentScreen.matchIndex];
		boolean showResults = TournamentScreen.phase == 5;
		// Shows the previous round's column to the left of the current one. With results showing,
		// the current round becomes the first column. Both cases are clamped at round 0.
		int firstRound = TournamentScreen.roundIndex - 1;
		int targetScrollX = -TournamentScreen.roundIndex * columnWidth;
		// Slides 2 pixels left per frame toward the current column and snaps if it overshoots.
		// Example: going from round 1 to round 2 with columnWidth 130 takes scrollX from -130 to
		// -260 in 65 frames.
		if (scrollX > targetScrollX) scrollX -= 2;
		if (scrollX < targetScrollX) scrollX = targetScrollX;
		int scrollStep = 1 + (game.champBoxImage.drawHeight(0) >> 1);
		if (showResults) firstRound++;
		if (firstRound < 0) firstRound = 0;
		// How far the first column's height exceeds the visible band. Example: 8 matches * 56 =
		// 448 against a 280-pixel band gives 168, so scrollY can go down to -168. A negative value
		// means the column fits.
		int overflow = TournamentScreen.roundHistory[firstRound].length * cellSize - (LayoutState.contentBottom - topY);
		if (idleTimer > 0) idleTimer--;
		// Holding a key sets idleTimer to -1. Only positive values count down, so automatic
		// scrolling stays off until resetScroll sets it back to 0.
		if (TournamentScreen.fireHeld) {
			if (scrollY > -overflow) scrollY -= scrollStep; else scrollReverse = !scrollReverse;
			idleTimer = -1;
		} else if (TournamentScreen.upHeld) {
			if (scrollY < 0) scrollY += scrollStep; else scrollReverse = !scrollReverse;
			idleTimer = -1;
		} else if (idleTimer == 0) {
			// no input: centre a short bracket, otherwise scroll it back and forth
			if (overflow < 0) scrollY = -(overflow >> 1);
			else if (scrollX == targetScrollX) {
				// The bounce runs past both ends by one cell before it turns: down to -overflow -
				// cellSize, then back up to +cellSize. It only starts once the sideways slide has
				// finished.
				if (scrollReverse) {
					if (scrollY > -overflow - cellSize) scrollY -= scrollStep; else scrollReverse = !scrollReverse;
				} else {
					if (scrollY < cellSize) scrollY += scrollStep; else scrollReverse = !scrollReverse;
				}
			}
		}
		// These are declared outside the loops so the values from the last box drawn are still set
		// when the result screen reads them.
		int spacing = 0;
		int playerA = 0;
		int playerB = 1;
		int scoreA = 0;
		int scoreB = 0;
		for (int round = firstRound; round < totalRounds; round++) {
			int matchCount = TournamentScreen.roundHistory[round].length;
			int x = scrollX + columnWidth * round;
			int baseY = topY + scrollY;
			int offsetY = 0;
			if (round > firstRound) {
				// each later round doubles the vertical distance between its boxes
				int depth = round - firstRound;
				// Each later column is offset down by half a span and its boxes are spread apart,
				// so each box sits centred between the pair that feeds it. Example with cellSize
				// 56: at depth 1, offsetY = 56 - 28 = 28 and the stride is 56 + 56 = 112. At depth
				// 2, offsetY = 112 - 28 = 84 and the stride is 224. The first column keeps spacing
				// 0.
				round = depth + firstRound;
				int span = 1 << depth;
				offsetY = (span >> 1) * cellSize - (cellSize >> 1);
				spacing = span * cellSize - cellSize;
			}
			int y = baseY + offsetY;
			int prevLineY = 0;
			for (int match = 0; match < matchCount; match++) {
				int lineX = x + columnWidth - padding;
				int lineY = y + (cellSize >> 1) - rowHeight / 2;
				// Boxes that fall fully outside the visible band are skipped. The bottom test
				// allows an extra stride so boxes just below the edge still draw their lines.
				if (x + columnWidth - padding >= 0 && x <= com.dorbeno.j2me.lib.core.Screen.width && y + cellSize >= topY && y - (spacing + cellSize) <= LayoutState.contentBottom) {
					if (round < totalRounds - 1) {
						// connector lines joining two matches to the next round
						com.dorbeno.j2me.lib.core.GraphicsUtil.setColor(g, 13880360);
						g.drawLine(lineX, lineY, lineX + (padding >> 1), lineY);
						// On every second match a vertical line joins this stub to the previous
						// one, and a stub runs from their midpoint to the next column. In lineY +
						// prevLineY >> 1 the addition happens first. prevLineY is updated even for
						// skipped boxes, so links that cross the edge of the band stay right.
						if (match % 2 == 1) {
							g.drawLine(lineX + (padding >> 1), prevLineY, lineX + (padding >> 1), lineY);
							g.drawLine(lineX + (padding >> 1), lineY + prevLineY >> 1, lineX + padding, lineY + prevLineY >> 1);
						}
					}
					// On the final results screen the box is left out. If the box image is not
					// loaded, a bordered rectangle with "Vs" in it is drawn instead.
					if (TournamentScreen.roundIndex != totalRounds - 1 || !showResults) {
						if (game.champBoxImage.frames[0] == null) {
							g.setColor(16119820);
							g.fillRect(x, y, game.champBoxImage.frameWidth(0), game.champBoxImage.frameHeight(0));
							g.setColor(1339701);
							g.fillRect(x + 1, y + 1, game.champBoxImage.frameWidth(0) - 2, game.champBoxImage.frameHeight(0) - 2);
							short vsWidth = labelFont.stringWidth("Vs");
							int vsX = game.champBoxImage.frameWidth(0) - vsWidth >> 1;
							int vsY = game.champBoxImage.frameHeight(0) - labelFont.height() >> 1;
							labelFont.drawString(g, "Vs", x + vsX, y + vsY, GameScreen.cameraState);
						} else {
							game.champBoxImage.draw(g, 0, x, y);
						}
					}
					// Names appear only for rounds already reached. Scores are looked up by match
					// position alone.
					if (round <= TournamentScreen.roundIndex) {
						playerA = TournamentScreen.roundHistory[round][match][0];
						playerB = TournamentScreen.roundHistory[round][match][1];
						int textY = y + 2;
						if (showResults) {
							scoreA = TournamentScreen.matchResults[match][0];
							scoreB = TournamentScreen.matchResults[match][1];
							if (round != totalRounds - 1) {
								// Right-aligns the score. Measuring it with "10" added leaves a
								// gap that width wide before the right margin.
								labelFont.drawString(g, (new StringBuffer(":")).append(scoreA).toString(), x + columnWidth - labelFont.stringWidth((new StringBuffer(":")).append(scoreA).append(10).toString()) - padding - 2, textY, GameScreen.cameraState);
								labelFont.drawString(g, (new StringBuffer(":")).append(scoreB).toString(), x + columnWidth - labelFont.stringWidth((new StringBuffer(":")).append(scoreB).append(10).toString()) - padding - 2, textY + rowHeight + rowHeight, GameScreen.cameraState);
							}
						}
						// On the final results screen only the first player's code is drawn,
						// centred in the middle row.
						if (TournamentScreen.roundIndex == totalRounds - 1 && showResults) {
							labelFont.drawString(g, PlayerInfoScreen.playerCodes[playerA], x + (game.champBoxImage.frameWidth(0) >> 1) - (labelFont.stringWidth(PlayerInfoScreen.playerCodes[playerA]) >> 1), textY + rowHeight, GameScreen.cameraState);
						} else {
							labelFont.drawString(g, PlayerInfoScreen.playerCodes[playerA], x + (game.champBoxImage.frameWidth(0) >> 1) - (labelFont.stringWidth(PlayerInfoScreen.playerCodes[playerA]) >> 1), textY, GameScreen.cameraState);
							labelFont.drawString(g, PlayerInfoScreen.playerCodes[playerB], x + (game.champBoxImage.frameWidth(0) >> 1) - (labelFont.stringWidth(PlayerInfoScreen.playerCodes[playerB]) >> 1), textY + rowHeight + rowHeight, GameScreen.cameraState);
						}
					}
				}
				prevLineY = lineY;
				y += spacing + cellSize;
			}
		}

		g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
		if (TournamentScreen.roundIndex == totalRounds - 1 && showResults) {
			if (game.p1LogoImage.frames[0] != null && game.wscImage.frames[0] != null && game.thirdLogoImage.frames[0] != null) {
				// tile the three logos over the whole screen, sliding sideways
				g.setClip(0, 0, com.dorbeno.j2me.lib.core.Screen.width, com.dorbeno.j2me.lib.core.Screen.height);
				// Rounds the number of logo rows up, then makes it even. Example: a screen 320
				// high with 48-pixel logos gives 6 full rows plus 1, which becomes 8.
				int tileRows;
				if (com.dorbeno.j2me.lib.core.Screen.height % game.p1LogoImage.frameHeight(0) == 0) tileRows = com.dorbeno.j2me.lib.core.Screen.height / game.p1LogoImage.frameHeight(0);
				else tileRows = com.dorbeno.j2me.lib.core.Screen.height / game.p1LogoImage.frameHeight(0) + 1;
				if (tileRows % 2 != 0) tileRows++;
				int tileColumns = TournamentScreen.getTurnOrder(game).length << 1;
				TournamentScreen.clearPendingBonus(game, 0);
				for (int tileY = 0; tileY < tileRows * game.p1LogoImage.frameHeight(0); tileY += game.p1LogoImage.frameHeight(0)) {
					for (int tileX = 0; tileX < tileColumns * game.p1LogoImage.frameWidth(0); tileX += game.p1LogoImage.frameWidth(0)) {
						// Each tile draws the logo named by the turn order at the current turn
						// index. The index wraps to 0 within a row. The extra step at the end of
						// each row shifts the pattern from one row to the next. Afterwards the
						// index goes back to the getPendingBonus value, so the next frame starts
						// from the same place.
						switch (TournamentScreen.getTurnOrder(game)[TournamentScreen.getTurnIndex(game)]) {
							case 0:
								game.p1LogoImage.draw(g, 0, tileX - game.stateTimer, tileY);
								break;
							case 1:
								game.wscImage.draw(g, 0, tileX - game.stateTimer, tileY);
								break;
							case 2:
								game.thirdLogoImage.draw(g, 0, tileX - game.stateTimer, tileY);
								break;
						}
						TournamentScreen.advanceTurnIndex(game);
						if (TournamentScreen.getTurnIndex(game) >= TournamentScreen.getTurnOrder(game).length) TournamentScreen.setTurnIndex(game, 0);
					}
					TournamentScreen.advanceTurnIndex(game);
					if (TournamentScreen.getTurnIndex(game) >= TournamentScreen.getTurnOrder(game).length) TournamentScreen.setTurnIndex(game, TournamentScreen.getPendingBonus(game));
				}
				TournamentScreen.setTurnIndex(game, TournamentScreen.getPendingBonus(game));
				// stateTimer moves back and forth between 0 and one full cycle of logos (logo
				// width times the turn order length), which makes the tiles slide sideways.
				if (animUp) game.stateTimer++;
				else game.stateTimer--;
				if (game.stateTimer > game.p1LogoImage.frameWidth(0) * TournamentScreen.getTurnOrder(game).length) {
					game.stateTimer--;
					animUp = false;
				}
				if (game.stateTimer < 0) {
					game.stateTimer++;
					animUp = true;
				}
				// If the circle image is not loaded but the winner image is, a black circle is
				// drawn in its place.
				if (game.blackCircleImage.frames[0] == null && game.snookerWonImage.frames[0] != null) {
					int circleSize = com.dorbeno.j2me.lib.core.Screen.width - com.dorbeno.j2me.lib.core.Screen.scale(60);
					g.setColor(0);
					g.fillArc(com.dorbeno.j2me.lib.core.Screen.width - circleSize >> 1, com.dorbeno.j2me.lib.core.Screen.height - circleSize >> 1, circleSize, circleSize, 0, 360);
				}
			} else {
				g.setColor(24366);
				g.fillRect(0, 0, com.dorbeno.j2me.lib.core.Screen.width, com.dorbeno.j2me.lib.core.Screen.height);
			}
			if (game.blackCircleImage.frames[0] != null) game.blackCircleImage.draw(g, 0, com.dorbeno.j2me.lib.core.Screen.width - game.blackCircleImage.drawWidth(0) >> 1, com.dorbeno.j2me.lib.core.Screen.height - game.blackCircleImage.drawHeight(0) >> 1);
			short bannerHeight = textFont.height();
			game.snookerWonImage.draw(g, 0, com.dorbeno.j2me.lib.core.Screen.width - game.snookerWonImage.drawWidth(0) >> 1, com.dorbeno.j2me.lib.core.Screen.height - game.snookerWonImage.drawHeight(0) >> 1);
			g.setColor(16777215);
			// Each banner is a white band with a black band 2 pixels shorter over it, leaving a
			// 1-pixel white edge. The top banner sits at one eighth of the height and the bottom
			// one mirrors it.
			g.fillRect(0, (com.dorbeno.j2me.lib.core.Screen.height >> 3) - 3, com.dorbeno.j2me.lib.core.Screen.width, bannerHeight + 6);
			g.setColor(0);
			g.fillRect(0, (com.dorbeno.j2me.lib.core.Screen.height >> 3) - 2, com.dorbeno.j2me.lib.core.Screen.width, bannerHeight + 4);
			g.setColor(16777215);
			g.fillRect(0, com.dorbeno.j2me.lib.core.Screen.height - (com.dorbeno.j2me.lib.core.Screen.height >> 3) - bannerHeight - 3, com.dorbeno.j2me.lib.core.Screen.width, bannerHeight + 6);
			g.setColor(0);
			g.fillRect(0, com.dorbeno.j2me.lib.core.Screen.height - (com.dorbeno.j2me.lib.core.Screen.height >> 3) - bannerHeight - 2, com.dorbeno.j2me.lib.core.Screen.width, bannerHeight + 4);
			// The texts are chosen by the scores left over from the last box drawn. On a tie or a
			// higher second score, the bottom line shows the second player's code in upper case.
			if (scoreA <= scoreB) {
				textFont.drawString(g, (new StringBuffer("")).append(com.dorbeno.j2me.lib.text.TextStore.get(288)).append("").toString(), (com.dorbeno.j2me.lib.core.Screen.width >> 1) - (textFont.stringWidth((new StringBuffer("")).append(com.dorbeno.j2me.lib.text.TextStore.get(288)).append("").toString()) >> 1), com.dorbeno.j2me.lib.core.Screen.height >> 3, GameScreen.cameraState);
				textFont.drawString(g, (new StringBuffer(PlayerInfoScreen.playerCodes[playerB].toUpperCase())).append(" ").append(com.dorbeno.j2me.lib.text.TextStore.get(371)).append("").toString(), (com.dorbeno.j2me.lib.core.Screen.width >> 1) - (textFont.stringWidth((new StringBuffer(PlayerInfoScreen.playerCodes[playerB].toUpperCase())).append(" ").append(com.dorbeno.j2me.lib.text.TextStore.get(371)).append("").toString()) >> 1), com.dorbeno.j2me.lib.core.Screen.height - (com.dorbeno.j2me.lib.core.Screen.height >> 3) - bannerHeight, GameScreen.cameraState);
			} else {
				textFont.drawString(g, (new StringBuffer("")).append(com.dorbeno.j2me.lib.text.TextStore.get(357)).append("").toString(), (com.dorbeno.j2me.lib.core.Screen.width >> 1) - (textFont.stringWidth((new StringBuffer("")).append(com.dorbeno.j2me.lib.text.TextStore.get(357)).append("").toString()) >> 1), com.dorbeno.j2me.lib.core.Screen.height >> 3, GameScreen.cameraState);
				textFont.drawString(g, (new StringBuffer("")).append(com.dorbeno.j2me.lib.text.TextStore.get(296)).append("").toString(), (com.dorbeno.j2me.lib.core.Screen.width >> 1) - (textFont.stringWidth((new StringBuffer("")).append(com.dorbeno.j2me.lib.text.TextStore.get(296)).append("").toString()) >> 1), com.dorbeno.j2me.lib.core.Screen.height - (com.dorbeno.j2me.lib.core.Screen.height >> 3) - bannerHeight, GameScreen.cameraState);
			}
		} else if (TournamentScreen.roundIndex == totalRounds - 1 || TournamentScreen.roundIndex == totalRounds - 2 || TournamentScreen.roundIndex == totalRounds - 3 && showResults) {
			return;
		} else {
			MenuState.stickImage.draw(g, 3, (com.dorbeno.j2me.lib.core.Screen.width - MenuState.stickImage.frameWidth(3)) / 2, com.dorbeno.j2me.lib.core.Screen.height - 14);
		}
	}

	/**
	 * Horizontal bracket offset. It is 0 or negative and moves toward -roundIndex * columnWidth.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Direction of the automatic bounce. It is also flipped when a held key hits either end.
	 */
	private boolean scrollReverse;
	/**
	 * Positive values count down each frame, 0 allows the automatic scroll, and -1 means a key has
	 * been used.
	 */
	private int idleTimer;
	private BitmapFont labelFont;
	private BitmapFont textFont;
	/**
	 * Direction in which stateTimer moves for the logo slide on the result screen.
	 */
	private boolean animUp;
	private int topY;
	private int rowHeight;
	private int cellSize;
	private int columnWidth;
	private int padding;
	/**
	 * The caller's clip as x, y, width and height, kept while the bracket band is clipped.
	 */
	private int[] savedClip;
}
