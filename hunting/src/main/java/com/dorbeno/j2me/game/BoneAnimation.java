package com.dorbeno.j2me.game;

/**
 * One animation of a skeleton binary, as SkeletonLoader reads it: per key frame the offset of its
 * bone records, how many bones it moves and its event code.
 */
final class BoneAnimation {
	final SkeletonLoader skeleton;

	String name;

	short[] frameOffsets;

	byte[] frameBoneCounts;

	byte[] frameEvents;

	short speed;

	/** Bit 0: the animation loops */
	byte flags;

	BoneAnimation(SkeletonLoader skeleton) {
		this.skeleton = skeleton;
	}
}
