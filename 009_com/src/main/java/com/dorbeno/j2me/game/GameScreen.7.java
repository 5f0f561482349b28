package com.dorbeno.j2me.game;
import unnamed.BaseCanvas;
import unnamed.FixedMath;
import unnamed.Geometry;
import unnamed.ItemListener;
import unnamed.SpriteSheet;
import unnamed.Vec2;

/**
 * Most working arrays are static and shared by every instance, but the three cushion vectors are
 * per instance. computeFrame writes into both kinds.
 */
public final class GameScreen extends BaseCanvas implements ItemListener {
    public static Match state;
    private static boolean loaded = false;
    private static boolean isEightBall = false;
    private static SpriteSheet background2;
    private static boolean active = false;
    private static int activeIndex = 0;
    private static int[][] ballRows;
    private static int[][] dynamicObjects;
    private static int[] ballAngles;
    private static int[] ballAlpha;
    private static int[][] ballPositions;
    private static int[] velocityX;
    private static int[] normal;
    private static int[] vectorA;
    private static int[] tmpVelocity;
    private int[] cushionOffset = new int[3];
    private int[] crossProduct = new int[3];
    private int[] cushionDir = new int[3];
    private static int[] dirA;
    private static int[] cosTable;
    private static int[] dirTemp;

    // All products below are 16.16 fixed-point multiplies that round toward zero.
    private static void initTrigTable() {
        int radius = 512579;
        // Works out to 2^39 / 2^19 = 1048576, which is 16.0 in 16.16. For t = 2 this gives u =
        // 32.0.
        int step = (int) (549755813888L / (8 << 16));
        int offsetY = -1585471;
        for (int t = 0; t <= 8; t++) {
            // t never goes negative here, so only the plain shift branch runs.
            int tFixed = t < 0 ? -(-t << 16) : t << 16;
            int u = ((tFixed ^ step) & 0x8000000) != 0 ? -(int) ((long) -tFixed * step >> 16)
                    : (int) ((long) tFixed * step >> 16);
            int w = FixedMath.lookup(u + 4194304);
            int x = FixedMath.lookup(u + 4194304 + 4194304);
            dynamicObjects[t][0] = ((w ^ radius) & 0x8000000) != 0 ? -(int) ((long) -w * radius >> 16)
                    : (int) ((long) w * radius >> 16);
            dynamicObjects[t][1] = (((x ^ radius) & 0x8000000) != 0 ? -(int) ((long) -x * radius >> 16)
                    : (int) ((long) x * radius >> 16)) + offsetY;
            dynamicObjects[t][2] = 0;
        }
    }

    /**
     * stance is not read. Only balls whose bit is set in Match.activeMask are turned, so
     * Match.count must stay within the 32 bits of an int mask.
     */
    public static void applyBoneTransforms(int stance) {
      for (int i = 0; i < Match.count; i++) {
        if ((Match.activeMask & (1 << i)) == 0) {
          continue;
        }

        int[] spinValues = Match.spins[i];

        // Spins with magnitude under 16 count as zero, so resting balls are never rotated.
        int ySpin = 0;
        if (spinValues[0] <= -16 || spinValues[0] >= 16) {
          // 3276 is about 0.05 in 16.16. Example: a spin of 100 gives 400 * 3276 >> 16 = 19, so
          // ySpin = -19, which wraps to 16777198.
          int scaled = spinValues[0] << 2;
          ySpin = -(((scaled ^ 0xccc) & 0x8000000) != 0 ? -(int) ((long) -scaled * 3276 >> 16)
                  : (int) ((long) scaled * 3276 >> 16));
          // wrap the angle into [0, 0x1000000]
          while (ySpin < 0) ySpin += 0x1000001;
          while (ySpin > 0x1000000) ySpin -= 0x1000001;
          Geometry.rotate(ballPositions[i], ySpin);
        }

        if (spinValues[1] <= -16 || spinValues[1] >= 16) {
          // The second axis is scaled by 16 rather than 4, so the same spin value turns the ball
          // four times as far here.
          int scaled = spinValues[1] << 4;
          int rotation = -(((scaled ^ 0xccc) & 0x8000000) != 0 ? -(int) ((long) -scaled * 3276 >> 16)
                  : (int) ((long) scaled * 3276 >> 16));
          while (rotation < 0) rotation += 0x1000001;
          while (rotation > 0x1000000) rotation -= 0x1000001;
          Vec2.transform(vectorA, Match.basis[i]);
          // normal is the cross product vectorA x tmpVelocity and serves as the rotation axis. Its
          // length is not normalised here.
          normal[0] = (((vectorA[1] ^ tmpVelocity[2]) & 0x8000000) != 0 ? -(int) ((long) -vectorA[1] * tmpVelocity[2] >> 16)
                  : (int) ((long) vectorA[1] * tmpVelocity[2] >> 16)) - (((vectorA[2] ^ tmpVelocity[1]) & 0x8000000) != 0
                  ? -(int) ((long) -vectorA[2] * tmpVelocity[1] >> 16) : (int) ((long) vectorA[2] * tmpVelocity[1] >> 16));
          normal[1] = (((vectorA[2] ^ tmpVelocity[0]) & 0x8000000) != 0 ? -(int) ((long) -vectorA[2] * tmpVelocity[0] >> 16)
                  : (int) ((long) vectorA[2] * tmpVelocity[0] >> 16)) - (((vectorA[0] ^ tmpVelocity[2]) & 0x8000000) != 0
                  ? -(int) ((long) -vectorA[0] * tmpVelocity[2] >> 16) : (int) ((long) vectorA[0] * tmpVelocity[2] >> 16));
          normal[2] = (((vectorA[0] ^ tmpVelocity[1]) & 0x8000000) != 0 ? -(int) ((long) -vectorA[0] * tmpVelocity[1] >> 16)
                  : (int) ((long) vectorA[0] * tmpVelocity[1] >> 16)) - (((vectorA[1] ^ tmpVelocity[0]) & 0x8000000) != 0
                  ? -(int) ((long) -vectorA[1] * tmpVelocity[0] >> 16) : (int) ((long) vectorA[1] * tmpVelocity[0] >> 16));
          Geometry.rotate(ballPositions[i], normal, rotation);
        }
      }
    }

    /**
     * Picks the sprite frame and alpha code for ball index. The result lands in ballAngles[index]
     * and ballAlpha[index]. It overwrites the shared velocityX and dirTemp arrays.
     */
    private void computeFrame(int index) {
      int[] nvec = velocityX;
      int[] npos = Match.positions[index];
      int[] eyepos = ballPositions[index];
      // The ball position is taken relative to ballRows[3] before it is transformed.
      cushionDir[0] = npos[0] - ballRows[3][0];
      cushionDir[1] = npos[1] - ballRows[3][1];
      cushionDir[2] = npos[2] - ballRows[3][2];
      Vec2.transform(cushionDir, cushionDir);
      // crossProduct = ballRows[1] x cushionDir, and cushionOffset = cushionDir x crossProduct.
      // Together with cushionDir they form the three axes that eyepos is expressed in.
      crossProduct[0] = (((ballRows[1][1] ^ cushionDir[2]) & 0x8000000) != 0 ? -(int) ((long) -ballRows[1][1] * cushionDir[2] >> 16)
              : (int) ((long) ballRows[1][1] * cushionDir[2] >> 16)) - (((ballRows[1][2] ^ cushionDir[1]) & 0x8000000) != 0
              ? -(int) ((long) -ballRows[1][2] * cushionDir[1] >> 16) : (int) ((long) ballRows[1][2] * cushionDir[1] >> 16));
      crossProduct[1] = (((ballRows[1][2] ^ cushionDir[0]) & 0x8000000) != 0 ? -(int) ((long) -ballRows[1][2] * cushionDir[0] >> 16)
              : (int) ((long) ballRows[1][2] * cushionDir[0] >> 16)) - (((ballRows[1][0] ^ cushionDir[2]) & 0x8000000) != 0
              ? -(int) ((long) -ballRows[1][0] * cushionDir[2] >> 16) : (int) ((long) ballRows[1][0] * cushionDir[2] >> 16));
      crossProduct[2] = (((ballRows[1][0] ^ cushionDir[1]) & 0x8000000) != 0 ? -(int) ((long) -ballRows[1][0] * cushionDir[1] >> 16)
              : (int) ((long) ballRows[1][0] * cushionDir[1] >> 16)) - (((ballRows[1][1] ^ cushionDir[0]) & 0x8000000) != 0
              ? -(int) ((long) -ballRows[1][1] * cushionDir[0] >> 16) : (int) ((long) ballRows[1][1] * cushionDir[0] >> 16));
      cushionOffset[0] = (((cushionDir[1] ^ crossProduct[2]) & 0x8000000) != 0 ? -(int) ((long) -cushionDir[1] * crossProduct[2] >> 16)
              : (int) ((long) cushionDir[1] * crossProduct[2] >> 16)) - (((cushionDir[2] ^ crossProduct[1]) & 0x8000000) != 0
              ? -(int) ((long) -cushionDir[2] * crossProduct[1] >> 16) : (int) ((long) cushionDir[2] * crossProduct[1] >> 16));
      cushionOffset[1] = (((cushionDir[2] ^ crossProduct[0]) & 0x8000000) != 0 ? -(int) ((long) -cushionDir[2] * crossProduct[0] >> 16)
              : (int) ((long) cushionDir[2] * crossProduct[0] >> 16)) - (((cushionDir[0] ^ crossProduct[2]) & 0x8000000) != 0
              ? -(int) ((long) -cushionDir[0] * crossProduct[2] >> 16) : (int) ((long) cushionDir[0] * crossProduct[2] >> 16));
      cushionOffset[2] = (((cushionDir[0] ^ crossProduct[1]) & 0x8000000) != 0 ? -(int) ((long) -cushionDir[0] * crossProduct[1] >> 16)
              : (int) ((long) cushionDir[0] * crossProduct[1] >> 16)) - (((cushionDir[1] ^ crossProduct[0]) & 0x8000000) != 0
              ? -(int) ((long) -cushionDir[1] * crossProduct[0] >> 16) : (int) ((long) cushionDir[1] * crossProduct[0] >> 16));
      // nvec aliases velocityX, so this overwrites the static velocity array. The later reads of
      // vel see these new values.
      nvec[0] = (((eyepos[0] ^ crossProduct[0]) & 0x8000000) != 0 ? -(int) ((long) -eyepos[0] * crossProduct[0] >> 16)
              : (int) ((long) eyepos[0] * crossProduct[0] >> 16)) + (((eyepos[1] ^ cushionOffset[0]) & 0x8000000) != 0
              ? -(int) ((long) -eyepos[1] * cushionOffset[0] >> 16) : (int) ((long) eyepos[1] * cushionOffset[0] >> 16)) + (((eyepos[2]
              ^ cushionDir[0]) & 0x8000000) != 0 ? -(int) ((long) -eyepos[2] * cushionDir[0] >> 16)
              : (int) ((long) eyepos[2] * cushionDir[0] >> 16));
      nvec[1] = (((eyepos[0] ^ crossProduct[1]) & 0x8000000) != 0 ? -(int) ((long) -eyepos[0] * crossProduct[1] >> 16)
              : (int) ((long) eyepos[0] * crossProduct[1] >> 16)) + (((eyepos[1] ^ cushionOffset[1]) & 0x8000000) != 0
              ? -(int) ((long) -eyepos[1] * cushionOffset[1] >> 16) : (int) ((long) eyepos[1] * cushionOffset[1] >> 16)) + (((eyepos[2]
              ^ cushionDir[1]) & 0x8000000) != 0 ? -(int) ((long) -eyepos[2] * cushionDir[1] >> 16)
              : (int) ((long) eyepos[2] * cushionDir[1] >> 16));
      nvec[2] = (((eyepos[0] ^ crossProduct[2]) & 0x8000000) != 0 ? -(int) ((long) -eyepos[0] * crossProduct[2] >> 16)
              : (int) ((long) eyepos[0] * crossProduct[2] >> 16)) + (((eyepos[1] ^ cushionOffset[2]) & 0x8000000) != 0
              ? -(int) ((long) -eyepos[1] * cushionOffset[2] >> 16) : (int) ((long) eyepos[1] * cushionOffset[2] >> 16)) + (((eyepos[2]
              ^ cushionDir[2]) & 0x8000000) != 0 ? -(int) ((long) -eyepos[2] * cushionDir[2] >> 16)
              : (int) ((long) eyepos[2] * cushionDir[2] >> 16));
      int[] vel = velocityX;
      Vec2.normalize(dirTemp, vel);
      int dist = (((dirTemp[0] ^ dirA[0]) & 0x8000000) != 0 ? -(int) ((long) -dirTemp[0] * dirA[0] >> 16)
              : (int) ((long) dirTemp[0] * dirA[0] >> 16)) + (((dirTemp[1] ^ dirA[1]) & 0x8000000) != 0
              ? -(int) ((long) -dirTemp[1] * dirA[1] >> 16) : (int) ((long) dirTemp[1] * dirA[1] >> 16));
      // Only the magnitude matters, so opposite directions select the same frame.
      int absDist = (dist < 0) ? -dist : dist;
      int cosDist = (((dirTemp[0] ^ cosTable[0]) & 0x8000000) != 0 ? -(int) ((long) -dirTemp[0] * cosTable[0] >> 16)
              : (int) ((long) dirTemp[0] * cosTable[0] >> 16)) + (((dirTemp[1] ^ cosTable[1]) & 0x8000000) != 0
              ? -(int) ((long) -dirTemp[1] * cosTable[1] >> 16) : (int) ((long) dirTemp[1] * cosTable[1] >> 16));
      int absCosDist = (cosDist < 0) ? -cosDist : cosDist;
      int frame;
      // 46341 is about cos(45 degrees) in 16.16
      if (absCosDist > 46341) {
        // Shift binds looser than minus, so this is (65536 - absDist) << 2. Example: absDist =
        // 32768 (0.5) gives 131072, so steps = 2.
        int scaled = 65536 - absDist << 2;
        int steps = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
        // Near-aligned directions use frames 0..3. The else branch uses 4..7. The clamps keep
        // rounding at the ends inside each band.
        frame = (steps < 0) ? 0 : ((steps > 3) ? 3 : steps);
      } else {
        int scaled = absDist << 2;
        int steps = 4 + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16);
        frame = (steps < 4) ? 4 : ((steps > 7) ? 7 : steps);
      }
      // frame1 stays 0 unless loaded is false.
      int frame1 = 0;
      if (!loaded) {
        // A second heading is built from the z and x components of the new velocity. It reuses
        // dirTemp, so the first normalised value is lost.
        dirTemp[0] = vel[2];
        dirTemp[1] = vel[0];
        Vec2.normalize(dirTemp, dirTemp);
        dist = (((dirTemp[0] ^ dirA[0]) & 0x8000000) != 0 ? -(int) ((long) -dirTemp[0] * dirA[0] >> 16)
                : (int) ((long) dirTemp[0] * dirA[0] >> 16)) + (((dirTemp[1] ^ dirA[1]) & 0x8000000) != 0
                ? -(int) ((long) -dirTemp[1] * dirA[1] >> 16) : (int) ((long) dirTemp[1] * dirA[1] >> 16));
        absDist = (dist < 0) ? -dist : dist;
        cosDist = (((dirTemp[0] ^ cosTable[0]) & 0x8000000) != 0 ? -(int) ((long) -dirTemp[0] * cosTable[0] >> 16)
                : (int) ((long) dirTemp[0] * cosTable[0] >> 16)) + (((dirTemp[1] ^ cosTable[1]) & 0x8000000) != 0
                ? -(int) ((long) -dirTemp[1] * cosTable[1] >> 16) : (int) ((long) dirTemp[1] * cosTable[1] >> 16));
        absCosDist = (cosDist < 0) ? -cosDist : cosDist;
        if (absCosDist > 46341) {
          // This uses times 3 rather than shift 2, so the band tops out at 6 instead of 7.
          int scaled = absDist * 3;
          int steps = 4 + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16);
          frame1 = (steps < 4) ? 4 : ((steps > 6) ? 6 : steps);
        } else {
          int scaled = 65536 - absDist << 2;
          int steps = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
          frame1 = (steps < 0) ? 0 : ((steps > 3) ? 3 : steps);
        }
      }
      // In eight-ball mode the plain frame 0..7 is used. Otherwise frame is folded to 0..3 as the
      // row and frame1 is folded as the column, with 4..6 mirrored to 3..1, giving indices 0..15.
      int spriteIndex = isEightBall ? frame : ((frame >= 4 ? frame - 4 : frame) << 2) + (frame1 >= 4 ? 8 - frame1 - 1 : frame1);
      ballAngles[index] = spriteIndex;
      // The alpha code records which of frame and frame1 came from the upper band: 6 for both, 5
      // for frame only, 3 for frame1 only, and 0 otherwise. It is always 0 in eight-ball mode.
      ballAlpha[index] = (isEightBall ? 0 : ((frame >= 4 && frame1 >= 4) ? 6 : ((frame >= 4) ? 5 : ((frame1 >= 4) ? 3 : 0)
        )));
    }

}
