package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import game.ClipState;
import game.Drawable;
import game.FontHolder;
import game.GameCanvas2;
import game.Rect;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class CricketEffects extends GameCanvas2 implements Drawable {

    public static CricketMatch matchState;
    private String[] headerRow = null;
    private String[] cellTexts = null;
    private boolean[] fielderLocked = null;
    private int rowCount = 1;
    private int[] columnWidths = null;
    private int rowHeight = 10;
    private int minColumnWidth = scaleX(10);
    private int cellPadding = scaleX(6);
    private int activeTopColour = 0x8800;
    private int activeBottomColour = 0x557755;
    private int borderColor = 0x5500;
    private int gridColor = 0x1D2806;
    private int activeAccentColour = 0xCC4629;
    private int cellColor = 0x444444;
    private int keeperFielderIndex = -1;

    private Rect bounds = new Rect(0, 0, 0, 0);

    private static ClipState ballFrames;
    private static final String[] RESULT_TEXTS = {"LBW!", "OUT!", "OUT - LBW!", "WIDE!", "FOUR!", "SIX!"};

    public static int[] ballDirection;
    public static boolean ballInFlight2;

    public static void applyRoleData(String role, byte[] pixels, int offset, int length) {
        // The batting side's team tints the batter; every other role takes the opposing team, so
        // the two selections must stay complementary.
        int teamA = matchState.battingSide == 0
                ? matchState.teamIndexA
                : matchState.teamIndexB;
        int teamB = matchState.battingSide == 1
                ? matchState.teamIndexA
                : matchState.teamIndexB;

        // Role names are matched by substring in this order, so a name containing both "batter"
        // and "bowler" is tinted as a batter; a role matching none leaves the pixels untouched.
        if (role.indexOf("batter") != -1) {
            tintPixels(pixels, offset, length, teamA);
        } else if (role.indexOf("bowler") != -1) {
            tintPixels(pixels, offset, length, teamB);
        } else if (role.indexOf("fielder") != -1) {
            tintPixels(pixels, offset, length, teamB);
        } else if (role.indexOf("keeper") != -1) {
            tintPixels(pixels, offset, length, teamB);
        }
    }

    // Reads named point lists: an entry count, then per entry a name and scaled (x, y) pairs.
    private static Hashtable loadTable(String name) {
        InputStream in = Application.instance.getClass().getResourceAsStream(name);
        DataInputStream dis = new DataInputStream(in);
        try {
            int count = dis.readUnsignedByte();
            Hashtable map = new Hashtable();
            for (int t = 0; t < count; t++) {
                // Each key is length-prefixed by one unsigned byte, so names are at most 255 bytes
                // and point lists at most 255 rows.
                byte[] buf = new byte[dis.readUnsignedByte()];
                dis.read(buf);
                String key = new String(buf);
                int rows = dis.readUnsignedByte();
                int[][] points = new int[rows][2];
                map.put(key, points);
                for (int r = 0; r < rows; r++) {
                    int xVal = dis.readUnsignedShort();
                    int yVal = dis.readUnsignedShort();
                    // Coordinates are stored unscaled as unsigned shorts and converted to screen
                    // space at load time, so callers get ready-to-draw positions.
                    points[r][0] = scaleX(xVal);
                    points[r][1] = scaleY(yVal);
                }
            }
            in.close();
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    private String getCell(int col, int row) {
        // Cells are stored column-major: with rowCount 3, cell (col 2, row 1) sits at index 2 * 3
        // + 1 = 7.
        return cellTexts[col * rowCount + row];
    }

    private void setCell(int col, int row, String text) {
        cellTexts[1 * rowCount + row] = text;
    }

    private int getColumnCount() {
        // Assumes cellTexts.length is a whole multiple of rowCount; a remainder is dropped, so a
        // trailing partial column is never laid out or drawn.
        return cellTexts.length / rowCount;
    }

    private void layout() {
        rowHeight = FontHolder.font.getHeight();
        if (headerRow != null) {
            // A header adds one extra row of height above the data rows.
            bounds.height = (short) (rowHeight * (rowCount + 1));
        } else {
            bounds.height = (short) (rowHeight * rowCount);
        }
        bounds.width = 0;
        columnWidths = new int[getColumnCount()];
        for (int col = 0; col < getColumnCount(); col++) {
            columnWidths[col] = 0;
            if (headerRow != null) {
                columnWidths[col] = columnWidths[col] > FontHolder.font.stringWidth(headerRow[col])
                        ? columnWidths[col] : FontHolder.font.stringWidth(headerRow[col]);
            }
            for (int row = 0; row < rowCount; row++) {
                columnWidths[col] = columnWidths[col] > FontHolder.font.stringWidth(getCell(col, row))
                        ? columnWidths[col] : FontHolder.font.stringWidth(getCell(col, row));
            }
            // Each column is its widest text plus cellPadding, but never narrower than
            // minColumnWidth; with text 30 wide and padding 6, the column is 36.
            columnWidths[col] = minColumnWidth > columnWidths[col] + cellPadding
                    ? minColumnWidth : columnWidths[col] + cellPadding;
            bounds.width += columnWidths[col];
        }
        // Centres the table on screen; the shift binds after the subtraction, so (240 - 100) >> 1
        // gives 70.
        int tx = screenWidth - bounds.width >> 1;
        int ty = screenHeight - bounds.height >> 1;
        bounds.x = (short) tx;
        bounds.y = (short) ty;
        // Relayout clears every row's enabled flag and the selection, so rows must be re-enabled
        // after each layout.
        fielderLocked = new boolean[rowCount];
        keeperFielderIndex = -1;
    }

    private void drawTable(Graphics g) {
        if (ClipState.clipChanged) {
            // Opens the clip wide enough that the table and its outer border are never cut off
            // after another drawer narrowed it.
            g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
            ClipState.clipChanged = false;
        }
        int headerOffset = bounds.y + 1;
        if (headerRow != null) {
            g.setColor(activeTopColour);
            g.fillRect(bounds.x, bounds.y + 1, bounds.width, rowHeight);
            headerOffset += rowHeight;
        }
        for (int row = 0; row < rowCount; row++) {
            // Disabled rows are grey; among enabled rows the selected one uses the accent colour
            // and the rest the lower active colour.
            if (!fielderLocked[row]) {
                g.setColor(cellColor);
                g.fillRect(bounds.x, headerOffset + rowHeight * row, bounds.width, rowHeight);
            } else if (row == keeperFielderIndex) {
                g.setColor(activeAccentColour);
                g.fillRect(bounds.x, headerOffset + rowHeight * row, bounds.width, rowHeight);
            } else {
                g.setColor(activeBottomColour);
                g.fillRect(bounds.x, headerOffset + rowHeight * row, bounds.width, rowHeight);
            }
        }
        g.setColor(0);
        // The black frame one pixel outside the coloured border keeps the table edge visible
        // against any background.
        g.drawRect(bounds.x - 1, bounds.y - 1, bounds.width + 2, bounds.height + 2);
        g.setColor(borderColor);
        g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g.setColor(gridColor);
        int lineX = bounds.x;
        for (int col = 0; col < getColumnCount() - 1; col++) {
            lineX += columnWidths[col];
            g.drawLine(lineX, bounds.y, lineX, bounds.y + bounds.height);
        }
        g.setColor(gridColor);
        for (int row = 0; row < rowCount; row++) {
            // Row separators are drawn one pixel above each data row, so the first one sits just
            // under the header.
            g.drawLine(bounds.x, headerOffset - 1 + row * rowHeight,
                    bounds.x + bounds.width, headerOffset - 1 + row * rowHeight);
        }
        int textX = 1 + bounds.x;
        for (int col = 0; col < getColumnCount(); col++) {
            int textY = bounds.y + 1;
            if (headerRow != null) {
                // Text is centred within its column; padding from layout leaves roughly half of
                // cellPadding on each side.
                int centered = (columnWidths[col] - FontHolder.font.stringWidth(headerRow[col])) / 2;
                FontHolder.font.drawString(g, headerRow[col], textX + centered, textY, bounds);
                textY += rowHeight;
            }
            for (int row = 0; row < rowCount; row++) {
                int centered = (columnWidths[col] - FontHolder.font.stringWidth(getCell(col, row))) / 2;
                FontHolder.font.drawString(g, getCell(col, row), textX + centered, textY + rowHeight * row, bounds);
            }
            textX += columnWidths[col];
        }
    }

    private void selectNextRow() {
        int row = keeperFielderIndex;
        for (int i = 0; i < rowCount; i++) {
            // Wraps forward from the current selection and stops at the first enabled row;
            // starting from -1 it finds the first enabled row, and if none is enabled the
            // selection is left unchanged.
            row++;
            while (row < 0) row += (rowCount - 1) + 1;
            while (row > rowCount - 1) row -= (rowCount - 1) + 1;
            if (fielderLocked[row]) {
                keeperFielderIndex = row;
                return;
            }
        }
    }

    // Moves the selection to the previous (key bit 1) or next (key bit 8) enabled row.
    private boolean handleNavigation() {
        // Reacts to both press and release edges of the key bit, comparing the current and
        // previous key states.
        if (((keyState ^ previousKeyState) & keyState & 1) != 0
                || ((keyState ^ previousKeyState) & previousKeyState & 1) != 0) {
            // Scanning stops at row 0 without wrapping, unlike selectNextRow; with nothing enabled
            // above, the selection stays put.
            for (int row = keeperFielderIndex - 1; row >= 0; --row) {
                if (fielderLocked[row]) {
                    keeperFielderIndex = row;
                    break;
                }
            }
        }
        if (((keyState ^ previousKeyState) & keyState & 8) != 0
                || ((keyState ^ previousKeyState) & previousKeyState & 8) != 0) {
            for (int row = keeperFielderIndex + 1; row < rowCount; ++row) {
                if (fielderLocked[row]) {
                    keeperFielderIndex = row;
                    break;
                }
            }
        }
        return true;
    }
}
