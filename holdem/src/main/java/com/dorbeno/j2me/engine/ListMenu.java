/*
 * Builds and draws stacked selection lists for the game's option screens, each list described by
 * one row of the static itemDefs table or by caller-supplied text. createWithMode reads a row's
 * header flags, resolves each entry's text, measures it and seeds the selection from the shared
 * per-id state in itemStates. Lists are chained through parent, so pop hands control back to the
 * previous list and reapplies its style. applyStyle fills a set of static layout fields that are
 * cached by menu id, so every visible list shares one style at a time. paintList centres the rows
 * vertically, draws a scrolling highlight bar under the selected row and returns that row's y.
 */
package com.dorbeno.j2me.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ScreenUtil;

public final class ListMenu {
    /**
     * Fraction of the screen width that applyStyle stores in computedWidth.
     */
    private static FixedPoint baseRate;
    /**
     * alignFlags, offsets and colors are indexed by style slot (0-4), which groups picks per menu
     * id.
     */
    private static int[] alignFlags;
    private static FixedPoint[] offsets;
    private static int[] colors;
    private static int spacing;
    private static int unit;
    /**
     * Colour set just before the highlight strip is drawn; copied from colors for the current
     * slot.
     */
    private static int highlightColor;
    private static int defaultY;
    /**
     * Taken from screen height times the slot's offset, mirrored from the far edge when the slot's
     * align flag has 0x20.
     */
    private static int labelX;
    /**
     * Icon per menu id, passed to the text renderer by applyStyle when not negative.
     */
    private static int[] iconIds;
    /**
     * Maps each menu id to a style slot; must have one entry per itemDefs row.
     */
    private static byte[] groups;
    /**
     * Display text per entry; for fixed-label lists the slots stay null and paintList shows
     * labels[typeId] instead.
     */
    private char[][] items;
    private int itemCount;
    /**
     * Sum of entry heights from createWithMode; measure overwrites it with a single height instead
     * of adding.
     */
    private int totalHeight;
    /**
     * Previous list in the chain, returned by pop.
     */
    public ListMenu parent;
    public int typeId;
    public int selectedIndex;
    public int[] descriptor;
    public boolean fixedLabel;
    public boolean highlighted;
    public int maxWidth;
    /**
     * Id whose style applyStyle last loaded; -1 forces the next call to reload it.
     */
    public static int currentType = -1;
    public static byte currentSlot = -1;
    public static int startX;
    public static int endX;
    public static int phase;
    public static int computedWidth;
    /**
     * One row per menu id: the header word followed by entry words, each either a text id or
     * 0x1000 plus another row's id.
     */
    public static final int[][] itemDefs;
    /**
     * Cached current-value text for fixed-label and referenced entries, indexed by menu id.
     */
    public static char[][] labels;
    public static final int[][] altDefs;
    /**
     * Saved choice per menu id, written by trySelect and read back for fixed labels.
     */
    public static int[] itemStates;
    public static boolean[] visited;
    /**
     * Horizontal shift of the highlight strip, stepped once per paint.
     */
    private int scrollOffset = 0;
    /**
     * Optional full-screen image; when null the background is filled instead.
     */
    public static Image background;

    /**
     * Every construction also resets the shared title y used by drawTitle on short screens.
     */
    private ListMenu(ListMenu listMenu) {
        this.parent = listMenu;
        this.highlighted = false;
        this.typeId = 0;
        this.selectedIndex = 0;
        this.totalHeight = 0;
        this.maxWidth = 0;
        defaultY = 2;
    }

    public static ListMenu create(TextUtil textUtil, int menuId, int[] itemDef, ListMenu parent) {
        return createWithMode(textUtil, menuId, itemDef, parent, 1);
    }

    /**
     * fontMode 2 measures with the game text renderer, any other value with the bitmap font;
     * maxWidth ends as the widest entry and totalHeight as the sum of entry heights. Example:
     * altDefs row {32769, 233, 232} has 0x8000 set and index 1, so the list opens on its second
     * entry. itemDefs row 9 (header 24754) is a fixed label: its state starts at -1, is set to
     * itemDef[3] = 21, and 21 becomes selectedIndex.
     */
    public static ListMenu createWithMode(TextUtil textUtil, int menuId, int[] itemDef, ListMenu parent, int fontMode) {
        if (textUtil == null) {
            return null;
        }
        if (itemDef == null) {
            return null;
        }
        final ListMenu listMenu = new ListMenu(parent);
        listMenu.typeId = menuId;
        // itemDef[0] is the header word: bits 0-11 hold a text id (or the preset index when 0x8000
        // is set), 0x2000 marks a selectable entry, 0x4000 a fixed label and 0x8000 a preset
        // selection.
        final int header = itemDef[0];
        if ((header & 0x2000) != 0) {
            listMenu.highlighted = true;
        }
        textUtil.getChars(header & 0xFFF);
        // One slot per entry after the header, so items[k] matches itemDef[k + 1]; getValue relies
        // on this offset.
        listMenu.items = new char[itemDef.length - 1][];
        // 0x4000: the entry shows its stored label instead of a list of items
        if ((header & 0x4000) != 0x0) {
            listMenu.fixedLabel = true;
            // A negative state means "not yet set"; the static block puts -1 there for every
            // 0x4000 entry, so the first open takes the default from itemDef[3].
            if (ListMenu.itemStates[menuId] < 0) {
                ListMenu.itemStates[menuId] = itemDef[3];
            }
        }
        else {
            for (int i = 1; i < itemDef.length; ++i) {
                final int item = itemDef[i];
                char[] text;
                // 0x1000: the item refers to another entry of itemDefs
                if ((item & 0x1000) != 0x0) {
                    final int refId = item & 0xFFF;
                    text = textUtil.getChars(itemDefs[refId][0] & 0xFFF);
                    final char[] label = PokerGame.formatSetting(refId, ListMenu.itemStates[refId], false, false);
                    if (label != null) {
                        ListMenu.labels[refId] = label;
                    }
                }
                else {
                    text = textUtil.getChars(item);
                }
                listMenu.items[i - 1] = text;
                int[] metrics;
                switch (fontMode) {
                    case 2: {
                        metrics = PokerGame.gameText.measureMetrics(text);
                        break;
                    }
                    default: {
                        metrics = PokerGame.font.computeMetrics(text, 0, text.length);
                        break;
                    }
                }
                if (metrics[0] > listMenu.maxWidth) {
                    listMenu.maxWidth = metrics[0];
                }
                listMenu.totalHeight += metrics[2];
            }
        }
        listMenu.descriptor = itemDef;
        int selectedIndex = 0;
        if (listMenu.fixedLabel) {
            // For a fixed label the selection is the stored state, which may still be -1 if
            // itemDef[3] was negative.
            selectedIndex = ListMenu.itemStates[listMenu.typeId];
        }
        else if ((header & 0x8000) != 0x0) {
            selectedIndex = (header & 0xFFF);
        }
        listMenu.selectedIndex = selectedIndex;
        listMenu.itemCount = listMenu.items.length;
        // Runs last so the shared style reflects this list's id once it is fully built.
        applyStyle(listMenu);
        return listMenu;
    }

    /**
     * With bit 0 of flags set, entries get arrows toward their neighbours: texts A, B, C become "A
     * >", "< B >", "< C". A null array gives one blank entry. descriptor stays null, so getValue
     * returns -1 for such lists.
     */
    public static ListMenu fromLabels(final char[][] texts, final ListMenu parent, final int flags) {
        final ListMenu list = new ListMenu(parent);
        int count = 0;
        if (texts == null) {
            list.items = new char[1][];
            (list.items[0] = new char[1])[0] = ' ';
        }
        else {
            for (int i = 0; i < texts.length; ++i) {
                if (texts[i] != null) {
                    ++count;
                }
            }
            list.items = new char[count][];
            final StringBuffer sb = new StringBuffer();
            // Stops at the first null, so entries after a gap are not copied.
            for (int j = 0; j < texts.length && texts[j] != null; ++j) {
                if ((flags & 0x1) != 0x0) {
                    sb.setLength(0);
                    TextUtil.appendChars(sb, texts[j]);
                    if (j > 0) {
                        TextUtil.prependString("< ", sb);
                    }
                    if (j < count - 1) {
                        TextUtil.appendString(sb, " >");
                    }
                    list.items[j] = TextUtil.toCharArray(sb);
                }
                else {
                    list.items[j] = texts[j];
                }
            }
        }
        list.descriptor = null;
        list.itemCount = list.items.length;
        return list;
    }

    /**
     * Drops this list's text and descriptor; with no parent the style cache is cleared so the next
     * list reloads it.
     */
    public ListMenu pop() {
        this.items = null;
        this.descriptor = null;
        if (this.parent != null) {
            applyStyle(this.parent);
        }
        else {
            ListMenu.currentType = -1;
        }
        return this.parent;
    }

    /**
     * Only the first entry is replaced; n is not used.
     */
    public void setLabel(final int n, final char[] array) {
        if (this.items == null) {
            return;
        }
        if (array == null) {
            return;
        }
        if (0 >= this.items.length) {
            return;
        }
        this.items[0] = array;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Out-of-range indices are ignored rather than clamped.
     */
    public void setSelectedIndex(final int selectedIndex) {
        if (this.items == null) {
            return;
        }
        if (selectedIndex < 0 || selectedIndex >= this.items.length) {
            return;
        }
        this.selectedIndex = selectedIndex;
    }

    /**
     * Checks the header in the static table, not descriptor, so the 0x2000 flag of the row for
     * typeId decides; fixed labels keep their already stored state.
     */
    public boolean trySelect() {
        if ((ListMenu.itemDefs[this.typeId][0] & 0x2000) != 0x0) {
            if (!this.fixedLabel) {
                ListMenu.itemStates[this.typeId] = this.selectedIndex;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the raw entry word for the selection (a text id, or 0x1000 plus a row id), the
     * stored state for a fixed label, or -1 for lists made by fromLabels. The +1 skips the header
     * word.
     */
    public int getValue() {
        if (this.descriptor == null) {
            return -1;
        }
        if (this.fixedLabel) {
            return ListMenu.itemStates[this.typeId];
        }
        return this.descriptor[this.selectedIndex + 1];
    }

    public boolean handleKey(final int upMask, final int downMask, final int pressed) {
        // Fixed-label lists never consume navigation keys.
        if (this.descriptor != null && (this.descriptor[0] & 0x4000) != 0x0) {
            return false;
        }
        // pressed is the pressed key mask; upMask and downMask are the up and down masks. Both ends
        // clamp, never wrap around, and the key still counts as handled and plays its sound.
        if ((pressed & upMask) != 0x0) {
            if (this.selectedIndex > 0) {
                --this.selectedIndex;
            }
            else {
                this.selectedIndex = 0;
            }
            Device.releaseKey(upMask);
            return true;
        }
        if ((pressed & downMask) != 0x0) {
            if (this.selectedIndex < this.itemCount - 1) {
                ++this.selectedIndex;
            }
            Device.releaseKey(downMask);
            return true;
        }
        return false;
    }

    /**
     * Unlike createWithMode, the height here replaces totalHeight instead of adding to it.
     */
    public void measure(final BitmapFont bitmapFont, final char[] text) {
        final int[] metrics = bitmapFont.computeMetrics(text, 0, text.length);
        if (metrics[0] > this.maxWidth) {
            this.maxWidth = metrics[0];
        }
        this.totalHeight = metrics[2];
    }

    /**
     * Example layout: screen height 320, row height 20, gap 5, three rows gives a first row at 160
     * - 30 - 5 = 125, then 150 and 175, so the 70-pixel block is centred. A fixed label draws a
     * single row, and it is highlighted only when its stored state is 0; when no row matches, the
     * result is -4.
     */
    public int paintList(final Graphics g, final int fontMode, final int y, final boolean b) {
        drawBackground(g);
        if (g == null) {
            return -1;
        }
        if (this.items == null) {
            return -1;
        }
        final int gap = ScreenUtil.getGap(5);
        final short width = MenuSkin.strip.frameWidth(0);
        final short textHeight = PokerGame.gameText.getMaxHeight();
        // Row height is the larger of strip height and text height; textOffset centres the text
        // vertically in the row. Example: strip 20, text 12 gives textOffset = 4.
        final short rowHeight = (width > textHeight) ? width : textHeight;
        int textOffset;
        if (width > textHeight) {
            textOffset = width - textHeight >> 1;
        }
        else {
            // When the text is taller than the strip the offset is negative, so the text starts
            // above the strip.
            textOffset = -(textHeight - width >> 1);
        }
        int highlightY = 0;
        int rowCount;
        if (this.fixedLabel) {
            rowCount = 1;
        }
        else {
            rowCount = this.items.length;
        }
        int height = (Device.screenHeight >> 1) - (rowHeight * rowCount >> 1) - (gap * (rowCount - 1) >> 1);
        for (int i = 0; i < rowCount; ++i) {
            // Frame 0 is the plain strip behind every row; frame 1, drawn twice side by side
            // below, forms the moving highlight.
            MenuSkin.strip.drawFrame(g, 0, 0, height);
            if (i == this.selectedIndex) {
                g.setColor(ListMenu.highlightColor);
                highlightY = height;
                // scrolls the highlight bar and wraps it around after one strip length
                if (this.scrollOffset > -MenuSkin.strip.getOffset(1)) {
                    --this.scrollOffset;
                }
                else {
                    this.scrollOffset = 0;
                }
                MenuSkin.strip.drawFrame(g, 1, this.scrollOffset, highlightY);
                MenuSkin.strip.drawFrame(g, 1, this.scrollOffset + MenuSkin.strip.getOffset(1), highlightY);
            }
            char[] label;
            if (this.fixedLabel) {
                label = ListMenu.labels[this.typeId];
            }
            else {
                label = this.items[i];
            }
            // on narrow screens, text wider than the screen is cut to 16 characters
            if (Device.screenWidth <= 128) {
                String s = new String("");
                final StringBuffer sb = new StringBuffer(s);
                TextUtil.setChars(sb, label);
                s = sb.toString();
                int textWidth;
                switch (fontMode) {
                    case 2: {
                        textWidth = PokerGame.gameText.measure(s);
                        break;
                    }
                    default: {
                        textWidth = PokerGame.font.getTextWidth(s);
                        break;
                    }
                }
                if (textWidth > Device.screenWidth) {
                    // Keeps at most 16 characters; a shorter string keeps its full length.
                    s = new StringBuffer().append(s.substring(0, Math.min(16, s.length()))).append(".").toString();
                }
                label = s.toCharArray();
            }
            // Centring always uses the game text renderer, whatever fontMode was used for the
            // width check.
            final short textWidth2 = PokerGame.gameText.measure(String.valueOf(label));
            final int textX = (Device.screenWidth >> 1) - (textWidth2 >> 1);
            PokerGame.gameText.drawText(g, String.valueOf(label), textX, height + textOffset, ScreenUtil.bounds);
            // Advances by one row plus the gap, matching the spacing used to centre the block.
            height += rowHeight + gap;
        }
        return highlightY - 4;
    }

    /**
     * If the selection is past the end it is reset to 0 and nothing is drawn this call. The fixed
     * anchor 17 is HCENTER | TOP in MIDP terms.
     */
    public void paintCurrent(final Graphics g, final BitmapFont bitmapFont, final int x, final int y, final int anchor) {
        if (g == null) {
            return;
        }
        if (bitmapFont == null) {
            return;
        }
        if (this.items == null) {
            return;
        }
        if (this.selectedIndex >= this.items.length) {
            this.selectedIndex = 0;
            return;
        }
        bitmapFont.drawAligned(g, this.items[this.selectedIndex], x, y, 17);
    }

    /**
     * Lists flagged 0x2000 leave the shared style untouched. Example: screen width 240 gives
     * computedWidth 0.040 * 240 = 9.6, integer part 9; screen height 320 in slot 0 gives labelX
     * 0.050 * 320 = 16, and slot 1 (offset 0, flag 0x20) gives 320 - 0 = 320.
     */
    public static void applyStyle(final ListMenu listMenu) {
        if (listMenu.highlighted) {
            return;
        }
        computedWidth = FixedPoint.multiply(ListMenu.baseRate, FixedPoint.ofLong(Device.screenWidth)).getIntegerPart();
        // The style is cached by id, so reopening the same list skips the reload; pop clears the
        // id when no parent remains.
        if (listMenu.typeId == ListMenu.currentType) {
            return;
        }
        ListMenu.currentType = listMenu.typeId;
        ListMenu.currentSlot = ListMenu.groups[ListMenu.currentType];
        ListMenu.highlightColor = ListMenu.colors[ListMenu.currentSlot];
        labelX = FixedPoint.multiply(FixedPoint.ofLong(Device.screenHeight), ListMenu.offsets[ListMenu.currentSlot]).getIntegerPart();
        if ((ListMenu.alignFlags[ListMenu.currentSlot] & 0x20) == 0x20) {
            labelX = Device.screenHeight - labelX;
        }
        if (ListMenu.iconIds[ListMenu.currentType] >= 0) {
            PokerGame.text.setIcon(ListMenu.iconIds[ListMenu.currentType]);
        }
        // With unit = screenHeight / 16, a 320-pixel screen gives unit 20, spacing 40 and endX 80,
        // with startX at the right edge.
        ListMenu.spacing = ListMenu.unit << 1;
        ListMenu.phase = 1;
        ListMenu.endX = ListMenu.spacing + (ListMenu.unit << 1);
        ListMenu.startX = Device.screenWidth;
    }

    public static boolean paintBackground(final Graphics graphics) {
        drawBackground(graphics);
        return true;
    }

    /**
     * On screens 220 pixels tall or less, y is replaced by defaultY; n is not used. The underline
     * spans exactly the label's measured width, one font extent below its top.
     */
    public static void drawTitle(final Graphics graphics, char[] label, int n, int y) {
        if (label == null) {
            return;
        }
        int top = y;
        if (Device.screenHeight <= 220) {
            top = ListMenu.defaultY;
        }
        final int lineY = top + PokerGame.font.getMaxExtent();
        final int left = (Device.screenWidth >> 1) - (PokerGame.font.measureWidth(label, 0, label.length) >> 1);
        final int right = left + PokerGame.font.measureWidth(label, 0, label.length);
        PokerGame.font.drawAligned(graphics, label, Device.centerX, top, 1);
        // Fixed underline colour, independent of the slot's highlightColor.
        graphics.setColor(65535);
        graphics.drawLine(left, lineY, right, lineY);
    }

    public static void drawBackground(final Graphics graphics) {
        if (ListMenu.background == null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
        }
        else {
            // Anchor 20 is TOP | LEFT, so the image's top-left corner is at the origin.
            graphics.drawImage(ListMenu.background, 0, 0, 20);
        }
    }

    static {
        baseRate = FixedPoint.parse("0.040");
        // One state per itemDefs row; the init loop below indexes itemDefs by the same count, so
        // both must keep 43 rows.
        ListMenu.itemStates = new int[43];
        ListMenu.visited = new boolean[23];
        // Sized for the ids that hold fixed labels or referenced rows; every 0x4000 row in the
        // table (ids 9, 10, 14, 18 and 21) falls below 23.
        ListMenu.labels = new char[23][];
        ListMenu.alignFlags = new int[]{16, 32, 16, 32, 16};
        ListMenu.offsets = new FixedPoint[]{FixedPoint.parse("0.050"), FixedPoint.ZERO, FixedPoint.parse("0.028"), FixedPoint.parse("0.000"), FixedPoint.parse("0.000")};
        ListMenu.colors = new int[] { 900579, 900579, 900579, 900579, 900579 };
        ListMenu.currentType = -1;
        ListMenu.currentSlot = -1;
        // Depends on Device.screenHeight already being set when this class is first loaded.
        ListMenu.unit = Device.screenHeight >> 4;
        ListMenu.iconIds = new int[] { 152, 124, 90, 90, 90, 90, 90, 90, 148, 177, 177, 177, 177, 177, 177, 177, 177, 90, 90, 90, 90, 90, 225, 90, 90, 90, 108, 108, 90, 114, 114, 158, 160, 162, 162, 173, 177, 207, 209, 212, 214, 93, 205 };
        FixedPoint.parse("0.113");
        ListMenu.groups = new byte[] { 4, 3, 4, 4, 4, 4, 4, 4, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 0, 0, 4, 3, 3, 1, 4, 4, 1, 3, 3, 3, 2, 4, 1, 1, 1, 1, 3, 3 };
        FixedPoint.parse("0.047");
        itemDefs = new int[][] { { 152, 153, 156, 154, 155, 157 }, { 124, 125, 126, 127, 128 }, { 8316, 125, 126, 127, 128 }, { 8321, 130, 131 }, { 8324, 133, 134 }, { 8327, 136, 137, 138 }, { 8331, 140, 142 }, { 8335, 144, 145, 146, 147 }, { 148, 149, 150 }, { 24754, 41, 1, 21 }, { 24756, 20, 0, 5 }, { 8373, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191 }, { 8384, 193, 194 }, { 8387, 196, 197 }, { 24774, 10, 1, 10 }, { 8391, 100 }, { 8393, 202, 203, 204 }, { 8355, 100 }, { 24740, 41, 1, 21 }, { 8357, 166, 167 }, { 8360, 169, 170, 171 }, { 24748, 4, 1, 4 }, { 8417, 226, 227 }, { 90, 158, 416, 4125, 4133, 96, 97, 98 }, { 90, 158, 416, 4125, 4133, 96, 98 }, { 99, 100, 101, 102, 104, 105, 106 }, { 108, 109, 4126, 4133, 113 }, { 108, 109, 4126, 4137, 4133, 57 }, { 152, 153, 154, 155, 157, 156 }, { 114, 4098, 122 }, { 114, 4098, 4102, 4103 }, { 158, 109, 110, 4130 }, { 160, 223, 4118, 224 }, { 162, 4113, 4114, 4115, 4116, 4117, 224 }, { 162, 4113, 4114, 4115, 4116, 4117 }, { 173, 175, 176 }, { 177, 4105, 4106, 4107, 4108, 4109, 4110, 4111, 4112, 224 }, { 207, 208, 4134, 4135 }, { 209, 210 }, { 212, 213, 100 }, { 214, 215 }, { 416, 416 }, { 205, 109, 110 } };
        // Headers here carry 0x8000, so bits 0-11 give the preset selection instead of a text id.
        altDefs = new int[][] { { 32768, 228, 229, 230 }, { 32768, 231 }, { 32769, 233, 232 }, { 32769, 235, 234 }, { 32768, 56 } };
        int count = ListMenu.itemStates.length;
        for (int i = 0; i < count; ++i) {
            if (i < 22) {
                ListMenu.visited[i] = false;
            }
            // Fixed-label rows start at -1 with the placeholder "---", so createWithMode knows to
            // load their default on first open.
            if ((ListMenu.itemDefs[i][0] & 0x4000) != 0x0) {
                ListMenu.itemStates[i] = -1;
                ListMenu.labels[i] = "---".toCharArray();
            }
            else {
                ListMenu.itemStates[i] = 0;
            }
        }
    }
}
