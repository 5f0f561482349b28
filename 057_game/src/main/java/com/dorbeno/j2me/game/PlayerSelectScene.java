/*
 * Runs the opponent selection screen. It lays out a title, the player's own name, a VS label, an
 * opponent name and a stats panel, lets the user step through the opponents unlocked so far, and
 * hands the chosen id to GameSession. Static tables map a slot index to a player id, and that id
 * indexes the name, surname and five-column stat tables. The selection index, the active flag and
 * the portrait sprite are static, so they outlive any one scene instance and can be read by static
 * accessors such as getSelectedId. enter must run before paint draws anything, because it sets
 * active and opens the portrait archive that exit closes.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import unnamed.Archive;
import unnamed.ColorUtil;
import unnamed.Input;
import unnamed.MenuItem;
import unnamed.Scene;
import unnamed.Screens;
import unnamed.Sprite;
import unnamed.TextFont;
import unnamed.TextItem;
import unnamed.TextRenderer;
import unnamed.TextTable;

public final class PlayerSelectScene extends Scene {

	private TextItem titleLabel, nameLabel;
	private TextItem vsLabel, opponentLabel;
	private MenuItem picker;
	public static Sprite portrait;

	public static Archive archive;
	private int spacing;
	private TextFont font;

	/**
	 * Gates paint. It is set at the end of enter and cleared at the start of exit, so nothing is
	 * drawn outside that window.
	 */
	private static boolean active = false;
	/**
	 * Holds a slot into playerIds, not a player id. It is static, so the last choice survives a
	 * new scene instance, and the input handlers keep it between 0 and the smaller of
	 * MainMenu.unlocked[0] and playerIds.length - 1.
	 */
	private static int selectedIndex = 0;
	private static int saveSlot = -1;
	private boolean showLeftArrow = true;
	private boolean showRightArrow = true;

	//<rawdata>

	static {
		String[] titles = { "" + TextTable.get(16) };
	}

	/**
	 * Maps a slot index to a player id: slot 0 holds id 14 and slot 13 holds id 1. The id, not the
	 * slot, indexes playerNames, playerSurnames and playerStats.
	 */
	public static final int playerIds[] = {
		14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1
	};

	public static final int[] pairs = {
        1, 1
	};

	public static final int[] limits = {
        1, 64
	};

	private static int flagsA = 0;
	private static int flagsB = 0;

	/**
	 * Index 0 is rewritten by resetState and is what nameLabel shows; indices from 1 up are player
	 * ids.
	 */
	public static String[] playerNames = {
		"DUMMY", "Raj Hundal", "Shane Van Boening", "Rafael Martinez", "Corey Deuel",
		"Roberto Gomez", "Ko Pin-Yi", "Oscar Dominguez", "Niels Feijen", "Efren Reyes", "Daryl Peach",
		"Dennis Hatch", "Thorsten Hohmann", "Ronnie Alcano", "Oliver Ortmann", "Mark Gray",
		"Francisco Bustamante", "Ricky Yang", "Dennis Orcollo", "Marcus Chamat", "Darren Appleton",
		"Johnny Archer", "Lee Van Corteza", "John Schmidt", "Rodney Morris", "Imran Majid", "Charlie Williams",
		"Thomas Engert", "Tony Drago", "Karen Corr", "Ralf Souquet", "Karl Boyes", "Mika Immonen",
		"Jason Klatt", "David Grau", "Evgeni Novosad", "Ga Young Kim", "Huidji See", "Kuo Po-Cheng",
		"Allison Fisher", "Earl Strickland", "Radoslaw Babica", "Tron Engebakk", "John Morra", "David Alcaide",
		"Do Hoang Quan", "Naoyuki Oi", "Ben Nunan", "Tyler Edey", "Yu Ram Cha", "Manny Chau", "Shaun Wilkie",
		"Jasmin Ouschan", "Jayson Shaw", "Noel Bruynooghe", "Carlos Cabello", "Neil Cummins", "Kevin Uzzell",
		"Ahmad Taufiq", "Toru Kuribayashi", "Stevie Moore", "Lo Li-Wen", "Ernesto Dominguez", "Max Eberle",
		"Bartosz Rozwadowski"
	};

	public static String[] playerSurnames = {
		"DUMMY", "Hundal", "Van Boening", "Martinez", "Deuel", "Gomez", "Pin-Yi", "Dominguez",
		"Feijen", "Reyes", "Peach", "Hatch", "Hohmann", "Alcano", "Ortmann", "Gray", "Bustamante", "Yang",
		"Orcollo", "Chamat", "Appleton", "Archer", "Van Corteza", "Schmidt", "Morris", "Majid", "Williams",
		"Engert", "Drago", "Corr", "Souquet", "Boyes", "Immonen", "Klatt", "Grau", "Novosad", "Kim", "See",
		"Cheng", "Fisher", "Strickland", "Babica", "Engebakk", "Morra", "Alcaide", "Quan", "Oi", "Nunan",
		"Edey", "Cha", "Chau", "Wilkie", "Ouschan", "Shaw", "Bruynooghe", "Cabello", "Cummins", "Uzzell",
		"Taufiq", "Kuribayashi", "Moore", "Li-Wen", "Dominguez", "Eberle", "Rozwadowski"
	};

	/**
	 * Gives one label per column of playerStats, used only in getScaledStat's console output.
	 */
	private static String[] statNames = {
		"" + TextTable.get(116),
		"" + TextTable.get(117),
		"" + TextTable.get(118),
		"" + TextTable.get(119),
		"" + TextTable.get(120)
	};

	//</rawdata>

	public static void resetState() {
		playerNames[0] = playerSurnames[0] = "" + TextTable.get(48);
		flagsA = 63488;
		flagsB = 1920;

		// With these constants the first test fails, because 0xF800 has no 0x80 bit, and the
		// second passes, so flagsB ends as 1920 - 128 = 1792.
		if ((flagsA & 0x80) != 0) {
			flagsA &= ~0x80;
		} else if ((flagsB & 0x80) != 0) {
			flagsB &= ~0x80;
		}

		saveSlot = 7;
	}

	/**
	 * Writes the slot as an int followed by playerNames[0] as modified UTF-8, so a reader must
	 * take them in that order. Write failures are printed and swallowed, which can leave a partial
	 * record in the stream.
	 */
	public static void saveState(DataOutputStream stream) {
		try {
			stream.writeInt(saveSlot);
			stream.writeUTF(playerNames[0]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * Holds 16.16 fixed-point factors chosen by the scale argument: 0x5555 is about one third,
	 * 0xaaaa about two thirds and 0x10000 exactly one.
	 */
	private static final int[] fixedFractions = new int[] {
        0x5555,
        0xaaaa,
        0x10000,
	};

	/**
	 * Has one row per player id and five columns in the same order as statNames.
	 */
	private static int[][] playerStats = new int[][] {
		{ 75, 85, 50, 75, 50 },
		{ 70, 85, 55, 65, 70 }, 
		{ 65, 80, 65, 70, 80 },
		{ 75, 75, 65, 70, 70 },
		{ 60, 80, 70, 75, 80 },
		{ 70, 85, 55, 65, 70 },
		{ 65, 80, 65, 70, 80 },
		{ 65, 85, 60, 65, 75 },
		{ 65, 85, 60, 65, 80 },
		{ 95, 90, 95, 95, 95 },
		{ 65, 85, 60, 65, 80 },
		{ 70, 85, 55, 65, 70 },
		{ 65, 80, 65, 70, 80 },
		{ 65, 85, 60, 65, 85 },
		{ 70, 85, 55, 65, 70 },
		{ 65, 80, 65, 70, 80 },
		{ 65, 85, 60, 65, 75 },
		{ 65, 85, 60, 65, 80 },
		{ 65, 85, 60, 65, 75 },
		{ 65, 80, 65, 70, 85 },
		{ 90, 85, 85, 90, 90 },
		{ 65, 85, 60, 65, 80 },
		{ 65, 85, 60, 65, 75 },
		{ 65, 80, 65, 70, 80 },
		{ 70, 85, 55, 65, 70 },
		{ 65, 85, 60, 65, 85 },
		{ 65, 85, 60, 65, 80 },
		{ 65, 80, 65, 70, 75 },
		{ 65, 85, 60, 65, 70 },
		{ 65, 85, 60, 65, 80 },
		{ 85, 85, 90, 85, 90 },
		{ 65, 85, 60, 65, 85 },
		{ 65, 80, 65, 70, 75 },
		{ 65, 65, 60, 60, 60 },
		{ 65, 55, 55, 65, 65 },
		{ 65, 65, 65, 60, 70 },
		{ 65, 75, 50, 60, 55 },
		{ 65, 65, 60, 55, 70 },
		{ 65, 55, 55, 60, 65 },
		{ 65, 75, 50, 65, 60 },
		{ 65, 65, 60, 60, 60 },
		{ 65, 55, 55, 60, 55 },
		{ 65, 65, 65, 55, 60 },
		{ 65, 50, 45, 65, 65 },
		{ 65, 50, 55, 60, 60 },
		{ 65, 65, 65, 65, 60 },
		{ 65, 75, 55, 60, 65 },
		{ 65, 45, 60, 65, 60 },
		{ 65, 55, 55, 55, 55 },
		{ 65, 55, 60, 55, 60 },
		{ 65, 65, 65, 45, 55 },
		{ 65, 55, 55, 65, 65 },
		{ 65, 75, 60, 50, 55 },
		{ 65, 45, 60, 65, 50 },
		{ 65, 65, 65, 60, 55 },
		{ 65, 55, 60, 65, 60 },
		{ 65, 55, 55, 50, 65 },
		{ 65, 45, 55, 65, 60 },
		{ 65, 55, 45, 55, 65 },
		{ 65, 65, 50, 55, 50 },
		{ 65, 55, 60, 60, 55 },
		{ 65, 85, 60, 65, 55 },
		{ 65, 85, 55, 60, 60 },
		{ 65, 85, 45, 55, 55 },
		{ 65, 85, 65, 65, 55 }
	};

	/**
	 * Scales a stat by fixedFractions[scale] and truncates toward zero. Example: stat 75 at scale
	 * 1 gives 75 << 16 = 4915200; times 0xaaaa, then >> 16, that is 3276750, and >> 16 again gives
	 * 49. Scale 2 returns 75 unchanged.
	 */
	public static int getScaledStat(int playerId, int statIdx, int scale) {
        int value = playerStats[playerId][statIdx] << 16;

        if (statIdx >= 5) {
            return playerStats[playerId][statIdx];
        }

        // 16.16 fixed-point multiply by the chosen fraction
        if (((fixedFractions[scale] ^ value) & 1 << 27) != 0) {
            value = -(int)(((long)-fixedFractions[scale] * value) >> 16);
        } else {
            value = (int)(((long)fixedFractions[scale] * value) >> 16);
        }

        System.out.println("getPlayerStat " + statNames[statIdx] +
							" player " + playerNames[playerId] +
							" Original " + playerStats[playerId][statIdx] +
							" Modded " + (value < 0 ? -(-value >> 16) : value >> 16));

        // A negative value is shifted as its magnitude, so the result rounds toward zero rather
        // than down.
        return value < 0 ? -(-value >> 16) : value >> 16;
    }

	public static int getStat(int player, int statIndex) {
		return playerStats[player][statIndex];
	}

	/**
	 * Searches the slots for an id. An id not in the table also yields 0, the same answer as for
	 * id 14's slot.
	 */
	public static int indexOfId(int id) {
		for(int i = 0; i < playerIds.length; ++i) {
			if(id == playerIds[i]) {
				return i;
			}
		}
		return 0;
	}

	public PlayerSelectScene() {
		super(5);
		PlayerSelectScene selectScene = this;
		// Loads the portrait into the shared static field, replacing any sprite it held before.
		portrait = (archive = new Archive("/portraits.is", false)).getSprite("portrait");
		font = TextRenderer.mainFont;
		titleLabel = new TextItem(font, "" + TextTable.get(109));
		nameLabel = new TextItem(font, playerSurnames[0]);
		vsLabel = new TextItem(font, "VS");
		opponentLabel = new TextItem(font, playerSurnames[playerIds[selectedIndex]]);
		// Font height plus 4, which paint uses to pad the background band above and below the name
		// labels.
		spacing = font.getHeight() + 2 + 2;
		// The panel gets a reference to this scene and is updated once before it is placed in the
		// layout.
		picker = new StatsPanel(this);
		picker.update();
		selectScene.defineRow(0, 1, -1, 0);
		selectScene.defineRow(1, 1, 1, 0);
		selectScene.defineRow(2, 3, -1, 0);
		selectScene.defineRow(3, 1, 1, 0);
		selectScene.defineRow(4, 1, 4, 0);
		selectScene.addItem(0, 0, titleLabel, 1, 1);
		selectScene.addItem(1, 0, nameLabel, 1, 3);
		selectScene.addItem(2, 1, vsLabel, 1, 3);
		selectScene.addItem(3, 0, opponentLabel, 1, 3);
		selectScene.addItem(4, 0, picker, 1, 2);
	}

	public final void enter() {
		PlayerSelectScene selectScene = this;
		if (MainMenu.gameMode != 1) {
			int opponentIndex = 0;
			// Outside mode 1 the selection restarts at the highest unlocked slot, capped at the
			// last slot; for example, unlocked[0] = 20 gives slot 13. selectSlot then sets both
			// arrow flags again.
			selectScene.nameLabel.setText(playerNames[0]);
			selectScene.showLeftArrow = false;
			selectScene.showRightArrow = 0 != MainMenu.unlocked[opponentIndex] && 0 != playerIds.length - 1;
			selectScene.refreshLabels();
			selectedIndex = MainMenu.unlocked[opponentIndex] < playerIds.length - 1 ? MainMenu.unlocked[opponentIndex] : playerIds.length - 1;
			selectSlot(selectedIndex);
		}

		// A missing store index defaults to 1, but only in mode 0.
		if (MainMenu.storeIndex == -1) {
			if (MainMenu.gameMode == 0) {
				MainMenu.storeIndex = 1;
			}
		}

		Screens.start(0, 1, true, 0, 100);

		try {
			// Keeps the archive open while the scene is shown; exit closes it again. Failures are
			// only printed.
			archive.open();
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		super.enter();
		TextRenderer.animate(titleLabel, 20, 700, 300);
		TextRenderer.animate(vsLabel, 20, 800, 300);
		TextRenderer.animate(nameLabel, 17, 900, 350);
		TextRenderer.animate(opponentLabel, 18, 1200, 350);
		TextRenderer.animate(picker, 24, 1200, 750);
		// Set last, so paint starts drawing only after the layout and the animations are in place.
		active = true;
	}

	/**
	 * Clears active before the base exit so paint stops at once. Errors from closing the archive
	 * are only printed.
	 */
	public final void exit() {
        active = false;
		super.exit();

		try {
			archive.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Converts the stored slot into the player id it holds.
	 */
	public static int getSelectedId() {
		return playerIds[selectedIndex];
	}

	/**
	 * Takes the title from a different text-table entry than the constructor used, and re-reads
	 * both names from the tables.
	 */
	public final void refreshLabels() {
		super.refreshLabels();
		String text1 = "" + TextTable.get(114);
		titleLabel.setText(text1);
		nameLabel.setText(playerNames[0]);
		opponentLabel.setText(playerNames[playerIds[selectedIndex]]);
	}

	private int frame = 0;
	private int frameTimer = 200;

	public final void paint(Graphics g) {
        if(active == false) return;

		// Counts down by the elapsed time and flips frame between 0 and 1 each time the timer
		// passes zero. It keeps the leftover time so the 200-unit period does not drift.
		frameTimer -= Application.deltaTime;

		if(frameTimer < 0) {
			frameTimer += 200;
			frame = 1 - frame;
		}

		// Fills a full-width band from spacing above nameLabel to spacing below opponentLabel, so
		// the items are drawn on top of it.
		int minY = nameLabel.bounds.y;
        minY -= spacing;
        int maxY = opponentLabel.bounds.y + opponentLabel.bounds.height;
        maxY += spacing;
        ColorUtil.fillRect(g, 0, bounds.x, minY, bounds.width, maxY - minY);
        super.paint(g);

        if(MainMenu.gameMode == 0 || MainMenu.gameMode == 2) {
			MenuItem item = opponentLabel;
			short y = item.bounds.y;

			// Places the arrows 2 pixels outside the opponent label, centred on it vertically, and
			// both use the shared animation frame.
			if(showLeftArrow) {
				MainMenu.leftArrow.drawFrame(g, frame, item.bounds.x - MainMenu.leftArrow.getFrameWidth(0) - 2, y + item.bounds.height / 2 - MainMenu.leftArrow.getFrameHeight(0) / 2);
			}

			if(showRightArrow) {
				MainMenu.rightArrow.drawFrame(g, frame, item.bounds.x + item.bounds.width + 2, y + item.bounds.height / 2 - MainMenu.rightArrow.getFrameHeight(0) / 2);
			}

		}
	}

	/**
	 * Frees the shared sprite if one was loaded; the field itself stays set.
	 */
	public static void releasePortrait() {
		if(portrait != null) {
			portrait.free();
		}
	}

	/**
	 * Shows the opponent for the slot and works out the arrows again. The left arrow shows unless
	 * at slot 0; the right arrow shows unless at the unlocked limit or the last slot.
	 */
	private void selectSlot(int index) {
		int playerId = playerIds[index];
		opponentLabel.setText(playerNames[playerId]);
		refreshLabels();
		showLeftArrow = selectedIndex > 0;
		showRightArrow = selectedIndex != MainMenu.unlocked[0] && selectedIndex != playerIds.length - 1;
	}

	public final void handleInput() {
		int j = 0;
		// Input is ignored until TextRenderer reports state 1.
		if (TextRenderer.state != 1) {
			return;
		}

		if(MainMenu.gameMode == 0 || MainMenu.gameMode == 2) {
			if(Input.isPressed(2)) {
				// j is still 0 here, so this steps back one slot and stops at slot 0.
				selectedIndex = selectedIndex - 1 > j ? selectedIndex - 1 : 0;
				selectSlot(selectedIndex);
			}

			if(Input.isPressed(4)) {
				// Steps forward one slot, clamped first to MainMenu.unlocked[0] and then to the
				// last slot; for example, with unlocked[0] = 5 a press at slot 5 stays at 5.
				j = MainMenu.unlocked[j];
				selectedIndex = selectedIndex + 1 < j ? selectedIndex + 1 : j;
				j = selectedIndex < playerIds.length - 1 ? selectedIndex : playerIds.length - 1;
				selectSlot(selectedIndex = j);
			}
		}

		// Confirming passes the selected id, not the slot, to GameSession, releases the portrait
		// and then advances the menu. The flow screen is switched first, except in mode 1.
		if (Input.isPressed(32784)) {
			int i = playerIds[selectedIndex];
			GameSession.setOpponent(i);

			if(MainMenu.gameMode != 1) {
                GameFlowScreen.switchTo(3);
			}

			releasePortrait();
			MainMenu.instance.advance();
		}

	}

	public final void scroll(int direction) {
		// A position left of the screen's midpoint steps back and any other steps forward, with
		// the same clamps as handleInput.
		if(direction < Input.screenWidth >> 1) {
			selectedIndex = selectedIndex - 1 > 0 ? selectedIndex - 1 : 0;
			selectSlot(selectedIndex);

		} else {
			selectedIndex = selectedIndex + 1 < MainMenu.unlocked[0] ? selectedIndex + 1 : MainMenu.unlocked[0];
			selectedIndex = selectedIndex < playerIds.length - 1 ? selectedIndex : playerIds.length - 1;
			selectSlot(selectedIndex);
		}

	}

	// Read by StatsPanel for its layout
	static int getSpacing(PlayerSelectScene scene) {
		return scene.spacing;
	}

}
