package unnamed;

import com.dorbeno.j2me.lib.sys.Application2;

/**
 * Puts the game's canvas on the display; the page remembers it so the pack can show it again.
 */
public final class Startup {
    public static void init() {
        MainCanvas.instance = new MainCanvas();
        Application2.instance.displayable = MainCanvas.instance;
        Application2.display.setCurrent(MainCanvas.instance);
    }
}
