/*
 * A Graphics that records image, region, text, rectangle and RGB draws as Draw entries in screen
 * coordinates, and lines and triangles as colour strings, while drawing nothing. It tracks only
 * the current colour and the translation, and ignores clip and font calls. The clip it reports is
 * a fixed 240x320 area at the untranslated origin. A test paints through it and then inspects
 * draws and shapes.
 */
package com.dorbeno.j2me.game;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A Graphics that draws nothing and keeps what is drawn where (the art is blank, so the screen cannot show it). */
final class Recorder extends Graphics {
    /** One draw: its kind (image, region, text, rect), image, source x/y, size, screen x/y and the calling line. */
    static final class Draw {
        final String kind, text, at;
        final Image image;
        final int sx, sy, w, h, x, y;
        Draw(String kind, Image image, String text, int sx, int sy, int w, int h, int x, int y) {
            this.kind = kind; this.image = image; this.text = text; this.sx = sx; this.sy = sy; this.w = w; this.h = h; this.x = x; this.y = y;
            String a = "";
            // Walks the stack from the innermost frame and keeps the first game-package frame that
            // is neither this class nor Draw, giving the file and line of the code that issued the
            // draw; if there is no such frame, at stays empty.
            for (StackTraceElement e : new Throwable().getStackTrace()) {
                if (e.getClassName().startsWith("com.dorbeno.j2me.game.") && !e.getClassName().endsWith("Recorder")
                        && !e.getClassName().endsWith("Recorder$Draw")) { a = e.getFileName() + ":" + e.getLineNumber(); break; }
            }
            this.at = a;
        }
        public String toString() { return kind + (text != null ? " '" + text + "'" : "") + " src " + sx + "," + sy + " " + w + "x" + h + " at " + x + "," + y + " (" + at + ")"; }
    }
    final List<Draw> draws = new ArrayList<>();
    /** Lines and filled triangles drawn, as "line COLOUR" and "triangle COLOUR". */
    final List<String> shapes = new ArrayList<>();
    /**
     * tx and ty accumulate every translate call, and add shifts each recorded position by them, so
     * after translate(10, 20) a draw at 5,5 is stored at 15,25.
     */
    private int color, tx, ty;

    private void add(String kind, Image img, String text, int sx, int sy, int w, int h, int x, int y) {
        draws.add(new Draw(kind, img, text, sx, sy, w, h, x + tx, y + ty));
    }
    public void drawRegion(Image src, int sx, int sy, int w, int h, int t, int x, int y, int a) { add("region", src, null, sx, sy, w, h, x, y); }
    /**
     * A null image is recorded with a size of 0x0 instead of failing.
     */
    public void drawImage(Image img, int x, int y, int a) { add("image", img, null, 0, 0, img == null ? 0 : img.getWidth(), img == null ? 0 : img.getHeight(), x, y); }
    public void drawString(String s, int x, int y, int a) { add("text", null, s, 0, 0, 0, 0, x, y); }
    /**
     * Only the drawn part of the string is kept, the characters from o up to o+l.
     */
    public void drawSubstring(String s, int o, int l, int x, int y, int a) { add("text", null, s.substring(o, o + l), 0, 0, 0, 0, x, y); }
    public void drawChars(char[] c, int o, int l, int x, int y, int a) { add("text", null, new String(c, o, l), 0, 0, 0, 0, x, y); }
    public void drawChar(char c, int x, int y, int a) { add("text", null, "" + c, 0, 0, 0, 0, x, y); }
    public void fillRect(int x, int y, int w, int h) { add("rect", null, null, 0, 0, w, h, x, y); }
    public void drawRect(int x, int y, int w, int h) { add("rect", null, null, 0, 0, w, h, x, y); }
    public void clipRect(int x, int y, int w, int h) { }
    public void drawArc(int x, int y, int w, int h, int s, int e) { }
    /**
     * Lines keep only the current colour as a decimal number; their end points are dropped.
     */
    public void drawLine(int x1, int y1, int x2, int y2) { shapes.add("line " + color); }
    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { }
    public void fillArc(int x, int y, int w, int h, int s, int e) { }
    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { }
    public int getBlueComponent() { return color & 0xff; }
    public int getClipHeight() { return 320; }
    public int getClipWidth() { return 240; }
    /**
     * The clip origin is reported in translated coordinates, so it stays at the top left of the
     * screen: after translate(10, 20) this returns -10.
     */
    public int getClipX() { return -tx; }
    public int getClipY() { return -ty; }
    public int getColor() { return color; }
    public Font getFont() { return Font.getDefaultFont(); }
    public int getGrayScale() { return 0; }
    public int getGreenComponent() { return (color >> 8) & 0xff; }
    public int getRedComponent() { return (color >> 16) & 0xff; }
    public int getStrokeStyle() { return SOLID; }
    public int getTranslateX() { return tx; }
    public int getTranslateY() { return ty; }
    public void setClip(int x, int y, int w, int h) { }
    /**
     * Drops any alpha byte so colours compare as 24-bit RGB.
     */
    public void setColor(int c) { color = c & 0xffffff; }
    public void setColor(int r, int g, int b) { color = r << 16 | g << 8 | b; }
    public void setFont(Font f) { }
    public void setGrayScale(int v) { }
    public void setStrokeStyle(int s) { }
    public void translate(int x, int y) { tx += x; ty += y; }
    public void drawRGB(int[] rgb, int o, int sl, int x, int y, int w, int h, boolean a) { add("rgb", null, null, 0, 0, w, h, x, y); }
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { shapes.add("triangle " + color); }
    public void copyArea(int x, int y, int w, int h, int dx, int dy, int a) { }
    public int getDisplayColor(int c) { return c; }
}
