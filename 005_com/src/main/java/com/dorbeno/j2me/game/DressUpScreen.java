/*
 * Runs a dress-up screen that layers up to four outfit frames over a character's base sprite and
 * lets the player pick them. prepare must run before painting, because it loads the five static
 * sprite sheets that paint and update rely on from the first character file. paint slides the
 * character in from the left and draws it with one labelled row per slot. update moves the
 * selection, cycles the chosen slot's counter and animates the exit. The worn choices live in
 * GameApp's four static counters, each bounded by GameApp.slotValues for the character in
 * GameApp.tempPair[0].
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

import unnamed.GameScreen;
import unnamed.GameView;
import unnamed.LayoutGroup;
import unnamed.SpriteSheet;

final class DressUpScreen extends LayoutGroup {

    /**
     * The sheets are static, so every instance and the static drawLayers share whatever the last
     * prepare loaded; drawLayers needs prepare to have run first.
     */
    public static SpriteSheet baseLayer;
    private static String itemName = "";
    private static SpriteSheet blingLayer;
    private static SpriteSheet eyewearLayer;
    private static SpriteSheet headgearLayer;
    private static SpriteSheet topsLayer;
    private static int slideOffset;
    /**
     * Index of the highlighted row, 0 to 3: row 0 drives counterA (headgear layer), 1 counterB
     * (eyewear), 2 counterC (tops) and 3 counterD (bling).
     */
    private static int selectedSlot;
    /**
     * Pixel y of the highlight bar; it moves one scaled 16-unit step per row, matching the 16-unit
     * spacing of the rows drawn in paint.
     */
    private static int highlightY;
    /**
     * Character's x position; it grows during the slide-in and shrinks during the exit slide.
     */
    private int scrollX;
    /**
     * Once set, update slides the character off to the left and then opens the hud dialog instead
     * of reading keys.
     */
    private boolean exiting;

    public DressUpScreen() {
        super(2, true);
        scrollX = 0;
        exiting = false;
    }

    /**
     * Resets the selection to the top row and reloads the layer sheets; a negative tempPair[0]
     * leaves the title empty.
     */
    public final void prepare() {
        selectedSlot = 0;
        baseLayer = CharSelectScreen.characterFiles[0].findSheet("base");
        blingLayer = CharSelectScreen.characterFiles[0].findSheet("bling");
        eyewearLayer = CharSelectScreen.characterFiles[0].findSheet("eyewear");
        headgearLayer = CharSelectScreen.characterFiles[0].findSheet("headgear");
        topsLayer = CharSelectScreen.characterFiles[0].findSheet("tops");
        if (GameApp.tempPair[0] >= 0) {
            itemName = CharSelectScreen.getCharacterName(GameApp.tempPair[0]);
        } else {
            itemName = "";
        }
    }

    public final void onShow() {
        // Returns the bar to the first row; paint draws the bar from highlightY - 6 with a height
        // of 16.
        highlightY = GameScreen.scaleYToPixels(236);
        slideOffset = 0;
        super.onShow();
    }

    public final void onHide() {
        super.onHide();
    }

    public final void init() {
        super.init();
    }

    public final void paint(Graphics g) {
        CharSelectScreen.drawBackground(g);
        final int n2 = GameScreen.width >> 1;
        final int n3 = 190;
        g.setColor(16777215);
        // With no character chosen, or a slot limit of 0, the screen only flags itself to leave
        // and draws nothing past the background.
        if (GameApp.tempPair[0] < 0 || GameApp.slotValues[GameApp.tempPair[0]] == 0) {
            exiting = true;
        } else {
            if (slideOffset < 0) {
                ++slideOffset;
            } else {
                slideOffset = -MenuScreen.scrollStrip.frames[0].getWidth();
            }
            // slide the character in until it is centred horizontally
            if (!exiting) {
                if (this.scrollX < (GameScreen.width >> 1) - (CharSelectScreen.characterImages[0].getOrigWidth(0) >> 1)) {
                    this.scrollX += GameScreen.width >> 4;
                } else if (this.scrollX > (GameScreen.width >> 1) - (CharSelectScreen.characterImages[0].getOrigWidth(0) >> 1)) {
                    // Overshoot correction: for example, with a screen 240 wide and a character 80
                    // wide the target is 80, so stepping by 15 reaches 75, then 90, and this line
                    // pulls x back to 80.
                    this.scrollX = (GameScreen.width >> 1) - (CharSelectScreen.characterImages[0].getOrigWidth(0) >> 1);
                }
            }
            // Top y is chosen so that the character's bottom edge sits at the scaled y of 190.
            final int n4 = GameScreen.scaleYToPixels(n3) - CharSelectScreen.characterImages[0].getOrigHeight(0);
            drawLayers(g, this.scrollX, n4);
            MenuScreen.drawCenteredText(g, GameView.font, itemName, GameScreen.scaleYToPixels(40));
            MenuScreen.drawCenteredText(g, GameView.dialogFont, "\u88c5\u626e\u4f60\u7684\u4eba\u7269", GameScreen.scaleYToPixels(16));
            // The bar is centred on the screen and sized to the first row's text plus 2 px, and
            // that same width is used whichever row is selected.
            final int n5 = n2 - (GameView.dialogFont.stringWidth(" < \u5934\u9970(" + GameApp.counterA + "/" + GameApp.slotValues[GameApp.tempPair[0]] + ") >") >> 1);
            final int n6 = GameView.dialogFont.stringWidth(" < \u5934\u9970(" + GameApp.counterA + "/" + GameApp.slotValues[GameApp.tempPair[0]] + ") >") + 2;
            g.setColor(11112245);
            g.fillRect(n5, highlightY - 6, n6, 16);
            MenuScreen.drawCenteredText(g, GameView.dialogFont, "\u5de6/\u53f3\u952e\u9009\u62e9 ", GameScreen.height - 14);
            // Each row shows a slot's current counter over the character's slot limit.
            MenuScreen.drawCenteredText(g, GameView.dialogFont, " < \u5934\u9970(" + GameApp.counterA + "/" + GameApp.slotValues[GameApp.tempPair[0]] + ") >", GameScreen.scaleYToPixels(230));
            MenuScreen.drawCenteredText(g, GameView.dialogFont, " < \u773c\u955c(" + GameApp.counterB + "/" + GameApp.slotValues[GameApp.tempPair[0]] + ") >", GameScreen.scaleYToPixels(246));
            MenuScreen.drawCenteredText(g, GameView.dialogFont, " < \u4e0a\u88c5(" + GameApp.counterC + "/" + GameApp.slotValues[GameApp.tempPair[0]] + ") >", GameScreen.scaleYToPixels(262));
            MenuScreen.drawCenteredText(g, GameView.dialogFont, " < \u914d\u9970(" + GameApp.counterD + "/" + GameApp.slotValues[GameApp.tempPair[0]] + ") >", GameScreen.scaleYToPixels(278));
            MenuScreen.drawMenuBar(g, 1, 1, 0, 16777215);
        }
    }

    /**
     * Draws the base frame, then tops, eyewear, headgear and bling at the same position, so later
     * layers cover earlier ones; a counter of k draws frame k - 1.
     */
    public static void drawLayers(final Graphics g, final int n, final int n2) {
        // The title is refreshed here on every draw when a character is chosen; a negative entry
        // keeps the empty name set in prepare.
        if (GameApp.tempPair[0] >= 0) {
            itemName = CharSelectScreen.getCharacterName(GameApp.tempPair[0]);
        }
        baseLayer.drawFrame(g, 0, n, n2);
        final Graphics graphics = g;
        final int n3 = n;
        final int n4 = n2;
        // frame 0 of each counter means "nothing worn" for that slot
        if (GameApp.counterC > 0) {
            topsLayer.drawFrame(graphics, GameApp.counterC - 1, n3, n4);
        }
        final Graphics graphics2 = g;
        final int n5 = n;
        final int n6 = n2;
        if (GameApp.counterB > 0) {
            eyewearLayer.drawFrame(graphics2, GameApp.counterB - 1, n5, n6);
        }
        final Graphics graphics3 = g;
        final int n7 = n;
        final int n8 = n2;
        if (GameApp.counterA > 0) {
            headgearLayer.drawFrame(graphics3, GameApp.counterA - 1, n7, n8);
        }
        if (GameApp.counterD > 0) {
            blingLayer.drawFrame(g, GameApp.counterD - 1, n, n2);
        }
    }

    public final void update() {
        try {
            // The exit moves left by a sixteenth of the width per update until the character,
            // measured by the base sheet's width, is fully off-screen; it then resets x and the
            // flag and opens the hud dialog.
            if (exiting) {
                System.out.println("Go To Map " + this.scrollX);
                if (this.scrollX > -baseLayer.getOrigWidth(0)) {
                    this.scrollX -= GameScreen.width >> 4;
                } else {
                    this.scrollX = 0;
                    exiting = false;
                    GameApp.showDialog(GameApp.hud);
                }
            } else {
                // Only one of keys 4, 2, 1 and 8 is handled per update, in that order. Keys 4 and
                // 2 step the selected slot's counter up or down, wrapping over 0..limit inclusive;
                // for example, a limit of 3 gives 0, 1, 2, 3, 0 going up and 0, 3 going down.
                if (GameScreen.isKeyPressed(4)) {
                    if (selectedSlot == 0) {
                        if (GameApp.counterA < GameApp.slotValues[GameApp.tempPair[0]]) {
                            ++GameApp.counterA;
                        } else {
                            GameApp.counterA = 0;
                        }
                    }
                    if (selectedSlot == 1) {
                        if (GameApp.counterB < GameApp.slotValues[GameApp.tempPair[0]]) {
                            ++GameApp.counterB;
                        } else {
                            GameApp.counterB = 0;
                        }
                    }
                    if (selectedSlot == 2) {
                        if (GameApp.counterC < GameApp.slotValues[GameApp.tempPair[0]]) {
                            ++GameApp.counterC;
                        } else {
                            GameApp.counterC = 0;
                        }
                    }
                    if (selectedSlot == 3) {
                        if (GameApp.counterD < GameApp.slotValues[GameApp.tempPair[0]]) {
                            ++GameApp.counterD;
                        } else {
                            GameApp.counterD = 0;
                        }
                    }
                } else if (GameScreen.isKeyPressed(2)) {
                    if (selectedSlot == 0) {
                        if (GameApp.counterA > 0) {
                            --GameApp.counterA;
                        } else {
                            GameApp.counterA = GameApp.slotValues[GameApp.tempPair[0]];
                        }
                    }
                    if (selectedSlot == 1) {
                        if (GameApp.counterB > 0) {
                            --GameApp.counterB;
                        } else {
                            GameApp.counterB = GameApp.slotValues[GameApp.tempPair[0]];
                        }
                    }
                    if (selectedSlot == 2) {
                        if (GameApp.counterC > 0) {
                            --GameApp.counterC;
                        } else {
                            GameApp.counterC = GameApp.slotValues[GameApp.tempPair[0]];
                        }
                    }
                    if (selectedSlot == 3) {
                        if (GameApp.counterD > 0) {
                            --GameApp.counterD;
                        } else {
                            GameApp.counterD = GameApp.slotValues[GameApp.tempPair[0]];
                        }
                    }
                } else if (GameScreen.isKeyPressed(1)) {
                    // Rows 0 and 3 are the ends, and the bar always moves by the same step as the
                    // selection, so the two stay together.
                    if (selectedSlot > 0) {
                        --selectedSlot;
                        highlightY -= GameScreen.scaleYToPixels(16);
                    }
                } else if (GameScreen.isKeyPressed(8) && selectedSlot < 3) {
                    ++selectedSlot;
                    highlightY += GameScreen.scaleYToPixels(16);
                }
                // Either key pauses and starts the exit slide; returning here skips the key-65536
                // check for this update.
                if (GameScreen.isKeyPressed(16) || GameScreen.isKeyPressed(32768)) {
                    Application.pauseGame();
                    exiting = true;
                    return;
                }
                if (GameScreen.isKeyPressed(65536)) {
                    // With networkActive set, the front end is saved and shown and the flag is
                    // cleared; otherwise the options dialog opens and all four counters go back to
                    // 0.
                    if (GameApp.networkActive) {
                        GameApp.saveFrontEnd();
                        GameApp.showFrontEnd();
                        GameApp.networkActive = false;
                    } else {
                        GameApp.showDialog(GameApp.options);
                        GameApp.counterD = 0;
                        GameApp.counterB = 0;
                        GameApp.counterA = 0;
                        GameApp.counterC = 0;
                    }
                }
            }
            return;
        }
        catch (Exception ex) {
            // Any Exception is printed and swallowed, so the update simply ends.
            ex.printStackTrace();
            return;
        }
    }
}
