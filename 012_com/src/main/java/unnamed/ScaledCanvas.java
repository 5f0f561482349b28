/*
 * Scales layout coordinates from a 240x320 base to the current screen using 16.16 fixed-point
 * factors; computeScale reads screenWidth and screenHeight, so call it after setting them, or both
 * factors stay 1.0.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public abstract class ScaledCanvas
    extends Canvas implements ScreenHandler {

  public static Rect viewport = new Rect(0, 0, 640, 360);
  public static int screenWidth = 640;
  public static int screenHeight = 360;
  private static int initialCount = 5;
  // 16.16 fixed-point scale factors
  private static int xScale = 0x10000;
  private static int yScale = 0x10000;

  // Scale factors are relative to a 240x320 base layout; the arguments are not used.
  public static void computeScale(int width, int height) {
    // Dividing width<<32 by 240<<16 leaves width/240 in 16.16; for width 640 this gives 174762,
    // about 2.667.
    xScale = (int) (((long) (screenWidth < 0
        ? -(-screenWidth << 16)
        : screenWidth << 16) << 16) / 15728640L);
    yScale = (int) (((long) (screenHeight < 0
        ? -(-screenHeight << 16)
        : screenHeight << 16) << 16) / 20971520L);
  }

  public static int scaleX(final int value) {
    int scaled;
    // The value is turned into 16.16, multiplied by the factor in a long, and truncated toward
    // zero; 120 with factor 174762 yields 319.
    if ((scaled = ((xScale ^ (value < 0 ? -(-value << 16) : value << 16)) & 0x8000000) != 0
        ? -(int) ((long) -xScale * (value < 0 ? -(-value << 16) : value << 16) >> 16)
        : (int) ((long) xScale * (value < 0 ? -(-value << 16) : value << 16) >> 16)) < 0) {
      return -(-scaled >> 16);
    }
    return scaled >> 16;
  }

  public static int scaleY(final int value) {
    int scaled;
    // Same steps as scaleX, against the 320 base height.
    if ((scaled = ((yScale ^ (value < 0 ? -(-value << 16) : value << 16)) & 0x8000000) != 0
        ? -(int) ((long) -yScale * (value < 0 ? -(-value << 16) : value << 16) >> 16)
        : (int) ((long) yScale * (value < 0 ? -(-value << 16) : value << 16) >> 16)) < 0) {
      return -(-scaled >> 16);
    }
    return scaled >> 16;
  }
}
