/*
 * Base for drawables that have a LayoutHost parent and implement refresh, reset, layout, paint and
 * update; measure simply runs layout.
 */
package com.dorbeno.j2me.lib.ui;

import com.dorbeno.j2me.lib.text.item.Drawable;
import com.dorbeno.j2me.lib.text.item.LayoutHost;

import javax.microedition.lcdui.Graphics;

public abstract class Widget extends Drawable {
   public LayoutHost parent;

   public final void measure() {
      this.layout();
   }

   public abstract void refresh();

   public abstract void reset();

   public abstract void layout();

   public abstract void paint(Graphics g);

   public abstract void update();
}
