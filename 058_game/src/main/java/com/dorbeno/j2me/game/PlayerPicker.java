/*
 * Lets players pick characters one slot at a time, then shows a versus screen before the game
 * starts. selections holds the character index for each slot, and takenSlots maps each of the 8
 * characters to the slot that claimed it, or -1. selectPrevious and selectNext walk past claimed
 * characters and refresh the description panel. updateInput drives the flow: the confirm key
 * claims the current character and moves to the next slot, and after playerCount slots it copies
 * the choices into GameScreen.playerIndices and switches to paintConfirm. init must run first,
 * since it builds layout and resets both arrays.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class PlayerPicker extends com.dorbeno.j2me.lib.gui.layout.BaseScreen {
	public static int playerCount = 2;

	public static int[] selections = new int[4]; // selected indices per slot
	public static int[] takenSlots;
	private int cursor = 0; // current slot

	private static int headerY;
	private static int footerHeight;

	public static com.dorbeno.j2me.lib.gui.layout.ScrollPanel layout;
	public boolean confirmed = false;
	private int timer;

	public final void init() {
		Application.clearKeys();
		headerY = 20;
		footerHeight = 39;

		if (DartsMenuScreen.spareSheet != null) DartsMenuScreen.spareSheet.release();

		// Eight characters, where -1 means free.
		takenSlots = new int[8];
		for (int i = 0; i < 8; i++) takenSlots[i] = -1;
		for (int i = 0; i < selections.length; i++) selections[i] = -1;
		cursor = 0;
		// Slot 0 starts on character 0; the other slots stay -1 until reached.
		selections[0] = 0;

		layout = new com.dorbeno.j2me.lib.gui.layout.ScrollPanel();
		layout.content.scrollOffset = 0;
		layout.content.lineSpacing = com.dorbeno.j2me.lib.gui.layout.BitmapFont.menuFont.getHeight() - 2;
		layout.bounds.x = 0;
		// The panel starts two menu-font lines plus 16 pixels below the top and ends one line
		// above the bottom.
		layout.bounds.y = (short) ((com.dorbeno.j2me.lib.gui.layout.BitmapFont.menuFont.getHeight() << 1) + 16);
		layout.bounds.height = (short) (com.dorbeno.j2me.lib.gfx.Viewport.height - layout.bounds.y - com.dorbeno.j2me.lib.gui.layout.BitmapFont.menuFont.getHeight());
		layout.bounds.width = (short) (com.dorbeno.j2me.lib.gfx.Viewport.width - 2);
		layout.content.clear();
		layout.content.setText(com.dorbeno.j2me.lib.gui.layout.BitmapFont.menuFont, GameScreen.formattedDescriptions[selections[cursor]]);
		layout.content.layout();
		layout.reset();

		confirmed = false;
	}

	public final void release() {}

	public final void updateLayout() {
		layout.update();
	}

	public final void paintPicker(Graphics g) {
		int sc = 0, yPos2 = 0, height = 0, yPos = 0, flag = 0;
		int idx = selections[cursor];
		String name = new StringBuffer().append(GameScreen.forenames[idx]).append(" ")
				.append(GameScreen.surnames[idx]).toString();
		// Names wider than 128 pixels are cut to 16 characters plus a dot.
		if (com.dorbeno.j2me.lib.gui.layout.BitmapFont.menuFont.stringWidth(name) > 128) {
			name = name.substring(0, 16);
			name = new StringBuffer().append(name).append(".").toString();
		}

		// Bit 256 is set when the index is above 0 and bit 512 when it is below 7, whether or not
		// the neighbouring character is taken.
		if (selections[cursor] > 0) flag = 256;
		if (selections[cursor] < 7) flag |= 512;

		g.setColor(0x280000);
		g.fillRect(0, layout.bounds.y, com.dorbeno.j2me.lib.gfx.Viewport.width,
				com.dorbeno.j2me.lib.gfx.Viewport.height - (layout.bounds.y + com.dorbeno.j2me.lib.gui.layout.BitmapFont.menuFont.getHeight()));

		g.setColor(0xB70000);
		g.fillRect(0, com.dorbeno.j2me.lib.gui.layout.BitmapFont.largeFont.getHeight() + 8, com.dorbeno.j2me.lib.gfx.Viewport.width,
				com.dorbeno.j2me.lib.gui.layout.BitmapFont.menuFont.getHeight());

		// Player name centered
		DartsMenuScreen.paintCenteredLabel(g, com.dorbeno.j2me.lib.gui.layout.BitmapFont.menuFont, name,
				com.dorbeno.j2me.lib.gui.layout.BitmapFont.largeFont.getHeight() + 8, flag);

		layout.paint(g);
	}

	public final void paint(Graphics g) {
		if (!confirmed) {
			paintPicker(g);
		} else {
			paintConfirm(g);
		}
	}

	public final void paintConfirm(Graphics g) {
		g.setColor(0xBD0000);
		g.fillRect(0, headerY, com.dorbeno.j2me.lib.gfx.Viewport.width, footerHeight);

		// Only slots 0 and 1 are named on this screen.
		String name = new StringBuffer().append(GameScreen.forenames[selections[0]]).append(" ")
				.append(GameScreen.surnames[selections[0]]).toString();
		if (com.dorbeno.j2me.lib.gui.layout.BitmapFont.menuFont.stringWidth(name) > 128) {
			name = name.substring(0, 16);
			name = new StringBuffer().append(name).append(".").toString();
		}

		String name2 = new StringBuffer().append(GameScreen.forenames[selections[1]]).append(" ")
				.append(GameScreen.surnames[selections[1]]).toString();
		if (com.dorbeno.j2me.lib.gui.layout.BitmapFont.menuFont.stringWidth(name2) > 128) {
			name2 = name2.substring(0, 16);
			name2 = new StringBuffer().append(name2).append(".").toString();
		}

		GameScreen.drawCenteredTextAt(g, com.dorbeno.j2me.lib.gui.layout.BitmapFont.menuFont, name, 0, 20);
		GameScreen.drawCenteredTextAt(g, com.dorbeno.j2me.lib.gui.layout.BitmapFont.menuFont, "VS", 0, 32);
		GameScreen.drawCenteredTextAt(g, com.dorbeno.j2me.lib.gui.layout.BitmapFont.menuFont, name2, 0, 44);

		g.setColor(0xB70000);
		g.fillRect(0, com.dorbeno.j2me.lib.gfx.Viewport.scale(170), com.dorbeno.j2me.lib.gfx.Viewport.width, 14);

		// Blink the prompt once the timer has passed 65536
		String s = "DRÜCKE 5 ODER FEUER";
		if (DartsMenuScreen.blinkPhase && timer > 65536) {
			DartsMenuScreen.paintCenteredLabel(g, com.dorbeno.j2me.lib.gui.layout.BitmapFont.menuFont, s, 
					com.dorbeno.j2me.lib.gfx.Viewport.scale(172), 0);
		}
	}

	public final void selectPrevious() {
		int th = selections[cursor];
		boolean taken;
		do {
			// Stops without change if every lower character is taken.
			if (--th < 0) return;
			taken = takenSlots[th] != -1;
		} while (taken);
		selections[cursor] = th;
		layout.content.clear();
		layout.content.setText(com.dorbeno.j2me.lib.gui.layout.BitmapFont.menuFont, GameScreen.formattedDescriptions[selections[cursor]]);
		layout.content.layout();
	}

	public final void selectNext() {
		int x = selections[cursor];
		boolean taken;
		do {
			// Stops without change if every higher character is taken; from the -1 a new slot
			// starts with, the first step tests character 0.
			if (++x >= 8) return;
			taken = takenSlots[x] != -1;
		} while (taken);
		selections[cursor] = x;
		layout.content.clear();
		layout.content.setText(com.dorbeno.j2me.lib.gui.layout.BitmapFont.menuFont, GameScreen.formattedDescriptions[selections[cursor]]);
		layout.content.layout();
	}

	public final void updateInput() {
		// The back key is enabled only on the first slot before confirmation.
		if (cursor == 0 && !confirmed) {
			GameApp.backKeyEnabled = true;
		} else {
			GameApp.backKeyEnabled = false;
		}

		// timer is set to 0 on confirmation and delays the blinking prompt.
		timer += Application.frameTime;
		DartsMenuScreen.scrollText(layout);

		if (com.dorbeno.j2me.lib.gui.layout.BaseScreen.isKeyPressed(2)) {
			if (!confirmed) { selectPrevious(); return; }
		} else if (com.dorbeno.j2me.lib.gui.layout.BaseScreen.isKeyPressed(4)) {
			if (!confirmed) { selectNext(); return; }
		} else if (com.dorbeno.j2me.lib.gui.layout.BaseScreen.isKeyPressed(65536)) {
			// Steps back one slot and frees that slot's character so it can be chosen again; the
			// slot left behind keeps its selection value.
			if (!confirmed && cursor > 0) {
				cursor--;
				takenSlots[selections[cursor]] = -1;
				layout.content.clear();
				layout.content.setText(com.dorbeno.j2me.lib.gui.layout.BitmapFont.menuFont, GameScreen.formattedDescriptions[selections[cursor]]);
				layout.content.layout();
				return;
			}
		} else if (com.dorbeno.j2me.lib.gui.layout.BaseScreen.isKeyPressed(16) || com.dorbeno.j2me.lib.gui.layout.BaseScreen.isKeyPressed(2048)) {
			// On the versus screen this starts the selected game, except for game index 5.
			if (confirmed) { GameApp.backKeyEnabled = true; if (DartsMenuScreen.selectedGameIndex != 5) { DartsMenuScreen.startSelectedGame(); return; } }
		} else if (com.dorbeno.j2me.lib.gui.layout.BaseScreen.isKeyPressed(32768)) {
			// The current character is claimed for this slot before anything else, even on the
			// versus screen.
			takenSlots[selections[cursor]] = cursor;
			if (!confirmed) {
				// For example, with playerCount 2, confirming slot 1 gives 2, which ends picking.
				int butt3 = cursor + 1;
				if (butt3 >= playerCount) {
					confirmed = true;
					for (int pp = 0; pp < playerCount; pp++)
						GameScreen.playerIndices[pp] = selections[pp];
					timer = 0;
					return;
				} else {
					GameApp.backKeyEnabled = false;
					cursor = butt3;
					// The new slot's search starts from its stored selection, -1 the first time,
					// so it lands on the lowest free character.
					selectNext();
					// With nothing free above a claimed choice, the search turns to the left.
					if (takenSlots[selections[cursor]] != -1) selectPrevious();
				}
			}
		}
	}
}
