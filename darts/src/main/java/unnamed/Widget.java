package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for screens. update and render do nothing unless overridden.
 */
public class Widget
{
  /**
   * Bounds use the screen size at the time the object is created.
   */
  public Rect bounds = new Rect( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
  
  // Default empty update function
  public void update()
  {

  }
  
  // Default empty paint function
  public void paint( Graphics g )
  {

  }
}
