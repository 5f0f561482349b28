/*
 * Maps characters to frames of a GlyphSheet and lays strings out left to right, using each frame's
 * width to measure and draw. The constructor takes its character set from the static
 * ResourceBank.fontText and clears it there. It builds a table from character code minus minChar
 * to frame number, so the character at position i of the set is drawn with frame i. Every
 * text-taking method uppercases its input first when the set holds no ASCII lowercase letters.
 * Lookups go through lookupWithFallback, which sets the shared static usedFallback flag; the draw
 * methods read that flag right after each lookup to box substituted glyphs in yellow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Measures and renders text using sprite sheet fonts
 */
public final class BitmapFontMetrics
{
	/**
	 * Characters the sheet holds, in frame order: the character at position i is drawn with frame
	 * i.
	 */
	private String charSet;
	public GlyphSheet font;
	/**
	 * Highest code in charSet; with minChar it bounds the range that glyphIndex covers.
	 */
	private short maxChar;
	private short minChar;
	/**
	 * Indexed by code minus minChar; holds a frame number, or -1 for codes inside the range but
	 * absent from the set. E.g. set "AC" gives minChar 65 and table {0, -1, 1}.
	 */
	private short[] glyphIndex;
	/**
	 * Height of font in pixels
	 */
	private int fontHeight;
	/**
	 * Whether the glyphs need to be uppercased
	 */
	public boolean upperCaseOnly;
	/**
	 * Extra pixels between characters
	 */
	public int letterSpacing;
	/**
	 * Width in pixels of a space character
	 */
	public int spaceWidth;
	/**
	 * Widest frame anywhere in the sheet, not only among the characters in charSet.
	 */
	public int maxWidth;
	/**
	 * Y offset applied when drawing text
	 */
	public int offsetY;
	/**
	 * Extra height added to the line height
	 */
	public int extraHeight;
	/**
	 * X offset applied to each glyph
	 */
	public int offsetX;
	/**
	 * Intra-character spacing
	 */
	public int charGap;
	public String name;
	/**
	 * Written by every lookupWithFallback call and true only when that call substituted a glyph,
	 * so it is valid only right after the lookup; all instances share it.
	 */
	private static boolean usedFallback;
	/**
	 * Scratch array shared by all instances that passes the clip rectangle (x, y, width, height)
	 * to GlyphSheet.drawGlyph.
	 */
	private static int[] colorBuffer;

	static
	{
		usedFallback = false;
		colorBuffer = new int[4];
	}
	
	/**
	 * Converts a string to uppercase, returns the original if already uppercase
	 */
	private static String toUpperCase(String str)
	{
		if (str == null || str.length() == 0)
			return str;
		// Scans first, so a string with no lowercase letters is returned as the same object
		// without allocating.
		boolean allUpper = true;
		int len = str.length();
		for (int i = 0; i < len; i++)
		{
			if (Character.isLowerCase(str.charAt(i)))
			{
				allUpper = false;
				break;
			}
		}
		if (allUpper)
			return str;
		StringBuffer buf = new StringBuffer(str.length() + 6);
		for (int i = 0; i < len; i++)
		{
			char ch = str.charAt(i);
			char unlikeABear = ch;
			char unlikeMABear = ch;
			// Character 223 becomes the two letters "SS", so the result can be longer than the
			// input; the six spare buffer slots absorb a few of these.
			if (ch == 223)
				buf.append("SS");
			else
				buf.append(Character.toUpperCase(unlikeABear));
		}
		return buf.toString();
	}

	/**
	 * The caller must set ResourceBank.fontText just before; it is cleared so the next font cannot
	 * pick it up. With a null bank, or a sprite name the bank cannot find, the object keeps only
	 * its defaults and has no glyph table.
	 */
	public BitmapFontMetrics(ResourceBank bank, String text)
	{
		this.maxChar = 0;
		// Starts inverted so the first character of the set lowers minChar and raises maxChar.
		this.minChar = 255;
		this.fontHeight = 0;
		this.letterSpacing = 1;
		this.spaceWidth = 4;
		this.maxWidth = 0;
		this.offsetY = 0;
		this.extraHeight = 0;
		this.offsetX = 0;
		this.charGap = 0;
		if (bank == null)
			return;
		charSet = ResourceBank.fontText;
		ResourceBank.fontText = null;
		name = text;
		font = bank.getSprite(name);
		if (font == null)
			return;
		for (short i = 0; i < font.frameCount; i++)
			maxWidth = FixedMath.max(font.frameWidth(i), maxWidth);
		
		for (short i = 0; i < charSet.length(); i++)
		{
			if (charSet.charAt(i) > this.maxChar)
				this.maxChar = (short) charSet.charAt(i);
			if (charSet.charAt(i) < this.minChar)
				this.minChar = (short) charSet.charAt(i);
		}
		// One slot per code from minChar to maxChar; e.g. the digits '0'..'9' (48..57) need 10
		// slots.
		glyphIndex = new short[this.maxChar - this.minChar + 1];
		for (short i = 0; i < this.maxChar - this.minChar + 1; i++)
			glyphIndex[i] = -1;
		upperCaseOnly = true;
		for (short i = 0; i < charSet.length(); i++)
		{
			// If a character appears twice in the set, its later position wins.
			glyphIndex[(short) charSet.charAt(i) - this.minChar] = i;
			// Frame i is read as the frame of the i-th character, and fontHeight keeps the tallest
			// of them.
			fontHeight = FixedMath.max(font.frameHeight(i), fontHeight);
			char ch = charSet.charAt(i);
			// Only ASCII a..z count; a set without them turns on uppercasing for all text.
			if (upperCaseOnly && ch >= 'a' && ch <= 'z')
				upperCaseOnly = false;
		}
	}

	/**
	 * Shares the character set, sheet and glyph table with other, but resets spacing to 1, space
	 * width to 4 and offsets, extra height and charGap to 0.
	 */
	public BitmapFontMetrics(BitmapFontMetrics other)
	{
		this.letterSpacing = 1;
		this.spaceWidth = 4;
		charSet = other.charSet;
		font = other.font;
		maxWidth = other.maxWidth;
		maxChar = other.maxChar;
		minChar = other.minChar;
		glyphIndex = other.glyphIndex;
		fontHeight = other.fontHeight;
		name = other.name;
		upperCaseOnly = other.upperCaseOnly;
	}

	public final short getHeight()
	{
		// Line height for layout: the tallest glyph of the set plus offsetY and extraHeight.
		return (short)(fontHeight + offsetY + extraHeight);
	}

	/**
	 * Looks up the glyph index for a character, returns -1 if not found
	 */
	private short lookupGlyph(char ch)
	{
		// A code below minChar gives a negative idx and one above maxChar passes the range end;
		// both return -1 instead of indexing outside the table.
		int idx = (short) ch - minChar;
		if (idx < 0 || idx > maxChar - minChar)
			return -1;
		else
			return glyphIndex[idx];
	}

	/**
	 * Looks up a glyph like lookupGlyph, but substitutes fallback glyphs when missing
	 */
	private short lookupWithFallback(char ch)
	{
		short g;
		// Code 0, tab, newline, code 26 and space are never substituted: when absent from the set
		// they return -1 and clear the flag.
		if ((g = lookupGlyph(ch)) == -1 && ch != 0 && ch != '\t' && ch != '\n' && ch != 26 && ch != ' ')
		{
			usedFallback = true;
			// Accented capitals fall back to their base letter, and still return -1 if that letter
			// is also missing.
			if ("\u00c0\u00c1\u00c2\u00c4".indexOf(ch) >= 0)
				return lookupGlyph('A');
			if ("\u00c8\u00c9\u00ca\u00cb".indexOf(ch) >= 0)
				return lookupGlyph('E');
			if ("\u00cc\u00cd\u00ce\u00cf".indexOf(ch) >= 0)
				return lookupGlyph('I');
			if ("\u00d2\u00d3\u00d4\u00d6".indexOf(ch) >= 0)
				return lookupGlyph('O');
			if ("\u00d9\u00da\u00db\u00dc".indexOf(ch) >= 0)
				return lookupGlyph('U');
			if ("\u00d1".indexOf(ch) >= 0)
				return lookupGlyph('N');
			if ("\u00c7".indexOf(ch) >= 0)
				return lookupGlyph('C');
			// Any other missing character uses '$', or 'X' when the set lacks '$'; if both are
			// missing the result is -1 and the character is skipped.
			if ((g = lookupGlyph('$')) == -1)
				g = lookupGlyph('X');
			return g;
		}
		else
		{
			usedFallback = false;
			return g;
		}
	}

	/**
	 * Returns the pixel width of a string
	 */
	public final short measureWidth(String text)
	{
		if (upperCaseOnly)
			text = toUpperCase(text);
		int w = 0;
		int len = text.length();
		for (int i = 0; i < len; i++)
		{
			char ch;
			// Space, '_' and '|' advance by spaceWidth without a glyph, as drawText does.
			if ((ch = text.charAt(i)) == ' ' || ch == '_' || ch == '|')
			{
				w += spaceWidth;
			}
			else
			{
				short g;
				// A character with no glyph and no substitute adds only the letterSpacing below.
				if ((g = lookupWithFallback(ch)) != -1)
					w += font.frameWidth(g) + offsetX + charGap;
			}
			// Spacing goes between characters only: "AB" with widths 5 and 6, spacing 1 and zero
			// offsets gives 5 + 1 + 6 = 12.
			if (i < len - 1)
				w += letterSpacing;
		}
		// Widths above 32767 wrap when cast to short.
		return (short) w;
	}

	/**
	 * Returns the tallest glyph height in the string
	 */
	public final short measureHeight(String text)
	{
		if (upperCaseOnly)
			text = toUpperCase(text);
		int h = 0;
		for (int i = 0; i < text.length(); i++)
		{
			short g;
			// Spaces are looked up too; with no space glyph they return -1 and leave h unchanged.
			if ((g = lookupWithFallback(text.charAt(i))) != -1)
				h = FixedMath.max(h, font.frameHeight(g));
		}
		return (short) h;
	}

	/**
	 * Returns the widest glyph in the string, the advance a fixed-width layout gives each char
	 */
	public final short getMaxCharWidth(String text)
	{
		if (upperCaseOnly)
			text = toUpperCase(text);
		int w = 0;
		for (int i = 0; i < text.length(); i++)
		{
			short g;
			if ((g = lookupWithFallback(text.charAt(i))) != -1)
				w = FixedMath.max(w, font.frameWidth(g) + offsetX + charGap);
		}
		return (short) w;
	}

	/**
	 * Measures string width using a fixed character advance width
	 */
	public final short measureWidthSpaced(String text, int charWidth)
	{
		if (upperCaseOnly)
			text = toUpperCase(text);
		// Zero selects proportional layout. Otherwise e.g. charWidth 8, three characters and
		// spacing 1 give 8*3 + 1*2 = 26; the length is taken after uppercasing, so a character
		// expanded to "SS" counts as two cells.
		if (charWidth == 0)
			return measureWidth(text);
		else
			return (short)(charWidth * text.length() + letterSpacing * (text.length() - 1));
	}

	/**
	 * Renders text at (baseX, y) using the given rectangle
	 */
	public final void drawText(Graphics g, String text, int baseX, int y, Rect clip)
	{
		if (upperCaseOnly)
			text = toUpperCase(text);
		// The clip is copied into the shared buffer that drawGlyph receives for each glyph.
		colorBuffer[0] = clip.x;
		colorBuffer[1] = clip.y;
		colorBuffer[2] = clip.width;
		colorBuffer[3] = clip.height;
		int len = text.length();
		int xPos = baseX;
		for (int i = 0; i < len; i++)
		{
			char c;
			// '|' is drawn as a space, and measureWidth treats it as one too.
			if ((c = text.charAt(i)) == ' ' || c == '_' || c == '|')
			{
				xPos += spaceWidth;
			}
			else
			{
				short glyph;
				if ((glyph = lookupWithFallback(c)) != -1)
				{
					// A substituted glyph gets a yellow box one pixel larger on every side, filled
					// before the glyph so it shows behind it.
					if (usedFallback)
					{
						short gh = font.frameHeight(glyph);
						short gw = font.frameWidth(glyph);
						// If GlyphSheet left the clip narrowed, it is widened to twice the screen
						// size so the box is not cut off, and the flag is cleared.
						if (GlyphSheet.clipDirty)
						{
							g.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
							GlyphSheet.clipDirty = false;
						}
						g.setColor(0xFFFF00);
						g.fillRect(xPos + offsetX - 1, y + offsetY - 1, gw + 2, gh + 2);
					}
					font.drawGlyph(g, glyph, xPos + offsetX, y + offsetY, colorBuffer);
					// Advances by this glyph's width plus offsetX and charGap; letterSpacing is
					// added below for every character, including skipped ones.
					xPos += font.frameWidth(glyph) + offsetX + charGap;
				}
			}
			xPos += letterSpacing;
		}
	}

	/**
	 * Renders each character centered within a fixed field width
	 */
	public final void drawTextInWidth(Graphics g, String text, int x, int y, Rect clip, int fieldWidth)
	{
		if (upperCaseOnly)
			text = toUpperCase(text);
		if (fieldWidth == 0)
		{
			drawText(g, text, x, y, clip);
			return;
		}
		colorBuffer[0] = clip.x;
		colorBuffer[1] = clip.y;
		colorBuffer[2] = clip.width;
		colorBuffer[3] = clip.height;
		int len = text.length();
		int xPos = x;
		for (int i = 0; i < len; i++)
		{
			char c;
			// Unlike drawText, '|' is not treated as a space here and goes through the glyph
			// lookup.
			if ((c = text.charAt(i)) == ' ' || c == '_')
			{
				xPos += fieldWidth;
			}
			else
			{
				short glyph;
				if ((glyph = lookupWithFallback(c)) != -1)
				{
					int centerOffset = 0;
					if (fieldWidth > font.frameWidth(glyph))
						centerOffset = (fieldWidth - font.frameWidth(glyph)) >> 1;
					if (usedFallback)
					{
						short gh = font.frameHeight(glyph);
						short gw = font.frameWidth(glyph);
						if (GlyphSheet.clipDirty)
						{
							g.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
							GlyphSheet.clipDirty = false;
						}
						g.setColor(0xFFFF00);
						g.fillRect(xPos + offsetX + centerOffset - 1, y + offsetY - 1, gw + 2, gh + 2);
					}
					font.drawGlyph(g, glyph, xPos + offsetX + centerOffset, y + offsetY, colorBuffer);
					// The advance is the full field width whatever the glyph's width; a character
					// with no glyph advances only by letterSpacing.
					xPos += fieldWidth + offsetX + charGap;
				}
			}
			xPos += letterSpacing;
		}
	}
}
