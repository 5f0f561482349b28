/*
 * Timer task that calls its Application's tick on each scheduled run, driving the frame loop.
 */
package com.dorbeno.j2me.lib.sys;

import java.util.TimerTask;

final class TickTask extends TimerTask {
    private Application application;

    TickTask(final Application application) {
        this.application = application;
    }

    public final void run() {
        this.application.tick();
    }
}
