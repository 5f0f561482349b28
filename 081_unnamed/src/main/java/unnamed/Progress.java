/*
 * Runs a shop screen where the player picks mode 0 or mode 2, one of five categories and then a
 * slot, and buys or sells items against Player.money. Prices are held per instance, while
 * ownership sits in static arrays that the isOwned helpers expose. tick drives this flow: a status
 * panel slides in and out, the whole screen slides in, the player gives input, confirms leaving,
 * the screen slides out, and a tip panel ends in exitToMenu. While a message box or panel exists,
 * it takes tick and draws on top in paint. refreshSlots lays the current category's icons into two
 * rows of an inner Grid, and syncSelection and cursorFromSlot map the cursor to a slot index using
 * that same layout.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Uses three rows of its own Grid: row 1 holds the header, money label and footer, and row 2 holds
 * the inner grid with categories, slots and the preview.
 */
public final class Progress extends Grid {
    private ImageBank shopBank;

    private IconStrip panelStrip;

    private IconStrip typeStrip;

    private IconStrip[] itemStrips;

    private Image background;

    private Image billyImage;

    private Button headerButton;

    private Button footerButton;

    private Label titleLabel;

    private Label subtitleLabel;

    private Button ownedButton;

    private Button selectableButton;

    private Button lockedButton;

    private Grid grid;

    private Button[] rowButtons;

    /**
     * Slot count per category, written by the constructor as 5,5,5,5,2 and shared by every
     * instance because it is static; every jagged per-slot array takes its row length from it.
     */
    public static int[] slotCounts = new int[5];

    /**
     * Per category, one icon button per slot, built from that category's item strip with the slot
     * index as frame.
     */
    private Button[][] slotButtons;

    private Label moneyLabel;

    private Label[] categoryLabels;

    /**
     * Per slot, the name followed by the buy price; the preview row shows it in mode 0.
     */
    private Label[][] slotLabels;

    /**
     * Per slot, the name followed by the sellPrice value; the preview row shows it in mode 2 for
     * owned slots.
     */
    private Label[][] slotPriceLabels;

    /**
     * Buy prices, filled by initPrices before any label embeds them.
     */
    private int[][] slotPrices;

    /**
     * Focus level while taking input: 1 chooses the mode, 2 the category, 3 a slot; key 8 goes one
     * level deeper and key 1 goes back.
     */
    private int stage;

    /**
     * Only ever 0 or 2. It also names the row-1 cell (header or footer) that pulses in stage 1,
     * and 2 - mode is the other of the two.
     */
    private int mode;

    private int categoryIndex;

    /**
     * Slot index within the current category, kept in step with cursorRow and side by
     * syncSelection and cursorFromSlot.
     */
    private int selectedSlot;

    /**
     * Cursor position inside the slot row chosen by side, in the same 0..4 range as
     * leftStart..rightEnd; the grid cell it marks is cursorRow + 1.
     */
    private int cursorRow;

    /**
     * 0 for grid row 3, which holds the first rightCount slots, and 1 for grid row 4, which holds
     * the rest.
     */
    private int side;

    /**
     * Brightness from 0 to 255 computed by updateSelection and turned into the highlight grey by
     * paint.
     */
    private int pulse;

    /**
     * 16.16 position in the pulse cycle, reset to 0 once it passes 65536.
     */
    private int phase;

    /**
     * For n slots, rightCount = n - n/2 go into grid row 3 and leftCount = n/2 go into row 4;
     * refreshSlots recomputes both.
     */
    private int rightCount;

    private int leftCount;

    /**
     * leftStart..leftEnd is the position range used in row 3 and rightStart..rightEnd the range
     * used in row 4, each centred within five positions.
     */
    private int leftStart;

    private int rightStart;

    private int leftEnd;

    private int rightEnd;

    /**
     * Size of panel frame 1, which the frame-drawing drawCell uses so every highlight box has the
     * same size whatever the icon size.
     */
    private int cellWidth;

    private int cellHeight;

    /**
     * Ownership flags per category and slot. They are static so the isOwned helpers need no
     * instance; each constructor call reallocates and resets them, so building a new Progress
     * wipes earlier ownership.
     */
    public static boolean[][] owned = new boolean[5][];

    private MessageBox messageBox;

    /**
     * Slot waiting for confirmation, stored before a buy or sell message opens and read by
     * updateMessage on confirm.
     */
    private int pendingCategory;

    private int pendingSlot;

    /**
     * What confirming a kind-0 message does: 1 buys, 2 sells, 3 leaves the shop.
     */
    private int messageAction;

    /**
     * 0 for a confirm/cancel message, 1 for a notice that key 32768 only dismisses; it also
     * selects the soft-key labels painted beneath the box.
     */
    private int messageKind;

    /**
     * Set while the leave confirmation is up; paint then skips the grid, the frames and the
     * highlights.
     */
    private boolean hideHud;

    /**
     * While non-null, this panel takes tick ahead of the state machine and is painted instead of
     * the soft-key bar.
     */
    public PanelHost panelHost;

    /**
     * 16.16 slide fraction of panelHost: 65536 is off the right edge and 0 is in place.
     */
    private int panelOffset;

    /**
     * 1 sliding in, 2 waiting for key 32768, 3 sliding out, 6 finished.
     */
    private int panelState;

    /**
     * Step taken once the panel closes: 4 starts the screen slide-in, 5 returns to the menu.
     */
    private int panelAction;

    /**
     * Screen flow: 0 opens the status panel, 4 waits on it, 1 slides in, 2 takes input, 3 slides
     * out, 5 waits on the tip panel.
     */
    private int state;

    /**
     * 16.16 slide fraction of the whole screen, 65536 fully right and 0 in place; scaleToWidth
     * maps it to bounds.x.
     */
    private int slideOffset;

    /**
     * Amount both offsets change per unit of frame time, equal to the 16.16 reciprocal of
     * SLIDE_TIME.
     */
    private int slideStep;

    private static final int SLIDE_TIME=Fixed.parse("0.3");

    /**
     * Style value passed to every place call and to message and panel boxes.
     */
    private static int style=3;

    /**
     * Index of the player that buildTipText names next; it wraps to 0 at Player.getPlayerCount().
     */
    public int tipIndex;
    /**
     * Sets slotCounts first, because the loop sizes every per-slot array from it. Prices and
     * ownership are then filled before buildLayout creates labels and slot rows that read them.
     */
    public Progress(){
        super(3, "ShopScreen");
        itemStrips=new IconStrip[5];
        grid=new Grid(6);
        rowButtons=new Button[5];
        new Grid(5);
        slotButtons=new Button[5][];
        categoryLabels=new Label[5];
        slotLabels=new Label[5][];
        slotPriceLabels=new Label[5][];
        slotPrices=new int[5][];
        pulse=0;
        phase=0;
        cellHeight=1;
        cellWidth=1;
        messageBox=null;
        hideHud=false;
        panelHost=null;
        state=0;
        tipIndex=0;
        slotCounts[0]=5;
        slotCounts[1]=5;
        slotCounts[2]=5;
        slotCounts[3]=5;
        slotCounts[4]=2;
        int i=0;
        while(i<5){
            int j=slotCounts[i];
            slotButtons[i]=new Button[j];
            slotLabels[i]=new Label[j];
            slotPriceLabels[i]=new Label[j];
            slotPrices[i]=new int[j];
            owned[i]=new boolean[j];
            i++;
        }
        // Prices must exist before createWidgets puts them into labels, and owned must be reset
        // before refreshSlots reads it.
        initPrices();
        initOwned();
        buildLayout();
    }

    /**
     * Loads the image bank and the two backdrops before super.show, then runs the same redirect
     * check that tick repeats each frame.
     */
    public final void show(){
        shopBank.load();
        background=ImageBank.loadImage("/shop.png");
        billyImage=ImageBank.loadImage("/billy-bob.png");
        super.show();
        navigateIfNeeded();
    }

    /**
     * Releases what show loaded, so show must run again before the next paint.
     */
    public final void hide(){
        background=null;
        billyImage=null;
        shopBank.unload();
    }

    /**
     * Runs on show and on every tick. While Game.active is set and the display is not paused, any
     * screen id other than 7 calls Navigator.navigate towards 7, so the check fires again on each
     * frame until the id reads 7.
     */
    public final void navigateIfNeeded(){
        int i=0;
        if(Game.active){
            if(!Display.paused){
                if(Navigator.screenId!=7){
                    Navigator.navigate(0, 7, true, 0);
                    return;
                }
            }
        }
    }

    /**
     * Order matters here: loadAssets fills the strips and cell size that createWidgets and
     * drawCell use, rows are defined before anything is placed in them, and resetSelection mounts
     * the inner grid before refreshSlots fills it.
     */
    private void buildLayout(){
        loadAssets();
        createWidgets();
        defineRow(0, 0, 0);
        defineRow(1, 3, -1);
        defineRow(2, 1, 1);
        place(1, 0, headerButton, 1, style);
        place(1, 1, moneyLabel, 1, style);
        place(1, 2, footerButton, 1, style);
        relayout();
        // Inner grid rows: 0 holds the five category buttons, 2 the category name, 3 and 4 the
        // slot icons in cells 1..5 after a spacer cell 0, and 5 the price preview.
        grid.defineRow(0, 5, 3);
        grid.defineRow(1, 1, 6);
        grid.defineRow(2, 1, 1);
        grid.defineRow(3, 6, 3);
        grid.defineRow(4, 6, 3);
        grid.defineRow(5, 1, 1);
        int i=0;
        while(i<5){
            grid.place(0, i, rowButtons[i], 1, style);
            i++;
        }
        resetSelection();
        refreshSlots(0);
        stage=1;
        mode=0;
        categoryIndex=0;
        selectedSlot=0;
        // With selectedSlot 0 this puts the cursor at leftStart on side 0.
        cursorFromSlot();
        refreshPreview();
        state=0;
        // 65536 is 1.0 in 16.16, so both slides start fully to the right, and bounds.x matches so
        // the first frame is drawn off-screen.
        slideOffset=65536;
        panelOffset=65536;
        // 2^32 divided by a 16.16 value gives its 16.16 reciprocal; with 0.3 held as about 19660,
        // the step is about 218450 (about 3.33), so a full slide takes SLIDE_TIME units of frame
        // time.
        slideStep=(int)(4294967296L/SLIDE_TIME);
        bounds.x=(short)(Display.width-1);
    }

    /**
     * Needs the strips from loadAssets and the prices from initPrices. The CompetitorPanel frame
     * index sets the look: 0 for header and footer, 1 for selectableButton, 2 and 3 for the other
     * slot backgrounds.
     */
    public final void createWidgets(){
        Font font=ScreenManager.bodyFont;
        moneyLabel=new Label(font, new StringBuffer().append("$").append(Player.money).toString());
        titleLabel=new Label(font, new StringBuffer().append("").append(Text.get(225)).append("").toString());
        subtitleLabel=new Label(font, new StringBuffer().append("").append(Text.get(226)).append("").toString());
        headerButton=new CompetitorPanel(panelStrip, 0);
        footerButton=new CompetitorPanel(panelStrip, 0);
        ownedButton=new CompetitorPanel(panelStrip, 2);
        selectableButton=new CompetitorPanel(panelStrip, 1);
        lockedButton=new CompetitorPanel(panelStrip, 3);
        int i=0;
        while(i<5){
            int j=slotCounts[i];
            rowButtons[i]=new CompetitorPanel(typeStrip, i);
            categoryLabels[i]=new Label(font, categoryName(i));
            int k=0;
            while(k<j){
                slotButtons[i][k]=new CompetitorPanel(itemStrips[i], k);
                // A price of 83 gives the name followed by "  $83", and the matching sell label
                // shows $55.
                slotLabels[i][k]=new Label(font, new StringBuffer().append(slotName(i, k)).append("  $").append(slotPrices[i][k]).toString());
                slotPriceLabels[i][k]=new Label(font, new StringBuffer().append(slotName(i, k)).append("  $").append(sellPrice(slotPrices[i][k])).toString());
                k++;
            }
            i++;
        }
    }

    /**
     * Mounts the inner grid in row 2 and shows category 0. refreshSlots reads mode, so mode must
     * already hold its new value when this runs.
     */
    private void resetSelection(){
        place(2, 0, grid, 1, 1);
        refreshSlots(0);
        categoryIndex=0;
        relayout();
    }

    /**
     * Runs the same steps as resetSelection; updateSelection calls it when mode switches to 2.
     */
    private void reselect(){
        place(2, 0, grid, 1, 1);
        refreshSlots(0);
        categoryIndex=0;
        relayout();
    }

    /**
     * Splits the category's n slots over grid rows 3 and 4 and centres each run within five
     * positions. For n = 5: leftCount 2, rightCount 3, leftStart 1, leftEnd 3, rightStart 1,
     * rightEnd 2, so row 3 uses cells 2..4 for slots 0..2 and row 4 uses cells 2..3 for slots
     * 3..4. For n = 2, both rows use position 2 only.
     */
    private void refreshSlots(int categoryIdx){
        Button[] buttons=slotButtons[categoryIdx];
        int total=slotCounts[categoryIdx];
        leftCount=total>>1;
        rightCount=total-leftCount;
        // Subtraction binds tighter than the shift, so this is (5 - rightCount) >> 1.
        leftStart=5-rightCount>>1;
        leftEnd=leftStart+rightCount-1;
        rightStart=5-leftCount>>1;
        rightEnd=rightStart+leftCount-1;
        // slotCounter walks slot indices across both loops in the same order as the button
        // indices, so each owned lookup matches the widget placed.
        int slotCounter=0;
        int i=0;
        while(i<5){
            if(i>=leftStart){
                if(i<=leftEnd){
                    boolean visible=true;
                    // In mode 2 an unowned slot gets a new " ? " label in place of its icon.
                    if(mode==2){
                        if(!owned[categoryIdx][slotCounter]){
                            visible=false;
                        }
                    }
                    Button widget;
                    if(visible){
                        widget=buttons[i-leftStart];
                    }else{
                        Label placeholder=new Label(ScreenManager.bodyFont, " ? ");
                        widget=placeholder;
                    }
                    grid.place(3, i+1, widget, 1, style);
                    slotCounter++;
                    i++;
                    continue;
                }
            }
            // Positions outside the run are cleared, so icons from the previous category do not
            // remain.
            grid.place(3, i+1, null, 1, style);
            i++;
        }
        grid.place(3, 0, null, 0, 0);
        i=0;
        while(i<5){
            if(i>=rightStart){
                if(i<=rightEnd){
                    boolean visible=true;
                    if(mode==2){
                        if(!owned[categoryIdx][slotCounter]){
                            visible=false;
                        }
                    }
                    Button widget;
                    if(visible){
                        widget=buttons[rightCount+i-rightStart];
                    }else{
                        Label placeholder=new Label(ScreenManager.bodyFont, " ? ");
                        widget=placeholder;
                    }
                    grid.place(4, i+1, widget, 4, style);
                    slotCounter++;
                    i++;
                    continue;
                }
            }
            grid.place(4, i+1, null, 4, style);
            i++;
        }
        // Row 4's end cells get different place settings depending on whether the halves are
        // equal; with the current counts they are unequal in categories 0..3 and equal in category
        // 4.
        if(rightCount!=leftCount){
            grid.place(4, 0, null, 1, style);
            grid.place(4, 5, null, 3, style);
        }else{
            grid.place(4, 0, null, 0, 0);
        }
        // The category name goes in row 2, and relayout then recomputes the cell bounds that paint
        // and drawCell read.
        grid.place(2, 0, categoryLabels[categoryIdx], 1, style);
        relayout();
    }

    /**
     * Draws the backdrop first. In states 1..3, unless hideHud is set, it then draws a panel frame
     * behind every category and slot, the widgets through super.paint, the title labels and, in
     * state 2, the highlights. The message box, panel or soft-key bar comes last so it sits on
     * top.
     */
    public final void paint(Graphics g) {
        boolean interactive = (state == 2 || state == 1 || state == 3);
        if (hideHud) {
            interactive = false;
        }

        g.drawImage(background, 0, 0, 20);

        if (interactive) {
            for (int i = 0; i < 5; i++) {
                drawCell(g, grid, 0, i, false, selectableButton);
            }

            // scanIdx runs 0..n-1 across both rows in the order refreshSlots used, so each slot
            // gets the frame that slotButton picks for it.
            int cat = categoryIndex;
            int scanIdx = 0;
            for (int r = leftStart; r <= leftEnd; r++) {
                Button b = slotButton(cat, scanIdx);
                drawCell(g, grid, 3, r + 1, false, b);
                scanIdx++;
            }
            for (int r = rightStart; r <= rightEnd; r++) {
                Button b = slotButton(cat, scanIdx);
                drawCell(g, grid, 4, r + 1, false, b);
                scanIdx++;
            }

            super.paint(g);

            drawCell(g, this, 1, 0, true, titleLabel);
            drawCell(g, this, 1, 2, true, subtitleLabel);

            if (state == 2) {
                // Maps pulse 0..255 to a grey level 128..255; pulse 127 gives 191, which is
                // 0xBFBFBF.
                int pk = 128 + (pulse >> 1);
                int pulseColor = pk | pk << 8 | pk << 16;
                switch (stage) {
                    // Choosing the mode: every category except the current one gets a filled frame
                    // in colour 0, and the mode cell pulses.
                    case 1:
                        for (int i = 0; i < 5; i++) {
                            if (i != categoryIndex) {
                                drawCell(g, grid, 0, i, false, 0, true);
                            }
                        }
                        drawCell(g, this, 1, mode, true, pulseColor, false);
                        break;
                    // Choosing the category: the mode not chosen (2 - mode) is filled and the
                    // category cell pulses.
                    case 2:
                        drawCell(g, this, 1, 2 - mode, true, 0, true);
                        drawCell(g, grid, 0, categoryIndex, false, pulseColor, false);
                        break;
                    case 3:
                        drawCell(g, this, 1, 2 - mode, true, 0, true);
                        for (int i = 0; i < 5; i++) {
                            if (i != categoryIndex) {
                                drawCell(g, grid, 0, i, false, 0, true);
                            }
                        }
                        // side + 3 turns side 0 or 1 into grid row 3 or 4, and cursorRow + 1 skips
                        // the spacer cell.
                        drawCell(g, grid, side + 3, cursorRow + 1, false, pulseColor, false);
                        break;
                }
            }
        }

        g.drawImage(billyImage, Display.xAt(50), Display.yAt(70), 20);

        short barH = Game.hud.heightOf(0);
        int barY = Display.height - barH;

        if (messageBox != null) {
            // Black box with a white outline, 8 px larger than the text on each side; when it
            // would reach the screen width it is pinned to x 0 and width - 1.
            Rect bounds = messageBox.textBounds;
            g.setColor(0);
            int rx = bounds.x - 8;
            int ry = bounds.y - 8;
            int rw = bounds.width + 16;
            int rh = bounds.height + 16;
            if (rw >= Display.width) {
                rx = 0;
                rw = Display.width - 1;
            }
            g.fillRect(rx, ry, rw, rh);
            g.setColor(16777215);
            g.drawRect(rx, ry, rw, rh);
            messageBox.paint(g);

            // Confirm messages show two soft-key labels, while notices show one.
            if (messageKind == 0) {
                ((ScreenManager) Game.screens).drawTextWithIcon(g, 0, new StringBuffer().append("").append(Text.get(95)).append("").toString(), barY, barH, 0, 0);
                ((ScreenManager) Game.screens).drawTextWithIcon(g, 1, new StringBuffer().append("").append(Text.get(96)).append("").toString(), barY, barH, 0, 1);
            } else if (messageKind == 1) {
                ((ScreenManager) Game.screens).drawTextWithIcon(g, 0, new StringBuffer().append("").append(Text.get(91)).append("").toString(), barY, barH, 0, 0);
            }
        } else if (panelHost != null) {
            panelHost.paint(g);
            if (panelState == 2) {
                ((ScreenManager) Game.screens).drawTextWithIcon(g, 0, new StringBuffer().append("").append(Text.get(91)).append("").toString(), barY, barH, 0, 0);
                // scroll hint when the text is taller than the panel
                if (panelHost.box.textBounds.height > panelHost.bounds.height) {
                    Game.hud.drawIcon(g, 3, (Display.width - Game.hud.widthOf(3)) / 2, barY);
                }
            }
        } else {
            ((ScreenManager) Game.screens).drawTextWithIcon(g, 1, new StringBuffer().append("").append(Text.get(98)).append("").toString(), barY, barH, 0, 2);
            // During slot selection, the second label depends on the mode.
            if (stage == 3) {
                if (mode == 0) {
                    ((ScreenManager) Game.screens).drawTextWithIcon(g, 0, new StringBuffer().append("").append(Text.get(99)).append("").toString(), barY, barH, 0, 3);
                } else {
                    ((ScreenManager) Game.screens).drawTextWithIcon(g, 0, new StringBuffer().append("").append(Text.get(100)).append("").toString(), barY, barH, 0, 3);
                }
            }
            // The subtraction binds before >> 1, so icon 4 is centred on the bar.
            IconStrip hudStrip = Game.hud;
            hudStrip.drawIcon(g, 4, Display.width - hudStrip.widthOf(4) >> 1, barY);
        }
    }

    /**
     * Draws a highlight around a cell. For inner-grid cells (absolute false), the box is resized
     * to cellWidth x cellHeight, centred on the cell and shifted by the inner grid origin: a 20 px
     * cell with cellWidth 30 starts 5 px further left and is 29 wide. The screen's bounds.x is not
     * added, and paint calls this only in state 2, after the slide has set bounds.x to 0.
     */
    private void drawCell(Graphics g, Grid targetGrid, int col, int row, boolean absolute, int color, boolean filled) {
        Button cell = targetGrid.cells[col][row];
        if (cell == null) {
            return;
        }

        int x = cell.bounds.x;
        int w = cell.bounds.width;
        int y = cell.bounds.y;
        int h = cell.bounds.height;

        if (!absolute) {
            x -= cellWidth - w >> 1;
            w = cellWidth - 1;
            y -= cellHeight - h >> 1;
            h = cellHeight - 1;
        }
        if (!absolute) {
            Rect gridBounds = grid.bounds;
            x += gridBounds.x;
            y += gridBounds.y;
        }
        if (filled) {
            Draw.drawFrame(g, color, x, y, w, h);
            // Sets a clip covering twice the screen size and clears the flag, so the reset happens
            // once for each time the flag is set.
            if (IconStrip.dirty) {
                g.setClip(0, 0, Display.width * 2, Display.height * 2);
                IconStrip.dirty = false;
            }
        } else {
            // Outline mode: three nested rectangles inset by 1, 2 and 3 px form a 3 px border in
            // the given colour.
            g.setColor(color);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
            g.drawRect(x + 2, y + 2, w - 4, h - 4);
            g.drawRect(x + 3, y + 3, w - 6, h - 6);
        }
    }

    /**
     * Centres a widget on a cell by overwriting the widget's own bounds and then paints it, which
     * lets one Button instance be drawn on many cells in a single frame. Its position is the cell
     * position, plus the inner grid origin unless screenCoords is set, plus this screen's slide
     * position; a 40 px cell with a 30 px widget gives dx 5.
     */
    private void drawCell(Graphics g, Grid targetGrid, int col, int row, boolean screenCoords, Button overlay) {
        Button cell = targetGrid.cells[col][row];
        if (cell == null) {
            return;
        }

        int dx = cell.bounds.width - overlay.bounds.width >> 1;
        int dy = cell.bounds.height - overlay.bounds.height >> 1;

        overlay.bounds.x = (short) (cell.bounds.x + (short) dx);
        overlay.bounds.y = (short) (cell.bounds.y + (short) dy);

        if (!screenCoords) {
            Rect gridBounds = grid.bounds;
            overlay.bounds.x += gridBounds.x;
            overlay.bounds.y += gridBounds.y;
        }
        overlay.bounds.x += bounds.x;
        overlay.bounds.y += bounds.y;
        overlay.paint(g);
    }
    /**
     * Picks the background frame for a slot. Owned slots get selectableButton; an unowned slot
     * gets lockedButton only outside mode 2 when its price exceeds Player.money, and ownedButton
     * otherwise. With $100 in mode 0, a 120 item is locked and an 85 item is not.
     */
    public final Button slotButton(int categoryIdx, int slotIdx){
        Button button;
        if(owned[categoryIdx][slotIdx]){
            button=selectableButton;
        }else if(mode==2){
            button=ownedButton;
        }else if(slotPrices[categoryIdx][slotIdx]>Player.money){
            button=lockedButton;
        }else{
            button=ownedButton;
        }
        return button;
    }

    /**
     * A message box takes the input first, then a panel; only with neither does the state machine
     * run. States 4 and 5 have no case, because the panel opened on entering them blocks this
     * switch until it closes and updatePanel sets the next state.
     */
    public final void tick() {
        navigateIfNeeded();

        if (messageBox != null) {
            updateMessage();
        } else if (panelHost != null) {
            updatePanel();
        } else {
            switch (state) {
                case 0:
                    // The status panel opens first, and its action 4 moves the screen to state 1
                    // when it closes.
                    state = 4;
                    bounds.x = (short) (Display.width - 1);
                    openPanel(buildStatusText(), true, 4);
                    break;
                case 1:
                    // 16.16 fixed-point step scaled by the frame time
                    slideOffset -= ((slideStep ^ Application.frameTime) & 0x8000000) != 0 ? -(int) ((long) -slideStep * Application.frameTime >> 16)
                            : (int) ((long) slideStep * Application.frameTime >> 16);
                    // The offset is clamped before switching to input, so bounds.x lands exactly
                    // on 0.
                    if (slideOffset <= 0) {
                        slideOffset = 0;
                        state = 2;
                    }
                    bounds.x = scaleToWidth(slideOffset, true);
                    break;
                case 2:
                    // Key 65536 asks to leave, and hideHud hides the grid behind the confirm
                    // message.
                    if (Screen.keyPressed(65536)) {
                        showMessage(new StringBuffer().append("").append(Text.get(230)).append("").toString(), 3);
                        hideHud = true;
                    } else {
                        updateSelection();
                    }
                    break;
                case 3:
                    slideOffset += ((slideStep ^ Application.frameTime) & 0x8000000) != 0 ? -(int) ((long) -slideStep * Application.frameTime >> 16)
                            : (int) ((long) slideStep * Application.frameTime >> 16);
                    // Once the screen is fully off, the tip panel opens with action 5, which leads
                    // to exitToMenu when it closes.
                    if (slideOffset >= 65536) {
                        slideOffset = 65536;
                        state = 5;
                        openPanel(buildTipText(), true, 5);
                    }
                    bounds.x = scaleToWidth(slideOffset, false);
                    break;
            }
        }
        super.tick();
    }

    /**
     * Advances the pulse, then handles keys for the current stage. phase rises by 2.0 per unit of
     * frame time and wraps, and pulse forms a triangle over it: 2*phase (or 2*(65536 - phase) past
     * the midpoint) is a 0..1 fraction, which times 0xff0000 shifted by 16 gives 0..255. Phase
     * 16384 gives fraction 32768, value 8355840 and pulse 127, while phase 32768 gives 255.
     */
    private void updateSelection() {
        phase += ((Fixed.parse("2.0") ^ Application.frameTime) & 0x8000000) != 0 ? -(int) ((long) -Fixed.parse("2.0") * Application.frameTime >> 16)
                : (int) ((long) Fixed.parse("2.0") * Application.frameTime >> 16);
        if (phase > 65536) {
            phase = 0;
        }
        if (phase > 32768) {
            int value = ((0xff0000 ^ 2 * (65536 - phase)) & 0x8000000) != 0 ? -(int) (-16711680L * (2 * (65536 - phase)) >> 16)
                    : (int) (16711680L * (2 * (65536 - phase)) >> 16);
            if (value < 0) {
                pulse = -(-value >> 16);
            } else {
                pulse = value >> 16;
            }
        } else {
            int value = ((0xff0000 ^ 2 * phase) & 0x8000000) != 0 ? -(int) (-16711680L * (2 * phase) >> 16)
                    : (int) (16711680L * (2 * phase) >> 16);
            if (value < 0) {
                pulse = -(-value >> 16);
            } else {
                pulse = value >> 16;
            }
        }

        int prevMode;
        switch (stage) {
            case 1:
                prevMode = mode;
                if (Screen.keyPressed(2)) {
                    mode = 0;
                } else if (Screen.keyPressed(4)) {
                    mode = 2;
                }
                // mode was set above, so the rebuilt slot rows already follow the new mode; both
                // calls also return to category 0.
                if (mode != prevMode) {
                    switch (mode) {
                        case 0:
                            resetSelection();
                            break;
                        case 2:
                            reselect();
                            break;
                    }
                }
                if (Screen.keyPressed(8)) {
                    stage = 2;
                }
                break;
            case 2:
                prevMode = categoryIndex;
                if (Screen.keyPressed(2) && categoryIndex > 0) {
                    categoryIndex--;
                } else if (Screen.keyPressed(4) && categoryIndex < 4) {
                    categoryIndex++;
                }
                // The slot rows are rebuilt only when the category actually changed.
                if (categoryIndex != prevMode) {
                    refreshCategory();
                }
                // stage must be 3 before refreshPreview runs, because it clears the preview in any
                // other stage.
                if (Screen.keyPressed(8)) {
                    stage = 3;
                    selectedSlot = 0;
                    cursorFromSlot();
                    refreshPreview();
                } else if (Screen.keyPressed(1)) {
                    stage = 1;
                }
                break;
            case 3:
                if (side == 0) {
                    if (Screen.keyPressed(2) && cursorRow > leftStart) {
                        cursorRow--;
                    } else if (Screen.keyPressed(4) && cursorRow < leftEnd) {
                        cursorRow++;
                    } else if (Screen.keyPressed(8)) {
                        // Row 4 can be shorter, so landing on an empty cell moves the cursor to
                        // rightEnd; for 5 slots, cursorRow 3 in row 3 becomes 2.
                        side = 1;
                        if (grid.cells[4][cursorRow + 1] == null) {
                            cursorRow = rightEnd;
                        }
                    } else if (Screen.keyPressed(1)) {
                        stage = 2;
                        refreshPreview();
                    }
                } else if (Screen.keyPressed(2) && cursorRow > rightStart) {
                    cursorRow--;
                } else if (Screen.keyPressed(4) && cursorRow < rightEnd) {
                    cursorRow++;
                } else if (Screen.keyPressed(1)) {
                    side = 0;
                    if (grid.cells[3][cursorRow + 1] == null) {
                        cursorRow = leftStart - 1;
                    }
                }

                // Works out the slot from the cursor and side, and rebuilds the preview only when
                // the slot changed.
                prevMode = selectedSlot;
                syncSelection();
                if (selectedSlot != prevMode) {
                    refreshPreview();
                }

                // Key 32768 acts on the slot: information or buying in mode 0, selling in mode 2.
                if (Screen.keyPressed(32768)) {
                    if (mode == 0) {
                        showItemInfo(categoryIndex, selectedSlot);
                    } else if (mode == 2) {
                        offerSell(categoryIndex, selectedSlot);
                    }
                }
                break;
        }
    }
    /**
     * Inverse of cursorFromSlot: row-3 positions give slots 0..rightCount-1, and row-4 positions
     * follow after them. For 5 slots, side 1 with cursorRow 2 gives 2 - 1 + 3 = 4.
     */
    private void syncSelection() {
        if (side == 0) {
            selectedSlot = cursorRow - leftStart;
        } else {
            selectedSlot = cursorRow - rightStart + rightCount;
        }
    }

    /**
     * Slots below rightCount live in row 3 and the rest in row 4; slot 3 of 5 gives side 1 and
     * cursorRow 3 - 3 + 1 = 1.
     */
    private void cursorFromSlot() {
        if (selectedSlot < rightCount) {
            cursorRow = selectedSlot + leftStart;
            side = 0;
        } else {
            cursorRow = selectedSlot - rightCount + rightStart;
            side = 1;
        }
    }

    private void refreshCategory() {
        refreshSlots(categoryIndex);
    }

    /**
     * Row 5 shows the buy label in mode 0 and the sell label for an owned slot in mode 2. It is
     * empty outside stage 3 and for an unowned slot in mode 2.
     */
    private void refreshPreview() {
        if (stage != 3) {
            grid.place(5, 0, null, 1, style);
        } else if (mode == 0) {
            grid.place(5, 0, slotLabels[categoryIndex][selectedSlot], 1, style);
        } else if (mode == 2) {
            boolean own = owned[categoryIndex][selectedSlot];
            if (!own) {
                grid.place(5, 0, null, 1, style);
            } else {
                grid.place(5, 0, slotPriceLabels[categoryIndex][selectedSlot], 1, style);
            }
        }
        relayout();
    }

    /**
     * The label is rebuilt rather than updated, so any money change needs this call to show.
     */
    private void refreshMoney() {
        moneyLabel = new Label(ScreenManager.bodyFont, new StringBuffer().append("$").append(Player.money).toString());
        place(1, 1, moneyLabel, 1, style);
        relayout();
    }

    /**
     * Uses text ids 198..202 for categories 0..4 and returns "?" for any other index.
     */
    public static final String categoryName(int categoryIndex) {
        String name;
        switch (categoryIndex) {
            case 0:
                name = new StringBuffer().append("").append(Text.get(198)).append("").toString();
                break;
            case 1:
                name = new StringBuffer().append("").append(Text.get(199)).append("").toString();
                break;
            case 2:
                name = new StringBuffer().append("").append(Text.get(200)).append("").toString();
                break;
            case 3:
                name = new StringBuffer().append("").append(Text.get(201)).append("").toString();
                break;
            case 4:
                name = new StringBuffer().append("").append(Text.get(202)).append("").toString();
                break;
            default:
                name = "?";
                break;
        }
        return name;
    }

    /**
     * The text id is 203 + 5 * category + slot, so category 2 slot 1 is 214. Category 4 has only
     * ids 223 and 224, and any other index returns "?".
     */
    public static final String slotName(int categoryIndex, int slotIdx) {
        String name;
        switch (categoryIndex) {
            case 0:
                switch (slotIdx) {
                    case 0:
                        name = new StringBuffer().append("").append(Text.get(203)).append("").toString();
                        break;
                    case 1:
                        name = new StringBuffer().append("").append(Text.get(204)).append("").toString();
                        break;
                    case 2:
                        name = new StringBuffer().append("").append(Text.get(205)).append("").toString();
                        break;
                    case 3:
                        name = new StringBuffer().append("").append(Text.get(206)).append("").toString();
                        break;
                    case 4:
                        name = new StringBuffer().append("").append(Text.get(207)).append("").toString();
                        break;
                    default:
                        name = "?";
                        break;
                }
                break;
            case 1:
                switch (slotIdx) {
                    case 0:
                        name = new StringBuffer().append("").append(Text.get(208)).append("").toString();
                        break;
                    case 1:
                        name = new StringBuffer().append("").append(Text.get(209)).append("").toString();
                        break;
                    case 2:
                        name = new StringBuffer().append("").append(Text.get(210)).append("").toString();
                        break;
                    case 3:
                        name = new StringBuffer().append("").append(Text.get(211)).append("").toString();
                        break;
                    case 4:
                        name = new StringBuffer().append("").append(Text.get(212)).append("").toString();
                        break;
                    default:
                        name = "?";
                        break;
                }
                break;
            case 2:
                switch (slotIdx) {
                    case 0:
                        name = new StringBuffer().append("").append(Text.get(213)).append("").toString();
                        break;
                    case 1:
                        name = new StringBuffer().append("").append(Text.get(214)).append("").toString();
                        break;
                    case 2:
                        name = new StringBuffer().append("").append(Text.get(215)).append("").toString();
                        break;
                    case 3:
                        name = new StringBuffer().append("").append(Text.get(216)).append("").toString();
                        break;
                    case 4:
                        name = new StringBuffer().append("").append(Text.get(217)).append("").toString();
                        break;
                    default:
                        name = "?";
                        break;
                }
                break;
            case 3:
                switch (slotIdx) {
                    case 0:
                        name = new StringBuffer().append("").append(Text.get(218)).append("").toString();
                        break;
                    case 1:
                        name = new StringBuffer().append("").append(Text.get(219)).append("").toString();
                        break;
                    case 2:
                        name = new StringBuffer().append("").append(Text.get(220)).append("").toString();
                        break;
                    case 3:
                        name = new StringBuffer().append("").append(Text.get(221)).append("").toString();
                        break;
                    case 4:
                        name = new StringBuffer().append("").append(Text.get(222)).append("").toString();
                        break;
                    default:
                        name = "?";
                        break;
                }
                break;
            case 4:
                switch (slotIdx) {
                    case 0:
                        name = new StringBuffer().append("").append(Text.get(223)).append("").toString();
                        break;
                    case 1:
                        name = new StringBuffer().append("").append(Text.get(224)).append("").toString();
                        break;
                    default:
                        name = "?";
                        break;
                }
                break;
            default:
                name = "?";
                break;
        }
        return name;
    }

    /**
     * Uses the same layout starting at 267: 267 + 5 * category + slot, so category 1 slot 3 is
     * 275; "?" is returned outside the known slots.
     */
    public static final String slotDescription(int categoryIndex, int slotIdx) {
        String desc;
        switch (categoryIndex) {
            case 0:
                switch (slotIdx) {
                    case 0:
                        desc = new StringBuffer().append("").append(Text.get(267)).append("").toString();
                        break;
                    case 1:
                        desc = new StringBuffer().append("").append(Text.get(268)).append("").toString();
                        break;
                    case 2:
                        desc = new StringBuffer().append("").append(Text.get(269)).append("").toString();
                        break;
                    case 3:
                        desc = new StringBuffer().append("").append(Text.get(270)).append("").toString();
                        break;
                    case 4:
                        desc = new StringBuffer().append("").append(Text.get(271)).append("").toString();
                        break;
                    default:
                        desc = "?";
                        break;
                }
                break;
            case 1:
                switch (slotIdx) {
                    case 0:
                        desc = new StringBuffer().append("").append(Text.get(272)).append("").toString();
                        break;
                    case 1:
                        desc = new StringBuffer().append("").append(Text.get(273)).append("").toString();
                        break;
                    case 2:
                        desc = new StringBuffer().append("").append(Text.get(274)).append("").toString();
                        break;
                    case 3:
                        desc = new StringBuffer().append("").append(Text.get(275)).append("").toString();
                        break;
                    case 4:
                        desc = new StringBuffer().append("").append(Text.get(276)).append("").toString();
                        break;
                    default:
                        desc = "?";
                        break;
                }
                break;
            case 2:
                switch (slotIdx) {
                    case 0:
                        desc = new StringBuffer().append("").append(Text.get(277)).append("").toString();
                        break;
                    case 1:
                        desc = new StringBuffer().append("").append(Text.get(278)).append("").toString();
                        break;
                    case 2:
                        desc = new StringBuffer().append("").append(Text.get(279)).append("").toString();
                        break;
                    case 3:
                        desc = new StringBuffer().append("").append(Text.get(280)).append("").toString();
                        break;
                    case 4:
                        desc = new StringBuffer().append("").append(Text.get(281)).append("").toString();
                        break;
                    default:
                        desc = "?";
                        break;
                }
                break;
            case 3:
                switch (slotIdx) {
                    case 0:
                        desc = new StringBuffer().append("").append(Text.get(282)).append("").toString();
                        break;
                    case 1:
                        desc = new StringBuffer().append("").append(Text.get(283)).append("").toString();
                        break;
                    case 2:
                        desc = new StringBuffer().append("").append(Text.get(284)).append("").toString();
                        break;
                    case 3:
                        desc = new StringBuffer().append("").append(Text.get(285)).append("").toString();
                        break;
                    case 4:
                        desc = new StringBuffer().append("").append(Text.get(286)).append("").toString();
                        break;
                    default:
                        desc = "?";
                        break;
                }
                break;
            case 4:
                switch (slotIdx) {
                    case 0:
                        desc = new StringBuffer().append("").append(Text.get(287)).append("").toString();
                        break;
                    case 1:
                        desc = new StringBuffer().append("").append(Text.get(288)).append("").toString();
                        break;
                    default:
                        desc = "?";
                        break;
                }
                break;
            default:
                desc = "?";
                break;
        }
        return desc;
    }

    /**
     * Within each category the price rises with slot index; these values feed the labels,
     * slotButton's affordability test and sellPrice.
     */
    private void initPrices() {
        slotPrices[0][0] = 83;
        slotPrices[0][1] = 120;
        slotPrices[0][2] = 250;
        slotPrices[0][3] = 415;
        slotPrices[0][4] = 850;
        slotPrices[1][0] = 24;
        slotPrices[1][1] = 85;
        slotPrices[1][2] = 120;
        slotPrices[1][3] = 305;
        slotPrices[1][4] = 535;
        slotPrices[2][0] = 20;
        slotPrices[2][1] = 45;
        slotPrices[2][2] = 70;
        slotPrices[2][3] = 135;
        slotPrices[2][4] = 270;
        slotPrices[3][0] = 25;
        slotPrices[3][1] = 55;
        slotPrices[3][2] = 130;
        slotPrices[3][3] = 200;
        slotPrices[3][4] = 350;
        slotPrices[4][0] = 200;
        slotPrices[4][1] = 400;
    }

    /**
     * Two thirds of the buy price, rounded down by integer division: 83 gives 166 / 3 = 55, and
     * 850 gives 566.
     */
    private int sellPrice(int buyPrice) {
        return buyPrice * 2 / 3;
    }

    /**
     * The cell size comes from panel frame 1, the same frame that selectableButton draws.
     */
    private void loadAssets() {
        shopBank = new ImageBank("/shop.is", false);
        panelStrip = shopBank.getStrip("shop-panel");
        typeStrip = shopBank.getStrip("type-icon");
        itemStrips[0] = shopBank.getStrip("rod-icon");
        itemStrips[1] = shopBank.getStrip("reel-icon");
        itemStrips[2] = shopBank.getStrip("line-icon");
        itemStrips[3] = shopBank.getStrip("lure-icon");
        itemStrips[4] = shopBank.getStrip("special-icon");
        cellWidth = panelStrip.widthOf(1);
        cellHeight = panelStrip.heightOf(1);
    }

    /**
     * category must be 0..4 and slot must be below slotCounts[category], or the array access
     * throws.
     */
    public static final boolean isOwned(int categoryIndex, int slotIndex) {
        return owned[categoryIndex][slotIndex];
    }

    /**
     * Shortcut for category 3.
     */
    public static final boolean isRowThreeOwned(int slotIndex) {
        return isOwned(3, slotIndex);
    }

    /**
     * Slot 0 of category 4, which initOwned leaves unowned.
     */
    public static final boolean isSpecialOwned() {
        return isOwned(4, 0);
    }

    public static final boolean isSpecialSecondOwned() {
        return isOwned(4, 1);
    }

    /**
     * Counts the set flags in a category; offerSell uses the count to refuse selling the last item
     * outside category 4.
     */
    public final int ownedCount(int categoryIdx) {
        int count = 0;
        int i = 0;

        while (i < slotCounts[categoryIdx]) {
            if (owned[categoryIdx][i]) {
                count++;
            }
            i++;
        }
        return count;
    }
    /**
     * Scans from the highest slot down and returns the first owned index, or -1 when none is
     * owned; flags T,F,T,F,F give 2.
     */
    public final int lastOwnedSlot(int categoryIndex){
        int lastSlot=slotCounts[categoryIndex]-1;
        while(true){
            if(lastSlot>=0){
                if(owned[categoryIndex][lastSlot]){
                    break;
                }
                lastSlot+=-1;
            }else{
                return -1;
            }
        }
        return lastSlot;
    }

    /**
     * Clears every flag, then grants slot 0 in categories 0..3, so category 4 starts empty. It
     * needs the rows allocated by the constructor.
     */
    public static final void initOwned() {
        int category = 0;
        while (category < 5) {
            int slot = 0;
            while (slot < slotCounts[category]) {
                owned[category][slot] = false;
                slot++;
            }
            category++;
        }
        owned[0][0] = true;
        owned[1][0] = true;
        owned[2][0] = true;
        owned[3][0] = true;
    }

    /**
     * For an owned slot, shows a notice with the name, description and text 233. If the slot costs
     * more than Player.money, shows a notice. Otherwise it stores the slot and opens a confirm
     * message whose action 1 buys it.
     */
    private void showItemInfo(int categoryIdx, int slotIdx) {
        int price = slotPrices[categoryIdx][slotIdx];
        if (owned[categoryIdx][slotIdx]) {
            String name = slotName(categoryIdx, slotIdx);
            String desc = slotDescription(categoryIdx, slotIdx);
            String text = new StringBuffer().append(name).append("\n\n").append(desc).append("\n\n").append("").append(Text.get(233)).append("").toString();
            showMessage(text);
        } else if (price > Player.money) {
            showMessage(new StringBuffer().append("").append(Text.get(231)).append("").toString());
        } else {
            pendingCategory = categoryIdx;
            pendingSlot = slotIdx;
            String name = slotName(categoryIdx, slotIdx);
            String desc = slotDescription(categoryIdx, slotIdx);
            String text = new StringBuffer().append(name).append("\n\n").append(desc).append("\n\n").append("").append(Text.get(228)).append("").toString();
            showMessage(text, 1);
        }
    }

    /**
     * For an unowned slot, shows a notice. For the last owned item of categories 0..3, shows a
     * refusal, so selling through here never empties those categories. Otherwise it opens a
     * confirm message with action 2.
     */
    private void offerSell(int categoryIdx, int slotIdx) {
        int count = 0;
        if (!owned[categoryIdx][slotIdx]) {
            showMessage(new StringBuffer().append("").append(Text.get(236)).append("").toString());
        } else if (categoryIdx != 4 && ownedCount(categoryIdx) == 1) {
            showMessage(new StringBuffer().append("").append(Text.get(232)).append("").toString());
        } else {
            pendingCategory = categoryIdx;
            pendingSlot = slotIdx;
            String text = new StringBuffer().append("").append(Text.get(229)).append("").toString();
            showMessage(text, 2);
        }
    }

    /**
     * Confirm form: kind 0 with the given action.
     */
    private void showMessage(String text, int action) {
        showMessage(text, 0, action);
    }

    /**
     * Notice form: kind 1 with no action.
     */
    private void showMessage(String text) {
        showMessage(text, 1, 0);
    }

    /**
     * Replacing messageBox drops any earlier box; updateMessage and paint read kind and action.
     */
    private void showMessage(String text, int kind, int buttonMode) {
        messageBox = new MessageBox();
        messageBox.style = style;
        messageBox.bounds.x = 8;
        messageBox.bounds.width = (short) (Display.width - 16);
        messageBox.layout();
        messageBox.setText(ScreenManager.bodyFont, text);
        messageBox.show();
        messageKind = kind;
        messageAction = buttonMode;
    }
    /**
     * Notices close on key 32768. Confirm messages act on key 32768 according to messageAction and
     * close on key 65536 without acting. Buying subtracts the price read here from slotPrices.
     */
    public final void updateMessage(){
        if(messageKind==1){
            if(Screen.keyPressed(32768)){
                messageBox=null;
            }
        }else{
            if(messageKind==0){
                if(Screen.keyPressed(32768)){
                    messageBox=null;
                    // Leaving was confirmed: the screen starts sliding out and the game is saved.
                    if(messageAction==3){
                        hideHud=false;
                        state=3;
                        GameApp.saveGame();
                        return;
                    }
                    int category=pendingCategory;
                    int slot=pendingSlot;
                    int price=slotPrices[category][slot];
                    if(messageAction==1){
                        owned[category][slot]=true;
                        Player.money-=price;
                        refreshMoney();
                        return;
                    }else if(messageAction==2){
                        owned[category][slot]=false;
                        Player.money+=sellPrice(price);
                        refreshMoney();
                        refreshPreview();
                        refreshCategory();
                    }
                }else if(Screen.keyPressed(65536)){
                    messageBox=null;
                    hideHud=false;
                }
            }
        }
    }
    /**
     * The panel spans from Display.yAt(180) to 16 px above the bottom. A slide-in panel starts off
     * the right edge in panelState 1; otherwise it sits at x 0 and waits for input at once.
     */
    private void openPanel(String text, boolean slideInRight, int action){
        panelHost=new PanelHost();
        panelHost.box.style=style;
        if(slideInRight){
            panelHost.bounds.x=(short)(Display.width-1);
        }else{
            panelHost.bounds.x=(short)0;
        }
        panelHost.bounds.y=(short)Display.yAt(180);
        panelHost.bounds.height=(short)((Display.height-panelHost.bounds.y)-16);
        panelHost.box.layout();
        panelHost.box.setText(ScreenManager.bodyFont, text);
        panelHost.show();
        if(slideInRight){
            panelState=1;
            panelOffset=65536;
        }else{
            panelState=2;
        }
        panelAction=action;
    }
    /**
     * Day 0 with round 0 or 1, and day 0 with round 2, get fixed texts. Any other case appends a
     * fish name for the index that FishingRound.pick returns in 0..getCatchCount()-1.
     */
    private String buildStatusText(){
        String status=null;
        if(Player.day==0&&Player.round<=1){
            status=new StringBuffer().append("").append(Text.get(238)).append("").toString();
        }else if(Player.day==0&&Player.round==2){
            status=new StringBuffer().append("").append(Text.get(239)).append("").toString();
        }else{
            int fishType=FishingRound.pick(0, Player.getCatchCount()-1);
            String fishName=Player.getFishName(fishType);
            status=new StringBuffer().append("").append(Text.get(237)).append("\n\n").append(fishName).toString();
        }
        return status;
    }
    /**
     * Names player tipIndex between texts 242 and 342, then advances tipIndex and wraps it at the
     * player count.
     */
    private String buildTipText(){
        String tip=null;
        String playerName=Player.getPlayerName(tipIndex);
        tip=new StringBuffer().append("").append(Text.get(242)).append("\n").append(playerName).append("\n\n").append(Text.get(342)).append("").toString();
        tipIndex++;
        if(tipIndex>=Player.getPlayerCount()){
            tipIndex=0;
        }
        return tip;
    }

    /**
     * Uses the same slide scheme as the screen, applied to panelHost: slide in, wait for key
     * 32768, slide out, then drop the panel and carry out panelAction.
     */
    private void updatePanel(){
        switch(panelState){
            case 1:
                panelOffset-=((slideStep^Application.frameTime)&0x8000000)!=0?-(int)((long)-slideStep*Application.frameTime>>16)
                        :(int)((long)slideStep*Application.frameTime>>16);
                if(panelOffset<=0){
                    panelOffset=0;
                    panelState=2;
                }
                panelHost.bounds.x=scaleToWidth(panelOffset, true);
                break;
            case 2:
                if(Screen.keyPressed(32768)){
                    panelState=3;
                }
                break;
            case 3:
                panelOffset+=((slideStep^Application.frameTime)&0x8000000)!=0?-(int)((long)-slideStep*Application.frameTime>>16)
                        :(int)((long)slideStep*Application.frameTime>>16);
                if(panelOffset>=65536){
                    panelOffset=65536;
                    panelState=6;
                }
                panelHost.bounds.x=scaleToWidth(panelOffset, false);
                break;
            // Clearing panelHost first hands tick back to the state machine. Action 4 starts the
            // screen slide-in with a fresh money label, and action 5 leaves for the menu.
            case 6:
                panelHost=null;
                switch(panelAction){
                    case 4:
                        state=1;
                        refreshMoney();
                        return;
                    case 5:
                        state=0;
                        exitToMenu();
                        return;
                    default:
                        return;
                }
        }
    }
    /**
     * Turns a 0..65536 fraction into an x in 0..width-1. For slide-in it squares the fraction
     * first, so with width 240 an offset of 32768 becomes 16384 and x 60, against 120 on the
     * linear slide-out. The clamp stops a full 65536 from giving x = width.
     */
    private short scaleToWidth(int offset, boolean slideIn){
        int finalOffset;
        int offsetCopy=offset;
        if(slideIn){
            // ease in: square the 16.16 fixed-point offset
            offsetCopy=((offsetCopy^offsetCopy)&0x8000000)!=0?-(int)((long)-offsetCopy*offsetCopy>>16):(int)((long)offsetCopy*offsetCopy>>16);
        }
        // A negative product is shifted by its magnitude, so it rounds toward zero.
        finalOffset=offsetCopy*Display.width<0?-(-(offsetCopy*Display.width)>>16):offsetCopy*Display.width>>16;
        if(finalOffset>Display.width-1){
            finalOffset=Display.width-1;
        }
        return (short)finalOffset;
    }
    /**
     * Resets the shop for its next visit, refreshes the play screen, resets the game host, then
     * navigates to the start screen and pushes the play screen.
     */
    private void exitToMenu(){
        resetState();
        GameApp.screens.playScreen.refresh();
        GameApp.gameHost.reset();
        ((ScreenManager)GameApp.screens).navigateTo((Screen)GameApp.screens.startScreen,(Screen)null);
        ((ScreenManager)GameApp.screens).pushScreen(GameApp.screens.playScreen,false);
    }
    /**
     * The repeated resetSelection and refreshSlots pair is needed: the first pass runs with the
     * mode the player left, and the second runs after mode is reset to 0, so the slot rows match
     * mode 0.
     */
    public final void resetState(){
        resetSelection();
        refreshSlots(0);
        stage=1;
        mode=0;
        categoryIndex=0;
        selectedSlot=0;
        cursorFromSlot();
        refreshPreview();
        resetSelection();
        refreshSlots(0);
        hideHud=false;
    }
}
