package com.cyreria;

/**
 * Values shared by the pack's classes. LANGUAGE_CODES are the two letter codes detectLocale
 * matches; its result is an index into this table.
 */
public interface Constants {
    String[] LANGUAGE_CODES = {"en", "de", "fr", "it", "es", "cz"};
}
