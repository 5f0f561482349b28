package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for screens. update and render do nothing unless overridden.
 */
public class BaseScreen
{
  /**
   * Bounds use the screen size at the time the object is created.
   */
  public Bounds bounds = new Bounds( 0, 0, Display.screenWidth, Display.screenHeight );
  
  // Default empty update function
  public void update()
  {

  }
  
  // Default empty render function
  public void render( Graphics g )
  {

  }
}
