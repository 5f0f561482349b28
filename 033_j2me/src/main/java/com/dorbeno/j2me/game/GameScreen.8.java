/*
 * Draws and drives a menu and upgrade-shop screen: a panel chosen by game mode, a column of
 * selectable game rows, a sliding upgrade carousel with coin-cost icons, a centred coin counter
 * and a resizable text dialog. drawMenu picks its layout from GameManager.mode,
 * GameApp.simpleMode, GameApp.shopOpen and GameApp.coins. It records row tap areas in buttonRects
 * and, while the shop is open, calls drawUpgradePanel, which records the left and right stepping
 * areas in hitAreas. purchaseUpgrade charges coins for the upgrade at menuSelected, raises its
 * entry in ammo and reports the result through showMessage. Most state is static and shared with
 * other classes, so buttonRects, hitAreas, iconImages, bonusSprite, itemCosts, ammo and dialog
 * must be set up before any drawing or purchase.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Backdrop;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends com.dorbeno.j2me.lib.gui.layout.Layout implements com.dorbeno.j2me.lib.gui.control.ControlListener {
    public static Aimer aimer;
    public int[] animalTypes = new int[15];
    public static final String[] helpLines;
    public static final String[] ammoLabels;
    public static final int[][] actorFrames;
    public static int coinTotal;
    public static int frame;
    public static int leftSlot;
    public static int rightSlot;
    public static com.dorbeno.j2me.lib.gfx.Rect[] hitAreas;
    public static com.dorbeno.j2me.lib.gfx.Bitmap schoolBackdrop;
    public static com.dorbeno.j2me.lib.gui.Font bodyText;
    public static com.dorbeno.j2me.lib.gfx.RenderFlags gameIcon;
    public static com.dorbeno.j2me.lib.gfx.RenderFlags bonusSprite;
    public static com.dorbeno.j2me.lib.gfx.RenderFlags[] iconImages;
    /**
     * Stored by showDialog for the dialog's later handling of a key press.
     */
    private static boolean closeOnPress;
    /**
     * Passed to drawMessageAt when the message line is drawn under the game rows.
     */
    static boolean hintVisible;
    public static int screenWidth;
    public static com.dorbeno.j2me.lib.gfx.Rect coinClipArea;
    /**
     * Lower bound for the dialog height computed in showDialog.
     */
    public static int dialogMinY;
    public static com.dorbeno.j2me.lib.gfx.Rect[] buttonRects;
    /**
     * Per-upgrade count or level, indexed like itemCosts. Entry 0 grows by 5 per purchase, entry 1
     * is 0 or 1, and entries 2 and up are levels from 0 to 3.
     */
    public static short[] ammo;
    /**
     * Base cost per upgrade. For entries 2 and up it applies only at level 0 and is replaced by 5
     * or 7 at higher levels.
     */
    public static short[] itemCosts;
    /**
     * Number of upgrades the carousel may step through, recomputed on every drawUpgradePanel call
     * from GameApp.lockedCount.
     */
    public static int menuItemCount;
    /**
     * Current carousel index; it indexes iconImages, itemCosts and ammo and picks the name and
     * description, so it must stay below menuItemCount.
     */
    public static int menuSelected;
    /**
     * Carousel panel width, three quarters of the screen (240 wide gives 180); drawUpgradePanel
     * replaces it with six menu-bar icon widths when that icon exists.
     */
    private int buttonX = com.dorbeno.j2me.lib.gfx.AppCanvas.screenWidth - com.dorbeno.j2me.lib.gfx.AppCanvas.screenWidth / 4;
    /**
     * Carousel panel height, two thirds of the screen (320 high gives 320 - 106 = 214).
     */
    private int buttonY = com.dorbeno.j2me.lib.gfx.AppCanvas.screenHeight - com.dorbeno.j2me.lib.gfx.AppCanvas.screenHeight / 3;
    /**
     * Current left edge of the sliding panel; it starts at the screen width, fully off the right
     * side, and moves left each frame.
     */
    private int buttonSpacingX = com.dorbeno.j2me.lib.gfx.AppCanvas.screenWidth;
    /**
     * Top edge of the panel, set once from buttonY so the panel is roughly centred vertically (320
     * high gives 160 - 107 = 53).
     */
    private int buttonSpacingY = com.dorbeno.j2me.lib.gfx.AppCanvas.screenHeight / 2 - buttonY / 2;
    /**
     * While set, the open shop offers the confirm softkey pair instead of the browse pair;
     * purchaseUpgrade always clears it.
     */
    private boolean confirmPending = false;
    /**
     * Zero until showMessage sets it to 2500; drawMenu hides the coin counter only while it is
     * still zero.
     */
    private int menuState = 0;
    /**
     * Start time of the current message, taken from the millisecond clock.
     */
    private int messageStart = 0;
    private String message = "";
    public static com.dorbeno.j2me.lib.gui.layout.TextBox dialog;
    public static com.dorbeno.j2me.lib.gfx.RenderFlags backIcon;
    public static com.dorbeno.j2me.lib.gfx.RenderFlags menuBarIcon;
    /**
     * Used through toScreenX in showDialog as the side margin, subtracted once per side.
     */
    private static int angle;

    /**
     * Clears the screen to black, then draws the panel and softkeys. The simple mode 1 layout
     * returns before the game rows are drawn; the other layouts draw rows, then the message or
     * shop, then softkeys that depend on coins and shop state.
     */
    private void drawMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, com.dorbeno.j2me.lib.gfx.AppCanvas.screenWidth, com.dorbeno.j2me.lib.gfx.AppCanvas.screenHeight);
        // Default panel size, used by mode 0; centring a 156-wide panel on a 240-wide screen gives
        // x = 120 - 78 = 42.
        int panelWidth = 156;
        int panelHeight = 212;
        int panelX = com.dorbeno.j2me.lib.gfx.AppCanvas.screenWidth / 2 - panelWidth / 2;
        int panelY = com.dorbeno.j2me.lib.gfx.AppCanvas.screenHeight / 2 - panelHeight / 2;
        // The softkey bar's top y is the baseline handed to every drawSoftkey call below.
        short textGap = GameManager.currentLayout.softkeyBar.bounds.y;
        // Sets the flag only and never clears it here, so once set in simple mode 1 the coin
        // counter stays hidden until other code resets GameApp.hideCoins.
        if (GameManager.mode == 1 && GameApp.simpleMode && GameApp.coins < 3 && this.menuState == 0) {
            GameApp.hideCoins = true;
        }
        // Mode 0 keeps the small panel and title string 266.
        if (GameManager.mode == 0) {
            graphics.setColor(13203748);
            graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
            graphics.setColor(14157575);
            // The inner fill is inset by the scaled border on all four sides, which is why twice
            // the border (border << 1) comes off the width and the height.
            int border = com.dorbeno.j2me.lib.gfx.AppCanvas.toScreenX(8);
            graphics.fillRect(panelX + border, panelY + border, panelWidth - (border << 1), panelHeight - (border << 1));
            graphics.setColor(0);
            graphics.drawRect(panelX, panelY, panelWidth, panelHeight);
            drawCenteredText(graphics, com.dorbeno.j2me.lib.gui.layout.MenuLayout.titleFont, new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(266)).append("").toString(), 16);
        } else if (!GameApp.simpleMode) {
            panelWidth = 300;
            panelHeight = 360;
            panelX = com.dorbeno.j2me.lib.gfx.AppCanvas.screenWidth / 2 - panelWidth / 2;
            panelY = com.dorbeno.j2me.lib.gfx.AppCanvas.screenHeight / 2 - panelHeight / 2;
            graphics.setColor(13203748);
            graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
            graphics.setColor(14157575);
            int border = com.dorbeno.j2me.lib.gfx.AppCanvas.toScreenX(8);
            graphics.fillRect(panelX + border, panelY + border, panelWidth - (border << 1), panelHeight - (border << 1));
            graphics.setColor(0);
            graphics.drawRect(panelX, panelY, panelWidth, panelHeight);
            drawCenteredText(graphics, com.dorbeno.j2me.lib.gui.layout.MenuLayout.titleFont, new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(267)).append("").toString(), 16);
        }
        // Simple mode 1 shows the help text instead of rows. Every branch of this block returns,
        // so buttonRects is not refilled in this layout.
        if (GameManager.mode == 1 && GameApp.simpleMode) {
            if (!GameApp.shopOpen) {
                drawHelpText(graphics);
            }
            // With no coins neither the shop nor any softkey is drawn.
            if (GameApp.coins <= 0) {
                return;
            }
            if (GameApp.shopOpen) {
                drawUpgradePanel(graphics);
                ((com.dorbeno.j2me.lib.gui.layout.MenuLayout) GameManager.currentLayout).drawSoftkey(graphics, 1, new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(91)).append("").toString(), textGap, com.dorbeno.j2me.lib.gui.layout.MenuLayout.barHeight, 0, 2);
                ((com.dorbeno.j2me.lib.gui.layout.MenuLayout) GameManager.currentLayout).drawSoftkey(graphics, 0, new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(273)).append("").toString(), textGap, com.dorbeno.j2me.lib.gui.layout.MenuLayout.barHeight, 0, 0);
                return;
            }
            // The shop softkey appears only from 3 coins up; below that the method returns with no
            // softkeys.
            if (GameApp.coins >= 3) {
                ((com.dorbeno.j2me.lib.gui.layout.MenuLayout) GameManager.currentLayout).drawSoftkey(graphics, 0, new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(275)).append("").toString(), textGap, com.dorbeno.j2me.lib.gui.layout.MenuLayout.barHeight, 0, 0);
                ((com.dorbeno.j2me.lib.gui.layout.MenuLayout) GameManager.currentLayout).drawSoftkey(graphics, 1, new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(94)).append("").toString(), textGap, com.dorbeno.j2me.lib.gui.layout.MenuLayout.barHeight, 0, 1);
                return;
            }
            return;
        }
        // Icons start 28 px below the panel top and step down 100 px per row (60 + 40), while each
        // tap rectangle is a third of the panel height (120 px for a 360-high panel).
        int rowY = panelY + 28;
        // One row per unlocked game: lockedCount 0 gives 3 rows and lockedCount 1 gives 2.
        for (int row = 0; row < 3 - GameApp.lockedCount; row++) {
            buttonRects[row] = new com.dorbeno.j2me.lib.gfx.Rect(panelX, panelY + ((panelHeight / 3) * row), panelWidth, panelHeight / 3);
            // Frame index equals the row, so gameIcon must hold one frame per game.
            gameIcon.draw(graphics, row, (com.dorbeno.j2me.lib.gfx.AppCanvas.screenWidth / 2) - (gameIcon.getWidth(row) / 2), rowY);
            // Label sits 6 px below the icon's bottom edge.
            drawCenteredText(graphics, com.dorbeno.j2me.lib.gui.layout.MenuLayout.bodyFont, new StringBuffer().append("").append(Aimer.getLabel(row)).toString(), rowY + gameIcon.getHeight(row) + 6);
            // Outline around the selected row's icon, 8 px wider on each side and 4 px taller
            // above and below.
            if (GameApp.selectedIndex == row) {
                graphics.setColor(15658734);
                graphics.drawRect((com.dorbeno.j2me.lib.gfx.AppCanvas.screenWidth / 2) - (gameIcon.getWidth(row) / 2) - 8, rowY - 4, gameIcon.getWidth(row) + 16, gameIcon.getHeight(row) + 8);
            }
            rowY += 60;
            rowY += 40;
        }
        // The message line sits one bar height above the softkey bar and gives way to the carousel
        // when the shop is open.
        if (!GameApp.shopOpen) {
            drawMessageAt(graphics, hintVisible, textGap - com.dorbeno.j2me.lib.gui.layout.MenuLayout.barHeight);
        }
        if (GameApp.coins <= 0) {
            return;
        }
        if (GameApp.shopOpen) {
            drawUpgradePanel(graphics);
            // Confirm pair 93/94 while a purchase awaits confirmation, otherwise browse pair
            // 91/273.
            if (this.confirmPending) {
                ((com.dorbeno.j2me.lib.gui.layout.MenuLayout) GameManager.currentLayout).drawSoftkey(graphics, 0, new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(93)).append("").toString(), textGap, com.dorbeno.j2me.lib.gui.layout.MenuLayout.barHeight, 0, 0);
                ((com.dorbeno.j2me.lib.gui.layout.MenuLayout) GameManager.currentLayout).drawSoftkey(graphics, 1, new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(94)).append("").toString(), textGap, com.dorbeno.j2me.lib.gui.layout.MenuLayout.barHeight, 0, 1);
                return;
            }
            ((com.dorbeno.j2me.lib.gui.layout.MenuLayout) GameManager.currentLayout).drawSoftkey(graphics, 0, new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(91)).append("").toString(), textGap, com.dorbeno.j2me.lib.gui.layout.MenuLayout.barHeight, 0, 2);
            ((com.dorbeno.j2me.lib.gui.layout.MenuLayout) GameManager.currentLayout).drawSoftkey(graphics, 1, new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(273)).append("").toString(), textGap, com.dorbeno.j2me.lib.gui.layout.MenuLayout.barHeight, 0, 0);
            return;
        } else if (GameApp.coins < 3) {
            return;
        } else {
            // With 3 or more coins the shop softkey is still withheld while GameApp.hideShop is
            // set.
            if (GameApp.hideShop) {
                return;
            }
            ((com.dorbeno.j2me.lib.gui.layout.MenuLayout) GameManager.currentLayout).drawSoftkey(graphics, 0, new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(275)).append("").toString(), textGap, com.dorbeno.j2me.lib.gui.layout.MenuLayout.barHeight, 0, 0);
            return;
        }
    }

    /**
     * Draws help strings 305 to 308 centred, each one body-font height below the previous,
     * starting at the scaled half screen height.
     */
    private static void drawHelpText(Graphics graphics) {
        int y = com.dorbeno.j2me.lib.gfx.AppCanvas.toScreenY(com.dorbeno.j2me.lib.gfx.AppCanvas.screenHeight >> 1);
        drawCenteredText(graphics, com.dorbeno.j2me.lib.gui.layout.MenuLayout.bodyFont, new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(305)).append("").toString(), y);
        int y2 = y + com.dorbeno.j2me.lib.gui.layout.MenuLayout.bodyFont.getHeight();
        drawCenteredText(graphics, com.dorbeno.j2me.lib.gui.layout.MenuLayout.bodyFont, new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(306)).append("").toString(), y2);
        int y3 = y2 + com.dorbeno.j2me.lib.gui.layout.MenuLayout.bodyFont.getHeight();
        drawCenteredText(graphics, com.dorbeno.j2me.lib.gui.layout.MenuLayout.bodyFont, new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(307)).append("").toString(), y3);
        int y4 = y3 + com.dorbeno.j2me.lib.gui.layout.MenuLayout.bodyFont.getHeight();
        drawCenteredText(graphics, com.dorbeno.j2me.lib.gui.layout.MenuLayout.bodyFont, new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(308)).append("").toString(), y4);
    }

    /**
     * Maps an upgrade index 0 to 6 to its name string; the string ids are not in index order (4
     * maps to 279, 6 to 280), and any other index gives an empty string.
     */
    private String getUpgradeName(int upgradeType) {
        switch (upgradeType) {
            case 0:
                return new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(276)).append("").toString();
            case 1:
                return new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(278)).append("").toString();
            case 2:
                return new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(281)).append("").toString();
            case 3:
                return new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(282)).append("").toString();
            case 4:
                return new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(279)).append("").toString();
            case 5:
                return new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(283)).append("").toString();
            case 6:
                return new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(280)).append("").toString();
            default:
                return "";
        }
    }

    /**
     * Same index mapping as getUpgradeName, for the description strings 284 to 290, also out of
     * order, with an empty string for any other index.
     */
    private String getUpgradeDescription(int upgradeType) {
        switch (upgradeType) {
            case 0:
                return new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(284)).append("").toString();
            case 1:
                return new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(285)).append("").toString();
            case 2:
                return new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(288)).append("").toString();
            case 3:
                return new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(289)).append("").toString();
            case 4:
                return new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(286)).append("").toString();
            case 5:
                return new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(290)).append("").toString();
            case 6:
                return new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(287)).append("").toString();
            default:
                return "";
        }
    }

    /**
     * Draws the upgrade carousel for menuSelected: an optional outer panel, the sliding inner
     * panel, the icon box with arrows, text, cost coins and frame. It also stores the two stepping
     * tap areas.
     */
    private void drawUpgradePanel(Graphics graphics) {
        int panelX = (com.dorbeno.j2me.lib.gfx.AppCanvas.screenWidth / 2) - (360 / 2);
        int panelY = (com.dorbeno.j2me.lib.gfx.AppCanvas.screenHeight / 2) - (400 / 2);
        // Three upgrades are always available; lockedCount below 2 adds two more and below 1 two
        // more again, so lockedCount 0, 1 and 2 or more give 7, 5 and 3.
        menuItemCount = 0;
        for (int i = 0; i < 2; i++) {
            menuItemCount++;
        }
        menuItemCount++;
        if (GameApp.lockedCount < 2) {
            menuItemCount += 2;
        }
        if (GameApp.lockedCount < 1) {
            menuItemCount += 2;
        }
        // The 360 x 400 outer panel is drawn only outside simple mode.
        if (!GameApp.simpleMode) {
            graphics.setColor(13203748);
            graphics.fillRect(panelX, panelY, 360, 400);
            graphics.setColor(14157575);
            int border = com.dorbeno.j2me.lib.gfx.AppCanvas.toScreenX(8);
            graphics.fillRect(panelX + border, panelY + border, 360 - (border << 1), 400 - (border << 1));
            graphics.setColor(0);
            graphics.drawRect(panelX, panelY, 360, 400);
        }
        if (menuBarIcon != null) {
            this.buttonX = menuBarIcon.getWidth(0) * 6;
        }
        // Slide the panel in from the right until it is centred
        if (this.buttonSpacingX > (com.dorbeno.j2me.lib.gfx.AppCanvas.screenWidth / 2) - (this.buttonX / 2)) {
            // Moves the panel left by toScreenX(32) plus toScreenX(64) per frame; if toScreenX
            // returns its argument, on a 240-wide screen with a 180-wide panel the edge goes 240,
            // 144, 48 and then snaps to the target 30.
            this.buttonSpacingX -= com.dorbeno.j2me.lib.gfx.AppCanvas.toScreenX(32);
            this.buttonSpacingX -= com.dorbeno.j2me.lib.gfx.AppCanvas.toScreenX(64);
        }
        // Clamps an overshoot so the panel stops exactly at the centred position.
        if (this.buttonSpacingX < (com.dorbeno.j2me.lib.gfx.AppCanvas.screenWidth / 2) - (this.buttonX / 2)) {
            this.buttonSpacingX = (com.dorbeno.j2me.lib.gfx.AppCanvas.screenWidth / 2) - (this.buttonX / 2);
        }
        Backdrop.draw(graphics, 0, this.buttonSpacingX, this.buttonSpacingY, this.buttonX, this.buttonY);
        // The icon box is centred on the screen with a 2 px margin around the icon; once the panel
        // has slid in, the panel centre matches the screen centre.
        int boxX = (com.dorbeno.j2me.lib.gfx.AppCanvas.screenWidth / 2) - (iconImages[menuSelected].getWidth(0) / 2) - 2;
        int boxY = (com.dorbeno.j2me.lib.gfx.AppCanvas.screenHeight / 2) - (iconImages[menuSelected].getHeight(0) / 2) - 2;
        int boxWidth = iconImages[menuSelected].getWidth(0) + 4;
        int boxHeight = iconImages[menuSelected].getHeight(0) + 4;
        // Left tap area spans from the panel's left edge to the box, and the right one from the
        // box's right edge to the panel's right edge; both are as tall as the box.
        hitAreas[leftSlot] = new com.dorbeno.j2me.lib.gfx.Rect(this.buttonSpacingX, boxY, boxX - this.buttonSpacingX, boxHeight);
        hitAreas[rightSlot] = new com.dorbeno.j2me.lib.gfx.Rect(boxX + boxWidth, boxY, this.buttonSpacingX + this.buttonX - boxX - boxWidth, boxHeight);
        graphics.setColor(6710886);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(16777215);
        graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
        // Right arrow only when a later item exists: 16 vertical lines starting 30 px right of the
        // box, line i running from mid - 15 + i to mid + 15 - i, so the height shrinks to a point
        // on the right.
        if (menuSelected < menuItemCount - 1) {
            for (int i = 0; i <= 15; i++) {
                graphics.drawLine(boxX + boxWidth + i + 30, (boxY + (boxHeight / 2)) - 15 + i, boxX + boxWidth + i + 30, (boxY + (boxHeight / 2)) - 15 + (30 - i));
            }
        }
        // Left arrow only when an earlier item exists: lines from 45 to 30 px left of the box,
        // line i spanning mid - i to mid + i + 1, so the tip points left.
        if (menuSelected > 0) {
            for (int i = 0; i <= 15; i++) {
                graphics.drawLine((boxX - 15) - 30 + i, (boxY + (boxHeight / 2)) - i, (boxX - 15) - 30 + i, ((boxY + (boxHeight / 2)) - i) + (i * 2 + 1));
            }
        }
        // Name one font height and description three font heights below the panel top.
        drawCenteredText(graphics, com.dorbeno.j2me.lib.gui.layout.MenuLayout.bodyFont, getUpgradeName(menuSelected), this.buttonSpacingY + com.dorbeno.j2me.lib.gui.layout.MenuLayout.bodyFont.getHeight());
        drawCenteredText(graphics, com.dorbeno.j2me.lib.gui.layout.MenuLayout.bodyFont, getUpgradeDescription(menuSelected), this.buttonSpacingY + (com.dorbeno.j2me.lib.gui.layout.MenuLayout.bodyFont.getHeight() * 3));
        iconImages[menuSelected].draw(graphics, 0, this.buttonSpacingX + (this.buttonX / 2) - (iconImages[menuSelected].getWidth(0) / 2), this.buttonSpacingY + (this.buttonY / 2) - (iconImages[menuSelected].getHeight(0) / 2));
        // Label string 272 sits four font heights above the panel bottom, and the cost coins two
        // heights above it.
        drawCenteredText(graphics, com.dorbeno.j2me.lib.gui.layout.MenuLayout.bodyFont, new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(272)).append("").toString(), (this.buttonSpacingY + this.buttonY) - (com.dorbeno.j2me.lib.gui.layout.MenuLayout.bodyFont.getHeight() * 4));
        // Displayed cost: the base cost, except levelled items show 5 at level 1 and 7 at level 2
        // or higher.
        short cost = itemCosts[menuSelected];
        if (menuSelected >= 2) {
            if (ammo[menuSelected] == 1) {
                cost = 5;
            }
            if (ammo[menuSelected] >= 2) {
                cost = 7;
            }
        }
        // One bonus sprite per coin of cost, centred as a row in the panel; a cost of 5 with 12 px
        // sprites starts 30 px left of the panel centre.
        for (int i = 0; i < cost; i++) {
            drawSprite(graphics, (this.buttonSpacingX + (this.buttonX / 2)) - ((bonusSprite.getWidth(0) * cost) / 2) + (bonusSprite.getWidth(0) * i), ((this.buttonSpacingY + this.buttonY) - (com.dorbeno.j2me.lib.gui.layout.MenuLayout.bodyFont.getHeight() * 2)) - (bonusSprite.getHeight(0) / 2), true);
        }
        graphics.setColor(5059599);
        graphics.drawRect(this.buttonSpacingX, this.buttonSpacingY, this.buttonX, this.buttonY);
        // When RenderFlags reports a changed clip, the clip is widened to twice the screen size
        // and the flag cleared, so the frame below is not cut off.
        if (com.dorbeno.j2me.lib.gfx.RenderFlags.clipChanged) {
            graphics.setClip(0, 0, com.dorbeno.j2me.lib.gfx.AppCanvas.screenWidth * 2, com.dorbeno.j2me.lib.gfx.AppCanvas.screenHeight * 2);
            com.dorbeno.j2me.lib.gfx.RenderFlags.clipChanged = false;
        }
        drawFrame(graphics, this.buttonSpacingX, this.buttonSpacingY, this.buttonX, this.buttonY);
    }

    /**
     * Draws the sprite and text "X n " centred at y = 2, unless hidden by hideCoins or hideShop
     * while the shop is closed. A 40 px text and a 12 px sprite on a 240-wide screen give width 52
     * and x = 120 - 26 = 94.
     */
    public static final void drawCoinCount(Graphics graphics) {
        if ((GameApp.hideCoins || GameApp.hideShop) && !GameApp.shopOpen) {
            return;
        }
        int width = com.dorbeno.j2me.lib.gui.layout.MenuLayout.bodyFont.stringWidth(new StringBuffer().append("X ").append(GameApp.coins).append(" ").toString()) + bonusSprite.getWidth(0);
        int x = (com.dorbeno.j2me.lib.gfx.AppCanvas.screenWidth >> 1) - (width / 2);
        drawSprite(graphics, x, 2, true);
        com.dorbeno.j2me.lib.gui.layout.MenuLayout.bodyFont.drawString(graphics, new StringBuffer().append("X ").append(GameApp.coins).append(" ").toString(), x + bonusSprite.getWidth(0), 2, coinClipArea);
    }

    /**
     * Draws a single softkey, string 92, in slot 0 on the softkey bar.
     */
    private void drawPromptText(Graphics graphics) {
        short textGap = GameManager.currentLayout.softkeyBar.bounds.y;
        ((com.dorbeno.j2me.lib.gui.layout.MenuLayout) GameManager.currentLayout).drawSoftkey(graphics, 0, new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(92)).append("").toString(), textGap, com.dorbeno.j2me.lib.gui.layout.MenuLayout.barHeight, 0, 0);
    }

    /**
     * Checks affordability, then applies the upgrade by kind: entries 2 and up are levelled, entry
     * 0 stacks, and entry 1 is bought once. Each outcome is reported with showMessage.
     */
    private void purchaseUpgrade(int upgradeType) {
        // Same cost rule as the panel, except that at level 3 the base cost is kept.
        short cost = itemCosts[upgradeType];
        if (upgradeType >= 2) {
            if (ammo[upgradeType] == 1) {
                cost = 5;
            }
            if (ammo[upgradeType] == 2) {
                cost = 7;
            }
        }
        // Too few coins leaves coins and levels unchanged and shows string 292.
        if (GameApp.coins < cost) {
            showMessage(new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(292)).append("").toString());
        } else if (upgradeType >= 2) {
            // Levelled items: each level costs more, up to level 3
            for (int i = 2; i < 5; i++) {
                if (ammo[upgradeType] == 0) {
                    cost = 3;
                } else if (ammo[upgradeType] == 1) {
                    cost = 5;
                } else if (ammo[upgradeType] == 2) {
                    cost = 7;
                }
                if (ammo[upgradeType] == 3) {
                    showMessage(new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(291)).append("").toString());
                }
            }
            // Only below level 3 are coins charged and the level raised; level 1 with 6 coins
            // costs 5, leaving 1 coin at level 2.
            if (ammo[upgradeType] < 3) {
                GameApp.coins -= cost;
                ammo[upgradeType]++;
                showMessage(new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(309)).append("").toString());
            }
        } else if (upgradeType == 0) {
            ammo[upgradeType] += 5;
            GameApp.coins -= cost;
            showMessage(new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(309)).append("").toString());
        } else if (ammo[upgradeType] > 0) {
            showMessage(new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(291)).append("").toString());
        } else {
            ammo[upgradeType] = 1;
            GameApp.coins -= cost;
            showMessage(new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.Strings.get(309)).append("").toString());
        }
        // Cleared on every path, including a failed purchase, so the shop returns to the browse
        // softkeys.
        this.confirmPending = false;
    }

    /**
     * Stores the text for later display and sets menuState to 2500, which also stops drawMenu from
     * hiding the coin counter.
     */
    private void showMessage(String message) {
        this.message = message;
        this.menuState = 2500;
        // The cast keeps only the low 32 bits of the millisecond clock, so the stored value can be
        // negative.
        this.messageStart = (int) System.currentTimeMillis();
    }

    /**
     * Sizes the shared dialog for the text and then sets aimer state 4. The width depends on the
     * mode and on backIcon, and the height is fitted to the laid-out text.
     */
    public static final void showDialog(String text, boolean closeOnPress) {
        GameScreen.closeOnPress = closeOnPress;
        if (GameManager.mode == 0) {
            // Mode 0 uses the full width minus a margin on each side and moves the dialog to x =
            // 0.
            dialog.bounds.width = (short) (screenWidth - (toScreenX(angle) * 2));
            dialog.bounds.x = 0;
        } else if (backIcon != null) {
            // Other modes also leave room for the back icon when it exists.
            dialog.bounds.width = (short) ((screenWidth - (toScreenX(angle) * 2)) - backIcon.getWidth(0));
        } else {
            dialog.bounds.width = (short) (screenWidth - (toScreenX(angle) * 2));
        }
        // The first layout only measures the text height; that height is needed to set the final
        // dialog height.
        dialog.reset();
        dialog.setText(bodyText, text);
        dialog.layout();
        // Height is the larger of dialogMinY and the text height plus half a line; with dialogMinY
        // 60, text 80 and font 16 that gives 88.
        dialog.bounds.height = (short) (dialogMinY > dialog.textBounds.height + (bodyText.getHeight() / 2) ? dialogMinY : dialog.textBounds.height + (bodyText.getHeight() / 2));
        // Laid out again so the dialog uses its final height.
        dialog.layout();
        aimer.setState(4);
    }
}
