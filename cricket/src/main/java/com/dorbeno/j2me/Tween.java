package com.dorbeno.j2me;

/**
 * Moves a widget's bounds linearly by a fixed offset over a duration timed by the system clock,
 * after an initial delay. update must be called repeatedly. When finished, the tween snaps the
 * target to the end, plays an optional sound and removes itself from Canvas2.
 */
public final class Tween
{
    public int delay;
    public int duration;
    public long startTime;
    public MapWidget target;
    public int soundId;
    public int startX;
    public int startY;
    public int deltaX;
    public int deltaY;

    public Tween(int delay, int duration, MapWidget target, int soundId, int deltaX, int deltaY)
    {
        this.delay = delay;
        this.duration = duration;
        this.startTime = System.currentTimeMillis();
        this.target = target;
        this.soundId = soundId;
        this.startX = this.target.bounds.x;
        this.startY = this.target.bounds.y;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    public final void update()
    {
        long elapsed = System.currentTimeMillis() - startTime;
        // Milliseconds since the delay ended: with delay 200, duration 500 and deltaX -100, at 450
        // ms elapsed x is the start minus 50.
        int progress = (int)elapsed - delay;

        if (progress > duration)
        {
            if (soundId > 0)
            {
                SoundManager.queueTrack(0, soundId, false);
            }
            Canvas2.removeEffect(this);
            target.bounds.x = startX + deltaX;
            target.bounds.y = startY + deltaY;
        }
        else if (progress > 0)
        {
            target.bounds.x = startX + progress * deltaX / duration;
            target.bounds.y = startY + progress * deltaY / duration;
        }
    }
}
