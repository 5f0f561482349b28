package com.dorbeno.j2me.lib.text.item;

/**
 * Written from its callers: what holds and lays out drawables (a screen or a widget's frame).
 */
public interface LayoutHost {
}
