package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BoneAnimation;
import com.dorbeno.j2me.lib.gfx.Brush;
import com.dorbeno.j2me.lib.gfx.SkeletonBone;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import javax.microedition.lcdui.Graphics;

/**
 * Skeletal sprite animation instance
 */
final class Animal {

	private boolean	looping		= false;

	/**
	 * Scale is 16.16 fixed point, so 0x10000 is 1.0 and 0x8000 halves every bone offset.
	 */
	private int		scale		= 0x10000;

	private String	skeleton	= "skeleton.txt";

	/** Sprite sources - renderable */
	private ImageSet resources;

	/** Sprites used to draw the bones */
	private Brush brushes;

	/* Skeleton text parsing result */
	private SkeletonBone[] bones;

	private int[] pinnedBones;

	/** Frame-flattened sequences from binary */
	private BoneAnimation[] anims;

	/** Depth/order per frame, offsets per bone */
	private byte[] depths;

	private short[] ssbxs;

	private short[] offxs;

	private short[] offys;

	private int flags = 0;

	private int crntAnmIdx = -1; /* -1 no animation loaded */

	private int anmBnCnt;

	private int frameSpeed;

	private int bnFlags;

	private int leftoverTime;

	private int frameTime;

	private int frameFraction;

	/** Loops left to play */
	private short loopsLeft;

	private int cFrButIdx;

	private int nFrButIdx;

	/** Bone data offset of the current frame */
	private short crntOfs;

	private short numBts;

	private short toffs;

	private short tnumBts;

	/* Extent after update */
	public int boundsMinX;

	public int boundsMaxX;

	public int boundsMinY;

	public int boundsMaxY;

	private static int[] tmpBounds = new int[4];

	/** X-mirror placement */
	public boolean mirrored;

	/** Starts the animation at the given index */
	public final void play(int index, short loops) {
		if (index < 0 || index >= anims.length) return;
		crntAnmIdx = index;
		anmBnCnt = anims[crntAnmIdx].frameOffsets.length;
		frameSpeed = anims[crntAnmIdx].speed;
		bnFlags = anims[crntAnmIdx].flags;
		cFrButIdx = 0;
		leftoverTime = 0;
		frameFraction = 0;
		// Frame time is the reciprocal of the speed in 16.16, e.g. speed 8 gives 8192 and about
		// 9297 after the factor; a speed of zero throws ArithmeticException.
		frameTime = 0x10000 / frameSpeed;
		/* Lengthen the time per frame by a fixed factor */
		int factor = FixedPoint.stringToFP("1.135");
		frameTime = ((frameTime ^ factor) & 0x8000000) != 0
			? -(int) ((long) -frameTime * factor >> 16)
			: (int) ((long) frameTime * factor >> 16);
		/* Animations flagged as looping repeat (almost) endlessly */
		if ((bnFlags & 1) != 0) {
			// 0x7fff is the largest short, so a looping animation wraps 32767 times before
			// stopping on its last frame.
			loopsLeft = 0x7fff;
		} else {
			if (loops > 0) {
				/* Requested loops turn looping on */
				bnFlags = bnFlags | 1;
			}
			loopsLeft = loops;
		}
		// stepFrame(0) must load the first frame's offsets before advance(0) positions bones and
		// computes bounds, or the previous animation's frame data would be used.
		stepFrame(0);
		advance(0);
	}

	/** Finds an animation by name
	 * @return index of the animation, or -1 */
	public final int findAnimation(String n) {
		
		if (anims == null) return -1;
		
		for (int i = 0; i < anims.length; i++) {
			if (anims[i].name.compareTo(n) == 0) return i;
		}
		return -1;
	}

	public final void setScale(int s) {
		scale = s;
		scale = ((0x10000 ^ scale) & 0x8000000) != 0
			? -(int) (-65536L * scale >> 16)
			: (int) (65536L * scale >> 16);
	}

	public final void setResources(ImageSet r) {
		resources = r;
		ImageSequence brushes = resources.getImageSequence("brush");
		this.brushes = new Brush(brushes);
	}

	/**
	 * Animation progress and bone updates
	 * 
	 * @param time
	 * @return zero or a combination of 0x01 = animation finished, 0x02 = animation looped,
	 *         upper 16 bits = event code of the last frame reached
	 */
	public final int advance(int time) {
		if (crntAnmIdx == -1) return 0;

		/* Step frames by time */
		time += leftoverTime;
		// Several frames can pass in one call; their results are ORed, so the event bits of all
		// frames stepped combine.
		int flags = 0;
		while (time >= frameTime) {
			time -= frameTime;
			flags = flags | stepFrame(cFrButIdx + 1);
		}

		// Leftover time carries into the next call so frame timing does not drift.
		leftoverTime = time;
		// Fraction of the frame elapsed in 16.16. Frame time is lengthened by 1.135, so this can
		// pass 1.0: speed 8 with 9000 left gives 72000, clamped to 0x10000.
		frameFraction = leftoverTime * frameSpeed;
		/* Simple safety clamp (16.16 range) */
		frameFraction = (frameFraction < 0)
			? 0
			: ((frameFraction > 0x10000)
				? 0x10000
				: frameFraction);

		int clpix = flags;

		/* Reset update marks */
		for (int ix = 0; ix < numBts; ix++)
			bones[ix].updated = false;

		/* Scale the bone offsets of the current frame */
		for (int ix = 0; ix < numBts; ix++) {
			bones[ix].resetTransform();
			// Negating around the shift makes the scaled offset round toward zero on both sides:
			// scale 0x8000 with offset -3 gives -1, not -2. Mirroring negates X only.
			bones[ix].offsetX = (mirrored)
				? (-scale * offxs[ix + crntOfs] < 0)
					? -(-(-scale * offxs[ix + crntOfs]) >> 16)
					: -scale * offxs[ix + crntOfs] >> 16
				: (scale * offxs[ix + crntOfs] < 0)
					? -(-(scale * offxs[ix + crntOfs]) >> 16)
					: scale * offxs[ix + crntOfs] >> 16;
			bones[ix].resetTransform();
			bones[ix].offsetY = (scale * offys[ix + crntOfs] < 0)
				? -(-(scale * offys[ix + crntOfs]) >> 16)
				: scale * offys[ix + crntOfs] >> 16;

		}

		/* Position the hierarchy starting at the top level bones */
		for (int ix = 0; ix < pinnedBones.length; ix++) {
			// Positions start from the top-level bones at 0,0; offsets must be set above first.
			bones[pinnedBones[ix]].updatePosition(0, 0);
		}
		
		/* Compute screen space bounds of visible bones */
		try {

			// Extents start inverted so the first visible bone sets them; with no visible bone,
			// min stays above max and hitBone rejects every point.
			boundsMinX = 65536;
			boundsMinY = 65536;
			boundsMaxX = 0;
			boundsMaxY = 0;
	
			short iSpriteIdx = 0;
			for (int ix = 0; ix < numBts; ix++) {
				iSpriteIdx = ssbxs[ix + crntOfs];
	
				/* Skip invisible bones */
				if (iSpriteIdx < 0 || iSpriteIdx >= brushes.spriteCount) continue;
	
				// tmpBounds is shared by all instances and holds x, y, width, height.
				brushes.getBounds(bones[ix], iSpriteIdx, tmpBounds);
				if (tmpBounds[0] < boundsMinX) boundsMinX = tmpBounds[0];
				if (tmpBounds[0] + tmpBounds[2] > boundsMaxX)
					boundsMaxX = tmpBounds[0] + tmpBounds[2];
				if (tmpBounds[1] < boundsMinY) boundsMinY = tmpBounds[1];
				if (tmpBounds[1] + tmpBounds[3] > boundsMaxY)
					boundsMaxY = tmpBounds[1] + tmpBounds[3];
	
			}
		} catch (Exception e) {
		}
		return clpix;
	}

	/**
	 * Returns 0x01 when the animation has ended, 0x02 when it wrapped, with the frame's event code
	 * in the upper 16 bits.
	 */
	private int stepFrame(int nf) {
		int flags = 0;
		/* End of animation? */
		if (nf >= anmBnCnt) {
			// Past the end without loops, the precomputed following frame is shown; for the last
			// frame it is the last frame itself. No event code is returned.
			if ((bnFlags & 1) == 0 || loopsLeft <= 0) {
				/* No loops left: keep showing the final frame */
				crntOfs = toffs;
				numBts = tnumBts;
				return 0x01;
			}
			cFrButIdx = 0;
			flags = flags | 0x02;
			loopsLeft--;
		} else
			cFrButIdx = nf;

		/* Pick the following frame */
		if ((cFrButIdx + 1) >= anmBnCnt) {
			if ((bnFlags & 1) != 0 && loopsLeft > 0) {
				/* Looping: the following frame wraps to the first */
				nFrButIdx = 0;
			} else {
				/* The last frame is followed by itself */
				nFrButIdx = cFrButIdx;
			}
		} else
			nFrButIdx = cFrButIdx + 1;

		/* Bone data offset and count of the current frame */
		crntOfs = anims[crntAnmIdx].frameOffsets[cFrButIdx];
		numBts = (short) anims[crntAnmIdx].frameBoneCounts[cFrButIdx];

		/* Bone data offset and count of the following frame */
		toffs = anims[crntAnmIdx].frameOffsets[nFrButIdx];
		tnumBts = (short) anims[crntAnmIdx].frameBoneCounts[nFrButIdx];

		/* Event code of the frame goes in the upper 16 bits */
		return anims[crntAnmIdx].frameEvents[cFrButIdx] << 16 | flags;
	}

	/**
	 * Find bone whose image bounding rect includes the point
	 * 
	 * @return index of the topmost bone hit, or -1
	 */
	public final int hitBone(int x, int y, int bmsk) {
		// Quick reject against the extents from the last advance.
		if (x < boundsMinX || x > boundsMaxX || y < boundsMinY || y > boundsMaxY)
			return -1;

		// Highest depth is checked first so the bone drawn on top wins, matching draw's
		// lowest-first order.
		for (int depth = numBts - 1; depth >= 0; depth--) {
			for (int j = 0; j < numBts; j++) {
				if (depths[j + crntOfs] == depth) {
					// Java masks int shift counts to 5 bits, so bones past 31 cannot be masked and
					// are always tested.
					if (j <= 31) { /* only the first 32 bones can be masked out */
						if ((bmsk & 1 << j) == 0) continue;
					}
					short si = ssbxs[j + crntOfs];
					/* Skip invisible bones */
					if (si < 0 || si >= brushes.spriteCount) continue;
					brushes.getBounds(bones[j], si, tmpBounds);
					if (x < tmpBounds[0] || x > tmpBounds[0] + tmpBounds[2]
							|| y < tmpBounds[1]
							|| y > tmpBounds[1] + tmpBounds[3]) continue;
					return j;
				}
			}
		}
		return -1;
	}

	/**
	 * Find the given bone if the point lies in the upper half of its rect
	 * 
	 * @return index of the bone hit, or -1
	 */
	public final int hitBoneRect(int x, int y, int bmsk, int gx0, int gy0, int gx1, int gy1) {
		/* Check from the topmost depth down */
		for (int depth = numBts - 1; depth >= 0; depth--) {
			for (int j = 0; j < numBts; j++) {
				if (depths[j + crntOfs] == depth) {
					if (j <= 31) { /* among the first 32 bones only the given one counts */
						// Here bmsk is a bone index, not a bit mask; bones past 31 are always
						// tested.
						if (bmsk != j) continue;
					}
					short si = ssbxs[j + crntOfs];
					/* Skip invisible bones */
					if (si < 0 || si >= brushes.spriteCount)
						continue;

					brushes.getBounds(bones[j], si, tmpBounds);

					/* Size of the sprite rect, only its upper half counts */
					int si_w = (tmpBounds[2] < 0)
						? -tmpBounds[2]
						: tmpBounds[2];
					int si_h = (tmpBounds[3] < 0)
						? -tmpBounds[3]
						: tmpBounds[3];
					si_h /= 2;

					int img_off_x = si_w * 0;
					int img_off_y = si_h * 0;

					if (!(x >= tmpBounds[0] + img_off_x
							&& x <= tmpBounds[0] + img_off_x + si_w
							&& y >= tmpBounds[1] + img_off_y && y <= tmpBounds[1]
							+ img_off_y + si_h)) continue;

					return j;
				}
			}
		}
		return -1;
	}

	/**
	 * Find a bone by name (i.e., "LeftThumb")
	 * 
	 * @return index of the bone, or -1
	 */
	public final int findBone(String n) {
		for (int j = 0; j < bones.length; j++) {
			if (n.compareTo(bones[j].name) == 0) { return j; }
		}
		return -1;
	}

	/** Draws the visible bones from the lowest depth up */
	public final void draw(Graphics g, int px, int py, boolean f) {
		if (crntAnmIdx == -1) return;
		
		try {
			short iSpriteIdx = 0;
			// Lower depths paint first so higher depths cover them.
			for (int depth = 0; depth < numBts; depth++) {
				for (int j = 0; j < numBts; j++) {
					if (depths[j + crntOfs] == depth) {
						iSpriteIdx = ssbxs[j + crntOfs];
						/* Skip invisible bones */
						if (iSpriteIdx >= brushes.spriteCount
								|| iSpriteIdx == -1) continue;
						/* Sprites are centred on the bone position */
						if (brushes.sprites != null) {
							int sx = px + bones[j].x - (brushes.sprites.getRectWidth(iSpriteIdx) >> 1);
							int sy = py + bones[j].y - (brushes.sprites.getRectHeight(iSpriteIdx) >> 1);
							if (mirrored) {
								brushes.sprites.drawImageTrans(g, iSpriteIdx, sx, sy, 2);
							} else {
								brushes.sprites.drawImage(g, iSpriteIdx, sx, sy);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			/* Nothing to draw */
		}
	}

	/** Loads the animations from <n>.bin and the skeleton file it names */
	public final void load(String n, ImageSet render) {
		try {
			SkeletonLoader loader = new SkeletonLoader();
			loader.readBinary(n + ".bin");

			anims = loader.animations;

			depths = loader.boneKinds;
			ssbxs = loader.boneXs;
			// The binary's per-bone records hold depth, sprite index, X offset and Y offset,
			// stored in boneKinds, boneXs, boneYs and boneZs in that order.
			offxs = loader.boneYs;
			offys = loader.boneZs;

			skeleton = loader.skeletonName;

			/** Bones load from the skeleton text named in the binary */
			loader.parseText(loader.skeletonName);

			bones = loader.bones;
			pinnedBones = loader.activeBones;

			// Any failure leaves the remaining fields as they were; crntAnmIdx stays -1 until
			// play.
			setResources(render);

		} catch (Exception e) {
		}
	}

	/** Copy from data */
	public final void copyFrom(Animal d) {
		try {
			// Animation arrays are shared by reference with d, not copied.
			anims = d.anims;

			depths = d.depths;
			ssbxs = d.ssbxs;
			offxs = d.offxs;
			offys = d.offys;

			/* And the skeleton */
			SkeletonLoader loader = new SkeletonLoader();
			skeleton = d.skeleton;
			loader.parseText(skeleton);

			bones = loader.bones;
			pinnedBones = loader.activeBones;

			flags = d.flags;
		} catch (Exception e) {
		}
	}
}
