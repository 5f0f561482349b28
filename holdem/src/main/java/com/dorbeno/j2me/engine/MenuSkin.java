package com.dorbeno.j2me.engine;

import unnamed.FontData;

/**
 * The menu row art ListMenu draws: frame 0 is a row, frame 1 the highlight bar that scrolls along
 * it. Written from ListMenu, the only caller; no part holds the class.
 */
public final class MenuSkin {

    public static FontData strip;
}
