/*
 * Holds one shot's parameters: strength, angle, curve, rotation, the indexes of the balls, pocket
 * and corner it involves, a flag bitset, and a derived score and rating. calculateScore turns
 * these inputs and the table's ball positions into a difficulty percentage inside the band
 * typeRanges gives the shot type. calculateRating then weighs positions around pocketIndex and
 * lastSlot and discounts by that score, so it needs calculateScore's result already in score.
 * Amounts are 16.16 fixed point, where 0x10000 is 1.0 and 0xa0000 is 10.0.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

public final class BallState {
	// per shot type: {lowest, highest} score in percent
	public static final int[][] typeRanges = {{0,0},{10,90},{50,100},{30,100},{60,100},{10,50},{30,80},{50,90}}; 
	
	int strength, angle, accuracy;
	int targetPos[] = new int[2];
 	int[] velocity = new int[2];
 	int[] position = new int[2];
 	int rotation;
 	int curve;
 	short fromIndex;
 	short toIndex;
 	short cueIndex;
 	short ballIndex;
 	short pocketIndex = -1;
 	short lastSlot; 
 	short kind;
 	private int flags = 0;
	int score;
 	int type;
 	int rating;
	int fatigue = 100;
	/**
	 * Read from TrackGeometry.fullLength once at class initialisation; rotation is measured
	 * against twice that length and ball distances against the length itself.
	 */
	private static int maxBonus = TrackGeometry.fullLength << 1;
	private static int baseBonus = TrackGeometry.fullLength;

	/**
	 * Arrays are copied element by element, so the copy shares no arrays with this state and can
	 * be changed on its own.
	 */
	protected final BallState copy() {
 		BallState copy = new BallState();
 		copy.strength = strength;
 		copy.angle = angle;
 		copy.accuracy = accuracy;
 		copy.targetPos[0] = targetPos[0];
 		copy.targetPos[1] = targetPos[1];
 		copy.position[0] = position[0];
 		copy.position[1] = position[1];
 		copy.velocity[0] = velocity[0];
 		copy.velocity[1] = velocity[1];
 		copy.fromIndex = fromIndex;
 		copy.toIndex = toIndex;
 		copy.pocketIndex = pocketIndex;
 		copy.lastSlot = lastSlot;
 		copy.cueIndex = cueIndex;
 		copy.ballIndex = ballIndex;
 		copy.rating = rating;
 		copy.type = type;
 		copy.score = score;
 		copy.rotation = rotation;
 		copy.curve = curve;
 		copy.flags = flags;
 		copy.kind = kind;
 		copy.fatigue = fatigue;
 		return copy;
 	}

	/**
	 * Types 5, 6 and 7 count as fouls: calculateScore measures them from fromIndex and skips the
	 * per-type distance term.
	 */
	final boolean isFoulType()
	{
		if (type == 5 || type == 6 || type == 7)
			return true;
		return false;
	}
	
	public final void calculateScore(PoolTable table) 
	{
		score = 0;
		// Type 0 keeps score 0 and adds no terms.
		if (type == 0)
			return;
		// Each of these terms adds ten per unit: strength 1.0 adds 10.0, and the angle counts by
		// magnitude, so both directions score alike.
		score += FixedPoint.fpMul(0xa0000, strength);
		score += FixedPoint.fpMul(0xa0000, Math.abs(angle));
		if (curve != 0)
		{
			int direction = FixedPoint.getBitCount(curve);
			score += direction * (0xa0000);
		}
		// Rotation counts as a fraction of maxBonus capped at 1.0, worth up to 20.0; flag 0 adds a
		// flat 30.0.
		int bonus = Math.min(1<<16, VecMath.divFP(rotation, maxBonus));
		score += FixedPoint.fpMul(bonus, 0x140000);
		if (hasFlag(0))
			score += 0x1e0000;

		if (!isFoulType()) 
		{
			int dist;
			// Non-foul shots add up to 50.0 for the distance from ball 0 to the toIndex ball,
			// reaching the full amount at fullLength or beyond.
			bonus = Math.min(1<<16, VecMath.divFP(dist = VecMath.distance(table.ballPos[0], table.ballPos[toIndex]), baseBonus));
			score += FixedPoint.fpMul(bonus, 0x320000);
			
			// Each type then adds up to 30.0 for a distance clamped into its own span: 84.0 for
			// types 1 and 2, 12.0 for type 3, 24.0 for type 4; any other type adds nothing here.
			int foulVector = 0;
			switch (type) 
			{
			case 1:
			case 2:
				foulVector = VecMath.distance(table.ballPos[fromIndex], TrackGeometry.cornerPositions[cueIndex]);
				foulVector = VecMath.divFP(FixedPoint.clamp(foulVector, 0, 0x540000), 0x540000);
				break;
			case 3:
				foulVector = VecMath.distance(table.ballPos[toIndex], table.ballPos[fromIndex]);
				foulVector = VecMath.divFP(FixedPoint.clamp(foulVector, 0, 0x0c0000), 0x0c0000);
				break;
			case 4:
				foulVector = TrackGeometry.distanceToWall(table.ballPos[fromIndex], ballIndex);
				foulVector = VecMath.divFP(FixedPoint.clamp(foulVector, 0, 0x180000), 0x180000);
				break;
			}
			score += FixedPoint.fpMul(foulVector, 0x1e0000);
		}
		else
		{
			int dist;
			// Fouls measure from ball 0 to the fromIndex ball instead, with the same 50.0 cap.
			bonus = Math.min(1<<16, VecMath.divFP(dist = VecMath.distance(table.ballPos[0], table.ballPos[fromIndex]), baseBonus));
			score += FixedPoint.fpMul(bonus, 0x320000);
		}
		// The total is capped at 100.0 and becomes a 0..1 fraction, e.g. 60.0 gives 0.6, and type
		// 2 {50,100} then yields 50 + 50 * 0.6 = 80.
		score = Math.min(score, 0x640000);
		score = VecMath.divFP(score, 0x640000);
		// The sign branches shift negative values by magnitude, so the final shift truncates
		// toward zero instead of rounding down.
		int range = ((typeRanges[type][1] - typeRanges[type][0])<0?-(-(typeRanges[type][1] - typeRanges[type][0])<<16):((typeRanges[type][1] - typeRanges[type][0])<<16));
		int base = ((typeRanges[type][0]<0?-(-typeRanges[type][0]<<16):(typeRanges[type][0]<<16)));
		score = base + FixedPoint.fpMul(range, score);
		score=(score<0?-(-score>>16):(score>>16));
	}

	final void calculateRating(PoolTable table, int vector) 
	{
		rating = 0;
		// With a pocket set, up to 40.0 is earned for nearness of position to ballPos[pocketIndex]
		// over a 48.0 span, and up to 20.0 for that point's nearness to the lastSlot corner over
		// 84.0; neither is clamped, so distances past the span subtract.
		if (pocketIndex != -1) 
		{
			int foulVector = VecMath.divFP(0x300000 - VecMath.distance(position, table.ballPos[pocketIndex]), 0x300000);
			rating += FixedPoint.fpMul(0x280000, foulVector);
			foulVector = VecMath.divFP(0x540000 - VecMath.distance(table.ballPos[pocketIndex], TrackGeometry.cornerPositions[lastSlot]), 0x540000);
			rating += FixedPoint.fpMul(0x140000, foulVector);
		}
		// vector names the wanted ball, or -1 for none; only a shot whose fromIndex equals it
		// earns the extra 20.0.
		if (vector == -1 || fromIndex != vector)
		{
			// not intended target ball
		}
		else 
		{
			rating += 0x140000;
		}
		// Types 5 and 6 earn 100 minus fatigue, with fatigue floored at 0; type 7, though a foul
		// for isFoulType, takes the other branch.
		if (type == 5 || type == 6)
		{
			fatigue = Math.max(0, fatigue);
			rating += (100 - fatigue)<0?-(-(100 - fatigue)<<16):((100 - fatigue)<<16);
		}
		else 
		{
			// Other types add 10.0 per scoreOf value of the fromIndex ball, and when getBitCount
			// of the active mask is 2 or less, a further 10.0 per getBitCount of curve within that
			// mask.
			rating += 0xa0000 * PoolTable.scoreOf(fromIndex);
			int heuristic;
			if ((heuristic = FixedPoint.getBitCount(table.maskFor(PoolTable.activeMask))) <= 2)
			{
				heuristic = FixedPoint.getBitCount(curve & PoolTable.activeMask);
				rating += heuristic * (0xa0000);
			}
		}
		// The total is scaled by (100 - score) / 100, so a harder shot rates lower: 60.0 with
		// score 75 gives 15.
		int foulVector = VecMath.divFP(0x640000 - ((score<0?-(-score<<16):(score<<16))), 0x640000);
		rating = FixedPoint.fpMul(rating, foulVector);
		rating=(rating<0?-(-rating>>16):(rating>>16));
	}

	/**
	 * value selects a bit; Java masks int shift counts to five bits, so value 32 reads the same
	 * bit as 0.
	 */
	final boolean hasFlag(int value) 
	{
		if ((flags & (1 << value)) == 0)
			return false;
		return true;
	}

	/**
	 * Bits are only ever set, never cleared, so a flag stays on for the life of this state and its
	 * copies.
	 */
	final void setFlag(int value) 
	{
		flags |= (1 << value);
	}
	
}
