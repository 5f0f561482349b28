package com.dorbeno.j2me.game;

/**
 * One shot the computer player has chosen. Written from PoolTable's reads (no part holds it).
 */
final class ShotPlan {
	/** The ball to hit first. */
	public int fromIndex;
	/** Where the cue ball's centre must be when it meets that ball. */
	public int[] targetPos = new int[2];
	/** Where the cue ball is placed first, when flag 2 is set (ball in hand). */
	public int[] cuePos = new int[2];
	/** 0 to 100: how hard the shot is; PoolTable takes it off the player's accuracy. */
	public int difficulty;
	/** The strength of the shot, 0 to 65536. */
	public int power;
	public int spinX;
	public int spinY;
	private int flags;

	public final boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	final void setFlag(int flag) {
		flags |= flag;
	}
}
