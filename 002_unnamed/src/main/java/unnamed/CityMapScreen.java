/*
 * Runs the city map screen: a column of labels, the scaled map image, a preview panel with an info
 * box, and a crosshair cursor that slides to the chosen location. The static slot locationIndex is
 * shared by every method, and getLocationId turns it into a location id that picks the map point,
 * name, preview frame and lock state. Keys, or selectLocation followed by applyPending, change the
 * slot; refreshInfo rewraps it, restarts the slide animation and rebuilds the text; paint draws it
 * all each frame. layout must run before paint, because it loads the anim files and sets active,
 * and paint moves on to the next screen once finished is set and no message is showing.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

/**
 * Layout screen showing the city map and location selection.
 * Draws a map image with location icons and a movable cursor
 * for picking which arena to fight in.
 */
public final class CityMapScreen extends WidgetGroup {
	public IconWidget mapSprite;
	public IconWidget[] selectorSprites;
	public TextLabel titleLabel;
	public TextLabel hintLabel;
	public TextLabel locationLabel;
	public Widget previewPanel;
	/**
	 * Static and not a child of the group, so the preview panel places it and paints it itself on
	 * every frame.
	 */
	public static LayoutPanel infoBox;
	public static Bitmap iconsImage;
	public static Bitmap locationImage;
	public static Bitmap previewImage;
	public static Bitmap lockedImage;
	public static Bitmap mapImage;
	public static AnimFile worldMapAnim;
	public static AnimFile arenasAnim;
	/**
	 * Static slot 0..3 read by the static lookups; layout resets out-of-range values to 0 while
	 * refreshInfo wraps them modulo 4.
	 */
	public static int locationIndex = 0;
	public boolean confirmed = false;
	public boolean matchOver = false;
	public boolean gameLost = false;
	/**
	 * Set at the end of layout and cleared by detach; paint draws nothing while it is false.
	 */
	private static boolean active = false;

	/**
	 * One row per tribe giving, in gameMode 1, the order in which location ids are visited;
	 * getLocationId indexes it as [Game.tribe][locationIndex].
	 */
	public static final int[][] locationOrder = {
		{ 0, 1, 2, 3 }, { 3, 0, 2, 1 }, { 0, 1, 3, 2 }
	};

	// positions of the 4 locations in reference units, scaled onto the map image
	public static final int[][] locationPositions = {
		{ 60, 40 }, { 40, 24 }, { 69, 3 }, { 99, 3 }
	};

	// reference size at first, then the fixed-point scale from reference units to map pixels
	public static int scaleX = 240;
	public static int scaleY = 100;

	/**
	 * Top edges of the stacked rows, computed once in the constructor; the title, hint, map,
	 * location label and preview panel are centred on them.
	 */
	public int row1Y;
	public int row2Y;
	public int row3Y;
	public int row4Y;
	public int row5Y;
	public int row6Y;
	/**
	 * Start and current end of the cursor slide, in pixels relative to the map; refreshInfo copies
	 * target into prev so each move starts where the last one stopped.
	 */
	public int prevX = 0;
	public int prevY = 0;
	public int targetX = 0;
	public int targetY = 0;
	/**
	 * Progress is animStep / animDuration expressed in 16.16 fixed point, clamped so the slide
	 * stops exactly at the target.
	 */
	public int animStep = 0;
	public int animDuration = 21845;
	/**
	 * Screen position of the crosshair, which closes half of its remaining gap to the target on
	 * every frame.
	 */
	public int markerX = 0;
	public int markerY = 0;
	/**
	 * pulseTimer runs from -pulseLimit up past pulseLimit; the location highlight shows only above
	 * pulseStart.
	 */
	public int pulseTimer = 0;
	public int pulseStart = 50;
	public int pulseLimit = 200;
	/**
	 * Toggled every 200 ms in paint to switch the arrow frames outside gameMode 1.
	 */
	private int blinkPhase = 0;
	private int blinkTimer = 200;
	public int frameCounter = 0;
	public boolean finished = false;
	/**
	 * Slot chosen by selectLocation; applyPending later copies it into locationIndex.
	 */
	public int pendingIndex = 0;

	public static final int getLocationId() {
		// Example for gameMode 1: tribe 1 at slot 2 gives locationOrder[1][2] = 2.
		if (Game.gameMode == 1) {
			return locationOrder[Game.tribe][locationIndex];
		}
		// gameMode 2 reads the rows as one flat list, so a slot past 3 spills into the next row;
		// slot 5 gives row 1, column 1, which is location 0.
		if (Game.gameMode == 2) {
			int sub = locationIndex;
			int arena = 0;
			while (sub >= locationOrder[arena].length) {
				sub -= locationOrder[arena].length;
				arena++;
			}
			return locationOrder[arena][sub];
		}
		// In other modes the slot is the location id itself.
		return locationIndex;
	}

	public static final int getNextLocation() {
		if (Game.gameMode == 1) {
			int idx = locationIndex + 1;
			int arena = Game.tribe;
			// A slot held by the player's own tribe is skipped, since there is no match against
			// it.
			if (Game.tribeAt(idx) == TribeSelectScreen.selected) {
				idx++;
			}
			// Past the end of the row it wraps to the first entry of the next row, cycling 0, 1,
			// 2. Example: tribe 0 at slot 3 gives idx 4, then row 1 entry 0, which is location 3.
			if (idx >= locationOrder[Game.tribe].length) {
				idx = 0;
				arena++;
				if (arena > 2) {
					arena = 0;
				}
			}
			return locationOrder[arena][idx];
		}
		return locationIndex + 1;
	}

	public static final int getNextLocationSlot() {
		// Same skip rule as getNextLocation, but the slot is resolved through Game.locationAt
		// instead of locationOrder.
		int nextInTournament = locationIndex + 1;
		if (Game.tribeAt(nextInTournament) == TribeSelectScreen.selected) {
			nextInTournament++;
		}
		return Game.locationAt(nextInTournament);
	}

	/**
	 * Ids outside 0..3 fall through to an empty string, and the short names below do the same.
	 */
	public static final String getCityName(int id) {
		switch (id) {
			case 0: return "INDUSTRIAL";
			case 1: return "SUBURBAN";
			case 2: return "WEST SIDE";
			case 3: return "DOWN TOWN";
			default: return "";
		}
	}

	public static final String getCityShortName(int id) {
		switch (id) {
			case 0: return "INDU";
			case 1: return "SUBU";
			case 2: return "WEST";
			case 3: return "DOWN";
			default: return "";
		}
	}

	public static final String getLocationLabel(int city, int section) {
		// Each city owns three consecutive entries, so section must be 0..2. Example: city 1
		// section 2 gives entry 5, "FOUNTAIN".
		switch (city * 3 + section) {
			case 0: return "7TH STREET";
			case 1: return "UNDER THE";
			case 2: return "SKYWAY";
			case 3: return "CENTRAL PARK";
			case 4: return "NEAR THE";
			case 5: return "FOUNTAIN";
			case 6: return "TRIBE ALLEY";
			case 7: return "BY LINE 3";
			case 8: return "BUS STOP";
			case 9: return "STAR SQUARE";
			case 10: return "UNDER THE ";
			case 11: return "BILLBOARD";
			default: return "";
		}
	}

	// scales an X coordinate by the fixed-point scaleX
	private int mulFixedX(int coord) {
		// Converts coord to 16.16 and multiplies by the 16.16 scale, then drops 16 fraction bits
		// twice. Example: a map 120 px wide gives scaleX = (120 << 16) / 240 = 32768; coord 60
		// becomes 1966080 after the product, and 30 after the final shift.
		int fixed = (coord < 0) ? -(-coord << 16) : (coord << 16);
		int product = ((fixed ^ scaleX) & 0x8000000) != 0
			? -(int)(((long)-fixed * scaleX) >> 16)
			: (int)(((long)fixed * scaleX) >> 16);
		// A negative result is shifted by its magnitude, so it truncates toward zero rather than
		// down.
		if (product < 0) {
			return -(-product >> 16);
		}
		return product >> 16;
	}

	// scales a Y coordinate by the fixed-point scaleY
	private int mulFixedY(int coord) {
		int fixed = (coord < 0) ? -(-coord << 16) : (coord << 16);
		int product = ((fixed ^ scaleY) & 0x8000000) != 0
			? -(int)(((long)-fixed * scaleY) >> 16)
			: (int)(((long)fixed * scaleY) >> 16);
		if (product < 0) {
			return -(-product >> 16);
		}
		return product >> 16;
	}

	public CityMapScreen() {
		// Layout mode 2 has bit 0 clear, so WidgetGroup stacks the children in a column centred on
		// the given y positions.
		super(2);
		selectorSprites = new IconWidget[3];
		worldMapAnim = new AnimFile("/worldmap.is.anim", false, false, false);
		mapImage = worldMapAnim.getBitmap("map");
		iconsImage = worldMapAnim.getBitmap("icons");
		locationImage = worldMapAnim.getBitmap("location");
		// Converts the reference size held in scaleX into a scale in place, so it gives the
		// intended value only the first time a CityMapScreen is built.
		scaleX = (mapImage.width(0) << 16) / scaleX;
		scaleY = (mapImage.height(0) << 16) / scaleY;
		arenasAnim = new AnimFile("/arenas.is.anim", false, false, false);
		previewImage = arenasAnim.getBitmap("preview");
		lockedImage = arenasAnim.getBitmap("locked");
		mapSprite = new IconWidget(mapImage, 0);
		titleLabel = new TextLabel(Layout.smallFont, "CITY MAP");
		hintLabel = new TextLabel(Layout.largeFont, "SELECT LOCATION");
		locationLabel = new TextLabel(Layout.smallFont, "INDUSTRIAL");
		selectorSprites[0] = new IconWidget(Game.iconsSheet, 0);
		selectorSprites[1] = new IconWidget(Game.iconsSheet, 1);
		selectorSprites[2] = new IconWidget(Game.iconsSheet, 1);
		infoBox = new LayoutPanel();
		infoBox.alignFlags = 0;
		infoBox.lineHeight = Layout.largeFont.height();
		infoBox.bounds.height = (short)(Display.screenHeight / 2);
		// Rows stack top to bottom: title, a gap, hint, map, location label, then the preview
		// panel below row6Y.
		short iconH = Game.iconsSheet.height(0);
		int y = 0;
		row1Y = 2;
		row2Y = 4 + iconH;
		row3Y = row2Y + Display.scaledY(6);
		row4Y = row3Y + iconH;
		row5Y = row4Y + mapImage.height(0);
		row6Y = row5Y + iconH;
		final int startX = Display.scaledX(48);
		final int startWidth = Display.scaledY(44);
		// Preview panel: a framed box with the location preview on the left, a divider at labelX,
		// and the info box to its right.
		previewPanel = new Widget() {
			public int padX = Display.scaledX(4);
			public int padY = Display.scaledX(2);
			public int minHeight = Layout.largeFont.height() + 2;
			public int labelX;
			private final int baseWidth = startWidth;
			private final int baseX = startX;
			private final CityMapScreen owner = CityMapScreen.this;

			public final void update() {
				// Height is the larger of the preview column plus padding and three text lines.
				this.bounds.height = (short) ((this.baseWidth + this.padY * 2) > (this.minHeight * 3)
						? this.baseWidth + this.padY * 2 : this.minHeight * 3);
				this.labelX = this.baseX + this.padX * 2;
				// The info box is placed relative to the divider, so it has to be repositioned
				// whenever the panel's padding or x changes.
				CityMapScreen.infoBox.bounds.x = (short) (this.labelX + 2);
				CityMapScreen.infoBox.bounds.width = (short)(Display.screenWidth - this.labelX);
				CityMapScreen.infoBox.bounds.y = (short) (this.bounds.y + 2);
			}

			private void drawLabel(Graphics g, int locId, int x) {
				if (CityMapScreen.previewImage != null) {
					// Centres the image vertically; the frame height comes from the current
					// location id, not from locId.
					int imgY = this.bounds.y + (this.bounds.height
							- CityMapScreen.previewImage.height(CityMapScreen.getLocationId())) / 2;
					// Locations above Game.unlockLevels[1] draw the locked frame, except in
					// gameMode 1, where every location counts as open.
					boolean unlocked = Game.gameMode == 1 || locId <= Game.unlockLevels[1];
					if (unlocked) {
						Painter.drawSprite(g, CityMapScreen.previewImage, locId, x, imgY, null);
					} else {
						Painter.drawSprite(g, CityMapScreen.lockedImage, locId, x, imgY, null);
					}
				}
			}

			public final void paint(Graphics g) {
				// The clip is widened to twice the screen whenever Bitmap reports it dirty, so the
				// fills below are not cut off.
				if (Bitmap.clipDirty) {
					g.setClip(0, 0, Display.screenWidth * 2, Display.screenHeight * 2);
					Bitmap.clipDirty = false;
				}
				g.setColor(1276500);
				g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
				g.setColor(1910790);
				g.drawRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
				g.drawLine(this.bounds.x + this.labelX, this.bounds.y, this.bounds.x + this.labelX, this.bounds.y + this.bounds.height);
				// Centres the preview image inside the column of width baseX.
				int baseX = this.bounds.x + this.padX + (this.baseX - CityMapScreen.previewImage.width(CityMapScreen.getLocationId())) / 2;
				if (this.owner.animStep >= this.owner.animDuration) {
					this.drawLabel(g, CityMapScreen.getLocationId(), baseX);
					// During paint the group has shifted this panel's bounds by its own origin, so
					// the info box's y is taken from the painted position on each frame.
					CityMapScreen.infoBox.bounds.y = (short) (this.bounds.y + 2);
					CityMapScreen.infoBox.paint(g);
					return;
				}
				// slide the preview in from the left while the cursor animates
				int from = -this.baseX;
				// Example: with animStep at half of animDuration, progress is 32768, so the
				// preview sits halfway between -baseX and its resting x.
				int progress = (int)(((long)this.owner.animStep << 16) / this.owner.animDuration);
				baseX = CityMapScreen.interpolate(progress, from, baseX);
				this.drawLabel(g, CityMapScreen.getLocationId(), baseX);
				CityMapScreen.infoBox.bounds.y = (short) (this.bounds.y + 2);
				CityMapScreen.infoBox.paint(g);
			}
		};
		// update must run before addChild, because the panel's height is used to centre it on
		// row6Y.
		this.previewPanel.update();
		this.addChild(this.titleLabel, this.row1Y + iconH / 2);
		this.addChild(this.hintLabel, this.row3Y + iconH / 2);
		this.addChild(this.mapSprite, this.row4Y + mapImage.height(0) / 2);
		this.addChild(this.locationLabel, this.row5Y + iconH / 2);
		this.addChild(this.previewPanel, this.row6Y + this.previewPanel.bounds.height / 2);
		this.arrange();
	}

	/**
	 * Called from detach(), reversing the load in layout(). So the anim files are loaded while
	 * this screen shows and unloaded once it leaves.
	 */
	public final void unloadAssets() {
		// Failures are printed and swallowed, so a failed unload or load leaves the screen running
		// with whatever state the anim files reached.
		try {
			Assets.cache.release();
			worldMapAnim.unload();
			arenasAnim.unload();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void loadAssets() {
		try {
			worldMapAnim.load();
			arenasAnim.load();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void layout() {
		this.loadAssets();
		this.confirmed = false;
		this.finished = false;
		this.matchOver = false;
		// Out-of-range slots are reset to 0 here, before refreshInfo would wrap them.
		if (locationIndex < 0 || locationIndex > 3) {
			locationIndex = 0;
		}
		if (Game.gameMode == 1) {
			this.titleLabel.setText(Game.getTribeName(Game.tribe));
		} else if (Game.netState != 0) {
			this.titleLabel.setText("MULTIPLAYER");
		} else {
			this.titleLabel.setText("QUICK MATCH");
		}
		this.refreshInfo();
		if (Game.gameMode == 1) {
			// gameLost or a reached last slot ends the run: finished and matchOver make paint
			// leave the screen once the message sent here closes.
			if (this.gameLost) {
				this.hintLabel.setText("GAME OVER");
				MessageHub.messages.send(8);
				this.finished = true;
				this.matchOver = true;
			} else if (locationIndex == 3) {
				this.hintLabel.setText("TRIBE CITY IS YOURS!");
				MessageHub.messages.send(7);
				this.finished = true;
				this.matchOver = true;
			} else {
				this.hintLabel.setText("NEXT MATCH LOCATION");
			}
		} else if (Game.netState == 2) {
			this.hintLabel.setText("WAITING FOR LOCATION");
		} else {
			this.hintLabel.setText("SELECT LOCATION");
		}
		this.arrange();
		super.layout();
		// Set last, so paint cannot run against a half-initialised screen.
		active = true;
	}

	public final void layoutWidgets() {
		Layout.place(this.selectorSprites[0], 16, 0, 300);
		Layout.place(this.titleLabel, 18, 700, 300);
		Layout.place(this.selectorSprites[1], 16, 200, 300);
		Layout.place(this.selectorSprites[2], 16, 400, 300);
		Layout.place(this.previewPanel, 19, 1500, 750);
		Layout.place(this.hintLabel, 16, 1200, 500);
		Layout.place(this.mapSprite, 16, 700, 500);
		Layout.place(this.locationLabel, 17, 1200, 500);
	}

	public final void detach() {
		active = false;
		// Clearing the message flag stops a message from reappearing on the next screen that
		// checks it.
		MessageHub.messages.showing = false;
		this.unloadAssets();
	}

	public final void arrange() {
		// The selector sprites are not children of the group, so they are pinned at x 0 on rows 1,
		// 3 and 5 after the children are arranged.
		super.arrange();
		this.selectorSprites[0].bounds.x = 0;
		this.selectorSprites[0].bounds.y = (short) this.row1Y;
		this.selectorSprites[1].bounds.x = 0;
		this.selectorSprites[1].bounds.y = (short) this.row3Y;
		this.selectorSprites[2].bounds.x = 0;
		this.selectorSprites[2].bounds.y = (short) this.row5Y;
	}

	/**
	 * Returns a + t*(b-a), with t in 16.16 (0 gives a, 65536 gives b). Example: t 32768, a -40, b
	 * 20 gives diff 60, a product of 30, and a result of -10.
	 */
	public static final int interpolate(int t, int a, int b) {
		int diff = b - a;
		int diffFixed = (diff < 0) ? -(-diff << 16) : (diff << 16);
		int product = ((t ^ diffFixed) & 0x8000000) != 0
			? -(int)(((long)-t * diffFixed) >> 16)
			: (int)(((long)t * diffFixed) >> 16);
		int result = (product < 0) ? -((-product) >> 16) : (product >> 16);
		return a + result;
	}

	private void drawLocationIcons(Graphics g) {
		int mask = 0;
		int idx = 0;
		// Builds a bit mask of the location ids already passed. Example: tribe 0 at slot 2 sets
		// the bits for locations 0 and 1, so the mask is 3.
		if (locationIndex > 0) {
			for (idx = 0; idx < locationIndex; idx++) {
				mask |= 1 << locationOrder[Game.tribe][idx];
			}
		}
		for (idx = 0; idx < 4; idx++) {
			int loc = locationOrder[Game.tribe][idx];
			// A location counts as taken if it was already passed, if the whole run was won, or if
			// it belongs to the player's own tribe.
			boolean showEnemy = (mask & 1 << loc) != 0
				|| (this.matchOver && !this.gameLost)
				|| TribeSelectScreen.selected == Game.tribeAt(idx);
			if (showEnemy) {
				locationImage.draw(g, loc,
					this.bounds.x + this.mapSprite.bounds.x + this.mulFixedX(locationPositions[loc][0]),
					this.bounds.y + this.mapSprite.bounds.y + this.mulFixedY(locationPositions[loc][1]));
			}
			int cx = this.mapSprite.bounds.x + this.mulFixedX(locationPositions[loc][0])
				+ locationImage.width(loc) / 2;
			int cy = this.mapSprite.bounds.y + this.mulFixedY(locationPositions[loc][1])
				+ locationImage.height(loc) / 2;
			// Taken locations show the player's tribe icon; the rest show the tribe that holds
			// them, centred on the location's midpoint.
			int tribeSprite = showEnemy ? TribeSelectScreen.selected : Game.tribeAt(idx);
			cx -= iconsImage.width(tribeSprite) >> 1;
			cy -= iconsImage.height(tribeSprite) >> 1;
			iconsImage.draw(g, tribeSprite, cx, cy);
		}
	}

	private void drawCursor(Graphics g) {
		// When the map is off the left edge the cursor is not drawn and its animation does not
		// advance.
		if (this.mapSprite.bounds.x < 0) {
			return;
		}
		int cw = Display.scaledX(32);
		int ch = Display.scaledX(24);
		this.animStep += Application.deltaFixed;
		this.animStep = (this.animStep < 0) ? 0 : ((this.animStep > this.animDuration)
			? this.animDuration : this.animStep);
		int progress = (int)(((long)this.animStep << 16) / this.animDuration);
		int tx = mulFixedX(locationPositions[getLocationId()][0])
			+ locationImage.width(getLocationId()) / 2;
		int ty = mulFixedY(locationPositions[getLocationId()][1])
			+ locationImage.height(getLocationId()) / 2;
		// Easing: each frame closes half of the remaining gap, so a 40 px gap becomes 20, then 10,
		// then 5.
		this.markerX += (tx + this.bounds.x + this.mapSprite.bounds.x - this.markerX) >> 1;
		this.markerY += (ty + this.bounds.y + this.mapSprite.bounds.y - this.markerY) >> 1;
		// The interpolated point is kept only so refreshInfo can use it as the start of the next
		// slide.
		this.targetX = interpolate(progress, this.prevX, tx);
		this.targetY = interpolate(progress, this.prevY, ty);
		int sx = 0;
		int sy = 0;
		int px = this.markerX;
		int py = this.markerY;
		if (Bitmap.clipDirty) {
			g.setClip(0, 0, Display.screenWidth * 2, Display.screenHeight * 2);
			Bitmap.clipDirty = false;
		}
		boolean unlocked = Game.gameMode == 1 || getLocationId() <= Game.unlockLevels[1];
		// shadow pass offset by one pixel, then the cursor itself
		++px;
		++py;
		g.setColor(unlocked ? 8323072 : 4144959);
		g.drawLine(px, this.bounds.y + this.mapSprite.bounds.y,
			px, this.bounds.y + this.mapSprite.bounds.y + this.mapSprite.bounds.height);
		g.drawLine(this.bounds.x + this.mapSprite.bounds.x, py,
			this.bounds.x + this.mapSprite.bounds.x + this.mapSprite.bounds.width, py);
		g.drawRect(px - cw / 2, py - ch / 2, cw, ch);
		--px;
		--py;
		g.setColor(unlocked ? 16711680 : 8355711);
		g.drawLine(px, this.bounds.y + this.mapSprite.bounds.y,
			px, this.bounds.y + this.mapSprite.bounds.y + this.mapSprite.bounds.height);
		g.drawLine(this.bounds.x + this.mapSprite.bounds.x, py,
			this.bounds.x + this.mapSprite.bounds.x + this.mapSprite.bounds.width, py);
		g.drawRect(px - cw / 2, py - ch / 2, cw, ch);
	}

	public final void drawPulse(Graphics g) {
		// Example with the defaults: the timer climbs from -200; the highlight shows from 50 to
		// 200, then the timer resets, so it is visible about 150 ms out of every 400.
		this.pulseTimer += Application.deltaMillis;
		if (this.pulseTimer > this.pulseStart && locationImage != null && !this.matchOver) {
			locationImage.draw(g, getLocationId(),
				this.bounds.x + this.mapSprite.bounds.x + this.mulFixedX(locationPositions[getLocationId()][0]),
				this.bounds.y + this.mapSprite.bounds.y + this.mulFixedY(locationPositions[getLocationId()][1]));
		}
		if (this.pulseTimer > this.pulseLimit) {
			this.pulseTimer = -this.pulseLimit;
		}
	}

	public final void paint(Graphics g) {
		if (!active) {
			return;
		}
		this.selectorSprites[0].paint(g);
		this.selectorSprites[1].paint(g);
		// The third selector frame changes once a location is confirmed.
		this.selectorSprites[2].index = this.confirmed ? 0 : 1;
		this.selectorSprites[2].paint(g);
		super.paint(g);
		this.drawPulse(g);
		if (Game.gameMode == 1) {
			this.drawLocationIcons(g);
		}
		if (!this.matchOver) {
			this.drawCursor(g);
		}
		if (Game.gameMode != 1) {
			// The arrows flip frame every 200 ms and are pushed 2 px outward for 8 frames out of
			// every 16 of frameCounter.
			this.blinkTimer -= Application.deltaMillis;
			if (this.blinkTimer < 0) {
				this.blinkTimer += 200;
				this.blinkPhase = 1 - this.blinkPhase;
			}
			int ax = this.locationLabel.bounds.x - Game.arrowLeft.width(0) - 2;
			int ay = this.locationLabel.bounds.y + this.locationLabel.bounds.height / 2
				- Game.arrowLeft.height(0) / 2;
			if ((this.frameCounter & 8) > 0) {
				ax -= 2;
			}
			Game.arrowLeft.draw(g, this.blinkPhase, ax, ay);
			ax = this.locationLabel.bounds.x + this.locationLabel.bounds.width + 2;
			ay = this.locationLabel.bounds.y + this.locationLabel.bounds.height / 2
				- Game.arrowRight.height(0) / 2;
			if ((this.frameCounter & 8) > 0) {
				ax += 2;
			}
			Game.arrowRight.draw(g, this.blinkPhase, ax, ay);
		}
		++this.frameCounter;
		if (MessageHub.messages.showing) {
			MessageHub.messages.paint(g);
		}
		// Leaves only after any message has been closed: a loss exits the match and clears
		// gameLost, a won run shows the results, and anything else opens the match screen.
		if (this.finished && !MessageHub.messages.showing) {
			if (this.matchOver) {
				if (this.gameLost) {
					this.gameLost = false;
					Game.app.exitMatch();
				} else {
					Game.canResume = false;
					Game.app.show(Game.resultScreen);
				}
			} else {
				Game.app.show(Game.matchScreen);
			}
		}
	}

	public final boolean isFinalLocation() {
		// Slot 2 is the last one to play when slot 3 belongs to the player's own tribe, which is
		// skipped.
		if (locationIndex == 3) {
			return true;
		}
		if (locationIndex == 2) {
			if (Game.tribeAt(3) == TribeSelectScreen.selected) {
				return true;
			}
			return false;
		}
		return false;
	}

	public final void selectLocation(int slot) {
		this.pendingIndex = slot;
		// In gameMode 1 a slot held by the player's own tribe moves on by one; running past 3 pins
		// both indexes at 3 and returns without selecting or scheduling anything.
		if (Game.gameMode == 1 && Game.tribeAt(this.pendingIndex) == TribeSelectScreen.selected) {
			++this.pendingIndex;
			if (this.pendingIndex > 3) {
				this.pendingIndex = 3;
				locationIndex = 3;
				return;
			}
		}
		Game.setSelection(1, this.pendingIndex);
		Game.setSelection(0, Game.locationAt(this.pendingIndex));
		Layout.schedule(6, this.pendingIndex == 0 ? 1000 : 1000);
	}

	public final void applyPending() {
		if (locationIndex != this.pendingIndex) {
			// Records the current location's map point before locationIndex changes, so
			// refreshInfo makes it the start of the slide.
			this.targetX = mulFixedX(locationPositions[getLocationId()][0])
				+ locationImage.width(getLocationId()) / 2;
			this.targetY = mulFixedY(locationPositions[getLocationId()][1])
				+ locationImage.height(getLocationId()) / 2;
			locationIndex = this.pendingIndex;
			this.refreshInfo();
		}
		Layout.schedule(7, 500);
	}

	public final void onSelect() {
		// Locked locations ignore the select key, except for the waiting network client and in
		// gameMode 1.
		if (getLocationId() > Game.unlockLevels[1]
			&& Game.netState != 2 && Game.gameMode != 1) {
			return;
		}
		this.confirmed = true;
		if (Game.netState != 0) {
			Assets.flush();
		} else if (Game.gameMode == 1) {
			Game.matchScreen.setLocation(Game.locationAt(locationIndex));
			MessageHub.messages.send(6);
			this.finished = true;
		} else {
			GameApp.instance.show(Game.matchScreen);
		}
	}

	public final void refreshInfo() {
		// Wraps the slot modulo 4, so stepping left from 0 gives 3 and stepping right from 3 gives
		// 0.
		while (locationIndex < 0) {
			locationIndex += 4;
		}
		while (locationIndex > 3) {
			locationIndex -= 4;
		}
		this.locationLabel.setText(getCityName(getLocationId()));
		this.prevX = this.targetX;
		this.prevY = this.targetY;
		this.animStep = 0;
		boolean unlocked = Game.gameMode == 1 || getLocationId() <= Game.unlockLevels[1];
		infoBox.clear();
		if (unlocked) {
			infoBox.addText(Layout.largeFont, new StringBuffer().append(getLocationLabel(getLocationId(), 0))
				.append("\n").append(getLocationLabel(getLocationId(), 1)).append(" ")
				.append(getLocationLabel(getLocationId(), 2)).toString());
		} else {
			infoBox.addText(Layout.largeFont, "LOCKED!\nSELECT ANOTHER");
		}
		infoBox.arrange();
		this.arrange();
	}

	public final boolean handleKey(int mask, int direction) {
		// The tournament and the waiting network client never let the player move the cursor. The
		// key is reported as handled anyway; a showing message still takes it, to close.
		if ((Game.gameMode == 1 || Game.netState == 2) && !MessageHub.messages.showing) {
			return true;
		}
		// A showing message takes the key, and the cursor does not move.
		if (MessageHub.messages.showing) {
			MessageHub.messages.send(mask, -1);
			return true;
		}
		if ((mask & 2) != 0) {
			--locationIndex;
		}
		if ((mask & 4) != 0) {
			++locationIndex;
		}
		// Both direction bits together cancel out but still refresh, which restarts the slide.
		if ((mask & 6) != 0) {
			this.refreshInfo();
		}
		if ((mask & 528) != 0) {
			this.onSelect();
		}
		return true;
	}
}
