package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.display.DisplayUtil;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.ui.widget.BaseScreen;
import com.dorbeno.j2me.lib.ui.widget.GameFonts;
import com.dorbeno.j2me.lib.ui.widget.MessageBox;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the player select screen, where each player picks a character
 */
public final class PlayerSelectScreen extends BaseScreen {

    public static int playerCount = 2;
    private static int[] playerOrder = new int[4];
    private static int[] takenSlots;
    // player currently choosing
    private int selectedIndex = 0;
    private static int panelTop;
    private static int panelHeight;
    // text box showing the character description
    private static MessageBox layout;
    public boolean selectionDone = false;
    private int holdTime;

    /**
     * Resets the selection. takenSlots maps each of the 8 characters to the player who confirmed
     * it, or -1 when free, and playerOrder holds each player's current choice.
     */
    public final void initialize() {
        Application.pauseEngine();
        panelTop = 20;
        panelHeight = 39;

        // initialize the taken array indexes with -1 to reference no player
        takenSlots = new int[8];

        for (int i = 0; i < 8; i++) {
            takenSlots[i] = -1;
        }

        for (int i = 0; i < PlayerSelectScreen.playerOrder.length; i++) {
            PlayerSelectScreen.playerOrder[i] = -1;
        }

        selectedIndex = 0;

        // first player starts on index 0
        PlayerSelectScreen.playerOrder[0] = 0;

        // create text box
        layout = new MessageBox();
        layout.text.scrollY = 0;
        layout.text.lineHeight = GameFonts.menuFont.getHeight() - 2;

        layout.bounds.x = 0;
        // The description box starts below two menu-font rows plus 16 pixels and stops one font
        // row above the bottom.
        layout.bounds.y = (short) ((GameFonts.menuFont.getHeight() << 1) + 16);
        // .. bound MessageBox inside screen area
        layout.bounds.height = (short) (DisplayUtil.screenHeight - layout.bounds.y - GameFonts.menuFont.getHeight());
        layout.bounds.width = (short) (DisplayUtil.screenWidth - 2);

        layout.text.clear();
        layout.text.addText(GameFonts.menuFont, GameScreen.characterBios[playerOrder[selectedIndex]]);
        layout.text.layout();
        layout.open();

        selectionDone = false;
    }

    public final void dispose() {
    }

    public final void update() {
        layout.update();
    }

    public final void paint(Graphics g) {
        // arrow flags for the name row
        int flags = 0;

        // player selector
        if (!selectionDone) {
            String myName = GameScreen.characterFirstNames[playerOrder[selectedIndex]] + " " + GameScreen.characterLastNames[playerOrder[selectedIndex]];
            // Names wider than 128 pixels are cut to 16 characters and a period. This assumes the
            // string has at least 16 characters.
            if (GameFonts.menuFont.stringWidth(myName) > 128) {
                myName = myName.substring(0, 16) + ".";
            }
            // .. a previous entry exists
            if (playerOrder[selectedIndex] > 0) {
                // Arrow flags: 256 marks a previous character and 0x200 a next one. They only
                // check the index range, not whether those characters are taken.
                flags = 256;
            }

            // .. a next entry exists
            if (playerOrder[selectedIndex] < 7) {
                flags |= 0x200;
            }

            // draw background
            g.setColor(0x280000);
            g.fillRect(0, layout.bounds.y, DisplayUtil.screenWidth, DisplayUtil.screenHeight - (layout.bounds.y + GameFonts.menuFont.getHeight()));
            // draw highlighted entry
            g.setColor(0xb70000);
            g.fillRect(0, GameFonts.largeFont.getHeight() + 8,
                    DisplayUtil.screenWidth, GameFonts.menuFont.getHeight());

            MainMenuScreen.drawCenteredLabel(g, GameFonts.menuFont, myName, GameFonts.largeFont.getHeight() + 8, flags);

            // draw description
            layout.paint(g);

        } else {
            // draw background
            g.setColor(0xbd0000);
            g.fillRect(0, panelTop, DisplayUtil.screenWidth, panelHeight);

            // draw both player names
            String player1 = GameScreen.characterFirstNames[playerOrder[0]] + " " + GameScreen.characterLastNames[playerOrder[0]];
            if (GameFonts.menuFont.stringWidth(player1) > 128) {
                player1 = player1.substring(0, 16) + ".";
            }
            String player2 = GameScreen.characterFirstNames[playerOrder[1]] + " " + GameScreen.characterLastNames[playerOrder[1]];
            if (GameFonts.menuFont.stringWidth(player2) > 128) {
                player2 = player2.substring(0, 16) + ".";
            }

            GameScreen.drawText(g, GameFonts.menuFont, player1, 0, 20); // Player1 (row 1)
            GameScreen.drawText(g, GameFonts.menuFont, "VS", 0, 32); // (row 2)
            GameScreen.drawText(g, GameFonts.menuFont, player2, 0, 44); // Player2 (row 3)

            // draw prompt bar
            g.setColor(0xb70000);
            g.fillRect(0, DisplayUtil.scale(170), DisplayUtil.screenWidth, 14);

            String pressStrF = "PRESS 5 OR FIRE";

            // .. blink the prompt
            if (MainMenuScreen.arrowFlip && holdTime > 65536) {
                MainMenuScreen.drawCenteredLabel(g, GameFonts.menuFont, pressStrF, DisplayUtil.scale(172), 0);
            }
        }
    }

    // move to the previous free character
    private void selectPrevious() {
        // Walks down from the current choice, skipping taken characters. If none are free, the
        // choice stays the same.
        for (int i = playerOrder[selectedIndex]; --i >= 0;) {
            // skip this entry if already taken
            if (takenSlots[i] != -1) {
                continue;
            }
            // save temporary id
            playerOrder[selectedIndex] = i;

            layout.text.clear();
            layout.text.addText(GameFonts.menuFont, GameScreen.characterBios[playerOrder[selectedIndex]]);
            layout.text.layout();
            break;
        }

    }

    // move to the next free character
    private void selectNext() {
        // Walks up to index 7, skipping taken characters, and reloads the bio text.
        for (int i = playerOrder[selectedIndex]; ++i < 8;) {
            // skip this entry if already taken
            if (takenSlots[i] != -1) {
                continue;
            }
            // save temporary id
            playerOrder[selectedIndex] = i;

            layout.text.clear();
            layout.text.addText(GameFonts.menuFont, GameScreen.characterBios[playerOrder[selectedIndex]]);
            layout.text.layout();
            break;
        }

    }

    public final void handleInput() {
        if (selectedIndex == 0 && !selectionDone) {
            GameApp.backAllowed = true;
        } else {
            GameApp.backAllowed = false;
        }

        holdTime += Application.frameTime;

        MainMenuScreen.updateAutoAim(layout);

        // up to move to the previous character
        if (DisplayUtil.isKeyPressed(2)) {
            if (!selectionDone) {
                selectPrevious();
            }

            // down to move to the next character
        } else if (DisplayUtil.isKeyPressed(4)) {
            if (!selectionDone) {
                selectNext();
            }

            // go back to the previous player
        } else if (DisplayUtil.isKeyPressed(65536)) {
            // Going back frees the previous player's character and then moves them to a lower free
            // one, not back onto that character.
            if (!selectionDone && selectedIndex > 0) {
                selectedIndex--;
                // free the entry of that player
                takenSlots[playerOrder[selectedIndex]] = -1;

                // If no lower character is free, the player keeps the freed character, which is
                // fine since it is now untaken.
                selectPrevious();
            }

            // start the game once the selection is done
        } else if (DisplayUtil.isKeyPressed(16)
                || DisplayUtil.isKeyPressed(2048)) {
            if (selectionDone) {
                GameApp.backAllowed = true;

                if (MainMenuScreen.gameIndex != 5) {
                    MainMenuScreen.prepareGame();
                }
            }

            // confirm the current choice
        } else if (DisplayUtil.isKeyPressed(32768)) {
            // This is marked before the selectionDone check, so a confirm after selection is
            // finished re-marks the last player's character.
            takenSlots[playerOrder[selectedIndex]] = selectedIndex;

            if (!selectionDone) {
                // advance to next player
                if ((selectedIndex + 1) < playerCount) {
                    GameApp.backAllowed = false;

                    selectedIndex++;

                    // The next player starts from the previous player's character and moves up to
                    // the next free one. If every higher character is taken, they move to a
                    // lower free character instead.
                    selectNext();
                    if (takenSlots[playerOrder[selectedIndex]] != -1) {
                        selectPrevious();
                    }
                } else {
                    // all players chosen
                    selectionDone = true;

                    // store the chosen characters
                    for (int i = 0; i < playerCount; i++) {
                        GameScreen.selectedCharacters[i] = playerOrder[i];
                    }

                    holdTime = 0;
                }
            }
        }
    }

}
