package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A vertical scroll bar: length is the content length, viewLength the visible part, and the
 * position is set by scroll (16.16, from 0 down the content).
 */
public class ScrollBar extends Component {
    public int style;
    public int length = 0;
    public int viewLength = 0;
    private int position = 0;

    public ScrollBar(int style) {
        this.style = style;
    }

    public void scroll(int position) {
        this.position = position < 0 ? -(-position >> 16) : position >> 16;
    }

    public void paint(Graphics g) {
        if (length <= viewLength || length <= 0) {
            return;
        }
        int thumb = bounds.height * viewLength / length;
        int y = bounds.y + bounds.height * position / length;
        g.setColor(0x404040);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g.setColor(0xffffff);
        g.fillRect(bounds.x + 1, y, bounds.width - 2, thumb);
    }
}
