// Stand-in for the BlackBerry device API (net.rim.device.api), which no registry serves.
package net.rim.device.api.ui;

public final class Keypad {

    /**
     * The key's character or control code; off the device a key code is already that.
     */
    public static int key(int keycode) {
        return keycode;
    }
}
