/*
 * Runs the world-map location picker: a title, a prompt, the map image with a moving cross-hair
 * cursor and blinking marker, a location-name label and a pitch-description panel are stacked
 * vertically over bar sprites. The static locationIndex is mapped through locationTeams in modes 1
 * and 3 to pick one of five locations. Any location above GameData.cupBest[1] is drawn locked and
 * cannot be started unless matchState is 2. Left and right keys step the index and restart the
 * cursor slide from where it is drawn, and in matchState 1 they also send the choice through
 * GameData.sendValue. In mode 1 and matchState 2 keys are ignored, and applyPendingLocation
 * changes the index instead. paint draws nothing until refresh sets active, and release stops
 * painting before unloading the animation sets.
 */
package unnamed;

import com.dorbeno.j2me.*;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class LocationSelectScreen extends LinearLayout {

    public FrameSprite mapWidget;
    public FrameSprite[] panels = new FrameSprite[3];
    public TextLabel titleLabel;
    public TextLabel locationLabel;
    public TextLabel teamLabel;
    public MapWidget pitchWidget;
    public static ImageSequence locationMarkers;
    public static ImageSequence previewAnim;
    public static ImageSequence lockedAnim;
    public static ImageSequence mapAnim;
    public static AnimationSet mapSet;
    public static AnimationSet arenaSet;
    public static int locationIndex = 0;
    public boolean confirmed = false;
    private static boolean active = false;
    /**
     * Three rows of location numbers, of lengths 3, 4 and 5; mode 1 uses row cupIndex, and mode 3
     * treats the rows as one list of 12.
     */
    public static final int[][] locationTeams = {
            { 0, 1, 2 },
            { 3, 0, 2, 1 },
            { 4, 3, 1, 2, 0 } };
    /**
     * The name, code and pitch arrays are all indexed by location 0 to 4.
     */
    public static final String[] locationNames = { "ENGLAND", "INDIA", "S.AFRICA", "W.INDIES", "AUSTRALIA" };
    public static final String[] locationCodes = { "EN", "IN", "SA", "WI", "OZ" };
    public static final String[][] pitchDescriptions = { { "SOFT,", "SMOOTH" }, { "HARD,", "BUMPY" }, { "DRY,", "FAST" }, { "VERY SOFT,", "ERATTIC" }, { "VERY HARD,", "SMOOTH" } };
    public static final String[] modeNames = { "QUICK MATCH", "WORLD TOUR", "PRACTICE" };
    /**
     * Pin positions in map design units, scaled to pixels by scaleByMapWidth and scaleByMapHeight.
     */
    public static final int[][] locationPins = { { 70, 19 }, { 109, 32 }, { 81, 55 }, { 27, 35 }, { 137, 53 } };
    /**
     * Start as the 176 by 74 design size of the map; the constructor replaces them with 16.16
     * ratios of the map image size to that size.
     */
    public static int mapScaleX = 176;
    public static int mapScaleY = 74;
    public int marginTop;
    public int labelY;
    public int panelTwoY;
    public int panelThreeY;
    public int panelFourY;
    public int panelFiveY;
    /**
     * cursorX and cursorY are where the current slide started; cursorDrawX and cursorDrawY are
     * where the cursor was last drawn.
     */
    public int cursorX = 0;
    public int cursorY = 0;
    public int cursorDrawX = 0;
    public int cursorDrawY = 0;
    /**
     * Slide progress, clamped to 0 to animDuration in drawCursor; reset to 0 by refreshLocation.
     */
    public int animTime = 0;
    public int animDuration = 21845;
    /**
     * Drives the marker blink in drawLocationIcon.
     */
    public int pulseTime = 0;
    public int pulseStart = 50;
    public int pulseEnd = 200;
    /**
     * blinkPhase toggles between 0 and 1 whenever blinkTimer drops below zero, choosing the arrow
     * image frame.
     */
    private int blinkPhase = 0;
    private int blinkTimer = 200;
    /**
     * Location stored by setPendingLocation and applied by applyPendingLocation.
     */
    public int pendingLocation = 0;

    /**
     * In mode 1 the stored index is a position within the current cup's row, so cupIndex 1 and
     * locationIndex 0 give locationTeams[1][0] = 3. Other modes besides 1 and 3 use the index
     * directly.
     */
    public final static int currentLocationIndex() {
        if (GameData.gameMode == 1) {
            return locationTeams[GameData.cupIndex][LocationSelectScreen.locationIndex];
        }
        if (GameData.gameMode == 3) {
            int index = LocationSelectScreen.locationIndex;
            int group = 0;
            // Walks the rows as one flattened list: index 5 skips row 0 (length 3), becoming 2 in
            // row 1 and giving locationTeams[1][2] = 2.
            for (; index >= locationTeams[group].length; index -= locationTeams[group].length, ++group);
            return locationTeams[group][index];
        }
        return LocationSelectScreen.locationIndex;
    }

    /**
     * In mode 1, stepping past the end of the cup's row wraps to the first entry of the next cup's
     * row, and cup 2 wraps to cup 0. For example, cupIndex 0 and locationIndex 2 give
     * locationTeams[1][0] = 3. Other modes return locationIndex + 1 with no wrap or mapping.
     */
    public final static int nextLocationIndex() {
        if (GameData.gameMode == 1) {
            int index = locationIndex + 1;
            int team = GameData.cupIndex;
            if (index >= locationTeams[GameData.cupIndex].length) {
                index = 0;
                if (++team > 2) {
                    team = 0;
                }
            }
            return locationTeams[team][index];
        }
        return locationIndex + 1;
    }

    // Converts a map x coordinate to pixels using the 16.16 fixed-point scale.
    private static int scaleByMapWidth(int mapX) {
        // Multiplies the map x by the 16.16 mapScaleX and truncates toward zero; with mapScaleX
        // 0x20000, pin x 70 becomes 140 pixels.
        int fixed;
        int scaled;
        if ((scaled = (((fixed = mapX < 0 ? -(-mapX << 16) : mapX << 16) ^ mapScaleX) & 134217728) != 0
                ? -(int) ((long) -fixed * mapScaleX >> 16)
                : (int) ((long) fixed * mapScaleX >> 16)) < 0) {
            return -(-scaled >> 16);
        }
        return scaled >> 16;
    }

    // Converts a map y coordinate to pixels using the 16.16 fixed-point scale.
    private static int scaleByMapHeight(int mapY) {
        // Same conversion for y, using mapScaleY.
        int fixed;
        int scaled;
        if ((scaled = (((fixed = mapY < 0 ? -(-mapY << 16) : mapY << 16) ^ mapScaleY) & 134217728) != 0
                ? -(int) ((long) -fixed * mapScaleY >> 16)
                : (int) ((long) fixed * mapScaleY >> 16)) < 0) {
            return -(-scaled >> 16);
        }
        return scaled >> 16;
    }

    public LocationSelectScreen() {
        super(2);
        mapSet = new AnimationSet("/worldmap.is.anim", true, false);
        mapAnim = mapSet.getSequence("map");
        locationMarkers = mapSet.getSequence("location");
        // A 176-pixel-wide map image gives mapScaleX 0x10000, so pins land at their listed x; a
        // 352-pixel one gives 0x20000.
        mapScaleX = (mapAnim.regions[0].width << 16) / mapScaleX;
        mapScaleY = (mapAnim.regions[0].height << 16) / mapScaleY;
        arenaSet = new AnimationSet("/arenas.is.anim", true, false);
        previewAnim = arenaSet.getSequence("preview");
        lockedAnim = arenaSet.getSequence("locked");
        mapWidget = new FrameSprite(mapAnim, 0);
        titleLabel = new TextLabel(Canvas2.titleFont, "WORLD MAP");
        locationLabel = new TextLabel(Canvas2.bodyFont, "SELECT LOCATION");
        teamLabel = new TextLabel(Canvas2.titleFont, "ENGLAND");
        panels[0] = new FrameSprite(GameData.barImage, 3);
        panels[1] = new FrameSprite(GameData.barImage, 0);
        panels[2] = new FrameSprite(GameData.barImage, 0);
        int panelHeight = GameData.barImage.regions[0].height;
        // Vertical bands, top to bottom: title bar from marginTop, prompt bar from panelTwoY, map
        // from panelThreeY, name bar from panelFourY and pitch widget from panelFiveY. With a
        // 16-pixel bar and scale 1.0, labelY is 20, panelTwoY 26 and panelThreeY 42.
        this.marginTop = 2;
        this.labelY = 4 + panelHeight;
        this.panelTwoY = this.labelY + GameScreenBase.toScreenY(6);
        this.panelThreeY = this.panelTwoY + panelHeight;
        this.panelFourY = this.panelThreeY + mapAnim.regions[0].height;
        this.panelFiveY = this.panelFourY + panelHeight;
        final int pitchX = GameScreenBase.toScreenX(56);
        final int pitchHeight = GameScreenBase.toScreenY(44);
        // Pitch panel: a pointer image on the left and three text lines right of a divider at
        // labelX. The text describes the current location or says it is locked. It reads the outer
        // screen's animTime so the pointer slides in with the cursor.
        this.pitchWidget = new MapWidget() {

            public int pointerInset = GameScreenBase.toScreenX(4);
            public int pad = GameScreenBase.toScreenX(2);
            public int lineHeight = Canvas2.bodyFont.getLineHeight() + 2;
            public int labelX;
            private final int minHeight = pitchHeight;
            private final int baseX = pitchX;
            private final LocationSelectScreen owner = LocationSelectScreen.this;

            public final void layout() {
                // Height is the larger of the image area plus padding and three text lines; with
                // pitchHeight 44, pad 2 and lineHeight 12 that is max(48, 36) = 48.
                bounds.height = minHeight + 2 * pad > lineHeight * 3 ? minHeight + 2 * pad : lineHeight * 3;
                labelX = baseX + 2 * pointerInset;
            }

            private void drawPointer(Graphics graphics, int index, int x) {
                if (LocationSelectScreen.previewAnim != null) {
                    // Unlocked locations use the preview frame of the same index; locked ones use
                    // locked frame index - 1.
                    if (index <= GameData.cupBest[1]) {
                        LocationSelectScreen.previewAnim.draw(graphics, index, x, bounds.y + pad);
                    } else {
                        LocationSelectScreen.lockedAnim.draw(graphics, index - 1, x, bounds.y + pad);
                    }
                }
            }

            public final void paint(Graphics graphics) {
                // Resets the clip to twice the screen size when ImageSequence.clipDirty is set,
                // then clears the flag, so an earlier clip does not cut this drawing.
                if (ImageSequence.clipDirty) {
                    graphics.setClip(0, 0, GameScreenBase.screenWidth * 2, GameScreenBase.screenHeight * 2);
                    ImageSequence.clipDirty = false;
                }
                graphics.setColor(4021049);
                graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                graphics.setColor(1910790);
                graphics.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
                // A vertical divider at labelX and a rule under the first text line.
                graphics.drawLine(bounds.x + labelX, bounds.y, bounds.x + labelX, bounds.y + bounds.height);
                graphics.drawLine(bounds.x + labelX, bounds.y + lineHeight, bounds.x + bounds.width, bounds.y + lineHeight);
                // While the cursor slide runs, the pointer moves from x -baseX to its resting x by
                // the same fraction as the cursor.
                if (owner.animTime < owner.animDuration) {
                    int pointerX = LocationSelectScreen.moveToward((int) (((long) owner.animTime << 16) / owner.animDuration), -baseX, bounds.x + pointerInset);
                    drawPointer(graphics, LocationSelectScreen.currentLocationIndex(), pointerX);
                } else {
                    drawPointer(graphics, LocationSelectScreen.currentLocationIndex(), bounds.x + pointerInset);
                }
                // Both the text and the pointer image depend on comparing the current location
                // with GameData.cupBest[1]; above it the panel reads LOCKED! SELECT ANOTHER.
                if (LocationSelectScreen.currentLocationIndex() <= GameData.cupBest[1]) {
                    Canvas2.bodyFont.drawText(graphics, "PITCH", labelX + 2, bounds.y + 2, bounds);
                    Canvas2.bodyFont.drawText(graphics, LocationSelectScreen.pitchDescriptions[LocationSelectScreen.currentLocationIndex()][0], labelX + 2, bounds.y + 1 + lineHeight, bounds);
                    Canvas2.bodyFont.drawText(graphics, LocationSelectScreen.pitchDescriptions[LocationSelectScreen.currentLocationIndex()][1], labelX + 2, bounds.y + lineHeight * 2, bounds);
                } else {
                    Canvas2.bodyFont.drawText(graphics, "LOCKED!", labelX + 2, bounds.y + 2, bounds);
                    Canvas2.bodyFont.drawText(graphics, "SELECT", labelX + 2, bounds.y + 1 + lineHeight, bounds);
                    Canvas2.bodyFont.drawText(graphics, "ANOTHER", labelX + 2, bounds.y + lineHeight * 2, bounds);
                }
            }

        };
        // layout must run before addChild because the pitch widget's position uses bounds.height,
        // which layout sets.
        pitchWidget.layout();
        // Each child's second argument is its band's top plus half the band's height, the middle
        // of the band.
        addChild(titleLabel, this.marginTop + panelHeight / 2 + 0);
        addChild(locationLabel, this.panelTwoY + panelHeight / 2 + 0);
        addChild(mapWidget, this.panelThreeY + mapAnim.regions[0].height / 2);
        addChild(teamLabel, this.panelFourY + panelHeight / 2 + 0);
        addChild(pitchWidget, this.panelFiveY + pitchWidget.bounds.height / 2);
        layout2();
    }

    /**
     * Reload and unload failures are printed and swallowed, so refresh and release carry on.
     */
    private static void loadAnims() {
        try {
            mapSet.reloadAll();
            arenaSet.reloadAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void unloadAnims() {
        try {
            mapSet.unloadAll();
            arenaSet.unloadAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void refresh() {
        loadAnims();
        confirmed = false;
        // Reset a stored index that falls outside the five named locations, or in mode 1 outside
        // the cup's row (an index left by another mode's map).
        if (locationIndex < 0 || locationIndex > (GameData.gameMode == 1 ? locationTeams[GameData.cupIndex].length - 1 : 4)) {
            locationIndex = 0;
        }
        // In matchState 1 the starting index is sent at once as value 0 and storage flushed, the
        // same message handleEvent sends on each move.
        if (GameData.matchState == 1) {
            GameData.sendValue(0, locationIndex);
            Storage.flush();
        }
        // Mode 1 titles the screen with the cup name, any nonzero matchState with MULTIPLAYER, and
        // otherwise with the mode name.
        if (GameData.gameMode == 1) {
            titleLabel.setText(GameData.cupNames[GameData.cupIndex]);
        } else if (GameData.matchState != 0) {
            titleLabel.setText("MULTIPLAYER");
        } else {
            titleLabel.setText(modeNames[GameData.gameMode]);
        }
        teamLabel.setText(locationNames[currentLocationIndex()]);
        if (GameData.gameMode == 1) {
            locationLabel.setText("NEXT MATCH LOCATION");
        } else if (GameData.matchState == 2) {
            locationLabel.setText("WAITING FOR LOCATION");
        } else {
            locationLabel.setText("SELECT A LOCATION");
        }
        layout2();
        // Track 2 is queued only when it is not already the current track.
        if (SoundManager.currentTrack != 2) {
            SoundManager.queueTrack(0, 2, true);
        }
        // active is set last, after labels and layout are updated, so paint starts with the
        // refreshed state.
        super.refresh();
        active = true;
    }

    public final void animateIn() {
        Canvas2.addSlide(panels[0], 16, 0, 300);
        Canvas2.addSlide(titleLabel, 18, 700, 300);
        Canvas2.addSlide(panels[1], 16, 200, 300);
        Canvas2.addSlide(panels[2], 16, 400, 300);
        Canvas2.addSlide(pitchWidget, 19, 1500, 750);
        Canvas2.addSlide(locationLabel, 16, 1200, 500);
        Canvas2.addSlide(mapWidget, 16, 700, 500);
        Canvas2.addSlide(teamLabel, 17, 1200, 500);
    }

    public final void animateOut() {
        Canvas2.addSlide(pitchWidget, 35, 0, 750);
        Canvas2.addSlide(mapWidget, 33, 0, 500);
    }

    /**
     * active is cleared first so paint returns early before unloadAnims unloads the animation
     * sets.
     */
    public final void release() {
        active = false;
        super.release();
        unloadAnims();
    }

    /**
     * The bar panels are not children, so they are placed here by hand after the children's
     * layout; panels[2] sits behind the location-name label at panelFourY.
     */
    public final void layout2() {
        super.layout2();
        this.panels[0].bounds.x = 0;
        this.panels[0].bounds.y = this.marginTop;
        this.panels[1].bounds.x = 0;
        this.panels[1].bounds.y = this.panelTwoY;
        this.panels[2].bounds.x = 0;
        this.panels[2].bounds.y = this.panelFourY;
    }

    // Interpolates from start to end by a 16.16 fixed-point fraction.
    public final static int moveToward(int fraction, int start, int end) {
        // Computes start + fraction * (end - start), with fraction in 16.16 and truncation toward
        // zero: fraction 0x8000, start 0, end 100 gives 50, and fraction 0x10000 gives end
        // exactly.
        int scaled = ((fraction ^ (end - start < 0 ? -(-(end - start) << 16) : end - start << 16)) & 134217728) != 0
                ? -(int) ((long) -fraction * (end - start < 0 ? -(-(end - start) << 16) : end - start << 16) >> 16)
                : (int) ((long) fraction * (end - start < 0 ? -(-(end - start) << 16) : end - start << 16) >> 16);
        return start + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16);
    }

    /**
     * Draws the cross-hair: lines through the cursor spanning the whole map plus a 32 by 24 box,
     * both sizes scaled with toScreenX. The cursor moves from (cursorX, cursorY) toward the
     * current pin.
     */
    private void drawCursor(Graphics graphics) {
        int boxWidth = GameScreenBase.toScreenX(32);
        int boxHeight = GameScreenBase.toScreenX(24);
        // animTime advances by the frame's deltaTime and is clamped to 0 to animDuration, so the
        // cursor settles on the target; at half animDuration the fraction is about 0x8000.
        animTime = animTime + GameApp2.deltaTime < 0 ? 0 : animTime + GameApp2.deltaTime > animDuration ? animDuration : animTime + GameApp2.deltaTime;
        int fraction = (int) (((long) animTime << 16) / animDuration);
        // The target is the pin's scaled position plus half the marker image size, the marker's
        // centre.
        int targetX = scaleByMapWidth(locationPins[currentLocationIndex()][0]) + locationMarkers.regions[currentLocationIndex()].width / 2;
        int targetY = scaleByMapHeight(locationPins[currentLocationIndex()][1]) + locationMarkers.regions[currentLocationIndex()].height / 2;
        cursorDrawX = moveToward(fraction, cursorX, targetX);
        cursorDrawY = moveToward(fraction, cursorY, targetY);
        int x = bounds.x + mapWidget.bounds.x + cursorDrawX;
        int y = bounds.y + mapWidget.bounds.y + cursorDrawY;
        if (ImageSequence.clipDirty) {
            graphics.setClip(0, 0, GameScreenBase.screenWidth * 2, GameScreenBase.screenHeight * 2);
            ImageSequence.clipDirty = false;
        }
        // shadow pass, offset by one pixel
        ++x;
        ++y;
        // Each colour pair takes its first value for an unlocked location; the offset pass uses
        // one pair and the main pass the other.
        graphics.setColor(currentLocationIndex() <= GameData.cupBest[1] ? 32512 : 8323072);
        graphics.drawLine(x, bounds.y + mapWidget.bounds.y, x, bounds.y + mapWidget.bounds.y + mapWidget.bounds.height);
        graphics.drawLine(bounds.x + mapWidget.bounds.x, y, bounds.x + mapWidget.bounds.x + mapWidget.bounds.width, y);
        graphics.drawRect(x - boxWidth / 2, y - boxHeight / 2, boxWidth, boxHeight);
        --x;
        --y;
        graphics.setColor(currentLocationIndex() <= GameData.cupBest[1] ? 65280 : 16711680);
        graphics.drawLine(x, bounds.y + mapWidget.bounds.y, x, bounds.y + mapWidget.bounds.y + mapWidget.bounds.height);
        graphics.drawLine(bounds.x + mapWidget.bounds.x, y, bounds.x + mapWidget.bounds.x + mapWidget.bounds.width, y);
        graphics.drawRect(x - boxWidth / 2, y - boxHeight / 2, boxWidth, boxHeight);
    }

    /**
     * pulseTime advances by deltaTime and, once past pulseEnd (200), jumps to -200. The marker is
     * drawn only while pulseTime is above pulseStart (50), so it is hidden for 250 units and shown
     * for 150.
     */
    private void drawLocationIcon(Graphics graphics) {
        pulseTime += GameApp2.deltaTime;
        if (pulseTime > pulseStart && locationMarkers != null) {
            locationMarkers.draw(graphics, currentLocationIndex(), bounds.x + mapWidget.bounds.x + scaleByMapWidth(locationPins[currentLocationIndex()][0]), bounds.y + mapWidget.bounds.y + scaleByMapHeight(locationPins[currentLocationIndex()][1]));
        }
        if (pulseTime > pulseEnd) {
            pulseTime = -pulseEnd;
        }
    }

    /**
     * Bars are drawn first, then the children, then the marker and cursor over the map.
     */
    public final void paint(Graphics graphics) {
        if (!active) {
            return;
        }
        panels[0].paint(graphics);
        panels[1].paint(graphics);
        // Name bar frame is 2 for a locked location, 1 once startMatch has confirmed, and 0
        // otherwise.
        if (currentLocationIndex() > GameData.cupBest[1]) {
            panels[2].frame = 2;
        } else {
            panels[2].frame = confirmed ? 1 : 0;
        }
        panels[2].paint(graphics);
        super.paint(graphics);
        drawLocationIcon(graphics);
        drawCursor(graphics);
        // The arrows beside the location name blink every 200 deltaTime units and are not drawn in
        // mode 1, where handleEvent ignores keys.
        if (GameData.gameMode != 1) {
            blinkTimer -= GameApp2.deltaTime;
            if (blinkTimer < 0) {
                blinkTimer += 200;
                blinkPhase = 1 - blinkPhase;
            }
            GameData.leftTriImage.draw(graphics, blinkPhase, teamLabel.bounds.x - GameData.leftTriImage.regions[0].width - 2, teamLabel.bounds.y + teamLabel.bounds.height / 2 - GameData.leftTriImage.regions[0].height / 2);
            GameData.rightTriImage.draw(graphics, blinkPhase, teamLabel.bounds.x + teamLabel.bounds.width + 2, teamLabel.bounds.y + teamLabel.bounds.height / 2 - GameData.rightTriImage.regions[0].height / 2);
        }
    }

    /**
     * Timer 6 gets 1000 for location 0 and 3500 for any other location.
     */
    public final void setPendingLocation(int location) {
        this.pendingLocation = location;
        Canvas2.addTimer(6, this.pendingLocation == 0 ? 1000 : 3500);
    }

    public final void applyPendingLocation() {
        if (locationIndex != pendingLocation) {
            // Before switching, the drawn cursor position is set to the old location's target, so
            // refreshLocation starts the slide from there even mid-animation. The index changes
            // only when it differs, but timer 7 starts in both cases.
            cursorDrawX = scaleByMapWidth(locationPins[currentLocationIndex()][0]) + locationMarkers.regions[currentLocationIndex()].width / 2;
            cursorDrawY = scaleByMapHeight(locationPins[currentLocationIndex()][1]) + locationMarkers.regions[currentLocationIndex()].height / 2;
            locationIndex = pendingLocation;
            refreshLocation();
        }
        Canvas2.addTimer(7, 1500);
    }

    public final void startMatch() {
        // A locked location is refused unless matchState is 2.
        if (currentLocationIndex() > GameData.cupBest[1] && GameData.matchState != 2) {
            return;
        }
        confirmed = true;
        // With a nonzero matchState the level is set to the current location and play starts
        // directly; otherwise mode 1 first picks the opponent for locationIndex, then the world
        // screen is requested.
        if (GameData.matchState != 0) {
            GameApp.game.setLevel(currentLocationIndex());
            GameApp.setState(GameApp.STATE_IN_GAME);
        } else {
            if (GameData.gameMode == 1) {
                GameData.worldScreen.selectTeam(GameData.getOpponentIndex(locationIndex));
            }
            GameApp.screen.requestScreen(GameData.worldScreen);
        }
    }

    public final void refreshLocation() {
        // Wraps locationIndex into 0 to 4 by adding or subtracting 5, the locationNames length; -1
        // becomes 4 and 5 becomes 0.
        for (; locationIndex < 0; locationIndex += locationNames.length - 1
                - 0 + 1);
        for (; locationIndex > locationNames.length - 1; locationIndex -= locationNames.length
                - 1 - 0 + 1);
        teamLabel.setText(locationNames[currentLocationIndex()]);
        // Where the cursor is drawn now becomes the new start, and animTime 0 restarts the slide
        // toward the new pin, so moving mid-animation does not jump.
        cursorX = cursorDrawX;
        cursorY = cursorDrawY;
        animTime = 0;
        layout2();
    }

    /**
     * Ignores all keys in mode 1 and matchState 2 but still returns true. keys uses 0x2 for left
     * and 0x4 for right, and 528 (0x210) covers the 0x10 fire bit and 0x200.
     */
    public final boolean handleEvent(int keys, int keyCode) {
        if (GameData.gameMode == 1 || GameData.matchState == 2) {
            return true;
        }
        if ((keys & 2) != 0) {
            LocationSelectScreen.locationIndex--;
        }
        if ((keys & 4) != 0) {
            LocationSelectScreen.locationIndex++;
        }
        // Left and right together leave the index unchanged but still restart the cursor slide.
        if ((keys & 6) != 0) {
            refreshLocation();
        }
        if ((keys & 528) != 0) {
            startMatch();
        }
        // In matchState 1 a move sends the new index as value 0, and a confirm on an unlocked
        // location sends value 1 = 1; each is followed by Storage.flush.
        if (GameData.matchState == 1) {
            if ((keys & 6) != 0) {
                GameData.sendValue(0, locationIndex);
                Storage.flush();
            }
            if ((keys & 528) != 0 && currentLocationIndex() <= GameData.cupBest[1]) {
                GameData.sendValue(1, 1);
                Storage.flush();
            }
        }
        return true;
    }
}
