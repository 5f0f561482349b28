package com.dorbeno.j2me.lib.sys;

import java.util.TimerTask;

/**
 * Written from its caller, Application.run: the 20 ms timer task that runs one tick.
 */
final class TickTask extends TimerTask {
	private final Application application;

	TickTask(final Application application) {
		this.application = application;
	}

	public final void run() {
		application.tick();
	}
}
