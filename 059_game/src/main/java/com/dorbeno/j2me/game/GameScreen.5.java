/*
 * Loads camera matrices from a scene file, picks the active camera, finds the nearest ball in a
 * direction cone and draws a 28-cell vertical power bar, all in 16.16 fixed point. initFrames
 * fills cameraMatrices, the frame name tables and frameOffsets from SceneData, so it has to run
 * before setCamera reads them. setCamera builds viewMatrix and tempMatrix from the chosen group
 * and caches that group in currentAnimGroup. drawPowerBar reuses drawPanel for the frame and end
 * sprites. Every field is static and shared by these methods.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dorbeno.j2me.lib.gfx.BitmapFont;
import com.dorbeno.j2me.lib.gfx.Draw;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.SceneData;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.Viewport;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.ui.dialog.Dialog;
import com.dorbeno.j2me.lib.ui.dialog.DialogListener;
import com.dorbeno.j2me.lib.ui.screen.BaseScreen;

public class GameScreen extends BaseScreen implements DialogListener
{

   private static Image iconImage;
   private static boolean initialised = false;
   /**
    * 0x8000 is 0.5 in 16.16; drawPowerBar passes it through powerFraction to choose how many cells
    * are lit.
    */
   public static int cursorX2 = 0x8000;
   private static Image frameImage;
   private static int frameCounter = 0;
   private static BitmapFont fontBuffer;
   private static Sprite[] barImages = new Sprite[2];
   private static Sprite barSprite;
   private static boolean finished;
   private static Dialog activeScreen;
   private static String animGroups[][];
   private static String cushionGroups[][];
   private static int originY;
   private static int cameraMatrices[][][][];
   private static int viewMatrix[][];
   private static int frameMatrix[][];
   private static int tempMatrix[][];
   private static int frameIndices[];
   private static int frameWidths[][];
   private static int frameHeights[][];
   /**
    * Starts at -1 so the first setCamera call never matches the cache and always builds the
    * matrices.
    */
   private static int currentAnimGroup = -1;
   private static int frameOffsets[][];
   private static int imageIndex;
   private static int scrollOffset;
   private static int camera8Scale[];
   private static int camera4Scale[];
   private static int camera5to7Scale[];
   private static int flattenX[];
   private static int viewDirection[];
   private static int tempVec[];
   private static boolean leftSelected;
   private static boolean rightSelected;
   /**
    * Pixel height of each power-bar cell; cell i's outline starts (28 - i - 1) * cellHeight below
    * barRect.y, so cell 0 is at the bottom.
    */
   private static final int cellHeight;

   /**
    * Shared and changed in place by drawPowerBar, which rewrites its x and width on every call.
    */
   private static final Rect barRect;

   // 16.16 fixed-point multiply
   private static int iTimes(final int x, final int y)
   {
      // When the signs differ, the product is formed from a positive operand and negated, so
      // results round toward zero rather than down. Example: x = -1, y = 0x8000 gives -(0x8000 >>
      // 16) = 0, where a plain shift would give -1.
      return ((x ^ y) & 0x80000000) != 0 ? -(int) ((long) -x * y >> 16) : (int) ((long) x * y >> 16);
   }

   private void setCamera(final int groupIdx)
   {
      // Calling again with the current group does nothing, so repeated calls per frame cost
      // nothing.
      if (currentAnimGroup == groupIdx)
      {
         return;
      }
      currentAnimGroup = groupIdx;
      prepareCamera(groupIdx);
      // frameMatrix is the same array as cameraMatrices[0][groupIdx], so later writes through
      // frameMatrix[3] change the stored camera.
      frameMatrix = cameraMatrices[0][groupIdx];
      final int frameIdx = frameIndices[groupIdx];
      SceneData.setBasis(viewMatrix, frameMatrix[3], frameMatrix[0], frameMatrix[1], frameMatrix[2]);
      SceneData.setProjection(tempMatrix, frameWidths[0][frameIdx], frameHeights[0][frameIdx], frameOffsets[0][frameIdx], imageIndex);
      SceneData.multiply(viewMatrix, tempMatrix, frameMatrix[3]);
      // Group 0 takes its view direction from row 1 and keeps the current scrollOffset; every
      // other group uses row 2 and resets the scroll to 0.
      if (groupIdx == 0)
      {
         Rect.normalize(viewDirection, frameMatrix[1]);
         setScrollOffset(scrollOffset);
      }
      else
      {
         Rect.normalize(viewDirection, frameMatrix[2]);
         setScrollOffset(0);
      }
      // flattenX is the normalised row 0 of the chosen camera, whichever group is used.
      Rect.normalize(flattenX, cameraMatrices[0][groupIdx][0]);
   }

   /**
    * Returns the index of the nearest active ball within 45 degrees of dir, or line itself if none
    * qualifies. dir is read as a 16.16 vector, and d starts at the largest int so the first
    * candidate always wins.
    */
   private static int findNearestBall(final int line, final int dir[], final boolean isString1)
   {
      int x;
      int y;
      int dist2;
      int dot;
      int d = 0x7fffffff;
      int ball = line;
      for (int i = 0; i < Table.ballCount; ++i)
      {
         // Only balls whose bit is set in Table.activeBalls are tested, and the ball at index line
         // is skipped.
         if ((Table.activeBalls & 1 << i) != 0 && i != line)
         {
            tempVec[0] = Table.ballPositions[i][0] - Table.ballPositions[line][0];
            tempVec[1] = Table.ballPositions[i][1] - Table.ballPositions[line][1];
            // tempVec is normalised in place, and the value Rect.normalize returns is used as the
            // distance key.
            dist2 = Rect.normalize(tempVec, tempVec);
            x = tempVec[0];
            y = dir[0];
            dot = iTimes(x, y);
            x = tempVec[1];
            y = dir[1];
            dot += iTimes(x, y);
            // isString1 flips the test so the cone points opposite to dir.
            if (isString1)
            {
               dot = -dot;
            }
            // 46341 is cos(45 degrees) in 16.16
            if (dot >= 46341 && dist2 < d)
            {
               d = dist2;
               ball = i;
            }
         }
      }
      return ball;
   }

   private static void drawPanel(final Graphics g, final Rect r)
   {
      // Resets the clip to the full screen, which is twice the half sizes, only when
      // Sprite.clipDirty says another draw changed it.
      if (Sprite.clipDirty)
      {
         g.setClip(0, 0, Viewport.halfWidth << 1, Viewport.halfHeight << 1);
         Sprite.clipDirty = false;
      }
      Draw.setColor(g, 0x0);
      g.fillRect(r.x, r.y, r.width, r.height);
      Draw.setColor(g, 0x429E);
      // Two vertical lines inset 1 pixel from each side edge outline the panel.
      g.drawLine(r.x + 1, r.y, r.x + 1, r.y + r.height);
      g.drawLine(r.x + r.width - 2, r.y, r.x + r.width - 2, r.y + r.height);
      // The top sprite sits directly above r and the bottom one directly below it; frame 1 is
      // drawn when that side is selected, otherwise frame 0.
      barImages[0].drawFrame(g, leftSelected ? 1 : 0, r.x, r.y - barImages[0].getFrameHeight(0));
      barImages[1].drawFrame(g, rightSelected ? 1 : 0, r.x, r.y + r.height);
   }

   private void drawPowerBar(final Graphics g)
   {
      final Rect barRect = GameScreen.barRect;
      final int origin = originY;
      // The negated width is read before barRect.width is replaced with the sprite frame width, so
      // align receives the width left by the previous call.
      final int x = -barRect.width;
      barRect.x = (short) MathUtil.align(origin, x, Viewport.scaled(4));
      barRect.width = barImages[0].getFrameWidth(0);
      drawPanel(g, barRect);
      // The clip is checked again so the cells are drawn with the full-screen clip if clipDirty
      // was set during drawPanel.
      if (Sprite.clipDirty)
      {
         g.setClip(0, 0, Viewport.halfWidth << 1, Viewport.halfHeight << 1);
         Sprite.clipDirty = false;
      }
      // The fraction is scaled by 28 cells plus a small bias of 64, then truncated to whole cells.
      // Example: a fraction of 0x8000 gives 917504 + 64, and 917568 >> 16 = 14 lit cells.
      final int fixedProduct = powerFraction(cursorX2, 28) * 28 + 64;
      int litCells = fixedProduct < 0 ? -(-fixedProduct >> 16) : fixedProduct >> 16;
      // Clamped to 0..28 so an out-of-range fraction cannot light more cells than exist.
      if (litCells < 0)
      {
         litCells = 0;
      }
      else if (litCells > 28)
      {
         litCells = 28;
      }
      int color;
      for (int i = 0; i < 28; ++i)
      {
         final int cellFixed = i < 0 ? -(-i << 16) : i << 16;
         // i / 28 in 16.16 (1769472 == 28 << 16)
         final int fraction = (int) (((long) cellFixed << 16) / 1769472L);
         if (i < litCells)
         {
            // Lit cells get a colour from Draw.blendColor using the cell's position fraction, so
            // the colour changes along the bar; unlit cells use one fixed colour.
            color = Draw.blendColor(fraction, 6162447, 16712212);
         }
         else
         {
            color = 4144959;
         }
         Draw.setColor(g, 2039583);
         // Each cell is an outline, then a fill inset by 1 pixel, so a thin line stays visible
         // between cells.
         g.drawRect(barRect.x + 2, barRect.y + (28 - i - 1) * cellHeight, barRect.width - 5, cellHeight);
         Draw.setColor(g, color);
         g.fillRect(barRect.x + 3, barRect.y + (28 - i - 1) * cellHeight + 1, barRect.width - 6, cellHeight - 1);
      }
   }

   /**
    * Loads the scene file, names each frame and copies selected matrices into cameraMatrices[0],
    * rescaling some. All data used later is copied out before SceneData.unload.
    */
   private static void initFrames(final int n, final String s, final String fileName)
   {
      // 1.0 in 16.16, passed to SceneData.load as its third argument.
      final int one = MathUtil.parseFixed("1.0");
      final int loadPrecomputedBezierMapping = SceneData.load(fileName, -GameConfig.resourceKey, one);
      animGroups[0] = new String[loadPrecomputedBezierMapping];
      cushionGroups[0] = new String[loadPrecomputedBezierMapping];
      frameOffsets[0] = new int[loadPrecomputedBezierMapping];
      for (int i = 0; i < loadPrecomputedBezierMapping; ++i)
      {
         // Frame names are s followed by the index, for example "cam" gives "cam0", and the
         // cushion name adds "-cushion", giving "cam0-cushion".
         animGroups[0][i] = new StringBuffer().append(s).append(i).toString();
         cushionGroups[0][i] = new StringBuffer().append(animGroups[0][i]).append("-cushion").toString();
         frameOffsets[0][i] = SceneData.frameParams[i];
      }
      // Camera j copies the scene matrix at index frameIndices[j]; cameras without a case below
      // keep that copy unchanged.
      for (int j = 0; j < frameIndices.length; ++j)
      {
         SceneData.copyMatrix(cameraMatrices[0][j], SceneData.matrices[frameIndices[j]]);
         switch (j)
         {
         default:
            continue;
         // Rows 1, 2 and 3 are scaled per axis by camera8Scale.
         case 8:
            cameraMatrices[0][j][1][0] = iTimes(cameraMatrices[0][j][1][0], camera8Scale[0]);
            cameraMatrices[0][j][1][1] = iTimes(cameraMatrices[0][j][1][1], camera8Scale[1]);
            cameraMatrices[0][j][1][2] = iTimes(cameraMatrices[0][j][1][2], camera8Scale[2]);
            cameraMatrices[0][j][2][0] = iTimes(cameraMatrices[0][j][2][0], camera8Scale[0]);
            cameraMatrices[0][j][2][1] = iTimes(cameraMatrices[0][j][2][1], camera8Scale[1]);
            cameraMatrices[0][j][2][2] = iTimes(cameraMatrices[0][j][2][2], camera8Scale[2]);
            // row 0 is rebuilt as the cross product of rows 1 and 2
            cameraMatrices[0][j][0][0] = iTimes(cameraMatrices[0][j][1][1], cameraMatrices[0][j][2][2]) - iTimes(cameraMatrices[0][j][1][2], cameraMatrices[0][j][2][1]);
            cameraMatrices[0][j][0][1] = iTimes(cameraMatrices[0][j][1][2], cameraMatrices[0][j][2][0]) - iTimes(cameraMatrices[0][j][1][0], cameraMatrices[0][j][2][2]);
            cameraMatrices[0][j][0][2] = iTimes(cameraMatrices[0][j][1][0], cameraMatrices[0][j][2][1]) - iTimes(cameraMatrices[0][j][1][1], cameraMatrices[0][j][2][0]);
            cameraMatrices[0][j][3][0] = iTimes(cameraMatrices[0][j][3][0], camera8Scale[0]);
            cameraMatrices[0][j][3][1] = iTimes(cameraMatrices[0][j][3][1], camera8Scale[1]);
            cameraMatrices[0][j][3][2] = iTimes(cameraMatrices[0][j][3][2], camera8Scale[2]);
            break;
         // Same steps as camera 8, using camera4Scale.
         case 4:
            cameraMatrices[0][j][1][0] = iTimes(cameraMatrices[0][j][1][0], camera4Scale[0]);
            cameraMatrices[0][j][1][1] = iTimes(cameraMatrices[0][j][1][1], camera4Scale[1]);
            cameraMatrices[0][j][1][2] = iTimes(cameraMatrices[0][j][1][2], camera4Scale[2]);
            cameraMatrices[0][j][2][0] = iTimes(cameraMatrices[0][j][2][0], camera4Scale[0]);
            cameraMatrices[0][j][2][1] = iTimes(cameraMatrices[0][j][2][1], camera4Scale[1]);
            cameraMatrices[0][j][2][2] = iTimes(cameraMatrices[0][j][2][2], camera4Scale[2]);
            // row 0 is rebuilt as the cross product of rows 1 and 2
            cameraMatrices[0][j][0][0] = iTimes(cameraMatrices[0][j][1][1], cameraMatrices[0][j][2][2]) - iTimes(cameraMatrices[0][j][1][2], cameraMatrices[0][j][2][1]);
            cameraMatrices[0][j][0][1] = iTimes(cameraMatrices[0][j][1][2], cameraMatrices[0][j][2][0]) - iTimes(cameraMatrices[0][j][1][0], cameraMatrices[0][j][2][2]);
            cameraMatrices[0][j][0][2] = iTimes(cameraMatrices[0][j][1][0], cameraMatrices[0][j][2][1]) - iTimes(cameraMatrices[0][j][1][1], cameraMatrices[0][j][2][0]);
            cameraMatrices[0][j][3][0] = iTimes(cameraMatrices[0][j][3][0], camera4Scale[0]);
            cameraMatrices[0][j][3][1] = iTimes(cameraMatrices[0][j][3][1], camera4Scale[1]);
            cameraMatrices[0][j][3][2] = iTimes(cameraMatrices[0][j][3][2], camera4Scale[2]);
            break;
         case 5:
         case 6:
         case 7:
            // Cameras 5 to 7 scale all four rows per axis and keep row 0 rather than rebuilding
            // it.
            cameraMatrices[0][j][0][0] = iTimes(cameraMatrices[0][j][0][0], camera5to7Scale[0]);
            cameraMatrices[0][j][0][1] = iTimes(cameraMatrices[0][j][0][1], camera5to7Scale[1]);
            cameraMatrices[0][j][0][2] = iTimes(cameraMatrices[0][j][0][2], camera5to7Scale[2]);
            cameraMatrices[0][j][1][0] = iTimes(cameraMatrices[0][j][1][0], camera5to7Scale[0]);
            cameraMatrices[0][j][1][1] = iTimes(cameraMatrices[0][j][1][1], camera5to7Scale[1]);
            cameraMatrices[0][j][1][2] = iTimes(cameraMatrices[0][j][1][2], camera5to7Scale[2]);
            cameraMatrices[0][j][2][0] = iTimes(cameraMatrices[0][j][2][0], camera5to7Scale[0]);
            cameraMatrices[0][j][2][1] = iTimes(cameraMatrices[0][j][2][1], camera5to7Scale[1]);
            cameraMatrices[0][j][2][2] = iTimes(cameraMatrices[0][j][2][2], camera5to7Scale[2]);
            cameraMatrices[0][j][3][0] = iTimes(cameraMatrices[0][j][3][0], camera5to7Scale[0]);
            cameraMatrices[0][j][3][1] = iTimes(cameraMatrices[0][j][3][1], camera5to7Scale[1]);
            cameraMatrices[0][j][3][2] = iTimes(cameraMatrices[0][j][3][2], camera5to7Scale[2]);
            break;
         }
      }
      SceneData.unload();
   }
}
