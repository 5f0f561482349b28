package unnamed;

import com.dorbeno.j2me.lib.gui.BitmapFont;

/**
 * One line of text in one font, as a button shows it.
 */
public class Label
{
    public BitmapFont font;
    public String text;

    public Label(BitmapFont font, String text)
    {
        this.font = font;
        this.text = text;
    }
}
