package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.GraphicsUtil;
import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.layout.InputState;
import com.dorbeno.j2me.lib.gui.layout.MessageBox;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;

import javax.microedition.lcdui.Graphics;

/**
 * Character selection screen. Each player slot picks a character in turn,
 * then the chosen portraits slide into view.
 */

public final class CharacterSelect extends InputState {
    // portrait sheet
    public static SpriteSheet portraitSheet;

    // portrait sprites
    public static Sprite[] portraitImages;

    // images for daggers/darts
    public static Sprite[] dartImages;

    // player tags
    public static Sprite playerTags;

    // selection cursor
    public static Sprite cursorImage;

    // character slots
    public static int slotCount = 2;

    // character choices
    public static int[] slotChoices = new int[4];

    // slot that owns each character, -1 if the character is free
    public static int[] slotOwners;

    // current slot being edited
    private int currentSlot = 0;

    // left edge of the cursor
    private int cursorX;

    // slide animation
    private int animTime;

    // position and size of the selection panel
    private static int panelTop;
    private static int panelHeight;

    // character selection layout
    public static MessageBox layout;

    // player confirmed the selection
    public boolean confirmed = false;

    public CharacterSelect () {
    }

    /*
     * load and prepare for character selection
     */
    public final void load () {
        Application.suspend ();

        // set up the panel
        panelTop = ScaledCanvas.toScreenY (54);
        panelHeight = ScaledCanvas.toScreenY (100);

        // preload portraits
        if (MainMenuScreen.bannerSheet != null) {
            MainMenuScreen.bannerSheet.releaseAll ();
        }

        portraitSheet = new SpriteSheet ("/portraits.is", true);
        portraitImages = new Sprite[GameScreen.nicknames.length];
        dartImages = new Sprite[GameScreen.nicknames.length];
        slotOwners = new int[portraitImages.length];

        for (int i = 0; i < portraitImages.length; i++) {
            portraitImages[i] = portraitSheet.getSprite (GameScreen.playerNames[i].toLowerCase ());
            dartImages[i] = portraitSheet.getSprite (GameScreen.playerNames[i].toLowerCase () + "-dart");
            slotOwners[i] = -1;
        }

        // reset choices
        for (int i = 0; i < slotChoices.length; i++) {
            slotChoices[i] = -1;
        }

        // start with the first slot on the first character
        currentSlot = 0;
        // The first slot starts on character 0; the layout below indexes slotLabels with this
        // choice, so it must be set before the menu is built.
        slotChoices[0] = 0;

        playerTags = MainMenuScreen.menuSheet.getSprite ("player-tags");
        cursorImage = MainMenuScreen.menuSheet.getSprite ("character-select-cursor");

        layout = new MessageBox ();

        layout.text.align = 2;
        layout.text.lineHeight = LayoutFonts.smallFont.getHeight() - 2;
        layout.bounds.x = (short) ScaledCanvas.toScreenX (16);
        layout.bounds.y = (short) ScaledCanvas.toScreenY (200);
        layout.bounds.width = (short) (ScaledCanvas.screenWidth - 10);
        layout.bounds.height = (short) ScaledCanvas.toScreenY (70);

        layout.text.clear ();
        layout.text.addLine (LayoutFonts.smallFont, GameScreen.descriptions[slotChoices[currentSlot]]);
        layout.text.layout ();
        layout.layout ();

        confirmed = false;
    }

    /*
     * release the resources of the selection screen
     */
    public final void unload () {
        System.out.println ("unloading portraits and loading banners ...");

        // the portraits are only unloaded if the selection was not confirmed
        if (GameApp.state == 1 && !confirmed) {
            if (portraitSheet != null) {
                portraitSheet.releaseAll ();
            }

            if (MainMenuScreen.bannerSheet != null) {
                MainMenuScreen.bannerSheet.reloadAll ();
            }
        }

        cursorImage = null;
        playerTags = null;

        slotOwners = null;
    }

    public final void refresh () {
        layout.update ();
    }

    public final void drawSelection (Graphics graphics) {
        // offsets of the neighbouring portraits
        int offScreen = 0;
        int slotPorts = 0;

        // margin and spacing for portraits
        int adjLeft = ScaledCanvas.toScreenX (10);
        int adjLeftInc = ScaledCanvas.toScreenX (10);
        // Vertically centre the portrait row inside the selection panel.
        int portraitTop = ((panelHeight - portraitImages[0].getHeight2 (0)) >> 1) + panelTop;

        graphics.setColor (0x280000);
        graphics.fillRect (0, ScaledCanvas.toScreenY (170) + MainMenuScreen.barSprite.getHeight2 (0), ScaledCanvas.screenWidth,
                ScaledCanvas.screenHeight - (ScaledCanvas.toScreenY (170) + MainMenuScreen.barSprite.getHeight2 (0)));

        // draw the neighbouring portraits left and right of the current selection
        for (int i = 0; i < 1; i++) {
            // With the loop running only for i = 0 this is the character directly left of the
            // current one; the right neighbour below uses +1.
            int score = (slotChoices[currentSlot] - 1 + i);
            slotPorts = adjLeft + (portraitImages[0].getWidth2 (0) + adjLeftInc) * i;

            if (score >= 0 && score < portraitImages.length) {
                if (portraitImages[score] != null) {
                    portraitImages[score].draw (graphics, 0, slotPorts, portraitTop);
                } else {
                    graphics.setColor (0xbbbbbb);
                    graphics.fillRect (slotPorts, portraitTop, portraitImages[0].getWidth2 (0), portraitImages[0].getHeight2 (0));

                    graphics.setColor (0x000000);
                    graphics.drawRect (slotPorts, portraitTop, portraitImages[0].getWidth2 (0), portraitImages[0].getHeight2 (0));
                }

                graphics.setColor (0x000000);

                if (portraitImages[score] != null) {
                    graphics.drawRect (slotPorts, portraitTop, portraitImages[score].getWidth2 (0), portraitImages[score].getHeight2 (0));
                }

                // Characters already claimed by a slot get that slot's tag at their top-left
                // corner.
                if (slotOwners[score] != -1) {
                    playerTags.draw (graphics, slotOwners[score], slotPorts - (playerTags.getWidth2 (slotOwners[score]) / 2), portraitTop - (playerTags.getHeight2 (slotOwners[score]) / 2));
                }
            }

            // right neighbour
            score = (slotChoices[currentSlot] + 1 - i);
            // The right neighbour is placed mirrored against the right screen edge, using the same
            // margin as the left one.
            offScreen = (ScaledCanvas.screenWidth - (slotPorts + portraitImages[0].getWidth2 (0)));

            if (score < 0 || score >= portraitImages.length) {
                continue;
            }

            if (portraitImages[score] != null) {
                portraitImages[score].draw (graphics, 0, offScreen, portraitTop);
            } else {
                graphics.setColor (0xbbbbbb);
                graphics.fillRect (offScreen, portraitTop, portraitImages[0].getWidth2 (0), portraitImages[0].getHeight2 (0));

                graphics.setColor (0x000000);
                graphics.drawRect (offScreen, portraitTop, portraitImages[0].getWidth2 (0), portraitImages[0].getHeight2 (0));
            }

            graphics.setColor (0x000000);

            if (portraitImages[score] != null) {
                graphics.drawRect (offScreen, portraitTop, portraitImages[score].getWidth2 (0), portraitImages[score].getHeight2 (0));
            }

            if (slotOwners[score] != -1) {
                playerTags.draw (graphics, slotOwners[score], offScreen - (playerTags.getWidth2 (slotOwners[score]) / 2), portraitTop - (playerTags.getHeight2 (slotOwners[score]) / 2));
            }
        }

        // draw the currently selected portrait in the middle
        int bakLeft = (ScaledCanvas.screenWidth - portraitImages[0].getWidth2 (0)) >> 1;
        int bakTop = portraitTop;
        int backdropPortrait = slotChoices[currentSlot];

        if (portraitImages[backdropPortrait] != null) {
            portraitImages[backdropPortrait].draw (graphics, 0, bakLeft, bakTop);
        } else {
            graphics.setColor (0xbbbbbb);
            graphics.fillRect (bakLeft, bakTop, portraitImages[0].getWidth2 (0), portraitImages[0].getHeight2 (0));

            graphics.setColor (0x000000);
            graphics.drawRect (bakLeft, bakTop, portraitImages[0].getWidth2 (0), portraitImages[0].getHeight2 (0));
        }

        if (portraitImages[backdropPortrait] != null) {
            // The dart is drawn near the bottom, two dart heights above the screen edge.
            dartImages[backdropPortrait].draw (graphics, 0, ScaledCanvas.toScreenX (16), ScaledCanvas.screenHeight - (dartImages[0].getHeight2 (0) << 1));
        }

        graphics.setColor (0x000000);

        if (portraitImages[backdropPortrait] != null) {
            graphics.drawRect (bakLeft, bakTop, portraitImages[backdropPortrait].getWidth2 (0), portraitImages[backdropPortrait].getHeight2 (0));
        }

        // draw the selection cursor
        cursorX = (ScaledCanvas.screenWidth - cursorImage.getWidth2 (0)) >> 1;
        int cursorY = panelTop + ((panelHeight - cursorImage.getHeight2 (0)) >> 1);

        cursorImage.draw (graphics, 0, cursorX, cursorY);

        // draw banner
        MainMenuScreen.barSprite.draw (graphics, 0, 0, ScaledCanvas.toScreenY (170));

        // current character title
        String title = GameScreen.playerNames[backdropPortrait] + " " + GameScreen.nicknames[backdropPortrait];

        // arrows when there are more characters to either side
        int align = 0;

        // Bit 0x100 asks for a left arrow and bit 0x200 for a right arrow, shown only when a
        // further character exists on that side.
        if (slotChoices[currentSlot] > 0) {
            align = 256;
        }

        if (slotChoices[currentSlot] < portraitImages.length - 1) {
            align |= 0x200;
        }

        MainMenuScreen.staticLabels (graphics, LayoutFonts.smallFont, title, ScaledCanvas.toScreenY (170 + 2), align);

        // rest of the menu
        layout.paint (graphics);
    }

    public final void paint (Graphics graphics) {
        if (!confirmed) {
            drawSelection (graphics);
        } else {
            drawSliding (graphics);
        }
    }

    /*
     * used to fade into the actual game screen,
     * sliding the portraits onscreen as
     * the application continues
     */
    public final void drawSliding (Graphics graphics) {
        int angle;
        int offset = 0;
        int cw = 0, lcliptop = 0;

        // animation time scaled into an angle (fixed point)
        if (((0x140000 ^ animTime) & 0x8000000) != 0) {
            angle = -(int) ((long) (-animTime) * 0x140000L >> 16);
        } else {
            angle = (int) ((long) animTime * 0x140000L >> 16);
        }

        // wrap the angle
        while (angle < 0) {
            // Wrap the angle into the range 0 to 0x1000000 that FixedMath.sin is given here; both
            // loops step by 0x1000001.
            angle += 0x1000001;
        }

        while (angle > 0x1000000) {
            angle -= 0x1000001;
        }

        // split point between the two bands, swinging across the screen
        if (((0x8000 ^ (FixedPoint.sinLut(angle) + 0x10000)) & 0x8000000) != 0) {
            offset = -(int) (-32768L * (long) (FixedPoint.sinLut(angle) + 0x10000) >> 16);
        } else {
            offset = (int) (32768L * (long) (FixedPoint.sinLut(angle) + 0x10000) >> 16);
        }

        if ((((ScaledCanvas.screenWidth << 16) ^ offset) & 0x8000000) != 0) {
            offset = -(int) ((long) -(ScaledCanvas.screenWidth << 16) * (long) offset >> 16);
        } else {
            offset = (int) ((long) (ScaledCanvas.screenWidth << 16) * (long) offset >> 16);
        }

        // Convert from 16.16 to whole pixels, truncating toward zero for negative values as well.
        if ((offset) < 0) {
            offset = -(-offset >> 16);
        } else {
            offset = offset >> 16;
        }

        // banding colours
        int lc = 0xe84242;
        int rc = 0xbd0000;

        // draw backdrop across the panel
        GraphicsUtil.drawGradient(graphics, 0, panelTop, offset, panelHeight, lc, rc, 0);
        // The right band uses the colours swapped, so the two halves of the panel read as mirror
        // images.
        GraphicsUtil.drawGradient(graphics, offset, panelTop, ScaledCanvas.screenWidth - offset, panelHeight, rc, lc, 0);

        // total portrait width of all slots involved
        int slotWidthTotal = portraitImages[0].getWidth2 (0) * slotCount;

        // spacing between two portraits (fixed point division)
        int slotSpace = (int) (((long) ((ScaledCanvas.screenWidth - slotWidthTotal) << 16) << 16) / (long) ((slotCount + 1) << 16));

        slotSpace = slotSpace < 0 ? -(-slotSpace >> 16) : slotSpace >> 16;

        int slotTop = ((panelHeight - portraitImages[0].getHeight2 (0)) >> 1) + panelTop;

        // drawing animation
        int portraitMid = portraitImages[0].getHeight2 (0) / 2;
        int slotCenter = 0;

        // while sliding, a clip around the portrait row opens from its middle
        if (animTime <= 0x10000) {
            // progress equals animTime here, as a 0 to 1.0 fraction in 16.16.
            int progress = (int) (((long) animTime << 16) / 65536L);

            if (((progress ^ (portraitMid << 16)) & 0x8000000) != 0) {
                cw = -(int) ((long) -progress * (portraitMid << 16) >> 16);
            } else {
                cw = (int) ((long) progress * (portraitMid << 16) >> 16);
            }

            cw = cw < 0 ? -(-cw >> 16) : cw >> 16;
            // The clip is 2 * cw high and centred on the portrait row, so it opens outward from
            // the middle as progress rises to 1.0.
            lcliptop = slotTop + portraitMid - cw;
            // Every pushClip here is matched by the popClip below under the same animTime test;
            // the two tests must stay identical or the clip stack goes unbalanced.
            ScaledCanvas.pushClip (0, lcliptop, ScaledCanvas.screenWidth, cw * 2);
        }

        graphics.setColor (0x280000);
        graphics.fillRect (0, ScaledCanvas.toScreenY (170) + MainMenuScreen.barSprite.getHeight2 (0), ScaledCanvas.screenWidth,
                ScaledCanvas.screenHeight - (ScaledCanvas.toScreenY (170) + MainMenuScreen.barSprite.getHeight2 (0)));

        // while sliding, the portraits move in from twice their distance to the screen centre
        for (int s = 0; s < slotCount; s++) {
            int slot = slotChoices[s];
            int l = slotSpace + s * (portraitImages[slot].getWidth2 (0) + slotSpace);

            if (animTime <= 0x10000) {
                // Distance of this portrait's centre from the screen centre, which is scaled by
                // (2.0 - animTime): twice as far at the start, exactly in place at 1.0.
                slotCenter = (l + (portraitImages[slot].getWidth2 (0) / 2)) - (ScaledCanvas.screenWidth / 2);

                if ((((slotCenter << 16) ^ (0x20000 - animTime)) & 0x8000000) != 0) {
                    slotCenter = -(int) ((long) -(slotCenter << 16) * (0x20000 - animTime) >> 16);
                } else {
                    slotCenter = (int) ((long) (slotCenter << 16) * (0x20000 - animTime) >> 16);
                }

                slotCenter = slotCenter < 0 ? -(-slotCenter >> 16) : slotCenter >> 16;
                slotCenter = (ScaledCanvas.screenWidth / 2) + slotCenter;
                l = slotCenter - (portraitImages[slot].getWidth2 (0) / 2);
                portraitImages[slot].draw (graphics, 0, l, slotTop);
                graphics.setColor (0x000000);
                // The outline is drawn only over the clipped band, so it grows along with the
                // opening clip.
                graphics.drawRect (l, lcliptop, portraitImages[slot].getWidth2 (0), cw * 2);
            } else {
                portraitImages[slot].draw (graphics, 0, l, slotTop);
                graphics.setColor (0x000000);
                graphics.drawRect (l, slotTop, portraitImages[slot].getWidth2 (0), portraitImages[slot].getHeight2 (0));
            }

            // When MainMenuScreen.gameMode is 1 the second slot always gets the last tag frame instead of its
            // owner's tag.
            if ((MainMenuScreen.gameMode == 1) && s == 1) {
                // the second player uses the last tag
                playerTags.draw (graphics, playerTags.frameCount - 1, l + ScaledCanvas.toScreenX (2), slotTop - playerTags.getHeight2 (playerTags.frameCount - 1) / 2);
            } else {
                // slotOwners[slot] was set for every slot when it was confirmed, so it is never -1
                // here.
                playerTags.draw (graphics, slotOwners[slot], l + ScaledCanvas.toScreenX (2), slotTop - playerTags.getHeight2 (slotOwners[slot]) / 2);
            }
        }

        // remove the clip used while the portraits slide into view
        if (animTime <= 0x10000) {
            ScaledCanvas.popClip ();
        }

        // draw banner
        MainMenuScreen.barSprite.draw (graphics, 0, 0, ScaledCanvas.toScreenY (170));

        // hint text shown once the portraits are in place
        String title = "" + MultiLingual.get (94) + "";

        if (MainMenuScreen.arrowBlink && animTime > 0x10000) {
            MainMenuScreen.staticLabels (graphics, LayoutFonts.smallFont, title, ScaledCanvas.toScreenY (170 + 2), 0x00);
        }
    }

    /**
     * Moves the current slot to the previous character
     * that no other slot has taken.
     */
    public final void selectPrevious () {
        // Characters owned by another slot are skipped; if none is free further left the choice
        // stays as it is.
        int v = slotChoices[currentSlot];

        do {
            if (--v < 0) {
                return;
            }
        } while (slotOwners[v] != -1);

        slotChoices[currentSlot] = v;

        layout.text.clear ();
        layout.text.addLine (LayoutFonts.smallFont, GameScreen.descriptions[slotChoices[currentSlot]]);
        layout.text.layout ();
    }

    /**
     * Moves the current slot to the next character
     * that no other slot has taken.
     */
    public final void selectNext () {
        int v = slotChoices[currentSlot];

        do {
            // The upper bound is a fixed 8 rather than the character count, so slotOwners must
            // have at least 8 entries.
            if (++v >= 8) {
                return;
            }
        } while (slotOwners[v] != -1);

        slotChoices[currentSlot] = v;

        layout.text.clear ();
        layout.text.addLine (LayoutFonts.smallFont, GameScreen.descriptions[slotChoices[currentSlot]]);
        layout.text.layout ();
    }

    /**
     * Handles the character selection input and updates the layout.
     */
    public final void update () {
        // reset song if necessary
        if (SoundBank.currentSound[0] != 1 && MainMenuScreen.soundEnabled) {
            SoundBank.stop (0);
            SoundBank.play (0, 1, true, 0, 100);
        }

        // back key is only enabled on the first slot before confirming
        if (currentSlot == 0 && !confirmed) {
            MainMenuScreen.instance.softKeyFlags |= 1;
        } else {
            MainMenuScreen.instance.softKeyFlags &= ~1;
        }

        // increase animation timer
        animTime += Application.frameUnits;

        // update the layout
        layout.layout ();

        if (InputState.isKeyPressed (2)) {
            if (!confirmed) {
                selectPrevious ();
            }
        } else if (InputState.isKeyPressed (4)) {
            if (!confirmed) {
                selectNext ();
            }
        } else if (InputState.isKeyPressed (65536)) {
            if (!confirmed && currentSlot > 0) {
                currentSlot--;
                // Stepping back frees the previous slot's character before moving it to a free
                // one, so it can be chosen again.
                slotOwners[slotChoices[currentSlot]] = -1;
                selectPrevious ();
            }
        } else if (InputState.isKeyPressed (16) || InputState.isKeyPressed (2048)) {
            if (confirmed) {
                MainMenuScreen.instance.softKeyFlags |= 1;
                // The game advances only when gameState is not already 5.
                if (GameApp.state != 5) {
                    MainMenuScreen.startGame ();
                }
            }
        } else if (InputState.isKeyPressed (0x8000)) {
            // The current choice is claimed even after confirmation; claiming the same character
            // by the same slot again leaves slotOwners unchanged.
            slotOwners[slotChoices[currentSlot]] = currentSlot;

            if (!confirmed) {
                // The last slot confirms the whole selection, copies every choice to
                // GameScreen.indices and restarts animTime for the slide.
                if (currentSlot + 1 >= slotCount) {
                    confirmed = true;

                    for (int i = 0; i < slotCount; i++) {
                        GameScreen.indices[i] = slotChoices[i];
                    }

                    animTime = 0;
                } else {
                    MainMenuScreen.instance.softKeyFlags &= ~1;
                    currentSlot++;
                    // The new slot starts from its last choice, so selectNext moves it past the
                    // character just claimed; with no free character above it moves down instead.
                    selectNext ();
                    if (slotOwners[slotChoices[currentSlot]] != -1) {
                        selectPrevious ();
                    }
                }
            }
        }
    }

    public final void pointerPressed (int x, int y) {
        // The touch area for the banner begins half a banner height above it and spans two banner
        // heights.
        int backdropTop = ScaledCanvas.toScreenY (170) - (MainMenuScreen.barSprite.getHeight2 (0) >> 1);

        if (y > panelTop && y < panelTop + panelHeight) {
            short cursorW = cursorImage.getWidth2 (0);

            // Touches in the panel left of the cursor, on it, or right of it map to the previous,
            // confirm and next key bits; a touch exactly on a cursor edge sets nothing.
            if (x < cursorX) {
                ScaledCanvas.keyState |= 2;
            } else if (x > cursorX && x < cursorX + cursorW) {
                ScaledCanvas.keyState |= 0x8000;
            } else if (x > cursorX + cursorW) {
                ScaledCanvas.keyState |= 4;
            }
        } else if (y > backdropTop && y < backdropTop + (MainMenuScreen.barSprite.getHeight2 (0) << 1)) {
            if (x < ScaledCanvas.screenWidth >> 1) {
                ScaledCanvas.keyState |= 2;
            } else {
                ScaledCanvas.keyState |= 4;
            }
        }
    }

    public final void pointerReleased (int x, int y) {
        int backdropTop = ScaledCanvas.toScreenY (170) - (MainMenuScreen.barSprite.getHeight2 (0) >> 1);

        if (y > panelTop && y < panelTop + panelHeight) {
            short cursorW = cursorImage.getWidth2 (0);

            // Release clears the same bit the matching press set, using the same regions.
            if (x < cursorX) {
                ScaledCanvas.keyState &= (~2);
            } else if (x > cursorX && x < cursorX + cursorW) {
                ScaledCanvas.keyState &= (~0x8000);
            } else if (x > cursorX + cursorW) {
                ScaledCanvas.keyState &= (~4);
            }
        } else if (y > backdropTop && y < backdropTop + (MainMenuScreen.barSprite.getHeight2 (0) << 1)) {
            if (x < ScaledCanvas.screenWidth >> 1) {
                ScaledCanvas.keyState &= (~2);
            } else {
                ScaledCanvas.keyState &= (~4);
            }
        }
    }
}
