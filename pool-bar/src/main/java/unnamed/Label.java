package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One line of text in one font, sized to the text.
 */
public class Label extends Component {
    public TextRenderer font;
    public String text;

    public Label(TextRenderer font, String text) {
        this.font = font;
        setText(text);
    }

    public void setText(String text) {
        this.text = text;
        bounds.width = font.measureWidth(text);
        bounds.height = font.getLineHeight();
    }

    public void paint(Graphics g) {
        font.drawText(g, text, bounds.x, bounds.y, BaseCanvas.viewport);
    }
}
