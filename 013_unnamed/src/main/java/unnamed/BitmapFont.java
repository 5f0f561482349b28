/*
 * Renders and measures text with a sprite sheet whose frame i is the glyph for the i-th character
 * of a glyph string handed over through ImageLoader.pendingText. The constructor builds a lookup
 * table from character code to frame. resolveChar turns each character into a frame, falling back
 * to a substitute glyph when none exists. The measuring and drawing methods walk a string with the
 * same advance rules. toUpper is applied first whenever the glyph set has no lowercase letters.
 * resolveChar sets a static flag that the draw methods read right after it, so both steps must
 * stay in that order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

	/**
	 * Returns the same instance when nothing needs changing, which includes null and empty input.
	 * Otherwise it builds a new string in which the char 0xDF becomes two chars, "SS", so the
	 * result can be longer than the input.
	 */
	public static final String toUpper(String str) {

		if (str == null) {

			return null;
		}

		if (str.length() == 0) {

			return str;
		}

		boolean isUpper = true;

		int len = str.length();

		for (int i = 0; i < len; i++) {

			if (Character.isLowerCase(str.charAt(i))) {

				isUpper = false;

				break;
			}
		}

		if (isUpper) {

			return str;
		} else {

			// Six extra chars of room cover up to six 0xDF expansions before the buffer has to
			// grow.
			StringBuffer sb = new StringBuffer(str.length() + 6);

			for (int i = 0; i < len; i++) {

				char charAt = str.charAt(i);

				char c = charAt;

				if (charAt == (char) 0xdf) {

					sb.append("SS");
				} else {

					sb.append(Character.toUpperCase(c));
				}
			}

			return sb.toString();
		}
	}

	public Sprite sprites;

	/**
	 * Maps code minus minCode to a frame index, with -1 where the glyph string has no such
	 * character.
	 */
	private short[] charIndex;

	private short maxCode = 0;
	private short minCode = 255;

	private int maxHeight = 0;

	// width
	public int maxCharWidth = 0;

	// horizontal padding
	public int paddingLeft = 0;
	public int paddingRight = 0;

	// vertical padding
	public int paddingTop = 0;
	public int paddingBottom = 0;

	public int spaceWidth = 4;
	public int letterSpacing = 1;

	public String fontName;

	public boolean uppercase;

	private String text;

	// set when the last resolved char was replaced by a fallback glyph
	private static boolean fallbackUsed = false;

	// scratch array
	private static int[] clipScratch = new int[4];

	/**
	 * For example, with minCode 32 and maxCode 90, 'A' (65) gives slot 33. Codes below 32 or above
	 * 90 return -1 without touching the array.
	 */
	public final short getCharIndex(char ch) {

		int i;

		if ((i = (short) ch - minCode) < 0 || i > maxCode - minCode) {

			return -1;
		}

		return charIndex[i];
	}

	/**
	 * Shares the sprite, lookup table and glyph string by reference. Padding, spaceWidth and
	 * letterSpacing are not copied and keep their field defaults.
	 */
	public BitmapFont(BitmapFont sourceFont) {

		text = sourceFont.text;
		sprites = sourceFont.sprites;
		maxCharWidth = sourceFont.maxCharWidth;
		maxCode = sourceFont.maxCode;
		minCode = sourceFont.minCode;
		charIndex = sourceFont.charIndex;
		maxHeight = sourceFont.maxHeight;
		fontName = sourceFont.fontName;
		uppercase = sourceFont.uppercase;
	}

	public BitmapFont(ImageLoader cl, String spriteName) {

		if (cl == null) {

			return;
		}

		// Takes the pending glyph string and clears it, so the loader must set it right before
		// each font is built.
		text = ImageLoader.pendingText;

		ImageLoader.pendingText = null;

		fontName = spriteName;

		sprites = cl.loadSprite(fontName);

		if (sprites == null) {

			return;
		}

		for (short i = 0; i < sprites.frameCount; i++) {

			maxCharWidth = FixedMath.max(sprites.getOrigWidth(i), maxCharWidth);
		}

		// Finds the lowest and highest code, so the table covers exactly that range.
		for (short i = 0; i < text.length(); i++) {

			if (text.charAt(i) > maxCode) {

				maxCode = (short) text.charAt(i);
			}

			if (text.charAt(i) < minCode) {

				minCode = (short) text.charAt(i);
			}
		}

		charIndex = new short[maxCode - minCode + 1];

		for (short i = 0; i < maxCode - minCode + 1; i++) {

			charIndex[i] = -1;
		}

		// Stays true only if the glyph string has no 'a'..'z', in which case every string is
		// upper-cased before lookup.
		uppercase = true;

		for (short i = 0; i < text.length(); i++) {

			charIndex[(short) text.charAt(i) - minCode] = i;

			maxHeight = FixedMath.max(sprites.getOrigHeight(i), maxHeight);

			char charAt = text.charAt(i);

			if (uppercase && charAt >= 'a' && charAt <= 'z') {

				uppercase = false;
			}
		}
	}

	public final short getHeight() {

		return (short) (maxHeight + paddingTop + paddingBottom);
	}

	/**
	 * Returns the frame for c, or a substitute frame with fallbackUsed set. Each set of escaped
	 * characters maps to the single letter its branch assigns. Anything else tries '$' and then
	 * 'X'. The codes 0, tab, newline, 0x1A and space are never substituted, so they yield -1 when
	 * they have no glyph. The result can still be -1 if the substitute is missing too.
	 */
	public final short resolveChar(char c) {

		short i = getCharIndex(c);

		if (i == -1 && c != '\0' && c != '\t' && c != '\n' && c != 0x1a && c != ' ') {

			fallbackUsed = true;

			if ("\u00c0\u00c1\u00c2\u00c4".indexOf(c) >= 0) {

				c = 'A';
			} else

			if ("\u00c8\u00c9\u00ca\u00cb".indexOf(c) >= 0) {

				c = 'E';
			} else

			if ("\u00cc\u00cd\u00ce\u00cf".indexOf(c) >= 0) {

				c = 'I';
			} else

			if ("\u00d2\u00d3\u00d4\u00d6".indexOf(c) >= 0) {

				c = 'O';
			} else

			if ("\u00d9\u00da\u00db\u00dc".indexOf(c) >= 0) {

				c = 'U';
			} else

			if ("\u00d1".indexOf(c) >= 0) {

				c = 'N';
			} else

			if ("\u00c7".indexOf(c) >= 0) {

				c = 'C';
			} else {

				c = '$';

				i = getCharIndex(c);

				if (i == -1) {

					c = 'X';

					i = getCharIndex(c);
				}

				return i;
			}

			return getCharIndex(c);
		}

		// A direct hit, or an exempt control char, clears the flag set by an earlier call.
		fallbackUsed = false;

		return i;
	}

	/**
	 * Adds letterSpacing only between chars. For example, "AB" with glyph widths 5 and 6, no
	 * padding and spacing 1 measures 5 + 1 + 6 = 12. Unresolved chars add no width but still add
	 * spacing.
	 */
	public final short getStringWidth(String str) {

		if (uppercase) {

			str = toUpper(str);
		}

		int w = 0;

		int len = str.length();

		short i;

		for (int idx = 0; idx < len; idx++) {

			char c = str.charAt(idx);

			if (c == ' ' || c == '_') {

				w += spaceWidth;
			} else

			if ((i = resolveChar(c)) != -1) {

				w += paddingLeft + sprites.getOrigWidth(i) + paddingRight;
			}

			if (idx < len - 1) {

				w += letterSpacing;
			}
		}

		return (short) w;
	}

	/**
	 * Returns the widest single glyph without padding, or 0 for an empty string.
	 */
	public final short getMaxCharWidth(String str) {

		if (uppercase) {

			str = toUpper(str);
		}

		int w = 0;

		int len = str.length();

		short i;

		for (int idx = 0; idx < len; idx++) {

			char c = str.charAt(idx);

			if ((i = resolveChar(c)) != -1) {

				w = FixedMath.max(w, sprites.getOrigWidth(i));
			}
		}

		return (short) w;
	}

	/**
	 * A nonzero fixedWidth means monospaced cells. For example, 3 chars at width 8 with spacing 1
	 * gives 3*8 + 1*2 = 26. Padding is not counted in that case.
	 */
	public final short measure(String str, int fixedWidth) {

		if (uppercase) {

			str = toUpper(str);
		}

		if (fixedWidth == 0) {

			return getStringWidth(str);
		} else {

			return (short) (fixedWidth * str.length() + letterSpacing * (str.length() - 1));
		}
	}

	public final void drawString(Graphics g, String str, int x, int y, Rect viewport) {

		if (uppercase) {

			str = toUpper(str);
		}

		// Copied into a static array shared by every font, so that drawInClip gets its clip as x,
		// y, width, height.
		clipScratch[0] = viewport.x;
		clipScratch[1] = viewport.y;
		clipScratch[2] = viewport.width;
		clipScratch[3] = viewport.height;

		int len = str.length();

		short i;

		for (int idx = 0; idx < len; idx++) {

			char c = str.charAt(idx);

			// '|' also advances by spaceWidth here. letterSpacing is added after every char,
			// including the last.
			if (c == ' ' || c == '_' || c == '|') {

				x += spaceWidth;
			} else if ((i = resolveChar(c)) != -1) {

				// A substituted glyph gets a yellow box one pixel larger on each side, drawn first
				// so the glyph appears on top of it.
				if (fallbackUsed) {

					short h = sprites.getOrigHeight(i);
					short w = sprites.getOrigWidth(i);

					// Restores the full clip before fillRect, the same way Sprite does before its
					// own drawing.
					if (Sprite.clipPending) {

						g.setClip(0, 0, MainCanvas.screenWidth * 2, MainCanvas.screenHeight * 2);

						Sprite.clipPending = false;
					}

					g.setColor(0xffff00);

					g.fillRect(x + paddingLeft - 1, y + paddingTop - 1, w + 2, h + 2);
				}

				sprites.drawInClip(g, i, x + paddingLeft, y + paddingTop, clipScratch);

				x += paddingLeft + sprites.getOrigWidth(i) + paddingRight;
			}

			x += letterSpacing;
		}
	}

	/**
	 * Centres each glyph in a cell of cellWidth. With a cell of 10 and a glyph of 6, adv = (10 -
	 * 6) >> 1 = 2, because the subtraction binds before the shift. A glyph at least as wide as the
	 * cell is drawn at the cell's left edge. A cellWidth of 0 falls back to proportional
	 * drawString.
	 */
	public final void drawStringInWidth(Graphics g, String str, int x, int y, Rect viewport, int cellWidth) {

		if (uppercase) {

			str = toUpper(str);
		}

		if (cellWidth == 0) {

			drawString(g, str, x, y, viewport);
		} else {

			clipScratch[0] = viewport.x;
			clipScratch[1] = viewport.y;
			clipScratch[2] = viewport.width;
			clipScratch[3] = viewport.height;

			int len = str.length();

			short i;

			for (int idx = 0; idx < len; idx++) {

				char c = str.charAt(idx);

				if (c == ' ' || c == '_') {

					x += cellWidth;
				} else if ((i = resolveChar(c)) != -1) {

					int adv = 0;

					if (cellWidth > sprites.getOrigWidth(i)) {

						adv = cellWidth - sprites.getOrigWidth(i) >> 1;
					}

					if (fallbackUsed) {

						short h = sprites.getOrigHeight(i);
						short w = sprites.getOrigWidth(i);

						if (Sprite.clipPending) {

							g.setClip(0, 0, MainCanvas.screenWidth * 2, MainCanvas.screenHeight * 2);

							Sprite.clipPending = false;
						}

						g.setColor(0xffff00);

						g.fillRect(x + paddingLeft + adv - 1, y + paddingTop - 1, w + 2, h + 2);
					}

					sprites.drawInClip(g, i, x + paddingLeft + adv, y + paddingTop, clipScratch);

					x += paddingLeft + cellWidth + paddingRight;
				}

				x += letterSpacing;
			}
		}
	}
}
