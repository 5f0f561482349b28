package game.engine;

/**
 * A state number with the time spent in it and the time it lasts, both 16.16.
 */
public abstract class StateMachine {
    public int state = 0;
    public int stateTime = 0;
    public int stateDuration = 65536;

    public abstract void setState(int newState);

    /** Whole steps of scale reached so far: scale * stateTime / stateDuration. */
    public final int progress(int scale) {
        return this.stateDuration == 0 ? 0 : (int) ((long) scale * this.stateTime / this.stateDuration);
    }

    /** stateTime / stateDuration in 16.16. */
    public final int getTiltValue() {
        return this.stateDuration == 0 ? 0 : (int) (((long) this.stateTime << 16) / this.stateDuration);
    }
}
