/*
 * Declares a screen that also acts as an event listener and keeps its state in fields:
 * per-instance elapsed-time and busy flags, plus static name arrays, an index array and sprites
 * that every instance shares.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScreenUtil;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.event.Listener;
import com.dorbeno.j2me.lib.ui.screen.Font;
import com.dorbeno.j2me.lib.ui.screen.Screen;

public class GameScreen extends Screen implements Listener {

	private int elapsedTime = 0;
	public boolean busy = false;
	private boolean inConfirmationBar = false;
	/**
	 * Starts as a zero-sized rectangle at the origin.
	 */
	private static Rect barZone = new Rect(0, 0, 0, 0);
	public static String[] playerNames = null;
	public static String[] playerNames2 = null;
	private static String[] nicknames = null;
	/**
	 * Has exactly four slots, each starting at zero.
	 */
	public static int[] playerIndices = new int[4];
	private static Sprite progressBar;
	private static Sprite backdrop;
	private static Sprite emblem;
	private static Sprite banner;

}
