package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * A page of text (help, about, results) with a scroll mark at the right edge.
 */
public final class Panel extends Screen {
    public final TextBlock body = new TextBlock();
    /** Tracks how far body is scrolled; its height is drawn as the scroll mark. */
    public final TextBlock scroll = new TextBlock();

    public final void enter() {
        this.body.bounds = this.bounds;
        this.body.finish();
    }

    public final void paint(Graphics g) {
        this.body.bounds = this.bounds;
        this.body.paint(g);
        if (this.body.content.height > this.bounds.height) {
            int travel = this.bounds.height - 8;
            int y = this.bounds.y + travel * this.body.height / this.body.content.height;
            g.setColor(0xFFFFFF);
            g.fillRect(GameState.screenWidth - 3, y, 2, 8);
        }
    }
}
