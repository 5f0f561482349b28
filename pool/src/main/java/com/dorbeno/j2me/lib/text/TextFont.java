/*
 * Bitmap font that maps each character of a loaded character string to the glyph at the same
 * position in a ClipState sheet, then measures and draws strings with it. The constructor takes
 * the string from a FontLoader, finds its lowest and highest character codes, and fills a table
 * from code to glyph index. Measuring and drawing both upper-case the input when the font has no
 * a–z glyph. Both resolve every character through resolveGlyph, which falls back to substitute
 * glyphs, and both advance a pen by each glyph's getWidth2 plus spacing. The copy constructor
 * shares the table and sheet with the original.
 */
package com.dorbeno.j2me.lib.text;

import com.dorbeno.j2me.lib.graphics.ClipState;
import com.dorbeno.j2me.lib.graphics.FontLoader;
import com.dorbeno.j2me.lib.graphics.Rect;
import com.dorbeno.j2me.lib.sys.MathUtil;

import javax.microedition.lcdui.Graphics;

public final class TextFont {
	// Upper-cases text, writing a sharp s as "SS"; text without lower-case letters is returned as is.
	public static String toUpperCaseText(String s) {
		// Null and empty strings are returned unchanged, with no buffer allocated.
		if (s == null || s.length() == 0) {
			return s;
		}
		// First pass: a string with no lower-case letter, such as "12:30", comes back as the same
		// instance.
		boolean isUpperAll = true;
		int len = s.length();
		for (int i = 0; i < len; i++) {
			if (Character.isLowerCase(s.charAt(i))) {
				isUpperAll = false;
				break;
			}
		}
		if (isUpperAll) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length() + 6);
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			char uch = ch;
			// Character.toUpperCase leaves this letter unchanged, so it is expanded by hand, as in
			// "straße" becoming "STRASSE".
			if (ch == 'ß') {
				sb.append("SS");
			} else {
				sb.append(Character.toUpperCase(uch));
			}
		}
		return sb.toString();
	}

	private String text;
	private ClipState font;
	private short[] charIndex;
	private short maxChar = 0;
	private short minChar = 255;
	private int totalAdvance = 0;
	public boolean upperCaseOnly;

	public int spacing = 1;
	/** Text colour the menus set (written from MainMenuScreen, its caller); glyphs are drawn in their own colours. */
	public int color;
	private int spaceWidth = 4;

	private int maxHeight = 0;

	public int offsetY = 0;
	public int offsetX = 0;

	private int letterSpacing = 0;

	private int extraSpacing = 0;

	private String key;

	private static int[] colorScratch = new int[4];

	public TextFont(FontLoader fontLoad, String key) {
		if (fontLoad == null) {
			return;
		}
		text = fontLoad.text;
		// The loader's text reference is handed over and cleared on the loader.
		fontLoad.text = null;
		this.key = key;
		font = fontLoad.getSheet(this.key);
		// An early return here or above leaves font and charIndex null.
		if (font == null) {
			return;
		}
		for (short i = 0; i < font.frameCount; i++) {
			maxHeight = MathUtil.max(font.getWidth2(i), maxHeight);
		}
		// Example: a text of "AB" gives minChar 65, maxChar 66 and a two-entry table. minChar
		// starts at 255, so it never exceeds 255.
		for (short i = 0; i < text.length(); i++) {
			if (text.charAt(i) > maxChar) {
				maxChar = (short) text.charAt(i);
			}
			if (text.charAt(i) < minChar) {
				minChar = (short) text.charAt(i);
			}
		}
		// Lookup table from character code (offset by minChar) to glyph index.
		charIndex = new short[(maxChar - minChar) + 1];
		for (short code = 0; code < (maxChar - minChar) + 1; code++) {
			// -1 marks codes in the range that have no glyph.
			charIndex[code] = -1;
		}
		upperCaseOnly = true;
		for (short glyph = 0; glyph < text.length(); glyph++) {
			// The glyph index is the character's position in the text; if a character appears
			// twice, the later position wins.
			charIndex[((short) text.charAt(glyph)) - minChar] = glyph;
			totalAdvance = MathUtil.max(font.getHeight2(glyph), totalAdvance);
			char ch = text.charAt(glyph);
			// Only ASCII a–z counts, so a font with only accented lower-case glyphs still
			// upper-cases its input.
			if (upperCaseOnly && ch >= 'a' && ch <= 'z') {
				upperCaseOnly = false;
			}
		}
	}

	/**
	 * spacing, spaceWidth and color are not copied and fall back to their initial values 1, 4 and
	 * 0.
	 */
	public TextFont(TextFont other) {
		text = other.text;
		font = other.font;
		maxHeight = other.maxHeight;
		maxChar = other.maxChar;
		minChar = other.minChar;
		charIndex = other.charIndex;
		totalAdvance = other.totalAdvance;
		key = other.key;
		upperCaseOnly = other.upperCaseOnly;
		offsetY = other.offsetY;
		offsetX = other.offsetX;
		letterSpacing = other.letterSpacing;
		extraSpacing = other.extraSpacing;
	}

	public final short getTotalWidth() {
		return (short) (totalAdvance + offsetY + offsetX);
	}

	private short glyphIndex(char c) {
		int index = (short) c - minChar;
		// Example: with minChar 32 and maxChar 122, 'z' maps to slot 90, while '{' gives 91, past
		// the table, and so returns -1.
		if (index < 0 || index > maxChar - minChar) {
			return (short) -1;
		}
		return charIndex[index];
	}

	// Characters without their own glyph are drawn with a substitute glyph.
	private short resolveGlyph(char c) {
		short idx = glyphIndex(c);
		// NUL, tab, newline, code 26 and space get no substitute and return their own lookup,
		// usually -1.
		if (idx == -1 && c != 0 && c != '\t' && c != '\n' && c != 26
				&& c != ' ') {
			if ("\ufffd\ufffd\ufffd\ufffd".indexOf(c) >= 0) {
				return glyphIndex('A');
			}
			if ("\ufffd\ufffd\ufffd".indexOf(c) >= 0) {
				return glyphIndex('E');
			}
			if ("\ufffd\ufffd\ufffd\ufffd".indexOf(c) >= 0) {
				return glyphIndex('I');
			}
			if ("\ufffd\ufffd\ufffd\ufffd".indexOf(c) >= 0) {
				return glyphIndex('O');
			}
			if ("\ufffd\ufffd\ufffd\ufffd".indexOf(c) >= 0) {
				return glyphIndex('U');
			}
			if ("\ufffd".indexOf(c) >= 0) {
				return glyphIndex('N');
			}
			if ("\ufffd".indexOf(c) >= 0) {
				return glyphIndex('C');
			}
			// Last resort is '$', then 'X'. If neither exists, -1 is returned and callers skip the
			// character.
			short idx2 = glyphIndex('$');
			if (idx2 == -1) {
				idx2 = glyphIndex('X');
			}
			return idx2;
		}
		return idx;
	}

	/**
	 * Example: "AB" with glyph widths 5 and 6, spacing 1 and no letter or extra spacing measures
	 * 5+1+6 = 12. Spacing is added between characters, not after the last one, whereas drawText
	 * also moves its pen past the last one.
	 */
	public final short measureWidth(String text2) {
		if (upperCaseOnly) {
			text2 = toUpperCaseText(text2);
		}
		int w = 0;
		int len = text2.length();
		for (int i = 0; i < len; i++) {
			char c = text2.charAt(i);
			// Spaces use spaceWidth without any glyph lookup.
			if (c == ' ') {
				w += spaceWidth;
			} else {
				short idx = resolveGlyph(c);
				if (idx != -1) {
					w += font.getWidth2(idx) + letterSpacing + extraSpacing;
				}
			}
			if (i < len - 1) {
				w += spacing;
			}
		}
		return (short) w;
	}

	/**
	 * Returns the widest single glyph, not a sum. A space counts only if the font itself has a
	 * space glyph.
	 */
	public final short measureAdvance(String text2) {
		if (upperCaseOnly) {
			text2 = toUpperCaseText(text2);
		}
		int w = 0;
		for (int i = 0; i < text2.length(); i++) {
			short idx = resolveGlyph(text2.charAt(i));
			if (idx != -1) {
				w = MathUtil.max(w, font.getWidth2(idx));
			}
		}
		return (short) w;
	}

	/**
	 * Fixed-cell width: "ABC" with cell 8 and spacing 1 gives 3*8 + 1*2 = 26. An empty string
	 * gives -spacing.
	 */
	public final short measureSpaced(String text2, int spacing2) {
		if (upperCaseOnly) {
			text2 = toUpperCaseText(text2);
		}
		// A cell width of zero means proportional measuring.
		if (spacing2 == 0) {
			return measureWidth(text2);
		}
		return (short) (text2.length() * spacing2
				+ this.spacing * (text2.length() - 1));
	}

	public final void drawText(Graphics g, String text2, int x, int y, Rect clip) {
		if (upperCaseOnly) {
			text2 = toUpperCaseText(text2);
		}
		// The clip is copied into a static array as x, y, width, height for drawInRect; every
		// TextFont shares this array.
		colorScratch[0] = clip.x;
		colorScratch[1] = clip.y;
		colorScratch[2] = clip.width;
		colorScratch[3] = clip.height;
		int len = text2.length();
		int cx = x + 0;
		for (int i = 0; i < len; i++) {
			char c = text2.charAt(i);
			if (c == ' ') {
				cx += spaceWidth;
			} else {
				short idx = resolveGlyph(c);
				if (idx != -1) {
					// Glyphs are drawn at y + offsetY; offsetX is not used when drawing.
					font.drawInRect(g, idx, cx + 0 + letterSpacing,
							y + offsetY, colorScratch);
					cx += font.getWidth2(idx) + letterSpacing + extraSpacing;
				}
			}
			// Added after every character, including skipped ones and the last.
			cx += spacing;
		}
	}

	public final void drawSpacedText(Graphics g, String text2, int x, int y,
			Rect clip, int spacing2) {
		if (upperCaseOnly) {
			text2 = toUpperCaseText(text2);
		}
		// Zero cell width falls back to proportional drawing, as in measureSpaced.
		if (spacing2 == 0) {
			drawText(g, text2, x, y, clip);
			return;
		}
		colorScratch[0] = clip.x;
		colorScratch[1] = clip.y;
		colorScratch[2] = clip.width;
		colorScratch[3] = clip.height;
		int len = text2.length();
		int cx = x + 0;
		for (int i = 0; i < len; i++) {
			char c = text2.charAt(i);
			if (c == ' ') {
				cx += spacing2;
			} else {
				short idx = resolveGlyph(c);
				if (idx != -1) {
					// Center narrower glyphs within the fixed cell width.
					int offset = 0;
					if (spacing2 > font.getWidth2(idx)) {
						// Example: cell 8 and glyph width 5 give an offset of 3 >> 1 = 1.
						offset = (spacing2 - font.getWidth2(idx)) >> 1;
					}
					font.drawInRect(g, idx, cx + 0 + letterSpacing + offset, y
							+ offsetY, colorScratch);
					// A character with no glyph does not take a cell; only spacing is added for
					// it.
					cx += spacing2 + letterSpacing + extraSpacing;
				}
			}
			cx += spacing;
		}
	}
}
