/*
 * Arranges child widgets in a single row or column, giving each a share of the panel's length in
 * proportion to its weight; padding and spacing are counted in the same weight units. onUpdate
 * computes every child's bounds relative to the panel and enters child screens, handing them this
 * panel's manager. paint temporarily swaps each child's bounds for absolute, clipped ones and
 * restores them afterwards. onInput forwards input to child screens, and onExit detaches and exits
 * them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class LinearPanel extends Screen {

/**
 * Children and their weights are parallel vectors kept in step by addChild, so index i in one
 * matches index i in the other.
 */
private Vector children;
private Vector childWeights;

private int layoutFlags;

public static final int ORIENT_HORIZONTAL = 1;

public int alignFlags;
public static final int ALIGN_CENTER_HORIZONTAL = 1;
public static final int ALIGN_CENTER_VERTICAL = 2;

public int paddingLeft;
public int paddingRight;
public int paddingTop;
public int paddingBottom;

public int spacing;

public Rect savedBounds;
public Rect tempBounds = new Rect(0, 0, 0, 0);

public LinearPanel(int p_layoutFlags) {
	paddingLeft = paddingRight = paddingTop = paddingBottom = 0;
	spacing = 0;
	
	layoutFlags = p_layoutFlags;
	
	// Only the horizontal orientation bit is tested; any layout flags without it give a vertical
	// column.
	children = new Vector<Widget>();
	childWeights = new Vector<Integer>();
}
	
	public void onEnter() {
		onUpdate();
	}
	
	public final void onExit() {

		int numChildren = children.size();
		for (int i = 0; i < numChildren; i++) {
			Widget m = (Widget) children.elementAt(i);
			if (m instanceof Screen) {
				Screen s = (Screen) m;
				s.manager = null;
				s.onExit();
			}
		}
	}

	public final void addChild(Widget m, int weight) {
		children.addElement(m);
		childWeights.addElement(new Integer(weight));
	}
	
	/**
	 * Example for a horizontal panel 100 wide with weights 1 and 1, spacing 1 and left and right
	 * padding 1: totalWeight is 1+1+1 then +2 = 5, the start is 100/5 = 20, child 0 gets x=20 and
	 * width 20, the gap is 20, and child 1 gets x=60 and width 20, leaving 20 on the right.
	 */
	public void onUpdate() {
		int totalWeight = 0;
		
		for (int i = 0; i < childWeights.size(); i++) {
			totalWeight += ((Integer) childWeights.elementAt(i)).intValue();
			// Spacing is added only between children, so n children add n-1 gaps.
			totalWeight += (i < childWeights.size() - 1) ? spacing : 0;
		}
		
		int numChildren = children.size();
		
		//position each child
		if ((layoutFlags & ORIENT_HORIZONTAL) != 0) {
			
			totalWeight += paddingLeft + paddingRight;
			
			int startPos = (paddingLeft * bounds.width) / totalWeight;
			int currentPos = startPos;
			
			for (int i = 0; i < numChildren; i++) {
				Widget m = (Widget) children.elementAt(i);
					
				int weight = ((Integer) childWeights.elementAt(i)).intValue();
				
				m.bounds.x = (short) currentPos;
				m.bounds.width = (short) (weight * bounds.width / totalWeight);
				
				// When centred, the child keeps its own height and the top and bottom padding are
				// ignored; otherwise it fills the cross axis inside the padding.
				if ((alignFlags & ALIGN_CENTER_VERTICAL) != 0) {
					m.bounds.y = (short) ((bounds.height - m.bounds.height) / 2);
				} else {
					m.bounds.y = (short) paddingTop;
					m.bounds.height = (short) (bounds.height - paddingTop - paddingBottom);
				}
				
				currentPos += m.bounds.width;
				currentPos += (i < numChildren - 1) ? (spacing * bounds.width) / totalWeight : 0;
				
				if (m instanceof Screen) {
					Screen s = (Screen) m;
					s.manager = this.manager;
					s.onEnter();
				}
			}
		} else {
			
			totalWeight += paddingTop + paddingBottom;
			
			int startPos = (paddingTop * bounds.height) / totalWeight;
			int currentPos = startPos;
			
			for (int i = 0; i < numChildren; i++) {
				Widget m = (Widget) children.elementAt(i);
					
				int weight = ((Integer) childWeights.elementAt(i)).intValue();
				
				m.bounds.y = (short) currentPos;
				m.bounds.height = (short) (weight * bounds.height / totalWeight);
				
				if ((alignFlags & ALIGN_CENTER_HORIZONTAL) != 0) {
					m.bounds.x = (short) ((bounds.width - m.bounds.width) / 2);
				} else {
					m.bounds.x = (short) paddingLeft;
					m.bounds.width = (short) (bounds.width - paddingLeft - paddingRight);
				}
				
				currentPos += m.bounds.height;
				currentPos += (i < numChildren - 1) ? (spacing * bounds.height) / totalWeight : 0;
				
				if (m instanceof Screen) {
					Screen s = (Screen) m;
					s.manager = this.manager;
					s.onEnter();
				}
			}
		}
	}

	public final void paint(Graphics g) {
		int numChildren = children.size();
		for (int i = 0; i < numChildren; i++) {
			Widget m = (Widget) children.elementAt(i);
			
			// The child's own Rect is kept so it can be put back after painting; tempBounds is one
			// shared instance reused for every child.
			savedBounds = m.bounds;
			
			tempBounds.x = (short) (bounds.x + m.bounds.x);
			tempBounds.y = (short) (bounds.y + m.bounds.y);
			
			// clip the child's area to this panel
			tempBounds.width = (short) (MathUtil.min(tempBounds.x + m.bounds.width, bounds.x + bounds.width) - tempBounds.x);
			tempBounds.height = (short) (MathUtil.min(tempBounds.y + m.bounds.height, bounds.y + bounds.height) - tempBounds.y);
			
			m.bounds = tempBounds;
			
			m.paint(g);
			
			m.bounds = savedBounds;
		}
	}

	public void onInput() {
		int numChildren = children.size();
		for (int i = 0; i < numChildren; i++) {
			Widget m = (Widget) children.elementAt(i);
			if (m instanceof Screen) {
				Screen s = (Screen) m;
				s.onInput();
			}
		}
	}


}
