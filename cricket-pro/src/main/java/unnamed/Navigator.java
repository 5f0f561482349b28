/*
 * Keeps a list of ClippedView items with one selected by index, and stacks the non-active items
 * down its bounds with equal gaps. onShow picks the first selectable item, lays every item out and
 * positions them through onTick; paint draws the same non-active items. contains serves as the
 * per-frame key handler that moves the selection or attaches the selected item.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Navigator extends Widget2 {
    public Vector items;
    public int index;
    public boolean centred;
    
    public Navigator() {
        index = 0;
        centred = false;
        
        items = new Vector();
    }
    
    public final void addItem(ClippedView p) {
        items.addElement(p);
        p.widget = this;
    }
    
    public final ClippedView getSelected() {
        ClippedView p = (ClippedView)items.elementAt(index);
        return p;
    }
    
    // Steps back to the previous attached, inactive item, wrapping around the list.
    public final void selectPrevious() {
        // tries caps the search at two passes, so if no item is attached and inactive the loop
        // ends wherever index stopped.
        int tries = items.size() * 2;
        do {
            // Wraps index into 0..size-1; with 4 items, -1 becomes 3.
            for(index--; (index < 0); index += (items.size() - 1) - 0 + 1);
            for(; (index > items.size() - 1); index -= (items.size() - 1) - 0 + 1);
        } while(--tries > 0 && (!(((ClippedView)items.elementAt(index)).attached) || (((ClippedView)items.elementAt(index)).active)) );
    }
    
    // Steps forward to the next attached, inactive item, wrapping around the list.
    public final void selectNext() {
        int tries = items.size() * 2;
        do {
            for(index++; (index < 0); index += (items.size() - 1) - 0 + 1);
            for(; (index > items.size() - 1); index -= (items.size() - 1) - 0 + 1);
        } while(--tries > 0 && (!(((ClippedView)items.elementAt(index)).attached) || (((ClippedView)items.elementAt(index)).active)) );
    }
    
    private void notifySelected() {
        ClippedView o = (ClippedView)items.elementAt(index);
        o.attach();
    }
    
    public final void  onShow() {
        // Backing up one lets selectNext test the current item first, so a selectable current item
        // keeps the selection.
        index--;
        selectNext();
        
        for(int i = 0; i < items.size(); i++)
            ((ClippedView)items.elementAt(i)).onLayout();
        
        onTick();
    }
    
    public final void onHide() {
        
    }
	
	public final void onTick() {
        int measuredSize = 0, maxWidth = 0, passiveCount = 0;
		for(int i = 0, size = items.size(); i < size; i++) {
            ClippedView p = (ClippedView)items.elementAt(i);
			Widget w = (Widget)p;
			if(!(p.active)) {
				measuredSize += w.bounds.height;
				if(w.bounds.width > maxWidth) maxWidth = w.bounds.width;
				passiveCount++;
			}
		}
        
        // spacing between items in 16.16 fixed point
        int pad, spacing = pad = FixedMath.divide((this.bounds.height - measuredSize) << 16, (passiveCount + 1) << 16);
        
        for(int i = 0, size = items.size(); i < size; i++) {
            ClippedView p = (ClippedView)items.elementAt(i);
			Widget w = (Widget)p;
            if(!(p.active)) {
				Rect bounds = w.bounds;
				// centred gives every item the left edge that centres the widest one; otherwise
				// each item is centred on its own width.
				if(centred) {
					bounds.x = (short)(this.bounds.x + ((this.bounds.width - maxWidth) / 2));
				}
				else {
					bounds.x = (short)(this.bounds.x + ((this.bounds.width - bounds.width) / 2));
				}
				// A negative pad is negated before shifting so it truncates toward zero rather
				// than toward minus infinity.
				bounds.y = (short)(this.bounds.y + (pad < 0 ? -(-pad >> 16) : pad >> 16));
                pad += ((bounds.height << 16) + spacing);
            }
		}
    }
	
	public final void paint(Graphics g) {
        for(int i = 0, size = items.size(); i < size; i++) {
            ClippedView p = (ClippedView)items.elementAt(i);
            if(!p.active)
                p.paint(g);
        }
    }
	
	/**
	 * x and y are unused. For each mask, the paired tests hold when those bits differ between
	 * keyFlags and frameKeyFlags, in either direction; only the first matching branch acts.
	 */
	public final boolean contains(int x, int y) {
		if((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 1) != 0
			|| (((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.frameKeyFlags) & 1) != 0)
		 {
			 selectPrevious();
		}
		else if((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 8) != 0
			|| (((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.frameKeyFlags) & 8) != 0)
		 {
			 selectNext();
		}
		else if((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 0x8210) != 0
			|| (((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.frameKeyFlags) & 0x8210) != 0)
		 {
			notifySelected();
		}
        
        // 0x8219 is 1 | 8 | 0x8210, so true means one of the handled bits changed.
        if( (((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 0x8219) != 0
			|| (((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.frameKeyFlags) & 0x8219) != 0)
		 {
			return true;
		}
		return false;
	}
    
}
