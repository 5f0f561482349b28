/*
 * Shows a post-match screen: two title bars, a margin summary, two name panels and a five-row
 * table comparing two sides. The figures live in static two-entry arrays, where index 0 is the
 * left table column and index 1 the right. The constructor derives the row geometry, and layout2
 * places the panels, frames and summary from it. paint draws the frames first so that everything
 * else sits on top of them. handleEvent flips the table between batting and bowling figures or
 * leaves the screen.
 */
package com.dorbeno.j2me;

import unnamed.*;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;

public final class Statistics extends LinearLayout {
	public TextLabel matchStatsTitle, battingTitle;
	public BoxWidget leftPanel, rightPanel;
	public MapWidget statsTable;
	public FrameSprite[] frames = new FrameSprite[2];
	public TextBlock summary = new TextBlock();
	public int mode = 0, firstRowY, headerY, secondRowY, footerY, 
		boxHeight, padding, sectionHeight, rowHeight;
	public static int[] runs = new int[2], 
		fours = new int[2], 
		sixes = new int[2], 
		strikeRate = new int[2], 
		economy = new int[2], 
		bowlsPerOut = new int[2], 
		targets = new int[2],
		bowls = new int[2],
		wickets = new int[2],
		catches = new int[2];

	public Statistics() {
		super(2);
		leftPanel = new BoxWidget(3,
			Canvas2.bodyFont, Session.PLAYER_NAMES[0]);
		rightPanel = new BoxWidget(3, 
			Canvas2.bodyFont, Session.PLAYER_NAMES[Session.selectedIndex]);
		frames[0] = new FrameSprite(GameData.barImage, 3);
		frames[1] = new FrameSprite(GameData.barImage, 3);
		matchStatsTitle = new TextLabel(Canvas2.titleFont, "MATCH STATS");
		battingTitle = new TextLabel(Canvas2.titleFont, "BATTING");
		boxHeight = GameData.barImage.regions[0].height;
		padding = 4;
		rowHeight = Canvas2.bodyFont.getLineHeight();
		firstRowY = 0;
		headerY = 0;
		// With a portrait, a section holds it plus padding above and below (a 40-pixel portrait
		// gives 48); without one, it is four text rows.
		sectionHeight = (Session.portraitImage != null) ?
			Session.portraitImage.regions[0].height + padding * 2 : 
				rowHeight * 4;
		secondRowY = headerY + sectionHeight;
		footerY = secondRowY + boxHeight;
		statsTable = new MapWidget() {
			
			public int firstColumnX, secondColumnX, rowCount = 5;
			
			// The first divider sits one pixel past the widest label, and the second sits halfway
			// across the remaining screen width, e.g. screen width 176 and first column 60 give
			// 118.
			public final void layout() {
				bounds.height = rowHeight * rowCount;
				firstColumnX = Canvas2.bodyFont.measure("BOWLS/OUT").width + 1;
				secondColumnX = (GameScreenBase.screenWidth - firstColumnX) / 2  
					+ firstColumnX;
			}
			
			public final void paint(Graphics g) {
				// When the image sequence flags its clip as changed, the clip is widened to twice
				// the screen size before filling, and the flag is cleared.
				if (ImageSequence.clipDirty) {
					g.setClip(0, 0, GameScreenBase.screenWidth * 2, GameScreenBase.screenHeight * 2);
					ImageSequence.clipDirty = false;
				}
				g.setColor(4021049);
				g.fillRect(bounds.x, bounds.y, 
					bounds.width, bounds.height);
				g.setColor(1910790);
				// draw border
				g.drawRect(bounds.x, bounds.y, 
					bounds.width, bounds.height);
				g.drawLine(bounds.x + firstColumnX, bounds.y, 
					bounds.x + firstColumnX, bounds.y + bounds.height);
				g.drawLine(bounds.x + secondColumnX, bounds.y, 
					bounds.x + secondColumnX, bounds.y + bounds.height);
				for(int k = 1; k < rowCount; k++)
					g.drawLine(bounds.x, bounds.y + rowHeight * k, 
					bounds.x + bounds.width, bounds.y + rowHeight * k);
				if(mode == 0) {
					Canvas2.bodyFont.drawText(g, "RUNS", 0, 
							bounds.y + 2, bounds);
					Canvas2.bodyFont.drawText(g, "FOURS", 0, 
							bounds.y + 2 + rowHeight, bounds);
					Canvas2.bodyFont.drawText(g, "SIXES", 0, 
							bounds.y + 2 + rowHeight * 2, bounds);
					Canvas2.bodyFont.drawText(g, "TARGETS", 0, 
							bounds.y + 2 + rowHeight * 3, bounds);
					Canvas2.bodyFont.drawText(g, "STRIKE", 0, 
							bounds.y + 2 + rowHeight * 4, bounds);
					drawCell(g, "" + runs[0], 0, 0);
					drawCell(g, "" + runs[1], 1, 0);
					drawCell(g, "" + fours[0], 0, 1);
					drawCell(g, "" + fours[1], 1, 1);
					drawCell(g, "" + sixes[0], 0, 2);
					drawCell(g, "" + sixes[1], 1, 2);
					drawCell(g, "" + targets[0], 0, 3);
					drawCell(g, "" + targets[1], 1, 3);
					drawCell(g, "" + strikeRate[0] + "%", 0, 4);
					drawCell(g, "" + strikeRate[1] + "%", 1, 4);
				} else {
					Canvas2.bodyFont.drawText(g, "WICKETS", 0, 
							bounds.y + 2, bounds);
					Canvas2.bodyFont.drawText(g, "CATCHES", 0, 
							bounds.y + 2 + rowHeight, bounds);
					Canvas2.bodyFont.drawText(g, "BOWLS", 0, 
							bounds.y + 2 + rowHeight * 2, bounds);
					Canvas2.bodyFont.drawText(g, "BOWLS/OUT", 0, 
							bounds.y + 2 + rowHeight * 3, bounds);
					Canvas2.bodyFont.drawText(g, "ECONOMY", 0, 
							bounds.y + 2 + rowHeight * 4, bounds);
					drawCell(g, "" + wickets[0], 0, 0);
					drawCell(g, "" + wickets[1], 1, 0);
					drawCell(g, "" + catches[0], 0, 1);
					drawCell(g, "" + catches[1], 1, 1);
					drawCell(g, "" + bowls[0], 0, 2);
					drawCell(g, "" + bowls[1], 1, 2);
					// Each fixed-point value keeps one digit after the point, e.g. "2.375" becomes
					// "2.3"; if the string has no point, indexOf gives -1 and only the first
					// character is kept.
					drawCell(g, "" + FixedPoint.toString_fp(bowlsPerOut[0]).substring(0, FixedPoint.toString_fp(bowlsPerOut[0]).indexOf('.') + 2), 0, 3);
					drawCell(g, "" + FixedPoint.toString_fp(bowlsPerOut[1]).substring(0, FixedPoint.toString_fp(bowlsPerOut[1]).indexOf('.') + 2), 1, 3);
					drawCell(g, "" + FixedPoint.toString_fp(economy[0]).substring(0, FixedPoint.toString_fp(economy[0]).indexOf('.') + 2), 0, 4);
					drawCell(g, "" + FixedPoint.toString_fp(economy[1]).substring(0, FixedPoint.toString_fp(economy[1]).indexOf('.') + 2), 1, 4);
				}
		
			}
			
			// Centres text between the column's dividers: column 0 spans firstColumnX to
			// secondColumnX and column 1 runs to the table's right edge, so with dividers at 50
			// and 100 a 10-pixel string starts at 70.
			private void drawCell(Graphics g, String text, int column, int row) {
				int len = Canvas2.bodyFont.measure(text).width;
				Canvas2.bodyFont.drawText(g, text, (column == 0) ?
					firstColumnX + (secondColumnX - firstColumnX - len) / 2 :
					secondColumnX + (bounds.width - secondColumnX - len) / 2,
						bounds.y + 2 + rowHeight * row, bounds);
			}
			
		};
		// The table must be laid out before it is added, because its height enters the third
		// child's weight.
		statsTable.layout();
		addChild(matchStatsTitle, firstRowY + (boxHeight / 2) - 1);
		addChild(battingTitle, secondRowY + (boxHeight / 2) - 1);
		addChild(statsTable, footerY + (statsTable.bounds.height / 2));
		layout2();
	}
	
	/**
	 * Zeroes both sides' runs, fours, sixes, strike rate, economy, bowls per out, wickets and
	 * catches.
	 */
	public static void resetStats() {
		runs[1] = runs[0] = 0;
		fours[1] = fours[0] = 0;
		sixes[1] = sixes[0] = 0;
		strikeRate[1] = strikeRate[0] = 0;
		economy[1] = economy[0] = 0;
		bowlsPerOut[1] = bowlsPerOut[0] = 0;
		wickets[1] = wickets[0] = 0;
		catches[1] = catches[0] = 0;
	}
	
	/**
	 * Lays out first, then refills the right panel with the currently selected player's name and
	 * lays it out again, and returns the table to batting mode before the parent refresh.
	 */
	public final void refresh() {
		layout2();
		rightPanel.body.clear();
		rightPanel.body.addText(Canvas2.bodyFont, 
			Session.PLAYER_NAMES[Session.selectedIndex]);
		rightPanel.layout();
		mode = 0;
		battingTitle.setText("BATTING");
		super.refresh();
	}
	
	public final void release() {
		super.release();
	}
	
	public final void layout2() {
		super.layout2();
		// The name panels split the right of the screen: with width 176 the left one starts at 44
		// and the right at 110, each 66 wide, and the summary takes the 44 pixels before them.
		leftPanel.bounds.x = GameScreenBase.screenWidth / 4;
		leftPanel.bounds.y = headerY;
		leftPanel.bounds.width = GameScreenBase.screenWidth * 3 / 8;
		leftPanel.bounds.height = footerY - headerY;
		rightPanel.bounds.x = GameScreenBase.screenWidth * 5 / 8;
		rightPanel.bounds.y = headerY;
		rightPanel.bounds.width = GameScreenBase.screenWidth * 3 / 8;
		rightPanel.bounds.height = footerY - headerY;
		leftPanel.layout();
		rightPanel.layout();
		frames[0].bounds.x = 0;
		frames[0].bounds.y = firstRowY;
		frames[1].bounds.x = 0;
		frames[1].bounds.y = secondRowY;
		summary.alignFlags = 3;
		summary.bounds.y = headerY;
		summary.bounds.width = (leftPanel != null) ? leftPanel.bounds.x : GameScreenBase.screenWidth / 3;
		summary.bounds.height = secondRowY - headerY;
		summary.clear();
		// A tie counts as winning, e.g. 120 against 95 reads +25 RUNS and 95 against 95 reads +0
		// RUNS.
		summary.addText(Canvas2.bodyFont, 
			(runs[0] >= runs[1]) ?
				"WINNING\nMARGIN\n+" + (runs[0] - runs[1]) + " RUNS" :
					"LOSING\nMARGIN\n-" + (runs[1] - runs[0]) + " RUNS" );
		summary.layout2();
	}
	
	public final void paint(Graphics g) {
		frames[0].paint(g);
		frames[1].paint(g);
		super.paint(g);
		summary.paint(g);
		if (leftPanel != null && rightPanel != null) {
			leftPanel.paint(g);
			rightPanel.paint(g);
		}
	}
	
	public final boolean handleEvent(int keys, int old) {
		// Key bit 0x400 toggles batting and bowling and retitles the second bar; bits 0x210 clear
		// the pending pop flag and go back; any keys are reported as handled.
		if((keys & 0x400) != 0) {
			mode = 1 - mode;
			battingTitle.setText((mode == 0) ? "BATTING" : "BOWLING");
			statsTable.layout();
		} else if((keys & 0x210) != 0) {
	    	Canvas2.popPending = false;
	    	GameData.instance.goBack();
	    } 
		return true;
	}

}
