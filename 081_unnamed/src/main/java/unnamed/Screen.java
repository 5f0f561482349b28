/*
 * Base screen with do-nothing lifecycle and drawing hooks; its static key queries forward to
 * GameEngine.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Screen extends Widget {

    /**
     * ScreenManager sets this to itself when a screen without an owner is made current, and update
     * sends the command keys' commands to it.
     */
    public ScreenHost owner;

    public Screen() {}

    public Screen(String name) {}

    public final void pause() {
        resume();
    }

    public void show() {}

    public void hide() {}

    public void resume() {}

    public void paint(Graphics g) {}

    public void tick() {}

    public static final boolean isKeyDown(int key) {
        return GameEngine.isKeyDown(key);
    }

    public static final boolean isKeyPressed(int key) {
        return GameEngine.isKeyPressed(key);
    }

    public static final boolean isKeyReleased(int key) {
        return GameEngine.isKeyReleased(key);
    }
}
