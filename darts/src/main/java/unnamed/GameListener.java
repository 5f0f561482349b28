/*
 * Callbacks a screen fires when a widget is accepted or a choice is confirmed.
 */
package unnamed;

public interface GameListener {
    void onAccept(Screen screen, ActionWidget widget);

    void onConfirm(Screen screen, boolean confirmed);
}
