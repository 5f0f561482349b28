/*
 * Runs the character selection screen, with eight characters laid out as a grid of two rows of
 * four portraits. The player picks a fighter and, outside challenge mode and when startGameMode is
 * false, an opponent. Picks live in GameApp.tempPair, index 0 for the player and 1 for the
 * opponent, and setSlotCharacter keeps that pair, the loaded image banks and the lobby in step.
 * update reads keys and moves selectMode between 0 (player) and 1 (opponent) or starts a short
 * transition. paint draws the frame and also advances the animation counters, so it is meant to
 * run once per frame. Much of the state is static and shared with the static helpers and public
 * getters.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameScreen;
import unnamed.GameView;
import unnamed.ImageBank;
import unnamed.LayoutGroup;
import unnamed.SpriteSheet;

final class CharSelectScreen extends LayoutGroup {

    private static SpriteSheet menuBackground, scrollStrip;
    private static ImageBank charSelectFile;
    public static SpriteSheet portraitSprite;
    /**
     * Slot 0 holds the player's bank and slot 1 the opponent's; setSlotCharacter releases a slot's
     * old bank before replacing it.
     */
    public static ImageBank[] characterFiles;
    public static SpriteSheet[] characterImages;
    /**
     * Horizontal shift of the scroll strip; paint only moves it towards zero, one pixel per
     * unpaused frame.
     */
    private int slideOffset;
    private int slotSize;
    private int blinkCounter;
    /**
     * Set to 8 by a key press and counted down once per unpaused paint; while it is positive,
     * every even value jitters the portrait being chosen.
     */
    private int inputCooldown;
    /**
     * Despite the name, this is passed as the x position of the player's large portrait; each
     * player change sets it to -128, and paint slides it back to 0.
     */
    private static int portraitOffsetY;
    /**
     * 0 while choosing the player, 1 while choosing the opponent.
     */
    private static int selectMode;
    /**
     * Shared across frames by drawPulseFrame; every direction key resets it to 0 so the pulse
     * restarts in its visible phase.
     */
    private static int flashCounter;
    /**
     * When true, confirming the player goes straight to the transition and then to startGame,
     * skipping opponent selection.
     */
    public static boolean startGameMode;
    private static int characterCount;
    private static String[] characterNames;
    /**
     * Row i lists the other seven characters for player i, and each row leaves out i itself, so
     * column 0 gives a default opponent that never equals the player.
     */
    public static int[][] matchupTable;
    private static String[] characterFilePaths;
    private int transitionTimer;
    /**
     * While true, update ignores input and only advances transitionTimer.
     */
    private boolean transitioning;

    public CharSelectScreen() {
        super(2, true);
        this.inputCooldown = 0;
        this.transitionTimer = 0;
        this.transitioning = false;
        // The chained assignment keeps charSelectFile referenced while its small-portrait set
        // serves as the grid sprites.
        portraitSprite = (charSelectFile = new ImageBank("/charselect.is", true)).getSet("small-portrait");
        scrollStrip = SpriteSheet.load("/scroll-strip_00.png");
        menuBackground = SpriteSheet.load("/menu-bg.png");
    }

    /**
     * Resets both picks to -1, then gives the player character 0 and the opponent
     * matchupTable[0][0], which is 1. Slot 0 has to be loaded here because paint reads
     * characterImages[0] unconditionally.
     */
    public final void onShow() {
        portraitSprite.loadImages();
        this.slotSize = GameScreen.scaleXToPixels(40);
        GameApp.tempPair[0] = -1;
        GameApp.tempPair[1] = -1;
        setSlotCharacter(0, 0);
        setSlotCharacter(1, matchupTable[0][0]);
        selectMode = 0;
        portraitOffsetY = 0;
        flashCounter = 0;
        this.blinkCounter = 0;
        super.onShow();
    }

    public final void onHide() {
        super.onHide();
    }

    /**
     * Frees the slot's previous bank and loads the new character's bank when the index is 0..7.
     * The index is recorded in tempPair even when it is out of range, and then
     * characterImages[slot] stays null. Each call refreshes the lobby.
     */
    public static void setSlotCharacter(int slot, int character) {
        characterImages[slot] = null;
        if (characterFiles[slot] != null) {
            characterFiles[slot].resetAll();
            characterFiles[slot].release();
            characterFiles[slot] = null;
        }

        if (character >= 0 && character < characterFilePaths.length) {
            characterFiles[slot] = new ImageBank(characterFilePaths[character], true);
            characterImages[slot] = characterFiles[slot].getSet("base");
        }

        GameApp.tempPair[slot] = character;
        GameApp.lobby.refresh();
    }

    public final void init() {
        super.init();
    }

    /**
     * No bounds check, so character must be 0..7.
     */
    public static String getCharacterName(int character) {
        return characterNames[character];
    }

    public final void paint(Graphics graphics) {
        Graphics gfx = graphics;
        CharSelectScreen screen = this;
        int column;
        int slotGap = GameScreen.scaleXToPixels(11);
        // Centres four slots: with slotSize 40 and width 240, (240 - 193) / 2 gives a startX of
        // 23; the 33 equals three unscaled gaps of 11.
        int startX = (GameScreen.width - (4 * screen.slotSize + 33)) / 2;
        int highlighted = GameApp.tempPair[0];
        int shakeX = 0;
        int shakeY = 0;
        // Places the large portraits so that the sprite's y offset in frame 0 lands on scaled row
        // 190.
        int portraitY = GameScreen.scaleXToPixels(190) - characterImages[0].getY(0);
        int frozen;
        // frozen is 1 while either the application or the screen is paused; the counters in this
        // method advance only when it is 0.
        if ((frozen = !Application.paused && !GameScreen.paused ? 0 : 1) == 0 && screen.inputCooldown > 0) {
            screen.inputCooldown--;
            // jitter the selected portrait right after a selection change
            if (screen.inputCooldown % 2 == 0) {
                shakeX = -2 + MenuScreen.randomInt(0, 4);
                shakeY = -2 + MenuScreen.randomInt(0, 4);
            }
        }

        // highlighted is the slot being chosen: the player's in mode 0, the opponent's in mode 1.
        if (selectMode == 1) {
            highlighted = GameApp.tempPair[1];
        }

        if (screen.slideOffset < 0 && frozen == 0) {
            ++screen.slideOffset;
        }

        if (frozen == 0 && portraitOffsetY < 0) {
            // Slides the portrait back by a scaled 16 per frame and clamps at 0; at a scale of 1,
            // the -128 start takes 8 frames.
            portraitOffsetY = Math.min(0, portraitOffsetY + GameScreen.scaleXToPixels(16));
        }

        gfx.setColor(255);
        menuBackground.drawFrame(gfx, 0, 0, 0);
        characterImages[0].drawFrame(gfx, 0, portraitOffsetY, portraitY);
        MenuScreen.drawText(gfx, GameView.font, characterNames[GameApp.tempPair[0]], 8, GameScreen.scaleYToPixels(32));
        // The versus label is left out in challenge mode.
        if (GameScene.gameMode != MenuScreen.stateChallenge) {
            MenuScreen.drawCenteredText(gfx, GameView.font, "对", GameScreen.scaleYToPixels(160));
        }

        // The opponent's portrait and name are right-aligned, and they appear only in game mode 0
        // during opponent selection.
        if (GameScene.gameMode == 0 && selectMode == 1) {
            characterImages[1].drawFrame(gfx, 0, GameScreen.width - characterImages[1].getX(0), portraitY);
            MenuScreen.drawText(gfx, GameView.font, characterNames[GameApp.tempPair[1]], GameScreen.width - (GameView.font.getTextWidth(characterNames[GameApp.tempPair[1]]) + 8), GameScreen.scaleYToPixels(32));
        }

        MenuScreen.scrollStrip.drawFrame(gfx, 0, 0 + screen.slideOffset, GameScreen.scaleYToPixels(180));
        // A second copy of the strip sits one image width to the right, and both copies shift by
        // slideOffset.
        MenuScreen.scrollStrip.drawFrame(gfx, 0, MenuScreen.scrollStrip.images[0].getWidth() + screen.slideOffset, GameScreen.scaleYToPixels(180));
        // slot runs 0..7 across both loops, so slot equals row * 4 + column and also gives the
        // portrait frame.
        int slot = 0;
        int row1Y = GameScreen.scaleYToPixels(198);

        int slotX;
        for (column = 0; column < 4; ++column) {
            slotX = startX + column * (screen.slotSize + slotGap);
            if (slot == GameApp.tempPair[0]) {
                drawSlotHighlight(gfx, slotX - 1, row1Y, GameScreen.scaleXToPixels(43), 1, slot);
            }

            if (slot == GameApp.tempPair[1] && selectMode == 1) {
                drawSlotHighlight(gfx, slotX - 1, row1Y, GameScreen.scaleXToPixels(43), 1, slot);
            }

            if (highlighted == slot) {
                drawPulseFrame(gfx, slotX - 1, row1Y, GameScreen.scaleXToPixels(43), 2);
            }

            // Only the slot being chosen jitters: the player's in mode 0, the opponent's in mode
            // 1. The player's fixed slot stays still in mode 1.
            if (slot == GameApp.tempPair[0]) {
                if (selectMode == 0) {
                    portraitSprite.drawFrame(gfx, column, slotX + shakeX, row1Y + shakeY);
                } else {
                    portraitSprite.drawFrame(gfx, column, slotX, row1Y);
                }
            } else if (selectMode == 1 && slot == GameApp.tempPair[1]) {
                portraitSprite.drawFrame(gfx, column, slotX + shakeX, row1Y + shakeY);
            } else {
                portraitSprite.drawFrame(gfx, column, slotX, row1Y);
            }

            ++slot;
        }

        int row2Y = GameScreen.scaleYToPixels(248);
        // The second row repeats the first for slots 4..7, hence frame column + 4.
        for (column = 0; column < 4; ++column) {
            slotX = startX + column * (screen.slotSize + slotGap);
            if (slot == GameApp.tempPair[0]) {
                drawSlotHighlight(gfx, slotX - 1, row2Y, GameScreen.scaleXToPixels(43), 1, slot);
            }

            if (slot == GameApp.tempPair[1] && selectMode == 1) {
                drawSlotHighlight(gfx, slotX - 1, row2Y, GameScreen.scaleXToPixels(43), 1, slot);
            }

            if (highlighted == slot) {
                drawPulseFrame(gfx, slotX - 1, row2Y, GameScreen.scaleXToPixels(43), 2);
            }

            if (slot == GameApp.tempPair[0]) {
                if (selectMode == 0) {
                    portraitSprite.drawFrame(gfx, column + 4, slotX + shakeX, row2Y + shakeY);
                } else {
                    portraitSprite.drawFrame(gfx, column + 4, slotX, row2Y);
                }
            } else if (selectMode == 1 && slot == GameApp.tempPair[1]) {
                portraitSprite.drawFrame(gfx, column + 4, slotX + shakeX, row2Y + shakeY);
            } else {
                portraitSprite.drawFrame(gfx, column + 4, slotX, row2Y);
            }

            ++slot;
        }

        // blinkCounter cycles up to 10 and then wraps to 0. The prompt shows while it is below 5,
        // which is about five of every eleven unpaused frames.
        if (screen.blinkCounter < 10) {
            if (frozen == 0) {
                ++screen.blinkCounter;
            }
        } else {
            screen.blinkCounter = 0;
        }

        if (screen.blinkCounter >= 0 && screen.blinkCounter < 5) {
            if (selectMode == 0) {
                MenuScreen.drawCenteredText(gfx, GameView.dialogFont, "选择玩家 ", GameScreen.scaleYToPixels(8));
            } else {
                MenuScreen.drawCenteredText(gfx, GameView.dialogFont, "选择对手", GameScreen.scaleYToPixels(8));
            }
        }

        // If the hint is wider than the screen minus three icon widths, its wrapped form is drawn
        // 28 pixels above the bottom; otherwise one line is drawn 14 pixels above it.
        if (GameView.dialogFont.getTextWidth("左/右键选择 ") > GameScreen.width - GameView.icons.getX(0) * 3) {
            String wrapped = MenuScreen.plainText("左/右键选择 ");
            MenuScreen.drawCenteredWrapped(gfx, GameView.dialogFont, wrapped, GameScreen.height - 28);
        } else {
            MenuScreen.drawCenteredText(gfx, GameView.dialogFont, "左/右键选择 ", GameScreen.height - 14);
        }

        MenuScreen.drawMenuBar(gfx, 1, 1, 0, 16777215);
    }

    /**
     * Clears to black first. The first call only loads the background, and later calls draw it.
     */
    public static void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
        if (menuBackground == null) {
            menuBackground = SpriteSheet.load("/menu-bg.png");
        } else {
            menuBackground.drawFrame(graphics, 0, 0, 0);
        }

    }

    /**
     * Called once per frame, for the highlighted slot only, so flashCounter advances one step per
     * unpaused frame. It wraps at 16, and the enlarged fill shows while it is below 9. The fill is
     * blue in mode 0 and red in mode 1, as setColor takes 0xRRGGBB.
     */
    private static void drawPulseFrame(Graphics graphics, int x, int y, int size, int style) {
        int frozen = !Application.paused && !GameScreen.paused ? 0 : 1;
        if (selectMode == 0) {
            graphics.setColor(238);
        } else {
            graphics.setColor(15597568);
        }

        if (flashCounter < 16) {
            if (frozen == 0) {
                ++flashCounter;
            }
        } else {
            flashCounter = 0;
        }

        if (flashCounter >= 0 && flashCounter < 9) {
            // paint draws this fill before the portrait, so it shows as a 2-pixel border around
            // it.
            graphics.fillRect(x - 2, y - 2, size + 4, size + 4);
        }
    }

    /**
     * Fills a square one pixel larger on each side, only when character is the player's pick.
     */
    private static void drawSlotHighlight(Graphics graphics, int x, int y, int size, int style, int character) {
        if (character == GameApp.tempPair[0]) {
            graphics.setColor(8947967);
            graphics.fillRect(x - 1, y - 1, size + 2, size + 2);
        }

        if (GameScene.gameMode == MenuScreen.stateChallenge && selectMode == 0) {
            return;
        }
    }

    /**
     * While transitioning, input is ignored and transitionTimer grows by width / 16 per call until
     * it reaches 40. With width 240 that is 15 per call, so the action fires on the fourth call
     * (0, 15, 30, 45).
     */
    public final void update() {
        if (this.transitioning) {
            if (this.transitionTimer < 40) {
                this.transitionTimer += GameScreen.width >> 4;
            } else {
                selectMode = 0;
                this.transitioning = false;
                this.transitionTimer = 0;
                // startGameMode launches the game with the player's pick; otherwise the game is
                // paused and the lobby dialog is shown, with both picks already in tempPair.
                if (startGameMode) {
                    MenuScreen.pushScreen();
                    GameApp.frontEnd.startGame(GameApp.tempPair[0], 0);
                } else {
                    selectMode = 0;
                    Application.pauseGame();
                    GameApp.showDialog(GameApp.lobby);
                }

            }
        } else {
            // Key 2 moves one slot back, key 4 one forward, key 1 four back and key 8 four
            // forward, which is the same column in the other row. Only the first pressed key in
            // that order is handled per call.
            if (GameScreen.isKeyPressed(2)) {
                if (selectMode == 0) {
                    if (GameApp.tempPair[0] > 0) {
                        setSlotCharacter(0, GameApp.tempPair[0] - 1);
                        this.inputCooldown = 8;
                        portraitOffsetY = -128;
                    }
                } else if (selectMode == 1 && GameApp.tempPair[1] > 0) {
                    // the opponent skips over the player's character
                    if (GameApp.tempPair[1] - 1 != GameApp.tempPair[0]) {
                        setSlotCharacter(1, GameApp.tempPair[1] - 1);
                    } else if (GameApp.tempPair[1] > 1) {
                        setSlotCharacter(1, GameApp.tempPair[1] - 2);
                    }
                }

                // The cooldown and flash reset apply to any press of this key, even when the
                // selection could not move.
                this.inputCooldown = 8;
                flashCounter = 0;
            } else if (GameScreen.isKeyPressed(4)) {
                if (selectMode == 0) {
                    if (GameApp.tempPair[0] < characterCount - 1) {
                        setSlotCharacter(0, GameApp.tempPair[0] + 1);
                        portraitOffsetY = -128;
                    }
                } else if (selectMode == 1 && GameApp.tempPair[1] < characterCount - 1) {
                    if (GameApp.tempPair[1] + 1 != GameApp.tempPair[0]) {
                        setSlotCharacter(1, GameApp.tempPair[1] + 1);
                    } else if (GameApp.tempPair[1] < 6) {
                        setSlotCharacter(1, GameApp.tempPair[1] + 2);
                    }
                }

                this.inputCooldown = 8;
                flashCounter = 0;
            } else if (GameScreen.isKeyPressed(1)) {
                if (selectMode == 0) {
                    if (GameApp.tempPair[0] > 3) {
                        setSlotCharacter(0, GameApp.tempPair[0] - 4);
                        portraitOffsetY = -128;
                    }
                } else if (selectMode == 1 && GameApp.tempPair[1] > 3 && GameApp.tempPair[1] - 4 != GameApp.tempPair[0]) {
                    setSlotCharacter(1, GameApp.tempPair[1] - 4);
                }

                this.inputCooldown = 8;
                flashCounter = 0;
            } else if (GameScreen.isKeyPressed(8)) {
                if (selectMode == 0) {
                    if (GameApp.tempPair[0] < 4) {
                        setSlotCharacter(0, GameApp.tempPair[0] + 4);
                        portraitOffsetY = -128;
                    }
                } else if (selectMode == 1 && GameApp.tempPair[1] < 4 && GameApp.tempPair[1] + 4 != GameApp.tempPair[0]) {
                    setSlotCharacter(1, GameApp.tempPair[1] + 4);
                }

                this.inputCooldown = 8;
                flashCounter = 0;
            }

            // Key 32768 or key 16 confirms. Key 65536 is checked only when neither confirm key is
            // down, and it goes back.
            if (!GameScreen.isKeyPressed(32768) && !GameScreen.isKeyPressed(16)) {
                if (GameScreen.isKeyPressed(65536)) {
                    // Back from opponent selection returns to player selection; back from player
                    // selection leaves for the front end and clears networkActive.
                    if (selectMode == 1) {
                        selectMode = 0;
                    } else {
                        selectMode = 0;
                        GameApp.showFrontEnd();
                        GameApp.networkActive = false;
                    }

                }
            } else if (GameScene.gameMode == MenuScreen.stateChallenge) {
                // Challenge mode takes the first opponent in the player's matchup row and starts
                // the transition at once.
                GameApp.saveGameScreen();
                this.transitioning = true;
                GameApp.tempPair[1] = matchupTable[GameApp.tempPair[0]][0];
                setSlotCharacter(1, GameApp.tempPair[1]);
            } else if (selectMode == 0) {
                if (startGameMode) {
                    this.transitioning = true;
                } else {
                    // Moves to opponent selection with the default opponent from the player's
                    // matchup row, which is never the player.
                    ++selectMode;
                    GameApp.tempPair[1] = matchupTable[GameApp.tempPair[0]][0];
                    setSlotCharacter(1, GameApp.tempPair[1]);
                }
            } else {
                this.transitioning = true;
            }
        }
    }

    public static Image getOpponentImage() {
        // Requires slot 1 to be loaded; returns frame 0 of the opponent's base set.
        return characterImages[1].getImage(0);
    }

    public static SpriteSheet getPlayerImage() {
        return characterImages[0];
    }

    public static void drawOpponent(Graphics graphics, int x, int y) {
        // Draws only when an opponent index has been recorded.
        if (GameApp.tempPair[1] >= 0) {
            characterImages[1].drawFrame(graphics, 0, x, y);
        }

    }

    static {
        characterFiles = new ImageBank[2];
        characterImages = new SpriteSheet[2];
        startGameMode = false;
        // characterNames, characterFilePaths and matchupTable rows are all indexed by character id
        // 0..7, and characterCount bounds moves to the right.
        characterCount = 8;
        characterNames = new String[]{"艾斯得", "布鲁", "邦斯", "福克斯", "瑞吉", "斯考普", "斯麦利", "斯内特"};
        matchupTable = new int[][]{{1, 2, 3, 4, 5, 6, 7}, {7, 2, 3, 4, 5, 6, 0}, {3, 1, 0, 7, 5, 6, 4}, {5, 6, 2, 4, 0, 1, 7}, {2, 5, 0, 7, 3, 6, 1}, {6, 4, 2, 3, 1, 0, 7}, {7, 3, 2, 1, 4, 5, 0}, {4, 0, 2, 5, 1, 3, 6}};
        characterFilePaths = new String[]{"/cs-acehood.is", "/cs-djmurs.is", "/cs-djquik.is", "/cs-djraekwon.is", "/cs-djrakim.is", "/cs-fatjoe.is", "/cs-flo-rida.is", "/cs-paulwall.is"};
    }
}
