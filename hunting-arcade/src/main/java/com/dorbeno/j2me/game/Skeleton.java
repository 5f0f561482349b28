/*
 * Plays keyframe animations on a tree of SkeletonBone objects, and draws and hit-tests them. load
 * or copyFrom fills flat per-frame tables of bone levels, sprite frames and x and y offsets. Every
 * method indexes these as bone + curOffset for the current frame and bone + nextOffset for the
 * next one. setAnimation picks an animation; each advance call then adds elapsed time, steps
 * frames through enterFrame, writes each bone's scaled offset, updates positions from the root
 * bones and recomputes the bounding box that hitTest checks first. paint draws the bones level by
 * level through the Brush made in setAtlas.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BoneAnimation;
import com.dorbeno.j2me.lib.gfx.Brush;
import com.dorbeno.j2me.lib.gfx.SkeletonBone;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;

final class Skeleton {
  /**
   * When true, advance marks each bone visible and offsets may blend toward the next frame. When
   * false, the current frame's offsets are used as they are.
   */
  public boolean fixedPoint = false;
  public static final int baseSpeed = (int)(0xf000000000L / FixedPoint.stringToFP("320.0"));
  /**
   * Scale applied to every offset by getBoneX and getBoneY, as a product shifted right 16 bits;
   * setSpeed derives it from baseSpeed.
   */
  public int speed = baseSpeed;
  public String skeletonFile = "skeleton.txt";
  public ImageSet atlas;
  public Brush brush;
  public SkeletonBone[] bones;
  public int[] rootBones;
  public BoneAnimation[] animations;
  /**
   * Flat tables indexed by bone + frame offset, holding the draw level, the sprite frame (-1 or
   * out of range means nothing is drawn) and the x and y offsets.
   */
  public byte[] boneLevels;
  public short[] boneFrames;
  public short[] xOffsets;
  public short[] yOffsets;
  public int frameCounter = 0;
  public int currentAnim = -1;
  public int frameCount;
  public int frameDuration;
  public int animFlags;
  /**
   * accumulator holds the advance time since the last frame change, and frameStep is the time one
   * frame lasts. progress is the blend fraction toward nextFrame, from 0 to 0x10000.
   */
  public int accumulator;
  public int frameStep;
  public int progress;
  /**
   * Remaining repeats; set to 0x7fff when the animation's own flags make it loop.
   */
  public short loopsLeft;
  public int currentFrame;
  public int nextFrame;
  public short curOffset;
  public short boneCount;
  public short nextOffset;
  public short nextCount;
  public int minX = 0;
  public int maxX = 0;
  public int minY = 0;
  public int maxY = 0;
  /**
   * Scratch array shared by all instances, which brush.getBounds fills with x, y, width and
   * height.
   */
  private static int[] boundsTmp = new int[4];
  public boolean flipped = false;

  /**
   * An out-of-range index leaves the current animation unchanged. frameStep is 0x10000 divided by
   * the animation's speed, so that speed must be non-zero, and the result is then multiplied by
   * 1.135 in fixed point. For example, a speed of 4 gives 0x4000 before that scaling.
   */
  public final void setAnimation(int anim, short loops) {
    if (anim < 0 || anim >= animations.length)
      return;
    currentAnim = anim;
    frameCount = animations[currentAnim].frameOffsets.length;
    frameDuration = animations[currentAnim].speed;
    animFlags = animations[currentAnim].flags;
    currentFrame = 0;
    accumulator = 0;
    progress = 0;
    frameStep = 0x10000 / frameDuration;
    int j = FixedPoint.stringToFP("1.135");
    frameStep = ((frameStep ^ j) & 0x8000000) != 0 ? -(int)((long)(-frameStep) * (long)j >> 16) : (int)(((long)frameStep * (long)j) >> 16);
    // Bit 0 of animFlags means looping, and a looping animation gets 0x7fff repeats. Otherwise
    // loops > 0 sets the bit: loops = 2 plays the frames three times, because loopsLeft drops once
    // per wrap and the animation ends when it is 0.
    if ((animFlags & 1) != 0)
      loopsLeft = 0x7fff;
    else {
      if (loops > 0)
        animFlags |= 1;
      loopsLeft = loops;
    }
    // Entering frame 0 and advancing by zero sets the offsets, bone positions and bounds at once,
    // so paint and hitTest work before any time passes.
    enterFrame(0);
    advance(0);
  }

  /**
   * Returns the index of the first animation whose name matches exactly, or -1 if none matches or
   * nothing is loaded.
   */
  public final int findAnimation(String s) {
    if (animations == null)
      return -1;
    for (int i = 0; i < animations.length; i++)
      if (animations[i].name.compareTo(s) == 0)
        return i;

    return -1;
  }

  /**
   * Fixed-point multiply of baseSpeed by i, with the product shifted right 16, so i = 0x10000
   * keeps baseSpeed unchanged.
   */
  public final void setSpeed(int i) {
    speed = ((baseSpeed ^ i) & 0x8000000) != 0 ? -(int)(((long)(-baseSpeed) * (long)i) >> 16) : (int)(((long)baseSpeed * (long)i) >> 16);
  }

  /**
   * The brush is built from the image sequence named brush in the given set; paint, hitTest and
   * computeBounds all depend on it.
   */
  public final void setAtlas(ImageSet spritebank) {
    atlas = spritebank;
    ImageSequence frameset = atlas.getImageSequence("brush");
    brush = new Brush(frameset);
  }

  /**
   * Returns the flags from advanceFrames, ORed over every frame entered: bit 0 when a non-looping
   * animation ends, bit 1 on a wrap, and frame event bytes from bit 16 up. Before setAnimation it
   * does nothing and returns 0.
   */
  public final int advance(int i) {
    if (currentAnim == -1)
      return 0;
    int j = advanceFrames(i);
    // Only the current frame's first boneCount bones are updated; the root bones are then
    // positioned from 0, 0.
    for (int k = 0; k < boneCount; k++)
      bones[k].visible = fixedPoint;

    for (int l = 0; l < boneCount; l++) {
      bones[l].offsetX = getBoneX(l, bones[l].isVisible());
      bones[l].offsetY = getBoneY(l, bones[l].isVisible());
    }

    for (int i1 = 0; i1 < rootBones.length; i1++) {
      SkeletonBone root = bones[rootBones[i1]];
      root.updatePosition(0, 0);
    }
    computeBounds();
    return j;
  }

  /**
   * Steps as many frames as the added time covers. For example, with frameStep 18000, an
   * accumulator of 5000 plus i = 15000 enters one frame and keeps 2000. Then progress = 2000 *
   * frameDuration, clamped to 0 to 0x10000.
   */
  private int advanceFrames(int i) {
    accumulator += i;
    int j = 0;
    for (; accumulator >= frameStep; j |= enterFrame(currentFrame + 1))
      accumulator -= frameStep;

    progress = accumulator * frameDuration;
    progress = progress >= 0 ? progress <= 0x10000 ? progress : 0x10000 : 0;
    return j;
  }

  /**
   * Past the last frame, a looping animation with loops left wraps to frame 0 and returns 2.
   * Otherwise the animation stays put, takes the next offsets (equal to the current ones on the
   * last frame) and returns 1 without reading events.
   */
  private int enterFrame(int i) {
    int j = 0;
    if (i >= frameCount) {
      if ((animFlags & 1) != 0 && loopsLeft > 0) {
        currentFrame = 0;
        j = 2;
        loopsLeft--;
      } else {
        curOffset = nextOffset;
        boneCount = nextCount;
        return 1;
      }
    } else
      currentFrame = i;
    // On the last frame, nextFrame points to frame 0 only when another loop will follow, so the
    // blend runs toward the wrap; otherwise the last frame is held.
    if (currentFrame + 1 >= frameCount) {
      if ((animFlags & 1) != 0 && loopsLeft > 0)
        nextFrame = 0;
      else
        nextFrame = currentFrame;
    } else
      nextFrame = currentFrame + 1;
    curOffset = animations[currentAnim].frameOffsets[currentFrame];
    boneCount = (short)animations[currentAnim].frameBoneCounts[currentFrame];
    nextOffset = animations[currentAnim].frameOffsets[nextFrame];
    nextCount = (short)animations[currentAnim].frameBoneCounts[nextFrame];
    byte byte0 = animations[currentAnim].frameEvents[currentFrame];
    // The shift sign-extends the event byte, so a negative event makes the whole result negative.
    return byte0 << 16 | j;
  }

  /**
   * Starts from a minimum of 0x10000 and a maximum of 0 and widens with each drawable bone, so
   * maxX and maxY never fall below 0. With no drawable bone, minX exceeds maxX and hitTest rejects
   * every point. An exception leaves the box partly updated.
   */
  private void computeBounds() {
    try {
      minX = 0x10000;
      maxX = 0;
      minY = 0x10000;
      maxY = 0;
      for (int i = 0; i < boneCount; i++) {
        short word0;
        if ((word0 = boneFrames[i + curOffset]) >= 0 && word0 < brush.spriteCount) {
          brush.getBounds(bones[i], word0, boundsTmp);
          if (boundsTmp[0] < minX)
            minX = boundsTmp[0];
          if (boundsTmp[0] + boundsTmp[2] > maxX)
            maxX = boundsTmp[0] + boundsTmp[2];
          if (boundsTmp[1] < minY)
            minY = boundsTmp[1];
          if (boundsTmp[1] + boundsTmp[3] > maxY)
            maxY = boundsTmp[1] + boundsTmp[3];
        }
      }
    } catch (Exception _ex) {
      return;
    }
  }

  /**
   * boneMask is a mask of bones to test, and bones past index 31 are always tested. Levels are searched
   * from the highest down, so the bone painted on top wins. Edges count as hits.
   */
  public final int hitTest(int x, int y, int boneMask) {
    // Quick reject against the box from the last advance.
    if (x < minX || x > maxX || y < minY || y > maxY)
      return -1;
    // Each level scans every bone, so the cost grows with the square of boneCount.
    for (int level = boneCount - 1; level >= 0; level--) {
      for (int bone = 0; bone < boneCount; bone++) {
        if (boneLevels[bone + curOffset] != level)
          continue;
        short frame;
        if (bone <= 31 && (boneMask & 1 << bone) == 0 || (frame = boneFrames[bone + curOffset]) < 0 || frame >= brush.spriteCount)
          continue;
        brush.getBounds(bones[bone], frame, boundsTmp);
        if (x >= boundsTmp[0] && x <= boundsTmp[0] + boundsTmp[2] && y >= boundsTmp[1] && y <= boundsTmp[1] + boundsTmp[3])
          return bone;
      }
    }

    return -1;
  }

  /**
   * Tests only the given bone, or any bone past index 31. Its bounds are split into a cols-by-rows grid, and
   * cell (col, row) is tested. For example, a width of 40 with cols = 4 gives cells 10 wide, and col = 2
   * covers x0+20 to x0+30. cols and rows must be non-zero.
   */
  public final int hitTestScaled(int x, int y, int bone, int cols, int rows, int col, int row) {
    // Unlike hitTest, there is no bounding box check first.
    for (int level = boneCount - 1; level >= 0; level--) {
      for (int index = 0; index < boneCount; index++) {
        if (boneLevels[index + curOffset] != level)
          continue;
        short frame;
        if (index <= 31 && bone != index || (frame = boneFrames[index + curOffset]) < 0 || frame >= brush.spriteCount)
          continue;
        brush.getBounds(bones[index], frame, boundsTmp);
        // Absolute sizes keep the cells positive when getBounds reports a negative width or
        // height.
        int width = boundsTmp[2] < 0 ? -boundsTmp[2] : boundsTmp[2];
        int height = boundsTmp[3] < 0 ? -boundsTmp[3] : boundsTmp[3];
        int cellWidth = width / cols;
        int cellHeight = height / rows;
        int cellX = boundsTmp[0] + (col * cellWidth) / 1;
        int cellY = boundsTmp[1] + (row * cellHeight) / 1;
        if (x >= cellX && x <= cellX + cellWidth && y >= cellY && y <= cellY + cellHeight)
          return index;
      }
    }
    return -1;
  }

  /**
   * Searches all bones, not just the current frame's, and returns the first exact name match or
   * -1.
   */
  public final int findBone(String s) {
    for (int i = 0; i < bones.length; i++)
      if (s.compareTo(bones[i].name) == 0)
        return i;
    return -1;
  }

  /**
   * Scales the bone's x offset by speed and shifts right 16, rounding toward zero. With speed
   * 0xc000, an offset of 10 gives 7 and -10 gives -7, where a plain shift would give -8. flipped
   * negates x, and blending happens only in fixedPoint mode.
   */
  public final int getBoneX(int i, boolean interpolate) {
    if (fixedPoint) {
      int j = 0;
      if (interpolate)
        j = FixedPoint.linearInterpolate(progress, xOffsets[curOffset + i], xOffsets[nextOffset + i]);
      else
        j = xOffsets[curOffset + i];
      int k = speed * j;
      if (!flipped)
        return k >= 0 ? k >> 16 : -((-k) >> 16);
      else
        return (-k) >= 0 ? (-k) >> 16 : -((-(-k)) >> 16);
    } else if (!flipped)
      return speed * xOffsets[curOffset + i] >= 0 ? speed * xOffsets[curOffset + i] >> 16 : -((-(speed * xOffsets[curOffset + i])) >> 16);
    else
      return -speed * xOffsets[curOffset + i] >= 0 ? -speed * xOffsets[curOffset + i] >> 16 : -((-(-speed * xOffsets[curOffset + i])) >> 16);
  }

  /**
   * Same as getBoneX but without mirroring, since flipping affects x only.
   */
  public final int getBoneY(int i, boolean interpolate) {
    if (fixedPoint) {
      int j = 0;
      if (interpolate)
        j = FixedPoint.linearInterpolate(progress, yOffsets[curOffset + i], yOffsets[nextOffset + i]);
      else
        j = yOffsets[curOffset + i];
      int k = speed * j;
      return k >= 0 ? k >> 16 : -((-k) >> 16);
    } else {
      return speed * yOffsets[curOffset + i] >= 0 ? speed * yOffsets[curOffset + i] >> 16 : -((-(speed * yOffsets[curOffset + i])) >> 16);
    }
  }

  /**
   * Levels are drawn from 0 upward, so bones on higher levels paint over lower ones, matching
   * hitTest's top-down search. Any exception ends this frame's drawing silently.
   */
  public final void paint(Graphics g, int i, int j, boolean flag1) {
    if (currentAnim == -1)
      return;
    try {
      for (int k = 0; k < boneCount; k++)
        for (int l = 0; l < boneCount; l++) {
          if (boneLevels[l + curOffset] != k)
            continue;
          short word0;
          if ((word0 = boneFrames[l + curOffset]) >= brush.spriteCount || word0 == -1)
            continue;
          brush.draw(g, word0, bones[l], i, j, flag1, flipped);
        }

    } catch (Exception _ex) {
      return;
    }
  }

  /**
   * Reads the name plus .bin and takes its tables, then builds the bone tree from the skeleton
   * file named inside the data and creates the brush. Any exception leaves the fields set so far
   * and returns quietly.
   */
  public final void load(String s, ImageSet spritebank) {
    try {
      SkeletonReader skeletonreader = new SkeletonReader();
      skeletonreader.load(s + ".bin");
      animations = skeletonreader.animations;
      boneLevels = skeletonreader.boneLevels;
      boneFrames = skeletonreader.boneFrames;
      xOffsets = skeletonreader.xOffsets;
      yOffsets = skeletonreader.yOffsets;
      skeletonFile = skeletonreader.skeletonFile;
      skeletonreader.buildBones(skeletonreader.skeletonFile);
      bones = skeletonreader.bones;
      rootBones = skeletonreader.rootBones;
      setAtlas(spritebank);
      return;
    } catch (Exception _ex) {
      return;
    }
  }

  /**
   * Shares another skeleton's animation tables by reference but builds a separate bone tree, so
   * the two can animate independently. atlas and brush are not set here, so setAtlas is needed
   * before painting.
   */
  public final void copyFrom(Skeleton skeleton) {
    try {
      animations = skeleton.animations;
      boneLevels = skeleton.boneLevels;
      boneFrames = skeleton.boneFrames;
      xOffsets = skeleton.xOffsets;
      yOffsets = skeleton.yOffsets;
      SkeletonReader skeletonreader = new SkeletonReader();
      skeletonFile = skeleton.skeletonFile;
      skeletonreader.buildBones(skeletonFile);
      bones = skeletonreader.bones;
      rootBones = skeletonreader.rootBones;
      frameCounter = skeleton.frameCounter;
      return;
    } catch (Exception _ex) {
      return;
    }
  }
}
