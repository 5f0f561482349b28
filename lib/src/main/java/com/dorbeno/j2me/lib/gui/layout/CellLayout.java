/*
 * A grid of rows, each holding cells, where a proportion of zero or more is a share of free space
 * and a negative one means sized from content. layout() first initialises and measures children,
 * then splits its height among rows. It then splits its width among each row's cells, places each
 * child relative to the layout origin, applies alignment flags, and lays out nested ScreenLayouts.
 * paint clips each child to the layout's rectangle, while process and close pass on only to nested
 * layouts. setRow must come before setCell for a row, since it allocates that row's arrays.
 */
package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;

import javax.microedition.lcdui.Graphics;

public class CellLayout extends ScreenLayout
	{
public GuiContainer[][] cellContainers;
/**
 * A negative proportion marks a fixed row or cell whose size comes from its largest content.
 */
public int[][] cellProportions;
/**
 * Bit flags per cell: 1 centres horizontally, 2 centres vertically, 0x200 aligns right.
 */
public int[][] cellLayout;
public int[] rowProportions;
public int[] rowLayout;
public int cellRows;

public CellLayout(int rows)
	{ cellRows = rows;
		cellContainers = new GuiContainer[rows][];
		cellProportions = new int[rows][];
		cellLayout = new int[rows][];
		rowProportions = new int[rows];
		rowLayout = new int[rows];
	}

/**
 * Reallocating the row's arrays drops any cells set before. Cell proportions default to 1 and cell
 * flags to 0.
 */
public void setRow(int row, int cells, int proportion, int layout)
	{ if (row >= 0 && row >= cellRows) ;
	  rowProportions[row] = proportion;
	  rowLayout[row] = layout;
		cellProportions[row] = new int[cells];
		for (int i = 0; i < cells; i++) cellProportions[row][i] = 1;  //------- default all cells to be same size
		cellLayout[row] = new int[cells];
		cellContainers[row] = new GuiContainer[cells];
	}
	
/**
 * Changes only the row's settings and keeps its cells.
 */
public void setRowFlags(int row, int proportion, int layout)
	{ if (row >= 0 && row >= cellRows) ;
	  rowProportions[row] = proportion;
	  rowLayout[row] = layout;
	}
	
/**
 * The row must already have been given cells by setRow.
 */
public void setCell(int row, int cell, GuiContainer container, int proportion, int layout)
	{ if (row >= 0 && row >= cellRows) ;
		if (cell >= 0 && cell >= cellProportions[row].length) ;
	  cellProportions[row][cell] = proportion;
	  cellLayout[row][cell] = layout;
		cellContainers[row][cell] = container;
	}
	
public void setCellFlags(int row, int cell, int proportion, int layout)
	{ if (row >= 0 && row >= cellRows) ;
	  if (cell >= 0 && cell >= cellProportions[row].length) ;
	  cellProportions[row][cell] = proportion;
	  cellLayout[row][cell] = layout;
	}
	
public void open()
{
		layout();
	}

/**
 * Only nested ScreenLayouts are closed; plain children get no call.
 */
public void close()
	{ for (int row = 0; row < cellRows; row++)
	    { if (cellContainers[row] != null)
        {	 for (int i = 0; i < cellContainers[row].length; i++)
	        { GuiContainer container = cellContainers[row][i];
		 	      if (container instanceof ScreenLayout)
		 		    { ScreenLayout layoutcontainer = (ScreenLayout)container;
		 		      layoutcontainer.close();
		 		    }
	        }
        }
      }
	}

public void layout()
	{ try
    { 
    	int totalproportion, sum;
    	int[] row_y0; // in pixels
    	int[] row_h; // in pixels
    	int fixed_space, variable_space, max_h;
    	//------ getting the height of contents will require getting the height of the contained items first
    	//------ calculate sum of all the row heights via their proportions, as well as heights of any controls - THEN layout
    	totalproportion = 0;
   		// Fixed rows are left out of the total, so only proportional rows share the free height.
   		for (int i = 0; i < cellRows; i++) if (rowProportions[i] >= 0) totalproportion = totalproportion + rowProportions[i];  	//------ calculate total of row proportions
   		row_y0 = new int[cellRows]; row_h = new int[cellRows];
    	sum = 0; fixed_space = 0; variable_space = clipRect.h;
			for (int row = 0; row < cellRows; row++)
    		{ max_h = 0;
					if (cellContainers[row] != null)
    				{	for (int i = 0; i < cellContainers[row].length; i++)
    					{	if (cellContainers[row][i] != null)
    						{	
    							try
    							{   cellContainers[row][i].initialise();
			    				max_h = max_h > cellContainers[row][i].clipRect.h ? max_h : cellContainers[row][i].clipRect.h;
    							
    							}
			    			catch (Exception e)
			    				{ }
    						}
    					}
    				}
    			// Only fixed rows use up height ahead of the proportional split.
    			if (rowProportions[row] < 0) fixed_space = fixed_space + max_h;
    		}
			variable_space = variable_space - fixed_space;
			// With no free height or no proportional rows, the layout shrinks to its fixed content
			// height. Setting the total to 1 avoids dividing by zero. Only an exact zero takes
			// this branch.
			if ((variable_space==0) || (totalproportion ==0))
			{
				variable_space = 0;
				clipRect.h = (short)fixed_space;				
				totalproportion = 1;
			}
    	fixed_space = 0;
    	for (int row = 0; row < cellRows; row++)
    		{
					// Row edges come from cumulative sums, so each row ends exactly where the next
					// starts despite integer division. Example: height 100 with rows 1, fixed 20,
					// 1 gives free 80, total 2, and rows at 0/40, 40/20, 60/40.
					row_y0[row] = fixed_space + variable_space*sum/totalproportion;
    			if (rowProportions[row] >= 0) {sum = sum + rowProportions[row];}
    			else 
    				{ max_h = 0;
    					// A fixed row's height is read again from children already initialised in
    					// the first pass.
    					if (cellContainers[row] != null)
    						for (int i = 0; i < cellContainers[row].length; i++)
    							if (cellContainers[row][i] != null) { max_h = max_h > cellContainers[row][i].clipRect.h ? max_h : cellContainers[row][i].clipRect.h; }
    					fixed_space = fixed_space + max_h;
    				}
    			row_h[row] = fixed_space + variable_space*sum/totalproportion - row_y0[row];    		
    		}
    	int max_width = 0;
			for (int row = 0; row < cellRows; row++)
    		{ if (cellProportions[row] != null)
    			{  totalproportion = 0; fixed_space = 0; sum = 0;
    				// A fixed cell's width is its child's current width, and empty fixed cells add
    				// nothing.
    				for (int i = 0; i < cellProportions[row].length; i++) 
    					if (cellProportions[row][i] >= 0) totalproportion = totalproportion + cellProportions[row][i]; //------ calculate total of cell proportions
    					else //------ this cell has a fixed size, count the width up
    						if (cellContainers[row][i] != null) fixed_space = fixed_space + cellContainers[row][i].clipRect.w;
        	variable_space = clipRect.w - fixed_space;
        	// A row with no proportional space adds its fixed width to max_width as the larger of
        	// the two values. A row that has free space sets max_width to the full width.
        	if ((variable_space==0) || (totalproportion ==0))
        	{
        		variable_space = 0;
        		max_width = max_width > fixed_space ? max_width : fixed_space;
        		totalproportion = 1;
        	}
    			else max_width = clipRect.w;
    			try
        	{ fixed_space = 0;
        	for (int i = 0; i < cellProportions[row].length; i++)
    				{  GuiContainer container = cellContainers[row][i];
    				if (container != null)
    					{ int x0 = variable_space*sum/totalproportion + fixed_space;		
	    					int y0 = row_y0[row];
	    					if (cellProportions[row][i] >= 0) { sum = sum + cellProportions[row][i]; }
	    					else fixed_space = fixed_space + container.clipRect.w;
    						int w = variable_space*sum/totalproportion + fixed_space - x0;		
	    					int h = row_h[row];
	    // centering code follows
								if ((cellLayout[row][i] & 2) != 0) // vertical centre flag
				    				if (h - container.clipRect.h > 0)
				    				container.clipRect.y0 = (short)(y0 + (h - container.clipRect.h)/2); // vertically centre
				    				else container.clipRect.y0 = (short)y0;
				    			else
				    			{	container.clipRect.y0 = (short)y0;
					    			container.clipRect.h = (short)h;
					    		}
	    					// The centre flag wins over right alignment. Right alignment keeps the
	    					// child's width and can push x0 left of the cell when the child is
	    					// wider. With neither flag the child is stretched to the cell.
	    					if ((cellLayout[row][i] & 1) != 0) // horizontal centre flag
				    				if (w - container.clipRect.w > 0)
				    				container.clipRect.x0 = (short)(x0 + (w - container.clipRect.w)/2); // horizontally centre
				    				else container.clipRect.x0 = (short)x0;
				    			else if ((cellLayout[row][i] & 0x200) != 0) // right align flag
				    			{
				    			
				    			container.clipRect.x0 = (short)(x0 + (w - container.clipRect.w)); // right align
				    			}
				    			else
				    			{	container.clipRect.x0 = (short)x0;
					    			container.clipRect.w = (short)w;
					    		}	    				
    						// end of centering code
    						
    				if (container instanceof ScreenLayout)
    		 		    { ScreenLayout layoutcontainer = (ScreenLayout)container;
    		 		      // A nested layout is laid out after its rectangle is set, so its own
    		 		      // children fit the new size.
    		 		      layoutcontainer.layout();
    		 		    }
    					}
    				else if (cellProportions[row][i] >= 0) sum = sum + cellProportions[row][i];
    								
    				  } // end of for loop
        	} catch (Exception e) { }
    		}
    	}
    	// The layout's height may already have shrunk above; its width changes only when some row
    	// set max_width.
    	if (max_width != 0) clipRect.w = (short)max_width;
    } catch (Exception ex) { }
	}
	
	/**
	 * These scratch rectangles are reused on every paint instead of being allocated per child.
	 */
	ClipRect oldRect;
	ClipRect newRect = new ClipRect(0, 0, 0, 0);

public void paint(Graphics g)
	{ // paint all child containers scissored to fit within the confines of the overall layout rectangle
		for (int row = 0; row < cellRows; row++)
			{ 
				// Rows with proportion 0 are skipped when painting.
				if (cellContainers[row] != null && rowProportions[row] != 0)
				{	for (int i = 0; i < cellContainers[row].length; i++)
		      {	
		      	
		 				GuiContainer container = cellContainers[row][i];
		 	 			try
		 		   {  if (container != null)
		 		      {  oldRect = container.clipRect;			
		 		         // The absolute clipping matches GuiControl.paint, using child offsets
		 		         // relative to this layout's origin.
		 		         newRect.x0 = (short)(clipRect.x0 + container.clipRect.x0);
			    			   newRect.y0 = (short)(clipRect.y0+container.clipRect.y0);
			    			   newRect.w = (short)(((newRect.x0+container.clipRect.w) < (clipRect.x0+clipRect.w)  ? (newRect.x0+container.clipRect.w) : (clipRect.x0+clipRect.w))-newRect.x0);
			    			   newRect.h = (short)(((newRect.y0+container.clipRect.h) < (clipRect.y0+clipRect.h)  ? (newRect.y0+container.clipRect.h) : (clipRect.y0+clipRect.h))-newRect.y0);
			    			   container.clipRect = newRect;
		 		         container.paint(g);
		 		         container.clipRect = oldRect;
		 		      }
		 			 } catch (Exception e) { ; }
		      }
				}
    	}
	}

/**
 * Only nested layouts receive process calls.
 */
public void process()
	{ for (int row = 0; row < cellRows; row++)
	    { if (cellContainers[row] != null)
        { for (int i = 0; i < cellContainers[row].length; i++)
	        { GuiContainer container = cellContainers[row][i];
		 	 if (container != null ? container instanceof ScreenLayout : false)
		 		 { ScreenLayout layoutcontainer = (ScreenLayout)container;
		 		   layoutcontainer.process();
		 		 }
	        }
        }
      }
	}
}
