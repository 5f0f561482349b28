// Stand-in for the BlackBerry device API (net.rim.device.api), which no registry serves: the
// application object that the listeners register with. Off a BlackBerry it keeps them and sends
// nothing; the MIDP canvas keys drive the games.
package net.rim.device.api.ui;

import java.util.Vector;

import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;

public class UiApplication {

    private static final UiApplication instance = new UiApplication();

    public final Vector listeners = new Vector();

    public static UiApplication getUiApplication() {
        return instance;
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
        listeners.addElement(listener);
    }

    public void addKeyListener(KeyListener listener) {
        listeners.addElement(listener);
    }

    public void removeGlobalEventListener(GlobalEventListener listener) {
        listeners.removeElement(listener);
    }

    public void removeKeyListener(KeyListener listener) {
        listeners.removeElement(listener);
    }
}
