package com.dorbeno.j2me.engine;

/**
 * Game settings shared outside the front end. Written from its caller (GameController), which
 * keeps the chosen buy-in amount here.
 */
public final class Settings {
    public static int amount;
}
