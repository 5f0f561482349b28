package com.dorbeno.j2me.lib.text.fonts;

import com.dorbeno.j2me.lib.ui.BitmapFont;

/**
 * The fonts GameCore draws its pause and loading overlays with, written from its callers; the
 * menu sets them once its fonts are loaded.
 */
public final class FontSet {
	public static BitmapFont pauseFont;
	public static BitmapFont loadingFont;
	public static int loadingHeight;
}
