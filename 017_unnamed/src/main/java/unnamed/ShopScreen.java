/*
 * Runs a shop screen on a layout grid with five item types, each with a fixed number of slots, a
 * price per slot and an ownership flag held in static arrays that other code reads through the
 * static query methods. Control flows from update: an open message box is served first, then an
 * open popup, and otherwise a state machine. In that machine, state 0 opens an entry popup, state
 * 1 slides the screen in, state 2 takes input, and state 3 slides it out and opens a second popup
 * whose close calls leaveShop. Input in state 2 moves through three modes (main menu, type picker,
 * item picker), and the item picker can open a confirmation whose acceptance marks the item owned
 * and subtracts its price. paint follows the same states, and the constructor must fill slotCounts
 * and prices before the layout is built, because controls and labels are sized and labelled from
 * them.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inherits from GameState the setSpan/setCell/apply layout calls, the cells table and the bounds
 * used here; a separate six-row GameState in the grid field holds the middle area.
 */
public final class ShopScreen extends GameState {

    // Sprites
    private ImageLoader shopResources;
    private Sprite shopPanel;
    private Sprite typeIcons;
    /**
     * Indexed by item type; filled in loadResources and used as the sprite for every slot button
     * of that type.
     */
    private Sprite[] itemIcons = new Sprite[5];
    private Image background;
    private Image billyBobImage;

    // Widgets
    private Component rodTab, lineTab, reelTab, lureTab;
    private Label titleLabel;
    /**
     * Rows used here: 0 holds the five type tabs, 2 holds the current type's name, 3 and 4 hold
     * the slot rows at columns 1 to 5, and 5 holds the selected item's info label.
     */
    private GameState grid = new GameState(6);
    private Component[] typeTabs = new Component[5];

    /**
     * Values of mode, which picks how handleInput reads keys and how paint highlights cells in
     * state 2.
     */
    private static final int mainMenu = 1;
    private static final int typePicker = 2;
    private static final int itemPicker = 3;
    /**
     * Slot count per type (5, 5, 5, 5, 2), filled by the constructor; every per-type array below
     * is allocated to these lengths.
     */
    public static int[] slotCounts = new int[5];
    private int mode;
    /**
     * Only set to 0 in this class; a value of 2 makes refreshType hide unowned slots behind " ? "
     * labels and makes refreshItemInfo show sell prices.
     */
    private int subMode;

    // Slot layout
    private int topStart;
    private int bottomStart;
    private int topCount;
    private int bottomCount;
    private int topEnd;
    private int bottomEnd;
    private int selectedType;
    /**
     * Item index within the selected type: row 3 items come first, then row 4 items.
     */
    private int selectedItem;

    // Pulse animation
    private int pulseTimer;
    private int pulse;

    // Cell dimensions
    private int cellWidth;
    private int cellHeight;

    // Cursor
    private int cursorSection;
    private int cursorColumn;

    // Grid item widgets
    private Component[][] slotButtons = new Component[5][];
    private Label moneyLabel;
    private Label[] typeLabels = new Label[5];
    /**
     * itemLabels read "name  $buyPrice" and itemPriceLabels read "name  $sellPrice"; both are
     * built once in createControls.
     */
    private Label[][] itemLabels = new Label[5][];
    private Label[][] itemPriceLabels = new Label[5][];

    // Prices
    private int[][] prices = new int[5][];

    // Ownership
    public static boolean[][] owned = new boolean[5][];

    // Dialog system
    private MessageBox messageBox;
    private int pendingType;
    private int pendingItem;
    /**
     * messageAction 1 buys the pending item, 2 gives back the sell price, and 3 leaves the shop;
     * messageKind 0 asks for confirm or cancel, 1 is a plain info box.
     */
    private int messageAction;
    private int messageKind;
    /**
     * Set while the leave confirmation is open so paint hides the grid; cleared on either answer.
     */
    private boolean closing;
    public Popup popup;

    /**
     * popupAnim runs from 65536 (off the right edge) to 0 (in place); popupState 1 slides in, 2
     * waits, 3 slides out and 6 finishes; popupAction 4 or 5 picks what follows the close.
     */
    private int popupAnim;
    private int popupState;
    private int popupAction;

    // Screen state
    private int state;
    private int anim;
    /**
     * animStep is 1/slideSpeed in 16.16, about 3.33, so a slide from 65536 to 0 takes about 0.3
     * units of frameDelta's scale.
     */
    private static final int slideSpeed = FixedMath.parse("0.3");
    private int animStep;

    private static int frameStyle = 3;
    /**
     * Recomputed by the constructor as the larger of the main font height and the height of sprite
     * frame 3.
     */
    private static int footerHeight = 16;

    /**
     * Cycles through competitor slots in buildTipText and wraps to 0.
     */
    public int tipIndex;

    public ShopScreen() {
        super(3, "ShopScreen");
        new GameState(5);
        pulse = 0;
        pulseTimer = 0;
        cellWidth = 1;
        cellHeight = 1;
        messageBox = null;
        closing = false;
        popup = null;
        state = 0;
        tipIndex = 0;

        // Allocate widget arrays
        slotCounts[0] = 5;
        slotCounts[1] = 5;
        slotCounts[2] = 5;
        slotCounts[3] = 5;
        slotCounts[4] = 2;

        int t = 0;
        while (t < 5) {
            int count = slotCounts[t];
            slotButtons[t] = new Component[count];
            itemLabels[t] = new Label[count];
            itemPriceLabels[t] = new Label[count];
            prices[t] = new int[count];
            owned[t] = new boolean[count];
            t++;
        }

        // initPrices must run before initLayout, because createControls writes prices into label
        // text; initOwned also resets ownership on every construction.
        initPrices();
        initOwned();
        initLayout();

        // Calculate footer height from sprite size and font height
        footerHeight = Fonts.metrics.height() > Game.sprites.getHeight(3)
            ? (int)Fonts.metrics.height()
            : (int)Game.sprites.getHeight(3);
    }

    // --- Lifecycle ---

    public final void onEnter() {
        Application.onScreenEnter();
        // shopResources was created in loadResources during construction; its load here pairs with
        // release in onExit, and the two full-screen images are reloaded on each entry.
        shopResources.load();
        background = ImageLoader.load("/shop.png");
        billyBobImage = ImageLoader.load("/billy-bob.png");
        super.onEnter();
        navigateIfNeeded();
    }

    public final void onExit() {
        background = null;
        billyBobImage = null;
        shopResources.release();
    }

    /**
     * Starts track 7 looping, unless sound is off, the display is paused or track 7 is already
     * playing, so re-entering does not restart it.
     */
    public final void navigateIfNeeded() {
        if (!Game.soundOn || Display.paused) return;
        if (SoundManager.currentTrack() == 7) return;
        SoundManager.play(0, 7, true, 0, 100);
    }

    // --- Layout setup ---

    private void initLayout() {
        // Must run before createControls, which builds buttons from shopPanel and the icon
        // sprites, and it also sets cellWidth and cellHeight.
        loadResources();
        createControls();

        setSpan(0, 0, 0);
        setSpan(1, 3, -1);
        setSpan(2, 1, 1);
        // Outer row 1 holds rodTab at column 0 and the money label at column 1; paint later draws
        // titleLabel over the column 0 cell.
        setCell(1, 0, rodTab, 1, frameStyle);
        setCell(1, 1, moneyLabel, 1, frameStyle);
        apply();

        // Middle grid: type labels | top slots | bottom slots | item info
        grid.setSpan(0, 5, 3);
        grid.setSpan(1, 1, 3);
        grid.setSpan(2, 1, 1);
        grid.setSpan(3, 6, 3);
        grid.setSpan(4, 6, 3);
        grid.setSpan(5, 1, 1);

        int t = 0;
        while (t < 5) {
            grid.setCell(0, t, typeTabs[t], 1, frameStyle);
            t++;
        }

        // Places the middle grid in outer cell (2,0) and lays out type 0 before the mode and
        // cursor are initialised.
        resetSelection();
        refreshType(0);

        mode = mainMenu;
        subMode = 0;
        selectedType = 0;
        selectedItem = 0;
        syncCursor();
        refreshItemInfo();

        // State 0 makes the first update open the entry popup; anim at 65536 and bounds.x at width
        // - 1 start the screen off the right edge.
        state = 0;
        anim = 65536;
        popupAnim = 65536;
        // 2^32 divided by a 16.16 value yields its reciprocal in 16.16; with slideSpeed near 19661
        // this gives about 218450.
        animStep = (int)((4294967296L) / (long)slideSpeed);
        bounds.x = (short)(Display.width - 1);
    }

    public final void createControls() {
        Font font = Fonts.mainFont;

        // Built from the total at construction time; refreshMoney replaces this label when the
        // total changes.
        String moneyText = "$" + GameSequence.totalMoney;
        moneyLabel = new Label(font, moneyText);

        titleLabel = new Label(font, "" + Strings.get(233) + "");
        new Label(font, "" + Strings.get(234) + "");

        rodTab = new TabButton(shopPanel, 0);
        new TabButton(shopPanel, 0);
        lineTab = new TabButton(shopPanel, 2);
        reelTab = new TabButton(shopPanel, 1);
        lureTab = new TabButton(shopPanel, 3);

        int t = 0;
        while (t < 5) {
            int count = slotCounts[t];
            // Each type tab uses frame t of typeIcons, and each slot button uses frame i of its
            // type's icon sprite.
            TabButton tb = new TabButton(typeIcons, t);
            typeTabs[t] = tb;
            typeLabels[t] = new Label(font, typeName(t));

            int i = 0;
            while (i < count) {
                slotButtons[t][i] = new TabButton(itemIcons[t], i);
                // The sell label uses two-thirds of the price, so a 166 price gives "$166" here
                // and "$110" in itemPriceLabels.
                itemLabels[t][i] = new Label(font, itemName(t, i) + "  $" + prices[t][i]);
                itemPriceLabels[t][i] = new Label(font, itemName(t, i) + "  $" + sellPrice(prices[t][i]));
                i++;
            }
            t++;
        }
    }

    /**
     * Puts the middle grid back in outer cell (2,0), lays out type 0 and selects it; used on
     * entering subMode 0 and by reset.
     */
    private void resetSelection() {
        setCell(2, 0, grid, 1, 1);
        refreshType(0);
        selectedType = 0;
        apply();
    }

    /**
     * Performs the same steps as resetSelection; called when subMode changes to 2.
     */
    private void clearSelection() {
        setCell(2, 0, grid, 1, 1);
        refreshType(0);
        selectedType = 0;
        apply();
    }

    /**
     * Splits the type's slots across two centred rows of five columns, with the larger half in row
     * 3. For count 5: topCount 2, bottomCount 3, so row 3 uses columns 1..3 and row 4 uses columns
     * 1..2. For count 2, both rows use column 2. Columns outside a row's range are set to null so
     * stale widgets from the previous type disappear.
     */
    private void refreshType(int type) {
        Component[] slots = slotButtons[type];
        int count = slotCounts[type];

        topCount = count >> 1;
        bottomCount = count - topCount;

        // Center top row
        topStart = 5 - bottomCount >> 1;
        topEnd = topStart + bottomCount - 1;

        // Center bottom row
        bottomStart = 5 - topCount >> 1;
        bottomEnd = bottomStart + topCount - 1;

        // Place top row items
        int slotIdx = 0;
        int i = 0;
        while (i < 5) {
            if (i < topStart || i > topEnd) {
                grid.setCell(3, i + 1, null, 1, frameStyle);
            } else {
                boolean show = true;
                if (subMode == 2 && !owned[type][slotIdx]) show = false;
                // In subMode 2 an unowned slot is replaced by a fresh " ? " label; otherwise the
                // type's own slot button is placed.
                Component widget = show ? slots[i - topStart] : new Label(Fonts.mainFont, " ? ");
                grid.setCell(3, i + 1, widget, 1, frameStyle);
                slotIdx++;
            }
            i++;
        }
        grid.setCell(3, 0, null, 0, 0);

        // Place bottom row items
        i = 0;
        while (i < 5) {
            if (i < bottomStart || i > bottomEnd) {
                grid.setCell(4, i + 1, null, 4, frameStyle);
            } else {
                boolean show = true;
                if (subMode == 2 && !owned[type][slotIdx]) show = false;
                // Row 4 widgets start at index bottomCount in the slot array; for count 5, column
                // 1 gets item 3.
                Component widget = show ? slots[bottomCount + i - bottomStart] : new Label(Fonts.mainFont, " ? ");
                grid.setCell(4, i + 1, widget, 4, frameStyle);
                slotIdx++;
            }
            i++;
        }

        // With an odd count the rows differ in length, and row 4's columns 0 and 5 get different
        // style values from the even case.
        if (bottomCount != topCount) {
            grid.setCell(4, 0, null, 1, frameStyle);
            grid.setCell(4, 5, null, 3, frameStyle);
        } else {
            grid.setCell(4, 0, null, 0, 0);
        }

        // Row 2 shows the name label of the type just laid out.
        grid.setCell(2, 0, typeLabels[type], 1, frameStyle);
        apply();
    }

    // --- Rendering ---

    public final void paint(Graphics g) {
        // The grid and highlights are drawn only while sliding in, interacting or sliding out, and
        // are hidden while the leave confirmation is up.
        boolean dialogActive = (state == 2 || state == 1 || state == 3);
        if (closing) dialogActive = false;

        // Background
        g.drawImage(background, 0, 0, 20);
        g.drawImage(billyBobImage, 152, 62, 20);

        if (dialogActive) {
            int col = 0;
            while (col < 5) {
                // Draws reelTab centred in each of row 0's five type cells, before super.paint
                // runs further down.
                drawWidgetCell(g, grid, 0, col, false, reelTab);
                col++;
            }

            int selType = selectedType;
            int slotIdx = 0;

            int row = topStart;
            while (row <= topEnd) {
                // Each slot gets a frame widget chosen by widgetFor from ownership, subMode and
                // affordability, walking items in the same order as refreshType.
                Component widget = widgetFor(selType, slotIdx);
                drawWidgetCell(g, grid, 3, row + 1, false, widget);
                slotIdx++;
                row++;
            }

            row = bottomStart;
            while (row <= bottomEnd) {
                Component widget = widgetFor(selType, slotIdx);
                drawWidgetCell(g, grid, 4, row + 1, false, widget);
                slotIdx++;
                row++;
            }

            // Highlights are shown only in state 2, not during the slides.
            if (state == 2) {
                int pulseVal = pulse >> 1;
                int brightness = 128 + pulseVal;
                // A grey level from 128 to 255; pulse 255 gives 0xFFFFFF and pulse 0 gives
                // 0x808080.
                int color = brightness | brightness << 8 | brightness << 16;

                switch (mode) {
                // In the main menu, unselected type cells are filled black and outer row 1's cell
                // at column subMode gets the pulsing outline.
                case 1:
                    int c = 0;
                    while (c < 5) {
                        if (c != selectedType) {
                            drawCell(g, grid, 0, c, false, 0, true);
                        }
                        c++;
                    }
                    drawCell(g, this, 1, subMode, true, color, false);
                    break;
                case 2:
                    // In the type picker, the outer cell at 2 - subMode is filled black and the
                    // selected type tab gets the pulsing outline.
                    drawCell(g, this, 1, 2 - subMode, true, 0, true);
                    drawCell(g, grid, 0, selectedType, false, color, false);
                    break;
                case 3:
                    drawCell(g, this, 1, 2 - subMode, true, 0, true);
                    c = 0;
                    while (c < 5) {
                        if (c != selectedType) {
                            drawCell(g, grid, 0, c, false, 0, true);
                        }
                        c++;
                    }
                    // Adding 3 maps cursorSection to grid row 3 or 4, and adding 1 matches the
                    // column offset used by refreshType.
                    drawCell(g, grid, cursorSection + 3, cursorColumn + 1, false, color, false);
                    break;
                }
            }
        }

        if (dialogActive) {
            super.paint(g);
            // The title is drawn after super.paint so it sits on top of outer cell (1,0).
            drawWidgetCell(g, this, 1, 0, true, titleLabel);
        }

        // Footer bar
        int barHeight = footerHeight;
        int barY = Display.height - barHeight;

        if (messageBox != null) {
            // The box frame is the text bounds grown by 8 pixels on each side; text 200 wide gives
            // a frame 216 wide.
            Rect tb = messageBox.textBounds;
            int px = tb.x - 8;
            int py = tb.y - 8;
            int pw = 16 + tb.width;
            int ph = 16 + tb.height;

            // A frame as wide as the display or wider is pinned to x 0 with width Display.width -
            // 1.
            if (pw >= Display.width) {
                System.out.println("width wider sorting");
                px = 0;
                pw = Display.width - 1;
            }

            g.setColor(0);
            g.fillRect(px, py, pw, ph);
            g.setColor(16777215);
            g.drawRect(px, py, pw, ph);

            messageBox.paint(g);

            // A confirmation shows two footer prompts and an info box shows one; the return skips
            // the normal footer and hint sprite.
            if (messageKind == 0) {
                ((Fonts)Game.renderer).drawText(g, 0, "" + Strings.get(97) + "", barY, barHeight, 0, 0);
                ((Fonts)Game.renderer).drawText(g, 1, "" + Strings.get(98) + "", barY, barHeight, 0, 1);
            } else if (messageKind == 1) {
                ((Fonts)Game.renderer).drawText(g, 0, "" + Strings.get(93) + "", barY, barHeight, 0, 0);
            }
            return;
        }

        if (popup != null) {
            popup.paint(g);
            if (popupState == 2) {
                ((Fonts)Game.renderer).drawText(g, 0, "" + Strings.get(93) + "", barY, barHeight, 0, 0);

                // When the popup text is taller than the popup, sprite frame 3 is centred in the
                // footer bar, (barHeight - spriteHeight) / 2 below its top.
                if (popup.content.textBounds.height > popup.bounds.height) {
                    Game.sprites.draw(g, 3, (Display.width - Game.sprites.getWidth(3)) / 2,
                        barY + (barHeight - Game.sprites.getHeight(3) >> 1));
                }
            }
            return;
        }

        // Default footer text
        ((Fonts)Game.renderer).drawText(g, 1, "" + Strings.get(100) + "", barY, barHeight, 0, 2);

        // In the item picker, the third footer prompt depends on subMode.
        if (mode == 3) {
            if (subMode == 0) {
                ((Fonts)Game.renderer).drawText(g, 0, "" + Strings.get(101) + "", barY, barHeight, 0, 3);
            } else {
                ((Fonts)Game.renderer).drawText(g, 0, "" + Strings.get(102) + "", barY, barHeight, 0, 3);
            }
        }

        Sprite sp = Game.sprites;
        // Centred horizontally, because the shift binds looser than the subtraction: (width -
        // spriteWidth) / 2.
        sp.draw(g, 4, Display.width - sp.getWidth(4) >> 1, barY);
    }

    // --- Cell drawing helpers ---

    private void drawCell(Graphics g, GameState grid, int row, int col, boolean useGlobal, int color, boolean fill) {
        // Reads the widget at (row, col) of the given table; empty cells draw nothing.
        Component cell = grid.cells[row][col];
        if (cell == null) return;

        int x = cell.bounds.x;
        int w = cell.bounds.width;
        int y = cell.bounds.y;
        int h = cell.bounds.height;

        // Expand to the full cell size, centered on the widget
        if (!useGlobal) {
            // For a 30-wide cell around a 20-wide widget, x moves left by 5 and w becomes 29.
            x -= cellWidth - w >> 1;
            w = cellWidth - 1;
            y -= cellHeight - h >> 1;
            h = cellHeight - 1;
        }

        // Offset by the grid's position
        if (!useGlobal) {
            // Uses this screen's middle grid origin whatever table was passed, so useGlobal must
            // be true for outer-table cells.
            x += this.grid.bounds.x;
            y += this.grid.bounds.y;
        }

        if (fill) {
            Draw.fillBox(g, color, x, y, w, h);

            // After the fill, a pending Sprite.needsClip flag resets the clip to twice the screen
            // size and clears the flag.
            if (Sprite.needsClip) {
                g.setClip(0, 0, Display.width * 2, Display.height * 2);
                Sprite.needsClip = false;
            }
        } else {
            // Three nested rectangles, each inset by one pixel, give a three-pixel outline.
            g.setColor(color);
            g.drawRect(x, y, w, h);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
            g.drawRect(x + 2, y + 2, w - 4, h - 4);
        }
    }

    /**
     * Centres the widget in the cell by overwriting its bounds, then adds the grid origin for grid
     * cells and this screen's origin so it moves with the slide. Shared widgets such as reelTab
     * are repositioned on every call, so their bounds only hold for the draw just made.
     */
    private void drawWidgetCell(Graphics g, GameState grid, int row, int col, boolean useGlobal, Component widget) {
        Component cell = grid.cells[row][col];
        if (cell == null) return;

        int cx = cell.bounds.x;
        int cy = cell.bounds.y;
        int cw = cell.bounds.width;
        int ch = cell.bounds.height;

        // A 30-wide cell and a 20-wide widget give an offset of 5.
        int offsetX = cw - widget.bounds.width >> 1;
        int offsetY = ch - widget.bounds.height >> 1;
        widget.bounds.x = (short)(cx + (short)offsetX);
        widget.bounds.y = (short)(cy + (short)offsetY);

        if (!useGlobal) {
            widget.bounds.x += this.grid.bounds.x;
            widget.bounds.y += this.grid.bounds.y;
        }

        widget.bounds.x += this.bounds.x;
        widget.bounds.y += this.bounds.y;

        widget.paint(g);
    }

    public final Component widgetFor(int typeIdx, int slotIdx) {
        // Owned items get reelTab; in subMode 2 the rest get lineTab; otherwise items costing more
        // than the total get lureTab and the rest lineTab.
        if (owned[typeIdx][slotIdx]) return reelTab;
        if (subMode == 2) return lineTab;
        if (prices[typeIdx][slotIdx] > GameSequence.totalMoney) return lureTab;
        return lineTab;
    }

    // --- Main update ---

    public final void update() {
        // A message box takes priority over a popup, and both suspend the screen state machine;
        // super.update runs every frame.
        if (messageBox != null) {
            updateMessage();
        } else if (popup != null) {
            updatePopup();
        } else {
            switch (state) {
            case 0:
                // State 4 waits while the entry popup runs; popupAction 4 moves the screen to
                // state 1 when that popup closes.
                state = 4;
                bounds.x = (short)(Display.width - 1);
                openPopup(buildEnterText(), true, 4);
                break;
            case 1:
                // Subtracts animStep × frameDelta in 16.16; with frameDelta 6554 (0.1) each frame
                // removes about 21846, so the slide takes three frames.
                anim -= ((animStep ^ Application.frameDelta) & 0x8000000) != 0
                    ? -(int)((long)-animStep * Application.frameDelta >> 16)
                    : (int)((long)animStep * Application.frameDelta >> 16);
                if (anim <= 0) {
                    anim = 0;
                    state = 2;
                }
                // Eased by the square of anim, so the screen slows as it reaches x 0.
                bounds.x = scaleToScreen(anim, true);
                break;
            case 2:
                // Key 65536 asks to leave with action 3; otherwise normal input runs.
                if (Input.pressed(65536)) {
                    showMessage("" + Strings.get(238) + "", 3);
                    closing = true;
                } else {
                    handleInput();
                }
                break;
            case 3:
                anim += ((animStep ^ Application.frameDelta) & 0x8000000) != 0
                    ? -(int)((long)-animStep * Application.frameDelta >> 16)
                    : (int)((long)animStep * Application.frameDelta >> 16);
                if (anim >= 65536) {
                    anim = 65536;
                    state = 5;
                    // Once fully off screen, state 5 waits for the tip popup, whose action 5 calls
                    // leaveShop.
                    openPopup(buildTipText(), true, 5);
                }
                bounds.x = scaleToScreen(anim, false);
                break;
            }
        }
        super.update();
    }

    // --- Input handling ---

    private void handleInput() {
        // Pulse animation
        pulseTimer += ((FixedMath.parse("2.0") ^ Application.frameDelta) & 0x8000000) != 0
            ? -(int)((long)-FixedMath.parse("2.0") * Application.frameDelta >> 16)
            : (int)((long)FixedMath.parse("2.0") * Application.frameDelta >> 16);

        // Wraps so each cycle restarts at the bottom of the triangle wave.
        if (pulseTimer > 65536) {
            pulseTimer = 0;
        }

        // A fixed-point multiply of 255.0 by 2·t, then >>16, gives a whole number: pulseTimer
        // 16384 gives 127, 32768 gives 255, and 49152 gives 127 again.
        if (pulseTimer > 32768) {
            pulse = (((0xff0000 ^ 2 * (65536 - pulseTimer)) & 0x8000000) != 0
                    ? -(int)(-16711680L * (2 * (65536 - pulseTimer)) >> 16)
                    : (int)(16711680L * (2 * (65536 - pulseTimer)) >> 16)) < 0
                ? -(-(((0xff0000 ^ 2 * (65536 - pulseTimer)) & 0x8000000) != 0
                    ? -(int)(-16711680L * (2 * (65536 - pulseTimer)) >> 16)
                    : (int)(16711680L * (2 * (65536 - pulseTimer)) >> 16)) >> 16)
                : (((0xff0000 ^ 2 * (65536 - pulseTimer)) & 0x8000000) != 0
                    ? -(int)(-16711680L * (2 * (65536 - pulseTimer)) >> 16)
                    : (int)(16711680L * (2 * (65536 - pulseTimer)) >> 16)) >> 16;
        } else {
            pulse = (((0xff0000 ^ 2 * pulseTimer) & 0x8000000) != 0
                    ? -(int)(-16711680L * (2 * pulseTimer) >> 16)
                    : (int)(16711680L * (2 * pulseTimer) >> 16)) < 0
                ? -(-(((0xff0000 ^ 2 * pulseTimer) & 0x8000000) != 0
                    ? -(int)(-16711680L * (2 * pulseTimer) >> 16)
                    : (int)(16711680L * (2 * pulseTimer) >> 16)) >> 16)
                : (((0xff0000 ^ 2 * pulseTimer) & 0x8000000) != 0
                    ? -(int)(-16711680L * (2 * pulseTimer) >> 16)
                    : (int)(16711680L * (2 * pulseTimer) >> 16)) >> 16;
        }

        switch (mode) {
        case mainMenu:
            int prevSubMode = subMode;

            if (Input.pressed(2)) {
                subMode = 0;
            }

            // A change of subMode rebuilds the grid; case 2 falls through to the empty default.
            if (subMode != prevSubMode) {
                switch (subMode) {
                case 0:
                    resetSelection();
                    break;
                case 2:
                    clearSelection();
                default:
                    break;
                }
            }

            if (Input.pressed(8)) {
                // Key 8 enters the type picker; the return skips the rest of this frame's
                // handling.
                mode = typePicker;
                return;
            }
            break;

        case typePicker:
            int prevType = selectedType;

            // Keys 2 and 4 step the type within 0..4, and a change relays the grid for the new
            // type.
            if (Input.pressed(2) && selectedType > 0) {
                selectedType--;
            } else if (Input.pressed(4) && selectedType < 4) {
                selectedType++;
            }

            if (selectedType != prevType) {
                refreshSelected();
            }

            // Key 8 opens the item picker on the type's first item, and key 1 returns to the main
            // menu.
            if (Input.pressed(8)) {
                mode = itemPicker;
                selectedItem = 0;
                syncCursor();
                refreshItemInfo();
                return;
            }

            if (Input.pressed(1)) {
                mode = mainMenu;
                return;
            }
            break;

        case itemPicker:
            if (cursorSection == 0) {
                // In row 3 the cursor stays within topStart..topEnd; for count 5 that is columns
                // 1..3.
                if (Input.pressed(2) && cursorColumn > topStart) {
                    cursorColumn--;
                } else if (Input.pressed(4) && cursorColumn < topEnd) {
                    cursorColumn++;
                } else if (Input.pressed(8)) {
                    cursorSection = 1;
                    // Moving down keeps the column if row 4 has a widget there, otherwise it goes
                    // to bottomEnd; from column 3 with count 5, cell (4,4) is empty, so the column
                    // becomes 2.
                    Component cell = grid.cells[4][cursorColumn + 1];
                    if (cell == null) cursorColumn = bottomEnd;
                } else if (Input.pressed(1)) {
                    mode = typePicker;
                    refreshItemInfo();
                }
            } else {
                if (Input.pressed(2) && cursorColumn > bottomStart) {
                    cursorColumn--;
                } else if (Input.pressed(4) && cursorColumn < bottomEnd) {
                    cursorColumn++;
                } else if (Input.pressed(1)) {
                    cursorSection = 0;
                    Component cell = grid.cells[3][cursorColumn + 1];
                    if (cell == null) cursorColumn = topStart - 1;
                }
            }

            // selectedItem is derived from the cursor every frame, but the info label is rebuilt
            // only when it changes.
            int prevItem = selectedItem;
            updateCursorRow();
            if (selectedItem != prevItem) {
                refreshItemInfo();
            }

            // Key 32768 opens item details only in subMode 0.
            if (Input.pressed(32768) && subMode == 0) {
                showItemDetails(selectedType, selectedItem);
            }
            break;

        } // end switch(mode)
    }

    /**
     * Converts cursor position to item index; for count 5, row 3 columns 1..3 give items 0..2 and
     * row 4 columns 1..2 give items 3..4.
     */
    private void updateCursorRow() {
        if (cursorSection == 0) {
            selectedItem = cursorColumn - topStart;
        } else {
            selectedItem = cursorColumn - bottomStart + bottomCount;
        }
    }

    /**
     * The inverse of updateCursorRow; item 3 with count 5 maps to row 4, column 3 - 3 + 1 = 1.
     */
    private void syncCursor() {
        if (selectedItem < bottomCount) {
            cursorColumn = selectedItem + topStart;
            cursorSection = 0;
        } else {
            cursorColumn = selectedItem - bottomCount + bottomStart;
            cursorSection = 1;
        }
    }

    public final void refreshSelected() {
        refreshType(selectedType);
    }

    /**
     * Grid row 5 is empty outside the item picker; in subMode 2 it shows the sell label only for
     * owned items.
     */
    private void refreshItemInfo() {
        if (mode != itemPicker) {
            grid.setCell(5, 0, null, 1, frameStyle);
        } else if (subMode == 0) {
            grid.setCell(5, 0, itemLabels[selectedType][selectedItem], 1, frameStyle);
        } else if (subMode == 2) {
            boolean isOwned = owned[selectedType][selectedItem];
            grid.setCell(5, 0, isOwned ? itemPriceLabels[selectedType][selectedItem] : null, 1, frameStyle);
        }
        apply();
    }

    /**
     * Builds a new label from the current total and puts it in outer cell (1,1), replacing the one
     * from createControls.
     */
    private void refreshMoney() {
        String text = "$" + GameSequence.totalMoney;
        Label lbl = new Label(Fonts.mainFont, text);
        moneyLabel = lbl;
        setCell(1, 1, lbl, 1, frameStyle);
        apply();
    }

    // --- Static utility methods ---

    public static final String typeName(int type) {
        switch (type) {
        case 0:
            return "" + Strings.get(206) + "";
        case 1:
            return "" + Strings.get(207) + "";
        case 2:
            return "" + Strings.get(208) + "";
        case 3:
            return "" + Strings.get(209) + "";
        case 4:
            return "" + Strings.get(210) + "";
        default:
            return "?";
        }
    }

    /**
     * An index past the type's slot count breaks out to "?"; type 4 has only two entries, matching
     * slotCounts.
     */
    public static final String itemName(int type, int index) {
        switch (type) {
        case 0:
            switch (index) {
            case 0: return "" + Strings.get(211) + "";
            case 1: return "" + Strings.get(212) + "";
            case 2: return "" + Strings.get(213) + "";
            case 3: return "" + Strings.get(214) + "";
            case 4: return "" + Strings.get(215) + "";
            }
            break;
        case 1:
            switch (index) {
            case 0: return "" + Strings.get(216) + "";
            case 1: return "" + Strings.get(217) + "";
            case 2: return "" + Strings.get(218) + "";
            case 3: return "" + Strings.get(219) + "";
            case 4: return "" + Strings.get(220) + "";
            }
            break;
        case 2:
            switch (index) {
            case 0: return "" + Strings.get(221) + "";
            case 1: return "" + Strings.get(222) + "";
            case 2: return "" + Strings.get(223) + "";
            case 3: return "" + Strings.get(224) + "";
            case 4: return "" + Strings.get(225) + "";
            }
            break;
        case 3:
            switch (index) {
            case 0: return "" + Strings.get(226) + "";
            case 1: return "" + Strings.get(227) + "";
            case 2: return "" + Strings.get(228) + "";
            case 3: return "" + Strings.get(229) + "";
            case 4: return "" + Strings.get(230) + "";
            }
            break;
        case 4:
            switch (index) {
            case 0: return "" + Strings.get(231) + "";
            case 1: return "" + Strings.get(232) + "";
            }
            break;
        }
        return "?";
    }

    /**
     * Laid out the same way as itemName, using a separate range of Strings.get entries.
     */
    public static final String itemDescription(int type, int index) {
        switch (type) {
        case 0:
            switch (index) {
            case 0: return "" + Strings.get(275) + "";
            case 1: return "" + Strings.get(276) + "";
            case 2: return "" + Strings.get(277) + "";
            case 3: return "" + Strings.get(278) + "";
            case 4: return "" + Strings.get(279) + "";
            }
            break;
        case 1:
            switch (index) {
            case 0: return "" + Strings.get(280) + "";
            case 1: return "" + Strings.get(281) + "";
            case 2: return "" + Strings.get(282) + "";
            case 3: return "" + Strings.get(283) + "";
            case 4: return "" + Strings.get(284) + "";
            }
            break;
        case 2:
            switch (index) {
            case 0: return "" + Strings.get(285) + "";
            case 1: return "" + Strings.get(286) + "";
            case 2: return "" + Strings.get(287) + "";
            case 3: return "" + Strings.get(288) + "";
            case 4: return "" + Strings.get(289) + "";
            }
            break;
        case 3:
            switch (index) {
            case 0: return "" + Strings.get(290) + "";
            case 1: return "" + Strings.get(291) + "";
            case 2: return "" + Strings.get(292) + "";
            case 3: return "" + Strings.get(293) + "";
            case 4: return "" + Strings.get(294) + "";
            }
            break;
        case 4:
            switch (index) {
            case 0: return "" + Strings.get(295) + "";
            case 1: return "" + Strings.get(296) + "";
            }
            break;
        }
        return "?";
    }

    // --- Initialization ---

    private void initPrices() {
        // In every type, prices rise with the slot index.
        prices[0][0] = 166;
        prices[0][1] = 240;
        prices[0][2] = 500;
        prices[0][3] = 830;
        prices[0][4] = 1700;

        prices[1][0] = 48;
        prices[1][1] = 170;
        prices[1][2] = 240;
        prices[1][3] = 610;
        prices[1][4] = 1070;

        prices[2][0] = 40;
        prices[2][1] = 90;
        prices[2][2] = 140;
        prices[2][3] = 270;
        prices[2][4] = 540;

        prices[3][0] = 50;
        prices[3][1] = 110;
        prices[3][2] = 260;
        prices[3][3] = 400;
        prices[3][4] = 700;

        prices[4][0] = 400;
        prices[4][1] = 800;
    }

    /**
     * Integer division truncates: 166 gives 110 and 40 gives 26.
     */
    private int sellPrice(int buyPrice) {
        return buyPrice * 2 / 3;
    }

    private void loadResources() {
        shopResources = new ImageLoader("/shop.is", false);
        shopPanel = shopResources.getSprite("shop-panel");
        typeIcons = shopResources.getSprite("type-icon");
        itemIcons[0] = shopResources.getSprite("rod-icon");
        itemIcons[1] = shopResources.getSprite("reel-icon");
        itemIcons[2] = shopResources.getSprite("line-icon");
        itemIcons[3] = shopResources.getSprite("lure-icon");
        itemIcons[4] = shopResources.getSprite("special-icon");
        // Frame 1 of the panel sprite sets the cell size for all highlights.
        cellWidth = shopPanel.getWidth(1);
        cellHeight = shopPanel.getHeight(1);
    }

    // --- Ownership API ---

    public static final boolean isOwned(int type, int index) {
        // Reads the shared table directly, so an index outside slotCounts throws
        // ArrayIndexOutOfBoundsException, and the table must have been built by a ShopScreen
        // constructor.
        return owned[type][index];
    }

    public static final boolean isLureOwned(int index) {
        return isOwned(3, index);
    }

    public static final boolean isFirstSpecialOwned() {
        return isOwned(4, 0);
    }

    public static final boolean isSecondSpecialOwned() {
        return isOwned(4, 1);
    }

    /**
     * Scans from the highest slot downward and returns the first owned index, or -1 when none is
     * owned; type 4 gives -1 after initOwned.
     */
    public final int lastOwnedIndex(int type) {
        int last = slotCounts[type] - 1;
        while (last >= 0) {
            if (owned[type][last]) return last;
            last--;
        }
        return -1;
    }

    /**
     * Clears every flag, then marks item 0 of types 0..3 as owned; type 4 starts with nothing
     * owned.
     */
    public static final void initOwned() {
        int t = 0;
        while (t < 5) {
            int i = 0;
            while (i < slotCounts[t]) {
                owned[t][i] = false;
                i++;
            }
            t++;
        }
        owned[0][0] = true;
        owned[1][0] = true;
        owned[2][0] = true;
        owned[3][0] = true;
    }

    // --- Item details / dialogs ---

    private void showItemDetails(int type, int index) {
        // Owned items show an info box and unaffordable ones a refusal; otherwise the item is
        // stored as pending and a confirmation with action 1 opens.
        int price = prices[type][index];

        if (owned[type][index]) {
            String msg = "" + itemName(type, index) + "\n\n";
            msg += itemDescription(type, index) + "\n\n";
            msg += "" + Strings.get(241) + "";
            showInfo(msg);
            return;
        }

        // A strict comparison, so a total of exactly 166 can buy a 166 item and drop to 0.
        if (price > GameSequence.totalMoney) {
            showInfo("" + Strings.get(239) + "");
            return;
        }

        pendingType = type;
        pendingItem = index;

        String msg = "" + itemName(type, index) + "\n\n";
        msg += itemDescription(type, index) + "\n\n";
        msg += "" + Strings.get(236) + "";
        showMessage(msg, 1);
    }

    /**
     * Kind 0 waits for confirm (32768) or cancel (65536).
     */
    private void showMessage(String text, int action) {
        openMessageBox(text, 0, action);
    }

    /**
     * Kind 1 closes on 32768 and performs no action.
     */
    private void showInfo(String text) {
        openMessageBox(text, 1, 0);
    }

    /**
     * Replaces any open box, with an 8-pixel margin at each side; layout runs before setText in
     * this sequence.
     */
    private void openMessageBox(String text, int kind, int action) {
        MessageBox mb = new MessageBox();
        messageBox = mb;
        messageBox.textStyle = frameStyle;
        messageBox.bounds.x = 8;
        messageBox.bounds.width = (short)(Display.width - 16);
        messageBox.layout();
        messageBox.setText(Fonts.mainFont, text);
        messageBox.show();
        messageKind = kind;
        messageAction = action;
    }

    public final void updateMessage() {
        if (messageKind == 1) {
            if (Input.pressed(32768)) {
                messageBox = null;
            }
        } else if (messageKind == 0) {
            if (Input.pressed(32768)) {
                messageBox = null;

                // Confirming the leave request clears closing, starts the slide out and saves
                // through GameApp.saveAll.
                if (messageAction == 3) {
                    closing = false;
                    state = 3;
                    GameApp.saveAll();
                    return;
                }

                int type = pendingType;
                int item = pendingItem;
                int price = prices[type][item];

                // A purchase marks the item owned and deducts its full price; slot frames follow
                // on the next paint, because widgetFor reads ownership each time.
                if (messageAction == 1) {
                    owned[type][item] = true;
                    GameSequence.totalMoney -= price;
                    refreshMoney();
                } else if (messageAction == 2) {
                    owned[type][item] = false;
                    // This branch gives back two-thirds of the price and rebuilds the info label
                    // and slot layout, so a hidden " ? " slot can appear.
                    GameSequence.totalMoney += sellPrice(price);
                    refreshMoney();
                    refreshItemInfo();
                    refreshSelected();
                }
            } else if (Input.pressed(65536)) {
                messageBox = null;
                closing = false;
            }
        }
    }

    // --- Popup / Tips system ---

    private void openPopup(String text, boolean animate, int action) {
        popup = new Popup();
        popup.content.textStyle = frameStyle;
        popup.bounds.x = animate ? (short)(Display.width - 1) : (short)0;
        // The popup spans from the scaled y of 180 down to the top of the footer bar.
        popup.bounds.y = (short)Display.scale(180);
        popup.bounds.height = (short)(Display.height - (int)popup.bounds.y - footerHeight);
        popup.content.layout();
        popup.content.setText(Fonts.mainFont, text);
        popup.show();

        // An animated popup starts off the right edge in state 1; otherwise it sits at x 0,
        // already waiting for a key.
        if (animate) {
            popupState = 1;
            popupAnim = 65536;
        } else {
            popupState = 2;
        }
        popupAction = action;
    }

    private String buildEnterText() {
        String text = null;

        // Round 0 shows fixed texts on days up to 2; later the text uses a tip index picked by
        // FishData.pick from 0 to getTipCount() - 1.
        if (GameSequence.round == 0 && GameSequence.day <= 1) {
            text = "" + Strings.get(246) + "";
        } else if (GameSequence.round == 0 && GameSequence.day == 2) {
            text = "" + Strings.get(247) + "";
        } else {
            int count = GameSequence.getTipCount();
            int idx = FishData.pick(0, count - 1);
            text = "" + Strings.get(245) + "\n\n";
            text += GameSequence.getTipText(idx);
        }
        return text;
    }

    private String buildTipText() {
        String text = null;
        text = "" + Strings.get(250) + "\n";
        // Shows the competitor label for tipIndex, then advances tipIndex and wraps at
        // getCompetitorSlots().
        text += GameSequence.getCompetitorLabel(tipIndex);
        text += "\n\n" + Strings.get(363) + "";

        tipIndex++;
        if (tipIndex >= GameSequence.getCompetitorSlots()) {
            tipIndex = 0;
        }
        return text;
    }

    private void updatePopup() {
        switch (popupState) {
        // The same fixed-point step as the screen slide, driving popupAnim toward 0 with the eased
        // x position.
        case 1:
            popupAnim -= ((animStep ^ Application.frameDelta) & 0x8000000) != 0
                ? -(int)((long)-animStep * Application.frameDelta >> 16)
                : (int)((long)animStep * Application.frameDelta >> 16);
            if (popupAnim <= 0) {
                popupAnim = 0;
                popupState = 2;
            }
            popup.bounds.x = scaleToScreen(popupAnim, true);
            break;
        case 2:
            // Waits for key 32768 before sliding out.
            if (Input.pressed(32768)) {
                popupState = 3;
            }
            break;
        case 3:
            popupAnim += ((animStep ^ Application.frameDelta) & 0x8000000) != 0
                ? -(int)((long)-animStep * Application.frameDelta >> 16)
                : (int)((long)animStep * Application.frameDelta >> 16);
            if (popupAnim >= 65536) {
                popupAnim = 65536;
                popupState = 6;
            }
            popup.bounds.x = scaleToScreen(popupAnim, false);
            break;
        // The popup is dropped before dispatch: action 4 starts the screen slide in and refreshes
        // money; action 5 returns to state 0 and leaves the shop.
        case 6:
            popup = null;
            switch (popupAction) {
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

    // --- Utility ---

    private short scaleToScreen(int t, boolean easeOut) {
        // With easing, t 32768 becomes 16384; on a 240-wide display that gives x 60, against 120
        // without easing.
        int eased = easeOut ? (int)((long)t * t >> 16) : t;
        int screenX = eased * Display.width < 0 ? -(-(eased * Display.width) >> 16) : eased * Display.width >> 16;

        // Clamped so t 65536 lands at width - 1 and the screen stays one pixel on-screen, matching
        // the start position set elsewhere.
        if (screenX > Display.width - 1) {
            screenX = Display.width - 1;
        }
        return (short)screenX;
    }

    private void leaveShop() {
        // Resets this screen's selection before the game screen's resources are released and the
        // menu screen is reset.
        reset();

        GameApp.gameScreen.resources.release();

        GameApp.menuScreen.reset();

        ((Fonts)GameApp.gameScreen).switchTo((Input)GameApp.gameScreen.input, (Input)null);
        ((Fonts)GameApp.gameScreen).setScene(GameApp.gameScreen.resources, false);
    }

    /**
     * Restores the type-0 layout, main menu mode, first item and cursor, and clears closing, so
     * the next visit starts fresh.
     */
    public final void reset() {
        resetSelection();
        refreshType(0);
        mode = mainMenu;
        subMode = 0;
        selectedType = 0;
        selectedItem = 0;
        syncCursor();
        refreshItemInfo();
        resetSelection();
        refreshType(0);
        closing = false;
    }
}
