/*
 * Draws the opening animation of a darts match and saves or restores the screen's match state, and
 * reads column-based binary string tables from resources. The paint method scales each layer's
 * progress from animTime: background strips first, then the player's name, nickname and second
 * name in turn. Most of its arithmetic is 16.16 fixed point, with 65536 standing for 1.0.
 * saveState and loadState must read and write the same fields in the same order, ending with each
 * BaseDarts object's own state. Much of the state is static, so it is shared by every GameScreen
 * instance and kept across instances.
 */
package com.dorbeno.j2me.game;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.Viewport;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.ui.core.Fonts;
import com.dorbeno.j2me.lib.ui.core.Screen;
import com.dorbeno.j2me.lib.ui.input.InputState;
import com.dorbeno.j2me.lib.ui.input.Listener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// GameScreen:
public class GameScreen extends Screen implements Listener {

	// Internals:
	public int state = -1;

	// Internals:
	private int animTime = 0; // for anims, transitions, etc.
	/**
	 * Saved and restored with the rest of the match state; this code does not read it for drawing.
	 */
	private int opponentScore = 0;

	/**
	 * Static, so it outlives any one screen; it is still written to and read from the saved state.
	 */
	public static int frameCounter2 = 0;

	// Internals:
	private boolean animating = false;

	// Internals:
	public static Rect clipRect = new Rect(0, 0, 0, 0);

	/**
	 * bounds, barWidth and headingLabel are not used anywhere in this code.
	 */
	private static Rect bounds = new Rect(0, 0, 0, 0);
	private static int barWidth;
	private static InputState headingLabel = new InputState(false);

	// api vars (making this data public for now):
	public static String[] playerNames = null;
	public static String[] playerNames2 = null;
	private static String[] nicknames = null;

	/**
	 * Four entries, indexed 0 to 3, each matching the same slot in legScores and legsWon; the save
	 * loop writes the three arrays interleaved slot by slot. The intro reads slot 1 to pick the
	 * player whose names it shows.
	 */
	public static int[] playerIndices = new int[4];
	private static int[] legScores = new int[4];
	public static int[] legsWon = new int[4];

	private int roundMode = 0;
	public BaseDarts playerDarts;
	private BaseDarts opponentDarts;
	private boolean finished = false;

	// Internals:
	public static int gameState = 0;
	/**
	 * gameState values above 2 make saveState write nothing at all.
	 */
	public static int bracketStage = 0;

	private static int legsLeft = 0;
	private static int doubleFlag = 0;
	private static int skipMask = 0;

	// internals:
	private static Sprite backdrop, emblem, banner;

	/**
	 * Static fields start up in the order they are written, so playerIndices already exists here
	 * and its slot 0 is still 0.
	 */
	private static int activeSlot = GameScreen.playerIndices[0];
	private static int indexCounter = 0;

	/**
	 * Must stay above the fields that copy it: cursorX and minSlotY take 8 from it, and cursorY
	 * and maxOffsetAlt take whatever offsetX held when the class was first loaded.
	 */
	private static int gridSize = 8;
	private static int boardOffsetX = GameScreen.offsetX;

	private static int cursorX = GameScreen.gridSize;
	private static int cursorY = GameScreen.boardOffsetX;
	private static int minSlotY = GameScreen.gridSize;
	private static int maxOffsetAlt = GameScreen.boardOffsetX;

	/**
	 * Eight, four and two entries; saveState writes them using their lengths, so loadState needs
	 * arrays of the same sizes.
	 */
	private static int[] round1Slots = new int[8];
	private static int[] round2Slots = new int[4];
	private static int[] pairCounters = new int[2];

	/**
	 * Each phase keeps its own progress value clamped to 0..65536. The strips take 3.0 time units,
	 * so at animTime 98304 (1.5) they are half done. The name lines each take 0.125 units and
	 * begin at 0, 1.0 and 2.0.
	 */
	private void paintMatchBeginSubstage2(Graphics g) {
		// Draw side-bars in/out (alternate)...
		drawMovingBar(g, backdrop, 0, 16384);
		drawMovingBar(g, backdrop, 65536, 16384);
		drawMovingBar(g, backdrop, 131072, 16384);
		drawMovingBar(g, backdrop, 196608, 16384);

		// Draw flag-bars...
		drawMovingBar(g, banner, 218453, 16384);
		drawMovingBar(g, emblem, 251221, 16384);

		drawMovingBar(g, backdrop, 267605, 16384);

		// Each strip is one sixteenth of the screen height plus 2 pixels, so the sixteen strips
		// reach past the bottom edge. For a height of 320 that is 22 pixels, and sixteen strips
		// cover 352.
		int albumArtRowsInc = (Viewport.height / 16) + 2;

		// Dividing by 196608 (3.0) turns animTime into a fraction of the three-unit strip phase.
		int complete1 = (int)(((long) animTime << 16) / 196608L);
		if (complete1 > 65536)
			complete1 = 65536;

		int slideFactor = getSlideFactor();
		// For a factor of 65536 each strip is moved left by Viewport.scaleX(40) pixels.
		int slideRange = -(Viewport.scaleX(40) << 16);

		// Strips shown so far, 16.16 fixed point (up to 16 strips); the
		// fixed-point products below round toward zero...
		int stripsFixed = ((complete1 ^ 0x100000) & 0x8000000) != 0
				? -(int)(-complete1 * 1048576L >> 16)
				: (int)(complete1 * 1048576L >> 16);
		// Splits the 16.16 count into whole strips and a remainder. A complete1 of 32768
		// multiplied by 16.0 gives 524288, which is 8 full strips with a fraction of 0.
		int stripCount = stripsFixed < 0 ? -(-stripsFixed >> 16) : stripsFixed >> 16;
		int stripFraction = stripsFixed - (stripCount << 16);

		for (int row = 0; row < stripCount; row++) {
			Viewport.setClip(0, row * albumArtRowsInc, Viewport.width, albumArtRowsInc);

			// The last strip only covers the remaining fraction of the width...
			int stripWidth;
			// Only the newest strip grows. Its width is the fraction times the screen width, so a
			// fraction of 32768 on a 240-pixel screen gives 120 pixels.
			if (row == stripCount - 1) {
				int widthFixed = Viewport.width << 16;
				int partial = ((stripFraction ^ widthFixed) & 0x8000000) != 0
						? -(int)((long) -stripFraction * widthFixed >> 16)
						: (int)((long) stripFraction * widthFixed >> 16);
				stripWidth = partial < 0 ? -(-partial >> 16) : partial >> 16;
			} else {
				stripWidth = Viewport.width;
			}

			int slide = ((slideFactor ^ slideRange) & 0x8000000) != 0
					? -(int)((long) -slideFactor * slideRange >> 16)
					: (int)((long) slideFactor * slideRange >> 16);
			int slideOffset = slide < 0 ? -(-slide >> 16) : slide >> 16;

			// The clip set above limits drawing to this strip's row. The x value subtracts half
			// the screen width, so a full-width strip with no slide reaches the middle of the
			// screen.
			drawStripe(g, 1, 1, stripWidth + slideOffset - Viewport.width / 2, Viewport.height, 0, false, 0);
			Viewport.resetClip();
		}

		// Slide the player's name in from the left...
		int complete3 = (int)(((long) animTime << 16) / 8192L);
		// complete3 reaches 65536 when animTime is 8192 (0.125). The name moves from just off the
		// left edge, at minus its width, to the middle of the screen. For a 100-pixel name on a
		// 240-pixel screen the range is 220 pixels, so at half progress x is -100 + 110 = 10.
		if (complete3 > 65536)
			complete3 = 65536;

		int nameStartX = -Fonts.defaultFont.stringWidth(playerNames[playerIndices[1]]);
		int nameEndX = Viewport.width / 2;
		int nameRange = (nameEndX - nameStartX) << 16;
		int nameSlide = ((complete3 ^ nameRange) & 0x8000000) != 0
				? -(int)((long) -complete3 * nameRange >> 16)
				: (int)((long) complete3 * nameRange >> 16);
		int nameX = nameStartX + (nameSlide < 0 ? -(-nameSlide >> 16) : nameSlide >> 16);

		int nameY = Viewport.scaleY(80) - Fonts.defaultFont.getHeight();
		int nicknameY = Viewport.scaleY(80);
		int name2Y = Viewport.scaleY(80) + Fonts.defaultFont.getHeight();
		addLayer(g, Fonts.defaultFont, playerNames[playerIndices[1]], nameX, nameY, false, 0);

		// And the nickname...
		int complete4 = (int)(((long) (animTime - 65536) << 16) / 8192L);
		if (complete4 < 0)
			complete4 = 0;
		else
		if (complete4 > 65536)
			complete4 = 65536;

		// The nickname is wrapped in single quotes, and its measured width includes them.
		String myDetails = "'" + nicknames[playerIndices[1]] + "'";
		int detailsStartX = -Fonts.defaultFont.stringWidth(myDetails);
		int detailsEndX = Viewport.width / 2;
		int detailsRange = (detailsEndX - detailsStartX) << 16;
		int detailsSlide = ((complete4 ^ detailsRange) & 0x8000000) != 0
				? -(int)((long) -complete4 * detailsRange >> 16)
				: (int)((long) complete4 * detailsRange >> 16);
		addLayer(g, Fonts.defaultFont, myDetails,
				detailsStartX + (detailsSlide < 0 ? -(-detailsSlide >> 16) : detailsSlide >> 16), nicknameY,
				false, 0);

		// And names below the players'...
		int complete5 = (int)(((long) (animTime - 131072) << 16) / 8192L);
		if (complete5 < 0)
			complete5 = 0;
		else
		if (complete5 > 65536)
			complete5 = 65536;

		int name2StartX = -Fonts.defaultFont.stringWidth(playerNames2[playerIndices[1]]);
		int name2EndX = Viewport.width / 2;
		int name2Range = (name2EndX - name2StartX) << 16;
		int name2Slide = ((complete5 ^ name2Range) & 0x8000000) != 0
				? -(int)((long) -complete5 * name2Range >> 16)
				: (int)((long) complete5 * name2Range >> 16);
		addLayer(g, Fonts.defaultFont, playerNames2[playerIndices[1]],
				name2StartX + (name2Slide < 0 ? -(-name2Slide >> 16) : name2Slide >> 16), name2Y,
				false, 0);
	}

	/**
	 * The first boolean written tells loadState whether any fields follow. With gameState above 2
	 * the method returns before writing anything, even that flag.
	 */
	protected final void saveState( DataOutputStream dos ) {
		if (gameState > 2)
			return;

		try {
			// If input is not allowed, only a false flag is written, so the match is not restored.
			if (isInputAllowed()) {
				// Save state from here...
				dos.writeBoolean(true);

				dos.writeInt(state);

				dos.writeInt(animTime);
				dos.writeInt(opponentScore);

				dos.writeInt(frameCounter2);

				for (int t = 0; t < round1Slots.length; t++)
					dos.writeInt(round1Slots[t]);

				for (int t = 0; t < round2Slots.length; t++)
					dos.writeInt(round2Slots[t]);

				for (int t = 0; t < pairCounters.length; t++)
					dos.writeInt(pairCounters[t]);

				for (int t = 0; t < 4; t++) {
					dos.writeInt(playerIndices[t]);
					dos.writeInt(legScores[t]);
					dos.writeInt(legsWon[t]);
				}

				dos.writeInt(roundMode);

				dos.writeBoolean(finished);

				dos.writeInt(gameState);
				dos.writeInt(bracketStage);

				dos.writeInt(legsLeft);
				dos.writeInt(doubleFlag);
				dos.writeInt(skipMask);

				dos.writeInt(activeSlot);
				dos.writeInt(indexCounter);

				dos.writeInt(cursorX);
				dos.writeInt(cursorY);

				dos.writeInt(gridSize);

				dos.writeInt(boardOffsetX);

				dos.writeInt(minSlotY);
				dos.writeInt(maxOffsetAlt);

				// Each dart set writes its own data after the screen's fields; loadState reads
				// them back in this same order.
				playerDarts.saveState(dos);
				opponentDarts.saveState(dos);
			} else {
				// No saved data...
				dos.writeBoolean(false);
			}
		} catch (Exception ignored) {
			// A failed write is only printed, so the stream may be left holding part of the state.
			ignored.printStackTrace();
		}
	}

	/**
	 * Reads the fields in exactly the order saveState writes them. A false flag leaves the current
	 * state as it is. An exception stops reading, so the fields already read keep their new values
	 * and the later ones keep their old ones.
	 */
	protected final void loadState( DataInputStream dis ) {
		try {
			// see if there was state to load...
			boolean load = dis.readBoolean();
			if( load == true ) {
				state = dis.readInt();

				animTime = dis.readInt();
				opponentScore = dis.readInt();

				frameCounter2 = dis.readInt();

				for (int t = 0; t < round1Slots.length; t++)
					round1Slots[t] = dis.readInt();

				for (int t = 0; t < round2Slots.length; t++)
					round2Slots[t] = dis.readInt();

				for (int t = 0; t < pairCounters.length; t++)
					pairCounters[t] = dis.readInt();

				for (int t = 0; t < 4; t++) {
					playerIndices[t] = dis.readInt();
					legScores[t] = dis.readInt();
					legsWon[t] = dis.readInt();
				}

				roundMode = dis.readInt();

				finished = dis.readBoolean();

				gameState = dis.readInt();
				bracketStage = dis.readInt();

				legsLeft = dis.readInt();
				doubleFlag = dis.readInt();
				skipMask = dis.readInt();

				activeSlot = dis.readInt();
				indexCounter = dis.readInt();

				cursorX = dis.readInt();
				cursorY = dis.readInt();

				gridSize = dis.readInt();

				boardOffsetX = dis.readInt();

				minSlotY = dis.readInt();
				maxOffsetAlt = dis.readInt();

				playerDarts.loadState(dis);
				opponentDarts.loadState(dis);

				// Runs only after a successful full read, so the message and player models match
				// the restored indices.
				clearMessage();
				loadPlayerModels();
			}
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	/**
	 * The resource stores two shorts for the number of columns and rows. Next come a UTF name and
	 * a type byte for each column, then each column's values in full, one column at a time. For
	 * each column the method adds a String[] or byte[] of the row count to the vector, in column
	 * order, and returns the column names.
	 */
	private static String[] loadCsvStrings(String fileName, Vector vector) {
		InputStream is = null;
		try {
			is = Application.instance.getClass().getResourceAsStream(fileName);
			DataInputStream dis = new DataInputStream(is);

			// Read in how many columns and rows in this file...
			short cols = dis.readShort();
			short rows = dis.readShort();

			// Create array to hold the datatypes for each column...
			String[] colNames = new String[cols];
			byte[] datatypes = new byte[cols];

			// Read in datatype for each column (1 = strings, 2 = bytes)...
			for(int col=0; col<cols; col++) {
				colNames[col] = dis.readUTF();
				datatypes[col] = dis.readByte();
				// The arrays are added during the header pass, so the data pass below can find
				// column col at vector index col.
				switch (datatypes[col]) {
					case 1:
						vector.addElement(new String[rows]);
						break;
					case 2:
						vector.addElement(new byte[rows]);
						break;
					default:
						// An unknown type is thrown here and caught below, so the caller gets null
						// rather than an exception.
						throw new Exception("Error - unknown datatype in binary CSV file: " + datatypes[col]);
				}
			}

			// Read in data for each column vector...
			for(int col=0; col<cols; col++) {
				// A stream that ends early or holds unknown types also ends in null. The columns
				// already added stay in the vector.
				switch (datatypes[col]) {
					case 1: {
						String[] strColumn;
						strColumn = (String []) vector.elementAt(col);
						for (int row = 0; row < rows; row++) {
							strColumn[row] = dis.readUTF();
						}
					}
					break;
					case 2: {
						byte[] byteColumn;
						byteColumn = (byte []) vector.elementAt(col);
						for (int row = 0; row < rows; row++) {
							byteColumn[row] = dis.readByte();
						}
					}
					break;
					default:
						throw new Exception("Error - unknown datatype in binary CSV file: " + datatypes[col]);
				}
			}

			return colNames;
		} catch (Exception ignored) {
			// Any failure, including a missing resource, gives null. Callers must check for it
			// before reading the vector.
			return null;
		} finally {
			// Closing in finally runs on success and failure alike; an error while closing is
			// ignored.
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * The element at index must be a byte[] column from loadCsvStrings, or the cast throws
	 * ClassCastException.
	 */
	private static byte[] getByteArray(Vector vector, int index) {
		byte[] byteArray = (byte [])vector.elementAt(index);
		return byteArray;
	}

	/**
	 * The element at index must be a String[] column from loadCsvStrings, or the cast throws
	 * ClassCastException.
	 */
	private static String[] getStringArray(Vector vector, int index) {
		String[] strArray = (String [])vector.elementAt(index);
		return strArray;
	}

}
