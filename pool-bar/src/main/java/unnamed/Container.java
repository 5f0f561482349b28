package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene the SceneCanvas can show: it is prepared, entered and left as the scene stack
 * changes, and gets the key state each frame. The listener is told of its items (a pushed
 * scene's listener is the SceneCanvas showing it).
 */
public class Container extends Component {
    public ItemListener listener;

    public void onPrepare() {
    }

    public void onEnter() {
    }

    public void onLeave() {
    }

    public void layout() {
    }

    /**
     * Returns whether the keys were consumed.
     */
    public boolean handleKeyInput(int held, int pressed) {
        return false;
    }

    public void paint(Graphics g) {
    }
}
