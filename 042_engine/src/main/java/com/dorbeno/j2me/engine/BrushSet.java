package com.dorbeno.j2me.engine;

import unnamed.ImageSequence;

/**
 * A brush set backed by an image sequence and its frame count.
 */
final class BrushSet
{
	/** The image sequence. */
	public ImageSequence imageSequence;

	/** The frame count. */
	public int frameCount;

	/**
	 * Instantiates a new brush set.
	 */
	public BrushSet()
	{
	}

	/**
	 * Instantiates a new brush set.
	 *
	 * @param sequence the image sequence
	 */
	public BrushSet(ImageSequence sequence)
	{
		if (sequence != null)
		{
			this.imageSequence = sequence;
			this.frameCount = sequence.frameCount;
		} 
		else
		{
			// A null sequence still gives frameCount 1 so code that divides or loops by it keeps
			// working, but imageSequence stays null.
			System.out.println("brushset has null ImageSequence");
			this.imageSequence = null;
			this.frameCount = 1;
		}

	}
}
