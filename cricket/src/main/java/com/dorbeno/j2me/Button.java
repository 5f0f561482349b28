/*
 * Shows one target widget through a clipped view: layout copies the target's size, paint draws the
 * target shifted by this view's origin and cut at this view's right and bottom edges, and attach
 * passes activation on to the container's screen. Neither constructor sets container or target, so
 * both must be assigned before layout, paint or attach runs.
 */
package com.dorbeno.j2me;

import javax.microedition.lcdui.Graphics;

public final class Button extends MapWidget
{
    public Widget container;
    public Rect savedBounds;
    public Rect clipRect;
    public MapWidget target;
    public int index;
    public boolean enabled;
    public boolean attached;
    public Widget listener;
    
    public Button(final boolean attached) {
        this.clipRect = new Rect(0, 0, 0, 0);
        this.index = 0;
        this.enabled = false;
        this.attached = false;
        this.listener = null;
        this.attached = attached;
    }
    
    public Button(final Widget listener) {
        this.clipRect = new Rect(0, 0, 0, 0);
        this.index = 0;
        this.enabled = false;
        this.attached = false;
        this.listener = null;
        this.listener = listener;
        this.attached = true;
    }
    
    public final void layout() {
        this.target.layout();
        this.bounds.width = this.target.bounds.width;
        this.bounds.height = this.target.bounds.height;
    }
    
    // paints the target offset by this view and cut to this view's bounds, then restores the target's own bounds
    public final void paint(final Graphics graphics) {
        // The target's bounds are swapped for the reused clipRect only for the length of its paint
        // call, which is how the offset and the cut reach the target.
        this.savedBounds = this.target.bounds;
        this.clipRect.x = this.bounds.x + this.target.bounds.x;
        this.clipRect.y = this.bounds.y + this.target.bounds.y;
        // E.g. bounds x 10 width 50 and target x 5 width 100 give clip x 15 and width min(115, 60)
        // - 15 = 45.
        this.clipRect.width = ((this.clipRect.x + this.target.bounds.width < this.bounds.x + this.bounds.width) ? (this.clipRect.x + this.target.bounds.width) : (this.bounds.x + this.bounds.width)) - this.clipRect.x;
        this.clipRect.height = ((this.clipRect.y + this.target.bounds.height < this.bounds.y + this.bounds.height) ? (this.clipRect.y + this.target.bounds.height) : (this.bounds.y + this.bounds.height)) - this.clipRect.y;
        this.target.bounds = this.clipRect;
        this.target.paint(graphics);
        this.target.bounds = this.savedBounds;
    }
    
    public final void attach() {
        if (this.attached) {
            this.container.screen.onEnter(this.container, this);
            // With a listener, a Canvas2.transitionState of 1 also makes the screen request that
            // listener; the cast needs container.screen to be a Canvas2.
            if (this.listener != null) {
                final Canvas2 gameScreen = (Canvas2)this.container.screen;
                if (Canvas2.transitionState == 1) {
                    gameScreen.requestScreen(this.listener);
                }
            }
        }
    }
}
