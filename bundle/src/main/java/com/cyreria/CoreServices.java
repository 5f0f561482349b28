package com.cyreria;

/**
 * The services the core MIDlet offers to its modules (GameMidlet implements it).
 */
public interface CoreServices {
}
