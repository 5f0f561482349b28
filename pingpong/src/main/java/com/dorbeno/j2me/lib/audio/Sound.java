package com.dorbeno.j2me.lib.audio;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and effects by track number, written from its callers (MatchScreen): the tracks are
 * GameApp's list (menu, win, charselect, lose, soundconfirm, europe, america, china). A track that
 * cannot be loaded or played is skipped silently.
 */
public final class Sound {
	public static final String[] TRACKS = {"/menu.mid", "/win.mid", "/charselect.mid", "/lose.mid",
			"/soundconfirm.mid", "/europe.mid", "/america.mid", "/china.mid"};
	/** The track playing, -1 none. */
	public static int current = -1;
	public static boolean enabled = true;
	private static Player player;

	public static void setEnabled(boolean on) {
		enabled = on;
		if (!on) stop(0);
	}

	public static void play(int channel, int track, boolean loop) {
		stop(channel);
		current = track;
		if (!enabled || track < 0 || track >= TRACKS.length) return;
		try {
			InputStream in = Sound.class.getResourceAsStream(TRACKS[track]);
			if (in == null) return;
			try {
				player = Manager.createPlayer(in, "audio/midi");
			} catch (Throwable e) {
				try {
					in.close();
				} catch (Throwable ignored) {
				}
				throw e;
			}
			if (loop) player.setLoopCount(-1);
			player.start();
		} catch (Throwable t) {
			player = null;
		}
	}

	public static void stop(int channel) {
		current = -1;
		try {
			if (player != null) player.close();
		} catch (Throwable t) {
		}
		player = null;
	}
}
