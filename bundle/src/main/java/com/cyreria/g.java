package com.cyreria;

import javax.microedition.lcdui.Graphics;

/**
 * The main screen ("com.cyreria.g"): paints the current module and hands it the keys.
 */
public class g extends GameScreen {
    public g() {
        this.setFullScreenMode(true);
    }

    protected void paint(Graphics graphics) {
        GameModule module = GameMidlet.instance.getCurrentModule();
        if (module != null) {
            module.paint(graphics);
        }
    }

    protected void keyPressed(int keyCode) {
        GameModule module = GameMidlet.instance.getCurrentModule();
        if (module != null) {
            module.keyPressed(keyCode);
            this.repaint();
        }
    }
}
