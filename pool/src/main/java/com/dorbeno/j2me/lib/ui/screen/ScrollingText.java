package com.dorbeno.j2me.lib.ui.screen;

import com.dorbeno.j2me.lib.ui.Widget;

public class ScrollingText extends Widget {
}
