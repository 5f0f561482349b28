/*
 * A Graphics for tests that draws nothing but records what the game asked for. Each drawRegion
 * call is kept as a Region, and each line or filled triangle is kept as text with the colour
 * current at the time. Every other drawing call is ignored. The clip is reported as a fixed
 * 480x640 rectangle at the origin with no translation, so code that tests against the clip treats
 * everything as visible.
 */
package com.dorbeno.j2me.game;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A Graphics that draws nothing and keeps the image regions drawn (the art is blank, so the screen cannot show them). */
final class Recorder extends Graphics {
    /** One drawn region: its image, source x/y, size and screen x/y. */
    static final class Region {
        final Image image;
        final int sx, sy, w, h, x, y;
        Region(Image image, int sx, int sy, int w, int h, int x, int y) {
            this.image = image; this.sx = sx; this.sy = sy; this.w = w; this.h = h; this.x = x; this.y = y;
        }
        public String toString() { return "src " + sx + "," + sy + " " + w + "x" + h + " at " + x + "," + y; }
    }
    /**
     * Grows by one Region per drawRegion call, in call order; nothing here clears it.
     */
    final List<Region> regions = new ArrayList<>();
    /** Lines and filled triangles drawn, as "line COLOUR" and "triangle COLOUR". */
    final List<String> shapes = new ArrayList<>();
    /**
     * Last colour set; setColor(int) stores it whole, so any bits above 0xffffff are kept here but
     * masked off in the recorded shapes.
     */
    private int color;

    /**
     * The transform t and anchor a are dropped; only the source rectangle and the screen position
     * are kept.
     */
    public void drawRegion(Image src, int sx, int sy, int w, int h, int t, int x, int y, int a) { regions.add(new Region(src, sx, sy, w, h, x, y)); }
    public void clipRect(int x, int y, int w, int h) { }
    public void drawArc(int x, int y, int w, int h, int s, int e) { }
    public void drawChar(char c, int x, int y, int a) { }
    public void drawChars(char[] c, int o, int l, int x, int y, int a) { }
    public void drawImage(Image img, int x, int y, int a) { }
    public void drawLine(int x1, int y1, int x2, int y2) { shapes.add("line " + (color & 0xffffff)); }
    public void drawRect(int x, int y, int w, int h) { }
    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { }
    public void drawString(String s, int x, int y, int a) { }
    public void drawSubstring(String s, int o, int l, int x, int y, int a) { }
    public void fillArc(int x, int y, int w, int h, int s, int e) { }
    public void fillRect(int x, int y, int w, int h) { }
    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { }
    public int getBlueComponent() { return color & 0xff; }
    /**
     * The clip is always reported as 480 wide and 640 high at 0,0, whatever setClip or clipRect
     * were given.
     */
    public int getClipHeight() { return 640; }
    public int getClipWidth() { return 480; }
    public int getClipX() { return 0; }
    public int getClipY() { return 0; }
    public int getColor() { return color; }
    public Font getFont() { return Font.getDefaultFont(); }
    public int getGrayScale() { return 0; }
    /**
     * The component getters read from the packed colour: for 0x123456, red is 0x12, green 0x34 and
     * blue 0x56.
     */
    public int getGreenComponent() { return (color >> 8) & 0xff; }
    public int getRedComponent() { return (color >> 16) & 0xff; }
    public int getStrokeStyle() { return SOLID; }
    public int getTranslateX() { return 0; }
    public int getTranslateY() { return 0; }
    public void setClip(int x, int y, int w, int h) { }
    public void setColor(int c) { color = c; }
    public void setColor(int r, int g, int b) {
        // Each component must be 0 to 255; otherwise it throws and the colour stays as it was.
        if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255) throw new IllegalArgumentException();
        // Packs the components: 18, 52, 86 gives 0x123456.
        color = r << 16 | g << 8 | b;
    }
    public void setFont(Font f) { }
    public void setGrayScale(int v) { }
    public void setStrokeStyle(int s) { }
    public void translate(int x, int y) { }
    public void drawRGB(int[] rgb, int o, int sl, int x, int y, int w, int h, boolean a) { }
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { shapes.add("triangle " + (color & 0xffffff)); }
    public void copyArea(int x, int y, int w, int h, int dx, int dy, int a) { }
    /**
     * Returns the colour unchanged, so no reduction to fewer display colours takes place.
     */
    public int getDisplayColor(int c) { return c; }
}
