package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * A heading row: the text in its font, centred on the screen when style is 1.
 */
public final class TextBox extends Widget {
    private final int style;
    private final Font font;
    private final String text;

    public TextBox(int style, Font font, String text) {
        this.style = style;
        this.font = font;
        this.text = text;
        this.bounds.width = font.measure(text);
        this.bounds.height = font.lineHeight();
    }

    public final void paint(Graphics g) {
        int x = this.style == 1 ? (GameState.screenWidth - this.font.measure(this.text)) / 2 : this.bounds.x;
        this.font.drawText(g, this.text, x, this.bounds.y, GameState.viewport);
    }
}
