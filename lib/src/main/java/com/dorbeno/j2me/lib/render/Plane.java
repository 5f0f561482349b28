package com.dorbeno.j2me.lib.render;

/**
 * A plane for Projection: its normal and its distance from the origin along that normal, both
 * 16.16 fixed point.
 */
final class Plane {
   int[] normal;
   int distance;
}
