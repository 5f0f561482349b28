/*
 * Loads sprite banks from binary index resources and tints images for the javax.microedition
 * display. The constructor reads "<path>.idx" through loadIndex, which registers one Sprite per id
 * with per-frame geometry, image file names and optional character codes, and can load frame
 * images right away through findOrLoadImage. Every bank is kept in a static list so
 * findOrLoadImage can reuse an image another bank already holds before creating it from the
 * resource. loadSequences needs the index loaded first, since it attaches animation sequences to a
 * sprite found by name. tintImage and parseFixed are standalone helpers built on shared static
 * buffers and 16.16 fixed-point units.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageBank {

	/**
	 * 1.0 in 16.16 fixed point (65536), the unit loadSequences scales by and parseFixed returns
	 * in.
	 */
	private static int FIXED_ONE = (1 << 16);

	/**
	 * Sprites by id from the index; a repeated id replaces the earlier sprite.
	 */
	private Hashtable sprites;

	/**
	 * Last image loaded while preloading, shared by all banks; lastPath holds its file name
	 * without the leading slash, so consecutive frames from one file skip the lookup.
	 */
	private static Image lastImage = null;
	private static String lastPath;

	/**
	 * Every constructed bank, searched by findOrLoadImage to share images already loaded.
	 */
	private static Vector instances = new Vector();

	/**
	 * One character code per frame in file order when index flag bit 1 is set; static and reset by
	 * each constructor, so it reflects the last bank built.
	 */
	private static String frameChars;

	/**
	 * Index flags: bit 1 adds a character code per frame, bit 2 marks anchored frames, bit 4 means
	 * root sprites follow the frames.
	 */
	private byte flags;
	private boolean loaded;
	/**
	 * Sprite targeted by the last loadSequences call; null when its name was not found.
	 */
	public Sprite current;

	/**
	 * With no index resource the bank stays empty but is still registered in instances.
	 */
	public ImageBank(String path, boolean atlas_fmt, boolean preload) {
		sprites = new Hashtable();

		frameChars = "";

		this.loaded = false;

		InputStream frameStream;
		frameStream = getClass().getResourceAsStream(path + ".idx");
		if (frameStream != null) {
			loadIndex(path, frameStream, atlas_fmt);
		}

		instances.addElement(this);
	}

	public ImageBank(String path, boolean atlas_fmt) {
		this(path, true, false);
	}

	private void loadIndex(String path, InputStream frameStream, boolean atlas_fmt) {
		DataInputStream dis = new DataInputStream(frameStream);
		// Base name is the text between the first character and the first dot, e.g. "/cards.spr"
		// gives "cards"; a path without a dot makes substring throw.
		String base = path.substring(1, path.indexOf("."));
		try {
			dis.readShort(); /* Skip the header value. */
			flags = dis.readByte();
			short num_considered_images = dis.readShort();
			short total_frames = dis.readShort();
			byte frame_flags;
			int num_frames = 0;
			int imgID = 0;
			String temp_img_file_name;
			short charcode = -1;

			short stride, frames_per_sprite;
			String id;

			// Frames are counted across all sprites, so reading stops once total_frames frames are
			// read however they split into sprites.
			while (num_frames < total_frames) {
				frames_per_sprite = dis.readShort();

				id = dis.readUTF();

				sprites.get(id);
				Sprite spr = new Sprite();
				sprites.put(id, spr);

				for (int i = 0; i < frames_per_sprite; ++i) {
					frame_flags = dis.readByte();
					if (i == 0) {
						/* Frame flag 8 makes the sprite use anchored frames (flag 2). */
						if ((frame_flags & 8) != 0) {
							// flags is the bank field, so once set the bit stays and reaches Init
							// of every later sprite too.
							flags |= 2;
						}
						// Init runs on the first frame only because it needs that frame's flags; a
						// sprite with zero frames never gets Init.
						spr.Init(flags, frames_per_sprite, num_considered_images);
					}

					imgID = dis.readByte();

					charcode = -1;

					// Two-digit file numbers: imgID 3 gives "cards_03.png", 12 gives
					// "cards_12.png".
					if (imgID > 9) {
						temp_img_file_name = base + "_" + imgID + ".png";
					} else {
						temp_img_file_name = base + "_0" + imgID + ".png";
					}

					spr.addImageName(temp_img_file_name);

					if (spr.imageIndex != null) {
						spr.imageIndex[i] = (byte) spr.indexOfImageName(temp_img_file_name);
					}

					/* Read in localization data. */

					short x_val = 0;
					short y_val = 0;
					short x_refpt = 0;
					short y_refpt = 0;
					if ((frame_flags & 4) != 0) {
						/* Compressed frame: byte-sized values, followed by three skipped shorts. */
						x_refpt = (short) dis.readByte();
						y_refpt = (short) dis.readByte();
						for (int skipLoop = 3;
						skipLoop != 0; --skipLoop) {
							dis.readShort();
						}
					} else {
						x_val = dis.readShort();
						y_val = dis.readShort();
						x_refpt = dis.readShort();
						y_refpt = dis.readShort();
					}

					/* Read anchor points. */

					short anchorPt1x = 0;
					short anchorPt1y = 0;
					short boxw = 0;
					short boxh = 0;

					// Flag 1 gives an explicit x anchor and box width; flag 8 alone reads only the
					// anchor and reuses x_refpt as width. y follows the same scheme with flag 2.
					if ((frame_flags & 1) != 0) {
						anchorPt1x = dis.readShort();
						boxw = dis.readShort();
					} else if ((frame_flags & 8) != 0) {
						anchorPt1x = dis.readShort();
						boxw = x_refpt;
					}

					if ((frame_flags & 2) != 0) {
						anchorPt1y = dis.readShort();
						boxh = dis.readShort();
					} else if ((frame_flags & 8) != 0) {
						anchorPt1y = dis.readShort();
						boxh = y_refpt;
					}

					/* Read the frame's character code. */

					if ((flags & 1) != 0) {
						charcode = dis.readShort();
					}

					spr.setFrame(i, x_val, y_val, x_refpt, y_refpt, anchorPt1x, anchorPt1y, boxw, boxh);

					/* Preload this frame's image if requested. */

					if (atlas_fmt) {
						// Without imageIndex every frame uses image slot 0.
						final int curi = spr.imageIndex == null
							? 0
							: spr.imageIndex[i];
						if (spr.images[curi] == null) {
							final String look_for_me = (String) spr.imageNames.elementAt(curi);
							{
								String urlOrFilePath = look_for_me;
								// Reuse lastImage if its filename matches the current filename.
								if (lastImage == null || lastPath.compareTo(urlOrFilePath) != 0) {
									// A failed load leaves lastImage null, so the next frame
									// retries even for the same file.
									lastImage = null;
									// The leading slash makes an absolute resource path, matching
									// how findOrLoadImage compares names.
									lastImage = ImageBank.findOrLoadImage("/" + urlOrFilePath);
									lastPath = urlOrFilePath;
								}
								spr.images[curi] = lastImage;
							}
						}
					}

					/* Append character code if applicable. */

					if ((flags & 1) != 0) {
						// One char per frame keeps frameChars aligned with frame order across all
						// sprites.
						frameChars += (char)charcode;
					}

					num_frames++;
				}
			}

			/* Read root sprites if present. */

			if ((flags & 4) != 0) {
				short num_roots = dis.readShort();
				int j = 0;
				// j advances once per frame read, so num_roots is compared with the running frame
				// count rather than with the number of root sprites.
				while (j < num_roots) {
					stride = dis.readShort();
					id = dis.readUTF();
					sprites.get(id);
					Sprite spr = new Sprite();
					sprites.put(id, spr);
					// Root sprites carry no images and four coordinates per frame; anchor and box
					// fields are zero.
					spr.Init((byte) 0, stride, 1);
					int i = 0;
					while (i < stride) {
						// Java evaluates arguments left to right, so the four shorts fill x, y,
						// x_refpt and y_refpt in file order.
						spr.setFrame(i, dis.readShort(), dis.readShort(),
							dis.readShort(), dis.readShort(), 0, 0, 0, 0);
						j++;
						i++;
					}
				}
			}
			// Reached only on a complete read; an IOException stops parsing and leaves sprites
			// read so far in the table.
			dis.close();
		} catch (IOException e) {
			/* Just return. */
		}

	}

	/**
	 * Loads the sequences of a sprite into the current sprite in the bank.
	 * Always returns false.
	 */
	public final boolean loadSequences(String path) {
		ImageBank bank = this;
		// The sprite is looked up by the file name between its first character and first dot, so
		// "/cards.seq" must match a sprite id "cards".
		String spriteName = path.substring(1, path.indexOf("."));
		InputStream is = getClass().getResourceAsStream(path);
		DataInputStream dis = new DataInputStream(is);
		bank.current = bank.getSprite(spriteName);
		if (bank.current == null) return false;
		try {
			// Header: sequence count, then a short that is skipped.
			short len = dis.readShort();
			dis.readShort();
			short[][][] seq = new short[len][][];
			// This local flags shadows the bank field; it holds one flags byte per sequence.
			short[] flags = new short[len];
			// For every Sequence in the file...
			for (int i = 0; i < len; i++) {
				int seqLen = dis.readUnsignedByte();
				flags[i] = (short) dis.readUnsignedByte();
				seq[i] = new short[seqLen][3];
				// For every Sequence Element in the current Sequence...
				for (int j = 0; j < seqLen; j++) {
					// Each element is three bytes: unsigned frame index, then signed x and y
					// offsets.
					int x = dis.readUnsignedByte();
					int xDx = dis.readByte();
					int xDy = dis.readByte();
					seq[i][j][0] = (short)x;
					// Offsets are passed through a 16.16 fixed-point conversion.
					seq[i][j][1] = (short) (((((xDx < 0 ? -(-xDx << 16) : xDx << 16) ^ FIXED_ONE) & 0x8000000) != 0
						? -(int) ((long) -(xDx < 0 ? -(-xDx << 16) : xDx << 16) * FIXED_ONE >> 16)
						: (int) ((long) (xDx < 0 ? -(-xDx << 16) : xDx << 16) * FIXED_ONE >> 16)) < 0
						? -(-((((xDx < 0 ? -(-xDx << 16) : xDx << 16) ^ FIXED_ONE) & 0x8000000) != 0
						? -(int) ((long) -(xDx < 0 ? -(-xDx << 16) : xDx << 16) * FIXED_ONE >> 16)
						: (int) ((long) (xDx < 0 ? -(-xDx << 16) : xDx << 16) * FIXED_ONE >> 16)) >> 16)
						: ((((xDx < 0 ? -(-xDx << 16) : xDx << 16) ^ FIXED_ONE) & 0x8000000) != 0
						? -(int) ((long) -(xDx < 0 ? -(-xDx << 16) : xDx << 16) * FIXED_ONE >> 16)
						: (int) ((long) (xDx < 0 ? -(-xDx << 16) : xDx << 16) * FIXED_ONE >> 16)) >> 16);
					// Same conversion as for x. Both arms of the bit test give the same value
					// since -(-v) equals v, and multiplying by FIXED_ONE then shifting by 16
					// leaves v, so the stored offset equals the byte: xDy = -3 gives v = -196608
					// and -(196608 >> 16) = -3.
					seq[i][j][2] = (short) (((((xDy < 0 ? -(-xDy << 16) : xDy << 16) ^ FIXED_ONE) & 0x8000000) != 0
						? -(int) ((long) -(xDy < 0 ? -(-xDy << 16) : xDy << 16) * FIXED_ONE >> 16)
						: (int) ((long) (xDy < 0 ? -(-xDy << 16) : xDy << 16) * FIXED_ONE >> 16)) < 0
						? -(-((((xDy < 0 ? -(-xDy << 16) : xDy << 16) ^ FIXED_ONE) & 0x8000000) != 0
						? -(int) ((long) -(xDy < 0 ? -(-xDy << 16) : xDy << 16) * FIXED_ONE >> 16)
						: (int) ((long) (xDy < 0 ? -(-xDy << 16) : xDy << 16) * FIXED_ONE >> 16)) >> 16)
						: ((((xDy < 0 ? -(-xDy << 16) : xDy << 16) ^ FIXED_ONE) & 0x8000000) != 0
						? -(int) ((long) -(xDy < 0 ? -(-xDy << 16) : xDy << 16) * FIXED_ONE >> 16)
						: (int) ((long) (xDy < 0 ? -(-xDy << 16) : xDy << 16) * FIXED_ONE >> 16)) >> 16);
				}
			}

			// Elements are stored as {frame, dx, dy}.
			bank.current.setSequences(seq, flags);
			dis.close();
		} catch (IOException e) { }

		return false;
	}

	/* Returns an image already loaded by a bank under this path, or else
	 * attempts to load the image.
	 */
	public static Image findOrLoadImage(String urlOrFilePath) {
		{
			String look_for_me = urlOrFilePath;
			// Only banks with loaded false are searched, and only slots whose image is set;
			// Hashtable enumeration order decides which of several matches is returned.
			for (int i = 0; i < instances.size(); ++i) {
				ImageBank bank = (ImageBank)instances.elementAt(i);
				if (!bank.loaded) {
					for (Enumeration e = bank.sprites.elements(); e.hasMoreElements(); ) {
						Sprite spr = (Sprite)e.nextElement();
						for (int k = 0; k < spr.imageNames.size(); ++k) {
							String s = (String) spr.imageNames.elementAt(k);
							if (spr.images[k] != null) {
								// Stored names lack the leading slash, so one is prepended before
								// comparing.
								if (look_for_me.equals("/" + s)) {
									return spr.images[k];
								}
							}
						}
					}
				}
			}
		}
		// No bank holds it, so it is created from the resource; a failed read logs and returns
		// null, which callers must handle.
		try {
			System.out.println("Loading PNG " + urlOrFilePath);
			final Image img = Image.createImage(urlOrFilePath);
			return img;
		} catch (IOException e) {
			System.out.println("** Failed loading PNG " + urlOrFilePath + " **");
			return null;
		}
	}

	/**
	 * Returns the sprite registered under the given name.
	 */
	public final Sprite getSprite(String x) {
		// Null when no sprite has this name.
		return (Sprite) sprites.get(x);
	}

	public final void loadAll() {
		for (Enumeration e = sprites.elements(); e.hasMoreElements(); ) {
			Sprite spr = (Sprite) e.nextElement();
			spr.loadImages();
		}
	}

	/* Temporary pixel buffer. */

	private static int[] pixelBuffer = null;
	/**
	 * Tinted ARGB per gray level 0..255 for the current tintImage call; 0 marks an empty slot,
	 * which works because every stored value has non-zero alpha.
	 */
	private static int[] colorMap = new int[256];

	/* Distinct colors found in the pixel buffer and how often each occurs.
	 */
	private static int[] paletteKeys = new int[1000]; // maximum number of colors.
	/**
	 * Parallel arrays: paletteKeys holds 24-bit RGB values, -1 marking a free slot, and
	 * paletteCounts their pixel counts.
	 */
	private static int[] paletteCounts = new int[1000];

	/**
	 * Returns the pixels as ARGB, row-major with stride width, in the shared pixelBuffer; the
	 * array may be longer than w*h and the next call overwrites it. Key colors become transparent,
	 * gray and near-gray pixels become mixColor scaled by their brightened gray level, and other
	 * pixels keep their value.
	 */
	public static int[] tintImage(Image image, int mixColor, int lightness) {

		final int w = image.getWidth();
		final int h = image.getHeight();

		for (int i = 0; i < colorMap.length; ++i) {
			colorMap[i] = 0;
		}

		// The buffer only grows; a smaller image reuses the larger array.
		if (pixelBuffer == null || pixelBuffer.length < w * h) {
			pixelBuffer = new int[w * h];
		}

		for (int i = 0; i < paletteKeys.length; ++i) {
			paletteKeys[i] = -1;
			paletteCounts[i] = 0;
		}

		image.getRGB(pixelBuffer, 0, w, 0, 0, w, h);

		int renewed_color;
		int color;

		for (int i = 0, row_index = 0; i < h; ++i, row_index += w) {

			for (int j = 0; j < w; ++j) {

				/* First determine total prominence of colors. */

				color = pixelBuffer[row_index + j];

				/* Convert the key colors to transparent. */

				if ((color & 0x00ffffff) == 0x00aa55aa
				|| color == 0xffaa55aa
				|| color == 0xffa854a8
				|| color == 0xfff8bf24) {
					pixelBuffer[row_index + j] = 0x00000000;
					color = 0x00000000;
				}

				renewed_color = color & 0x00ffffff;
				// A known color is counted, an unseen one takes the first free slot; once all 1000
				// slots hold colors, new colors go uncounted.
				for (int k = 0; k < paletteKeys.length; ++k) {
					if (paletteKeys[k] == renewed_color) {
						paletteCounts[k]++;
						break;
					}
					if (paletteKeys[k] < 0) {
						paletteKeys[k] = renewed_color;
						paletteCounts[k]++;
						break;
					}
				}

				final int alpha = color & 0xff000000;

				// Transparent and pure black pixels keep their value.
				if (alpha == 0 || ((color & 0xFFFFFF) == 0)) {
					continue;
				}

				/* First determine if the color is grayscale. */

				boolean is_gray = false;
				// True when blue equals green and green equals red: 0xff808080 xor its shift by 8
				// has zero low 16 bits.
				if (((color ^ (color >> 8)) & 0xffff) == 0) {
					is_gray = true;
				} else {
					int max = 0, min = 255;
					for (int p = 0; p < 3; ++p) {
						final int t = (color >> (8 * p)) & 0xff;
						if (t > max) {
							max = t;
						}
						if (t < min) {
							min = t;
						}
					}
					// Near-gray also counts: channels 130, 128, 125 span 5, under the limit of 8.
					if ((max - min) < 8) {
						is_gray = true;
					}
				}

				/* Apply transformation to color value. */

				if (is_gray) {
					// Gray level is the blue channel plus lightness, capped at 255; it must stay
					// non-negative to index colorMap.
					int f = (color & 0xff) + lightness;
					if (f > 255) {
						f = 255;
					}
					int grayVal = f;

					/* Cache this new color. */

					if (colorMap[grayVal] == 0) {
						// Each mixColor channel is scaled by grayVal/256: grayVal 128 with red
						// 0xff gives (128*0xff0000 >> 8) & 0xff0000 = 0x7f0000, red 127. Alpha
						// comes from the first pixel that fills this slot.
						colorMap[grayVal] = alpha | ((grayVal * (mixColor & 0xff0000) >> 8)
							& 0xff0000) | ((grayVal * (mixColor & 0xff00) >> 8) & 0xff00)
							| (((grayVal * (mixColor & 0xff)) >> 8) & 0xff);
					}
					pixelBuffer[row_index + j] = colorMap[grayVal];
				}
			}
		}

		return pixelBuffer;
	}

	/**
	 * Reset the pixel buffer used for tinting to ensure it has a fresh
	 * state before use again.
	 */
	public static void resetPixelBuffer() {
		// The next tintImage then allocates exactly width*height, and arrays returned before are
		// no longer overwritten.
		pixelBuffer = null;
	}

	/**
	 * Parses a decimal string into 16.16 fixed point. Digits accumulate into one integer, a '-'
	 * anywhere negates it and other non-digits are ignored; each digit after '.' multiplies the
	 * divisor by 10.
	 */
	public static final int parseFixed(String value) {
		long decimalPlaces = 0;
		int decimalMultiplier = 0;
		boolean neg = false;
		int len = value.length();
		for (int i = 0; i < len; ++i) {
			char c = value.charAt(i);
			if (c == '.') {
				// A second '.' resets the divisor, so only digits after the last dot count as
				// fraction.
				decimalMultiplier = 1;
				continue;
			}
			if (c == '-') {
				neg = true;
				continue;
			}
			if (!(c >= '0' && c <= '9')) {
				continue;
			}
			decimalPlaces *= 10;
			if (decimalMultiplier > 0) {
				decimalMultiplier *= 10;
			}
			decimalPlaces += (c - '0');
		}
		if (neg) {
			decimalPlaces = -decimalPlaces;
		}

		if (decimalMultiplier > 1) {
			// Example "1.25": value 125, divisor 100, (125 << 16) / 100 = 81920, which is 1.25 *
			// 65536.
			return (int)(((long) (int) decimalPlaces << 16) / decimalMultiplier);
		}

		// A trailing dot leaves the divisor at 1 and is parsed as an integer: "-2" or "-2." gives
		// -(2 << 16) = -131072.
		if ((int)decimalPlaces < 0) {
			return (-(-(int)decimalPlaces << 16));
		}

		return ((int)decimalPlaces << 16);
	}
}
