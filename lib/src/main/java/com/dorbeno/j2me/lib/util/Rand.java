package com.dorbeno.j2me.lib.util;

/**
 * A seedable pseudo-random source (linear congruential, 48-bit state like java.util.Random), so
 * that a seed replays the same sequence on every device.
 */
public class Rand
{
	private long seed;

	public Rand()
	{
		setSeed((int)System.currentTimeMillis());
	}

	public void setSeed(int s)
	{
		seed = (s ^ 0x5DEECE66DL) & ((1L << 48) - 1);
	}

	/** The next value, over the whole int range. */
	public int val()
	{
		seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
		return (int)(seed >>> 16);
	}
}
