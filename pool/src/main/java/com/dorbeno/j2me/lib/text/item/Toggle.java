package com.dorbeno.j2me.lib.text.item;

public class Toggle extends Drawable {
}
