/*
 * Runs the shop screen, where the player spends GameSequence.totalMoney on items in five
 * categories and sells owned items back for two thirds of their price. The constructor allocates
 * the per-category tables from slotCounts, sets prices and the starting ownership, and builds a
 * screen grid with an inner item grid (cellTable). Each frame, process works through a state
 * machine: welcome message, slide in, interactive cursor, confirm dialogs, slide out, farewell
 * tip, then the return to the play screen. paint draws slot panels, cursor frames and touch areas
 * from positions it computes itself. The static bought table is the ownership record that other
 * code reads, and the static touch and drag hooks reach the screen through instance.
 */
package unnamed;

import com.dorbeno.j2me.lib.gfx.ImageSet;

import com.dorbeno.j2me.lib.gui.layout.TextLayout;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextScrollLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends CellLayout with three rows: a row with no cells, a row of three cells (title area,
 * money, a label) and a single cell that holds cellTable, the item grid.
 */
public final class ShopScreen extends CellLayout {
    /**
     * Category indices. Each is the first index into slotCounts, bought, prices and the label and
     * cell tables, and the order of the five type icons in cellTable row 0.
     */
    private static final int ROD_INDEX = 0, REEL_INDEX = 1, LINE_INDEX = 2,
            LURE_INDEX = 3, SPECIAL_INDEX = 4, CATEGORY_COUNT = 5;
    /**
     * Duration of each slide in 16.16 fixed point. slideSpeed is derived from it, so a slide from
     * 1.0 to 0 takes this much summed fp_deltatime.
     */
    private static final int SLIDE_TIME = FixedPoint.stringToFP("0.3");
    /**
     * Number of items per category, set in the constructor as 5, 5, 5, 5, 2. Every per-category
     * array is sized from it.
     */
    public static int[] slotCounts = new int[CATEGORY_COUNT];
    /**
     * Ownership table read through isBought and its wrappers. Its rows are allocated only in the
     * constructor, so reading it before a ShopScreen exists throws on a null row.
     */
    public static boolean[][] bought = new boolean[CATEGORY_COUNT][];
    /**
     * Layout flags passed to every setCell call and to the text layouts of popups and messages.
     */
    private static int itemStyle = 3;
    /**
     * Most recently constructed screen; the static touch handler acts on it.
     */
    private static ShopScreen instance;
    /**
     * Set when an item action opens a popup and cleared when any popup closes. While it is set,
     * handleTouch ignores taps.
     */
    private static boolean tipShown = false;

    /**
     * Index into the GameSequence menu labels for the next farewell tip; nextTip advances and
     * wraps it.
     */
    public int tipIndex;
    public TextScrollLayout messageBox;
    private ImageSet shopSet;
    private ImageSequence shopPanel, typeIcons;
    private ImageSequence[] itemIcons = new ImageSequence[CATEGORY_COUNT];
    private Image background;
    private Image billyBobImage;
    private GuiContainer emptyCell;
    private TextImage shopTitle;
    private GuiContainer lockedCell, selectedCell, badCell;
    /**
     * Inner grid of six rows: type icons, category label, one-cell row, two rows of item slots and
     * the label of the item under the cursor.
     */
    private CellLayout cellTable = new CellLayout(6);
    private GuiContainer[] rodCells = new GuiContainer[CATEGORY_COUNT];
    /**
     * Icon cells indexed [type][item]; each shows frame item of that category's icon sequence.
     */
    private GuiContainer[][] slotCells;
    private TextImage moneyText;
    private TextImage[] typeLabels;
    /**
     * Per-item labels: itemLabels show the name and purchase price, priceLabels the name and sell
     * price.
     */
    private TextImage[][] itemLabels, priceLabels;
    private int[][] prices;
    /**
     * cursorLevel 1 is the mode row, 2 the category row and 3 the item slots. mode is 0 for buying
     * and 2 for selling, the only values assigned.
     */
    private int cursorLevel, mode;
    /**
     * cursorItemType is the category shown in the slots. cursorItem is the item index within it,
     * kept in step with cursorItemX/Y by syncCursorIndex and placeCursor.
     */
    private int cursorItemType, cursorItem;
    /**
     * Grid position of the item cursor. cursorItemX is the slot column 0 to 4 (cellTable column
     * X+1); cursorItemY is 0 for the upper slot row (cellTable row 3) and 1 for the lower (row 4).
     */
    private int cursorItemX, cursorItemY;
    /**
     * pulseTimer is a 16.16 phase between 0 and 1.0; pulse is the 0 to 255 brightness derived from
     * it for the cursor frame.
     */
    private int pulse, pulseTimer;
    /**
     * Slot row bounds set by refreshSlots. The upper row holds rightCount items in columns
     * leftStart..leftEnd, and the lower row holds leftCount items in rightStart..rightEnd.
     */
    private int rightCount, leftCount, leftStart;
    private int rightStart, leftEnd, rightEnd;
    /**
     * Pixel size of a slot panel, read from panel frame 1. Hit areas and cursor frames are sized
     * from it rather than from the cell content.
     */
    private int cellWidth, cellHeight;
    /**
     * Open confirmation or note. While it is not null it takes all input in process and is drawn
     * over everything else.
     */
    public TextScrollLayout popup;
    /**
     * Item remembered by showItemInfo or tryBuy; the buy or sell is applied to it when the dialog
     * is confirmed.
     */
    private int selectedType, selectedItem;
    /**
     * popupMode 0 is a two-button dialog and 1 a single-button note. popupAction selects what
     * confirming does: 1 buys, 2 sells, 3 leaves.
     */
    private int popupAction, popupMode;
    /**
     * True while the leave dialog is up; it hides the grid and the touch areas.
     */
    private boolean exiting;
    /**
     * messageTimer is the 16.16 slide position of messageBox (1.0 off to the right, 0 in place).
     * messageState steps through the phases in updateMessage. messageNext is the screen state to
     * apply once the box is gone.
     */
    private int messageTimer, messageState, messageNext;
    /**
     * Screen phase: 0 start, 4 welcome message, 1 slide in, 2 interactive, 3 slide out, 5 farewell
     * tip.
     */
    private int state;
    /**
     * slideProgress is the 16.16 offset of the whole screen, where 1.0 puts its left edge at the
     * display's right edge. slideSpeed is its change per unit of fp_deltatime.
     */
    private int slideProgress, slideSpeed;

    /**
     * Each construction replaces the static ownership rows and resets them to the starting kit. It
     * then sets prices and builds the layout.
     */
    public ShopScreen() {
        super(3);
        int i = 0;
        new CellLayout(5);
        slotCells = new GuiContainer[CATEGORY_COUNT][];
        typeLabels = new TextImage[CATEGORY_COUNT];
        itemLabels = new TextImage[CATEGORY_COUNT][];
        priceLabels = new TextImage[CATEGORY_COUNT][];
        prices = new int[CATEGORY_COUNT][];
        pulse = 0;
        pulseTimer = 0;
        cellWidth = 1;
        cellHeight = 1;
        popup = null;
        exiting = false;
        messageBox = null;
        state = 0;
        tipIndex = 0;
        // Registers this screen as the target of the static touch handler.
        instance = this;

        // The counts must be set before the loop below sizes the rows, and they must match the
        // cases in itemName, itemDescription and initPrices.
        slotCounts[ROD_INDEX] = 5;
        slotCounts[REEL_INDEX] = 5;
        slotCounts[LINE_INDEX] = 5;
        slotCounts[LURE_INDEX] = 5;
        slotCounts[SPECIAL_INDEX] = 2;

        while (i < CATEGORY_COUNT) {
            int count = slotCounts[i];
            slotCells[i] = new GuiContainer[count];
            itemLabels[i] = new TextImage[count];
            priceLabels[i] = new TextImage[count];
            prices[i] = new int[count];
            // Rows of the static ownership table are replaced with fresh all-false rows here.
            bought[i] = new boolean[count];
            i++;
        }

        // Prices come first, then ownership, then the layout, because the labels and slot icons
        // built in buildLayout read both.
        initPrices();
        initBought();
        buildLayout();
    }
    /**
     * type must be 0 to 4 and itemIndex below slotCounts[type], or the array access throws.
     */
    public static final boolean isBought(int type, int itemIndex) {
        return bought[type][itemIndex];
    }
    public static final boolean isLureBought(int itemIndex) {
        return isBought(LURE_INDEX, itemIndex);
    }
    public static final boolean hasSpecialFirst() {
        return isBought(SPECIAL_INDEX, 0);
    }
    public static final boolean hasSpecialSecond() {
        return isBought(SPECIAL_INDEX, 1);
    }
    /**
     * Clears every slot, then grants item 0 of the four regular categories. The special category
     * starts with nothing owned, so hasSpecialFirst and hasSpecialSecond return false afterwards.
     */
    public static final void initBought() {
        int i = 0;
        while (i < CATEGORY_COUNT) {
            int j = 0;

            while (j < slotCounts[i]) {
                bought[i][j] = false;
                j++;
            }

            i++;
        }

        bought[ROD_INDEX][0] = true;
        bought[REEL_INDEX][0] = true;
        bought[LINE_INDEX][0] = true;
        bought[LURE_INDEX][0] = true;
    }
    /**
     * Maps a category index to its localized name from text ids 205 to 209. Any other index gives
     * "?".
     */
    public static final String categoryName(int type) {
        switch (type) {
            case ROD_INDEX:
                return new StringBuffer().append("").append(MultiLingual
                        .get(205)).append("").toString();

            case REEL_INDEX:
                return new StringBuffer().append("").append(MultiLingual
                        .get(206)).append("").toString();

            case LINE_INDEX:
                return new StringBuffer().append("").append(MultiLingual
                        .get(207)).append("").toString();

            case LURE_INDEX:
                return new StringBuffer().append("").append(MultiLingual
                        .get(208)).append("").toString();

            case SPECIAL_INDEX:
                return new StringBuffer().append("").append(MultiLingual
                        .get(209)).append("").toString();

            default:
                return "?";
        }
    }
    /**
     * Looks up the localized item name. Ids run from 210 in category order, five per regular
     * category and two for the special one, ending at 231. A pair outside those ranges falls
     * through a break to the "?" at the end.
     */
    public static final String itemName(int type, int itemIndex) {
        switch (type) {
            case ROD_INDEX:
                switch (itemIndex) {
                    case 0:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(210)).append("").toString();

                    case 1:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(211)).append("").toString();

                    case 2:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(212)).append("").toString();

                    case 3:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(213)).append("").toString();

                    case 4:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(214)).append("").toString();

                }
                break;

            case REEL_INDEX:
                switch (itemIndex) {
                    case 0:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(215)).append("").toString();

                    case 1:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(216)).append("").toString();

                    case 2:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(217)).append("").toString();

                    case 3:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(218)).append("").toString();

                    case 4:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(219)).append("").toString();

                }
                break;

            case LINE_INDEX:
                switch (itemIndex) {
                    case 0:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(220)).append("").toString();

                    case 1:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(221)).append("").toString();

                    case 2:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(222)).append("").toString();

                    case 3:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(223)).append("").toString();

                    case 4:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(224)).append("").toString();

                }
                break;

            case LURE_INDEX:
                switch (itemIndex) {
                    case 0:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(225)).append("").toString();

                    case 1:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(226)).append("").toString();

                    case 2:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(227)).append("").toString();

                    case 3:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(228)).append("").toString();

                    case 4:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(229)).append("").toString();

                }
                break;

            case SPECIAL_INDEX:
                switch (itemIndex) {
                    case 0:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(230)).append("").toString();

                    case 1:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(231)).append("").toString();

                }
                break;

        }

        return "?";
    }
    /**
     * Uses the same scheme as itemName for descriptions, with ids 274 to 295. Unknown pairs return
     * "?".
     */
    public static final String itemDescription(int type, int itemIndex) {
        switch (type) {
            case ROD_INDEX:
                switch (itemIndex) {
                    case 0:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(274)).append("").toString();

                    case 1:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(275)).append("").toString();

                    case 2:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(276)).append("").toString();

                    case 3:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(277)).append("").toString();

                    case 4:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(278)).append("").toString();

                }
                break;

            case REEL_INDEX:
                switch (itemIndex) {
                    case 0:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(279)).append("").toString();

                    case 1:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(280)).append("").toString();

                    case 2:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(281)).append("").toString();

                    case 3:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(282)).append("").toString();

                    case 4:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(283)).append("").toString();

                }
                break;

            case LINE_INDEX:
                switch (itemIndex) {
                    case 0:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(284)).append("").toString();

                    case 1:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(285)).append("").toString();

                    case 2:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(286)).append("").toString();

                    case 3:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(287)).append("").toString();

                    case 4:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(288)).append("").toString();

                }
                break;

            case LURE_INDEX:
                switch (itemIndex) {
                    case 0:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(289)).append("").toString();

                    case 1:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(290)).append("").toString();

                    case 2:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(291)).append("").toString();

                    case 3:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(292)).append("").toString();

                    case 4:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(293)).append("").toString();

                }
                break;

            case SPECIAL_INDEX:
                switch (itemIndex) {
                    case 0:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(294)).append("").toString();

                    case 1:
                        return new StringBuffer().append("").append(MultiLingual
                                .get(295)).append("").toString();

                }
                break;

        }

        return "?";
    }
    /**
     * Static entry for a tap at (x, y). It scans the hit areas built by prepareCursorHits and acts
     * on the first one that contains the point. It does nothing when no areas are built or while
     * tipShown is set.
     */
    public static final void handleTouch(int x, int y) {
        int i = 0;

        while (HitArea.slots != null && !tipShown && i < HitArea.slots.length) {
            if (HitArea.slots[i] != null && HitArea.slots[i].contains(x, y)) {
                // Tapping the title area while an item is selected opens the same item info as the
                // action key.
                if (i == 0 && instance.cursorLevel == 3) {
                    instance.showItemInfo(instance.cursorItemType,
                            instance.cursorItem);
                }

                // Slots 1 to 5 pick a category. Switching rebuilds the item rows, and a cursor at
                // item level drops back to the category level.
                if (i > 0 && i < 6) {
                    int j = i - 1;

                    if (instance.cursorItemType != j) {
                        instance.cursorItemType = j;
                        instance.refreshCurrentSlots();
                    }

                    if (instance.cursorLevel == 3) {
                        instance.cursorLevel = 2;
                        instance.refreshCursorItem();
                    }
                }

                // Title and category taps end here; only slots 6 to 15 reach the item code below.
                if (i < 6) {
                    break;
                }

                int j;

                // Converts the tapped column to an item index, as syncCursorIndex does. With five
                // items the upper row starts at column 1, so slot 13 (lower row, column 2) gives
                // 13 - 11 - 1 + 3 = 4.
                if (i < 11) {
                    j = i - 6 - instance.leftStart;
                } else {
                    j = i - 11 - instance.rightStart
                            + instance.rightCount;
                }

                // A tap on a different item, or the first item tap from the category level, moves
                // the cursor there. Tapping the item already selected changes nothing.
                if (instance.cursorLevel == 2
                        || (instance.cursorLevel == 3
                        && instance.cursorItem != j)) {
                    instance.cursorLevel = 3;
                    instance.cursorItem = j;
                    instance.placeCursor();
                    instance.refreshCursorItem();
                }

                break;
            }

            i++;
        }
    }
    /**
     * Scrolls the welcome message (state 4) while it is fully shown and key mask 0x800 is held.
     * The scroll is the pointer's vertical distance from where the drag started, shifted into
     * 16.16 fixed point.
     */
    public static final void forwardDrag(int px, int py) {
        if ((GameSettings.instance.shopScreen.state == 4)
                && (GameSettings.instance.shopScreen.messageState == 2)
                && (GameSettings.instance.shopScreen.messageBox != null)
                && BaseScreen.keysDown(0x800)) {
            GameSettings.instance.shopScreen.messageBox.textLayout.scroll((BaseScreen.pointerY
                                    - BaseScreen.pointerStartY)
                            << 16);
        }
    }
    /**
     * Reloads the shop image set and the two full images that close released, then opens the
     * layout and runs the sound check.
     */
    public final void open() {
        shopSet.reloadImages();
        background = ImageSet.loadImage("/shop.png");
        billyBobImage = ImageSet.loadImage("/billy-bob.png");
        super.open();
        checkTutorial();
    }
    /**
     * Drops the large images and unloads the image set. open must run before the next paint,
     * because paint draws background and billyBobImage.
     */
    public final void close() {
        background = null;
        billyBobImage = null;
        shopSet.unloadImages();
    }
    /**
     * Handles sound only. If sound is on and no pause dialog is showing, it starts sound 7 on slot
     * 0 unless that is already the current sound. process calls this every frame.
     */
    public final void checkTutorial() {
        if (GameSettings.soundOn && !BaseScreen.pauseDialogShown
                && (SoundBank.currentSound[0] != 7)) {
            SoundBank.play(0, 7, true, 0);
        }
    }
    /**
     * Builds the screen once, from the constructor. Assets are loaded before labels because the
     * labels and icon cells need the image sequences and cellWidth/cellHeight. It then shapes the
     * rows of both grids, puts the cursor at category 0 item 0 and sets the starting slide values.
     */
    private void buildLayout() {
        int i = 0;
        loadAssets();
        buildLabels();
        // Screen rows: row 0 has no cells, row 1 has three cells and row 2 has one cell, which
        // resetSelection fills with cellTable.
        setRow(0, 0, 0, 0);
        setRow(1, 3, -1, 0);
        setRow(2, 1, 1, 0);
        setCell(1, 0, emptyCell, 1, itemStyle);
        setCell(1, 1, moneyText, 1, itemStyle);
        setCell(1, 2, new TextImage(ScreenStack.fontSmall, MultiLingual.get(233)), 1, itemStyle);
        layout();
        // cellTable rows: 0 holds the five type icons, 1 the category label and 2 one cell. Rows 3
        // and 4 have six cells each (column 0 plus slot columns 1 to 5), and row 5 holds the item
        // label.
        cellTable.setRow(0, 5, 3, 0);
        cellTable.setRow(1, 1, 1, 0);
        cellTable.setRow(2, 1, 6, 0);
        cellTable.setRow(3, 6, 3, 0);
        cellTable.setRow(4, 6, 3, 0);
        cellTable.setRow(5, 1, 1, 0);

        while (i < CATEGORY_COUNT) {
            cellTable.setCell(0, i, rodCells[i], 1, itemStyle);
            i++;
        }

        resetSelection();
        refreshSlots(0);
        cursorLevel = 2;
        mode = 0;
        cursorItemType = 0;
        cursorItem = 0;
        placeCursor();
        refreshCursorItem();
        state = 0;
        // Both slides start at 1.0, fully off to the right, so the screen and the first message
        // both slide in.
        slideProgress = 65536;
        messageTimer = 65536;
        // 2^32 / SLIDE_TIME is 1.0 divided by SLIDE_TIME in 16.16. With SLIDE_TIME near 19661
        // (0.3) this is about 218450, roughly 3.33 per unit of time.
        slideSpeed = (int) (4294967296L / SLIDE_TIME);
        // Parks the screen at the right edge until the slide-in starts.
        clipRect.x0 = (short) (BaseScreen.displayWidth - 1);
    }
    /**
     * Builds every text and icon of the grid from the current money, prices and category names. It
     * must follow loadAssets, because the icon cells wrap its image sequences.
     */
    public final void buildLabels() {
        BitmapFont font = ScreenStack.fontSmall;
        moneyText = new TextImage(font,
                new StringBuffer().append("$").append(GameSequence.totalMoney)
                        .toString());
        shopTitle = new TextImage(font,
                new StringBuffer().append("").append(MultiLingual
                        .get(232)).append("")
                        .toString());

        new TextImage(font,
                new StringBuffer().append("").append(MultiLingual
                        .get(233))
                        .append("").toString());

        // Panel frames 0 to 3 back the cells: emptyCell, selectedCell for owned items and the type
        // row, lockedCell for unowned items and badCell for unaffordable ones; pickCellIcon
        // chooses among them.
        emptyCell = new IconImage(shopPanel, 0);
        new IconImage(shopPanel, 0);
        lockedCell = new IconImage(shopPanel, 2);
        selectedCell = new IconImage(shopPanel, 1);
        badCell = new IconImage(shopPanel, 3);
        int type = 0;

        while (type < CATEGORY_COUNT) {
            int count = slotCounts[type];
            rodCells[type] = new IconImage(typeIcons, type);
            typeLabels[type] = new TextImage(font, categoryName(type));

            int i = 0;

            while (i < count) {
                slotCells[type][i] = new IconImage(itemIcons[type], i);

                // Buy label, for example the first rod's name followed by "  $166".
                itemLabels[type][i] = new TextImage(font,
                        new StringBuffer().append(itemName(type, i))
                                .append("  $").append(prices[type][i])
                                .toString());

                // Sell label at two thirds of the price, rounded down, so 166 becomes 110.
                priceLabels[type][i] = new TextImage(font,
                        new StringBuffer().append(itemName(type, i))
                                .append("  $").append(sellPrice(prices[type][i]))
                                .toString());

                i++;
            }

            type++;
        }
    }
    /**
     * Puts cellTable into the screen's single grid cell and shows category 0. resetRow does the
     * same. updateCursor calls one or the other on a mode change, and refreshSlots reads mode, so
     * the sell view hides unowned items.
     */
    private void resetSelection() {
        setCell(2, 0, cellTable, 1, 1);
        refreshSlots(0);
        cursorItemType = 0;
        layout();
    }
    private void resetRow() {
        setCell(2, 0, cellTable, 1, 1);
        refreshSlots(0);
        cursorItemType = 0;
        layout();
    }
    /**
     * Lays out the items of one category in two centred rows of five columns, with the larger half
     * in the upper row. With five items, leftCount 2 and rightCount 3 give leftStart 1, leftEnd 3,
     * rightStart 1 and rightEnd 2. With two items, each row holds one item at column 2. Because -
     * binds tighter than >>, 5 - rightCount >> 1 means (5 - rightCount) / 2.
     */
    private void refreshSlots(int type) {
        GuiContainer[] cellArray = slotCells[type];
        int total = slotCounts[type];
        leftCount = total >> 1;
        rightCount = total - leftCount;
        leftStart = 5 - rightCount >> 1;
        leftEnd = leftStart + rightCount - 1;
        rightStart = 5 - leftCount >> 1;
        rightEnd = rightStart + leftCount - 1;

        // Running item index across both rows, used for the ownership test; it matches the
        // cellArray index used in each row.
        int out = 0;

        int i = 0;
        int visible;

        while (i < 5) {
            if ((i >= leftStart) && (i <= leftEnd)) {
                visible = 1;

                // in sell mode only owned items are shown
                if ((mode == 2) && !bought[type][out]) {
                    visible = 0;
                }

                // A hidden item gets a fresh " ? " text instead of its icon. Columns are offset by
                // one past column 0 of the row.
                cellTable.setCell(3, i + 1, visible != 0
                                ? cellArray[i - leftStart]
                                : new TextImage(ScreenStack.fontSmall, " ? "),
                        1, itemStyle);

                out++;
            } else {
                cellTable.setCell(3, i + 1, null, 1, itemStyle);
            }

            i++;
        }

        cellTable.setCell(3, 0, null, 0, 0);
        i = 0;

        while (i < 5) {
            if ((i >= rightStart) && (i <= rightEnd)) {
                visible = 1;

                if ((mode == 2) && !bought[type][out]) {
                    visible = 0;
                }

                cellTable.setCell(4, i + 1,
                        visible != 0 ? cellArray[rightCount + i
                                - rightStart] : new TextImage(
                                ScreenStack.fontSmall, " ? "), 4,
                        itemStyle);

                out++;
            } else {
                cellTable.setCell(4, i + 1, null, 4, itemStyle);
            }

            i++;
        }

        if (rightCount != leftCount) {
            cellTable.setCell(4, 0, null, 1, itemStyle);
            cellTable.setCell(4, 5, null, 3, itemStyle);
        } else {
            cellTable.setCell(4, 0, null, 0, 0);
        }

        // Shows the category name above the slots, then lays the grid out again.
        cellTable.setCell(1, 0, typeLabels[type], 1, itemStyle);
        layout();
        // Clearing the hit areas makes prepareCursorHits rebuild them from the new layout on the
        // next paint in state 2.
        HitArea.slots = null;
    }
    /**
     * Draws in this order: background, grid panels and cursor, the character image, the layout's
     * own cells, then a popup, the message box or the button bar. The grid is drawn only in states
     * 1 to 3 and not while the leave dialog is up.
     */
    public final void paint(Graphics g) {
        boolean drawGrid = (state == 2)
                || (state == 1)
                || (state == 3);
        if (exiting) {
            drawGrid = false;
        }

        // touch hit areas only exist while the shop accepts input
        if ((state == 2) && !exiting) {
            prepareCursorHits();
        } else {
            HitArea.slots = null;
        }

        // Draw background
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Draw item grid (if visible)
        if (drawGrid) {
            int i = 0;

            // Each of the five type icons gets the selectedCell panel behind it.
            while (i < 5) {
                drawCellContent(g, cellTable, 0, i, false, selectedCell);
                i++;
            }

            // idx counts items across both rows in the same order as refreshSlots, so each panel
            // matches its item.
            int type = cursorItemType;
            int idx = 0;
            i = leftStart;

            GuiContainer icon;

            while (i <= leftEnd) {
                icon = pickCellIcon(type, idx);
                drawCellContent(g, cellTable, 3, i + 1, false, icon);
                idx++;
                i++;
            }

            i = rightStart;

            while (i <= rightEnd) {
                icon = pickCellIcon(type, idx);
                drawCellContent(g, cellTable, 4, i + 1, false, icon);
                idx++;
                i++;
            }

            if (state == 2) {
                // pulse runs 0 to 255, so val runs 128 to 255, and the colour is that grey level
                // in each RGB byte. For example, pulse 100 gives 178, which is 0xB2B2B2.
                int val = 128 + (pulse >> 1);
                int clr = val | (val << 8) | (val << 16);

                // The pulsing frame marks the active level, and inactive choices are cross-hatched
                // in black. Level 1 frames screen cell (1, mode) and hatches the other categories.
                // Level 2 hatches the other mode cell and frames the category. Level 3 hatches the
                // other mode cell and the other categories, and frames the slot at row cursorItemY
                // + 3, column cursorItemX + 1.
                switch (cursorLevel) {
                    case 1: {
                        i = 0;

                        while (i < 5) {
                            if (i != cursorItemType) {
                                drawCellFrame(g, cellTable, 0, i, false, 0, true);
                            }

                            i++;
                        }

                        drawCellFrame(g, this, 1, mode, true, clr, false);
                    }
                    break;

                    case 2: {
                        drawCellFrame(g, this, 1, 2 - mode, true, 0, true);

                        drawCellFrame(g, cellTable, 0, cursorItemType, false,
                                clr, false);
                    }
                    break;

                    case 3: {
                        drawCellFrame(g, this, 1, 2 - mode, true, 0, true);

                        i = 0;

                        while (i < 5) {
                            if (i != cursorItemType) {
                                drawCellFrame(g, cellTable, 0, i, false, 0, true);
                            }

                            i++;
                        }

                        drawCellFrame(g, cellTable, cursorItemY + 3, cursorItemX + 1, false,
                                clr, false);

                    }
                    break;

                }
            }
        }

        // Drawn at a fixed position, after the grid panels and before the layout cells.
        g.drawImage(billyBobImage, 99, 203, Graphics.TOP | Graphics.LEFT);

        if (drawGrid) {
            // super.paint draws the layout cells, including cellTable's icons and labels, over the
            // panels drawn above. The title then goes into screen cell (1, 0).
            super.paint(g);
            drawCellContent(g, this, 1, 0, true, shopTitle);
        }

        // The button bar sits at the bottom of the display and is as tall as frame 3 of the button
        // icons.
        short barH = GameSettings.gfxButtonIcons.getRectHeight(3);
        int barY = BaseScreen.displayHeight - barH;

        // A popup is framed by a black box reaching 8 pixels beyond its text on each side, clamped
        // to the display width. It takes over the button bar, and nothing after it is drawn.
        if (popup != null) {
            ClipRect pr = popup.clipRect;
            g.setColor(0);

            int pad = 0;
            int px = pr.x0 - 8;
            int py = pr.y0 - 8;
            int pw = pr.w + 16;
            int ph = pr.h + 16;

            if (pw >= BaseScreen.displayWidth) {
                px = 0;
                pw = BaseScreen.displayWidth - 1;
            }

            g.fillRect(px, py, pw, ph);
            g.setColor(0xFFFFFF);
            g.drawRect(px, py, pw, ph);

            popup.paint(g);

            // A dialog gets two buttons and a note gets one.
            if (popupMode == 0) {
                ((ScreenStack) GameSettings.instance).drawButton(g,
                        0, new StringBuffer().append("")
                                .append(MultiLingual.get(96))
                                .append("").toString(), barY, barH, 0,
                        0);
                ((ScreenStack) GameSettings.instance).drawButton(g,
                        1, new StringBuffer().append("")
                                .append(MultiLingual.get(97))
                                .append("").toString(), barY, barH, 0,
                        1);
            } else if (popupMode == 1) {
                ((ScreenStack) GameSettings.instance).drawButton(g,
                        0, new StringBuffer().append("")
                                .append(MultiLingual.get(92))
                                .append("").toString(), barY, barH, 0,
                        0);
            }
            return;
        }

        // A message box shows its button only once it has fully slid in. When its text is taller
        // than the box, a scroll icon is also drawn centred on the bar.
        if (messageBox != null) {
            messageBox.paint(g);

            if (messageState == 2) {
                ((ScreenStack) GameSettings.instance).drawButton(g,
                        0, new StringBuffer().append("")
                                .append(MultiLingual.get(92))
                                .append("").toString(), barY, barH, 0,
                        0);

                if (messageBox.textLayout.rectDocument.h > messageBox.clipRect.h) {
                    GameSettings.gfxButtonIcons.drawImage(g, 3,
                            (BaseScreen.displayWidth
                                    - GameSettings.gfxButtonIcons
                                    .getRectWidth(3)) / 2, barY);

                    return;
                }
            }
        } else {
            ((ScreenStack) GameSettings.instance).drawButton(g,
                    1, new StringBuffer().append("")
                            .append(MultiLingual.get(99))
                            .append("").toString(), barY, barH, 0,
                    2
            );

            // At the item level the left button is added, with a different text in buy mode and in
            // sell mode.
            if (cursorLevel == 3) {
                if (mode == 0) {
                    ((ScreenStack) GameSettings.instance).drawButton(g,
                            0, new StringBuffer().append("")
                                    .append(MultiLingual.get(100))
                                    .append("").toString(), barY, barH,
                            0, 3);
                    return;
                }

                ((ScreenStack) GameSettings.instance).drawButton(g,
                        0, new StringBuffer().append("")
                                .append(MultiLingual.get(101))
                                .append("").toString(), barY, barH,
                        0, 3);
            }
        }
    }
    /**
     * Builds the sixteen touch areas only when HitArea.slots is null, that is once after each
     * refreshSlots, and prints the cursor state to standard output each time. Areas for cells
     * without a container stay null.
     */
    private void prepareCursorHits() {
        if (HitArea.slots == null) {
            System.out.println(new StringBuffer().append("cursorLevel = ")
                    .append(instance.cursorLevel).toString());
            System.out.println(new StringBuffer().append("cursorItemType = ")
                    .append(instance.cursorItemType).toString());
            System.out.println(new StringBuffer().append("cursorItem = ")
                    .append(instance.cursorItem).toString());
            System.out.println(new StringBuffer().append("cursorItemX = ")
                    .append(instance.cursorItemX).toString());
            System.out.println(new StringBuffer().append("cursorItemY = ")
                    .append(instance.cursorItemY).toString());

            // 0: title, 1-5: item types, 6-10: left column, 11-15: right column
            HitArea.slots = new HitArea[16];
            // Slot 0 covers screen cell (1, 0), where the title is drawn, using the cell's own
            // rectangle.
            HitArea.slots[0] = cellHitArea(this, 1, 0, true);

            int row = 0;

            while (row < 5) {
                System.out.println(new StringBuffer().append("i").append(row)
                        .toString());
                HitArea.slots[1 + row] = cellHitArea(cellTable, 0, row, false);
                // The slot areas use columns row + 1, matching the cellTable columns that
                // refreshSlots fills.
                HitArea.slots[6 + row] = cellHitArea(cellTable, 3, row + 1, false);
                HitArea.slots[11 + row] = cellHitArea(cellTable, 4, row + 1, false);
                row++;
            }
        }
    }
    /**
     * Returns the touch rectangle of a cell, or null when the cell has no container. A grid cell
     * is widened to a full slot panel centred on its content and moved by cellTable's origin. The
     * screen's own offset is not added, so the result matches the display only when that offset is
     * 0, as it is in state 2 after the slide-in.
     */
    private HitArea cellHitArea(CellLayout gridSet, int gridX, int gridY,
                                boolean absolute) {
        GuiContainer cell = gridSet.cellContainers[gridX][gridY];

        if (cell == null) {
            return null;
        }

        ClipRect rect = cell.clipRect;
        int x0 = rect.x0;
        int w = rect.w;
        int y0 = rect.y0;
        int h = rect.h;

        if (!absolute) {
            // Centres the panel on the content: content 20 wide in a 32-pixel panel moves x0 left
            // by 6 and makes w 31.
            x0 = x0 - (cellWidth - w >> 1);
            w = cellWidth - 1;
            y0 = y0 - (cellHeight - h >> 1);
            h = cellHeight - 1;
        }

        if (!absolute) {
            rect = cellTable.clipRect;
            x0 += rect.x0;
            y0 += rect.y0;
        }

        return new HitArea(x0, y0, w, h);
    }
    /**
     * Uses the same rectangle rule as cellHitArea, then either cross-hatches the rectangle in clr
     * or draws a frame inside it. It is called only while drawing the state 2 cursor, when the
     * screen offset is 0.
     */
    private void drawCellFrame(Graphics g, CellLayout gridSet, int gridX,
                               int gridY, boolean absolute, int clr, boolean fillBlack) {
        GuiContainer cell = gridSet.cellContainers[gridX][gridY];

        if (cell == null) {
            return;
        }

        ClipRect rect = cell.clipRect;
        int x0 = rect.x0;
        int w = rect.w;
        int y0 = rect.y0;
        int h = rect.h;

        if (!absolute) {
            x0 = x0 - (cellWidth - w >> 1);
            w = cellWidth - 1;
            y0 = y0 - (cellHeight - h >> 1);
            h = cellHeight - 1;
        }

        if (!absolute) {
            rect = cellTable.clipRect;
            x0 += rect.x0;
            y0 += rect.y0;
        }

        if (fillBlack) {
            GfxUtils.drawCrossHatch(g, clr, x0, y0, w, h);

            // When a clip is left set, it is widened to twice the display size so later drawing is
            // not cut off.
            if (ImageSequence.clipSet) {
                g.setClip(0, 0, BaseScreen.displayWidth
                        * 2, BaseScreen.displayHeight * 2);

                ImageSequence.clipSet = false;
            }
        } else {
            // Three nested rectangles, inset 1, 2 and 3 pixels, make a frame three pixels thick.
            g.setColor(clr);
            g.drawRect(x0 + 1, y0 + 1, w - 2,
                    h - 2);
            g.drawRect(x0 + 2, y0 + 2, w - 4,
                    h - 4);
            g.drawRect(x0 + 3, y0 + 3, w - 6,
                    h - 6);
        }
    }
    /**
     * Paints st centred on a cell by moving st's own clipRect, so one shared image such as
     * selectedCell can be drawn in many cells in turn. Grid cells also get cellTable's origin, and
     * every cell gets this screen's offset, so the content follows the slide.
     */
    private void drawCellContent(Graphics g, CellLayout gridSet, int gridX,
                                 int gridY, boolean absolute, GuiContainer st) {
        GuiContainer cell = gridSet.cellContainers[gridX][gridY];

        if (cell == null) {
            return;
        }

        ClipRect rect = cell.clipRect;
        // Centring offsets: a 32-wide cell with a 20-wide image gives x = 6.
        int x = (rect.w - st.clipRect.w) >> 1;
        int y = (rect.h - st.clipRect.h) >> 1;

        st.clipRect.x0 = (short) (rect.x0 + (short) x);
        st.clipRect.y0 = (short) (rect.y0 + (short) y);

        if (!absolute) {
            rect = cellTable.clipRect;
            st.clipRect.x0 += rect.x0;
            st.clipRect.y0 += rect.y0;
        }

        st.clipRect.x0 += clipRect.x0;
        st.clipRect.y0 += clipRect.y0;
        st.paint(g);
    }
    /**
     * Chooses a slot's panel. Owned items get selectedCell in both modes. Unowned items get
     * lockedCell when selling; when buying they get badCell if the price exceeds totalMoney (500
     * against $300), otherwise lockedCell.
     */
    public final GuiContainer pickCellIcon(int type, int itemIndex) {
        if (bought[type][itemIndex]) {
            return selectedCell;
        }

        if (mode == 2) {
            return lockedCell;
        }

        return prices[type][itemIndex] > GameSequence.totalMoney
                ? badCell
                : lockedCell;
    }
    /**
     * An open popup takes all input first, then a message box; only with neither does the screen
     * state machine run. super.process runs in every case.
     */
    public final void process() {
        checkTutorial();

        if (popup != null) {
            updatePopup();
        } else if (messageBox != null) {
            updateMessage();
        } else {
            switch (state) {
                // First frame after entering: shows the welcome message, whose next state 4
                // switches to the slide-in once the message is gone.
                case 0:
                    state = 4;
                    clipRect.x0 = (short) (BaseScreen.displayWidth - 1);

                    openMessage(buildWelcomeText(), true, 4);
                    break;

                // Slide-in: progress falls from 1.0 to 0, and the eased scaleCoord moves the
                // screen's left edge from the right of the display to 0.
                case 1:
                    slideProgress -= fixedMul(slideSpeed,
                            Application.fp_deltatime);

                    if (slideProgress <= 0) {
                        slideProgress = 0;
                        state = 2;
                    }

                    clipRect.x0 = scaleCoord(slideProgress, true);
                    break;

                // Key mask 65536 opens the leave dialog with action 3. Setting exiting hides the
                // grid while the dialog is up.
                case 2:
                    if (ScreenLayout.keysPressed(65536)) {
                        showDialog(new StringBuffer().append("")
                                .append(MultiLingual.get(237))
                                .append("").toString(), 3);

                        exiting = true;
                        BaseScreen.resetKeys();
                    } else {
                        updateCursor();
                    }
                    break;

                // Slide-out: progress rises linearly back to 1.0. When it gets there, the farewell
                // tip opens with next state 5, which leaves the shop.
                case 3:
                    slideProgress += fixedMul(slideSpeed,
                            Application.fp_deltatime);

                    if (slideProgress >= 65536) {
                        slideProgress = 65536;
                        state = 5;

                        openMessage(nextTip(), true, 5);
                    }

                    clipRect.x0 = scaleCoord(slideProgress, false);
                    break;

                default:
                    break;
            }
        }

        super.process();
    }
    // 16.16 fixed-point multiply; the sign test looks at bit 27 of a ^ b
    private static int fixedMul(int a, int b) {
        return ((a ^ b) & 0x8000000) != 0 ? -(int) ((long) -a * b >> 16)
                : (int) ((long) a * b >> 16);
    }
    /**
     * Advances the cursor pulse and handles the keys of the current cursor level. A level change
     * returns at once, so the new level reads keys from the next frame.
     */
    private void updateCursor() {
        // The phase advances by 2.0 per unit of fp_deltatime and wraps to 0 once it passes 1.0.
        pulseTimer += fixedMul(FixedPoint.stringToFP("2.0"), Application.fp_deltatime);

        if (pulseTimer > 65536) {
            pulseTimer = 0;
        }

        // Triangle wave: pulse is 255 times twice the distance to the nearer end of the phase, in
        // whole units. Phase 0.25 gives 255.0 × 0.5 = 0x7F8000, shifted down to 127, and phase 0.5
        // gives the peak of 255.
        if (pulseTimer > 32768) {
            pulse = fixedMul(0xff0000, 2 * (65536 - pulseTimer));

            pulse = pulse < 0 ? -(-pulse >> 16) : pulse >> 16;
        } else {
            pulse = fixedMul(0xff0000, 2 * pulseTimer);
            pulse = pulse < 0 ? -(-pulse >> 16) : pulse >> 16;
        }

        switch (cursorLevel) {
            // Mode row: key 2 picks buying and key 4 selling. A change rebuilds the grid at
            // category 0, and key 8 goes down to the category row.
            case 1: {
                int prev = mode;

                if (ScreenLayout.keysPressed(2)) {
                    mode = 0;
                } else if (ScreenLayout.keysPressed(4)) {
                    mode = 2;
                }

                if (mode != prev) {
                    switch (mode) {
                        case 0:
                            resetSelection();
                            break;

                        case 2:
                            resetRow();
                            break;

                    }
                }

                if (ScreenLayout.keysPressed(8)) {
                    cursorLevel = 2;
                    return;
                }
            }
            break;

            // Category row: keys 2 and 4 step within 0 to 4 and rebuild the slots on a change. Key
            // 8 enters the slots at item 0, and key 1 goes up to the mode row.
            case 2: {
                int prev = cursorItemType;

                if (ScreenLayout.keysPressed(2) && (cursorItemType > 0)) {
                    cursorItemType -= 1;
                } else if (ScreenLayout.keysPressed(4)
                        && (cursorItemType < 4)) {
                    cursorItemType += 1;
                }

                if (cursorItemType != prev) {
                    refreshCurrentSlots();
                }

                if (ScreenLayout.keysPressed(8)) {
                    cursorLevel = 3;
                    cursorItem = 0;
                    placeCursor();
                    refreshCursorItem();
                    return;
                }

                if (ScreenLayout.keysPressed(1)) {
                    cursorLevel = 1;
                    return;
                }
            }
            break;

            // Item slots: keys 2 and 4 move within the current row's column range. Key 8 in the
            // upper row and key 1 in the lower row switch rows, and key 1 in the upper row returns
            // to the category row.
            case 3: {
                if (cursorItemY == 0) {
                    if (ScreenLayout.keysPressed(2) && (cursorItemX > leftStart)) {
                        cursorItemX -= 1;
                    } else if (ScreenLayout.keysPressed(4)
                            && (cursorItemX < leftEnd)) {
                        cursorItemX += 1;
                    } else if (ScreenLayout.keysPressed(8)) {
                        cursorItemY = 1;

                        // If the column below has no container, the cursor moves to the last
                        // column of the lower row.
                        if (cellTable.cellContainers[4][cursorItemX + 1] == null) {
                            cursorItemX = rightEnd;
                        }
                    } else if (ScreenLayout.keysPressed(1)) {
                        cursorLevel = 2;
                        refreshCursorItem();
                    }
                } else if (ScreenLayout.keysPressed(2) && (cursorItemX > rightStart)) {
                    cursorItemX -= 1;
                } else if (ScreenLayout.keysPressed(4) && (cursorItemX < rightEnd)) {
                    cursorItemX += 1;
                } else if (ScreenLayout.keysPressed(1)) {
                    cursorItemY = 0;

                    if (cellTable.cellContainers[3][cursorItemX + 1] == null) {
                        cursorItemX = leftStart - 1;
                    }
                }

                // Recomputes the item index from the new position and refreshes the item label
                // only if it changed.
                int prev = cursorItem;
                syncCursorIndex();

                if (cursorItem != prev) {
                    refreshCursorItem();
                }

                // Key 32768 acts on the item: in buy mode it opens the info or purchase dialog,
                // and in sell mode tryBuy offers to sell an owned item.
                if (ScreenLayout.keysPressed(32768)) {
                    if (mode == 0) {
                        showItemInfo(cursorItemType, cursorItem);
                        return;
                    }

                    if (mode == 2) {
                        tryBuy(cursorItemType, cursorItem);
                    }
                }
            }
            break;

        }
    }
    /**
     * Converts column and row to an item index, with the upper row's items first. With five items,
     * column 3 of the upper row is item 2 and column 1 of the lower row is item 3.
     */
    private void syncCursorIndex() {
        if (cursorItemY == 0) {
            cursorItem = cursorItemX - leftStart;
        } else {
            cursorItem = (cursorItemX - rightStart) + rightCount;
        }
    }
    /**
     * Inverse of syncCursorIndex: items below rightCount go to the upper row. With five items,
     * item 4 lands at column 4 - 3 + 1 = 2 of the lower row.
     */
    private void placeCursor() {
        if (cursorItem < rightCount) {
            cursorItemX = cursorItem + leftStart;
            cursorItemY = 0;
            return;
        }

        cursorItemX = (cursorItem - rightCount) + rightStart;
        cursorItemY = 1;
    }
    private void refreshCurrentSlots() {
        refreshSlots(cursorItemType);
    }
    /**
     * Fills cellTable row 5 with the item label: nothing outside the item level, the name and
     * price when buying, and the name and sell price for an owned item when selling. An unowned
     * item in sell mode gets no label.
     */
    private void refreshCursorItem() {
        if (cursorLevel != 3) {
            cellTable.setCell(5, 0, null, 1, itemStyle);
        } else if (mode == 0) {
            cellTable.setCell(5, 0,
                    itemLabels[cursorItemType][cursorItem], 1,
                    itemStyle);
        } else if (mode == 2) {
            boolean owned = bought[cursorItemType][cursorItem];

            cellTable.setCell(5, 0, owned
                    ? priceLabels[cursorItemType][cursorItem] : null, 1,
                    itemStyle);
        }

        layout();
    }
    /**
     * Replaces the money text with a new TextImage for the current totalMoney and lays the screen
     * out again.
     */
    private void refreshMoney() {
        moneyText = new TextImage(ScreenStack.fontSmall,
                new StringBuffer().append("$").append(GameSequence.totalMoney)
                        .toString());

        setCell(1, 1, moneyText, 1, itemStyle);

        layout();
    }
    /**
     * Prices in whole dollars, indexed [type][item]. Each row must hold slotCounts entries, as
     * allocated by the constructor.
     */
    private void initPrices() {
        prices[ROD_INDEX][0] = 166;
        prices[ROD_INDEX][1] = 240;
        prices[ROD_INDEX][2] = 500;
        prices[ROD_INDEX][3] = 830;
        prices[ROD_INDEX][4] = 1700;

        prices[REEL_INDEX][0] = 48;
        prices[REEL_INDEX][1] = 170;
        prices[REEL_INDEX][2] = 240;
        prices[REEL_INDEX][3] = 610;
        prices[REEL_INDEX][4] = 1070;

        prices[LINE_INDEX][0] = 40;
        prices[LINE_INDEX][1] = 90;
        prices[LINE_INDEX][2] = 140;
        prices[LINE_INDEX][3] = 270;
        prices[LINE_INDEX][4] = 540;

        prices[LURE_INDEX][0] = 50;
        prices[LURE_INDEX][1] = 110;
        prices[LURE_INDEX][2] = 260;
        prices[LURE_INDEX][3] = 400;
        prices[LURE_INDEX][4] = 700;

        prices[SPECIAL_INDEX][0] = 400;
        prices[SPECIAL_INDEX][1] = 800;
    }
    /**
     * Sale value is two thirds of the price, rounded down by integer division: 1700 gives 1133 and
     * 40 gives 26.
     */
    private int sellPrice(int price) {
        return price * 2 / 3;
    }
    /**
     * Loads the shop image set and picks its sequences. Item icon frames are indexed by item and
     * type icon frames by category, and the cell size comes from panel frame 1.
     */
    private void loadAssets() {
        shopSet = new ImageSet("/shop.is", false);
        shopPanel = shopSet.getImageSequence("shop-panel");
        typeIcons = shopSet.getImageSequence("type-icon");
        itemIcons[ROD_INDEX] = shopSet.getImageSequence("rod-icon");
        itemIcons[REEL_INDEX] = shopSet.getImageSequence("reel-icon");
        itemIcons[LINE_INDEX] = shopSet.getImageSequence("line-icon");
        itemIcons[LURE_INDEX] = shopSet.getImageSequence("lure-icon");
        itemIcons[SPECIAL_INDEX] = shopSet.getImageSequence("special-icon");
        cellWidth = shopPanel.getRectWidth(1);
        cellHeight = shopPanel.getRectHeight(1);
    }
    /**
     * Counts the owned items of one category; tryBuy uses it to keep at least one regular item
     * owned.
     */
    public final int countBought(int type) {
        int count = 0;

        for (int i = 0; i < slotCounts[type]; ++i) {
            if (bought[type][i])
                ++count;
        }

        return count;
    }
    /**
     * Returns the index of the highest owned item in a category, or -1 when none is owned, as for
     * the special category after initBought.
     */
    public final int lastBoughtIndex(int type) {
        for (int i = slotCounts[type] - 1; i >= 0; --i) {
            if (bought[type][i]) {
                return i;
            }
        }

        return -1;
    }
    /**
     * Buy-mode action. An owned item only shows its name, description and an extra text, and one
     * costing more than totalMoney shows a note. Otherwise the item is remembered and a
     * confirmation with action 1 opens. In every case tipShown blocks taps until the popup closes.
     */
    private void showItemInfo(int type, int itemIndex) {
        int price = prices[type][itemIndex];

        if (bought[type][itemIndex]) {
            showInfo(new StringBuffer().append(itemName(type, itemIndex))
                    .append("\n\n").append(itemDescription(type, itemIndex))
                    .append("\n\n").append("").append(MultiLingual
                            .get(240)).append("")
                    .toString());
        } else if (price > GameSequence.totalMoney) {
            showInfo(new StringBuffer().append("").append(MultiLingual
                    .get(238))
                    .append("").toString());
        } else {
            selectedType = type;
            selectedItem = itemIndex;

            showDialog(new StringBuffer().append(itemName(type, itemIndex))
                    .append("\n\n").append(itemDescription(type, itemIndex))
                    .append("\n\n").append("").append(MultiLingual
                            .get(235)).append("")
                    .toString(), 1);
        }

        tipShown = true;
    }
    /**
     * Sell-mode action: an owned item is offered for sale through a dialog with action 2, and an
     * unowned one shows a note. Special items can always be sold.
     */
    private void tryBuy(int type, int itemIndex) {
        int slots = 0;

        if (bought[type][itemIndex]) {
            // the last owned item of a regular category cannot be sold
            if ((type == 4) || (countBought(type) != 1)) {
                selectedType = type;
                selectedItem = itemIndex;

                showDialog(new StringBuffer().append("").append(MultiLingual
                        .get(236)).append("")
                        .toString(), 2);
            } else {
                showInfo(new StringBuffer().append("").append(MultiLingual
                        .get(239))
                        .append("").toString());
            }
        } else {
            showInfo(new StringBuffer().append("").append(MultiLingual
                    .get(243))
                    .append("").toString());
        }

        tipShown = true;
    }
    /**
     * Dialog with confirm and cancel buttons; mode becomes popupAction, which tells updatePopup
     * what confirming does.
     */
    private void showDialog(String text, int mode) {
        openPopup(text, 0, mode);
    }
    /**
     * Note with a single button and no action.
     */
    private void showInfo(String text) {
        openPopup(text, 1, 0);
    }
    /**
     * Replaces any current popup with a new text box 8 pixels in from each side of the display,
     * formats the text in the small font and records how updatePopup should treat it.
     */
    private void openPopup(String text, int mode, int action) {
        popup = new TextScrollLayout();
        popup.textLayout.iLayoutFlags = itemStyle;
        popup.clipRect.x0 = 8;
        popup.clipRect.w = (short) (BaseScreen.displayWidth - 16);
        popup.textLayout.clearText();
        popup.textLayout.formatText(ScreenStack.fontSmall, text);
        popup.open();
        popupMode = mode;
        popupAction = action;
    }
    /**
     * Closing a popup drops it, resets HitArea.panels to a fresh two-element array, clears
     * tipShown and resets the keys. Key 32768 closes a note or confirms a dialog, and key 65536
     * cancels a dialog and clears exiting.
     */
    public final void updatePopup() {
        if (popupMode == 1) {
            if (ScreenLayout.keysPressed(32768)) {
                popup = null;
                HitArea.panels = new HitArea[2];
                tipShown = false;
                BaseScreen.resetKeys();
            }
        } else if (popupMode == 0) {
            if (ScreenLayout.keysPressed(32768)) {
                popup = null;
                HitArea.panels = new HitArea[2];
                tipShown = false;
                BaseScreen.resetKeys();

                // Confirmed leave: starts the slide-out and saves all game data at once. Clearing
                // exiting lets the grid be drawn again as it slides out.
                if (popupAction == 3) {
                    exiting = false;
                    state = 3;
                    GameApp.saveAll();
                    return;
                }

                int type = selectedType;
                int idx = selectedItem;
                int price = prices[type][idx];

                // Buy: marks the item owned and deducts the price. The slot icons follow on the
                // next paint through pickCellIcon.
                if (popupAction == 1) {
                    bought[type][idx] = true;
                    GameSequence.totalMoney -= price;
                    refreshMoney();
                } else if (popupAction == 2) {
                    bought[type][idx] = false;
                    GameSequence.totalMoney += sellPrice(price);
                    refreshMoney();
                    refreshCursorItem();
                    refreshCurrentSlots();
                }
                return;
            }

            if (ScreenLayout.keysPressed(65536)) {
                popup = null;
                exiting = false;
                HitArea.panels = new HitArea[2];
                tipShown = false;
                BaseScreen.resetKeys();
            }
        }
    }
    /**
     * Creates the message box from scaled y 180 down to the button bar. An animated box starts at
     * the right edge in phase 1 and slides in; otherwise it opens in phase 2. nextState is applied
     * by updateMessage once the box is gone.
     */
    private void openMessage(String text, boolean animate, int nextState) {
        messageBox = new TextScrollLayout();
        messageBox.textLayout.iLayoutFlags = itemStyle;
        messageBox.clipRect.x0 = animate ? (short) (BaseScreen.displayWidth - 1)
                : (short) 0;

        messageBox.clipRect.y0 = (short) BaseScreen.getScaledY(180);
        messageBox.clipRect.h = (short) (BaseScreen.displayHeight
                - messageBox.clipRect.y0
                - GameSettings.gfxButtonIcons
                .getRectHeight(3));

        messageBox.textLayout.clearText();
        messageBox.textLayout.formatText(ScreenStack.fontSmall, text);
        messageBox.open();

        if (animate) {
            messageState = 1;
            messageTimer = 65536;
        } else {
            messageState = 2;
        }

        messageNext = nextState;
    }
    /**
     * Welcome text: fixed texts for day 1 or earlier and for day 2 of round 0; after that, a
     * heading plus one random info label.
     */
    private String buildWelcomeText() {
        String content;

        if ((GameSequence.round == 0) && (GameSequence.day <= 1)) {
            content = new StringBuffer().append("").append(MultiLingual
                    .get(245))
                    .append("").toString();
        } else if ((GameSequence.round == 0) && (GameSequence.day == 2)) {
            content = new StringBuffer().append("").append(MultiLingual
                    .get(246))
                    .append("").toString();
        } else {
            int message = FishingGame.randomRange(0,
                    GameSequence.getInfoCount() - 1);

            content = new StringBuffer().append("").append(MultiLingual
                    .get(244)).append("\n\n")
                    .append(GameSequence.getInfoLabel(message))
                    .toString();
        }

        return content;
    }
    /**
     * Farewell text built around the menu label at tipIndex. tipIndex then advances and wraps, so
     * with three labels the tips go 0, 1, 2, 0.
     */
    private String nextTip() {
        String message = null;

        StringBuffer text = new StringBuffer().append("")
                .append(MultiLingual.get(249)).append("\n")
                .append(GameSequence.getMenuLabel(tipIndex)).append("\n\n")
                .append(MultiLingual.get(362)).append("");

        message = text.toString();
        tipIndex += 1;

        if (tipIndex >= GameSequence.getMenuCount()) {
            tipIndex = 0;
        }

        return message;
    }
    private void updateMessage() {
        // 1: sliding in, 2: shown, 3: sliding out, 6: finished
        switch (messageState) {
            // Slides in on the same eased curve as the screen.
            case 1:
                messageTimer -= fixedMul(slideSpeed,
                        Application.fp_deltatime);

                if (messageTimer <= 0) {
                    messageTimer = 0;
                    messageState = 2;
                }

                messageBox.clipRect.x0 = scaleCoord(messageTimer, true);
                break;

            case 2:
                // Waits for key 32768; forwardDrag can scroll the welcome text only in this phase.
                if (ScreenLayout.keysPressed(32768)) {
                    messageState = 3;
                }
                break;

            // Slides out linearly to the right edge.
            case 3:
                messageTimer += fixedMul(slideSpeed,
                        Application.fp_deltatime);

                if (messageTimer >= 65536) {
                    messageTimer = 65536;
                    messageState = 6;
                }

                messageBox.clipRect.x0 = scaleCoord(messageTimer, false);
                break;

            // Drops the box and moves on. Next state 4 starts the grid slide-in with a fresh money
            // text. Next state 5 resets to state 0 and leaves, so the next visit starts with the
            // welcome again.
            case 6:
                messageBox = null;

                switch (messageNext) {
                    case 4:
                        state = 1;
                        refreshMoney();
                        break;

                    case 5:
                        state = 0;
                        leaveShop();
                        break;

                }
                break;

        }
    }
    /**
     * Maps a 16.16 progress to a pixel x offset: value squared when eased, otherwise value, times
     * displayWidth, rounded toward zero and capped at displayWidth - 1. With a 240-pixel display,
     * 0.5 gives 60 eased and 120 linear, and 1.0 gives 240, capped to 239.
     */
    private short scaleCoord(int value, boolean eased) {
        int div = eased
                ? fixedMul(value, value)
                : value;

        div *= BaseScreen.displayWidth;
        div = div < 0 ? -(-div >> 16) : div >> 16;

        if (div > (BaseScreen.displayWidth - 1)) {
            div = BaseScreen.displayWidth - 1;
        }

        return (short) div;
    }
    /**
     * Resets the cursor first, then closes the play screen and reloads the saved game values. It
     * then pops the stack back to the course screen and pushes the play screen on top.
     */
    private void leaveShop() {
        resetState();
        GameApp.frontEnd.playScreen.close();
        GameApp.gameScreen.loadSavedValues();

        ((ScreenStack) GameApp.frontEnd).popScreenUntil(
                (ScreenLayout) GameApp.frontEnd.courseScreen, (ScreenLayout) null);

        ((ScreenStack) GameApp.frontEnd).pushScreen(GameApp.frontEnd.playScreen,
                false);
    }
    /**
     * Returns the cursor to its starting point: buy mode, category row, category 0, item 0, an
     * empty item label and the leave flag cleared.
     */
    public final void resetState() {
        resetSelection();
        refreshSlots(0);
        cursorLevel = 2;
        mode = 0;
        cursorItemType = 0;
        cursorItem = 0;
        placeCursor();
        refreshCursorItem();
        resetSelection();
        refreshSlots(0);
        exiting = false;
    }
}
