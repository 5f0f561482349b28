/*
 * Draws the battle screen and keeps the per-object data that drawing needs. paintOverlay calls
 * paintMain, which draws the background for the current mode, then paintScene's polylines, an
 * optional range marker, then paintObjects, the trail and the frame. paintObjects projects each
 * object, hides some, sorts them by depth and picks a sprite frame from that depth.
 * updateObjectRotations and updateObjectFrame turn velocities into rotation vectors, and those
 * into frameIndex and facingIndex. setMenuTexts chooses the soft-key texts and marks them as
 * changed, and paintMenuText fades them in and clears those marks once the fade is complete.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dorbeno.j2me.lib.gfx.Camera;
import com.dorbeno.j2me.lib.gfx.FontStyle;
import com.dorbeno.j2me.lib.gfx.GraphicsUtil;
import com.dorbeno.j2me.lib.gfx.ScreenInfo;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.Button;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.Menu;
import com.dorbeno.j2me.lib.gui.layout.Screen;
import com.dorbeno.j2me.lib.gui.layout.SoftKeyScreen;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.sys.VectorMath;
import com.dorbeno.j2me.lib.util.TextTable;

public class GameScreen extends Screen implements ControlListener
{
  private static Image ballImage1;
  private static Image ballImage2;
  private static Image ballImage3;
  private static Image ballImage4;
  public static BattleState battle;
  public static boolean paused = false;
  public static boolean canReturnToMenu = false;
  public static int cueX = 0;
  public static Image backBuffer;
  public static boolean lightingDisabled = false;
  public static boolean flatShading = false;
  private static Sprite[] sprites = new Sprite[8];
  private static Sprite cachedSprite;
  private static Sprite[] animFrames = new Sprite[8];
  private static Sprite buttonSprite;
  public static Menu currentMenu;
  public static Button centerButton;
  public static boolean paused2;
  public static int tickCounter;
  public static boolean finished;
  public static int activeMask;
  public static int screenWidth;
  public static int screenHeight;
  public static FontStyle menuFont;
  private static int bottomMargin;
  private static int columnWidth;
  private static int regionHeight;
  public static int elapsed;
  public static int fadeOffset;
  private static boolean flagDirty;
  /**
   * Read by transformPoint: row 3 is the origin that points are measured from, and row 1 is
   * crossed with the view direction.
   */
  private static int[][] currentFrame;
  public static int cameraBaseY;
  public static int cameraPadY;
  public static int cameraOffsetX;
  public static int cameraOffset;
  public static int currentSheet;
  public static int[][][][] frameData;
  public static final int[] modeFlags;
  private static int[] cameraTarget;
  private static final int[][] staticObjects;
  /**
   * Eleven points along an arc, filled by initLabelPositions and drawn by paintScene only while
   * the path is visible.
   */
  private static int[][] labelPositions;
  private static int[][] cameraMatrix;
  /**
   * Per object, the projected x and y in 16.16 and a depth value that paintObjects rewrites after
   * projecting.
   */
  private static int[][] objectPositions;
  /**
   * Object indices in draw order: reset to the identity on a full redraw, then sorted by depth.
   */
  private static int[] drawOrder;
  /**
   * One bit per object index; only objects with their bit set are drawn by paintObjects.
   */
  private static int visibleMask;
  public static int[] frameIndex;
  public static int[] facingIndex;
  public static int[][] objectRotations;
  /**
   * Shared scratch vectors: these methods are not reentrant and must not run at the same time.
   */
  private static int[] tmpVector;
  private static int[] tmpMatrixRow;
  private static int[] tmpVectorB;
  public static final int[] unitVector;
  int[] basisY;
  int[] basisZ;
  int[] basisX;
  public static final int[] axisA;
  public static final int[] axisB;
  private static int[] tmpLocal;
  public static boolean needsRedraw;
  private static int[] boundsRect;
  public static String topMenuText;
  public static String bottomMenuText;
  public static int topAlign;
  public static int bottomAlign;
  public static boolean topTextChanged;
  public static boolean bottomTextChanged;
  /**
   * Fade amount in 16.16 that is passed to drawSoftKey, where 65536 means fully shown.
   */
  private static int fadeLevel;

  public final void initLabelPositions()
  {
    // Sized for j from 0 to 10 inclusive, so the arc has eleven points and ten segments.
    this.labelPositions = new int[11][3];

    int originX = 0;
    int originY = 0;

    int boundsX = GameConstants.pathScale;
    // Angular step between neighbouring points: 0x800000 divided by ten in fixed point.
    int boundsY = FixedMath.div(0x800000, 10 << 16);
    int originZ = 0;
    int offsetY = -GameConstants.pathOffsetY;

    for (int j = 0; j <= 10; j++)
    {
      int t;

      if (j >= 0)
        t = j << 16;
      else
        t = -(-j << 16);

      // Each point takes the sine of its angle shifted by 0x400000 for x, and shifted by twice
      // that for y. Both are scaled by pathScale, and y is then moved by -pathOffsetY.
      int x = FixedMath.sin(FixedMath.mul(t, boundsY) + 0x400000);
      int y = FixedMath.sin(FixedMath.mul(t, boundsY) + 0x400000 + 0x400000);

      this.labelPositions[j][0] = (originX + FixedMath.mul(x, boundsX));
      this.labelPositions[j][1] = (originY + FixedMath.mul(y, boundsX) + offsetY);
      this.labelPositions[j][2] = originZ;
    }
  }

  public final void paintScene(Graphics graphics)
  {
    drawPolyline(graphics, staticObjects, 0, staticObjects.length, getPathColor(0), getLineColor(0));

    // The static polyline is always drawn; the arc is added only when BattleState reports the path
    // as visible.
    if (BattleState.isPathVisible())
    {
      drawPolyline(graphics, labelPositions, 0, labelPositions.length, getPathColor(0), getLineColor(0));
    }

    drawDot(graphics, 0, GameConstants.markerIndex);
  }

  // Orders the indices by descending depth value (element [2])
  public static final void sortByDepth(int[] order, int[][] positions)
  {
    // Only the first objectCount entries are ordered; entries past them in order are never
    // touched.
    int count = BattleState.objectCount;
    int i = 0;
    int last = count - 1;

    while (i < last)
    {
      int end = last;
      int start = i;
      // A pass with no swap leaves i at order.length, which ends the loop. A swap pulls i back to
      // one place before the first swap of that pass, so the next pass starts there and skips the
      // prefix that is already ordered.
      i = order.length;

      for (int m2 = start; m2 < end; m2++)
      {
        if (positions[order[m2]][2] < positions[order[(m2 + 1)]][2])
        {
          int sortNum = 0;

          sortNum = order[m2];
          order[m2] = order[(m2 + 1)];
          order[(m2 + 1)] = sortNum;

          if (m2 < i)
          {
            i = m2 - 1;
            if (i < 0)
              i = 0;
          }
          else if (m2 > last)
          {
            last = m2 + 1;
          }
        }
      }
    }
  }

  public final void updateObjectRotations(int dt)
  {
    int moveAmount = 0;

    for (int i = 0; i < BattleState.objectCount; i++)
    {
      // Objects whose bit in movingMask is clear keep their current rotation.
      if ((BattleState.movingMask & 1 << i) == 0)
      {
        continue;
      }

      // Spin from the first velocity component once it leaves the dead zone
      if ((BattleState.velocities[i][0] >= 16) || (BattleState.velocities[i][0] <= -16))
      {

        int angle = 0;

        // Velocity below 16 in magnitude is ignored. Otherwise the first component is scaled by 4,
        // while the second one below is scaled by 16 through the shift.
        moveAmount = BattleState.velocities[i][0] * 4;
        angle = -FixedMath.mul(moveAmount, dt);

        // Wrap the angle into one full turn
        while (angle < 0)
        {
          // For example, an angle of -100 becomes 16777117; afterwards the angle lies between 0
          // and 16777216 inclusive.
          angle += 16777217;
        }

        while (angle > 16777216)
        {
          angle -= 16777217;
        }

        Camera.rotate(this.objectRotations[i], angle);
      }

      // Roll around the axis across the heading from the second velocity component
      if ((BattleState.velocities[i][1] >= 16) || (BattleState.velocities[i][1] <= -16))
      {

        moveAmount = BattleState.velocities[i][1] << 4;
        int angle = -FixedMath.mul(moveAmount, dt);

        while (angle < 0)
        {
          angle += 16777217;
        }

        while (angle > 16777216)
        {
          angle -= 16777217;
        }

        // The roll axis is the cross product of the normalized heading and unitVector, so it is
        // perpendicular to both.
        VectorMath.normalize(this.tmpVectorB, BattleState.headings[i]);
        VectorMath.cross(this.tmpMatrixRow, this.tmpVectorB, unitVector);

        Camera.rotateAroundAxis(this.objectRotations[i], this.tmpMatrixRow, angle);
      }
    }
  }

  public final void updateObjectFrame(int i)
  {
    // Expresses the object's rotation vector in a frame built around the line from the view origin
    // to the object; facing and side are then read from the result.
    transformPoint(this.tmpVector, BattleState.positions[i], this.objectRotations[i]);

    int heading = computeFacing(this.tmpVector);

    int elevation;
    if (!lightingDisabled)
    {
      // With lighting disabled the side is fixed at 0, so combineFacing always chooses a column of
      // 0.
      elevation = computeSideIndex(this.tmpVector);
    }
    else
    {
      elevation = 0;
    }

    this.frameIndex[i] = combineFacing(elevation, heading);
    this.facingIndex[i] = computeFlipFlags(elevation, heading);
  }

  public static final void randomizeRotations()
  {
    for (int i = 0; i < BattleState.objectCount; i++)
    {
      // Each component is a whole number from random(0, 10) in 16.16; the vector is then
      // normalized in place.
      objectRotations[i][0] = (65536 * BattleState.random(0, 10));
      objectRotations[i][1] = (65536 * BattleState.random(0, 10));
      objectRotations[i][2] = (65536 * BattleState.random(0, 10));

      VectorMath.normalize(objectRotations[i], objectRotations[i]);
    }
  }

  public final void transformPoint(int[] dst, int[] point, int[] priorMatrix)
  {
    // basisX is the normalized direction from currentFrame[3] to the point. basisZ and basisY are
    // completed by two cross products, so the three vectors are mutually perpendicular.
    VectorMath.subtract(this.basisX, point, this.currentFrame[3]);
    VectorMath.normalize(this.basisX, this.basisX);
    VectorMath.cross(this.basisZ, this.currentFrame[1], this.basisX);
    VectorMath.cross(this.basisY, this.basisX, this.basisZ);
    // dst is the sum of the three basis vectors, weighted by the three components of priorMatrix.
    dst[0] = (FixedMath.mul(priorMatrix[0], this.basisZ[0]) + FixedMath.mul(priorMatrix[1], this.basisY[0]) + FixedMath.mul(priorMatrix[2], this.basisX[0]));
    dst[1] = (FixedMath.mul(priorMatrix[0], this.basisZ[1]) + FixedMath.mul(priorMatrix[1], this.basisY[1]) + FixedMath.mul(priorMatrix[2], this.basisX[1]));
    dst[2] = (FixedMath.mul(priorMatrix[0], this.basisZ[2]) + FixedMath.mul(priorMatrix[1], this.basisY[2]) + FixedMath.mul(priorMatrix[2], this.basisX[2]));
  }

  public final int computeFacing(int[] dx)
  {
    // Only the 2D-normalized vector is used. The absolute dot products with axisA and axisB choose
    // between two ranges of buckets.
    VectorMath.normalize2D(this.tmpLocal, dx);

    int clampedA = FixedMath.abs(VectorMath.dot(this.tmpLocal, axisA));
    int clampedB = FixedMath.abs(VectorMath.dot(this.tmpLocal, axisB));

    // If |dot B| is above 46341 the result is 0 to 3, from (65536 - |a|) * 4 >> 16. For example,
    // |a| = 32768 gives 2. Otherwise the result is 4 plus |a| * 4 >> 16, clamped to 4 to 7, so |a|
    // = 32768 gives 6.
    if (clampedB > 46341)
    {
      int scaled = (65536 - clampedA) * 4;
      return FixedMath.clamp(scaled < 0 ? -(-scaled >> 16) : scaled >> 16, 0, 3);
    }

    int scaled = clampedA * 4;
    return FixedMath.clamp(4 + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16), 4, 7);
  }

  public final int computeSideIndex(int[] dx)
  {
    // Uses the z and x components as the 2D vector, rather than x and y as computeFacing does.
    this.tmpLocal[0] = dx[2];
    this.tmpLocal[1] = dx[0];

    VectorMath.normalize2D(this.tmpLocal, this.tmpLocal);

    int clampedA = FixedMath.abs(VectorMath.dot(this.tmpLocal, axisA));
    int clampedB = FixedMath.abs(VectorMath.dot(this.tmpLocal, axisB));

    // The upper range uses a factor of 3 and is clamped to 4 to 6. For example, |a| = 65536 gives
    // 4 + 3 = 7, which is clamped to 6.
    if (clampedB > 46341)
    {
      int scaled = clampedA * 3;
      return FixedMath.clamp(4 + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16), 4, 6);
    }

    int scaled = (65536 - clampedA) * 4;
    return FixedMath.clamp(scaled < 0 ? -(-scaled >> 16) : scaled >> 16, 0, 3);
  }

  public final int combineFacing(int side, int facing)
  {
    // Flat shading uses the raw facing of 0 to 7 as the frame index. Otherwise facings 4 to 7 fold
    // onto 0 to 3, and sides 4, 5, 6 map to 3, 2, 1. The index runs from 0 to 15: for example,
    // facing 6 and side 5 give 2 * 4 + 2 = 10.
    if (flatShading)
    {
      return facing;
    }

    if (facing >= 4)
    {
      facing -= 4;
    }

    if (side >= 4)
    {
      side = 8 - side - 1;
    }

    return facing * 4 + side;
  }

  public final int computeFlipFlags(int side, int facing)
  {
    if (flatShading)
    {
      return 0;
    }

    // The folded halves from combineFacing are told apart here: 6 when both facing and side are in
    // the upper half, 5 for facing alone, 3 for side alone, and 0 otherwise or under flat shading.
    if ((facing >= 4) && (side >= 4))
    {
      return 6;
    }

    if (facing >= 4)
    {
      return 5;
    }

    if (side >= 4)
    {
      return 3;
    }

    return 0;
  }

  public final void paintObjects(Graphics g)
  {
    int counter1 = 0;

    // A full redraw rebuilds visibleMask and drawOrder from scratch. Otherwise only moving objects
    // are projected again, and the others keep their previous state.
    if (needsRedraw)
    {
      visibleMask = 0;
    }

    for (int counter2 = 0; counter2 < BattleState.objectCount; counter2++)
    {
      if (needsRedraw)
      {
        drawOrder[counter2] = counter2;
      }

      if ((BattleState.presentMask & 1 << counter2) != 0)
      {
        if ((needsRedraw) || ((BattleState.movingMask & 1 << counter2) != 0))
        {
          objectPositions[counter2][2] = 16777216;
          visibleMask &= (1 << counter2 ^ 0xFFFFFFFF);
          Camera.project(objectPositions[counter2], BattleState.positions[counter2]);
          visibleMask |= 1 << counter2;
          counter1++;
          // Projected depth z becomes (131072 - (z + 65536)) divided by 131072. counter1 counts
          // the objects that were updated, and a nonzero count makes the list be sorted again.
          objectPositions[counter2][2] = FixedMath.div(131072 - (objectPositions[counter2][2] + 65536), 131072);

          if (tickCounter == 0)
          {
            objectPositions[counter2][2] = GameConstants.overviewDepth;
          }
          else
          {
            // Objects with z at or above 0 stay visible. Objects below 0 stay visible only within
            // 2359296 of the current frameData point, measured in x and y; beyond that they are
            // hidden and uncounted.
            if (BattleState.positions[counter2][2] >= 0)
            {
              continue;
            }

            int distance = FixedMath.hypot(FixedMath.abs(BattleState.positions[counter2][0] - frameData[currentSheet][tickCounter][3][0]), FixedMath.abs(BattleState.positions[counter2][1] - frameData[currentSheet][tickCounter][3][1]));

            if (distance <= 2359296)
            {
              continue;
            }

            visibleMask &= (1 << counter2 ^ 0xFFFFFFFF);
            counter1--;
          }
        }
      }
      else
      {
        // Objects that are not present get a large depth value and are hidden.
        objectPositions[counter2][2] = 16777216;
        visibleMask &= (1 << counter2 ^ 0xFFFFFFFF);
      }
    }

    if (tickCounter == 0)
    {
      // In the overview mode, the two corners of bounds are projected at groundZ. boundsRect
      // becomes their integer screen rectangle, with a margin of 2 pixels on each side, so the
      // width and height grow by 4.
      this.cameraTarget[0] = GameConstants.bounds[0][0];
      this.cameraTarget[1] = GameConstants.bounds[0][1];
      this.cameraTarget[2] = GameConstants.groundZ;

      Camera.project(this.cameraMatrix[0], this.cameraTarget);

      this.cameraTarget[0] = GameConstants.bounds[1][0];
      this.cameraTarget[1] = GameConstants.bounds[1][1];
      this.cameraTarget[2] = GameConstants.groundZ;

      Camera.project(this.cameraMatrix[1], this.cameraTarget);

      this.boundsRect[0] = ((this.cameraMatrix[0][0] < 0 ? -(-this.cameraMatrix[0][0] >> 16) : this.cameraMatrix[0][0] >> 16) - 2);
      this.boundsRect[1] = ((this.cameraMatrix[1][1] < 0 ? -(-this.cameraMatrix[1][1] >> 16) : this.cameraMatrix[1][1] >> 16) - 2);
      this.boundsRect[2] = ((this.cameraMatrix[1][0] - this.cameraMatrix[0][0] < 0 ? -(-(this.cameraMatrix[1][0] - this.cameraMatrix[0][0]) >> 16) : this.cameraMatrix[1][0] - this.cameraMatrix[0][0] >> 16) + 4);
      this.boundsRect[3] = ((this.cameraMatrix[0][1] - this.cameraMatrix[1][1] < 0 ? -(-(this.cameraMatrix[0][1] - this.cameraMatrix[1][1]) >> 16) : this.cameraMatrix[0][1] - this.cameraMatrix[1][1] >> 16) + 4);
    }
    else if ((needsRedraw) || (counter1 > 0))
    {
      // needsRedraw is cleared only here, so in the overview mode it stays set and every frame is
      // rebuilt in full.
      sortByDepth(drawOrder, objectPositions);

      needsRedraw = false;
    }

    for (int i = 0; i < BattleState.objectCount; i++)
    {
      int index = tickCounter == 0 ? i : drawOrder[i];

      if ((visibleMask & 1 << index) == 0)
      {
        continue;
      }

      int objType = BattleState.getType(index);

      int x = objectPositions[index][0] >= 0 ? objectPositions[index][0] >> 16 : -(-objectPositions[index][0] >> 16);
      int y = objectPositions[index][1] >= 0 ? objectPositions[index][1] >> 16 : -(-objectPositions[index][1] >> 16);

      // Depth is scaled to a frame count and then reversed, so a larger depth value gives an
      // earlier frame. For example, with 8 frames and a depth of 16384, the bucket is 2 and the
      // frame is 5.
      int scaledDepth = objectPositions[index][2] * animFrames[objType].frameCount;
      int depth = FixedMath.clamp(scaledDepth < 0 ? -(-scaledDepth >> 16) : scaledDepth >> 16, 0, animFrames[objType].frameCount - 1);

      int fi = animFrames[objType].frameCount - 1 - depth;

      Sprite[] frames = animFrames;

      if (tickCounter == 0)
      {
        frames = sprites;
        fi = 0;
      }

      try
      {
        short width = frames[objType].getFrameWidth(fi);
        short height = frames[objType].getFrameHeight(fi);
        // The sprite is centered on the projected point. Any exception while drawing is swallowed,
        // so the remaining objects are still drawn.
        frames[objType].drawFrame(g, fi, x - (width >> 1), y - (height >> 1));
      } catch (Exception e)
      {
      }
    }
  }

  public final void paintMain(Graphics g)
  {
    setFrame(this.tickCounter);

    if (!paused2)
    {
      updateCamera();
    }

    if (Sprite.clipDirty)
    {
      // The clip is reset to the full screen only when Sprite.clipDirty is set, and the flag is
      // then cleared.
      g.setClip(0, 0, ScreenInfo.halfWidth * 2, ScreenInfo.halfHeight * 2);

      Sprite.clipDirty = false;
    }

    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);

    if (this.tickCounter != 0)
    {
      int k3 = 0;
      // Transform 2 passed to drawRegion is TRANS_MIRROR; anchor 20 is TOP | LEFT.
      if (modeFlags[this.tickCounter] == 1)
      {
        k3 = 2;
      }

      int regionConst = 20;

      if (backBuffer != null)
      {
        try
        {
          g.drawRegion(backBuffer, 0, 0, screenWidth, regionHeight, k3, 0, 0, regionConst);
        } catch (Exception e)
        {
        }
      }
    }
    else
    {
      // The overview background moves vertically with the camera values. The images are placed at
      // the top, the bottom, the left and the right edge of a region regionHeight tall, and
      // anything below that region is filled with black.
      int k3 = -cameraPadY + cameraBaseY + cameraOffset;
      int regionConst = 20;
      int leftWidth = ballImage3.getWidth();
      int rightWidth = ballImage4.getWidth();
      int topHeight = ballImage1.getHeight();
      int bottomHeight = ballImage2.getHeight();

      if (Sprite.clipDirty)
      {
        g.setClip(0, 0, ScreenInfo.halfWidth * 2, ScreenInfo.halfHeight * 2);

        Sprite.clipDirty = false;
      }

      GraphicsUtil.setColor(g, 4555813);
      g.fillRect(0, 0, screenWidth, screenHeight);

      g.drawImage(ballImage1, leftWidth, k3, regionConst);

      g.drawImage(ballImage2, leftWidth, k3 + regionHeight - bottomHeight, regionConst);

      g.drawImage(ballImage3, 0, k3, regionConst);

      g.drawImage(ballImage4, screenWidth - rightWidth, k3, regionConst);

      if (k3 + regionHeight < screenHeight)
      {
        GraphicsUtil.setColor(g, 0);
        g.fillRect(0, k3 + regionHeight, screenWidth, screenHeight);
      }
    }

    paintScene(g);

    if ((BattleState.state == 4) && (BattleState.range > 0) && ((this.battle.phase == 6) || (this.battle.phase == 12)))
    {
      int k3 = VectorMath.distance(BattleState.target, BattleState.positions[0]);
      // The range marker is 0x00FF00 while object 0 is closer to the target than range, and
      // 0xFF0000 otherwise.
      int j2 = k3 < BattleState.range ? 65280 : 16711680;

      drawZigzag(g, BattleState.target[0], BattleState.target[1], GameConstants.groundZ, BattleState.range, j2);

      drawZigzag(g, BattleState.target[0], BattleState.target[1], GameConstants.groundZ, BattleState.range, j2);
    }

    // Objects are painted over the scene and the range marker; the trail and the frame are drawn
    // over the objects.
    paintObjects(g);

    drawTrail(g);

    drawFrame(g);
  }

  public static final void drawCenteredText(Graphics g, BitmapFont font, String text, int y)
  {
    short width = font.stringWidth(text);
    // Shift binds looser than minus, so x is (screenWidth - width) >> 1; for example, 240 and 100
    // give 70.
    font.drawString(g, text, screenWidth - width >> 1, y, menuFont);
  }

  public static final void setMenuTexts(int menuState)
  {
    String topText = null;
    String bottomText = null;

    // Any state without a case leaves both texts null. So does state 7 while canReturnToMenu is
    // set.
    switch (menuState)
    {
      case 2:
      case 3:
      case 4:
        topText = "" + TextTable.get(17) + "";

        topAlign = 5;

        if ((battle.phase <= 2) && (!BattleState.restricted))
        {
          bottomText = "" + TextTable.get(12) + "";

          bottomAlign = 4;
        }
        else
        {
          bottomText = "" + TextTable.get(10) + "";

          bottomAlign = 2;
        }

        break;
      case 6:
      case 12:
        topText = "" + TextTable.get(13) + "";

        topAlign = 0;

        break;
      case 7:
        if (canReturnToMenu)
        {
          break;
        }
        topText = "" + TextTable.get(16) + "";

        topAlign = 6;

        break;
      case 13:
      case 14:
        topText = "" + TextTable.get(103) + "";

        topAlign = 0;

        bottomText = "" + TextTable.get(100) + "";

        bottomAlign = 2;

        break;
      case 8:
        topText = "" + TextTable.get(15) + "";

        topAlign = 0;

        bottomText = "" + TextTable.get(12) + "";

        bottomAlign = 4;

        break;
      case 15:
        topText = "" + TextTable.get(13) + "";

        topAlign = 0;

        bottomText = "" + TextTable.get(12) + "";

        bottomAlign = 4;

        break;
      case 17:
        topText = "" + TextTable.get(13) + "";

        topAlign = 0;

        break;
      case 9:
      case 10:
        topText = "" + TextTable.get(17) + "";

        topAlign = 5;

        bottomText = "" + TextTable.get(12) + "";

        bottomAlign = 4;

        break;
      case -1:
        topText = "" + TextTable.get(13) + "";

        topAlign = 0;

        bottomText = "" + TextTable.get(11) + "";

        bottomAlign = 1;

        break;
      case 5:
        bottomText = "" + TextTable.get(12) + "";

        bottomAlign = 4;

        break;
    }

    // The changed flags are only ever set here; paintMenuText clears them once a fade has
    // finished.
    if ((topText != null) && (!topText.equals(topMenuText)))
    {
      topTextChanged = true;
    }

    if ((bottomText != null) && (!bottomText.equals(bottomMenuText)))
    {
      bottomTextChanged = true;
    }

    // Assigned even when null, which removes that soft key from the unpaused drawing.
    topMenuText = topText;
    bottomMenuText = bottomText;
  }

  public final void paintMenuText(Graphics g)
  {
    int y = screenHeight - bottomMargin;
    int rowHeight = columnWidth;

    // The bar takes the bottom row and moves the soft keys up by one row height.
    if ((!canReturnToMenu) && (battle.phase != 0))
    {
      GameMenu.barFrame.draw(g, 0, 0, y);

      y -= rowHeight;
    }

    if (paused2)
    {
      // While paused, both soft keys are drawn with a fade of 0, even when their text is null.
      fadeLevel = 0;

      ((SoftKeyScreen)GameMenu.current).drawSoftKey(g, 0, topMenuText, y, rowHeight, 0, topAlign);

      ((SoftKeyScreen)GameMenu.current).drawSoftKey(g, 1, bottomMenuText, y, rowHeight, 0, bottomAlign);
    }
    else
    {
      fadeLevel = 65536 - fadeOffset;

      if (battle.phaseTime > 196608)
      {
        // After phaseTime passes 196608, the fade follows the time above that point, clamped to 0
        // to 65536: for example, 229376 gives 32768. At 65536 both changed flags clear, so later
        // frames draw both texts at full level.
        fadeLevel = FixedMath.clamp(battle.phaseTime - 196608, 0, 65536);

        if (fadeLevel == 65536)
        {
          topTextChanged = false;
          bottomTextChanged = false;
        }
      }

      if (topMenuText != null)
      {
        ((SoftKeyScreen)GameMenu.current).drawSoftKey(g, 0, topMenuText, y, rowHeight, topTextChanged ? fadeLevel : 65536, topAlign);
      }

      if (bottomMenuText != null)
      {
        ((SoftKeyScreen)GameMenu.current).drawSoftKey(g, 1, bottomMenuText, y, rowHeight, bottomTextChanged ? fadeLevel : 65536, bottomAlign);
      }
    }
  }

  public final void paintOverlay(Graphics g)
  {
    // The scene is skipped only in phase 7 while BattleState.sceneVisible is false.
    if ((this.battle.phase != 7) || (BattleState.sceneVisible))
    {
      paintMain(g);
    }

    if (paused2)
    {
      if (Sprite.clipDirty)
      {
        g.setClip(0, 0, ScreenInfo.halfWidth * 2, ScreenInfo.halfHeight * 2);

        Sprite.clipDirty = false;
      }

      GraphicsUtil.setColor(g, 1919533);
      // The menu panel extends half a font height below the menu bounds, with 2-pixel lines along
      // its top and bottom edges.
      g.fillRect(currentMenu.bounds.x, currentMenu.bounds.y, currentMenu.bounds.width, currentMenu.bounds.height + SoftKeyScreen.softKeyFont.getHeight() / 2);

      GraphicsUtil.setColor(g, 5048842);
      g.fillRect(currentMenu.bounds.x, currentMenu.bounds.y, currentMenu.bounds.width, 2);

      g.fillRect(currentMenu.bounds.x, currentMenu.bounds.y + currentMenu.bounds.height + SoftKeyScreen.softKeyFont.getHeight() / 2 - 2, currentMenu.bounds.width, 2);

      GameMenu.current.paintMenuBackground(g, currentMenu);

      currentMenu.paint(g);
    }
  }

  // Rounds the product to a whole 16.16 value, then divides it back
  public static final int fixedDivide(int left, int right)
  {
    // Java int multiplication wraps on overflow, and right equal to 0 throws ArithmeticException
    // at the division.
    int product = left * right;
    // Products from 0 to 32767 are shifted negative here and then truncate to 0. For example, left
    // 100000 and right 2 give 232768, which masks to 196608 and divides to 98304.
    if (product < 32768)
    {
      product -= 32768;
    }
    else
    {
      product += 32768;
    }
    // This mask clears the low 16 bits; negative values are masked on their magnitude, so they
    // also truncate toward zero.
    int fractionMask = 65535 ^ 0xFFFFFFFF;
    if (product < 0)
    {
      product = -(-product & fractionMask);
    }
    else
    {
      product &= fractionMask;
    }
    return product / right;
  }
}
