package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game message box: a text block inside a margin of the bounds.
 */
public final class MessageBox extends Widget
{
	public Dialog text = new Dialog();

	public final void layout()
	{
		text.bounds.x = (short) (bounds.x + 4);
		text.bounds.y = (short) (bounds.y + 4);
		text.bounds.width = (short) (bounds.width - 8);
		text.onUpdate();
	}

	public final void paint(Graphics g)
	{
		text.paint(g);
	}
}
