package com.dorbeno.j2me.test;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;

/**
 * Starts a MIDlet headless in MicroEmulator (record stores in memory, classes from this class
 * path, so a test can read the program's own statics), presses its keys and reads its screen and
 * record stores. One MIDlet a JVM: the build forks a JVM for each test class.
 */
public final class Emulator {

    public final int width, height;

    /** Frames the emulator has painted, and when the last one was: see {@link #hold()}. */
    private static volatile int frames;
    private static final long[] frameTimes = new long[5];

    private Emulator(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Starts the MIDlet on a screen of the given size; extra emulator options go before it. */
    public static Emulator start(String midletClass, int width, int height, String... options) {
        String[] args = new String[8 + options.length];
        int i = 0;
        args[i++] = "--rms";
        args[i++] = "memory";
        args[i++] = "--appclassloader";
        args[i++] = "system";
        args[i++] = "--resizableDevice";
        args[i++] = Integer.toString(width);
        args[i++] = Integer.toString(height);
        for (String option : options) {
            args[i++] = option;
        }
        args[i] = midletClass;
        Headless.main(args);
        try {
            java.lang.reflect.Field instance = Common.class.getDeclaredField("instance");
            java.lang.reflect.Field context = Common.class.getDeclaredField("emulatorContext");
            instance.setAccessible(true);
            context.setAccessible(true);
            ((EmulatorContext) context.get(instance.get(null))).getDisplayComponent()
                    .addDisplayRepaintListener((DisplayRepaintListener) image -> {
                        frameTimes[frames % 5] = System.currentTimeMillis();
                        frames++;
                    });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Emulator emulator = new Emulator(width, height);
        emulator.waitFor(5000, () -> emulator.current() != null);
        return emulator;
    }

    public DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    public Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Presses and releases a key, then lets the game run for the given time. */
    public void press(int keyCode, int thenMillis) {
        DisplayAccess display = display(); // a key that quits the MIDlet still gets its release
        display.keyPressed(keyCode);
        hold();
        display.keyReleased(keyCode);
        sleep(thenMillis);
    }

    public void touch(int x, int y, int thenMillis) {
        DisplayAccess display = display();
        display.pointerPressed(x, y);
        hold();
        display.pointerReleased(x, y);
        sleep(thenMillis);
    }

    /**
     * Holds a key or touch down for 100 ms. A game that paints frame after frame through the
     * emulator's repaint, five in the last 2.5 s at least (some paint their own way, which is not
     * counted), keeps it down longer on a busy machine: until two frames have been painted since it went down, so its loop has read
     * it, at most 400 ms.
     */
    private static void hold() {
        int start = frames;
        long end = System.currentTimeMillis() + 400;
        sleep(100);
        boolean painting = frames >= 5 && System.currentTimeMillis() - frameTimes[frames % 5] < 2500;
        while (painting && frames - start < 2 && System.currentTimeMillis() < end) {
            sleep(10);
        }
    }

    /** Paints the current screen into an image and returns its pixels, row by row. */
    public int[] screen() {
        Image image = Image.createImage(width, height);
        display().paint(image.getGraphics());
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        return rgb;
    }

    /** The records of a store, or null when the program has not made it. */
    public static byte[][] records(String store) throws Exception {
        String[] names = RecordStore.listRecordStores();
        boolean found = false;
        for (int i = 0; names != null && i < names.length; i++) {
            found |= store.equals(names[i]); // a store being made may be listed as null yet
        }
        if (!found) {
            return null;
        }
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            byte[][] records = new byte[rs.getNumRecords()][];
            for (int id = 1, n = 0; n < records.length; id++) {
                try {
                    records[n] = rs.getRecord(id);
                    n++;
                } catch (javax.microedition.rms.InvalidRecordIDException gone) {
                    // deleted record: go on to the next id
                }
            }
            return records;
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Waits until the condition holds; returns whether it did in time. The time is tripled: a busy
     * machine paints slowly, and a condition that holds ends the wait at once anyway.
     */
    public boolean waitFor(int millis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 3L * millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException notYet) {
                // the program is still building what the condition reads
            }
            sleep(50);
        }
        return condition.getAsBoolean();
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
