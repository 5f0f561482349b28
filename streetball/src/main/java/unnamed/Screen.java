/*
 * Abstract base for screens with start, stop, layout, render and input hooks; the default update
 * just reruns layout, and the key helpers pass masks to Screen2's held and pressed state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen extends Layer
{
   public void update()
   {
      this.layout();
   }
   
   public abstract void start();
   
   public abstract void stop();
   
   public abstract void layout();
   
   public abstract void render(Graphics g);
   
   public abstract void handleInput();
   
   public static final boolean isKeyHeld(int keyMask)
   {
      return Screen2.isHeld(keyMask);
   }
   
   public static final boolean isKeyPressed(int keyMask)
   {
      return Screen2.isPressed(keyMask);
   }
   
   public GameEventListener currentScreen;
}
