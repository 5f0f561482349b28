/*
 * Draws one frame of the game screen. render runs periodic housekeeping and then, unless the game
 * is paused, draws either the menu overlay or the scene: background, three sprite layers drawn
 * back to front, a ground strip tiled across the scrolled view, a slowly falling sprite, and then
 * the menu panel or the HUD from drawGUI. Either way it then applies a one-shot white clear, the
 * coin count and a timed full-screen message. drawGUI switches on aimer.phase: phase 2 shows the
 * launcher, flame and ammo, phases 1, 3 and 4 show the HUD, text or menu, and phase 5 shows an
 * on-screen keypad for text entry. Most state is static and shared, and the hit rectangles in
 * itemBounds and keyAreas are created during drawing the first time they are needed.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.AppCanvas;
import com.dorbeno.j2me.lib.gfx.Backdrop;
import com.dorbeno.j2me.lib.gfx.Bitmap;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gui.control.ButtonListener;
import com.dorbeno.j2me.lib.gui.layout.HudLayout;
import com.dorbeno.j2me.lib.gui.layout.MainFont;
import com.dorbeno.j2me.lib.gui.layout.Region;
import com.dorbeno.j2me.lib.gui.layout.Screen;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.Trig;
import com.dorbeno.j2me.lib.util.TextTable;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends Screen
implements ButtonListener {
    /**
     * Shared aiming state: drawGUI and drawLauncher read its phase, speed, angle and its stopped
     * or fixed flags.
     */
    public static Aimer aimer;

    public int[] animalTypes = new int[15];

    /**
     * The world is four screens wide, and the ground scroll in render is clamped to worldWidth
     * minus one screen.
     */
    public static int worldWidth = AppCanvas.screenWidth * 4;

    /**
     * The top of the tiled ground strip is this value minus the strip's height, so the strip sits
     * scaleY(80) below the bottom of the screen.
     */
    public static int groundY = AppCanvas.screenHeight + scaleY(80);

    public static final String[] helpLines;

    static String levelName;

    private static String statusText;

    public static final String[][] resourceNames;

    public static final String[] actorNames;

    public static final int[][] actorFrames;

    public static short[] depthKeys;

    public static Sprite markerSprites;

    public static int menuBoundsIndex;

    public static int ammoBoundsIndex;

    public static int fireBoundsIndex;

    public static int extraBoundsIndex;

    /**
     * Touch rectangles for HUD items, looked up by the *BoundsIndex fields. render also indexes it
     * by marker frame, so while showMarkers is set it needs a non-null entry for each frame of
     * markerSprites.
     */
    public static Rect[] itemBounds;

    public static Bitmap backgroundBitmap;

    private Bitmap[][] bitmapGrid = new Bitmap[10][3];

    private static Sprite[] sceneSprites;

    public static Sprite crosshairSprite;

    public static Sprite aimSprite;

    public static Sprite flameSprite;

    public static Sprite[] ammoIcons;

    public static HudLayout hudLayoutTop;

    // phase of the idle bobbing of the launcher
    private int aimAngle = 0;

    /**
     * Last vertical lift written by drawLauncher in pixels, positive moving the launcher down.
     */
    private int launcherOffsetY = 0;

    /**
     * riseStartY, riseEndY and riseAmplitude shape the extra lift once shotPos[1] passes
     * riseStartY, and the two Y values must differ or the long division in drawLauncher throws
     * ArithmeticException.
     */
    private static final int riseStartY;

    private static final int riseEndY;

    private static final int riseAmplitude;

    public static Region backRegion;

    /**
     * When 1, render shows the main menu panel in backRegion instead of the HUD from drawGUI.
     */
    public static int overlayMode;

    /**
     * In phase 4 on the full layout, replaces the blinking message with two fixed menu items.
     */
    private static boolean closeOnPress;

    /**
     * Only value 0 makes drawLayer paint the back half of each layer.
     */
    public static int layerMode;

    static int pointerX;

    static int pointerY;

    static boolean blinkOn;

    /**
     * viewWidth and viewHeight scale the fractional launcher position into pixels, and the
     * crosshair's bottom edge rests at viewHeight.
     */
    public static int viewWidth;

    public static int viewHeight;

    /**
     * Clip area passed to every font draw on this screen.
     */
    public static Rect coinClipArea;

    public static int currentTimestamp;

    public static int savedTimestamp;

    public static int pauseStartTime;

    public static int pauseEndTime;

    /**
     * clearScreen and resetPending are one-shot flags: render acts on each once and then clears
     * it.
     */
    private static boolean clearScreen;

    private static boolean resetPending;

    boolean launcherVisible = true;

    boolean showMarkers;

    /**
     * The falling sprite only moves down while this is zero or less, and render never changes it.
     */
    public static int flyHoldTime;

    public static int messageCount;

    static int flameX;

    static int flameY;

    /**
     * shotPos[1] is compared with riseStartY, and launcherPos holds 16.16 fractions of the view
     * size.
     */
    private static int[] shotPos;

    private static int[] launcherPos;

    /**
     * Camera offset in 16.16 fixed point, clamped in render to 0 up to (worldWidth - screenWidth)
     * << 16.
     */
    private static int scrollX;

    // rows of the on-screen keypad
    static final char[] keyRow1;

    static final char[] keyRow2;

    static final char[] keyRow3;

    /**
     * Keypad geometry: each key column is keyWidth + keySpacing wide and each row keyHeight +
     * lineSpacing tall.
     */
    static int keyWidth;

    static int keyHeight;

    static int boxWidth;

    static int boxHeight;

    static int boxX;

    static int boxY;

    static int panelWidth;

    static int panelX;

    static int panelHeight;

    static int panelY;

    static int keySpacing;

    static int lineSpacing;

    /**
     * 0 to 29 selects a key (row = index / 10, column = index % 10), and 30 selects the confirm
     * button below the keypad.
     */
    static int cursorIndex;

    static int cursorWidth;

    static int cursorHeight;

    static int cursorX;

    static int cursorY;

    static int keyCellX;

    static int keyCellY;

    static int labelX;

    static int labelY;

    /**
     * Text shown in the entry box in phase 5, with editPosition marking the character that has the
     * caret.
     */
    public static String enteredText;

    public static int editPosition;

    public static int cursorColumn;

    // x,y button areas for the keypad
    Rect[] keyAreas = new Rect[31];

    /**
     * The falling sprite starts at the right edge of the first screen, one screen height above the
     * top, so it only shows once flyY reaches -flyHeight.
     */
    private int flyX = AppCanvas.screenWidth;

    private int flyY = 0 - AppCanvas.screenHeight;

    private int flyWidth = 32;

    private int flyHeight = 32;

    /**
     * Counts frames while the sprite is on screen so that it moves down only every other frame.
     */
    private int flyStep = 0;

    /**
     * Arrow labels are built from text 315 on first use and then reused.
     */
    public String leftArrowLabel;

    public String rightArrowLabel;

    int frameCounter = 0;

    /**
     * Only ammo[0] is shown, and only when above zero.
     */
    public static short[] ammo;

    /**
     * When above zero, render covers the screen with message until messageDuration ms have passed
     * since messageStartTime.
     */
    private int messageDuration = 0;

    private int messageStartTime = 0;

    private String message = "";

    public static Sprite flySprite;

    /**
     * Places the aim marker at the launcher position and draws the launcher sprite with its frame
     * and vertical lift picked from the aimer's state, plus an extra lift while the shot rises.
     */
    private void drawLauncher(Graphics graphics) {
        // 16.16 fixed-point position of the launcher on the view
        int aimX = ((launcherPos[0] ^ (viewWidth < 0 ? -(-viewWidth << 16) : viewWidth << 16)) & 0x8000000) != 0
                ? -(int) ((long) -launcherPos[0] * (viewWidth < 0 ? -(-viewWidth << 16) : viewWidth << 16) >> 16)
                : (int) ((long) launcherPos[0] * (viewWidth < 0 ? -(-viewWidth << 16) : viewWidth << 16) >> 16);
        // The same fixed-point product for Y: for example launcherPos[0] = 32768 (0.5) and
        // viewWidth = 240 gives 32768 * (240 << 16) >> 16 = 120 << 16, which is pixel 120.
        int aimY = ((launcherPos[1] ^ (viewHeight < 0 ? -(-viewHeight << 16) : viewHeight << 16)) & 0x8000000) != 0
                ? -(int) ((long) -launcherPos[1] * (viewHeight < 0 ? -(-viewHeight << 16) : viewHeight << 16) >> 16)
                : (int) ((long) launcherPos[1] * (viewHeight < 0 ? -(-viewHeight << 16) : viewHeight << 16) >> 16);
        int weaponFrame = 0;
        boolean drawDefaultAimSprite = true;

        // Centres the aim marker on the integer part of the 16.16 position. Negative values are
        // shifted as magnitudes, so they round towards zero.
        aimSprite.draw(graphics, 0, (aimX < 0 ? -(-aimX >> 16) : aimX >> 16) - (aimSprite.getWidth(0) >> 1),
                (aimY < 0 ? -(-aimY >> 16) : aimY >> 16) - (aimSprite.getHeight(0) >> 1));

        int liftY = 0;
        int shiftX = 0;

        // Aiming!
        if (!aimer.isStopped()) {
            // Speed is compared in 16.16: under 32768 (0.5) or under 65536 (1.0).
            int speed = aimer.getSpeed();
            // With a single-frame sprite, slower speeds lift the launcher by 8 or 4 pixels
            // (shifted left by the same amount) instead of changing frames, and at 1.0 or faster
            // there is no lift.
            if (crosshairSprite.count == 1) {
                weaponFrame = 0;
                if (speed < 32768) {
                    liftY = 4;
                } else if (speed < 65536) {
                    liftY = 8;
                }

                shiftX = -liftY;
            } else if (speed < 32768) {
                weaponFrame = 1;
            } else if (speed < 65536) {
                weaponFrame = 2;
            }
            // Clamps the frame for sprites with fewer frames, so a two-frame sprite shows frame 1
            // where frame 2 was chosen.
            if (crosshairSprite.count <= weaponFrame) {
                weaponFrame = crosshairSprite.count - 1;
            }

            drawDefaultAimSprite = false;
        }

        short spriteHeight = crosshairSprite.getHeight(weaponFrame);

        // A fixed aimer replaces any lift set above with sine(angle) times the sprite height, so
        // the launcher dips or rises by up to its own height.
        if (aimer.isFixed()) {
            int sine = Trig.lookup(aimer.getAngle() << 7);
            liftY = ((sine ^ spriteHeight) & 0x8000000) != 0
                    ? -(int) ((long) -sine * spriteHeight >> 16) : (int) ((long) sine * spriteHeight >> 16);
            drawDefaultAimSprite = false;
        }

        // idle bobbing
        if (drawDefaultAimSprite) {
            // Runs only when the aimer is stopped and not fixed. Lift is 3 * (65536 + sine) >> 16,
            // which gives 0 to 6 pixels for lookups between -65536 and 65536.
            liftY = ((3 ^ 65536 + Trig.lookup(aimAngle << 6)) & 0x8000000) != 0
                    ? -(int) (-3L * (65536 + Trig.lookup(aimAngle << 6)) >> 16)
                    : (int) (3L * (65536 + Trig.lookup(aimAngle << 6)) >> 16);
        }

        // Start fire rising
        if (shotPos[1] > riseStartY) {
            // progress is the 16.16 fraction of the way from riseStartY to riseEndY. The wave
            // argument is offset so that progress 32768 maps to 0, and the 24-bit mask wraps
            // negative arguments.
            int riseRange = riseEndY - riseStartY;
            int progress = (int) (((long) (shotPos[1] - riseStartY) << 16) / riseRange);
            int wave = Trig.lookup((progress << 7) - 4194304 & 0xffffff) + 65536 >> 1;
            // (lookup + 65536) >> 1 is scaled by riseAmplitude and added to whatever lift was
            // already chosen.
            liftY += riseAmplitude * wave < 0 ? -(-(riseAmplitude * wave) >> 16) : riseAmplitude * wave >> 16;
        }

        launcherOffsetY = liftY;
        // The launcher's right edge is placed at the aim X (using the width of frame 0), and its
        // bottom edge sits liftY pixels below viewHeight.
        int baseX = (aimX < 0 ? -(-aimX >> 16) : aimX >> 16) - crosshairSprite.getWidth(0);

        crosshairSprite.draw(graphics, weaponFrame, baseX + shiftX, viewHeight + liftY - spriteHeight);
    }

    /**
     * Draws the HUD for the current aimer.phase. Phases 2 and 3 also paint items and queued
     * messages, and the time is drawn whatever the phase.
     */
    public void drawGUI(Graphics graphics) {
        if (!isArcadeMode()) {
            if (aimer.phase == 2) {
                if (launcherVisible) {
                    drawLauncher(graphics);
                }

                int fire_x = flameX;
                int fire_y = flameY + MainFont.font.getHeight() + 5;

                // The fire button's touch area is created once per stay in phase 2: it starts half
                // a sprite up and left of the draw point and is twice the sprite's size. Leaving
                // phase 2 nulls it so it is rebuilt from the flame position next time.
                if (itemBounds[fireBoundsIndex] == null) {
                    itemBounds[fireBoundsIndex] = new Rect(fire_x - (flameSprite.getWidth(0) >> 1), fire_y - (flameSprite.getHeight(0) >> 1), flameSprite.getWidth(0) << 1, flameSprite.getHeight(0) << 1);
                }

                flameSprite.draw(graphics, 0, fire_x, fire_y);
                if (ammo[0] > 0) {
                    String s = "X " + ammo[0];
                    ammoIcons[0].draw(graphics, 0, itemBounds[ammoBoundsIndex].x, itemBounds[ammoBoundsIndex].y);

                    short j = MainFont.font.stringWidth(s);

                    // Places the count so it ends half its width short of the right edge (text 20
                    // wide gives viewWidth - 30), and bottom-aligns it with the ammo item's
                    // rectangle.
                    MainFont.font.drawString(graphics, s, (viewWidth - (j * 3) / 2), itemBounds[ammoBoundsIndex].y + itemBounds[ammoBoundsIndex].height - MainFont.font.getHeight(), coinClipArea);
                }
            } else {
                itemBounds[fireBoundsIndex] = null;
            }
        }

        if (aimer.phase == 2 || aimer.phase == 3) {
            paintItems(graphics);

            if (messageCount > 0) {
                drawMessages(graphics);
            }
        }

        drawTime(graphics);

        switch (aimer.phase) {
            case 1:
                // The backdrop extends 16 pixels above the HUD area and keeps the same bottom
                // edge.
                Backdrop.draw(graphics, 0, hudLayoutTop.area.x, hudLayoutTop.area.y - 16, hudLayoutTop.area.width, hudLayoutTop.area.height + 16);
                hudLayoutTop.draw(graphics);

                drawMessage(graphics, blinkOn);
                return;

            case 2:
                return;

            case 3: {
                int en_y = AppCanvas.toScreenY(100);
                // Text 160 is drawn at scaled Y 100 unless GameManager.phase is 1.
                if (GameManager.phase != 1) {
                    drawCenteredText(graphics, MainFont.smallFont, (new StringBuffer()).append("").append(TextTable.getText(160)).append("").toString(), en_y);
                }

                hudLayoutTop.draw(graphics);

                drawMessage(graphics, blinkOn);
                return;
            }

            case 4:
                if (GameApp.compactLayout) {
                    drawMenu(graphics);
                    drawMessage(graphics, blinkOn);
                } else {

                    drawMenu(graphics);
                    // Returns straight after the two fixed items, so in this mode the blinking
                    // message is not drawn.
                    if (closeOnPress) {
                        short menuY = GameManager.mainMenu.panel.area.y;

                        ((MainFont) GameManager.mainMenu).drawItem(graphics, 0, (new StringBuffer()).append("").append(TextTable.getText(93)).append("").toString(), menuY, MainFont.itemHeight, 0, 0);

                        ((MainFont) GameManager.mainMenu).drawItem(graphics, 1, (new StringBuffer()).append("").append(TextTable.getText(94)).append("").toString(), menuY, MainFont.itemHeight, 0, 1);
                        return;
                    }

                    drawMessage(graphics, blinkOn);
                }
                return;

            // Text entry: a bordered box holding the entered text, a 3-row keypad panel, a confirm
            // button and the selection cursor.
            case 5: {
                graphics.setColor(0xffffff);
                graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                graphics.setColor(0);
                // White fill followed by black fill inset by 2 leaves a 2-pixel white border, and
                // the panel and button below use the same trick.
                graphics.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
                // Each character takes one key cell: 3 characters with keyWidth 16 and keySpacing
                // 4 span 60 pixels, starting 30 left of the box centre.
                int text_x = (boxX + (boxWidth >> 1)) - (((keyWidth + keySpacing) * enteredText.length()) >> 1);
                int text_y = (boxY + (boxHeight >> 1)) - (MainFont.font.getHeight() >> 1);
                for (int k = 0; k < enteredText.length(); k++) {
                    char c = enteredText.charAt(k);
                    graphics.setColor(0xffffff);
                    MainFont.font.drawString(graphics, (new StringBuffer()).append("").append(c).toString(), text_x + (keyWidth + keySpacing) * k, text_y, coinClipArea);

                    // caret under the character being edited
                    if (editPosition == k) {
                        graphics.fillRect(text_x + (keyWidth + keySpacing) * k, text_y + MainFont.font.getHeight(), MainFont.font.stringWidth("W"), 2);
                    }
                }

                // The confirm button is as wide as label 270 plus one key, and 2.5 font lines
                // tall.
                int button_x = MainFont.font.stringWidth((new StringBuffer()).append("").append(TextTable.getText(270)).append("").toString()) + keyWidth;
                int button_y = MainFont.font.getHeight() * 2 + (MainFont.font.getHeight() >> 1);

                // Created once, using whatever label and cursor values are current. Its size is
                // reset every frame, and its position is set after the key loop.
                if (keyAreas[30] == null) {
                    keyAreas[30] = new Rect(labelX, labelY, cursorWidth, cursorHeight);
                }

                keyAreas[30].width = (short) button_x;
                keyAreas[30].height = (short) button_y;

                graphics.setColor(0xffffff);
                // The panel is enlarged by half a key on every side. The button is centred under
                // it, straddling the panel's bottom edge by half its height.
                graphics.fillRect(panelX - (keyWidth >> 1), panelY - (keyHeight >> 1), panelWidth + keyWidth, panelHeight + keyHeight);

                graphics.fillRect((panelX + (panelWidth >> 1)) - (button_x >> 1), panelY + panelHeight - (button_y >> 1), button_x, button_y);

                graphics.setColor(0);
                graphics.fillRect((panelX - (keyWidth >> 1)) + 2, (panelY - (keyHeight >> 1)) + 2, (panelWidth + keyWidth) - 4, (panelHeight + keyHeight) - 4);
                // The button's black fill starts at its top edge, so it has no top border and its
                // interior joins the panel.
                graphics.fillRect(((panelX + (panelWidth >> 1)) - (button_x >> 1)) + 2, panelY + panelHeight - (button_y >> 1), button_x - 4, button_y - 2);

                graphics.setColor(0xffffff);

                // One pass per column draws that column's key in all three rows. Rows two and
                // three must be at least as long as row one, and keyAreas holds 10 slots per row.
                for (int l = 0; l < keyRow1.length; l++) {
                    keyCellX = panelX + l * (keyWidth + keySpacing);
                    keyCellY = panelY;

                    labelX = (keyCellX + (keyWidth >> 1)) - (MainFont.font.stringWidth((new StringBuffer()).append("").append(keyRow1[l]).toString()) >> 1);

                    labelY = (panelY + (keyHeight >> 1)) - (MainFont.font.getHeight() >> 1);

                    cursorWidth = aimSprite.getWidth(0);
                    cursorHeight = aimSprite.getHeight(0);

                    MainFont.font.drawString(graphics, (new StringBuffer()).append("").append(keyRow1[l]).toString(), labelX, labelY, coinClipArea);

                    // Key rectangles are created on first draw at the label position with the
                    // cursor sprite's size, and are not moved afterwards.
                    if (keyAreas[l] == null) {
                        keyAreas[l] = new Rect(labelX, labelY, cursorWidth, cursorHeight);
                    }

                    labelY += keyHeight + lineSpacing;
                    MainFont.font.drawString(graphics, (new StringBuffer()).append("").append(keyRow2[l]).toString(), labelX, labelY, coinClipArea);

                    if (keyAreas[l + 10] == null) {
                        keyAreas[l + 10] = new Rect(labelX, labelY, cursorWidth, cursorHeight);
                    }

                    labelY += keyHeight + lineSpacing;
                    MainFont.font.drawString(graphics, (new StringBuffer()).append("").append(keyRow3[l]).toString(), labelX, labelY, coinClipArea);

                    if (keyAreas[l + 20] == null) {
                        keyAreas[l + 20] = new Rect(labelX, labelY, cursorWidth, cursorHeight);
                    }

                    cursorX = keyCellX + (keyWidth >> 1) - (cursorWidth >> 1);
                    cursorY = keyCellY + (keyHeight >> 1) - (cursorHeight >> 1);

                    // map the cursor index to its column and row
                    cursorColumn = cursorIndex;
                    // Indices 10-19 move the cursor down one row and 20-29 down two rows. For
                    // example, 23 gives column 3 with a Y offset of 2 * (keyHeight + lineSpacing).
                    if (cursorColumn > 9) {
                        if (cursorColumn > 19) {
                            cursorColumn -= 20;
                            cursorY = keyCellY + (keyHeight >> 1) - (cursorHeight >> 1) + (keyHeight + lineSpacing) * 2;
                        } else {
                            cursorColumn -= 10;
                            cursorY = keyCellY + (keyHeight >> 1) - (cursorHeight >> 1) + (keyHeight + lineSpacing);
                        }
                    }

                    // The cursor is drawn only in the column it selects, and never over the keys
                    // when the confirm button is selected.
                    if (l == cursorColumn && cursorIndex < 30) {
                        aimSprite.draw(graphics, 0, cursorX, cursorY);
                    }
                }

                // After the loop labelY is the third row's label Y, so the button label goes
                // keyHeight below it.
                labelY += keyHeight + lineSpacing;
                labelY -= lineSpacing;
                keyAreas[30].y = (short) labelY;
                // Centres the button's rectangle horizontally on a 240-pixel width, not on
                // AppCanvas.screenWidth.
                keyAreas[30].x = (short) ((240 - keyAreas[30].width) >> 1);

                drawCenteredText(graphics, MainFont.font, (new StringBuffer()).append("").append(TextTable.getText(270)).append("").toString(), labelY);

                if (cursorIndex == 30) {
                    cursorX = (AppCanvas.screenWidth >> 1) - (cursorWidth >> 1);
                    cursorY = (labelY + (MainFont.font.getHeight() >> 1)) - (cursorHeight >> 1);

                    aimSprite.draw(graphics, 0, cursorX, cursorY);
                }

                drawMessage(graphics, blinkOn);
                return;
            }

            default:
                break;
        }
    }

    /**
     * Back parts of the layer are drawn only when layerMode is 0, and front parts are always
     * drawn.
     */
    private void drawLayer(Graphics graphics, int layer) {
        if (layerMode == 0) {
            drawLayerBack(graphics, layer);
        }
        drawLayerFront(graphics, layer);
    }

    /**
     * Draws the full frame. Housekeeping runs every 121 calls, even while paused, because the
     * counter check comes before the pause test.
     */
    public final void render(Graphics graphics) {
        frameCounter++;
        if (frameCounter > 120) {
            Application.housekeeping();
            frameCounter = 0;
        }

        if (GameApp.paused) {
            return;
        }

        // With the menu open the scene is skipped, but the clear, coin count and message steps
        // below still run.
        if (GameApp.menuOpen) {
            drawMenuOverlay(graphics);
        } else {
            if (resetPending) {
                resetView(0);
                resetPending = false;
            }

            // Layers are painted 2, 1, 0, so layer 0 ends up on top.
            sortDrawOrder();
            drawBackground(graphics);

            // Sprite drawing can leave a reduced clip, so it is widened to twice the screen size
            // before the next full-size drawing. This check is repeated below.
            if (Sprite.clipDirty) {
                graphics.setClip(0, 0, AppCanvas.screenWidth * 2, AppCanvas.screenHeight * 2);
                Sprite.clipDirty = false;
            }

            drawLayer(graphics, 2);

            drawLayer(graphics, 1);

            drawLayer(graphics, 0);

            Sprite wave = sceneSprites[6];
            // Clamps the 16.16 scroll and negates it, so startX is the world's left edge in screen
            // pixels. For example, with worldWidth 960, screenWidth 240 and scrollX 100 << 16,
            // startX is -100.
            int scroll = -Trig.clamp(scrollX, 0,
                    worldWidth - AppCanvas.screenWidth < 0 ? -(-(worldWidth - AppCanvas.screenWidth) << 16)
                    : worldWidth - AppCanvas.screenWidth << 16);
            int offsetY = groundY - wave.getHeight(0);
            int startX = scroll < 0 ? -(-scroll >> 16) : scroll >> 16;

            if (GameManager.phase == 0 && !isArcadeMode()) {
                if (flyY < AppCanvas.screenHeight) {
                    // float about
                    flyX += -1 + Aimer.randomRange(0, 2);
                    if (flyHoldTime <= 0) {
                        ++flyStep;
                        // On screen flyStep goes 1 (move down) then 2 (reset without moving), so
                        // the sprite falls at half speed. Off screen it falls one pixel every
                        // frame.
                        if (flyX + startX >= 0 - flyWidth
                                && flyX + startX <= AppCanvas.screenWidth) {
                            if (flyStep < 2) {
                                flyY++;
                            } else {
                                flyStep = 0;
                            }
                        } else {
                            flyY++;
                        }
                    }

                    if (flyY >= 0 - flyHeight) {
                        if (flyX + startX >= 0 - flyWidth
                                && flyX + startX <= AppCanvas.screenWidth) {
                            if (flySprite != null) {
                                flySprite.draw(graphics, 0, flyX + startX, flyY);
                            }
                        } else {
                            // off screen: point towards it
                            if (leftArrowLabel == null) {
                                leftArrowLabel = "<< " + TextTable.getText(315) + "";
                            }
                            if (rightArrowLabel == null) {
                                rightArrowLabel = "" + TextTable.getText(315) + "" + " >>";
                            }

                            // While the sprite is out of view, an arrow label at mid-height points
                            // to the side it is on.
                            if (flyX + startX < 0 - flyWidth) {
                                MainFont.smallFont.drawString(graphics, leftArrowLabel,
                                        2, (AppCanvas.screenHeight >> 1),
                                        coinClipArea);
                            } else if (flyX + startX > AppCanvas.screenWidth) {
                                MainFont.smallFont.drawString(
                                        graphics,
                                        rightArrowLabel,
                                        AppCanvas.screenWidth
                                        - (MainFont.smallFont
                                                .stringWidth(rightArrowLabel) + 2),
                                                (AppCanvas.screenHeight >> 1), coinClipArea);
                            }
                        }
                    }
                } else {
                    // Once the sprite reaches the bottom of the screen, resetShot(0) is called on
                    // every frame that stays true.
                    resetShot(0);
                }
            }

            // Tiles the ground strip from the scrolled left edge until it passes viewWidth, always
            // drawing at least one tile. For example, width 64 from -100 draws at -100, -36, 28
            // and so on.
            do {
                wave.draw(graphics, 0, startX, offsetY);
            } while ((startX += wave.getWidth(0)) < viewWidth);

            if (overlayMode == 1) {
                if (Sprite.clipDirty) {
                    graphics.setClip(0, 0, AppCanvas.screenWidth * 2, AppCanvas.screenHeight * 2);
                    Sprite.clipDirty = false;
                }

                // Records when the panel was shown and saves the current timestamp while the menu
                // panel replaces the HUD.
                pauseStartTime = (int) System.currentTimeMillis();
                savedTimestamp = currentTimestamp;
                GameManager.mainMenu.showPanel(graphics, backRegion, true);
                backRegion.draw(graphics);
                drawPromptText(graphics);
            } else {
                drawGUI(graphics);
            }

            if (Sprite.clipDirty) {
                graphics.setClip(0, 0, AppCanvas.screenWidth * 2, AppCanvas.screenHeight * 2);
                Sprite.clipDirty = false;
            }

            graphics.setColor(0xff0000);

            // When showMarkers is set, each marker frame k is centred in itemBounds[k].
            for (int k = 0; k < markerSprites.count; k++) {
                if (showMarkers) {
                    markerSprites.draw(graphics, k, itemBounds[k].x
                            + ((itemBounds[k].width - markerSprites
                                    .getWidth(k)) >> 1), itemBounds[k].y + ((itemBounds[k].height - markerSprites.getHeight(k)) >> 1));
                }
            }
        }

        // A one-shot white fill over everything drawn so far.
        if (clearScreen) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
            clearScreen = false;
        }

        if (GameManager.phase != 0) {
            drawCoinCount(graphics);
        }

        // The message covers the whole screen in black with the coin count redrawn on top. The
        // frame that finds the time used up still draws it once more.
        if (messageDuration > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);

            drawCoinCount(graphics);

            int delta = (int) (System.currentTimeMillis() - messageStartTime);
            if (delta >= messageDuration) {
                messageDuration = 0;
            }
            // The message box is drawn at a third of the screen height, raised by half a font
            // line.
            drawMessageBox(graphics, MainFont.font, (new StringBuffer()).append("").append(message).toString(),
                    AppCanvas.screenHeight / 3 - (MainFont.font.getHeight() >> 1));
        }
    }
}
