/*
 * Draws a layered scene and moves an aiming point over it: a scrolling top layer, a panned middle
 * layer, a perspective ground drawn in 4-pixel strips, scenery sprites at projected path points,
 * depth-sorted objects clipped by cover, and a sight plus a weapon sprite. buildSegments must fill
 * itemPrices and itemCounts before drawTrackTiles uses them, and sortObjectsByDepth must fill
 * drawOrder before drawObjectsInBand reads it. Each frame updatePhysics turns held keys into
 * aimPos and then calls updateCarPosition, which adds sway into aimPrev for drawVehicle to map to
 * pixels. Most positions are 16.16 fixed-point, and several static arrays are reused as scratch
 * buffers across methods.
 */
package com.dorbeno.j2me.game;
import com.dorbeno.j2me.lib.gfx.Bitmap;
import com.dorbeno.j2me.lib.gfx.GfxDevice;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.Panel;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import javax.microedition.lcdui.Graphics;

/**
 * Main game view: draws the background, the scenery, the game objects and the aiming sprites.
 */
public class GameScreen extends Panel implements ControlListener {
  public static GameLogic currentScreen;
  /**
   * One sprite per object, indexed like currentScreen.objectPositions; drawObjectsInBand reads its
   * top and bottom for cover clipping.
   */
  Actor[] sprites = null;
  /**
   * The field spans four screen widths.
   */
  public static int fieldWidth = GfxDevice.width * 4;
  public static int cameraY = GfxDevice.height + scaleY(80);
  /**
   * Indexed by difficulty; each drawBackground adds the entry to backgroundImageScroll, so
   * difficulty must be set first.
   */
  private static final int[] scrollSpeeds;
  static String deerName;
  public static final String[][] stringTable;
  public static final int[] animalThresholds;
  /**
   * Frame to draw for each scenery point, indexed [GameApp.location][path][point].
   */
  private static final int[][][] frameIndices;
  private static final int[][][] altFrameIndices;
  public static short[] shortData;
  /**
   * Scenery points per path, each an int[] passed to project; a null path has no scenery and
   * counts as on-segment in isOnSegment.
   */
  public static int[][][] cellGrid;
  public static Bitmap bitmap;
  /**
   * Entry 0 is the tiled top layer, 1 the panned layer, 2 the ground tile, and 3 to 5 the path
   * layers picked by layerSprite.
   */
  private static Sprite[] backgroundImages;
  public static Sprite arrowImage;
  public static Sprite bowImage;
  /**
   * Accumulated deltaTime, wrapped to 18 bits; drives the idle bob of the weapon sprite.
   */
  private int weaponPhase = 0;
  /**
   * Holds the last vertical offset drawVehicle applied to the weapon sprite.
   */
  private int crosshairY = 0;
  /**
   * Time fed to the two sway sines; it grows without wrapping, the sine angles being masked
   * instead.
   */
  private int recoilWaveTime = 0;
  /**
   * Current sway amplitude, eased toward recoilFactor by updateCarPosition.
   */
  private int recoil = 0;
  private int recoilFactor = 0;
  /**
   * While set, the sway target is shotSwayAmount; it clears once recoil has reached that target.
   */
  private boolean dirty = false;
  private static final int basic;
  /**
   * Lower limit of aimPos[1]; also the end of the band in which drawVehicle sinks the weapon.
   */
  private static final int bottomY;
  private static final int sinkRange;
  public static int seed;
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Starts at -1, which would index scrollSpeeds out of range, so it must be assigned before
   * drawBackground runs.
   */
  public int difficulty = -1;
  /**
   * Set whenever horizontal keys are held or the horizontal aim speed exceeds 16.
   */
  private static boolean dirty2;
  /**
   * Scratch copy of one object position, passed to project so the original array is not the one
   * handed over.
   */
  static int[] animalStates;
  public static int y;
  public static int z;
  /**
   * Output of project: screen x, screen y and depth in elements 0 to 2.
   */
  private int[] hitOrigin = new int[3];
  /**
   * Object indices in drawing order; with 15 slots, objectCount must not exceed 15.
   */
  public int[] drawOrder = new int[15];
  /**
   * Depth keys matching drawOrder, taken from project's third component.
   */
  private int[] cellFlags = new int[15];
  /**
   * Horizontal scroll of the top layer in 16.16 pixels.
   */
  private static int backgroundImageScroll;
  /**
   * Screen-row height of each ground segment, filled by buildSegments; the last entry takes the
   * rows left over.
   */
  static int[] itemCounts;
  /** Boundary values of the segments used by the ground projection. See {@link #buildSegments(int, int)}. */
  static int[] itemPrices;
  /**
   * Scratch input point for project in xAtDistance.
   */
  static int[] foodCounts;
  /**
   * Scratch input point for project in buildSegments.
   */
  static int[] foodPrices;
  /**
   * Scratch output of project shared by buildSegments and xAtDistance.
   */
  static int[] foodSlots;
  private static int[] pointVec;
  /**
   * Aim position: x in [0, 65536] as a fraction of the width, y in [0, bottomY].
   */
  private static int[] aimPos;
  private static int[] aimVel;
  /**
   * Time key 495 has been held; reset to 0 as soon as it is released.
   */
  private static int idleTimer;
  /**
   * Aim position with sway added; drawVehicle draws from this, not from aimPos.
   */
  private static int[] aimPrev;
  /**
   * Fraction of the panned layer's extra width to shift left by; mirrors aimPos[0] except when
   * seed is 1.
   */
  private static int gridOrigin;
  private static int panVolume;
  private static final int fineAimDelay;
  private static final int fineAimMaxSpeed;
  static int extraState;

  /** Gapped insertion sort of keys; ties are broken by tieKeys, and indices is permuted alongside. */
  private static void gapInsertionSort(int[] keys, int[] tieKeys, int gap, int start, boolean ascending, int[] indices) {
    // Visits every gap-th element after start, sorting that interleaved sub-sequence only.
    for (int i = start + gap; i < keys.length; i += gap) {
      // Walks the new element back one gap at a time until it is in order.
      for (int j = i; j >= gap; j -= gap) {
        int prev = j - gap;
        // Stops when the pair is already in order: ascending needs keys[j] >= keys[prev], and on
        // equal keys a tieKeys array must be ordered too, so equal pairs never swap and the sort
        // is stable. Example, ascending, gap 1, keys {3, 1}: 1 >= 3 fails, so they swap to {1, 3}.
        if ((ascending || keys[j] <= keys[prev]) && (!ascending || keys[j] >= keys[prev])
            && (ascending || tieKeys == null || keys[j] != keys[prev] || tieKeys[j] <= tieKeys[prev])
            && (!ascending || tieKeys == null || keys[j] != keys[prev] || tieKeys[j] >= tieKeys[prev])) {
          break;
        }
        int tmp = keys[j];
        keys[j] = keys[prev];
        keys[prev] = tmp;
        // The same swap is mirrored into indices and tieKeys, keeping each position's three values
        // together.
        if (indices != null) {
          int swap = indices[j];
          indices[j] = indices[prev];
          indices[prev] = swap;
        }
        if (tieKeys != null) {
          int swap = tieKeys[j];
          tieKeys[j] = tieKeys[prev];
          tieKeys[prev] = swap;
        }
      }
    }
  }

  /** Orders the objects by their projected depth for drawing. */
  public final void sortObjectsByDepth() {
    for (int i = 0; i < currentScreen.objectCount; i++) {
      // Projects each object position; the third output component becomes the sort key.
      project(hitOrigin, currentScreen.objectPositions[i]);
      cellFlags[i] = hitOrigin[2];
      // Starts drawOrder as the identity so sort can permute it along with the keys.
      drawOrder[i] = i;
    }
    sort(cellFlags, null, true, drawOrder);
  }

  /** Draws the visible objects that lie in the given depth band, partly covered ones clipped. */
  public final void drawObjectsInBand(Graphics g, int band) {
    for (int i = 0; i < currentScreen.objectCount; i++) {
      int index = drawOrder[i];
      // Skips hidden objects and those whose selectionBand differs, so calling once per band draws
      // each object once.
      if (!currentScreen.isHidden(index) && selectionBand(currentScreen.objectPositions[index]) == band) {
        animalStates[0] = currentScreen.objectPositions[index][0];
        animalStates[1] = currentScreen.objectPositions[index][1];
        animalStates[2] = currentScreen.objectPositions[index][2];
        project(hitOrigin, animalStates);
        int drawX = hitOrigin[0];
        int drawY = hitOrigin[1];
        int cover;
        // cover is a 16.16 fraction of the sprite height to hide.
        if ((cover = currentScreen.coverAmounts[index]) > 0) {
          int clipTop = drawY + sprites[index].top;
          int visibleHeight = sprites[index].bottom - sprites[index].top;
          // hidden = cover * visibleHeight >> 16; for cover 32768 and height 40 this is 20 rows.
          int hidden = ((cover ^ visibleHeight) & 0x8000000) != 0 ? -(int) ((long) -cover * visibleHeight >> 16)
              : (int) ((long) cover * visibleHeight >> 16);
          // The sprite moves down by half the hidden rows and the clip starts at its shifted top,
          // so the bottom hidden rows are cut; with 20 hidden it sinks 10 pixels and shows 20
          // rows.
          drawY += hidden >> 1;
          g.setClip(0, clipTop + (hidden >> 1), GfxDevice.width, visibleHeight - hidden);
        }
        sprites[index].draw(g, drawX, drawY, false);
        if (cover > 0) {
          // Restores the full-screen clip so later drawing is not cut.
          g.setClip(0, 0, GfxDevice.width, GfxDevice.height);
        }
      }
    }
  }

  /**
   * Draws the three lower layers; the panned and ground layers share the vertical offset j so they
   * move together.
   */
  public void drawBackground(Graphics g) {
    backgroundImageScroll += scrollSpeeds[difficulty];
    // Wraps the scroll once it passes (2 * width - 1) pixels in 16.16, the period of the
    // half-pixel tiling below.
    if (backgroundImageScroll > ((backgroundImages[0].width(0) << 1) - 1 < 0 ? -(-((backgroundImages[0].width(0) << 1) - 1) << 16) : (backgroundImages[0].width(0) << 1) - 1 << 16)) {
      backgroundImageScroll = 0;
    }
    // Whole-pixel start of the tiling, in half-pixels, at or left of zero.
    int i = -backgroundImageScroll < 0 ? -(-(-backgroundImageScroll) >> 16) : -backgroundImageScroll >> 16;
    int progress = 65536 - transitionProgress();
    // j is FixedMath.lerp of progress between 0 and cameraY - screenHeight in 16.16, cut to whole
    // pixels.
    int j = FixedMath.lerp(progress, 0,
        cameraY - screenHeight < 0 ? -(-(cameraY - screenHeight) << 16) : cameraY - screenHeight << 16) < 0
        ? -(-FixedMath.lerp(progress, 0, cameraY - screenHeight < 0 ? -(-(cameraY - screenHeight) << 16) : cameraY - screenHeight << 16) >> 16)
        : FixedMath.lerp(progress, 0, cameraY - screenHeight < 0 ? -(-(cameraY - screenHeight) << 16) : cameraY - screenHeight << 16) >> 16;
    short l = backgroundImages[2].height(0);
    // i counts half-pixels and tiles step 2 * width - 1 of them, so with a 100-pixel tile the step
    // is 199 half-pixels and drawn x runs from about -99 up to the screen width.
    for (; i < GfxDevice.width << 1; i += (backgroundImages[0].width(0) << 1) - 1) {
      backgroundImages[0].draw(g, 0, i / 2, 0);
    }
    // Shifts the panned layer left by gridOrigin times its excess over the screen width, so
    // gridOrigin 0 shows its left edge.
    int start = -FixedMath.lerp(gridOrigin, 0,
        backgroundImages[1].width(0) - GfxDevice.width < 0 ? -(-(backgroundImages[1].width(0) - GfxDevice.width) << 16)
        : backgroundImages[1].width(0) - GfxDevice.width << 16);
    for (int tileX = start < 0 ? -(-start >> 16) : start >> 16; tileX < backgroundImages[1].width(0); tileX += backgroundImages[1].width(0)) {
      // Stands the panned layer on top of the ground band, whose height is l.
      backgroundImages[1].draw(g, 0, tileX, screenHeight - (l + backgroundImages[1].height(0)) + j);
    }
    // The ground band starts l pixels above the bottom, moved by the same j.
    drawTrackTiles(g, backgroundImages[2], screenHeight - l + j);
  }

  /**
   * Fills itemPrices with six depths (150, the three animalThresholds in reverse, then 10 twice,
   * all 16.16) and itemCounts with the screen rows between consecutive depths after projection.
   * Each depth is projected at x = 0 and its screen y minus the previous one gives the segment
   * height; the local y counts the rows of totalHeight still unused and shadows the static field
   * y.
   */
  private void buildSegments(int startY, int totalHeight) {
    int x = startY;
    itemPrices[0] = 150 << 16;
    itemPrices[1] = animalThresholds[2];
    itemPrices[2] = animalThresholds[1];
    itemPrices[3] = animalThresholds[0];
    itemPrices[4] = 10 << 16;
    itemPrices[5] = 10 << 16;
    int y = totalHeight;
    for (int i = 1; i < itemPrices.length; i++) {
      // Only the depth component varies, so the difference in output y is the segment's row count.
      foodPrices[0] = 0;
      foodPrices[1] = itemPrices[i];
      foodPrices[2] = 0;
      project(foodSlots, foodPrices);
      itemCounts[i - 1] = foodSlots[1] - x;
      y -= itemCounts[i - 1];
      x = foodSlots[1];
    }
    // Replaces the last height, which the two equal depths of 10 make zero, with the rows that
    // remain.
    itemCounts[4] = y;
  }

  /** Screen x of the ground's left edge at the given distance into a segment, interpolating itemPrices[i] to itemPrices[i+1]. */
  private int xAtDistance(int segment, int distance) {
    // distance / itemCounts[segment] in 16.16; for distance 8 of 32 rows this is 16384, a quarter,
    // which then picks a depth between the segment's two boundaries.
    int t = FixedMath.lerp((int) (((long) (distance < 0 ? -(-distance << 16) : distance << 16) << 16)
        / (itemCounts[segment] < 0 ? -(-itemCounts[segment] << 16) : itemCounts[segment] << 16)), itemPrices[segment], itemPrices[segment + 1]);
    // Half the ground width at that depth, negated below so the projected point is the left edge.
    int tHalf = perspectiveWidth(t) >> 1;
    foodCounts[0] = -tHalf;
    foodCounts[1] = t;
    foodCounts[2] = 0;
    project(foodSlots, foodCounts);
    return foodSlots[0];
  }

  /** Draws the ground tiles in strips of 4 pixels, each strip shifted by the perspective. */
  public final void drawTrackTiles(Graphics g, Sprite tileImage, int topY) {
    int y = topY;
    for (int i = 0; i < itemCounts.length; i++) {
      // One pass per 4 rows, so a segment whose height is not a multiple of 4 gets its last strip
      // rounded up.
      for (int j = 0; j < itemCounts[i]; j += 4) {
        int k = xAtDistance(i, j);
        // Only this 4-row strip is writable, so each strip shows a slice of the tile shifted by
        // its own edge x.
        g.setClip(0, y, GfxDevice.width, 4);
        for (; k < screenWidth; k += tileImage.width(0)) {
          // Skips tiles that lie wholly left of the screen.
          if (k > -tileImage.width(0)) {
            // The tile is always drawn at topY; the clip selects which of its rows appear.
            tileImage.draw(g, 0, k, topY);
          }
        }
        y += 4;
      }
    }
    // Restores the full clip for later drawing.
    g.setClip(0, 0, GfxDevice.width, GfxDevice.height);
  }

  /** Returns the image of the layer for index i. */
  private Sprite layerSprite(int i) {
    // Paths 0 to 2 map to images 5, 4 and 3; any other path yields null.
    switch (i) {
    case 0: return backgroundImages[5];
    case 1: return backgroundImages[4];
    case 2: return backgroundImages[3];
    default: return null;
    }
  }

  /** On difficulty 0 some layer frames are skipped. */
  private boolean isSkippedFrame(int i, int p) {
    // Only path 2 frame 0 and path 1 frames 0 and 3 are skipped, and drawPathSprites asks only
    // when seed is 2.
    if (difficulty != 0) return false;
    else if ((i == 2) && (p == 0)) return true;
    else if ((i == 1) && (p == 0 || p == 3)) return true;
    else return false;
  }

  /** Draws the scenery sprites placed along the given path. */
  private void drawPathSprites(Graphics g, int path) {
    try {
      // A path without points draws nothing.
      if (cellGrid[path] == null) return;
      for (int k = 0; k < cellGrid[path].length; k++) {
        int[] point = cellGrid[path][k];
        project(pointVec, point);
        int p = frameIndices[GameApp.location][path][k];
        Sprite image = layerSprite(path);
        if (seed != 2 || !isSkippedFrame(path, p)) {
          short w = image.width(p);
          short h = image.height(p);
          // A frame whose width or height reads -1 is not drawn.
          if (w != -1 && h != -1) {
            // Anchors the sprite bottom-centre at the projected point, 4 pixels lower.
            image.draw(g, p, pointVec[0] - (w >> 1), pointVec[1] - h + 4);
          }
        }
      }
    } catch (Exception err) {
      // incomplete scenery data is not drawn
    }
  }

  /** Checks whether the point lies between two points of the path, at least the margin away from both. */
  public final boolean isOnSegment(int path, int[] point, int j) {
    // A path without points places no limit.
    if (cellGrid[path] == null) return true;
    for (int i = 0; i < cellGrid[path].length - 1; i++) {
      // Tests only pairs whose world x values bracket the point, so a path whose points are not in
      // increasing x rarely matches.
      if (point[0] > cellGrid[path][i][0] && point[0] < cellGrid[path][i + 1][0]) {
        project(pointVec, cellGrid[path][i]);
        int up = pointVec[0];
        project(pointVec, cellGrid[path][i + 1]);
        int down = pointVec[0];
        project(pointVec, point);
        int k = pointVec[0];
        int upMargin = scaleX(20);
        int downMargin = scaleX(20);
        // The projected x must stay scaleX(20) + j inside both ends; with ends at 50 and 150,
        // margin 20 and j = 5, it must lie in [75, 125].
        if (k >= up + upMargin + j && k <= down - (downMargin + j)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Aim physics: accelerates the aim from the keys, damps it when released,
    * and clamps it to [0,1] horizontally and [0,bottomY] vertically. */
  public final void updatePhysics() {
    // aimSpeeds in 16.16 scaled by 39321/65536, about 0.6.
    int scaledSpeed = ((0x9999
        ^ (GameLogic.aimSpeeds[GameApp.weaponType] < 0 ? -(-GameLogic.aimSpeeds[GameApp.weaponType] << 16) : GameLogic.aimSpeeds[GameApp.weaponType] << 16)) & 0x8000000) != 0
        ? -(int) (-39321L * (GameLogic.aimSpeeds[GameApp.weaponType] < 0 ? -(-GameLogic.aimSpeeds[GameApp.weaponType] << 16) : GameLogic.aimSpeeds[GameApp.weaponType] << 16) >> 16)
        : (int) (39321L * (GameLogic.aimSpeeds[GameApp.weaponType] < 0 ? -(-GameLogic.aimSpeeds[GameApp.weaponType] << 16) : GameLogic.aimSpeeds[GameApp.weaponType] << 16) >> 16);
    // Dividing by 6553600, which is 100 in 16.16, leaves a hundredth; aimSpeeds 10 gives 393210
    // and then a maxSpeed of 3932.
    int maxSpeed = (int) (((long) scaledSpeed << 16) / 6553600L);
    // aimAccelerations in 16.16 scaled by 137625/65536, about 2.1, then also divided by 100.
    int scaledAccel = ((0x21999
        ^ (GameLogic.aimAccelerations[GameApp.weaponType] < 0 ? -(-GameLogic.aimAccelerations[GameApp.weaponType] << 16) : GameLogic.aimAccelerations[GameApp.weaponType] << 16)) & 0x8000000) != 0
        ? -(int) (-137625L * (GameLogic.aimAccelerations[GameApp.weaponType] < 0 ? -(-GameLogic.aimAccelerations[GameApp.weaponType] << 16) : GameLogic.aimAccelerations[GameApp.weaponType] << 16) >> 16)
        : (int) (137625L * (GameLogic.aimAccelerations[GameApp.weaponType] < 0 ? -(-GameLogic.aimAccelerations[GameApp.weaponType] << 16) : GameLogic.aimAccelerations[GameApp.weaponType] << 16) >> 16);
    int accelRate = (int) (((long) scaledAccel << 16) / 6553600L);
    int accel = ((accelRate ^ Application.deltaTime) & 0x8000000) != 0 ? -(int) ((long) -accelRate * Application.deltaTime >> 16)
        : (int) ((long) accelRate * Application.deltaTime >> 16);
    // Braking is four times the acceleration step.
    int friction = accel << 2;
    if (Panel.isKeyDown(495)) {
      idleTimer += Application.deltaTime;
    } else {
      idleTimer = 0;
    }
    // fine aiming right after a key is pressed while the aim is nearly still
    if (Panel.isKeyDown(495) && idleTimer < fineAimDelay && (aimVel[0] < 0 ? -aimVel[0] : aimVel[0]) < fineAimMaxSpeed
        && (aimVel[1] < 0 ? -aimVel[1] : aimVel[1]) < fineAimMaxSpeed) {
      accel >>= 3;
    }
    // Key 162 pushes x velocity down and 324 up, each capped at maxSpeed in size; 97 and 392 do
    // the same for y.
    if (Panel.isKeyDown(162)) {
      aimVel[0] = -maxSpeed > aimVel[0] - accel ? -maxSpeed : aimVel[0] - accel;
    } else if (Panel.isKeyDown(324)) {
      aimVel[0] = maxSpeed < aimVel[0] + accel ? maxSpeed : aimVel[0] + accel;
    }
    if (Panel.isKeyDown(97)) {
      aimVel[1] = -maxSpeed > aimVel[1] - accel ? -maxSpeed : aimVel[1] - accel;
    } else if (Panel.isKeyDown(392)) {
      aimVel[1] = maxSpeed < aimVel[1] + accel ? maxSpeed : aimVel[1] + accel;
    }
    // Integrates position by velocity * deltaTime >> 16; at maxSpeed 3932, crossing the full width
    // takes about 17 * 65536 of accumulated deltaTime.
    aimPos[0] = aimPos[0] + (((aimVel[0] ^ Application.deltaTime) & 0x8000000) != 0 ? -(int) ((long) -aimVel[0] * Application.deltaTime >> 16)
        : (int) ((long) aimVel[0] * Application.deltaTime >> 16));
    aimPos[1] = aimPos[1] + (((aimVel[1] ^ Application.deltaTime) & 0x8000000) != 0 ? -(int) ((long) -aimVel[1] * Application.deltaTime >> 16)
        : (int) ((long) aimVel[1] * Application.deltaTime >> 16));
    // Clamping happens after integration, so velocity can still point past an edge until the
    // checks below.
    aimPos[0] = aimPos[0] < 0 ? 0 : aimPos[0] > 65536 ? 65536 : aimPos[0];
    aimPos[1] = aimPos[1] < 0 ? 0 : aimPos[1] > bottomY ? bottomY : aimPos[1];
    // Friction applies only while key 495 is up, bringing each speed to 0 without crossing it.
    if (!Panel.isKeyDown(495)) {
      if (aimVel[0] > 0) {
        aimVel[0] = 0 > aimVel[0] - friction ? 0 : aimVel[0] - friction;
      } else if (aimVel[0] < 0) {
        aimVel[0] = 0 < aimVel[0] + friction ? 0 : aimVel[0] + friction;
      }
      if (aimVel[1] > 0) {
        aimVel[1] = 0 > aimVel[1] - friction ? 0 : aimVel[1] - friction;
      } else if (aimVel[1] < 0) {
        aimVel[1] = 0 < aimVel[1] + friction ? 0 : aimVel[1] + friction;
      }
    }
    // Zeroes velocity pushing into an edge so it does not keep building against the clamp.
    if (aimPos[0] <= 0 && aimVel[0] < 0) {
      aimVel[0] = 0;
    } else if (aimPos[0] >= 65536 && aimVel[0] > 0) {
      aimVel[0] = 0;
    }
    if (aimPos[1] == 0 && aimVel[1] < 0) {
      aimVel[1] = 0;
    } else if (aimPos[1] >= bottomY && aimVel[1] > 0) {
      aimVel[1] = 0;
    }
    // seed 1 pins the pan at the middle of the layer.
    if (seed == 1) {
      gridOrigin = 32768;
    } else {
      gridOrigin = aimPos[0];
    }
    panVolume = aimPos[1];
    weaponPhase += Application.deltaTime;
    // Wraps the bob phase into [0, 0x3ffff].
    weaponPhase &= 0x3ffff;
    // Sway must follow integration, since it reads the clamped aimPos.
    updateCarPosition();
    if (Panel.isKeyDown(162) || Panel.isKeyDown(324)
        || (aimVel[0] < 0 ? -aimVel[0] : aimVel[0]) > 16) {
      dirty2 = true;
    }
  }

  /** Adds the sway to the aim position, easing the sway amplitude towards its target. */
  private void updateCarPosition() {
    int tx = aimPos[0];
    int ty = aimPos[1];
    // Bow sprite width and height as 16.16 fractions of the screen, so sway scales with the
    // sprite's size.
    int k = (bowImage.width(0) < 0 ? -(-bowImage.width(0) << 16) : bowImage.width(0) << 16) / screenWidth;
    int l = (bowImage.height(0) < 0 ? -(-bowImage.height(0) << 16) : bowImage.height(0) << 16) / screenHeight;
    int i1 = ((k ^ recoil) & 0x8000000) != 0 ? -(int) ((long) -k * recoil >> 16) : (int) ((long) k * recoil >> 16);
    int j1 = ((l ^ recoil) & 0x8000000) != 0 ? -(int) ((long) -l * recoil >> 16) : (int) ((long) l * recoil >> 16);
    recoilFactor = dirty ? currentScreen.shotSwayAmount(GameApp.weaponType) : currentScreen.swayAmount(GameApp.weaponType);
    // 2.0 in 16.16: recoil moves 2 * deltaTime >> 16 per frame toward the target and is clamped so
    // it never overshoots.
    int step = 131072;
    if (recoil < recoilFactor) {
      recoil += ((step ^ Application.deltaTime) & 0x8000000) != 0 ? -(int) ((long) -step * Application.deltaTime >> 16)
          : (int) ((long) step * Application.deltaTime >> 16);
      if (recoil > recoilFactor) {
        recoil = recoilFactor;
      }
    } else if (recoil > recoilFactor) {
      recoil -= ((step ^ Application.deltaTime) & 0x8000000) != 0 ? -(int) ((long) -step * Application.deltaTime >> 16)
          : (int) ((long) step * Application.deltaTime >> 16);
      if (recoil < recoilFactor) {
        recoil = recoilFactor;
      }
    }
    // The shot sway ends only after the amplitude has fully reached the shot target.
    if (dirty && recoil == recoilFactor) {
      dirty = false;
    }
    // Different rates for x and y keep the sway from tracing a straight line; low detail sets both
    // to 0, freezing the sines into a fixed offset.
    int i = 126;
    int j = 109;
    if (GfxDevice.lowDetail) {
      j = 0;
      i = 0;
    }
    int sinX = FixedMath.sin(recoilWaveTime * i & 0xffffff);
    int swayX = ((i1 ^ sinX) & 0x8000000) != 0 ? -(int) ((long) -i1 * sinX >> 16) : (int) ((long) i1 * sinX >> 16);
    // The added 4194304 is a quarter of the 0xffffff angle range, turning the sine into a cosine.
    int cosY = FixedMath.sin((recoilWaveTime * j & 0xffffff) + 4194304);
    int swayY = ((j1 ^ cosY) & 0x8000000) != 0 ? -(int) ((long) -j1 * cosY >> 16) : (int) ((long) j1 * cosY >> 16);
    recoilWaveTime += Application.deltaTime;
    aimPrev[0] = tx + swayX;
    aimPrev[1] = ty + swayY;
  }

  /** Draws the sight at the aim position and the bow at the bottom of the view. */
  private void drawVehicle(Graphics g) {
    // Converts the 16.16 aim fraction into 16.16 pixels; aimPrev[0] 32768 on a 240-pixel screen
    // gives 120 pixels.
    int tx = ((aimPrev[0] ^ (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16)) & 0x8000000) != 0
        ? -(int) ((long) -aimPrev[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16)
        : (int) ((long) aimPrev[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16);
    int ty = ((aimPrev[1] ^ (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16)) & 0x8000000) != 0
        ? -(int) ((long) -aimPrev[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16)
        : (int) ((long) aimPrev[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16);
    int frame = 0;
    boolean basicphase = true;
    // Centres the bow sprite on the aim point.
    bowImage.draw(g, 0, (tx < 0 ? -(-tx >> 16) : tx >> 16) - (bowImage.width(0) >> 1),
        (ty < 0 ? -(-ty >> 16) : ty >> 16) - (bowImage.height(0) >> 1));
    int upMove = 0;
    int sideMove = 0;
    if (!currentScreen.isBowRelaxed()) {
      int j = currentScreen.drawProgress();
      // A single-frame arrow shows drawing by moving 4 or 8 pixels down and the same left;
      // otherwise frame 1 or 2 is chosen, and a drawProgress of 65536 or more keeps frame 0.
      if (arrowImage.frameCount == 1) {
        frame = 0;
        if (j < 32768) {
          upMove = 4;
        } else if (j < 65536) {
          upMove = 8;
        }
        sideMove = -upMove;
      } else if (j < 32768) {
        frame = 1;
      } else if (j < 65536) {
        frame = 2;
      }
      // Clamps the frame to those the image has.
      if (arrowImage.frameCount <= frame) {
        frame = arrowImage.frameCount - 1;
      }
      basicphase = false;
    }
    short w = arrowImage.height(frame);
    if (currentScreen.isRecoiling()) {
      // While recoiling, the offset swings by up to the arrow height, following a sine of
      // recoilPhase.
      int sc = FixedMath.sin(currentScreen.recoilPhase() << 7);
      upMove = ((sc ^ w) & 0x8000000) != 0 ? -(int) ((long) -sc * w >> 16) : (int) ((long) sc * w >> 16);
      basicphase = false;
    }
    if (basicphase) {
      // idle bobbing
      upMove = ((3 ^ 65536 + FixedMath.sin(weaponPhase << 6)) & 0x8000000) != 0
          ? -(int) (-3L * (65536 + FixedMath.sin(weaponPhase << 6)) >> 16)
          : (int) (3L * (65536 + FixedMath.sin(weaponPhase << 6)) >> 16);
    }
    if (aimPos[1] > basic) {
      // lower the bow as the aim approaches the bottom
      int range = bottomY - basic;
      // t is the 16.16 fraction of the way from basic to bottomY.
      int t = (int) (((long) (aimPos[1] - basic) << 16) / range);
      // Half a sine period shifted back a quarter gives an ease from 0 at t = 0 to 65536 at t =
      // 65536.
      int amt = FixedMath.sin((t << 7) - 4194304 & 0xffffff) + 65536 >> 1;
      upMove += sinkRange * amt < 0 ? -(-(sinkRange * amt) >> 16) : sinkRange * amt >> 16;
    }
    crosshairY = upMove;
    // The arrow's right edge sits at the aim x.
    int arrowX = (tx < 0 ? -(-tx >> 16) : tx >> 16) - arrowImage.width(0);
    // Aligns the arrow's bottom with the screen bottom, pushed down by upMove.
    arrowImage.draw(g, frame, arrowX + sideMove, screenHeight + upMove - w);
  }
}
