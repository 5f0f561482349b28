// Stand-in for the BlackBerry device API (net.rim.device.api), which no registry serves: system-wide
// events. Nothing sends them off a BlackBerry.
package net.rim.device.api.system;

public interface GlobalEventListener {

    void eventOccurred(long guid, int data0, int data1, Object object0, Object object1);
}
