/*
 * Holds a sprite sheet with its frame count; a null sheet is logged and gets a frame count of 1.
 */
package com.dorbeno.j2me.game;

import unnamed.SpriteSheet;

final class BrushSet {
    public SpriteSheet sequence;
    public int frameCount;

    public BrushSet() {
    }

    public BrushSet(final SpriteSheet sequence) {
        if (sequence != null) {
            this.sequence = sequence;
            this.frameCount = sequence.frameCount;
        } else {
            System.out.println("brushset has null ImageSequence");
            this.sequence = null;
            this.frameCount = 1;
        }
    }
}
