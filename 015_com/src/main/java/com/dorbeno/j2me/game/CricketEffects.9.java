package com.dorbeno.j2me.game;

import game.Drawable;
import game.GameCanvas2;

/**
 * Cricket game screen: result banner texts and palette tinting.
 */
public final class CricketEffects extends GameCanvas2 implements Drawable {
    
    // ==================== RESULT TEXTS ====================
    private static final String[] RESULT_TEXTS = {"LBW!", "OUT!", "OUT - LBW!", "WIDE!", "FOUR!", "SIX!"};
    
    // ==================== CORE ARRAYS ====================
    public static int[] ballDirection;
    
    // ==================== PALETTE DATA ====================
    private static final int[][] batterPalette;
    private static final int[][] blueRamp;
    private static final int[][] fielderPalette;
    private static final int[][] umpirePalette;
    
    /**
     * Tints the RGB triplets in pixels[offset, offset + length) in 16.16 fixed point:
     * pure red, pure green and pure blue entries are remapped through the matching
     * table row (scale plus a quarter of it as base), red entries with full green
     * and blue are scaled through the umpire row.
     */
    private static void tintPixels(byte[] pixels, int offset, int length, int tintIndex) {
        int batterR = batterPalette[tintIndex][0];
        int batterG = batterPalette[tintIndex][1];
        int batterB = batterPalette[tintIndex][2];
        // The base offset is 0x4000 times the table entry, shifted down 16, which is a quarter of
        // the entry. For example, an entry of 255 << 16 gives an offset of 4,177,920, which is
        // about 63.75 after the final shift.
        int batterOffR = ((0x4000 ^ batterPalette[tintIndex][0]) & 0x8000000) != 0 ? -(int) ((long) -16384 * batterPalette[tintIndex][0] >> 16)
                : (int) ((long) 16384 * batterPalette[tintIndex][0] >> 16);
        int batterOffG = ((0x4000 ^ batterPalette[tintIndex][1]) & 0x8000000) != 0 ? -(int) ((long) -16384 * batterPalette[tintIndex][1] >> 16)
                : (int) ((long) 16384 * batterPalette[tintIndex][1] >> 16);
        int batterOffB = ((0x4000 ^ batterPalette[tintIndex][2]) & 0x8000000) != 0 ? -(int) ((long) -16384 * batterPalette[tintIndex][2] >> 16)
                : (int) ((long) 16384 * batterPalette[tintIndex][2] >> 16);
        // The fielder offsets are built in the same way as the batter offsets, from the fielder
        // row.
        int fielderR = fielderPalette[tintIndex][0];
        int fielderG = fielderPalette[tintIndex][1];
        int fielderB = fielderPalette[tintIndex][2];
        int fielderOffR = ((0x4000 ^ fielderPalette[tintIndex][0]) & 0x8000000) != 0 ? -(int) ((long) -16384 * fielderPalette[tintIndex][0] >> 16)
                : (int) ((long) 16384 * fielderPalette[tintIndex][0] >> 16);
        int fielderOffG = ((0x4000 ^ fielderPalette[tintIndex][1]) & 0x8000000) != 0 ? -(int) ((long) -16384 * fielderPalette[tintIndex][1] >> 16)
                : (int) ((long) 16384 * fielderPalette[tintIndex][1] >> 16);
        int fielderOffB = ((0x4000 ^ fielderPalette[tintIndex][2]) & 0x8000000) != 0 ? -(int) ((long) -16384 * fielderPalette[tintIndex][2] >> 16)
                : (int) ((long) 16384 * fielderPalette[tintIndex][2] >> 16);
        // The blue ramp offsets are built in the same way again, from the blueRamp row.
        int blueR = blueRamp[tintIndex][0];
        int blueG = blueRamp[tintIndex][1];
        int blueB = blueRamp[tintIndex][2];
        int blueOffR = ((0x4000 ^ blueRamp[tintIndex][0]) & 0x8000000) != 0 ? -(int) ((long) -16384 * blueRamp[tintIndex][0] >> 16)
                : (int) ((long) 16384 * blueRamp[tintIndex][0] >> 16);
        int blueOffG = ((0x4000 ^ blueRamp[tintIndex][1]) & 0x8000000) != 0 ? -(int) ((long) -16384 * blueRamp[tintIndex][1] >> 16)
                : (int) ((long) 16384 * blueRamp[tintIndex][1] >> 16);
        int blueOffB = ((0x4000 ^ blueRamp[tintIndex][2]) & 0x8000000) != 0 ? -(int) ((long) -16384 * blueRamp[tintIndex][2] >> 16)
                : (int) ((long) 16384 * blueRamp[tintIndex][2] >> 16);
        // The umpire row gets no base offset; its channels are only scaled.
        int umpireR = umpirePalette[tintIndex][0];
        int umpireG = umpirePalette[tintIndex][1];
        int umpireB = umpirePalette[tintIndex][2];
        // The buffer is packed RGB with three bytes per pixel. length should be a multiple of 3:
        // otherwise the last step reads pos + 1 and pos + 2 past the range, and past the array if
        // the range ends at the array's end.
        for (int pos = offset; pos < offset + length; pos += 3) {
            // The bytes are masked to 0 to 255 so that channels above 127 are not read as
            // negative.
            int red = pixels[pos] & 0xFF;
            int green = pixels[pos + 1] & 0xFF;
            int blue = pixels[pos + 2] & 0xFF;
            
            // The branches are tested in order, and only the first match applies. Pure black
            // (0,0,0) matches here first, so it always takes the batter row with level 0, and each
            // channel becomes its base offset shifted down 16.
            if (green == 0 && blue == 0) {
                // The channel is widened by 8 bits. The product with the table entry, shifted down
                // 16 twice in total, brings the result back to the 0 to 255 range. For example,
                // red 200 gives level 51200; with an entry of 255 << 16 the product term is
                // 13,056,000.
                int level = red << 8;
                // Each output channel is (offset + level * entry >> 16) >> 16, clamped to 0 to
                // 255. Negative sums are shifted as their negation, so they round toward zero and
                // not toward minus infinity. With red 200 and entries of 255 << 16, (4,177,920 +
                // 13,056,000) >> 16 = 262, which clamps to 255.
                pixels[pos] = (byte) ((batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16)) < 0
                        ? -(-(batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16))) >> 16)
                        : batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16)) >> 16) < 0 ? 0
                        : (batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16)) < 0
                        ? -(-(batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16))) >> 16)
                        : batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16)) >> 16) > 0xFF ? 0xFF
                        : batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16)) < 0
                        ? -(-(batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16))) >> 16)
                        : batterOffR + (((level ^ batterR) & 0x8000000) != 0 ? -(int) ((long) -level * batterR >> 16)
                        : (int) ((long) level * batterR >> 16)) >> 16);
                // The green output uses the same formula as red, with the batter green entry.
                pixels[pos + 1] = (byte) ((batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16)) < 0
                        ? -(-(batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16))) >> 16)
                        : batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16)) >> 16) < 0 ? 0
                        : (batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16)) < 0
                        ? -(-(batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16))) >> 16)
                        : batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16)) >> 16) > 0xFF ? 0xFF
                        : batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16)) < 0
                        ? -(-(batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16))) >> 16)
                        : batterOffG + (((level ^ batterG) & 0x8000000) != 0 ? -(int) ((long) -level * batterG >> 16)
                        : (int) ((long) level * batterG >> 16)) >> 16);
                // The blue output uses the same formula, with the batter blue entry.
                pixels[pos + 2] = (byte) ((batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16)) < 0
                        ? -(-(batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16))) >> 16)
                        : batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16)) >> 16) < 0 ? 0
                        : (batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16)) < 0
                        ? -(-(batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16))) >> 16)
                        : batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16)) >> 16) > 0xFF ? 0xFF
                        : batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16)) < 0
                        ? -(-(batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16))) >> 16)
                        : batterOffB + (((level ^ batterB) & 0x8000000) != 0 ? -(int) ((long) -level * batterB >> 16)
                        : (int) ((long) level * batterB >> 16)) >> 16);
            } else if (red == 0 && blue == 0) {
                // This branch is reached only by pure green pixels with green above 0, because
                // black was already caught by the batter branch.
                int level = green << 8;
                // The formula and clamping are the same as in the batter branch, using the fielder
                // row.
                pixels[pos] = (byte) ((fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16)) < 0
                        ? -(-(fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16))) >> 16)
                        : fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16)) >> 16) < 0 ? 0
                        : (fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16)) < 0
                        ? -(-(fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16))) >> 16)
                        : fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16)) >> 16) > 0xFF ? 0xFF
                        : fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16)) < 0
                        ? -(-(fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16))) >> 16)
                        : fielderOffR + (((level ^ fielderR) & 0x8000000) != 0 ? -(int) ((long) -level * fielderR >> 16)
                        : (int) ((long) level * fielderR >> 16)) >> 16);
                // The green output uses the fielder green entry.
                pixels[pos + 1] = (byte) ((fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16)) < 0
                        ? -(-(fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16))) >> 16)
                        : fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16)) >> 16) < 0 ? 0
                        : (fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16)) < 0
                        ? -(-(fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16))) >> 16)
                        : fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16)) >> 16) > 0xFF ? 0xFF
                        : fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16)) < 0
                        ? -(-(fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16))) >> 16)
                        : fielderOffG + (((level ^ fielderG) & 0x8000000) != 0 ? -(int) ((long) -level * fielderG >> 16)
                        : (int) ((long) level * fielderG >> 16)) >> 16);
                // The blue output uses the fielder blue entry.
                pixels[pos + 2] = (byte) ((fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16)) < 0
                        ? -(-(fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16))) >> 16)
                        : fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16)) >> 16) < 0 ? 0
                        : (fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16)) < 0
                        ? -(-(fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16))) >> 16)
                        : fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16)) >> 16) > 0xFF ? 0xFF
                        : fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16)) < 0
                        ? -(-(fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16))) >> 16)
                        : fielderOffB + (((level ^ fielderB) & 0x8000000) != 0 ? -(int) ((long) -level * fielderB >> 16)
                        : (int) ((long) level * fielderB >> 16)) >> 16);
            } else if (red == 0 && green == 0) {
                // This branch is reached only by pure blue pixels with blue above 0.
                int level = blue << 8;
                // The formula and clamping are the same as in the batter branch, using the
                // blueRamp row.
                pixels[pos] = (byte) ((blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16)) < 0
                        ? -(-(blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16))) >> 16)
                        : blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16)) >> 16) < 0 ? 0
                        : (blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16)) < 0
                        ? -(-(blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16))) >> 16)
                        : blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16)) >> 16) > 0xFF ? 0xFF
                        : blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16)) < 0
                        ? -(-(blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16))) >> 16)
                        : blueOffR + (((level ^ blueR) & 0x8000000) != 0 ? -(int) ((long) -level * blueR >> 16)
                        : (int) ((long) level * blueR >> 16)) >> 16);
                // The green output uses the blueRamp green entry.
                pixels[pos + 1] = (byte) ((blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16)) < 0
                        ? -(-(blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16))) >> 16)
                        : blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16)) >> 16) < 0 ? 0
                        : (blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16)) < 0
                        ? -(-(blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16))) >> 16)
                        : blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16)) >> 16) > 0xFF ? 0xFF
                        : blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16)) < 0
                        ? -(-(blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16))) >> 16)
                        : blueOffG + (((level ^ blueG) & 0x8000000) != 0 ? -(int) ((long) -level * blueG >> 16)
                        : (int) ((long) level * blueG >> 16)) >> 16);
                // The blue output uses the blueRamp blue entry.
                pixels[pos + 2] = (byte) ((blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16)) < 0
                        ? -(-(blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16))) >> 16)
                        : blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16)) >> 16) < 0 ? 0
                        : (blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16)) < 0
                        ? -(-(blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16))) >> 16)
                        : blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16)) >> 16) > 0xFF ? 0xFF
                        : blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16)) < 0
                        ? -(-(blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16))) >> 16)
                        : blueOffB + (((level ^ blueB) & 0x8000000) != 0 ? -(int) ((long) -level * blueB >> 16)
                        : (int) ((long) level * blueB >> 16)) >> 16);
            } else if (green == 0xFF && blue == 0xFF) {
                // This branch is reached by any red level with green and blue both at 255, white
                // included. Cyan (0,255,255) lands here with level 0, so all three channels become
                // 0.
                int level = red << 8;
                // This path has no offset and no clamp to 0 to 255. A result above 255 or below 0
                // wraps when cast to byte, so the entries must keep level * entry within range for
                // every red level.
                pixels[pos] = (byte) ((((level ^ umpireR) & 0x8000000) != 0 ? -(int) ((long) -level * umpireR >> 16)
                        : (int) ((long) level * umpireR >> 16)) < 0
                        ? -(-(((level ^ umpireR) & 0x8000000) != 0 ? -(int) ((long) -level * umpireR >> 16)
                        : (int) ((long) level * umpireR >> 16)) >> 16)
                        : (((level ^ umpireR) & 0x8000000) != 0 ? -(int) ((long) -level * umpireR >> 16)
                        : (int) ((long) level * umpireR >> 16)) >> 16);
                // The green output is the red level scaled by the umpire green entry, with no
                // offset and no clamp.
                pixels[pos + 1] = (byte) ((((level ^ umpireG) & 0x8000000) != 0 ? -(int) ((long) -level * umpireG >> 16)
                        : (int) ((long) level * umpireG >> 16)) < 0
                        ? -(-(((level ^ umpireG) & 0x8000000) != 0 ? -(int) ((long) -level * umpireG >> 16)
                        : (int) ((long) level * umpireG >> 16)) >> 16)
                        : (((level ^ umpireG) & 0x8000000) != 0 ? -(int) ((long) -level * umpireG >> 16)
                        : (int) ((long) level * umpireG >> 16)) >> 16);
                // The blue output is the red level scaled by the umpire blue entry, with no offset
                // and no clamp. Pixels that match none of the four branches are left unchanged.
                pixels[pos + 2] = (byte) ((((level ^ umpireB) & 0x8000000) != 0 ? -(int) ((long) -level * umpireB >> 16)
                        : (int) ((long) level * umpireB >> 16)) < 0
                        ? -(-(((level ^ umpireB) & 0x8000000) != 0 ? -(int) ((long) -level * umpireB >> 16)
                        : (int) ((long) level * umpireB >> 16)) >> 16)
                        : (((level ^ umpireB) & 0x8000000) != 0 ? -(int) ((long) -level * umpireB >> 16)
                        : (int) ((long) level * umpireB >> 16)) >> 16);
            }
        }
    }
   
}
