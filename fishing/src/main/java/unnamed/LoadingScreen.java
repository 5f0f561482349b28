package unnamed;

import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;

import javax.microedition.lcdui.Graphics;

/**
 * The screen shown while the game loads: the front end's loading dialog and nothing else.
 */
public final class LoadingScreen extends ScreenLayout {
    public void open() {
    }

    public void close() {
    }

    public void layout() {
    }

    public void paint(Graphics g) {
        ScreenStack.instance.drawLoadingDialog(g);
    }

    public void process() {
    }
}
