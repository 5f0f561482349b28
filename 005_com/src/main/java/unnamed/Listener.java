/*
 * Callbacks a menu uses to report item activation and state changes.
 */
package unnamed;

public interface Listener
{
    void onSelect(Screen screen, GroupSprite item);

    void onChange(Screen screen, boolean state);
}
