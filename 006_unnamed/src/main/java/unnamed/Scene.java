/*
 * Base class for the screens held on the scene stack: lifecycle hooks that do nothing until
 * overridden, a final update entry that runs tick, and static key queries that read GameScreen's
 * key state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Scene extends Component {
    /**
     * SceneManager sets this to itself when the scene is entered and the field is still null.
     */
    public SceneHost owner;
    public static ListItem[] slots;
    public static ListItem[] panels = new ListItem[2];

    public Scene() {
    }

    public Scene(String name) {
    }

    public final void updateScene() {
        tick();
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public void tick() {
    }

    public void paint(Graphics g) {
    }

    public void afterUpdate() {
    }

    public static final boolean isKeyHeld(int i) {
        return GameScreen.isKeyDown(i);
    }

    public static final boolean isKeyPressed(int i) {
        return GameScreen.isKeyPressedThisFrame(i);
    }

    public static final boolean isKeyReleased(int i) {
        return GameScreen.isKeyReleasedThisFrame(i);
    }
}
