package com.dorbeno.j2me.engine;

/**
 * One named animation sequence of an animation file: per frame its first sprite id, its layer
 * count and its flags, and the frame duration and playback flags. Written from AnimationDataLoader,
 * which fills it, and AnimationPlayer, which plays it.
 */
final class Sequence {
    String name;
    short[] frameIds;
    byte[] layerIds;
    byte[] frameFlags;
    short duration;
    int flags;
    AnimationDataLoader owner;

    Sequence(AnimationDataLoader owner) {
        this.owner = owner;
    }
}
