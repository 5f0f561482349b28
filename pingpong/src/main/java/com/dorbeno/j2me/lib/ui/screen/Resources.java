package com.dorbeno.j2me.lib.ui.screen;

import com.dorbeno.j2me.lib.canvas.Sprite;
import com.dorbeno.j2me.lib.ui.BitmapFont;

/**
 * Fonts and images the screens share, written from their callers (OpponentSelectScreen); the menu
 * sets them once its fonts and images are loaded.
 */
public final class Resources {
	public static BitmapFont headerFont;
	public static BitmapFont titleFont;
	public static BitmapFont labelFont;
	public static BitmapFont smallFont;
	public static BitmapFont largeFont;
	public static BitmapFont digitFont;
	public static Sprite icons;
	public static Sprite bottomBar;
	public static Sprite badgeImage;
}
