/*
 * Runs the in-game shop and overlay drawing: a panel slides in from the right and shows one item
 * at a time, picked by focusIndex, with its texts, icon and price as a row of fire icons.
 * purchaseUnit charges GameApp.coins and raises that item's entry in unitLevels, then posts a
 * timed status text. Static helpers draw the coin HUD, centered text, a bouncing two-line title
 * and a dialog box that grows from its center. showDialog must run before drawDialog, because it
 * sizes the shared bottomLayout box and switches the screen manager to state 4. The static state
 * read by all of these, such as unitLevels, bottomLayout and phase, is shared by every instance.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Backdrop;
import com.dorbeno.j2me.lib.gfx.Bitmap;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.TextStyle;
import com.dorbeno.j2me.lib.gfx.Viewport;
import com.dorbeno.j2me.lib.gui.Font;
import com.dorbeno.j2me.lib.gui.control.Control;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.image.ImageDrawer;
import com.dorbeno.j2me.lib.gui.layout.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.MenuList;
import com.dorbeno.j2me.lib.gui.layout.MenuPanel;
import com.dorbeno.j2me.lib.gui.layout.TextBox;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.util.TextTable;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseScreen implements ControlListener {
    public static ScreenManager screenManager;
    public int[] length = new int[15];
    /**
     * Fixed once at class initialization, so a later change to Viewport.height does not move it.
     */
    public static int offscreenY = Viewport.height + scaleY(80);
    public static final String[] labels;
    public static final String[] captions;
    static String currentText;
    private static String title1;
    private static String title2;
    public static final int[][] animalWeights;
    public static Bitmap controlsImage;
    public static Font bodyText;
    public static Sprite fireImage;
    public static Sprite[] coinIcons;
    public static MenuList optionsMenu;
    public static Control activeControl;
    /**
     * handleFireButton treats phases 1 and 3 specially, and drawDialog draws nothing in phases 1
     * and 2.
     */
    public static int phase;
    private static boolean confirmMode;
    public static int screenWidth;
    public static int screenHeight;
    public static TextStyle textStyle;
    public static int minDialogY;
    public static int timerBase;
    public static int timerOffset;
    public static int timerStamp;
    public static int scrollOffset;
    public static int fadeAlpha;
    /**
     * Per-item purchase state: index 0 grows by 5 per purchase, index 1 is 0 or 1, and indices 2
     * and up are upgrade levels from 0 to 3.
     */
    public static short[] unitLevels;
    /**
     * Base price per item, charged as is for items 0 and 1 and shown for upgradable items still at
     * level 0.
     */
    public static final short[] unitCosts;
    /**
     * Recomputed on every drawItemPanel call; it decides whether the right selector arrow is
     * drawn.
     */
    public static int itemCount;
    /**
     * Indexes coinIcons, unitCosts and unitLevels together, so it must stay below the shortest of
     * their lengths.
     */
    public static int focusIndex;
    private int panelWidth = Viewport.width - Viewport.width / 4;
    private int panelHeight = Viewport.height - Viewport.height / 3;
    private int panelScrollX = Viewport.width; // panel starts off the right edge
    private int panelScrollY = Viewport.height / 2 - panelHeight / 2; // panel anchored to vertical center
    private boolean panelScrolling = false;
    /**
     * Set to 2500 by setStatusMessage.
     */
    private int panelAnimFrames = 0; // how long the status message stays, in ms
    private int panelAnimTimer = 0; // timestamp when message was set
    /**
     * Holds the most recent text passed to setStatusMessage.
     */
    private String panelTitle = "";
    public static TextBox bottomLayout;
    public static Sprite dialogIcon;
    public static Sprite headerSprite;
    /**
     * Passed through scaleX and used as a margin on both sides when dialog widths are computed.
     */
    private static int maxItems;
    public static int titleIndex;
    /**
     * addTitleLines uses it as the next free slot in titleLines1 and titleLines2, and as the count
     * of queued pairs.
     */
    public static int fadeDirection;
    public static String[] titleLines1;
    public static String[] titleLines2;
    // Vertical offsets that make the title text bounce and settle
    private int[] pathDeltas = {-10, 9, -8, 7, -6, 5, -3, 4, -1, 2, -1, 1, -1, 1, -1, 1, 0, 0};
    /**
     * Index into pathDeltas, advanced by drawTitleText; once it reaches the last entry it stays
     * there, so later draws use offset 0.
     */
    private static int finalCounter;

    // =========================================================================
    // OPTION DETAIL (panel mode)
    //
    // Returns the second text line for the selected item.
    // =========================================================================
    private String getOptionDetail(int i) {
        // Text ids do not follow index order: items 2 to 6 map to 267, 268, 265, 269 and 266. Any
        // index outside 0 to 6 gives an empty string.
        switch (i) {
            case 0:
                return new StringBuffer().append("").append(TextTable.get(263)).append("").toString();
            case 1:
                return new StringBuffer().append("").append(TextTable.get(264)).append("").toString();
            case 2:
                return new StringBuffer().append("").append(TextTable.get(267)).append("").toString();
            case 3:
                return new StringBuffer().append("").append(TextTable.get(268)).append("").toString();
            case 4:
                return new StringBuffer().append("").append(TextTable.get(265)).append("").toString();
            case 5:
                return new StringBuffer().append("").append(TextTable.get(269)).append("").toString();
            case 6:
                return new StringBuffer().append("").append(TextTable.get(266)).append("").toString();
            default:
                return "";
        }
    }

    // =========================================================================
    // ITEM PANEL DRAW (sliding panel flow)
    //
    // Shows one item at a time: name, detail, icon, cost in fire icons.
    // The panel slides in from the right edge.
    // =========================================================================
    private void drawItemPanel(Graphics g) {
        int centerX = 0;
        int centerY = 0;
        // Top-left of a fixed 360 by 400 rectangle centered on the screen, since 180 and 200 are
        // half its size.
        int panelX = Viewport.width / 2 - 180;
        int panelY = Viewport.height / 2 - 200;

        // Count available options
        itemCount = 0;
        // This loop and the next line give a base of 3 items, and each lower unlock level adds 2:
        // unlockLevel 0 gives 7, unlockLevel 1 gives 5, and 2 or more gives 3.
        for (int i = 0; i < 2; i++) {
            itemCount++;
        }
        itemCount++;
        if (GameApp.unlockLevel < 2) {
            itemCount += 2;
        }
        if (GameApp.unlockLevel < 1) {
            itemCount += 2;
        }

        // Fill panel background to hide gameplay beneath
        if (!GameApp.transparentPanels) {
            g.setColor(0xC97924);
            g.fillRect(panelX, panelY, 360, 400);
            g.setColor(0xD80707);
            int pad = Viewport.scale(8);
            // The inner fill is inset by pad on every side, so its size shrinks by twice pad in
            // each direction.
            g.fillRect(panelX + pad, panelY + pad, 360 - (pad << 1), 400 - (pad << 1));
            g.setColor(0x000000);
            g.drawRect(panelX, panelY, 360, 400);
        }

        if (headerSprite != null) {
            // Resets the panel width on every draw to six header frames, replacing the
            // three-quarter-screen width set at construction.
            panelWidth = headerSprite.frameWidth(0) * 6;
        }

        int scrollSpeed = 0;

        // Scroll panel onto screen from right edge
        if (panelScrollX > Viewport.width / 2 - panelWidth / 2) {
            panelScrollX -= Viewport.scale(32);
        }

        if (panelScrollX < Viewport.width / 2 - panelWidth / 2) {
            panelScrollX = Viewport.width / 2 - panelWidth / 2;
        }

        Backdrop.fill(g, 0, panelScrollX, panelScrollY, panelWidth, panelHeight);

        // Frame around the focused item's icon, centered on screen.
        int coinPanelX = Viewport.width / 2 - coinIcons[focusIndex].frameWidth(0) / 2 - 2;
        int coinPanelY = Viewport.height / 2 - coinIcons[focusIndex].frameHeight(0) / 2 - 2;
        int coinPanelW = coinIcons[focusIndex].frameWidth(0) + 4;
        int coinPanelH = coinIcons[focusIndex].frameHeight(0) + 4;
        int iconPadX = 0;
        g.setColor(0x666666);
        g.fillRect(coinPanelX, coinPanelY, coinPanelW, coinPanelH);
        g.setColor(0xFFFFFF);
        g.drawRect(coinPanelX, coinPanelY, coinPanelW, coinPanelH);

        // Selector arrows beside the icon frame.
        int arrowPad = 0;
        // Each pass draws a vertical line that shrinks from 16 pixels to 2 as x runs from 0 to 7,
        // forming a triangle whose tip points right, 2 pixels past the frame.
        if (focusIndex < itemCount - 1) {
            // Right arrow
            for (int x = 0; x <= 7; x++) {
                g.drawLine(coinPanelX + coinPanelW + x + 2, coinPanelY + coinPanelH / 2 - 7 + x, coinPanelX + coinPanelW + x + 2,
                        coinPanelY + coinPanelH / 2 - 7 + (15 - x));
            }
        }
        if (focusIndex > 0) {
            // Left arrow
            for (int x = 0; x <= 7; x++) {
                // Lines grow from 2 pixels at x = 0 to 16 at x = 7, so this triangle's tip points
                // left and sits 9 pixels before the frame.
                g.drawLine(coinPanelX - 7 - 2 + x, coinPanelY + coinPanelH / 2 - x, coinPanelX - 7 - 2 + x,
                        coinPanelY + coinPanelH / 2 - x + (x * 2 + 1));
            }
        }

        // Option name
        drawCenteredText(g, MenuPanel.smallFont, getOptionLabel(focusIndex), panelScrollY + MenuPanel.smallFont.getHeight());

        // Description
        drawCenteredText(g, MenuPanel.smallFont, getOptionDetail(focusIndex), panelScrollY + MenuPanel.smallFont.getHeight() * 3);

        // Item icon centered in the panel
        coinIcons[focusIndex].draw(g, 0, panelScrollX + panelWidth / 2 - coinIcons[focusIndex].frameWidth(0) / 2,
                panelScrollY + panelHeight / 2 - coinIcons[focusIndex].frameHeight(0) / 2);

        // Cost label
        drawCenteredText(g, MenuPanel.smallFont,
                new StringBuffer().append("").append(TextTable.get(251)).append("").toString(),
                panelScrollY + panelHeight - MenuPanel.smallFont.getHeight() * 4);

        // Upgradable items cost more at higher levels
        short price = unitCosts[focusIndex];
        if (focusIndex >= 2) {
            if (unitLevels[focusIndex] == 1) {
                price = 5;
            }
            if (unitLevels[focusIndex] >= 2) {
                price = 7;
            }
        }

        // One fire icon per unit of price, in a centered row
        for (int i = 0; i < price; i++) {
            // The row starts half its total width left of the panel center. With 16-pixel icons
            // and price 5, the row is 80 wide and starts 40 pixels left of center.
            drawFireIcon(g, panelScrollX + panelWidth / 2 - fireImage.frameWidth(0) * price / 2 + fireImage.frameWidth(0) * i,
                    panelScrollY + panelHeight - MenuPanel.smallFont.getHeight() * 2 - fireImage.frameHeight(0) / 2, true);
        }

        // Only item 0 gets the extra text line at the bottom of the panel.
        if (focusIndex == 0) {
            drawCenteredText(g, MenuPanel.smallFont,
                    new StringBuffer().append("").append(TextTable.get(291)).append("").toString(),
                    panelScrollY + panelHeight - MenuPanel.smallFont.getHeight());
        }

        // Panel border
        g.setColor(0x4D340F);
        g.drawRect(panelScrollX, panelScrollY, panelWidth, panelHeight);

        if (Sprite.clipDirty) {
            // Widens the clip to twice the viewport after a sprite has narrowed it, so the frame
            // drawn next is not cut off.
            g.setClip(0, 0, Viewport.width * 2, Viewport.height * 2);
            Sprite.clipDirty = false;
        }
        drawFrame(g, panelScrollX, panelScrollY, panelWidth, panelHeight);
    }

    // =========================================================================
    // COIN COUNT (top of screen HUD)
    // Draws: [FIRE ICON] X N at top-center.
    // =========================================================================
    public static final void drawCoinCount(Graphics g) {
        // Since && binds tighter than ||, the HUD shows when neither the menu nor a dialog is
        // open, and forceHud shows it regardless.
        if (!GameApp.menuOpen && !GameApp.dialogOpen || GameApp.forceHud) {
            // Combined width = text + one fire icon
            int totalW = MenuPanel.smallFont.stringWidth(new StringBuffer().append("X ").append(GameApp.coins)
                    .append(" ").toString()) + fireImage.frameWidth(0);
            // Centers text and icon together. On a 240-wide screen with a 60-pixel total, drawing
            // starts at 90. The icon goes first and the text follows one icon-width to its right.
            int startX = (Viewport.width >> 1) - totalW / 2;
            int startY = 0;
            drawFireIcon(g, startX, 2, true);
            MenuPanel.smallFont.drawString(g,
                    new StringBuffer().append("X ").append(GameApp.coins).append(" ").toString(), startX + fireImage.frameWidth(0), 2, textStyle);
        }
    }

    // =========================================================================
    // Draws a text label at the height of the main menu's title control.
    // =========================================================================
    private void drawBottomStatus(Graphics g) {
        // Uses the main menu's title control y as the text height, so MainMenuScreen.instance must
        // exist and be a MenuPanel, or the cast below throws ClassCastException.
        short _labelBaseline = MainMenuScreen.instance.titleControl.bounds.y;
        ((MenuPanel) MainMenuScreen.instance)
                .drawText(g, 0,
                new StringBuffer().append("").append(TextTable.get(87)).append("").toString(), _labelBaseline,
                MenuPanel.headerFont, 0, 0);
    }

    // =========================================================================
    // PURCHASE LOGIC
    //
    // Items 0 and 1 have a fixed price; items from 2 on can be upgraded up to
    // level 3, costing 3, 5 and 7.
    // =========================================================================
    private void purchaseUnit(int option) {
        // At level 1 the price is 5 and at level 2 it is 7; other levels keep the base cost.
        short price = unitCosts[option];
        if (option >= 2) {
            if (unitLevels[option] == 1) {
                price = 5;
            }
            if (unitLevels[option] == 2) {
                price = 7;
            }
        }
        // Too few coins only posts message 271; neither coins nor levels change.
        if (GameApp.coins < price) {
            setStatusMessage(new StringBuffer().append("").append(TextTable.get(271)).append("").toString());
        } else if (option >= 2) {
            // Sets the charge from the current level: 3, 5 or 7 for levels 0, 1 and 2. At level 3
            // it posts message 270 instead. For example, at level 1 with 6 coins the charge is 5,
            // leaving 1 coin and level 2.
            for (int i = 2; i < 5; i++) {
                if (unitLevels[option] == 0) {
                    price = 3;
                } else if (unitLevels[option] == 1) {
                    price = 5;
                } else if (unitLevels[option] == 2) {
                    price = 7;
                }
                if (unitLevels[option] == 3) {
                    setStatusMessage(new StringBuffer().append("").append(TextTable.get(270)).append("").toString());
                }
            }
            if (unitLevels[option] < 3) {
                GameApp.coins -= price;
                unitLevels[option]++;
                setStatusMessage(new StringBuffer().append("").append(TextTable.get(288)).append("").toString());
            }
        } else if (option == 0) {
            // Item 0 can be bought any number of times, and each purchase adds 5.
            unitLevels[option] += 5;
            GameApp.coins -= price;
            setStatusMessage(new StringBuffer().append("").append(TextTable.get(288)).append("").toString());
        } else if (unitLevels[option] > 0) {
            setStatusMessage(new StringBuffer().append("").append(TextTable.get(270)).append("").toString());
        } else {
            unitLevels[option] = 1;
            GameApp.coins -= price;
            setStatusMessage(new StringBuffer().append("").append(TextTable.get(288)).append("").toString());
        }
        // Runs after every attempt, whether or not the purchase went through.
        panelScrolling = false;
    }

    // =========================================================================
    // UI HELPERS
    // =========================================================================

    // Shows a status message for 2.5 seconds.
    private void setStatusMessage(String msg) {
        this.panelTitle = msg;
        panelAnimFrames = 2500;
        // The cast keeps only the low 32 bits of the clock, so the stored value can wrap to
        // negative.
        panelAnimTimer = (int) System.currentTimeMillis();
    }

    // -------------------------------------------------------------------------
    // Lays out the dialog text box for the given text and switches the screen
    // manager to the dialog state.
    // -------------------------------------------------------------------------
    public static final void showDialog(String text, boolean rightAlign) {
        GameScreen.confirmMode = rightAlign;
        // Outside mode 0 the width also loses the icon's frame width, leaving room for the icon
        // that drawDialog places at the left margin.
        if (MainMenuScreen.lastMode == 0) {
            bottomLayout.bounds.width = (short) (screenWidth - scaleX(maxItems) * 2);
            bottomLayout.bounds.x = 0;
        } else if (dialogIcon != null) {
            bottomLayout.bounds.width = (short) (screenWidth - scaleX(maxItems) * 2 - dialogIcon.frameWidth(0));
        } else {
            bottomLayout.bounds.width = (short) (screenWidth - scaleX(maxItems) * 2);
        }
        bottomLayout.reset();
        bottomLayout.setText(bodyText, text);
        bottomLayout.layout();
        bottomLayout.bounds.height = (short) (minDialogY > bottomLayout.textBounds.height + bodyText.getHeight() / 2 ? minDialogY : bottomLayout.textBounds.height + bodyText.getHeight() / 2);
        bottomLayout.layout();
        // handleFireButton skips its menu reset while the manager is in state 4.
        screenManager.setState(4);
    }

    // -------------------------------------------------------------------------
    // Draws the dialog box. Outside mode 0 it slides in horizontally with the
    // screen transition and shows the dialog icon beside it.
    // -------------------------------------------------------------------------
    public static final void drawDialog(Graphics g) {
        // In phases 1 and 2 nothing is drawn; the timer is restarted at the end of this method
        // instead.
        if (phase != 1 && phase != 2) {
            if (MainMenuScreen.lastMode == 0) {
                // Mode 0 places the box at a scaled 80 and pulls it up so its bottom stays above
                // maxY, which is the screen height less a scaled four small-font lines.
                int topY = (short) scaleY(80);
                int maxY = screenHeight - scaleY(MenuPanel.smallFont.getHeight() << 2);
                if (topY + bottomLayout.bounds.height > maxY) {
                    topY = maxY - bottomLayout.bounds.height;
                }
                bottomLayout.bounds.y = (short) topY;
                bottomLayout.align = 3;
                drawDialogBox(g, bottomLayout, 0x030A00, false);
                return;
            }
            int scaledMargin = scaleX(maxItems);
            int offsetX = 0;
            int offsetY = 0;
            int endX = screenWidth - bottomLayout.bounds.width;
            int topY = screenHeight / 4;
            if (dialogIcon != null) {
                topY = (screenHeight - dialogIcon.frameHeight(0)) / 2;
            }
            int maxY = screenHeight - scaleY(MenuPanel.smallFont.getHeight() << 2);
            if (topY + bottomLayout.bounds.height > maxY) {
                topY = maxY - bottomLayout.bounds.height;
            }
            // The first argument is the transition scaled by 4 and shifted down by 32768:
            // transition 8192 gives 0 and 16384 gives 32768. The end points are off the right edge
            // and flush against it.
            bottomLayout.bounds.x = (short) FixedMath.interpolate(GameScreen.screenManager.transition * 4 - 32768, screenWidth, endX);
            bottomLayout.bounds.y = (short) topY;
            drawDialogBox(g, bottomLayout, 0x030A00, false);
            if (dialogIcon != null) {
                short boxHeight = bottomLayout.bounds.height;
                short iconHeight = dialogIcon.frameHeight(0);
                int iconOffset = 0;
                // The icon is drawn at the left margin and centered vertically on the box.
                ImageDrawer.draw(g, dialogIcon, 0, scaledMargin, topY + (boxHeight - iconHeight) / 2, null);
            }
            return;
        }
        timerStamp = (int) System.currentTimeMillis();
        timerOffset = timerBase;
    }

    /**
     * Draws a text box that opens vertically from its center as the screen
     * transition progresses, then draws a frame around it.
     */
    private static void drawDialogBox(Graphics g, TextBox dialog, int fillColor, boolean bright) {
        if (Sprite.clipDirty) {
            g.setClip(0, 0, Viewport.width * 2, Viewport.height * 2);
            Sprite.clipDirty = false;
        }
        short _bannerTop = dialog.bounds.y;
        short _origH = dialog.bounds.height;
        // Transition progress as 16.16 fixed point, clamped to [0, 1]
        int speed = screenManager.transition * 8 < 0 ? 0 : screenManager.transition * 8 > 65536 ? 65536 : screenManager.transition * 8;
        int _centerY = _bannerTop + _origH / 2;
        // The shift is applied to the magnitude so negative values round toward zero. With height
        // 100 and transition 4096, speed is 32768, the height is 50 and the top is 25 above the
        // center.
        int _curH = _origH * speed < 0 ? -(-(_origH * speed) >> 16) : _origH * speed >> 16;
        int _curY = _centerY - _curH / 2;
        // The backdrop fill spans the full screen width at the current height. The text box is
        // painted over it before the backdrop is flushed with the given color.
        Backdrop.fill(g, 0, 0, _curY, screenWidth, _curH);
        dialog.paint(g);
        Backdrop.flush(g, 0xFFFFBC);
        if (Sprite.clipDirty) {
            g.setClip(0, 0, Viewport.width * 2, Viewport.height * 2);
            Sprite.clipDirty = false;
        }
        // The frame starts at -8 and is 8 wider than the viewport, so its left edge lies
        // off-screen.
        drawFrame(g, -8, _curY, Viewport.width + 8, _curH);
    }

    public final void handleFireButton() {
        // In phase 1 the button restarts the timer and activates the options menu; in phase 3 it
        // does nothing.
        if (phase == 1) {
            timerStamp = (int) System.currentTimeMillis();
            timerOffset = timerBase;
            optionsMenu.activate();
            return;
        }
        if (phase == 3) {
            return;
        }
        // A reset needs all of these: the manager not in state 1, 3 or 4, no menu or dialog open,
        // and the key with mask 65536 held.
        if (screenManager.state != 1 && screenManager.state != 4 && screenManager.state != 3 && !GameApp.menuOpen && !GameApp.dialogOpen
                && BaseScreen.isKeyDown(65536)) {
            resetMenu();
            Viewport.refresh();
            return;
        }
    }

    public static final void setTitleLines(String line1, String line2) {
        // Empties the queue and sets full alpha (65536 is 1.0 in 16.16).
        titleIndex = 0;
        fadeDirection = 0;
        fadeAlpha = 65536;
        title1 = line1;
        GameScreen.title2 = line2;
    }

    /**
     * Queues another pair of title lines; the shown pair stays the one at titleIndex.
     */
    public static final void addTitleLines(String line1, String line2) {
        // The first queued pair keeps full alpha and later ones set half (32768). Queuing more
        // pairs than titleLines1 holds throws ArrayIndexOutOfBoundsException.
        if (fadeDirection > 0) {
            fadeAlpha = 32768;
        } else {
            fadeAlpha = 65536;
        }
        titleLines1[fadeDirection] = line1;
        titleLines2[fadeDirection] = line2;
        fadeDirection++;
        title1 = titleLines1[titleIndex];
        title2 = titleLines2[titleIndex];
    }

    private void drawTitleText(Graphics g) {
        // The first line sits 16 above a third of the screen height and the second 2 below it,
        // both shifted by the current bounce offset.
        drawCenteredText(g, MenuPanel.largeFont, title1, Viewport.height / 3 - 16 + pathDeltas[finalCounter]);
        drawCenteredText(g, MenuPanel.largeFont, title2, Viewport.height / 3 + 2 + pathDeltas[finalCounter]);
        if (finalCounter < pathDeltas.length - 1) {
            finalCounter++;
        }
    }

    // Draws the fire sprite; the flag adds its second frame on top.
    public static final void drawFireIcon(Graphics g, int x, int y, boolean deductCoin) {
        fireImage.draw(g, 0, x, y);
        if (deductCoin) {
            fireImage.draw(g, 1, x, y);
        }
    }

    /**
     * Resets all unit levels except the last one to 0.
     */
    public final void resetUnitLevels() {
        for (int i = 0; i < unitLevels.length - 1; i++) {
            unitLevels[i] = 0;
        }
    }

    // Draws text centered horizontally; text wider than the screen starts at x = 0.
    public static final void drawCenteredText(Graphics brush, Font text_, String string, int y) {
        short string_width = text_.stringWidth(string);
        // With a 240-wide screen and 100-wide text, x is 70.
        int x = (screenWidth - string_width) >> 1;
        if (string_width > screenWidth) {
            x = 0;
        }
        text_.drawString(brush, string, x, y, textStyle);
    }

    // Lays out and draws a one-off full-width text box at the given height.
    public static final void drawNewDialog(Graphics g, Font font, String msg, int y) {
        TextBox dialog;
        (dialog = new TextBox()).align = 3;
        dialog.bounds.width = (short) (screenWidth - scaleX(maxItems) * 2);
        // This later assignment sets the final width to the full screen width.
        dialog.bounds.width = (short) screenWidth;
        dialog.bounds.x = 0;
        dialog.reset();
        dialog.setText(bodyText, msg);
        dialog.layout();
        // Same height rule as showDialog: the larger of minDialogY and text height plus half a
        // body line.
        dialog.bounds.height = (short) (minDialogY > dialog.textBounds.height + bodyText.getHeight() / 2 ? minDialogY : dialog.textBounds.height + bodyText.getHeight() / 2);
        dialog.layout();
        // Pulls the box up so its bottom stays above a scaled four small-font lines from the
        // screen bottom.
        int maxY = screenHeight - scaleY(MenuPanel.smallFont.getHeight() << 2);
        if (y + dialog.bounds.height > maxY) {
            y = maxY - dialog.bounds.height;
        }
        dialog.bounds.y = (short) y;
        dialog.align = 3;
        dialog.paint(g);
    }
}
