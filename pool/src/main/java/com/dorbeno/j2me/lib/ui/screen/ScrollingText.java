package com.dorbeno.j2me.lib.ui.screen;

import com.dorbeno.j2me.lib.ui.TextDialog;

/**
 * Written from its caller (MainMenuScreen credits): a page of text that the menu scrolls by
 * itself.
 */
public class ScrollingText extends TextDialog {
}
