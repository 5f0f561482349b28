package com.dorbeno.j2me.engine;

/**
 * The one speech bubble at the table: who speaks, what, and until when. Written from its callers
 * (Game, Player2); 008's SpeechBubble is the other build's look-alike.
 */
public final class SpeechBubble {

    public static Player2 owner;
    public static char[] text;
    private static long until;

    public static void show(Player2 speaker, char[] line, int millis) {
        owner = speaker;
        text = line;
        until = System.currentTimeMillis() + millis;
    }

    /** Ends the bubble once its time is up. */
    public static void update() {
        if (owner != null && System.currentTimeMillis() > until) {
            owner = null;
            text = null;
        }
    }
}
