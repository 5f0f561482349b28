/*
 * Runs the fighter selection screen: an eight-slot grid in two rows of four, a large portrait and
 * name for each chosen fighter, and a pick in two phases. Player one chooses first; in modes other
 * than the single one, and unless quickMode is set, player two then chooses, and moves that would
 * land on player one's slot are skipped or refused. The picks live in GameApp.selectedCharacters,
 * and the static sheets and baseSprites arrays hold what is loaded for them; selectSlot keeps all
 * three in step, and getBaseSprite, getBaseImage and drawOpponent read them. tick seeds both picks
 * and cellSize, which paintSelect relies on. handleInput moves the picks and, after a confirm,
 * counts a short wait before starting a match or leaving for the menu, while paintSelect draws the
 * grid and advances the frame-based blink, shake and slide counters.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharacterSelect extends LayoutGroup
{

    public CharacterSelect() {
        // Direction 2 has bit 0 clear, so LayoutGroup arranges any children in a column; stacked
        // true keeps the group's width fixed instead of taking it from the widest child.
        super(2, true);
        moveDelay = 0; 
        pendingStep = 0;
        confirming = false;
        // The grid icon sheet stays loaded for the screen's lifetime, while the per-fighter sheets
        // are loaded on demand by selectSlot.
        selectSheet = new Anim("/charselect.is", true);
        portrait = selectSheet.getAnimation("small-portrait");
        strip = Animation.load("/scroll-strip_00.png");
        background = Animation.load("/menu-bg.png");
    }

    /**
     * Resets the screen each time it is entered: player one on slot 0, player two on
     * opponentMap[0][0] (slot 1), the choice with player one, and the slide and blink counters at
     * rest. Each selectSlot call also reloads that slot's sheet and calls menuScreen.prepare.
     */
    public final void tick()
    {
        portrait.rewind();
        // cellSize sets both the icon stride and the grid's centring in paintSelect, so it has to
        // be set before the first paint.
        cellSize = Scale.scaleX(40);
        GameApp.selectedCharacters[0] = -1;
        GameApp.selectedCharacters[1] = -1;
        selectSlot(0, 0);
        selectSlot(1, CharacterSelect.opponentMap[0][0]);
        selectedPlayer = 0;
        slideOffset = 0;
        CharacterSelect.cursorBlink = 0;
        blinkCounter = 0;
        super.tick();
    }

    public final void reset() {}

    /**
     * Swaps the fighter held for slot 0 (player one) or slot 1 (player two). The old sheet's
     * images are released before the new sheet is built, so each slot holds at most one sheet. An
     * index outside 0..7 leaves the slot with no sprite but is still stored in
     * GameApp.selectedCharacters, which is how -1 marks no pick, as drawOpponent checks.
     */
    public static final void selectSlot(int slot, int index)
    {
        baseSprites[slot] = null;
        if(sheets[slot] != null)
        {
            sheets[slot].unloadImages();
            sheets[slot].dispose();
            sheets[slot] = null;
        }
        if(index >= 0 && index < sheetPaths.length)
        {
            sheets[slot] = new Anim(sheetPaths[index], true);
            baseSprites[slot] = sheets[slot].getAnimation("base");
        }
        GameApp.selectedCharacters[slot] = index;
        GameApp.menuScreen.prepare();
    }

    public final void layoutChildren() {
        super.layoutChildren();
    }

    /**
     * No range check: index must lie in 0..7, the length of characterNames.
     */
    public static final String getCharacterName(int index)
    {
        return CharacterSelect.characterNames[index];
    }

    public final void paint(Graphics g)
    {
        paintSelect(g);
    }

    /**
     * Draws one frame and also advances the animation counters (moveDelay, scrollX, slideOffset,
     * blinkCounter, cursorBlink), so they move once per paint and stand still while the
     * application is paused or Scale.frozen is set.
     */
    public final void paintSelect(Graphics g)
    {
        int iconSpacing = Scale.scaleX(11);
        // Centres four cells plus a fixed 33 of gaps, e.g. with cellSize 40 on a 240-pixel-wide
        // screen: (240 - (160 + 33)) / 2 = 23.
        int gridX = (Scale.screenWidth - (cellSize * 4 + 33)) / 2;
        int slot = 0;
        // The slot index the blinking cursor sits on, which belongs to whichever player is
        // choosing.
        int cursorRow = GameApp.selectedCharacters[0];
        int shakeX = 0;
        int shakeY = 0;
        // Places the large portrait so that its bottom edge sits at scaled y 190.
        int portraitY = Scale.scaleX(190) 
        - baseSprites[0].frameHeight(0);
        boolean sliding = Application.paused || Scale.frozen;
        // A move sets moveDelay to 8, and it counts down once per frame; on even values the
        // choosing player's grid icon is offset by -2 plus Draw.randomRange(0, 4) on each axis,
        // giving a short shake.
        if(!sliding && moveDelay > 0)
        {
            moveDelay--;
            if(moveDelay % 2 == 0)
            {
                shakeX = -2 + Draw.randomRange(0, 4);
                shakeY = -2 + Draw.randomRange(0, 4);
            }
        }
        if(selectedPlayer == 1)
            cursorRow = GameApp.selectedCharacters[1];
        if(scrollX < 0)
        {
            if(!sliding)
                scrollX++;
        }
        // A move sets slideOffset to -128; adding scaleX(16) per frame slides player one's
        // portrait in from the left, taking eight frames when scaleX(16) is 16.
        if(!sliding)
        {
            if(slideOffset < 0)
                slideOffset += Scale.scaleX(16);
        }
        g.setColor(255);
        background.draw(g, 0, 0, 0);
        baseSprites[0].draw(g, 0, (int)slideOffset, portraitY);
        Draw.drawString(g, Resources.largeFont, characterNames[GameApp.selectedCharacters[0]], 8, Scale.scaleY(32));
        if(PlayScreen.gameMode != Draw.modeSingle)
            Draw.drawCentered(g, Resources.largeFont, "VS", Scale.scaleY(160));
        // Player two's portrait and name appear only in versus mode, and only once player one has
        // confirmed; the name is right-aligned 8 pixels from the edge.
        if(PlayScreen.gameMode == Draw.modeVersus && selectedPlayer == 1)
        {
            int y = Scale.screenWidth - baseSprites[1].frameWidth(0);
            baseSprites[1].draw(g, 0, y, portraitY);
            Draw.drawString(g, Resources.largeFont, characterNames[GameApp.selectedCharacters[1]], Scale.screenWidth - (8 + Resources.largeFont.stringWidth(characterNames[GameApp.selectedCharacters[1]])), Scale.scaleY(32));
        }
        // The strip is drawn twice, the second copy starting where the first ends, so a negative
        // scrollX shifts the pair without leaving a gap.
        Draw.scrollStrip.draw(g, 0, 0 + scrollX, Scale.scaleY(180));
        Draw.scrollStrip.draw(g, 0, Draw.scrollStrip.frames[0].getWidth() + scrollX, Scale.scaleY(180));
        int y1 = Scale.scaleY(198);
        // The first loop draws slots 0-3 and the second slots 4-7, with slot carrying on from one
        // loop to the next. In each cell the selection fills go first, the cursor fill over them
        // and the icon last, so the larger fills show only as a border around the icon. The
        // choosing player's icon shakes; a pick already fixed is drawn still.
        for(int col = 0; col < 4; col++)
        {
            int x = gridX + col * (cellSize + iconSpacing);
            if(slot == GameApp.selectedCharacters[0])
                CharacterSelect.drawFrame(g, x - 1, y1, Scale.scaleX(43), 1, slot);
            if(slot == GameApp.selectedCharacters[1] && selectedPlayer == 1)
                CharacterSelect.drawFrame(g, x - 1, y1, Scale.scaleX(43), 1, slot);
            if(cursorRow == slot)
                CharacterSelect.drawCursor(g, x - 1, y1, Scale.scaleX(43), 2, slot);
            if(slot == GameApp.selectedCharacters[0])
            {
                if(selectedPlayer == 0)
                    portrait.draw(g, col, x + shakeX, y1 + shakeY);
                else
                    portrait.draw(g, col, x, y1);
            } else
            if(selectedPlayer == 1 && slot == GameApp.selectedCharacters[1])
                portrait.draw(g, col, x + shakeX, y1 + shakeY);
            else
                portrait.draw(g, col, x, y1);
            slot++;
        }

        // Same as the first row, using portrait frames 4-7 at scaled y 248.
        int y1b = Scale.scaleY(248);
        for(int col = 0; col < 4; col++)
        {
            int x = gridX + col * (cellSize + iconSpacing);
            if(slot == GameApp.selectedCharacters[0])
                CharacterSelect.drawFrame(g, x - 1, y1b, Scale.scaleX(43), 1, slot);
            if(slot == GameApp.selectedCharacters[1] && selectedPlayer == 1)
                CharacterSelect.drawFrame(g, x - 1, y1b, Scale.scaleX(43), 1, slot);
            if(cursorRow == slot)
                CharacterSelect.drawCursor(g, x - 1, y1b, Scale.scaleX(43), 2, slot);
            if(slot == GameApp.selectedCharacters[0])
            {
                if(selectedPlayer == 0)
                    portrait.draw(g, col + 4, x + shakeX, y1b + shakeY);
                else
                    portrait.draw(g, col + 4, x, y1b);
            } else
            if(selectedPlayer == 1 && slot == GameApp.selectedCharacters[1])
                portrait.draw(g, col + 4, x + shakeX, y1b + shakeY);
            else
                portrait.draw(g, col + 4, x, y1b);
            slot++;
        }

        // blinkCounter climbs to 10 and then wraps to 0. The prompt is drawn only while the
        // counter is 0-4, so it flashes for about half of each cycle; which prompt is shown
        // depends on the player choosing.
        if(blinkCounter < 10)
        {
            if(!sliding)
                blinkCounter++;
        } else
        {
            blinkCounter = 0;
        }
        if(blinkCounter >= 0 && blinkCounter < 5)
            if(selectedPlayer == 0)
                Draw.drawCentered(g, Resources.smallFont, (new StringBuffer(String.valueOf(String.valueOf(""))).append(Strings.get(111)).append("").toString()), Scale.scaleY(8));
            else
                Draw.drawCentered(g, Resources.smallFont, (new StringBuffer(String.valueOf(String.valueOf(""))).append(Strings.get(10)).append("").toString()), Scale.scaleY(8));
        // The hint is checked against the screen width minus three softkey icon widths. If it is
        // too long, it is wrapped to the width minus one icon and drawn from screenHeight - 28;
        // otherwise it is centred at screenHeight - 14.
        if(Resources.smallFont.stringWidth(new StringBuffer(String.valueOf(String.valueOf(""))).append(Strings.get(64)).append("").toString()) > Scale.screenWidth - Resources.softkeyIcons.frameWidth(0) * 3)
        {
            String wrapped = Draw.wrapText(new StringBuffer(String.valueOf(String.valueOf(""))).append(Strings.get(64)).append("").toString(), Scale.screenWidth - Resources.softkeyIcons.frameWidth(0));
            Draw.drawWrapped(g, Resources.smallFont, wrapped, Scale.screenHeight - 28);
        } else
        {
            Draw.drawCentered(g, Resources.smallFont, (new StringBuffer(String.valueOf(String.valueOf(""))).append(Strings.get(64)).append("").toString()), Scale.screenHeight - 14);
        }
        Draw.drawSoftkeys(g, 1, 1, 0, 0xffffff);
    }

    /**
     * Clears to black, then draws the background; when the image was null it is only loaded on
     * this call and appears from the next one.
     */
    public final void paintBackground(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, Scale.screenWidth, Scale.screenHeight);
        if(background == null)
        {
            background = Animation.load("/menu-bg.png");
        } else
        {
            background.draw(g, 0, 0, 0);
            return;
        }
    }

    /**
     * Fills a square larger than the cell by borderWidth on every side: blue while player one
     * chooses and red while player two does. cursorBlink is static and advanced here; paintSelect
     * draws one cursor per frame, so it steps once per frame, running 0..16, and the fill shows
     * only for values 0-8.
     */
    private static void drawCursor(Graphics g, int x, int y, int size, int borderWidth, int slot)
    {
        boolean sliding = Application.paused || Scale.frozen;
        int inner = size;
        if(selectedPlayer == 0)
            g.setColor(0x0000ee);
        else
            g.setColor(0xee0000);
        if(cursorBlink < 16)
        {
            if(!sliding)
                cursorBlink++;
        } else
        {
            cursorBlink = 0;
        }
        if(cursorBlink >= 0 && cursorBlink < 9)
            g.fillRect(x - borderWidth, y - borderWidth, inner + borderWidth * 2, inner + borderWidth * 2);
    }

    /**
     * Marks fixed picks: a light blue fill under player one's slot, and a light red fill under
     * player two's unless the game is in the single mode with player one still choosing.
     */
    private static void drawFrame(Graphics g, int x, int y, int size, int borderWidth, int slot)
    {
        int inner = size;
        if(slot == GameApp.selectedCharacters[0])
        {
            g.setColor(0x8888ff);
            g.fillRect(x - borderWidth, y - borderWidth, inner + borderWidth * 2, inner + borderWidth * 2);
        }
        if(slot == GameApp.selectedCharacters[1] && (PlayScreen.gameMode != Draw.modeSingle || selectedPlayer != 0))
        {
            g.setColor(0xff8888);
            g.fillRect(x - borderWidth, y - borderWidth, inner + borderWidth * 2, inner + borderWidth * 2);
        }
    }

    /**
     * While confirming is set, keys are ignored and each call adds screenWidth / 16 to pendingStep
     * until it reaches 40. At 240 pixels wide it goes 15, 30, 45, and the fourth call acts. The
     * choice then resets to player one; quickMode starts a match with player one's fighter, and
     * otherwise the screen exits to the menu.
     */
    public final void handleInput()
    {
        if(confirming)
        {
            if(pendingStep < 40)
            {
                pendingStep += Scale.screenWidth >> 4;
                return;
            }
            selectedPlayer = 0;
            confirming = false;
            pendingStep = 0;
            if(quickMode)
            {
                Draw.resetState();
                GameApp.gameScreen.startMatch(GameApp.selectedCharacters[0], 0);
            } else
            {
                exit();
            }
            return;
        }
        if(BaseScreen.isKeyPressed(2))
        {
            // Key code 2 moves one slot back. Player one stops at slot 0. Player two skips over
            // player one's slot, so from 4 with player one on 3 it lands on 2; it stays put when
            // the skip would pass slot 0.
            if(selectedPlayer == 0)
            {
                if(GameApp.selectedCharacters[0] > 0)
                {
                    CharacterSelect.selectSlot(0, GameApp.selectedCharacters[0] - 1);
                    moveDelay = 8;
                    slideOffset = -128;
                }
            } else
            if(selectedPlayer == 1 && GameApp.selectedCharacters[1] > 0)
                if(GameApp.selectedCharacters[1] - 1 != GameApp.selectedCharacters[0])
                    CharacterSelect.selectSlot(1, GameApp.selectedCharacters[1] - 1);
                else
                if(GameApp.selectedCharacters[1] > 1)
                    CharacterSelect.selectSlot(1, GameApp.selectedCharacters[1] - 2);
            // Reset even when the move was refused: the shake restarts and the cursor shows at
            // once, because cursorBlink 0 is in its visible range.
            moveDelay = 8;
            CharacterSelect.cursorBlink = 0;
        } else
        if(BaseScreen.isKeyPressed(4))
        {
            // Key code 4 moves one slot forward, up to slotCount - 1. Player two jumps two slots
            // over player one's only when it starts below 6, so the result stays within 0..7.
            if(selectedPlayer == 0)
            {
                if(GameApp.selectedCharacters[0] < slotCount - 1)
                {
                    CharacterSelect.selectSlot(0, GameApp.selectedCharacters[0] + 1);
                    slideOffset = -128;
                }
            } else
            if(selectedPlayer == 1 && GameApp.selectedCharacters[1] < slotCount - 1)
                if(GameApp.selectedCharacters[1] + 1 != GameApp.selectedCharacters[0])
                    CharacterSelect.selectSlot(1, GameApp.selectedCharacters[1] + 1);
                else
                if(GameApp.selectedCharacters[1] < 6)
                    CharacterSelect.selectSlot(1, GameApp.selectedCharacters[1] + 2);
            moveDelay = 8;
            CharacterSelect.cursorBlink = 0;
        } else
        if(BaseScreen.isKeyPressed(1))
        {
            // Key code 1 moves up a row (index minus 4) and only works from the second row. Player
            // two's move is refused, not redirected, when the slot above is player one's.
            if(selectedPlayer == 0)
            {
                if(GameApp.selectedCharacters[0] > 3)
                {
                    CharacterSelect.selectSlot(0, GameApp.selectedCharacters[0] - 4);
                    slideOffset = -128;
                }
            } else
            if(selectedPlayer == 1 && GameApp.selectedCharacters[1] > 3)
                if(GameApp.selectedCharacters[1] - 4 != GameApp.selectedCharacters[0])
                    CharacterSelect.selectSlot(1, GameApp.selectedCharacters[1] - 4);
            moveDelay = 8;
            CharacterSelect.cursorBlink = 0;
        } else
        if(BaseScreen.isKeyPressed(8))
        {
            // Key code 8 moves down a row (index plus 4) and only works from the first row, with
            // the same refusal for player two.
            if(selectedPlayer == 0)
            {
                if(GameApp.selectedCharacters[0] < 4)
                {
                    CharacterSelect.selectSlot(0, GameApp.selectedCharacters[0] + 4);
                    slideOffset = -128;
                }
            } else
            if(selectedPlayer == 1 && GameApp.selectedCharacters[1] < 4)
                if(GameApp.selectedCharacters[1] + 4 != GameApp.selectedCharacters[0])
                    CharacterSelect.selectSlot(1, GameApp.selectedCharacters[1] + 4);
            moveDelay = 8;
            CharacterSelect.cursorBlink = 0;
        }
        // Confirm, on key code 32768 or 16. In the single mode player one's pick is final, and the
        // opponent is taken from the first column of opponentMap for that fighter. Otherwise
        // player one's confirm passes the choice to player two, seeded with that same entry,
        // unless quickMode skips straight to the wait.
        if(BaseScreen.isKeyPressed(32768) || BaseScreen.isKeyPressed(16))
        {
            if(PlayScreen.gameMode == Draw.modeSingle)
            {
                GameApp.prepareSinglePlayer();
                confirming = true;
                GameApp.selectedCharacters[1] = opponentMap[GameApp.selectedCharacters[0]][0];
                CharacterSelect.selectSlot(1, GameApp.selectedCharacters[1]);
            } else
            if(selectedPlayer == 0)
            {
                if(quickMode)
                {
                    confirming = true;
                } else
                {
                    selectedPlayer++;
                    GameApp.selectedCharacters[1] = opponentMap[GameApp.selectedCharacters[0]][0];
                    CharacterSelect.selectSlot(1, GameApp.selectedCharacters[1]);
                }
            } else
            {
                confirming = true;
            }
        } else
        if(BaseScreen.isKeyPressed(65536))
        {
            // Going back from player two returns the choice to player one and keeps player two's
            // pick; going back from player one leaves the screen.
            if(selectedPlayer == 1)
            {
                selectedPlayer = 0;
            } else
            {
                selectedPlayer = 0;
                GameApp.returnToMenu();
                GameApp.characterSelectActive = false;
            }
        }
    }

    public final void exit()
    {
        // Clears the choosing player so the next visit starts with player one, then suspends the
        // game and shows the menu screen.
        selectedPlayer = 0;
        Application.suspendGame();
        GameApp.setScreen(GameApp.menuScreen);
    }

    public static final Image getBaseImage()
    {
        // Needs baseSprites[1] to be loaded, i.e. GameApp.selectedCharacters[1] within 0..7.
        return baseSprites[1].getFrame(0);
    }

    public static final Animation getBaseSprite()
    {
        return baseSprites[0];
    }

    public static final void drawOpponent(Graphics g, int x, int y)
    {
        if(GameApp.selectedCharacters[1] > -1)
            baseSprites[1].draw(g, 0, x, y);
    }

    /**
     * Progress of the wait after a confirm, compared against 40 in handleInput.
     */
    public int pendingStep;
    public boolean confirming;
    /**
     * Horizontal shift of the scroll strip; paintSelect only moves it up toward 0.
     */
    public int scrollX;
    public int cellSize;
    public static Animation background;
    public static Animation strip;
    public static Animation portrait;
    public static Anim selectSheet;
    /**
     * One loaded sheet per player slot (0 is player one, 1 is player two), created and released
     * only through selectSlot.
     */
    public static Anim[] sheets = new Anim[2];
	public int moveDelay;
    /**
     * The "base" animation taken from the matching entry of sheets, or null when that slot has no
     * fighter.
     */
    public static Animation[] baseSprites = new Animation[2];
    /**
     * When set, a confirm never hands the choice to player two, and the wait ends in startMatch
     * rather than exit.
     */
    public static boolean quickMode = false;
    /**
     * Number of grid slots; characterNames and sheetPaths each hold eight entries indexed by the
     * same slot number.
     */
    public static int slotCount = 8;
    public static String characterNames[] = {
        (new StringBuffer(String.valueOf(String.valueOf(""))).append(Strings.get(2)).append("").toString()), (new StringBuffer(String.valueOf(String.valueOf(""))).append(Strings.get(5)).append("").toString()), (new StringBuffer(String.valueOf(String.valueOf(""))).append(Strings.get(3)).append("").toString()), (new StringBuffer(String.valueOf(String.valueOf(""))).append(Strings.get(7)).append("").toString()), (new StringBuffer(String.valueOf(String.valueOf(""))).append(Strings.get(8)).append("").toString()), (new StringBuffer(String.valueOf(String.valueOf(""))).append(Strings.get(4)).append("").toString()), (new StringBuffer(String.valueOf(String.valueOf(""))).append(Strings.get(9)).append("").toString()), (new StringBuffer(String.valueOf(String.valueOf(""))).append(Strings.get(6)).append("").toString())
    };
    /**
     * Row i lists the seven slot indices other than i; this class reads only column 0, the default
     * opponent for fighter i.
     */
    public static int opponentMap[][] = {
        {
            1, 2, 3, 4, 5, 6, 7
        }, {
            7, 2, 3, 4, 5, 6, 0
        }, {
            3, 1, 0, 7, 5, 6, 4
        }, {
            5, 6, 2, 4, 0, 1, 7
        }, {
            2, 5, 0, 7, 3, 6, 1
        }, {
            6, 4, 2, 3, 1, 0, 7
        }, {
            7, 3, 2, 1, 4, 5, 0
        }, {
            4, 0, 2, 5, 1, 3, 6
        }
    };
    /**
     * Sheet resource loaded by selectSlot for each slot index.
     */
    public static String sheetPaths[] = {
        "/cs-acehood.is", "/cs-djmurs.is", "/cs-djquik.is", "/cs-djraekwon.is", "/cs-djrakim.is", "/cs-fatjoe.is", "/cs-flo-rida.is", "/cs-paulwall.is"
    };
    /**
     * x of player one's large portrait: negative while it slides in, and left where the last step
     * puts it once the slide ends.
     */
    public static int slideOffset;
    /**
     * Which player is choosing, 0 or 1; it is static so the static drawCursor and drawFrame can
     * read it.
     */
    public static int selectedPlayer;
    public static int cursorBlink;
	public int blinkCounter;

}
