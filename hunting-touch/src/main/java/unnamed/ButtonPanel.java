/*
 * Keeps a vertical list of buttons and a selected index that layout and move steer onto buttons
 * that are selectable and not hidden. update reads the up, down and fire taps each tick and
 * reports a fire through the listener's onButtonPressed. layout must run after buttons are added
 * or their hidden flags change; refresh and reset both go through it. draw stacks the visible rows
 * from area.y, each as tall as the shared FrontEnd.buttonImage frame or the label font, whichever
 * is taller.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A column of buttons. Up and down move the selection over the visible, selectable buttons; fire
 * tells the listener which button was chosen.
 */
public class ButtonPanel extends InputScreen
{
    public Vector buttons = new Vector();
    public Area area = new Area();
    public int selectedIndex = 0;
    public GameListener listener = null;

    public final void addButton(Button button)
    {
        buttons.addElement(button);
    }

    private boolean canSelect(int index)
    {
        Button button = (Button) buttons.elementAt(index);
        return button.selectable && !button.hidden;
    }

    /** Puts the selection on a visible, selectable button. */
    public final void layout()
    {
        if (buttons.size() == 0) return;
        if (selectedIndex < 0 || selectedIndex >= buttons.size()) selectedIndex = 0;
        // Walks forward at most once round the list, wrapping, until a usable button is found:
        // with a title at 0 and a button at 1, index 0 becomes 1. If none is usable the index ends
        // where it started.
        for (int i = 0; i < buttons.size() && !canSelect(selectedIndex); i++)
        {
            selectedIndex = (selectedIndex + 1) % buttons.size();
        }
    }

    /** Called after the labels change. */
    public final void refresh()
    {
        layout();
    }

    public final void reset()
    {
        selectedIndex = 0;
        layout();
    }

    private void move(int step)
    {
        int n = buttons.size();
        for (int i = 0; i < n; i++)
        {
            // Adding n before the modulo keeps a step of -1 from going negative, so index 0 of
            // four buttons moves to 3. Trying at most n times ends the loop when nothing is
            // selectable.
            selectedIndex = (selectedIndex + step + n) % n;
            if (canSelect(selectedIndex)) return;
        }
    }

    public final void update()
    {
        if (buttons.size() == 0) return;
        // Keys are cleared once used, so a tick run twice in one frame does not use them again.
        if (GameScreen.isTapped(1))
        {
            move(-1);
            GameScreen.clearKeys();
        }
        if (GameScreen.isTapped(8))
        {
            move(1);
            GameScreen.clearKeys();
        }
        // Fire on a title or hidden line does nothing. Keys are cleared before the callback, which
        // may switch to another panel.
        if (GameScreen.isTapped(16) && canSelect(selectedIndex) && listener != null)
        {
            GameScreen.clearKeys();
            listener.onButtonPressed(this, (Button) buttons.elementAt(selectedIndex));
        }
    }

    public final void draw(Graphics g)
    {
        int y = area.y;
        for (int i = 0; i < buttons.size(); i++)
        {
            Button button = (Button) buttons.elementAt(i);
            if (button.hidden) continue;
            int h = FrontEnd.buttonImage != null ? FrontEnd.buttonImage.getRectHeight(0) : 0;
            if (button.selectable && FrontEnd.buttonImage != null)
            {
                // Frame 1 marks the selected row; 1 % numFrames falls back to frame 0 when the art
                // has a single frame.
                FrontEnd.buttonImage.drawImage(g, i == selectedIndex ? 1 % FrontEnd.buttonImage.numFrames : 0,
                        area.x + (area.width - FrontEnd.buttonImage.getRectWidth(0)) / 2, y);
            }
            if (button.label != null && button.label.font != null)
            {
                String text = (i == selectedIndex && button.selectable ? "> " : "") + button.label.text;
                int fh = button.label.font.getFontHeight();
                button.label.font.drawText(g, text, area.x + (area.width - button.label.font.getTextWidth(text)) / 2,
                        y + (h - fh) / 2, GameScreen.viewport);
                // A label taller than the button art makes the row taller, so the next row starts
                // below the text.
                if (h < fh) h = fh;
            }
            y += h;
        }
    }

    public final void render(Graphics g)
    {
        draw(g);
    }

    public final void onShow() { }

    public final void onHide() { }

    public final void onLeave() { }
}
