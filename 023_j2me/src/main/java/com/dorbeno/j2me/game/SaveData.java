/*
 * Runs a selection screen over fifteen portrait slots, and a trophy screen with falling ticker
 * tape when state is 6. onEnter loads the sheets for the layout that MainMenu.mode2 picks: one
 * sliding row when it is 0, six staggered columns otherwise. It then sizes the portraits, computes
 * the grid origin and parks the slots off-screen. Each paint eases the slots in, marks the
 * selected one, draws its name and a four-bar stat panel, and moves state from 0 to 2 once every
 * slot has arrived. handleInput steers moveCursor and, in state 2, confirms an unlocked pick; the
 * static selection fields outlive each instance and are persisted by saveState and loadState.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.display.Bounds;
import com.dorbeno.j2me.lib.display.ClipFlags;
import com.dorbeno.j2me.lib.display.GameScreen;
import com.dorbeno.j2me.lib.display.Panel;
import com.dorbeno.j2me.lib.display.ResourceFile;
import com.dorbeno.j2me.lib.sound.Sound;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.scene.SceneManager;
import com.dorbeno.j2me.lib.scene.Screen;
import com.dorbeno.j2me.lib.ui.widget.TextLabel;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class SaveData extends Screen {

    /**
     * Column of each slot in the mode-1 layout. Slots 0-1, 2-4, 5-8, 9-11, 12-13 and 14 form
     * columns 0 to 5, of sizes 2, 3, 4, 3, 2 and 1. The jump tables in moveCursor use these same
     * boundaries, so both must change together.
     */
    private static int[] columnIndex = {0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5};
    /**
     * Vertical offset of each slot in half portrait heights. Each column is symmetric about zero,
     * so every column is centred on gridY; column 2, for example, places slots 5-8 at -3, -1, 1
     * and 3 halves.
     */
    private static int[] rowOffsets = {-1, 1, -2, 0, 2, -3, -1, 1, 3, -2, 0, 2, -1, 1, 0};

    /**
     * Set to 0 by the constructor and by resetState, and passed as the first argument to
     * GameLogic.setDifficulty on confirm.
     */
    private static int cursor = 0;
    /**
     * Selected slot, 0..14. moveCursor keeps it equal to selRow * 15 + selCol, and since selRow is
     * never changed there it always equals selCol. It indexes unlocked, highlighted and the
     * portrait frames.
     */
    static int selected = 0;
    /**
     * Last ringTarget handed to drawPanel; each drawPanel call eases targetOffsets toward it.
     */
    private int targetRing;
    /**
     * Top of the stat panel, rewritten on every drawPanel call. It is still 0 when gridY's
     * initializer copies it below.
     */
    private int condY;
    /**
     * Flipped by paint each time blinkTimer gathers more than 250 ms of Application.frameTime; the
     * overshoot is kept, so the period stays near 250 ms.
     */
    private boolean blinkOn = false;
    private int blinkTimer = 0;
    /**
     * Minimum drawn width of a stat bar. drawSliderBar clamps every bar to at least this value.
     */
    private int cellSize = GameScreen.scaleX(20);
    /**
     * Full width of a stat bar at 100 percent. When the player bar sprite exists, the constructor
     * replaces it with the width of that sprite's region 1.
     */
    private int tileSize = GameScreen.scaleX(100);
    /**
     * Header text drawn over the bar; onEnter replaces it with string 73.
     */
    private String statusText = new StringBuffer().append("").append(Strings.getString(72)).append("").toString();
    /**
     * cursorRow and cursorCol are only derived in resetState and persisted; paint does not read
     * them.
     */
    private static int cursorRow = 0;
    private static int cursorCol = 0;
    /**
     * Grid position of the selection. Only the row 0 is ever used, so selCol alone picks the slot.
     */
    private static int selRow = 0;
    private static int selCol = 0;
    /**
     * Slide positions. Index 1 starts at the right screen edge and is eased leftward by paint.
     */
    private int[] slideOffsets = new int[2];
    /**
     * onEnter places these at successive multiples of tileSize to the left of 0 (start) and to the
     * right of the screen (target).
     */
    private int[] startOffsets = new int[4];
    private int[] targetOffsets = new int[4];
    /**
     * Animated position of each slot. resetPositions sets the start, and paint halves the distance
     * to the grid on every frame.
     */
    private int[] currentX = new int[15];
    private int[] currentY = new int[15];
    /**
     * Counts paints. Its bit 3 makes the header flash, 8 frames on and 8 off.
     */
    private int frameCount = 0;

    /**
     * Six RGB colours cycled across the rings of the mode-1 selection frame.
     */
    private static int[] ringColors = {16756224, 16685056, 16677120, 16669184, 16595456, 16521984};
    /**
     * Only its length is read, as the wrap point for ringOffsets. It equals the length of
     * ringColors, which keeps the palette index in range when drawing.
     */
    private static int[] altRingColors = {6742266, 5948411, 4889340, 3764476, 2705406, 1580542};

    /**
     * Sheets and sprites are created once in the constructor. Their pixel data is loaded in
     * onEnter and released in releaseResources, following MainMenu.mode2.
     */
    public static ResourceFile portraitSheet;
    private static ResourceFile smallPortraitSheet;
    public static ClipFlags portraitImage;
    public static ClipFlags smallPortraitImage;
    /**
     * One-frame image holding the small portrait of the selected slot. It is built by the
     * constructor and rebuilt by rebuildPortraitBuffer.
     */
    public static ClipFlags portraitBuffer;
    private static ResourceFile starSheet;
    private static ClipFlags starImage;
    private static ClipFlags lockBigImage;
    private static ResourceFile redTickerSheet;
    private static ClipFlags redTicker;
    private static ResourceFile blueTickerSheet;
    private static ClipFlags blueTicker;
    private static ResourceFile yellowTickerSheet;
    private static ClipFlags yellowTicker;
    private static ClipFlags lockSmallImage;
    private static ClipFlags trophyImage;
    private static ResourceFile tableLinesSheet;
    private static ClipFlags leftUpCorner;
    private static ClipFlags leftDownCorner;
    private static ClipFlags rightUpCorner;
    private static ClipFlags rightDownCorner;
    /**
     * Twelve falling tape pieces for the trophy screen, one entry per piece in each array.
     * tickerKinds cycles them through red, blue and yellow in turn.
     */
    private static int[] tickerFrames = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static int[] tickerSpeeds = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static int[] tickerKinds = {0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2};
    private static int[] tickerX = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static int[] tickerY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Size of one portrait cell including its gap. It stays 0 until onEnter measures the sprite.
     */
    private int portraitWidth = 0;
    private int portraitHeight = 0;
    /**
     * With portraitWidth still 0 this starts at half the screen width. onEnter recomputes it from
     * the measured cell size.
     */
    private int gridX = GameScreen.screenWidth - (portraitWidth << 2) >> 1;
    private int gridY = condY;
    /**
     * Height of the stat panel. onEnter replaces it with four text lines plus 4 when
     * MainMenu.shadowSprite exists.
     */
    private int rowHeight = GameScreen.scaleY(100);
    /**
     * 0 while slots slide in, 2 once all have arrived and a pick may be confirmed, 4 freezes the
     * ring colours, and 6 shows the trophy screen. paint draws nothing for 5 or values above 6.
     */
    public static int state = 0;
    /**
     * Shared scratch rectangle for measured text; paint overwrites its x and width on every use.
     */
    private static Bounds textRect = new Bounds(0, 0, 0, 0);
    /**
     * Frames of header flashing still left; onEnter sets it to 60.
     */
    private int messageTimer = 0;
    /**
     * Unlock flag per slot, where 1 means unlocked. Slots 0 and 1 start unlocked; any other value
     * counts as locked when drawing, but only 0 makes allUnlocked fail.
     */
    public static byte[] unlocked = {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * In mode 1, each slot flagged here gets SceneManager.iconImage drawn in its bottom-right
     * corner.
     */
    public static boolean[] highlighted = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    /**
     * Palette start index for each of the two ring animations. paint draws the rings starting from
     * index 1.
     */
    private int[] ringOffsets = new int[2];
    /**
     * Counts paints so that the palette offset shifts only every second frame.
     */
    private int ringTick = 0;
    /**
     * Region 1 of the player bar as first loaded, read in the constructor. drawSliderBar recuts
     * that region from these values each frame, so repeated cuts do not compound.
     */
    private int sliderLeft;
    private int sliderTop;
    private int sliderWidth;
    /**
     * When set, confirming on the trophy screen also switches to the credits screen, and the flag
     * is cleared.
     */
    public static boolean pendingReturn = false;
    /**
     * Frame of the spinning star behind the selected portrait. It advances once every starDelay
     * paints.
     */
    private static int starFrame = 0;
    private static int starTick = 0;
    private static int starDelay = 3;

    /**
     * Returns the name of slot index, read from string id 95 + 4 * index; for example, slot 3 uses
     * 107. Indexes outside 0..14 yield "".
     */
    public static final String getLabel(int index) {
        switch (index) {
            case 0:
                return new StringBuffer().append("").append(Strings.getString(95)).append("").toString();
            case 1:
                return new StringBuffer().append("").append(Strings.getString(99)).append("").toString();
            case 2:
                return new StringBuffer().append("").append(Strings.getString(103)).append("").toString();
            case 3:
                return new StringBuffer().append("").append(Strings.getString(107)).append("").toString();
            case 4:
                return new StringBuffer().append("").append(Strings.getString(111)).append("").toString();
            case 5:
                return new StringBuffer().append("").append(Strings.getString(115)).append("").toString();
            case 6:
                return new StringBuffer().append("").append(Strings.getString(119)).append("").toString();
            case 7:
                return new StringBuffer().append("").append(Strings.getString(123)).append("").toString();
            case 8:
                return new StringBuffer().append("").append(Strings.getString(127)).append("").toString();
            case 9:
                return new StringBuffer().append("").append(Strings.getString(131)).append("").toString();
            case 10:
                return new StringBuffer().append("").append(Strings.getString(135)).append("").toString();
            case 11:
                return new StringBuffer().append("").append(Strings.getString(139)).append("").toString();
            case 12:
                return new StringBuffer().append("").append(Strings.getString(143)).append("").toString();
            case 13:
                return new StringBuffer().append("").append(Strings.getString(147)).append("").toString();
            case 14:
                return new StringBuffer().append("").append(Strings.getString(151)).append("").toString();
            default:
                return "";
        }
    }

    /**
     * Creates every sheet and pulls its named sprites, then adopts the player bar's width for the
     * stat bars. The pixel data for the active layout is loaded later, in onEnter.
     */
    public SaveData() {
        portraitImage = (portraitSheet = new ResourceFile("/portraits.is", false)).getSprite("portrait");
        smallPortraitImage = (smallPortraitSheet = new ResourceFile("/smlportraits.is", false)).getSprite("smlportrait");
        starImage = (starSheet = new ResourceFile("/star.is", false)).getSprite("star");
        leftUpCorner = (tableLinesSheet = new ResourceFile("/tablelines.is", false)).getSprite("left-up");
        leftDownCorner = tableLinesSheet.getSprite("left-down");
        rightUpCorner = tableLinesSheet.getSprite("right-up");
        rightDownCorner = tableLinesSheet.getSprite("right-down");
        redTicker = (redTickerSheet = new ResourceFile("/redtickertape.is", false)).getSprite("redticker");
        blueTicker = (blueTickerSheet = new ResourceFile("/bluetickertape.is", false)).getSprite("blueticker");
        yellowTicker = (yellowTickerSheet = new ResourceFile("/yellowtickertape.is", false)).getSprite("yellowticker");
        // Built only when the small portrait sprite was found; it copies frame selected into a
        // one-frame image.
        if (smallPortraitImage != null) {
            portraitBuffer = ClipFlags.create(smallPortraitImage.getWidth(0), smallPortraitImage.getHeight(0), 1, (byte) 0);
            portraitBuffer.copyFrom(smallPortraitImage, selected, 0);
        }
        new TextLabel(SceneManager.titleFont, statusText);
        new TextLabel(SceneManager.textFont, getLabel(0));
        new TextLabel(SceneManager.textFont, getLabel(selected));

        // Bar geometry follows the sprite. For example, a region width of 90 gives tileSize 90 and
        // cellSize 18.
        if (MainMenu.playerBarSprite != null) {
            sliderLeft = MainMenu.playerBarSprite.getRegionX(1);
            sliderTop = MainMenu.playerBarSprite.getRegionY(1);
            sliderWidth = MainMenu.playerBarSprite.getWidth(1);
            tileSize = sliderWidth;
            cellSize = tileSize / 5;
        }
        // Resets only cursor; selected and the grid position keep their static values across
        // instances.
        cursor = 0;
    }

    /**
     * Puts the screen back to state 0 with slot 0 selected. The row and column fields are derived
     * with / 4 and % 4, so all four end up 0 here.
     */
    public static void resetState() {
        state = 0;
        cursor = 0;
        selected = 0;
        cursorRow = cursor / 4;
        cursorCol = cursor % 4;
        selRow = selected / 4;
        selCol = selected % 4;
    }

    /**
     * Must run before paint, because paint relies on the loaded sheets, portraitWidth, gridX and
     * gridY computed here. Loading, sizing and positioning must stay in this order: the grid uses
     * the portrait size, and resetPositions uses gridY.
     */
    public final void onEnter() {
        if (MainMenu.mode2 == 0) {
            portraitSheet.load();
            starSheet.load();
            lockBigImage = ClipFlags.load("/lockbig.png");
        } else {
            smallPortraitSheet.load();
            leftUpCorner.reload();
            leftDownCorner.reload();
            rightUpCorner.reload();
            rightDownCorner.reload();
            lockSmallImage = ClipFlags.load("/locksmall.png");
        }

        // The star advances every third paint until a confirm sets the delay to 1.
        starDelay = 3;
        messageTimer = 60;
        statusText = new StringBuffer().append("").append(Strings.getString(73)).append("").toString();
        // Cell size is the portrait image plus a scaled gap, which is wider in mode 1.
        if (MainMenu.mode2 == 0) {
            portraitWidth = portraitImage.getWidth(0) + GameScreen.scaleX(8);
            portraitHeight = portraitImage.getHeight(0) + GameScreen.scaleY(8);
        } else {
            portraitWidth = smallPortraitImage.getWidth(0) + GameScreen.scaleX(25);
            portraitHeight = smallPortraitImage.getHeight(0) + GameScreen.scaleY(8);
        }

        // Example with tileSize 100: startOffsets become -100, -200, -300 and -400, and
        // targetOffsets become screenWidth + 100 through screenWidth + 400.
        slideOffsets[0] = -tileSize;
        for (int idx = 0; idx < startOffsets.length; idx++) {
            startOffsets[idx] = -(tileSize * (idx + 1));
            targetOffsets[idx] = GameScreen.screenWidth + tileSize * (idx + 1);
        }
        slideOffsets[1] = GameScreen.screenWidth;

        if (MainMenu.shadowSprite != null) {
            rowHeight = (SceneManager.textFont.getHeight() << 2) + 4;
        }

        // Vertical room left once the bottom frame, the panel, the name line and the title are
        // taken away; the portrait row is centred in it.
        int gapSpace = GameScreen.screenHeight - SceneManager.frameImage.getHeight(0) - rowHeight - SceneManager.textFont.getHeight() - SceneManager.titleFont.getHeight();
        // Places the selected slot's column at screen centre. For example, with screenWidth 240,
        // portraitWidth 48 and selCol 2, gridX = 120 - 24 - 96 = 0, so slot 2 spans 96..144 around
        // x 120. Mode 1 first maps the slot to its column through columnIndex.
        int row = selCol;
        if (MainMenu.mode2 == 0) {
            gridX = (GameScreen.screenWidth >> 1) - (portraitWidth >> 1) - portraitWidth * row;
            gridY = SceneManager.titleFont.getHeight() + (gapSpace - portraitHeight >> 1);
        } else {
            gridX = (GameScreen.screenWidth >> 1) - (portraitWidth >> 1) - portraitWidth * columnIndex[row];
            gridY = SceneManager.titleFont.getHeight() + (gapSpace - portraitHeight >> 1);
        }

        // The trophy screen loads its art and scatters 12 tickers across the width, 10 to 50
        // pixels above the top. Any other state restarts the slide-in, which also forces state 0.
        if (state == 6) {
            if (trophyImage == null) {
                trophyImage = ClipFlags.load("/trophy.png");
            } else {
                trophyImage.reload();
            }

            redTickerSheet.load();
            blueTickerSheet.load();
            yellowTickerSheet.load();

            for (int idx = 0; idx < 12; idx++) {
                tickerSpeeds[idx] = GameLogic.randomInRange(1, 3);
                tickerX[idx] = GameLogic.randomInRange(0, GameScreen.screenWidth);
                tickerY[idx] = -GameLogic.randomInRange(10, 50);
            }
        } else {
            resetPositions();
        }

        // Starts sound 0 unless Sound.soundState is 2.
        if (Sound.soundState != 2) {
            Sound.play(0, 2, true);
        }
    }

    /**
     * Mirrors onEnter. It needs the same MainMenu.mode2 and state values that onEnter saw, so that
     * each sheet loaded there is released here.
     */
    public final void releaseResources() {
        lockBigImage = null;
        lockSmallImage = null;
        if (MainMenu.mode2 == 0) {
            portraitSheet.release();
            starSheet.release();
        } else {
            smallPortraitSheet.release();
            leftUpCorner.release();
            leftDownCorner.release();
            rightUpCorner.release();
            rightDownCorner.release();
        }

        if (state == 6) {
            trophyImage.release();
            redTickerSheet.release();
            blueTickerSheet.release();
            yellowTickerSheet.release();
        }
        trophyImage = null;
    }

    /**
     * All per-frame work happens in paint, so animation speed follows the paint rate.
     */
    public final void onTick() { }

    public final void paint(Graphics g) {
        int slotIndex;
        // Toggles blinkOn every 250 ms of accumulated frame time.
        blinkTimer += Application.frameTime;
        if (blinkTimer > 250) {
            blinkTimer -= 250;
            blinkOn = !blinkOn;
        }

        // States 0 to 4 share the selection view; state 6 is the trophy screen.
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                ClipFlags frame = MainMenu.barSprite;
                Font textFont = SceneManager.titleFont;
                // Centres the title font vertically inside the top bar.
                int statusY = (frame.getHeight(0) - textFont.getHeight()) / 2;
                frame.draw(g, 0, 0, 0);

                textRect.width = textFont.stringWidth(statusText);
                textRect.x = (short) (GameScreen.screenWidth - textRect.width >> 1);
                if (messageTimer > 0) {
                    messageTimer--;
                }
                // While messageTimer is above 0, the header is drawn only when bit 3 of frameCount
                // is set. After 60 frames it stays steady.
                if (messageTimer <= 0 || (frameCount & 8) > 0) {
                    textFont.drawString(g, statusText, textRect.x, statusY, GameScreen.viewport);
                }

                int selY = 0;
                int selX = 0;
                int arrivedCount = 0;

                // A single row is walked, so slotIndex equals col.
                for (int row = 0; row <= 0; row++) {
                    for (int col = 0; col < 15; col++) {
                        slotIndex = col + 0;
                        int targetX = gridX + col * portraitWidth;
                        int targetY = gridY + 0 * portraitHeight;
                        // Java's shift binds looser than minus, so each frame moves half the
                        // remaining distance. From -96 toward 0 the path is -48, -24, -12, -6, -3,
                        // -2, and then the snap below sets it to 0.
                        currentX[slotIndex] += targetX - currentX[slotIndex] >> 1;
                        currentY[slotIndex] += targetY - currentY[slotIndex] >> 1;
                        // Only X is snapped and counted; Y starts on its target because
                        // resetPositions uses gridY.
                        if (Math.abs(currentX[slotIndex] - targetX) <= 2) {
                            currentX[slotIndex] = targetX;
                            arrivedCount++;
                        }

                        int px = currentX[slotIndex];
                        int py = currentY[slotIndex];
                        // Mode 1 draws each slot at its fixed staggered spot. The easing above
                        // still runs, and it still decides when state 2 is reached.
                        if (MainMenu.mode2 == 1) {
                            px = gridX + columnIndex[slotIndex] * portraitWidth;
                            py = gridY + rowOffsets[slotIndex] * (portraitHeight >> 1);
                        }

                        // Unlocked slots draw their portrait frame and locked ones a lock image.
                        // In mode 0 the star appears behind the selected slot either way.
                        if (unlocked[slotIndex] == 1) {
                            if (MainMenu.mode2 == 0) {
                                if (slotIndex == selected) {
                                    // Centres the star over the portrait. For example, a 64-pixel
                                    // star over a 48-pixel portrait is shifted 8 pixels up and
                                    // left.
                                    int offset = starImage.getHeight(0) - portraitImage.getWidth(0) >> 1;
                                    starImage.draw(g, starFrame, px - offset, py - offset);
                                    // Advances the star frame every starDelay paints, wrapping at
                                    // the sheet's frame count.
                                    if (++starTick >= starDelay) {
                                        starTick = 0;
                                        if (++starFrame >= starImage.frameCount) {
                                            starFrame = 0;
                                        }
                                    }
                                }
                                portraitImage.draw(g, slotIndex, px, py);
                            } else {
                                smallPortraitImage.draw(g, slotIndex, px, py);

                                // Slots 0-4 (columns 0 and 1) get left connector pieces at their
                                // right edge, and slots 9-14 get right pieces at their left edge.
                                // Slots 5-8 get none.
                                if (slotIndex <= 4) {
                                    leftUpCorner.draw(g, 0, px + smallPortraitImage.getWidth(0), py);
                                    leftDownCorner.draw(g, 0, px + smallPortraitImage.getWidth(0), py + smallPortraitImage.getHeight(0) - leftDownCorner.getHeight(0));
                                } else if (slotIndex >= 9) {
                                    rightDownCorner.draw(g, 0, px - rightDownCorner.getWidth(0), py);
                                    rightUpCorner.draw(g, 0, px - rightDownCorner.getWidth(0), py + smallPortraitImage.getHeight(0) - leftDownCorner.getHeight(0));
                                }
                            }
                        } else if (MainMenu.mode2 == 0) {
                            if (slotIndex == selected) {
                                int offset = starImage.getHeight(0) - portraitImage.getWidth(0) >> 1;
                                starImage.draw(g, starFrame, px - offset, py - offset);
                                if (++starTick >= starDelay) {
                                    starTick = 0;
                                    if (++starFrame >= starImage.frameCount) {
                                        starFrame = 0;
                                    }
                                }
                            }
                            lockBigImage.draw(g, 0, px, py);
                        } else {
                            lockSmallImage.draw(g, 0, px, py);

                            if (slotIndex <= 4) {
                                leftUpCorner.draw(g, 0, px + smallPortraitImage.getWidth(0), py);
                                leftDownCorner.draw(g, 0, px + smallPortraitImage.getWidth(0), py + smallPortraitImage.getHeight(0) - leftDownCorner.getHeight(0));
                            } else if (slotIndex >= 9) {
                                rightDownCorner.draw(g, 0, px - rightDownCorner.getWidth(0), py);
                                rightUpCorner.draw(g, 0, px - rightDownCorner.getWidth(0), py + smallPortraitImage.getHeight(0) - leftDownCorner.getHeight(0));
                            }
                        }

                        boolean hl = highlighted[slotIndex];
                        // When ClipFlags.clipDirty is set, the clip is widened to twice the screen
                        // size and the flag cleared before raw Graphics drawing.
                        if (ClipFlags.clipDirty) {
                            g.setClip(0, 0, GameScreen.screenWidth << 1, GameScreen.screenHeight << 1);
                            ClipFlags.clipDirty = false;
                        }

                        // Mode 1 frames each portrait in two colours: an inner rectangle and a
                        // second one a pixel further out.
                        if (MainMenu.mode2 == 1) {
                            g.setColor(0x00B9B4E0);
                            g.drawRect(px, py, smallPortraitImage.getWidth(0), smallPortraitImage.getHeight(0));
                            g.setColor(0x003B3185);
                            g.drawRect(px - 1, py - 1, smallPortraitImage.getWidth(0) + 2, smallPortraitImage.getHeight(0) + 2);
                            if (hl) {
                                SceneManager.iconImage.draw(g, 0,
                                        px + smallPortraitImage.getWidth(0) - SceneManager.iconImage.getWidth(0) - 1,
                                        py + smallPortraitImage.getHeight(0) - SceneManager.iconImage.getHeight(0) - 1);
                            }
                        }

                        // Keeps the draw position of the selected slot so the ring frame can
                        // surround it.
                        if (selCol == col && selRow == 0) {
                            selX = px;
                            selY = py;
                        }
                    }
                }

                // Requires all 15 slots to snap in the same frame, and only moves state 0 to 2.
                if (arrivedCount == currentX.length && state == 0) {
                    state = 2;
                }

                if (MainMenu.mode2 == 1) {
                    int[] ringPalette = ringColors;
                    int width = smallPortraitImage.getWidth(0);
                    int height = smallPortraitImage.getHeight(0);

                    if (ClipFlags.clipDirty) {
                        g.setClip(0, 0, GameScreen.screenWidth << 1, GameScreen.screenHeight << 1);
                        ClipFlags.clipDirty = false;
                    }

                    // Concentric rectangles around the selected portrait, cycling through the palette
                    int ringRadius = GameScreen.scaleY(5);
                    // Each ring is one pixel larger on every side and takes the next palette
                    // colour, wrapping after 6. Because the start index keeps decreasing, the
                    // colours appear to travel outward.
                    int paletteIndex = ringOffsets[1];
                    for (int ring = 0; ring < ringRadius; ring++) {
                        g.setColor(ringPalette[paletteIndex]);
                        g.drawRect(selX - ring, selY - ring, width + (ring << 1), height + (ring << 1));
                        if (++paletteIndex > ringPalette.length - 1) {
                            paletteIndex = 0;
                        }
                    }

                    // Every second paint the offset drops by one, wrapping from 0 to 5. State 1
                    // moves slot 0 and other states move slot 1, while state 4 freezes both.
                    if (state != 4) {
                        int ringSlot = (state == 1) ? 0 : 1;
                        if (++ringTick > 1) {
                            ringTick = 0;
                            if (--ringOffsets[ringSlot] < 0) {
                                ringOffsets[ringSlot] = altRingColors.length - 1;
                            }
                        }
                    }
                }

                Font labelFont = SceneManager.textFont;
                int labelMargin = GameScreen.scaleX(8);
                // Baseline of the name line, which sits directly above the panel.
                int countY = GameScreen.screenHeight - SceneManager.frameImage.getHeight(0) - rowHeight - SceneManager.textFont.getHeight();
                textRect.x = (short) labelMargin;
                textRect.width = labelFont.stringWidth(getLabel(cursor));
                // The name is shown once the slots have arrived (state above 1), or at once in
                // mode 1. Locked slots show string 94 instead.
                if (state > 1 || MainMenu.mode2 == 1) {
                    textRect.x = (short) (GameScreen.screenWidth >> 1);
                    if (unlocked[selected] == 1) {
                        textRect.width = labelFont.stringWidth(getLabel(selected));
                        labelFont.drawString(g, getLabel(selected), textRect.x - (textRect.width >> 1), countY, GameScreen.viewport);
                    } else {
                        textRect.width = labelFont.stringWidth(new StringBuffer().append("").append(Strings.getString(94)).append("").toString());
                        labelFont.drawString(g, new StringBuffer().append("").append(Strings.getString(94)).append("").toString(), textRect.x - (textRect.width >> 1), countY, GameScreen.viewport);
                    }
                }

                // Eases slideOffsets[1] toward the right edge, less the bar width and margin,
                // halving the gap each frame.
                slideOffsets[1] += GameScreen.screenWidth - (tileSize + labelMargin) - slideOffsets[1] >> 1;
                int slotY = countY + SceneManager.textFont.getHeight();
                // Mode 1 shows the selected slot's real stats only when it is unlocked; otherwise
                // drawPanel shows placeholder bars.
                if (unlocked[selected] == 1) {
                    drawPanel(g, 1, selected, GameScreen.screenWidth >> 1, slotY);
                    break;
                } else {
                    drawPanel(g, 0, selected, GameScreen.screenWidth >> 1, slotY);
                    break;
                }
            case 6:
                // Centres the trophy horizontally and rests its bottom on the bottom frame. Three
                // title lines follow from y 5, one font height apart.
                trophyImage.draw(g, 0, GameScreen.screenWidth - trophyImage.getWidth(0) >> 1, GameScreen.screenHeight - SceneManager.frameImage.getHeight(0) - trophyImage.getHeight(0));
                MatchScreen.drawCenteredText(g, SceneManager.titleFont, new StringBuffer().append("").append(Strings.getString(76)).append("").toString(), 5);
                int matchLineY = 5 + SceneManager.titleFont.getHeight();
                MatchScreen.drawCenteredText(g, SceneManager.titleFont, new StringBuffer().append("").append(Strings.getString(77)).append("").toString(), matchLineY);
                matchLineY += SceneManager.titleFont.getHeight();
                MatchScreen.drawCenteredText(g, SceneManager.titleFont, new StringBuffer().append("").append(Strings.getString(78)).append("").toString(), matchLineY);

                // Each ticker draws in its own colour, steps its frame, and falls by its speed.
                for (slotIndex = 0; slotIndex < 12; slotIndex++) {
                    switch (tickerKinds[slotIndex]) {
                        case 0:
                            redTicker.draw(g, tickerFrames[slotIndex], tickerX[slotIndex], tickerY[slotIndex]);
                            break;
                        case 1:
                            blueTicker.draw(g, tickerFrames[slotIndex], tickerX[slotIndex], tickerY[slotIndex]);
                            break;
                        case 2:
                            yellowTicker.draw(g, tickerFrames[slotIndex], tickerX[slotIndex], tickerY[slotIndex]);
                    }

                    tickerFrames[slotIndex]++;
                    // Every colour wraps on the red sheet's frame count, so the three sheets are
                    // expected to share it.
                    if (tickerFrames[slotIndex] >= redTicker.frameCount) {
                        tickerFrames[slotIndex] = 0;
                    }

                    tickerY[slotIndex] += tickerSpeeds[slotIndex];
                    // A piece that falls below the screen respawns above the top at a random x,
                    // with a new speed drawn from randomInRange(2, 4).
                    if (tickerY[slotIndex] > GameScreen.screenHeight) {
                        tickerX[slotIndex] = GameLogic.randomInRange(0, GameScreen.screenWidth);
                        tickerY[slotIndex] = -GameLogic.randomInRange(10, 50);
                        tickerSpeeds[slotIndex] = GameLogic.randomInRange(2, 4);
                    }
                }
        }

        // Counts every paint, including the trophy screen, which keeps the header flash cadence
        // going.
        frameCount++;
    }

    /**
     * Parks slot i at -2 * (i + 1) * portraitWidth on the grid's row. With portraitWidth 48, slot
     * 0 starts at -96 and slot 14 at -1440, so farther slots need more halving steps and the row
     * unrolls from the left.
     */
    private void resetPositions() {
        state = 0;

        for (int row = 0; row <= 0; row++) {
            for (int col = 0; col < 15; col++) {
                int idx = col + 0;
                int offsetX = -((col + 1 << 1) * portraitWidth);
                int offsetY = gridY + 0 * portraitHeight;
                currentX[idx] = offsetX;
                currentY[idx] = offsetY;
            }
        }
    }

    /**
     * Draws one stat bar of the given percent at height y. In mode 0 it draws region 0 with its
     * right edge at screen centre; otherwise it draws region 1 starting at screen centre.
     */
    private void drawSliderBar(Graphics g, int mode, int value, int y) {
        // 16.16 fixed point: value percent of tileSize, clamped to [cellSize, tileSize]
        int pct = (value << 16) / 100;
        int cellSize100 = tileSize;
        int fixedCell = cellSize100 << 16;
        int percent = ((pct ^ fixedCell) & 0x8000000) != 0
                ? -(int) ((long) -pct * fixedCell >> 16)
                : (int) ((long) pct * fixedCell >> 16);
        // Example with tileSize 100 and cellSize 20: value 75 gives pct 49152, which becomes 75
        // pixels. Value 10 gives 9 pixels, which the clamp then raises to 20.
        int intPart = percent < 0 ? -(-percent >> 16) : percent >> 16;
        intPart = intPart < cellSize ? cellSize : intPart > tileSize ? tileSize : intPart;

        // Shrinks region 0 to intPart pixels and draws it so that it ends at the screen centre.
        if (mode == 0) {
            MainMenu.playerBarSprite.setRegion(0,
                    MainMenu.playerBarSprite.getRegionX(0),
                    MainMenu.playerBarSprite.getRegionY(0),
                    intPart,
                    MainMenu.playerBarSprite.getHeight(0));
            MainMenu.playerBarSprite.draw(g, 0,
                    (GameScreen.screenWidth >> 1) - MainMenu.playerBarSprite.getWidth(0),
                    y);
        } else {
            // Cuts the rightmost intPart pixels from the original region 1, using the saved slider
            // values, and draws them rightward from the centre.
            MainMenu.playerBarSprite.setRegion(1,
                    sliderLeft + (sliderWidth - intPart),
                    sliderTop,
                    intPart,
                    MainMenu.playerBarSprite.getHeight(1));
            MainMenu.playerBarSprite.draw(g, 1, GameScreen.screenWidth >> 1, y);
        }
    }

    /**
     * Draws the panel background, eases targetOffsets toward ringTarget, then draws four stat bars
     * with their labels in rows one text line apart. It records panelY in condY and ringTarget in
     * targetRing.
     */
    private void drawPanel(Graphics g, int mode, int index, int ringTarget, int panelY) {
        if (ClipFlags.clipDirty) {
            g.setClip(0, 0, GameScreen.screenWidth << 1, GameScreen.screenHeight << 1);
            ClipFlags.clipDirty = false;
        }

        condY = panelY;
        targetRing = ringTarget;

        int[] targets = targetOffsets;
        // Uses MainMenu's panel art when the shadow sprite exists. Otherwise it draws a plain
        // Panel edged by two lines at its top and bottom.
        if (MainMenu.shadowSprite != null) {
            MainMenu.drawPanel(g, 0, condY, rowHeight);
        } else {
            Panel.draw(g, 0, 0, condY, GameScreen.screenWidth, rowHeight);
            g.setColor(0xFFFF19);
            g.drawLine(0, condY, GameScreen.screenWidth, condY);
            g.drawLine(0, condY + rowHeight, GameScreen.screenWidth, condY + rowHeight);
        }
        short lineH = SceneManager.textFont.getHeight();
        // Centres the four text lines vertically inside rowHeight.
        int startY = condY + (rowHeight - (lineH << 2) >> 1);
        // Half the height difference between a text line and the bar centres each bar within its
        // line.
        int slotHeight = SceneManager.textFont.getHeight() - MainMenu.playerBarSprite.getHeight(0);
        int barOffset = (slotHeight >> 1);

        // Ease-in animation for target ring offsets
        for (int idx = 0; idx < targets.length; idx++) {
            targets[idx] += targetRing - targets[idx] >> 1;
        }

        // Real skill values 0 to 3 of the slot are shown only for the unlocked bar mode, once
        // ready or in mode 1. Otherwise every bar shows 10 percent, which lands on the cellSize
        // minimum.
        if (mode != 0 && (state > 1 || MainMenu.mode2 == 1)) {
            drawSliderBar(g, mode, GameLogic.getSkillValue(index, 0), startY + barOffset);
            drawSliderBar(g, mode, GameLogic.getSkillValue(index, 1), startY + barOffset + lineH);
            drawSliderBar(g, mode, GameLogic.getSkillValue(index, 2), startY + barOffset + (lineH << 1));
            drawSliderBar(g, mode, GameLogic.getSkillValue(index, 3), startY + barOffset + lineH * 3);
        } else {
            drawSliderBar(g, mode, 10, startY + barOffset);
            drawSliderBar(g, mode, 10, startY + barOffset + lineH);
            drawSliderBar(g, mode, 10, startY + barOffset + (lineH << 1));
            drawSliderBar(g, mode, 10, startY + barOffset + lineH * 3);
        }

        // Labels 79 to 82 are right-aligned to end gap pixels left of centre. A label wider than
        // half the screen in textFont is drawn in cursorFont instead, measured with its own width.
        String str = new StringBuffer().append("").append(Strings.getString(79)).append("").toString();
        int gap = GameScreen.scaleX(5);
        if (SceneManager.textFont.stringWidth(str) + gap > (GameScreen.screenWidth >> 1)) {
            SceneManager.cursorFont.drawString(g, str, (GameScreen.screenWidth >> 1) - SceneManager.cursorFont.stringWidth(str) - gap, startY, anchor);
        } else {
            SceneManager.textFont.drawString(g, str, (GameScreen.screenWidth >> 1) - SceneManager.textFont.stringWidth(str) - gap, startY, anchor);
        }

        str = new StringBuffer().append("").append(Strings.getString(80)).append("").toString();
        if (SceneManager.textFont.stringWidth(str) + gap > (GameScreen.screenWidth >> 1)) {
            SceneManager.cursorFont.drawString(g, str, (GameScreen.screenWidth >> 1) - SceneManager.cursorFont.stringWidth(str) - gap, startY + lineH, anchor);
        } else {
            SceneManager.textFont.drawString(g, str, (GameScreen.screenWidth >> 1) - SceneManager.textFont.stringWidth(str) - gap, startY + lineH, anchor);
        }

        str = new StringBuffer().append("").append(Strings.getString(81)).append("").toString();
        if (SceneManager.textFont.stringWidth(str) + gap > (GameScreen.screenWidth >> 1)) {
            SceneManager.cursorFont.drawString(g, str, (GameScreen.screenWidth >> 1) - SceneManager.cursorFont.stringWidth(str) - gap, startY + (lineH << 1), anchor);
        } else {
            SceneManager.textFont.drawString(g, str, (GameScreen.screenWidth >> 1) - SceneManager.textFont.stringWidth(str) - gap, startY + (lineH << 1), anchor);
        }

        str = new StringBuffer().append("").append(Strings.getString(82)).append("").toString();
        if (SceneManager.textFont.stringWidth(str) + gap > (GameScreen.screenWidth >> 1)) {
            SceneManager.cursorFont.drawString(g, str, (GameScreen.screenWidth >> 1) - SceneManager.cursorFont.stringWidth(str) - gap, startY + lineH * 3, anchor);
        } else {
            SceneManager.textFont.drawString(g, str, (GameScreen.screenWidth >> 1) - SceneManager.textFont.stringWidth(str) - gap, startY + lineH * 3, anchor);
        }
    }

    // In mode 1 the portraits form columns of different heights: left/right jump
    // between columns, up/down step within a column.
    private void moveCursor(int repeat, int direction) {
        int row = selRow;
        int col = selCol;
        // Directions 3 and 2 step down and up within a mode-1 column, wrapping inside it. For
        // example, direction 3 from slot 4 goes to 2, and direction 2 from slot 2 goes to 4. In
        // mode 0 these two directions change nothing.
        switch (direction) {
            case 3:
                if (MainMenu.mode2 == 1) {
                    switch (col) {
                        case 1:
                            col = 0;
                            break;
                        case 4:
                            col = 2;
                            break;
                        case 8:
                            col = 5;
                            break;
                        case 11:
                            col = 9;
                            break;
                        case 13:
                            col = 12;
                            break;
                        case 14:
                            col = 14;
                            break;
                        default:
                            col++;
                            break;
                    }
                }
                break;
            case 2:
                if (MainMenu.mode2 == 1) {
                    switch (col) {
                        case 0:
                            col = 1;
                            break;
                        case 2:
                            col = 4;
                            break;
                        case 5:
                            col = 8;
                            break;
                        case 9:
                            col = 11;
                            break;
                        case 12:
                            col = 13;
                            break;
                        case 14:
                            col = 14;
                            break;
                        default:
                            col--;
                            break;
                    }
                }
                break;
            // Mode 0 steps to the next slot, wrapping 14 to 0, and recentres gridX on it. Mode 1
            // jumps to the first slot of the next column, with 14 going to 0.
            case 1:
                if (MainMenu.mode2 == 0) {
                    if (++col > 14) {
                        col = 0;
                    }
                    gridX = (GameScreen.screenWidth >> 1) - (portraitWidth >> 1) - portraitWidth * col;
                    break;
                } else {
                    switch (col) {
                        case 0:
                        case 1:
                            col = 2;
                            break;
                        case 2:
                        case 3:
                        case 4:
                            col = 5;
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            col = 9;
                            break;
                        case 9:
                        case 10:
                        case 11:
                            col = 12;
                            break;
                        case 12:
                        case 13:
                            col = 14;
                            break;
                        case 14:
                            col = 0;
                            break;
                        default:
                            break;
                    }
                    gridX = (GameScreen.screenWidth >> 1) - (portraitWidth >> 1) - portraitWidth * columnIndex[col];
                    break;
                }
            // Reverse of direction 1. Mode 0 wraps 0 to 14; mode 1 jumps to the first slot of the
            // previous column, so any slot in column 1 goes to 0 and column 0 goes to 14.
            case 0:
                if (MainMenu.mode2 == 0) {
                    if (--col < 0) {
                        col = 14;
                    }
                    gridX = (GameScreen.screenWidth >> 1) - (portraitWidth >> 1) - portraitWidth * col;
                    break;
                } else {
                    switch (col) {
                        case 0:
                        case 1:
                            col = 14;
                            break;
                        case 2:
                        case 3:
                        case 4:
                            col = 0;
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            col = 2;
                            break;
                        case 9:
                        case 10:
                        case 11:
                            col = 5;
                            break;
                        case 12:
                        case 13:
                            col = 9;
                            break;
                        case 14:
                            col = 12;
                            break;
                        default:
                            break;
                    }
                    gridX = (GameScreen.screenWidth >> 1) - (portraitWidth >> 1) - portraitWidth * columnIndex[col];
                    break;
                }
            default:
                break;
        }
        selRow = row;
        selCol = col;
        // Recomputes selected so that drawing and confirming follow the new column.
        selected = selRow * 15 + selCol;
    }

    /**
     * Bits 1 and 8 step up and down, and bits 2 and 4 step back and forward, applied in that order
     * when several are set together. Any bit in 0x8010 confirms. It always returns true.
     */
    public final boolean handleInput(int flags, int id) {
        if ((flags & 1) != 0) {
            moveCursor(1, 2);
        }
        if ((flags & 8) != 0) {
            moveCursor(1, 3);
        }
        if ((flags & 2) != 0) {
            moveCursor(1, 0);
        }
        if ((flags & 4) != 0) {
            moveCursor(1, 1);
        }
        if ((flags & 0x8010) != 0) {
            // In state 2, confirming an unlocked slot records the difficulty and speeds up the
            // star. In mode 1 it picks a random challenge, then opens the challenge screen; a
            // locked slot does nothing.
            if (state == 2) {
                if (unlocked[selected] == 1) {
                    GameLogic.setDifficulty(cursor, selected);
                    starDelay = 1;
                    if (MainMenu.mode2 == 1) {
                        int rand = GameLogic.randomInRange(0, 2);
                        MainMenu.challengeScreen.setChallengeIndex(rand);
                    }
                    MainMenu.instance2.setScreen(MainMenu.challengeScreen);
                }
            } else if (state != 6) {
                if (state == 2) {
                    state = 4;
                    GameLogic.setDifficulty(cursor, selected);
                }
            } else {
                state = 0;
                GameApp.resetGame();
                if (pendingReturn) {
                    pendingReturn = false;
                    MainMenu.instance2.switchScreen(MainMenu.creditsScreen);
                }
            }
        }
        return true;
    }

    /**
     * True only when no slot holds 0; an empty table also returns true.
     */
    public static boolean allUnlocked() {
        for (int i = 0; i < unlocked.length; i++) {
            if (unlocked[i] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing until the constructor has built the buffer. It reloads the small sheet just
     * long enough to copy the selected frame, then releases it again.
     */
    public static void rebuildPortraitBuffer() {
        ClipFlags smallPortrait = smallPortraitImage;
        if (portraitBuffer != null && smallPortrait != null) {
            smallPortrait.reload();
            portraitBuffer = ClipFlags.create(smallPortrait.getWidth(0), smallPortrait.getHeight(0), 1, (byte) 0);
            portraitBuffer.copyFrom(smallPortrait, selected, 0);
            smallPortrait.release();
        }
    }

    /**
     * Refreshes the selected small portrait before the main menu opens.
     */
    public static void refreshAll() {
        rebuildPortraitBuffer();
        MainMenu.openMainMenu();
    }

    /**
     * Writes six ints in a fixed order that loadState must read back identically. A write failure
     * is swallowed, which can leave the stream partly written.
     */
    public static void saveState(DataOutputStream out) {
        try {
            out.writeInt(cursor);
            out.writeInt(selected);
            out.writeInt(cursorRow);
            out.writeInt(cursorCol);
            out.writeInt(selRow);
            out.writeInt(selCol);
        } catch (Exception e) { }
    }

    /**
     * Reads the six ints in saveState's order. If a read fails, the fields already read keep their
     * new values and the rest keep their old ones.
     */
    public static void loadState(DataInputStream in) {
        try {
            cursor = in.readInt();
            selected = in.readInt();
            cursorRow = in.readInt();
            cursorCol = in.readInt();
            selRow = in.readInt();
            selCol = in.readInt();
        } catch (Exception e) { }
    }
}
