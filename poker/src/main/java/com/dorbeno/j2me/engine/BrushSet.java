/*
 * Pairs a Sprite with its frame count; a null sprite is logged and given a count of 1 instead of
 * being rejected.
 */
package com.dorbeno.j2me.engine;

import unnamed.Sprite;

final class BrushSet {

/*--------------------------------------------------------------------------------*/
/*  BrushSet                                                                      */
/*--------------------------------------------------------------------------------*/
	public Sprite sequence;
	public int frameCount;

	public BrushSet(Sprite seq) {
		if(seq == null) {
			System.out.println("brushset has null ImageSequence");
			sequence = null;
			frameCount = 1;
		}
		else {
			sequence = seq;
			frameCount = seq.frameCount;
		}
	}

	/**
	 * Leaves sequence null and frameCount 0, unlike the null case of the other constructor, which
	 * sets the count to 1.
	 */
	public BrushSet() {
	}

}
