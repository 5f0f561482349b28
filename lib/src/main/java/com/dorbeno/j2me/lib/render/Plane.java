package com.dorbeno.j2me.lib.render;

/**
 * A plane for Projection and Software3D: its normal and its distance from the origin along that
 * normal, both 16.16 fixed point.
 */
public final class Plane {
   public int[] normal;
   public int distance;

   /** Signed distance of a point from the plane (normal . point - distance). */
   public final int dot(int[] point) {
      return (int) (((long) normal[0] * point[0] + (long) normal[1] * point[1] + (long) normal[2] * point[2]) >> 16) - distance;
   }

   /** How far along dir (16.16) a ray from origin meets the plane; 0 when dir runs along it. */
   public final int rayDistance(int[] origin, int[] dir) {
      int along = (int) (((long) normal[0] * dir[0] + (long) normal[1] * dir[1] + (long) normal[2] * dir[2]) >> 16);
      if (along > -66 && along < 66) {
         return 0;
      }
      return (int) (((long) -dot(origin) << 16) / along);
   }
}
