/*
 * Lays out a grid of widgets row by row inside this container's bounds. setRow sizes each row and
 * its columns, setCell fills a slot, and layout then measures the cells and splits the height
 * among rows and each row's width among its cells. Positions are written relative to this table,
 * and nested containers are laid out in turn. paint swaps each cell's bounds for a clipped
 * absolute rectangle while it draws, then puts them back. clearParents and refresh pass down only
 * to cells that are Containers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TableLayout extends Container {

	/**
	 * Jagged arrays indexed [row][column]; a row stays null until setRow builds it, and setCell on
	 * such a row throws NullPointerException.
	 */
	public Widget cells[][];
	public int weights[][];
	/**
	 * Per-cell flags: bit 1 centres horizontally and keeps the cell's width, bit 2 centres
	 * vertically and keeps its height.
	 */
	public int flags[][];
	public int rowSizes[];
	public int rowPadding[];
	public int rowCount;

	/**
	 * savedRect and tempRect hold a cell's own bounds and its absolute clipped rectangle across
	 * the paint swap; tempRect is reused for every cell.
	 */
	public Rect savedRect;
	public Rect tempRect = new Rect(0, 0, 0, 0);

	public TableLayout(int rowCount) {
		this.rowCount = rowCount;
		cells = new Widget[rowCount][];
		weights = new int[rowCount][];
		flags = new int[rowCount][];
		rowSizes = new int[rowCount];
		rowPadding = new int[rowCount];
	}

	/**
	 * Each column starts at weight 1, so cells share the width equally until setCell changes them.
	 */
	public final void setRow(int rowIdx, int columnCount, int rowSize, int padding) {
		rowSizes[rowIdx] = rowSize;
		rowPadding[rowIdx] = padding;

		weights[rowIdx] = new int[columnCount];
		for (int i = 0; i < columnCount; i++) {
			weights[rowIdx][i] = 1;
		}

		flags[rowIdx] = new int[columnCount];
		cells[rowIdx] = new Widget[columnCount];
	}

	public final void setCell(int rowIdx, int colIdx, Widget cell, int weight, int flag) {
		weights[rowIdx][colIdx] = weight;
		flags[rowIdx][colIdx] = flag;
		cells[rowIdx][colIdx] = cell;
	}

	public final void update() {
		layout();
	}

	public final void clearParents() {
		for (int r = 0; r < rowCount; r++) {
			if (cells[r] == null)
				continue;
			for (int c = 0; c < cells[r].length; c++) {
				Widget cell = cells[r][c];
				if (cell instanceof Container) {
					Container container = (Container) cell;
					container.clearParents();
				}
			}
		}
	}

	/// non-negative row sizes and cell weights share the free space,
	/// negative ones take the size of their content
	public final void layout() {
		try {
			int totalHeight = 0;
			for (int r = 0; r < rowCount; r++) {
				if (rowSizes[r] >= 0) {
					totalHeight += rowSizes[r];
				}
			}
			int rowTop[] = new int[rowCount];
			int rowBottom[] = new int[rowCount];
			int weightAccum = 0;
			int minContentHeight = 0;
			// Height is read before any change below, which may shrink bounds.height to the
			// content height.
			short availableHeight = bounds.height;

			/// first loop over rows- calculate min height of content, for content-sized rows
			for (int r = 0; r < rowCount; r++) {
				int maxHeight = 0;

				if (cells[r] != null) {
					for (int c = 0; c < cells[r].length; c++) {
						if (cells[r][c] == null)
							continue;
						try {
							cells[r][c].measure();
							maxHeight = FixedMath.max(maxHeight, cells[r][c].bounds.height);
						} catch (Exception e) {
						}
					}
				}

				if (rowSizes[r] < 0) {
					minContentHeight += maxHeight;
				}
			}

			int heightRatio;
			// When content rows fill the height or no row has a non-negative size, weighted rows
			// get no height and this table shrinks to the content height.
			if ((heightRatio = availableHeight - minContentHeight) <= 0 || totalHeight == 0) {
				heightRatio = 0;


				bounds.height = (short) minContentHeight;

				totalHeight = 1; // prevent divide-by-zero
			}
			int fixedSizeAccum = 0;

			/// second loop over rows- calculate positions of rows
			for (int r = 0; r < rowCount; r++) {
				// Top is the fixed height above plus the weight above times this row's share of
				// the free height. Example: height 100, sizes 1, -1, 3 and content height 20 give
				// totalHeight 4 and heightRatio 80, so rows start at 0, 20 and 40 with heights 20,
				// 20 and 60.
				rowTop[r] = fixedSizeAccum + weightAccum * heightRatio / totalHeight;

				if (rowSizes[r] >= 0) {
					weightAccum += rowSizes[r];
				} else {
					int maxHeight = 0;
					if (cells[r] != null) {
						for (int c = 0; c < cells[r].length; c++) {
							if (cells[r][c] != null) {
								maxHeight = FixedMath.max(maxHeight, cells[r][c].bounds.height);
							}
						}
					}

					fixedSizeAccum += maxHeight;
				}

				// rowBottom keeps the row's height, not its lower edge, because the top is
				// subtracted.
				rowBottom[r] = fixedSizeAccum + weightAccum * heightRatio / totalHeight - rowTop[r];
			}

			int minContentWidth = 0;
			/// third loop over rows, and columns within rows,
			/// grab flags and positions and set cell positions and sizes
			for (int r = 0; r < rowCount; r++) {
				int cellWeightAccum;
				int fixedAccum;
				int cellPosAccum;
				int widthRatio;

				if (weights[r] != null) {
					cellPosAccum = 0;
					fixedAccum = 0;
					cellWeightAccum = 0;
					widthRatio = bounds.width;

					/// fourth loop- calculate content-determined stuff

					for (int c = 0; c < weights[r].length; c++) {
						if (weights[r][c] >= 0) {
							cellPosAccum += weights[r][c];
						} else {
							fixedAccum += cells[r][c].bounds.width;
						}
					}

					// Widths follow the row pass: negative-weight cells keep their measured width
					// and the others share the rest; a row with no free width or zero total weight
					// gives weighted cells zero width and raises minContentWidth to at least its
					// fixed width.
					if ((widthRatio -= fixedAccum) == 0 || cellPosAccum == 0) {
						widthRatio = 0;


						cellPosAccum = 1; // prevent divide-by-zero
						minContentWidth = FixedMath.max(minContentWidth, fixedAccum);
					} else {
						// Any row that shares free width sets the candidate back to the full table
						// width; a later row can still raise it.
						minContentWidth = bounds.width;
					}

					///fifth loop- set up cell positions and sizes
					try {
						int fixedOffset = 0;
						for (int c = 0; c < weights[r].length; c++) {
							Widget cell;
							if ((cell = cells[r][c]) != null) {
								// A cell's left edge uses the same fixed-plus-share sum as the
								// rows, and its width is the next edge minus this one, so integer
								// rounding leaves no gaps.
								int cellLeft = fixedOffset + cellWeightAccum * widthRatio / cellPosAccum;
								int cellTop = rowTop[r];

								if (weights[r][c] >= 0) {
									cellWeightAccum += weights[r][c];
								} else {
									fixedOffset += cell.bounds.width;
								}

								int cellWidth = (fixedOffset + cellWeightAccum * widthRatio / cellPosAccum - cellLeft);
								int cellHeight = rowBottom[r];

								if ((flags[r][c] & 2) != 0) {
									///do vertical centering
									if (cellHeight - cell.bounds.height > 0) {
										cell.bounds.y = (short) (cellTop + (cellHeight - cell.bounds.height) / 2);
									} else {
										cell.bounds.y = (short) cellTop;
									}
								} else {
									/// set cell top and height
									cell.bounds.y = (short) cellTop;
									cell.bounds.height = (short) cellHeight;
								}
								if ((flags[r][c] & 1) != 0) {
									///do horizontal centering

									if (cellWidth - cell.bounds.width > 0) {
										cell.bounds.x = (short) (cellLeft + (cellWidth - cell.bounds.width) / 2);
									} else {
										cell.bounds.x = (short) cellLeft;
									}
								} else {
									cell.bounds.x = (short) cellLeft;
									cell.bounds.width = (short) cellWidth;
								}

								// Nested containers are laid out after their bounds are set, so
								// they divide the size just assigned.
								if (cell instanceof Container) {
									Container container = (Container) cell;

									container.layout();
								}
							} else {
								/// increase cellWeightAccum by default weight, when
								/// working with a null cell
								cellWeightAccum += weights[r][c];
							}
						}
					} catch (Exception e) {
					}
				}
			}

			// A zero candidate leaves the table width unchanged.
			if (minContentWidth != 0) {
				bounds.width = (short) minContentWidth;
			}
		} catch (Exception e) {
		}
	}

	public final void paint(Graphics g) {
		for (int r = 0; r < rowCount; r++) {
			// Rows of size 0 are never painted, though layout still places their cells.
			if (cells[r] == null || rowSizes[r] == 0) {
				continue;
			}

			for (int c = 0; c < cells[r].length; c++) {
				Widget cell = cells[r][c];

				try {
					if (cell != null) {
						savedRect = cell.bounds;

						/// paint the cell in absolute coordinates, clipped to this layout
						tempRect.x = (short) (bounds.x + cell.bounds.x);
						tempRect.y = (short) (bounds.y + cell.bounds.y);
						tempRect.width = (short) (FixedMath.min(tempRect.x + cell.bounds.width, bounds.x + bounds.width) - tempRect.x);
						tempRect.height = (short) (FixedMath.min(tempRect.y + cell.bounds.height, bounds.y + bounds.height) - tempRect.y);

						// Until the restore below, the cell's bounds point at tempRect, which the
						// other cells reuse.
						cell.bounds = tempRect;


						cell.paint(g);

						cell.bounds = savedRect;
					}
				} catch (Exception e) {
					Exception error = e;
					// A failing cell is reported and the remaining cells still paint.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only cells that are Containers are refreshed; plain widgets are left alone.
	 */
	public final void refresh() {
		for (int r = 0; r < rowCount; r++) {
			if (cells[r] == null) {
				continue;
			}

			for (int c = 0; c < cells[r].length; c++) {
				Widget cell = cells[r][c];
				if (cell == null) {
					continue;
				}
				if (cell instanceof Container) {
					Container container = (Container) cell;
					container.refresh();
				}
			}
		}
	}
}
