package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.GameCanvas;
import com.dorbeno.j2me.lib.gfx.GfxState;
import com.dorbeno.j2me.lib.gfx.GraphicsHelper;
import com.dorbeno.j2me.lib.gfx.ImageBank;
import com.dorbeno.j2me.lib.gui.layout.KeyInput;
import com.dorbeno.j2me.lib.gui.layout.LayoutMenu;
import com.dorbeno.j2me.lib.gui.layout.TextFont;
import com.dorbeno.j2me.lib.snd.SoundPlayer;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.util.StringCodes;

import javax.microedition.lcdui.Graphics;

// Screen where each player picks a character before a match. Once every player
// has picked, the chosen portraits slide out over an animated band.
public final class CharacterSelect extends KeyInput {
    // All character portraits, loaded from the portrait sheet
    public static ImageBank portraitBank;
    // Portrait sprite of each character
    public static GfxState[] portraits;
    // Tags marking which player picked a character
    public static GfxState playerTags;
    // Select cursor
    public static GfxState cursorImage;
    // Number of players who pick a character
    public static int visibleCount = 2;
    // Current character selections for each player
    public static int[] selected = new int[4];
    // Player currently choosing
    private int currentPlayer = 0;
    // Player tag shown on each character, -1 while the character is free
    public static int[] tagIndex;
    // Top and height of the portrait strip
    private static int portraitTop;
    /**
     * Portrait strip top and height are both in logical pixels and are cached by load() for every
     * paint routine.
     */
    private static int portraitAreaHeight;
    // X position of the cursor, updated when it is painted
    private int cursorX;
    // Menu showing the description of the highlighted character
    public static LayoutMenu layoutMenu;
    // Becomes true after all participants have chosen their characters.
    public boolean confirmed = false;
    // Timer since the picks were confirmed, drives the closing animation
    private int elapsed;

    public final void load() {
        Application.reset();
        // cache the screen position of the picker strip for the paint routines
        portraitTop = GameCanvas.toLogicalY(54);
        portraitAreaHeight = GameCanvas.toLogicalY(100);

        if (GameUi.musicPlayer != null)
            GameUi.musicPlayer.stop();

        // load all character portraits
        portraitBank = new ImageBank("/portraits.is", true);
        // One portrait slot for each surname, so the name tables and the portrait tables must all
        // have the same length.
        portraits = new GfxState[GameScreen.surnames.length];

        // no character is tagged yet
        tagIndex = new int[portraits.length];

        // each portrait is looked up by the character's lower-case name
        for (int i = 0; i < portraits.length; i++) {
            portraits[i] = portraitBank.getSprite(GameScreen.displayNames[i]
                    .toLowerCase());
            // -1 marks the character as free; the pickers skip any character whose entry is not
            // -1.
            tagIndex[i] = -1;
        }

        // no selections yet; the first player starts on the first character
        for (int i = 0; i < selected.length; i++) {
            // Every entry is reset, even beyond visibleCount, so that stale picks from an earlier
            // match never remain.
            selected[i] = -1;
        }

        currentPlayer = 0;
        // The first player starts on character 0; load() does not check whether it is tagged,
        // since every tag was just cleared.
        selected[0] = 0;

        // load sprite tags
        playerTags = GameUi.gameImages.getSprite("player-tags");

        // load cursor
        cursorImage = GameUi.gameImages.getSprite("character-select-cursor");

        // load description menu
        layoutMenu = new LayoutMenu();
        layoutMenu.menu.columns = 2;
        layoutMenu.menu.itemHeight = TextFont.font.getHeight() - 2;

        layoutMenu.bounds.x = (short) GameCanvas.toLogicalX(8);
        layoutMenu.bounds.y = (short) (GameCanvas.toLogicalY(170) + GameUi.headerBar
                .height(0));

        // The menu fills the space between the bar at logical y 170 and the screen bottom, with
        // the header bar height taken off twice.
        layoutMenu.bounds.height = (short) (GameCanvas.screenHeight
                - GameCanvas.toLogicalY(170) - GameUi.headerBar.height(0) - GameUi.headerBar
                .height(0));
        layoutMenu.bounds.width = (short) (GameCanvas.screenWidth - 2);

        // The menu holds a single item, the description of the highlighted character; it is
        // rebuilt each time the highlight moves.
        layoutMenu.menu.clear();
        layoutMenu.menu
                .addItem(TextFont.font,
                        GameScreen.formattedDescriptions[selected[currentPlayer]]);
        layoutMenu.menu.layout();
        layoutMenu.build();

        confirmed = false;
    }

    public final void unload() {
        // release the portraits and drop the sprites used by this screen
        System.out.println("unloading portraits and loading banners ...");

        if (portraitBank != null) {
            // The portrait array still holds sprites from the released bank, so drawing after
            // unload() needs a new load() first.
            portraitBank.release();
        }

        cursorImage = null;
        playerTags = null;
        // tagIndex is dropped, so handleInput() and the draw routines need load() to have run
        // before them.
        tagIndex = null;
    }

    public final void updateLayout() {
        layoutMenu.update();
    }

    // Draws the picker: the highlighted character in the middle with its neighbours on each side.
    public final void drawSlots(Graphics g) {
        int clr = 0x000000;
        int clr2 = 0x000000;
        int clr3 = 0x000000;
        // Horizontal offset for the two flanking portraits
        int x = GameCanvas.toLogicalX(10);
        int padding = GameCanvas.toLogicalX(10);
        // Portraits are centred vertically in the portrait strip
        int y = portraitTop + ((portraitAreaHeight - portraits[0].height(0))
                >> 1);

        g.setColor(0x280000);
        g.fillRect(0, GameCanvas.toLogicalY(170) + GameUi.headerBar.height(0), GameCanvas.screenWidth, GameCanvas.screenHeight
                - (GameCanvas.toLogicalY(170) + GameUi.headerBar.height(0)));

        // Only one pass runs, so i stays 0: the left neighbour is selected - 1 and the right
        // neighbour is selected + 1.
        for (int i = 0; i < 1; i++) {
            int index;

            index = selected[currentPlayer] - 1 + i;

            int ox =
                    x + (portraits[0].width(0) + padding) * i;

            // Draw the left neighbour, if there is one
            if (index >= 0 && index < portraits.length) {
                // A missing sprite is drawn as a grey box with an outline, sized like portrait 0.
                if (portraits[index] != null)
                    portraits[index].draw(g, 0, ox, y);
                else {
                    g.setColor(0x00bbbbbb);
                    g.fillRect(ox, y, portraits[0].width(0), portraits[0]
                            .height(0));

                    g.setColor(clr3);

                    g.drawRect(ox, y, portraits[0].width(0),
                            portraits[0].height(0));
                }

                g.setColor(clr3);

                if (portraits[index] != null)
                    g.drawRect(ox, y, portraits[index].width(0),
                            portraits[index].height(0));

                // A taken neighbour shows the picking player's tag centred on its top-left corner.
                if (tagIndex[index] != -1) {
                    playerTags.draw(g, tagIndex[index],
                            ox - playerTags.width(tagIndex[index])
                                    / 2, y - playerTags.height(tagIndex[index])
                            / 2);
                }
            }

            index =
                    selected[currentPlayer] + 1 - i;

            // The right neighbour mirrors the left one. With a screen 240 wide, a portrait 60 wide
            // and ox 10, it lands at 170.
            ox = GameCanvas.screenWidth - (ox + portraits[0].width(0));

            // Draw the right neighbour, if there is one
            if (index >= 0 && index < portraits.length) {
                if (portraits[index] != null)
                    portraits[index].draw(g, 0, ox, y);
                else {
                    g.setColor(0x00bbbbbb);
                    g.fillRect(ox, y, portraits[0].width(0), portraits[0]
                            .height(0));

                    g.setColor(clr3);

                    g.drawRect(ox, y, portraits[0].width(0),
                            portraits[0].height(0));
                }

                g.setColor(clr3);

                if (portraits[index] != null)
                    g.drawRect(ox, y, portraits[index].width(0),
                            portraits[index].height(0));

                if (tagIndex[index] != -1) {
                    playerTags.draw(g,
                            tagIndex[index], ox - playerTags.width(tagIndex[index])
                            / 2, y - playerTags.height(tagIndex[index])
                            / 2);
                }
            }
        }

        x = (GameCanvas.screenWidth - portraits[0].width(0)) >> 1;
        y = portraitTop + ((portraitAreaHeight - portraits[0].height(0))
                >> 1);

        // Here index is the highlighted character, and the name text below also uses it.
        int index = selected[currentPlayer];

        if (portraits[index] != null)
            portraits[index].draw(g, 0, x, y);
        else {
            g.setColor(0x00bbbbbb);
            g.fillRect(x, y, portraits[0].width(0), portraits[0].height(0));

            g.setColor(clr3);

            g.drawRect(x, y, portraits[0].width(0), portraits[0].height(0));
        }

        g.setColor(clr3);

        if (portraits[index] != null)
            g.drawRect(x, y, portraits[index].width(0), portraits[index]
                    .height(0));

        // Draw cursor
        cursorX = (GameCanvas.screenWidth - cursorImage.width(0))
                >> 1;
        y = portraitTop + ((portraitAreaHeight - cursorImage.height(0))
                >> 1);

        cursorImage.draw(g, 0, cursorX, y);

        GameUi.headerBar.draw(g, 0, 0, GameCanvas.toLogicalY(170));

        String name = GameScreen.forenames[index] + " "
                + GameScreen.surnames[index];

        // flags for the arrows shown when there are characters on either side
        int direction = 0;

        // Bit 256 shows the left arrow, for when a lower character exists; 0x200 shows the right
        // arrow, for when a higher one exists.
        if (selected[currentPlayer] > 0) {
            direction =
                    256;
        }

        if (selected[currentPlayer] < portraits.length
                - 1) {
            direction |= 0x200;
        }

        GameUi.drawCenteredText(g, TextFont.font, name,
                GameCanvas.toLogicalY(172), direction);

        layoutMenu.paint(g);
    }

    public final void render(Graphics g) {
        if (confirmed == false) {
            drawSlots(g);
        } else {
            // After confirmation the picker gives way to the closing animation, which is driven by
            // elapsed.
            drawSpinning(g);
        }
    }

    // Animation shown once every player has picked a character
    public final void drawSpinning(Graphics g) {
        int t;
        int scale;
        int x;
        int xa = 0;
        int xb = 0;
        int y;
        int h;
        int halfWidth;

        // update rotation
        t = FixedMath.multiply(elapsed, 1310720);

        // wrap the angle into range
        while (t < 0) {
            // The wrap keeps t inside 0..0x1000000 before it is passed to sin. The step is one
            // more than that range.
            t += 0x1000000 + 1;
        }

        while (t > 0x1000000) {
            t -= 0x1000000 + 1;
        }

        // sine mapped from -1..1 to 0..1
        scale = FixedMath.multiply(32768,
                FixedMath.sin(t) + 65536);

        // where the band is split into its two parts
        halfWidth =
                FixedMath.toInt(FixedMath.multiply(FixedMath
                        .toFixed(GameCanvas.screenWidth), scale));

        int dark = 0xe84242;
        int light = 0xbd0000;

        // left part of the band
        xa = 0;
        xb = halfWidth;
        y = portraitTop;
        h = portraitAreaHeight;

        int colour0 = dark;
        int colour1 = light;

        GraphicsHelper
                .drawStripes(g, xa, y, xb, h, colour0, colour1, 0);

        // right part of the band, with the colours swapped
        xa = halfWidth;
        // xb here is used as a width, so the right part covers whatever is left after halfWidth.
        xb = GameCanvas.screenWidth - halfWidth;
        int colour2 = light;
        int colour3 = dark;

        GraphicsHelper.drawStripes(g, xa, y, xb, h, colour2, colour3, 0);

        int boxX = 0;
        int boxWidth = (portraits[0].width(0)
                * visibleCount);
        // xa is the horizontal space left over after all the portraits are placed side by side.
        xa = (GameCanvas.screenWidth - boxWidth);

        // Gap left of each portrait, so they are spread evenly across the screen
        boxWidth =
                FixedMath.toInt(FixedMath.divide(FixedMath
                        .toFixed(xa),
                        FixedMath.toFixed(visibleCount
                                + 1)));
        // The spare space is cut into visibleCount + 1 equal gaps. For example, 240 wide with two
        // 60-pixel portraits leaves 120, so each gap is 40.
        int curX = boxWidth;

        // Vertical position shared by every portrait
        y = portraitTop + ((portraitAreaHeight - portraits[0].height(0))
                >> 1);

        h = 0;
        int boxY = 0;

        // For the first second of the animation (1.0 in fixed point), the portraits are clipped to
        // a band that grows out from their middle.
        if (elapsed <= 65536) {
            // clip the portraits to a band that opens from their middle
            int t0 = FixedMath.divide(elapsed, 65536);

            h = FixedMath.multiply(t0,
                    FixedMath.toFixed(portraits[0].height(0) / 2));

            h = FixedMath.toInt(h);
            boxY = (y + portraits[0].height(0) / 2) - h;
            // This clip is pushed here and popped after the loop. Both steps depend on the same
            // elapsed test, so they always come as a pair.
            GameCanvas.pushClip(0, boxY, GameCanvas.screenWidth, 
                    h * 2);
        }

        g.setColor(0x280000);
        g.fillRect(0, GameCanvas.toLogicalY(170) + GameUi.headerBar.height(0), GameCanvas.screenWidth, GameCanvas.screenHeight
                - (GameCanvas.toLogicalY(170) + GameUi.headerBar.height(0)));

        for (int i = 0; i < visibleCount; i++) {
            int index = selected[i];

            // calculate x-position of portrait
            x = curX + i * (curX + portraits[index].width(0));

            int ox;

            // render while opening
            if (elapsed <= 65536) {
                // portraits slide out from the centre of the screen
                int t0 = 131072;

                ox = (x + portraits[index].width(0) / 2)
                        - GameCanvas.screenWidth / 2;

                ox =
                        (GameCanvas.screenWidth / 2)
                                + FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(ox), (t0 - elapsed)))
                                - portraits[index].width(0)
                                / 2;

                portraits[index].draw(g, 0, ox, y);

                g.setColor(0x000000);

                // The outline follows the clipped band's height, not the full portrait height.
                g.drawRect(ox, boxY, portraits[index].width(0), h * 2);
            } // animation finished
            else {
                ox = x;

                portraits[index].draw(g, 0, ox, y);

                g.setColor(0x000000);

                g.drawRect(ox, y, portraits[index].width(0), portraits[index]
                        .height(0));
            }

            // render select tag
            if (GameUi.setWins == 1 && i == 1) {
                playerTags.draw(g, playerTags.frameCount - 1, (ox + GameCanvas.toLogicalX
                        (
                                2)),
                        y - playerTags.height(playerTags.frameCount
                                - 1) / 2);
            } else {
                playerTags.draw(g, tagIndex[index],
                        (ox + GameCanvas.toLogicalX(2)), y - playerTags
                        .height(tagIndex[index]) / 2);
            }
        }

        if (elapsed <= 65536) {
            // This pops the clip that was pushed before the loop under the same condition.
            GameCanvas.popClip();
        }

        GameUi.headerBar.draw(g, 0, 0, GameCanvas.toLogicalY(170));

        String name =
                "" + StringCodes.lookup(
                        72) + "";

        // The text appears only once the opening has finished and the options flag is set.
        if (GameUi.optionsOpen == true && elapsed > 65536) {
            GameUi.drawCenteredText(g, TextFont.font, name,
                    GameCanvas.toLogicalY(172), 0);
        }
    }

    // move to the previous character that is not taken yet
    public final void selectPrev() {
        // This walks down from the current pick and skips characters other players have taken. If
        // none are free, the pick stays as it is.
        int i = selected[currentPlayer];

        while (true) {
            if ((--i) < 0) {
                return;
            }

            if (tagIndex[i] != -1) {
                continue;
            }

            break;
        }
        selected[currentPlayer] = i;

        layoutMenu.menu.clear();
        layoutMenu.menu
                .addItem(TextFont.font,
                        GameScreen.formattedDescriptions[selected[currentPlayer]]);
        layoutMenu.menu.layout();
    }

    // move to the next character that is not taken yet
    public final void selectNext() {
        int i = selected[currentPlayer];

        while (true) {
            // The upper bound is a fixed 8, not portraits.length, so it has to match the number of
            // characters.
            if ((++i) >= 8) {
                return;
            }

            if (tagIndex[i] != -1) {
                continue;
            }

            break;
        }
        selected[currentPlayer] = i;

        layoutMenu.menu.clear();
        layoutMenu.menu
                .addItem(TextFont.font,
                        GameScreen.formattedDescriptions[selected[currentPlayer]]);
        layoutMenu.menu.layout();
    }

    public final void handleInput() {
        // restart music track 0 unless sound is switched off
        if (SoundPlayer.playState != 1) {
            if (!GameApp.settings.soundOff) {
                SoundPlayer.stopAll(0);
                SoundPlayer
                        .play(0, 1, true, 0);
            }
        }

        // only while the first player is choosing
        if (currentPlayer == 0 && confirmed == false) {
            // menuActive is true only while the first player is picking and nothing is confirmed
            // yet.
            GameApp.menuActive = true;
        } else
            GameApp.menuActive = false;

        // elapsed grows on every frame, but its value only matters after confirmation, which
        // resets it to 0.
        elapsed += Application.frameTime;

        GameUi.showMenu(layoutMenu);

        if (KeyInput.isKeyHeld(2)) {
            if (confirmed == false)
                selectPrev();
        } else if (KeyInput.isKeyHeld(4)) {
            if (confirmed == false)
                selectNext();
        } else if (KeyInput.isKeyHeld(65536)) {
            // step back to the previous player and free their character
            if (confirmed == false) {
                if (currentPlayer > 0) {
                    currentPlayer--;

                    // The earlier player's tag is cleared, so their character becomes free again
                    // and they may pick it again.
                    tagIndex[selected[currentPlayer]] =
                            -1;

                    selectPrev();
                }
            }
        } else if (KeyInput.isKeyHeld(16)
                || KeyInput.isKeyHeld(2048)) {
            if (confirmed == true) {
                GameApp.menuActive = true;

                if (GameUi.gameState
                        != 5) {
                    GameUi.startMatch();
                }
            }
        } else
        if (KeyInput.isKeyHeld(32768)) {
            // a character another player has already taken cannot be picked again
            if (confirmed == false && tagIndex[selected[currentPlayer]] != -1) {
                return;
            }

            // The tag is written before the confirmed check, so after confirmation this key
            // rewrites the last player's tag.
            tagIndex[selected[currentPlayer]] = currentPlayer;

            if (confirmed == false) {
                if ((currentPlayer + 1)
                        >= visibleCount) {
                    confirmed = true;

                    // simply set the characters
                    for (int i = 0; i < visibleCount; i++) {
                        // The picks are copied into seat order only once all visibleCount players
                        // have chosen.
                        GameScreen.seatPlayers[i] = selected[i];
                    }

                    // Resetting elapsed restarts the closing animation from its first frame.
                    elapsed = 0;
                } else {
                    GameApp.menuActive = false;

                    currentPlayer++;

                    // This moves the next player off any character that is already taken. If no
                    // higher character is free, they stay on a tagged one.
                    selectNext();
                }
            }
        }
    }
}
