/*
 * A grid screen of five rows, each with its own column count, that positions child layers like a
 * weighted table and forwards stop, rendering and input to them. setRow must run for a row before
 * setCell fills it, because setRow creates that row's arrays. A row size of zero or more is a
 * weight that shares the spare height; a negative size makes the row as tall as its tallest cell.
 * layout sizes rows first, then the columns of each row, may reset this screen's own height or
 * width, and lays out nested screens; exceptions inside it are swallowed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TableScreen extends Screen
{
    /**
     * Cells indexed [row][column]; a row stays null until setRow.
     */
    private Layer[][] cells;
    /**
     * Column weights: zero or more shares the spare width, and a negative value keeps the cell's
     * own width.
     */
    private int[][] spans;
    /**
     * Per-cell bits: 1 centres horizontally and 2 centres vertically while keeping the cell's
     * size; an unset bit stretches the cell across its slot.
     */
    private int[][] cellFlags;
    /**
     * Height weight per row, or negative for a row as tall as its tallest cell.
     */
    private int[] rowSizes;
    private int[] rowFlags;
    private int rowCount;
    private Rect savedArea;
    /**
     * Scratch rectangle reused for each cell while rendering.
     */
    private Rect cellArea = new Rect(0, 0, 0, 0);

    public TableScreen(int capacity) {
        // The grid always has five rows, so row indices must be 0 to 4.
        this.rowCount = 5;
        this.cells = new Layer[this.rowCount][];
        this.spans = new int[this.rowCount][];
        this.cellFlags = new int[this.rowCount][];
        this.rowSizes = new int[this.rowCount];
        this.rowFlags = new int[this.rowCount];
    }

    public final void setRow(int row, int columns, int size, int flags)
    {
        // Every column starts with span 1, so all columns share the spare width equally.
        this.rowSizes[row] = size;
        this.rowFlags[row] = 0;
        this.spans[row] = new int[columns];

        for (int column = 0; column < columns; ++column)
        {
            this.spans[row][column] = 1;
        }

        // Setting up a row again drops any cells previously set in it.
        this.cellFlags[row] = new int[columns];
        this.cells[row] = new Layer[columns];
    }

    public final void setCell(int row, int column, Layer cell, int span, int flags)
    {
        // The cell is stored with span 1 and no flags; its row must already exist through setRow.
        this.spans[row][column] = 1;
        this.cellFlags[row][column] = 0;
        this.cells[row][column] = cell;
    }

    public final void start()
    {
        this.layout();
    }

    public final void stop()
    {
        // Rows never set up are skipped, and only Screen cells are stopped.
        for (int row = 0; row < this.rowCount; ++row)
        {
            if (this.cells[row] != null)
            {
                for (int column = 0; column < this.cells[row].length; ++column)
                {
                    Layer cell;
                    if ((cell = this.cells[row][column]) instanceof Screen)
                    {
                        Screen screen;
                        (screen = (Screen)cell).stop();
                    }
                }
            }
        }
    }

    // Rows with a negative size take the height of their tallest cell, the rest share the
    // remaining height by weight; columns are laid out the same way across the width.
    public final void layout() {
        try
        {
            int totalWeight = 0;

            // Only rows sized zero or more add weight; rows never set up count as weight 0.
            for (int row = 0; row < this.rowCount; ++row)
            {
                if (this.rowSizes[row] >= 0)
                {
                    totalWeight += this.rowSizes[row];
                }
            }

            int[] rowY = new int[this.rowCount];
            int[] rowHeight = new int[this.rowCount];
            int weightSoFar = 0;
            int fixedHeight = 0;
            short availableHeight = this.bounds.height;

            for (int row = 0; row < this.rowCount; ++row)
            {
                short tallest = 0;
                if (this.cells[row] != null)
                {
                    for (int column = 0; column < this.cells[row].length; ++column)
                    {
                        if (this.cells[row][column] != null)
                        {
                            try
                            {
                                // Each cell is updated first so its current height can be
                                // measured; a cell whose update throws is left out of the tallest
                                // value.
                                this.cells[row][column].update();
                                tallest = tallest > this.cells[row][column].bounds.height ? tallest : this.cells[row][column].bounds.height;
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                }

                // Only auto-sized rows reserve height before the weighted share.
                if (this.rowSizes[row] < 0)
                {
                    fixedHeight += tallest;
                }
            }

            int spareHeight;
            // When auto rows fill the height or there is no weight, weighted rows get nothing,
            // this screen's height becomes the auto rows' total, and the divisor becomes 1 to
            // avoid dividing by zero.
            if ((spareHeight = availableHeight - fixedHeight) <= 0 || totalWeight == 0)
            {
                spareHeight = 0;
                this.bounds.height = (short) fixedHeight;
                totalWeight = 1;
            }

            int fixedSoFar = 0;

            for (int row = 0; row < this.rowCount; ++row)
            {
                // Positions come from running totals, so rounding never accumulates. Height 100
                // with a 20-high auto row and then weights 1 and 2 gives spare 80, rows at y 0, 20
                // and 46, and heights 20, 26 and 54.
                rowY[row] = fixedSoFar + weightSoFar * spareHeight / totalWeight;
                if (this.rowSizes[row] >= 0)
                {
                    weightSoFar += this.rowSizes[row];
                }
                else
                {
                    // Measured again without calling update, using heights left by the first pass.
                    short tallest = 0;
                    if (this.cells[row] != null)
                    {
                        for (int column = 0; column < this.cells[row].length; ++column)
                        {
                            if (this.cells[row][column] != null)
                            {
                                tallest = tallest > this.cells[row][column].bounds.height ? tallest : this.cells[row][column].bounds.height;
                            }
                        }
                    }

                    fixedSoFar += tallest;
                }

                rowHeight[row] = fixedSoFar + weightSoFar * spareHeight / totalWeight - rowY[row];
            }

            int layoutWidth = 0;

            for (int row = 0; row < this.rowCount; ++row)
            {
                if (this.spans[row] != null)
                {
                    int spanTotal = 0;
                    int fixedWidth = 0;
                    int spanSoFar = 0;
                    short availableWidth = this.bounds.width;
                    for (int column = 0; column < this.spans[row].length; ++column)
                    {
                        if (this.spans[row][column] >= 0)
                        {
                            spanTotal += this.spans[row][column];
                        }
                        else
                        {
                            fixedWidth += this.cells[row][column].bounds.width;
                        }
                    }

                    int spareWidth;
                    // With no spare width or no spans, columns get only their fixed widths, and
                    // the layout width is at least this row's fixed total.
                    if ((spareWidth = availableWidth - fixedWidth) != 0 && spanTotal != 0)
                    {
                        layoutWidth = this.bounds.width;
                    }
                    else
                    {
                        spareWidth = 0;
                        layoutWidth = layoutWidth > fixedWidth ? layoutWidth : fixedWidth;
                        spanTotal = 1;
                    }

                    try
                    {
                        int fixedX = 0;

                        for (int column = 0; column < this.spans[row].length; ++column)
                        {
                            Layer cell;
                            if ((cell = this.cells[row][column]) != null)
                            {
                                // Uses the same running-total scheme as rows: width 120 with three
                                // span-1 columns gives x 0, 40 and 80, each 40 wide.
                                int cellX = spanSoFar * spareWidth / spanTotal + fixedX;
                                int cellY = rowY[row];
                                if (this.spans[row][column] >= 0)
                                {
                                    spanSoFar += this.spans[row][column];
                                }
                                else
                                {
                                    fixedX += cell.bounds.width;
                                }

                                int cellWidth = spanSoFar * spareWidth / spanTotal + fixedX - cellX;
                                int cellHeight = rowHeight[row];
                                // Bit 2 centres vertically, so a 10-high cell in a 30-high row at
                                // y 20 goes to y 30; otherwise the cell takes the row's full
                                // height.
                                if ((this.cellFlags[row][column] & 2) != 0)
                                {
                                    if (cellHeight - cell.bounds.height > 0)
                                    {
                                        cell.bounds.y = (short) ((int) (cellY + (cellHeight - cell.bounds.height) / 2));
                                    }
                                    else
                                    {
                                        cell.bounds.y = (short) cellY;
                                    }
                                }
                                else
                                {
                                    cell.bounds.y = (short) cellY;
                                    cell.bounds.height = (short) cellHeight;
                                }

                                // Bit 1 does the same horizontally; without it, the cell stretches
                                // to the column width.
                                if ((this.cellFlags[row][column] & 1) != 0)
                                {
                                    if (cellWidth - cell.bounds.width > 0)
                                    {
                                        cell.bounds.x = (short) ((int) (cellX + (cellWidth - cell.bounds.width) / 2));
                                    }
                                    else
                                    {
                                        cell.bounds.x = (short) cellX;
                                    }
                                }
                                else
                                {
                                    cell.bounds.x = (short) cellX;
                                    cell.bounds.width = (short) cellWidth;
                                }

                                // Nested screens lay out their own cells after receiving their
                                // slot.
                                if (cell instanceof Screen)
                                {
                                    Screen screen;
                                    (screen = (Screen)cell).layout();
                                }
                            }
                            else
                            {
                                // An empty cell still advances the span total, so its slot stays
                                // blank.
                                spanSoFar += this.spans[row][column];
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            // A nonzero width from the column pass becomes this screen's width, so a fixed-width
            // row with no earlier stretched row can resize it.
            if (layoutWidth != 0)
            {
                this.bounds.width = (short) layoutWidth;
            }
        }
        catch (Exception e)
        {
        }
    }

    public final void render(Graphics graphics)
    {
        for (int row = 0; row < this.rowCount; ++row)
        {
            // Rows never set up and rows of size 0 are not drawn.
            if (this.cells[row] != null && this.rowSizes[row] != 0)
            {
                for (int column = 0; column < this.cells[row].length; ++column)
                {
                    Layer cell = this.cells[row][column];

                    try
                    {
                        if (cell != null)
                        {
                            // Paint the cell in absolute coordinates, clipped to this grid
                            this.savedArea = cell.bounds;
                            this.cellArea.x = (short) ((int) (this.bounds.x + cell.bounds.x));
                            this.cellArea.y = (short) ((int) (this.bounds.y + cell.bounds.y));
                            this.cellArea.width = (short) ((this.cellArea.x + cell.bounds.width < this.bounds.x + this.bounds.width ? this.cellArea.x + cell.bounds.width : this.bounds.x + this.bounds.width) - this.cellArea.x);
                            this.cellArea.height = (short) ((this.cellArea.y + cell.bounds.height < this.bounds.y + this.bounds.height ? this.cellArea.y + cell.bounds.height : this.bounds.y + this.bounds.height) - this.cellArea.y);
                            cell.bounds = this.cellArea;
                            cell.render(graphics);
                            cell.bounds = this.savedArea;
                        }
                    }
                    catch (Exception e)
                    {
                        // A failing cell is reported, and the remaining cells still draw.
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    public final void handleInput()
    {
        for (int row = 0; row < this.rowCount; ++row)
        {
            if (this.cells[row] != null)
            {
                for (int column = 0; column < this.cells[row].length; ++column)
                {
                    Layer cell;
                    // Input reaches Screen cells only, row by row and left to right.
                    if ((cell = this.cells[row][column]) != null && cell instanceof Screen)
                    {
                        Screen screen;
                        (screen = (Screen)cell).handleInput();
                    }
                }
            }
        }
    }
}
