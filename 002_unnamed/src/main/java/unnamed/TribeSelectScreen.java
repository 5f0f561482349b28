/*
 * Screen for choosing one of four tribes, driven by the static selected index. handleKey steps the
 * index left or right with wraparound and calls layoutForTribe, which places and refills the
 * description panel and the scrolling background text. paint draws the title bar, the four icons
 * with the chosen one highlighted, its name between blinking cursors, its sprite, the description
 * and the scroll view. paint also scrolls the text while key bits are held. Game.nextState or a
 * key bit leaves the screen, either back through the app or to the main menu.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class TribeSelectScreen extends Container {
    public ScrollView scroll;
    public LayoutPanel info;
    /**
     * Static, so it is shared by every instance. The constructor resets it to 0, while layout()
     * keeps the current value.
     */
    public static int selected;
    /**
     * One rectangle reused on every paint to hold text width and x.
     */
    private static Rect tmpRect;
    public int blinkTick;

    /**
     * Maps indexes 0 to 3 to names; any other index gives an empty string.
     */
    public static final String tribeName(final int tribe) {
        switch (tribe) {
            case 0: {
                return "ALEX";
            }
            case 1: {
                return "RAY";
            }
            case 2: {
                return "KATE";
            }
            case 3: {
                return "DAN";
            }
            default: {
                return "";
            }
        }
    }

    public static final String tribeDescription(final int tribe) {
        switch (tribe) {
            case 0: {
                return "ACID DROPS -\nSKATING, HANGIN' OUT, WAXING CONCRETE";
            }
            case 1: {
                return "COBRAS -\nJUSTICE, HONOUR, VIGILANCE";
            }
            case 2: {
                return "RED FOX -\nSHOPPING, STUDYING, MODELLING";
            }
            case 3: {
                return "SCORPIONS -\nFIGHTING, NAME CALLING, GENERAL NUISANCE";
            }
            default: {
                return "";
            }
        }
    }

    public TribeSelectScreen() {
        this.scroll = new ScrollView();
        this.info = new LayoutPanel();
        this.blinkTick = 0;
        this.info.alignFlags = 2;
        this.scroll.content.alignFlags = 0;
        TribeSelectScreen.selected = 0;
        this.layoutForTribe(TribeSelectScreen.selected);
    }

    @Override
    public final void layout() {
        // Resets the three tribe bitmaps and then relays out for the current selection.
        Assets.tribeIcons.reset();
        Assets.tribeSprites.reset();
        Assets.tribeSelector.reset();
        this.layoutForTribe(TribeSelectScreen.selected);
    }

    /**
     * Stacks the screen from the top: the title bar, 4 px, the icon row, 4 px, a name row of
     * title-bar height, then the info panel (four small-font lines) right of the tribe sprite, a
     * heading row, and the scroll view down to the bottom less one title-bar height. Example:
     * title bar 20 and icons 30 give infoY 20+4+30+4+20 = 78. paint repeats these sums, so both
     * must change together.
     */
    public final void layoutForTribe(final int tribe) {
        final short height = Game.titleBar.frameHeight(0);
        final short height2 = Layout.smallFont.getHeight();
        final int infoY = height + 4 + Assets.tribeIcons.frameHeight(0) + 4 + height;
        this.info.bounds.y = (short)infoY;
        this.info.bounds.x = (short)(Assets.tribeSprites.frameWidth(0) + 8);
        this.info.bounds.width = (short)(Display.width - this.info.bounds.x);
        this.info.bounds.height = (short)(height2 * 4);
        this.scroll.bounds.y = (short)(infoY + this.info.bounds.height + height);
        this.scroll.bounds.height = (short)(Display.height - this.scroll.bounds.y - height);
        // Both panels are cleared before refilling, so changing tribe replaces the text instead of
        // appending to it.
        this.scroll.content.clear();
        this.scroll.content.addText(Layout.smallFont, Assets.getTribeInfo(TribeSelectScreen.selected));
        this.scroll.arrange();
        this.info.clear();
        this.info.addText(Layout.smallFont, tribeDescription(TribeSelectScreen.selected));
        this.info.arrange();
    }

    @Override
    public final void detach() {
        this.scroll.content.clear();
    }

    @Override
    public final void arrange() {
        this.scroll.arrange();
    }

    @Override
    public final void paint(final Graphics graphics) {
        final Bitmap titleBar;
        final short height = (titleBar = Game.titleBar).frameHeight(0);
        final short height2 = Layout.smallFont.getHeight();
        final short lineHeight = Layout.bigFont.getHeight();
        TribeSelectScreen.tmpRect.height = (short)lineHeight;
        final int iconY = height + 4;
        titleBar.drawFrame(graphics, 0, 0, 0);
        TribeSelectScreen.tmpRect.width = Layout.bigFont.stringWidth("SELECT TRIBE");
        // Centres the title horizontally by halving the spare width and vertically within the
        // title bar.
        TribeSelectScreen.tmpRect.x = (short)(Display.width - TribeSelectScreen.tmpRect.width >> 1);
        Layout.bigFont.drawString(graphics, "SELECT TRIBE", TribeSelectScreen.tmpRect.x, (height - lineHeight) / 2, Display.screenRect);
        final int nameY;
        final int infoY = (nameY = iconY + Assets.tribeIcons.frameHeight(0) + 4) + height;
        final Bitmap bitmap = Assets.tribeIcons;
        // gap is the width left after four icons, split into five equal spaces: one before each
        // icon and one after the last. Example: width 176 and icon width 32 give gap 48 and
        // spacing 9, so the icons start at x 9, 50, 91 and 132.
        final int gap = Display.width - bitmap.frameWidth(0) * 4;
        for (int i = 0; i < 4; ++i) {
            // Unselected icons use frame i of tribeSelector; the selected one is drawn from
            // tribeIcons through Painter.
            if (i != TribeSelectScreen.selected) {
                Assets.tribeSelector.drawFrame(graphics, i, gap / 5 + (bitmap.frameWidth(0) + gap / 5) * i, iconY);
            }
            else {
                Painter.drawSprite(graphics, bitmap, i, gap / 5 + (bitmap.frameWidth(0) + gap / 5) * i, iconY, null);
            }
        }
        TribeSelectScreen.tmpRect.width = Layout.bigFont.stringWidth(tribeName(TribeSelectScreen.selected));
        // The name starts at the selected icon's x rather than being centred on it.
        TribeSelectScreen.tmpRect.x = (short)(gap / 5 + (bitmap.frameWidth(0) + gap / 5) * TribeSelectScreen.selected);
        Layout.bigFont.drawString(graphics, tribeName(TribeSelectScreen.selected), TribeSelectScreen.tmpRect.x, nameY + (height - lineHeight) / 2, Display.screenRect);
        // blinkTick counts paint calls. Bit 3 flips every 8 calls, which moves both cursors 3 px
        // outward and back.
        ++this.blinkTick;
        int blinkOffset = 0;
        if ((this.blinkTick & 0x8) > 0) {
            blinkOffset = 3;
        }
        final int cursorY = nameY + (height - Game.cursorLeft.frameHeight(0)) / 2;
        Game.cursorLeft.drawFrame(graphics, 1, TribeSelectScreen.tmpRect.x - (12 + blinkOffset), cursorY);
        Game.cursorRight.drawFrame(graphics, 1, TribeSelectScreen.tmpRect.x + TribeSelectScreen.tmpRect.width + blinkOffset + 6, cursorY);
        Assets.tribeSprites.drawFrame(graphics, TribeSelectScreen.selected, 4, infoY + height2);
        this.info.paint(graphics);
        final int backgroundY = infoY + this.info.bounds.height;
        Layout.bigFont.drawString(graphics, "BACKGROUND", 0, backgroundY + (height - lineHeight) / 2, Display.screenRect);
        // scroll step for this frame in fixed point
        final int scrollStep = ((Application.frameDelta ^ 0x800000) & 0x8000000) != 0 ? -(int)(-Application.frameDelta * 8388608L >> 16) : (int)(Application.frameDelta * 8388608L >> 16);
        // Key bit 0x1 scrolls by +step and bit 0x8 by -step. The scroll bar is then synced to the
        // negated scrollY every frame.
        if ((Display.keysPressed & 0x1) != 0x0) {
            this.scroll.content.scroll(scrollStep);
        }
        else if ((Display.keysPressed & 0x8) != 0x0) {
            this.scroll.content.scroll(-scrollStep);
        }
        this.scroll.bar.setOffset(-this.scroll.content.scrollY);
        this.scroll.paint(graphics);
    }

    @Override
    public final boolean handleKey(final int keys, final int code) {
        // Bit 0x2 decrements and bit 0x4 increments, each wrapping within 0..3. Both can apply in
        // the same call, and each one relays out.
        if ((keys & 0x2) != 0x0) {
            --TribeSelectScreen.selected;
            if (TribeSelectScreen.selected < 0) {
                TribeSelectScreen.selected = 3;
            }
            this.layoutForTribe(TribeSelectScreen.selected);
        }
        if ((keys & 0x4) != 0x0) {
            ++TribeSelectScreen.selected;
            if (TribeSelectScreen.selected > 3) {
                TribeSelectScreen.selected = 0;
            }
            this.layoutForTribe(TribeSelectScreen.selected);
        }
        // nextState -7 stops the game, goes back in the app and restores the previous screen.
        // Otherwise, -6 or key bit 0x10 sets nextState to -99999 and shows the main menu,
        // resetting it first when Game.mode is 1.
        if (Game.nextState == -7) {
            Game.running = false;
            GameApp.goBack();
            Layout.currentScreen = Game.previousScreen;
            Game.engine.refresh();
        }
        else if (Game.nextState == -6 || (keys & 0x10) != 0x0) {
            Game.nextState = -99999;
            if (Game.mode == 1) {
                Game.mainMenu.reset(0);
            }
            Layout.currentScreen = Game.mainMenu;
            Game.engine.refresh();
        }
        // Always reports the key as consumed.
        return true;
    }

    static {
        TribeSelectScreen.selected = 0;
        TribeSelectScreen.tmpRect = new Rect(0, 0, 0, 0);
    }
}
