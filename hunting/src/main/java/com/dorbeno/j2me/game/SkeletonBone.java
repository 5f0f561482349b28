package com.dorbeno.j2me.game;

/**
 * One bone of an animal skeleton: offset from its parent, screen position worked out by
 * updatePosition, and the child bones the skeleton text attaches to it.
 */
final class SkeletonBone {
	String name;

	SkeletonBone parent;

	/** One slot per child the skeleton text gives this bone; SkeletonLoader fills them */
	SkeletonBone[] children;

	int offsetX;

	int offsetY;

	/** Position relative to the skeleton origin, set by updatePosition */
	int x;

	int y;

	boolean updated;

	SkeletonBone(String name, int childCount) {
		this.name = name;
		children = new SkeletonBone[childCount];
	}

	/** Clears the position worked out last frame; the offsets are kept */
	final void resetTransform() {
		x = 0;
		y = 0;
		updated = false;
	}

	/** Places this bone at its parent's position plus its offset, then its children */
	final void updatePosition(int parentX, int parentY) {
		x = parentX + offsetX;
		y = parentY + offsetY;
		updated = true;
		for (int i = 0; i < children.length; i++) {
			if (children[i] != null) children[i].updatePosition(x, y);
		}
	}
}
