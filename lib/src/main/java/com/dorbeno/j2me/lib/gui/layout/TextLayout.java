package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.image.IconImageBorderDropShadow;
import com.dorbeno.j2me.lib.gui.image.TextImage;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextLayout extends ScreenLayout
{
    public Vector controlList;
    /**
     * Holds controlList indices as Integer; an index can be added more than once.
     */
    public Vector vecNewLines = new Vector(); // list of controls indices that begin on a new line
    public int iLayoutFlags=0;
    public int iLineHeight=-1;

    boolean takeNewLine=false;
    
    public ClipRect rectDocument = new ClipRect(0,0,0,0); // bounding rectangle of items
    public int iXScroll=0,iYScroll=0; // the amount that the document is scrolled
	public boolean initialised = true;

    
    public TextLayout()
    {
        controlList = new Vector();
    }
	
	public void addControl (GuiContainer item)
	{
		controlList.addElement (item);
	}
	
	public void addImage (ImageSequence imgSeq, int frame)
	{
		if (imgSeq==null)
			return;
		
		addControl (new IconImage(imgSeq,frame));
	}

	public void addImageBorderDropShadow (ImageSequence imgSeq, int frame)
	{
		if (imgSeq==null)
			return;
		
		addControl (new IconImageBorderDropShadow(imgSeq,frame));
	}
    
    public void clearText()
    {
        takeNewLine = false;
        controlList.removeAllElements();
        vecNewLines.removeAllElements();
        rectDocument.h=0;
		// Paint draws nothing until layout runs again.
		initialised = false;
    }
    
    public void open()
    {
		layout();
    }

    public void close()
    {
        // Closing discards all words, so the layout must be filled again before it is reopened.
        clearText();
    }
    
    // Sets a newline at the specified control
    public void setNewLine(int word)
    {
        vecNewLines.addElement(new Integer(word));
    }
    
    public boolean isNewLine(int word)
    {
        for(int i=0; i<vecNewLines.size(); i++)
        {
            Integer newlinepos = (Integer) vecNewLines.elementAt(i);
            if(newlinepos.intValue()==word)
                return true;
        }
        
        return false;
    }
    
    /**
     * The first pass wraps the controls into lines from the left, and the second pass applies the
     * alignment flags to each line.
     */
    public void layout()
    {
		initialised = false;
		iXScroll=0;
		iYScroll=0;
		// Scrolling goes back to the top on every layout.
		fp_y=0;

		// Give the controls the chance to setup things like fonts (if they care)
		int iItems = controlList.size();
		for(int i=0; i<iItems; i++)
		{
			GuiContainer container = (GuiContainer)controlList.elementAt(i);
			container.initialise();
		}

        int x=0, y=0, word=0;
        Vector vecLineLength = new Vector(); // length of each line (in pixels)
        Vector vecWords = new Vector(); // number of controls in each line
        int maxLineWidth = 0;
        
        //determine whether the layout should get its width from the display size...
        if((iLayoutFlags & 0x80) != 0)
        	clipRect.w = ((short)BaseScreen.displayWidth);
        
		// Layout the controls so that they fit within our bounds
        int fixedwidth=0;
        
    	int line_height=0;
		for(int i=0; i<iItems; i++)
		{
			GuiContainer control = (GuiContainer)controlList.elementAt(i);
			ClipRect itemRect = control.clipRect;

            // New line if our width has reached the max
			if(word>0 && x+itemRect.w > clipRect.w  || isNewLine(i))
			{
   				// A fixed iLineHeight replaces the tallest control on the line when set.
   				y += (iLineHeight==-1 ? line_height : iLineHeight);
                maxLineWidth = maxLineWidth > x ? maxLineWidth : x;
                vecLineLength.addElement(new Integer(x));
                vecWords.addElement(new Integer(word));
				x=0; word=0; line_height=0;
			}
			
			//calculate line height as max of each component
			line_height = line_height > itemRect.h ? line_height : itemRect.h;
			
			//position the control within out layout region
			itemRect.x0 = (short)x;
			itemRect.y0 = (short)y;
			
			//Move across by width of this control
			x += itemRect.w;
            
            word++;
        }

		// Finishes the last line, which has no following control to trigger the break.
		y += (iLineHeight==-1 ? line_height : iLineHeight);
        maxLineWidth = maxLineWidth > x ? maxLineWidth : x;
        vecLineLength.addElement(new Integer(x));
        vecWords.addElement(new Integer(word));
        
        //shrink the layout width to the widest line
        if((iLayoutFlags & 0x80) != 0)
        	clipRect.w = ((short)maxLineWidth);
        
        //now, justify the layout...
        int height = y;
        if(iLayoutFlags!=0)
        {
        	int line=0, width;
            int lines = vecLineLength.size();
            int words = ((Integer)vecWords.elementAt(line)).intValue();
        	width = ((Integer)vecLineLength.elementAt(line)).intValue();
            
            word=0;
			y = 0;
 			line_height = 0;
 			
            for(int i=0; i<iItems; i++)
            {
            	GuiContainer control = (GuiContainer)controlList.elementAt(i);
				ClipRect itemRect = control.clipRect;
				
				//has the line number changed?
				if(y != itemRect.y0 || isNewLine(i))
				{
				    y = itemRect.y0;
					word=0;
                    line++;
                	width = ((Integer)vecLineLength.elementAt(line)).intValue();
                    words = ((Integer)vecWords.elementAt(line)).intValue();
					line_height=0;
				}
				
				//line height calculation may need updating
				line_height = line_height > itemRect.h ? line_height : itemRect.h;

				if((iLayoutFlags & 1) != 0)
				{
					// Centring: a 100-pixel box with a 60-pixel line moves every control right by
					// 20.
					itemRect.x0 += (clipRect.w - width)/2;
				}
				else if((iLayoutFlags & 4) != 0)
				{
					if((iLayoutFlags & 0x10) != 0)
					{
						if(words>1)
						{
							// Spreads the spare width across the gaps: 3 words with 40 spare
							// pixels get offsets 0, 20 and 40.
							itemRect.x0 += ((clipRect.w-width)* word/(words-1));
						} 
						else
						{
							itemRect.x0 += (clipRect.w-width)/2;
						}
					}
					else
					{
						itemRect.x0 += ((clipRect.w-width)* (word+1) / (words+2));
					}
				}
				else if((iLayoutFlags & 0x200) != 0)
				{
					itemRect.x0 += (clipRect.w - width);
				}
				
				if((iLayoutFlags & 2) != 0)
				{
					 // This is aligning the text to the middle of the bounding box
					 // The offset is only applied when the document fits inside the box
 					 int h = (clipRect.h - height)/2;
					 if(h>0)
					 	itemRect.y0 += h;
				}
				else if((iLayoutFlags & 8) != 0)
				{
					if((iLayoutFlags & 0x20) != 0)
					{
						if(lines>1)
							itemRect.y0 += ((clipRect.h-height)* line /(lines-1));
					} 
					else
					{
						itemRect.y0 +=  (clipRect.h-height)/2;
					}
				}
				
				// The shift binds lower than the minus, so a control shorter than the line is
				// centred by half the difference.
				if(iLineHeight!=-1 && iLineHeight>itemRect.h)
					itemRect.y0 += iLineHeight - itemRect.h >> 1;
                    
                if(iLineHeight==-1 && line_height>itemRect.h)
					itemRect.y0 += line_height - itemRect.h >> 1;
                
				word++;
            }
        }
        
		// Calculate the bounding rectangle
		{
			//align to top of layout (unless aligning to the middle, in which case, align to centre)
			rectDocument.x0 = 0;
			rectDocument.y0 = (short)((iLayoutFlags & 2) != 0 ? (clipRect.h - height)/2 : 0);
			// Clamped at 0, so a document taller than the box is never placed above it.
			rectDocument.y0 = 0 > rectDocument.y0 ? 0 : rectDocument.y0;
			rectDocument.w = clipRect.w;
			rectDocument.h = (short)height;
		}

		//set the height of this layout to the whole document
		if((iLayoutFlags & 0x100) != 0)
			clipRect.h = rectDocument.h;
			
		initialised = true;
    }

	// Splits the text into words (at spaces and newlines) and adds a control for each
	public void formatText(BitmapFont font, String text)
	{
		initialised = false;
		int wordstart=0;
		int nextwordstart=0;
		int layoutflags=0;
		int fixedwidth=0;

		if((iLayoutFlags & 0x40) != 0)
			fixedwidth = font.getFixedWidth(text);

		while(nextwordstart < text.length())
		{
			if(takeNewLine)
			{
				// The newline flag can carry over from an earlier call, so appended text then
				// starts on a new line.
				setNewLine(controlList.size());
				takeNewLine=false;
			}

			wordstart = nextwordstart;
			int nextspace = text.indexOf(' ', wordstart) + 1;
			int nextnewline = text.indexOf('\n', wordstart) + 1;

			if(nextspace>0 && (nextspace<nextnewline || nextnewline==0))
			{
				nextwordstart = nextspace;
			}
			else if(nextnewline>0)
			{
				nextwordstart = nextnewline;
				takeNewLine = true;
			}
			else
			{
				nextwordstart = text.length();
			}

			String word = text.substring(wordstart, nextwordstart);
			addControl(new TextImage(font, word, fixedwidth));
		}
	}
	
	ClipRect oldRect;	
	ClipRect newRect = new ClipRect(0,0,0,0);
		
	public void paint(Graphics g)
        {
		if (!initialised)
			return;
	
		//limit all drawing to this display region
		BaseScreen.pushVisibleRect (clipRect);

		for(int i=0; i<controlList.size(); i++)
		{
			GuiContainer item = (GuiContainer)controlList.elementAt (i);
			
			//check whether anything is left to draw for the item inside our drawing bounds
			if(item.clipRect.x0+item.clipRect.w + iXScroll <= 0 || item.clipRect.x0 + iXScroll >= 0+clipRect.w ||
				item.clipRect.y0+item.clipRect.h + iYScroll <= 0 || item.clipRect.y0 + iYScroll >= 0+clipRect.h)
				continue;
				
			// Stops if the layout was reset during an earlier item's paint.
			if(!initialised)
				break;

			oldRect = item.clipRect;
			
			// Modify the VisibleRect for the data being drawn
			// This ensures that no scissoring is needed in the item draw routines
			newRect.x0 = ((short)(clipRect.x0 + item.clipRect.x0 + iXScroll));
			newRect.y0 = ((short)(clipRect.y0 + item.clipRect.y0 + iYScroll));
			newRect.w = (short)((newRect.x0 + item.clipRect.w < clipRect.x0+clipRect.w ? newRect.x0 + item.clipRect.w : clipRect.x0 + clipRect.w) - newRect.x0);
			newRect.h = (short)((newRect.y0 + item.clipRect.h < clipRect.y0+clipRect.h ? newRect.y0 + item.clipRect.h : clipRect.y0 + clipRect.h) - newRect.y0);
			item.clipRect = newRect;
			
			item.paint (g);
			
			//restore control's clipRect position in its layout
			item.clipRect = oldRect;
		}
		
		BaseScreen.popVisibleRect();
	}

	public void process ()
	{
	}

    public int fp_y = 0;
    
	/**
	 * fp_y is 16.16 fixed point. With a 300-pixel document in a 200-pixel box, it is clamped
	 * between -100<<16 and 0. The return is true if it moved, or if the amount was 0.
	 */
	public boolean scroll (int fp_moveamount)
	{
		int fp_lastY = fp_y;

		int imax = -rectDocument.y0;
		int imin = -( 0 > rectDocument.h - clipRect.h ? 0 : rectDocument.h - clipRect.h);


		fp_y = fp_y + fp_moveamount < ( imin < 0 ? -( -imin << 16 ) : imin << 16) ? ( imin < 0 ? -( -imin << 16 ) : imin << 16) :
			   fp_y + fp_moveamount > ( imax < 0 ? -( -imax << 16 ) : imax << 16) ? ( imax < 0 ? -( -imax << 16 ) : imax << 16) :
			   fp_y + fp_moveamount;

		iYScroll=fp_y < 0 ? -(-fp_y >> 16) : fp_y >> 16;
		return ( fp_lastY != fp_y || fp_moveamount == 0);
	}
	
}
