/*
 * Counts a duration down on a worker thread and, at zero, loads and activates a GameModule through
 * GameMidlet.instance. A start method stores the duration and class name and starts the worker.
 * run subtracts elapsed wall-clock time about every 500 ms unless paused, while other threads read
 * or change the volatile fields through the accessors. stopCountdown ends the loop after its
 * current sleep.
 */
package com.cyreria;

public class CountdownTask implements Constants, Runnable {
    private volatile long remainingMillis;
    private volatile boolean loadOnEnd = false;
    private String targetClass;
    private volatile boolean active;
    private volatile boolean paused;
    private Thread worker = null;

    public void startCountdown(long duration, String className) {
        this.remainingMillis = duration;
        this.targetClass = className;
        if (this.worker == null || !this.worker.isAlive()) {
            this.worker = new Thread(this);
        }

        this.worker.start();
    }

    /**
     * Like startCountdown, but also sets loadOnEnd, which run passes to loadModule as its suspend
     * flag; startCountdown keeps whatever loadOnEnd last held.
     */
    public void startCountdownAndLoad(long duration, String className, boolean load) {
        this.loadOnEnd = load;
        this.remainingMillis = duration;
        this.targetClass = className;
        if (this.worker == null || !this.worker.isAlive()) {
            this.worker = new Thread(this);
        }

        this.worker.start();
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void stopCountdown() {
        this.loadOnEnd = false;
        this.active = false;
    }

    public void setPaused(boolean pause) {
        this.paused = pause;
    }

    public long getRemainingMillis() {
        return this.remainingMillis;
    }

    public void run() {
        this.active = true;

        try {
            Thread.sleep(100L);
            long lastTime = System.currentTimeMillis();

            while(this.active) {
                if (this.remainingMillis <= 0L) {
                    this.remainingMillis = 0L;
                    // With loadOnEnd true, loadModule suspends the running page before returning
                    // the module.
                    GameModule module = GameMidlet.instance.loadModule(this.targetClass, this.loadOnEnd);
                    module.activate();
                    this.stopCountdown();
                    this.worker = null;
                    this.targetClass = null;
                }

                if (!this.paused && this.remainingMillis > 0L) {
                    this.remainingMillis -= System.currentTimeMillis() - lastTime;
                }

                // lastTime is refreshed even while paused, so a pause is never charged on resume;
                // e.g. 3000 ms unpaused reaches 0 after about six 500 ms ticks.
                lastTime = System.currentTimeMillis();
                Thread.sleep(500L);
            }
        } catch (Exception ignored) {
            this.active = false;
        }

    }
}
