/*
 * Wraps an image sequence together with its frame count; a null sequence is logged to the console
 * and treated as one frame.
 */
package com.dorbeno.j2me.engine;

import unnamed.ImageSequence;

final class BrushSet {

    public ImageSequence sequence;			// animation sequence
	public int frameCount;

	public BrushSet () {
	}

	public BrushSet (ImageSequence anim) {		
		if (anim != null) {
			this.sequence = anim;
			frameCount = sequence.frameCount;
		} else {
			System.out.println("brushset has null ImageSequence");
			this.sequence = null;
			frameCount = 1;
		}
	}

}
