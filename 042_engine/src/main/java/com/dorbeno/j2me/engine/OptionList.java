/*
 * Builds and draws scrollable option lists, and runs a shared title-banner animation keyed by the
 * list being shown. A list comes either from raw label texts or from an int descriptor whose
 * entries are resolved to text through a TextSource, and parent links chain lists into a stack
 * that release() pops. All instances share the static itemTable, itemValues and itemNames: a
 * descriptor row can point at another item to show its stored value beside the label, and
 * storeSelection() writes a choice back. create() and release() call refresh(), which recomputes
 * the banner colour and layout from static per-item and per-type tables. A caller then drives
 * updateAnimation() and paintScene() each frame.
 */
package com.dorbeno.j2me.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.PixelMath;
import unnamed.ResourceReader;

public final class OptionList
{
	/**
	 * Row index of the highlighted option, kept within 0..itemCount-1 by handleKey; paint() draws
	 * no highlight bar when it matches no row.
	 */
	public int selected;
	/**
	 * Set from header bit 0x2000; a persistent list makes refresh() return at once, so the banner
	 * state of the list below it is kept.
	 */
	public boolean persistent;
	/**
	 * Previous list in the menu stack, returned by release() so the caller can step back.
	 */
	public OptionList parent;
	private char[][] labels;
	/**
	 * Null for lists built by createFromText; otherwise element 0 is the header word and each
	 * later element describes one row.
	 */
	public int[] descriptor;
	private TextSource pool;
	private int itemCount;

	private OptionList(OptionList p) {
		this.persistent = false;
		this.index = 0;
		this.selected = 0;
		this.labelHeight = 0;
		this.labelWidth = 0;
		this.parent = p;
		// Every new list resets the shared topY, which drawText uses as the title line on short
		// screens.
		OptionList.topY = 2;
	}
	
	/**
	 * Null texts gives a one-row list holding a single space. Bit 0 of flags adds "< " before
	 * every label but the first and " >" after every label but the last, e.g. three texts give "A
	 * >", "< B >", "< C".
	 */
	public static OptionList createFromText(final char[][] texts, final OptionList parent, final int flags) {
		final OptionList list = new OptionList(parent);
		int count = 0;
		// Lists made here have no descriptor, so getValue() returns -1 for them and handleKey is
		// never blocked by the 0x4000 header bit.
		if (texts == null) {
			(list.labels = new char[1][])[0] = new char[] { ' ' };
		}
		else {
			for (int i = 0; i < texts.length; ++i) {
				if (texts[i] != null) {
					++count;
				}
			}
			list.labels = new char[count][];
			final StringBuffer sb = new StringBuffer();
			// The same buffer is reused for every label and is cleared before each one.
			for (int k = 0; k < texts.length && texts[k] != null; ++k) {
				// bit 0: decorate each label with "< " / " >" scroll markers
				if ((flags & 0x1) != 0x0) {
					sb.setLength(0);
					TextSource.append(sb, texts[k]);
					if (k > 0) {
						TextSource.append("< ", sb);
					}
					if (k < count - 1) {
						TextSource.append(sb, " >");
					}
					list.labels[k] = TextSource.toChars(sb);
				}
				else {
					list.labels[k] = texts[k];
				}
			}
		}
		// labelWidth and labelHeight stay 0 here, so a framed paint of such a list draws a
		// zero-sized box unless measure() is called first.
		list.descriptor = null;
		list.itemCount = list.labels.length;
		return list;
	}
	
	/**
	 * Returns null when either source is missing. index selects this list's row in the static item
	 * tables and later drives refresh(). labelWidth becomes the widest row and labelHeight the sum
	 * of row heights, which paint() uses to size its frame.
	 */
	public static OptionList create(final TextSource textSource, final int index, final int[] descriptor, final OptionList parent) {
		if (textSource == null || descriptor == null) {
			return null;
		}
		final OptionList optionList = new OptionList(parent);
		optionList.index = index;
		// header word: 0x2000 persistent, 0x4000 label taken from the item name table,
		// 0x8000 preset selection in the low 12 bits
		final int header = descriptor[0];
		if ((header & 0x2000) != 0x0) {
			optionList.persistent = true;
		}
		textSource.textAt(header & 0xFFF);
		optionList.labels = new char[descriptor.length - 1][];
		// A table-labelled list keeps its label slots null and shows itemNames[index] instead. A
		// stored value below 0 means unset (the static initializer writes -1), so descriptor[3]
		// becomes its default.
		if ((header & 0x4000) != 0x0) {
			optionList.labelFromTable = true;
			if (itemValues[index] < 0) {
				itemValues[index] = descriptor[3];
			}
		}
		else {
			for (int i = 1; i < descriptor.length; ++i) {
				final int entry = descriptor[i];
				char[] text;
				// 0x1000: the entry refers to another item of the table
				if ((entry & 0x1000) != 0x0) {
					final int itemIndex = entry & 0xFFF;
					text = textSource.textAt(itemTable[itemIndex][0] & 0xFFF);
					final char[] lookupText = Engine.lookupText(itemIndex, itemValues[itemIndex], false, false);
					if (lookupText != null) {
						itemNames[itemIndex] = lookupText;
					}
				}
				else {
					text = textSource.textAt(entry);
				}
				optionList.labels[i - 1] = text;
				// Element 0 of the metrics is used as the width and element 2 as the height.
				final int[] measureMetrics = Engine.font.measureMetrics(text, 0, text.length);
				if (measureMetrics[0] > optionList.labelWidth) {
					optionList.labelWidth = measureMetrics[0];
				}
				optionList.labelHeight += measureMetrics[2];
			}
		}
		optionList.pool = textSource;
		optionList.descriptor = descriptor;
		// Selection source in order: the item's stored value for a table-labelled list, else the
		// 0x8000 preset (header 0x8003 gives row 3), else row 0.
		int selected = 0;
		if (optionList.labelFromTable) {
			selected = itemValues[optionList.index];
		}
		else if ((header & 0x8000) != 0x0) {
			selected = (header & 0xFFF);
		}
		optionList.selected = selected;
		optionList.itemCount = optionList.labels.length;
		// Runs the banner setup for this list's index; it must come after index and persistent are
		// set.
		refresh(optionList);
		return optionList;
	}
	
	/**
	 * Drops this list's rows and returns its parent. If there is a parent, its banner state is
	 * recomputed. If not, lastIndex becomes -1 so the next refresh() redoes the full setup even
	 * for the same index.
	 */
	public final OptionList release() {
		this.labels = null;
		this.descriptor = null;
		if (this.parent != null) {
			refresh(this.parent);
		}
		else {
			OptionList.lastIndex = -1;
		}
		return this.parent;
	}
	
	public final void setLabel(final int slot, final char[] text) {
		if (this.labels == null) {
			return;
		}
		if (text == null) {
			return;
		}
		if (0 >= this.labels.length) {
			return;
		}
		this.labels[0] = text;
	}
	
	public final int getSelected() {
		return this.selected;
	}
	
	public final void setSelected(final int selected) {
		if (this.labels == null) {
			return;
		}
		if (1 >= this.labels.length) {
			return;
		}
		this.selected = 1;
	}
	
	/**
	 * Returns true when the item's header carries 0x2000. For a list with its own rows it also
	 * copies selected into itemValues[index], where paint() of any list referencing this item will
	 * read it. A table-labelled list keeps its value as is.
	 */
	public final boolean storeSelection() {
		if ((itemTable[this.index][0] & 0x2000) != 0x0) {
			if (!this.labelFromTable) {
				itemValues[this.index] = this.selected;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns -1 when there is no descriptor, and the stored item value for a table-labelled list.
	 * Otherwise it returns the raw descriptor entry of the selected row, which may still carry the
	 * 0x1000 reference flag.
	 */
	public final int getValue() {
		if (this.descriptor == null) {
			return -1;
		}
		if (this.labelFromTable) {
			return itemValues[this.index];
		}
		return this.descriptor[this.selected + 1];
	}
	
	/**
	 * Moves the selection by one row and clears the handled key bit through GameCanvas so the same
	 * press is not seen again. It stops at row 0 and at itemCount-1: with 3 rows and selected 2,
	 * "next" leaves it at 2 but still returns true. Lists whose header has 0x4000 never react.
	 */
	public final boolean handleKey(final int prevMask, final int nextMask, final int pressed) {
		if (this.descriptor != null && (this.descriptor[0] & 0x4000) != 0x0) {
			return false;
		}
		if ((pressed & prevMask) != 0x0) {
			this.selected = ((this.selected <= 0) ? 0 : (this.selected - 1));
			GameCanvas.clearKeyMask(prevMask);
			return true;
		}
		if ((pressed & nextMask) != 0x0) {
			this.selected = ((this.selected >= this.itemCount - 1) ? this.selected : (this.selected + 1));
			GameCanvas.clearKeyMask(nextMask);
			return true;
		}
		return false;
	}
	
	/**
	 * Widens labelWidth if the text is wider, and sets labelHeight to the height of this one text.
	 */
	public final void measure(final BitmapFont bitmapFont, final char[] text) {
		final int[] measureMetrics = bitmapFont.measureMetrics(text, 0, text.length);
		if (measureMetrics[0] > this.labelWidth) {
			this.labelWidth = measureMetrics[0];
		}
		this.labelHeight = measureMetrics[2];
	}
	
	/**
	 * Returns -1 when graphics, font or rows are missing. Otherwise it returns the y of the
	 * highlighted row, because highlightY is rowY + 4 and 4 is taken off again, or -5 when no row
	 * is selected. Anchor bits are read with the values of Graphics.RIGHT (8) and Graphics.HCENTER
	 * (1).
	 */
	public final int paint(final Graphics graphics, final BitmapFont fon, int x, final int y, final int anchor, final boolean framed) {
		int top = y;
		if (graphics == null) {
			return -1;
		}
		if (fon == null) {
			return -1;
		}
		if (this.labels == null) {
			return -1;
		}
		// On screens 176 px wide or less, a framed list is moved to x = 16 and 12 px lower before
		// its black box with white border is drawn.
		if (framed) {
			if (GameCanvas.width <= 176) {
				x = 16;
				top = y + 12;
			}
			graphics.setColor(0);
			graphics.fillRect(x - 4, top + 2, this.labelWidth + 8, this.labelHeight);
			graphics.setColor(16777215);
			graphics.drawRect(x - 4, top + 2, this.labelWidth + 8, this.labelHeight);
		}
		final int barHeight = fon.getLineHeight() - 2;
		int highlightY = -1;
		int rowY = top;
		// A table-labelled list has no rows of its own and draws just one line, its item name.
		final int rows = this.labelFromTable ? 1 : this.labels.length;
		for (int i = 0; i < rows; ++i) {
			if (i == this.selected) {
				graphics.setColor(OptionList.highlightColor);
				final int pad = framed ? 3 : 4;
				// Example with labelWidth 60 and pad 4: barWidth = 60 + 8 + 1 = 69. A centred
				// anchor puts barX at x - 34 + 4, a right anchor at x - 69 + 4, and anything else
				// at x - 4.
				final int barWidth = this.labelWidth + (pad << 1) + 1;
				highlightY = rowY + 4;
				int barX;
				if ((anchor & 0x8) == 0x8) {
					barX = x - barWidth + pad;
				}
				else if ((anchor & 0x1) == 0x1) {
					barX = x - (barWidth >> 1) + pad;
				}
				else {
					barX = x - pad;
				}
				final int width = GameCanvas.width;
				graphics.fillRect(barX, highlightY, barWidth, barHeight);
			}
			// Lists from createFromText have no descriptor, so their rows carry no item value.
			final int entry = (this.descriptor == null) ? 0 : this.descriptor[i + 1];
			// Rows that reference another item can draw that item's current value in a second
			// column, or under the label on short screens.
			if ((entry & 0x1000) != 0x0) {
				final int itemIndex = entry & 0xFFF;
				// On screens 220 px high or less, referencing items 9..21 switches on compact
				// layout. The flag stays on for the later rows of this call and is cleared only at
				// the end.
				if (GameCanvas.height <= 220 && (itemIndex >= 17 && itemIndex <= 21 || itemIndex >= 9 && itemIndex <= 16)) {
					this.compact = true;
				}
				final int itemHeader = itemTable[itemIndex][0];
				if ((itemHeader & 0x2000) != 0x0) {
					char[] valueText;
					// Items flagged 0x4000 show their itemNames text. The others show the option
					// text at stored value + 1 in their itemTable row, so value 0 picks the first
					// entry after the header and value 2 picks element 3.
					if ((itemHeader & 0x4000) != 0x0) {
						valueText = itemNames[itemIndex];
					}
					else {
						valueText = this.pool.textAt(itemTable[itemIndex][itemValues[itemIndex] + 1]);
					}
					// The value column starts at half the screen width plus marginPx, which
					// refresh() computes.
					final int valueX = (GameCanvas.width >> 1) + OptionList.marginPx;
					if (i == this.selected) {
						// The selected row's bar is extended under the value: in compact layout
						// one line lower and across the screen width, otherwise from the label's
						// right edge to the screen edge.
						if (this.compact) {
							graphics.fillRect(x + 8, highlightY + (fon.getLineHeight() - 2), GameCanvas.width, barHeight);
						}
						else {
							graphics.fillRect(x + this.labelWidth, highlightY, GameCanvas.width - (x + this.labelWidth), barHeight);
						}
					}
					// on small screens the value goes on its own line below the label
					if (this.compact) {
						fon.drawChars(graphics, valueText, x + 10, rowY + (fon.getLineHeight() - 2), anchor);
					}
					else {
						fon.drawChars(graphics, valueText, valueX, rowY, anchor);
					}
				}
			}
			char[] text;
			if (this.labelFromTable) {
				text = OptionList.itemNames[this.index];
			}
			else {
				text = this.labels[i];
			}
			// On screens 128 px wide or less an overlong label is cut to at most 16 chars plus ".".
			if (GameCanvas.width <= 128) {
				final BitmapFont bitmapFont = fon;
				final StringBuffer sb;
				TextSource.fill(sb = new StringBuffer(""), text);
				String s = sb.toString();
				if (bitmapFont.stringWidth(s) > GameCanvas.width) {
					s = new StringBuffer().append(s.substring(0, Math.min(16, s.length()))).append(".").toString();
				}
				text = s.toCharArray();
			}
			fon.drawChars(graphics, text, x, rowY, anchor);
			// Row pitch depends on the screen. With line height 14 it is 24 px for compact rows
			// and 12 px for others when the screen is 220 px high or less, and 14 px on taller
			// screens.
			if (GameCanvas.height <= 220) {
				if (this.compact) {
					rowY += (fon.getLineHeight() << 1) - 4;
				}
				else {
					rowY += fon.getLineHeight() - 2;
				}
			}
			else {
				rowY += fon.getLineHeight();
			}
		}
		// Compact layout is recomputed on every paint, so it does not carry over to the next
		// frame.
		this.compact = false;
		return highlightY - 4;
	}
	
	/**
	 * Draws only the selected label at the fixed anchor 17 (Graphics.TOP | Graphics.HCENTER). A
	 * selection past the last row is reset to 0 and nothing is drawn on that call.
	 */
	public final void paintLabel(final Graphics graphics, final BitmapFont fon, final int x, final int y, final int anchor) {
		if (graphics == null) {
			return;
		}
		if (fon == null) {
			return;
		}
		if (this.labels == null) {
			return;
		}
		if (this.selected >= this.labels.length) {
			this.selected = 0;
			return;
		}
		fon.drawChars(graphics, this.labels[this.selected], x, y, 17);
	}
	
	/**
	 * Display text per item index, filled with "---" for table-labelled items and updated from
	 * Engine.lookupText. It is shared by every list.
	 */
	public static char[][] itemNames;
	public static ResourceReader owner;
	/**
	 * Title y on screens 220 px high or less, used by drawText.
	 */
	public static int topY;
	public int index;
	public int labelWidth;
	public int labelHeight;
	public boolean labelFromTable;
	private boolean compact = false;
	/**
	 * Pixel offset of the value column past mid-screen, set to width * marginFactor by refresh().
	 */
	public static int marginPx;
	private static FixedDecimal marginFactor;
	/**
	 * Stored choice per item index, shared across all lists; -1 means not yet set.
	 */
	public static int[] itemValues;
	public static boolean[] visitedFlags;
	private static int[] alignFlags;
	private static FixedDecimal[] offsetFactors;
	private static int[] stepSizes;
	private static int[] colors;
	public static int highlightColor;
	public static char[] currentText;
	private static int groupTick;
	private static int groupIndex;
	/**
	 * Item index whose banner setup is current; -1 forces the next refresh() to recompute.
	 */
	public static int lastIndex;
	/**
	 * Banner type 0..4 of the current item, or -1 when none. It indexes colors, offsetFactors,
	 * alignFlags and stepSizes.
	 */
	public static byte currentType;
	private static byte previousType;
	/**
	 * Banner state: 0 and 2 slide the title in, 1 cycles groups, 3 pauses before moving on to the
	 * next type.
	 */
	private static byte state;
	private static int xPos;
	private static int yPos;
	private static int rowAlignX;
	private static int frame;
	private static int stepPos;
	private static int styleFlags;
	private static int offsetX;
	public static int iconX;
	public static int iconY;
	public static int iconMode;
	private static int scrollStep;
	private static int stepCount;
	private static long pauseStart;
	private static int pauseDuration;
	private static long lastFrameTime;
	private static int frameDelay;
	private static int groupOffset;
	private static long lastTickTime;
	private static int stepHeight;
	private static FixedDecimal heightFactor;
	private static int[] iconIndices;
	private static FixedDecimal[] iconFactors;
	private static FixedDecimal offsetBase;
	private static FixedDecimal[] widthFactors;
	private static byte[] iconFlags;
	private static byte[] styleBits;
	private static byte[] typeCodes;
	public static Image backgroundImage;
	public static final int[][] itemTable;
	public static final int[][] extraTable;
	
	static {
		(new char[1])[0] = '>';
		// Pixel offsets are fractions of the screen size held as FixedDecimal. For a 176 px width,
		// 0.040 gives about 7 px.
		OptionList.marginFactor = FixedDecimal.fromString("0.040");
		OptionList.itemValues = new int[43];
		OptionList.visitedFlags = new boolean[23];
		OptionList.itemNames = new char[23][];
		// The five arrays below (alignFlags through colors) have one entry per banner type 0..4.
		OptionList.alignFlags = new int[] { 16, 32, 16, 32, 16 };
		OptionList.offsetFactors = new FixedDecimal[] { FixedDecimal.fromString("0.050"), FixedDecimal.ZERO, FixedDecimal.fromString("0.028"), FixedDecimal.fromString("0.000"), FixedDecimal.fromString("0.000") };
		OptionList.stepSizes = new int[] { 8, 8, 4, 8, 4 };
		OptionList.colors = new int[] { 1787000, 13700703, 16405025, 3972320, 12368951 };
		OptionList.lastIndex = -1;
		OptionList.currentType = -1;
		OptionList.previousType = -1;
		OptionList.stepHeight = 16;
		OptionList.frameDelay = 80;
		OptionList.pauseDuration = 1500;
		OptionList.stepCount = 4;
		// The arrays from here to iconFlags have one entry per item index, matching the 43 rows of
		// itemTable and the size of itemValues.
		OptionList.iconIndices = new int[] { 152, 124, 90, 90, 90, 90, 90, 90, 148, 177, 177, 177, 177, 177, 177, 177, 177, 90, 90, 90, 90, 90, 225, 90, 90, 90, 108, 108, 90, 114, 114, 158, 160, 162, 162, 173, 177, 207, 209, 212, 214, 93, 205 };
		OptionList.offsetBase = FixedDecimal.fromString("0.113");
		OptionList.widthFactors = new FixedDecimal[] { FixedDecimal.fromString("0.420"), FixedDecimal.fromString("0.040"), FixedDecimal.fromString("0.644"), FixedDecimal.fromString("0.644"), FixedDecimal.fromString("0.644"), FixedDecimal.fromString("0.644"), FixedDecimal.fromString("0.644"), FixedDecimal.fromString("0.644"), FixedDecimal.fromString("0.040"), FixedDecimal.fromString("0.420"), FixedDecimal.fromString("0.420"), FixedDecimal.fromString("0.420"), FixedDecimal.fromString("0.420"), FixedDecimal.fromString("0.420"), FixedDecimal.fromString("0.420"), FixedDecimal.fromString("0.420"), FixedDecimal.fromString("0.420"), FixedDecimal.fromString("0.644"), FixedDecimal.fromString("0.644"), FixedDecimal.fromString("0.644"), FixedDecimal.fromString("0.644"), FixedDecimal.fromString("0.644"), FixedDecimal.fromString("0.320"), FixedDecimal.fromString("0.644"), FixedDecimal.fromString("0.644"), FixedDecimal.fromString("0.644"), FixedDecimal.fromString("0.040"), FixedDecimal.fromString("0.040"), FixedDecimal.fromString("0.644"), FixedDecimal.fromString("0.420"), FixedDecimal.fromString("0.420"), FixedDecimal.fromString("0.040"), FixedDecimal.fromString("0.320"), FixedDecimal.fromString("0.040"), FixedDecimal.fromString("0.040"), FixedDecimal.fromString("0.680"), FixedDecimal.fromString("0.420"), FixedDecimal.fromString("0.040"), FixedDecimal.fromString("0.040"), FixedDecimal.fromString("0.040"), FixedDecimal.fromString("0.040"), FixedDecimal.fromString("0.040") , FixedDecimal.fromString("0.320")};
		OptionList.styleBits = new byte[] { 4, 4, 1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 8, 4, 8, 8, 8, 8, 4, 4 };
		OptionList.typeCodes = new byte[] { 4, 3, 4, 4, 4, 4, 4, 4, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 0, 0, 4, 3, 3, 1, 4, 4, 1, 3, 3, 3, 2, 4, 1, 1, 1, 1, 3, 3 };
		OptionList.heightFactor = FixedDecimal.fromString("0.047");
		OptionList.iconFactors = new FixedDecimal[] { FixedDecimal.fromString("0.500"), FixedDecimal.fromString("0.120"), FixedDecimal.fromString("0.580"), FixedDecimal.fromString("0.580"), FixedDecimal.fromString("0.580"), FixedDecimal.fromString("0.580"), FixedDecimal.fromString("0.580"), FixedDecimal.fromString("0.580"), FixedDecimal.fromString("0.120"), FixedDecimal.fromString("0.500"), FixedDecimal.fromString("0.500"), FixedDecimal.fromString("0.500"), FixedDecimal.fromString("0.500"), FixedDecimal.fromString("0.500"), FixedDecimal.fromString("0.500"), FixedDecimal.fromString("0.500"), FixedDecimal.fromString("0.500"), FixedDecimal.fromString("0.580"), FixedDecimal.fromString("0.580"), FixedDecimal.fromString("0.580"), FixedDecimal.fromString("0.580"), FixedDecimal.fromString("0.580"), FixedDecimal.fromString("0.400"), FixedDecimal.fromString("0.515"), FixedDecimal.fromString("0.515"), FixedDecimal.fromString("0.580"), FixedDecimal.fromString("0.120"), FixedDecimal.fromString("0.120"), FixedDecimal.fromString("0.580"), FixedDecimal.fromString("0.500"), FixedDecimal.fromString("0.500"), FixedDecimal.fromString("0.120"), FixedDecimal.fromString("0.400"), FixedDecimal.fromString("0.120"), FixedDecimal.fromString("0.120"), FixedDecimal.fromString("0.750"), FixedDecimal.fromString("0.500"), FixedDecimal.fromString("0.120"), FixedDecimal.fromString("0.120"), FixedDecimal.fromString("0.120"), FixedDecimal.fromString("0.120"), FixedDecimal.fromString("0.120") , FixedDecimal.fromString("0.500")};
		OptionList.iconFlags = new byte[] { 4, 4, 1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 8, 8, 4, 8, 8, 4, 4, 4, 8, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };
		// Each row begins with a header using the same bits as a descriptor's element 0: 0x2000
		// value is stored, 0x4000 table-labelled, low 12 bits the title text index. The rest of a
		// row is read as in create() and paint().
		itemTable = new int[][] { { 152, 153, 156, 154, 155, 157 }, { 124, 125, 126, 127, 128 }, { 8316, 125, 126, 127, 128 }, { 8321, 130, 131 }, { 8324, 133, 134 }, { 8327, 136, 137, 138 }, { 8331, 140, 141, 142 }, { 8335, 144, 145, 146, 147 }, { 148, 149, 150 }, { 24754, 41, 1, 21 }, { 24756, 20, 0, 5 }, { 8373, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191 }, { 8384, 193, 194 }, { 8387, 196, 197 }, { 24774, 10, 1, 10 }, { 8391, 100, 101, 102, 103, 104, 105, 106, 107 }, { 8393, 202, 203, 204 }, { 8355, 100, 101, 102, 103, 104, 105, 106, 107 }, { 24740, 41, 1, 21 }, { 8357, 166, 167 }, { 8360, 169, 170, 171 }, { 24748, 99, 1, 10 }, { 8417, 226, 227 }, { 90, 205, 4131, 158, 4137, 4125, 4133, 96, 97, 98 }, { 90, 205, 4131, 158, 4137, 4125, 4133, 96, 98 }, { 99, 100, 101, 102, 104, 105, 106 }, { 108, 109, 4126, 4137, 4133, 113 }, { 108, 109, 4126, 4137, 4133, 57 }, { 152, 153, 154, 155, 157, 156 }, { 114, 4098, 4099, 4101, 4102, 4103, 122, 4130 }, { 114, 4098, 4099, 4102, 4103 }, { 158, 109, 110, 4130 }, { 160, 223, 4118, 224 }, { 162, 4113, 4114, 4115, 4116, 4117, 224 }, { 162, 4113, 4114, 4115, 4116, 4117 }, { 173, 175, 176 }, { 177, 4105, 4106, 4107, 4108, 4109, 4110, 4111, 4112, 224 }, { 207, 208, 4134, 4135, 4136, 222 }, { 209, 210, 211 }, { 212, 213, 100, 101, 102, 103, 104, 105, 106 }, { 214, 215, 216, 217, 218, 219, 220, 221 }, { 93, 420, 421 }, { 205, 109, 110 } };
		extraTable = new int[][] { { 32768, 228, 229, 230 }, { 32768, 231 }, { 32769, 233, 232 }, { 32769, 235, 234 } };
		int i = 0;
		final int count = OptionList.itemValues.length + 0;
		// Sets every item's starting value: -1 and a "---" name for table-labelled items, 0 for
		// the others.
		while (i < count) {
			if (i < 22) {
				OptionList.visitedFlags[i] = false;
			}
			if ((OptionList.itemTable[i][0] & 0x4000) != 0x0) {
				OptionList.itemValues[i] = -1;
				OptionList.itemNames[i] = "---".toCharArray();
			}
			else {
				OptionList.itemValues[i] = 0;
			}
			++i;
		}
	}
	
	/**
	 * Persistent lists leave all banner state untouched. marginPx is recomputed on every other
	 * call, but the rest is rebuilt only when the index changes: highlight colour, row alignment,
	 * title text and position, and icon position. The title slides in only when the banner type
	 * differs from the previous one; otherwise the state goes straight to 1.
	 */
	public static void refresh(final OptionList optionList) {
		if (optionList.persistent) {
			return;
		}
		OptionList.marginPx = FixedDecimal.multiply(OptionList.marginFactor, FixedDecimal.fromLong(GameCanvas.width)).intPart();
		if (optionList.index == OptionList.lastIndex) {
			return;
		}
		OptionList.previousType = OptionList.currentType;
		OptionList.lastIndex = optionList.index;
		// Maps the item index to its banner type; from here the type selects the per-type tables
		// and lastIndex selects the per-item ones.
		OptionList.currentType = OptionList.typeCodes[OptionList.lastIndex];
		OptionList.highlightColor = OptionList.colors[OptionList.currentType];
		OptionList.rowAlignX = FixedDecimal.multiply(FixedDecimal.fromLong(GameCanvas.height), OptionList.offsetFactors[OptionList.currentType]).intPart();
		// Alignment flag 0x20 mirrors the offset from the bottom edge: height 208 with factor
		// 0.050 gives about 10, then 198.
		if ((OptionList.alignFlags[OptionList.currentType] & 0x20) == 0x20) {
			OptionList.rowAlignX = GameCanvas.height - OptionList.rowAlignX;
		}
		if (OptionList.iconIndices[OptionList.lastIndex] < 0) {
			OptionList.currentText = null;
		}
		else {
			OptionList.currentText = Engine.iconTable.get(OptionList.iconIndices[OptionList.lastIndex]);
		}
		OptionList.styleFlags = OptionList.styleBits[OptionList.lastIndex];
		OptionList.yPos = FixedDecimal.multiply(FixedDecimal.fromLong(GameCanvas.height), OptionList.widthFactors[OptionList.lastIndex]).intPart();
		// Style bit 1 pins the title x to the right screen edge. Otherwise it is width * 0.113,
		// mirrored from the right edge when bit 8 is set.
		if ((OptionList.styleBits[OptionList.lastIndex] & 0x1) == 0x1) {
			OptionList.xPos = GameCanvas.width;
		}
		else {
			OptionList.xPos = FixedDecimal.multiply(FixedDecimal.fromLong(GameCanvas.width), OptionList.offsetBase).intPart();
			if ((OptionList.styleBits[OptionList.lastIndex] & 0x8) == 0x8) {
				OptionList.xPos = GameCanvas.width - OptionList.xPos;
			}
		}
		OptionList.iconMode = OptionList.iconFlags[OptionList.lastIndex];
		OptionList.iconY = PixelMath.toPixelsCeil(FixedDecimal.multiply(FixedDecimal.fromLong(GameCanvas.height), OptionList.iconFactors[OptionList.lastIndex]).intPart());
		// Short screens ignore the computed icon y and use a fixed 24 px.
		if (GameCanvas.height <= 220) {
			OptionList.iconY = 24;
		}
		if ((OptionList.iconFlags[OptionList.lastIndex] & 0x1) == 0x1) {
			OptionList.iconX = GameCanvas.width;
		}
		else {
			OptionList.iconX = PixelMath.toPixelsFloor(FixedDecimal.multiply(FixedDecimal.fromLong(GameCanvas.width), OptionList.heightFactor).intPart());
			if ((OptionList.iconFlags[OptionList.lastIndex] & 0x8) == 0x8) {
				OptionList.iconX = GameCanvas.width - OptionList.iconX;
			}
		}
		if (OptionList.currentType == OptionList.previousType) {
			OptionList.state = 1;
		}
		else {
			OptionList.state = 2;
		}
		if (OptionList.state == 1) {
			return;
		}
		// Types with step size 4 start offsetX at width - stepHeight, so updateAnimation can step
		// it left by stepHeight per frame.
		if (OptionList.stepSizes[OptionList.currentType] == 4) {
			OptionList.offsetX = GameCanvas.width - OptionList.stepHeight;
		}
		else {
			OptionList.offsetX = 0;
		}
		OptionList.stepPos = OptionList.stepHeight;
		OptionList.frame = 0;
		// divide is the share of the travel covered per frame. With width 176 it is 16 / 160 =
		// 0.1, and stepPos needs (176 - 16) / 16 = 10 frames to reach the width, so the slide
		// covers the whole distance.
		final FixedDecimal divide = FixedDecimal.divide(FixedDecimal.fromLong(OptionList.stepHeight), FixedDecimal.fromLong(GameCanvas.width - OptionList.stepHeight));
		// start the title off-screen and slide it towards its target position
		if ((OptionList.styleFlags & 0x4) == 0x4) {
			final int xPos = OptionList.xPos;
			OptionList.xPos = -Engine.font.measureWidth(OptionList.currentText, 0, OptionList.currentText.length);
			OptionList.scrollStep = FixedDecimal.multiply(divide, FixedDecimal.fromLong(xPos + Engine.font.measureWidth(OptionList.currentText, 0, OptionList.currentText.length))).intPart();
		}
		else {
			// Otherwise the title starts at width + textWidth and moves left by (width - target) +
			// textWidth, which ends it at the target x.
			final int distance = GameCanvas.width - OptionList.xPos;
			OptionList.xPos = GameCanvas.width + Engine.font.measureWidth(OptionList.currentText, 0, OptionList.currentText.length);
			OptionList.scrollStep = -FixedDecimal.multiply(divide, FixedDecimal.fromLong(distance + Engine.font.measureWidth(OptionList.currentText, 0, OptionList.currentText.length))).intPart();
		}
	}
	
	/**
	 * Starts a new slide for the given type without the title setup done by refresh(). Type -1
	 * skips the slide, goes to group cycling and picks a random group. Callers that want a plain
	 * slide must leave state at 0, which this method sets first.
	 */
	public static void selectType(final byte currentType) {
		OptionList.state = 0;
		OptionList.previousType = OptionList.currentType;
		OptionList.currentType = currentType;
		if (currentType == -1) {
			OptionList.state = 1;
			chooseGroup();
			return;
		}
		OptionList.rowAlignX = FixedDecimal.multiply(FixedDecimal.fromLong(GameCanvas.height), OptionList.offsetFactors[OptionList.currentType]).intPart();
		if ((OptionList.alignFlags[OptionList.currentType] & 0x20) == 0x20) {
			OptionList.rowAlignX = GameCanvas.height - OptionList.rowAlignX;
		}
		if (OptionList.stepSizes[OptionList.currentType] == 4) {
			OptionList.offsetX = GameCanvas.width - OptionList.stepHeight;
		}
		else {
			OptionList.offsetX = 0;
		}
		OptionList.stepPos = OptionList.stepHeight;
		OptionList.frame = 0;
	}
	
	/**
	 * Advances the banner one step per call. States 0 and 2 move the title by scrollStep until
	 * stepPos reaches the screen width; then state 2 turns into group cycling, while state 0
	 * records the time and pauses in state 3. The frame counter 0..4 also advances in these states
	 * at most once every 80 ms.
	 */
	public static void updateAnimation() {
		switch (OptionList.state) {
			case 0:
			case 2: {
				if (OptionList.currentType < 0) {
					return;
				}
				if (OptionList.stepPos < GameCanvas.width) {
					if (OptionList.stepSizes[OptionList.currentType] == 4) {
						OptionList.offsetX -= OptionList.stepHeight;
					}
					OptionList.stepPos += OptionList.stepHeight;
					OptionList.xPos += OptionList.scrollStep;
					if (OptionList.stepPos >= GameCanvas.width) {
						if (OptionList.state == 2) {
							OptionList.state = 1;
							chooseGroup();
						}
						else {
							OptionList.pauseStart = System.currentTimeMillis();
							OptionList.state = 3;
						}
					}
				}
				if (OptionList.frame < 4 && System.currentTimeMillis() - OptionList.lastFrameTime > OptionList.frameDelay) {
					++OptionList.frame;
					OptionList.lastFrameTime = System.currentTimeMillis();
					return;
				}
				break;
			}
			case 1: {
				// In state 1 groupTick grows by one every 600 ms up to the group's count from the
				// owner's table. After a further pauseDuration (1500 ms) a new group is chosen,
				// which resets groupTick to -1.
				if (OptionList.groupTick >= OptionList.owner.table.countOf(OptionList.groupIndex)) {
					if (System.currentTimeMillis() - OptionList.lastTickTime > OptionList.pauseDuration) {
						chooseGroup();
						return;
					}
				}
				else if (System.currentTimeMillis() - OptionList.lastTickTime > 600L) {
					++OptionList.groupTick;
					OptionList.lastTickTime = System.currentTimeMillis();
				}
				return;
			}
			case 3: {
				// After the pause the type cycles 0, 1, 2, 3, 4 and back to 0. State 0 is set
				// again after selectType so the next slide ends in another pause.
				if (System.currentTimeMillis() - OptionList.pauseStart > OptionList.pauseDuration) {
					byte next = (byte)(OptionList.currentType + 1);
					if (next >= 5) {
						next = 0;
					}
					selectType(next);
					OptionList.state = 0;
					return;
				}
				break;
			}
		}
	}
	
	/**
	 * Draws the background and the title. Returns true once the slide is over and groups are
	 * cycling (state 1).
	 */
	public static boolean paintScene(final Graphics graphics) {
		drawBackground(graphics);
		drawText(graphics, OptionList.currentText, OptionList.xPos, OptionList.yPos, OptionList.styleFlags);
		if (OptionList.state == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * On short screens the given y is replaced by topY. A white underline goes one font max height
	 * below the text. With anchor bit 4 (Graphics.LEFT) it runs from the left edge to the text's
	 * end; otherwise it runs from x minus the text width to the right screen edge, for text
	 * anchored at its right end.
	 */
	public static void drawText(final Graphics graphics, final char[] text, int x, int y, final int anchor) {
		if (text == null) {
			return;
		}
		int lineY = y;
		if (GameCanvas.height <= 220) {
			lineY = OptionList.topY;
		}
		Engine.font.drawChars(graphics, text, x, lineY, anchor);
		final int underlineY = lineY + Engine.font.getMaxHeight();
		int lineStart;
		int lineEnd;
		if ((anchor & 0x4) == 0x4) {
			lineStart = 0;
			lineEnd = x + Engine.font.measureWidth(text, 0, text.length);
		}
		else {
			lineStart = x - Engine.font.measureWidth(text, 0, text.length);
			lineEnd = GameCanvas.width;
		}
		graphics.setColor(16777215);
		graphics.drawLine(lineStart, underlineY, lineEnd, underlineY);
	}
	
	public static void drawBackground(final Graphics graphics) {
		graphics.setColor(0);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image fills from the top-left corner.
		graphics.drawImage(OptionList.backgroundImage, 0, 0, 20);
	}
	
	/**
	 * Picks a random group from the current type's block of stepCount groups; type 2 with
	 * stepCount 4 gives group 8..11, and type -1 first picks a random type. The offset is random
	 * but keeps half the group's width clear of the edges.
	 */
	private static void chooseGroup() {
		int base;
		if (OptionList.currentType < 0) {
			base = Math.abs(GameCanvas.random.nextInt()) % 5 * OptionList.stepCount;
		}
		else {
			base = OptionList.currentType * OptionList.stepCount;
		}
		OptionList.groupIndex = base + Math.abs(GameCanvas.random.nextInt()) % OptionList.stepCount;
		OptionList.groupTick = -1;
		if (OptionList.currentType < 0) {
			OptionList.groupOffset = Math.abs(GameCanvas.random.nextInt()) % (GameCanvas.height - OptionList.owner.table.widthOf(OptionList.groupIndex)) + (OptionList.owner.table.widthOf(OptionList.groupIndex) >> 1);
		}
		else {
			// Groups of a banner type stay within one half of the height.
			final int span = GameCanvas.height - (GameCanvas.height >> 1);
			OptionList.groupOffset = Math.abs(GameCanvas.random.nextInt()) % (span - OptionList.owner.table.widthOf(OptionList.groupIndex)) + (OptionList.owner.table.widthOf(OptionList.groupIndex) >> 1);
			// Types whose align flag is 16 move the offset into the lower half of the screen.
			if (OptionList.alignFlags[OptionList.currentType] == 16) {
				OptionList.groupOffset += GameCanvas.height >> 1;
			}
		}
		GameCanvas.random.nextInt();
		// Restarts the tick clock so state 1 counts from this choice.
		OptionList.lastTickTime = System.currentTimeMillis();
	}
}
