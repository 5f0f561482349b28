/*
 * Abstract widget that holds a Listener owner and leaves show, hide, per-tick update, painting and
 * hit testing to subclasses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget2 extends Widget {
   public Listener owner;

   public abstract void onShow();

   public abstract void onHide();

   public abstract void onTick();

   public abstract void paint(Graphics g);

   public abstract boolean contains(int x, int y);
}
