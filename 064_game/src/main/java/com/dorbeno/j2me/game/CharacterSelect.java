/*
 * Runs the character pick screen. Each player in turn browses the characters and claims one. After
 * the last claim, the screen switches to an animated line-up of the chosen portraits. initScreen
 * loads the portrait sheet and clears every pick, updateScreen turns key presses into moves,
 * claims and the confirmation, and paintScreen draws the browse view or the line-up depending on
 * confirmed. Picks live in two static arrays: selectedIndices maps each player to a character and
 * tagIndices maps each character back to the player who claimed it, and the selection walkers skip
 * claimed characters.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Gfx;
import com.dorbeno.j2me.lib.gfx.Gradient;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.layout.Fonts;
import com.dorbeno.j2me.lib.gui.layout.LayoutScreen;
import com.dorbeno.j2me.lib.gui.layout.TextPanel;
import com.dorbeno.j2me.lib.snd.Sound;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.util.Strings;

import javax.microedition.lcdui.Graphics;

public final class CharacterSelect extends LayoutScreen {
    public static SpriteSheet portraitSheet;
    /**
     * One sprite per character, sized from GameScreen.lastNames. Every slot, placeholder and
     * layout sum takes its size from portraits[0], so painting relies on that entry being
     * non-null.
     */
    public static Sprite[] portraits;
    public static Sprite[] dartSprites;
    public static Sprite playerTags;
    public static Sprite cursorSprite;

    /**
     * Number of players who pick in turn. It bounds the confirmation test and the line-up loop in
     * paintSpinning.
     */
    public static int playerCount = 2;
    /**
     * Character index picked by each player slot, -1 while unset. initScreen puts slot 0 on index
     * 0 so the first player starts on the first character.
     */
    public static int[] selectedIndices = new int[4];
    /**
     * For each character, the number of the player who claimed it, or -1 when free. selectPrevious
     * and selectNext stop only on -1 entries, and the painters use the value as the tag frame.
     */
    public static int[] tagIndices;

    /**
     * Index into selectedIndices of the player now choosing. It moves forward on a claim and back
     * on key 0x10000.
     */
    private int currentPlayer = 0;
    /**
     * Top and height of the band where paintSpinning draws its gradient and the line-up. The top
     * sits one menu-font line down.
     */
    private static int bannerTop;
    private static int bannerHeight;
    private int cursorX;
    public static TextPanel carousel;

    /**
     * Set when the last player claims. It switches paintScreen to the line-up, blocks further
     * moves and stops unloadScreen from freeing the portraits.
     */
    public boolean confirmed = false;
    /**
     * Time in 16.16 fixed point, advanced by Application.frameTime on every update and reset to 0
     * on confirmation. Values up to 0x10000 mean the line-up is still opening.
     */
    private int slideProgress;

    public final void initScreen() {
        int i2;

        Application.beginLoad();
        bannerTop = Fonts.menuFont.getHeight();
        bannerHeight = 57;

        // The banners are freed while the portraits are held, and unloadScreen reloads them when
        // the screen is left without a confirmed pick.
        if (GameUi.banners != null) {
            GameUi.banners.unload();
        }

        portraitSheet = new SpriteSheet("/portraits.is", true);
        portraits = new Sprite[GameScreen.lastNames.length];
        dartSprites = new Sprite[GameScreen.lastNames.length];
        tagIndices = new int[portraits.length];

        // Each portrait and dart sprite is looked up by the character's lower-cased sprite name,
        // the dart one with a -dart suffix. Every character starts unclaimed.
        for (i2 = 0; i2 < portraits.length; i2++) {
            portraits[i2] = portraitSheet.getSprite(GameScreen.spriteNames[i2].toLowerCase());
            dartSprites[i2] = portraitSheet.getSprite(new StringBuffer().append(GameScreen.spriteNames[i2].toLowerCase()).append("-dart").toString());
            tagIndices[i2] = -1;
        }

        for (i2 = 0; i2 < selectedIndices.length; i2++) {
            selectedIndices[i2] = -1;
        }

        currentPlayer = 0;
        selectedIndices[0] = 0; // player 1 starts at index 0

        playerTags = GameUi.sprites.getSprite("player-tags");
        cursorSprite = GameUi.sprites.getSprite("character-select-cursor");

        carousel = new TextPanel();
        carousel.text.margin = 2;
        carousel.text.lineHeight = Fonts.menuFont.getHeight() - 2;
        carousel.bounds.x = 0;
        carousel.bounds.y = (short)Gfx.scaleY(148);
        // The height works out to Gfx.height - y - fontHeight, so the panel ends one font line
        // above the bottom. Example: height 320, y 148 and font 16 give 156, ending at 304.
        carousel.bounds.height = (short)(Gfx.height - (carousel.bounds.y - Fonts.menuFont.getHeight()) - (Fonts.menuFont.getHeight() << 1));
        carousel.bounds.width = (short)(Gfx.width - 2);
        carousel.text.clear();
        // The description always follows the current player's pick. selectPrevious and selectNext
        // repeat these three steps after each move.
        carousel.text.setText(Fonts.menuFont, GameScreen.descriptions[selectedIndices[currentPlayer]]);
        carousel.text.layout();

        carousel.reset();
        confirmed = false;
    }

    public final void unloadScreen() {
        System.out.println("unloading portraits and loading banners ...");
        // Only an unconfirmed exit while GameUi state is 1 swaps the portraits back out for the
        // banners. After confirmation the sheet and the static portrait arrays stay loaded.
        if (GameUi.state == 1 && !confirmed) {
            if (portraitSheet != null) {
                portraitSheet.unload();
            }
            if (GameUi.banners != null) {
                GameUi.banners.load();
            }
        }
        // The claim data and tag sprites are dropped on every unload, so initScreen has to run
        // again before this screen paints or updates.
        cursorSprite = null;
        playerTags = null;
        tagIndices = null;
    }

    public final void relayout() {
        carousel.relayout();
    }

    public final void paintSelection(Graphics g) {
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = Gfx.scaleX(10); // left margin
        int i5 = Gfx.scaleX(0xa); // gap between portraits
        int i6 = 0;

        // Dark background from the panel top down to one font line above the bottom, behind the
        // description text.
        g.setColor(0x280000);
        g.fillRect(0, carousel.bounds.y, Gfx.width, Gfx.height - (carousel.bounds.y + Fonts.menuFont.getHeight()));

        // The loop runs once with i8 = 0, drawing only the two neighbours: index-1 at the left
        // margin and index+1 mirrored from the right edge. With width 240, a 48-pixel portrait and
        // a margin of 10, they sit at x 10 and 182, and the current pick is centred at 96.
        for (int i8 = 0; i8 < 1; i8++) {
            int i9 = selectedIndices[currentPlayer] - 1 + i8;
            int i10 = i4 + (portraits[0].getWidth(0) + i5) * i8;
            if (i9 >= 0 && i9 < portraits.length) {
                // A missing portrait is drawn as a grey box with a black border, sized from
                // portraits[0].
                if (portraits[i9] != null) {
                    portraits[i9].draw(g, 0, i10, 5);
                } else {
                    g.setColor(0xbbbbbb);
                    g.fillRect(i10, 5, portraits[0].getWidth(0), portraits[0].getHeight(0));
                    g.setColor(0);
                    g.drawRect(i10, 5, portraits[0].getWidth(0), portraits[0].getHeight(0));
                }
                g.setColor(0);
                if (portraits[i9] != null) {
                    g.drawRect(i10, 5, portraits[i9].getWidth(0), portraits[i9].getHeight(0));
                }
                // A claimed neighbour shows the claiming player's tag frame, centred on the
                // portrait's top-left corner.
                if (tagIndices[i9] != -1) {
                    playerTags.draw(g, tagIndices[i9], i10 - playerTags.getWidth(tagIndices[i9]) / 2, 5 - playerTags.getHeight(tagIndices[i9]) / 2);
                }
            }

            i10 = Gfx.width - (i10 + portraits[0].getWidth(0));
            int i12 = selectedIndices[currentPlayer] + 1 - i8;
            if (i12 >= 0 && i12 < portraits.length) {
                if (portraits[i12] != null) {
                    portraits[i12].draw(g, 0, i10, 5);
                } else {
                    g.setColor(0xbbbbbb);
                    g.fillRect(i10, 5, portraits[0].getWidth(0), portraits[0].getHeight(0));
                    g.setColor(0);
                    g.drawRect(i10, 5, portraits[0].getWidth(0), portraits[0].getHeight(0));
                }
                g.setColor(0);
                if (portraits[i12] != null) {
                    g.drawRect(i10, 5, portraits[i12].getWidth(0), portraits[i12].getHeight(0));
                }
                if (tagIndices[i12] != -1) {
                    playerTags.draw(g, tagIndices[i12], i10 - playerTags.getWidth(tagIndices[i12]) / 2, 5 - playerTags.getHeight(tagIndices[i12]) / 2);
                }
            }
        }

        // The current pick is centred and gets no tag.
        int i13 = Gfx.width - portraits[0].getWidth(0) >> 1;
        int i14 = selectedIndices[currentPlayer];
        if (portraits[i14] != null) {
            portraits[i14].draw(g, 0, i13, 5);
        } else {
            g.setColor(0xbbbbbb);
            g.fillRect(i13, 5, portraits[0].getWidth(0), portraits[0].getHeight(0));
            g.setColor(0);
            g.drawRect(i13, 5, portraits[0].getWidth(0), portraits[0].getHeight(0));
        }
        g.setColor(0);
        if (portraits[i14] != null) {
            g.drawRect(i13, 5, portraits[i14].getWidth(0), portraits[i14].getHeight(0));
        }

        // The cursor is centred over the middle portrait, 2 pixels from the top.
        cursorX = Gfx.width - cursorSprite.getWidth(0) >> 1;
        i5 = 0;
        cursorSprite.draw(g, 0, cursorX, 2);
        g.setColor(0xb70000);
        g.fillRect(0, carousel.bounds.y - Fonts.menuFont.getHeight(), Gfx.width, Fonts.menuFont.getHeight());

        String creatureName = new StringBuffer().append(GameScreen.firstNames[i14]).append(" ").append(GameScreen.lastNames[i14]).toString();
        // Names wider than 128 pixels are cut to their first 16 characters plus a dot.
        if (Fonts.menuFont.stringWidth(creatureName) > 0x80) {
            creatureName = new StringBuffer().append(creatureName.substring(0, 0x10)).append(".").toString();
        }

        // Bit 0x100 tells drawTitleBar that a lower index exists and 0x200 that a higher one does.
        // The bar sits one font line above the panel.
        int drawFlags = 0;
        if (selectedIndices[currentPlayer] > 0) {
            drawFlags |= 0x100;
        }
        if (selectedIndices[currentPlayer] < portraits.length - 1) {
            drawFlags |= 0x200;
        }
        GameUi.drawTitleBar(g, Fonts.menuFont, creatureName, carousel.bounds.y - Fonts.menuFont.getHeight(), drawFlags);
        carousel.paint(g);
    }

    public final void paintScreen(Graphics g) {
        if (!confirmed) {
            paintSelection(g);
        } else {
            paintSpinning(g);
        }
    }

    public final void paintSpinning(Graphics g) {
        // all values below are 16.16 fixed point
        int i = ((slideProgress ^ 0x140000) & 0x8000000) != 0
                ? -(int)(-slideProgress * 1310720L >> 16)
                : (int)(slideProgress * 1310720L >> 16);
        // i is slideProgress times 20 (1310720 is 20.0 in 16.16). These loops wrap it into
        // 0..0x1000000 in steps of 0x1000001 before it goes to FixedMath.sin.
        while (i < 0) {
            i += 0x1000001;
        }
        while (i > 0x1000000) {
            i -= 0x1000001;
        }

        // i2 is 0.5 * (sin + 1.0), so a sine in -1.0..1.0 gives a factor of 0..1.0. splitFixed
        // scales the screen width by that factor, and i3 is the whole-pixel split. For a sine of 0
        // on a 240-pixel screen, i2 is 0x8000 and the split is 120.
        int i2 = ((0x8000 ^ FixedMath.sin(i) + 0x10000) & 0x8000000) != 0
                ? -(int)(-32768L * (FixedMath.sin(i) + 0x10000) >> 16)
                : (int)(32768L * (FixedMath.sin(i) + 0x10000) >> 16);
        int widthFixed = Gfx.width < 0 ? -(-Gfx.width << 16) : Gfx.width << 16;
        int splitFixed = ((widthFixed ^ i2) & 0x8000000) != 0
                ? -(int)((long)-widthFixed * i2 >> 16)
                : (int)((long)widthFixed * i2 >> 16);
        int i3 = splitFixed < 0 ? -(-splitFixed >> 16) : splitFixed >> 16;

        int i5 = 0xe84242;
        int i6 = 0xbd0000;
        // The two gradients meet at i3 with their colours swapped, so the seam swings back and
        // forth with the sine.
        Gradient.fill(g, 0, bannerTop, i3, bannerHeight, i5, i6, 0);
        Gradient.fill(g, i3, bannerTop, Gfx.width - i3, bannerHeight, i6, i5, 0);

        // The free width is shared by playerCount + 1 equal gaps. Width 240, 48-pixel portraits
        // and two players leave 144 free, so each gap is 48 and the portraits sit at x 48 and 144.
        int i7 = portraits[0].getWidth(0) * playerCount;
        int freeWidth = Gfx.width - i7;
        int freeFixed = freeWidth < 0 ? -(-freeWidth << 16) : freeWidth << 16;
        int slotsFixed = playerCount + 1 < 0 ? -(-(playerCount + 1) << 16) : playerCount + 1 << 16;
        int spacingFixed = (int)(((long)freeFixed << 16) / slotsFixed);
        int i10 = spacingFixed < 0 ? -(-spacingFixed >> 16) : spacingFixed >> 16;

        int i8 = 0;
        // i11 centres a portrait vertically inside the banner band.
        int i11 = bannerTop + (bannerHeight - portraits[0].getHeight(0) >> 1);
        int i12 = 0;
        int i13 = 0;

        // For the first 1.0 of slideProgress, drawing is clipped to a band centred on the portrait
        // middle, 2 * progress * half the portrait height tall, so it opens from a line to full
        // height. At 0x8000 with 48-pixel portraits the band is 24 pixels. The same test clears
        // the clip further down.
        if (slideProgress <= 0x10000) {
            int progressFixed = (int)(((long)slideProgress << 16) / 0x10000L);
            int halfHeight = portraits[0].getHeight(0) / 2;
            int halfHeightFixed = halfHeight < 0 ? -(-halfHeight << 16) : halfHeight << 16;
            int clipFixed = ((progressFixed ^ halfHeightFixed) & 0x8000000) != 0
                    ? -(int)((long)-progressFixed * halfHeightFixed >> 16)
                    : (int)((long)progressFixed * halfHeightFixed >> 16);
            i12 = clipFixed < 0 ? -(-clipFixed >> 16) : clipFixed >> 16;
            i13 = i11 + portraits[0].getHeight(0) / 2 - i12;
            Gfx.clipTo(0, i13, Gfx.width, i12 * 2);
        }

        g.setColor(0x280000);
        g.fillRect(0, carousel.bounds.y + Fonts.menuFont.getHeight(), Gfx.width, Gfx.height - carousel.bounds.y);

        int i14;
        for (int i15 = 0; i15 < playerCount; i15++) {
            i14 = selectedIndices[i15];
            int i16 = i10 + i15 * (portraits[i14].getWidth(0) + i10);
            // While opening, each portrait's offset from the screen centre is scaled by 2.0 -
            // progress, so it starts twice as far out and reaches its slot at 1.0. The portrait at
            // x 48 on a 240 screen has offset -48 and is drawn at x 0 when progress is 0.
            if (slideProgress <= 0x10000) {
                // slide the portrait in from the screen centre
                int offset = i16 + portraits[i14].getWidth(0) / 2 - Gfx.width / 2;
                int offsetFixed = offset < 0 ? -(-offset << 16) : offset << 16;
                int scaledFixed = ((offsetFixed ^ 0x20000 - slideProgress) & 0x8000000) != 0
                        ? -(int)((long)-offsetFixed * (0x20000 - slideProgress) >> 16)
                        : (int)((long)offsetFixed * (0x20000 - slideProgress) >> 16);
                i16 = Gfx.width / 2 + (scaledFixed < 0 ? -(-scaledFixed >> 16) : scaledFixed >> 16)
                        - portraits[i14].getWidth(0) / 2;
                portraits[i14].draw(g, 0, i16, i11);
                g.setColor(0);
                // The border follows the open band, not the full portrait.
                g.drawRect(i16, i13, portraits[i14].getWidth(0), i12 * 2);
            } else {
                portraits[i14].draw(g, 0, i16, i11);
                g.setColor(0);
                g.drawRect(i16, i11, portraits[i14].getWidth(0), portraits[i14].getHeight(0));
            }

            // In match type 1 the second slot shows the last tag frame. Every other slot shows its
            // claiming player's frame from tagIndices.
            if (GameUi.matchType == 1 && i15 == 1) {
                playerTags.draw(g, playerTags.frameCount - 1, i16 + Gfx.scaleX(2), i11 - playerTags.getHeight(playerTags.frameCount - 1) / 2);
            } else {
                playerTags.draw(g, tagIndices[i14], i16 + Gfx.scaleX(2), i11 - playerTags.getHeight(tagIndices[i14]) / 2);
            }
        }

        if (slideProgress <= 0x10000) {
            Gfx.clearClip();
        }

        g.setColor(0xb70000);
        g.fillRect(0, carousel.bounds.y + Fonts.menuFont.getHeight(), Gfx.width, Fonts.menuFont.getHeight());
        String text = new StringBuffer().append("").append(Strings.get(94)).append("").toString();

        // The bottom prompt, text 94, blinks with GameUi.blinkOn and shows only after the opening
        // ends.
        if (GameUi.blinkOn && slideProgress > 0x10000) {
            GameUi.drawTitleBar(g, Fonts.menuFont, text, carousel.bounds.y + Fonts.menuFont.getHeight(), 0);
        }
    }

    /**
     * Moves the current player to the nearest unclaimed index below its pick and refreshes the
     * description. If the pick is 0, -1 or has only claimed indices below it, nothing changes.
     */
    public final void selectPrevious() {
        int idx = selectedIndices[currentPlayer];

        while (true) {
            idx--;
            if (idx < 0) {
                return;
            }
            if (tagIndices[idx] == -1) {
                break;
            }
        }
        selectedIndices[currentPlayer] = idx;
        carousel.text.clear();
        carousel.text.setText(Fonts.menuFont, GameScreen.descriptions[selectedIndices[currentPlayer]]);
        carousel.text.layout();
    }

    /**
     * Searches upward for an unclaimed index below 8. With none free, the pick and text stay as
     * they were. Starting from -1, it lands on the lowest free index.
     */
    public final void selectNext() {
        int idx = selectedIndices[currentPlayer];

        while (true) {
            idx++;
            if (idx >= 8) {
                return;
            }
            if (tagIndices[idx] == -1) {
                break;
            }
        }
        selectedIndices[currentPlayer] = idx;
        carousel.text.clear();
        carousel.text.setText(Fonts.menuFont, GameScreen.descriptions[selectedIndices[currentPlayer]]);
        carousel.text.layout();
    }

    public final void updateScreen() {
        // Music track 0 is restarted whenever its state is not 1 and sound is not muted.
        if (Sound.getState(0) != 1 && !GameApp.options.muted) {
            Sound.load(0);
            Sound.play(0, 1, true, 0, 100);
        }

        // Back navigation is offered only to the first player before confirmation. Later players
        // step back with key 0x10000.
        if (currentPlayer == 0 && !confirmed) {
            GameApp.backAllowed = true;
        } else {
            GameApp.backAllowed = false;
        }

        // slideProgress grows on every frame, but the line-up timing counts from the reset made on
        // confirmation.
        slideProgress += Application.frameTime;
        GameUi.handlePanelInput(carousel);

        // Each handled key returns at once, so only one action runs per frame. Keys 2 and 4 move
        // the pick but are ignored once confirmed.
        if (LayoutScreen.isKeyPressed(2)) {
            if (!confirmed) {
                selectPrevious();
            }
            return;
        }

        if (LayoutScreen.isKeyPressed(4)) {
            if (!confirmed) {
                selectNext();
            }
            return;
        }

        // Steps back to the previous player: that player's claim is freed and its pick moves to
        // the nearest free index below, if one exists. The later player's entry in selectedIndices
        // keeps its old value.
        if (LayoutScreen.isKeyPressed(0x10000)) {
            if (!confirmed && currentPlayer > 0) {
                currentPlayer--;
                tagIndices[selectedIndices[currentPlayer]] = -1;
                selectPrevious();
            }
            return;
        }

        // Keys 0x10 and 0x800 act only after confirmation. Key 0x8000 claims the current
        // character.
        if (!LayoutScreen.isKeyPressed(0x10) && !LayoutScreen.isKeyPressed(0x800)) {
            if (!LayoutScreen.isKeyPressed(0x8000)) {
                return;
            }

            // The current pick is tagged with the current player's number, even when already
            // confirmed.
            tagIndices[selectedIndices[currentPlayer]] = currentPlayer;
            if (confirmed) {
                return;
            }

            // After the last claim, the picks are copied to GameScreen.playerCharacters and
            // slideProgress restarts at 0 so the line-up opens.
            if (currentPlayer + 1 >= playerCount) {
                confirmed = true;
                for (int i = 0; i < playerCount; i++) {
                    GameScreen.playerCharacters[i] = selectedIndices[i];
                }
                slideProgress = 0;
                return;
            }

            GameApp.backAllowed = false;
            // On first arrival, the new player's entry is still -1 from initScreen, so selectNext
            // lands on the lowest free index. If player 0 claimed index 0, player 1 starts at 1.
            currentPlayer++;
            // This moves the next player off the tagged character. If no free index lies above it,
            // the search falls back to the free indices below it.
            selectNext();
            if (tagIndices[selectedIndices[currentPlayer]] != -1) {
                selectPrevious();
            }
            return;
        }

        if (!confirmed) {
            return;
        }

        // Once confirmed, back is re-enabled and the screen is left unless GameUi state is 5.
        GameApp.backAllowed = true;
        if (GameUi.state != 5) {
            GameUi.goBack();
        }
    }
}
