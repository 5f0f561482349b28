/*
 * Reads a font from a stream and draws strings with it. The stream gives an ascending character
 * table and a line height, then per-glyph data: three metrics each for type 0, or a width and
 * packed strokes for type 1, which drawText renders as filled rectangles with an optional outline.
 * Characters are found by binary search, and wrap breaks text using an estimated width.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextFont
{
	private int lineHeight;
	private int charCount;
	private int spaceWidth = 5;
	private char newline = '\n';
	private int fontType;
	private char[] chars;
	private short[] glyphMetrics;
	private short[][] glyphStrokes;
	private int color;
	private boolean loaded;
	/**
	 * 0xFFFFFFFF is -1 as an int, the value drawText and stringWidth treat as no outline, so
	 * outlining stays off until enableOutline sets another color.
	 */
	private int outlineColor = 0xFFFFFFFF;
	private int outlineWidth = 1;
	
	public TextFont()
	{
	}
	
	/**
	 * Field order: type byte, glyph count, that many chars, one skipped short, line height, then
	 * the type-specific block. On any exception the trace is printed and loaded stays false, so
	 * drawText and drawAligned draw nothing.
	 */
	public final void load(InputStream is)
	{
		try
		{
			DataInputStream dis = new DataInputStream(is);
			
			this.fontType = dis.readUnsignedByte();
			this.charCount = dis.readShort();
			this.chars = new char[this.charCount];
			for(int i=0; i<this.charCount; i++)
			{
				this.chars[i] = dis.readChar();
			}
			dis.readShort();
			this.lineHeight = dis.readShort();
			
			if(fontType == 0)
			{
				byte bflags = dis.readByte();
				this.glyphMetrics = new short[this.charCount * 3];
				for(int i=0; i<this.glyphMetrics.length; i+=3)
				{
					this.glyphMetrics[i] = dis.readShort();
					if((bflags & 1) != 0)
						this.glyphMetrics[i] = dis.readShort();
					else
						this.glyphMetrics[i] = dis.readByte();
					if((bflags & 2) != 0)
						this.glyphMetrics[i+1] = dis.readShort();
					else
						this.glyphMetrics[i+1] = dis.readByte();
					if((bflags & 4) != 0)
						this.glyphMetrics[i+2] = dis.readShort();
					else
						this.glyphMetrics[i+2] = dis.readByte();
				}
			}
			else if(fontType == 1)
			{
				// Type 1: text color, one width byte per glyph, then a flag choosing short or byte
				// sizes for each glyph's stroke count and stroke positions; each stroke takes two
				// array slots.
				this.color = dis.readInt();
				this.glyphMetrics = new short[this.charCount];
				for(int i=0; i<this.charCount; i++)
				{
					glyphMetrics[i] = (short)dis.readUnsignedByte();
				}
				this.glyphStrokes = new short[this.charCount][];
				boolean b = dis.readBoolean();
				for(int glyph=0; glyph<this.charCount; glyph++)
				{
					int n = b ? dis.readShort() : dis.readUnsignedByte();
					this.glyphStrokes[glyph] = new short[n << 1];
					for(int stroke=0; stroke<n; stroke++)
					{
						if(b)
							this.glyphStrokes[glyph][stroke << 1] = dis.readShort();
						else
							this.glyphStrokes[glyph][stroke << 1] = (short)(dis.readUnsignedByte() & 0xFF);
						
						this.glyphStrokes[glyph][(stroke << 1) + 1] = (short)(dis.readUnsignedByte() & 0xFF);
					}
				}
			}
			
			this.loaded = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Binary search over the ascending table, with chars outside its first and last entry rejected
	 * at once. Example with A, B, C: searching A probes index 1, narrows j to 1, then probes 0 and
	 * finds it; it gives up once the middle index meets an end.
	 */
	private int indexOf(char c)
	{
		if(c < this.chars[0] || c > this.chars[this.charCount-1])
			return -1;
		
		int i = 0;
		int j = this.charCount;
		while(true)
		{
			int k = i + (j-i) / 2;
			char c1 = this.chars[k];
			if(c1 == c)
				return k;
			if(i == j || k == i || k == j)
				return -1;
			if(c > c1)
				i = k;
			else
				j = k;
		}
	}
	
	public final void enableOutline(int color)
	{
		this.outlineColor = color;
	}
	
	public final void drawText(Graphics g, String text, int x, int y)
	{
		g.setClip(0, 0, 240, 320); // reset the clip to the full 240x320 screen
		
		if(this.fontType == 0 || !this.loaded || text == null)
			return;
		
		int clipX = 0, clipY = 0, clipWidth = 0, clipHeight = 0;
		if(this.fontType == 0)
		{
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();
		}
		
		for(int i=0; i<text.length(); i++)
		{
			char c = text.charAt(i);
			if(c == '\r' || c == '\n')
				continue;
			if(c == ' ')
			{
				x += this.spaceWidth;
				continue;
			}
			
			int glyph = indexOf(c);
			
			// Missing glyphs draw a red box with a green inset two spaceWidths wide; with
			// spaceWidth 5 the advance is 10 and the boxes 8 and 6 wide.
			if(glyph == -1)
			{
				g.setColor(0xFF0000);
				g.fillRect(x+1, y+1, this.spaceWidth * 2 - 2, this.lineHeight - 2);
				g.setColor(0x00FF00);
				g.fillRect(x+2, y+2, this.spaceWidth * 2 - 4, this.lineHeight - 4);
				x += this.spaceWidth * 2;
			}
			else if(this.fontType == 0)
			{
				int sx = this.glyphMetrics[glyph * 3];
				int sy = this.glyphMetrics[glyph * 3 + 1];
				int w = this.glyphMetrics[glyph * 3 + 2];
	            g.setClip(x, y, w, this.lineHeight);
				g.drawImage(null, x - sx, y - sy, 20);
				x += w;
			}
			else if(this.fontType == 1)
			{
				g.setColor(this.color);
				int n = this.glyphStrokes[glyph].length;
				int w = this.glyphMetrics[glyph];
				
				// The outline pass draws each stroke grown by one pixel on every side before the
				// main pass paints over it, and the advance then adds those 2 pixels.
				if(this.outlineColor != -1)
				{
					for(int i1=0; i1<n; i1+=2)
					{
						// A stroke start is packed as offy * w + offx; the second slot holds the
						// length in the low 7 bits, with bit 7 marking vertical. Example: w 6, xy
						// 14, wh 131 gives offset (2, 2) and a vertical stroke 3 long.
						int xy = this.glyphStrokes[glyph][i1];
						int offx = xy % w;
						int offy = xy / w;
						int wh = this.glyphStrokes[glyph][i1 + 1];
						int length = wh & 0x7F;
						boolean vertical = ((wh >> 7) & 1) != 0;
						g.setColor(this.outlineColor);
						if(vertical)
							g.fillRect(x + offx - 1, y + offy - 1, this.outlineWidth + 2, length + 2);
						else
							g.fillRect(x + offx - 1, y + offy - 1, length + 2, this.outlineWidth + 2);
						
						g.setColor(this.color);
					}
				}
				
				for(int i1=0; i1<n; i1+=2)
				{
					int xy = this.glyphStrokes[glyph][i1];
					int offx = xy % w;
					int offy = xy / w;
					int wh = this.glyphStrokes[glyph][i1 + 1];
					int length = wh & 0x7F;
					boolean vertical = ((wh >> 7) & 1) != 0;
					if(vertical)
					{
						g.fillRect(x + offx, y + offy, this.outlineWidth, length);
					}
					else
					{
						g.fillRect(x + offx, y + offy, length, this.outlineWidth);
					}
				}
				x += w + (this.outlineColor == -1 ? 0 : 2);
			}
		}

        if(this.fontType == 0)
            g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Anchor bits match Graphics: 1 centres and 8 right-aligns horizontally, 2 centres and 0x20
	 * bottom-aligns vertically. Example: a 40-pixel string centred at x 100 starts at 80.
	 */
	public final void drawAligned(Graphics g, String text, int locX, int locY, int l)
	{
		if(this.fontType == 0 || !this.loaded || text == null)
			return;
		
		int w = stringWidth(text);
		if((l & 1) != 0)
			locX -= w >> 1;
		else if((l & 8) != 0)
			locX -= w;
		if((l & 2) != 0)
			locY -= this.lineHeight >> 1;
		else if((l & 0x20) != 0)
			locY -= this.lineHeight;
		
		drawText(g, text, locX, locY);
	}
	
	/**
	 * Uses the same advances as drawText: twice spaceWidth for a missing char, the glyph width
	 * plus 2 when outlined; a newline adds nothing unless it is in the table.
	 */
	public final int stringWidth(String text)
	{
		int w = 0;
		
		for(int i=0; i<text.length(); i++)
		{
			char c = text.charAt(i);
			if(c == '\r')
				continue;
			if(c == ' ')
			{
				w += this.spaceWidth;
				continue;
			}
			
			int glyph = indexOf(c);
			
			if(glyph == -1)
			{
				if(c == '\r' || c== '\n')
					continue;
				w += this.spaceWidth * 2;
			}
			else
			{
				if(this.fontType == 0)
					w += this.glyphMetrics[glyph * 3 + 2] + (this.outlineColor == -1 ? 0 : 2);
				else
					w += this.glyphMetrics[glyph] + (this.outlineColor == -1 ? 0 : 2);
			}
		}
		
		return w;
	}
	
	/**
	 * Grows the line one char at a time. A newline ends the line and stays in it; when measureLine
	 * exceeds width and the line has over one char, all but the last char is emitted and the next
	 * line starts there. Example: "abcd", width 20, lineHeight 8, no outline gives "ab" and "cd".
	 * Null or empty text returns null, and a trailing newline yields a final empty line.
	 */
	public final String[] wrap(String text, int width, boolean allowcut, boolean allowspace)
	{
		if(text == null || text.length() == 0)
			return null;
		
		Vector lines = new Vector();
		int lastLineStart = 0;

		for(int i=1; ; i++)
		{
			if(i>text.length())
			{
				lines.addElement(text.substring(lastLineStart, text.length()));
				break;
			}
			
			if(text.charAt(i-1) == this.newline)
			{
				lines.addElement(text.substring(lastLineStart, i));
				lastLineStart = i;
			}
			else
			{
				String s = text.substring(lastLineStart, i);
				int lineLength;
				if((lineLength = measureLine(s, 0)) > width && s.length() > 1)
				{
					// drop the last character and restart the next line with it
					lines.addElement(s.substring(0, s.length() - 1));

					i--;
					lastLineStart = i;
				}
			}
		}

		if(lines.size() > 0)
		{
			String[] lns = new String[lines.size()];
			lines.copyInto(lns);
			return lns;
		}
		return null;
	}
	
	public final void drawLines(Graphics g, String[] lines, int x, int y)
	{
		for(int i=0; i<lines.length; i++)
		{
			drawText(g, lines[i], x, y);
			y += this.lineHeight;
		}
	}
	
	public final void drawLinesAligned(Graphics g, String[] lines, int x, int y, int l)
	{
		for(int i=0; i<lines.length; i++)
		{
			// 17 is Graphics.HCENTER | TOP, so each line is centred on x, one lineHeight below the
			// last.
			drawAligned(g, lines[i], x, y, 17);
			y += this.lineHeight;
		}
	}
	
	public final int getLineHeight()
	{
		return this.lineHeight;
	}
	
	/**
	 * An estimate, not stringWidth: each non-space char counts as lineHeight wide and a space as
	 * spaceWidth, plus 2 per char when outlined; CR and LF count nothing.
	 */
	private int measureLine(String text, int l)
	{
		if(text == null)
			return 0;
		
		int i = 0;
		for(int j=0; j<text.length(); j++)
		{
			char c = text.charAt(j);

            if(c == '\r' || c == '\n')
                continue;

			i += (c == ' '? this.spaceWidth : this.lineHeight);
			i += (this.outlineColor == -1 ? 0 : 2);
		}
		return i;
	}
	
	public final void setColor(int color)
	{
		this.color = color;
	}
	
	public final void drawPlain(Graphics g, String text, int x, int y)
	{
		drawText(g, text, x, y);
	}
}
