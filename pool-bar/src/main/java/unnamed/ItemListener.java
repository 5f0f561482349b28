/*
 * Callbacks from a Container when an item or its submenu is activated.
 */
package unnamed;

public interface ItemListener {
    public abstract void onItemEvent(Container source, Button item);
    public abstract void onContainerEvent(Container source);
}
