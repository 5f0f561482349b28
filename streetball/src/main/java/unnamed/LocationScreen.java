/*
 * Location picker screen whose shared state is GameApp.iLocation, in 0..3; key codes 2 and 4 step
 * it down or up with wrap-around, and only in challenge mode. A first confirm press switches to a
 * confirmation view that draws the level intro, a second one starts the match, and key 65536 backs
 * out of confirmation or returns to character selection. The cursor is placed on one of four fixed
 * slot points chosen by the location, and the menu shows the location's label and wrapped caption,
 * side arrows and, in challenge mode with fewer than three locked levels, a hint.
 */
package unnamed;
import com.dorbeno.j2me.lib.util.MultiLingual;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Graphics;

public final class LocationScreen extends Page2 {
    public int cursorX;
    public int cursorY;
    public int baseX;
    public int baseY;
    public int rightSlotX;
    public int rightSlotY;
    public int leftSlotX;
    public int leftSlotY;
    public int bottomSlotX;
    public int bottomSlotY;
    public int topSlotX;
    public int topSlotY;
    public int targetX;
    public int targetY;
    public int fixedX;
    public int fixedY;
    public int fixedTargetX;
    public int fixedTargetY;
    /**
     * True between the first and second confirm press; while true, render shows the level intro
     * instead of the menu.
     */
    public boolean confirming;
    /**
     * Last wrapped caption, rebuilt on every menu draw.
     */
    public static String caption;
    public int animFrame;
    /**
     * Decays toward zero in handleInput; this class only ever assigns it 0.
     */
    public int shake;
    /**
     * Marquee offset that climbs from the negative limit to the positive limit and then jumps
     * back, as computed in handleInput.
     */
    public int scroll;

    private static String labelForLocation(final int n) {
        // Location indices map to text ids out of order (1 uses 116, 2 uses 115); any other index
        // gives an empty label.
        switch (n) {
            case 0: {
                return "" + MultiLingual.get(113) + "";
            }
            case 1: {
                return "" + MultiLingual.get(116) + "";
            }
            case 2: {
                return "" + MultiLingual.get(115) + "";
            }
            case 3: {
                return "" + MultiLingual.get(114) + "";
            }
            default: {
                return "";
            }
        }
    }

    private static String subtitleForLocation(final int n) {
        // Same index order as the labels, using ids 118 to 121; other indices give an empty
        // string.
        switch (n) {
            case 0: {
                return "" + MultiLingual.get(118) + "";
            }
            case 1: {
                return "" + MultiLingual.get(121) + "";
            }
            case 2: {
                return "" + MultiLingual.get(120) + "";
            }
            case 3: {
                return "" + MultiLingual.get(119) + "";
            }
            default: {
                return "";
            }
        }
    }

    public LocationScreen() {
        super(2, true);
        this.fixedX = 0;
        this.fixedY = 0;
        this.fixedTargetX = 0;
        this.fixedTargetY = 0;
        this.confirming = false;
        this.animFrame = 0;
        this.shake = 0;
        this.scroll = 0;
        // Slot points are fixed offsets from (48, 192); the top slot, for example, is (117, 192).
        this.baseX = 48;
        this.baseY = 192;
        this.topSlotX = this.baseX + 69;
        this.topSlotY = this.baseY;
        this.leftSlotX = this.baseX + 12;
        this.leftSlotY = this.baseY + 17;
        this.bottomSlotY = this.baseY + 41;
        this.rightSlotY = this.baseY + 74;
        this.bottomSlotX = this.baseX + 120;
        this.rightSlotX = this.baseX + 61;
        // Location 2 uses the right slot, 0 the left, 1 the bottom and 3 the top; any other value
        // leaves the cursor at (0, 0).
        if (GameApp.iLocation == 2) {
            this.cursorX = this.rightSlotX;
            this.cursorY = this.rightSlotY;
        } else if (GameApp.iLocation == 0) {
            this.cursorX = this.leftSlotX;
            this.cursorY = this.leftSlotY;
        } else if (GameApp.iLocation == 1) {
            this.cursorX = this.bottomSlotX;
            this.cursorY = this.bottomSlotY;
        } else if (GameApp.iLocation == 3) {
            this.cursorX = this.topSlotX;
            this.cursorY = this.topSlotY;
        }
        this.targetX = this.cursorX;
        this.targetY = this.cursorY;
        // With the unlock flag set, every construction and every start calls unlockAllLevels
        // again.
        if (GameApp.bUnlockAllLevels) {
            GameApp.unlockAllLevels();
        }
    }

    public final void start() {
        super.start();
        // Repeats the constructor's mapping on each start, since handleInput may have changed
        // iLocation, and makes the cursor the target.
        if (GameApp.iLocation == 2) {
            this.cursorX = this.rightSlotX;
            this.cursorY = this.rightSlotY;
        } else if (GameApp.iLocation == 0) {
            this.cursorX = this.leftSlotX;
            this.cursorY = this.leftSlotY;
        } else if (GameApp.iLocation == 1) {
            this.cursorX = this.bottomSlotX;
            this.cursorY = this.bottomSlotY;
        } else if (GameApp.iLocation == 3) {
            this.cursorX = this.topSlotX;
            this.cursorY = this.topSlotY;
        }
        this.setTarget(this.cursorX, this.cursorY);
        if (GameApp.bUnlockAllLevels) {
            GameApp.unlockAllLevels();
        }
        // Entering the screen always shows the menu rather than a pending confirmation.
        this.confirming = false;
    }

    public final void stop() {
        super.stop();
    }

    public final void layout() {
        super.layout();
    }

    private static void drawLocationMenu(final Graphics graphics) {
        if (GlyphSheet.clipDirty) {
            // ProgressBar sets clipDirty after narrowing the clip to its bounds; the clip is
            // widened here, to twice the screen size, before the text is drawn.
            graphics.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
            GlyphSheet.clipDirty = false;
        }
        FrontEnd.drawCenteredText(graphics, FrontEnd.smallFont, labelForLocation(GameApp.iLocation), Screen2.toScreenY(12));
        FrontEnd.drawArrows(graphics, 1, 1, 0, 16777215);
        if (GameApp.getLevelsLocked() < 3 && GameScreen.gameMode == FrontEnd.modeChallenge) {
            // Long hints are wrapped onto a second line
            if (FrontEnd.mainFont.measureWidth("" + MultiLingual.get(64) + "") > Screen2.screenWidth - FrontEnd.symbols.frameWidth(0) * 2) {
                final String truncateText = FrontEnd.wrapTextToWidth("" + MultiLingual.get(64) + "", Screen2.screenWidth - FrontEnd.symbols.frameWidth(0) * 2);
                FrontEnd.drawMultiline(graphics, FrontEnd.mainFont, truncateText, Screen2.screenHeight - 28);
            } else {
                FrontEnd.drawCenteredText(graphics, FrontEnd.mainFont, "" + MultiLingual.get(64) + "", Screen2.screenHeight - 14);
            }
        }
        FrontEnd.drawMultiline(graphics, FrontEnd.mainFont, currentCaption(), Screen2.toScreenY(64));
        FrontEnd.drawLeftArrow(graphics, 16777215, 2, Screen2.toScreenY(18));
        FrontEnd.drawRightArrow(graphics, 16777215, Screen2.screenWidth - 11, Screen2.toScreenY(18));
    }

    public final void render(final Graphics graphics) {
        if (this.confirming) {
            GameApp.gameScreen.drawLevelIntro(graphics);
            return;
        }
        drawLocationMenu(graphics);
    }

    public static String currentLabel() {
        return labelForLocation(GameApp.iLocation);
    }

    private static String currentCaption() {
        // Wrapped to the screen width minus 8 and cached in caption on every call.
        LocationScreen.caption = FrontEnd.wrapTextToWidth(subtitleForLocation(GameApp.iLocation), Screen2.screenWidth - 8);
        return LocationScreen.caption;
    }

    public final void handleInput() {
        // The offset advances by 2 scaled px per frame until it reaches five times the label width
        // plus 8, then jumps to the negative of that limit; if toScreenX leaves values unchanged,
        // a 40 px label gives a range of -240 to 240.
        if (this.scroll < Screen2.toScreenX((FrontEnd.smallFont.measureWidth(labelForLocation(GameApp.iLocation)) + 8) * 5)) {
            this.scroll += Screen2.toScreenX(2);
        } else {
            this.scroll = 0 - Screen2.toScreenX((FrontEnd.smallFont.measureWidth(labelForLocation(GameApp.iLocation)) + 8) * 5);
        }
        // animFrame cycles through 0..8, nine values.
        if (this.animFrame < 8) {
            ++this.animFrame;
        } else {
            this.animFrame = 0;
        }
        if (this.shake > 0) {
            // Drops by a sixteenth of the screen height per frame, and a value that goes negative
            // is snapped to 0 on the next frame.
            this.shake -= Screen2.screenHeight >> 4;
        } else if (this.shake < 0) {
            this.shake = 0;
        }
        if (this.isKeyPressed(2) && GameScreen.gameMode == FrontEnd.modeChallenge) {
            // While confirming, these keys are ignored and the method returns early, which also
            // skips the confirm and back checks and the cursor update for this frame.
            if (this.confirming) {
                return;
            }
            if (GameApp.iLocation > 0) {
                --GameApp.iLocation;
            } else {
                GameApp.iLocation = 3;
            }
        } else if (this.isKeyPressed(4) && GameScreen.gameMode == FrontEnd.modeChallenge) {
            if (this.confirming) {
                return;
            }
            if (GameApp.iLocation < 3) {
                ++GameApp.iLocation;
            } else {
                GameApp.iLocation = 0;
            }
        }
        if (this.isKeyPressed(16) || this.isKeyPressed(32768)) {
            // First press asks for confirmation, the second one starts the game
            if (this.confirming) {
                // Start order: reset the intro timer and clear the channels, show loading before
                // switching to state 2 and setting up the match, then clear confirming so a later
                // start of this screen shows the menu.
                GameApp.gameScreen.introTimer = 0;
                this.shake = 0;
                GameScreen.clearChannels();
                GameApp.setAppLoading();
                GameApp.setApplicationState(2);
                GameApp.bGameInProgress = true;
                GameApp.gameScreen.initMatch();
                this.confirming = false;
            } else {
                this.confirming = true;
            }
        } else if (this.isKeyPressed(65536)) {
            if (this.confirming) {
                this.confirming = false;
            } else {
                // Back with no pending confirmation returns to the character select screen.
                GameApp.openMenuScreen(GameApp.characterSelectScreen);
            }
        }
        // The cursor jumps straight to the target; no easing happens here.
        this.cursorX = this.targetX;
        this.cursorY = this.targetY;
    }

    private void setTarget(final int targetX, final int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
        // Converts to 16.16 by shifting the magnitude and restoring the sign, so 117 becomes
        // 7667712.
        this.fixedX = ((this.targetX < 0) ? (-(-this.targetX << 16)) : (this.targetX << 16));
        this.fixedY = ((this.targetY < 0) ? (-(-this.targetY << 16)) : (this.targetY << 16));
        this.fixedTargetX = ((this.cursorX < 0) ? (-(-this.cursorX << 16)) : (this.cursorX << 16));
        this.fixedTargetY = ((this.cursorY < 0) ? (-(-this.cursorY << 16)) : (this.cursorY << 16));
        Math.abs(this.fixedX - this.fixedTargetX);
        Math.abs(this.fixedY - this.fixedTargetY);
    }

    static {
        LocationScreen.caption = "";
    }
}
