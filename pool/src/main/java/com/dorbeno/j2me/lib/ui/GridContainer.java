/*
 * Arranges drawables in rows of cells. A row's height is either a weight share of the free height
 * or, if its size is negative, the height of its tallest slot. A cell's width is either a weight
 * share of the row's free width or, if its weight is negative, the slot's own width. configureRow
 * and setSlot must run before layout, which reads the per-row arrays they allocate. layout gives
 * slots bounds relative to this container, paint offsets them by its origin and clips them to it,
 * and update and reset pass on only to slots that are Widgets.
 */
package com.dorbeno.j2me.lib.ui;

import com.dorbeno.j2me.lib.graphics.Rect;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.text.item.Drawable;

import javax.microedition.lcdui.Graphics;

public class GridContainer extends Widget {
   private Drawable[][] slots;
   /**
    * Column weight per cell; a negative weight means the cell keeps the slot's current width.
    */
   public int[][] weights;
   /**
    * Bit 2 centres a slot vertically and keeps its height, bit 1 centres it horizontally and keeps
    * its width; otherwise the slot is stretched to fill its cell.
    */
   private int[][] flags;
   /**
    * Row weight; a negative value sizes the row by its content, and rows of 0 are not painted.
    */
   private int[] rowSizes;
   private int[] rowExtras;
   private int rowCount;
   private Rect savedRect;
   private Rect tmpRect = new Rect(0, 0, 0, 0);

   public GridContainer(int rows) {
      this.rowCount = rows;
      this.slots = new Drawable[rows][];
      this.weights = new int[rows][];
      this.flags = new int[rows][];
      this.rowSizes = new int[rows];
      this.rowExtras = new int[rows];
   }

   public final void configureRow(int row, int columns, int weight, int flags) {
      // The weight argument becomes the row size; every cell in the row is reset to empty, weight
      // 1 and flags 0, so setSlot calls must come after this.
      this.rowSizes[row] = weight;
      this.rowExtras[row] = 0;
      this.weights[row] = new int[columns];

      for(int i = 0; i < columns; ++i) {
         this.weights[row][i] = 1;
      }

      this.flags[row] = new int[columns];
      this.slots[row] = new Drawable[columns];
   }

   public final void setRowSize(int row, int height, int unit) {
      this.rowSizes[row] = height;
      this.rowExtras[row] = 0;
   }

   public final void setSlot(int row, int col, Drawable drawable, int weight, int flags) {
      this.weights[row][col] = weight;
      this.flags[row][col] = flags;
      this.slots[row][col] = drawable;
   }

   public void refresh() {
      this.layout();
   }

   public void reset() {
      for(int i = 0; i < this.rowCount; ++i) {
         if (this.slots[i] != null) {
            for(int j = 0; j < this.slots[i].length; ++j) {
               Drawable dw;
               if ((dw = this.slots[i][j]) instanceof Widget) {
                  ((Widget)dw).reset();
               }
            }
         }
      }

   }

   public void layout() {
      try {
         // Only weighted rows count toward the share of free height.
         int totalWeight = 0;

         for(int i = 0; i < this.rowCount; ++i) {
            if (this.rowSizes[i] >= 0) {
               totalWeight += this.rowSizes[i];
            }
         }

         int[] rowPosY = new int[this.rowCount];
         int[] rowSpan = new int[this.rowCount];
         int usedWeight = 0;
         int maxContentH = 0;
         short h = this.bounds.height;

         for(int i = 0; i < this.rowCount; ++i) {
            int mh = 0;
            if (this.slots[i] != null) {
               for(int j = 0; j < this.slots[i].length; ++j) {
                  if (this.slots[i][j] != null) {
                     try {
                        // Each slot updates first so that its height is current; a slot that
                        // throws is left out of the row's height.
                        this.slots[i][j].update();
                        mh = MathUtil.max(mh, this.slots[i][j].bounds.height);
                     } catch (Exception ex) {
                     }
                  }
               }
            }

            if (this.rowSizes[i] < 0) {
               maxContentH += mh;
            }
         }

         int freeH;
         // When no height is left over or no row is weighted, the container shrinks to the content
         // rows, and totalWeight 1 avoids division by zero.
         if ((freeH = h - maxContentH) == 0 || totalWeight == 0) {
            // nothing left to share out: shrink to the rows sized by their content
            freeH = 0;
            this.bounds.height = (short)maxContentH;
            totalWeight = 1;
         }

         int rowY = 0;

         for(int i = 0; i < this.rowCount; ++i) {
            // Positions come from running totals, so rounding never builds up and the weighted
            // rows end at the bottom: with height 100 and rows weighted 1, -1 (tallest slot 20)
            // and 3, freeH is 80 and the rows get y 0, 20, 40 and heights 20, 20, 60.
            rowPosY[i] = rowY + usedWeight * freeH / totalWeight;
            if (this.rowSizes[i] >= 0) {
               usedWeight += this.rowSizes[i];
            } else {
               int mh = 0;
               if (this.slots[i] != null) {
                  for(int j = 0; j < this.slots[i].length; ++j) {
                     if (this.slots[i][j] != null) {
                        mh = MathUtil.max(mh, this.slots[i][j].bounds.height);
                     }
                  }
               }

               rowY += mh;
            }

            rowSpan[i] = rowY + usedWeight * freeH / totalWeight - rowPosY[i];
         }

         int maxW = 0;

         for(int i = 0; i < this.rowCount; ++i) {
            if (this.weights[i] != null) {
               int colWeight = 0;
               int fixedW = 0;
               int usedColWeight = 0;
               short w = this.bounds.width;

               for(int j = 0; j < this.weights[i].length; ++j) {
                  if (this.weights[i][j] >= 0) {
                     colWeight += this.weights[i][j];
                  } else {
                     // Fixed-width cells take their width from the slot's bounds as they stand
                     // before this pass.
                     fixedW += this.slots[i][j].bounds.width;
                  }
               }

               int freeW;
               // With free width and weighted columns the row fills the container's width;
               // otherwise the container will be only as wide as the widest row of fixed cells.
               if ((freeW = w - fixedW) != 0 && colWeight != 0) {
                  maxW = this.bounds.width;
               } else {
                  freeW = 0;
                  maxW = MathUtil.max(maxW, fixedW);
                  colWeight = 1;
               }

               try {
                  int fixedX = 0;

                  for(int j = 0; j < this.weights[i].length; ++j) {
                     Drawable dw;
                     if ((dw = this.slots[i][j]) != null) {
                        // Width 100 with weights 1 and -1 on a 4-pixel slot gives freeW 96: the
                        // first cell is x 0, width 96, the second x 96, width 4. A weight of 0
                        // yields width 0.
                        int cellX = usedColWeight * freeW / colWeight + fixedX;
                        int cellY = rowPosY[i];
                        if (this.weights[i][j] >= 0) {
                           usedColWeight += this.weights[i][j];
                        } else {
                           fixedX += dw.bounds.width;
                        }

                        int cellW = usedColWeight * freeW / colWeight + fixedX - cellX;
                        int cellH = rowSpan[i];
                        if ((this.flags[i][j] & 2) != 0) {
                           // A slot taller than its cell is aligned to the top.
                           if (cellH - dw.bounds.height > 0) {
                              dw.bounds.y = (short)(cellY + (cellH - dw.bounds.height) / 2);
                           } else {
                              dw.bounds.y = (short)cellY;
                           }
                        } else {
                           dw.bounds.y = (short)cellY;
                           dw.bounds.height = (short)cellH;
                        }

                        if ((this.flags[i][j] & 1) != 0) {
                           if (cellW - dw.bounds.width > 0) {
                              dw.bounds.x = (short)(cellX + (cellW - dw.bounds.width) / 2);
                           } else {
                              dw.bounds.x = (short)cellX;
                           }
                        } else {
                           dw.bounds.x = (short)cellX;
                           dw.bounds.width = (short)cellW;
                        }

                        // A Widget lays out its own contents only after its bounds have been set.
                        if (dw instanceof Widget) {
                           ((Widget)dw).layout();
                        }
                     } else {
                        // An empty cell still uses up its weight, so the cells after it keep their
                        // places.
                        usedColWeight += this.weights[i][j];
                     }
                  }
               } catch (Exception ex) {
               }
            }
         }

         if (maxW != 0) {
            this.bounds.width = (short)maxW;
         }
      } catch (Exception ex) {
      }

   }

   public void paint(Graphics g) {
      for(int i = 0; i < this.rowCount; ++i) {
         if (this.slots[i] != null && this.rowSizes[i] != 0) {
            for(int j = 0; j < this.slots[i].length; ++j) {
               Drawable dw = this.slots[i][j];
               try {
                  if (dw != null) {
                     // paint with a rect moved into place and clipped to this container
                     this.savedRect = dw.bounds;
                     this.tmpRect.x = (short)(this.bounds.x + dw.bounds.x);
                     this.tmpRect.y = (short)(this.bounds.y + dw.bounds.y);
                     // The clip stops at the container's right and bottom edges: with the
                     // container at x 10, width 50 and a slot at x 40, width 30, the painted rect
                     // is x 50, width 10.
                     this.tmpRect.width = (short)(MathUtil.min(this.tmpRect.x + dw.bounds.width, this.bounds.x + this.bounds.width) - this.tmpRect.x);
                     this.tmpRect.height = (short)(MathUtil.min(this.tmpRect.y + dw.bounds.height, this.bounds.y + this.bounds.height) - this.tmpRect.y);
                     dw.bounds = this.tmpRect;
                     dw.paint(g);
                     // The relative bounds that layout set are put back once painting is done.
                     dw.bounds = this.savedRect;
                  }
               } catch (Exception ex) {
               }
            }
         }
      }

   }

   public void update() {
      for(int i = 0; i < this.rowCount; ++i) {
         if (this.slots[i] != null) {
            for(int j = 0; j < this.slots[i].length; ++j) {
               Drawable dw;
               // Non-Widget slots are updated only during layout.
               if ((dw = this.slots[i][j]) != null && dw instanceof Widget) {
                  ((Widget)dw).update();
               }
            }
         }
      }

   }
}
