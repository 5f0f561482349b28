package com.dorbeno.j2me.game;
import com.dorbeno.j2me.lib.gfx.ColorUtil;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.Viewport;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.ui.event.ScreenListener;
import com.dorbeno.j2me.lib.ui.screen.Screen;

import javax.microedition.lcdui.Graphics;

// All coordinates and factors below are 16.16 fixed point values.
public class GameScreen
  extends Screen
  implements ScreenListener {

  public static FishSwarm gameState;
  private static Sprite barSprite;
  private static Sprite buttonSprite;
  private static Sprite bubbleImage;
  private static Sprite headerSprite;
  private static int frameCounter2;
  private static int cameraX2;
  private static int minAngle;
  private static int maxAngle;
  private static int groundY;
  public static GameAssets layers;

  private int animState = -1;

  private static int[] angleIndices;
  private boolean dragging;
  private static int aimX;
  private int aimY;
  private int lastTipX;
  private int lastTipY;
  private static int[] angleOffsets;
  public static int[] anchor;
  private static int elapsed;
  public int lineTension;
  static int[] cameraCenter;
  private static int[] velocity;
  private boolean needsInit;
  private static int maxEntities;
  private static int defaultScale;
  private static int[] entityX;
  private static int[] entityY;
  private static int[] entityZ;
  private int[] collisionFlags;
  private static int hueOffsetA;
  private static int hueOffsetB;
  private static int colorBaseA;
  private static int colorBaseB;
  private int[] hitboxX;
  private int[] hitboxY;
  private int[][] hitboxTable;
  private int[] damageTable;
  private static int[] anchorPoint;

  public void drawFloatAndLine(Graphics paramGraphics)
  {
    // Restore the full-screen clip before drawing the line.
    if (Sprite.clipDirty) {
      paramGraphics.setClip(0, 0, Viewport.halfWidth << 1, Viewport.halfHeight << 1);
      Sprite.clipDirty = false;
    }
    if ((gameState.state == 0) || (gameState.state == 1) || (gameState.state == 2) || (gameState.state == 10) || (gameState.state == 11))
    {
      return;
    }
    projectPoint(collisionFlags, cameraCenter);
    // In states 7 and 8, the float is lowered by lineTension, the same offset updateTailSegments
    // adds to the rod tip.
    if ((gameState.state == 8) || (gameState.state == 7)) {
      collisionFlags[1] += lineTension;
    }
    int i = Application.frameTime;

    int k = collisionFlags[0];
    int l = collisionFlags[1];

    // While moving, only a straight line from the rod tip to the float is drawn. The nodes are not
    // stepped and keep their last positions.
    if (gameState.isMoving()) {
      paramGraphics.setColor(9613474);
      paramGraphics.drawLine(lastTipX, lastTipY, k, l);
      return;
    }

    // gravity applied to the line segments this frame
    int gravity = ((0xa0000 ^ i) & 0x8000000) != 0 ? -(int) (-655360L * i >> 16) : (int) (655360L * i >> 16);

    if (needsInit)
    {
      needsInit = false;
      l = 50;
      // The first layout puts nodes at y = 50, 40, 31, 23, ..., with each gap one smaller than the
      // last. From about the eleventh node on, y stops decreasing and climbs again.
      int k1 = -10;
      for (int j = 0; j < maxEntities; j++)
      {
        // This turns an int into 16.16 by shifting the magnitude, so negative values keep their
        // sign. The reverse form used for drawing rounds toward zero.
        entityX[j] = (lastTipX < 0 ? -(-lastTipX << 16) : lastTipX << 16);
        entityY[j] = (l < 0 ? -(-l << 16) : l << 16);
        entityZ[j] = 0;
        l += k1;
        k1++;
      }
    }

    entityX[0] = (lastTipX < 0 ? -(-lastTipX << 16) : lastTipX << 16);
    entityY[0] = (lastTipY < 0 ? -(-lastTipY << 16) : lastTipY << 16);

    if (!isRunning())
    {
      if (!gameState.isAnchored())
      {
        entityX[(maxEntities - 1)] = (k < 0 ? -(-k << 16) : k << 16);
        entityY[(maxEntities - 1)] = (l < 0 ? -(-l << 16) : l << 16);
      }
      if ((gameState.isMoving()) && (defaultScale > 65536)) {
        defaultScale -= 65536;
      }
      for (int j = 1; j < maxEntities; j++)
      {
        // The position moves by last frame's speed before gravity is added to that speed.
        int fall = ((entityZ[j] ^ i) & 0x8000000) != 0 ? -(int) ((long) -entityZ[j] * i >> 16)
                : (int) ((long) entityZ[j] * i >> 16);

        // When not anchored, the last node is held at the float point set above, so the fall is
        // not applied to it.
        if (gameState.isAnchored() || j != maxEntities - 1) {
          entityY[j] += fall;
        }
        entityZ[j] += gravity;

        int ii1 = entityX[j] - entityX[(j - 1)];
        int jj1 = entityY[j] - entityY[(j - 1)];

        // These are squared offsets in 16.16. Their sum stays in int range only while a segment is
        // shorter than about 181 pixels.
        int h = ((ii1 ^ ii1) & 0x8000000) != 0 ? -(int) ((long) -ii1 * ii1 >> 16) : (int) ((long) ii1 * ii1 >> 16);
        int q = ((jj1 ^ jj1) & 0x8000000) != 0 ? -(int) ((long) -jj1 * jj1 >> 16) : (int) ((long) jj1 * jj1 >> 16);

        int distance = FixedMath.sqrt(h + q);
        // pull neighbouring segments together when they are too far apart
        if (distance > defaultScale)
        {
          // Share of the segment beyond its rest length, in 16.16. With distance 8.0 and
          // defaultScale 6.0, k2 = 0.25, so the correction below is a quarter of the offset scaled
          // by l2.
          int k2 = (int) (((long) (distance - defaultScale) << 16) / distance);
          int l2 = FixedMath.parse("0.6");
          if ((gameState.isMoving()) || (dragging)) {
            l2 = FixedMath.parse("0.8");
          }
          if (!gameState.isAnchored())
          {
            if (j != maxEntities - 1)
            {
              int m1 = ((ii1 ^ l2) & 0x8000000) != 0 ? -(int) ((long) -ii1 * l2 >> 16) : (int) ((long) ii1 * l2 >> 16);
              m1 = ((m1 ^ k2) & 0x8000000) != 0 ? -(int) ((long) -m1 * k2 >> 16) : (int) ((long) m1 * k2 >> 16);
              entityX[j] -= m1;

              int m2 = ((jj1 ^ l2) & 0x8000000) != 0 ? -(int) ((long) -jj1 * l2 >> 16) : (int) ((long) jj1 * l2 >> 16);
              m2 = ((m2 ^ k2) & 0x8000000) != 0 ? -(int) ((long) -m2 * k2 >> 16) : (int) ((long) m2 * k2 >> 16);
              entityY[j] -= m2;
            }
            // Node 0 is never moved here because it is pinned to the rod tip. When both ends move
            // by 0.6 of the excess, one pass closes 1.2 times the excess, or 1.6 times with 0.8.
            if (j > 1)
            {
              int m3 = ((ii1 ^ l2) & 0x8000000) != 0 ? -(int) ((long) -ii1 * l2 >> 16) : (int) ((long) ii1 * l2 >> 16);
              m3 = ((m3 ^ k2) & 0x8000000) != 0 ? -(int) ((long) -m3 * k2 >> 16) : (int) ((long) m3 * k2 >> 16);
              entityX[j - 1] += m3;

              int ql = ((jj1 ^ l2) & 0x8000000) != 0 ? -(int) ((long) -jj1 * l2 >> 16) : (int) ((long) jj1 * l2 >> 16);
              ql = ((ql ^ k2) & 0x8000000) != 0 ? -(int) ((long) -ql * k2 >> 16) : (int) ((long) ql * k2 >> 16);
              entityY[j - 1] += ql;
            }
          }
          else
          {
            // When anchored, the last node is no longer pinned to the float, and only the outer
            // node of each pair moves, by half the excess, so the line hangs from the tip.
            int l3 = FixedMath.parse("0.5");
            int s23 = ((ii1 ^ l3) & 0x8000000) != 0 ? -(int) ((long) -ii1 * l3 >> 16) : (int) ((long) ii1 * l3 >> 16);
            s23 = ((s23 ^ k2) & 0x8000000) != 0 ? -(int) ((long) -s23 * k2 >> 16) : (int) ((long) s23 * k2 >> 16);
            entityX[j] -= s23;

            int su = ((jj1 ^ l3) & 0x8000000) != 0 ? -(int) ((long) -jj1 * l3 >> 16) : (int) ((long) jj1 * l3 >> 16);
            su = ((su ^ k2) & 0x8000000) != 0 ? -(int) ((long) -su * k2 >> 16) : (int) ((long) su * k2 >> 16);
            entityY[j] -= su;
          }
        }
      }
    }

    // In state 3, only the end dot is drawn.
    if (gameState.state != 3) {
      for (int j = 0; j < maxEntities - 1; j++)
      {
        // This is j / maxEntities in 16.16; for example, node 5 of 10 gives 32768. Because j stops
        // before maxEntities - 1, the blend never fully reaches the second colour.
        int fraction = (int) (((long) (j < 0 ? -(-j << 16) : j << 16) << 16)
                / (maxEntities < 0 ? -(-maxEntities << 16) : maxEntities << 16));
        paramGraphics.setColor(ColorUtil.blend(fraction, 9613474, 3953483));
        paramGraphics.drawLine(entityX[j] < 0 ? -(-entityX[j] >> 16) : entityX[j] >> 16,
                entityY[j] < 0 ? -(-entityY[j] >> 16) : entityY[j] >> 16,
                entityX[j + 1] < 0 ? -(-entityX[j + 1] >> 16) : entityX[j + 1] >> 16,
                entityY[j + 1] < 0 ? -(-entityY[j + 1] >> 16) : entityY[j + 1] >> 16);
      }
    }
    paramGraphics.setColor(16777215);
    // This uses the array length, so the dot marks the pinned end only when the arrays hold
    // exactly maxEntities entries.
    int last = entityX.length - 1;

    paramGraphics.fillRect(entityX[last] < 0 ? -(-entityX[last] >> 16) : entityX[last] >> 16,
            entityY[last] < 0 ? -(-entityY[last] >> 16) : entityY[last] >> 16, 2, 1);
  }

  private void resetState() {
      int l = 1;
      GameScreen locala = this;

      layers.reset();
      aimX = groundY;
      locala.aimY = 0;
      velocity[2] = 0;
      velocity[1] = 0;
      velocity[0] = 0;
      cameraCenter[0] = angleOffsets[0];
      cameraCenter[1] = angleOffsets[1];
      cameraCenter[2] = angleOffsets[2];
      anchor[0] = angleOffsets[0];
      anchor[1] = angleOffsets[1];
      anchor[2] = angleOffsets[2];
      elapsed = 0;
      // The rest length between line nodes is 6.0, scaled to the viewport.
      defaultScale = Viewport.scale(393216);
      // This makes the next drawFloatAndLine lay the nodes out afresh from the rod tip.
      locala.needsInit = true;
      locala.dragging = false;
      Viewport.refresh();
  }

  public void drawFishInWater(Graphics paramGraphics)
  {
    if (animState == 3)
    {
      hueOffsetA = 0;
      hueOffsetB = 0;
      colorBaseA = 4591624;
      colorBaseB = 4591624;
    }
    for (int i = 0; i < gameState.count; i++) {
      // Fish in mode 3 are skipped, and so is the hover target while hover is both active and
      // enabled.
      if ((gameState.mode[i] != 3) && ((!layers.hoverActive) || (!layers.hoverEnabled) || (gameState.target != i)))
      {
        int depth = gameState.depth[i];
        int nearColor = ColorUtil.blend(depth, colorBaseA, hueOffsetA);
        int farColor = ColorUtil.blend(depth, colorBaseB, hueOffsetB);

        // Depth shade from the fish's y between minDepth and maxDepth. This requires maxDepth !=
        // minDepth. For example, min 0, max 100.0 and y 25.0 give 16384, clamped to 0..65536.
        int k = (int) (((long) (gameState.positions[i][1] - FishSwarm.minDepth) << 16)
                / (FishSwarm.maxDepth - FishSwarm.minDepth));
        int shade = k < 0 ? 0 : k > 65536 ? 65536 : k;
        paramGraphics.setColor(ColorUtil.blend(shade, nearColor, farColor));
        if (i == FishSwarm.selected) {
          paramGraphics.setColor(2228224);
        }
        int heading = gameState.headings[i];
        int length = gameState.sizes[i][1];
        int width = gameState.sizes[i][0];
        int sinHeading = FixedMath.sin(heading);
        int cosHeading = FixedMath.sin(heading + 4194304);

        // sideways swing of the tail
        int tailSwing = (((width ^ FixedMath.sin(gameState.phases[i])) & 0x8000000) != 0
                ? -(int) ((long) -width * FixedMath.sin(gameState.phases[i]) >> 16)
                : (int) ((long) width * FixedMath.sin(gameState.phases[i]) >> 16)) >> 1;
        for (int corner = 0; corner < 4; corner++)
        {
          switch (corner)
          {
          case 0:
            damageTable[0] = (((cosHeading ^ length) & 0x8000000) != 0 ? -(int) ((long) -cosHeading * length >> 16)
                    : (int) ((long) cosHeading * length >> 16)) + (((sinHeading ^ width) & 0x8000000) != 0
                    ? -(int) ((long) -sinHeading * width >> 16) : (int) ((long) sinHeading * width >> 16));
            damageTable[1] = (((sinHeading ^ length) & 0x8000000) != 0 ? -(int) ((long) -sinHeading * length >> 16)
                    : (int) ((long) sinHeading * length >> 16)) - (((cosHeading ^ width) & 0x8000000) != 0
                    ? -(int) ((long) -cosHeading * width >> 16) : (int) ((long) cosHeading * width >> 16));
            // Only case 0 writes z, so every corner keeps a zero z offset from the fish position.
            damageTable[2] = 0;
            break;
          case 1:
            damageTable[0] = (((cosHeading ^ length) & 0x8000000) != 0 ? -(int) ((long) -cosHeading * length >> 16)
                    : (int) ((long) cosHeading * length >> 16)) + (((sinHeading ^ -width) & 0x8000000) != 0
                    ? -(int) ((long) -sinHeading * -width >> 16) : (int) ((long) sinHeading * -width >> 16));
            damageTable[1] = (((sinHeading ^ length) & 0x8000000) != 0 ? -(int) ((long) -sinHeading * length >> 16)
                    : (int) ((long) sinHeading * length >> 16)) - (((cosHeading ^ -width) & 0x8000000) != 0
                    ? -(int) ((long) -cosHeading * -width >> 16) : (int) ((long) cosHeading * -width >> 16));
            break;
          case 2:
            damageTable[0] = (((cosHeading ^ -length) & 0x8000000) != 0 ? -(int) ((long) -cosHeading * -length >> 16)
                    : (int) ((long) cosHeading * -length >> 16)) + (((sinHeading ^ tailSwing - (width >> 1)) & 0x8000000) != 0
                    ? -(int) ((long) -sinHeading * (tailSwing - (width >> 1)) >> 16)
                    : (int) ((long) sinHeading * (tailSwing - (width >> 1)) >> 16));
            damageTable[1] = (((sinHeading ^ -length) & 0x8000000) != 0 ? -(int) ((long) -sinHeading * -length >> 16)
                    : (int) ((long) sinHeading * -length >> 16)) - (((cosHeading ^ tailSwing - (width >> 1)) & 0x8000000) != 0
                    ? -(int) ((long) -cosHeading * (tailSwing - (width >> 1)) >> 16)
                    : (int) ((long) cosHeading * (tailSwing - (width >> 1)) >> 16));
            break;
          case 3:
            damageTable[0] = (((cosHeading ^ -length) & 0x8000000) != 0 ? -(int) ((long) -cosHeading * -length >> 16)
                    : (int) ((long) cosHeading * -length >> 16)) + (((sinHeading ^ (width >> 1) + tailSwing) & 0x8000000) != 0
                    ? -(int) ((long) -sinHeading * ((width >> 1) + tailSwing) >> 16)
                    : (int) ((long) sinHeading * ((width >> 1) + tailSwing) >> 16));
            damageTable[1] = (((sinHeading ^ -length) & 0x8000000) != 0 ? -(int) ((long) -sinHeading * -length >> 16)
                    : (int) ((long) sinHeading * -length >> 16)) - (((cosHeading ^ (width >> 1) + tailSwing) & 0x8000000) != 0
                    ? -(int) ((long) -cosHeading * ((width >> 1) + tailSwing) >> 16)
                    : (int) ((long) cosHeading * ((width >> 1) + tailSwing) >> 16));
            break;
          default:
            break;
          }
          hitboxY[0] = (damageTable[0] + gameState.positions[i][0]);
          hitboxY[1] = (damageTable[1] + gameState.positions[i][1]);
          hitboxY[2] = (damageTable[2] + gameState.positions[i][2]);
          projectPoint(hitboxX, hitboxY);

          hitboxTable[corner][0] = hitboxX[0];
          hitboxTable[corner][1] = hitboxX[1];
        }
        // The quad is split along the 0–2 diagonal. The corners must stay in order around the
        // outline (head +width, head -width, tail, tail) or the triangles overlap.
        paramGraphics.fillTriangle(hitboxTable[0][0], hitboxTable[0][1], hitboxTable[1][0], hitboxTable[1][1], hitboxTable[2][0], hitboxTable[2][1]);
        paramGraphics.fillTriangle(hitboxTable[0][0], hitboxTable[0][1], hitboxTable[2][0], hitboxTable[2][1], hitboxTable[3][0], hitboxTable[3][1]);

        int headX = hitboxTable[0][0] + hitboxTable[1][0] >> 1;
        int headY = hitboxTable[0][1] + hitboxTable[1][1] >> 1;
        int tailX = hitboxTable[2][0] + hitboxTable[3][0] >> 1;
        int tailY = hitboxTable[2][1] + hitboxTable[3][1] >> 1;

        int headDx = hitboxTable[0][0] - hitboxTable[1][0];
        int headDy = hitboxTable[0][1] - hitboxTable[1][1];
        // The screen distance between the two head corners becomes the circle diameter. The pixel
        // squares are converted to 16.16 before sqrt and back after.
        int headRoot = FixedMath.sqrt((headDx * headDx < 0 ? -(-(headDx * headDx) << 16) : headDx * headDx << 16)
                + (headDy * headDy < 0 ? -(-(headDy * headDy) << 16) : headDy * headDy << 16));
        int headSize = headRoot < 0 ? -(-headRoot >> 16) : headRoot >> 16;

        paramGraphics.fillArc(headX - (headSize >> 1), headY - (headSize >> 1), headSize, headSize, 0, 360);

        int tailDx = hitboxTable[2][0] - hitboxTable[3][0];
        int tailDy = hitboxTable[2][1] - hitboxTable[3][1];
        int tailRoot = FixedMath.sqrt((tailDx * tailDx < 0 ? -(-(tailDx * tailDx) << 16) : tailDx * tailDx << 16)
                + (tailDy * tailDy < 0 ? -(-(tailDy * tailDy) << 16) : tailDy * tailDy << 16));
        int tailSize = tailRoot < 0 ? -(-tailRoot >> 16) : tailRoot >> 16;

        paramGraphics.fillArc(tailX - (tailSize >> 1), tailY - (tailSize >> 1), tailSize, tailSize, 0, 360);

        int leftDx = hitboxTable[2][0] - hitboxTable[0][0];
        int leftDy = hitboxTable[2][1] - hitboxTable[0][1];
        int rightDx = hitboxTable[3][0] - hitboxTable[1][0];
        int rightDy = hitboxTable[3][1] - hitboxTable[1][1];

        // leftDx + rightDx is about twice the head-to-tail vector, so the fin tip lies about 0.4
        // of that span past the tail midpoint.
        int finDx = ((leftDx + rightDx ^ FixedMath.parse("0.2")) & 0x8000000) != 0
                ? -(int) ((long) -(leftDx + rightDx) * FixedMath.parse("0.2") >> 16)
                : (int) ((long) (leftDx + rightDx) * FixedMath.parse("0.2") >> 16);
        int finDy = ((leftDy + rightDy ^ FixedMath.parse("0.2")) & 0x8000000) != 0
                ? -(int) ((long) -(leftDy + rightDy) * FixedMath.parse("0.2") >> 16)
                : (int) ((long) (leftDy + rightDy) * FixedMath.parse("0.2") >> 16);

        int leftFinX = (leftDx >> 1) + tailX;
        int leftFinY = (leftDy >> 1) + tailY;
        int rightFinX = (rightDx >> 1) + tailX;
        int rightFinY = (rightDy >> 1) + tailY;
        int finTipX = finDx + tailX;
        int finTipY = finDy + tailY;

        paramGraphics.fillTriangle(leftFinX, leftFinY, finTipX, finTipY, tailX, tailY);
        paramGraphics.fillTriangle(finTipX, finTipY, rightFinX, rightFinY, tailX, tailY);
        // A selected fish gets sprite frame 3 at its fin tip, except under pattern 5.
        if ((i == FishSwarm.selected) && (gameState.pattern != 5)) {
          headerSprite.drawFrame(paramGraphics, 3, finTipX, finTipY);
        }
      }
    }
  }

  private void updateTailSegments()
  {
    // The walk works on a copy, so anchor itself is left unchanged.
    anchorPoint[0] = anchor[0];
    anchorPoint[1] = anchor[1];
    anchorPoint[2] = anchor[2];

    projectPoint(collisionFlags, anchorPoint);

    int i = collisionFlags[0];
    int j = collisionFlags[1] + lineTension;

    int angle = aimX;
    // progress = (angleIndices[0] + 1) / 5.0 in 16.16. Index 0 gives 0.2, index 1 gives 26214
    // (0.4), and index 4 gives 1.0. Larger indices push step beyond maxAngle.
    int progress = (int) (((long) (angleIndices[0] + 1 < 0 ? -(-(angleIndices[0] + 1) << 16) : angleIndices[0] + 1 << 16) << 16) / 327680L);
    int step = minAngle + (((maxAngle - minAngle ^ progress) & 0x8000000) != 0 ? -(int) ((long) (-maxAngle - minAngle) * progress >> 16)
            : (int) ((long) (maxAngle - minAngle) * progress >> 16));

    // walk five steps along the bending direction from the anchor
    for (int segment = 0; segment < 5; segment++) {
      int dy = ((FixedMath.sin(angle) ^ step) & 0x8000000) != 0
              ? -(int) ((long) -FixedMath.sin(angle) * step >> 16)
              : (int) ((long) FixedMath.sin(angle) * step >> 16);
      int dz = ((FixedMath.sin(angle + 4194304) ^ step) & 0x8000000) != 0
              ? -(int) ((long) -FixedMath.sin(angle + 4194304) * step >> 16)
              : (int) ((long) FixedMath.sin(angle + 4194304) * step >> 16);
      anchorPoint[1] -= dy;
      anchorPoint[2] -= dz;
      projectPoint(collisionFlags, anchorPoint);
      i = collisionFlags[0];
      j = collisionFlags[1] + lineTension;
      angle += aimY;
    }

    lastTipX = i;
    lastTipY = j;
  }
}
