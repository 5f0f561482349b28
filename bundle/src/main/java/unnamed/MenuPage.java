package unnamed;

/**
 * One page of the menu: a title and its entries (text ids of /ml.bin, or a save slot).
 */
public class MenuPage {
    public final int title;
    public final int[] items;
    public final MenuPage parent;
    public int selected = 0;

    public MenuPage(int title, int[] items, MenuPage parent) {
        this.title = title;
        this.items = items;
        this.parent = parent;
    }
}
