package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;

/**
 * The fixtures of the tour round on show: one line per pair of players. Written from its caller,
 * ChallengeScreen, which builds it and places it in its lower cell; no part holds it.
 */
final class FixtureList extends TextLayout {

	public FixtureList(ChallengeScreen screen) {
	}

	public final void build() {
		clearText();
		for (int i = 0; i < ChallengeScreen.currentPairs.length; i++) {
			int[] pair = ChallengeScreen.currentPairs[i];
			formatText(ScreenStack.fontSmall, PlayerSelect.playerCodes[pair[0]] + " v "
					+ PlayerSelect.playerCodes[pair[1]] + "\n");
		}
		layout();
	}
}
