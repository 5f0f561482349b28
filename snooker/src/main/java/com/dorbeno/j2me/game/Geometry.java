/*
 * Computes ball, cushion, jaw and pocket geometry for the snooker table in 16.16 fixed point (1.0
 * is 0x10000), with the table centre at the origin, x across the width and y along the length.
 * Table sizes given in centimetres are converted into the units of the ball and pocket sizes.
 * Static tables describe the four straight cushion lines, the six pockets and the round jaws on
 * each side of every pocket mouth. doBallIntersectCushion is the main path: it finds the first
 * straight cushion that a ball step crosses, using getLineLineIntersect, and near a pocket mouth
 * hands the step to doHitJaws, which sweeps the ball against the jaw circles. Many methods keep
 * intermediate vectors in shared static arrays, so calls must not overlap, and objCushion stays
 * zero until make3dCushion runs.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

//this class is used to compute the ballistics of balls interacting with each-other,
//the table, cushions, jaws and pockets.


class Geometry
{

	/**
	 * Centimetre measurements are multiplied by this factor so they share units with the ball and
	 * pocket sizes, which are given directly; e.g. the 5.2 cm cushion depth becomes about 2.047.
	 */
	public final static int cCMtoInches = FixedPoint.stringToFP("0.39370"); //centimetres to inches

	public final static int cPocketRadius =			FixedPoint.stringToFP("3.00");	//radius of pocket


	/**
	 * About 2.047 units; this depth is added at both ends of the playing area to get the physical
	 * table size, and it is reused as the radius of every jaw lip.
	 */
	public final static int cCushionDepth =			VecMath.mulFP(FixedPoint.stringToFP("5.2"), cCMtoInches); //y depth of cushion on wall
	public final static int cCushionHeight =			VecMath.mulFP(FixedPoint.stringToFP("4.5"), cCMtoInches);	  //z height of cushion

	public final static int cMiddleLipRadius =		cCushionDepth;	//radius of lip for centre cushions
	public final static int cCornerLipRadius =		cCushionDepth;	//radius of lip for corner cushions
	/**
	 * make3dCushion and circleJaw use this to place the corner jaw lips this far along each wall
	 * from the corner.
	 */
	public final static int cCornerDrop =				FixedPoint.stringToFP("4.0");	//drop caused by 45 degree corner lip into diagonal of pocket

	/**
	 * About 143.66 by 73.23 units; with two cushion depths added, the physical half sizes come to
	 * about 73.88 and 38.66.
	 */
	public final static int cTableLengthWC =			VecMath.mulFP(FixedPoint.stringToFP("364.9"), cCMtoInches); //length of the playing area without cushions
	public final static int cTableWidthWC =			VecMath.mulFP(FixedPoint.stringToFP("186.0"), cCMtoInches);


	public final static int cBallDiameter =			FixedPoint.stringToFP("2.25");
	public final static int cTableQuarter = cTableLengthWC/4 + cCushionDepth;	//quarter of table length

	public final static int cTableLength=			cTableLengthWC + (cCushionDepth<<1);	//size of physical table
	public final static int cTableWidth=				cTableWidthWC + (cCushionDepth<<1);
	public final static int cHalfTableWidth=			cTableWidth>>1;
	public final static int cHalfTableLength=			cTableLength>>1;

	public final static int cDRadius =					cTableWidthWC/6;
	public final static int cBallRadius=				cBallDiameter>>1;
	/**
	 * Measured from the table centre: the playing surface ends at cHalfTableLength -
	 * cCushionDepth, so the baulk line sits 29.0 inside that end (about 42.83 from the centre),
	 * and vCentreOfD puts it on the negative y side; the black spot sits 12.75 inside an end.
	 */
	public final static int cBaulkLine =				cHalfTableLength - cCushionDepth - FixedPoint.stringToFP("29.0");
	public final static int cBlackSpot =				cHalfTableLength - cCushionDepth - FixedPoint.stringToFP("12.75");
	public final static int cPinkSpot =					cHalfTableLength/2;

	public final static int cHeightOfTable =			VecMath.mulFP(FixedPoint.stringToFP("102.741"), cCMtoInches);

	public final static int cTopCameraZ = FixedPoint.stringToFP("0.825");

	public final static int cMiddlePushBack =			VecMath.mulFP(FixedPoint.stringToFP("3.0"), cCMtoInches); //pushback for middle pocket from corners

	/**
	 * Pocket centres sit on the outer table edge; the middle pockets are pushed further out in x
	 * by cMiddlePushBack (about 1.18), to about 39.84.
	 */
	public final static int cCornerPocketX=		cHalfTableWidth; //x offset of corner pockets from centre
	public final static int cCornerPocketY=		cHalfTableLength; //y offset of corner pocket from centre
	public final static int cMiddlePocketX=		cHalfTableWidth + cMiddlePushBack; //x offset of middle pocket from centre

	/**
	 * Range for a ball centre: the playing area less one ball diameter and 64 raw units, so each
	 * half value is the half playing size minus a ball radius minus 32 raw units.
	 */
	public final static int cTableLengthWCAB=			cTableLengthWC - cBallDiameter - 64;
	public final static int cTableWidthWCAB=				cTableWidthWC - cBallDiameter - 64;
	public final static int cHalfTableWidthWCAB=		cTableWidthWCAB>>1;
	public final static int cHalfTableLengthWCAB=	cTableLengthWCAB>>1;
	/**
	 * These limits lie 64 raw units inside the straight cushion lines in vCushionCorner and 32
	 * inside the WCAB halves; doBallIntersectCushion treats a point with |x| and |y| both below
	 * them as clear of every cushion.
	 */
	public final static int cEdgeOfTableWidth=		cHalfTableWidth - cBallRadius - cCushionDepth - 64;
	public final static int cEdgeOfTableLength=		cHalfTableLength - cBallRadius - cCushionDepth - 64;


	/**
	 * Clamps each axis in place, independently, to the WCAB ball-centre range, so a point beyond a
	 * corner snaps to that corner.
	 */
	public static void limitPointToTable(int[] inout_pos)
	{
		if (inout_pos[0] < -cHalfTableWidthWCAB)
			inout_pos[0] = -cHalfTableWidthWCAB;
		else
		if (inout_pos[0] > cHalfTableWidthWCAB)
			inout_pos[0] = cHalfTableWidthWCAB;

		if (inout_pos[1] < -cHalfTableLengthWCAB)
			inout_pos[1] = -cHalfTableLengthWCAB;
		else
		if (inout_pos[1] > cHalfTableLengthWCAB)
			inout_pos[1] = cHalfTableLengthWCAB;
	}

	/**
	 * Inclusive box test against the outer table, cushions included; pointOnTableWithoutCushions
	 * does the same test against the smaller ball-centre range.
	 */
	public static final boolean pointOnTable(int[] pos)
	{
		if (pos[0] >= -cHalfTableWidth && pos[0] <= cHalfTableWidth && pos[1] >= -cHalfTableLength && pos[1] <= cHalfTableLength)
			return true;

		return false;
	}

	public static final boolean pointOnTableWithoutCushions(int[] pos)
	{
		if (pos[0] >= -cHalfTableWidthWCAB && pos[0] <= cHalfTableWidthWCAB && pos[1] >= -cHalfTableLengthWCAB && pos[1] <= cHalfTableLengthWCAB)
			return true;

		return false;
	}


	/**
	 * The input components are copied to locals before anything is written, so out may be the same
	 * array as in.
	 */
	public static final void rotateVector(int[] out, int[] in, int angle)
	{
		int a = in[0];
		int b = in[1];
		int sin, cos;

		// Wraps the angle into 0..16777216; adding 4194304, a quarter of that range, turns the
		// sine lookup into the cosine.
		while (angle < 0)
			angle += 16777216;

		while (angle > 16777216)
			angle -= 16777216;

		cos = FixedPoint.sinLut(angle+4194304);
		sin = FixedPoint.sinLut(angle);

		// Standard rotation x' = x cos - y sin, y' = x sin + y cos; e.g. (1,0) turned by 4194304
		// gives (0,1).
		out[0] = VecMath.mulFP(a,cos) - VecMath.mulFP(b,sin);

		out[1] = VecMath.mulFP(a,sin) + VecMath.mulFP(b,cos);

	}


	private static int []reverse = new int[2];
	/**
	 * Gives out = indir - 2(normal·indir)normal, which is the mirror image only when normal has
	 * unit length; e.g. indir (1,-1) with normal (0,1) gives (1,1). out must not be the same array
	 * as indir, because out[0] is overwritten before indir[0] is added back.
	 */
	public static final void reflect2d(int[] out, int[] normal, int[] indir)
	{
		int d;

		reverse[0] = -indir[0];
		reverse[1] = -indir[1];

		d = VecMath.dot2d(normal,reverse);
		//double the projection
		d = VecMath.mulFP(d, 0x20000);

		out[0] = VecMath.mulFP(normal[0], d);
		out[1] = VecMath.mulFP(normal[1], d);

		out[0] += indir[0];
		out[1] += indir[1];

	}

	private static int []fp_r = new int[2];
	private static int []fp_v = new int[2];

	/**
	 * Turns the direction A to B by 90 degrees to (-(By-Ay), Bx-Ax), normalizes it and dots it
	 * with A - pt, giving a signed perpendicular distance that is negative on the side this normal
	 * points to; e.g. A=(0,0), B=(1,0), pt=(0,1) gives -1.0. The work is kept in the shared fp_r
	 * and fp_v arrays.
	 */
	public final static int pointLineDist(int [] fp_A, int [] fp_B, int [] fp_pt)
	{

		int fp_d;

		fp_r[0] = fp_A[0] - fp_pt[0];
		fp_r[1] = fp_A[1] - fp_pt[1];
		fp_v[0] = -(fp_B[1]-fp_A[1]);
		fp_v[1] = fp_B[0]-fp_A[0];

		VecMath.norm2d(fp_v, fp_v);

		fp_d = VecMath.dot2d(fp_v, fp_r);

		return fp_d;
	}

	/**
	 * Returns t such that vB + t*vBn lies on the line through vA along vAn, by setting the 2D
	 * cross product of vAn with (that point - vA) to zero. With vA=(0,0), vAn=(1,0), vB=(0,-2),
	 * vBn=(0,1): a=-2, b=0, c=-1, t=2, the point (0,0). t is a distance only when vBn has unit
	 * length.
	 */
	public static int getLineLineIntersect(int[]vA, int []vAn, int []vB, int []vBn)
	{
		int a, b, c;
		int tb;

		a = VecMath.mulFP(vAn[0], vB[1]-vA[1]);
		b = VecMath.mulFP(vAn[1], vB[0]-vA[0]);
		c = VecMath.mulFP(vAn[1], vBn[0]) - VecMath.mulFP(vAn[0], vBn[1]);

		// Parallel directions give c == 0 and a result of 0, which callers cannot tell apart from
		// a crossing exactly at vB.
		if (c != 0)
		{
			tb = VecMath.divFP(a-b, c);

			return tb;
		}
		else
			return 0;

	}

	/**
	 * Returns false and leaves out_pt untouched when the parameter is 0, that is for parallel
	 * lines or a crossing exactly at vB.
	 */
	public static boolean getLineLineIntersect(int []out_pt, int[]vA, int []vAn, int []vB, int []vBn)
	{
		int tb;

		tb = getLineLineIntersect(vA, vAn, vB, vBn);

		if (tb != 0)
		{
			out_pt[0] = vB[0] + VecMath.mulFP(vBn[0], tb);
			out_pt[1] = vB[1] + VecMath.mulFP(vBn[1], tb);
			return true;
		}
		else
			return false;
	}

	//find where the ray from vA along vAn crosses the line vB, vBn
	public static boolean getLineLineIntersectForward(int []out_pt, int[]vA, int []vAn, int []vB, int []vBn)
	{
		int tb;

		// The arguments are swapped so the parameter runs along A's ray; only crossings strictly
		// ahead of vA are accepted.
		tb = getLineLineIntersect(vB, vBn, vA, vAn);

		if (tb > 0)
		{
			out_pt[0] = vA[0] + VecMath.mulFP(vAn[0], tb);
			out_pt[1] = vA[1] + VecMath.mulFP(vAn[1], tb);
			return true;
		}
		else
			return false;
	}

	private static int []temp_dir = new int[2];
	private static int []temp_ortho = new int[2];

	/**
	 * A circle of radiusA moving from `from` to `to` is tested against a fixed circle at centreB.
	 * The test takes the closest approach on the path, requires it to be ahead of `from` and
	 * nearer than the sum of the radii, then computes the first-touch centre with
	 * getCircleCircleContactPosition. That point is accepted only when it lies within the step.
	 * temp_dir, temp_ortho and temp_out are shared scratch.
	 */
	public static boolean getCircleHitsCircleIntersect(int []out_ghostPos, int []from, int []to, int []centreB, int radiusA, int radiusB)
	{
		int f_t;
		int distFromCentre, dist_intersect, dist_travelled;

		// temp_dir becomes the unit path direction, and dist_travelled keeps the step length that
		// norm2d returns.
		temp_dir[0] = to[0] - from[0];
		temp_dir[1] = to[1] - from[1];

		dist_travelled = (int)VecMath.norm2d(temp_dir, temp_dir);

		temp_ortho[0] = -temp_dir[1];
		temp_ortho[1] = temp_dir[0];

		//project centre B onto the path of A
		f_t = getLineLineIntersect(centreB,temp_ortho,from,temp_dir);
		// f_t is the distance along the path to the foot of the perpendicular from centreB; at 0
		// or below, B is level with or behind the start and no hit is reported.
		if (f_t > 0)
		{
			//closest point on the path to centre B
			temp_out[0] = from[0] + VecMath.mulFP(temp_dir[0], f_t);
			temp_out[1] = from[1] + VecMath.mulFP(temp_dir[1], f_t);
			//check against circle B
			distFromCentre = FixedPoint.sqrt_bits(VecMath.mulFP((centreB[0]-temp_out[0]),(centreB[0]-temp_out[0])) + VecMath.mulFP((centreB[1]-temp_out[1]),(centreB[1]-temp_out[1])));

			if (distFromCentre < radiusA + radiusB)
			{
				getCircleCircleContactPosition(temp_out, from, to, centreB, radiusA, radiusB);
				dist_intersect = FixedPoint.sqrt_bits(VecMath.mulFP((from[0]-temp_out[0]),(from[0]-temp_out[0])) + VecMath.mulFP((from[1]-temp_out[1]),(from[1]-temp_out[1])));
				// The contact lies before the closest approach, so it can fall within the step
				// even when the closest approach does not.
				if (dist_intersect <= dist_travelled)
				{
					out_ghostPos[0] = temp_out[0];
					out_ghostPos[1] = temp_out[1];
					return true;
				}
			}
		}

		return false;
	}

	private static int []ptA = new int[2];
	private static int []ptB = new int[2];
	private static boolean hitOnCorner = false;
	private static int []ptCorner = new int[2];

	/**
	 * Sweeps a circle of radiusA against the objCushion segment from start_index to start_index+1,
	 * so make3dCushion must have filled objCushion first. The segment line is offset by radiusA
	 * along its normal, and the path must cross it within the segment. Otherwise the method falls
	 * back to a point test against one segment end, setting hitOnCorner and ptCorner for
	 * calcLineTangent.
	 */
	public static boolean getCircleHitsLineIntersect(int []out_ghostPos, int []from, int []to, int start_index, int radiusA)
	{
		int dist_travelled;
		int f_t, f_s, d, d2, d3;

		// Reset on each call so that calcLineTangent uses the corner only when this call hit it.
		hitOnCorner = false;

		temp_dir[0] = to[0] - from[0];
		temp_dir[1] = to[1] - from[1];

		dist_travelled = (int)VecMath.norm2d(temp_dir, temp_dir);

		ptA[0] = objCushion[start_index][0];
		ptA[1] = objCushion[start_index][1];
		ptB[0] = objCushion[start_index+1][0];
		ptB[1] = objCushion[start_index+1][1];

		// temp_ortho is the unit direction from A to B, length is the segment length, and
		// temp_normal is (-y, x), the side on which pointLineDist gives negative values.
		temp_ortho[0] = ptB[0] - ptA[0];
		temp_ortho[1] = ptB[1] - ptA[1];
		int length = VecMath.norm2d(temp_ortho, temp_ortho);
		temp_normal[0] = -temp_ortho[1];
		temp_normal[1] = temp_ortho[0];

		// Signed distances of the step's two ends from the unshifted cushion line, kept for the
		// fallback test further down.
		d = pointLineDist(ptA, ptB, from);

		d2 = pointLineDist(ptA, ptB, to);

		//shift offset line along normal by radius
		ptA[0] += VecMath.mulFP(temp_normal[0], radiusA);
		// Only ptA moves, so the offset line is ptA plus multiples of temp_ortho; ptB keeps its
		// original position.
		ptA[1] += VecMath.mulFP(temp_normal[1], radiusA);

		//check for ghost collision with offset line
		f_t = getLineLineIntersect(from, temp_dir, ptA, temp_ortho);
		// f_t is where the crossing lies along the offset line from the shifted ptA; it must be
		// more than 64 raw units past the start and short of the segment length.
		if (f_t>64 && f_t<length) // intersection point
		{
			//get intersect parameter with the table segment
			f_s = getLineLineIntersect(ptA,temp_ortho,from,temp_dir);
			// f_s is how far along the path the crossing lies; it must be beyond a 64-raw-unit
			// margin and within this step.
			if (f_s >64 && f_s < dist_travelled)
			{
				//intersection point of ghost ball and cushion
				ptCorner[0] = from[0] + VecMath.mulFP(temp_dir[0], f_s);
				ptCorner[1] = from[1] + VecMath.mulFP(temp_dir[1], f_s);

				d3 = pointLineDist(ptA, ptB, ptCorner);
				if (d3 < 0 && d3 > -cBallRadius)
				{
				}

				// The crossing becomes the contact only when it lies inside the outer table box.
				if (pointOnTable(ptCorner))
				{
					out_ghostPos[0] = ptCorner[0];
					out_ghostPos[1] = ptCorner[1];
					return true;
				}
			}

			// With no usable crossing, a step counts as already touching, reported at `from`, when
			// it ends on the normal side within a ball radius less 256 raw units of the line and
			// nearer the line than it started; d2 > d with d2 negative means d is negative too.
			if (d2 < 0 && d2 > -cBallRadius+256 && d2 > d)
			{
				out_ghostPos[0] = from[0];
				out_ghostPos[1] = from[1];
				return true;
			}
		}
		else
		{
			int lensq_a, lensq_b;

			//find the nearest corner to the line, A or B
			ptA[0] = objCushion[start_index][0];
			ptA[1] = objCushion[start_index][1];

			// Picks the segment end with the smaller squared distance from the table centre (the
			// origin), not from the ball.
			lensq_a = VecMath.mulFP(ptA[0],ptA[0]) + VecMath.mulFP(ptA[1],ptA[1]);
			lensq_b = VecMath.mulFP(ptB[0],ptB[0]) + VecMath.mulFP(ptB[1],ptB[1]);

			if (lensq_a < lensq_b)
			{
				ptCorner[0] = ptA[0];
				ptCorner[1] = ptA[1];
			}
			else
			{
				ptCorner[0] = ptB[0];
				ptCorner[1] = ptB[1];
			}

			// The end is tested as a circle of radius 0, so contact happens when the moving
			// circle's edge reaches the point.
			if (getCircleHitsCircleIntersect(out_ghostPos, from, to, ptCorner, radiusA, 0))
			{
				// Marks that ptCorner, not the segment, was hit, so calcLineTangent takes the
				// tangent around it.
				hitOnCorner = true;
				return true;
			}
		}

		return false;
	}

	/**
	 * Scratch shared by getCircleHitsLineIntersect and circleOverlapsCircle, so a call to one
	 * overwrites the other's normal.
	 */
	private static int []temp_normal = new int[2];

	/**
	 * Strict test: centres exactly the sum of the radii apart do not count as overlapping.
	 */
	public static boolean circleOverlapsCircle(int []centreA, int radiusA, int []centreB, int radiusB)
	{
		int dist, sum_radii;

		sum_radii = radiusA + radiusB;

		//calc displacement normal
		temp_normal[0] = centreA[0] - centreB[0];
		temp_normal[1] = centreA[1] - centreB[1];

		dist = (int)VecMath.norm2d(temp_normal, temp_normal);

		return (dist < sum_radii);
	}

	public static int []vC = new int[2];
	public static int []vF = new int[2];
	public static int []vAB = new int[2];
	public static int []vABn = new int[2];
	public static int []vEFn = new int[2];

	/**
	 * Drops a perpendicular from centreB to the path (foot vC, signed offset ec), takes the
	 * distance ac from `from` to vC, and subtracts the half chord dc = sqrt(sum² - ec²). E.g.
	 * from=(0,0), to=(10,0), centreB=(5,1), sum 2: ec=1, ac=5, dc≈1.732, contact at (3.268,0),
	 * exactly 2 from B. ac is unsigned, so the closest approach must lie ahead of `from`.
	 */
	public static void getCircleCircleContactPosition(int []out_pos, int []from, int []to, int []centreB, int radiusA, int radiusB)
	{
		int sum_radii;
		int ac, dc, ad, ec;

		sum_radii = radiusA + radiusB;

		vAB[0] = to[0] - from[0];  //direction of raytrace (without normalizing.. just point past centre)
		vAB[1] = to[1] - from[1];

		VecMath.norm2d(vABn, vAB);	//normalized dir vector

		vEFn[0] = vABn[1];									//perpendicular line from ghostball centre to intersect line with radius adjust
		vEFn[1] = -vABn[0];

		//find point F at contact position on B
		vF[0] = centreB[0] + VecMath.mulFP(vEFn[0], sum_radii);
		vF[1] = centreB[1] + VecMath.mulFP(vEFn[1], sum_radii);

		// pointLineDist's normal for from→to is the negation of vEFn, so negating its result gives
		// the offset of the path from centreB measured along vEFn.
		ec = -pointLineDist(from, to, centreB);

		//find point C on 'from to' line for point F
		vC[0] = centreB[0] + VecMath.mulFP(vEFn[0],ec);
		vC[1] = centreB[1] + VecMath.mulFP(vEFn[1],ec);

		ac = FixedPoint.sqrt_bits(VecMath.mulFP((from[0]-vC[0]),(from[0]-vC[0])) + VecMath.mulFP((from[1]-vC[1]),(from[1]-vC[1])));

		// Pythagoras in the triangle of centreB, vC and the contact centre; the distance check in
		// getCircleHitsCircleIntersect keeps the value under this root positive.
		dc = VecMath.mulFP((sum_radii),(sum_radii)) - VecMath.mulFP(ec,ec);
		dc = FixedPoint.sqrt_bits(dc);

		ad = ac-dc;

		out_pos[0] = from[0] + VecMath.mulFP(vABn[0], ad);
		out_pos[1] = from[1] + VecMath.mulFP(vABn[1], ad);
	}

	/**
	 * Cushion outline points (x, y, z): six groups of four, one around each pocket mouth, where
	 * consecutive points in a group form the segments that getCircleHitsLineIntersect tests.
	 */
	public static int [][]objCushion = new int[12*2][3];

	/**
	 * Builds the (-x, -y) corner group directly and derives the other five groups by sign flips,
	 * then gives every point the cushion height as z.
	 */
	public static void make3dCushion()
	{
		//short
		objCushion[0][0] = -cHalfTableWidth + cCushionDepth;
		// Points 0 and 3 lie on the cushion faces and 1 and 2 on the outer walls, cCornerDrop from
		// the corner, so the group traces the mouth from the -x cushion to the -y one.
		objCushion[1][0] = -cHalfTableWidth;
		objCushion[2][0] = -cHalfTableWidth + cCornerDrop;
		objCushion[3][0] = -cHalfTableWidth + cCornerDrop + cCornerLipRadius;

		//long
		objCushion[0][1] = -cHalfTableLength + cCornerLipRadius + cCornerDrop;
		objCushion[1][1] = -cHalfTableLength + cCornerDrop;
		objCushion[2][1] = -cHalfTableLength;
		objCushion[3][1] = -cHalfTableLength + cCushionDepth;

		// Points 4–7 are points 3 down to 0 mirrored in x, tracing the (+x, -y) mouth from the -y
		// cushion face to the +x face.
		objCushion[4][0] = -objCushion[3][0];
		objCushion[5][0] = -objCushion[2][0];
		objCushion[6][0] = -objCushion[1][0];
		objCushion[7][0] = -objCushion[0][0];

		objCushion[4][1] = objCushion[3][1];
		objCushion[5][1] = objCushion[2][1];
		objCushion[6][1] = objCushion[1][1];
		objCushion[7][1] = objCushion[0][1];

    // The +x middle pocket: face and wall points at the pocket radius, and at the pocket radius
    // plus the lip radius, on both sides of y = 0.
    objCushion[8][0] = cHalfTableWidth - cCushionDepth;
    objCushion[9][0] = cHalfTableWidth;
    objCushion[10][0] = cHalfTableWidth;
    objCushion[11][0] = cHalfTableWidth - cCushionDepth;

    objCushion[8][1] = -cPocketRadius-cMiddleLipRadius;
    objCushion[9][1] = -cPocketRadius;
    objCushion[10][1] = cPocketRadius;
    objCushion[11][1] = cPocketRadius+cMiddleLipRadius;

		// Points 12–15 negate both coordinates of 0–3 to give the (+x, +y) mouth; 16–19 take 3..0
		// with y flipped to give the (-x, +y) mouth; 20–23 negate the +x middle group to give the
		// -x one.
		objCushion[12][0] = -objCushion[0][0];
    objCushion[13][0] = -objCushion[1][0];
		objCushion[14][0] = -objCushion[2][0];
		objCushion[15][0] = -objCushion[3][0];

		objCushion[12][1] = -objCushion[0][1];
    objCushion[13][1] = -objCushion[1][1];
		objCushion[14][1] = -objCushion[2][1];
		objCushion[15][1] = -objCushion[3][1];

		objCushion[16][0] = objCushion[3][0];
    objCushion[17][0] = objCushion[2][0];
    objCushion[18][0] = objCushion[1][0];
    objCushion[19][0] = objCushion[0][0];

		objCushion[16][1] = -objCushion[3][1];
    objCushion[17][1] = -objCushion[2][1];
    objCushion[18][1] = -objCushion[1][1];
    objCushion[19][1] = -objCushion[0][1];

		objCushion[20][0] = -objCushion[8][0];
    objCushion[21][0] = -objCushion[9][0];
    objCushion[22][0] = -objCushion[10][0];
    objCushion[23][0] = -objCushion[11][0];
    objCushion[20][1] = -objCushion[8][1];
    objCushion[21][1] = -objCushion[9][1];
    objCushion[22][1] = -objCushion[10][1];
    objCushion[23][1] = -objCushion[11][1];

    for (int i=0; i< 12*2; i++)
      objCushion[i][2] = cCushionHeight;

	}

	/**
	 * Ball-centre limits a ball radius plus a cushion depth in from the outer edge. Paired by
	 * index with cushionTangent, each row gives a cushion line: 0 is the -x side, 1 +x, 2 +y, 3
	 * -y. doBallIntersectCushion, getShotCushionPosition, getBallIntersectCushion and circleJaw
	 * use this numbering; getDistToCushion and the methods near it number the sides 0 -x, 1 +y, 2
	 * +x, 3 -y.
	 */
	public final static int [][]vCushionCorner =
	{
		{-cHalfTableWidth + cBallRadius+cCushionDepth, -cHalfTableLength + cBallRadius+cCushionDepth},
		{cHalfTableWidth - cBallRadius-cCushionDepth, cHalfTableLength - cBallRadius-cCushionDepth},
		{-cHalfTableWidth + cBallRadius+cCushionDepth, cHalfTableLength - cBallRadius-cCushionDepth},
		{cHalfTableWidth - cBallRadius-cCushionDepth, -cHalfTableLength + cBallRadius+cCushionDepth}
	};

  public final static int [] vCentreOfD =
  {
    0, -cBaulkLine
  };

//rotate around table and make the circle
	public static int [][]make3dCircle(int []circle)
	{
		// Returns a new ring of eight points at height 0 around a {x, y, r} circle; index 0 is (x,
		// y + r), and each step adds 2097152, an eighth of 16777216, so index 2 is (x + r, y).
		int [][]model = new int[8][3];
		int dx, dy;

		for (int i=0; i<8; i++)
		{
			dx = FixedPoint.sinLut((i<<16)*32);
			dy = FixedPoint.sinLut((i<<16)*32+4194304);

			model[i][0] = circle[0] + VecMath.mulFP(dx,circle[2]);
			model[i][1] = circle[1] + VecMath.mulFP(dy,circle[2]);
			model[i][2] = 0;
		}

		return model;
	}

	/**
	 * Unit direction along each straight cushion, indexed like vCushionCorner;
	 * doBallIntersectCushion writes it to out_vel, and doHitJaws uses it to orient jaw tangents.
	 */
	public final static int [][]cushionTangent =
	{
		{0<<16,1<<16},
		{0<<16,-1<<16},
		{1<<16,0<<16},
		{-1<<16,0<<16}
	};

	/**
	 * Pockets as {x, y, r}: 0 (-x,+y), 1 (+x,+y), 2 and 3 the -x and +x middle pockets, 4 (-x,-y),
	 * 5 (+x,-y); the pocket tables below and getClosestPocket follow this order.
	 */
	public final static int [][]circlePocket =
	{
		//x,y,r
	  {-cCornerPocketX,cCornerPocketY,cPocketRadius},
	  {cCornerPocketX,cCornerPocketY,cPocketRadius},
	  {-cMiddlePocketX,0,cPocketRadius},
	  {cMiddlePocketX,0,cPocketRadius},
	  {-cCornerPocketX,-cCornerPocketY,cPocketRadius},
	  {cCornerPocketX,-cCornerPocketY,cPocketRadius}
	};

	/**
	 * Jaw lip circles grouped by the vCushionCorner side index: long sides 0 and 1 have four each
	 * in increasing y (corner, middle, middle, corner), and short sides 2 and 3 have two each in
	 * increasing x; their centres sit on the outer edge at the middle, corner_long and
	 * corner_short offsets.
	 */
	public final static int [][][]circleJaw =
	{
		//x,y,r
	  {{-cHalfTableWidth,-cHalfTableLength + cCornerDrop+cCornerLipRadius,cCornerLipRadius}, {-cHalfTableWidth,-cPocketRadius - cMiddleLipRadius,cMiddleLipRadius}, {-cHalfTableWidth, cPocketRadius + cMiddleLipRadius,cMiddleLipRadius}, {-cHalfTableWidth, cHalfTableLength - cCornerDrop - cCornerLipRadius,cCornerLipRadius}},
	  {{cHalfTableWidth, -cHalfTableLength + cCornerDrop + cCornerLipRadius, cCornerLipRadius}, {cHalfTableWidth, -cPocketRadius - cMiddleLipRadius, cMiddleLipRadius}, {cHalfTableWidth, cPocketRadius + cMiddleLipRadius, cMiddleLipRadius},{cHalfTableWidth, cHalfTableLength - cCornerDrop - cCornerLipRadius, cCornerLipRadius}},
	  {{-cHalfTableWidth + cCornerDrop + cCornerLipRadius,cHalfTableLength,cCornerLipRadius},{cHalfTableWidth - cCornerDrop - cCornerLipRadius,cHalfTableLength,cCornerLipRadius}},
	  {{-cHalfTableWidth + cCornerDrop + cCornerLipRadius,-cHalfTableLength,cCornerLipRadius},{cHalfTableWidth - cCornerDrop - cCornerLipRadius,-cHalfTableLength,cCornerLipRadius}}
	};

	/**
	 * Per side, the objCushion start indices of the segments along that side's pocket mouths; each
	 * start s pairs with s + 1 in getCircleHitsLineIntersect.
	 */
	public final static int [][]lineJaw =
	{
		{0,22,20,18},
		{6,8,10,12},
		{16,14},
		{2,4}
	};

	/**
	 * The two jaws on either side of each pocket, in circlePocket order.
	 */
	public final static int [][][]circleJawPockets =
	{
		{circleJaw[0][3],circleJaw[2][0]},
		{circleJaw[2][1],circleJaw[1][3]},
		{circleJaw[0][1],circleJaw[0][2]},
		{circleJaw[1][2],circleJaw[1][1]},
		{circleJaw[3][0],circleJaw[0][0]},
		{circleJaw[1][0],circleJaw[3][1]}
	};

	/**
	 * Aim point in each pocket mouth: the midpoint of its two jaw centres, with the middle
	 * pockets' points moved one ball diameter (2 × cBallRadius) in x towards the table centre.
	 */
	public final static int[][] pocketLips =
	{
	  {(circleJawPockets[0][0][0]+circleJawPockets[0][1][0])/2, (circleJawPockets[0][0][1]+circleJawPockets[0][1][1])/2},
		{(circleJawPockets[1][0][0]+circleJawPockets[1][1][0])/2, (circleJawPockets[1][0][1]+circleJawPockets[1][1][1])/2},
		{(circleJawPockets[2][0][0]+circleJawPockets[2][1][0])/2 + VecMath.mulFP(cBallRadius,0x20000), (circleJawPockets[2][0][1]+circleJawPockets[2][1][1])/2},
		{(circleJawPockets[3][0][0]+circleJawPockets[3][1][0])/2 - VecMath.mulFP(cBallRadius,0x20000), (circleJawPockets[3][0][1]+circleJawPockets[3][1][1])/2},
		{(circleJawPockets[4][0][0]+circleJawPockets[4][1][0])/2, (circleJawPockets[4][0][1]+circleJawPockets[4][1][1])/2},
		{(circleJawPockets[5][0][0]+circleJawPockets[5][1][0])/2, (circleJawPockets[5][0][1]+circleJawPockets[5][1][1])/2}
	};

	//pocket positions
	public final static int [][]posPocket =
	{
		{circlePocket[0][0], circlePocket[0][1], 0},
		{circlePocket[1][0], circlePocket[1][1], 0},
		{circlePocket[2][0], circlePocket[2][1], 0},
		{circlePocket[3][0], circlePocket[3][1], 0},
		{circlePocket[4][0], circlePocket[4][1], 0},
		{circlePocket[5][0], circlePocket[5][1], 0}
	};


	/**
	 * Pockets on each side, indexed 0 -x, 1 +y, 2 +x, 3 -y as in getDistToCushion.
	 */
	private final static int [][]pocketsOnCushion = new int[][]
	{
	  {0,2,4},
	  {0,1},
	  {1,3,5},
	  {4,5}
	};

	/**
	 * Row 0 pairs each pocket with the one across the length and gives -1 for the middle pockets;
	 * row 1 pairs each pocket with the one across the width.
	 */
	private final static int [][]oppositePockets = new int[][]
	{
		{4,5,-1,-1,0,1},
		{1,0,3,2,5,4}
  };

	public final static int [] oppCushions = new int[]
	{
		12,5,4,1,6,3
	};

	/**
	 * Per pocket, a mask in getCushionsWithin's bit layout of the sides meeting there; e.g. pocket
	 * 0 at (-x, +y) gets 1|2 = 3, and middle pocket 2 gets only 1.
	 */
	public final static int [] pocketCushions = new int[]
	{
		3,6,1,4,9,12
	};

	/**
	 * Six angles on the same scale as rotateVector, each a multiple of 2097152, an eighth of
	 * 16777216.
	 */
	public final static int []straightAngles = new int[]
	{
		6291456,
		10485760,
		4194304,
		12582912,
		2097152,
		14680064
	};

	/**
	 * temp_out is also written by getCircleHitsCircleIntersect, so after calling doHitJaws,
	 * doBallIntersectCushion returns at once without reading it.
	 */
	private static int []temp_out = new int[2];
	private static int []ball_dir = new int[2];

	/**
	 * Writes the nearest point where the ray from in_from along in_shotdir crosses a straight
	 * cushion line; if none lies ahead within a parameter of 256.0 (0x1000000), out_pos keeps its
	 * old value. The parameter is a distance only when in_shotdir has unit length.
	 */
	public static void getShotCushionPosition(int []out_pos, int []in_from, int []in_shotdir)
	{
		int f_t, min_dist=0x1000000;

		for(int i=0; i < 4; i++)
		{
			f_t = getLineLineIntersect(vCushionCorner[i], cushionTangent[i], in_from, in_shotdir);

			if (f_t > 0 && f_t < min_dist)
			{
				min_dist = f_t;
				out_pos[0] = in_from[0] + VecMath.mulFP(in_shotdir[0], f_t);
				out_pos[1] = in_from[1] + VecMath.mulFP(in_shotdir[1], f_t);
			}
		}
	}

	/**
	 * Checks one ball step against the cushions and returns -1 for no contact; otherwise it
	 * returns the side index in vCushionCorner numbering. On contact, out_pos holds the contact
	 * centre and out_vel a unit direction along the cushion or, near a pocket, along the jaw hit.
	 * A step that starts clear uses its first cushion crossing; a step that starts at the edge is
	 * assigned a side from its clamped start.
	 */
	public static int doBallIntersectCushion(int []out_pos, int []out_vel, int []in_from, int []in_to)
	{
		// min_dist starts at 256.0, beyond any crossing that is accepted.
		int f_t, min_dist=0x1000000, max_dist;
		int id=0;

		//skip ball positions that stay clear of the cushions
		if ((in_to[0] < 0 ? -in_to[0] : in_to[0]) < cEdgeOfTableWidth && (in_to[1] < 0 ? -in_to[1] : in_to[1]) < cEdgeOfTableLength)
			return -1;

		// The start is clear, so the first cushion line crossed within the step's length plus 64
		// raw units marks the contact.
		if ((in_from[0] < 0 ? -in_from[0] : in_from[0]) < cEdgeOfTableWidth && (in_from[1] < 0 ? -in_from[1] : in_from[1]) < cEdgeOfTableLength)
		{
			//use to find intersection with cushion that was hit first
			min_dist = 0x1000000;

			ball_dir[0] = in_to[0] - in_from[0];
			ball_dir[1] = in_to[1] - in_from[1];

			max_dist = VecMath.norm2d(ball_dir, ball_dir) + 64;

			for(int i=0; i < 4; i++)
			{
				f_t = getLineLineIntersect(vCushionCorner[i], cushionTangent[i], in_from, ball_dir);

				if (f_t > 0 && f_t <= max_dist && f_t < min_dist)
				{
					min_dist = f_t;
					id = i;
				}
			}

			if (min_dist == 0x1000000)	//no intersection
				return -1;

			temp_out[0] = in_from[0] + VecMath.mulFP(ball_dir[0], min_dist);
			temp_out[1] = in_from[1] + VecMath.mulFP(ball_dir[1], min_dist);
		}
		else
		{
			//clamp from position
			temp_out[0] = in_from[0] < -cEdgeOfTableWidth+64 ? -cEdgeOfTableWidth+64 : (in_from[0] > cEdgeOfTableWidth-64 ? cEdgeOfTableWidth-64 : in_from[0]);
			// Clamps the start to 64 raw units inside the clear region on each axis, which is 128
			// inside the cushion lines.
			temp_out[1] = in_from[1] < -cEdgeOfTableLength+64 ? -cEdgeOfTableLength+64 : (in_from[1] > cEdgeOfTableLength-64 ? cEdgeOfTableLength-64 : in_from[1]);

			//find side of table we are on - side with large magnitude
			int x = (in_from[0] < 0 ? -in_from[0] : in_from[0]);
			// Beyond the x edge means a long side, whose y selects the middle or corner jaws;
			// otherwise y is beyond its edge, and an |x| above corner_short puts the start at a
			// corner mouth on a short side.
			int y = (in_from[1] < 0 ? -in_from[1] : in_from[1]);

			if (x >= cEdgeOfTableWidth)
			{
				id = in_from[0]<0 ? 0 : 1;

				// |y| below middle lies between the middle jaw centres (jaws 1 and 2); |y| above
				// corner_long lies past a corner jaw centre, and both corner jaws, 0 and 3, are
				// tried.
				if (y < middle)		return doHitJaws(out_pos, out_vel, id, 1, 2, in_from, in_to);
				if (y > corner_long)		return doHitJaws(out_pos, out_vel, id, 0, 3, in_from, in_to);
			}
			else
			if (x > corner_short)
			{
				id = in_from[1]<0 ? 3:2;
				return doHitJaws(out_pos, out_vel, id, 0, 1, in_from, in_to);
			}
			else
			{
				//is the x value closer to the corner than the y value?
				x = (x < 0 ? -x:x) - cEdgeOfTableWidth;
				// Both values now measure back from the edges; the side with the nearer edge is
				// chosen, and a tie goes to the short side (2 or 3).
				y = (y < 0 ? -y:y) - cEdgeOfTableLength;

				if ((x < 0 ? -x : x)< (y < 0 ? -y : y))	// y side is closer to corner
				{
					id = in_from[0]<0 ? 0 : 1;
				}
				else	//x side is closer to corner
				{
					id = in_from[1]<0 ? 3:2;
				}
			}
		}

		// The found or clamped contact point is checked against the same jaw thresholds to tell a
		// pocket mouth from a straight cushion.
		if (id>1)
		{
			int x = temp_out[0] < 0 ? -temp_out[0] : temp_out[0];
			if (x > corner_short)
			{
				return doHitJaws(out_pos, out_vel, id, 0, 1, in_from, in_to);
			}
		}
		else
		{
			int y = temp_out[1] < 0 ? -temp_out[1] : temp_out[1];
			if (y < middle)
			{
				return doHitJaws(out_pos, out_vel, id, 1, 2, in_from, in_to);
			}
			else
			if (y > corner_long)
			{
				return doHitJaws(out_pos, out_vel, id, 0, 3, in_from, in_to);
			}
		}

		out_pos[0] = temp_out[0];
		out_pos[1] = temp_out[1];

		out_vel[0] = cushionTangent[id][0];
		out_vel[1] = cushionTangent[id][1];

		return id;
	}

	/**
	 * Normalizes B - A and turns it from (x, y) to (y, -x); e.g. A=(0,0), B=(0,2) gives (1,0).
	 */
	private static void calcTangent(int []out_tangent, int []centreA, int []centreB)
	{
		out_tangent[0] = centreB[0] - centreA[0];
		out_tangent[1] = centreB[1] - centreA[1];

		VecMath.norm2d(out_tangent, out_tangent);

		//rotate the direction by 90 degrees
		int temp = out_tangent[0];
		out_tangent[0] = out_tangent[1];
		out_tangent[1] = -temp;
	}

	/**
	 * Tangent for the last getCircleHitsLineIntersect contact: around ptCorner if a segment end
	 * was hit, otherwise the normalized direction from the segment's end back to its start;
	 * hitOnCorner and ptCorner must still hold that call's values.
	 */
	private static void calcLineTangent(int []out_tangent, int []out_pos, int start_index)
	{
		if (hitOnCorner)
		{
			calcTangent(out_tangent, out_pos, ptCorner);
		}
		else
		{
			out_tangent[0] = objCushion[start_index][0] - objCushion[start_index+1][0];
			out_tangent[1] = objCushion[start_index][1] - objCushion[start_index+1][1];
			VecMath.norm2d(out_tangent, out_tangent);
		}
	}

	/**
	 * Written only on jaw hits, so both keep older values after a straight-cushion contact or a
	 * miss.
	 */
	public static int lastHitJaw = -1;
	public static int lastHitCushion = -1;
  private static int []old_pos = new int[2];

	/**
	 * Tries jawA, then jawB, of side id as round obstacles, and jawA wins whenever both would be
	 * touched. A hit sets out_pos to the contact centre and out_vel to the unit tangent there. A
	 * miss sets out_pos to in_to, leaves out_vel alone and returns -1.
	 */
	private static int doHitJaws(int []out_pos, int []out_vel, int id, int jawA, int jawB, int []in_from, int []in_to)
	{
		if (getCircleHitsCircleIntersect(out_pos, in_from, in_to, circleJaw[id][jawA], cBallRadius, circleJaw[id][jawA][2]))
		{ //hit jaw a
			calcTangent(out_vel, out_pos, circleJaw[id][jawA]);
			// Flips the tangent when it runs against the cushion direction, so the result never
			// has a negative dot product with cushionTangent[id].
			if (VecMath.dot2d(out_vel, cushionTangent[id]) < 0)
			{
				out_vel[0] = -out_vel[0];
				out_vel[1] = -out_vel[1];
			}
			lastHitJaw = jawA;
			lastHitCushion = id;
			return lastHitCushion;
		}
		else
		if (getCircleHitsCircleIntersect(out_pos, in_from, in_to, circleJaw[id][jawB], cBallRadius, circleJaw[id][jawB][2]))
		{	//hit jaw b
			calcTangent(out_vel, out_pos, circleJaw[id][jawB]);
			if (VecMath.dot2d(out_vel, cushionTangent[id]) < 0)
			{
				out_vel[0] = -out_vel[0];
				out_vel[1] = -out_vel[1];
			}
			lastHitJaw = jawB;
			lastHitCushion = id;
			return lastHitCushion;
		}
		else
		{
			out_pos[0] = in_to[0];
			out_pos[1] = in_to[1];
		}

		return -1;
	}


	/**
	 * Coordinates of the four cushion faces.
	 */
	public final static int left = -cHalfTableWidth + cCushionDepth;
	public final static int right = -left;

	public final static int top = -cHalfTableLength + cCushionDepth;
	public final static int bottom = -top;

	/**
	 * middle is the |y| of the middle jaw centres, corner_long the |y| of the corner jaw centres
	 * on the long sides, and corner_short their |x| on the short sides.
	 */
	public final static int middle =  cPocketRadius + cMiddleLipRadius;
	public final static int corner_long = cHalfTableLength - cCornerDrop - cCornerLipRadius;
	public final static int corner_short = cHalfTableWidth - cCornerDrop - cCornerLipRadius;

	/**
	 * Same search as getShotCushionPosition, but out_pt is always written; with nothing ahead it
	 * returns -1 and out_pt lies 256.0 along in_dir, the starting min_dist.
	 */
	public static int getBallIntersectCushion(int []out_pt, int []in_from, int []in_dir)
	{
		int f_t, min_dist=0x1000000;
		int closest = -1;

		for (int c=0; c < 4; c++)
		{
			//select the closest cushion
			f_t = getLineLineIntersect(vCushionCorner[c], cushionTangent[c], in_from, in_dir);

			if (f_t > 0 && f_t < min_dist)
			{
				min_dist = f_t;
				closest = c;
			}
		}

		out_pt[0] = in_from[0] + VecMath.mulFP(in_dir[0], min_dist);
		out_pt[1] = in_from[1] + VecMath.mulFP(in_dir[1], min_dist);

		return closest;
	}

	//bit mask of the cushions lying within dist of pos
	public static int getCushionsWithin(int []pos, int dist)
	{
		// Sets bit 1 << n for side n in getDistToCushion numbering (1 -x, 2 +y, 4 +x, 8 -y),
		// tested against the outer edges, with at most one x bit and one y bit; e.g. pos (37.0, 0)
		// with dist 2.0 sets 4, since the +x edge is about 38.66.
		int cushionMask = 0;

		if (pos[0] < -cHalfTableWidth+dist)
			cushionMask |= 1;
		else
		if (pos[0] > cHalfTableWidth-dist)
			cushionMask |= 4;

		if (pos[1] < -cHalfTableLength+dist)
			cushionMask |= 8;
		else
		if (pos[1] > cHalfTableLength-dist)
			cushionMask |= 2;

		return cushionMask;
	}

	/**
	 * The smallest getDistToCushion wins, and the lower index wins a tie. The two x distances
	 * always add up to cTableWidth, which is below twice the starting bound cHalfTableLength, so
	 * one of them is below it and the result is never -1.
	 */
	public static int getClosestCushion(int []pos)
	{
		int f_d, f_min_d = (cHalfTableLength);
		int nearest=-1;

		for(int i=0; i < 4; i++)
		{
			f_d = getDistToCushion(pos, i);
			if (f_d < f_min_d)
			{
				f_min_d = f_d;
				nearest = i;
			}
		}

		return nearest;
	}

	public static int[] getPocketsOnCushion(int cushion)
	{
		return pocketsOnCushion[cushion];
	}

	public static int getCushionsOppositePocket(int pocket)
	{
		return oppCushions[pocket];
	}

	//mirror pocket lip position across the given cushion
	public static void mirrorPocketPos(int [] outPos, int pocket, int cushion)
	{
		// Shifts a pocket lip point by a full ball-centre range: side 0 subtracts the WCAB width
		// in x, 1 adds the WCAB length in y, 2 adds the width, 3 subtracts the length; any other
		// value leaves outPos unchanged.
		switch (cushion)
		{
		case 0:
			outPos[0] = pocketLips[pocket][0] - cTableWidthWCAB;
			outPos[1] = pocketLips[pocket][1];
			break;
		case 1:
			outPos[0] = pocketLips[pocket][0];
			outPos[1] = pocketLips[pocket][1] + cTableLengthWCAB;
			break;
		case 2:
			int width = cTableWidthWC;
			outPos[0] = pocketLips[pocket][0] + cTableWidthWCAB;
			outPos[1] = pocketLips[pocket][1];
			break;
		case 3:
			int height = cTableLengthWC;
			outPos[0] = pocketLips[pocket][0];
			outPos[1] = pocketLips[pocket][1] - cTableLengthWCAB;
			break;
		default:
			break;
		}
	}

	public static int getPocketCushions(int pocket)
	{
		return pocketCushions[pocket];
	}

	/**
	 * Sides 1 and 3 (±y) use row 0 of oppositePockets; every other value uses row 1.
	 */
	public static int getOppositePocket(int pocket, int cushion)
	{
		int i;

		i = (cushion != 1 && cushion != 3 ? 1 : 0);

		return oppositePockets[i][pocket];
	}

	/**
	 * Distance to a side's outer edge, numbered 0 -x, 1 +y, 2 +x, 3 -y; it goes negative beyond
	 * the edge and is 0 for any other side value; e.g. x = -30 gives about 8.66 for side 0.
	 */
	public static int getDistToCushion(int []ballPos, int cushion)
	{
		switch (cushion)
		{
		case 0:
			return cHalfTableWidth + ballPos[0];
		case 1:
			return cHalfTableLength - ballPos[1];
		case 2:
			return cHalfTableWidth - ballPos[0];
		case 3:
			return cHalfTableLength + ballPos[1];
		default:
			return 0;
		}
	}


	/**
	 * Reflects the position in place about a side's ball-centre limit line by moving it twice its
	 * distance to that line; e.g. side 0 with the limit near -35.49 and x = -30 gives a distance
	 * of 5.49 and a new x of about -40.98.
	 */
	public static void mirrorBallPosition(int[] inoutPos, int cushion)
	{
		int distToCushion;

		switch (cushion)
		{
		case 0:
			distToCushion = cHalfTableWidthWCAB + inoutPos[0]; //distance to cushion
			inoutPos[0] -= (distToCushion<<1); //reflect x position across cushion
			break;
		case 1:
			distToCushion = cHalfTableLengthWCAB - inoutPos[1]; //distance to cushion
			inoutPos[1] += (distToCushion<<1);	//reflect y position across cushion
			break;
		case 2:
			distToCushion = cHalfTableWidthWCAB - inoutPos[0]; //distance to cushion
			inoutPos[0] += (distToCushion<<1); //reflect x position across cushion
			break;
		case 3:
			distToCushion = cHalfTableLengthWCAB + inoutPos[1]; //distance to cushion
			inoutPos[1] -= (distToCushion<<1);	//reflect y position across cushion
			break;
		default:
			break;
		}
	}

  /**
   * The dot product of the two unit directions is a cosine, and asinLut of it is a quarter turn
   * minus the angle, so subtracting it from 4194304 gives the angle, up to 8388608; perpendicular
   * directions give 4194304. It uses the vecToA and vecToB scratch declared below.
   */
  public static int getAngleBetweenPoints(int []origin, int []pointA, int []pointB)
  {
    int t;

    vecToA[0] = pointA[0] - origin[0];
    vecToA[1] = pointA[1] - origin[1];
    VecMath.norm2d(vecToA, vecToA);
    
    vecToB[0] = pointB[0] - origin[0];
    vecToB[1] = pointB[1] - origin[1];
    VecMath.norm2d(vecToB, vecToB);
    
    t = 4194304-FixedPoint.asinLut(VecMath.dot2d(vecToA,vecToB));

    return (t<0?-t:t);
  }

  /**
   * Heading measured from +y towards +x: the arcsine step gives the angle to +y in 0..8388608, and
   * negative x maps it to 16777216 minus that; e.g. (1,0) gives 4194304 and (-1,0) gives 12582912,
   * the same orientation as make3dCircle.
   */
  public static int getAngleOfVector2D(int[] vec)
  {
    int len = (int)VecMath.len2d(vec);
    int cos = VecMath.divFP(vec[1],len);
    int angle = 4194304-FixedPoint.asinLut(cos);

    if (vec[0] < 0)
    {
      angle =  16777216 - angle;
    }
   
    return angle;
  }

  private static int []vecToA = new int[2];
  private static int []vecToB = new int[2];

//pocket nearest to pos, chosen by table side and third of the length
  public static int getClosestPocket(int []pos)
  {
    // x > 0 gives 1, 3 or 5, and anything else, x = 0 included, gives 0, 2 or 4; y beyond a
    // quarter of the table length picks a corner pocket, and exactly ±cHalfTableLength/2 picks the
    // middle pocket.
    if (pos[0] > 0)
    {
      if (pos[1] > (cHalfTableLength>>1)) 
        return 1;
      else
      if (pos[1] < -(cHalfTableLength>>1)) 
        return 5;
      else
        return 3;
    }
    else
    {
      if (pos[1] > (cHalfTableLength>>1)) 
        return 0;
      else
      if (pos[1] < -(cHalfTableLength>>1)) 
        return 4;
      else
        return 2;
    }
  }
  
}
