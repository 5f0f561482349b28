/*
 * Runs the pack's menu on the main screen: it settles a language, then lists the two games, More
 * games and Exit, and acts on the chosen row. start takes the language from a saved record or from
 * the phone's locale; when neither gives a valid one, the rows are the language names until one is
 * chosen. keyPressed moves the highlighted row and passes a choice to choose, and paint draws the
 * title, the rows and any error message from the same fields. A game starts by resolving its class
 * through the MIDlet and switching the MIDlet's page to it on a new thread.
 */
package com.cyreria;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The pack's menu ("com.cyreria.j", the loader position of the load order): picks the language,
 * lists the games of the pack and starts the one chosen as a page. It stays cached while a game
 * runs, so the game can come back to it.
 */
public class j extends GameModule implements Constants {
    /** Class names of the two games, as mapClassName knows them for versions 1 and 2. */
    static final String[] GAME_CLASSES = {"a1", "com.dorbeno.j2me.game.GameApp2"};
    /**
     * Record name under which the chosen language index is kept as a decimal string.
     */
    static final String LANGUAGE_RECORD = "com.cyreria.Language";
    /**
     * A row's position in this list becomes the language index, so this order must match the rows
     * of TEXTS.
     */
    static final String[] LANGUAGE_NAMES = {"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol", "\u010ce\u0161tina"};
    /** More games, Exit, Not available: one row per entry of LANGUAGE_CODES. */
    static final String[][] TEXTS = {
        {"More games", "Exit", "Not available"},
        {"Mehr Spiele", "Beenden", "Nicht verf\u00fcgbar"},
        {"Plus de jeux", "Quitter", "Non disponible"},
        {"Altri giochi", "Esci", "Non disponibile"},
        {"M\u00e1s juegos", "Salir", "No disponible"},
        {"Dal\u0161\u00ed hry", "Konec", "Nen\u00ed k dispozici"}
    };
    /**
     * Games use id + 1 as their number for properties and class mapping; the other two ids pick a
     * TEXTS column as id - ITEM_MORE.
     */
    static final int ITEM_GAME1 = 0, ITEM_GAME2 = 1, ITEM_MORE = 2, ITEM_EXIT = 3;

    /**
     * -1 means no language yet; otherwise it is a row of TEXTS.
     */
    int language = -1;
    /** Item ids shown: the language menu lists language indices instead. */
    int[] items;
    /**
     * selected indexes into these rows, and their count sets where the cursor wraps.
     */
    String[] labels;
    int selected = 0;
    /**
     * Error text under the rows; every key and every start clear it.
     */
    String message = null;

    public boolean usesHelpScreen() {
        return false;
    }

    public boolean usesMainScreen() {
        return true;
    }

    public String getScreenName() {
        return "com.cyreria.g";
    }

    public boolean isFirstLaunchModule() {
        return false;
    }

    /**
     * A language saved by an earlier choice wins; else the phone's locale; when neither gives one
     * (or the JAD forces "menu"), the player picks it from a list first.
     */
    public void start(Object[] args) {
        GameMidlet midlet = GameMidlet.instance;
        String saved = midlet.readRecord(LANGUAGE_RECORD);
        this.language = -1;
        // Any value parseInt rejects, null included, leaves language at -1.
        try {
            this.language = Integer.parseInt(saved);
        } catch (Exception ex) {
        }

        // An index outside LANGUAGE_CODES falls back to the detected locale.
        if (this.language < 0 || this.language >= LANGUAGE_CODES.length) {
            this.language = midlet.detectLocale();
        }

        // With no language known, the rows become the language names and items stays null, which
        // choose reads as the language list.
        if (this.language < 0) {
            this.items = null;
            this.labels = LANGUAGE_NAMES;
        } else {
            this.showGames();
        }

        this.selected = 0;
        this.message = null;
        midlet.refreshScreen();
    }

    private void showGames() {
        GameMidlet midlet = GameMidlet.instance;
        // Skinner mode 3 drops the More games row, so items become {0, 1, 3}: three rows instead
        // of four.
        boolean moreGames = midlet.getSkinnerMode() != 3;
        this.items = moreGames ? new int[]{ITEM_GAME1, ITEM_GAME2, ITEM_MORE, ITEM_EXIT} : new int[]{ITEM_GAME1, ITEM_GAME2, ITEM_EXIT};
        this.labels = new String[this.items.length];
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] <= ITEM_GAME2) {
                // Item 0 reads the Name property of game 1; without one, its label is Game 1.
                String name = midlet.getGameProperty("Name", this.items[i] + 1);
                this.labels[i] = name != null ? name : "Game " + (this.items[i] + 1);
            } else {
                // More games (id 2) reads column 0 of the language's row and Exit (id 3) reads
                // column 1.
                this.labels[i] = TEXTS[this.language][this.items[i] - ITEM_MORE];
            }
        }
        this.selected = 0;
    }

    public void keyPressed(int keyCode) {
        this.message = null;
        if (keyCode == -1 || keyCode == '2') {
            // Up and down wrap: with four rows, up from row 0 gives (0 + 4 - 1) % 4 = 3, and down
            // from row 3 gives 0.
            this.selected = (this.selected + this.labels.length - 1) % this.labels.length;
        } else if (keyCode == -2 || keyCode == '8') {
            this.selected = (this.selected + 1) % this.labels.length;
        } else if (keyCode == -5 || keyCode == '5' || keyCode == -6) {
            this.choose();
        }
    }

    private void choose() {
        final GameMidlet midlet = GameMidlet.instance;
        if (this.items == null) {
            // In the language list the row index is the language; saving it lets the next start
            // skip the list.
            this.language = this.selected;
            midlet.writeRecord(LANGUAGE_RECORD, Integer.toString(this.language));
            this.showGames();
            return;
        }

        int item = this.items[this.selected];
        if (item == ITEM_EXIT) {
            midlet.exitGame();
        } else if (item == ITEM_MORE) {
            midlet.openUrl(midlet.getAppProperty("Skinner_MG_URL"));
        } else {
            Class game = null;
            try {
                // The game's number, item + 1, goes to the MIDlet with its class name; a throw is
                // handled like a null result.
                game = midlet.mapClassName(GAME_CLASSES[item], item + 1);
            } catch (Exception ex) {
            }

            if (game == null) {
                // Not available, in the current language, stays until the next key.
                this.message = TEXTS[this.language][2];
                return;
            }

            final String name = game.getName();
            // switchPage runs on its own thread, so keyPressed returns without waiting for the
            // page change.
            new Thread(new Runnable() {
                public void run() {
                    midlet.switchPage(name);
                }
            }).start();
        }
    }

    public void paint(Graphics g) {
        int w = g.getClipWidth() + g.getClipX();
        int h = g.getClipHeight() + g.getClipY();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(0x000000);
        g.drawString(GameMidlet.instance.getGameAttribute("Game-Name"), w / 2, 8, Graphics.TOP | Graphics.HCENTER);
        if (this.labels == null) {
            return;
        }

        // Rows start 40 pixels down, spaced by the font height plus 8; the highlight bar reaches 2
        // pixels above and below the text.
        int y = 40;
        for (int i = 0; i < this.labels.length; ++i) {
            if (i == this.selected) {
                g.setColor(0x3060C0);
                g.fillRect(8, y - 2, w - 16, font.getHeight() + 4);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x000000);
            }

            g.drawString(this.labels[i], w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight() + 8;
        }

        if (this.message != null) {
            g.setColor(0xC00000);
            // The message sits 8 pixels below where a next row would start.
            g.drawString(this.message, w / 2, y + 8, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void activate() {
        // Asks the MIDlet to start this menu module again by its own class name, with no
        // arguments.
        GameMidlet.instance.startModule("com.cyreria.j", null, false);
    }

    public void destroy() {
    }

    public Object getValue(byte key) {
        return null;
    }

    public String getAttribute(String key) {
        return null;
    }
}
