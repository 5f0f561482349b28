/*
 * Callback taking a Screen with either a MenuEntry or a boolean.
 */
package unnamed;

public interface EventHandler {
    void handle(Screen screen, MenuEntry menuEntry);

    void handle(Screen screen, boolean value);
}
