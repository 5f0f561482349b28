/*
 * Runs the game's menus. While GameApp2.state is 0 it paints only the logo, and updateLogo
 * switches to the menu once LOGO_MILLIS have passed since start. In state 1, keyPressed moves the
 * selection on the current MenuPage, and select acts on the chosen item id: it moves between
 * pages, flips the shared soundEnabled flag, or calls GameApp2 to play, load, save or leave. init
 * must run before the menu is painted, because paint reads page without a null check.
 */
package unnamed;

import app.game.SoundManager;

import com.dorbeno.j2me.game.GameApp2;
import com.dorbeno.j2me.lib.sys.Application2;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The fishing game's front end: the logo, then the main menu with its options and save slots,
 * and the pause menu the game scene opens.
 */
public class MenuScreen extends Screen {
    public static boolean soundEnabled = true;

    // text ids in /ml.bin
    public static final int TXT_PLAY = 0, TXT_LOAD = 1, TXT_OPTIONS = 2, TXT_EXIT = 3, TXT_SOUND_ON = 4,
            TXT_SOUND_OFF = 5, TXT_BACK = 6, TXT_SLOT = 7, TXT_SAVE = 8, TXT_RESUME = 9, TXT_MAIN_MENU = 10,
            TXT_SAVED = 11, TXT_TITLE = 12;
    public static final int SLOTS = 3;
    // an item id at or above SLOT_ITEM is save slot (id - SLOT_ITEM)
    static final int SLOT_ITEM = 100;
    static final long LOGO_MILLIS = 2000L;

    public MenuPage page;
    public MenuPage mainPage, optionsPage, loadPage, pausePage, savePage;
    public String message = null;
    private Image logo = null;
    private long logoStart;

    public void loadLogo(String name) {
        try {
            // A missing or unreadable image leaves logo null, and paint then shows only the
            // background.
            this.logo = Image.createImage(name);
        } catch (Exception e) {
            this.logo = null;
        }
    }

    public void loadOptions(DataInputStream dis) throws IOException {
        // Reads the one boolean that saveOptions writes, so the two methods must stay in step.
        soundEnabled = dis.readBoolean();
    }

    public void saveOptions(DataOutputStream dos) throws IOException {
        dos.writeBoolean(soundEnabled);
    }

    public void init() {
        // Slot entries are ids 100 to 102 followed by Back. loadPage and savePage share this
        // array, but each page keeps its own selection.
        int[] slots = new int[SLOTS + 1];
        for (int i = 0; i < SLOTS; ++i) {
            slots[i] = SLOT_ITEM + i;
        }
        slots[SLOTS] = TXT_BACK;

        this.mainPage = new MenuPage(TXT_TITLE, new int[]{TXT_PLAY, TXT_LOAD, TXT_OPTIONS, TXT_EXIT}, null);
        this.optionsPage = new MenuPage(TXT_OPTIONS, new int[]{TXT_SOUND_ON, TXT_BACK}, this.mainPage);
        this.loadPage = new MenuPage(TXT_LOAD, slots, this.mainPage);
        this.pausePage = new MenuPage(TXT_TITLE, new int[]{TXT_RESUME, TXT_SAVE, TXT_MAIN_MENU}, null);
        this.savePage = new MenuPage(TXT_SAVE, slots, this.pausePage);
        this.page = this.mainPage;
    }

    /** The logo shows from here until LOGO_MILLIS have passed. */
    public void start() {
        this.logoStart = System.currentTimeMillis();
    }

    public void updateLogo() {
        // Until start has set logoStart it is 0, so the elapsed time already exceeds LOGO_MILLIS
        // and the menu opens on the first call.
        if (System.currentTimeMillis() - this.logoStart >= LOGO_MILLIS) {
            GameApp2.enterMenu();
        }
    }

    public void update() {
    }

    public void onEnter() {
        this.message = null;
    }

    public void onLeave() {
    }

    public void showMainMenu() {
        this.showPage(this.mainPage);
    }

    public void showPage(MenuPage screen) {
        this.page = screen;
        this.page.selected = 0;
        this.message = null;
    }

    public void keyPressed(int keyCode) {
        // Keys are ignored outside state 1, so presses during the logo or the game do not move the
        // menu.
        if (GameApp2.state != 1 || this.page == null) {
            return;
        }

        int count = this.page.items.length;
        if (keyCode == -1 || keyCode == '2') {
            // Adding count before taking the remainder keeps the index non-negative. With 4 items
            // and 0 selected, (0 + 4 - 1) % 4 = 3, which wraps to the last entry.
            this.page.selected = (this.page.selected + count - 1) % count;
        } else if (keyCode == -2 || keyCode == '8') {
            this.page.selected = (this.page.selected + 1) % count;
        } else if (keyCode == -7 && this.page.parent != null) {
            this.showPage(this.page.parent);
        } else if (keyCode == -5 || keyCode == '5' || keyCode == -6) {
            this.select(this.page.items[this.page.selected]);
        }
    }

    private void select(int item) {
        if (item >= SLOT_ITEM) {
            int slot = item - SLOT_ITEM;
            if (this.page == this.loadPage) {
                // A fresh game is set up first, then the slot is loaded into it, and only then
                // does play start.
                GameApp2.gameScene.newGame();
                GameApp2.loadGame(slot);
                GameApp2.setState(2);
            } else {
                GameApp2.saveGame(slot);
                this.showPage(this.pausePage);
                // The message is set after showPage, because showPage clears it.
                this.message = MultiLingual.get(TXT_SAVED);
            }
            return;
        }

        switch (item) {
            case TXT_PLAY:
                GameApp2.gameScene.newGame();
                GameApp2.setState(2);
                break;
            case TXT_LOAD:
                this.showPage(this.loadPage);
                break;
            case TXT_OPTIONS:
                this.showPage(this.optionsPage);
                break;
            case TXT_SOUND_ON:
                // One item id serves as the sound toggle; label shows TXT_SOUND_OFF in its place
                // while sound is disabled.
                soundEnabled = !soundEnabled;
                SoundManager.setEnabled(soundEnabled);
                break;
            case TXT_BACK:
                // Back returns to the page's parent: mainPage from optionsPage and loadPage, and
                // pausePage from savePage.
                this.showPage(this.page.parent);
                break;
            case TXT_RESUME:
                GameApp2.setState(2);
                break;
            case TXT_SAVE:
                this.showPage(this.savePage);
                break;
            case TXT_MAIN_MENU:
                GameApp2.enterMenu();
                break;
            case TXT_EXIT:
                Application2.shutdown();
                break;
        }
    }

    private String label(int item) {
        if (item >= SLOT_ITEM) {
            // Slots are numbered from 1 on screen, so item 101 shows the TXT_SLOT text followed by
            // 2.
            return MultiLingual.get(TXT_SLOT) + " " + (item - SLOT_ITEM + 1);
        }
        if (item == TXT_SOUND_ON && !soundEnabled) {
            return MultiLingual.get(TXT_SOUND_OFF);
        }
        return MultiLingual.get(item);
    }

    public void paint(Graphics g) {
        int w = MainCanvas.width, h = MainCanvas.height;
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, w, h);
        if (GameApp2.state == 0) {
            if (this.logo != null) {
                g.drawImage(this.logo, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            return;
        }

        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(0x004080);
        g.drawString(MultiLingual.get(this.page.title), w / 2, 16, Graphics.TOP | Graphics.HCENTER);
        // Rows start at y 60 and step down by the font height plus 10. With a 14-pixel font they
        // sit at 60, 84 and 108, and the highlight bar reaches from 2 pixels above the text to 2
        // below it.
        int y = 60;
        for (int i = 0; i < this.page.items.length; ++i) {
            if (i == this.page.selected) {
                g.setColor(0x2080C0);
                g.fillRect(10, y - 2, w - 20, font.getHeight() + 4);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x000000);
            }
            g.drawString(this.label(this.page.items[i]), w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight() + 10;
        }

        if (this.message != null) {
            g.setColor(0x008000);
            g.drawString(this.message, w / 2, y + 10, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
