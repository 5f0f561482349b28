package com.dorbeno.j2me.lib.text;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The game's text by id, written from its callers (MatchScreen, GameLogic). /ml.bin is read once:
 * an int count, then that many UTF strings, string i being text id i. A missing id gives "".
 */
public final class Strings {
	private static String[] text;

	public static String get(int id) {
		if (text == null) load();
		if (id < 0 || id >= text.length || text[id] == null) return "";
		return text[id];
	}

	private static void load() {
		text = new String[0];
		try {
			InputStream in = Strings.class.getResourceAsStream("/ml.bin");
			if (in == null) return;
			DataInputStream dis = new DataInputStream(in);
			String[] t = new String[dis.readInt()];
			for (int i = 0; i < t.length; i++) t[i] = dis.readUTF();
			dis.close();
			text = t;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
