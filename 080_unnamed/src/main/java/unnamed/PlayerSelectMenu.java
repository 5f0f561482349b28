/*
 * Drives a pre-match screen where the user steps through opponents and sees each one's stats
 * before play starts. The constructor loads a portrait archive, fills five layout rows and builds
 * an inner panel that draws four labelled 14-cell bars for the current opponent. enter() picks a
 * starting opponent, loads resources and slides the items in. handleInput() moves selectedIndex
 * through rankOrder and calls setPlayer2() to relabel, and on confirm startMatch() passes the
 * opponent to Session and restarts the game. Static tables hold names and five stats per player,
 * all indexed by the same player number, and rankOrder maps a menu position to that number.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class PlayerSelectMenu extends GameScreen {
    // --- Scene layout / menu chrome ---
    //
    // Title, player name, "VS", opponent name and a stats panel for the opponent.
    // `selectedIndex` is the only thing the player toggles; it indexes into
    // `rankOrder` to pick which entry of `playerNames` the opponent is.
    public Caption titleLabel;
    public Caption player1Label;
    public Caption vsLabel;
    public Caption player2Label;
    public static Sprite portraitSource;
    public static ResourceLoader portraitArchive;
    // Three-frame portrait strip built at runtime from `portraitSource`.
    public static Sprite portraitDisplay;
    public Drawable statsPanel;
    // Height (px) of each row in the stats panel: the body font's height plus padding.
    public int rowHeight;
    // Toggles between the two arrow animation frames every 200 ms
    // (paint() drives it by decrementing `blinkTimer` by the frame delta).
    private int blinkFrame = 0;
    // Countdown in ms until `blinkFrame` next flips.
    private int blinkTimer = 200;

    // Slot chosen by selectSlot(); -1 until one is chosen.
    public static int lastSlot = -1;
    // Position of the opponent in `rankOrder`.
    public static int selectedIndex = 0;
    /**
     * Fourteen menu positions mapped to player numbers in descending order: position 0 is player
     * 14 and position 13 is player 1; indexOfRank() goes the other way.
     */
    public static final int[] rankOrder = {14,13,12,11,10,9,8,7,6,5,4,3,2,1};
    public static final int[] initialSizes = {1,1}, limits = {1,64};

    // Slot bit masks; selectSlot() clears the chosen slot's bit.
    private static int maskLow = 0x00000000,
    maskHigh = 0;

    /**
     * Replaces entry 0 of both name tables with a localized string, then selects slot 7, which
     * clears bit 7 of maskHigh and leaves it 1792.
     */
    public final void reset() {
        playerSurnames[0] = playerNames[0] = "" + Strings.get(55);
        selectSlot(7);
    }
    /**
     * 0xf800 sets bits 11 to 15 and 1920 (0x780) sets bits 7 to 10, so together slots 7 to 15
     * start set.
     */
    public static final void resetMasks() {
        maskLow = 0xf800;
        maskHigh = 1920;
    }
    public static final void selectSlot(int slot) {
        // The masks are reset on every call, so at most one slot bit is ever cleared. For example,
        // slot 12 is in maskLow and leaves it 0xe800, while slot 3 is in neither mask, so nothing
        // is cleared but it still becomes lastSlot.
        resetMasks();
        if ((maskLow & 1 << slot) != 0)
            maskLow &= ~(1 << slot);
        else if((maskHigh & 1 << slot) != 0)
            maskHigh &= ~(1 << slot);
        lastSlot = slot;
    }
    /**
     * Writes lastSlot as an int and then the first player's name in modified UTF-8, and a reader
     * must take them in that order. Stream errors are printed and swallowed, so the caller never
     * learns of a partial write.
     */
    public final void saveState(DataOutputStream os) {
        try {
            os.writeInt(lastSlot);
            os.writeUTF(playerNames[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    static {
        // Built and discarded at class load.
        (new String[1])[0] = "" + Strings.get(16);
        int[] slotFlags = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0,
                3, 0, 0, 4, 0};
        String[] statLabels = {"" + Strings.get(125), "" + Strings.get(126), "" + Strings.get(127),
                "" + Strings.get(128), "" + Strings.get(129)};
    }
    /**
     * Parallel 65-entry tables indexed by player number, where entry 0 is a placeholder that
     * reset() overwrites. The captions start with surnames, and refreshLabels() swaps in the full
     * names from playerNames.
     */
    public static String[] playerSurnames = {
        "DUMMY","Hundal","Van Boening","Martinez","Deuel","Gomez","Pin-Yi","Dominguez","Feijen",
        "Reyes","Peach","Hatch","Hohmann","Alcano","Ortmann","Gray","Bustamante",
        "Yang","Orcollo","Chamat","Appleton","Archer","Van Corteza","Schmidt",
        "Morris","Majid","Williams","Engert","Drago","Corr","Souquet","Boyes",
        "Immonen","Klatt","Grau","Novosad","Kim","See","Cheng","Fisher",
        "Strickland","Babica","Engebakk","Morra","Alcaide","Quan","Oi","Nunan",
        "Edey","Cha","Chau","Wilkie","Ouschan","Shaw","Bruynooghe",
        "Cabello","Cummins","Uzzell","Taufiq","Kuribayashi","Moore","Li-Wen", "Dominguez", "Eberle", "Rozwadowski"
    },
    playerNames = {
        "DUMMY","Raj Hundal","Shane Van Boening","Rafael Martinez","Corey Deuel",
        "Roberto Gomez","Ko Pin-Yi","Oscar Dominguez","Niels Feijen","Efren Reyes",
        "Daryl Peach","Dennis Hatch","Thorsten Hohmann","Ronnie Alcano","Oliver Ortmann",
        "Mark Gray","Francisco Bustamante","Ricky Yang","Dennis Orcollo","Marcus Chamat",
        "Darren Appleton","Johnny Archer","Lee Van Corteza","John Schmidt",
        "Rodney Morris","Imran Majid","Charlie Williams","Thomas Engert",
        "Tony Drago","Karen Corr","Ralf Souquet","Karl Boyes",
        "Mika Immonen","Jason Klatt","David Grau","Evgeni Novosad",
        "Ga Young Kim","Huidji See","Kuo Po-Cheng","Allison Fisher",
        "Earl Strickland","Radoslaw Babica","Tron Engebakk","John Morra",
        "David Alcaide","Do Hoang Quan","Naoyuki Oi","Ben Nunan",
        "Tyler Edey","Yu Ram Cha","Manny Chau","Shaun Wilkie",
        "Jasmin Ouschan","Jayson Shaw","Noel Bruynooghe","Carlos Cabello",
        "Neil Cummins","Kevin Uzzell","Ahmad Taufiq","Toru Kuribayashi",
        "Stevie Moore","Lo Li-Wen","Ernesto Dominguez", "Max Eberle",
        "Bartosz Rozwadowski"
    };

    /**
     * One row of five stats for each player number, 65 rows matching the name tables. Values are
     * on a 0–100 scale, which the stats panel divides by 100 to size its bars.
     */
    public static final int[][] playerStats = {
        {75,85,50,75,50},{70,85,55,65,70},{65,80,65,70,80},{75,75,65,70,70},{60,80,70,75,80},
        {70,85,55,65,70},{65,80,65,70,80},{65,85,60,65,75},{65,85,60,65,80},{95,90,95,95,95},
        {65,85,60,65,80},{70,85,55,65,70},{65,80,65,70,80},{65,85,60,65,85},{70,85,55,65,70},
        {65,80,65,70,80},{65,85,60,65,75},{65,85,60,65,80},{65,85,60,65,75},{65,80,65,70,85},
        {90,85,85,90,90},{65,85,60,65,80},{65,85,60,65,75},{65,80,65,70,80},{70,85,55,65,70},
        {65,85,60,65,85},{65,85,60,65,80},{65,80,65,70,75},{65,85,60,65,70},{65,85,60,65,80},
        {85,85,90,85,90},{65,85,60,65,85},{65,80,65,70,75},{65,65,60,60,60},{65,55,55,65,65},
        {65,65,65,60,70},{65,75,50,60,55},{65,65,60,55,70},{65,55,55,60,65},{65,75,50,65,60},
        {65,65,60,60,60},{65,55,55,60,55},{65,65,65,55,60},{65,50,45,65,65},{65,50,55,60,60},
        {65,65,65,65,60},{65,75,55,60,65},{65,45,60,65,60},{65,55,55,55,55},{65,55,60,55,60},
        {65,65,65,45,55},{65,55,55,65,65},{65,75,60,50,55},{65,45,60,65,50},{65,65,65,60,55},
        {65,55,60,65,60},{65,55,55,50,65},{65,45,55,65,60},{65,55,45,55,65},{65,65,50,55,50},
        {65,55,60,60,55},{65,85,60,65,55},{65,85,55,60,60},{65,85,45,55,55},{65,85,65,65,55}
    };


	// 16.16 fixed-point scale factors: 1/3, 2/3 and 1.
	private static final int  fixedScales[] = {
		(65536 / 3),
		((65536 / 3)*2),
		65536 };

    // Stat scaled by fixedScales[level] (16.16 fixed point), truncated to an integer.
    public static final int getScaledStat(int p, int s, int level) {
    	// Stat and scale are both 16.16, so the long product shifted right 16 stays 16.16 and the
    	// last shift truncates it. Because 65536/3 truncates to 21845, thirds land just below
    	// whole numbers: stat 90 gives 1966050 >> 16 = 29 at level 0, 59 at level 1, and exactly
    	// 90 at level 2. level must be 0 to 2.
    	int fixedStat = playerStats[p][s] << 16;
    	if (s < 5) {
    		int product = ((fixedScales[level] ^ fixedStat) & 0x8000000) != 0
    				? -(int)((long)-fixedScales[level] * fixedStat >> 16)
    				: (int)((long)fixedScales[level] * fixedStat >> 16);
    		if (product < 0) return -(-product >> 16);
    		return product >> 16;
    	}
    	return playerStats[p][s];
    }
    public static final int getStat(int p, int s) {
    	return playerStats[p][s];
    }
    public static final int indexOfRank(int id) {
    	int i;
    	// Linear search returning the menu position of a player number, for example 1 → 13. An
    	// unknown number such as 20 also yields 0, the same result as player 14.
    	for (i = 0; i < rankOrder.length; i++) if (id == rankOrder[i]) return i;
    	return 0;
    }
    private boolean showLeftArrow = true;
    private boolean showRightArrow = true;
    /**
     * Static, so all instances share it. paint() draws nothing while it is false, which is before
     * enter() finishes and after exit() begins.
     */
    private static boolean active = false;

	public PlayerSelectMenu() {
        super(5);
        // The archive is only created here; its data is loaded in enter() and unloaded in exit().
        portraitArchive = new ResourceLoader("/portraits.is",false,false,false);
        portraitSource = portraitArchive.getSprite("portrait");
        // Without a portrait sprite, portraitDisplay stays null and drawPortrait() does nothing.
        // Otherwise the strip is three source frames wide and all three slots start from source
        // frame 0, and drawPortrait() later replaces slot 2.
        if(portraitSource != null) {
            portraitDisplay = Sprite.create(portraitSource.getFrameWidth(0)*3, portraitSource.getFrameHeight(0),3);
            portraitDisplay.copyFrame(portraitSource,0,0);
            portraitDisplay.copyFrame(portraitSource,0,1);
            portraitDisplay.copyFrame(portraitSource,0,2);
        }
        TextFont font = Display.bodyFont;
        titleLabel = new Caption(Display.titleFont, "" + Strings.get(118));
        // Captions begin with surnames and the title from string 118, and refreshLabels() later
        // replaces them with full names and another title.
        player1Label = new Caption(font, playerSurnames[getPlayer1Index()]);
        vsLabel = new Caption(Display.titleFont, "VS");
        player2Label = new Caption(font, playerSurnames[getPlayer2Id()]);
        // Body font height plus 4 px; for example, a 12 px font gives 16 px rows and a 64 px stats
        // panel.
        rowHeight = Display.bodyFont.getHeight();
        rowHeight+=2;
        rowHeight+=2;
       	statsPanel = new Drawable() {
       		private final PlayerSelectMenu outer = PlayerSelectMenu.this;

       		public int markerOffset;

       		public final void measure() {
       			bounds.height = (short)(outer.rowHeight * 4);
       			// label column width: widest of the four stat labels
       			markerOffset = 0;
       			markerOffset = markerOffset > Display.bodyFont.getStringWidth(""+Strings.get(125)) ? markerOffset : (int)Display.bodyFont.getStringWidth(""+Strings.get(125));
       			markerOffset = markerOffset > Display.bodyFont.getStringWidth(""+Strings.get(126)) ? markerOffset : (int)Display.bodyFont.getStringWidth(""+Strings.get(126));
       			markerOffset = markerOffset > Display.bodyFont.getStringWidth(""+Strings.get(127)) ? markerOffset : (int)Display.bodyFont.getStringWidth(""+Strings.get(127));
       			// String 128 is skipped, matching the four rows paint() draws for stats 0, 1, 2
       			// and 4.
       			markerOffset = markerOffset > Display.bodyFont.getStringWidth(""+Strings.get(129)) ? markerOffset : (int)Display.bodyFont.getStringWidth(""+Strings.get(129));
       			markerOffset = markerOffset + 1;
       		}

       		public final void paint(Graphics G) {
       			// background box + header/row separators
       			if (Sprite.clipDirty) {G.setClip(0, 0, (int)(Layout.halfWidth*2), (int)(Layout.halfHeight*2));  Sprite.clipDirty = false;}
       			G.setColor(0x030A00);
       			G.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
       			G.setColor(0x1D2806);
       			G.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
       			G.drawLine(bounds.x + markerOffset, bounds.y, 
       					bounds.x + markerOffset, bounds.y + bounds.height);
       			G.drawLine(bounds.x, bounds.y + outer.rowHeight,
       					bounds.x + bounds.width, bounds.y + outer.rowHeight);
       			G.drawLine(bounds.x, bounds.y + outer.rowHeight*2,
       					bounds.x + bounds.width, bounds.y + outer.rowHeight*2);
       			G.drawLine(bounds.x, bounds.y + outer.rowHeight*3,
       					bounds.x + bounds.width, bounds.y + outer.rowHeight*3);
       			// labels
       			int y = bounds.y + Layout.scale(2);
       			Display.bodyFont.drawString(G,""+ Strings.get(125),0,y,bounds);
       			Display.bodyFont.drawString(G,""+Strings.get(126),0,y + outer.rowHeight,bounds);
       			Display.bodyFont.drawString(G,""+Strings.get(127),0,y + outer.rowHeight*2,bounds);
       			Display.bodyFont.drawString(G,""+Strings.get(129),0,y + outer.rowHeight*3,bounds);
       			// Checked again before the bars in case drawing the labels set the flag.
       			if (Sprite.clipDirty) {G.setClip(0, 0, (int)(Layout.halfWidth*2), (int)(Layout.halfHeight*2));  Sprite.clipDirty = false;}
       			// the bars
       			int barTop = outer.rowHeight - Layout.scale(8);
       			// barX holds the top y of the first bar (bounds.y plus 4 scaled px) and barTop
       			// holds the bar height (row height minus 8 scaled px). drawBar() takes them as its
       			// y and height, and each later bar moves down one rowHeight.
       			int barX = bounds.y + Layout.scale(4);
       			int id = getPlayer2Id();
       			// Each stat becomes a 16.16 fraction of 100: stat 80 gives (80 << 16) / 100 =
       			// 52428, about 0.8.
       			drawBar(G, (getStat(id,0) << 16) / 100, barX, barTop);
       			drawBar(G, (getStat(id,1) << 16) / 100, barX + outer.rowHeight, barTop);
       			drawBar(G, (getStat(id,2) << 16) / 100, barX + outer.rowHeight*2, barTop);
       			drawBar(G, (getStat(id,4) << 16) / 100, barX + outer.rowHeight*3, barTop);
       		}
			// level is a 16.16 fraction (1.0 = full bar of 14 cells).
			public final void drawBar(Graphics G, int level, int barY, int barHeight) {
				int pad = Layout.scale(4);
				// The bar area is the panel width right of the label column, minus 4 scaled px on
				// each side, split into 14 cells with a 2 px gap. For example, 142 px gives 10 px
				// cells drawn 8 px wide, and any remainder stays empty.
				int usable = bounds.width - markerOffset - pad * 2;
				int cell = usable / 14;
				int w = cell - 2;
				// background track
				G.setColor(0x0000);
				for (int i = 0; i < 14; i++)
				{
					// Each black track cell sits 1 px right of and below its coloured cell, so it
					// shows as a shadow once the cells below are drawn over it.
					G.fillRect(bounds.x + markerOffset + pad + 1 + i * cell, barY + 1, w, barHeight);
				}
				// filled
				int scaled = ((level ^ 0xf0000) & 0x8000000) != 0 ? -(int)(-level * 983040L >> 16) : (int)(level * 983040L >> 16);
				int v = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
				if (v < 0) v = 0; else if (v > 14) v = 14;
				for (int i = 0; i < 14; i++)
				{
					// 851968 is 13 << 16, so r is i/13 in 16.16, from 0 at the first cell to 65536
					// at the last, and is passed to blendColor() for filled cells. Unfilled cells
					// get a fixed dark colour.
					int r = (int)(((long)(i << 16) << 16) / 851968L);
					int c;
					if (i < v) {
						c = Draw.blendColor(r, 0x014C61, 0xEB3A32);
					} else {
						c = 0x252C22;
					}
					G.setColor(c);
					G.fillRect(bounds.x + markerOffset + pad + i * cell, barY, w, barHeight);
				}
			}
    	};
        // Measured once here so the panel's height and label column width are set before it is
        // placed into the layout.
        statsPanel.measure();
        // Rows 0 to 4 of the five from super(5) take the title, first player, VS, opponent and
        // stats panel in that order.
        setRow(0,1,-1,0);
        setRow(1,1,1,0);
        setRow(2,3,-1,0);
        setRow(3,1,1,0);
        setRow(4,1,4,0);
        setItem(0,0, titleLabel, 1,1);
        setItem(1,0, player1Label, 1,3);
        setItem(2,1, vsLabel,1,3);
        setItem(3,0, player2Label, 1,3);
        setItem(4,0, statsPanel,1,2);
	}
    public final void loadResources() {
        try {
            portraitArchive.load();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    public final void unloadResources() {
        try {
            portraitArchive.unload();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public final void enter() {
        // Mode 1 keeps the previous choice. Otherwise the opponent starts at position
        // slotCounts[0] capped at 13, so slotCounts[0] of 5 gives position 5, player 9.
        // setPlayer2() runs after setPlayer1() so the arrow flags end up describing the opponent.
        if (GameMenu.curS != 1) {
        	setPlayer1(0);
        	selectedIndex = GameMenu.slotCounts[0] < rankOrder.length - 1 ? GameMenu.slotCounts[0] : rankOrder.length - 1;
        	setPlayer2(selectedIndex);
        }
        if (GameMenu.lastDifficulty == -1 && GameMenu.curS == 0) GameMenu.lastDifficulty = 1;

        Music.play(0,1,true,0,100);
        // Portraits load before super.enter(), then the items slide in with staggered values;
        // active is set last so paint() waits for all of this.
        loadResources();
        super.enter();
        Display.slideIn(titleLabel, 20, 700, 300);
        Display.slideIn(vsLabel, 20, 800, 300);
        Display.slideIn(player1Label, 17, 900, 350);
        Display.slideIn(player2Label, 18, 1200, 350);
        Display.slideIn(statsPanel, 24, 1200, 750);
        active = true;
    }
    public final void exit() {
    	// Cleared first so paint() stops before the screen exits and the portraits are unloaded.
    	active = false;
        super.exit();
        unloadResources();
    }
    public static final int getPlayer1Index() {
        // The first player is always entry 0, whose name reset() sets.
        return 0;
    }
    public static final int getPlayer2Id() {
        // selectedIndex must stay within 0 to 13 for this lookup.
        return rankOrder[selectedIndex];
    }
    // ---- dynamic text / painting ----

    public final void refreshLabels() {
        // The title switches to string 123 and both captions take full names. The opponent is read
        // from selectedIndex, not from setPlayer2()'s argument, so callers pass selectedIndex.
        super.refreshLabels();
        String title = ""+Strings.get(123);
        titleLabel.setText(title);
        player1Label.setText(playerNames[getPlayer1Index()]);
        player2Label.setText(playerNames[getPlayer2Id()]);
    }

    public final void paint(Graphics bP) {
    	if (!active) {
    		return;
    	}
		// Leftover time carries over: with 50 ms frames the timer reaches -50 on the fifth frame,
		// becomes 150, and the frame flips.
		blinkTimer = blinkTimer - Application.frameDelta;
		if (blinkTimer < 0) {
			blinkTimer += 200;
			blinkFrame = 1 - blinkFrame;
		}
        // background band from above the player name to below the opponent name
        int pad = Display.bodyFont.getHeight(), x = player1Label.bounds.y-pad, xpad = player2Label.bounds.y + player2Label.bounds.height+pad;
        Draw.fillBackground(bP, 0, bounds.x, x, bounds.width, xpad-x);

        super.paint(bP);
        // Arrows appear only in the modes where handleInput() lets the opponent change; each sits
        // 2 px outside the label, centred on it vertically.
        if (GameMenu.curS == 0 || GameMenu.curS == 2) {
	        // blinking arrows either side of the opponent name
			Drawable label = player2Label;
			int y = label.bounds.y;
			if (showLeftArrow) {
				GameMenu.arrowLeft.draw(bP,blinkFrame,label.bounds.x - GameMenu.arrowLeft.getFrameWidth(0) - 2,
						y + label.bounds.height / 2 - GameMenu.arrowLeft.getFrameHeight(0)/ 2);
			}
			if (showRightArrow) {
				GameMenu.arrowRight.draw(bP,blinkFrame,label.bounds.x + label.bounds.width + 2,
						y + label.bounds.height / 2 - GameMenu.arrowRight.getFrameHeight(0)/ 2);
			}
		}
    }
    public static final void drawPortrait() {

        // Both sprites must exist. The source is loaded only for the copy and released right
        // after, passing frame index 0 for game type 3 and 17 otherwise, with 2 as the target
        // slot.
        if( portraitDisplay != null && portraitSource != null) {
            portraitSource.load();
            if(Session.gameType == 3) 
                portraitDisplay.copyFrame(portraitSource,0,2);
            else
                portraitDisplay.copyFrame(portraitSource,17,2);
            portraitSource.release();
        }
    }
    public final void startMatch() {
        // The opponent goes to Session and the portrait is refreshed before restartGame();
        // BallControl state 3 is skipped in mode 1.
        int rank = rankOrder[selectedIndex];
        Session.setOpponent(rank);
        if (GameMenu.curS != 1) BallControl.setState(3);
    	drawPortrait();
    	GameMenu.instance.restartGame();
    }
	public final void setPlayer2 (int id) {
    	int n = rankOrder[id];
        player2Label.setText(playerNames[n]);
        refreshLabels();
        // The left arrow hides at position 0, and the right arrow hides at slotCounts[0] or 13,
        // the same limits handleInput() clamps to. For example, slotCounts[0] of 3 hides it at
        // position 3.
        showLeftArrow = selectedIndex > 0;
        showRightArrow = selectedIndex == GameMenu.slotCounts[0] || selectedIndex == rankOrder.length - 1 ? false : true;
	}
	public final void setPlayer1 (int id) {
        player1Label.setText(playerNames[id]);
        showLeftArrow = id > 0;
        // These flags are overwritten by the next setPlayer2() call.
        showRightArrow = id == GameMenu.slotCounts[0] || id == rankOrder.length - 1 ? false : true;
        refreshLabels();
	}
	// Moves the opponent selection and starts the match on confirm.
    public final void handleInput() {
        // Input is ignored until the display's transition state is 1.
        if (Display.transitionState != 1)  {
        	return;
        }
        if (GameMenu.curS == 0 || GameMenu.curS == 2) {
        	if (Keys.wasPressed(1<<1)) {
        		// Steps back one position, stopping at 0.
        		selectedIndex = selectedIndex - 1 > 0 ? selectedIndex - 1 : 0;
        		setPlayer2(selectedIndex);
        	}
        	if (Keys.wasPressed(1<<2)) {
        		// Steps forward only up to slotCounts[0], then never past 13: with slotCounts[0]
        		// of 20 at position 13, 14 is cut back to 13. A position already above
        		// slotCounts[0] drops to it.
        		selectedIndex = selectedIndex + 1 < GameMenu.slotCounts[0] ? selectedIndex + 1 : GameMenu.slotCounts[0];
        		selectedIndex = selectedIndex < rankOrder.length - 1 ? selectedIndex : rankOrder.length - 1;
        		setPlayer2(selectedIndex);
        	}
        }
        // Confirm works in every mode, including mode 1 where the opponent can't be changed.
        if (Keys.wasPressed(32784)) {
            startMatch();
        }
    }
    }
