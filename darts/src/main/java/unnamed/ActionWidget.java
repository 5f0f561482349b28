/*
 * Wraps one child widget so it can be sized, painted and activated as a unit. update copies the
 * child's size, and paint draws the child at this widget's position, clipped to its right and
 * bottom edges. dispatchAction reports activation to the owning screen's manager, so owner must be
 * set before it runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionWidget extends Widget
{
	public Screen owner;
	public Widget child;
	public boolean selected = false;
	public boolean hasAction = false;
	public boolean pressed = false;
	public Screen actionTarget = null;
	public Rect savedBounds;
	public Rect tempBounds = new Rect( 0, 0, 0, 0 );

	public ActionWidget( boolean hasAction )
	{
		this.hasAction = hasAction;
	}

	public ActionWidget( Screen dest )
	{
		actionTarget = dest;
		hasAction = true;
	}

	public final void update()
	{
		if ( child != null )
		{
			child.update();
			bounds.width = child.bounds.width;
			bounds.height = child.bounds.height;
		}
	}

	public final void paint( Graphics g )
	{
		if ( child != null )
		{
			savedBounds = child.bounds;
			tempBounds.x = (short)( bounds.x + child.bounds.x );
			tempBounds.y = (short)( bounds.y + child.bounds.y );
			// Example: bounds.x 10, bounds.width 40, child x 2, child width 50 gives tempBounds.x
			// 12 and width min(62, 50) - 12 = 38.
			tempBounds.width = (short)( MathUtil.min( tempBounds.x + child.bounds.width, bounds.x + bounds.width ) - tempBounds.x );
			tempBounds.height = (short)( MathUtil.min( tempBounds.y + child.bounds.height, bounds.y + bounds.height ) - tempBounds.y );
			child.bounds = tempBounds;
			child.paint( g );
			// Restoring the saved object keeps the child's bounds relative; tempBounds is one
			// shared object, overwritten on every paint.
			child.bounds = savedBounds;
		}
	}

	public final void dispatchAction()
	{
		if ( hasAction )
		{
			// onAccept is always sent first; onConfirm follows only when a destination screen was
			// given.
			owner.manager.onAccept( owner, this );

			if ( actionTarget != null )
			{
				owner.manager.onConfirm( actionTarget, true );
			}
		}
	}
}
