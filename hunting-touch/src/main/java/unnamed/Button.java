package unnamed;

/**
 * A line of a ButtonPanel. A button that is not selectable is a title; a hidden one is skipped.
 */
public class Button
{
    public Label label;
    public boolean hidden = false;
    public boolean selectable;

    public Button(boolean selectable)
    {
        this.selectable = selectable;
    }
}
