package com.dorbeno.j2me.lib.canvas;

/**
 * Shared drawing state, written from its callers: clipDirty is set by whoever narrows the Graphics
 * clip (RenderUtil.drawPattern) and cleared by whoever restores the full clip.
 */
public final class TextSupport {
	public static boolean clipDirty = false;
}
