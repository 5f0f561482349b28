package com.dorbeno.j2me.lib.ui;

public class TextDialog extends Widget {
}
