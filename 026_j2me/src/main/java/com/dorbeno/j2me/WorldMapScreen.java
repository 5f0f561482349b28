/*
 * Runs the location-selection screen shown before a match: a world map with an animated crosshair
 * over the chosen region, a panel previewing that region's pitch or a locked image, and blinking
 * arrows for cycling regions. The static selectedIndex is the shared state, and getLocation turns
 * it into a region index according to CricketGame2.gameMode; labels, pitch tables and lock checks
 * all go through that result. Key presses or the timed showPrompt path change the index,
 * applySelection wraps it and restarts the slide animation, and drawFrame advances that animation
 * on each frame. onEnter loads the two anim banks and onExit releases them, and drawing happens
 * only while the active flag set between those two calls is true.
 */
package com.dorbeno.j2me;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Graphics;

public final class WorldMapScreen extends Screen {
    // Region selection ----------------------------------------------
    public Sprite mapSprite;
    public Sprite[] teamSprites;
    public Label titleLabel;
    public Label subtitleLabel;
    public Label locationLabel;
    public MenuEntry pitchPicker;

    // Static resources
    public static Sprite2 locationImage; // worldmap.is:location
    public static Sprite2 previewImage;
    public static Sprite2 lockedImage;
    public static Sprite2 mapImage; // worldmap.is:map
    public static AnimBank worldMapAnim;
    public static AnimBank arenasAnim;
    /**
     * Static, so the choice survives leaving and re-entering the screen; it is a position in the
     * current mode's ordering, not a region index, until passed through getLocation.
     */
    public static int selectedIndex = 0;
    public boolean selectionMade = false;
    /**
     * Set at the end of onEnter and cleared first in onExit, so drawFrame never touches anim banks
     * that are not loaded.
     */
    private static boolean active = false;

    // Lookup tables
    public static final int[][] locationOrder = {
            { 0, 1, 2 },
            { 3, 0, 2, 1 },
            { 4, 3, 1, 2, 0 }
    };
    /**
     * regionNames, regionCodes, pitchTypes and pitchPositions are all indexed by region (the
     * result of getLocation), so all must keep five entries in the same order.
     */
    public static final String[] regionNames = { "ENGLAND", "INDIA", "S.AFRICA", "W.INDIES", "AUSTRALIA" };
    public static final String[] regionCodes = { "EN", "IN", "SA", "WI", "OZ" };
    public static final String[][] pitchTypes = {
            { "SOFT,", "SMOOTH" },
            { "HARD,", "BUMPY" },
            { "DRY,", "FAST" },
            { "VERY SOFT,", "ERATTIC" },
            { "VERY HARD,", "SMOOTH" }
    };
    public static final String[] tourNames = { "QUICK MATCH", "WORLD TOUR", "PRACTICE" };

    // Map positions per region
    public static final int[][] pitchPositions = {
            { 70, 19 },
            { 109, 32 },
            { 81, 55 },
            { 27, 35 },
            { 137, 53 }
    };

    /**
     * Holds the reference map size only until the constructor replaces each with the 16.16 ratio
     * of image size to this size.
     */
    public static int scaleX = 176;
    public static int scaleY = 74;

    /**
     * Vertical layout of the five rows: title bar, gap, subtitle bar, map, location bar.
     */
    public int row1Y;
    public int row2Y;
    public int row3Y;
    public int row4Y;
    public int row5Y;

    // Animation state
    public int startX = 0;
    public int startY = 0;
    public int currentX = 0;
    public int currentY = 0;
    public int progress = 0;
    /**
     * progress climbs from 0 to this limit as the cursor and preview slide; dividing by it gives
     * the 16.16 fraction fed to lerp.
     */
    public int progressMax = 21845;
    public int animTimer = 0;
    public int animShowAt = 50;
    /**
     * drawBall counts animTimer up, shows the marker above animShowAt and snaps back to
     * -animResetAt, so it is hidden for 250 and shown for 150 units of FrameTimer.elapsed per
     * cycle.
     */
    public int animResetAt = 200;
    private int blinkPhase = 0;
    private int blinkTimer = 200;

    // Pending selection
    public int pendingIndex = 0;

    // -----------------------------------------------------------------------
    // Static methods (location lookup, fixed-point conversions)
    // -----------------------------------------------------------------------

    public static final int getLocation() {
        // Cup mode: selectedIndex counts matches within the current cup.
        if (CricketGame2.gameMode == 1) {
            // Order table of the current cup
            return locationOrder[CricketGame2.cupIndex][selectedIndex];
        }
        if (CricketGame2.gameMode == 3) {
            // Index runs across all order tables in turn
            int idx = selectedIndex;
            int row = 0;
            // Example: selectedIndex 5 skips row 0 (length 3) leaving 2, which fits row 1, so the
            // result is locationOrder[1][2] = 2.
            while (idx >= locationOrder[row].length) {
                idx -= locationOrder[row].length;
                row++;
            }
            return locationOrder[row][idx];
        }
        // Other modes: index maps directly
        return selectedIndex;
    }

    /**
     * Returns the region after the current one; in cup mode, stepping past a cup's last match
     * moves to the first match of the next cup, and after cup 2 back to cup 0, e.g. cup 0, index 2
     * gives locationOrder[1][0] = 3.
     */
    public static final int nextLocation() {
        if (CricketGame2.gameMode == 1) {
            int region = selectedIndex + 1;
            int cupLoc = CricketGame2.cupIndex;
            if (region >= locationOrder[CricketGame2.cupIndex].length) {
                region = 0;
                cupLoc++;
                if (cupLoc > 2) {
                    cupLoc = 0;
                }
            }
            return locationOrder[cupLoc][region];
        }
        return selectedIndex + 1;
    }

    /**
     * Turns the integer into 16.16, multiplies by the 16.16 factor scaleX, and truncates back
     * toward zero by working on magnitudes; with a 352-pixel-wide map scaleX is 131072, so 70
     * becomes 140.
     */
    private static int scaleByX(int value) {
        int r = (value < 0) ? -(-value << 16) : (value << 16);
        int y = scaleX;
        if (((r ^ y) & 0x8000000) != 0) {
            r = -(int) ((long) -r * (long) y >> 16);
        } else {
            r = (int) ((long) r * (long) y >> 16);
        }
        return (r < 0) ? -(-r >> 16) : (r >> 16);
    }

    /**
     * Same fixed-point scaling as scaleByX, using the vertical factor.
     */
    private static int scaleByY(int value) {
        int r = (value < 0) ? -(-value << 16) : (value << 16);
        int y = scaleY;
        if (((r ^ y) & 0x8000000) != 0) {
            r = -(int) ((long) -r * (long) y >> 16);
        } else {
            r = (int) ((long) r * (long) y >> 16);
        }
        return (r < 0) ? -(-r >> 16) : (r >> 16);
    }

    // -----------------------------------------------------------------------
    // Constructor — screen type 2
    // -----------------------------------------------------------------------

    public WorldMapScreen() {
        // Map anim bank first: the scale factors and row layout below read the map image's frame
        // size.
        super(2);

        // Load anim banks and cache sprite references
        worldMapAnim = new AnimBank("/worldmap.is.anim", false, false);
        mapImage = worldMapAnim.find("map");
        locationImage = worldMapAnim.find("location");

        // Fixed-point scale from map coordinates to the map image size
        scaleX = (mapImage.frames[0].width << 16) / scaleX;
        scaleY = (mapImage.frames[0].height << 16) / scaleY;

        arenasAnim = new AnimBank("/arenas.is.anim", false, false);

        previewImage = arenasAnim.find("preview");
        lockedImage = arenasAnim.find("locked");

        mapSprite = new Sprite(mapImage, 0);

        titleLabel = new Label(GameScene.titleFont, "WORLD MAP");
        subtitleLabel = new Label(GameScene.smallFont, "SELECT LOCATION");
        locationLabel = new Label(GameScene.titleFont, "ENGLAND");

        // Three menu-bar strips behind the title, subtitle and location rows; updatePositions pins
        // them to the left edge, and drawFrame rewrites the third one's frame on every draw.
        teamSprites = new Sprite[3];
        teamSprites[0] = new Sprite(CricketGame2.menuBar, 3);
        teamSprites[1] = new Sprite(CricketGame2.menuBar, 0);
        teamSprites[2] = new Sprite(CricketGame2.menuBar, 0);

        final int menuH = CricketGame2.menuBar.frames[0].height;
        row1Y = 2;
        row2Y = menuH + 4;
        // The gap between the first bar and the subtitle row is 6 units converted by
        // GameView.toScreenY.
        row3Y = row2Y + GameView.toScreenY(6);
        row4Y = row3Y + menuH;
        row5Y = row4Y + mapImage.frames[0].height;

        final int pickerWidth = GameView.toScreenX(56);
        final int pickerHeight = GameView.toScreenY(44);
        // Panel below the map: the pitch preview on the left, and on the right a column of three
        // text lines separated by a divider at splitX.
        pitchPicker = new MenuEntry() {
            private final int pickerH;
            private final int pickerW;
            public int barPad;
            public int edgePad;
            public int lineH;
            public int splitX;
            {
                pickerH = pickerHeight;
                pickerW = pickerWidth;
                barPad = GameView.toScreenX(4);
                edgePad = GameView.toScreenX(2);
                lineH = GameScene.smallFont.lineHeight();
                lineH += 2;
            }

            @Override
            public void layout() {
                int minBodyH = lineH * 3;
                // Height is whichever is larger, the preview plus a pad above and below or three
                // text lines; e.g. with pickerH 44, edgePad 2 and lineH 10 it is 48 rather than
                // 30.
                bounds.height = (pickerH + edgePad * 2 > minBodyH) ? (pickerH + edgePad * 2) : minBodyH;
                splitX = pickerW + barPad * 2;
            }

            @Override
            public void paint(Graphics g) {
                if (Sprite2.clipDirty) {
                    g.setClip(0, 0, GameView.screenWidth * 2, GameView.screenHeight * 2);
                    Sprite2.clipDirty = false;
                }
                g.setColor(0x3D5B39);
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                g.setColor(0x1D2806);
                g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
                g.drawLine(bounds.x + splitX, bounds.y, bounds.x + splitX, bounds.y + bounds.height);
                g.drawLine(bounds.x + splitX, bounds.y + lineH, bounds.x + bounds.width, bounds.y + lineH);
                // Preview animation: slide in from the left edge
                int cursorX;
                // Shares progress with drawCursor, so the preview slides in from beyond the left
                // screen edge while the map cursor moves, and rests at barPad once the slide
                // finishes.
                if (progress < progressMax) {
                    int t = (int) (((long) progress << 16) / progressMax);
                    cursorX = lerp(t, -pickerW, bounds.x + barPad);
                } else {
                    cursorX = bounds.x + barPad;
                }
                // Preview of the selected pitch, or the locked image
                if (previewImage != null) {
                    int loc = getLocation();
                    // A region counts as unlocked when its index is at most
                    // CricketGame2.opponentScores[1]; the text column below uses the same test.
                    if (loc <= CricketGame2.opponentScores[1]) {
                        Renderer.drawImage(g, previewImage, loc,
                                cursorX, bounds.y + edgePad, null);
                    } else {
                        Renderer.drawImage(g, lockedImage, loc - 1,
                                cursorX, bounds.y + edgePad, null);
                    }
                }
                // Pitch info text
                if (getLocation() <= CricketGame2.opponentScores[1]) {
                    GameScene.smallFont.drawString(g, "PITCH", bounds.x + splitX + 2, bounds.y + 2, bounds);
                    GameScene.smallFont.drawString(g, pitchTypes[getLocation()][0], bounds.x + splitX + 2,
                            bounds.y + 1 + lineH, bounds);
                    GameScene.smallFont.drawString(g, pitchTypes[getLocation()][1], bounds.x + splitX + 2,
                            bounds.y + lineH * 2, bounds);
                } else {
                    GameScene.smallFont.drawString(g, "LOCKED!", bounds.x + splitX + 2, bounds.y + 2, bounds);
                    GameScene.smallFont.drawString(g, "SELECT", bounds.x + splitX + 2, bounds.y + 1 + lineH, bounds);
                    GameScene.smallFont.drawString(g, "ANOTHER", bounds.x + splitX + 2, bounds.y + lineH * 2, bounds);
                }
            }
        };
        // Run once here so bounds.height and splitX are set before the panel is first placed or
        // painted.
        pitchPicker.layout();

        // Each element is placed at the middle of its row; the map uses half its own height
        // instead of half a bar.
        placeAt(titleLabel, row1Y + menuH / 2 - 1);
        placeAt(subtitleLabel, row3Y + menuH / 2 - 1);
        placeAt(mapSprite, row4Y + mapImage.frames[0].height / 2);
        placeAt(locationLabel, row5Y + menuH / 2 - 1);
        updatePositions();
    }

    // -----------------------------------------------------------------------
    // Asset load/release
    // -----------------------------------------------------------------------

    private static void releaseAssets() {
        // Exceptions are printed and swallowed so a failed release does not stop the screen from
        // exiting.
        try {
            worldMapAnim.release();
            arenasAnim.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadAssets() {
        // As in releaseAssets, a load failure is only printed and onEnter carries on.
        try {
            worldMapAnim.load();
            arenasAnim.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEnter() {
        // The world map banks are loaded on entry and released again in onExit, so the two calls
        // must stay paired.
        loadAssets();
        selectionMade = false;
        // Clamps a stale index left by another mode, since regionNames has only 5 entries and a
        // cup's order table 3, 4 or 5.
        if (selectedIndex < 0 || selectedIndex > (CricketGame2.gameMode == 1
                ? locationOrder[CricketGame2.cupIndex].length - 1 : 4)) {
            selectedIndex = 0;
        }
        titleLabel.setText(CricketGame2.gameMode == 1
                ? CricketGame2.cupNames[CricketGame2.cupIndex]
                : ((CricketGame2.outcome != 0) ? "MULTIPLAYER"
                        : tourNames[CricketGame2.gameMode]));
        locationLabel.setText(regionNames[getLocation()]);
        subtitleLabel
                .setText(CricketGame2.gameMode == 1 ? "NEXT MATCH LOCATION"
                        : ((CricketGame2.outcome == 2) ? "WAITING FOR LOCATION"
                                : "SELECT A LOCATION"));
        updatePositions();
        super.onEnter();
        active = true;
    }

    @Override
    public void layoutShown() {
        GameScene.addSlideEffect(teamSprites[0], 16, 0, 300);
        GameScene.addSlideEffect(titleLabel, 18, 700, 300);
        GameScene.addSlideEffect(teamSprites[1], 16, 200, 300);
        GameScene.addSlideEffect(teamSprites[2], 16, 400, 300);
        GameScene.addSlideEffect(pitchPicker, 19, 1500, 750);
        GameScene.addSlideEffect(subtitleLabel, 16, 1200, 500);
        GameScene.addSlideEffect(mapSprite, 16, 700, 500);
        GameScene.addSlideEffect(locationLabel, 17, 1200, 500);
    }

    @Override
    public void layoutHidden() {
        // On hide, only the picker panel and the map get exit slides; the labels and bars get none
        // here.
        GameScene.addSlideEffect(pitchPicker, 35, 0, 750);
        GameScene.addSlideEffect(mapSprite, 33, 0, 500);
    }

    @Override
    public void onExit() {
        // Cleared before the banks are released so no frame is drawn from released images.
        active = false;
        super.onExit();
        releaseAssets();
    }

    @Override
    public void updatePositions() {
        // The base positions run first; the bar strips are then forced to x = 0 at rows 1, 3 and
        // 5.
        super.updatePositions();
        teamSprites[0].bounds.x = 0;
        teamSprites[0].bounds.y = row1Y;
        teamSprites[1].bounds.x = 0;
        teamSprites[1].bounds.y = row3Y;
        teamSprites[2].bounds.x = 0;
        teamSprites[2].bounds.y = row5Y;
    }

    /**
     * Returns min + (max - min) * t, where t is a 16.16 fraction from 0 to 65536, truncated toward
     * zero; e.g. t 32768, min -56, max 4 gives -56 + 30 = -26.
     */
    public static final int lerp(int t, int min, int max) {
        int r = (max - min < 0) ? -(-(max - min) << 16) : (max - min << 16);
        if (((t ^ r) & 0x8000000) != 0) {
            r = -(int) ((long) -t * (long) r >> 16);
        } else {
            r = (int) ((long) t * (long) r >> 16);
        }
        return min + ((r < 0) ? -(-r >> 16) : (r >> 16));
    }

    private void drawCursor(Graphics g) {
        final int markerW = GameView.toScreenX(32);
        final int markerH = GameView.toScreenX(24);
        int step = FrameTimer.scaledElapsed;
        // Adds this frame's scaled elapsed time to progress, clamped so it stays within 0 to
        // progressMax.
        progress += (progress + step < 0) ? -progress
                : (((progress + step > progressMax) ? (progressMax - progress)
                        : step));
        int t = (int) (((long) progress << 16) / progressMax);
        // The target is the centre of the region's marker frame: its scaled top-left corner plus
        // half the frame size.
        int targetX = scaleByX(pitchPositions[getLocation()][0])
                + locationImage.frames[getLocation()].width / 2;
        int targetY = scaleByY(pitchPositions[getLocation()][1])
                + locationImage.frames[getLocation()].height / 2;
        currentX = lerp(t, startX, targetX);
        currentY = lerp(t, startY, targetY);
        int absX = bounds.x + mapSprite.bounds.x + currentX;
        int absY = bounds.y + mapSprite.bounds.y + currentY;
        if (Sprite2.clipDirty) {
            g.setClip(0, 0, GameView.screenWidth * 2,
                    GameView.screenHeight * 2);
            Sprite2.clipDirty = false;
        }
        {
            // A darker copy one pixel down and right is drawn first as a shadow, then the bright
            // crosshair over it; green means unlocked and red locked.
            int rx = absX + 1;
            int ry = absY + 1;
            int col = (getLocation() <= CricketGame2.opponentScores[1])
                    ? 0x7F00 : 0x7F0000;
            g.setColor(col);
            // The crosshair lines span the full width and height of the map sprite, with a box
            // drawn around the crossing point.
            g.drawLine(rx, bounds.y + mapSprite.bounds.y, rx, bounds.y + mapSprite.bounds.y + mapSprite.bounds.height);
            g.drawLine(bounds.x + mapSprite.bounds.x, ry, bounds.x + mapSprite.bounds.x + mapSprite.bounds.width, ry);
            g.drawRect(rx - markerW / 2, ry - markerH / 2, markerW, markerH);
        }
        {
            int rx = absX;
            int ry = absY;
            int col = (getLocation() <= CricketGame2.opponentScores[1])
                    ? 0xFF00 : 0xFF0000;
            g.setColor(col);
            g.drawLine(rx, bounds.y + mapSprite.bounds.y, rx, bounds.y + mapSprite.bounds.y + mapSprite.bounds.height);
            g.drawLine(bounds.x + mapSprite.bounds.x, ry, bounds.x + mapSprite.bounds.x + mapSprite.bounds.width, ry);
            g.drawRect(rx - markerW / 2, ry - markerH / 2, markerW, markerH);
        }
    }

    private void drawBall(Graphics g) {
        animTimer += FrameTimer.elapsed;
        if (animTimer > animShowAt && locationImage != null) {
            // Draws the region's own frame of the location image at its scaled corner, so the
            // marker blinks in step with animTimer.
            locationImage.draw(g, getLocation(),
                    bounds.x + mapSprite.bounds.x + scaleByX(pitchPositions[getLocation()][0]),
                    bounds.y + mapSprite.bounds.y + scaleByY(pitchPositions[getLocation()][1]));
        }
        if (animTimer > animResetAt) {
            animTimer = -animResetAt;
        }
    }

    @Override
    public void drawFrame(Graphics g) {
        if (!active) {
            return;
        }
        teamSprites[0].paint(g);
        teamSprites[1].paint(g);
        // The location bar shows frame 2 for a locked region, otherwise 1 after confirmSelection
        // has run and 0 before.
        teamSprites[2].frame = getLocation() > CricketGame2.opponentScores[1] ? 2
                : ((selectionMade) ? 1 : 0);
        teamSprites[2].paint(g);
        super.drawFrame(g);
        drawBall(g);
        drawCursor(g);
        // Arrows appear only outside cup mode, matching onKey, which ignores input in mode 1.
        if (CricketGame2.gameMode != 1) {
            blinkTimer -= FrameTimer.elapsed;
            if (blinkTimer < 0) {
                // Adding 200 rather than resetting keeps the overshoot, so the blink period stays
                // steady when frame times vary.
                blinkTimer += 200;
                blinkPhase = 1 - blinkPhase;
            }
            // left arrow
            CricketGame2.leftArrow.draw(g, blinkPhase,
                    locationLabel.bounds.x - CricketGame2.leftArrow.frames[0].width - 2,
                    locationLabel.bounds.y + locationLabel.bounds.height / 2
                            - CricketGame2.leftArrow.frames[0].height / 2);
            // right arrow
            CricketGame2.rightArrow.draw(g, blinkPhase,
                    locationLabel.bounds.x + locationLabel.bounds.width + 2,
                    locationLabel.bounds.y + locationLabel.bounds.height / 2
                            - CricketGame2.rightArrow.frames[0].height / 2);
        }
    }

    public final void setPendingIndex(int value) {
        pendingIndex = value;
        // Schedules scene timer 6, waiting 1000 for index 0 and 3500 for any other index.
        GameScene.addTimer(6, pendingIndex == 0 ? 1000 : 3500);
    }

    /**
     * Moves to pendingIndex without key input and schedules timer 7 after 1500.
     */
    public final void showPrompt() {
        if (selectedIndex != pendingIndex) {
            // Start the cursor from the current location's marker
            currentX = scaleByX(pitchPositions[getLocation()][0])
                    + locationImage.frames[getLocation()].width / 2;
            currentY = scaleByY(pitchPositions[getLocation()][1])
                    + locationImage.frames[getLocation()].height / 2;
            selectedIndex = pendingIndex;
            applySelection();
        }
        GameScene.addTimer(7, 1500);
    }

    public final void confirmSelection() {
        // Locked regions are refused, except when CricketGame2.outcome is 2, where the location is
        // not picked on this screen.
        if (getLocation() > CricketGame2.opponentScores[1]
                && CricketGame2.outcome != 2) {
            return; // locked location
        }
        selectionMade = true;
        // With a non-zero outcome the level starts directly and the opponent screen is skipped.
        if (CricketGame2.outcome != 0) {
            LevelData.state = 0;
            LevelData.begin();
            return;
        }
        if (CricketGame2.gameMode == 1) {
            // Cup mode picks the opponent from selectedIndex, the match position within the cup,
            // rather than from the region index.
            CricketGame2.opponentScreen.setOpponent(CricketGame2.opponentIndexFor(selectedIndex));
        }
        GameApp.menuScreen.showScreen(CricketGame2.opponentScreen);
    }

    private void applySelection() {
        // Wraps the index into 0 to 4, the range of regionNames; e.g. -1 becomes 4 and 5 becomes
        // 0.
        while (selectedIndex < 0) {
            selectedIndex += regionNames.length - 1 - 0 + 1;
        }
        while (selectedIndex > regionNames.length - 1) {
            selectedIndex -= regionNames.length - 1 - 0 + 1;
        }
        locationLabel.setText(regionNames[getLocation()]);
        // The cursor restarts from wherever it is drawn now, and clearing progress restarts both
        // the cursor slide and the preview slide.
        startX = currentX;
        startY = currentY;
        progress = 0;
        updatePositions();
    }

    @Override
    public final boolean onKey(int keyCode, int keyState) {
        // Input only works outside cup mode and when outcome is not 2; the key is consumed in
        // either case.
        if (CricketGame2.gameMode != 1 && CricketGame2.outcome != 2) {
            if ((keyCode & 2) != 0) {
                --selectedIndex;
            }
            if ((keyCode & 4) != 0) {
                ++selectedIndex;
            }
            // Mask 6 covers both step bits, so pressing both leaves the index unchanged but still
            // restarts the animation.
            if ((keyCode & 6) != 0) {
                applySelection();
            }
            // Mask 528 is bits 16 and 512; either one confirms.
            if ((keyCode & 528) != 0) {
                confirmSelection();
            }
            return true;
        }
        return true;
    }
}
