package com.dorbeno.j2me.game;

/**
 * Node in a positioning tree; absolute x/y are only valid after layout has run from the root down.
 */
final class SceneNode
{

	// Basic info
	public String name;
	
	// Absolute location
	public int x;
	public int y;

	// Offset relative to parent
	public int offsetX;
	public int offsetY;
	
	// Render settings
	public boolean visible = true;

	// Heirarchy info
	public SceneNode parent;
	public SceneNode children[];
	    
	/**
	 * Slot count fixed at construction; layout walks exactly this many children, so every slot
	 * must be filled before layout or it throws on a null child.
	 */
	private int childCount;


	public final boolean isVisibleInTree() {
		// Checks the node and its direct parent only; a hidden grandparent does not hide this
		// node.
		if (visible && (parent == null || parent.visible)) {
			return true;
		} else {
			return false;
		}
	}
	public SceneNode(String s, int i)
	{
		name = s;
		childCount = i;
		
		if(i > 0) children = new SceneNode[i];
	}

	/**
	 * Absolute position is the parent's position plus this offset, e.g. parent at (10,20) with
	 * offset (5,-3) puts this node at (15,17).
	 */
	public final void layout(int i, int j)
	{
		x = i + offsetX;
		y = j + offsetY;
		
		for(int k = 0; k < childCount; k++) children[k].layout(x, y);
	}

}
