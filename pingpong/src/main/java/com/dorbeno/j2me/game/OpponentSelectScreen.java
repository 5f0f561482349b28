/*
 * Shows a screen for choosing one of 15 opponents from a horizontal portrait strip, with the
 * opponent's name and four stat bars below it. enter() loads the sprites, sizes the tiles and
 * places every tile off-screen to the left. Each paint() eases the tiles toward their slots and
 * sets state to 2 once all 15 have snapped into place. handleKey() moves the selection, which
 * wraps at both ends and re-centres the strip, and it confirms the choice only in state 2. The
 * selection indices are static, so they outlive a single instance and can be written and read back
 * with saveState/loadState.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.canvas.GameCore;
import com.dorbeno.j2me.lib.canvas.Rect;
import com.dorbeno.j2me.lib.canvas.RenderUtil;
import com.dorbeno.j2me.lib.canvas.Sprite;
import com.dorbeno.j2me.lib.canvas.SpriteSheet;
import com.dorbeno.j2me.lib.canvas.TextSupport;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.screen.Resources;
import com.dorbeno.j2me.lib.ui.menu.Screen;
import com.dorbeno.j2me.lib.ui.widget.Label;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class OpponentSelectScreen extends Screen {
    // === FIELDS ===
    private boolean blinkOn;
    /**
     * Milliseconds summed from Application.frameDelta; paint subtracts 250 whenever it passes 250
     * and flips blinkOn.
     */
    private int blinkTimer;
    /**
     * Lower clamp for stat bar width in paintReel; it becomes rowHeight / 5 when the player bar
     * sprite exists.
     */
    private int colWidth;
    private int panelX;
    private int panelY;
    /**
     * Upper clamp and scale for stat bar width, and the step unit for the staggered slide targets
     * set in enter().
     */
    private int rowHeight;
    /**
     * Passed to GameLogic.setDifficulty and persisted; it is reset to 0 in the constructor and in
     * resetSelection.
     */
    private static int playerIndex;
    /**
     * Index 0..14 into the portrait frames, unlockStates and beaten; moveCursor keeps it equal to
     * opponentRow * 15 + opponentCol.
     */
    static int selectedOpponent;
    
    private String title;
    /**
     * Target position of tile 0; tile i targets startX + i * tileWidth, so changing startX makes
     * the whole strip glide.
     */
    private int startX;
    private int startY;
    private int tileWidth;
    private int tileHeight;

    /**
     * Values eased halfway toward a target on each frame; paint advances slideOffsets[1], and
     * paintSlots advances rightTargets toward panelX.
     */
    private int[] slideOffsets;
    private int[] leftTargets;
    private int[] rightTargets;

    /**
     * Current animated tile positions, which paint() moves toward their targets.
     */
    private int[] tileX;
    private int[] tileY;

    /**
     * Paint counter; bit 3 of it drives the title flash while countdown is positive.
     */
    private int frame;

    private static int playerRow;
    private static int playerCol;
    private static int opponentRow;
    private static int opponentCol;

    public static SpriteSheet portraitLoader;
    private static Sprite portraitSprite;
    public static Sprite portraits;
    private static Sprite backdropImage;

    private static SpriteSheet starLoader;
    private static Sprite starSprite;
    private static Sprite lockImage;
    
    /**
     * Height of the stat panel; enter() replaces the constructor value with four label-font rows
     * plus 4 when the shadow bar sprite exists.
     */
    private int columnHeight;
    /**
     * 0 while the tiles slide in and 2 once they have all arrived; paint() draws only for values 0
     * to 4.
     */
    public static int state;
    /**
     * Scratch rectangle reused for title and name measurements within a single paint.
     */
    private static Rect labelBox;
    /**
     * Frames left in the title flash; enter() sets it to 60.
     */
    private int countdown;
    public static byte[] unlockStates;
    public static boolean[] beaten;
    /**
     * Source rectangle of player bar frame 1, captured at construction so paintReel can crop from
     * the full width on every call.
     */
    private int panelBaseX;
    private int panelBaseY;
    private int panelFullWidth;
    public static boolean needsRedraw;
    public static boolean quickSaved;
    /**
     * Star animation frame, advanced once every starTicksPerFrame paints of the selected tile.
     */
    private static int starFrame;
    private static int starTick;
    private static int starTicksPerFrame;

    static {
        // Unused tables
        int[] portraitSprites = {0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5};
        int[] animationRates = {-1, 1, -2, 0, 2, -3, -1, 1, 3, -2, 0, 2, -1, 1, 0};
        playerIndex = 0;
        selectedOpponent = 0;
        playerRow = 0;
        playerCol = 0;
        opponentRow = 0;
        opponentCol = 0;
        int[] fillColors = {16756224, 16685056, 16677120, 16669184, 16595456, 16521984};
        int[] emptyColors = {6742266, 5948411, 4889340, 3764476, 2705406, 1580542};
        int[] slotXs = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] slotYs = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] slotFrames = {0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2};
        int[] slotDx = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] slotDy = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        state = 0;
        labelBox = new Rect(0, 0, 0, 0);
        // Every opponent starts unlocked; paint and handleKey treat any value other than 1 as
        // locked.
        unlockStates = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        // Read only when GameMenuScreen.gameMode is 1, to decide whether a portrait gets the
        // badge.
        beaten = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false};
        needsRedraw = false;
        starFrame = 0;
        starTick = 0;
        starTicksPerFrame = 3;
    }

    /**
     * Maps an opponent index 0..14 to its display name; any other index returns an empty string.
     */
    public static final String getOpponentName(int i) {
        switch (i) {
            case 0:  return "GRACE";
            case 1:  return "RYO";
            case 2:  return "MICHA";
            case 3:  return "YAN";
            case 4:  return "LUCY";
            case 5:  return "NIKKI";
            case 6:  return "CHAN";
            case 7:  return "MATT";
            case 8:  return "BORIS";
            case 9:  return "KATY";
            case 10: return "MARK";
            case 11: return "SHAUN";
            case 12: return "NAT";
            case 13: return "MARY";
            case 14: return "JOHN";
            default: return "";
        }
    }

    /**
     * Builds the sprite sheets and reads the player bar geometry; positions derived from tile size
     * are computed again in enter().
     */
    public OpponentSelectScreen() {
        blinkOn = false;
        blinkTimer = 0;
        colWidth = GameCore.toScreenX(20);
        rowHeight = GameCore.toScreenX(100);
        title = "PLAYER";
        slideOffsets = new int[2];
        leftTargets = new int[4];
        rightTargets = new int[4];
        tileX = new int[15];
        tileY = new int[15];
        frame = 0;
        tileWidth = 0;
        tileHeight = 0;
        // tileWidth is still 0 here, so this equals half the screen width; enter() replaces it.
        startX = GameCore.screenWidth - (tileWidth << 2) >> 1;
        startY = panelY;
        columnHeight = GameCore.toScreenY(100);
        countdown = 0;

        // Load portrait sprite
        portraitLoader = new SpriteSheet("/portraits.is", false);
        // The portrait sprite is shared through the public static portraits field.
        portraitSprite = portraitLoader.getSprite("portrait");
        portraits = portraitSprite;

        // Load star sprite
        starLoader = new SpriteSheet("/star.is", false);
        starSprite = starLoader.getSprite("star");

        // Create backdrop for selected portrait
        if (portraitSprite != null) {
            // The backdrop is a one-frame copy of the selected opponent's portrait and is created
            // only when the portrait sprite was found.
            backdropImage = Sprite.create(
                portraitSprite.getFrameWidth(0), 
                portraitSprite.getFrameHeight(0), 
                1, (byte) 0);
            backdropImage.copyFrame(portraitSprite, selectedOpponent, 0);
        }

        // Create text labels
        new Label(Resources.headerFont, title);
        new Label(Resources.labelFont, getOpponentName(0));
        new Label(Resources.labelFont, getOpponentName(selectedOpponent));

        // Get player bar dimensions from menu screen
        if (GameMenuScreen.playerBarImage != null) {
            // Frame 1 of the shared player bar gives the full-width bar that paintReel crops.
            panelBaseX = GameMenuScreen.playerBarImage.getFrameX(1);
            panelBaseY = GameMenuScreen.playerBarImage.getFrameY(1);
            panelFullWidth = GameMenuScreen.playerBarImage.getFrameWidth(1);
            // The maximum bar width becomes the full frame width, and the minimum becomes a fifth
            // of it, so a stat draws at no less than 20% width.
            rowHeight = panelFullWidth;
            colWidth = rowHeight / 5;
        }

        // Set initial player index
        playerIndex = 0;
    }

    /**
     * Reset the player and opponent selection to the first entry.
     */
    public static void resetSelection() {
        state = 0;
        playerIndex = 0;
        selectedOpponent = 0;
        // Row and column are derived from the index using a width of 4; with both indices at 0,
        // all four come out 0.
        playerRow = playerIndex / 4;
        playerCol = playerIndex % 4;
        opponentRow = selectedOpponent / 4;
        opponentCol = selectedOpponent % 4;
    }

    /**
     * Must run before paint(): it loads the sheets and lock image that paint draws, and it sizes
     * the tiles from the loaded portrait.
     */
    public final void enter() {
        // Load portrait sprites
        portraitLoader.load();
        
        // Load star sprites
        starLoader.load();
        
        // Load locked overlay
        lockImage = Sprite.load("/lockbig.png");
        
        starTicksPerFrame = 3;
        // 60 frames of title flashing; see paint.
        countdown = 60;
        title = "SELECT OPPONENT";
        
        // Calculate tile size from portrait sprite
        tileWidth = portraitSprite.getFrameWidth(0) + GameCore.toScreenX(8);
        // Each tile is a portrait frame plus 8 scaled pixels of spacing on each axis.
        tileHeight = portraitSprite.getFrameHeight(0) + GameCore.toScreenY(8);
        
        // Initialize slide animation offsets
        slideOffsets[0] = -rowHeight;
        // Target i lies (i + 1) * rowHeight past the left edge, with the matching right target the
        // same distance past the right edge, which staggers the entries.
        leftTargets[0] = -rowHeight * 1;
        rightTargets[0] = GameCore.screenWidth + rowHeight * 1;
        leftTargets[1] = -rowHeight * 2;
        rightTargets[1] = GameCore.screenWidth + rowHeight * 2;
        leftTargets[2] = -rowHeight * 3;
        rightTargets[2] = GameCore.screenWidth + rowHeight * 3;
        leftTargets[3] = -rowHeight * 4;
        rightTargets[3] = GameCore.screenWidth + rowHeight * 4;
        slideOffsets[1] = GameCore.screenWidth;
        
        // Panel height from the label font when the shadow bar is available
        if (GameMenuScreen.shadowImage != null) {
            // Four label rows, one per stat, plus 4 pixels.
            columnHeight = (Resources.labelFont.getHeight() << 2) + 4;
        }

        // Calculate starting position
        int anchorY = GameCore.screenHeight - 
            Resources.bottomBar.getFrameHeight(0) - 
            columnHeight - 
            Resources.labelFont.getHeight() - 
            Resources.headerFont.getHeight();
        
        // Center the strip horizontally on the selected opponent
        startX = (GameCore.screenWidth >> 1) - (tileWidth >> 1) - tileWidth * opponentCol;
        // Vertically centres the strip between the header and anchorY, which is the space left
        // above the name line and stat panel; for example, a header of 12, anchorY 150 and
        // tileHeight 40 give 12 + 55 = 67, then 69 after the next line.
        startY = Resources.headerFont.getHeight() + 
            (anchorY - tileHeight >> 1);
        
        startY += 2;

        // Initialize tile positions
        state = 0;
        // Resetting state to 0 first means paint replays the slide-in and has to reach state 2
        // again before a pick is accepted.
        for (int r = 0; r <= 0; r++) {
            for (int col = 0; col < 15; col++) {
                int tileIndex = col + 0;
                // Tile col starts at -2 * (col + 1) tile widths, so tile 0 starts 2 widths
                // off-screen and tile 14 starts 30 widths off-screen; later tiles travel farther
                // and arrive later.
                int finalY = startY + 0 * tileHeight;
                
                // Start off-screen for slide-in animation
                tileX[tileIndex] = -((col + 1 << 1) * tileWidth);
                tileY[tileIndex] = finalY;
            }
        }
    }

    /**
     * Drops the lock image and unloads both sheets; enter() must run again before the next paint.
     */
    public final void exit() {
        // Release resources
        lockImage = null;
        
        // Unload sprite loaders
        portraitLoader.unload();
        starLoader.unload();
    }

    /**
     * All animation is advanced in paint, so this is empty.
     */
    public final void tick() {
    }

    /**
     * Draws the screen and advances every animation by one step per call, so the animation speed
     * follows the paint rate.
     */
    public final void paint(Graphics g) {
        // Toggle the blink flag every 250 ms
        blinkTimer += Application.frameDelta;
        // A single subtraction keeps any overshoot; for example, a total of 270 leaves 20 and
        // flips the flag.
        if (blinkTimer > 250) {
            blinkTimer -= 250;
            blinkOn = !blinkOn;
        }

        // Only states 0 to 4 draw anything; any other state leaves the frame blank apart from the
        // counter.
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                Sprite barImg = GameMenuScreen.barImage;
                BitmapFont titleFont = Resources.titleFont;
                
                // Calculate label vertical center: 2 + ((barHeight - fontHeight) / 2)
                int labelY = ((barImg.getFrameHeight(0) - titleFont.getHeight()) / 2) + 2;
                
                // Draw title background bar
                barImg.drawFrame(g, 0, 0, 0);
                
                // Calculate centered label box
                labelBox.width = titleFont.stringWidth(title);
                // Centres the title horizontally; for example, screen 240 and text 100 gives x =
                // 70.
                labelBox.x = (short)((GameCore.screenWidth - labelBox.width) >> 1);
                
                // Blink countdown timer
                if (countdown > 0) {
                    countdown--;
                }
                
                // Alternate visibility based on frame while the countdown runs
                if (countdown <= 0 || (frame & 8) <= 0) {
                    // While countdown is positive, the title shows for 8 frames and hides for 8
                    // frames; after 60 frames it stays visible.
                    titleFont.drawString(g, title, labelBox.x, labelY, GameCore.clip);
                }

                // Animate tile positions (slide from left to centered position)
                int animFrameCount = 0;
                // A single row of 15 tiles; tileIndex equals i.
                for (int animSet = 0; animSet <= 0; animSet++) {
                    for (int i = 0; i < 15; i++) {
                        int tileIndex = i + 0;
                        // Each paint moves a tile half the remaining distance, with floor rounding
                        // from the shift; for example, from -200 toward 40 it goes to -80, -20,
                        // 10, 25, 32, 36, then 38, which snaps to 40.
                        int tx = startX + i * tileWidth;
                        int ty = startY + 0 * tileHeight;
                        
                        // Interpolate toward target position
                        tileX[tileIndex] += (tx - tileX[tileIndex]) >> 1;
                        tileY[tileIndex] += (ty - tileY[tileIndex]) >> 1;
                        
                        // Snap to target if close enough
                        if (Math.abs(tileX[tileIndex] - tx) <= 2) {
                            // Only x is snapped, because y already starts at its target; the snap
                            // ends the halving, which would otherwise stop short of the target.
                            tileX[tileIndex] = tx;
                            // Counts the tiles sitting at their target this frame; when it reaches
                            // 15, the slide-in is complete.
                            animFrameCount++;
                        }
                        
                        // Draw tile
                        int drawX = tileX[tileIndex];
                        int drawY = tileY[tileIndex];
                        
                        // An unlocked tile shows its portrait, and a locked tile shows the lock
                        // image in its place.
                        if (unlockStates[tileIndex] == 1) {
                            // Draw star highlight for selected opponent
                            if (tileIndex == selectedOpponent) {
                                // Offsets the star up and left so it is centred behind the
                                // portrait; for example, a star of 48 and a portrait of 32 give an
                                // offset of 8.
                                int centerOffset = (starSprite.getFrameHeight(0) - portraitSprite.getFrameWidth(0)) >> 1;
                                starSprite.drawFrame(g, starFrame, drawX - centerOffset, drawY - centerOffset);
                                
                                // The star advances one frame every starTicksPerFrame paints,
                                // which is 3 while browsing and 1 after a pick, and wraps at
                                // frameCount.
                                starTick++;
                                if (starTick >= starTicksPerFrame) {
                                    starTick = 0;
                                    starFrame++;
                                    if (starFrame >= starSprite.frameCount) {
                                        starFrame = 0;
                                    }
                                }
                            }
                            
                            // Draw the portrait
                            portraitSprite.drawFrame(g, tileIndex, drawX, drawY);
                            
                            // Draw badge in the lower right corner in mode 1 when flagged
                            if (GameMenuScreen.gameMode == 1 && beaten[tileIndex]) {
                                // Places the badge flush in the portrait's bottom-right corner
                                // with a 1-pixel inset.
                                Resources.badgeImage.drawFrame(g, 0, 
                                    drawX + portraitSprite.getFrameWidth(0) - Resources.badgeImage.getFrameWidth(0) - 1, 
                                    drawY + portraitSprite.getFrameHeight(0) - Resources.badgeImage.getFrameHeight(0) - 1);
                            }
                        } else {
                            // Draw locked tile
                            if (tileIndex == selectedOpponent) {
                                int centerOffset = (starSprite.getFrameHeight(0) - portraitSprite.getFrameWidth(0)) >> 1;
                                starSprite.drawFrame(g, starFrame, drawX - centerOffset, drawY - centerOffset);
                                
                                starTick++;
                                if (starTick >= starTicksPerFrame) {
                                    starTick = 0;
                                    starFrame++;
                                    if (starFrame >= starSprite.frameCount) {
                                        starFrame = 0;
                                    }
                                }
                            }
                            
                            // A locked tile still gets the star when selected, so the cursor stays
                            // visible on it.
                            lockImage.drawFrame(g, 0, drawX, drawY);
                        }
                        
                        // Restore full clip after drawing (only if clip was changed)
                        if (TextSupport.clipDirty) {
                            // When text drawing has narrowed the clip, this resets it to a region
                            // twice the screen size, which covers the whole screen, before the
                            // next tile is drawn.
                            g.setClip(0, 0, GameCore.screenWidth << 1, GameCore.screenHeight << 1);
                            TextSupport.clipDirty = false;
                        }
                    }
                }

                // Advance to state 2 when animation complete
                if (animFrameCount == tileX.length && state == 0) {
                    // Moves only from state 0, so a later strip glide after moveCursor does not
                    // change the state.
                    state = 2;
                }

                // Opponent name and stat panel below the strip
                {
                    // The name line sits directly above the stat panel and the bottom bar.
                    int pad = GameCore.toScreenX(8);
                    int labelBottomY = GameCore.screenHeight - Resources.bottomBar.getFrameHeight(0) - 
                        columnHeight - Resources.labelFont.getHeight();

                    // Measure player name
                    labelBox.x = (short)pad;
                    // This measurement is replaced below once the name is shown.
                    labelBox.width = Resources.labelFont.stringWidth(getOpponentName(playerIndex));
                    
                    // Once selectable (or in mode 1), draw the opponent name centred
                    if (state > 1 || GameMenuScreen.gameMode == 1) {
                        // The name is centred on the screen; before state 2 (outside mode 1), no
                        // name is drawn.
                        labelBox.x = (short)(GameCore.screenWidth >> 1);
                        labelBox.width = Resources.labelFont.stringWidth(getOpponentName(selectedOpponent));
                        Resources.labelFont.drawString(g, getOpponentName(selectedOpponent), 
                            labelBox.x - (labelBox.width >> 1), labelBottomY, GameCore.clip);
                    }
                    
                    // Eased halfway each frame toward the point that leaves rowHeight plus padding
                    // from the right edge.
                    slideOffsets[1] += (GameCore.screenWidth - (rowHeight + pad) - slideOffsets[1]) >> 1;
                    
                    // The stat panel starts one label row below the name.
                    int barY = labelBottomY + Resources.labelFont.getHeight();
                    
                    // Stat bars: real values for unlocked opponents, placeholders otherwise
                    if (unlockStates[selectedOpponent] == 1) {
                        // Unlocked opponents pass barIndex 1, which allows real stats, and locked
                        // ones pass 0, which draws placeholders on the left-growing bar.
                        paintSlots(g, 1, selectedOpponent, GameCore.screenWidth >> 1, barY);
                    } else {
                        paintSlots(g, 0, selectedOpponent, GameCore.screenWidth >> 1, barY);
                    }
                }
            }
            break;
        }

        // Incremented after drawing; it drives the title flash.
        frame++;
    }

    /**
     * Draws one stat bar whose width is value percent of rowHeight, clamped to [colWidth,
     * rowHeight]; barIndex picks which player bar frame is used and which way it grows.
     */
    private void paintReel(Graphics g, int barIndex, int value, int y) {
        int targetWidth;
        
        // Calculate bar width based on stat value (0-100%) in 16.16 fixed point
        targetWidth = (value << 16) / 100;
        // The percentage is scaled to 16.16 fixed point and multiplied by rowHeight in 16.16 using
        // a long product; for example, value 50 and rowHeight 100 give 32768, times 6553600,
        // shifted right 16 gives 3276800.
        int rawWidth;
        
        if (((targetWidth ^ (rowHeight < 0 ? -(-rowHeight << 16) : rowHeight << 16)) & 0x8000000) != 0) {
            rawWidth = -(int)((long)-targetWidth * (rowHeight < 0 ? -(-rowHeight << 16) : rowHeight << 16) >> 16);
        } else {
            rawWidth = (int)((long)targetWidth * (rowHeight < 0 ? -(-rowHeight << 16) : rowHeight << 16) >> 16);
        }
        
        // Dropping the 16 fraction bits gives whole pixels (3276800 becomes 50), negating around
        // the shift so negatives truncate toward zero.
        targetWidth = rawWidth < 0 ? -(-rawWidth >> 16) : rawWidth >> 16;
        
        // Clamp width to valid range
        if (targetWidth < colWidth) {
            // The placeholder value 10 is below 20%, so when colWidth is rowHeight / 5 it is
            // raised to the minimum width.
            targetWidth = colWidth;
        } else if (targetWidth > rowHeight) {
            targetWidth = rowHeight;
        }

        // This changes the shared player bar frame rectangles, so other code drawing these frames
        // sees the last width set here.
        if (barIndex == 0) {
            // Frame 0, ending at the screen centre
            GameMenuScreen.playerBarImage.setFrameRect(0, GameMenuScreen.playerBarImage.getFrameX(0), GameMenuScreen.playerBarImage.getFrameY(0), targetWidth, GameMenuScreen.playerBarImage.getFrameHeight(0));
            // Draws frame 0 so that its right edge meets the screen centre; the bar grows to the
            // left.
            GameMenuScreen.playerBarImage.drawFrame(g, 0, (GameCore.screenWidth >> 1) - GameMenuScreen.playerBarImage.getFrameWidth(0), y);
        } else {
            // Frame 1, cropped from the right of its source, starting at the screen centre
            GameMenuScreen.playerBarImage.setFrameRect(1, 
                panelBaseX + (panelFullWidth - targetWidth), 
                panelBaseY, 
                targetWidth, 
                GameMenuScreen.playerBarImage.getFrameHeight(1));
            
            // Frame 1 is moved right by the cropped amount, so the visible part is always the
            // right end of the source; it is drawn from the centre outward to the right.
            GameMenuScreen.playerBarImage.drawFrame(g, 1, GameCore.screenWidth >> 1, y);
        }
    }

    /**
     * Draws the stat panel background, four bars and their right-aligned labels; playerIndex here
     * is the opponent index passed in, not the static field.
     */
    private void paintSlots(Graphics g, int barIndex, int playerIndex, int targetRight, int topY) {
        // Same clip reset as in paint, so the panel is drawn unclipped.
        if (TextSupport.clipDirty) {
            g.setClip(0, 0, GameCore.screenWidth << 1, GameCore.screenHeight << 1);
            TextSupport.clipDirty = false;
        }
        
        // The panel position is saved for the rightTargets easing below.
        this.panelY = topY;
        this.panelX = targetRight;
        int[] targetsArray = rightTargets;
        
        // Draw background panel
        if (GameMenuScreen.shadowImage != null) {
            GameMenuScreen.drawShadowBar(g, 0, panelY, columnHeight);
        } else {
            // Without the shadow sprite, a pattern fill is framed by yellow lines at the panel's
            // top and bottom edges.
            RenderUtil.drawPattern(g, 0, 0, panelY, GameCore.screenWidth, columnHeight);
            g.setColor(0xffff19);
            g.drawLine(0, panelY, GameCore.screenWidth, panelY);
            g.drawLine(0, panelY + columnHeight, GameCore.screenWidth, panelY + columnHeight);
        }

        // Calculate layout
        short labelHeight = Resources.labelFont.getHeight();
        // Centres the four label rows in the panel; with columnHeight equal to four rows plus 4,
        // the offset is 2.
        int barStartY = (columnHeight - (labelHeight << 2) >> 1) + panelY;
        // Centres each bar within its label row.
        int barYOffset = (Resources.labelFont.getHeight() - GameMenuScreen.playerBarImage.getFrameHeight(0)) >> 1;

        // Animate right-side position
        for (int i = 0; i < targetsArray.length; i++) {
            // Each target moves half the way toward panelX on each call.
            targetsArray[i] += (this.panelX - targetsArray[i]) >> 1;
        }

        // Draw 4 stat bars from the opponent's stats, or placeholders
        if (barIndex != 0 && (state > 1 || GameMenuScreen.gameMode == 1)) {
            // Skills 0 to 3 go to the SPEED, POWER, SPIN and SKILL rows, one labelHeight apart.
            paintReel(g, barIndex, GameLogic.getSkillValue(playerIndex, 0), barStartY + barYOffset);
            paintReel(g, barIndex, GameLogic.getSkillValue(playerIndex, 1), barStartY + barYOffset + labelHeight);
            paintReel(g, barIndex, GameLogic.getSkillValue(playerIndex, 2), barStartY + barYOffset + (labelHeight << 1));
            paintReel(g, barIndex, GameLogic.getSkillValue(playerIndex, 3), barStartY + barYOffset + labelHeight * 3);
        } else {
            // Before selection is possible, or for a locked opponent, all four bars show a value
            // of 10.
            paintReel(g, barIndex, 10, barStartY + barYOffset);
            paintReel(g, barIndex, 10, barStartY + barYOffset + labelHeight);
            paintReel(g, barIndex, 10, barStartY + barYOffset + (labelHeight << 1));
            paintReel(g, barIndex, 10, barStartY + barYOffset + labelHeight * 3);
        }

        // Draw stat labels, using the small font when a label is too wide
        String label = "SPEED";
        // Each label ends labelPad to the left of the screen centre, next to the bars.
        int labelPad = GameCore.toScreenX(5);
        // The small font is used when the label plus padding would be wider than half the screen.
        if (Resources.labelFont.stringWidth(label) + labelPad > GameCore.screenWidth >> 1) {
            Resources.smallFont.drawString(g, label, (GameCore.screenWidth >> 1) - Resources.smallFont.stringWidth(label) - labelPad, barStartY, textAnchor);
        } else {
            Resources.labelFont.drawString(g, label, (GameCore.screenWidth >> 1) - Resources.labelFont.stringWidth(label) - labelPad, barStartY, textAnchor);
        }

        label = "POWER";
        if (Resources.labelFont.stringWidth(label) + labelPad > GameCore.screenWidth >> 1) {
            Resources.smallFont.drawString(g, label, (GameCore.screenWidth >> 1) - Resources.smallFont.stringWidth(label) - labelPad, barStartY + labelHeight, textAnchor);
        } else {
            Resources.labelFont.drawString(g, label, (GameCore.screenWidth >> 1) - Resources.labelFont.stringWidth(label) - labelPad, barStartY + labelHeight, textAnchor);
        }

        label = "SPIN";
        if (Resources.labelFont.stringWidth(label) + labelPad > GameCore.screenWidth >> 1) {
            Resources.smallFont.drawString(g, label, (GameCore.screenWidth >> 1) - Resources.smallFont.stringWidth(label) - labelPad, barStartY + (labelHeight << 1), textAnchor);
        } else {
            Resources.labelFont.drawString(g, label, (GameCore.screenWidth >> 1) - Resources.labelFont.stringWidth(label) - labelPad, barStartY + (labelHeight << 1), textAnchor);
        }

        label = "SKILL";
        if (Resources.labelFont.stringWidth(label) + labelPad > GameCore.screenWidth >> 1) {
            Resources.smallFont.drawString(g, label, (GameCore.screenWidth >> 1) - Resources.smallFont.stringWidth(label) - labelPad, barStartY + labelHeight * 3, textAnchor);
        } else {
            Resources.labelFont.drawString(g, label, (GameCore.screenWidth >> 1) - Resources.labelFont.stringWidth(label) - labelPad, barStartY + labelHeight * 3, textAnchor);
        }
    }

    /**
     * Only directions 0 (left) and 1 (right) change the column; moveType is not read, and the row
     * never changes.
     */
    private void moveCursor(int moveType, int direction) {
        int newRow = opponentRow;
        int newCol = opponentCol;
        
        switch (direction) {
            case 0: {
                // Move left
                newCol--;
                // Left from column 0 wraps to 14, and right from 14 wraps to 0.
                if (newCol < 0) {
                    newCol = 15 - 1;
                }
                // Re-centres the strip on the new column; for example, screen 240, tile 40 and
                // column 2 give 120 - 20 - 80 = 20, so tile 2 spans 100 to 140, centred at 120.
                startX = (GameCore.screenWidth >> 1) - (tileWidth >> 1) - tileWidth * newCol;
                break;
            }
            case 1: {
                // Move right
                newCol++;
                if (newCol > 15 - 1) {
                    newCol = 0;
                }
                startX = (GameCore.screenWidth >> 1) - (tileWidth >> 1) - tileWidth * newCol;
                break;
            }
            // Directions 2 and 3 keep the column, but selectedOpponent is still recomputed below.
            default:
                break;
        }
        
        opponentRow = newRow;
        opponentCol = newCol;
        // The row is 0 after resetSelection, so the index equals the column.
        selectedOpponent = opponentRow * 15 + opponentCol;
    }

    /**
     * Each direction bit is handled on its own, so left and right pressed together move left and
     * then right, ending back where they started; the method always reports the key as consumed.
     */
    public final boolean handleKey(int keyCode, int action) {
        // Bits 1 and 8 pass directions that moveCursor treats as no column change.
        if ((keyCode & 1) != 0) {
            moveCursor(1, 2);
        }
        if ((keyCode & 8) != 0) {
            moveCursor(1, 3);
        }
        if ((keyCode & 2) != 0) {
            // Bit 2 moves left and bit 4 moves right.
            moveCursor(1, 0);
        }
        if ((keyCode & 4) != 0) {
            moveCursor(1, 1);
        }
        // Any bit in mask 32784 confirms the selection.
        if ((keyCode & 32784) != 0) {
            if (state == 2) {
                // Only unlocked opponents can be picked
                if (unlockStates[selectedOpponent] == 1) {
                    // A pick counts only after the slide-in (state 2) and only for an unlocked
                    // opponent; otherwise the key does nothing here.
                    GameLogic.setDifficulty(playerIndex, selectedOpponent);
                    // Speeds the star up to one frame per paint as feedback for the pick.
                    starTicksPerFrame = 1;
                    GameMenuScreen.openTitle();
                }
            } else if (state != 6 && state == 2) {
                state = 4;
                GameLogic.setDifficulty(playerIndex, selectedOpponent);
            }
        }
        return true;
    }

    /**
     * Rebuild the backdrop image from the currently selected opponent's portrait.
     */
    public static void rebuildBackdrop() {
        Sprite portraits = portraitSprite;
        
        // Does nothing unless the constructor already created a backdrop and the portrait sprite
        // exists.
        if (backdropImage != null && portraits != null) {
            // The portrait sprite is held between acquire and release while its frame is copied.
            portraits.acquire();
            
            // Create new backdrop
            backdropImage = Sprite.create(
                portraits.getFrameWidth(0),
                portraits.getFrameHeight(0),
                1, (byte) 0);
            backdropImage.copyFrame(portraits, selectedOpponent, 0);
            
            portraits.release();
        }
    }

    // === STATE PERSISTENCE ===

    /**
     * Save the player/opponent selection indices and cursor positions.
     */
    public static void saveState(DataOutputStream out) {
        // Writes six ints in a fixed order that loadState reads back; any exception is dropped, so
        // a failed write leaves the stream partly written.
        try {
            out.writeInt(playerIndex);
            out.writeInt(selectedOpponent);
            out.writeInt(playerRow);
            out.writeInt(playerCol);
            out.writeInt(opponentRow);
            out.writeInt(opponentCol);
        } catch (Exception e) { }
    }

    /**
     * Restore player/opponent selection indices and cursor positions from the save file.
     */
    public static void loadState(DataInputStream in) {
        // Reads in the same order as saveState; on a failure, the fields read so far keep their
        // new values and the rest keep their old ones.
        try {
            playerIndex = in.readInt();
            selectedOpponent = in.readInt();
            playerRow = in.readInt();
            playerCol = in.readInt();
            opponentRow = in.readInt();
            opponentCol = in.readInt();
        } catch (Exception e) { }
    }
}
