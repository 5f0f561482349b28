package com.dorbeno.j2me.engine;

/**
 * A node in the lightweight scene graph of a 2D sprite.
 * Each node has a name, a parent, its children, an offset from the parent
 * and its resulting position in the current frame.
 * 
 * The AnimationPlayer has an array of type SpriteNode that contains
 * as many items as the number of layers in the sprite. Node 'i' corresponds
 * to layer 'i' in every frame of every animation of the sprite.
 */

final class SpriteNode
{
	/** The default visibility of every new sprite in the frame. */
	public boolean visible = true;
	/** Indicates if the sprite visible in the frame or not. */
	public final boolean isShown()
	{
		// Only the direct parent is checked, not further ancestors.
		return visible && ( parent == null || parent.visible );
	}
	
	public String name;
  public SpriteNode parent;
  private int count;
  public SpriteNode[] children;
	public int x, y;
	/** Position of the sprite in its parent coordinates. */
	public int offsetX, offsetY;
	
  public SpriteNode(String name, int count)
  {
		this.name = name;
    this.count = count;
		if ( count > 0 )
      this.children = new SpriteNode[ count ];
  }
  
  /**
   * Absolute position is the parent's position plus this node's offset, applied down the tree.
   * Every one of the count child slots must be filled.
   */
  public final void layout(int px, int py)
  {
		x = px + offsetX;
		y = py + offsetY;
    
    for ( int i = 0; i < count; i++ )
    {
      SpriteNode child = children[i];
			child.layout( x, y );
    }
  }
}
