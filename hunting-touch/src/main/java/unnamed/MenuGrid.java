/*
 * Places text boxes in rows inside area. setCell gives a row its column count and height weight
 * and empties its boxes, and setBox puts a box in a column with its width weight. layout splits
 * the area's height among the rows by their weights and each row's width among its columns, writes
 * each box's area and lays the box out. draw then paints the boxes row by row, so layout must run
 * after the cells and boxes are set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Rows of text boxes. setCell gives a row its number of columns and its height weight; setBox
 * puts a box in a column with its width weight. layout shares the area out by the weights.
 */
public class MenuGrid
{
    public Area area = new Area();

    private int[] columns;
    private int[] weights;
    private TextBox[][] boxes;
    private int[][] boxWeights;

    public MenuGrid(int rows)
    {
        columns = new int[rows];
        weights = new int[rows];
        // Each row holds at most four columns, so a column index of 4 or more in setBox throws
        // ArrayIndexOutOfBoundsException.
        boxes = new TextBox[rows][4];
        boxWeights = new int[rows][4];
    }

    public final void setCell(int row, int columnCount, int weight)
    {
        columns[row] = columnCount;
        weights[row] = weight;
        // The row's boxes are emptied, so setBox must follow setCell, not come before it.
        for (int c = 0; c < boxes[row].length; c++)
        {
            boxes[row][c] = null;
        }
    }

    public final void setBox(int row, int column, TextBox box, int weight, int anchor)
    {
        boxes[row][column] = box;
        boxWeights[row][column] = weight;
    }

    public final void layout()
    {
        int total = 0;
        for (int r = 0; r < weights.length; r++) total += weights[r];
        int y = area.y;
        for (int r = 0; r < weights.length; r++)
        {
            // Integer division can leave pixels unused: a height of 100 with weights 1 and 2 gives
            // rows of 33 and 66. A total of zero gives every row height 0.
            int h = total == 0 ? 0 : area.height * weights[r] / total;
            int sum = 0;
            for (int c = 0; c < columns[r]; c++) sum += boxWeights[r][c];
            int x = area.x;
            for (int c = 0; c < columns[r]; c++)
            {
                TextBox box = boxes[r][c];
                // Widths are shared the same way among the row's first columnCount columns.
                int w = sum == 0 ? 0 : area.width * boxWeights[r][c] / sum;
                if (box != null)
                {
                    box.area.x = (short) x;
                    box.area.y = (short) y;
                    box.area.width = (short) w;
                    box.area.height = (short) h;
                    box.layout();
                }
                // x moves on even for an empty column, so a missing box still keeps its share of
                // the width as a gap.
                x += w;
            }
            y += h;
        }
    }

    public final void draw(Graphics g)
    {
        for (int r = 0; r < weights.length; r++)
        {
            for (int c = 0; c < columns[r]; c++)
            {
                if (boxes[r][c] != null) boxes[r][c].draw(g);
            }
        }
    }
}
