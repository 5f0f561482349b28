/*
 * Builds menu pages from rows of a shared item table or from ready-made text lines, and draws them
 * with a highlighted selection and each option's current value. `load` turns a row into lines,
 * measures them and calls `applyLayout`, which places the header text and list anchor for that
 * item from per-item fraction tables. `applyLayout` also starts a header slide when the colour
 * slot changes. `updateAnimation` advances that slide and, in the cycling state, steps through the
 * five slots after a pause. `drawAnimation` paints the background and header from the same static
 * fields. Per-item selections in `itemState` and labels in `itemLabels` are shared by every page,
 * so the value an option shows lives on after its page is discarded.
 */
package com.dorbeno.j2me.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Drawable;
import unnamed.ImageBank;
import unnamed.ScaledCanvas;

/**
 * A menu page: a list of text lines with one selected line.
 * Lines flagged with 0x1000 refer to option items whose current
 * value is drawn beside (or below) the line.
 *
 * <p>Also holds the shared layout and title animation state of the menus.</p>
 */
public final class MenuEntry implements Drawable {

    /**
     * Flag bits live above the 12-bit ID held in the low bits of a row's first element, so one int
     * carries both the title string and the kind of item.
     */
    private static final int FLAG_IS_LABEL    = 0x4000;
    private static final int FLAG_IS_NESTED   = 0x2000;
    private static final int FLAG_HAS_DEFAULT = 0x8000;
    private static final int FLAG_STRING_REF  = 0x1000;
    private static final int ID_MASK          = 0x0FFF;

    // ---- Global item data tables (indexed by item ID) ----
    public static final int[][] itemTable = {
        /* 0 */  { 152, 153, 156, 154, 155, 157 },
        /* 1 */  { 124, 125, 126, 127, 128 },
        /* 2 */  { 8316, 125, 126, 127, 128 },
        /* 3 */  { 8321, 130, 131 },
        /* 4 */  { 8324, 133, 134 },
        /* 5 */  { 8327, 136, 137, 138 },
        /* 6 */  { 8331, 140, 142 },
        /* 7 */  { 8335, 144, 145, 146, 147 },
        /* 8 */  { 148, 149, 150 },
        /* 9 */  { 24754, 41, 1, 21 },
        /* 10 */ { 24756, 20, 0, 5 },
        /* 11 */ { 8373, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191 },
        /* 12 */ { 8384, 193, 194 },
        /* 13 */ { 8387, 196, 197 },
        /* 14 */ { 24774, 10, 1, 10 },
        /* 15 */ { 8391, 100, 101, 102, 103, 104, 105, 106, 107 },
        /* 16 */ { 8393, 202, 203, 204 },
        /* 17 */ { 8355, 100, 101, 102, 103, 104, 105, 106, 107 },
        /* 18 */ { 24740, 41, 1, 21 },
        /* 19 */ { 8357, 166, 167 },
        /* 20 */ { 8360, 169, 170, 171 },
        /* 21 */ { 24748, 25, 1, 10 },
        /* 22 */ { 8417, 226, 227 },
        /* 23 */ { 90, 205, 4131, 158, 4137, 4125, 4133, 96, 97, 98 },
        /* 24 */ { 90, 205, 4131, 158, 4137, 4125, 4133, 96, 98 },
        /* 25 */ { 99, 100, 101, 102, 104, 105, 106 },
        /* 26 */ { 108, 109, 4126, 4133, 113 },
        /* 27 */ { 108, 109, 4126, 4137, 4133, 57 },
        /* 28 */ { 152, 153, 154, 155, 157, 156 },
        /* 29 */ { 114, 4098, 4099, 4101, 4102, 4103, 122, 4130 },
        /* 30 */ { 114, 4098, 4099, 4102, 4103 },
        /* 31 */ { 158, 109, 110, 4130 },
        /* 32 */ { 160, 223, 4118, 224 },
        /* 33 */ { 162, 4113, 4114, 4115, 4116, 4117, 224 },
        /* 34 */ { 162, 4113, 4114, 4115, 4116, 4117 },
        /* 35 */ { 173, 175, 176 },
        /* 36 */ { 177, 4105, 4106, 4107, 4108, 4109, 4110, 4111, 4112, 224 },
        /* 37 */ { 207, 208, 4134, 4135, 4136, 222 },
        /* 38 */ { 209, 210, 211 },
        /* 39 */ { 212, 213, 100, 101, 102, 103, 104, 105, 106 },
        /* 40 */ { 214, 215, 216, 217, 218, 219, 220, 221 },
        /* 41 */ { 93, 420, 421 },
        /* 42 */ { 205, 109, 110 },
    };

    /**
     * For option items this is the selected index into the row, so value v is shown as the string
     * `itemTable[id][v + 1]`; label items start at -1 until `load` fills them in.
     */
    public static int[] itemState = new int[43]; // currently selected value for each item
    public static boolean[] visited = new boolean[23]; // per-item flags, cleared on start-up
    /**
     * Shown in place of a table string for label items and referenced options; indexed by item ID,
     * so only IDs below 23 can have an entry.
     */
    public static char[][] itemLabels = new char[23][]; // dynamic label text per item ID

    /**
     * Passed to `GameController.text.getChars` as the ID of the header text drawn for each item,
     * indexed like `itemTable`.
     */
    private static int[] itemImageIds = {
        152, 124, 90, 90, 90, 90, 90, 90, 148, 177, 177, 177, 177, 177, 177, 177, 177,
        90, 90, 90, 90, 90, 225, 90, 90, 90, 108, 108, 90, 114, 114, 158, 160, 162,
        162, 173, 177, 207, 209, 212, 214, 93, 205
    };

    /**
     * Graphics anchor constants for the header text of each item: 4 is LEFT, 1 is HCENTER, 8 is
     * RIGHT.
     */
    private static byte[] itemFlags = {
        4, 4, 1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
        4, 4, 4, 4, 8, 4, 8, 8, 8, 8, 4, 4
    };

    /**
     * Colour slot of each item, used as the index into the five slot arrays below; a change of
     * slot between two pages starts the header slide.
     */
    private static byte[] itemSlots = {
        4, 3, 4, 4, 4, 4, 4, 4, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 0, 0, 4, 3, 3, 1, 4, 4, 1,
        3, 3, 3, 2, 4, 1, 1, 1, 1, 3, 3
    };

    /**
     * Fraction of screen width used as the header's side margin; for a RIGHT header it is measured
     * from the right edge.
     */
    private static FixedPoint widthFactor = FixedPoint.parse("0.113");
    /**
     * Header y as a fraction of screen height, one per item; on a 320-pixel screen 0.300 puts the
     * header near y 96.
     */
    private static FixedPoint[] yFactors = {
        FixedPoint.parse("0.300"), FixedPoint.parse("0.040"), FixedPoint.parse("0.644"),
        FixedPoint.parse("0.644"), FixedPoint.parse("0.644"), FixedPoint.parse("0.644"),
        FixedPoint.parse("0.644"), FixedPoint.parse("0.644"), FixedPoint.parse("0.040"),
        FixedPoint.parse("0.420"), FixedPoint.parse("0.420"), FixedPoint.parse("0.420"),
        FixedPoint.parse("0.420"), FixedPoint.parse("0.420"), FixedPoint.parse("0.420"),
        FixedPoint.parse("0.420"), FixedPoint.parse("0.420"), FixedPoint.parse("0.644"),
        FixedPoint.parse("0.644"), FixedPoint.parse("0.644"), FixedPoint.parse("0.644"),
        FixedPoint.parse("0.644"), FixedPoint.parse("0.320"), FixedPoint.parse("0.644"),
        FixedPoint.parse("0.644"), FixedPoint.parse("0.644"), FixedPoint.parse("0.040"),
        FixedPoint.parse("0.040"), FixedPoint.parse("0.644"), FixedPoint.parse("0.300"),
        FixedPoint.parse("0.220"), FixedPoint.parse("0.040"), FixedPoint.parse("0.220"),
        FixedPoint.parse("0.020"), FixedPoint.parse("0.020"), FixedPoint.parse("0.680"),
        FixedPoint.parse("0.420"), FixedPoint.parse("0.040"), FixedPoint.parse("0.040"),
        FixedPoint.parse("0.040"), FixedPoint.parse("0.040"), FixedPoint.parse("0.040"),
        FixedPoint.parse("0.320"),
    };

    /**
     * Fraction of screen width used as the list's side margin before `ScaledCanvas.mapX`.
     */
    private static FixedPoint anchorXFactor = FixedPoint.parse("0.047");
    /**
     * Top of the item list as a fraction of screen height, one per item, converted with
     * `ScaledCanvas.mapY` into `anchorY`.
     */
    private static FixedPoint[] heightFactors = {
        FixedPoint.parse("0.500"), FixedPoint.parse("0.120"), FixedPoint.parse("0.580"),
        FixedPoint.parse("0.580"), FixedPoint.parse("0.580"), FixedPoint.parse("0.580"),
        FixedPoint.parse("0.580"), FixedPoint.parse("0.580"), FixedPoint.parse("0.120"),
        FixedPoint.parse("0.500"), FixedPoint.parse("0.500"), FixedPoint.parse("0.500"),
        FixedPoint.parse("0.500"), FixedPoint.parse("0.500"), FixedPoint.parse("0.500"),
        FixedPoint.parse("0.500"), FixedPoint.parse("0.500"), FixedPoint.parse("0.580"),
        FixedPoint.parse("0.580"), FixedPoint.parse("0.580"), FixedPoint.parse("0.580"),
        FixedPoint.parse("0.580"), FixedPoint.parse("0.400"), FixedPoint.parse("0.515"),
        FixedPoint.parse("0.515"), FixedPoint.parse("0.580"), FixedPoint.parse("0.120"),
        FixedPoint.parse("0.120"), FixedPoint.parse("0.580"), FixedPoint.parse("0.500"),
        FixedPoint.parse("0.500"), FixedPoint.parse("0.120"), FixedPoint.parse("0.400"),
        FixedPoint.parse("0.120"), FixedPoint.parse("0.120"), FixedPoint.parse("0.750"),
        FixedPoint.parse("0.500"), FixedPoint.parse("0.120"), FixedPoint.parse("0.120"),
        FixedPoint.parse("0.120"), FixedPoint.parse("0.120"), FixedPoint.parse("0.120"),
        FixedPoint.parse("0.500"),
    };

    /**
     * Graphics anchor of the item list per item, tested with the same LEFT, HCENTER and RIGHT bits
     * as `itemFlags`.
     */
    private static byte[] itemAlign = {
        4, 4, 1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 8, 8, 4, 8, 8, 4, 4, 4, 8,
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4
    };

    // ---- Slot configuration ----
    public static final int[][] slotTable = {
        { 32768, 228, 229, 230 },
        { 32768, 231 },
        { 32769, 233, 232 },
        { 32769, 235, 234 },
    };

    /**
     * Bit 0x20 makes the slot's vertical offset count up from the bottom of the screen instead of
     * down from the top.
     */
    private static int[] slotFlags = { 16, 32, 16, 32, 16 };
    /**
     * Vertical offset of each slot as a fraction of screen height; with 0.050 on a 320-pixel
     * screen `slotY` is about 16.
     */
    private static FixedPoint[] slotOffsets = {
        FixedPoint.parse("0.050"), FixedPoint.ZERO,
        FixedPoint.parse("0.028"), FixedPoint.parse("0.000"),
        FixedPoint.parse("0.000"),
    };
    /**
     * A step of 4 makes `animOffset` start near the right edge and move left by `animStep` each
     * update; any other value keeps it at 0.
     */
    private static int[] slotSteps = { 8, 8, 4, 8, 4 };
    /**
     * Highlight colour of each slot, copied into `slotColor` whenever the slot changes.
     */
    private static int[] slotColors = {
        0x1B4478, 0xD10E5F, 0xFA5221, 0x3C9CE0, 0xBCBC37
    };

    /**
     * Fraction of screen width used for `iconOffset`, the shift of option values right of the
     * centre.
     */
    private static FixedPoint fontScale;

    static {
        (new char[1])[0] = '>';
        fontScale = FixedPoint.parse("0.040");

        // Runs once on class load, before any page exists, so every item starts on its first value
        // and every label item on a placeholder.
        final int stateLen = itemState.length;
        int count = 0;
        // Walks all 43 items, while only the first 22 `visited` flags are cleared.
        for (int i = 0; i < stateLen + 0; i++) {
            if (i < 22) visited[i] = false;
            // Label items get state -1 and the "---" text, so the first `load` of such an item
            // sees a negative state and takes its starting value from the row.
            if ((itemTable[i][0] & FLAG_IS_LABEL) != 0) {
                itemState[i] = -1;
                itemLabels[i] = "---".toCharArray();
            } else {
                itemState[i] = 0;
            }
        }
    }

    // ---- Instance fields ----
    private char[][] lines;
    /**
     * Number of lines, used by `handleKey` to stop the selection at the last line.
     */
    private int lineCount;
    public boolean isLabel;
    public MenuEntry parent;
    /**
     * The item row the page was built from; null for pages built by `fromLines`.
     */
    public int[] rawData;

    public int itemId;
    public int selectedIndex;
    /**
     * Widest line in pixels; `paintItems` sizes the frame and highlight from it and starts the
     * side highlight at its right end.
     */
    public int textWidth;
    /**
     * `load` sums the line heights here, while `measure` replaces it with one text's height.
     */
    public int textHeight;

    // set while drawing when option values go on their own line
    private boolean valueOnNextLine = false;

    public static Image backgroundImage;
    // read by GameController: the splat sprites, the margin factor and the bottom of the title
    public static ImageBank splatSheet;
    /**
     * Fraction of the screen kept as a margin, read by GameController.
     */
    public static FixedPoint marginFactor = FixedPoint.parse("0.050");
    public static int titleBottom;
    public static int lineSpacing;

    private TextBuffer strings;
    public static int iconOffset; // x-offset of option values from the screen centre

    public static char[] currentText;
    /**
     * -1 means no header is laid out, so the next `applyLayout` always recomputes it.
     */
    public static int currentItemId = -1;
    /**
     * Index into the slot arrays; -1 leaves `updateAnimation` with nothing to move.
     */
    public static byte currentSlot = -1;
    private static byte previousSlot = -1;
    private static int slotY;
    private static int drawX, drawY;
    private static int drawFlags;
    /**
     * Where the item list is drawn, computed by `applyLayout` from `itemAlign`, `anchorXFactor`
     * and `heightFactors`.
     */
    public static int anchorX;
    public static int anchorY;
    public static int anchorFlags;
    public static int slotColor;

    /**
     * 0 and 2 slide the header in, 1 holds it, and 3 waits before moving to the next slot.
     */
    private static byte animState;
    /**
     * Pixels added to `animPosition` per update; a slide ends once the position reaches the screen
     * width.
     */
    private static int animStep = 16;
    private static int animOffset;
    private static int animPosition;
    private static long animStartTime;
    /**
     * Milliseconds state 3 waits before `setSlot` moves to the next slot.
     */
    private static int animDelay = 1500;
    /**
     * Pixels the header moves per update, chosen so it ends on its resting x when the slide ends.
     */
    private static int animSpeed;

    // ---- Constructor ----

    private MenuEntry(MenuEntry parent) {
        this.parent = parent;
        this.hasSubmenu = false;
        this.textHeight = 0;
        this.textWidth = 0;
        this.selectedIndex = 0;
        this.itemId = 0;
        // Shared by every page, so building any entry resets the small-screen header top to 2.
        lineSpacing = 2;
    }

    /**
     * Build a MenuEntry from a raw data array.
     * 0x1000-flagged entries refer to another item, whose title is shown.
     */
    public static MenuEntry load(TextBuffer table, int id, int[] data, MenuEntry parent) {
        // With no string table or no row there is nothing to build, and the caller gets null.
        if (table == null) return null;
        if (data == null) return null;

        MenuEntry entry = new MenuEntry(parent);
        entry.itemId = id;

        final int baseFlags = data[0];

        // A nested row marks the page as holding a submenu, which makes `applyLayout` return
        // before touching the shared header.
        if ((baseFlags & FLAG_IS_NESTED) != 0) {
            entry.hasSubmenu = true;
        }

        final int titleId = baseFlags & ID_MASK;
        table.getString(titleId);

        // Element 0 is the header word, so a row of n elements yields n - 1 lines.
        final int valueCount = data.length - 1;
        entry.lines = new char[valueCount][];

        // A label page keeps a single value instead of lines; its state is set from element 3 only
        // while it is still negative, so a value chosen before survives reloading.
        if ((baseFlags & FLAG_IS_LABEL) != 0) {
            entry.isLabel = true;
            if (itemState[id] < 0) itemState[id] = data[3];
        } else {
            for (int i = 1; i < data.length; i++) {
                char[] lineChars;
                int token = data[i];

                // A reference line shows the title of the referenced item, and its current value
                // is looked up now so `paintItems` can show it.
                if ((token & FLAG_STRING_REF) != 0) {
                    int refId = token & ID_MASK;
                    int lookupId = itemTable[refId][0] & ID_MASK;
                    lineChars = table.getChars(lookupId);

                    char[] resolved = GameController.readSetting(refId, itemState[refId], false, false);
                    // A null result leaves the last known label text in place.
                    if (resolved != null) {
                        itemLabels[refId] = resolved;
                    }
                } else {
                    lineChars = table.getChars(token);
                }

                entry.lines[i - 1] = lineChars;

                // Width keeps the widest line while heights add up, giving the box size
                // `paintItems` draws behind the lines; metrics[0] and metrics[2] are read as width
                // and height.
                int[] metrics = GameController.bodyFont.measureBounds(lineChars, 0, lineChars.length);
                if (metrics[0] > entry.textWidth) entry.textWidth = metrics[0];
                entry.textHeight += metrics[2];
            }
        }

        entry.strings = table;
        entry.rawData = data;

        // Label pages select their stored value; other rows may carry a starting line in the same
        // low 12 bits used for the title ID.
        int defaultIdx = 0;
        if (entry.isLabel) {
            defaultIdx = itemState[entry.itemId];
        } else if ((baseFlags & FLAG_HAS_DEFAULT) != 0) {
            defaultIdx = baseFlags & ID_MASK;
        }
        entry.selectedIndex = defaultIdx;

        entry.lineCount = entry.lines.length;
        // Placing the header here means opening a page switches the header to this item and may
        // start its slide.
        applyLayout(entry);
        return entry;
    }

    /**
     * Build a MenuEntry directly from pre-rendered line arrays (no string table).
     */
    public static MenuEntry fromLines(char[][] lines, MenuEntry parent, int flags) {
        // Pages built this way keep `itemId` 0 and no row, so `getTargetId` returns -1 for them
        // and the header is not moved.
        MenuEntry entry = new MenuEntry(parent);

        int lineCount = 0;
        // A null list still gives one line holding a space, so drawing and key handling have a
        // line to work on.
        if (lines == null) {
            entry.lines = new char[1][];
            entry.lines[0] = new char[]{ ' ' };
        } else {
            // Counts every non-null line, even past a gap; `lineCount` then marks which line is
            // last when arrows are added.
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) lineCount++;
            }
            entry.lines = new char[lineCount][];

            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < lines.length; i++) {
                // Copying stops at the first null line.
                if (lines[i] == null) break;
                // Flag bit 1 wraps each line in "< " and " >" arrows, except at the outer ends.
                // The buffer is cleared for each line, so every line carries only its own text.
                if ((flags & 1) != 0) {
                    // With lines A, B and C the result is "A >", "< B >" and "< C".
                    buf.setLength(0);
                    TextBuffer.appendChars(buf, lines[i]);
                    if (i > 0) TextBuffer.prependString("< ", buf);
                    if (i < lineCount - 1) TextBuffer.appendString(buf, " >");
                    entry.lines[i] = TextBuffer.toChars(buf);
                } else {
                    entry.lines[i] = lines[i];
                }
            }
        }

        entry.rawData = null;
        entry.lineCount = entry.lines.length;
        return entry;
    }

    /**
     * The page's lines and row are dropped and the parent, if any, is laid out again so the header
     * matches it; at the root the header is marked as laid out for nothing.
     */
    public final MenuEntry detach() {
        this.lines = null;
        this.rawData = null;
        if (this.parent != null) {
            applyLayout(this.parent);
        } else {
            currentItemId = -1;
        }
        return this.parent;
    }

    // always replaces the first line
    public final void setText(int lineIndex, char[] text) {
        // Missing lines, a null text or an empty page leave the entry as it is.
        if (this.lines == null) return;
        if (text == null) return;
        if (0 >= this.lines.length) return;
        this.lines[0] = text;
    }

    public boolean hasSubmenu;

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Does nothing for pages with fewer than two lines.
     */
    public final void selectSecond(int secondLine) {
        if (this.lines == null) return;
        if (1 >= this.lines.length) return;
        this.selectedIndex = 1;
    }

    /**
     * Only nested items store a choice: the highlighted line becomes the item's state, except for
     * label items, whose state is kept. Returns true when the item is nested, using the shared
     * `itemTable` row for `itemId`.
     */
    public final boolean commitSelection() {
        if ((itemTable[itemId][0] & FLAG_IS_NESTED) != 0) {
            if (!isLabel) {
                itemState[itemId] = selectedIndex;
            }
            return true;
        }
        return false;
    }

    /**
     * For table-built pages this returns the token of the highlighted line, including any flag
     * bits, or the stored value for a label page.
     */
    public final int getTargetId() {
        if (rawData == null) return -1;
        if (isLabel) return itemState[itemId];
        return rawData[selectedIndex + 1];
    }

    /**
     * `focusFlag` holds the pressed key bits and is tested against the previous and next key
     * masks. Label pages never take keys, and the previous key wins when both are pressed.
     */
    public final boolean handleKey(int prevKey, int nextKey, int focusFlag) {
        if (rawData != null && (rawData[0] & FLAG_IS_LABEL) != 0) return false;

        if ((focusFlag & prevKey) != 0) {
            selectedIndex = (selectedIndex <= 0) ? 0 : selectedIndex - 1;
            // Each handled key is cleared so the same press is not taken again.
            GameCanvas.clearKey(prevKey);
            return true;
        }
        if ((focusFlag & nextKey) != 0) {
            selectedIndex = (selectedIndex >= lineCount - 1) ? selectedIndex : selectedIndex + 1;
            GameCanvas.clearKey(nextKey);
            return true;
        }
        return false;
    }

    /**
     * Grows the width to at least this text's width and sets the height to this text's height
     * alone.
     */
    public final void measure(BitmapFont font, char[] text) {
        int[] metrics = font.measureBounds(text, 0, text.length);
        if (metrics[0] > textWidth) textWidth = metrics[0];
        textHeight = metrics[2];
    }

    /**
     * Draws each line at `anchorX` from `baseY` down, with the selected line on a slot-coloured
     * bar and option values to the right or below. Returns the top y of the selected line, -5 when
     * no line is selected, and -1 when the graphics, font or lines are missing.
     */
    public final int paintItems(Graphics g, BitmapFont font, int anchorX, int baseY, int textAnchor, boolean drawBorder) {
        int highlightTop = -1; // top of the highlighted line
        if (g == null) return -1;
        if (font == null) return -1;
        if (this.lines == null) return -1;

        int y = baseY;
        int lineHeight;

        if (drawBorder) {
            // Framed box behind the lines; on narrow screens it sits at a fixed position.
            if (GameCanvas.screenWidth <= 176) {
                anchorX = 16;
                y += 12;
            }
            g.setColor(0x000000);
            g.fillRect(anchorX - 4, y + 2, textWidth + 7, textHeight);
            g.setColor(0xFFFFFF);
            g.drawRect(anchorX - 4, y + 2, textWidth + 7, textHeight);
        }

        // Bars are two pixels shorter than a font line, so adjacent lines never share a
        // highlighted pixel row.
        lineHeight = font.getLineHeight() - 2;

        // A label page draws one line, its label text, however many lines it holds.
        int totalLines = isLabel ? 1 : lines.length;

        for (int i = 0; i < totalLines; i++) {
            if (i == selectedIndex) {
                g.setColor(slotColor);
                // With `textWidth` 60 and padding 4 the bar is 69 wide; it starts at `anchorX` - 4
                // for LEFT text, at `anchorX` - 30 for HCENTER text and at `anchorX` - 65 for
                // RIGHT text.
                int padding = drawBorder ? 3 : 4;
                int boxWidth = textWidth + (padding << 1) + 1;
                highlightTop = y + 4;

                int boxX;
                if ((textAnchor & Graphics.RIGHT) == Graphics.RIGHT) {
                    boxX = anchorX - boxWidth + padding;
                } else if ((textAnchor & Graphics.HCENTER) == Graphics.HCENTER) {
                    boxX = anchorX - (boxWidth >> 1) + padding;
                } else {
                    boxX = anchorX - padding;
                }

                int fillW = GameCanvas.screenWidth;
                g.fillRect(boxX, highlightTop, boxWidth, lineHeight);
            }

            // Lines that refer to an option item also show the option's current value
            int rawVal = rawData[i + 1];
            if ((rawVal & FLAG_STRING_REF) != 0) {
                int targetId = rawVal & ID_MASK;
                char[] iconText;

                // Once set, this flag holds for every later line in the same call and is cleared
                // only after the loop.
                if (GameCanvas.screenHeight <= 220 && (targetId >= 17 && targetId <= 21 || targetId >= 9 && targetId <= 16)) {
                    // no room beside the label on small screens: value goes on its own line
                    valueOnNextLine = true;
                }

                // Only nested items show a value: label items show their stored text, and other
                // items show the string their state picks from their row.
                if ((itemTable[targetId][0] & FLAG_IS_NESTED) != 0) {
                    if ((itemTable[targetId][0] & FLAG_IS_LABEL) != 0) {
                        iconText = itemLabels[targetId];
                    } else {
                        int subIdx = itemState[targetId] + 1;
                        int subResolvedId = itemTable[targetId][subIdx];
                        iconText = strings.getChars(subResolvedId);
                    }

                    int iconX = 0;
                    iconX = (GameCanvas.screenWidth >> 1) + iconOffset;

                    // Extends the bar under the value so the whole selected option is marked,
                    // either on the next row from `anchorX` + 8 or from the end of the text to the
                    // right edge.
                    if (i == selectedIndex) {
                        if (valueOnNextLine) {
                            g.fillRect(anchorX + 8, highlightTop + (font.getLineHeight() - 2),
                                GameCanvas.screenWidth, lineHeight);
                        } else {
                            g.fillRect(anchorX + textWidth, highlightTop,
                                GameCanvas.screenWidth - (anchorX + textWidth), lineHeight);
                        }
                    }

                    if (valueOnNextLine) {
                        font.drawChars(g, iconText, anchorX + 10, y + (font.getLineHeight() - 2), textAnchor);
                    } else {
                        font.drawChars(g, iconText, iconX, y, textAnchor);
                    }
                }
            }

            char[] chars;
            // Label pages draw the shared label text of their item instead of a line.
            if (this.isLabel) {
                chars = itemLabels[this.itemId];
            } else {
                chars = this.lines[i];
            }

            // On screens 128 pixels wide or less, text wider than the screen is shortened one
            // character at a time.
            if (GameCanvas.screenWidth <= 128) {
                BitmapFont f = font;
                StringBuffer sb = new StringBuffer("");
                TextBuffer.setChars(sb, chars);
                String truncated = sb.toString();
                if (f.stringWidth(truncated) > GameCanvas.screenWidth) {
                    // Any text wider than the screen is cut short until it fits with a trailing ".".
                    do {
                        truncated = truncated.substring(0, truncated.length() - 1);
                    } while (truncated.length() > 0 && f.stringWidth(truncated + ".") > GameCanvas.screenWidth);
                    truncated = truncated + ".";
                }
                chars = truncated.toCharArray();
            }

            font.drawChars(g, chars, anchorX, y, textAnchor);

            // On screens 220 pixels high or less, lines are packed two pixels closer, and a line
            // with its value below takes two such rows.
            if (GameCanvas.screenHeight <= 220) {
                if (valueOnNextLine) {
                    y += (font.getLineHeight() << 1) - 4;
                } else {
                    y += font.getLineHeight() - 2;
                }
            } else {
                y += font.getLineHeight();
            }
        }

        // Reset so the next call decides the value placement from scratch.
        valueOnNextLine = false;
        return highlightTop - 4;
    }

    /**
     * Draws only the selected line, centred at the given point whatever `textAnchor` says. An
     * out-of-range selection is reset to 0 and nothing is drawn this time.
     */
    public final void paintCurrent(Graphics g, BitmapFont font, int anchorX, int baseY, int textAnchor) {
        if (g == null) return;
        if (font == null) return;
        if (this.lines == null) return;
        if (this.selectedIndex >= this.lines.length) {
            this.selectedIndex = 0;
            return;
        }

        font.drawChars(g, this.lines[this.selectedIndex], anchorX, baseY,
                Graphics.HCENTER | Graphics.TOP);
    }

    // ---- Layout / animation system (static) ----

    public static void applyLayout(MenuEntry entry) {
        // Submenu pages leave the header, slot and `iconOffset` unchanged.
        if (entry.hasSubmenu) return;

        // On a 240-pixel-wide screen 0.040 gives an offset of about 9 pixels.
        iconOffset = FixedPoint.multiply(fontScale,
            FixedPoint.fromLong(GameCanvas.screenWidth)).integerPart();

        // Re-laying out the item already shown keeps its header where it is and does not restart
        // the slide.
        if (entry.itemId == currentItemId) return;

        // The old slot is kept so the end of this method can tell whether the slot changed.
        previousSlot = currentSlot;
        currentItemId = entry.itemId;
        currentSlot = itemSlots[currentItemId];
        slotColor = slotColors[currentSlot];

        slotY = FixedPoint.multiply(
            FixedPoint.fromLong(GameCanvas.screenHeight),
            slotOffsets[currentSlot]).integerPart();

        if ((slotFlags[currentSlot] & 0x20) == 0x20) {
            slotY = GameCanvas.screenHeight - slotY;
        }

        // A negative ID leaves no header text to draw.
        if (itemImageIds[currentItemId] < 0) {
            currentText = null;
        } else {
            currentText = GameController.text.getChars(itemImageIds[currentItemId]);
        }

        drawFlags = itemFlags[currentItemId];
        drawY = FixedPoint.multiply(
            FixedPoint.fromLong(GameCanvas.screenHeight),
            yFactors[currentItemId]).integerPart();

        // Centred headers take the full screen width as their x; other headers sit `widthFactor`
        // of the width in from the left, or from the right for RIGHT anchors.
        if ((itemFlags[currentItemId] & Graphics.HCENTER) == Graphics.HCENTER) {
            drawX = GameCanvas.screenWidth;
        } else {
            drawX = FixedPoint.multiply(
                FixedPoint.fromLong(GameCanvas.screenWidth),
                widthFactor).integerPart();
            if ((itemFlags[currentItemId] & Graphics.RIGHT) == Graphics.RIGHT) {
                drawX = GameCanvas.screenWidth - drawX;
            }
        }

        anchorFlags = itemAlign[currentItemId];
        anchorY = ScaledCanvas.mapY(
            FixedPoint.multiply(
                FixedPoint.fromLong(GameCanvas.screenHeight),
                heightFactors[currentItemId]).integerPart());

        // On small screens the list top is fixed at 24.
        if (GameCanvas.screenHeight <= 220) {
            anchorY = 24;
        }

        if ((itemAlign[currentItemId] & Graphics.HCENTER) == Graphics.HCENTER) {
            anchorX = GameCanvas.screenWidth;
        } else {
            anchorX = ScaledCanvas.mapX(
                FixedPoint.multiply(
                    FixedPoint.fromLong(GameCanvas.screenWidth),
                    anchorXFactor).integerPart());
            if ((itemAlign[currentItemId] & Graphics.RIGHT) == Graphics.RIGHT) {
                anchorX = GameCanvas.screenWidth - anchorX;
            }
        }

        // Staying on the same slot shows the header at rest at once; a new slot slides it in from
        // off screen.
        if (currentSlot == previousSlot) {
            animState = 1;
        } else {
            animState = 2;
        }

        if (animState == 1) return;

        if (slotSteps[currentSlot] == 4) {
            animOffset = GameCanvas.screenWidth - animStep;
        } else {
            animOffset = 0;
        }

        // The slide counts `animPosition` up from `animStep` to the screen width, so it lasts
        // (width - step) / step updates.
        animPosition = animStep;

        // With a 240-pixel screen and a 16-pixel step the ratio is 16 / 224 = 1/14, the share of
        // the distance covered per update over the 14 updates of the slide.
        FixedPoint ratio = FixedPoint.divide(
            FixedPoint.fromLong(animStep),
            FixedPoint.fromLong(GameCanvas.screenWidth - animStep));

        // A LEFT header starts just past the left edge at -textW and moves right by (rest x +
        // textW) / 14 each update, so it ends near its rest x.
        if ((drawFlags & Graphics.LEFT) == Graphics.LEFT) {
            int startX = drawX;
            int textW = GameController.bodyFont.measureWidth(currentText, 0, currentText.length);
            drawX = -textW;
            animSpeed = FixedPoint.multiply(ratio,
                FixedPoint.fromLong(startX + textW)).integerPart();
        } else {
            // Other headers start past the right edge at width + textW and move left by (width -
            // rest x + textW) / 14 each update.
            int remaining = GameCanvas.screenWidth - drawX;
            int textW = GameController.bodyFont.measureWidth(currentText, 0, currentText.length);
            drawX = GameCanvas.screenWidth + textW;
            animSpeed = -FixedPoint.multiply(ratio,
                FixedPoint.fromLong(remaining + textW)).integerPart();
        }
    }

    /**
     * Used by the cycling state: only the slot, `slotY`, `animOffset` and `animPosition` change,
     * and the header keeps its text and speed. Slot -1 stops the animation in the idle state.
     */
    public static void setSlot(byte slot) {
        animState = 0;
        previousSlot = currentSlot;
        currentSlot = slot;

        if (slot == -1) {
            animState = 1;
            return;
        }

        slotY = FixedPoint.multiply(
            FixedPoint.fromLong(GameCanvas.screenHeight),
            slotOffsets[currentSlot]).integerPart();

        if ((slotFlags[currentSlot] & 0x20) == 0x20) {
            slotY = GameCanvas.screenHeight - slotY;
        }

        if (slotSteps[currentSlot] == 4) {
            animOffset = GameCanvas.screenWidth - animStep;
        } else {
            animOffset = 0;
        }
        animPosition = animStep;
    }

    /**
     * Call once per frame; how fast the header moves depends on how often this runs.
     */
    public static void updateAnimation() {
        switch (animState) {
            case 0: // transitioning – slide text in
            case 2: {
                // No slot, or a slide already at its end, means there is nothing to move.
                if (currentSlot < 0) return;
                if (animPosition >= GameCanvas.screenWidth) return;

                if (slotSteps[currentSlot] == 4) {
                    animOffset -= animStep;
                }
                animPosition += animStep;
                drawX += animSpeed;

                // A slide started by `applyLayout` (state 2) comes to rest; one started by the
                // cycle (state 0) records the time and waits in state 3.
                if (animPosition >= GameCanvas.screenWidth) {
                    if (animState == 2) {
                        animState = 1;
                    } else {
                        animStartTime = System.currentTimeMillis();
                        animState = 3;
                    }
                }
                break;
            }
            case 1: // idle – holding on current slot
                return;
            case 3: { // delay before next slot
                long elapsed = System.currentTimeMillis();
                // After `animDelay` ms the next slot is chosen, wrapping from 4 back to 0, and its
                // slide starts in state 0.
                if (elapsed - animStartTime > animDelay) {
                    byte next = (byte) (currentSlot + 1);
                    if (next >= 5) next = 0;
                    setSlot(next);
                    animState = 0;
                }
                break;
            }
        }
    }

    /**
     * Returns true only while the header is at rest, so callers can tell the slide has finished.
     */
    public static boolean drawAnimation(Graphics g) {
        drawBackground(g);
        drawLabel(g, currentText, drawX, drawY, drawFlags);
        if (animState == 1) return true;
        return false;
    }

    /**
     * Draws the header text and a white underline just below it: LEFT text is underlined from the
     * screen's left edge to its end, other text from its start to the right edge. Null text draws
     * nothing.
     */
    public static void drawLabel(Graphics g, char[] text, int x, int y, int anchor) {
        if (text == null) return;

        int titleY = y;
        // On screens 220 pixels high or less the header sits at `lineSpacing` from the top instead
        // of its computed y.
        if (GameCanvas.screenHeight <= 220) {
            titleY = lineSpacing;
        }

        GameController.bodyFont.drawChars(g, text, x, titleY, anchor);

        int lineEndX;
        int lineStartX;
        int underlineY = titleY + GameController.bodyFont.getMaxHeight();

        if ((anchor & Graphics.LEFT) == Graphics.LEFT) {
            lineStartX = 0;
            lineEndX = x + GameController.bodyFont.measureWidth(text, 0, text.length);
        } else {
            lineStartX = x - GameController.bodyFont.measureWidth(text, 0, text.length);
            lineEndX = GameCanvas.screenWidth;
        }

        g.setColor(0xFFFFFF);
        g.drawLine(lineStartX, underlineY, lineEndX, underlineY);
    }

    /**
     * Clears the whole screen to black first so areas the background image does not cover are
     * blank, then draws the image at the top-left corner (TOP | LEFT).
     */
    public static void drawBackground(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(backgroundImage, 0, 0, 0x14);
    }
}
