/*
 * Calls tick on the Application2 it was given, on the timer's thread, each time the task fires.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application2;

import java.util.TimerTask;

/**
 * Forwards each timer firing to Application2.tick.
 */
public final class TickTask extends TimerTask {
    private Application2 application;

    public TickTask(final Application2 application) {
        this.application = application;
    }

    public final void run() {
        this.application.tick();
    }
}
