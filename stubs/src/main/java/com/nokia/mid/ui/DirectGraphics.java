// Stand-in for the Nokia device API (com.nokia.mid.ui), which no registry serves: the one call the
// games make, a triangle filled in an ARGB colour.
package com.nokia.mid.ui;

public interface DirectGraphics {

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
