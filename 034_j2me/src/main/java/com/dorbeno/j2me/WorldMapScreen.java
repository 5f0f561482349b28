/*
 * Drives the location-picking screen: a world map image with a blinking marker and a gliding
 * crosshair on the current location, title and label bars, and an info box with that location's
 * pitch description or a locked notice. The static locationIndex is turned by getRouteIndex into
 * an index of the five location tables, either directly, through the current tour's route, or
 * through all routes laid end to end. refresh loads the images and sets the texts before the
 * active flag lets paint draw, and release clears the flag before freeing them. Direction keys or
 * applySelection change the index through refreshLocation, which restarts the crosshair glide from
 * its current point; confirming goes to startMatch.
 */
package com.dorbeno.j2me;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Graphics;

/**
 * Map screen showing the world with venue/pitch information.
 */
public final class WorldMapScreen extends LinearLayout
{
    /**
     * Three routes of location indices, of lengths 3, 4 and 5; their entries index locationNames,
     * pitchType and mapPositions.
     */
    public static final int[][] tourRoutes;
    public static final String[] locationNames;
    public static final String[] locationCodes;
    /**
     * Two words per location, drawn on separate lines of the info box.
     */
    public static final String[][] pitchType;
    public static final String[] modeNames;
    /**
     * Marker positions per location in a 176 by 74 reference frame, which scaleX and scaleY map
     * onto the real map image.
     */
    public static final int[][] mapPositions;
    /**
     * Shared by every instance and kept between visits; refresh resets it only when it is out of
     * range.
     */
    public static int locationIndex = 0;
    /**
     * Set at the end of refresh and cleared at the start of release; paint draws nothing while it
     * is false.
     */
    private static boolean active = false;
    
    /**
     * Reference map size until the constructor replaces each with the 16.16 ratio of the real map
     * image to it, which scaleX and scaleY expect; a 352-pixel-wide image gives (352 << 16) / 176
     * = 131072, a factor of 2.
     */
    public static int mapScaleX = 176;
    public static int mapScaleY = 74;
    
    /**
     * The map image sprite; the crosshair and marker are positioned from its bounds.
     */
    public FrameSprite accentLine;
    /**
     * Bars behind the title, the prompt and the location label; layout2 places them and paint
     * draws them directly, since they are not added as children.
     */
    public FrameSprite[] teamSprites = new FrameSprite[3];
    public TextLabel worldMapLabel;
    public TextLabel selectLabel;
    public MapWidget crosshairItem;
    public TextLabel locationLabel;
    public static ImageSequence locationImage;
    public static ImageSequence previewImage;
    public static ImageSequence lockedImage;
    public static ImageSequence mapImage;
    public static ImageCache worldMapAnim;
    public static ImageCache arenasAnim;
    public boolean pitchChosen = false;

    static {
        int[] locationsArray0 = new int[] {0, 1, 2};
        int[] locationsArray1 = new int[] {3, 0, 2, 1};
        int[] locationsArray2 = new int[] {4, 3, 1, 2, 0};
        tourRoutes = new int[][] {locationsArray0, locationsArray1, locationsArray2};
        String[] locationArray0 = new String[] {"ENGLAND", "INDIA", "S.AFRICA", "W.INDIES", "AUSTRALIA"};
        locationNames = locationArray0;
        String[] locationArray1 = new String[] {"EN", "IN", "SA", "WI", "OZ"};
        locationCodes = locationArray1;
        String[] pitchTypeArray0 = new String[] {"SOFT,", "SMOOTH"};
        String[] pitchTypeArray1 = new String[] {"HARD,", "BUMPY"};
        String[] pitchTypeArray2 = new String[] {"DRY,", "FAST"};
        String[] pitchTypeArray3 = new String[] {"VERY SOFT,", "ERATTIC"};
        String[] pitchTypeArray4 = new String[] {"VERY HARD,", "SMOOTH"};
        pitchType = new String[][] {pitchTypeArray0, pitchTypeArray1, pitchTypeArray2, pitchTypeArray3, pitchTypeArray4};
        String[] modesArray = new String[] {"QUICK MATCH", "WORLD TOUR", "PRACTICE"};
        modeNames = modesArray;
        int[] locationsMapArray0 = new int[] {70, 19};
        int[] locationsMapArray1 = new int[]{109, 32};
        int[] locationsMapArray2 = new int[]{81, 55};
        int[] locationsMapArray3 = new int[]{27, 35};
        int[] locationsMapArray4 = new int[]{137, 53};
        mapPositions = new int[][] {locationsMapArray0, locationsMapArray1, locationsMapArray2, locationsMapArray3, locationsMapArray4};
    }
    /**
     * Glide start and current crosshair point, in pixels relative to the map sprite;
     * refreshLocation copies target into from, so a new glide begins where the crosshair is.
     */
    public int fromX = 0;
    public int fromY = 0;
    public int targetX = 0;
    public int targetY = 0;
    /**
     * Advanced by paintCrosshair and clamped to animSteps; the info box also reads it to slide its
     * preview in.
     */
    public int animStep = 0;

    public int animSteps = 21845;
    public int blinkTimer = 0;
    public int blinkOnTime = 50;
    public int blinkPeriod = 200;
    private int arrowFrame = 0;
    /**
     * Countdown that flips arrowFrame between the arrows' two frames.
     */
    private int blinkCounter = 200;
    /**
     * Set by selectLocation and applied by applySelection.
     */
    public int pendingLocation = 0;
    public int row0Y;
    public int row1Y;
    public int row2Y;
    public int row3Y;
    public int row4Y;
    public int row5Y;

	/**
	 * Example for mode 3 with locationIndex 5: 5 is past route 0's three entries, which leaves 2
	 * in route 1, so the result is tourRoutes[1][2] = 2.
	 */
	public static final int getRouteIndex()
	{
		if (GameSettings.gameMode == 1)
		{
			// In mode 1 the index is a step in the chosen tour.
			return tourRoutes[GameSettings.tourIndex][locationIndex];

		} else
		if (GameSettings.gameMode == 3)
		{
			int index = locationIndex;
			int route = 0;
			while (index >= tourRoutes[route].length)
			{
				index -= tourRoutes[route].length;
				route++;
			}
			return tourRoutes[route][index];

		}
		// Every other mode uses the index as the location itself.
		return locationIndex;
	}
	
	/**
	 * In mode 1 the end of a tour wraps to the first stop of the next tour, and after tour 2 back
	 * to tour 0: with tourIndex 0 and locationIndex 2, index 3 passes the end, so the result is
	 * tourRoutes[1][0] = 3. Other modes just add one, without wrapping.
	 */
	public static final int getNextRouteIndex()
	{
		if (GameSettings.gameMode == 1)
		{
			int index = locationIndex + 1;
			int route = GameSettings.tourIndex;
			if (index >= tourRoutes[GameSettings.tourIndex].length)
			{
				index = 0;
				if (++route > 2)
					route = 0;
			}
			return tourRoutes[route][index];
		} else
		{
			return locationIndex + 1;
		}
	}
	
	/**
	 * The value is shifted to 16.16, multiplied in a long by the 16.16 mapScaleX, and the two
	 * shifts of 16 bring it back to whole pixels; negatives are shifted as their magnitude. With a
	 * ratio of 131072, scaleX(70) = 140.
	 */
	private static int scaleX(int value)
	{
		// 16.16 fixed-point multiply by the horizontal map scale
		int fixed = value < 0 ? -(-value << 16) : value << 16;
		int product = ((fixed ^ mapScaleX) & 0x8000000) != 0
				? -(int) ((long) -fixed * mapScaleX >> 16)
				: (int) ((long) fixed * mapScaleX >> 16);
		return product < 0 ? -(-product >> 16) : product >> 16;
	}
	
	/**
	 * Same steps as scaleX, using mapScaleY.
	 */
	private static int scaleY(int value)
	{
		// 16.16 fixed-point multiply by the vertical map scale
		int fixed = value < 0 ? -(-value << 16) : value << 16;
		int product = ((fixed ^ mapScaleY) & 0x8000000) != 0
				? -(int) ((long) -fixed * mapScaleY >> 16)
				: (int) ((long) fixed * mapScaleY >> 16);
		return product < 0 ? -(-product >> 16) : product >> 16;
	}
	
	public WorldMapScreen()
	{
		super(2);
		worldMapAnim = new ImageCache("/worldmap.is.anim", false, false);
		mapImage = worldMapAnim.getSequence("map");
		locationImage = worldMapAnim.getSequence("location");
		// Until this runs, the scales hold the reference size rather than a ratio, so scaleX and
		// scaleY give wrong positions before construction.
		mapScaleX = (mapImage.regions[0].width << 16) / mapScaleX;
		mapScaleY = (mapImage.regions[0].height << 16) / mapScaleY;
		
		arenasAnim = new ImageCache("/arenas.is.anim", false, false);
		previewImage = arenasAnim.getSequence("preview");
		lockedImage = arenasAnim.getSequence("locked");
		
		accentLine = new FrameSprite(mapImage, 0);
		worldMapLabel = new TextLabel(GameScreen.titleFont, "WORLD MAP");
		selectLabel = new TextLabel(GameScreen.bodyFont, "SELECT LOCATION");
		locationLabel = new TextLabel(GameScreen.titleFont, "ENGLAND");
		teamSprites[0] = new FrameSprite(GameSettings.barImage, 3);
		teamSprites[1] = new FrameSprite(GameSettings.barImage, 0);
		teamSprites[2] = new FrameSprite(GameSettings.barImage, 0);
		int barHeight = GameSettings.barImage.regions[0].height;
		// Rows stack downwards: title bar, gap, prompt bar, map, location bar, then the info box
		// at row5Y.
		row0Y = 2;
		row1Y = 4 + barHeight;
		row2Y = row1Y + GameBase.scaleHeight(6);
		row3Y = row2Y + barHeight;
		row4Y = row3Y + mapImage.regions[0].height;
		row5Y = row4Y + barHeight;
		final int previewWidth = GameBase.scaleWidth(56);
		final int previewHeight = GameBase.scaleHeight(44);
		crosshairItem = new MapWidget() {
			public int margin = GameBase.scaleWidth(4);
			public int padding = GameBase.scaleWidth(2);
			public int lineHeight = GameScreen.bodyFont.getHeight() + 2;
			public int dividerX;

			public final void layout() {
				// Tall enough for the padded preview or three text lines, whichever is larger.
				bounds.height = previewHeight + 2 * padding > lineHeight * 3 ? previewHeight + 2 * padding : lineHeight * 3;
				// Left edge of the text column, to the right of the preview and its margins.
				dividerX = previewWidth + 2 * margin;
			}

			private void drawPreview(Graphics g, int location, int x) {
				if (WorldMapScreen.previewImage != null) {
					// Locations up to progress[1] count as unlocked, here and in the crosshair and
					// bar colours.
					if (location <= GameSettings.progress[1]) {
						SpriteUtil.drawFrame(g, WorldMapScreen.previewImage, location, x, bounds.y + padding, null);
					} else {
						// locked locations use the frame before their index
						SpriteUtil.drawFrame(g, WorldMapScreen.lockedImage, location - 1, x, bounds.y + padding, null);
					}
				}
			}

			public final void paint(Graphics g) {
				// Resets the clip to twice the screen size whenever clipDirty is set, then clears
				// the flag; paintCrosshair does the same.
				if (ImageSequence.clipDirty) {
					g.setClip(0, 0, GameBase.screenWidth * 2, GameBase.screenHeight * 2);
					ImageSequence.clipDirty = false;
				}
				g.setColor(4021049);
				g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
				g.setColor(1910790);
				g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
				// Vertical divider between preview and text, then a line under the first text row.
				g.drawLine(bounds.x + dividerX, bounds.y, bounds.x + dividerX, bounds.y + bounds.height);
				g.drawLine(bounds.x + dividerX, bounds.y + lineHeight, bounds.x + bounds.width, bounds.y + lineHeight);
				// slide the preview in while the map animation runs
				if (animStep < animSteps) {
					// animStep is the screen's glide counter, so the preview slides in from off
					// the left edge at the same pace as the crosshair moves.
					int x = interpolate((int) (((long) animStep << 16) / animSteps), -previewWidth, bounds.x + margin);
					drawPreview(g, getRouteIndex(), x);
				} else {
					drawPreview(g, getRouteIndex(), bounds.x + margin);
				}
				// Unlocked locations show the two pitch words under the heading; locked ones show
				// a three-line notice.
				if (getRouteIndex() <= GameSettings.progress[1]) {
					GameScreen.bodyFont.drawString(g, "PITCH", bounds.x + dividerX + 2, bounds.y + 2, bounds);
					GameScreen.bodyFont.drawString(g, pitchType[getRouteIndex()][0], bounds.x + dividerX + 2, bounds.y + 1 + lineHeight, bounds);
					GameScreen.bodyFont.drawString(g, pitchType[getRouteIndex()][1], bounds.x + dividerX + 2, bounds.y + lineHeight * 2, bounds);
				} else {
					GameScreen.bodyFont.drawString(g, "LOCKED!", bounds.x + dividerX + 2, bounds.y + 2, bounds);
					GameScreen.bodyFont.drawString(g, "SELECT", bounds.x + dividerX + 2, bounds.y + 1 + lineHeight, bounds);
					GameScreen.bodyFont.drawString(g, "ANOTHER", bounds.x + dividerX + 2, bounds.y + lineHeight * 2, bounds);
				}
			}
		};
		// The height must be set before addChild uses it to place the box.
		crosshairItem.layout();
		// Each child is added at its row top plus half the row height.
		addChild(worldMapLabel, row0Y + barHeight / 2 - 1);
		addChild(selectLabel, row2Y + barHeight / 2 - 1);
		addChild(accentLine, row3Y + mapImage.regions[0].height / 2);
		addChild(locationLabel, row4Y + barHeight / 2 - 1);
		addChild(crosshairItem, row5Y + crosshairItem.bounds.height / 2);
		layout2();
	}

    /**
     * Failures are printed and swallowed, so refresh carries on whatever happens.
     */
    private static void loadAnimations()
    {
        try
        {
            worldMapAnim.reloadAll();
            arenasAnim.reloadAll();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static void freeAnimations()
    {
        try
        {
            worldMapAnim.unloadAll();
            arenasAnim.unloadAll();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Images are reloaded first because release freed them.
     */
    public final void refresh() {
        loadAnimations();
        pitchChosen = false;
        // Only a locationIndex outside the five locations, or in mode 1 outside the tour's row,
        // is reset. A valid index carries over from the previous visit.
        if (locationIndex < 0 || locationIndex > (GameSettings.gameMode == 1 ? tourRoutes[GameSettings.tourIndex].length - 1 : 4)) {
            locationIndex = 0;
        }
        // The title is the tour name in mode 1, MULTIPLAYER for any network role, or else the mode
        // name indexed by gameMode.
        worldMapLabel.setText(
            GameSettings.gameMode == 1 ? GameSettings.tourNames[GameSettings.tourIndex] :
            GameSettings.networkRole != 0 ? "MULTIPLAYER" : modeNames[GameSettings.gameMode]);
        locationLabel.setText(locationNames[getRouteIndex()]);
        if (GameSettings.gameMode == 1) {
            selectLabel.setText("NEXT MATCH LOCATION");
        } else if (GameSettings.networkRole == 2) {
            selectLabel.setText("WAITING FOR LOCATION");
        } else {
            selectLabel.setText("SELECT A LOCATION");
        }
        layout2();
        // Skips the play call when track 2 is already current, so coming back to the screen does
        // not restart it.
        if (Music.currentTrack != 2) {
            Music.play(0, 2, true);
        }
        super.refresh();
        // Set last, so paint draws nothing until the images and texts are ready.
        active = true;
    }

    public final void showButtons() {
        GameScreen.animate(teamSprites[0], 16, 0, 300);
        GameScreen.animate(worldMapLabel, 18, 700, 300);
        GameScreen.animate(teamSprites[1], 16, 200, 300);
        GameScreen.animate(teamSprites[2], 16, 400, 300);
        GameScreen.animate(crosshairItem, 19, 1500, 750);
        GameScreen.animate(selectLabel, 16, 1200, 500);
        GameScreen.animate(accentLine, 16, 700, 500);
        GameScreen.animate(locationLabel, 17, 1200, 500);
    }

    /**
     * Only the info box and the map are animated out; the labels and bars stay.
     */
    public final void hideButtons() {
        GameScreen.animate(crosshairItem, 35, 0, 750);
        GameScreen.animate(accentLine, 33, 0, 500);
    }

    public final void release() {
        // The flag is cleared before the images are freed, so paint stops using them first.
        active = false;
        super.release();
        freeAnimations();
    }

	public final void layout2()
	{
		// The bars are not children, so they are placed after the base layout, at the left edge on
		// rows 0, 2 and 4.
		super.layout2();
		teamSprites[0].bounds.x = 0;
		teamSprites[0].bounds.y = row0Y;
		teamSprites[1].bounds.x = 0;
		teamSprites[1].bounds.y = row2Y;
		teamSprites[2].bounds.x = 0;
		teamSprites[2].bounds.y = row4Y;
	}
	
	/**
	 * Returns from + (to - from) * t / 65536 for t from 0 to 65536. With t = 32768, from = -56 and
	 * to = 4, the range is 60, the offset 30 and the result -26.
	 */
	public static final int interpolate(int t, int from, int to)
	{
		// t is a 16.16 fraction between from and to
		int range = to - from < 0 ? -(-(to - from) << 16) : to - from << 16;
		int offset = ((t ^ range) & 0x8000000) != 0
				? -(int) ((long) -t * range >> 16)
				: (int) ((long) t * range >> 16);
		return from + (offset < 0 ? -(-offset >> 16) : offset >> 16);
	}

	private void paintCrosshair(Graphics g)
	{
		int boxWidth = GameBase.scaleWidth(32);
		int boxHeight = GameBase.scaleWidth(24);
		// Each frame advances the glide by the speed factor, clamps it to 0..animSteps and turns
		// it into a 16.16 fraction for interpolate.
		animStep += GameApp2.speedFactor;
		animStep = animStep >= 0 ? animStep <= animSteps ? animStep : animSteps : 0;
		int progress = (int)(((long)animStep << 16) / animSteps);
		// The destination is the centre of the location's marker frame on the map.
		int destX = scaleX(mapPositions[getRouteIndex()][0]) + locationImage.regions[getRouteIndex()].width / 2;
		int destY = scaleY(mapPositions[getRouteIndex()][1]) + locationImage.regions[getRouteIndex()].height / 2;
		// The current point stays in targetX and targetY, so refreshLocation can start the next
		// glide from it.
		targetX = interpolate(progress, fromX, destX);
		targetY = interpolate(progress, fromY, destY);
		int crossX = bounds.x + accentLine.bounds.x + targetX;
		int crossY = bounds.y + accentLine.bounds.y + targetY;
		if(ImageSequence.clipDirty) {
			g.setClip(0, 0, GameBase.screenWidth * 2, GameBase.screenHeight * 2);
			ImageSequence.clipDirty = false;
		}
		// dark shadow offset by one pixel, then the bright crosshair
		g.setColor(getRouteIndex() <= GameSettings.progress[1] ? 0x007f00 : 0x7f0000);
		// The lines span the whole map sprite and cross at the crosshair point, with a box drawn
		// around it.
		g.drawLine(crossX + 1, bounds.y + accentLine.bounds.y, crossX + 1, bounds.y + accentLine.bounds.y + accentLine.bounds.height);
		g.drawLine(bounds.x + accentLine.bounds.x, crossY + 1, bounds.x + accentLine.bounds.x + accentLine.bounds.width, crossY + 1);
		g.drawRect((crossX + 1) - boxWidth / 2, (crossY + 1) - boxHeight / 2, boxWidth, boxHeight);
		g.setColor(getRouteIndex() <= GameSettings.progress[1] ? 0xff00 : 0xff0000);
		g.drawLine(crossX, bounds.y + accentLine.bounds.y, crossX, bounds.y + accentLine.bounds.y + accentLine.bounds.height);
		g.drawLine(bounds.x + accentLine.bounds.x, crossY, bounds.x + accentLine.bounds.x + accentLine.bounds.width, crossY);
		g.drawRect(crossX - boxWidth / 2, crossY - boxHeight / 2, boxWidth, boxHeight);
	}

	/**
	 * The timer climbs from -blinkPeriod and the marker shows only above blinkOnTime: with 50 and
	 * 200 it is hidden from -200 to 50, shown from 50 to 200, then reset to -200.
	 */
	private void paintTeamMarker(Graphics g)
	{
		blinkTimer += GameApp2.deltaTime;
		if(blinkTimer > blinkOnTime && locationImage != null)
			locationImage.draw(g, getRouteIndex(), (bounds.x + accentLine.bounds.x) + scaleX(mapPositions[getRouteIndex()][0]), (bounds.y + accentLine.bounds.y) + scaleY(mapPositions[getRouteIndex()][1]));
		if(blinkTimer > blinkPeriod)
			blinkTimer = -blinkPeriod;
	}

    public final void paint(Graphics graphics) {
        if (!active) {
            return;
        }
        teamSprites[0].paint(graphics);
        teamSprites[1].paint(graphics);
        // Bar frame 2 when locked, 1 once the pitch is chosen, otherwise 0.
        teamSprites[2].frame = getRouteIndex() > GameSettings.progress[1] ? 2 : (pitchChosen ? 1 : 0);
        teamSprites[2].paint(graphics);
        // Children are drawn over the bars, then the marker, then the crosshair on top.
        super.paint(graphics);
        paintTeamMarker(graphics);
        paintCrosshair(graphics);
        if (GameSettings.gameMode != 1) {
            // Flips the arrow frame every 200 time units; adding 200 back instead of resetting
            // keeps the leftover time.
            blinkCounter -= GameApp2.deltaTime;
            if (blinkCounter < 0) {
                blinkCounter += 200;
                arrowFrame = 1 - arrowFrame;
            }
            // The arrows sit 2 pixels outside each side of the location label, centred on it
            // vertically.
            GameSettings.leftArrow.draw(graphics, arrowFrame,
                locationLabel.bounds.x - GameSettings.leftArrow.regions[0].width - 2,
                locationLabel.bounds.y + locationLabel.bounds.height / 2 - GameSettings.leftArrow.regions[0].height / 2);
            GameSettings.rightArrow.draw(graphics, arrowFrame,
                (locationLabel.bounds.x + locationLabel.bounds.width) + 2,
                locationLabel.bounds.y + locationLabel.bounds.height / 2 - GameSettings.rightArrow.regions[0].height / 2);
        }
    }

    public final void selectLocation(int location) {
        pendingLocation = location;
        // The timer delay is 1000 for location 0 and 3500 for any other.
        GameScreen.addTimer(6, pendingLocation == 0 ? 1000 : 3500);
    }

    public final void applySelection() {
        if (locationIndex != pendingLocation) {
            // The old location's marker centre becomes the glide point before the index changes,
            // so refreshLocation starts the glide there.
            targetX = scaleX(mapPositions[getRouteIndex()][0]) + locationImage.regions[getRouteIndex()].width / 2;
            targetY = scaleY(mapPositions[getRouteIndex()][1]) + locationImage.regions[getRouteIndex()].height / 2;
            locationIndex = pendingLocation;
            refreshLocation();
        }
        // Timer 7 is scheduled whether or not the location changed.
        GameScreen.addTimer(7, 1500);
    }

    public final void startMatch() {
        // Locked locations cannot be started, except under network role 2.
        if (getRouteIndex() > GameSettings.progress[1] && GameSettings.networkRole != 2) {
            return;
        }
        pitchChosen = true;
        // Any network role hands the choice to VersusScreen instead of opening the match screen.
        if (GameSettings.networkRole != 0) {
            VersusScreen.selectedIndex = 0;
            VersusScreen.confirmSelection();
            return;
        }
        if (GameSettings.gameMode == 1) {
            GameSettings.matchScreen.setLocation(GameSettings.locationFor(locationIndex));
        }
        GameApp.screenManager.show(GameSettings.matchScreen);
    }

    private void refreshLocation() {
        // Wraps the index into 0..4, so -1 becomes 4 and 5 becomes 0.
        while (locationIndex < 0) {
            locationIndex += locationNames.length - 1 - 0 + 1;
        }
        while (locationIndex > locationNames.length - 1) {
            locationIndex -= locationNames.length - 1 - 0 + 1;
        }
        locationLabel.setText(locationNames[getRouteIndex()]);
        fromX = targetX;
        fromY = targetY;
        animStep = 0;
        layout2();
    }

    public final boolean handleEvent(int keys, int keyCode) {
        // Input changes nothing in the tour or under network role 2, but the event is still
        // reported as handled.
        if (GameSettings.gameMode == 1 || GameSettings.networkRole == 2) {
            return true;
        }
        if ((keys & 2) != 0) {
            locationIndex--;
        }
        if ((keys & 4) != 0) {
            locationIndex++;
        }
        // Either direction refreshes; pressing both leaves the index unchanged but still restarts
        // the glide.
        if ((keys & 6) != 0) {
            refreshLocation();
        }
        if ((keys & 0x210) != 0) {
            startMatch();
        }
        return true;
    }
}
