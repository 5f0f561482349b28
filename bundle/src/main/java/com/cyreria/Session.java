package com.cyreria;

import java.util.Hashtable;

/**
 * Values the modules share while the pack runs; cleared when a game page takes over.
 */
public class Session extends Hashtable {
}
