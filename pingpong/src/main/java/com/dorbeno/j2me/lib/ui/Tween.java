/*
 * Moves a menu item in a straight line by a fixed offset over a set time, measured by the system
 * clock from construction, then runs a menu command. Each step recomputes the position from the
 * elapsed time, so frame rate does not change the speed; the final step snaps to the end point and
 * removes the tween from MenuCore.
 */
package com.dorbeno.j2me.lib.ui;

import com.dorbeno.j2me.lib.ui.item.MenuItem;
import com.dorbeno.j2me.lib.ui.menu.MenuCore;

public final class Tween {

    /**
     * targetX and targetY are offsets added to the item's current left and top, not absolute
     * positions.
     */
    public Tween(int _delay, int _dur, MenuItem _target, int _effect, int targetX, int targetY) {
        this.delay = _delay;
        this.duration = _dur;
        this.startTime = System.currentTimeMillis();
        this.target = _target;
        this.effect = _effect;
        this.startX = this.target.bounds.left;
        this.startY = this.target.bounds.top;
        this.deltaX = targetX;
        this.deltaY = targetY;
    }

    public final void step() {
        // Example: delay 100, duration 200, deltaX 60; 200 ms after construction elapsed is 100,
        // so left becomes startX + 30. A duration of 0 goes straight to the finishing branch, so
        // the division never sees zero.
        int elapsed = (int)(System.currentTimeMillis() - this.startTime) - this.delay;
        if(elapsed > this.duration) {
            if(this.effect > 0) {
                MenuCore.instance.onCommand(this.effect);
            }
            MenuCore.removeEffect(this);
            this.target.bounds.left = (short)(this.startX + this.deltaX);
            this.target.bounds.top = (short)(this.startY + this.deltaY);
        } else if(elapsed > 0) {
            this.target.bounds.left = (short)(this.startX + elapsed * this.deltaX / this.duration);
            this.target.bounds.top = (short)(this.startY + elapsed * this.deltaY / this.duration);
        }
    }

    public long  startTime;
    public int   duration;
    public int   delay;
    public MenuItem target;
    public int   effect;
    public int   startX;
    public int   startY;
    public int   deltaX;
    public int   deltaY;
}
