package com.dorbeno.j2me.lib.gfx;

/**
 * Node in a positioning tree; absolute x/y are only valid after updatePosition has run from the root down.
 */
public final class SkeletonBone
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

	// Written from the callers (Animal clears it each frame)
	public boolean updated;

	// Heirarchy info
	public SkeletonBone parent;
	public SkeletonBone children[];
	    
	/**
	 * Slot count fixed at construction; updatePosition walks exactly this many children, so every slot
	 * must be filled before layout or it throws on a null child.
	 */
	public int childCount;


	public final boolean isVisible() {
		// Checks the node and its direct parent only; a hidden grandparent does not hide this
		// node.
		if (visible && (parent == null || parent.visible)) {
			return true;
		} else {
			return false;
		}
	}
	public SkeletonBone(String s, int i)
	{
		name = s;
		childCount = i;
		
		if(i > 0) children = new SkeletonBone[i];
	}

	/** Written from the callers: clears the position worked out last frame; the offsets are kept */
	public final void resetTransform() {
		x = 0;
		y = 0;
		updated = false;
	}

	/**
	 * Absolute position is the parent's position plus this offset, e.g. parent at (10,20) with
	 * offset (5,-3) puts this node at (15,17).
	 */
	public final void updatePosition(int i, int j)
	{
		x = i + offsetX;
		y = j + offsetY;
		
		for(int k = 0; k < childCount; k++) children[k].updatePosition(x, y);
	}

}
