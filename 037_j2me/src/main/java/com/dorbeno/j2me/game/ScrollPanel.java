/*
 * Lays out and paints a vertical list with one row per entry of TrickShotScreen.currentPairs: the
 * pair's first name sits right-aligned against a centred title label and its second name starts
 * just after the label. layout must run before paint, because it builds the text boxes, stores
 * each row's y relative to the panel and measures contentHeight. paint shifts the rows by a 16.16
 * scroll offset that bounces between the first and last rows when the content is taller than the
 * panel, or centres the content otherwise.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Viewport;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.core.Component;
import com.dorbeno.j2me.lib.ui.theme.Theme;
import com.dorbeno.j2me.lib.ui.widgets.Label;
import com.dorbeno.j2me.lib.ui.widgets.TextBox;

import javax.microedition.lcdui.Graphics;

final class ScrollPanel extends Component
{
    /**
     * One box per pair, in the same order as TrickShotScreen.currentPairs.
     */
    private TextBox[] leftBars;
    private TextBox[] rightBars;
    private Label     titleLabel;
    /**
     * Sum of all row heights plus topPadding above and below the rows.
     */
    private int      contentHeight = 0;
    private int      rowGap        = Viewport.scale(6);
    private int      topPadding    = Viewport.scale(16);
    /**
     * 16.16 fixed-point pixels: positive values move the rows up and negative values move them
     * down.
     */
    private int      scrollOffset  = 0;
    private boolean  scrollForward = true;

    /**
     * The screen argument is not stored; rows come from the static TrickShotScreen.currentPairs.
     */
    ScrollPanel( TrickShotScreen screen )
    {
    }

    public final void layout ( )
    {
        int yPos = topPadding;
        this.leftBars = new TextBox[TrickShotScreen.currentPairs.length];
        this.rightBars = new TextBox[TrickShotScreen.currentPairs.length];
        this.titleLabel = new Label(Theme.titleStyle, "" + Strings.get(310));
        this.titleLabel.bounds.x = (short) ((bounds.width - titleLabel.bounds.width) / 2);
        for (int i = 0; i < TrickShotScreen.currentPairs.length; ++i) {
            int[] pair = TrickShotScreen.currentPairs[i];
            this.leftBars[i] = new TextBox(3, Theme.textStyle, BallTables.names[pair[0]]);
            // Half the panel width minus half the title width, so the two boxes and the title
            // together span the panel.
            this.leftBars[i].bounds.width = (short) (bounds.width / 2 - titleLabel.bounds.width / 2);
            this.leftBars[i].layout();
            // Computed after layout, so the right edge of the box meets the title's left edge
            // whatever width layout left.
            this.leftBars[i].bounds.x = (short) (bounds.width / 2 - this.leftBars[i].bounds.width - titleLabel.bounds.width / 2);
            this.rightBars[i] = new TextBox(3, Theme.textStyle, BallTables.names[pair[1]]);
            this.rightBars[i].bounds.width = (short) (bounds.width / 2 - titleLabel.bounds.width / 2);
            this.rightBars[i].layout();
            this.rightBars[i].bounds.x = (short) (bounds.width / 2 + titleLabel.bounds.width / 2);
            // Both boxes of a row get the taller height plus rowGap and are laid out again to fit
            // that height.
            int rowHeight = (this.leftBars[i].bounds.height > this.rightBars[i].bounds.height ? this.leftBars[i].bounds.height : this.rightBars[i].bounds.height) + this.rowGap;
            this.leftBars[i].bounds.y = this.rightBars[i].bounds.y = (short) yPos;
            this.leftBars[i].bounds.height = this.rightBars[i].bounds.height = (short) rowHeight;
            this.leftBars[i].layout();
            this.rightBars[i].layout();
            yPos += rowHeight;
        }
        // Shrinks the visible height to two thirds, so 300 becomes 200; each further layout call
        // shrinks it again.
        bounds.height = (short) ((bounds.height << 1) / 3);
        this.contentHeight = yPos + this.topPadding;
    }
    
    public final void paint (Graphics g) {
        Viewport.pushClip(bounds);
        // content taller than the panel bounces up and down, otherwise it is centered
        if(contentHeight>bounds.height+topPadding) {
            if(this.scrollForward) {
                // Moves by deltaTime times 16.0 (1048576 in 16.16) per frame.
                this.scrollOffset+=((Application.deltaTime ^ 0x100000) & 0x8000000) != 0 ? -(int) (-Application.deltaTime * 1048576L >> 16) : (int) (Application.deltaTime * 1048576L >> 16);
                // Stops at the overflow height: with contentHeight 250 and height 200, the offset
                // stops at 50 << 16 and the direction flips.
                if(this.scrollOffset>((this.contentHeight-this.bounds.height)<0 ? -(-(this.contentHeight-this.bounds.height)<<16) : (this.contentHeight-this.bounds.height)<<16)) {
                    this.scrollOffset=(this.contentHeight-this.bounds.height)<0 ? -(-(this.contentHeight-this.bounds.height)<<16) : (this.contentHeight-this.bounds.height)<<16;
                    this.scrollForward=false;
                }
            }else {
                this.scrollOffset-=((Application.deltaTime ^ 0x100000) & 0x8000000) != 0 ? -(int) (-Application.deltaTime * 1048576L >> 16) : (int) (Application.deltaTime * 1048576L >> 16);
                if(this.scrollOffset<0) {
                    this.scrollOffset=0;
                    this.scrollForward=true;
                }
            }
        }else {
            // With height 200 and contentHeight 150, the offset is -(50 << 16) / 2, so the rows
            // are drawn 25 pixels lower.
            this.scrollOffset=-(((this.bounds.height-this.contentHeight)<0 ? -(-(this.bounds.height-this.contentHeight)<<16) : (this.bounds.height-this.contentHeight)<<16)/2);
        }
        // Turns the 16.16 offset into whole pixels, rounding toward zero for both signs.
        int yCoord = bounds.y - (this.scrollOffset<0? - (-this.scrollOffset>>16) : this.scrollOffset>>16);
        for(int i = 0;i < TrickShotScreen.currentPairs.length ; ++i) {
            // Positions are shifted only while drawing and shifted back at the end of the
            // iteration, so the stored layout values do not drift between frames.
            this.leftBars[i].bounds.y+=yCoord;
            this.rightBars[i].bounds.y+=yCoord;
            this.leftBars[i].paint(g);
            int commonHeight = (this.leftBars[i].bounds.height > this.rightBars[i].bounds.height ? this.leftBars[i].bounds.height : this.rightBars[i].bounds.height);
            // The one title label is drawn in every row, centred vertically between the two boxes.
            int leftPositive = this.rightBars[i].bounds.y + (commonHeight - this.titleLabel.bounds.height)/2;
            this.titleLabel.bounds.y+=leftPositive;
            this.titleLabel.paint(g);
            this.titleLabel.bounds.y-=leftPositive;
            this.rightBars[i].paint(g);
            this.rightBars[i].bounds.y-=yCoord;
            this.leftBars[i].bounds.y-=yCoord;
        }
        Viewport.popClip();
    }
}
