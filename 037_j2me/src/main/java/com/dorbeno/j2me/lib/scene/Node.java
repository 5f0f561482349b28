package com.dorbeno.j2me.lib.scene;

import com.dorbeno.j2me.lib.render.Engine;
import com.dorbeno.j2me.lib.render.VectorUtil;

import javax.microedition.lcdui.Graphics;

public class Node
{
  public VectorUtil bounds;

  /**
   * Bounds default to the full screen size read at construction time.
   */
  public Node() {
    bounds = new VectorUtil(0, 0, Engine.screenWidth, Engine.screenHeight);
  }

  /**
   * Empty defaults; subclasses override only what they need.
   */
  public void update() { }
  public void paint(Graphics g) { }
}
