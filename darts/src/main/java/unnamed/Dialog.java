/*
 * Keeps lines of text beside the Font each was added with, in two Vectors that addLine always
 * grows together, so index i of one matches index i of the other. appendLine breaks text at
 * newlines, wraps each part to bounds.width less paddingLeft, then calls onUpdate, which sums font
 * heights plus lineGap into contentBounds.height. scroll clamps its offset against that height.
 * paint starts at bounds.y plus scrollY and draws only lines that overlap the bounds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of text lines, each in its own Font, wrapped to the width of the bounds and scrolled
 * vertically (scroll takes 16.16 pixels). alignment 1 centres the lines; lineCount, when set,
 * limits the height to that many lines.
 */
public class Dialog extends Screen
{
	public int alignment = 0;
	public int mode = 0;
	public int lineCount = 0;
	public int lineGap = 0;
	public int paddingLeft = 0;
	public int scrollY = 0;
	/**
	 * Fixed-point position in 16.16; scroll keeps it between a computed minimum and 0, and scrollY
	 * holds its integer part.
	 */
	private int scrollPos = 0;
	public Rect contentBounds = new Rect(0, 0, 0, 0);
	private Vector lines = new Vector();
	private Vector fonts = new Vector();

	public final void clear()
	{
		lines.removeAllElements();
		fonts.removeAllElements();
		scrollPos = scrollY = 0;
		contentBounds.height = 0;
	}

	public final void setup(Font font, String text)
	{
		clear();
		appendLine(font, text);
		onUpdate();
	}

	public final void close()
	{
		clear();
	}

	// splits the text at '\n' and wraps each part at spaces to the width of the bounds
	public final void appendLine(Font font, String text)
	{
		int start = 0;
		// Text ending in a newline adds no empty last line: for "A" plus one newline, the second
		// pass finds an empty part with no newline and stops, so n trailing newlines give n-1
		// blank lines.
		while (start <= text.length())
		{
			int nl = text.indexOf('\n', start);
			String part = nl < 0 ? text.substring(start) : text.substring(start, nl);
			while (part.length() > 0 && font.stringWidth(part) > bounds.width - paddingLeft)
			{
				int cut = part.length();
				// Moves cut back to just past the last space whose preceding text fits; if "HELLO
				// WORLD" is too wide but "HELLO" fits, cut ends at 6, the line becomes "HELLO"
				// after trim and "WORLD" carries on.
				while (cut > 0 && (part.charAt(cut - 1) != ' ' || font.stringWidth(part.substring(0, cut - 1)) > bounds.width - paddingLeft))
					--cut;
				// No usable space: take the longest prefix that fits but at least one character,
				// so each pass shortens part and the loop ends.
				if (cut <= 1)
				{
					cut = 1;
					while (cut < part.length() && font.stringWidth(part.substring(0, cut + 1)) <= bounds.width - paddingLeft)
						++cut;
				}
				addLine(font, part.substring(0, cut).trim());
				part = part.substring(cut);
			}
			if (nl < 0)
			{
				if (part.length() > 0)
					addLine(font, part);
				break;
			}
			addLine(font, part);
			start = nl + 1;
		}
		onUpdate();
	}

	private void addLine(Font font, String line)
	{
		lines.addElement(line);
		fonts.addElement(font);
	}

	public final boolean scroll(int delta)
	{
		// Content 300 high in bounds 200 high gives a minimum of -100 in 16.16, so scrollY runs
		// from -100 to 0; shorter content pins it at 0.
		int min = -((contentBounds.height - bounds.height) << 16);
		if (min > 0)
			min = 0;
		scrollPos += delta;
		boolean moved = true;
		if (scrollPos < min)
		{
			scrollPos = min;
			moved = false;
		}
		if (scrollPos > 0)
		{
			scrollPos = 0;
			moved = false;
		}
		scrollY = scrollPos >> 16;
		// False means the offset hit either end and was clamped there.
		return moved;
	}

	public void onEnter()
	{
		scrollPos = scrollY = 0;
		onUpdate();
	}

	public void onExit()
	{
	}

	public void onUpdate()
	{
		int h = 0;
		for (int i = 0; i < lines.size(); ++i)
			h += ((Font) fonts.elementAt(i)).getHeight() + lineGap;
		contentBounds.x = bounds.x;
		contentBounds.y = bounds.y;
		contentBounds.width = bounds.width;
		contentBounds.height = (short) h;
		// Six lines totalling 60 pixels with lineCount 3 set bounds.height to 30.
		if (lineCount > 0)
			bounds.height = (short) (lines.size() < lineCount ? h : h * lineCount / lines.size());
	}

	public void paint(Graphics g)
	{
		int y = bounds.y + scrollY;
		for (int i = 0; i < lines.size(); ++i)
		{
			Font font = (Font) fonts.elementAt(i);
			String line = (String) lines.elementAt(i);
			int x = bounds.x + paddingLeft;
			if (alignment == 1)
				x += (bounds.width - font.stringWidth(line)) / 2;
			if (y + font.getHeight() > bounds.y && y < bounds.y + bounds.height)
				font.drawString(g, line, x, y, bounds);
			y += font.getHeight() + lineGap;
		}
	}

	public void onInput()
	{
	}
}
