/*
 * Runs the in-game tackle shop: five categories of items (22 in all) are laid out in a six-row
 * menu panel, and each item's background frame depends on its price, whether it is owned and the
 * player's winnings. update drives a screen state machine: a message slides in, then the panel
 * slides in from the right and the player browses and buys, then the panel slides out and a stage
 * message hands control to the fishing screen. draw renders the panel, the pulsing focus frame and
 * a bottom bar of key hints. Ownership lives in the static purchased table, which other code reads
 * through the static accessors, and its rows exist only after the constructor has run.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.CompetitorLoader;
import unnamed.Color;
import unnamed.Device;
import unnamed.GameFonts;
import unnamed.GameState;
import unnamed.IconButton;
import unnamed.Label;
import unnamed.Listener2;
import unnamed.MenuScreen;
import unnamed.ResourceLoader;
import unnamed.StringTable;
import unnamed.Widget;
import unnamed.AudioPlayer;
import unnamed.Font;

public final class ShopScreen extends GameState
{

    /**
     * Builds every table, widget and layout up front, and the order matters. createWidgets needs
     * the sheet animations and the category sizes, showCategory needs the item widgets, and
     * syncCursor needs the row bounds that showCategory computes.
     */
    public ShopScreen()
    {
        super(3, "ShopScreen");
        toolIcons = new Animation[5];
        menuPanel = new GameState(6);
        typeSlots = new Widget[5];
        new GameState(5);
        itemSlots = new Widget[5][];
        categoryLabels = new Label[5];
        itemNameLabels = new Label[5][];
        itemSellLabels = new Label[5][];
        itemPrices = new int[5][];
        pulsePhase = 0;
        pulseTimer = 0;
        panelWidth = 1;
        panelHeight = 1;
        dialog = null;
        closing = false;
        transitionDialog = null;
        screenState = 0;
        tipIndex = 0;
        // The item count per category sizes every per-category array below and drives the layout
        // in showCategory and the cursor bounds; the last category holds only two items.
        categorySizes[0] = 5;
        categorySizes[1] = 5;
        categorySizes[2] = 5;
        categorySizes[3] = 5;
        categorySizes[4] = 2;
        for(int i = 0; i < 5; i++)
        {
            int j = categorySizes[i];
            itemSlots[i] = new Widget[j];
            itemNameLabels[i] = new Label[j];
            itemSellLabels[i] = new Label[j];
            itemPrices[i] = new int[j];
            // purchased is static, so building another ShopScreen replaces the shared rows with
            // new ones, which resetPurchases then clears.
            purchased[i] = new boolean[j];
        }

        // Prices are compared with GameSequence.totalWinnings when choosing an item's frame and
        // when buying; selling returns two thirds, so 240 gives back 160.
        itemPrices[0][0] = 166;
        itemPrices[0][1] = 240;
        itemPrices[0][2] = 500;
        itemPrices[0][3] = 830;
        itemPrices[0][4] = 1700;
        itemPrices[1][0] = 48;
        itemPrices[1][1] = 170;
        itemPrices[1][2] = 240;
        itemPrices[1][3] = 610;
        itemPrices[1][4] = 1070;
        itemPrices[2][0] = 40;
        itemPrices[2][1] = 90;
        itemPrices[2][2] = 140;
        itemPrices[2][3] = 270;
        itemPrices[2][4] = 540;
        itemPrices[3][0] = 50;
        itemPrices[3][1] = 110;
        itemPrices[3][2] = 260;
        itemPrices[3][3] = 400;
        itemPrices[3][4] = 700;
        itemPrices[4][0] = 400;
        itemPrices[4][1] = 800;
        // Starts with item 0 of categories 0 to 3 owned and every other item unowned.
        resetPurchases();
        shopSheet = new ResourceLoader("/shop.is", false);
        panelSprite = shopSheet.getAnimation("shop-panel");
        typeIcon = shopSheet.getAnimation("type-icon");
        toolIcons[0] = shopSheet.getAnimation("rod-icon");
        toolIcons[1] = shopSheet.getAnimation("reel-icon");
        toolIcons[2] = shopSheet.getAnimation("line-icon");
        toolIcons[3] = shopSheet.getAnimation("lure-icon");
        toolIcons[4] = shopSheet.getAnimation("special-icon");
        // Frame 1 of the panel sprite sets the size of the focus rectangles that drawFrame puts
        // around menu slots.
        panelWidth = panelSprite.frameWidth(1);
        panelHeight = panelSprite.frameHeight(1);
        createWidgets();
        // Row 1 holds emptyIcon in column 0, over which draw centres the title, and the gold label
        // in column 1; row 2 receives the menu panel in layoutMenu.
        setupRow(0, 0, 0);
        setupRow(1, 3, -1);
        setupRow(2, 1, 1);
        setWidget(1, 0, emptyIcon, 1, FONT_INDEX);
        setWidget(1, 1, goldLabel, 1, FONT_INDEX);
        refresh();
        // Menu panel rows are: 0 the five category tabs, 2 the category name, 3 and 4 the item
        // grid with a spare column 0, and 5 the selected item's name and price.
        menuPanel.setupRow(0, 5, 2);
        menuPanel.setupRow(1, 1, 0);
        menuPanel.setupRow(2, 1, 1);
        menuPanel.setupRow(3, 6, 2);
        menuPanel.setupRow(4, 6, 2);
        menuPanel.setupRow(5, 1, 1);
        for(int k = 0; k < 5; k++)
            menuPanel.setWidget(0, k, typeSlots[k], 1, FONT_INDEX);

        layoutMenu();
        showCategory(0);
        // Starts focused on the title with the first item of category 0 selected; syncCursor
        // derives the matching cursor position.
        mode = 1;
        blinkTimer = 0;
        selectedCategory = 0;
        selectedItem = 0;
        syncCursor();
        updateSelectedItem();
        screenState = 0;
        // Offsets are 16.16 fixed point, where 65536 means fully off-screen; both slides start
        // there.
        introOffset = 65536;
        slideOffset = 65536;
        // Dividing 2^32 by the 16.16 value of 0.3 gives its reciprocal, about 218453 (3.33), so a
        // full 65536 slide takes about 0.3 units of accumulated frame time.
        slideSpeed = (int)(4294967296L / SLIDE_RATE);
        // Parks the screen at the right edge until the intro slide moves it in.
        bounds.x = (short)(Device.screenWidth - 1);
        // The bottom bar is as tall as the larger of the body font and stick indicator frame 3;
        // dialogs and messages are sized to stop above it.
        textHeight = GameFonts.bodyFont.getHeight() > MainMenuScreen.stickImage.frameHeight(3) ? (int)GameFonts.bodyFont.getHeight() : (int)MainMenuScreen.stickImage.frameHeight(3);
    }

    /**
     * Loads the sprite sheet and both images before the base load, then starts the shop music if
     * it is not already playing.
     */
    public final void load()
    {
        Application.prepareLoading();
        shopSheet.load();
        background = ResourceLoader.loadImage("/shop.png");
        mascotImage = ResourceLoader.loadImage("/billy-bob.png");
        super.load();
        ensureMusic();
    }

    /**
     * Drops the two images and the sheet data, so load must run again before the next draw.
     */
    public final void unload()
    {
        background = null;
        mascotImage = null;
        shopSheet.unload();
    }

    /**
     * Runs every update, so the current-track check keeps the looping track from restarting each
     * frame; nothing plays while sound is off or the device is busy.
     */
    private static void ensureMusic()
    {
        if(MainMenuScreen.soundOn && !Device.busy && AudioPlayer.currentTrack != 7)
            AudioPlayer.play(0, 7, true);
    }

    /**
     * Builds the labels and icon buttons once from the current strings and prices. The gold
     * label's text is fixed when it is created, which is why updateGold later rebuilds it.
     */
    public final void createWidgets()
    {
        Font font = GameFonts.labelFont;
        goldLabel = new Label(font, (new StringBuffer()).append("$").append(GameSequence.totalWinnings).toString());
        titleLabel = new Label(font, (new StringBuffer())
            .append("")
            .append(StringTable.text(226))
            .append("").toString());
        new Label(font, (new StringBuffer())
            .append("")
            .append(StringTable.text(227))
            .append("").toString());
        // Panel sprite frames give the item backgrounds: 0 empty, 1 owned, 2 affordable, 3
        // unaffordable; pickIcon chooses among the last three.
        emptyIcon = new IconButton(panelSprite, 0);
        new IconButton(panelSprite, 0);
        affordableIcon = new IconButton(panelSprite, 2);
        ownedIcon = new IconButton(panelSprite, 1);
        unaffordableIcon = new IconButton(panelSprite, 3);
        for(int i = 0; i < 5; i++)
        {
            int j = categorySizes[i];
            // Each category tab icon is frame i of the type icon animation.
            typeSlots[i] = new IconButton(typeIcon, i);
            String s1;
            switch(i)
            {
            default:
                s1 = "?";
                break;

            case 0:
                s1 = (new StringBuffer()).append("").append(StringTable.text(199)).append("").toString();
                break;

            case 1:
                s1 = (new StringBuffer()).append("").append(StringTable.text(200)).append("").toString();
                break;

            case 2:
                s1 = (new StringBuffer()).append("").append(StringTable.text(201)).append("").toString();
                break;

            case 3:
                s1 = (new StringBuffer()).append("").append(StringTable.text(202)).append("").toString();
                break;

            case 4:
                s1 = (new StringBuffer()).append("").append(StringTable.text(203)).append("").toString();
                break;
            }
            // Strings 199 to 203 name the five categories; any other index would show "?".
            categoryLabels[i] = new Label(font, s1);
            for(int j1 = 0; j1 < j; j1++)
            {
                // Each item icon is frame j1 of its category's tool animation.
                itemSlots[i][j1] = new IconButton(toolIcons[i], j1);
                itemNameLabels[i][j1] = new Label(font, (new StringBuffer()).append(ShopScreen.itemName(i, j1)).append("  $").append(itemPrices[i][j1]).toString());
                // Sell labels show two thirds of the price, rounded down: 166 becomes 332 / 3 =
                // 110.
                itemSellLabels[i][j1] = new Label(font, (new StringBuffer())
                    .append(ShopScreen.itemName(i, j1))
                    .append("  $")
                    .append((itemPrices[i][j1] << 1) / 3).toString());
            }

        }

    }

    /**
     * Puts the menu panel into row 2 of the screen and resets it to category 0; runs at
     * construction and again when the shop is reset for the next visit.
     */
    private void layoutMenu()
    {
        setWidget(2, 0, menuPanel, 1, 1);
        showCategory(0);
        selectedCategory = 0;
        refresh();
    }

    /**
     * Lays category i into panel rows 3 and 4 and stores the start and end columns that draw and
     * the cursor use. With 5 items, rightCount is 2 and leftCount 3, so row 3 spans indexes 1 to 3
     * and row 4 spans indexes 1 to 2 (panel columns 2 to 4 and 2 to 3). With 2 items, each row
     * holds one item at index 2.
     */
    private void showCategory(int i)
    {
        Widget items[] = itemSlots[i];
        int j = categorySizes[i];
        // split the category's items between the upper and lower rows, each centred
        rightCount = j >> 1;
        leftCount = j - rightCount;
        leftStart = (5 - leftCount) >> 1;
        leftEnd = (leftStart + leftCount) - 1;
        rightStart = (5 - rightCount) >> 1;
        rightEnd = (rightStart + rightCount) - 1;
        // Slots outside the range are cleared so that items from a larger category shown earlier
        // don't linger.
        for(int k = 0; k < 5; k++)
            if(k >= leftStart && k <= leftEnd)
                menuPanel.setWidget(3, k + 1, items[k - leftStart], 1, FONT_INDEX);
            else
                menuPanel.setWidget(3, k + 1, null, 1, FONT_INDEX);

        menuPanel.setWidget(3, 0, null, 0, 0);
        // Row 4 continues the item numbering after the row 3 items, hence the leftCount offset.
        for(int k = 0; k < 5; k++)
            if(k >= rightStart && k <= rightEnd)
                menuPanel.setWidget(4, k + 1, items[leftCount + k - rightStart], 4, FONT_INDEX);
            else
                menuPanel.setWidget(4, k + 1, null, 4, FONT_INDEX);

        // When the two rows hold different counts, the edge columns of row 4 are reset with
        // different trailing arguments than when the counts match.
        if(leftCount != rightCount)
        {
            menuPanel.setWidget(4, 0, null, 1, FONT_INDEX);
            menuPanel.setWidget(4, 5, null, 3, FONT_INDEX);
        } else
        {
            menuPanel.setWidget(4, 0, null, 0, 0);
        }
        menuPanel.setWidget(2, 0, categoryLabels[i], 1, FONT_INDEX);
        refresh();
    }

    /**
     * Paints the background and mascot, then, while the panel is visible, the item backgrounds,
     * focus frames, panel widgets and title, and finally the bottom bar or whichever dialog is
     * open. Backgrounds are drawn before super.draw so the icons land on top of them.
     */
    public final void draw(Graphics g)
    {
        // The panel is shown while sliding in (1), interactive (2) or sliding out (3), but hidden
        // while the leave confirmation is up.
        boolean flag = screenState == 2 || screenState == 1 || screenState == 3;
        if(closing)
            flag = false;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(background, 0, 0, 20);
        int mascotX = Device.xAt(67);
        int mascotY = Device.yAt(81);
        g.drawImage(mascotImage, mascotX, mascotY, 20);
        if(flag)
        {
            // Every category tab sits on the owned frame.
            for(int i = 0; i < 5; i++)
                drawItem(g, menuPanel, 0, i, false, ownedIcon);

            int category = selectedCategory;
            int item = 0;
            // item walks the category in order, row 3 first and then row 4, matching the numbering
            // that showCategory uses.
            for(int l = leftStart; l <= leftEnd; l++)
            {
                Widget widget = pickIcon(category, item);
                drawItem(g, menuPanel, 3, l + 1, false, widget);
                item++;
            }

            for(int i1 = rightStart; i1 <= rightEnd; i1++)
            {
                Widget widget1 = pickIcon(category, item);
                drawItem(g, menuPanel, 4, i1 + 1, false, widget1);
                item++;
            }

            if(screenState == 2)
            {
                // pulsePhase runs from 0 to 255, so the grey level runs from 128 to 255; for
                // example, phase 200 gives 228, which is colour 0xE4E4E4.
                int shade = 128 + (pulsePhase >> 1);
                int highlight = shade | shade << 8 | shade << 16;
                switch(mode)
                {
                // Focus on the title: unselected tabs are filled with colour 0 and the title slot
                // gets the pulsing outline.
                case 1:
                    for(int i2 = 0; i2 < 5; i2++)
                        if(i2 != selectedCategory)
                            drawFrame(g, menuPanel, 0, i2, false, 0, true);

                    drawFrame(g, this, 1, 0, true, highlight, false);
                    break;

                // Focus on the tabs: the selected tab gets the pulsing outline.
                case 2:
                    drawFrame(g, this, 1, 2, true, 0, true);
                    drawFrame(g, menuPanel, 0, selectedCategory, false, highlight, false);
                    break;

                // Focus on the items: unselected tabs are filled and the outline sits on the
                // cursor slot, in row 3 or 4 according to cursorSide and in column cursorRow + 1.
                case 3:
                    drawFrame(g, this, 1, 2, true, 0, true);
                    for(int j2 = 0; j2 < 5; j2++)
                        if(j2 != selectedCategory)
                            drawFrame(g, menuPanel, 0, j2, false, 0, true);

                    drawFrame(g, menuPanel, cursorSide + 3, cursorRow + 1, false, highlight, false);
                    break;
                }
            }
        }
        if(flag)
        {
            super.draw(g);
            drawItem(g, this, 1, 0, true, titleLabel);
        }
        // The bar occupies the bottom textHeight pixels of the screen.
        int barHeight = textHeight;
        int barY = Device.screenHeight - barHeight;
        // An open dialog owns the bar: it is drawn on a black box with a white border and its own
        // key hints, and the method returns before the normal hints are drawn.
        if(dialog != null)
        {
            int boxX = dialog.bounds.x - 2;
            int boxY = dialog.bounds.y - 2;
            int boxWidth = dialog.bounds.width + 2;
            int boxHeight = dialog.bounds.height + 4;
            g.setColor(0);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            g.setColor(0xffffff);
            g.drawRect(boxX, boxY, boxWidth, boxHeight);
            dialog.draw(g);
            // Confirm dialogs show strings 95 and 96; info dialogs show string 91.
            if(dialogType == 0)
            {
                GameFonts.drawText(g, 0, (new StringBuffer())
                    .append("")
                    .append(StringTable.text(95))
                    .append("").toString(), barY, barHeight, 0, 0);
                GameFonts.drawText(g, 1, (new StringBuffer())
                    .append("")
                    .append(StringTable.text(96))
                    .append("").toString(), barY, barHeight, 0, 1);
            } else
            if(dialogType == 1)
                GameFonts.drawText(g, 0, (new StringBuffer())
                    .append("")
                    .append(StringTable.text(91))
                    .append("").toString(), barY, barHeight, 0, 0);
            // Text taller than the box gets stick indicator frame 3 centred in the bar.
            if(dialog.content.textBlock.height > dialog.bounds.height)
            {
                MainMenuScreen.stickImage.draw(g, 3, (Device.screenWidth - MainMenuScreen.stickImage.frameWidth(3)) / 2, barY + (barHeight - MainMenuScreen.stickImage.frameHeight(3) >> 1));
            }
            return;
        }
        // A sliding message shows its hint and overflow indicator only once it has stopped (phase
        // 2).
        if(transitionDialog != null)
        {
            transitionDialog.draw(g);
            if(slidePhase == 2)
            {
                GameFonts.drawText(g, 0, (new StringBuffer())
                    .append("")
                    .append(StringTable.text(91))
                    .append("").toString(), barY, barHeight, 0, 0);
                if(transitionDialog.content.textBlock.height > transitionDialog.bounds.height)
                {
                    MainMenuScreen.stickImage.draw(g, 3, (Device.screenWidth - MainMenuScreen.stickImage.frameWidth(3)) / 2, barY + (barHeight - MainMenuScreen.stickImage.frameHeight(3) >> 1));
                    return;
                }
            }
        } else
        {
            // While browsing, string 98 is always shown, string 99 only in item mode, and stick
            // frame 4 is centred in the bar.
            GameFonts.drawText(g, 1, (new StringBuffer())
                .append("")
                .append(StringTable.text(98))
                .append("").toString(), barY, barHeight, 0, 2);
            if(mode == 3)
                GameFonts.drawText(g, 0, (new StringBuffer())
                    .append("")
                    .append(StringTable.text(99))
                    .append("").toString(), barY, barHeight, 0, 3);
            Animation stick = MainMenuScreen.stickImage;
            stick.draw(g, 4, Device.screenWidth - stick.frameWidth(4) >> 1, barY);
        }
    }

    /**
     * Draws a focus rectangle around a slot, either filled or as a three-pixel outline; empty
     * slots draw nothing. For menu panel slots (absolute false), the rectangle is grown to the
     * panel sprite frame size, centred on the widget, and shifted by the panel position. Absolute
     * slots use the widget bounds as they are.
     */
    private void drawFrame(Graphics g, GameState panel, int row, int col, boolean absolute, int color, boolean filled)
    {
        Widget widget;
        if((widget = panel.slots[row][col]) == null)
            return;
        int x = widget.bounds.x;
        int w = widget.bounds.width;
        int y = widget.bounds.y;
        int h = widget.bounds.height;
        if(!absolute)
        {
            // By shift precedence this is x -= (panelWidth - w) >> 1, so a 24-wide widget in a
            // 36-wide frame moves left by 6 and its width becomes 35.
            x -= panelWidth - w >> 1;
            w = panelWidth - 1;
            y -= panelHeight - h >> 1;
            h = panelHeight - 1;
        }
        if(!absolute)
        {
            CompetitorLoader panelBounds = menuPanel.bounds;
            x += panelBounds.x;
            y += panelBounds.y;
        }
        if(filled)
        {
            Color.fill(g, color, x, y, w, h);
            // Color.fill may leave a clip behind; resetting the clip to twice the screen size
            // restores full-screen drawing before anything else is painted.
            if(Animation.clipDirty)
            {
                g.setClip(0, 0, Device.screenWidth << 1, Device.screenHeight << 1);
                Animation.clipDirty = false;
            }
        } else
        {
            // Three nested rectangles, each inset by one pixel, make the outline three pixels
            // thick.
            g.setColor(color);
            g.drawRect(x, y, w, h);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
            g.drawRect(x + 2, y + 2, w - 4, h - 4);
        }
    }

    /**
     * Draws widget centred on the slot at row, col of panel. It writes the position into the
     * widget's own bounds before drawing, so one widget such as ownedIcon can be stamped at many
     * slots in turn, as long as each call draws before the next one moves it.
     */
    private void drawItem(Graphics g, GameState panel, int row, int col, boolean absolute, Widget widget)
    {
        Widget slot;
        if((slot = panel.slots[row][col]) == null)
            return;
        // The centring offset is (slot - widget) >> 1: a 40-wide slot and a 24-wide widget give 8.
        int dx = slot.bounds.width - widget.bounds.width >> 1;
        int dy = slot.bounds.height - widget.bounds.height >> 1;
        widget.bounds.x = (short)(slot.bounds.x + (short)dx);
        widget.bounds.y = (short)(slot.bounds.y + (short)dy);
        if(!absolute)
        {
            CompetitorLoader panelBounds = menuPanel.bounds;
            widget.bounds.x += panelBounds.x;
            widget.bounds.y += panelBounds.y;
        }
        // Adding this screen's position makes the items follow the slide in and out.
        widget.bounds.x += bounds.x;
        widget.bounds.y += bounds.y;
        widget.draw(g);
    }

    /**
     * Chooses the item background: owned comes first, then unaffordable when the price exceeds the
     * winnings; a price equal to the winnings counts as affordable.
     */
    private Widget pickIcon(int i, int j)
    {
        if(purchased[i][j])
            return ownedIcon;
        if(itemPrices[i][j] > GameSequence.totalWinnings)
            return unaffordableIcon;
        else
            return affordableIcon;
    }

    /**
     * Per-frame logic: input goes first to an open dialog, otherwise to a sliding message,
     * otherwise to the screen state machine. super.update runs in every case.
     */
    public final void update()
    {
        ensureMusic();
        if(dialog != null)
        {
            // Info dialogs close only on key 32768.
            if(dialogType == 1)
            {
                if(Device.isPressed(32768))
                    dialog = null;
            } else
            if(dialogType == 0)
                if(Device.isPressed(32768))
                {
                    dialog = null;
                    // Action 3 leaves the shop: the panel starts sliding out (state 3) and GameApp
                    // is notified.
                    if(dialogAction == 3)
                    {
                        closing = false;
                        screenState = 3;
                        GameApp.onShopExit();
                    } else
                    {
                        int category = pendingCategory;
                        int item = pendingItem;
                        int price = itemPrices[category][item];
                        // Buying marks the item owned and deducts its price; the item's frame
                        // updates on the next draw through pickIcon, without a new layout.
                        if(dialogAction == 1)
                        {
                            purchased[category][item] = true;
                            GameSequence.totalWinnings -= price;
                            updateGold();
                        } else
                        if(dialogAction == 2)
                        {
                            // Selling refunds two thirds of the price, so 500 returns 333, then
                            // rebuilds the item rows and the name label.
                            purchased[category][item] = false;
                            GameSequence.totalWinnings += (price << 1) / 3;
                            updateGold();
                            updateSelectedItem();
                            refreshCategory();
                        }
                    }
                } else
                if(Device.isPressed(65536))
                {
                    // Key 65536 cancels any confirm dialog and also clears closing, so the panel
                    // reappears.
                    dialog = null;
                    closing = false;
                }
        } else
        if(transitionDialog != null)
        {
            // Message slide phases: 1 slides in, 2 waits for key 32768, 3 slides out, and 6
            // removes the message and performs pendingAction.
            switch(slidePhase)
            {
            case 1:
                // fixed-point product of the slide speed and the frame time
                slideOffset -= ((slideSpeed ^ Application.frameTime) & 0x8000000) != 0 ? -(int)((long)-slideSpeed * Application.frameTime >> 16) : (int)((long)slideSpeed * Application.frameTime >> 16);
                if(slideOffset <= 0)
                {
                    slideOffset = 0;
                    slidePhase = 2;
                }
                // Sliding in uses the eased curve of slideX, so the message slows down as it nears
                // x = 0.
                transitionDialog.bounds.x = slideX(slideOffset, true);
                break;

            case 2:
                if(Device.isPressed(32768))
                    slidePhase = 3;
                break;

            case 3:
                // This is the same 16.16 product: with slideSpeed about 218453 and a frame time of
                // 3276 (0.05), each step is about 10920, roughly a sixth of the full range.
                slideOffset += ((slideSpeed ^ Application.frameTime) & 0x8000000) != 0 ? -(int)((long)-slideSpeed * Application.frameTime >> 16) : (int)((long)slideSpeed * Application.frameTime >> 16);
                if(slideOffset >= 65536)
                {
                    slideOffset = 65536;
                    slidePhase = 6;
                }
                // Sliding out is linear.
                transitionDialog.bounds.x = slideX(slideOffset, false);
                break;

            case 6:
                transitionDialog = null;
                switch(pendingAction)
                {
                // Action 4 follows the opening message: the panel starts its slide in and the gold
                // label picks up any winnings earned since construction.
                case 4:
                    screenState = 1;
                    updateGold();
                    break;

                // Action 5 follows the stage message: the shop returns to its initial selection
                // for the next visit, the fishing session is reset, and the fishing screen is
                // shown with its listener.
                case 5:
                    screenState = 0;
                    layoutMenu();
                    showCategory(0);
                    mode = 1;
                    blinkTimer = 0;
                    selectedCategory = 0;
                    selectedItem = 0;
                    syncCursor();
                    updateSelectedItem();
                    layoutMenu();
                    showCategory(0);
                    closing = false;
                    GameApp.canvas.fishingScreen.reset();
                    FishingSession.resetSession();
                    ((GameFonts)GameApp.canvas).setListeners((Listener2)GameApp.canvas.fishingListener, (Listener2)null);
                    ((GameFonts)GameApp.canvas).showScreen(GameApp.canvas.fishingScreen, false);
                    break;
                }
                break;
            }
        } else
        {
            // Screen states: 0 is entry, 1 slides the panel in, 2 is browsing and 3 slides it out.
            // States 4 and 5 have no case here and wait until a message's phase 6 moves on.
            switch(screenState)
            {
            case 0:
                // On entry the screen waits in state 4, with the panel off-screen, while the
                // opening message is shown.
                screenState = 4;
                bounds.x = (short)(Device.screenWidth - 1);
                String s;
                // In the first competition, rounds 1 and 2 show fixed greetings; after that, a
                // random event text is appended to string 238.
                if(GameSequence.competitionIndex == 0 && GameSequence.round <= 1)
                    s = (new StringBuffer())
                        .append("")
                        .append(StringTable.text(239))
                        .append("").toString();
                else
                if(GameSequence.competitionIndex == 0 && GameSequence.round == 2)
                {
                    s = (new StringBuffer())
                        .append("")
                        .append(StringTable.text(240))
                        .append("").toString();
                } else
                {
                    int eventIndex = FishingEngine.randomInRange(0, 13);
                    s = (new StringBuffer())
                        .append("")
                        .append(StringTable.text(238))
                        .append("\n\n")
                        .append(GameSequence.getEventText(eventIndex)).toString();
                }
                showMessage(s, true, 4);
                break;

            case 1:
                // This mirrors the message slide: introOffset falls to 0, then browsing begins.
                introOffset -= ((slideSpeed ^ Application.frameTime) & 0x8000000) != 0 ? -(int)((long)-slideSpeed * Application.frameTime >> 16) : (int)((long)slideSpeed * Application.frameTime >> 16);
                if(introOffset <= 0)
                {
                    introOffset = 0;
                    screenState = 2;
                }
                bounds.x = slideX(introOffset, true);
                break;

            case 2:
                // Key 65536 asks to leave, and closing hides the panel until the dialog is
                // answered.
                if(Device.isPressed(65536))
                {
                    showDialog((new StringBuffer())
                        .append("")
                        .append(StringTable.text(231))
                        .append("").toString(), 0, 3);
                    closing = true;
                    break;
                }
                // pulseTimer advances at 2.0 per unit of frame time, so one full pulse takes half
                // a unit; once it passes 1.0 it restarts at 0 and the excess is dropped.
                pulseTimer += ((FixedPoint.parse("2.0") ^ Application.frameTime) & 0x8000000) != 0 ? -(int)((long)-FixedPoint.parse("2.0") * Application.frameTime >> 16) : (int)((long)FixedPoint.parse("2.0") * Application.frameTime >> 16);
                if(pulseTimer > 0x10000)
                    pulseTimer = 0;
                // triangle wave from 0 up to 255 and back, in fixed point
                if(pulseTimer > 32768)
                {
                    // For example, pulseTimer 0x4000 (0.25) gives span 0x8000 (0.5), scaled
                    // 0x7F8000 (127.5) and pulsePhase 127.
                    int span = 2 * (0x10000 - pulseTimer);
                    int scaled = ((0xff0000 ^ span) & 0x8000000) != 0 ? -(int)(-16711680L * span >> 16) : (int)(16711680L * span >> 16);
                    pulsePhase = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
                } else
                {
                    int span = 2 * pulseTimer;
                    int scaled = ((0xff0000 ^ span) & 0x8000000) != 0 ? -(int)(-16711680L * span >> 16) : (int)(16711680L * span >> 16);
                    pulsePhase = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
                }
                switch(mode)
                {
                case 3:
                    // Side 0 is panel row 3 and side 1 is row 4; keys 2 and 4 step cursorRow
                    // within that row's index range.
                    if(cursorSide == 0)
                    {
                        if(Device.isPressed(2) && cursorRow > leftStart)
                            cursorRow--;
                        else
                        if(Device.isPressed(4) && cursorRow < leftEnd)
                            cursorRow++;
                        else
                        if(Device.isPressed(8))
                        {
                            // Moving into row 4 at an index it lacks jumps to its last item: with
                            // 5 items, cursorRow 3 has no row 4 slot and becomes rightEnd, 2.
                            cursorSide = 1;
                            if(menuPanel.slots[4][cursorRow + 1] == null)
                                cursorRow = rightEnd;
                        } else
                        if(Device.isPressed(1))
                        {
                            // Key 1 on row 3 returns focus to the category tabs, and
                            // updateSelectedItem then clears the item name label.
                            mode = 2;
                            updateSelectedItem();
                        }
                    } else
                    {
                        if(Device.isPressed(2) && cursorRow > rightStart)
                            cursorRow--;
                        else
                        if(Device.isPressed(4) && cursorRow < rightEnd)
                            cursorRow++;
                        else
                        if(Device.isPressed(1))
                        {
                            cursorSide = 0;
                            if(menuPanel.slots[3][cursorRow + 1] == null)
                                cursorRow = leftStart - 1;
                        }
                    }
                    // Recomputes the item index from the cursor: with 5 items, side 1 and
                    // cursorRow 2 give 2 - 1 + 3 = 4, the last item.
                    int previousItem = selectedItem;
                    if(cursorSide == 0)
                        selectedItem = cursorRow - leftStart;
                    else
                        selectedItem = (cursorRow - rightStart) + leftCount;
                    if(selectedItem != previousItem)
                        updateSelectedItem();
                    // Key 32768 opens an info dialog for owned or too-expensive items. Otherwise
                    // it opens a buy confirmation and stores the item in pendingCategory and
                    // pendingItem for the dialog handler.
                    if(Device.isPressed(32768))
                    {
                        int category = selectedCategory;
                        int item = selectedItem;
                        int price = itemPrices[category][item];
                        if(purchased[category][item])
                            showDialog((new StringBuffer())
                                .append(ShopScreen.itemName(category, item))
                                .append("\n\n")
                                .append(ShopScreen.itemDescription(category, item))
                                .append("\n\n")
                                .append("")
                                .append(StringTable.text(234))
                                .append("")
                                .toString(), 1, 0);
                        else
                        if(price > GameSequence.totalWinnings)
                        {
                            showDialog((new StringBuffer())
                                .append("")
                                .append(StringTable.text(232))
                                .append("").toString(), 1, 0);
                        } else
                        {
                            pendingCategory = category;
                            pendingItem = item;
                            showDialog((new StringBuffer())
                                .append(ShopScreen.itemName(category, item))
                                .append("\n\n")
                                .append(ShopScreen.itemDescription(category, item))
                                .append("\n\n")
                                .append("")
                                .append(StringTable.text(229))
                                .append("").toString(), 0, 1);
                        }
                    }
                    break;

                case 2:
                    // The category index is clamped to 0..4, and any change lays out the item rows
                    // for the new category.
                    int previousCategory = selectedCategory;
                    if(Device.isPressed(2) && selectedCategory > 0)
                        selectedCategory--;
                    else
                    if(Device.isPressed(4) && selectedCategory < 4)
                        selectedCategory++;
                    if(selectedCategory != previousCategory)
                        refreshCategory();
                    // Item mode always starts at the category's first item.
                    if(Device.isPressed(8))
                    {
                        mode = 3;
                        selectedItem = 0;
                        syncCursor();
                        updateSelectedItem();
                    } else
                    if(Device.isPressed(1))
                        mode = 1;
                    break;

                case 1:
                    if(Device.isPressed(2))
                        blinkTimer = 0;
                    if(Device.isPressed(8))
                        mode = 2;
                    break;
                }
                break;

            case 3:
                // Slides the panel out linearly; at the end, the stage message is shown and the
                // screen waits in state 5.
                introOffset += ((slideSpeed ^ Application.frameTime) & 0x8000000) != 0 ? -(int)((long)-slideSpeed * Application.frameTime >> 16) : (int)((long)slideSpeed * Application.frameTime >> 16);
                if(introOffset >= 65536)
                {
                    introOffset = 65536;
                    screenState = 5;
                    String s1 = (new StringBuffer())
                        .append("")
                        .append(StringTable.text(243))
                        .append("\n")
                        .append(GameSequence.getStageTitle(tipIndex))
                        .append("\n\n")
                        .append(StringTable.text(356))
                        .append("").toString();
                    // tipIndex cycles from 0 to 9 across visits and chooses the stage title shown.
                    tipIndex++;
                    if(tipIndex >= 10)
                        tipIndex = 0;
                    showMessage(s1, true, 5);
                }
                bounds.x = slideX(introOffset, false);
                break;
            }
        }
        super.update();
    }

    /**
     * Lays out the item rows again for the current category.
     */
    public final void refreshCategory()
    {
        showCategory(selectedCategory);
    }

    /**
     * Inverts the cursor-to-item mapping in update: items below leftCount go to row 3 and the rest
     * to row 4. With 5 items, item 4 gives side 1 and cursorRow 4 - 3 + 1 = 2.
     */
    private void syncCursor()
    {
        if(selectedItem < leftCount)
        {
            cursorSide = 0;
            cursorRow = selectedItem + leftStart;
        } else
        {
            cursorSide = 1;
            cursorRow = (selectedItem - leftCount) + rightStart;
        }
    }

    /**
     * Row 5 of the panel shows the selected item's name and price only in item mode.
     */
    private void updateSelectedItem()
    {
        if(mode != 3)
            menuPanel.setWidget(5, 0, null, 1, FONT_INDEX);
        else
            menuPanel.setWidget(5, 0, itemNameLabels[selectedCategory][selectedItem], 1, FONT_INDEX);
        refresh();
    }

    /**
     * Rebuilds the gold label from totalWinnings and puts it back into row 1, column 1.
     */
    private void updateGold()
    {
        goldLabel = new Label(GameFonts.labelFont, (new StringBuffer())
            .append("$")
            .append(GameSequence.totalWinnings).toString());
        setWidget(1, 1, goldLabel, 1, FONT_INDEX);
        refresh();
    }

    /**
     * Maps a category and item to its name, strings 204 to 225 in order; anything out of range
     * gives "?".
     */
    public static String itemName(int i, int j)
    {
        switch(i)
        {
        case 0:
            switch(j)
            {
            case 0:
                return (new StringBuffer()).append("").append(StringTable.text(204)).append("").toString();

            case 1:
                return (new StringBuffer()).append("").append(StringTable.text(205)).append("").toString();

            case 2:
                return (new StringBuffer()).append("").append(StringTable.text(206)).append("").toString();

            case 3:
                return (new StringBuffer()).append("").append(StringTable.text(207)).append("").toString();

            case 4:
                return (new StringBuffer()).append("").append(StringTable.text(208)).append("").toString();
            }
            break;

        case 1:
            switch(j)
            {
            case 0:
                return (new StringBuffer()).append("").append(StringTable.text(209)).append("").toString();

            case 1:
                return (new StringBuffer()).append("").append(StringTable.text(210)).append("").toString();

            case 2:
                return (new StringBuffer()).append("").append(StringTable.text(211)).append("").toString();

            case 3:
                return (new StringBuffer()).append("").append(StringTable.text(212)).append("").toString();

            case 4:
                return (new StringBuffer()).append("").append(StringTable.text(213)).append("").toString();
            }
            break;

        case 2:
            switch(j)
            {
            case 0:
                return (new StringBuffer()).append("").append(StringTable.text(214)).append("").toString();

            case 1:
                return (new StringBuffer()).append("").append(StringTable.text(215)).append("").toString();

            case 2:
                return (new StringBuffer()).append("").append(StringTable.text(216)).append("").toString();

            case 3:
                return (new StringBuffer()).append("").append(StringTable.text(217)).append("").toString();

            case 4:
                return (new StringBuffer()).append("").append(StringTable.text(218)).append("").toString();
            }
            break;

        case 3:
            switch(j)
            {
            case 0:
                return (new StringBuffer()).append("").append(StringTable.text(219)).append("").toString();

            case 1:
                return (new StringBuffer()).append("").append(StringTable.text(220)).append("").toString();

            case 2:
                return (new StringBuffer()).append("").append(StringTable.text(221)).append("").toString();

            case 3:
                return (new StringBuffer()).append("").append(StringTable.text(222)).append("").toString();

            case 4:
                return (new StringBuffer()).append("").append(StringTable.text(223)).append("").toString();
            }
            break;

        case 4:
            switch(j)
            {
            case 0:
                return (new StringBuffer()).append("").append(StringTable.text(224)).append("").toString();

            case 1:
                return (new StringBuffer()).append("").append(StringTable.text(225)).append("").toString();
            }
            break;
        }
        return "?";
    }

    /**
     * Uses the same layout as itemName for descriptions, strings 268 to 289.
     */
    private static String itemDescription(int i, int j)
    {
        switch(i)
        {
        case 0:
            switch(j)
            {
            case 0:
                return (new StringBuffer()).append("").append(StringTable.text(268)).append("").toString();

            case 1:
                return (new StringBuffer()).append("").append(StringTable.text(269)).append("").toString();

            case 2:
                return (new StringBuffer()).append("").append(StringTable.text(270)).append("").toString();

            case 3:
                return (new StringBuffer()).append("").append(StringTable.text(271)).append("").toString();

            case 4:
                return (new StringBuffer()).append("").append(StringTable.text(272)).append("").toString();
            }
            break;

        case 1:
            switch(j)
            {
            case 0:
                return (new StringBuffer()).append("").append(StringTable.text(273)).append("").toString();

            case 1:
                return (new StringBuffer()).append("").append(StringTable.text(274)).append("").toString();

            case 2:
                return (new StringBuffer()).append("").append(StringTable.text(275)).append("").toString();

            case 3:
                return (new StringBuffer()).append("").append(StringTable.text(276)).append("").toString();

            case 4:
                return (new StringBuffer()).append("").append(StringTable.text(277)).append("").toString();
            }
            break;

        case 2:
            switch(j)
            {
            case 0:
                return (new StringBuffer()).append("").append(StringTable.text(278)).append("").toString();

            case 1:
                return (new StringBuffer()).append("").append(StringTable.text(279)).append("").toString();

            case 2:
                return (new StringBuffer()).append("").append(StringTable.text(280)).append("").toString();

            case 3:
                return (new StringBuffer()).append("").append(StringTable.text(281)).append("").toString();

            case 4:
                return (new StringBuffer()).append("").append(StringTable.text(282)).append("").toString();
            }
            break;

        case 3:
            switch(j)
            {
            case 0:
                return (new StringBuffer()).append("").append(StringTable.text(283)).append("").toString();

            case 1:
                return (new StringBuffer()).append("").append(StringTable.text(284)).append("").toString();

            case 2:
                return (new StringBuffer()).append("").append(StringTable.text(285)).append("").toString();

            case 3:
                return (new StringBuffer()).append("").append(StringTable.text(286)).append("").toString();

            case 4:
                return (new StringBuffer()).append("").append(StringTable.text(287)).append("").toString();
            }
            break;

        case 4:
            switch(j)
            {
            case 0:
                return (new StringBuffer()).append("").append(StringTable.text(288)).append("").toString();

            case 1:
                return (new StringBuffer()).append("").append(StringTable.text(289)).append("").toString();
            }
            break;
        }
        return "?";
    }

    /**
     * These accessors read the shared purchased table, whose rows are allocated by the
     * constructor, so a ShopScreen must be constructed first; isOwned reads category 3.
     */
    public static boolean isOwned(int i)
    {
        return purchased[3][i];
    }

    public static boolean isSpecialOwned()
    {
        return purchased[4][0];
    }

    public static boolean isSecondSpecialOwned()
    {
        return purchased[4][1];
    }

    /**
     * Scans from the highest index down and returns the first owned item, so {owned, no, owned,
     * no, no} gives 2, and -1 means none is owned. After resetPurchases, categories 0 to 3 give at
     * least 0 unless item 0 was sold, and category 4 gives -1.
     */
    public static int lastOwnedIndex(int i)
    {
        for(int j = categorySizes[i] - 1; j >= 0; j--)
            if(purchased[i][j])
                return j;

        return -1;
    }

    /**
     * Clears every item, then restores the starting gear: item 0 of categories 0 to 3.
     */
    public static void resetPurchases()
    {
        for(int i = 0; i < 5; i++)
        {
            for(int j = 0; j < categorySizes[i]; j++)
                purchased[i][j] = false;

        }

        purchased[0][0] = true;
        purchased[1][0] = true;
        purchased[2][0] = true;
        purchased[3][0] = true;
    }

    /**
     * Opens a modal dialog: type 0 asks to confirm dialogAction (1 buy, 2 sell, 3 leave), and type
     * 1 only informs. It fills the screen above the bar with an 8-pixel margin, and shorter text
     * gets a box shrunk to fit and centred vertically. For example, a screen height of 320 and a
     * bar of 16 give a height of 292, and 100 pixels of text then give y 104 and height 101.
     */
    private void showDialog(String s, int i, int j)
    {
        dialog = new MenuScreen();
        dialog.content.fontIndex = FONT_INDEX;
        dialog.bounds.x = 8;
        dialog.bounds.y = 8;
        dialog.bounds.height = (short)((Device.screenHeight - dialog.bounds.y - textHeight) - 4);
        dialog.bounds.width = (short)(Device.screenWidth - 16);
        dialog.content.reset();
        dialog.content.layoutText(GameFonts.labelFont, s);
        dialog.layout();
        if(dialog.content.textBlock.height < dialog.bounds.height)
        {
            dialog.bounds.y = (short)(dialog.bounds.y + ((dialog.bounds.height - dialog.content.textBlock.height) >> 1));
            dialog.bounds.height = (short)(dialog.content.textBlock.height + 1);
            dialog.layout();
        }
        dialogType = i;
        dialogAction = j;
    }

    /**
     * Starts a sliding message at the right edge in the lower half, above the bar; update slides
     * it in and out and then runs action i (4 or 5).
     */
    private void showMessage(String s, boolean flag, int i)
    {
        transitionDialog = new MenuScreen();
        transitionDialog.content.fontIndex = FONT_INDEX;
        transitionDialog.bounds.x = (short)(Device.screenWidth - 1);
        transitionDialog.bounds.y = (short)(Device.screenHeight >> 1);
        transitionDialog.bounds.height = (short)(Device.screenHeight - transitionDialog.bounds.y - textHeight);
        transitionDialog.content.reset();
        transitionDialog.content.layoutText(GameFonts.labelFont, s);
        transitionDialog.layout();
        slidePhase = 1;
        slideOffset = 65536;
        pendingAction = i;
    }

    /**
     * Turns a 16.16 offset into an x coordinate; with easing, the offset is squared first. So 0.5
     * (32768) becomes 0.25, which gives 60 on a 240-pixel screen, while 1.0 gives 240, clamped to
     * 239.
     */
    private static short slideX(int i, boolean flag)
    {
        int eased = flag ? (int)((long)i * i >> 16) : i;
        int j = eased * Device.screenWidth < 0 ? -(-(eased * Device.screenWidth) >> 16) : eased * Device.screenWidth >> 16;
        if(j > Device.screenWidth - 1)
            j = Device.screenWidth - 1;
        return (short)j;
    }

    /**
     * Six-row sub-layout holding the tabs, category name, item grid and selected item name.
     */
    private GameState menuPanel;
    private ResourceLoader shopSheet;
    private Animation panelSprite;
    private Animation typeIcon;
    private Animation toolIcons[];
    private Widget typeSlots[];
    private Widget itemSlots[][];
    private Label categoryLabels[];
    private Label itemNameLabels[][];
    private Label itemSellLabels[][];
    private int itemPrices[][];
    private Label goldLabel;
    private Label titleLabel;
    private Widget emptyIcon;
    private Widget affordableIcon;
    private Widget ownedIcon;
    private Widget unaffordableIcon;
    private Image background;
    private Image mascotImage;
    /**
     * Item counts per category; static, filled by the constructor and also used by the static
     * accessors.
     */
    private static int categorySizes[] = new int[5];
    /**
     * Focus level: 1 title, 2 category tabs, 3 item grid.
     */
    private int mode;
    private int selectedCategory;
    private int selectedItem;
    /**
     * cursorRow is an index from 0 to 4 within a grid row; adding 1 gives the panel column.
     */
    private int cursorRow;
    private int cursorSide;
    /**
     * Inclusive index ranges of the occupied grid slots in rows 3 and 4, set by showCategory.
     */
    private int leftStart;
    private int leftEnd;
    private int rightStart;
    private int rightEnd;
    private int rightCount;
    private int leftCount;
    private int blinkTimer;
    /**
     * pulsePhase (0 to 255) sets the highlight grey, and pulseTimer is its 16.16 clock running
     * from 0 to 1.0.
     */
    private int pulsePhase;
    private int pulseTimer;
    private int panelWidth;
    private int panelHeight;
    /**
     * Ownership per category and item, shared by all instances and read by other classes.
     */
    public static boolean purchased[][] = new boolean[5][];
    public MenuScreen dialog;
    /**
     * dialogType is 0 for a confirmation and 1 for information; dialogAction is what a
     * confirmation triggers.
     */
    private int dialogType;
    private int dialogAction;
    private int pendingCategory;
    private int pendingItem;
    private boolean closing;
    public MenuScreen transitionDialog;
    /**
     * slidePhase is 1 sliding in, 2 shown, 3 sliding out and 6 done; slideOffset is the message's
     * 16.16 position.
     */
    private int slidePhase;
    private int slideOffset;
    private int pendingAction;
    /**
     * screenState is 0 entry, 1 sliding in, 2 browsing, 3 sliding out, and 4 or 5 waiting on a
     * message.
     */
    private int screenState;
    private int slideSpeed;
    private int introOffset;
    /**
     * 0.3 in 16.16 fixed point: the slide duration in frame-time units.
     */
    private static final int SLIDE_RATE = FixedPoint.parse("0.3");
    private static int FONT_INDEX;
    private static int textHeight;
    private int tipIndex;

    static 
    {
        // textHeight gets its real value in the constructor.
        FONT_INDEX = 3;
        textHeight = 16;
    }
}
