/*
 * Plays skeletal animations: load reads frame tables, packed keyframes and a per-instance cell
 * set, start selects an animation, update advances time and positions each cell, and paint draws
 * the cells by depth through a SpriteSheet. The current frame is a window into keyframes given by
 * baseFrame (its offset) and baseCell (its cell count). endFrame and endCell point the same way at
 * the following frame, which is the blend target. Time is 16.16 fixed point: advance gathers the
 * caller's step, loadFrame moves the windows, and fraction blends base and end positions in getX
 * and getY. start must run before update or paint do anything, since both return early while
 * currentAnim is -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SkeletonPlayer {

	/// a keyframe packs the draw depth in bits 28-31, the sprite index in bits 20-27,
	/// and signed 10-bit x and y offsets in bits 10-19 and 0-9
	public static final int GET_TYPE(int raw) {
		return (raw >> 28) & 0xf;
	}

	public static final short GET_INDEX(int raw) {
		return (short) ((raw >> 20) & 0xff);
	}

	/**
	 * Sign-extends the 10-bit field: when bit 9 is set it returns -(~v & 0x1ff) - 1, so field
	 * 0x3ff gives -1 and 0x200 gives -512, for a range of -512 to 511; GET_Y does the same on bits
	 * 0-9.
	 */
	public static final short GET_X(int raw) {
		if (((raw >> 10) & 0x200) != 0) {
			return (short) (-(~(raw >> 10) & 0x1ff) - 1);
		}

		return (short) ((raw >> 10) & 0x1ff);
	}

	public static final short GET_Y(int raw) {
		if (((raw >> 0) & 0x200) != 0) {
			return (short) (-(~(raw >> 0) & 0x1ff) - 1);
		}

		return (short) ((raw >> 0) & 0x1ff);
	}
	public int flags = 0;
	public boolean looping = false;
	public boolean mirrored = false;
	public int currentAnim = -1;
	public int totalFrame;
	public int frameDuration;
	public int currentFrame;
	/**
	 * A 16.16 factor applied to every keyframe offset; getX and getY multiply by it and shift the
	 * product right by 16.
	 */
	public int scale = FixedMath.div(208 << 16, FixedMath.parse("240.0"));
	/**
	 * Time gathered since the last frame step, in the caller's units; advance subtracts freqScale
	 * for each step it takes.
	 */
	public int accumulator;
	/**
	 * Accumulator threshold for one frame step, derived in start from the frame duration.
	 */
	public int freqScale;
	public int nextFrame;
	public int frameFlags;
	public int minX = 0;
	public int minY = 0;
	public int maxX = 0;
	public int maxY = 0;
	public int fraction;
	public Cell[] cells;
	public int[] rootCells;
	public Frame[] frames;
	public SpriteSheet ss;
	/**
	 * baseFrame and baseCell give the keyframes offset and cell count of the current frame;
	 * endFrame and endCell give those of nextFrame.
	 */
	public short baseFrame;
	public short baseCell;
	public short endFrame;
	public short endCell;
	public String skeletonFile = "skeleton.txt";
	public int[] keyframes;
	/**
	 * Remaining wraps; loadFrame decrements it on each wrap and stops wrapping once it reaches
	 * zero.
	 */
	public short loopsLeft;
	public ImageLoader resources;
	/**
	 * Receives x, y, width and height from ss.getBounds; being static, it is shared by every
	 * player.
	 */
	private static int[] scratchX = new int[4];

	public final void seek(int state) {
		start(state, (short) 0);
	}

	/**
	 * Selects an animation, resets timing and loop state, then loads frame 0 and runs update with
	 * no time so cells and bounds are valid at once. An out-of-range index is ignored and the
	 * previous animation stays.
	 */
	public final void start(int anim, short loopCount) {
		if (anim < 0 || anim >= frames.length) {
			return;
		}
		currentAnim = anim;

		totalFrame = frames[currentAnim].offsets.length;




		frameDuration = frames[currentAnim].duration;
		frameFlags = frames[currentAnim].flags;

		currentFrame = 0;
		accumulator = 0;
		fraction = 0;

		// A frameDuration of zero makes this division throw ArithmeticException, which start lets
		// propagate.
		freqScale = 0x10000 / frameDuration;
		freqScale = FixedMath.mulSigned(freqScale, FixedMath.parse("1.135"));

		/// bit 0 of the frame flags marks a looping animation
		if ((frameFlags & 1) != 0) {
			// 0x7fff is the largest short, allowing 32767 wraps for a looping animation.
			loopsLeft = 0x7fff;
		} else {
			// A non-looping animation given a positive loopCount is treated as looping for that
			// many extra passes; with 0, as from seek, it plays once.
			if (loopCount > 0) {
				frameFlags |= 1;
			}
			loopsLeft = loopCount;
		}


		loadFrame(0);
		update(0);
	}

	public final int getWidth() {
		return maxX - minX;
	}

	public final int getHeight() {
		return maxY - minY;
	}

	public final void flush() {
		if (resources == null) {
			return;
		}

		resources.flush();
	}

	/**
	 * Steps time by freq and repositions every cell of the current frame, returning the bits from
	 * advance: 1 when a non-looping animation ends, 2 when it wraps, and the frame's shift value
	 * in the upper 16 bits.
	 */
	public final int update(int freq) {
		int res;

		if (currentAnim == -1) {
			return 0;
		}

		res = advance(freq);

		for (int i = 0; i < baseCell; i++) {
			cells[i].looping = looping;
		}

		for (int i = 0; i < baseCell; i++) {
			cells[i].x = getX(i, cells[i].isInterpolated());
			cells[i].y = getY(i, cells[i].isInterpolated());
		}

		for (int i = 0; i < rootCells.length; i++) {
			Cell cell;
			cell = cells[rootCells[i]];
			cell.setOffset(0, 0);
		}

		computeBounds();
		return res;
	}

	/**
	 * Several frame steps can happen in one call when sub covers more than one freqScale; their
	 * result bits are ORed together.
	 */
	private int advance(int sub) {
		int res;

		accumulator += sub;
		res = 0;

		while (accumulator >= freqScale) {
			accumulator -= freqScale;
			res |= loadFrame(currentFrame + 1);
		}

		// The clamp keeps fraction within 0 to 0x10000, the blend weight for getX and getY.
		// Example: frameDuration 4 and accumulator 0x2000 give 0x8000, halfway to the next frame.
		fraction = accumulator * frameDuration;
		fraction = FixedMath.clamp(fraction, 0, 0x10000);
		return res;
	}

	/**
	 * Moves to the given frame and points the base window at it and the end window at its
	 * successor.
	 */
	private int loadFrame(int frame) {
		int res, i;

		if (frame >= totalFrame) {

			// Past the last frame with no wraps left: returns 1, leaves currentFrame on the last
			// frame and copies the end window into the base, so positions stop blending.
			if ((frameFlags & 1) == 0 || loopsLeft <= 0) {
				res = 1;
				baseFrame = endFrame;
				baseCell = endCell;

				return res;
			}

			res = 2;
			currentFrame = 0;
			loopsLeft--;
		} else {
			res = 0;
			this.currentFrame = frame;
		}

		// The last frame blends toward frame 0 only while another wrap remains; otherwise it
		// blends toward itself and holds still.
		if (currentFrame + 1 >= totalFrame) {
			if ((frameFlags & 1) != 0 && loopsLeft > 0) {
				this.nextFrame = 0;
			} else {
				this.nextFrame = currentFrame;
			}
		} else {
			this.nextFrame = currentFrame + 1;
		}

		baseFrame = frames[currentAnim].offsets[currentFrame];
		baseCell = (short) frames[currentAnim].counts[currentFrame];
		endFrame = frames[currentAnim].offsets[nextFrame];
		endCell = (short) frames[currentAnim].counts[nextFrame];

		// The frame's shift value reaches the caller in bits 16 and up of the result.
		i = frames[currentAnim].shifts[currentFrame];
		res |= (i << 16);

		return res;
	}

	/**
	 * Unions the sprite rectangles of the current frame's cells; cells whose sprite index is
	 * outside the sheet are skipped, and any exception leaves whatever bounds were reached so far.
	 */
	private void computeBounds() {
		try {
			// With no drawable cells the bounds stay at these seeds, so getWidth returns 0 -
			// 0x10000 = -65536; because max starts at 0, maxX and maxY are never negative.
			minX = 0x10000;
			maxX = 0;
			minY = 0x10000;
			maxY = 0;
			int i;
			short index;
			for (i = 0; i < baseCell; i++) {
				int idx = i;
				index = GET_INDEX(keyframes[i + baseFrame]);
				if (index < 0 || index >= ss.spriteCount) {
					continue;
				}

				ss.getBounds(cells[idx], index, scratchX);
				if (scratchX[0] < minX) {
					minX = scratchX[0];
				}
				if (scratchX[0] + scratchX[2] > maxX) {
					maxX = scratchX[0] + scratchX[2];
				}
				if (scratchX[1] < minY) {
					minY = scratchX[1];
				}
				if (scratchX[1] + scratchX[3] > maxY) {
					maxY = scratchX[1] + scratchX[3];
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns cell i's x offset in pixels. When looping is false only the base keyframe is used;
	 * otherwise interpolate chooses a blend from base to end keyframe by fraction. mirrored
	 * negates the result.
	 */
	public final int getX(int i, boolean interpolate) {
		if (!looping) {
			if (!mirrored) {
				if (scale * GET_X(keyframes[baseFrame + i]) < 0) {
					// Negative products are shifted as positives and negated, so the result rounds
					// toward zero: -0x18000 gives -1 where a plain >> 16 gives -2.
					return -(-(scale * GET_X(keyframes[baseFrame + i])) >> 16);
				} else {
					return (scale * GET_X(keyframes[baseFrame + i])) >> 16;
				}
			} else {
				if (-scale * GET_X(keyframes[baseFrame + i]) < 0) {
					return -(-(-scale * GET_X(keyframes[baseFrame + i])) >> 16);
				} else {
					return (-scale * GET_X(keyframes[baseFrame + i])) >> 16;
				}
			}
		} else {
			int unitX = 0;
			if (interpolate) {
				unitX = FixedMath.lerp(fraction, GET_X(keyframes[baseFrame + i]), GET_X(keyframes[endFrame + i]));
			} else {
				unitX = GET_X(keyframes[baseFrame + i]);
			}
			unitX *= scale;


			if (!mirrored) {
				if (unitX < 0) {
					return -(-unitX >> 16);
				} else {
					return unitX >> 16;
				}
			} else {
				if (-unitX < 0) {
					return -(-(-unitX) >> 16);
				} else {
					return -unitX >> 16;
				}
			}
		}
	}

	/**
	 * Works as getX does, for y and without mirroring.
	 */
	public final int getY(int i, boolean interpolate) {
		if (!looping) {
			if (scale * GET_Y(keyframes[baseFrame + i]) < 0) {
				return -(-(scale * GET_Y(keyframes[baseFrame + i])) >> 16);
			} else {
				return (scale * GET_Y(keyframes[baseFrame + i])) >> 16;
			}
		} else {
			int unitY = 0;
			if (interpolate) {
				unitY = FixedMath.lerp(fraction, GET_Y(keyframes[baseFrame + i]), GET_Y(keyframes[endFrame + i]));
			} else {
				unitY = GET_Y(keyframes[baseFrame + i]);
			}
			unitY *= scale;

			if (unitY < 0) {
				return -(-unitY >> 16);
			} else {
				return unitY >> 16;
			}
		}
	}

	/**
	 * Draws cells in depth passes from 0 upward, so higher depth values land on top; only depths
	 * below baseCell get a pass, and each pass scans every cell. Sprite index 0xff and indexes
	 * past the sheet are skipped, and any exception ends painting for this call.
	 */
	public final void paint(Graphics g, int x, int y, boolean mirror) {
		if (currentAnim == -1) {
			return;
		}

		try {
			/// draw the cells in order of their depth
			for (int depth = 0; depth < baseCell; depth++) {
				for (int i = 0; i < baseCell; i++) {
					if (GET_TYPE(keyframes[i + baseFrame]) != depth) {
						continue;
					}
					int idx = i;
					short index = GET_INDEX(keyframes[i + baseFrame]);
					if (index >= ss.spriteCount || index == 0xff || index == -1) {
						continue;
					}

					ss.drawCell(g, index, cells[idx], x, y, mirror, mirrored);
				}
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Reads fName plus .bin for frames and keyframes, then the skeleton file named there for
	 * cells, then an image set under / with an .is suffix and its brush sprite. Any failure is
	 * swallowed and leaves the fields set so far.
	 */
	public final void load(String fName) {
		try {
			SkeletonLoader loader = new SkeletonLoader();
			String fileName;
			fileName = fName + ".bin";
			loader.load(fileName);
			this.frames = loader.frames;
			this.keyframes = loader.keyframes;
			this.skeletonFile = loader.fileName;

			loader.loadFile(loader.fileName);
			this.cells = loader.cells;
			this.rootCells = loader.rootCells;

			this.resources = new ImageLoader("/" + loader.imageName + ".is", false);

			Sprite sprite = this.resources.loadSprite("brush");
			this.ss = new SpriteSheet(sprite);

			int quality = 0;
			flags |= 4;
			flags |= 0x10;
			flags |= 0x80;
			flags |= 0x200;
			flags |= 0x40;
			flags |= 0x400;
			flags |= 0x800;
			flags |= 0x2000;
			flags |= 0x4000;
		} catch (Exception e) {
		}
	}

	/**
	 * Shares frames, keyframes, the image loader and the sprite with inst, but reloads cells from
	 * the skeleton file so each player has its own cells for update to move.
	 */
	public final void copyFrom(final SkeletonPlayer inst) {
		try {
			this.frames = inst.frames;
			this.keyframes = inst.keyframes;

			SkeletonLoader loader = new SkeletonLoader();

			this.skeletonFile = inst.skeletonFile;
			loader.loadFile(this.skeletonFile);
			this.cells = loader.cells;
			this.rootCells = loader.rootCells;

			this.resources = (inst.resources);
			Sprite sprite = (inst.ss.sprite);
			this.ss = new SpriteSheet(sprite);

			this.flags = inst.flags;
		} catch (Exception e) {
		}
	}

	/**
	 * Drops all animation data; the ImageLoader is unloaded and disposed here even when a player
	 * made by copyFrom still holds it.
	 */
	public final void release() {
		cells = null;
		rootCells = null;
		frames = null;
		keyframes = null;
		ss = null;

		if (resources != null) {
			resources.unload();
			resources.dispose();
			resources = null;
		}
	}
}
