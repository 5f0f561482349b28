package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageSequence;

/**
 * The sprites an animal draws its bones with: each bone's sprite is centred on the bone.
 */
final class SpriteSet {
	ImageSequence sprites;

	int spriteCount;

	SpriteSet(ImageSequence sprites) {
		this.sprites = sprites;
		spriteCount = (sprites == null) ? 0 : sprites.numFrames;
	}

	/** Writes x, y, width, height of sprite index centred on the bone, as Animal.draw places it */
	final void getSpriteOffset(SkeletonBone bone, int index, int[] bounds) {
		bounds[2] = sprites.getRectWidth(index);
		bounds[3] = sprites.getRectHeight(index);
		bounds[0] = bone.x - (bounds[2] >> 1);
		bounds[1] = bone.y - (bounds[3] >> 1);
	}
}
