/*
 * Caches, for each ball, which of six holes it can reach in a straight line and the angle window
 * accepted for each hole. resolve computes these lazily the first time a ball is queried. points
 * holds up to 16 ball positions in 16.16, and computedMask marks balls whose entries are current.
 * linkMasks holds each ball's reachable-hole bits, cache packs 6 x 16 angle windows, and
 * ownerIndex records, for each blocking ball, the balls it blocks. load and copyPoints update
 * positions and clear either the affected entries or all of them. The static scratch arrays are
 * shared by every instance, so calls must not interleave.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import unnamed.Vec2;

final class Route {
   public int[][] points;
   public int mode;
   private int[] cache;
   private int blockedMask;
   private byte[] linkMasks;
   private int computedMask;
   private int[] ownerIndex;
   private static int[] tmpVec = new int[2];
   private static int[] tmpPos = new int[2];
   /**
    * Default angle window {from, to} for each hole, used when a ball lies within 5 units of that
    * hole.
    */
   private static int[][] BOUNDS = new int[][]{{32 << 16, 160 << 16}, {96 << 16, 224 << 16}, {224 << 16, 224 << 16}, {96 << 16, 288 << 16}, {224 << 16, 96 << 16}, {224 << 16, 224 << 16}};

   Route() {
      this.points = new int[16][2];
      this.cache = new int[96];
      this.blockedMask = 0;
      this.linkMasks = new byte[16];
      this.ownerIndex = new int[16];
   }

   public final void load(int[][] positions, int movedMask, int mode) {
      int ball = -1;

      while((ball = FixedPoint.getNextSetBit(movedMask, ball)) != -1) {
         this.points[ball][0] = positions[ball][0];
         this.points[ball][1] = positions[ball][1];
      }

      this.mode = mode;
      // Bit 0 is masked off; if any other moved ball is also set in mode, every cached entry is
      // dropped.
      int overlap = movedMask & mode;
      if(FixedPoint.getBitCount(overlap & -2) > 0) {
         this.computedMask = 0;
         this.blockedMask = 0;
      } else {
         // Invalidate the cached paths that the moved balls were blocking
         int moved = 0;

         int owners;
         while((moved = FixedPoint.getNextSetBit(movedMask, moved)) != -1) {
            // ownerIndex[moved] lists the balls whose hole line this ball blocked; their entries
            // are cleared so resolve runs again for them.
            if((owners = this.ownerIndex[moved]) > 0) {
               int owner = -1;

               while((owner = FixedPoint.getNextSetBit(owners, owner)) != -1) {
                  this.computedMask &= ~(1 << owner);
                  this.blockedMask &= ~(1 << owner);
               }
            }
         }
      }
   }

   public final void copyPoints(int[][] positions) {
      // Copies positions.length balls, which must not exceed 16, then drops every cached entry
      // because any path may have changed.
      for(int i = 0; i < positions.length; ++i) {
         this.points[i][0] = positions[i][0];
         this.points[i][1] = positions[i][1];
      }

      this.computedMask = 0;
      this.blockedMask = 0;
   }

   public final void setMode(int mode) {
      this.mode = mode;
   }

   // Angle range test; the range wraps around when from > to
   public static boolean inRange(int angle, int from, int to) {
      int shift;
      if(from > to) {
         // Angles wrap at 256 whole units (1 << 24). The shift rotates from to 0, and the 0xFF0000
         // mask wraps the result and drops its fraction. For example, with from 240 and to 16,
         // angle 5 shifts to 21 ≤ 32 and is inside, while angle 100 shifts to 116 and is outside.
         shift = (1 << 24) - from;
         int shifted;
         return (shifted = angle + shift & 16711680) >= 0 && shifted <= to + shift;
      } else {
         return angle >= from && angle <= to;
      }
   }

   public final int getLinkMask(int ball) {
      if((this.computedMask & 1 << ball) == 0) {
         this.resolve(ball);
      }

      return this.linkMasks[ball];
   }

   public final int findNearestPocket(int ball) {
      int nearest = -1;
      int best = 2147483647;
      int pocket = -1;
      // Compares squared distances, so no square root is needed, and returns -1 when the ball
      // reaches no hole.
      int links = this.getLinkMask(ball);

      while((pocket = FixedPoint.getNextSetBit(links, pocket)) != -1) {
         int distSq;
         if((distSq = (int)((long)(Court.pockets[pocket][0] - this.points[ball][0]) * (long)(Court.pockets[pocket][0] - this.points[ball][0]) >> 16) + (int)((long)(Court.pockets[pocket][1] - this.points[ball][1]) * (long)(Court.pockets[pocket][1] - this.points[ball][1]) >> 16)) < best) {
            best = distSq;
            nearest = pocket;
         }
      }

      return nearest;
   }

   public final int getTargetX(int ball, int hole) {
      if((this.computedMask & 1 << ball) == 0) {
         this.resolve(ball);
      }

      int packed;
      // cache holds bits 8..23 of from in the high half and the same bits of to in the low half;
      // shifting back by 8 restores the value with its low 8 fraction bits zeroed. This method
      // returns the window start and getTargetY returns the end. Holes out of reach are never
      // written, so their entry keeps whatever was last stored, which is 0 at first.
      return (((packed = this.cache[(hole << 4) + ball]) >> 16 & '\uffff') << 8);
   }

   public final int getTargetY(int ball, int hole) {
      if((this.computedMask & 1 << ball) == 0) {
         this.resolve(ball);
      }

      int packed;
      return (((packed = this.cache[(hole << 4) + ball]) & '\uffff') << 8);
   }

   public final int getBlockedMask(int mask) {
      // Resolves every ball in mask when any of them is missing, and resolve skips balls already
      // computed. A set bit in the result means that ball had a clear line to at least one hole.
      if((this.computedMask & mask) != mask) {
         int ball = -1;

         while((ball = FixedPoint.getNextSetBit(mask, ball)) != -1) {
            this.resolve(ball);
         }
      }

      return this.blockedMask & mask;
   }

   public final boolean isReachable(int[] target, int ball, int hole) {
      // Starts 2.5 units beyond the ball on the side away from the hole. The Court.vectorLength
      // argument is evaluated before getTargetX, which may run resolve and overwrite the shared
      // scratch arrays.
      this.offsetPoint(tmpPos, ball, hole, 1);
      tmpVec[0] = target[0] - tmpPos[0];
      tmpVec[1] = target[1] - tmpPos[1];
      return inRange(Court.vectorLength(tmpVec), this.getTargetX(ball, hole), this.getTargetY(ball, hole));
   }

   public final int findHitIndex(int[] from, int[] to, int ignoreIndex) {
      tmpVec[0] = to[0] - from[0];
      tmpVec[1] = to[1] - from[1];
      Vec2.normalize(tmpVec, tmpVec);
      int hit;
      // A hit equal to ignoreIndex is reported as -1, the same as no hit.
      return (hit = Match.trace(this.points, from, tmpVec, tmpPos, this.mode)) != ignoreIndex && hit != -1?hit:-1;
   }

   public final boolean compareAxis(int side, int ball) {
      // Compares ball 0 with the given ball along x for sides 0 and 2 and along y for sides 1 and
      // 3; any other side gives false.
      switch(side) {
      case 0:
         return this.points[0][0] > this.points[ball][0];
      case 1:
         return this.points[0][1] < this.points[ball][1];
      case 2:
         return this.points[0][0] < this.points[ball][0];
      case 3:
         return this.points[0][1] > this.points[ball][1];
      default:
         return false;
      }
   }

   private void resolve(int ball) {
      if((this.computedMask & 1 << ball) == 0) {
         this.linkMasks[ball] = 0;
         int[] pos = this.points[ball];

         for(int hole = 0; hole < 6; ++hole) {
            int[] holePos = Court.holes[hole];
            int dist = FixedPoint.sqrt_bits((int)((long)(pos[0] - holePos[0]) * (long)(pos[0] - holePos[0]) >> 16) + (int)((long)(pos[1] - holePos[1]) * (long)(pos[1] - holePos[1]) >> 16));
            // Holes 2 and 3 accept balls within 84 units; the other holes accept balls within 96.
            byte reach = (byte)(hole != 2 && hole != 3?96:84);
            if(dist <= reach << 16) {
               tmpVec[0] = pos[0] - holePos[0];
               tmpVec[1] = pos[1] - holePos[1];
               int angle = Court.vectorLength(tmpVec);
               // Holes 2 and 3 also require the ball's angle from the hole to lie in 21..107 and
               // 149..235 respectively.
               if((hole != 2 || angle >= 21 << 16 && angle <= 107 << 16) && (hole != 3 || angle <= 235 << 16 && angle >= 149 << 16)) {
                  int from = BOUNDS[hole][0];
                  int to = BOUNDS[hole][1];
                  if(dist > 5 << 16) {
                     // The closer the ball, the wider the accepted angle range
                     int closeness = 0;
                     // closeness falls from 1.0 at 5 units to 0 at 60 and stays 0 beyond that, and
                     // the half-width is 42 + 22 * closeness. For example, a distance of 32.5
                     // gives closeness 0.5 and a half-width of 53, so the window runs from angle -
                     // 53 to angle + 53, wrapped.
                     if(dist <= 60 << 16) {
                        closeness = (int)(((long)((55 << 16) - (dist - (5 << 16))) << 16) / 3604480L);
                     }

                     int halfWidth = (((closeness ^ 22 << 16) & 0x8000000) != 0?-((int)((long)(-closeness) * (22 << 16) >> 16)):(int)((long)closeness * (22 << 16) >> 16)) + (42 << 16);
                     from = angle + (1 << 24) - halfWidth & 16711680;
                     to = angle + halfWidth & 16711680;
                  }

                  // Stores the window in the packed layout that getTargetX and getTargetY read; it
                  // is written even when the line later proves blocked.
                  this.cache[(hole << 4) + ball] = (from & 0xffff00) >> 8 << 16 | (to & 0xffff00) >> 8;
                  this.offsetPoint(tmpPos, ball, hole, 1);
                  int blocker;
                  // Traces from the ball to the hole, ignoring ball 0. A clear line sets the
                  // hole's link bit and the ball's blockedMask bit. Otherwise the ball is added to
                  // the blocker's ownerIndex, so moving that blocker in load invalidates this
                  // ball.
                  if((blocker = this.findHitIndex(pos, holePos, 0)) == -1) {
                     this.linkMasks[ball] = (byte)(this.linkMasks[ball] | 1 << hole);
                     this.blockedMask |= 1 << ball;
                  } else {
                     this.ownerIndex[blocker] |= 1 << ball;
                  }
               }
            }
         }

         // Marked computed even when no hole is in reach, so later queries do not repeat the scan.
         this.computedMask |= 1 << ball;
      }
   }

   public final int findHitIndexPlaceholderGuard() {
      return -1;
   }

   public final void reflectPoint(int[] point, int ball) {
      // Overwrites point with a spot 2.5 units (163840) from the ball, on the side opposite the
      // point it was given.
      point[0] = this.points[ball][0] - point[0];
      point[1] = this.points[ball][1] - point[1];
      Vec2.normalize(point, point);
      point[0] = this.points[ball][0] + (((point[0] ^ 0x28000) & 0x8000000) != 0?-((int)((long)(-point[0]) * 163840L >> 16)):(int)((long)point[0] * 163840L >> 16));
      point[1] = this.points[ball][1] + (((point[1] ^ 0x28000) & 0x8000000) != 0?-((int)((long)(-point[1]) * 163840L >> 16)):(int)((long)point[1] * 163840L >> 16));
   }

   public final void offsetPoint(int[] out, int ball, int hole, int scale) {
      // Sets out to ball + unit(ball - hole) * 2.5 * scale, so scale 1 places it 2.5 units beyond
      // the ball away from the hole, and scale 2 places it 5 units away.
      out[0] = this.points[ball][0] - Court.holes[hole][0];
      out[1] = this.points[ball][1] - Court.holes[hole][1];
      Vec2.normalize(out, out);
      out[0] = this.points[ball][0] + (((out[0] ^ scale * 163840) & 0x8000000) != 0?-((int)((long)(-out[0]) * (scale * 163840) >> 16)):(int)((long)out[0] * (scale * 163840) >> 16));
      out[1] = this.points[ball][1] + (((out[1] ^ scale * 163840) & 0x8000000) != 0?-((int)((long)(-out[1]) * (scale * 163840) >> 16)):(int)((long)out[1] * (scale * 163840) >> 16));
   }
}
