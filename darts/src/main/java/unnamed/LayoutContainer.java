/*
 * Lays out widgets along one axis, each centred on its own offset and centred across the other
 * axis, and keeps their bounds relative to the container. onEnter updates every child and then
 * lays out. onUpdate runs nested screens' layout both before and after positioning. paint and
 * onInput pass the work on to children, and onInput goes only to Screen children.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LayoutContainer extends Screen
{
	private Vector children;
	/**
	 * Holds one Integer per child, at the same index as in children.
	 */
	private Vector childOffsets;
	private int layout;
	/**
	 * When false, onUpdate resets the cross-axis size to the largest child's extent; when true,
	 * that size is left as it is.
	 */
	private boolean shrinkToFit = true;

	public LayoutContainer( int layout, boolean shrinkToFit )
	{
		this.layout = layout;
		this.shrinkToFit = shrinkToFit;
		children = new Vector();
		childOffsets = new Vector();

		if ( !this.shrinkToFit )
		{
			bounds.width = bounds.height = 0;
		}
	}

	public final void onEnter()
	{
		int i = 0;

		for ( i = 0; i < children.size(); ++i )
		{
			Widget w = (Widget)children.elementAt( i );
			w.update();
		}

		onUpdate();
	}

	public final void onExit()
	{
	}

	public final void addChild( Widget w, int offset )
	{
		children.addElement( w );
		childOffsets.addElement( new Integer( offset ) );
	}

	public final void onUpdate()
	{
		int i = 0;
		int childCount = 0;

		for ( i = 0; i < children.size(); ++i )
		{
			Widget w = (Widget)children.elementAt( i );

			if ( w instanceof Screen )
			{
				Screen screen = (Screen)w;
				// Nested screens lay out first so that their sizes are settled before they are
				// placed.
				screen.onUpdate();
			}
		}

		childCount = children.size();

		// bit 1 set: children are placed along x at their offsets and centred vertically
		if ( ( layout & 1 ) != 0 )
		{
			if ( !shrinkToFit )
			{
				bounds.height = 0;

				for ( i = 0; i < childCount; ++i )
				{
					Widget w = (Widget)children.elementAt( i );

					if ( w.bounds.height > bounds.height )
					{
						bounds.height = w.bounds.height;
					}
				}
			}

			for ( i = 0; i < childCount; ++i )
			{
				Widget w = (Widget)children.elementAt( i );
				int ofs = ( (Integer)childOffsets.elementAt( i ) ).intValue();
				// Example: offset 50 and width 20 give x 40; container height 30 and child height
				// 10 give y 10.
				w.bounds.x = (short)( ofs - ( w.bounds.width / 2 ) );
				w.bounds.y = (short)( ( bounds.height - w.bounds.height ) / 2 );
			}
		}
		else
		{
			if ( !shrinkToFit )
			{
				bounds.width = 0;

				for ( i = 0; i < childCount; ++i )
				{
					Widget w = (Widget)children.elementAt( i );

					if ( w.bounds.width > bounds.width )
					{
						bounds.width = w.bounds.width;
					}
				}
			}

			for ( i = 0; i < childCount; ++i )
			{
				Widget w = (Widget)children.elementAt( i );
				int ofs = ( (Integer)childOffsets.elementAt( i ) ).intValue();
				// Same rule with the axes swapped; an odd leftover pixel is dropped by the integer
				// division.
				w.bounds.y = (short)( ofs - ( w.bounds.height / 2 ) );
				w.bounds.x = (short)( ( bounds.width - w.bounds.width ) / 2 );
			}
		}

		for ( i = 0; i < childCount; ++i )
		{
			Widget w = (Widget)children.elementAt( i );

			if ( w instanceof Screen )
			{
				// Nested screens briefly get absolute coordinates so that their own layout uses
				// them, then are shifted back to relative ones.
				w.bounds.x += bounds.x;
				w.bounds.y += bounds.y;
				Screen screen = (Screen)w;
				screen.onUpdate();
				w.bounds.x -= bounds.x;
				w.bounds.y -= bounds.y;
			}
		}
	}

	public final void paint( Graphics g )
	{
		int i = 0;
		int s = children.size();

		for ( i = 0; i < s; ++i )
		{
			Widget w = (Widget)children.elementAt( i );
			// Children are shifted to absolute positions only while they paint.
			w.bounds.x += bounds.x;
			w.bounds.y += bounds.y;
			w.paint( g );
			w.bounds.x -= bounds.x;
			w.bounds.y -= bounds.y;
		}
	}

	public final void onInput()
	{
		int i = 0;

		for ( i = 0; i < children.size(); ++i )
		{
			Widget w = (Widget)children.elementAt( i );

			if ( w instanceof Screen )
			{
				Screen screeen = (Screen)w;
				screeen.onInput();
			}
		}
	}
}
