/*
 * Holds one candidate's state and turns it into three 16.16 fixed-point ratings, where 65536 is
 * 1.0. computeScore must run first: computeBonus scales its total by how far score is below 100.0,
 * and computeWeight maps score into a per-state band taken from slotOffsets. Both read node
 * positions and cached sector data from the NodeMap passed in. In states 3 and 4, computeBonus
 * also stores a negative timer back as 0. copy gives an independent duplicate, and the flag bits
 * set by setFlag feed the score.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPointMath;

public final class Agent
{
    /**
     * Per-state lower and upper weight bound as whole numbers, indexed by state 0 to 7;
     * computeWeight interpolates between the pair, and a row of zeros gives weight 0.0.
     */
    private static int[][] slotOffsets = new int[][] 
     {
      new int[]{10, 70},
      new int[] {20, 80},
      new int[] {0, 0},
      new int[] {0, 0},
      new int[] {0, 0},
      new int[] {30, 90},
      new int[] {0, 0},
      new int[] {40, 100}
     };
    /**
     * Divisors that turn speed and the distance from node 0 into ratios inside computeScore.
     */
    private static int rangeFar = Vectors.baseLength << 1;
    private static int rangeNear = Vectors.baseLength;
    int sector;
    int angle;
    int dist;
    int[] pos = new int[2];
    int[] prevPos = new int[2];
    int[] target = new int[2];
    int speed;
    int targetMask;
    short node;
    short prevNode;
    short tower;
    /**
     * -1 means no last node, which makes computeBonus skip its two distance terms.
     */
    short lastNode = -1;
    short towerKind;
    short kind;
    private int flags = 0;
    int score;
    int weight;
    int state;
    int bonus;
    /**
     * 100.0 in 16.16; computeBonus adds 100.0 minus this value, so at its starting value the timer
     * contributes nothing.
     */
    int timer = 6553600;
  
  /**
   * Fields are copied one by one into a new Agent whose pos, prevPos and target arrays come from
   * its own initialisers, so writing to the copy's arrays leaves this one untouched.
   */
  protected final Agent copy()
  {
      Agent localq = new Agent();
    localq.sector = this.sector;
    localq.angle = this.angle;
    localq.dist = this.dist;
    localq.pos[0] = this.pos[0];
    localq.pos[1] = this.pos[1];
    localq.target[0] = this.target[0];
    localq.target[1] = this.target[1];
    localq.prevPos[0] = this.prevPos[0];
    localq.prevPos[1] = this.prevPos[1];
    localq.node = this.node;
    localq.prevNode = this.prevNode;
    localq.lastNode = this.lastNode;
    localq.towerKind = this.towerKind;
    localq.tower = this.tower;
    localq.bonus = this.bonus;
    localq.state = this.state;
    localq.score = this.score;
    localq.weight = this.weight;
    localq.speed = this.speed;
    localq.targetMask = this.targetMask;
    localq.flags = this.flags;
    localq.kind = this.kind;
    localq.timer = this.timer;
    return localq;
  }
  
  public final void computeScore(NodeMap c1)
  {
    // Weighted sum of the factors below, whose weights total 150.0, so a candidate at full weight
    // on every term ends at 100.0.
    this.score = 0;
    // States 3, 4 and 6 always score 0.
    if ((this.state == 3) || (this.state == 4) || (this.state == 6)) {
      return;
    }
    // Each ternary of this form is a 16.16 multiply, here by 10.0; the two branches differ only in
    // the rounding direction of the shift.
    this.score += ((0xA0000 ^ this.sector) & 0x8000000) != 0 ? -(int)(-655360L * this.sector >> 16) : (int)(655360L * this.sector >> 16);
    int absAngle = this.angle < 0 ? -this.angle : this.angle;
    this.score += ((0xA0000 ^ absAngle) & 0x8000000) != 0 ? -(int)(-655360L * absAngle >> 16) : (int)(655360L * absAngle >> 16);
    if (this.targetMask != 0)
    {
      // The count of target bits is capped at 2, so this term adds at most 30.0.
      int i = FixedPointMath.bitCount(this.targetMask) < 2 ? FixedPointMath.bitCount(this.targetMask) : 2;
      this.score += i * 983040;
    }
    int tmp5_2 = (int)(((long)this.speed << 16) / rangeFar);
    this.score += ((tmp5_2 ^ 0x140000) & 0x8000000) != 0 ? -(int)(-tmp5_2 * 1310720L >> 16) : (int)(tmp5_2 * 1310720L >> 16);
    if (hasFlag(0)) {
      this.score += 1966080;
    }
    if (hasFlag(1)) {
      this.score += 1310720;
    }
    // Distance from node 0 to prevNode over rangeNear, weighted by 30.0.
    int tmp204_201 = (int)(((long)FixedPointMath.sqrt((int)((long)(c1.positions[0][0] - c1.positions[this.prevNode][0]) * (c1.positions[0][0] - c1.positions[this.prevNode][0]) >> 16) + (int)((long)(c1.positions[0][1] - c1.positions[this.prevNode][1]) * (c1.positions[0][1] - c1.positions[this.prevNode][1]) >> 16)) << 16) / rangeNear);
    this.score += ((tmp204_201 ^ 0x1E0000) & 0x8000000) != 0 ? -(int)(-tmp204_201 * 1966080L >> 16) : (int)(tmp204_201 * 1966080L >> 16);
    // Divides by 150.0, then multiplies by the plain integer 100. Example: sector 1.0 with every
    // other term 0 gives 10.0, then 10/150 is 4369 (0.0667), and times 100 is about 6.67.
    this.score = ((int)(((long)this.score << 16) / 9830400L));
    this.score *= 100;
  }
  
  /**
   * Sums the bonus terms, then scales the total by (100 - score)/100, so computeScore must have
   * run first. paramInt is a node index, or -1 for none; a match with node adds 20.0.
   */
  final void computeBonus(NodeMap c1, int paramInt)
  {
    this.bonus = 0;
    if (this.lastNode != -1)
    {
      // (48.0 - distance from target to the last node)/48.0, times 40.0. The ratio is not clamped,
      // so a distance beyond 48.0 makes this term negative.
      int i = (int)(((long)(3145728 - FixedPointMath.sqrt((int)((long)(this.target[0] - c1.positions[this.lastNode][0]) * (this.target[0] - c1.positions[this.lastNode][0]) >> 16) + (int)((long)(this.target[1] - c1.positions[this.lastNode][1]) * (this.target[1] - c1.positions[this.lastNode][1]) >> 16))) << 16) / 3145728L);
      this.bonus += ((0x280000 ^ i) & 0x8000000) != 0 ? -(int)(-2621440L * i >> 16) : (int)(2621440L * i >> 16);
      // Same form for the last node's distance from the towerKind sector offset, over 84.0 and
      // times 20.0.
      i = (int)(((long)(5505024 - FixedPointMath.sqrt((int)((long)(c1.positions[this.lastNode][0] - Vectors.sectorOffsets[this.towerKind][0]) * (c1.positions[this.lastNode][0] - Vectors.sectorOffsets[this.towerKind][0]) >> 16) + (int)((long)(c1.positions[this.lastNode][1] - Vectors.sectorOffsets[this.towerKind][1]) * (c1.positions[this.lastNode][1] - Vectors.sectorOffsets[this.towerKind][1]) >> 16))) << 16) / 5505024L);
      this.bonus += ((0x140000 ^ i) & 0x8000000) != 0 ? -(int)(-1310720L * i >> 16) : (int)(1310720L * i >> 16);
    }
    if ((paramInt != -1) && (this.node == paramInt)) {
      this.bonus += 1310720;
    }
    if ((this.state == 3) || (this.state == 4))
    {
      // The clamp keeps the term below at 100.0 or less.
      this.timer = (0 > this.timer ? 0 : this.timer);
      this.bonus += (6553600 - this.timer);
    }
    else
    {
      // Adds 5.0 per obstacle weight of the current node.
      this.bonus += 327680 * Obstacles.obstacleWeight(this.node);
      // doneBits first computes sector data for every node in Obstacles.blockMask, then returns
      // those with a clear sector. Only when that mask's value is at most 2 do target bits inside
      // blockMask add 10.0 each.
      int i = c1.doneBits(Obstacles.blockMask);
      if (i <= 2)
      {
        int j = FixedPointMath.bitCount(this.targetMask & Obstacles.blockMask);
        this.bonus += (j * 655360);
      }
    }
    // k = (100 - score)/100. Example: score 60.0 gives k = 0.4, so a 30.0 bonus becomes 12.0;
    // score 100.0 reduces it to zero.
    int k = (int)(((long)(6553600 - this.score) << 16) / 6553600L);
    this.bonus = ((this.bonus ^ k) & 0x8000000) != 0 ? -(int)((long)-this.bonus * k >> 16) : (int)((long)this.bonus * k >> 16);
  }
  
  /**
   * Result is low + (high - low) * score * factor / 100, with low and high from
   * slotOffsets[state]. state must be 0 to 7, and computeScore must have run.
   */
  final void computeWeight(NodeMap c1)
  {
    if ((this.state == 3) || (this.state == 4) || (this.state == 6))
    {
      this.weight = 0;
      return;
    }
    // The factor stays 1.0 for states without a case. Each case clamps a measure to [0, limit] and
    // divides by the limit: node-to-tower distance over 84.0, the angle over 64.0, the same
    // distance over 24.0, and prevNode-to-node distance over 12.0.
    int i = 65536;
    switch (this.state)
    {
      case 0: 
          int j = FixedPointMath.sqrt((int)((long)(c1.positions[this.node][0] - Vectors.sectorOffsets[this.tower][0]) * (c1.positions[this.node][0] - Vectors.sectorOffsets[this.tower][0]) >> 16) +
              (int)((long)(c1.positions[this.node][1] - Vectors.sectorOffsets[this.tower][1]) * (c1.positions[this.node][1] - Vectors.sectorOffsets[this.tower][1]) >> 16));
         j = j < 0 ? 0 : (j > 5505024 ? 5505024 : j);
         i = (int)(((long)j << 16) / 5505024L);
         break;
      case 1: 
        int k = Vectors.angleBetween(c1.positions[this.node], Vectors.sectorOffsets[this.tower], c1.positions[0]);
        k = k < 0 ? 0 : (k > 4194304 ? 4194304 : k);
        i = (int)(((long)k << 16) / 4194304L);
        break;
      case 7: 
        int m = FixedPointMath.sqrt((int)((long)(c1.positions[this.node][0] - Vectors.sectorOffsets[this.tower][0]) * (c1.positions[this.node][0] - Vectors.sectorOffsets[this.tower][0]) >> 16) +
            (int)((long)(c1.positions[this.node][1] - Vectors.sectorOffsets[this.tower][1]) * (c1.positions[this.node][1] - Vectors.sectorOffsets[this.tower][1]) >> 16));
        m = m < 0 ? 0 : (m > 1572864 ? 1572864 : m);
        i = (int)(((long)m << 16) / 1572864L);
        break;
      case 5: 
        int n = FixedPointMath.sqrt((int)((long)(c1.positions[this.prevNode][0] - c1.positions[this.node][0]) * (c1.positions[this.prevNode][0] - c1.positions[this.node][0]) >> 16) +
            (int)((long)(c1.positions[this.prevNode][1] - c1.positions[this.node][1]) * (c1.positions[this.prevNode][1] - c1.positions[this.node][1]) >> 16));
        n = n < 0 ? 0 : (n > 786432 ? 786432 : n);
        i = (int)(((long)n << 16) / 786432L);
    }
    this.weight = 0;
    // Example: state 0, score 50.0 and factor 0.5 give 25.0. Dividing by 100 gives 0.25, and 10 +
    // 60 * 0.25 = 25.0.
    this.weight = ((this.score ^ i) & 0x8000000) != 0 ? -(int)((long)-this.score * i >> 16) : (int)((long)this.score * i >> 16);
    int i1 = slotOffsets[this.state][0] << 16;
    int i2 = slotOffsets[this.state][1] << 16;
    int i4 = i2 - i1;
    this.weight = (int)(((long)this.weight << 16) / 6553600L);
    this.weight = (i1 + (((i4 ^ this.weight) & 0x8000000) != 0 ? -(int)((long)-i4 * this.weight >> 16) : (int)((long)i4 * this.weight >> 16)));
  }
  
  final boolean hasFlag(int paramInt)
  {
    // Tests bit paramInt of flags; bits 0 and 1 add 30.0 and 20.0 to the score.
    if ((this.flags & 1 << paramInt) != 0) {
      return true;
    }
    return false;
  }
  
  final void setFlag(int paramInt)
  {
    this.flags |= 1 << paramInt;
  }
}
